/*
 * A MIDlet that builds its game canvas only on the first startApp and shows that canvas's view
 * each time the app starts, calling MainScreen.hideNotify when it is destroyed.
 */
package battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.text.GCanvas;

/**
 * The MIDlet: makes the one game canvas and shows it.
 */
public final class STA extends MIDlet {
    public static STA instance;
    private GCanvas canvas;

    public STA() {
        instance = this;
    }

    protected final void startApp() {
        // A resumed app reuses the same canvas.
        if (this.canvas == null) this.canvas = new GCanvas();
        Display.getDisplay(this).setCurrent(this.canvas.view);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        MainScreen.hideNotify();
    }
}
