package unnamed;

/**
 * Something on the fight screen that changes every frame.
 */
public interface Effect {
    /**
     * Advances the effect by one frame.
     */
    void update();
}
