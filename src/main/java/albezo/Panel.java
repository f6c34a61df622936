/*
 * Draws the story line for the stage's current state below the divider of the battle layout.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

/**
 * The text band of a story scene.
 */
public final class Panel {
    private final Stage stage;

    Panel(Stage stage) {
        this.stage = stage;
    }

    /**
     * Draws the current state's line in the colour already set, x and y below dividerY.
     */
    void draw(Graphics g, int x, int y) {
        // state stays below lines().length, because next ends the scene as soon as it reaches that
        // length.
        g.drawString(stage.lines()[stage.state], x, stage.screen.battle.dividerY + y, 20);
    }
}
