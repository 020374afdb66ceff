import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window and an in-memory record store, once per JVM
 * (surefire forks one JVM per test class), and drives GameScreen with keys and loop passes.
 */
public abstract class GameTestBase {
    protected static GameScreen game;
    private static Graphics g;

    /** Starts the MIDlet the way the host does; its GameLoop runs on its own thread. */
    protected static GameScreen startMidlet() throws Exception {
        if (game == null) {
            Headless.main(new String[]{"--appclassloader", "system", "Elektra", "--propertiesjad", "game.jad"});
            long end = System.currentTimeMillis() + 20000;
            while (Elektra.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            game = Elektra.canvas;
            g = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        }
        return game;
    }

    /** Starts the MIDlet, stops its loop thread and lets the test run the passes itself. */
    protected static GameScreen startDriven() throws Exception {
        startMidlet();
        Thread thread = game.loopState.thread;
        game.loopState.thread = null;
        if (thread != null) {
            thread.join(5000);
        }
        return game;
    }

    /** Waits, while the loop thread runs, until the screen state is reached. */
    protected static boolean waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (game.screenState != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return game.screenState == screen;
    }

    /** One pass of GameLoop's play state, or a repaint in the others. */
    protected static void frame() {
        if (game.loopState.state == 5) {
            game.updateTick();
            game.paint(g);
            game.removeDeadSprites();
        } else {
            game.paint(g);
        }
    }

    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs passes until the screen state is reached, at most n of them. */
    protected static boolean framesUntil(int screen, int n) {
        for (int i = 0; i < n && game.screenState != screen; i++) {
            frame();
        }
        return game.screenState == screen;
    }

    protected static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.paint(g);
    }

    protected static void tap(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.paint(g);
    }

    /** Reads a private GameScreen field. */
    protected static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** The 19-byte save record in record store "r". */
    protected static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("r", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** The main menu, as the title animation leaves it. */
    protected static void toMainMenu() {
        game.loadMenuImages((byte) 1);
        game.loopState.state = 2;
        game.menuCursor = 0;
        frame();
    }

    protected static int action(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    protected static final int OK = -6;
    protected static final int BACK = -7;
    protected static final int FIRE = Canvas.FIRE;
}
