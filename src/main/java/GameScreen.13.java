import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    static byte[] tileBytes;
    static Sprite[] layers;
    static short[] charWidths;
    static byte[] byteTable2;
    private static int lockState;
    private static int flagBits;
    private static int[] savedValues;
    private static boolean unlockPending = false;
    private static boolean showUnlockScreen = false;
    private static int comboValue;
    private static String comboText;
    private static int comboCount;
    private static String comboLabel;
    static boolean menuActive = false;
    static boolean paused = false;
    private static int levelOffset;
    static int currentTurn;
    private static byte flagBits2;
    private static int categoryIndex = 0;
    private static boolean finishFlag = false;
    private static boolean exitFlag = false;
    private static int[] cursorPos = {0, 0};
    static boolean sound = false;
    private static int maxStep;
    private static boolean extraSetting;
    private static int trackIndex;
    static int frameCounter;
    private static int difficulty;
    static int screenId;
    private static int menuState;
    private static int menuIndex;
    private static int lastState;
    private static byte actionState;
    static boolean needsInit;
    private static boolean resumed;
    private static boolean busy;
    private static boolean pageChanged;
    static int frameStep;
    private static int iconIndex;
    private static int timerAccum;
    private static Image backBuffer2;
    private static Image panelImage;
    private static String helpText;
    static int[] colorIndices;
    private static boolean canConfirm;
    private static boolean confirmFlag;
    static boolean[] visited;
    private static int[] valueArray2;
    static int counterIndex;
    private static int currentNode;
    static int fixedShift;
    private static int visibleCount;
    static byte[] byteTable;
    static int elapsedTicks;
    private static int minValue;
    private static int[] bestTimes2;
    static boolean available;
    private static boolean panelShown;
    private static StringBuffer sbRound;
    static boolean active;
    static int extraCounter;
    private static boolean promptShown;
    static boolean active2;
    static int[] choiceTable;
    static int stateValue;
    static Sprite[] widgets;
    private static Sprite[] altSprites;
    static int[] pixelBuffer;
    static short[][] shortGrid;
    private static Sprite[] fonts;
    private static Sprite altPanel;
    private static Sprite focusSpriteB;
    private static int shakeTimer;
    private static boolean dirty2;
    private static int initStep;
    private static int stateIndex;
    static int baseOffset;
    static int stepSize;
    static int limitValue;
    static int rangeValue;
    static int targetValue;
    static int totalValue;
    static int markValue;
    static int originX;
    static int levelIndex;
    private static int itemLevel;
    static int depthValue;
    static int spanValue;
    static byte modeByte;
    static int rateValue;
    static int mapWidth;
    static int gapValue;
    static int[] primaryList;
    static int[] secondaryList;
    static short[][] blockTables;
    static short[][] overlayTables;
    static short[][] extraTables;
    static int stageIndex;
    static short[][][] behaviorData;
    static int[][] gridValues;
    static int[][][] cellValues;
    static int[][] pairTable;
    private static int flashTimer;
    static int segmentIndex;
    static int sectionValue;
    static int gameMode;
    static int arrowLeft;
    static int spareIndex;
    static int spareCount;
    static int spareOffset;
    static int[] slotValues;
    static byte[] slotFlags;
    static int[] rankValues;
    static int[] lapValues;
    static int[] speedValues;
    static int[] bonusValues;
    static int[] rowValues;
    static int[] columnValues;
    static int[] limitValues;
    static int[] offsetValues;
    private static int bonusFlag;
    static int activeLayer;
    static Vehicle[] racers;
    static Vehicle player;
    private static Effect dialog;
    private static int raceState;
    private static boolean hintFlag;
    static int frameCount;
    private static int[] durations;
    static int screenWidth;
    static int screenHeight;
    private static boolean canOpenMenu;
    private boolean needsRedraw = false;
    boolean accepted;
    boolean ready;
    private static int rngSeed;
    private static boolean lastWaiting;
    public static boolean playRequest;
    private static boolean lockJump;
    private static boolean autoScroll;
    private static boolean facingRight;
    private static int counterA;
    private static int counterB;
    private static int baseLevel;
    private static boolean bonusReady;
    static int rowStep;
    private static int roundTimer;
    private static int roundIndex;
    private static TouchController commandBar;

    final void runFrame() {
        if (resumed && (screenId == 11 || screenId == 12)) {
            playSound(0, 4, 0, 100, 0);
        }
        setClipArea(0, 0, screenWidth, screenHeight);
        // While interrupted, effects are paused and no time is added. The resume flag is consumed
        // only on frames that are not interrupted.
        if (interrupted) {
            Effect.pause(0);
        } else {
            resumed = resumeFlag;
            resumeFlag = false;
            lastFrameTime = System.currentTimeMillis();
            // The measured delta is capped at maxStep when maxStep is positive, so a long stall
            // cannot push the simulation forward in one jump. For example, with maxStep 100 a
            // delta of 400 is counted as 100. A maxStep of 0 or less turns the cap off.
            if (maxStep > 0 && frameDelta > maxStep) {
                frameDelta = maxStep;
            }
            totalTime += frameDelta;
            commandBar.update();
        }
        // A resumed frame uses a fixed step of frameInterval / 12 instead of the measured delta,
        // because the measured delta would span the whole time the app was suspended.
        if (resumed) {
            frameStep = frameInterval / 12;
        } else {
            frameStep = scaleDelta(frameDelta) / 1000;
        }

        // While a race screen (60 or 61) is active, a resume, key 18 or a pending pause request
        // opens the pause menu (25). The race screen is kept in lastState so that case 24 can
        // return to it.
        if (screenId >= 60 && screenId <= 61 && (resumed || isKeyPressed(18) || pauseRequested)) {
            pauseRequested = false;
            lastState = screenId;
            setState(25);
            resetInput();
            flushKeys();
        }

        if (resumed) {
            if (screenId == 13 || screenId == 37 || screenId == 26 || screenId == 27) {
                colorIndices[counterIndex] = 0;
            }

            needsInit = true;
        }

        switch (screenId) {
            case -1:
                if (GameConfig.cleanupEffects) {
                    try {
                        Effect.release();
                    } catch (Exception e) {
                    }
                }

                // Errors from releasing effects are swallowed so that the app still quits.
                quitApp();
                break;
            case 0:
                // Clearing, saving and leaving take separate frames, so the black screen is shown
                // before the save runs.
                if (actionState == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    ++actionState;
                } else if (actionState == 1) {
                    saveGame();
                    ++actionState;
                } else {
                    setState(-1);
                }
                break;
            case 1:
                graphics.setColor(0);
                fillArea(0, 0, screenWidth, screenHeight);
                // The first frame only clears the screen. On the second, setting actionState to 3
                // and then incrementing it leaves it at 4 when state 2 starts.
                if (actionState == 1) {
                    openPack("/8");
                    backBuffer2 = loadImage(12);
                    closePack();
                    freeMemory();
                    setState(2);
                    actionState = 3;
                }

                ++actionState;
                break;
            case 2:
                if (needsInit) {
                    graphics.setColor(16777215);
                    fillArea(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backBuffer2, screenWidth - backBuffer2.getWidth() >> 1, screenHeight - backBuffer2.getHeight() >> 1, 0);
                    needsInit = false;
                }

                timerAccum += frameStep;
                switch (initStep) {
                    // Step 1 allocates all shared arrays and then falls into step 2, so the saved
                    // settings are read in the same frame. Steps go up to 4, one per frame. After
                    // that, the state changes once timerAccum is positive.
                    case 1: {
                        shakeTimer = 0;
                        dirty2 = false;
                        active = true;
                        widgets = new Sprite[63];
                        altSprites = new Sprite[105];
                        fonts = new Sprite[3];
                        // Counter shares this pixel buffer. Its 21000 ints must cover the 14-row
                        // strip, so screenWidth must be at most 1500.
                        Counter.buffer = pixelBuffer = new int[21000];
                        byteTable = new byte[3];
                        colorIndices = new int[100];
                        visited = new boolean[100];
                        valueArray2 = new int[100];
                        canConfirm = true;
                        confirmFlag = false;
                        active2 = false;
                        bestTimes2 = new int[30];
                        byteTable[1] = 0;
                        byteTable[0] = 0;
                        byteTable[2] = 0;
                        promptShown = false;
                        hintFlag = false;
                        flagBits = 0;
                        savedValues = new int[6];

                        // Bits 0 and 1 of flagBits2 start set. A saved record later overwrites the
                        // whole byte.
                        for (int i = 0; i < 2; ++i) {
                            flagBits2 |= 1 << i;
                        }

                        choiceTable = new int[10];
                        int pixelCount = 14 * screenWidth;

                        // Every pixel of the 14-row strip gets the same ARGB value, and panelImage
                        // is created from it with alpha enabled.
                        for (int i = 0; i < pixelCount; ++i) {
                            pixelBuffer[i] = -1728053248;
                        }

                        panelImage = Image.createRGBImage(pixelBuffer, screenWidth, 14, true);
                        panelShown = false;
                    }
                    // falls through to load the saved settings
                    case 2:
                        try {
                            byte[] record;
                            // The saved record starts with flags at bytes 1 to 5 (1 means true).
                            // flagBits is at bytes 6 to 9, six ints are at 10 to 33, flagBits2 is
                            // at byte 34, and thirty best times are at 35 to 154. A record shorter
                            // than 155 bytes throws, which resets to defaults and saves over it. A
                            // missing record only loads defaults.
                            if ((record = loadRecord("TopGear")) == null) {
                                loadGame();
                            } else {
                                iconIndex = record[1];
                                active2 = record[2] == 1;
                                canOpenMenu = record[3] == 1;
                                extraSetting = record[4] == 1;
                                commandBar.setDone(record[5] == 1);
                                byte[] chunk = new byte[4];
                                int offset = 6;
                                System.arraycopy(record, 6, chunk, 0, 4);
                                flagBits = readInt(chunk);

                                // offset starts at 6 and is moved on before each copy, so the
                                // first saved value comes from bytes 10 to 13, right after
                                // flagBits.
                                for (int i = 0; i < 6; ++i) {
                                    offset += 4;
                                    System.arraycopy(record, offset, chunk, 0, 4);
                                    savedValues[i] = readInt(chunk);
                                }

                                flagBits2 = record[34];

                                // best times follow as 4-byte values
                                int timeOffset = 35;

                                for (int i = 0; i < 30; ++i) {
                                    System.arraycopy(record, timeOffset, chunk, 0, 4);
                                    bestTimes2[i] = readInt(chunk);
                                    timeOffset += 4;
                                }
                            }
                        } catch (Exception e) {
                            loadGame();
                            saveGame();
                        }
                        break;
                    case 4:
                        openResource("/0");
                        Effect.load(12);
                        break;
                    default:
                        break;
                }

                if (initStep <= 4) {
                    ++initStep;
                } else if (timerAccum > 0) {
                    setStateQueued(7, 9);
                    setPortrait(rngSeed = random(0, 4));
                }
                break;
            case 3:
                resetInput();
                setState(4);
                resetInput();
                Menu.show(getText(140), 0);
                break;
            case 4: {
                graphics.setClip(0, 0, 240, 320);
                Menu.draw(graphics);
                int key = 0;
                // Keys 5 and 18 map to menu code 25 ahead of any direction key. With no key held,
                // code 0 is passed.
                if (!isKeyDown(5) && !isKeyDown(18)) {
                    if (isKeyDown(1)) {
                        key = 21;
                    } else if (isKeyDown(2)) {
                        key = 32;
                    } else if (isKeyDown(3)) {
                        key = 23;
                    } else if (isKeyDown(4)) {
                        key = 24;
                    } else if (isKeyDown(19)) {
                        key = 26;
                    }
                } else {
                    key = 25;
                }

                if (Menu.handleKey(key)) {
                    setState(12);
                }
                break;
            }
            case 5:
                // A resume restarts the four loading steps after freeing memory. The progress bar
                // is drawn out of 4 steps.
                if (resumed) {
                    freeMemory();
                    actionState = 0;
                }

                if (actionState == 0) {
                    repaintFrame();
                    ++actionState;
                } else if (actionState == 1) {
                    freeMemory();
                    ++actionState;
                } else if (actionState == 2) {
                    preloadTrack(Config.trackIds[iconIndex], 3);
                    ++actionState;
                } else if (actionState == 3) {
                    setStateQueued(6, 14);
                }

                drawProgressBar(10, 287, 120, actionState, 4);
                break;
            case 7:
                // When busy is set, the loader steps restart from 0 on every frame of this screen.
                if (busy) {
                    initStep = 0;
                    stateIndex = 0;
                }

                if (menuState == 2) {
                    if (needsInit) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(backBuffer2, screenWidth - backBuffer2.getWidth() >> 1, screenHeight - backBuffer2.getHeight() >> 1, 0);
                        needsInit = false;
                    }

                    drawProgressBar(10, 287, DialogData.loadTotal, initStep, 21);
                } else {
                    if (needsInit) {
                        repaintFrame();
                        needsInit = true;
                    }

                    drawProgressBar(10, 287, 400, initStep, 20);
                }

                // Once loading finishes, menu 9 replaces the backdrop image. Clearing the
                // reference first lets the old image be collected before the new one loads.
                if (loadingFinished()) {
                    if (menuIndex == 9) {
                        backBuffer2 = null;
                        openPack("/8");
                        backBuffer2 = loadImage(13);
                        closePack();
                    }

                    if (menuIndex != 9 && menuIndex != 14 && active2) {
                        System.out.println("1111111111111111111111111111111111111111111111 ");
                        playSound(0, 4, 0, 100, 0);
                    }

                    // Every target except menu 10 sets confirmFlag before the saved next state is
                    // restored.
                    if (menuIndex != 10) {
                        confirmFlag = true;
                    }

                    restoreNextState();
                }
                break;
            case 8:
                // Menu 21 loads the current track and builds a help line from text 59 plus one
                // random tip in the first frame. The second frame releases resources and restores
                // the queued state.
                if (menuIndex == 21) {
                    if (actionState == 0) {
                        initStep = 0;
                        levelOffset = 105;
                        loadTrack(Config.trackIds[iconIndex], 1, 2);
                        helpText = null;
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append(getText(59));
                        buffer.append(getText(60 + random(0, 41)));
                        helpText = buffer.toString();
                    }

                    repaintFrameAlt();
                } else {
                    if (actionState == 0) {
                        initStep = 0;
                    }

                    repaintFrame();
                }

                if (actionState == 1) {
                    releaseResources();
                    restoreNextState();
                } else {
                    ++actionState;
                }
                break;
            case 9: {
                if (needsInit) {
                    roundTimer = 0;
                    needsInit = false;
                }

                roundTimer += frameStep;
                widgets[50].draw(graphics, 3, 0, 0);
                fonts[0].selectPalette(1);
                // The backdrop image is drawn only on page 0.
                if (roundIndex == 0) {
                    graphics.drawImage(backBuffer2, screenWidth >> 1, 20, 17);
                }

                int textId = Table.stageNames[roundIndex];
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                int maxWidth = (screenWidth << 2) / 5;
                drawTextScaled(getText(textId), 0, centerX, centerY, maxWidth, -1, 3, true);
                boolean loaded = runLoadStep();
                // Each page stays for pageDelay. The screen moves to state 10 only when the loader
                // reports done after the last name. Any other advance sets the index back to 1.
                if (roundTimer > DialogData.pageDelay) {
                    roundTimer = 0;
                    ++roundIndex;
                    if (loaded && roundIndex >= Table.stageNames.length) {
                        setState(10);
                        backBuffer2 = null;
                    } else {
                        roundIndex = 1;
                    }
                }
                break;
            }
            case 10: {
                if (needsInit) {
                    needsInit = false;
                    colorIndices[0] = 0;
                    fonts[1].selectPalette(3);
                }

                int[] rect = new int[4];
                widgets[50].draw(graphics, 3, 0, 0);
                widgets[49].draw(graphics, 50, 0, 0);
                widgets[49].anim.getFrameRect(50, 0, rect, 0);
                fonts[2].selectPalette(3);
                drawText(getText(255), 2, rect[0], rect[1], 20);
                widgets[23].draw(graphics, 16, 235, 105);
                widgets[23].anim.getFrameRect(16, 0, rect, 0);
                fonts[1].selectPalette(1);
                drawText(getText(3), 1, 235 + rect[0], 105 + rect[1], 20);
                drawSoftKeys((String) null, getText(7));
                drawOptionItems(Table.titleItems, colorIndices[0]);
                updateHudPanels();
                // Choosing item 1 turns active2 on and any other item turns it off. Volume errors
                // are ignored so the menu still advances.
                if (navigateSlot(0, Table.titleItems.length, true, true)) {
                    active2 = colorIndices[0] == 1;

                    try {
                        refreshVolume();
                    } catch (Exception e) {
                    }

                    confirmFlag = true;
                    setState(11);
                }
                break;
            }
            case 11:
                if (needsInit) {
                    if (active2) {
                        playSound(0, 4, 0, 100, 0);
                    }

                    if (active2) {
                        System.out.println(" come onceeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
                        if (widgets[62] != null) {
                            widgets[62].setAnimation(0, 1);
                            widgets[62].setPosition(0, screenHeight);
                            widgets[62].setVisible(true);
                        }
                    }

                    needsInit = false;
                }

                // Any key code other than -1 or 0, or a pending pause, leaves this screen.
                if (getKeyCode() != -1 && getKeyCode() != 0 || paused) {
                    getText(256);
                    setState(12);
                    paused = false;
                }

                graphics.setColor(15463157);
                fillArea(0, 0, screenWidth, screenHeight);
                drawBackground2();
                if (widgets[62] != null && !widgets[62].isFinished()) {
                    widgets[62].update();
                    widgets[62].render();
                }

                // The prompt shows only in the second half of each 2-second cycle of totalTime,
                // which makes it blink.
                if (totalTime % 2000 > 1000) {
                    fonts[0].selectPalette(1);
                    drawText(getText(1), 0, screenWidth >> 1, DialogData.promptY, 33);
                }
                break;
            case 12:
                updateSelectMenu();
                break;
            case 13:
                // After a resume, the menu underneath is redrawn once with busy set before the
                // choice dialog is drawn over it.
                if (resumed) {
                    needsInit = false;
                    busy = true;
                    updateSelectMenu();
                    needsInit = true;
                }

                if (showChoiceDialog(counterIndex, 2, 5, 4, true)) {
                    advanceNode(colorIndices[counterIndex], true);
                }
                break;
            case 14: {
                if (needsInit) {
                    needsInit = false;
                    colorIndices[counterIndex] = 0;
                }

                int[] rect = new int[4];
                // The static panel is drawn into the back buffer only while busy. Each frame after
                // that redraws just the background and the items.
                if (busy) {
                    repaintFrameAlt2();
                    setClipArea(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 2, 0, 0);
                    widgets[23].draw(graphics, 37, 235, 80);
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].anim.getFrameRect(51, 0, rect, 0);
                    fonts[2].selectPalette(3);
                    drawText(getText(177), 2, rect[0], rect[1], 20);
                    switchToBuffer();
                }

                drawBackground2();
                drawSoftKeys(getText(8), getText(7));
                widgets[23].anim.getFrameRect(37, 0, rect, 0);
                boolean selected;
                if (selected = colorIndices[counterIndex] == 0) {
                    showMessage(getText(350), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].selectPalette(0);
                    drawLabel(getText(350), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                drawText(getText(active2 ? 9 : 10), 1, 235 + rect[0] + rect[2], 80 + rect[1], 17);
                widgets[23].anim.getFrameRect(37, 1, rect, 0);
                if (selected = colorIndices[counterIndex] == 1) {
                    showMessage(getText(351), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].selectPalette(selected ? 1 : 0);
                    drawLabel(getText(351), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                drawText(getText(canOpenMenu ? 9 : 10), 1, 235 + rect[0] + rect[2], 80 + rect[1], 17);
                widgets[23].anim.getFrameRect(37, 2, rect, 0);
                if (selected = colorIndices[counterIndex] == 2) {
                    showMessage(getText(352), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].selectPalette(selected ? 1 : 0);
                    drawLabel(getText(352), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                updateHudPanels();
                // Confirm is allowed on every row except the first.
                confirmFlag = colorIndices[counterIndex] != 0;
                if (navigateSlot(counterIndex, Table.optionLabels.length, true, true)) {
                    if (colorIndices[counterIndex] == 0) {
                        toggleOptions(0, false);
                    } else if (colorIndices[counterIndex] == 1) {
                        canOpenMenu = !canOpenMenu;
                    } else if (colorIndices[counterIndex] == 2) {
                        advanceNode(2, true);
                    }
                }

                // Leaving saves first. A failed save is ignored so that leaving still works.
                if (isKeyPressed(19)) {
                    try {
                        saveGame();
                    } catch (Exception e) {
                    }

                    advancePage();
                    popNode();
                }
                break;
            }
            case 15: {
                if (needsInit) {
                    needsInit = false;
                }

                int[] rect = new int[4];
                int counterX = screenWidth >> 1;
                int counterY = DialogData.pageCounterY;
                if (busy) {
                    repaintFrameAlt2();
                    setClipArea(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 1, 0, 0);
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].anim.getFrameRect(51, 0, rect, 0);
                    fonts[2].selectPalette(3);
                    drawText(getText(176), 2, rect[0], rect[1], 20);
                    fonts[0].selectPalette(1);
                    int textId = 334 + colorIndices[counterIndex];
                    drawTextScaled(getText(textId), 0, screenWidth >> 1, DialogData.textY, DialogData.textWidth, -1, 3, true);
                    sbRound.delete(0, sbRound.length());
                    // The page counter reads "current/9", numbered from 1.
                    sbRound.append(colorIndices[counterIndex] + 1);
                    sbRound.append("/");
                    sbRound.append(9);
                    drawText(sbRound.toString(), 0, counterX, counterY, 17);
                    switchToBuffer();
                }

                drawBackground2();
                drawSoftKeys(getText(8), (String) null);
                drawCenteredButtons(counterX, counterY, textWidth(sbRound.toString(), 0), true);
                navigateSlot(counterIndex, 9, false, true);
                if (isKeyPressed(3) || isKeyPressed(4)) {
                    pageChanged = true;
                }

                if (isKeyDown(19)) {
                    popNode();
                }
                break;
            }
            case 16:
                drawCredits();
                break;
            case 18:
                // Nodes are popped until the current one has rule 70. That rule value then becomes
                // the next state.
                while (tileRules[currentNode][0] != 70) {
                    popNode();
                }

                setState(tileRules[currentNode][0]);
                // When not locked, a finished row unlocks and moves to the next difficulty, which
                // wraps modulo 6 and resets rowStep. A finished cell moves rowStep on, modulo 5.
                if (lockState != 1) {
                    if (allDone()) {
                        unlockLevel(difficulty);
                        unlockPending = false;
                        if (showUnlockScreen) {
                            showUnlockScreen = false;
                            setState(52);
                        }
                    } else if (allRowsDone(difficulty)) {
                        popNode();
                        if (showUnlockScreen) {
                            showUnlockScreen = false;
                            setState(52);
                        }

                        difficulty = (difficulty + 1) % 6;
                        rowStep = 0;
                    } else if (isCellDone(difficulty, rowStep)) {
                        rowStep = (rowStep + 1) % 5;
                    }
                }
                break;
            case 21:
                repaintFrameAlt();
                stateIndex = 0;
                setState(22);
                break;
            case 22:
                resetInput();
                repaintFrameAlt();
                drawProgressBar(10, 287, 400, initStep, 40);
                if (gameMode == 20) {
                    if (runPhase()) {
                        resetState2();
                    }
                    break;
                } else if (gameMode == 19) {
                    freeMemory();
                    boolean loaded;
                    // The mode-19 loader runs one step per frame. Steps 3 and 5 to 39 only count
                    // up, and step 40 completes, which matches the progress bar total of 40.
                    switch (initStep) {
                        case 0:
                            saveGame();
                            ++initStep;
                            loaded = false;
                            break;
                        case 1:
                            openPack("/5");
                            // Each font slot is cleared before reloading, so the old sprite can be
                            // collected first.
                            fonts[1] = null;
                            loadSprite(4, 1);
                            fonts[2] = null;
                            loadSprite(5, 2);
                            setSpriteFrame(2, 0);
                            setSpriteFrame(2, 2);
                            closePack();
                            ++initStep;
                            loaded = false;
                            break;
                        case 2:
                            openPack("/6");
                            logMessage("/6", Config.levelThemes[levelIndex]);
                            logMessage("/6", 5);
                            logMessage("/6", 11);
                            logMessage("/6", 10);
                            logMessage("/6", 2);
                            logMessage("/6", -1);
                            logMessage("/6", -1);
                            logMessage("/6", 3);
                            logMessage("/6", 0);
                            logMessage("/6", -1);
                            closePack();
                            ++initStep;
                            loaded = false;
                            break;
                        case 4:
                            openPack("/7");
                            setLayer(39, true);
                            setLayer(25, true);
                            setLayer(28, true);
                            setLayer(37, true);
                            setLayer(40, true);
                            setLayer(48, true);
                            setLayer(13, true);
                            setLayer(14, true);
                            altPanel = widgets[28];
                            focusSpriteB = widgets[37];
                            closePack();
                            ++initStep;
                            loaded = false;
                            break;
                        case 40:
                            sbRound = null;
                            sbRound = new StringBuffer();
                            loaded = true;
                            break;
                        default:
                            ++initStep;
                            loaded = false;
                            break;
                    }

                    if (loaded) {
                        resetState2();
                    }
                } else {
                    if (advanceState()) {
                        resetState2();
                    }
                }
                break;
            case 23:
                if (actionState == 0) {
                    initStep = 0;
                    openPack("/7");
                    setLayer(50, true);
                    closePack();
                    setPortrait(rngSeed = random(0, 4));
                    helpText = null;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(getText(59));
                    buffer.append(getText(60 + random(0, 41)));
                    helpText = buffer.toString();
                }

                repaintFrame();
                if (actionState == 1) {
                    resetState();
                    if (finishFlag) {
                        setStateQueued(7, 12);
                        difficulty = 0;
                        rowStep = 0;
                        trackIndex = 0;
                        frameCounter = 0;
                        resetInput();
                    } else if (available && ready && lockState == 0 && !allDone()) {
                        if (allRowsDone(difficulty) && rowStep == 4) {
                            unlockLevel(difficulty);
                            showUnlockScreen = false;
                            difficulty = (difficulty + 1) % 6;
                            rowStep = 0;
                        } else if (isCellDone(difficulty, rowStep)) {
                            rowStep = (rowStep + 1) % 5;
                        }

                        // categoryIndex numbers the cells five per difficulty. For example,
                        // difficulty 2 and row 3 give 13.
                        categoryIndex = rowStep + difficulty * 5;
                        stageIndex = Table.courseTable[difficulty][rowStep][4];
                        levelIndex = Table.courseTable[difficulty][rowStep][0];
                        trackIndex = Table.courseTable[difficulty][rowStep][1];
                        if (stageIndex >= 0 && levelIndex >= 0) {
                            itemLevel = behaviorData[levelIndex][stageIndex][8];
                            currentTurn = behaviorData[levelIndex][stageIndex][10];
                            gameMode = behaviorData[levelIndex][stageIndex][0];
                        } else {
                            itemLevel = -1;
                            currentTurn = -1;
                            gameMode = -stageIndex - 1;
                        }

                        // Mode 3 is always played as mode 5.
                        if (gameMode == 3) {
                            gameMode = 5;
                        }

                        if (levelIndex == 5 && itemLevel == 0 || levelIndex == 4 && itemLevel == 2) {
                            bonusFlag = 1;
                        } else {
                            bonusFlag = 0;
                        }

                        setState(21);
                    } else {
                        setStateQueued(7, 18);
                        resetInput();
                    }
                } else {
                    ++actionState;
                }
                break;
            case 24:
                // When no resume or pause request is pending, the screen goes back to where the
                // pause menu came from. A new resume or pause request reopens the pause menu
                // instead.
                if (!resumed && !pauseRequested) {
                    menuActive = true;
                    setState(lastState);
                    if (lastState == 61) {
                        lastWaiting = active2;
                    } else if (lastState == 60 && (raceState == 4 || raceState == 5)) {
                        if (dialog != null) {
                            dialog.stop();
                        }

                        (dialog = new Effect(widgets[28].anim, screenWidth / 2, screenHeight / 2 + 10)).play(0, 1);

                        try {
                            playSound(0, 5, 1, 100, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    pauseRequested = false;
                    fillArea(0, 0, screenWidth, screenHeight);
                    setState(25);
                    resetInput();
                }
                break;
            case 25: {
                if (needsInit) {
                    if (gameMode == 20) {
                        render();
                    } else if (gameMode == 19) {
                        drawBackground2Alt();
                    } else {
                        drawOverlay();
                    }

                    drawTiledBackground(512);
                    commandBar.paintBackground(graphics);
                    colorIndices[0] = 0;
                    fixedShift = 0;
                    visited[0] = false;
                    needsInit = false;
                }

                int[] rect = new int[4];
                fonts[0].selectPalette(0);
                widgets[23].draw(graphics, 6, 235, 80);
                widgets[23].anim.getFrameRect(6, 0, rect, 0);
                fonts[2].selectPalette(2);
                drawText(getText(0), 2, 235 + rect[0], 80 + rect[1], 3);
                visibleCount = 3;

                // Three rows are shown, starting at fixedShift. Row 2 adds the current state of
                // active2 to its label.
                for (int i = fixedShift; i < fixedShift + visibleCount; ++i) {
                    widgets[23].anim.getFrameRect(6, i + 1 - fixedShift, rect, 0);
                    String label = getText(Table.menuLabels[i]);
                    if (i == 2) {
                        label = (new StringBuffer()).append(label).append(getText(active2 ? 9 : 8)).toString();
                    }

                    if (i == colorIndices[0]) {
                        showMessage(label, 235 + rect[0] - 65, 80 + rect[1] - 6, 235 + rect[0], 80 + rect[1], 3, 0, 0, true);
                    } else {
                        drawLabel(label, 0, 235 + rect[0], 80 + rect[1], 3);
                    }
                }

                if (visibleCount < Table.menuLabels.length) {
                    drawScrollArrows(305, 70, 275);
                }

                drawSoftKeys(getText(15), getText(14));
                updateHudPanels();
                confirmFlag = colorIndices[0] == 3;
                navigateSlot(0, Table.menuLabels.length, true, true);
                if (isMessageDone()) {
                    switch (colorIndices[0]) {
                        case 0:
                            confirmFlag = true;
                            setState(24);
                            break;
                        // Item 4 marks a finish and then falls through to the same confirmation as
                        // items 1 and 5.
                        case 4:
                            finishFlag = true;
                            // falls through to the confirmation dialog
                        case 1:
                        case 5:
                            setState(26);
                            break;
                        case 2:
                            toggleOptions(0, true);
                            break;
                        case 3:
                            colorIndices[0] = 0;
                            setState(28);
                            break;
                        default:
                            break;
                    }

                    resetMessages();
                }
                break;
            }
            case 26:
                if (needsInit && gameMode != 19 && gameMode != 20) {
                    drawOverlay();
                }

                commandBar.paintBackground(graphics);
                if (showChoiceDialog(1, 10, 12, 11, true)) {
                    // On yes, item 4 goes to course selection with finishFlag set, item 5 goes to
                    // the quit sequence, and item 1 resets. On no, the screen goes back to the
                    // pause menu and finishFlag is cleared.
                    if (colorIndices[1] == 1) {
                        confirmFlag = true;
                        active = false;
                        if (colorIndices[0] == 4) {
                            setState(23);
                            resetInput();
                        } else if (colorIndices[0] == 5) {
                            setState(0);
                        } else if (colorIndices[0] == 1) {
                            resetState2();
                        }
                    } else {
                        setState(25);
                        finishFlag = false;
                        resetInput();
                    }
                }
                break;
            case 27:
                if (needsInit) {
                    drawOverlay();
                }

                if (showChoiceDialog(1, 16, 12, 11, true)) {
                    needsRedraw = false;
                    exitFlag = false;
                    if (colorIndices[1] == 1) {
                        confirmFlag = true;
                        resetState2();
                    } else {
                        setState(23);
                        resetInput();
                    }
                }
                break;
            case 28: {
                if (needsInit) {
                    if (gameMode == 20) {
                        render();
                    } else if (gameMode == 19) {
                        drawBackground2Alt();
                    } else {
                        drawOverlay();
                    }

                    drawTiledBackground(512);
                    commandBar.paintBackground(graphics);
                    drawSoftKeys(getText(15), (String) null);
                    needsInit = false;
                }

                int[] rect = new int[4];
                fonts[0].selectPalette(1);
                widgets[23].draw(graphics, 52, 235, 80);
                widgets[23].anim.getFrameRect(52, 0, rect, 0);
                fonts[2].selectPalette(2);
                drawText(getText(2), 2, 235 + rect[0], 80 + rect[1], 3);
                // Five help texts start at levelOffset. Case 8 sets levelOffset to 105, so the
                // texts are 105 to 109.
                int firstText = 0 + levelOffset;
                int lastText = 4 + levelOffset;
                int pageCount = lastText - firstText + 1;
                widgets[23].anim.getFrameRect(52, 3, rect, 0);
                fonts[0].selectPalette(0);
                int textId = firstText + colorIndices[0];
                drawTextScaled(getText(textId), 0, 235 + rect[0], 80 + rect[1], 146, -1, 3, true);
                widgets[23].anim.getFrameRect(52, 6, rect, 0);
                int counterX = 235 + rect[0];
                int counterY = 80 + rect[1];
                sbRound.delete(0, sbRound.length());
                sbRound.append(colorIndices[0] + 1);
                sbRound.append("/");
                sbRound.append(pageCount);
                drawText(sbRound.toString(), 0, counterX, counterY, 3);
                drawCenteredButtons(counterX, counterY - 6, textWidth(sbRound.toString(), 0), true);
                navigateSlot(0, pageCount, false, true);
                if (isKeyPressed(19)) {
                    colorIndices[0] = 0;
                    restorePreviousState();
                }
                break;
            }
            case 37:
                if (needsInit) {
                    colorIndices[counterIndex] = 0;
                    needsInit = false;
                    drawBackground2();
                }

                if (showChoiceDialog(counterIndex, 2, 5, 4, true)) {
                    if (colorIndices[counterIndex] == 1) {
                        resetSave();
                        saveGame();
                    }

                    popNode();
                }
                break;
            case 52:
                commandBar.hide();
                drawTitleScreen();
                break;
            case 53:
                commandBar.hide();
                drawMainMenu();
                break;
            case 54:
                graphics.setColor(15463157);
                fillArea(0, 0, screenWidth, screenHeight);
                graphics.setColor(267386880);
                drawString("To be implemented", screenWidth >> 1, screenHeight >> 1, 3);
                drawSoftKeys(getText(8), (String) null);
                if (isKeyPressed(19)) {
                    popNode();
                }
                break;
            case 57:
                if (needsInit) {
                    colorIndices[counterIndex] = 0;
                    needsInit = false;
                }

                fonts[2].selectPalette(0);
                drawText("TO BE CONTINUE...", 2, GameConfig.canvasWidth >> 1, 33, 17);
                navigateSlot(0, 1, false, true);
                if (isKeyPressed(19)) {
                    popNode();
                }
                break;
            case 58:
                if (needsInit) {
                    graphics.setColor(15463157);
                    fillArea(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 1, 0, 0);
                    int[] rect = new int[4];
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].anim.getFrameRect(51, 0, rect, 0);
                    fonts[2].selectPalette(3);
                    drawText(getText(187), 2, rect[0], rect[1], 20);
                    widgets[48].draw(graphics, 5, 35, 90);
                    widgets[48].anim.getFrameRect(5, 0, rect, 0);
                    fonts[0].selectPalette(0);
                    int centerX = 35 + rect[0] + rect[2] / 2;
                    int centerY = 90 + rect[1] + rect[3] / 2;
                    drawTextScaled(getText(355), 0, centerX, centerY, rect[2], 3, 3, true);
                    drawSoftKeys((String) null, getText(7));
                    needsInit = false;
                }

                if (isKeyPressed(5) || isKeyPressed(18)) {
                    setState(16);
                }
                break;
            case 59:
                if (showDialog(cursorPos[0], cursorPos[1], true)) {
                    restorePreviousState();
                }
                break;
            case 60:
                commandBar.tick();
                commandBar.hide();
                updateRace();
                break;
            case 61: {
                commandBar.tick();
                // lastWaiting is set by cases 24 and 62 so that the level theme starts on the
                // first race frame after entering or returning.
                if (lastWaiting) {
                    playSound(0, Config.levelThemes[levelIndex], 0, 100, 0);
                    lastWaiting = false;
                }

                // A sound plays each frame while the countdown, shifted right by timeShift, is
                // between 1 and 5 and active2 is set.
                if (arrowLeft >> GameConfig.timeShift < 6 && arrowLeft >> GameConfig.timeShift > 0 && active2) {
                    playSound(1, -1, 1, 100, 0);
                }

                if (playRequest) {
                    System.out.println(" before playyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
                    playSound(1, -1, 1, 100, 0);
                    playRequest = false;
                }

                // Modes 20 and 19 use their own stage updates and skip all of the shared race
                // logic below.
                if (gameMode == 20) {
                    updateStage();
                    break;
                }
                if (gameMode == 19) {
                    updateCollectStage();
                    break;
                }

                if (actionState == 0) {
                    ++actionState;
                }

                // The race counts as over once the player's lap passes currentTurn, the countdown
                // reaches zero, or the race time reaches the limit. Because active is ORed into
                // itself, it stays true once set.
                active = active || player.lap > currentTurn || arrowLeft <= 0 || Vehicle.raceTime >= Config.maxRaceTime;
                // slow motion after a jump halves the frame step
                if (shakeTimer > 0) {
                    // Slow motion halves the frame step only while its timer is still running, the
                    // race is not over and facingRight is false. Otherwise the timer is cleared
                    // and a full redraw is requested.
                    if ((shakeTimer -= frameStep) > 0 && !active && !facingRight) {
                        frameStep /= 2;
                        dirty2 = true;
                    } else {
                        shakeTimer = 0;
                        needsInit = true;
                        dirty2 = false;
                    }
                }

                if (!active) {
                    int lap;
                    // Before the first lap is counted, lap is 0 or less, and that time is charged
                    // to slot 0.
                    if ((lap = player.lap) <= 0) {
                        lap = 1;
                    }

                    durations[lap - 1] += frameStep;
                    elapsedTicks += frameStep;
                    // The countdown does not run while the player is in mode 1. Otherwise it never
                    // goes below 0.
                    if (player.mode != 1 && (arrowLeft -= frameStep) < 0) {
                        arrowLeft = 0;
                    }

                    // minValue holds the shortest finished lap. On lap 2 it takes lap 1's time.
                    // After that, each newly finished lap replaces it if shorter, but not while on
                    // the lap that equals lapCount.
                    if (player.lap > 1) {
                        if (player.lap == 2) {
                            minValue = durations[0];
                        } else if (player.lap != player.lapCount && minValue > durations[player.lap - 2]) {
                            minValue = durations[player.lap - 2];
                        }
                    }
                }

                if (!active && gameMode == 1) {
                    if (player.isJumping() && facingRight) {
                        lockJump = true;
                    }

                    // A landing after a jump that started while facingRight begins the measured
                    // run. The start lap and position are recorded, and the slow-motion timer
                    // starts.
                    if (!player.isJumping() && lockJump) {
                        lockJump = false;
                        autoScroll = true;
                        facingRight = false;
                        counterA = player.trackPos;
                        counterB = player.lap;
                        shakeTimer = Config.slowMotionTime;
                        dirty2 = true;
                    }

                    // When the car stops during the measured run, the final distance is stored,
                    // surface type 2 sets bonusReady, and the race ends.
                    if (player.speed == 0 && autoScroll) {
                        autoScroll = false;
                        facingRight = true;
                        // Jump distance is measured from where the jump landed. It is the laps
                        // times mapWidth plus the track positions, in tenths, plus the 1/1024
                        // fraction in tenths, then scaled by 10000/10936. For example, on the same
                        // lap, 50 positions and a fraction of 512 give (500 + 5) * 10000 / 10936 =
                        // 461 after integer division.
                        baseLevel = (((player.lap - counterB) * mapWidth + player.trackPos - counterA) * 10 + player.trackFraction * 10 / 1024) * 10000 / 10936;
                        bonusReady = player.surfaceType == 2;
                        active = true;
                    } else if (autoScroll) {
                        baseLevel = (((player.lap - counterB) * mapWidth + player.trackPos - counterA) * 10 + player.trackFraction * 10 / 1024) * 10000 / 10936;
                    }

                    // The limit is the sum of two values of the current segment in cellValues,
                    // which stores three entries per segment. Passing it on a position where
                    // either block table is positive sets bonusReady, and the race ends if the car
                    // is also at a standstill.
                    int limit = cellValues[levelIndex][stageIndex][segmentIndex * 3] + cellValues[levelIndex][stageIndex][segmentIndex * 3 + 1];
                    if (player.trackPos >= limit && !player.isJumping() && (blockTables[0][player.trackPos] > 0 || blockTables[1][player.trackPos] > 0)) {
                        bonusReady = true;
                        if (player.speed == 0) {
                            active = true;
                        }
                    }
                }

                advanceRace(frameStep);
                updateScroll(frameStep);
                initRandomSlots();
                updateMenuTimer();
                System.currentTimeMillis();
                drawOverlay();
                drawHud();
                if (!active) {
                    int[] rect = new int[4];
                    fonts[2].selectPalette(0);
                    // The combo text follows the position of widget 31. When its animation ends,
                    // the combo is committed, and the bonus as well if a combo count is pending.
                    if (comboValue != 0) {
                        int comboX = widgets[31].getX();
                        int comboY = widgets[31].getY();
                        widgets[23].draw(graphics, 26, comboX, comboY);
                        widgets[23].anim.getFrameRect(26, 0, rect, 0);
                        drawText(comboText, 2, comboX + rect[0], comboY + rect[1], 17);
                        widgets[31].advance(1);
                        if (widgets[31].isFinished()) {
                            commitCombo();
                            if (comboCount > 0) {
                                commitBonus();
                            }
                        }
                    }

                    if (comboCount > 0) {
                        widgets[23].draw(graphics, 27, 150, Config.bonusLabelY);
                        widgets[23].anim.getFrameRect(27, 0, rect, 0);
                        drawText(comboLabel, 2, 150 + rect[0], Config.bonusLabelY + rect[1], 17);
                    }
                }

                drawSelection();
                // The flash strip slides in from 69 pixels above during the first flashFadeTime of
                // flashDuration. It slides out toward flashTargetX during the last flashFadeTime,
                // and stays at x 108 in between.
                if (flashTimer > 0) {
                    flashTimer -= frameStep;
                    int slideX = 0;
                    int slideY = 0;
                    if (flashTimer < Config.flashFadeTime) {
                        slideX = (Config.flashFadeTime - flashTimer) * (Config.flashTargetX - 108) / Config.flashFadeTime;
                    } else if (flashTimer > Config.flashDuration - Config.flashFadeTime) {
                        slideY = (flashTimer - (Config.flashDuration - Config.flashFadeTime)) * 69 / Config.flashFadeTime;
                    }

                    graphics.setColor(16777215);
                    fillArea(slideX + 108, 60 - slideY + 100 + 4, 124, 16);
                }

                decayTimers(frameStep);
                updateAction();
                break;
            }
            case 62:
                // The theme is armed so that it starts on the first race frame.
                setState(61);
                lastWaiting = active2;
                break;
            case 63:
                levelIndex = Table.courseTable[0][0][0];
                stageIndex = Table.courseTable[0][0][4];
                trackIndex = Table.courseTable[0][0][1];
                itemLevel = behaviorData[levelIndex][stageIndex][8];
                gameMode = 0;
                currentTurn = behaviorData[levelIndex][stageIndex][10];
                setPortrait(rngSeed = random(0, 4));
                setStateQueued(8, 21);
                break;
            case 64:
                advanceNode(0, false);
                break;
            case 67:
                updateListMenu();
                break;
            case 68:
                setPortrait(rngSeed = random(0, 4));
                setStateQueued(8, 21);
                break;
            case 69:
                updateOptionsMenu();
                break;
            case 70:
                paintMenu();
                break;
            case 75:
                updateResultScreen();
                // needsRedraw is cleared before acting, so the result is handled once. A race that
                // is not available but was accepted is reset. Otherwise the screen goes to course
                // selection.
                if (needsRedraw) {
                    needsRedraw = false;
                    if (!available && accepted) {
                        exitFlag = false;
                        confirmFlag = true;
                        resetState2();
                        break;
                    }

                    exitFlag = false;
                    setState(23);
                }
                break;
            case 76:
                paintDetails();
                break;
            case 78:
                drawSplash();
                break;
            case 87:
                commandBar.tick();
                // Mode 19 needs its bonus stage set up before it enters the race screen.
                if (commandBar.isComplete()) {
                    if (gameMode == 19) {
                        initBonusStage();
                        setState(61);
                    } else {
                        setState(60);
                    }
                }
                break;
            default:
                break;
        }

        // The command bar is painted after every screen so it stays on top. The frame counter
        // advances even on screens that change state.
        commandBar.paint(graphics);
        ++frameCount;
        updateFrame();
    }
}
