package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the manipulation
 * values that the game passes and the one drawing call it makes. DirectUtils hands out the
 * implementation.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image flipped and then turned counter-clockwise as manipulation says; the
     * anchor applies to the drawn result.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
