/*
 * Reads the frame-size table once into a static Hashtable keyed by sheet name, then builds layers
 * whose frame size comes from that table. init has to run before load, loadFont or createPortrait,
 * since each of them looks up its name there.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the sheets of res/ with the frame sizes of the sprite table sprites.iht: per sheet its
 * name, frame width and frame height, one a line.
 */
public final class SpriteLoader {
    public static final String PATH = "/ru/IceHill/Fighting/res/";
    public static Hashtable frameSizes = new Hashtable();

    public final void init() {
        TextReader reader = new TextReader();
        String name;
        reader.open(PATH + "sprites.iht");
        // Each entry takes three lines, name then width then height, read in that order; readKey
        // returns null at the end of the file, which ends the loop.
        while ((name = reader.readKey()) != null) {
            frameSizes.put(name, new int[] {reader.readInt(), reader.readInt()});
        }
        reader.close();
    }

    private static SpriteLayer createLayer(String name, Image image) {
        int[] size = (int[]) frameSizes.get(name);
        // size[0] is the frame width and size[1] the frame height, in the order init stored them.
        return new SpriteLayer(image, size[0], size[1]);
    }

    public final GameSprite load(String name) throws IOException {
        return new GameSprite(createLayer(name, Image.createImage(PATH + name + ".png")));
    }

    public final GameSprite loadFont(int font) throws IOException {
        // For example, font 1 loads font1.png and takes its size from the key font1; it gets a
        // GlyphLayer so text can be laid into its cells.
        String name = "font" + font;
        int[] size = (int[]) frameSizes.get(name);
        return new GameSprite(new GlyphLayer(Image.createImage(PATH + name + ".png"), size[0], size[1]));
    }

    public static GameSprite createPortrait(PortraitData portraits) {
        return new GameSprite(createLayer("portraits", portraits.image));
    }

    public final Fighter loadFighter(String name, boolean isLeft, GameScreen screen, int statsIndex) throws IOException {
        return new Fighter(load(name).layer, isLeft, screen, statsIndex, name);
    }
}
