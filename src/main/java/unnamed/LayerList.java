/*
 * Keeps a scene's layers in a Vector and paints all of them at one offset, walking from the last
 * to the first so that earlier layers are drawn over later ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Layers in drawing order: index 0 is on top, the last appended at the bottom.
 */
public final class LayerList {
    public Vector layers = new Vector();

    public final void append(SpriteLayer layer) {
        layers.addElement(layer);
    }

    public final void insert(SpriteLayer layer, int index) {
        layers.insertElementAt(layer, index);
    }

    public final void remove(SpriteLayer layer) {
        layers.removeElement(layer);
    }

    public final void paint(Graphics g, int x, int y) {
        g.translate(x, y);
        for (int i = layers.size() - 1; i >= 0; i--) {
            ((SpriteLayer) layers.elementAt(i)).paint(g);
        }
        // Undoes the translation, so the caller's Graphics origin is unchanged after painting.
        g.translate(-x, -y);
    }
}
