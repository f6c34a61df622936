/*
 * Loads one image and a frame table from a .tes resource. It keeps four rectangle values per frame
 * in one flat short array, with each frame's tick count beside it. draw shows the current
 * rectangle and counts ticks, so the animation steps through its frames once.
 */
package albezo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation whose frames are rectangles of one image. The .tes file holds a byte frame count,
 * then per frame short x, y, width, height and a byte count of the ticks the frame stays.
 */
public final class SpriteAnimation {
    int x;
    int y;
    boolean visible;
    private Image image;
    /**
     * Frame i's x, y, width and height sit at indexes 4*i to 4*i+3.
     */
    private short[] rects;
    private byte[] ticks;
    private int frame;
    private int tick;

    SpriteAnimation(String tes, String png) {
        try {
            image = Image.createImage(png);
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(tes));
            int count = in.readByte();
            rects = new short[count * 4];
            ticks = new byte[count];
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < 4; k++) {
                    rects[i * 4 + k] = in.readShort();
                }
                ticks[i] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame centred on x, y and moves one tick on. After the last frame it goes
     * back to frame 0 and hides itself, so the animation shows once.
     */
    void draw(Graphics g) {
        draw(g, x, y);
        // Example with ticks {2, 3}: frame 0 shows for two calls and frame 1 for three, then frame
        // 0 comes back and visible turns false.
        if (++tick >= ticks[frame]) {
            tick = 0;
            if (++frame == ticks.length) {
                frame = 0;
                visible = false;
            }
        }
    }

    /**
     * Draws the current frame centred on x, y without moving on.
     */
    void draw(Graphics g, int x, int y) {
        int i = frame * 4;
        // Anchor 3 is HCENTER|VCENTER.
        g.drawRegion(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], Sprite.TRANS_NONE, x, y, 3);
    }

    void setFrame(int frame) {
        // Resetting the tick count gives the chosen frame its full number of ticks.
        this.frame = frame;
        tick = 0;
    }

    int getWidth() {
        // The width of the current frame's rectangle, which changes as the frame does.
        return rects[frame * 4 + 2];
    }
}
