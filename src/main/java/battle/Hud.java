package battle;

/**
 * The overlay run on each scene change: the new scene fades in from black.
 */
public final class Hud {
    private int fade;

    public Hud(final MainScreen main) {
    }

    public final void reset() {
        this.fade = 0;
    }

    public final void start() {
        this.fade = 100;
    }

    public final void draw() {
        if (this.fade <= 0 || GameScreen.hudFrozen) return;
        GameScreen.fillTranslucent(0, 0, 360, 360, 0, this.fade);
        this.fade -= 25;
    }
}
