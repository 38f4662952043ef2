public final class GameScreen extends GameBase {

    static byte[] rawData;
    private static int playerLives;
    static boolean paused = false;
    private static int levelOffset;
    static int currentTurn;
    static boolean isActive2 = false;
    static int frameCounter;
    static int screenId;
    static boolean needsInit;                                               // 需要初始化标记
    static int frameStep;
    static int elapsedTicks;
    private static StringBuffer textBuffer;
    private static short[][] drawOps;
    private static int lastIndex;
    private static int lastX;
    private static boolean max;
    static int layerCount;
    static int dirtyFlags;                                                  // 脏标记（位掩码）
    static Sprite[] widgets;
    private static Sprite[] fonts;                                          // 字体
    private static Sprite altPanel;
    private static boolean dirty2;
    private static int baseHeight;
    static int levelIndex;
    private static int foreColor;                                           // 前景色（文字）
    static int mapWidth;
    static int stageIndex;
    static short[][][] behaviorData;
    static int[][][] cellKind;
    private static int[][][] cellSlots;
    private static int[][] checkpointCounts;
    static int[][][] cellValues;
    private static boolean bonusShown;
    private static int bonusValue;
    static int arrowLeft;
    static int gameMode;
    static int bonusScore;
    private static int arrowTarget;
    private static int prevArrowTarget;
    private static int bgColor;                                             // 背景色
    static Node[] racers;                                                   // NPC角色数组
    static Node player;                                                     // 主角对象
    static int frameCount;
    static int screenWidth;
    static int screenHeight;
    private static int clipWidth;
    private static int clockValue;
    private static int lastLevelShown;
    private static boolean hintShown;
    private static int hitIndex;
    private static int hitX;
    private static int hitY;
    private static boolean hitFlag;
    private static boolean isFiring;
    private static Effect hint;                                             // 提示效果
    private static int fadeTimer;
    private static boolean autoScroll;
    private static int baseLevel;
    static int cumulativeDistance;

    static final void drawHud()
    {
        scrollTo(0, 0);
        // bits 0x20 and 0x40 allow the speedometer to be redrawn
        int redrawMask = 63;
        // Setting dirtyFlags to -1 marks every section dirty on every call, so each bit test below
        // always passes and the selective "&= ~bit" clears only matter inside this call.
        dirtyFlags = -1;
        if (needsInit)
        {
            // 127 adds bit 0x40 to the usual 63, but the speedometer test at the end checks
            // (redrawMask & 0x60), which 63 already satisfies through 0x20.
            redrawMask = 127;
            graphics.setColor(bgColor);
            fillRectClipped(0, 0, clipWidth, 95);
            graphics.setColor(foreColor);
            dirtyFlags |= 0x400;
            dirtyFlags |= 1;
            dirtyFlags |= 0x4000;
            dirtyFlags |= 0x8000;
            dirtyFlags |= 0x800;
            dirtyFlags |= 0x200;
            dirtyFlags |= 0x20;
            dirtyFlags |= 0x100;
            dirtyFlags |= 2;
            // The single-bit ORs above have no effect, because this assignment sets all bits
            // again.
            dirtyFlags = -1;
        }
        // Scratch output for getFrameBounds: the frame's x and y offsets are in [0] and [1], and
        // [2] holds the width that value text is shifted right by.
        int position[] = new int[4];
        fonts[2].setPalette(0);
        // Screen 75 and mode 0 show no mode panel, and only the shared HUD below is drawn.
        if (screenId != 75 && gameMode != 0)
        {
            if (gameMode != 2 && gameMode != 15 && gameMode != 13)
            {
                if (gameMode == 1)
                {
                    if (!autoScroll)
                    {
                        if ((dirtyFlags & 0x8000) != 0)
                        {
                            widgets[23].frames.getFrameBounds(21, 0, position, 0);
                            widgets[23].draw(graphics, 21, Layout.halfLayoutB, 50);
                            drawText(getText(45), 2, Layout.halfLayoutB + position[0], 50 + position[1], 17);
                            widgets[23].frames.getFrameBounds(21, 1, position, 0);
                            drawText(getText(124 + levelOffset), 2, Layout.halfLayoutB + position[0], 50 + position[1], 20);
                        }
                        // cellValues holds three ints per arrowLeft entry: start distance, goal
                        // distance, then the turn count read in the auto-scroll branch.
                        int chapterStartDistance = cellValues[levelIndex][stageIndex][arrowLeft * 3];
                        int chapterGoalDistance = cellValues[levelIndex][stageIndex][arrowLeft * 3 + 1];
                        // The distance travelled is the track position plus one mapWidth for each
                        // completed lap.
                        int chapterConsumedDistance = player.trackPosition + player.lap * mapWidth;
                        // The remaining distance is multiplied by 10 for one decimal step, and
                        // subPosition (1/1024 units) is also scaled by 10 before division, so both
                        // terms share that scale.
                        int diff = (chapterGoalDistance + chapterStartDistance - chapterConsumedDistance) * 10 - player.subPosition * 10 / 1024;
                        // Scales the value by 10000/10936. For example, a diff of 1000 becomes
                        // 914, with integer truncation.
                        diff = diff * 10000 / 10936;
                        // When the player has passed the goal, the value would go negative, so it
                        // is clamped to 0.
                        if (diff < 0)
                        {
                            diff = 0;
                        }
                        // The same StringBuffer is reused for every text line, so it must be
                        // emptied before each build.
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(diff);
                        textBuffer.append(" ");
                        textBuffer.append(getText(33));
                        widgets[23].frames.getFrameBounds(21, 1, position, 0);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutB + position[0] + position[2], 50 + position[1], 24);
                    }
                    else
                    {
                        widgets[23].frames.getFrameBounds(23, 0, position, 0);
                        widgets[23].draw(graphics, 23, Layout.halfLayoutC, 120);
                        int state = baseLevel;
                        int turn = cellValues[levelIndex][stageIndex][arrowLeft * 3 + 2];
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(state);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutC + position[0], 120 + position[1], 24);
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("/");
                        textBuffer.append(turn);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutC + position[0], 120 + position[1], 20);
                    }
                }
                else if (gameMode != 3 && gameMode != 5)
                {
                    if (gameMode == 7)
                    {
                        widgets[23].frames.getFrameBounds(20, 0, position, 0);
                        widgets[23].draw(graphics, 20, Layout.halfLayoutE, 50);
                        drawText(getText(49), 2, Layout.halfLayoutE + position[0], 50 + position[1], 17);
                        textBuffer.delete(0, textBuffer.length());
                        // Shows the remaining time as a percent of totalTime. For example,
                        // totalTime 6000 with raceTime 1500 gives 75. A totalTime of zero would
                        // throw ArithmeticException.
                        textBuffer.append((Config.totalTime - Node.raceTime) * 100 / Config.totalTime);
                        textBuffer.append(getText(35));
                        widgets[23].frames.getFrameBounds(20, 1, position, 0);
                        drawText(getText(125 + levelOffset), 2, Layout.halfLayoutE + position[0], 50 + position[1], 20);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutE + position[0] + position[2], 50 + position[1], 24);
                    }
                    else if (gameMode != 4 && gameMode != 9)
                    {
                        if (gameMode == 10)
                        {
                            if ((dirtyFlags & 0x8000) != 0)
                            {
                                widgets[23].frames.getFrameBounds(19, 0, position, 0);
                                widgets[23].draw(graphics, 19, Layout.halfLayoutH, 50);
                                drawText(getText(52), 2, Layout.halfLayoutH + position[0], 50 + position[1], 17);
                            }
                            textBuffer.delete(0, textBuffer.length());
                            // bonusScore is fixed point, and in mode 14 it is shown with the same
                            // shift.
                            textBuffer.append(fixedToInt(bonusScore));
                            textBuffer.append(" ");
                            textBuffer.append(getText(34));
                            widgets[23].frames.getFrameBounds(19, 1, position, 0);
                            drawText(getText(40), 2, Layout.halfLayoutH + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutH + position[0] + position[2], 50 + position[1], 24);
                            if (bonusShown)
                            {
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append("+");
                                textBuffer.append(bonusValue);
                                textBuffer.append(getText(34));
                                widgets[23].frames.getFrameBounds(26, 0, position, 0);
                                // The "+bonus" popup is drawn at a fixed screen spot (180,95) and
                                // not beside the panel.
                                widgets[23].draw(graphics, 26, 180, 95);
                                drawText(textBuffer.toString(), 2, 180 + position[0], 95 + position[1], 17);
                            }
                            int barHeight = widgets[32].getFrameHeight(0);
                            widgets[32].draw(graphics, 0, 38, 120);
                            // cellSlots uses 11 ints per checkpoint: [0] is the lap (1-based) and
                            // [1] is the position within that lap.
                            for (int checkpoint = 0; checkpoint < checkpointCounts[levelIndex][stageIndex]; checkpoint++)
                            {
                                // Maps the overall progress to a vertical bar that grows upward
                                // from y=120+barHeight. For example, with mapWidth 1000,
                                // currentTurn 3 and barHeight 90, lap 2 pos 500 gives
                                // 1500*90/3000=45, so y=165. A mapWidth or currentTurn of zero
                                // would throw on the division.
                                int markerY = barHeight + 120 - (cellSlots[levelIndex][stageIndex][checkpoint * 11 + 1] + (cellSlots[levelIndex][stageIndex][checkpoint * 11] - 1) * mapWidth) * barHeight / (mapWidth * currentTurn);
                                widgets[32].draw(graphics, 3, 38, markerY);
                            }

                            int playerY;
                            // Once past the final lap, the marker is pinned to the top of the bar.
                            if (player.lap > currentTurn)
                            {
                                playerY = 120;
                            }
                            else
                            if (player.lap > 0)
                            {
                                playerY = barHeight + 120 - (player.trackPosition + (player.lap - 1) * mapWidth) * barHeight / (mapWidth * currentTurn);
                            }
                            else
                            {
                                playerY = barHeight + 120;
                            }
                            widgets[32].draw(graphics, 1, 38, playerY);
                        }
                        else
                        if (gameMode == 12)
                        {
                            widgets[23].frames.getFrameBounds(20, 0, position, 0);
                            widgets[23].draw(graphics, 20, Layout.halfLayoutI, 50);
                            drawText(getText(53), 2, Layout.halfLayoutI + position[0], 50 + position[1], 17);
                            short cardNum = behaviorData[levelIndex][stageIndex][1];
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(playerLives);
                            textBuffer.append("/");
                            textBuffer.append(cardNum);
                            widgets[23].frames.getFrameBounds(20, 1, position, 0);
                            drawText(getText(22), 2, Layout.halfLayoutI + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutI + position[0] + position[2], 50 + position[1], 24);
                        }
                        else
                        if (gameMode == 8)
                        {
                            widgets[23].frames.getFrameBounds(20, 0, position, 0);
                            widgets[23].draw(graphics, 20, Layout.halfLayoutJ, 50);
                            drawText(getText(50), 2, Layout.halfLayoutJ + position[0], 50 + position[1], 17);
                            short newEnemyNum = behaviorData[levelIndex][stageIndex][1];
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(playerLives);
                            textBuffer.append("/");
                            textBuffer.append(newEnemyNum);
                            widgets[23].frames.getFrameBounds(20, 1, position, 0);
                            drawText(getText(22), 2, Layout.halfLayoutJ + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutJ + position[0] + position[2], 50 + position[1], 24);
                        }
                        else
                        if (gameMode == 14)
                        {
                            if ((dirtyFlags & 0x8000) != 0)
                            {
                                widgets[23].frames.getFrameBounds(20, 0, position, 0);
                                widgets[23].draw(graphics, 20, Layout.halfLayoutK, 50);
                                drawText(getText(55), 2, Layout.halfLayoutK + position[0], 50 + position[1], 17);
                            }
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(bonusScore >> GameConfig.shiftBits);
                            textBuffer.append(getText(34));
                            widgets[23].frames.getFrameBounds(20, 1, position, 0);
                            if ((dirtyFlags & 0x8000) != 0)
                            {
                                drawText(getText(40), 2, Layout.halfLayoutK + position[0], 50 + position[1], 20);
                            }
                            if ((dirtyFlags & 0x200) != 0)
                            {
                                drawText(textBuffer.toString(), 2, Layout.halfLayoutK + position[0] + position[2], 50 + position[1], 24);
                            }
                        }
                    }
                    else
                    {
                        if ((dirtyFlags & 0x8000) != 0)
                        {
                            widgets[23].frames.getFrameBounds(21, 0, position, 0);
                            widgets[23].draw(graphics, 21, Layout.halfLayoutF, 50);
                            if (gameMode == 9)
                            {
                                drawText(getText(51), 2, Layout.halfLayoutF + position[0], 50 + position[1], 17);
                            }
                            else
                            {
                                drawText(getText(47), 2, Layout.halfLayoutF + position[0], 50 + position[1], 17);
                            }
                        }
                        int distance = cumulativeDistance / 1024;
                        short target = behaviorData[levelIndex][stageIndex][13];
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(distance);
                        textBuffer.append("/");
                        textBuffer.append(target);
                        widgets[23].frames.getFrameBounds(21, 1, position, 0);
                        if ((dirtyFlags & 0x8000) != 0)
                        {
                            drawText(getText(22), 2, Layout.halfLayoutF + position[0], 50 + position[1], 20);
                        }
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutF + position[0] + position[2], 50 + position[1], 24);
                        widgets[29].draw(graphics, 0, Layout.halfLayoutG, 292);
                        widgets[29].draw(graphics, 5 + Node.indicatorFrame, Layout.halfLayoutG, 292);
                    }
                }
                else
                {
                    if ((dirtyFlags & 0x8000) != 0)
                    {
                        widgets[23].frames.getFrameBounds(22, 0, position, 0);
                        widgets[23].draw(graphics, 22, Layout.halfLayoutD, 50);
                        drawText(getText(46), 2, Layout.halfLayoutD + position[0], 50 + position[1], 17);
                    }
                    widgets[23].frames.getFrameBounds(22, 1, position, 0);
                    if ((dirtyFlags & 0x8000) != 0)
                    {
                        drawText(getText(131 + levelOffset), 2, Layout.halfLayoutD + position[0], 50 + position[1], 20);
                    }
                    if ((dirtyFlags & 0x200) != 0)
                    {
                        int savedPalette = fonts[2].getPalette();
                        // When the clock reaches 5 seconds (fixed point), the digits switch to
                        // palette 2. The saved palette is restored after drawing.
                        if (clockValue >= intToFixed(5))
                        {
                            fonts[2].setPalette(2);
                        }
                        int timerValue = clockValue;
                        int startX = Layout.halfLayoutD + position[0] + position[2];
                        int drawY = 50 + position[1] + 1;
                        // The clock is fixed point with GameConfig.shiftBits fraction bits.
                        // Multiplying by 100 before the shift keeps hundredths; minutes are
                        // expected under 100 for two digits.
                        int minute = (timerValue >> GameConfig.shiftBits) / 60;
                        int second = (timerValue >> GameConfig.shiftBits) % 60;
                        int hundredth = (timerValue * 100 >> GameConfig.shiftBits) % 100;
                        // The layout is 13px per digit and 5px per colon, six digits and two
                        // colons ending near startX; the start sits 88px to the left of startX.
                        int drawX = startX - 88;
                        fonts[2].frames.drawFrame(graphics, minute / 10, 10, 1, drawX, drawY, 20, false);
                        drawX += 13;
                        fonts[2].frames.drawFrame(graphics, minute % 10, 10, 1, drawX, drawY, 20, false);
                        drawX += 13;
                        drawText(":", 2, drawX, drawY, 20);
                        drawX += 5;
                        fonts[2].frames.drawFrame(graphics, second / 10, 10, 1, drawX, drawY, 20, false);
                        drawX += 13;
                        fonts[2].frames.drawFrame(graphics, second % 10, 10, 1, drawX, drawY, 20, false);
                        drawX += 13;
                        drawText(":", 2, drawX, drawY, 20);
                        drawX += 5;
                        fonts[2].frames.drawFrame(graphics, hundredth / 10, 10, 1, drawX, drawY, 20, false);
                        drawX += 13;
                        fonts[2].frames.drawFrame(graphics, hundredth % 10, 10, 1, drawX, drawY, 20, false);
                        fonts[2].setPalette(savedPalette);
                    }
                }
            }
            else
            {
                int labelFrame = 0;
                int labelText = 0;
                Sprite bar = altPanel;
                // The first cellKind entry picks the label and the rival bar sprite. Any other
                // value keeps altPanel with label frame and text 0.
                if (cellKind[levelIndex][stageIndex][0] == 2)
                {
                    labelFrame = 23;
                    labelText = 48;
                    bar = widgets[33];
                }
                else
                if (cellKind[levelIndex][stageIndex][0] == 9)
                {
                    labelFrame = 23;
                    labelText = 56;
                    bar = widgets[34];
                }
                else if (cellKind[levelIndex][stageIndex][0] == 4)
                {
                    labelFrame = 23;
                    labelText = 54;
                    bar = widgets[36];
                }
                int barHeight = widgets[32].getFrameHeight(0);
                widgets[32].draw(graphics, 0, 38, 120);
                // marker of the racer directly ahead of the player
                int rivalY;
                // With racers sorted by rank, racers.length - rank - 1 selects the racer ahead of
                // the player. Rank must be below racers.length or the index goes out of range.
                if (racers[racers.length - player.rank - 1].lap > currentTurn)
                {
                    rivalY = 120;
                }
                else if (racers[racers.length - player.rank - 1].lap > 0)
                {
                    rivalY = barHeight + 120 - (racers[racers.length - player.rank - 1].trackPosition + (racers[racers.length - player.rank - 1].lap - 1) * mapWidth) * barHeight / (mapWidth * currentTurn);
                }
                else
                {
                    rivalY = barHeight + 120;
                }
                bar.draw(graphics, 0, 38, rivalY);
                widgets[32].draw(graphics, 2, 38, rivalY);
                int playerY;
                if (player.lap > currentTurn)
                {
                    playerY = 120;
                }
                else
                if (player.lap > 0)
                {
                    playerY = barHeight + 120 - (player.trackPosition + (player.lap - 1) * mapWidth) * barHeight / (mapWidth *
                                                                                                      currentTurn);
                }
                else
                {
                    playerY = barHeight + 120;
                }
                widgets[32].draw(graphics, 1, 38, playerY);
                if ((dirtyFlags & 0x8000) != 0)
                {
                    widgets[23].frames.getFrameBounds(labelFrame, 0, position, 0);
                    widgets[23].draw(graphics, labelFrame, Layout.halfLayoutA, 65);
                    drawText(getText(labelText), 2, Layout.halfLayoutA + position[0], 65 + position[1], 17);
                }
            }
        }

        // The displayed lap is clamped to 1..currentTurn, so it never shows 0 before the start or
        // a lap past the finish.
        int displayLap = player.lap;
        if (displayLap == 0)
        {
            displayLap = 1;
        }
        else
        if (player.lap > currentTurn)
        {
            displayLap = currentTurn;
        }
        if (gameMode != 6 && gameMode != 7 && gameMode != 12 && gameMode != 8)
        {
            widgets[31].draw(graphics, 0, Layout.halfLayoutOffset, 1);
            int left = Layout.halfLayoutOffset - 1;
            int markerX = left + 29 - 2;
            // The secondary pass uses trackPosition-1, so it covers the segment just behind the
            // player within the same clip area.
            drawTrack(markerX, 30, trackMarksPrimary, player.trackPosition, left, 1, markerX + 59, 40, true, true);
            drawTrack(markerX, 30, trackMarksSecondary, player.trackPosition - 1, left, 1, markerX + 59, 40, true, false);
            int opCount;
            // drawOps is a zero-terminated list filled by drawTrack. At least one spare zero row
            // must exist after it, or this scan runs off the array.
            for (opCount = 0; drawOps[opCount][0] != 0; opCount++) {}
            // Op 3 appends the player icon last, so it draws above the other markers.
            drawOps[opCount][0] = 3;
            drawOps[opCount][1] = (short) markerX;
            drawOps[opCount][2] = 30;
            opCount++;
            for (int op = 0; op < opCount; op++)
            {
                switch (drawOps[op][0])
                {
                case 1:
                    {
                        short lineX = drawOps[op][1];
                        short lineY = drawOps[op][2];
                        graphics.setColor(0x1818B0);
                        graphics.drawLine(lineX - 1, lineY, lineX + 2, lineY);
                        graphics.drawLine(lineX - 1, lineY + 1, lineX + 2, lineY + 1);
                        break;
                    }

                case 2:
                    {
                        short iconX;
                        // Icons whose x is below 2 are skipped.
                        if ((iconX = drawOps[op][1]) >= 2)
                        {
                            short iconY = drawOps[op][2];
                            widgets[31].draw(graphics, 29, iconX, iconY);
                        }
                        break;
                    }

                case 3:
                    {
                        short iconX = drawOps[op][1];
                        short iconY = drawOps[op][2];
                        widgets[31].draw(graphics, 28, iconX, iconY);
                        break;
                    }

                default:
                    break;
                }
                // Each row is zeroed after use so the list is empty for the next frame's
                // terminator scan.
                drawOps[op][0] = 0;
                drawOps[op][1] = 0;
                drawOps[op][2] = 0;
            }

            // drawTrack may leave a clip set, so the full-screen clip is restored here.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The position digit is redrawn only when the rank changes.
        if (lastLevelShown != player.rank + 1)
        {
            dirtyFlags |= 2;
            lastLevelShown = player.rank + 1;
        }
        int racerCount = racers.length;
        if (gameMode == 0)
        {
            if ((dirtyFlags & 0x4000) != 0)
            {
                widgets[31].draw(graphics, 2, 3, 6);
                widgets[31].draw(graphics, 16, 53, 6);
                // Frame racerCount+3 shows the racer count digit. This relies on digit frames
                // starting at 3, the same base used by the clock digits.
                widgets[31].draw(graphics, racerCount + 3, 61, 6);
                dirtyFlags &= ~0x4000;
            }
            if ((dirtyFlags & 2) != 0)
            {
                widgets[31].draw(graphics, 17 + lastLevelShown, 37, 6);
                dirtyFlags &= ~2;
            }
        }
        if (gameMode != 6 && gameMode != 7 && gameMode != 12 && gameMode != 8 && gameMode != 1 &&
                gameMode != 2 && gameMode != 15 && gameMode != 13)
        {
            if ((dirtyFlags & 0x8000) != 0)
            {
                widgets[31].draw(graphics, 1, 383, 6);
                widgets[31].draw(graphics, 16, 428, 6);
                widgets[31].draw(graphics, 3 + currentTurn, 436, 6);
            }

            if ((dirtyFlags & 1) != 0)
            {
                widgets[31].draw(graphics, displayLap + 17, 417, 6);
                dirtyFlags &= ~1;
            }
        }
        if (gameMode != 6 && gameMode != 7 && gameMode != 12 && gameMode != 8 && gameMode != 1)
        {
            if ((dirtyFlags & 0x8000) != 0)
            {
                widgets[31].draw(graphics, 13, 3, 26);
            }

            if ((dirtyFlags & 0x200) != 0)
            {
                // Same fixed-point time split as the mode clock, here drawn with widgets[31]
                // digits at 9px spacing and frame 15 as the separator.
                int minutes = (elapsedTicks >> GameConfig.shiftBits) / 60;
                int seconds = (elapsedTicks >> GameConfig.shiftBits) % 60;
                int hundredths = (elapsedTicks * 100 >> GameConfig.shiftBits) % 100;
                widgets[31].draw(graphics, 3 + minutes / 10, 33, 26);
                widgets[31].draw(graphics, 3 + minutes % 10, 42, 26);
                widgets[31].draw(graphics, 15, 51, 26);
                widgets[31].draw(graphics, 3 + seconds / 10, 54, 26);
                widgets[31].draw(graphics, 3 + seconds % 10, 63, 26);
                widgets[31].draw(graphics, 15, 72, 26);
                widgets[31].draw(graphics, 3 + hundredths / 10, 75, 26);
                widgets[31].draw(graphics, 3 + hundredths % 10, 84, 26);
            }
        }
        if ((dirtyFlags & 0x20) != 0 && (redrawMask & 0x60) != 0)
        {
            int speedDisplay = 0;
            if (screenId != 60)
            {
                // fadeTimer counts down by frameStep and never goes below 0. While it is positive
                // it reduces the shown speed.
                if ((fadeTimer -= frameStep) < 0)
                {
                    fadeTimer = 0;
                }
                int speed = player.speed;
                if (speed == 0)
                {
                    speedDisplay = 0;
                }
                else
                {
                    // the flag selects which of the two speed unit factors is shown
                    if (max)
                    {
                        // 36/10 turns m/s into km/h, and 2237/1000 turns m/s into mph, both before
                        // the fixed-point shift.
                        speedDisplay = fixedToInt(speed * 36 / 10);
                    }
                    else
                    {
                        speedDisplay = fixedToInt(speed * 2237 / 1000);
                    }
                }
                if (frameStep != 0)
                {
                    // The reduction is speed*fadeTimer/frameStep/15. For example, with fadeTimer
                    // 30 and frameStep 2, 120 becomes 0 and lower values clamp to 0. Skipping this
                    // when frameStep is 0 avoids a division by zero.
                    speedDisplay -= (speedDisplay * fadeTimer / frameStep) / 15;
                    if (speedDisplay < 0)
                    {
                        speedDisplay = 0;
                    }
                }
            }
            widgets[28].draw(graphics, 10, 550, 300);
            if (frameCounter != 0)
            {
                widgets[28].draw(graphics, 18, 550, 300);
            }
            else
            {
                widgets[28].draw(graphics, 17, 550, 300);
            }
            // Three digits are drawn, each placed by the previous glyph width plus 1px, so speeds
            // of 1000 or more give a first-digit frame above 9.
            widgets[28].draw(graphics, speedDisplay / 100, 550 + 16, 300 + 52);
            int digitOffset = widgets[28].getFrameWidth(speedDisplay / 100) + 1;
            widgets[28].draw(graphics, speedDisplay % 100 / 10, 550 + 16 + digitOffset, 300 + 52);
            digitOffset += widgets[28].getFrameWidth(speedDisplay % 100 / 10) + 1;
            widgets[28].draw(graphics, speedDisplay % 10, 550 + 16 + digitOffset, 300 + 52);
            if ((dirtyFlags & 0x100) != 0)
            {
                // The gear frame is gear + 10, so gear 1 maps to frame 11. The gear must be at
                // least 1.
                widgets[28].draw(graphics, player.gear - 1 + 11, 550, 300);
                dirtyFlags &= ~0x100;
            }
            dirtyFlags &= ~0x20;
        }
        // The hint shows only on lap hitX. It plays up to track position hitY, starts its firing
        // animation exactly at hitY, then clears once finished.
        if (hitFlag && hitX == player.lap)
        {
            if (player.trackPosition < hitY)
            {
                if (hint != null)
                {
                    hint.update();
                    hint.draw(delta);
                }
            }
            else if (player.trackPosition == hitY && !isFiring)
            {
                if (hint != null)
                {
                    hint.setAnimation(hitIndex + 1, 1);
                    hint.setPosition(0, 45);
                    hint.update();
                    hint.draw(delta);
                    isFiring = true;
                }
            }
            else if (hint.isFinished())
            {
                hitFlag = false;
                hitX = 0;
                hitY = 0;
                hitIndex = 0;
                hint = null;
                isFiring = false;
                hintShown = false;
            }
            else if (hint != null)
            {
                hint.update();
                hint.draw(delta);
            }
        }
        // A changed heading forces the arrow to redraw even without the dirty bit.
        if (prevArrowTarget != arrowTarget)
        {
            dirtyFlags |= 0x400;
        }
        if ((dirtyFlags & 0x400) != 0)
        {
            // The arrow is a 17px needle from (580,340). Four offset lines give it a 2px
            // thickness.
            int tipX = fixedToInt(cosFixed(arrowTarget) * 17);
            tipX += 580;
            int tipY = fixedToInt(sinFixed(arrowTarget) * 17);
            tipY += 340;
            graphics.setColor(0xff0000);
            graphics.drawLine(580, 340, tipX, tipY);
            graphics.drawLine(580, 341, tipX, tipY);
            graphics.drawLine(581, 340, tipX, tipY);
            graphics.drawLine(581, 341, tipX, tipY);
            prevArrowTarget = arrowTarget;
            dirtyFlags &= ~0x400;
        }
        if ((dirtyFlags & 0x800) != 0)
        {
            int barY = screenHeight - 72;
            int pendingCharge = player.nitroCharge;
            Sprite bar = widgets[41];
            int backFrame = 16;
            int fillFrame = 10;
            int pendingFrame = 12;
            // When no charge is pending and the nitro layers reach the threshold, the bar switches
            // to the ready frames, which blink every few frames as frameCount % 10 crosses 5.
            if (pendingCharge <= 0 && layerCount >= Config.nitroThreshold)
            {
                backFrame = 17;
                if (frameCount % 10 > 5)
                {
                    backFrame++;
                    fillFrame++;
                    pendingFrame++;
                }
            }
            bar.draw(graphics, backFrame, 0, barY);
            if (layerCount != 0)
            {
                int frameX = bar.getFrameOffsetX(fillFrame, 0);
                int frameY = bar.getFrameOffsetY(fillFrame, 0);
                int frameWidth = bar.getFrameWidth(fillFrame);
                int frameHeight = bar.getFrameHeight(fillFrame);
                // The pending part extends the filled width by the charge scaled to threshold
                // units. Both fills are clipped from the right edge so the bar grows leftward.
                // Config.nitroMax must be non-zero.
                int fillWidth = frameWidth * (layerCount + (Config.nitroThreshold * pendingCharge / Metrics.chargeDivisor)) / Config.nitroMax;
                graphics.setClip((frameX + frameWidth) - fillWidth, barY + frameY, fillWidth, frameHeight);
                bar.draw(graphics, pendingFrame, 0, barY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The solid fill is drawn second so it covers the pending part over the committed
                // width.
                fillWidth = frameWidth * layerCount / Config.nitroMax;
                graphics.setClip((frameX + frameWidth) - fillWidth, barY + frameY, fillWidth, frameHeight);
                bar.draw(graphics, fillFrame, 0, barY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            dirtyFlags &= ~0x800;
        }
        if (lastIndex > 0 && lastX > 0)
        {
            fonts[2].setPalette(0);
            int messageIndex = lastIndex;
            int messageX = Layout.leftMargin;
            int messageY = Layout.topMargin;
            drawText(getText(messageIndex), 2, messageX, messageY, 17);
            // lastX works as a countdown for the message: it is reduced by frameStep each frame,
            // and the message hides once it reaches 0.
            lastX -= frameStep;
        }
        if (screenId != 75 && gameMode == 7)
        {
            widgets[27].draw(graphics, 0, 0, screenHeight);
        }
        if (screenId != 75)
        {
            // While a fade range is active, black bars close in from the top and bottom. Each
            // bar's size is proportional to how far the range has run, and reaches half the screen
            // at the end.
            if (0 > Config.fadeRange[1])
            {
                int barSize = Config.fadeRange[2] * screenHeight / ((Config.fadeRange[2] - Config.fadeRange[1]) << 1);
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, barSize);
                graphics.fillRect(0, 0, screenWidth, screenHeight / 2);
                graphics.setClip(0, screenHeight - barSize, screenWidth, barSize);
                graphics.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
            }
            else if (0 > Config.fadeRange[0])
            {
                int barSize = (0 - Config.fadeRange[0]) * screenHeight / ((Config.fadeRange[1] - Config.fadeRange[0]) << 1);
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, barSize);
                graphics.fillRect(0, 0, screenWidth, screenHeight / 2);
                graphics.setClip(0, screenHeight - barSize, screenWidth, barSize);
                graphics.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
            }
        }
        // The letterbox bands hide the top and bottom while the player is not rising too high
        // above the band.
        if (dirty2 && baseHeight > 0 &&
                (player.verticalState >= 0 || player.screenY - Layout.fifthWidth <= 180))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, Layout.fifthWidth);
            graphics.fillRect(0, Layout.widthRemainder, screenWidth, screenHeight);
            if (gameMode == 1)
            {
                widgets[23].draw(graphics, 25, 0, Layout.fifthWidth);
            }
        }
        // These bits are cleared at the end so later sections in this call could still see them,
        // although the next call sets all bits again anyway.
        dirtyFlags &= ~0x8000;
        dirtyFlags &= ~0x200;
    }

}
