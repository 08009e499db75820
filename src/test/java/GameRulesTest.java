/*
 * Checks the drive and play rules by calling the game's static methods directly, with worked
 * values, while no loop moves the shared statics. Each test starts from clear(): enemies are
 * deactivated, effects are reset, the hero is at (30, 150) with facing 1, state 0 and weapon 0,
 * and the car is stopped. enemy() arms one pool slot with health 10, so a damage of d shows as a
 * health of 10 - d. The score is read back from its four stored decimal digits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the drive and play rest on, run while the game waits on its splash. */
public class GameRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Before
    public void clear() {
        // Pools, hero and car are static and shared by all tests, so without this reset one test's
        // enemies or effects would leak into the next.
        EnemyManager.deactivateAll();
        Effects.reset();
        Hero.x = 30;
        Hero.y = 150;
        Hero.facing = 1;
        Hero.state = 0;
        Hero.weapon = 0;
        GameScreen.carSpeed = 0;
    }

    private static Enemy enemy(int slot, int x, int y) {
        Enemy enemy = EnemyManager.enemies[slot];
        enemy.active = 1;
        enemy.health = 10;
        enemy.state = 3;
        enemy.speed = 0;
        enemy.x = x;
        enemy.y = y;
        return enemy;
    }

    /**
     * Each digit is kept in its own field; digits 9, 9, 9, 0 read as 999.
     */
    private static int score() {
        return GameScreen.scoreOnes + 10 * GameScreen.scoreTens + 100 * GameScreen.scoreHundreds
                + 1000 * GameScreen.scoreThousands;
    }

    @Test
    public void theScoreCarriesThroughEveryDigitAndWrapsAfter9999() {
        // 999 + 1 carries through three digits to 1000; 9999 + 1 wraps to 0 instead of growing a
        // fifth digit.
        GameScreen.scoreOnes = GameScreen.scoreTens = GameScreen.scoreHundreds = 9;
        GameScreen.scoreThousands = 0;
        GameScreen.addScore();
        assertEquals(1000, score());
        GameScreen.scoreOnes = GameScreen.scoreTens = GameScreen.scoreHundreds = GameScreen.scoreThousands = 9;
        GameScreen.addScore();
        assertEquals(0, score());
    }

    @Test
    public void boxesThatOnlyTouchIntersect() {
        // A 10-wide box at x 0 ends at 10, where the second box starts, so shared edges count as
        // intersecting; at x 11 there is a one-pixel gap. The same holds on y: a box at -5 with
        // height 5 reaches 0, one at -6 does not.
        assertTrue(EnemyManager.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(EnemyManager.intersects(0, 0, 10, 10, 0, -5, 5, 5));
        assertFalse(EnemyManager.intersects(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(EnemyManager.intersects(0, 0, 10, 10, 0, -6, 5, 5));
    }

    @Test
    public void aSingleShotHitsTheNearestEnemyAheadOnly() {
        // The hero stands at x 30 facing 1. The nearer enemy at 60 takes 4 damage (10 to 6) and is
        // pushed 15 pixels to 75, while the one at 100 stays whole.
        Enemy far = enemy(5, 100, 150);
        Enemy near = enemy(6, 60, 150);
        EnemyManager.hitNearest(4);
        assertEquals(6, near.health);
        assertEquals(75, near.x);
        assertEquals(10, far.health);
        EnemyManager.deactivateAll();
        // Pins the edge at x 0: an enemy there is not picked while the hero at 100 faces 0.
        Hero.facing = 0;
        Hero.x = 100;
        Enemy atTheStartValue = enemy(7, 0, 150);
        EnemyManager.hitNearest(4);
        assertEquals(10, atTheStartValue.health);
    }

    @Test
    public void theShotgunHitsTheThreeNearestEnemies() {
        // With the hero at 30, the three nearest enemies (at 50, 60 and 70) each lose 5, and those
        // at 80 and 90 stay at 10. The one at 50 is pushed 22 pixels to 72.
        Enemy[] enemies = { enemy(9, 90, 150), enemy(8, 50, 150), enemy(7, 80, 150), enemy(6, 60, 150), enemy(5, 70, 150) };
        EnemyManager.collectHits(5);
        assertEquals(10, enemies[0].health);
        assertEquals(10, enemies[2].health);
        for (Enemy hit : new Enemy[] { enemies[1], enemies[3], enemies[4] }) {
            assertEquals(5, hit.health);
        }
        assertEquals(72, enemies[1].x);
        EnemyManager.deactivateAll();
        // From x 100, the enemies at 130, 140 and 150 are the three nearest, so the fourth one, at
        // 250, is left untouched.
        Hero.x = 100;
        Enemy[] ahead = { enemy(9, 250, 150), enemy(8, 130, 150), enemy(7, 140, 150), enemy(6, 150, 150) };
        EnemyManager.collectHits(5);
        assertEquals(10, ahead[0].health);
        assertEquals(5, ahead[3].health);
    }

    @Test
    public void bloodMarksFillTheirPlacesThenTheLastOneMoves() {
        // Nine updates from counter 0 fill fixed places, such as (130, 40), y 60 for the second
        // and x 103 for the seventh. The eighth mark lands somewhere in x 110..130 and y 43..48,
        // so only a range is checked.
        Effects.tileCounter = 0;
        for (int i = 0; i < 9; i++) {
            Effects.updateTiles();
        }
        assertEquals(130, Effects.tileX[0]);
        assertEquals(40, Effects.tileY[0]);
        assertEquals(60, Effects.tileY[1]);
        assertEquals(103, Effects.tileX[6]);
        assertTrue(Effects.tileX[7] >= 110 && Effects.tileX[7] <= 130);
        assertTrue(Effects.tileY[7] >= 43 && Effects.tileY[7] <= 48);
    }

    @Test
    public void fullPoolsDropASpawnAndLeaveSlotZeroFree() {
        // Spawn i gets x = i, and slot 1 ends up holding spawn count - 2. So slots fill from the
        // top index down, slot 0 stays free, and the last spawn, which finds no place, is dropped.
        // posX stores pixels shifted left by 8, and the subtraction binds before the shift.
        for (int i = 0; i < Effects.effectCount; i++) {
            Effects.spawn(i, 0, 1);
        }
        for (int i = 0; i < Effects.maxSlots; i++) {
            Effects.spawn(i, 0, 0, 0);
        }
        assertEquals(0, Effects.effectActive[0]);
        assertEquals(0, Effects.slotActive[0]);
        assertEquals(Effects.effectCount - 2, Effects.effectX[1]);
        assertEquals(Effects.maxSlots - 2 << 8, Effects.posX[1]);
    }

    @Test
    public void thrownBodiesFlyUntilTheyLand() {
        // The body takes the top slot. Once it reaches groundY, a move with car speed 0 leaves its
        // x alone. A car speed one pixel more than its x, (x >> 8) + 1, frees the slot in one
        // move.
        Effects.spawn(50, 100, 0, 0);
        int body = Effects.maxSlots - 1;
        while (Effects.posY[body] < Effects.groundY[body]) {
            Effects.moveBodyPart(body);
        }
        int x = Effects.posX[body];
        Effects.moveBodyPart(body);
        assertEquals(x, Effects.posX[body]);
        GameScreen.carSpeed = (x >> 8) + 1;
        Effects.moveBodyPart(body);
        assertEquals(0, Effects.slotActive[body]);

        // Debris keeps a positive x velocity all through its flight, and its y is fixed after
        // landing.
        Effects.spawn(50, 100, 0, 0, 0);
        while (Effects.posY[body] < Effects.groundY[body]) {
            Effects.moveDebris(body);
            assertTrue(Effects.velocityX[body] > 0);
        }
        int y = Effects.posY[body];
        Effects.moveDebris(body);
        assertEquals(y, Effects.posY[body]);
    }

    @Test
    public void theHeroStopsAtItsBounds() {
        // The hero may end a step past a bound: from y 81 with minY 80 it ends at 78 after two
        // updates, and from x 175 it ends at 179, in state 1.
        Hero.minY = 80;
        Hero.y = 81;
        Hero.x = 175;
        GameScreen.keyUp = 1;
        GameScreen.keyRight = 1;
        Hero.update();
        Hero.update();
        // Key flags are static, so they are cleared again or later updates would keep moving the
        // hero.
        GameScreen.keyUp = 0;
        GameScreen.keyRight = 0;
        assertEquals(78, Hero.y);
        assertEquals(179, Hero.x);
        assertEquals(1, Hero.state);
    }

    @Test
    public void eachWeaponHasItsTimelineAndDamage() {
        // The first update with fire down enters state 2, and ticks counts every update spent in
        // it. The enemy is re-armed at x 100 with health 10 for each weapon. Weapon 3 deals no
        // direct damage and leaves rocketSpeed at 5.
        int[] lengths = { 8, 12, 3, 12 };
        int[] damages = { 4, 5, 6, 0 };
        for (int weapon = 0; weapon < 4; weapon++) {
            Hero.weapon = weapon;
            Enemy target = enemy(5, 100, 150);
            GameScreen.keyFire = 1;
            Hero.update();
            GameScreen.keyFire = 0;
            int ticks = 1;
            while (Hero.state == 2) {
                Hero.update();
                ticks++;
            }
            assertEquals(lengths[weapon], ticks);
            assertEquals(10 - damages[weapon], target.health);
        }
        assertEquals(5, Effects.rocketSpeed);
    }

    @Test
    public void aRocketBurstsOnTheFirstEnemyAndKillsAllAround() {
        Enemy first = enemy(5, 90, 150);
        Enemy beside = enemy(6, 130, 150);
        Enemy away = enemy(7, 170, 150);
        Effects.rocketSpeed = 5;
        Effects.rocketAcceleration = 1;
        // The rocket takes the top effect slot and flies until it goes inactive; the slot below it
        // then holds the kind-7 burst. Two updates of the burst kill the enemies at 90 and 130 and
        // spare the one at 170, and they start a screen shake.
        Effects.spawn(40, 130, 8);
        int rocket = Effects.effectCount - 1;
        while (Effects.effectActive[rocket] == 1) {
            Effects.updateEffect(rocket);
        }
        int spark = rocket - 1;
        assertEquals(7, Effects.effectKind[spark]);
        Effects.updateEffect(spark);
        Effects.updateEffect(spark);
        assertEquals(0, first.health);
        assertEquals(0, beside.health);
        assertEquals(10, away.health);
        assertTrue(GameScreen.shakeFrames > 0);
    }

    @Test
    public void aDeadEnemyScoresOnceAndBursts() {
        // One AI update of a zero-health enemy adds exactly 1 to the score, frees its slot and
        // throws four body parts.
        Enemy dead = enemy(5, 100, 100);
        dead.health = 0;
        int score = score();
        dead.updateAi();
        assertEquals(score + 1, score());
        assertEquals(0, dead.active);
        int bodies = 0;
        for (int active : Effects.slotActive) {
            bodies += active;
        }
        assertEquals(4, bodies);
    }

    @Test
    public void aStandingEnemySoonRoams() {
        Enemy enemy = enemy(5, 100, 30);
        enemy.state = 1;
        // The 2000-tick cap keeps the test finite if the state never changes.
        for (int tick = 0; tick < 2000 && enemy.state == 1; tick++) {
            enemy.updateAi();
        }
        assertEquals(2, enemy.state);
    }

    @Test
    public void anEnemyTouchingTheHeroKillsIt() {
        // The hero is at (100, 150): an enemy at y 210 leaves it alive, and one on the same spot
        // sets state 3 and restarts its tick at 0.
        Hero.x = 100;
        enemy(5, 100, 210).updateAi();
        assertEquals(0, Hero.state);
        enemy(6, 100, 150).updateAi();
        assertEquals(3, Hero.state);
        assertEquals(0, Hero.tick);
    }
}
