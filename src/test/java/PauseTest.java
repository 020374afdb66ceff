/*
 * Checks the pause menu reached with BACK on level 2, which each test starts fresh, and what
 * hiding the screen does to sound and to the current screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The pause menu during a level, and leaving the screen (hideNotify). */
public class PauseTest extends GameTestBase {
    @Before
    public void inLevelTwo() throws Exception {
        startDriven();
        toMainMenu();
        game.level = 2;
        // OK on Play opens the intro and OK again starts play; 5 more passes put the level under
        // way.
        press(OK);
        press(OK);
        assertTrue("playing", framesUntil(3, 5));
        frames(5);
    }

    @Test
    public void pauseMenuContinueKeepsTheLevelAndMainMenuQuits() throws Exception {
        int time = game.timeLeft;
        // BACK pauses to the in-game menu headed by Continue; Continue goes back through the intro
        // to play, with timeLeft as it was.
        press(BACK);
        assertEquals(1, game.screenState);
        assertEquals("Continue", ((String[]) field("menuItems"))[0]);
        press(OK);
        assertEquals(27, game.screenState);
        press(OK);
        assertTrue(framesUntil(3, 5));
        assertEquals("the level goes on where it stopped", time, game.timeLeft);

        press(BACK);
        // Entry 3 is Main Menu: it asks first, state 31, and OK quits to a menu headed by Play.
        game.menuCursor = 3;
        press(OK);
        assertEquals(31, game.screenState);
        press(OK);
        assertEquals(1, game.screenState);
        assertEquals("Play", ((String[]) field("menuItems"))[0]);
    }

    @Test
    public void leavingTheScreenMutesAndPausesUntilTheNextKey() throws Exception {
        game.renderer.soundOn = true;
        // hideNotify mutes sound, and the next pass shows the menu; the next key turns sound back
        // on and still moves the cursor to 1.
        game.hideNotify();
        frame();
        assertFalse(game.renderer.soundOn);
        assertEquals("paused on the menu", 1, game.screenState);
        press(action(Canvas.DOWN));
        assertTrue("sound back", game.renderer.soundOn);
        assertEquals("the key still acts", 1, game.menuCursor);
    }
}
