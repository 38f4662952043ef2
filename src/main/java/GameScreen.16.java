import javax.microedition.lcdui.Image;

/**
 * Menu and dialog screen logic.
 */
public final class GameScreen extends GameBase {
    static byte[] dataBytes;
    static Sprite[] extraSprites;
    static short[] layerStartX;
    static short[] layerCurrentX;
    static byte[] codeBytes;
    private static int playMode;
    static boolean touchTriggered = false;
    private static int selectedLevel = 0;
    private static boolean dialogFinished = false;
    private static boolean transitionFinished = false;
    private static int changeTransitionTimer;
    static int currentElapsedMs;
    private static int unlockedDifficulty;
    private static int currentDialogTextId;
    private static int newDialogFaceID;
    private static int currentDialogPage;
    private static int currentDialogLines;
    private static String currentDialogText;
    private static long pageTransitionTimer;
    private static boolean isFirstPageOfDialog;
    static int currentState;
    static boolean needsInit;
    private static boolean rootMenuActive;
    static int frameStep;
    private static Image backdropImage;
    private static Image sceneIconImage;
    static int[] menuSelection;
    private static boolean confirmEnabled;
    private static boolean menuSoundEnabled;
    static boolean[] visited;
    static int mainMenuHierarchy;
    private static int menuVariant;
    static int selectedOptionIndex;
    private static int pageHeight;
    static byte[] stateBytes;
    static boolean gameActive;
    static int gameCounter;
    static boolean soundOn;
    static int[] intValues;
    static Sprite[] spriteList;
    private static Sprite[] fonts;
    static int layoutX;
    static int layoutY;
    static int layoutWidth;
    static int layoutHeight;
    static int cursorX;
    static int cursorY;
    static int anchorX;
    static int anchorY;
    static int deltaX;
    static int deltaY;
    static int[] intBuffer;
    static byte[] recordBytes;
    static byte[] extraBytes;
    static int layerCount;
    static Node[] nodeList;
    static Node currentNode;
    static int screenWidth;
    static int screenHeight;
    private static Sprite spriteImage;
    private static int confirmPressed;
    static int nextRaceIndex;
    private static int selectedButtonIndex;
    private static int introTimer;
    private static boolean itemsCredited;
    private static boolean keyboardFlag;
    private static TouchController touchController;

    /**
     * Moves the selection of list {@code indexStateKeys} with the navigation keys and keeps
     * the visible page around it.
     * @return true when the confirm key was pressed while confirming is enabled.
     */
    private static boolean processSelectionInput(int indexStateKeys, int basePegs, boolean alignRight, boolean restricted) {
        // Confirm takes priority: navigation is ignored on the frame it is pressed. Key 5 and key
        // 18 both count as confirm.
        if (confirmEnabled && (keyPressed(5) || keyPressed(18))) {
            spriteImage.reset();
            spriteImage.setAnimation(0, 1);
            confirmPressed = 1;
            if (menuSoundEnabled && soundOn) {
                try {
                    // The confirm sound is skipped in states 15 and 28. Sound errors are swallowed
                    // so input handling is never interrupted.
                    if (!Effect.isDisabled(0) && currentState != 15 && currentState != 28) {
                        sendCommand(1, 0, 1, 100, 7);
                    }
                } catch (Exception exception) {
                }
            }
            return true;
        }
        // The alignRight flag selects which pair of key codes acts as previous and next.
        if (keyPressed(alignRight ? 1 : 3)) {
            resetMessages();
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
            // Moving up from the first entry wraps to the last. When paging is active, the window
            // jumps to show the final pageHeight entries.
            if (menuSelection[indexStateKeys] == 0) {
                menuSelection[indexStateKeys] = basePegs - 1;
                if (pageHeight > 0) {
                    selectedOptionIndex = (basePegs - pageHeight) ;
                }
            } else {
                menuSelection[indexStateKeys] = (menuSelection[indexStateKeys] - 1);
                // The window scrolls up only when the selection leaves its top edge.
                if (pageHeight > 0 && menuSelection[indexStateKeys] < selectedOptionIndex) {
                    selectedOptionIndex = menuSelection[indexStateKeys];
                }
            }
            // Marks that the user has navigated this list.
            visited[indexStateKeys] = true;
        }
        if (keyPressed(alignRight ? 2 : 4)) {
            resetMessages();
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
            // Moving down from the last entry wraps to the first, and the window returns to the
            // top.
            if (menuSelection[indexStateKeys] == basePegs - 1) {
                menuSelection[indexStateKeys] = 0;
                if (pageHeight > 0) {
                    selectedOptionIndex = 0;
                }
            } else {
                menuSelection[indexStateKeys] = (menuSelection[indexStateKeys] + 1);
                // The window scrolls down so the selection becomes its bottom row. With pageHeight
                // 4 and selection 5, the window starts at 2.
                if (pageHeight > 0 && menuSelection[indexStateKeys] >= selectedOptionIndex + pageHeight) {
                    selectedOptionIndex = (menuSelection[indexStateKeys] + 1 - pageHeight);
                }
            }
            visited[indexStateKeys] = true;
        }
        return false;
    }

    /**
     * Starts a dialog with a random text picked from the given dialog set.
     * @param suggestedIdx Index of the dialog set.
     */
    private static void openDialog(int suggestedIdx) {
        // Entries come in pairs and only the even slot holds a text id, so the random pick covers
        // half the length and is then doubled. A set of 6 entries yields pair 0..2 and ids at 0, 2
        // or 4.
        int index = randomInt(0, DialogData.dialogSets[suggestedIdx].length / 2);
        currentDialogTextId = DialogData.dialogSets[suggestedIdx][index << 1];
        newDialogFaceID = 0;
        currentDialogPage = 0;
        currentDialogText = getText(currentDialogTextId);
        isFirstPageOfDialog = true;
        pageTransitionTimer = 0L;
        if (currentState == 69) {
            spriteList[48].setAnimation(3, 1);
        } else {
            spriteList[48].setAnimation(0, 1);
        }
        spriteList[48].setVisible(true);
        sendCommand(1, -1, 1, 100, 7);
        // newDialogFaceID was set to 0 just above, so this branch cannot be reached from here.
        if (newDialogFaceID == -1) {
            newDialogFaceID = 0;
            // debug message, the result is discarded
            new StringBuffer().append("newDialog(").append(suggestedIdx).append(")!!!!!has no DialogFaceID!!!!!!").toString();
        }
    }

    /**
     * Sets the portrait shown next to the dialog.
     * @param avatarId Portrait index.
     */
    private static void setPortrait(int avatarId) {
        newDialogFaceID = avatarId;
    }

    /**
     * Shows the next dialog page, or closes the dialog after the last one.
     */
    private static void advancePage() {
        // Advances within the dialog while pages remain. After the last page it clears the text id
        // to -1, which drawDialogBox treats as no dialog and callers test to see that it closed.
        if (currentDialogPage < currentDialogLines - 1) {
            currentDialogPage++;
            pageTransitionTimer = 0L;
            return;
        }
        currentDialogTextId = -1;
        pageTransitionTimer = 0L;
        currentDialogText = null;
        currentDialogPage = 0;
    }

    /**
     * Draws the current dialog box, right-aligned in state 67.
     */
    private static void drawDialog() {
        if (currentState == 67) {
            drawDialogBox(true, true);
            return;
        }
        drawDialogBox(false, true);
    }

    /**
     * Draws the dialog box with the text of the current page and advances pages over time.
     * @param rightAlign Whether the box is placed on the right side.
     * @param autoScroll Whether the box closes on its own once the timer runs out.
     */
    private static void drawDialogBox(boolean rightAlign, boolean autoScroll) {
        if (currentDialogTextId < 0) {
            return;
        }
        int x = spriteList[48].animation;
        int y = spriteList[48].frame;
        if (rightAlign) {
            if (currentState == 67) {
                spriteList[48].data.drawAnimationFrame(graphics, x, y, screenWidth, 245, 1);
            } else {
                spriteList[48].data.drawAnimationFrame(graphics, x, y, screenWidth - 234, 245, 1);
            }
        } else {
            if (currentState == 52 || currentState == 53) {
                spriteList[48].data.drawAnimationFrame(graphics, x, y, 234, 245, 0);
            } else {
                spriteList[48].data.drawAnimationFrame(graphics, x, y, 364, 245, 0);
            }
        }
        int frontId = spriteList[48].data.getFrameId(x, y);
        int frame = spriteList[48].data.frameFlags[spriteList[48].data.animationStarts[x] + y] & 0xFF;
        int[] bounds = new int[4];
        spriteList[48].data.getFrameRect(frontId, 0, bounds, frame);
        if (rightAlign) {
            if (currentState == 67) {
                // Mirrors the frame horizontally for right-aligned boxes. The left edge is
                // measured back from the screen edge, or from 234 pixels left of it outside state
                // 67.
                bounds[0] = screenWidth - spriteList[48].data.getFrameOffsetX(frontId) - bounds[0] - bounds[2];
            } else {
                bounds[0] = screenWidth - 234 - spriteList[48].data.getFrameOffsetX(frontId) - bounds[0] - bounds[2];
            }
        } else {
            bounds[0] = 234 + spriteList[48].data.getFrameOffsetX(frontId) + bounds[0];
        }
        bounds[1] = 245 + spriteList[48].data.getFrameOffsetY(frontId) + bounds[1];
        // The clip is saved here because the text is clipped to the box. It is restored after
        // drawing so later drawing on this frame is not cut off.
        int oClipX = graphics.getClipX();
        int oClipY = graphics.getClipY();
        int oClipW = graphics.getClipWidth();
        int oClipH = graphics.getClipHeight();
        // States 69 and 70 use a fixed clip rectangle instead of the frame bounds, and their text
        // is shifted 130 pixels right to match.
        if (currentState == 69 || currentState == 70) {
            graphics.setClip(350, 196, 146, 137);
        } else {
            graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        fonts[0].setPalette(1);
        int[] layout = new int[4];
        int fontChar;
        if (currentState == 69) {
            fontChar = spriteList[48].data.getFrameId(5, 0);
        } else {
            fontChar = spriteList[48].data.getFrameId(2, 0);
        }
        spriteList[48].data.getFrameRect(fontChar, 0, layout, 0);
        // offsets[0] holds the line count, followed by start/end pairs per line
        short[] offsets = fonts[0].data.wrapText(currentDialogText, layout[2]);
        int lineHeight = fonts[0].data.getLineSpacing() + fonts[0].data.getCharHeight();
        // The number of whole lines that fit in the text frame's height. Any leftover pixels stay
        // empty.
        int maxLines = layout[3] / lineHeight;
        // Rounds the page count up. For example, 7 wrapped lines with 3 lines per page give
        // (7-1)/3+1 = 3 pages. If the box is shorter than one line, maxLines is 0 and this divides
        // by zero.
        currentDialogLines = (offsets[0] - 1) / maxLines + 1;
        int linesThisPage;
        // The last page may be short. With 7 lines, 3 per page, page 2 gets only 7-6 = 1 line.
        if (maxLines <= offsets[0] - currentDialogPage * maxLines) {
            linesThisPage = maxLines;
        } else {
            linesThisPage = offsets[0] - currentDialogPage * maxLines;
        }
        int charBase = 0;
        // The first page ends at the end offset of its last line; offsets[2*k+1] is the end of
        // line k, so with 3 lines this reads offsets[5].
        int charEnd = offsets[linesThisPage - 1 << 1 | 1];
        if (currentDialogPage > 0) {
            // A later page starts where the last line of the previous page ended. With maxLines 3
            // on page 1, this is the end of line 2 at offsets[5], and the page ends at the end of
            // line 5 at offsets[11] when it is full.
            charBase = offsets[currentDialogPage * maxLines - 1 << 1 | 1];
            charEnd = offsets[currentDialogPage * maxLines + linesThisPage - 1 << 1 | 1];
        }
        String pageText = currentDialogText.substring(charBase, charEnd);
        if (currentState == 69 || currentState == 70) {
            drawTextBox(pageText, 0, bounds[0] + (bounds[2] >> 1) + 130, bounds[1] + (bounds[3] >> 1), bounds[2], 5, 3, true);
        } else {
            drawTextBox(pageText, 0, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], 5, 3, true);
        }
        graphics.setClip(oClipX, oClipY, oClipW, oClipH);
        pageTransitionTimer = pageTransitionTimer + (long)frameTime;
        // After 10 seconds of accumulated frame time, a page that is not the last turns over on
        // its own and the timer restarts. Only the last page keeps counting past the limit.
        if (pageTransitionTimer >= 10000L && currentDialogPage < currentDialogLines - 1) {
            currentDialogPage++;
            pageTransitionTimer = 0L;
        }
        // Once the last page has shown for 10 seconds, the closing animation plays. The dialog is
        // closed only after that animation reports finished, so the text stays on screen until
        // then.
        if (pageTransitionTimer >= 10000L && autoScroll) {
            if (currentState == 69) {
                spriteList[48].setAnimation(4, 1);
            } else {
                spriteList[48].setAnimation(1, 1);
            }
            spriteList[48].update();
            if (spriteList[48].finished) {
                advancePage();
                return;
            }
        } else {
            // The opening animation runs once per dialog. When it finishes, the box switches to
            // its looping idle animation (count -1), and state 69 uses its own set of animations.
            if (isFirstPageOfDialog) {
                spriteList[48].update();
                if (spriteList[48].finished) {
                    isFirstPageOfDialog = false;
                    if (currentState == 69) {
                        spriteList[48].setAnimation(5, -1);
                        return;
                    }
                    spriteList[48].setAnimation(2, -1);
                    return;
                }
            }
        }
    }

    /**
     * Draws and handles the main selection menu.
     */
    private static void updateSelectMenu() {
        if (needsInit) {
            if (rootMenuActive) {
                if (Menu.isExtended()) {
                    resetTo(0);
                } else {
                    resetTo(1);
                }
                menuSelection[mainMenuHierarchy] = 0;
                currentElapsedMs = 0;
            }
            dialogFinished = false;
            itemsCredited = false;
            needsInit = false;
            if (backdropImage != null) {
                backdropImage = null;
            }
            if (spriteList[62] != null) {
                releaseLayer(62);
            }
        }
        int[] options = null;
        if (Menu.isExtended()) {
            switch (Menu.variant()) {
                case 0:
                    // The third extended entry's text id depends on the menu variant. The table is
                    // changed in place, so it keeps the value for all later readers.
                    Table.extendedMenuItems[2] = 0x8d;
                    break;
                case 1:
                    Table.extendedMenuItems[2] = 0x8e;
                    break;
            }
            options = Table.extendedMenuItems;
        } else {
            options = Table.basicMenuItems;
        }
        int[] bounds = new int[4];
        if (rootMenuActive) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            spriteList[50].draw(graphics, 2, 0, 0);
            spriteList[49].draw(graphics, 51, 0, 0);
            spriteList[49].data.getFrameRect(51, 0, bounds, 0);
            fonts[2].setPalette(3);
            drawText(getText(131), 2, bounds[0], bounds[1], 20);
            spriteList[48].draw(graphics, 4, 337, 90);
            restoreGraphics();
        }
        drawBackground2();
        int selected = menuSelection[mainMenuHierarchy];
        int[] mask = options;
        // At most 4 rows are shown at once. pageHeight also drives the paging in
        // processSelectionInput.
        int length = 4 < mask.length ? 4 : mask.length;
        pageHeight = length;
        int[] frame = new int[4];
        // Rows are drawn bottom to top, so upper rows are painted over lower ones where they
        // overlap.
        for (int i = selectedOptionIndex + pageHeight - 1; i >= selectedOptionIndex; i--) {
            int row = i - selectedOptionIndex;
            if (selected != i) {
                spriteList[49].draw(graphics, 55, 170, 90 + row * 60);
                spriteList[49].data.getFrameRect(55, 0, frame, 0);
                // Ids 139, 141 and 142 get a different palette and a scene icon.
                if (mask[i] == 139 || mask[i] == 141 || mask[i] == 142) {
                    fonts[2].setPalette(0);
                } else {
                    fonts[2].setPalette(1);
                }
                drawText(getText(mask[i]), 2, 170 + frame[0], 90 + row * 60 + frame[1], 20);
            } else {
                spriteList[49].data.getFrameRect(52, 0, frame, 0);
                showMessage(getText(mask[i]), 150, 90 + row * 60, 150 + frame[0], 90 + row * 60 + frame[1], 20, 2, 2, false);
            }
            if (mask[i] == 139 || mask[i] == 141 || mask[i] == 142) {
                spriteList[49].data.getFrameRect(55, 1, frame, 0);
                Menu.drawImage(graphics, sceneIconImage, 185, 90 + row * 60 + 20, 0);
            }
            // Each visible row registers a touch area indexed by its row on screen, not by its
            // list index.
            touchController.addArea(row, 170, 90 + row * 60, spriteList[49].frameWidth(55), spriteList[49].frameHeight(55));
        }
        drawScrollBar(254, 65, 320);
        spriteList[48].data.getFrameRect(4, 0, bounds, 0);
        fonts[0].setPalette(1);
        // Descriptions are indexed by the absolute selection, so both tables need one entry per
        // menu option.
        int descId = menuVariant == 1 ? Table.menuDescriptions[menuSelection[mainMenuHierarchy]] : Table.altMenuDescriptions[menuSelection[mainMenuHierarchy]];
        drawTextBox(getText(descId), 0, 337 + bounds[0], 90 + bounds[1] + (bounds[3] >> 1), bounds[2], 5, 6, true);
        drawSoftKeys(null, getText(7));
        updateHudPanels();
        if (processSelectionInput(mainMenuHierarchy, options.length, true, true) || confirmPressed != 0) {
            // Confirm is acted on only after the current message has finished.
            if (isMessageDone()) {
                switch (menuSelection[mainMenuHierarchy]) {
                    case 0:
                        playMode = 0;
                        break;
                    case 1:
                        playMode = 1;
                        // Mode 1 turns on itemsCredited, which updateOptionsMenu uses to pick its
                        // story-ordered layout.
                        itemsCredited = true;
                        break;
                }
                advanceNode(menuSelection[mainMenuHierarchy], true);
            }
        }
    }

    /**
     * Draws and handles the level group list.
     */
    private static void updateListMenu() {
        if (needsInit) {
            needsInit = false;
            // The list opens on the last chosen group, because unlockedDifficulty holds the
            // previous selection.
            menuSelection[mainMenuHierarchy] = unlockedDifficulty;
            openDialog(5);
        }
        if (rootMenuActive) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            int[] dim = new int[4];
            spriteList[50].draw(graphics, 1, 0, 0);
            spriteList[49].draw(graphics, 51, 0, 0);
            spriteList[49].data.getFrameRect(51, 0, dim, 0);
            fonts[2].setPalette(3);
            drawText(getText(170), 2, dim[0], dim[1], 20);
            spriteList[23].draw(graphics, 5, 160, 105);
            spriteList[47].drawWithFlags(graphics, 0 + newDialogFaceID, screenWidth - 130, screenHeight, 0);
            restoreGraphics();
        }
        drawBackground2();
        int[] levels = Table.levelGroupLabels;
        int selected = menuSelection[mainMenuHierarchy];

        final int maxVisible = 3;
        int[] labelIds = levels;
        pageHeight = maxVisible;
        // Only downward scrolling is enforced here. Upward scrolling relies on
        // processSelectionInput.
        if (selected >= selectedOptionIndex + pageHeight) {
            selectedOptionIndex = selected + 1 - pageHeight;
        }
        int[] bounds = new int[4];
        for (int i = selectedOptionIndex; i < selectedOptionIndex + pageHeight; i++) {
            int row = i - selectedOptionIndex;
            spriteList[23].data.getFrameRect(5, row, bounds, 0);
            int rx = 160 + bounds[0];
            int ry = 105 + bounds[1];
            // Locked entries get an overlay drawn both before and after the labels, so the lock
            // sits on top of the text.
            if (!isFlagSet(i)) {
                spriteList[49].draw(graphics, 58, rx + bounds[2], ry + bounds[3]);
            }
        }
        for (int i = selectedOptionIndex; i < selectedOptionIndex + pageHeight; i++) {
            int row = i - selectedOptionIndex;
            spriteList[23].data.getFrameRect(5, row, bounds, 0);
            int rx = 160 + bounds[0];
            int ry = 105 + bounds[1];
            if (selected == i) {
                String str = getText(labelIds[i]);
                showMessage(str, rx, ry, rx, ry, 20, 1, 1, true);
            } else {
                fonts[1].setPalette(0);
                drawLocalizedLabel(labelIds[i], 1, rx, ry, 20);
            }
            if (!isFlagSet(i)) {
                spriteList[49].draw(graphics, 58, rx + bounds[2], ry + bounds[3]);
            }
        }
        if (pageHeight < labelIds.length) {
            drawScrollBar(210, 85, 282);
        }
        drawDialog();
        drawSoftKeys(getText(8), getText(7));
        updateHudPanels();
        unlockedDifficulty = menuSelection[mainMenuHierarchy];
        // The count of 6 is fixed and independent of Table.levelGroupLabels.length.
        processSelectionInput(mainMenuHierarchy, 6, true, true);
        boolean matches = isMessageDone();
        // Only unlocked groups can be entered. Entering a group also dismisses the open dialog
        // page.
        if (matches && isFlagSet(menuSelection[mainMenuHierarchy])) {
            unlockedDifficulty = menuSelection[mainMenuHierarchy];
            advancePage();
            advanceNode(0, true);
            if (playMode == 0) {
                if (allRowsDone(unlockedDifficulty)) {
                    nextRaceIndex = 0;
                } else {
                    // The loop picks the first marked but unfinished level. If none is found,
                    // nextRaceIndex keeps its previous value.
                    for (int i = 0; i < 5; i++) {
                        if (isCellMarked(unlockedDifficulty, i) && !isCellDone(unlockedDifficulty, i)) {
                            nextRaceIndex = i;
                            break;
                        }
                    }
                }
                // five levels per group
                selectedLevel = nextRaceIndex + unlockedDifficulty * 5;
                selectItem();
            }
        }

        // Back resets the remembered group to 0 before leaving.
        if (keyPressed(19)) {
            unlockedDifficulty = 0;
            advancePage();
            popNode();
        }
    }

    /**
     * Draws and handles the character and option selection screen.
     */
    private static void updateOptionsMenu() {
        if (needsInit) {
            needsInit = false;
            // With itemsCredited the screen has three rows and starts on the last one. Otherwise
            // it has two rows and starts on row 1.
            if (itemsCredited) {
                menuSelection[mainMenuHierarchy] = 2;
                changeTransitionTimer = 0;
            } else {
                menuSelection[mainMenuHierarchy] = 1;
            }
            currentElapsedMs = 0;
            transitionFinished = false;
            introTimer = 0;
        }
        int[] bounds = new int[4];
        // The static panel is redrawn only on entering or after the character changed.
        // keyboardFlag requests the redraw.
        if (rootMenuActive || keyboardFlag) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            spriteList[50].draw(graphics, 5, 0, 0);
            spriteList[49].draw(graphics, 51, 0, 0);
            spriteList[49].data.getFrameRect(51, 0, bounds, 0);
            fonts[2].setPalette(3);
            drawText(getText(172), 2, bounds[0], bounds[1], 20);
            spriteList[23].data.getFrameRect(14, 0, bounds, 0);
            spriteList[51].draw(graphics, 0, 140 + bounds[0], 100 + bounds[1]);
            if (itemsCredited) {
                // With itemsCredited, changeTransitionTimer is a position in Table.storyOrder, not
                // a character index. It is converted when the screen is left forward.
                spriteList[Table.portraitSprites[Table.storyOrder[changeTransitionTimer]]].draw(graphics, 0, 205 + bounds[0], 100 + bounds[1]);
                if (!isUnlocked(changeTransitionTimer)) {
                    spriteList[23].data.getFrameRect(14, 5, bounds, 0);
                    fonts[0].setPalette(0);
                    drawText(getText(217), 0, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                }
            } else {
                spriteList[Table.portraitSprites[changeTransitionTimer]].draw(graphics, 0, 205 + bounds[0], 100 + bounds[1]);
            }
            spriteList[23].draw(graphics, 14, 140, 100);
            int[] quizSub = { 3, 4, 5, 6 };
            for (int i = 0; i < 4; i++) {
                spriteList[23].data.getFrameRect(14, i + 1, bounds, 0);
                spriteList[49].draw(graphics, i + 61, 140 + bounds[0], 100 + bounds[1]);
                if (itemsCredited) {
                    fonts[1].setPalette(2);
                    drawText(getText(Table.characterInfo[Table.storyOrder[changeTransitionTimer]][quizSub[i]]), 1, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                } else {
                    fonts[1].setPalette(2);
                    drawText(getText(Table.characterInfo[changeTransitionTimer][quizSub[i]]), 1, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                }
            }
            spriteList[23].data.getFrameRect(14, 8, bounds, 0);
            spriteList[49].draw(graphics, 65, 140 + bounds[0], 100 + bounds[1]);
            updateHudPanels();
            restoreGraphics();
            keyboardFlag = false;
        }
        drawBackground2();
        touchController.clear();
        // The steps run in order: 0 waits for a touch, 1 waits introDelay, 2 shows the character
        // dialog, and 3 takes option input. Character 7 skips the intro and dialog.
        switch (selectedButtonIndex) {
            case 0:
                spriteList[23].data.getFrameRect(14, 6, bounds, 0);
                fonts[0].setPalette(1);
                if (itemsCredited) {
                    drawTextLineCentered(getText(Table.characterInfo[Table.storyOrder[changeTransitionTimer]][0]), 0, 140 + bounds[0], 100 + bounds[1], true, true, false);
                } else {
                    drawTextLine(getText(Table.characterInfo[changeTransitionTimer][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false);
                }
                spriteList[23].data.getFrameRect(14, 8, bounds, 0);
                fonts[1].setPalette(1);
                if ((frameCounter / 4 % 2) == 0) {
                    fonts[1].setPalette(0);
                }
                drawTextLine("Touch Here", 1, 140 + bounds[0] + 48, 100 + bounds[1] + 44, false, false);
                drawSoftKeys(getText(8), getText(7));
                if (pointerState() != -1 && pointerState() != 0 || touchTriggered) {
                    if (itemsCredited) {
                        // Character 7 goes straight to option input without its dialog.
                        if (Table.storyOrder[changeTransitionTimer] != 7) {
                            selectedButtonIndex = 1;
                        } else {
                            selectedButtonIndex = 3;
                        }
                    } else {
                        if (changeTransitionTimer != 7) {
                            selectedButtonIndex = 1;
                        } else {
                            selectedButtonIndex = 3;
                        }
                    }
                }
                touchTriggered = false;
                break;
            case 1:
                drawOptionsRows(false);
                introTimer = introTimer + frameStep;
                if (introTimer > DialogData.introDelay) {
                    int index = changeTransitionTimer;
                    if (itemsCredited) {
                        openDialog(7 + Table.storyOrder[index]);
                    } else {
                        openDialog(index + 7);
                    }
                    selectedButtonIndex = 2;
                }
                break;
            case 2:
                drawOptionsRows(false);
                // A closed dialog, with the id below 0, moves on to option input.
                if (currentDialogTextId < 0) {
                    selectedButtonIndex = 3;
                } else {
                    spriteList[47].draw(graphics, 0 + newDialogFaceID, GameConfig.screenWidth, GameConfig.screenHeight);
                    drawDialog();
                    drawSoftKeys(getText(8), getText(7));
                }
                if (keyPressed(5)) {
                    advancePage();
                    if (currentDialogTextId < 0) {
                        if (itemsCredited) {
                            // This converts the story position into a character index before
                            // leaving the screen.
                            changeTransitionTimer = Table.storyOrder[changeTransitionTimer];
                        }
                        advanceNode(menuSelection[mainMenuHierarchy], true);
                    }
                } else {
                    if (pointerState() != -1 && pointerState() != 0) {
                        advancePage();
                    }
                }
                break;
            case 3:
                drawOptionsRows(true);
                int numButtons;
                if (itemsCredited) {
                    numButtons = 3;
                } else {
                    numButtons = 2;
                }
                // Row counts match the layout: 3 rows with the character row, 2 without.
                if (processSelectionInput(mainMenuHierarchy, numButtons, true, true)) {
                    if (itemsCredited) {
                        changeTransitionTimer = Table.storyOrder[changeTransitionTimer];
                    }
                    advanceNode(menuSelection[mainMenuHierarchy], true);
                }
                break;
        }
        if (keyPressed(19)) {
            // Back discards the story position and the mode choice.
            if (itemsCredited) {
                changeTransitionTimer = 0;
            }
            currentElapsedMs = 0;
            popNode();
        }
    }

    /**
     * Draws the option rows of the selection screen and, if {@code updatable}, lets the keys change them.
     * @param updatable Whether key presses change the highlighted option.
     */
    private static void drawOptionsRows(boolean updatable) {
        int[] bounds = new int[4];
        int startComic = currentElapsedMs;
        int startDiff = changeTransitionTimer;
        if (itemsCredited) {
            boolean maskStorySel = menuSelection[mainMenuHierarchy] == 0;
            spriteList[23].data.getFrameRect(14, 6, bounds, 0);
            fonts[0].setPalette(1);
            drawTextLineCentered(getText(Table.characterInfo[Table.storyOrder[changeTransitionTimer]][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false, maskStorySel);
            boolean maskComicSel = menuSelection[mainMenuHierarchy] == 1;
            spriteList[23].data.getFrameRect(14, 7, bounds, 0);
            fonts[1].setPalette(maskComicSel ? 1 : 0);
            drawTextLine(getText(345 + currentElapsedMs), 1, 140 + bounds[0], 100 + bounds[1], true, maskComicSel);
            boolean maskBackSel = menuSelection[mainMenuHierarchy] == 2;
            spriteList[23].data.getFrameRect(14, 8, bounds, 0);
            fonts[2].setPalette(maskBackSel ? 2 : 3);
            if ((frameCounter / 3 % 2) == 0) {
                fonts[2].setPalette(3);
            }
            drawTextLine(getText(347), 2, 140 + bounds[0] + 45, 100 + bounds[1] + 44, false, false);
            if (menuSelection[mainMenuHierarchy] == 0) {
                drawSoftKeys(getText(8), null);
                confirmEnabled = false;
                int limit = Table.characterInfo.length;
                if (updatable && keyPressed(4)) {
                    // Cycling wraps both ways. Adding limit before the modulo keeps -1 from going
                    // negative.
                    changeTransitionTimer = (changeTransitionTimer + 1) % limit;
                    keyboardFlag = true;
                } else {
                    if (updatable && keyPressed(3)) {
                        changeTransitionTimer = (changeTransitionTimer - 1 + limit) % limit;
                        keyboardFlag = true;
                    }
                }
            } else {
                if (menuSelection[mainMenuHierarchy] == 1) {
                    drawSoftKeys(getText(8), null);
                    confirmEnabled = false;
                    int limit = Table.comicModes.length;
                    if (updatable && keyPressed(3)) {
                        currentElapsedMs = (currentElapsedMs + limit - 1) % limit;
                    } else if (updatable && keyPressed(4)) {
                        currentElapsedMs = (currentElapsedMs + 1) % limit;
                    }
                } else {
                    if (menuSelection[mainMenuHierarchy] == 2) {
                        // Confirm is offered only for unlocked characters.
                        if (isUnlocked(changeTransitionTimer)) {
                            confirmEnabled = true;
                            drawSoftKeys(getText(8), getText(7));
                        } else {
                            confirmEnabled = false;
                            drawSoftKeys(getText(8), null);
                        }
                    }
                }
            }
        } else {
            // Without itemsCredited there is no character row, so selection 0 maps to row 1.
            int menuChoice = menuSelection[mainMenuHierarchy] + 1;
            spriteList[23].data.getFrameRect(14, 6, bounds, 0);
            fonts[0].setPalette(1);
            drawTextLine(getText(Table.characterInfo[changeTransitionTimer][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false);
            touchController.clear();
            boolean maskComicSel = menuChoice == 1;
            spriteList[23].data.getFrameRect(14, 7, bounds, 0);
            fonts[1].setPalette(maskComicSel ? 1 : 0);
            drawTextLine(getText(345 + currentElapsedMs), 1, 140 + bounds[0], 100 + bounds[1], true, maskComicSel);
            boolean maskBackSel = menuChoice == 2;
            spriteList[23].data.getFrameRect(14, 8, bounds, 0);
            fonts[2].setPalette(maskBackSel ? 2 : 3);
            if ((frameCounter / 3 % 2) == 0) {
                fonts[2].setPalette(3);
            }
            drawTextLine(getText(347), 2, 140 + bounds[0] + 45, 100 + bounds[1] + 44, false, false);
            if (menuChoice == 1) {
                drawSoftKeys(getText(8), null);
                confirmEnabled = false;
                int limit = Table.comicModes.length;
                if (updatable && keyPressed(3)) {
                    currentElapsedMs = (currentElapsedMs + limit - 1) % limit;
                } else {
                    if (updatable && keyPressed(4)) {
                        currentElapsedMs = (currentElapsedMs + 1) % limit;
                    }
                }
            } else {
                if (menuChoice == 2) {
                    drawSoftKeys(getText(8), getText(7));
                    confirmEnabled = true;
                }
            }
        }
        // If the character or mode changed this frame, the panel is refreshed and a sound plays.
        if (startComic != currentElapsedMs || changeTransitionTimer != startDiff) {
            setPanel(spriteList[23], 4);
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
        }
    }

}
