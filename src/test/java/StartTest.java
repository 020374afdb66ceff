/*
 * Starts the MIDlet on the host and waits for picture pages 33 then 28, up to 15 s each, then up
 * to 20 s for the main menu, checking the cursor starts at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void hostStartRunsIntroToMainMenu() throws Exception {
        startMidlet();
        assertTrue("game thread running", game.loopState.thread.isAlive());
        assertTrue("picture page 33", waitForScreen(33, 15000));
        assertTrue("picture page 28", waitForScreen(28, 15000));
        assertTrue("main menu", waitForScreen(1, 20000));
        assertEquals(0, game.menuCursor);
    }
}
