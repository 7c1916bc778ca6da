/*
 * Plays the campaign's final fight and follows it through the victory phrase, the final stats,
 * name entry and the high-score table, both on screen and in store record 3. Level 26 is forced
 * before the fight. After it, every score counter but the total is zeroed, so the only score left
 * is 3500. storedScores reads the raw record so it can be compared with the table shown.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FinaleTest extends GameTest {
    /**
     * Reads 60 chars from record 3 with openRead, readChar and closeRead in that order; each of
     * the five entries below is a 12-char name-and-score slot.
     */
    private static String storedScores() {
        String table = "";
        screen.store.openRead(3);
        for (int i = 0; i < 60; i++) {
            table += screen.store.readChar();
        }
        screen.store.closeRead();
        return table;
    }

    @Test
    public void lastFightLeadsToSparksFinalStatsNameEntryAndTheTable() {
        startToMenu(false);
        newGameWithoutTraining();
        waitForPopup(screen.preFightText[29][0]);
        // Set while the level 29 prologue popup is up, so skipToFight starts the level 26 fight,
        // against opponent 1.
        screen.currentLevel = 26;
        skipToFight();
        assertEquals(1, screen.opponent);
        winFight();
        waitForPopup(screen.postFightText[26][0]);
        // Zeroed before the popup closes, so the final stats carry only the 3500 total.
        screen.healthLeft = 0;
        screen.damageDealt = 0;
        screen.flawlessFights = 0;
        screen.gold = 0;
        screen.totalScore = 3500;
        closePopup();

        // The phrase must reach frame 3 on the main layers before FIRE moves on to the stats.
        waitFor("the victory phrase", new Condition() {
            public boolean holds() {
                return screen.phrasesSprite != null && screen.mainSprites.layers.contains(screen.phrasesSprite.layer)
                        && screen.phrasesSprite.layer.frame == 3;
            }
        }, 10000);
        sleep(1500);
        press(Canvas.FIRE);
        waitFor("the final stats", new Condition() {
            public boolean holds() {
                return popupShown() && shown(screen.popupText).startsWith(rows(screen.statLabels[0]));
            }
        }, 5000);
        assertEquals(1, progress()[1]);
        String stats = shown(screen.popupText);
        // The final stats list statLabels[9] but not statLabels[10], and they end with the total
        // row.
        assertTrue(stats.indexOf(rows(screen.statLabels[9])) > 0);
        assertEquals(-1, stats.indexOf(rows(screen.statLabels[10])));
        assertTrue(stats.endsWith(rows(screen.statLabels[8]) + " 3500"));
        closePopup();

        waitShown(screen.popupText, screen.menuTexts[4]);
        // FIRE, RIGHT, DOWN and FIRE enter the name shown in the text panel; the 0x9E9E9E pixel
        // checks the highlight at the cell (16 + 12, 44 + 18).
        slowPress(Canvas.FIRE);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.DOWN);
        slowPress(Canvas.FIRE);
        assertEquals("\u0410\u0419", shown(screen.textPanel));
        assertEquals(0x9E9E9E, pixel(16 + 12, 44 + 18));
        // Two UPs move the highlight to (45, 116), where FIRE confirms the name.
        slowPress(Canvas.UP);
        slowPress(Canvas.UP);
        assertEquals(0x9E9E9E, pixel(45, 116));
        slowPress(Canvas.FIRE);

        // 3500 is inserted third, the lower entries move down, and 1000 drops out, so five entries
        // remain both on screen and in the record.
        waitForPopup(screen.menuTexts[0] + " | 1. Sailor    5000| | 2. Sailor    4000| | 3. \u0410\u0419        3500|"
                + " | 4. Sailor    3000| | 5. Sailor    2000|");
        assertEquals("Sailor  5000Sailor  4000\u0410\u0419      3500Sailor  3000Sailor  2000", storedScores());
        closePopup();
        waitForMenu();
        // Back at the menu, the phrase layer must have been removed.
        assertFalse(screen.mainSprites.layers.contains(screen.phrasesSprite.layer));
    }
}
