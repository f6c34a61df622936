/*
 * Holds the health and gauge constants that every match starts from. It loads the image layers of
 * all seven maps once, and these serve every stage and the story backdrops.
 */
package albezo;

import javax.microedition.lcdui.Image;

/**
 * Battle constants and the map layers that every match shares.
 */
public final class BattleConfig {
    /**
     * Full health.
     */
    static int maxHp = 280;
    /**
     * Pixels per gauge level.
     */
    static int gaugeSegment = 8;
    /**
     * The layers of each map: stages 0 to 5 use maps 0 to 5, and map 6 holds the story backdrops.
     */
    static Image[][] sharedData;

    /**
     * Loads every map once; the layers are kept across matches.
     */
    static void loadSharedData() {
        Image[][] data = new Image[7][];
        for (int i = 0; i < data.length; i++) {
            data[i] = TepImage.loadMapTiles(i);
        }
        // Assigned only after all seven maps have loaded, so a null sharedData still means nothing
        // is loaded.
        sharedData = data;
    }
}
