/*
 * Parses small texts with ScriptRunner: @n opens script n, :name marks a label, # starts a
 * comment, blank lines are dropped, comma lists become int arrays, and branches keep their
 * variable, value and target index. Bad texts must raise IllegalArgumentException whose message
 * names the line.
 */
package battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.res.ScriptRunner;
import app.script.ScriptHost;

/** The script file's rules. */
public class ScriptParserTest {
    @BeforeClass
    public static void commands() {
        ScriptHost.init();
    }

    /**
     * Returns the parse error's message and fails the test when the text parses; the last return
     * only satisfies the compiler.
     */
    private static String error(final String text) {
        try {
            new ScriptRunner("test", 1, 1).parse(text);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("no error for: " + text);
        return null;
    }

    @Test
    public void linesBecomeCommandsWithLabelsListsAndNames() {
        final ScriptRunner runner = new ScriptRunner("test", 1, 1);
        runner.parse("# a comment\n@3\n:top\nshowOptions 4,5,6   # choose\n\nif v2 >= -1 top\nsetLooping true\n@4\ngoto end\n:end\n");
        final Vector lines = runner.get(3);
        // Only showOptions, if and setLooping count in script 3; the comment, label and blank line
        // add no entries.
        assertEquals(3, lines.size());
        assertArrayEquals(new int[] { 4, 5, 6 }, (int[]) ((Object[]) lines.elementAt(0))[1]);
        final Object[] branch = (Object[]) lines.elementAt(1);
        assertEquals("v2", branch[1]);
        assertEquals(Integer.valueOf(-1), branch[3]);
        // The target is index 0, where :top sits just before showOptions.
        assertEquals(Integer.valueOf(0), branch[4]);
        assertEquals(Integer.valueOf(1), ((Object[]) lines.elementAt(2))[1]);
        // labels belong to their own script
        assertEquals(Integer.valueOf(1), ((Object[]) runner.get(4).elementAt(0))[1]);
        // The text has no @5, so get gives null.
        assertEquals(null, runner.get(5));
    }

    @Test
    public void errorsNameTheLine() {
        assertTrue(error("@0\nshowMessage 1\nexplode 3\n").startsWith("line 3: unknown command explode"));
        assertTrue(error("@0\ngoto nowhere\n").startsWith("line 2: no label nowhere"));
        assertTrue(error("showMessage 1\n").startsWith("line 1: command before"));
    }
}
