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
    private int wrapWidth;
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
            final byte[] bytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(bytes, 0, bytes.length);
            // Offsets count chars of the decoded string, not bytes.
            final String text = new String(bytes, 0, bytes.length, "UTF-8");
            this.lines = new String[this.lineCount];
            for (int j = 0; j < this.lineCount; ++j) {
                this.lines[j] = text.substring(offsetTable[j], offsetTable[j + 1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A text that could not be read is left empty, not half read.
            this.lines = new String[this.lineCount = 0];
        }
    }

    public final void setColor(final int color) {
        this.fillColor = color;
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

    public final void layout(final int width, final int height) {
        this.reflow(width, height, '\n');
    }

    /**
     * Joins the current lines and strips the separator chars, recording where they were. It then
     * wraps the stripped text at width pixels, also breaking at lineBreak and '\n'. width becomes
     * the scroll bar's x offset and viewHeight the drawing height.
     */
    public final void reflow(final int width, final int viewHeight, final char lineBreak) {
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
        this.lines = wrapText(this.plainText, lineBreak, width);
        this.lineBreak = lineBreak;
        this.lineCount = this.lines.length;
        this.wrapWidth = width;
        this.viewHeight = viewHeight;
    }

    public final void markDirty(final int n) {
        this.repaintPending = 1;
    }

    /**
     * Left-aligned and top-anchored. The scroll bar uses fillColor since no skin is passed.
     */
    public final void draw(final int x, final int y, final Skin skin) {
        this.drawText(x, y, null, this.fillColor, 20);
    }

    // anchor == 17 -> center, anchor == 24 -> right, else left.
    public final void drawText(final int x, final int y, final Skin skin, final int barColor, final int anchor) {
        // visibleLines is how many whole lines fit and topMargin is half the leftover pixels, to
        // centre them: height 100 and font 16 give 6 lines and 2 px on top. Alignment codes 17, 24
        // and 20 match the Graphics anchors HCENTER|TOP, RIGHT|TOP and LEFT|TOP.
        final int visibleLines = this.viewHeight / GCanvas.lineHeight;
        final int topMargin = this.viewHeight - GCanvas.lineHeight * visibleLines >> 1;
        GCanvas.graphics.setFont(GCanvas.font);
        final int top = y + topMargin;
        // Resetting the phase makes every draw start in fillColor, so colours do not drift between
        // frames.
        this.colorPhase = 0;
        this.flipColor();
        // lineStart is where line i starts in plainText: the lengths of earlier lines plus the break
        // chars that wrapText dropped after them. nextBreak is the first break offset not yet used.
        // Offsets below the next line's start are breaks inside line i.
        int lineStart = 0;
        int nextBreak = 0;
        for (int i = 0; i < this.lines.length; ++i) {
            int segmentStart = 0;
            int end = lineStart + this.lines[i].length();
            if (end < this.plainText.length() && (this.plainText.charAt(end) == '\n' || this.plainText.charAt(end) == this.lineBreak)) {
                ++end;
            }
            final int stringWidth = GCanvas.font.stringWidth(this.lines[i]);
            int drawX = x + ((anchor == 17) ? -(stringWidth >> 1) : ((anchor == 24) ? -stringWidth : 0));
            int j = nextBreak;
            while (j < this.breakOffsets.length && this.breakOffsets[this.breakOffsets.length - 1] >= lineStart) {
                if (this.breakOffsets[j] < end) {
                    // Lines outside the window are not drawn, but their breaks still flip the
                    // colour, so visible lines keep the right phase.
                    if (i >= this.topLine && i < this.topLine + visibleLines) {
                        GCanvas.graphics.drawString(this.lines[i].substring(segmentStart, this.breakOffsets[j] - lineStart), drawX, top + (i - this.topLine) * GCanvas.lineHeight, 20);
                    }
                    drawX += GCanvas.font.stringWidth(this.lines[i].substring(segmentStart, this.breakOffsets[j] - lineStart));
                    segmentStart = this.breakOffsets[j] - lineStart;
                    this.flipColor();
                    ++j;
                    continue;
                }
                nextBreak = j;
                break;
            }
            if (i >= this.topLine && i < this.topLine + visibleLines) {
                GCanvas.graphics.drawString(this.lines[i].substring(segmentStart), drawX, top + (i - this.topLine) * GCanvas.lineHeight, 20);
            }
            lineStart = end;
        }
        // The scroll bar and scrolling only exist when there are more lines than fit.
        if (this.lineCount > visibleLines) {
            if (skin == null) {
                GCanvas.graphics.setColor(barColor);
                final int barX = x + this.wrapWidth;
                final int trackHeight = this.viewHeight - (topMargin << 1);
                // arrowHeight is half the bar width rounded up and is the height of each end arrow,
                // drawn as shrinking lines. trackLength is the track between the arrows.
                final int arrowHeight = this.scrollBarWidth / 2 + this.scrollBarWidth % 2;
                final int trackLength = trackHeight - (arrowHeight << 1) - 2;
                // Thumb size and position are proportional. View 100 px, font 16 and width 8 give
                // visibleLines 6, arrowHeight 4 and trackLength 86. With 12 lines the thumb is
                // 6*82/12 = 41 px, and topLine 3 puts it 3*41/6 = 20 px down. lineCount >
                // visibleLines keeps the divisor positive.
                final int thumbHeight = visibleLines * (trackLength - 4) / this.lineCount;
                final int thumbY = this.topLine * (trackLength - 4 - thumbHeight) / (this.lineCount - visibleLines);
                for (int k = 0; k < arrowHeight; ++k) {
                    GCanvas.graphics.drawLine(barX + k, top + arrowHeight - 1 - k, barX + this.scrollBarWidth - 1 - k, top + arrowHeight - 1 - k);
                    GCanvas.graphics.drawLine(barX + k, top + trackHeight - arrowHeight + k, barX + this.scrollBarWidth - 1 - k, top + trackHeight - arrowHeight + k);
                }
                GCanvas.graphics.drawRect(barX, top + arrowHeight + 1, this.scrollBarWidth - 1, trackLength - 1);
                GCanvas.graphics.fillRect(barX + 2, top + arrowHeight + 1 + 2 + thumbY, this.scrollBarWidth - 4, thumbHeight);
            }
            // Runs on every draw, so a held key scrolls one line per frame; 56 and 50 are the '8'
            // and '2' number keys.
            switch (GCanvas.heldKey) {
                case 56:
                case -2: {
                    ++this.topLine;
                    // Clamps so the last page stays full rather than scrolling past the end.
                    if (this.topLine + visibleLines >= this.lineCount) {
                        this.topLine = this.lineCount - visibleLines;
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
    public final String getLine(final int index) {
        if (index < 0 || index >= this.lineCount) {
            return "";
        }
        return this.lines[index];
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
     * Splits str into lines of at most width pixels. ch and '\n' end a line and are dropped, while a
     * width overflow starts the next line at the char that overflowed. The tail is always added,
     * so empty input yields one empty line and a trailing break yields a trailing empty line.
     */
    private static String[] wrapText(final String str, final char ch, final int width) {
        int i = 0;
        int lineStart = 0;
        int lineWidth = 0;
        final int textLength = str.length();
        if (TextView.scratchLines == null) {
            TextView.scratchLines = new Vector();
        }
        TextView.scratchLines.removeAllElements();
        while (i < textLength) {
            final char c = str.charAt(i);
            lineWidth += GCanvas.font.charWidth(c);
            if (c == ch || c == '\n') {
                TextView.scratchLines.addElement(str.substring(lineStart, i));
                lineStart = ++i;
                lineWidth = 0;
            } else {
                if (lineWidth > width) {
                    TextView.scratchLines.addElement(str.substring(lineStart, i));
                    // The overflowing char opens the new line, so its width is the new running
                    // total.
                    lineWidth = GCanvas.font.charWidth(c);
                    lineStart = i++;
                } else {
                    ++i;
                }
            }
        }
        TextView.scratchLines.addElement(str.substring(lineStart, i));
        final String[] result = new String[TextView.scratchLines.size()];
        for (int j = 0; j < result.length; ++j) {
            result[j] = (String) TextView.scratchLines.elementAt(j);
        }
        TextView.scratchLines.removeAllElements();
        TextView.scratchLines = null;
        return result;
    }
}
