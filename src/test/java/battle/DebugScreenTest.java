package battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the MIDlet property Debug set, the debug screen takes the logo's place. */
public class DebugScreenTest {
    @Test
    public void keysChangeTheFigures() throws Exception {
        GameRun.start("Debug: 1");
        GameRun.key(GameRun.SOFT_LEFT);
        GameRun.waitScene(101);
        final MainScreen main = GameRun.mainScreen();
        GameRun.keys('8', 2);
        assertEquals(20, GameRun.getInt(main, "screenHeight"));
        GameRun.key('2');
        assertEquals(10, GameRun.getInt(main, "screenHeight"));
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
    }
}
