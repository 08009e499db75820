/*
 * Uses one game session, in name order. Leaving the first activation form returns to the drive,
 * the car stops, and the hero gets out for play. The hero moves, shoots until a walker scores,
 * dies and respawns. The weapon dialog then selects the shotgun and is left unchanged, and a right
 * soft key after a second death ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving the activation form, then jobs 5 to 7 in one run of the game: gun scene, play, weapons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startDrive();
    }

    @Test
    public void a_exitOnTheFirstFormReturnsToTheDrive() throws Exception {
        // Exit on this form returns to the drive instead of ending the game, and the record byte
        // is still set to 1.
        GameHarness.waitForForm(PaymentInfo.loadResourcesMessage);
        MainMIDlet.instance.commandAction(MainMIDlet.exitCommand, MainMIDlet.downloadForm);
        GameHarness.waitFor("the drive after frame 300", () -> GameScreen.frameCounter > 300);
        assertTrue(MainMIDlet.display.getCurrent() == GameHarness.screen);
        RecordStore store = RecordStore.openRecordStore(SaveData.recordStoreName, false);
        assertEquals(1, store.getRecord(1)[0]);
    }

    @Test
    public void b_theHeroGetsOutAndPlayBegins() throws Exception {
        // Play begins in order: the car stops, the hero reaches frame 7, and then minY becomes 80
        // while the frame counter drops back below 300.
        GameHarness.waitFor("the stopped car", () -> GameScreen.carSpeed == 0);
        GameHarness.waitFor("the hero out of the car", () -> Hero.frame == 7);
        GameHarness.waitFor("play", () -> Hero.minY == 80 && GameScreen.frameCounter < 300);
        assertNotNull(Hero.frames[4]);
    }

    @Test
    public void c_theHeroMovesShootsAndDies() throws Exception {
        // Holding -4 moves the hero right (x grows), and holding -2 moves it down (y grows).
        int x = Hero.x;
        GameHarness.hold(-4, 300);
        assertTrue(Hero.x > x);
        int y = Hero.y;
        GameHarness.hold(-2, 900);
        assertTrue(Hero.y > y);
        boolean hurt = false;
        int before = GameScreen.scoreOnes + 10 * GameScreen.scoreTens;
        // Fires until the lower two score digits change. The loop also checks that some live enemy
        // was left with partial health on the way, and that the hero had not died first.
        while (GameScreen.scoreOnes + 10 * GameScreen.scoreTens == before) {
            GameHarness.press(53);
            for (int i = 1; i < Enemy.poolSize; i++) {
                Enemy enemy = EnemyManager.enemies[i];
                hurt |= enemy.active == 1 && enemy.health > 0 && enemy.health < 10;
            }
            assertTrue("killed before it killed", Hero.state != 3);
        }
        assertTrue(hurt);
        GameHarness.waitFor("the hero's death", () -> Hero.state == 3);
        // After death, -6 brings the hero back to state 0.
        GameHarness.press(-6);
        assertEquals(0, Hero.state);
    }

    @Test
    public void d_theWeaponDialogChoosesTakesAndLeaves() throws Exception {
        // Key 49 opens the weapon dialog, and the keys after it choose and take the shotgun,
        // weapon 1, whose frames then load. Opening it again and leaving with -7 keeps weapon 1.
        GameHarness.press(49);
        GameHarness.press(-6);
        GameHarness.press(-4);
        GameHarness.press(-6);
        GameHarness.waitFor("the shotgun", () -> Hero.weapon == 1);
        assertNotNull(Hero.frames[6]);
        GameHarness.press(-6);
        GameHarness.press(-4);
        GameHarness.press(-7);
        Thread.sleep(200);
        assertEquals(1, Hero.weapon);
    }

    @Test
    public void e_rightSoftKeyAfterDeathQuits() throws Exception {
        // The hero is left to die again, and -7 in that state ends the game.
        GameHarness.waitFor("the hero's death", () -> Hero.state == 3);
        GameHarness.press(-7);
        GameHarness.waitForGameEnd();
    }
}
