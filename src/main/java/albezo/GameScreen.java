/*
 * Draws one frame of the game screen and handles its keys, across two views chosen by
 * GameConfig.sceneMode. In the story view, Stage picks backdrop layers and a text panel by group,
 * variant, type and state. In the battle view, BattleState draws the fight and this class adds a
 * HUD of portraits, a two-digit round counter, health bars with damage trails, lives and gauges. A
 * pause menu with a help page is drawn over either view while GameConfig.showMenu is set, and
 * onKey moves through it. load creates the BattleState and, outside mode 0, calls init, which
 * builds both fighters in static BattleState fields, starts the match and loads the HUD images;
 * release nulls all of this again, and the HUD stays hidden until init has set uiImage.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FONT and LINE_HEIGHT, used unqualified throughout, are inherited from UiConstants, since the
 * class has no other supertype and imports only Graphics and Image.
 */
public final class GameScreen implements UiConstants {
    /**
     * Created fresh by load and nulled by release; render's battle view and init both dereference
     * it, so neither may run between release and the next load.
     */
    public BattleState battle;
    /**
     * Sprite sheet for the HUD, holding the digit glyphs that drawDigit clips out and the lives
     * icon at sheet column 64; render skips the whole HUD while this is null.
     */
    public Image uiImage;
    /**
     * Portrait for leftCharacter, drawn at (1, 1); loadIcon returns null for any id outside 0 to
     * 7.
     */
    public Image leftIcon;
    /**
     * Portrait for rightCharacter, drawn right-aligned one pixel from the edge at x = 176 - width
     * - 1.
     */
    public Image rightIcon;
    private Image tempImageA;
    private Image tempImageB;
    private Image tempImageC;
    /**
     * Pixel widths of the glyphs 0 to 9 in uiImage, indexed by digit; drawDigit uses them as clip
     * widths and render uses them to place the ones digit. Only the glyph for 1 is narrower, at 4
     * px.
     */
    private static int[] digitWidths = {6, 4, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Static, so one sprite is shared by the story view, which rewinds and slides it in variant 5
     * states, and the battle view, which draws it when visible; init creates it and release nulls
     * it.
     */
    public static SpriteAnimation startSprite;
    /**
     * Highlighted menu entry, kept in 0 to 3 by the wrap-around in onKey and reset to 0 whenever
     * key 1 opens the menu.
     */
    private int menuIndex;
    /**
     * Holds the dialog line last drawn; render rewrites it on every battle-view paint while a
     * dialog is selected.
     */
    private String hintText;
    /**
     * Character ids, 0 to 7, used by init to create fighters, by loadIcon for portraits and, for
     * the right side, by load to pick the stage. release puts them back to 1 and 0, the same
     * values as these initializers.
     */
    public static int leftCharacter = 1;
    public static int rightCharacter = 0;
    /**
     * Read once from the app at construction; render draws its stage in the story view and release
     * calls its release.
     */
    GameConfig gameState;
    GameApp app;
    /**
     * The four pause-menu entries in display order; onKey's menuIndex cases 0 to 3 give their
     * actions in the same order: close the menu, show help, leave to screen 0 or 1 depending on
     * mode, leave to screen 0.
     */
    private String[] menuItems = {"继续", "帮助", "退出", "回主选单"};
    /**
     * 0 shows the item list and 1 shows the help page; render and onKey both switch on it, and
     * only keys handled while the menu is shown change it.
     */
    private int menuState;
    /**
     * Scratch value holding one digit of the round counter at a time while render draws it.
     */
    private int digitValue;

    public GameScreen(GameApp app) {
        this.app = app;
        // The app's gameState must already be set when this screen is constructed, because render
        // and release use this reference without a null check.
        gameState = this.app.gameState;
    }

    /**
     * Draws the story scene when sceneMode is 0, otherwise the battle with its
     * HUD (icons, two-digit counter, health bars, lives, gauges), then the
     * pause menu if it is shown.
     */
    protected final void render(Graphics gr) {
        // A sceneMode of 0 selects the story view and any other value selects the battle view; the
        // pause menu at the end is drawn after either one.
        if (GameConfig.sceneMode == 0) {
            gr.setFont(FONT);
            Stage stg = this.gameState.stage;
            // inBattle splits the story view into two scene tables. In both, only Stage.group 0
            // draws anything, and each scene is picked first by the static Stage.variant and then
            // by stg.state.
            if (stg.inBattle) {
               switch(Stage.group) {
               case 0:
                  switch(Stage.variant) {
                  case 0:
                     // updateTimer is called only from state 4 upward, once per paint, and ahead
                     // of any drawing for the frame.
                     if(stg.state > 3) {
                        stg.updateTimer();
                     }

                     switch(stg.state) {
                     // Each state repeats one pattern: clear the whole 176 by 208 area to black,
                     // draw zero to two backdrop layers, blacken the band from dividerY to the
                     // bottom edge, then draw the panel in white at (10, 1). Later calls paint
                     // over earlier ones, so the panel lies on top and the black band hides any
                     // backdrop below dividerY.
                     case 0:
                     case 2:
                     case 3:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 1:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(0);
                        // The height 208 - dividerY makes the band end exactly at the bottom edge;
                        // with dividerY 150 it covers rows 150 to 207.
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 4:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 5:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        // The order of the two layers matters because the second overdraws the
                        // first: state 5 puts C over B, while states 7 and 8 put B over C.
                        stg.drawBackdropB();
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 6:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropD();
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 7:
                     case 8:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        stg.drawBackdropB();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1:
                     if(stg.state > 3) {
                        stg.updateTimer();
                     }

                     // Variant 1 uses its own mapping from state to backdrop layers; states 3, 5,
                     // 6 and 7 each draw a single layer.
                     switch(stg.state) {
                     case 0:
                     case 2:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 1:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 3:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 4:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropD();
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 5:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        // Sound playback is requested on every paint made while this state is
                        // shown, right after the panel is drawn.
                        stg.audio.play(0, 4, 5);
                        break;
                     case 6:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 7:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 8:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        stg.drawBackdropB();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 4:
                     if(stg.state > 3) {
                        stg.updateTimer();
                     }

                     // Variant 4 has only states 0 to 4; any other state draws nothing at all, not
                     // even the black clear.
                     switch(stg.state) {
                     case 0:
                     case 1:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 2:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 3:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 4:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropD();
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 5:
                     if(stg.state > 3) {
                        stg.updateTimer();
                     }

                     // Variant 5 has the longest table, states 0 to 13, and is the only scene here
                     // that draws portraits or the start sprite.
                     switch(stg.state) {
                     case 0:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 1:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        // Each paint in state 1 rewinds the shared start sprite to frame 0; this
                        // needs init to have created startSprite beforehand.
                        startSprite.setFrame(0);
                        stg.drawPortraits(gr);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 2:
                     case 3:
                     case 4:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 5:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawPortraits(gr);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 6:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        // State 6 moves the start sprite by elapsed time rather than per paint. A
                        // lastTime of 0 marks the first paint, which only records the time; after
                        // that, countdown drops by one whenever more than 60 ms have passed since
                        // lastTime.
                        stg.timeNow = System.currentTimeMillis();
                        if(stg.lastTime == 0L) {
                           stg.lastTime = stg.timeNow;
                        } else {
                           if(stg.timeNow - stg.lastTime > 60L) {
                              // Once countdown is 0 or less the sprite is no longer drawn; the
                              // panel is drawn here and the break leaves the state switch,
                              // skipping the panel draw further down.
                              if(stg.countdown * 15 <= 0) {
                                 gr.setColor(16777215);
                                 stg.panel.draw(gr, 10, 1);
                                 break;
                              }

                              --stg.countdown;
                              stg.lastTime = stg.timeNow;
                           }

                           // x changes formula once countdown * 15 falls below the sprite width.
                           // With width 40, countdown 5 gives 75, so x = 176 - 20 = 156; countdown
                           // 2 gives 30, so x = 176 - 30 + 20 = 166; countdown 1 gives 181.
                           // Between ticks the sprite is drawn at the current countdown without
                           // changing it.
                           startSprite.draw(gr, stg.countdown * 15 < startSprite.getWidth() ? 176 - stg.countdown * 15 + startSprite.getWidth() / 2 : 176 - startSprite.getWidth() / 2, stg.screen.battle.dividerY);
                        }
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 7:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 8:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 9:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 10:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropA();
                        stg.drawBackdropD();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 11:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        stg.drawBackdropB();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 12:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropC();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     case 13:
                        gr.setColor(0);
                        gr.fillRect(0, 0, 176, 208);
                        stg.drawBackdropD();
                        stg.drawBackdropA();
                        gr.setColor(0);
                        gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                        gr.setColor(16777215);
                        stg.panel.draw(gr, 10, 1);
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            } else {
               // Outside battle, group 0 again, but each variant first tests stg.type: variant 0
               // against 0, variant 1 against 3 and variant 4 against 6, and the matching type
               // gets a short two-state table.
               switch(Stage.group) {
               case 0:
                  switch(Stage.variant) {
                  case 0:
                     // Type 0 knows only states 0 and 1; every other type takes the six-state
                     // table below, and unlisted states draw nothing.
                     if(stg.type == 0) {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           stg.drawBackdropB();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     } else {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           stg.drawBackdropB();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 2:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           stg.drawBackdropD();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 3:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           stg.drawBackdropB();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        // States 4 and 5 draw no backdrop and no band, only the black clear and
                        // the panel.
                        case 4:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 5:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 1:
                     if(stg.type == 3) {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           stg.drawBackdropB();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     } else {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropD();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 2:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 3:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 4:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           // The area above dividerY is passed to GameApp.fillRegion after the
                           // clear and before backdrop C, so C is drawn over whatever that call
                           // paints.
                           GameApp.fillRegion(gr, 0, 0, 176, stg.screen.battle.dividerY);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 5:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           GameApp.fillRegion(gr, 0, 0, 176, stg.screen.battle.dividerY);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           // As in the in-battle variant 1 table, sound is requested on every
                           // paint of this state.
                           stg.audio.play(0, 4, 5);
                           break;
                        case 6:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           // This state draws backdrop D without the black band, so D is not cut
                           // off at dividerY.
                           stg.drawBackdropD();
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 7:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  // Variants 2 and 3, and any unlisted variant, draw nothing in the story view
                  // outside battle.
                  case 2:
                  case 3:
                  default:
                     break;
                  case 4:
                     if(stg.type == 6) {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           stg.drawBackdropB();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     } else {
                        switch(stg.state) {
                        case 0:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 1:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           stg.drawBackdropD();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 2:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropB();
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 3:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropC();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 4:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 5:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 6:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           stg.drawBackdropA();
                           gr.setColor(0);
                           gr.fillRect(0, stg.screen.battle.dividerY, 176, 208 - stg.screen.battle.dividerY);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        case 7:
                           gr.setColor(0);
                           gr.fillRect(0, 0, 176, 208);
                           gr.setColor(16777215);
                           stg.panel.draw(gr, 10, 1);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  }
                  break;
               default:
                  break;
               }
            }
        } else {
            // BattleState draws the fight first; the dialog text, HUD and start sprite below all
            // go on top of it.
            this.battle.render(gr);
            // -1 means no dialog. Otherwise the line is taken by the shared textIndex from
            // whichever array useAltText selects, so that array must have an entry at that index.
            if (GameConfig.selectedDialog != -1) {
                gr.setFont(FONT);
                hintText = GameConfig.useAltText
                        ? GameConfig.altTexts[GameConfig.textIndex]
                        : GameConfig.texts[GameConfig.textIndex];
                gr.setColor(16777215);
                gr.drawString(hintText,
                        (176 - FONT.stringWidth(hintText)) / 2,
                        this.battle.textY + 20, 20);
                // The two prompts sit one line above battle.buttonY, one flush left and the other
                // flush right by its measured width.
                gr.drawString("跳过", 0, this.battle.buttonY - LINE_HEIGHT, 20);
                gr.drawString("下一步",
                        176 - FONT.stringWidth("下一步"),
                        this.battle.buttonY - LINE_HEIGHT, 20);
            }
            int xOffset;
            // The HUD appears only once init has loaded uiImage; before that, only the fight, the
            // dialog and the start sprite are drawn.
            if (this.uiImage != null) {
                gr.drawImage(this.leftIcon, 1, 1, 20);
                gr.drawImage(this.rightIcon, 176 - this.rightIcon.getWidth() - 1, 1, 20);
                gr.setColor(16418321);
                // Frame for the left health bar, x 29 to 74. The bar inside starts at x 30 and is
                // hp / 7 px wide, so hp 280 fills 40 px.
                gr.drawRect(29, 2, 45, 7);
                if (GameConfig.roundTimer < 100) {
                    xOffset = 81;
                    // The counter shows two digits only while roundTimer is 0 to 99. At 100 or more
                    // nothing is drawn, and a negative value would index digitWidths out of range
                    // in drawDigit.
                    this.digitValue = GameConfig.roundTimer / 10;
                    // The tens digit always goes at x 81, so values under 10 show a leading zero:
                    // 7 draws 0 and then 7.
                    this.drawDigit(gr, this.digitValue, 81, 1);
                    this.digitValue = GameConfig.roundTimer % 10;
                    if (this.digitValue == 1) {
                        xOffset += 4;
                    }
                    // The ones digit is placed at xOffset + 1 + its own width. At 47 the
                    // ones digit 7 lands at 81 + 1 + 6 = 88. At 41 it lands at 85 + 1 +
                    // 4 = 90.
                    this.drawDigit(gr, this.digitValue, xOffset + 1 + digitWidths[this.digitValue], 1);
                }
                // From here, xOffset is reused as the x of each lives icon.
                xOffset = 0;
                gr.setColor(16418321);
                gr.drawRect(101, 2, 45, 7);
                gr.setColor(89, 8, 116);
                // Right end of the left bar; the left damage trail starts here.
                int barRight = 30 + BattleState.leftFighter.hp / 7;
                // Three stacked fills shade each bar. Rows 3 to 7 get the first color, rows 4 to 7
                // are overdrawn with the second and rows 5 and 6 with the third. This leaves row 3
                // dark, rows 4 and 7 mid and rows 5 and 6 light.
                gr.fillRect(30, 3, BattleState.leftFighter.hp / 7, 5);
                // The right bar is anchored at its right end, x 102 + maxHp / 7, and
                // grows leftward. With maxHp 280 the end is 142, so hp 140 starts the bar
                // at 122 with width 20.
                int barLeftEdge = 101 + 1 + BattleConfig.maxHp / 7 - BattleState.rightFighter.hp / 7;
                gr.fillRect(barLeftEdge, 3, BattleState.rightFighter.hp / 7, 5);
                gr.setColor(139, 13, 181);
                gr.fillRect(30, 4, BattleState.leftFighter.hp / 7, 4);
                gr.fillRect(barLeftEdge, 4, BattleState.rightFighter.hp / 7, 4);
                gr.setColor(231, 158, 255);
                gr.fillRect(30, 5, BattleState.leftFighter.hp / 7, 2);
                gr.fillRect(barLeftEdge, 5, BattleState.rightFighter.hp / 7, 2);
                gr.setColor(188, 0, 84);
                // The trail covers the span from hp / 7 to trailHp / 7 and is 7 rows tall, taller
                // than the bar. hp 140 with trailHp 210 puts it at barRight 50 with width 30 - 20
                // = 10. If trailHp / 7 does not exceed hp / 7, the width is zero or less and
                // fillRect draws nothing.
                if(BattleState.leftFighter.trailHp > 0) {
                    gr.fillRect(barRight, 3, BattleState.leftFighter.trailHp / 7 - BattleState.leftFighter.hp / 7, 7);
                }

                // The right bar grows leftward, so its trail lies left of barLeftEdge. hp 140 with
                // trailHp 210 gives 10 px from x 112, up to the bar at 122.
                if(BattleState.rightFighter.trailHp > 0) {
                    gr.fillRect(101 + 1 + BattleConfig.maxHp / 7 - BattleState.rightFighter.trailHp / 7, 3, BattleState.rightFighter.trailHp / 7 - BattleState.rightFighter.hp / 7, 7);
                }

                int i;
                // Left lives run rightward 16 px apart from x 30: 30, 46, 62. Each icon is cut
                // from uiImage by a 14 by 14 clip, with the sheet shifted left 64 px so that its
                // columns 64 to 77 fall inside; the clip is reset to the full area after each
                // icon.
                for(i = 0; i < BattleState.leftFighter.lives; ++i) {
                    xOffset = 30 + (i << 4);
                    gr.setClip(xOffset, 10, 14, 14);
                    gr.drawImage(this.uiImage, xOffset - 64, 10, 20);
                    gr.setClip(0, 0, 176, 208);
                }

                for(i = 0; i < BattleState.rightFighter.lives; ++i) {
                    // Shift binds looser than subtraction, so this is (1 - i) << 4. The
                    // right-hand lives run right to left: life 0 at x 132, life 1 at 116, life 2
                    // at 100.
                    xOffset = 116 + (1 - i << 4);
                    gr.setClip(xOffset, 10, 14, 14);
                    gr.drawImage(this.uiImage, xOffset - 64, 10, 20);
                    gr.setClip(0, 0, 176, 208);
                }

                gr.setColor(16777215);
                // Left gauge frame, spanning x 2 to 43 and y 199 to 207, with room for five 8 px
                // blocks at x 3, 11, 19, 27 and 35.
                gr.drawRect(2, 199, 41, 8);
                // Filled blocks go left to right, one per gauge level, getting lighter as i grows;
                // for i of 5 or more no case matches and the previous color stays.
                for(i = 0; i < BattleState.leftFighter.gaugeLevels; ++i) {
                    switch(i) {
                        case 0:
                            gr.setColor(7, 53, 139);
                            break;
                        case 1:
                            gr.setColor(9, 71, 186);
                            break;
                        case 2:
                            gr.setColor(11, 96, 253);
                            break;
                        case 3:
                            gr.setColor(92, 149, 255);
                            break;
                        case 4:
                            gr.setColor(158, 192, 255);
                            break;
                    }
                    gr.fillRect(3 + (i << 3), 200, 8, 7);
                }

                // The part-filled block starts right after the full levels and is gaugeFill -
                // gaugeLevels * gaugeSegment px wide. With gaugeSegment 8, 2 levels and gaugeFill
                // 20, it covers x 19 to 22.
                if (BattleState.leftFighter.gaugeFill > 0) {
                    gr.setColor(255, 191, 220);
                    gr.fillRect(3 + (BattleState.leftFighter.gaugeLevels * BattleConfig.gaugeSegment), 200, BattleState.leftFighter.gaugeFill - (BattleState.leftFighter.gaugeLevels * BattleConfig.gaugeSegment), 7);
                }

                // At a full gauge with ultimateReady set, all five blocks are painted again in a
                // red-to-pink ramp over the blue ones, darkest at x 3.
                if(BattleState.leftFighter.gaugeLevels == 5 && BattleState.leftFighter.ultimateReady) {
                    for(i = 0; i < BattleState.leftFighter.gaugeLevels; ++i) {
                        switch(i) {
                            case 0:
                                gr.setColor(188, 0, 84);
                                break;
                            case 1:
                                gr.setColor(247, 6, 114);
                                break;
                            case 2:
                                gr.setColor(252, 42, 136);
                                break;
                            case 3:
                                gr.setColor(255, 107, 173);
                                break;
                            case 4:
                                gr.setColor(255, 191, 220);
                                break;
                        }
                        gr.fillRect(3 + (i << 3), 200, 8, 7);
                    }
                }

                gr.setColor(16777215);
                // Right gauge frame, x 132 to 173, placed as the mirror of the left one.
                gr.drawRect(132, 199, 41, 8);
                for(i = 0; i < BattleState.rightFighter.gaugeLevels; ++i) {
                    // The color is picked by gaugeLevels - i - 1, not by block position.
                    // With 3 levels, the block at 165 takes the case-2 color and the block at 149
                    // takes the case-0 color.
                    switch(BattleState.rightFighter.gaugeLevels - i - 1) {
                        case 0:
                            gr.setColor(158, 192, 255);
                            break;
                        case 1:
                            gr.setColor(92, 149, 255);
                            break;
                        case 2:
                            gr.setColor(11, 96, 253);
                            break;
                        case 3:
                            gr.setColor(9, 71, 186);
                            break;
                        case 4:
                            gr.setColor(7, 53, 139);
                            break;
                    }
                    // Blocks fill from the right edge inward: i 0 at x 165, i 1 at 157, and so on
                    // down to i 4 at 133.
                    gr.fillRect(133 + ((5 - i - 1) << 3), 200, 8, 7);
                }

                if(BattleState.rightFighter.gaugeFill > 0) {
                    gr.setColor(255, 191, 220);
                    // The right part-filled block ends where the blocks of the full levels begin.
                    // With gaugeSegment 8, 2 levels and gaugeFill 20, x = 133 + 40 - 20 = 153 with
                    // width 4, reaching the block at 157.
                    gr.fillRect(133 + 5 * BattleConfig.gaugeSegment - BattleState.rightFighter.gaugeFill, 200, BattleState.rightFighter.gaugeFill - BattleState.rightFighter.gaugeLevels * BattleConfig.gaugeSegment, 7);
                }

                if(BattleState.rightFighter.gaugeLevels == 5 && BattleState.rightFighter.ultimateReady) {
                    for(i = 0; i < BattleState.rightFighter.gaugeLevels; ++i) {
                        // With five levels the blocks land where the normal loop put them, but
                        // this ramp runs from x 165 with (255, 191, 220) to x 133 with (188, 0,
                        // 84).
                        switch(BattleState.rightFighter.gaugeLevels - i - 1) {
                            case 0:
                                gr.setColor(188, 0, 84);
                                break;
                            case 1:
                                gr.setColor(247, 6, 114);
                                break;
                            case 2:
                                gr.setColor(252, 42, 136);
                                break;
                            case 3:
                                gr.setColor(255, 107, 173);
                                break;
                            case 4:
                                gr.setColor(255, 191, 220);
                                break;
                        }
                        gr.fillRect(133 + ((BattleState.rightFighter.gaugeLevels - 1 - i) << 3), 200, 8, 7);
                    }
                }

            }

            // Drawn last in the battle view so that it lies over the HUD; init places it at (88,
            // 104), the middle of the area, and starts it hidden.
            if (startSprite.visible) {
                startSprite.draw(gr);
            }
        }
        // The menu is drawn over either view, after everything else, whenever showMenu is set.
        if (GameConfig.showMenu) {
            gr.setFont(FONT);
            switch(menuState) {
            case 0:
              // Menu panel with a two-tone border
              gr.setColor(6710886);
              // The fills step in by one pixel at the top and left, leaving one-pixel strips of
              // the first and second colors there, while on the right and bottom the second color
              // shows two pixels wide.
              gr.fillRect(41, 42, 94, 124);
              gr.setColor(3355443);
              gr.fillRect(42, 43, 93, 123);
              gr.setColor(16477187);
              gr.fillRect(43, 44, 90, 120);

              // Menu items
              int itemY = 44 + (LINE_HEIGHT + 12);
              gr.setColor(14540253);
              for(int i = 0; i < this.menuItems.length; ++i) {
               gr.drawString(this.menuItems[i], 88, itemY + i * LINE_HEIGHT, 17);
              }

              // Selected item highlighted
              gr.setColor(12648982);
              // The selected entry is drawn a second time, in the highlight color, over its normal
              // text.
              gr.drawString(this.menuItems[this.menuIndex], 88, itemY + this.menuIndex * LINE_HEIGHT, 17);
              return;

            // The help page clears the whole area first, so nothing of the view behind shows while
            // help is open.
            case 1:
                gr.setColor(0);
                gr.fillRect(0, 0, 176, 208);
                HelpScreen.render(gr);
                return;
            }
        }
    }

    /**
     * Draws one digit glyph from uiImage. The clip is the glyph's width by 8 px at (x, 1), and the
     * sheet is shifted left by the column where that glyph starts, so only that glyph shows. For 3
     * at x 88 the sheet starts at 72, putting its column 16 at 88 inside a clip from 88 to 93. The
     * glyph row is fixed at y 1 whatever y is passed, and a digit outside 0 to 9 fails on the
     * digitWidths lookup.
     */
    private void drawDigit(Graphics g, int digit, int x, int y) {
        g.setClip(x, 1, digitWidths[digit], 8);
        switch (digit) {
            case 0:
                g.drawImage(this.uiImage, x, 1, 20);
                break;
            case 1:
                g.drawImage(this.uiImage, x - 6, 1, 20);
                break;
            case 2:
                g.drawImage(this.uiImage, x - 10, 1, 20);
                break;
            case 3:
                g.drawImage(this.uiImage, x - 16, 1, 20);
                break;
            case 4:
                g.drawImage(this.uiImage, x - 22, 1, 20);
                break;
            case 5:
                g.drawImage(this.uiImage, x - 29, 1, 20);
                break;
            case 6:
                g.drawImage(this.uiImage, x - 36, 1, 20);
                break;
            case 7:
                g.drawImage(this.uiImage, x - 43, 1, 20);
                break;
            case 8:
                g.drawImage(this.uiImage, x - 50, 1, 20);
                break;
            case 9:
                g.drawImage(this.uiImage, x - 57, 1, 20);
        }
        // Restores the full-area clip so that later HUD drawing is not cut to the glyph box.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Maps a character id from 0 to 7 to its portrait resource through TepImage.loadIcon and
     * returns null for any other id; the ids match those in leftCharacter and rightCharacter.
     */
    private static Image loadIcon(int charId) {
        switch (charId) {
            case 0:
                return TepImage.loadIcon("/wukong_icon.png");
            case 1:
                return TepImage.loadIcon("/wufan_icon.png");
            case 2:
                return TepImage.loadIcon("/no18_icon.png");
            case 3:
                return TepImage.loadIcon("/frisa_icon.png");
            case 4:
                return TepImage.loadIcon("/terankese_icon.png");
            case 5:
                return TepImage.loadIcon("/duandi_icon.png");
            case 6:
                return TepImage.loadIcon("/gero_icon.png");
            case 7:
                return TepImage.loadIcon("/shalu_icon.png");
            default:
                return null;
        }
    }

    /**
     * Release all battle assets and reset state.
     */
    protected final void release() {
        // The fighters live in static BattleState fields, so they are cleared here explicitly;
        // otherwise they would stay reachable after this screen drops its battle.
        BattleState.leftFighter = null;
        BattleState.rightFighter = null;
        this.battle = null;
        this.uiImage = null;
        this.leftIcon = null;
        this.rightIcon = null;
        startSprite = null;
        // The selected characters go back to their initial values, so the next load starts from 1
        // and 0 unless they are set again first.
        leftCharacter = 1;
        rightCharacter = 0;
        this.gameState.release();
        this.tempImageA = null;
        this.tempImageB = null;
        this.tempImageC = null;
        // Asks the VM to collect the images and fighter objects just dropped; the call is only a
        // hint.
        System.gc();
    }

    /**
     * Builds the battle in steps and reports progress along the way: 10 through loadProgress, then
     * 30 and, via init, 100 through app.setProgress, then a final repaint at 100. In mode 0 only
     * the bare BattleState is made and init is not called.
     */
    protected final void load() {
        try {
            GameApp.loadProgress = 10;
            this.battle = new BattleState();
            // The back-link lets BattleState reach this screen, which init relies on for its
            // requestRepaint calls through state.screen.
            this.battle.screen = this;
            if (GameConfig.mode != 0) {
                // Stage chosen by the right-hand character: 0 and 1 give 0, 2 gives 3, 3 gives 1,
                // 4 gives 2, 5 and 7 give 5, 6 gives 4, and any other id gives 0.
                this.battle.setStage(rightCharacter == 0 ? 0 : rightCharacter == 1 ? 0 : rightCharacter == 2 ? 3 : rightCharacter == 3 ? 1 : rightCharacter == 4 ? 2 : rightCharacter == 5 ? 5 : rightCharacter == 6 ? 4 : rightCharacter == 7 ? 5 : 0);
            }
            app.setProgress(30);
            if (GameConfig.mode != 0) {
                init();
            }
            System.gc();
            requestRepaint(100);
            // Pauses the loading thread for 100 ms after the final repaint request.
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize battle with the selected characters.
     * Creates both fighters, starts the match for the current mode,
     * and loads UI icons/sprites.
     */
    public final void init() {
      BattleState state = this.battle;
      // The shared battle data is loaded by the first init only and kept for later matches.
      if (BattleConfig.sharedData == null) {
          BattleConfig.loadSharedData();
      }
      (BattleState.leftFighter = state.createFighter(leftCharacter)).direction = 3;
      BattleState.leftFighter.x = state.startX;
      // prepare runs on each fighter right after its position is set and before the match begins.
      BattleState.leftFighter.prepare();
      // Repaints between the two fighter setups, passing 60 here and 90 after the right fighter;
      // the value goes to GameApp.loadProgress, the loading bar.
      state.screen.requestRepaint(60);
      (BattleState.rightFighter = state.createFighter(rightCharacter)).direction = 2;
      BattleState.rightFighter.x = 176 - state.startX;
      BattleState.rightFighter.prepare();
      state.screen.requestRepaint(90);
      // Mode 2 starts the match through beginSpecialMatch and every other mode uses beginMatch;
      // either way, both fighters exist by then.
      if (GameConfig.mode == 2) {
          state.beginSpecialMatch();
      } else {
          state.beginMatch();
      }
      System.gc();
      // The HUD images load after the match has begun, and render draws no HUD until uiImage is
      // set here.
      this.uiImage = TepImage.loadIcon("/bui.png");
      this.leftIcon = loadIcon(leftCharacter);
      this.rightIcon = loadIcon(rightCharacter);
      // The start sprite is created hidden and centered at (88, 104); it has to be made visible
      // elsewhere before render draws it in the battle view.
      startSprite = new SpriteAnimation("/start.tes", "/start.png");
      startSprite.visible = false;
      startSprite.x = 88;
      startSprite.y = 104;
      app.setProgress(100);
   }

   /**
     * Handle key press events.
     * When the menu is shown: codes 64/16384 and 4096/32768 move the selection,
     *   1/512/262144 select, 2 closes the menu; on the help page 2 goes back
     *   and 256/65536 and 1024/131072 change pages.
     * When the menu is hidden: code 1 toggles the menu during battle
     *   while no dialog is selected.
     */
    protected final void onKey(int key) {
        // Keys arrive as numeric codes. While the menu shows they navigate it; while it is hidden,
        // only code 1 does anything here.
        if (GameConfig.showMenu) {
            switch (this.menuState) {
                case 0:
                    switch (key) {
                        case 1:
                        case 512:
                        case 262144:
                            switch (this.menuIndex) {
                                case 0:
                                    // Entry 0 only hides the menu; battle and story state are left
                                    // as they were.
                                    GameConfig.showMenu = false;
                                    return;
                                case 1:
                                    this.menuState = 1;
                                    return;
                                // Leaving opens screen 1 outside mode 0 and screen 0 in mode 0,
                                // and only then releases this screen's assets.
                                case 2:
                                    if (GameConfig.mode != 0) {
                                        GameApp.openScreen(1);
                                    } else {
                                        GameApp.openScreen(0);
                                    }
                                    // After release, battle and the fighters are null, so this
                                    // screen's battle view must not be painted again before the
                                    // next load.
                                    this.release();
                                    return;
                                case 3:
                                    GameApp.openScreen(0);
                                    this.release();
                                    return;
                                default:
                                    return;
                            }
                        // Key 2 closes the menu but keeps menuState and menuIndex; reopening with
                        // key 1 resets menuIndex to 0.
                        case 2:
                            GameConfig.showMenu = false;
                            return;
                        case 64:
                        case 16384:
                            if (GameConfig.showMenu) {
                                this.menuIndex--;
                                // Moving up from entry 0 gives -1, which wraps to 3, the last of
                                // the four entries; moving down from 3 wraps to 0.
                                this.menuIndex = this.menuIndex < 0 ? 3 : this.menuIndex;
                                return;
                            }
                            return;
                        case 4096:
                        case 32768:
                            if (GameConfig.showMenu) {
                                this.menuIndex++;
                                this.menuIndex = this.menuIndex > 3 ? 0 : this.menuIndex;
                                return;
                            }
                            return;
                    }
                    return;
                case 1:
                    switch (key) {
                        case 2:
                            // Going back keeps menuIndex, so the help entry is still highlighted
                            // on the list.
                            this.menuState = 0;
                            return;
                        case 256:
                        case 65536:
                            // Page changes stop at the ends, keeping page within 0 to pageCount -
                            // 1.
                            if (HelpScreen.page > 0) {
                                HelpScreen.page--;
                            }
                            return;
                        case 1024:
                        case 131072:
                            if (HelpScreen.page < HelpScreen.pageCount - 1) {
                                HelpScreen.page++;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else {
            switch (this.menuState) {
                case 0:
                    switch (key) {
                        case 1:
                            // The menu opens only in the battle view and while no dialog is
                            // selected. Since showMenu is false in this branch, the toggle always
                            // opens it, starting on entry 0.
                            if (GameConfig.sceneMode != 0 && GameConfig.selectedDialog == -1) {
                                GameConfig.showMenu = !GameConfig.showMenu;
                                this.menuIndex = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Stores the value in GameApp.loadProgress, the loading bar's value, before asking for a
     * repaint, so it is in place when the paint runs.
     */
    public final void requestRepaint(int progress) {
        GameApp.loadProgress = progress;
        this.app.repaint();
    }
}
