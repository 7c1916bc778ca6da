package unnamed;

/**
 * A loaded sheet and the layer that shows it.
 */
public final class GameSprite {
    public SpriteLayer layer;

    public GameSprite(SpriteLayer layer) {
        this.layer = layer;
    }

    /**
     * Only moves the layer; the frame and transform stay as they are.
     */
    public final void setPosition(int x, int y) {
        layer.x = x;
        layer.y = y;
    }
}
