/*
 * Queues scene 123 from the title inside the canvas lock, skipping the menus, then checks that the
 * right soft key there ends the MIDlet within GameRun's 20-second wait.
 */
package battle;

import org.junit.Test;

/** F2 on the more-games page ends the game at once. */
public class MoreGamesExitTest {
    @Test
    public void rightSoftKeyEnds() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        GameRun.inGame(new Runnable() {
            public void run() {
                MainScreen.queueScene(123);
            }
        });
        GameRun.waitScene(123);
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the game to end", new GameRun.Check() {
            public boolean ok() {
                return GameRun.ended();
            }
        });
    }
}
