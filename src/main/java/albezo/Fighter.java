/*
 * Keeps a fighter's position, facing and match values, and draws from its loaded frame set.
 * prepare must run before draw, because only prepare loads the frames.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One of the two fighters of a match, with the values the HUD shows.
 */
public final class Fighter {
    int type;
    /**
     * 3 faces right, 2 faces left.
     */
    int direction;
    int x;
    int hp;
    int trailHp;
    int lives;
    int gaugeLevels;
    int gaugeFill;
    boolean ultimateReady;
    /**
     * Picks the alternate colouring for a mirror match; it is fixed when the fighter is made.
     */
    private final boolean recolor;
    private Image[] frames;

    Fighter(int type, boolean recolor) {
        this.type = type;
        this.recolor = recolor;
    }

    void prepare() {
        // Loads the frames for this type and colouring; draw reads frames[0] from this array.
        frames = TepImage.loadFrameSet(type, recolor);
    }

    /**
     * Draws the first frame standing on the ground line at y 190, mirrored when facing left.
     */
    void draw(Graphics g) {
        Image frame = frames[0];
        // Anchor 33 is BOTTOM|HCENTER.
        g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                direction == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, 190, 33);
    }
}
