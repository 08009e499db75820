package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
 * through MIDP 2.0's Graphics.drawRegion with the matching transform.
 */
public class DirectUtils {

    /** MIDP transforms by clockwise quarter turns, without and with a mirror first. */
    private static final int[] TURNED = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED_TURNED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
                int counterClockwise = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
                // A vertical flip is a mirror turned half round; the counter-clockwise turn comes
                // after the flips.
                int quarters = ((vertical ? 180 : 0) + 360 - counterClockwise) % 360 / 90;
                int transform = horizontal != vertical ? MIRRORED_TURNED[quarters] : TURNED[quarters];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor);
            }
        };
    }
}
