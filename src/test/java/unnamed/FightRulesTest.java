/*
 * Plays one prologue fight, started once before the five tests and carried through all of them;
 * both fighters' health is raised so the fight never ends. Each test sets fighter fields and the
 * screen's random source, drives the player with key presses, and watches state, health, power and
 * the frame counter. The tests run in name order, each from where the previous one left the fight.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the fights rest on, all in the prologue fight, which none of these tests ends. Where
 * a test needs the opponent to choose a certain move, it gives the screen a random source that
 * always answers the same number.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightRulesTest extends GameTest {
    private static Fighter player;
    private static Fighter opponent;

    private static final class FixedRandom extends Random {
        private final int value;

        FixedRandom(int value) {
            this.value = value;
        }

        /**
         * Only nextInt() is fixed; Random's other methods behave as usual.
         */
        public int nextInt() {
            return value;
        }
    }

    @BeforeClass
    public static void startTheFight() {
        startToMenu(false);
        newGameWithoutTraining();
        skipToFight();
        player = screen.leftFighter;
        opponent = screen.rightFighter;
        player.health = 999;
        opponent.health = 999;
    }

    /** The opponent stands or walks in, never attacks or guards, once a combo it is in is over. */
    private static void passiveOpponent() {
        opponent.attackChance = 0;
        screen.random = new FixedRandom(99);
        // Waiting for state 0 or 1 lets an attack or combo already under way finish before the
        // test goes on.
        waitFor("the opponent to stand or walk", new Condition() {
            public boolean holds() {
                return opponent.state <= 1;
            }
        }, 5000);
    }

    private static void closeIn() {
        waitFor("close range", new Condition() {
            public boolean holds() {
                press(Canvas.RIGHT);
                // Presses RIGHT on each check until the gap is at most 25, Fighter.CLOSE_RANGE,
                // where attacks land.
                return opponent.posX - player.posX <= 25;
            }
        }, 15000);
        sleep(1000);
    }

    private static void waitForTheFrameAfterTheHits() {
        waitFor("the frame after the hits", new Condition() {
            public boolean holds() {
                // Remainder 2 is taken as the frame just after a cycle's hits, so a key pressed
                // now is read by the next cycle.
                return screen.frameCounter % 3 == 2;
            }
        }, 3000);
    }

    /**
     * Presses a key just after a cycle's hits, so the next cycle takes it once, and returns by how
     * much the opponent's health drops.
     */
    private static int hitWith(int key) {
        waitForTheFrameAfterTheHits();
        final int before = opponent.health;
        press(key);
        waitFor("a hit", new Condition() {
            public boolean holds() {
                return opponent.health < before;
            }
        }, 3000);
        return before - opponent.health;
    }

    @Test
    public void test1OpponentApproachesGuardsBacksOffAttacksAndLandsACombo() {
        opponent.attackChance = 60;
        final boolean[] seen = new boolean[24];
        waitFor("every kind of move", new Condition() {
            public boolean holds() {
                seen[opponent.state] = true;
                seen[0] |= (opponent.state == 14 || opponent.state == 15) && player.state == 21;
                return seen[0] && seen[1] && seen[2] && (seen[3] || seen[4]) && (seen[11] || seen[12] || seen[13]);
            }
        }, 120000);
    }

    @Test
    public void test2ComboHitsWeakenStepByStepAndCostPowerOnce() {
        passiveOpponent();
        closeIn();
        // Equal damage of 100 for A, B and C means each drop depends only on the hit's place in
        // the combo.
        player.damage1 = 100;
        player.damage2 = 100;
        player.damage3 = 100;
        // No regeneration, so power ends at 5000 minus one combo cost of 1600, the same amount
        // canCombo requires.
        player.powerRegen = 0;
        player.power = 5000;
        opponent.health = 999;
        int[] combo = player.combos[0];
        // Maps the combo attack numbers 1..3 to GAME_A, FIRE and GAME_B; index 0 is unused because
        // combo steps start at 1.
        int[] keys = {0, Canvas.GAME_A, Canvas.FIRE, Canvas.GAME_B};
        // Combos follow from the fighter's name, so the player's combo 0 is fixed at four steps.
        assertEquals(4, player.comboLengths[0]);
        // The first hit is a plain attack at full damage; from the second hit on the player is in
        // combo 0 (state 14), and each further hit takes less.
        assertEquals(100, hitWith(keys[combo[1]]));
        assertEquals(80, hitWith(keys[combo[2]]));
        assertEquals(14, player.state);
        assertTrue(screen.comboSprite.layer.visible);
        assertEquals(60, hitWith(keys[combo[3]]));
        assertEquals(41, hitWith(keys[combo[4]]));
        assertEquals(3400, player.power);
    }

    private static void assertGuard(int key, int attackValue, boolean blocks) {
        screen.random = new FixedRandom(attackValue);
        hold(key);
        // The first two seconds let the guard take hold. The next 1.8 seconds must then show
        // either no loss plus frame 1 of the special effect, or some loss.
        sleep(2000);
        int before = player.health;
        sleep(1800);
        if (blocks) {
            assertEquals(before, player.health);
            assertEquals(1, screen.specialEffectSprite.layer.frame);
        } else {
            assertTrue(player.health < before);
        }
        release(key);
    }

    @Test
    public void test3GuardsStopOnlyTheAttacksTheyCover() {
        passiveOpponent();
        closeIn();
        // Without power the opponent can never start a combo, so only plain attacks meet the
        // guards.
        opponent.power = 0;
        opponent.powerRegen = 0;
        opponent.attackChance = 100;
        player.health = 999;
        // Each guard is checked against one fixed value it stops and one it does not.
        assertGuard(Canvas.UP, 1, true);
        assertGuard(Canvas.UP, 0, false);
        assertGuard(Canvas.DOWN, 2, true);
        assertGuard(Canvas.DOWN, 1, false);
    }

    @Test
    public void test4PowerRegeneratesOnlyWhenNotGuarding() {
        passiveOpponent();
        player.powerRegen = 200;
        hold(Canvas.DOWN);
        sleep(1000);
        // Power is zeroed only after the guard has begun, so any growth during the hold would
        // show.
        player.power = 0;
        sleep(1000);
        assertEquals(0, player.power);
        release(Canvas.DOWN);
        waitFor("power to grow", new Condition() {
            public boolean holds() {
                return player.power >= 600;
            }
        }, 4000);
        // Once the guard is released, power grows only in whole steps of powerRegen, 200.
        assertEquals(0, player.power % 200);
    }

    @Test
    public void test5BlockedStepAfterAnAttackLeavesThePlayerStanding() {
        passiveOpponent();
        closeIn();
        waitFor("the closest range", new Condition() {
            public boolean holds() {
                // Waits until the gap leaves no room for another step forward.
                return !player.canMoveForward();
            }
        }, 5000);
        // With no power the hit is a plain attack, and no combo can follow it.
        player.power = 0;
        hitWith(Canvas.FIRE);
        waitForTheFrameAfterTheHits();
        final int pressedAt = screen.frameCounter;
        int before = opponent.health;
        press(Canvas.RIGHT);
        waitFor("the next hits", new Condition() {
            public boolean holds() {
                // One full cycle of three frames after RIGHT: the blocked step must leave the
                // player standing (state 0), and the opponent must lose nothing.
                return screen.frameCounter >= pressedAt + 3;
            }
        }, 3000);
        assertEquals(0, player.state);
        assertEquals(before, opponent.health);
    }
}
