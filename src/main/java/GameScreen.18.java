import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBase {
    static byte[] byteTable;
    static Sprite[] sprites;
    static short[] shortTable;
    private static boolean csDirty = false;
    private static int selectionIndex = 0;
    static boolean paused = false;
    private static int difficulty;
    private static int portraitIndex;
    static int screenId;
    private static int menuState;
    static boolean needsInit;
    private static boolean busy;
    private static String helpText;
    static int[] barColors;
    private static int currentNode;
    static byte[] dataBytes;
    static boolean available;
    private static StringBuffer textBuffer;
    private static int dialogX;
    private static int dialogY;
    static Sprite[] widgets;
    static short[][] shortTables;
    private static Sprite[] fonts;
    private static int initStep;
    private static int creditsRow;
    private static int creditsY;
    private static String statusText;
    static int start;
    static int column;
    static int arrowLeft;
    static int arrowRight;
    static int gameInfo;
    static int[] mass;
    static int[] lapTimes;
    static int[] maxSteer;
    static int[] engineTorque;
    static int[] minHeight;
    static int cacheCount;
    static Node[] racers;
    static Node player;
    static int screenWidth;
    static int screenHeight;
    static int rowStep;
    private static Graphics backBuffer3;
    private static Image backgroundImage;
    private static Graphics savedGraphics;
    private static TouchController commandBar;

    private static void drawHelpText() {

        int[] corners = new int[4];

        widgets[50].drawFrame(GameBase.graphics, 7, 0, 0);

        widgets[48].drawFrame(GameBase.graphics, 5, 60, 20);
        widgets[48].data.getFrameRect(5, 0, corners, 0);

        fonts[0].setPalette(1);
        // The returned array holds the line count at index 0, then a pair per line; index (n << 1)
        // + 1 is read as the end offset of line n.
        final short[] posOffsets = fonts[0].data.getLineBreaks(helpText, corners[2]);

        int nextLineSpace;
        nextLineSpace = fonts[0].data.getFontHeight() + fonts[0].data.getLineSpacing();

        int linesPerColumn = corners[3] / nextLineSpace;

        // Ceiling division of the line count by lines per column: 7 lines at 3 per column gives
        // (7-1)/3+1 = 3 columns. linesPerColumn of zero (text area shorter than one line) divides
        // by zero here.
        final int numOfColumns = (posOffsets[0] - 1) / linesPerColumn + 1;


        // Picks the help column from initStep: initStep 0..41 maps across all columns, so with 3
        // columns, initStep 14 gives 14*3/42 = 1. initStep 42 or more would step past the last
        // column.
        int colIndex = initStep * numOfColumns / 42;

        int totalLines = posOffsets[0];
        // The last column may hold fewer lines than the others; linesToDraw is the remainder then,
        // e.g. 7 lines, 3 per column, column 2 draws 1.
        int linesToDraw = (linesPerColumn > totalLines - linesPerColumn * colIndex ? totalLines - linesPerColumn * colIndex : linesPerColumn);
        int startPos = 0;
        int endPos = posOffsets[(linesToDraw - 1 << 1) + 1];


        if (colIndex > 0) {
            // A later column starts where the last line of the previous column ends, so the
            // substring covers exactly this column's lines.
            startPos = posOffsets[((colIndex * linesPerColumn) - 1 << 1) + 1];
            endPos = posOffsets[((colIndex * linesPerColumn) + linesToDraw - 1 << 1) + 1];
        }

        drawTextScaled(helpText.substring(startPos, endPos), 0, 0 + corners[0] + (corners[2] >> 1) + 65, 20 + corners[1] + (corners[3] >> 1), corners[2], -1, 3, true);

    }


    private static void drawProgressBar(int x, int y, int width, int loadProgress, int loadLimit) {

        if (loadProgress > 0) {

            int filled;
            // Fill width is clamped so progress beyond loadLimit never draws past the bar;
            // loadLimit of zero divides by zero here and in the percent below.
            if ((filled = loadProgress * width / loadLimit) > width) {
                filled = width;
            }
            GameBase.graphics.setColor(0xff8a31);
            fillRectClipped(10, 286, filled, 2);
            GameBase.graphics.setColor(0xe6e6e6);
            // The unfilled remainder starts right after the filled part so the two rects together
            // always span width.
            fillRectClipped(filled + 10, 286, width - filled, 2);
            if (menuState != 2 && widgets[61] != null && widgets[61].currentAnim >= 0) {
                // The animated marker rides at the leading edge of the fill, and advances one
                // frame per call.
                widgets[61].drawAnimFrame(GameBase.graphics, widgets[61].currentAnim, widgets[61].currentFrame, filled + 10, 286, 1);
                widgets[61].updateAnim(1);

            }
        }

        if (menuState != 2) {
            // Percent is not clamped, so progress above the limit shows more than 100.
            int dispPercent = loadProgress * 100 / loadLimit;
            fonts[0].setPalette(0);
            fonts[0].drawString(GameBase.graphics, (new StringBuffer()).append("loading: ").append(String.valueOf(dispPercent)).append("%").toString(), 10, 291, 0);
        }
    }



    private static void drawTitleScreen() {

        // One-time setup per state entry; needsInit is cleared first so openDialog runs only once.
        if (needsInit) {
            needsInit = false;
            textBuffer.delete(0, textBuffer.length());

            openDialog(17);
        }

        int[] corners = new int[4];

        // The header panel is drawn into backBuffer3 only while busy; restoreGraphics must follow
        // switchToBuffer or later drawing stays on the buffer.
        if (busy) {

            switchToBuffer();

            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].drawFrame(GameBase.graphics, 5, 0, 0);
            widgets[49].drawFrame(GameBase.graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);
            drawText(GameBase.getString(173), 2, corners[0], corners[1], 20);


            widgets[23].data.getFrameRect(14, 0, corners, 0);
            widgets[51].drawFrame(GameBase.graphics, 0, 205 + corners[0], 59 + corners[1]);

            // The portrait shown is chosen through SelectionData.order, so selectionIndex indexes
            // the order, not spriteIds directly.
            widgets[SelectionData.spriteIds[SelectionData.order[selectionIndex]]].drawFrame(GameBase.graphics, 0, 205 + corners[0], 59 + corners[1]);
            widgets[23].drawFrame(GameBase.graphics, 15, 205, 59);
            restoreGraphics();
        }

        drawBackground2();
        drawSoftKeyBar(false, false);

        fonts[2].setPalette(2);
        // blink the prompt
        if (GameBase.frameCount / 4 % 2 == 0) {
            fonts[2].setPalette(0);
        }
        drawText(GameBase.getString(187), 2, 250, 185, 20);

        fonts[2].setPalette(0);
        drawText("Touch the screen", 1, 180, 220, 20);

        widgets[47].drawFrame(GameBase.graphics, 0 + portraitIndex, GameConfig.screenWidth - 120, GameConfig.screenHeight);
        drawSoftKeys(null, GameBase.getString(7));

        if (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(18))
        {
            // When allDone() holds, difficulty and rowStep are reset before moving to state 58
            // instead of 53.
            if (allDone()) {
                difficulty = 0;
                rowStep = 0;
                setState(58);
                return;
            }
            setState(53);
        }
    }

    private static void drawMainMenu() {
        if (needsInit) {
            needsInit = false;
            textBuffer.delete(0, textBuffer.length());
            // csDirty gates openDialog(16) so it runs once per dirty flag, not on every entry into
            // the menu.
            if (csDirty) {
                csDirty = false;  //dont open twice
                openDialog(16);
            }
        }

        int[] corners = new int[4];

        if (busy) {
            switchToBuffer();

            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].drawFrame(GameBase.graphics, 5, 0, 0);
            widgets[49].drawFrame(GameBase.graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);


            drawText(GameBase.getString(174), 2, corners[0], corners[1], 20);
            widgets[23].drawFrame(GameBase.graphics, 32, DialogData.x, 59);

            widgets[23].data.getFrameRect(32, 0, corners, 0);

            fonts[2].setPalette(0);
            drawText(GameBase.getString(333), 2, DialogData.x + corners[0], 59 + corners[1], 17);


            fonts[2].setPalette(3);
            drawText(GameBase.getString(210 + difficulty), 2, DialogData.x + corners[0], 59 + corners[1] + corners[3], 17);

            restoreGraphics();
        }



        drawBackground2();
        drawSoftKeyBar(false, false);

        fonts[2].setPalette(2);

        // blink the prompt
        if (GameBase.frameCount / 4 % 2 == 0) {
            fonts[2].setPalette(0);
        }

        drawText(GameBase.getString(187), 2, 238, 150, 17);

        drawText("Touch the screen", 2, 438, 210, 17);



        widgets[47].drawFrame(GameBase.graphics, 0 + portraitIndex, GameConfig.screenWidth, GameConfig.screenHeight);

        drawSoftKeys(null, GameBase.getString(7));


        if (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(18))
        {
            // The next state comes from the tile rule of the current node, so currentNode must be
            // a valid row of tileRules.
            setState(tileRules[currentNode][0]);

        }

    }

    private static void drawSplash() {
        // The splash is painted once on entry; later frames only poll keys, leaving the drawn
        // image in place.
        if (needsInit) {
            GameBase.graphics.setColor(0xebf2f5);
            fillRectClipped(0, 0, screenWidth, screenHeight);
            fonts[0].setPalette(0);
            drawTextScaled(GameBase.getString(356), 0, 120, 100, 200, 6, 17, true);
            drawSoftKeys(null, GameBase.getString(7));
            needsInit = false;
        }

        if (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(18))
        {
            setState(3);
        }
    }


    private static void drawCredits() {
        if (needsInit) {
            creditsY = 307;
            creditsRow = 11;
            // Version text falls back to a placeholder when the property is missing or empty so
            // the credits line always has a value.
            statusText = ((MIDlet) GloftTOPG.midlet).getAppProperty("MIDlet-Version");
            if (statusText == null || statusText.length() == 0) {
                statusText = "0.0.0";
            }
            needsInit = false;
        }

        if (GameBase.isKeyPressed(19))
        {
            // Leaving credits from state 58 goes to 78 or 12 depending on Menu.isAvailable(); from
            // anywhere else it returns to the previous node.
            if (menuState == 58) {
                if (Menu.isAvailable()) {
                    setState(78);
                } else {
                    setState(12);
                }
            } else {
                popNode();
            }
        }

        int[] corners = new int[4];

        if (busy) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].drawFrame(GameBase.graphics, 1, 0, 0);
            widgets[49].drawFrame(GameBase.graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);

            drawText(GameBase.getString(175), 2, corners[0], corners[1], 20);
            restoreGraphics();
        }
        drawBackground2();

        drawSoftKeys(GameBase.getString(8), null);
        int nextY = creditsY;
        int textIndex = creditsRow;
        int nextY2 = 0;
        setClip(0, 57, screenWidth, 250);
        // Draws entries from creditsRow downward until the next line would start below the clip
        // bottom (307) or string 130 is passed.
        while (nextY <= 307 && textIndex <= 130) {
            int space = 0;
            int fontId = 0;
            int fontColour = 0;
            String text = null;
            if (textIndex == 11) {
                fontColour = 1;
                fontId = 1;
                text = GameBase.getString(textIndex);
            }

            else if (textIndex == 12) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameBase.getString(textIndex));
                textBuffer.append(' ');
                textBuffer.append(statusText);

                fontId = 0;
                fontColour = 0;
                text = textBuffer.toString();
                fonts[fontId].measureText(text, -1, -1);
                space = fonts[fontId].data.getFontHeight();
            }

            else if (textIndex >= 13 && textIndex <= 15) {
                fontId = 1;
                fontColour = 1;
                text = GameBase.getString(textIndex);
                fonts[1].measureText(text, -1, -1);
                space = fonts[1].data.getFontHeight();
                // A title followed directly by a listed compact line gets no extra gap below it.
                for (int i = DialogData.compactTitleLines.length - 1; i >= 0; i--) {
                    if (textIndex + 1 == DialogData.compactTitleLines[i]) {
                        space = 0;
                    }
                }
            } else {
                fontId = 0;
                fontColour = 0;
                text = GameBase.getString(textIndex);
                fonts[0].measureText(text, -1, -1);
                space = fonts[0].data.getFontHeight();
                for (int i = DialogData.compactCreditLines.length - 1; i >= 0; i--) {
                    if (textIndex == DialogData.compactCreditLines[i]) {
                        fontColour = 0;
                    }
                    if (textIndex + 1 == DialogData.compactCreditLines[i]) {
                        space = 0;
                    }
                }
            }
            // A missing string ends the frame early, leaving the clip at the credits band.
            if (text == null) {
                return;
            }

            fonts[fontId].setPalette(fontColour);
            drawTextScaled(text, fontId, screenWidth >> 1, nextY, 218, -1, 17, true);
            fonts[fontId].measureText(text, -1, -1);
            int line = 1;
            // Wrapped entries count one line per newline plus one, so a text wrapped into three
            // pieces advances three line heights.
            if (Counter.textWidth > 218) {
                String s = fonts[fontId].data.wrapText(text, 218);
                for (int index = s.indexOf('\n'); index != -1; index = s.indexOf('\n', index + 1)) {
                    line++;
                }
            }

            nextY += line * Counter.lineHeight + space + fonts[fontId].data.getLineSpacing();
            // nextY2 records the height of the top entry; once it scrolls fully above y 57 the
            // list advances one row and creditsY grows by that height, keeping positions
            // continuous.
            if (textIndex == creditsRow) {
                nextY2 = line * Counter.lineHeight + space + fonts[fontId].data.getLineSpacing();
            }
            textIndex++;
            System.out.println(new StringBuffer().append("lines").append(line).toString());
            // short pause, longer for entries with more lines
            try {
                long now = System.currentTimeMillis();
                if (line <= 2) {
                    while (System.currentTimeMillis() - now <= 3)
                        Thread.yield();
                } else if (line > 2 && line <= 4) {
                    while (System.currentTimeMillis() - now <= 15)
                        Thread.yield();
                }
                else {
                    while (System.currentTimeMillis() - now <= 20)
                        Thread.yield();
                }

            } catch (Exception exception) {
            }

        }
        setClip(0, 0, screenWidth, screenHeight);
        // Scrolls 8 pixels per frame unless key 5 is held without key 2, which pauses it.
        if (GameBase.isKeyHeld(2)) {
            creditsY -= 8;
        } else if (!GameBase.isKeyHeld(5)) {
            creditsY -= 8;
        }
        if (creditsY + nextY2 < 57) {
            creditsY += nextY2;
            // After the last string, 130, the credits restart from string 11 at the bottom.
            if (++creditsRow > 130) {
                creditsY = 307;
                creditsRow = 11;
            }
        }
    }

    private static boolean showDialog(int slot, int heading, boolean keepDialog)
    {
        if (needsInit)
        {
            needsInit = false;

            int x = screenWidth >> 1;
            // The input box sits 92 pixels above the dialog's lower bound: centre + 56 - 90 - 2.
            int y = (screenHeight >> 1) + 56 - 90 - 2;

            dialogX = x;
            dialogY = y;
            drawTiledBackground(512);
        }

        int dx = (screenWidth >> 1) - 73;
        int dy = (screenHeight >> 1) - 56;

        GameBase.graphics.setColor(0x5f5f5f);

        fillRectClipped(dx, dy, 146, 93);

        // Moves to the bottom edge for a 2-pixel shadow line below the box, offset 2 right.
        dx += 2;
        dy += 93;

        GameBase.graphics.setColor(0xa6a1a0);

        for (int i = 0; i < 2; i++) {
            GameBase.graphics.drawLine(dx, dy + i, dx + 146 - 1, dy + i);
        }

        // Then to the right edge (dx + 144 = box left + 146) for the 2-pixel side shadow, starting
        // 2 below the top.
        dx += 144;
        dy = (screenHeight >> 1) - 56;
        dy += 2;

        GameBase.graphics.setColor(0xa6a1a0);

        for (int i = 0; i < 2; i++) {
            GameBase.graphics.drawLine(dx + i, dy, dx + i, dy + 93 - 1);
        }

        int tx = screenWidth >> 1;
        int ty = (screenHeight >> 1) - 56;
        ty += 15;

        fonts[0].setPalette(0);
        drawTextScaled(GameBase.getString(heading), 0, tx, ty, 146, -1, 17, true);

        dx = dialogX;
        dy = dialogY;

        GameBase.graphics.setColor(0x222222);
        fillRectClipped(dx - 73 + 18, dy - 3, 109, 12);

        ty = (screenHeight >> 1) + 56 - 90;

        fonts[0].setPalette(0);
        drawText(GameBase.getString(6), 0, tx, ty, 17);
        drawSoftKeys(null, GameBase.getString(13));

        ty -= 2;

        // dialogX and dialogY now keep the text position minus 2, so the dark field drawn next
        // frame follows this layout rather than the initial one.
        dialogX = tx;
        dialogY = ty;

        // Key 18 confirms at once; otherwise navigation over the slot decides the result.
        if (GameBase.isKeyPressed(18))
        {
            return true;
        }

        return navigateSlot(slot, 1, true, true);
    }

    private static boolean showChoiceDialog(int slot, int heading, int choiceA, int choiceB, boolean fadeIn)
    {
        if (needsInit)
        {
            // Selection resets to the first entry on entry; barColors[slot] holds the highlighted
            // choice index.
            barColors[slot] = 0;
            needsInit = false;
            drawTiledBackground(512);
        }
        drawSoftKeys(GameBase.getString(15), GameBase.getString(13));

        int[] corners = new int[4];

        widgets[23].drawFrame(GameBase.graphics, 6, 235, 80);
        widgets[23].data.getFrameRect(6, 0, corners, 0);

        fonts[2].setPalette(2);
        drawText(GameBase.getString(heading), 2, 235 + corners[0], 80 + corners[1], 17);

        // Order is reversed so index 0, the default highlight, is choiceB.
        int[] choices = {choiceB, choiceA};

        for (int i = 0; i < choices.length; i++) {

            widgets[23].data.getFrameRect(6, i + 2, corners, 0);

            if (barColors[slot] == i) {

                drawSelectedText(GameBase.getString(choices[i]), 235 + corners[0] - 65, 80 + corners[1] - 6, 235 + corners[0], 80 + corners[1], 3, 0, 0, true);
            }

            else drawLabel(GameBase.getString(choices[i]), 0, 235 + corners[0], 80 + corners[1], 3);

        }

        updateHudPanels();
        navigateSlot(slot, 2, true, true);
        boolean stateCompleted;
        if ((stateCompleted = isMessageDone())) {
            return true;
        }

        return false;
    }

    private static void drawScrollArrows(int x, int y1, int y2) {
        int minViewportY = 0;
        int maxViewportY = 0;
        Object elem = null;

        Sprite softKeyIcons = widgets[23];

        int leftImageIndex = 44;
        int rightImageIndex = 46;

        if (commandBar.isTouchingButton(GameConfig.keyUp))
        {
            leftImageIndex = 45;
        }

        if (commandBar.isTouchingButton(GameConfig.keyLeft))
        {
            rightImageIndex = 47;
        }

        int leftButtonWidth, rightButtonWidth;

        leftButtonWidth = softKeyIcons.getFrameWidth(leftImageIndex);
        rightButtonWidth = softKeyIcons.getFrameWidth(rightImageIndex);
        // Touch areas are re-registered every frame at the arrow positions, 72 by 72 pixels.
        commandBar.addButton(GameConfig.keyUp, x + (leftButtonWidth >> 1), y1, 72, 72, 33);
        commandBar.addButton(GameConfig.keyLeft, x + (rightButtonWidth >> 1), y2, 72, 72, 17);

        // The up and down arrows bob apart by 0..2 pixels, changing every two frames.
        softKeyIcons.drawFrame(GameBase.graphics, leftImageIndex, x, y1 - GameBase.frameCount / 2 % 3);
        softKeyIcons.drawFrame(GameBase.graphics, rightImageIndex, x, y2 + GameBase.frameCount / 2 % 3);

    }

    private static void drawCenteredButtons(int x, int y, int spaceBetween, boolean defaultFocus) {
        drawArrowButtons(x, y, spaceBetween, 20, true);
    }


    private static void drawArrowButtons(int x, int y, int spaceBetween, int buttonHeight, boolean defaultFocus) {
        int leftImageIndex = 6;
        int rightImageIndex = 7;


        int leftX = x - (spaceBetween / 2) - 4;
        int rightX = x + (spaceBetween / 2) + 4;

        if (commandBar.isTouchingButton(GameConfig.keyRight))
        {
            leftImageIndex = 8;
        }

        if (commandBar.isTouchingButton(GameConfig.keyDown))
        {
            rightImageIndex = 9;
        }
        // Each arrow's touch area is as wide as the gap between arrows and sits below the text by
        // buttonHeight.
        commandBar.addButton(GameConfig.keyRight, leftX, y + buttonHeight, spaceBetween, 36, 40);
        commandBar.addButton(GameConfig.keyDown, rightX, y + buttonHeight, spaceBetween, 36, 36);

        int delay = 1;
        // Without default focus the delay of 1 freezes the animation at frame 0; a frame count of
        // zero would divide by zero.
        if (defaultFocus) {
            delay = widgets[0x17].getFrameCount(rightImageIndex);
        }

        widgets[23].drawAnimFrame(GameBase.graphics, rightImageIndex, GameBase.frameCount / 2 % delay, rightX, y, 0);
        widgets[23].drawAnimFrame(GameBase.graphics, leftImageIndex, GameBase.frameCount / 2 % delay, leftX, y, 0);

    }

    private static void drawLocalizedLabel(int stringId, int fontColour, int x, int y, int anchor)
    {
        // The given colour and anchor are ignored: font 1 and TOP|LEFT (20) are always used.
        drawLabel(GameBase.getString(stringId), 1, x, y, 20);
    }


    private static void drawLabel(String text, int fontColour, int x, int y, int anchor)
    {
        drawText(text, fontColour, x, y, anchor);
        // On screen 12 the label is drawn without registering it on the command bar, so it gets no
        // touch area.
        if (screenId != 12) {
            commandBar.drawLabel(text, fontColour, x, y, anchor);
        }
    }

    private static void drawOptionList(int[] labels, int selected)
    {
        int[] corners = new int[4];


        for (int i = 0; i < labels.length; i++)
        {
            widgets[23].data.getFrameRect(16, i + 1, corners, 0);
            if (selected == i)
            {
                drawSelectedText(GameBase.getString(labels[i]), 235 + corners[0] - 15, 105 + corners[1], 235 + corners[0], 105 + corners[1], 20, 1, 1, true);
            }

            else {
                fonts[1].setPalette(0);
                drawLocalizedLabel(labels[i], 1, 235 + corners[0], 105 + corners[1], 20);
            }
        }
    }


    private static void drawTextLine(String text, int fontColour, int x, int y, boolean isScrolling, boolean arrowsMoving) {
        drawHighlightedText(text, fontColour, x, y, isScrolling, false, arrowsMoving, 0xffdd00, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawTextLineCentered(String text, int fontColour, int x, int y, boolean isScrolling, boolean arrowsMoving, boolean drawBox) {
        drawHighlightedText(text, 0, x, y, true, arrowsMoving, drawBox, 0xffdd00, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawHighlightedText(String text, int fontColour, int x, int y, boolean isScrolling, boolean invertColors, boolean drawBox, int al, int pos) {
        int textWidth = textWidth(text, fontColour);
        int textHeight = textHeight(text, fontColour);
        if (drawBox) {
            // magenta means: draw through the selected-text routine instead of a filled box
            if (al == 0xff00ff) {
                int bx = x;
                int by = y;
                if ((pos & Graphics.HCENTER) != 0) {
                    bx -= 60;
                } else if ((pos & Graphics.LEFT) != 0) {
                    bx -= 120;
                }
                if ((pos & Graphics.VCENTER) != 0) {
                    bx -= 6;
                } else if ((pos & Graphics.BOTTOM) != 0) {
                    bx -= 13;
                }
                drawSelectedText(text, bx, by, x, y, pos, fontColour, fonts[fontColour].getPalette(), false);
            } else {
                GameBase.graphics.setColor(al);
                if ((pos & Graphics.HCENTER) != 0) {
                    GameBase.graphics.fillRect(x - (textWidth / 2) - 2, y, textWidth + 4, textHeight);
                }
                else if ((pos & Graphics.LEFT) != 0) {
                    GameBase.graphics.fillRect(x - 2, y, textWidth + 4, textHeight);
                }
                drawLabel(text, fontColour, x, y, pos);
            }
        } else {
            drawLabel(text, fontColour, x, y, pos);
        }
        // Arrow buttons appear only while scrolling and when a box or inverted colours are
        // requested.
        if (isScrolling && (drawBox || invertColors)) {
            drawArrowButtons(x, y, textWidth, textHeight, drawBox);
        }

    }


    private static void switchToBuffer() {
        // The previous target is saved so restoreGraphics can put it back; calling switchToBuffer
        // twice without restoring would lose it.
        savedGraphics = GameBase.graphics;
        GameBase.graphics = backBuffer3;
    }

    private static void restoreGraphics() {
        GameBase.graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackground2() {
        GameBase.graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Release and press are swapped on purpose here: a release goes to onPointerPressed and a
     * press to onPointerReleased.
     */
    protected final void pointerReleased(int x, int y) {
        commandBar.onPointerPressed(x, y);
    }
    protected final void pointerDragged(int x, int y) {
        commandBar.onPointerDragged(x, y);
    }
    protected final void pointerPressed(int x, int y) {
        commandBar.onPointerReleased(x, y);
    }

}
