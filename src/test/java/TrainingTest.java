/*
 * Plays training level 0 by walking right one step at a time and closing each tutorial page with
 * FIRE. It checks that jump stays locked until the fifth page, that ten pages appear, and that the
 * level ends in cutscene 1a with level 1 set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: training (level 0), from a new game to cutscene 1a. */
public class TrainingTest extends PlayTestBase {
    /** Closes the tutorial page on screen; returns whether there was one. */
    private static boolean closePage() {
        game.serviceRepaints();
        // State 100 means a page is on screen; any other state means there was nothing to close.
        if (game.loopState.state != 100) {
            return false;
        }
        // Presses FIRE at most six times, stopping as soon as the state leaves 100.
        for (int k = 0; k < 6 && game.loopState.state == 100; k++) {
            key(action(FIRE));
        }
        assertEquals("page closed, play resumed", 5, game.loopState.state);
        return true;
    }

    @Test
    public void trainingUnlocksMovesThenLeadsToCutscene1a() throws Exception {
        playLevel(0);
        assertTrue("first page at once", closePage());
        tap(action(UP));
        pass();
        // Action 21 is the jump; before its page, pressing UP must not start it.
        assertNotEquals("jump still locked", 21, game.player.action);
        int pages = 1;
        boolean jumped = false;
        boolean complete = false;
        // Runs for at most 800 steps and stops early once the screen leaves state 3.
        for (int i = 0; i < 800 && game.screenState == 3; i++) {
            if (closePage()) {
                pages++;
                // The count includes the first page, so 5 means the fifth page has just closed.
                if (pages == 5) {
                    tap(action(UP));
                    pass();
                    jumped = game.player.action == 21;
                    for (int j = 0; j < 12; j++) {
                        pass();
                    }
                }
            }
            walkRight(1);
            game.player.health = 75;
            // The flag is read by reflection and OR-ed in, so one true reading is kept even if it
            // clears later.
            complete |= (Boolean) field("levelComplete");
        }
        assertEquals("tutorial pages 5..14", 10, pages);
        assertTrue("jump unlocked by its page", jumped);
        assertTrue("TRAINING COMPLETE", complete);
        assertEquals("cutscene 1a", 21, game.screenState);
        assertEquals(1, game.level);
    }
}
