package unnamed;

/**
 * Position and size of something drawn on the screen.
 */
public class ViewBounds {
    /**
     * x and y are the top-left corner where a layer draws its frame.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
