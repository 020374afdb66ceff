/*
 * Drives whole levels from the main menu to their end. That covers the level intro and any opening
 * cutscene, walking until the boss appears, and defeating it. After the boss, the tally or closing
 * cutscene leads to the next level's intro, with that level saved. Passes are run by hand, with
 * health refilled while walking so the character lives to meet the boss. Private fields such as
 * boss, scrollX and levelComplete are read and set by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 4 (Play), 5 (cutscenes), 13 (level end), 14 (boss levels), the next-level save and the
 * difficulty queued during a game.
 */
public class LevelFlowTest extends PlayTestBase {
    /** Runs passes (keeping the character alive) until the level's boss is on the field. */
    private static Sprite walkToBoss(int passes) throws Exception {
        // RIGHT is pressed again whenever the action is back to 0, since a move or hit can end the
        // walk; the loop stops as soon as the boss field is set.
        game.keyPressed(action(RIGHT));
        for (int i = 0; i < passes && field("boss") == null; i++) {
            game.player.health = 100;
            frame();
            if (game.player.action == 0) {
                game.keyPressed(action(RIGHT));
            }
        }
        game.keyReleased(action(RIGHT));
        return (Sprite) field("boss");
    }

    /** Defeats the boss and runs passes until the level leaves the play screen. */
    private static void defeat(Sprite boss) throws Exception {
        // Health 0 ends the boss on the next pass, which must set levelComplete; then up to 80
        // passes run while the play screen, state 3, is still up.
        boss.health = 0;
        pass();
        assertTrue("level complete", (Boolean) field("levelComplete"));
        for (int i = 0; i < 80 && game.screenState == 3; i++) {
            pass();
        }
        // pass skips the repaint once the tick has left play, so serviceRepaints lets the emulator
        // paint the screen the level moved to.
        game.serviceRepaints();
    }

    @Test
    public void playGoesFromTheLevelIntroToPlay() throws Exception {
        freshMenu();
        game.level = 2;
        // FIRE on Play opens the intro, state 27; FIRE again starts play within three passes, with
        // loop state 5, the in-play state that frame and pass check for.
        press(action(FIRE));
        assertEquals(27, game.screenState);
        key(action(FIRE));
        assertTrue(framesUntil(3, 3));
        assertEquals(5, game.loopState.state);
        assertEquals(2, game.level);
        assertTrue((Boolean) field("gameInProgress"));
    }

    @Test
    public void backOnTheLevelIntroAsksToQuit() throws Exception {
        freshMenu();
        press(action(FIRE));
        // BACK on the intro asks to quit; BACK there cancels back to the intro, while OK on the
        // question quits to the menu with no game in progress.
        press(BACK);
        assertEquals(35, game.screenState);
        press(BACK);
        assertEquals("cancel returns to the intro", 27, game.screenState);
        press(BACK);
        press(OK);
        assertEquals(1, game.screenState);
        assertFalse((Boolean) field("gameInProgress"));
    }

    @Test
    public void cutscenePagesThenTheLevelStarts() throws Exception {
        freshMenu();
        // Level 1 opens with a three-line cutscene: the intro's FIRE shows the first line, two
        // more FIREs show the rest, and a fourth leaves it for play.
        game.level = 1;
        press(action(FIRE));
        key(action(FIRE));
        assertEquals(21, game.screenState);
        key(action(FIRE));
        key(action(FIRE));
        assertEquals("three lines, the first shown on entry", 21, game.screenState);
        key(action(FIRE));
        assertTrue(framesUntil(3, 2));
        assertEquals(1, game.level);
    }

    @Test
    public void backPausesTheCutsceneAndContinueReplaysIt() throws Exception {
        freshMenu();
        game.level = 1;
        press(action(FIRE));
        key(action(FIRE));
        key(action(FIRE));
        // BACK during the cutscene pauses to the menu; Continue replays the cutscene from its
        // first line, so leaving it takes 3 presses again.
        key(BACK);
        assertEquals("pause menu", 1, game.screenState);
        assertEquals(0, game.menuCursor);
        key(action(FIRE));
        assertEquals(21, game.screenState);
        assertEquals("replayed from the first line", 3, pageCutscene());
        assertTrue(framesUntil(3, 2));
    }

    @Test
    public void normalLevelEndsWithBoss44TallyAndSavesTheNextLevel() throws Exception {
        playLevel(2);
        // Allows up to 400 passes to reach level 2's boss, type 44, which comes only near the
        // map's end, with scrollX at least 100.
        Sprite boss = walkToBoss(400);
        assertNotNull("boss came", boss);
        assertEquals(44, boss.type);
        assertTrue("near the map's end", getInt("scrollX") >= 100);
        defeat(boss);
        assertEquals("tally", 26, game.screenState);
        // 150 passes let the tally count up before OK moves on to level 3's intro, and 3 is saved
        // as record byte 1.
        frames(150);
        press(OK);
        assertEquals(27, game.screenState);
        assertEquals(3, game.level);
        assertEquals(3, savedRecord()[1]);
    }

    @Test
    public void tallyKeyBeforeItSettlesAddsTheRestAtOnce() throws Exception {
        playLevel(2);
        Sprite boss = walkToBoss(400);
        defeat(boss);
        assertEquals(26, game.screenState);
        // OK before the tally settles finishes it at once: killCount jumps to enemiesDefeated and
        // pendingBonus empties into the score, so further passes add nothing and a second OK is
        // needed to leave.
        press(OK);
        assertEquals("first key settles the tally", 26, game.screenState);
        assertEquals(getInt("enemiesDefeated"), getInt("killCount"));
        assertEquals(0, getInt("pendingBonus"));
        int settled = game.score;
        frames(5);
        assertEquals(settled, game.score);
        press(OK);
        assertEquals(27, game.screenState);
    }

    @Test
    public void bossLevelsBringTheirBossAtOnce() throws Exception {
        // Each level is paired with its boss type, and on each one the boss must be on the field
        // within 3 passes.
        int[] levels = {3, 6, 9, 12, 13};
        int[] bosses = {45, 45, 46, 46, 47};
        for (int i = 0; i < levels.length; i++) {
            playLevel(levels[i]);
            Sprite boss = walkToBoss(3);
            assertNotNull("boss on level " + levels[i], boss);
            assertEquals("boss on level " + levels[i], bosses[i], boss.type);
        }
    }

    @Test
    public void bossLevelEndPlaysTheZSceneThenTheNextLevel() throws Exception {
        playLevel(3);
        // After boss level 3, the closing cutscene takes 2 FIRE presses and leads to level 4's
        // intro, with 4 already saved.
        defeat(walkToBoss(3));
        assertEquals("closing cutscene", 21, game.screenState);
        assertEquals(2, pageCutscene());
        assertEquals("next level intro", 27, game.screenState);
        assertEquals(4, game.level);
        assertEquals(4, savedRecord()[1]);
    }

    @Test
    public void lastBossLeadsToTheEnd() throws Exception {
        playLevel(13);
        // Level 13's closing cutscene leads to state 32, The End, instead of a next level.
        defeat(walkToBoss(3));
        assertEquals(21, game.screenState);
        pageCutscene();
        assertEquals("The End", 32, game.screenState);
        assertEquals(13, game.level);
    }

    @Test
    public void difficultyChosenDuringAGameWaitsForTheNextLevelStart() throws Exception {
        playLevel(2);
        // BACK pauses into the in-game menu; the difficulty flip is then queued with a notice,
        // state 29, and hardDifficulty stays false even after quitting until the next level
        // starts.
        press(BACK);
        menuTo(1);
        press(action(FIRE));
        press(action(DOWN));
        press(action(DOWN));
        press(action(FIRE));
        assertEquals("queued notice", 29, game.screenState);
        assertEquals(false, field("hardDifficulty"));
        press(OK);
        press(BACK);
        quitToMenu();
        assertEquals(false, field("hardDifficulty"));
        playFromMenu(2);
        assertEquals(true, field("hardDifficulty"));
    }

    /** At the map's end an enemy on the view's right edge probes the map's last column. */
    @Test
    public void enemyOnTheRightEdgeAtTheMapEndStillMoves() throws Exception {
        // scrollX is set one tile short of the last view with a 16-pixel offset, so the view's
        // right edge falls on the map's last column, where an enemy spawned at the screen width
        // probes.
        playLevel(2);
        set("scrollX", getInt("mapWidthTiles") - (getInt("viewTilesX") + 1));
        set("pixelOffsetX", 16);
        Sprite ninja = spawn(40, game.screenWidthPx, game.player.y);
        // Up to 10 passes for the enemy's x to change from where it was placed.
        for (int i = 0; i < 10 && ninja.x == game.screenWidthPx; i++) {
            pass();
        }
        assertNotEquals("the tick went on to the enemy's move", game.screenWidthPx, ninja.x);
    }

    /** With no sprite left when the map's end is reached, the boss still comes. */
    @Test
    public void bossComesAtTheMapEndWhenNoEnemyIsLeft() throws Exception {
        // Walks until scrollX reaches 102, clearing the sprite list and live-enemy count on every
        // pass from 98 on; after that, up to 40 more passes must bring the boss.
        playLevel(2);
        game.keyPressed(action(RIGHT));
        for (int i = 0; i < 400 && getInt("scrollX") < 102; i++) {
            game.player.health = 100;
            if (getInt("scrollX") >= 98) {
                // Every enemy has been dealt with: none left on the field.
                set("sprites", null);
                set("liveEnemies", 0);
            }
            frame();
            if (game.player.action == 0) {
                game.keyPressed(action(RIGHT));
            }
        }
        Sprite boss = walkToBoss(40);
        assertNotNull("boss 44 after the map's end", boss);
    }
}
