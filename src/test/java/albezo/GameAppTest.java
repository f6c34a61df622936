/*
 * Launches the game's MIDlet under Host and checks the loading bar, menu wrapping, mode choice,
 * quitting, character select and going back. It drives these by pressing keys, then reads painted
 * pixels or the shared statics. Each test quits through the menu afterwards so its game thread
 * ends.
 */
package albezo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu and the character select.
 */
public class GameAppTest {
    private GameApp app;

    @After
    public void quit() {
        // The quit test clears app itself, because the MIDlet is already gone by then.
        if (app != null) {
            Host.quit(app);
        }
    }

    @Test
    public void startShowsTheLoadingBarThenTheMainMenu() throws Exception {
        Host.start();
        GameApp loading = new GameApp(null);
        // A progress of 40 fills x 38 to 77 of the bar, so pixel 77 is white and pixel 79 is
        // black.
        new HelpScreen(loading).setProgress(40);
        int[] bar = Host.paint(loading);
        assertEquals(0xFFFFFF, Host.at(bar, 38 + 39, 104));
        assertEquals(0, Host.at(bar, 38 + 41, 104));

        app = Host.launch();
        assertSame(app, Display.getDisplay(Host.midlet).getCurrent());
        assertEquals(0, GameApp.screen);
        int[] menu = Host.paint(app);
        // Four modes centred on 104 put the first line at 104 - 2 * LINE_HEIGHT.
        int firstLine = 104 - 2 * UiConstants.LINE_HEIGHT;
        boolean highlighted = false;
        for (int y = firstLine; y < firstLine + UiConstants.LINE_HEIGHT; y++) {
            for (int x = 60; x < 116; x++) {
                // The text is antialiased: a red pixel of the highlight colour 0xC10216.
                int pixel = Host.at(menu, x, y);
                // Accepts a pixel whose red is above 0x80 and whose green is below 0x40.
                highlighted |= pixel >> 16 > 0x80 && (pixel >> 8 & 0xFF) < 0x40;
            }
        }
        assertTrue("the first item is highlighted", highlighted);
    }

    @Test
    public void mainMenuWrapsAndPicksAModeOrQuits() throws Exception {
        app = Host.launch();
        // Up from the first item wraps to quit, down from quit wraps to story; then versus.
        Host.press(app, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Host.LEFT_SOFT);
        assertEquals(1, GameConfig.mode);
        assertEquals(1, GameApp.screen);

        Host.press(app, Host.RIGHT_SOFT, '8', '8', '5');
        assertEquals(2, GameConfig.mode);
        assertEquals(1, GameApp.screen);

        // Up from the first line wraps to quit.
        Host.press(app, Host.RIGHT_SOFT, Canvas.UP, Host.SELECT);
        assertNull("quit ends the MIDlet", MIDletBridge.getMIDletContext(Host.midlet));
        app = null;
    }

    @Test
    public void characterSelectChoosesBothCharactersAndStartsTheMatch() throws Exception {
        app = Host.launch();
        Host.press(app, Canvas.DOWN, Host.SELECT);
        // The player starts at 1: right to 2, then left three times wraps past 0 to 7.
        Host.press(app, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT, '4');
        assertEquals(7, GameScreen.leftCharacter);
        // Down moves to the opponent's line. Left is -1 and the two 6s are +2, a net step of 1 mod
        // 8.
        Host.press(app, Canvas.DOWN, Canvas.LEFT, '6', '6');
        assertEquals(1, GameScreen.rightCharacter);
        assertEquals(7, GameScreen.leftCharacter);

        // SELECT on character select opens screen 2; settle then waits for the game thread to load
        // the match.
        Host.press(app, Host.SELECT);
        assertEquals(2, GameApp.screen);
        Host.settle();
        assertEquals(7, BattleState.leftFighter.type);
        assertEquals(1, BattleState.rightFighter.type);
    }

    @Test
    public void rightSoftKeyGoesBackToTheMainMenu() throws Exception {
        app = Host.launch();
        Host.press(app, Host.SELECT, Host.RIGHT_SOFT);
        assertEquals(0, GameApp.screen);
    }
}
