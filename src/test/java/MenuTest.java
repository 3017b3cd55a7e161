import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus: language picker and switch, main menu (cursor, soft keys, Continue only with
 * progress, the WAP-LINK item), pause menu, high scores, options, help and about scroll, exit,
 * saved state that survives a restart, with the rules they
 * rest on: the high-score table (recordScore, saveHighScores, loadHighScores), the level names
 * loadMenuLabels finds in Oscillator's text slots, and the layout of records 1, 2 and 3 of "RAW".
 */
public class MenuTest {
    private static final long[] DEFAULTS = {1200000, 1000000, 800000, 600000, 400000};
    private static final byte[] MAIN = {1, 2, 4, 3, 5, 6, 7};
    private Phone phone;

    @After
    public void end() {
        setAppProperty("WAP-LINK", null);
        if (phone != null) {
            phone.stop();
        }
    }

    /** Picker, labels, options, high-score ranking, all kept over a restart. */
    @Test
    public void languageOptionsAndHighScoresSurviveRestart() {
        phone = Phone.start();
        phone.await("phase", 4);
        assertEquals("no language stored on a first run", -1, Phone.record("RAW", 1)[0]);
        assertArrayEquals("five default high scores", DEFAULTS, scores(Phone.record("RAW", 2)));

        key(Phone.DOWN);
        assertEquals(1, phone.num("currentScreen.cursor"));
        key(Phone.FIRE);
        phone.await("phase", 7);
        assertEquals("language 1 stored in record 1 byte 0", 1, Phone.record("RAW", 1)[0]);
        assertEquals(1, phone.num("loadedLanguage"));
        assertEquals("Neues Spiel", label(1));
        String[] names = (String[]) phone.get("GameEngine.levelNames");
        assertEquals("level names from slots 0..6", 7, names.length);
        assertEquals("Erste Schritte", names[0]);
        assertEquals("Die Burg", names[6]);

        // Main menu without progress: no Continue; FIRE on the left soft key, Exit on the right.
        assertArrayEquals(MAIN, (byte[]) phone.get("currentScreen.mainItems"));
        Phone.until("main menu soft keys", () -> phone.num("currentScreen.leftKey") == 59
                && phone.num("currentScreen.rightKey") == 7);
        assertEquals("Wählen", label(59));
        assertEquals("Beenden", label(7));
        key(Phone.DOWN);
        assertEquals(1, phone.num("currentScreen.cursor"));
        key(Phone.UP);
        key(Phone.UP);
        assertEquals("the cursor wraps to the last item", MAIN.length - 1, phone.num("currentScreen.cursor"));
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(0);

        // Options: language row browses to language 0; vibration row stores setting 3.
        key(Phone.RIGHT);
        key(Phone.DOWN);
        key(Phone.RIGHT);
        assertEquals("vibration off stored in byte 3", 1, Phone.record("RAW", 1)[3]);
        assertEquals(1, ((byte[]) phone.get("MenuScreen.subIndices"))[1]);
        assertEquals("no test vibration when switched off", 0L, phone.get("GameEngine.vibrateUntil"));
        key(Phone.LEFT);
        assertEquals(0, Phone.record("RAW", 1)[3]);
        assertTrue("switching vibration on vibrates", ((Long) phone.get("GameEngine.vibrateUntil")).longValue() > 0);
        key(Phone.RIGHT);
        key(Phone.RIGHT_SOFT);
        awaitState(-1);
        assertEquals("language 0 stored on leaving the options", 0, Phone.record("RAW", 1)[0]);
        assertEquals("New game", label(1));
        assertEquals("First steps", ((String[]) phone.get("GameEngine.levelNames"))[0]);

        // High scores: the defaults, then the ranking of recordScore.
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(3);
        assertArrayEquals(DEFAULTS, (long[]) phone.get("highScores"));
        assertEquals(2, rank(900000));
        assertEquals("an equal score stays ahead", 2, rank(1000000));
        assertEquals(0, rank(5000000));
        assertEquals("too low", -1, rank(100));
        assertEquals(-1, phone.num("highScoreRank"));
        long[] table = {5000000, 1200000, 1000000, 1000000, 900000};
        assertArrayEquals(table, scores(Phone.record("RAW", 2)));
        key(Phone.RIGHT_SOFT);
        awaitState(-1);

        phone = phone.restart();
        phone.await("phase", 7);
        assertEquals("English kept", "New game", label(1));
        assertEquals("vibration off kept", 1, ((byte[]) phone.get("MenuScreen.subIndices"))[1]);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(3);
        assertArrayEquals("high scores kept", table, (long[]) phone.get("highScores"));
    }

    /**
     * The pause menu from the left soft key and from losing the screen; Resume, Options
     * (no language row during play), Restart, Main menu with confirmation.
     */
    @Test
    public void pauseMenu() {
        phone = Phone.start();
        phone.await("phase", 4);
        key(Phone.FIRE);
        phone.await("phase", 7);
        key(Phone.FIRE);
        phone.await("phase", 11);
        key(Phone.LEFT_SOFT);
        phone.await("phase", 9);

        pauseByKey();
        assertArrayEquals(new byte[] {8, 9, 4, 5, 10}, (byte[]) phone.get("currentScreen.mainItems"));
        Phone.until("pause soft keys", () -> phone.num("currentScreen.rightKey") == 8);
        assertEquals("Select", label(phone.num("currentScreen.leftKey")));
        assertEquals("Resume", label(8));
        key(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        assertNull(phone.get("currentScreen"));

        phone.pause();
        assertEquals("losing the screen pauses", 8, phone.num("phase"));
        phone.resume();
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(0);
        Phone.until("no language row during play", () -> phone.num("currentScreen.cursor") == 1);
        key(Phone.RIGHT_SOFT);
        awaitState(-1);
        key(Phone.UP);
        key(Phone.FIRE);
        Phone.until("restart", () -> phone.num("phase") == 9 && phone.get("currentScreen") == null);
        assertEquals(0, phone.num("stage"));
        assertTrue("the party is loaded again", ((short[]) phone.get("entityCounts"))[2] > 0);

        // Main menu asks first: No keeps the pause menu, Yes leaves the stage.
        pauseByKey();
        key(Phone.UP);
        key(Phone.FIRE);
        awaitState(5);
        assertEquals("Yes", label(phone.num("currentScreen.leftKey")));
        assertEquals("No", label(phone.num("currentScreen.rightKey")));
        key(Phone.RIGHT_SOFT);
        awaitState(-1);
        assertArrayEquals(new byte[] {8, 9, 4, 5, 10}, (byte[]) phone.get("currentScreen.mainItems"));
        key(Phone.FIRE);
        awaitState(5);
        key(Phone.LEFT_SOFT);
        Phone.until("main menu", () -> phone.get("currentScreen") != null
                && phone.num("currentScreen.menuMode") == 0);
        assertArrayEquals(MAIN, (byte[]) phone.get("currentScreen.mainItems"));
        assertEquals(0, ((short[]) phone.get("entityCounts"))[2]);
    }

    /** The WAP-LINK item, help and about scroll, exit asks, then the MIDlet ends. */
    @Test
    public void linkHelpAboutAndExit() {
        phone = Phone.start();
        setAppProperty("WAP-LINK", "example.com");
        phone.await("phase", 4);
        key(Phone.FIRE);
        phone.await("phase", 7);
        byte[] items = (byte[]) phone.get("currentScreen.mainItems");
        assertArrayEquals(new byte[] {1, 2, 57, 4, 3, 5, 6, 7}, items);

        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(21);
        assertEquals("No", label(phone.num("currentScreen.leftKey")));
        assertEquals("Yes", label(phone.num("currentScreen.rightKey")));
        key(Phone.LEFT_SOFT);
        awaitState(-1);

        // Help: a text that fits the screen stays put; a longer one scrolls to its end and back.
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(68);
        int visible = phone.num("GameScreen.height") - 2 * phone.num("MenuScreen.lineHeight");
        int height = phone.num("currentScreen.contentHeight");
        assertTrue("the help text fits this screen", height <= visible);
        phone.hold(Phone.DOWN, 500);
        assertEquals("a text that fits does not scroll", 0, phone.num("currentScreen.scrollY"));
        phone.set("currentScreen.contentHeight", Integer.valueOf(visible + 60));
        phone.hold(Phone.DOWN, 1500);
        assertEquals("scrolled to the end", 60, phone.num("currentScreen.scrollY"));
        phone.hold(Phone.UP, 1500);
        assertEquals("back at the top", 0, phone.num("currentScreen.scrollY"));
        key(Phone.RIGHT_SOFT);
        awaitState(-1);

        // About: the next item opens the wrapped about text.
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(66);
        assertTrue(((String[]) phone.get("currentScreen.infoLines")).length > 1);
        assertEquals("Back", label(phone.num("currentScreen.rightKey")));
        key(Phone.RIGHT_SOFT);
        awaitState(-1);

        // Exit: the item asks, No returns; the right soft key asks, Yes ends the MIDlet.
        key(Phone.DOWN);
        key(Phone.FIRE);
        awaitState(22);
        assertEquals("Yes", label(phone.num("currentScreen.leftKey")));
        key(Phone.RIGHT_SOFT);
        awaitState(-1);
        key(Phone.RIGHT_SOFT);
        awaitState(22);
        key(Phone.LEFT_SOFT);
        Phone.until("the MIDlet ended", () -> phone.ended());
    }

    /** Waits until the menu stands still (keys are dropped while it slides), then presses the key. */
    private void key(int k) {
        Phone.until("menu still", () -> phone.get("currentScreen") == null || phone.menuStill());
        phone.keys(k);
    }

    private void awaitState(int state) {
        Phone.until("menu state " + state, () -> phone.get("currentScreen") != null
                && phone.num("currentScreen.state") == state && phone.menuStill());
    }

    /** Opens the pause menu with the left soft key, skipping any message shown (which takes that key). */
    private void pauseByKey() {
        Phone.until("pause menu", () -> {
            if (phone.num("phase") == 8) {
                return true;
            }
            phone.keys(phone.get("messageLines") != null ? Phone.RIGHT_SOFT : Phone.LEFT_SOFT);
            return false;
        });
        awaitState(-1);
    }

    private String label(int i) {
        return ((String[]) phone.get("GameEngine.menuLabels"))[i];
    }

    private int rank(long score) {
        return ((Integer) phone.call("recordScore", Long.valueOf(score))).intValue();
    }

    /** Record 2: five scores of 4 big-endian bytes. */
    private static long[] scores(byte[] data) {
        long[] s = new long[data.length / 4];
        for (int i = 0; i < s.length; i++) {
            for (int b = 0; b < 4; b++) {
                s[i] = (s[i] << 8) | (data[i * 4 + b] & 0xFF);
            }
        }
        return s;
    }

    /** Sets (or with null removes) a JAD property of MicroEmulator, which MIDlet.getAppProperty reads. */
    private static void setAppProperty(String name, String value) {
        Object emulator = MIDletBridge.getMicroEmulator();
        if (emulator == null) {
            return;
        }
        try {
            Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            Attributes a = ((Manifest) jad.get(emulator)).getMainAttributes();
            if (value == null) {
                a.remove(new Attributes.Name(name));
            } else {
                a.putValue(name, value);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
