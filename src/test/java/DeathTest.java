/*
 * Checks what happens on level 2 when the character's health reaches zero or the clock runs out.
 * While the other character is still up it switches in; when none is left the player goes to the
 * dying action and the level restarts. It also covers the energy cost of a manual switch and its
 * refusal when the other character is down. Tests set health or timeLeft directly, run passes,
 * then read the player, the score and private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15 (death and time-out) and the character-switch rules, on level 2. */
public class DeathTest extends PlayTestBase {
    /** Walks on until an enemy has come on the field. */
    private static void meetAnEnemy() throws Exception {
        // RIGHT is held until the private sprite list is no longer null, for at most 200 passes.
        game.keyPressed(action(RIGHT));
        for (int i = 0; i < 200 && field("sprites") == null; i++) {
            frame();
        }
        game.keyReleased(action(RIGHT));
        assertNotNull("an enemy came", field("sprites"));
    }

    /** Runs passes until the level has restarted (the clock is full again), at most n. */
    private static boolean restarted(int n) {
        // Full clock for the level: 900 less 50 for each step of level >> 1, so level 2 gives 900
        // - 50 = 850.
        int full = 900 - (game.level >> 1) * 50;
        for (int i = 0; i < n && game.timeLeft < full; i++) {
            frame();
        }
        // One under full also counts, so a clock that has already ticked once after the restart
        // still passes.
        return game.timeLeft >= full - 1;
    }

    @Test
    public void downedCharacterSwitchesToTheOtherOne() throws Exception {
        playLevel(2);
        // At health 0, within two passes type 1 comes in with 100 health, and the first
        // character's stored health reads 0.
        game.player.health = 0;
        frames(2);
        assertEquals(1, game.player.type);
        assertEquals(100, game.player.health);
        assertEquals(0, getInt("elektraHealth"));
    }

    @Test
    public void lastCharacterDownRestartsTheLevel() throws Exception {
        playLevel(2);
        meetAnEnemy();
        game.player.health = 0;
        frame();
        waitWalkIn();
        assertEquals(1, game.player.type);
        // 500 points earned mid-level are dropped by the restart, which brings the score back to
        // its value at the level's start, 0 in a fresh game.
        game.score += 500;
        game.player.health = 0;
        frame();
        assertEquals("dying, no switch left", 9, game.player.action);
        // Allows up to 45 passes for the dying frames to end and the level to restart.
        assertTrue("level restarted", restarted(45));
        assertEquals(2, game.level);
        assertEquals("score back to the level's start", 0, game.score);
        assertEquals("same character", 1, game.player.type);
    }

    @Test
    public void outOfTimeWithNoEnemyOnTheFieldRestartsTheLevel() throws Exception {
        playLevel(2);
        assertEquals("no enemy yet", null, field("sprites"));
        // timeLeft of 1 runs out within two passes, and with no enemy on the field there is no
        // switch: type stays 0 in the dying action 9.
        game.timeLeft = 1;
        frames(2);
        assertEquals("both down: no switch", 0, game.player.type);
        assertEquals(9, game.player.action);
        assertTrue("level restarted", restarted(60));
        assertEquals(100, game.player.health);
    }

    @Test
    public void switchCostsTenEnergyOnEachSide() throws Exception {
        playLevel(2);
        // With 50 energy the switch parks 50 - 10 = 40 with the leaving character, and the
        // incoming one had none, so 0 shows; switching back takes 10 from the parked 40, leaving
        // 30.
        game.energy = 50;
        tap(42);
        waitWalkIn();
        assertEquals("Abby had none", 0, game.energy);
        tap(42);
        waitWalkIn();
        assertEquals(0, game.player.type);
        assertEquals("50 - 10 parked, - 10 back", 30, game.energy);
    }

    @Test
    public void noSwitchToADownedCharacter() throws Exception {
        playLevel(2);
        tap(42);
        waitWalkIn();
        // The second character goes down, which brings the first one back; a later switch key is
        // refused, type stays 0, and switchRequested is cleared.
        game.player.health = 0;
        frame();
        waitWalkIn();
        assertEquals("Abby down, Elektra back", 0, game.player.type);
        tap(42);
        frames(10);
        assertEquals(0, game.player.type);
        assertEquals(false, field("switchRequested"));
    }
}
