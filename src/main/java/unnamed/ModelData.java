/*
 * Each update call counts ticks against the current table entry's time and steps the frame, and
 * refreshRect copies that frame's rectangle into rectX..rectH. Drawing goes from the entry to a
 * frame, from the frame to its placed modules and from each module to a region of image. The
 * static tables must be loaded before init runs with anim 0 or more, because aframe reads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite drawn from the /anim.bin tables: modules (source rectangles), frames (lists of placed
// modules) and animations (lists of frame, time, offset). sprId selects the module/frame slot,
// animSetId the animation slot.
final class ModelData {
    static short[][] modules, frameStart, frameModules, frameRect, rects, animStart;
    static byte[][] afFrame, afTime, afOffset;
    static byte[][][] frameInfo;

    int sprId, animSetId;
    Image image;
    int x, y;
    int anim = -1;
    int frame, tick;
    /**
     * Stays true after the last frame ends, even when looping, until setAnimation clears it.
     */
    boolean finished;
    boolean loop;
    int rectX, rectY, rectW, rectH;

    ModelData(int sprId, int animSetId, int anim, Image image, boolean loop) {
        init(sprId, animSetId, anim, image, loop);
    }

    void init(int sprId, int animSetId, int anim, Image image, boolean loop) {
        this.sprId = sprId;
        this.animSetId = animSetId;
        this.image = image;
        this.loop = loop;
        x = 0;
        y = 0;
        rectX = rectY = rectW = rectH = 0;
        setAnimation(anim);
    }

    void setAnimation(int a) {
        anim = a;
        frame = 0;
        tick = 0;
        finished = false;
        refreshRect();
    }

    // Index of the current aframe in the animation tables, or -1. A frame past the end (anim
    // assigned directly) is clamped to the last aframe.
    private int aframe() {
        short[] s = anim < 0 ? null : animStart[animSetId];
        if (s == null || anim + 1 >= s.length || s[anim + 1] <= s[anim]) {
            return -1;
        }
        // With animStart {0, 3, 7}, anim 1 at frame 2 gives entry 5, and frame 9 is clamped to 6.
        return Math.min(s[anim] + frame, s[anim + 1] - 1);
    }

    void update() {
        int k = aframe();
        if (k < 0) {
            return;
        }
        int n = animStart[animSetId][anim + 1] - animStart[animSetId][anim];
        frame = k - animStart[animSetId][anim];
        // The time byte is read unsigned and 0 counts as 1; a time of 3 advances the frame on
        // every third call.
        if (++tick >= Math.max(1, afTime[animSetId][k] & 0xFF)) {
            tick = 0;
            // With 4 entries, frame 4 wraps to 0 when looping and otherwise stays at 3.
            if (++frame >= n) {
                finished = true;
                frame = loop ? 0 : n - 1;
            }
        }
        refreshRect();
    }

    private void refreshRect() {
        int k = aframe();
        if (k < 0 || frameRect[sprId] == null || rects[sprId] == null) {
            return;
        }
        short[] r = rects[sprId];
        // afFrame gives the frame and frameRect its start in rects, where x, y, w and h follow; if
        // the array is too short, the old values stay.
        int i = frameRect[sprId][afFrame[animSetId][k] & 0xFF];
        if (r.length >= i + 4) {
            rectX = r[i];
            rectY = r[i + 1];
            rectW = r[i + 2];
            rectH = r[i + 3];
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw(Graphics g, int camX, int camY) {
        int k = aframe();
        if (k >= 0) {
            byte[] off = afOffset[animSetId];
            draw(g, x - camX + off[2 * k], y - camY + off[2 * k + 1], afFrame[animSetId][k] & 0xFF);
        }
    }

    void draw(Graphics g, int x, int y, int frame) {
        short[] fs = frameStart[sprId];
        short[] fm = frameModules[sprId];
        if (image == null || fs == null || fm == null || modules[sprId] == null) {
            return;
        }
        // Each placed module is four shorts (module, x offset, y offset, transform), so frameStart
        // {0, 8} gives frame 0 two modules.
        for (int i = fs[frame]; i < fs[frame + 1]; i += 4) {
            drawTile(g, fm[i], x + fm[i + 1], y + fm[i + 2], fm[i + 3]);
        }
    }

    void drawTile(Graphics g, int module, int x, int y, int trans) {
        short[] md = modules[sprId];
        if (image == null || md == null) {
            return;
        }
        // There are four shorts per module (source x, y, width, height), so module 3 starts at 12.
        int m = 4 * module;
        GameCanvas.drawImage(image, md[m], md[m + 1], md[m + 2], md[m + 3], trans, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int tileWidth(int module) {
        return modules[sprId][4 * module + 2];
    }

    int tileHeight(int module) {
        return modules[sprId][4 * module + 3];
    }

    void dispose() {
        image = null;
    }
}
