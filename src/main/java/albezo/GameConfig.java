/*
 * Keeps the match state as statics that GameApp, GameScreen and Stage read and write from both the
 * key thread and the game thread. Only the story stage lives on the instance. release puts the
 * shared view state back for the next match.
 */
package albezo;

/**
 * The state of the match that the screens share: the view, the menu, the mode, the pre-fight
 * dialog and the round timer. GameApp holds the one instance as gameState.
 */
public final class GameConfig {
    /**
     * 0 shows the story scene, any other value the battle.
     */
    static int sceneMode;
    static boolean showMenu;
    /**
     * 0 story, 1 versus, 2 special match.
     */
    static int mode;
    /**
     * -1 is no dialog, 0 the pre-fight dialog.
     */
    static int selectedDialog = -1;
    static boolean useAltText;
    /**
     * The pre-fight dialog, shown one line per textIndex; altTexts replaces it in the special
     * match.
     */
    static String[] texts = {"来吧，一决胜负！", "我不会手下留情。", "准备好了吗？"};
    static String[] altTexts = {"这是特别对战！", "必杀技已经就绪。", "只有一条命！"};
    static int textIndex;
    /**
     * The round timer, 99 at the start of a match.
     */
    static int roundTimer;
    Stage stage;

    /**
     * Returns the view to the story scene and closes the dialog and menu; the round timer is left
     * for begin to reset.
     */
    void release() {
        stage = null;
        sceneMode = 0;
        showMenu = false;
        selectedDialog = -1;
        textIndex = 0;
        useAltText = false;
    }
}
