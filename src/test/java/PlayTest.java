import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Play and messages: the real stages /m2, /m3, /m4 and /m7, picked from Select level, with the
 * keys: walking, crouching, switching with * and following; the abilities of modes 0 to 4; a fall
 * that fails the stage and a retry from the checkpoint; a Hero noticing and striking the party;
 * the ladder chain; trigger messages with a speaker, pages and timed notes; the choice; the exit
 * and its cutscene. The enemies on those stages (and on /m1), set going through their own fields as
 * their map records do: a Hero patrols, notices the party and backs off, and falls to its shots; a
 * Player turns at a wall, charges at a roar (mode 5) and, shot, fails the stage. Mode 0 grabs,
 * carries and lets go of a box; the HUD paints; a combo (subtype 13) fires its item after 1500 ms.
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
        Phone.until("menu still", () -> phone.menuStill());
        for (int i = 0; i < 10 && phone.num("currentScreen.cursor") < row; i++) {
            phone.keys(Phone.DOWN);
        }
        assertEquals(row, phone.num("currentScreen.cursor"));
        phone.keys(Phone.FIRE);
    }

    private Object member(int group, int i) {
        return ((Object[][]) phone.get("entities"))[group][i];
    }

    /** Presses FIRE until the message lines are gone. */
    private void dismiss() {
        Phone.until("the messages go", () -> {
            if (phone.get("messageLines") != null) {
                phone.keys(Phone.FIRE);
            }
            return phone.get("messageLines") == null;
        });
    }

    /** The first item of group 0 of this type (and collectible subtype, unless -1). */
    private Object find(int type, int subtype) {
        Object[] items = ((Object[][]) phone.get("entities"))[0];
        for (int i = 0; i < count(0); i++) {
            if (Phone.num(items[i], "type") == type && (subtype < 0 || Phone.num(items[i], "subtype") == subtype)) {
                return items[i];
            }
        }
        return null;
    }

    private int count(int group) {
        return ((short[]) phone.get("entityCounts"))[group];
    }

    /** Calls the object's method of this name and argument count. */
    private static Object invoke(Object o, String name, Object... args) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Facing bits: 1 left, 2 right. */
    private static void face(Object actor, boolean left) {
        Phone.set(actor, "stateBits", (Phone.num(actor, "stateBits") & ~3) | (left ? 1 : 2));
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

    /**
     * The ground under stacked sprites; walk, follow, crouch, switch; a checkpoint's timed note;
     * mode 4 lights a bomb that fells the party; retry.
     */
    @Test
    public void partyFallsAndRetryRestoresCheckpoint() {
        play(3, 4);
        Object lead = member(2, 0), other = member(2, 1), bomb = member(0, 1);
        // The monster and the bomb, listed in that order, stacked out of view under the healing
        // item: the ground under the item is the top of the nearer one, the monster.
        Object monster = member(0, 0), healing = find(15, -1);
        Object[] moved = {monster, bomb, healing};
        int[][] home = new int[3][];
        int[] y = {240, 270, 200};
        for (int k = 0; k < 3; k++) {
            home[k] = new int[] {Phone.num(moved[k], "posX"), Phone.num(moved[k], "posY")};
            Phone.set(moved[k], "posX", (short) 400);
            Phone.set(moved[k], "posY", (short) y[k]);
        }
        int top = 240 + (byte) ((Integer) invoke(monster, "getCurrentData") >> 16);
        assertEquals("the ground is the nearer top", top - 1, ((Number) phone.call("groundY", healing)).intValue());
        for (int k = 0; k < 3; k++) {
            Phone.set(moved[k], "posX", (short) home[k][0]);
            Phone.set(moved[k], "posY", (short) home[k][1]);
        }
        int otherX = Phone.num(other, "posX");
        holdUntil('6', "the leader walks right", () -> Phone.num(lead, "posX") > 200);
        Phone.until("the other follows behind", () -> Phone.num(other, "posX") > otherX + 40 && Phone.num(other, "posX") < Phone.num(lead, "posX"));
        phone.press('8');
        Phone.until("the leader crouches while 8 is held", () -> (Phone.num(lead, "stateBits") & 256) != 0);
        phone.release('8');
        Phone.until("and stands up on release", () -> (Phone.num(lead, "stateBits") & 256) == 0);

        phone.keys('*');
        assertEquals("* selects the other member", 1, phone.num("selectedIndex"));
        assertSame(other, phone.get("focusEntity"));
        holdUntil('6', "the checkpoint zone saves", () -> phone.num("stateSaved") == 1);
        int savedX = Phone.num(other, "posX");
        assertNotNull("its note shows", phone.get("messageLines"));
        Phone.sleep(4000);
        assertNotNull("a timed note stays 5 s", phone.get("messageLines"));
        Phone.until("and then goes by itself", () -> phone.get("messageLines") == null);

        // Mode 4 lights the bomb behind the party; with 1 health left, its blast fells both.
        holdUntil('4', "mode 4 reaches the bomb", () -> Phone.num(other, "hasTarget") == 1);
        Phone.set(lead, "health", (short) 1);
        Phone.set(other, "health", (short) 1);
        phone.keys('5');
        assertNotNull("the bomb's fuse is lit", Phone.get(bomb, "slots"));
        Phone.until("both fall", () -> Phone.num(lead, "dead") == 1 && Phone.num(other, "dead") == 1);
        phone.await("phase", 10);
        assertEquals(0, phone.num("showingResult"));
        Phone.until("result screen still", () -> phone.menuStill());
        phone.keys(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        Object back = member(2, 1);
        assertEquals("retry restores the checkpoint", savedX, Phone.num(back, "posX"), 12);
        assertEquals(60, Phone.num(back, "health"));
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
        holdUntil('6', "Rex reaches the guard", () -> Phone.num(rex, "posX") >= Phone.num(guard, "posX") - 20);
        phone.keys('5');
        Phone.until("the capture counts", () -> ((byte[]) phone.get("counters"))[3] == 1);
        assertEquals("the captured guard is out", 1, Phone.num(guard, "stuck") | Phone.num(guard, "dead"));

        // Mode 1 throws a coin.
        phone.keys('*');
        phone.set("coinsCollected", (byte) 1);
        phone.keys('5');
        assertEquals("a throw costs the coin", 0, phone.num("coinsCollected"));
        Object[] items = ((Object[][]) phone.get("entities"))[0];
        boolean thrown = false;
        for (int i = 0; i < count(0); i++) {
            thrown |= Phone.num(items[i], "type") == 17;
        }
        assertTrue("the coin flies", thrown);

        // The other guard, put facing the party close by and made bold, notices it and strikes.
        Phone.set(other, "weight", (byte) 20);
        Phone.set(other, "posX", (short) (Phone.num(mate, "posX") + 24));
        Phone.set(other, "stateBits", (Phone.num(other, "stateBits") & ~2) | 1);
        Phone.until("a Hero's shot hits a party member", () -> Phone.num(rex, "health") < 60 || Phone.num(mate, "health") < 60);
        assertEquals(0, phone.num("errorCount"));
    }

    /** Mode 2 shoots with a gem; a ladder chain carries the party up; the exit plays its cutscene. */
    @Test
    public void shotLadderChainAndExitCutscene() {
        play(2, 3);
        dismiss();
        Object mina = member(2, 0), mate = member(2, 1);
        holdUntil('6', "Mina picks up a gem", () -> phone.num("gemsCollected") == 1);
        phone.keys('3');
        assertEquals("a shot costs the gem", 0, phone.num("gemsCollected"));
        assertEquals("and flies in group 5", 1, count(5));
        holdUntil('6', "to the ladder", () -> Phone.num(mina, "posX") >= 31 * 12);
        Phone.until("the other member catches up", () -> Phone.num(mate, "posX") > 31 * 12 - 40);
        phone.keys('2');
        Phone.until("the chain carries both up to the platform (y 240)",
                () -> Phone.num(mina, "posY") == 240 && Phone.num(mate, "posY") == 240);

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
        dismiss();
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

    /** Stage 2: a Hero set walking as a walking record starts it patrols, notices the party, is shot dead and removed. */
    @Test
    public void heroPatrolsNoticesAndFallsToShots() {
        play(1, 2);
        dismiss();
        Object rex = member(2, 0), mate = member(2, 1), guard = member(1, 0);
        // Hero.readState for startFlag 0: walking, walk action 0.
        Phone.set(guard, "posX", (short) (Phone.num(mate, "posX") + 50));
        face(guard, false);
        Phone.set(guard, "startFlag", (byte) 0);
        Phone.set(guard, "walking", Boolean.TRUE);
        invoke(guard, "applyAction", (byte) 0);
        int x0 = Phone.num(guard, "posX");
        Phone.until("the guard patrols away from the party", () -> Phone.num(guard, "posX") > x0 + 20);
        assertEquals(1, Phone.num(guard, "mode"));
        face(guard, true);
        Phone.until("turned to the party, it notices it and, outnumbered, backs off or flees",
                () -> Phone.num(guard, "mode") == 4 || Phone.num(guard, "mode") == 6);

        // Rex gets a gun (mode 2 shares mode 3's sprite set) and shoots it down: 30 health, 4 a
        // shot. At 90 px the shot's box (6 px a frame from 8 px ahead) first touches the guard's edge.
        Phone.set(rex, "mode", (byte) 2);
        phone.set("gemsCollected", (byte) 20);
        Phone.set(guard, "posX", (short) (Phone.num(rex, "posX") + 90));
        face(guard, true);
        Phone.until("the shots fell the guard", () -> {
            phone.keys('3');
            Phone.sleep(300);
            return Phone.num(guard, "dead") == 1;
        });
        assertEquals(0, Phone.num(guard, "health"));
        assertEquals("a kill by the party counts in counters[0]", 1, ((byte[]) phone.get("counters"))[0]);
        Phone.until("the fallen guard is removed", () -> count(1) == 1);
        assertEquals(0, phone.num("errorCount"));
    }

    /**
     * Stage 3: a Player patrols and turns at either wall and drops a far target item; an inactive
     * panel holds back 1 and 3; Mina, made a roarer (mode 5), roars: the member in front of her
     * cowers, the Player charges and its blast fells the party; after the retry a shot from Mina
     * kills the patrolling Player, which fails the stage.
     */
    @Test
    public void playerPatrolsChargesAtARoarAndDiesFromAShot() {
        play(2, 3);
        dismiss();
        Object mina = member(2, 0), mate = member(2, 1), guard = member(3, 0);
        // With the party and the view by the right wall, the Player turns there, and walking back
        // it lets go of a target item that is no longer beside it.
        int startX = Phone.num(guard, "posX"), minaX = Phone.num(mina, "posX"), mateX = Phone.num(mate, "posX");
        Phone.set(mina, "posX", (short) 400);
        Phone.set(mate, "posX", (short) 380);
        phone.set("cameraDirty", Boolean.TRUE);
        Phone.until("the view follows", () -> phone.num("cameraDirty") == 0);
        Phone.set(guard, "posX", (short) 420);
        patrol(guard, false);
        Phone.until("the Player walks to the right wall and turns", () -> (Phone.num(guard, "stateBits") & 1) != 0);
        int rightX = Phone.num(guard, "posX");
        Phone.set(guard, "targetItem", find(21, -1));
        Phone.until("it walks back", () -> Phone.num(guard, "posX") < rightX - 10);
        assertNull("the far target item is dropped", Phone.get(guard, "targetItem"));
        Phone.set(guard, "posX", (short) startX);
        Phone.set(mina, "posX", (short) minaX);
        Phone.set(mate, "posX", (short) mateX);
        phone.set("cameraDirty", Boolean.TRUE);
        Phone.until("the view follows back", () -> phone.num("cameraDirty") == 0);
        patrol(guard, true);
        Phone.until("the Player walks to the wall and turns", () -> (Phone.num(guard, "stateBits") & 2) != 0);
        int x0 = Phone.num(guard, "posX");
        // The walls end at x 12 and begin at x 468; the Player's box is centred on posX.
        assertEquals("it turns as close to the right wall as to the left, within a step", 12 + 468, x0 + rightX, 2);
        Phone.until("and walks on the other way", () -> Phone.num(guard, "posX") > x0 + 10);
        // A panel that is not active holds back every action, 1 and 3 as well.
        Object panel = find(21, -1);
        Phone.set(panel, "active", Boolean.FALSE);
        phone.set("selectedPanel", panel);
        phone.keys('1', '3');
        assertSame("an inactive panel holds back 1 and 3", panel, phone.get("selectedPanel"));
        phone.set("selectedPanel", null);
        Phone.set(mina, "mode", (byte) 5);
        Phone.set(mina, "health", (short) 1);
        Phone.set(mate, "health", (short) 1);
        Phone.set(mate, "posX", (short) (Phone.num(mina, "posX") - 20));
        phone.keys('1');
        assertEquals("the member in front of Mina (1 turns her left) cowers", 1, Phone.num(mate, "inactive"));
        assertEquals("the Player in her sight charges", 1, Phone.num(guard, "inSpecial"));
        Phone.until("its blast fells the party", () -> Phone.num(mina, "dead") == 1 && Phone.num(mate, "dead") == 1);
        assertEquals("and it is gone", 0, count(3));
        phone.await("phase", 10);
        Phone.until("result screen still", () -> phone.menuStill());
        phone.keys(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        dismiss();

        Object mina2 = member(2, 0), guard2 = member(3, 0);
        patrol(guard2, false);
        Phone.until("the Player walks past Mina", () -> Phone.num(guard2, "posX") > Phone.num(mina2, "posX") + 30);
        phone.set("gemsCollected", (byte) 1);
        phone.keys('3');
        Phone.until("Mina's shot kills it", () -> Phone.num(guard2, "dead") == 1);
        assertTrue("the camera turns to it", guard2 == phone.get("focusEntity"));
        phone.await("phase", 10);
        assertEquals("killing a Player fails the stage", 0, phone.num("showingResult"));
        assertEquals(0, phone.num("errorCount"));
    }

    /** Player.readState for mode 1: walking, animation 0. */
    private static void patrol(Object player, boolean left) {
        face(player, left);
        Phone.set(player, "mode", (byte) 1);
        Phone.set(player, "walking", Boolean.TRUE);
        invoke(player, "startAnimation", 0);
    }

    /** Stage 0: mode 0 grabs the box behind, carries it and lets go; the HUD paints; a combo fires its item. */
    @Test
    public void grabCarryHudAndCombo() {
        play(0, 0);
        dismiss();
        Object lead = member(2, 0);
        Object box = find(1, -1), zone = find(21, 0), win = find(21, 12);
        assertNotNull(box);
        assertEquals(0, Phone.num(lead, "mode"));
        Phone.until("the tutorial's walk hints go", () -> {
            if (phone.get("messageLines") != null) {
                phone.keys(Phone.FIRE);
            }
            return phone.num("suppressInput") == 0 && phone.num("messageState") > 101 && phone.get("messageLines") == null;
        });
        holdUntil('4', "walking into the box grabs it", () -> Phone.get(lead, "held") == box);
        int bx = Phone.num(box, "posX");
        holdUntil('6', "the box comes along to the zone that opens every key",
                () -> Phone.num(box, "posX") > bx + 24 && phone.num("keyMask") == 0);
        dismiss();
        assertTrue("still held", Phone.get(lead, "held") == box);
        phone.keys('5');
        Phone.until("5 lets go", () -> Phone.get(lead, "held") == null);
        int left = Phone.num(box, "posX");
        holdUntil('6', "walking on", () -> Phone.num(lead, "posX") > left + 40);
        assertEquals("the box stays", left, Phone.num(box, "posX"));
        assertTrue("the HUD has painted", phone.num("GameScreen.width") > 0);
        assertEquals(0, phone.num("errorCount"));

        // The "climb the ladder" zone made a combo whose one item is the win zone.
        Phone.set(zone, "subtype", (byte) 13);
        Vector branch = new Vector();
        branch.addElement(win);
        Phone.set(zone, "items", branch);
        Phone.until("to the combo zone", () -> {
            if (phone.get("messageLines") != null) {
                phone.keys(Phone.FIRE);
            }
            phone.hold('6', 200);
            return phone.num("comboActive") == 1;
        });
        long start = System.currentTimeMillis();
        Phone.until("1500 ms later the combo fires its item: the stage is won", () -> phone.num("victoryFlag") == 1);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Phone.until("won", () -> phone.num("phase") != 9 || phone.num("wonFlag") == 1);
        assertEquals(0, phone.num("errorCount"));
    }
}
