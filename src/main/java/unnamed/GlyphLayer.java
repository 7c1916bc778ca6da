package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font's layer: a grid of character cells, each drawn as a glyph of the font sheet. The sheet
 * holds ASCII 32..126, then the characters 1027..1071 (icons and capital letters).
 */
public final class GlyphLayer extends SpriteLayer {
    public int columns;
    public int rows;
    public char[] cells = new char[0];

    public GlyphLayer(Image image, int width, int height) {
        super(image, width, height);
        // The grid spans the 128-pixel buffer, so 8-pixel glyphs give 16 columns.
        columns = 128 / width;
    }

    public final void setRows(int rows) {
        this.rows = rows;
        // A new array every time, so any text already in the grid is dropped.
        cells = new char[columns * rows];
    }

    /**
     * Clears the row and writes text into it from the left, cut at the grid width.
     */
    public final void setRow(int row, String text) {
        for (int col = 0; col < columns; col++) {
            cells[row * columns + col] = col < text.length() ? text.charAt(col) : 0;
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            char c = cells[i];
            // Spaces, control characters and the 0 of an empty cell draw nothing.
            if (c > ' ') {
                // 'A' (65) becomes frame 33, and 1027 becomes frame 95, the first glyph after the
                // 95 ASCII ones.
                drawFrame(g, c < 128 ? c - 32 : c - 1027 + 95, x + i % columns * width, y + i / columns * height, 0);
            }
        }
    }
}
