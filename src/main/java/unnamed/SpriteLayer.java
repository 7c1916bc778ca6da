package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sheet of equal frames, read left to right and top to bottom. width and height are
 * the frame size.
 */
public class SpriteLayer extends ViewBounds {
    public boolean visible = true;
    public Image image;
    public int frame;
    public int transform;
    public int refX;
    public int refY;

    public SpriteLayer(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    /**
     * 0 or 2 (mirrored). The reference pixel stays where it is on the screen.
     */
    public final void setTransform(int transform) {
        // Example with width 32 and refX 10: mirroring moves x by 10 - 21 = -11. Pixel 10 of the
        // frame and mirrored pixel 21 then land on the same screen column.
        x += refOffset(this.transform) - refOffset(transform);
        this.transform = transform;
    }

    private int refOffset(int transform) {
        // Any transform other than 2 is treated as unmirrored.
        return transform == 2 ? width - 1 - refX : refX;
    }

    public final int getX() {
        return x;
    }

    public void paint(Graphics g) {
        if (visible) {
            drawFrame(g, frame, x, y, transform);
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        // The number of columns comes from the sheet width. With 4 columns, frame 7 is column 3 of
        // row 1.
        int columns = image.getWidth() / width;
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
