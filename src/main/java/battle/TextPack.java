package battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.res.ScriptRunner;

/**
 * The game's string tables, kept as UTF-8 text in /texts.txt: a line "#id" starts table id, each
 * following line is one entry, and "\n" in an entry is a line break. get(id) gives the table in the
 * form TextView.load reads.
 */
public final class TextPack {
    private Hashtable tables;

    public final void open() throws IOException {
        final String text = ScriptRunner.readText("/texts.txt");
        this.tables = new Hashtable();
        Vector table = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            start = end + 1;
            if (line.startsWith("#")) {
                table = new Vector();
                this.tables.put(new Integer(Integer.parseInt(line.substring(1).trim())), table);
            } else if (table != null) {
                table.addElement(unescape(line));
            }
        }
    }

    public final void close() {
        this.tables = null;
    }

    /** Line count, one length byte a line, the byte count, then the UTF-8 text of all lines. */
    public final DataInputStream get(final int id) throws IOException {
        final Vector table = (Vector) this.tables.get(new Integer(id));
        if (table == null) throw new IOException("no string table " + id);
        final StringBuffer all = new StringBuffer();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(out);
        data.writeShort(table.size());
        for (int i = 0; i < table.size(); i++) {
            final String line = (String) table.elementAt(i);
            if (line.length() > 255) throw new IOException("string table " + id + ", line " + i + ": over 255 chars");
            data.writeByte(line.length());
            all.append(line);
        }
        final byte[] utf = all.toString().getBytes("UTF-8");
        data.writeInt(utf.length);
        data.write(utf);
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The lines of table id as they stand. */
    public final String[] lines(final int id) throws IOException {
        final Vector table = (Vector) this.tables.get(new Integer(id));
        final String[] lines = new String[table.size()];
        table.copyInto(lines);
        return lines;
    }

    private static String unescape(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
