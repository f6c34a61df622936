/*
 * Runs the story scenes of one story-mode match. The constructor picks the scene set from the
 * opponent, and lines() gives the current scene's text. next or updateTimer advance state until
 * end sets up the battle and switches to the in-battle scene. Finally end hands over to the battle
 * view by setting sceneMode to 1. The class also draws the backdrops and portraits the scenes use,
 * with the graphics of the frame being painted.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

/**
 * The story scenes of a story-mode match: one before the battle and one in it. GameScreen.render
 * draws them state by state; keys and updateTimer move the state on.
 */
public final class Stage {
    /**
     * Only group 0 has scenes.
     */
    static int group;
    /**
     * The scene set: the opponent's stage.
     */
    static int variant;
    boolean inBattle;
    int state;
    /**
     * The player's character.
     */
    int type;
    Panel panel;
    GameScreen screen;
    Audio audio = new Audio();
    long timeNow;
    long lastTime;
    /**
     * A count for the slide; next puts it back to 12 in every state.
     */
    int countdown = 12;
    /**
     * The lines of each scene, one per state. Their lengths follow the render switch.
     */
    private static final String[] NONE = {};
    private static final String[] V0_SHORT = {"又是这条山路。", "前面有人挡路。"};
    private static final String[] V0_LONG = {"山路上风很大。", "远处传来脚步声。", "是谁在那里？",
        "树林里有动静。", "一道身影闪过。", "他在等我。"};
    private static final String[] V1_SHORT = {"城门已经关了。", "只能硬闯了。"};
    private static final String[] V1_LONG = {"夜色中的古城。", "城墙上有灯光。", "守卫换班了。",
        "机会来了。", "一道白光！", "钟声响起。", "烟尘散去。", "他就在前面。"};
    private static final String[] V4_SHORT = {"这里很安静。", "安静得可怕。"};
    private static final String[] V4_LONG = {"废墟里一片寂静。", "地上有足迹。", "足迹通向深处。",
        "墙上刻着字。", "看不清写的什么。", "有人来了。", "是他！", "没有退路了。"};
    private static final String[] V0_BATTLE = {"你终于来了。", "我等你很久了。", "少废话。", "出手吧！",
        "风停了。", "两人对视。", "尘土飞扬。", "就是现在！", "开战！"};
    private static final String[] V1_BATTLE = {"站住！", "你是谁？", "不必多问。", "那就动手吧。",
        "城中一片混乱。", "钟声不断。", "他拔出了武器。", "月光照在刀上。", "开战！"};
    private static final String[] V4_BATTLE = {"你不该来这里。", "我必须来。", "那就别怪我。", "来吧！",
        "开战！"};
    private static final String[] V5_BATTLE = {"又见面了。", "他来了。", "这一次不一样。", "我已经变强了。",
        "是吗？", "两人对峙。", "他冲了过来！", "好快！", "挡住了。", "再来！", "火光四起。", "烟雾弥漫。",
        "谁也不退。", "开战！"};

    Stage(GameScreen screen) {
        this.screen = screen;
        panel = new Panel(this);
        type = GameScreen.leftCharacter;
        int opponent = GameScreen.rightCharacter;
        // The same mapping GameScreen.load uses for the stage.
        variant = opponent == 2 ? 3 : opponent == 3 ? 1 : opponent == 4 ? 2 : opponent == 5 || opponent == 7 ? 5 : opponent == 6 ? 4 : 0;
        if (BattleConfig.sharedData == null) {
            BattleConfig.loadSharedData();
        }
        // Variants 2 and 3, and variant 5 before the battle, have no lines, so the pre-battle
        // scene ends at once.
        if (lines().length == 0) {
            end();
        }
    }

    String[] lines() {
        switch (variant) {
            case 0:
                // The short scene plays when the player is a given character: variant 0 with
                // player 0 gets 2 lines instead of 6.
                return inBattle ? V0_BATTLE : type == 0 ? V0_SHORT : V0_LONG;
            case 1:
                return inBattle ? V1_BATTLE : type == 3 ? V1_SHORT : V1_LONG;
            case 4:
                return inBattle ? V4_BATTLE : type == 6 ? V4_SHORT : V4_LONG;
            case 5:
                return inBattle ? V5_BATTLE : NONE;
            default:
                return NONE;
        }
    }

    /**
     * Moves to the next state. Each state starts with lastTime 0 and the slide's countdown at 12.
     */
    void next() {
        lastTime = 0L;
        countdown = 12;
        // With the 2 short lines, state 1 becomes 2 here and the scene ends.
        if (++state >= lines().length) {
            end();
        }
    }

    /**
     * Past the scene before the battle the match is set up and the scene in it starts; past that
     * one the battle view shows. A scene with no states is passed at once.
     */
    private void end() {
        if (!inBattle) {
            // state is reset before the battle lines are looked up, so the in-battle scene starts
            // at 0. Variants 2 and 3 have no lines there either, and go straight to sceneMode 1
            // below.
            state = 0;
            screen.battle.setStage(variant);
            screen.init();
            inBattle = true;
        }
        if (state >= lines().length) {
            GameConfig.sceneMode = 1;
        }
    }

    /**
     * Moves the state on after 2 seconds; render calls it for in-battle states above 3.
     */
    void updateTimer() {
        timeNow = System.currentTimeMillis();
        // The first call in a state only stamps the time, so each state lasts 2 s from the moment
        // render first reaches it; next clears lastTime again.
        if (lastTime == 0L) {
            lastTime = timeNow;
        } else if (timeNow - lastTime >= 2000L) {
            next();
        }
    }

    void drawBackdropA() {
        drawBackdrop(0);
    }

    void drawBackdropB() {
        drawBackdrop(1);
    }

    void drawBackdropC() {
        drawBackdrop(2);
    }

    void drawBackdropD() {
        drawBackdrop(3);
    }

    private static void drawBackdrop(int layer) {
        // GameApp.graphics is only the frame being painted, so these methods run from inside
        // paint. Map 6 holds the story backdrops, layers 0 to 3.
        GameApp.graphics.drawImage(BattleConfig.sharedData[6][layer], 0, 0, 20);
    }

    /**
     * The player's icon at the left and the opponent's at the right, standing on dividerY.
     */
    void drawPortraits(Graphics g) {
        int y = screen.battle.dividerY;
        // Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT.
        g.drawImage(screen.leftIcon, 0, y, 36);
        g.drawImage(screen.rightIcon, 176, y, 40);
    }
}
