/*
 * Plays each job of the game from its own screens on the shared GameCanvas, through the helpers of
 * GameTestBase. Each test presses keys, paints frames and then checks the screen in
 * GameCanvas.state, the static progress fields of GameCanvas and GameConfig, the texts and image
 * ids a Frame caught, or record 1 of the "save" store. Every test starts from the values newPlayer
 * sets: 2000 money, only weapon 0, no save and a seeded random. Tests run in name order on the
 * display's event thread. The exit test destroys the MIDlet, and the rule boots it again for any
 * test that follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of the game, played from its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameTestBase {

    /**
     * Both answers to the music prompt lead to the press-any-key screen. The right soft key
     * answers No and leaves the music off; another key ('5') turns it on.
     */
    @Test
    public void musicPromptPressAnyKeyMainMenu() {
        // A fresh looping player (loop count -1) replaces the shared one, so playing starts false.
        // musicEnabled is set first, so the No answer is seen to clear it.
        GameCanvas.music = new MusicPlayer("bg.mid", -1);
        GameCanvas.musicEnabled = true;
        GameCanvas.setState((byte) MUSIC_PROMPT);
        canvas.showNotify();
        assertTrue(new Frame().shows("Do you want to open music?"));
        press(RIGHT_SOFT);
        assertFalse("No keeps the music off", GameCanvas.musicEnabled || GameCanvas.music.playing);
        assertEquals(PRESS_ANY_KEY, state());

        GameCanvas.setState((byte) MUSIC_PROMPT);
        press('5');
        assertTrue(GameCanvas.musicEnabled);
        assertTrue("music plays", GameCanvas.music.playing);
        assertEquals(PRESS_ANY_KEY, state());
        press('1');
        assertEquals("keys wait until the prompt shows", PRESS_ANY_KEY, state());
        // The press-any-key screen ignores keys until its text has been painted. Ten paints, plus
        // up to three inside showsWithin, bring it there, and only then does a key open the main
        // menu.
        paint(10);
        assertTrue(showsWithin(3, "Press any key to continue."));
        press('1');
        assertEquals(MAIN_MENU, state());
    }

    /**
     * Main menu row 2 opens Sound Setting. Row 0 turns music on and row 1 turns it off, and the
     * screen then returns to whichever menu opened it: the main menu here, the in-game menu later.
     */
    @Test
    public void soundSettingFromMainMenuAndInGameMenu() {
        toMainMenu();
        pick(2);
        assertEquals(SOUND, state());
        assertTrue(new Frame().shows("Sound Setting"));
        press(UP, FIRE);
        assertTrue(GameCanvas.musicEnabled && GameCanvas.music.playing);
        assertEquals(MAIN_MENU, state());
        pick(2);
        // The cursor opens on the current setting: row 0 while the music is on, row 1 while it is
        // off. That is why FIRE alone at 736 keeps it off.
        assertEquals("cursor on the current setting", 0, GameCanvas.menuIndex);
        press(DOWN, FIRE);
        assertFalse(GameCanvas.musicEnabled || GameCanvas.music.playing);
        assertEquals(MAIN_MENU, state());
        pick(2);
        press(FIRE);
        assertFalse("Close again keeps it off", GameCanvas.musicEnabled || GameCanvas.music.playing);

        enterStage(1, 1);
        // The first right soft key pauses and the second resumes; neither of them starts music
        // that the setting has turned off.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(PLAY, state());
        assertFalse("pause and resume keep it off", GameCanvas.music.playing);
        press(LEFT_SOFT);
        assertEquals(IN_GAME_MENU, state());
        pick(1);
        assertEquals(SOUND, state());
        assertEquals("cursor on Close", 1, GameCanvas.menuIndex);
        press(UP, FIRE);
        assertTrue(GameCanvas.musicEnabled && GameCanvas.music.playing);
        assertEquals(IN_GAME_MENU, state());
    }

    /**
     * Help has three pages, page p starting at helpTexts[p * 6], and frameCounter holds the page.
     * RIGHT, RIGHT from page 1 stops at page 2 instead of wrapping, and LEFT goes back to page 1.
     */
    @Test
    public void helpAndAboutPages() {
        toMainMenu();
        pick(3);
        assertEquals(HELP, state());
        assertTrue(new Frame().shows(GameCanvas.helpTexts[0]));
        press(RIGHT);
        assertTrue(new Frame().shows(GameCanvas.helpTexts[6]));
        press(RIGHT, RIGHT);
        assertEquals("the last of 3 pages", 2, GameCanvas.frameCounter);
        assertTrue(new Frame().shows(GameCanvas.helpTexts[12]));
        press(LEFT);
        assertTrue(new Frame().shows(GameCanvas.helpTexts[6]));
        press(RIGHT_SOFT);
        assertEquals(MAIN_MENU, state());

        // Main menu row 4 is About, with two pages clamped the same way: frameCounter stays at 1
        // past the end and returns to 0 on LEFT.
        pick(4);
        assertEquals(ABOUT, state());
        assertTrue(new Frame().shows("About"));
        press(RIGHT, RIGHT);
        assertEquals("the last of 2 pages", 1, GameCanvas.frameCounter);
        press(LEFT);
        assertEquals(0, GameCanvas.frameCounter);
        press(RIGHT_SOFT);
        assertEquals(MAIN_MENU, state());
    }

    /**
     * New Game row 0 opens the shop. RIGHT steps through the 7 weapons and wraps back to 0, and
     * each frame queues image imageGun1 + weapon with the price digits. Weapon 1 costs 5000:
     * nothing is bought with 2000, while 6000 leaves 1000. The purchase is written to the save at
     * once.
     */
    @Test
    public void weaponShopBrowseAndBuy() throws Exception {
        toMainMenu();
        pick(0);
        pick(0);
        assertEquals(SHOP, state());
        for (int weapon = 0; weapon < 7; weapon++) {
            Frame shop = new Frame();
            assertTrue("picture of weapon " + weapon, shop.images.contains(SpriteManager.imageGun1 + weapon));
            assertTrue("price digits", shop.images.contains((int) SpriteManager.imageNumPrice));
            press(RIGHT);
        }
        assertEquals("7 weapons, then the first again", 0, GameCanvas.menuIndex);

        press(RIGHT, FIRE);
        assertEquals("5000 is more than 2000: nothing bought", 0, GameCanvas.weaponsOwned[1]);
        assertEquals(2000, GameCanvas.money);
        GameCanvas.money = 6000;
        press(FIRE);
        assertEquals(1, GameCanvas.weaponsOwned[1]);
        assertEquals(1000, GameCanvas.money);
        Saved saved = new Saved();
        assertEquals(1, saved.owned[1]);
        assertEquals(1000, saved.money);
        press(RIGHT_SOFT);
        assertEquals(NEW_GAME, state());
    }

    /**
     * The depot equips only owned weapons; weapon 2 is owned from the first line. Equipping it
     * clears the mark on weapon 0 and saves selectedWeapon 2 straight away.
     */
    @Test
    public void weaponDepotEquipsOwnedWeapon() throws Exception {
        GameCanvas.weaponsOwned[2] = 1;
        toMainMenu();
        pick(0);
        pick(1);
        assertEquals(DEPOT, state());
        press(RIGHT, FIRE);
        assertEquals("weapon 1 is not owned", 0, GameCanvas.selectedWeapon);
        assertEquals(1, GameCanvas.weaponEquipped[0]);
        press(RIGHT, FIRE);
        assertEquals(2, GameCanvas.selectedWeapon);
        assertEquals(0, GameCanvas.weaponEquipped[0]);
        assertEquals(1, GameCanvas.weaponEquipped[2]);
        assertEquals(2, new Saved().selectedWeapon);
        press(RIGHT_SOFT);
        assertEquals(NEW_GAME, state());
    }

    /**
     * The training list unlocks only the next level, so FIRE on level 2 does nothing. Clearing
     * level 1 with every shot a hit pays trainingRewards[0][0] once: 2000 + 100 = 2100. The reward
     * is then marked paid and stageIndex moves on to 1.
     */
    @Test
    public void trainingListBriefingPlayStatisticsAward() {
        chooseMode(0);
        assertEquals(TRAINING_LEVELS, state());
        Frame list = new Frame();
        assertTrue(list.shows("Level1(Activated)"));
        assertTrue(list.shows("Level2(Unactivated)"));
        press(DOWN, FIRE);
        assertEquals("level 2 is locked", TRAINING_LEVELS, state());
        press(UP, FIRE);
        assertEquals(LOADING, state());
        // The briefing and then the hint screen open from countdowns during play, so a few play
        // frames are painted before each of them is checked.
        paintWhile(LOADING, 100);
        paintWhile(PLAY, 5);
        assertEquals(BRIEFING, state());
        assertTrue(showsWithin(70, canvas.trainingTexts[0]));
        press(FIRE);
        paintWhile(PLAY, 5);
        assertEquals(HINTS, state());
        assertTrue(new Frame().shows("0:Scope on/off"));
        press(FIRE);
        assertEquals(PLAY, state());

        playStage(2000);
        assertEquals(STATS, state());
        assertTrue(new Frame().shows("Hit rate"));
        assertEquals("all shots hit", 100, GameCanvas.statValues[3]);
        assertEquals("award of training 1", 2100, GameCanvas.money);
        assertEquals(1, GameConfig.trainingRewards[0][1]);
        assertEquals(1, GameConfig.stageIndex);
        press(FIRE);
        assertEquals("briefing of training 2", BRIEFING, state());

        chooseMode(0);
        list = new Frame();
        assertTrue(list.shows("Level1(Completed)"));
        assertTrue(list.shows("Level2(Activated)"));
        assertTrue(list.shows("Level3(Unactivated)"));

        // The screen is set straight to the hint screen with wave 8 of training 14 and 15, to read
        // its text without playing up to that wave.
        for (int stage = 13; stage <= 14; stage++) {
            GameConfig.stageIndex = stage;
            GameConfig.waveIndex = 8;
            GameCanvas.setState((byte) HINTS);
            assertTrue("wave-8 hint of training " + (stage + 1), new Frame().shows("arms and legs"));
        }
    }

    /**
     * Mode 1 starts at the saved mission stage, 1 for a new player, with its story first. The hint
     * of stage 1 names the medikit, and the hostage is type 18 from missionBystanders[1].
     */
    @Test
    public void missionHintsWavesPickupsStoryAndLoadGame() throws Exception {
        chooseMode(1);
        assertEquals("the story before the first stage", BRIEFING, state());
        assertEquals("the first mission stage", 1, GameConfig.stageIndex);
        press(FIRE);
        paintWhile(LOADING, 100);
        paintWhile(PLAY, 5);
        assertEquals(HINTS, state());
        assertTrue(new Frame().shows("Medikit"));
        press(FIRE);
        assertEquals(PLAY, state());
        assertEquals("a hostage", 18, world().bystanders[0].type);

        // Wave 1 of stage 1 holds the pickup {6, 40, 100, 8, 0}, whose variant 8 is time. The lens
        // is put on it and the stage is redrawn, so the shot sees the pickup. Taking it hides the
        // pickup and adds more than 400, which is over four seconds at 100 a second.
        while (GameConfig.waveIndex == 0) {
            playStage(1);
        }
        paint(3);
        Actor time = world().effects[0];
        int timeLeft = world().timeLeft;
        aimAt(time);
        look();
        fire();
        assertEquals("the time pickup is taken", 1, time.hidden);
        assertTrue(world().timeLeft > timeLeft + 400);

        int money = GameCanvas.money;
        // Finishing stage 1 raises stageReached[1] to 2, saves it and pays money, then shows the
        // story of stage 2.
        playStage(3000);
        assertEquals("story before the next stage", BRIEFING, state());
        assertEquals(2, GameConfig.stageIndex);
        assertEquals(2, GameConfig.stageReached[1]);
        assertEquals(2, new Saved().missionStage);
        assertTrue(GameCanvas.money > money);
        assertTrue(showsWithin(70, canvas.storyTexts[1].substring(0, 50)));
        press(FIRE);
        loadAndPlay();
        assertEquals(PLAY, state());
        assertEquals(2, GameConfig.stageIndex);

        // In-game menu row 4 leads to the main menu, whose row 1 is Load Game. stageIndex is
        // zeroed first, so the 2 that follows can only come from the saved mission stage.
        press(LEFT_SOFT);
        pick(4);
        assertEquals(MAIN_MENU, state());
        GameConfig.stageIndex = 0;
        pick(1);
        assertEquals("Load Game", 1, GameConfig.gameMode);
        assertEquals("resumes the saved stage", 2, GameConfig.stageIndex);
        assertEquals(BRIEFING, state());
    }

    /**
     * Picking the tiers from hard (row 2) down to easy (row 0) gives weapons 6, 3 and 0 in turn,
     * and the right soft key goes back each time except after easy. pendingWeapon keeps the
     * player's own weapon 0. RIGHT steps through three chapters: four presses go 0, 1, 2, 0, 1,
     * drawing imageChooseCj00 + chapter % 3 on each.
     */
    @Test
    public void combatDifficultyChaptersPlayClearedMark() {
        chooseMode(2);
        assertEquals(DIFFICULTY, state());
        int[] weapons = {6, 3, 0};
        for (int tier = 2; tier >= 0; tier--) {
            pick(tier);
            assertEquals(CHAPTERS, state());
            assertEquals(tier, GameConfig.selectedDifficulty);
            assertEquals(weapons[tier], GameCanvas.selectedWeapon);
            if (tier > 0) {
                press(RIGHT_SOFT);
                assertEquals(DIFFICULTY, state());
            }
        }
        assertEquals("the player's own weapon waits", 0, GameCanvas.pendingWeapon);
        for (int chapter = 0; chapter < 4; chapter++) {
            assertTrue("chapter picture", new Frame().images.contains(SpriteManager.imageChooseCj00 + chapter % 3));
            press(RIGHT);
        }
        assertEquals("3 chapters", 1, GameCanvas.menuIndex);
        // LEFT goes from chapter 1 back to chapter 0, which plays stage 0 and then stage 2. Stage
        // 0 pays at least easyRewards[0], and clearing stage 2 marks levelCleared[0] and draws the
        // kill image.
        press(LEFT, FIRE);
        assertEquals(LOADING, state());
        assertEquals(0, GameConfig.stageIndex);
        loadAndPlay();
        int money = GameCanvas.money;
        playStage(3000);
        assertEquals("next stage of the chapter", LOADING, state());
        assertEquals(2, GameConfig.stageIndex);
        assertTrue(GameCanvas.money >= money + world().easyRewards[0]);
        loadAndPlay();
        playStage(5000);
        assertEquals(CHAPTERS, state());
        assertEquals(1, GameCanvas.levelCleared[0]);
        assertTrue("cleared mark", new Frame().images.contains((int) SpriteManager.imageKill));
        press(FIRE);
        assertEquals("a cleared chapter is not played again", CHAPTERS, state());
    }

    /**
     * Holding RIGHT together with '2' for 12 frames moves the lens right and up, and releasing
     * RIGHT stops it within a pixel. Key 0 toggles the scope, and key 5 does nothing while it is
     * off. A shot steps the fire cursor from 5 to 4, and six frames later one round is gone.
     */
    @Test
    public void playControls() {
        GameCanvas.weaponsOwned[2] = 1;
        enterStage(1, 1);
        GameWorld w = world();
        int x = GameConfig.lensX, y = GameConfig.lensY;
        canvas.keyPressed(RIGHT);
        canvas.keyPressed('2');
        paint(12);
        canvas.keyReleased(RIGHT);
        assertTrue("aim right", GameConfig.lensX > x + 5);
        assertTrue("aim up", GameConfig.lensY < y - 5);
        x = GameConfig.lensX;
        paint(3);
        assertTrue("stops on release", Math.abs(GameConfig.lensX - x) <= 1);

        press('0');
        assertTrue("scope off", GameConfig.scopeOff);
        press('5');
        assertEquals("no shot without the scope", 5, w.cursorIndex);
        press('0');
        assertFalse(GameConfig.scopeOff);

        int rounds = GameWorld.ammoTable[0][0];
        press('5');
        assertEquals("a shot", 4, w.cursorIndex);
        paint(6);
        assertEquals("one round spent", rounds - 1, GameWorld.ammoTable[0][0]);

        Enemy target = w.sprites[0];
        // '#' spends the single instant scope of weapon 0 and puts the lens on the target. With
        // none left, a second '#' leaves the lens at the 0 set just before it.
        press('#');
        assertEquals("instant scope spent", 0, GameWorld.ammoTable[0][2]);
        look();
        assertTrue("lens on the target", target.getPixel() > 0);
        x = GameConfig.lensX;
        GameConfig.lensX = 0;
        press('#');
        assertEquals("no instant scope left", 0, GameConfig.lensX);
        GameConfig.lensX = x;

        // '*' moves to the next owned weapon, 2 here, and then wraps back to weapon 0.
        press('*');
        paint(1);
        assertEquals("next owned weapon", 2, GameCanvas.selectedWeapon);
        press('*');
        paint(1);
        assertEquals("back to the first", 0, GameCanvas.selectedWeapon);

        int money = GameCanvas.money;
        assertTrue(shoot(target, 1));
        assertEquals("Headshot. + 300 pts.", GameCanvas.messageText);
        assertEquals(money + 300, GameCanvas.money);
        assertTrue("the hit message shows", showsWithin(20, "Headshot. + 300 pts."));
    }

    /**
     * Row 0 of the in-game menu resumes play. The right soft key pauses: the music stops, timeLeft
     * stays still and other keys are ignored. Hiding the canvas goes to the HIDDEN screen, which
     * stays after showNotify until the right soft key resumes. Music that was stopped by a pause
     * stays off across hide and show.
     */
    @Test
    public void inGameMenuAndPause() {
        enterStage(1, 1);
        press(LEFT_SOFT);
        assertEquals(IN_GAME_MENU, state());
        pick(0);
        assertEquals("resume", PLAY, state());

        GameCanvas.musicEnabled = true;
        GameCanvas.startMusic();
        press(RIGHT_SOFT);
        assertEquals(PAUSE, state());
        assertFalse("music stops", GameCanvas.music.playing);
        int timeLeft = world().timeLeft;
        assertTrue(new Frame().shows("Pause."));
        paint(10);
        assertEquals("time stands still", timeLeft, world().timeLeft);
        press('5', LEFT_SOFT);
        assertEquals(PAUSE, state());
        press(RIGHT_SOFT);
        assertEquals(PLAY, state());
        assertTrue(GameCanvas.music.playing);

        canvas.hideNotify();
        assertEquals(HIDDEN, state());
        assertFalse(GameCanvas.music.playing);
        canvas.hideNotify();
        canvas.showNotify();
        paint(10);
        assertEquals("still paused when shown again", HIDDEN, state());
        assertEquals(timeLeft, world().timeLeft);
        press(RIGHT_SOFT);
        assertEquals(PLAY, state());
        assertTrue(GameCanvas.music.playing);

        press(RIGHT_SOFT);
        canvas.hideNotify();
        assertFalse("paused music stays off when hidden", GameCanvas.music.playing);
        canvas.showNotify();
        assertFalse("and when shown again", GameCanvas.music.playing);
    }

    @Test
    public void progressSavedAndLoaded() {
        GameCanvas.money = 90000;
        toMainMenu();
        pick(0);
        pick(0);
        // Buys weapon 4 with 90000, leaving 5000, so its price is 85000, and then goes back and
        // equips it in the depot.
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT_SOFT);
        pick(1);
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        GameConfig.trainingRewards[0][1] = 1;
        GameConfig.stageReached[1] = 4;
        // Equipping again writes a save that now holds the paid training reward and mission stage
        // 4. startValues then clears all of these, so loadProgress must bring each one back from
        // the record.
        press(FIRE);

        startValues();
        assertTrue(canvas.loadProgress());
        assertEquals(5000, GameCanvas.money);
        assertEquals(1, GameCanvas.weaponsOwned[4]);
        assertEquals(4, GameCanvas.selectedWeapon);
        assertEquals(1, GameCanvas.weaponEquipped[4]);
        assertEquals(1, GameConfig.trainingRewards[0][1]);
        assertEquals(4, GameConfig.stageReached[1]);
    }

    /**
     * Main menu row 5 shows the quit screen. Within 12 paints the MIDlet is destroyed and
     * GameMIDlet.instance becomes null, which makes the rule boot it again for the next test.
     */
    @Test
    public void exitShowsTheQuitScreenThenDestroysTheMidlet() {
        toMainMenu();
        pick(5);
        assertTrue("quit screen", new Frame().shows("Quitting the game."));
        for (int i = 0; i < 12 && GameMIDlet.instance != null; i++) {
            paint(1);
        }
        assertNull("MIDlet destroyed", GameMIDlet.instance);
    }
}
