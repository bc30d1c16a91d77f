/*
 * One slot of the scene's sprite table, placed or reset by SceneManager, stepped each frame by
 * update and painted by draw. The image /ui/(100 + image).png comes from Assets.sprites, read
 * through ImagePack each time.
 */
package battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.text.GCanvas;

/**
 * One sprite of the scene: image /ui/(100 + image).png cut into 40x48 cells, a row per tile and a
 * column per frame; drawn bottom-centred at x + ox, y + oy, on layer z.
 */
public final class SceneSprite {
    static final int CELL_W = 40, CELL_H = 48;

    public boolean used;
    public int image, x, y, z, ox, oy, tile, frame;
    /** 0..255 */
    public int alpha = 255;
    /** Drawn mirrored. */
    public boolean flag;
    public boolean visible = true;
    /** Size in percent. */
    public int scale = 100;
    /** Where it walks to, 4 px a frame. */
    public int targetX;

    /**
     * Resets all per-sprite state, so a slot that is used again keeps nothing from the sprite that
     * held it before.
     */
    final void place(final int image, final int x, final int y, final int tile, final int z, final int ox, final int oy) {
        this.used = true;
        this.image = image;
        this.x = this.targetX = x;
        this.y = y;
        this.tile = tile;
        this.z = z;
        this.ox = ox;
        this.oy = oy;
        this.frame = 0;
        this.alpha = 255;
        this.flag = false;
        this.visible = true;
        this.scale = 100;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final void setTile(final byte tile) {
        this.tile = tile;
    }

    public final void setScale(final int percent) {
        this.scale = percent;
    }

    /**
     * Walks at most 4 px a frame and stops on targetX. Every fourth tick it moves to the next
     * frame. The frame count is the image width over 40, at least 1, so a 120-wide image has
     * frames 0, 1 and 2, then stays on 2 or wraps to 0 when looping.
     */
    final void update(final boolean looping, final int tick) {
        if (this.x < this.targetX) this.x = Math.min(this.targetX, this.x + 4);
        if (this.x > this.targetX) this.x = Math.max(this.targetX, this.x - 4);
        if (tick % 4 == 0) {
            final int frames = Math.max(1, Assets.sprites.select(100 + this.image).getWidth() / CELL_W);
            if (this.frame + 1 < frames) this.frame++;
            else if (looping) this.frame = 0;
        }
    }

    final void draw(final Graphics g, final int shift) {
        if (!this.used || !this.visible || this.alpha == 0) return;
        // The (byte) cast works because selectTinted reads alpha unsigned: 255 becomes -1, is read
        // back as 255, and the image is drawn untinted.
        final Image img = Assets.sprites.selectTinted(100 + this.image, (byte) this.alpha);
        final int w = Math.min(CELL_W, img.getWidth());
        final int h = Math.min(CELL_H, img.getHeight());
        // Clamps the source cell inside the image, so a frame or tile past its edge shows the last
        // cell. For an 80x48 image, frame 3 gives sx = min(120, 40) = 40.
        final int sx = Math.min(this.frame * CELL_W, img.getWidth() - w);
        final int sy = Math.min(this.tile * CELL_H, img.getHeight() - h);
        final int transform = this.flag ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        final int px = this.x + this.ox + shift;
        final int py = this.y + this.oy;
        if (this.scale == 100) {
            g.drawRegion(img, sx, sy, w, h, transform, px, py, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        // nearest-neighbour resize of the cell
        final int[] cell = new int[w * h];
        img.getRGB(cell, 0, w, sx, sy, w, h);
        // At 50 percent a 40x48 cell becomes 20x24. Max(1, ...) keeps a tiny scale from giving an
        // empty image.
        final int sw = Math.max(1, w * this.scale / 100);
        final int sh = Math.max(1, h * this.scale / 100);
        final int[] out = new int[sw * sh];
        for (int j = 0; j < sh; j++) {
            // Each output pixel (i, j) takes the cell pixel (i*w/sw, j*h/sh). At a width of 20, i
            // = 5 reads column 10.
            for (int i = 0; i < sw; i++) out[j * sw + i] = cell[(j * h / sh) * w + i * w / sw];
        }
        GCanvas.drawImageAligned(Image.createRGBImage(out, sw, sh, true), px, py, Graphics.HCENTER | Graphics.BOTTOM, transform);
    }
}
