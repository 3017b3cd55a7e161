import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 7 and 8: playing the real stages /m2, /m3, /m4 and /m7, picked from Select level, with the
 * keys: walking, crouching, switching with * and following; the abilities of modes 0 to 4; a fall
 * that fails the stage and a retry from the checkpoint; a Hero noticing and striking the party;
 * the ladder chain; trigger messages with a speaker, pages and timed notes; the choice; the exit
 * and its cutscene.
 */
public class PlayTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts the MIDlet and plays the stage at this place of the Select level list (0, 2, 3, 4, 5, 6, 7). */
    private void play(int index, int stage) {
        phone = Phone.start();
        phone.await("phase", 4);
        Phone.sleep(800);
        phone.keys(Phone.LEFT_SOFT);
        phone.await("phase", 7);
        // As if every stage were unlocked: the list of Select level holds 103..109.
        phone.set("currentScreen.levelItems", new byte[] {103, 104, 105, 106, 107, 108, 109});
        pick(1);
        Phone.until("level list", () -> phone.num("currentScreen.state") == 10);
        pick(index);
        phone.await("phase", 11);
        assertEquals(stage, phone.num("stage"));
        Phone.sleep(500);
        phone.keys(Phone.LEFT_SOFT);
        phone.await("phase", 9);
    }

    /** Moves the menu cursor down to the row once the menu stands still, and opens it. */
    private void pick(int row) {
        Phone.until("menu still", () -> phone.num("currentScreen.slideState") == 2);
        for (int i = 0; i < 10 && phone.num("currentScreen.cursor") < row; i++) {
            phone.keys(Phone.DOWN);
        }
        assertEquals(row, phone.num("currentScreen.cursor"));
        phone.keys(Phone.FIRE);
    }

    private Object member(int group, int i) {
        return ((Object[][]) phone.get("entities"))[group][i];
    }

    private static Object get(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int num(Object o, String name) {
        Object v = get(o, name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    private static void put(Object o, String name, Object value) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Holds a key until the condition holds. */
    private void holdUntil(int key, String message, BooleanSupplier condition) {
        phone.press(key);
        try {
            Phone.until(message, condition);
        } finally {
            phone.release(key);
            Phone.sleep(100);
        }
    }

    /** Walk, follow, crouch, switch; a checkpoint's timed note; mode 4 lights a bomb that fells the party; retry. */
    @Test
    public void partyFallsAndRetryRestoresCheckpoint() {
        play(3, 4);
        Object lead = member(2, 0), other = member(2, 1), bomb = member(0, 1);
        int otherX = num(other, "posX");
        holdUntil('6', "the leader walks right", () -> num(lead, "posX") > 200);
        Phone.until("the other follows behind", () -> num(other, "posX") > otherX + 40 && num(other, "posX") < num(lead, "posX"));
        phone.press('8');
        Phone.until("the leader crouches while 8 is held", () -> (num(lead, "stateBits") & 256) != 0);
        phone.release('8');
        Phone.until("and stands up on release", () -> (num(lead, "stateBits") & 256) == 0);

        phone.keys('*');
        assertEquals("* selects the other member", 1, phone.num("selectedIndex"));
        assertSame(other, phone.get("focusEntity"));
        holdUntil('6', "the checkpoint zone saves", () -> phone.num("stateSaved") == 1);
        int savedX = num(other, "posX");
        assertNotNull("its note shows", phone.get("messageLines"));
        Phone.sleep(4000);
        assertNotNull("a timed note stays 5 s", phone.get("messageLines"));
        Phone.until("and then goes by itself", () -> phone.get("messageLines") == null);

        // Mode 4 lights the bomb behind the party; with 1 health left, its blast fells both.
        holdUntil('4', "mode 4 reaches the bomb", () -> num(other, "hasTarget") == 1);
        put(lead, "health", (short) 1);
        put(other, "health", (short) 1);
        phone.keys('5');
        assertNotNull("the bomb's fuse is lit", get(bomb, "slots"));
        Phone.until("both fall", () -> num(lead, "dead") == 1 && num(other, "dead") == 1);
        phone.await("phase", 10);
        assertEquals(0, phone.num("showingResult"));
        Phone.until("result screen still", () -> phone.num("currentScreen.slideState") == 2);
        phone.keys(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        Object back = member(2, 1);
        assertEquals("retry restores the checkpoint", savedX, num(back, "posX"), 12);
        assertEquals(60, num(back, "health"));
        assertEquals(0, phone.num("errorCount"));
    }

    /** A speaker's message turns pages with both keys; mode 3 captures, mode 1 throws; a Hero strikes. */
    @Test
    public void messagePagesCaptureThrowAndHeroStrike() {
        play(1, 2);
        String[] lines = (String[]) phone.get("messageLines");
        assertNotNull("the stage opens with a message", lines);
        String name = ((String[]) phone.get("GameEngine.menuNames"))[1];
        assertTrue("with its speaker's name", lines[0].startsWith(name + ":"));
        assertNotNull("and portrait", phone.get("textSprite"));
        int pages = phone.num("pageCount");
        phone.keys(Phone.LEFT_SOFT);
        for (int p = 1; p < pages; p++) {
            assertEquals(p, phone.num("pageIndex"));
            phone.keys(Phone.FIRE);
        }
        Phone.until("dismissed", () -> phone.get("messageLines") == null);
        Object rex = member(2, 0), mate = member(2, 1), guard = member(1, 0), other = member(1, 1);
        holdUntil('6', "Rex reaches the guard", () -> num(rex, "posX") >= num(guard, "posX") - 20);
        phone.keys('5');
        Phone.until("the capture counts", () -> ((byte[]) phone.get("counters"))[3] == 1);
        assertEquals("the captured guard is out", 1, num(guard, "stuck") | num(guard, "dead"));

        // Mode 1 throws a coin.
        phone.keys('*');
        phone.set("coinsCollected", (byte) 1);
        phone.keys('5');
        assertEquals("a throw costs the coin", 0, phone.num("coinsCollected"));
        Object[] items = ((Object[][]) phone.get("entities"))[0];
        boolean thrown = false;
        for (int i = 0; i < ((short[]) phone.get("entityCounts"))[0]; i++) {
            thrown |= num(items[i], "type") == 17;
        }
        assertTrue("the coin flies", thrown);

        // The other guard, put facing the party close by and made bold, notices it and strikes.
        put(other, "weight", (byte) 20);
        put(other, "posX", (short) (num(mate, "posX") + 24));
        put(other, "stateBits", (num(other, "stateBits") & ~2) | 1);
        Phone.until("a Hero's shot hits a party member", () -> num(rex, "health") < 60 || num(mate, "health") < 60);
        assertEquals(0, phone.num("errorCount"));
    }

    /** Mode 2 shoots with a gem; a ladder chain carries the party up; the exit plays its cutscene. */
    @Test
    public void shotLadderChainAndExitCutscene() {
        play(2, 3);
        Phone.until("the opening message goes", () -> {
            phone.keys(Phone.FIRE);
            return phone.get("messageLines") == null;
        });
        Object mina = member(2, 0), mate = member(2, 1);
        holdUntil('6', "Mina picks up a gem", () -> phone.num("gemsCollected") == 1);
        phone.keys('3');
        assertEquals("a shot costs the gem", 0, phone.num("gemsCollected"));
        assertEquals("and flies in group 5", 1, ((short[]) phone.get("entityCounts"))[5]);
        holdUntil('6', "to the ladder", () -> num(mina, "posX") >= 31 * 12);
        Phone.until("the other member catches up", () -> num(mate, "posX") > 31 * 12 - 40);
        phone.keys('2');
        Phone.until("the chain carries both up to the platform (y 240)",
                () -> num(mina, "posY") == 240 && num(mate, "posY") == 240);

        phone.keys('7', '8', '5', '3', '2');
        phone.await("phase", 12);
        assertNotNull("the exit's cutscene", phone.get("cutsceneImage"));
        Phone.until("with its message", () -> phone.get("messageLines") != null);
        phone.keys(Phone.FIRE);
        phone.await("phase", 10);
        assertEquals(1, phone.num("showingResult"));
        assertEquals(0, phone.num("errorCount"));
    }

    /** The timer, and the choice: the left soft key answers yes and its branch speaks. */
    @Test
    public void choiceBranches() {
        play(6, 7);
        Phone.until("dismissed", () -> { phone.keys(Phone.FIRE); return phone.get("messageLines") == null; });
        assertEquals(150, phone.num("ammo"));
        holdUntil('6', "the question", () -> phone.num("lockedFlag") == 1);
        assertNotNull("the question shows", phone.get("messageLines"));
        phone.keys(Phone.LEFT_SOFT);
        assertEquals("the left soft key answers yes", 1, phone.num("hasWon"));
        String[] texts = (String[]) phone.get("GameEngine.textLines");
        String name = ((String[]) phone.get("GameEngine.menuNames"))[1];
        assertEquals("the yes branch speaks", name + ": " + texts[4], String.join(" ", (String[]) phone.get("messageLines")));
        assertEquals(0, phone.num("lockedFlag"));
        assertEquals(0, phone.num("errorCount"));
    }
}
