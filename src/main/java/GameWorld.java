/*
 * Runs one level of a shooting game seen through a magnified lens, on state inherited from
 * GameConfig: gameMode picks one of three modes (0, 1, 2), stageIndex the stage and waveIndex the
 * current wave. initLevel restores the static ammoTable, clears the counters, builds the wave's
 * Enemy arrays with loadTargets and the Actor arrays with loadEffects, and sets the time budget in
 * timeLeft. update advances clips, waves, stage progression and lens movement; paint draws the stage,
 * the lens through drawSpotlight and the HUD through drawHud; handleKey turns key codes into
 * shots, lens moves and weapon changes. The three share a message handshake: scheduleAction stores
 * a frame count in actionTimer and the message in messageIndex. While it runs, update in modes 1 and
 * 2 stops and paint counts it down, then changes the GameCanvas screen, while cursorIndex and
 * startX pace firing and reloading between handleKey, update and drawHud.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends GameConfig {
    /**
     * One row per weapon index. Column 0 is the count left in the current clip and column 1 the
     * number of clips counting that one, so the rounds left are col0 + (col1 - 1) *
     * weaponTable[w][1]; with row {4, 3, 1, 0} and a clip size of 5 that is 4 + 2 * 5 = 14. Column
     * 2 is the charge count that key 35 spends and drawHud prints, and column 3 a flag that update
     * sets once it has counted the weapon as empty. Static, so all instances share it; initLevel
     * replaces it with these defaults.
     */
    public static int[][] ammoTable = {{4, 3, 1, 0},
                                       {4, 4, 2, 0},
                                       {4, 5, 3, 0},
                                       {4, 5, 4, 0},
                                       {6, 6, 4, 0},
                                       {6, 7, 6, 0},
                                       {6, 9, 9, 0}};
    /**
     * Set by key 42 when the weapon is ready; update consumes it by moving
     * GameCanvas.selectedWeapon to the next owned slot.
     */
    boolean switchPending = false;
    /**
     * emptySlotCount first counts owned weapons in initLevel, then is set back to 0 and reused by
     * update as the number of owned weapons found out of rounds. activeIndex is the fill position
     * while activeSlots is built, so it ends equal to the owned count.
     */
    byte emptySlotCount, activeIndex;
    /**
     * Indices of owned weapons in ascending order, rebuilt by initLevel from
     * GameCanvas.weaponsOwned; the weapon switch and the all-empty check in update walk it.
     */
    byte[] activeSlots;
    Random random = new Random();

    /**
     * Restarts the headshot effect: paint counts forceCount down from 10 and, while it stays
     * positive, raises fillLevel by one per frame up to 5.
     */
    public void resetTimers() {
        forceCount = 10;
        fillLevel = 0;
    }

    /**
     * Restarts the countdown that paint lowers each frame; handleKey calls this after hostage and
     * bystander hits.
     */
    public void resetCooldown() {
        hitCooldown = 10;
    }

    /**
     * Builds the Enemy arrays for the current mode, stage and wave: sprites are the targets
     * counted for wave completion, bystanders are figures whose hits cost points or health, and
     * newSprites is a fixed set of three. The tables are indexed [stageIndex][waveIndex], so
     * waveIndex must be a valid wave for the stage. update calls this again after every finished
     * wave, so whatever is not rebuilt here carries over into the next wave.
     */
    public void loadTargets() {
        sprites = null;
        newSprites = null;
        // bystanders survive between waves of a stage and are cleared only when the first wave loads;
        // mode 1 stage 2 rebuilds them on every wave below.
        if (waveIndex == 0) bystanders = null;
        switch (gameMode) {
            case 0:
                // Mode 0 takes its targets from trainingTargets, which initLevel loads from
                // enemyPos_XL.dat.
                sprites = new Enemy[trainingTargets[stageIndex][waveIndex].length];
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = new Enemy(trainingTargets[stageIndex][waveIndex][i]);
                }
                break;
            case 1:
                // Stages 0, 3 and 9 take nothing from missionTargets: stage 3 gets its two fixed
                // targets below, and stages 0 and 9 leave sprites null.
                if (stageIndex != 0 && stageIndex != 3 && stageIndex != 9) {
                    sprites = new Enemy[missionTargets[stageIndex][waveIndex].length];
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i] = new Enemy(missionTargets[stageIndex][waveIndex][i]);
                    }
                }
                // Extra figures per mode 1 stage; stages not listed keep any bystanders from earlier
                // waves.
                switch (stageIndex) {
                    case 0:
                    case 9:
                        newSprites = new Enemy[3];
                        newSprites[0] = new Enemy(14);
                        newSprites[1] = new Enemy(15);
                        newSprites[2] = new Enemy(17);
                        break;
                    case 1:
                    case 6:
                    case 7:
                    case 8:
                        // Stages 1, 6, 7 and 8 build bystanders only on the first wave, so the same
                        // figures stay for the whole stage.
                        if (waveIndex == 0) {
                            bystanders = new Enemy[missionBystanders[stageIndex][waveIndex].length];
                            for (int i = 0; i < bystanders.length; i++) {
                                bystanders[i] = new Enemy(missionBystanders[stageIndex][waveIndex][i]);
                            }
                        }
                        break;
                    // Stage 2 rebuilds bystanders on every wave; update pairs bystanders[k] with
                    // sprites[k] there, so both arrays must line up for the waves it checks.
                    case 2: {
                        bystanders = null;
                        bystanders = new Enemy[missionBystanders[stageIndex][waveIndex].length];
                        for (int i = 0; i < bystanders.length; i++) {
                            bystanders[i] = new Enemy(missionBystanders[stageIndex][waveIndex][i]);
                        }
                    }
                    break;
                    // Both fixed targets face left and stand on row 128; mode 2 stage 9 uses the
                    // same pair.
                    case 3:
                        sprites = new Enemy[2];
                        sprites[0] = new Enemy(13);
                        sprites[0].facingLeft = true;
                        sprites[1] = new Enemy(16);
                        sprites[1].facingLeft = true;
                        sprites[0].y = sprites[1].y = 128;
                        break;
                }
                break;
            case 2:
                switch (stageIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                        // Most mode 2 stages take targets from combatTargets for every wave.
                        sprites = new Enemy[combatTargets[stageIndex][waveIndex].length];
                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i] = new Enemy(combatTargets[stageIndex][waveIndex][i]);
                        }
                        // bystanders come from combatBystanders only on wave 0 and then stay for the whole
                        // stage.
                        if (waveIndex == 0) {
                            bystanders = new Enemy[combatBystanders[stageIndex][waveIndex].length];
                            for (int i = 0; i < bystanders.length; i++) {
                                bystanders[i] = new Enemy(combatBystanders[stageIndex][waveIndex][i]);
                            }
                        }
                        break;
                    case 9:
                        sprites = new Enemy[2];
                        sprites[0] = new Enemy(13);
                        sprites[0].facingLeft = true;
                        sprites[1] = new Enemy(16);
                        sprites[1].facingLeft = true;
                        sprites[0].y = sprites[1].y = 128;
                        break;
                    // These mode 2 stages get the same fixed trio of newSprites as mode 1 stages 0
                    // and 9 and leave sprites null.
                    case 10:
                    case 11:
                    case 15:
                        newSprites = new Enemy[3];
                        newSprites[0] = new Enemy(14);
                        newSprites[1] = new Enemy(15);
                        newSprites[2] = new Enemy(17);
                        break;
                }
                break;
        }
        // Mode 0 table positions are shifted 16 pixels right; update compares its patrol bounds
        // against the shifted x.
        if (gameMode == 0 && sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].x += 16;
            }
        }
        // The rest applies to modes 1 and 2 only; a null sprites array returns here, which covers
        // stages that only got newSprites.
        if ((gameMode != 1 && gameMode != 2) || sprites == null) return;
        for (int i = 0; i < sprites.length; i++) {
            // Targets placed below row 172 are marked as done.
            if (gameMode == 1 && stageIndex == 10 || sprites[i].y <= 172 || sprites[i].state == 2 || sprites[i].state == 15) continue;
            // Such targets lose one speed point and get state 2, which update counts into
            // finishedCount and turns into 15, so they finish the wave without a shot. Mode 1
            // stage 10 skips this for all targets, and targets already in state 2 or 15 are left
            // alone.
            sprites[i].speed--;
            sprites[i].state = 2;
        }
    }

    /**
     * Builds the Actor arrays for the current stage: items from missionProps or combatProps, pickups in
     * effects from missionPickups[stageIndex][waveIndex], and enemies through loadFixedEffects. items and
     * enemies are cleared first, but effects is only replaced, so a stage that assigns none keeps
     * the earlier array.
     */
    public void loadEffects() {
        items = null;
        enemies = null;
        switch (gameMode) {
            case 1:
                switch (stageIndex) {
                    case 0:
                    case 9:
                        loadFixedEffects();
                        break;
                    case 1:
                    case 2:
                        // Mode 1 stages 1 and 2 get both a per-stage items list and the wave's
                        // pickups; paint draws items for these stages without a null check, so
                        // this must run before paint.
                        items = new Actor[missionProps[stageIndex].length];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = new Actor(missionProps[stageIndex][i]);
                        }
                        effects = new Actor[missionPickups[stageIndex][waveIndex].length];
                        for (int i = 0; i < effects.length; i++) {
                            effects[i] = new Actor(missionPickups[stageIndex][waveIndex][i]);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        // These stages get pickups only; paint and handleKey skip pickups when
                        // effects is null.
                        effects = new Actor[missionPickups[stageIndex][waveIndex].length];
                        for (int i = 0; i < effects.length; i++) {
                            effects[i] = new Actor(missionPickups[stageIndex][waveIndex][i]);
                        }
                        break;
                }
                break;
            case 2:
                switch (stageIndex) {
                    case 0:
                        // Mode 2 stage 0 gets items from combatProps; the other mode 2 stages get
                        // none here.
                        items = new Actor[combatProps[stageIndex].length];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = new Actor(combatProps[stageIndex][i]);
                        }
                        break;
                    case 10:
                    case 11:
                    case 15:
                        loadFixedEffects();
                        break;
                }
                break;
        }
        // Pickups outside the playable area are hidden at load: a mapY beyond 204 or a mapX beyond
        // 172 sets hidden to 1, which handleKey treats as already collected.
        if (gameMode != 1 || effects == null) return;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].mapY > 204 && effects[i].hidden != 1) effects[i].hidden = 1;
            if (effects[i].mapX > 172 && effects[i].hidden != 1) effects[i].hidden = 1;
        }
    }

    /**
     * Fills enemies with five Actors from the first five enemyRects entries, so enemyRects must
     * hold at least five.
     */
    public void loadFixedEffects() {
        enemies = new Actor[5];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Actor(enemyRects[i]);
        }
    }

    /**
     * Starts a level in mode gameMode at stage stageIndex: restores ammoTable, clears wave, input
     * and scoring counters, sets the stage width, builds targets and pickups, sets the time
     * budget, loads weapon handling from GameCanvas.weaponTable and rebuilds the list of owned
     * weapons. loadTargets and loadEffects read waveIndex, so it must be reset to 0 before they
     * run.
     */
    public void initLevel() {
        // A fresh table each level, so clips spent or picked up in earlier levels do not carry
        // over.
        ammoTable = new int[][]{{4, 3, 1, 0},
                                {4, 4, 2, 0},
                                {4, 5, 3, 0},
                                {4, 5, 4, 0},
                                {6, 6, 4, 0},
                                {6, 7, 6, 0},
                                {6, 9, 9, 0}};
        // Wave 0, no finished targets, no pending lens flash and no held direction keys.
        lensFlash = waveIndex = finishedCount = 0;
        leftHeld = rightHeld = upHeld = downHeld = false;
        // health starts at 3 in every mode; mode 2 overrides it below by selectedDifficulty.
        if (health != 3) health = 3;
        shotMarked = false;
        // screenWidth bounds the lens in clampCamera: 208 keeps it inside one view width, 240 lets
        // the view scroll sideways.
        if (gameMode == 0) {
            // Only mode 0 reads its layout from a file; the other modes use the built-in tables.
            trainingTargets = loadLevels("enemyPos_XL.dat");
            screenWidth = 208;
        } else if (gameMode == 1) {
            if (stageIndex == 2 || stageIndex == 0 || stageIndex == 9) {
                screenWidth = 208;
            } else {
                screenWidth = 240;
            }
        } else {
            if (stageIndex == 9 || stageIndex == 10 || stageIndex == 11 || stageIndex == 15) {
                screenWidth = 208;
            } else {
                screenWidth = 240;
            }
        }
        trainingPoints = 0;
        offsetX = headshotCount = bystandersLeft = shotCount = hitCount = hostageHits = combo = delay = speed = 0;
        // One-shot flags for the mode 0 instruction pauses in update: row 0 serves stage 13, row 1
        // stage 14, row 2 stage 15 and row 3 stages 16 to 19.
        lengths = new byte[][]{{0, 0}, {0, 0}, {0, 0, 0}, {0}, {0}, {0}, {0}};
        SpriteManager.setBufferImage(backBuffer);
        // Both loaders read stageIndex and the waveIndex of 0 set above.
        loadTargets();
        loadEffects();
        // timeLeft is the countdown that update lowers by one per step; its starting value comes from
        // a different table per mode.
        if (gameMode == 0) {
            timeLeft = trainingTimes[stageIndex];
        } else if (gameMode == 1) {
            timeLeft = missionTimes[stageIndex];
        } else {
            // In mode 2, selectedDifficulty picks both the starting health (5, 3 or 2) and the time
            // table; a selectedDifficulty outside 0 to 2 leaves timeLeft unchanged.
            switch (selectedDifficulty) {
                case 0:
                    health = 5;
                    timeLeft = easyTimes[stageIndex];
                    break;
                case 1:
                    health = 3;
                    timeLeft = normalTimes[stageIndex];
                    break;
                case 2:
                    health = 2;
                    timeLeft = hardTimes[stageIndex];
                    break;
            }
        }
        // sparkCount from weapon column 3 drives the lens sway in update, flashTimer from column 4
        // picks the movement ramp, and startX 0 clears any reload delay.
        if (GameCanvas.state == GameCanvas.STATE_LOADING || gameMode == 0) {
            if (gameMode != 2) {
                sparkCount = GameCanvas.weaponTable[GameCanvas.selectedWeapon][3];
                flashTimer = GameCanvas.weaponTable[GameCanvas.selectedWeapon][4];
                startX = 0;
            }
        }
        if (GameCanvas.state == GameCanvas.STATE_LOADING && gameMode == 2) {
            // In mode 2 on screen 1 the stage's round count from combatRounds is split into clips of
            // weaponTable[w][1]. With 17 rounds and clips of 5: 17 % 5 = 2, so column 0 becomes 2
            // and column 1 becomes 17 / 5 + 1 = 4, giving 2 + 3 * 5 = 17 rounds. With 15 rounds
            // column 1 becomes 3 and column 0 keeps its default from the table restored above.
            if (combatRounds[selectedDifficulty][stageIndex] % GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] == 0) {
                ammoTable[GameCanvas.selectedWeapon][1] = combatRounds[selectedDifficulty][stageIndex] / GameCanvas.weaponTable[GameCanvas.selectedWeapon][1];
            } else {
                ammoTable[GameCanvas.selectedWeapon][0] = combatRounds[selectedDifficulty][stageIndex] % GameCanvas.weaponTable[GameCanvas.selectedWeapon][1];
                ammoTable[GameCanvas.selectedWeapon][1] = (combatRounds[selectedDifficulty][stageIndex] / GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] + 1);
            }
            sparkCount = GameCanvas.weaponTable[GameCanvas.selectedWeapon][3];
            flashTimer = GameCanvas.weaponTable[GameCanvas.selectedWeapon][4];
            startX = 0;
        }
        activeSlots = null;
        emptySlotCount = 0;
        activeIndex = 0;
        // Two passes over weaponsOwned: the first counts entries equal to 1 to size activeSlots,
        // the second stores their indices in ascending order.
        for (byte i = 0; i < GameCanvas.weaponsOwned.length; i++) {
            if (GameCanvas.weaponsOwned[i] != 1) continue;
            emptySlotCount++;
        }
        activeSlots = new byte[emptySlotCount];
        for (byte i = 0; i < GameCanvas.weaponsOwned.length; i++) {
            if (GameCanvas.weaponsOwned[i] != 1) continue;
            activeSlots[activeIndex] = i;
            activeIndex++;
        }
        // From here emptySlotCount counts weapons that update finds out of rounds.
        emptySlotCount = 0;
    }

    /**
     * Queues the HUD through SpriteManager at positions offset by GameCanvas.offsetX/offsetY:
     * elapsedTime in three two-digit fields, points, the last hit icon, the time left, the rounds in the
     * clip, the clip count, the charge count, health and, while scopeOff is set, a framed
     * vehicle icon.
     */
    public void drawHud() {
        SpriteManager.addImageById(116, GameCanvas.offsetX, GameCanvas.offsetY, 20, (byte) 0, 10);
        // elapsedTime is split as elapsedTime / 3600, elapsedTime % 3600 / 60 and elapsedTime % 60 with image 95 between
        // the fields, so elapsedTime 3725 shows 1, 2 and 5. update adds 1 to elapsedTime whenever timeLeft is a
        // multiple of 10.
        SpriteManager.drawNumber(97, elapsedTime / 3600, GameCanvas.offsetX + 36, GameCanvas.offsetY + 15, digitRects, 1, 8, 2, 10);
        SpriteManager.addImageRegion(95, GameCanvas.offsetX + 42, GameCanvas.offsetY + 6, 0, 0, 8, 10, 20, (byte) 0, 10);
        SpriteManager.drawNumber(97, elapsedTime % 3600 / 60, GameCanvas.offsetX + 60, GameCanvas.offsetY + 15, digitRects, 1, 8, 2, 10);
        SpriteManager.addImageRegion(95, GameCanvas.offsetX + 66, GameCanvas.offsetY + 6, 0, 0, 8, 10, 20, (byte) 0, 10);
        SpriteManager.drawNumber(97, elapsedTime % 60, GameCanvas.offsetX + 84, GameCanvas.offsetY + 15, digitRects, 1, 8, 2, 10);
        // In mode 0 update copies trainingPoints into points every step, so this shows the points earned; in
        // modes 1 and 2 points collects reward points that a finished stage adds to
        // GameCanvas.money.
        SpriteManager.drawNumber(97, points, GameCanvas.offsetX + 165, GameCanvas.offsetY + 15, digitRects, 1, 8, 6, 10);
        // Shows the icon of the part just hit for 12 frames after a shot: handleKey sets iconTimer
        // to 12 and targetX to the summed hit codes, and only sums 1 to 6 select an itemRects
        // entry. iconTimer % 4 > 1 makes the inner icon blink, visible two frames out of four.
        if (iconTimer > 0 && targetX > 0 && targetX < 7) {
            iconTimer--;
            SpriteManager.addImageById(111, GameCanvas.offsetX + 30, GameCanvas.offsetY + 17, 20, (byte) 0, 10);
            if (iconTimer % 4 > 1) {
                SpriteManager.addImageInts(114, GameCanvas.offsetX + 30 + 3 + itemRects[targetX - 1][0], GameCanvas.offsetY + 17 + 1 + itemRects[targetX - 1][1], itemRects[targetX - 1], 20, (byte) 0, 11);
            }
        }
        // timeLeft is shown as timeLeft / 100, a separator from imageRects[10], then timeLeft % 100; timeLeft
        // 1234 shows 12 and 34.
        SpriteManager.drawNumber(96, timeLeft / 100, GameCanvas.offsetX + 87, GameCanvas.offsetY + 42, imageRects, 1, 16, 3, 10);
        SpriteManager.addImageBytes(96, GameCanvas.offsetX + 104, GameCanvas.offsetY + 37, imageRects[10], 20, (byte) 0, 10);
        SpriteManager.drawNumber(97, timeLeft % 100, GameCanvas.offsetX + 120, GameCanvas.offsetY + 42, digitRects, 1, 8, 2, 10);
        SpriteManager.addImageById(75, GameCanvas.offsetX, GameCanvas.offsetY + 208, 36, (byte) 0, 11);
        // One icon per round left in the clip beyond the one drawn at the firing cursor, stacked 6
        // pixels apart from y 183. During a reload startX is positive, which both removes that
        // many icons and moves the stack 6 pixels down per unit; with col0 4 and startX 0 three
        // icons sit at 183, 189 and 195.
        if (ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] > 0) {
            for (int i = 0; i < ammoTable[GameCanvas.selectedWeapon][0] - 1 - startX; i++) {
                SpriteManager.addImageInts(24, GameCanvas.offsetX + 3, GameCanvas.offsetY + startX * 6 + 208 - 25 + i * 6, playerRects[1], 36, (byte) 0, 11);
            }
        }
        if (startX == 0 && ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] > 0) {
            // The chambered round is drawn only when no reload runs. cursorIndex 5 at rest picks
            // playerRects[1]; while a shot plays, update steps cursorIndex from 4 down to 0,
            // picking playerRects[2] to [6] and moving the icon 3 pixels up and left per step.
            SpriteManager.addImageInts(24, GameCanvas.offsetX + 9 - (5 - cursorIndex) * 3, GameCanvas.offsetY + 208 - 32 - (5 - cursorIndex) * 3, playerRects[6 - cursorIndex], 36, (byte) 0, 11);
        }
        // The clip counter is the rounds left divided by the clip size, so 14 rounds with clips of
        // 5 shows 2. Stages and waves where update does not spend clips show image 119 instead;
        // these stage and wave conditions match those in update's reload step and have to change
        // together.
        if (gameMode == 1 && (stageIndex == 0 || stageIndex == 3 || stageIndex == 9)) {
            SpriteManager.addImageById(119, GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, 36, (byte) 0, 11);
        } else if (gameMode == 1) {
            if (stageIndex == 1 || stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 7 || stageIndex == 2 && waveIndex != 7 || stageIndex == 8 && waveIndex != 8 || stageIndex == 10 && waveIndex != 4) {
                SpriteManager.drawNumber(97, (ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1]) / GameCanvas.weaponTable[GameCanvas.selectedWeapon][1], GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, digitRects, 1, 8, 0, 11);
            } else {
                SpriteManager.addImageById(119, GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, 36, (byte) 0, 11);
            }
        } else if (gameMode == 2 && (stageIndex == 9 || stageIndex == 10 || stageIndex == 11 || stageIndex == 15)) {
            SpriteManager.addImageById(119, GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, 36, (byte) 0, 11);
        } else if (gameMode == 2) {
            if (stageIndex == 0 || stageIndex == 1 || stageIndex == 3 || stageIndex == 4 || stageIndex == 6 || stageIndex == 7 || stageIndex == 12 || stageIndex == 13 || stageIndex == 14 || stageIndex == 2 && waveIndex != 6 || stageIndex == 5 && waveIndex != 6 || stageIndex == 8 && waveIndex != 4 || stageIndex == 16 && waveIndex != 5) {
                SpriteManager.drawNumber(97, (ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1]) / GameCanvas.weaponTable[GameCanvas.selectedWeapon][1], GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, digitRects, 1, 8, 0, 11);
            } else {
                SpriteManager.addImageById(119, GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, 36, (byte) 0, 11);
            }
        } else {
            SpriteManager.addImageById(119, GameCanvas.offsetX + 60, GameCanvas.offsetY + 208 - 6, 36, (byte) 0, 11);
        }
        // Column 2 of the weapon's row is the charge count spent by key 35.
        SpriteManager.drawNumber(97, ammoTable[GameCanvas.selectedWeapon][2], GameCanvas.offsetX + 109, GameCanvas.offsetY + 208 - 6, digitRects, 1, 8, 0, 11);
        // health is lowered by lens flashes and by bystander hits in mode 2, raised to at most 3
        // by pickups, and ends the stage when it reaches 0 in modes 1 and 2.
        SpriteManager.drawNumber(97, health, GameCanvas.offsetX + 159, GameCanvas.offsetY + 208 - 6, digitRects, 1, 8, 0, 11);
        // The rest is drawn only while scopeOff is set, which key 48 toggles.
        if (!scopeOff) return;
        SpriteManager.addBoxShape((byte) 1, GameCanvas.offsetX + 208 - 100, GameCanvas.offsetY + 208 - 22 - 15, 100, 14, true, 20, 0, 11);
        SpriteManager.addBoxShape((byte) 1, GameCanvas.offsetX + 208 - 100, GameCanvas.offsetY + 208 - 22 - 15, 100, 14, false, 20, 0xFFFF00, 11);
        // The name of the selected weapon, as the shop labels weapon m with spriteRectsC[m + 1].
        SpriteManager.addImageBytes(73, GameCanvas.offsetX + 208 - 50, GameCanvas.offsetY + 208 - 22 - 7, GameCanvas.spriteRectsC[GameCanvas.selectedWeapon + 1], 3, (byte) 0, 11);
    }

    /**
     * Shows hudRects[messageIndex] at the view centre while a message runs; messageIndex
     * -1, used for the short pause between waves, draws nothing.
     */
    public void drawMessage() {
        if (messageIndex < 0) return;
        SpriteManager.addImageInts(105, GameCanvas.offsetX + 104, GameCanvas.offsetY + 104, hudRects[messageIndex], 17, (byte) 0, 1);
    }

    /**
     * Draws the magnified lens at (worldX, worldY), 2 * lensRadius pixels square, then the aiming
     * overlays. The zoom takes two passes: column i of frontGraphics is copied from the stage
     * image at worldX + lensRadius - (lensRadius - i) / zoom, and row i of backGraphics from
     * frontBuffer at row lensRadius - (lensRadius - i) / zoom. With lensRadius 30 and zoom 2,
     * columns 0, 30 and 59 read source columns worldX + 15, + 30 and + 44, so 60 pixels show about
     * 30 and zoom acts as the magnification.
     */
    public void drawSpotlight(int worldX, int worldY, int lensRadius, int zoom) {
        if (!scopeOff) {
            if (gameMode == 1) {
                switch (stageIndex) {
                    case 1:
                    case 2:
                        // Mode 1 stages 1 and 2 zoom images 0 and 8, the same pictures paint draws
                        // as their backgrounds.
                        int[] bodyIDs = {0, 8};
                        for (int i = 0; i < lensRadius * 2; i++) {
                            SpriteManager.drawImageRegionTo(frontGraphics, SpriteManager.getImage(bodyIDs[stageIndex - 1]), i, 0, worldX + (lensRadius - (lensRadius - i) / zoom),
                                                            worldY, 1, lensRadius * 2, 20, 0);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        // Indexed by stageIndex - 4: stage 4 uses image 9, 5 uses 10, 6 uses 2, 8 uses
                        // 3 and 10 uses 6, matching paint's background table.
                        int[] stageIDs = {9, 10, 2, -1, 3, -1, 6};
                        for (int i = 0; i < lensRadius * 2; i++) {
                            SpriteManager.drawImageRegionTo(frontGraphics, SpriteManager.getImage(stageIDs[stageIndex - 4]), i, 0, worldX + (lensRadius - (lensRadius - i) / zoom),
                                                            worldY, 1, lensRadius * 2, 20, 0);
                        }
                        break;
                }
            } else if (gameMode != 2) {
                for (int i = 0; i < lensRadius * 2; i++) {
                    SpriteManager.drawImageRegionTo(frontGraphics, screenBuffer, i, 0, worldX + (lensRadius - (lensRadius - i) / zoom),
                                                    worldY, 1, lensRadius * 2, 20, 0);
                }
            } else {
                switch (stageIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Indexed by stageIndex, as in paint: stage 0 uses image 0, 2 uses 1, 3 uses
                        // 2, 5 uses 3, 6 uses 4 and 8 uses 5. Mode 2 stages above 8 copy nothing
                        // in this pass.
                        int[] levelIDs = {0, -1, 1, 2, -1, 3, 4, -1, 5};
                        for (int i = 0; i < lensRadius * 2; i++) {
                            SpriteManager.drawImageRegionTo(frontGraphics, SpriteManager.getImage(levelIDs[stageIndex]), i, 0, worldX + (lensRadius - (lensRadius - i) / zoom),
                                                            worldY, 1, lensRadius * 2, 20, 0);
                        }
                        break;
                }
            }
            // Second pass: vertical zoom of the already widened strip, applied row by row into the
            // back buffer.
            for (int i = 0; i < lensRadius * 2; i++) {
                SpriteManager.drawImageRegionTo(backGraphics, frontBuffer, 0, i, 0, (lensRadius - (lensRadius - i) / zoom), lensRadius * 2, 1, 20, 0);
            }
            // Mask the lens row by row to a circle of radius lensRadius.
            for (int i = 0; i < lensRadius * 2; i++) {
                // xof is half the chord of the circle at row i, whose distance from the centre is
                // lensRadius - i; the slice of image 23 starts lensRadius - xof into the image, so
                // source and screen positions stay aligned across the 2 * xof width.
                int xof = SpriteManager.sqrtScaled((lensRadius * lensRadius) - ((lensRadius - i) * (lensRadius - i)));
                SpriteManager.addImageRegion(23, worldX + lensRadius - xof, worldY + i, (lensRadius - xof), i, xof * 2, 1, 20, (byte) 0, 1);
            }
        }
        // shotMarked is set by a shot in handleKey and cleared by resetInput; while set, image 108 is
        // drawn over the lens.
        if (shotMarked && !scopeOff) {
            SpriteManager.addImageRegion(108, worldX, worldY, 0, 0, (scopeOff ? 34 : 61), (scopeOff ? 34 : 61), 20, (byte) 0, 4);
        }
        // GameCanvas.shakeTimer being odd flashes a filled 60-pixel shape in colour 0xFFFF96 over
        // the lens on alternate frames.
        if (!scopeOff && GameCanvas.shakeTimer % 2 == 1) {
            SpriteManager.addFilledShape((byte) 2, worldX, worldY, 60, 60, 0, 360, true, 20, 0xFFFF96, 4);
        }
        // The reticle: image 107, 73 pixels square at (-6, -6), while scopeOff is clear; otherwise
        // image 110, switching every four frames (frameCount % 8 > 3) between a 20-pixel region at
        // (26, 3) drawn at +20 and a 26-pixel region at (0, 0) drawn at +17.
        SpriteManager.addImageRegion((scopeOff ? 110 : 107), worldX + (scopeOff ? (GameCanvas.frameCount % 8 > 3 ? 20 : 17) : -6), worldY + (scopeOff ? (GameCanvas.frameCount % 8 > 3 ? 20 : 17) : -6), (GameCanvas.frameCount % 8 > 3 && scopeOff ? 26 : 0), (GameCanvas.frameCount % 8 > 3 && scopeOff ? 3 : 0), (scopeOff ? (GameCanvas.frameCount % 8 > 3 ? 20 : 26) : 73), (scopeOff ? (GameCanvas.frameCount % 8 > 3 ? 20 : 26) : 73), 20, (byte) 0, 4);
    }

    /**
     * Draws one frame for the current mode and advances the frame-based counters: the headshot and
     * hit countdowns, the lens flash and the message countdown started by scheduleAction. Targets
     * and bystanders get updateAndDraw and paint here, so the early returns while a message shows
     * also skip those calls.
     */
    public void paint(Graphics g) {
        // After resetTimers, fillLevel climbs by one per frame to at most 5 while forceCount
        // counts down from 10.
        --forceCount;
        if (forceCount > 0) {
            if (fillLevel <= 4) fillLevel += 1;
        }
        --hitCooldown;
        if (hitCooldown > 0) {
        }
        if (sprites != null) {
            for (int j = 0; j < sprites.length; j++) {
                // Bars for targets of types 21 to 24: the bar image is cut to speed * 5 pixels
                // from the bottom of a 100-pixel column, so speed 20 fills it and speed 8 shows
                // the lower 40 pixels from source row 60. The portrait is column (type - 21) * 30
                // of image 21.
                if (sprites[j].type == 21 || sprites[j].type == 22 || sprites[j].type == 23 || sprites[j].type == 24) {
                    SpriteManager.addImageById(19, GameCanvas.offsetX + 208, GameCanvas.offsetY + 22, 24, (byte) 1, 0);
                    SpriteManager.addImageRegion(20, GameCanvas.offsetX + 208 - 3, GameCanvas.offsetY + 22 + 104, 0, 100 - sprites[j].speed * 5, 6, sprites[j].speed * 5, 40, (byte) 1, 0);
                    SpriteManager.addImageRegion(21, GameCanvas.offsetX + 208 - 11, GameCanvas.offsetY + 22 + 3, (sprites[j].type - 21) * 30, 0, 30, 30, 24, (byte) 1, 0);
                }
            }
        }
        // Mode 0: renders image 7 into screenBuffer, copies the visible 208-pixel square to g and
        // draws the lens unless the screen is 12 or 24.
        if (gameMode == 0) {
            SpriteManager.drawImageRegionTo(screenGraphics, SpriteManager.getImage(7), 0, 0, 0, 0, 208, 208, 20, 0);
            SpriteManager.drawImageRegionTo(g, screenBuffer, (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), 208, 208, 20, 0);
            if (GameCanvas.state != GameCanvas.STATE_BRIEFING && GameCanvas.state != GameCanvas.STATE_HINTS)
                drawSpotlight(lensX, lensY, lensRadius, zoom);
            // Only targets on rows 109, 121 and 139 are updated and drawn; targets on any other
            // row are skipped. loadTargets always builds sprites in mode 0.
            for (int j = 0; j < sprites.length; j++) {
                switch (sprites[j].y) {
                    case 109:
                        sprites[j].updateAndDraw();
                        sprites[j].paint(backGraphics);
                        break;
                    case 121:
                        sprites[j].updateAndDraw();
                        sprites[j].paint(backGraphics);
                        break;
                    case 139:
                        sprites[j].updateAndDraw();
                        sprites[j].paint(backGraphics);
                        break;
                }
            }
            drawHud();
            if (actionTimer > 0) {
                actionTimer--;
                drawMessage();
            }
            return;
        }
        if (gameMode == 1) {
            // Lens flash started by update with lensFlash 18: image 79 covers the lens on the
            // frames where lensFlash is 18 and 17, and the step from 18 to 17 costs one health
            // point, so each flash costs exactly one.
            if (lensFlash > 0) {
                if (lensFlash <= 18) {
                    if (lensFlash == 18 || lensFlash == 17) {
                        SpriteManager.addImageById(79, lensX, lensY, 20, (byte) 0, 100);
                    }
                }
                --lensFlash;
                if (lensFlash == 17) {
                    health--;
                }
            }
            // Each stage case first runs the message countdown: while actionTimer is positive it is
            // lowered, the message drawn and the frame ends, so the stage is not drawn under a
            // message.
            switch (stageIndex) {
                case 1:
                case 2:
                    if (actionTimer > 0) {
                        actionTimer--;
                        drawMessage();
                        // Messages 4 and 5 end the stage by switching to screen 12, the briefing
                        // before the next load; other messages, such as the -1 pause between
                        // waves, just resume play.
                        if (actionTimer == 0) {
                            if (messageIndex == 4 || messageIndex == 5) {
                                GameCanvas.setState(GameCanvas.STATE_BRIEFING);
                            }
                        }
                        return;
                    }
                    // Clears g, then copies the 208-pixel window of the stage image starting at
                    // the scroll offset.
                    SpriteManager.fillBackground(g, 0);
                    if (stageIndex == 1) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(0), 0, 0, (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), 208, 208, 20, 0);
                    } else if (stageIndex == 2) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(8), 0, 0, (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), 208, 208, 20, 0);
                    }
                    if (GameCanvas.state != GameCanvas.STATE_HINTS)
                        drawSpotlight(lensX, lensY, lensRadius, zoom);
                    drawHud();
                    if (sprites != null) {
                        for (int j = 0; j < sprites.length; j++) {
                            sprites[j].updateAndDraw();
                            sprites[j].paint(backGraphics);
                        }
                        // bystanders and items are drawn without null checks; for stages 1 and 2
                        // loadTargets and loadEffects build both.
                        for (int j = 0; j < bystanders.length; j++) {
                            bystanders[j].updateAndDraw();
                            bystanders[j].paint(backGraphics);
                        }
                        for (int j = 0; j < items.length; j++) {
                            items[j].draw();
                            items[j].paint(backGraphics);
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    if (actionTimer > 0) {
                        actionTimer--;
                        drawMessage();
                        if (actionTimer == 0) {
                            if (messageIndex == 4 || messageIndex == 5) {
                                GameCanvas.setState(GameCanvas.STATE_BRIEFING);
                            }
                        }
                        return;
                    }
                    SpriteManager.fillBackground(g, 0);
                    // Same background table as drawSpotlight, indexed by stageIndex - 4.
                    SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(new int[]{9, 10, 2, -1, 3, -1, 6}[stageIndex - 4]), 0, 0, (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), 208, 208, 20, 0);
                    drawSpotlight(lensX, lensY, lensRadius, zoom);
                    drawHud();
                    if (sprites != null) {
                        for (int j = 0; j < sprites.length; j++) {
                            sprites[j].updateAndDraw();
                            sprites[j].paint(backGraphics);
                        }
                    }
                    // Only stages 6, 7 and 8 draw bystanders in this group.
                    if (stageIndex == 6 || stageIndex == 7 || stageIndex == 8) {
                        if (bystanders != null) {
                            for (int j = 0; j < bystanders.length; j++) {
                                bystanders[j].updateAndDraw();
                                bystanders[j].paint(backGraphics);
                            }
                        }
                    }
                    break;
                // Stage 11 is reached after mode 1 stage 10 finishes: it only runs the 40-frame
                // message 3 scheduled by update and then switches to screen 2.
                case 11:
                    if (actionTimer > 0) {
                        actionTimer--;
                        drawMessage();
                        if (actionTimer == 0) {
                            GameCanvas.setState(GameCanvas.STATE_NEW_GAME);
                        }
                    }
                    break;
            }
            // Pickups are drawn for every mode 1 stage after the stage switch, unless a message
            // return came first.
            if (effects == null) return;
            for (int j = 0; j < effects.length; j++) {
                effects[j].draw();
                effects[j].paint(backGraphics);
            }
        } else {
            // Mode 2 and any other value: message countdown first. When it reaches 0, messages 0,
            // 1, 2 and 5 open screen 1 and message 3 opens screen 22; -1 resumes play.
            if (actionTimer > 0) {
                actionTimer--;
                drawMessage();
                if (actionTimer == 0) {
                    if (messageIndex == 0 || messageIndex == 1 || messageIndex == 2 || messageIndex == 5) {
                        GameCanvas.setState(GameCanvas.STATE_LOADING);
                    }
                }
                if (actionTimer == 0) if (messageIndex == 3) GameCanvas.setState(GameCanvas.STATE_CHAPTER_SELECT);
                return;
            }
            SpriteManager.fillBackground(g, 0);
            drawHud();
            switch (stageIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Stages 0 to 8 copy their background from the same table drawSpotlight uses;
                    // stages above 8 get no background copy and no lens here.
                    SpriteManager.drawImageRegionTo(g, SpriteManager.getImage((new int[]{0, -1, 1, 2, -1, 3, 4, -1, 5})[stageIndex]), 0, 0, (0 + GameCanvas.offsetX), (0 + GameCanvas.offsetY), 208, 208, 20, 0);
                    if (GameCanvas.state != GameCanvas.STATE_HINTS)
                        drawSpotlight(lensX, lensY, lensRadius, zoom);
                    break;
            }
            if (sprites != null) {
                for (int j = 0; j < sprites.length; j++) {
                    sprites[j].updateAndDraw();
                    sprites[j].paint(backGraphics);
                }
            }
            if (items != null) {
                for (int j = 0; j < items.length; j++) {
                    items[j].draw();
                    items[j].paint(backGraphics);
                }
            }
            if (bystanders != null) {
                for (int j = 0; j < bystanders.length; j++) {
                    bystanders[j].updateAndDraw();
                    bystanders[j].paint(backGraphics);
                }
            }
            // Same lens flash as in mode 1, handled after the targets in this mode.
            if (lensFlash > 0) {
                if (lensFlash <= 18) {
                    if (lensFlash == 18 || lensFlash == 17) {
                        SpriteManager.addImageById(79, lensX, lensY, 20, (byte) 0, 100);
                    }
                }
                --lensFlash;
                if (lensFlash == 17) {
                    health--;
                }
            }
        }
    }

    /**
     * Advances one game step. In modes 1 and 2 nothing runs while a message countdown is pending;
     * otherwise it may start a lens flash, sways the lens, checks wave and stage completion for
     * the mode, lowers the time budget, spends a round when the firing cursor finishes, carries
     * out a pending weapon switch, moves the lens by the held direction keys with acceleration and
     * finally clamps the lens and view.
     */
    public void update() {
        // In mode 0 update keeps running while actionTimer is positive; handleKey still ignores keys
        // then.
        if (gameMode != 0 && actionTimer > 0) return;
        // missStreak counts consecutive shots in modes 1 and 2 that hit nothing; after two or more
        // misses, each step starts a lens flash when randomInt(20) returns 0 and resets the
        // streak.
        if (missStreak > 1 && SpriteManager.randomInt(20) == 0) {
            lensFlash = 18;
            missStreak = 0;
        }
        // Lens sway, skipped while scopeOff is set and on mode 1 stages 0, 3 and 9.
        if (!scopeOff && (gameMode == 0 || gameMode == 2 || (gameMode == 1 && (stageIndex != 0 && stageIndex != 3 && stageIndex != 9)))) {
            // The case is (99 - sparkCount) / 10: sparkCount 75 gives 2, a nudge every frameDelay
            // / 15 frames; 80 to 89 give 1 and 60 to 69 give 3, while values outside 60 to 89 fall
            // through with no sway. GameMIDlet.frameDelay must be at least 20 so none of the
            // divisors is 0.
            switch ((100 - 1 - sparkCount) / 10) {
                case 1:
                    if (GameCanvas.frameCount % (GameMIDlet.frameDelay / 20) != 0) break;
                    lensX += SpriteManager.randomInt(2) - 1;
                    lensY += SpriteManager.randomInt(2) - 1;
                    break;
                case 2:
                    if (GameCanvas.frameCount % (GameMIDlet.frameDelay / 15) != 0) break;
                    lensX += SpriteManager.randomInt(2) - 1;
                    lensY += SpriteManager.randomInt(2) - 1;
                    break;
                case 3:
                    if (GameCanvas.frameCount % (GameMIDlet.frameDelay / 10) != 0) break;
                    lensX += SpriteManager.randomInt(2) - 1;
                    lensY += SpriteManager.randomInt(2) - 1;
                    break;
            }
        }
        // Mode 2. hintDelay counts down a short pause that stops the update and ends on screen 24.
        if (gameMode == 2) {
            if (hintDelay > 0) {
                --hintDelay;
                if (hintDelay == 0) {
                    GameCanvas.setState(GameCanvas.STATE_HINTS);
                }
                return;
            }
            // Stages 0, 2, 3, 5, 6 and 8 track wave completion; targets in state 2 or 4 are
            // counted once each and parked in state 15, so a later step does not count them again.
            switch (stageIndex) {
                case 0:
                case 2:
                case 3:
                case 5:
                case 6:
                case 8:
                    if (sprites != null) {
                        for (int j = 0; j < sprites.length; j++) {
                            if (sprites[j].state == 2 || sprites[j].state == 4) {
                                finishedCount++;
                                sprites[j].state = 15;
                            }
                        }
                    }
                    // sprites must be non-null here; loadTargets builds it from combatTargets for
                    // every stage in this list.
                    if (finishedCount == sprites.length) {
                        finishedCount = 0;
                        waveIndex++;
                        // All waves of combatTargets[stageIndex] done: pay the stage reward for the
                        // current selectedDifficulty, save, clear points and move to the next stage.
                        if (!(waveIndex < combatTargets[stageIndex].length)) {
                            switch (selectedDifficulty) {
                                case 0:
                                    GameCanvas.money += easyRewards[stageIndex];
                                    break;
                                case 1:
                                    GameCanvas.money += normalRewards[stageIndex];
                                    break;
                                case 2:
                                    GameCanvas.money += hardRewards[stageIndex];
                                    break;
                            }
                            // A failed save is ignored and the stage still advances.
                            try {
                                GameCanvas.saveProgress();
                            }catch(Exception ignored){}
                            points = 0;
                            // Stages 0, 3 and 6 skip one, so 0 goes to 2, 3 to 5 and 6 to 8; the
                            // others go up by one.
                            if (stageIndex == 0 || stageIndex == 3 || stageIndex == 6) {
                                stageIndex += 2;
                            } else {
                                stageIndex++;
                            }
                            // Reaching 3, 6, 9 or 17 closes a group: 6 marks levelCleared[(6 - 1)
                            // / 3], that is [1], 17 marks [4], and play restarts at stage 0 with
                            // message 3, which paint turns into screen 22. Otherwise message 2
                            // leads to screen 1. loadTargets is not called on either path, and the
                            // break only leaves the stage switch, so the time and health
                            // checks below still run.
                            if (stageIndex == 3 || stageIndex == 6 || stageIndex == 9 || stageIndex == 17) {
                                if (stageIndex == 17) {
                                    GameCanvas.levelCleared[4] = 1;
                                } else {
                                    GameCanvas.levelCleared[(stageIndex - 1) / 3] = 1;
                                }
                                stageIndex = 0;
                                waveIndex = 0;
                                scheduleAction(20, 3);
                                break;
                            } else {
                                scheduleAction(20, 2);
                            }
                            break;
                        } else {
                            // Next wave: a two-frame pause with message -1, which draws nothing
                            // and opens no screen, then the wave's targets load.
                            scheduleAction(2, -1);
                        }
                        loadTargets();
                        break;
                    } else {
                        // The current weapon being out of rounds schedules message 5; since update
                        // returns early during the countdown, it is not rescheduled until that
                        // ends.
                        if (ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] <= 0) {
                            scheduleAction(20, 5);
                        }
                    }
                    break;
            }
            // Running out of time schedules message 0 and running out of health message 1; in
            // paint both lead to screen 1.
            --timeLeft;
            if (timeLeft < 0) {
                scheduleAction(20, 0);
                return;
            }
            if (health <= 0) {
                scheduleAction(20, 1);
                return;
            }
        } else if (gameMode != 1) {
            // Mode 0, reached for any value other than 1 and 2. briefingDelay and hintDelay are
            // countdowns that stop the update and then open screens 12 and 24.
            if (briefingDelay > 0) {
                --briefingDelay;
                if (briefingDelay == 0) {
                    GameCanvas.setState(GameCanvas.STATE_BRIEFING);
                }
                return;
            }
            if (hintDelay > 0) {
                --hintDelay;
                if (hintDelay == 0) {
                    GameCanvas.setState(GameCanvas.STATE_HINTS);
                }
                return;
            }
            // Each target in state 2 is counted once and parked in state 15; sprites is always
            // built in mode 0.
            for (int j = 0; j < sprites.length; j++) {
                if(sprites[j].state == 2) {
                    finishedCount++;
                    sprites[j].state = 15;
                }
                // hitX1 == 1 marks a patrolling target. With attackX2 0 it moves left by hitX2
                // until x reaches its row's left bound (9 on row 139, 36 on 121, 50 otherwise),
                // with 1 it moves right up to 151, 129 or 117, and reaching a bound flips
                // attackX2. A target at x 12 on row 139 with hitX2 4 moves to 8 and flips on the
                // next step.
                if (sprites[j].hitX1 == 1) {
                    if (sprites[j].attackX2 == 0) {
                        if (sprites[j].y == 139) {
                            if (sprites[j].x > 9) {
                                sprites[j].x -= sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 1;
                            }
                        } else if (sprites[j].y == 121) {
                            if (sprites[j].x > 36) {
                                sprites[j].x -= sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 1;
                            }
                        } else {
                            if (sprites[j].x > 50) {
                                sprites[j].x -= sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 1;
                            }
                        }
                    } else {
                        if (sprites[j].y == 139) {
                            if (sprites[j].x < 151) {
                                sprites[j].x += sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 0;
                            }
                        } else if (sprites[j].y == 121) {
                            if (sprites[j].x < 129) {
                                sprites[j].x += sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 0;
                            }
                        } else {
                            if (sprites[j].x < 117) {
                                sprites[j].x += sprites[j].hitX2;
                            } else {
                                sprites[j].attackX2 = 0;
                            }
                        }
                    }
                }
                // attackX1 is a per-target countdown; the step that brings it exactly to 0
                // switches the target to state 8.
                if (--sprites[j].attackX1 == 0) {
                    sprites[j].setState((byte) 8);
                }
                // While fallArmed is 1, fallDelay counts down and the target goes to state 11 once
                // it drops below 0, with fallArmed cleared so this happens once.
                if (sprites[j].fallArmed == 1) {
                    if (--sprites[j].fallDelay < 0) {
                        sprites[j].setState((byte) 11);
                        sprites[j].fallArmed = 0;
                    }
                }
            }
            // Instruction pauses for stages 13 to 19: at the listed waves hintDelay = 2 stops the
            // update for two steps and then opens screen 24, and the lengths flag lets each fire
            // once per initLevel.
            switch (stageIndex) {
                case 13:
                    if (waveIndex == 0) {
                        if (lengths[0][0] == 0) {
                            hintDelay = 2;
                            lengths[0][0] = 1;
                        }
                    }
                    if (waveIndex == 8) {
                        if (lengths[0][1] == 0) {
                            hintDelay = 2;
                            lengths[0][1] = 1;
                        }
                    }
                    break;
                case 14:
                    if (waveIndex == 0) {
                        if (lengths[1][0] == 0) {
                            hintDelay = 2;
                            lengths[1][0] = 1;
                        }
                    }
                    if (waveIndex == 8) {
                        if (lengths[1][1] == 0) {
                            hintDelay = 2;
                            lengths[1][1] = 1;
                        }
                    }
                    break;
                case 15:
                    if (waveIndex == 0) {
                        if (lengths[2][0] == 0) {
                            hintDelay = 2;
                            lengths[2][0] = 1;
                        }
                    }
                    if (waveIndex == 5) {
                        if (lengths[2][1] == 0) {
                            hintDelay = 2;
                            lengths[2][1] = 1;
                        }
                    }
                    if (waveIndex == 8) {
                        if (lengths[2][2] == 0) {
                            hintDelay = 2;
                            lengths[2][2] = 1;
                        }
                    }
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    if (waveIndex == 0) {
                        if (lengths[3][0] == 0) {
                            hintDelay = 2;
                            lengths[3][0] = 1;
                        }
                    }
                    break;
            }
            if (finishedCount == sprites.length) {
                finishedCount = 0;
                waveIndex++;
                // Stage finished: fill GameCanvas.statValues for screen 15, pay the stage reward
                // and advance stageIndex if the stage's goal is met, then open screen 15 either way.
                if (!(waveIndex < trainingTargets[stageIndex].length)) {
                    GameCanvas.statValues[0] = trainingPoints;
                    GameCanvas.statValues[1] = shotCount;
                    GameCanvas.statValues[2] = hitCount;
                    // statValues[3] is hits per shot as a percentage: hitCount counts hits on state-0
                    // targets and shotCount counts shots, so 18 hits from 24 shots give 1800 / 24
                    // = 75. Math.max(1, ...) keeps a zero count from dividing by zero.
                    GameCanvas.statValues[3] = hitCount * 100 / Math.max(1, shotCount);
                    GameCanvas.statValues[4] = headshotCount;
                    // statValues[5] is headshots (headshotCount) as a percentage of hits, and
                    // statValues[7] the same ratio for hostageHits.
                    GameCanvas.statValues[5] = headshotCount * 100 / Math.max(1, hitCount);
                    GameCanvas.statValues[6] = hostageHits;
                    GameCanvas.statValues[7] = hostageHits * 100 / Math.max(1, hitCount);
                    // [8] is the stage's starting time and [9] the time used, both in timeLeft units
                    // divided by 100.
                    GameCanvas.statValues[8] = trainingTimes[stageIndex] / 100;
                    GameCanvas.statValues[9] = (trainingTimes[stageIndex] - timeLeft) / 100;
                    // [10] scores the counters combo, delay and speed that handleKey raises on
                    // stages 13 to 15; stage 13 divides by 7 instead of 20, so 5 of them on stage
                    // 13 give 500 / 7 = 71.
                    if (stageIndex == 13) {
                        GameCanvas.statValues[10] = (combo + delay + speed) * 100 / 7;
                    } else {
                        GameCanvas.statValues[10] = (combo + delay + speed) * 100 / 20;
                    }
                    // Stages 0 to 9 always advance; later stages advance only when their goal is
                    // met: hit rate [3] of 60, 70, 80 for stages 10 to 12, [10] of 60, 70, 80 for
                    // 13 to 15, headshot rate [5] of 40, 50, 60 for 16 to 18, and hit rate of 60
                    // for 19. trainingRewards[stageIndex][1] records that the reward was paid, so replays
                    // do not pay it again.
                    switch (stageIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            if (trainingRewards[stageIndex][1] != 1) {
                                GameCanvas.money += trainingRewards[stageIndex][0];
                                trainingRewards[stageIndex][1] = 1;
                            }
                            try {
                                GameCanvas.saveProgress();
                            }catch(Exception ignored){}
                            stageIndex++;
                            break;
                        case 10:
                            if (GameCanvas.statValues[3] >= 60) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 11:
                            if (GameCanvas.statValues[3] >= 70) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 12:
                            if (GameCanvas.statValues[3] >= 80) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 13:
                            if (GameCanvas.statValues[10] >= 60) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 14:
                            if (GameCanvas.statValues[10] >= 70) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 15:
                            if (GameCanvas.statValues[10] >= 80) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 16:
                            if (GameCanvas.statValues[5] >= 40) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 17:
                            if (GameCanvas.statValues[5] >= 50) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 18:
                            if (GameCanvas.statValues[5] >= 60) {
                                if (trainingRewards[stageIndex][1] != 1) {
                                    GameCanvas.money += trainingRewards[stageIndex][0];
                                    trainingRewards[stageIndex][1] = 1;
                                }
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                stageIndex++;
                            }
                            break;
                        case 19:
                            if (GameCanvas.statValues[3] >= 40) {
                                if (GameCanvas.statValues[3] >= 60) {
                                    if (trainingRewards[stageIndex][1] != 1) {
                                        GameCanvas.money += trainingRewards[stageIndex][0];
                                        trainingRewards[stageIndex][1] = 1;
                                    }
                                    try {
                                        GameCanvas.saveProgress();
                                    }catch(Exception ignored){}
                                    stageIndex++;
                                }
                            }
                            break;
                    }
                    // Screen 15 opens after every finished stage, including one whose goal was
                    // missed and whose stageIndex therefore stays the same.
                    GameCanvas.setState(GameCanvas.STATE_RESULT);
                } else {
                    loadTargets();
                    // Stage 13 ends after wave 5: waveIndex jumps to the wave count, so the next
                    // finished wave pushes it past that count and takes the finish branch.
                    if (stageIndex == 13 && waveIndex == 5) {
                        waveIndex = trainingTargets[stageIndex].length;
                    }
                }
            }
            // Time running out in mode 0 restarts the stage from wave 0 with a full budget and
            // message 0.
            --timeLeft;
            if (timeLeft < 0) {
                timeLeft = trainingTimes[stageIndex];
                scheduleAction(20, 0);
                waveIndex = finishedCount = 0;
                loadTargets();
                return;
            }
            points = trainingPoints;
        } else {
            // Mode 1, with the same hintDelay pause as the other modes.
            if (hintDelay > 0) {
                --hintDelay;
                if (hintDelay == 0) {
                    GameCanvas.setState(GameCanvas.STATE_HINTS);
                }
                return;
            }
            switch (stageIndex) {
                case 1:
                case 2:
                    if (sprites != null) {
                        for (int j = 0; j < sprites.length; j++) {
                            if(sprites[j].state == 2 || sprites[j].state == 4) {
                                finishedCount++;
                                sprites[j].state = 15;
                            }
                        }
                    }
                    // On stage 2, bystanders[k] is tied to sprites[k]: once the target is parked in
                    // state 15 the bullet is set to state 6 unless it is in state 2. Waves 0 and 2
                    // to 5 link only the first pair and wave 6 the first three, so both arrays
                    // need at least that many entries.
                    if (stageIndex == 2) {
                        if (bystanders != null) {
                            switch (waveIndex) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (sprites[0].state == 15) {
                                        if (bystanders[0].state != 2) {
                                            bystanders[0].state = 6;
                                        }
                                    }
                                    break;
                                case 6:
                                    if (sprites[0].state == 15) {
                                        if (bystanders[0].state != 2) {
                                            bystanders[0].state = 6;
                                        }
                                    }
                                    if (sprites[1].state == 15) {
                                        if (bystanders[1].state != 2) {
                                            bystanders[1].state = 6;
                                        }
                                    }
                                    if (sprites[2].state == 15) {
                                        if (bystanders[2].state != 2) {
                                            bystanders[2].state = 6;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // sprites must be non-null here; loadTargets builds it from missionTargets for
                    // stages 1 and 2.
                    if (finishedCount == sprites.length) {
                        finishedCount = 0;
                        waveIndex++;
                        // Stage finished: points is added to GameCanvas.money and cleared, stage 2
                        // skips to 4 and stage 1 goes to 2, stageReached[gameMode] stores the
                        // stage reached, and progress is saved before message 4, which opens
                        // screen 1.
                        if (!(waveIndex < missionTargets[stageIndex].length)) {
                            GameCanvas.money += points;
                            points = 0;
                            if (stageIndex == 2) {
                                stageIndex += 2;
                            } else {
                                stageIndex++;
                            }
                            stageReached[gameMode] = stageIndex;
                            try {
                                GameCanvas.saveProgress();
                            }catch(Exception ignored){}
                            scheduleAction(20, 4);
                        } else {
                            // Next wave: silent two-frame pause, then targets and pickups reload;
                            // stage 1 wave 7 restores health to 3.
                            scheduleAction(2, -1);
                            loadTargets();
                            loadEffects();
                            if (stageIndex == 1) if (waveIndex == 7) health = 3;
                        }
                    } else {
                        // Each owned weapon that has run out is counted once, using column 3 as
                        // the counted flag; when every owned weapon is out, message 5 ends the
                        // stage. initLevel resets both column 3 and emptySlotCount.
                        for (int i = 0; i < activeSlots.length; i++) {
                            if (ammoTable[activeSlots[i]][0] + (ammoTable[activeSlots[i]][1] - 1) * GameCanvas.weaponTable[activeSlots[i]][1] <= 0) {
                                if (ammoTable[activeSlots[i]][3] == 0) {
                                    emptySlotCount++;
                                    ammoTable[activeSlots[i]][3] = 1;
                                }
                            }
                        }
                        if (emptySlotCount == activeSlots.length) {
                            scheduleAction(20, 5);
                        }
                    }
                    // Time or health running out also gives message 5, which opens screen 1.
                    --timeLeft;
                    if (timeLeft < 0) {
                        scheduleAction(20, 5);
                        return;
                    }
                    if (health <= 0) {
                        scheduleAction(20, 5);
                        return;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    if (sprites != null) {
                        for (int j = 0; j < sprites.length; j++) {
                            if(sprites[j].state == 2 || sprites[j].state == 4) {
                                finishedCount++;
                                sprites[j].state = 15;
                            }
                        }
                    }
                    if (finishedCount == sprites.length) {
                        finishedCount = 0;
                        waveIndex++;
                        // Stages 4 to 10 advance: 6 and 8 skip one (6 to 8, 8 to 10) and the
                        // others go up by one. From 10 the stage becomes 11, which schedules the
                        // 40-frame message 3 that paint's stage 11 case turns into screen 2, with
                        // no save on that path. Otherwise the stage reached is saved and message 4
                        // leads to screen 1.
                        if (!(waveIndex < missionTargets[stageIndex].length)) {
                            GameCanvas.money += points;
                            points = 0;
                            if (stageIndex == 8 || stageIndex == 6) {
                                stageIndex += 2;
                            } else {
                                stageIndex++;
                            }
                            if (stageIndex >= 11) {
                                scheduleAction(40, 3);
                                waveIndex = 0;
                            } else {
                                stageReached[gameMode] = stageIndex;
                                try {
                                    GameCanvas.saveProgress();
                                }catch(Exception ignored){}
                                scheduleAction(20, 4);
                            }
                        } else {
                            scheduleAction(2, -1);
                            loadTargets();
                            loadEffects();
                            // Stage 8 wave 8 and stage 10 wave 4 restore health to 3; they are
                            // also waves where drawHud shows image 119 and the reload step spends
                            // no clip.
                            if (stageIndex == 8) {
                                if (waveIndex == 8) {
                                    health = 3;
                                }
                            }
                            if (stageIndex == 10) {
                                if (waveIndex == 4) {
                                    health = 3;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < activeSlots.length; i++) {
                            if (ammoTable[activeSlots[i]][0] + (ammoTable[activeSlots[i]][1] - 1) * GameCanvas.weaponTable[activeSlots[i]][1] <= 0) {
                                if (ammoTable[activeSlots[i]][3] == 0) {
                                    emptySlotCount++;
                                    ammoTable[activeSlots[i]][3] = 1;
                                }
                            }
                        }
                        if (emptySlotCount == activeSlots.length) {
                            scheduleAction(20, 5);
                        }
                    }
                    --timeLeft;
                    if (timeLeft < 0) {
                        scheduleAction(20, 5);
                        return;
                    }
                    if (health <= 0) {
                        scheduleAction(20, 5);
                        return;
                    }
                    break;
            }
        }
        // elapsedTime rises by one whenever timeLeft is a multiple of 10, so it counts one per ten steps of
        // the time budget.
        if (timeLeft % 10 == 0) {
            elapsedTime++;
        }
        // cursorIndex 5 means ready; a shot sets it to 4 and each step lowers it, so after five
        // more steps it passes 0, returns to 5 and one round leaves the clip.
        if (cursorIndex < 5) {
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = 5;
                --ammoTable[GameCanvas.selectedWeapon][0];
                // An empty clip is refilled to the clip size and, on stages and waves that count
                // clips, column 1 drops by one. With col0 1, col1 3 and clips of 5, the shot
                // leaves col0 at 0, then col1 becomes 2 and col0 5: 10 rounds left, down from 11.
                // On other stages the clip refills without using one, and with col1 already at 0
                // nothing is refilled.
                if (ammoTable[GameCanvas.selectedWeapon][0] - 1 < 0) {
                    if (ammoTable[GameCanvas.selectedWeapon][1] > 0) {
                        // These conditions match drawHud's clip counter: stages and waves that
                        // show image 119 do not lose a clip.
                        if (gameMode == 1 && (stageIndex != 0 && stageIndex != 3 && stageIndex != 9)) {
                            if (stageIndex == 1 || stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 7 || stageIndex == 2 && waveIndex != 7 || stageIndex == 8 && waveIndex != 8 || stageIndex == 10 && waveIndex != 4) {
                                --ammoTable[GameCanvas.selectedWeapon][1];
                            }
                        }
                        if (gameMode == 2 && (stageIndex != 9 && stageIndex != 10 && stageIndex != 11 && stageIndex != 15)) {
                            if (stageIndex == 0 || stageIndex == 1 || stageIndex == 3 || stageIndex == 4 || stageIndex == 6 || stageIndex == 7 || stageIndex == 12 || stageIndex == 13 || stageIndex == 14 || stageIndex == 2 && waveIndex != 6 || stageIndex == 5 && waveIndex != 6 || stageIndex == 8 && waveIndex != 4 || stageIndex == 16 && waveIndex != 5) {
                                --ammoTable[GameCanvas.selectedWeapon][1];
                            }
                        }
                        ammoTable[GameCanvas.selectedWeapon][0] = GameCanvas.weaponTable[GameCanvas.selectedWeapon][1];
                        // Column 5 of weaponTable is the reload delay: startX blocks firing in
                        // handleKey and shifts the HUD round icons until update counts it back to
                        // 0.
                        startX = GameCanvas.weaponTable[GameCanvas.selectedWeapon][5];
                    }
                }
            }
        }
        // Weapon switch from key 42: picks the first owned index above the current one, or wraps
        // to index 0 when the current weapon is the last owned one, then loads its sway and
        // handling values and clears the reload delay. With activeSlots {0, 2, 5}, weapon 2 moves
        // to 5 and weapon 5 wraps to 0. With a single owned weapon every entry is skipped and
        // switchPending stays set.
        if (switchPending) {
            for (byte i = 0; i < activeSlots.length; i++) {
                if (activeSlots[i] == GameCanvas.selectedWeapon) continue;
                if (GameCanvas.selectedWeapon == activeSlots[activeSlots.length - 1]) {
                    GameCanvas.selectedWeapon = 0;
                    switchPending = false;
                    sparkCount = GameCanvas.weaponTable[GameCanvas.selectedWeapon][3];
                    flashTimer = GameCanvas.weaponTable[GameCanvas.selectedWeapon][4];
                    startX = 0;
                    break;
                }
                if (activeSlots[i] > GameCanvas.selectedWeapon) {
                    GameCanvas.selectedWeapon = activeSlots[i];
                    switchPending = false;
                    sparkCount = GameCanvas.weaponTable[GameCanvas.selectedWeapon][3];
                    flashTimer = GameCanvas.weaponTable[GameCanvas.selectedWeapon][4];
                    startX = 0;
                    break;
                }
            }
        }
        // The reload delay counts down one per step.
        if (startX > 0) {
            --startX;
        }
        // charIndex counts steps with a direction held; resetInput sets it back to 0.
        if (leftHeld || rightHeld || upHeld || downHeld) {
            // Movement step grows the longer a direction is held.
            charIndex++;
            // Under scopeOff: charIndex below 5 gives 4, 5 to 9 gives 6, 10 to 19 gives 10 and
            // every other value 16.
            if (scopeOff) {
                if (charIndex < 5) {
                    moveStep = 4;
                } else if (charIndex >= 5 && charIndex < 10) {
                    moveStep = 6;
                } else if (charIndex >= 10 && charIndex < 20) {
                    moveStep = 10;
                } else {
                    moveStep = 16;
                }
            } else if (flashTimer < 5) {
                if (charIndex < 10) {
                    moveStep = 1;
                } else if (charIndex >= 10 && charIndex < 15) {
                    moveStep = 2;
                } else {
                    moveStep = 4;
                }
            } else if ((flashTimer >= 5 && flashTimer < 10)) {
                if (charIndex < 8) {
                    moveStep = 1;
                } else if (charIndex >= 8 && charIndex < 13) {
                    moveStep = 2;
                } else if (charIndex >= 13 && charIndex < 18) {
                    moveStep = 5;
                } else {
                    moveStep = 7;
                }
            } else {
                if (charIndex < 5) {
                    moveStep = 1;
                } else if (charIndex >= 5 && charIndex < 10) {
                    moveStep = 2;
                } else if (charIndex >= 10 && charIndex < 15) {
                    moveStep = 6;
                } else {
                    moveStep = 8;
                }
            }
        }
        // Each held direction moves the lens box by moveStep; opposite keys held together cancel
        // out.
        if (leftHeld) {
            lensX -= moveStep;
        }
        if (rightHeld) {
            lensX += moveStep;
        }
        if (upHeld) {
            lensY -= moveStep;
        }
        if (downHeld) {
            lensY += moveStep;
        }
        // Runs after the moves so the lens and view end every step in range.
        clampCamera();
    }

    /**
     * Starts a message: actionTimer is the number of frames paint shows hudRects[action], and
     * messageIndex picks the message and the screen paint opens when the count reaches 0. While
     * actionTimer is positive, handleKey ignores keys and update in modes 1 and 2 returns at once;
     * action -1 gives a silent pause.
     */
    public void scheduleAction(int delay, int action) {
        actionTimer = delay;
        messageIndex = action;
    }

    /**
     * Keeps the lens box, whose top-left is (lensX, lensY) and whose side is 2 * lensRadius,
     * inside the stage of screenWidth by screenHeight, then scrolls GameCanvas.offsetX/offsetY so
     * the box stays inside the 208-pixel view. With screenWidth 240 and lensRadius 30 the box x is
     * limited to 0..180; at x 170 with offsetX 0 the box's right edge 230 passes 208, so offsetX
     * becomes 170 - 208 + 60 = 22.
     */
    public void clampCamera() {
        if (lensX < 0) {
            lensX = 0;
        }
        if (screenWidth - lensX < 2 * lensRadius) {
            lensX = screenWidth - 2 * lensRadius;
        }
        if (lensY < 0) {
            lensY = 0;
        }
        if (screenHeight - lensY < 2 * lensRadius) {
            lensY = screenHeight - 2 * lensRadius;
        }
        // The view scrolls only as far as needed to bring the box back inside it.
        if (lensX < GameCanvas.offsetX) {
            GameCanvas.offsetX = lensX;
        }
        if (lensX + 2 * lensRadius > GameCanvas.offsetX + 208) {
            GameCanvas.offsetX = lensX - 208 + 2 * lensRadius;
        }
        if (lensY < GameCanvas.offsetY) {
            GameCanvas.offsetY = lensY;
        }
        if (lensY + 2 * lensRadius > GameCanvas.offsetY + 208) {
            GameCanvas.offsetY = lensY - 208 + 2 * lensRadius;
        }
    }

    /**
     * Handles a key press: fire, four directions that only set flags for update, charge (35),
     * weapon switch (42) and scopeOff toggle (48). The positive codes are MIDP number-key codes,
     * which equal the characters '2', '4', '5', '6', '8', '*', '#' and '0'; each negative code is
     * an alternative for the key it shares a case with.
     */
    public void handleKey(int key) {
        if (actionTimer > 0) return;
        switch (key) {
            case -5:
            case 53:
                // No shot without rounds, using the same col0 + (col1 - 1) * clip size total as
                // the HUD.
                if (ammoTable[GameCanvas.selectedWeapon][0] + (ammoTable[GameCanvas.selectedWeapon][1] - 1) * GameCanvas.weaponTable[GameCanvas.selectedWeapon][1] <= 0) {
                    return;
                }
                // A shot needs the ready cursor and no reload; update then plays the cursor for
                // five steps and takes the round.
                if (cursorIndex == 5 && startX == 0) {
                    if (!scopeOff) {
                        // A shot starts the cursor countdown, shows the hit icon for 12 frames and
                        // sets shotMarked so drawSpotlight marks the lens until resetInput clears it.
                        cursorIndex = 4;
                        iconTimer = 12;
                        shotMarked = true;
                        // Mode 0: shotCount counts shots and hitCount counts hits, both feeding the
                        // stage statistics; only targets in state 0 are scored.
                        if (gameMode == 0) {
                            shotCount++;
                            for (int i = 0; i < sprites.length; i++) {
                                // getPixel gives 0 for a miss and otherwise a part code: 1 head, 2
                                // body, 3 and 4 left and right hand, 5 and 6 left and right leg, 7
                                // hostage, as the messages below name them.
                                int hit = sprites[i].getPixel();
                                if (hit > 0) {
                                    if (sprites[i].state == 0) {
                                        hitCount++;
                                        // Types 21 to 23 carry speed as hit points: a head hit
                                        // takes 5, body 2 and a limb 1, and a target whose speed
                                        // is already 0 or below goes to state 3 instead of 14.
                                        // Other types go straight to state 11.
                                        if (sprites[i].type == 21 || sprites[i].type == 22 || sprites[i].type == 23) {
                                            if (sprites[i].speed > 0) {
                                                switch (hit) {
                                                    case 1:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 5;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 2;
                                                        }
                                                        break;
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 1;
                                                        }
                                                        break;
                                                    case 7:
                                                        GameCanvas.showMessage("Hostage hit. - 30 secs.");
                                                        resetCooldown();
                                                        break;
                                                }
                                                sprites[i].state = 14;
                                            } else {
                                                sprites[i].state = 3;
                                            }
                                        } else {
                                            sprites[i].state = 11;
                                        }
                                        switch (hit) {
                                            case 1:
                                                GameCanvas.showMessage("Headshot. + 30 pts.");
                                                trainingPoints += 30;
                                                // A headshot restarts the headshot effect and counts
                                                // toward statValues[5] through headshotCount; on stage 15
                                                // from wave 8 it also counts toward [10].
                                                resetTimers();
                                                headshotCount++;
                                                if (stageIndex == 15) if (waveIndex >= 8) combo++;
                                                break;
                                            case 2:
                                                GameCanvas.showMessage("Body hit. +20 pts.");
                                                trainingPoints += 20;
                                                // Body hits count toward [10] on stages 13 and 14
                                                // before wave 8 and on stage 15 before wave 5; limb
                                                // hits count on 13 and 14 from wave 8 and on 15 in
                                                // waves 5 to 7.
                                                if (stageIndex == 13 || stageIndex == 14) {
                                                    if (waveIndex < 8) delay += 1;
                                                }
                                                if (stageIndex == 15) if (waveIndex < 5) delay += 1;
                                                break;
                                            case 3:
                                                GameCanvas.showMessage("Left hand hit. +10 pts.");
                                                trainingPoints += 10;
                                                break;
                                            case 4:
                                                GameCanvas.showMessage("Right hand hit. +10 pts.");
                                                trainingPoints += 10;
                                                break;
                                            case 5:
                                                GameCanvas.showMessage("Left leg hit. +10 pts.");
                                                trainingPoints += 10;
                                                break;
                                            case 6:
                                                GameCanvas.showMessage("Right leg hit. +10 pts.");
                                                trainingPoints += 10;
                                                break;
                                            case 7:
                                                GameCanvas.showMessage("Hostage hit. - 2 secs.");
                                                // A hostage hit takes 200 from the time budget,
                                                // which the HUD shows as 2 in its upper field.
                                                timeLeft -= 200;
                                                resetCooldown();
                                                break;
                                        }
                                        if (hit == 3 || hit == 4 || hit == 5 || hit == 6) {
                                            if (stageIndex == 13 || stageIndex == 14) if (waveIndex >= 8) speed++;
                                            if (stageIndex == 15) if (waveIndex > 4 && waveIndex < 8) speed++;
                                        }
                                    }
                                }
                            }
                        } else if (gameMode == 1) {
                            // Mode 1 pickups: every visible effect under the lens (isTouched above
                            // 0) is applied and hidden so it works once: variant 0 restores one
                            // health point up to 3, 4 adds a clip to the current weapon and 8
                            // adds 500 to the time budget. targetX 7 selects no HUD hit icon.
                            if (effects != null) {
                                int[] item = new int[effects.length];
                                for (int i = 0; i < item.length; i++) {
                                    item[i] = effects[i].isTouched();
                                    if (item[i] > 0) {
                                        if (effects[i].hidden != 1) {
                                            targetX = 7;
                                            switch (effects[i].variant) {
                                                case 0:
                                                    if (health < 3) {
                                                        health++;
                                                    }
                                                    effects[i].hidden = 1;
                                                    break;
                                                case 4:
                                                    ammoTable[GameCanvas.selectedWeapon][1]++;
                                                    effects[i].hidden = 1;
                                                    break;
                                                case 8:
                                                    timeLeft += 500;
                                                    effects[i].hidden = 1;
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Stages with targets score the shot; stage 0 scores nothing.
                            switch (stageIndex) {
                                case 0:
                                    break;
                                case 1:
                                case 2:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                    // targetX collects the sum of the part codes this shot hit,
                                    // for the HUD icon and the miss streak.
                                    targetX = 0;
                                    // Unlike mode 0, every target under the lens is scored
                                    // whatever its state.
                                    int[] hit = new int[sprites.length];
                                    for (int i = 0; i < hit.length; i++) {
                                        hit[i] = sprites[i].getPixel();
                                        if (hit[i] > 0) {
                                            if (sprites[i].type == 21 || sprites[i].type == 22 || sprites[i].type == 23 || sprites[i].type == 24) {
                                                if (sprites[i].type != 24) {
                                                    if (sprites[i].speed > 0) {
                                                        switch (hit[i]) {
                                                            case 1:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 5;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 2;
                                                                }
                                                                break;
                                                            case 3:
                                                            case 4:
                                                            case 5:
                                                            case 6:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 1;
                                                                }
                                                                break;
                                                        }
                                                        sprites[i].state = 14;
                                                    } else {
                                                        sprites[i].state = 3;
                                                    }
                                                }
                                            } else {
                                                // Types outside 21 to 24 lose one speed point and go
                                                // to state 11.
                                                sprites[i].speed -= 1;
                                                sprites[i].state = 11;
                                            }
                                        }
                                        // Each part hit pays into both points and GameCanvas.money;
                                        // points is also added to money when the stage ends.
                                        switch (hit[i]) {
                                            case 1:
                                                GameCanvas.showMessage("Headshot. + 300 pts.");
                                                points += 300;
                                                GameCanvas.money += 300;
                                                resetTimers();
                                                break;
                                            case 2:
                                                GameCanvas.showMessage("Body hit. +200 pts.");
                                                points += 200;
                                                GameCanvas.money += 200;
                                                break;
                                            case 3:
                                                GameCanvas.showMessage("Left hand hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 4:
                                                GameCanvas.showMessage("Right hand hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 5:
                                                GameCanvas.showMessage("Left leg hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 6:
                                                GameCanvas.showMessage("Right leg hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                        }
                                        // Type 24 targets take the same damage but go to state 12,
                                        // turn round when randomInt(2) returns 0 and restart their
                                        // sequence; hand hits also count in Enemy.handHits.
                                        if (hit[i] > 0 && sprites[i].type == 24) {
                                            switch (hit[i]) {
                                                case 3:
                                                    Enemy.handHits[0]++;
                                                    break;
                                                case 4:
                                                    Enemy.handHits[1]++;
                                                    break;
                                            }
                                            if (sprites[i].speed > 0) {
                                                switch (hit[i]) {
                                                    case 1:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 5;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 2;
                                                        }
                                                        break;
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 1;
                                                        }
                                                        break;
                                                }
                                                sprites[i].state = 12;
                                                if (SpriteManager.randomInt(2) == 0) {
                                                    sprites[i].facingLeft = !sprites[i].facingLeft;
                                                }
                                                sprites[i].seqIndex = 0;
                                            } else {
                                                sprites[i].state = 3;
                                            }
                                        }
                                        targetX += hit[i];
                                    }
                                    // A shot that hit nothing lengthens the miss streak that
                                    // update uses to start a lens flash; any hit resets it.
                                    if (targetX == 0) {
                                        missStreak++;
                                    } else {
                                        missStreak = 0;
                                    }
                                    // Hitting one of the bystanders costs 300 points, floored
                                    // at 0, restarts the hit countdown and sets that figure to
                                    // state 3.
                                    if (bystanders != null) {
                                        int[] shoot = new int[bystanders.length];
                                        for (int i = 0; i < shoot.length; i++) {
                                            shoot[i] = bystanders[i].getPixel();
                                            if (shoot[i] > 0) {
                                                GameCanvas.showMessage("Accidental injury. -300 pts.");
                                                points -= 300;
                                                if (points < 0) {
                                                    points = 0;
                                                }
                                                resetCooldown();
                                                bystanders[i].state = 3;
                                            }
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // Mode 2: bystanders are checked first and each hit costs a health
                            // point instead of points; the targets are then scored as in mode 1.
                            targetX = 0;
                            if (bystanders != null) {
                                int[] hit = new int[bystanders.length];
                                for (int i = 0; i < hit.length; i++) {
                                    hit[i] = bystanders[i].getPixel();
                                    if (hit[i] > 0) {
                                        GameCanvas.showMessage("Accidental injury.");
                                        health--;
                                        resetCooldown();
                                        bystanders[i].state = 3;
                                    }
                                }
                            }
                            switch (stageIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    int[] hit = new int[sprites.length];
                                    for (int i = 0; i < hit.length; i++) {
                                        hit[i] = sprites[i].getPixel();
                                        if (hit[i] > 0) {
                                            if (sprites[i].type == 21 || sprites[i].type == 22 || sprites[i].type == 23 || sprites[i].type == 24) {
                                                if (sprites[i].type != 24) {
                                                    if (sprites[i].speed > 0) {
                                                        switch (hit[i]) {
                                                            case 1:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 5;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 2;
                                                                }
                                                                break;
                                                            case 3:
                                                            case 4:
                                                            case 5:
                                                            case 6:
                                                                if (sprites[i].speed > 0) {
                                                                    sprites[i].speed -= 1;
                                                                }
                                                                break;
                                                        }
                                                        sprites[i].state = 14;
                                                    } else {
                                                        sprites[i].state = 3;
                                                    }
                                                }
                                            } else {
                                                sprites[i].speed -= 1;
                                                sprites[i].state = 11;
                                            }
                                        }
                                        switch (hit[i]) {
                                            case 1:
                                                GameCanvas.showMessage("Headshot. + 300 pts.");
                                                points += 300;
                                                GameCanvas.money += 300;
                                                resetTimers();
                                                break;
                                            case 2:
                                                GameCanvas.showMessage("Body hit. +200 pts.");
                                                points += 200;
                                                GameCanvas.money += 200;
                                                break;
                                            case 3:
                                                GameCanvas.showMessage("Left hand hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 4:
                                                GameCanvas.showMessage("Right hand hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 5:
                                                GameCanvas.showMessage("Left leg hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                            case 6:
                                                GameCanvas.showMessage("Right leg hit. +100 pts.");
                                                points += 100;
                                                GameCanvas.money += 100;
                                                break;
                                        }
                                        if (hit[i] > 0 && sprites[i].type == 24) {
                                            switch (hit[i]) {
                                                case 3:
                                                    Enemy.handHits[0]++;
                                                    break;
                                                case 4:
                                                    Enemy.handHits[1]++;
                                                    break;
                                            }
                                            if (sprites[i].speed > 0) {
                                                switch (hit[i]) {
                                                    case 1:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 5;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 2;
                                                        }
                                                        break;
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        if (sprites[i].speed > 0) {
                                                            sprites[i].speed -= 1;
                                                        }
                                                        break;
                                                }
                                                sprites[i].state = 12;
                                                if (SpriteManager.randomInt(2) == 0) {
                                                    sprites[i].facingLeft = !sprites[i].facingLeft;
                                                }
                                                sprites[i].seqIndex = 0;
                                            } else {
                                                sprites[i].state = 3;
                                            }
                                        }
                                        targetX += hit[i];
                                    }
                                    if (targetX == 0) {
                                        missStreak++;
                                    } else {
                                        missStreak = 0;
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
            // Direction keys only set flags; update moves the lens each step until resetInput
            // clears them.
            case -4:
            case 54:
                rightHeld = true;
                break;
            case -3:
            case 52:
                leftHeld = true;
                break;
            case -2:
            case 56:
                downHeld = true;
                break;
            case -1:
            case 50:
                upHeld = true;
                break;
            // Key '#': in modes 1 and 2, spends one charge to move the lens onto a target in state
            // 0, the last such one in the array; the charge is spent even when no target is in
            // state 0, and clampCamera in the next step brings the lens back into range.
            case 35:
                if (gameMode == 1 || gameMode == 2) {
                    if (sprites != null) {
                        if (ammoTable[GameCanvas.selectedWeapon][2] > 0) {
                            if (!scopeOff) {
                                ammoTable[GameCanvas.selectedWeapon][2]--;
                                for (int i = 0; i < sprites.length; i++) {
                                    if (sprites[i].state == 0) {
                                        lensX = sprites[i].x - lensRadius + 3;
                                        // Puts the target's x 3 pixels left of the lens centre and
                                        // its y 5 pixels below it, since (31 - 20) / 2 = 5.
                                        lensY = sprites[i].y - lensRadius - (31 - 20) / 2;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Key '*': requests a weapon switch in modes 0 and 1 when the cursor is ready and no
            // reload runs; update carries it out.
            case 42:
                if (gameMode == 0 || gameMode == 1) {
                    if (cursorIndex == 5) {
                        if (startX == 0) {
                            switchPending = true;
                        }
                    }
                }
                break;
            // Key '0' toggles scopeOff, which hides the zoomed view, changes the reticle, stops
            // sway, blocks firing and selects the faster movement ramp.
            case 48:
                scopeOff = !scopeOff;
                break;
        }
    }

    /**
     * Clears the held directions, the acceleration counter and the shot marker, so the next held
     * direction starts again from the slowest step.
     */
    public void resetInput() {
        charIndex = 0;
        leftHeld = rightHeld = upHeld = downHeld = false;
        shotMarked = false;
    }
}
