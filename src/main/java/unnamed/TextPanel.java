/*
 * Splits text into lines, keeps them in lines, and copies a window of rows lines, starting at line
 * top, into the font's GlyphLayer. setText and replaceText split the text again and go back to the
 * first line; the scroll methods move the window by one line. font has to hold a GlyphLayer before
 * any call.
 */
package unnamed;

import java.util.Vector;

/**
 * Lays text into a font's glyph grid: '|' starts a new line and a longer line wraps at the grid
 * width. The grid shows rows lines of the text from line top on.
 */
public final class TextPanel {
    public GameSprite font;
    public Vector lines = new Vector();
    public int rows;
    public int top;

    public final void setText(int rows, String text) {
        setPagedText(rows, text);
    }

    public final void replaceText(String text) {
        setPagedText(rows, text);
    }

    public final void replaceLine(String text, int line) {
        grid().setRow(line, text);
    }

    public final void setPagedText(int rows, String text) {
        int columns = grid().columns;
        int start = 0;
        lines.removeAllElements();
        for (int i = 0; i <= text.length(); i++) {
            // A line ends at the end of the text, at '|', or at the grid width. With 10 columns,
            // "ab|" followed by 12 letters gives the lines "ab", ten letters, and two letters.
            if (i == text.length() || text.charAt(i) == '|' || i - start == columns) {
                lines.addElement(text.substring(start, i));
                // A '|' is skipped; after a wrap, the next line starts at the character that did
                // not fit.
                start = i < text.length() && text.charAt(i) == '|' ? i + 1 : i;
            }
        }
        this.rows = rows;
        top = 0;
        show();
    }

    public final void scrollUp() {
        if (top > 0) {
            top--;
            show();
        }
    }

    public final void scrollDown() {
        if (top + rows < lines.size()) {
            top++;
            show();
        }
    }

    public final void setCharStyle(int col, int row, int ch) {
        GlyphLayer grid = grid();
        grid.cells[row * grid.columns + col] = (char) ch;
    }

    private GlyphLayer grid() {
        return (GlyphLayer) font.layer;
    }

    private void show() {
        GlyphLayer grid = grid();
        grid.setRows(rows);
        for (int row = 0; row < rows && top + row < lines.size(); row++) {
            grid.setRow(row, (String) lines.elementAt(top + row));
        }
    }
}
