package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Makes a load failure visible: prints it and writes it on the top line of the screen.
 */
public final class ErrorReporter {
    public BufferedCanvas screen;

    public ErrorReporter(BufferedCanvas screen) {
        this.screen = screen;
    }

    public final void report(String message) {
        System.out.println(message);
        Graphics g = screen.getBufferGraphics();
        g.setColor(0xFF0000);
        g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Shows the message at once without waiting for a frame; the paint then clears the buffer.
        screen.repaintNow();
    }
}
