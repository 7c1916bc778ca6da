package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import ru.IceHill.Fighting.Main;

/**
 * Starts the real MIDlet in headless MicroEmulator in this JVM (the build forks one JVM a test
 * class) and plays it by keys as a player does. The game's own delays are real time.
 */
public abstract class GameTest {
    /**
     * Set by startMidlet and shared by every helper; each test class starts its own MIDlet.
     */
    protected static GameScreen screen;

    protected interface Condition {
        boolean holds();
    }

    protected static void startMidlet(String rms) {
        // Cleared so the wait below sees the new instance and not one left from an earlier start
        // in this JVM.
        Main.instance = null;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "ru.IceHill.Fighting.Main"});
        waitFor("the game screen", new Condition() {
            public boolean holds() {
                // The MIDlet is running only once its display shows the GameScreen.
                return Main.instance != null && Display.getDisplay(Main.instance).getCurrent() instanceof GameScreen;
            }
        }, 10000);
        screen = (GameScreen) Display.getDisplay(Main.instance).getCurrent();
    }

    protected static void startToMenu(boolean sound) {
        startToMenu("memory", sound);
    }

    /** Starts the game, waits for the title, answers the sound question and waits for the menu. */
    protected static void startToMenu(String rms, boolean sound) {
        startMidlet(rms);
        waitFor("the title", new Condition() {
            public boolean holds() {
                return screen.phrasesSprite != null && screen.mainSprites.layers.contains(screen.phrasesSprite.layer);
            }
        }, 10000);
        // FIRE leaves the title; RIGHT moves the sound answer to no before FIRE confirms it.
        press(Canvas.FIRE);
        waitShown(screen.textPanel, screen.dialogTexts[21]);
        if (!sound) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        waitForMenu();
    }

    /**
     * The condition is checked at least once, even with a zero timeout, and then every 20 ms. A
     * condition that presses keys does so on every poll.
     */
    protected static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped unchecked so the helpers need no throws clause; the interrupt status is
            // cleared at this point.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key given as a Canvas game action. */
    protected static void press(int action) {
        hold(action);
        release(action);
    }

    protected static void hold(int action) {
        screen.keyPressed(screen.getKeyCode(action));
        // 120 ms after each edge gives the game time to see the key.
        sleep(120);
    }

    protected static void release(int action) {
        screen.keyReleased(screen.getKeyCode(action));
        sleep(120);
    }

    /** A press on a screen that reads keys every 500 ms (menu, options, shop, map, name entry). */
    protected static void slowPress(int action) {
        press(action);
        // With the 240 ms of press, the key stays seen across more than two 500 ms reads.
        sleep(900);
    }

    /** The rows a text panel shows, each trimmed, joined with '|', without trailing empty rows. */
    protected static String shown(TextPanel panel) {
        GlyphLayer grid = (GlyphLayer) panel.font.layer;
        String text = "";
        for (int row = 0; row < grid.rows; row++) {
            // Cells are laid out row by row, columns wide; empty (NUL) cells count as spaces
            // before trimming.
            text += (row == 0 ? "" : "|") + new String(grid.cells, row * grid.columns, grid.columns).replace('\0', ' ').trim();
        }
        return rows(text);
    }

    /** A text as a panel shows it: its '|' lines trimmed, trailing empty lines dropped. */
    protected static String rows(String text) {
        // A limit of -1 keeps trailing empty lines so the loop below can drop them; rows(" a | b
        // ||") is "a|b".
        String[] lines = text.split("\\|", -1);
        String result = "";
        for (int i = 0; i < lines.length; i++) {
            result += (i == 0 ? "" : "|") + lines[i].trim();
        }
        while (result.endsWith("|")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    protected static void waitShown(final TextPanel panel, final String text) {
        waitFor("'" + rows(text) + "' shown", new Condition() {
            public boolean holds() {
                return shown(panel).equals(rows(text));
            }
        }, 10000);
        settle();
    }

    /** Screens clear the keys after they are drawn, so a press that comes sooner is lost. */
    protected static void settle() {
        sleep(500);
    }

    /** True while a popup (caption, dialog page, stats) shows its text over the page. */
    protected static boolean popupShown() {
        return screen.popupSprites.layers.contains(screen.popupText.font.layer);
    }

    protected static void waitForPopup(String text) {
        waitFor("a popup", new Condition() {
            public boolean holds() {
                return popupShown();
            }
        }, 15000);
        waitShown(screen.popupText, text);
    }

    /** Closes the popup that is shown and waits until it is gone or another one shows. */
    protected static void closePopup() {
        settle();
        final String text = shown(screen.popupText);
        press(Canvas.FIRE);
        waitFor("the popup to close", new Condition() {
            public boolean holds() {
                // Closed means the popup is gone or shows another page.
                return !popupShown() || !shown(screen.popupText).equals(text);
            }
        }, 5000);
    }

    protected static void waitForMenu() {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // The menu is up when the text panel is on screen, an item has the arrow, and the
                // first row begins with the first 9 chars of menuTexts[16].
                return screen.mainSprites.layers.contains(screen.textPanel.font.layer) && menuSelection() >= 0
                        && shown(screen.textPanel).startsWith(rows(screen.menuTexts[16]).substring(0, 9));
            }
        }, 30000);
        settle();
    }

    /** The main menu item between the arrow glyphs, or -1. */
    protected static int menuSelection() {
        GlyphLayer grid = (GlyphLayer) screen.textPanel.font.layer;
        // Only a 9-row grid is taken as the menu; items 0 to 6 are on rows 2 to 8, and glyph 1029
        // is the left arrow.
        for (int item = 0; item < 7 && grid.rows == 9; item++) {
            for (int col = 0; col < grid.columns; col++) {
                if (grid.cells[(item + 2) * grid.columns + col] == 1029) {
                    return item;
                }
            }
        }
        return -1;
    }

    protected static void chooseMenuItem(int item) {
        // With 7 items that wrap, 8 downs reach any item from any start.
        for (int i = 0; i < 8 && menuSelection() != item; i++) {
            slowPress(Canvas.DOWN);
        }
        assertEquals("menu item under the arrows", item, menuSelection());
        slowPress(Canvas.FIRE);
    }

    /** From the menu: a new game, answering the overwrite question yes if it comes, no training. */
    protected static void newGameWithoutTraining() {
        chooseMenuItem(0);
        waitFor("the training offer", new Condition() {
            public boolean holds() {
                // The overwrite question shows only when there is a save; FIRE answers yes, on
                // every poll it is shown.
                if (shown(screen.textPanel).equals(rows(screen.menuTexts[1]))) {
                    press(Canvas.FIRE);
                }
                return shown(screen.textPanel).equals(rows(screen.dialogTexts[0]));
            }
        }, 10000);
        // RIGHT then FIRE declines the training offer.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
    }

    /** Closes captions and takes the first route on the map until a fight is on. */
    protected static void skipToFight() {
        waitFor("a fight", new Condition() {
            public boolean holds() {
                // FIRE closes captions and, on the map, takes the selected route.
                if (popupShown() || screen.mapFlagSprite != null) {
                    press(Canvas.FIRE);
                }
                return screen.leftFighter != null && screen.effectCount == 2;
            }
        }, 30000);
    }

    /** Wins the fight that is on: the opponent is left one point of health and attacked. */
    protected static void winFight() {
        knockOut(screen.rightFighter);
        waitFor("the fight to end", new Condition() {
            public boolean holds() {
                return screen.leftFighter == null;
            }
        }, 20000);
    }

    protected static void knockOut(final Fighter opponent) {
        // With 1 health left, the next hit that lands knocks the opponent out.
        opponent.health = 1;
        waitFor("the opponent down", new Condition() {
            public boolean holds() {
                press(opponent.posX - screen.leftFighter.posX > 25 ? Canvas.RIGHT : Canvas.FIRE);
                // States 22 and above count as down.
                return opponent.state >= 22;
            }
        }, 30000);
    }

    /** The colour the player sees at a point of the phone's screen. */
    protected static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    protected static byte[] progress() {
        byte[] record = new byte[128];
        screen.store.readRecord(1, record);
        return record;
    }

    protected static void assertShown(String text, TextPanel panel) {
        assertEquals(rows(text), shown(panel));
    }
}
