/*
 * Draws every screen of the app on one full-screen Canvas and turns touches and key presses into
 * numbered actions for the midlet. Each paint picks a light or dark palette, clears the hit-box
 * list and lets the current screen's painter draw its widgets, and each widget registers a HitBox
 * as it is drawn, so the boxes always match the last frame. Pointer handlers and key navigation
 * refer to those boxes by index through focusIdx and pressedHitIdx, and each painter recomputes
 * the scroll limits. A modal overlay replaces all boxes with one OK button, and a thread animates
 * the loading screen only while it shows.
 */
package osai;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Touch and key driven Canvas UI for OS AI.
 */
public final class UiCanvas extends Canvas implements Runnable {
    /* Screen IDs */
    static final int SCREEN_LOADING = 0;
    static final int SCREEN_STATUS = 1;
    static final int SCREEN_LOGIN = 2;
    static final int SCREEN_HOME = 3;
    static final int SCREEN_MENU = 4;
    static final int SCREEN_MODELS = 5;
    static final int SCREEN_CHAT = 6;
    static final int SCREEN_SHARE = 7;
    static final int SCREEN_SHARED_INPUT = 8;
    static final int SCREEN_SHARED_VIEW = 9;
    static final int SCREEN_WALLET = 10;
    static final int SCREEN_SETTINGS = 11;
    static final int SCREEN_LOGOUT = 12;
    static final int SCREEN_DELETE_CONFIRM = 13;

    /* Action IDs */
    static final int ACT_NAV_BACK = 1;
    static final int ACT_STATUS_EXIT = 2;
    static final int ACT_STATUS_RETRY = 3;
    static final int ACT_STATUS_UPDATE = 4;
    static final int ACT_UPDATE_SKIP = 5;
    static final int ACT_OPEN_SETTINGS = 6;
    /**
     * Action IDs are grouped in tens by the screen that raises them; triggerAction hands every one
     * except ACT_MODAL_DISMISS to app.onUiAction, which switches on these same names.
     */
    static final int ACT_LOGIN_USER = 10;
    static final int ACT_LOGIN_PASS = 11;
    static final int ACT_LOGIN_SUBMIT = 12;
    static final int ACT_LOGIN_SHARED = 13;
    static final int ACT_HOME_NEW = 20;
    static final int ACT_HOME_MENU = 21;
    static final int ACT_NAV_SHARED_VIEW = 22;
    static final int ACT_HOME_WALLET = 23;
    static final int ACT_NAV_SETTINGS = 24;
    static final int ACT_NAV_LOGOUT = 25;
    static final int ACT_MODELS_REFRESH = 30;
    static final int ACT_MODELS_OPEN = 31;
    static final int ACT_HOME_REFRESH = 40;
    static final int ACT_HOME_OPEN = 41;
    static final int ACT_HOME_DELETE = 42;
    static final int ACT_CHAT_INPUT = 50;
    static final int ACT_CHAT_SEND = 51;
    static final int ACT_CHAT_RELOAD = 52;
    static final int ACT_CHAT_SHARE = 53;
    static final int ACT_CHAT_DELETE = 54;
    static final int ACT_SHARE_COPY = 60;
    static final int ACT_SHARE_STOP = 61;
    static final int ACT_SHARED_INPUT = 70;
    static final int ACT_SHARED_LOAD = 71;
    static final int ACT_WALLET_RELOAD = 80;
    static final int ACT_SETTINGS_URL = 90;
    static final int ACT_SETTINGS_TOGGLE_COMPACT = 91;
    static final int ACT_SETTINGS_TOGGLE_DARK = 92;
    static final int ACT_SETTINGS_SAVE = 93;
    static final int ACT_SETTINGS_RESET = 94;
    static final int ACT_TOGGLE_THEME = 95;
    static final int ACT_LOGOUT_THIS = 100;
    static final int ACT_LOGOUT_ALL = 101;
    static final int ACT_DELETE_YES = 110;
    static final int ACT_DELETE_CANCEL = 111;
    private static final int ACT_MODAL_DISMISS = 120;

    /* Device key codes not defined by Canvas */
    private static final int KEY_CENTER = -5;
    /**
     * Negative codes are the device soft keys; keyPressed checks them next to Canvas game actions,
     * so the centre key and both soft keys work even where getGameAction does not map them.
     */
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * Screens read all displayed data from this object's fields and store, and it receives every
     * action produced here.
     */
    private final OsAiMidlet app;

    /* Hit test zones */
    static final class HitBox {
        /**
         * Coordinates are in screen pixels as drawn in the last paint, already shifted by scrollY;
         * fixed marks boxes in headers and bars that do not scroll, which ensureFocusedVisible
         * uses to leave scrolling alone.
         */
        private int x; int y; private int w; int h; int action; int param; boolean fixed;
        HitBox(int x, int y, int w, int h, int action, int param, boolean fixed) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.action = action; this.param = param; this.fixed = fixed;
        }
        /**
         * Both edges are inclusive, so a box actually spans w + 1 by h + 1 pixels; where two boxes
         * touch, pointerPressed's backwards search gives the later one the shared edge.
         */
        final boolean contains(int tx, int ty) {
            return tx >= x && tx <= x + w && ty >= y && ty <= y + h;
        }
    }
    /**
     * Rebuilt from empty on every paint in drawing order; focusIdx and pressedHitIdx are indexes
     * into it, so they stay meaningful only while each paint adds the same boxes in the same
     * order.
     */
    private Vector hitBoxes = new Vector();
    /**
     * dragStartY fixes where the gesture began, for the 6-pixel drag threshold; dragLastY is the
     * reference point for the next scroll step.
     */
    private int dragStartY = 0, dragLastY = 0;
    private boolean dragging = false;
    /**
     * -1 means no box is held; it is set on pointer press and cleared on release or once a drag
     * starts, and widgets draw the pressed colour while their index equals it.
     */
    private int pressedHitIdx = -1;

    /* Modal system state */
    private boolean modalVisible = false;
    /**
     * While modalVisible is set, paint overlays the modal, focus rings are suppressed and
     * keyPressed only listens for dismiss keys.
     */
    private String modalTitle = "";
    private String modalMessage = "";
    private boolean modalIsError = false;

    /* Animation */
    private int animTick = 0;
    /**
     * Written by the UI thread in setScreen and read by the animation thread, whose loop stops
     * when it turns false.
     */
    private boolean animRunning = false;
    /** The animation thread that startAnim launched last; an older one ends on its next tick. */
    private Thread animThread;

    /**
     * One of the SCREEN_ constants; paint, keyPressed and the animation loop all switch on it.
     */
    int screen = SCREEN_LOADING;
    /**
     * scrollY is how many pixels content is shifted up; painters subtract it from their start y,
     * and drag, key scrolling and ensureFocusedVisible keep it within 0..maxScrollY.
     */
    private int scrollY = 0;
    /**
     * Recomputed by each painter as content height minus the visible area, never below 0; 0
     * disables drag scrolling and ensureFocusedVisible.
     */
    private int maxScrollY = 0;
    private int contentHeight = 0;
    /**
     * Index of the keyboard-focused hit box; paint clamps it into range after each frame, and key
     * navigation wraps it around the list.
     */
    private int focusIdx = 0;
    /**
     * When set, the next paintChat jumps to the bottom of the conversation and clears it;
     * setScreen sets it whenever the chat screen is entered.
     */
    boolean scrollToBottomNext = false;

    /**
     * Three fixed fonts: medium bold for titles, small bold for labels and buttons, small plain
     * for body text; layout heights come from their getHeight values.
     */
    private final Font fTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font fBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private final Font fNormal = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /* Theme palette, chosen in paint */
    private int cBg;
    /**
     * Assigned at the start of every paint from app.store.darkMode, so a theme change shows on the
     * next repaint; drawing helpers read these and depend on paint having set them first.
     */
    private int cSurface;
    private int cSurfaceAlt;
    private int cPrimary;
    private int cPrimaryDark;
    private int cDanger;
    private int cSuccess;
    private int cText;
    private int cTextMuted;
    private int cBorder;
    private int cInputBg;
    private int cUserBubble;
    private int cAiBubble;
    private int cFocus;

    /**
     * Full-screen mode gives the layouts the whole display, including the soft-key area where the
     * shortcut bar and chat input are drawn.
     */
    public UiCanvas(OsAiMidlet app) {
        this.app = app;
        setFullScreenMode(true);
    }

    /* ================================================================
     * Public navigation & modal helpers
     * ================================================================ */
    public final int getScreen() { return screen; }

    /**
     * Switching screens always starts at the top with the first hit box focused; any press still
     * held from the old screen is dropped because its index would point into the new screen's
     * boxes.
     */
    public final void setScreen(int s) {
        screen = s;
        scrollY = 0;
        maxScrollY = 0;
        focusIdx = 0;
        pressedHitIdx = -1;
        // Chat opens at its newest message, other screens at the top.
        scrollToBottomNext = (s == SCREEN_CHAT);
        // Entering the loading screen starts the animation thread; leaving it clears the flag, and
        // run also checks the screen on every tick.
        if (s == SCREEN_LOADING) {
            startAnim();
        } else {
            animRunning = false;
        }
        repaint();
    }

    /**
     * Shows a dialog over the current screen; a null message is stored as an empty string so
     * wrapText and drawing need no null checks. The dialog stays until the OK button or a dismiss
     * key hides it.
     */
    public final void showModal(String title, String msg, boolean isError) {
        modalTitle = title;
        modalMessage = (msg == null ? "" : msg);
        modalIsError = isError;
        modalVisible = true;
        repaint();
    }

    /**
     * Called for ACT_MODAL_DISMISS; the next paint rebuilds the screen's own hit boxes because
     * paintModal no longer clears them.
     */
    private void hideModal() {
        modalVisible = false;
        repaint();
    }

    /* ================================================================
     * Animation Loop
     * ================================================================ */
    private synchronized void startAnim() {
        // The flag prevents a second thread while one is running; the current thread clears it on
        // exit, so a later startAnim can launch a new one.
        if (!animRunning) {
            animRunning = true;
            animThread = new Thread(this);
            animThread.start();
        }
    }

    /**
     * Advances the loading animation about eleven times a second by repainting every 90 ms. It
     * ends when the screen leaves SCREEN_LOADING, when animRunning is cleared, when a newer
     * thread has replaced it, or when sleep throws.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        while (animRunning && animThread == me && screen == SCREEN_LOADING) {
            // Cycles 0..23; paintLoading maps this range to the slider position, so one sweep
            // takes 24 × 90 = 2160 ms.
            animTick = (animTick + 1) % 24;
            repaint();
            try {
                Thread.sleep(90);
            } catch (Exception e) {
                break;
            }
        }
        // Cleared here as well so an exit caused by a screen change or an interrupted sleep lets
        // startAnim start again; a replaced thread leaves the flag to the newer one.
        synchronized (this) {
            if (animThread == me) animRunning = false;
        }
    }

    /* ================================================================
     * Graphics Helpers
     * ================================================================ */
    private static void fillVGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
        // Splits both colours into 8-bit red, green and blue channels so each can be interpolated
        // on its own.
        int tr = (topColor >> 16) & 0xFF, tg = (topColor >> 8) & 0xFF, tb = topColor & 0xFF;
        int br = (bottomColor >> 16) & 0xFF, bg = (bottomColor >> 8) & 0xFF, bb = bottomColor & 0xFF;
        // Fills in bands of about two pixels
        int steps = Math.max(1, h / 2);
        // Band i gets the colour i/steps of the way from top to bottom; with a top channel of 200,
        // a bottom of 100 and 4 steps the bands are 200, 175, 150 and 125, so the last band stops
        // short of the bottom colour.
        for (int i = 0; i < steps; i++) {
            int r = tr + ((br - tr) * i) / steps;
            int g2 = tg + ((bg - tg) * i) / steps;
            int b = tb + ((bb - tb) * i) / steps;
            g.setColor((r << 16) | (g2 << 8) | b);
            // Band edges come from i * h / steps, so integer rounding never leaves the bands short
            // of the full height; the extra pixel in lh overlaps the next band so no gap shows
            // between them.
            int ly = y + (i * h) / steps;
            int lh = y + ((i + 1) * h) / steps - ly + 1;
            g.fillRect(x, ly, w, lh);
        }
    }

    /**
     * Returns the new box's index, which callers compare with focusIdx and pressedHitIdx to choose
     * focused or pressed styling in the same paint.
     */
    private int addHit(int x, int y, int w, int h, int action, int param, boolean fixed) {
        int idx = hitBoxes.size();
        hitBoxes.addElement(new HitBox(x, y, w, h, action, param, fixed));
        return idx;
    }

    /**
     * No element shows focus while the modal is up, so the content under the dialog looks
     * inactive.
     */
    private boolean isFocused(int idx) {
        return !modalVisible && idx == focusIdx;
    }

    private boolean isPressed(int idx) {
        return idx == pressedHitIdx;
    }

    /* ================================================================
     * UI Components
     * ================================================================ */
    private void drawButton(Graphics g, int x, int y, int w, int h, String label,
                            int bgColor, int textColor, boolean outline, int action, int param, boolean fixed) {
        // The hit box is registered before drawing so its index decides the focus and pressed
        // styling of this very frame.
        int hidx = addHit(x, y, w, h, action, param, fixed);
        boolean focused = isFocused(hidx);
        boolean pressed = isPressed(hidx);

        // Outline buttons fill with the surface colour and draw the border in bgColor, or in the
        // focus colour plus an inner second ring when focused; the label then uses bgColor too, so
        // textColor is used only by filled buttons.
        if (outline) {
            g.setColor(pressed ? cSurfaceAlt : cSurface);
            g.fillRoundRect(x, y, w, h, 10, 10);
            g.setColor(focused ? cFocus : bgColor);
            g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
            if (focused) g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 9, 9);
            g.setColor(bgColor);
        } else {
            g.setColor(pressed ? cPrimaryDark : bgColor);
            g.fillRoundRect(x, y, w, h, 10, 10);
            if (focused) {
                g.setColor(0xFFFFFF);
                g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 9, 9);
                g.setColor(cFocus);
                g.drawRoundRect(x - 1, y - 1, w + 1, h + 1, 11, 11);
            }
            g.setColor(textColor);
        }
        g.setFont(fBold);
        // Leaves 4 pixels of padding on each side; the label is centred both ways within the
        // button.
        String display = clipText(label, fBold, w - 8);
        int ty = y + (h - fBold.getHeight()) / 2;
        g.drawString(display, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The label is drawn above the field and only the field under it gets the hit box, registered
     * with param 0 and not fixed, so focusing it may scroll the screen.
     */
    private void drawInputBox(Graphics g, int x, int y, int w, int h, String label,
                              String value, String placeholder, boolean password, int action) {
        g.setFont(fBold);
        g.setColor(cTextMuted);
        g.drawString(label, x + 2, y, Graphics.TOP | Graphics.LEFT);

        // The field starts 3 pixels below the label and fills the rest of h; with a 14-pixel bold
        // font and h of 48 the field is 31 pixels tall.
        int ty = y + fBold.getHeight() + 3;
        int th = h - fBold.getHeight() - 3;
        int hidx = addHit(x, ty, w, th, action, 0, false);
        boolean focused = isFocused(hidx);

        g.setColor(cInputBg);
        g.fillRoundRect(x, ty, w, th, 10, 10);
        g.setColor(focused ? cFocus : cBorder);
        g.drawRoundRect(x, ty, w - 1, th - 1, 10, 10);
        if (focused) g.drawRoundRect(x + 1, ty + 1, w - 3, th - 3, 9, 9);

        g.setFont(fNormal);
        String textToDraw;
        if (value == null || value.length() == 0) {
            textToDraw = placeholder;
            g.setColor(cTextMuted);
        } else {
            // Passwords show one asterisk per character up to 20, so longer values all draw the
            // same 20-character mask.
            if (password) {
                StringBuffer sb = new StringBuffer();
                int dots = Math.min(value.length(), 20);
                for (int k = 0; k < dots; k++) sb.append('*');
                textToDraw = sb.toString();
            } else {
                textToDraw = value;
            }
            g.setColor(cText);
        }
        // The text starts 8 pixels in, so 16 pixels are taken off the width to keep padding on
        // both sides.
        String dispVal = clipText(textToDraw, fNormal, w - 16);
        g.drawString(dispVal, x + 8, ty + (th - fNormal.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An 18-pixel strip at the bottom edge; the scrollable screens subtract the same 18 from their
     * clip height so content never runs under it.
     */
    private void drawShortcutBar(Graphics g, int w, int h, String shortcuts) {
        int barH = 18;
        int barY = h - barH;
        g.setColor(cSurfaceAlt);
        g.fillRect(0, barY, w, barH);
        g.setColor(cBorder);
        g.drawLine(0, barY, w, barY);
        g.setFont(fNormal);
        g.setColor(cTextMuted);
        String labels = clipText(shortcuts, fNormal, w - 8);
        g.drawString(labels, w / 2, barY + (barH - fNormal.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A null string becomes empty; text that fits returns unchanged, otherwise characters are
     * dropped from the end one at a time until the prefix plus "..." fits. If not even one
     * character fits, only "..." is returned, and that may still exceed maxW.
     */
    private static String clipText(String s, Font f, int maxW) {
        if (s == null) return "";
        if (f.stringWidth(s) <= maxW) return s;
        String ell = "...";
        int elw = f.stringWidth(ell);
        int len = s.length();
        while (len > 0 && f.stringWidth(s.substring(0, len)) + elw > maxW) len--;
        return s.substring(0, len) + ell;
    }

    /**
     * Splits text into lines no wider than maxWidth, treating each newline as a hard break. Null
     * or empty text gives one empty line so bubble and card heights never drop to zero lines.
     */
    private static Vector wrapText(String text, Font font, int maxWidth) {
        Vector out = new Vector();
        if (text == null || text.length() == 0) {
            out.addElement("");
            return out;
        }
        // Widths below 24 are raised so each line can hold at least a few characters.
        if (maxWidth < 24) maxWidth = 24;

        int textLen = text.length();
        int startPara = 0;
        // A trailing newline ends the loop without adding another line, while two newlines in a
        // row produce an empty line between paragraphs.
        while (startPara < textLen) {
            int nextNl = text.indexOf('\n', startPara);
            String para = nextNl >= 0 ? text.substring(startPara, nextNl) : text.substring(startPara);
            startPara = nextNl >= 0 ? nextNl + 1 : textLen;

            if (para.length() == 0) {
                out.addElement("");
                continue;
            }

            int start = 0;
            int paraLen = para.length();
            while (start < paraLen) {
                int end = paraLen;
                // A remainder that fits entirely becomes the last line of its paragraph.
                if (font.stringWidth(para.substring(start, end)) <= maxWidth) {
                    out.addElement(para.substring(start, end));
                    break;
                }

                // Binary search for the longest prefix that fits
                int low = start + 1, high = paraLen;
                // low starts one character past start, so at least one character is always taken
                // and the loop always advances even when a single glyph is too wide. With start 0
                // and 10 characters, mid is (1 + 10 + 1) / 2 = 6; if 6 characters fit low becomes
                // 6, otherwise high becomes 5, converging on the longest fitting prefix.
                while (low < high) {
                    int mid = (low + high + 1) / 2;
                    int sub = font.stringWidth(para.substring(start, mid));
                    if (sub <= maxWidth) {
                        low = mid;
                    } else {
                        high = mid - 1;
                    }
                }

                end = low;
                // Searching back from end also finds a space right after the fitting prefix, so a
                // word that ends exactly at the limit breaks there.
                int spaceIdx = para.lastIndexOf(' ', end);
                // A space after start breaks between words and drops the space itself; otherwise
                // the word is longer than the line and is cut hard at end.
                if (spaceIdx > start) {
                    out.addElement(para.substring(start, spaceIdx));
                    start = spaceIdx + 1;
                } else {
                    out.addElement(para.substring(start, end));
                    start = end;
                }
            }
        }
        return out;
    }

    /**
     * Draws the gradient bar with an optional back button on the left and an optional action
     * button on the right, then clips the title and subtitle into the space left between them.
     * Both buttons are registered as fixed hit boxes, so they do not scroll.
     */
    private void drawHeader(Graphics g, int w, int headerH, String title, String subtitle, boolean showBack, String rightLabel, int rightAction) {
        fillVGradient(g, 0, 0, w, headerH, cPrimary, cPrimaryDark);

        int titleXLimit = 10;
        if (showBack) {
            int bx = 6;
            // Buttons are 26 pixels tall and centred vertically; with a 44-pixel header they start
            // at y 9.
            int by = (headerH - 26) / 2;
            int hidx = addHit(bx, by, 32, 26, ACT_NAV_BACK, 0, true);
            boolean focused = isFocused(hidx);
            g.setColor(focused ? 0xFFFFFF : 0x2B7BFF);
            g.fillRoundRect(bx, by, 32, 26, 8, 8);
            g.setColor(focused ? cPrimaryDark : 0xFFFFFF);
            g.setFont(fBold);
            g.drawString("<", bx + 16, by + (26 - fBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            titleXLimit = 44;
        }

        int rxLimit = 10;
        if (rightLabel != null && rightLabel.length() > 0 && rightAction != 0) {
            // The right button is as wide as its label plus 14, but at least 46, and sits 6 pixels
            // from the right edge; for a label 50 pixels wide the box is 64 and the title loses 76
            // pixels on the right.
            int labelW = fBold.stringWidth(rightLabel) + 14;
            int boxW = Math.max(46, labelW);
            int rx = w - boxW - 6;
            int ry = (headerH - 26) / 2;
            int hidx = addHit(rx, ry, boxW, 26, rightAction, 0, true);
            boolean focused = isFocused(hidx);
            g.setColor(focused ? 0xFFFFFF : 0x2B7BFF);
            g.fillRoundRect(rx, ry, boxW, 26, 8, 8);
            g.setColor(focused ? cPrimaryDark : 0xFFFFFF);
            g.setFont(fBold);
            g.drawString(rightLabel, rx + boxW / 2, ry + (26 - fBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            rxLimit = boxW + 12;
        }

        // Example for width 240 with the back button and a 50-pixel right button: 240 - 44 - 62 =
        // 134 pixels for the title.
        int maxW = w - titleXLimit - rxLimit;
        g.setColor(0xFFFFFF);
        if (subtitle != null && subtitle.length() > 0) {
            g.setFont(fTitle);
            g.drawString(clipText(title, fTitle, maxW), titleXLimit, 4, Graphics.TOP | Graphics.LEFT);
            g.setFont(fNormal);
            g.setColor(0xDBEAFE);
            g.drawString(clipText(subtitle, fNormal, maxW), titleXLimit, 4 + fTitle.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setFont(fTitle);
            g.drawString(clipText(title, fTitle, maxW), titleXLimit, (headerH - fTitle.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* ================================================================
     * Drawing Methods
     * ================================================================ */
    private static void drawMenuIcon(Graphics g, int x, int y, int size, int color, int type) {
        // Draws a fixed 28 by 28 tile with a white glyph centred at x + 14, y + 14; type 0 to 3
        // picks share, settings, sign-out or close, and any other type leaves the tile blank.
        g.setColor(color);
        g.fillRoundRect(x, y, 28, 28, 9, 9);
        g.setColor(0xFFFFFF);
        int cx = x + 14;
        int cy = y + 14;
        switch (type) {
            case 0: // share
                g.fillArc(cx - 6, cy - 2, 4, 4, 0, 360);
                g.fillArc(cx + 2, cy - 6, 4, 4, 0, 360);
                g.fillArc(cx + 2, cy + 2, 4, 4, 0, 360);
                g.drawLine(cx - 3, cy, cx + 3, cy - 4);
                g.drawLine(cx - 3, cy, cx + 3, cy + 4);
                break;
            case 1: // settings
                g.fillRect(cx - 6, cy - 4, 12, 2);
                g.fillRect(cx - 6, cy + 2, 12, 2);
                g.fillArc(cx - 3, cy - 6, 5, 5, 0, 360);
                g.fillArc(cx + 1, cy, 5, 5, 0, 360);
                break;
            case 2: // sign out
                g.drawRect(cx - 6, cy - 5, 7, 10);
                g.drawLine(cx - 1, cy, cx + 6, cy);
                g.drawLine(cx + 3, cy - 3, cx + 6, cy);
                g.drawLine(cx + 3, cy + 3, cx + 6, cy);
                break;
            case 3: // close
                g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5);
                break;
        }
    }

    /* ================================================================
     * Rendering & Paint Pipeline
     * ================================================================ */
    protected final void paint(Graphics g) {
        /* Apply Theme Palette */
        if (app.store.darkMode) {
            // Colours are 0xRRGGBB values as Graphics.setColor takes them.
            cBg = 0x0F172A;
            cSurface = 0x1E293B;
            cSurfaceAlt = 0x26354D;
            cPrimary = 0x3B82F6;
            cPrimaryDark = 0x1D4ED8;
            cDanger = 0xEF4444;
            cSuccess = 0x10B981;
            cText = 0xF8FAFC;
            cTextMuted = 0x94A3B8;
            cBorder = 0x334155;
            cInputBg = 0x0F172A;
            cUserBubble = 0x2563EB;
            cAiBubble = 0x1E293B;
            cFocus = 0x60A5FA;
        } else {
            cBg = 0xEEF3FA;
            cSurface = 0xFFFFFF;
            cSurfaceAlt = 0xF5F8FD;
            cPrimary = 0x1A6BFF;
            cPrimaryDark = 0x1248B8;
            cDanger = 0xDC2626;
            cSuccess = 0x059669;
            cText = 0x0F172A;
            cTextMuted = 0x64748B;
            cBorder = 0xCBD5E1;
            cInputBg = 0xF8FAFC;
            cUserBubble = 0x1A6BFF;
            cAiBubble = 0xFFFFFF;
            cFocus = 0x1A6BFF;
        }

        // All layout uses the current canvas size, so every frame adapts if the size changes.
        int w = getWidth(), h = getHeight();
        // Clearing first means the boxes left after paint are exactly those of this frame;
        // painters add them in drawing order, and that order is also the focus order.
        hitBoxes.removeAllElements();
        g.setColor(cBg);
        g.fillRect(0, 0, w, h);

        switch (screen) {
            case SCREEN_LOADING:
                paintLoading(g, w, h);
                break;
            case SCREEN_STATUS:
                paintStatus(g, w, h);
                break;
            case SCREEN_LOGIN:
                paintLogin(g, w, h);
                break;
            case SCREEN_HOME:
                paintHome(g, w, h);
                break;
            case SCREEN_MENU:
                paintMenu(g, w, h);
                break;
            case SCREEN_MODELS:
                paintModels(g, w, h);
                break;
            case SCREEN_CHAT:
                paintChat(g, w, h);
                break;
            case SCREEN_SHARE:
                paintShare(g, w, h);
                break;
            case SCREEN_SHARED_INPUT:
                paintSharedInput(g, w, h);
                break;
            case SCREEN_SHARED_VIEW:
                paintSharedView(g, w, h);
                break;
            case SCREEN_WALLET:
                paintWallet(g, w, h);
                break;
            case SCREEN_SETTINGS:
                paintSettings(g, w, h);
                break;
            case SCREEN_LOGOUT:
                paintLogout(g, w, h);
                break;
            case SCREEN_DELETE_CONFIRM:
                paintDeleteConfirm(g, w);
                break;
        }

        // The modal is drawn last so it covers the screen, and paintModal swaps out the screen's
        // boxes for its own button.
        if (modalVisible) {
            paintModal(g, w, h);
        }

        // Keeps focus in range when the number of boxes shrinks, such as after a chat is removed
        // from the list; with no boxes focusIdx is left as it was.
        if (hitBoxes.size() > 0) {
            if (focusIdx < 0) focusIdx = 0;
            if (focusIdx >= hitBoxes.size()) focusIdx = hitBoxes.size() - 1;
        }
    }

    /**
     * Full-screen splash with a logo square, the app's loading title and message, and a track with
     * a white slider that moves with animTick; it registers no hit boxes.
     */
    private void paintLoading(Graphics g, int w, int h) {
        fillVGradient(g, 0, 0, w, h, cPrimary, cPrimaryDark);

        // Everything is placed relative to logoY, 26 pixels above the centre, so the group stays
        // centred vertically on any screen height.
        int logoY = h / 2 - 26;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(w / 2 - 28, logoY - 28, 56, 56, 16, 16);
        g.setColor(cPrimary);
        g.setFont(fTitle);
        g.drawString("AI", w / 2, logoY - fTitle.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xFFFFFF);
        g.setFont(fTitle);
        g.drawString(app.loadingTitle, w / 2, logoY + 38, Graphics.TOP | Graphics.HCENTER);

        g.setFont(fNormal);
        g.setColor(0xDBEAFE);
        String msg = clipText(app.loadingMessage, fNormal, w - 24);
        g.drawString(msg, w / 2, logoY + 38 + fTitle.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);

        // Progress animated indicator
        int barW = Math.min(160, w - 60);
        // The track is at most 160 pixels wide and keeps at least 30 pixels of margin on each side
        // of narrower screens.
        int barX = (w - barW) / 2;
        int barY = logoY + 38 + fTitle.getHeight() + fNormal.getHeight() + 18;
        g.setColor(0x2B7BFF);
        g.fillRoundRect(barX, barY, barW, 6, 6, 6);

        int indW = barW / 3;
        // The slider takes a third of the track and travels the remaining two thirds over the 24
        // ticks; with a 160-pixel track it is 53 wide and sits 53 pixels in at tick 12.
        int indX = barX + ((barW - indW) * animTick) / 24;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(indX, barY, indW, 6, 6, 6);
    }

    /**
     * Shows a message card with buttons that depend on the app's status flags, and Exit is always
     * the last one. Nothing is clipped here; scrolling just shifts everything below the header by
     * scrollY.
     */
    private void paintStatus(Graphics g, int w, int h) {
        drawHeader(g, w, 42, app.statusTitle, "OS AI v1.2.1", false, null, 0);

        // Content begins 14 pixels below the 42-pixel header.
        int y = 56 - scrollY;
        int cardW = w - 24;

        /* Info Card */
        Vector lines = wrapText(app.statusMessage, fNormal, cardW - 20);
        int lineH = fNormal.getHeight() + 3;
        int cardH = 20 + lines.size() * lineH;

        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, cardH, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, cardH - 1, 12, 12);

        g.setFont(fNormal);
        g.setColor(cText);
        int ty = y + 10;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 22, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }

        int btnY = y + cardH + 14;
        // Each optional button is 34 tall and followed by a 10-pixel gap, so the buttons shown
        // stack without holes.
        if (app.statusShowUpdate) {
            drawButton(g, 12, btnY, cardW, 34, "Update Now", cPrimary, 0xFFFFFF, false, ACT_STATUS_UPDATE, 0, false);
            btnY += 44;
        }
        if (app.statusShowSkip) {
            drawButton(g, 12, btnY, cardW, 34, app.statusSkipLabel, cSuccess, 0xFFFFFF, false, ACT_UPDATE_SKIP, 0, false);
            btnY += 44;
        }
        if (app.statusShowRetry) {
            drawButton(g, 12, btnY, cardW, 34, "Retry (0)", cPrimary, 0xFFFFFF, false, ACT_STATUS_RETRY, 0, false);
            btnY += 44;
        }
        if (app.statusShowSettings) {
            drawButton(g, 12, btnY, cardW, 34, "Server Settings", cPrimary, cPrimary, true, ACT_OPEN_SETTINGS, 0, false);
            btnY += 44;
        }
        drawButton(g, 12, btnY, cardW, 34, "Exit App", cDanger, cDanger, true, ACT_STATUS_EXIT, 0, false);
        btnY += 50;

        // Adding scrollY back gives the content height below the header regardless of the current
        // scroll; maxScrollY is what exceeds the h - 42 pixels visible under the header.
        contentHeight = btnY + scrollY - 42;
        maxScrollY = Math.max(0, contentHeight - (h - 42));
    }

    /**
     * Login form drawn in one scrollable column: banner, a card with username, password and Login,
     * then Shared Chat, Settings and Exit; the shortcut bar stays fixed below.
     */
    private void paintLogin(Graphics g, int w, int h) {
        int cardW = w - 24;
        int clipH = h - 18;
        // Clipping off the bottom 18 pixels keeps scrolled content out of the shortcut bar.
        g.setClip(0, 0, w, clipH);
        int y = 0 - scrollY;

        fillVGradient(g, 0, y, w, 52, cPrimary, cPrimaryDark);
        g.setColor(0xFFFFFF);
        g.setFont(fTitle);
        g.drawString("OS AI", w / 2, y + 7, Graphics.TOP | Graphics.HCENTER);
        g.setFont(fNormal);
        g.setColor(0xDBEAFE);
        g.drawString("OurSocial AI Assistant", w / 2, y + 7 + fTitle.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);

        y += 64;
        int inputH = fBold.getHeight() + 34;
        // Card height sums the 12-pixel top padding plus two fields, the gaps between them, the
        // 36-pixel Login button and bottom padding, so the card always wraps its contents.
        int cardH = inputH + 14 + 10 + inputH + 14 + 36 + 14;
        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, cardH, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, cardH - 1, 12, 12);

        int iy = y + 12;
        drawInputBox(g, 22, iy, cardW - 20, inputH, "Username or Email", app.loginUser, "Tap to enter username...", false, ACT_LOGIN_USER);
        iy += inputH + 10;
        drawInputBox(g, 22, iy, cardW - 20, inputH, "Password", app.loginPass, "Tap to enter password...", true, ACT_LOGIN_PASS);
        iy += inputH + 14;

        drawButton(g, 22, iy, cardW - 20, 36, "Login", cPrimary, 0xFFFFFF, false, ACT_LOGIN_SUBMIT, 0, false);

        y += cardH + 10;
        int btnW = (cardW - 8) / 2;
        drawButton(g, 12, y, btnW, 32, "Shared Chat", cPrimary, cPrimary, true, ACT_LOGIN_SHARED, 0, false);
        drawButton(g, 12 + btnW + 8, y, btnW, 32, "Settings", cTextMuted, cTextMuted, true, ACT_OPEN_SETTINGS, 0, false);
        y += 32 + 8;
        drawButton(g, 12, y, cardW, 30, "Exit", cDanger, cDanger, true, ACT_STATUS_EXIT, 0, false);

        // Measured from the top of the unscrolled page to 12 pixels below Exit; anything taller
        // than the clip area becomes scroll range.
        contentHeight = y + 30 + 12 + scrollY;
        maxScrollY = Math.max(0, contentHeight - clipH);

        // Restore full clip bounds for screen drawing routines
        g.setClip(0, 0, w, h);
        // Drawn after the clip is reset to the whole screen, otherwise the bar would be clipped
        // away.
        drawShortcutBar(g, w, h, "L:Login  9:Settings  #:Theme");
    }

    /**
     * Lists the user's chats between a fixed header plus action bar and the shortcut bar. The
     * content is drawn first, clipped to its band, and the header and action bar are drawn over it
     * afterwards, so their fixed hit boxes come later in the list.
     */
    private void paintHome(Graphics g, int w, int h) {
        int cardW = w - 20;
        // 86 is the 44-pixel header plus the 42-pixel action bar.
        int clipTop = 86;
        int clipH = h - clipTop - 18;
        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 8 - scrollY;

        g.setFont(fBold);
        g.setColor(cTextMuted);
        g.drawString("RECENT CHATS (" + app.chatsData.size() + ")", 12, y, Graphics.TOP | Graphics.LEFT);
        y += fBold.getHeight() + 6;

        if (app.chatsData.size() == 0) {
            g.setColor(cSurface);
            g.fillRoundRect(10, y, cardW, 64, 12, 12);
            g.setColor(cBorder);
            g.drawRoundRect(10, y, cardW - 1, 63, 12, 12);

            g.setFont(fBold);
            g.setColor(cText);
            g.drawString("No chats yet", w / 2, y + 14, Graphics.TOP | Graphics.HCENTER);
            g.setFont(fNormal);
            g.setColor(cTextMuted);
            g.drawString("Tap '+ New' or press 1 to start!", w / 2, y + 18 + fBold.getHeight(), Graphics.TOP | Graphics.HCENTER);
            y += 74;
        } else {
            for (int i = 0; i < app.chatsData.size(); i++) {
                Object o = app.chatsData.elementAt(i);
                // Entries that are not Hashtables are skipped, but i still counts them, so the row
                // param always indexes app.chatsData directly.
                if (!(o instanceof Hashtable)) continue;
                Hashtable c = (Hashtable) o;
                String title = MiniJson.str(c, "ttl", "title", "Untitled Chat");
                String model = MiniJson.str(c, "mdn", "model_name", "AI");

                // Each row is a card for opening the chat and a 44-pixel Del button 6 pixels to
                // its right, so the card gets the remaining width.
                int cardWidth = cardW - 44 - 6;
                int cardH = 52;
                // Both the card and the Del button pass the row index i as param, so
                // app.onUiAction receives which chat to open or delete.
                int hidx = addHit(10, y, cardWidth, cardH, ACT_HOME_OPEN, i, false);
                boolean focused = isFocused(hidx);

                g.setColor(isPressed(hidx) ? cSurfaceAlt : cSurface);
                g.fillRoundRect(10, y, cardWidth, cardH, 12, 12);
                g.setColor(focused ? cFocus : cBorder);
                g.drawRoundRect(10, y, cardWidth - 1, cardH - 1, 12, 12);
                if (focused) g.drawRoundRect(11, y + 1, cardWidth - 3, cardH - 3, 11, 11);

                g.setFont(fBold);
                g.setColor(cText);
                g.drawString(clipText(title, fBold, cardWidth - 16), 20, y + 7, Graphics.TOP | Graphics.LEFT);

                g.setFont(fNormal);
                g.setColor(cPrimary);
                g.drawString(clipText(model, fNormal, cardWidth - 16), 20, y + 9 + fBold.getHeight() + 3, Graphics.TOP | Graphics.LEFT);

                drawButton(g, 10 + cardWidth + 6, y, 44, cardH, "Del", cDanger, cDanger, true, ACT_HOME_DELETE, i, false);
                y += cardH + 8;
            }
        }

        // Adds 8 pixels of bottom margin and removes the clip top, giving the height of the list
        // itself.
        contentHeight = y + scrollY - clipTop + 8;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        // Subtitle shows the username prefixed with @ when one is stored, otherwise a fixed
        // product line.
        drawHeader(g, w, 44, "OS AI", app.store.username.length() > 0 ? "@" + app.store.username : "OurSocial AI", false, "Reload", ACT_HOME_REFRESH);

        // Action Bar (Separate row for 3 buttons)
        g.setColor(cSurfaceAlt);
        g.fillRect(0, 44, w, 42);
        g.setColor(cBorder);
        g.drawLine(0, 85, w, 85);
        // Three buttons share the width minus 10-pixel margins and two 6-pixel gaps; at width 240
        // each is (240 - 32) / 3 = 69 pixels.
        int abW = (w - 20 - 12) / 3;
        drawButton(g, 10, 50, abW, 30, "+ New", cPrimary, 0xFFFFFF, false, ACT_HOME_NEW, 0, true);
        drawButton(g, 10 + abW + 6, 50, abW, 30, "Wallet", 0xD97706, 0xFFFFFF, false, ACT_HOME_WALLET, 0, true);
        drawButton(g, 10 + (abW + 6) * 2, 50, abW, 30, "Menu", 0x475569, 0xFFFFFF, false, ACT_HOME_MENU, 0, true);

        drawShortcutBar(g, w, h, "L:New  0:Reload  7:Wallet  R:Menu");
    }

    /**
     * Shows four fixed navigation cards under a header with a back button; each card is one hit
     * box bound to its action.
     */
    private void paintMenu(Graphics g, int w, int h) {
        int cardW = w - 20;
        int clipTop = 44;
        int clipH = h - clipTop - 18;
        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 10 - scrollY;

        // The four arrays are parallel and indexed by the same loop counter; the icon type passed
        // is also i, so reordering entries means reordering every array together.
        String[] titles = {"View Shared Chat", "Settings", "Logout", "Exit App"};
        String[] subs = {"Open any shared AI link", "Server URL, Compact, Theme", "Sign out of account", "Close OS AI"};
        int[] colors = {0x0891B2, 0x475569, 0xD97706, 0xDC2626};
        int[] actions = {ACT_NAV_SHARED_VIEW, ACT_NAV_SETTINGS, ACT_NAV_LOGOUT, ACT_STATUS_EXIT};

        for (int i = 0; i < 4; i++) {
            int cardH = 48;
            int hidx = addHit(10, y, cardW, cardH, actions[i], 0, false);
            boolean focused = isFocused(hidx);

            g.setColor(isPressed(hidx) ? cSurfaceAlt : cSurface);
            g.fillRoundRect(10, y, cardW, cardH, 12, 12);
            g.setColor(focused ? cFocus : cBorder);
            g.drawRoundRect(10, y, cardW - 1, cardH - 1, 12, 12);
            if (focused) g.drawRoundRect(11, y + 1, cardW - 3, cardH - 3, 11, 11);

            // Icon tile at x 20 leaves the text to start at 56 and end 64 pixels short of the card
            // width, space shared with the ">" marker.
            drawMenuIcon(g, 20, y + 10, 28, colors[i], i);

            int textW = cardW - 64;
            g.setFont(fBold);
            g.setColor(cText);
            g.drawString(clipText(titles[i], fBold, textW), 56, y + 8, Graphics.TOP | Graphics.LEFT);
            g.setFont(fNormal);
            g.setColor(cTextMuted);
            g.drawString(clipText(subs[i], fNormal, textW), 56, y + 8 + fBold.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

            g.setFont(fBold);
            g.setColor(cTextMuted);
            g.drawString(">", 10 + cardW - 12, y + (cardH - fBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

            y += cardH + 8;
        }

        // No extra bottom margin is added here, unlike the chat list.
        contentHeight = y + scrollY - clipTop;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        drawHeader(g, w, clipTop, "Menu", "@" + app.store.username, true, null, 0);
        drawShortcutBar(g, w, h, "9:Settings  #:Theme  R:Back");
    }

    /**
     * Lists available models; tapping anywhere on a card raises ACT_MODELS_OPEN with the card's
     * index into app.modelsData. The "Chat" pill is only drawn, not a separate hit box.
     */
    private void paintModels(Graphics g, int w, int h) {
        int cardW = w - 20;
        int clipTop = 44;
        int clipH = h - clipTop - 18;
        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 10 - scrollY;

        if (app.modelsData.size() == 0) {
            g.setFont(fNormal);
            g.setColor(cTextMuted);
            g.drawString("No active AI models found.", w / 2, y + 20, Graphics.TOP | Graphics.HCENTER);
            y += 60;
        } else {
            for (int i = 0; i < app.modelsData.size(); i++) {
                Object o = app.modelsData.elementAt(i);
                if (!(o instanceof Hashtable)) continue;
                Hashtable m = (Hashtable) o;
                // Each field is read with MiniJson helpers that take two keys and a fallback; the
                // fallback fills in when the entry lacks the field.
                String name = MiniJson.str(m, "n", "name", "AI Model");
                String prov = MiniJson.str(m, "provider", "provider", "");
                String cost = MiniJson.decStr(m, "cpm", "cost_per_message", "0");
                int dailyLimit = MiniJson.num(m, "dl", "daily_limit", 0);

                int cardH = 56;
                // As in the chat list, i counts skipped non-Hashtable entries so the param stays
                // an index into the data vector.
                int hidx = addHit(10, y, cardW, cardH, ACT_MODELS_OPEN, i, false);
                boolean focused = isFocused(hidx);

                g.setColor(isPressed(hidx) ? cSurfaceAlt : cSurface);
                g.fillRoundRect(10, y, cardW, cardH, 12, 12);
                g.setColor(focused ? cFocus : cBorder);
                g.drawRoundRect(10, y, cardW - 1, cardH - 1, 12, 12);
                if (focused) g.drawRoundRect(11, y + 1, cardW - 3, cardH - 3, 11, 11);

                g.setFont(fBold);
                g.setColor(cText);
                g.drawString(clipText(name, fBold, cardW - 76), 20, y + 8, Graphics.TOP | Graphics.LEFT);

                // Builds a line such as "2 Dhahab/msg | 50/day | provider"; the daily part appears
                // only for limits above 0 and the provider only when non-empty.
                String subInfo = cost + " Dhahab/msg";
                if (dailyLimit > 0) subInfo += " | " + dailyLimit + "/day";
                if (prov.length() > 0) subInfo += " | " + prov;

                g.setFont(fNormal);
                g.setColor(cTextMuted);
                g.drawString(clipText(subInfo, fNormal, cardW - 76), 20, y + 10 + fBold.getHeight() + 3, Graphics.TOP | Graphics.LEFT);

                // The 52-pixel pill sits 8 pixels from the card's right edge, which is why the
                // texts are clipped 76 pixels short of the card width.
                int chatBtnX = 10 + cardW - 52 - 8;
                int chatBtnY = y + 16;
                g.setColor(cPrimary);
                g.fillRoundRect(chatBtnX, chatBtnY, 52, 24, 8, 8);
                g.setColor(0xFFFFFF);
                g.setFont(fBold);
                g.drawString("Chat", chatBtnX + 26, chatBtnY + (24 - fBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

                y += cardH + 8;
            }
        }

        contentHeight = y + scrollY - clipTop + 8;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        drawHeader(g, w, clipTop, "AI Models", "Tap a model to start", true, "Reload", ACT_MODELS_REFRESH);
        drawShortcutBar(g, w, h, "0:Reload  #:Theme  R:Back");
    }

    /**
     * Renders the active conversation between a header, a balance bar and a bottom input bar. It
     * first measures all bubbles so it can fix the scroll range and honour scrollToBottomNext
     * before anything is drawn, then draws only bubbles near the visible band.
     */
    private void paintChat(Graphics g, int w, int h) {
        int headerH = 44;
        int inputH = 44;
        int deductionBarH = 22;
        // The message area runs from 66 to h - 44; on a 320-pixel screen that is 210 pixels tall.
        int clipTop = headerH + deductionBarH;
        int clipH = h - clipTop - inputH;
        // Bubbles take at most 82 percent of the width; on 240 pixels that is 196, and text wraps
        // 16 pixels narrower.
        int bubbleMaxW = w * 82 / 100;
        // Line spacing is the plain font height plus 2 pixels.
        int lineH = fNormal.getHeight() + 2;

        // Only the last 30 messages are laid out
        int startIdx = 0;
        if (app.activeMessages.size() > 30) {
            startIdx = app.activeMessages.size() - 30;
        }
        // Starts with the 8-pixel top offset used when drawing plus 2 pixels of margin; with no
        // messages the 54 covers the 42-pixel placeholder card and its spacing.
        int total = 10;
        Vector wrappedPerMsg = new Vector();
        Vector rolesPerMsg = new Vector();

        if (app.activeMessages.size() == 0) {
            total = 54;
        } else {
            for (int i = startIdx; i < app.activeMessages.size(); i++) {
                Object o = app.activeMessages.elementAt(i);
                // wrappedPerMsg and rolesPerMsg get one entry for every Hashtable message, so the
                // drawing loop can index both together.
                if (!(o instanceof Hashtable)) continue;
                Hashtable m = (Hashtable) o;
                String role = MiniJson.str(m, "rl", "role", "assistant");
                String content = MiniJson.str(m, "ct", "content", "");
                Vector lines = wrapText(content, fNormal, bubbleMaxW - 16);
                wrappedPerMsg.addElement(lines);
                rolesPerMsg.addElement(role);
                // Example with a 14-pixel plain font (lineH = 16) and a 14-pixel bold font: an
                // assistant reply of 3 lines is 7 + 48 + 14 + 7 = 76 pixels tall and takes 84 with
                // its gap; user bubbles leave out the name line.
                int bubbleH = 7 + lines.size() * lineH + ("user".equals(role) ? 0 : fBold.getHeight()) + 7;
                total += bubbleH + 8;
            }
        }

        // contentHeight must be known here, before drawing, because the jump to the bottom and the
        // scroll clamp need maxScrollY.
        contentHeight = total;
        maxScrollY = Math.max(0, contentHeight - clipH);

        if (scrollToBottomNext) {
            scrollY = maxScrollY;
            scrollToBottomNext = false;
        }
        // Clamped every frame because the message count can change between paints and leave an old
        // scrollY out of range.
        if (scrollY > maxScrollY) scrollY = maxScrollY;
        if (scrollY < 0) scrollY = 0;

        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 8 - scrollY;

        if (app.activeMessages.size() == 0) {
            g.setColor(cSurface);
            g.fillRoundRect(8, y, w - 16, 42, 12, 12);
            g.setColor(cBorder);
            g.drawRoundRect(8, y, w - 16 - 1, 41, 12, 12);
            g.setFont(fNormal);
            g.setColor(cTextMuted);
            g.drawString("Tap below or press 1 to message " + app.activeModelName, w / 2, y + (42 - fNormal.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            for (int i = 0; i < wrappedPerMsg.size(); i++) {
                Vector lines = (Vector) wrappedPerMsg.elementAt(i);
                String role = (String) rolesPerMsg.elementAt(i);
                boolean isUser = "user".equals(role);

                // Bubble width follows the widest wrapped line plus 18 pixels of padding, at least
                // 60, widened to fit the model name on assistant replies, then capped at
                // bubbleMaxW.
                int bubbleW = 60;
                for (int j = 0; j < lines.size(); j++) {
                    int tw = fNormal.stringWidth((String) lines.elementAt(j)) + 18;
                    if (tw > bubbleW) bubbleW = tw;
                }
                if (!isUser) {
                    int tw2 = fBold.stringWidth(app.activeModelName) + 18;
                    if (tw2 > bubbleW) bubbleW = tw2;
                }
                if (bubbleW > bubbleMaxW) bubbleW = bubbleMaxW;

                int bubbleH = 7 + lines.size() * lineH + (isUser ? 0 : fBold.getHeight()) + 7;
                // User bubbles hang off the right edge with an 8-pixel margin and replies off the
                // left; bubbles lying more than 10 pixels outside the clip band are skipped but
                // still advance y.
                int bx = isUser ? (w - 8 - bubbleW) : 8;

                // Skip bubbles outside the visible area
                if (y + bubbleH >= clipTop - 10 && y <= clipTop + clipH + 10) {
                    g.setColor(isUser ? cUserBubble : cAiBubble);
                    g.fillRoundRect(bx, y, bubbleW, bubbleH, 12, 12);
                    if (!isUser) {
                        g.setColor(cBorder);
                        g.drawRoundRect(bx, y, bubbleW - 1, bubbleH - 1, 12, 12);
                    }

                    int textY = y + 7;
                    if (!isUser) {
                        g.setFont(fBold);
                        g.setColor(cPrimary);
                        g.drawString(app.activeModelName, bx + 9, textY, Graphics.TOP | Graphics.LEFT);
                        textY += fBold.getHeight();
                    }
                    g.setFont(fNormal);
                    g.setColor(isUser ? 0xFFFFFF : cText);
                    for (int j = 0; j < lines.size(); j++) {
                        g.drawString((String) lines.elementAt(j), bx + 9, textY, Graphics.TOP | Graphics.LEFT);
                        textY += lineH;
                    }
                }
                // y advances for every bubble, drawn or not, so positions match the heights
                // measured earlier.
                y += bubbleH + 8;
            }
        }

        // Header, balance bar and input bar are drawn after the messages at full clip, so they sit
        // on top and their fixed boxes come after any content boxes.
        g.setClip(0, 0, w, h);
        drawHeader(g, w, headerH, app.activeChatTitle, app.activeModelName, true, "Share", ACT_CHAT_SHARE);

        g.setColor(cSurfaceAlt);
        g.fillRect(0, headerH, w, deductionBarH);
        g.setColor(cBorder);
        g.drawLine(0, headerH + deductionBarH - 1, w, headerH + deductionBarH - 1);
        // Shows balance and per-message cost, plus used/limit when the model has a daily limit; it
        // is clipped to leave room for the Del button at the right.
        String resLeft = "Dhahab: " + app.activeBalanceStr + " | Cost: " + app.activeCostStr;
        if (app.activeDailyLimit > 0) {
            resLeft += " | " + app.activeDailyUsed + "/" + app.activeDailyLimit;
        }
        g.setFont(fNormal);
        g.setColor(cTextMuted);
        g.drawString(clipText(resLeft, fNormal, w - 58), 8, headerH + (deductionBarH - fNormal.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // The Del box is 42 wide, 2 pixels in from the bar's top and bottom, and fixed so focusing
        // it never scrolls the messages.
        int trashIdx = addHit(w - 48, headerH + 2, 42, deductionBarH - 4, ACT_CHAT_DELETE, 0, true);
        boolean trashFocused = isFocused(trashIdx);
        g.setColor(trashFocused ? cDanger : cSurface);
        g.fillRoundRect(w - 48, headerH + 2, 42, deductionBarH - 4, 6, 6);
        g.setColor(cDanger);
        g.drawRoundRect(w - 48, headerH + 2, 41, deductionBarH - 5, 6, 6);
        g.setColor(trashFocused ? 0xFFFFFF : cDanger);
        g.setFont(fBold);
        g.drawString("Del", w - 48 + 21, headerH + (deductionBarH - fBold.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

        int inputY = h - inputH;
        g.setColor(cSurface);
        g.fillRect(0, inputY, w, inputH);
        g.setColor(cBorder);
        g.drawLine(0, inputY, w, inputY);

        // The input field gets what remains after the 58-pixel Send button and three 6-pixel gaps:
        // w - 76 pixels.
        int iw = w - 58 - 18;
        int fieldY = inputY + 6;
        int inputHidx = addHit(6, fieldY, iw, inputH - 12, ACT_CHAT_INPUT, 0, true);
        g.setColor(cInputBg);
        g.fillRoundRect(6, fieldY, iw, inputH - 12, 10, 10);
        g.setColor(isFocused(inputHidx) ? cFocus : cBorder);
        g.drawRoundRect(6, fieldY, iw - 1, inputH - 13, 10, 10);
        if (isFocused(inputHidx)) g.drawRoundRect(7, fieldY + 1, iw - 3, inputH - 15, 9, 9);

        g.setFont(fNormal);
        // A null or empty draft shows muted placeholder text; tapping the field raises
        // ACT_CHAT_INPUT for the app to handle.
        boolean hasDraft = app.chatDraft != null && app.chatDraft.length() > 0;
        g.setColor(hasDraft ? cText : cTextMuted);
        String draftText = hasDraft ? app.chatDraft : "Type a message...";
        g.drawString(clipText(draftText, fNormal, iw - 14), 13, fieldY + (inputH - 12 - fNormal.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // Send is the last box added, so on this screen the focus order runs back, Share, Del,
        // input field, Send.
        drawButton(g, 6 + iw + 6, fieldY, 58, inputH - 12, "Send", cPrimary, 0xFFFFFF, false, ACT_CHAT_SEND, 0, true);
    }

    /**
     * Shows the active chat's public share address with Open/Copy, Stop Sharing and Back buttons;
     * the header is drawn last over the unclipped content.
     */
    private void paintShare(Graphics g, int w, int h) {
        int cardW = w - 24;
        int y = 58 - scrollY;

        // The address is a fixed prefix followed by the active share token, wrapped to fit the
        // card.
        String url = "https://chat-host.example/ai/share/" + app.activeShareToken;
        Vector lines = wrapText(url, fNormal, cardW - 20);
        int lineH = fNormal.getHeight() + 3;
        // 38 pixels cover the title line and padding; each wrapped line adds the plain font height
        // plus 3.
        int cardH = 38 + lines.size() * lineH;

        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, cardH, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, cardH - 1, 12, 12);

        g.setFont(fBold);
        g.setColor(cSuccess);
        g.drawString("Public Share Link Active", 22, y + 10, Graphics.TOP | Graphics.LEFT);

        g.setFont(fNormal);
        g.setColor(cText);
        int ty = y + 14 + fBold.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 22, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }

        int by = y + cardH + 14;
        drawButton(g, 12, by, cardW, 34, "Open / Copy Link", cPrimary, 0xFFFFFF, false, ACT_SHARE_COPY, 0, false);
        by += 44;
        drawButton(g, 12, by, cardW, 34, "Stop Sharing", cDanger, 0xFFFFFF, false, ACT_SHARE_STOP, 0, false);
        by += 44;
        drawButton(g, 12, by, cardW, 32, "Back to Chat", cTextMuted, cTextMuted, true, ACT_NAV_BACK, 0, false);
        by += 44;

        // Content height counts from below the 44-pixel header, so maxScrollY is what exceeds h -
        // 44.
        contentHeight = by + scrollY - 44;
        maxScrollY = Math.max(0, contentHeight - (h - 44));
        drawHeader(g, w, 44, "Share Chat", app.activeChatTitle, true, null, 0);
    }

    /**
     * Form for entering a share token or address, with a Load button and a short explanation under
     * the card; loading is left to the app through ACT_SHARED_LOAD.
     */
    private void paintSharedInput(Graphics g, int w, int h) {
        int cardW = w - 24;
        int y = 58 - scrollY;
        int inputH = fBold.getHeight() + 34;
        // Card wraps the input field, the 36-pixel button and their padding.
        int cardH = inputH + 16 + 14 + 36 + 14;

        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, cardH, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, cardH - 1, 12, 12);

        drawInputBox(g, 22, y + 12, cardW - 20, inputH, "Share Token or URL", app.sharedTokenInput, "Paste token or share URL...", false, ACT_SHARED_INPUT);
        y += 12 + inputH + 14;
        drawButton(g, 22, y, cardW - 20, 36, "Load Shared Chat", cPrimary, 0xFFFFFF, false, ACT_SHARED_LOAD, 0, false);

        // Recomputed from the card's top instead of continuing from the button, so the text always
        // starts 12 pixels below the card.
        y = 58 - scrollY + cardH + 12;
        g.setFont(fNormal);
        g.setColor(cTextMuted);
        String desc = "Anyone can read a shared OS AI conversation without logging in.";
        Vector lines = wrapText(desc, fNormal, cardW);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 12, y, Graphics.TOP | Graphics.LEFT);
            y += fNormal.getHeight() + 2;
        }

        // The description's last line plus 10 pixels of margin sets the bottom of the content.
        contentHeight = y + scrollY - 44 + 10;
        maxScrollY = Math.max(0, contentHeight - (h - 44));
        drawHeader(g, w, 44, "Shared Chat", "Read-only viewer", true, null, 0);
    }

    /**
     * Read-only view of a shared conversation; unlike paintChat it lays out every message with no
     * count limit and no culling, and it has no shortcut or input bar, so the clip runs to the
     * bottom edge.
     */
    private void paintSharedView(Graphics g, int w, int h) {
        int clipTop = 44;
        int clipH = h - clipTop;
        int bubbleMaxW = w * 84 / 100;
        int lineH = fNormal.getHeight() + 2;

        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 10 - scrollY;

        if (app.sharedMessages.size() == 0) {
            g.setFont(fNormal);
            g.setColor(cTextMuted);
            g.drawString("No messages in this shared chat.", w / 2, y + 20, Graphics.TOP | Graphics.HCENTER);
            y += 50;
        } else {
            for (int i = 0; i < app.sharedMessages.size(); i++) {
                Object o = app.sharedMessages.elementAt(i);
                if (!(o instanceof Hashtable)) continue;
                Hashtable m = (Hashtable) o;
                String role = MiniJson.str(m, "rl", "role", "assistant");
                String content = MiniJson.str(m, "ct", "content", "");
                boolean isUser = "user".equals(role);

                // Same bubble sizing as the chat screen but capped at 84 percent of the width, and
                // it does not widen bubbles for the model name.
                Vector lines = wrapText(content, fNormal, bubbleMaxW - 16);
                int bubbleW = 60;
                for (int j = 0; j < lines.size(); j++) {
                    int tw = fNormal.stringWidth((String) lines.elementAt(j)) + 18;
                    if (tw > bubbleW) bubbleW = tw;
                }
                if (bubbleW > bubbleMaxW) bubbleW = bubbleMaxW;

                int bubbleH = 7 + lines.size() * lineH + (isUser ? 0 : fBold.getHeight()) + 7;
                int bx = isUser ? (w - 8 - bubbleW) : 8;

                g.setColor(isUser ? cUserBubble : cAiBubble);
                g.fillRoundRect(bx, y, bubbleW, bubbleH, 12, 12);
                if (!isUser) {
                    g.setColor(cBorder);
                    g.drawRoundRect(bx, y, bubbleW - 1, bubbleH - 1, 12, 12);
                }

                int textY = y + 7;
                if (!isUser) {
                    g.setFont(fBold);
                    g.setColor(cPrimary);
                    g.drawString(app.sharedModelName, bx + 9, textY, Graphics.TOP | Graphics.LEFT);
                    textY += fBold.getHeight();
                }
                g.setFont(fNormal);
                g.setColor(isUser ? 0xFFFFFF : cText);
                for (int j = 0; j < lines.size(); j++) {
                    g.drawString((String) lines.elementAt(j), bx + 9, textY, Graphics.TOP | Graphics.LEFT);
                    textY += lineH;
                }

                y += bubbleH + 8;
            }
        }

        // Measured from the header's bottom with 10 pixels of margin under the last bubble.
        contentHeight = y + scrollY - clipTop + 10;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        drawHeader(g, w, clipTop, app.sharedTitle, app.sharedModelName + " | @" + app.sharedBy, true, null, 0);
    }

    /**
     * Shows the balance on an amber gradient card, the membership plan on a second card, and
     * Reload and Back buttons; the header's Reload raises the same action as the button.
     */
    private void paintWallet(Graphics g, int w, int h) {
        int cardW = w - 24;
        int clipTop = 44;
        int clipH = h - clipTop - 18;
        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 14 - scrollY;

        // The balance card is 82 pixels tall; the username line is placed against its bottom edge.
        fillVGradient(g, 12, y, cardW, 82, 0xD97706, 0xB45309);
        g.setColor(0xFEF3C7);
        g.setFont(fNormal);
        g.drawString("AVAILABLE DHAHAB", 26, y + 12, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.setFont(fTitle);
        g.drawString(app.walletBalanceStr + " Dhahab", 26, y + 16 + fNormal.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.setFont(fNormal);
        g.setColor(0xFEF3C7);
        g.drawString("@" + app.store.username, 26, y + 82 - fNormal.getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        y += 82 + 14;
        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, 66, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, 65, 12, 12);
        g.setFont(fBold);
        g.setColor(cTextMuted);
        g.drawString("MEMBERSHIP PLAN", 24, y + 10, Graphics.TOP | Graphics.LEFT);
        g.setFont(fTitle);
        g.setColor(cText);
        g.drawString(clipText(app.walletPlanStatus, fTitle, cardW - 24), 24, y + 14 + fBold.getHeight(), Graphics.TOP | Graphics.LEFT);

        y += 66 + 16;
        // Content ends 10 pixels below the Back button because every button step is 44 while Back
        // is 32 tall.
        drawButton(g, 12, y, cardW, 34, "Reload Balance (0)", cPrimary, 0xFFFFFF, false, ACT_WALLET_RELOAD, 0, false);
        y += 44;
        drawButton(g, 12, y, cardW, 32, "Back to Home", cTextMuted, cTextMuted, true, ACT_NAV_BACK, 0, false);
        y += 44;

        contentHeight = y + scrollY - clipTop;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        drawHeader(g, w, clipTop, "Dhahab Wallet", "Points & Membership", true, "Reload", ACT_WALLET_RELOAD);
        drawShortcutBar(g, w, h, "0:Reload  #:Theme  R:Back");
    }

    /**
     * Form with the server address field and compact and theme toggles in one card, then Save and
     * Reset below it; the toggles only raise actions and show values from app.settingsCompact and
     * app.settingsDark.
     */
    private void paintSettings(Graphics g, int w, int h) {
        int cardW = w - 24;
        int clipTop = 44;
        int clipH = h - clipTop - 18;
        g.setClip(0, clipTop, w, clipH);
        int y = clipTop + 12 - scrollY;

        int inputH = fBold.getHeight() + 34;
        // Card height is the input, the two 34-pixel toggles and the gaps and padding around them.
        int cardH = inputH + 14 + 12 + 34 + 10 + 34 + 14;

        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, cardH, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, cardH - 1, 12, 12);

        drawInputBox(g, 22, y + 12, cardW - 20, inputH, "API Server URL", app.settingsUrl, "https://api.chat-host.example", false, ACT_SETTINGS_URL);
        y += 12 + inputH + 12;
        drawButton(g, 22, y, cardW - 20, 34, "Compact Mode: " + (app.settingsCompact ? "ON" : "OFF"), app.settingsCompact ? cSuccess : cTextMuted, 0xFFFFFF, false, ACT_SETTINGS_TOGGLE_COMPACT, 0, false);
        y += 44;
        drawButton(g, 22, y, cardW - 20, 34, "Theme: " + (app.settingsDark ? "Dark Mode" : "Light Mode"), cPrimary, cPrimary, true, ACT_SETTINGS_TOGGLE_DARK, 0, false);

        // Restarts from the card's top so Save always sits 12 pixels below the card whatever
        // happened to y inside it.
        y = clipTop + 12 - scrollY + cardH + 12;
        drawButton(g, 12, y, cardW, 36, "Save Settings", cPrimary, 0xFFFFFF, false, ACT_SETTINGS_SAVE, 0, false);
        y += 44;
        drawButton(g, 12, y, cardW, 32, "Reset to Default", cTextMuted, cTextMuted, true, ACT_SETTINGS_RESET, 0, false);
        y += 44;

        contentHeight = y + scrollY - clipTop;
        maxScrollY = Math.max(0, contentHeight - clipH);

        g.setClip(0, 0, w, h);
        drawHeader(g, w, clipTop, "Settings", "OS AI v1.2.1", true, null, 0);
        drawShortcutBar(g, w, h, "L:Save  #:Theme  R:Back");
    }

    /**
     * Asks how to sign out, with This Device, All Devices and Cancel; Cancel raises the generic
     * back action.
     */
    private void paintLogout(Graphics g, int w, int h) {
        int cardW = w - 24;
        int y = 60 - scrollY;
        g.setColor(cSurface);
        g.fillRoundRect(12, y, cardW, 64, 12, 12);
        g.setColor(cBorder);
        g.drawRoundRect(12, y, cardW - 1, 63, 12, 12);

        g.setFont(fBold);
        g.setColor(cText);
        g.drawString("Signed in as @" + app.store.username, 24, y + 12, Graphics.TOP | Graphics.LEFT);
        g.setFont(fNormal);
        g.setColor(cTextMuted);
        g.drawString("Choose how you want to sign out:", 24, y + 16 + fBold.getHeight(), Graphics.TOP | Graphics.LEFT);

        y += 64 + 14;
        drawButton(g, 12, y, cardW, 36, "Logout This Device", cPrimary, 0xFFFFFF, false, ACT_LOGOUT_THIS, 0, false);
        y += 46;
        drawButton(g, 12, y, cardW, 36, "Logout All Devices", cDanger, 0xFFFFFF, false, ACT_LOGOUT_ALL, 0, false);
        y += 46;
        drawButton(g, 12, y, cardW, 32, "Cancel", cTextMuted, cTextMuted, true, ACT_NAV_BACK, 0, false);
        y += 44;

        // Same measuring as the other unclipped screens: height below the 44-pixel header.
        contentHeight = y + scrollY - 44;
        maxScrollY = Math.max(0, contentHeight - (h - 44));
        drawHeader(g, w, 44, "Logout", "Account session", true, null, 0);
    }

    /**
     * Confirmation for removing the chat in app.pendingDeleteTitle; it never sets maxScrollY, so
     * it keeps the 0 from setScreen and cannot be dragged.
     */
    private void paintDeleteConfirm(Graphics g, int w) {
        int cardW = w - 24;
        int msgY = 64;
        String msg = "Permanently delete \"" + app.pendingDeleteTitle + "\"?";
        Vector lines = wrapText(msg, fNormal, cardW - 24);
        int lineH = fNormal.getHeight() + 3;

        // The card grows with the wrapped message: 30 pixels of padding plus the plain font height
        // + 3 per line.
        int cardH = 30 + lines.size() * lineH;
        g.setColor(cSurface);
        g.fillRoundRect(12, msgY, cardW, cardH, 12, 12);
        g.setColor(cDanger);
        g.drawRoundRect(12, msgY, cardW - 1, cardH - 1, 12, 12);

        g.setFont(fNormal);
        g.setColor(cText);
        int ty = msgY + 14;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 24, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }

        int by = msgY + cardH + 16;
        drawButton(g, 12, by, cardW, 36, "Yes, Delete Chat", cDanger, 0xFFFFFF, false, ACT_DELETE_YES, 0, false);
        by += 46;
        drawButton(g, 12, by, cardW, 34, "Cancel", cTextMuted, cTextMuted, true, ACT_DELETE_CANCEL, 0, false);

        drawHeader(g, w, 44, "Delete Chat", "Confirmation", true, null, 0);
    }

    /**
     * Centred dialog with a title, the wrapped message and an OK button, drawn over whatever the
     * screen painted.
     */
    private void paintModal(Graphics g, int w, int h) {
        // At most 280 wide and at least 14 pixels from each side on narrower screens.
        int cardW = Math.min(w - 28, 280);
        Vector lines = wrapText(modalMessage, fNormal, cardW - 24);
        int lineH = fNormal.getHeight() + 3;

        // Title, message lines, spacing, the 34-pixel button area and bottom padding; a long
        // message is capped so the dialog stays 15 pixels from the top and bottom.
        int cardH = 22 + fTitle.getHeight() + lines.size() * lineH + 16 + 34 + 12;
        if (cardH > h - 30) cardH = h - 30;

        int px = (w - cardW) / 2;
        int py = (h - cardH) / 2;

        // Shadow
        g.setColor(0x000000);
        g.fillRoundRect(px + 3, py + 3, cardW, cardH, 14, 14);

        g.setColor(cSurface);
        g.fillRoundRect(px, py, cardW, cardH, 14, 14);
        g.setColor(modalIsError ? cDanger : cPrimary);
        g.drawRoundRect(px, py, cardW - 1, cardH - 1, 14, 14);
        g.drawRoundRect(px + 1, py + 1, cardW - 3, cardH - 3, 13, 13);

        g.setFont(fTitle);
        g.setColor(modalIsError ? cDanger : cPrimary);
        String mt = clipText(modalTitle, fTitle, cardW - 20);
        g.drawString(mt, px + cardW / 2, py + 10, Graphics.TOP | Graphics.HCENTER);

        g.setFont(fNormal);
        g.setColor(cText);
        int ty = py + 16 + fTitle.getHeight();
        // Lines stop once the next one would reach the 46 pixels kept for the button, so a capped
        // dialog cuts off its text and the OK button always stays visible.
        for (int i = 0; i < lines.size() && ty + lineH < py + cardH - 46; i++) {
            g.drawString((String) lines.elementAt(i), px + 12, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }

        // The modal's OK button is the only touch target while it is shown
        hitBoxes.removeAllElements();
        // As the only box, OK gets index 0, and focus is forced there so FIRE or a tap always
        // reaches it.
        drawButton(g, px + 16, py + cardH - 42, cardW - 32, 32, "OK", modalIsError ? cDanger : cPrimary, 0xFFFFFF, false, ACT_MODAL_DISMISS, 0, true);
        focusIdx = 0;
    }

    /* ================================================================
     * Event Handlers (Touch & Keys)
     * ================================================================ */
    protected final void pointerPressed(int x, int y) {
        // A press records the drag origin and selects the topmost box under the finger without
        // running its action; the action runs on release.
        dragStartY = y;
        dragLastY = y;
        dragging = false;

        int hidx = -1;
        // Searching from the last box finds the one drawn last, so headers and bars drawn over
        // scrolled content win when both contain the point.
        for (int i = hitBoxes.size() - 1; i >= 0; i--) {
            HitBox hb = (HitBox) hitBoxes.elementAt(i);
            if (hb.contains(x, y)) {
                hidx = i;
                break;
            }
        }
        pressedHitIdx = hidx;
        // A tap also moves keyboard focus to the tapped box; a tap on empty space leaves focus as
        // it was.
        if (pressedHitIdx >= 0) {
            focusIdx = pressedHitIdx;
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y) {
        // Drags are ignored while the modal shows; otherwise a move of more than 6 pixels from the
        // start turns the gesture into a scroll and cancels the pending tap.
        if (modalVisible) return;
        int dy = y - dragLastY;
        if (Math.abs(y - dragStartY) > 6) {
            dragging = true;
            pressedHitIdx = -1;
        }
        // Dragging down lowers scrollY, so content follows the finger; the result is kept within
        // 0..maxScrollY.
        if (dragging && maxScrollY > 0) {
            scrollY -= dy;
            if (scrollY < 0) scrollY = 0;
            if (scrollY > maxScrollY) scrollY = maxScrollY;
            // dragLastY only moves when a scroll step is applied, so each step measures from the
            // last applied position.
            dragLastY = y;
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Runs the action only for a tap that never became a drag and ends inside the same box
        // where it began; sliding off the box cancels it.
        int pIdx = pressedHitIdx;
        pressedHitIdx = -1;
        // The bounds check guards against the list having shrunk since the press, for example
        // after a repaint that changed the screen.
        if (!dragging && pIdx >= 0 && pIdx < hitBoxes.size()) {
            HitBox hb = (HitBox) hitBoxes.elementAt(pIdx);
            if (hb.contains(x, y)) {
                triggerAction(hb.action, hb.param);
                return;
            }
        }
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        // While the modal shows, every key is swallowed and only FIRE, 5, the centre key or a soft
        // key closes it.
        if (modalVisible) {
            int ga = getGameAction(keyCode);
            if (ga == FIRE || keyCode == '5' || keyCode == KEY_CENTER || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
                hideModal();
            }
            return;
        }

        // The shortcut checks run in a fixed order and each returns when handled, so a shortcut
        // key skips focus navigation on the screens it applies to; on other screens it falls
        // through to the navigation below.
        if (keyCode == '#') {
            triggerAction(ACT_TOGGLE_THEME, 0);
            return;
        }

        // 0 is a per-screen reload; on the status screen it acts as retry only while the retry
        // button is shown.
        if (keyCode == '0') {
            if (screen == SCREEN_HOME) {
                triggerAction(ACT_HOME_REFRESH, 0);
                return;
            }
            if (screen == SCREEN_MODELS) {
                triggerAction(ACT_MODELS_REFRESH, 0);
                return;
            }
            if (screen == SCREEN_CHAT) {
                triggerAction(ACT_CHAT_RELOAD, 0);
                return;
            }
            if (screen == SCREEN_WALLET) {
                triggerAction(ACT_WALLET_RELOAD, 0);
                return;
            }
            if (screen == SCREEN_STATUS && app.statusShowRetry) {
                triggerAction(ACT_STATUS_RETRY, 0);
                return;
            }
        }

        if (keyCode == '1') {
            if (screen == SCREEN_HOME) {
                triggerAction(ACT_HOME_NEW, 0);
                return;
            } else if (screen == SCREEN_CHAT) {
                triggerAction(ACT_CHAT_INPUT, 0);
                return;
            }
        }

        if (keyCode == '3' && screen == SCREEN_CHAT) {
            triggerAction(ACT_CHAT_SHARE, 0);
            return;
        }

        if (keyCode == '7' && (screen == SCREEN_HOME || screen == SCREEN_MENU)) {
            triggerAction(ACT_HOME_WALLET, 0);
            return;
        }

        if (keyCode == '9' && (screen == SCREEN_HOME || screen == SCREEN_MENU || screen == SCREEN_LOGIN)) {
            triggerAction(ACT_OPEN_SETTINGS, 0);
            return;
        }

        // The left soft key runs the screen's main action; screens not listed fall through to the
        // checks below.
        if (keyCode == KEY_SOFT_LEFT) {
            switch (screen) {
                case SCREEN_HOME:
                    triggerAction(ACT_HOME_NEW, 0);
                    return;
                case SCREEN_CHAT:
                    triggerAction(ACT_CHAT_SEND, 0);
                    return;
                case SCREEN_LOGIN:
                    triggerAction(ACT_LOGIN_SUBMIT, 0);
                    return;
                case SCREEN_SHARED_INPUT:
                    triggerAction(ACT_SHARED_LOAD, 0);
                    return;
                case SCREEN_WALLET:
                    triggerAction(ACT_WALLET_RELOAD, 0);
                    return;
                case SCREEN_SETTINGS:
                    triggerAction(ACT_SETTINGS_SAVE, 0);
                    return;
                case SCREEN_DELETE_CONFIRM:
                    triggerAction(ACT_DELETE_YES, 0);
                    return;
                case SCREEN_SHARE:
                    triggerAction(ACT_SHARE_COPY, 0);
                    return;
            }
        }

        // The right soft key or * (Canvas KEY_STAR) opens the menu from home and means back
        // everywhere else.
        if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_STAR) {
            if (screen == SCREEN_HOME) {
                triggerAction(ACT_HOME_MENU, 0);
            } else {
                triggerAction(ACT_NAV_BACK, 0);
            }
            return;
        }

        int ga = getGameAction(keyCode);

        // Chat views scroll first, then move focus once at the edge
        if (screen == SCREEN_CHAT || screen == SCREEN_SHARED_VIEW) {
            // Scrolls in 38-pixel steps and stops at the edge; only when no scroll is left does
            // the key fall through and move focus.
            if (ga == UP || keyCode == '2') {
                if (scrollY > 0) {
                    scrollY = Math.max(0, scrollY - 38);
                    repaint();
                    return;
                }
            } else if (ga == DOWN || keyCode == '8') {
                if (scrollY < maxScrollY) {
                    scrollY = Math.min(maxScrollY, scrollY + 38);
                    repaint();
                    return;
                }
            }
        }

        // Down, right, 8 and 6 move to the next box in drawing order, wrapping from the last box
        // to the first.
        if (ga == DOWN || ga == RIGHT || keyCode == '8' || keyCode == '6') {
            if (hitBoxes.size() > 0) {
                focusIdx = (focusIdx + 1) % hitBoxes.size();
                ensureFocusedVisible();
                repaint();
            }
        } else if (ga == UP || ga == LEFT || keyCode == '2' || keyCode == '4') {
            if (hitBoxes.size() > 0) {
                // Adding the list size before the modulo keeps the result non-negative, so moving
                // up from index 0 wraps to the last box.
                focusIdx = (focusIdx - 1 + hitBoxes.size()) % hitBoxes.size();
                ensureFocusedVisible();
                repaint();
            }
        } else if (ga == FIRE || keyCode == '5' || keyCode == KEY_CENTER) {
            // FIRE, 5 or the centre key run the focused box's action exactly as a tap would,
            // including its param.
            if (focusIdx >= 0 && focusIdx < hitBoxes.size()) {
                HitBox hb = (HitBox) hitBoxes.elementAt(focusIdx);
                triggerAction(hb.action, hb.param);
            }
        }
    }

    private void ensureFocusedVisible() {
        // Scrolls just enough to bring the focused box into view; it does nothing when the screen
        // cannot scroll or the box is fixed.
        if (focusIdx < 0 || focusIdx >= hitBoxes.size() || maxScrollY <= 0) return;
        HitBox hb = (HitBox) hitBoxes.elementAt(focusIdx);
        if (hb.fixed) return;

        int h = getHeight();
        // The top margin is 90 on home, below its 86-pixel header plus action bar, and 52
        // elsewhere, below the 44-pixel header; 30 pixels are kept free at the bottom.
        int safeTop = (screen == SCREEN_HOME) ? 90 : 52;
        if (hb.y < safeTop) {
            scrollY = Math.max(0, scrollY - (safeTop - hb.y));
        } else if (hb.y + hb.h > h - 30) {
            // A box at y 300 and 34 tall on a 320-pixel screen ends 44 pixels past the 290 limit,
            // so scrollY grows by 44, capped at maxScrollY; the next paint redraws it in view.
            scrollY = Math.min(maxScrollY, scrollY + (hb.y + hb.h - (h - 30)));
        }
    }

    private void triggerAction(int action, int param) {
        // Dismissal is handled locally because the modal state lives here; every other action and
        // its param goes to the app, which decides screen changes and data loading.
        if (action == ACT_MODAL_DISMISS) {
            hideModal();
            return;
        }
        app.onUiAction(action, param);
    }
}
