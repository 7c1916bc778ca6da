package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The portrait sheet that every portrait shares: frames 0 and 1 the heroes, 2..10 the opponents by
 * fighter index, 14 and 15 the heroes as opponents.
 */
public final class PortraitData {
    public Image image;

    public PortraitData() {
        try {
            image = Image.createImage(SpriteLoader.PATH + "portraits.png");
        } catch (IOException e) {
            // Nothing can be shown without the portraits, so the failure is thrown unchecked and
            // the IOException itself is not kept.
            throw new RuntimeException("!!! Can't load portraits !!!");
        }
    }
}
