package battle;

import javax.microedition.lcdui.Graphics;

/**
 * The script-driven sprite scene: up to 16 sprites by id, drawn by layer up to sceneLevel, with
 * black bars (rect), a layer shake and looping animation.
 */
public final class SceneManager {
    public static final int MAX = 16;

    public final SceneSprite[] sprites = new SceneSprite[MAX];
    /** Each sprite's size, set through the same objects. */
    public final SceneSprite[] scales = this.sprites;
    public boolean layersVisible = true;
    public boolean looping;
    /** Highest layer drawn; rebuild() applies it. */
    public int sceneLevel = 9;
    /** Black bar height at the top, bottom, left and right. */
    public final int[] rect = new int[4];

    private SceneSprite[] order = new SceneSprite[0];
    private int tick;
    private boolean shakeAll;
    private int shakeDelay, shakeTime;

    public SceneManager() {
        for (int i = 0; i < MAX; i++) this.sprites[i] = new SceneSprite();
    }

    public final void clear() {
        for (int i = 0; i < MAX; i++) this.sprites[i].used = false;
        for (int i = 0; i < 4; i++) this.rect[i] = 0;
        this.layersVisible = true;
        this.looping = false;
        this.sceneLevel = 9;
        this.shakeTime = 0;
        rebuild();
    }

    /** Places sprite id at x, y with the given tile, on the layer it has. */
    public final void updateSprite(final int id, final int x, final int y, final byte tile) {
        final SceneSprite s = this.sprites[id];
        if (!s.used) s.place(id, x, y, tile, 0, 0, 0);
        s.x = s.targetX = x;
        s.y = y;
        s.tile = tile;
    }

    public final void addSpriteWithLayer(final int id, final int x, final int y, final byte tile, final int z) {
        addSpriteFull(id, x, y, tile, z, 0, 0);
    }

    public final void addSpriteFull(final int id, final int x, final int y, final byte tile, final int z, final int ox, final int oy) {
        this.sprites[id].place(id, x, y, tile, z, ox, oy);
        rebuild();
    }

    public final void removeSprite(final int id) {
        this.sprites[id].used = false;
        rebuild();
    }

    public final int spriteCount() {
        int n = 0;
        for (int i = 0; i < MAX; i++) if (this.sprites[i].used) n++;
        return n;
    }

    public final void setFrame(final int id, final int frame) {
        this.sprites[id].frame = frame;
    }

    /** Sprite id walks to x. */
    public final void setPos(final int id, final int x) {
        this.sprites[id].targetX = x;
    }

    /** alpha 0..255, read unsigned. */
    public final void setAlpha(final int id, final byte alpha) {
        this.sprites[id].alpha = alpha & 0xff;
    }

    public final void setFlag(final int id, final boolean mirrored) {
        this.sprites[id].flag = mirrored;
    }

    /** Removes every sprite on layer z. */
    public final void removeLayer(final int z) {
        for (int i = 0; i < MAX; i++) if (this.sprites[i].z == z) this.sprites[i].used = false;
        rebuild();
    }

    /** Removes the index-th sprite in drawing order. */
    public final void removeSpriteAt(final int index) {
        if (index >= 0 && index < this.order.length) this.order[index].used = false;
        rebuild();
    }

    /** After delay frames the scene shakes for duration frames: every layer, or the background only. */
    public final void moveLayer(final boolean all, final int delay, final int duration) {
        this.shakeAll = all;
        this.shakeDelay = delay;
        this.shakeTime = duration;
    }

    /** Edge 0..3 (top, bottom, left, right) gets a black bar this many pixels deep. */
    public final void setRect(final int edge, final int size) {
        this.rect[edge] = size;
    }

    public final void setOffset(final int id, final int dy) {
        this.sprites[id].oy = dy;
    }

    /** The drawing order: used sprites up to sceneLevel, lowest layer first. */
    public final void rebuild() {
        int n = 0;
        for (int i = 0; i < MAX; i++) if (this.sprites[i].used && this.sprites[i].z <= this.sceneLevel) n++;
        this.order = new SceneSprite[n];
        n = 0;
        for (int z = -10; z <= this.sceneLevel; z++) {
            for (int i = 0; i < MAX; i++) if (this.sprites[i].used && this.sprites[i].z == z) this.order[n++] = this.sprites[i];
        }
        if (n < this.order.length) {
            final SceneSprite[] kept = new SceneSprite[n];
            System.arraycopy(this.order, 0, kept, 0, n);
            this.order = kept;
        }
    }

    public final void update() {
        this.tick++;
        for (int i = 0; i < this.order.length; i++) this.order[i].update(this.looping, this.tick);
        if (this.shakeDelay > 0) this.shakeDelay--;
        else if (this.shakeTime > 0) this.shakeTime--;
    }

    /** Horizontal shake of the background at this frame. */
    final int shake() {
        return this.shakeDelay == 0 && this.shakeTime > 0 ? (this.shakeTime % 2) * 6 - 3 : 0;
    }

    public final void paint(final Graphics g, final int camera) {
        if (this.layersVisible) {
            final int shift = -camera + (this.shakeAll ? shake() : 0);
            for (int i = 0; i < this.order.length; i++) this.order[i].draw(g, shift);
        }
        g.setColor(0);
        g.fillRect(0, 0, 360, this.rect[0]);
        g.fillRect(0, 360 - this.rect[1], 360, this.rect[1]);
        g.fillRect(0, 0, this.rect[2], 360);
        g.fillRect(360 - this.rect[3], 0, this.rect[3], 360);
    }
}
