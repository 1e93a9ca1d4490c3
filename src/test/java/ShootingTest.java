/*
 * Checks how one shot is scored by entering a stage through GameTestBase, aiming at a sprite or
 * pickup and firing with key '5' or fire(). The results are read back from the static fields of
 * GameCanvas, GameConfig and GameWorld: the message text, points, money, time, health, counters
 * and ammo. Each test records the values it checks before the shot and compares the deltas, so
 * earlier shots in the same test do not matter. Every shot runs in the same order: aim, look, then
 * press or fire. paint(n) then advances frames so that reloads and hit animations can finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a shot: part codes, hostages, rounds and clips, pickups. */
public class ShootingTest extends GameTestBase {
    /**
     * Indexed by part code minus one, so the codes run from 1 (head) to 6 (right leg).
     */
    static final String[] PARTS = {"Headshot.", "Body hit.", "Left hand hit.", "Right hand hit.", "Left leg hit.", "Right leg hit."};

    /** The hit message of part `code` worth `points`. */
    static String message(int code, int points) {
        // Only the headshot puts a space after the plus sign: message(1, 300) gives "Headshot. +
        // 300 pts." but message(2, 200) gives "Body hit. +200 pts.".
        return PARTS[code - 1] + (code == 1 ? " + " : " +") + points + " pts.";
    }

    @Test
    public void missionHitPartsPayPointsAndMoney() {
        enterStage(1, 1);
        // The pay per part code in a mission is 300 for the head, 200 for the body and 100 for
        // each limb. The same amount is added to both points and money.
        int[] pay = {300, 200, 100, 100, 100, 100};
        for (int code = 1; code <= 6; code++) {
            // A snapshot taken before each shot, so the assertions check only what this one hit
            // adds.
            int money = GameCanvas.money, points = world().points;
            assertTrue("a target hit on part " + code, shootNext(code));
            assertEquals(message(code, pay[code - 1]), GameCanvas.messageText);
            assertEquals(points + pay[code - 1], world().points);
            assertEquals(money + pay[code - 1], GameCanvas.money);
        }
    }

    @Test
    public void trainingHitPartsScorePointsAndCountHits() {
        enterStage(0, 13);
        // Training scores a tenth of the mission pay for the same parts and adds no money.
        int[] points = {30, 20, 10, 10, 10, 10};
        for (int code = 1; code <= 6; code++) {
            GameWorld w = world();
            int trainingPoints = w.trainingPoints, shots = w.shotCount, hits = w.hitCount, headshots = w.headshotCount;
            assertTrue("a board hit on part " + code, shootNext(code));
            assertEquals(message(code, points[code - 1]), GameCanvas.messageText);
            assertEquals(trainingPoints + points[code - 1], w.trainingPoints);
            assertEquals(shots + 1, w.shotCount);
            assertEquals(hits + 1, w.hitCount);
            // The headshot counter rises only for code 1, while the shot and hit counters rise on
            // every hit.
            assertEquals(headshots + (code == 1 ? 1 : 0), w.headshotCount);
            // Money stays at the start value of 2000 throughout, since training stages pay only
            // when they end.
            assertEquals("training pays at the end of the stage", 2000, GameCanvas.money);
        }
    }

    @Test
    public void hostageHitsArePunished() {
        enterStage(0, 3);
        Enemy board = world().sprites[1];
        assertTrue(aimAt(board, 7));
        look();
        int timeLeft = world().timeLeft;
        press('5');
        assertEquals("Hostage hit. - 2 secs.", GameCanvas.messageText);
        // The "- 2 secs" penalty takes 200 from timeLeft.
        assertEquals(timeLeft - 200, world().timeLeft);

        enterStage(1, 8);
        for (int i = 0; i < 2; i++) {
            Enemy hostage = world().bystanders[i];
            // Points are set to 500 and then to 100. The 300 penalty leaves 200 in the first case,
            // and in the second it would go to -200, so this checks the floor at 0.
            world().points = 500 - 400 * i;
            assertTrue(aimAt(hostage, 7));
            look();
            fire();
            assertEquals("Accidental injury. -300 pts.", GameCanvas.messageText);
            assertEquals("points, not below 0", 200 * (1 - i), world().points);
        }

        // In combat the same mistake costs one point of health instead of points or time.
        enterCombat(0, 0);
        int health = world().health;
        assertTrue(aimAt(world().bystanders[0], 7));
        look();
        press('5');
        assertEquals("Accidental injury.", GameCanvas.messageText);
        assertEquals(health - 1, world().health);
    }

    @Test
    public void roundsComeFromClipsAndAnEmptyClipReloads() {
        enterStage(1, 1);
        GameWorld w = world();
        int clip = GameCanvas.weaponTable[0][1];
        // The weapon starts with four loaded rounds plus two clips' worth, each clip holding
        // weaponTable[0][1] rounds. Each of the next three shots takes one away.
        assertEquals(4 + 2 * clip, rounds(0));
        GameConfig.lensX = GameConfig.lensY = 0;
        for (int shot = 1; shot < 4; shot++) {
            fire();
            assertEquals(4 + 2 * clip - shot, rounds(0));
        }
        // The fourth shot empties the loaded rounds. The next frames load a full clip and leave
        // ammoTable[0][1] at 2.
        press('5');
        paint(5);
        assertEquals("a new clip", clip, GameWorld.ammoTable[0][0]);
        assertEquals(2, GameWorld.ammoTable[0][1]);
        // startX counts the reload down from about weaponTable[0][5]. It reaches 0 after that many
        // frames, and only then is fire accepted again.
        assertTrue("reloading", w.startX > GameCanvas.weaponTable[0][5] - 3);
        press('5');
        // A cursorIndex of 5 means the press was refused and 4 means a shot went off.
        assertEquals("no shot while reloading", 5, w.cursorIndex);
        paint(GameCanvas.weaponTable[0][5]);
        assertEquals(0, w.startX);
        press('5');
        assertEquals(4, w.cursorIndex);
        paint(6);

        // No loaded rounds and an ammoTable[0][1] of 1 leave nothing to fire or reload.
        GameWorld.ammoTable[0][0] = 0;
        GameWorld.ammoTable[0][1] = 1;
        press('5');
        assertEquals("no shot without rounds", 5, w.cursorIndex);
    }

    @Test
    public void pickupsGiveAClipHealthAndTimeOnce() {
        enterStage(1, 1);
        GameWorld w = world();
        // The first effect of each of these waves is a pickup. Variant 4 adds a clip, variant 0
        // adds a health point and variant 8 adds 500 to timeLeft.
        int[] waves = {3, 6, 1};
        for (int wave : waves) {
            GameConfig.waveIndex = wave;
            w.loadEffects();
            Actor pickup = w.effects[0];
            untilReady();
            aimAt(pickup);
            // Health is set to 2 so that a health pickup has room to add one below the cap of 3.
            w.health = 2;
            int clips = GameWorld.ammoTable[0][1], health = w.health, timeLeft = w.timeLeft;
            look();
            press('5');
            assertEquals(1, pickup.hidden);
            assertEquals(clips + (pickup.variant == 4 ? 1 : 0), GameWorld.ammoTable[0][1]);
            assertEquals(health + (pickup.variant == 0 ? 1 : 0), w.health);
            assertEquals(timeLeft + (pickup.variant == 8 ? 500 : 0), w.timeLeft);
            // Frames pass before the second press, which must find the pickup hidden and give
            // nothing again.
            paint(6);
            clips = GameWorld.ammoTable[0][1];
            health = w.health;
            look();
            press('5');
            assertEquals("taken once", clips, GameWorld.ammoTable[0][1]);
            assertEquals(health, w.health);
            paint(6);
        }
        // Wave 6 gives a health pickup, taken here at full health to show that health stays capped
        // at 3.
        GameConfig.waveIndex = 6;
        w.loadEffects();
        untilReady();
        aimAt(w.effects[0]);
        w.health = 3;
        look();
        press('5');
        assertEquals("health is at most 3", 3, w.health);
    }

    @Test
    public void aShotWhileATrainingBoardFallsIsHarmless() {
        enterStage(0, 3);
        Enemy hostage = world().sprites[1];
        assertTrue(aimAt(hostage, 7));
        // Paints frame by frame, up to 200 frames, until the hostage board is in state 11 with a
        // frame past the first, that is, while it is falling.
        for (int i = 0; i < 200 && !(hostage.state == 11 && hostage.frame > 0); i++) {
            paint(1);
        }
        assertTrue("the hostage board falls when its time is up", hostage.state == 11 && hostage.frame > 0);
        int timeLeft = world().timeLeft, hits = world().hitCount;
        press('5');
        // The shot is fired, but a falling board is neither hit nor penalized.
        assertEquals("the shot is fired", 4, world().cursorIndex);
        assertEquals("a falling board is not hit", hits, world().hitCount);
        assertEquals(timeLeft, world().timeLeft);
        paint(8);
        // Either state 2 or state 15 counts as down.
        assertTrue("the board is down", hostage.state == 2 || hostage.state == 15);
    }
}
