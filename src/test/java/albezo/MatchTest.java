/*
 * Tests that start matches through Host and check the shared static state they leave in GameApp,
 * GameConfig, BattleState and GameScreen, plus pixels read from a painted frame. Host.match builds
 * the running game and Host.paint renders one frame; key presses between paints drive the dialog
 * and the HUD. Because the state is static and carries over from test to test, each test sets what
 * it reads and @After quits the app.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Loading a match, drawing the battle and its HUD, the pre-fight dialog and start.
 */
public class MatchTest {
    /**
     * The colour the assertions expect for the timer digits and the life markers.
     */
    private static final int STRIP = 0xF0E040;
    private GameApp app;

    /**
     * Runs after every test so the app started by Host.match does not stay running into the next
     * test.
     */
    @After
    public void quit() {
        Host.quit(app);
    }

    @Test
    public void versusMatchLoadsTheOpponentsStageBothFightersAndTheHud() throws Exception {
        // The arguments are mode, player character and opponent; mode 1 with the same character on
        // both sides is the mirror match checked below.
        app = Host.match(1, 0, 0);
        assertEquals(100, GameApp.loadProgress);
        assertEquals(1, GameConfig.sceneMode);
        assertEquals(0, GameConfig.selectedDialog);
        assertEquals(3, BattleState.rightFighter.lives);
        assertEquals(0, BattleState.rightFighter.gaugeLevels);
        // The start sprite exists already, while the dialog is still open, since selectedDialog is
        // 0.
        assertNotNull(GameScreen.startSprite);

        int[] px = Host.paint(app);
        assertEquals("map1, the opponent's stage", 0x4060A0, Host.at(px, 88, 40));
        assertEquals(0xF2661F, Host.at(px, 40, 170));
        // In a mirror match only the right fighter changes colour, so the same character can be
        // told apart on each side.
        assertEquals("the right one is recoloured in a mirror match", 0x0CBC95, Host.at(px, 136, 170));
        assertEquals("left icon", 0xF2661F, Host.at(px, 12, 12));
        assertEquals("right icon", 0xF2661F, Host.at(px, 163, 12));
    }

    @Test
    public void specialMatchStartsWithOneLifeAFullGaugeAndTheRedRamp() throws Exception {
        // Mode 2 is the special match: alternative text, one life and the ultimate already
        // available.
        app = Host.match(2, 1, 2);
        assertTrue(GameConfig.useAltText);
        assertEquals(1, BattleState.leftFighter.lives);
        assertTrue(BattleState.leftFighter.ultimateReady);
        int[] px = Host.paint(app);
        assertEquals("map4, stage 3 for opponent 2", 0x502020, Host.at(px, 88, 40));
        assertEquals("different characters keep their colours", 0xE773B5, Host.at(px, 136, 170));
        // The red ramp shows only when the ultimate is ready and the gauge has 5 levels. The
        // second half of the HUD test shows that either one alone is not enough.
        assertEquals(0xBC0054, Host.at(px, 3, 203));
        assertEquals(0xFFBFDC, Host.at(px, 165, 203));
    }

    @Test
    public void hudDrawsTheFightersValues() throws Exception {
        app = Host.match(1, 0, 1);
        // Closes the pre-fight dialog so the frame shows only the HUD, which the fields below now
        // set directly.
        Host.press(app, Host.LEFT_SOFT);
        Fighter left = BattleState.leftFighter;
        Fighter right = BattleState.rightFighter;
        // 41 is a two-digit value with a narrow 1, which checks both the digit spacing and the
        // offset.
        GameConfig.roundTimer = 41;
        left.hp = 140;
        left.trailHp = 210;
        right.hp = 140;
        right.trailHp = 210;
        right.lives = 2;
        left.gaugeLevels = 2;
        left.gaugeFill = 21;
        right.gaugeLevels = 2;
        right.gaugeFill = 21;
        int[] px = Host.paint(app);
        // The narrow 1 is moved right: the tens at 81 to 86, the ones at 90 to 93.
        assertEquals(STRIP, Host.at(px, 86, 4));
        assertNotEquals(STRIP, Host.at(px, 89, 4));
        assertEquals(STRIP, Host.at(px, 90, 4));
        assertNotEquals(STRIP, Host.at(px, 94, 4));
        // A bar at 1 px per 7 hp, the damage trail after it.
        assertEquals(0x590874, Host.at(px, 49, 3));
        assertEquals(0xBC0054, Host.at(px, 59, 5));
        assertNotEquals(0xBC0054, Host.at(px, 60, 5));
        // The right bar grows leftward from its right end, its trail to the left of it.
        assertNotEquals(0xBC0054, Host.at(px, 111, 5));
        assertEquals(0xBC0054, Host.at(px, 112, 5));
        assertEquals(0xBC0054, Host.at(px, 121, 3));
        assertEquals(0x590874, Host.at(px, 122, 3));
        // Right-hand lives run right to left.
        assertEquals(STRIP, Host.at(px, 132, 15));
        assertEquals(STRIP, Host.at(px, 116, 15));
        assertNotEquals(STRIP, Host.at(px, 100, 15));
        assertEquals(STRIP, Host.at(px, 62, 15));
        // Gauge blocks and the partial strip after them; the right gauge fills from its right end.
        assertEquals(0x07358B, Host.at(px, 3, 203));
        assertEquals(0xFFBFDC, Host.at(px, 23, 203));
        assertNotEquals(0xFFBFDC, Host.at(px, 24, 203));
        assertEquals(0x5C95FF, Host.at(px, 165, 203));
        assertEquals(0x9EC0FF, Host.at(px, 157, 203));
        assertEquals(0xFFBFDC, Host.at(px, 152, 203));
        assertNotEquals(0xFFBFDC, Host.at(px, 151, 203));

        // Repaints with values just past each limit: a timer of 100 and gauges that miss one of
        // the two red-ramp conditions.
        GameConfig.roundTimer = 100;
        left.gaugeLevels = 5;
        left.gaugeFill = 40;
        right.gaugeLevels = 4;
        right.gaugeFill = 32;
        right.ultimateReady = true;
        px = Host.paint(app);
        assertNotEquals("no counter at 100", STRIP, Host.at(px, 82, 4));
        assertEquals("no red ramp without the ultimate", 0x07358B, Host.at(px, 3, 203));
        assertEquals("no red ramp below 5 levels", 0x0947BA, Host.at(px, 165, 203));
    }

    @Test
    public void dialogLinesThenTheStartSpriteOnceThenTheTimer() throws Exception {
        // Opponent 3 with character 4 gives a dialog of at least three lines, each one advanced by
        // RIGHT_SOFT.
        app = Host.match(1, 3, 4);
        long start = System.currentTimeMillis();
        int[] px = Host.paint(app);
        assertTrue("the dialog line is drawn", countBright(px, 80, 80 + UiConstants.LINE_HEIGHT) > 0);
        Host.press(app, Host.RIGHT_SOFT);
        assertEquals(1, GameConfig.textIndex);
        Host.press(app, Host.RIGHT_SOFT);
        // Sleeps until 1.2 s after loading, longer than one timer tick, so a countdown running
        // under the dialog would have changed 99.
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - start)));
        assertEquals("no countdown while the dialog is up", 99, GameConfig.roundTimer);
        Host.press(app, Host.RIGHT_SOFT);
        assertEquals(-1, GameConfig.selectedDialog);
        assertTrue(GameScreen.startSprite.visible);

        px = Host.paint(app);
        assertEquals(0, countBright(px, 80, 80 + UiConstants.LINE_HEIGHT));
        assertEquals(0xFFD020, Host.at(px, 88, 104));
        // Together with the paint above, this makes 24 frames, after which the start sprite must
        // be hidden for good.
        for (int i = 1; i < 24; i++) {
            Host.paint(app);
        }
        assertFalse("the start sprite shows once", GameScreen.startSprite.visible);
        assertNotEquals(0xFFD020, Host.at(Host.paint(app), 88, 104));

        long closed = System.currentTimeMillis();
        // Polls every 20 ms, for up to 3 s, for the first tick after the dialog closed. The tick
        // must not come before about a second has passed.
        while (GameConfig.roundTimer == 99 && System.currentTimeMillis() - closed < 3000) {
            Thread.sleep(20);
        }
        assertEquals(98, GameConfig.roundTimer);
        assertTrue(System.currentTimeMillis() - closed >= 900);
        // With the timer forced to 0, another 1.2 s shows that it does not go below 0.
        GameConfig.roundTimer = 0;
        Thread.sleep(1200);
        assertEquals("the timer stops at 0", 0, GameConfig.roundTimer);
    }

    @Test
    public void leftSoftSkipsTheDialogWithoutOpeningTheMenu() throws Exception {
        app = Host.match(1, 1, 0);
        Host.press(app, Host.LEFT_SOFT);
        assertEquals(-1, GameConfig.selectedDialog);
        assertFalse(GameConfig.showMenu);
        assertTrue(GameScreen.startSprite.visible);
    }

    /**
     * Counts pixels in rows top to bottom - 1 across columns 0 to 175 whose red, green and blue
     * all exceed 0xC0. Any drawn text line gives a count above 0.
     */
    private static int countBright(int[] px, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 176; x++) {
                // The text is antialiased: a light grey pixel or white.
                int pixel = Host.at(px, x, y);
                // Each channel is shifted and masked separately, so the three tests compare red,
                // green and blue on their own.
                count += (pixel >> 16) > 0xC0 && (pixel >> 8 & 0xFF) > 0xC0 && (pixel & 0xFF) > 0xC0 ? 1 : 0;
            }
        }
        return count;
    }
}
