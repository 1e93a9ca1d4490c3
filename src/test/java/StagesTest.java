/*
 * Plays whole stages with helpers such as enterStage, playStage, lastWave and paintWhile, then
 * checks state(), GameConfig.stageIndex, money, statistics and the saved record. Training is
 * checked for its wave order, statistics, one-time award and hit-rate rule, and for a time-out
 * that restarts the stage. Missions are checked for their stage sequence, briefing stories and
 * three ways to fail. Combat is checked for two-stage chapters and the same three losses. The
 * tests set static fields such as gameMode, stageIndex and ammoTable directly to reach a case,
 * then let painted frames move the game on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How stages are won and lost, and how waves and stages follow each other in each mode. */
public class StagesTest extends GameTestBase {

    @Test
    public void trainingWavesThenStatisticsAndTheAwardPaidOnce() {
        enterStage(0, 0);
        assertTrue(shootNext(1));
        // Frames are painted until the first wave's board is gone and waveIndex moves on.
        paintWhile(PLAY, 1);
        while (state() == PLAY && GameConfig.waveIndex == 0) {
            paint(1);
        }
        assertEquals("second wave", 1, GameConfig.waveIndex);
        assertEquals(7, world().sprites[0].type);
        playStage(1000);
        assertEquals(STATS, state());
        // statValues index 1 holds shots, index 2 hits, index 3 the hit rate and index 5 the
        // headshot rate in percent.
        assertEquals("shots", 2, GameCanvas.statValues[1]);
        assertEquals("hits", 2, GameCanvas.statValues[2]);
        assertEquals("headshot rate", 100, GameCanvas.statValues[5]);
        assertEquals(2000 + GameConfig.trainingRewards[0][0], GameCanvas.money);
        assertEquals(1, GameConfig.stageIndex);

        // Replaying stage 0 shows the stats again but adds no second award.
        enterStage(0, 0);
        playStage(1000);
        assertEquals(STATS, state());
        assertEquals("a stage pays once", 2000 + GameConfig.trainingRewards[0][0], GameCanvas.money);
        assertEquals(1, GameConfig.stageIndex);
    }

    @Test
    public void trainingStage11NeedsItsHitRate() {
        // Marks training stage 9 as passed before entering stage 10.
        GameConfig.trainingRewards[9][1] = 1;
        enterStage(0, 10);
        GameConfig.lensX = GameConfig.lensY = 0;
        // Six shots with the lens at 0,0 that hit nothing, which pulls the hit rate below 60.
        for (int miss = 0; miss < 6; miss++) {
            fire();
        }
        playStage(3000);
        assertEquals(STATS, state());
        assertTrue("hit rate " + GameCanvas.statValues[3], GameCanvas.statValues[3] < 60);
        assertEquals("the stage is not passed", 10, GameConfig.stageIndex);
        assertEquals(2000, GameCanvas.money);
        assertEquals(0, GameConfig.trainingRewards[10][1]);

        // FIRE on the statistics screen returns to the briefing of the same stage. The second FIRE
        // starts it, and this time the stage is played without the misses.
        press(FIRE);
        assertEquals("the same stage again", BRIEFING, state());
        press(FIRE);
        playStage(3000);
        assertTrue(GameCanvas.statValues[3] >= 60);
        assertEquals(11, GameConfig.stageIndex);
        assertEquals(2000 + GameConfig.trainingRewards[10][0], GameCanvas.money);
    }

    @Test
    public void trainingTimeOutRestartsTheStageAndGivesControlBack() {
        enterStage(0, 0);
        assertTrue(shootNext(1));
        paint(10);
        assertEquals(1, GameConfig.waveIndex);
        // A time-out puts the stage back at wave 0 with timeLeft refilled from trainingTimes[0].
        world().timeLeft = 0;
        paint(1);
        assertEquals("from the first wave", 0, GameConfig.waveIndex);
        assertEquals(world().trainingTimes[0], world().timeLeft);
        assertTrue("time-out message", new Frame().images.contains((int) SpriteManager.imagePause));
        press('5');
        assertEquals("no shot during the message", 5, world().cursorIndex);
        // The message blocks fire until 25 frames have brought actionTimer down to 0.
        paint(25);
        assertEquals(0, GameConfig.actionTimer);
        press('5');
        assertEquals("the player shoots again", 4, world().cursorIndex);
        assertEquals(PLAY, state());

        // Stage 1 opens with two boards, so after the restart one hit is not enough to leave wave
        // 0.
        enterStage(0, 1);
        assertTrue(shootNext(1));
        paint(10);
        world().timeLeft = 0;
        paint(1);
        assertTrue(shootNext(1));
        paint(10);
        assertEquals("one of the two boards is still up", 0, GameConfig.waveIndex);
    }

    @Test
    public void missionStagesRun1_2_4_5_6_8_10() throws Exception {
        // Stages 3, 7 and 9 are skipped, next[i] is the stage expected after stages[i], and 11
        // means the mission has ended.
        int[] stages = {1, 2, 4, 5, 6, 8, 10};
        int[] next = {2, 4, 5, 6, 8, 10, 11};
        for (int i = 0; i < stages.length; i++) {
            enterStage(1, stages[i]);
            // lastWave jumps to the final wave, so playStage only has to clear the last targets.
            lastWave(world().missionTargets);
            int money = GameCanvas.money;
            playStage(5000);
            assertEquals("after stage " + stages[i], next[i], GameConfig.stageIndex);
            assertTrue(GameCanvas.money > money);
            if (next[i] < 11) {
                assertEquals(BRIEFING, state());
                assertEquals(next[i], GameConfig.stageReached[1]);
                // Each won stage is saved, so the record already names the next stage.
                assertEquals(next[i], new Saved().missionStage);
            } else {
                assertEquals("the mission is over", NEW_GAME, state());
                // stageReached stays at 10, the last stage, once the mission is over.
                assertEquals(10, GameConfig.stageReached[1]);
            }
        }
    }

    @Test
    public void missionBriefingsTellTheStoryAtStages1To10() {
        GameConfig.gameMode = 1;
        // Story i belongs to stage stages[i], and its first 50 characters must appear within 70
        // frames.
        int[] stages = {1, 2, 4, 6, 10};
        for (int story = 0; story < stages.length; story++) {
            GameConfig.stageIndex = stages[story];
            GameCanvas.setState((byte) BRIEFING);
            assertTrue("story " + story, showsWithin(70, canvas.storyTexts[story].substring(0, 50)));
        }
        // Stage 5 has no story.
        GameConfig.stageIndex = 5;
        GameCanvas.setState((byte) BRIEFING);
        for (String story : canvas.storyTexts) {
            assertFalse("no story at stage 5", showsWithin(70, story.substring(0, 50)));
        }
        press(FIRE);
        assertEquals(LOADING, state());
    }

    @Test
    public void missionIsLostOnTimeHealthOrEmptyWeapons() {
        // Weapons 0 and 2 are owned, so emptying one still leaves the other.
        GameCanvas.weaponsOwned[2] = 1;
        for (int way = 0; way < 3; way++) {
            enterStage(1, 1);
            GameWorld w = world();
            if (way == 0) {
                w.timeLeft = 0;
            } else if (way == 1) {
                w.health = 1;
                // A lens flash of 18 costs one health, taking it from 1 to 0.
                GameConfig.lensFlash = 18;
                paint(1);
                assertEquals("a lens flash costs health", 0, w.health);
            } else {
                // Emptying weapon 2 alone does not end the stage, since weapon 0 still has rounds.
                // The test then leaves weapon 0 with a single round and fires it.
                GameWorld.ammoTable[2][0] = 0;
                GameWorld.ammoTable[2][1] = 1;
                paint(1);
                assertEquals("one weapon left with rounds", 0, GameConfig.actionTimer);
                GameWorld.ammoTable[0][0] = 1;
                GameWorld.ammoTable[0][1] = 1;
                GameConfig.lensX = GameConfig.lensY = 0;
                press('5');
                paint(5);
                assertEquals(0, rounds(0));
            }
            paint(1);
            // A messageIndex of 5 marks the failed mission, whatever the cause.
            assertEquals("mission failed", 5, w.messageIndex);
            paintWhile(PLAY, 25);
            // A lost mission goes back to the same stage's briefing without losing reached
            // progress.
            assertEquals("the stage again", BRIEFING, state());
            assertEquals(1, GameConfig.stageIndex);
            assertEquals(1, GameConfig.stageReached[1]);
        }
    }

    @Test
    public void combatChaptersRunTwoStagesAndAreCleared() throws Exception {
        for (int chapter = 0; chapter < 3; chapter++) {
            GameConfig.gameMode = 2;
            GameConfig.selectedDifficulty = 1;
            GameCanvas.selectedWeapon = 3;
            GameCanvas.setState((byte) CHAPTERS);
            for (int i = 0; i < chapter; i++) {
                press(RIGHT);
            }
            press(FIRE);
            // Chapter c starts at stage 3c. Each chapter is played as two stages and is then
            // marked cleared, and stageIndex goes back to 0.
            assertEquals(3 * chapter, GameConfig.stageIndex);
            for (int stage = 0; stage < 2; stage++) {
                loadAndPlay();
                lastWave(world().combatTargets);
                // The stage's reward is read from normalRewards before it is played, and the money
                // must rise by at least that much.
                int money = GameCanvas.money, reward = world().normalRewards[GameConfig.stageIndex];
                playStage(5000);
                assertTrue("reward of stage " + (3 * chapter + 2 * stage), GameCanvas.money >= money + reward);
                assertEquals(GameCanvas.money, new Saved().money);
            }
            assertEquals(CHAPTERS, state());
            assertEquals(1, GameCanvas.levelCleared[chapter]);
            assertEquals(0, GameConfig.stageIndex);
        }
    }

    @Test
    public void combatIsLostOnTimeHealthOrRounds() {
        enterCombat(0, 3);
        for (int way = 0; way < 3; way++) {
            GameWorld w = world();
            if (way == 0) {
                w.timeLeft = 0;
            } else if (way == 1) {
                w.health = 0;
            } else {
                GameWorld.ammoTable[6][0] = 0;
                GameWorld.ammoTable[6][1] = 1;
            }
            paint(1);
            // The message index is 0 for time, 1 for health and 5 for an empty weapon 6.
            assertEquals(new int[]{0, 1, 5}[way], w.messageIndex);
            paintWhile(PLAY, 25);
            // A lost combat stage goes to LOADING at the same stage, not to a briefing.
            assertEquals("the stage again", LOADING, state());
            assertEquals(3, GameConfig.stageIndex);
            loadAndPlay();
        }
    }
}
