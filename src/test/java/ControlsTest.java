/*
 * Checks the in-level controls on level 2. Each test starts from a freshly reset game through
 * playLevel, feeds key presses, and runs loop passes by hand with frame and frames. It then reads
 * the player and the game's fields. The lane heights are measured from the screen's bottom, so the
 * checks hold on any screen size. A tap presses and releases a key in one call, while hold keeps
 * it down across several passes, and that difference is how a jump is told from a dive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 6 (in-level controls), the jump and dive rules, and damage, on level 2 (both lanes). */
public class ControlsTest extends PlayTestBase {
    /**
     * Player y on the ground lane, 48 pixels above the screen's bottom; the jump and dive-back
     * tests expect exactly this value.
     */
    private static int ground() {
        return game.screenHeightPx - 48;
    }

    /**
     * Player y on the upper lane, 112 pixels above the bottom, so 64 pixels above the ground lane.
     */
    private static int upperLane() {
        return game.screenHeightPx - 112;
    }

    /** Holds UP or DOWN (a game action) for n passes, then releases it. */
    private static void hold(int gameAction, int n) {
        // The key stays down through all n passes, so the game sees a hold rather than a tap; the
        // extra pass after release lets the game act on the release before the caller checks.
        game.keyPressed(action(gameAction));
        frames(n);
        game.keyReleased(action(gameAction));
        frame();
    }

    @Test
    public void walkingRightScrollsTheMap() throws Exception {
        playLevel(2);
        walkRight(40);
        // Forty passes of walking must move scrollX by at least 10.
        assertTrue("map scrolled", getInt("scrollX") >= 10);
        // The player's x must stay under the half width plus 16 pixels, which shows that the map
        // moved rather than the player walking off.
        assertTrue("player kept near the middle", game.player.x < game.halfWidthPx + 16);
    }

    @Test
    public void tapUpJumpsAndLands() throws Exception {
        playLevel(2);
        // A tap presses and releases UP in one call, which jumps, unlike the held UP in the dive
        // tests.
        tap(action(UP));
        int top = game.player.y;
        // Twelve passes cover the whole jump; top keeps the smallest y seen, since y falls as the
        // player rises.
        for (int i = 0; i < 12; i++) {
            frame();
            top = Math.min(top, game.player.y);
        }
        // At its peak the jump reaches at least 16 pixels above the ground lane.
        assertTrue("rose", top <= ground() - 16);
        assertEquals("landed", ground(), game.player.y);
        assertEquals(0, game.player.action);
    }

    @Test
    public void holdingUpDivesToTheUpperLane() throws Exception {
        playLevel(2);
        // Eight passes with UP held are enough to reach the upper lane.
        hold(UP, 8);
        assertEquals(upperLane(), game.player.y);
        // Releasing after a hold must not also start a jump, so the action is back to 0.
        assertEquals("no jump after the hold", 0, game.player.action);
    }

    @Test
    public void holdingDownOnTheUpperLaneDivesBack() throws Exception {
        playLevel(2);
        hold(UP, 8);
        hold(DOWN, 8);
        assertEquals(ground(), game.player.y);
    }

    @Test
    public void holdingUpOnTheUpperLaneStaysThere() throws Exception {
        playLevel(2);
        hold(UP, 8);
        // A second hold of UP while on the upper lane leaves y unchanged.
        hold(UP, 8);
        assertEquals(upperLane(), game.player.y);
    }

    @Test
    public void fireStrikesTheEnemyInFront() throws Exception {
        playLevel(2);
        // Facing right, with the type 40 actor spawned 24 pixels to the right on the player's row,
        // puts it within the strike.
        game.player.facingRight = true;
        Sprite ninja = spawn(40, game.player.x + 24, game.player.y);
        int health = ninja.health;
        // FIRE stays down over two passes so the strike lands before the release.
        press(action(FIRE));
        frames(2);
        game.keyReleased(action(FIRE));
        // With health h before the strike, the enemy is left with h - 7.
        assertEquals("melee deals 7", health - 7, ninja.health);
        // Energy starts at 0 in a fresh game, so one hit reads exactly 5.
        assertEquals("a hit gives 5 energy", 5, game.energy);
    }

    @Test
    public void beatenEnemyPlaysItsDyingFramesScoresAndVanishes() throws Exception {
        playLevel(2);
        game.player.facingRight = true;
        Sprite ninja = spawn(40, game.player.x + 24, game.player.y);
        // Health 1 makes the 7-point strike fatal.
        ninja.health = 1;
        int score = game.score;
        press(action(FIRE));
        frames(2);
        game.keyReleased(action(FIRE));
        // Action 9 is the dying state, the same one DeathTest expects for a downed player; the
        // kill adds 100 points at once.
        assertEquals("dying", 9, ninja.action);
        assertEquals(score + 100, game.score);
        // Type 1201 counts the hit word sprite shown for the kill.
        assertEquals("hit word drawn", 1, count(1201));
        // Twenty more passes let the dying frames run out, and removeDeadSprites in each pass then
        // drops the enemy; a null sprite list also counts as removed.
        frames(20);
        Object[] left = (Object[]) field("sprites");
        assertFalse("removed when its lifetime ends", left != null && Arrays.asList(left).contains(ninja));
    }

    @Test
    public void shurikenWithoutAmmoDoesNothing() throws Exception {
        playLevel(2);
        assertEquals(0, game.shurikens);
        // Key code 51 is the shuriken key here; with none in stock, no type 850 sprite appears and
        // the player stays idle.
        press(51);
        frames(2);
        game.keyReleased(51);
        assertEquals(0, count(850));
        assertEquals(0, game.player.action);
        // Action 21 is what a tapped UP gives one pass later, so a failed throw must not leave the
        // controls stuck.
        tap(action(UP));
        frame();
        assertEquals("controls still answer", 21, game.player.action);
    }

    @Test
    public void shurikenWithAmmoThrowsOne() throws Exception {
        playLevel(2);
        // With three in stock, one throw leaves 2 and puts one type 850 sprite on the field.
        game.shurikens = 3;
        press(51);
        frames(2);
        game.keyReleased(51);
        assertEquals(1, count(850));
        assertEquals(2, game.shurikens);
    }

    @Test
    public void specialMoveOnlyAtFullEnergy() throws Exception {
        playLevel(2);
        // Key code 48 does nothing at 99 energy; at exactly 100 the action becomes 17 within three
        // passes and energy drops.
        game.energy = 99;
        tap(48);
        frame();
        assertEquals(0, game.player.action);
        game.energy = 100;
        tap(48);
        frames(3);
        assertEquals(17, game.player.action);
        assertTrue("special spends energy", game.energy < 100);
    }

    @Test
    public void starSwitchesToTheOtherCharacter() throws Exception {
        playLevel(2);
        assertEquals(0, game.player.type);
        // Key code 42 changes the player's type from 0 to 1 on the next pass, and it is still 1
        // after the walk-in.
        tap(42);
        frame();
        assertEquals(1, game.player.type);
        waitWalkIn();
        assertEquals(1, game.player.type);
    }

    @Test
    public void hardDoublesDamageAndItFillsEnergy() throws Exception {
        playLevel(2);
        // On easy, 15 damage takes health from 100 to 85 and adds the same 15 to energy, which
        // starts at 0.
        call("damagePlayer", 15);
        assertEquals(85, game.player.health);
        assertEquals(15, game.energy);

        // freshMenu resets to easy, so the steps below set hard: open Options at entry 1, two
        // DOWNs to the difficulty line, FIRE to flip it, BACK to the menu.
        freshMenu();
        menuTo(1);
        press(action(FIRE));
        press(action(DOWN));
        press(action(DOWN));
        press(action(FIRE));
        press(BACK);
        // No game is running, so the choice takes effect at once instead of being queued.
        assertEquals("difficulty set outside a game", true, field("hardDifficulty"));
        playFromMenu(2);
        // On hard the same 15 is doubled: health goes 100 - 30 = 70, and energy gains the doubled
        // 30.
        call("damagePlayer", 15);
        assertEquals(70, game.player.health);
        assertEquals(30, game.energy);
    }

    @Test
    public void hitsDuringInvulnerabilityAreIgnored() throws Exception {
        playLevel(2);
        // A second hit 5 passes after the first is ignored, leaving 90; after 20 more passes, 25
        // in all, a third hit lands and leaves 80.
        call("damagePlayer", 10);
        frames(5);
        call("damagePlayer", 10);
        assertEquals(90, game.player.health);
        frames(20);
        call("damagePlayer", 10);
        assertEquals(80, game.player.health);
    }

    @Test
    public void keysAreIgnoredRightAfterAHit() throws Exception {
        playLevel(2);
        call("damagePlayer", 10);
        // Right after the damage, the tapped UP is dropped, so the action is not the 21 that a
        // jump gives.
        tap(action(UP));
        frame();
        assertNotEquals(21, game.player.action);
    }
}
