import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Shared moves for the play tests: reaching the main menu, starting a level the way a player
 * does, quitting back to the menu, and reading the few private fields the checks need.
 */
public abstract class PlayTestBase extends GameTestBase {
    protected static final int UP = Canvas.UP;
    protected static final int DOWN = Canvas.DOWN;
    protected static final int RIGHT = Canvas.RIGHT;

    private static boolean atMenu;

    /**
     * Starts the MIDlet with the loop stopped and plays the title animation the way GameLoop's
     * last intro step does (the intro pages themselves are StartTest's job), up to the main menu.
     */
    protected static void mainMenu() throws Exception {
        if (!atMenu) {
            startDriven();
            game.stepCounter = -3;
            game.loadMenuImages((byte) 5);
            game.loopState.state = 1;
            assertTrue("title reaches the main menu", framesUntil(1, 40));
            atMenu = true;
        }
        quitToMenu();
        assertEquals(1, game.screenState);
        assertEquals(false, field("gameInProgress"));
    }

    /** Key press and release, then lets the emulator run the repaint the game asked for. */
    protected static void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.serviceRepaints();
    }

    /** From any screen a test leaves, back to the main menu with no game running. */
    protected static void quitToMenu() throws Exception {
        for (int i = 0; i < 12; i++) {
            int s = game.screenState;
            boolean running = (Boolean) field("gameInProgress") || (Boolean) field("resumeAvailable");
            if (s == 1 && !running) {
                break;
            }
            if (s == 3 || s == 7) {
                // Play keys wait while the character is busy (hit, dying, attacking).
                press(BACK);
                if (game.screenState == 3) {
                    frames(40);
                }
            } else if (s == 21 || s == 32) {
                press(BACK);
            } else if (s == 1) {
                // The in-game menu: Continue / Options / Help / Main Menu.
                for (int j = 0; j < 4 && game.menuCursor != 3; j++) {
                    press(action(UP));
                }
                press(OK);
            } else if (s == 31 || s == 35) {
                press(OK);
            } else if (s == 27) {
                press(BACK);
            } else if (s == 26) {
                press(OK);
                frames(60);
            } else {
                press(BACK);
            }
        }
    }

    /**
     * Main menu, then Options / Reset game / confirm, so each test starts from the same saved
     * state (level 0, full health, easy, Elektra first), back on the main menu.
     */
    protected static void freshMenu() throws Exception {
        mainMenu();
        menuTo(1);
        press(action(FIRE));
        assertEquals("options", 14, game.screenState);
        press(action(FIRE));
        assertEquals("reset asks", 15, game.screenState);
        press(OK);
        assertEquals("reset done", 19, game.screenState);
        press(OK);
        press(BACK);
        assertEquals(1, game.screenState);
    }

    /** Moves the menu cursor with UP until it is on the given entry. */
    protected static void menuTo(int entry) {
        for (int i = 0; i < 6 && game.menuCursor != entry; i++) {
            press(action(UP));
        }
        assertEquals(entry, game.menuCursor);
    }

    /**
     * From a reset game, chooses Play with the given level saved (the game loads the saved level
     * the same way), passes the intro and any opening cutscene, and waits until the character
     * has walked in and control is free.
     */
    protected static void playLevel(int level) throws Exception {
        freshMenu();
        playFromMenu(level);
    }

    protected static void playFromMenu(int level) throws Exception {
        menuTo(0);
        game.level = level;
        press(action(FIRE));
        assertEquals("level intro", 27, game.screenState);
        key(action(FIRE));
        for (int i = 0; i < 10 && game.screenState == 21; i++) {
            key(action(FIRE));
        }
        assertTrue("play starts", framesUntil(3, 3));
        waitWalkIn();
    }

    /** Pages a cutscene with FIRE; returns the number of presses it took to leave it. */
    protected static int pageCutscene() {
        int n = 0;
        while (n < 12 && game.screenState == 21) {
            key(action(FIRE));
            n++;
        }
        return n;
    }

    /** Places an actor the way the game's spawner does (GameScreen.spawnSprite is private). */
    protected static Sprite spawn(int type, int x, int y) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("spawnSprite", int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, boolean.class);
        m.setAccessible(true);
        return (Sprite) m.invoke(game, type, x, y, 32, 32, game.level, -1, 0, false);
    }

    /** Runs passes until the incoming character has finished walking in. */
    protected static void waitWalkIn() throws Exception {
        for (int i = 0; i < 30 && ((Boolean) field("switchRequested") || (Boolean) field("switching")
                || (Boolean) field("switchEffect") || game.player.x < 32); i++) {
            pass();
        }
        pass();
        assertTrue("walk-in finished", !(Boolean) field("switching"));
    }

    /**
     * One pass as GameLoop runs it in play: the repaint is skipped when the tick has left the
     * play state (a tutorial page or a level change paints on its own).
     */
    protected static void pass() {
        if (game.loopState.state != 5) {
            return;
        }
        game.updateTick();
        if (game.loopState.state == 5) {
            game.repaint();
            game.serviceRepaints();
        }
        game.removeDeadSprites();
    }

    /** Holds RIGHT for n passes (RIGHT is pressed again if a hit reset the walk). */
    protected static void walkRight(int n) {
        game.keyPressed(action(RIGHT));
        for (int i = 0; i < n; i++) {
            pass();
            if (game.player.action == 0 && game.screenState == 3) {
                game.keyPressed(action(RIGHT));
            }
        }
        game.keyReleased(action(RIGHT));
    }

    protected static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    protected static int getInt(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /** Calls a private GameScreen method with int arguments. */
    protected static void call(String name, int arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(game, arg);
    }

    /** Live sprites of the given type (the sprite list is private to GameScreen). */
    protected static int count(int type) throws Exception {
        Sprite[] sprites = (Sprite[]) field("sprites");
        int n = 0;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i].type == type) {
                n++;
            }
        }
        return n;
    }
}
