/*
 * Runs the game screen, which switches among a scene, the game menu, forms, an amount picker, a
 * battle and the save menu by the value of `shown`. Each frame, updateScreenState advances timers,
 * the scene-change fade and the scene; updateCurrentScreen handles the key for the screen shown;
 * paint draws it, and the menu screens also read keys while they paint. Script hooks set the
 * public fields and call setScreen, startMission or transitionTo, and holdsScript tells the script
 * when to wait. save and load write and read one fixed byte order for stage, gold, script
 * position, GameData.values, party, bag and scene sprites, kept in store records from 2 onward.
 */
package battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.Loader;
import app.script.ScriptHost;
import app.text.DialogManager;
import app.text.GCanvas;
import lib.core.data.GameData;

/**
 * The game screen: the script's scene, the game menu (items, gadgets, member status, save,
 * settings, help), forms, the amount picker, the save menu, and the battles it makes and drives.
 */
public final class GameScreen extends GameConfig {
    /**
     * The values 1 and 2 are missing on purpose: setScreen takes them as requests to begin or
     * resume the story, and both leave `shown` at SCENE.
     */
    static final int SCENE = 0, MENU = 3, FORM = 4, AMOUNT = 5, BATTLE = 6, SAVE = 7;
    /** Battles by mission: kind (-1 free, 0 story, 4 the final duel), party size, three enemy ids. */
    static final int[][] MISSIONS = { { -1, 3, 3, 4, -1 }, { 0, 3, 5, 6, 7 }, { -1, 1, 8, -1, -1 }, { 0, 3, 18, -1, -1 },
        { 0, 2, 19, 9, -1 }, { 4, 3, 20, -1, -1 } };
    /**
     * Indexed by a gadget's id. The ids in SKILLS run from 1 to 12, so entry 0 is a filler and the
     * table needs all 13 entries.
     */
    static final String[] SKILL_NAMES = { "", "\u7a7a\u6c14\u70ae", "\u77f3\u5934\u5e3d", "\u52a0\u6cb9\u6bd4\u7279", "\u9632\u5fa1\u62ab\u98ce",
        "\u7f29\u5c0f\u706f", "\u65f6\u95f4\u5e03", "\u4f20\u9001\u95e8", "\u7a7a\u6c14\u70ae\u2161", "\u653e\u5927\u706f", "\u5e78\u8fd0\u9999",
        "\u53cd\u5c04\u62ab\u98ce", "\u5927\u7206\u70b8" };
    /**
     * drawGameMenu maps entries 0 to 5 to the bag, the gadgets, the status screen, save, settings
     * and help. Entry 6, the last, closes the menu, so adding an entry means changing that index
     * too.
     */
    static final String[] MENU_ITEMS = { "\u7269\u54c1", "\u9053\u5177", "\u4eba\u7269\u72b6\u6001", "\u5b58\u6863", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de" };
    /**
     * The order must match the stats array in drawStatus and its cases 0 to 4.
     */
    static final String[] STAT_NAMES = { "\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u529b", "\u901f\u5ea6", "\u4f53\u529b" };

    /**
     * The constructor sets this, so it holds the most recently built screen.
     */
    public static GameScreen current;
    /** The music is off in the game: the left soft key gets its touch region. */
    public static boolean musicMuted;
    /** The scene-change overlay waits while this is set. */
    public static boolean hudFrozen;
    /**
     * Caches translucent strip images by colour and alpha. Each new colour and alpha pair adds one
     * 360x8 image that stays in the table.
     */
    private static final Hashtable fills = new Hashtable();

    public final MainScreen main;
    public final SceneManager sceneManager = new SceneManager();
    /**
     * Built anew by each startMission. It is only read while `shown` is BATTLE, so it may be null
     * before the first battle.
     */
    public BattleView battleController;
    /** Which screen shows: SCENE, MENU, FORM, AMOUNT, BATTLE or SAVE. */
    private int shown;
    /** The battle's kind: -1 free (escape allowed), 0 story, 4 the final duel. */
    public int battleKind = -1;

    // the game menu and its lists
    public boolean menuOpen, ready, showMenu, enabled, active;
    /**
     * subState is 0 for the main list, 1 for gadgets, 2 for the bag and 3 for status. page is the
     * bag row. index is the menu, shop or save-slot row. cursor is the party member from 0 to 2.
     * selected is the gadget slot or the stat row.
     */
    public int subState, page, index, cursor, selected, pending;
    /**
     * True when the menu was opened during a battle. When menuOpen then goes false,
     * updateCurrentScreen uses it to give control back to the battle.
     */
    private boolean menuShown;

    // set by the script's hooks
    public int kind, amount, screenId;
    /**
     * Not allocated here. Before a kind-0 form is shown it must hold at least four entries, one
     * for each floor row read and toggled there.
     */
    public boolean[] floorFlags;
    /**
     * selection is the form row. elapsed counts frames while started and is drawn divided by 15.
     * counter rises with each startMission. param goes to BattleView, raised to at least 1. timer
     * counts the frames of a transition.
     */
    public int selection = -1, elapsed, counter, param, timer;
    /**
     * fastForward makes each update run the scene twice and tick the script player once more.
     * hasKey makes the scene wait for keyValue.
     */
    public boolean started, fastForward, autoRun, locked, hasKey;
    /**
     * The default -5 is the same code every list here takes as confirm.
     */
    public int keyValue = -5;
    /**
     * Save slot i lives in store record 2 + i, so three slots use records 2 to 4.
     */
    public int slots = 3;
    /**
     * pendingRefresh fades the scene in after a battle. pendingSave opens the save menu at the
     * first update where the scene is shown.
     */
    public boolean refreshNeeded, pendingRefresh, pendingSave;
    /**
     * Set to 0 by setPhase. The fade alpha is 100 - 12 x tick, so tick 0 is opaque and tick 8 is 4
     * percent; at tick 9 pendingRefresh is cleared.
     */
    public int refreshTick;
    /** The string table the script loaded last: a save keeps it. */
    public int textId = -1;
    private boolean overlay, overlayFlag, inTransition;
    /** The save slots' records, read when the save menu first needs them. */
    private byte[][] saves;
    /**
     * camera is kept between 0 and the max given to setCamera. The last four drive the
     * scene-change fade painted in paint.
     */
    private int camera, transitionTarget, fadeFrames, holdFrames, fadeColour;

    public GameScreen(final MainScreen main) {
        this.main = main;
        // screen, inherited from GameConfig, points back at this screen itself.
        this.screen = this;
        current = this;
        newGame();
    }

    /** A new game: party, bag and gold, an empty scene, the script's variables cleared. */
    public final void start() {
        // a story left running (a lost battle, say) does not go on in the new game
        this.main.stopScript();
        // Replaces the party, gadgets, bag and gold. The new-game defaults are set in newGame.
        newGame();
        // A fresh all-zero array of the same length, so GameData.values must already exist. save
        // and load also rely on that length staying the same.
        GameData.values = new int[GameData.values.length];
        this.sceneManager.clear();
        this.shown = SCENE;
        this.started = this.overlay = this.overlayFlag = this.inTransition = false;
        this.hasKey = this.enabled = this.active = this.locked = this.fastForward = this.autoRun = false;
        this.pendingSave = this.pendingRefresh = this.refreshNeeded = false;
        this.camera = 0;
        this.selection = -1;
        GameConfig.paused = GameConfig.interrupted = hudFrozen = false;
        GameConfig.soundOn = true;
        MainScreen.coverShown = false;
    }

    /** True while the script must wait: a screen, a key, a transition or a save is pending. */
    public final boolean holdsScript() {
        // In a battle, the script waits while the battle's menu is open (menuIndex is not -1) or
        // while a dialog shows.
        if (this.shown == BATTLE) return this.battleController.menuIndex != -1 || DialogManager.isVisible();
        return this.shown != SCENE || this.hasKey || this.inTransition || this.pendingSave;
    }

    /** 1 begins the story, 2 goes on with it, 3 the game menu, 4 a form, 5 the amount, 7 save. */
    public final void setScreen(final int n) {
        // Cases 1 and 2 return early, so `shown` never holds 1 or 2. Any other n, including ones
        // not listed, is stored as given.
        switch (n) {
            case 1:
                this.shown = SCENE;
                loadBackgroundMusic();
                // Only case 1 starts script function 0. Case 2 just returns to the scene with its
                // music.
                this.main.startFunction(0, false);
                return;
            case 2:
                this.shown = SCENE;
                loadBackgroundMusic();
                return;
            case MENU:
                initGameScreen();
                // The script pauses while the menu is open. drawGameMenu clears this flag on back,
                // on the last entry and on save.
                GameConfig.paused = true;
                break;
            case FORM:
                this.selection = 0;
                break;
            case AMOUNT:
                // The old result is cleared first, so updateCurrentScreen reads only this picker's
                // answer once the dialog closes.
                DialogManager.clearResult();
                DialogManager.showNumberPicker(this.main.stringTable.getLine(this.screenId), 1, this.amount);
                break;
            case SAVE:
                // showMenu true is save mode. drawSaveMenu loads only when showMenu is false, and
                // setScreen never sets that.
                this.showMenu = true;
                this.index = 0;
                break;
        }
        this.shown = n;
    }

    public final void loadBackgroundMusic() {
        // Muted when the script turned the sound off or the canvas gain is zero. Either one alone
        // is enough.
        musicMuted = !GameConfig.soundOn || GCanvas.soundGain == 0;
        if (GameConfig.soundOn) MainScreen.playSound("stage");
    }

    /** A restarted script begins on a clean scene: no key wait, no overlay. */
    public final void clearScene() {
        this.hasKey = false;
        this.overlay = this.overlayFlag = false;
        GCanvas.repaint();
    }

    /** Fades to colour (0 black, 1 white) over fade frames, changes to stage id, holds, fades back. */
    public final void transitionTo(final int id, final int fade, final int hold, final byte colour) {
        this.transitionTarget = id;
        // Clamped to at least 1 because paint divides by fadeFrames. A fade of 0 becomes a single
        // frame.
        this.fadeFrames = Math.max(1, fade);
        this.holdFrames = hold;
        this.fadeColour = colour == 1 ? 0xffffff : 0;
        this.timer = 0;
        this.inTransition = true;
        // hudFrozen stays set here and is cleared only by start.
        hudFrozen = true;
    }

    public final void setOverlay(final boolean on) {
        this.overlay = on;
    }

    /** The light beams over the scene. */
    public final void setOverlayFlag(final boolean on) {
        this.overlayFlag = on;
    }

    /** Item kind into the bag, with its message. */
    public final void showItem(final int kind) {
        this.queued.addElement(new QueuedAction(kind));
        DialogManager.showMessage("\u83b7\u5f97\u4e86\u3010" + ITEM_NAMES[kind] + "\u3011", -1);
    }

    public final void setCamera(final int x, final int max) {
        // The camera is clamped into 0..max. For example, x -5 gives 0, and x 500 with max 300
        // gives 300. A negative max also gives 0.
        this.camera = Math.max(0, Math.min(x, max));
    }

    /** The game menu's state, ready to open; in a battle its item or gadget list opens. */
    public final void initGameScreen() {
        this.menuOpen = this.active = true;
        // True only when the menu opens during a battle, which arms the hand-back in
        // updateCurrentScreen.
        this.menuShown = this.shown == BATTLE;
        this.subState = this.page = this.selected = this.cursor = 0;
        this.index = 0;
    }

    public final void initShop(final int shop) {
        this.index = 0;
        // The shop number is not used. Only the row and the battle mark are reset.
        this.menuShown = this.shown == BATTLE;
    }

    public final void startMission(final int mission) {
        final int[] m = MISSIONS[mission];
        this.battleKind = m[0];
        // counter rises once per battle and is shown at the top left of the scene.
        this.counter++;
        this.waiting = true;
        // Story and final battles (kinds other than -1) start with a message that must close
        // before keys reach the battle.
        GameConfig.interrupted = m[0] != -1;
        this.shown = BATTLE;
        this.menuShown = false;
        // Unused enemy slots stay -1. For example, mission 2 passes party size 1 and enemies {8,
        // -1, -1}.
        this.battleController = new BattleView(this, m[1], new int[] { m[2], m[3], m[4] }, Math.max(1, this.param));
    }

    /** 2: the battle is over, back to the scene. */
    public final void setPhase(final int phase) {
        // Any phase other than 2 is ignored.
        if (phase != 2) return;
        this.shown = SCENE;
        this.pendingRefresh = true;
        this.refreshTick = 0;
        // If refreshNeeded was set during the battle, the scene is rebuilt and the stage music
        // restarted once here.
        if (this.refreshNeeded) {
            this.refreshNeeded = false;
            this.sceneManager.rebuild();
            loadBackgroundMusic();
        }
    }

    /** The battle is over, and the scene comes back through a white transition. */
    public final void setTransition(final int fade) {
        setPhase(2);
        // For example, fade 3 gives 12 frames to white, 6 frames of hold and 12 frames back, which
        // is 30 frames in all.
        transitionTo(this.stageId, fade * 4, fade * 2, (byte) 1);
    }

    public final void updateScreenState() {
        // A save requested elsewhere waits until the scene is shown.
        if (this.pendingSave && this.shown == SCENE) {
            this.pendingSave = false;
            setScreen(SAVE);
        }
        if (this.pendingRefresh && ++this.refreshTick > 8) this.pendingRefresh = false;
        if (this.started) this.elapsed++;
        if (this.inTransition) {
            // At the end of the fade-out the screen is fully covered, so that is when the stage is
            // swapped and prepared.
            if (++this.timer == this.fadeFrames) {
                this.stageId = this.transitionTarget;
                Assets.prepareStage();
            }
            // The transition ends after fade-out, hold and fade-in, which is 2 x fadeFrames +
            // holdFrames frames.
            if (this.timer >= 2 * this.fadeFrames + this.holdFrames) this.inTransition = false;
        }
        this.sceneManager.update();
        if (this.fastForward) {
            this.sceneManager.update();
            // The extra script tick runs only while the main screen marks the game running.
            if (this.main.gameRunning) ScriptHost.player.tick();
        }
    }

    public final void updateCurrentScreen() {
        final int key = GCanvas.keyCode;
        switch (this.shown) {
            case SCENE:
                if (this.hasKey) {
                    // While waiting, only keyValue ends the wait. Every other key, the menu key
                    // included, is ignored.
                    if (key == this.keyValue) this.hasKey = false;
                } else if (key == -6 && this.enabled && this.active && !this.locked && !DialogManager.isVisible()) {
                    setScreen(MENU);
                }
                break;
            case BATTLE:
                // The opening message of a story battle blocks keys until it closes. This then
                // clears the flag once.
                if (GameConfig.interrupted && !DialogManager.isVisible()) GameConfig.interrupted = false;
                this.battleController.update();
                // Keys go to the battle only while no dialog shows, so a message must be closed
                // first.
                if (key != GCanvas.NO_KEY && !DialogManager.isVisible()) this.battleController.onKey(key);
                // a closed list hands back to the battle
                if (this.menuShown && !this.menuOpen) {
                    this.menuShown = false;
                    this.battleController.setState(this.battleController.prevState);
                }
                break;
            case AMOUNT:
                if (!DialogManager.isVisible()) {
                    // The chosen amount goes to script variable 2, or 0 if the picker was
                    // cancelled.
                    GameData.values[2] = DialogManager.isConfirmed() ? DialogManager.getValue() : 0;
                    this.shown = SCENE;
                }
                break;
            case FORM:
                if (this.kind != 0) {
                    // A non-zero kind only shows a line of text, and any of these keys closes it.
                    // 50, 53 and 56 are the character codes of the digits 2, 5 and 8, used
                    // throughout as up, confirm and down.
                    if (key == -5 || key == 53 || key == -7) this.shown = SCENE;
                    break;
                }
                // kind 0: floors are ticked and unticked, and back hands them to the script
                if (key == -1 || key == 50) this.selection = GCanvas.stepUp(this.selection, 4, true);
                if (key == -2 || key == 56) this.selection = GCanvas.stepDown(this.selection, 4, true);
                if (key == -5 || key == 53) this.floorFlags[this.selection] = !this.floorFlags[this.selection];
                if (key == -7) {
                    int mask = 0;
                    // Floor i sets bit i. For example, 1F and 3F ticked gives 1 | 4 = 5.
                    for (int i = 0; i < 4; i++) if (this.floorFlags[i]) mask |= 1 << i;
                    GameData.values[1] = mask;
                    this.shown = SCENE;
                }
                break;
        }
    }

    public final void paint(final Graphics g) {
        if (this.shown == BATTLE) {
            // The battle draws the whole screen. No scene layer or overlay is drawn over it.
            this.battleController.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        final int shake = this.sceneManager.shake();
        // The background is image 200 + stageId, scrolled by the camera and shaken.
        g.drawImage(Assets.sprites.select(200 + this.stageId), -this.camera + shake, 0, Graphics.TOP | Graphics.LEFT);
        this.sceneManager.paint(g, this.camera);
        if (this.overlay) fillTranslucent(0, 0, 360, 360, 0, 50);
        if (this.overlayFlag) MainScreen.drawLightBeams(g);
        if (this.started) {
            MainScreen.drawOutlinedText(g, "\u7b2c" + (this.stageId + 1) + "\u5173", 180, 0, 17, 0xffffff, 0);
            MainScreen.drawNumber(g, Assets.icons.select(26), 7, this.elapsed / 15, 3, 354, 6, Graphics.RIGHT | Graphics.TOP);
            // Shown only after the script sets started: the stage number, elapsed / 15, and the
            // battle count.
            MainScreen.drawNumber(g, Assets.icons.select(26), 7, this.counter, 1, 6, 6, Graphics.LEFT | Graphics.TOP);
        }
        if (this.pendingRefresh) fillTranslucent(0, 0, 360, 360, 0, 100 - this.refreshTick * 12);
        if (this.inTransition) {
            final int f = this.fadeFrames;
            final int t = this.timer;
            // The alpha rises, holds at 100, then falls. For example, with f 12 and hold 6: t 6
            // gives 50, t 15 gives 100, and t 24 gives (30 - 24) x 100 / 12 = 50.
            fillTranslucent(0, 0, 360, 360, this.fadeColour, t < f ? t * 100 / f : t < f + this.holdFrames ? 100 : (2 * f + this.holdFrames - t) * 100 / f);
        }
        switch (this.shown) {
            case SCENE:
                if (this.hasKey) MainScreen.drawButtonIcon(g, 335, 340, 40);
                // The menu hint shows under the same conditions on which updateCurrentScreen opens
                // the menu with key -6.
                if (this.enabled && this.active && !this.locked && !this.hasKey && !DialogManager.isVisible()) {
                    MainScreen.drawIconAt(g, 105, 286, 36);
                    MainScreen.addSideButtons();
                    MainScreen.drawLeftText("\u83dc\u5355", 0xffffff);
                }
                break;
            case MENU:
                drawGameMenu(g);
                break;
            case FORM:
                MainScreen.drawPanel(g, 0, 40, 40, 280, 280);
                g.setColor(0);
                if (this.kind != 0) {
                    g.drawString(this.main.stringTable.getLine(this.kind), 180, 160, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                for (int i = 0; i < 4; i++) {
                    g.setColor(i == this.selection ? 0xff0000 : 0);
                    g.drawString((this.floorFlags[i] ? "\u221a " : "   ") + (i + 1) + "F", 180, 80 + i * 40, Graphics.HCENTER | Graphics.TOP);
                }
                MainScreen.drawRightText("\u5b8c\u6210", 0xffffff);
                break;
            case SAVE:
                drawSaveMenu(g);
                break;
        }
    }

    private void drawGameMenu(final Graphics g) {
        // The bag and gadget lists draw their own panel and handle their own keys.
        if (this.subState == 1 || this.subState == 2) {
            drawPartyMenu(g);
            return;
        }
        MainScreen.drawPanel(g, 0, 40, 30, 280, 300);
        // The menus read the frame's key while painting, so paint is also where their input is
        // handled.
        final int key = GCanvas.keyCode;
        if (this.subState == 3) {
            drawStatus(g, key);
            return;
        }
        MainScreen.drawOutlinedText(g, "\u6e38\u620f\u83dc\u5355", 180, 0, 17, 0xffffff, 0);
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            g.setColor(i == this.index ? 0xff0000 : 0);
            g.drawString(MENU_ITEMS[i], 180, 60 + i * 36, Graphics.HCENTER | Graphics.TOP);
        }
        MainScreen.drawNumber(g, Assets.icons.select(26), 7, this.gold, 1, 300, 300, Graphics.RIGHT | Graphics.TOP);
        if (key == -1 || key == 50) this.index = GCanvas.stepUp(this.index, MENU_ITEMS.length, true);
        if (key == -2 || key == 56) this.index = GCanvas.stepDown(this.index, MENU_ITEMS.length, true);
        // Back, or confirm on the last entry, closes the menu and lets the script run again.
        if (key == -7 || ((key == -5 || key == 53) && this.index == 6)) {
            this.shown = SCENE;
            GameConfig.paused = false;
        } else if (key == -5 || key == 53) {
            switch (this.index) {
                case 0: this.subState = 2; this.page = 0; break;
                case 1: this.subState = 1; this.selected = 0; break;
                case 2: this.subState = 3; this.selected = 0; break;
                // The save menu is a separate screen, so the script's pause is lifted here.
                case 3: setScreen(SAVE); GameConfig.paused = false; break;
                case 4: MainScreen.queueScene(MainScreen.STATE_CONFIG); break;
                case 5: MainScreen.queueScene(MainScreen.STATE_INFO); break;
            }
        }
    }

    /** The member status screen: courage points are spent on a stat with confirm. */
    private void drawStatus(final Graphics g, final int key) {
        final Fighter f = this.party[this.cursor];
        MainScreen.drawOutlinedText(g, Assets.partyNames[this.cursor], 180, 0, 17, 0xffffff, 0);
        g.setColor(0);
        // EXP is shown against the amount needed for the next level.
        g.drawString("Lv " + f.level + "   HP " + f.hp + "/" + f.maxHp() + "   MP " + f.mp + "/" + f.maxMp(), 60, 50, 20);
        g.drawString("EXP " + f.exp + "/" + Fighter.expForLevel(f.level + 1), 60, 75, 20);
        final int[] stats = { f.attack, f.defense, f.magic, f.speed, f.maxHp() };
        for (int i = 0; i < 5; i++) {
            g.setColor(i == this.selected ? 0xff0000 : 0);
            g.drawString(STAT_NAMES[i] + "  " + stats[i], 80, 110 + i * 30, 20);
        }
        g.setColor(0);
        g.drawString("\u52c7\u6c14\u70b9 " + f.courage, 80, 270, 20);
        // Left and right change the member, wrapping across the three; up and down change the row.
        if (key == -3 || key == 52) this.cursor = GCanvas.stepUp(this.cursor, 3, true);
        if (key == -4 || key == 54) this.cursor = GCanvas.stepDown(this.cursor, 3, true);
        if (key == -1 || key == 50) this.selected = GCanvas.stepUp(this.selected, 5, true);
        if (key == -2 || key == 56) this.selected = GCanvas.stepDown(this.selected, 5, true);
        // Each confirm spends one point: +2 attack, defense or magic, +1 speed, or +10 to both
        // hpBonus and hp. With no points left, confirm does nothing.
        if ((key == -5 || key == 53) && f.courage > 0) {
            f.courage--;
            switch (this.selected) {
                case 0: f.attack += 2; break;
                case 1: f.defense += 2; break;
                case 2: f.magic += 2; break;
                case 3: f.speed += 1; break;
                case 4: f.hpBonus += 10; f.hp += 10; break;
            }
        }
        if (key == -7) this.subState = 0;
    }

    /** Items (subState 2) or a member's gadgets (subState 1); in a battle the battle takes confirm and back. */
    public final void drawPartyMenu(final Graphics g) {
        // In a battle, this method only draws and moves the row; confirm and back are left to the
        // battle.
        final boolean battle = this.shown == BATTLE;
        final int key = GCanvas.keyCode;
        MainScreen.drawPanel(g, 0, 30, 30, 300, 300);
        g.setColor(0);
        if (this.subState == 2) {
            MainScreen.drawOutlinedText(g, MENU_ITEMS[0], 180, 0, 17, 0xffffff, 0);
            for (int i = 0; i < this.queued.size(); i++) {
                final QueuedAction item = (QueuedAction) this.queued.elementAt(i);
                g.setColor(i == this.page ? 0xff0000 : 0);
                g.drawString(ITEM_NAMES[item.kind] + " x" + item.uses, 60, 50 + i * 24, 20);
            }
            // Math.max keeps a range of at least 1 when the bag is empty.
            if (key == -1 || key == 50) this.page = GCanvas.stepUp(this.page, Math.max(1, this.queued.size()), true);
            if (key == -2 || key == 56) this.page = GCanvas.stepDown(this.page, Math.max(1, this.queued.size()), true);
        } else {
            MainScreen.drawOutlinedText(g, Assets.partyNames[this.cursor], 180, 0, 17, 0xffffff, 0);
            for (int i = 0; i < 7; i++) {
                final SkillInfo s = this.skills[this.cursor * 7 + i];
                // Slot i opens at level 3i. At level 5, slots 0 and 1 are open and slot 2 needs
                // level 6. Slot 0 is open at any level from 0 up.
                final boolean locked = this.party[this.cursor].level < 3 * i;
                g.setColor(i == this.selected ? 0xff0000 : locked ? 0x808080 : 0);
                g.drawString(locked ? "\uff1f\uff1f\uff1f" : SKILL_NAMES[s.id] + "  SP " + s.cost, 60, 50 + i * 30, 20);
            }
            if (key == -1 || key == 50) this.selected = GCanvas.stepUp(this.selected, 7, true);
            if (key == -2 || key == 56) this.selected = GCanvas.stepDown(this.selected, 7, true);
        }
        if (!battle) {
            if (key == -3 || key == 52) this.cursor = GCanvas.stepUp(this.cursor, 3, true);
            if (key == -4 || key == 54) this.cursor = GCanvas.stepDown(this.cursor, 3, true);
            // hasUsableItem guards page, which can point past the end after the last row is used
            // up.
            if ((key == -5 || key == 53) && this.subState == 2 && hasUsableItem()) {
                final QueuedAction item = (QueuedAction) this.queued.elementAt(this.page);
                this.party[this.cursor].setAmount(item.amount);
                this.party[this.cursor].setRate(item.param);
                // An item with several uses stays in the bag, and its row goes only when the uses
                // reach 0.
                if (--item.uses <= 0) this.queued.removeElementAt(this.page);
            }
            if (key == -7) this.subState = 0;
            MainScreen.drawRightText(Assets.partyNames[this.cursor] + " HP " + this.party[this.cursor].hp, 0xffffff);
        }
    }

    public final boolean hasUsableItem() {
        return !this.queued.isEmpty() && this.page < this.queued.size();
    }

    /** The selected gadget is still locked: slot k opens at level 3k. */
    public final boolean isSelectedSkillLocked() {
        return this.party[this.cursor].level < 3 * this.selected;
    }

    /** The member has too little mp for the selected gadget. */
    public final boolean lacksMpForSelectedSkill() {
        // Gadgets for member c are stored at c x 7 to c x 7 + 6 in skills. These checks use the
        // member and slot currently picked.
        return this.party[this.cursor].mp < this.skills[this.cursor * 7 + this.selected].cost;
    }

    /** The selected gadget is too strong to be used on a boss. */
    public final boolean isSelectedSkillTooStrong() {
        return this.skills[this.cursor * 7 + this.selected].power >= 60;
    }

    /** The shop: each item bought with confirm goes into the bag; back closes it. */
    public final void drawShopMenu(final Graphics g) {
        final int key = GCanvas.keyCode;
        MainScreen.drawPanel(g, 0, 30, 30, 300, 300);
        MainScreen.drawOutlinedText(g, "\u5546\u5e97", 180, 0, 17, 0xffffff, 0);
        for (int i = 0; i < ITEMS.length; i++) {
            g.setColor(i == this.index ? 0xff0000 : 0);
            g.drawString(ITEM_NAMES[i] + "   " + ITEMS[i][3], 60, 60 + i * 30, 20);
        }
        g.setColor(0);
        g.drawString("\u91d1\u94b1 " + this.gold, 60, 280, 20);
        // While the purchase message shows, keys are ignored, so a key press cannot buy twice
        // through the message.
        if (DialogManager.isVisible()) return;
        if (key == -1 || key == 50) this.index = GCanvas.stepUp(this.index, ITEMS.length, true);
        if (key == -2 || key == 56) this.index = GCanvas.stepDown(this.index, ITEMS.length, true);
        if (key == -5 || key == 53) {
            // With too little gold, nothing changes except that a message is shown.
            if (this.gold >= ITEMS[this.index][3]) {
                this.gold -= ITEMS[this.index][3];
                this.queued.addElement(new QueuedAction(this.index));
                DialogManager.showMessage("\u8d2d\u4e70\u4e86\u3010" + ITEM_NAMES[this.index] + "\u3011", 12);
            } else {
                DialogManager.showMessage("\u91d1\u94b1\u4e0d\u8db3\u3002", 12);
            }
        }
        // Closing clears menuOpen, which in a battle hands control back through
        // updateCurrentScreen.
        if (key == -7) this.menuOpen = false;
    }

    /** The save slots: in save mode (showMenu) confirm writes one, else confirm loads it. */
    public final void drawSaveMenu(final Graphics g) {
        final int key = GCanvas.keyCode;
        MainScreen.drawOutlinedText(g, this.showMenu ? "\u5b58\u6863" : "\u8bfb\u6863", 180, 0, 17, 0xffffff, 0);
        for (int i = 0; i < this.slots; i++) {
            MainScreen.drawPanel(g, i == this.index ? 1 : 2, 40, 50 + i * 90, 280, 80);
            final byte[] data = readSlot(i);
            g.setColor(0);
            // Byte 3 is the low byte of the stage int that save writes first, so stage 0 shows as
            // 1. Bytes 4 to 7 hold the gold.
            g.drawString(data == null ? "\u7a7a" : "\u7b2c" + (data[3] + 1) + "\u5173   \u91d1\u94b1 " + summaryGold(data), 180, 80 + i * 90, Graphics.HCENTER | Graphics.TOP);
        }
        if (DialogManager.isVisible()) return;
        if (key == -1 || key == 50) this.index = GCanvas.stepUp(this.index, this.slots, true);
        if (key == -2 || key == 56) this.index = GCanvas.stepDown(this.index, this.slots, true);
        if (key == -5 || key == 53) {
            if (this.showMenu) {
                // The slot is written, and writeSlot drops the cache so the list reads it anew.
                writeSlot(this.index, save());
                DialogManager.showMessage("\u5df2\u4fdd\u5b58\u3002", 15);
                this.shown = SCENE;
            } else if (readSlot(this.index) != null) {
                load(readSlot(this.index));
                MainScreen.queueScene(MainScreen.STATE_GAME);
            }
        }
        // Back leaves only in save mode.
        if (key == -7 && this.showMenu) this.shown = SCENE;
    }

    private static int summaryGold(final byte[] data) {
        // Rebuilds the big-endian int that writeInt stored. For example, bytes 00 00 01 2C give
        // 300.
        return ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
    }

    /** A save slot as the record store holds it, null when empty; read once, then kept. */
    private byte[] readSlot(final int slot) {
        if (this.saves == null) {
            this.saves = new byte[this.slots][];
            try {
                // The loop stops at the number of records the store has, so missing slots stay
                // null. An exception leaves the slots not yet read as null.
                for (int i = 0; i < this.slots && i + 2 <= Loader.store.getNumRecords(); i++) {
                    final byte[] data = Loader.store.getRecord(2 + i);
                    this.saves[i] = data == null || data.length == 0 ? null : data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A slot past the array gives null, like an empty one.
        return slot < this.saves.length ? this.saves[slot] : null;
    }

    private void writeSlot(final int slot, final byte[] data) {
        try {
            while (Loader.store.getNumRecords() < 2 + slot) Loader.store.addRecord(new byte[0], 0, 0);
            Loader.store.setRecord(2 + slot, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.saves = null;
    }

    /** The game as bytes: stage, gold, script place, variables, party, bag and scene. */
    final byte[] save() {
        // load reads the fields in exactly this order, so any field added here must be added there
        // at the same place.
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.stageId);
            out.writeInt(this.gold);
            out.writeInt(ScriptHost.player.currentId());
            out.writeInt(ScriptHost.player.pc);
            out.writeInt(this.textId);
            out.writeBoolean(this.started);
            // Both flags are stored as one value, and load sets both from it.
            out.writeBoolean(this.enabled && this.active);
            for (int i = 0; i < GameData.values.length; i++) out.writeInt(GameData.values[i]);
            for (int i = 0; i < 3; i++) {
                final Fighter f = this.party[i];
                final int[] v = { f.id, f.level, f.exp, f.hp, f.mp, f.attack, f.defense, f.magic, f.speed, f.courage, f.hpBonus };
                for (int k = 0; k < v.length; k++) out.writeInt(v[k]);
            }
            // The count comes first so that load knows how many kind and uses pairs follow.
            out.writeInt(this.queued.size());
            for (int i = 0; i < this.queued.size(); i++) {
                final QueuedAction item = (QueuedAction) this.queued.elementAt(i);
                out.writeInt(item.kind);
                out.writeInt(item.uses);
            }
            // Every sprite slot is written, whether used or not, giving a fixed size for this
            // part.
            for (int i = 0; i < SceneManager.MAX; i++) {
                final SceneSprite s = this.sceneManager.sprites[i];
                out.writeBoolean(s.used);
                final int[] v = { s.image, s.x, s.y, s.z, s.tile, s.frame };
                for (int k = 0; k < v.length; k++) out.writeInt(v[k]);
                out.writeBoolean(s.visible);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Puts a saved game back and lets its script go on from where it was saved. */
    final void load(final byte[] data) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // start resets everything, stopping the running script too, before the saved values
            // are read over it.
            start();
            this.stageId = in.readInt();
            this.gold = in.readInt();
            ScriptHost.player.setId(in.readInt());
            ScriptHost.player.reset();
            ScriptHost.player.pc = in.readInt();
            // The string table is reloaded and its id kept, so a later save stores it again.
            this.main.loadStringTable(this.textId = in.readInt());
            this.started = in.readBoolean();
            this.enabled = this.active = in.readBoolean();
            for (int i = 0; i < GameData.values.length; i++) GameData.values[i] = in.readInt();
            for (int i = 0; i < 3; i++) {
                // Each member is rebuilt from its saved id, then every saved stat overwrites the
                // defaults.
                final Fighter f = new Fighter(this, in.readInt(), 1);
                f.level = in.readInt();
                f.exp = in.readInt();
                f.hp = in.readInt();
                f.mp = in.readInt();
                f.attack = in.readInt();
                f.defense = in.readInt();
                f.magic = in.readInt();
                f.speed = in.readInt();
                f.courage = in.readInt();
                f.hpBonus = in.readInt();
                this.party[i] = f;
            }
            // Drops the starting bag that start put there.
            this.queued.removeAllElements();
            for (int n = in.readInt(); n > 0; n--) {
                final QueuedAction item = new QueuedAction(in.readInt());
                item.uses = in.readInt();
                this.queued.addElement(item);
            }
            for (int i = 0; i < SceneManager.MAX; i++) {
                final SceneSprite s = this.sceneManager.sprites[i];
                final boolean used = in.readBoolean();
                // Java evaluates arguments left to right, so the four ints read here are the
                // image, x, y and z in the order save wrote them.
                s.place(in.readInt(), in.readInt(), in.readInt(), 0, in.readInt(), 0, 0);
                s.tile = in.readInt();
                s.frame = in.readInt();
                s.visible = in.readBoolean();
                // used is applied after place, so the saved value is the one that stays.
                s.used = used;
            }
            this.sceneManager.rebuild();
            this.main.gameRunning = true;
            loadBackgroundMusic();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** A translucent fill on GCanvas.graphics; alpha in percent, 100 opaque. */
    public static void fillTranslucent(final int x, final int y, final int w, final int h, final int colour, final int alpha) {
        final Graphics g = GCanvas.graphics;
        // Nothing is drawn for zero alpha or an empty area, and 100 or more is a plain opaque
        // fill.
        if (alpha <= 0 || w <= 0 || h <= 0) return;
        if (alpha >= 100) {
            g.setColor(colour);
            g.fillRect(x, y, w, h);
            return;
        }
        // one 360x8 strip of the colour and alpha, drawn down the rectangle
        final Integer key = new Integer((colour & 0xffffff) | (alpha << 24));
        Image strip = (Image) fills.get(key);
        if (strip == null) {
            final int[] px = new int[360 * 8];
            // Percent becomes 0..255. For example, 50 gives 127.
            final int argb = ((alpha * 255 / 100) << 24) | (colour & 0xffffff);
            for (int i = 0; i < px.length; i++) px[i] = argb;
            strip = Image.createRGBImage(px, 360, 8, true);
            fills.put(key, strip);
        }
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The clip is narrowed to the rectangle so the whole strips do not spill over, and the old
        // clip is restored after.
        g.clipRect(x, y, w, h);
        // Strips are tiled 8 rows at a time. For example, a height of 20 draws at y, y + 8 and y +
        // 16, and the last strip is clipped.
        for (int sy = y; sy < y + h; sy += 8) {
            for (int sx = x; sx < x + w; sx += 360) g.drawImage(strip, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Label n (0 "Lv") of the game's label strip, 12 px wide each. */
    public static void drawNumberIcon(final int x, final int y, final int n) {
        final Image labels = Assets.icons.select(27);
        // Label n starts at x n x 12 in the strip and spans its full height.
        GCanvas.drawRegion(labels, x, y, n * 12, 0, 12, labels.getHeight());
    }
}
