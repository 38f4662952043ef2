public final class GameScreen extends GameBase {
    private static short[][] shortGridA;
    static short[][] altFrames;
    static byte[] tileBytes;
    static int screenId;
    static short[][] bitmapTables;
    private static int[][] spritePixels;
    private static short[][][] chunkTiles;
    private static byte[][] chunkData;
    private static int[][][] chunkLinks;
    private static int[][][] chunkMeta;
    private static byte[] spriteSource;
    private static byte[] spriteFlags;
    static short[][][] behaviorData;
    private static int[][][] hitBoxes;
    private static int[][] hitBoxCounts;
    static int[][][] cellKind;
    static int[][] bestTimes;
    private static int[][][] indexList;
    private static int[][] indexCounts;
    private static int[][][] offsetPairs;
    private static int[][] offsetCounts;
    private static int[][][] bonusZones;
    private static int[][] bonusCounts;
    private static int[][][] hazardZones;
    private static int[][] hazardCounts;
    private static int[][][] cellSlots;
    private static int[][] checkpointCounts;
    private static int[][][] hotspotRecords;
    private static int[][] hotspotCounts;
    static int[][][] cellValues;
    static int[][] rankTable;
    private static int[][] groupCounts;
    private static int[][][] groupSubCounts;
    private static int[][][][] groupSubRecords;

    // Reads the per-level entry records of resource "/3" for all 5 levels.
    private static void loadFrameData() {
        behaviorData = new short[5][][];
        hitBoxes = new int[5][][];
        hitBoxCounts = new int[5][];
        cellKind = new int[5][][];
        bestTimes = new int[5][];
        indexList = new int[5][][];
        indexCounts = new int[5][];
        offsetPairs = new int[5][][];
        offsetCounts = new int[5][];
        bonusZones = new int[5][][];
        bonusCounts = new int[5][];
        hazardZones = new int[5][][];
        hazardCounts = new int[5][];
        cellSlots = new int[5][][];
        checkpointCounts = new int[5][];
        hotspotRecords = new int[5][][];
        hotspotCounts = new int[5][];
        groupCounts = new int[5][];
        groupSubCounts = new int[5][][];
        groupSubRecords = new int[5][][][];
        cellValues = new int[5][][];
        rankTable = new int[5][];
        GameBase.setResourceArchive(ResourceFiles.archive, ResourceFiles.archiveKey);
        GameBase.openResource("/3");
        // Records are read strictly in stream order, so a field added, dropped or resized here
        // shifts every later read in the entry and in the rest of the level.
        for (int level = 0; level < 5; level++) {
            GameBase.seekEntry(level);
            // Entry count is an unsigned byte, so each level holds 0..255 entries. With zero
            // entries the per-level arrays are empty and nothing more is read for that level.
            int count = GameBase.readByte() & 255;
            behaviorData[level] = new short[count][16];
            hitBoxes[level] = new int[count][];
            hitBoxCounts[level] = new int[count];
            offsetPairs[level] = new int[count][];
            bestTimes[level] = new int[count];
            cellKind[level] = new int[count][];
            indexCounts[level] = new int[count];
            indexList[level] = new int[count][];
            offsetCounts[level] = new int[count];
            bonusZones[level] = new int[count][];
            bonusCounts[level] = new int[count];
            hazardZones[level] = new int[count][];
            hazardCounts[level] = new int[count];
            cellSlots[level] = new int[count][];
            checkpointCounts[level] = new int[count];
            hotspotRecords[level] = new int[count][];
            hotspotCounts[level] = new int[count];
            groupCounts[level] = new int[count];
            groupSubCounts[level] = new int[count][];
            groupSubRecords[level] = new int[count][][];
            cellValues[level] = new int[count][];
            rankTable[level] = new int[count];
            for (int entry = 0; entry < count; entry++) {
                // Fixed header of 16 fields. Unsigned bytes become 0..255; shorts are stored as
                // read.
                behaviorData[level][entry][0] = (short) (GameBase.readByte() & 255);
                behaviorData[level][entry][1] = (short) GameBase.readShort();
                behaviorData[level][entry][2] = (short) GameBase.readShort();
                behaviorData[level][entry][3] = (short) GameBase.readShort();
                behaviorData[level][entry][4] = (short) (GameBase.readByte() & 255);
                behaviorData[level][entry][5] = (short) (GameBase.readByte() & 255);
                behaviorData[level][entry][6] = (short) (GameBase.readByte() & 255);
                behaviorData[level][entry][7] = (short) GameBase.readShort();
                behaviorData[level][entry][8] = (short) (GameBase.readByte() & 255);
                // Sign-extended through the byte cast, so this field holds -128..127; every other
                // single-byte field is masked with & 255 and holds 0..255.
                behaviorData[level][entry][9] = (short) (byte) GameBase.readByte(); // signed byte
                behaviorData[level][entry][10] = (short) (GameBase.readByte() & 255);
                behaviorData[level][entry][11] = (short) GameBase.readShort();
                behaviorData[level][entry][12] = (short) GameBase.readShort();
                behaviorData[level][entry][13] = (short) GameBase.readShort();
                behaviorData[level][entry][14] = (short) GameBase.readShort();
                behaviorData[level][entry][15] = (short) GameBase.readShort();
                int hitBoxCount = GameBase.readByte() & 255;
                hitBoxCounts[level][entry] = hitBoxCount;
                // Each hit box is a flat triple: short, unsigned byte, short.
                hitBoxes[level][entry] = new int[hitBoxCount * 3];
                for (int hb = 0; hb < hitBoxCount; hb++) {
                    hitBoxes[level][entry][hb * 3] = GameBase.readShort();
                    hitBoxes[level][entry][hb * 3 + 1] = GameBase.readByte() & 255;
                    hitBoxes[level][entry][hb * 3 + 2] = GameBase.readShort();
                }
                int timeCount = GameBase.readByte() & 255;
                bestTimes[level][entry] = timeCount;
                // Two unsigned bytes per record, so the array length is timeCount * 2.
                cellKind[level][entry] = new int[timeCount << 1];
                for (int t = 0; t < timeCount; t++) {
                    cellKind[level][entry][t << 1] = GameBase.readByte() & 255;
                    cellKind[level][entry][(t << 1) + 1] = GameBase.readByte() & 255;
                }
                int indexCount = GameBase.readByte() & 255;
                indexCounts[level][entry] = indexCount;
                indexList[level][entry] = new int[indexCount];
                for (int j = 0; j < indexCount; j++) {
                    indexList[level][entry][j] = GameBase.readShort();
                }

                int bonusCount;
                // A zero count leaves both the count slot at 0 and the array slot null, so readers
                // must check the count before touching bonusZones. The same holds for checkpoints,
                // hotspots, groups, cell values and hazards below.
                if ((bonusCount = GameBase.readByte() & 255) > 0) {
                    bonusCounts[level][entry] = bonusCount;
                    bonusZones[level][entry] = new int[bonusCount * 5];
                    for (int k = 0; k < bonusCount; k++) {
                        bonusZones[level][entry][k * 5] = GameBase.readByte() & 255;
                        bonusZones[level][entry][k * 5 + 1] = (short) GameBase.readShort();
                        bonusZones[level][entry][k * 5 + 2] = (short) GameBase.readShort();
                        bonusZones[level][entry][k * 5 + 3] = (short) GameBase.readShort();
                        // The fifth slot of each zone is not in the stream; it starts at 0.
                        bonusZones[level][entry][k * 5 + 4] = 0;
                    }
                }
                int checkpointCount;
                if ((checkpointCount = GameBase.readByte() & 255) > 0) {
                    checkpointCounts[level][entry] = checkpointCount;
                    // Eleven ints per checkpoint: one unsigned byte, nine shorts and a trailing
                    // slot that starts at 0.
                    cellSlots[level][entry] = new int[checkpointCount * 11];
                    for (int c = 0; c < checkpointCount; c++) {
                        cellSlots[level][entry][c * 11] = GameBase.readByte() & 255;
                        cellSlots[level][entry][c * 11 + 1] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 2] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 3] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 4] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 5] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 6] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 7] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 8] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 9] = (short) GameBase.readShort();
                        cellSlots[level][entry][c * 11 + 10] = 0;
                    }
                }
                int hotspotCount;
                if ((hotspotCount = GameBase.readByte() & 255) > 0) {
                    hotspotCounts[level][entry] = hotspotCount;
                    // Four ints per hotspot, with the byte field in the third position, not the
                    // first.
                    hotspotRecords[level][entry] = new int[hotspotCount << 2];
                    for (int hs = 0; hs < hotspotCount; hs++) {
                        hotspotRecords[level][entry][hs << 2] = (short) GameBase.readShort();
                        hotspotRecords[level][entry][(hs << 2) + 1] = (short) GameBase.readShort();
                        hotspotRecords[level][entry][(hs << 2) + 2] = GameBase.readByte() & 255;
                        hotspotRecords[level][entry][(hs << 2) + 3] = (short) GameBase.readShort();
                    }
                }

                int groupCount;
                if ((groupCount = GameBase.readByte() & 255) > 0) {
                    groupCounts[level][entry] = groupCount;
                    groupSubCounts[level][entry] = new int[groupCount];
                    groupSubRecords[level][entry] = new int[groupCount][];
                    for (int g = 0; g < groupCount; g++) {
                        int groupSubCount;
                        // A group with zero sub-records keeps a null slot in groupSubRecords, even
                        // though the enclosing group arrays exist.
                        if ((groupSubCount = GameBase.readByte() & 255) > 0) {
                            groupSubCounts[level][entry][g] = groupSubCount;
                            groupSubRecords[level][entry][g] = new int[groupSubCount << 2];
                            for (int sr = 0; sr < groupSubCount; sr++) {
                                groupSubRecords[level][entry][g][sr << 2] = (short) GameBase.readShort();
                                groupSubRecords[level][entry][g][(sr << 2) + 1] = (short) GameBase.readShort();
                                groupSubRecords[level][entry][g][(sr << 2) + 2] = (short) GameBase.readShort();
                                groupSubRecords[level][entry][g][(sr << 2) + 3] = (short) GameBase.readShort();
                            }
                        }
                    }
                }

                int cellValueCount;
                if ((cellValueCount = GameBase.readByte() & 255) > 0) {
                    // The count of cell-value triples is stored in rankTable.
                    rankTable[level][entry] = cellValueCount;
                    cellValues[level][entry] = new int[cellValueCount * 3];
                    for (int cv = 0; cv < cellValueCount; cv++) {
                        cellValues[level][entry][cv * 3] = (short) GameBase.readShort();
                        cellValues[level][entry][cv * 3 + 1] = (short) GameBase.readShort();
                        cellValues[level][entry][cv * 3 + 2] = (short) GameBase.readShort();
                    }
                }
                int hazardCount;
                if ((hazardCount = GameBase.readByte() & 255) > 0) {
                    hazardCounts[level][entry] = hazardCount;
                    hazardZones[level][entry] = new int[hazardCount * 5];
                    for (int hz = 0; hz < hazardCount; hz++) {
                        hazardZones[level][entry][hz * 5] = GameBase.readByte() & 255;
                        hazardZones[level][entry][hz * 5 + 1] = (short) GameBase.readShort();
                        hazardZones[level][entry][hz * 5 + 2] = (short) GameBase.readShort();
                        hazardZones[level][entry][hz * 5 + 3] = (short) GameBase.readShort();
                        hazardZones[level][entry][hz * 5 + 4] = 0;
                    }
                }

                // the next two blocks are not kept and are skipped over
                int extraCount;
                // Seven bytes per record.
                if ((extraCount = GameBase.readByte() & 255) > 0) {
                    GameBase.skip(extraCount * 7);
                }

                int extraPairCount;
                if ((extraPairCount = GameBase.readByte() & 255) > 0) {
                    int extra;
                    // Skips the bytes of this block without storing them. The length is one extra
                    // byte plus 13 bytes per pair. Example: extraPairCount 2 and extra 4 give 4 +
                    // 20 + 6 = 30 bytes.
                    GameBase.skip((extra = GameBase.readByte() & 255) + (extraPairCount * 5 << 1) + extraPairCount * 3);
                }

                // Unlike the optional blocks, offsetPairs is always allocated, possibly with
                // length 0.
                int offsetCount = GameBase.readByte() & 255;
                offsetCounts[level][entry] = offsetCount;
                offsetPairs[level][entry] = new int[offsetCount << 1];
                for (int o = 0; o < offsetCount; o++) {
                    offsetPairs[level][entry][o << 1] = (short) GameBase.readShort();
                    offsetPairs[level][entry][(o << 1) + 1] = (short) GameBase.readShort();
                }
            }
        }
        // Closed only after all five levels are read. An exception thrown while reading skips this
        // call.
        GameBase.closeResource();
    }

    private static void allocateArrays() {
        chunkLinks = new int[63][][];
        chunkMeta = new int[105][][];
        int count = 0;
        // The base size is shortGridA.length. The 253 added below is a fixed minimum slot count.
        if (shortGridA != null) {
            count = shortGridA.length;
        }
        if (altFrames != null) {
            // altFrames only decides whether a second shortGridA.length is added; its own length
            // is never used. So a non-null altFrames with a null shortGridA throws a
            // NullPointerException.
            count += shortGridA.length;
        }
        // spritePixels, bitmapTables, chunkData and spriteSource all share the length count + 253,
        // so one index addresses the same slot in each.
        spritePixels = new int[count + 253][];
        chunkTiles = new short[GameConfig.chunkTypeCount][][];
        bitmapTables = new short[count + 253][];
        chunkData = new byte[count + 253][];
        spriteSource = new byte[count + 253];
        // one bit per entry
        spriteFlags = new byte[count + 253 + 7 >> 3];
    }

}
