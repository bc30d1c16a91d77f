/*
 * Interprets the parsed lines of one script from ScriptRunner, a few per frame, turning each into
 * a variable change, a jump, a wait or a MainScreen call. tick is the only driver. It skips the
 * frame unless the game is on scene 6 with nothing holding the script. It then takes in the result
 * of any box the last command opened, counts down a pending wait, and runs commands until one
 * opens a box, waits or leaves the scene. pc, waitFrames, boxOpen and the saved result are shared
 * by tick and run, and a jump works by run overwriting pc after tick has already advanced it.
 */
package app.script;

import java.util.Vector;

import app.core.Loader;
import app.res.ScriptRunner;
import app.text.DialogManager;
import battle.GameConfig;
import battle.GameScreen;
import battle.MainScreen;
import lib.core.data.GameData;

/**
 * Runs one script of the runner at a time, a few commands a frame. A command that opens a box,
 * a screen or a battle makes the script wait until the game is back on its scene with no box up;
 * the box's result is then kept for "if" to read as sel, yes, no and value.
 */
public final class ScriptPlayer {
    private final MainScreen main;
    private final ScriptRunner runner;
    private int id;
    /** Index of the next command. */
    public int pc;
    private boolean paused;
    private int waitFrames;
    /**
     * Set when a command left a dialog visible; the first later tick that finds it closed copies
     * the dialog's result into the fields below, once.
     */
    private boolean boxOpen;
    private int selection, value;
    private boolean confirmed, cancelled;

    public ScriptPlayer(final MainScreen main, final ScriptRunner runner) {
        this.main = main;
        this.runner = runner;
        // The newest player replaces any earlier one as ScriptHost's shared player.
        ScriptHost.player = this;
    }

    public final void play(final int id) {
        setId(id);
        reset();
    }

    public final void setId(final int id) {
        this.id = id;
    }

    public final int currentId() {
        return this.id;
    }

    /** Back to the start of the current script. */
    public final void reset() {
        // Only the running state is cleared: sel, yes, no and value keep the last box's result
        // until another box closes.
        this.pc = 0;
        this.paused = false;
        this.waitFrames = 0;
        this.boxOpen = false;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void tick() {
        // only on the game's own scene (currentScene 6), with nothing open over it
        if (this.paused || GameConfig.paused || MainScreen.currentScene != 6) return;
        if (GameScreen.current.holdsScript() || DialogManager.isVisible()) return;
        // This is reached only once the dialog has closed, since the check above returns while it
        // is visible; clearing the result afterwards keeps the next box from reading this one's
        // answer.
        if (this.boxOpen) {
            this.boxOpen = false;
            this.selection = DialogManager.getSelection();
            this.confirmed = DialogManager.isConfirmed();
            this.cancelled = DialogManager.isCancelled();
            this.value = DialogManager.getValue();
            DialogManager.clearResult();
        }
        if (this.waitFrames > 0) {
            // Fast forward halves the wait: 15 frames take 8 ticks (15, 13, ..., 1, -1), and
            // commands resume on the tick after that.
            this.waitFrames -= GameScreen.current.fastForward ? 2 : 1;
            return;
        }
        final Vector lines = this.runner.get(this.id);
        // With stepsPerTick 4, up to 8 commands run under fast forward.
        int steps = this.runner.stepsPerTick * (GameScreen.current.fastForward ? 2 : 1);
        while (steps-- > 0 && !this.paused && lines != null && this.pc < lines.size()) {
            // pc moves past the line before it runs, so if and goto can set it straight to the
            // label's line index, and every other command goes on to the following line.
            final Object[] line = (Object[]) lines.elementAt(this.pc++);
            run(line);
            if (DialogManager.isVisible()) this.boxOpen = true;
            // Stopping here makes the next command wait for the box, the wait, the held screen or
            // the return to scene 6, and the end-of-script check below is skipped.
            if (this.boxOpen || this.waitFrames > 0 || GameScreen.current.holdsScript() || MainScreen.currentScene != 6) return;
        }
        // A missing script id or running off the end stops the script; running out of steps
        // mid-script does not.
        if (lines == null || this.pc >= lines.size()) this.main.stopScript();
    }

    /** A number, or what a name stands for: vN, sel, yes, no, value. */
    private int num(final Object[] line, final int i) {
        // The if and goto targets are already Integers, because ScriptRunner turned them into line
        // indexes; names are read only now, so v3 gives GameData.values[3] at the moment the
        // command runs.
        final Object a = line[i];
        if (a instanceof Integer) return ((Integer) a).intValue();
        final String s = (String) a;
        if (s.equals("sel")) return this.selection;
        if (s.equals("yes")) return this.confirmed ? 1 : 0;
        if (s.equals("no")) return this.cancelled ? 1 : 0;
        if (s.equals("value")) return this.value;
        if (s.startsWith("v")) return GameData.values[Integer.parseInt(s.substring(1))];
        throw new IllegalArgumentException("not a value: " + s);
    }

    private boolean flag(final Object[] line, final int i) {
        return num(line, i) != 0;
    }

    private static int var(final Object[] line) {
        // The first argument names the variable: "v12" gives index 12, and the leading letter is
        // dropped without a check.
        return Integer.parseInt(((String) line[1]).substring(1));
    }

    private static boolean compare(final int a, final String op, final int b) {
        if (op.equals("==")) return a == b;
        if (op.equals("!=")) return a != b;
        if (op.equals("<")) return a < b;
        if (op.equals(">")) return a > b;
        if (op.equals("<=")) return a <= b;
        if (op.equals(">=")) return a >= b;
        throw new IllegalArgumentException("unknown comparison " + op);
    }

    private void run(final Object[] a) {
        final MainScreen m = this.main;
        switch (((Integer) a[0]).intValue()) {
            // "set v3 5" stores 5 in GameData.values[3]; "add v3 -2" then leaves 3.
            case 0: GameData.values[var(a)] = num(a, 2); break;
            case 1: GameData.values[var(a)] += num(a, 2); break;
            // "if a op b label": the operator stays a string from parsing, and pc moves only when
            // the comparison holds.
            case 2: if (compare(num(a, 1), (String) a[2], num(a, 3))) this.pc = num(a, 4); break;
            case 3: this.pc = num(a, 1); break;
            // "wait 3" with waitScale 5 waits 15 frames.
            case 4: this.waitFrames = num(a, 1) * this.runner.waitScale; break;
            case 5: m.stopScript(); break;
            case 6: m.stopScript(); break;
            case 7: m.pauseScript(); break;
            case 8: m.restartScript(); break;
            case 9: m.startFunction(num(a, 1), flag(a, 2)); break;
            // The table id is also kept on the current GameScreen.
            case 10: m.loadStringTable(GameScreen.current.textId = num(a, 1)); break;
            case 11: m.startStage(num(a, 1), num(a, 2)); break;
            // Without a second argument the message's time is 45 under auto run, otherwise -1.
            case 12: m.showMessage(num(a, 1), a.length > 2 ? num(a, 2) : GameScreen.current.autoRun ? 45 : -1); break;
            // The old result is dropped first, so the answer read later belongs to this prompt.
            case 13: DialogManager.clearResult(); MainScreen.confirmLabel(num(a, 1)); break;
            // A list argument such as 1,2,3 is passed whole; a single value becomes a one-option
            // list.
            case 14: m.showOptions(a[1] instanceof int[] ? (int[]) a[1] : new int[] { num(a, 1) }); break;
            case 15: m.openForm(num(a, 1)); break;
            // The byte cast keeps the low 8 bits, so 300 becomes 44.
            case 16: m.transitionTo(num(a, 1), num(a, 2), num(a, 3), (byte) num(a, 4)); break;
            case 17: m.updateSprite(num(a, 1), num(a, 2), num(a, 3), (byte) num(a, 4)); break;
            case 18: m.addSpriteWithLayer(num(a, 1), num(a, 2), num(a, 3), (byte) num(a, 4), num(a, 5)); break;
            case 19: m.addSpriteFull(num(a, 1), num(a, 2), num(a, 3), (byte) num(a, 4), num(a, 5), num(a, 6), num(a, 7)); break;
            case 20: m.removeSprite(num(a, 1)); break;
            case 21: m.setSpriteFrame(num(a, 1), num(a, 2)); break;
            case 22: m.setSpritePos(num(a, 1), num(a, 2)); break;
            case 23: m.setSpriteAlpha(num(a, 1), (byte) num(a, 2)); break;
            case 24: m.setLayersVisible(flag(a, 1)); break;
            case 25: m.setSpriteFlag(num(a, 1), flag(a, 2)); break;
            case 26: m.removeLayer(num(a, 1)); break;
            case 27: m.openAmountScreen(num(a, 1), num(a, 2)); break;
            case 28: m.showItem(num(a, 1)); break;
            case 29: m.removeSpriteAt(num(a, 1)); break;
            case 30: m.setOverlay(flag(a, 1)); break;
            case 31: m.setSpriteVisible(num(a, 1), flag(a, 2)); break;
            case 32: m.moveLayer(flag(a, 1), num(a, 2), num(a, 3)); break;
            case 33: m.setSpriteTile(num(a, 1), (byte) num(a, 2)); break;
            case 34: m.setOverlayFlag(flag(a, 1)); break;
            case 35: m.showScreen(num(a, 1)); break;
            case 36: m.setCamera(num(a, 1), num(a, 2)); break;
            case 37: MainScreen.setSoundOn(flag(a, 1)); break;
            case 38: m.setLooping(flag(a, 1)); break;
            case 39: m.setSceneLevel(num(a, 1)); break;
            case 40: m.setFastForward(flag(a, 1)); break;
            case 41: m.setAutoRun(flag(a, 1)); break;
            case 42: m.setLocked(flag(a, 1)); break;
            case 43: m.setKey(num(a, 1)); break;
            case 44: m.setScale(num(a, 1), num(a, 2)); break;
            case 45: m.setRect(num(a, 1), num(a, 2)); break;
            case 46: m.setOffset(num(a, 1), num(a, 2)); break;
            case 47: m.setGameEnabled(flag(a, 1)); break;
            case 48: m.startMission(num(a, 1)); break;
            case 49: m.setMenuIndex(num(a, 1)); break;
            case 50: MainScreen.clearPaused(); break;
            case 51: MainScreen.unfreezeHud(); break;
            case 52: m.requestRefresh(); break;
            case 53: m.requestSave(); break;
            // the trial ends here until the game has been activated
            case 54:
                if (!Loader.activated) {
                    m.startPayment();
                    // the prompt takes over from the next frame: nothing more runs before it
                    this.waitFrames = 1;
                }
                break;
            // Stores the sprite count in the named variable, where a later if can test it.
            case 55: GameData.values[var(a)] = m.spriteCount(); break;
        }
    }
}
