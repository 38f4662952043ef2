public final class GameScreen extends GameBase {
    static byte[] rawData;
    static Sprite[] layers;
    static short[] valueTable;
    private static int lockState;
    private static int turnCounter;
    private static int phase;
    static boolean paused = false;
    private static int levelOffset;
    static boolean titleOn = false;
    static int arrowLeft;
    static int frameCounter;
    static boolean needsInit;
    static int frameStep;
    static int rowStep;
    private static int comboCounter;
    static boolean available;
    private static boolean inMenuMode;
    private static StringBuffer textBuffer;
    private static short[][] trackMarkers;
    private static int markerCount;
    private static int[][] mapBuffer;
    static int[] choiceTable;
    static Sprite[] widgets;
    static int[] resultTable;
    static short[][] titleBlocks;
    private static Sprite[] fonts;
    private static Sprite altPanel;
    private static Sprite focusSpriteB;
    static int currentLevel;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int leftLimit;
    private static int angleStep;
    static int trackTile;
    static int angleOffset;
    private static int cameraScroll;
    private static int baseHeight;
    static int baseX;
    static int baseY;
    static int mapWidth;
    static int[] angleDeltas;
    static int[] angleStarts;
    static byte[] tileFlags;
    static short[][] blockTables;
    static short[][] floorTable;
    static int curveBlend;
    static int gameMode;
    private static int arrowTarget;
    private static int prevArrowTarget;
    static int[] segmentAngles;
    static int[] segmentTiles;
    static int[] curveTable;
    static int[] waveTable;
    static int[] bonusTable;
    static int[] counts;
    static int[] segmentCos;
    static int[] segmentSin;
    private static int[] segmentScale;
    private static short[] layerSlotCounts;
    private static int[] segmentDepthScale;
    private static int[] drawX;
    private static int[] drawY;
    private static int[] drawWidth;
    static Node[] racers;
    static Node player;
    static int frameTick;
    static int screenWidth;
    private static boolean selectedOption;
    private static boolean finishing;
    private static int bonusCounter;
    private static int dropTimer;
    private static int dropCount;
    private static boolean canOpenMenu;
    private static boolean hintShown;
    private boolean needsRedraw = false;
    boolean hasTarget;
    boolean ready;
    private static int playerLevel;
    private static boolean waiting;
    private static int horizonY;
    private static int hintId;
    private static int hintIcon;
    static int menuType;
    private static boolean hasSaved;
    private static boolean rankingDone;
    private static boolean hasBonus;
    private static TouchController commandBar;

    /**
     * Draws the current message box while a clip is active: a blinking button in the full-screen
     * states, otherwise a wrapped panel sized to the text.
     */
    private static void drawSelection() {
        int[] temp = new int[4];
        if (finishing) {
            textWidth(GameBase.text(bonusCounter), 0);
            textHeight(GameBase.text(bonusCounter), 0);
            // State 60, or mode 19 before any turn, or mode 20 in phase 6, uses the centered
            // button form instead of the side panel.
            if (frameCounter == 60 || gameMode == 19 && turnCounter == 0 || gameMode == 20 && phase == 6) {
                int buttonWidth = widgets[48].getWidth(9);
                // Centers the button; for example, a 240 wide screen and an 80 wide button give
                // left = 80.
                int left = screenWidth - buttonWidth >> 1;
                // Flipping selectedOption on every call swaps frames 9 and 10 on alternate frames,
                // which makes the button blink.
                if (selectedOption) {
                    widgets[48].draw(graphics, 9, left, 100);
                    selectedOption = false;
                } else {
                    widgets[48].draw(graphics, 10, left, 100);
                    selectedOption = true;
                }

                widgets[48].layout.getBox(9, 0, temp, 0);
                fonts[0].setFrame(1);
                drawTextScaled(GameBase.text(bonusCounter), 0, left + temp[0] + (temp[2] >> 1), 100 + temp[1] + (temp[3] >> 1), temp[2], -1, 3, true);
            } else {


                int panelX = LayoutConstants.widgetWidth;

                focusSpriteB.layout.getBox(4, 0, temp, 0);
                int width = temp[2];
                short[] wrapData = fonts[0].layout.layoutText(text(bonusCounter), width);
                // The panel height is one line (line height plus ascent) times the wrapped line
                // count held in wrapData[0].
                int boxHeight = (fonts[0].layout.lineHeight() + fonts[0].layout.ascent()) * wrapData[0];
                // The 10 pixels of padding are split evenly above and below the text, because the
                // fill is centered on y = 100.
                int totalHeight = boxHeight + 10;


                focusSpriteB.layout.getBox(4, 1, temp, 0);
                graphics.setColor(16768256);
                // The fill is drawn before the panel sprite, so the sprite frame lies on top of
                // the colored box.
                graphics.fillRect(panelX + temp[0], 100 + temp[1] - totalHeight / 2, temp[2], totalHeight);


                // The frame offset by dropCount picks the icon variant that was stored with the
                // clip.
                focusSpriteB.draw(graphics, 0 + dropCount, panelX, 100);
                focusSpriteB.draw(graphics, 4, panelX, 100);
                fonts[0].setFrame(1);
                drawTextScaled(text(bonusCounter), 0, panelX + temp[0] + (temp[2] >> 1), 100 + temp[1], width, -1, 3, true);
            }
        }
    }

    /**
     * Picks a random variant of the clip. spawnTable rows hold pairs of (text id, icon offset), so
     * the variant count is half the row length.
     */
    public static void playRandomClip(int clip) {
        startClip(clip, GameBase.randomRange(0, GameTables.spawnTable[clip].length / 2), false);
    }

    /**
     * This path always starts the clip as forced, so it replaces any message that is already
     * showing.
     */
    private static void playClip(int clip, boolean force) {
        startClip(clip, GameBase.randomRange(0, GameTables.spawnTable[clip].length / 2), true);
    }


    private static void startClip(int clip, int variant, boolean force) {
        // In state 61 outside modes 19 and 20, the clip is dropped when the menu cannot open, when
        // a hint is showing, or, for unforced clips, on a random 4 of the 6 outcomes of
        // randomRange(0, 5).
        if (frameCounter == 61 && gameMode != 19 && gameMode != 20 && (GameBase.randomRange(0, 5) > 1 && !force || !canOpenMenu || hintShown)) {
            return;
        }
        // An unforced clip never interrupts a message that is already active.
        if (!finishing || force) {
            finishing = true;
            dropTimer = 0;
            // The variant index is doubled to reach its pair; for example, variant 2 reads entries
            // 4 and 5. levelOffset shifts the text id for each level.
            bonusCounter = GameTables.spawnTable[clip][variant << 1] + levelOffset;
            dropCount = GameTables.spawnTable[clip][(variant << 1) + 1];
            sendCommand(1, -1, 1, 100, 7);
        }
    }

    /**
     * Counts the visible time of the active message and closes it once it reaches
     * GameTables.maxTicks.
     */
    private static void updateMenuTimer() {
        int limit = 0;
        if (finishing) {
            dropTimer += frameStep;
            if (frameCounter == 60) {
                // A limit of -1 means state 60 messages never time out. They close only through
                // resetMenu.
                limit = -1;
            } else {
                limit = GameTables.maxTicks;
            }

            if (limit >= 0 && dropTimer >= limit) {
                dropTimer = 0;
                finishing = false;
            }
        }
    }

    private static void resetMenu() {
        dropTimer = 0;
        finishing = false;
    }


    /**
     * Renders the pause/confirm panel. It reruns the one-time setup whenever needsInit is set,
     * then draws the two choice buttons and handles toggling between them.
     */
    private void drawFrame() {
        if (needsInit) {


            // With a save present, the current combo count becomes the player level for the
            // ranking step.
            if (hasSaved) {
                playerLevel = comboCounter;
                rankingDone = false;
                hasBonus = true;
            }


            hasTarget = true;
            ready = true;
            needsInit = false;

            if (inMenuMode) {
                waiting = false;
            }

            // The background drawing is wrapped so that a failure there still lets the command bar
            // and soft keys be painted.
            try {
                if (gameMode == 20) {
                    drawBackground();
                } else if (gameMode == 19) {
                    startLevel();
                } else {
                    drawOverlay();
                    drawHud();
                }
            } catch (Exception e) {
                Exception caught = e;
                e.printStackTrace();
            }

            commandBar.paintBackground(graphics);
            drawSoftKeys((String) null, text(7));
        }

        fonts[2].setFrame(0);
        int[] box = new int[4];
        int spare = 0;
        widgets[23].draw(graphics, 17, 210, 70);
        widgets[23].layout.getBox(17, 0, box, 0);
        int panelFrame;
        if (available) {
            panelFrame = 32;
        } else {
            panelFrame = 33;
        }

        altPanel.draw(graphics, panelFrame, 210 + box[0], 70 + box[1]);
        widgets[23].layout.getBox(17, 1, box, 0);
        // The shared buffer is emptied before reuse, because it keeps its text across frames.
        if (textBuffer.length() > 0) {
            textBuffer.delete(0, textBuffer.length());
        }

        textBuffer.append(comboCounter);
        if (hintIcon >= 0) {
            // These modes put a space between the number and the suffix text.
            if (gameMode == 10 || gameMode == 1 || gameMode == 20) {
                textBuffer.append(" ");
            }

            textBuffer.append(text(hintIcon));
        }

        fonts[2].setFrame(0);
        if (hintId >= 0) {
            drawText(text(hintId), 2, 210 + box[0], 70 + box[1], 20);
        }

        // Modes 3 and 5 show two formatted values, the combo count and the current racer's choice
        // value, instead of the single combined string.
        if (gameMode != 3 && gameMode != 5) {
            if (gameMode == 10 || gameMode == 7 || gameMode == 1) {
                drawText(textBuffer.toString(), 2, 210 + box[0] + (box[2] * 3 >> 2), 70 + box[1] + (box[3] << 1), 24);
            } else {
                drawText(textBuffer.toString(), 2, 210 + box[0] + box[2], 70 + box[1], 24);
            }
        } else {
            drawText(formatValue(comboCounter), 2, 210 + box[0] + box[2], 70 + box[1], 24);
            widgets[23].layout.getBox(17, 2, box, 0);
            drawText(text(129 + levelOffset), 2, 210 + box[0], 70 + box[1], 20);
            drawText(formatValue(choiceTable[racers[0].typeIndex]), 2, 210 + box[0] + box[2], 70 + box[1], 24);
        }

        int DX;
        int DY;
        int x1;
        int y1;
        int x2;
        int y2;
        // The available and unavailable layouts each draw two buttons. The highlighted one is
        // chosen by ready or hasTarget, and frames 0 and 2 mark the selected and unselected
        // states.
        if (available) {
            DX = GameConfig.screenWidth;
            DY = GameConfig.screenHeight;
            x2 = 0;
            y2 = 0;
            widgets[23].layout.getBox(17, 5, box, 0);
            fonts[2].setFrame(ready ? 0 : 2);
            // Each button is placed 67 pixels left of its layout box. Its touch zone is 135 by 22
            // and starts 5 pixels above the text.
            x1 = 210 + box[0] - 67;
            y1 = 70 + box[1];
            Object unusedRef = null;
            String label;
            // In menu type 4 with no lock, only a single button is shown, with a different label,
            // and the choice is forced to not ready.
            if (menuType == 4 && lockState == 0) {
                label = GameBase.text(103);
            } else {
                label = GameBase.text(18);
            }

            showMessageEx(label, x1, y1, 210 + box[0], 70 + box[1] - 3, 17, 2, ready ? 0 : 2, !ready, !ready);
            if (menuType != 4 && lockState == 0) {
                widgets[23].layout.getBox(17, 4, box, 0);
                fonts[2].setFrame(ready ? 2 : 0);
                DX = 210 + box[0] - 67;
                DY = 70 + box[1];
                showMessageEx(text(17), DX, DY, 210 + box[0], 70 + box[1] - 3, 17, 2, ready ? 2 : 0, ready, ready);
            }

            // Zones are rebuilt every frame so that they follow the current button positions. The
            // second button's zone is added first.
            commandBar.clearZones();
            commandBar.addZone(DX, DY - 5, 135, 22);
            commandBar.addZone(x1, y1 - 5, 135, 22);
            if (menuType != 4 && lockState == 0) {
                // Either of keys 1 or 2 toggles between the two buttons, but not while the
                // menu-mode dialog is open.
                if (!inMenuMode && (GameBase.isKeyHeld(1) || GameBase.isKeyHeld(2))) {
                    ready = !ready;
                }
            } else {
                ready = false;
            }
        } else {
            x2 = 0;
            y2 = 0;
            x1 = 0;
            y1 = 0;
            widgets[23].layout.getBox(17, 5, box, 0);
            fonts[2].setFrame(hasTarget ? 0 : 2);
            int buttonX = 210 + box[0] - 67;
            int buttonY = 70 + box[1];
            showMessageEx(text(18), buttonX, buttonY, 210 + box[0], 70 + box[1] - 3, 17, 2, hasTarget ? 0 : 2, !hasTarget, !hasTarget);
            widgets[23].layout.getBox(17, 4, box, 0);
            fonts[2].setFrame(hasTarget ? 2 : 0);
            DX = 210 + box[0] - 67;
            DY = 70 + box[1];
            showMessageEx(text(16), DX, DY, 210 + box[0], 70 + box[1] - 3, 17, 2, hasTarget ? 2 : 0, hasTarget, hasTarget);
            commandBar.clearZones();
            commandBar.addZone(DX, DY - 5, 135, 22);
            commandBar.addZone(buttonX, buttonY - 5, 135, 22);
            if (!inMenuMode && (GameBase.isKeyHeld(1) || GameBase.isKeyHeld(2))) {
                hasTarget = !hasTarget;
            }
        }

        // The timer is updated before drawSelection so that a message which expires this frame is
        // no longer drawn.
        updateMenuTimer();
        drawSelection();
        updateHudPanels();
        if (inMenuMode) {
            // The first confirm press plays clip 42 and waits. A second press, or the end of the
            // clip, leaves menu mode and requests a fresh setup.
            if (!waiting && (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18))) {
                playClip(42, true);
                waiting = !waiting;
                GameBase.clearKeys();
            } else if (waiting && (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18) || !finishing)) {
                resetMenu();
                waiting = !waiting;
                inMenuMode = false;
                needsInit = true;
                GameBase.clearKeys();
            }
        }

        if (!inMenuMode && (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18))) {
            needsRedraw = true;
        }

    }


    /**
     * Traces the track ahead as a line minimap, starting from (px, py). It records screen
     * positions for lap and racer markers in trackMarkers and recurses once into each branch.
     * Branches are followed only at the top level, because startTurn is passed as false.
     */
    private static void drawPath(int px, int py, int heading, int startTile, int leftArrowTile, int leftArrowEffectTile, int rightArrowTile, int rightArrowEffectTile, boolean startTurn, boolean turnLeftFirst) {

        int move = 0;
        int effectIndex = 0;
        int slotIndex = 0;
        int tail = 0;
        boolean isFirstStep = true;
        int firstDy = 0;

        // skip to the first free marker slot
        while (trackMarkers[effectIndex][0] != 0) {
            ++effectIndex;
        }

        graphics.setColor(15329769);

        // Each pass advances two tiles and draws one 4 unit segment, until the segment end leaves
        // the circle of radius 20 around (screen center, 22).
        while (isFirstStep) {
            int curvepos = 0;
            int tilepos = 0;

            // Walks tiles until carWorld says two tiles have been covered. Along the way it
            // accumulates their heading change and tags finish-line and racer tiles.
            while (carWorld(tilepos) < 2) {
                int drawTile;
                // Java's % can give a negative result for negative indices, so mapWidth is added
                // to wrap back into [0, mapWidth).
                if ((drawTile = (startTile + move + tilepos) % mapWidth) < 0) {
                    drawTile += mapWidth;
                }

                if (drawTile == 0) {
                    trackMarkers[effectIndex + slotIndex][0] = 1;
                    ++slotIndex;
                }

                for (int racer = 0; racer < racers.length; ++racer) {
                    // Only these racer kinds get a marker, and at most one racer is marked per
                    // pass, through curvepos.
                    if (racers[racer].position == drawTile
                            && (racers[racer].kind == 1 || racers[racer].kind == 5
                            || racers[racer].kind == 6 || racers[racer].kind == 9
                            || racers[racer].kind == 13 || racers[racer].kind == 14
                            || racers[racer].kind == 15 || racers[racer].kind == 16
                            || racers[racer].kind == 10 || racers[racer].kind == 11
                            || racers[racer].kind == 12) && curvepos == 0) {
                        curvepos = 1;
                        if (turnLeftFirst) {
                            int delta;
                            if ((delta = racers[racer].position - player.position
                                    + (racers[racer].subPos + 1024 - player.subPos) / 1024) >= move + 2) {
                                trackMarkers[effectIndex + slotIndex][1] = 1;
                                trackMarkers[effectIndex + slotIndex][2] = (short) delta;
                            }
                        } else {
                            int delta;
                            if ((delta = player.position - racers[racer].position
                                    + (-racers[racer].subPos + 1024 + player.subPos) / 1024) >= -move + 2) {
                                trackMarkers[effectIndex + slotIndex][1] = -1;
                                trackMarkers[effectIndex + slotIndex][2] = (short) delta;
                            }
                        }

                        trackMarkers[effectIndex + slotIndex][0] = 2;
                        ++slotIndex;
                    }
                }

                if (turnLeftFirst) {
                    heading += angleDeltas[drawTile];
                    ++tilepos;
                } else {
                    heading -= angleDeltas[drawTile];
                    --tilepos;
                }


                for (int branch = 0; branch < markerCount; ++branch) {
                    if (mapBuffer[branch][0] == drawTile && startTurn) {
                        // A branch splits half a span to each side. Even and odd branch entries
                        // mirror which side takes the forward walk.
                        int subFlag = turnLeftFirst ? -halfSpan : halfSpan;
                        if (branch % 2 == 0) {
                            drawPath(px, py, heading + subFlag, mapBuffer[branch][1], leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, true);
                            drawPath(px, py, heading - subFlag, mapBuffer[branch][1] - 1, leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, false);
                        } else {
                            drawPath(px, py, heading - subFlag, mapBuffer[branch][1], leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, true);
                            drawPath(px, py, heading + subFlag, mapBuffer[branch][1] - 1, leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, false);
                        }
                    }
                }
            }

            int x2 = px + toPixels(4 * cosFixed(heading));
            int y2 = py - toPixels(4 * sinFixed(heading));
            // This is a squared-distance test: 399 is just under 20 squared, so segments that
            // reach radius 20 are not drawn.
            if (Math.abs(x2 - GameConfig.screenWidth / 2) * Math.abs(x2 - GameConfig.screenWidth / 2)
                    + Math.abs(y2 - 22) * Math.abs(y2 - 22) > 399) {
                isFirstStep = false;
                for (; slotIndex > 0; slotIndex--) {
                    trackMarkers[effectIndex][0] = 0;
                }
                continue;
            }

            // Four offset lines give the path a thickness of about three pixels.
            graphics.drawLine(px, py - 1, x2, y2 - 1);
            graphics.drawLine(px, py, x2, y2);
            graphics.drawLine(px, py + 1, x2, y2 + 1);
            graphics.drawLine(px + 1, py, x2 + 1, y2);

            // A racer marker whose tile distance matches this pass's move has its screen position
            // written over the stored direction and distance.
            for (int marker = 0; marker < trackMarkers.length; ++marker) {
                if (trackMarkers[marker][0] == 2) {
                    if (trackMarkers[marker][1] == 1 && turnLeftFirst) {
                        if (move == trackMarkers[marker][2]) {
                            trackMarkers[marker][1] = (short) x2;
                            trackMarkers[marker][2] = (short) y2;
                        }
                    } else if (trackMarkers[marker][1] == -1 && !turnLeftFirst && move == -trackMarkers[marker][2]) {
                        trackMarkers[marker][1] = (short) x2;
                        trackMarkers[marker][2] = (short) y2;
                    }
                } else if (trackMarkers[marker][0] == 1 && player.position == 0) {
                    trackMarkers[marker][1] = (short) x2;
                    // At player position 0 the finish marker sits at y = 30. The division term is
                    // zero there.
                    trackMarkers[marker][2] = (short) (30 + 4 * player.position / 1024);
                }
            }

            // place the markers collected during this step at the segment end
            for (; slotIndex > 0; slotIndex--) {
                if (trackMarkers[effectIndex][1] != 1 && trackMarkers[effectIndex][1] != -1) {
                    trackMarkers[effectIndex][1] = (short) x2;
                    if (trackMarkers[effectIndex][0] == 1 && player.position == 0) {
                        trackMarkers[effectIndex][2] = (short) (30 + 4 * player.position / 1024);
                    } else {
                        trackMarkers[effectIndex][2] = (short) y2;
                    }
                }
                effectIndex++;
            }

            px = x2;
            py = y2;
            // move counts tiles walked, in steps of 2, and is signed by the walk direction. The
            // racer marker matching compares against it.
            if (turnLeftFirst) {
                move += 2;
                continue;
            }
            move -= 2;
        }

    }


    /**
     * Moves the arrow target down through the scroll range in proportion to progress within the
     * current segment, then eases toward it from the previous value at a rate of step * 5.
     */
    private static void updateScroll(int step) {
        arrowTarget = LayoutConstants.scaledHeight;

        int segment;
        // Segment 0 is treated as segment 1 so that breakpoints[segment - 1] stays in range.
        if ((segment = player.segment) < 1) {
            segment = 1;
        }

        int segStart = player.breakpoints[segment - 1];
        int segEnd = player.breakpoints[segment];
        int offset;
        // The interpolated offset is clamped to [0, scrollLimit - scaledHeight]. For example,
        // halfway through a segment with a range of 100 gives 50.
        if ((offset = (player.progress - segStart) * (LayoutConstants.scrollLimit - LayoutConstants.scaledHeight) / (segEnd - segStart)) > LayoutConstants.scrollLimit - LayoutConstants.scaledHeight) {
            offset = LayoutConstants.scrollLimit - LayoutConstants.scaledHeight;
        } else if (offset < 0) {
            offset = 0;
        }

        arrowTarget += offset;
        arrowTarget = clampLerp(prevArrowTarget, arrowTarget, step * 5);
        // From state 3 on, the arrow bobs through 0 to 127 in steps of 32. Near the end of a
        // segment (the last 6% of its span) it bobs more gently, through 0 to 63 in steps of 8.
        if (player.state >= 3) {
            arrowTarget += (frameTick << 5) % 128;
        } else if (player.progress >= segEnd - (player.segment == 0 ? GameBase.baseOffset
                : (player.breakpoints[player.segment] - (player.segment == 1 ? player.breakpoints[player.segment - 1] : player.breakpoints[player.segment - 1] - (player.breakpoints[player.segment - 1] - player.breakpoints[player.segment - 2]) >> 1))
                * 6 / 100)) {
            arrowTarget += (frameTick << 3) % 64;
        }

    }

    /**
     * Projects the next 7 track segments from the camera into screen space, filling the
     * per-segment tables. Entry 7 receives the far end of the last segment.
     */
    static void buildTrack() {
        int unusedX = 0;
        int unusedY = 0;
        int nextWidth = 0;
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int tile = trackTile;
        int angle = leftLimit;
        int pitch = angleStarts[tile] - angleStep;
        int posX = -cameraScroll;
        int posZ = -angleOffset;
        int horizon = -horizonY;
        // Camera lift follows the slope under the player in proportion to subPos. One extra full
        // tile of rise is added when the player is not on the starting tile.
        int lift = toPixels(player.subPos * sinFixed(angleStarts[player.position] - angleStep));
        if (player.position != trackTile) {
            lift += toPixels(sinFixed(pitch) << 10);
        }

        if (gameMode == 1 && !player.isAirborne()) {
            int laneOffset = player.laneOffset;
        }

        int posY = horizon - (lift + baseHeight);
        int cosPitch = 0;

        int segment;
        for (segment = 0; segment < 7; segment++) {
            int width;
            if (nextWidth != 0) {
                width = nextWidth;
            } else {
                width = scrollValue(tile);
            }

            int nextTile;
            if ((nextTile = tile + 1) >= mapWidth) {
                nextTile = 0;
            }

            nextWidth = scrollValue(nextTile);
            // Widths are stored as half-widths, so the full span is doubled.
            int startWidth = width << 1;
            layerSlotCounts[segment] = 0;
            int dirX = -sinFixed(angle);
            segmentAngles[segment] = angle;
            cosPitch = cosFixed(pitch);
            int sinPitch = sinFixed(pitch);
            segmentTiles[segment] = tile;
            curveTable[segment] = posX;
            waveTable[segment] = posZ;
            bonusTable[segment] = posY;
            counts[segment] = dirX;
            segmentCos[segment] = cosPitch;
            segmentSin[segment] = sinPitch;
            int startX = posX - width;
            int startZ = posZ;
            int startY = posY;
            posX += scaleFixed(dirX, GameConfig.fixedShift, 10);
            posZ += scaleFixed(cosPitch, GameConfig.fixedShift, 10);
            posY += scaleFixed(sinPitch, GameConfig.fixedShift, 10);
            endX = posX - nextWidth;
            endZ = posZ;
            endY = posY;
            drawWidth[segment] = 0;
            segmentScale[segment] = 0;
            // Only segments whose far end is at least at depth 200 are drawn.
            if (endZ >= 200) {
                // clip the segment start to the near plane
                if (startZ < 200) {
                    // A start point behind the near plane is moved along the segment to z = 200,
                    // interpolating x, y and width. For example, startZ 100 with endZ 300 takes
                    // the midpoint.
                    startX = (endX - startX) * (200 - startZ) / (endZ - startZ) + startX;
                    startY = (endY - startY) * (200 - startZ) / (endZ - startZ) + startY;
                    startWidth = ((nextWidth << 1) - startWidth) * (200 - startZ) / (endZ - startZ) + startWidth;
                    startZ = 200;
                }

                int scale = scaleFactor(currentLevel) / startZ;
                int screenY = baseY - toPixels(startY * scale);
                int screenX = GameTables.screenWidthRef + toPixels(startX * scale);
                int spriteWidth;
                // Projected widths are clamped to [22, 2400]. Clamping keeps the strip centered,
                // and the wide case is also offset by the camera scroll.
                if ((spriteWidth = toPixels(startWidth * scale)) < 22) {
                    screenX += spriteWidth - 22 >> 1;
                    spriteWidth = 22;
                } else if (spriteWidth > 2400) {
                    int excess = spriteWidth - 2400;
                    screenX += (excess >> 1) + excess * cameraScroll / startWidth;
                    spriteWidth = 2400;
                }

                drawX[segment] = screenX;
                drawY[segment] = screenY;
                drawWidth[segment] = spriteWidth;
            }

            // The depth scale uses the segment's start depth. Zero is replaced by 1 to avoid
            // dividing by zero, and the stored scale clamps depth to at least 100.
            if (endZ >= 100) {
                int depth;
                if ((depth = posZ - scaleFixed(cosPitch, GameConfig.fixedShift, 10)) == 0) {
                    depth = 1;
                }

                segmentDepthScale[segment] = Math.abs(scaleFactor(currentLevel) / depth);
                if (depth < 100) {
                    depth = 100;
                }

                int depthScale = scaleFactor(currentLevel) / depth;
                segmentScale[segment] = depthScale;
            }

            tile = nextTile;
            angle += angleDeltas[tile];
            pitch = angleStarts[tile] - angleStep;
        }

        // The slot after the last segment is cleared first, so it stays empty unless the far end
        // is visible and the track faces forward.
        drawWidth[segment] = 0;
        segmentScale[segment] = 0;
        if (endZ >= 100 && cosPitch > 0) {
            int scale = scaleFactor(currentLevel) / endZ;
            int screenY = baseY - toPixels(endY * scale);
            int screenX = GameTables.screenWidthRef + toPixels(endX * scale);
            int spriteWidth = toPixels(nextWidth * scale << 1);
            curveTable[segment] = posX;
            waveTable[segment] = posZ;
            bonusTable[segment] = posY;
            if (spriteWidth < 22) {
                screenX += spriteWidth - 22 >> 1;
                spriteWidth = 22;
            }

            drawX[segment] = screenX;
            drawY[segment] = screenY;
            drawWidth[segment] = spriteWidth;
            segmentScale[segment] = scale;
        }

    }
}
