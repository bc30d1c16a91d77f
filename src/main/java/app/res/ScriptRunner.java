package app.res;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import app.script.ScriptHost;

/**
 * Reads the game's script, /name.txt, plain UTF-8 text: "@id" starts script id, ":label" marks a
 * place to jump to, "#" starts a comment, and every other line is a command and its arguments.
 * Each command line becomes an int array: the command number, then its arguments; a label becomes
 * the index of its line, and a list "a,b,c" a further int array.
 */
public final class ScriptRunner {
    private final String name;
    /** Commands one tick may run before it yields to the next frame. */
    public final int stepsPerTick;
    /** Frames one unit of "wait" lasts. */
    public final int waitScale;
    /** Script id to Vector of Object[] lines. */
    private final Hashtable scripts = new Hashtable();

    public ScriptRunner(final String name, final int stepsPerTick, final int waitScale) {
        this.name = name;
        this.stepsPerTick = stepsPerTick;
        this.waitScale = waitScale;
    }

    public final void load() throws IOException {
        parse(readText("/" + this.name + ".txt"));
    }

    /** A UTF-8 text resource, whole. */
    public static String readText(final String path) throws IOException {
        final InputStream in = ScriptRunner.class.getResourceAsStream(path);
        if (in == null) throw new IOException("no resource " + path);
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        for (int n = in.read(chunk); n > 0; n = in.read(chunk)) buf.write(chunk, 0, n);
        in.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** Lines of script id, or null when there is none. */
    public final Vector get(final int id) {
        return (Vector) this.scripts.get(new Integer(id));
    }

    public final void parse(final String text) {
        this.scripts.clear();
        Vector script = null;
        Hashtable labels = null;
        final Vector pending = new Vector();
        int lineNo = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            lineNo++;
            final int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            final String[] words = split(line.trim());
            if (words.length == 0) continue;
            if (words[0].startsWith("@")) {
                resolve(pending, labels);
                script = new Vector();
                labels = new Hashtable();
                this.scripts.put(Integer.valueOf(words[0].substring(1)), script);
                continue;
            }
            if (script == null) throw new IllegalArgumentException("line " + lineNo + ": command before the first @id");
            if (words[0].startsWith(":")) {
                labels.put(words[0].substring(1), new Integer(script.size()));
                continue;
            }
            final Integer command = (Integer) ScriptHost.commands.get(words[0]);
            if (command == null) throw new IllegalArgumentException("line " + lineNo + ": unknown command " + words[0]);
            final Object[] parsed = new Object[words.length];
            parsed[0] = command;
            for (int i = 1; i < words.length; i++) {
                parsed[i] = argument(words[i]);
                if (parsed[i] instanceof String) pending.addElement(new Object[] { parsed, new Integer(i), new Integer(lineNo) });
            }
            script.addElement(parsed);
        }
        resolve(pending, labels);
    }

    /** A number, true/false, a list "1,2,3", or a name (a label, a variable vN, or a result). */
    private static Object argument(final String word) {
        if (word.equals("true")) return new Integer(1);
        if (word.equals("false")) return new Integer(0);
        if (word.indexOf(',') > 0) {
            final String[] parts = split(word.replace(',', ' '));
            final int[] list = new int[parts.length];
            for (int i = 0; i < parts.length; i++) list[i] = Integer.parseInt(parts[i]);
            return list;
        }
        final char c = word.charAt(0);
        if (c == '-' || (c >= '0' && c <= '9')) return Integer.valueOf(word);
        return word;
    }

    /** Labels become line indexes; the other names stay for the player to read. */
    private static void resolve(final Vector pending, final Hashtable labels) {
        for (int i = 0; i < pending.size(); i++) {
            final Object[] p = (Object[]) pending.elementAt(i);
            final Object[] parsed = (Object[]) p[0];
            final int arg = ((Integer) p[1]).intValue();
            final String word = (String) parsed[arg];
            final int command = ((Integer) parsed[0]).intValue();
            // the last argument of if and goto is a label
            if ((command == 2 || command == 3) && arg == parsed.length - 1) {
                final Integer target = (Integer) labels.get(word);
                if (target == null) throw new IllegalArgumentException("line " + p[2] + ": no label " + word);
                parsed[arg] = target;
            }
        }
        pending.removeAllElements();
    }

    private static String[] split(final String s) {
        final Vector words = new Vector();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && s.charAt(i) <= ' ') i++;
            final int from = i;
            while (i < s.length() && s.charAt(i) > ' ') i++;
            if (i > from) words.addElement(s.substring(from, i));
        }
        final String[] out = new String[words.size()];
        words.copyInto(out);
        return out;
    }
}
