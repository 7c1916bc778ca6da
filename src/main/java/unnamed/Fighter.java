package unnamed;

/**
 * One of the two fighters. GameScreen decides hits, damage and power; the fighter animates its
 * state, walks, and for the right side chooses its moves (think, playLesson).
 */
public final class Fighter implements Effect {
    /** Pixels walked per frame, and the closest the fighters' positions come. */
    public static final int STEP = 4;
    public static final int MIN_GAP = 16;
    /**
     * Frames spent falling (state 22) before lying down (state 23).
     */
    public static final int FALL_FRAMES = 3;
    /** The widest gap at which an attack lands (GameScreen's close range). */
    public static final int CLOSE_RANGE = 25;

    public GameScreen screen;
    public boolean isLeft;
    public SpriteLayer sprite;
    public FighterStats stats = new FighterStats();
    public int state;
    public int health;
    public int maxHealth;
    public int power;
    public int powerRegen;
    public int damage1;
    public int damage2;
    public int damage3;
    /** Chance in percent that the AI attacks when in range. */
    public int attackChance;
    public int posX;
    public int comboStep;
    public final int[] comboLengths = new int[2];
    public final int[][] combos = new int[2][5];
    public int lastMove;
    public int previousMove;
    public int olderMove;
    public boolean wasHit;
    public int comboTimer;
    public boolean comboReady = true;
    public int fallTimer;

    /**
     * Stats grow with statsIndex, so later opponents are stronger. The two combos follow from the
     * fighter's name, so each fighter always has the same ones.
     */
    public Fighter(SpriteLayer sprite, boolean isLeft, GameScreen screen, int statsIndex, String name) {
        this.sprite = sprite;
        this.isLeft = isLeft;
        this.screen = screen;
        stats.health = 40 + 10 * statsIndex;
        stats.damage1 = 3 + statsIndex / 2;
        stats.damage2 = 6 + statsIndex / 2;
        stats.damage3 = 4 + statsIndex / 2;
        maxHealth = stats.health;
        health = stats.health;
        damage1 = stats.damage1;
        damage2 = stats.damage2;
        damage3 = stats.damage3;
        powerRegen = 200 + 10 * statsIndex;
        attackChance = 20 + 2 * statsIndex;

        // Example with name "abc": seed 3 + 97 = 100, lengths 3 and 4, and combo 0 is 1, 3, 2. An
        // empty name throws here.
        int seed = name.length() + name.charAt(0);
        for (int c = 0; c < 2; c++) {
            // Lengths run 2..4 and steps use indices 1..length, so index 0 stays 0 and each row
            // needs 5 entries.
            comboLengths[c] = 2 + (seed + c) % 3;
            for (int i = 1; i <= comboLengths[c]; i++) {
                // Moves 1..3 are attacks A..C, shown as frames 5..7.
                combos[c][i] = 1 + (seed + i * (c + 2)) % 3;
            }
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        sprite.x = x;
        sprite.y = y;
    }

    public final void update() {
        // State 1 walks forward and 2 back; forward is +x for the left fighter and -x for the
        // right.
        if (state == 1 && canMoveForward()) {
            posX += isLeft ? STEP : -STEP;
        } else if (state == 2 && canMoveBack()) {
            posX += isLeft ? -STEP : STEP;
        }
        sprite.x = posX;

        // States 14 and 15 are combos 0 and 1.
        if (state == 14 || state == 15) {
            comboTimer++;
            // A combo begun again right after the last one counts from its first frame.
            if (comboStep == 2 && comboTimer > 3) {
                comboTimer = 1;
            }
        } else {
            comboTimer = 0;
        }
        // A fighter that was hit can start a combo again once it is out of the hit.
        if (state != 21) {
            comboReady = true;
        }
        if (state == 22) {
            fallTimer++;
            if (fallTimer >= FALL_FRAMES) {
                state = 23;
            }
        }

        // Frames: 0..4 stand, forward, back, low and high guard, 5..7 attacks A..C, 8 hit,
        // 9..10 falling, 11 down.
        if (state <= 4) {
            sprite.setFrame(state);
        } else if (state <= 13) {
            sprite.setFrame(state - 6);
        } else if (state <= 15) {
            sprite.setFrame(combos[state - 14][comboStep] + 4);
        } else if (state == 21) {
            sprite.setFrame(8);
        } else if (state == 22) {
            // fallTimer is 1 or 2 here, giving frames 9 and 10. At 3 the state is already 23.
            sprite.setFrame(8 + fallTimer);
        } else {
            sprite.setFrame(11);
        }
    }

    /**
     * The gap is shared by both fighters, so either one walking forward narrows the same distance.
     */
    private int gap() {
        return screen.rightFighter.posX - screen.leftFighter.posX;
    }

    public final boolean canMoveForward() {
        // With STEP 4 and MIN_GAP 16, a gap of 20 still allows a step and a gap of 19 does not.
        return gap() - STEP >= MIN_GAP;
    }

    public final boolean canMoveBack() {
        // The right fighter's limit subtracts its frame width so the sprite stays on screen.
        return isLeft ? posX - STEP >= 0 : posX + STEP <= screen.screenWidth - sprite.width;
    }

    public final boolean canCombo() {
        return power >= 1600 && comboReady;
    }

    /**
     * The right fighter's move for the next cycle: it goes on with its combo, starts one when its
     * last plain attack landed and a combo begins with that attack, walks in from afar, and near the
     * player attacks (stepping in first when the player is out of reach), guards, backs off or
     * closes in.
     */
    public final void think() {
        if ((state == 14 || state == 15) && comboStep < comboLengths[state - 14]) {
            comboStep++;
            return;
        }
        // State - 10 turns attack states 11..13 into moves 1..3. A combo starting with that move
        // continues at step 2, because the attack just made counts as step 1.
        if (state >= 11 && state <= 13 && screen.leftFighter.wasHit && canCombo()) {
            for (int c = 0; c < 2; c++) {
                if (combos[c][1] == state - 10) {
                    state = 14 + c;
                    comboStep = 2;
                    return;
                }
            }
        }
        // With attackChance 20, a roll below 20 attacks, 20..44 guards, 45..54 backs off if it
        // can, and any higher roll walks forward or stands.
        int chance = screen.randomPercent();
        if (!screen.inRange()) {
            state = chance < 80 && canMoveForward() ? 1 : 0;
        } else if (chance < attackChance) {
            state = gap() > CLOSE_RANGE ? 1 : 11 + screen.randomInt(3);
        } else if (chance < attackChance + 25) {
            // States 3 and 4 are the low and high guards.
            state = 3 + screen.randomInt(2);
        } else if (chance < attackChance + 35 && canMoveBack()) {
            state = 2;
        } else {
            state = canMoveForward() ? 1 : 0;
        }
    }

    /**
     * The training opponent: it stands still in lessons 0 and 1, and from lesson 2 on walks into
     * close range, where it stands (2..4), attacks high with B (5) or attacks with A or C (6).
     */
    public final void playLesson(int lesson) {
        if (lesson >= 2 && gap() > CLOSE_RANGE) {
            state = canMoveForward() ? 1 : 0;
        } else if (lesson == 5) {
            state = 12;
        } else if (lesson == 6) {
            // 11 or 13, attack A or C.
            state = 11 + 2 * screen.randomInt(2);
        } else {
            state = 0;
        }
    }
}
