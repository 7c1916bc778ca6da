/*
 * Starts a new game, checks the save it writes, and leaves a fight through the pause box. Choosing
 * New game again must ask first: one answer keeps the save, the other resets it. The second test
 * carries on from that fresh game's first dialog and passes the training. Each lesson's key is
 * pressed until trainingIndex advances. progress() values and store record 2 are the save checks.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and its training, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTest {
    @Test
    public void test1NewGameSavesAFreshStateAndAsksBeforeOverwritingIt() {
        startToMenu(false);
        chooseMenuItem(0);
        waitShown(screen.textPanel, screen.dialogTexts[0]);
        // Record 2 starts with a 0 byte and then shorts 100, 60 and 60, and play starts at level
        // 29, node 9.
        assertTrue(screen.store.hasSave());
        assertEquals(1, progress()[0]);
        screen.store.openRead(2);
        assertEquals(0, screen.store.readByte());
        assertEquals(100, screen.store.readShort());
        assertEquals(60, screen.store.readShort());
        assertEquals(60, screen.store.readShort());
        screen.store.closeRead();
        assertEquals(29, screen.currentLevel);
        assertEquals(9, screen.currentNode);

        // RIGHT and FIRE lead on to the first pre-fight popup.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitForPopup(screen.preFightText[29][0]);
        skipToFight();
        // GAME_D pauses, two DOWNs reach the third pause item, and two FIREs return to the menu
        // with item 1 selected and progress()[2] at 1.
        press(Canvas.GAME_D);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitForMenu();
        assertEquals(1, menuSelection());
        assertEquals(1, progress()[2]);

        // Choosing item 0 again shows the menuTexts[1] question. LEFT then FIRE keeps
        // progress()[2] at 1, while FIRE alone restarts at dialogTexts[0] and resets it to 0.
        slowPress(Canvas.UP);
        chooseMenuItem(0);
        waitShown(screen.textPanel, screen.menuTexts[1]);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        waitForMenu();
        assertEquals(1, progress()[2]);

        chooseMenuItem(0);
        waitShown(screen.textPanel, screen.menuTexts[1]);
        press(Canvas.FIRE);
        waitShown(screen.textPanel, screen.dialogTexts[0]);
        assertEquals(0, progress()[2]);
        assertEquals(1, progress()[0]);
    }

    @Test
    public void test2TrainingPassesSevenLessonsByTheirKeys() {
        // One key for each lesson, in lesson order.
        final int[] keys = {Canvas.RIGHT, Canvas.LEFT, Canvas.FIRE, Canvas.GAME_B, Canvas.GAME_A, Canvas.UP, Canvas.DOWN};
        press(Canvas.FIRE);
        waitForPopup(screen.dialogTexts[1]);
        closePopup();
        waitFor("the training", new Condition() {
            public boolean holds() {
                return screen.leftFighter != null && !popupShown();
            }
        }, 10000);
        // Six GAME_A presses before lesson 0 must not move the fighter.
        int x = screen.leftFighter.posX;
        for (int i = 0; i < 6; i++) {
            press(Canvas.GAME_A);
            sleep(200);
        }
        assertEquals(x, screen.leftFighter.posX);

        for (int lesson = 0; lesson < 7; lesson++) {
            final int next = lesson + 1;
            final int key = keys[lesson];
            // Lesson n's caption is dialogTexts[2n + 4]; for example, lesson 3 uses
            // dialogTexts[10].
            final String line = rows(screen.dialogTexts[lesson * 2 + 4]);
            assertEquals(lesson, screen.trainingIndex);
            waitFor("lesson " + lesson + "'s line", new Condition() {
                public boolean holds() {
                    return shown(screen.textPanel).endsWith(line);
                }
            }, 3000);
            waitFor("lesson " + lesson + " passed", new Condition() {
                public boolean holds() {
                    // The key is pressed only while no popup is open, with 100 ms between presses;
                    // leftFighter becoming null also ends the wait.
                    if (!popupShown()) {
                        press(key);
                        sleep(100);
                    }
                    return screen.trainingIndex == next || screen.leftFighter == null;
                }
            }, 40000);
            // Between lessons, the captions must close before the next lesson's line is checked;
            // after the seventh lesson, dialogTexts[2] and the level 29 prologue follow instead.
            if (next < 7) {
                waitFor("the next lesson's captions to close", new Condition() {
                    public boolean holds() {
                        return !popupShown();
                    }
                }, 10000);
            }
        }
        waitForPopup(screen.dialogTexts[2]);
        closePopup();
        waitForPopup(screen.preFightText[29][0]);
    }
}
