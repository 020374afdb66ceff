/*
 * Walks the exit path from the main menu: Exit game asks first, BACK cancels it, and confirming
 * saves the level, shows the exit screen and ends the MIDlet, after which destroyApp stops the
 * loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {
    @Test
    public void exitConfirmsSavesShowsExitScreenAndEndsMidlet() throws Exception {
        startDriven();
        Elektra midlet = (Elektra) MIDletBridge.getCurrentMIDlet();
        toMainMenu();
        game.level = 6;
        // UP from Play wraps to the last entry, Exit game.
        press(action(Canvas.UP));
        press(OK);
        assertEquals("asks first", 31, game.screenState);
        press(BACK);
        assertEquals("back keeps the game", 1, game.screenState);
        press(action(Canvas.UP));
        press(OK);
        // A running loop thread is started before confirming, so the last check can see destroyApp
        // end it.
        game.startThread();
        Thread loop = game.loopState.thread;
        press(OK);
        assertEquals("exit screen", 22, game.screenState);
        assertEquals("saved on exit", 6, savedRecord()[1]);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame("notifyDestroyed hands the phone back to the host", midlet, MIDletBridge.getCurrentMIDlet());
        midlet.destroyApp(true);
        loop.join(5000);
        assertFalse("destroyApp ends the game thread", loop.isAlive());
    }
}
