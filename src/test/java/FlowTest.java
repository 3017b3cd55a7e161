import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import org.junit.After;
import org.junit.Test;

/**
 * The game flow around a stage: new game, continue, select level, failure and retry, results and
 * the cutscene, the ending, and the cheat; the run loop's win
 * and fail rules (playerState 0..5), updateScore's bonuses and medals, the checkpoint on retry;
 * and that a map's sprites land in the class and group their type implies.
 */
public class FlowTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** New game: with saved progress New game asks first; then the intro and stage 0 with its opening message. */
    @Test
    public void newGameAsksToOverwriteProgressThenPlaysStageZero() throws Exception {
        toMainMenu();
        phone.call("writeSaveByte", (byte) 4, (byte) 3);
        mainMenuAgain();
        assertEquals("Continue listed first", 0, ((byte[]) phone.get("currentScreen.mainItems"))[0]);
        menuKey(Phone.DOWN);
        menuKey(Phone.FIRE);
        Phone.until("overwrite prompt (state 19)", () -> screen("state") == 19);
        assertEquals("stage not started before the answer", 7, phone.num("phase"));
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 11);
        assertEquals(3, phone.num("currentScreen.menuMode"));
        assertEquals(0, phone.num("stage"));
        assertEquals("progress reset", 0, phone.call("GameEngine.readSaveByte", (byte) 4));
        assertEquals("total reset", 0L, savedTotal());
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 9);
        assertEquals(0, phone.num("stage"));
        Phone.until("opening message", () -> phone.get("messageLines") != null);
        String[] lines = (String[]) phone.get("messageLines");
        String speaker = ((String[]) phone.get("GameEngine.menuNames"))[1];
        assertTrue(lines[0], lines[0].startsWith(speaker + ":"));
        assertEquals(1, phone.num("suppressInput"));
        dismissMessages();
        assertEquals("sequence goes on", 102, phone.num("messageState"));
    }

    /**
     * The cheat: 7 8 5 3 2 wins stage 0 (which leads straight into stage 1), a partial sequence does
     * nothing, and a won stage 1 saves progress and total. After a restart Continue opens
     * the stage after the saved one with the saved total.
     */
    @Test
    public void cheatWinsStagesThenContinueResumesAfterSavedStage() throws Exception {
        toMainMenu();
        menuKey(Phone.FIRE); // New game, no progress: no prompt
        play();
        Phone.until("opening message", () -> phone.get("messageLines") != null);
        dismissMessages();
        cheat();
        phone.await("stage", 1);
        assertEquals("stage 0 won into stage 1", 9, phone.num("phase"));
        dismissMessages();
        phone.keys('7', '8', '5', '3');
        Phone.sleep(300);
        assertEquals("partial sequence", 9, phone.num("phase"));
        phone.keys('2');
        expectEnd(true);
        long total = phone.num("totalScore");
        assertTrue(total > 0);
        assertEquals(total, savedTotal());
        assertEquals("stage 1 cleared", 1, phone.call("GameEngine.readSaveByte", (byte) 4));

        phone = phone.restart();
        phone.await("phase", 7);
        assertEquals("Continue listed", 0, ((byte[]) phone.get("currentScreen.mainItems"))[0]);
        menuKey(Phone.FIRE);
        phone.await("phase", 11);
        assertEquals(2, phone.num("stage"));
        assertEquals(total, ((Long) phone.get("totalScore")).longValue());
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 9);
        assertEquals(2, phone.num("stage"));
    }

    /**
     * Select level: the list names the stages and starts the picked one; winning it saves no progress
     * and returns to the main menu. Its exit trigger first plays the cutscene (phase 12).
     */
    @Test
    public void selectLevelStartsPickedStageWithoutSavingProgress() throws Exception {
        toMainMenu();
        phone.call("writeSaveByte", (byte) 5, (byte) 1); // completed once: every stage listed
        mainMenuAgain();
        menuKey(Phone.DOWN);
        menuKey(Phone.FIRE);
        Phone.until("level list (state 10)", () -> screen("state") == 10);
        byte[] items = (byte[]) phone.get("currentScreen.levelItems");
        assertArrayEquals(new byte[] {103, 104, 105, 106, 107, 108}, items);
        String[] names = (String[]) phone.get("GameEngine.levelNames");
        for (int i = 0; i < items.length; i++) {
            assertTrue("name " + i, names[i] != null && names[i].trim().length() > 0);
        }
        menuKey(Phone.DOWN);
        menuKey(Phone.DOWN);
        menuKey(Phone.FIRE);
        phone.await("phase", 11);
        assertEquals(3, phone.num("stage"));
        assertEquals("intro names the stage", names[2], ((String[]) phone.get("GameEngine.textLines"))[1]);
        play();
        assertEquals(3, phone.num("stage"));
        dismissMessages();
        cheat();
        phone.await("phase", 12);
        assertNotNull("cutscene picture", phone.get("cutsceneImage"));
        Phone.until("cutscene message", () -> phone.get("messageLines") != null);
        for (int i = 0; i < 20 && phone.num("phase") == 12; i++) {
            phone.keys(Phone.RIGHT_SOFT);
        }
        expectEnd(true);
        assertEquals("no progress saved", 0, phone.call("GameEngine.readSaveByte", (byte) 4));
        menuKey(Phone.LEFT_SOFT);
        Phone.until("main menu", () -> screen("menuMode") == 0 && screen("state") == -1);
    }

    /** Failure and the checkpoint: retry restarts the stage, or resumes the checkpoint once one was saved; or quit to the menu. */
    @Test
    public void failureOffersRetryFromCheckpointOrMainMenu() throws Exception {
        toMainMenu();
        continueAt(4, 0);
        Object hero = selected();
        int startX = Phone.num(hero, "posX");
        Phone.set(hero, "posX", (short) (startX + 40));
        fail();
        assertEquals(10, phone.num("currentScreen.leftKey"));
        assertEquals(18, phone.num("currentScreen.rightKey"));
        menuKey(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        assertEquals("no checkpoint: from the start", startX, Phone.num(selected(), "posX"));

        Object checkpoint = null;
        for (Object s : group(0)) {
            if (Phone.num(s, "type") == 21 && Phone.num(s, "subtype") == 1) {
                checkpoint = s;
            }
        }
        assertNotNull("stage 4 has a checkpoint", checkpoint);
        hero = selected();
        Phone.set(hero, "posX", (short) (Phone.num(checkpoint, "posX") - 12));
        phone.press(Phone.RIGHT); // walks into the checkpoint's zone
        Phone.until("checkpoint saved", () -> phone.num("stateSaved") == 1);
        phone.release(Phone.RIGHT);
        Phone.sleep(300);
        int savedX = -1;
        for (short[] slot : (short[][]) phone.get("pendingSlots")) {
            if (slot != null && slot[0] == Phone.num(hero, "uid")) {
                savedX = slot[1];
            }
        }
        assertTrue("saved where the zone begins", savedX > startX + 100);
        dismissMessages();
        Phone.set(hero, "posX", (short) (Phone.num(hero, "posX") + 60));
        fail();
        menuKey(Phone.RIGHT_SOFT);
        phone.await("phase", 9);
        assertEquals("from the checkpoint", savedX, Phone.num(selected(), "posX"));

        fail();
        menuKey(Phone.LEFT_SOFT);
        Phone.until("quit prompt", () -> screen("state") == 5);
        menuKey(Phone.LEFT_SOFT);
        Phone.until("main menu", () -> screen("menuMode") == 0);
    }

    /**
     * Results and updateScore: the bonuses follow the tallies and the party's health, the medals
     * the ratios; the total adds up and is saved with the progress; the next stage's intro follows.
     */
    @Test
    public void wonStageScoresBonusesAndMedalsThenNextIntro() throws Exception {
        toMainMenu();
        continueAt(4, 100000);
        Object[] party = group(2);
        assertEquals(2, party.length);
        for (Object c : party) {
            Phone.set(c, "maxHealth", (short) 60);
            Phone.set(c, "health", (short) 60);
        }
        Phone.set(party[0], "health", (short) 42); // 18 of 120 lost: 15 %, two stars
        byte[] counters = (byte[]) phone.get("counters");
        counters[0] = 2;
        counters[2] = 1;
        counters[3] = 4; // 4 of 7: 57 %, rating 2
        phone.set("wonFlag", true);
        expectEnd(true);
        assertEquals(40000L, phone.get("timeBonus"));
        assertEquals(10000L, phone.get("coinBonus"));
        assertEquals(50000L + 42 * 5000 + 50000 + 60 * 5000, phone.get("distanceBonus"));
        assertEquals(100000L + 40000 + 10000 + 610000, phone.get("totalScore"));
        assertEquals(760000L, savedTotal());
        assertEquals(2, phone.num("rating"));
        assertEquals(2, phone.num("stars"));
        assertEquals(2, phone.num("silverCount"));
        assertEquals(0, phone.num("goldCount") + phone.num("bronzeCount"));
        assertEquals("stage 4 cleared", 4, phone.call("GameEngine.readSaveByte", (byte) 4));
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 11);
        assertEquals(5, phone.num("stage"));
        assertEquals(3, phone.num("currentScreen.menuMode"));
    }

    /** The run loop's end rules, playerState 0..5, and what holds them back. */
    @Test
    public void stageEndsByItsRule() throws Exception {
        toMainMenu();
        continueAt(4, 0);
        // 3: wonFlag wins, but not while input is suppressed.
        rule(-1);
        phone.set("suppressInput", true);
        phone.set("wonFlag", true);
        rule(3);
        stillPlaying();
        phone.set("suppressInput", false);
        expectEnd(true);
        replay();
        // 4: the last target taken wins.
        rule(-1);
        phone.set("targetCount", (byte) 1);
        rule(4);
        stillPlaying();
        phone.set("targetCount", (byte) 0);
        expectEnd(true);
        replay();
        // 5: the goal with time left wins; time up fails.
        rule(-1);
        phone.set("ammo", (short) 5);
        rule(5);
        stillPlaying();
        phone.set("wonFlag", true);
        expectEnd(true);
        replay();
        rule(-1);
        phone.set("ammo", (short) 0);
        rule(5);
        expectEnd(false);
        replay();
        // 2: a requeue fails.
        rule(-1);
        phone.set("requeue", true);
        rule(2);
        expectEnd(false);
        replay();
        // 0 and 1 with no type-8 sprite left win at once.
        rule(0);
        expectEnd(true);
        replay();
        rule(1);
        expectEnd(true);
        replay();
        // A fallen creature (counters[4]) or an empty party fails under any rule.
        rule(3);
        ((byte[]) phone.get("counters"))[4] = 1;
        expectEnd(false);
        replay();
        ((short[]) phone.get("entityCounts"))[2] = 0;
        expectEnd(false);
    }

    /**
     * The ending: after stage 7 the ending text and image, the completion count, the epilogues, the
     * final score and the high-score table with the new entry.
     */
    @Test
    public void endingAfterLastStage() throws Exception {
        toMainMenu();
        continueAt(7, 500000);
        dismissMessages();
        cheat();
        expectEnd(true);
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 14);
        assertEquals(78, phone.num("currentScreen.state"));
        assertNotNull("ending image", phone.get("cutsceneImage"));
        assertTrue(((String[]) phone.get("GameEngine.textLines")).length > 0);
        assertEquals("completed once", 1, phone.call("GameEngine.readSaveByte", (byte) 5));
        for (int state = 15; state <= 17; state++) {
            menuKey(Phone.LEFT_SOFT);
            final int s = state;
            Phone.until("epilogue state " + s, () -> screen("state") == s);
            assertTrue(((String[]) phone.get("currentScreen.bodyLines")).length > 0);
        }
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 10);
        menuKey(Phone.LEFT_SOFT);
        Phone.until("final score (state 12)", () -> screen("state") == 12);
        assertEquals("progress cleared", 0, phone.call("GameEngine.readSaveByte", (byte) 4));
        long total = (Long) phone.get("totalScore");
        menuKey(Phone.LEFT_SOFT);
        Phone.until("high scores (state 18)", () -> screen("state") == 18);
        Phone.until("entry ranked", () -> phone.num("highScoreRank") >= 0);
        assertEquals(total, ((long[]) phone.get("highScores"))[phone.num("highScoreRank")]);
        byte[] table = Phone.record("RAW", 2);
        assertEquals("saved", total, ByteBuffer.wrap(table, 4 * phone.num("highScoreRank"), 4).getInt() & 0xFFFFFFFFL);
    }

    /** Each sprite of a map is found in the class and entity group its type implies. */
    @Test
    public void mapSpritesLandInTheirClassAndGroup() throws Exception {
        toMainMenu();
        BitSet types = new BitSet();
        for (int stage : new int[] {2, 3, 5, 6}) {
            phone.set("stage", (byte) stage);
            // The stage's texts, as its intro loads them (its triggers show them on load).
            phone.call("Oscillator.loadTextSlot", phone.num("loadedLanguage"), (byte) (stage - 1));
            phone.call("loadLevel", false);
            BitSet uids = new BitSet();
            for (int g = 0; g < 7; g++) {
                for (Object s : group(g)) {
                    int type = Phone.num(s, "type");
                    types.set(type);
                    uids.set(Phone.num(s, "uid"));
                    assertEquals("stage " + stage + " type " + type + " class", className(type), s.getClass().getName());
                    int want = type == 8 ? 1 : type == 0 ? 2 : type == 28 ? 3 : type == 23 ? 4
                            : "2 44 21 1 26 20 14 10 15 17 45".contains("" + type) ? 0 : 6;
                    assertEquals("stage " + stage + " type " + type + " group", want, g);
                }
            }
            java.util.Vector others = (java.util.Vector) phone.get("savedEntities");
            if (others != null) {
                for (Object s : others) {
                    assertEquals("Creature", s.getClass().getName());
                    uids.set(Phone.num(s, "uid"));
                }
                assertEquals("stage 5 keeps its mode-5 creature aside", 5, stage);
            }
            assertEquals("stage " + stage + ": every sprite placed", spriteCount(stage), uids.cardinality());
        }
        for (int type : new int[] {0, 2, 8, 14, 21, 28}) {
            assertTrue("type " + type + " seen", types.get(type));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String className(int type) {
        switch (type) {
        case 0: return "Creature";
        case 2: return "Monster";
        case 8: return "Hero";
        case 14: return "Ladder";
        case 21: return "Collectible";
        case 28: return "Player";
        default: return "Creature2";
        }
    }

    /** The sprite count of /m<stage>, read past the TileMap data as loadLevel does. */
    private static int spriteCount(int stage) throws Exception {
        DataInputStream in = new DataInputStream(FlowTest.class.getResourceAsStream("/m" + stage));
        in.readShort();
        in.skipBytes(in.readByte());
        int cols = in.readUnsignedByte(), rows = in.readUnsignedByte();
        in.skipBytes(3 + 3 * cols * rows);
        return in.readShort();
    }

    private void toMainMenu() {
        phone = Phone.start();
        phone.await("phase", 4);
        menuKey(Phone.FIRE);
        phone.await("phase", 7);
    }

    /** A main menu built afresh, as after a restart, so that it reflects the settings just written. */
    private void mainMenuAgain() throws Exception {
        phone.set("currentScreen", phone.type("MenuScreen").getConstructor(byte.class).newInstance((byte) 0));
    }

    /** Saved progress and total, then Continue (the path of the continue test) and the intro into play. */
    private void continueAt(int stage, long total) {
        phone.call("writeSaveByte", (byte) 4, (byte) (stage - 1));
        phone.call("Oscillator.writeRecord", 3, ByteBuffer.allocate(8).putLong(total).array());
        phone.call("setScreen", (byte) 0);
        play();
        assertEquals(stage, phone.num("stage"));
    }

    /** A number of the current menu screen, or -99 while there is none. */
    private int screen(String name) {
        try {
            return phone.num("currentScreen." + name);
        } catch (RuntimeException e) {
            return -99;
        }
    }

    private boolean still() {
        try {
            return phone.menuStill();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A key once the menu screen has slid in and takes input. */
    private void menuKey(int key) {
        Phone.until("menu screen ready", this::still);
        Phone.sleep(80);
        Phone.until("menu screen ready", this::still);
        phone.keys(key);
    }

    private void play() {
        phone.await("phase", 11);
        menuKey(Phone.LEFT_SOFT);
        phone.await("phase", 9);
    }

    private void dismissMessages() {
        for (int i = 0; i < 20 && phone.get("messageLines") != null; i++) {
            phone.keys(Phone.RIGHT_SOFT);
        }
        assertNull(phone.get("messageLines"));
    }

    private void cheat() {
        phone.keys('7', '8', '5', '3', '2');
    }

    private void rule(int state) {
        phone.set("playerState", (byte) state);
    }

    private void stillPlaying() {
        Phone.sleep(300);
        assertEquals("still playing", 9, phone.num("phase"));
    }

    private void fail() {
        ((byte[]) phone.get("counters"))[4] = 1;
        expectEnd(false);
    }

    private void expectEnd(boolean success) {
        phone.await("phase", 10);
        assertEquals(success ? 1 : 0, phone.num("showingResult"));
        assertEquals("result screen", 2, phone.num("currentScreen.menuMode"));
    }

    /** Restarts the stage (retry's command, whose keys the failure test covers). */
    private void replay() {
        phone.call("setScreen", (byte) 9);
        phone.await("phase", 9);
    }

    private Object selected() {
        return ((Object[]) phone.get("entities"))[2] == null ? null
                : ((Object[]) ((Object[]) phone.get("entities"))[2])[phone.num("selectedIndex")];
    }

    private Object[] group(int g) {
        Object[] all = (Object[]) ((Object[]) phone.get("entities"))[g];
        Object[] live = new Object[((short[]) phone.get("entityCounts"))[g]];
        System.arraycopy(all, 0, live, 0, live.length);
        return live;
    }

    private static long savedTotal() {
        return ByteBuffer.wrap(Phone.record("RAW", 3)).getLong();
    }
}
