/*
 * Drives one shared run of the game through its start and title screens with keys and taps,
 * checking scenes, the menu selection and the sound gain. GameRun.start runs once for the class,
 * and the methods run in name order. Each test begins on the screen and selection the one before
 * it left, so changing one test can break every later one.
 */
package battle;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Loader;
import app.text.DialogManager;
import app.text.GCanvas;

/** The start and the title's screens, played with keys in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
    }

    @Test
    public void a_checkGoesOnWithoutSoundToLogoThenTitle() throws Exception {
        // The game comes up in scene 100, and toTitle must bring it to scene 2 with the gain still
        // at 0.
        assertEquals(100, MainScreen.currentScene);
        GameRun.toTitle();
        assertEquals(0, GCanvas.soundGain);
        assertEquals(2, MainScreen.currentScene);
    }

    @Test
    public void b_menuWrapsUpToExitWhoseBoxCancels() throws Exception {
        // Up from the first item wraps to the last one, index 5, which FIRE opens as the exit box.
        GameRun.key(GameRun.UP);
        assertEquals(5, GameRun.getInt(GameRun.mainScreen(), "menuSelection"));
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor("the exit box", new GameRun.Check() {
            public boolean ok() {
                return DialogManager.isVisible();
            }
        });
        Thread.sleep(200);
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the box to close", new GameRun.Check() {
            public boolean ok() {
                return !DialogManager.isVisible();
            }
        });
        assertEquals(2, MainScreen.currentScene);
        // a tap on the keypad's down pad acts as the down key
        GameRun.tap(67, 224);
        // Down from 5 wraps back to 0, the selection test c starts from.
        assertEquals(0, GameRun.getInt(GameRun.mainScreen(), "menuSelection"));
    }

    @Test
    public void c_settingsStepTheGainAndKeepIt() throws Exception {
        // Three downs from 0 land on item 3, which FIRE opens as the settings scene.
        GameRun.keys(GameRun.DOWN, 3);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(MainScreen.STATE_CONFIG);
        // Each step moves the gain by about a third and stops at the top: 0 goes to 33, three more
        // rights reach 100 and stay there, and one left gives 67.
        GameRun.key(GameRun.RIGHT);
        assertEquals(33, GCanvas.soundGain);
        GameRun.keys(GameRun.RIGHT, 3);
        assertEquals(100, GCanvas.soundGain);
        GameRun.key(GameRun.LEFT);
        assertEquals(67, GCanvas.soundGain);
        // Leaving settings writes the gain as the first byte of record 1 in the loader's store.
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
        final RecordStore store = RecordStore.openRecordStore(Loader.STORE, false);
        assertEquals(67, store.getRecord(1)[0]);
        // a new start reads the gain back
        GameRun.inGame(new Runnable() {
            public void run() {
                GCanvas.soundGain = 0;
                Loader.init();
            }
        });
        assertEquals(67, GCanvas.soundGain);
    }

    @Test
    public void d_helpOpensWithTwoTapsChangesTabsAndScrolls() throws Exception {
        // A first tap on region 1004 only selects item 4, and a second tap on it opens help.
        GameRun.tapRegion(1004);
        assertEquals(4, GameRun.getInt(GameRun.mainScreen(), "menuSelection"));
        assertEquals(MainScreen.STATE_TITLE, MainScreen.currentScene);
        GameRun.tapRegion(1004);
        GameRun.waitScene(MainScreen.STATE_INFO);
        // The key is held without a release, so the text keeps scrolling until its top line leaves
        // 0.
        GameRun.display().keyPressed(GameRun.DOWN);
        GameRun.waitFor("the help text to scroll", new GameRun.Check() {
            public boolean ok() {
                return Assets.infoText.topLine > 0;
            }
        });
        GameRun.display().keyReleased(GameRun.DOWN);
        // Changing tab resets the scroll to the top, and left wraps from tab 0 to tab 3.
        GameRun.key(GameRun.RIGHT);
        assertEquals(1, GameRun.getInt(GameRun.mainScreen(), "helpTab"));
        assertEquals(0, Assets.infoText.topLine);
        GameRun.key(GameRun.LEFT);
        GameRun.key(GameRun.LEFT);
        assertEquals(3, GameRun.getInt(GameRun.mainScreen(), "helpTab"));
        GameRun.tapRegion(1001);
        assertEquals(1, GameRun.getInt(GameRun.mainScreen(), "helpTab"));
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
    }

    @Test
    public void e_backOnTitleAsksToExitAndNoReturns() throws Exception {
        // On the title, the right soft key asks to exit in scene 124, and the same key again
        // returns to the title.
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(124);
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
    }
}
