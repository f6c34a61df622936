/*
 * Sets up a match and draws it. begin resets both static fighters for the chosen rules, and
 * setStage picks the map whose layers render stacks down the screen before drawing the fighters
 * over them. Both fighters must be in place before a match begins or renders.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match being fought: its stage, its layout values and the two fighters.
 */
public final class BattleState {
    GameScreen screen;
    /**
     * Layout values that other screens read; Panel and Stage place story text and portraits
     * against dividerY.
     */
    int dividerY = 150;
    int textY = 60;
    int buttonY = 208;
    int startX = 40;
    static Fighter leftFighter;
    static Fighter rightFighter;
    private int stage;

    void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * The fighter is recoloured when the left one is already the same character.
     */
    Fighter createFighter(int type) {
        // leftFighter must be set before the right fighter is made, or this check cannot see it.
        return new Fighter(type, leftFighter != null && leftFighter.type == type);
    }

    void beginMatch() {
        begin(3, 0, false);
        GameConfig.useAltText = false;
    }

    /**
     * One life each, and a full gauge with the ultimate ready.
     */
    void beginSpecialMatch() {
        begin(1, 5, true);
        GameConfig.useAltText = true;
    }

    private static void begin(int lives, int gaugeLevels, boolean ultimateReady) {
        Fighter[] fighters = {leftFighter, rightFighter};
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].hp = BattleConfig.maxHp;
            fighters[i].trailHp = 0;
            fighters[i].lives = lives;
            fighters[i].gaugeLevels = gaugeLevels;
            // The gauge starts filled to its levels, e.g. 5 levels x 8 pixels = 40 in the special
            // match, and 0 in a normal one.
            fighters[i].gaugeFill = gaugeLevels * BattleConfig.gaugeSegment;
            fighters[i].ultimateReady = ultimateReady;
        }
        GameConfig.roundTimer = 99;
        GameConfig.textIndex = 0;
        GameConfig.selectedDialog = 0;
    }

    /**
     * Draws the stage's map layers, each below the one before from the top, then both fighters.
     */
    void render(Graphics g) {
        Image[] layers = BattleConfig.sharedData[stage];
        int y = 0;
        for (int i = 0; i < layers.length; i++) {
            // Anchor 20 is TOP|LEFT; layers 40 and 60 pixels high land at y 0 and y 40.
            g.drawImage(layers[i], 0, y, 20);
            y += layers[i].getHeight();
        }
        // Drawn after the map so the fighters stay on top of it.
        leftFighter.draw(g);
        rightFighter.draw(g);
    }
}
