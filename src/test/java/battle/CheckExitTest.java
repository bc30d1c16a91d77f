package battle;

import org.junit.Test;

/** F2 on the emulator check ends the game. */
public class CheckExitTest {
    @Test
    public void rightSoftKeyEnds() throws Exception {
        GameRun.start();
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the game to end", new GameRun.Check() {
            public boolean ok() {
                return GameRun.ended();
            }
        });
    }
}
