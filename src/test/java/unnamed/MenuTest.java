/*
 * Starts the MIDlet with "memory" and checks the intro, the blinking title and the sound question,
 * then the menu, options, scores, about and help pages, pausing, and finally exit. Menu and option
 * marks are read through cell from the text panel's GlyphLayer. 1029 and 1030 appear on either
 * side of the selected item, and 0 replaces them once the selection moves away. test8 builds its
 * own TextPanel to check paging, wrapping and scrolling apart from the game screen.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import ru.IceHill.Fighting.Main;

/**
 * The start and the main menu, in one run of the MIDlet: each test after the first begins and
 * ends at the main menu, and the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {
    @Test
    public void test1StartShowsIntroThenBlinkingTitleThenSoundQuestion() {
        // After the intro text, pixel (0, 0) must turn 0xE9E0C0, and the title phrase layer must
        // then appear at frame 0.
        startMidlet("memory");
        waitShown(screen.textPanel, screen.menuTexts[15]);
        waitFor("the intro page's colour", new Condition() {
            public boolean holds() {
                return pixel(0, 0) == 0xE9E0C0;
            }
        }, 3000);

        waitFor("the title", new Condition() {
            public boolean holds() {
                return screen.phrasesSprite != null && screen.mainSprites.layers.contains(screen.phrasesSprite.layer);
            }
        }, 8000);
        assertEquals(0, screen.phrasesSprite.layer.frame);
        // seen[0] records a hidden check and seen[1] a visible one; both are needed to prove that
        // the phrase blinks.
        final boolean[] seen = new boolean[2];
        waitFor("the phrase to blink", new Condition() {
            public boolean holds() {
                seen[screen.phrasesSprite.layer.visible ? 1 : 0] = true;
                return seen[0] && seen[1];
            }
        }, 4000);

        // LEFT leaves the title for the sound question; alpha is masked off so that only the
        // buffer's white counts.
        press(Canvas.LEFT);
        waitShown(screen.textPanel, screen.dialogTexts[21]);
        waitFor("the back buffer cleared to white once shown", new Condition() {
            public boolean holds() {
                int[] rgb = new int[1];
                screen.buffer.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
            }
        }, 3000);
        // DOWN then FIRE picks the second answer, after which menu music, music and playback are
        // all off.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitForMenu();
        assertFalse(screen.menuMusicOn);
        assertFalse(screen.musicOn);
        assertFalse(screen.sound.playing);
        // Item 0 is selected, with its marks at columns 1 and 16 of row 2.
        assertEquals(0, menuSelection());
        assertEquals(1029, cell(1, 2));
        assertEquals(1030, cell(16, 2));
    }

    /**
     * Cells are stored row by row, so (col, row) is at row * columns + col; for example (16, 2) on
     * a 21-column grid is cell 58.
     */
    private static int cell(int col, int row) {
        GlyphLayer grid = (GlyphLayer) screen.textPanel.font.layer;
        return grid.cells[row * grid.columns + col];
    }

    @Test
    public void test2MenuWrapsBothWaysAndFireChooses() {
        // UP from item 0 wraps to item 6 on row 8 and clears row 2's mark; DOWN wraps back to 0.
        slowPress(Canvas.UP);
        assertEquals(6, menuSelection());
        assertEquals(1029, cell(1, 8));
        assertEquals(1030, cell(15, 8));
        assertEquals(0, cell(1, 2));
        slowPress(Canvas.DOWN);
        assertEquals(0, menuSelection());
        slowPress(Canvas.DOWN);
        slowPress(Canvas.DOWN);
        assertEquals(2, menuSelection());
        slowPress(Canvas.FIRE);
        // Item 2's page starts with the first row of menuTexts[17], and FIRE returns to the menu.
        assertTrue(shown(screen.textPanel).startsWith(rows(screen.menuTexts[17]).split("\\|")[0] + "|"));
        slowPress(Canvas.FIRE);
        waitForMenu();
    }

    @Test
    public void test3OptionsSwitchSoundsAndLeavingAppliesTheMusic() {
        // 1029 marks the current value in each option row. LEFT turns effects off and moves row
        // 3's mark from column 3 to 9, DOWN moves to the music row, and RIGHT turns music on.
        chooseMenuItem(2);
        assertEquals(1029, cell(3, 3));
        assertEquals(1029, cell(9, 5));
        slowPress(Canvas.LEFT);
        assertFalse(screen.effectsOn);
        assertEquals(1029, cell(9, 3));
        assertEquals(0, cell(3, 3));
        slowPress(Canvas.DOWN);
        assertEquals(1029, cell(5, 4));
        assertEquals(0, cell(6, 2));
        slowPress(Canvas.RIGHT);
        assertTrue(screen.musicOn);
        assertEquals(1029, cell(3, 5));
        // Music takes effect only on leaving: menu music and playback start, with track -1.
        slowPress(Canvas.FIRE);
        waitForMenu();
        assertTrue(screen.menuMusicOn);
        assertTrue(screen.sound.playing);
        assertEquals(-1, screen.sound.track);

        // Reopening the options and setting the music row back turns both off again.
        chooseMenuItem(2);
        slowPress(Canvas.UP);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.FIRE);
        waitForMenu();
        assertFalse(screen.menuMusicOn);
        assertFalse(screen.sound.playing);
    }

    @Test
    public void test4HighScoresShowTheStoredTable() {
        chooseMenuItem(3);
        // The stored table before any game: five entries from 5000 down to 1000.
        waitForPopup(screen.menuTexts[0] + " | 1. Sailor    5000| | 2. Sailor    4000| | 3. Sailor    3000|"
                + " | 4. Sailor    2000| | 5. Sailor    1000|");
        closePopup();
        waitForMenu();
    }

    @Test
    public void test5AboutScrollsWithinItsText() {
        chooseMenuItem(4);
        // The about text is split into rows. After four DOWNs the view starts 14 rows before the
        // end and stops on the last row; one UP changes it, and four more return to the top.
        String[] lines = rows(screen.menuTexts[10]).split("\\|");
        waitFor("the about page", new Condition() {
            public boolean holds() {
                return popupShown();
            }
        }, 5000);
        assertTrue(shown(screen.popupText).startsWith(lines[0] + "|"));
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
            sleep(300);
        }
        String end = shown(screen.popupText);
        assertTrue(end.startsWith(lines[lines.length - 14] + "|"));
        assertTrue(end.endsWith(lines[lines.length - 1]));
        press(Canvas.UP);
        sleep(300);
        assertFalse(shown(screen.popupText).equals(end));
        for (int i = 0; i < 4; i++) {
            press(Canvas.UP);
            sleep(300);
        }
        assertTrue(shown(screen.popupText).startsWith(lines[0] + "|"));
        closePopup();
        waitForMenu();
    }

    @Test
    public void test6HelpScrollsUpAndOnlyFireLeaves() {
        chooseMenuItem(5);
        waitFor("the help box", new Condition() {
            public boolean holds() {
                return popupShown();
            }
        }, 5000);
        // The help text scrolls up by itself, so its layer's y drops within 600 ms, and a DOWN
        // press leaves the popup open.
        assertShown(screen.menuTexts[11], screen.popupText);
        int y = screen.popupText.font.layer.y;
        sleep(600);
        assertTrue(screen.popupText.font.layer.y < y);
        press(Canvas.DOWN);
        sleep(300);
        assertTrue(popupShown());
        closePopup();
        waitForMenu();
    }

    @Test
    public void test7MusicStopsWhileHiddenAndResumes() {
        // Music is turned on first, so that pausing and hiding can be seen to stop it.
        chooseMenuItem(2);
        slowPress(Canvas.DOWN);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.FIRE);
        waitForMenu();
        assertTrue(screen.sound.playing);

        // pauseApp stops playback, and startApp resumes it on track -1.
        Main.instance.pauseApp();
        assertFalse(screen.sound.playing);
        Main.instance.startApp();
        assertTrue(screen.sound.playing);
        assertEquals(-1, screen.sound.track);

        // Hide, pause and hide again still leave playback stopped, and a single showNotify resumes
        // it.
        screen.hideNotify();
        Main.instance.pauseApp();
        screen.hideNotify();
        assertFalse(screen.sound.playing);
        screen.showNotify();
        assertTrue(screen.sound.playing);
    }

    @Test
    public void test8TextPanelBreaksWrapsAndScrollsWithinItsLines() throws Exception {
        // 2 rows over 42 cells gives 21 columns, so the 25-char line is cut after "u" and "vwxy"
        // wraps onto its own row.
        TextPanel panel = new TextPanel();
        panel.font = screen.spriteLoader.loadFont(4);
        String longLine = "abcdefghijklmnopqrstuvwxy";
        panel.setPagedText(2, "top|" + longLine + "|");
        assertEquals("top|abcdefghijklmnopqrstu", shown(panel));
        // Each scrollDown moves top by one row. It stops at 2, where only "vwxy" is left, and
        // scrollUp stops at 0.
        panel.scrollDown();
        assertEquals("abcdefghijklmnopqrstu|vwxy", shown(panel));
        panel.scrollDown();
        panel.scrollDown();
        assertEquals("vwxy", shown(panel));
        assertEquals(2, panel.top);
        panel.scrollUp();
        panel.scrollUp();
        panel.scrollUp();
        assertEquals(0, panel.top);
        // replaceLine swaps row 1's text; setCharStyle(20, 0, ...) writes cell 20, the last cell
        // of row 0.
        panel.replaceLine("hud", 1);
        assertEquals("top|hud", shown(panel));
        panel.setCharStyle(20, 0, 1029);
        assertEquals(1029, ((GlyphLayer) panel.font.layer).cells[20]);
        // A text of 42 spaces shows nothing, while the grid keeps its 42 cells.
        panel.setText(2, "                                          ");
        assertEquals("", shown(panel));
        assertEquals(42, ((GlyphLayer) panel.font.layer).cells.length);
    }

    @Test
    public void test9ExitEndsTheMidlet() {
        // Item 6 exits: the game thread must end and the MIDlet context must be cleared.
        chooseMenuItem(6);
        waitFor("the game thread to end", new Condition() {
            public boolean holds() {
                return !screen.gameThread.isAlive();
            }
        }, 5000);
        assertNull(MIDletBridge.getMIDletContext(Main.instance));
    }
}
