package app.res;

/**
 * Replaces each colour of one table by the colour at the same place in the other.
 */
public final class PaletteSwap {
    private final int[] from;
    private final int[] to;

    public PaletteSwap(final int[] from, final int[] to) {
        this.from = from;
        this.to = to;
    }

    /** Swaps the RGB part of each ARGB pixel in place, keeping its alpha. */
    public final void apply(final int[] pixels) {
        final int n = Math.min(this.from.length, this.to.length);
        for (int i = 0; i < pixels.length; i++) {
            final int rgb = pixels[i] & 0x00ffffff;
            for (int k = 0; k < n; k++) {
                if (rgb == this.from[k]) {
                    pixels[i] = (pixels[i] & 0xff000000) | this.to[k];
                    break;
                }
            }
        }
    }
}
