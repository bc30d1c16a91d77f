package app.text;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Holds text as wrapped lines and draws the visible window of them, switching between two colours
 * at marked positions, with an optional scroll bar and key-driven scrolling.
 */
public final class TextView {
    public int lineCount;

    // wrap width in pixels; the scroll bar is drawn this far right of the text's x
    private int indent;
    /**
     * Index of the first line drawn; drawText keeps it between 0 and lineCount minus the lines
     * that fit.
     */
    public int topLine;
    public int viewHeight;

    private String[] lines;
    // positions in the plain text where the colour switches
    private int[] breakOffsets;
    private String plainText;

    // (A/B colors)
    private int fillColor, altColor, colorPhase;
    private char separator;
    // the char that reflow's wrapText broke lines at and dropped, besides '\n'
    private char lineBreak;

    private int pageLength;

    private int cursorX, cursorY;

    // scrollbar width
    private int scrollBarWidth = 8;

    private int repaintPending;

    private static Vector scratchLines = null;

    /**
     * Replaces the content with one unwrapped line. drawText reads breakOffsets, which only reflow
     * sets.
     */
    public final void setText(String text) {
        this.lines = new String[this.lineCount = 1];
        this.lines[0] = text;
        this.topLine = 0;
        this.cursorY = 0;
        this.cursorX = 0;
        this.pageLength = 0;
    }

    public final void load(DataInputStream dataInputStream) {
        this.topLine = 0;
        this.cursorY = 0;
        this.cursorX = 0;
        this.pageLength = 0;
        int[] offsetTable;
        try {
            // Stream layout: line count as unsigned short, one unsigned byte length per line, a
            // 32-bit byte count, then the UTF-8 text of all lines back to back.
            this.lineCount = dataInputStream.readUnsignedShort();
            offsetTable = new int[this.lineCount + 1];
            int i = 1;
            while (i <= this.lineCount) {
                // A running sum of the lengths gives each line's start, so lengths 3 and 5 give
                // offsets 0, 3, 8. A line is at most 255 chars.
                offsetTable[i] = dataInputStream.readUnsignedByte() + offsetTable[i - 1];
                ++i;
            }
            final byte[] array = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(array, 0, array.length);
            // Offsets count chars of the decoded string, not bytes.
            final String s = new String(array, 0, array.length, "UTF-8");
            this.lines = new String[this.lineCount];
            for (int j = 0; j < this.lineCount; ++j) {
                this.lines[j] = s.substring(offsetTable[j], offsetTable[j + 1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A text that could not be read is left empty, not half read.
            this.lines = new String[this.lineCount = 0];
        }
    }

    public final void setColor(final int n) {
        this.fillColor = n;
    }

    public final void setColors(final int fillColor, final int altColor) {
        this.fillColor = fillColor;
        this.altColor = altColor;
    }

    public final void setSeparator(final char separator) {
        this.separator = separator;
    }

    /**
     * Width drops to 0 whatever the argument.
     */
    public final void disableScrollBar(final int scrollBarWidth) {
        this.scrollBarWidth = 0;
    }

    public final void layout(final int n, final int n2) {
        this.reflow(n, n2, '\n');
    }

    /**
     * Joins the current lines and strips the separator chars, recording where they were. It then
     * wraps the stripped text at n pixels, also breaking at c and '\n'. n becomes the scroll bar's
     * x offset and viewHeight the drawing height.
     */
    public final void reflow(final int n, final int viewHeight, final char c) {
        String s = "";
        for (int i = 0; i < this.lineCount; ++i) {
            s = s + this.lines[i];
        }
        for (int j = 0; j < this.lines.length; ++j) {
            this.lines[j] = null;
        }
        this.lines = null;
        // Must run before wrapText, because it fills plainText, the text that gets wrapped.
        this.breakOffsets = this.findSeparators(s, this.separator);
        this.lines = wrapText(this.plainText, c, n);
        this.lineBreak = c;
        this.lineCount = this.lines.length;
        this.indent = n;
        this.viewHeight = viewHeight;
    }

    public final void markDirty(final int n) {
        this.repaintPending = 1;
    }

    /**
     * Left-aligned and top-anchored. The scroll bar uses fillColor since no skin is passed.
     */
    public final void draw(final int n, final int n2, final Skin skin) {
        this.drawText(n, n2, null, this.fillColor, 20);
    }

    // n3 == 17 -> center, n3 == 24 -> right, else left.
    public final void drawText(final int n, final int n2, final Skin skin, final int fillColor, final int n3) {
        // n4 is how many whole lines fit and n5 is half the leftover pixels, to centre them:
        // height 100 and font 16 give 6 lines and 2 px on top. Alignment codes 17, 24 and 20 match
        // the Graphics anchors HCENTER|TOP, RIGHT|TOP and LEFT|TOP.
        final int n4 = this.viewHeight / GCanvas.lineHeight;
        final int n5 = this.viewHeight - GCanvas.lineHeight * n4 >> 1;
        GCanvas.graphics.setFont(GCanvas.font);
        final String[] array = this.lines;
        final int[] array2 = this.breakOffsets;
        final int n10 = GCanvas.lineHeight;
        final int n11 = n2 + n5;
        // Resetting the phase makes every draw start in fillColor, so colours do not drift between
        // frames.
        this.colorPhase = 0;
        this.flipColor();
        // n9 is where line i starts in plainText: the lengths of earlier lines plus the break chars
        // that wrapText dropped after them. n8 is the first break offset not yet used. Offsets
        // below the next line's start are breaks inside line i.
        int n9 = 0;
        int n8 = 0;
        for (int i = 0; i < array.length; ++i) {
            int n6 = 0;
            int end = n9 + array[i].length();
            if (end < this.plainText.length() && (this.plainText.charAt(end) == '\n' || this.plainText.charAt(end) == this.lineBreak)) {
                ++end;
            }
            final int stringWidth = GCanvas.font.stringWidth(array[i]);
            int n14 = n + ((n3 == 17) ? -(stringWidth >> 1) : ((n3 == 24) ? -stringWidth : 0));
            int j = n8;
            while (j < array2.length && array2[array2.length - 1] >= n9) {
                if (array2[j] < end) {
                    // Lines outside the window are not drawn, but their breaks still flip the
                    // colour, so visible lines keep the right phase.
                    if (i >= this.topLine && i < this.topLine + this.viewHeight / GCanvas.lineHeight) {
                        GCanvas.graphics.drawString(array[i].substring(n6, array2[j] - n9), n14, n11 + (i - this.topLine) * n10, 20);
                    }
                    n14 += GCanvas.font.stringWidth(array[i].substring(n6, array2[j] - n9));
                    n6 = array2[j] - n9;
                    this.flipColor();
                    ++j;
                    continue;
                }
                n8 = j;
                if (i >= this.topLine && i < this.topLine + this.viewHeight / GCanvas.lineHeight) {
                    GCanvas.graphics.drawString(array[i].substring(n6, array[i].length()), n14, n11 + (i - this.topLine) * n10, 20);
                }
                break;
            }
            if (i >= this.topLine && i < this.topLine + this.viewHeight / GCanvas.lineHeight) {
                GCanvas.graphics.drawString(array[i].substring(n6), n14, n11 + (i - this.topLine) * n10, 20);
            }
            n9 = end;
        }
        // The scroll bar and scrolling only exist when there are more lines than fit.
        if (this.lineCount > n4) {
            if (skin == null) {
                GCanvas.graphics.setColor(fillColor);
                final int n15 = n + this.indent;
                final int topLine = this.topLine;
                final int lineCount = this.lineCount;
                final int scrollBarWidth = this.scrollBarWidth;
                final int trackHeight = this.viewHeight - (n5 << 1);
                // n16 is half the bar width rounded up and is the height of each end arrow, drawn
                // as shrinking lines. n17 is the track length between the arrows.
                final int n16 = scrollBarWidth / 2 + scrollBarWidth % 2;
                final int n17 = trackHeight - (n16 << 1) - 2;
                // Thumb size and position are proportional. View 100 px, font 16 and width 8 give
                // n4 6, n16 4 and n17 86. With 12 lines the thumb is 6*82/12 = 41 px, and topLine
                // 3 puts it 3*41/6 = 20 px down. lineCount > n4 keeps the divisor positive.
                final int thumbHeight = n4 * (n17 - 4) / lineCount;
                final int n18 = topLine * (n17 - 4 - thumbHeight) / (lineCount - n4);
                for (int k = 0; k < n16; ++k) {
                    GCanvas.graphics.drawLine(n15 + k, n11 + n16 - 1 - k, n15 + scrollBarWidth - 1 - k, n11 + n16 - 1 - k);
                    GCanvas.graphics.drawLine(n15 + k, n11 + trackHeight - n16 + k, n15 + scrollBarWidth - 1 - k, n11 + trackHeight - n16 + k);
                }
                GCanvas.graphics.drawRect(n15, n11 + n16 + 1, scrollBarWidth - 1, n17 - 1);
                GCanvas.graphics.fillRect(n15 + 2, n11 + n16 + 1 + 2 + n18, scrollBarWidth - 4, thumbHeight);
            }
            // Runs on every draw, so a held key scrolls one line per frame; 56 and 50 are the '8'
            // and '2' number keys.
            switch (GCanvas.heldKey) {
                case 56:
                case -2: {
                    ++this.topLine;
                    // Clamps so the last page stays full rather than scrolling past the end.
                    if (this.topLine + n4 >= this.lineCount) {
                        this.topLine = this.lineCount - n4;
                        return;
                    }
                    break;
                }
                case 50:
                case -1: {
                    --this.topLine;
                    if (this.topLine < 0) {
                        this.topLine = 0;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns separator positions as offsets into the text with separators removed, and stores
     * that text in plainText. "ab|cd|e" gives plainText "abcde" and offsets 2, 4, since each index
     * drops by the number of separators before it.
     */
    private int[] findSeparators(final String s, final char c) {
        int n = -1;
        final Vector vector = new Vector();
        final StringBuffer sb = new StringBuffer();
        for (int indexOf = s.indexOf(c, 0); indexOf >= 0; indexOf = s.indexOf(c, indexOf + 1)) {
            sb.append(s.substring(n + 1, indexOf));
            vector.addElement(String.valueOf(n = indexOf));
        }
        // Always true, since n is at most the last index. Adds the tail after the last separator,
        // or the whole string when there is none.
        if (n < s.length()) {
            sb.append(s.substring(n + 1, s.length()));
        }
        final int[] array = new int[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Integer.parseInt((String) vector.elementAt(i));
        }
        vector.removeAllElements();
        this.plainText = sb.toString();
        for (int j = 0; j < array.length; ++j) {
            array[j] -= j;
        }
        return array;
    }

    /**
     * Sets the colour for the next segment, then toggles, so segments alternate fillColor,
     * altColor, fillColor.
     */
    private void flipColor() {
        GCanvas.graphics.setColor((this.colorPhase == 0) ? this.fillColor : this.altColor);
        this.colorPhase = ((this.colorPhase == 0) ? 1 : 0);
    }

    /**
     * Out-of-range indexes give an empty string instead of throwing.
     */
    public final String getLine(final int n) {
        if (n < 0 || n >= this.lineCount) {
            return "";
        }
        return this.lines[n];
    }

    /**
     * Packs chunk lengths into a byte array: element 0 is the chunk count and elements 1 onward
     * the char count of each chunk. Each chunk grows from 6 chars until one more char would pass
     * 350 px, and the last chunk takes the rest. lines and n are not read.
     */
    public static byte[] splitByWidth(final String s, final int lines, final int n) {
        final int length = s.length();
        int charWidth = 6;
        int i = 0;
        int n2 = 0;
        // Every chunk but the last has at least 6 chars, so length/6 chunks plus the last plus the
        // count slot fit. A string of 6 chars or fewer gives {1, length}.
        final byte[] array = new byte[length / 6 + 2];
        while (true) {
            if (length <= i + charWidth) {
                array[++n2] = (byte) (length - i);
                array[0] = (byte) n2;
                return array;
            }
            if (GCanvas.font.substringWidth(s, i, charWidth + 1) > 350) {
                array[++n2] = (byte) charWidth;
                i += charWidth;
                charWidth = 6;
            } else {
                ++charWidth;
            }
        }
    }

    /**
     * Splits str into lines of at most n pixels. ch and '\n' end a line and are dropped, while a
     * width overflow starts the next line at the char that overflowed. The tail is always added,
     * so empty input yields one empty line and a trailing break yields a trailing empty line.
     */
    private static String[] wrapText(final String str, final char ch, final int n) {
        int i = 0;
        int n2 = 0;
        int length = 0;
        final int length2 = str.length();
        if (TextView.scratchLines == null) {
            TextView.scratchLines = new Vector();
        }
        TextView.scratchLines.removeAllElements();
        while (i < length2) {
            final char char1 = str.charAt(i);
            length += GCanvas.font.charWidth(char1);
            if (char1 == ch || char1 == '\n') {
                TextView.scratchLines.addElement(str.substring(n2, i));
                n2 = ++i;
                length = 0;
            } else {
                if (length > n) {
                    TextView.scratchLines.addElement(str.substring(n2, i));
                    // The overflowing char opens the new line, so its width is the new running
                    // total.
                    length = GCanvas.font.charWidth(char1);
                    n2 = i++;
                } else {
                    ++i;
                }
            }
        }
        TextView.scratchLines.addElement(str.substring(n2, i));
        final String[] array = new String[TextView.scratchLines.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = (String) TextView.scratchLines.elementAt(j);
        }
        TextView.scratchLines.removeAllElements();
        TextView.scratchLines = null;
        return array;
    }
}
