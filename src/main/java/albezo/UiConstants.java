/*
 * Creates the small system font once, and derives from it the line height that all text layout
 * steps by.
 */
package albezo;

import javax.microedition.lcdui.Font;

/**
 * The font and line height that the screens lay their text out with.
 */
public interface UiConstants {
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int LINE_HEIGHT = FONT.getHeight();
}
