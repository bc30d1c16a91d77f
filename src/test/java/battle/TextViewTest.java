/*
 * Checks how TextView reads a string table from a stream and how it colours text as it draws it.
 * Each check uses a new view, after GameRun.start has run the game once for the class.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import app.text.GCanvas;
import app.text.TextView;

/** The game's texts as TextView reads, lays out and draws them. */
public class TextViewTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
    }

    @Test
    public void aStringTableHandedOverInPiecesIsReadWhole() throws Exception {
        final TextPack texts = new TextPack();
        texts.open();
        // at most 3 bytes a read, as a buffered or network stream may give
        final DataInputStream pieces = new DataInputStream(new FilterInputStream(texts.get(10)) {
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        final TextView view = new TextView();
        // Every line load reads must equal the pack's own line, so a short read cannot count as
        // the whole entry.
        view.load(pieces);
        final String[] lines = texts.lines(10);
        for (int i = 0; i < lines.length; i++) assertEquals(lines[i], view.getLine(i));
    }

    @Test
    public void aColourSwitchAfterALineBreakLandsOnItsMark() {
        final Vector drawn = new Vector();
        // The fake records each non-empty string as colour, colon, text, using the colour set when
        // it was drawn.
        final Graphics g = new Graphics() {
            int color;

            public void setColor(final int c) {
                this.color = c;
            }

            public void setFont(final Font f) {
            }

            public void drawString(final String s, final int x, final int y, final int anchor) {
                if (s.length() > 0) drawn.addElement(this.color + ":" + s);
            }
        };
        final TextView view = new TextView();
        view.setSeparator('|');
        view.setColors(1, 2);
        // With '|' as the separator and colours 1 and 2, "cd" after the line break must be drawn
        // in colour 1, and "ef" after the mark must be the last string, in colour 2.
        view.setText("ab\ncd|ef");
        view.layout(300, 100);
        GameRun.inGame(new Runnable() {
            public void run() {
                // The fake is swapped in on the game's thread and the game's graphics are put back
                // after the draw.
                final Graphics game = GCanvas.graphics;
                GCanvas.graphics = g;
                view.draw(0, 0, null);
                GCanvas.graphics = game;
            }
        });
        assertTrue(drawn.toString(), drawn.contains("1:cd"));
        assertEquals("2:ef", drawn.lastElement());
    }
}
