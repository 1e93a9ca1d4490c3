/*
 * Drives the shop and depot menus with toMainMenu, pick and key presses, and checks money and the
 * ownership and equipment flags after each purchase or choice. For the save, it sets distinctive
 * values, calls saveProgress and reads the record back two ways: with the Saved helper, and with
 * canvas.loadProgress after startValues has reset everything. The training stages file is checked
 * by loading it with loadLevels, writing the result back out in the file's own layout and
 * comparing that byte for byte with the resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules of the weapon shop and depot, of the save, and of the training stages file. */
public class ShopAndSaveTest extends GameTestBase {

    @Test
    public void purchaseNeedsTheWholePriceAndIsPaidOnce() {
        toMainMenu();
        // Picking entry 0 twice leads from the main menu to the shop, as the SHOP check at the end
        // confirms.
        pick(0);
        pick(0);
        // For each of weapons 1 to 6, the test tries one short of the price (refused), then
        // exactly the price (bought, leaving 0), then the price again (not charged, since the
        // weapon is owned).
        for (int weapon = 1; weapon < 7; weapon++) {
            press(RIGHT);
            int price = GameCanvas.weaponTable[weapon][0];
            GameCanvas.money = price - 1;
            press(FIRE);
            assertEquals("one short of " + price, 0, GameCanvas.weaponsOwned[weapon]);
            assertEquals(price - 1, GameCanvas.money);
            GameCanvas.money = price;
            press(FIRE);
            assertEquals(1, GameCanvas.weaponsOwned[weapon]);
            assertEquals(0, GameCanvas.money);
            GameCanvas.money = price;
            press(FIRE);
            assertEquals("an owned weapon is not sold again", price, GameCanvas.money);
        }
        int money = GameCanvas.money;
        // A seventh step right wraps back to weapon 0, which is owned from the start, so buying it
        // costs nothing.
        press(RIGHT, FIRE);
        assertEquals("the first weapon is owned from the start", money, GameCanvas.money);
        assertEquals(SHOP, state());
    }

    @Test
    public void depotEquipsOnlyOwnedWeaponsOneAtATime() {
        // Weapons 0 and 4 are owned, so only these two can be equipped.
        GameCanvas.weaponsOwned[4] = 1;
        toMainMenu();
        pick(0);
        pick(1);
        for (int weapon = 1; weapon < 8; weapon++) {
            press(RIGHT, FIRE);
            // Trying an unowned weapon keeps the last owned choice. Weapons 1 to 3 leave 0
            // equipped, 4 to 6 leave 4, and step 7 wraps to weapon 0 (7 % 7 = 0), which gives 0
            // again.
            int expected = weapon % 7 < 4 ? 0 : 4;
            assertEquals("after trying weapon " + weapon % 7, expected, GameCanvas.selectedWeapon);
            for (int other = 0; other < 7; other++) {
                // Exactly one equipped flag is set at any time.
                assertEquals(other == expected ? 1 : 0, GameCanvas.weaponEquipped[other]);
            }
        }
        assertEquals("back at the first weapon, which is owned", 0, GameCanvas.menuIndex);
    }

    @Test
    public void saveWritesEveryFieldInOrderAndLoadReadsThemBack() throws Exception {
        for (int i = 0; i < GameConfig.trainingRewards.length; i++) {
            // Marks every third training stage as passed, so that a field written out of order
            // would show up.
            GameConfig.trainingRewards[i][1] = i % 3 == 0 ? 1 : 0;
        }
        GameConfig.stageReached[1] = 6;
        GameCanvas.money = 123456;
        GameCanvas.selectedWeapon = 5;
        byte[] owned = {1, 0, 1, 0, 0, 1, 1};
        byte[] equipped = {0, 0, 0, 0, 0, 1, 0};
        System.arraycopy(owned, 0, GameCanvas.weaponsOwned, 0, 7);
        System.arraycopy(equipped, 0, GameCanvas.weaponEquipped, 0, 7);
        // Deep copies of the reward rows, kept as the expected values after startValues overwrites
        // the originals.
        int[][] scores = new int[GameConfig.trainingRewards.length][];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = GameConfig.trainingRewards[i].clone();
        }
        GameCanvas.saveProgress();

        // Saved reads the stored record without going through loadProgress, so the write is
        // checked on its own.
        Saved saved = new Saved();
        assertArrayEquals(scores, saved.scoreTable);
        assertEquals(6, saved.missionStage);
        assertEquals(123456, saved.money);
        assertEquals(5, saved.selectedWeapon);
        assertArrayEquals(owned, saved.owned);
        assertArrayEquals(equipped, saved.equipped);

        // The live values are reset first, so each one compared below must have come from the
        // load.
        startValues();
        assertTrue(canvas.loadProgress());
        for (int i = 0; i < scores.length; i++) {
            assertArrayEquals(scores[i], GameConfig.trainingRewards[i]);
        }
        assertEquals(6, GameConfig.stageReached[1]);
        assertEquals(123456, GameCanvas.money);
        assertEquals(5, GameCanvas.selectedWeapon);
        assertArrayEquals(owned, GameCanvas.weaponsOwned);
        assertArrayEquals(equipped, GameCanvas.weaponEquipped);
    }

    @Test
    public void missingSaveLeavesTheStartValues() {
        // With no save, loadProgress returns false and every start value stays: mission stage 1,
        // money 2000, weapon 0 owned and selected, and no training stage passed.
        assertFalse(canvas.loadProgress());
        assertEquals("a new mission starts at stage 1", 1, GameConfig.stageReached[1]);
        assertEquals(2000, GameCanvas.money);
        assertEquals(0, GameCanvas.selectedWeapon);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0}, GameCanvas.weaponsOwned);
        assertEquals(0, GameConfig.trainingRewards[0][1]);
    }

    @Test
    public void loadLevelsReadsTheTrainingStagesFile() throws Exception {
        int[][][][] levels = world().loadLevels("enemyPos_XL.dat");
        assertEquals("one per training stage", GameConfig.trainingRewards.length, levels.length);

        // The layout is a byte count of stages, then for each stage a byte count of waves, for
        // each wave a byte count of targets, and for each target a byte count followed by its
        // fields as shorts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Integer> rows = Arrays.asList(109, 121, 139);
        out.writeByte(levels.length);
        for (int[][][] stage : levels) {
            out.writeByte(stage.length);
            for (int[][] wave : stage) {
                assertTrue("a wave has targets", wave.length > 0);
                out.writeByte(wave.length);
                for (int[] target : wave) {
                    // Every target has 12 fields, and its first field, the board type, lies
                    // between 2 and 12.
                    assertTrue("a board the range draws", target[0] >= 2 && target[0] <= 12 && target.length == 12);
                    // Field 2 is the row, and it must be one of the three values 109, 121 and 139.
                    assertTrue("on a row the range draws", rows.contains(target[2]));
                    out.writeByte(target.length);
                    for (int field : target) {
                        out.writeShort(field);
                    }
                }
            }
        }
        InputStream file = GameConfig.class.getResourceAsStream("enemyPos_XL.dat");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Copies the resource to its end, so the comparison also catches bytes that loadLevels
        // leaves unread.
        for (int b; (b = file.read()) >= 0; ) {
            read.write(b);
        }
        assertArrayEquals("every byte of the file read as its format says", read.toByteArray(), bytes.toByteArray());
    }
}
