/*
 * Three tests share one record-store folder and run in name order, each going on from where the
 * one before it left the game. The first finds no save. The second wins two fights, saves, and
 * restarts. The third loses fights until an easier game is offered. The helpers drive the game
 * with key presses and wait for what the screen shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continuing a saved game, in record stores kept in files so that they outlive a restart of the
 * MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameTest {
    @BeforeClass
    public static void useAnEmptyStoreFolder() {
        // Empties the folder and sets user.home to it before any test, so the file-kept stores
        // start without a saved game.
        File home = new File("target/continue-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /**
     * Deletes depth first, because a folder can only be deleted once it is empty; listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Waits until the phrase sprite is among the main layers showing frame phrase, then presses
     * LEFT; test1 expects frame 2, the later tests frame 1.
     */
    private static void continueGame(final int phrase) {
        chooseMenuItem(1);
        waitFor("the phrase", new Condition() {
            public boolean holds() {
                return screen.phrasesSprite != null && screen.mainSprites.layers.contains(screen.phrasesSprite.layer)
                        && screen.phrasesSprite.layer.frame == phrase;
            }
        }, 10000);
        press(Canvas.LEFT);
    }

    private static void fromShopToFight() {
        waitFor("the shop", new Condition() {
            public boolean holds() {
                return screen.mainSprites.layers.contains(screen.shopText.font.layer);
            }
        }, 10000);
        sleep(600);
        slowPress(Canvas.DOWN);
        slowPress(Canvas.FIRE);
        skipToFight();
    }

    private static void quitFight() {
        // GAME_D, then UP and two FIREs, must bring back the menu; test3 counts each such exit in
        // byte [2] of record 1.
        press(Canvas.GAME_D);
        press(Canvas.UP);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitForMenu();
    }

    @Test
    public void test1ContinueWithoutASaveSaysSo() {
        startToMenu("file", true);
        // With no saved game, continuing shows phrase 2 and returns to the menu with item 0
        // selected, and record 2 stays empty.
        continueGame(2);
        waitForMenu();
        assertEquals(0, menuSelection());
        assertFalse(screen.store.hasSave());
    }

    @Test
    public void test2SavedGameComesBackAfterARestart() {
        newGameWithoutTraining();
        skipToFight();
        winFight();
        skipToFight();
        screen.currentLevel = 2;
        winFight();
        waitFor("the island's stats", new Condition() {
            public boolean holds() {
                // Closes any popup that is not the stats one, so the wait goes on until the stats
                // popup appears.
                if (popupShown() && !shown(screen.popupText).startsWith(rows(screen.statLabels[0]))) {
                    press(Canvas.FIRE);
                }
                return popupShown() && shown(screen.popupText).startsWith(rows(screen.statLabels[0]));
            }
        }, 10000);
        // Distinct values, so a field written or read in the wrong place shows up as a mismatch.
        int[] saved = {0, 300, 290, 250, 12, 32, 20, 30000, 2, 7, 1, 2, 1, 2, 2, 0, 0, 30001, 30002, 30003, 120, 123456};
        set(screen, saved);
        closePopup();
        slowPress(Canvas.DOWN);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.FIRE);
        waitForMenu();
        // Menu item 6 must stop the game thread; waiting for the thread to end stands for a full
        // restart before the next start.
        chooseMenuItem(6);
        waitFor("the game thread to end", new Condition() {
            public boolean holds() {
                return !screen.gameThread.isAlive();
            }
        }, 5000);

        startToMenu("file", true);
        continueGame(1);
        waitFor("the shop", new Condition() {
            public boolean holds() {
                return screen.mainSprites.layers.contains(screen.shopText.font.layer);
            }
        }, 10000);
        int[] loaded = {screen.campaignIndex, screen.upgradeLevel, screen.maxEnergy, screen.energy, screen.shipHull,
            screen.shipSpeed, screen.shipCannons, screen.gold, screen.currentLevel, screen.returnLevel, screen.currentNode,
            screen.nodeStates[1], screen.nodeStates[2], screen.nodeTargets[0], screen.nodeTargets[1], screen.moveDir,
            screen.difficulty, screen.totalDoubleCombos, screen.totalTripleCombos, screen.totalQuadCombos,
            screen.totalFlawlessFights, screen.totalScore};
        // The loaded fields are listed in the same order set writes them, so each position names
        // the same field on both sides.
        assertArrayEquals(saved, loaded);
        assertEquals(0, screen.fightTable[26][0] - 1);
    }

    private static void set(GameScreen s, int[] v) {
        s.campaignIndex = v[0];
        s.upgradeLevel = v[1];
        s.maxEnergy = v[2];
        s.energy = v[3];
        s.shipHull = v[4];
        s.shipSpeed = v[5];
        s.shipCannons = v[6];
        s.gold = v[7];
        s.currentLevel = v[8];
        s.returnLevel = v[9];
        s.currentNode = v[10];
        s.nodeStates[1] = v[11];
        s.nodeStates[2] = v[12];
        s.nodeTargets[0] = v[13];
        s.nodeTargets[1] = v[14];
        s.moveDir = v[15];
        s.difficulty = v[16];
        s.totalDoubleCombos = v[17];
        s.totalTripleCombos = v[18];
        s.totalQuadCombos = v[19];
        s.totalFlawlessFights = v[20];
        s.totalScore = v[21];
    }

    @Test
    public void test3ThreeLostFightsOfferAnEasierGame() {
        fromShopToFight();
        // With one health point, and an opponent that attacks whenever it can, the fight ends in a
        // loss, marked by track 6.
        screen.leftFighter.health = 1;
        screen.rightFighter.attackChance = 100;
        waitFor("the loss tune", new Condition() {
            public boolean holds() {
                return screen.sound.track == 6;
            }
        }, 30000);
        waitForMenu();
        assertEquals(1, menuSelection());
        assertEquals(1, progress()[2]);
        // Two more fights, left by quitting, raise the failed-fight count to 3.
        for (int loss = 2; loss <= 3; loss++) {
            continueGame(1);
            fromShopToFight();
            quitFight();
            assertEquals(loss, progress()[2]);
        }
        // Once three fights have failed, continuing first shows menu text 3. FIRE accepts it, and
        // the fight then runs at difficulty 1, with the count back at 0 and the opponent's
        // maxHealth 15 below its stats.
        continueGame(1);
        waitShown(screen.textPanel, screen.menuTexts[3]);
        press(Canvas.FIRE);
        fromShopToFight();
        assertEquals(1, screen.difficulty);
        assertEquals(0, progress()[2]);
        assertEquals(screen.rightFighter.stats.health - 15, screen.rightFighter.maxHealth);
    }
}
