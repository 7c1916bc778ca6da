/*
 * Keeps a 128x160 off-screen image that callers draw into through getBufferGraphics before calling
 * repaintArea or repaintNow. Those calls block until paint copies the buffer to the screen and
 * then wipes it white, so each frame starts blank. Key events are stored as one bit per game
 * action. readKeys returns the previous snapshot and then advances it to the current state, so
 * what it reports lags one call behind the key events.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BufferedCanvas extends Canvas {
    public BufferedCanvas() {
        buffer = Image.createImage(128, 160);
    }

    public Image buffer;

    public final Graphics getBufferGraphics()
    {
        return buffer.getGraphics();
    }

    private volatile int keys = 0;
    private volatile int prevKeys = 0;

    /**
     * Returns prevKeys and then copies keys into it. For example, after UP is pressed and then
     * released, the next call returns 2 and a later call returns 0.
     */
    public final int readKeys()
    {
        int r = prevKeys;
        prevKeys = keys;
        return r;
    }

    /**
     * Clearing the buffer after the copy means anything drawn before the next paint appears
     * exactly once.
     */
    public final void paint(Graphics g) 
    {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
        Graphics bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0x00FFFFFF);
        bufferGraphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Assigning rather than OR-ing keeps only one held key at a time. A code with no mapped game
     * action leaves keys unchanged.
     */
    public final void keyPressed(int keyCode) 
    { 
        // The soft key returns early, so prevKeys is not synced for it.
        if(keyCode == -7)
		{
			keys = 1<<13;//KEY_SOFT2
			return;
		}
		else
		{
			int gk = getGameAction(keyCode);
			
			switch(gk)
			{
			case Canvas.UP: keys = 1<<1; break;
			case Canvas.LEFT: keys = 1<<2; break;
			case Canvas.RIGHT: keys = 1<<5; break;
			case Canvas.DOWN: keys = 1<<6; break;
			
			case Canvas.FIRE: keys = 1<<8;break;
			case Canvas.GAME_A: keys = 1<<9;break;
			case Canvas.GAME_B: keys = 1<<10;break;
			case Canvas.GAME_C: keys = 1<<11;break;
			case Canvas.GAME_D: keys = 1<<12;break;
			}
		}
		
		// Setting prevKeys equal to keys means a press is not seen as new by readKeys
		// until the next call.
		prevKeys = keys;
    }
	
    public final void keyReleased(int keyCode) 
    { 
        
		if(keyCode == -7)
			keys &= ~(1<<13);//KEY_SOFT2
		else
		{
			// Snapshotting before clearing lets readKeys report the key once more. Testing the bit
			// before XOR means releasing a key that was already replaced does nothing: with
			// keys=32 (RIGHT), releasing LEFT keeps 32.
			int gk = getGameAction(keyCode);
			prevKeys = keys;
			switch(gk)
			{
			case Canvas.UP: if ((keys&(1<<1)) != 0) keys ^= 1<<1; break;
			case Canvas.LEFT: if ((keys&(1<<2)) != 0) keys ^= 1<<2; break;
			case Canvas.RIGHT: if ((keys&(1<<5)) != 0) keys ^= 1<<5; break;
			case Canvas.DOWN: if ((keys&(1<<6)) != 0) keys ^= 1<<6; break;
			
			case Canvas.FIRE: if ((keys&(1<<8)) != 0) keys ^= 1<<8;break;
			case Canvas.GAME_A: if ((keys&(1<<9)) != 0) keys ^= 1<<9;break;
			case Canvas.GAME_B: if ((keys&(1<<10)) != 0) keys ^= 1<<10;break;
			case Canvas.GAME_C: if ((keys&(1<<11)) != 0) keys ^= 1<<11;break;
			case Canvas.GAME_D: if ((keys&(1<<12)) != 0) keys ^= 1<<12;break;
			}
		}

    }

    /**
     * serviceRepaints waits for paint, so the buffer is already blank when this returns.
     */
    public final void repaintArea(int x, int y, int width, int height)
    {
		repaint(x, y, width, height);
        serviceRepaints();
    }

    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
}
