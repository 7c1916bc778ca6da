/*
 * Runs the whole game on one background thread: a title screen, then a main-menu loop, then
 * campaigns made of dialogs, fights, shops and a route map, all drawn into one off-screen buffer
 * and shown with repaintNow or repaintArea. Control goes run, showTitleScreen, runMainMenu,
 * runCampaign, which repeats playEvent, runFight, playEvent, runShop and advance until a loss, the
 * shop's exit button or the end of level 26. Every screen shares the graphics buffer, the two
 * layer lists and the key fields; each appends its layers on entry and removes them and nulls its
 * sprites on exit. Progress lives in fields that saveGame writes to record 2 of the store. Record
 * 1 holds flags and a failed-fight count, and record 3 holds the high-score table. Fights advance
 * in 300 ms frames, split into three phases by frameCounter, and read keys polled every 100 ms.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import ru.IceHill.Fighting.Main;

/**
 * Drawing goes to the buffer from getBufferGraphics and appears only after repaintNow or
 * repaintArea, which is why every screen ends its drawing with one of them.
 */
public final class GameScreen extends BufferedCanvas implements Runnable {
    /**
     * Set last in the constructor from Main.instance; exitApp uses it to clear the display before
     * the app is destroyed.
     */
    private MIDlet midlet;

    public PortraitData portraits;
    public SpriteLoader spriteLoader;
    public GameSprite phrasesSprite;
    public GameSprite loadingSprite;
    public GameSprite mapSprite;
    public GameSprite backgroundSprite;
    public GameSprite shopSprite;
    public GameSprite flagSprite;
    public GameSprite shipSprite;
    public GameSprite mapFlagSprite;
    public GameSprite buttonSprite;
    public GameSprite dialogSprite;
    /**
     * Slots 0 and 1 exist only while a fight is loaded (loadFight to clearFight). Slots 2 and 3
     * exist only between loadDialogSprites and unloadDialogSprites, and showCaption dereferences
     * them, so it must run inside that window.
     */
    public GameSprite[] fighterSprites = new GameSprite[8]; // 0 и 1 - портреты в бою, 2 и 3 - портреты в диалогах
    public GameSprite specialEffectSprite;
    public GameSprite comboSprite;
    public GameSprite comboDigitSprite;
    /**
     * Plays numbered tracks: play(-1) is the menu music started by the title screen and the main
     * menu, and 0..6 are picked by playEvent and afterFight from the event and the fight outcome.
     */
    public MusicPlayer sound;
    /**
     * Screens append their text and sprite layers before their backdrop so the backdrop ends up
     * underneath. popupSprites is a separate list for popups, text boxes, dialog portraits and
     * name entry, so they can be drawn without the main screen's layers.
     */
    public LayerList mainSprites;
    public LayerList popupSprites;
    public TextReader textReader;
    /**
     * mapIcons, mapX and mapY are indexed by map node 0..9. Node 0 is the pirate encounter, and
     * nodes 1..9 are the campaign nodes drawn by chooseRoute.
     */
    public final int[] mapIcons = {3, 0, 1, 0, 1, 2, 2, 2, 0, 2};
    public final int[] mapX    = {51, 83, 82, 66, 43, 74, 62, 38, 65, 108};
    public final int[] mapY    = {43, 79, 68, 70, 55, 40, 29, 28, 58, 96};
    /**
     * Shop cursor rectangles, indexed [itemIndex][0=start,1=end]. Slot 0 frames the health
     * purchase and slot 1 frames the ship purchase.
     */
    public final int[][] cursorX = {{7, 64}, {64, 120}};
    public final int[][] cursorY = {{46, 78}, {46, 78}};
    /**
     * Selects the hero row of fighterNames and fighterTitles, the shipStats row, the campaign text
     * file and the left portrait frame; newGame always sets it to 0, so only loadSavedGame can
     * bring back 1.
     */
    public int campaignIndex = 0; // 0 - Блад, 1 - Велина
    /**
     * Index is the fighter number used in fightTable column 0, opponentBackground and portrait
     * frames: 0 and 1 are the two heroes, and 2..10 are regular enemies in groups of three, which
     * playEvent turns into a music track with (opponent - 2) / 3.
     */
    public final String[] fighterNames = {"Blood",
                                    "Velina",
                                    "SpanishOfficer",
                                    "SpanishGeneral",
                                    "SpanishGovernor",
                                    "FrenchOfficer",
                                    "FrenchGeneral",
                                    "FrenchGovernor",
                                    "EnglishOfficer",
                                    "EnglishGeneral",
                                    "EnglishGovernor"};
    /**
     * Only the shape matters here: loadTexts overwrites every slot in row-major order, so the row
     * count and each row's length fix how many strings text.iht must supply at this point.
     * fightTable column 2 picks the entry in a row, and level 31 picks a random one.
     */
    public final String[][] fighterTitles = {{""},
                                        {""},
                                        {"",   "",     "",      ""      },
                                        {"",  "",   ""    },
                                        {"",   "",  ""   },
                                        {"",  "",    ""  },
                                        {"",   "" },
                                        {"", ""},
                                        {"",  "",  "",  ""},
                                        {"",  "",  "",  ""},
                                        {"",  "",  ""},
                                        {""},
                                        {""}
                                        };
    /**
     * Indexed by the values in opponentBackground and levelBackground, so those tables may only
     * hold 0..3.
     */
    public final String[] backgroundNames = {"battle_on_ship", "battle_in_port", "battle_at_statehouse", "battle_in_residency"};

    public Fighter leftFighter;
    public Fighter rightFighter;

    public String[] menuTexts;
    public String[] nodeNames;
    public String[] fightNames;
    public String[] statLabels;
    public String[] dialogTexts;
    /**
     * Dialog lines filled by loadCampaign: mapText by map event 0..4, preFightText and
     * postFightText by level 0..31, with as many lines as each row has columns. The matching
     * speaker arrays hold a fighter number or 98 or 99 for the two plain caption styles, and the
     * line-count arrays say how many lines playEvent shows; a count of 0 skips the event.
     */
    public final String[][] mapText = new String[5][4];
    public final String[][] preFightText = new String[32][7];
    public final String[][] postFightText = new String[32][7];
    public String[] campaignTexts;
    public String[] confirmDialog;
    public int[][] mapSpeaker = new int[5][4];
    public int[][] preFightSpeaker = new int[32][7];
    public int[][] postFightSpeaker = new int[32][7];
    public int[] mapLineCount = new int[5];
    public int[] preFightLineCount = new int[32];
    public int[] postFightLineCount = new int[32];
    /**
     * Fighter number of the current right fighter. loadFight sets it for every level except -1,
     * where the caller must set it first; the right portrait frame, showRightEffect's tone and the
     * level 31 title all depend on it.
     */
    public int opponent;

    /**
     * Current lesson 0..6 while runTraining runs; pollKeyFor filters keys by it and it is passed
     * to the trainer's playLesson.
     */
    public int trainingIndex;

    /**
     * Level to resume after the interludes 27 and 28: advance sets it when it schedules one and
     * copies it back into currentLevel on the next call.
     */
    public int returnLevel;
    /**
     * The two nodes on offer from the current position. After a choice the chosen slot is
     * overwritten with the other one, so both slots then name the node still to visit.
     */
    public int[] nodeTargets = new int[2];
    /**
     * Which nodeTargets slot the route screen picked, or -1 for the pirate node 0.
     */
    public int moveDir;
    /**
     * Level 0..31: levels 0..26 run three per map node as (node - 1) * 3 plus 0..2, 27 and 28 are
     * interludes, 29 is the opening fight, 30 is training and 31 is a pirate fight.
     */
    public int currentLevel;
    /**
     * Fixed at 128x160 in the constructor; screenWidth and screenHeight copy them, and every
     * hard-coded coordinate in this class is laid out for that size.
     */
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Base hull, speed and cannons per campaign. newGame starts the ship at this row and each shop
     * upgrade adds the row once more, so hull stays 1..4 times the base, which runShop uses to
     * tell the current tier.
     */
    public final int[][] shipStats = {{3, 8, 5}, {7, 6, 3}};
    /**
     * Corners of the pause box as {{left, top}, {right, bottom}}: 16,46 to 113,115, so runPauseBox
     * fills a 97 by 69 area.
     */
    public final int[][] dialogRect = {{16, 46}, {113, 115}};
    /**
     * Health cap tier, 100, 200 or 300. The shop fills maxEnergy up to it and sells the next tier
     * for 150 and then 300 gold.
     */
    public int upgradeLevel;
    public int maxEnergy;
    /**
     * Player health carried between fights: loadFight copies it into the left fighter, and
     * runFight copies the left fighter's health back only after a win.
     */
    public int energy;
    public int shipHull = 3;
    public int shipSpeed = 5;
    public int shipCannons = 8;
    public int gold;
    public int currentNode;
    /**
     * Per map node: 0 is closed and drawn as an outline ring, 1 is open and drawn white, 2 is
     * visited and drawn black. advance opens nodes in pairs and marks the chosen one 2.
     */
    public int[] nodeStates = new int[10];
    /**
     * Used only when loadFight gets level -1; indexed by opponent.
     */
    public final int[] opponentBackground = {0, 0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Indexed by level 0..31; each value selects a backgroundNames entry.
     */
    public final int[] levelBackground = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 0};
    /**
     * 0..2. loadFight takes 15 or 45 health off regular enemies at 1 or 2, showStats picks the
     * score multiplier from it, and loadSavedGame can raise it after three failed fights.
     */
    public int difficulty;
    /**
     * The total counters sum the per-island counters below; runShop adds each island's counts into
     * them before resetFightCounters clears the per-island ones.
     */
    public int totalDoubleCombos;
    public int totalTripleCombos;
    public int totalQuadCombos;
    public int totalFlawlessFights;
    public int doubleCombos;
    public int tripleCombos;
    public int quadCombos;
    public int flawlessFights;
    /**
     * healthLeft and damageDealt add up, over the won fights of the current island, the health the
     * player kept and the damage dealt to the enemy.
     */
    public int healthLeft;
    public int damageDealt;
    public int totalScore;
    public int roundScore;
    /**
     * Row index is the level 0..31. Columns are [opponent index into fighterNames, stats argument
     * passed to loadFighter, title index into fighterTitles[opponent]]. Rows 26 and 27 have their
     * opponent rewritten to the other campaign hero by newGame and loadSavedGame.
     */
    public int[][] fightTable; // Номер противника, параметр бойца, номер титула
    /**
     * Filled from the campaign file's keys starting with 'p', indexed by the key's ninth character
     * as a digit.
     */
    public final String[] pageTexts = new String[10];
    /**
     * Filled from keys starting with 's', indexed by the key's fourth character; showCaption style
     * 5 shows speechTexts[index - 1].
     */
    public final String[] speechTexts = new String[2];
    /**
     * Objects updated once per fight frame before drawing; loadFight registers both fighters here
     * and clearEffects empties the used slots.
     */
    public Effect[] effects = new Effect[10];
    public int effectCount = 0;
    /**
     * timeNow and lastFrame pace the 300 ms fight frames and the 1 s blink on the title and finale
     * screens.
     */
    public long timeNow;
    public long lastFrame;
    /**
     * nowMillis and lastTick pace the 100 ms key polls in fights and the scroll steps in
     * showTextBox.
     */
    public long nowMillis;
    public long lastTick;
    /**
     * Latest key bits. Menu loops compare it with keyNew and act only when the set of pressed keys
     * changes; in fights pollKeys keeps it until handleMove clears it. The masks below are set in
     * initConstants, and keyInput is left at 0.
     */
    public int keyState;
    public int keyNew;
    public int keyLeft;
    public int keyRight;
    public int keyDown;
    public int keyUp;
    public int keyAttackA;
    public int keyAttackB;
    public int keyAttackC;
    public int keyInput;
    public int keyPause;
    /**
     * Counts fight frames; its value mod 3 is the phase: 0 moves and combo signs, 1 hit
     * resolution, 2 the queued tone.
     */
    public int frameCounter;
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    /**
     * Tone picked by a hit or clash in phase 1 and played in phase 2 when effects are on; -1 means
     * none, and phase 0 resets it.
     */
    public int pendingSound = -1;
    public Thread gameThread;
    public boolean threadStarted;
    /**
     * Changed by hideNotify and showNotify from the platform's event thread while the game thread
     * reads it in clearKeys and runFight, hence volatile.
     */
    public volatile boolean paused;
    /**
     * Set when the pirate fight is chosen. advance clears it only when stepping within an island,
     * so the route screen offers pirates at most once between island levels.
     */
    public boolean piratesFought;
    public TextPanel shopText;
    public TextPanel textPanel;
    public TextPanel popupText;
    /**
     * Record 1 is a 128-byte flag block, record 2 the save written by saveGame, and record 3 the
     * 60-character high-score table.
     */
    public SaveStore store;
    public Random random;
    /**
     * Controls the tones played for hits and clashes; toggled in the options page and the pause
     * box.
     */
    public boolean effectsOn = true;
    public boolean musicOn = true;
    public boolean fullScreen = true;
    /**
     * True while the pause box is open in runFight; still true after the loop means the player
     * quit, which counts as a loss.
     */
    public boolean inPauseBox;
    /**
     * True when the campaign was resumed, so the first runShop neither pays the reward again nor
     * repeats the stats and save done before saving.
     */
    public boolean fromSave;
    /**
     * Set by the show*Effect methods during hit resolution; the next frame makes the effect sprite
     * visible and the next phase 0 in endTurn hides it.
     */
    public boolean effectPending;
    public boolean menuMusicOn = true;
    /**
     * Set on a failed fight so the next main menu starts with the cursor on item 1, continue.
     */
    public boolean lostFight;
    public boolean menuMusicStarted;
    /**
     * When set, runMainMenu skips the menu once and resumes the saved campaign.
     */
    public boolean skipMenu;
    public boolean wasPlaying;
    public boolean debug;
    public boolean autoAdvance;
    public ErrorReporter errorLog;

    /**
     * The platform calls this when the canvas leaves the screen; the paused check keeps a second
     * call from running pauseAudio again and overwriting wasPlaying.
     */
    public final void hideNotify() {
        if (!paused) {
            pauseAudio();
        }
    }

    /**
     * Resumes only after a matching pause, so the first show of the canvas does not call
     * resumeAudio.
     */
    public final void showNotify() {
        if (paused) {
            resumeAudio();
        }
    }

    /**
     * text.iht is a strict sequence: a count and its strings for nodeNames and confirmDialog, then
     * fighterTitles with no count (the sizes are fixed by the array literal), then campaign,
     * dialog, fight name, stat label and menu blocks, each with a count. Reordering any block
     * breaks every later one.
     */
    private void loadTexts() {
        textReader.open("/ru/IceHill/Fighting/res/text.iht");

        int count = textReader.readInt();
        nodeNames = new String[count];
        for (int i = 0; i < count; ++i) {
            nodeNames[i] = textReader.readString();
        }

        count = textReader.readInt();
        confirmDialog = new String[count];
        for (int i = 0; i < count; ++i) {
            confirmDialog[i] = textReader.readString();
        }

        for (int i = 0; i < fighterTitles.length; ++i) {
            for (int j = 0; j < fighterTitles[i].length; ++j) {
                fighterTitles[i][j] = textReader.readString();
            }
        }

        count = textReader.readInt();
        campaignTexts = new String[count];
        for (int i = 0; i < count; ++i) {
            campaignTexts[i] = textReader.readString();
        }

        count = textReader.readInt();
        dialogTexts = new String[count];
        for (int i = 0; i < count; ++i) {
            dialogTexts[i] = textReader.readString();
        }

        count = textReader.readInt();
        fightNames = new String[count];
        for (int i = 0; i < count; ++i) {
            fightNames[i] = textReader.readString();
        }

        count = textReader.readInt();
        statLabels = new String[count];
        for (int i = 0; i < count; ++i) {
            statLabels[i] = textReader.readString();
        }

        count = textReader.readInt();
        menuTexts = new String[count];
        for (int i = 0; i < count; ++i) {
            menuTexts[i] = textReader.readString();
        }
        textReader.close();
    }

    /**
     * Bit masks tested against readKeys results. keyAttackB is 256, the same value as the 0x100
     * bit menus treat as fire, so that key confirms menu choices.
     */
    private void initConstants() {
        keyLeft = 4;
        keyRight = 32;
        keyDown = 64;
        keyUp = 2;
        keyAttackA = 512;
        keyAttackB = 256;
        keyAttackC = 1024;
        keyPause = 4096;
    }

    /**
     * Full repaint of the main layer list on black; the main menu calls it after each change.
     */
    private void redraw() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        mainSprites.paint(graphics, 0, 0);
        repaintNow();
    }

    /**
     * Steps from red at 1 to blue at 10, moving each channel 28 per step; 0 and anything else give
     * black. drawHud passes power / 1250, which stays within 0..8 as long as power stays at or
     * below 10000.
     */
    private static int getPaletteColor(int paletteIndex) {
        // Retrieve a specific color based on palette index (1-10)
        switch (paletteIndex) {
            case 1: return 0xFC0003;
            case 2: return 0xE0001F;
            case 3: return 0xC4003B;
            case 4: return 0xA80057;
            case 5: return 0x8C0073;
            case 6: return 0x70008F;
            case 7: return 0x5400AB;
            case 8: return 0x3800C7;
            case 9: return 0x1C00E3;
            case 10: return 0x0000FF;
            default: return 0x000000; // Default to black
        }
    }

    private void drawHud(boolean training) {
        String hudText = "";

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (training) {
            textPanel.font.layer.paint(graphics);
        } else {
            hudText += "    ";
            hudText += "\u0403\u0404";
            hudText += leftFighter.health;

            // Three spaces for two 3-digit values, plus one per missing digit. Example: left 100
            // and right 7 give 3 + 1 + 1 = 5 spaces, so 3 digits, 5 spaces and 1 digit make 9
            // characters, the same as 100 and 100 with 3 spaces.
            int space = 3;
            if (leftFighter.health < 100) {
                space++;
            }
            if (leftFighter.health < 10) {
                space++;
            }
            if (rightFighter.health < 100) {
                space++;
            }
            if (rightFighter.health < 10) {
                space++;
            }
            for (int i = 1; i <= space; i++) {
                hudText += " ";
            }

            hudText += rightFighter.health;
            hudText += "\u0403\u0404";
            hudText += "    ";

            textPanel.replaceLine(hudText, 1);
        }

        mainSprites.paint(graphics, 0, 0);

        // Bar height is power / 1250 pixels, drawn upward from y 21: power 5000 gives a 4-pixel
        // bar from y 17 in palette colour 4.
        int indicatorHeight = leftFighter.power / 1250;
        graphics.setColor(getPaletteColor(indicatorHeight));
        graphics.fillRect(58, 21 - indicatorHeight, 3, indicatorHeight);

        indicatorHeight = rightFighter.power / 1250;
        graphics.setColor(getPaletteColor(indicatorHeight));
        graphics.fillRect(67, 21 - indicatorHeight, 3, indicatorHeight);

        repaintNow();
    }

    /**
     * Loads everything for one fight while reporting progress. level -1 uses the preset opponent
     * against a 100-health hero, 31 is a pirate fight against a random regular enemy scaled to the
     * hero, and any other level, including 30 from runTraining, reads fightTable. Every layer
     * appended here is removed by clearFight, which afterFight calls.
     */
    private void loadFight(int level) {
        String hudText = "    ";
        int countWidth = 0;
        String title = "";

        showProgress(10);

        frameCounter = 0;
        // ОПРЕДЕЛЯЕМ ОПЕРАТИВНЫЕ СПРАЙТЫ БОЯ
        try {
            // Фоновая картинка
            if (level == -1) {
                // level == -1 assumes opponent was set by the caller. opponentBackground maps it to
                // a background index.
                backgroundSprite = spriteLoader.load(backgroundNames[opponentBackground[opponent]]);
            } else {
                backgroundSprite = spriteLoader.load(backgroundNames[levelBackground[level]]);
                if (level == 31) {
                    // randomInt(9) + 2 gives 2..10, any regular enemy and never a hero.
                    opponent = randomInt(9) + 2;
                } else {
                    opponent = fightTable[level][0];
                }
            }
            showProgress(20);

            fighterSprites[0] = SpriteLoader.createPortrait(portraits);
            fighterSprites[0].layer.setFrame(campaignIndex); // Слева наш портрет
            fighterSprites[0].setPosition(2, 2);
            showProgress(30);

            fighterSprites[1] = SpriteLoader.createPortrait(portraits);
            // Heroes 0 and 1 use portrait frames 14 and 15; other opponents use their own number
            // as the frame, as showCaption does for right portraits.
            if (opponent == 0) {
                fighterSprites[1].layer.setFrame(14);
            } else if (opponent == 1) {
                fighterSprites[1].layer.setFrame(15);
            } else {
                fighterSprites[1].layer.setFrame(opponent);
            }
            fighterSprites[1].setPosition(104, 2);
            showProgress(40);

            comboSprite = spriteLoader.load("combo");
            comboSprite.layer.visible = false;
            showProgress(50);
            comboDigitSprite = spriteLoader.load("combo_dig");
            comboDigitSprite.layer.visible = false;
            showProgress(60);
            specialEffectSprite = spriteLoader.load("spec_effect");
            specialEffectSprite.layer.visible = false;
        } catch (IOException e) {
            errorLog.report("!!! Can't load background !!!");
        }

        System.gc();
        if (debug) {
            System.out.println("Checkpoint 1");
            System.out.println(Runtime.getRuntime().freeMemory());
        }

        showProgress(60);

        // СОЗДАЕМ БОЙЦОВ
        try {
            if (level == -1) {
                leftFighter = spriteLoader.loadFighter(fighterNames[campaignIndex], true, this, 0);
                showProgress(70);
                rightFighter = spriteLoader.loadFighter(fighterNames[opponent], false, this, 0);
                showProgress(80);
                leftFighter.maxHealth = 100;
                leftFighter.health = 100;
                rightFighter.maxHealth = rightFighter.stats.health;
                rightFighter.health = rightFighter.stats.health;
                rightFighter.damage1 = rightFighter.stats.damage1;
                rightFighter.damage2 = rightFighter.stats.damage2;
                rightFighter.damage3 = rightFighter.stats.damage3;
            } else if (level == 31) {
                leftFighter = spriteLoader.loadFighter(fighterNames[campaignIndex], true, this, 0);
                showProgress(70);
                rightFighter = spriteLoader.loadFighter(fighterNames[opponent], false, this, 0);
                showProgress(80);
                leftFighter.maxHealth = maxEnergy;
                leftFighter.health = energy;
                // percent is 33..50. Example: maxEnergy 120 and percent 40 give the pirate 48
                // health. The pirate's damage comes from the player's ship stats, so ship upgrades
                // make pirates hit harder too.
                int percent = 33+randomInt(18);
                rightFighter.maxHealth = maxEnergy * percent / 100; // Здоровье от 33 до 50% от нашего максимума
                rightFighter.health = maxEnergy * percent / 100;
                rightFighter.damage1 = shipHull;
                rightFighter.damage2 = shipSpeed;
                rightFighter.damage3 = shipCannons;
                rightFighter.attackChance = 51;
            } else {
                // In campaign fights the player's three attack damages come from the ship stats,
                // while the enemy's come from its loaded stats.
                opponent = fightTable[level][0];
                leftFighter = spriteLoader.loadFighter(fighterNames[campaignIndex], true, this, 0);
                showProgress(70);
                rightFighter = spriteLoader.loadFighter(fighterNames[fightTable[level][0]], false, this, fightTable[level][1]);
                showProgress(80);
                leftFighter.maxHealth = maxEnergy;
                leftFighter.health = energy;
                leftFighter.damage1 = shipHull;
                leftFighter.damage2 = shipSpeed;
                leftFighter.damage3 = shipCannons;
                rightFighter.maxHealth = rightFighter.stats.health;
                rightFighter.health = rightFighter.stats.health;
                // Example: an enemy with 100 stats health starts at 85 on difficulty 1 and at 55
                // on difficulty 2.
                if (difficulty == 1) {
                    // Уменьшаем вражеское здоровье
                    rightFighter.maxHealth -= 15;
                    rightFighter.health -= 15;
                } else if (difficulty == 2) {
                    // Уменьшаем вражеское здоровье
                    rightFighter.maxHealth -= 45;
                    rightFighter.health -= 45;
                }
                rightFighter.damage1 = rightFighter.stats.damage1;
                rightFighter.damage2 = rightFighter.stats.damage2;
                rightFighter.damage3 = rightFighter.stats.damage3;
            }
            leftFighter.sprite.defineReferencePixel(leftFighter.sprite.width / 2, leftFighter.sprite.height / 2); // Опорная точка в центре спрайта
            leftFighter.setPosition(0, 90);

            rightFighter.sprite.defineReferencePixel(rightFighter.sprite.width / 2, rightFighter.sprite.height / 2); // Опорная точка в центре спрайта
            rightFighter.sprite.setTransform(2);
            rightFighter.setPosition(86, 90);
        } catch (IOException e) {
            errorLog.report("!!! Can't load fighter !!!");
        }

        textPanel.font.setPosition(1, 3);
        textPanel.setText(2, "                                          ");
        // Имена бойцов
        showProgress(90);
        hudText += fighterTitles[campaignIndex][0];
        if (level < 0) {
            title = fighterTitles[opponent][0];
        } else if (level == 31) {
            title = fighterTitles[opponent][randomInt(fighterTitles[opponent].length)];
        } else {
            title = fighterTitles[opponent][fightTable[level][2]];
        }
        // Pads the two names to 13 characters between the 4-space margins. Example: names of 5 and
        // 4 characters get 4 spaces between them; if they total 13 or more, no space is added.
        countWidth = 13 - fighterTitles[campaignIndex][0].length() - title.length();
        for (int i = 1; i <= countWidth; i++) {
            hudText += " ";
        }
        hudText += title;
        hudText += "    ";
        textPanel.replaceText(hudText);
        if (debug) {
            System.out.println("Checkpoint 3");
            System.out.println(Runtime.getRuntime().freeMemory());
        }

        // Append order is the layer order: the effect sprite is on top and backgroundSprite is
        // appended last, so it sits at the bottom. clearFight removes these same layers.
        mainSprites.append(specialEffectSprite.layer);
        mainSprites.append(leftFighter.sprite);
        mainSprites.append(rightFighter.sprite);
        mainSprites.append(fighterSprites[0].layer);
        mainSprites.append(fighterSprites[1].layer);
        mainSprites.append(textPanel.font.layer);
        mainSprites.append(comboSprite.layer);
        mainSprites.append(comboDigitSprite.layer);
        mainSprites.append(backgroundSprite.layer);
        if (debug) {
            System.out.println("Checkpoint 4");
            System.out.println(Runtime.getRuntime().freeMemory());
        }
        // The fighters are registered as effects, so endTurn calls update on both each frame, the
        // right one first.
        addEffect(rightFighter);
        addEffect(leftFighter);

        showProgress(100);
    }

    /**
     * Removes exactly the layers loadFight appended and drops the references, so the next screen
     * starts with an empty main list.
     */
    private void clearFight() {
        // Сначала удаляем из текущего менеджера отрисовки
        mainSprites.remove(specialEffectSprite.layer);
        mainSprites.remove(leftFighter.sprite);
        mainSprites.remove(rightFighter.sprite);
        mainSprites.remove(fighterSprites[0].layer);
        mainSprites.remove(fighterSprites[1].layer);
        mainSprites.remove(textPanel.font.layer);
        mainSprites.remove(comboSprite.layer);
        mainSprites.remove(comboDigitSprite.layer);
        mainSprites.remove(backgroundSprite.layer);

        // Затем освобождаем ссылки и вызываем garbage collector
        specialEffectSprite = null;
        leftFighter = null;
        rightFighter = null;
        fighterSprites[0] = null;
        fighterSprites[1] = null;
        comboSprite = null;
        comboDigitSprite = null;
        backgroundSprite = null;
        System.gc();
    }

    /**
     * Runs after the fight loop: holds the last frame, plays the outcome track when a fighter
     * reached state 23, and releases the fight. Level 30 and fights that ended without state 23,
     * such as a quit or the early end of level 27, just wait 1 s.
     */
    private void afterFight(int level) {
        if (level == 30) {
            delay(1 * 1000);
            clearEffects();
            clearFight();
            return;
        }
        if (leftFighter.state != 23 && rightFighter.state != 23) {
            delay(1 * 1000);
            clearEffects();
            clearFight();
        } else {
            // Track 5 when the right fighter reached state 23, track 6 when the left one did.
            if (rightFighter.state == 23) {
                if (musicOn) {
                    this.sound.play(5);
                }
            } else {
                if (musicOn) {
                    this.sound.play(6);
                }
            }
            // Последний кадр боя
            endTurn();
            // A player loss with music on holds the screen for 11 s; every other ending holds 2 s.
            if (rightFighter.state != 23 && musicOn) {
                delay(11 * 1000);
            } else {
                delay(2 * 1000);
            }

            // clearScreen leaves the loading picture on screen while the fight is released and the
            // next screen loads.
            clearScreen();

            clearEffects();
            clearFight();
        }
    }

    /**
     * Nulls only the used slots and resets the count, so addEffect refills from slot 0.
     */
    private void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        System.gc();
    }

    /**
     * Appends at effectCount; loadFight adds two per fight and afterFight's clearEffects sets the
     * count back to 0 between fights.
     */
    private void addEffect(Effect effect) {
        effects[effectCount] = effect;
        effectCount++;
    }

    /**
     * threadStarted keeps repeated calls from starting a second game thread.
     */
    public final void start() {
        if (!threadStarted) {
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }
    }

    /**
     * Stops the music only if it is playing, and records that in wasPlaying so resumeAudio
     * restarts only what was interrupted.
     */
    public final void pauseAudio() {
        paused = true;
        if (musicOn && this.sound.playing) {
            this.sound.stop();
            wasPlaying = true;
        } else {
            wasPlaying = false;
        }
    }

    /**
     * Replays only when pauseAudio stopped the music, and clears the mark so a second resume does
     * nothing.
     */
    public final void resumeAudio() {
        paused = false;
        if (wasPlaying) {
            this.sound.replay();
            wasPlaying = false;
        }
    }

    /**
     * Clears threadStarted so start can create a thread again, then blocks until run returns; an
     * interrupt ends the wait early.
     */
    public final void stopThread() {
        threadStarted = false;
        try {
            gameThread.join();
        } catch (InterruptedException e) {}
    }

    /**
     * Clears the current displayable before asking the MIDlet to destroy itself; run calls this
     * once the main menu reports exit.
     */
    private void exitApp() {
        Display.getDisplay(midlet).setCurrent(null);
        Main.instance.destroyApp(true);
    }

    /**
     * Game thread body. Everything from the title screen onward runs here, and runMainMenu is
     * repeated until it returns false for the exit item.
     */
    public final void run() {
        boolean action = true;

        // Prepare graphics context
        graphics = getBufferGraphics();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, bufferWidth, bufferHeight);
        repaintNow();

        // Show title screen
        showTitleScreen();

        // Main menu loop
        while (action) {
            action = runMainMenu();
        }
        exitApp();
    }

    /**
     * Black screen with only the loading picture; used by showProgress(0) and between screens.
     */
    private void clearScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        loadingSprite.layer.paint(graphics);

        // Force immediate repaint for synchronous drawing
        repaintNow();
    }

    /**
     * Draws the bar over whatever is on screen, so a sequence starts with showProgress(0) or
     * clearScreen. The inner line is 80 pixels at 100: progress 50 draws x 24..63. Only the bar's
     * rectangle is sent to the screen.
     */
    private void showProgress(int progress) {
        if (progress == 0) {
            clearScreen();
        }

        // Draw progress bar
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(22, 78, 83, 4);
        graphics.drawLine(24, 80, 24 + 80 * progress / 100 - 1, 80);

        repaintArea(22, 78, 84, 5);
    }

    /**
     * Title sequence: a text page for 5 s, then the title with a blinking phrase until any key,
     * then the sound on/off question. That answer sets both menuMusicOn and musicOn.
     */
    private void showTitleScreen() {
        boolean blinkOn = false;

        System.gc();
        if (debug) {
            System.out.print("showTitleScreen: ");
            System.out.println(Runtime.getRuntime().freeMemory());
        }

        textPanel.font.setPosition(19, 40);
        textPanel.setPagedText(7, menuTexts[15]);

        graphics.setColor(0xE9E0C0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textPanel.font.layer.paint(graphics);

        repaintNow();

        try {
            backgroundSprite = spriteLoader.load("title");
            phrasesSprite = spriteLoader.load("phrases");
        } catch (IOException e) {
            errorLog.report("!!! Can't load title !!!");
        }

        // The title sprites are loaded before the 5 s wait, so the title can appear right after
        // it.
        delay(5 * 1000);

        phrasesSprite.setPosition(0, 60);
        phrasesSprite.layer.visible = true;
        phrasesSprite.layer.setFrame(0);
        mainSprites.append(phrasesSprite.layer);
        mainSprites.append(backgroundSprite.layer);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The first paint hides the phrase; the loop below flips its visibility every second until
        // any key is down.
        phrasesSprite.layer.visible = false;
        mainSprites.paint(graphics, 0, 0);

        repaintNow();
        lastFrame = System.currentTimeMillis();
        for (;;) {
            keyState = readKeys();
            if (keyState != 0) break;

            timeNow = System.currentTimeMillis();
            if (timeNow > lastFrame + 1000) {
                blinkOn = !blinkOn;

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                phrasesSprite.layer.visible = blinkOn;
                mainSprites.paint(graphics, 0, 0);

                repaintNow();
                lastFrame = timeNow;
            }
        }
        mainSprites.remove(phrasesSprite.layer);
        mainSprites.remove(backgroundSprite.layer);
        phrasesSprite = null;
        backgroundSprite = null;
        flagSprite = null;
        shipSprite = null;

        if (showDialog(dialogTexts[21])) {
            menuMusicOn = true;
            musicOn = true;
        } else {
            menuMusicOn = false;
            musicOn = false;
        }

        // Tells the next runMainMenu that the menu music was just started here, so it does not
        // start it a second time.
        menuMusicStarted = true;
        if (menuMusicOn && musicOn) {
            sound.play(-1);
        }
        // Waits for the key used in the sound question to be released before the menu reads keys.
        clearKeys();
    }

    /**
     * Each of the 7 menu items has a left and a right cell, given as (column, row) in the text
     * panel; item n sits on text row n + 2. Every cell is reset to style 0, then the selected
     * item's two cells get styles 1029 and 1030.
     */
    private void drawMainMenuSelector(int menuSel) {
        int[][][] optionPos = {{{1, 2}, {16, 2}}, {{3, 3}, {14, 3}}, {{3, 4}, {14, 4}}, {{0, 5}, {17, 5}}, {{5, 6}, {12, 6}}, {{5, 7}, {12, 7}}, {{1, 8}, {15, 8}}};

        for (int i = 0; i < 7; i++) {
            textPanel.setCharStyle(optionPos[i][0][0], optionPos[i][0][1], 0);
            textPanel.setCharStyle(optionPos[i][1][0], optionPos[i][1][1], 0);
        }

        textPanel.setCharStyle(optionPos[menuSel][0][0], optionPos[menuSel][0][1], 1029);
        textPanel.setCharStyle(optionPos[menuSel][1][0], optionPos[menuSel][1][1], 1030);
    }

    /**
     * Options page: arrows around the selected row (0 = effects, 1 = music), and a marker on the
     * on or off column of rows 3 and 5 for each setting.
     */
    private void drawOptionsSelector(int menuSel) {
        int[][][] optionPos = {{{6, 2}, {11, 2}}, {{5, 4}, {12, 4}}};

        for (int i = 0; i < 2; i++) {
            textPanel.setCharStyle(optionPos[i][0][0], optionPos[i][0][1], 0);
            textPanel.setCharStyle(optionPos[i][1][0], optionPos[i][1][1], 0);
        }

        textPanel.setCharStyle(optionPos[menuSel][0][0], optionPos[menuSel][0][1], 1029);
        textPanel.setCharStyle(optionPos[menuSel][1][0], optionPos[menuSel][1][1], 1030);

        // Cells at columns 3 and 9 of rows 3 and 5 are the on and off columns; exactly one of the
        // two carries style 1029 for each setting.
        if (effectsOn) {
            textPanel.setCharStyle(9, 3, 0);
            textPanel.setCharStyle(3, 3, 1029);
        } else {
            textPanel.setCharStyle(3, 3, 0);
            textPanel.setCharStyle(9, 3, 1029);
        }

        if (musicOn) {
            textPanel.setCharStyle(9, 5, 0);
            textPanel.setCharStyle(3, 5, 1029);
        } else {
            textPanel.setCharStyle(3, 5, 0);
            textPanel.setCharStyle(9, 5, 1029);
        }
    }

    /**
     * One pass shows the menu and returns after a choice: true to show the menu again after a
     * campaign, false only for exit. After each change of the pressed keys, input is ignored for
     * 500 ms, and a held key acts once.
     */
    private boolean runMainMenu() {
        boolean startNewGame = false;
        boolean continueGame = false;
        boolean exitGame = false;
        boolean inMainMode = true;
        int optionIndex = 0;
        boolean inOptions = false;
        int menuSel = 0;

        clearScreen();
        System.gc();

        // Alternative way to directly jump into gameplay without displaying the menu
        if (skipMenu) {
            skipMenu = false;
            runCampaign(false);
            return true;
        }

        // After a failed fight the cursor starts on item 1, continuing from the save.
        if (lostFight) {
            lostFight = false;
            menuSel = 1;
        }

        // menuMusicStarted is true only right after the title screen started the music; it is then
        // cleared so later visits start the music here.
        if (menuMusicOn && !menuMusicStarted) {
            sound.play(-1);
        }

        menuMusicStarted = false;

        try {
            mapSprite = spriteLoader.load("portyanka");
        } catch (IOException e) {
            errorLog.report("!!! Can't load main menu !!!");
        }

        textPanel.font.setPosition(10, 40);
        textPanel.setText(9, menuTexts[16]);
        mainSprites.append(textPanel.font.layer);

        mainSprites.append(mapSprite.layer);

        drawMainMenuSelector(menuSel);
        redraw();

        clearKeys();

        long oldTime = System.currentTimeMillis();
        long curTime;
        while (true) {
            curTime = System.currentTimeMillis();
            if (curTime < oldTime + 500) {
                continue;
            }

            keyNew = readKeys();

            if (keyState != keyNew) {
                keyState = keyNew;
                oldTime = curTime;

                // Direction masks are the readKeys bits of those keys, and 0x100 is the fire bit.
                if ((keyState & keyUp) != 0) { // Вверх
                    if (inMainMode) {
                        if (menuSel == 0) {
                            menuSel = 6;
                        } else {
                            menuSel--;
                        }
                        drawMainMenuSelector(menuSel);
                    } else if (inOptions) {
                        if (optionIndex == 0) {
                            optionIndex++;
                        } else if (optionIndex == 1) {
                            optionIndex--;
                        }
                        drawOptionsSelector(optionIndex);
                    }
                } else if ((keyState & keyDown) != 0) { // Вниз
                    if (inMainMode) {
                        if (menuSel == 6) {
                            menuSel = 0;
                        } else {
                            menuSel++;
                        }
                        drawMainMenuSelector(menuSel);
                    } else if (inOptions) {
                        if (optionIndex == 0) {
                            optionIndex++;
                        } else if (optionIndex == 1) {
                            optionIndex--;
                        }
                        drawOptionsSelector(optionIndex);
                    }
                } else if ((keyState & keyLeft) != 0) { // Влево
                    // Left and right both flip the selected setting; drawOptionsSelector moves its
                    // marker.
                    if (inOptions) {
                        if (optionIndex == 0) {
                            effectsOn = !effectsOn;
                            drawOptionsSelector(optionIndex);
                        } else if (optionIndex == 1) {
                            musicOn = !musicOn;
                            drawOptionsSelector(optionIndex);
                        }
                    }
                } else if ((keyState & keyRight) != 0) { // Вправо
                    if (inOptions) {
                        if (optionIndex == 0) {
                            effectsOn = !effectsOn;
                            drawOptionsSelector(optionIndex);
                        } else if (optionIndex == 1) {
                            musicOn = !musicOn;
                            drawOptionsSelector(optionIndex);
                        }
                    }
                } else if ((keyState & 0x100) != 0) { // Выбираем пункт меню
                    // Items: 0 new game, 1 continue, 2 options, 3 high scores, 4 about, 5 help, 6
                    // exit. Items 3..5 run their own screens and come back here with the menu
                    // layers still appended.
                    if (inMainMode) {
                        if (menuSel == 0) {
                            startNewGame = true;
                            if (menuMusicOn) {
                                sound.stop();
                            }
                        } else if (menuSel == 1) {
                            continueGame = true;
                            if (menuMusicOn) {
                                sound.stop();
                            }
                        } else if (menuSel == 2) {
                            inMainMode = false;
                            inOptions = true;
                            textPanel.setText(9, menuTexts[17]);
                            drawOptionsSelector(optionIndex);
                        } else if (menuSel == 3) {
                            showHighScores();
                        } else if (menuSel == 4) {
                            showAbout();
                        } else if (menuSel == 5) {
                            showHelp();
                        } else if (menuSel == 6) {
                            exitGame = true;
                            if (menuMusicOn) {
                                sound.stop();
                            }
                        }
                    } else if (inOptions) {
                        // Leaving Options applies the music switch to the menu music: turning it
                        // off stops the music, and turning it on starts it.
                        if (!musicOn) {
                            if (menuMusicOn) {
                                sound.stop();
                                menuMusicOn = false;
                            }
                        } else {
                            if (!menuMusicOn) {
                                sound.play(-1);
                                menuMusicOn = true;
                            }
                        }

                        inMainMode = true;
                        inOptions = false;
                        textPanel.setText(9, menuTexts[16]);
                        optionIndex = 0;
                        drawMainMenuSelector(menuSel);
                    }
                }
                redraw();
                if (startNewGame || continueGame || exitGame) break;
            }
        }

        // The menu layers are removed before the campaign starts, so it gets an empty main list.
        mainSprites.remove(textPanel.font.layer);
        mainSprites.remove(mapSprite.layer);
        mapSprite = null;
        System.gc();

        // The whole campaign runs inside this call; returning true shows the menu again on the
        // next pass.
        if (startNewGame) {
            runCampaign(true);
        } else if (continueGame) {
            runCampaign(false);
        } else if (exitGame) {
            return false;
        }
        return true;
    }

    /**
     * Clears the per-island counters; runCampaign calls it at the start, and runShop calls it
     * after adding them into the totals.
     */
    private void resetFightCounters() {
        doubleCombos = 0;
        tripleCombos = 0;
        quadCombos = 0;
        flawlessFights = 0;
        healthLeft = 0;
        damageDealt = 0;
        roundScore = 0;
    }

    /**
     * Record 2 layout must match loadSavedGame field for field, including byte vs short widths.
     * Bytes truncate above 127 (signed on read), and shorts truncate above 32767.
     */
    private void saveGame() {
        // Scratch for record 1, which is read, changed at byte 2 and written back whole so its
        // other bytes keep their values.
        byte[] progress = new byte[128];

        System.gc();
        debugLog("saveScreen: ");

        // Start a new write buffer
        store.beginWrite();

        // Write all player fields
        store.writeByte((byte)campaignIndex);
        store.writeShort((short)upgradeLevel);
        store.writeShort((short)maxEnergy);
        store.writeShort((short)energy);
        store.writeByte((byte)shipHull);
        store.writeByte((byte)shipSpeed);
        store.writeByte((byte)shipCannons);
        store.writeShort((short)gold);
        store.writeByte((byte)currentLevel);
        store.writeByte((byte)returnLevel);
        store.writeByte((byte)currentNode);
        for (int i = 0; i < 10; i++) {
            store.writeByte((byte)nodeStates[i]);
        }
        store.writeByte((byte)nodeTargets[0]);
        store.writeByte((byte)nodeTargets[1]);
        store.writeByte((byte)moveDir);
        store.writeByte((byte)difficulty);
        store.writeShort((short)totalDoubleCombos);
        store.writeShort((short)totalTripleCombos);
        store.writeShort((short)totalQuadCombos);
        store.writeByte((byte)totalFlawlessFights);
        store.writeInt(totalScore);

        // Save the buffer to record 2
        store.saveTo(2);

        store.finishWrite();

        // Сбрасываем счётчик неудачных боёв
        store.readRecord(1, progress);
        progress[2] = 0;
        store.writeRecord(1, progress);
    }

    /**
     * Shows phrase frame 1 if a save exists or 2 if not until any key, then reads record 2 in
     * saveGame's order. Returns false when there is nothing to load, which sends runCampaign back
     * to the menu.
     */
    private boolean loadSavedGame() {
        boolean saveExists = store.hasSave();

        System.gc();
        debugLog("loadSavedGame: ");

        // Load the phrases sprite only when initiated
        try {
            phrasesSprite = spriteLoader.load("phrases");
        } catch (IOException e) {
            errorLog.report("!!! Can't load phrases !!!");
        }

        phrasesSprite.setPosition(0, 60);
        phrasesSprite.layer.visible = true;
        mainSprites.append(phrasesSprite.layer);
        clearKeys();
        if (saveExists) {
            phrasesSprite.layer.setFrame(1);
        } else {
            phrasesSprite.layer.setFrame(2);
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        mainSprites.paint(graphics, 0, 0);

        repaintNow();
        for (;;) {
            keyState = readKeys();
            if (keyState != 0) break;
        }
        mainSprites.remove(phrasesSprite.layer);
        phrasesSprite = null;

        if (!saveExists) {
            // This is a new game
            return false;
        }

        // This is an existing game.
        // Load all saved players from store into global variables.
        byte[] buffer = new byte[128];
        store.openRead(2);

        // Rows 26 and 27 follow the loaded hero: campaign 0 gets opponent 1 there and campaign 1
        // gets opponent 0, so each hero meets the other.
        campaignIndex = store.readByte();
        fightTable[26][0] = (campaignIndex + 1) % 2;
        fightTable[27][0] = (campaignIndex + 1) % 2;
        upgradeLevel = store.readShort();
        maxEnergy = store.readShort();
        energy = store.readShort();
        shipHull = store.readByte();
        shipSpeed = store.readByte();
        shipCannons = store.readByte();
        gold = store.readShort();
        currentLevel = store.readByte();
        returnLevel = store.readByte();
        currentNode = store.readByte();
        for (int i = 0; i < 10; i++) {
            nodeStates[i] = store.readByte();
        }
        nodeTargets[0] = store.readByte();
        nodeTargets[1] = store.readByte();
        moveDir = store.readByte();
        difficulty = store.readByte();
        totalDoubleCombos = store.readShort();
        totalTripleCombos = store.readShort();
        totalQuadCombos = store.readShort();
        totalFlawlessFights = store.readByte();
        totalScore = store.readInt();

        // Finished loading players, close the store
        store.closeRead();

        // После трёх неудачных боёв предлагаем снизить сложность
        store.readRecord(1, buffer);
        // Set by countFailedFight, up to 3. After 3 failures the player is asked to lower
        // difficulty by raising it toward 2; loadFight takes more health off enemies at higher
        // values.
        int failedFights = buffer[2];
        if (failedFights >= 3 && difficulty < 2) {
            if (showDialog(menuTexts[3])) {
                difficulty++;
                // Saving keeps the new difficulty and, through saveGame, resets the failed count
                // to 0, so the question is not asked again on the next load.
                saveGame(); // Записываем сохранение
            }
        }
        return true;
    }

    /**
     * Always starts campaign 0 at level 29, the opening fight, on node 9 with 60 of 100 health, no
     * gold and every node closed. Fields not set here, such as the combo totals and nodeTargets,
     * keep their values; runCampaign zeroes totalScore.
     */
    private void newGame() {
        // Set initial players values here
        campaignIndex = 0;
        fightTable[26][0] = (campaignIndex + 1) % 2;
        fightTable[27][0] = (campaignIndex + 1) % 2;
        upgradeLevel = 100;
        maxEnergy = 60;
        energy = 60;
        shipHull = shipStats[campaignIndex][0];
        shipSpeed = shipStats[campaignIndex][1];
        shipCannons = shipStats[campaignIndex][2];
        gold = 0;
        currentLevel = 29;
        currentNode = 9;
        for (int i = 0; i < 10; i++) {
            nodeStates[i] = 0;
        }
        difficulty = 0;

        store.reset(0);
    }

    /**
     * Counts a failed fight, saturating at 3 so the loadSavedGame check stays true.
     */
    private void countFailedFight() {
        byte[] buffer = new byte[128];
        store.readRecord(1, buffer);

        // Only byte 2 of record 1 changes, and saveGame sets it back to 0.
        if (buffer[2] < 3) {
            buffer[2]++;
            store.writeRecord(1, buffer);
        }
    }

    /**
     * Reads the hero's campaign file as key and value pairs. Counts and speakers are cleared first
     * so a second campaign in the same session shows no lines from the first; text slots are just
     * overwritten.
     */
    private void loadCampaign() {
        String key;
        String value;

        if (campaignIndex == 0) {
            textReader.open("/ru/IceHill/Fighting/res/Blood_campaign.iht");
        } else if (campaignIndex == 1) {
            textReader.open("/ru/IceHill/Fighting/res/Velina_campaign.iht");
        }
        // Counts must be zero for every event the file does not mention, because playEvent treats
        // a zero count as no dialog.
        for (int i = 0; i < mapLineCount.length; i++) {
            mapLineCount[i] = 0;
        }
        for (int i = 0; i < mapSpeaker.length; i++) {
            for (int j = 0; j < mapSpeaker[i].length; j++) {
                mapSpeaker[i][j] = 0;
            }
        }
        for (int i = 0; i < preFightLineCount.length; i++) {
            preFightLineCount[i] = 0;
        }
        for (int i = 0; i < preFightSpeaker.length; i++) {
            for (int j = 0; j < preFightSpeaker[i].length; j++) {
                preFightSpeaker[i][j] = 0;
            }
        }
        for (int i = 0; i < postFightLineCount.length; i++) {
            postFightLineCount[i] = 0;
        }
        for (int i = 0; i < postFightSpeaker.length; i++) {
            for (int j = 0; j < postFightSpeaker[i].length; j++) {
                postFightSpeaker[i][j] = 0;
            }
        }

        while ((key = textReader.readKey()) != null) {
            value = textReader.readString();

            // Тип текста определяется первой буквой ключа
            if (key.charAt(0) == 'p') {
                // 48 is the character code of '0', so subtracting it turns a digit character into
                // its value: '3' gives index 3.
                pageTexts[key.charAt(8)-48] = value;
            } else if (key.charAt(0)=='s') {
                speechTexts[key.charAt(3)-48] = value;
            } else if (key.charAt(0)=='m') {
                int fight = (key.charAt(2)-48)*10 + key.charAt(3)-48;
                int line = key.charAt(5)-48;
                int speaker = (key.charAt(7)-48)*10 + key.charAt(8)-48;
                mapLineCount[fight] = line + 1;
                mapSpeaker[fight][line] = speaker;
                mapText[fight][line] = value;
            } else if (key.charAt(0)=='b') {
                int fight = (key.charAt(2)-48)*10 + key.charAt(3)-48;
                int line = key.charAt(5)-48;
                int speaker = (key.charAt(7)-48)*10 + key.charAt(8)-48;
                preFightLineCount[fight] = line + 1;
                preFightSpeaker[fight][line] = speaker;
                preFightText[fight][line] = value;
            } else if (key.charAt(0)=='a') {
                int fight = (key.charAt(2)-48)*10 + key.charAt(3)-48;
                int line = key.charAt(5)-48;
                int speaker = (key.charAt(7)-48)*10 + key.charAt(8)-48;
                postFightLineCount[fight] = line + 1;
                postFightSpeaker[fight][line] = speaker;
                postFightText[fight][line] = value;
            }
        }
        textReader.close();
    }

    /**
     * Starts or resumes a campaign and loops fight, shop and map until a loss, the shop's exit
     * choice or the end of level 26. On resume the first pass goes to the shop instead of a fight,
     * since runShop is where the game saves after an island.
     */
    private void runCampaign(boolean newCampaign) {
        boolean doShopFirst = true;

        piratesFought = false;
        resetFightCounters();

        if (newCampaign) { // Новая игра
            byte[] buffer = new byte[128];
            store.readRecord(1, buffer);

            // A non-zero first byte of record 1 makes a new game ask before replacing it
            // (menuTexts[1]); declining returns to the menu untouched.
            if (buffer[0] != 0) {
                if (!showDialog(menuTexts[1])) {
                    return; // Cancel game
                }
            }

            newGame();
            totalScore = 0;
            saveGame(); // Записываем сохранение

            if (campaignIndex == 0) { // Пролог показываем только в кампании Блада
                if (!runPrologue()) {
                    return; // Cancel campaign
                }
            }
            // The opening fight comes before any shop, and fromSave is cleared so its reward is
            // paid.
            doShopFirst = false;
            fromSave = false;
        } else { // Продолжить игру
            if (!loadSavedGame()) {
                return;
            }
            // fromSave stops the first runShop from paying the reward and saving again.
            fromSave = true;
        }

        // Читаем кампанию в векторы
        loadCampaign();

        // C прологом
        if (currentLevel == 29) {
            // Level 29 is the opening fight, so a save made before it was won starts with that
            // fight, not the shop.
            doShopFirst = false;
            fromSave = false;
        }

        clearScreen();

        for (;;) {
            if (!doShopFirst) {
                playEvent(0, currentLevel); //Показ диалога перед битвой
                int fightResult = runFight(currentLevel);
                if (fightResult == 0) { // Поражение или выход из боя
                    countFailedFight();
                    lostFight = true;
                    return;
                }
                playEvent(1, currentLevel); //Показ диалога после битвы
            }
            // runShop also pays for the level just fought; its 0 ends the campaign, after the
            // shop's exit button or the finished game.
            int shopResult = runShop();
            if (shopResult == 0) {
                return;
            }
            advance();
            doShopFirst = false;
        }
    }

    /**
     * Yes/no screen: fire confirms and returns true for the left option, 0. Any direction key
     * swaps the selection, and the choice's underline is drawn straight on the buffer after the
     * layers.
     */
    private boolean showDialog(String text) {
        int selectedOption = 0;
        int[] lineWidths = {12, 18};
        int[][] linePositions = {{25, 69}, {86, 69}};
        int lineCount = 0;
        GameSprite dialogBackground = null;

        clearScreen();
        for (int i = 0; i<text.length(); i++) {
            if (text.charAt(i)=='|') {
                lineCount++;
            }
        }
        // Texts with 3 '|' separators keep the options at y 69, and each extra separator moves
        // them 9 pixels lower. Example: 5 separators put them at y 87.
        lineCount -= 3;
        linePositions[0][1] += lineCount * 9;
        linePositions[1][1] += lineCount * 9;

        try {
            dialogBackground = spriteLoader.load("portyanka");
        } catch (IOException e) {
            errorLog.report("!!! Can't load portyanka !!!");
        }

        textPanel.setPagedText(7, text);
        textPanel.font.setPosition(8, 41);

        mainSprites.append(textPanel.font.layer);
        mainSprites.append(dialogBackground.layer);
        mainSprites.paint(graphics, 0, 0);
        graphics.setColor(0xC40000);
        graphics.drawLine(linePositions[0][0], linePositions[0][1], linePositions[0][0] + lineWidths[0], linePositions[0][1]);

        repaintNow();
        for (;;) {
            keyNew = readKeys();

            if (keyState != keyNew) {
                keyState = keyNew;

                if ((keyState & 0x100) != 0) {
                    break;
                }
                // Keys other than fire and the four directions leave the selection unchanged.
                if (((keyState & keyRight) == 0) && ((keyState & keyUp) == 0) && ((keyState & keyLeft) == 0) && ((keyState & keyDown) == 0)) {
                    continue;
                }
                selectedOption = (selectedOption + 1) % 2;
                mainSprites.paint(graphics, 0, 0);
                graphics.setColor(0xC40000);
                graphics.drawLine(linePositions[selectedOption][0], linePositions[selectedOption][1], linePositions[selectedOption][0] + lineWidths[selectedOption], linePositions[selectedOption][1]);

                repaintNow();
            }
        }

        // The dialog background is held only in a local, so removing its layer is all the cleanup
        // it needs.
        mainSprites.remove(textPanel.font.layer);
        mainSprites.remove(dialogBackground.layer);
        if (selectedOption == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one dialog line in a style: 0, 1 and 4 are plain captions at two positions, with 4
     * holding 2 s instead of waiting for fire; 2 shows the hero portrait on the left; 3 shows the
     * speaker on the right; 5 shows a flag frame with a speech text. The portraits and flag are
     * hidden first so only this line's image shows.
     */
    private void showCaption(int style, int index, String text) {
        flagSprite.layer.visible = false;
        fighterSprites[2].layer.visible = false;
        fighterSprites[3].layer.visible = false;

        if (style == 0) {
            showPopup(text, 14, 15, 16, 0, false);
        } else if (style == 1) {
            showPopup(text, 11, 15, 40, 0, false);
        } else if (style == 4) {
            showPopup(text, 11, 15, 40, 2000, false);
        } else if (style == 2 || style == 3) {
            if (style == 2) {
                fighterSprites[2].layer.setFrame(index);
                fighterSprites[2].layer.visible = true;
            } else {
                if (index == 0) {
                    fighterSprites[3].layer.setFrame(14);
                } else if (index == 1) {
                    fighterSprites[3].layer.setFrame(15);
                } else {
                    fighterSprites[3].layer.setFrame(index);
                }
                fighterSprites[3].layer.visible = true;
            }
            showPopup(text, 11, 15, 40, 0, false);
        } else if (style == 5) {
            flagSprite.layer.setFrame(index);
            flagSprite.layer.visible  = true;
            // Style 5 ignores text and shows speechTexts[index - 1]; advance passes index 1 or 2
            // through playEvent.
            showPopup(speechTexts[index - 1], 2, 8, 40, 0, false);
        }
    }

    /**
     * Prepares the two popup portraits, the flag and dialogSprite, which showPopup uses when
     * called without its own box. Each playEvent branch pairs this with unloadDialogSprites.
     */
    private void loadDialogSprites() {
        showProgress(0);
        try {
            fighterSprites[2] = SpriteLoader.createPortrait(portraits);
            showProgress(20);
            fighterSprites[3] = SpriteLoader.createPortrait(portraits);
            showProgress(40);
            flagSprite = spriteLoader.load("pirates_ships_weapon");
            showProgress(60);
            dialogSprite = spriteLoader.load("portyanka");
        } catch (IOException e) {
        }
        showProgress(80);
        fighterSprites[3].layer.setTransform(2);

        fighterSprites[2].setPosition(16, 13);
        fighterSprites[3].setPosition(90, 13);
        flagSprite.setPosition(38, 65);

        popupSprites.append(flagSprite.layer);
        popupSprites.append(fighterSprites[2].layer);
        popupSprites.append(fighterSprites[3].layer);

        showProgress(100);
    }

    private void unloadDialogSprites() {
        popupSprites.remove(flagSprite.layer);
        popupSprites.remove(fighterSprites[2].layer);
        popupSprites.remove(fighterSprites[3].layer);

        flagSprite = null;
        fighterSprites[2] = null;
        fighterSprites[3] = null;
        dialogSprite = null;
    }

    /**
     * Shows a scripted dialog: 0 before and 1 after the fight at currentLevel, 2 the map event
     * fightNumber, 3 one speech on the map, 4 a training message. Types 0 and 1 read currentLevel
     * rather than fightNumber, and nothing is loaded or shown when the event has no lines.
     */
    private void playEvent(int eventType, int fightNumber) {
        if (eventType == 0) { //Показ диалога перед битвой
            if (preFightLineCount[currentLevel] > 0) {
                loadDialogSprites();
                //Звук
                if (musicOn) {
                    // Music: levels 27 and 28 get track 0, 29 and 31 track 4, then by opponent
                    // group: 2..4 track 2, 5..7 track 3, 8..10 track 4, heroes 0 and 1 track 1.
                    // Java division truncates toward zero, so (0 - 2) / 3 is 0; the >= 2 test
                    // keeps the heroes out of the first group.
                    if (currentLevel == 27 || currentLevel == 28) {
                        sound.play(0);
                    } else if (currentLevel == 29 || currentLevel == 31) {
                        sound.play(4);
                    } else if (fightTable[currentLevel][0] >= 2 && (fightTable[currentLevel][0]-2)/3 == 0) {
                        sound.play(2);
                    } else if ((fightTable[currentLevel][0]-2)/3 == 1) {
                        sound.play(3);
                    } else if ((fightTable[currentLevel][0]-2)/3 == 2) {
                        sound.play(4);
                    } else {
                        sound.play(1);
                    }
                }
                for (int i = 0; i < preFightLineCount[currentLevel]; i++) {
                    // Speakers 98 and 99 are plain captions, the hero's own number puts the hero
                    // portrait on the left, and any other number shows that fighter on the right.
                    if (preFightSpeaker[currentLevel][i]==98) {
                        showCaption(0, 0, preFightText[currentLevel][i]);
                    } else if (preFightSpeaker[currentLevel][i]==99) {
                        showCaption(1, 0, preFightText[currentLevel][i]);
                    } else if (preFightSpeaker[currentLevel][i]==campaignIndex) {
                        showCaption(2, campaignIndex, preFightText[currentLevel][i]);
                    } else {
                        showCaption(3, preFightSpeaker[currentLevel][i], preFightText[currentLevel][i]);
                    }
                }
                if (musicOn) {
                    this.sound.stop();
                }
                unloadDialogSprites();
            }
        } else if (eventType == 1) { //Показ диалога после битвы
            if (postFightLineCount[currentLevel] > 0) {
                loadDialogSprites();
                //Звук
                if (musicOn) {
                    if (currentLevel == 27 || currentLevel == 28) {
                        sound.play(0);
                    } else if (currentLevel == 29 || currentLevel == 31) {
                        sound.play(4);
                    } else if (fightTable[currentLevel][0] >= 2 && (fightTable[currentLevel][0]-2)/3 == 0) {
                        sound.play(2);
                    } else if ((fightTable[currentLevel][0]-2)/3 == 1) {
                        sound.play(3);
                    } else if ((fightTable[currentLevel][0]-2)/3 == 2) {
                        sound.play(4);
                    } else {
                        sound.play(1);
                    }
                }
                for (int i = 0; i < postFightLineCount[currentLevel]; i++) {
                    if (postFightSpeaker[currentLevel][i]==98) {
                        showCaption(0, 0, postFightText[currentLevel][i]);
                    } else if (postFightSpeaker[currentLevel][i]==99) {
                        showCaption(1, 0, postFightText[currentLevel][i]);
                    } else if (postFightSpeaker[currentLevel][i]==campaignIndex) {
                        showCaption(2, campaignIndex, postFightText[currentLevel][i]);
                    } else {
                        showCaption(3, postFightSpeaker[currentLevel][i], postFightText[currentLevel][i]);
                    }
                }
                if (musicOn) {
                    this.sound.stop();
                }
                unloadDialogSprites();
            }
        } else if (eventType == 2) { //Диалог при переходе по карте
            if (mapLineCount[fightNumber] > 0) {
                loadDialogSprites();
                //Звук
                if (musicOn) {
                    sound.play(0);
                }
                for (int i = 0; i < mapLineCount[fightNumber]; i++) {
                    if (mapSpeaker[fightNumber][i]==98) {
                        showCaption(0, 0, mapText[fightNumber][i]);
                    } else if (mapSpeaker[fightNumber][i]==99) {
                        showCaption(1, 0, mapText[fightNumber][i]);
                    } else if (mapSpeaker[fightNumber][i]==campaignIndex) {
                        showCaption(2, campaignIndex, mapText[fightNumber][i]);
                    } else {
                        showCaption(3, mapSpeaker[fightNumber][i], mapText[fightNumber][i]);
                    }
                }
                if (musicOn) {
                    this.sound.stop();
                }
                unloadDialogSprites();
            }
        } else if (eventType == 3) { // Реплика на карте
            loadDialogSprites();
            showCaption(5, fightNumber, "");
            unloadDialogSprites();

        } else if (eventType == 4) { // Обучение
            // Training: -1 before the first lesson, 7 after the last, and 0..6 at each lesson
            // start, where lessons after 0 first show dialogTexts[17]. Lesson n's intro is
            // dialogTexts[2n + 3]; runTraining's panel uses the next entry, 2n + 4.
            if (fightNumber == -1) {
                loadDialogSprites();
                showCaption(0, 0, dialogTexts[1]);
                unloadDialogSprites();
            } else if (fightNumber == 7) {
                loadDialogSprites();
                showCaption(0, 0, dialogTexts[2]);
                unloadDialogSprites();
            } else if (fightNumber >= 0 && fightNumber <= 6) {
                loadDialogSprites();
                if (fightNumber != 0) {
                    showCaption(4, 0, dialogTexts[17]);
                }
                showCaption(4, 0, dialogTexts[fightNumber * 2 + 3]);
                unloadDialogSprites();
            }
        }
    }

    // Награда и восстановление здоровья после пройденного боя
    private void finishLevel(boolean award) {
        // Level 26 ends the game with its reward and the finale. Island levels pay gold on the
        // last of their three levels and restore health after the other two; 27, 28, 29 and 31
        // both pay and restore. award is false on resume, so a reward already given is not paid
        // twice.
        System.gc();
        if (currentLevel == 26) {
            if (award) {
                awardGold();
            }
            showFinale();
            return;
        }
        if (currentLevel != 27 && currentLevel != 28 && currentLevel != 29 && currentLevel != 31) {
            if (currentLevel % 3 == 2) {
                if (award) {
                    awardGold();
                }
            } else {
                energy = maxEnergy;
            }
            return;
        }
        if (award) {
            awardGold();
        }
        energy = maxEnergy;
    }

    /**
     * Looks up the reward for currentLevel and campaign. A positive reward is added and announced,
     * 0 shows nothing, and a negative one takes all gold, which only level 27 in campaign 1 does.
     */
    private void awardGold() {
        int reward;
        if (campaignIndex == 0) {
            switch (currentLevel) {
                case 2:
                    reward = 200;
                    break;
                case 5:
                    reward = 240;
                    break;
                case 8:
                case 11:
                    reward = 300;
                    break;
                case 14:
                case 17:
                    reward = 400;
                    break;
                case 20:
                case 23:
                    reward = 500;
                    break;
                case 27:
                    reward = 100;
                    break;
                case 28:
                    reward = 400;
                    break;
                case 29:
                    reward = 100;
                    break;
                case 31:
                    // A pirate fight is started from the current node, which advance leaves
                    // unchanged, so leaving from node 5 or 6 pays 200 and any other node pays 350.
                    if (currentNode != 5 && currentNode != 6) {
                        reward = 350;
                    } else {
                        reward = 200;
                    }
                    break;
                default:
                    reward = 0;
                    break;
            }
        } else {
            switch (currentLevel) {
                case 2:
                    reward = 190;
                    break;
                case 5:
                    reward = 240;
                    break;
                case 8:
                case 11:
                    reward = 300;
                    break;
                case 14:
                case 17:
                    reward = 400;
                    break;
                case 20:
                case 23:
                    reward = 500;
                    break;
                case 27:
                    reward = -1;
                    break;
                case 28:
                    reward = 350;
                    break;
                case 29:
                    reward = 100;
                    break;
                case 31:
                    if (currentNode != 5 && currentNode != 6) {
                        reward = 350;
                    } else {
                        reward = 200;
                    }
                    break;
                default:
                    reward = 0;
                    break;
            }
        }
        // The popup is built from campaignTexts 0..2 with the amount placed after entry 1.
        if (reward == 0) {
            return;
        }
        if (reward > 0) {
            gold += reward;
            showPopup(campaignTexts[0] + "|" + campaignTexts[1] + reward + "|" + campaignTexts[2] + "|", 4, 5, 47, 0, true);
            return;
        }
        // Отрицательная награда забирает все монеты
        gold = 0;
        showPopup(campaignTexts[3], 5, 5, 51, 0, true);
    }

    /**
     * Moves to the next level after the shop. Inside an island it steps the level; at an island's
     * end it opens the next pair of nodes once both of the current pair are visited, plays their
     * map dialog and lets the player pick, possibly putting an interlude or a pirate fight first.
     */
    private void advance() {
        if (currentLevel == 29) {
            // From the opening fight, nodes 1 and 2 open and the route screen starts on slot 0,
            // node 1.
            nodeTargets[0] = 1;
            nodeTargets[1] = 2;
            nodeStates[1] = 1;
            nodeStates[2] = 1;
            moveDir = 0;
            playEvent(2, 0);
            chooseRoute();
            nodeStates[nodeTargets[moveDir]] = 2;
            currentNode = nodeTargets[moveDir];
            // Node n's first level is (n - 1) * 3: node 2 starts at level 3 and node 9 at 24.
            currentLevel = (currentNode - 1) * 3;
            // The chosen slot now holds the other node. Example: targets {1, 2}, picking slot 0
            // goes to node 1 and leaves {2, 2}, so the next choice offers node 2 only.
            nodeTargets[moveDir] = nodeTargets[(moveDir+1)%2];
        } else if (currentLevel == 27) {
            currentLevel = returnLevel;
        } else if (currentLevel == 28) {
            currentLevel = returnLevel;
        } else if (currentLevel % 3 == 0 || (currentLevel % 3 == 1 && currentLevel != 31)) {
            piratesFought = false;
            currentLevel++;
        } else {
            // A new pair opens only when both nodes of the current pair are visited; node 9 is
            // offered in both slots.
            if ((currentNode == 1 || currentNode == 2) && (nodeStates[1] == 2 && nodeStates[2] == 2)) {
                nodeTargets[0] = 3;
                nodeTargets[1] = 4;
                nodeStates[3] = 1;
                nodeStates[4] = 1;
            } else if ((currentNode == 3 || currentNode == 4) && (nodeStates[3] == 2 && nodeStates[4] == 2)) {
                nodeTargets[0] = 5;
                nodeTargets[1] = 6;
                nodeStates[5] = 1;
                nodeStates[6] = 1;
            } else if ((currentNode == 5 || currentNode == 6) && (nodeStates[5] == 2 && nodeStates[6] == 2)) {
                nodeTargets[0] = 7;
                nodeTargets[1] = 8;
                nodeStates[7] = 1;
                nodeStates[8] = 1;
            } else if ((currentNode == 7 || currentNode == 8) && (nodeStates[7] == 2 && nodeStates[8] == 2)) {
                nodeTargets[0] = 9;
                nodeTargets[1] = 9;
                nodeStates[9] = 1;
            }
            moveDir = 0;
            // The index is the other node of the current pair: node 1 gives (2 / 2 * 2) - 0 = 2
            // and node 2 gives (3 / 2 * 2) - 1 = 1. The pair's map event (currentNode + 1) / 2 is
            // 1 for nodes 1 and 2, 2 for 3 and 4, and so on; it plays once both are visited and
            // not right after a pirate fight.
            if (currentNode < 9 && nodeStates[((currentNode + 1) / 2 * 2) - ((currentNode + 1) % 2)] == 2 && !piratesFought) {
                playEvent(2, (currentNode + 1) / 2); //Диалог при переходе по карте
            }
            chooseRoute();

            // Битва с пиратами
            if (moveDir == -1) {
                // The node stays as it is, so after the pirate fight advance returns to the route
                // choice with piratesFought still set, which keeps the pirate option hidden.
                currentLevel = 31;
                piratesFought = true;
                return;
            }

            // Leaving node 2 plays interlude 27, and leaving the 5 and 6 pair once both are
            // visited plays 28; returnLevel keeps the chosen node's first level for after the
            // interlude.
            if (currentNode == 2) {
                currentLevel = 27;
                playEvent(3, 1);
                returnLevel = (nodeTargets[moveDir] - 1) * 3;
            } else if ((currentNode == 5 || currentNode == 6) && (nodeStates[5] == 2 && nodeStates[6] == 2)) {
                currentLevel = 28;
                playEvent(3, 2);
                returnLevel = (nodeTargets[moveDir] - 1) * 3;
            } else {
                currentLevel = (nodeTargets[moveDir] - 1) * 3;
            }
            nodeStates[nodeTargets[moveDir]] = 2;
            currentNode = nodeTargets[moveDir];
            nodeTargets[moveDir] = nodeTargets[(moveDir+1)%2];
        }
    }

    /**
     * Scores the finished island (result 0) or the whole game at the end (result 1), adds the
     * score to totalScore and shows the breakdown. Each row is a label and a value right-aligned
     * to 19 characters.
     */
    private void showStats(int result) {
        String statLine = "";
        int mult1 = 1, mult2 = 1;

        // Multiplier mult1 / mult2 by difficulty and campaign; campaign 0 on difficulty 2 gets 1,
        // so no bonus.
        if (difficulty == 0) {
            if (campaignIndex == 0) {
                mult1 = 3; mult2 = 2;
            } else {
                mult1 = 2; mult2 = 1;
            }
        } else if (difficulty == 1) {
            if (campaignIndex == 0) {
                mult1 = 6; mult2 = 5;
            } else {
                mult1 = 17; mult2 = 10;
            }
        } else if (difficulty == 2) {
            if (campaignIndex == 0) {
                mult1 = 1; mult2 = 1;
            } else {
                mult1 = 7; mult2 = 5;
            }
        }

        //Подсчёт очков
        roundScore = 0;
        //Оставшееся здоровье
        roundScore += healthLeft * 5;
        //Нанесённый урон
        roundScore += damageDealt;
        //Двойные комбо
        roundScore += doubleCombos * 20;
        //Тройные комбо
        roundScore += tripleCombos * 50;
        //Четверные комбо
        roundScore += quadCombos * 80;
        //Бои без потерь здоровья
        roundScore += flawlessFights * 200;
        //Сколько монет осталось
        if (result == 1) {
            roundScore += gold * 3;
        }

        //Умножение на множитель сложности
        int multiplied = roundScore * mult1 / mult2;
        // Example: roundScore 300 on difficulty 1 in campaign 1 gives 300 * 17 / 10 = 510 and a
        // bonus of 210.
        int bonus = multiplied - roundScore;
        roundScore = multiplied;

        totalScore += roundScore;

        //ОЧКИ В ЭТОМ РАУНДЕ
        statLine += statLabels[0];
        statLine += "| |";

        //Оставшееся здоровье
        statLine += statLabels[1];
        int lengthNum = String.valueOf(healthLeft * 5).length();
        int lengthTxt = statLabels[1].length();
        // Example: a 10-character label and the value 250 get 19 - 13 = 6 spaces; a label and
        // value of 19 or more characters get none.
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(healthLeft * 5);
        statLine += "|";
        //Нанесённый урон
        statLine += statLabels[2];
        lengthNum = String.valueOf(damageDealt).length();
        lengthTxt = statLabels[2].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(damageDealt);
        statLine += "|";
        //Двойные комбо
        statLine += statLabels[3];
        lengthNum = String.valueOf(doubleCombos * 20).length();
        lengthTxt = statLabels[3].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(doubleCombos * 20);
        statLine += "|";
        //Тройные комбо
        statLine += statLabels[4];
        lengthNum = String.valueOf(tripleCombos * 50).length();
        lengthTxt = statLabels[4].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(tripleCombos * 50);
        statLine += "|";
        //Четверные комбо
        statLine += statLabels[5];
        lengthNum = String.valueOf(quadCombos * 80).length();
        lengthTxt = statLabels[5].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(quadCombos * 80);
        statLine += "|";
        //Бои без потерь здоровья
        statLine += statLabels[6];
        lengthNum = String.valueOf(flawlessFights * 200).length();
        lengthTxt = statLabels[6].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(flawlessFights * 200);
        statLine += "|";
        //Сколько монет осталось
        if (result == 1) {
            // Remaining gold counts three points each only in the final tally, and the round
            // result row is shown only for islands.
            statLine += statLabels[9];
            lengthNum = String.valueOf(gold * 3).length();
            lengthTxt = statLabels[9].length();
            for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
                statLine += " ";
            }
            statLine += String.valueOf(gold * 3);
            statLine += "|";
        }
        //Бонус за сложность
        statLine += statLabels[7];
        lengthNum = String.valueOf(bonus).length();
        lengthTxt = statLabels[7].length();
        for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
            statLine += " ";
        }
        statLine += String.valueOf(bonus);
        statLine += "|";
        //РЕЗУЛЬТАТ
        if (result != 1) {
            statLine += statLabels[10];
            lengthNum = String.valueOf(roundScore).length();
            lengthTxt = statLabels[10].length();
            for (int i = 0; i < 19-(lengthNum+lengthTxt); i++) {
                statLine += " ";
            }
            statLine += String.valueOf(roundScore);
            statLine += "|";
        }
        //ОБЩИЙ СЧЁТ
        statLine += " |" + statLabels[8];
        // Totals below 10000 get one leading space so they line up with 5-digit totals.
        if (totalScore < 10000) {
            statLine += " ";
        }
        statLine += String.valueOf(totalScore);
        statLine += "|";

        showPopup(statLine, 13, 5, 8, 0, true);
    }

    /**
     * Pays for the level just fought, then opens the shop on an island's last level (not 29) or
     * after pirates. Returns 0 to end the campaign, at the finished game or the right button, and
     * 1 to go on; on other levels it returns 1 at once.
     */
    private int runShop() {
        int menuState = 0;        // 0 = покупки, 1 = кнопки внизу
        int itemIndex = 0;        // 0 = здоровье, 1 = корабль
        int buttonIndex = 0;
        long oldTime = 0L;

        System.gc();

        // Награда за пройденный бой
        finishLevel(!fromSave);

        // Конец игры
        if (currentLevel == 26) {
            // This 0 is how runCampaign learns the game is over; showFinale already ran inside
            // finishLevel.
            return 0;
        }

        // Магазин открывается после последнего боя на острове и после пиратов
        if ((currentLevel % 3 == 2 && currentLevel != 29) || currentLevel == 31) {
            if (currentLevel != 31) {
                // Stats are shown and the game saved only on a fresh island finish. The total
                // counters keep the running combo totals across islands.
                if (!fromSave) {
                    totalDoubleCombos += doubleCombos;
                    totalTripleCombos += tripleCombos;
                    totalQuadCombos += quadCombos;
                    totalFlawlessFights += flawlessFights;
                    showStats(0);
                    resetFightCounters();
                    saveGame(); // Записываем сохранение
                }
            }

            // Cleared so later islands in this session are paid and saved normally.
            fromSave = false;
            shopText.font.layer.visible = true;

            try {
                // Create shop sprite
                shopSprite = spriteLoader.load("portyanka");

                // Rest of the sprites
                flagSprite = spriteLoader.load("pirates_ships_weapon");
                shipSprite = spriteLoader.load("pirates_ships_weapon");
                shipSprite.layer.setFrame(3);
                buttonSprite = spriteLoader.load("buttons");
            } catch (IOException e) {
                errorLog.report("!!! Can't load shop !!!");
            }

            flagSprite.setPosition(15, 47);
            shipSprite.setPosition(71, 47);
            buttonSprite.setPosition(15, 122);

            shopText.font.setPosition(8, 18);
            mainSprites.append(shopText.font.layer);

            mainSprites.append(flagSprite.layer);
            mainSprites.append(shipSprite.layer);
            mainSprites.append(buttonSprite.layer);

            mainSprites.append(shopSprite.layer);

            clearKeys();
            for (;;) {
                // Each pass runs at least 500 ms after the last and redraws even with no key, so
                // prices and icons follow each purchase.
                long currentTime = System.currentTimeMillis();
                if (currentTime < oldTime + 500) {
                    continue;
                }
                oldTime = currentTime;

                // Render current item's icons
                if (energy >= maxEnergy && maxEnergy >= upgradeLevel) {
                    if (upgradeLevel == 100)
                        flagSprite.layer.setFrame(1);
                    else if (upgradeLevel == 200)
                        flagSprite.layer.setFrame(2);
                    else if (upgradeLevel == 300)
                        flagSprite.layer.visible = false;
                } else {
                    flagSprite.layer.setFrame(0);
                }

                // The ship icon is hidden once hull is four times the base, the last tier.
                if (shipHull != shipStats[campaignIndex][0] * 4) {
                    shipSprite.layer.setFrame(3);
                } else {
                    shipSprite.layer.visible = false;
                }

                // Status block: gold, health as current and maximum, and hull, speed and cannons,
                // each after its fixed two-character prefix; extra spaces keep the columns steady
                // for short numbers.
                String statusLine = "      ";
                if (gold < 10) statusLine += " ";
                statusLine += '\u0409'; statusLine += '\u040a'; statusLine += String.valueOf(gold);
                statusLine += '\u0409'; statusLine += '\u040a';
                statusLine += "| |";
                if (energy < 100) statusLine += " ";
                statusLine += '\u0403'; statusLine += '\u0404'; statusLine += String.valueOf(energy) + "/" + String.valueOf(maxEnergy);
                if (maxEnergy < 100) {
                    statusLine += " ";
                }
                if (shipSpeed < 10) {
                    statusLine += " ";
                }
                statusLine += '\u0405'; statusLine += '\u0406'; statusLine += String.valueOf(shipHull); statusLine += "/"; statusLine += String.valueOf(shipSpeed); statusLine += "/"; statusLine += String.valueOf(shipCannons); statusLine += "| | | | | |";

                int price;
                int add;
                int upgrade;
                int hullAdd;
                int speedAdd;
                int cannonsAdd;
                int shipPrice;
                // Health costs 2, 3 or 5 gold per point at tier 100, 200 or above, for up to 10
                // points at a time. Example: 45 of 60 at tier 100 gives add 10 for 20 gold. Full
                // health below the cap raises the maximum instead, full health at the cap offers
                // the next tier for 150 or 300 gold, and at tier 300 nothing is offered.
                if (energy < maxEnergy) {
                    add = maxEnergy - energy;
                    if (add > 10) add = 10;
                    else if ((upgradeLevel - energy) >= 10) add = 10;
                    if (upgradeLevel == 100) {
                        price = 2*add;
                    } else if (upgradeLevel == 200) {
                        price = 3*add;
                    } else {
                        price = 5*add;
                    }
                    upgrade = 0;
                } else if (maxEnergy < upgradeLevel) {
                    add = upgradeLevel - maxEnergy;
                    if (add > 10) add = 10;
                    if (upgradeLevel == 100) {
                        price = 2*add;
                    } else if (upgradeLevel == 200) {
                        price = 3*add;
                    } else {
                        price = 5*add;
                    }
                    upgrade = 0;
                } else if (upgradeLevel == 100) {
                    add = 100;
                    price = 150;
                    upgrade = 1;
                } else if (upgradeLevel == 200) {
                    add = 100;
                    price = 300;
                    upgrade = 1;
                } else {
                    add = 0;
                    price = 0;
                    upgrade = 1;
                }

                // Each ship upgrade adds the base stats once more. Cost by tier: 200, then 450,
                // then 1100 or 1200 by campaign.
                if (shipHull == shipStats[campaignIndex][0]) {
                    // Example for campaign 0 with base 3/8/5: hull 3 buys +3/+8/+5 for 200 gold,
                    // giving 6/16/10, and the next step costs 450.
                    hullAdd = shipStats[campaignIndex][0];
                    speedAdd = shipStats[campaignIndex][1];
                    cannonsAdd = shipStats[campaignIndex][2];
                    shipPrice = 200;
                } else if (shipHull == shipStats[campaignIndex][0]*2) {
                    hullAdd = shipStats[campaignIndex][0];
                    speedAdd = shipStats[campaignIndex][1];
                    cannonsAdd = shipStats[campaignIndex][2];
                    shipPrice = 450;
                } else if (shipHull == shipStats[campaignIndex][0]*3){
                    hullAdd = shipStats[campaignIndex][0];
                    speedAdd = shipStats[campaignIndex][1];
                    cannonsAdd = shipStats[campaignIndex][2];
                    if (campaignIndex == 0)
                        shipPrice = 1100;
                    else
                        shipPrice = 1200;
                } else {
                    hullAdd = 0;
                    speedAdd = 0;
                    cannonsAdd = 0;
                    shipPrice = 0;
                }

                // Update status line with current status of values
                statusLine += " ";
                if (add < 100) {
                    statusLine += " ";
                }
                if (add == 0)
                    statusLine += "  ---";
                else {
                    statusLine += "+"; if (upgrade != 0) {statusLine += '\u0407'; statusLine += '\u0408';} else {statusLine += '\u0403'; statusLine += '\u0404'; } statusLine += String.valueOf(add);
                }
                if (add < 10) {
                    statusLine += " ";
                }
                statusLine += "   ";
                if (hullAdd == 0)
                    statusLine += "  ---";
                else {
                    statusLine += "+\u0405\u0406"; statusLine += String.valueOf(hullAdd); statusLine += "/"; statusLine += String.valueOf(speedAdd); statusLine += "/"; statusLine += String.valueOf(cannonsAdd);
                }
                statusLine += "| |  ";
                if (price < 10) {
                    statusLine += " ";
                }
                if (price == 0)
                    statusLine += "---";
                else {
                    statusLine += '\u0409'; statusLine += '\u040a'; statusLine += String.valueOf(price);
                }
                if (price < 100) {
                    statusLine += " ";
                }
                statusLine += "     ";
                if (shipPrice == 0)
                    statusLine += " ---";
                else {
                    statusLine += '\u0409'; statusLine += '\u040a'; statusLine += String.valueOf(shipPrice);
                }
                statusLine += "|";
                shopText.setPagedText(16, statusLine);
                mainSprites.paint(graphics, 0, 0);

                //Цвет для линий
                graphics.setColor(0x615137);
                // Grid lines between the shop rows and the centre divider at x 64 are drawn on the
                // buffer after the layers, so they are redrawn every pass.
                graphics.drawLine(7, 30, 120, 30);
                graphics.drawLine(7, 46, 120, 46);
                graphics.drawLine(7, 78, 120, 78);
                graphics.drawLine(7, 94, 120, 94);
                graphics.drawLine(7, 110, 120, 110);
                graphics.drawLine(64, 30, 64, 110);

                graphics.setColor(0xFFFFFF);
                // The highlight is a rectangle from cursorX and cursorY on an item, or a double
                // underline under the left or right button.
                if (menuState == 0) {
                    graphics.drawRect(cursorX[itemIndex][0], cursorY[itemIndex][0], cursorX[itemIndex][1]-cursorX[itemIndex][0], cursorY[itemIndex][1]-cursorY[itemIndex][0]);
                } else {
                    if (buttonIndex == 0) {
                        graphics.drawLine(15, 131, 48, 131);
                        graphics.drawLine(15, 132, 48, 132);
                    } else {
                        graphics.drawLine(79, 131, 112, 131);
                        graphics.drawLine(79, 132, 112, 132);
                    }
                }
                repaintNow();

                keyNew = readKeys();

                if (keyState != keyNew) {
                    keyState = keyNew;

                    if ((keyState & 0x100) != 0) {
                        if (menuState == 0) { // покупка
                            if (itemIndex == 0) { // покупка здоровья
                                // Buying a tier raises upgradeLevel by 100 without touching
                                // health. Other health purchases add to energy and lift maxEnergy
                                // to match when they pass it. With too little gold nothing is
                                // bought.
                                if (energy >= maxEnergy && maxEnergy >= upgradeLevel) {
                                    if ((upgradeLevel == 100 || upgradeLevel == 200) && gold >= price) {
                                        gold -= price;
                                        upgradeLevel += add;
                                    }
                                } else {
                                    if (gold >= price) {
                                        gold -= price;
                                        energy += add;
                                    }
                                    if (maxEnergy < energy) {
                                        maxEnergy = energy;
                                    }
                                }
                            } else {
                                // At the last ship tier shipPrice and the additions are all 0, so
                                // this purchase changes nothing.
                                if (gold >= shipPrice) {
                                    gold -= shipPrice;
                                    shipHull += hullAdd;
                                    shipSpeed += speedAdd;
                                    shipCannons += cannonsAdd;
                                }
                            }
                        } else if (menuState == 1) { // продолжить или выйти
                            int shopResult;
                            // The left button returns 1 to go on, the right one returns 0 to end
                            // the campaign; the shop layers are removed first either way.
                            if (buttonIndex == 0) {
                                shopResult = 1;
                            } else {
                                shopResult = 0;
                            }

                            mainSprites.remove(shopText.font.layer);
                            mainSprites.remove(flagSprite.layer);
                            mainSprites.remove(shipSprite.layer);
                            mainSprites.remove(buttonSprite.layer);
                            mainSprites.remove(shopSprite.layer);

                            flagSprite = null;
                            shipSprite = null;
                            buttonSprite = null;
                            shopSprite = null;
                            return shopResult;
                        }
                    } else if ((keyState & keyDown) != 0 || (keyState & keyUp) != 0) {
                        // Up or down switches between the items row and the buttons; left or right
                        // moves within the current row.
                        menuState = (menuState + 1) % 2;
                    } else if ((keyState & keyLeft) != 0 || (keyState & keyRight) != 0) {
                        if (menuState == 0) {
                            itemIndex = (itemIndex + 1) % 2;
                        } else if (menuState == 1) {
                            buttonIndex = (buttonIndex + 1) % 2;
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Plots a fixed 8x8 ring of 20 single pixels at (x, y), used for closed nodes where open and
     * visited nodes get filled circles.
     */
    private void drawNodeRing(int x, int y) {
        int[][] pattern = {{0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 1}, {1, 6}, {2, 0}, {2, 7}, {3, 0}, {3, 7}, {4, 0}, {4, 7}, {5, 0}, {5, 7}, {6, 1}, {6, 6}, {7, 2}, {7, 3}, {7, 4}, {7, 5}};
        for (int i = 0; i < pattern.length; i++) {
            graphics.fillRect(pattern[i][0] + x, pattern[i][1] + y, 1, 1);
        }
    }

    /**
     * Route picker on the map. moveDir is 0/1 for nodeTargets, or -1 for the pirate node 0,
     * offered only when canFightPirates allows. Fire confirms the choice and leaves moveDir for
     * advance to read.
     */
    private void chooseRoute() {
        long oldTime = 0;

        System.gc();

        // Create map sprite
        try {
            mapSprite = spriteLoader.load("map");
            mapFlagSprite = spriteLoader.load("flags");
        } catch (IOException e) {
            errorLog.report("!!! Can't load map !!!");
        }

        // The chosen destination's name comes from nodeNames indexed by node.
        textPanel.setText(1, nodeNames[nodeTargets[moveDir]]);

        textPanel.font.setPosition(8, 12);
        mapFlagSprite.layer.visible = true;

        mainSprites.append(textPanel.font.layer);
        mainSprites.append(mapSprite.layer);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        mainSprites.paint(graphics, 0, 0);

        //Рисуем от текущего узла к цели
        graphics.drawLine(mapX[currentNode] + 3, mapY[currentNode] + 3, mapX[nodeTargets[moveDir]] + 3, mapY[nodeTargets[moveDir]] + 3);

        // Node circles: outline ring for state 0, white disc for 1, black for 2; the current
        // choice is then filled red and its flag frame comes from mapIcons.
        for (int i = 1; i <= 9; i++) {
            if (nodeStates[i] == 0) {
                graphics.setColor(0x000000);
                drawNodeRing(mapX[i], mapY[i]);
            } else {
                if (nodeStates[i] == 1) {
                    graphics.setColor(0xFFFFFF);
                } else if (nodeStates[i] == 2) {
                    graphics.setColor(0x000000);
                }
                graphics.fillArc(mapX[i], mapY[i], 8, 8, 0, 360);
            }
        }
        graphics.setColor(0xFF0000);
        graphics.fillArc(mapX[nodeTargets[moveDir]], mapY[nodeTargets[moveDir]], 8, 8, 0, 360);
        mapFlagSprite.layer.setFrame(mapIcons[nodeTargets[moveDir]]);
        mapFlagSprite.setPosition(mapX[nodeTargets[moveDir]] + 1, mapY[nodeTargets[moveDir]] - 11);
        mapFlagSprite.layer.paint(graphics);

        repaintNow();

        clearKeys();
        for (;;) {
            long currentTime = System.currentTimeMillis();
            if (currentTime < oldTime + 500) {
                continue;
            }
            oldTime = currentTime;

            keyNew = readKeys();

            if (keyState != keyNew) {
                keyState = keyNew;

                if ((keyState & 0x100) != 0) {
                    break;
                }
                // Right or up cycles 0, 1, pirate, 0 and left or down cycles 1, 0, pirate, 1; the
                // pirate step is skipped when canFightPirates is false.
                if ((keyState & keyRight) != 0 || (keyState & keyUp) != 0) {
                    if (moveDir == -1) {
                        moveDir = 0;
                    } else if (moveDir == 0) {
                        moveDir = 1;
                    } else {
                        if (canFightPirates()) {
                            moveDir = -1;
                        } else {
                            moveDir = 0;
                        }
                    }
                } else if ((keyState & keyLeft) != 0 || (keyState & keyDown) != 0) {
                    if (moveDir == -1) {
                        moveDir = 1;
                    } else if (moveDir == 1) {
                        moveDir = 0;
                    } else {
                        if (canFightPirates()) {
                            moveDir = -1;
                        } else {
                            moveDir = 1;
                        }
                    }
                }

                if (moveDir == -1) {
                    textPanel.replaceText(nodeNames[0]);
                } else {
                    textPanel.replaceText(nodeNames[nodeTargets[moveDir]]);
                }

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                mainSprites.paint(graphics, 0, 0);

                //Рисуем от текущего узла к цели
                if (moveDir == -1) {
                    graphics.drawLine(mapX[currentNode] + 3, mapY[currentNode] + 3, mapX[0] + 3, mapY[0] + 3);
                } else {
                    graphics.drawLine(mapX[currentNode] + 3, mapY[currentNode] + 3, mapX[nodeTargets[moveDir]] + 3, mapY[nodeTargets[moveDir]] + 3);
                }
                for (int i = 1; i <= 9; i++) {
                    if (nodeStates[i] == 0) {
                        graphics.setColor(0x000000);
                        drawNodeRing(mapX[i], mapY[i]);
                    } else {
                        if (nodeStates[i] == 1) {
                            graphics.setColor(0xFFFFFF);
                        } else if (nodeStates[i] == 2) {
                            graphics.setColor(0x000000);
                        }
                        graphics.fillArc(mapX[i], mapY[i], 8, 8, 0, 360);
                    }
                }
                graphics.setColor(0xFF0000);
                if (moveDir == -1) {
                    // The pirate node is drawn yellow with flag frame 3, the same frame as
                    // mapIcons[0].
                    graphics.setColor(0xE0CC26);
                    graphics.fillArc(mapX[0], mapY[0], 8, 8, 0, 360);
                    mapFlagSprite.layer.setFrame(3);
                    mapFlagSprite.setPosition(mapX[0] + 1, mapY[0] - 11);
                    mapFlagSprite.layer.visible = true;
                } else {
                    graphics.fillArc(mapX[nodeTargets[moveDir]], mapY[nodeTargets[moveDir]], 8, 8, 0, 360);
                    mapFlagSprite.layer.setFrame(mapIcons[nodeTargets[moveDir]]);
                    mapFlagSprite.setPosition(mapX[nodeTargets[moveDir]] + 1, mapY[nodeTargets[moveDir]] - 11);
                    mapFlagSprite.layer.visible = true;
                }
                mapFlagSprite.layer.paint(graphics);

                repaintNow();
            }
        }
        mainSprites.remove(textPanel.font.layer);
        mainSprites.remove(mapSprite.layer);
        mapFlagSprite = null;
        mapSprite = null;
    }

    // Можно ли выбрать бой с пиратами
    private boolean canFightPirates() {

        if (piratesFought) {
            return false;
        }

        // Offered only from nodes 3..8, with under 800 gold and health below 3/5 of the maximum.
        // Example: with maxEnergy 100, energy 59 qualifies and 60 does not.
        if (currentNode < 3 || currentNode > 8) {
            return false;
        }

        if (gold >= 800) {
            return false;
        }

        if (energy >= (maxEnergy * 3 / 5)) {
            return false;
        }

        return true;
    }

    /**
     * Name entry on a grid of 32 letters, 8 per row, plus a done cell at index 32. Fire adds the
     * cell's letter, up to 7; fire on done returns the name padded with spaces to 7 characters,
     * the width of a high-score name.
     */
    private String enterName() {
        String name = "";
        int symbolIndex = 0;
        int filledChars = 0;
        long oldTime = 0;

        try {
            backgroundSprite = spriteLoader.load("portyanka");
        } catch (IOException e) {
            errorLog.report("!!! Can't load portyanka !!!");
        }

        popupText.setPagedText(13, menuTexts[4]);
        popupText.font.setPosition(8, 20);
        popupText.font.layer.visible = true;
        textPanel.setPagedText(1, " "+name+"|");
        textPanel.font.setPosition(38, 34);
        textPanel.font.layer.visible = true;

        popupSprites.append(popupText.font.layer);
        popupSprites.append(textPanel.font.layer);

        popupSprites.append(backgroundSprite.layer);

        clearKeys();
        for (;;) {
            long currentTime = System.currentTimeMillis();
            if (currentTime < oldTime + 500) {
                continue;
            }
            oldTime = currentTime;

            textPanel.setPagedText(1, " "+name+"|");
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            popupSprites.paint(graphics, 0, 0);

            graphics.setColor(0x9E9E9E);
            // Cell i is drawn at column i % 8 and row i / 8: cell 10 is framed at x 40, y 62.
            if (symbolIndex == 32) {
                graphics.drawRect(45, 116, 38, 15);
            } else {
                graphics.drawRect(16 + (symbolIndex%8) * 12, 44 + (symbolIndex/8) * 18, 13, 15);
            }

            repaintNow();

            keyNew = readKeys();

            if (keyState != keyNew) {
                keyState = keyNew;

                if ((keyState & keyRight) != 0) {
                    if (symbolIndex != 32) {
                        // Left and right wrap within the row: right from cell 15 goes to 8, left
                        // from 8 goes to 15.
                        symbolIndex = (symbolIndex/8)*8 + ((symbolIndex%8)+1)%8;
                    }
                } else if ((keyState & keyLeft) != 0) {
                    if (symbolIndex != 32) {
                        symbolIndex = (symbolIndex/8)*8 + ((symbolIndex%8)+7)%8;
                    }
                } else if ((keyState & keyUp) != 0) {
                    // Up from the top row and down from the bottom row go to done; from done, up
                    // lands on cell 24 and down on cell 0.
                    if (symbolIndex == 32) {
                        symbolIndex = 24;
                    } else if (symbolIndex < 8) {
                        symbolIndex = 32;
                    } else {
                        symbolIndex -= 8;
                    }
                } else if ((keyState & keyDown) != 0) {
                    if (symbolIndex == 32) {
                        symbolIndex = 0;
                    } else if (symbolIndex >= 24) {
                        symbolIndex = 32;
                    } else {
                        symbolIndex += 8;
                    }
                } else if ((keyState & 0x100) != 0) {
                    if (symbolIndex == 32) {
                        break;
                    }

                    if (filledChars < 7) {
                        // Letter codes run consecutively from 1040, one per cell index; presses
                        // past 7 letters are ignored.
                        name += (char)(1040+symbolIndex);
                        filledChars++;
                    }
                }
            }
        }
        popupSprites.remove(popupText.font.layer);
        popupSprites.remove(textPanel.font.layer);
        popupSprites.remove(backgroundSprite.layer);
        backgroundSprite = null;

        // Padding to 7 keeps every high-score record exactly 12 characters.
        for (int i = name.length(); i < 7; i++) {
            name += " ";
        }
        return name;
    }

    /**
     * Victory animation: up to three sparks at random places, each growing for 7..11 frames, drawn
     * over black while the phrase layer blinks every second. Frames are 50 ms apart plus drawing
     * time, and any key ends it.
     */
    private void flickerSparks() {
        // Flickering sparks. Several sparks can be alive at once.
        int numSparks = 3;						// Number of possible sparks.
        int[] flickerTime = new int[numSparks];	// Time a spark lasts for.
        int[] flickerCount = new int[numSparks];	// Current age of the spark.
        int[] flickerX = new int[numSparks];		// Position of spark x.
        int[] flickerY = new int[numSparks];		// Position of spark y.
        int[] flickerColour = new int[numSparks];	// Colour of sparks.
        boolean[] alive = new boolean[numSparks];
        boolean flashed = true;

        // Clear array of existing sparks
        for (int i = 0; i < numSparks; i++) {
            alive[i] = false;
        }

        do {
            for (int i = 0; i < numSparks; i++) {
                if (!alive[i]) {
                    // A free slot gets a new spark half the time; spark centres stay 20 pixels
                    // from every edge.
                    if (randomInt(2) == 1) {
                        alive[i] = true;
                        flickerTime[i] = randomInt(5)+7;
                        flickerCount[i] = 1;
                        flickerX[i] = randomInt(screenWidth - 40) + 20;
                        flickerY[i] = randomInt(screenHeight - 40) + 20;
                        flickerColour[i] = randomInt(256)*256*256 + randomInt(256)*256 + randomInt(256);
                    }
                } else if (flickerCount[i] == flickerTime[i]) {
                    alive[i] = false;
                } else {
                    flickerCount[i]++;
                }
            }

            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < numSparks; i++) {
                if (alive[i]) {
                    graphics.setColor(flickerColour[i]);
                    // Points grow with the square of age: 7 at age 1, 28 at age 2, 175 at age 5.
                    int points = flickerCount[i]*flickerCount[i]*7;

                    // Plot random points inside a circle
                    for (int point = 0; point < points; point++) {
                        // Each point gets a random radius and a smaller offset, then the radius is
                        // cut to the first t where t² + level² reaches the radius squared, so the
                        // point lies on or just inside that circle. Example: radius 5 and level 3
                        // give t = 4, the point (4, 3) or (3, 4) with random signs.
                        int depth = randomInt(flickerCount[i]*4)+1;
                        int level = randomInt(depth);

                        for (int t = 0; t <= depth; t++) {
                            if (t*t+level*level >= depth*depth) {
                                depth = t;
                                break;
                            }
                        }
                        int ax = randomInt(2);
                        if (ax == 0) {
                            ax = -1;
                        }
                        int ay = randomInt(2);
                        if (ay == 0) {
                            ay = -1;
                        }
                        int x;
                        int y;
                        if (randomInt(2) == 0) {
                            x = flickerX[i] + (depth*ax);
                            y = flickerY[i] + (level*ay);
                        } else {
                            x = flickerX[i] + (level*ax);
                            y = flickerY[i] + (depth*ay);
                        }

                        // Points off the buffer are skipped.
                        if (x >= 0 && x < this.screenWidth && y >= 0 && y < this.screenHeight) {
                            graphics.fillRect(x, y, 1, 1);
                        }
                    }
                }
            }

            timeNow = System.currentTimeMillis();
            if (timeNow > lastFrame + 1000) {
                flashed = !flashed;

                lastFrame = timeNow;
            }
            // Shares lastFrame with the title blink, so the blink phase carries over from earlier
            // screens.
            phrasesSprite.layer.visible = flashed;
            mainSprites.paint(graphics, 0, 0);
            repaintNow();
            delay(50);
            keyState = readKeys();
            // Exit on any key
        } while (keyState == 0);
    }

    /**
     * Ends a campaign: plays the sparks screen, marks completion in record 1, shows the whole-game
     * stats, and puts totalScore into the 5-entry high-score table when it beats an entry, asking
     * for a name first.
     */
    private void showFinale() {
        byte[] buffer = new byte[128];
        int[] scorePool = new int[5];
        String digits;

        System.gc();

        // Show victory screen
        try {
            phrasesSprite = spriteLoader.load("phrases");
        } catch (IOException e) {
            errorLog.report("!!! Can't load phrase !!!");
        }

        phrasesSprite.setPosition(0, 60);
        phrasesSprite.layer.visible = true;
        phrasesSprite.layer.setFrame(3);
        mainSprites.append(phrasesSprite.layer);
        flickerSparks();
        mainSprites.remove(phrasesSprite.layer);

        // Mark game as completed
        store.readRecord(1, buffer);
        // Campaign 0 sets byte 1 to 1 only while it is 0, and campaign 1 sets it to 2, so
        // finishing campaign 0 again never lowers a 2.
        if (campaignIndex == 0) {
            if (buffer[1] == 0) {
                buffer[1] = 1;
            }
        } else {
            buffer[1] = 2;
        }
        store.writeRecord(1, buffer);

        showStats(1);

        // Load existing scores
        store.openRead(3);

        // Each record is 7 name characters then 5 score characters padded with leading spaces,
        // which trim removes before parsing.
        int k = 1;
        while (k <= 5) {
            // Skip the 7-char name
            for (int j = 0; j < 7; j++) {
                store.readChar();
            }

            digits = "";
            for (int j = 0; j < 5; j++) {
                digits += store.readChar();
            }
            scorePool[k-1] = Integer.parseInt(digits.trim());
            k++;
        }

        store.closeRead();

        // Check if current score qualifies to HI score
        int pos = 5;
        // pos ends as the slot the new score takes; ties keep the older entry above. Example:
        // scores 900, 700, 500, 300, 100 and a total of 600 give pos 2, the third place; a total
        // of 100 or less gives 5, no entry.
        while (pos > 0 && scorePool[pos-1] < totalScore) {
            pos--;
        }

        if (pos < 5) {

            // User gets to write his name
            String username = enterName();

            String records = "";

            // Each record is 12 chars: 7 for the name and 5 for the score
            store.openRead(3);

            // The rebuilt table copies the 12 * pos characters before the new entry, then the
            // entry with its score right-aligned to 5 characters, then reads on up to character
            // 48, which drops the old last entry, for 60 characters in all.
            for (int j = 0; j < 12*pos; j++) {
                records += store.readChar();
            }

            records += username;

            String score = Integer.toString(totalScore);
            for (int j = score.length(); j < 5; j++) {
                records += " ";
            }
            records += score;

            for (int j = 12*pos; j < 12*(5-1); j++) {
                records += store.readChar();
            }
            // Finished collecting, close store
            store.closeRead();

            store.beginWrite();
            for (int j = 0; j < 60 ; j++) {
                store.writeChar(records.charAt(j));
            }

            store.saveTo(3);
            store.finishWrite();
        }
        showHighScores();
    }

    /**
     * Blocks until no key is down, so a key held from the last screen is not read as a new press.
     * keyState starts at 1 to force at least one read, and while paused it spins without reading.
     */
    private void clearKeys() {
        keyState = 1;
        while (keyState != 0) {
            if (paused) continue;
            keyState = readKeys();
        }
    }

    /**
     * Spins until pollKeys leaves a non-zero keyState; a value already set before the call ends it
     * at once.
     */
    private void waitKeyPress() {
        while (true) {
            pollKeys();
            if (keyState != 0) break;
        }
    }

    /**
     * Pause menu drawn over the frozen fight in dialogRect: option 0 resumes and returns true, 1
     * toggles effects, 2 quits and returns false. Only the box area is sent to the screen.
     */
    private boolean runPauseBox() {
        int optionIndex = 0;

        clearKeys();

        graphics.setColor(0xE9E0C0);
        graphics.fillRect(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0], dialogRect[1][1] - dialogRect[0][1]);
        graphics.setColor(0xC40000);
        graphics.drawRect(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0] - 1, dialogRect[1][1] - dialogRect[0][1] - 1);

        popupText.font.setPosition(25, 57);
        popupText.font.layer.visible = true;

        String line; // Создаем готовую строку и сразу выводим на экран
        line = menuTexts[5];
        line += ">" + menuTexts[6];
        if (effectsOn) {
            line += " " + menuTexts[7];
        } else {
            line += " " + menuTexts[8];
        }
        line += " " + menuTexts[9];
        popupText.setPagedText(5, line);
        popupText.font.layer.paint(graphics);
        repaintArea(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0], dialogRect[1][1] - dialogRect[0][1]);

        for (;;) {
            keyState = readKeys();

            // Pressed no key...
            if (keyState == 0) {
                continue;
            }

            // Pressed up
            if ((keyState & keyUp) != 0) {
                optionIndex = (optionIndex + 2) % 3; // 0 -> 2, 1 -> 0, 2 -> 1
            } else if ((keyState & keyDown) != 0) { // Pressed down
                optionIndex = (optionIndex + 1) % 3; // 0 -> 1, 1 -> 2, 2 -> 0
            } else if ((keyState & 0x100) != 0) { // Fire
                if (optionIndex == 0 || optionIndex == 2) {
                    waitKeyPress();
                    clearKeys();
                    if (optionIndex == 0) {
                        return true;
                    }
                    return false;
                }
                effectsOn = !effectsOn;
            }

            // The line is rebuilt with '>' in front of the selected option and a space in front of
            // the others.
            line = menuTexts[5];
            if (optionIndex == 0) {
                line += ">";
            } else {
                line += " ";
            }
            line += menuTexts[6];
            if (optionIndex == 1) {
                line += ">";
            } else {
                line += " ";
            }
            if (effectsOn) {
                line += menuTexts[7];
            } else {
                line += menuTexts[8];
            }
            if (optionIndex == 2) {
                line += ">";
            } else {
                line += " ";
            }
            line += menuTexts[9];
            popupText.setPagedText(5, line);
            graphics.setColor(0xE9E0C0);
            graphics.fillRect(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0], dialogRect[1][1] - dialogRect[0][1]);
            graphics.setColor(0xC40000);
            graphics.drawRect(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0] - 1, dialogRect[1][1] - dialogRect[0][1] - 1);
            popupText.font.layer.paint(graphics);
            repaintArea(dialogRect[0][0], dialogRect[0][1], dialogRect[1][0] - dialogRect[0][0], dialogRect[1][1] - dialogRect[0][1]);
            clearKeys();
        }
    }

    /**
     * Runs one fight to its end and returns 1 if the player won, 0 if they lost or quit. Each pass
     * polls keys every 100 ms and steps a frame every 300 ms.
     */
    private int runFight(int levelIndex) {
        boolean isCombat = false;

        // Only levels 0..29 and 31 add to the score counters; 30 is training.
        if ((levelIndex >= 0 && levelIndex < 30) || levelIndex == 31) {
            isCombat = true;
        }

        System.gc();

        clearKeys();
        clearScreen();
        debugLog("before createFight: ");

        // Prepare the fight
        loadFight(levelIndex);

        debugLog("after createFight: ");

        // Initialize timers
        lastTick = 0L;
        lastFrame = 0L;
        inPauseBox = false;

        for (;;) {
            // While the platform has paused the game nothing advances, but the end check below
            // still runs on each pass.
            if (!paused) {
                // Опрос клавиш
                nowMillis = System.currentTimeMillis();
                if (nowMillis >= lastTick + 100) {
                    pollKeys();
                    // With autoAdvance on, a keyInput press brings the enemy down to 1 health.
                    if (autoAdvance && (keyState & keyInput) != 0) {
                        rightFighter.health = 1;
                    }
                    // The pause key opens the box; choosing quit ends the loop with inPauseBox
                    // still true.
                    if ((keyState & keyPause) != 0) {
                        inPauseBox = true;
                        if (runPauseBox()) {
                            inPauseBox = false;
                        } else {
                            break;
                        }
                    }
                    lastTick = nowMillis;
                }

                // Шаг боя
                timeNow = System.currentTimeMillis();
                if (timeNow >= lastFrame + 300) {
                    if (effectPending) {
                        specialEffectSprite.layer.visible = true;
                        effectPending = false;
                    }
                    // endTurn runs every frame: moves and AI on phase 0, effect updates and
                    // drawing always. Hits resolve only on phase 1 and only while nobody is in
                    // state 22 or 23.
                    endTurn();
                    if (leftFighter.state != 22 &&
                        leftFighter.state != 23 &&
                        rightFighter.state != 22 &&
                        rightFighter.state != 23 &&
                        frameCounter % 3 == 1) {
                        resolveAttack();
                    } else if (frameCounter % 3 == 0) {
                        pendingSound = -1;
                    } else if (frameCounter % 3 == 2) {
                        if (effectsOn && pendingSound != -1) {
                            MusicPlayer.playTone(pendingSound);
                        }
                        // Бой на уровне 27 заканчивается, когда здоровье падает ниже 20
                        if (levelIndex == 27 && (campaignIndex == 0 && rightFighter.health < 20 || campaignIndex == 1 && (leftFighter.health < 20 || rightFighter.health < 20))) {
                            break;
                        }
                    }
                    // Power is updated for both fighters every frame, after this frame's hits.
                    applyLeftPower();
                    applyRightPower();
                    frameCounter++;
                    lastFrame = timeNow;
                }
            }
            // Check if someone has died
            if (leftFighter.state == 23 || rightFighter.state == 23) {
                break;
            }
        }

        boolean result = false;

        // Quitting from the pause box leaves inPauseBox true, so it is a loss even if the player is
        // alive.
        if (!inPauseBox && leftFighter.state != 23) {
            result = true;

            // Preserve energy for the next round
            energy = leftFighter.health;
            // A won real fight adds the kept health and the enemy's lost health, and counts as
            // flawless when the hero ends at full maxEnergy.
            if (isCombat) {
                healthLeft += energy;
                damageDealt += rightFighter.maxHealth - rightFighter.health;
                if (energy == maxEnergy) {
                    flawlessFights++;
                }
            }
        }
        afterFight(levelIndex);
        skipMenu = false;
        return result ? 1 : 0;
    }

    /**
     * Training on level 30: the hero gets 999 health and no damage, and seven lessons each need
     * four successes, with only the current lesson's keys read. Returns 0 only if the pause box
     * was quit, and 1 after the last lesson.
     */
    private int runTraining(int levelIndex) {
        int finished = 0;
        int successes = 0;
        String header = "    " + fighterTitles[0][0] + "   " + fighterTitles[8][0] + "|    " + "\u0403\u0404" + "999   999" + "\u0403\u0404" + "| |";

        System.gc();
        trainingIndex = 0;

        clearKeys();
        clearScreen();
        debugLog("before createFight: ");

        // Prepare the fight
        loadFight(levelIndex);
        leftFighter.maxHealth = 999;
        leftFighter.health = 999;
        leftFighter.attackChance = 1;
        leftFighter.damage1 = 0;
        leftFighter.damage2 = 0;
        leftFighter.damage3 = 0;

        debugLog("after createFight: ");
        // Initialize timers
        lastTick = 0L;
        lastFrame = 0L;
        inPauseBox = false;
        // The panel shows the fixed header plus dialogTexts[2n + 4] for lesson n.
        textPanel.setPagedText(5, header + dialogTexts[trainingIndex*2+4]);

        for (;;) {
            // inPauseBox is never set true in this loop, so the pause box is never opened here.
            if (inPauseBox) {
                if (runPauseBox()) {
                    inPauseBox = false;
                } else {
                    break;
                }
            }

            // Опрос только нужных в уроке клавиш
            nowMillis = System.currentTimeMillis();
            if (nowMillis >= lastTick + 100) {
                pollKeyFor(trainingIndex);
                lastTick = nowMillis;
            }

            timeNow = System.currentTimeMillis();
            if (timeNow >= lastFrame + 300) {
                if (effectPending) {
                    specialEffectSprite.layer.visible = true;
                    effectPending = false;
                }
                // Phase 0 hides the last effect, lets the trainer play the lesson's move, and
                // applies the player's key.
                if (frameCounter % 3 == 0) {
                    specialEffectSprite.layer.visible = false;
                    rightFighter.playLesson(trainingIndex);
                    handleMove();
                }

                for (int k = 0; k < effectCount; k++) {
                    effects[k].update();
                }

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawHud(true);

                if (frameCounter % 3 == 1) {
                    resolveAttack();

                    // Success conditions per lesson: 0 forward step, 1 back step, 2..4 a plain
                    // attack (12, 13, 11) landing on the opponent, 5 an up-key move (state 4)
                    // against attack 12 in close range, 6 a down-key move (state 3) against attack
                    // 11 or 13 in close range.
                    if (trainingIndex == 0 && leftFighter.state == 1) {
                        successes++;
                    } else if (trainingIndex == 1 && leftFighter.state == 2) {
                        successes++;
                    } else if (trainingIndex == 2 && leftFighter.state == 12 && rightFighter.state == 21) {
                        successes++;
                    } else if (trainingIndex == 3 && leftFighter.state == 13 && rightFighter.state == 21) {
                        successes++;
                    } else if (trainingIndex == 4 && leftFighter.state == 11 && rightFighter.state == 21) {
                        successes++;
                    } else if (trainingIndex == 5 && leftFighter.state == 4 && rightFighter.state == 12 && inRangeClose()) {
                        successes++;
                    } else if (trainingIndex == 6 && leftFighter.state == 3 && (rightFighter.state == 11 || rightFighter.state == 13) && inRangeClose()) {
                        successes++;
                    }
                } else if (frameCounter % 3 == 0) {
                    pendingSound = -1;
                    // finished ends the loop at the next phase 0 after the fourth success of
                    // lesson 6.
                    if (finished != 0) {
                        break;
                    }
                } else if (frameCounter % 3 == 2) {
                    if (effectsOn && pendingSound != -1) {
                        MusicPlayer.playTone(pendingSound);
                    }
                    // Четыре удачных приёма - переходим к следующему уроку
                    if (successes == 4) {
                        if (trainingIndex == 6) {
                            finished = 1;
                        } else {
                            successes = 0;
                            trainingIndex++;
                            // The next lesson's intro plays before its text replaces the panel.
                            playEvent(4, trainingIndex);
                            textPanel.setPagedText(5, header + dialogTexts[trainingIndex*2+4]);
                        }
                    }
                }

                frameCounter++;
                lastFrame = timeNow;
            }
        }
        afterFight(levelIndex);
        if (inPauseBox) {
            return 0;
        }
        return 1;
    }

    /**
     * Reads the 5 records of record 3 and shows them numbered below the heading menuTexts[0], one
     * per line.
     */
    private void showHighScores() {
        char[] nameChars = new char[7];
        char[] scoreChars = new char[5];
        String name;
        String score;
        String output;

        output = menuTexts[0];

        // Read all hi score records
        store.openRead(3);

        for (int i = 1; i <= 5; i++) {
            for (int j = 0; j < 7; j++) {
                nameChars[j] = store.readChar();
            }
            name = String.valueOf(nameChars);
            for (int j = 0; j < 5; j++) {
                scoreChars[j] = store.readChar();
            }
            score = String.valueOf(scoreChars);
            output += " | " + i + ". " + name + "  " + score + "|";
        }
        // Finished collecting, close store
        store.closeRead();
        showPopup(output, 12, 7, 20, 0, true);
    }

    /**
     * Help scrolls in a text box 18 lines high at x 9, from the top of the screen.
     */
    private void showHelp() {
        showTextBox(menuTexts[11], 18, 9, 0);
    }

    /**
     * About is a plain popup that waits for fire.
     */
    private void showAbout() {
        showPopup(menuTexts[10], 14, 14, 13, 0, true);
    }

    /**
     * Scrolls text upward in a window height lines tall starting at y, 2 pixels every 100 ms, and
     * restarts at the bottom once the last line passes the top. Fire closes it, and other keys are
     * waited out. The text layer is inserted at index 0 so it paints above the background.
     */
    private void showTextBox(String text, int height, int x, int y) {
        int count;
        int flyOffset;
        // Scrolling starts on the window's last line: height 18 at y 0 gives 153.
        flyOffset = y + (height * 9) - 9;
        try {
            backgroundSprite = spriteLoader.load("portyanka");
        } catch (IOException e) {}
        count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                count++;
            }
        }
        popupSprites.append(backgroundSprite.layer);
        popupSprites.paint(graphics, 0, 0);
        repaintNow();

        popupText.setPagedText(count, text);
        popupText.font.setPosition(x, flyOffset);
        popupText.font.layer.visible = true;
        popupSprites.insert(popupText.font.layer, 0);
        popupSprites.paint(graphics, 0, 0);
        repaintArea(x, y, 108, height*9);

        clearKeys();
        lastTick = 0;
        nowMillis = 0;
        for (;;) {
            nowMillis = System.currentTimeMillis();
            if (nowMillis < lastTick + 100) {
                continue;
            }
            lastTick = nowMillis;

            popupText.font.setPosition(x, flyOffset);
            popupSprites.paint(graphics, 0, 0);
            repaintArea(x, y, 108, height*9);
            // Текст уезжает вверх, затем начинается сначала
            if (flyOffset + count*9 > y) {
                flyOffset -= 2;
            } else {
                flyOffset = y + (height * 9) - 9;
            }

            keyState = readKeys();

            if (keyState != 0) {
                if ((keyState & 0x100) != 0) {
                    break;
                }
                clearKeys();
            }
        }
        clearKeys();

        popupSprites.remove(popupText.font.layer);
        popupSprites.remove(backgroundSprite.layer);
        backgroundSprite = null;
        // Resets the drawing clip to the whole buffer before the next screen draws.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paged text over the dialog picture. With time <= 0 it waits for fire and scrolls with
     * up/down. Otherwise it holds for that many ms. If withBox is false, dialogSprite must already
     * be loaded, which loadDialogSprites does.
     */
    private void showPopup(String text, int height, int x, int y, int time, boolean withBox) {
        if (withBox) {
            // Create dialog sprite
            try {
                dialogSprite = spriteLoader.load("portyanka");
            } catch (IOException e) {}
        }

        popupText.setPagedText(height, text);
        popupText.font.setPosition(x, y);
        popupText.font.layer.visible = true;
        popupSprites.append(popupText.font.layer);
        popupSprites.append(dialogSprite.layer);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        popupSprites.paint(graphics, 0, 0);
        repaintNow();
        if (time <= 0) {
            clearKeys();
            for (;;) {
                keyState = readKeys();

                // Press no key
                if (keyState == 0) {
                    continue;
                }
                // Up and down scroll; each handled press redraws and waits 200 ms, so a held key
                // repeats at that rate.
                if ((keyState & keyUp) != 0) {
                    popupText.scrollUp();
                } else if ((keyState & keyDown) != 0) {
                    popupText.scrollDown();
                } else if ((keyState & 0x100) != 0) {
                    clearKeys();
                    break;
                } else {
                    continue;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                popupSprites.paint(graphics, 0, 0);
                repaintNow();
                delay(200);
            }
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            popupSprites.paint(graphics, 0, 0);
            repaintNow();
            delay(time);
        }

        popupSprites.remove(popupText.font.layer);
        popupSprites.remove(dialogSprite.layer);

        // Only a box loaded by this call is dropped; the dialogSprite from loadDialogSprites stays
        // for the rest of the event.
        if (withBox) {
            dialogSprite = null;
        }
    }

    /**
     * Asks whether to play the training (dialogTexts[0]); declining still starts the campaign.
     * Returns false only when training is quit from the pause box, which cancels the new game.
     */
    private boolean runPrologue() {
        int result = 0;

        if (!showDialog(dialogTexts[0])) {
            return true;
        }

        playEvent(4, -1);
        playEvent(4, 0);

        // Shows the training
        result = runTraining(30);
        if (result == 0) {
            return false;
        }

        playEvent(4, 7);
        return true;
    }

    /**
     * Busy-waits on the clock for the given time; keys pressed meanwhile are not read.
     */
    private void delay(int milliseconds) {
        long startTime = System.currentTimeMillis();
        long currentTime;
        while (true) {
            currentTime = System.currentTimeMillis();
            if (currentTime >= (startTime + milliseconds)) {
                break;
            }
            // Spin while waiting
        }
    }

    /**
     * Frame step for the fight. On phase 0 it hides last frame's effect and combo signs, runs the
     * enemy AI and the player's move while both fighters are up, sets the other fighter to 0 once
     * one is in state 22 or 23, and shows the combo sign for whoever is in state 14 or 15. Every
     * frame it then updates effects and redraws.
     */
    private void endTurn() {
        if (frameCounter % 3 == 0) {
            specialEffectSprite.layer.visible = false;
            comboSprite.layer.visible = false;
            comboDigitSprite.layer.visible = false;
            if (leftFighter.state != 22 && leftFighter.state != 23 && rightFighter.state != 22 && rightFighter.state != 23) {
                rightFighter.think();
                handleMove();
            } else if (leftFighter.state == 22 || leftFighter.state == 23) {
                rightFighter.state = 0;
            } else if (rightFighter.state == 22 || rightFighter.state == 23) {
                leftFighter.state = 0;
            }
            if (leftFighter.state == 14 || leftFighter.state == 15) {
                comboSprite.setPosition(3, 30);
                comboSprite.layer.visible = true;
                comboDigitSprite.setPosition(60, 30);
                comboDigitSprite.layer.visible = true;
                // Each chain is counted once at its highest step: step 2 adds a double, step 3
                // turns that double into a triple, and step 4 or more turns the triple into a
                // quad.
                if (leftFighter.comboStep == 2) {
                    comboDigitSprite.layer.setFrame(0);
                    doubleCombos++;
                } else if (leftFighter.comboStep == 3) {
                    comboDigitSprite.layer.setFrame(1);
                    doubleCombos--;
                    tripleCombos++;
                } else {
                    comboDigitSprite.layer.setFrame(2);
                    tripleCombos--;
                    quadCombos++;
                }
            } else if (rightFighter.state == 14 || rightFighter.state == 15) {
                comboSprite.setPosition(50, 30);
                comboSprite.layer.visible = true;
                comboDigitSprite.setPosition(107, 30);
                comboDigitSprite.layer.visible = true;
                if (rightFighter.comboStep == 2) {
                    comboDigitSprite.layer.setFrame(0);
                } else if (rightFighter.comboStep == 3) {
                    comboDigitSprite.layer.setFrame(1);
                } else {
                    comboDigitSprite.layer.setFrame(2);
                }
            }
        }

        // Update effect sprite, this call must be done BEFORE the ones below
        for (int k = 0; k < effectCount; k++) {
            effects[k].update();
        }

        drawFrame();
    }

    /**
     * Clears the buffer, then drawHud(false) clears it again and paints the fight HUD and layers.
     */
    private void drawFrame() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawHud(false);
    }

    /**
     * Updates keyState only when a known game key is down, so a press seen here stays for the next
     * 300 ms frame even if released meanwhile; handleMove clears it once used.
     */
    private void pollKeys() {
        int k = readKeys();
        // Filter unknown ones
        if ((k & (keyLeft | keyRight | keyDown | keyUp | keyAttackA | keyAttackB | keyAttackC | keyPause | keyInput)) != 0) {
            keyState = k;
        }
    }

    /**
     * Training version of pollKeys: keeps only the key the current lesson teaches, and in lessons
     * 2..4 takes B, then C, then A when several are down.
     */
    private void pollKeyFor(int trainingIndex) {
        int keys = readKeys();
        if (trainingIndex == 0) {
            if ((keys & keyRight) != 0) {
                keyState = keyRight;
            }
        } else if (trainingIndex == 1) {
            if ((keys & keyLeft) != 0) {
                keyState = keyLeft;
            }
        } else if (trainingIndex == 2 || trainingIndex == 3 || trainingIndex == 4) {
            if ((keys & keyAttackB) != 0) {
                keyState = keyAttackB;
            } else if ((keys & keyAttackC) != 0) {
                keyState = keyAttackC;
            } else if ((keys & keyAttackA) != 0) {
                keyState = keyAttackA;
            }
        } else if (trainingIndex == 5) {
            if ((keys & keyUp) != 0) {
                keyState = keyUp;
            }
        } else if (trainingIndex == 6) {
            if ((keys & keyDown) != 0) {
                keyState = keyDown;
            }
        }
    }

    /**
     * Turns the buffered key into the player's state for this frame and records it in the move
     * history. A combo in progress continues when the key matches its next entry; a new combo
     * starts when the enemy was just hit, canCombo allows it and the last and current moves match
     * a combo's first two entries. Otherwise arrows give 1 or 2, down 3, up 4, and A, B, C give
     * 11, 12, 13.
     */
    private void handleMove() {
        if (keyState != 0 && rightFighter.state != 22 && rightFighter.state != 23) {
            // Продолжение комбо
            if (leftFighter.state == 14 && leftFighter.comboStep < leftFighter.comboLengths[0]) {
                // combos[n][i] is 1, 2 or 3 for A, B or C; comboStep is the last entry played, so
                // the key must match entry comboStep + 1.
                if ((keyState & keyAttackA) != 0 && leftFighter.combos[0][leftFighter.comboStep+1] == 1
                        || (keyState & keyAttackB) != 0 && leftFighter.combos[0][leftFighter.comboStep+1] == 2
                        || (keyState & keyAttackC) != 0 && leftFighter.combos[0][leftFighter.comboStep+1] == 3) {
                    keyState = 0;

                    if (leftFighter.combos[0][leftFighter.comboStep+1] == 1) {
                        recordMove(1);
                    } else if (leftFighter.combos[0][leftFighter.comboStep+1] == 2) {
                        recordMove(2);
                    } else if (leftFighter.combos[0][leftFighter.comboStep+1] == 3) {
                        recordMove(3);
                    }
                    leftFighter.comboStep++;
                    return;
                }
            } else if (leftFighter.state == 15 &&
                    leftFighter.comboStep < leftFighter.comboLengths[1] &&
                    ((keyState & keyAttackA) != 0 && leftFighter.combos[1][leftFighter.comboStep+1] == 1
                            || (keyState & keyAttackB) != 0 && leftFighter.combos[1][leftFighter.comboStep+1] == 2
                            || (keyState & keyAttackC) != 0 && leftFighter.combos[1][leftFighter.comboStep+1] == 3)) {
                keyState = 0;

                if (leftFighter.combos[1][leftFighter.comboStep+1] == 1) {
                    recordMove(1);
                } else if (leftFighter.combos[1][leftFighter.comboStep+1] == 2) {
                    recordMove(2);
                } else if (leftFighter.combos[1][leftFighter.comboStep+1] == 3) {
                    recordMove(3);
                }
                leftFighter.comboStep++;
                return;
            }
            if ((keyState & keyRight) != 0) {
                keyState = 0;
                leftFighter.state = 0;
                // Forward and back moves happen only when canMoveForward or canMoveBack allows;
                // otherwise the state stays 0.
                if (leftFighter.canMoveForward()) {
                    leftFighter.state = 1;
                }
                recordMove(0);
                return;
            }
            if ((keyState & keyLeft) != 0) {
                keyState = 0;
                leftFighter.state = 0;
                if (leftFighter.canMoveBack()) {
                    leftFighter.state = 2;
                }
                recordMove(0);
                return;
            }
            if ((keyState & keyAttackA) != 0) {
                keyState = 0;
                // Example: combos[0] with A at entry 1 and B at entry 2, last move A, enemy just
                // hit: pressing B starts combo 0 at step 2 instead of a plain state 12.
                if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[0][1] == leftFighter.lastMove &&
                        leftFighter.combos[0][2] == 1) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[1][1] == leftFighter.lastMove &&
                        leftFighter.combos[1][2] == 1) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 11;
                }
                recordMove(1);
                return;
            }
            if ((keyState & keyAttackB) != 0) {
                keyState = 0;
                if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[0][1] == leftFighter.lastMove &&
                        leftFighter.combos[0][2] == 2) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[1][1] == leftFighter.lastMove &&
                        leftFighter.combos[1][2] == 2) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 12;
                }
                recordMove(2);
                return;
            }
            if ((keyState & keyAttackC) != 0) {
                keyState = 0;
                if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[0][1] == leftFighter.lastMove &&
                        leftFighter.combos[0][2] == 3) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canCombo() &&
                        leftFighter.combos[1][1] == leftFighter.lastMove &&
                        leftFighter.combos[1][2] == 3) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 13;
                }
                recordMove(3);
                return;
            }
            if ((keyState & keyDown) != 0) {
                keyState = 0;
                leftFighter.state = 3;
                recordMove(4);
                return;
            }
            if ((keyState & keyUp) != 0) {
                keyState = 0;
                leftFighter.state = 4;
                recordMove(5);
                return;
            }
            keyState = 0;
            leftFighter.state = 0;
            recordMove(0);
            return;
        }
        keyState = 0;
        leftFighter.state = 0;
        recordMove(0);
    }

    /**
     * Shifts the three-move history; codes are 0 for none or walking, 1..3 for A..C, 4 for down
     * and 5 for up.
     */
    private void recordMove(int m) {
        leftFighter.olderMove = leftFighter.previousMove;
        leftFighter.previousMove = leftFighter.lastMove;
        leftFighter.lastMove = m;
    }

    /**
     * Applies this frame's hits. Combo hits first, then the table of plain state pairs.
     * hurtLeftFighter hurts the left (player) fighter and hurtRightFighter the right fighter. A
     * clash plays an effect only. State 21 left by a hit sets wasHit, which the next move needs to
     * start a combo.
     */
    private void resolveAttack() {
        if (rightFighter.state == 22 ||
           rightFighter.state == 23 ||
           leftFighter.state == 22 ||
           leftFighter.state == 23) {
            return;
        }
        // Удары комбо
        if (rightFighter.state == 14) {
            if (inRangeClose()) {
                if (rightFighter.combos[0][rightFighter.comboStep] == 1) {
                    hurtLeftFighter(rightFighter.damage1);
                } else if (rightFighter.combos[0][rightFighter.comboStep] == 2) {
                    hurtLeftFighter(rightFighter.damage2);
                } else if (rightFighter.combos[0][rightFighter.comboStep] == 3) {
                    hurtLeftFighter(rightFighter.damage3);
                }
            }
        } else if (rightFighter.state == 15) {
            if (inRangeClose()) {
                if (rightFighter.combos[1][rightFighter.comboStep] == 1) {
                    hurtLeftFighter(rightFighter.damage1);
                } else if (rightFighter.combos[1][rightFighter.comboStep] == 2) {
                    hurtLeftFighter(rightFighter.damage2);
                } else if (rightFighter.combos[1][rightFighter.comboStep] == 3) {
                    hurtLeftFighter(rightFighter.damage3);
                }
            }
        } else if (leftFighter.state == 14) {
            if (inRangeClose()) {
                if (leftFighter.combos[0][leftFighter.comboStep] == 1) {
                    hurtRightFighter(leftFighter.damage1);
                } else if (leftFighter.combos[0][leftFighter.comboStep] == 2) {
                    hurtRightFighter(leftFighter.damage2);
                } else if (leftFighter.combos[0][leftFighter.comboStep] == 3) {
                    hurtRightFighter(leftFighter.damage3);
                }
            }
        } else if (leftFighter.state == 15) {
            if (inRangeClose()) {
                if (leftFighter.combos[1][leftFighter.comboStep] == 1) {
                    hurtRightFighter(leftFighter.damage1);
                } else if (leftFighter.combos[1][leftFighter.comboStep] == 2) {
                    hurtRightFighter(leftFighter.damage2);
                } else if (leftFighter.combos[1][leftFighter.comboStep] == 3) {
                    hurtRightFighter(leftFighter.damage3);
                }
            }
        }

        // Обычные удары
        if (leftFighter.state == 0 || leftFighter.state == 2 || leftFighter.state == 1) {
            if (rightFighter.state == 11) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage1);
                }
            } else if (rightFighter.state == 12) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage2);
                }
            } else if (rightFighter.state == 13) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage3);
                }
            }
        } else if (leftFighter.state == 3) {
            if (rightFighter.state == 11 || rightFighter.state == 13) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 12) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage2);
                }
            }
        } else if (leftFighter.state == 4) {
            if (rightFighter.state == 12) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 11) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage1);
                }
            } else if (rightFighter.state == 13) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage3);
                }
            }
        } else if (leftFighter.state == 11) {
            if (rightFighter.state == 11) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 12 || rightFighter.state == 4) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage1);
                }
            } else if (rightFighter.state == 13) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage3);
                }
            } else if (rightFighter.state == 3) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage1);
                }
            }
        } else if (leftFighter.state == 12) {
            if (rightFighter.state == 11) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage1);
                }
            } else if (rightFighter.state == 12) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 13 || rightFighter.state == 3) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage2);
                }
            } else if (rightFighter.state == 4) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage2);
                }
            }
        } else if (leftFighter.state == 13) {
            if (rightFighter.state == 11 || rightFighter.state == 4) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage3);
                }
            } else if (rightFighter.state == 12) {
                if (inRangeClose()) {
                    hurtLeftFighter(rightFighter.damage2);
                }
            } else if (rightFighter.state == 13) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 3) {
                if (inRangeClose()) {
                    showClashEffect();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (inRangeClose()) {
                    hurtRightFighter(leftFighter.damage3);
                }
            }
        }

        // The effect for a hit on the left replaces a clash position set earlier, and a hit on the
        // right replaces both.
        if (leftFighter.state == 21) {
            leftFighter.wasHit = true;
            showLeftEffect();
        } else {
            leftFighter.wasHit = false;
        }
        if (rightFighter.state == 21) {
            rightFighter.wasHit = true;
            showRightEffect();
            return;
        }
        rightFighter.wasHit = false;
    }

    /**
     * Queues tone 3 and effect frame 1 midway between the fighters, 7 pixels higher when either is
     * in state 4.
     */
    private void showClashEffect() {
        pendingSound = 3;
        specialEffectSprite.layer.setFrame(1);
        if (leftFighter.state != 4 && rightFighter.state != 4) {
            specialEffectSprite.setPosition((leftFighter.sprite.getX() + rightFighter.sprite.getX())/2 - 10, 97);
        } else {
            specialEffectSprite.setPosition((leftFighter.sprite.getX() + rightFighter.sprite.getX())/2 - 10, 90);
        }
        effectPending = true;
    }

    /**
     * Tone 2 for campaign 1's hero and 0 otherwise; effect frame 0 next to the left fighter.
     */
    private void showLeftEffect() {
        if (campaignIndex == 1) {
            pendingSound = 2;
        } else {
            pendingSound = 0;
        }
        specialEffectSprite.layer.setFrame(0);
        specialEffectSprite.setPosition(leftFighter.posX + 6, 97);
        effectPending = true;
    }

    /**
     * Tone 2 when the opponent is fighter 1 and 1 otherwise; effect frame 0 next to the right
     * fighter.
     */
    private void showRightEffect() {
        if (opponent == 1) {
            pendingSound = 2;
        } else {
            pendingSound = 1;
        }
        specialEffectSprite.layer.setFrame(0);
        specialEffectSprite.setPosition(rightFighter.posX + 30, 97);
        effectPending = true;
    }

    /**
     * True when the fighters' posX values are at most 33 apart; the hit checks in this class use
     * inRangeClose instead.
     */
    public final boolean inRange() {
        if (rightFighter.posX - leftFighter.posX <= 33) return true;
        return false;
    }

    private boolean inRangeClose() {
        if (rightFighter.posX - leftFighter.posX <= Fighter.CLOSE_RANGE) return true;
        return false;
    }

    /**
     * Puts the player in state 21 and scales combo damage by the attacker's step: 80% at step 2,
     * 60% at step 3, 40% + 1 after. Example: 10 damage becomes 8, 6, then 5. It also resets the
     * victim's comboTimer and comboReady.
     */
    private void hurtLeftFighter(int points) {
        leftFighter.state = 21;

        if (rightFighter.state == 14 || rightFighter.state == 15) {
            if (rightFighter.comboStep == 2) {
                points = points * 4 / 5;
            } else if (rightFighter.comboStep == 3) {
                points = points * 3 / 5;
            } else {
                points = points * 2 / 5 + 1;
            }
        }
        // Damage equal to the remaining health also knocks out: health 8 hit for 8 ends at 0 in
        // state 22.
        if (leftFighter.health <= points) {
            leftFighter.state = 22;
            leftFighter.health = 0;
        } else {
            leftFighter.health -= points;
        }
        leftFighter.comboTimer = 0;
        leftFighter.comboReady = false;
    }

    /**
     * Same as hurtLeftFighter with the roles swapped: the right fighter takes the damage, scaled
     * by the left fighter's combo step.
     */
    private void hurtRightFighter(int points) {
        rightFighter.state = 21;

        if (leftFighter.state == 14 || leftFighter.state == 15) {
            if (leftFighter.comboStep == 2) {
                points = points * 4 / 5;
            } else if (leftFighter.comboStep == 3) {
                points = points * 3 / 5;
            } else {
                points = points * 2 / 5 + 1;
            }
        }
        if (rightFighter.health <= points) {
            rightFighter.state = 22;
            rightFighter.health = 0;
        } else {
            rightFighter.health -= points;
        }
        rightFighter.comboTimer = 0;
        rightFighter.comboReady = false;
    }

    /**
     * Takes the 1600 combo cost once, when comboTimer is 1, and that frame gets no regeneration.
     * Otherwise powerRegen is added, capped at 10000, except in states 3, 4, 21, 22 and 23.
     * Example: power 9900 with regen 200 becomes 10000.
     */
    private void applyLeftPower() {
        // Combo costs power
        if (leftFighter.state == 14 || leftFighter.state == 15) {
            if (leftFighter.comboTimer == 1) {
                leftFighter.power -= 1600;
                return;
            }
        }

        // Regeneration
        if (leftFighter.state != 3 &&
                leftFighter.state != 4 &&
                leftFighter.state != 21 &&
                leftFighter.state != 22 &&
                leftFighter.state != 23) {
            if (leftFighter.power + leftFighter.powerRegen < 10000) {
                leftFighter.power += leftFighter.powerRegen;
            } else {
                leftFighter.power = 10000;
            }
        }
    }

    /**
     * Same rules as applyLeftPower for the right fighter.
     */
    private void applyRightPower() {
        // Combo costs power
        if (rightFighter.state == 14 || rightFighter.state == 15) {
            if (rightFighter.comboTimer == 1) {
                rightFighter.power -= 1600;
                return;
            }
        }

        // Regeneration
        if (rightFighter.state != 3 &&
                rightFighter.state != 4 &&
                rightFighter.state != 21 &&
                rightFighter.state != 22 &&
                rightFighter.state != 23) {
            if (rightFighter.power + rightFighter.powerRegen < 10000) {
                rightFighter.power += rightFighter.powerRegen;
            } else {
                rightFighter.power = 10000;
            }
        }
    }

    /**
     * Java's % keeps the sign of nextInt, so adding range and taking % again maps into 0..range-1.
     * Example: nextInt -7 with range 3: -7 % 3 = -1, plus 3 is 2, and 2 % 3 = 2.
     */
    public final int randomInt(int range) {
        return (random.nextInt()%range + range)%range;
    }

    /**
     * Same mapping with range 100, giving 0..99.
     */
    public final int randomPercent() {
        return (random.nextInt()%100 + 100)%100;
    }

    /**
     * Prints the label and free memory only in debug mode.
     */
    private void debugLog(String output) {
        if (debug) {
            System.out.print(output);
            System.out.println(Runtime.getRuntime().freeMemory());
        }
    }

    /**
     * Builds all long-lived resources: the fight table, screen size, sprite loader and loading
     * picture, layer lists, store, fonts, random source, music and texts. The error reporter comes
     * first so load failures can be reported, and loadTexts needs textReader and the fixed title
     * arrays in place.
     */
    public GameScreen() {
        fightTable = new int[][]{
            {2, 2, 0},{3, 3, 0},{4, 4, 0},{5, 2, 0},{6, 3, 0},{7, 5, 0},
            {2, 5, 1},{3, 6, 1},{4, 7, 1},{5, 5, 1},{6, 6, 1},{7, 8, 1},
            {8, 9, 0},{9, 10, 0},{10, 11, 0},{8, 11, 1},{9, 12, 1},{10, 12, 1},
            {8, 13, 2},{9, 14, 2},{10, 15, 2},{2, 13, 2},{3, 14, 2},{4, 16, 2},
            {8, 15, 3},{9, 16, 3},
            {1, 17, 0},
            {1, 8, 0},
            {5, 12, 2},
            {2, 1, 3},
            {8, 98, 2},
            {8, 99, 3}};

        textReader = new TextReader();
        sound = null;

        this.errorLog = new ErrorReporter(this);

        initConstants();

        setFullScreenMode(fullScreen);
        bufferWidth = 128;
        bufferHeight = 160;
        // All clears and full repaints use these copies of the 128x160 buffer size.
        screenWidth = bufferWidth;
        screenHeight = bufferHeight;

        if (debug) {
            System.out.print("before parseXML: ");
            System.out.println(Runtime.getRuntime().freeMemory());
        }

        // Parse bitmaps with error handling
        portraits = new PortraitData();
        spriteLoader = new SpriteLoader();
        spriteLoader.init();
        try {
            loadingSprite = spriteLoader.load("loading");
        } catch (IOException e) {
            errorLog.report("!!! Can't load loading !!!");
        }
        loadingSprite.setPosition(28, 56);

        if (debug) {
            System.out.print("after parseXML: ");
            System.out.println(Runtime.getRuntime().freeMemory());
        }

        // Create each game mode's layer list
        mainSprites = new LayerList();
        popupSprites = new LayerList();

        // Prepare the save store
        store = new SaveStore("CaptainBlood");

        // Load fonts with error handling
        shopText = new TextPanel();
        textPanel = new TextPanel();
        popupText = new TextPanel();
        try {
            // shopText uses font 6 and the other panels font 4; enterName shows popupText and
            // textPanel at once, so they are separate panels.
            shopText.font = spriteLoader.loadFont(6);
            textPanel.font = spriteLoader.loadFont(4);
            popupText.font = spriteLoader.loadFont(4);
        } catch (IOException e) {
            errorLog.report("!!! Can't load font !!!");
        }

        // Prepare a random number generator
        random = new Random();
        sound = new MusicPlayer();
        loadTexts();
        midlet = Main.instance;
    }
}
