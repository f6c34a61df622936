/*
 * Creates the game canvas the first time the host starts the MIDlet, shows it, and runs its loop
 * on a new thread.
 */
package albezo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts.
 */
public final class GameMidlet extends MIDlet {
    private GameApp app;

    protected void startApp() {
        // startApp runs again after each pause; this guard keeps a single canvas and a single
        // thread.
        if (app == null) {
            app = new GameApp(this);
            Display.getDisplay(this).setCurrent(app);
            new Thread(app).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
