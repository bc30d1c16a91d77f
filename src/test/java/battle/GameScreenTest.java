/*
 * Plays the game screen's menu on one running game that all four tests share, so they must run in
 * name order, each starting where the last left the menu. Setup reaches the title, swaps in a
 * short script that builds stage 3 with one sprite, opens the menu to the player and then idles
 * until v4 turns nonzero, and starts a new game. The tests press keys and taps through GameRun and
 * read GameScreen's state directly or by reflection; test d saves, wipes the run and loads it back
 * from the title.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.text.DialogManager;
import lib.core.data.GameData;

/** The game screen's menu, its entries, and a save that comes back through the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
    /**
     * Read afresh on each call rather than kept, so callers see whatever screen the game holds at
     * that moment.
     */
    static GameScreen game() {
        return GameScreen.current;
    }

    static int shown() {
        return GameRun.getInt(game(), "shown");
    }

    /** Moves the game menu's cursor to an entry and confirms it. */
    static void entry(final int index) throws Exception {
        // Presses DOWN at most once per menu entry, so a cursor that never reaches index ends the
        // loop and the assertion below fails instead of hanging.
        for (int i = 0; i < GameScreen.MENU_ITEMS.length && game().index != index; i++) GameRun.key(GameRun.DOWN);
        assertEquals(index, game().index);
        GameRun.key(GameRun.FIRE);
    }

    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        // Parsed before the new game, so that game plays this text instead of its own story; after
        // wait 5 it checks v4 once a frame and shows message 1 only when v4 is nonzero, which test
        // d arranges through GameData.values[4] around its save.
        GameRun.script("@0\nloadStringTable 10\nstartStage 3 1\naddSpriteWithLayer 2 150 300 0 1\nsetGameEnabled true\nset v4 0\nwait 5\n"
            + ":idle\nwait 1\nif v4 == 0 idle\nshowMessage 1\nset v4 0\ngoto idle\n");
        GameRun.newGame();
        // Test a can only open the menu once the script's setGameEnabled has run.
        GameRun.waitFor("the menu to be open to the player", new GameRun.Check() {
            public boolean ok() {
                return game().enabled;
            }
        });
    }

    @Test
    public void a_leftSoftKeyOpensTheMenuAndItemsHeal() throws Exception {
        final Fighter member = game().party[0];
        // Lowered HP leaves room for the first item's heal, so the HP afterwards is exactly 10
        // plus that item's first value.
        member.hp = 10;
        // the side button on the keypad's middle pad opens the menu, once a frame has laid it
        Thread.sleep(200);
        GameRun.tap(573, 180);
        assertEquals(GameScreen.MENU, shown());
        // Opening the menu also sets the global pause flag.
        assertTrue(GameConfig.paused);
        entry(0);
        assertEquals(2, game().subState);
        // FIRE on the item list uses the first item on party member 0; two queued actions are
        // expected afterwards.
        GameRun.key(GameRun.FIRE);
        assertEquals(10 + GameConfig.ITEMS[0][0], member.hp);
        assertEquals(2, game().queued.size());
        GameRun.key(GameRun.SOFT_RIGHT);
        assertEquals(0, game().subState);
    }

    @Test
    public void b_gadgetsAndStatusSpendCourage() throws Exception {
        // Entry 1 opens subState 1, where DOWN then RIGHT leaves both selected and cursor at 1.
        entry(1);
        assertEquals(1, game().subState);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.RIGHT);
        assertEquals(1, game().selected);
        assertEquals(1, game().cursor);
        GameRun.key(GameRun.SOFT_RIGHT);
        final Fighter member = game().party[1];
        // Courage 3 makes the two spends below countable: 3 - 2 = 1, with attack up by 2 and max
        // HP up by 10 in total.
        member.courage = 3;
        final int attack = member.attack;
        final int maxHp = member.maxHp();
        entry(2);
        assertEquals(3, game().subState);
        GameRun.key(GameRun.FIRE);
        GameRun.keys(GameRun.UP, 1);
        GameRun.key(GameRun.FIRE);
        assertEquals(attack + 2, member.attack);
        assertEquals(maxHp + 10, member.maxHp());
        assertEquals(1, member.courage);
        GameRun.key(GameRun.SOFT_RIGHT);
    }

    @Test
    public void c_settingsAndHelpComeBackToTheGame() throws Exception {
        entry(4);
        GameRun.waitScene(MainScreen.STATE_CONFIG);
        // This run starts with music muted, and RIGHT on the settings screen turns it back on.
        assertTrue(GameScreen.musicMuted);
        GameRun.key(GameRun.RIGHT);
        assertFalse(GameScreen.musicMuted);
        // The right soft key returns from settings, and from help below, to the game screen with
        // the menu still showing.
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_GAME);
        entry(5);
        GameRun.waitScene(MainScreen.STATE_INFO);
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_GAME);
        assertEquals(GameScreen.MENU, shown());
    }

    @Test
    public void d_aSaveComesBackInANewRunWithTheStorysText() throws Exception {
        entry(3);
        assertEquals(GameScreen.SAVE, shown());
        // the saved story goes on to its next message; this run does not
        GameData.values[4] = 1;
        GameRun.key(GameRun.FIRE);
        GameData.values[4] = 0;
        // With no codes, answer only waits for the box that follows the save to open and then
        // close by itself.
        GameRun.answer();
        assertEquals(GameScreen.SCENE, shown());
        final int gold = game().gold;
        // Kept to compare with message 1 after the string table has been dropped and loaded back
        // with the save.
        final String line = GameRun.mainScreen().stringTable.getLine(1);
        assertTrue(line.length() > 0);
        // a new run: no string table yet
        GameRun.inGame(new Runnable() {
            public void run() {
                game().gold = 0;
                game().sceneManager.clear();
                GameRun.mainScreen().stringTable = null;
                MainScreen.queueScene(MainScreen.STATE_TITLE);
            }
        });
        GameRun.waitScene(MainScreen.STATE_TITLE);
        // DOWN, FIRE on the title opens the resume menu, whose first entry loads the save.
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(MainScreen.STATE_RESUME_MENU);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(MainScreen.STATE_GAME);
        // Gold was zeroed after the save, sprite 2 came from the script at x 150, and courage 1
        // was left by test b, so each value here comes from the save.
        assertEquals(gold, game().gold);
        assertEquals(3, game().stageId);
        assertTrue(game().sceneManager.sprites[2].used);
        assertEquals(150, game().sceneManager.sprites[2].x);
        assertEquals(1, game().party[1].courage);
        // the script goes on from its place (from its start, it would clear v4 and never come here)
        GameRun.waitFor("the next message", new GameRun.Check() {
            public boolean ok() {
                return DialogManager.isVisible();
            }
        });
        // The message must match the line read before the wipe, showing the string table came back
        // with the save.
        assertEquals(line, GameRun.get(GameRun.get(null, DialogManager.class, "textView"), "plainText"));
    }
}
