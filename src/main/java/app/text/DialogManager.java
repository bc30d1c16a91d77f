/*
 * Shows one modal box at a time, centred in a 360 by 360 area: a message closed by a key or a
 * timer, a two-button confirmation, a selectable option list or a number picker. A show method
 * picks the mode, wraps any text into the shared TextView, records the content height and starts
 * the opening animation. paint must then run every frame. It grows the box by a fifth per frame,
 * draws the mode's content once the box is fully open and reads the GCanvas key state. Confirming
 * or cancelling calls dismiss, after which paint shrinks the box and hides it; callers then read
 * isConfirmed, isCancelled, getSelection or getValue.
 */
package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import battle.GameScreen;
import battle.MainScreen;

public final class DialogManager {
    public static int menuIndex;
    /**
     * opening, opened, closing and visible form one cycle: a show method sets opening and visible,
     * paint turns opening into opened once the target height is reached, dismiss sets closing and
     * clears opened, and paint clears visible when the height shrinks to zero.
     */
    private static boolean opening;
    private static boolean closing;
    private static boolean opened;
    private static boolean visible;

    /**
     * Animated box size in pixels. Show methods do not reset it, so a new dialog grows from
     * whatever size the previous one left.
     */
    private static int currentWidth;
    private static int currentHeight;

    /**
     * Set only when showOptions or showNumberPicker gets a non-empty title; only then is the
     * wrapped title drawn above the rows.
     */
    private static boolean hasTitle;
    /**
     * These start at 7 but reset sets both to 15, so the padding depends on whether reset has run.
     */
    private static int paddingX = 7;
    private static int paddingY = 7;

    // frames a message stays open, -1 waits for a key
    private static int confirmFrameLen;
    /**
     * Colour of the soft-key labels in the confirmation and number picker modes.
     */
    private static int confirmTextColor;
    /**
     * Selects the case of paint's switch: 0 message, 1 confirmation, 2 options, 3 number picker.
     */
    private static byte mode;
    private static String leftText;
    private static String rightText;
    /**
     * Counts opened frames of a timed message; showMessage and dismiss set it back to 0.
     */
    private static int frame;

    /**
     * No show method clears these, so a result stays set across dialogs until clearResult.
     */
    private static boolean confirmed;
    private static boolean cancelled;

    private static String[] options;
    /**
     * Highlighted option index; showOptions starts it at 0 and the confirmation mode sets it to -1
     * when it closes.
     */
    private static int selection;
    private static int optionsTxtColor;
    private static int selectedColor;
    /**
     * Pixel height of everything drawn inside the box, set by each show method; paint sizes the
     * box from it and centres the content with it.
     */
    private static int contentHeight;

    private static int fillColor;
    private static int alpha;
    private static Image frameImage;
    /**
     * Passed to TextView.drawText; while it is null, TextView draws its own scroll bar in
     * scrollBarColor.
     */
    private static Skin skin;
    private static int scrollBarColor;

    private static int maxWidth = 360;
    private static int maxHeight = 360;

    /**
     * When true, paint keeps the box at maxWidth by maxHeight instead of fitting it to
     * contentHeight.
     */
    private static boolean sizeLocked = false;

    private static TextView textView;

    private static int arrowFrame;
    /**
     * The picker arrows step through these offsets one per frame, moving out and back over four
     * frames.
     */
    private static int[] arrowOffsets = new int[] { 0, 1, 2, 1 };

    // number picker
    private static int value;
    private static int minValue;
    private static int maxValue;
    private static int holdFrames;

    /**
     * Raised by every show method and lowered by every dismiss.
     */
    private static int dialogDepth;

    static {
        // One TextView serves every mode, so each new dialog's text replaces the previous one.
        DialogManager.textView = new TextView();
    }

    /**
     * Restores default colours, limits and padding but leaves the open state and results alone.
     * The '|' separator marks where TextView switches between its two colours, and with these
     * values the show methods wrap text at 360 - 2*15 - 6 = 324 px.
     */
    public static void reset() {
        DialogManager.textView.setSeparator('|');
        DialogManager.textView.setColors(20352, 16711680);
        DialogManager.confirmTextColor = 0;
        DialogManager.optionsTxtColor = 255;
        DialogManager.selectedColor = 16711680;
        DialogManager.maxWidth = 360;
        DialogManager.maxHeight = 360;
        DialogManager.sizeLocked = false;
        DialogManager.frameImage = null;
        DialogManager.fillColor = 16777215;
        DialogManager.alpha = 85;
        DialogManager.paddingX = 15;
        DialogManager.paddingY = 15;
        DialogManager.skin = null;
        DialogManager.scrollBarColor = 0;
    }

    /**
     * Changes only the first of TextView's two colours; the alternate colour is kept.
     */
    public static void setColor(final int color) {
        DialogManager.textView.setColor(color);
    }

    public static boolean isVisible() {
        return DialogManager.visible;
    }

    public static int getSelection() {
        return DialogManager.selection;
    }

    public static boolean isConfirmed() {
        return DialogManager.confirmed;
    }

    public static boolean isCancelled() {
        return DialogManager.cancelled;
    }

    public static void clearResult() {
        DialogManager.confirmed = false;
        DialogManager.cancelled = false;
    }

    // animates the box open or closed, then draws the current dialog and handles its keys
    public static void paint(final Graphics graphics) {
        if (!DialogManager.visible) {
            return;
        }
        // Width is always maxWidth. Unless sizeLocked, height is contentHeight plus both paddings,
        // capped at maxHeight and raised to at least three lines: with lineHeight 16, paddingY 15
        // and contentHeight 32, 62 is raised to 78.
        int width = DialogManager.maxWidth;
        int height = DialogManager.maxHeight;
        if (!DialogManager.sizeLocked) {
            if (height > DialogManager.contentHeight + (DialogManager.paddingY << 1)) {
                height = DialogManager.contentHeight + (DialogManager.paddingY << 1);
            }
            if (height < GCanvas.lineHeight * 3 + (DialogManager.paddingY << 1)) {
                height = GCanvas.lineHeight * 3 + (DialogManager.paddingY << 1);
            }
        }
        // Each frame adds a fifth of the target and clamps; only reaching the target height marks
        // the box opened. A height of 78 grows by 15 and is reached on the sixth frame, while a
        // width of 360 needs five.
        if (DialogManager.opening) {
            DialogManager.opened = false;
            if ((DialogManager.currentWidth += width / 5) > width) {
                DialogManager.currentWidth = width;
            }
            if ((DialogManager.currentHeight += height / 5) > height) {
                DialogManager.currentHeight = height;
                DialogManager.opened = true;
                DialogManager.opening = false;
            }
        } else if (DialogManager.closing) {
            DialogManager.opened = false;
            if ((DialogManager.currentWidth -= width / 5) < 0) {
                DialogManager.currentWidth = 0;
            }
            if ((DialogManager.currentHeight -= height / 5) < 0) {
                DialogManager.currentHeight = 0;
                DialogManager.closing = false;
                DialogManager.visible = false;
                GCanvas.repaint();
            }
        }
        // Centring on the middle of the 360 px area makes the box grow and shrink about that
        // point.
        final int boxX = (360 - DialogManager.currentWidth) / 2;
        final int boxY = (360 - DialogManager.currentHeight) / 2;
        // Nothing is filled until both sides exceed 30 px.
        if (DialogManager.currentWidth > 30 && DialogManager.currentHeight > 30) {
            GameScreen.fillTranslucent(boxX, boxY, DialogManager.currentWidth, DialogManager.currentHeight, DialogManager.fillColor, DialogManager.alpha);
        }
        // Content and keys wait for the full size. dismiss clears opened, so later frames of the
        // same key press never reach the switch again.
        if (!DialogManager.opened) {
            return;
        }
        int contentY = boxY + DialogManager.paddingY;
        // Content shorter than the box is centred vertically on the 360 px area instead of
        // starting below the top padding.
        if (DialogManager.contentHeight + (DialogManager.paddingY << 1) < height) {
            contentY = (360 - DialogManager.contentHeight) / 2;
        }
        switch (DialogManager.mode) {
            // 0: message, closed by a key or after a number of frames
            case 0: {
                DialogManager.textView.drawText(180, contentY, DialogManager.skin, DialogManager.scrollBarColor, 17);
                // With -1 a button icon is drawn at the bottom-right corner and key code 53 or -5
                // closes the box. Any other length closes after that many opened frames, and 0
                // closes on the first frame as 1 does.
                if (DialogManager.confirmFrameLen == -1) {
                    MainScreen.drawButtonIcon(graphics, boxX + DialogManager.currentWidth - DialogManager.paddingX, boxY + DialogManager.currentHeight - DialogManager.paddingY, 40);
                    if (GCanvas.keyCode == 53 || GCanvas.keyCode == -5) {
                        dismiss();
                    }
                } else if (++DialogManager.frame >= DialogManager.confirmFrameLen) {
                    dismiss();
                }
                break;
            }
            // 1: Confirmation (Center = message, left/right = buttons)
            case 1: {
                // A single line is centred on x 180 with anchor 17; longer text is drawn from the
                // left padding with anchor 20.
                DialogManager.textView.drawText((DialogManager.textView.lineCount == 1) ? 180 : (boxX + DialogManager.paddingX), contentY, DialogManager.skin, DialogManager.scrollBarColor, (DialogManager.textView.lineCount == 1) ? 17 : 20);
                graphics.setColor(DialogManager.confirmTextColor);
                final int leftX = boxX + DialogManager.paddingX;
                final int rightX = boxX + width - DialogManager.paddingX;
                // Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, so the labels sit on the
                // bottom padding line at the two edges.
                graphics.drawString(DialogManager.leftText, leftX, boxY + height - DialogManager.paddingY - 1, 36);
                graphics.drawString(DialogManager.rightText, rightX, boxY + height - DialogManager.paddingY - 1, 40);
                // Key codes -5, -6 and 53 confirm and -7 cancels; both close the box and set
                // selection to -1.
                switch (GCanvas.keyCode) {
                    case -5:
                    case -6:
                    case 53: {
                        DialogManager.confirmed = true;
                        dismiss();
                        DialogManager.selection = -1;
                        break;
                    }

                    case -7: {
                        DialogManager.cancelled = true;
                        dismiss();
                        DialogManager.selection = -1;
                        break;
                    }
                }
                break;
            }

            // 2: Menu-box (Center = selectable items (optional Title))
            case 2: {
                int rowY = contentY;
                // The title takes its wrapped lines plus 5 px, the same amount showOptions added
                // to contentHeight.
                if (DialogManager.hasTitle) {
                    DialogManager.textView.drawText((DialogManager.textView.lineCount == 1) ? 180 : (boxX + DialogManager.paddingX), rowY, DialogManager.skin, DialogManager.scrollBarColor, (DialogManager.textView.lineCount == 1) ? 17 : 20);
                    rowY += DialogManager.textView.lineCount * GCanvas.lineHeight + 5;
                }
                for (int i = 0; i < DialogManager.options.length; ++i) {
                    graphics.setColor((i == DialogManager.selection) ? DialogManager.selectedColor : DialogManager.optionsTxtColor);
                    graphics.drawString(DialogManager.options[i], 180, rowY, 17);
                    // Each row registers touch region 1000 + i across the box width; the check
                    // below expects taps to arrive as that code in keyCode.
                    GCanvas.addTouchRegion(1000 + i, GCanvas.GAME_X + boxX, rowY, DialogManager.currentWidth, GCanvas.lineHeight);
                    if (DialogManager.selection == i) {
                        // The icon goes 10 px left of the centred option text, whose left edge is
                        // 180 minus half its width.
                        MainScreen.drawIcon(graphics, 180 - GCanvas.font.stringWidth(DialogManager.options[i]) / 2 - 10, rowY + (GCanvas.lineHeight - 13) / 2, 24, 3);
                    }
                    rowY += GCanvas.lineHeight;
                }
                // A tap on another row only moves the selection there; a second tap on the
                // selected row confirms it.
                if (GCanvas.keyCode >= 1000 && GCanvas.keyCode < 1000 + DialogManager.options.length) {
                    if (DialogManager.selection != GCanvas.keyCode - 1000) {
                        DialogManager.selection = GCanvas.keyCode - 1000;
                    } else {
                        DialogManager.confirmed = true;
                        dismiss();
                    }
                }
                switch (GCanvas.keyCode) {
                    case 56:
                    case -2: {
                        // Down (56 or -2) and up (50 or -1) wrap around the ends, so down from the
                        // last option returns to 0.
                        if (++DialogManager.selection > DialogManager.options.length - 1) {
                            DialogManager.selection = 0;
                        }
                        break;
                    }

                    case 50:
                    case -1: {
                        --DialogManager.selection;
                        if (DialogManager.selection < 0) {
                            DialogManager.selection = DialogManager.options.length - 1;
                        }
                        break;
                    }
                    case -5:
                    case 53: {
                        DialogManager.confirmed = true;
                        dismiss();
                        break;
                    }
                }
                break;
            }

            // 3: Number picker.
            case 3: {
                // Title.
                int lineY = contentY;
                if (DialogManager.hasTitle) {
                    DialogManager.textView.drawText((DialogManager.textView.lineCount == 1) ? 180 : (boxX + DialogManager.paddingX), lineY, DialogManager.skin, DialogManager.scrollBarColor, (DialogManager.textView.lineCount == 1) ? 17 : 20);
                    lineY += DialogManager.textView.lineCount * GCanvas.lineHeight + 5;
                }

                // Number value.
                graphics.setColor(16711935);
                // The left arrow shows only while the value can decrease and the right arrow only
                // while it can increase; the offsets move each arrow away from the number.
                graphics.drawString(String.valueOf(DialogManager.value), 180, lineY, 17);
                final int fontHeight = GCanvas.lineHeight;

                if (DialogManager.value > DialogManager.minValue) {
                    MainScreen.drawIcon(graphics, 130 - DialogManager.arrowOffsets[DialogManager.arrowFrame], lineY + (fontHeight - 13) / 2, 24, 2);
                }
                if (DialogManager.value < DialogManager.maxValue) {
                    MainScreen.drawIcon(graphics, 230 + DialogManager.arrowOffsets[DialogManager.arrowFrame], lineY + (fontHeight - 13) / 2, 20, 3);
                }
                // Advances the arrow animation once per painted frame, wrapping after four.
                DialogManager.arrowFrame = (DialogManager.arrowFrame + 1) % 4;

                // Soft key labels.
                graphics.setColor(DialogManager.confirmTextColor);
                final int leftX = boxX + DialogManager.paddingX;
                final int rightX = boxX + width - DialogManager.paddingX;
                graphics.drawString("确认", leftX, boxY + height - DialogManager.paddingY - 1, 36);
                graphics.drawString("返回", rightX, boxY + height - DialogManager.paddingY - 1, 40);
                // Any key pressed this frame restarts the hold counter.
                if (GCanvas.keyCode != GCanvas.NO_KEY) {
                    DialogManager.holdFrames = 0;
                }
                // Holding 54 or -4 (up) or 52 or -3 (down) steps once on the first frame, pauses
                // for two frames, then steps every frame, always within minValue..maxValue.
                // Holding up for five frames from 1 reaches 4.
                switch (GCanvas.heldKey) {
                    case 54:
                    case -4: {
                        if ((DialogManager.holdFrames == 0 || DialogManager.holdFrames >= 3) && DialogManager.value < DialogManager.maxValue) {
                            ++DialogManager.value;
                        }
                        ++DialogManager.holdFrames;
                        break;
                    }

                    case 52:
                    case -3: {
                        if ((DialogManager.holdFrames == 0 || DialogManager.holdFrames >= 3) && DialogManager.value > DialogManager.minValue) {
                            --DialogManager.value;
                        }
                        ++DialogManager.holdFrames;
                        break;
                    }
                    // Back (-7) closes without setting cancelled, so callers tell the outcomes
                    // apart by isConfirmed alone.
                    case -5:
                    case -6:
                    case 53: {
                        DialogManager.confirmed = true;
                        dismiss();
                        break;
                    }

                    case -7: {
                        dismiss();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Calling any show method while a box is visible restarts opening from the current size. The
     * wrap height rounds the usable height down to whole lines: (360 - 30) / 16 * 16 = 320 with
     * lineHeight 16.
     */
    public static void showMessage(final String text, final int confirmFrameLen) {
        DialogManager.mode = 0;
        ++DialogManager.dialogDepth;
        DialogManager.frame = 0;
        DialogManager.confirmFrameLen = confirmFrameLen;
        DialogManager.opening = true;
        DialogManager.closing = false;
        DialogManager.opened = false;
        DialogManager.visible = true;
        setWrappedText(text, DialogManager.maxWidth - (DialogManager.paddingX << 1) - 6, (DialogManager.maxHeight - (DialogManager.paddingY << 1)) / GCanvas.lineHeight * GCanvas.lineHeight);
        DialogManager.contentHeight = DialogManager.textView.lineCount * GCanvas.lineHeight;
        GCanvas.repaint();
    }

    public static void showConfirm(final String text, final String leftText, final String rightText) {
        DialogManager.mode = 1;
        ++DialogManager.dialogDepth;
        DialogManager.opening = true;
        DialogManager.closing = false;
        DialogManager.opened = false;
        DialogManager.visible = true;

        DialogManager.leftText = leftText;
        DialogManager.rightText = rightText;
        setWrappedText(text, DialogManager.maxWidth - (DialogManager.paddingX << 1) - 6, (DialogManager.maxHeight - (DialogManager.paddingY << 1)) / GCanvas.lineHeight * GCanvas.lineHeight);
        // Two extra lines are reserved for the button labels along the bottom.
        DialogManager.contentHeight = DialogManager.textView.lineCount * GCanvas.lineHeight + (GCanvas.lineHeight << 1);
        GCanvas.repaint();
    }

    public static void showOptions(final String title, final String[] options) {
        DialogManager.mode = 2;
        ++DialogManager.dialogDepth;
        DialogManager.selection = 0;
        DialogManager.opening = true;
        DialogManager.closing = false;
        DialogManager.opened = false;
        DialogManager.visible = true;
        DialogManager.contentHeight = 0;
        DialogManager.hasTitle = false;
        // A null or empty title leaves hasTitle false and the TextView unchanged. The options
        // array is stored as given, and each option adds one line.
        if (title != null && !title.equals("")) {
            DialogManager.hasTitle = true;
            setWrappedText(title, DialogManager.maxWidth - (DialogManager.paddingX << 1) - 6, (DialogManager.maxHeight - (DialogManager.paddingY << 1)) / GCanvas.lineHeight * GCanvas.lineHeight);
            DialogManager.contentHeight = DialogManager.textView.lineCount * GCanvas.lineHeight + 5;
        }
        DialogManager.options = options;
        DialogManager.contentHeight += options.length * GCanvas.lineHeight;
        GCanvas.repaint();
    }

    public static int getValue() {
        return DialogManager.value;
    }

    /**
     * n is not read: the range is 1..maxValue and the value starts at 1. If maxValue is below 1,
     * neither key can move the value.
     */
    public static void showNumberPicker(final String title, final int n, final int maxValue) {
        DialogManager.mode = 3;
        ++DialogManager.dialogDepth;
        DialogManager.opening = true;
        DialogManager.closing = false;
        DialogManager.opened = false;
        DialogManager.visible = true;
        DialogManager.contentHeight = 0;
        DialogManager.hasTitle = false;
        if (title != null && !title.equals("")) {
            DialogManager.hasTitle = true;
            setWrappedText(title, DialogManager.maxWidth - (DialogManager.paddingX << 1) - 6, (DialogManager.maxHeight - (DialogManager.paddingY << 1)) / GCanvas.lineHeight * GCanvas.lineHeight);
            DialogManager.contentHeight = DialogManager.textView.lineCount * GCanvas.lineHeight + 5;
        }
        // Adds the value line, a 5 px gap and two lines for the soft-key labels.
        DialogManager.contentHeight += GCanvas.lineHeight + 5 + (GCanvas.lineHeight << 1);
        DialogManager.minValue = 1;
        DialogManager.maxValue = maxValue;
        DialogManager.value = DialogManager.minValue;
        GCanvas.repaint();
    }

    /**
     * Clearing opened stops content and key handling at once. It sets no result; the branches in
     * paint set confirmed or cancelled themselves before calling it.
     */
    public static void dismiss() {
        --DialogManager.dialogDepth;
        DialogManager.frame = 0;
        DialogManager.closing = true;
        DialogManager.opened = false;
    }

    /**
     * Loads text and wraps it to width px wide and height px tall; '\\' breaks lines in addition to '\n'.
     */
    private static void setWrappedText(final String text, final int width, final int height) {
        // setText turns the text into one unwrapped line and scrolls to the top before reflow
        // splits it.
        DialogManager.textView.setText(text);
        DialogManager.textView.reflow(width, height, '\\');
    }
}
