/*
 * Tests for the pause menu drawn over a versus battle: navigation with wrap-around, closing, the
 * help pages and the two exit routes. openMenu skips the dialog and opens the menu. Keys pass
 * through Host.press, and the tests check static fields and painted pixels.
 */
package albezo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * The pause menu, the help pages and leaving a match.
 */
public class MenuTest {
    /**
     * The colour expected inside the menu box at (50, 50).
     */
    private static final int MENU_FACE = 16477187;
    private GameApp app;

    @After
    public void quit() {
        Host.quit(app);
    }

    /**
     * A versus match with the dialog skipped and the pause menu open.
     */
    private void openMenu(int mode, int player, int opponent) throws Exception {
        app = Host.match(mode, player, opponent);
        // The first LEFT_SOFT closes the pre-fight dialog, and only the second one opens the menu.
        Host.press(app, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertTrue(GameConfig.showMenu);
    }

    @Test
    public void pauseMenuOpensOverTheBattleWrapsAndCloses() throws Exception {
        openMenu(1, 0, 1);
        int[] px = Host.paint(app);
        assertEquals(MENU_FACE, Host.at(px, 50, 50));
        assertEquals("the battle shows around it", 0x4060A0, Host.at(px, 20, 40));
        // Up from 继续 wraps to the last item and down from it wraps back; select continues.
        Host.press(app, Canvas.UP, Canvas.DOWN, Host.SELECT);
        assertFalse(GameConfig.showMenu);
        // Digit keys move through and select in the menu like the cursor keys. This sequence ends
        // with the menu closed.
        Host.press(app, Host.LEFT_SOFT, '8', '8', '8', '8', '5');
        assertFalse(GameConfig.showMenu);
        // RIGHT_SOFT closes the menu without leaving the match, so the screen stays 2.
        Host.press(app, Host.LEFT_SOFT, Host.RIGHT_SOFT);
        assertFalse(GameConfig.showMenu);
        assertEquals(2, GameApp.screen);
    }

    @Test
    public void helpPagesTurnWithinBoundsAndGoBack() throws Exception {
        openMenu(1, 0, 1);
        // The page field is static and may hold a value from an earlier test, so it is reset
        // before the help screen opens.
        HelpScreen.page = 0;
        Host.press(app, Canvas.DOWN, Host.SELECT);
        int[] px = Host.paint(app);
        // The lines start at x 8, y 8, so on any font the battle showed at these two points.
        assertEquals("above the first line", 0, Host.at(px, 100, 4));
        assertEquals("left of every line", 0, Host.at(px, 2, 100));
        // LEFT on the first page leaves the page at 0.
        Host.press(app, Canvas.LEFT);
        assertEquals(0, HelpScreen.page);
        // '6' turns forward like RIGHT, and '4' below turns back like LEFT.
        Host.press(app, Canvas.RIGHT, '6', Canvas.RIGHT);
        assertEquals(HelpScreen.pageCount - 1, HelpScreen.page);
        Host.press(app, '4');
        assertEquals(HelpScreen.pageCount - 2, HelpScreen.page);
        Host.press(app, Host.RIGHT_SOFT);
        assertTrue(GameConfig.showMenu);
        assertEquals(MENU_FACE, Host.at(Host.paint(app), 50, 50));
    }

    @Test
    public void exitGoesToCharacterSelectAndANewMatchStartsClean() throws Exception {
        openMenu(1, 4, 5);
        // The third item is exit. In versus mode it leads to character select, and the match state
        // is cleared.
        Host.press(app, Canvas.DOWN, Canvas.DOWN, Host.SELECT);
        assertEquals(1, GameApp.screen);
        assertEquals(1, GameScreen.leftCharacter);
        assertEquals(0, GameScreen.rightCharacter);
        assertFalse(GameConfig.showMenu);
        assertEquals(-1, GameConfig.selectedDialog);
        assertEquals(0, GameConfig.sceneMode);
        assertNull(BattleState.leftFighter);

        // SELECT on character select starts a new match. Host.settle waits for it to load before
        // its fields are read.
        Host.press(app, Host.SELECT);
        Host.settle();
        assertEquals(1, GameConfig.sceneMode);
        assertEquals(0, GameConfig.selectedDialog);
        assertEquals(1, BattleState.leftFighter.type);
        // UP from the first item wraps to the last item.
        Host.press(app, Host.LEFT_SOFT, Host.LEFT_SOFT, Canvas.UP, Host.SELECT);
        assertEquals("回主选单 goes to the main menu", 0, GameApp.screen);
    }

    @Test
    public void exitInStoryModeGoesToTheMainMenu() throws Exception {
        // Opponent 4 has no story scenes, so the battle view shows at once.
        openMenu(0, 0, 4);
        Host.press(app, Canvas.DOWN, Canvas.DOWN, Host.SELECT);
        assertEquals(0, GameApp.screen);
        assertNull(app.gameState.stage);
    }
}
