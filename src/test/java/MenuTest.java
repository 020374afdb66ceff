/*
 * Drives the main menu and the pages it opens. Before each test the loop thread is stopped and the
 * menu is put back on Play. The tests cover cursor wrap, the idle hi-score page, and the Options
 * toggles with reset and its confirmation. They also cover the Help page with its key code and
 * paging, and the About page. Each test presses keys, then reads screenState, menuCursor and
 * private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Main menu, hi-score page, options, help with its debug code, and About. */
public class MenuTest extends GameTestBase {
    @Before
    public void atMainMenu() throws Exception {
        // startDriven stops the loop thread once per JVM, and toMainMenu puts the cursor back on
        // entry 0 before each test.
        startDriven();
        toMainMenu();
    }

    @Test
    public void cursorWrapsAtBothEndsAndFirePicks() {
        // Five entries: UP from 0 wraps to 4 and DOWN from 4 wraps to 0; one more DOWN and FIRE
        // pick entry 1, Options, state 14.
        press(action(Canvas.UP));
        assertEquals("up from Play wraps to Exit game", 4, game.menuCursor);
        press(action(Canvas.DOWN));
        assertEquals("down from Exit game wraps to Play", 0, game.menuCursor);
        press(action(Canvas.DOWN));
        press(action(Canvas.FIRE));
        assertEquals("Options", 14, game.screenState);
    }

    @Test
    public void idleMenuShowsHiScoreAndAnyKeyReturns() throws Exception {
        // After 101 paints the flag turns false for the hi-score page; the first key only turns it
        // back, and the second acts on the menu, OK on Play opening the intro.
        frames(101);
        assertFalse("hi-score page after 100 idle paints", ((Boolean) field("menuPageFlag")).booleanValue());
        press(OK);
        assertEquals("the key only returns to the menu", 1, game.screenState);
        assertTrue(((Boolean) field("menuPageFlag")).booleanValue());
        press(OK);
        assertEquals("Play picked", 27, game.screenState);
    }

    @Test
    public void optionsToggleSoundAndDifficultyAndReset() throws Exception {
        // DOWN then OK opens Options; there DOWN then OK flips sound, and a further DOWN then
        // RIGHT flips difficulty.
        press(action(Canvas.DOWN));
        press(OK);
        boolean sound = game.renderer.soundOn;
        boolean hard = ((Boolean) field("hardDifficulty")).booleanValue();
        press(action(Canvas.DOWN));
        press(OK);
        assertEquals(!sound, game.renderer.soundOn);
        press(action(Canvas.DOWN));
        press(action(Canvas.RIGHT));
        assertEquals("no game runs: flips at once", !hard, ((Boolean) field("hardDifficulty")).booleanValue());

        // Level 5 is set so the reset's effect shows: BACK on the confirmation keeps 5, while OK
        // to reopen and OK to confirm set level 0 and easy.
        game.level = 5;
        press(action(Canvas.DOWN));
        press(OK);
        assertEquals("reset asks first", 15, game.screenState);
        press(BACK);
        assertEquals(14, game.screenState);
        assertEquals(5, game.level);
        press(OK);
        press(OK);
        assertEquals("reset done", 19, game.screenState);
        assertEquals(0, game.level);
        assertFalse(((Boolean) field("hardDifficulty")).booleanValue());
        press(OK);
        assertEquals(14, game.screenState);
        press(BACK);
        assertEquals(1, game.screenState);
    }

    @Test
    public void helpDebugCodeThenPages() throws Exception {
        game.menuCursor = 2;
        press(OK);
        assertEquals(24, game.screenState);
        // After key codes 50, 52, 51, 50 and a wrong 49, Help stays open with cheatActive false;
        // the 56 that follows completes a match and returns to the main menu.
        press(50);
        press(52);
        press(51);
        press(50);
        press(49);
        assertEquals("a wrong fifth key does not match", 24, game.screenState);
        assertFalse(((Boolean) field("cheatActive")).booleanValue());
        press(56);
        assertEquals("the code returns to the main menu", 1, game.screenState);
        assertTrue(((Boolean) field("cheatActive")).booleanValue());

        game.menuCursor = 2;
        press(OK);
        press(action(Canvas.DOWN));
        press(OK);
        assertEquals("Controls page", 25, game.screenState);
        // helpLines holds the page's lines, with the page title first; up to 20 OKs page past the
        // last line and back to the Help menu.
        String[] lines = (String[]) field("helpLines");
        assertEquals("Controls", lines[0]);
        for (int i = 0; i < 20 && game.screenState == 25; i++) {
            press(OK);
        }
        assertEquals("paging past the last line returns to the help menu", 24, game.screenState);
        press(BACK);
        assertEquals(1, game.screenState);
    }

    @Test
    public void aboutShowsMidletVersion() throws Exception {
        game.menuCursor = 3;
        press(OK);
        assertEquals(30, game.screenState);
        String[] lines = (String[]) field("helpLines");
        // About's last line ends with the version from the game.jad properties given to the
        // emulator at start-up.
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith("~Version: 1.0.0"));
        press(BACK);
        assertEquals(1, game.screenState);
    }
}
