/*
 * Plays the shipped story, then EVERY_COMMAND, on one running game, so the three tests must run in
 * name order. Test a answers the story's boxes from a new game, b wins its first battle and
 * reaches the save screen through the game menu, and c goes back to the title, starts a new game
 * on EVERY_COMMAND and checks each command's effect on GameScreen, SceneManager and its sprites,
 * GameData values and the record store.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Loader;
import app.script.ScriptHost;
import app.text.DialogManager;
import lib.core.data.GameData;

/** The shipped story, and a script with every command, played in the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Script 0 ends by handing over to script 1. Script 1 adds 1 to v10 and restarts itself until
     * v10 reaches 2, then pauses before v11 is set; script 2 stops before v12 is set. goto skip
     * jumps over set v7 100, so v7 keeps the 2 from add v7 2.
     */
    static final String EVERY_COMMAND = "@0\nloadStringTable 10\nstartStage 1 2\naddSpriteWithLayer 3 100 300 1 1\n"
        + "addSpriteFull 4 200 300 0 2 5 -4\nupdateSprite 3 120 310 2\nsetLooping false\nsetSpriteFrame 4 2\nsetSpritePos 3 160\n"
        + "setSpriteAlpha 4 128\nsetSpriteFlag 4 true\nsetSpriteVisible 4 false\nsetSpriteTile 4 1\nsetScale 3 50\nsetOffset 3 -6\n"
        + "setRect 0 20\nsetLayersVisible false\nsetSceneLevel 5\nmoveLayer true 2 600\nsetCamera 50 40\nsetOverlay true\n"
        + "setOverlayFlag true\nsetSoundOn false\nsetAutoRun true\nsetLocked true\nsetGameEnabled true\nspriteCount v5\nwait 3\n"
        + "showMessage 1 -1\nshowOptions 3,4\nset v6 sel\nconfirmLabel 0\nset v8 yes\nopenAmountScreen 12 4\nset v9 value\n"
        + "openForm 1\nshowItem 2\nshowMessage 2\nsetKey 5\ntransitionTo 2 3 2 1\nrequestRefresh\nsetFastForward true\nunfreezeHud\nclearPaused\n"
        + "startMission 2\nsetMenuIndex 0\nrequestSave\nsetLocked false\nshowScreen 3\naddSpriteWithLayer 5 10 10 0 7\nremoveLayer 7\n"
        + "addSpriteWithLayer 6 10 10 0 0\nremoveSpriteAt 0\nremoveSprite 4\nsetLooping true\nadd v7 2\ngoto skip\nset v7 100\n:skip\n"
        + "showMessage 500 -1\nstartFunction 1 false\n"
        + "@1\nadd v10 1\nif v10 >= 2 done\nrestartScript\n:done\npauseScript\nset v11 1\n@2\nstopScript\nset v12 1\n";

    static GameScreen game() {
        return GameScreen.current;
    }

    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
        GameRun.toTitle();
    }

    @Test
    public void a_newGameRunsTheStoryAndItsChoicesSteerIt() throws Exception {
        GameRun.newGame();
        GameRun.answer(GameRun.FIRE);
        assertEquals(250, game().sceneManager.sprites[1].targetX);
        GameRun.answer(GameRun.FIRE);
        GameRun.answer(GameRun.FIRE);
        // the second answer, tapped twice: no gadget is given
        GameRun.answer(1001, 1001);
        GameRun.answer(GameRun.FIRE);
        assertEquals(0, GameData.values[3]);
        assertEquals(3, game().queued.size());
        // no on the yes/no box leads to the amount picker
        GameRun.answer(GameRun.FIRE);
        GameRun.answer(GameRun.SOFT_RIGHT);
        GameRun.answer(GameRun.FIRE);
        GameRun.answer(GameRun.RIGHT, GameRun.FIRE);
        GameRun.answer(GameRun.FIRE);
        GameRun.answer(GameRun.FIRE);
        assertEquals(5, game().queued.size());
    }

    @Test
    public void b_afterTheFirstBattleTheGameMenuOpensBeforeTheSave() throws Exception {
        // This answer leads into the first battle, which BattleTest.winBattle then finishes.
        GameRun.answer(GameRun.FIRE);
        GameRun.waitFor("the battle", new GameRun.Check() {
            public boolean ok() {
                return BattleTest.inBattle();
            }
        });
        BattleTest.winBattle();
        GameRun.answer(GameRun.FIRE);
        GameRun.answer(GameRun.FIRE);
        GameRun.key(GameRun.SOFT_LEFT);
        assertEquals(GameScreen.MENU, GameScreenTest.shown());
        final Fighter member = game().party[0];
        final int courage = member.courage;
        assertTrue(courage > 0);
        // One confirm on the status entry costs exactly one courage.
        GameScreenTest.entry(2);
        GameRun.key(GameRun.FIRE);
        assertEquals(courage - 1, member.courage);
        GameRun.key(GameRun.SOFT_RIGHT);
        // The first right soft key leaves status, the second closes the menu, and only then does
        // the save screen come.
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the save screen", new GameRun.Check() {
            public boolean ok() {
                return GameScreenTest.shown() == GameScreen.SAVE;
            }
        });
    }

    @Test
    public void c_everyCommandLeavesItsMark() throws Exception {
        // Parsed for the next new game; a box still open from the story is answered so FIRE on the
        // title reaches a new game.
        GameRun.script(EVERY_COMMAND);
        GameRun.inGame(new Runnable() {
            public void run() {
                MainScreen.queueScene(MainScreen.STATE_TITLE);
            }
        });
        GameRun.waitScene(MainScreen.STATE_TITLE);
        if (DialogManager.isVisible()) GameRun.answer(GameRun.FIRE);
        GameRun.newGame();
        GameRun.waitFor("the first box", new GameRun.Check() {
            public boolean ok() {
                return DialogManager.isVisible();
            }
        });
        final GameScreen g = game();
        final SceneManager s = g.sceneManager;
        // startStage 1 2 gives stage 1 with parameter 2; sprite 3's y and tile come from
        // updateSprite, its scale from setScale 3 50, its oy from setOffset 3 -6.
        assertEquals(1, g.stageId);
        assertEquals(2, g.param);
        assertTrue(g.started);
        final SceneSprite walker = s.sprites[3];
        assertEquals(310, walker.y);
        assertEquals(2, walker.tile);
        assertEquals(50, walker.scale);
        assertEquals(-6, walker.oy);
        // setSpritePos moves sprite 3 over several frames, so its x is awaited rather than read.
        GameRun.waitFor("the sprite to walk", new GameRun.Check() {
            public boolean ok() {
                return walker.x == 160;
            }
        });
        final SceneSprite other = s.sprites[4];
        assertEquals(2, other.frame);
        assertEquals(128, other.alpha);
        assertTrue(other.flag);
        assertFalse(other.visible);
        assertEquals(1, other.tile);
        // ox 5 and z 2 come from addSpriteFull 4 200 300 0 2 5 -4.
        assertEquals(5, other.ox);
        assertEquals(2, other.z);
        assertEquals(20, s.rect[0]);
        assertFalse(s.layersVisible);
        assertEquals(5, s.sceneLevel);
        assertTrue(s.shake() != 0);
        assertEquals(40, GameRun.getInt(g, "camera"));
        assertTrue(((Boolean) GameRun.get(g, "overlay")).booleanValue());
        assertTrue(((Boolean) GameRun.get(g, "overlayFlag")).booleanValue());
        assertFalse(GameConfig.soundOn);
        assertTrue(g.autoRun && g.locked && g.enabled && g.active);
        // spriteCount put 2 into v5, for sprites 3 and 4.
        assertEquals(2, GameData.values[5]);
        GameRun.answer(GameRun.FIRE);
        // DOWN then FIRE picks the second option, so set v6 sel stores 1; the yes below gives v8
        // 1, and two RIGHT presses on the amount screen give v9 3.
        GameRun.answer(GameRun.DOWN, GameRun.FIRE);
        assertEquals(1, GameData.values[6]);
        GameRun.answer(GameRun.FIRE);
        assertEquals(1, GameData.values[8]);
        GameRun.answer(GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE);
        assertEquals(3, GameData.values[9]);
        GameRun.waitFor("the note form", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(g, "shown") == GameScreen.FORM;
            }
        });
        GameRun.key(GameRun.FIRE);
        GameRun.answer(GameRun.FIRE);
        assertEquals(4, g.queued.size());
        assertEquals(2, ((QueuedAction) g.queued.lastElement()).kind);
        // autoRun: the next message closes by itself
        GameRun.waitFor("the key wait", new GameRun.Check() {
            public boolean ok() {
                return g.hasKey;
            }
        });
        // Still waiting after 200 ms: only the key named by setKey 5 ends the wait.
        Thread.sleep(200);
        assertTrue(g.hasKey);
        GameRun.key('5');
        GameRun.waitFor("the battle", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(g, "shown") == GameScreen.BATTLE;
            }
        });
        assertEquals(2, g.stageId);
        assertFalse(GameScreen.hudFrozen);
        assertTrue(g.fastForward);
        assertEquals(1, g.counter);
        BattleTest.winBattle();
        GameRun.waitFor("the save menu", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(g, "shown") == GameScreen.SAVE;
            }
        });
        GameRun.key(GameRun.FIRE);
        // FIRE on the save screen that requestSave opened writes record 2 of the loader's store.
        assertTrue(RecordStore.openRecordStore(Loader.STORE, false).getRecord(2).length > 0);
        GameRun.waitFor("the game menu", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(g, "shown") == GameScreen.MENU;
            }
        });
        GameRun.key(GameRun.SOFT_RIGHT);
        // Closing the menu lets the script run to showMessage 500; by its box, sprites 4, 5 and 6
        // are gone, sprite 3 remains and looping is back on.
        GameRun.answer(GameRun.FIRE);
        assertFalse(s.sprites[5].used);
        assertFalse(s.sprites[6].used);
        assertFalse(s.sprites[4].used);
        assertTrue(s.sprites[3].used);
        assertTrue(s.looping);
        assertEquals(2, GameData.values[7]);
        GameRun.waitFor("script 1 to pause", new GameRun.Check() {
            public boolean ok() {
                return ((Boolean) GameRun.get(ScriptHost.player, "paused")).booleanValue();
            }
        });
        assertEquals(1, ScriptHost.player.currentId());
        assertEquals(2, GameData.values[10]);
        assertEquals(0, GameData.values[11]);
        GameRun.inGame(new Runnable() {
            public void run() {
                // Script 2's stopScript ends the game before set v12 1 can run, so v12 stays 0.
                GameRun.mainScreen().startFunction(2, true);
            }
        });
        assertFalse(GameRun.mainScreen().gameRunning);
        assertEquals(0, GameData.values[12]);
    }
}
