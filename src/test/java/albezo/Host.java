/*
 * Sets up MicroEmulator's J2SE device once per JVM. launch starts a GameMidlet and waits for the
 * menu, and press feeds key codes to keyPressed. match scripts the menu into a loaded match, paint
 * renders into an offscreen image, and quit ends the game thread. Tests read GameApp's statics
 * directly, so each must quit before the next starts.
 */
package albezo;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Puts MicroEmulator's J2SE device and its MIDlet host in place in this JVM, so that Images,
 * Fonts, Canvases and MIDlets work, and drives the game the way the host does.
 */
final class Host {
    /**
     * Raw key codes that the canvas maps to its soft keys; SELECT goes through getGameAction.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static GameMidlet midlet;

    static void start() {
        // A device that is already set means an earlier test did this setup; it stays in place for
        // the JVM.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources are looked up through this class's loader.
            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init(context);
        new Common(context);
    }

    /**
     * Starts the MIDlet as the host does and waits for the main menu.
     */
    static GameApp launch() throws InterruptedException {
        start();
        midlet = new GameMidlet();
        midlet.startApp();
        Display display = Display.getDisplay(midlet);
        while (display.getCurrent() == null) {
            Thread.sleep(10);
        }
        // loading is true from the GameApp constructor until run has loaded the menu images and
        // opened screen 0.
        settle();
        return (GameApp) display.getCurrent();
    }

    /**
     * Waits until the game thread has finished loading.
     */
    static void settle() throws InterruptedException {
        // Gives up after about 10 s (1000 x 10 ms) rather than hang.
        for (int i = 0; i < 1000 && GameApp.loading; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Presses the keys in order; a game action (Canvas.UP ...) is sent as its key code.
     */
    static void press(GameApp app, int... keys) {
        for (int key : keys) {
            // Only the arrow actions are converted, so SELECT, the soft keys and number keys go
            // through as raw codes.
            boolean action = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT;
            app.keyPressed(action ? app.getKeyCode(key) : key);
        }
    }

    /**
     * Picks the mode and the two characters from the main menu and waits for the match to load.
     */
    static GameApp match(int mode, int player, int opponent) throws InterruptedException {
        GameApp app = launch();
        // Each DOWN moves one line: 0 story, 1 versus, 2 special.
        for (int i = 0; i < mode; i++) {
            press(app, Canvas.DOWN);
        }
        press(app, SELECT);
        GameScreen.leftCharacter = player;
        GameScreen.rightCharacter = opponent;
        press(app, SELECT);
        settle();
        return app;
    }

    /**
     * Drops any match and quits through the main menu, which ends the game thread.
     */
    static void quit(GameApp app) {
        app.gameScreen.release();
        GameApp.openScreen(0);
        press(app, Canvas.UP, SELECT);
    }

    /**
     * Paints the canvas into a new 176x208 image and returns its pixels.
     */
    static int[] paint(GameApp app) {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        app.paint(g);
        int[] rgb = new int[176 * 208];
        // Reads rows of 176 pixels, the same stride that at uses.
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    static int at(int[] rgb, int x, int y) {
        // Masks off alpha so tests compare plain 0xRRGGBB values.
        return rgb[y * 176 + x] & 0xFFFFFF;
    }
}
