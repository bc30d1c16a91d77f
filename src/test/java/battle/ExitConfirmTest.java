package battle;

import org.junit.Test;

/** Exit, yes, then the more-games page's confirm ends the game through its website request. */
public class ExitConfirmTest {
    @Test
    public void exitYesThenConfirmEnds() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.FIRE);
        Thread.sleep(300);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(123);
        GameRun.key(GameRun.FIRE);
        GameRun.waitForWebsiteAndEnd();
    }
}
