package battle;

import app.text.GCanvas;

/**
 * Layout of the help screen's text view.
 */
public final class ListLayout {
    public static final int viewHeight = 260;
    /** How many lines the help view shows. */
    public static int visibleLines = viewHeight / GCanvas.lineHeight;
}
