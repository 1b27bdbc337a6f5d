// Stands in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui): drawImage with the manipulations the game passes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Draws the whole image on the wrapped Graphics, within its clip. Rotations are counter-clockwise
    // and, in a sum with FLIP_HORIZONTAL (8192), the rotation comes first and the flip after it.
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 8282:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case 8372:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 8462:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            // Any other value, FLIP_VERTICAL (16384) included, draws unchanged here, unlike
            // Nokia's API, which applies it.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
