package battle;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A set of images loaded on demand from one resource folder: select(id) reads /folder/id.png once
 * and keeps it until clear() or a new folder.
 */
public final class ImagePack {
    public Image current;
    private String folder;
    private final Hashtable images = new Hashtable();

    public ImagePack(final String folder) {
        this.folder = folder;
    }

    /** Points the pack at another folder, dropping what it holds. */
    public final void load(final String folder) {
        if (!folder.equals(this.folder)) clear();
        this.folder = folder;
    }

    public final Image select(final int id) {
        final Integer key = new Integer(id);
        Image img = (Image) this.images.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/" + this.folder + "/" + id + ".png");
            } catch (Exception e) {
                throw new RuntimeException("missing image /" + this.folder + "/" + id + ".png");
            }
            this.images.put(key, img);
        }
        return this.current = img;
    }

    /** alpha 0..255, read unsigned: 255 draws the image as it is. */
    public final Image selectTinted(final int id, final byte alpha) {
        return tint(id, -1, alpha & 0xff);
    }

    /** palette indexes MainScreen.palettes, -1 for none; alpha in percent. */
    public final Image selectTinted(final int id, final byte palette, final int alphaPercent) {
        return tint(id, palette, alphaPercent * 255 / 100);
    }

    private Image tint(final int id, final int palette, final int alpha) {
        final Image img = select(id);
        if (palette < 0 && alpha >= 255) return img;
        final int w = img.getWidth();
        final int h = img.getHeight();
        final int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        if (palette >= 0) MainScreen.palettes[palette].apply(px);
        for (int i = 0; i < px.length; i++) {
            px[i] = (px[i] & 0x00ffffff) | (((px[i] >>> 24) * alpha / 255) << 24);
        }
        return this.current = Image.createRGBImage(px, w, h, true);
    }

    public final void clear() {
        this.images.clear();
        this.current = null;
    }
}
