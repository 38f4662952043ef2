public final class GameScreen extends GameBase {

    // ---- Track mesh data ----
    private static int indexBase;
    private static short[][] shortGridA;
    static short[][] altFrames;
    static byte[] byteTable;
    static Sprite[] layers;
    static byte[] byteTable1;
    static short[][] meshIndices;
    private static short[] segmentBoundsMin;
    private static byte[] segmentFlagBits;
    static byte[] byteTable2;
    static byte[] symbolValues;

    // ---- Triangle projection scratch ----
    private static int[] animFrames = new int[12];
    private static int[] animTimers = new int[12];
    private static int[] animStates = new int[12];
    private static int deltaX1;
    private static int deltaX2;
    private static int deltaY1;
    private static int deltaY2;
    private static int deltaZ1;
    private static int deltaZ2;
    private static int remainder;
    private static int barColor;
    private static int fadeAmount;
    private static int screenX1;
    private static int screenX2;
    private static int screenX3;
    private static int screenY1;
    private static int screenY2;
    private static int screenY3;

    // ---- Progress flags ----
    private static int flagBits;
    private static int[] savedValues;
    private static boolean cellsDirty = false;
    private static boolean flagsDirty = false;
    private static boolean unlocksDirty = false;
    private static int lastBit = 0;

    // ---- Combo scoring ----
    private static int comboValue;
    private static int pendingIndex;
    private static String comboText;
    private static int comboCount;
    private static int pendingB;
    private static String comboLabel;

    private static byte flagBits2;
    private static boolean dirtyFlag;
    private static int trackIndex;
    private static int iconIndex;
    static int[] choiceTable;
    static boolean[] visited;
    static int layerCount;
    static int counterIndex;
    static byte[] symbolValues2;
    static int elapsedTicks;
    private static int[] bestTimes2;
    static boolean available;
    static boolean active;
    static int counterValue;
    static boolean paused;
    static int[] barColors;
    static int fixedShift;
    static Sprite[] widgets;
    static int currentLevel;
    static int baseY;

    // ---- Current course ----
    static int levelIndex;
    private static int bandShade;
    private static int fogFar;
    static int stageIndex;
    static short[][][] behaviorData;
    static int[][][] cellKind;
    static int[][] bestTimes;
    private static int carLayerIndex;

    // ---- Entities ----
    static Node[] racers;
    static Node player;

    private static boolean[] pendingPanels;
    private static boolean canOpenMenu;
    private static TouchController commandBar;


    /**
     * Flags every panel the current stage needs. Panel 32 is shared by several behaviour kinds,
     * and each entry's panel comes from the odd element of its cellKind pair.
     */
    private static void markVisibleObjects() {
        pendingPanels[38] = true;
        int trackPanel = Config.trackProps[trackIndex][1];
        pendingPanels[trackPanel] = true;
        pendingPanels[0] = true;
        pendingPanels[45] = true;
        pendingPanels[44] = true;
        for (int entry = 0; entry < bestTimes[levelIndex][stageIndex]; entry++) {
            int panel = cellKind[levelIndex][stageIndex][(entry << 1) + 1];
            pendingPanels[panel] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 7) {
            pendingPanels[4] = true;
            pendingPanels[27] = true;
            pendingPanels[33] = true;
        }
        pendingPanels[28] = true;
        pendingPanels[37] = true;
        if (behaviorData[levelIndex][stageIndex][0] == 4 || behaviorData[levelIndex][stageIndex][0] == 9) {
            pendingPanels[29] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 5 || behaviorData[levelIndex][stageIndex][0] == 3) {
            pendingPanels[35] = true;
            pendingPanels[32] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 13) {
            pendingPanels[36] = true;
            pendingPanels[32] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 15) {
            pendingPanels[34] = true;
            pendingPanels[32] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 2) {
            pendingPanels[33] = true;
            pendingPanels[32] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 10) {
            pendingPanels[32] = true;
        }
        if (behaviorData[levelIndex][stageIndex][0] == 0 || behaviorData[levelIndex][stageIndex][0] == 1 || behaviorData[levelIndex][stageIndex][0] == 2 || behaviorData[levelIndex][stageIndex][0] == 3 || behaviorData[levelIndex][stageIndex][0] == 4 || behaviorData[levelIndex][stageIndex][0] == 8 || behaviorData[levelIndex][stageIndex][0] == 12 || behaviorData[levelIndex][stageIndex][0] == 5 || behaviorData[levelIndex][stageIndex][0] == 9 || behaviorData[levelIndex][stageIndex][0] == 15 || behaviorData[levelIndex][stageIndex][0] == 13 || behaviorData[levelIndex][stageIndex][0] == 10) {
            pendingPanels[31] = true;
        }
        pendingPanels[43] = true;
        pendingPanels[41] = true;
    }

    /**
     * cellKind stores pairs, kind at 2n and widget index at 2n+1. For kinds with no case, index
     * keeps the previous entry's value, so that widget is loaded again. Load failures are ignored
     * so one bad widget does not stop the rest.
     */
    private static void updatePanels() {
        int index = 0;
        for (int step = 0; step < bestTimes[levelIndex][stageIndex]; step++) {
            switch (cellKind[levelIndex][stageIndex][step << 1]) {
                case 2:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    if (behaviorData[levelIndex][stageIndex][0] == 7) {
                        widgets[index].clear();
                        widgets[index].anim.rewind();
                    } else {
                        cacheSpriteDefault(92, index, 2);
                        cacheSpriteDefault(93, index, 3);
                        cacheSpriteDefault(90, index, 0);
                        cacheSpriteDefault(91, index, 1);
                    }
                    if (behaviorData[levelIndex][stageIndex][0] == 7) {
                        widgets[4].setBounds(0, 0, -1, -1);
                        widgets[4].anim.rewind();
                        break;
                    }
                    break;
                case 4:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    cacheSpriteDefault(92, index, 0);
                    cacheSpriteDefault(93, index, 0);
                    break;
                case 5:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    cacheSpriteDefault(73, index, 4);
                    cacheSpriteDefault(74, index, 1);
                    break;
                case 6:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    cacheSpriteDefault(75, index, 4);
                    cacheSpriteDefault(76, index, 1);
                    break;
                case 7:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    cacheSpriteDefault(77, index, 4);
                    cacheSpriteDefault(78, index, 1);
                    break;
                case 9:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setState(0);
                    cacheSpriteDefault(79, index, 4);
                    cacheSpriteDefault(80, index, 1);
                    break;
                default:
                    break;
            }
            try {
                widgets[index].load();
            } catch (Exception e) {
            }
        }
        cacheSpriteDefault(69, 0, 4);
        cacheSpriteDefault(70, 0, 1);
        widgets[carLayerIndex].load();
    }

    /**
     * Requires allocNodes first: the last slot reuses its existing node instead of creating a new
     * one. The entry kind is read from the even element of each cellKind pair.
     */
    private static void buildNodes() {
        GameBase.openResource("/2");
        int count = racers.length;
        int last = count - 1;
        for (int slot = 0; slot < count; slot++) {
            if (slot < last) {
                switch (cellKind[levelIndex][stageIndex][slot << 1]) {
                    case 1:
                        racers[slot] = new Node(5);
                        break;
                    case 2:
                        racers[slot] = new Node(6);
                        break;
                    case 4:
                        racers[slot] = new Node(8);
                        break;
                    case 5:
                        racers[slot] = new Node(9);
                        break;
                    case 6:
                        racers[slot] = new Node(10);
                        break;
                    case 7:
                        racers[slot] = new Node(11);
                        break;
                    case 8:
                        racers[slot] = new Node(12);
                        break;
                    case 9:
                        racers[slot] = new Node(13);
                        break;
                    case 10:
                        racers[slot] = new Node(14);
                        break;
                    case 11:
                        racers[slot] = new Node(15);
                        break;
                    case 12:
                        racers[slot] = new Node(16);
                        break;
                    default:
                        racers[slot] = new Node();
                        break;
                }
                racers[slot].init(slot);
            } else {
                // The last slot is the player's car
                racers[slot].state = 0;
                loadCarData(Config.trackProps[trackIndex][2], racers[slot]);
                player = racers[slot];
            }
            racers[slot].slot = slot;
            int position = Layout.startPositions[slot];
            // When indexBase is 0, every start position is shifted by one.
            if (indexBase == 0) {
                position++;
            }
            racers[slot].startPosition = position;
        }
    }

    /**
     * One node per stage entry plus one for the player. Stages with no entries still get the
     * player's node.
     */
    private static void allocNodes() {
        int count = 1;
        if (bestTimes[levelIndex][stageIndex] != 0) {
            count = bestTimes[levelIndex][stageIndex] + 1;
        }
        racers = new Node[count];
        for (int slot = 0; slot < count; slot++) {
            racers[slot] = new Node();
        }
    }

    /**
     * Primary mappings are cached at 253 + entry. The alternative mappings follow all of the
     * primary ones, at 253 + length + entry. Resources are released only after every widget has
     * been set up.
     */
    private static void applyMappings() {
        short altLayer = -1;
        short altFrame = -1;
        int column = 0;
        if (shortGridA == null) {
            return;
        }
        for (int entry = 0; entry < shortGridA.length; entry++) {
            if (shortGridA[entry] != null) {
                short layer = shortGridA[entry][column];
                short frame = shortGridA[entry][1];
                if (altFrames[entry] != null) {
                    altLayer = altFrames[entry][column];
                    altFrame = altFrames[entry][1];
                }
                if (widgets[layer] == null) {
                    setLayer(layer, true);
                }
                if (altLayer >= 0) {
                    if (widgets[altLayer] == null) {
                        setLayer(altLayer, false);
                    }
                    int d = widgets[altLayer].frameIndex(altFrame, column);
                    cacheSpriteDefault(253 + shortGridA.length + entry, altLayer, d);
                }
                cacheSpriteDefault(entry + 253, layer, widgets[layer].frameIndex(frame, column));
            }
        }
        GameBase.releaseResources();
    }

    /**
     * range holds [minKey, minValue, maxKey, maxValue]. A smaller key replaces the minimum and a
     * larger key replaces the maximum. When both ends share the same key, an equal key with a
     * larger value replaces the maximum's value.
     */
    private static final void updateMinMax(short[] range, int key, int value) {
        if (range[0] > key) {
            range[0] = (short) key;
            range[1] = (short) value;
        } else if (range[2] < key) {
            range[2] = (short) key;
            range[3] = (short) value;
        } else if (range[0] == range[2] && range[2] == key && range[3] < value) {
            range[2] = (short) key;
            range[3] = (short) value;
        }
    }

    /**
     * Bit n lives in byte n / 8 at position n % 8. For example, bit 11 is byte 1, mask 8.
     */
    private static final boolean isVisibleBit(int bit) {
        if ((segmentFlagBits[bit >> 3] & (1 << (bit & 7))) != 0) {
            return true;
        }
        return false;
    }

    static final boolean hasMesh(int vertex) {
        return meshIndices[byteTable2[vertex]] != null;
    }

    /**
     * segmentBoundsMin has four shorts per entry, selected by byteTable2. X adds 32 units for each
     * step of symbolValues.
     */
    static final int getVertexX(int vertex) {
        int base = byteTable2[vertex] << 2;
        return segmentBoundsMin[base] + (symbolValues[vertex] << 5);
    }

    static final int getVertexY(int vertex) {
        return segmentBoundsMin[(byteTable2[vertex] << 2) + 3];
    }

    static final int getVertexZ(int vertex) {
        return segmentBoundsMin[(byteTable2[vertex] << 2) + 2];
    }

    /**
     * Draws one triangle given as nine coordinates (x, depth y, height z per vertex) plus a colour
     * at index 9. With clip set, vertices nearer than depth 100 are moved onto the depth-100 plane
     * so the perspective divide below never sees a depth under 100.
     */
    private static void projectTriangle(int[] vertices, boolean clip) {
        int x1 = vertices[0];
        int x2 = vertices[3];
        int x3 = vertices[6];
        int y1 = vertices[1];
        int y2 = vertices[4];
        int y3 = vertices[7];
        int z1 = vertices[2];
        int z2 = vertices[5];
        int z3 = vertices[8];
        if (clip) {
            // Clip against the near plane at depth 100
            int near1 = y1 < 100 ? 1 : 0;
            int near2 = y2 < 100 ? 1 : 0;
            int near3 = y3 < 100 ? 1 : 0;
            // Two vertices are near, so both slide along their edges toward the far vertex until
            // depth is 100. The divisors are differences between near and far depths, so they are
            // never zero. Quotients are fixed point with Fonts.fontSize fraction bits.
            if (near1 != 0 && near2 != 0) {
                deltaX1 = x1 - x3;
                deltaX2 = x2 - x3;
                deltaY1 = y1 - y3;
                deltaY2 = y2 - y3;
                deltaZ1 = z1 - z3;
                deltaZ2 = z2 - z3;
                remainder = 100 - y3;
                x1 = x3 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                x2 = x3 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                z1 = z3 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                z2 = z3 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                y1 = 100;
                y2 = 100;
            } else if (near2 != 0 && near3 != 0) {
                deltaX1 = x2 - x1;
                deltaX2 = x3 - x1;
                deltaY1 = y2 - y1;
                deltaY2 = y3 - y1;
                deltaZ1 = z2 - z1;
                deltaZ2 = z3 - z1;
                remainder = 100 - y1;
                x2 = x1 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                x3 = x1 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                z2 = z1 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                z3 = z1 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                y2 = 100;
                y3 = 100;
            } else if (near1 != 0 && near3 != 0) {
                deltaX1 = x1 - x2;
                deltaX2 = x3 - x2;
                deltaY1 = y1 - y2;
                deltaY2 = y3 - y2;
                deltaZ1 = z1 - z2;
                deltaZ2 = z3 - z2;
                remainder = 100 - y2;
                x1 = x2 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                x3 = x2 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                z1 = z2 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                z3 = z2 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                y1 = 100;
                y3 = 100;
            } else if (near1 != 0) {
                deltaX1 = x2 - x1;
                deltaX2 = x3 - x1;
                deltaY1 = y2 - y1;
                deltaY2 = y3 - y1;
                deltaZ1 = z2 - z1;
                deltaZ2 = z3 - z1;
                remainder = 100 - y1;
                animFrames[0] = x1 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[3] = x1 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[6] = x3;
                animFrames[2] = z1 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[5] = z1 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[8] = z3;
                animFrames[1] = 100;
                animFrames[4] = 100;
                animFrames[7] = y3;
                animFrames[9] = vertices[9];
                x1 = animFrames[0];
                y1 = animFrames[1];
                z1 = animFrames[2];
                // The recursive call overwrites animStates, so it must finish before the
                // projection caching below reads them.
                projectTriangle(animFrames, false);
            } else if (near2 != 0) {
                deltaX1 = x1 - x2;
                deltaX2 = x3 - x2;
                deltaY1 = y1 - y2;
                deltaY2 = y3 - y2;
                deltaZ1 = z1 - z2;
                deltaZ2 = z3 - z2;
                remainder = 100 - y2;
                animFrames[0] = x2 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[3] = x2 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[6] = x3;
                animFrames[2] = z2 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[5] = z2 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[8] = z3;
                animFrames[1] = 100;
                animFrames[4] = 100;
                animFrames[7] = y3;
                animFrames[9] = vertices[9];
                x2 = animFrames[0];
                y2 = animFrames[1];
                z2 = animFrames[2];
                projectTriangle(animFrames, false);
            } else if (near3 != 0) {
                deltaX1 = x1 - x3;
                deltaX2 = x2 - x3;
                deltaY1 = y1 - y3;
                deltaY2 = y2 - y3;
                deltaZ1 = z1 - z3;
                deltaZ2 = z2 - z3;
                remainder = 100 - y3;
                animFrames[0] = x3 + (((deltaX1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[3] = x3 + (((deltaX2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[6] = x2;
                animFrames[2] = z3 + (((deltaZ1 << Fonts.fontSize) / deltaY1) * remainder >> Fonts.fontSize);
                animFrames[5] = z3 + (((deltaZ2 << Fonts.fontSize) / deltaY2) * remainder >> Fonts.fontSize);
                animFrames[8] = z2;
                animFrames[1] = 100;
                animFrames[4] = 100;
                animFrames[7] = y2;
                animFrames[9] = vertices[9];
                x3 = animFrames[0];
                y3 = animFrames[1];
                z3 = animFrames[2];
                projectTriangle(animFrames, false);
            }
        }
        // Fade the colour towards the band shade with distance
        if (animTimers[11] != animStates[11]) {
            if (animTimers[11] > fogFar) {
                fadeAmount = ((animTimers[11] - fogFar) << 8) / (7168 - fogFar);
            } else {
                fadeAmount = 0;
            }
            animStates[11] = animTimers[11];
        }
        // The colour is set again when it changed, or while any fade applies, because the blended
        // result depends on the fade as well as the colour.
        if (animTimers[9] != animStates[9] || fadeAmount != 0) {
            barColor = animTimers[9];
            if (fadeAmount != 0) {
                barColor = blendColor(bandShade, barColor, fadeAmount);
            }
            GameBase.graphics.setColor(barColor);
        }
        // Only re-project coordinates that changed since the last triangle
        if (x1 != animStates[0] || y1 != animStates[1]) {
            screenX1 = Layout.centerX + ((x1 * currentLevel) / y1);
        }
        if (z1 != animStates[2] || y1 != animStates[1]) {
            screenY1 = baseY - ((z1 * currentLevel) / y1);
        }
        if (x2 != animStates[3] || y2 != animStates[4]) {
            screenX2 = Layout.centerX + ((x2 * currentLevel) / y2);
        }
        if (z2 != animStates[5] || y2 != animStates[4]) {
            screenY2 = baseY - ((z2 * currentLevel) / y2);
        }
        if (x3 != animStates[6] || y3 != animStates[7]) {
            screenX3 = Layout.centerX + ((x3 * currentLevel) / y3);
        }
        if (z3 != animStates[8] || y3 != animStates[7]) {
            screenY3 = baseY - ((z3 * currentLevel) / y3);
        }
        fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
        // Records this triangle's ten entries, coordinates and colour, for the next call's
        // comparisons. The colour and index 10 are then taken from animTimers.
        System.arraycopy(vertices, 0, animStates, 0, 10);
        animStates[9] = animTimers[9];
        animStates[10] = animTimers[10];
    }

    /**
     * flagBits packs two bits per slot, slot s using bits 2s and 2s+1, so six slots use bits 0 to
     * 11. Clearing both bits lets markFlag mark slot 0 again afterwards.
     */
    private static void resetFlags() {
        for (int slot = 0; slot < 6; slot++) {
            flagBits &= ~(2 << (slot << 1));
            flagBits &= ~(1 << (slot << 1));
        }
        markFlag(0, false);
        markFlag(0, false);
    }

    /**
     * Bit 2s+1 means the slot is marked and bit 2s means it was newly marked. An already marked
     * slot is left unchanged, which also leaves its new bit alone.
     */
    private static void markFlag(int slot, boolean isNew) {
        if (isFlagSet(slot)) {
            return;
        }
        flagBits |= 2 << (slot << 1);
        if (isNew) {
            flagsDirty = true;
            flagBits |= 1 << (slot << 1);
        }
        for (int column = 0; column < 1; column++) {
            markCell(slot, 0, isNew);
        }
    }

    private static boolean isFlagSet(int slot) {
        if ((flagBits & (2 << (slot << 1))) != 0) {
            return true;
        }
        return false;
    }

    private static boolean allRowsDone(int row) {
        for (int column = Config.stageCount - 1; column >= 0; column--) {
            if (!isCellDone(row, column)) {
                return false;
            }
        }
        return true;
    }

    private static boolean allDone() {
        for (int row = 5; row >= 0; row--) {
            if (!allRowsDone(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each savedValues row packs three bits per column: value 1 means new, 2 means marked and 4
     * means done. Column c uses bits 3c to 3c+2.
     */
    private static void markCell(int row, int column, boolean isNew) {
        if (isCellMarked(row, column)) {
            return;
        }
        savedValues[row] |= 2 << (column * 3);
        if (isNew) {
            cellsDirty = true;
            savedValues[row] |= 1 << (column * 3);
        }
    }

    private static boolean isCellMarked(int row, int column) {
        if ((savedValues[row] & (2 << (column * 3))) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isCellDone(int row, int column) {
        if ((savedValues[row] & (4 << (column * 3))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A level unlocks the bit two above it. flagBits2 is a byte, so bits 8 and up are skipped.
     * lastBit is updated even when the bit was already set, and only a newly set bit makes the
     * save dirty.
     */
    private static void unlockLevel(int level) {
        int unlockLevel = level + 2;
        if (unlockLevel >= 8) {
            return;
        }
        if ((flagBits2 & (1 << unlockLevel)) == 0) {
            flagBits2 = (byte) (flagBits2 | (1 << unlockLevel));
            unlocksDirty = true;
        }
        lastBit = unlockLevel;
    }

    private static boolean isUnlocked(int bit) {
        if ((flagBits2 & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    // ---- Scoring / combo ----

    static final void setComboValue(int value) {
        if (comboValue != 0) {
            commitCombo();
            if (value < 0) {
                commitBonus();
            }
            comboCount++;
            comboLabel = new StringBuffer().append("Combo ").append(comboCount).toString();
        }
        widgets[31].rewind();
        comboValue = value;
        comboText = String.valueOf(value);
        widgets[31].play(1, 1);
    }

    /**
     * The running total is clamped so negative combos cannot take it below zero.
     */
    private static void commitCombo() {
        pendingIndex += comboValue;
        comboValue = 0;
        if (pendingIndex < 0) {
            pendingIndex = 0;
        }
    }

    /**
     * Each link in the chain adds 10 to pendingIndex and one to pendingB.
     */
    private static void commitBonus() {
        pendingB += comboCount;
        pendingIndex += comboCount * 10;
        comboCount = 0;
        comboLabel = null;
    }

    private static void loadGame() {
        resetFlags();
        if ((iconIndex = GameBase.readSelection()) >= Layout.icons.length) {
            iconIndex = 0;
        }
        canOpenMenu = true;
        dirtyFlag = true;
        saveGame();
    }

    /**
     * The record is 155 bytes. Byte 0 is unused. Bytes 1 to 5 hold settings, 6 to 9 hold flagBits,
     * 10 to 33 hold the six savedValues rows, 34 holds flagBits2, and 35 to 154 hold 30 four-byte
     * times (35 + 30 * 4 = 155).
     */
    private static void saveGame() {
        byte[] data = new byte[155];
        data[1] = (byte) iconIndex;
        data[2] = 0;
        data[3] = (byte) (canOpenMenu ? 1 : 0);
        data[4] = (byte) (dirtyFlag ? 1 : 0);
        data[5] = (byte) (commandBar.isDone() ? 1 : 0);
        byte[] word = new byte[4];
        int offset = 6;
        writeInt(word, flagBits);
        System.arraycopy(word, 0, data, 6, 4);
        // offset is advanced before each write, so row 0 lands at byte 10, right after flagBits.
        for (int row = 0; row < 6; row++) {
            offset += 4;
            int value = savedValues[row];
            writeInt(word, value);
            System.arraycopy(word, 0, data, offset, 4);
        }
        data[34] = flagBits2;
        int pos = 35;
        for (int entry = 0; entry < 30; entry++) {
            writeInt(word, bestTimes2[entry]);
            System.arraycopy(word, 0, data, pos, 4);
            pos += 4;
        }
        GameBase.saveRecord("TopGear", data);
    }

    private static void resetSave() {
        flagBits = 0;
        for (int row = 0; row < 6; row++) {
            savedValues[row] = 0;
        }
        flagBits2 = 0;
        for (int entry = 0; entry < 30; entry++) {
            bestTimes2[entry] = 0;
        }
        resetFlags();
        // The first two levels start unlocked
        for (int bit = 0; bit < 2; bit++) {
            flagBits2 |= (byte) (1 << bit);
        }
        saveGame();
    }

    /**
     * Reads four bytes as a big-endian int, the inverse of writeInt. Masking with 255 stops sign
     * extension of each byte.
     */
    private static int readInt(byte[] data) {
        int result = 0;
        return 0 | ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255);
    }

    /**
     * Writes value big-endian into the first four bytes. For example, 258 becomes 0, 0, 1, 2.
     */
    private static void writeInt(byte[] data, int value) {
        data[0] = (byte) ((value >> 24) & 255);
        data[1] = (byte) ((value >> 16) & 255);
        data[2] = (byte) ((value >> 8) & 255);
        data[3] = (byte) (value & 255);
    }
}
