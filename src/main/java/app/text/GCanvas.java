package app.text;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.core.Loader;
import battle.MainScreen;
import battle.STA;

/**
 * The game canvas: runs the loading steps, then the frame loop. Each frame applies a queued scene,
 * takes one key from the queue and paints the keypad and the 360x360 game area between its pads.
 * The full-screen Canvas itself is view; it hands its paint and events here.
 */
public final class GCanvas implements Runnable {
    /** No key this frame. */
    public static final int NO_KEY = 268435455;
    /** Left edge of the game area on the 640x360 screen. */
    public static final int GAME_X = 140;

    public static Graphics graphics;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    public static int screenWidth = 360;
    public static int keyCode = NO_KEY;
    public static int heldKey = NO_KEY;
    public static int soundGain = 100;
    public static int flags;
    public static boolean menuVisible = true;
    /** Milliseconds a frame. */
    public static int frameTime = 60;

    private static GCanvas instance;
    private static final Random rand = new Random();
    private static final Vector keyQueue = new Vector();
    // touch regions registered by this frame's paint, and those of the frame before: x, y, w, h, code
    private static Vector regions = new Vector();
    private static Vector lastRegions = new Vector();

    /** What the MIDlet shows. */
    public final Canvas view = new Canvas() {
        protected void paint(final Graphics g) {
            draw(g);
        }

        protected void keyPressed(final int code) {
            if (MainScreen.keyToIndex(code) < 0) return;
            heldKey = code;
            queueKey(code);
        }

        protected void keyReleased(final int code) {
            if (heldKey == code) heldKey = NO_KEY;
        }

        protected void pointerPressed(final int x, final int y) {
            tap(x, y);
        }

        protected void pointerReleased(final int x, final int y) {
            heldKey = NO_KEY;
        }

        protected void showNotify() {
            MainScreen.showNotify();
        }

        protected void hideNotify() {
            MainScreen.hideNotify();
        }
    };
    private final MainScreen main;
    private int loadStep;
    private boolean running = true;
    private boolean debug;

    public GCanvas() {
        this.view.setFullScreenMode(true);
        instance = this;
        this.main = new MainScreen(this);
        this.debug = STA.instance.getAppProperty("Debug") != null;
        new Thread(this).start();
    }

    public final void run() {
        while (this.running) {
            final long start = System.currentTimeMillis();
            try {
                step();
                this.view.repaint();
                this.view.serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final long wait = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {}
        }
    }

    /** One loading step, or the queued scene and this frame's key; never while a paint runs. */
    private synchronized void step() throws Exception {
        if (this.loadStep <= 110) {
            this.main.setScene(this.loadStep);
            this.loadStep += 10;
            return;
        }
        // The debug screen takes the logo's place, after the emulator check.
        if (this.debug && MainScreen.currentScene == 0) {
            this.debug = false;
            MainScreen.queueScene(101);
        }
        this.main.updateScene();
        synchronized (keyQueue) {
            keyCode = keyQueue.isEmpty() ? NO_KEY : ((Integer) keyQueue.elementAt(0)).intValue();
            if (!keyQueue.isEmpty()) keyQueue.removeElementAt(0);
        }
    }

    final synchronized void draw(final Graphics g) {
        graphics = g;
        g.setFont(font);
        g.setClip(0, 0, this.view.getWidth(), this.view.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.view.getWidth(), this.view.getHeight());
        // a black frame while the loading steps run
        if (this.loadStep <= 120 && MainScreen.currentScene < 0) return;
        final Vector done = lastRegions;
        lastRegions = regions;
        regions = done;
        regions.removeAllElements();
        if (menuVisible) MainScreen.drawMainMenu(g);
        g.translate(GAME_X, 0);
        g.setClip(0, 0, 360, 360);
        this.main.paint(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // a key is acted on in the frame that takes it only
        keyCode = NO_KEY;
    }

    private static void tap(final int x, final int y) {
        synchronized (keyQueue) {
            // the region registered last lies on top
            for (int i = lastRegions.size() - 1; i >= 0; i--) {
                final int[] r = (int[]) lastRegions.elementAt(i);
                if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
                    heldKey = r[4];
                    queueKey(r[4]);
                    return;
                }
            }
        }
    }

    private static void queueKey(final int code) {
        synchronized (keyQueue) {
            keyQueue.addElement(new Integer(code));
        }
    }

    public static void repaint() {
        if (instance != null) instance.view.repaint();
    }

    public static void resetInput() {
        clearKey();
        heldKey = NO_KEY;
    }

    public static void clearKey() {
        keyCode = NO_KEY;
        synchronized (keyQueue) {
            keyQueue.removeAllElements();
        }
    }

    /** A whole number from a to b, both included. */
    public static int random(final int a, final int b) {
        return a + rand.nextInt(b - a + 1);
    }

    public static int stepUp(final int v, final int n, final boolean wrap) {
        if (v - 1 >= 0) return v - 1;
        return wrap ? n - 1 : 0;
    }

    public static int stepDown(final int v, final int n, final boolean wrap) {
        if (v + 1 < n) return v + 1;
        return wrap ? 0 : n - 1;
    }

    public static void drawRegion(final Image img, final int x, final int y, final int sx, final int sy, final int w, final int h) {
        if (w <= 0 || h <= 0) return;
        graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Vertical flip. */
    public static void drawImageMirrored(final Image img, final int x, final int y, final int anchor) {
        drawImageAligned(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    /** Horizontal mirror. */
    public static void drawImageFlipped(final Image img, final int x, final int y, final int anchor) {
        drawImageAligned(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    /** transform is a Sprite.TRANS_* value. */
    public static void drawImageAligned(final Image img, final int x, final int y, final int anchor, final int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** atan(y / x) in whole degrees, 0..90. */
    public static int atan(final int y, final int x) {
        if (x == 0) return 90;
        final int t = y * 1024 / x;
        int deg = 0;
        while (deg < 89 && TrigTable.tanTable[deg + 1] <= t) deg++;
        if (deg < 89 && TrigTable.tanTable[deg + 1] - t < t - TrigTable.tanTable[deg]) deg++;
        return deg;
    }

    /** tan(deg) x 1024. */
    public static int tan(final int deg) {
        return TrigTable.tanTable[deg < 0 ? 0 : deg > 89 ? 89 : deg];
    }

    /** A touch region for this frame, in screen coordinates: a tap in it acts as that key. */
    public static void addTouchRegion(final int code, final int x, final int y, final int w, final int h) {
        regions.addElement(new int[] { x, y, w, h, code });
    }

    public static void setFlags(final int f) {
        flags = f;
    }

    public static void setMenuVisible(final boolean visible) {
        menuVisible = visible;
    }

    /** 退出: ends the MIDlet. */
    public static void leaveScreen() {
        if (instance != null) instance.running = false;
        STA.instance.notifyDestroyed();
    }

    /** Sets one byte of the settings record; submit() writes it. */
    public static void sendAction(final byte index, final int value) {
        Loader.settings[index] = (byte) value;
    }

    public static void submit() {
        Loader.save();
    }
}
