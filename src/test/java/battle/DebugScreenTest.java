package battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the MIDlet property Debug set, the debug screen takes the logo's place. */
public class DebugScreenTest {
    @Test
    public void keysAndTapsChangeTheFigures() throws Exception {
        GameRun.start("Debug: 1");
        GameRun.key(GameRun.SOFT_LEFT);
        GameRun.waitScene(101);
        final MainScreen main = GameRun.mainScreen();
        GameRun.keys('8', 2);
        assertEquals(20, GameRun.getInt(main, "screenHeight"));
        GameRun.key('2');
        assertEquals(10, GameRun.getInt(main, "screenHeight"));
        // taps: the font row, a step of 1, "+"; the screen row, a step of 100, "+" and "-"
        final int font = GameRun.getInt(main, "fontHeight");
        GameRun.tapRegion(101);
        GameRun.tapRegion(1000);
        GameRun.tapRegion(56);
        assertEquals(font + 1, GameRun.getInt(main, "fontHeight"));
        GameRun.tapRegion(100);
        GameRun.tapRegion(1002);
        GameRun.tapRegion(56);
        assertEquals(110, GameRun.getInt(main, "screenHeight"));
        GameRun.tapRegion(50);
        assertEquals(10, GameRun.getInt(main, "screenHeight"));
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
    }
}
