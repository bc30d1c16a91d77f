package battle;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.text.GCanvas;

/**
 * Starts the game in MicroEmulator's headless host, as a player starts it, and plays keys into it.
 */
final class GameRun {
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start(final String... extra) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = { "--resizableDevice", "640", "360", "--appclassloader", "system", "battle.STA" };
        if (extra.length > 0) {
            final String[] all = new String[extra.length + args.length];
            System.arraycopy(extra, 0, all, 0, extra.length);
            System.arraycopy(args, 0, all, extra.length, args.length);
            args = all;
        }
        org.microemu.app.Headless.main(args);
        GCanvas.frameTime = 15;
        waitFor("the emulator check", new Check() {
            public boolean ok() {
                return MainScreen.currentScene == 100;
            }
        });
    }

    /** Through the emulator check (F1) and the logo to the title. */
    static void toTitle() throws Exception {
        key(SOFT_LEFT);
        waitScene(0);
        Thread.sleep(2500);
        key(FIRE);
        waitScene(2);
        Thread.sleep(400);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static boolean shown() {
        return Display.getDisplay(STA.instance).getCurrent() != null;
    }

    static void key(final int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(final int code, final int times) throws InterruptedException {
        for (int i = 0; i < times; i++) key(code);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(final String what, final Check check) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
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
