// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws the whole image at x, y; FLIP_HORIZONTAL mirrors it left to right.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
