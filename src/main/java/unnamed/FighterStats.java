package unnamed;

/**
 * A fighter's health and the damage of its attacks A, B and C.
 */
public final class FighterStats {
    /**
     * These are the base values from statsIndex. Fighter copies them into its own fields, which
     * can differ from them.
     */
    public int health;
    public int damage1;
    public int damage2;
    public int damage3;
}
