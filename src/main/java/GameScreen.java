import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    private static int indexBase;
    private static int trackWidth;
    private static int trackHeight;
    private static int startX;
    private static int pitStop;
    private static int gridX;
    private static int gridY;
    private static int bonusCount;
    public static boolean isActive = false;
    private static int lockMask;
    private static short[][] shortGridA;
    static short[][] altFrames;
    private static int[] intBufA;
    static int[] intBufB;
    static byte[] tileBytes;
    static int[] intBufC;
    private static Sprite[] objects;
    static Sprite[] layers;
    private static int objectCount;
    private static byte[] byteBufB;
    static byte[] byteBufC;
    static short[] charWidths;
    static int[] spriteFlags2;
    static short[] cellData;
    static byte[] byteBufD;
    private static int segmentCount;
    private static short[] pieceCounts;
    private static short[][][] pieceCommands;
    static short[][] meshIndices;
    private static short[] segmentBoundsMin;
    private static short[] segmentBoundsMax;
    private static byte[] segmentFlagBits;
    private static int symbolCount;
    static byte[] byteTable2;
    static byte[] symbolValues;
    private static int[] animOffsets = new int[12];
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
    private static int lockState;
    private static int flagBits;
    private static int[] savedValues;
    private static boolean ctDirty = false;
    private static boolean csDirty = false;
    private static boolean dQDirty = false;
    private static int lastBit = 0;
    private static int comboValue;
    private static int pendingIndex;
    private static String comboText;
    private static int comboCount;
    private static int pendingB;
    private static String comboLabel;
    private static boolean comboLocked = false;
    private static int cellStride = 14;
    /**
     * The array size is computed through a static field, so the null cast never dereferences
     * anything; it holds 7 groups of cellStride (14) ints, 98 in all.
     */
    private static int[] sortedCells = new int[7 * ((GameScreen) null).cellStride];
    private static int sortedCount;
    static short[] heights;
    private static int slotA;
    private static int slotB;
    private static int turnCounter;
    private static int slotC;
    private static int roundCount;
    private static int slotD;
    private static int slotE;
    private static int slotF;
    private static int slotG;
    private static int slotH;
    private static int slotI;
    private static int slotJ;
    private static int slotK;
    private static int slotL;
    private static int slotM;
    private static int slotN;
    private static int slotO;
    private static int slotP;
    private static int slotQ;
    private static int slotR;
    private static int slotS;
    private static int slotT;
    private static int hitCount = 0;
    private static Effect tileSetA;
    private static Effect tileSetB;
    private static int slotU;
    private static int slotV;
    private static int score = 0;
    private static int angle = 0;
    private static int velocityX = 0;
    private static int velocityY = 0;
    private static int carSpeed = 0;
    private static int carX = 0;
    private static int carY = 0;
    private static int power = 0;
    private static int powerSpeed = 0;
    private static int aimSpeed = 0;
    private static int pendingHitsA = 0;
    private static int pendingHitsB = 0;
    private static int bgTileWidth;
    private static int bgOffsetX;
    private static int stageIndex2;
    private static int shotsFired;
    private static int phase;
    private static Sprite groundSprite;
    private static EffectPool effects;
    private static int countdown;
    private static int[] intTableA;
    private static int[] intTableB;
    private static int[] intTableC;
    private static int elapsed;
    static boolean menuActive = false;
    private static boolean modeFlagA = false;
    private static boolean modeFlagB = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean swapBuffers = false;
    private static boolean redrawBackground = false;
    private static int currentSlot = -1;
    static boolean paused = false;
    private static int[][] tileRules = {{12, 6, 6, 14, 15, 16, 17, 18}, {12, 6, 6, 15, 16, 17, 18}, {63}, {64, 4},
            {65, 5, 6, 7}, {66}, {67, 9}, {68}, {69, -1, 7, 7}, {70, 8}, {71, 11, 13, 7}, {57}, {72}, {73, 12}, {3},
            {14, 15, 15, 30}, {15}, {16}, {13, -1, 19}, {0}, {76}, {77, 20, 9}, new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], {37}};
    private static int levelOffset;
    static int currentTurn;
    private static byte flagBits2;
    private static int categoryIndex = 0;
    private static boolean finishFlag = false;
    private static boolean exitFlag = false;
    private static boolean autoCenter = true;
    private static int[] cursorPos = {0, 0};
    static boolean isActive2 = false;
    public static final int[] speedSteps;
    private static int maxStep;
    private static boolean dirtyFlag;
    private static int trackIndex;
    static int frameCounter;
    private static int difficulty;
    private static int rowsLeft;
    private static int portraitIndex;
    private static int pageIndex;
    private static int pageCount;
    private static String dialogText;
    private static long startTime;
    private static boolean loadDone;
    private static short[] scrollTable;
    static int screenId;
    private static int menuState;
    private static int menuIndex;
    private static int lastState;
    private static byte actionState;
    static boolean needsInit;
    private static boolean transitionFlag;
    private static boolean busy;
    private static boolean dirty;
    static int frameStep;
    private static int iconIndex;
    private static int timerAccum;
    private static Image backBuffer2;
    private static Image overlayImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image[] buttonImages;
    private static String helpText;
    static int[] barColors;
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
    private static int missCounter;
    private static int comboCounter;
    private static int[] bestTimes2;
    static boolean available;
    private static boolean inMenuMode;
    private static boolean flagH;
    private static StringBuffer textBuffer;
    private static short[][] drawOps;
    private static int markerCount;
    private static int[][] markerPositions;
    private static int lastIndex;
    private static int lastX;
    static boolean active;
    static int countG;
    private static int dialogX;
    private static int dialogY;
    private static boolean flagQ;
    static boolean active2;
    static int[] choiceTable;
    static int layerCount;
    static int dirtyFlags;
    static Sprite[] widgets;
    private static Sprite[] altSprites;
    static int[] pixelBuffer;
    private static Image titleImage;
    static short[][] bitmapTables;
    private static int[][] spritePixels;
    private static short[][][] chunkTiles;
    private static byte[][] chunkData;
    private static int[][][] chunkLinks;
    private static int[][][] chunkMeta;
    private static byte[] spriteSource;
    private static byte[] spriteFlags;
    private static Sprite[] fonts;
    private static Sprite altPanel;
    private static Sprite focusSpriteB;
    private static int shakeTimer;
    private static boolean dirty2;
    private static byte[][] fontGlyphs;
    private static short[][] fontMetrics;
    private static int initStep;
    private static int stateIndex;
    private static int frameTicks;
    private static int creditsRow;
    private static int creditsY;
    private static String statusText;
    static int currentLevel;
    static int cameraOffset;
    static int angleStep;
    static int gapWidth;
    static int leftLimit;
    private static int frameTick;
    static int cameraTileX;
    static int angleOffset;
    private static int cameraScroll;
    private static int baseHeight;
    static int ballSpeed;
    static int cameraTop;
    static int baseY;
    static int levelIndex;
    private static int itemLevel;
    private static int[] cellIds;
    private static int[] pixelBuffer2;
    private static Image tileImage;
    private static int bandColor;
    private static int bandShade;
    private static int fogFar;
    private static Image[][] frameImages;
    static int defaultScroll;
    static int spanCount;
    private static int colorLight;
    private static int brakeSpeed;
    private static int foreColor;
    private static int baseColor;
    static byte mapStyle;
    static int laneCount;
    static int mapWidth;
    static int mapHeight;
    static int[] angleDeltas;
    static int[] arrayAg;
    static byte[] arrayAh;
    static short[][] blockTables;
    static short[][] floorTable;
    static short[][] shortGridG;
    static int stageIndex;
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
    private static int flashTimer;
    private static boolean checkpointActive;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointRadius;
    private static int bonusValue;
    private static int triggerE;
    private static int shakeTimer2;
    static int arrowLeft;
    private static int delayA;
    private static int delayB;
    static int arrowRight;
    private static int fallSpeedA;
    private static int cursor;
    static int gameMode;
    static int bonusScore;
    private static int distanceTravelled;
    private static int[] history;
    static int arrowTop;
    static int bufferIndexA;
    static int actionIndex;
    static int sceneTick;
    private static int arrowTarget;
    private static int prevArrowTarget;
    private static int decorCount;
    private static int[] decorIds;
    private static int[][] decorPairs;
    private static byte[] byteBufE;
    private static int itemCount;
    static int[] colorTable;
    static byte[] byteTableC;
    private static int counterValue;
    static int[] counterTable;
    static byte[] byteTableD;
    private static byte[] byteBufF;
    private static byte[] byteBufG;
    static int[] angleStarts;
    static int[] intArrayE;
    static int[] counts;
    static int[] intArrayG;
    static int[] heightsA;
    static int[] boxBounds;
    static int[] bonusTable;
    static int[] intArrayK;
    private static int[] intArrayL;
    private static int[] intArrayM;
    private static int[] cellOffsets;
    private static int[] cellSpans;
    private static short[] layerSlotCounts;
    private static Node[][] layerSlots;
    private static int drawBottom;
    private static int[] intArrayP;
    private static int[] rankScores;
    private static int[] rankTimes;
    private static int[] drawX;
    private static int[] drawY;
    private static int[] drawWidth;
    private static int countA;
    private static int menuFrame;
    private static int baseY2;
    private static int carRotation;
    private static int carY2;
    private static int bonusFlag;
    private static int carOffset;
    private static int layerTopY;
    private static int angleScale;
    private static int countB;
    private static int recoverTimer;
    private static int levelSeed;
    private static int bob;
    private static int labelHeight;
    private static int labelWidth;
    private static int labelPad;
    private static int hudTop;
    private static int bgColor;
    static int cacheCount;
    private static int carLayerIndex;
    private static int trackScrollX;
    static Node[] racers;
    static Node player;
    private static Effect dialog;
    private static int cursorX;
    private static int hintAlpha;
    private static int cameraPacked;
    private static int cameraTileY;
    private static int[][] markerPoints;
    private static int markerSpread;
    private static boolean hintFlag;
    static int frameCount;
    private static int[] durations;
    static int screenWidth;
    static int screenHeight;
    private static int loadStep;
    private static int frameAccum;
    private static int clipWidth;
    private static int screenHeight2;
    static int horizon;
    static int clipTop;
    static int clipBottom;
    static int clipRight;
    private static int initialValue;
    static int viewX;
    static int viewY;
    private static int[] lineBuffer;
    private static boolean[] rowDirty;
    private static boolean[] columnDirty;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyTimer;
    private static int keyHold;
    public static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static boolean firstFrame;
    private static boolean soundEnabled;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private boolean painting = false;
    boolean visible;
    boolean focused;
    private static int lapCount;
    private static int lapTime;
    private static boolean raceFinished;
    private static int position;
    private static int bestLap;
    private static int totalTime;
    private static boolean newRecord;
    private static boolean recordSaved;
    private static Effect messageEffect;
    private static int gaugeWidth;
    static int gaugeMax;
    private static int gaugeValue;
    private static int gaugeTimer;
    public static boolean vibrationOn;
    private static boolean lightsOn;
    private static boolean musicPlaying;
    public static boolean demoMode;
    private static int demoTimer;
    private static int demoIndex;
    private static int replayIndex;
    private static int replayTimer;
    private static int[] rankGroups;
    private static boolean replayActive;
    private static int replayLength;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static int steerValue;
    private static int throttleValue;
    private static int brakeValue;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    private static boolean cameraLocked;
    private static Sprite arrowSprite;
    private static Sprite markerSprite;
    private static int selectedRow;
    private static int selectedColumn;
    private static int selectedItem;
    static int itemTotal;
    private static int scrollX;
    private static int scrollY;
    private static boolean scrolling;
    private static int pageStart;
    private static int pageEnd;
    private static int pageOffset;
    private static boolean pageChanged;
    private static int blinkTimer;
    private static int blinkPhase;
    private static boolean blinkOn;
    private static boolean blinkPaused;
    private static byte[][][] gridStates;
    private static byte[][][] gridColors;
    private static byte[][][] gridMarks;
    private static boolean gridReady;
    private static Graphics offscreenGraphics;
    private static Image offscreenImage;
    private static Graphics overlayGraphics;
    private static Overlay overlay;

    static {
        int[] fadeSteps = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
        // Speeds are derived in fixed point: toFixed(400) / 1000 gives 0.4 in the fixed format,
        // and the later entries give 0.3 and 0.2.
        speedSteps = new int[]{toFixed(400) / 1000, toFixed(300) / 1000, toFixed(200) / 1000};
        maxStep = toFixed(200) / 1000;
        textBuffer = new StringBuffer();
        bonusFlag = 0;
        markerPoints = new int[5][2];
        markerSpread = 0;
        durations = new int[10];
        screenWidth = ScreenMetrics.width;
        screenHeight = ScreenMetrics.height;
        loadStep = 0;
        frameAccum = 0;
        clipWidth = ScreenMetrics.width;
        screenHeight2 = ScreenMetrics.height;
        clipTop = 0;
        clipBottom = 0;
        // clipRight is the left edge (0) plus the clip width, so the clip spans the whole screen
        // width at start.
        clipRight = 0 + clipWidth;
        initialValue = Settings.initialValue;
        viewY = 0;
        lineBuffer = new int[240];
        rowDirty = null;
        columnDirty = null;
        gameState = 0;
        firstFrame = true;
        lapCount = 0;
        lapTime = 0;
        int[][] palettes = {{16316664, 16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248, 11053232},
                {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288, 16310288, 16310288},
                {51200, 51200, 51200, 51200, 51200, 51200, 57360, 57360, 57360}};
        gaugeWidth = 204;
        gaugeMax = 450;
        int[] offsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] groups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        gaugeTimer = 0;
        vibrationOn = false;
        lightsOn = false;
        musicPlaying = false;
        demoMode = false;
        replayIndex = 0;
        replayTimer = 0;
        rankGroups = new int[]{0, 0, 1, 1, 2, 2, 2};
        replayActive = false;
        replayLength = 0;
        selectedItem = -1;
        pageOffset = 0;
        pageChanged = false;
        blinkTimer = 0;
        blinkPhase = 0;
        blinkOn = false;
        blinkPaused = false;
        gridStates = new byte[6][5][5];
        gridColors = new byte[6][5][5];
        gridMarks = new byte[6][5][5];
        overlayGraphics = null;
        overlay = new Overlay();
    }

    /**
     * Reads one level from the current stream; the order of reads is the file layout, so
     * reordering any read desynchronises everything after it. Requires offsetCounts and
     * offsetPairs to be filled for levelIndex and stageIndex before the call.
     */
    private static final void loadLevel() {
        mapWidth = readUnsignedShort();
        mapHeight = readByte() & 255;
        cacheCount = readByte() & 255;
        lockMask = readByte() & 255;
        countB = readByte() & 255;
        // The same signed value seeds both levelSeed and bob, so they start equal.
        levelSeed = bob = readSignedShort();
        countA = readByte() & 255;
        menuFrame = readByte() & 255;
        baseY2 = readSignedShort();
        int pointCount = readUnsignedShort();
        short[] points = null;
        // A zero count leaves points null, which the ramp step below treats like a table with too
        // few points.
        if (pointCount != 0) {
            // Each point is an (x, y) pair, so the array holds two shorts per point; 3 points give
            // 6 entries.
            points = new short[pointCount << 1];

            for (int i = 0; i < pointCount << 1; ++i) {
                points[i] = (short) readUnsignedShort();
            }
        }

        short[] ramp = points;
        // At least two points (four shorts) are needed to form one segment; otherwise scrollTable
        // stays null and callers must handle null.
        if (points != null && ramp.length >= 4) {
            scrollTable = new short[mapWidth];
            // last indexes the final pair, so the loop below joins each point to the next one and
            // stops before running past the end.
            int last = ramp.length - 2;

            for (int i = 0; i < last; i += 2) {
                short x1 = ramp[i + 0];
                short y1 = ramp[i + 1];
                short x2 = ramp[i + 2];
                short y2 = ramp[i + 3];
                fillRamp(scrollTable, x1, x2, y1, y2);
            }

            // Closes the loop by joining the last point back to the first, because the track wraps
            // around. With points at x 0, 100 and 200, segments 0-100, 100-200 and 200-0 are
            // filled.
            short x1 = ramp[last + 0];
            short y1 = ramp[last + 1];
            short x2 = ramp[0];
            short y2 = ramp[1];
            fillRamp(scrollTable, x1, x2, y1, y2);
        } else {
            scrollTable = null;
        }

        // All per-column tables are sized by mapWidth, so mapWidth must already be read; a zero
        // width gives empty tables and skips the column loops.
        angleDeltas = new int[mapWidth];
        arrayAg = new int[mapWidth];
        arrayAh = new byte[mapWidth];
        blockTables = new short[2][mapWidth];
        floorTable = new short[2][mapWidth];
        shortGridG = new short[2][mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            // packed entry: 5-bit signed turn, 5-bit signed slope, 6-bit flags
            int packed = readUnsignedShort();
            // Bits 11-15 hold a 5-bit two's-complement value; anything above 15 is negative, so 31
            // becomes -1 and 16 becomes -16.
            int turn = packed >> 11 & 31;
            if (turn > 15) {
                turn -= 32;
            }

            // Turn is tripled before scaling, so raw -16..15 becomes -48..45 before scaleStep.
            angleDeltas[i] = scaleStep(turn * 3);
            // Bits 6-10 hold the slope, decoded the same way as the turn but without the factor of
            // three.
            int slope = packed >> 6 & 31;
            if (slope > 15) {
                slope -= 32;
            }

            arrayAg[i] = scaleStep(slope);
            // The low 6 bits are kept as flags, range 0..63.
            arrayAh[i] = (byte) (packed & 63);

            // Each column stores three signed 16-bit values for each of two sides, read in the
            // order blockTables, floorTable, shortGridG, side 0 first.
            for (int side = 0; side < 2; ++side) {
                int value = readUnsignedShort();
                // Converts the unsigned read back to signed 16 bits, for example 65535 becomes -1
                // and 32768 becomes -32768.
                if (value > 32767) {
                    value -= 65536;
                }

                blockTables[side][i] = (short) value;
                value = readUnsignedShort();
                if (value > 32767) {
                    value -= 65536;
                }

                floorTable[side][i] = (short) value;
                value = readUnsignedShort();
                if (value > 32767) {
                    value -= 65536;
                }

                shortGridG[side][i] = (short) value;
            }
        }

        byteTableD = new byte[mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            byteTableD[i] = (byte) readByte();
        }

        byteTableC = new byte[mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            byteTableC[i] = (byte) readByte();
        }

        // Cells are stored column-major: index = column * mapHeight + row, as the patch loop below
        // also assumes.
        int cellCount = mapWidth * mapHeight;
        cellData = new short[cellCount];

        for (int i = 0; i < cellCount; ++i) {
            cellData[i] = (short) readUnsignedShort();
        }

        byteBufF = new byte[mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            byteBufF[i] = (byte) readByte();
        }

        byteBufG = new byte[mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            byteBufG[i] = (byte) readByte();
        }

        // Applies per-stage overrides after the map is loaded. Each entry in offsetPairs is a
        // (column, value) pair, so pair i sits at 2i and 2i+1.
        for (int i = 0; i < offsetCounts[levelIndex][stageIndex]; ++i) {
            int column = offsetPairs[levelIndex][stageIndex][i << 1];

            // Scans the column from the bottom row upward and patches only the first cell whose
            // top three bits are not 101 (0xA000). Cells already in that group are skipped, so
            // only one cell per pair changes.
            for (int row = mapHeight - 1; row >= 0; --row) {
                int index = column * mapHeight + row;
                // 40960 is 0xA000; the mask 0xe000 keeps the top three bits of the cell.
                if ((cellData[index] & 0xe000) != 40960) {
                    // Writes 0xA000 plus the override value into the cell. The value must fit in
                    // the low 13 bits, or the sum changes the top bits too.
                    cellData[index] = (short) (40960 + offsetPairs[levelIndex][stageIndex][(i << 1) + 1]);
                    // Stops after one cell; if every cell in the column already has those top
                    // bits, nothing is changed.
                    break;
                }
            }
        }

    }

    /**
     * Advances the stream past n records without keeping them, so the next read lands on whatever
     * follows. The byte counts must match the record layout exactly.
     */
    private static final void skipRecords(int n) {
        for (int i = 0; i < n; ++i) {
            int pointCount = readUnsignedShort();
            int width = readByte() & 255;
            // Nine fixed header bytes follow the point count and width.
            skipBytes(9);
            int extra;
            // An optional block of extra entries, four bytes each, follows when its count is
            // non-zero.
            if ((extra = readUnsignedShort()) > 0) {
                skipBytes(extra * 4);
            }

            // Each point takes 16 bytes plus two bytes per unit of width, plus two single bytes.
            // With width 3 that is 16 + 6 + 2 = 24 bytes per point.
            skipBytes(pointCount * (16 + (width << 1) + 1 + 1));
        }

    }
}
