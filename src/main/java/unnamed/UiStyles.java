/*
 * Builds a fixed set of display styles once, in the static initializer, and lets them be found by
 * name. It also offers a helper that switches screens while remembering where to return. Each
 * plain browser text, link and input style points to a focused counterpart through its key and
 * value arrays, so the focused styles are built first. currentStyle and pendingStyle both start as
 * the default style.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class UiStyles {

    private static Font defaultFont;
    private static BaseRecord renderCache;
    private static RenderCache renderState;
    public static final PropertySet defaultStyle;

    private static PropertySet browserOptionStyle;
    private static PropertySet browserOptionItemStyle;
    private static PropertySet browserStyle;
    private static PropertySet rssDescriptionAlertStyle;
    private static PropertySet browserLinkFocusedStyle;
    private static PropertySet browserTextBoldItalicFocusedStyle;
    private static PropertySet browserTextBoldFocusedStyle;
    private static PropertySet browserTextFocusedStyle;
    private static PropertySet browserTextItalicFocusedStyle;
    private static PropertySet browserInputFocusedStyle;
    private static PropertySet browserTextBoldItalicStyle;
    private static PropertySet browserTextStyle;
    private static PropertySet browserInputStyle;
    private static PropertySet browserTextBoldStyle;
    private static PropertySet browserLinkStyle;
    private static PropertySet browserTextItalicStyle;
    public static PropertySet currentStyle;
    private static Hashtable stylesByName;
    public static PropertySet pendingStyle;
    public static ActiveView mainScreen;
    public static Display display;
    public static RepaintThread appScreen;
    public final static Command okCommand;

    /**
     * Shows screen and, if it is returnable and has no return target yet, records the screen it
     * replaces. A TransientScreen on display is never recorded; the target is left null instead.
     * Example: with A shown, showing a fresh returnable B sets B's return to A, and showing B
     * again later keeps A.
     */
    public static void showScreen(final Display display, final Displayable screen) {
        Displayable current;
        if ((current = display.getCurrent()) instanceof TransientScreen) {
            current = null;
        }
        ReturnableScreen returnable;
        if (screen instanceof ReturnableScreen && (returnable = (ReturnableScreen) screen).returnScreen == null) {
            returnable.returnScreen = current;
        }
        display.setCurrent(screen);
    }

    static {
        // Font.getFont(0, 0, 0) is the system face in plain style at medium size; the styles below
        // use style 1 for bold, 2 for italic and 3 for both.
        UiStyles.defaultFont = Font.getFont(0, 0, 0);
        defaultStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, UiStyles.defaultFont, null, null, null, null);
        UiStyles.browserOptionStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2049, 0, null, UiStyles.defaultFont, null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserOptionItemStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, UiStyles.defaultFont, null, null, null, null);
        UiStyles.browserStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, UiStyles.defaultFont, null, null, null, null);
        UiStyles.rssDescriptionAlertStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, null, UiStyles.defaultFont, null, null, null, null);
        // The focused styles use 16711680 in the slot where the plain ones use 0, and again in
        // their BorderStyle; each one carries key 209 with FALSE_FLAG.
        UiStyles.browserLinkFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new BorderStyle(16711680, false), Font.getFont(0, 1, 0), null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserTextBoldItalicFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new BorderStyle(16711680, false), Font.getFont(0, 3, 0), null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserTextBoldFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new BorderStyle(16711680, false), Font.getFont(0, 1, 0), null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserTextFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new BorderStyle(16711680, false), Font.getDefaultFont(), null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserTextItalicFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 16711680, new BorderStyle(16711680, false), Font.getFont(0, 2, 0), null, null, new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        UiStyles.browserInputFocusedStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2049, 16711680, new BorderStyle(16711680, false), Font.getDefaultFont(), null, new BackgroundStyle(1321040, 2, 10, 10), new short[]{209}, new Object[]{PropertySet.FALSE_FLAG});
        // From here on, the plain styles list keys 209 and 1, with FALSE_FLAG and their focused
        // style as values in the same order. The focused style must already be assigned, or a null
        // would be stored in its place.
        UiStyles.browserTextBoldItalicStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new BorderStyle(0, false), Font.getFont(0, 3, 0), null, null, new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserTextBoldItalicFocusedStyle});
        UiStyles.browserTextStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new BorderStyle(0, false), Font.getDefaultFont(), null, null, new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserTextFocusedStyle});
        // The input style is the only one with 2 in the six slots where the others have 1, and it
        // and its focused form are the two styles with a BackgroundStyle.
        UiStyles.browserInputStyle = new PropertySet(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2049, 0, new BorderStyle(0, false), Font.getDefaultFont(), null, new BackgroundStyle(1987926, 1, 10, 10), new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserInputFocusedStyle});
        UiStyles.browserTextBoldStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new BorderStyle(0, false), Font.getFont(0, 1, 0), null, null, new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserTextBoldFocusedStyle});
        UiStyles.browserLinkStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 255, new BorderStyle(255, false), Font.getFont(0, 1, 0), null, null, new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserLinkFocusedStyle});
        UiStyles.browserTextItalicStyle = new PropertySet(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, new BorderStyle(0, false), Font.getFont(0, 2, 0), null, null, new short[]{209, 1}, new Object[]{PropertySet.FALSE_FLAG, UiStyles.browserTextItalicFocusedStyle});
        UiStyles.currentStyle = UiStyles.defaultStyle;
        (UiStyles.stylesByName = new Hashtable(17)).put("browseroption", UiStyles.browserOptionStyle);
        UiStyles.stylesByName.put("default", UiStyles.defaultStyle);
        UiStyles.stylesByName.put("browseroptionitem", UiStyles.browserOptionItemStyle);
        UiStyles.stylesByName.put("browser", UiStyles.browserStyle);
        UiStyles.stylesByName.put("rssdescriptionalert", UiStyles.rssDescriptionAlertStyle);
        UiStyles.stylesByName.put("browserlinkfocused", UiStyles.browserLinkFocusedStyle);
        UiStyles.stylesByName.put("browsertextbolditalicfocused", UiStyles.browserTextBoldItalicFocusedStyle);
        UiStyles.stylesByName.put("browsertextboldfocused", UiStyles.browserTextBoldFocusedStyle);
        UiStyles.stylesByName.put("browsertextfocused", UiStyles.browserTextFocusedStyle);
        UiStyles.stylesByName.put("browsertextitalicfocused", UiStyles.browserTextItalicFocusedStyle);
        UiStyles.stylesByName.put("browserinputfocused", UiStyles.browserInputFocusedStyle);
        UiStyles.stylesByName.put("browsertextbolditalic", UiStyles.browserTextBoldItalicStyle);
        UiStyles.stylesByName.put("browsertext", UiStyles.browserTextStyle);
        UiStyles.stylesByName.put("browserinput", UiStyles.browserInputStyle);
        UiStyles.stylesByName.put("browsertextbold", UiStyles.browserTextBoldStyle);
        UiStyles.stylesByName.put("browserlink", UiStyles.browserLinkStyle);
        UiStyles.stylesByName.put("browsertextitalic", UiStyles.browserTextItalicStyle);
        UiStyles.stylesByName.put("0", UiStyles.browserTextBoldItalicFocusedStyle);
        UiStyles.stylesByName.put("1", UiStyles.browserTextFocusedStyle);
        UiStyles.stylesByName.put("2", UiStyles.browserInputFocusedStyle);
        UiStyles.stylesByName.put("3", UiStyles.browserTextBoldFocusedStyle);
        UiStyles.stylesByName.put("4", UiStyles.browserLinkFocusedStyle);
        UiStyles.stylesByName.put("5", UiStyles.browserTextItalicFocusedStyle);
        UiStyles.pendingStyle = UiStyles.defaultStyle;
        // In the MIDP Command constants, type 4 is OK and type 3 is CANCEL, here with priorities 2
        // and 3; only the OK command is kept in a field.
        okCommand = new Command("OK", 4, 2);
        new Command("Cancel", 3, 3);
    }
}
