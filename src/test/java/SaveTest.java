/*
 * Checks the 19-byte record kept in record store "r": the default written at start, a round trip
 * into a fresh GameScreen, and the fallback on an out-of-range level or a short record. putRecord
 * overwrites the stored bytes directly, so the next GameScreen constructor reads crafted data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record store "r": 19 bytes written and read back by GameScreen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTestBase {
    /**
     * Opens "r", creating it if absent, and overwrites record id 1; setRecord fails if that id is
     * missing, so callers run startDriven first, which writes the default record.
     */
    private static void putRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("r", true);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void defaultRecordWrittenAtStart() throws Exception {
        startDriven();
        byte[] data = savedRecord();
        assertEquals(19, data.length);
        assertEquals("sound on", 1, data[0]);
        assertEquals("level 0", 0, data[1]);
        assertEquals("Elektra health 100", 100, data[9]);
    }

    @Test
    public void recordRoundTripsIntoANewScreen() throws Exception {
        startDriven();
        game.level = 9;
        game.highestScore = 70000;
        game.score = 1234;
        game.levelStartScore = 1234;
        game.renderer.soundOn = false;
        // Pressing OK twice on menu item 4 makes the game write the record read back below.
        toMainMenu();
        game.menuCursor = 4;
        press(OK);
        press(OK);
        byte[] data = savedRecord();
        assertEquals(19, data.length);

        // The constructor reads the stored record, so the fields set above show up here.
        GameScreen loaded = new GameScreen(null);
        assertEquals(9, loaded.level);
        assertEquals(70000, loaded.highestScore);
        assertEquals("play resumes from the start-of-level score", 1234, loaded.score);
        assertFalse(loaded.renderer.soundOn);
    }

    @Test
    public void shortOrBadRecordsFallBack() throws Exception {
        startDriven();
        byte[] data = new byte[19];
        // Level 20 lies outside 0..13, so the constructor falls back to level 0.
        data[1] = 20;
        putRecord(data);
        assertEquals("level outside 0..13 is reset", 0, new GameScreen(null).level);

        // Two bytes fall short of 19, so the constructor writes a full record in place of this
        // one.
        putRecord(new byte[]{1, 5});
        GameScreen loaded = new GameScreen(null);
        assertEquals("a short record is rewritten whole", 19, savedRecord().length);
        assertTrue(loaded.renderer.soundOn);
    }
}
