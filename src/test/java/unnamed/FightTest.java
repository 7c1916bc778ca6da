/*
 * Drives one fight from the menu through walking, guarding, hits, a combo, the pause box and a
 * knock-out, and checks fighter states, HUD text and pixels along the way. The single test works
 * on the shared screen's leftFighter and rightFighter. It presses keys and then waits for state
 * values through waitState. The player's health is raised as soon as the fight starts. fighterLine
 * builds the expected first HUD row.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest extends GameTest {
    /**
     * Waits until the fighter's state field equals the given value and gives up after 3000 ms; the
     * state number also names the wait in the failure message.
     */
    private static void waitState(final Fighter fighter, final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return fighter.state == state;
            }
        }, 3000);
    }

    @Test
    public void playerStepsGuardsHitsCombosPausesAndWins() {
        startToMenu(true);
        newGameWithoutTraining();
        skipToFight();
        final Fighter player = screen.leftFighter;
        final Fighter opponent = screen.rightFighter;
        // Before any blow lands, the HUD holds a padded title row and a row showing a fixed 60 and
        // the opponent's full maxHealth.
        assertEquals(rows(fighterLine(screen.fighterTitles[2][3]) + "|    \u0403\u040460     " + opponent.maxHealth + "\u0403\u0404"),
                shown(screen.textPanel));
        // Set to 999 so the player outlasts the long hit-and-combo search below, while the
        // opponent's own values stay as dealt.
        player.health = 999;

        int x = player.posX;
        // Holding RIGHT must reach state 1 and, after 1.5 s, leave the player further right and
        // the opponent left of x 86.
        hold(Canvas.RIGHT);
        waitState(player, 1);
        sleep(1500);
        release(Canvas.RIGHT);
        assertTrue(player.posX > x);
        assertTrue(opponent.posX < 86);
        x = player.posX;
        // A single LEFT press reaches state 2 and moves the player back within a second; DOWN and
        // UP then reach states 3 and 4.
        press(Canvas.LEFT);
        waitState(player, 2);
        sleep(1000);
        assertTrue(player.posX < x);
        press(Canvas.DOWN);
        waitState(player, 3);
        press(Canvas.UP);
        waitState(player, 4);

        // Each flag is kept once set, so the four events need not happen on the same check: a
        // health drop shown at the HUD's end, the special effect, combo state 14 or 15, and both
        // combo badge sprites.
        final boolean[] seen = new boolean[4];
        waitFor("a hit, its effect, a combo and its badge", new Condition() {
            public boolean holds() {
                // When more than 25 px apart, the player closes in. If the last move was 2, it
                // hit, and a combo is allowed, GAME_A is pressed; otherwise FIRE attacks.
                if (opponent.posX - player.posX > 25) {
                    press(Canvas.RIGHT);
                } else if (player.lastMove == 2 && opponent.wasHit && player.canCombo()) {
                    press(Canvas.GAME_A);
                } else {
                    press(Canvas.FIRE);
                }
                seen[0] |= opponent.health < opponent.maxHealth && shown(screen.textPanel).endsWith(opponent.health + "\u0403\u0404");
                seen[1] |= screen.specialEffectSprite.layer.visible;
                seen[2] |= player.state == 14 || player.state == 15;
                seen[3] |= screen.comboSprite.layer.visible && screen.comboDigitSprite.layer.visible;
                return seen[0] && seen[1] && seen[2] && seen[3];
            }
        }, 40000);
        // The bar pixel at (59, 20) must be one of eight exact colours; the failure message prints
        // the colour found in hex.
        int bar = pixel(59, 20);
        assertTrue(Integer.toHexString(bar), bar == 0xFC0003 || bar == 0xE0001F || bar == 0xC4003B || bar == 0xA80057
                || bar == 0x8C0073 || bar == 0x70008F || bar == 0x5400AB || bar == 0x3800C7);

        // GAME_D opens the pause box, whose text starts with menuTexts[5] and then '>' before
        // menuTexts[6].
        press(Canvas.GAME_D);
        waitFor("the pause box", new Condition() {
            public boolean holds() {
                return screen.inPauseBox && shown(screen.popupText).startsWith(rows(screen.menuTexts[5] + ">" + screen.menuTexts[6]));
            }
        }, 3000);
        // DOWN then FIRE switches effects off, and the box's last row then marks menuTexts[8]; UP
        // and two FIREs must then close the box.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse(screen.effectsOn);
        assertTrue(shown(screen.popupText).endsWith(rows(">" + screen.menuTexts[8] + " " + screen.menuTexts[9])));
        press(Canvas.UP);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitFor("the fight to go on", new Condition() {
            public boolean holds() {
                return !screen.inPauseBox;
            }
        }, 3000);

        // The win is confirmed by sound track 5 and then the level 29 post-fight popup.
        knockOut(opponent);
        waitFor("the victory tune", new Condition() {
            public boolean holds() {
                return screen.sound.track == 5;
            }
        }, 3000);
        waitForPopup(screen.postFightText[29][0]);
    }

    /**
     * Pads with spaces so the result is 17 chars whenever the prefix and title fit. For example, a
     * 3-char fighterTitles[0][0] gives a 7-char start; a 5-char title then gets 5 spaces, making
     * 12, and the title brings it to 17. A prefix already that long gets no spaces.
     */
    private static String fighterLine(String title) {
        String line = "    " + screen.fighterTitles[0][0];
        for (int i = line.length(); i < 17 - title.length(); i++) {
            line += " ";
        }
        return line + title;
    }
}
