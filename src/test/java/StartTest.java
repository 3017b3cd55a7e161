/*
 * Boots the MIDlet and polls its phase until the language picker (phase 4) appears, noting which
 * earlier phases were seen. It then pauses and resumes, and checks that the phase and the very
 * same screen object survive. The @After hook stops the phone however the test ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The splash screens, then the language picker on a first run; pausing keeps the screen. */
public class StartTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void firstRunShowsSplashesThenLanguagePickerAndSurvivesPause() {
        phone = Phone.start();
        boolean[] seen = new boolean[3];
        Phone.until("language picker (phase 4)", () -> {
            int phase = phone.num("phase");
            // Only phases 0 to 2 are recorded, so a briefly shown phase 0 or 1 may be missed; only
            // a missed phase 2 fails the test.
            if (phase < 3) {
                seen[phase] = true;
            }
            return phase == 4;
        });
        assertTrue("the last splash (phase 2) showed", seen[2]);
        // Kept so it can be compared by identity after the resume, proving no new screen was
        // built.
        Object picker = phone.get("currentScreen");

        phone.pause();
        assertEquals(1, phone.num("GameEngine.paused"));
        phone.resume();
        Phone.until("showNotify after resume", () -> phone.num("GameEngine.paused") == 0);
        assertEquals(4, phone.num("phase"));
        assertSame(picker, phone.get("currentScreen"));
    }
}
