/*
 * Draws one of three fixed pages, chosen by the static page index. It also passes loading progress
 * from the menu load on to the canvas, which repaints the bar.
 */
package albezo;

import javax.microedition.lcdui.Graphics;

/**
 * The help pages of the pause menu. It also hands the menu-load progress on to GameApp.
 */
public final class HelpScreen implements UiConstants {
    private static final String[][] PAGES = {
        {"按键", "左软键: 菜单 / 跳过", "右软键: 返回 / 下一步", "2/8 或上下: 选择", "5 或确定: 确认"},
        {"战斗画面", "上方: 头像, 时间, 体力", "体力后的红条: 伤害", "头像下: 剩余生命", "下方: 气槽"},
        {"模式", "故事模式: 剧情与战斗", "对战模式: 自选对手", "特别对战: 一条命,", "气槽全满"},
    };
    /**
     * Shared page index from 0 to pageCount - 1; render uses it as it stands.
     */
    static int page;
    static int pageCount = PAGES.length;
    private final GameApp app;

    HelpScreen(GameApp app) {
        this.app = app;
    }

    void setProgress(int value) {
        app.setProgress(value);
    }

    /**
     * Draws the current page in white, with its number and arrows to the pages beside it.
     */
    static void render(Graphics g) {
        g.setColor(16777215);
        for (int i = 0; i < PAGES[page].length; i++) {
            // Lines are LINE_HEIGHT + 4 apart starting at y 8, with anchor 20, TOP|LEFT.
            g.drawString(PAGES[page][i], 8, 8 + i * (LINE_HEIGHT + 4), 20);
        }
        // Anchor 33 is BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
        g.drawString(String.valueOf(page + 1).concat("/").concat(String.valueOf(pageCount)), 88, 204, 33);
        // An arrow shows only where a page lies on that side, so page 1 of 3 shows only ">".
        if (page > 0) {
            g.drawString("<", 4, 204, 36);
        }
        if (page < pageCount - 1) {
            g.drawString(">", 172, 204, 40);
        }
    }
}
