import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers: the records of the record store "RAW", the texts of a language, random numbers
 * and the sine and cosine of the angle at which items are thrown.
 * <p>
 * The texts of the language with index n in "/li" are the UTF-8 resource "/t" + n. A line starting
 * with '@' opens a section, '#' starts a comment line, and empty lines are skipped:
 * "@labels" holds lines "index text" for menuLabels, "@about" and "@help" hold the lines of title
 * and subtitle (joined with the forced break '|'), "@names" the speaker names (menuNames), and
 * "@slot k" the lines of text slot k (textLines).
 */
public final class Oscillator {

    private static final Random rnd = new Random();

    /**
     * Reads a record of the store "RAW".
     *
     * @return the record's bytes, or null when the store or the record does not exist
     */
    public static byte[] readRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RAW", false);
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes a record of the store "RAW", creating the store and any missing records before it.
     */
    public static void writeRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RAW", true);
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the texts the whole language uses: menuLabels, title (about), subtitle (help) and
     * menuNames.
     */
    public static void loadLanguageTexts(int language) {
        String[] lines = section(language, "labels");
        int size = 0;
        for (int i = 0; i < lines.length; i++) {
            size = Math.max(size, Integer.parseInt(lines[i].substring(0, lines[i].indexOf(' '))) + 1);
        }
        GameEngine.menuLabels = new String[size];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            GameEngine.menuLabels[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
        }
        GameEngine.title = join(section(language, "about"));
        GameEngine.subtitle = join(section(language, "help"));
        GameEngine.menuNames = section(language, "names");
    }

    /**
     * Loads the lines of a text slot into textLines: slots 0 to 6 the stages, 7 the ending, 8 to
     * 10 the epilogues. A slot that does not exist leaves textLines null.
     */
    public static void loadTextSlot(int language, byte slot) {
        GameEngine.textLines = section(language, "slot " + slot);
    }

    /**
     * @return a number from 0 to n - 1, or 0 when n is not positive
     */
    public static int random(int n) {
        return n > 0 ? rnd.nextInt(n) : 0;
    }

    /**
     * @return the sine of the throwing angle, 45 degrees, with 1024 for 1.0
     */
    public static int sin() {
        return 724;
    }

    /**
     * @return the cosine of the throwing angle, 45 degrees, with 1024 for 1.0
     */
    public static int cos() {
        return 724;
    }

    /**
     * @return the lines of section "@name" of the language's text resource, or null if it has no
     *         such section
     */
    private static String[] section(int language, String name) {
        String text;
        try {
            InputStream in = Oscillator.class.getResourceAsStream("/t" + language);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        Vector lines = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                if (lines != null) {
                    break;
                }
                if (line.substring(1).equals(name)) {
                    lines = new Vector();
                }
            } else if (lines != null) {
                lines.addElement(line);
            }
        }
        if (lines == null) {
            return null;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String join(String[] lines) {
        String s = lines[0];
        for (int i = 1; i < lines.length; i++) {
            s += "|" + lines[i];
        }
        return s;
    }
}
