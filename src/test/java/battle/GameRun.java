package battle;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.res.ScriptRunner;
import app.script.ScriptHost;
import app.text.DialogManager;
import app.text.GCanvas;

/**
 * Starts the game in MicroEmulator's headless host, as a player starts it, and plays keys into it.
 */
final class GameRun {
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** What the headless host was told: it reports each URL the game asks it to open. */
    static final Vector messages = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable e) {
                messages.addElement(text);
            }
        });
    }

    /** Starts the MIDlet; properties, when given, come from a JAD file made for the run. */
    static void start(final String... properties) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String jad = "";
        if (properties.length > 0) {
            final File file = File.createTempFile("battle", ".jad");
            file.deleteOnExit();
            final FileWriter out = new FileWriter(file);
            for (int i = 0; i < properties.length; i++) out.write(properties[i] + "\n");
            out.close();
            jad = file.getPath();
        }
        org.microemu.app.Headless.main(jad.length() == 0
            ? new String[] { "--resizableDevice", "640", "360", "--appclassloader", "system", "battle.STA" }
            : new String[] { "--resizableDevice", "640", "360", "--appclassloader", "system", "battle.STA", "--propertiesjad", jad });
        GCanvas.frameTime = 15;
        waitScene(100);
    }

    /** Through the emulator check (F1) and the logo to the title. */
    static void toTitle() throws Exception {
        key(SOFT_LEFT);
        waitScene(0);
        waitFor("the logo's end", new Check() {
            public boolean ok() {
                return getInt(mainScreen(), "logoStage") >= 38;
            }
        });
        key(FIRE);
        waitScene(2);
        waitFor("the title's menu", new Check() {
            public boolean ok() {
                return getInt(mainScreen(), "menuTick") >= 12;
            }
        });
    }

    /** The game's script is replaced by text, for the next new game. */
    static void script(final String text) {
        inGame(new Runnable() {
            public void run() {
                ((ScriptRunner) get(ScriptHost.player, "runner")).parse(text);
            }
        });
    }

    /** From the title, a new game, until the script waits on its first box. */
    static void newGame() throws Exception {
        key(FIRE);
        waitScene(6);
    }

    /** Waits for a box to be open, plays the keys into it (a code of 1000 or more is a tap on its place), and waits for it to close or the next one. */
    static void answer(final int... codes) throws Exception {
        final Check opened = new Check() {
            public boolean ok() {
                return ((Boolean) get(null, DialogManager.class, "opened")).booleanValue();
            }
        };
        waitFor("a box", opened);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] >= 1000) tapRegion(codes[i]);
            else key(codes[i]);
        }
        waitFor("the box to go", new Check() {
            public boolean ok() {
                return !opened.ok();
            }
        });
        waitFor("the box to close", new Check() {
            public boolean ok() {
                return !DialogManager.isVisible() || opened.ok();
            }
        });
        inGame(new Runnable() {
            public void run() {
            }
        });
    }

    /** The game's display, or null once the ending game has let it go. */
    static DisplayAccess display() {
        final MIDletContext context = MIDletBridge.getMIDletContext(STA.instance);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    /** The MIDlet has been destroyed. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(STA.instance) == null;
    }

    /** The game asks the host to open its website, then ends. */
    static void waitForWebsiteAndEnd() throws Exception {
        waitFor("the website request, then the end", new Check() {
            public boolean ok() {
                return messages.toString().indexOf("http://") >= 0 && ended();
            }
        });
    }

    static void key(final int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(40);
        final DisplayAccess display = display();
        if (display != null) display.keyReleased(code);
        Thread.sleep(80);
    }

    /** A tap at x, y of the 640x360 screen. */
    static void tap(final int x, final int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(40);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    /** A tap in the middle of the place that the last frame drew for code. */
    static void tapRegion(final int code) throws Exception {
        final int[][] found = new int[1][];
        waitFor("a place for " + code, new Check() {
            public boolean ok() {
                synchronized (canvas()) {
                    final Vector regions = (Vector) get(null, GCanvas.class, "lastRegions");
                    for (int i = regions.size() - 1; i >= 0 && found[0] == null; i--) {
                        if (((int[]) regions.elementAt(i))[4] == code) found[0] = (int[]) regions.elementAt(i);
                    }
                }
                return found[0] != null;
            }
        });
        tap(found[0][0] + found[0][2] / 2, found[0][1] + found[0][3] / 2);
    }

    static void keys(final int code, final int times) throws InterruptedException {
        for (int i = 0; i < times; i++) key(code);
    }

    static GCanvas canvas() {
        return (GCanvas) get(null, GCanvas.class, "instance");
    }

    static MainScreen mainScreen() {
        return (MainScreen) get(canvas(), "main");
    }

    /** Runs r between two frames of the game. */
    static void inGame(final Runnable r) {
        synchronized (canvas()) {
            r.run();
        }
    }

    static Object get(final Object o, final String name) {
        return get(o, o.getClass(), name);
    }

    static Object get(final Object o, final Class c, final String name) {
        try {
            final Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(final Object o, final String name) {
        return ((Integer) get(o, name)).intValue();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(final String what, final Check check) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void waitScene(final int scene) throws Exception {
        waitFor("scene " + scene + " (now " + MainScreen.currentScene + ")", new Check() {
            public boolean ok() {
                return MainScreen.currentScene == scene;
            }
        });
    }
}
