package battle;

import org.junit.Test;

/** F2 ends the game from the payment help text. */
public class PaymentHelpExitTest {
    @Test
    public void fromTheHelpText() throws Exception {
        PaymentTest.toPrompt();
        GameRun.key(GameRun.SOFT_LEFT);
        GameRun.waitScene(122);
        PaymentExitTest.endsOnRightSoftKey();
    }
}
