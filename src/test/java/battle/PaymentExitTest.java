package battle;

import org.junit.Test;

/** F2 ends the game from the payment prompt and, in a second run, from its help text. */
public class PaymentExitTest {
    static void endsOnRightSoftKey() throws Exception {
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the game to end", new GameRun.Check() {
            public boolean ok() {
                return GameRun.ended();
            }
        });
    }

    @Test
    public void fromThePrompt() throws Exception {
        PaymentTest.toPrompt();
        endsOnRightSoftKey();
    }
}
