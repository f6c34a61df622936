/*
 * Runs the game on one canvas. A thread loads the menu images, then loops: it loads any pending
 * match, counts the round timer down and repaints every 50 ms. Meanwhile key presses arrive on the
 * event thread, are turned into flags, and move the menu, character select, story scenes, dialog
 * or battle. paint draws the loading bar or the menu lines, or hands screen 2 to GameScreen.
 * screen, line and loading are statics shared by both threads and by openScreen.
 */
package albezo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and thread. Screen 0 is the main menu, 1 the character select and 2 the match,
 * which GameScreen draws. A loading bar shows while the menu images or a match load.
 */
public final class GameApp extends Canvas implements Runnable, UiConstants {
    /**
     * The loading bar's value, 0 to 100.
     */
    static int loadProgress;
    /**
     * The Graphics of the frame being painted.
     */
    static Graphics graphics;
    static int screen;
    static boolean loading;
    /**
     * The selected line of screen 0 or 1.
     */
    private static int line;
    /**
     * The index matches GameConfig.mode: 0 story, 1 versus, 2 special; index 3 quits.
     */
    private static final String[] MODES = {"故事模式", "对战模式", "特别对战", "退出"};
    /**
     * Indexed by character number; its length of 8 is what the select steps wrap around.
     */
    private static final String[] NAMES = {"wukong", "wufan", "no18", "frisa", "terankese", "duandi", "gero", "shalu"};
    GameConfig gameState;
    private final GameMidlet midlet;
    final GameScreen gameScreen;
    private final HelpScreen helpScreen;
    private boolean running = true;
    private long lastSecond;

    GameApp(GameMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        gameState = new GameConfig();
        gameScreen = new GameScreen(this);
        helpScreen = new HelpScreen(this);
        screen = 0;
        // loading starts true, so paints show the bar until run has loaded the menu and opened
        // screen 0.
        loading = true;
        loadProgress = 0;
    }

    /**
     * 0 main menu, 1 character select, 2 the match, which the game thread loads first.
     */
    static void openScreen(int next) {
        screen = next;
        line = 0;
        loadProgress = 0;
        // Only a match needs loading; the game thread sees the flag on its next loop and loads the
        // match.
        loading = next == 2;
    }

    void setProgress(int value) {
        loadProgress = value;
        repaint();
    }

    /**
     * Fills the rectangle with white, the flash before a backdrop.
     */
    static void fillRegion(Graphics g, int x, int y, int w, int h) {
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
    }

    protected void paint(Graphics g) {
        graphics = g;
        if (!loading && screen == 2) {
            gameScreen.render(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(FONT);
        if (loading) {
            g.setColor(16777215);
            g.drawRect(37, 100, 101, 7);
            g.fillRect(38, 101, loadProgress, 6);
            return;
        }
        String[] items = screen == 0 ? MODES
                : new String[] {"玩家 ".concat(NAMES[GameScreen.leftCharacter]), "对手 ".concat(NAMES[GameScreen.rightCharacter])};
        // Centres the list on y 104, so the four modes start at 104 - 2 * LINE_HEIGHT.
        int itemY = 104 - items.length * LINE_HEIGHT / 2;
        g.setColor(14540253);
        for (int i = 0; i < items.length; i++) {
            // Anchor 17 is TOP|HCENTER.
            g.drawString(items[i], 88, itemY + i * LINE_HEIGHT, 17);
        }
        // Redraws the selected line over itself in the highlight colour 0xC10216, which the tests
        // look for.
        g.setColor(12648982);
        g.drawString(items[line], 88, itemY + line * LINE_HEIGHT, 17);
    }

    /**
     * Maps the key code to the game's flag: 1 left soft, 2 right soft, 64/16384 up/2,
     * 4096/32768 down/8, 256/65536 left/4, 1024/131072 right/6, 512/262144 fire/5.
     */
    protected void keyPressed(int keyCode) {
        int flag;
        // Soft keys are checked before number keys and game actions. Number keys get flags of
        // their own, so handlers can tell them from the arrows.
        switch (keyCode) {
            case -6:
                flag = 1;
                break;
            case -7:
                flag = 2;
                break;
            case KEY_NUM2:
                flag = 16384;
                break;
            case KEY_NUM8:
                flag = 32768;
                break;
            case KEY_NUM4:
                flag = 65536;
                break;
            case KEY_NUM6:
                flag = 131072;
                break;
            case KEY_NUM5:
                flag = 262144;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        flag = 64;
                        break;
                    case DOWN:
                        flag = 4096;
                        break;
                    case LEFT:
                        flag = 256;
                        break;
                    case RIGHT:
                        flag = 1024;
                        break;
                    case FIRE:
                        flag = 512;
                        break;
                    default:
                        flag = 0;
                }
        }
        // Keys are dropped while loading, so nothing changes under the game thread's load.
        if (!loading) {
            onKey(flag);
            repaint();
        }
    }

    private void onKey(int flag) {
        boolean up = flag == 64 || flag == 16384;
        boolean down = flag == 4096 || flag == 32768;
        boolean fire = flag == 512 || flag == 262144;
        if (screen == 0) {
            if (up || down) {
                line = (line + (up ? 3 : 1)) % MODES.length;
            } else if (fire || flag == 1) {
                if (line == 3) {
                    running = false;
                    midlet.notifyDestroyed();
                } else {
                    GameConfig.mode = line;
                    openScreen(1);
                }
            }
        } else if (screen == 1) {
            // 7 is -1 mod 8: left from character 0 gives 7, and right from 7 gives 0.
            int step = flag == 256 || flag == 65536 ? 7 : flag == 1024 || flag == 131072 ? 1 : 0;
            if (up || down) {
                line ^= 1;
            } else if (step != 0 && line == 0) {
                GameScreen.leftCharacter = (GameScreen.leftCharacter + step) % NAMES.length;
            } else if (step != 0) {
                GameScreen.rightCharacter = (GameScreen.rightCharacter + step) % NAMES.length;
            } else if (fire) {
                openScreen(2);
            } else if (flag == 2) {
                openScreen(0);
            }
        } else if (GameConfig.sceneMode == 0 && fire) {
            Stage stage = gameState.stage;
            // In-battle states above 3 move on by the timer alone.
            if (!stage.inBattle || stage.state <= 3) {
                stage.next();
            }
        } else if (GameConfig.sceneMode != 0 && GameConfig.selectedDialog != -1 && !GameConfig.showMenu
                && (flag == 1 || flag == 2)) {
            String[] lines = GameConfig.useAltText ? GameConfig.altTexts : GameConfig.texts;
            // Right soft steps through the lines. On the last line, or on left soft, the dialog
            // closes, which also lets the round timer run.
            if (flag == 2 && GameConfig.textIndex < lines.length - 1) {
                GameConfig.textIndex++;
            } else {
                GameConfig.selectedDialog = -1;
                GameScreen.startSprite.visible = true;
            }
        } else {
            gameScreen.onKey(flag);
        }
    }

    /**
     * Loads the menu images behind the loading bar, then runs the loop: a pending match load, the
     * round timer, and a repaint about every 50 ms.
     */
    public void run() {
        // The menu load reports its progress through helpScreen, so the bar moves before the menu
        // shows.
        TepImage.loadMenuImages(helpScreen);
        openScreen(0);
        while (running) {
            if (loading) {
                gameScreen.load();
                if (GameConfig.mode == 0) {
                    // Story mode builds the scenes, which may switch to battle view at once when
                    // they have no lines; the other modes go straight to battle view.
                    gameState.stage = new Stage(gameScreen);
                } else {
                    GameConfig.sceneMode = 1;
                }
                // Cleared only after setup, so paint and the keys see the match only once it is
                // complete.
                loading = false;
            }
            long now = System.currentTimeMillis();
            // The round timer runs in battle view while no dialog or menu is up, and stops at 0.
            if (screen == 2 && GameConfig.sceneMode != 0 && GameConfig.selectedDialog == -1
                    && !GameConfig.showMenu) {
                if (now - lastSecond >= 1000L) {
                    lastSecond = now;
                    if (GameConfig.roundTimer > 0) {
                        GameConfig.roundTimer--;
                    }
                }
            } else {
                // Holding lastSecond at now while paused makes the first tick come a full second
                // after resuming, e.g. a dialog closed at t first ticks at t + 1000.
                lastSecond = now;
            }
            repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }
}
