/*
 * Runs the front end of a 360×360 game as a scene state machine. Code calls the static queueScene
 * to record a target scene, and updateScene later applies it: it records the previous scene, runs
 * that scene's entry setup (text wrapping, the payment request, sound, asset loading) and restarts
 * the Hud overlay. paint draws whichever scene is current, reads GCanvas.keyCode, and usually
 * reacts by queueing another scene. Sound is shared static state: a single SoundPlayer, with
 * currentSoundFile preventing the same track from restarting. setScene loads resources in steps
 * and builds the GameScreen, which the game scene and the long run of forwarding methods at the
 * end all depend on.
 */
package battle;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.Loader;
import app.res.PaletteSwap;
import app.res.ScriptRunner;
import app.script.ScriptHost;
import app.script.ScriptPlayer;
import app.text.DialogManager;
import app.text.GCanvas;
import app.text.Payment;
import app.text.SoundPlayer;
import app.text.TextView;

public final class MainScreen {
    /**
     * Scene ids compared against currentScene in updateScene and paint; the package-visible ones
     * are the scenes other classes may queue.
     */
    static final int STATE_LOGO = 0;
    static final int STATE_TITLE = 2;
    static final int STATE_INFO = 3;
    static final int STATE_GAME = 6;
    static final int STATE_CONFIG = 8;
    static final int STATE_RESUME_MENU = 9;

    /**
     * Ids from 100 up belong only to this class: emulator warning, screen tester, payment, text
     * pages and the exit flow.
     */
    private static final int STATE_EMULATOR_CHECK = 100;
    private static final int STATE_DEBUG_SCREEN = 101;
    private static final int STATE_PAY_PROMPT = 120;
    private static final int STATE_PAY_WAIT = 121;
    private static final int STATE_HELP = 122;
    private static final int STATE_MORE_GAMES = 123;
    private static final int STATE_EXIT_CONFIRM = 124;
    private static final int STATE_VISIT_WEBSITE = 125;

    /**
     * Stays -1 from construction until updateScene applies the first queued scene.
     */
    public static int currentScene;
    /**
     * Reset to 0 each time a scene is entered; nothing in this class advances it.
     */
    public static int sceneTick;
    public static int mode;
    private static boolean sceneReady;
    /**
     * -1 means no change is pending. queueScene overwrites it, so when several requests come in
     * one frame only the last one takes effect.
     */
    private static int nextScene;
    /**
     * Lets the config and help pages return with the right softkey to whichever scene opened them.
     */
    public static int previousScene;
    private static byte pendingAction;
    private static byte purchaseResult;
    /**
     * Set on entering the title; the config scene reads it to decide whether raising the volume
     * restarts the "cover" track or the game's background music.
     */
    public static boolean coverShown;
    /**
     * Name of the looping track that playSound started, or "" when none is playing; playSound
     * returns early when asked for this same name.
     */
    private static String currentSoundFile;
    /**
     * Captured by hideNotify and replayed by showNotify, so an interrupted track resumes under its
     * old name.
     */
    private static String savedSoundFile;
    private static Image beamImage;
    private static SoundPlayer soundPlayer;
    /**
     * Four-step bounce pattern, read as bounceOffsets[bounceIndex / 2] by the help arrows and as
     * bounceOffsets[(logoStage - 26) % 4] by the logo.
     */
    private static byte[] bounceOffsets;

    // Source and target colour tables for palette swaps.
    public static PaletteSwap[] palettes = {new PaletteSwap(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new PaletteSwap(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new PaletteSwap(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new PaletteSwap(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new PaletteSwap(new int[]{2204388, 7651829}, new int[]{15939859, 16748139}),
            new PaletteSwap(new int[]{8040393}, new int[]{16580352}),
            new PaletteSwap(new int[]{15247969, 14786386, 15181657, 14128713, 14260819, 13799234, 14525016, 13339461,
            13472837, 16102761},
            new int[]{8147631, 7882690, 8408519, 7421881, 7686331, 6961589, 8211647, 6831279, 7355569, 9198547}),
            new PaletteSwap(new int[]{15247969, 15181657, 14260819, 14786386, 14525016, 15512422, 14128713, 16102761,
            13799234, 16238457, 16300658, 13472837},
            new int[]{8147631, 7816628, 7225769, 7422128, 7620012, 8540344, 6961576, 8540863, 6632612, 9526977, 8870338,
            6895264, 8936374}),
            new PaletteSwap(new int[]{16238459, 13079124, 15181925, 12091732, 16765592},
            new int[]{9856448, 6768016, 8082861, 5981060, 10714573}),
            new PaletteSwap(new int[]{16238457, 15247969, 16300658, 16102761, 15512422},
            new int[]{9856448, 8147631, 9134272, 8279750, 8213695}),
            new PaletteSwap(new int[]{15247969, 16300658, 16102761, 16238457, 15512422},
            new int[]{8147631, 9134272, 9328588, 9856448, 9262532}),
            new PaletteSwap(new int[]{15247969, 16238457, 16300658, 16102761, 15512422, 15317621},
            new int[]{8147631, 10906071, 9134272, 8672948, 8998345, 10184395}),
            new PaletteSwap(new int[]{15247969}, new int[]{8147631}), new PaletteSwap(new int[]{16303993}, new int[]{9856448}),
            new PaletteSwap(new int[]{16238457, 10907207, 12351817, 16504971, 9855027, 15317621, 15512422, 15181657,
            15247969, 13405507, 14655829, 16300658, 14195024, 12683607, 13342044, 13411441},
            new int[]{9856448, 5455516, 5914544, 11762922, 4598925, 9263581, 9857243, 8408537, 8672474, 6896064,
            8014290, 9594089, 7620043, 6966453, 7623102, 8873407}),
            new PaletteSwap(new int[]{16238457, 15317621, 15051120, 16300658, 15512422, 13472853, 14525016, 15247969,
            12879701, 14260819, 16504971, 13146474, 16102761, 15181657, 13996870, 14786386},
            new int[]{9856448, 8740282, 7821751, 8609476, 8147133, 6636196, 7292337, 7687353, 6046621, 6832557,
            10318533, 7165088, 8345027, 7555001, 6436779, 7028917}),
            new PaletteSwap(new int[]{16759431, 14193253, 8871747, 16769208, 14195301, 6134302, 16296310, 9746462, 4408881,
            16238459, 7985438, 6639427, 5079307, 6641457, 8875843, 5522993, 12091732, 11958612, 15180133, 16298085,
            5525297, 9989972, 16759158, 16763015, 4286475, 3029791, 8873795, 11304241, 4408862, 5523011, 10970929},
            new int[]{7820203, 6110610, 4008283, 9532841, 6438290, 6884926, 7030694, 8260964, 3088173, 8473254, 9768016,
            3287619, 5833268, 3743044, 4729179, 2956856, 5386876, 5059450, 6700187, 7420839, 3350072, 4666470, 7751596,
            8475563, 4719403, 2560798, 4335963, 5249653, 3084845, 2960183, 4266866}),
            new PaletteSwap(new int[]{6641457, 3226910, 8873795, 4408881, 5522993, 5525297, 1979422, 14193253, 8871747,
            16759431, 7757635, 7759683, 16296310, 9746462, 10975537, 6134302, 4408862, 12091732, 16769208, 4404532,
            7985438, 1977137, 6639427, 12089684, 5079307, 1977118, 4286475, 3224625, 15180133, 9989972, 5523011},
            new int[]{3218748, 2363935, 3745872, 2694441, 2563378, 2956594, 2036243, 5192832, 3418192, 6770839, 3483718,
            3811398, 6047379, 7148129, 4267363, 5968446, 2626089, 4600429, 8482199, 2039848, 8393298, 1711378, 2959420,
            4338285, 4982581, 1643027, 4065067, 2039069, 5717129, 4076122, 2631730}),
            new PaletteSwap(new int[]{10973251, 6641457, 4408881, 5522993, 3226910, 15180133, 15247969, 5525297, 1979422,
            12091732, 1977137, 3224625, 14195301, 4286475, 6639427, 8871746, 6134302, 9989972, 5079307, 16759159,
            1977118, 8050718, 16761982, 5523011, 4406595, 7757635, 14193253, 8873795, 10975572, 7755569, 3224606},
            new int[]{5522043, 4140619, 8147631, 3549749, 3484735, 3021865, 3812415, 2562845, 6443144, 8020651, 2303258,
            2697256, 7692448, 4723769, 4078157, 4800101, 7153492, 5655666, 5904454, 9204414, 2169114, 9908080, 9729727,
            3749954, 3290421, 4734041, 7430304, 5127781, 6114941, 4206679, 9856448}),
            new PaletteSwap(new int[]{7099745, 16242587, 3352109, 12351817, 10844003, 15514738, 3820095, 16315824, 2963774},
            new int[]{4213585, 10188218, 1909542, 5453710, 5589884, 8738482, 3681836, 11765179, 2895650}),
            new PaletteSwap(new int[]{16242587, 10844003, 15514738, 7099745, 12351817, 3352109, 16315824, 2437926, 2963774,
            991761, 1912866, 5139588},
            new int[]{10715597, 5722761, 8806340, 4674906, 5258652, 2107178, 12554958, 2760480, 3290149, 1838093,
            2627864, 6581825}),
            new PaletteSwap(new int[]{16242587, 7296078, 12818284, 10844003, 14334328, 13349464, 7099745, 16315824,
            15514738}, new int[]{9597106, 3815504, 6573709, 5261175, 8148893, 7683986, 4016206, 11173811, 8147626})};

    /**
     * Filled by loadStringTable; showMessage and showOptions read lines from it, so it must be
     * loaded before either is used.
     */
    public TextView stringTable;
    /**
     * While true, every paint ends with one scriptPlayer.tick(), so the script advances once per
     * drawn frame.
     */
    public boolean gameRunning;
    private ScriptPlayer scriptPlayer;
    private GCanvas canvas;
    /**
     * Reset and restarted on every scene entry and drawn after each scene in paint.
     */
    private Hud overlay;
    /**
     * Title menu row, 0–5, moved with wrap-around by GCanvas.stepUp/stepDown or set directly by
     * tapping a row.
     */
    private int menuSelection;
    private boolean menuConfirmed;
    /**
     * Shared by two title animations. Before a confirm it cycles 0–9 to animate the sparkles
     * around the selected row. A confirm sets it to 10, it then climbs one per frame up to 14, and
     * the chosen menu action runs on the frame that finds it at 14.
     */
    private int pressTimer;
    private int helpTab;
    /**
     * Counts title frames: it drives the slide-in of the menu rows and blocks input until it
     * reaches 12. Nothing in this class resets it.
     */
    private int menuTick;
    /**
     * Cycles 0–7; halved, it indexes bounceOffsets.
     */
    private int bounceIndex;
    /**
     * Fixed at 3 by the constructor; setScene sizes every particle array from it.
     */
    private int particleCount;
    private int[] particleType;
    private int[] particleX;
    private int[] particleY;
    private int[] particleStep;
    private boolean[] particleFlip;
    private int[] particleFrame;
    /**
     * Frame of the logo animation: drawParticles shows more pieces as it rises past fixed
     * thresholds (14, 18, 19, 21, 24, 29, 32, 38).
     */
    private int logoStage;
    private int logoTick;
    /**
     * Once set, the logo animation runs backwards until logoStage drops to 10 or below, at which
     * point the title is queued.
     */
    private boolean logoRevealed;
    private int blinkTick;
    private int dotTimer;
    private boolean wantsExit;
    private boolean exitRequested;
    /**
     * Vertical scroll of the help text in pixels; always between 312 - 24*lineCount and 0, with 0
     * showing the first line.
     */
    private int scrollOffset;
    private GameScreen scene;
    private ScriptRunner scriptRunner;
    private String disclaimerText;
    /**
     * Line breaks for whichever text page is current; both the payment prompt and the help page
     * overwrite it on entry.
     */
    private byte[] wrappedLines;
    private int playTick;
    private Image coverImage;
    /**
     * screenHeight, fontHeight, testCursor, testStep and blinkCounter belong only to the
     * screen-tester scene.
     */
    private int screenHeight;
    private int fontHeight;
    private int testCursor;
    private int testStep;
    private int blinkCounter;

    static {
        nextScene = -1;
        previousScene = -1;
        bounceOffsets = new byte[] {0, 1, 2, 1};
        currentSoundFile = "";
        savedSoundFile = "";
        sceneReady = true;
        pendingAction = -1;
        purchaseResult = 0;
        mode = 0;
        GCanvas.font.stringWidth("\u6b63");
    }

    public MainScreen(GCanvas canvas) {
        this.particleCount = 3;
        this.testStep = 10;
        this.disclaimerText = new StringBuffer()
            .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
            .append(12)
            .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
            .toString();
        this.dotTimer = 0;
        this.scrollOffset = 0;
        this.playTick = 0;
        this.gameRunning = false;
        this.canvas = canvas;
        // Recorded as previousScene when the first scene is applied.
        currentScene = -1;
        // The GameScreen and particle arrays are not created here; setScene with an id from 0 to 9
        // builds them.
        this.overlay = new Hud(this);
    }

    // Detects desktop emulators by probing for known classes and a fixed heap size.
    private static boolean isEmulator() {
        boolean flag = false;
        try {
            // Each probe builds a class name from bytes at run time. A missing class throws
            // ClassNotFoundException, which is ignored and leaves the flag unchanged.
            if (Class.forName(new String(new byte[] {106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
                    108, 101, 116})) != null) flag = true;
        } catch (ClassNotFoundException e) {}
        try {
            if (!flag && Class.forName(new String(new byte[] {101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
                    97, 116, 111, 114})) != null) flag = true;
        } catch (ClassNotFoundException e) {}
        if (!flag && Runtime.getRuntime().totalMemory() == 8000000L) flag = true;
        return flag;
    }

    private static void pauseSound() {
        // Keeps the player and currentSoundFile as they are; the config scene uses this when
        // changing the volume.
        if (soundPlayer == null) return;
        soundPlayer.pause();
    }

    /**
     * Does nothing when the volume is 0, the name is null or empty, or the same track is already
     * current. Otherwise it closes the old player, opens the new one with a loop count of 10000
     * and starts it. currentSoundFile is assigned only after start succeeds, so after a failure it
     * stays "" (stopSound cleared it) and the next call tries again.
     */
    public static void playSound(String filename) {
        if (GCanvas.soundGain == 0) return;
        if (filename == null || filename.equals("")) return;
        if (currentSoundFile.equals(filename)) return;
        stopSound();
        try {
            soundPlayer = new SoundPlayer(filename);
            soundPlayer.open();
            SoundPlayer.player.setLoopCount(10000);
            SoundPlayer.player.start();
            currentSoundFile = filename;
        } catch (Exception e) {}
    }

    /**
     * Unlike playSound, this skips the same-name check and never records the name, so
     * currentSoundFile stays "" and hideNotify/showNotify do not bring the track back.
     */
    public static void playLoop(String res) {
        if (GCanvas.soundGain == 0) return;
        stopSound();
        try {
            soundPlayer = new SoundPlayer(res);
            soundPlayer.open();
            SoundPlayer.startPlayback();
        } catch (Exception e) {}
    }

    /**
     * Errors from close are swallowed. The player reference and the current name are cleared in
     * every case, so the next playSound always opens a new player.
     */
    private static void stopSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.close();
            } catch (Exception e) {}
            soundPlayer = null;
        }
        currentSoundFile = "";
    }

    /**
     * Each band of ten in the argument selects one loading step, because the switch is on scene /
     * 10: 10–19 initialises the Loader, 20–29 loads asset group 0, 80–89 group 1, and 110–119
     * group 2 plus the first scene. Ids 0–9 build the GameScreen and particles. Java division
     * truncates toward zero, so -9 / 10 is 0 and small negative ids also take that branch. Other
     * ids do nothing.
     */
    public final void setScene(int scene) throws IOException {
        switch (scene / 10) {
            case 1:
                Loader.init();
                GCanvas.resetInput();
                break;
            case 2:
                Assets.load(0);
                break;
            case 11:
                Assets.load(2);
                // This first visible scene is queued here, so this step must run before the frame
                // loop shows anything.
                queueScene(isEmulator() ? STATE_EMULATOR_CHECK : STATE_LOGO);
                break;
            case 8:
                Assets.load(1);
                break;
            case 0:
                // Every forwarding method below dereferences this.scene, so this branch has to run
                // before any of them is called.
                this.scene = new GameScreen(this);
                this.particleType = new int[this.particleCount];
                this.particleX = new int[this.particleCount];
                this.particleY = new int[this.particleCount];
                this.particleStep = new int[this.particleCount];
                this.particleFlip = new boolean[this.particleCount];
                this.particleFrame = new int[this.particleCount];
                // Each particle starts at a random position and at a random fade frame, so the
                // three do not twinkle in step.
                for (int j = 0; j < this.particleCount; j++) {
                    resetParticle(j);
                }
                break;
            case 3:
                DialogManager.reset();
                break;
            case 4:
                ScriptHost.init();
                // The ScriptPlayer wraps this runner and starts script 0 immediately; pauseScript
                // and restartScript need this step to have run.
                this.scriptRunner = new ScriptRunner("script", 1, 1);
                this.scriptRunner.load();
                this.scriptPlayer = new ScriptPlayer(this, this.scriptRunner);
                this.scriptPlayer.play(0);
                break;
            default:
                break;
        }
    }

    public static void addSideButtons() {
        // Registers the same 95×95 rectangle that paint binds to code -5, here under code -6.
        GCanvas.addTouchRegion(-6, 526, 133, 95, 95);
    }

    /**
     * Draws the side control panels of the screen. Each button image switches to its pressed
     * variant while the matching key is held; the upper softkey also shows as pressed on the frame
     * its key code arrives.
     */
    public static void drawMainMenu(Graphics g) {
        Assets.prepare();
        g.drawImage(Assets.backgrounds.select(0), 0, 0, 20);
        // Anchor 24 is TOP|RIGHT, so this panel's right edge sits at x = 640.
        g.drawImage(Assets.backgrounds.select(1), 640, 0, 24);
        g.drawImage(Assets.backgrounds.select(2), 0, 180, 6);
        g.drawImage(Assets.backgrounds.select(GCanvas.heldKey == -5 ? 8 : 7), 526, 180, 6);
        g.drawImage(Assets.backgrounds.select(GCanvas.heldKey == -6 || GCanvas.keyCode == -6 ? 4 : 3), 526, 29, 20);
        g.drawImage(Assets.backgrounds.select(6), 562, 65, 3);
        g.drawImage(Assets.backgrounds.select(GCanvas.heldKey == -7 ? 4 : 3), 526, 258, 20);
        g.drawImage(Assets.backgrounds.select(10), 562, 294, 3);

        // At most one direction highlight is drawn; codes -2 and -4 reuse the -1 and -3 images,
        // mirrored or flipped.
        switch (GCanvas.heldKey) {
            case -1:
                g.drawImage(Assets.backgrounds.select(9), 44, 113, 20);
                break;
            case -2:
                GCanvas.drawImageMirrored(Assets.backgrounds.select(9), 44, 204, 20);
                break;
            case -3:
                g.drawImage(Assets.backgrounds.select(5), 0, 157, 20);
                break;
            case -4:
                GCanvas.drawImageFlipped(Assets.backgrounds.select(5), 91, 157, 20);
                break;
        }
    }

    public static void showNotify() {
        // Replays whatever hideNotify saved. If nothing was playing the saved name is "", and
        // playSound returns without doing anything.
        playSound(savedSoundFile);
        GCanvas.repaint();
    }

    public static void hideNotify() {
        // The name has to be saved before stopSound, because stopSound clears currentSoundFile.
        savedSoundFile = currentSoundFile;
        stopSound();
    }

    /**
     * Maps a key code to a fixed slot: digits '0'–'9' give 0–9, '*' gives 10, '#' gives 11, codes
     * -7 to -1 give 12–18, and anything else gives -1. For example '7' (55) gives 7, and -6 gives
     * 12.
     */
    public static int keyToIndex(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') return keyCode - '0';
        switch (keyCode) {
            case '*':
                return 10;
            case '#':
                return 11;
            case -7:
                return 13;
            case -6:
                return 12;
            case -5:
                return 14;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 18;
            case -1:
                return 17;
            default:
                return -1;
        }
    }

    /**
     * Applies at most one pending scene per call. Entry happens in a fixed order: record the
     * previous scene, zero sceneTick, clear the key, reset the overlay, run the per-scene setup in
     * the two switches, and finally start the overlay.
     */
    public final void updateScene() {
        if (nextScene < 0) return;
        GCanvas.repaint();
        previousScene = currentScene;
        currentScene = nextScene;
        nextScene = -1;
        if (!sceneReady) {
            sceneReady = true;
            return;
        }
        sceneTick = 0;
        // Clearing the key here stops the press that caused the transition from also acting in the
        // new scene's first paint.
        GCanvas.clearKey();
        this.overlay.reset();

        switch (previousScene) {
            case STATE_LOGO:
                GCanvas.clearKey();
                break;
        }

        switch (currentScene) {
            case STATE_TITLE:
                wantsExit = false;
                // Dropping the cover image makes the more-games page load it again on its next
                // visit.
                coverImage = null;
                break;
            case STATE_PAY_PROMPT:
                // Wraps the text to 350 pixels. The result uses the count-then-lengths layout that
                // drawWrappedText() reads.
                wrappedLines = TextView.splitByWidth(Payment.getText(), 350, 6);
                break;
            case STATE_PAY_WAIT:
                // The request is built and sent once, on entry; the waiting screen then only
                // animates its dots, restarting from dotTimer = 0.
                Payment.begin();
                Payment.setParam("sender", "202");
                Payment.setParam("cpId", "CP_ID");
                Payment.setParam("cpServiceId", "CP_SERVICE_ID");
                Payment.setParam("channelId", "CHANNEL_ID");
                Payment.send();
                dotTimer = 0;
                break;
            case STATE_HELP:
                wrappedLines = TextView.splitByWidth(disclaimerText, 350, 6);
                break;
            case STATE_MORE_GAMES:
                // Loaded at most once per title visit. If loading fails the image stays null, and
                // the page is drawn without it.
                if (coverImage == null) {
                    try {
                        coverImage = Image.createImage("/logo2/last.png");
                    } catch (Exception e) {}
                }
                break;
            case STATE_VISIT_WEBSITE:
                GCanvas.setMenuVisible(false);
                stopSound();
                // The exit flow starts on entry rather than in paint; paint only shows the return
                // prompt while exitRequested stays false.
                exitApp();
                break;
        }

        switch (currentScene) {
            case STATE_LOGO:
                playSound("cover");
                break;
            case STATE_TITLE:
                // Entering the title unloads assets and entering the game scene loads the menu
                // assets, so the asset sets of these two scenes never overlap.
                Assets.unload();
                coverShown = true;
                playSound("cover");
                break;
            case STATE_INFO:
                helpTab = 0;
                break;
            case STATE_GAME:
                Assets.loadMenu();
                Assets.sprites.clear();
                break;
        }

        this.overlay.start();
    }

    /**
     * Only records the request, and updateScene applies it later. A scene that calls this in the
     * middle of paint therefore finishes drawing its current frame first.
     */
    public static void queueScene(int sceneId) {
        sceneReady = true;
        nextScene = sceneId;
    }

    public static void drawIconAt(Graphics g, int x, int y, int anchor) {
        Assets.sprites.select(47);
        g.drawImage(Assets.sprites.current, 105, 286, 36);
    }

    public static void drawButtonIcon(Graphics g, int x, int y, int anchor) {
        Assets.sprites.select(65);
        // Anchor 40 is BOTTOM|RIGHT, so (x, y) is the icon's lower-right corner.
        g.drawImage(Assets.sprites.current, x, y, 40);
    }

    private static void drawStandardButton(Graphics g) {
        // Places the shared button in the bottom-right corner of the 360×360 area.
        drawButtonIcon(g, 335, 340, 40);
    }

    public static void drawBottomBar(Graphics g) {
        g.drawImage(Assets.sprites.select(97), 359, 359, 40);
    }

    public static void drawLeftText(String text, int color) {
        // The softkey labels draw on GCanvas.graphics, not on a passed Graphics, at y 335: this
        // one left-anchored at x 6 and drawRightText's right-anchored at x 354.
        GCanvas.graphics.setColor(color);
        GCanvas.graphics.drawString(text, 6, 335, 20);
    }

    public static void drawRightText(String text, int color) {
        GCanvas.graphics.setColor(color);
        GCanvas.graphics.drawString(text, 354, 335, 24);
    }

    // Always drawn centred at the top of the screen; position arguments are not used.
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int mainColor, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(text, 179, 0, 17);
        g.drawString(text, 181, 0, 17);
        g.drawString(text, 180, -1, 17);
        g.drawString(text, 180, 1, 17);
        g.setColor(mainColor);
        g.drawString(text, 180, 0, 17);
    }

    /**
     * Turns the anchor into a top-left corner, clips to a srcW×srcH window there and draws the
     * whole image shifted by (srcX, srcY), so only the chosen region shows. For example, the title
     * rows pass x = 180, anchor 17 (TOP|HCENTER) and width 73, giving drawX = 180 - 36 = 144.
     * Afterwards the clip is reset to the full 360×360, which replaces any clip the caller had
     * set.
     */
    public static void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor) {
        int drawX = x;
        int drawY = y;
        if ((anchor & 8) == 8) {
            drawX = x - srcW;
        }
        if ((anchor & 0x20) == 32) {
            drawY = y - srcH;
        }
        if ((anchor & 1) == 1) {
            drawX -= srcW >> 1;
        }
        if ((anchor & 2) == 2) {
            drawY -= srcH >> 1;
        }
        GCanvas.graphics.setClip(drawX, drawY, srcW, srcH);
        GCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
        GCanvas.graphics.setClip(0, 0, 360, 360);
    }

    /**
     * Pads the value with leading zeros to digitCount and draws each digit from a strip image
     * where digit d sits at source x d*digitWidth. For example, 7 with 3 digits of width 10
     * becomes "007", 30 pixels wide, and centred at x it starts at x - 15. HCENTER takes
     * precedence over RIGHT, and VCENTER over BOTTOM. Nothing is drawn for a null image.
     */
    public static void drawNumber(Graphics g, Image image, int digitWidth, int value, int digitCount, int x, int y, int anchor) {
        if (image == null) return;

        String text = String.valueOf(value);
        int textLen = text.length();
        if (textLen < digitCount) {
            for (int i = 0; i < digitCount - textLen; i++) {
                text = "0" + text;
            }
            textLen = digitCount;
        }

        int totalW = textLen * digitWidth;
        int digitH = image.getHeight();
        int drawX = x;
        int drawY = y;

        if ((anchor & 1) == 1) {
            drawX = x - totalW / 2;
        } else if ((anchor & 8) == 8) {
            drawX = x - totalW;
        }

        if ((anchor & 2) == 2) {
            drawY = y - digitH / 2;
        } else if ((anchor & 0x20) == 32) {
            drawY = y - digitH;
        }

        for (int i = 0; i < textLen; i++) {
            int digit = Integer.parseInt(text.substring(i, Math.min(i + 1, textLen)));
            GCanvas.drawRegion(image, drawX + i * digitWidth, drawY, digit * digitWidth, 0, digitWidth, digitH);
        }
    }

    /**
     * Draws a rounded panel from a corner image cut into four quarters. The fill colour covers the
     * centre and four edge strips, optional border strips go along the edges, and the corner
     * quarters go on top. For example, with a 20×20 corner image a 100×60 panel at (0,0) gets a
     * centre of (10,10,80,40) and 10×10 corners. The width and height must be at least the image's
     * size, or the strip sizes go negative.
     */
    private static void drawFrame(Graphics g, Image image, int x, int y, int w, int h, int fillColor, boolean drawBorder, int borderSize, int borderColor) {
        int halfW = image.getWidth();
        int halfH = image.getHeight();

        g.setColor(fillColor);
        g.fillRect(x + halfW / 2, y + halfH / 2, w - halfW, h - halfH);
        g.fillRect(x, y + halfH / 2, halfW / 2, h - halfH);
        g.fillRect(x + w - halfW / 2, y + halfH / 2, halfW / 2, h - halfH);
        g.fillRect(x + halfW / 2, y, w - halfW, halfH / 2);
        g.fillRect(x + halfW / 2, y + h - halfH / 2, w - halfW, halfH / 2);

        if (drawBorder) {
            g.setColor(borderColor);
            g.fillRect(x + halfW / 2, y, w - halfW, borderSize);
            g.fillRect(x + halfW / 2, y + h - borderSize, w - halfW, borderSize);
            g.fillRect(x, y + halfH / 2, borderSize, h - halfH);
            g.fillRect(x + w - borderSize, y + halfH / 2, borderSize, h - halfH);
        }

        GCanvas.drawRegion(image, x, y, 0, 0, halfW / 2, halfH / 2);
        GCanvas.drawRegion(image, x + w - halfW / 2, y, halfW / 2, 0, halfW / 2, halfH / 2);
        GCanvas.drawRegion(image, x, y + h - halfH / 2, 0, halfH / 2, halfW / 2, halfH / 2);
        GCanvas.drawRegion(image, x + w - halfW / 2, y + h - halfH / 2, halfW / 2, halfH / 2, halfW / 2, halfH / 2);
    }

    public static void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
        // Styles 0–2 use different corner sprites and fill colours, and only style 0 adds a
        // 2-pixel border. Any other style draws nothing.
        switch (style) {
            case 0:
                drawFrame(g, Assets.sprites.select(6), x, y, w, h, 16777215, true, 2, 697035);
                break;
            case 1:
                drawFrame(g, Assets.sprites.select(7), x, y, w, h, 10611454, false, 0, 0);
                break;
            case 2:
                drawFrame(g, Assets.sprites.select(8), x, y, w, h, 13826302, false, 0, 0);
                break;
        }
    }

    public final void paint(Graphics g) {
        // The warning shows only while this scene is current and the probe still detects an
        // emulator. Code -7 leaves the screen, and code -6 sets the volume to 0 and moves on to
        // the logo.
        if (currentScene == STATE_EMULATOR_CHECK && isEmulator()) {
            GCanvas.setFlags(0);
            GCanvas.graphics.setColor(0x00ffffff);
            GCanvas.graphics.drawString("\u7981\u6b62\u4f7f\u7528\u6a21\u62df\u5668\uff01", 180, 168, 17);
            drawLeftText("\u8bd5\u73a9", 0x00ffffff);
            drawRightText("\u9000\u51fa", 0x00ffffff);
            switch (GCanvas.keyCode) {
                case -7:
                    GCanvas.leaveScreen();
                    break;
                case -6:
                    GCanvas.soundGain = 0;
                    queueScene(STATE_LOGO);
                    return;
            }
            return;
        }
        // Touch regions are registered again on every frame and map screen rectangles to key
        // codes. The -6 region exists only while GameScreen.musicMuted is set or the logo is
        // showing.
        GCanvas.addTouchRegion(-1, 45, 113, 45, 45);
        GCanvas.addTouchRegion(-2, 45, 202, 45, 45);
        GCanvas.addTouchRegion(-3, 0, 158, 45, 45);
        GCanvas.addTouchRegion(-4, 90, 158, 45, 45);
        GCanvas.addTouchRegion(-5, 526, 133, 95, 95);

        if (GameScreen.musicMuted || currentScene == STATE_LOGO) {
            GCanvas.addTouchRegion(-6, 526, 29, 73, 73);
        }

        GCanvas.addTouchRegion(-7, 526, 258, 73, 73);

        switch (currentScene) {
            case STATE_PAY_PROMPT:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                g.setColor(0x00ffffff);
                drawWrappedText(g, Payment.getText(), 180, 160, 17, 0x00ffffff, wrappedLines);
                if (Payment.paid) {
                    drawLeftText("\u7ee7\u7eed", 0x00ffffff);
                } else {
                    drawLeftText("\u8fd4\u56de", 0x00ffffff);
                    drawRightText("\u9000\u51fa", 0x00ffffff);
                }
                // The left label and the -5, -6 and '5' keys share one action. Once Payment.paid
                // is set, the action reports the result with sendAction and submit and leaves;
                // before that, it opens the help page.
                switch (GCanvas.keyCode) {
                    case -7:
                        if (!Payment.paid) GCanvas.leaveScreen();
                        break;
                    case -5:
                    case -6:
                    case 53:
                        if (Payment.paid) {
                            if (Payment.active) {
                                GCanvas.sendAction((byte) 1, 97);
                                GCanvas.submit();
                            } else {
                                purchaseResult = 1;
                                GCanvas.sendAction((byte) 1, 49);
                                GCanvas.submit();
                            }
                            GCanvas.setMenuVisible(true);
                            // Nothing in this class sets pendingAction to 2; with its initial -1 a
                            // completed payment goes to game screen 2.
                            if (pendingAction == 2) {
                                queueScene(STATE_TITLE);
                            } else {
                                queueScene(STATE_GAME);
                                scene.setScreen(2);
                            }
                        } else {
                            purchaseResult = 0;
                            queueScene(STATE_HELP);
                        }
                        break;
                }
                break;
            case STATE_PAY_WAIT:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                g.setColor(0x00ffffff);
                g.drawString("\u6fc0\u6d3b\u4e2d", 180, 180 - GCanvas.lineHeight, 17);
                // dotTimer cycles 0–29, and dotTimer / 5 gives 0–5 dots, 8 px apart from x 163.
                // For example, 17 draws 3 dots at x 163, 171 and 179.
                dotTimer++;
                dotTimer %= 30;
                for (int i = 0; i < dotTimer / 5; i++) {
                    g.fillRect(163 + (i << 3), 180 + GCanvas.lineHeight + 5 - GCanvas.lineHeight, 2, 2);
                }
                break;
            case STATE_HELP: {
                // A page scrolls when 24 px per line plus a 24 px top margin exceeds 360, that is
                // at 15 lines or more (24 + 24*14 = 360 does not exceed it). Shorter pages are
                // centred by starting (lines/2)*24 px above y 180.
                boolean scrollable = 24 + 24 * wrappedLines[0] > 360;
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                g.setColor(0x00ffffff);
                if (!scrollable) {
                    drawWrappedText(g, disclaimerText, 180, 180 - wrappedLines[0] / 2 * 24, 17, 0x00ffffff, wrappedLines);
                } else {
                    // Scrolling text is clipped to the band from y 24 to 336. The triangles show
                    // that more text lies above (offset below 0) or below (offset above its
                    // minimum).
                    g.setClip(0, 24, 360, 312);
                    drawWrappedText(g, disclaimerText, 180, 24 + scrollOffset, 17, 0x00ffffff, wrappedLines);
                    g.setClip(0, 0, 360, 360);
                    if (scrollOffset < 0) {
                        g.fillTriangle(180, 2, 180 - 6, 6, 180 + 6, 6);
                    }
                    if (scrollOffset > 312 - 24 * wrappedLines[0]) {
                        g.fillTriangle(180, 360 - 2, 180 - 6, 360 - 6, 180 + 6, 360 - 6);
                    }
                }
                drawLeftText("\u6fc0\u6d3b", 0x00ffffff);
                drawRightText("\u9000\u51fa", 0x00ffffff);
                switch (GCanvas.keyCode) {
                    case -7:
                        GCanvas.leaveScreen();
                        break;
                    case -6:
                        GCanvas.setMenuVisible(false);
                        queueScene(STATE_PAY_WAIT);
                        break;
                    case -1:
                    case 50:
                        // '2' (50) and code -1 move toward the start; the offset is clamped at 0.
                        scrollOffset += 24;
                        if (scrollOffset > 0) scrollOffset = 0;
                        break;
                    case -2:
                    case 56:
                        // '8' (56) and code -2 move toward the end. The offset is clamped at 312 -
                        // 24*lines, so 20 lines stop at -168.
                        scrollOffset -= 24;
                        if (scrollOffset < 312 - 24 * wrappedLines[0]) {
                            scrollOffset = 312 - 24 * wrappedLines[0];
                        }
                        break;
                }
                break;
            }
            case STATE_MORE_GAMES:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                if (coverImage != null) g.drawImage(coverImage, 180, 180, 3);
                g.setColor(0x00ffffff);
                String title = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
                String body = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
                String url = "wap.games.example";
                g.drawString(url, 180, 180 - 2, 17);
                g.drawString(body, 180, 180 - 36, 17);
                g.drawString(title, 180, 180 - 60, 17);
                drawLeftText("\u786e\u8ba4", 0x00ffffff);
                drawRightText("\u9000\u51fa", 0x00ffffff);
                switch (GCanvas.keyCode) {
                    case -7:
                        GCanvas.leaveScreen();
                        break;
                    case -5:
                    case -6:
                    case 53:
                        // wantsExit is read by exitApp, which the website scene's entry runs.
                        wantsExit = true;
                        queueScene(STATE_VISIT_WEBSITE);
                        break;
                }
                break;
            case STATE_EXIT_CONFIRM:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                g.setColor(0x00ffffff);
                g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 180, 180 - 12, 17);
                drawLeftText("\u662f", 0x00ffffff);
                drawRightText("\u5426", 0x00ffffff);
                switch (GCanvas.keyCode) {
                    // Here the right softkey goes back to the title, and the confirm keys continue
                    // to the more-games page on the way out.
                    case -7:
                        queueScene(STATE_TITLE);
                        break;
                    case -5:
                    case -6:
                    case 53:
                        queueScene(STATE_MORE_GAMES);
                        break;
                }
                break;
            case STATE_VISIT_WEBSITE:
                // While exitRequested is false the prompt stays up, and any key code returns to
                // the title with the menu shown again.
                if (!exitRequested) {
                    g.setColor(0);
                    g.fillRect(0, 0, 360, 360);
                    g.setColor(0x00ffffff);
                    g.drawString("\u70b9\u51fb\u5c4f\u5e55\u8fd4\u56de", 180, 180, 17);
                    if (GCanvas.keyCode != GCanvas.NO_KEY) {
                        GCanvas.setMenuVisible(true);
                        queueScene(STATE_TITLE);
                        break;
                    }
                }
                break;
        }

        switch (currentScene) {
            case STATE_LOGO:
                // Before the reveal, a key press only counts once logoStage reaches 38; it then
                // fixes the stage at 38 and makes drawParticles run the animation backwards. Once
                // the stage has fallen to 10 or below it is zeroed and the title is queued.
                if (!logoRevealed) {
                    if (logoStage >= 38 && GCanvas.keyCode != GCanvas.NO_KEY) {
                        logoStage = 38;
                        logoRevealed = true;
                    }
                } else if (logoStage <= 10) {
                    logoStage = 0;
                    queueScene(STATE_TITLE);
                }
                GCanvas.graphics.setColor(0x00ffffff);
                GCanvas.graphics.fillRect(0, 0, 360, 360);
                drawParticles(GCanvas.graphics);
                break;
            case STATE_TITLE:
                // While a dialog is up, only its confirm result matters. It leads to the
                // more-games page with the music stopped, and menu keys are ignored.
                if (DialogManager.isVisible()) {
                    if (DialogManager.isConfirmed()) {
                        DialogManager.clearResult();
                        queueScene(STATE_MORE_GAMES);
                        stopSound();
                    }
                } else if (menuTick >= 12) {
                    switch (GCanvas.keyCode) {
                        case -5:
                        case -6:
                        case 53:
                            if (!menuConfirmed) {
                                pressTimer = 10;
                                menuConfirmed = true;
                            }
                            break;
                        case -2:
                        case 56:
                            menuSelection = GCanvas.stepDown(menuSelection, 6, true);
                            break;
                        case -1:
                        case 50:
                            menuSelection = GCanvas.stepUp(menuSelection, 6, true);
                            break;
                        case -7:
                            queueScene(STATE_EXIT_CONFIRM);
                            break;
                    }

                    // Codes 1000–1005 come from the row touch regions registered below. A tap on a
                    // different row selects it, and a tap on the row already selected confirms it.
                    if (GCanvas.keyCode >= 1000 && GCanvas.keyCode < 1006) {
                        if (menuSelection != GCanvas.keyCode - 1000) {
                            menuSelection = GCanvas.keyCode - 1000;
                        } else if (!menuConfirmed) {
                            pressTimer = 10;
                            menuConfirmed = true;
                        }
                    }
                }

                // The action runs four frames after a confirm: pressTimer rises 10→11→12→13→14 in
                // the row loop, and this check sees 14 at the start of the following paint.
                if (menuConfirmed && pressTimer == 14) {
                    switch (menuSelection) {
                        case 0:
                            scene.start();
                            queueScene(STATE_GAME);
                            scene.setScreen(1);
                            break;
                        case 5:
                            DialogManager.showConfirm("\u662f\u5426\u9000\u51fa\uff1f", "\u662f", "\u5426");
                            break;
                        case 4:
                            queueScene(STATE_INFO);
                            break;
                        case 3:
                            queueScene(STATE_CONFIG);
                            break;
                        case 1:
                            queueScene(STATE_RESUME_MENU);
                            scene.showMenu = false;
                            break;
                        case 2:
                            queueScene(STATE_VISIT_WEBSITE);
                            break;
                    }
                    menuConfirmed = false;
                }

                GCanvas.setFlags(0);
                drawParticles(g);
                GameScreen.fillTranslucent(0, 0, 360, 360, 0, 60);

                int slideOffset = 0;
                // Slide-in offsets per pair of frames: 235, 199, 55, -7, 0, -7, and then 0 for
                // good. Even rows come in from the left and odd rows from the right; at menuTick 4
                // the offset is 55, putting row 0 at x 125 and row 1 at x 235.
                switch (menuTick / 2) {
                    case 0:
                        slideOffset = 235;
                        break;
                    case 1:
                        slideOffset = 199;
                        break;
                    case 2:
                        slideOffset = 55;
                        break;
                    case 3:
                    case 5:
                        slideOffset = -7;
                        break;
                    case 4:
                        break;
                }
                menuTick++;

                for (int i = 0; i < 6; i++) {
                    int slideX = i % 2 == 0 ? -slideOffset : slideOffset;
                    int menuY = 90;
                    int selOffset = menuSelection == i && menuConfirmed ? 2 : 0;
                    // Rows are 32 px apart from y 90, and each row's image is a 73×20 cell at
                    // source y i*20. The selected row takes the cell at source x 73, and a
                    // confirmed row is drawn 2 px lower.
                    drawImageClipped(Assets.icons.select(7), 180 + slideX, menuY + (i << 5) + selOffset, menuSelection == i ? 73 : 0, i * 20, 73, 20, 17);
                    GCanvas.addTouchRegion(1000 + i, GCanvas.GAME_X + 180 + slideX - 36, menuY + (i << 5) + selOffset, 73, 20);

                    if (menuTick >= 12 && menuSelection == i && !DialogManager.isVisible()) {
                        int arrowY = 90 + menuSelection * 33;
                        // Four sparkle icons are placed in a pose chosen by pressTimer / 2. Timer
                        // values 0–9 give poses 0–4, a confirm runs through poses 5 and 6, and at
                        // 14 (pose 7) nothing is drawn.
                        switch (pressTimer / 2) {
                            case 0:
                                g.drawImage(Assets.icons.select(14), 177, arrowY - 8, 3);
                                g.drawImage(Assets.icons.select(11), 169, arrowY - 10, 3);
                                g.drawImage(Assets.icons.select(13), 189, arrowY - 13, 3);
                                g.drawImage(Assets.icons.select(12), 194, arrowY - 7, 3);
                                break;
                            case 1:
                                g.drawImage(Assets.icons.select(14), 135, arrowY + 5, 3);
                                g.drawImage(Assets.icons.select(11), 148, arrowY - 5, 3);
                                g.drawImage(Assets.icons.select(13), 180, arrowY - 6, 3);
                                g.drawImage(Assets.icons.select(12), 165, arrowY - 7, 3);
                                break;
                            case 2:
                                g.drawImage(Assets.icons.select(14), 142, arrowY - 2, 3);
                                g.drawImage(Assets.icons.select(11), 138, arrowY + 16, 3);
                                g.drawImage(Assets.icons.select(13), 154, arrowY + 26, 3);
                                g.drawImage(Assets.icons.select(12), 172, arrowY + 22, 3);
                                break;
                            case 3:
                                g.drawImage(Assets.icons.select(14), 224, arrowY + 21, 3);
                                g.drawImage(Assets.icons.select(11), 195, arrowY + 24, 3);
                                g.drawImage(Assets.icons.select(13), 174, arrowY + 25, 3);
                                g.drawImage(Assets.icons.select(12), 209, arrowY + 25, 3);
                                break;
                            case 4:
                                g.drawImage(Assets.icons.select(14), 222, arrowY - 5, 3);
                                g.drawImage(Assets.icons.select(11), 206, arrowY - 9, 3);
                                g.drawImage(Assets.icons.select(13), 215, arrowY + 24, 3);
                                g.drawImage(Assets.icons.select(12), 224, arrowY + 13, 3);
                                break;
                            case 5:
                                g.drawImage(Assets.icons.select(14), 159, arrowY + 21, 3);
                                g.drawImage(Assets.icons.select(11), 161, arrowY - 3, 3);
                                g.drawImage(Assets.icons.select(13), 208, arrowY - 5, 3);
                                g.drawImage(Assets.icons.select(12), 208, arrowY + 21, 3);
                                break;
                            case 6:
                                g.drawImage(Assets.icons.select(14), 141, arrowY + 30, 3);
                                g.drawImage(Assets.icons.select(11), 142, arrowY - 11, 3);
                                g.drawImage(Assets.icons.select(13), 223, arrowY - 13, 3);
                                g.drawImage(Assets.icons.select(12), 225, arrowY + 27, 3);
                                break;
                        }

                        // This sits inside the row loop but runs only for the selected row, so the
                        // timer advances once per frame.
                        if (!menuConfirmed) {
                            pressTimer++;
                            pressTimer %= 10;
                        } else {
                            pressTimer++;
                            if (pressTimer > 14) pressTimer = 14;
                        }
                    }
                }
                break;
            case STATE_INFO:
                drawHelp(g);
                break;
            case STATE_GAME:
                scene.updateScreenState();
                scene.updateCurrentScreen();
                scene.paint(g);
                break;
            case STATE_CONFIG:
                drawMenuBackground(g);
                drawTrack(142, 10, 77);
                g.drawImage(Assets.sprites.select(85), 180, 15, 17);
                g.setColor(16055275);
                g.fillRect(100, 158, 45, 25);
                g.setColor(15728638);
                g.fillRect(145, 158, 115, 25);
                Assets.sprites.select(84);
                g.drawImage(Assets.sprites.current, 175, 169, 20);
                int boxWidth = Assets.sprites.current.getWidth();
                Assets.sprites.select(86);
                GCanvas.drawRegion(Assets.sprites.current, 106, 158 + 5, 0, 0, 38, 15);
                GCanvas.drawRegion(Assets.sprites.current, 158, 163, 38, 0, 15, 15);
                GCanvas.drawRegion(Assets.sprites.current, boxWidth + 175 + 2, 163, 53, 0, 15, 15);
                Assets.sprites.select(87);
                // The knob moves 13 px for every 33 volume units: gain 0, 33, 66 and 100 put it at
                // x 181, 194, 207 and 220.
                g.drawImage(Assets.sprites.current, 181 + 13 * GCanvas.soundGain / 33, 165, 20);
                drawStandardButton(g);
                switch (GCanvas.keyCode) {
                    case -7:
                        GCanvas.sendAction((byte) 0, GCanvas.soundGain);
                        GCanvas.submit();
                        queueScene(previousScene);
                        break;
                    case 52:
                    case -3:
                        // Volume steps by 33 and snaps at the ends. Going down, 100→67→34, and
                        // then 34-33 = 1 is below 33 and becomes 0. Going up, 0→33→66, and then 99
                        // is above 67 and becomes 100.
                        GCanvas.soundGain -= 33;
                        if (GCanvas.soundGain < 33) GCanvas.soundGain = 0;
                        if (GCanvas.soundGain == 0) {
                            stopSound();
                        } else {
                            pauseSound();
                        }
                        break;
                    case 54:
                    case -4:
                        GCanvas.soundGain += 33;
                        if (GCanvas.soundGain > 67) GCanvas.soundGain = 100;
                        pauseSound();
                        if (coverShown) {
                            playSound("cover");
                        } else {
                            scene.loadBackgroundMusic();
                        }
                        break;
                }
                break;
            case STATE_RESUME_MENU:
                drawParticles(g);
                GameScreen.fillTranslucent(0, 0, 360, 360, 0, 60);
                scene.drawSaveMenu(g);
                g.drawImage(Assets.sprites.select(95), 1, 359, 36);
                drawBottomBar(g);
                if (!DialogManager.isVisible()) {
                    switch (GCanvas.keyCode) {
                        case -7:
                            queueScene(STATE_TITLE);
                            break;
                    }
                }
                break;
            case STATE_DEBUG_SCREEN:
                // Screen tester: codes 100/101 choose the screen-height or font-height field,
                // 1000–1002 set the step to 1, 10 or 100, and 50/56 (the '-' and '+' boxes)
                // decrease or increase the chosen field.
                g.setClip(0, 0, GCanvas.screenWidth, 1000);
                g.setColor(0);
                g.fillRect(0, 0, GCanvas.screenWidth, 1000);
                g.setColor(0x00ffffff);
                g.fillRect(0, 0, GCanvas.screenWidth, screenHeight);

                if (screenHeight > 0) {
                    g.setColor(0x00ff00ff);
                    // The guide line at the chosen height is visible on 6 of every 10 frames
                    // (counter % 10 from 0 to 5).
                    if (blinkCounter % 10 <= 5) {
                        g.drawLine(0, screenHeight - 1, GCanvas.screenWidth, screenHeight - 1);
                    }
                    blinkCounter++;
                }

                int labelW = GCanvas.font.stringWidth("\u5c4f\u5e55");
                g.setColor(1868026);
                g.fillRect(GCanvas.screenWidth - labelW, 30 * testCursor, labelW, GCanvas.lineHeight);

                g.setColor(0x00ff0000);
                g.drawString("\u5c4f\u5e55", GCanvas.screenWidth, 0, 24);
                GCanvas.addTouchRegion(100, GCanvas.GAME_X + GCanvas.screenWidth - labelW, 0, labelW, GCanvas.lineHeight);
                g.drawString("\u5b57\u4f53", GCanvas.screenWidth, 30, 24);
                GCanvas.addTouchRegion(101, GCanvas.GAME_X + GCanvas.screenWidth - labelW, 30, labelW, GCanvas.lineHeight);

                int stepLabelW = GCanvas.font.stringWidth("100");
                g.setColor(1868026);
                g.fillRect(GCanvas.screenWidth - stepLabelW, 100 + 30 * (testStep == 1 ? 0 : testStep == 10 ? 1 : 2), stepLabelW, GCanvas.lineHeight);

                g.setColor(0x00ff0000);
                g.drawString("\u5355\u4f4d", GCanvas.screenWidth, 70, 24);
                g.drawString("1", GCanvas.screenWidth - stepLabelW / 2, 100, 17);
                GCanvas.addTouchRegion(1000, GCanvas.GAME_X + GCanvas.screenWidth - stepLabelW, 100, stepLabelW, GCanvas.lineHeight);
                g.drawString("10", GCanvas.screenWidth - stepLabelW / 2, 130, 17);
                GCanvas.addTouchRegion(1001, GCanvas.GAME_X + GCanvas.screenWidth - stepLabelW, 130, stepLabelW, GCanvas.lineHeight);
                g.drawString("100", GCanvas.screenWidth - stepLabelW / 2, 160, 17);
                GCanvas.addTouchRegion(1002, GCanvas.GAME_X + GCanvas.screenWidth - stepLabelW, 160, stepLabelW, GCanvas.lineHeight);

                g.setColor(0xffff);
                g.fillRect(GCanvas.screenWidth / 2 - 80, 80, 160, fontHeight);
                g.setColor(0xff00ff);
                g.drawString("\u5c4f\u5e55H:" + screenHeight, GCanvas.screenWidth / 2, 50, 17);
                g.drawString("\u5b57\u4f53H:" + fontHeight, GCanvas.screenWidth / 2, 80, 17);
                g.setColor(16739328);
                g.drawRect(GCanvas.screenWidth / 2 - 30, 0, 60, 50);
                GCanvas.addTouchRegion(50, GCanvas.GAME_X + GCanvas.screenWidth / 2 - 30, 0, 60, 50);
                g.drawRect(GCanvas.screenWidth / 2 - 30, 110, 60, 50);
                GCanvas.addTouchRegion(56, GCanvas.GAME_X + GCanvas.screenWidth / 2 - 30, 110, 60, 50);
                g.drawString("-", GCanvas.screenWidth / 2, 15, 17);
                g.drawString("+", GCanvas.screenWidth / 2, 125, 17);

                switch (GCanvas.keyCode) {
                    case -7:
                        queueScene(STATE_TITLE);
                        break;
                    case 50:
                        switch (testCursor) {
                            case 0:
                                screenHeight -= testStep;
                                if (screenHeight < 0) screenHeight = 0;
                                break;
                            case 1:
                                // Font height moves by at most 10 per press, even when the step is
                                // 100; screen height is clamped to 0–1000.
                                fontHeight -= Math.min(10, testStep);
                                if (fontHeight < 0) fontHeight = 0;
                                break;
                        }
                        break;
                    case 56:
                        switch (testCursor) {
                            case 0:
                                screenHeight += testStep;
                                if (screenHeight > 1000) screenHeight = 1000;
                                break;
                            case 1:
                                fontHeight += Math.min(10, testStep);
                                break;
                        }
                        break;
                    case 100:
                        testCursor = 0;
                        break;
                    case 101:
                        testCursor = 1;
                        break;
                    case 1000:
                        testStep = 1;
                        break;
                    case 1001:
                        testStep = 10;
                        break;
                    case 1002:
                        testStep = 100;
                        break;
                }
                break;
        }

        // Drawn after every scene, so the overlay and dialogs always appear on top. The script
        // tick comes last.
        this.overlay.draw();
        DialogManager.paint(g);

        if (gameRunning) scriptPlayer.tick();
    }

    // The first call only builds the light-beam image; later calls draw it.
    public static void drawLightBeams(Graphics g) {
        if (beamImage == null) {
            // Angles come from GCanvas.atan and are compared in its units. The beam's edges lie 10
            // units off the diagonal, and the tan results are divided by 1024 to get the pixel
            // offsets dx and dy.
            int imgW = 96;
            int imgH = 120;
            int refDiag = GCanvas.atan(imgH, imgW);
            int edge = refDiag - 10;
            int dx = imgW - imgH * GCanvas.tan(edge) / 1024;
            int dy = imgH - imgW * GCanvas.tan(edge) / 1024;

            Image img = Image.createImage(imgW, imgH);
            Graphics tmp = img.getGraphics();
            tmp.setColor(0);
            tmp.fillRect(0, 0, imgW, imgH);
            tmp.setColor(0x00ffffff);
            tmp.fillTriangle(0, 0, 0, dy, dx, 0);
            tmp.fillTriangle(0, dy, dx, 0, imgW, imgH);

            int[] px = new int[imgW * imgH];
            img.getRGB(px, 0, imgW, 0, 0, imgW, imgH);

            for (int y = 0; y < imgH; y++) {
                for (int x = 0; x < imgW; x++) {
                    // Every pixel first loses its alpha. Pixels outside the two white triangles,
                    // or more than 10 units off the diagonal as seen from the bottom-right corner,
                    // stay fully transparent.
                    px[y * imgW + x] = px[y * imgW + x] & 0x00ffffff;
                    if ((px[y * imgW + x] & 0x00ffffff) != 0) {
                        int angle = GCanvas.atan(imgH - y, imgW - x);
                        int d = Math.abs(refDiag - angle);
                        if (d <= 10) {
                            // Alpha is highest at the bottom and falls off linearly with angular
                            // distance. For example, y 60 gives 60*255/120 = 127, and at d = 5
                            // that becomes 127 - 63 = 64.
                            int alpha = (imgH - y) * 255 / imgH;
                            alpha -= alpha * d / 10;
                            px[y * imgW + x] = px[y * imgW + x] | alpha << 24;
                        }
                    }
                }
            }

            beamImage = Image.createRGBImage(px, imgW, imgH, true);
            return;
        }
        // The same beam is drawn twice, the second copy 30 px higher.
        g.drawImage(beamImage, 0, 0, 20);
        g.drawImage(beamImage, 0, 0 - 30, 20);
    }

    /**
     * Builds a horizontal strip from sprite 5: a 6 px left cap, middle tiles up to 15 px wide from
     * source x 6, and an 8 px right cap from source x 21. For width 77 the middle is 63 px, which
     * gives four full tiles and a 3 px remainder, with the cap at x + 69.
     */
    public static void drawTrack(int x, int y, int width) {
        Image img = Assets.sprites.select(5);
        int h = img.getHeight();
        int w15 = width - 14;
        int n = w15 / 15;
        int remainder = w15 % 15;
        for (int i = 0; i < n + (remainder != 0 ? 1 : 0); i++) {
            GCanvas.drawRegion(img, x + 6 + i * 15, y, 6, 0, i == n ? remainder : 15, h);
        }
        GCanvas.drawRegion(img, x, y, 0, 0, 6, h);
        GCanvas.drawRegion(img, x + width - 8, y, 21, 0, 8, h);
    }

    /**
     * Works like drawTrack with 4 px caps and 30 px middle tiles. For example, width 334 leaves a
     * 326 px middle: ten full tiles plus a 26 px one.
     */
    public static void drawBar(int x, int y, int width) {
        Image img = Assets.sprites.select(4);
        int w = img.getWidth();
        int h = img.getHeight();
        int w30 = width - 8;
        int n = w30 / 30;
        int remainder = w30 % 30;
        for (int i = 0; i < n + (remainder != 0 ? 1 : 0); i++) {
            GCanvas.drawRegion(img, x + 4 + i * 30, y, 4, 0, i == n ? remainder : 30, h);
        }
        GCanvas.drawRegion(img, x, y, 0, 0, 4, h);
        GCanvas.drawRegion(img, x + width - 4, y, w - 4, 0, 4, h);
    }

    public static void drawIcon(Graphics g, int x, int y, int anchor, int layout) {
        Assets.sprites.select(2);
        // Layout 0 draws the sprite plainly and 1 mirrors it; 2 and 3 pass transforms 6 and 5 to
        // drawImageAligned. The help page uses 1 for its lower arrow and 0 for its upper one.
        switch (layout) {
            case 3:
                GCanvas.drawImageAligned(Assets.sprites.current, x, y, anchor, 5);
                break;
            case 0:
                g.drawImage(Assets.sprites.current, x, y, anchor);
                break;
            case 2:
                GCanvas.drawImageAligned(Assets.sprites.current, x, y, anchor, 6);
                break;
            case 1:
                GCanvas.drawImageMirrored(Assets.sprites.current, x, y, anchor);
                break;
        }
    }

    /**
     * Layers a solid fill, a translucent tint, the top bar and three nested panels, each inset
     * from the one before.
     */
    private static void drawMenuBackground(Graphics g) {
        g.setColor(17030);
        g.fillRect(0, 0, 360, 360);
        GameScreen.fillTranslucent(0, 0, 360, 360, 6063794, 100);
        drawBar(13, 12, 334);
        drawPanel(g, 0, 11, 29, 338, 320);
        drawPanel(g, 1, 17, 36, 326, 289);
        drawPanel(g, 2, 27, 44, 306, 273);
        g.drawImage(Assets.sprites.select(11), 180, 345, 33);
    }

    private void drawHelp(Graphics g) {
        drawMenuBackground(g);
        Image tabImg = Assets.sprites.select(37);
        int tabW = tabImg.getWidth();
        int tabH = tabImg.getHeight();
        // Sprite 37 holds the four tab labels side by side, one per quarter of its width. The
        // leftover width of 320 is split into five gaps, and tab i sits at 20 + gap + (tabW/4 +
        // gap)*i, with the track highlight under the selected one.
        int tabGap = (320 - tabW) / 5;
        int trackX = tabGap + 15;
        int trackW = tabW / 4 + tabGap / 2 + 10;
        drawTrack(trackX + helpTab * (tabW / 4 + tabGap) - tabGap / 4, 9, trackW);

        for (int i = 0; i < 4; i++) {
            // Only the selected tab is tinted.
            Image tab = Assets.sprites.selectTinted(37, (byte) (i == helpTab ? 4 : -1), 100);
            GCanvas.drawRegion(tab, 20 + tabGap + (tabW / 4 + tabGap) * i, 14, i * tabW / 4, 0, tabW / 4, tabH);
            GCanvas.addTouchRegion(1000 + i, GCanvas.GAME_X + 20 + tabGap + (tabW / 4 + tabGap) * i, 14, tabW / 4, tabH);
        }

        drawStandardButton(g);

        TextView listText = null;
        switch (helpTab) {
            case 0:
                listText = Assets.infoText;
                break;
            case 1:
                listText = Assets.hintText;
                break;
            case 2:
                listText = Assets.creditText;
                break;
            case 3:
                listText = Assets.scoreText;
                break;
        }

        if (listText != null) {
            listText.drawText(30, 50, null, 0, 20);

            // The lower arrow appears while lines remain below the visible window, and the upper
            // arrow once the list has scrolled.
            if (listText.topLine + ListLayout.visibleLines < listText.lineCount) {
                drawIcon(g, 180, 316 + bounceOffsets[bounceIndex / 2], 17, 1);
            }
            if (listText.topLine > 0) {
                drawIcon(g, 180, 34 - bounceOffsets[bounceIndex / 2], 17, 0);
            }

            bounceIndex++;
            bounceIndex %= 8;
        }

        // helpTab always stays within 0–3, so one of the four texts is chosen and listText is set
        // whenever these keys are handled.
        switch (GCanvas.keyCode) {
            case -7:
                queueScene(previousScene);
                listText.topLine = 0;
                break;
            case 54:
            case -4:
                helpTab++;
                if (helpTab > 3) helpTab = 0;
                listText.topLine = 0;
                break;
            case 52:
            case -3:
                helpTab--;
                if (helpTab < 0) helpTab = 3;
                listText.topLine = 0;
                break;
        }

        // Tab touch codes 1000–1003 switch the tab directly.
        if (GCanvas.keyCode >= 1000 && GCanvas.keyCode < 1000 + 4) {
            if (helpTab != GCanvas.keyCode - 1000) {
                helpTab = GCanvas.keyCode - 1000;
            }
        }
    }

    private void resetParticle(int i) {
        // The fade frame starts at a random value, so particles respawn at different times.
        particleType[i] = GCanvas.random(0, 4);
        particleX[i] = GCanvas.random(0, 360);
        particleY[i] = GCanvas.random(0, 360);
        particleStep[i] = 0;
        particleFlip[i] = false;
        particleFrame[i] = GCanvas.random(0, 4);
    }

    /**
     * Draws the shared backdrop for the logo, title and resume scenes. On the title, logoStage is
     * 0 (it is zeroed when the logo ends), so only the backdrop, the particles and the front layer
     * appear there.
     */
    private void drawParticles(Graphics g) {
        g.setColor(99516);
        g.fillRect(0, 0, 360, 360);
        g.drawImage(Assets.icons.select(0), 180, 360, 33);

        for (int i = 0; i < particleCount; i++) {
            // Tint rises 20 per frame up to 100 at frame 5 and then falls, so frame 7 gives
            // (10-7)*20 = 60. After frame 10 the particle respawns.
            Assets.icons.selectTinted(10 + particleType[i], (byte) -1, particleFrame[i] <= 5 ? particleFrame[i] * 20 : (10 - particleFrame[i]) * 20);
            g.drawImage(Assets.icons.current, particleX[i], particleY[i], 3);
            particleFrame[i]++;
            if (particleFrame[i] > 10) {
                resetParticle(i);
            }
        }

        // Stages 14–17 open a white flash 5, 45, 75 and then 135 px wide.
        if (logoStage >= 14 && logoStage <= 17) {
            int spread = 0;
            switch (logoStage - 14) {
                case 1:
                    spread = 45;
                    break;
                case 3:
                    spread = 135;
                    break;
                case 2:
                    spread = 75;
                    break;
                case 0:
                    spread = 5;
                    break;
            }
            g.setColor(0x00ffffff);
            g.fillRect(180 - spread / 2, 5, spread, 72);
            g.fillTriangle(180 - spread / 2, 5, 180 - spread / 2, 77, 180 - spread / 2 - 30, 5);
            g.fillTriangle(180 + spread / 2, 5, 180 + spread / 2, 77, 180 + spread / 2 + 30, 5);
        }

        if (logoStage >= 18) {
            g.drawImage(Assets.icons.select(5), 180, 5, 17);
        }

        if (logoStage >= 24) {
            int leftX;
            int leftY;
            int rightX;
            int rightY;
            switch (logoStage - 24) {
                case 0:
                    leftX = 52;
                    leftY = 13;
                    rightX = 119;
                    rightY = -2;
                    break;
                case 1:
                    leftX = 18;
                    leftY = 56;
                    rightX = 145;
                    rightY = 43;
                    break;
                case 2:
                    leftX = 6;
                    leftY = 86;
                    rightX = 165;
                    rightY = 70;
                    break;
                default:
                    leftX = 6;
                    leftY = 85 - logoStage % 2;
                    rightX = 165;
                    rightY = 70 + logoStage % 2;
                    break;
            }
            // The Math.max clamps stop each piece at its resting height; the default cases keep
            // the pieces bobbing by one pixel on alternate stages.
            g.drawImage(Assets.icons.select(17), 60 + leftX, Math.max(13, leftY + 25), 20);
            g.drawImage(Assets.icons.select(8), 60 + rightX, Math.max(-2, rightY + 25), 20);
        }

        if (logoStage >= 21) {
            int leftPieceY;
            int rightPieceY;
            switch (logoStage - 21) {
                case 0:
                    leftPieceY = 5;
                    rightPieceY = 27;
                    break;
                case 1:
                    leftPieceY = 37;
                    rightPieceY = 59;
                    break;
                case 2:
                    leftPieceY = 83;
                    rightPieceY = 105;
                    break;
                case 3:
                    leftPieceY = 120;
                    rightPieceY = 142;
                    break;
                case 4:
                    leftPieceY = 144;
                    rightPieceY = 166;
                    break;
                default:
                    leftPieceY = 146 + logoStage % 2;
                    rightPieceY = 168 + logoStage % 2;
                    break;
            }
            g.drawImage(Assets.icons.select(6), 63, Math.max(5, leftPieceY + 25), 20);
            g.drawImage(Assets.icons.select(4), 235, Math.max(27, rightPieceY + 25), 20);
        }

        if (logoStage >= 19) {
            int y;
            switch (logoStage - 19) {
                case 0:
                    y = 8;
                    break;
                case 1:
                    y = 39;
                    break;
                case 2:
                    y = 77;
                    break;
                case 3:
                    y = 97;
                    break;
                case 4:
                    y = 89;
                    break;
                case 5:
                    y = 86;
                    break;
                case 6:
                    y = 83;
                    break;
                default:
                    // From stage 26 on, this piece bounces through bounceOffsets.
                    y = 87 - bounceOffsets[(logoStage - 26) % 4];
                    break;
            }
            g.drawImage(Assets.icons.select(3), 180, Math.max(8, y + 25), 17);
        }

        if (logoStage >= 29) {
            int cuY;
            switch (logoStage - 29) {
                case 0:
                    cuY = 405;
                    break;
                case 1:
                    cuY = 380;
                    break;
                case 2:
                    cuY = 345;
                    break;
                default:
                    cuY = 347;
                    break;
            }
            g.drawImage(Assets.icons.select(16), 180, cuY, 33);
        }

        if (logoStage >= 32) {
            int xiX;
            switch (logoStage - 32) {
                case 0:
                    xiX = 360;
                    break;
                case 2:
                    xiX = 167;
                    break;
                case 1:
                    xiX = 270;
                    break;
                case 3:
                    xiX = 180;
                    break;
                case 4:
                    xiX = 176;
                    break;
                default:
                    xiX = 180;
                    break;
            }
            g.drawImage(Assets.icons.select(15), xiX, 277, 33);
            g.drawImage(Assets.icons.select(1), 210, 360, 36);
        }

        g.drawImage(Assets.icons.select(2), 180, 360, 33);

        // The animation advances only during the logo scene, one stage every second frame, and
        // runs backwards after the reveal until it reaches 0. From stage 38 on, the prompt blinks
        // on for 4 of every 8 frames.
        if (currentScene == STATE_LOGO) {
            if (logoStage >= 38) {
                blinkTick++;
                blinkTick %= 8;
                if (blinkTick < 4) {
                    g.drawImage(Assets.icons.select(9), 180, 57, 17);
                }
            }

            if (!logoRevealed) {
                logoTick++;
                if (logoTick % 2 == 0) {
                    logoStage++;
                }
            } else {
                if (logoStage <= 0) return;
                logoTick++;
                if (logoTick % 2 == 0) {
                    logoStage--;
                }
            }
        }
    }

    // Draws pre-wrapped text centred at x = 180; lines[0] is the line count, lines[i] the line lengths.
    private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, byte[] lines) {
        int drawY = y;
        g.setFont(GCanvas.font);
        g.setColor(color);

        // Line i starts at lines[1] + … + lines[i] and is lines[i+1] characters long, and the last
        // line runs to the end of the text. For example, {3,4,5,6} draws characters 0–3, 4–8, and
        // then 9 to the end.
        int startChar = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (i == 0) {
                startChar = 0;
            } else {
                startChar += lines[i];
            }

            int endChar;
            if (i + 1 >= lines[0]) {
                endChar = text.length();
            } else {
                endChar = startChar + lines[i + 1];
            }

            if (endChar >= text.length()) {
                endChar = text.length();
            }

            if (startChar < endChar) {
                // Lines are spaced by GCanvas.lineHeight.
                g.drawString(text.substring(startChar, endChar), 180, drawY + GCanvas.lineHeight * i, 17);
            }
        }
    }

    public final void startPayment() {
        // The payment prompt wraps its text and its key handling decides what follows.
        queueScene(STATE_PAY_PROMPT);
    }

    private void exitApp() {
        // exitRequested stays false unless the application is being ended. While it is false,
        // STATE_VISIT_WEBSITE keeps showing its return prompt.
        exitRequested = false;

        if ("Nokia".equals("Samsung")) {
            try {
                openWebsite();
            } catch (Exception ex) {}

            if (wantsExit) {
                exitRequested = true;
                STA.instance.notifyDestroyed();
            }
        } else if ("Nokia".equals("sonyericsson")) {
            try {
                openWebsite();
            } catch (Exception ex) {
                if (wantsExit) {
                    exitRequested = true;
                    STA.instance.notifyDestroyed();
                }
                return;
            }

            exitRequested = true;
            STA.instance.notifyDestroyed();
        } else {
            // Any failure from openWebsite is ignored here, and the application is then ended with
            // notifyDestroyed.
            try {
                openWebsite();
            } catch (Exception ex) {}

            exitRequested = true;
            STA.instance.notifyDestroyed();
        }
    }

    private static void openWebsite() throws Exception {
        // Exceptions from platformRequest reach the caller, and each caller in exitApp catches
        // them.
        STA.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
    }

    /**
     * Clears gameRunning so paint stops ticking the script. Unlike pauseScript, this is harmless
     * before the ScriptPlayer exists.
     */
    public final void stopScript() {
        gameRunning = false;
        if (scriptPlayer != null) scriptPlayer.pause();
    }

    public final void pauseScript() {
        scriptPlayer.pause();
    }

    public final void restartScript() {
        scene.clearScene();
        playTick = 0;
        scriptPlayer.reset();
    }

    /**
     * Does nothing if the same script is already running. Otherwise it clears the scene, switches
     * the script, rewinds it and marks it running. With immediate set, it runs the first tick now
     * instead of waiting for the next paint.
     */
    public final void startFunction(int scriptId, boolean immediate) {
        if (scriptId == scriptPlayer.currentId() && gameRunning) return;
        scene.clearScene();
        scriptPlayer.setId(scriptId);
        scriptPlayer.reset();
        gameRunning = true;
        if (immediate) scriptPlayer.tick();
    }

    /**
     * The TextView is created on first use and reused afterwards. Any exception is swallowed,
     * leaving the table as it was.
     */
    public final void loadStringTable(int txtId) {
        if (stringTable == null) {
            stringTable = new TextView();
        }

        try {
            Assets.open();
            stringTable.load(Assets.texts.get(txtId));
            Assets.close();
        } catch (Exception e) {}
    }

    /**
     * Resets the GameScreen's stage counters and flags before preparing the stage assets and
     * requesting a repaint.
     */
    public final void startStage(int stageIndex, int bossType) {
        scene.stageId = stageIndex;
        scene.selection = -1;
        scene.elapsed = 0;
        scene.counter = 0;
        scene.param = bossType;
        scene.timer = 0;
        scene.started = true;
        Assets.prepareStage();
        GCanvas.repaint();
    }

    public final void showMessage(int idx, int param) {
        DialogManager.showMessage(stringTable.getLine(idx), param);
    }

    public static void confirmLabel(int paramInt) {
        DialogManager.showConfirm(Assets.labels[paramInt], "\u662f", "\u5426");
    }

    /**
     * Maps each id to its line in stringTable and shows them under a fixed prompt.
     */
    public final void showOptions(int[] selectionIds) {
        String[] labels = new String[selectionIds.length];
        for (int i = 0; i < labels.length; i++) labels[i] = stringTable.getLine(selectionIds[i]);
        DialogManager.showOptions("\u8bf7\u9009\u62e9", labels);
    }

    /**
     * Only kind 0 gets four floor flags; every other kind leaves floorFlags null before GameScreen
     * screen 4 opens.
     */
    public final void openForm(int resT) {
        scene.kind = resT;
        scene.floorFlags = null;
        switch (resT) {
            case 0:
                scene.floorFlags = new boolean[4];
                break;
        }
        scene.setScreen(4);
    }

    /**
     * From here on, the methods pass script commands on to the GameScreen built by setScene for
     * ids 0–9, or to its sceneManager. Before that exists, scene is null and every call throws
     * NullPointerException.
     */
    public final void transitionTo(int id, int val1, int val2, byte val3) {
        scene.transitionTo(id, val1, val2, val3);
    }

    public final void updateSprite(int id, int val1, int val2, byte val3) {
        scene.sceneManager.updateSprite(id, val1, val2, val3);
    }

    public final void addSpriteWithLayer(int spriteId, int x, int y, byte tile, int z) {
        scene.sceneManager.addSpriteWithLayer(spriteId, x, y, tile, z);
    }

    public final void addSpriteFull(int spriteId, int x, int y, byte tile, int z, int ox, int oy) {
        scene.sceneManager.addSpriteFull(spriteId, x, y, tile, z, ox, oy);
    }

    public final void removeSprite(int id) {
        scene.sceneManager.removeSprite(id);
    }

    public final int spriteCount() {
        return scene.sceneManager.spriteCount();
    }

    public final void setSpriteFrame(int id, int param) {
        scene.sceneManager.setFrame(id, param);
    }

    public final void setSpritePos(int idx, int param) {
        scene.sceneManager.setPos(idx, param);
    }

    public final void setSpriteAlpha(int idx, byte alpha) {
        scene.sceneManager.setAlpha(idx, alpha);
    }

    public final void setLayersVisible(boolean visible) {
        scene.sceneManager.layersVisible = visible;
    }

    public final void setSpriteFlag(int idx, boolean enable) {
        scene.sceneManager.setFlag(idx, enable);
    }

    public final void removeLayer(int idx) {
        scene.sceneManager.removeLayer(idx);
    }

    public final void openAmountScreen(int eventType, int eventParam) {
        scene.amount = eventParam;
        scene.screenId = eventType;
        scene.setScreen(5);
    }

    public final void showItem(int val) {
        scene.showItem(val);
    }

    public final void removeSpriteAt(int idx) {
        scene.sceneManager.removeSpriteAt(idx);
    }

    public final void setOverlay(boolean val) {
        scene.setOverlay(val);
    }

    public final void setSpriteVisible(int spriteId, boolean visible) {
        // Indexes the sprite array directly, so an id outside it throws
        // ArrayIndexOutOfBoundsException.
        scene.sceneManager.sprites[spriteId].setVisible(visible);
    }

    public final void moveLayer(boolean fullEffect, int delay, int duration) {
        scene.sceneManager.moveLayer(fullEffect, delay, duration);
    }

    public final void setSpriteTile(int spriteId, byte tile) {
        scene.sceneManager.sprites[spriteId].setTile(tile);
    }

    public final void setOverlayFlag(boolean val) {
        scene.setOverlayFlag(val);
    }

    public final void showScreen(int screen) {
        scene.setScreen(screen);
    }

    public final void setCamera(int val, int maxLevel) {
        scene.setCamera(val, maxLevel);
    }

    public static void setSoundOn(boolean enable) {
        GameConfig.soundOn = enable;
    }

    public final void setLooping(boolean looping) {
        scene.sceneManager.looping = looping;
    }

    public final void setSceneLevel(int id) {
        scene.sceneManager.sceneLevel = id;
        scene.sceneManager.rebuild();
    }

    public final void setFastForward(boolean val) {
        scene.fastForward = val;
    }

    public final void setAutoRun(boolean val) {
        scene.autoRun = val;
    }

    public final void setLocked(boolean val) {
        scene.locked = val;
    }

    public final void setKey(int id) {
        // hasKey is set for every id, but only id 5 assigns keyValue (53, the '5' key); other ids
        // keep whatever value was there before.
        scene.hasKey = true;
        switch (id) {
            case 5:
                scene.keyValue = 53;
                break;
        }
    }

    public final void setScale(int id, int zoomCp) {
        scene.sceneManager.scales[id].setScale(zoomCp);
    }

    public final void setRect(int cp, int delta) {
        scene.sceneManager.setRect(cp, delta);
    }

    public final void setOffset(int id, int delta) {
        scene.sceneManager.setOffset(id, delta);
    }

    public final void setGameEnabled(boolean enabled) {
        // Enabling runs the screen setup and gives it 3 slots; disabling only clears active and
        // leaves enabled as it was.
        if (enabled) {
            scene.initGameScreen();
            scene.slots = 3;
            scene.enabled = enabled;
        } else {
            scene.active = false;
        }
    }

    public final void startMission(int val) {
        scene.startMission(val);
        scene.refreshNeeded = true;
    }

    public final void setMenuIndex(int val) {
        scene.battleController.menuIndex = val;
    }

    public static void clearPaused() {
        GameConfig.paused = false;
    }

    public static void unfreezeHud() {
        GameScreen.hudFrozen = false;
    }

    public final void requestRefresh() {
        // The refresh counter restarts from 0 with each request.
        scene.pendingRefresh = true;
        scene.refreshTick = 0;
    }

    public final void requestSave() {
        scene.pendingSave = true;
    }
}
