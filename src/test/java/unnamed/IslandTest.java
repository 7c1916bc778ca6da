/*
 * Six ordered tests share one game state: each test after the first begins where the one before it
 * stopped, with a popup, map or shop still open. Helpers check which portraits show, wait for the
 * map and its selected node name, and wait for the shop while clicking away popups. Level, gold,
 * energy and node fields are written directly on the shared screen to steer each branch. The
 * results are then checked in HUD text, pixels and store record 2.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One campaign from the prologue over the first islands, the map and a pirate fight, in one run
 * of the MIDlet. Public fields are set where that reaches an island's end sooner.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IslandTest extends GameTest {
    /**
     * fighterSprites[2] must follow the player flag and [3] the opponent flag; the flag sprite
     * must stay hidden for story dialogs.
     */
    private static void assertPortraits(boolean player, boolean opponent) {
        assertEquals(player, screen.fighterSprites[2].layer.visible);
        assertEquals(opponent, screen.fighterSprites[3].layer.visible);
        assertFalse(screen.flagSprite.layer.visible);
    }

    /**
     * Waits up to 10 s for the map layer, then for the node's name in the text panel, which checks
     * the node the cursor starts on.
     */
    private static void waitForMap(final int node) {
        waitFor("the map", new Condition() {
            public boolean holds() {
                return screen.mapSprite != null && screen.mainSprites.layers.contains(screen.mapSprite.layer);
            }
        }, 10000);
        waitShown(screen.textPanel, screen.nodeNames[node]);
    }

    /**
     * FIRE is pressed whenever a popup shows, so reward and stats popups are cleared on the way;
     * the shop is recognised by its font layer on the main layers, and then 600 ms pass before
     * keys go to it.
     */
    private static void waitForShop() {
        waitFor("the shop", new Condition() {
            public boolean holds() {
                if (popupShown()) {
                    press(Canvas.FIRE);
                }
                return screen.mainSprites.layers.contains(screen.shopText.font.layer);
            }
        }, 20000);
        sleep(600);
    }

    @Test
    public void test1StoryDialogsPlayBeforeAndAfterTheFight() {
        startToMenu(false);
        newGameWithoutTraining();
        waitForPopup(screen.preFightText[29][0]);
        assertPortraits(false, false);
        // Pre-fight popups sit at y 16, post-fight ones at y 40.
        assertEquals(16, screen.popupText.font.layer.y);
        closePopup();
        waitForPopup(screen.preFightText[29][1]);
        assertPortraits(true, false);
        // Player portrait frame 0; opponent frame 2 with transform 2.
        assertEquals(0, screen.fighterSprites[2].layer.frame);
        closePopup();
        waitForPopup(screen.preFightText[29][2]);
        assertPortraits(false, true);
        assertEquals(2, screen.fighterSprites[3].layer.frame);
        assertEquals(2, screen.fighterSprites[3].layer.transform);
        skipToFight();
        winFight();
        waitForPopup(screen.postFightText[29][0]);
        assertPortraits(false, false);
        assertEquals(40, screen.popupText.font.layer.y);
        closePopup();
        waitForPopup(screen.postFightText[29][1]);
        assertPortraits(true, false);
    }

    @Test
    public void test2RewardIsPaidAndShown() {
        closePopup();
        // The reward popup joins campaignTexts 0 to 2 around the 100 paid, and gold must be
        // credited by the time it shows.
        waitForPopup(screen.campaignTexts[0] + "|" + screen.campaignTexts[1] + 100 + "|" + screen.campaignTexts[2] + "|");
        assertEquals(100, screen.gold);
        closePopup();
        waitForPopup(screen.mapText[0][0]);
        closePopup();
    }

    @Test
    public void test3MapOffersBothRoutesAndTakesTheChosenOne() {
        waitForMap(1);
        // Node 1 starts selected, drawn red at its top-left plus 4. RIGHT moves to node 2, RIGHT
        // again cycles back to 1, and LEFT returns to 2.
        assertEquals(0xFF0000, pixel(screen.mapX[1] + 4, screen.mapY[1] + 4));
        slowPress(Canvas.RIGHT);
        assertShown(screen.nodeNames[2], screen.textPanel);
        slowPress(Canvas.RIGHT);
        assertShown(screen.nodeNames[1], screen.textPanel);
        slowPress(Canvas.LEFT);
        assertShown(screen.nodeNames[2], screen.textPanel);
        assertEquals(0xFF0000, pixel(screen.mapX[2] + 4, screen.mapY[2] + 4));
        slowPress(Canvas.FIRE);
        skipToFight();
        // Taking node 2 sets level 3, current node 2 and nodeStates[2] = 2, and leaves both
        // nodeTargets at 1.
        assertEquals(3, screen.currentLevel);
        assertEquals(2, screen.currentNode);
        assertEquals(2, screen.nodeStates[2]);
        assertEquals(1, screen.nodeTargets[0]);
        assertEquals(1, screen.nodeTargets[1]);
    }

    @Test
    public void test4IslandEndPaysShowsTheStatsAndSaves() {
        // Level 5 with node 1 already at state 2 makes this win end the island, with a 240 reward.
        screen.currentLevel = 5;
        screen.nodeStates[1] = 2;
        winFight();
        waitForPopup(screen.campaignTexts[0] + "|" + screen.campaignTexts[1] + 240 + "|" + screen.campaignTexts[2] + "|");
        closePopup();
        waitFor("the island's stats", new Condition() {
            public boolean holds() {
                return popupShown() && shown(screen.popupText).startsWith(rows(screen.statLabels[0]));
            }
        }, 5000);
        // The rows are split on '|' and space runs are squeezed. Row 2 is healthLeft times 5, row
        // 9 is the round score and row 11 is the total, which must equal the round score here.
        String[] stats = shown(screen.popupText).split("\\|");
        assertEquals(screen.statLabels[1] + " " + screen.healthLeft * 5, stats[2].replaceAll(" +", " "));
        assertEquals(screen.statLabels[10] + " " + screen.roundScore, stats[9].replaceAll(" +", " "));
        assertEquals(screen.statLabels[8] + " " + screen.totalScore, stats[11].replaceAll(" +", " "));
        assertEquals(screen.roundScore, screen.totalScore);
        closePopup();
        waitForShop();
        // Record 2 is read past a byte, three shorts and three bytes to reach gold 340 (100 +
        // 240), then a byte of 5.
        screen.store.openRead(2);
        screen.store.readByte();
        screen.store.readShort();
        screen.store.readShort();
        screen.store.readShort();
        screen.store.readByte();
        screen.store.readByte();
        screen.store.readByte();
        assertEquals(340, screen.store.readShort());
        assertEquals(5, screen.store.readByte());
        screen.store.closeRead();
    }

    @Test
    public void test5ShopSellsHealthItsCapAndShipUpgrades() {
        // The shop opens showing 340. With energy at 40, FIRE buys 10 energy for 20 gold, and the
        // shop then shows 50/60.
        assertTrue(shown(screen.shopText).startsWith("\u0409\u040a340\u0409\u040a|"));
        screen.energy = 40;
        slowPress(Canvas.FIRE);
        assertEquals(320, screen.gold);
        assertEquals(50, screen.energy);
        assertTrue(shown(screen.shopText).indexOf("\u0403\u040450/60") > 0);

        // At 150 gold the ship upgrade is not bought and hull stays 3. At 1000 it costs 200 and
        // sets hull 6, speed 16 and cannons 10.
        screen.gold = 150;
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.FIRE);
        assertEquals(3, screen.shipHull);
        assertEquals(150, screen.gold);
        screen.gold = 1000;
        slowPress(Canvas.FIRE);
        assertEquals(6, screen.shipHull);
        assertEquals(16, screen.shipSpeed);
        assertEquals(10, screen.shipCannons);
        assertEquals(800, screen.gold);

        // With energy full at 100, LEFT then FIRE sets upgradeLevel 200 for 150 gold (800 to 650);
        // DOWN and FIRE then leave the shop for mapText[1].
        screen.maxEnergy = 100;
        screen.energy = 100;
        slowPress(Canvas.LEFT);
        slowPress(Canvas.FIRE);
        assertEquals(200, screen.upgradeLevel);
        assertEquals(650, screen.gold);
        slowPress(Canvas.DOWN);
        slowPress(Canvas.FIRE);
        waitForPopup(screen.mapText[1][0]);
    }

    @Test
    public void test6MapLeadsToLevel27AndToPiratesWhenPoor() {
        closePopup();
        // Node 3 leads to level 27: a speech popup with the flag at frame 1, then a pre-fight
        // popup whose opponent portrait is frame 15.
        waitForMap(3);
        slowPress(Canvas.FIRE);
        waitForPopup(screen.speechTexts[0]);
        assertTrue(screen.flagSprite.layer.visible);
        assertEquals(1, screen.flagSprite.layer.frame);
        assertEquals(27, screen.currentLevel);
        closePopup();
        waitForPopup(screen.preFightText[27][0]);
        assertPortraits(false, true);
        assertEquals(15, screen.fighterSprites[3].layer.frame);
        skipToFight();
        assertEquals(1, screen.opponent);
        // With the opponent at 25 health, the player closes in or attacks until the fight stops by
        // itself (leftFighter null), before the opponent is knocked out.
        screen.rightFighter.health = 25;
        waitFor("the fight at 27 to stop below 20 health", new Condition() {
            public boolean holds() {
                if (screen.leftFighter != null) {
                    press(screen.rightFighter.posX - screen.leftFighter.posX > 25 ? Canvas.RIGHT : Canvas.FIRE);
                }
                return screen.leftFighter == null;
            }
        }, 30000);
        waitForPopup(screen.postFightText[27][0]);

        // Level 6 follows that fight; forcing 8 and winning reaches the next shop.
        skipToFight();
        assertEquals(6, screen.currentLevel);
        screen.currentLevel = 8;
        winFight();
        waitForShop();
        // Zero gold and 1 energy change the map: after two RIGHTs node 0 is selected, drawn
        // 0xE0CC26, and it leads to level 31.
        screen.gold = 0;
        screen.energy = 1;
        slowPress(Canvas.DOWN);
        slowPress(Canvas.FIRE);
        waitForMap(4);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.RIGHT);
        assertShown(screen.nodeNames[0], screen.textPanel);
        assertEquals(0xE0CC26, pixel(screen.mapX[0] + 4, screen.mapY[0] + 4));
        slowPress(Canvas.FIRE);
        waitForPopup(screen.preFightText[31][0]);
        skipToFight();
        assertEquals(31, screen.currentLevel);
        // Level 31 sets attackChance 51 and an opponent from 2 to 10; player health is set to 100
        // before the win.
        assertEquals(51, screen.rightFighter.attackChance);
        assertTrue(screen.opponent >= 2 && screen.opponent <= 10);
        screen.leftFighter.health = 100;
        winFight();
        waitForShop();
        // After that win gold is 350, and the same two RIGHTs now select node 4 instead of node 0.
        assertEquals(350, screen.gold);
        slowPress(Canvas.DOWN);
        slowPress(Canvas.FIRE);
        waitForMap(4);
        slowPress(Canvas.RIGHT);
        slowPress(Canvas.RIGHT);
        assertShown(screen.nodeNames[4], screen.textPanel);
    }
}
