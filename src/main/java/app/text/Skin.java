package app.text;

/**
 * A scroll bar skin for TextView; every caller passes null, and the plain bar is drawn.
 */
public final class Skin {
}
