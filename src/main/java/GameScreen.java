import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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

    private static short[][] objectTypeSprites;

    static short[][] altFrames;

    private static int[] intBufA;

    static int[] intBufB;

    static byte[] tileBytes;

    static int[] objectHeights;

    private static Sprite[] objects;

    private static int objectCount;

    private static byte[] byteBufB;

    static int[] spriteFlags2;

    static short[] cellData;

    static byte[] objectCellStates;

    private static int symbolCount;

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

    private static int[] courseProgress;

    private static boolean dQDirty = false;

    private static int comboValue;

    private static int comboPoints;

    private static String comboText;

    private static int comboCount;

    private static int pendingB;

    private static String comboLabel;

    private static boolean comboLocked = false;

    private static int cellStride = 14;

    /** 7 groups of cellStride (14) ints, 98 in all. */
    private static int[] sortedCells = new int[7 * cellStride];

    private static int sortedCount;

    static short[] heights;

    private static int slotA;

    private static int slotB;

    private static int swingPhase;

    private static int slotC;

    private static int swingScore;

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

    private static Sprite carLandingEffect;

    private static Sprite commonLandingEffect;

    private static int slotU;

    private static int slotV;

    private static int score = 0;

    private static int angle = 0;

    private static int velocityX = 0;

    private static int velocityY = 0;

    private static int carSpeed = 0;

    private static int carX = 0;

    private static int power = 0;

    private static int powerSpeed = 0;

    private static int aimSpeed = 0;

    private static int pendingHitsA = 0;

    private static int pendingHitsB = 0;

    private static int bgTileWidth;

    private static int bgOffsetX;

    private static int stageIndex2;

    private static int shotsFired;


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


    private static int[][] tileRules = {{12, 6, 6, 14, 15, 16, 17, 18}, {12, 6, 6, 15, 16, 17, 18}, {63}, {64, 4},
            {65, 5, 6, 7}, {66}, {67, 9}, {68}, {69, -1, 7, 7}, {70, 8}, {71, 11, 13, 7}, {57}, {72}, {73, 12}, {3},
            {14, 15, 15, 30}, {15}, {16}, {13, -1, 19}, {0}, {76}, {77, 20, 9}, new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], {37}};

    private static int levelOffset;

    static int currentTurn;

    private static byte unlockBits;

    private static int categoryIndex = 0;

    private static boolean finishFlag = false;

    private static boolean exitFlag = false;

    private static boolean autoCenter = true;

    private static int[] cursorPos = {0, 0};

    static boolean isActive2 = false;

    public static final int[] speedSteps;

    private static int maxStep;


    private static int trackIndex;

    static int frameCounter;

    private static int difficulty;

    private static int rowsLeft;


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

    static boolean frameDirty = false;

    private static boolean dirty;

    static int frameStep;

    private static int iconIndex;

    private static int timerAccum;

    private static Image splashImage;

    private static Image overlayImage;

    private static Image panelImage;

    private static Image iconImage;

    private static Image[] buttonImages;

    private static String helpText;

    private static boolean canConfirm;

    private static boolean confirmFlag;

    static boolean[] visited;

    private static int[] nodeStack;

    static int menuDepth;

    private static int currentNode;

    static int firstVisibleRow;

    private static int visibleCount;

    static byte[] byteTable;

    static int elapsedTicks;

    private static int minValue;

    private static int missCounter;

    private static int resultValue;

    private static int[] bestResults;

    static boolean stageWon;

    private static boolean randomLoss;

    private static boolean flagH;

    private static StringBuffer textBuffer;

    private static int markerCount;

    private static int[][] markerPositions;

    private static int lastIndex;

    private static int messageTimeLeft;

    static boolean roundOver;

    static int countG;

    private static int dialogX;

    private static int dialogY;

    private static boolean flagQ;

    static boolean soundOn;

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

    private static Sprite messagePanel;

    private static int slowMotionTimer;

    private static boolean slowMotionActive;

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

    private static int angleStep = 0;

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

    private static int[] tilePixels;

    private static Image tileImage;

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

    static byte[] arrayAh;

    static short[][] blockTables;

    static short[][] floorTable;

    static short[][] sideHeights;

    static int stageIndex;

    static short[][][] behaviorData;

    private static int[][][] hitBoxes;

    private static int[][] hitBoxCounts;

    static int[][][] cellKind;

    static int[][] rivalCounts;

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

    /** The chapter of a jump-distance race (mode 1) whose distances the HUD shows. */
    static int chapter;

    private static int delayA;

    private static int delayB;

    static int arrowRight;

    private static int clipStepStarted;

    private static int introPage;

    static int gameMode;

    /**
     * Time left of the race, fixed-point seconds: it starts at the stage's limit, bonus points and
     * gates add to it, and the race ends when it runs out.
     */
    static int timeLeft;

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

    static int[] drawX;

    static int[] drawY;

    static int[] drawWidth;

    private static int skylineSprite;

    private static int menuFrame;

    private static int skylineBaseY;

    private static int skylineX;

    private static int skylineY;

    private static int bonusFlag;

    private static int carOffset;

    private static int bandSprite;

    private static int bandScrollX;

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

    private static Sprite dialog;

    private static int cursorX;

    private static int hintAlpha;

    private static int cameraPacked;

    private static int cameraTileY;

    private static int[][] markerPoints;

    private static int markerSpread;

    private static boolean hintFlag;


    private static int[] durations;

    static int screenWidth;

    static int screenHeight;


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

    private static Sprite messageEffect;

    private static int gaugeWidth;

    static int gaugeMax;

    private static int gaugeValue = 0;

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
        screenWidth = GameConfig.screenWidth;
        screenHeight = GameConfig.screenHeight;
        initStep = 0;
        frameAccum = 0;
        clipWidth = GameConfig.screenWidth;
        screenHeight2 = GameConfig.screenHeight;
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
        mapWidth = readShort();
        mapHeight = readByte() & 255;
        cacheCount = readByte() & 255;
        lockMask = readByte() & 255;
        bandSprite = readByte() & 255;
        // The same signed value seeds both levelSeed and bob, so they start equal.
        levelSeed = bob = readSignedShort();
        skylineSprite = readByte() & 255;
        menuFrame = readByte() & 255;
        skylineBaseY = readSignedShort();
        int pointCount = readShort();
        short[] points = null;
        // A zero count leaves points null, which the ramp step below treats like a table with too
        // few points.
        if (pointCount != 0) {
            // Each point is an (x, y) pair, so the array holds two shorts per point; 3 points give
            // 6 entries.
            points = new short[pointCount << 1];

            for (int i = 0; i < pointCount << 1; ++i) {
                points[i] = (short) readShort();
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
        angleStarts = new int[mapWidth];
        arrayAh = new byte[mapWidth];
        blockTables = new short[2][mapWidth];
        floorTable = new short[2][mapWidth];
        sideHeights = new short[2][mapWidth];
        roadHeights = new int[mapWidth];

        for (int i = 0; i < mapWidth; ++i) {
            // packed entry: 5-bit signed turn, 5-bit signed slope, 6-bit flags
            int packed = readShort();
            // Bits 11-15 hold a 5-bit two's-complement value; anything above 15 is negative, so 31
            // becomes -1 and 16 becomes -16.
            int turn = packed >> 11 & 31;
            if (turn > 15) {
                turn -= 32;
            }

            // Turn is tripled before scaling, so raw -16..15 becomes -48..45 before toAngle.
            angleDeltas[i] = toAngle(turn * 3);
            // Bits 6-10 hold the slope, decoded the same way as the turn but without the factor of
            // three.
            int slope = packed >> 6 & 31;
            if (slope > 15) {
                slope -= 32;
            }

            angleStarts[i] = toAngle(slope);
            // The low 6 bits are kept as flags, range 0..63.
            arrayAh[i] = (byte) (packed & 63);

            // Each column stores three signed 16-bit values for each of two sides, read in the
            // order blockTables, floorTable, sideHeights, side 0 first.
            for (int side = 0; side < 2; ++side) {
                int value = readShort();
                // Converts the unsigned read back to signed 16 bits, for example 65535 becomes -1
                // and 32768 becomes -32768.
                if (value > 32767) {
                    value -= 65536;
                }

                blockTables[side][i] = (short) value;
                value = readShort();
                if (value > 32767) {
                    value -= 65536;
                }

                floorTable[side][i] = (short) value;
                value = readShort();
                if (value > 32767) {
                    value -= 65536;
                }

                sideHeights[side][i] = (short) value;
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
            cellData[i] = (short) readShort();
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
            int pointCount = readShort();
            int width = readByte() & 255;
            // Nine fixed header bytes follow the point count and width.
            skipBytes(9);
            int extra;
            // An optional block of extra entries, four bytes each, follows when its count is
            // non-zero.
            if ((extra = readShort()) > 0) {
                skipBytes(extra * 4);
            }

            // Each point takes 16 bytes plus two bytes per unit of width, plus two single bytes.
            // With width 3 that is 16 + 6 + 2 = 24 bytes per point.
            skipBytes(pointCount * (16 + (width << 1) + 1 + 1));
        }

    }


    // Reads the per-level entry records of resource "/3" for all 5 levels.
    private static void loadStageRecords() {
        behaviorData = new short[5][][];
        hitBoxes = new int[5][][];
        hitBoxCounts = new int[5][];
        cellKind = new int[5][][];
        rivalCounts = new int[5][];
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
            rivalCounts[level] = new int[count];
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
                int kindPairCount = GameBase.readByte() & 255;
                rivalCounts[level][entry] = kindPairCount;
                // Two unsigned bytes per record, so the array length is kindPairCount * 2.
                cellKind[level][entry] = new int[kindPairCount << 1];
                for (int t = 0; t < kindPairCount; t++) {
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
                    GameBase.skipBytes(extraCount * 7);
                }

                int extraPairCount;
                if ((extraPairCount = GameBase.readByte() & 255) > 0) {
                    int extra;
                    // Skips the bytes of this block without storing them. The length is one extra
                    // byte plus 13 bytes per pair. Example: extraPairCount 2 and extra 4 give 4 +
                    // 20 + 6 = 30 bytes.
                    GameBase.skipBytes((extra = GameBase.readByte() & 255) + (extraPairCount * 5 << 1) + extraPairCount * 3);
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
        // The base size is objectTypeSprites.length. The 253 added below is a fixed minimum slot count.
        if (objectTypeSprites != null) {
            count = objectTypeSprites.length;
        }
        if (altFrames != null) {
            // altFrames adds its own length.
            count += altFrames.length;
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

	private static int bandLevel;

	private static byte[] objectStates;

	static byte[] objectTypes;

	static short[] objectFrames;

	static int[] objectArgs;

	static short[] frameTable;

	private static int shapeCount;

	private static short[] shapeCommandCounts;

	private static short[][][] shapeCommands;

	static short[][] shapeOutlines;

	private static short[] outlineBounds;

	private static short[] shapeBounds;

	private static byte[] unboundedShapes;

	private static int stripCount;

	static byte[] stripKinds;

	static byte[] stripValues;

	static boolean started = false;

	static boolean halted = false;

	private static int carIndex;

	static int[] lapTimes;

	static boolean[] unlocked;

	static int selection;

	static byte[] saveData;

	static int[] layerIds;

	static int targetCount;

	private static int loadTicks;

	static int scoreTotal;

	static int speed;

	private static int skylineFillColor;

	static int spanExtent;

	static int[] rankOrder;

	static byte[] rankFlags;

	static short[][] pathNodes;

	static short[][] pathLinks;

	private static int zoneCount;

	private static int[] zoneIds;

	private static int[][] zonePoints;

	private static byte[] zoneTypes;

	private static int effectCount;

	static int[] trackEffects;

	private static int paletteCount;

	static int[] paletteRgb;

	private static int[] laneAngles;

	private static int[] racerX;

	private static int[] racerY;

	private static int rotation;

	private static int mBoundHeight;

	private static int mBoundWidth;

	private static int mBoundCosLimit;

	private static int startMark;

	private static boolean[] pendingPanels;

	private static boolean[] pendingSprites;


	/**
	 * Runs one step of loading a level.
	 * Returns true once the last step is done.
	 */
	private static boolean advanceState() {
		GameBase.collectGarbage();
		switch (initStep) {

		case 1:
			prepareLoad();
			// The flag arrays must exist before step 3, which sets pendingSprites while decoding
			// shapes. They are sized for 63 panel and 105 sprite slots, matching the scans in
			// steps 26 and 10-12.
			pendingPanels = new boolean[63];
			pendingSprites = new boolean[105];
			GameBase.refreshProgress();
			break;

		case 2:
			GameBase.openResource("/5");
			fonts[1] = null;
			loadFont(5, 2);
			prepareFontPalette(2, 0);
			prepareFontPalette(2, 2);
			GameBase.refreshProgress();
			break;

		case 3:
			try {
				GameBase.openResource("/4");
				GameBase.seekEntry(levelIndex);
				int read = GameBase.readByte() & 0xFF;
				cellIds = new int[read];
				for (int i = 0; i < read; i++) {
					cellIds[i] = GameBase.readByte() & 0xFF;
				}

				spanCount = GameBase.readShort();
				spanExtent = GameBase.readShort();
				byte styleByte = (byte)GameBase.readByte();
				mapStyle = (byte)((styleByte & 0xF0) >> 4);
				// mapStyle is the high nibble of the style byte, so a byte below 0x10 makes it
				// zero, and this division then throws ArithmeticException into the catch below.
				// Example: spanCount 30 and style 0x30 give (30 << 1) / 3 = 20.
				laneCount = (spanCount << 1) / mapStyle;
				indexBase = GameBase.readByte() & 0xFF;
				trackWidth = GameBase.readShort();
				GameBase.readShort();
				GameBase.readShort();
				trackHeight = GameBase.readShort();
				GameBase.readByte();
				pitStop = readPackedInt();
				gridX = readPackedInt();
				gridY = readPackedInt();
				readPackedInt();
				bandLevel = readPackedInt();
				readPackedInt();
				colorLight = readPackedInt();
				brakeSpeed = readPackedInt();
				bonusCount = readPackedInt();
				readPackedInt();
				foreColor = readPackedInt();

				int pointCount = GameBase.readByte() & 0xFF;
				markerCount = pointCount;
				if (markerCount != 0) {
					markerPositions = new int[markerCount][2];
					for (int i = 0; i < markerCount; i++) {
						markerPositions[i][0] = GameBase.readShort();
						markerPositions[i][1] = GameBase.readShort();
					}
				}

				baseColor = readPackedInt();
				readPackedInt();
				readPackedInt();
				readPackedInt();
				readPackedInt();
				readPackedInt();
				GameBase.readShort();
				GameBase.readShort();
				GameBase.readShort();
				GameBase.readShort();

				int meshCount = GameBase.readShort();
				if (meshCount > 0) {
					intBufA = new int[meshCount];
					intBufB = new int[meshCount];
					tileBytes = new byte[meshCount];
					objectHeights = new int[meshCount];
					objectTypeSprites = new short[meshCount][];
					altFrames = new short[meshCount][];
					for (int i = 0; i < meshCount; i++) {
						int a0 = GameBase.readByte() & 0xFF;
						// A byte of 255 means the slot is absent and becomes -1. A mesh gets a
						// objectTypeSprites or altFrames entry only when both of its indices are present;
						// otherwise that entry stays null.
						if (a0 == 255) {
							a0 = -1;
						}
						int a1 = GameBase.readByte() & 0xFF;
						if (a1 == 255) {
							a1 = -1;
						}
						byte a2 = (byte)GameBase.readByte();
						int a3 = GameBase.readByte() & 255;
						int a4 = GameBase.readByte() & 0xFF;
						int b0 = GameBase.readByte() & 0xFF;
						if (b0 == 255) {
							b0 = -1;
						}
						int b1 = GameBase.readByte() & 0xFF;
						if (b1 == 255) {
							b1 = -1;
						}
						if (a0 >= 0 && a1 >= 0) {
							objectTypeSprites[i] = new short[5];
							objectTypeSprites[i][0] = ((short)a0);
							objectTypeSprites[i][1] = ((short)a1);
							objectTypeSprites[i][2] = ((short) a2);
							objectTypeSprites[i][3] = ((short)a3);
							objectTypeSprites[i][4] = ((short)a4);
						}
						if (b0 >= 0 && b1 >= 0) {
							altFrames[i] = new short[2];
							altFrames[i][0] = ((short)b0);
							altFrames[i][1] = ((short)b1);
						}
						intBufA[i] = GameBase.readShort();
						intBufB[i] = GameBase.readShort();
						// The order of these fields must match the resource layout: two shorts,
						// then a signed byte kept in objectHeights, then the tile byte.
						objectHeights[i] = (byte)GameBase.readByte();
						tileBytes[i] = (byte)GameBase.readByte();
					}
				}

				if ((shapeCount = GameBase.readShort()) > 0) {
					shapeCommandCounts = new short[shapeCount];
					shapeCommands = new short[shapeCount][][];
					shapeOutlines = new short[shapeCount][];
					outlineBounds = new short[shapeCount << 2];
					shapeBounds = new short[shapeCount << 2];
					// One flag bit per shape, rounded up to whole bytes. Example: 13 shapes need
					// (13 + 7) >> 3 = 2 bytes.
					unboundedShapes = new byte[shapeCount + 7 >> 3];
					for (int i = 0; i < shapeCount; i++) {
						int shapeIndex = i;
						// The top bit flags that the shape carries its own box, and the low 7 bits
						// give the outline length, from 0 to 127 shorts.
						int flags = GameBase.readByte() & 0xFF & 255;
						boolean hasOwnBox = (flags & 128) != 0;
						int outlineLength = flags & 127;
						if (outlineLength > 0) {
							shapeOutlines[shapeIndex] = new short[outlineLength];
							for (int j = 0; j < outlineLength; j++) {
								shapeOutlines[shapeIndex][j] = (short)GameBase.readShort();
							}
							if (shapeOutlines[shapeIndex] != null) {
								// outlineBounds starts at zero, so these min/max folds always
								// include 0 in the result. The outline is read as groups of four,
								// beginning at index 2, each pair normalised so min <= max.
								int offset = shapeIndex << 2;
								int k = 2;
								while (k < shapeOutlines[shapeIndex].length) {
									short minX = shapeOutlines[shapeIndex][k];
									short minY = shapeOutlines[shapeIndex][k + 1];
									short maxX = shapeOutlines[shapeIndex][k + 2];
									short maxY = shapeOutlines[shapeIndex][k + 3];
									if (minX > maxX) {
										short temp = minX;
										minX = maxX;
										maxX = temp;
									}
									if (minY > maxY) {
										short temp = minY;
										minY = maxY;
										maxY = temp;
									}
									if (outlineBounds[offset] > minX) {
										outlineBounds[offset] = minX;
									}
									if (outlineBounds[offset + 1] < maxX) {
										outlineBounds[offset + 1] = maxX;
									}
									if (outlineBounds[offset + 2] > minY) {
										outlineBounds[offset + 2] = minY;
									}
									if (outlineBounds[offset + 3] < maxY) {
										outlineBounds[offset + 3] = maxY;
									}
									k += 4;
								}
							}
						}
						shapeCommandCounts[shapeIndex] = (short)(GameBase.readByte() & 0xFF);
						shapeCommands[shapeIndex] = new short[shapeCommandCounts[shapeIndex]][];
						int offset = shapeIndex << 2;
						// Start from an empty box, inverted at the short extremes, so the first
						// updateMinMax call sets both corners.
						short[] shapeBox = new short[]{32767, 32767, -32768, -32768};
						boolean flatZ = true;
						int packedColor = 0;
						for (int j = 0; j < shapeCommandCounts[shapeIndex]; j++) {
							byte cmdType = (byte)GameBase.readByte();
							if (cmdType == 0) {
								shapeCommands[shapeIndex][j] = new short[4];
								shapeCommands[shapeIndex][j][0] = ((short) cmdType);
								shapeCommands[shapeIndex][j][1] = (short)(GameBase.readByte() & 255);
								shapeCommands[shapeIndex][j][2] = (short)(GameBase.readByte() & 255);
								shapeCommands[shapeIndex][j][3] = (short)(GameBase.readByte() & 255);
								// The last color command is packed as 0xRRGGBB. Its low byte
								// (blue) later picks which sprite slot a textured triangle flags
								// as pending.
								packedColor = (shapeCommands[shapeIndex][j][1] << 16) + (shapeCommands[shapeIndex][j][2] << 8) + shapeCommands[shapeIndex][j][3];
							} else if (cmdType == 1) {
								shapeCommands[shapeIndex][j] = new short[6];
								shapeCommands[shapeIndex][j][0] = ((short)cmdType);
								shapeCommands[shapeIndex][j][1] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][2] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][3] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][4] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][5] = (short)GameBase.readShort();
								updateMinMax(shapeBox, shapeCommands[shapeIndex][j][1], shapeCommands[shapeIndex][j][2]);
								updateMinMax(shapeBox, shapeCommands[shapeIndex][j][1] + shapeCommands[shapeIndex][j][3], shapeCommands[shapeIndex][j][2] + shapeCommands[shapeIndex][j][4]);
								flatZ = false;
							} else if (cmdType == 2) {
								shapeCommands[shapeIndex][j] = new short[11];
								shapeCommands[shapeIndex][j][0] = ((short)cmdType);
								// The fields are read out of their stored order into fixed slots,
								// so that x, y and z for each vertex sit at indices 2-4, 5-7 and
								// 8-10. Keep this order in step with the resource.
								shapeCommands[shapeIndex][j][2] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][4] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][3] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][5] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][7] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][6] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][8] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][10] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][9] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][1] = (short)GameBase.readShort();
								if ((shapeCommands[shapeIndex][j][1] & 0x1000) != 0 || (shapeCommands[shapeIndex][j][1] & 0x400) != 0) {
									pendingSprites[packedColor & 255] = true;
								}
								// A triangle whose three z values are equal spans no depth. It
								// leaves the shape flat only when that z is zero, and it does not
								// widen the box.
								if (shapeCommands[shapeIndex][j][4] == shapeCommands[shapeIndex][j][7] && shapeCommands[shapeIndex][j][10] == shapeCommands[shapeIndex][j][4]) {
									if (shapeCommands[shapeIndex][j][4] != 0) {
										flatZ = false;
									}
								} else {
									flatZ = false;
									updateMinMax(shapeBox, shapeCommands[shapeIndex][j][2], shapeCommands[shapeIndex][j][3]);
									updateMinMax(shapeBox, shapeCommands[shapeIndex][j][5], shapeCommands[shapeIndex][j][6]);
									updateMinMax(shapeBox, shapeCommands[shapeIndex][j][8], shapeCommands[shapeIndex][j][9]);
								}
							} else if (cmdType == 3) {
								shapeCommands[shapeIndex][j] = new short[8];
								shapeCommands[shapeIndex][j][0] = ((short)cmdType);
								shapeCommands[shapeIndex][j][2] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][3] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][4] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][5] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][6] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][7] = (short)GameBase.readShort();
								if (shapeCommands[shapeIndex][j][4] != 0 || shapeCommands[shapeIndex][j][7] != 0) {
									flatZ = false;
								}
							} else if (cmdType == 6) {
								shapeCommands[shapeIndex][j] = new short[11];
								shapeCommands[shapeIndex][j][0] = ((short)cmdType);
								// The first short's low byte names the sprite this command uses,
								// so that sprite is flagged for loading in step 10.
								shapeCommands[shapeIndex][j][8] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][10] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][9] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][2] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][4] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][3] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][5] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][7] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][6] = (short)GameBase.readShort();
								shapeCommands[shapeIndex][j][1] = (short)GameBase.readShort();
								int spriteSlot = shapeCommands[shapeIndex][j][8] & 255;
								pendingSprites[spriteSlot] = true;
								flatZ = false;
								updateMinMax(shapeBox, shapeCommands[shapeIndex][j][2], shapeCommands[shapeIndex][j][3]);
								updateMinMax(shapeBox, shapeCommands[shapeIndex][j][5], shapeCommands[shapeIndex][j][6]);
							}
						}
						// keep the computed box only when it is complete; otherwise flag the shape as unbounded
						if (!hasOwnBox && !flatZ
							&& shapeBox[0] != 32767
							&& shapeBox[1] != 32767
							&& shapeBox[2] != -32768
							&& shapeBox[3] != -32768) {
							// The four-short box is copied into slot shapeIndex << 2 of shapeBounds.
							// Shapes that carry their own box, that stay flat, or whose box never
							// grew are flagged in unboundedShapes instead.
							System.arraycopy(shapeBox, 0, shapeBounds, offset, 4);
						} else {
							unboundedShapes[shapeIndex >> 3] |= (1 << (shapeIndex & 7));
						}
					}
				}

				if ((zoneCount = GameBase.readShort()) > 0) {
					zoneIds = new int[zoneCount];
					zoneTypes = new byte[zoneCount];
					zonePoints = new int[zoneCount][2];
					for (int i = 0; i < zoneCount; i++) {
						zoneIds[i] = GameBase.readShort();
						zoneTypes[i] = (byte)GameBase.readByte();
						for (int j = 0; j < 2; j++) {
							zonePoints[i][j] = readPackedInt();
						}
					}
				}

				int colors = GameBase.readByte() & 0xFF;
				if (colors > 0) {
					paletteCount = colors;
					paletteRgb = new int[colors * 3];
					for (int i = 0; i < paletteCount; i++) {
						paletteRgb[i * 3] = GameBase.readByte() & 0xFF;
						paletteRgb[i * 3 + 1] = GameBase.readByte() & 0xFF;
						paletteRgb[i * 3 + 2] = GameBase.readByte() & 0xFF;
					}
				}

				if ((effectCount = GameBase.readByte() & 0xFF) > 0) {
					trackEffects = new int[effectCount << 2];
					for (int i = 0; i < effectCount; i++) {
						int value = readPackedInt();
						trackEffects[i << 2] = value;
						// this marker value is followed by a single byte instead of a packed value
						if (value == -65281) {
							trackEffects[(i << 2) + 1] = GameBase.readByte() & 0xFF;
						} else {
							trackEffects[(i << 2) + 1] = readPackedInt();
						}
						trackEffects[(i << 2) + 2] = GameBase.readByte() & 0xFF;
						trackEffects[(i << 2) + 3] = GameBase.readByte() & 0xFF;
					}
				}

				// The strip count is always allocated, even when zero, so stripKinds is never null
				// after this step.
				stripKinds = new byte[stripCount = GameBase.readShort()];
				stripValues = new byte[stripCount];
				for (int i = 0; i < stripCount; i++) {
					stripKinds[i] = (byte)GameBase.readByte();
					stripValues[i] = (byte)GameBase.readByte();
				}

				if ((objectCount = GameBase.readShort()) > 0) {
					objectTypes = new byte[objectCount];
					objectFrames = new short[objectCount];
					objectArgs = new int[objectCount];
					objectStates = new byte[objectCount];
					for (int i = 0; i < objectCount; i++) {
						objectTypes[i] = (byte)GameBase.readByte();
						objectFrames[i] = (short)GameBase.readShort();
						// The parameter is a signed byte widened to int, so its range is
						// -128..127.
						objectArgs[i] = (byte)GameBase.readByte();
						objectStates[i] = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				new StringBuffer().append(e).append(": loadTrack(").append(levelIndex).append(":").append(itemLevel).append(")").toString();
			}
			break;

		case 4: {
			skipRecords(itemLevel);
			loadLevel();
			break;
		}

		case 5:
			GameBase.refreshProgress();
			break;

		case 6:
			allocNodes();
			buildNodes();
			break;

		case 7: {
			// The track values decoded in step 3 are copied into the working fields before the
			// per-race arrays are allocated. The racer arrays hold 7 entries and the lane arrays
			// 8.
			hudTop = startMark = pitStop;
			skylineFillColor = gridY;
			bandShade = bandLevel;
			fogFar = trackHeight;
			allocateArrays();
			segmentAngles = new int[7];
			drawX = new int[8];
			drawY = new int[8];
			drawWidth = new int[8];
			segmentTiles = new int[7];
			counts = new int[7];
			segmentCos = new int[7];
			segmentSin = new int[7];
			curveTable = new int[8];
			segmentDepthScale = new int[7];
			waveTable = new int[8];
			bonusTable = new int[8];
			layerSlotCounts = new short[7];
			layerSlots = new Node[7][10];
			segmentScale = new int[8];
			cellOffsets = new int[8];
			cellSpans = new int[8];
			laneAngles = new int[8];
			racerX = new int[7];
			racerY = new int[7];
			textBuffer = new StringBuffer();
			trackMarkers = new short[25][3];
			carLayerIndex = Table.carInfo[trackIndex][1];
			trackScrollX = 0;
			tilePixels = new int[1024];
			// Each cell has 298 image slots, which buildRoadRows fills in step 20.
			frameImages = new Image[cellIds.length][298];
			stateIndex = 0;
			break;
		}

		case 8: {
			GameBase.closeResource();
			resetTrack();
			GameBase.collectGarbage();
			break;
		}

		case 9: {
			stateIndex = 0;
			GameBase.openResource("/9");
			break;
		}

		case 10: {
			while (stateIndex < 105 && !pendingSprites[stateIndex]) {
				++stateIndex;
			}

			if (stateIndex < 105) {
				altSprites[stateIndex] = createLayer(stateIndex, false, 0, -1);
				++stateIndex;
				// Lowering initStep cancels the increment at the end, so the next call reenters
				// step 10 and resumes the scan from the following index. One sprite is built per
				// call.
				--initStep;
			} else {
				stateIndex = 0;
				GameBase.refreshProgress();
			}
			break;
		}

		case 11:
			for (int i = 0; i < 105; ++i) {
				if (pendingSprites[i]) {
					buildSpriteCache(i + 148, i, 0, null, true);
				}
			}
			break;

		case 12:
			for (int i = 0; i < 105; ++i) {
				if (altSprites[i] != null) {
					altSprites[i].flush();
				}

				altSprites[i] = null;
			}

			pendingSprites = null;
			GameBase.refreshProgress();
			GameBase.collectGarbage();
			break;

		case 13:
			GameBase.openResource("/8");
			stateIndex = 0;
			break;

		case 14:
			titleImage = loadImage(10);
			break;

		case 15:
			stateIndex = 0;
			break;

		case 19:
			// A cell is skipped when its id is negative or when its bit is set in lockMask. The
			// bit test only covers the first 32 cells.
			if (cellIds[stateIndex] >= 0 && (lockMask & (1 << stateIndex)) == 0) {
				tileImage = loadImage(cellIds[stateIndex]);
			} else {
				tileImage = null;
			}
			break;

		case 20: {
			if (tileImage != null) {
				// The tile's pixels are copied into the 1024-int buffer (64 x 16), and the image
				// is released before the rotations are built, so both are never held together.
				shiftImagePixels(tileImage, tilePixels, 0, 64, 0, 0, 64, 16);
				tileImage = null;
				GameBase.collectGarbage();
				buildRoadRows(tilePixels, frameImages[stateIndex], 22, 2400, 400, 450, trackWidth, 8);
			}

			if (++stateIndex < cellIds.length) {
				// Goes back two steps so the next call reruns step 19 for the next cell, and steps
				// 19 and 20 alternate until every entry of cellIds is handled. Step 19 reads
				// cellIds[stateIndex], so stateIndex must stay below cellIds.length when the loop
				// returns there.
				initStep -= 2;
			}
			break;
		}

		case 21:
			stateIndex = 0;
			break;

		case 24:
			tilePixels = null;
			GameBase.collectGarbage();
			GameBase.refreshProgress();
			break;

		case 25:
			markNeededPanels();
			stateIndex = 0;
			GameBase.openResource("/7");
			break;

		case 26:
			while (stateIndex < 63 && !pendingPanels[stateIndex]) {
				++stateIndex;
			}

			if (stateIndex < 63) {
				setLayer(stateIndex, false);
				++stateIndex;
				// Same re-entry as step 10: one flagged panel is set up per call until all 63
				// flags are scanned, then the flag array is dropped.
				--initStep;
			} else {
				stateIndex = 0;
				pendingPanels = null;
			}
			break;

		case 27: {
			widgets[43].buildFrames(titleImage);
			widgets[43].flush();
			GameBase.collectGarbage();
			break;
		}

		case 28: {
			GameBase.openResource("/7");
			setLayer(bandSprite, true);
			widgets[bandSprite].setPalette(Config.sceneLayout[levelIndex * 7 + 3]);
			setLayer(skylineSprite, true);
			widgets[skylineSprite].setPalette(0);
			GameBase.refreshProgress();

			final int[] bounds = new int[4];
			widgets[skylineSprite].sprite.getBounds(bounds, rotation, 0, 0, 0);
			mBoundWidth = bounds[2] - bounds[0];
			mBoundHeight = bounds[3] - bounds[1];
			// Example: a scaled width of 720 gives a limit of 720 / 360 = 2.
			mBoundCosLimit = GameBase.toFixed(mBoundWidth) / 360;
			widgets[bandSprite].sprite.getBounds(bounds, 0, 0, 0, 0);
			labelWidth = bounds[2] - bounds[0];
			labelHeight = bounds[3] - bounds[1];
			labelPad = GameBase.toFixed(labelWidth);
			break;
		}

		case 29: {
			int[] pixels = (int[])widgets[0].sprite.getPixelData(0);

			// every non-transparent pixel becomes the base color at fixed alpha
			for (int i = 0; i < pixels.length; ++i) {
				if ((pixels[i] & ~0xFFFFFF) != 0) {
					pixels[i] = 0xCC000000 | baseColor & 0xFFFFFF;
				}
			}

			widgets[0].setRegion(0, 0, -1, -1);
			widgets[0].flush();
			// The recoloured sheet is committed before it is published as the shared shadow
			// sprite.
			Actor.shadowSprite = widgets[0];
			break;
		}

		case 30: {
			widgets[carLayerIndex].setRegion(0, 0, -1, -1);
			widgets[carLayerIndex].flush();
			widgets[28].setRegion(0, 0, -1, -1);
			widgets[28].flush();
			widgets[41].setRegion(0, 0, -1, -1);
			widgets[41].flush();
			if (gameMode == 4 || gameMode == 9) {
				widgets[29].setRegion(0, 0, -1, -1);
				widgets[29].flush();
			}

			if (gameMode == 5 || gameMode == 3) {
				widgets[35].setRegion(0, 0, -1, -1);
				widgets[35].flush();
				widgets[32].setRegion(0, 0, -1, -1);
				widgets[32].flush();
			}

			if (gameMode == 13) {
				widgets[36].setRegion(0, 0, -1, -1);
				widgets[36].flush();
				widgets[32].setRegion(0, 0, -1, -1);
				widgets[32].flush();
			}

			if (gameMode == 15) {
				widgets[34].setRegion(0, 0, -1, -1);
				widgets[34].flush();
				widgets[32].setRegion(0, 0, -1, -1);
				widgets[32].flush();
			}

			if (gameMode == 2) {
				widgets[33].setRegion(0, 0, -1, -1);
				widgets[33].flush();
				widgets[32].setRegion(0, 0, -1, -1);
				widgets[32].flush();
			}

			if (gameMode == 10) {
				widgets[32].setRegion(0, 0, -1, -1);
				widgets[32].flush();
			}

			// Panel 31 is prepared for every mode listed here (the modes whose HUD draws it). Modes
			// 6, 7 and 11 skip it.
			if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 8 || gameMode == 12 || gameMode == 5 || gameMode == 9 || gameMode == 15 || gameMode == 13 || gameMode == 10 || gameMode == 14) {
				widgets[31].setRegion(0, 0, -1, -1);
				widgets[31].flush();
			}

			if (gameMode == 7) {
				widgets[27].setRegion(0, 0, -1, -1);
				widgets[27].flush();
				widgets[33].setRegion(0, 0, -1, -1);
				widgets[33].flush();
			}

			widgets[28].setRegion(0, 0, -1, -1);
			widgets[28].flush();
			altPanel = widgets[28];
			widgets[37].setRegion(0, 0, -1, -1);
			widgets[37].flush();
			messagePanel = widgets[37];
			widgets[38].setRegion(0, 0, -1, -1);
			widgets[38].flush();
			Actor.overlaySprite = widgets[44];
			Actor.carSprite = widgets[carLayerIndex];
			Actor.overlaySprite.setRegion(0, 0, -1, -1);
			Actor.overlaySprite.flush();
			break;
		}

		case 31:
			applyMappings();
			GameBase.refreshProgress();
			break;

		case 32:
			loadSpriteFrames(0, 45, 0);
			break;

		case 33: {
			if (behaviorData[levelIndex][stageIndex][0] == 3) {
				cacheSpriteDefault(94, 35, 1);
			} else if (behaviorData[levelIndex][stageIndex][0] == 13) {
				cacheSpriteDefault(95, 36, 1);
			} else if (behaviorData[levelIndex][stageIndex][0] == 7) {
				cacheSpriteDefault(95, 33, 1);
			} else if (behaviorData[levelIndex][stageIndex][0] == 2) {
				cacheSpriteDefault(95, 33, 1);
			} else if (behaviorData[levelIndex][stageIndex][0] == 15) {
				cacheSpriteDefault(95, 34, 1);
			} else if (behaviorData[levelIndex][stageIndex][0] == 0) {
				cacheSpriteDefault(95, 28, 27);
				cacheSpriteDefault(96, 28, 28);
			}

			cacheSpriteDefault(99, 43, 0);
			cacheSpriteDefault(100, 43, 1);
			break;
		}

		case 35:
			widgets[carLayerIndex].setPalette(0);
			break;

		case 36:
			updatePanels();
			break;

		case 37:
			stateIndex = 0;
			break;

		case 38:
			// Each object takes its layer, animation range and depth from objectTypeSprites[type]. That
			// entry is null when the mesh had a missing index; such an object gets no sprite.
			objects = new Sprite[objectCount];
			for (int i = 0; i < objectCount; ++i) {
				byte type = objectTypes[i];
				if (objectTypeSprites[type] == null) continue;
				short frame = objectFrames[i];
				short layer = objectTypeSprites[type][0];
				short animStart = objectTypeSprites[type][1];
				short animEnd = objectTypeSprites[type][4];
				short depth = objectTypeSprites[type][2];
				objects[i] = new Sprite(widgets[layer].sheet, frame, 0);
				objects[i].setAnimation(animStart, animEnd);
				objects[i].posY = depth;
			}
			if (altFrames != null) {
				overlaySprites = new Sprite[objectCount];
			}
			break;

		case 39: {
			Effect.loadData("/6", Config.levelThemes[levelIndex]);
			Effect.loadData("/6", 5);
			Effect.loadData("/6", 11);
			Effect.loadData("/6", 10);
			Effect.loadData("/6", 2);
			// The -1 entries are placeholders passed as they stand. Their count keeps the order of
			// the later loads unchanged.
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", 3);
			Effect.loadData("/6", 0);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			Effect.loadData("/6", -1);
			for (int item = 0; item < rivalCounts[levelIndex][stageIndex]; ++item) {
				// cellKind holds pairs per item, and the even index gives the item's kind.
				switch (cellKind[levelIndex][stageIndex][item << 1]) {
				case 1:
					Effect.loadData("/6", -1);
					break;
				case 2:
					Effect.loadData("/6", -1);
					break;
				case 9:
					Effect.loadData("/6", -1);
					break;
				default:
					break;
				}
			}
			if (gameMode == 8 || gameMode == 12) {
				Effect.loadData("/6", -1);
			}
			GameBase.refreshProgress();
			break;
		}

		case 40:
			releaseLayer(50);
			// Releasing layer 50 and collecting garbage is the last step, and it returns true
			// without advancing initStep.
			GameBase.collectGarbage();
			return true;

		default:
			break;
		}

		++initStep; ++loadTicks;
		GameBase.collectGarbage();
		return false;
	}

    static byte[] byteTable1;

    private static boolean cellsDirty = false;

    private static boolean flagsDirty = false;

    static byte[] symbolValues2;

    private static boolean canOpenMenu;

    private static TouchController commandBar = new TouchController();



    /**
     * Flags every panel the current stage needs. Panel 32 is shared by several behaviour kinds,
     * and each entry's panel comes from the odd element of its cellKind pair.
     */
    private static void markNeededPanels() {
        pendingPanels[38] = true;
        int trackPanel = Table.carInfo[trackIndex][1];
        pendingPanels[trackPanel] = true;
        pendingPanels[0] = true;
        pendingPanels[45] = true;
        pendingPanels[44] = true;
        for (int entry = 0; entry < rivalCounts[levelIndex][stageIndex]; entry++) {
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
        if (behaviorData[levelIndex][stageIndex][0] == 0 || behaviorData[levelIndex][stageIndex][0] == 1 || behaviorData[levelIndex][stageIndex][0] == 2 || behaviorData[levelIndex][stageIndex][0] == 3 || behaviorData[levelIndex][stageIndex][0] == 4 || behaviorData[levelIndex][stageIndex][0] == 8 || behaviorData[levelIndex][stageIndex][0] == 12 || behaviorData[levelIndex][stageIndex][0] == 5 || behaviorData[levelIndex][stageIndex][0] == 9 || behaviorData[levelIndex][stageIndex][0] == 15 || behaviorData[levelIndex][stageIndex][0] == 13 || behaviorData[levelIndex][stageIndex][0] == 10 || behaviorData[levelIndex][stageIndex][0] == 14) {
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
        for (int step = 0; step < rivalCounts[levelIndex][stageIndex]; step++) {
            switch (cellKind[levelIndex][stageIndex][step << 1]) {
                case 2:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    if (behaviorData[levelIndex][stageIndex][0] == 7) {
                        widgets[index].renderDefault();
                        widgets[index].flush();
                    } else {
                        cacheSpriteDefault(92, index, 2);
                        cacheSpriteDefault(93, index, 3);
                        cacheSpriteDefault(90, index, 0);
                        cacheSpriteDefault(91, index, 1);
                    }
                    if (behaviorData[levelIndex][stageIndex][0] == 7) {
                        widgets[4].setRegion(0, 0, -1, -1);
                        widgets[4].flush();
                        break;
                    }
                    break;
                case 4:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    cacheSpriteDefault(92, index, 0);
                    cacheSpriteDefault(93, index, 0);
                    break;
                case 5:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    cacheSpriteDefault(73, index, 4);
                    cacheSpriteDefault(74, index, 1);
                    break;
                case 6:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    cacheSpriteDefault(75, index, 4);
                    cacheSpriteDefault(76, index, 1);
                    break;
                case 7:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    cacheSpriteDefault(77, index, 4);
                    cacheSpriteDefault(78, index, 1);
                    break;
                case 9:
                    index = cellKind[levelIndex][stageIndex][(step << 1) + 1];
                    widgets[index].setPalette(0);
                    cacheSpriteDefault(79, index, 4);
                    cacheSpriteDefault(80, index, 1);
                    break;
                default:
                    break;
            }
            try {
                widgets[index].flush();
            } catch (Exception e) {
            }
        }
        cacheSpriteDefault(69, 0, 4);
        cacheSpriteDefault(70, 0, 1);
        widgets[carLayerIndex].flush();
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
                loadCarData(Table.carInfo[trackIndex][2], racers[slot]);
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
        if (rivalCounts[levelIndex][stageIndex] != 0) {
            count = rivalCounts[levelIndex][stageIndex] + 1;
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
        if (objectTypeSprites == null) {
            return;
        }
        for (int entry = 0; entry < objectTypeSprites.length; entry++) {
            if (objectTypeSprites[entry] != null) {
                short layer = objectTypeSprites[entry][column];
                short frame = objectTypeSprites[entry][1];
                altLayer = -1;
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
                    int altFrameId = widgets[altLayer].sprite.getFrameId(altFrame, column);
                    cacheSpriteDefault(253 + objectTypeSprites.length + entry, altLayer, altFrameId);
                }
                cacheSpriteDefault(entry + 253, layer, widgets[layer].sprite.getFrameId(frame, column));
            }
        }
        GameBase.closeResource();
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
    private static final boolean isUnboundedShape(int shape) {
        if ((unboundedShapes[shape >> 3] & (1 << (shape & 7))) != 0) {
            return true;
        }
        return false;
    }


    static final boolean hasMesh(int vertex) {
        return shapeOutlines[stripKinds[vertex]] != null;
    }


    /**
     * outlineBounds has four shorts per entry, selected by stripKinds. X adds 32 units for each
     * step of stripValues.
     */
    static final int getVertexX(int vertex) {
        int base = stripKinds[vertex] << 2;
        return outlineBounds[base] + (stripValues[vertex] << 5);
    }


    static final int getVertexY(int vertex) {
        return outlineBounds[(stripKinds[vertex] << 2) + 3];
    }


    static final int getVertexZ(int vertex) {
        return outlineBounds[(stripKinds[vertex] << 2) + 2];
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
            // never zero. Quotients are fixed point with GameConfig.fixedShift fraction bits.
            if (near1 != 0 && near2 != 0) {
                deltaX1 = x1 - x3;
                deltaX2 = x2 - x3;
                deltaY1 = y1 - y3;
                deltaY2 = y2 - y3;
                deltaZ1 = z1 - z3;
                deltaZ2 = z2 - z3;
                remainder = 100 - y3;
                x1 = x3 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                x2 = x3 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                z1 = z3 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                z2 = z3 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
                x2 = x1 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                x3 = x1 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                z2 = z1 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                z3 = z1 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
                x1 = x2 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                x3 = x2 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                z1 = z2 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                z3 = z2 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
                animFrames[0] = x1 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[3] = x1 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                animFrames[6] = x3;
                animFrames[2] = z1 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[5] = z1 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
                animFrames[0] = x2 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[3] = x2 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                animFrames[6] = x3;
                animFrames[2] = z2 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[5] = z2 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
                animFrames[0] = x3 + (((deltaX1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[3] = x3 + (((deltaX2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
                animFrames[6] = x2;
                animFrames[2] = z3 + (((deltaZ1 << GameConfig.fixedShift) / deltaY1) * remainder >> GameConfig.fixedShift);
                animFrames[5] = z3 + (((deltaZ2 << GameConfig.fixedShift) / deltaY2) * remainder >> GameConfig.fixedShift);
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
            screenX1 = Layout.halfWidth + ((x1 * currentLevel) / y1);
        }
        if (z1 != animStates[2] || y1 != animStates[1]) {
            screenY1 = baseY - ((z1 * currentLevel) / y1);
        }
        if (x2 != animStates[3] || y2 != animStates[4]) {
            screenX2 = Layout.halfWidth + ((x2 * currentLevel) / y2);
        }
        if (z2 != animStates[5] || y2 != animStates[4]) {
            screenY2 = baseY - ((z2 * currentLevel) / y2);
        }
        if (x3 != animStates[6] || y3 != animStates[7]) {
            screenX3 = Layout.halfWidth + ((x3 * currentLevel) / y3);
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


    private static boolean isRowDone(int row) {
        for (int column = Config.stageCount - 1; column >= 0; column--) {
            if (!isCellDone(row, column)) {
                return false;
            }
        }
        return true;
    }


    private static boolean allDone() {
        for (int row = 5; row >= 0; row--) {
            if (!isRowDone(row)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Each courseProgress row packs three bits per column: value 1 means new, 2 means marked and 4
     * means done. Column c uses bits 3c to 3c+2.
     */
    private static void markCell(int row, int column, boolean isNew) {
        if (isCellMarked(row, column)) {
            return;
        }
        courseProgress[row] |= 2 << (column * 3);
        if (isNew) {
            cellsDirty = true;
            courseProgress[row] |= 1 << (column * 3);
        }
    }


    private static boolean isCellMarked(int row, int column) {
        if ((courseProgress[row] & (2 << (column * 3))) != 0) {
            return true;
        }
        return false;
    }


    private static boolean isCellDone(int row, int column) {
        if ((courseProgress[row] & (4 << (column * 3))) != 0) {
            return true;
        }
        return false;
    }


    /**
     * A level unlocks the bit two above it. unlockBits is a byte, so bits 8 and up are skipped.
     * selectionIndex is updated even when the bit was already set, and only a newly set bit asks
     * for the unlock notice.
     */
    private static void unlockLevel(int level) {
        int unlockLevel = level + 2;
        if (unlockLevel >= 8) {
            return;
        }
        if ((unlockBits & (1 << unlockLevel)) == 0) {
            unlockBits = (byte) (unlockBits | (1 << unlockLevel));
            showUnlockScreen = true;
        }
        selectionIndex = unlockLevel;
    }


    private static boolean isUnlocked(int bit) {
        if ((unlockBits & (1 << bit)) != 0) {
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
        widgets[31].reset();
        comboValue = value;
        comboText = String.valueOf(value);
        widgets[31].setAnimation(1, 1);
    }


    /**
     * The running total is clamped so negative combos cannot take it below zero.
     */
    private static void commitCombo() {
        comboPoints += comboValue;
        comboValue = 0;
        if (comboPoints < 0) {
            comboPoints = 0;
        }
    }


    /**
     * Each link in the chain adds 10 to comboPoints and one to pendingB.
     */
    private static void commitBonus() {
        pendingB += comboCount;
        comboPoints += comboCount * 10;
        comboCount = 0;
        comboLabel = null;
    }


    private static void writeDefaultSave() {
        resetFlags();
        if ((iconIndex = GameBase.readSelection()) >= Layout.languages.length) {
            iconIndex = 0;
        }
        canOpenMenu = true;
        extraSetting = true;
        saveGame();
    }


    /**
     * The record is 155 bytes. Byte 0 is unused. Bytes 1 to 5 hold settings, 6 to 9 hold flagBits,
     * 10 to 33 hold the six courseProgress rows, 34 holds unlockBits, and 35 to 154 hold 30 four-byte
     * times (35 + 30 * 4 = 155).
     */
    private static void saveGame() {
        byte[] data = new byte[155];
        data[1] = (byte) iconIndex;
        data[2] = (byte) (soundOn ? 1 : 0);
        data[3] = (byte) (canOpenMenu ? 1 : 0);
        data[4] = (byte) (extraSetting ? 1 : 0);
        data[5] = (byte) (commandBar.isHintDone() ? 1 : 0);
        byte[] word = new byte[4];
        int offset = 6;
        writeInt(word, flagBits);
        System.arraycopy(word, 0, data, 6, 4);
        // offset is advanced before each write, so row 0 lands at byte 10, right after flagBits.
        for (int row = 0; row < 6; row++) {
            offset += 4;
            int value = courseProgress[row];
            writeInt(word, value);
            System.arraycopy(word, 0, data, offset, 4);
        }
        data[34] = unlockBits;
        int pos = 35;
        for (int entry = 0; entry < 30; entry++) {
            writeInt(word, bestResults[entry]);
            System.arraycopy(word, 0, data, pos, 4);
            pos += 4;
        }
        GameBase.saveRecord("TopGear", data);
    }


    private static void resetSave() {
        flagBits = 0;
        for (int row = 0; row < 6; row++) {
            courseProgress[row] = 0;
        }
        unlockBits = 0;
        for (int entry = 0; entry < 30; entry++) {
            bestResults[entry] = 0;
        }
        resetFlags();
        // The first two levels start unlocked
        for (int bit = 0; bit < 2; bit++) {
            unlockBits |= (byte) (1 << bit);
        }
        saveGame();
    }


    /**
     * Reads four bytes as a big-endian int, the inverse of writeInt. Masking with 255 stops sign
     * extension of each byte.
     */
    private static int readInt(byte[] data) {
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

   static byte[] sceneBytes;

   static Sprite[] overlaySprites;

   private static int[] triangleBuffer = new int[12];

   // Packed draw entries (row and column or node index), filled back to front.


   static boolean renderFlag = false;

   static int triggerLimit;

   static boolean layerEnabled;

   private static int markerIndex;

   private static int markerTimer;

   static int sceneState;

   static int sceneCounter;

   // Camera height over the road; set again by the race intro (updateRace()).
   static int horizonY = 204;

   private static int rowSpread;

   static int viewWidth = GameConfig.screenWidth;

   static int viewHeight = GameConfig.screenHeight;


   /**
    * Each call rebuilds sortedCells from scratch and zeroes every used slot after drawing it, so the
    * list is empty again when the method returns.
    */
   static void renderScene() {
      sortedCount = 0;
      // Background shapes go first so that everything else is drawn over them.
      for (int row = 6; row >= 0; row--) {
         int trackSegment = segmentTiles[row];
         for (int col = 0; col < mapHeight; col++) {
            short cell;
            // Only shape cells (top three bits equal to 16384) whose shape passes
            // isUnboundedShape land in this first pass; the second pass takes exactly the
            // complement.
            if ((cell = cellData[trackSegment * mapHeight + col]) != 0 && (cell & 0xe000) == 16384 && isUnboundedShape(stripKinds[cell & 0x1ff] & 0xff)) {
               sortedCells[sortedCount] = makeCellEntry(row, col);
               sortedCount++;
            }
         }
      }
      // Entries before this index are never scanned for node insertion, so nodes can only be
      // placed among the ordered cells.
      int firstOrdered = sortedCount;
      for (int row = 6; row >= 0; row--) {
         int trackSegment = segmentTiles[row];
         for (int col = 0; col < mapHeight; col++) {
            short cell;
            if ((cell = cellData[trackSegment * mapHeight + col]) != 0 && ((cell & 0xe000) != 16384 || !isUnboundedShape(stripKinds[cell & 0x1ff] & 0xff))) {
               sortedCells[sortedCount] = makeCellEntry(row, col);
               sortedCount++;
            }
         }
         // Nodes are merged after the cells of the row in front of them have been listed, so a
         // node on row r is placed against cells of rows r and r - 1.
         if (row != 6) {
            int nodeRow = row + 1;
            Node[] nodes = layerSlots[nodeRow];
            // Outside view mode 6 a node goes after the last cell it is behind, stopping at the
            // first cell it is not behind; in mode 6 it goes at the first cell it is behind.
            if (gameMode != 6) {
               for (int node = 0; node < layerSlotCounts[nodeRow]; node++) {
                  int insertAt = -1;
                  for (int item = firstOrdered; item < sortedCount; item++) {
                     int entryRow = getEntryRow(sortedCells[item]);
                     if (!isNodeEntry(sortedCells[item]) && (entryRow == nodeRow || entryRow == nodeRow - 1)) {
                        int entry;
                        // The row difference shifted by 10 gives the depth offset of the cell
                        // relative to the node, for example -1024 for the row in front.
                        if (!isVisibleAt(nodes[node], cellAt(segmentTiles[entryRow], (entry = sortedCells[item]) & 0x3fff), entryRow - nodeRow << 10)) {
                           break;
                        }
                        insertAt = item;
                     }
                  }
                  // With no matching cell the node is appended, so it is drawn after every cell
                  // listed so far.
                  if (insertAt == -1) {
                     sortedCells[sortedCount] = makeNodeEntry(nodeRow, node);
                     sortedCount++;
                  } else {
                     // insertNodeEntry is expected to shift the later entries up by one, which is why
                     // sortedCount is increased here as well.
                     insertNodeEntry(nodeRow, node, insertAt);
                     sortedCount++;
                  }
               }
            } else {
               for (int node = 0; node < layerSlotCounts[nodeRow]; node++) {
                  int insertAt = -1;
                  for (int item = firstOrdered; item < sortedCount; item++) {
                     int entryRow = getEntryRow(sortedCells[item]);
                     int entry;
                     if (!isNodeEntry(sortedCells[item]) && (entryRow == nodeRow || entryRow == nodeRow - 1)
                             && isVisibleAt(nodes[node], cellAt(segmentTiles[entryRow], (entry = sortedCells[item]) & 0x3fff), entryRow - nodeRow << 10)) {
                        insertAt = item;
                        insertNodeEntry(nodeRow, node, insertAt);
                        sortedCount++;
                        break;
                     }
                  }
                  if (insertAt == -1) {
                     sortedCells[sortedCount] = makeNodeEntry(nodeRow, node);
                     sortedCount++;
                  }
               }
            }
         }
      }
      // Nodes on row 0 are never merged with cells and always come last, so nothing in the scene
      // covers them.
      for (int node = 0; node < layerSlotCounts[0]; node++) {
         sortedCells[sortedCount] = makeNodeEntry(0, node);
         sortedCount++;
      }
      // rowSpread is one tenth of the x distance between rows 0 and 3.
      rowSpread = (curveTable[3] - curveTable[0]) / 10;
      for (int index = 0; index < sortedCount; index++) {
         int entry;
         // The low 14 bits of an entry hold the column, or the node index for node entries.
         int col = (entry = sortedCells[index]) & 0x3fff;
         int row;
         // The clip is reduced to end at this row's screen y when the row is the last one or when
         // neighboring rows do not rise steadily up the screen, such as on a crest, so that
         // farther geometry cannot show below it.
         if ((row = getEntryRow(sortedCells[index])) >= 6 || drawY[row + 1] >= drawY[row] || row > 0 && drawY[row - 1] <= drawY[row]) {
            GameBase.graphics.setClip(0, 0, viewWidth, drawY[row]);
         }
         if (isNodeEntry(sortedCells[index])) {
            layerSlots[row][col].draw();
         } else {
            int baseX = curveTable[row];
            int baseZ = waveTable[row];
            int rowBaseY = bonusTable[row];
            int scale = segmentScale[row];
            int cell;
            if ((cell = cellAt(segmentTiles[row], col)) != 0) {
               int trackSegment = segmentTiles[row];
               int cellSlot = col;
               int cellRow = row;
               int cellSegment = trackSegment;
               // A cell type of 16384 is a multi-part shape; parts are drawn in stored order, and
               // a colour part sets the colour for all parts after it.
               if ((cell & 0xe000) == 16384 && cellRow <= 7) {
                  int shapeId = cell & 0x1ff;
                  int shapeIndex = stripKinds[shapeId] & 0xff;
                  // Shape offsets are stored in units of 32, so a stored 3 shifts the shape by 96.
                  int shapeOffset = stripValues[shapeId] << 5;
                  int cellFlags = cell & 0x1e00;
                  int reserved = 0;
                  int shapeRow = cellRow;
                  int color = 0;
                  int[] xs = curveTable;
                  int[] zs = waveTable;
                  int[] ys = bonusTable;
                  int[] rows = segmentTiles;
                  int[] curveSums = segmentAngles;
                  int[] segmentCurves = angleDeltas;
                  int centerX = Layout.halfWidth;
                  int rowShift = scrollValue(rows[shapeRow]);
                  // Bit 0x800 mirrors the shape across the road centre by negating x; bit 0x200
                  // flips textures and triangles.
                  int mirrored = (cellFlags & 0x800) != 0 ? 1 : 0;
                  int flipped = (cellFlags & 0x200) != 0 ? 1 : 0;
                  int segment;
                  // Row indices wrap at segmentCount; for example with 40 segments, row 2 at base
                  // 39 maps to segment 1.
                  if ((segment = shapeRow + rows[0]) >= mapWidth) {
                     segment -= mapWidth;
                  }
                  int curveNear = -GameBase.fromFixed(curveSums[shapeRow]);
                  // Both shifts are always zero here, so nearX and farX come straight from the row
                  // x values.
                  int nearShift = 0 / 1024;
                  int curveFar = -GameBase.fromFixed(curveSums[shapeRow] + segmentCurves[segment]);
                  int farShift = 0 / 1024;
                  int nearScaled = scaleFixed(nearShift, GameConfig.fixedShift, 10);
                  int farScaled = scaleFixed(farShift, GameConfig.fixedShift, 10);
                  int nearX = nearScaled + xs[shapeRow];
                  int farX = farScaled + xs[shapeRow + 1];
                  int nearZ = zs[shapeRow];
                  int farZ = zs[shapeRow + 1];
                  // Per-unit steps along the row in fixed point; a part's depth field (data[3],
                  // data[5], and so on) scales them to place a point between this row and the
                  // next.
                  int stepX = GameBase.toFixed(farX - nearX) >> 10;
                  int stepZ = GameBase.toFixed(farZ - nearZ) >> 10;
                  int stepY = GameBase.toFixed(ys[shapeRow + 1] - ys[shapeRow]) >> 10;
                  for (int part = 0; part < shapeCommandCounts[shapeIndex]; part++) {
                     short[] data;
                     if ((data = shapeCommands[shapeIndex][part])[0] == 0) {
                        // Color part: RGB packed into three entries.
                        color = data[3] + (data[2] << 8) + (data[1] << 16);
                     } else if (data[0] == 1) {
                        // Flat rectangle.
                        if (nearZ + data[5] >= 100) {
                           int right;
                           int left;
                           if (mirrored != 0) {
                              // When mirrored, the x span is negated, so the right edge is
                              // computed first and the width is subtracted from it.
                              left = (right = -data[1] - (-nearX - GameBase.fromFixed(stepX * data[5])) - shapeOffset - rowShift) - data[3];
                           } else {
                              right = (left = data[1] + nearX + GameBase.fromFixed(stepX * data[5]) + shapeOffset + rowShift) + data[3];
                           }
                           int bottom;
                           int top = (bottom = data[2] + ys[shapeRow] + GameBase.fromFixed(stepY * data[5])) + data[4];
                           // One perspective factor is used for all four corners, so the rectangle
                           // stays axis-aligned on screen.
                           int projScale = (currentLevel << GameConfig.fixedShift) / (nearZ + data[5]);
                           int screenLeft = centerX + GameBase.fromFixed(left * projScale);
                           int screenRight = centerX + GameBase.fromFixed(right * projScale);
                           int screenTop = baseY - GameBase.fromFixed(top * projScale);
                           int screenBottom = baseY - GameBase.fromFixed(bottom * projScale);
                           GameBase.graphics.setColor(color);
                           fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        }
                     } else if (data[0] == 2) {
                        // Triangle, or a textured wall / floor quad.
                        int textured = (data[1] & 0x1000) != 0 ? 1 : 0;
                        int floorTexture = (data[1] & 0x400) != 0 ? 1 : 0;
                        int shiftA;
                        int shiftB;
                        int shiftC;
                        int pointDX;
                        // Bit 0x4000 makes the part follow the row's lateral shift as well as the
                        // shape offset.
                        if ((data[1] & 0x4000) != 0) {
                           shiftA = rowShift + shapeOffset;
                           if (mirrored != 0) {
                              shiftA = -shiftA;
                           }
                           shiftB = shiftA;
                           shiftC = shiftA;
                           pointDX = shiftA;
                        } else {
                           shiftA = shapeOffset;
                           shiftB = shapeOffset;
                           shiftC = shiftA;
                           pointDX = shiftA;
                        }
                        int pointAX;
                        int pointBX;
                        int pointCX;
                        if (mirrored != 0) {
                           pointAX = shiftA + (-data[2] - (-nearX - GameBase.fromFixed(stepX * data[3])));
                           pointBX = shiftB + (-data[5] - (-nearX - GameBase.fromFixed(stepX * data[6])));
                           pointCX = shiftC + (-data[8] - (-nearX - GameBase.fromFixed(stepX * data[9])));
                           // The fourth floor corner uses the x of point A at the depth of point
                           // C, making a trapezoid whose far edge runs from D to C.
                           if (floorTexture != 0) {
                              pointDX += -data[2] - (-nearX - GameBase.fromFixed(stepX * data[9]));
                           }
                        } else {
                           pointAX = shiftA + (data[2] + nearX + GameBase.fromFixed(stepX * data[3]));
                           pointBX = shiftB + (data[5] + nearX + GameBase.fromFixed(stepX * data[6]));
                           pointCX = shiftC + (data[8] + nearX + GameBase.fromFixed(stepX * data[9]));
                           if (floorTexture != 0) {
                              pointDX += data[2] + nearX + GameBase.fromFixed(stepX * data[9]);
                           }
                        }
                        int pointAZ = nearZ + GameBase.fromFixed(stepZ * data[3]);
                        int pointBZ = nearZ + GameBase.fromFixed(stepZ * data[6]);
                        int pointCZ = nearZ + GameBase.fromFixed(stepZ * data[9]);
                        int pointAY = data[4] + ys[shapeRow] + GameBase.fromFixed(stepY * data[3]);
                        int pointBY = data[7] + ys[shapeRow] + GameBase.fromFixed(stepY * data[6]);
                        int pointCY = data[10] + ys[shapeRow] + GameBase.fromFixed(stepY * data[9]);
                        // The part is kept if any corner lies in the 100 to 7168 depth band;
                        // triangles finish their own clipping in projectTriangle.
                        if ((pointAZ >= 100 || pointBZ >= 100 || pointCZ >= 100)
                                && (pointAZ <= 7168 || pointBZ <= 7168 || pointCZ <= 7168)) {
                           if (textured == 0 && floorTexture == 0) {
                              // For flipped cells bit 0x8000 is added to the flags passed to
                              // projectTriangle.
                              int flags = flipped != 0 ? data[1] | 0x8000 : data[1];
                              int filled = 1;
                              triangleBuffer[0] = pointAX;
                              triangleBuffer[1] = pointAZ;
                              triangleBuffer[2] = pointAY;
                              triangleBuffer[3] = pointBX;
                              triangleBuffer[4] = pointBZ;
                              triangleBuffer[5] = pointBY;
                              triangleBuffer[6] = pointCX;
                              triangleBuffer[7] = pointCZ;
                              triangleBuffer[8] = pointCY;
                              animTimers[9] = color;
                              animTimers[10] = flags;
                              // The deepest corner is passed along with the triangle, presumably
                              // for depth ordering.
                              animTimers[11] = Math.max(Math.max(pointAZ, pointBZ), pointCZ);
                              projectTriangle(triangleBuffer, true);
                           } else if (pointAZ >= 100) {
                              // Clip the far points to the near plane.
                              if (pointCZ < 100) {
                                 if (floorTexture != 0) {
                                    if (pointCZ != pointBZ) {
                                       pointCX = pointBX + (pointCX - pointBX) * (100 - pointBZ) / (pointCZ - pointBZ);
                                       pointDX = pointAX + (pointDX - pointAX) * (100 - pointBZ) / (pointCZ - pointBZ);
                                       pointCY = pointBY + (pointCY - pointBY) * (100 - pointBZ) / (pointCZ - pointBZ);
                                    }
                                 } else {
                                    if (pointAZ != pointBZ) {
                                       pointBX = pointAX + (pointBX - pointAX) * (100 - pointAZ) / (pointBZ - pointAZ);
                                       pointCX = pointAX + (pointCX - pointAX) * (100 - pointAZ) / (pointBZ - pointAZ);
                                    }
                                    pointBZ = 100;
                                 }
                                 pointCZ = 100;
                              }
                              int screenAX = centerX + pointAX * currentLevel / pointAZ;
                              int screenAY = baseY - pointAY * currentLevel / pointAZ;
                              int screenBX = centerX + pointBX * currentLevel / pointBZ;
                              int screenBY = baseY - pointBY * currentLevel / pointBZ;
                              int screenCY = baseY - pointCY * currentLevel / pointCZ;
                              if (floorTexture != 0) {
                                 // Floor texture, drawn in horizontal spans.
                                 int screenCX = centerX + pointCX * currentLevel / pointCZ;
                                 int screenDX = centerX + pointDX * currentLevel / pointCZ;
                                 int flipBits = 0;
                                 int paletteRow = color >> 16 & 0xff;
                                 int spanRightFar = screenCX;
                                 int spanLeftFar = screenDX;
                                 int spanRight = screenBX;
                                 int spanLeft = screenAX;
                                 int spanBottom = screenCY;
                                 int spanTop = screenAY;
                                 // Texture ids for shapes start at 148; the low byte of the colour
                                 // selects the texture and bits 16 to 23 select the palette row.
                                 int texture = 148 + (color & 0xff);
                                 int height;
                                 if ((height = spanBottom - spanTop) > 0) {
                                    int visibleRows = height;
                                    // Rows above the screen are not counted, so the buffer only
                                    // holds visible rows.
                                    if (spanTop < 0) {
                                       visibleRows -= 0 - spanTop;
                                    }
                                    if (spanBottom > viewHeight) {
                                       visibleRows -= spanBottom - viewHeight;
                                    }
                                    if (visibleRows > 0) {
                                       int texWidth = bitmapTables[texture][0] & 0xffff;
                                       int texHeight;
                                       // The texture v step per screen row spreads the whole
                                       // texture height over the full span height, including
                                       // clipped rows.
                                       int texStepV = GameBase.toFixed(texHeight = bitmapTables[texture][1] & 0xffff) / height;
                                       int texV = 0;
                                       int texUStart = 0;
                                       int leftFixed = GameBase.toFixed(spanLeft);
                                       int rightFixed = GameBase.toFixed(spanRight);
                                       int leftStep = GameBase.toFixed(spanLeftFar - spanLeft) / height;
                                       int rightStep = GameBase.toFixed(spanRightFar - spanRight) / height;
                                       if (spanTop < 0) {
                                          // When the top is clipped, texture v and both edges are
                                          // advanced by the skipped rows so the visible part lines
                                          // up with an unclipped draw.
                                          texV = 0 + texStepV * (0 - spanTop);
                                          leftFixed += leftStep * (0 - spanTop);
                                          rightFixed += rightStep * (0 - spanTop);
                                          spanLeft = GameBase.fromFixed(leftFixed);
                                          spanRight = GameBase.fromFixed(rightFixed);
                                          spanTop = 0;
                                       }
                                       int texOffset;
                                       if ((texOffset = GameBase.fromFixed(texV)) >= 0 && texOffset < texHeight) {
                                          texOffset *= texWidth;
                                          if (spanBottom > viewHeight) {
                                             // Moving the bottom edge up to the screen bottom also
                                             // moves the far edge ends back by the same number of
                                             // steps.
                                             spanLeftFar = GameBase.fromFixed(GameBase.toFixed(spanLeftFar) - leftStep * (spanBottom - viewHeight));
                                             spanRightFar = GameBase.fromFixed(GameBase.toFixed(spanRightFar) - rightStep * (spanBottom - viewHeight));
                                             spanBottom = viewHeight;
                                          }
                                          int minX;
                                          if ((minX = Math.min(spanLeft, spanLeftFar)) < 0) {
                                             minX = 0;
                                          }
                                          int maxX;
                                          if ((maxX = Math.max(spanRight, spanRightFar)) > viewWidth) {
                                             maxX = viewWidth;
                                          }
                                          int bufferWidth;
                                          int bufferSize;
                                          // The pixel buffer is used only when the rectangle holds
                                          // fewer than 21000 pixels; larger spans are not drawn.
                                          if ((bufferWidth = maxX - minX) > 0 && (bufferSize = bufferWidth * visibleRows) < 21000) {
                                             fillBuffer(pixelBuffer, 0, bufferSize);
                                             int[] palette = null;
                                             byte[] indexed = null;
                                             int[] rgb = null;
                                             int usePalette = 0;
                                             if (chunkData[texture] != null) {
                                                // spriteFlags holds one bit per texture, eight
                                                // textures per byte; for example texture 150 uses
                                                // byte 18, bit 6.
                                                if ((spriteFlags[texture >> 3] & 1 << (texture & 7)) != 0) {
                                                   palette = chunkMeta[spriteSource[texture] & 0xff][paletteRow];
                                                } else {
                                                   palette = chunkLinks[spriteSource[texture] & 0xff][paletteRow];
                                                }
                                                indexed = chunkData[texture];
                                             } else {
                                                rgb = spritePixels[texture];
                                             }
                                             if (palette != null) {
                                                usePalette = 1;
                                             }
                                             int spanCount = 0;
                                             int spanStart = 0;
                                             int spanEnd = 0;
                                             int bufferOffset = 0;
                                             int right = GameBase.fromFixed(rightFixed);
                                             int left = GameBase.fromFixed(leftFixed);
                                             for (int y = spanTop; y < spanBottom; y++) {
                                                if (right > left && left < viewWidth && right >= 0) {
                                                   int texU = 0;
                                                   // u runs across texWidth - 1 for each row, so each
                                                   // span maps onto the whole texture width whatever
                                                   // its screen length.
                                                   int texStepU = GameBase.toFixed(texWidth - 1) / (right - left);
                                                   if (left < minX) {
                                                      texU = (minX - left) * texStepU + 0;
                                                      left = minX;
                                                   }
                                                   if (right > maxX) {
                                                      right = maxX;
                                                   }
                                                   int pixel = left - minX + bufferOffset;
                                                   for (int x = left; x < right; x++) {
                                                      int u = GameBase.fromFixed(texU);
                                                      if (usePalette != 0) {
                                                         pixelBuffer[pixel] = palette[indexed[u + texOffset] & 0xff];
                                                      } else {
                                                         pixelBuffer[pixel] = rgb[u + texOffset];
                                                      }
                                                      pixel++;
                                                      texU += texStepU;
                                                   }
                                                }
                                                // The buffer row stride is bufferWidth even if a row
                                                // is empty, keeping row y at offset (y - spanTop) *
                                                // bufferWidth.
                                                bufferOffset += bufferWidth;
                                                leftFixed += leftStep;
                                                right = GameBase.fromFixed(rightFixed += rightStep);
                                                left = GameBase.fromFixed(leftFixed);
                                                int texRow;
                                                // Rounding could push v past the last texture row,
                                                // so it is held at texHeight - 1.
                                                if ((texRow = GameBase.fromFixed(texV += texStepV)) >= texHeight) {
                                                   texRow = texHeight - 1;
                                                }
                                                texOffset = texRow * texWidth;
                                             }
                                             // The buffer is drawn with alpha enabled, so pixels
                                             // left cleared by clearBuffer are presumably
                                             // transparent.
                                             GameBase.graphics.drawRGB(pixelBuffer, 0, bufferWidth, minX, spanTop, bufferWidth, visibleRows, true);
                                          }
                                       }
                                    }
                                 }
                              } else {
                                 // Wall texture, drawn in vertical columns.
                                 int screenDY = baseY - pointCY * currentLevel / pointAZ;
                                 // A wall seen from behind is culled unless the cell is mirrored;
                                 // mirrored walls are turned around by swapping their left and
                                 // right edges.
                                 if (screenAX > screenBX) {
                                    if (mirrored == 0) {
                                       continue;
                                    }
                                    int swapX = screenAX;
                                    screenAX = screenBX;
                                    screenBX = swapX;
                                    int swapTop = screenAY;
                                    screenAY = screenBY;
                                    screenBY = swapTop;
                                    int swapBottom = screenCY;
                                    screenCY = screenDY;
                                    screenDY = swapBottom;
                                 }
                                 int paletteRow = color >> 16 & 0xff;
                                 int flipBits = flipped != 0 ? 1 : 0;
                                 int bottomLeft = screenDY;
                                 int bottomRight = screenCY;
                                 int topRight = screenBY;
                                 int right = screenBX;
                                 int topLeft = screenAY;
                                 int left = screenAX;
                                 int texture = 148 + (color & 0xff);
                                 if (right > left) {
                                    int visibleCols;
                                    int width = visibleCols = right - left;
                                    if (left < 0) {
                                       visibleCols -= 0 - left;
                                    }
                                    if (right > viewWidth) {
                                       visibleCols -= right - viewWidth;
                                    }
                                    if (visibleCols > 0) {
                                       int texWidth = bitmapTables[texture][0] & 0xffff;
                                       int texHeight = bitmapTables[texture][1] & 0xffff;
                                       // Each screen column steps u across texWidth - 1, and a
                                       // flipped wall starts at the last column and steps
                                       // backward.
                                       int texStepU = GameBase.toFixed(texWidth - 1) / width;
                                       int texU = 0;
                                       if ((flipBits & 1) != 0) {
                                          texU = GameBase.toFixed(texWidth - 1);
                                          texStepU = -texStepU;
                                       }
                                       int topStep = GameBase.toFixed(topRight - topLeft) / width;
                                       int bottomStep = GameBase.toFixed(bottomRight - bottomLeft) / width;
                                       int topFixed = GameBase.toFixed(topLeft);
                                       int bottomFixed = GameBase.toFixed(bottomLeft);
                                       if (left < 0) {
                                          texU += texStepU * (0 - left);
                                          topFixed += topStep * (0 - left);
                                          bottomFixed += bottomStep * (0 - left);
                                          topLeft = GameBase.fromFixed(topFixed);
                                          bottomLeft = GameBase.fromFixed(bottomFixed);
                                          left = 0;
                                       }
                                       int column;
                                       // The whole wall is skipped if the starting texture column
                                       // after the left clip falls outside the texture.
                                       if ((column = GameBase.fromFixed(texU)) >= 0 && column < texWidth) {
                                          if (right > viewWidth) {
                                             topRight = GameBase.fromFixed(GameBase.toFixed(topRight) - topStep * (right - viewWidth));
                                             bottomRight = GameBase.fromFixed(GameBase.toFixed(bottomRight) - bottomStep * (right - viewWidth));
                                             right = viewWidth;
                                          }
                                          int minY;
                                          if ((minY = Math.min(topLeft, topRight)) < 0) {
                                             minY = 0;
                                          }
                                          int maxY;
                                          if ((maxY = Math.max(bottomRight, bottomLeft)) > viewHeight) {
                                             maxY = viewHeight;
                                          }
                                          int bufferHeight;
                                          int bufferSize;
                                          // As for floors, buffers of 21000 pixels or more are
                                          // skipped instead of drawn.
                                          if ((bufferHeight = maxY - minY) > 0 && (bufferSize = bufferHeight * visibleCols) < 21000) {
                                             fillBuffer(pixelBuffer, 0, bufferSize);
                                             int[] palette = null;
                                             byte[] indexed = null;
                                             int[] rgb = null;
                                             if (chunkData[texture] != null) {
                                                if ((spriteFlags[texture >> 3] & 1 << (texture & 7)) != 0) {
                                                   palette = chunkMeta[spriteSource[texture] & 0xff][paletteRow];
                                                } else {
                                                   palette = chunkLinks[spriteSource[texture] & 0xff][paletteRow];
                                                }
                                                indexed = chunkData[texture];
                                             } else {
                                                rgb = spritePixels[texture];
                                             }
                                             int top = GameBase.fromFixed(topFixed);
                                             int bottom = GameBase.fromFixed(bottomFixed);
                                             for (int x = left; x < right; x++) {
                                                if (top < bottom && bottom >= minY && top < maxY) {
                                                   int bufferX = x - left;
                                                   int texV = 0;
                                                   int texRow = 0;
                                                   int texel = column;
                                                   // v spans texHeight - 1 over each column's height,
                                                   // so a taller column stretches the same texture
                                                   // further.
                                                   int texStepV = GameBase.toFixed(texHeight - 1) / (bottom - top);
                                                   if (top < minY) {
                                                      int skipped = texStepV * (minY - top);
                                                      texRow = GameBase.fromFixed(texV = skipped + 0);
                                                      texel += GameBase.fromFixed(skipped) * texWidth;
                                                      top = minY;
                                                   }
                                                   // The buffer is column-interleaved with row stride
                                                   // visibleCols, which is why the pixel moves by
                                                   // visibleCols on each row.
                                                   int pixel = bufferX + visibleCols * (top - minY);
                                                   if (bottom > maxY) {
                                                      bottom = maxY;
                                                   }
                                                   for (; top < bottom; top++) {
                                                      if (palette != null) {
                                                         pixelBuffer[pixel] = palette[indexed[texel] & 0xff];
                                                      } else {
                                                         pixelBuffer[pixel] = rgb[texel];
                                                      }
                                                      pixel += visibleCols;
                                                      int newRow = GameBase.fromFixed(texV += texStepV);
                                                      // texel moves by whole texture rows only when v
                                                      // crosses a row boundary, so no multiply is done per
                                                      // pixel.
                                                      if (texRow != newRow) {
                                                         texel += (newRow - texRow) * texWidth;
                                                         texRow = newRow;
                                                      }
                                                   }
                                                }
                                                topFixed += topStep;
                                                bottomFixed += bottomStep;
                                                texU += texStepU;
                                                top = GameBase.fromFixed(topFixed);
                                                bottom = GameBase.fromFixed(bottomFixed);
                                                column = GameBase.fromFixed(texU);
                                             }
                                             GameBase.graphics.drawRGB(pixelBuffer, 0, visibleCols, left, minY, visibleCols, bufferHeight, true);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     } else if (data[0] == 3) {
                        // Line, clipped to the near plane.
                        int startZ = nearZ + GameBase.fromFixed(stepZ * data[3]);
                        int endZ = nearZ + GameBase.fromFixed(stepZ * data[6]);
                        int farEndZ;
                        // A line is drawn only if at least one end lies at or beyond the near
                        // plane; the near end is then moved along the line to depth 100.
                        if ((farEndZ = Math.max(startZ, endZ)) >= 100) {
                           int shiftA = rowShift + shapeOffset;
                           if (mirrored != 0) {
                              shiftA = -shiftA;
                           }
                           int startX;
                           int endX;
                           if (mirrored != 0) {
                              startX = shiftA + (-data[2] - (-nearX - GameBase.fromFixed(stepX * data[3])));
                              endX = shiftA + (-data[5] - (-nearX - GameBase.fromFixed(stepX * data[6])));
                           } else {
                              startX = shiftA + (data[2] + nearX + GameBase.fromFixed(stepX * data[3]));
                              endX = shiftA + (data[5] + nearX + GameBase.fromFixed(stepX * data[6]));
                           }
                           int startY = data[4] + ys[shapeRow] + GameBase.fromFixed(stepY * data[3]);
                           int endY = data[7] + ys[shapeRow] + GameBase.fromFixed(stepY * data[6]);
                           if (startZ < 100) {
                              // If startZ is below 100, endZ must be at least 100, so endZ -
                              // startZ is positive and never zero.
                              startX += (100 - startZ) * (endX - startX) / (endZ - startZ);
                              startY += (100 - startZ) * (endY - startY) / (endZ - startZ);
                              startZ = 100;
                           } else if (endZ < 100) {
                              endX += (100 - endZ) * (startX - endX) / (startZ - endZ);
                              endY += (100 - endZ) * (startY - endY) / (startZ - endZ);
                              endZ = 100;
                           }
                           int startScale = (currentLevel << GameConfig.fixedShift) / startZ;
                           int endScale = (currentLevel << GameConfig.fixedShift) / endZ;
                           int screenX1 = centerX + GameBase.fromFixed(startX * startScale);
                           int screenX2 = centerX + GameBase.fromFixed(endX * endScale);
                           int screenY1 = baseY - GameBase.fromFixed(startY * startScale);
                           int screenY2 = baseY - GameBase.fromFixed(endY * endScale);
                           GameBase.graphics.setColor(color);
                           GameBase.graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
                        }
                     } else if (data[0] == 6) {
                        // Textured strip.
                        int stripIndex = data[8] & 0xff;
                        int paletteIndex = data[9] & 0xff;
                        boolean opaque = (data[10] & 0xff) == 255;
                        int startX;
                        int endX;
                        if (mirrored != 0) {
                           startX = -(rowShift + shapeOffset) - data[2] - (-nearX - GameBase.fromFixed(stepX * data[3]));
                           endX = -(rowShift + shapeOffset) - data[5] - (-nearX - GameBase.fromFixed(stepX * data[6]));
                        } else {
                           startX = rowShift + shapeOffset + data[2] + nearX + GameBase.fromFixed(stepX * data[3]);
                           endX = rowShift + shapeOffset + data[5] + nearX + GameBase.fromFixed(stepX * data[6]);
                        }
                        int depth;
                        // The strip is placed at the depth of its start point alone, and both ends
                        // are projected with that depth.
                        if ((depth = nearZ + GameBase.fromFixed(stepZ * data[3])) >= 100) {
                           int posY = data[4] + ys[shapeRow] + GameBase.fromFixed(stepY * data[3]);
                           int screenX1 = centerX + startX * currentLevel / depth;
                           int screenX2 = centerX + endX * currentLevel / depth;
                           int screenY = baseY - posY * currentLevel / depth;
                           // The scale is the fixed-point ratio of on-screen width to texture
                           // width; a 64-pixel-wide strip with a 32-wide texture gives 2.0.
                           int repeat = GameBase.toFixed(Math.abs(screenX2 - screenX1)) / bitmapTables[stripIndex + 148][0];
                           int spriteTexture;
                           int spriteScale;
                           int min;
                           int spriteY;
                           int spriteFlip;
                           if (flipped != 0) {
                              spriteTexture = stripIndex + 148;
                              spriteScale = repeat;
                              min = Math.min(screenX1, screenX2);
                              spriteY = screenY;
                              spriteFlip = 0;
                           } else {
                              spriteTexture = stripIndex + 148;
                              spriteScale = repeat;
                              // Mirrored strips are anchored at their larger x and drawn flipped
                              // so they extend to the left.
                              min = mirrored != 0 ? Math.max(screenX1, screenX2) : Math.min(screenX1, screenX2);
                              spriteY = screenY;
                              if (mirrored != 0) {
                                 spriteFlip = 1;
                              } else {
                                 spriteFlip = 0;
                              }
                           }
                           blitSprite(spriteTexture, spriteScale, min, spriteY, spriteFlip, paletteIndex, opaque);
                        }
                     }
                  }
               } else if ((cell & 0xe000) == 40960) {
                  // Roadside object.
                  int flip = (cell & 0x800) != 0 ? 1 : 0;
                  int objectId = cell & 0x1ff;
                  if (objectArgs[objectId] <= player.lap && objects[objectId] != null) {
                     Sprite sprite;
                     int spriteX = (sprite = objects[objectId]).posX;
                     int type = objectTypes[objectId] & 0xff;
                     int range = objectTypeSprites[type][3] * 100;
                     int distance;
                     // An animation is started only once, while the object is between 1000 and its
                     // range (parameter 3 times 100) away, and only for objects with parameter 4
                     // equal to 1.
                     if ((distance = Node.distance(0, cellSegment, 0, 0, player.trackPosition, player.trackFraction)) > 0 && sprite.loopCount == 0 && objectTypeSprites[type][4] == 1 && distance >= 1000
                             && distance < range && !sprite.forceStep) {
                        sprite.setForceStep(true);
                     }
                     int worldX = spriteX + baseX;
                     int worldY = objectHeights[type] + rowBaseY;
                     int dx = worldX - player.laneOffset;
                     int dz = baseZ;
                     int absX = dx;
                     if (dx < 0) {
                        absX = -absX;
                     }
                     if (dz < 0) {
                        dz = -dz;
                     }
                     int minAxis = absX;
                     if (dz < absX) {
                        minAxis = dz;
                     }
                     // Approximate distance without a square root.
                     int approx = absX + dz - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 3);
                     if (distance > 0 && approx >= 450) {
                        if (approx < 900) {
                           // Below 900 the distance is pulled toward 900 by a factor of five, for
                           // example 600 becomes 840, which limits how large near sprites grow.
                           approx = 900 - (900 - approx) / 5;
                        }
                        int baseScale;
                        // The scale is 1.5 times 450/(approx - 450) in fixed point; at approx 900
                        // that is 1.5.
                        int spriteScale = (baseScale = GameBase.toFixed(450) / (approx - 450)) + (baseScale >> 1);
                        int screenX = Layout.halfWidth + GameBase.fromFixed(worldX * scale);
                        int screenY = baseY - GameBase.fromFixed(worldY * scale);
                        if (screenId >= 61) {
                           sprite.step();
                        }
                        try {
                           // A cell state of 1 draws the shared overlay sprite in place of the
                           // object; overlay sprite ids follow the object sprite ids, which start
                           // at 253.
                           if (objectCellStates[cellSegment * mapHeight + cellSlot] == 1) {
                              if (Node.overlayTimer > 0 && overlaySprites[type] != null && !overlaySprites[type].hidden) {
                                 overlaySprites[type].step();
                                 drawSprite(253 + objectTypeSprites.length + type, spriteScale, overlaySprites[type].animIndex, overlaySprites[type].frameIndex, screenX + Node.overlayOffsetX, screenY, Node.overlayFlip);
                              }
                           } else {
                              drawSprite(type + 253, spriteScale, sprite.animIndex, sprite.frameIndex, screenX, screenY, flip != 0 ? 1 : 0);
                           }
                        } catch (Exception e) {
                           Exception error = e;
                           e.printStackTrace();
                        }
                     } else if (objectCellStates[cellSegment * mapHeight + cellSlot] == 0) {
                        objectCellStates[cellSegment * mapHeight + cellSlot] = -1;
                     }
                  }
               } else if ((cell & 0xe000) == 32768 && player.trackPosition == cellSegment && player.lap <= triggerLimit) {
                  int markerShape;
                  markerIndex = markerShape = cell & 0x1ff;
                  markerTimer = 10000;
               }
            }
         }
         // The full view clip is restored after every entry, since the row clip above is set only
         // for some entries.
         GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
         sortedCells[index] = 0;
      }
      // After the scene, the clip is reset to the whole screen for later drawing.
      setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
   }

	
	//race status
	private static final int RACE_CTRL = 0;

	private static final int RACE_START = 1;

	private static final int RACE_READY = 2;

	private static final int RACE_FLY = 3;

	private static final int RACE_FALLING = 4;

	private static final int RACE_RESULT = 5;

	private static int bounceCount;

	private static int lastBonus;

	
	private static int carFrame;

	private static int angularSpeed;

	private static int offsetX;

	private static int offsetY;

	private static int velX;

	private static int velY;

	/**
	 * The launch speed is twice the swing's tangent speed: scaleDivisor is the angle units in one
	 * radian, and scaleMultiplier (one in fixed point) makes the speed fixed-point pixels a second,
	 * the unit of posX and posY.
	 */
	private static final int scaleDivisor = toAngle(180) * 7 / 22;

	private static final int scaleMultiplier = 1 << GameConfig.fixedShift;

    private static int posX = 0;

    private static int posY = 0;

	private static int speedScale;

	private static int speedA;

	private static int speedB;

	private static int slideTime = 0;

	private static int startDelay;

	private static int scrollA;

	private static int scrollB;

	private static int scrollC;

	
	//angle control
	private static int tiltCount;

	private static int steerRate;

	private static int sampleCount;

	private static int sampleColumn;

	static boolean nextCourseChosen;

	static int slotIndex;

	static int slotCount;

	static int[] layoutValues;

	static short[][] tileRows;

	static int areaX;

	static int areaY;

	static int areaWidth;

	static int areaHeight;

	static int[] stageValues;

	static int[][][] stageTables;

	private static int cameraOffsetX;

	
	private static int cellAt(int x, int y){
		return cellData[x * mapHeight + y];
	}

	
	/**
	 * A packed entry holds its row in bits 16-23, a type flag in bit 14 (cell) or bit 15 (node), and
	 * the column or node index in the low bits.
	 */
	private static int getEntryRow(int cell){
		return cell >>> 16 & 0xFF;
	}

	private static boolean isNodeEntry(int cell){
		return((cell&0x8000)!=0);
	}

		
	private static int makeCellEntry(int cell, int power){
		return((cell<<16)|0x4000|power);
	}

	private static int makeNodeEntry(int cell, int power){
		return((cell<<16)|0x8000|power);
	}

	
	/**
	 * Shifts entries [index, sortedCount) one slot up; the caller must ensure sortedCount is below
	 * the array capacity and must bump sortedCount itself.
	 */
	private static void insertNodeEntry(int nodeRow, int node, int index){
		for(int i=sortedCount;i>index;i--){
			sortedCells[i]=sortedCells[i-1];
		}
		sortedCells[index]=makeNodeEntry(nodeRow,node);
	}

	
	private static boolean isVisibleAt(Node node, int cell, int baseY) {
		
	    if (node.delay > 0 || node.isInactive()) {
	        return false;
	    }

	    // Only type-A cells (0x4000) can be visible; the node must also reach the higher of the
	    // two segment bound ends.
	    switch (cell & 0xE000) {
	        case 0x4000: {
	            int index = stripKinds[cell & 0x1FF] & 0xFF;

	            if (isUnboundedShape(index)) {
	                return false;
	            }

	            int boundsIndex = index << 2;
	            int firstY = shapeBounds[boundsIndex + 1] + baseY;
	            int secondY = shapeBounds[boundsIndex + 3] + baseY;
	      
	            if (node.trackFraction >= Math.min(firstY, secondY)) {
	                return true;
	            }

	            return false;
	        }

	        case 0xA000: {
	            return false;
	        }

	        default: {
	            return false;
	        }
	    }
	}


	static final void drawScrollingLayer() {		
		if(cellSpans[7] <= 0){
			return;
		}		
		
		intersectClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		graphics.setColor(bgColor);		
		fillRectClipped(clipBottom-cameraOffsetX, 95, clipWidth, drawY[7]-95);		
				
		intersectClip(cellOffsets[7], clipTop, cellSpans[7], screenHeight2);

		int r  = skylineY + carOffset;
		if ( r < drawY[7]){
			r = drawY[7];
		}
		
		// skylineY is temporarily shifted down by 95 for drawing and restored below, so the stored
		// value is unchanged after the call.
		boolean shifted = skylineY < 100;
		if (shifted){
			skylineY += 95;
		}	
	
		// With sceneLayout flag 6 set to 1, the band scrolls with frameCount and starts one label
		// width off-screen so there is no gap at the left edge.
		int drawX = Config.sceneLayout[levelIndex * 7 + 6]==1? -labelWidth+(frameCount%labelWidth):bandScrollX;		
		for (; drawX < screenWidth; drawX += labelWidth) 	{
			widgets[bandSprite].setPalette(0);
			widgets[bandSprite].drawFrameWithFlags(graphics, Config.sceneLayout[levelIndex * 7 + 2], drawX, skylineY-labelHeight+Config.sceneLayout[levelIndex * 7 + 5], 0);
		}		
		widgets[skylineSprite].setPalette(0);
		int s=widgets[skylineSprite].getAnimFrameCount(menuFrame);
		if(skylineX > (mBoundWidth <<1)){			
			widgets[skylineSprite].drawAnimFrame(graphics, menuFrame, frameCount % s, skylineX+(mBoundWidth <<1), skylineY, 0);			
		}else if(skylineX < -(mBoundWidth <<1)){			
			widgets[skylineSprite].drawAnimFrame(graphics, menuFrame, frameCount % s, skylineX-(mBoundWidth <<1), skylineY, 0);			
		}else{
			widgets[skylineSprite].drawAnimFrame(graphics, menuFrame, frameCount % s, skylineX, skylineY, 0);			
		}
		
		if(skylineX >0 ){
			widgets[skylineSprite].drawAnimFrame(graphics, menuFrame, frameCount % s, skylineX-mBoundWidth, skylineY, 0);			
		}else if(skylineX < 0){
			widgets[skylineSprite].drawAnimFrame(graphics, menuFrame, frameCount % s, skylineX+mBoundWidth, skylineY, 0);
		}
		if (shifted){
			skylineY -= 95;
		}
		
		if( r  < drawY[7]){			
			graphics.setColor(skylineFillColor);		
			fillRectClipped(0-cameraOffsetX, r, clipWidth, drawY[7]-r+1);
		}
		
	}

	
	
	private static void initHeights(){
		heights = new short [mapWidth * currentTurn];
		sampleCount = 0;
		sampleColumn = 0;
	}

	
	private static void clearHeights(){
		heights = null;
		sampleCount = 0;
		sampleColumn = 0;
	}

	
	/**
	 * Accumulates dy samples per column for height row max-1 and divides the sum by the sample
	 * count when the column changes. Inputs with max below 1 are ignored. A row at or beyond
	 * currentTurn only finalizes the previous column.
	 */
	static void addHeightSample(int max, int columnId, int dy){
		if (max < 1) {
			return ;
		}		
		max -= 1;
		if (max >= currentTurn) {
			if (columnId < sampleColumn ) {
				 // finalize previous column
	            if (sampleCount > 1 && max - 1 < currentTurn) {
	                heights[(max-1)*mapWidth + sampleColumn ] /= sampleCount;
	            }	            
	            sampleCount = 1;
	            sampleColumn = columnId ;
			}
			return ;
		}		
		if (columnId == sampleColumn ) {			
			heights[max*mapWidth + columnId ] += dy;
			sampleCount += 1;
		} else {
			if (sampleCount > 1) {
				if (columnId < sampleColumn ) {
					heights[(max-1)*mapWidth + sampleColumn ] /= sampleCount;
				} else {
					heights[max*mapWidth + sampleColumn ] /= sampleCount;
				}
			}
			heights[max*mapWidth + columnId ] += dy;
			sampleCount = 1;
			sampleColumn = columnId ;
		}		
	}

	
	
	
	
	private static void drawSwingGame() {
		int[] outArgs = new int[4];
		
		
		
		//draw the background
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			// far layer		
			scrollTo(scrollA, 0);						
			int baseY = screenHeight - widgets[40].getFrameHeight(0);
			int stepX = widgets[13].getFrameWidth(0);
			int lowY = baseY - widgets[13].getFrameHeight(0);
			int p = scrollA;
			int col = 0;
			while (p < screenWidth) {
				if (p > -stepX) 	{
					widgets[13].drawFrame(graphics, 0, col * stepX, lowY-widgets[13].getFrameOffsetY(0, 0));
				}
				p += stepX;
				col++;
			}
				
			scrollTo(0, 0);
			scrollTo(scrollB, 0);
			widgets[14].getFrameWidth(0);
			widgets[14].getFrameHeight(0);			
			
			// area above the ground
			scrollTo(0, 0);
			graphics.setColor(0x40B0D8);			
			graphics.fillRect(0, 0, screenWidth, lowY);
						
			// ground
			scrollTo(scrollC, 0);
			col = 0;
			int p2=scrollC;
			while (p2 < screenWidth) {
				if (p2 > -screenWidth){
					widgets[40].drawFrame(graphics, 1, col * screenWidth, baseY);
				}
				p2 += screenWidth;
				col++;
			}
		}
			
		scrollTo(0, 0);
		if(screenId!=75&&screenId!=28){
			widgets[28].drawFrame(graphics, 35, 0, screenHeight - 8 - 160 -75);
		}
		
				
		widgets[39].drawFrame(graphics, 1, 240, Config.topY);
		widgets[39].frames.getFrameRect(1, 2, outArgs, 0);
		widgets[25].drawFrame(graphics, Config.spriteIds[carFrame + 1], 240 + outArgs[0], Config.topY + outArgs[1]);
		widgets[39].frames.getFrameRect(1, 0, outArgs, 0);
		//draw lifeLeft
		fonts[0].setPalette(1);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("x");
		// Lives left are shown as 3 minus the landings so far.
		textBuffer.append(3 - bounceCount);		
		
		drawText(textBuffer.toString(), 0, 240 + outArgs[0], Config.topY + outArgs[1], 20);		
		widgets[39].frames.getFrameRect(1, 1, outArgs, 0);
		fonts[0].setPalette(1);
		drawText(getText(30), 0, 240 + outArgs[0], Config.topY + outArgs[1],20);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(swingScore);
		textBuffer.append("/");
		textBuffer.append(behaviorData[levelIndex][stageIndex][1]);		
		
		drawText(textBuffer.toString(), 0, 240 + outArgs[0]+outArgs[2], Config.topY + outArgs[1],24);
		// contents according to states
		scrollTo(scrollC, 0);
		switch (swingPhase) {
			case RACE_CTRL:
			case RACE_START:
			case RACE_READY: {
				widgets[39].frames.getFrameRect(0, 0, outArgs, 0);
				graphics.setColor(0xFFFFFF);
				graphics.drawLine(50 + outArgs[2],
						Config.bottomY + outArgs[1] - 50, 50 + outArgs[2] - offsetX,
						Config.bottomY + outArgs[1] + offsetY);
				widgets[39].drawFrame(graphics, 0, 50, Config.bottomY);
				widgets[39].drawFrame(graphics, 2, 50 + outArgs[2], Config.bottomY);
				widgets[25].drawFrame(graphics, Config.spriteIds[carFrame], 50
						+ outArgs[2] - offsetX, Config.bottomY + outArgs[1]
						+ offsetY);
				break;
			}
			case RACE_FLY: {
				widgets[39].sprite.getFrameRect(0, 0, outArgs, 0);
				widgets[39].draw(graphics, 0, 50, Config.bottomY);
				widgets[39].draw(graphics, 2, 50 + outArgs[2], Config.bottomY);
				widgets[25].draw(graphics, Config.spriteIds[carFrame], 50
						+ outArgs[2] - offsetX, Config.bottomY + outArgs[1]
						+ offsetY);
				break;
			}
			case RACE_FALLING:
			case RACE_RESULT: {
				widgets[39].sprite.getFrameRect(0, 0, outArgs, 0);
				widgets[39].draw(graphics, 0, 50, Config.bottomY);
				
				if (!carLandingEffect.isFinished() || !commonLandingEffect.isFinished())
				{
	                if (frameCount / 2 % 2 == 0 && lastBonus > 0)
	                {
	                    // Blinks the frame of the zone hit: a bonus of 400 gives frame 1+2=3, and
	                    // 100 gives frame 4+2=6.
	                    final int hitZone = 4 - lastBonus / 100 + 1;
	                    widgets[39].drawFrame(graphics, hitZone + 2, 50 + outArgs[2], Config.bottomY);
	                } else
	                {
	                    widgets[39].draw(graphics, 2, 50 + outArgs[2], Config.bottomY);
	                }
	            } else
	            {
	                widgets[39].draw(graphics, 2, 50 + outArgs[2], Config.bottomY);
	            }
	
	            if (carLandingEffect != null && commonLandingEffect != null)
	            {
	                final int carHeight = widgets[25].getFrameHeight(Config.spriteIds[carFrame]);
	                final int landedX = 50 + outArgs[2] - offsetX;
	                final int landedY = ((Config.bottomY + outArgs[1]) + offsetY) + carHeight;
	
	                if (carLandingEffect.isFinished() && commonLandingEffect.isFinished())
	                {
	                    widgets[25].drawFrame(graphics, Config.spriteIds[carFrame + 3], landedX, landedY);
	                } else
	                {
	                    carLandingEffect.render();
	                    if (!commonLandingEffect.isFinished())
	                    {
	                        commonLandingEffect.render();
	                    }
	                    widgets[25].frames.getFrameRect(Config.spriteIds[carFrame + 3],offsetX < 0 ? 0 : 1, outArgs, 0);
	                    fonts[2].setPalette(2);
	                    // The bonus label rises by the frame height scaled by slideTime, which
	                    // grows with each frame while the effects run.
	                    drawText(String.valueOf(lastBonus), 2, (landedX + outArgs[0]), (landedY + outArgs[1]) - fromFixed(outArgs[3] * slideTime), 17);
	                }
	            }
				
				
				break;
			}
			default:
				break;
		}
		scrollTo(0, 0);
		
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		widgets[39].drawFrame(graphics, 7, 0, 0);
		
		widgets[39].frames.getFrameRect(7, 0, outArgs, 0);
		fonts[2].setPalette(0);
		drawText(getText(57), 2, outArgs[0], outArgs[1], 20);
		
		fonts[2].setPalette(2);
		if (swingPhase == RACE_READY && (frameCount / 6) % 2 == 0 && startDelay > -1) {
			int blinkTextId = 0x87 + levelOffset;
			int x2 = screenWidth >> 1;
			int y2 = screenHeight >> 1;
			drawText(getText(blinkTextId), 2, x2, y2, 3);
			
		} else if (swingPhase == RACE_FALLING && carLandingEffect.isFinished() && commonLandingEffect.isFinished()
				&& (frameCount / 6) % 2 == 0) {
			int blinkTextId = 0x88 + levelOffset;
			int x2 = screenWidth >> 1;
			int y2 = screenHeight >> 1;
			drawText(getText(blinkTextId), 2, x2, y2, 3);
		} else if (swingPhase == RACE_CTRL) {
			drawMessageBox();
		}		
	}

	
	private static void initSwingGame() {
		// Each car takes four consecutive spriteIds entries: +0 swinging, +1 HUD icon, +2 landing
		// effect, +3 landed pose.
		carFrame = behaviorData[levelIndex][stageIndex][3] << 2;
		bounceCount = 0;
		swingPhase = RACE_CTRL;
		swingScore = 0;
		randomizeSwing();
		scrollA = 0;
		scrollB = 0;
		scrollC = 0;
	}

	
	private static void resetSwing() {
		// The start angle is maxAngle scaled by speedA percent (100 to 130), so a swing may begin
		// beyond the clamp and is pulled back on the first update.
		angle = (toFixed(Config.maxAngle) * speedA) /100;
		steerRate = (Config.angleScale * behaviorData[levelIndex][stageIndex][2]) /100;		
		angularSpeed = 0;
		// The offsets are computed here with the previous speedScale, which is only updated a few
		// lines later; updateSwing recomputes them with the new value.
		offsetX = fromFixed(speedScale * sin(fromFixed(angle)));
		offsetY= fromFixed(speedScale * cos(fromFixed(angle)));
		velX = 0;
		velY = 0;
		posX = 0;
		posY = 0;
		// speedScale is the swing radius: 80 scaled by speedB percent, so 80 to 88 for speedB
		// between 80 and 110.
		speedScale=(80*speedB)/100;
		startDelay = 0;
		slideTime = 0;
		carLandingEffect = null;
		commonLandingEffect = null;
		lastBonus = 0;
	}


	private static void updateSwingGame() {
		
		int[] outArgs=new int[4];
		switch (swingPhase) {
		case RACE_CTRL: {			
			if (needsInit) {		
				needsInit = false;		
				resetSwing();
				introPage = 0;	
								
				startClip(39, introPage, false);
			}
			updateSwing();
			// Each message entry in frameTable[39] occupies two values, so length/2 is the count
			// of pages; once the key has stepped past the last page, play moves to RACE_START.
			if (introPage >= DialogData.dialogSets[39].length/2) {				
				needsInit=true;
				swingPhase = RACE_START;
			}else{
				if(isKeyPressed(5)){					
					closeMessage();					
					introPage++;
					if (introPage < DialogData.dialogSets[39].length/2) {			
					
						startClip(39, introPage, false);
					}
				}				
			}
			break;
		
		}	
		case RACE_START: {         
            if (needsInit) {
                needsInit = false;
            }
            updateSwing();
            scrollA -= 1;
            scrollB -= 2;
            scrollC -= 3;
            widgets[39].sprite.getFrameRect(0, 0, outArgs, 0);
            // Scrolling stops when the landing target (50 + outArgs[2]) sits at the screen centre.
            // The far, middle and ground layers move at 1, 2 and 3 pixels per frame, giving
            // parallax.
            if (scrollC <= -((50 + outArgs[2]) - (screenWidth >> 1))) {
                needsInit = true;
                swingPhase = RACE_READY;                       
            }
		}		
			break;   
		case RACE_READY: {           
           if (needsInit) {
               needsInit = false;
           }      

           updateSwing();

           if (startDelay <= -1) {
               startDelay += frameStep;
           }      

           // A press is only accepted once startDelay has climbed back above -1.
           if (startDelay <= -1 || (!isKeyPressed(5) && !isKeyPressed(18))) {
               break;
           }
           // Launch velocity is tangent to the swing: speedScale times angular speed, split by
           // cos/sin of the angle, with the horizontal part negated to match offsetX being
           // subtracted when drawing. Both are doubled and scaled by scaleMultiplier/scaleDivisor.
           velX = (-fromFixed((speedScale * fromFixed(angularSpeed) * cos(fromFixed(angle))) / scaleDivisor) << 1) * scaleMultiplier;
           velY = (fromFixed((speedScale * fromFixed(angularSpeed) * sin(fromFixed(angle))) / scaleDivisor) << 1) * scaleMultiplier;
           // Position switches to fixed point here so RACE_FLY can add fractional velocity steps
           // without losing precision.
           posX = toFixed(offsetX);
           posY = toFixed(offsetY);    

           needsInit = true;
           swingPhase = RACE_FLY;         
       } 
			break;
			
		case RACE_FLY: {			
			if (needsInit) {
                needsInit = false;                 
            }
            widgets[39].sprite.getFrameRect(0, 0, outArgs, 0);        
            int carHeight = widgets[25].getFrameHeight(Config.spriteIds[carFrame]);
            int groundY = (-outArgs[1]) - carHeight;

            // groundY is the ground line relative to the pivot frame; while the car is above it,
            // integrate position and add gravity to velY each frame.
            if (offsetY < groundY) {
                posX = posX + (fromFixed(velX * frameStep));
                posY = posY + (fromFixed(velY * frameStep));
                velY = velY + Config.gravity;
                offsetX = fromFixed(posX);
                offsetY = fromFixed(posY);

                // Overshoot past the ground is snapped back so the landing effects spawn exactly
                // on the ground.
                if (offsetY > groundY) {
                    offsetY = groundY;
                } 
                break;
            }
            offsetY = groundY;
            velX = 0;
            velY = 0;      
            // Effects are created only once per landing; resetSwing sets them back to null before
            // the next throw.
            if (carLandingEffect == null){
            	carLandingEffect = new Sprite(widgets[25].sprite, 50 + outArgs[2] - offsetX, Config.bottomY + outArgs[1] + offsetY + carHeight);
            	carLandingEffect.setAnimation(Config.spriteIds[carFrame + 2], 1);
            }

            if (commonLandingEffect == null){
            	commonLandingEffect = new Sprite(widgets[25].sprite, 50 + outArgs[2] - offsetX, Config.bottomY + outArgs[1] + offsetY + carHeight);
            	commonLandingEffect.setAnimation(3, 1);
            } 

            needsInit = true;
            swingPhase = RACE_FALLING;
            bounceCount = bounceCount + 1;
            slideTime = 0;          
            int[] k = new int[4];
            int leftEdge = 0;
            int rightEdge = 0;
            int pos = 0;

            // find the landing zone the car hit
            while (pos < 4) {
                widgets[39].frames.getFrameRect(2, pos, k, 0);
                leftEdge = k[0] + 0;
                rightEdge = 0 - k[0];

                if (-offsetX > leftEdge && -offsetX < rightEdge) {  
                    lastBonus = (4 - pos) * 100;
                    swingScore += lastBonus;
                    break;
                }
                pos++;
            }

            sendCommand(1, -1, 1, 100, 0);
            break;
		}
		case RACE_FALLING: {
			if (needsInit) {
                needsInit = false;
            }      

            if (carLandingEffect == null || carLandingEffect.isFinished()) {
            	 // After the third landing, the result is entered without waiting for a key press.
            	 if (isKeyPressed(5) || isKeyPressed(18) || bounceCount == 3) {
                     needsInit = true;

                     // With fewer than 3 landings, a new random swing is rolled and play returns
                     // straight to RACE_READY, skipping the control and scroll-in states.
                     if (bounceCount < 3) {
                         needsInit = true;
                         randomizeSwing();
                         resetSwing();
                         updateSwing();
                         swingPhase = RACE_READY;
                     } else {
                         roundOver = true;
                         updateRoundResult();
                         swingPhase = RACE_RESULT;
                     }
                 }
            } else {
            	 carLandingEffect.update(1);
                 commonLandingEffect.update(1);
                 slideTime += frameStep;
            }
			break;
		}
		
		case RACE_RESULT:
			if(needsInit){
				needsInit=false;
			}
			break;
		default:
			break;
		}
		
		drawSwingGame();
		
	}

	
	private static void randomizeSwing() {
		tiltCount = 0;		
		speedA = random(100, 130);
		speedB = random(80, 110);
	}


	
	private static void updateSwing() {
		int tmp;
		// The step is capped at frameInterval >> 3 so a long frame cannot push the angle far past the
		// clamp in a single update.
		if ((tmp = frameStep) > (frameInterval >> 3)){
			tmp = (frameInterval >> 3);
		}
		angularSpeed += (steerRate * tmp);
		angle = (angle - fromFixed(angularSpeed * tmp));
		// reverse the swing direction when the angle changes sign
		if (((steerRate & 0x8000) ^ (fromFixed(angle) & 0x8000)) != 0){
			steerRate = (~steerRate + 1);
		}
		// clamp to the maximum swing angle
		if (Math.abs(angle) > toFixed(Config.maxAngle)){
			angle = toFixed(Config.maxAngle);
			// After the sign flip above, a negative steerRate means the swing was heading to the
			// negative side, so the clamped angle is mirrored there.
			if ((steerRate & 0x8000) != 0){
				angle = (~angle + 1);
			}			
			angularSpeed = 0;
		}
		// offsetX/offsetY are the car's position on a circle of radius speedScale around the
		// pivot, recomputed from the new angle every update.
		offsetX = (fromFixed(speedScale * sin(fromFixed(angle))));
		offsetY = (fromFixed(speedScale * cos(fromFixed(angle))));
	
	}

    static byte[] rawData;

    static Sprite[] stageSprites;

    private static int totalDistance = 0;

    private static int launchPower = 0;

    private static int gaugeStep = 0;

    private static int powerStep = 0;

    private static int shakeX = 0;

    private static int shakeY = 0;

    private static int groundTileWidth;

    private static int groundTileHeight;

    private static int attempt;

    private static int state;

    private static Sprite launchSprite;

    private static int fuel;

    private static int[] debrisX;

    private static int[] debrisY;

    private static int[] debrisAngle;

    private static int motion;

    static boolean redrawScene = false;

    private static boolean stageReady = false;

    private static boolean useBackBuffer = false;

    private static boolean showBackBuffer = false;

    private static int textBase;

    private static int stage;

    static boolean dialogPending = true;

    private static int themeIndex;

    static boolean stageFinished;

    static int[] records;



    static short[][] imageInfo;

    private static int[][] imageRgb;

    private static int loadIndex;

    private static int loadProgress;

    static int level;

    static int[] settings;

    static short[][] tileMaps;

    static int[][][] animations;

    static int[][][] layouts;

    static int[][] positions;

    static int money;

    static int highScore;

    private static int dialogPage;

    static int playCount;

    static int lives;

    static int bonus;

    private static int midTileHeight;

    private static int midTileWidth;

    private static int farTileHeight;

    private static int farTileWidth;

    private static boolean[] spritesToLoad;

    private static int confirmTimer = -1;


    /**
     * Runs one step of the stage loader per call and returns true only at step 40, after switching
     * to screen 50. Step numbers without a case still advance initStep and loadProgress, so they
     * act as empty steps that pad the progress count.
     */
    private static boolean loadNextStep() {
        GameBase.refreshProgress();
        switch (initStep) {
            case 1:
                prepareLoad();
                textBase = 105;
                GameBase.loadPack(Config.textPacks[themeIndex], 1, 2);
                spritesToLoad = new boolean[63];
                break;
            case 2:
                GameBase.openResource("/5");
                fonts[1] = null;
                fonts[2] = null;
                loadFont(5, 2);
                prepareFontPalette(2, 0);
                prepareFontPalette(2, 2);
                GameBase.closeResource();
                break;
            case 7:
                initStage();
                stageReady = true;
                initStageView();
                break;
            case 13:
                loadIndex = 0;
                break;
            case 21:
                loadIndex = 0;
                break;
            case 24:
                GameBase.refreshProgress();
                break;
            case 25:
                // These marks pick which of the 63 sprite slots step 26 loads from archive "/7".
                // Later steps read sprites 13, 14, 25, 26, 28, 35, 37 and 40, so each of those
                // needs its mark here.
                spritesToLoad[28] = true;
                spritesToLoad[37] = true;
                spritesToLoad[35] = true;
                spritesToLoad[26] = true;
                spritesToLoad[25] = true;
                spritesToLoad[40] = true;
                spritesToLoad[13] = true;
                spritesToLoad[14] = true;
                loadIndex = 0;
                GameBase.openResource("/7");
                break;
            case 26:
                // loads one marked sprite per call and stays on this step until all are done
                while (loadIndex < 63 && !spritesToLoad[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 63) {
                    setLayer(loadIndex, false);
                    loadIndex++;
                    // This cancels the initStep++ at the end of the method, so step 26 repeats on
                    // the next call until every marked index has been loaded.
                    initStep--;
                    break;
                }
                // Reached only once no marked index is left. The mark table is dropped because
                // nothing after this step reads it.
                loadIndex = 0;
                spritesToLoad = null;
                break;
            case 27:
                // Tile sizes are cached here because drawBackground uses them as modulo divisors,
                // so sprites 40, 13 and 14 must already be loaded.
                groundTileHeight = widgets[40].getFrameHeight(0);
                groundTileWidth = widgets[40].getFrameWidth(0);
                farTileWidth = widgets[13].getFrameWidth(0);
                farTileHeight = widgets[13].getFrameHeight(0);
                midTileWidth = widgets[14].getFrameWidth(0);
                midTileHeight = widgets[14].getFrameHeight(0);
                launchSprite = widgets[26];
                widgets[25].setRegion(0, 0, -1, -1);
                widgets[25].flush();
                break;
            case 28:
                {
                    for (int i = 0; i < GameData.carImageIds.length; i++) {
                        loadFrameData(GameData.carImageIds[i], 25, GameData.carImageIds[i], null, false);
                    }
                    int moduleCount = widgets[25].sheet.moduleCount;
                    for (int i = 0; i < moduleCount; i++) {
                        widgets[25].setRegion(0, i, i, -1);
                    }
                    setLayer(25, false);
                    break;
                }
            case 29:
                widgets[26].setRegion(0, 0, -1, -1);
                widgets[26].flush();
                break;
            case 30:
                loadSpriteFrames(12, 26, 0);
                break;
            case 31:
                loadSpriteFrames(11, 26, 1);
                break;
            case 32:
                for (int i = 0; i < GameData.markerFrames.length; i++) {
                    loadFrameData(i + GameData.markerImageBase, 26, GameData.markerFrames[i], null, false);
                }
                break;
            case 33:
                widgets[35].setRegion(0, 0, -1, -1);
                widgets[35].flush();
                widgets[37].setRegion(0, 0, -1, -1);
                widgets[37].flush();
                messagePanel = widgets[37];
                break;
            case 34:
                widgets[40].setRegion(0, 0, -1, -1);
                widgets[40].flush();
                widgets[13].setRegion(0, 0, -1, -1);
                widgets[13].flush();
                break;
            case 35:
                widgets[28].setRegion(0, 0, -1, -1);
                widgets[28].flush();
                widgets[14].setRegion(0, 0, -1, -1);
                widgets[14].flush();
                altPanel = widgets[28];
                break;
            case 36:
                GameBase.closeResource();
                break;
            case 37:
                {
                    // combines body, car top and rocket into one image with the rocket and one without it
                    int bodyImage = GameData.bodyImage;
                    int rocketImage = GameData.rocketImage;
                    int topImage = GameData.carImageIds[carIndex];
                    // All three source RGB arrays must exist. Otherwise neither combined image is
                    // built, and drawStage later reads whatever imageRgb holds for the car images.
                    if (imageRgb != null && imageRgb[bodyImage] != null && imageRgb[rocketImage] != null && imageRgb[topImage] != null) {
                        short bodyWidth = imageInfo[bodyImage][0];
                        short bodyHeight = imageInfo[bodyImage][1];
                        short bodyPivotX = imageInfo[bodyImage][2];
                        short bodyPivotY = imageInfo[bodyImage][3];
                        short topWidth = imageInfo[topImage][0];
                        short topHeight = imageInfo[topImage][1];
                        short topPivotX = imageInfo[topImage][2];
                        short rocketWidth = imageInfo[rocketImage][0];
                        short rocketHeight = imageInfo[rocketImage][1];
                        short rocketPivotX = imageInfo[rocketImage][2];
                        // The car top overlaps the body by 7 rows, and the rocket overlaps the
                        // body's bottom by 10 rows. For example, body 20, top 15 and rocket 12
                        // give 20 + 15 - 7 + 12 - 10 = 30 rows.
                        int height = bodyHeight + topHeight - 7 + rocketHeight - 10;
                        int width = Math.max(Math.max(Math.max(Math.max(Math.max(topWidth + topPivotX, topWidth),
                                rocketWidth + rocketPivotX), rocketWidth), bodyWidth + bodyPivotX), bodyWidth);
                        // Every part is shifted left by the smallest pivot, so the
                        // leftmost-pivoted part starts at column 0.
                        int minPivotX = Math.min(bodyPivotX, Math.min(topPivotX, rocketPivotX));
                        int withRocket = GameData.rocketCarImage;
                        imageRgb[withRocket] = null;
                        imageRgb[withRocket] = new int[width * height];
                        if (imageInfo[withRocket] == null) {
                            imageInfo[withRocket] = new short[4];
                        }
                        imageInfo[withRocket][0] = (short) width;
                        imageInfo[withRocket][1] = (short) height;
                        imageInfo[withRocket][3] = (short) (bodyPivotY - (topHeight - 7));
                        imageInfo[withRocket][2] = (short) bodyPivotX;
                        int withoutRocket = GameData.carImage;
                        imageRgb[withoutRocket] = null;
                        imageRgb[withoutRocket] = new int[width * height];
                        if (imageInfo[withoutRocket] == null) {
                            imageInfo[withoutRocket] = new short[4];
                        }
                        imageInfo[withoutRocket][0] = (short) width;
                        imageInfo[withoutRocket][1] = (short) height;
                        imageInfo[withoutRocket][3] = (short) (bodyPivotY - (topHeight - 7));
                        imageInfo[withoutRocket][2] = (short) bodyPivotX;
                        // The body starts on row topHeight - 7, which is the 7-row overlap under
                        // the top. It is shifted right by its pivot minus the smallest pivot. With
                        // width 40, topHeight 15, bodyPivotX 6 and minPivotX 2, it starts at 8 *
                        // 40 + 4 = 324.
                        int bodyOffset = (topHeight - 7) * width + (bodyPivotX - minPivotX);
                        for (int row = 0; row < bodyHeight; row++) {
                            // The body is copied whole, rows included, into both images. It is
                            // drawn first so the top and the rocket can overwrite it where they
                            // overlap.
                            System.arraycopy(imageRgb[bodyImage], row * bodyWidth, imageRgb[withRocket], row * width + bodyOffset, bodyWidth);
                            System.arraycopy(imageRgb[bodyImage], row * bodyWidth, imageRgb[withoutRocket], row * width + bodyOffset, bodyWidth);
                        }
                        int dst = topPivotX - minPivotX;
                        int src = 0;
                        for (int row = 0; row < topHeight; row++) {
                            for (int col = 0; col < topWidth; col++) {
                                // A pixel value of 0 counts as transparent and is skipped, so the
                                // body shows through the top's empty pixels.
                                if (imageRgb[topImage][src + col] != 0) {
                                    imageRgb[withRocket][dst + col] = imageRgb[topImage][src + col];
                                    imageRgb[withoutRocket][dst + col] = imageRgb[topImage][src + col];
                                }
                            }
                            dst += width;
                            src += topWidth;
                        }
                        // The rocket starts 10 rows above the body's last row. The body ends at
                        // row topHeight - 7 + bodyHeight, and the rocket begins 10 rows before
                        // that.
                        dst = (topHeight + bodyHeight - 7 - 10) * width + (rocketPivotX - minPivotX);
                        src = 0;
                        for (int row = 0; row < rocketHeight; row++) {
                            for (int col = 0; col < rocketWidth; col++) {
                                if (imageRgb[rocketImage][src + col] != 0) {
                                    // The rocket is written only into the rocket image. The image
                                    // without the rocket keeps just the body and top, and it is
                                    // drawn once the fuel runs out.
                                    imageRgb[withRocket][dst + col] = imageRgb[rocketImage][src + col];
                                }
                            }
                            dst += width;
                            src += rocketWidth;
                        }
                        break;
                    }
                    new StringBuffer().append("Can't find the original RGB data for combinCarAndRocket ").append(carIndex)
                            .toString();
                    break;
                }
            case 39:
                Effect.loadData("/6", Config.levelThemes[levelIndex]);
                Effect.loadData("/6", 5);
                Effect.loadData("/6", 11);
                Effect.loadData("/6", 10);
                Effect.loadData("/6", 2);
                Effect.loadData("/6", -1);
                Effect.loadData("/6", -1);
                Effect.loadData("/6", 3);
                Effect.loadData("/6", 0);
                Effect.loadData("/6", -1);
                GameBase.closeResource();
                break;
            case 40:
                setState(50);
                GameBase.refreshProgress();
                return true;
            default:
                break;
        }
        initStep++;
        loadProgress++;
        GameBase.refreshProgress();
        return false;
    }


    /**
     * This resets the per-stage score, fuel and attempt count. The debris arrays, effect pool and
     * text buffer are allocated once and reused on later stages. The stage opens in state 6, the
     * intro dialog.
     */
    private static void initStage() {
        totalDistance = 0;
        fuel = GameData.startFuel;
        carIndex = GameData.stageCars[stage];
        attempt = 0;
        if (debrisX == null) {
            debrisX = new int[2];
        }
        if (debrisY == null) {
            debrisY = new int[2];
        }
        if (debrisAngle == null) {
            debrisAngle = new int[2];
        }
        if (effects == null) {
            effects = new EffectPool();
        }
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        setFlightState(6);
        updateCamera();
    }


    /**
     * States are 0 reset, 1 angle gauge, 2 power gauge, 3 ignition, 4 flight, 5 landing and 6
     * dialog. States 0 and 6 put the car back at (10, 10) with full fuel. Every change forces a
     * full redraw.
     */
    private static void setFlightState(int newState) {
        redrawScene = true;
        switch (newState) {
            case 0:
            case 6:
                fuel = GameData.startFuel;
                motion = 0;
                angle = GameData.startAngle;
                posX = 10;
                posY = 10;
                velocityX = 0;
                velocityY = 0;
                shakeX = 0;
                shakeY = 0;
                break;
            case 1:
                gaugeStep = GameData.angleSpeeds[stage];
                gaugeValue = GameData.minAngle;
                break;
            case 2:
                powerStep = GameData.powerSpeeds[stage];
                gaugeValue = 20;
                break;
            case 3:
                useBackBuffer = true;
                effects.start(11, 10, 1);
                sendCommand(1, -1, 1, 100, 0);
                shakeX = 13;
                shakeY = 13;
                break;
            case 4:
                effects.start(12, 3, -1);
                break;
            case 5:
                useBackBuffer = true;
                shakeX = 15;
                shakeY = 15;
                // The attempt count rises on every landing. updateStage ends the stage once three
                // attempts are used.
                attempt++;
                motion = 0;
                for (int i = 0; i < 2; i++) {
                    debrisY[i] = 0;
                    debrisAngle[i] = GameBase.toAngle(0);
                }
                widgets[25].setAnimation(3, 1);
                sendCommand(1, -1, 1, 100, 0);
                break;
            default:
                break;
        }
        // The cast to byte is lossless for states 0 through 6.
        state = (byte) newState;
    }


    private static void updateStage() {
        useBackBuffer = false;
        switch (state) {
            case 0:
                setFlightState(1);
                redrawScene = true;
                // The back buffer is created once, at screen size, the first time a round starts.
                // Later rounds reuse it.
                if (backBuffer == null) {
                    backGraphics = (backBuffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight)).getGraphics();
                }
                break;
            case 1:
                // angle selection
                if (confirmPressed()) {
                    confirmTimer = 5;
                    break;
                }
                if (confirmTimer > 0) {
                    confirmTimer--;
                    break;
                }
                if (confirmTimer == 0) {
                    confirmTimer = -1;
                    angle = gaugeValue;
                    setFlightState(2);
                    break;
                }
                // The gauge bounces between minAngle and maxAngle. On overshoot it clamps to the
                // limit and reverses its step.
                gaugeValue += gaugeStep;
                if (gaugeValue > GameData.maxAngle) {
                    gaugeValue = GameData.maxAngle;
                    gaugeStep = -gaugeStep;
                    break;
                }
                if (gaugeValue < GameData.minAngle) {
                    gaugeValue = GameData.minAngle;
                    gaugeStep = -gaugeStep;
                }
                break;
            case 2:
                // power selection
                if (confirmPressed()) {
                    confirmTimer = 5;
                    break;
                }
                if (confirmTimer > 0) {
                    confirmTimer--;
                    break;
                }
                if (confirmTimer == 0) {
                    confirmTimer = -1;
                    launchPower = gaugeValue;
                    // Both components are the trig value times a power between 20 and 50. Position
                    // updates reduce them with fromFixed.
                    velocityX = GameBase.cos(angle) * launchPower;
                    velocityY = GameBase.sin(angle) * launchPower;
                    setFlightState(3);
                    break;
                }
                gaugeValue += powerStep;
                // The power gauge bounces between 20 and 50. These bounds must match the 20 and 30
                // used for the bar width in drawStage.
                if (gaugeValue > 50) {
                    gaugeValue = 50;
                    powerStep = -powerStep;
                    break;
                }
                if (gaugeValue < 20) {
                    gaugeValue = 20;
                    powerStep = -powerStep;
                }
                break;
            case 3:
                showBackBuffer = true;
                effects.update(1);
                if (shakeX == 0 && shakeY == 0 && effects.stopped) {
                    setFlightState(4);
                }
                break;
            case 4:
                {
                    redrawScene = true;
                    // Fuel burns while positive, and the last burn clamps it to 0. At that moment
                    // the two debris pieces spawn at the car's position, each with a random height
                    // offset and tilt.
                    if (fuel > 0) {
                        fuel -= GameData.fuelBurn;
                        if (fuel <= 0) {
                            // fuel is out: the rocket splits off into two falling pieces
                            for (int i = 0; i < 2; i++) {
                                debrisX[i] = posX;
                                debrisY[i] = posY + GameBase.random() % 10;
                                debrisAngle[i] = GameBase.random() % GameBase.toAngle(30);
                            }
                            fuel = 0;
                        } else {
                            effects.update(1);
                        }
                    } else {
                        // The debris falls with growing speed. A piece stops updating once its
                        // height is 0 or below, and its angle is reset on the frame it passes the
                        // ground.
                        motion += GameData.gravity;
                        for (int i = 0; i < 2; i++) {
                            if (debrisY[i] > 0) {
                                debrisY[i] -= GameBase.fromFixed(motion);
                                if (debrisY[i] < 0) {
                                    debrisAngle[i] = GameBase.toAngle(0);
                                }
                            }
                        }
                    }
                    posX += GameBase.fromFixed(velocityX);
                    posY += GameBase.fromFixed(velocityY);
                    // The nose is 120 units ahead of the car along its angle. Landing is detected
                    // when the nose reaches height 0 or below.
                    int noseY = posY + GameBase.fromFixed(120 * GameBase.sin(angle));
                    if (noseY <= 0) {
                        int depth = -noseY;
                        // The car's height is nudged by how deep the nose went. A depth of 5
                        // lowers posY by 10, and a depth of 20 raises it by 5. At depths of 25 or
                        // more it is left unchanged.
                        if (depth < 15) {
                            posY -= 15 - depth;
                        } else if (depth < 25) {
                            posY += 25 - depth;
                        }
                        setFlightState(5);
                        break;
                    }
                    // Drag and gravity act only after burnout, and the heading then follows the
                    // velocity. Horizontal speed never drops below 0, so the car never moves back
                    // toward the launcher.
                    if (fuel <= 0) {
                        velocityX -= GameData.drag;
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                        velocityY -= GameData.gravity;
                        angle = GameBase.angleOf(velocityX, velocityY);
                    }
                    break;
                }
            case 5:
                showBackBuffer = true;
                // The landing pause lasts at least 10 frames, because motion climbs by 8 each
                // frame until it reaches 80. The distance text drawn in state 5 rises by the same
                // amount.
                motion += 8;
                widgets[25].update(1);
                if (shakeX == 0 && shakeY == 0 && motion >= 80 && widgets[25].isFinished()) {
                    // Distance is measured from the launch x of 10. Attempts 1 and 2 return to
                    // state 0, and the third ends the stage.
                    totalDistance += posX - 10;
                    if (attempt < 3) {
                        setFlightState(0);
                        break;
                    }
                    stageFinished = true;
                    finishStage();
                }
                break;
            case 6:
                {
                    if (dialogPending) {
                        dialogPending = false;
                        dialogPage = 0;
                        startClip(43, dialogPage, false);
                    }
                    // Each dialog page takes two entries of the dialog table.
                    int pageCount = DialogData.dialogSets[43].length / 2;
                    if (dialogPage < pageCount) {
                        if (GameBase.isKeyPressed(5)) {
                            closeMessage();
                            if (++dialogPage < pageCount) {
                                startClip(43, dialogPage, false);
                            }
                        }
                        break;
                    }
                    // This re-arms dialogPending, so the next time state 6 is entered the dialog
                    // starts again from page 0.
                    dialogPending = true;
                    setFlightState(0);
                    break;
                }
            default:
                break;
        }
        updateCamera();
        drawStage();
    }


    /**
     * Ends the stage after its last attempt: the distance flown is the stage score, and the shared
     * win rules of updateRoundResult take over, as the swing minigame does.
     */
    private static void finishStage() {
        score = totalDistance;
        roundOver = true;
        updateRoundResult();
    }


    /** Makes the stage's image slots and the buffers that rotateSprite and fillBuffer use. */
    private static void initStageView() {
        allocateArrays();
        imageRgb = new int[GameData.rocketCarImage + 1][];
        imageInfo = new short[GameData.rocketCarImage + 1][];
        if (pixelBuffer == null) {
            pixelBuffer = new int[0];
        }
        if (sourceBuffer == null) {
            sourceBuffer = new int[240];
        }
    }


    /**
     * Copies frame {@code frame} of widgets[layer], from its built module images, into imageRgb[id]
     * as ARGB pixels, with imageInfo[id] = {width, height, pivot x, pivot y}; the pivot is the
     * frame's origin. No caller passes a palette or asks for mirroring.
     */
    private static void loadFrameData(int id, int layer, int frame, int[] palette, boolean mirror) {
        Counter data = widgets[layer].sprite;
        int[] box = new int[4];
        data.getBounds(box, frame, 0, 0, 0);
        int width = box[2] - box[0];
        int[] rgb = new int[width * (box[3] - box[1])];
        int[] part = new int[4];
        for (int p = 0; p < data.frameModuleCount[frame]; p++) {
            data.getFrameRect(frame, p, part, 0);
            Image image = data.moduleImages[0][data.moduleIndex[data.frameModuleStart[frame] + p] & 0xFF];
            if (image != null) {
                image.getRGB(rgb, (part[1] - box[1]) * width + part[0] - box[0], width, 0, 0, part[2], part[3]);
            }
        }
        imageRgb[id] = rgb;
        imageInfo[id] = new short[] { (short) width, (short) (box[3] - box[1]), (short) -box[0], (short) -box[1] };
    }


    private static void updateCamera() {
        shakeX = 0;
        shakeY = 0;
        cameraX = posX - 40 + shakeX;
        cameraY = posY + 180 + shakeY;
        // The camera is kept from showing more than 50 units below ground level.
        if (cameraY - viewHeight < -50) {
            cameraY = -50 + viewHeight;
        }
    }


    private static void drawBackground() {
        GameBase.setClipArea(0, 0, viewWidth, viewHeight);
        GameBase.graphics.setColor(4239576);
        GameBase.graphics.fillRect(0, 0, viewWidth, viewHeight);
        int groundTop = groundTileHeight - 50;
        // far layer scrolls at a quarter, middle layer at half the camera speed
        if (groundTop + farTileHeight > cameraY - viewHeight) {
            // Java's % keeps the sign of the dividend, so a negative camera gives a positive start
            // x. The step below moves that start left so the first tile covers x = 0. For example,
            // with cameraX = -40 and tile width 64, -(-10) % 64 = 10 becomes -54.
            int x = -(cameraX >> 2) % farTileWidth;
            if (x > 0) {
                x -= farTileWidth;
            }
            int y = cameraY - (groundTop + farTileHeight);
            for (; x < viewWidth; x += farTileWidth) {
                widgets[13].drawFrame(GameBase.graphics, 0, x, y);
            }
        }
        if (groundTop > cameraY - viewHeight) {
            int x = -cameraX % groundTileWidth;
            if (x > 0) {
                x -= groundTileWidth;
            }
            int y = cameraY - groundTop;
            for (; x < viewWidth; x += groundTileWidth) {
                widgets[40].drawFrame(GameBase.graphics, 0, x, y);
            }
        }
        if (groundTop + midTileHeight > cameraY - viewHeight) {
            int x = -(cameraX >> 1) % midTileWidth;
            if (x > 0) {
                x -= midTileWidth;
            }
            int y = cameraY - (groundTop + midTileHeight);
            for (; x < viewWidth; x += midTileWidth) {
                widgets[14].drawFrame(GameBase.graphics, 0, x, y);
            }
        }
    }


    private static void drawStage() {
        if (redrawScene) {
            redrawScene = false;
            // The two Graphics are swapped so the whole scene renders into the back buffer. They
            // are swapped back at the end of this block, and the buffer is shown later only when
            // showBackBuffer is set.
            if (useBackBuffer) {
                Graphics swap = backGraphics;
                backGraphics = GameBase.graphics;
                GameBase.graphics = swap;
            }
            drawBackground();
            GameBase.setClipArea(0, 0, viewWidth, viewHeight);
            int[] bounds = new int[4];
            // The launcher is drawn only when the ground line is on screen and the launch point is
            // within 160 units to the left of the camera.
            if (cameraY - viewHeight < 0) {
                if (10 - cameraX > -160) {
                    int launcher = GameData.launcherImage;
                    short width = imageInfo[launcher][0];
                    short height = imageInfo[launcher][1];
                    short pivotX = imageInfo[launcher][2];
                    short pivotY = imageInfo[launcher][3];
                    // The clip ends at cameraY, the ground line, so the rotated launcher and car
                    // are cut off below ground.
                    GameBase.graphics.setClip(0, 0, viewWidth, cameraY);
                    rotateSprite(imageRgb[launcher], width, height, -pivotX, -pivotY, angle, bounds);
                    blitBuffer(pixelBuffer, 0, 20 - cameraX + bounds[0], cameraY + bounds[1], bounds[2], bounds[3], true);
                    GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
                }
            }
            launchSprite.drawFrame(GameBase.graphics, 2, 20 - cameraX, cameraY);
            int vehicleImage;
            // After burnout the car is drawn without the rocket, and the two rocket pieces are
            // drawn separately at their own heights and tilts.
            if (fuel <= 0) {
                int rocket = GameData.rocketImage;
                short width = imageInfo[rocket][0];
                short height = imageInfo[rocket][1];
                short pivotX = imageInfo[rocket][2];
                short pivotY = imageInfo[rocket][3];
                for (int i = 0; i < 2; i++) {
                    if (cameraY - viewHeight < debrisY[i] && debrisX[i] - cameraX > -140) {
                        rotateSprite(imageRgb[rocket], width, height, -pivotX, height - pivotY, debrisAngle[i], bounds);
                        blitBuffer(pixelBuffer, 0, debrisX[i] - cameraX + bounds[0], cameraY - debrisY[i] + bounds[1], bounds[2], bounds[3], true);
                    }
                }
                vehicleImage = GameData.carImage;
            } else {
                vehicleImage = GameData.rocketCarImage;
            }
            short width = imageInfo[vehicleImage][0];
            short height = imageInfo[vehicleImage][1];
            short pivotX = imageInfo[vehicleImage][2];
            short pivotY = imageInfo[vehicleImage][3];
            rotateSprite(imageRgb[vehicleImage], width, height, -pivotX, height - pivotY, angle, bounds);
            GameBase.graphics.setClip(0, 0, viewWidth, cameraY);
            blitBuffer(pixelBuffer, 0, posX - cameraX + bounds[0], cameraY - posY + bounds[1], bounds[2], bounds[3], true);
            GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
            if (useBackBuffer) {
                Graphics swap = backGraphics;
                backGraphics = GameBase.graphics;
                GameBase.graphics = swap;
            }
        }
        if (showBackBuffer) {
            GameBase.graphics.drawImage(backBuffer, 0, 0, 0);
            // The back buffer is copied once per request, so states 3 and 5 must set the flag
            // again every frame.
            showBackBuffer = false;
        }
        GameBase.graphics.setColor(16768256);
        GameBase.graphics.fillRect(0, 0, viewWidth, 23);
        GameBase.graphics.setColor(16768256);
        GameBase.graphics.fillRect(0, 337, viewWidth, 23);
        fonts[2].setPalette(0);
        drawText(GameBase.getText(58), 2, 2, 2, 20);
        widgets[25].drawFrame(GameBase.graphics, 6 + carIndex, 0, 337);
        fonts[0].setPalette(0);
        // This shows the attempts left, from 3 down to 1.
        drawText(new StringBuffer().append("x").append(3 - attempt).toString(), 0, 55, 340, 20);
        drawText(GameBase.getText(30), 0, 82, 340, 20);
        drawText(new StringBuffer().append(totalDistance).append("/").append(GameData.targetDistances[stage]).toString(), 0, viewWidth - 2, 340, 24);
        switch (state) {
            case 1:
                {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    fonts[2].setPalette(2);
                    drawText(GameBase.getText(116 + textBase), 2, 165, 30, 17);
                    int x = 10 + GameBase.fromFixed(GameBase.cos(GameData.minAngle) * 180);
                    int y = 10 + GameBase.fromFixed(GameBase.sin(GameData.minAngle) * 180);
                    widgets[26].drawFrame(GameBase.graphics, 12, x - cameraX, cameraY - y);
                    if (confirmTimer % 2 != 0) {
                        int arrowX = 10 + GameBase.fromFixed(GameBase.cos(gaugeValue) * 180) - cameraX;
                        int arrowY = 10 + GameBase.fromFixed(GameBase.sin(gaugeValue) * 180);
                        widgets[26].drawFrame(GameBase.graphics, 11, arrowX, cameraY - arrowY);
                    }
                    break;
                }
            case 2:
                {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    fonts[2].setPalette(2);
                    drawText(GameBase.getText(117 + textBase), 2, 165, 30, 17);
                    // Power 20 to 50 maps onto a bar of 0 to 88 pixels. A power of 35 gives 15 *
                    // 88 / 30 = 44.
                    int barWidth = (gaugeValue - 20) * 88 / 30;
                    widgets[35].drawFrameWithFlags(GameBase.graphics, 4, 10, 50, 0);
                    if (confirmTimer % 2 != 0) {
                        GameBase.graphics.setClip(10, 50, barWidth, 30);
                        widgets[35].drawFrameWithFlags(GameBase.graphics, 5, 10, 50, 0);
                    }
                    break;
                }
            case 3:
            case 4:
                if (fuel > 0) {
                    effects.drawFrame(posX - cameraX, cameraY - posY, GameBase.toFixed(1), 0, angle, 0, 0);
                }
                break;
            case 5:
                {
                    // The landing marker sits at the nose's x, on the ground line.
                    int markX = posX + GameBase.fromFixed(120 * GameBase.cos(angle)) - cameraX;
                    widgets[26].drawFrame(GameBase.graphics, 13, markX, cameraY);
                    widgets[25].drawAnimFrame(GameBase.graphics, widgets[25].animIndex, widgets[25].frameIndex, markX, cameraY, 0);
                    fonts[2].setPalette(2);
                    drawText(Integer.toString(posX - 10), 2, markX + 20, cameraY - motion, 20);
                    break;
                }
            case 6:
                drawMessageBox();
                break;
            default:
                break;
        }
        GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
        if (screenId != 75) {
            widgets[28].drawFrame(GameBase.graphics, 35, 0, viewHeight - 8 - 160 - 75);
        }
    }

	private static int[] sourceBuffer;

	private static int messageY;

	private static int menuState2;


	/**
	 * Rotate a w*h pixel block by {@code angle} around (x, y) into {@link #pixelBuffer}.
	 * {@code out} receives the draw offset and the size of the rotated block.
	 */
	private static void rotateSprite(int[] src, int w, int h, int x, int y, int angle, int[] out) {
		// The output square is sized by the longer side, so corners of a diagonal rotation can
		// fall outside it and are dropped.
		int outW = Math.max(h, w), outH = Math.max(h, w);
		// The buffer only grows; a smaller request reuses the larger array and leaves its tail
		// untouched.
		if (pixelBuffer.length < outW * outH) {
			pixelBuffer = null;
			pixelBuffer = new int[outW * outH];
		}
		// Clears the output to whatever sourceBuffer holds, so pixels that map outside the source
		// keep that background.
		fillBuffer(pixelBuffer, 0, outW * outH);
		// Trig values carry fixedShift fraction bits; shifting down to 8 bits (rounding up by adding
		// round first) lets the steps below use a 16.16 source position after the extra << 8.
		int shift = GameConfig.fixedShift - 8, round = (1 << shift) - 1;
		int sin = GameBase.sin(angle) + round >> shift, cos = GameBase.cos(angle) + round >> shift;
		// Stepping one output column moves the source point by (cos, sin) and one output row by
		// (-sin, cos), both in 16.16, so the inner loop needs only additions.
		int colStepX = cos << 8, colStepY = sin << 8, rowStepX = -sin << 8, rowStepY = cos << 8;
		// Where the block centre lands after rotating about (x, y), used to centre the result in
		// the output square.
		int cx = (w / 2 - x) * cos + (h / 2 - y) * sin + (x << GameConfig.precisionBits) >> GameConfig.precisionBits;
		int cy = -(w / 2 - x) * sin + (h / 2 - y) * cos + (y << GameConfig.precisionBits) >> GameConfig.precisionBits;
		int offX = outW / 2 - cx, offY = outH / 2 - cy;
		int rowX = (-(x + offX) * cos + (y + offY) * sin << 8) + (x << 16);
		int rowY = (-(x + offX) * sin - (y + offY) * cos << 8) + (y << 16);
		int dst = 0;
		for (int j = 0; j < outH; ++j) {
			int sx = rowX;
			int sy = rowY;
			for (int i = 0; i < outW; ++i) {
				// Integer part of the 16.16 source coordinate; samples outside the w*h block leave
				// the background pixel.
				int px = sx >> 16;
				int py = sy >> 16;
				if (px >= 0 && px < w && py >= 0 && py < h) pixelBuffer[dst] = src[py * w + px];
				++dst;
				sx += colStepX;
				sy += colStepY;
			}
			rowX += rowStepX;
			rowY += rowStepY;
		}
		// Offset of the block's top-left relative to the draw point, plus its size, so callers add
		// rot[0], rot[1] to their position.
		out[0] = -offX - x;
		out[1] = -offY - y;
		out[2] = outW;
		out[3] = outH;
	}


	private static boolean isActionHeld() {
		return GameBase.isKeyDown(5) || GameBase.isKeyDown(11);
	}


	public static void startRound(int roundNo, int lane, int speed, int time) {
		sendCommand(1, -1, 1, 100, 0);
	}


	private static void refreshVolume() {
		Effect.setVolume(soundOn ? 100 : 0);
	}


	/**
	 * Does nothing unless soundOn is set. For cmd 0 the same slot already playing is not
	 * restarted; any other slot stops the current track first.
	 */
	private static void sendCommand(int cmd, int slot, int loops, int soundLevel, int priority) {
		if (!soundOn) return;
		if (cmd == 0) {
			if (currentSlot == slot) {
				try {
					if (Effect.isPlaying(0)) {
						System.out.println("Before returnnnnnnnnnnnnnnnnn ");
						return;
					}
				} catch (java.lang.Exception exception1) {
					exception1.printStackTrace();
					Effect.stop();
					currentSlot = -1;
				}
			} else {
				Effect.stop();
				currentSlot = -1;
			}
		}
		try {
			// Short pause before every play call; an interrupt is ignored and the play still
			// happens.
			Thread.sleep(30);
		} catch (java.lang.Exception e) {
		}
		Effect.play(cmd, slot, loops, soundLevel, priority);
		// Only cmd 0 is tracked as the current slot, which is what the same-slot check above
		// compares against.
		if (cmd == 0) currentSlot = slot;
	}

	private static void resetTrack() {
		Effect.stop();
		currentSlot = -1;
	}


	/** Value for row {@code i}, or the default when no table is loaded. */
	static final int scrollValue(int i) {
		// No bounds check: with a table loaded, i must be a valid index into it.
		return (scrollTable == null ? defaultScroll : scrollTable[i]);
	}


	/** Fill a wrapping range of {@code ramp} with a linear ramp from {@code from} toward {@code to}. */
	private static final void fillRamp(short[] ramp, int start, int end, int from, int to) {
		// A range whose end precedes its start wraps past mapWidth; e.g. mapWidth 100, start 90,
		// end 10 gives len 20.
		int len = end - start;
		if (len < 0) len += mapWidth;
		int pos = start;
		int step = to - from;
		// Ends one step short of to, so the next ramp can start at that value. Equal start and end
		// write nothing, which also avoids dividing by zero.
		for (int k = 0; k < len; k++) {
			ramp[pos] = (short) (from + k * step / len);
			if (++pos >= mapWidth) pos = 0;
		}
	}


	GameScreen(Object owner, Object display) {
		super(owner, display);
		setState(1);
		menuState = -1;
		menuIndex = -1;
		lastState = -1;
		actionState = 0;
	}


	private void updateFrame() {
		if (GameBase.interrupted) return;
		System.currentTimeMillis();
		frameDirty = dirty;
		dirty = false;
		if (soundOn) Effect.update();
	}


	private static void onStateEnter(int state) {
		resetMessages();
		switch (state) {
		case 7:
		case 22:
			if (widgets[61] != null) widgets[61].setAnimation(0, 0);
			break;
		case 10:
		case 13:
		case 14:
		case 25:
		case 37:
		case 67:
			setPanel(widgets[23], 0);
			break;
		case 12:
			setPanel(widgets[49], 0);
			break;
		case 26:
			setPanel(widgets[23], 0);
			sendCommand(1, 2, 1, 100, 0);
			break;
		case 69:
			menuState2 = 0;
			setPanel(widgets[23], 4);
			break;
		case 70:
			setPanel(widgets[23], 4);
			break;
		case 75:
			setPanel(widgets[23], 2);
			messageY = 25 * 6; // 150
			break;
		}
	}


	/**
	 * onStateEnter runs before screenId changes, so it still sees the old state; the old id is
	 * kept in menuState for restorePreviousState.
	 */
	private static void setState(int newState) {
		onStateEnter(newState);
		menuState = screenId;
		confirmFlag = true;
		screenId = newState;
		actionState = 0;
		needsInit = true;
		dirty = true;
		firstVisibleRow = 0;
		visibleCount = 0;
		initStep = 0;
		canConfirm = true;
		// Entering state 15 clears the selected row at menuDepth.
		if (newState == 15) {
			selectedRows[menuDepth] = 0;
		}
		commandBar.reset();
		// Keys are cleared so a press that caused this change is not read again by the new state.
		GameBase.resetInput();
	}


	/**
	 * queued is stored after setState, so the value kept for restoreNextState is not touched by
	 * the switch itself.
	 */
	private static void setStateQueued(int state, int queued) {
		setState(state);
		menuIndex = queued;
	}


	private static void restoreNextState() {
		setState(menuIndex);
	}


	private static void restorePreviousState() {
		setState(menuState);
	}


	/** Copy {@link #sourceBuffer} over dst[start..end) in blocks of 240. */
	private static final void fillBuffer(int[] dst, int start, int end) {
		// sourceBuffer must hold at least 240 entries; the last copy covers the shorter remainder.
		int BLOCK = 240;
		for (; start + BLOCK <= end; start += BLOCK) System.arraycopy(sourceBuffer, 0, dst, start, BLOCK);
		if (start < end) System.arraycopy(sourceBuffer, 0, dst, start, end - start);
	}


	/** Cache the images of one frame of a sprite layer and record each chunk's duration, offset and flags. */
	private static void loadSpriteFrames(int slotIndex, int layer, int frame) {
		Sprite sprite = widgets[layer];
		// One row per chunk of the group: duration, x offset, y offset, flags.
		chunkTiles[slotIndex] = new short[LevelTables.spriteGroups[slotIndex][1]][4];
		for (int k = 0; k < LevelTables.spriteGroups[slotIndex][1]; ++k) {
			cacheSpriteDefault(LevelTables.spriteGroups[slotIndex][0] + k, layer, sprite.sprite.getFrameId(frame, k));
			chunkTiles[slotIndex][k][0] = (short) sprite.sprite.GetDuration(frame, k);
			chunkTiles[slotIndex][k][1] = (short) sprite.sprite.getFrameOffsetX(sprite.sprite.animationStarts[frame] + k);
			chunkTiles[slotIndex][k][2] = (short) sprite.sprite.getFrameOffsetY(sprite.sprite.animationStarts[frame] + k);
			chunkTiles[slotIndex][k][3] = (short) sprite.sprite.frameFlags[sprite.sprite.animationStarts[frame] + k];
		}
	}


	/**
	 * Draw the chunk of {@code group} that is current at time {@code pick} of {@code total}.
	 * With {@code rotationAngle}, {@code ox} and {@code oy} all -1 the chunk is drawn directly;
	 * otherwise it is rotated by {@code rotationAngle} around (ox, oy) first.
	 * @return true if the picked index had to be clamped.
	 */
	static boolean drawWeightedSprite(int group, int scale, int x, int y, int flags, int pick, int total, int rotationAngle, int ox, int oy) {
		boolean overflowed = false;
		int totalDuration = 0;
		// Sum of chunk durations; pick/total is scaled onto it, e.g. durations 2,3,5 and pick 1 of
		// 2 gives 5, which lands in chunk 2.
		for (int sumChunk = 0; sumChunk < LevelTables.spriteGroups[group][1]; ++sumChunk) totalDuration += chunkTiles[group][sumChunk][0];
		int idx = 0;
		// total must not be zero. When pick reaches total no chunk is found and idx stays 0.
		int timeIntoGroup = pick * totalDuration / total;
		for (int chunkIndex = 0; chunkIndex < LevelTables.spriteGroups[group][1]; ++chunkIndex) {
			timeIntoGroup -= chunkTiles[group][chunkIndex][0];
			if (timeIntoGroup < 0) {
				idx = chunkIndex;
				break;
			}
		}
		// Compares a chunk index with the duration total rather than the chunk count, so it clamps
		// only when durations are small.
		if (idx > totalDuration - 1) {
			idx = totalDuration - 1;
			overflowed = true;
		}
		int qx = GameBase.fromFixed(chunkTiles[group][idx][1] * scale);
		int qy = GameBase.fromFixed(chunkTiles[group][idx][2] * scale);
		if (rotationAngle == -1 && ox == -1 && oy == -1) {
			int px, py;
			// Flag bit 1 mirrors horizontally, so the x offset is subtracted instead of added.
			if ((flags & 1) != 0) {
				px = x - qx;
				py = y + qy;
			} else {
				px = x + qx;
				py = y + qy;
			}
			// The chunk's own flags are XORed with the caller's, so a mirrored chunk drawn
			// mirrored appears unmirrored.
			drawSpriteAt(LevelTables.spriteGroups[group][0] + idx, scale, px, py, chunkTiles[group][idx][3] ^ flags);
		} else {
			int spriteIdx = LevelTables.spriteGroups[group][0] + idx;
			// The rotated pixels are left in pixelBuffer, which is what blitBuffer copies from.
			int[] rot = new int[4];
			rotateSprite(spritePixels[spriteIdx], bitmapTables[spriteIdx][0] & 0xFFFF, bitmapTables[spriteIdx][1] & 0xFFFF, ox - qx, oy - qy, rotationAngle, rot);
			blitBuffer(pixelBuffer, 0, x + rot[0], y + rot[1], rot[2], rot[3], true);
		}
		return overflowed;
	}


	/** Draw an RGB pixel rect, clipped to the screen by packing the visible part of {@link #pixelBuffer}. */
	private static void blitBuffer(int[] src, int srcStride, int x, int y, int w, int h, boolean alpha) {
		int width = w, drawX = x, drawY = y, height = h;
		// Blocks wholly to the left are skipped; blocks wholly off the other edges get zero or
		// negative size.
		if (x + w < 0) return;
		// When clipped, the visible rows are packed to the buffer start at stride width, which is
		// why the draw below uses width as scanlength.
		if (x < 0 || y < 0 || x + w > GameConfig.screenWidth || y + h > GameConfig.screenHeight) {
			int srcOffset = 0;
			if (x < 0) {
				drawX = 0;
				srcOffset = 0 - x;
				width += x;
			}
			if (x + w > GameConfig.screenWidth) width += GameConfig.screenWidth - (x + w);
			if (y < 0) {
				drawY = 0;
				// y is negative, so this skips -y full rows of the original stride w.
				srcOffset -= (y * w);
				height += y;
			}
			if (y + h > GameConfig.screenHeight) height += GameConfig.screenHeight - (y + h);
			int dstOffset = 0;
			for (int row = 0; row < height; row++) {
				// The source is always pixelBuffer, not src; packing in place is safe because the
				// destination never passes the source.
				System.arraycopy(pixelBuffer, srcOffset, pixelBuffer, dstOffset, width);
				dstOffset += width;
				srcOffset += w;
			}
		}
		GameBase.graphics.drawRGB(src, 0, width, drawX, drawY, width, height, true);
	}


	private static void drawText(String text, int fontIdx, int x, int y, int color) {
		fonts[fontIdx].drawText(GameBase.graphics, text, x, y + 1, color);
	}


	/** Draw text wrapped to {@code maxWidth}. */
	static final void drawTextScaled(String text, int fontIdx, int x, int y, int maxWidth, int scaleX, int scaleY, boolean wrap) {
		short[] wrappedLines = fonts[fontIdx].sprite.wrapText(text, maxWidth);
		fonts[fontIdx].sheet.drawLines(GameBase.graphics, text, wrappedLines, x, y, 0, scaleX, scaleY);
	}


	/** Width of {@code text} in the given font. */
	static final int textWidth(String text, int fontIdx) {
		// measureText leaves its result in Counter; read it right after, before anything else
		// measures.
		fonts[fontIdx].sprite.measureText(text);
		return Counter.textWidth;
	}


	/** Height of {@code text} in the given font. */
	static final int textHeight(String text, int fontIdx) {
		fonts[fontIdx].sprite.measureText(text);
		return Counter.lineHeight;
	}


	/** Read the data of car {@code carIndex} into {@code node}. */
	static final void loadCarData(int carIndex, Node node) {
		try {
			GameBase.seekEntry(carIndex);
			int b0 = GameBase.readShort();
			node.topSpeed = GameBase.toFixed(b0);
			GameBase.readShort(); // value not used
			node.handling = GameBase.toFixed(GameBase.readByte() & 0xFF);
			int b2 = GameBase.readShort();
			// Fixed-point values stored as thousandths in the record, so the fixed value is
			// divided by 1000.
			node.lowGearFactor = GameBase.toFixed(b2) / 1000;
			int b3 = GameBase.readShort();
			node.highGearFactor = GameBase.toFixed(b3) / 1000;
			int b4 = readSignedShort();
			node.highGearSpeed = convertSpeed(b4);
			int b5 = readSignedShort();
			node.highGearShift = b5;
			int b6 = readSignedShort();
			// Force fields are scaled by the stage behaviour percentage, e.g. 120 with 150 gives
			// 180.
			node.highGearForce = (b6 * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b7 = readSignedShort();
			node.lowGearShift = b7;
			int b8 = readSignedShort();
			node.lowGearForce = (b8 * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b9 = readSignedShort();
			node.maxForce = GameBase.toFixed(b9) / 1000;
			int b10 = readSignedShort();
			node.holdForce = (b10 * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b11 = readSignedShort();
			node.reverseSpeed = convertSpeed(b11);
			int b12 = readSignedShort();
			node.reverseForce = GameBase.toFixed(b12) / 1000;
			int b13 = readSignedShort();
			node.brakeForce = (b13 * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b14 = readSignedShort();
			node.bodyLength = ((GameBase.toFixed(b14) / 1000) * behaviorData[levelIndex][stageIndex][1]) / 100;
			node.antiSpin = readSignedShort();
			int b16 = readSignedShort();
			node.steerForce = (b16 * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b17 = readSignedShort();
			node.bounceFactor = ((GameBase.toFixed(b17) / 1000) * behaviorData[levelIndex][stageIndex][1]) / 100;
			int b18 = readSignedShort();
			node.wear = b18;
			int b19 = readSignedShort();
			node.roughSpeed = convertSpeed(b19);
			int b20 = readSignedShort();
			node.cruiseSpeed = convertSpeed(b20);
			int b21 = GameBase.readShort();
			node.chaseSpeed = convertSpeed(b21);
			int b22 = GameBase.readShort();
			node.warningSpeed = convertSpeed(b22);
			int b23 = GameBase.readShort();
			node.tractionSpeed = convertSpeed(b23);
			GameBase.readShort(); // value not used
			// Counts are unsigned bytes; index 0 is a zero entry so gear n reads entry n.
			int n = (GameBase.readByte() & 0xFF);
			node.gearSpeeds = new int[n + 1];
			node.gearSpeeds[0] = 0;
			for (int i = 0; i < n; i++) {
				int g = GameBase.readShort();
				node.gearSpeeds[i + 1] = convertSpeed(g);
			}
			int m = (GameBase.readByte() & 0xFF);
			node.gearRatios = new int[m + 1];
			node.gearRatios[0] = 0;
			for (int i = 0; i < m; i++) {
				int g = GameBase.readShort();
				node.gearRatios[i + 1] = GameBase.toFixed(g) / 1000;
			}
			// Modes 4 and 9 halve the low gear factor and multiply the high one by four.
			if (gameMode == 4 || gameMode == 9) {
				node.lowGearFactor >>= 1;
				node.highGearFactor <<= 2;
			}
			node.gearLimits = new int[12];
			node.gearLimits[0] = GameBase.readByte() & 0xFF;
			node.gearLimits[1] = GameBase.readByte() & 0xFF;
			node.gearLimits[2] = GameBase.readByte() & 0xFF;
			node.gearLimits[3] = GameBase.readByte() & 0xFF;
			node.gearLimits[4] = GameBase.readByte() & 0xFF;
			node.gearLimits[5] = GameBase.readByte() & 0xFF;
			node.gearLimits[6] = GameBase.readByte() & 0xFF;
			node.gearLimits[7] = GameBase.readByte() & 0xFF;
			node.gearLimits[8] = GameBase.readByte() & 0xFF;
			node.gearLimits[9] = GameBase.readByte() & 0xFF;
			node.gearLimits[10] = GameBase.readByte() & 0xFF;
			node.gearLimits[11] = (GameBase.readByte() & 0xFF) * 10;
			// Effect frames are shared across all nodes; only slot 0 loads them, others read the
			// counts to keep the stream aligned.
			if (node.slot == 0) {
				Node.effectFrames = new byte[11][];
				for (int i = 0; i < 11; i++) {
					int nframes = (GameBase.readByte() & 0xFF);
					Node.effectFrames[i] = new byte[nframes * 3];
					if (nframes > 0) GameBase.readBytes(Node.effectFrames[i], 0, nframes * 3);
				}
			} else {
				// the shared frame data is already loaded: skip it
				for (int i = 0; i < 11; i++) {
					int nframes = (GameBase.readByte() & 0xFF);
					GameBase.skipBytes(nframes * 3);
				}
			}
			node.resetState(0, 0, 0, 0, 0, 0);
		} catch (java.lang.Exception e) {
			(new StringBuffer()).append(e).append(": Load_carData(").append(carIndex).append(")").toString();
		}
	}


	/** Load font {@code slot} from resource {@code resId} once and apply its glyph map and metrics. */
	private static void loadFont(int resId, int slot) {
		// Loaded once per slot; later calls keep the existing font.
		if (fonts[slot] != null) return;
		fonts[slot] = new Sprite();
		fonts[slot].loadData(GameBase.loadData(resId), 0);
		fonts[slot].sheet.setCharMap(fontGlyphs[slot]);
		fonts[slot].sheet.setCharSpacing(fontMetrics[slot][0]);
		fonts[slot].sheet.setLineSpacing(fontMetrics[slot][1]);
		fonts[slot].sheet.setSpaceWidth(fontMetrics[slot][2]);
		fonts[slot].sheet.setBaseline(fontMetrics[slot][3]);
	}


	/**
	 * Build one-pixel-high rows of widths 22..2400 from a 64-pixel-wide texture, shaded by
	 * distance and blended toward the level's fog colour, into {@code images}.
	 */
	private static void buildRoadRows(int[] src, Image[] images, int minWidth, int maxWidth, int brightenEnd, int darkenStart, int divisor, int widthStep) {
		int idx = 0;
		// Widths 22 to 2400 in steps of 8 give 298 images; images must hold that many.
		for (int size = 22; size <= 2400; size += 8) {
			int shade = 0;
			int fogColor = LevelTables.fogColors[levelIndex];
			int fog = 0;
			if (size >= 450) {
				// Beyond 450 the row darkens by up to 128 and fog rises toward 1 << fogShifts at
				// 2400.
				shade = -((size - 450 << 7) / 1950);
				fog = (size - 450 << LevelTables.fogShifts[levelIndex]) / 1950;
			} else if (size <= 400) {
				// Below 400 the row brightens, by 64 at width 22 and 0 at 400.
				shade = (size - 400 << 6) / -378;
			}
			// Distance falls as width grows, e.g. width 500 gives 512, picking which texture row
			// is used.
			int depth = 256000 / size;
			int scaled = depth * 15 / divisor;
			int tileRow = scaled % 16;
			int step = 32768 / size;
			for (int r = 0; r < 1; r++) {
				int tile;
				// wrap into the 16 texture rows
				for (tile = tileRow + r; tile >= 16; tile -= 16) {
				}
				int pos = tile * 64 << 8;
				int base = r * size;
				// Only the left half is sampled; each pixel is mirrored so the row is symmetric.
				for (int si = 0; si < size >> 1; si++) {
					int color = src[pos >> 8];
					// Interpolates with the next texel except at the row's last texel, so colour
					// never bleeds into the next row.
					if (((pos >> 8) + 1) % 64 != 0) color = blendColor(src[(pos >> 8) + 1], color, pos & 0xFF);
					int red = (color >> 16 & 0xFF) + shade;
					int green = (color >> 8 & 0xFF) + shade;
					int blue = (color & 0xFF) + shade;
					if (red < 0) red = 0;
					else if (red > 255) red = 255;
					if (green < 0) green = 0;
					else if (green > 255) green = 255;
					if (blue < 0) blue = 0;
					else if (blue > 255) blue = 255;
					int pixel = blendColor(fogColor, -16777216 + (red << 16) + (green << 8) + blue, fog);
					pixelBuffer[base + si] = pixel;
					pixelBuffer[base + (size - si - 1)] = pixel;
					pos += step;
				}
			}
			images[idx++] = Image.createRGBImage(pixelBuffer, size, 1, false);
		}
	}


	/** Mix two opaque colours; {@code mix} 0 gives {@code second}, 256 gives {@code first}. */
	private static int blendColor(int first, int second, int mix) {
		int i1 = 256;
		int result = 255 << 24;
		if (mix <= 0) return second;
		if (mix >= i1) return first;
		// Blends each 8-bit channel separately; the mask keeps channel carries from spilling into
		// the next one.
		for (int channelMask = 255 << 16; channelMask > 0; channelMask >>= 8) result |= ((first & channelMask) * mix + (second & channelMask) * (i1 - mix) >> 8) & channelMask;
		return result;
	}


	/** Load a sprite by id; when {@code cleared}, reset the palette of every image. */
	private static Sprite createLayer(int resId, boolean cleared, int extra1, int extra2) {
		Sprite sprite = new Sprite();
		sprite.loadData(GameBase.loadData(resId), 0);
		if (cleared) {
			for (int k = 0; k < sprite.sprite.paletteCount; ++k) sprite.setRegion(k, 0, -1, -1);
			sprite.flush();
		}
		return sprite;
	}


	private static void setLayer(int layer, boolean cleared) {
		widgets[layer] = createLayer(layer, cleared, 0, -1);
	}


	private static void releaseLayer(int layer) {
		if (widgets[layer] != null) widgets[layer].release();
		widgets[layer] = null;
	}


	private static void prepareFontPalette(int slot, int imageSet) {
		fonts[slot].setPalette(imageSet);
		fonts[slot].setRegion(imageSet, 0, -1, -1);
	}

        private static Sprite[] spriteSlots;

        static Sprite[] spriteSet;

        static boolean screenFlag = false;

        private static short[][] textLines;

        static int activeState;

        static int stateCounter;

        static int[] intListA;

        static int[] intListB;

        static byte[] byteList;

        static short[][] shortTableA;

        static short[][] shortTableB;

        static short[][] shortTableC;

        static int[] valuesA;

        static int[] valuesB;

        static int[] valuesC;

        static int[] valuesD;

        static int[] valuesE;

        static int[] valuesF;

        static int[] valuesG;

        static int[] valuesH;

        private static int[] scratchA;

        private static int[] scratchB;

        private static int[] scratchC;

        private static int[] scratchD;

        private static short[] scratchShorts;

        private static Node[][] nodeGrid;

        private static int[] scratchE;

        private static int[] tempA;

        private static int[] tempB;

        private static int[] tempC;

        private static int baseLayer;

        private static int shakeDuration;

        private static int shakeTimer;

        private static int shakeDirX;

        private static int shakeDirY;

        private static int shakeAmount;

        private static int shakeScale;



        /** Frees all level-specific resources. */
        private static void resetState() {
                // The offscreen image and its graphics are dropped together so neither is left
                // referring to the other.
                offscreenImage = null;
                offscreenGraphics = null;
                Effect.clearCache(0);
                // The effect cache is cleared before the level's set is selected; this reads
                // Config.levelSets at levelIndex, so levelIndex must be a valid index here even
                // though the per-stage block below tolerates a negative value.
                Effect.selectSet(Config.levelSets[levelIndex]);

                // Clear render and track data.
                valuesB = null; valuesC = null; valuesD = null; valuesE = null; valuesF = null; valuesA = null; valuesG = null; valuesH = null;
                scratchA = null; scratchB = null; scratchC = null; scratchD = null; scratchShorts = null; scratchE = null;
                if (nodeGrid != null) { for (int i = 0; i < nodeGrid.length; i++) nodeGrid[i] = null; nodeGrid = null; }
                tempA = null; tempB = null; tempC = null;
                textBuffer = null; textLines = null;
                intListA = null; intListB = null; byteList = null; shortTableA = null; shortTableB = null; shortTableC = null;
                intBufA = null; intBufB = null; tileBytes = null; objectHeights = null;
                if (objectTypeSprites != null) { for (int i = 0; i < objectTypeSprites.length; i++) objectTypeSprites[i] = null; objectTypeSprites = null; }
                if (altFrames != null) { for (int i = 0; i < altFrames.length; i++) altFrames[i] = null; altFrames = null; }
                // Only the release call depends on the null check; the slot is set to null in
                // every case.
                if (widgets[29] != null) widgets[29].release(); widgets[29] = null;
                if (widgets[35] != null) widgets[35].release(); widgets[35] = null;
                if (widgets[32] != null) widgets[32].release(); widgets[32] = null;
                if (widgets[36] != null) widgets[36].release(); widgets[36] = null;
                if (widgets[34] != null) widgets[34].release(); widgets[34] = null;
                if (widgets[33] != null) widgets[33].release(); widgets[33] = null;
                if (widgets[31] != null) widgets[31].release(); widgets[31] = null;
                // Cleared again below with the other UI sprites.
                if (altPanel != null) altPanel = null;
                if (spriteSlots != null) {
                        for (int i = 0; i < spriteSlots.length; i++) { if (spriteSlots[i] != null) spriteSlots[i].release(); spriteSlots[i] = null; }
                }

                // Free object and track state tables.
                objectTypes = null; objectFrames = null; byteBufB = null; cellData = null;
                byteBufF = null; byteBufG = null; objectCellStates = null;
                if (frameImages != null) {
                        for (int i = 0; i < frameImages.length; i++) {
                                if (frameImages[i] != null) { for (int j = 0; j < frameImages[i].length; j++) frameImages[i][j] = null; }
                                frameImages[i] = null;
                        }
                        frameImages = null;
                }
                shapeCommandCounts = null; shapeOutlines = null;
                if (shapeCommands != null) {
                        for (int i = 0; i < shapeCommands.length; i++) {
                                if (shapeCommands[i] != null) { for (int j = 0; j < shapeCommands[i].length; j++) shapeCommands[i][j] = null; shapeCommands[i] = null; }
                        }
                        shapeCommands = null;
                }

                // Clear cached frames and active cars/effects.
                if (widgets[26] != null) {
                        // The module count is read once before the loop, and every call passes 0 as
                        // its first argument with the module index second.
                        int moduleCount = widgets[26].sprite.moduleCount;
                        for (int i = 0; i < moduleCount; i++) widgets[26].releaseFrame(0, i);
                }
                releaseLayer(baseLayer);
                releaseLayer(0);
                releaseLayer(45);
                releaseLayer(44);
                hitAnimation = null;
                releaseLayer(38);
                // Per-stage layers are released only when both indices are non-negative, since
                // either one at -1 would index outside rivalCounts, cellKind and behaviorData.
                if (levelIndex >= 0 && stageIndex >= 0) {
                        // rivalCounts holds the pair count for this stage; cellKind stores pairs
                        // flat, and the layer id is the second element of each pair, at index 2i +
                        // 1.
                        for (int i = 0; i < rivalCounts[levelIndex][stageIndex]; i++) releaseLayer(cellKind[levelIndex][stageIndex][(i << 1) + 1]);
                        // The first behaviorData entry selects which extra layers the stage
                        // loaded; the same value can release more than one group (2 matches both
                        // the 33/32 case and layer 31).
                        if (behaviorData[levelIndex][stageIndex][0] == 7) { releaseLayer(4); releaseLayer(27); releaseLayer(33); }
                        if (behaviorData[levelIndex][stageIndex][0] == 4 || behaviorData[levelIndex][stageIndex][0] == 9) releaseLayer(29);
                        if (behaviorData[levelIndex][stageIndex][0] == 5 || behaviorData[levelIndex][stageIndex][0] == 3) { releaseLayer(35); releaseLayer(32); }
                        if (behaviorData[levelIndex][stageIndex][0] == 13) { releaseLayer(36); releaseLayer(32); }
                        if (behaviorData[levelIndex][stageIndex][0] == 15) { releaseLayer(34); releaseLayer(32); }
                        if (behaviorData[levelIndex][stageIndex][0] == 2) { releaseLayer(33); releaseLayer(32); }
                        if (behaviorData[levelIndex][stageIndex][0] == 10) releaseLayer(32);
                        if (behaviorData[levelIndex][stageIndex][0] == 0 || behaviorData[levelIndex][stageIndex][0] == 1 || behaviorData[levelIndex][stageIndex][0] == 2 || behaviorData[levelIndex][stageIndex][0] == 3 || behaviorData[levelIndex][stageIndex][0] == 4 || behaviorData[levelIndex][stageIndex][0] == 8 || behaviorData[levelIndex][stageIndex][0] == 12 || behaviorData[levelIndex][stageIndex][0] == 5 || behaviorData[levelIndex][stageIndex][0] == 9 || behaviorData[levelIndex][stageIndex][0] == 15 || behaviorData[levelIndex][stageIndex][0] == 13) releaseLayer(31);
                }
                releaseLayer(28);
                releaseLayer(37);

                // Release UI layers and render sidecars.
                dialog = null; altPanel = null; messagePanel = null;
                releaseLayer(24); releaseLayer(39); releaseLayer(25); releaseLayer(40);
                releaseLayer(13); releaseLayer(14);
                carLandingEffect = null; commonLandingEffect = null;
                // Several of these layers were already released above, so releaseLayer must accept
                // an id that was already released.
                releaseLayer(28); releaseLayer(37); releaseLayer(35); releaseLayer(26);
                releaseLayer(25); releaseLayer(40); releaseLayer(13); releaseLayer(14);
                effects = null;
                intTableA = null; intTableB = null; intTableC = null;

                // Reallocate the pixel buffer and clear its flags.
                if (modeFlagA) { pixelBuffer = null; pixelBuffer = new int[21000]; modeFlagA = false; modeFlagB = false; }
                releaseLayer(43); releaseLayer(skylineSprite); releaseLayer(bandSprite);

                // Clear the shared node tables.
                Node.effectFrames = null;

                // Release player and opponent entities.
                if (racers != null) { for (int i = 0; i < racers.length; i++) { if (racers[i] != null) { racers[i].dispose(); racers[i] = null; } } }
                if (player != null) { player.dispose(); player = null; }
                if (bitmapTables != null) { for (int i = 0; i < bitmapTables.length; i++) bitmapTables[i] = null; bitmapTables = null; }
                if (spritePixels != null) { for (int i = 0; i < spritePixels.length; i++) spritePixels[i] = null; spritePixels = null; }
                decorIds = null; byteBufE = null; decorPairs = null;
                // Base state is reset last, after all level data above has been dropped.
                GameBase.prepareStage();
        }


        /**
         * A new request is dropped only while one is still running (shakeTimer > 0) and the
         * running one has a larger scale; an equal or larger scale replaces it, and once the timer
         * reaches zero any request is accepted.
         */
        static void startShake(int duration, int dirX, int dirY, int scale) {
                if (shakeTimer > 0 && shakeScale > scale) return;
                shakeDuration = duration;
                shakeDirX = dirX;
                shakeDirY = dirY;
                shakeScale = scale;
                // The magnitude restarts at 1 and the timer is reloaded to the full duration, so a
                // replaced request starts over rather than continuing the previous countdown.
                shakeAmount = 1;
                shakeTimer = duration;
        }


        /**
         * Maps a speed to a bucket using its absolute value, so forward and reverse speeds of the
         * same size give the same result. Thresholds are fractions of half of
         * Layout.centerOffset: with centerOffset 140, halfCenterOffset is 70 and the cut points are 50,
         * 30 and 10, giving 0 for 50 and up, 1 for 30 to 49, 3 for 10 to 29 and 5 below 10.
         */
        public static int speedBucket(int speed) {
                int halfCenterOffset = Layout.centerOffset >> 1;
                // Checks run from the highest threshold down, so the first match wins; reordering
                // them would let a fast speed fall into a slower bucket. Integer division
                // truncates each threshold.
                if (Math.abs(speed) >= (halfCenterOffset * 5) / 7) return 0;
                if (Math.abs(speed) >= (halfCenterOffset * 3) / 7) return 1;
                if (Math.abs(speed) >= (halfCenterOffset) / 7) return 3;
                return 5;
        }

    private static int playerLives;

    private static boolean max;

    private static boolean bonusShown;

    private static int clockValue;

    private static int displayedPlace;

    private static boolean hintShown;

    private static int hitIndex;

    private static int hazardLap;

    private static int hazardFirePosition;

    private static boolean hitFlag;

    private static boolean isFiring;

                                             // 提示效果
    private static int fadeTimer;

    private static boolean autoScroll;

    private static int jumpDistance;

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
        // Scratch output for getFrameRect: the frame's x and y offsets are in [0] and [1], and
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
                            widgets[23].frames.getFrameRect(21, 0, position, 0);
                            widgets[23].draw(graphics, 21, Layout.halfLayoutB, 50);
                            drawText(getText(45), 2, Layout.halfLayoutB + position[0], 50 + position[1], 17);
                            widgets[23].frames.getFrameRect(21, 1, position, 0);
                            drawText(getText(124 + levelOffset), 2, Layout.halfLayoutB + position[0], 50 + position[1], 20);
                        }
                        // cellValues holds three ints per chapter: start distance, goal
                        // distance, then the turn count read in the auto-scroll branch.
                        int chapterStartDistance = cellValues[levelIndex][stageIndex][chapter * 3];
                        int chapterGoalDistance = cellValues[levelIndex][stageIndex][chapter * 3 + 1];
                        // The distance travelled is the track position plus one mapWidth for each
                        // completed lap.
                        int chapterConsumedDistance = player.trackPosition + player.lap * mapWidth;
                        // The remaining distance is multiplied by 10 for one decimal step, and
                        // trackFraction (1/1024 units) is also scaled by 10 before division, so both
                        // terms share that scale.
                        int diff = (chapterGoalDistance + chapterStartDistance - chapterConsumedDistance) * 10 - player.trackFraction * 10 / 1024;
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
                        widgets[23].sprite.getFrameRect(21, 1, position, 0);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutB + position[0] + position[2], 50 + position[1], 24);
                    }
                    else
                    {
                        widgets[23].frames.getFrameRect(23, 0, position, 0);
                        widgets[23].draw(graphics, 23, Layout.halfLayoutC, 120);
                        int turn = cellValues[levelIndex][stageIndex][chapter * 3 + 2];
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(jumpDistance);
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
                        widgets[23].frames.getFrameRect(20, 0, position, 0);
                        widgets[23].draw(graphics, 20, Layout.halfLayoutE, 50);
                        drawText(getText(49), 2, Layout.halfLayoutE + position[0], 50 + position[1], 17);
                        textBuffer.delete(0, textBuffer.length());
                        // Shows the remaining time as a percent of totalTime. For example,
                        // totalTime 6000 with raceTime 1500 gives 75. A totalTime of zero would
                        // throw ArithmeticException.
                        textBuffer.append((Config.totalTime - Node.raceTime) * 100 / Config.totalTime);
                        textBuffer.append(getText(35));
                        widgets[23].frames.getFrameRect(20, 1, position, 0);
                        drawText(getText(125 + levelOffset), 2, Layout.halfLayoutE + position[0], 50 + position[1], 20);
                        drawText(textBuffer.toString(), 2, Layout.halfLayoutE + position[0] + position[2], 50 + position[1], 24);
                    }
                    else if (gameMode != 4 && gameMode != 9)
                    {
                        if (gameMode == 10)
                        {
                            if ((dirtyFlags & 0x8000) != 0)
                            {
                                widgets[23].frames.getFrameRect(19, 0, position, 0);
                                widgets[23].draw(graphics, 19, Layout.halfLayoutH, 50);
                                drawText(getText(52), 2, Layout.halfLayoutH + position[0], 50 + position[1], 17);
                            }
                            textBuffer.delete(0, textBuffer.length());
                            // timeLeft is fixed point, and in mode 14 it is shown with the same
                            // shift.
                            textBuffer.append(fromFixed(timeLeft));
                            textBuffer.append(" ");
                            textBuffer.append(getText(34));
                            widgets[23].frames.getFrameRect(19, 1, position, 0);
                            drawText(getText(40), 2, Layout.halfLayoutH + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutH + position[0] + position[2], 50 + position[1], 24);
                            if (bonusShown)
                            {
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append("+");
                                textBuffer.append(bonusValue);
                                textBuffer.append(getText(34));
                                widgets[23].frames.getFrameRect(26, 0, position, 0);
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
                            widgets[23].sprite.getFrameRect(20, 0, position, 0);
                            widgets[23].draw(graphics, 20, Layout.halfLayoutI, 50);
                            drawText(getText(53), 2, Layout.halfLayoutI + position[0], 50 + position[1], 17);
                            short cardNum = behaviorData[levelIndex][stageIndex][1];
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(playerLives);
                            textBuffer.append("/");
                            textBuffer.append(cardNum);
                            widgets[23].sprite.getFrameRect(20, 1, position, 0);
                            drawText(getText(22), 2, Layout.halfLayoutI + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutI + position[0] + position[2], 50 + position[1], 24);
                        }
                        else
                        if (gameMode == 8)
                        {
                            widgets[23].sprite.getFrameRect(20, 0, position, 0);
                            widgets[23].draw(graphics, 20, Layout.halfLayoutJ, 50);
                            drawText(getText(50), 2, Layout.halfLayoutJ + position[0], 50 + position[1], 17);
                            short newEnemyNum = behaviorData[levelIndex][stageIndex][1];
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(playerLives);
                            textBuffer.append("/");
                            textBuffer.append(newEnemyNum);
                            widgets[23].sprite.getFrameRect(20, 1, position, 0);
                            drawText(getText(22), 2, Layout.halfLayoutJ + position[0], 50 + position[1], 20);
                            drawText(textBuffer.toString(), 2, Layout.halfLayoutJ + position[0] + position[2], 50 + position[1], 24);
                        }
                        else
                        if (gameMode == 14)
                        {
                            if ((dirtyFlags & 0x8000) != 0)
                            {
                                widgets[23].sprite.getFrameRect(20, 0, position, 0);
                                widgets[23].draw(graphics, 20, Layout.halfLayoutK, 50);
                                drawText(getText(55), 2, Layout.halfLayoutK + position[0], 50 + position[1], 17);
                            }
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(timeLeft >> GameConfig.fixedShift);
                            textBuffer.append(getText(34));
                            widgets[23].sprite.getFrameRect(20, 1, position, 0);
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
                            widgets[23].sprite.getFrameRect(21, 0, position, 0);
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
                        widgets[23].sprite.getFrameRect(21, 1, position, 0);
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
                        widgets[23].frames.getFrameRect(22, 0, position, 0);
                        widgets[23].draw(graphics, 22, Layout.halfLayoutD, 50);
                        drawText(getText(46), 2, Layout.halfLayoutD + position[0], 50 + position[1], 17);
                    }
                    widgets[23].frames.getFrameRect(22, 1, position, 0);
                    if ((dirtyFlags & 0x8000) != 0)
                    {
                        drawText(getText(131 + levelOffset), 2, Layout.halfLayoutD + position[0], 50 + position[1], 20);
                    }
                    if ((dirtyFlags & 0x200) != 0)
                    {
                        int savedPalette = fonts[2].getImageSet();
                        // When the clock reaches 5 seconds (fixed point), the digits switch to
                        // palette 2. The saved palette is restored after drawing.
                        if (clockValue >= toFixed(5))
                        {
                            fonts[2].setPalette(2);
                        }
                        int startX = Layout.halfLayoutD + position[0] + position[2];
                        int drawY = 50 + position[1] + 1;
                        // The clock is fixed point with GameConfig.fixedShift fraction bits.
                        // Multiplying by 100 before the shift keeps hundredths; minutes are
                        // expected under 100 for two digits.
                        int minute = (clockValue >> GameConfig.fixedShift) / 60;
                        int second = (clockValue >> GameConfig.fixedShift) % 60;
                        int hundredth = (clockValue * 100 >> GameConfig.fixedShift) % 100;
                        // The layout is 13px per digit and 5px per colon, six digits and two
                        // colons ending near startX; the start sits 88px to the left of startX.
                        int drawX = startX - 88;
                        fonts[2].drawText(graphics, String.valueOf(minute / 10), drawX, drawY, 20);
                        drawX += 13;
                        fonts[2].drawText(graphics, String.valueOf(minute % 10), drawX, drawY, 20);
                        drawX += 13;
                        drawText(":", 2, drawX, drawY, 20);
                        drawX += 5;
                        fonts[2].drawText(graphics, String.valueOf(second / 10), drawX, drawY, 20);
                        drawX += 13;
                        fonts[2].drawText(graphics, String.valueOf(second % 10), drawX, drawY, 20);
                        drawX += 13;
                        drawText(":", 2, drawX, drawY, 20);
                        drawX += 5;
                        fonts[2].drawText(graphics, String.valueOf(hundredth / 10), drawX, drawY, 20);
                        drawX += 13;
                        fonts[2].drawText(graphics, String.valueOf(hundredth % 10), drawX, drawY, 20);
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
                    widgets[23].frames.getFrameRect(labelFrame, 0, position, 0);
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
            drawPath(markerX, 30, trackMarksPrimary, player.trackPosition, left, 1, markerX + 59, 40, true, true);
            drawPath(markerX, 30, trackMarksSecondary, player.trackPosition - 1, left, 1, markerX + 59, 40, true, false);
            int opCount;
            // trackMarkers is a zero-terminated list filled by drawPath. At least one spare zero row
            // must exist after it, or this scan runs off the array.
            for (opCount = 0; trackMarkers[opCount][0] != 0; opCount++) {}
            // Op 3 appends the player icon last, so it draws above the other markers.
            trackMarkers[opCount][0] = 3;
            trackMarkers[opCount][1] = (short) markerX;
            trackMarkers[opCount][2] = 30;
            opCount++;
            for (int op = 0; op < opCount; op++)
            {
                switch (trackMarkers[op][0])
                {
                case 1:
                    {
                        short lineX = trackMarkers[op][1];
                        short lineY = trackMarkers[op][2];
                        graphics.setColor(0x1818B0);
                        graphics.drawLine(lineX - 1, lineY, lineX + 2, lineY);
                        graphics.drawLine(lineX - 1, lineY + 1, lineX + 2, lineY + 1);
                        break;
                    }

                case 2:
                    {
                        short iconX;
                        // Icons whose x is below 2 are skipped.
                        if ((iconX = trackMarkers[op][1]) >= 2)
                        {
                            short iconY = trackMarkers[op][2];
                            widgets[31].draw(graphics, 29, iconX, iconY);
                        }
                        break;
                    }

                case 3:
                    {
                        short iconX = trackMarkers[op][1];
                        short iconY = trackMarkers[op][2];
                        widgets[31].draw(graphics, 28, iconX, iconY);
                        break;
                    }

                default:
                    break;
                }
                // Each row is zeroed after use so the list is empty for the next frame's
                // terminator scan.
                trackMarkers[op][0] = 0;
                trackMarkers[op][1] = 0;
                trackMarkers[op][2] = 0;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The position digit is redrawn only when the rank changes.
        if (displayedPlace != player.rank + 1)
        {
            dirtyFlags |= 2;
            displayedPlace = player.rank + 1;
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
                widgets[31].draw(graphics, 17 + displayedPlace, 37, 6);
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
                int minutes = (elapsedTicks >> GameConfig.fixedShift) / 60;
                int seconds = (elapsedTicks >> GameConfig.fixedShift) % 60;
                int hundredths = (elapsedTicks * 100 >> GameConfig.fixedShift) % 100;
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
                        speedDisplay = fromFixed(speed * 36 / 10);
                    }
                    else
                    {
                        speedDisplay = fromFixed(speed * 2237 / 1000);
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
        // The hint shows only on lap hazardLap. It plays up to track position hazardFirePosition, starts its firing
        // animation exactly at hazardFirePosition, then clears once finished.
        if (hitFlag && hazardLap == player.lap)
        {
            if (player.trackPosition < hazardFirePosition)
            {
                if (hitAnimation != null)
                {
                    hitAnimation.update(1);
                    hitAnimation.render();
                }
            }
            else if (player.trackPosition == hazardFirePosition && !isFiring)
            {
                if (hitAnimation != null)
                {
                    hitAnimation.setAnimation(hitIndex + 1, 1);
                    hitAnimation.setPosition(0, 45);
                    hitAnimation.update(1);
                    hitAnimation.render();
                    isFiring = true;
                }
            }
            else if (hitAnimation.isFinished())
            {
                hitFlag = false;
                hazardLap = 0;
                hazardFirePosition = 0;
                hitIndex = 0;
                hitAnimation = null;
                isFiring = false;
                hintShown = false;
            }
            else if (hitAnimation != null)
            {
                hitAnimation.update(1);
                hitAnimation.render();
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
            int tipX = fromFixed(cos(arrowTarget) * 17);
            tipX += 580;
            int tipY = fromFixed(sin(arrowTarget) * 17);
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
        if (lastIndex > 0 && messageTimeLeft > 0)
        {
            fonts[2].setPalette(0);
            int messageX = Layout.leftMargin;
            int messageY = Layout.topMargin;
            drawText(getText(lastIndex), 2, messageX, messageY, 17);
            // messageTimeLeft works as a countdown for the message: it is reduced by frameStep each frame,
            // and the message hides once it reaches 0.
            messageTimeLeft -= frameStep;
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
        if (slowMotionActive && baseHeight > 0 &&
                (player.verticalState >= 0 || player.screenY - Layout.letterboxHeight <= 180))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, Layout.letterboxHeight);
            graphics.fillRect(0, Layout.letterboxBottomY, screenWidth, screenHeight);
            if (gameMode == 1)
            {
                widgets[23].draw(graphics, 25, 0, Layout.letterboxHeight);
            }
        }
        // These bits are cleared at the end so later sections in this call could still see them,
        // although the next call sets all bits again anyway.
        dirtyFlags &= ~0x8000;
        dirtyFlags &= ~0x200;
    }

    static short[] valueTable;

    static boolean titleOn = false;

    static int rowStep;

    private static short[][] trackMarkers;

    /** Start headings of the minimap walks: ahead of the player goes up, behind goes down. */
    private static final int trackMarksPrimary = toAngle(90);

    private static final int trackMarksSecondary = toAngle(270);

    /** A fork on the minimap turns each branch this far from the heading. */
    private static final int halfSpan = toAngle(45);

    static int[] resultTable;

    static short[][] titleBlocks;

    static int baseX;

    static byte[] tileFlags;

    static int curveBlend;

    static int[] segmentAngles;

    static int[] segmentTiles;

    static int[] curveTable;

    static int[] waveTable;

    static int[] segmentCos;

    static int[] segmentSin;

    private static int[] segmentScale;

    private static int[] segmentDepthScale;

    private static boolean selectedOption;

    private static boolean messageShowing;

    private static int messageTextId;

    private static int messageTimer;

    private static int messageIcon;

    private boolean needsRedraw = false;

    boolean retryChosen;

    private static int playerLevel;

    private static boolean waiting;

    private static int hintId;

    private static int hintIcon;

    static int menuType;

    private static boolean hasSaved;

    private static boolean rankingDone;

    private static boolean hasBonus;


    /**
     * Draws the current message box while a clip is active: a blinking button in the full-screen
     * states, otherwise a wrapped panel sized to the text.
     */
    private static void drawMessageBox() {
        int[] temp = new int[4];
        if (messageShowing) {
            textWidth(GameBase.getText(messageTextId), 0);
            textHeight(GameBase.getText(messageTextId), 0);
            // State 60, or mode 19 before any turn, or mode 20 in phase 6, uses the centered
            // button form instead of the side panel.
            if (screenId == 60 || gameMode == 19 && swingPhase == RACE_CTRL || gameMode == 20 && state == 6) {
                int buttonWidth = widgets[48].getFrameWidth(9);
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

                widgets[48].layout.getFrameRect(9, 0, temp, 0);
                fonts[0].setPalette(1);
                drawTextScaled(GameBase.getText(messageTextId), 0, left + temp[0] + (temp[2] >> 1), 100 + temp[1] + (temp[3] >> 1), temp[2], -1, 3, true);
            } else {


                int panelX = Layout.clipPanelX;

                messagePanel.layout.getFrameRect(4, 0, temp, 0);
                int width = temp[2];
                short[] wrapData = fonts[0].sprite.wrapText(getText(messageTextId), width);
                // The panel height is one line (line height plus ascent) times the wrapped line
                // count held in wrapData[0].
                int boxHeight = (fonts[0].sprite.getLineSpacing() + fonts[0].sprite.getFontHeight()) * wrapData[0];
                // The 10 pixels of padding are split evenly above and below the text, because the
                // fill is centered on y = 100.
                int totalHeight = boxHeight + 10;


                messagePanel.layout.getFrameRect(4, 1, temp, 0);
                graphics.setColor(16768256);
                // The fill is drawn before the panel sprite, so the sprite frame lies on top of
                // the colored box.
                graphics.fillRect(panelX + temp[0], 100 + temp[1] - totalHeight / 2, temp[2], totalHeight);


                // The frame offset by messageIcon picks the icon variant that was stored with the
                // clip.
                messagePanel.draw(graphics, 0 + messageIcon, panelX, 100);
                messagePanel.draw(graphics, 4, panelX, 100);
                fonts[0].setPalette(1);
                drawTextScaled(getText(messageTextId), 0, panelX + temp[0] + (temp[2] >> 1), 100 + temp[1], width, -1, 3, true);
            }
        }
    }


    /**
     * Picks a random variant of the clip. dialogSets rows hold pairs of (text id, icon offset), so
     * the variant count is half the row length.
     */
    public static void playRandomClip(int clip) {
        startClip(clip, GameBase.random(0, DialogData.dialogSets[clip].length / 2), false);
    }


    /**
     * This path always starts the clip as forced, so it replaces any message that is already
     * showing.
     */
    private static void playClip(int clip, boolean force) {
        startClip(clip, GameBase.random(0, DialogData.dialogSets[clip].length / 2), true);
    }



    private static void startClip(int clip, int variant, boolean force) {
        // In state 61 outside modes 19 and 20, the clip is dropped when the menu cannot open, when
        // a hint is showing, or, for unforced clips, on 3 of the 5 outcomes of
        // random(0, 5).
        if (screenId == 61 && gameMode != 19 && gameMode != 20 && (GameBase.random(0, 5) > 1 && !force || !canOpenMenu || hintShown)) {
            return;
        }
        // An unforced clip never interrupts a message that is already active.
        if (!messageShowing || force) {
            messageShowing = true;
            messageTimer = 0;
            // The variant index is doubled to reach its pair; for example, variant 2 reads entries
            // 4 and 5. levelOffset shifts the text id for each level.
            messageTextId = DialogData.dialogSets[clip][variant << 1] + levelOffset;
            messageIcon = DialogData.dialogSets[clip][(variant << 1) + 1];
            sendCommand(1, -1, 1, 100, 7);
        }
    }


    /**
     * Counts the visible time of the active message and closes it once it reaches
     * GameTables.maxTicks.
     */
    private static void updateMessageTimer() {
        int limit = 0;
        if (messageShowing) {
            messageTimer += frameStep;
            if (screenId == 60) {
                // A limit of -1 means state 60 messages never time out. They close only through
                // closeMessage.
                limit = -1;
            } else {
                limit = GameTables.maxTicks;
            }

            if (limit >= 0 && messageTimer >= limit) {
                messageTimer = 0;
                messageShowing = false;
            }
        }
    }


    private static void closeMessage() {
        messageTimer = 0;
        messageShowing = false;
    }



    /**
     * Renders the race result screen. It reruns the one-time setup whenever needsInit is set,
     * then draws the two choice buttons and handles toggling between them.
     */
    private void drawFrame() {
        if (needsInit) {


            // With a save present, resultValue becomes the player level for the
            // ranking step.
            if (hasSaved) {
                playerLevel = resultValue;
                rankingDone = false;
                hasBonus = true;
            }


            retryChosen = true;
            nextCourseChosen = true;
            needsInit = false;

            if (randomLoss) {
                waiting = false;
            }

            // The background drawing is wrapped so that a failure there still lets the command bar
            // and soft keys be painted.
            try {
                if (gameMode == 20) {
                    drawStage();
                } else if (gameMode == 19) {
                    drawSwingGame();
                } else {
                    drawRaceScene();
                    drawHud();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            commandBar.paintControls(graphics);
            drawSoftKeys(null, getText(STR_BACK));
        }

        fonts[2].setPalette(0);
        int[] box = new int[4];
        widgets[23].draw(graphics, 17, 210, 70);
        widgets[23].layout.getFrameRect(17, 0, box, 0);
        int panelFrame;
        if (stageWon) {
            panelFrame = 32;
        } else {
            panelFrame = 33;
        }

        altPanel.draw(graphics, panelFrame, 210 + box[0], 70 + box[1]);
        widgets[23].layout.getFrameRect(17, 1, box, 0);
        // The shared buffer is emptied before reuse, because it keeps its text across frames.
        if (textBuffer.length() > 0) {
            textBuffer.delete(0, textBuffer.length());
        }

        textBuffer.append(resultValue);
        if (hintIcon >= 0) {
            // These modes put a space between the number and the suffix text.
            if (gameMode == 10 || gameMode == 1 || gameMode == 20) {
                textBuffer.append(" ");
            }

            textBuffer.append(getText(hintIcon));
        }

        fonts[2].setPalette(0);
        if (hintId >= 0) {
            drawText(getText(hintId), 2, 210 + box[0], 70 + box[1], 20);
        }

        // Modes 3 and 5 show two formatted values, resultValue and the current racer's choice
        // value, instead of the single combined string.
        if (gameMode != 3 && gameMode != 5) {
            if (gameMode == 10 || gameMode == 7 || gameMode == 1) {
                drawText(textBuffer.toString(), 2, 210 + box[0] + (box[2] * 3 >> 2), 70 + box[1] + (box[3] << 1), 24);
            } else {
                drawText(textBuffer.toString(), 2, 210 + box[0] + box[2], 70 + box[1], 24);
            }
        } else {
            drawText(formatTime(resultValue), 2, 210 + box[0] + box[2], 70 + box[1], 24);
            widgets[23].layout.getFrameRect(17, 2, box, 0);
            drawText(getText(129 + levelOffset), 2, 210 + box[0], 70 + box[1], 20);
            drawText(formatTime(choiceTable[racers[0].checkpoint]), 2, 210 + box[0] + box[2], 70 + box[1], 24);
        }

        int secondButtonX;
        int secondButtonY;
        int x1;
        int y1;
        int x2;
        int y2;
        // The won and lost layouts each draw two buttons. The highlighted one is chosen by
        // nextCourseChosen or retryChosen, and frames 0 and 2 mark the selected and unselected
        // states.
        if (stageWon) {
            secondButtonX = GameConfig.screenWidth;
            secondButtonY = GameConfig.screenHeight;
            x2 = 0;
            y2 = 0;
            widgets[23].layout.getFrameRect(17, 5, box, 0);
            fonts[2].setPalette(nextCourseChosen ? 0 : 2);
            // Each button is placed 67 pixels left of its layout box. Its touch zone is 135 by 22
            // and starts 5 pixels above the text.
            x1 = 210 + box[0] - 67;
            y1 = 70 + box[1];
            String label;
            // In menu type 4 with no lock, only a single button is shown, with a different label,
            // and nextCourseChosen is forced to false.
            if (menuType == 4 && lockState == 0) {
                label = GameBase.getText(103);
            } else {
                label = GameBase.getText(18);
            }

            showMessageEx(label, x1, y1, 210 + box[0], 70 + box[1] - 3, 17, 2, nextCourseChosen ? 0 : 2, !nextCourseChosen, !nextCourseChosen);
            if (menuType != 4 && lockState == 0) {
                widgets[23].layout.getFrameRect(17, 4, box, 0);
                fonts[2].setPalette(nextCourseChosen ? 2 : 0);
                secondButtonX = 210 + box[0] - 67;
                secondButtonY = 70 + box[1];
                showMessageEx(getText(17), secondButtonX, secondButtonY, 210 + box[0], 70 + box[1] - 3, 17, 2, nextCourseChosen ? 2 : 0, nextCourseChosen, nextCourseChosen);
            }

            // Zones are rebuilt every frame so that they follow the current button positions. The
            // second button's zone is added first.
            commandBar.clearRegions();
            commandBar.addRegion(secondButtonX, secondButtonY - 5, 135, 22);
            commandBar.addRegion(x1, y1 - 5, 135, 22);
            if (menuType != 4 && lockState == 0) {
                // Either of keys 1 or 2 toggles between the two buttons, but not while the
                // random-loss dialog is open.
                if (!randomLoss && (GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                    nextCourseChosen = !nextCourseChosen;
                }
            } else {
                nextCourseChosen = false;
            }
        } else {
            x2 = 0;
            y2 = 0;
            x1 = 0;
            y1 = 0;
            widgets[23].sprite.getFrameRect(17, 5, box, 0);
            fonts[2].setPalette(retryChosen ? 0 : 2);
            int buttonX = 210 + box[0] - 67;
            int buttonY = 70 + box[1];
            showMessageEx(getText(18), buttonX, buttonY, 210 + box[0], 70 + box[1] - 3, 17, 2, retryChosen ? 0 : 2, !retryChosen, !retryChosen);
            widgets[23].sprite.getFrameRect(17, 4, box, 0);
            fonts[2].setPalette(retryChosen ? 2 : 0);
            secondButtonX = 210 + box[0] - 67;
            secondButtonY = 70 + box[1];
            showMessageEx(getText(16), secondButtonX, secondButtonY, 210 + box[0], 70 + box[1] - 3, 17, 2, retryChosen ? 2 : 0, retryChosen, retryChosen);
            commandBar.clearRegions();
            commandBar.addRegion(secondButtonX, secondButtonY - 5, 135, 22);
            commandBar.addRegion(buttonX, buttonY - 5, 135, 22);
            if (!randomLoss && (GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                retryChosen = !retryChosen;
            }
        }

        // The timer is updated before drawMessageBox so that a message which expires this frame is
        // no longer drawn.
        updateMessageTimer();
        drawMessageBox();
        updateHudPanels();
        if (randomLoss) {
            // The first confirm press plays clip 42 and waits. A second press, or the end of the
            // clip, clears randomLoss and requests a fresh setup.
            if (!waiting && (GameBase.isKeyDown(5) || GameBase.isKeyDown(18))) {
                playClip(42, true);
                waiting = !waiting;
                GameBase.resetInput();
            } else if (waiting && (GameBase.isKeyDown(5) || GameBase.isKeyDown(18) || !messageShowing)) {
                closeMessage();
                waiting = !waiting;
                randomLoss = false;
                needsInit = true;
                GameBase.resetInput();
            }
        }

        if (!randomLoss && (GameBase.isKeyDown(5) || GameBase.isKeyDown(18))) {
            needsRedraw = true;
        }

    }



    /**
     * Traces the track ahead as a line minimap, starting from (px, py). It records screen
     * positions for lap and racer markers in trackMarkers and recurses once into each branch.
     * Branches are followed only at the top level, because followBranches is passed as false.
     */
    private static void drawPath(int px, int py, int heading, int startTile, int leftArrowTile, int leftArrowEffectTile, int rightArrowTile, int rightArrowEffectTile, boolean followBranches, boolean walkAhead) {

        int move = 0;
        int markerSlot = 0;
        int slotIndex = 0;
        boolean insideRadius = true;

        // skip to the first free marker slot
        while (trackMarkers[markerSlot][0] != 0) {
            ++markerSlot;
        }

        graphics.setColor(15329769);

        // Each pass advances two tiles and draws one 4 unit segment, until the segment end leaves
        // the circle of radius 20 around (screen center, 22).
        while (insideRadius) {
            int racerMarked = 0;
            int tileOffset = 0;

            // Walks tiles until two tiles have been covered. Along the way it
            // accumulates their heading change and tags finish-line and racer tiles.
            while (Math.abs(tileOffset) < 2) {
                int pathTile;
                // Java's % can give a negative result for negative indices, so mapWidth is added
                // to wrap back into [0, mapWidth).
                if ((pathTile = (startTile + move + tileOffset) % mapWidth) < 0) {
                    pathTile += mapWidth;
                }

                if (pathTile == 0) {
                    trackMarkers[markerSlot + slotIndex][0] = 1;
                    ++slotIndex;
                }

                for (int racer = 0; racer < racers.length; ++racer) {
                    // Only these racer kinds get a marker, and at most one racer is marked per
                    // pass, through racerMarked.
                    if (racers[racer].trackPosition == pathTile
                            && (racers[racer].kind == 1 || racers[racer].kind == 5
                            || racers[racer].kind == 6 || racers[racer].kind == 9
                            || racers[racer].kind == 13 || racers[racer].kind == 14
                            || racers[racer].kind == 15 || racers[racer].kind == 16
                            || racers[racer].kind == 10 || racers[racer].kind == 11
                            || racers[racer].kind == 12) && racerMarked == 0) {
                        racerMarked = 1;
                        if (walkAhead) {
                            int delta;
                            if ((delta = racers[racer].trackPosition - player.trackPosition
                                    + (racers[racer].trackFraction + 1024 - player.trackFraction) / 1024) >= move + 2) {
                                trackMarkers[markerSlot + slotIndex][1] = 1;
                                trackMarkers[markerSlot + slotIndex][2] = (short) delta;
                            }
                        } else {
                            int delta;
                            if ((delta = player.trackPosition - racers[racer].trackPosition
                                    + (-racers[racer].trackFraction + 1024 + player.trackFraction) / 1024) >= -move + 2) {
                                trackMarkers[markerSlot + slotIndex][1] = -1;
                                trackMarkers[markerSlot + slotIndex][2] = (short) delta;
                            }
                        }

                        trackMarkers[markerSlot + slotIndex][0] = 2;
                        ++slotIndex;
                    }
                }

                if (walkAhead) {
                    heading += angleDeltas[pathTile];
                    ++tileOffset;
                } else {
                    heading -= angleDeltas[pathTile];
                    --tileOffset;
                }


                for (int branch = 0; branch < markerCount; ++branch) {
                    if (markerPositions[branch][0] == pathTile && followBranches) {
                        // A branch splits half a span to each side. Even and odd branch entries
                        // mirror which side takes the forward walk.
                        int branchAngle = walkAhead ? -halfSpan : halfSpan;
                        if (branch % 2 == 0) {
                            drawPath(px, py, heading + branchAngle, markerPositions[branch][1], leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, true);
                            drawPath(px, py, heading - branchAngle, markerPositions[branch][1] - 1, leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, false);
                        } else {
                            drawPath(px, py, heading - branchAngle, markerPositions[branch][1], leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, true);
                            drawPath(px, py, heading + branchAngle, markerPositions[branch][1] - 1, leftArrowTile, leftArrowEffectTile, rightArrowTile, rightArrowEffectTile, false, false);
                        }
                    }
                }
            }

            int x2 = px + fromFixed(4 * cos(heading));
            int y2 = py - fromFixed(4 * sin(heading));
            // This is a squared-distance test: 399 is just under 20 squared, so segments that
            // reach radius 20 are not drawn.
            if (Math.abs(x2 - GameConfig.screenWidth / 2) * Math.abs(x2 - GameConfig.screenWidth / 2)
                    + Math.abs(y2 - 22) * Math.abs(y2 - 22) > 399) {
                insideRadius = false;
                for (; slotIndex > 0; slotIndex--) {
                    trackMarkers[markerSlot + slotIndex - 1][0] = 0;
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
                    if (trackMarkers[marker][1] == 1 && walkAhead) {
                        if (move == trackMarkers[marker][2]) {
                            trackMarkers[marker][1] = (short) x2;
                            trackMarkers[marker][2] = (short) y2;
                        }
                    } else if (trackMarkers[marker][1] == -1 && !walkAhead && move == -trackMarkers[marker][2]) {
                        trackMarkers[marker][1] = (short) x2;
                        trackMarkers[marker][2] = (short) y2;
                    }
                } else if (trackMarkers[marker][0] == 1 && player.trackPosition == 0) {
                    trackMarkers[marker][1] = (short) x2;
                    // At player position 0 the finish marker sits at y = 30. The division term is
                    // zero there.
                    trackMarkers[marker][2] = (short) (30 + 4 * player.trackPosition / 1024);
                }
            }

            // place the markers collected during this step at the segment end
            for (; slotIndex > 0; slotIndex--) {
                if (trackMarkers[markerSlot][1] != 1 && trackMarkers[markerSlot][1] != -1) {
                    trackMarkers[markerSlot][1] = (short) x2;
                    if (trackMarkers[markerSlot][0] == 1 && player.trackPosition == 0) {
                        trackMarkers[markerSlot][2] = (short) (30 + 4 * player.trackPosition / 1024);
                    } else {
                        trackMarkers[markerSlot][2] = (short) y2;
                    }
                }
                markerSlot++;
            }

            px = x2;
            py = y2;
            // move counts tiles walked, in steps of 2, and is signed by the walk direction. The
            // racer marker matching compares against it.
            if (walkAhead) {
                move += 2;
                continue;
            }
            move -= 2;
        }

    }



    /**
     * Moves the arrow target (the rev needle) down through the scroll range in proportion to the
     * speed within the current gear's speed range (a "segment" of player.gearSpeeds), then eases
     * toward it from the previous value at a rate of step * 5.
     */
    private static void updateRevNeedle(int step) {
        arrowTarget = Layout.scaledHeight;

        int segment;
        // Gear 0 is treated as gear 1 so that gearSpeeds[segment - 1] stays in range.
        if ((segment = player.gear) < 1) {
            segment = 1;
        }

        int segStart = player.gearSpeeds[segment - 1];
        int segEnd = player.gearSpeeds[segment];
        int offset;
        // The interpolated offset is clamped to [0, scrollLimit - scaledHeight]. For example,
        // halfway through a segment with a range of 100 gives 50.
        if ((offset = (player.speed - segStart) * (Layout.scrollLimit - Layout.scaledHeight) / (segEnd - segStart)) > Layout.scrollLimit - Layout.scaledHeight) {
            offset = Layout.scrollLimit - Layout.scaledHeight;
        } else if (offset < 0) {
            offset = 0;
        }

        arrowTarget += offset;
        arrowTarget = clampLerp(prevArrowTarget, arrowTarget, step * 5);
        // From state 3 on, the arrow bobs through 0 to 127 in steps of 32. Near the end of a
        // segment (the last 6% of its span) it bobs more gently, through 0 to 63 in steps of 8.
        if (player.state >= 3) {
            arrowTarget += (frameTick << 5) % 128;
        } else if (player.speed >= segEnd - (player.gear == 0 ? baseOffset
                : (player.gearSpeeds[player.gear] - (player.gear == 1 ? player.gearSpeeds[player.gear - 1] : player.gearSpeeds[player.gear - 1] - (player.gearSpeeds[player.gear - 1] - player.gearSpeeds[player.gear - 2]) >> 1))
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
        int tile = cameraTileX;
        int angle = leftLimit;
        int pitch = angleStarts[tile] - angleStep;
        int posX = -cameraScroll;
        int posZ = -angleOffset;
        int horizon = -horizonY;
        // Camera lift follows the slope under the player in proportion to trackFraction. One extra
        // full tile of rise is added when the player is not on the starting tile.
        int lift = fromFixed(player.trackFraction * sin(angleStarts[player.trackPosition] - angleStep));
        if (player.trackPosition != cameraTileX) {
            lift += fromFixed(sin(pitch) << 10);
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
            int dirX = -sin(angle);
            segmentAngles[segment] = angle;
            cosPitch = cos(pitch);
            int sinPitch = sin(pitch);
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

                int scale = toFixed(currentLevel) / startZ;
                int screenY = baseY - fromFixed(startY * scale);
                int screenX = Layout.halfWidth + fromFixed(startX * scale);
                int spriteWidth;
                // Projected widths are clamped to [22, 2400]. Clamping keeps the strip centered,
                // and the wide case is also offset by the camera scroll.
                if ((spriteWidth = fromFixed(startWidth * scale)) < 22) {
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

                segmentDepthScale[segment] = Math.abs(toFixed(currentLevel) / depth);
                if (depth < 100) {
                    depth = 100;
                }

                int depthScale = toFixed(currentLevel) / depth;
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
            int scale = toFixed(currentLevel) / endZ;
            int screenY = baseY - fromFixed(endY * scale);
            int screenX = Layout.halfWidth + fromFixed(endX * scale);
            int spriteWidth = fromFixed(nextWidth * scale << 1);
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

    static short[] shortTable;

    static boolean optionFlag = false;

    static int brakeFlag;

    static boolean extraFlag = false;

    static int auxValue;

    static int auxLimit;

    static int frameTime;

    static int[] intTable;

    static byte[] auxBytes;

    static int auxIndex;

    static boolean raceOver;

    static boolean feedbackEnabled;

    private static boolean shakeDisabled;

    static int auxCounter;

    private static int cameraHeight;

    static int pitch;

    static int renderFlags;

    private static int redZoneColor;

    private static int markColor;

    static int[] roadHeights;

    static byte[] segmentFlags;

    private static int voiceTimer;

    private static int slowTimer;

    private static int gaugeOffsetX;

    private static int nextRenderFlags;

    private static int recoverPercent;

    private static Sprite hitAnimation;


    private static void updateRace(int ms) {
        player.update(ms);
        if (gameMode == 5) {
            // This test is true on every update while the player is on segment 20, not only on
            // entry.
            if (player.trackPosition == 20) {
                playRandomClip(19);
            }
        } else if (gameMode == 7) {
            if (player.trackPosition == 20) {
                playRandomClip(11);
            }
        } else if (gameMode == 15) {
            if (player.rank != 0) {
                // While the player is not ranked 0, the clip repeats once per voiceInterval.
                // Taking the lead resets the timer.
                if ((voiceTimer += frameStep) > Config.voiceInterval) {
                    playRandomClip(14);
                    voiceTimer = 0;
                }
            } else {
                voiceTimer = 0;
            }
        }

        if (player.speed < Config.slowSpeed) {
            if ((slowTimer += frameStep) > Config.slowVoiceDelay) {
                if (gameMode == 12) {
                    playRandomClip(17);
                } else if (gameMode != 6) {
                    playRandomClip(3);
                }
                slowTimer = 0;
            }
        } else {
            slowTimer = 0;
        }

        // bonus points
        if (bonusZones[levelIndex][stageIndex] != null) {
            for (int i = 0; i < bonusCounts[levelIndex][stageIndex]; i++) {
                int zoneLap = bonusZones[levelIndex][stageIndex][i * 5];
                int zoneTile = bonusZones[levelIndex][stageIndex][i * 5 + 1];
                int points = bonusZones[levelIndex][stageIndex][i * 5 + 2];
                int done = bonusZones[levelIndex][stageIndex][i * 5 + 4];
                // The collected flag at index 4 makes each bonus count only once per lap and
                // segment match, even when the player stays on that segment for several updates.
                if (player.lap == zoneLap && player.trackPosition == zoneTile && done == 0) {
                    // collect this bonus
                    timeLeft += GameBase.toFixed(points * 1000) / 1000;
                    bonusZones[levelIndex][stageIndex][i * 5 + 4] = 1;
                }
            }
        }
        // hazards
        if (hazardZones[levelIndex][stageIndex] != null) {
            for (int i = 0; i < hazardCounts[levelIndex][stageIndex]; i++) {
                int zoneLap = hazardZones[levelIndex][stageIndex][i * 5];
                int zoneTile = hazardZones[levelIndex][stageIndex][i * 5 + 1];
                // z is how many segments the hazard lies ahead of the player, counted across laps,
                // so the lap boundary needs no special case. For example, with mapWidth 100, a
                // hazard at lap 1, segment 5 and the player at lap 0, segment 98, z = 1*100 + 5 -
                // 98 = 7.
                int z = (zoneLap - player.lap) * mapWidth + zoneTile - player.trackPosition;
                if (z == 0) {
                    // hazard hit
                    hitFlag = true;
                    hitIndex = hazardZones[levelIndex][stageIndex][i * 5 + 2];
                    hazardFirePosition = player.trackPosition + hazardZones[levelIndex][stageIndex][i * 5 + 3];
                    hazardLap = zoneLap;
                    hitAnimation = new Sprite(widgets[38].sprite, 0, 45);
                    hitAnimation.setAnimation(hitIndex, 1);
                    hintShown = true;
                    closeMessage();
                }
                // Any hazard from 0 to 9 segments ahead sets the hint. Only z == 0 counts as a
                // hit.
                if ((z < 10 && z >= 0)
                ) {
                    hintShown = true;
                }
            }
        }

        if (gameMode == 10 && cellSlots[levelIndex][stageIndex] != null) {
            for (int i = 0; i < checkpointCounts[levelIndex][stageIndex]; i++) {
                int x = cellSlots[levelIndex][stageIndex][i * 11];
                int y = cellSlots[levelIndex][stageIndex][i * 11 + 1];
                int done = cellSlots[levelIndex][stageIndex][i * 11 + 10];
                // The >= test on the segment still catches a gate that was skipped within one
                // update. The passed flag at index 10 keeps its value from being added again.
                if (player.lap == x && player.trackPosition >= y && done == 0) {
                    checkpointActive = true;
                    checkpointX = x;
                    checkpointY = y;
                    checkpointRadius = cellSlots[levelIndex][stageIndex][i * 11 + 2];
                    bonusValue = cellSlots[levelIndex][stageIndex][i * 11 + 9];
                    timeLeft += GameBase.toFixed(bonusValue);
                    cellSlots[levelIndex][stageIndex][i * 11 + 10] = 1;
                }
            }
            if (checkpointActive) {
                // The checkpoint stays active until the player has travelled checkpointRadius
                // segments past the gate, measured across laps in the same way as hazards.
                if (player.trackPosition + player.lap * mapWidth - (checkpointY + checkpointX * mapWidth) >= checkpointRadius) {
                    checkpointActive = false;
                }
            }
        }

        for (int i = 0; i < racers.length; i++) {
            if (racers[i] != player) {
                racers[i].update(ms);
            }
        }

        // bubble-sort positions by distance.
        if (!raceOver) {
            // This makes one pass from the back of the field to the front. A racer can climb
            // several places in one update, because it is compared again at its new index, but it
            // can drop only one place.
            for (int pass = racers.length - 1; pass > 0; --pass) {
                Node prev = racers[pass - 1];
                if (racers[pass].active && prev.active && racers[pass].rank > prev.rank) {
                    if (racers[pass].distanceTo(prev) > 0) {
                        // The ranks are swapped together with the array entries, so each racer's
                        // rank stays equal to its index.
                        racers[pass].rank = pass - 1;
                        racers[pass - 1].rank = pass;
                        Node tmp = racers[pass];
                        racers[pass] = racers[pass - 1];
                        racers[pass - 1] = tmp;

                        // order switched; clip
                        if (racers[pass].kind == 0) {
                            if (feedbackEnabled) {
                                if (racers[pass - 1].kind == 13) {
                                    sendCommand(1, -1, 1, 100, 0);
                                } else if (racers[pass - 1].kind == 5) {
                                    sendCommand(1, -1, 1, 100, 7);
                                }
                            }
                            playRandomClip(1);
                        } else if (racers[pass - 1].kind == 0) {
                            if (gameMode == 0) {
                                if (racers[pass].kind == 11) {
                                    playClip(40, true);
                                } else if (racers[pass].kind == 10) {
                                    playClip(41, true);
                                }
                            } else {
                                playRandomClip(0);
                            }
                        }
                    }
                }
            }
        }

        renderFlags = nextRenderFlags;

        if (!player.isAirborne()) {
            cameraHeight = player.lift;
        } else if (player.verticalSpeed > 0) {
            // Positive vertical speed lowers the camera at a quarter-ms rate, and negative speed
            // raises it at a half-ms rate.
            cameraHeight -= GameBase.fromFixed(GameBase.fromFixed(player.verticalSpeed) * (ms >> 2));
        } else if (player.verticalSpeed < 0) {
            cameraHeight -= GameBase.fromFixed(GameBase.fromFixed(player.verticalSpeed) * (ms >> 1));
        } else if (player.verticalSpeed == 0) {     // hold y level on no activity
            cameraHeight = player.lift;
        }
        // The camera height never goes below zero.
        if (cameraHeight < 0) {
            cameraHeight = 0;
        }
        cameraTileX = player.trackPosition;

        // Segments are 1024 offset units long. A negative fraction means the camera sits in the
        // previous segment, so 1024 is borrowed from it. For example, offset 100 with lead plus
        // cameraOffset 300 gives -200 + 1024 = 824, one segment back.
        angleOffset = player.trackFraction - (cameraBase + cameraOffset);
        if (angleOffset < 0) {
            angleOffset += 1024;
            cameraTileX--;
            // The segment index wraps from -1 to mapWidth - 1.
            if (cameraTileX < 0) {
                cameraTileX += mapWidth;
            }
            // The slope angle is interpolated with >> 10 as the fraction of the 1024-unit segment.
            leftLimit = (-(angleDeltas[player.trackPosition] * player.trackFraction) >> 10) + angleStep;
            cameraScroll = (player.laneOffset - GameBase.fromFixed(GameBase.sin(leftLimit) << 10))
                    - GameBase.fromFixed(GameBase.sin(leftLimit + angleDeltas[player.trackPosition]) * player.trackFraction);
        } else {
            leftLimit = (angleDeltas[player.trackPosition] * (1024 - player.trackFraction) >> 10) + angleStep;
            cameraScroll = player.laneOffset
                    - GameBase.fromFixed(GameBase.sin(leftLimit) * player.trackFraction);
        }

        if (player.isInLane(0)) {
            baseHeight = clampLerp(baseHeight, roadHeights[player.trackPosition]
                            + sideHeights[0][player.trackPosition],
                    ms * 3);
        } else if (player.isInLane(1)) {
            baseHeight = clampLerp(baseHeight, roadHeights[player.trackPosition]
                            + sideHeights[1][player.trackPosition],
                    ms * 3);
        } else {
            // maximum step per update
            int maxHeightStep = 8;
            if (player.lift > 0) {
                // airborne: move towards the air camera offset
                int heightStep = -Config.airCameraOffset - baseHeight;
                // The camera closes a quarter of the remaining gap per update, capped at 8. For
                // example, a target of -40 from 0 gives -10, clamped to -8.
                heightStep = heightStep >> 2;
                if (Math.abs(heightStep) > maxHeightStep) {
                    heightStep = heightStep > 0 ? maxHeightStep : -1 * maxHeightStep;
                }
                baseHeight += heightStep;
            } else {
                // on the road: move towards the road height
                int heightStep = roadHeights[player.trackPosition] - baseHeight;
                // On the road it closes half the gap, with the same cap of 8.
                heightStep = heightStep >> 1;
                if (Math.abs(heightStep) > maxHeightStep) {
                    heightStep = heightStep > 0 ? maxHeightStep : -1 * maxHeightStep;
                }
                baseHeight += heightStep;
            }
        }

        int angle = ballSpeed + (angleDeltas[player.trackPosition] * player.trackFraction >> 10)
                - (angleStep << 1);
        skylineX = GameBase.fromFixed(GameBase.toDegrees(angle) % 360 * mBoundCosLimit);

        // pitch moves the car up on screen
        int pitchDegrees = GameBase.toDegrees(pitch);
        int halfPitch = pitchDegrees >> 1;
        // Subtracting -24 adds 24 pixels.
        skylineY = skylineBaseY - carOffset + halfPitch - -24;

        // wrap the background scroll into one background width
        bandScrollX = GameBase.fromFixed(GameBase.fixedMul(angle, labelPad));
        // The scroll is kept within (-backgroundWidth, 0]. Both loops rely on backgroundWidth
        // being positive.
        if (bandScrollX > 0) {
            while (bandScrollX > 0) {
                bandScrollX -= labelWidth;
            }
        } else if (bandScrollX < -labelWidth) {
            while (bandScrollX < -labelWidth) {
                bandScrollX += labelWidth;
            }
        }

        if (!shakeDisabled) {
            if (shakeTimer > 0) {
                // The shake shrinks linearly as shakeTimer runs down, and shakeDuration must not
                // be zero.
                int a = GameBase.toFixed(shakeTimer * shakeScale)
                        / shakeDuration;
                kickScreen(GameBase.fromFixed(shakeDirX * a) * shakeAmount,
                        GameBase.fromFixed(shakeDirY * a) * shakeAmount);
                // The sign flips every update, so the screen alternates direction.
                shakeAmount = -shakeAmount;
                shakeTimer -= ms;
                if (shakeTimer <= 0) {
                    // stopped
                    kickScreen(0, 0);
                }
            } else if (player.speed > player.topSpeed * 60 / 100
                    && player.speed < player.topSpeed * 80 / 100) {
                // between 60% and 80% of maximum speed
                kickScreen(GameBase.random(0, 1),
                        GameBase.random(0, 1));
            } else if (player.speed > player.topSpeed * 80 / 100) {
                // above 80% of maximum speed
                kickScreen(GameBase.random(-1, 1),
                        GameBase.random(-1, 1));
            }
        }
    }


    /** Sets the view shake offset that shakeCamera applies to the next drawn scene. */
    private static void kickScreen(int x, int y) {
        viewX = x;
        viewY = y;
    }


    /** Translates the view by the shake offset; drawHud's scrollTo(0, 0) takes it back. */
    private static void shakeCamera() {
        scrollTo(viewX, viewY);
    }


    /**
     * Draws the road from the far segment to the near one: each screen row between two projected
     * segment ends gets the row image of its interpolated width (frameImages holds widths 22 to
     * 2400 in steps of 8). The road textures alternate from tile to tile.
     */
    private static void drawRoadRows() {
        for (int segment = 6; segment >= 0; segment--) {
            int farY = drawY[segment + 1];
            int span = drawY[segment] - farY;
            // A segment with no width is not visible; one whose far end is not above its near
            // end lies behind a crest.
            if (drawWidth[segment] == 0 || drawWidth[segment + 1] == 0 || span <= 0) {
                continue;
            }
            Image[] rows = frameImages[segmentTiles[segment] % frameImages.length];
            for (int y = Math.max(farY, 0); y < drawY[segment] && y < screenHeight; y++) {
                int width = drawWidth[segment + 1] + (drawWidth[segment] - drawWidth[segment + 1]) * (y - farY) / span;
                Image row = rows[width - 22 >> 3];
                if (row != null) {
                    graphics.drawImage(row, drawX[segment + 1] + (drawX[segment] - drawX[segment + 1]) * (y - farY) / span, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    static void drawRaceScene() {
        shakeCamera();
        buildTrack();
        drawScrollingLayer();
        drawRoadRows();
        for (int i = 0; i < racers.length; i++) {
            insertRacer(racers[i]);
        }
        renderScene();

        if (racers[0].active && player.lap > 0 && player.lap <= brakeFlag && (gameMode == 3 || gameMode == 5)) {
            int gapToLeader
                    = -player.distanceTo(racers[0]) * 10;
            gapToLeader /= 1024;

            int speed = player.speed;
            // The speed is floored at gearSpeeds[1] before it is used as a divisor.
            if (speed < player.gearSpeeds[1]) {
                speed = player.gearSpeeds[1];
            }
            speed = GameBase.fromFixed(speed * 36 / 10);
            int metersPerSecond = speed * 1000 / 3600;
            recoverPercent = GameBase.toFixed(gapToLeader) / metersPerSecond;
        }

        // speed gauge marks
        if ((player.speed >= player.topSpeed * 80 / 100 || player.bumpCount > 3) && !raceOver) {
            // The clip is inset by one pixel while the marks are drawn and is reset to the full
            // screen afterwards.
            intersectClip(1, 1, clipWidth - 2, screenHeight2 - 2);

            for (int i = 0; i < 5; i++) {
                int x = GameBase.sin(markerPoints[i][0])
                        << 4;
                int y = GameBase.cos(markerPoints[i][0])
                        << 4;
                int f = Config.gaugeRadius + markerPoints[i][1];
                f /= 10;
                // Marks whose angle lies from 624 to 1416 inclusive are drawn in the red-zone
                // colour.
                if (markerPoints[i][0] >= 624 && markerPoints[i][0] <= 1416) {
                    GameBase.graphics.setColor(redZoneColor);
                } else {
                    GameBase.graphics.setColor(markColor);
                }
                GameBase.graphics.drawLine(Config.gaugeX
                                + GameBase.fromFixed(x
                                * 20),
                        Config.gaugeY + GameBase.fromFixed(y * 20),
                        Config.gaugeX + gaugeOffsetX + GameBase.fromFixed(x * f),
                        Config.gaugeY + GameBase.fromFixed(y * f));
            }
            GameBase.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }


    static void insertRacer(Node m) {
        if (!m.active) {
            return;
        }
        // n is the racer's layer, counted from the first visible segment and wrapped across the
        // map end.
        int n = m.trackPosition - segmentTiles[0];
        if (n < 0) {
            n += mapWidth;
        }

        // Layers 0 to 5 always accept the racer. Layer 6 accepts it only when it is behind the
        // camera's fraction within that segment.
        if ((n < 6 || (n == 6 && m.trackFraction < angleOffset)) && m.isDrawnAt(n)) {
            // keep each layer's slots sorted by descending offset
            short usedSlots = layerSlotCounts[n];
            Node[] layerRacers = layerSlots[n];
            // When a layer's slots are full, the racer is not drawn in this frame.
            if (usedSlots < layerRacers.length) {
                int i = 0;
                // Racers with equal offsets go after the ones already present, so the insertion is
                // stable.
                while (i < usedSlots && layerRacers[i].trackFraction >= m.trackFraction) {
                    i++;
                }
                for (int j = usedSlots; j > i; j--) {
                    layerRacers[j] = layerRacers[j - 1];
                }
                layerRacers[i] = m;
                layerSlotCounts[n]++;
            }
        }
    }

    private static boolean unlockPending = false;

    private static boolean showUnlockScreen = false;

    static boolean sound = false;

    private static boolean extraSetting;

    private static boolean resumed;

    static int[] selectedRows;

    private static boolean panelShown;


    static int extraCounter;

    private static boolean promptShown;

    static int stateValue;

    static short[][] shortGrid;

    static int baseOffset;

    static int stepSize;

    static int limitValue;

    static int rangeValue;

    static int targetValue;

    static int totalValue;

    static int markValue;

    static int originX;

    static int depthValue;

    static int spanValue;

    static byte modeByte;

    static int rateValue;

    static int gapValue;

    static int[] primaryList;

    static int[] secondaryList;

    static short[][] overlayTables;

    static short[][] extraTables;

    static int[][] gridValues;

    static int[][] pairTable;

    static int sectionValue;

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

    static int activeLayer;

    private static int raceState;

    private static int rngSeed;

    private static boolean levelThemePending;

    public static boolean playRequest;

    private static boolean lockJump;

    private static boolean jumpArmed;

    private static int landingPosition;

    private static int landingLap;

    private static boolean bonusReady;

    private static int roundTimer;

    private static int roundIndex;


    final void runFrame() {
        if (resumed && (screenId == 11 || screenId == 12)) {
            sendCommand(0, 4, 0, 100, 0);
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
            frameStep = toFixed(frameDelta) / 1000;
        }

        // While a race screen (60 or 61) is active, a resume, key 18 or a pending pause request
        // opens the pause menu (25). The race screen is kept in lastState so that case 24 can
        // return to it.
        if (screenId >= 60 && screenId <= 61 && (resumed || isKeyPressed(18) || pauseRequested)) {
            pauseRequested = false;
            lastState = screenId;
            setState(25);
            resetInput();
        }

        if (resumed) {
            if (screenId == 13 || screenId == 37 || screenId == 26 || screenId == 27) {
                selectedRows[menuDepth] = 0;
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
                exit();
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
                fillRect(0, 0, screenWidth, screenHeight);
                // The first frame only clears the screen. On the second, setting actionState to 3
                // and then incrementing it leaves it at 4 when state 2 starts.
                if (actionState == 1) {
                    openResource("/8");
                    splashImage = loadImage(12);
                    closeResource();
                    collectGarbage();
                    setState(2);
                    actionState = 3;
                }

                ++actionState;
                break;
            case 2:
                if (needsInit) {
                    graphics.setColor(16777215);
                    fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 0);
                    needsInit = false;
                }

                timerAccum += frameStep;
                switch (initStep) {
                    // Step 1 allocates all shared arrays and then falls into step 2, so the saved
                    // settings are read in the same frame. Steps go up to 4, one per frame. After
                    // that, the state changes once timerAccum is positive.
                    case 1: {
                        slowMotionTimer = 0;
                        slowMotionActive = false;
                        roundOver = true;
                        widgets = new Sprite[63];
                        altSprites = new Sprite[105];
                        fonts = new Sprite[3];
                        // Counter shares this pixel buffer. Its 21000 ints must cover the 14-row
                        // strip, so screenWidth must be at most 1500.
                        Counter.buffer = pixelBuffer = new int[21000];
                        byteTable = new byte[3];
                        selectedRows = new int[100];
                        visited = new boolean[100];
                        nodeStack = new int[100];
                        canConfirm = true;
                        confirmFlag = false;
                        soundOn = false;
                        bestResults = new int[30];
                        byteTable[1] = 0;
                        byteTable[0] = 0;
                        byteTable[2] = 0;
                        promptShown = false;
                        hintFlag = false;
                        flagBits = 0;
                        courseProgress = new int[6];

                        // Bits 0 and 1 of unlockBits start set. A saved record later overwrites the
                        // whole byte.
                        for (int i = 0; i < 2; ++i) {
                            unlockBits |= 1 << i;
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
                            // flagBits is at bytes 6 to 9, six ints are at 10 to 33, unlockBits is
                            // at byte 34, and thirty best times are at 35 to 154. A record shorter
                            // than 155 bytes throws, which resets to defaults and saves over it. A
                            // missing record only loads defaults.
                            if ((record = loadRecord("TopGear")) == null) {
                                writeDefaultSave();
                            } else {
                                iconIndex = record[1];
                                soundOn = record[2] == 1;
                                canOpenMenu = record[3] == 1;
                                extraSetting = record[4] == 1;
                                commandBar.setHintDone(record[5] == 1);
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
                                    courseProgress[i] = readInt(chunk);
                                }

                                unlockBits = record[34];

                                // best times follow as 4-byte values
                                int timeOffset = 35;

                                for (int i = 0; i < 30; ++i) {
                                    System.arraycopy(record, timeOffset, chunk, 0, 4);
                                    bestResults[i] = readInt(chunk);
                                    timeOffset += 4;
                                }
                            }
                        } catch (Exception e) {
                            writeDefaultSave();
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
                    collectGarbage();
                    actionState = 0;
                }

                if (actionState == 0) {
                    repaintFrame();
                    ++actionState;
                } else if (actionState == 1) {
                    collectGarbage();
                    ++actionState;
                } else if (actionState == 2) {
                    GameBase.loadPack(Config.textPacks[iconIndex], 0, 3);
                    ++actionState;
                } else if (actionState == 3) {
                    setStateQueued(6, 14);
                }

                drawProgressBar(10, 287, 120, actionState, 4);
                break;
            case 7:
                // When frameDirty is set, the loader steps restart from 0 on every frame of this screen.
                if (frameDirty) {
                    initStep = 0;
                    stateIndex = 0;
                }

                if (menuState == 2) {
                    if (needsInit) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 0);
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
                if (loadResources()) {
                    if (menuIndex == 9) {
                        splashImage = null;
                        openResource("/8");
                        splashImage = loadImage(13);
                        closeResource();
                    }

                    if (menuIndex != 9 && menuIndex != 14 && soundOn) {
                        System.out.println("1111111111111111111111111111111111111111111111 ");
                        sendCommand(0, 4, 0, 100, 0);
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
                        loadPack(Config.textPacks[iconIndex], 1, 2);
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
                fonts[0].setPalette(1);
                // The backdrop image is drawn only on page 0.
                if (roundIndex == 0) {
                    graphics.drawImage(splashImage, screenWidth >> 1, 20, 17);
                }

                int textId = Table.loadingPages[roundIndex];
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                int maxWidth = (screenWidth << 2) / 5;
                drawTextScaled(getText(textId), 0, centerX, centerY, maxWidth, -1, 3, true);
                boolean loaded = runLoadStep();
                // Each page stays for pageDelay. The screen moves to state 10 only when the loader
                // reports done after the last name; until then the pages after the first repeat.
                if (roundTimer > DialogData.pageDelay) {
                    roundTimer = 0;
                    ++roundIndex;
                    if (loaded && roundIndex >= Table.loadingPages.length) {
                        setState(10);
                        splashImage = null;
                    } else if (roundIndex >= Table.loadingPages.length) {
                        roundIndex = 1;
                    }
                }
                break;
            }
            case 10: {
                if (needsInit) {
                    needsInit = false;
                    selectedRows[0] = 0;
                    fonts[1].setPalette(3);
                }

                int[] rect = new int[4];
                widgets[50].draw(graphics, 3, 0, 0);
                widgets[49].draw(graphics, 50, 0, 0);
                widgets[49].anim.getFrameRect(50, 0, rect, 0);
                fonts[2].setPalette(3);
                drawText(getText(255), 2, rect[0], rect[1], 20);
                widgets[23].draw(graphics, 16, 235, 105);
                widgets[23].anim.getFrameRect(16, 0, rect, 0);
                fonts[1].setPalette(1);
                drawText(getText(3), 1, 235 + rect[0], 105 + rect[1], 20);
                drawSoftKeys(null, getText(STR_BACK));
                drawOptionList(Table.soundPromptItems, selectedRows[0]);
                updateHudPanels();
                // Choosing item 1 turns soundOn on and any other item turns it off. Volume errors
                // are ignored so the menu still advances.
                if (processSelectionInput(0, Table.soundPromptItems.length, true, true)) {
                    soundOn = selectedRows[0] == 1;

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
                    if (soundOn) {
                        sendCommand(0, 4, 0, 100, 0);
                    }

                    if (soundOn) {
                        System.out.println(" come onceeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
                        if (widgets[62] != null) {
                            widgets[62].setAnimation(0, 1);
                            widgets[62].setPosition(0, screenHeight);
                            widgets[62].setVisible(true);
                        }
                    }

                    needsInit = false;
                }

                // Any key code other than -1 or 0, or a touch, leaves this screen.
                if (getKeyCode() != -1 && getKeyCode() != 0 || touchTriggered) {
                    getText(256);
                    setState(12);
                    touchTriggered = false;
                }

                graphics.setColor(15463157);
                fillRect(0, 0, screenWidth, screenHeight);
                drawBackgroundImage();
                if (widgets[62] != null && !widgets[62].isFinished()) {
                    widgets[62].update(1);
                    widgets[62].render();
                }

                // The prompt shows only in the second half of each 2-second cycle of totalTime,
                // which makes it blink.
                if (totalTime % 2000 > 1000) {
                    fonts[0].setPalette(1);
                    drawText(getText(1), 0, screenWidth >> 1, DialogData.promptY, 33);
                }
                break;
            case 12:
                updateSelectMenu();
                break;
            case 13:
                // After a resume, the menu underneath is redrawn once with frameDirty set before the
                // choice dialog is drawn over it.
                if (resumed) {
                    needsInit = false;
                    frameDirty = true;
                    updateSelectMenu();
                    needsInit = true;
                }

                if (showChoiceDialog(menuDepth, 2, 5, 4, true)) {
                    advanceNode(selectedRows[menuDepth], true);
                }
                break;
            case 14: {
                if (needsInit) {
                    needsInit = false;
                    selectedRows[menuDepth] = 0;
                }

                int[] rect = new int[4];
                // The static panel is drawn into the back buffer only while frameDirty. Each frame after
                // that redraws just the background and the items.
                if (frameDirty) {
                    switchToBuffer();
                    setClipArea(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 2, 0, 0);
                    widgets[23].draw(graphics, 37, 235, 80);
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].anim.getFrameRect(51, 0, rect, 0);
                    fonts[2].setPalette(3);
                    drawText(getText(177), 2, rect[0], rect[1], 20);
                    restoreGraphics();
                }

                drawBackgroundImage();
                drawSoftKeys(getText(STR_START), getText(STR_BACK));
                widgets[23].anim.getFrameRect(37, 0, rect, 0);
                boolean selected;
                if (selected = selectedRows[menuDepth] == 0) {
                    showMessage(getText(350), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].setPalette(0);
                    drawLabel(getText(350), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                drawText(getText(soundOn ? 9 : 10), 1, 235 + rect[0] + rect[2], 80 + rect[1], 17);
                widgets[23].anim.getFrameRect(37, 1, rect, 0);
                if (selected = selectedRows[menuDepth] == 1) {
                    showMessage(getText(351), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].setPalette(selected ? 1 : 0);
                    drawLabel(getText(351), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                drawText(getText(canOpenMenu ? 9 : 10), 1, 235 + rect[0] + rect[2], 80 + rect[1], 17);
                widgets[23].anim.getFrameRect(37, 2, rect, 0);
                if (selected = selectedRows[menuDepth] == 2) {
                    showMessage(getText(352), 235 + rect[0], 80 + rect[1], 235 + rect[0], 80 + rect[1], 20, 1, 1, true);
                } else {
                    fonts[1].setPalette(selected ? 1 : 0);
                    drawLabel(getText(352), 1, 235 + rect[0], 80 + rect[1], 20);
                }

                updateHudPanels();
                // Confirm is allowed on every row except the first.
                confirmFlag = selectedRows[menuDepth] != 0;
                if (processSelectionInput(menuDepth, Table.optionLabels.length, true, true)) {
                    if (selectedRows[menuDepth] == 0) {
                        toggleSound(0, false);
                    } else if (selectedRows[menuDepth] == 1) {
                        canOpenMenu = !canOpenMenu;
                    } else if (selectedRows[menuDepth] == 2) {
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
                if (frameDirty) {
                    switchToBuffer();
                    setClipArea(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 1, 0, 0);
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].sprite.getFrameRect(51, 0, rect, 0);
                    fonts[2].setPalette(3);
                    drawText(getText(176), 2, rect[0], rect[1], 20);
                    fonts[0].setPalette(1);
                    int textId = 334 + selectedRows[menuDepth];
                    drawTextScaled(getText(textId), 0, screenWidth >> 1, DialogData.textY, DialogData.textWidth, -1, 3, true);
                    textBuffer.delete(0, textBuffer.length());
                    // The page counter reads "current/9", numbered from 1.
                    textBuffer.append(selectedRows[menuDepth] + 1);
                    textBuffer.append("/");
                    textBuffer.append(9);
                    drawText(textBuffer.toString(), 0, counterX, counterY, 17);
                    restoreGraphics();
                }

                drawBackgroundImage();
                drawSoftKeys(getText(STR_START), null);
                drawCenteredButtons(counterX, counterY, textWidth(textBuffer.toString(), 0), true);
                processSelectionInput(menuDepth, 9, false, true);
                if (isKeyPressed(3) || isKeyPressed(4)) {
                    dirty = true;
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
                    } else if (isRowDone(difficulty)) {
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
                    if (loadNextStep()) {
                        resetRaceState();
                    }
                    break;
                } else if (gameMode == 19) {
                    collectGarbage();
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
                            openResource("/5");
                            // Each font slot is cleared before reloading, so the old sprite can be
                            // collected first.
                            fonts[1] = null;
                            loadFont(4, 1);
                            fonts[2] = null;
                            loadFont(5, 2);
                            prepareFontPalette(2, 0);
                            prepareFontPalette(2, 2);
                            closeResource();
                            ++initStep;
                            loaded = false;
                            break;
                        case 2:
                            openResource("/6");
                            Effect.loadData("/6", Config.levelThemes[levelIndex]);
                            Effect.loadData("/6", 5);
                            Effect.loadData("/6", 11);
                            Effect.loadData("/6", 10);
                            Effect.loadData("/6", 2);
                            Effect.loadData("/6", -1);
                            Effect.loadData("/6", -1);
                            Effect.loadData("/6", 3);
                            Effect.loadData("/6", 0);
                            Effect.loadData("/6", -1);
                            closeResource();
                            ++initStep;
                            loaded = false;
                            break;
                        case 4:
                            openResource("/7");
                            setLayer(39, true);
                            setLayer(25, true);
                            setLayer(28, true);
                            setLayer(37, true);
                            setLayer(40, true);
                            setLayer(48, true);
                            setLayer(13, true);
                            setLayer(14, true);
                            altPanel = widgets[28];
                            messagePanel = widgets[37];
                            closeResource();
                            ++initStep;
                            loaded = false;
                            break;
                        case 40:
                            textBuffer = null;
                            textBuffer = new StringBuffer();
                            loaded = true;
                            break;
                        default:
                            ++initStep;
                            loaded = false;
                            break;
                    }

                    if (loaded) {
                        resetRaceState();
                    }
                } else {
                    if (advanceState()) {
                        resetRaceState();
                    }
                }
                break;
            case 23:
                if (actionState == 0) {
                    initStep = 0;
                    openResource("/7");
                    setLayer(50, true);
                    closeResource();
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
                        finishFlag = false;
                        setStateQueued(7, 12);
                        difficulty = 0;
                        rowStep = 0;
                        trackIndex = 0;
                        frameCounter = 0;
                        resetInput();
                    } else if (stageWon && nextCourseChosen && lockState == 0 && !allDone()) {
                        if (isRowDone(difficulty) && rowStep == 4) {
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
                        levelThemePending = soundOn;
                    } else if (lastState == 60 && (raceState == 4 || raceState == 5)) {
                        if (dialog != null) {
                            dialog.reset();
                        }

                        (dialog = new Sprite(widgets[28].sprite, screenWidth / 2, screenHeight / 2 + 10)).setAnimation(0, 1);

                        try {
                            sendCommand(0, 5, 1, 100, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    pauseRequested = false;
                    fillRect(0, 0, screenWidth, screenHeight);
                    setState(25);
                    resetInput();
                }
                break;
            case 25: {
                if (needsInit) {
                    if (gameMode == 20) {
                        drawStage();
                    } else if (gameMode == 19) {
                        drawSwingGame();
                    } else {
                        drawRaceScene();
                    }

                    drawTiledBackground(512);
                    commandBar.paintControls(graphics);
                    selectedRows[0] = 0;
                    firstVisibleRow = 0;
                    visited[0] = false;
                    needsInit = false;
                }

                int[] rect = new int[4];
                fonts[0].setPalette(0);
                widgets[23].draw(graphics, 6, 235, 80);
                widgets[23].anim.getFrameRect(6, 0, rect, 0);
                fonts[2].setPalette(2);
                drawText(getText(0), 2, 235 + rect[0], 80 + rect[1], 3);
                visibleCount = 3;

                // Three rows are shown, starting at firstVisibleRow. Row 2 adds the current state of
                // soundOn to its label.
                for (int i = firstVisibleRow; i < firstVisibleRow + visibleCount; ++i) {
                    widgets[23].anim.getFrameRect(6, i + 1 - firstVisibleRow, rect, 0);
                    String label = getText(Table.menuLabels[i]);
                    if (i == 2) {
                        label = (new StringBuffer()).append(label).append(getText(soundOn ? 9 : 10)).toString();
                    }

                    if (i == selectedRows[0]) {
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
                confirmFlag = selectedRows[0] == 3;
                processSelectionInput(0, Table.menuLabels.length, true, true);
                if (isMessageDone()) {
                    switch (selectedRows[0]) {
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
                            toggleSound(0, true);
                            break;
                        case 3:
                            selectedRows[0] = 0;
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
                    drawRaceScene();
                }

                commandBar.paintControls(graphics);
                if (showChoiceDialog(1, 10, 12, 11, true)) {
                    // On yes, item 4 goes to course selection with finishFlag set, item 5 goes to
                    // the quit sequence, and item 1 resets. On no, the screen goes back to the
                    // pause menu and finishFlag is cleared.
                    if (selectedRows[1] == 1) {
                        confirmFlag = true;
                        roundOver = false;
                        if (selectedRows[0] == 4) {
                            setState(23);
                            resetInput();
                        } else if (selectedRows[0] == 5) {
                            setState(0);
                        } else if (selectedRows[0] == 1) {
                            resetRaceState();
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
                    drawRaceScene();
                }

                if (showChoiceDialog(1, 16, 12, 11, true)) {
                    needsRedraw = false;
                    exitFlag = false;
                    if (selectedRows[1] == 1) {
                        confirmFlag = true;
                        resetRaceState();
                    } else {
                        setState(23);
                        resetInput();
                    }
                }
                break;
            case 28: {
                if (needsInit) {
                    if (gameMode == 20) {
                        drawStage();
                    } else if (gameMode == 19) {
                        drawSwingGame();
                    } else {
                        drawRaceScene();
                    }

                    drawTiledBackground(512);
                    commandBar.paintControls(graphics);
                    drawSoftKeys(getText(15), null);
                    needsInit = false;
                }

                int[] rect = new int[4];
                fonts[0].setPalette(1);
                widgets[23].draw(graphics, 52, 235, 80);
                widgets[23].anim.getFrameRect(52, 0, rect, 0);
                fonts[2].setPalette(2);
                drawText(getText(2), 2, 235 + rect[0], 80 + rect[1], 3);
                // Five help texts start at levelOffset. Case 8 sets levelOffset to 105, so the
                // texts are 105 to 109.
                int firstText = 0 + levelOffset;
                int lastText = 4 + levelOffset;
                int pageCount = lastText - firstText + 1;
                widgets[23].anim.getFrameRect(52, 3, rect, 0);
                fonts[0].setPalette(0);
                int textId = firstText + selectedRows[0];
                drawTextScaled(getText(textId), 0, 235 + rect[0], 80 + rect[1], 146, -1, 3, true);
                widgets[23].anim.getFrameRect(52, 6, rect, 0);
                int counterX = 235 + rect[0];
                int counterY = 80 + rect[1];
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(selectedRows[0] + 1);
                textBuffer.append("/");
                textBuffer.append(pageCount);
                drawText(textBuffer.toString(), 0, counterX, counterY, 3);
                drawCenteredButtons(counterX, counterY - 6, textWidth(textBuffer.toString(), 0), true);
                processSelectionInput(0, pageCount, false, true);
                if (isKeyPressed(19)) {
                    selectedRows[0] = 0;
                    restorePreviousState();
                }
                break;
            }
            case 37:
                if (needsInit) {
                    selectedRows[menuDepth] = 0;
                    needsInit = false;
                    drawBackgroundImage();
                }

                if (showChoiceDialog(menuDepth, 2, 5, 4, true)) {
                    if (selectedRows[menuDepth] == 1) {
                        resetSave();
                        saveGame();
                    }

                    popNode();
                }
                break;
            case 52:
                commandBar.addFullScreenZone();
                drawTitleScreen();
                break;
            case 53:
                commandBar.addFullScreenZone();
                drawMainMenu();
                break;
            case 54:
                graphics.setColor(15463157);
                fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(267386880);
                drawString("To be implemented", screenWidth >> 1, screenHeight >> 1, 3);
                drawSoftKeys(getText(STR_START), null);
                if (isKeyPressed(19)) {
                    popNode();
                }
                break;
            case 57:
                if (needsInit) {
                    selectedRows[menuDepth] = 0;
                    needsInit = false;
                }

                fonts[2].setPalette(0);
                drawText("TO BE CONTINUE...", 2, GameConfig.screenWidth >> 1, 33, 17);
                processSelectionInput(0, 1, false, true);
                if (isKeyPressed(19)) {
                    popNode();
                }
                break;
            case 58:
                if (needsInit) {
                    graphics.setColor(15463157);
                    fillRect(0, 0, screenWidth, screenHeight);
                    widgets[50].draw(graphics, 1, 0, 0);
                    int[] rect = new int[4];
                    widgets[49].draw(graphics, 51, 0, 0);
                    widgets[49].sprite.getFrameRect(51, 0, rect, 0);
                    fonts[2].setPalette(3);
                    drawText(getText(187), 2, rect[0], rect[1], 20);
                    widgets[48].draw(graphics, 5, 35, 90);
                    widgets[48].anim.getFrameRect(5, 0, rect, 0);
                    fonts[0].setPalette(0);
                    int centerX = 35 + rect[0] + rect[2] / 2;
                    int centerY = 90 + rect[1] + rect[3] / 2;
                    drawTextScaled(getText(355), 0, centerX, centerY, rect[2], 3, 3, true);
                    drawSoftKeys(null, getText(STR_BACK));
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
                commandBar.addControls();
                commandBar.addFullScreenZone();
                updateRace();
                break;
            case 61: {
                commandBar.addControls();
                // levelThemePending is set by cases 24 and 62 so that the level theme starts on the
                // first race frame after entering or returning.
                if (levelThemePending) {
                    sendCommand(0, Config.levelThemes[levelIndex], 0, 100, 0);
                    levelThemePending = false;
                }

                // A sound plays each frame while the countdown, shifted right by fixedShift, is
                // between 1 and 5 and soundOn is set.
                if (timeLeft >> GameConfig.fixedShift < 6 && timeLeft >> GameConfig.fixedShift > 0 && soundOn) {
                    sendCommand(1, -1, 1, 100, 0);
                }

                if (playRequest) {
                    System.out.println(" before playyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
                    sendCommand(1, -1, 1, 100, 0);
                    playRequest = false;
                }

                // Modes 20 and 19 use their own stage updates and skip all of the shared race
                // logic below.
                if (gameMode == 20) {
                    updateStage();
                    break;
                }
                if (gameMode == 19) {
                    updateSwingGame();
                    break;
                }

                if (actionState == 0) {
                    ++actionState;
                }

                // The race counts as over once the player's lap passes currentTurn, the countdown
                // reaches zero, or the race time reaches the limit. Because roundOver is ORed into
                // itself, it stays true once set.
                roundOver = roundOver || player.lap > currentTurn || timeLeft <= 0 || Node.raceTime >= Config.maxRaceTime;
                // slow motion after a jump halves the frame step
                if (slowMotionTimer > 0) {
                    // Slow motion halves the frame step only while its timer is still running, the
                    // race is not over and jumpArmed is false. Otherwise the timer is cleared
                    // and a full redraw is requested.
                    if ((slowMotionTimer -= frameStep) > 0 && !roundOver && !jumpArmed) {
                        frameStep /= 2;
                        slowMotionActive = true;
                    } else {
                        slowMotionTimer = 0;
                        needsInit = true;
                        slowMotionActive = false;
                    }
                }

                if (!roundOver) {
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
                    if (player.mode != 1 && (timeLeft -= frameStep) < 0) {
                        timeLeft = 0;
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

                if (!roundOver && gameMode == 1) {
                    if (player.isAirborne() && jumpArmed) {
                        lockJump = true;
                    }

                    // A landing after a jump that started while jumpArmed begins the measured
                    // run. The start lap and position are recorded, and the slow-motion timer
                    // starts.
                    if (!player.isAirborne() && lockJump) {
                        lockJump = false;
                        autoScroll = true;
                        jumpArmed = false;
                        landingPosition = player.trackPosition;
                        landingLap = player.lap;
                        slowMotionTimer = Config.slowMotionTime;
                        slowMotionActive = true;
                    }

                    // When the car stops during the measured run, the final distance is stored,
                    // surface type 2 sets bonusReady, and the race ends.
                    if (player.speed == 0 && autoScroll) {
                        autoScroll = false;
                        jumpArmed = true;
                        // Jump distance is measured from where the jump landed. It is the laps
                        // times mapWidth plus the track positions, in tenths, plus the 1/1024
                        // fraction in tenths, then scaled by 10000/10936. For example, on the same
                        // lap, 50 positions and a fraction of 512 give (500 + 5) * 10000 / 10936 =
                        // 461 after integer division.
                        jumpDistance = (((player.lap - landingLap) * mapWidth + player.trackPosition - landingPosition) * 10 + player.trackFraction * 10 / 1024) * 10000 / 10936;
                        bonusReady = player.surfaceType == 2;
                        roundOver = true;
                    } else if (autoScroll) {
                        jumpDistance = (((player.lap - landingLap) * mapWidth + player.trackPosition - landingPosition) * 10 + player.trackFraction * 10 / 1024) * 10000 / 10936;
                    }

                    // The limit is the sum of two values of the current segment in cellValues,
                    // which stores three entries per segment. Passing it on a position where
                    // either block table is positive sets bonusReady, and the race ends if the car
                    // is also at a standstill.
                    int limit = cellValues[levelIndex][stageIndex][chapter * 3] + cellValues[levelIndex][stageIndex][chapter * 3 + 1];
                    if (player.trackPosition >= limit && !player.isAirborne() && (blockTables[0][player.trackPosition] > 0 || blockTables[1][player.trackPosition] > 0)) {
                        bonusReady = true;
                        if (player.speed == 0) {
                            roundOver = true;
                        }
                    }
                }

                updateRace(frameStep);
                updateRevNeedle(frameStep);
                initRandomSlots();
                updateMessageTimer();
                System.currentTimeMillis();
                drawRaceScene();
                drawHud();
                if (!roundOver) {
                    int[] rect = new int[4];
                    fonts[2].setPalette(0);
                    // The combo text follows the position of widget 31. When its animation ends,
                    // the combo is committed, and the bonus as well if a combo count is pending.
                    if (comboValue != 0) {
                        int comboX = widgets[31].posX;
                        int comboY = widgets[31].posY;
                        widgets[23].draw(graphics, 26, comboX, comboY);
                        widgets[23].anim.getFrameRect(26, 0, rect, 0);
                        drawText(comboText, 2, comboX + rect[0], comboY + rect[1], 17);
                        widgets[31].update(1);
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

                drawMessageBox();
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
                    fillRect(slideX + 108, 60 - slideY + 100 + 4, 124, 16);
                }

                decayTimers(frameStep);
                updateRoundResult();
                break;
            }
            case 62:
                // The theme is armed so that it starts on the first race frame.
                setState(61);
                levelThemePending = soundOn;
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
                updateCourseMenu();
                break;
            case 75:
                drawFrame();
                // needsRedraw is cleared before acting, so the result is handled once. A lost race
                // whose retry button is chosen (retryChosen) is reset. Otherwise the screen goes to
                // course selection.
                if (needsRedraw) {
                    needsRedraw = false;
                    if (!stageWon && retryChosen) {
                        exitFlag = false;
                        confirmFlag = true;
                        resetRaceState();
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
                commandBar.addControls();
                // Mode 19 needs its bonus stage set up before it enters the race screen.
                if (commandBar.runTutorial()) {
                    if (gameMode == 19) {
                        initSwingGame();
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

	static int trackOffset;

	private static int introPhase;

	// Screen y of the horizon, copied to baseY by resetRaceState before the intro first sets it.
	private static int backdrop = MetricsConstants.offsetFromBottom;

	static int respawnCount;

	static int soundCount;

	public static int pauseCount;

	public static boolean isRunning;

	private static int cameraOffsetY;

	private static boolean throttleHeld;

	static int musicPriority;


	/**
	 * The time is fixed point; the first two fields are whole minutes and seconds, each shown as
	 * two digits, and hundredths come from the fraction. Example: 125.5 s gives "02:05:50".
	 * Minutes above 99 lose digits.
	 */
	private static String formatTime(int time) {
		textBuffer.delete(0, textBuffer.length());
		int wholeMinutes = (time >> GameConfig.fixedShift) / 60;
		int wholeSeconds = (time >> GameConfig.fixedShift) % 60;
		int hundredths = (time * 100 >> GameConfig.fixedShift) % 100;

		textBuffer.append(wholeMinutes / 10);
		textBuffer.append(wholeMinutes % 10);
		textBuffer.append(":");
		textBuffer.append(wholeSeconds / 10);
		textBuffer.append(wholeSeconds % 10);
		textBuffer.append(":");
		textBuffer.append(hundredths / 10);
		textBuffer.append(hundredths % 10);

		return textBuffer.toString();
	}


	private static void resetRaceState() {
		messageShowing = false;
		messageTextId = 0;
		messageIcon = 0;
		messageTimer = 0;
		hintShown = false;

		// Modes 20 and 19 skip the full race reset and go straight to state 61.
		if (gameMode == 20) {
			GameBase.collectGarbage();
			initStage();
			levelThemePending = soundOn;
			setState(61);
			return;
		}

		if (gameMode == 19) {
			prepareStage();
			initSwingGame();
			levelThemePending = soundOn;
			setState(61);
			return;
		}

		horizon = Config.horizon;

		for (int idx = 0; idx < 10; idx++) {
			durations[idx] = 0;
		}

		elapsedTicks = 0;
		minValue = 0;
		missCounter = 0;
		resultValue = 0;
		exitFlag = false;
		stageWon = false;
		randomLoss = false;
		currentLevel = 200;
		roundOver = false;

		if (screenId != 61) {
			shakeTimer2 = 5;
		}

		timeLeft = behaviorData[levelIndex][stageIndex][11] << GameConfig.fixedShift;
		Node.resetAll();
		pauseCount = 0;
		throttleHeld = false;
		isActive = false;
		dialog = null;
		isRunning = false;
		player.finished = false;
		player.visible = true;
		player.lap = 1;
		arrowTarget = Layout.scaledHeight;
		Node.leaderIndex = 0;

		for (int idx = 0; idx < racers.length; idx++) {
			racers[idx].state = 0;
			racers[idx].target = null;
		}

		layerCount = 0;
		respawnCount = 0;
		frameTick = 0;
		ballSpeed = 0;
		cameraTop = 0;
		cursorX = 0;
		introPhase = 0;
		GameBase.fixedDiv(GameBase.toFixed(75), Config.timeScale);
		baseHeight = 0;
		leftLimit = 0;
		cameraScroll = player.laneOffset;
		baseY = backdrop;
		trackOffset = 0;
		// Splits the packed camera value into a tile and an offset of 0..1023; Java's % and /
		// round toward zero, so negatives are wrapped back into range.
		angleOffset = cameraPacked % 1024;
		cameraTileX = cameraPacked / 1024;

		if (angleOffset < 0) {
			angleOffset += 1024;
		}

		if (cameraTileX < 0) {
			cameraTileX += mapWidth;
		}

		cameraOffset = 0;

		int idx = 0;
		int packed;

		// Centers the grid on the racers: half the count, plus half a slot when the count is odd.
		if ((racers.length & 1) == 0) {
			packed = GameBase.fixedMul(GameBase.toFixed(racers.length >> 1), 1024);
		} else {
			packed = GameBase.fixedMul(GameBase.toFixed(racers.length >> 1) + GameBase.fixedHalf, 1024);
		}

		cameraTileY = GameBase.fixedDiv(packed, -Config.gridSpacing);
		cameraPacked = -1024;
		bandScrollX = 0;
		skylineX = 0;
		initRandomSlots();
		Node.resetPositions();
		slowMotionTimer = 0;
		slowMotionActive = false;
		dirtyFlags = 0;
		Node.clearEffects();
		shakeTimer = 0;
		scrollTo(0, 0);
		frameCount = 0;
		Node.finishedCount = 0;
		bgColor = hudTop;
		lastIndex = -1;
		messageTimeLeft = 0;

		int area = mapWidth * mapHeight;

		// Reuses the map-sized buffer when the map area is unchanged; otherwise it reallocates.
		if (objectCellStates != null && area == objectCellStates.length) {
			for (int i = 0; i < area; i++) {
				objectCellStates[i] = 0;
			}
		} else {
			objectCellStates = new byte[area];
		}

		// Each bonus zone takes 5 ints and each checkpoint takes 11; only their last state field
		// is cleared.
		for (int i = 0; i < bonusCounts[levelIndex][stageIndex]; i++) {
			bonusZones[levelIndex][stageIndex][i * 5 + 4] = 0;
		}

		if (gameMode == 10) {
			for (int i = 0; i < checkpointCounts[levelIndex][stageIndex]; i++) {
				cellSlots[levelIndex][stageIndex][i * 11 + 10] = 0;
			}
		}

		if (byteBufB != null) {
			for (int i = 0; i < byteBufB.length; i++) {
				byteBufB[i] = 0;
			}
		}

		objects = new Sprite[objectCount];

		for (int i = 0; i < objectCount; i++) {
			byte kind = objectTypes[i];
			if (objectTypeSprites[kind] == null) continue;
			short width = objectFrames[i];
			short spriteNo = objectTypeSprites[kind][0];
			short objectAnim = objectTypeSprites[kind][1];
			short objectLoops = objectTypeSprites[kind][4];
			short yOffset = objectTypeSprites[kind][2];
			objects[i] = new Sprite(widgets[spriteNo].data, width, 0);
			objects[i].setAnimation(objectAnim, objectLoops);
			objects[i].posY = yOffset;
		}

		if (altFrames != null) {
			overlaySprites = new Sprite[objectCount];
		}

		arrowTop = 0;
		bufferIndexA = 0;
		sceneTick = 0;
		actionIndex = 0;

		if (history != null) {
			history = null;
		}

		history = new int[15];
		soundCount = 0;
		flashTimer = 0;

		for (int i = 0; i < racers.length; i++) {
			racers[i].bonus = 0;
		}

		lockJump = false;
		autoScroll = false;
		jumpArmed = true;
		landingPosition = 0;
		landingLap = 0;
		jumpDistance = 0;
		cumulativeDistance = 0;
		bonusReady = false;
		musicPriority = 0;
		checkpointActive = false;
		checkpointX = 0;
		checkpointY = 0;
		checkpointRadius = 0;
		bonusValue = 0;
		triggerE = 0;
		delayA = 0;
		delayB = 0;
		arrowRight = 0;
		clipStepStarted = 0;
		introPage = 0;
		clockValue = 0;
		hitIndex = 0;
		hazardLap = 0;
		hazardFirePosition = 0;
		hitFlag = false;
		isFiring = false;
		hitAnimation = null;

		setState(87);
		comboPoints = 0;
		comboValue = 0;
		comboText = null;
		pendingB = 0;
		comboCount = 0;
		comboLabel = null;
	}

	private static void cacheSpriteDefault(int cacheSlot, int spriteIndex, int frameId) {
		buildSpriteCache(cacheSlot, spriteIndex, frameId, null, false);
	}


	/**
	 * Pre-renders one frame of a sprite into a cached bitmap for slot spriteId, so blitSprite can
	 * scale it without redrawing module by module. The result is stored in one of two forms, and
	 * bitmapTables[spriteId] always gets width, height and the top-left offset {w, h, minX, minY}.
	 */
	private static void buildSpriteCache(int spriteId, int sourceSprite, int frame, int[] outColors, boolean useAlt) {
		// Slots from 253 on keep only the sprite and frame; they are drawn directly.
		if (spriteId >= 253) {
			spritePixels[spriteId] = new int[2];
			spritePixels[spriteId][0] = sourceSprite;
			spritePixels[spriteId][1] = frame;
			return;
		}

		Sprite sprite;

		if (useAlt) {
			sprite = altSprites[sourceSprite];
		} else {
			sprite = widgets[sourceSprite];
		}

		// Becomes 1 as soon as any module comes from indexed pixels; the whole frame is then
		// stored as palette indices in chunkData instead of ARGB in spritePixels.
		int indexedMode = 0;
		int[] tmp = new int[4];

		// The frame's bounding box; every module is placed relative to (minX, minY) so the cache
		// starts at 0,0. Example: bounds (-8,-20)-(8,0) give a 16x20 buffer.
		sprite.sprite.getBounds(tmp, frame, 0, 0, 0);

		int minX = tmp[0];
		int minY = tmp[1];
		int w = tmp[2] - tmp[0];
		int h = tmp[3] - tmp[1];

		// Collected before allocating w*h ints, which can be large for big frames.
		GameBase.collectGarbage();

		int[] pixels = new int[w * h];
		byte partCount = sprite.data.frameModuleCount[frame];
		int partIndex = sprite.data.frameModuleStart[frame];

		for (int part = 0; part < partCount; part++) {
			int moduleId = sprite.data.moduleIndex[partIndex] & 0xFF;
			int px = sprite.data.moduleX[partIndex] - minX;
			int py = sprite.data.moduleY[partIndex] - minY;
			byte flags = sprite.data.moduleFlags[partIndex];
			short pw = sprite.data.moduleWidth[moduleId];
			short ph = sprite.data.moduleHeight[moduleId];
			int flipX = (flags & 1) != 0 ? 1 : 0;
			int flipY = (flags & 2) != 0 ? 1 : 0;

			if (sprite.data.indexedPixels != null) {
				sprite.decodeFrame(moduleId);
				indexedMode = 1;
			} else if (sprite.sprite.moduleImages != null && sprite.sprite.moduleImages[sprite.getImageSet()] != null && sprite.sprite.moduleImages[sprite.getImageSet()][moduleId] != null) {
				shiftImagePixels(sprite.sprite.moduleImages[sprite.getImageSet()][moduleId], pixelBuffer, 0, pw, 0, 0, pw, ph);
				indexedMode = 0;
			}

			int src = 0;
			int rowStart;
			int rowStep;
			int rowEnd;

			if (flipY != 0) {
				rowStart = ph - 1;
				rowEnd = -1;
				rowStep = -1;
			} else {
				rowStart = 0;
				rowEnd = ph;
				rowStep = 1;
			}

			// Rows are walked backwards for a vertical flip, so the source is still read forwards
			// while the destination row goes from bottom to top.
			for (; rowStart != rowEnd; rowStart += rowStep) {
				int dst = (py + rowStart) * w + px;

				if (flipX == 0) {
					int left = pw;

					// Counts pw pixels down; the post-decrement keeps left one behind cur, so
					// exactly pw columns are copied.
					while (true) {
						int cur = left;
						left = cur - 1;
						if (cur <= 0) {
							break;
						}

						if (indexedMode != 0) {
							// In indexed mode a zero index means transparent, so only entries with
							// bits in the masked bytes are copied and earlier modules show
							// through.
							if ((pixelBuffer[src] & 0xFF00FF) != 0) {
								pixels[dst] = pixelBuffer[src];
							}
						} else if ((pixelBuffer[src] & 0xFF000000) != 0) {
							pixels[dst] = pixelBuffer[src];
						}

						src++;
						dst++;
					}
				} else {
					// For a horizontal flip, src jumps to the last pixel of the row and is read
					// backwards via src - col, then moves one past the row to the next row start.
					src += pw - 1;

					for (int col = 0; col < pw; col++) {
						if (indexedMode != 0) {
							if ((pixelBuffer[src - col] & 0xFF00FF) != 0) {
								pixels[dst] = pixelBuffer[src - col];
							}
						} else if ((pixelBuffer[src - col] & 0xFF000000) != 0) {
							pixels[dst] = pixelBuffer[src - col];
						}

						dst++;
					}

					src++;
				}
			}

			partIndex++;
		}

		if (indexedMode != 0) {
			// Only the low byte of each pixel survives, so indexed mode relies on palette indices
			// fitting 0..255.
			chunkData[spriteId] = new byte[pixels.length];

			for (int i = 0; i < pixels.length; i++) {
				chunkData[spriteId][i] = (byte) pixels[i];
			}

			// Records which source sprite this slot came from and, in one bit per slot, whether it
			// is from altSprites; blitSprite reads both to pick the palette table.
			for (int i = 0; i < sprite.data.paletteCount; i++) {
				Sprite sp;

				if (useAlt) {
					sp = altSprites[sourceSprite];
				} else {
					sp = widgets[sourceSprite];
				}

				spriteSource[spriteId] = (byte) sourceSprite;

				if (useAlt) {
					spriteFlags[spriteId >> 3] |= (1 << (spriteId & 7));
				} else {
					spriteFlags[spriteId >> 3] &= ~(1 << (spriteId & 7));
				}

				// Palette tables are shared per source sprite and allocated once; later cache
				// builds for the same sprite reuse them.
				if ((!useAlt && chunkLinks[sourceSprite] == null) || (useAlt && chunkMeta[sourceSprite] == null)) {
					if (useAlt) {
						chunkMeta[sourceSprite] = new int[sp.data.paletteCount][];
					} else {
						chunkLinks[sourceSprite] = new int[sp.data.paletteCount][];
					}
				}

				// Each palette is copied only the first time, so later changes to the sprite's
				// palettes do not reach cached slots.
				if ((!useAlt && chunkLinks[sourceSprite][i] == null) || (useAlt && chunkMeta[sourceSprite][i] == null)) {
					if (useAlt) {
						chunkMeta[sourceSprite][i] = new int[sp.data.palettes[i].length];
						System.arraycopy(sp.data.palettes[i], 0, chunkMeta[sourceSprite][i], 0, sp.data.palettes[i].length);
					} else {
						chunkLinks[sourceSprite][i] = new int[sp.data.palettes[i].length];
						System.arraycopy(sp.data.palettes[i], 0, chunkLinks[sourceSprite][i], 0, sp.data.palettes[i].length);
					}
				}
			}
		} else {
			spritePixels[spriteId] = pixels;
		}

		bitmapTables[spriteId] = new short[4];
		bitmapTables[spriteId][0] = (short) w;
		bitmapTables[spriteId][1] = (short) h;
		bitmapTables[spriteId][2] = (short) minX;
		bitmapTables[spriteId][3] = (short) minY;
	}


	/**
	 * Slots 253 and above only hold {sprite index, frame}, so they are drawn through the Sprite
	 * itself instead of the bitmap cache.
	 */
	private static void drawSprite(int spriteId, int drawScale, int animId, int animFrame, int screenLeft, int screenTop, int flipFlags) {
		if (spriteId >= 253) {
			widgets[spritePixels[spriteId][0]].paintTransformed(GameBase.graphics, animId, animFrame, drawScale, screenLeft, screenTop, flipFlags);
			return;
		}

		blitSprite(spriteId, drawScale, screenLeft, screenTop, flipFlags, 0, false);
	}


	static void drawSpriteAt(int spriteId, int blitScale, int blitX, int blitY, int flags) {
		blitSprite(spriteId, blitScale, blitX, blitY, flags, 0, false);
	}


	static void drawSpriteId(int spriteId, int x, int y, int scale, int flags, int frame) {
		blitSprite(spriteId, x, y, scale, flags, frame, false);
	}


	// Scales a cached bitmap into pixelBuffer, clipped to the screen, and draws it with drawRGB.
	private static void blitSprite(int spriteId, int scale, int x, int y, int flags, int frame, boolean blend) {
		int[] frameColors = null;
		byte[] spriteBytes = null;
		int[] blendColors = null;
		int[] pixels = null;

		// Indexed slots pick a palette by frame; a frame past the last palette falls back to
		// palette 0.
		if (chunkData[spriteId] != null) {
			if ((spriteFlags[spriteId >> 3] & (1 << (spriteId & 7))) != 0) {
				if (frame > chunkMeta[spriteSource[spriteId] & 255].length - 1) {
					frame = 0;
				}

				frameColors = chunkMeta[spriteSource[spriteId] & 255][frame];

				// For blending, palette 0's low byte supplies the alpha and the chosen palette
				// supplies the RGB.
				if (blend) {
					blendColors = chunkMeta[spriteSource[spriteId] & 255][0];
				}
			} else {
				if (frame > chunkLinks[spriteSource[spriteId] & 255].length - 1) {
					frame = 0;
				}

				frameColors = chunkLinks[spriteSource[spriteId] & 255][frame];
			}

			spriteBytes = chunkData[spriteId];
		} else {
			pixels = spritePixels[spriteId];
		}

		int w = bitmapTables[spriteId][0] & 65535;
		int h = bitmapTables[spriteId][1] & 65535;
		short offX = bitmapTables[spriteId][2];
		short offY = bitmapTables[spriteId][3];
		int clipLeft = 0;
		int clipTop = 0;
		int clipRight = 0;
		int clipBottom = 0;
		// Scale is fixed point, so drawW is w scaled and truncated; a zero width or height means
		// nothing is drawn.
		int drawW = GameBase.fromFixed(w * scale);
		int drawH = GameBase.fromFixed(h * scale);

		if (drawW == 0) {
			return;
		}

		if (drawH == 0) {
			return;
		}

		int scaledOffX = GameBase.fromFixed(offX * scale);
		int scaledOffY = GameBase.fromFixed(offY * scale);
		int startX;
		int stepX;
		int dstX;

		// Bit 0 of flags mirrors horizontally: the source is then written right to left into the
		// row, starting at the last visible column.
		if ((flags & 1) == 0) {
			if (x + drawW + scaledOffX > screenWidth) {
				clipRight = x + drawW + scaledOffX - screenWidth;
			}

			if (x + scaledOffX < 0) {
				clipLeft = -(x + scaledOffX);
				x = -scaledOffX;
			}

			startX = 0;
			stepX = 1;
			dstX = x + scaledOffX;
		} else {
			if (x - scaledOffX > screenWidth) {
				clipLeft = x - scaledOffX - screenWidth;
			}

			if (x - drawW - scaledOffX < 0) {
				clipRight = -(x - drawW - scaledOffX);
				x += clipRight;
			}

			startX = drawW - 1 - clipLeft - clipRight;
			stepX = -1;
			dstX = x - (scaledOffX + drawW - 1);
		}

		int startY;
		int stepY;
		int dstY;

		if ((flags & 2) == 0) {
			if (y + drawH + scaledOffY > screenHeight) {
				clipBottom = y + drawH + scaledOffY - screenHeight;
			}

			if (y + scaledOffY < 0) {
				clipTop = -(y + scaledOffY);
				y = -scaledOffY;
			}

			startY = 0;
			stepY = 1;
			dstY = y + scaledOffY;
		} else {
			startY = drawH - 1;
			stepY = -1;
			dstY = y - (scaledOffY + drawH);
		}

		// Visible areas of 21000 pixels or more are skipped; this also keeps the writes inside
		// pixelBuffer, which holds one clipped block at a time.
		if ((drawW - clipLeft - clipRight) * (drawH - clipTop - clipBottom) >= 21000) {
			return;
		}

		if (drawW - clipLeft - clipRight <= 0 || drawH - clipTop - clipBottom <= 0) {
			return;
		}

		// Fixed-point source step per screen pixel; clipped columns and rows are skipped by
		// pre-advancing the accumulators.
		int ratioX = GameBase.toFixed(w) / drawW;
		int accX = clipLeft * ratioX;
		int ratioY = GameBase.toFixed(h) / drawH;
		int accY = clipTop * ratioY;
		int dst = startX + startY * (drawW - clipLeft - clipRight);
		int rowInc = stepY * (drawW - clipLeft - clipRight);
		int hidden = 0;

		for (int row = clipTop; row < drawH - clipBottom; row++) {
			int srcY = GameBase.fromFixed(accY);
			int acc = accX;
			int rowBase = srcY * w;
			int rowDst = dst;

			// Rows that map outside the source are not filled; those below the source are counted
			// and cut from the drawn height.
			if (srcY >= 0 && srcY < h) {
				for (int col = clipLeft; col < drawW - clipRight; col++) {
					int srcX;

					// Rounding can step one pixel outside the source row, so srcX is clamped to
					// 0..w-1.
					if ((srcX = GameBase.fromFixed(acc)) < 0) {
						srcX = 0;
					}

					if (srcX >= w) {
						srcX = w - 1;
					}

					if (spriteBytes != null) {
						if (blend) {
							int alphaBits = (blendColors[spriteBytes[srcX + rowBase] & 255] & 255) << 24 & -16777216;
							pixelBuffer[dst] = alphaBits + (frameColors[spriteBytes[srcX + rowBase] & 255] & 16777215);
						} else {
							pixelBuffer[dst] = frameColors[spriteBytes[srcX + rowBase] & 255];
						}
					} else {
						pixelBuffer[dst] = pixels[srcX + rowBase];
					}

					dst += stepX;
					acc += ratioX;
				}
			} else if (srcY >= 0) {
				hidden++;
			}

			dst = rowDst + rowInc;
			accY += ratioY;
		}

		// The block is only drawn if it lies fully inside the canvas; partly outside blocks are
		// dropped rather than drawn.
		if (dstX < 0 || dstY < 0 || dstX + drawW - clipLeft - clipRight > GameConfig.screenWidth || dstY + drawH - clipTop - clipBottom - hidden > GameConfig.screenHeight) {
			return;
		}

		GameBase.graphics.drawRGB(pixelBuffer, 0, drawW - clipLeft - clipRight, dstX, dstY, drawW - clipLeft - clipRight, drawH - clipTop - clipBottom - hidden, true);
	}


	/**
	 * Converts between fixed-point formats by shifting. Example: value 3 with fromShift 8 and
	 * toShift 12 gives 48.
	 */
	private static int scaleFixed(int value, int fromShift, int toShift) {
		if (toShift > fromShift) {
			return value << (toShift - fromShift);
		}

		if (toShift < fromShift) {
			return value >> (fromShift - toShift);
		}

		return value;
	}


	/**
	 * Reads w*h ARGB pixels packed at width w, then spreads the rows to a stride of `stride`,
	 * zeroing the gaps. Rows are moved from last to first so no row is overwritten before it
	 * moves. Requires stride >= w and buf holding stride*h.
	 */
	static final void shiftImagePixels(Image image, int[] buf, int unused, int stride, int x, int y, int w, int h) {
		image.getRGB(buf, 0, w, x, y, w, h);

		int shift;
		int total;

		if ((total = (shift = stride - w) * h) == 0) {
			return;
		}

		for (int row = h - 1; row >= 0; row--) {
			total -= shift;
			int base = row * w;

			// Columns go from last to first, so a moved pixel never lands on one still to be read.
			for (int col = w - 1; col >= 0; col--) {
				int pixel = buf[base + col];
				buf[base + col] = 0;
				buf[base + total + col] = pixel;
			}
		}
	}


	/**
	 * Keeps the graphics translation equal to (-cameraOffsetX, -cameraOffsetY) by applying only
	 * the difference, so callers set absolute offsets.
	 */
	private static void scrollTo(int newX, int newY) {
		GameBase.graphics.translate(newX - cameraOffsetX, newY - cameraOffsetY);
		cameraOffsetX = newX;
		cameraOffsetY = newY;
	}


	private static void setClip(int unused, int y, int w, int h) {
		GameBase.graphics.setClip(0 - cameraOffsetX, y - cameraOffsetY, w, h);
	}


	private static void intersectClip(int x, int y, int w, int h) {
		GameBase.graphics.clipRect(x - cameraOffsetX, y - cameraOffsetY, w, h);
	}


	public static void fillRectClipped(int x, int y, int w, int h) {
		int clipX;
		int right = (clipX = GameBase.graphics.getClipX()) + GameBase.graphics.getClipWidth();
		int clipY;
		int bottom = (clipY = GameBase.graphics.getClipY()) + GameBase.graphics.getClipHeight();

		// Does nothing when the rectangle misses the clip; otherwise it trims the rectangle to the
		// clip before filling.
		if (x < right && x + w >= clipX && y < bottom && y + h >= clipY) {
			if (x < clipX) {
				int d = clipX - x;
				x += d;
				w -= d;
			}

			if (x + w >= right) {
				w -= x + w - right;
			}

			if (y < clipY) {
				int d = clipY - y;
				y += d;
				h -= d;
			}

			if (y + h >= bottom) {
				h -= y + h - bottom;
			}

			GameBase.fillRect(x, y, w, h);
			return;
		}
	}


	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		GameBase.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}


	private static void initRandomSlots() {
		for (int i = 0; i < 5; i++) {
			markerPoints[i][0] = GameBase.random(0, GameConfig.screenWidth);
			markerPoints[i][1] = GameBase.random(0, 50);
		}
	}


	private static int readSignedShort() {
		int raw;
		int value;

		// Sign-extends a 16-bit two's complement value. Example: raw 0xFFFE gives -2.
		if (((raw = GameBase.readShort()) & 32768) >> 15 == 1) {
			value = -((~raw & Short.MAX_VALUE) + 1);
		} else {
			value = raw & Short.MAX_VALUE;
		}

		return value;
	}


	private static Image loadImage(int id) {
		byte[] data;

		GameBase.assertTrue((data = GameBase.loadData(id)) != null, "Data_loadImage::unable to load image data");

		Image image = Image.createImage(data, 0, data.length);
		GameBase.collectGarbage();
		return image;
	}


	static final int msToSeconds(int ms) {
		return GameBase.toFixed(ms) / 1000;
	}


	static final int convertSpeed(int speed) {
		// Converts km/h to m/s in fixed point: times 10/36. Example: 36 gives fixed 10.
		return GameBase.toFixed(speed) * 10 / 36;
	}


	/**
	 * Linear interpolation with t clamped to 0..fixedOne, so the result always stays between lo
	 * and hi.
	 */
	static final int clampLerp(int lo, int hi, int t) {
		int one = GameBase.fixedOne;
		int zero = 0;
		return lo + GameBase.fixedMul(Math.min(Math.max(t, 0), one), hi - lo);
	}


	private static int readArgb() {
		// Reads three bytes as R, G, B and returns an opaque ARGB color.
		return (0xFF000000 | (GameBase.readByte() & 255) << 16 | (GameBase.readByte() & 255 & 255) << 8 | GameBase.readByte() & 255 & 255);
	}

   static byte[] extraBytes;

   private static boolean retryBlocked;

   static int finishDelay;

   static int resultCode;

   static int[] trackValues;

   static byte[] trackFlags;

   static int bufferIndex;

   // Distance of the camera behind the player; set again by the race intro.
   static int cameraBase = 450;

   private static Sprite hudBar;

   private static Sprite cursorWidget;

   private static int inputLatched;

   private static Graphics backBuffer3;

   private static Image backgroundImage;


   // History holds five entries of three ints each: value, distance, remaining time.
   static void pushHistory(int value, int distance) {
      // Shift the four newest entries down one slot (12 ints) so slot 0 can take the new one; the
      // oldest entry falls off the end.
      System.arraycopy(history, 0, history, 3, 12);
      history[0] = value;
      history[1] = distance;
      distanceTravelled += distance;
      history[2] = Config.messageTime;
   }


   private static void decayTimers(int elapsed) {
      for(int entry = 0; entry < 5; ++entry) {
         // Only entries whose remaining time is still positive are decremented, so a timer can end
         // at or below zero but is not pushed further down after that.
         if (history[entry * 3 + 2] > 0) {
            history[entry * 3 + 2] -= elapsed;
         }
      }

   }


   private static void updateRace() {
      if (introPhase != 2) {
         if (isKeyPressed(5)) {
            throttleHeld = true;
         }

         if (isKeyReleased(5)) {
            throttleHeld = false;
         }

         // While key 5 is held the speed rises by 5000 per frame; otherwise it drops by
         // 8000, and the clamps below keep it in [0, gearSpeeds[1]]. In phase 2 the key is left
         // to the clip sequence and the speed is not changed.
         if (throttleHeld) {
            player.speed += 5000;
         } else {
            player.speed -= 8000;
         }
      }

      if (player.speed < 0) {
         player.speed = 0;
      }

      if (player.speed > player.gearSpeeds[1]) {
         player.speed = player.gearSpeeds[1];
      }

      updateRevNeedle(frameStep);
      if (introPhase >= 1) {
         cursorX += frameStep;
      }

      boolean boosted = true;
      if (Node.boostTimer > 0) {
         Node.boostTimer -= frameStep;
      } else {
         boosted = false;
         Node.boostTimer = 0;
      }

      player.update(frameStep, Metrics.unit * 5, 6, boosted);
      // introPhase is a phase counter: 0 sets up, 1 places the camera, 2 plays clips, 3 passes
      // through, 4 and 5 show the dialog, 6 finishes. Case 0 has no break and falls into case 1 in
      // the same frame.
      switch(introPhase) {
      case 0:
         cursorX = 0;
         ++introPhase;
      case 1:
         cameraPacked += fixedMul(cameraTileY, frameStep);
         placeCamera();
         cursorX = 0;
         ++introPhase;
         cursorX = 0;
         break;
      case 2:
         int clipIndex;
         // In mode 2 with racers[1] of type 6 the clip one index further on is used.
         if (gameMode == 2 && racers[1].kind == 6) {
            clipIndex = 20 + gameMode + 1;
         } else {
            clipIndex = 20 + gameMode;
         }

         // Each clip step takes two entries in DialogData.dialogSets, so the step count is half the array
         // length.
         int clipSteps = DialogData.dialogSets[clipIndex].length / 2;
         if (isKeyReleased(5)) {
            closeMessage();
            // Releasing key 5 moves on one clip step. After the last step the phase ends without
            // starting another clip.
            if (++introPage == clipSteps) {
               ++introPhase;
               break;
            }

            clipStepStarted = 0;
         }

         // clipStepStarted is zero only right after a step change or on entry to this phase, so each
         // step's clip starts once.
         if (clipStepStarted == 0) {
            clipStepStarted += frameStep;
            startClip(clipIndex, introPage, false);
         }
         break;
      case 3:
         ++introPhase;
         break;
      case 4:
      case 5:
         // Modes not in this list skip the dialog and go straight to the finish phase.
         if (gameMode != 0 && gameMode != 2 && gameMode != 4 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && gameMode != 9 && gameMode != 10 && gameMode != 12 && gameMode != 13 && gameMode != 14 && gameMode != 15) {
            introPhase = 6;
            break;
         }

         // The first frame here builds the dialog and sends the command; later frames wait until
         // it finishes, then go to phase 6.
         if (dialog == null) {
            dialog = new Sprite(widgets[28].sprite, screenWidth / 2, screenHeight / 2 + 10);
            dialog.setAnimation(0, 1);

            try {
               sendCommand(0, 5, 1, 100, 0);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         }

         if (dialog.isFinished()) {
            dialog = null;
            introPhase = 6;
         }
         break;
      case 6:
         setState(61);
         levelThemePending = soundOn;
         dirtyFlags |= 128;
         throttleHeld = false;
         // The fade lasts 15 frames' worth of frameStep.
         fadeTimer = frameStep * 15;
         // Finishing with the speed between 50% and 80% of the limit counts as a good finish.
         if (player.speed < (player.gearSpeeds[1] << 3) / 10 && player.speed > player.gearSpeeds[1] * 5 / 10) {
            Node.goodStart = true;
         }
         break;
      default:
         break;
      }

      drawRaceScene();
      if (dialog != null) {
         dialog.render();
         dialog.update(frameStep / 14);
      }

      updateMessageTimer();
      drawHud();
      drawMessageBox();
      // Done each frame at the end, so the tilt eases back to the center whatever phase ran.
      player.tilt = clampLerp(player.tilt, Metrics.centerTilt, frameStep * 3);
   }


   /**
    * The race's background layer and its camera at the player's car, as the countdown places
    * them; the touch tutorial places them too, to draw the race scene behind its hints.
    */
   static void placeCamera() {
      cellSpans[7] = clipWidth;
      // cameraPacked holds tile and offset together at 1024 per tile; for example 5130 gives
      // tile 5 and offset 10. Java's % keeps the sign, so a negative offset is wrapped back to
      // [0, 1024).
      angleOffset = cameraPacked % 1024;
      cameraTileX = cameraPacked / 1024;
      if (angleOffset < 0) {
         angleOffset += 1024;
      }

      if (cameraTileX < 0) {
         cameraTileX += mapWidth;
      }

      placeBackdrop();
      Node.hitCount = 0;
      // The camera values worked out above are replaced at once by the player's segment and
      // position, so after the camera update the player's own position is what counts.
      cameraTileX = player.trackPosition;
      if (gameMode == 7) {
         angleOffset = player.trackFraction - cameraBase;
      } else {
         angleOffset = player.trackFraction - cameraBase;
      }

      // A negative offset borrows one tile. For example a trackFraction of 100 with cameraBase 450
      // gives 674 on the tile before, and tile -1 wraps to mapWidth - 1.
      if (angleOffset < 0) {
         angleOffset += 1024;
         --cameraTileX;
         if (cameraTileX < 0) {
            cameraTileX += mapWidth;
         }
      }

      leftLimit = 0;
      cameraScroll = player.laneOffset;
      backdrop = MetricsConstants.offsetFromBottom;
      currentLevel = 200;
      horizonY = 204;
      cameraBase = 450;
      horizon = Config.defaultHorizon;
   }

   static void placeBackdrop() {
      // Segment curvature is scaled by the position inside the segment (0..1023, shifted by 10),
      // so the angle changes smoothly along a segment.
      int angle = ballSpeed + (angleDeltas[player.trackPosition] * player.trackFraction >> 10) - (angleStep << 1);
      skylineX = fromFixed(Math.abs(angle) % 360 * mBoundCosLimit);
      int halfTop = Math.abs(cameraTop) >> 1;
      // skylineY is worked out once only; bonusFlag is set to 2 afterwards so later calls keep it.
      if (bonusFlag != 2) {
         skylineY = skylineBaseY - carOffset + halfTop + 24;
         bonusFlag = 2;
      }

      // Keep the scroll offset within (-labelWidth, 0].
      if ((bandScrollX = fromFixed(fixedMul(angle << 1, labelPad))) > 0) {
         while(bandScrollX > 0) {
            bandScrollX -= labelWidth;
         }
      } else if (bandScrollX < -labelWidth) {
         while(bandScrollX < -labelWidth) {
            bandScrollX += labelWidth;
         }
      }

      levelSeed = skylineY + bob;
   }


   // Returns the next segment whose curve direction differs from the given one.
   static int nextSegmentIndex(int segment) {
      int delta = angleDeltas[segment];

      // Searches at most one full lap. Returns 0 when no segment differs, so the caller cannot
      // tell that case apart from a real answer of 0.
      for(int i = segment + 1; i < segment + mapWidth; ++i) {
         int next = wrapIndex(i);
         // A straight segment (delta 0) ends at the next curve; a curve ends at the next straight
         // or at a curve turning the other way, since the product of two opposite signs is
         // negative.
         if (delta != 0) {
            if (angleDeltas[next] == 0) {
               return next;
            }

            if (angleDeltas[next] * delta < 0) {
               return next;
            }
         } else if (angleDeltas[next] != 0) {
            return next;
         }
      }

      return 0;
   }


   static int wrapIndex(int index) {
      // This only corrects by one lap, so index must lie in [-mapWidth, 2*mapWidth).
      if (index >= mapWidth) {
         index -= mapWidth;
      } else if (index < 0) {
         index += mapWidth;
      }

      return index;
   }


   private static int nextIndex(int index) {
      ++index;
      if (index >= mapWidth) {
         index -= mapWidth;
      }

      return index;
   }


   /** clampAngle folds an angle of 0 to 360 degrees onto -90 to 90 degrees before clamping it. */
   private static final int wrapHighLimit = toAngle(270), wrapHighOffset = toAngle(360);

   private static final int wrapLowLimit = toAngle(90), wrapLowOffset = toAngle(180);

   static int clampAngle(int value, int limit) {
      // Values above the wrap limits are moved down before clamping; the clamped result always
      // lies in [-limit, limit].
      if (value >= wrapHighLimit) {
         value -= wrapHighOffset;
      } else if (value >= wrapLowLimit) {
         value -= wrapLowOffset;
      }

      if (value > limit) {
         value = limit;
      } else if (value < -limit) {
         value = -limit;
      }

      return value;
   }


   private static void updateRoundResult() {
      if (roundOver) {
         Node.moving = false;
         // exitFlag makes the result work below run once per finish; later frames only run the
         // finish countdown.
         if (!exitFlag) {
            missCounter = 0;
            switch(gameMode) {
            case 0:
            case 2:
            case 13:
            case 15:
               // In race modes a win needs first place (position 0) and enough laps. resultValue
               // is the 1-based place, and places 1 to 3 get their own icon.
               stageWon = player.rank == 0 && player.lap > currentTurn;
               hintId = 23;
               resultValue = player.rank + 1;
               switch(resultValue) {
               case 1:
                  hintIcon = 36;
                  break;
               case 2:
                  hintIcon = 37;
                  break;
               case 3:
                  hintIcon = 38;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               resultValue = jumpDistance;
               hintId = 26;
               hintIcon = 33;
               stageWon = jumpDistance >= cellValues[levelIndex][stageIndex][chapter * 3 + 2] && timeLeft > 0 && !bonusReady;
               break;
            case 3:
            case 5:
               // The remaining time is the stage's time limit shifted into game units minus the
               // bonus time used, floored just under the current checkpoint value.
               int remaining = (behaviorData[levelIndex][stageIndex][11] << GameConfig.fixedShift) - timeLeft;
               if (remaining < choiceTable[racers[0].checkpoint]) {
                  remaining = choiceTable[racers[0].checkpoint] - 1;
               }

               resultValue = remaining;
               hintId = 130 + levelOffset;
               hintIcon = -1;
               stageWon = timeLeft >= 0 ? remaining - choiceTable[racers[0].checkpoint] < behaviorData[levelIndex][stageIndex][11] << GameConfig.fixedShift : false;
               break;
            case 4:
            case 9:
               resultValue = cumulativeDistance / 1024;
               hintId = 22;
               hintIcon = -1;
               stageWon = cumulativeDistance / 1024 >= behaviorData[levelIndex][stageIndex][13] && timeLeft > 0;
               break;
            case 7:
               resultValue = Config.maxHealth - Node.damageTaken;
               if (resultValue < 0) {
                  resultValue = 0;
               }

               // Health left is shown as a percentage, for example 30 left of 120 gives 25.
               resultValue = resultValue * 100 / Config.maxHealth;
               hintId = 28;
               hintIcon = 35;
               stageWon = resultValue > 0 && timeLeft > 0;
               break;
            case 8:
            case 12:
               hintId = 31;
               hintIcon = -1;
               resultValue = comboPoints;
               stageWon = comboPoints >= behaviorData[levelIndex][stageIndex][1];
               break;
            case 10:
               resultValue = fromFixed(timeLeft);
               hintId = 27;
               hintIcon = 34;
               stageWon = timeLeft > 0;
               break;
            case 14:
               resultValue = fromFixed(timeLeft);
               hintId = 27;
               hintIcon = 34;
               stageWon = timeLeft > 0;
               break;
            case 19:
               stageWon = swingScore >= behaviorData[levelIndex][stageIndex][1];
               hintId = 30;
               resultValue = swingScore;
               hintIcon = -1;
               break;
            case 20:
               stageWon = score >= Config.targetScores[difficulty];
               hintId = 22;
               resultValue = score;
               hintIcon = 33;
               break;
            default:
               break;
            }

            stageWon = stageWon && roundOver;
            // A won race may fail at random once; it never fails twice in a row.
            if (gameMode == 0 && stageWon && !retryBlocked) {
               randomLoss = random(0, 100) < 10;
               stageWon = stageWon && !randomLoss;
               retryBlocked = randomLoss;
            } else {
               retryBlocked = false;
               randomLoss = false;
            }

            // In these modes a higher resultValue is the better record.
            if ((gameMode == 1 || gameMode == 4 || gameMode == 9 || gameMode == 8 || gameMode == 12 || gameMode == 7 || gameMode == 20 || gameMode == 19 || gameMode == 10) && bestResults[categoryIndex] < resultValue) {
               bestResults[categoryIndex] = resultValue;
            }

            // In these modes a lower resultValue is better, and 0 counts as no record yet.
            if ((gameMode == 0 || gameMode == 2 || gameMode == 13 || gameMode == 15 || gameMode == 14 || gameMode == 3 || gameMode == 5) && (bestResults[categoryIndex] > resultValue || bestResults[categoryIndex] == 0)) {
               bestResults[categoryIndex] = resultValue;
            }

            if (stageWon) {
               if (gameMode == 1) {
                  playClip(9, true);
               } else if (gameMode != 20 && gameMode != 19) {
                  playClip(4, true);
               }
            } else if (gameMode == 1) {
               playClip(10, true);
            } else if (gameMode != 20 && gameMode != 19) {
               playClip(5, true);
            }

            // Marks the first open cell for this difficulty. When all cells are marked, the next
            // difficulty is flagged and unlocked, up to difficulty 5.
            if (stageWon && lockState == 0 && !isCellDone(difficulty, rowStep)) {
               boolean allMarked = true;
               // This check scans from the last cell down and stops at the first cell that is not
               // marked.
               for(int cell = Config.stageCount - 1; cell >= 0; --cell) {
                  if (!isCellMarked(difficulty, cell)) {
                     allMarked = false;
                     break;
                  }
               }

               if (!allMarked) {
                  int firstOpen = -1;
                  for(int cell = 0; cell < Config.stageCount; ++cell) {
                     if (!isCellMarked(difficulty, cell)) {
                        firstOpen = cell;
                        break;
                     }
                  }

                  markCell(difficulty, firstOpen, true);
               } else if (difficulty < 5) {
                  markFlag(difficulty + 1, true);
                  unlockLevel(difficulty);
               }

               // Each row takes 3 bits in courseProgress, and this sets the top bit of the row's
               // group. For example rowStep 2 sets bit 8.
               courseProgress[difficulty] |= 4 << rowStep * 3;
            }

            for(int turn = 0; turn < currentTurn; ++turn) {
               // minValue ends as the smallest positive duration; a minValue of 0 is always taken
               // over by the current entry.
               if (minValue > durations[turn] && durations[turn] > 0 || minValue == 0) {
                  minValue = durations[turn];
               }
            }

            exitFlag = true;
         }

         if (messageShowing && (isKeyReleased(5) || isKeyReleased(18))) {
            closeMessage();
         }

         if (gameMode == 20) {
            if (!messageShowing) {
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (stageWon ? 0 : 1), 1, 100, 0);
            }

            return;
         }

         if (gameMode == 19) {
            if (!messageShowing) {
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (stageWon ? 0 : 1), 1, 100, 0);
            }

            return;
         }

         // The first frame after the result only arms finishDelay, set to 1. On later frames it
         // drops below zero, and the player then loses 8000 speed per frame until stopped.
         if (finishDelay == 0) {
            finishDelay = 1;
            return;
         }

         finishDelay -= frameStep;
         if (finishDelay <= 0) {
            player.acceleration = 0;
            resultCode = 0;
            player.mode = Config.idleMode;
            player.turnRate = 0;
            player.speed -= 8000;
            isRunning = true;
            player.stopped = true;
            if (player.speed < 0) {
               player.speed = 0;
            }

            // The result command is sent once, when speed reaches zero and the screen is not yet
            // messageShowing. 10 means success and 11 failure.
            if (player.speed == 0 && !messageShowing) {
               finishDelay = 0;
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (stageWon ? 0 : 1), 1, 100, 0);
            }
         }
      }

   }


   private static boolean runLoadStep() {
      collectGarbage();

      try {
         // initStep is post-incremented, so a failed step is undone in the catch block and retried
         // on the next call.
         switch(initStep++) {
         case 1:
         case 3:
         case 4:
         case 5:
         default:
            break;
         case 2:
            loadPack("/1", 0, 1);
            prepareEntries(1, 1);
            break;
         case 6:
            return true;
         }

         if (initStep > 6) {
            return true;
         }
      } catch (Exception e) {
         --initStep;
      }

      return false;
   }


   static void resetMessages() {
      if (hudBar != null) {
         hudBar.frameIndex = 0;
         hudBar.animOver = false;
         hudBar.frameTime = 0;
         hudBar.loopCount = 0;
      }

      if (cursorWidget != null) {
         inputLatched = 0;
         cursorWidget.setAnimation(1, 1);
         messageY = 110;
      }

   }


   private static void showMessage(String text, int x, int y, int labelX, int labelY, int labelAlign, int font, int color, boolean showCursor) {
      showMessageEx(text, x, y, labelX, labelY, labelAlign, font, color, showCursor, true);
   }


   private static void showMessageEx(String text, int x, int y, int labelX, int labelY, int labelAlign, int font, int color, boolean showCursor, boolean drawPanel) {
      int animation = hudBar != null ? hudBar.animIndex : 0;
      // While the command bar is held, the next animation of the panel is drawn.
      if (commandBar.isZoneHeld()) {
         ++animation;
      }

      if (hudBar != null && drawPanel) {
         // This compares by reference, so only the same String object from getText(103) selects
         // the alternate panel.
         if (text == getText(103)) {
            widgets[23].draw(graphics, 51, x, y);
         } else {
            try {
               hudBar.drawAnimFrame(graphics, animation, hudBar.frameIndex, x, y, 0);
            } catch (Exception e) {
            }
         }
      }

      fonts[font].setPalette(color);
      drawLabel(text, font, labelX, labelY, labelAlign);
      int cursorPosX = x + messageY;
      if (showCursor) {
         cursorWidget.drawAnimFrame(graphics, cursorWidget.animIndex, cursorWidget.frameIndex, cursorPosX, y + 10, 0);
      }

   }


   private static boolean updateHudPanels() {
      if (inputLatched == 1) {
         // inputLatched moves from 0 to 1 to 2. At 1 cursorWidget animates until it finishes, then
         // it is latched at 2, which isMessageDone reports.
         cursorWidget.update(1);
         if (cursorWidget.isFinished()) {
            inputLatched = 2;
            cursorWidget.setAnimation(1, 1);
         }
      }

      if (hudBar != null) {
         hudBar.update(1);
         return hudBar.isFinished();
      } else {
         return true;
      }
   }


   private static void setPanel(Sprite panel, int animation) {
      hudBar = panel;
      if (panel != null) {
         hudBar.reset();
         hudBar.setAnimation(animation, 1);
      }

   }


   private static boolean isMessageDone() {
      return inputLatched == 2;
   }


   // Loads one resource group per call; returns true once everything is loaded.
   private static boolean loadResources() {
      collectGarbage();
      switch(initStep) {
      case 0:
         saveGame();
         random(Config.levelValues[iconIndex], 0);
         break;
      case 1:
         if (backgroundImage == null) {
            // The screen-sized buffer is made once and kept across loads until releaseResources.
            backBuffer3 = (backgroundImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
         }

         openResource("/5");
         break;
      case 2:
         if (fonts[0] == null) {
            fontGlyphs = new byte[3][];
            fontMetrics = new short[3][4];

            try {
               for(int font = 0; font < 3; ++font) {
                  seekEntry(font + 0);
                  int glyphCount = readInt();
                  int maxChar = readInt();
                  // Each table maps a character code (0..maxChar) to a glyph index. Codes that are
                  // not listed map to glyph 0.
                  fontGlyphs[font] = new byte[maxChar + 1];

                  for(int metric = 0; metric < 4; ++metric) {
                     fontMetrics[font][metric] = (short)readInt();
                  }

                  for(int ch = 0; ch < fontGlyphs[font].length; ++ch) {
                     fontGlyphs[font][ch] = 0;
                  }

                  for(int glyph = 0; glyph < glyphCount; ++glyph) {
                     fontGlyphs[font][readInt()] = (byte)glyph;
                  }
               }
            } catch (Exception e) {
               (new StringBuffer()).append("Error LoadFonts: ").append(e).toString();
            }

            loadFont(3, 0);
            prepareFontPalette(0, 0);
         }

         prepareFontPalette(0, 1);
         break;
      case 3:
         loadFont(4, 1);
         prepareFontPalette(1, 0);
         prepareFontPalette(1, 1);
         prepareFontPalette(1, 2);
         break;
      case 4:
         loadFont(5, 2);
         prepareFontPalette(2, 0);
         prepareFontPalette(2, 1);
         prepareFontPalette(2, 2);
         prepareFontPalette(2, 3);
         break;
      case 5:
      default:
         break;
      case 6:
         collectGarbage();
         break;
      case 7:
         try {
            Effect.loadData("/6", 4);
            Effect.loadData("/6", 0);
            Effect.loadData("/6", 3);
            Effect.loadData("/6", -1);
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 8:
         openResource("/8");
         break;
      case 9:
         iconImage = loadImage(0);
         if (menuIndex == 9 && (overlayImage = loadImage(14)) != null) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(overlayImage, 0, 0, 0);
            restoreGraphics();
            overlayImage = null;
         }
         break;
      case 10:
         if (buttonImages == null) {
            buttonImages = new Image[5];
         }

         for(int button = 0; button < 5; ++button) {
            buttonImages[button] = loadImage(button + 1);
         }
         break;
      case 11:
         collectGarbage();
         break;
      case 12:
         openResource("/7");
         break;
      case 13:
         setLayer(49, true);
         break;
      case 14:
         if (widgets[23] == null) {
            setLayer(23, false);
            widgets[23].setRegion(0, 3, -1, -1);
            int[] pixels = (int[])widgets[23].sprite.getPixelData(0);

            // Make every pixel except the magenta key partly transparent.
            for(int pixel = 0; pixel < pixels.length; ++pixel) {
               // The mask cuts the alpha byte from 0xff to 0xbb and leaves the color. The magenta
               // key pixel 0xff00ff is skipped, since it has no alpha byte to keep and stays the
               // transparency key.
               if (pixels[pixel] != 16711935) {
                  pixels[pixel] &= 0xbbffffff;
               }
            }

            // The frames are built again after the pixels change, and the edited pixels are then
            // written back to the image.
            widgets[23].setRegion(0, 0, 2, -1);
            widgets[23].flush();
         }
         break;
      case 15:
         setLayer(50, true);
         if (menuIndex == 9) {
            setLayer(62, true);
         }

         setLayer(51, true);
         setLayer(52, true);
         setLayer(53, true);
         setLayer(54, true);
         setLayer(55, true);
         setLayer(56, true);
         setLayer(57, true);
         setLayer(58, true);
         setLayer(59, true);
         setLayer(47, true);
         setLayer(48, true);
         setLayer(46, true);
         setLayer(60, true);
         cursorWidget = widgets[60];
         if (widgets[61] == null) {
            setLayer(61, true);
         }
         break;
      case 17:
         collectGarbage();
         break;
      case 18:
         loadStageRecords();
         break;
      case 19:
         textBuffer = new StringBuffer();
         break;
      case 20:
         if (splashImage != null) {
            splashImage = null;
         }

         // Returning true here skips the increment, so the loader stays on the last step.
         return true;
      }

      ++initStep;
      return false;
   }


   private static void releaseResources() {
      statusText = null;
      backgroundImage = null;
      backBuffer3 = null;
      fonts[1] = null;
      releaseLayer(49);
      releaseLayer(51);
      releaseLayer(52);
      releaseLayer(53);
      releaseLayer(54);
      releaseLayer(55);
      releaseLayer(56);
      releaseLayer(57);
      releaseLayer(58);
      releaseLayer(59);
      releaseLayer(47);
      iconImage = null;

      // buttonImages must be non-null here, so this is only valid after loadResources reached step
      // 10.
      for(int button = 0; button < buttonImages.length; ++button) {
         buttonImages[button] = null;
      }

      buttonImages = null;
      textBuffer = null;
      collectGarbage();
   }


   private static void resetTo(int node) {
      // The tables are cleared for 100 entries, so selectedRows and visited need at least 100
      // elements.
      for(int entry = 0; entry < 100; ++entry) {
         selectedRows[entry] = 0;
         visited[entry] = false;
      }

      menuDepth = 0;
      currentNode = node;
      canConfirm = true;
      resetInput();
   }


   private static void advanceNode(int choice, boolean keepScreen) {
      advancePage();
      // tileRules[node][0] is the node's screen state; entries 1 and up are the targets for each
      // choice, and -1 means go back.
      int target = tileRules[currentNode][choice + 1];
      if (target == -1) {
         popNode();
      } else {
         int state = tileRules[target][0];
         // Both branches push the current node for popNode. Only keepScreen advances menuDepth,
         // so with keepScreen false the saved entry is overwritten by the next push.
         if (keepScreen) {
            nodeStack[menuDepth] = currentNode;
            setState(state);
            currentNode = target;
            ++menuDepth;
         } else {
            nodeStack[menuDepth] = currentNode;
            onStateEnter(state);
            screenId = state;
            actionState = 0;
            needsInit = true;
            dirty = true;
            commandBar.reset();
            currentNode = target;
         }
      }
   }


   private static void popNode() {
      // With an empty stack, going back does nothing.
      if (menuDepth > 0) {
         --menuDepth;
         currentNode = nodeStack[menuDepth];
         canConfirm = true;
         needsInit = true;
         setState(tileRules[currentNode][0]);
         if (screenId == 12 && soundOn) {
            sendCommand(0, 4, 0, 100, 0);
         }
      }

   }

    static byte[] dataBytes;

    static Sprite[] extraSprites;

    static short[] layerStartX;

    static short[] layerCurrentX;

    static byte[] codeBytes;

    private static int playMode;

    static boolean touchTriggered = false;

    private static boolean dialogFinished = false;

    private static boolean transitionFinished = false;

    private static int selectedCharacter;

    static int selectedComicMode;

    private static int currentDialogTextId;

    private static int newDialogFaceID;

    private static int currentDialogPage;

    private static int dialogPageCount;

    private static String currentDialogText;

    private static long pageTransitionTimer;

    private static boolean isFirstPageOfDialog;


    private static Image backdropImage;

    private static Image sceneIconImage;


    private static int menuVariant;

    static byte[] stateBytes;

    static boolean gameActive;

    static int gameCounter;

    static int[] intValues;


    static int layoutX;

    static int layoutY;

    static int layoutWidth;

    static int layoutHeight;

    static int anchorX;

    static int anchorY;

    static int deltaX;

    static int deltaY;

    static int[] intBuffer;

    static byte[] recordBytes;

    static Node[] nodeList;


    private static int optionsStep;

    private static int introTimer;

    private static boolean characterSelectable;

    private static boolean panelRedrawPending;



    /**
     * Moves the selection of list {@code listIndex} with the navigation keys and keeps
     * the visible page around it.
     * @return true when the confirm key was pressed while confirming is enabled.
     */
    private static boolean processSelectionInput(int listIndex, int entryCount, boolean verticalKeys, boolean restricted) {
        // Confirm takes priority: navigation is ignored on the frame it is pressed. Key 5 and key
        // 18 both count as confirm.
        if (canConfirm && (isKeyPressed(5) || isKeyPressed(18))) {
            cursorWidget.reset();
            cursorWidget.setAnimation(0, 1);
            inputLatched = 1;
            if (confirmFlag && soundOn) {
                try {
                    // The confirm sound is skipped in states 15 and 28. Sound errors are swallowed
                    // so input handling is never interrupted.
                    if (!Effect.isDisabled(0) && screenId != 15 && screenId != 28) {
                        sendCommand(1, 0, 1, 100, 7);
                    }
                } catch (Exception exception) {
                }
            }
            return true;
        }
        // The verticalKeys flag selects which pair of key codes acts as previous and next.
        if (isKeyPressed(verticalKeys ? 1 : 3)) {
            resetMessages();
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
            // Moving up from the first entry wraps to the last. When paging is active, the window
            // jumps to show the final visibleCount entries.
            if (selectedRows[listIndex] == 0) {
                selectedRows[listIndex] = entryCount - 1;
                if (visibleCount > 0) {
                    firstVisibleRow = (entryCount - visibleCount) ;
                }
            } else {
                selectedRows[listIndex] = (selectedRows[listIndex] - 1);
                // The window scrolls up only when the selection leaves its top edge.
                if (visibleCount > 0 && selectedRows[listIndex] < firstVisibleRow) {
                    firstVisibleRow = selectedRows[listIndex];
                }
            }
            // Marks that the user has navigated this list.
            visited[listIndex] = true;
        }
        if (isKeyPressed(verticalKeys ? 2 : 4)) {
            resetMessages();
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
            // Moving down from the last entry wraps to the first, and the window returns to the
            // top.
            if (selectedRows[listIndex] == entryCount - 1) {
                selectedRows[listIndex] = 0;
                if (visibleCount > 0) {
                    firstVisibleRow = 0;
                }
            } else {
                selectedRows[listIndex] = (selectedRows[listIndex] + 1);
                // The window scrolls down so the selection becomes its bottom row. With visibleCount
                // 4 and selection 5, the window starts at 2.
                if (visibleCount > 0 && selectedRows[listIndex] >= firstVisibleRow + visibleCount) {
                    firstVisibleRow = (selectedRows[listIndex] + 1 - visibleCount);
                }
            }
            visited[listIndex] = true;
        }
        return false;
    }


    /**
     * Starts a dialog with a random text picked from the given dialog set.
     * @param dialogSet Index of the dialog set.
     */
    private static void openDialog(int dialogSet) {
        // Entries come in pairs and only the even slot holds a text id, so the random pick covers
        // half the length and is then doubled. A set of 6 entries yields pair 0..2 and ids at 0, 2
        // or 4.
        int index = random(0, DialogData.dialogSets[dialogSet].length / 2);
        currentDialogTextId = DialogData.dialogSets[dialogSet][index << 1];
        newDialogFaceID = 0;
        currentDialogPage = 0;
        currentDialogText = getText(currentDialogTextId);
        isFirstPageOfDialog = true;
        pageTransitionTimer = 0L;
        if (screenId == 69) {
            widgets[48].setAnimation(3, 1);
        } else {
            widgets[48].setAnimation(0, 1);
        }
        widgets[48].setVisible(true);
        sendCommand(1, -1, 1, 100, 7);
        // newDialogFaceID was set to 0 just above, so this branch cannot be reached from here.
        if (newDialogFaceID == -1) {
            newDialogFaceID = 0;
            // debug message, the result is discarded
            new StringBuffer().append("newDialog(").append(dialogSet).append(")!!!!!has no DialogFaceID!!!!!!").toString();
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
        if (currentDialogPage < dialogPageCount - 1) {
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
        if (screenId == 67) {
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
        int x = widgets[48].animIndex;
        int y = widgets[48].frameIndex;
        if (rightAlign) {
            if (screenId == 67) {
                widgets[48].data.drawAnimationFrame(graphics, x, y, screenWidth, 245, 1);
            } else {
                widgets[48].data.drawAnimationFrame(graphics, x, y, screenWidth - 234, 245, 1);
            }
        } else {
            if (screenId == 52 || screenId == 53) {
                widgets[48].data.drawAnimationFrame(graphics, x, y, 234, 245, 0);
            } else {
                widgets[48].data.drawAnimationFrame(graphics, x, y, 364, 245, 0);
            }
        }
        int boxFrameId = widgets[48].data.getFrameId(x, y);
        int mirrorFlags = widgets[48].data.frameFlags[widgets[48].data.animationStarts[x] + y] & 0xFF;
        int[] bounds = new int[4];
        widgets[48].data.getFrameRect(boxFrameId, 0, bounds, mirrorFlags);
        if (rightAlign) {
            if (screenId == 67) {
                // Mirrors the frame horizontally for right-aligned boxes. The left edge is
                // measured back from the screen edge, or from 234 pixels left of it outside state
                // 67.
                bounds[0] = screenWidth - widgets[48].data.getFrameOffsetX(boxFrameId) - bounds[0] - bounds[2];
            } else {
                bounds[0] = screenWidth - 234 - widgets[48].data.getFrameOffsetX(boxFrameId) - bounds[0] - bounds[2];
            }
        } else {
            bounds[0] = 234 + widgets[48].data.getFrameOffsetX(boxFrameId) + bounds[0];
        }
        bounds[1] = 245 + widgets[48].data.getFrameOffsetY(boxFrameId) + bounds[1];
        // The clip is saved here because the text is clipped to the box. It is restored after
        // drawing so later drawing on this frame is not cut off.
        int oClipX = graphics.getClipX();
        int oClipY = graphics.getClipY();
        int oClipW = graphics.getClipWidth();
        int oClipH = graphics.getClipHeight();
        // States 69 and 70 use a fixed clip rectangle instead of the frame bounds, and their text
        // is shifted 130 pixels right to match.
        if (screenId == 69 || screenId == 70) {
            graphics.setClip(350, 196, 146, 137);
        } else {
            graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        fonts[0].setPalette(1);
        int[] layout = new int[4];
        int textFrameId;
        if (screenId == 69) {
            textFrameId = widgets[48].data.getFrameId(5, 0);
        } else {
            textFrameId = widgets[48].data.getFrameId(2, 0);
        }
        widgets[48].data.getFrameRect(textFrameId, 0, layout, 0);
        // offsets[0] holds the line count, followed by start/end pairs per line
        short[] offsets = fonts[0].data.wrapText(currentDialogText, layout[2]);
        int lineHeight = fonts[0].sprite.getLineSpacing() + fonts[0].sprite.getFontHeight();
        // The number of whole lines that fit in the text frame's height. Any leftover pixels stay
        // empty.
        int maxLines = layout[3] / lineHeight;
        // Rounds the page count up. For example, 7 wrapped lines with 3 lines per page give
        // (7-1)/3+1 = 3 pages. If the box is shorter than one line, maxLines is 0 and this divides
        // by zero.
        dialogPageCount = (offsets[0] - 1) / maxLines + 1;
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
        if (screenId == 69 || screenId == 70) {
            drawTextScaled(pageText, 0, bounds[0] + (bounds[2] >> 1) + 130, bounds[1] + (bounds[3] >> 1), bounds[2], 5, 3, true);
        } else {
            drawTextScaled(pageText, 0, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], 5, 3, true);
        }
        graphics.setClip(oClipX, oClipY, oClipW, oClipH);
        pageTransitionTimer = pageTransitionTimer + frameStep;
        // After 10 seconds of accumulated frame time, a page that is not the last turns over on
        // its own and the timer restarts. Only the last page keeps counting past the limit.
        if (pageTransitionTimer >= 10000L && currentDialogPage < dialogPageCount - 1) {
            currentDialogPage++;
            pageTransitionTimer = 0L;
        }
        // Once the last page has shown for 10 seconds, the closing animation plays. The dialog is
        // closed only after that animation reports finished, so the text stays on screen until
        // then.
        if (pageTransitionTimer >= 10000L && autoScroll) {
            if (screenId == 69) {
                widgets[48].setAnimation(4, 1);
            } else {
                widgets[48].setAnimation(1, 1);
            }
            widgets[48].update(1);
            if (widgets[48].isFinished()) {
                advancePage();
                return;
            }
        } else {
            // The opening animation runs once per dialog. When it finishes, the box switches to
            // its looping idle animation (count -1), and state 69 uses its own set of animations.
            if (isFirstPageOfDialog) {
                widgets[48].update(1);
                if (widgets[48].isFinished()) {
                    isFirstPageOfDialog = false;
                    if (screenId == 69) {
                        widgets[48].setAnimation(5, -1);
                        return;
                    }
                    widgets[48].setAnimation(2, -1);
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
            if (frameDirty) {
                if (Menu.isExtended()) {
                    resetTo(0);
                } else {
                    resetTo(1);
                }
                selectedRows[menuDepth] = 0;
                selectedComicMode = 0;
            }
            dialogFinished = false;
            characterSelectable = false;
            needsInit = false;
            if (backdropImage != null) {
                backdropImage = null;
            }
            if (widgets[62] != null) {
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
        if (frameDirty) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            widgets[50].draw(graphics, 2, 0, 0);
            widgets[49].draw(graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, bounds, 0);
            fonts[2].setPalette(3);
            drawText(getText(131), 2, bounds[0], bounds[1], 20);
            widgets[48].draw(graphics, 4, 337, 90);
            restoreGraphics();
        }
        drawBackgroundImage();
        int selected = selectedRows[menuDepth];
        int[] mask = options;
        // At most 4 rows are shown at once. visibleCount also drives the paging in
        // processSelectionInput.
        int length = 4 < mask.length ? 4 : mask.length;
        visibleCount = length;
        int[] frame = new int[4];
        // Rows are drawn bottom to top, so upper rows are painted over lower ones where they
        // overlap.
        for (int i = firstVisibleRow + visibleCount - 1; i >= firstVisibleRow; i--) {
            int row = i - firstVisibleRow;
            if (selected != i) {
                widgets[49].draw(graphics, 55, 170, 90 + row * 60);
                widgets[49].data.getFrameRect(55, 0, frame, 0);
                // Ids 139, 141 and 142 get a different palette and a scene icon.
                if (mask[i] == 139 || mask[i] == 141 || mask[i] == 142) {
                    fonts[2].setPalette(0);
                } else {
                    fonts[2].setPalette(1);
                }
                drawText(getText(mask[i]), 2, 170 + frame[0], 90 + row * 60 + frame[1], 20);
            } else {
                widgets[49].data.getFrameRect(52, 0, frame, 0);
                showMessage(getText(mask[i]), 150, 90 + row * 60, 150 + frame[0], 90 + row * 60 + frame[1], 20, 2, 2, false);
            }
            if (mask[i] == 139 || mask[i] == 141 || mask[i] == 142) {
                widgets[49].data.getFrameRect(55, 1, frame, 0);
                Menu.drawImage(graphics, sceneIconImage, 185, 90 + row * 60 + 20, 0);
            }
            // Each visible row registers a touch area indexed by its row on screen, not by its
            // list index.
            commandBar.setRegion(row, 170, 90 + row * 60, widgets[49].getFrameWidth(55), widgets[49].getFrameHeight(55));
        }
        drawScrollArrows(254, 65, 320);
        widgets[48].data.getFrameRect(4, 0, bounds, 0);
        fonts[0].setPalette(1);
        // Descriptions are indexed by the absolute selection, so both tables need one entry per
        // menu option.
        int descId = menuVariant == 1 ? Table.menuDescriptions[selectedRows[menuDepth]] : Table.altMenuDescriptions[selectedRows[menuDepth]];
        drawTextScaled(getText(descId), 0, 337 + bounds[0], 90 + bounds[1] + (bounds[3] >> 1), bounds[2], 5, 6, true);
        drawSoftKeys(null, getText(STR_BACK));
        updateHudPanels();
        if (processSelectionInput(menuDepth, options.length, true, true) || inputLatched != 0) {
            // Confirm is acted on only after the current message has finished.
            if (isMessageDone()) {
                switch (selectedRows[menuDepth]) {
                    case 0:
                        playMode = 0;
                        break;
                    case 1:
                        playMode = 1;
                        // Mode 1 turns on characterSelectable, which updateOptionsMenu uses to pick its
                        // story-ordered layout.
                        characterSelectable = true;
                        break;
                }
                advanceNode(selectedRows[menuDepth], true);
            }
        }
    }


    /**
     * Draws and handles the level group list.
     */
    private static void updateListMenu() {
        if (needsInit) {
            needsInit = false;
            // The list opens on the last chosen group, because difficulty holds the
            // previous selection.
            selectedRows[menuDepth] = difficulty;
            openDialog(5);
        }
        if (frameDirty) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            int[] dim = new int[4];
            widgets[50].draw(graphics, 1, 0, 0);
            widgets[49].draw(graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, dim, 0);
            fonts[2].setPalette(3);
            drawText(getText(170), 2, dim[0], dim[1], 20);
            widgets[23].draw(graphics, 5, 160, 105);
            widgets[47].drawFrameWithFlags(graphics, 0 + newDialogFaceID, screenWidth - 130, screenHeight, 0);
            restoreGraphics();
        }
        drawBackgroundImage();
        int[] levels = Table.levelGroupLabels;
        int selected = selectedRows[menuDepth];

        final int maxVisible = 3;
        int[] labelIds = levels;
        visibleCount = maxVisible;
        // Only downward scrolling is enforced here. Upward scrolling relies on
        // processSelectionInput.
        if (selected >= firstVisibleRow + visibleCount) {
            firstVisibleRow = selected + 1 - visibleCount;
        }
        int[] bounds = new int[4];
        for (int i = firstVisibleRow; i < firstVisibleRow + visibleCount; i++) {
            int row = i - firstVisibleRow;
            widgets[23].data.getFrameRect(5, row, bounds, 0);
            int rx = 160 + bounds[0];
            int ry = 105 + bounds[1];
            // Locked entries get an overlay drawn both before and after the labels, so the lock
            // sits on top of the text.
            if (!isFlagSet(i)) {
                widgets[49].draw(graphics, 58, rx + bounds[2], ry + bounds[3]);
            }
        }
        for (int i = firstVisibleRow; i < firstVisibleRow + visibleCount; i++) {
            int row = i - firstVisibleRow;
            widgets[23].sprite.getFrameRect(5, row, bounds, 0);
            int rx = 160 + bounds[0];
            int ry = 105 + bounds[1];
            // As in the main menu, each visible row is a touch area indexed by its row on screen.
            commandBar.setRegion(row, rx, ry, bounds[2], bounds[3]);
            if (selected == i) {
                String str = getText(labelIds[i]);
                showMessage(str, rx, ry, rx, ry, 20, 1, 1, true);
            } else {
                fonts[1].setPalette(0);
                drawLocalizedLabel(labelIds[i], 1, rx, ry, 20);
            }
            if (!isFlagSet(i)) {
                widgets[49].draw(graphics, 58, rx + bounds[2], ry + bounds[3]);
            }
        }
        if (visibleCount < labelIds.length) {
            drawScrollArrows(210, 85, 282);
        }
        drawDialog();
        drawSoftKeys(getText(STR_START), getText(STR_BACK));
        updateHudPanels();
        difficulty = selectedRows[menuDepth];
        // The count of 6 is fixed and independent of Table.levelGroupLabels.length.
        processSelectionInput(menuDepth, 6, true, true);
        boolean matches = isMessageDone();
        // Only unlocked groups can be entered. Entering a group also dismisses the open dialog
        // page.
        if (matches && isFlagSet(selectedRows[menuDepth])) {
            difficulty = selectedRows[menuDepth];
            advancePage();
            advanceNode(0, true);
            if (playMode == 0) {
                if (isRowDone(difficulty)) {
                    rowStep = 0;
                } else {
                    // The loop picks the first marked but unfinished level. If none is found,
                    // rowStep keeps its previous value.
                    for (int i = 0; i < 5; i++) {
                        if (isCellMarked(difficulty, i) && !isCellDone(difficulty, i)) {
                            rowStep = i;
                            break;
                        }
                    }
                }
                // five levels per group
                categoryIndex = rowStep + difficulty * 5;
                selectItem();
            }
        }

        // Back resets the remembered group to 0 before leaving.
        if (isKeyPressed(19)) {
            difficulty = 0;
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
            // With characterSelectable the screen has three rows and starts on the last one. Otherwise
            // it has two rows and starts on row 1.
            if (characterSelectable) {
                selectedRows[menuDepth] = 2;
                selectedCharacter = 0;
            } else {
                selectedRows[menuDepth] = 1;
            }
            selectedComicMode = 0;
            transitionFinished = false;
            introTimer = 0;
            optionsStep = 0;
        }
        int[] bounds = new int[4];
        // The static panel is redrawn only on entering or after the character changed.
        // panelRedrawPending requests the redraw.
        if (frameDirty || panelRedrawPending) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);
            widgets[50].draw(graphics, 5, 0, 0);
            widgets[49].draw(graphics, 51, 0, 0);
            widgets[49].sprite.getFrameRect(51, 0, bounds, 0);
            fonts[2].setPalette(3);
            drawText(getText(172), 2, bounds[0], bounds[1], 20);
            widgets[23].data.getFrameRect(14, 0, bounds, 0);
            widgets[51].draw(graphics, 0, 140 + bounds[0], 100 + bounds[1]);
            if (characterSelectable) {
                // With characterSelectable, selectedCharacter is a position in Table.storyOrder, not
                // a character index. It is converted when the screen is left forward.
                widgets[Table.portraitSprites[Table.storyOrder[selectedCharacter]]].draw(graphics, 0, 205 + bounds[0], 100 + bounds[1]);
                if (!isUnlocked(selectedCharacter)) {
                    widgets[23].data.getFrameRect(14, 5, bounds, 0);
                    fonts[0].setPalette(0);
                    drawText(getText(217), 0, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                }
            } else {
                widgets[Table.portraitSprites[selectedCharacter]].draw(graphics, 0, 205 + bounds[0], 100 + bounds[1]);
            }
            widgets[23].draw(graphics, 14, 140, 100);
            int[] infoFields = { 3, 4, 5, 6 };
            for (int i = 0; i < 4; i++) {
                widgets[23].data.getFrameRect(14, i + 1, bounds, 0);
                widgets[49].draw(graphics, i + 61, 140 + bounds[0], 100 + bounds[1]);
                if (characterSelectable) {
                    fonts[1].setPalette(2);
                    drawText(getText(Table.characterInfo[Table.storyOrder[selectedCharacter]][infoFields[i]]), 1, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                } else {
                    fonts[1].setPalette(2);
                    drawText(getText(Table.characterInfo[selectedCharacter][infoFields[i]]), 1, 140 + bounds[0] + bounds[2], 100 + bounds[1], 24);
                }
            }
            widgets[23].data.getFrameRect(14, 8, bounds, 0);
            widgets[49].draw(graphics, 65, 140 + bounds[0], 100 + bounds[1]);
            updateHudPanels();
            restoreGraphics();
            panelRedrawPending = false;
        }
        drawBackgroundImage();
        commandBar.clearRegions();
        // The steps run in order: 0 waits for a touch, 1 waits introDelay, 2 shows the character
        // dialog, and 3 takes option input. Character 7 skips the intro and dialog.
        switch (optionsStep) {
            case 0:
                widgets[23].data.getFrameRect(14, 6, bounds, 0);
                fonts[0].setPalette(1);
                if (characterSelectable) {
                    drawTextLineCentered(getText(Table.characterInfo[Table.storyOrder[selectedCharacter]][0]), 0, 140 + bounds[0], 100 + bounds[1], true, true, false);
                } else {
                    drawTextLine(getText(Table.characterInfo[selectedCharacter][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false);
                }
                widgets[23].sprite.getFrameRect(14, 8, bounds, 0);
                fonts[1].setPalette(1);
                if ((frameCount / 4 % 2) == 0) {
                    fonts[1].setPalette(0);
                }
                drawTextLine("Touch Here", 1, 140 + bounds[0] + 48, 100 + bounds[1] + 44, false, false);
                drawSoftKeys(getText(STR_START), getText(STR_BACK));
                if (getKeyCode() != -1 && getKeyCode() != 0 || touchTriggered) {
                    if (characterSelectable) {
                        // Character 7 goes straight to option input without its dialog.
                        if (Table.storyOrder[selectedCharacter] != 7) {
                            optionsStep = 1;
                        } else {
                            optionsStep = 3;
                        }
                    } else {
                        if (selectedCharacter != 7) {
                            optionsStep = 1;
                        } else {
                            optionsStep = 3;
                        }
                    }
                }
                touchTriggered = false;
                break;
            case 1:
                drawOptionsRows(false);
                introTimer = introTimer + frameStep;
                if (introTimer > DialogData.introDelay) {
                    if (characterSelectable) {
                        openDialog(7 + Table.storyOrder[selectedCharacter]);
                    } else {
                        openDialog(selectedCharacter + 7);
                    }
                    optionsStep = 2;
                }
                break;
            case 2:
                drawOptionsRows(false);
                // A closed dialog, with the id below 0, moves on to option input.
                if (currentDialogTextId < 0) {
                    optionsStep = 3;
                } else {
                    widgets[47].draw(graphics, 0 + newDialogFaceID, GameConfig.screenWidth, GameConfig.screenHeight);
                    drawDialog();
                    drawSoftKeys(getText(STR_START), getText(STR_BACK));
                }
                if (isKeyPressed(5)) {
                    advancePage();
                    if (currentDialogTextId < 0) {
                        if (characterSelectable) {
                            // This converts the story position into a character index before
                            // leaving the screen.
                            selectedCharacter = Table.storyOrder[selectedCharacter];
                        }
                        advanceNode(selectedRows[menuDepth], true);
                    }
                } else {
                    // A touch on the start box turns the page like a key.
                    if (getKeyCode() != -1 && getKeyCode() != 0 || touchTriggered) {
                        advancePage();
                    }
                }
                touchTriggered = false;
                break;
            case 3:
                drawOptionsRows(true);
                int numButtons;
                if (characterSelectable) {
                    numButtons = 3;
                } else {
                    numButtons = 2;
                }
                // Row counts match the layout: 3 rows with the character row, 2 without. A touch on
                // the start box confirms where confirm is offered.
                if (processSelectionInput(menuDepth, numButtons, true, true) || touchTriggered && canConfirm) {
                    if (characterSelectable) {
                        selectedCharacter = Table.storyOrder[selectedCharacter];
                    }
                    advanceNode(selectedRows[menuDepth], true);
                }
                touchTriggered = false;
                break;
        }
        if (isKeyPressed(19)) {
            // Back discards the story position and the mode choice.
            if (characterSelectable) {
                selectedCharacter = 0;
            }
            selectedComicMode = 0;
            popNode();
        }
    }


    /**
     * Draws the option rows of the selection screen and, if {@code updatable}, lets the keys change them.
     * @param updatable Whether key presses change the highlighted option.
     */
    private static void drawOptionsRows(boolean updatable) {
        int[] bounds = new int[4];
        int modeBefore = selectedComicMode;
        int characterBefore = selectedCharacter;
        if (characterSelectable) {
            boolean characterRowSelected = selectedRows[menuDepth] == 0;
            widgets[23].sprite.getFrameRect(14, 6, bounds, 0);
            fonts[0].setPalette(1);
            drawTextLineCentered(getText(Table.characterInfo[Table.storyOrder[selectedCharacter]][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false, characterRowSelected);
            boolean modeRowSelected = selectedRows[menuDepth] == 1;
            widgets[23].data.getFrameRect(14, 7, bounds, 0);
            fonts[1].setPalette(modeRowSelected ? 1 : 0);
            drawTextLine(getText(345 + selectedComicMode), 1, 140 + bounds[0], 100 + bounds[1], true, modeRowSelected);
            boolean confirmRowSelected = selectedRows[menuDepth] == 2;
            widgets[23].sprite.getFrameRect(14, 8, bounds, 0);
            fonts[2].setPalette(confirmRowSelected ? 2 : 3);
            if ((frameCount / 3 % 2) == 0) {
                fonts[2].setPalette(3);
            }
            drawTextLine(getText(347), 2, 140 + bounds[0] + 45, 100 + bounds[1] + 44, false, false);
            if (selectedRows[menuDepth] == 0) {
                drawSoftKeys(getText(STR_START), null);
                canConfirm = false;
                int limit = Table.characterInfo.length;
                if (updatable && isKeyPressed(4)) {
                    // Cycling wraps both ways. Adding limit before the modulo keeps -1 from going
                    // negative.
                    selectedCharacter = (selectedCharacter + 1) % limit;
                    panelRedrawPending = true;
                } else {
                    if (updatable && isKeyPressed(3)) {
                        selectedCharacter = (selectedCharacter - 1 + limit) % limit;
                        panelRedrawPending = true;
                    }
                }
            } else {
                if (selectedRows[menuDepth] == 1) {
                    drawSoftKeys(getText(STR_START), null);
                    canConfirm = false;
                    int limit = Table.comicModes.length;
                    if (updatable && isKeyPressed(3)) {
                        selectedComicMode = (selectedComicMode + limit - 1) % limit;
                    } else if (updatable && isKeyPressed(4)) {
                        selectedComicMode = (selectedComicMode + 1) % limit;
                    }
                } else {
                    if (selectedRows[menuDepth] == 2) {
                        // Confirm is offered only for unlocked characters.
                        if (isUnlocked(selectedCharacter)) {
                            canConfirm = true;
                            drawSoftKeys(getText(STR_START), getText(STR_BACK));
                        } else {
                            canConfirm = false;
                            drawSoftKeys(getText(STR_START), null);
                        }
                    }
                }
            }
        } else {
            // Without characterSelectable there is no character row, so selection 0 maps to row 1.
            int menuChoice = selectedRows[menuDepth] + 1;
            widgets[23].sprite.getFrameRect(14, 6, bounds, 0);
            fonts[0].setPalette(1);
            drawTextLine(getText(Table.characterInfo[selectedCharacter][0]), 0, 140 + bounds[0], 100 + bounds[1], true, false);
            commandBar.clearRegions();
            boolean modeRowSelected = menuChoice == 1;
            widgets[23].sprite.getFrameRect(14, 7, bounds, 0);
            fonts[1].setPalette(modeRowSelected ? 1 : 0);
            drawTextLine(getText(345 + selectedComicMode), 1, 140 + bounds[0], 100 + bounds[1], true, modeRowSelected);
            boolean confirmRowSelected = menuChoice == 2;
            widgets[23].sprite.getFrameRect(14, 8, bounds, 0);
            fonts[2].setPalette(confirmRowSelected ? 2 : 3);
            if ((frameCount / 3 % 2) == 0) {
                fonts[2].setPalette(3);
            }
            drawTextLine(getText(347), 2, 140 + bounds[0] + 45, 100 + bounds[1] + 44, false, false);
            if (menuChoice == 1) {
                drawSoftKeys(getText(STR_START), null);
                canConfirm = false;
                int limit = Table.comicModes.length;
                if (updatable && isKeyPressed(3)) {
                    selectedComicMode = (selectedComicMode + limit - 1) % limit;
                } else {
                    if (updatable && isKeyPressed(4)) {
                        selectedComicMode = (selectedComicMode + 1) % limit;
                    }
                }
            } else {
                if (menuChoice == 2) {
                    drawSoftKeys(getText(STR_START), getText(STR_BACK));
                    canConfirm = true;
                }
            }
        }
        // If the character or mode changed this frame, the panel is refreshed and a sound plays.
        if (modeBefore != selectedComicMode || selectedCharacter != characterBefore) {
            setPanel(widgets[23], 4);
            try {
                if (!Effect.isDisabled(0)) {
                    sendCommand(1, 3, 1, 100, 0);
                }
            } catch (Exception exception) {
            }
        }
    }

	private static final int STR_START = 8;

	private static final int STR_BACK = 7;

	static Sprite[] spriteBank;


	private static StringBuffer optionBuffer;

	static int selectionValue;

	static int subState;

	static int timerValue;

	static int modeValue;

	static int[] offsetTable;

	static int[] xTable;

	static int[] yTable;

	static int[] sizeTable;

	static int pageValue;

	static Entity[] entities;

	static Entity activeEntity;

	private static boolean actionPending;

	private static int rowCount;

	private static int activeRow;

	private static int insertIndex;

	private static byte[][][] ranks;

	private static byte[][][] scores;

	private static byte[][][] types;

	private static boolean changedChoice;




	private static void updateCourseMenu() {
				if (needsInit) {
					selectedRows[menuDepth] = 0;
					categoryIndex = rowStep;
					// Flattens (difficulty, row) into one index, assuming five rows per
					// difficulty. Example: difficulty 2 and row 3 give 13. bestResults is read with
					// this index.
					categoryIndex += difficulty * 5;

					if (cellsDirty) {
						cellsDirty = false;
						openDialog(15);
					} else {
						openDialog(4);
				}
					actionPending = false;
					needsInit = false;
					rowCount = Table.courseTable[difficulty].length;
				}
				trackIndex = Table.courseTable[difficulty][rowStep][1];
				int[] buffer = new int[4];
		
				// The static info panel is drawn into the off-screen buffer only when frameDirty or
				// after the selection changed. On other frames the buffered image is reused.
				if (frameDirty || changedChoice) {
					switchToBuffer();
					setClip(0, 0, screenWidth, screenHeight);
					widgets[50].draw(graphics, 4, 0, 0);
				widgets[49].draw(graphics, 51, 0, 0);
					widgets[49].layout.getFrameRect(51, 0, buffer, 0);
				fonts[2].setPalette(3);
					drawText(getText(171), 2, buffer[0], buffer[1], Graphics.TOP | Graphics.LEFT);
					final int status = Table.courseTable[difficulty][rowStep][4];
					final int courseLevel = Table.courseTable[difficulty][rowStep][0];
					// A non-negative status selects a behaviorData entry, whose column 0 gives the
					// type. A negative status encodes the type directly as -status - 1, so -1
					// means 0 and -21 means 20.
					final int type = status >= 0 ? behaviorData[courseLevel][status][0] : -status - 1;

					if (courseLevel >= 0) {
					widgets[23].layout.getFrameRect(13, 0, buffer, 0);
						graphics.drawImage(buttonImages[courseLevel], 120 + buffer[0], 46 + buffer[1], 0);
					widgets[23].layout.getFrameRect(13, 1, buffer, 0);
					fonts[2].setPalette(3);
						drawText(getText(courseLevel + 257), 2, 120 + buffer[0], 46 + buffer[1], Graphics.TOP | Graphics.HCENTER);
						widgets[49].draw(graphics, courseLevel + 44, 120 + buffer[0] + buffer[2], 46 + buffer[1] + buffer[3]);
					}
				widgets[23].draw(graphics, 13, 120, 46);
					int[] rowRect = new int[4];
					StringBuffer lineText = new StringBuffer();
					String infoRows[][] = new String[4][2];

					// The rows in infoRows are filled top-down. The first row left null marks where the
					// best-result row goes in the drawing loop.
					if (type == 20) {
						lineText.append(getText(179));
						lineText.append(getText(202));
						infoRows[0][0] = lineText.toString();
						lineText.delete(0, lineText.length());
					lineText.append(getText(181 + Config.requiredPlace[difficulty]));
						infoRows[0][1] = lineText.toString();
						lineText.delete(0, lineText.length());

						lineText.append("\\");
						lineText.append(1);
						lineText.append(getText(354));
						infoRows[1][0] = lineText.toString();
						lineText.delete(0, lineText.length());
					} else if (type == 19) {
						lineText.append(getText(179));
						lineText.append(getText(202));
						infoRows[0][0] = lineText.toString();
					lineText.delete(0, lineText.length());
					lineText.append(getText(181 + behaviorData[courseLevel][status][6]));
						infoRows[0][1] = lineText.toString();
						lineText.delete(0, lineText.length());
						lineText.append("\\");
						lineText.append(1);
						lineText.append(getText(354));
						infoRows[1][0] = lineText.toString();
						lineText.delete(0, lineText.length());
					} else if (type == 1) {
						lineText.append(getText(179));
						lineText.append(getText(202));
						infoRows[0][0] = lineText.toString();
						lineText.delete(0, lineText.length());
						lineText.append(getText(181 + behaviorData[courseLevel][status][6]));
						infoRows[0][1] = lineText.toString();
						lineText.delete(0, lineText.length());
						lineText.append("\\");
						lineText.append(1);
						lineText.append(getText(354));
						infoRows[1][0] = lineText.toString();
						lineText.delete(0, lineText.length());
					} else {
						lineText.append(getText(178));
						lineText.append(getText(202));
						infoRows[0][0] = lineText.toString();
						lineText.delete(0, lineText.length());

						lineText.append(behaviorData[courseLevel][status][7] * behaviorData[courseLevel][status][10]);
						lineText.append(" ");
						lineText.append(getText(203));
						infoRows[0][1] = lineText.toString();
						lineText.delete(0, lineText.length());

						lineText.append(getText(179));
						lineText.append(getText(202));
						infoRows[1][0] = lineText.toString();
						lineText.delete(0, lineText.length());
						lineText.append(getText(181 + behaviorData[courseLevel][status][6]));
						infoRows[1][1] = lineText.toString();
						lineText.delete(0, lineText.length());

						lineText.append("\\");
						lineText.append(1);
						lineText.append(getText(354));
						infoRows[2][0] = lineText.toString();
						lineText.delete(0, lineText.length());
					}

					lineText.delete(0, lineText.length());

					int line = 0;
					for (int h = 0; h < infoRows.length; h++) {
						if (infoRows[h][0] != null) {
							widgets[23].layout.getFrameRect(13, 4 + line++, rowRect, 0);
							fonts[1].setPalette(0);
							drawText(infoRows[h][0], 1, rowRect[0] + 120 - 125, rowRect[1] + 46 + 125, Graphics.TOP | Graphics.LEFT);

							if (infoRows[h][1] != null) {
								fonts[1].setPalette(2);
								drawText(infoRows[h][1], 1, rowRect[0] + 120 + rowRect[2] - 125, rowRect[1] + 46 + 125, Graphics.TOP | Graphics.RIGHT);
							}
						} else if (h > 0 && infoRows[h - 1][0] != null) {
							// the row right after the last filled one shows the best result
							widgets[23].sprite.getFrameRect(13, 4 + line++, rowRect, 0);
							final int bestLap = bestResults[categoryIndex];

							switch (type) {
								case 0:
								case 2:
								case 13:
								case 15:
									fonts[1].setPalette(0);
									drawText(getText(191), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);

									String str = null;
									// The best-lap values 1 to 3 map to strings 197 to 199. Any
									// other value falls back by type: 199 for type 0 and 198 for
									// the others.
									switch (bestLap) {
										case 1:
											str = getText(197);
											break;
										case 2:
											str = getText(198);
											break;
										case 3:
											str = getText(199);
											break;
										default:
											if (type == 0)
												str = getText(199);
											else
												str = getText(198);
									}

									drawText(str, 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 1:
									fonts[1].setPalette(0);
									drawText(getText(201), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + " " + getText(203), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 3:
								case 5:
									fonts[1].setPalette(0);
									drawText(getText(168), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(formatTime(bestLap), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 4:
								case 9:
								case 14:
									fonts[1].setPalette(0);
									drawText(getText(190), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 7:
									fonts[1].setPalette(0);
									drawText(getText(195), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + "%", 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 8:
								case 12:
									fonts[1].setPalette(0);
									drawText(getText(196), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;

								case 10:
									if (optionBuffer.length() > 0) optionBuffer.delete(0, optionBuffer.length());
									optionBuffer.append(bestLap);
									optionBuffer.append(" ");
									optionBuffer.append(getText(204));
									fonts[1].setPalette(0);
									drawText(getText(192), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(optionBuffer.toString(), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 19:
									fonts[1].setPalette(0);
									drawText(getText(190), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 20:
									fonts[1].setPalette(0);
									drawText(getText(190), 1, -5 + rowRect[0], 171 + rowRect[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + "" , 1, -5 + rowRect[0] + rowRect[2], 171 + rowRect[1], Graphics.TOP | Graphics.RIGHT);
									break;
								default:
									break;
							}
						}
					}

				restoreGraphics();
				changedChoice = false;
				}

		drawBackgroundImage();

				widgets[23].layout.getFrameRect(13, 2, buffer, 0);
				fonts[0].setPalette(1);
				final int y = 46 + buffer[1] + 5;
				int x = 120 + buffer[0] + 40;
		drawHighlightedText(getText(Table.courseTable[difficulty][rowStep][2]), 0, x, y, true, false, true, 0xff00ff, Graphics.TOP | Graphics.HCENTER);
		drawMessageBox();

				widgets[23].layout.getFrameRect(13, 8, buffer, 0);
		commandBar.setListener(TouchController.courseListener);

				for (int f = 0; f < Table.courseTable[difficulty].length; f++) {
					// Splits the screen into five columns and centres item f in its column.
					// Example: at width 240, x is 24, 72, 120, 168 and 216.
					x = screenWidth / 10 + f * screenWidth / 5;
					final int y2 = 46 + buffer[1];
					final int m = Table.courseTable[difficulty][f][3];

					if (rowStep == f) {
					// The selected item blinks. Every two ticks it alternates between frame m and
					// frame m + 20, and the unselected look is m + 20.
					widgets[49].draw(graphics, m + (frameCount / 2) % 2 * 20, x, y2);

						if (isCellMarked(difficulty, f)) {
						widgets[49].draw(graphics, 42 + (frameCount / 2) % 2, x, y2);
						}
					} else {
					widgets[49].draw(graphics, m + 20, x, y2);

						if (isCellMarked(difficulty, f)) {
						widgets[49].draw(graphics, 41, x, y2);
						}
					}

				// The touch zone is centred on (x, y2) and uses the size of frame m, so its area
				// matches the icon drawn there.
				commandBar.addRegion(x - (widgets[49].getFrameWidth(m) >> 1), y2 - (widgets[49].getFrameHeight(m) >> 1), widgets[49].getFrameWidth(m), widgets[49].getFrameHeight(m));
				}

				if (currentDialogTextId >= 0) {
				widgets[47].draw(graphics, 0 + newDialogFaceID, GameConfig.screenWidth, GameConfig.screenHeight);
					drawDialog();

					// Input states -1 and 0 are treated as no input. Any other state accepts the
					// dialog and enables navigation.
					if ((getKeyCode() != -1) && (getKeyCode() != 0) ) {
						actionPending = true;
						advancePage();
					}
				} else {
					actionPending = true;
				}

				if (isCellMarked(difficulty, rowStep)) {
			drawSoftKeys(getText(STR_START), getText(STR_BACK));
				} else {
			drawSoftKeys(getText(STR_START), null);
				}

				if (actionPending) {
					int oldRow = rowStep;

					if (repeatKey(3)) {
						// Steps back one row with wrap-around. Adding rowCount before subtracting
						// keeps the operand of % non-negative, because Java's % can return a
						// negative result. Example: with rowCount 5 and rowStep 0, (0 + 5 - 1) % 5
						// = 4.
						rowStep = (rowStep + rowCount - 1) % rowCount;
						changedChoice = true;
					} else if (repeatKey(4)) {
						// Steps forward one row and wraps past the last row to 0. Example: with
						// rowCount 5, row 4 becomes 0.
						rowStep = (rowStep + 1) % rowCount;
						changedChoice = true;
					}

					if (oldRow != rowStep) {
						setPanel(widgets[23], 4);
						// Sound errors are swallowed so that menu navigation keeps working without
						// audio.
						try {
							if (!Effect.isPlaying(0)) sendCommand(1, 3, 1, 100, 0);
						} catch (Exception e) {
							// a failing sound must not break the menu
						}
					}
				}

				// Recomputed every frame so the index follows the row just chosen by the keys.
				categoryIndex = rowStep;
				categoryIndex += difficulty * 5;

				if (actionPending && processSelectionInput(menuDepth, 1, false, true)) {
					selectItem();
				}

				// Backing out clears all selection state before popping the node, so the next
				// entry starts at row 0.
				if (repeatKey(19)) {
					stageIndex = 0;
					levelIndex = 0;
					itemLevel = 0;
					currentTurn = 0;
					gameMode = 0;
					rowStep = 0;
					trackIndex = 0;
					popNode();
				}
			}


	private static void selectItem() {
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
			// Uses the same negative encoding as the menu: stageIndex -1 gives mode 0. Without
			// stage data, itemLevel and currentTurn are set to -1.
			gameMode = -stageIndex - 1;
		}

		// Mode 3 is started as mode 5, so both share one gameplay path from here on.
		if (gameMode == 3) gameMode = 5;

		if ((levelIndex == 5 && itemLevel == 0) || (levelIndex == 4 && itemLevel == 2)) {
			bonusFlag = 1;
		} else {
			bonusFlag = 0;
		}

		// Only marked cells can be started. Modes 19 and 20 go through a queued state change and
		// return early, so they never reach advanceNode.
		if (isCellMarked(difficulty, rowStep)) {
			if (gameMode == 20) {
				advancePage();
				setStateQueued(8, 21);
				return;
			}
			if (gameMode == 19) {
				advancePage();
				setStateQueued(8, 21);
				return;
			}
			activeRow = rowStep;
			advanceNode(selectedRows[menuDepth], true);
		}
	}


	private static void paintDetails() {
				if (needsInit) {
					selectedRows[menuDepth] = rowStep;
					insertIndex = 0;
					needsInit = false;
				}

				int[] buffer = new int[4];
				widgets[50].draw(graphics, 4, 0, 0);
			widgets[23].draw(graphics, 11, 0, 0);
			widgets[49].draw(graphics, 50, 0, 0);
				widgets[49].layout.getFrameRect(50, 0, buffer, 0);
			fonts[2].setPalette(3);
				drawText(getText(168), 2, buffer[0], buffer[1], Graphics.TOP | Graphics.LEFT);

			widgets[23].layout.getFrameRect(11, 0, buffer, 0);

				for (int f = 0; f < Table.courseTable[difficulty].length; f++) {
					final int x = 0 + buffer[0];
					// Rows are spaced at one fifth of the rect height, matching five entries per
					// difficulty.
					final int y = buffer[1] + f * (buffer[3] / 5);
					final int m = Table.courseTable[difficulty][f][3];

					if (selectedRows[menuDepth] == f) {
					// The highlighted entry cycles through three animation frames, changing every
					// three ticks.
					widgets[49].draw(graphics, m + (frameCount / 3) % 3 * 20, x, y);
					widgets[49].draw(graphics, 40 + (frameCount / 3) % 3, x, y);
					} else {
					widgets[49].draw(graphics, m + 20, x, y);
				}
			}

			widgets[23].layout.getFrameRect(11, 2, buffer, 0);
			fonts[1].setPalette(2);
			drawText(getText(168), 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
			drawText(getText(348), 1, 0 + buffer[0] + buffer[2], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);

			widgets[23].layout.getFrameRect(11, 1, buffer, 0);
			fonts[1].setPalette(0);
			drawTextLine(getText(Table.courseTable[difficulty][selectedRows[menuDepth]][2]), 1, 0 + buffer[0], 0 + buffer[1], true, true);

				// enter the new result into the five-entry ranking of the active row
				switch (gameMode) {
					case 0:
					case 2:
					case 3:
					case 5:
					case 10:
					case 13:
					case 15:
						// paintDetails runs every frame. rankingDone makes sure the new result is
						// inserted only once.
						if (!rankingDone) {
							{
								// r counts the filled slots. A score of 0 means the slot is empty.
								int r = 0;

								for (int i = 0; i < 5; i++) {
									if (scores[difficulty][activeRow][i] != 0) r++;
								}

								// In these modes lower is better. The result goes in front of the
								// first filled entry it does not exceed, else into the first empty slot.
								if (r != 0) {
									for (int i = 0; i <= r && i < 5; i++) {
										if (i < r && playerLevel > scores[difficulty][activeRow][i]) {
											continue;
										} else {
											insertIndex = i;

											// Shifts entries i to 3 down by one slot, working from
											// the end, and drops the fifth entry. Example: for i =
											// 1, slot 3 moves to 4, then 2 to 3, then 1 to 2.
											for (int j = 1; j <= 5 - i - 1; j++) {
												scores[difficulty][activeRow][(5 - j)] = scores[difficulty][activeRow][(5 - j) - 1];
												types[difficulty][activeRow][(5 - j)] = types[difficulty][activeRow][(5 - j) - 1];
												ranks[difficulty][activeRow][(5 - j)] = ranks[difficulty][activeRow][(5 - j) - 1];
											}

											scores[difficulty][activeRow][insertIndex] = (byte) playerLevel;
											types[difficulty][activeRow][insertIndex] = 0;
											ranks[difficulty][activeRow][insertIndex] = (byte) Table.carInfo[trackIndex][0];

											if (insertIndex == 0) {
											} else {
											}

											break;
										}
									}
								} else if (r == 0) {
									scores[difficulty][activeRow][0] = (byte) playerLevel;
									types[difficulty][activeRow][0] = 0;

									if (hasBonus) {
										ranks[difficulty][activeRow][0] = (byte) Table.carInfo[trackIndex][0];
									} else {
										ranks[difficulty][activeRow][0] = 0;
									}
								}

								rankingDone = true;
							}
						}

						break;

					case 1:
					case 4:
					case 7:
					case 8:
					case 9:
					case 12:
					case 14:
						// In these modes higher is better. Empty slots hold 0, so any result of 0
						// or more can fill one.
						if (!rankingDone) {
					for (int i = 0; i < 5; i++) {
								// Using >= puts a tie ahead of the existing equal entry.
								if (playerLevel >= scores[difficulty][activeRow][i]) {
									insertIndex = i;

							for (int j = 1; j <= 5 - i - 1; j++) {
										scores[difficulty][activeRow][(5 - j)] = scores[difficulty][activeRow][(5 - j) - 1];
										types[difficulty][activeRow][(5 - j)] = types[difficulty][activeRow][(5 - j) - 1];
										ranks[difficulty][activeRow][(5 - j)] = ranks[difficulty][activeRow][(5 - j) - 1];
									}

									scores[difficulty][activeRow][insertIndex] = (byte) playerLevel;
									types[difficulty][activeRow][insertIndex] = 0;
									ranks[difficulty][activeRow][insertIndex] = (byte) Table.carInfo[trackIndex][0];

									if (insertIndex == 0) {
									} else {
									}

									break;
								}
							}

							rankingDone = true;
								}

						break;
					default:
						break;
				}

			fonts[1].setPalette(2);

				for (int i = 1; i <= 5; i++) {
				// Each ranking entry uses two layout rects. Entry i takes rect 3 + 2(i - 1) for
				// the score and the next rect for the rank, so rects 3 to 12 are used.
				widgets[23].layout.getFrameRect(11, 3 + ((i - 1) << 1), buffer, 0);
					drawText("" + scores[difficulty][selectedRows[menuDepth]][i - 1], 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);

					if (types[difficulty][selectedRows[menuDepth]][i - 1] == 0)
						drawText("", 1, 0 + buffer[0] + buffer[2], 0 + buffer[1] + buffer[3], Graphics.TOP | Graphics.HCENTER);
					else
						drawText(getText(types[difficulty][selectedRows[menuDepth]][i - 1]), 1, 0 + buffer[0] + buffer[2], 0 + buffer[1] + buffer[3], Graphics.TOP | Graphics.HCENTER);

				widgets[23].layout.getFrameRect(11, 3 + ((i - 1) << 1) + 1, buffer, 0);

					// A rank of 0 marks a slot without a rank, and shows a fixed label instead of
					// a string lookup.
					if (ranks[difficulty][selectedRows[menuDepth]][i - 1] == 0)
						drawText("NONE", 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
					else
						drawText(getText(ranks[difficulty][selectedRows[menuDepth]][i - 1]), 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
				}

		drawSoftKeys(getText(STR_START), null);

		processSelectionInput(menuDepth, 5, true, true);

				if (repeatKey(19)) {
					popNode();
				}
			}


	private static void drawSoftKeys(String strStart, String strBack) {
		final int LSK_START = 1, LSK_STARTDOWN = 3;
		final int RSK_BACK = 0, RSK_BACKDOWN = 2;

		if (strStart != null) {
			switch (screenId) {
				case 13:
				case 25:
				case 26:
				case 37:
					break;
				default:
					int y = LSK_START;
					// Touching the matching button shows the pressed frame.
					if (commandBar.isHit(TouchController.rightSoftKeyRect)) {
						y = LSK_STARTDOWN;
					}
			// In fullscreen the start key is drawn at the right corner. Otherwise it is drawn at
			// the left corner, and the back key takes the opposite corner.
			if(GameConfig.fullscreen)
			widgets[46].draw(graphics, y, GameConfig.screenWidth, GameConfig.screenHeight);
			else	widgets[46].draw(graphics, y, 0, GameConfig.screenHeight);
					break;
			}
		}
		
		if (strBack != null) {
			switch (screenId) {
				case 10:
				case 12:
				case 13:
				case 14:
				case 67:
				case 69:
				case 25:
				case 26:
				case 75:
				case 70:
				case 37:
				case 52:
				case 53:
					break;
				default:
			int y = RSK_BACK;
			if (commandBar.isHit(TouchController.leftSoftKeyRect)) {
				y = RSK_BACKDOWN;
			}
			if(GameConfig.fullscreen)
			widgets[46].draw(graphics, y, 0, GameConfig.screenHeight);
			else	widgets[46].draw(graphics, y, GameConfig.screenWidth, GameConfig.screenHeight);
			break;
			}
		}
	}


	private static void drawTiledBackground(final int pColor) {
		int y = 0;

		// Tiles are 14 pixels high. The extra +1 tile covers a partial strip at the bottom.
		// Example: a height of 320 gives 23 tiles.
		for (int i = 0; i < screenHeight / 14 + 1; i++) {
		graphics.drawImage(panelImage, 0, y + i * 14, Graphics.TOP | Graphics.LEFT);
		}
	}


	private static boolean toggleSound(final int scr, final boolean soft) {
		// This is an assignment, not a comparison. It flips soundOn, then starts the sound when
		// the flag becomes true, or stops it and clears currentSlot when it becomes false.
		if (soundOn = !soundOn) {
			sendCommand(1, 0, 1, 100, 7);
		} else {
			Effect.stop();
			currentSlot = -1;
		}

		// A volume refresh error must not stop the toggle, so the method still returns true.
		try {
			refreshVolume();
		} catch (final Exception e) {
			new StringBuffer().append("[!!] cGame.Menu_updateOptions: ").append(e).toString();
		}

		return true;
	}


	private static void repaintFrame() {
		graphics.setColor(0xf8e027);
	fillRect(0, 0, screenWidth, screenHeight);
		drawHelpText();
	}


	private static void repaintFrameAlt() {
		graphics.setColor(0xf8e027);
	fillRect(0, 0, screenWidth, screenHeight);
		drawHelpText();
	}

    private static int selectionIndex = 0;

    static short[][] shortTables;

    static int start;

    static int column;

    static int gameInfo;

    static int[] mass;

    static int[] maxSteer;

    static int[] engineTorque;

    static int[] minHeight;

    private static Graphics savedGraphics;


    private static void drawHelpText() {

        int[] corners = new int[4];

        widgets[50].drawFrame(GameBase.graphics, 7, 0, 0);

        widgets[48].drawFrame(GameBase.graphics, 5, 60, 20);
        widgets[48].data.getFrameRect(5, 0, corners, 0);

        fonts[0].setPalette(1);
        // The returned array holds the line count at index 0, then a pair per line; index (n << 1)
        // + 1 is read as the end offset of line n.
        final short[] posOffsets = fonts[0].sprite.wrapText(helpText, corners[2]);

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
            if (menuState != 2 && widgets[61] != null && widgets[61].animIndex >= 0) {
                // The animated marker rides at the leading edge of the fill, and advances one
                // frame per call.
                widgets[61].drawAnimFrame(GameBase.graphics, widgets[61].animIndex, widgets[61].frameIndex, filled + 10, 286, 1);
                widgets[61].update(1);

            }
        }

        if (menuState != 2) {
            // Percent is not clamped, so progress above the limit shows more than 100.
            int dispPercent = loadProgress * 100 / loadLimit;
            fonts[0].setPalette(0);
            fonts[0].drawText(GameBase.graphics, (new StringBuffer()).append("loading: ").append(String.valueOf(dispPercent)).append("%").toString(), 10, 291, 0);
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

        // The header panel is drawn into backBuffer3 only while frameDirty; restoreGraphics must follow
        // switchToBuffer or later drawing stays on the buffer.
        if (frameDirty) {

            switchToBuffer();

            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].drawFrame(GameBase.graphics, 5, 0, 0);
            widgets[49].drawFrame(GameBase.graphics, 51, 0, 0);
            widgets[49].data.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);
            drawText(GameBase.getText(173), 2, corners[0], corners[1], 20);


            widgets[23].data.getFrameRect(14, 0, corners, 0);
            widgets[51].drawFrame(GameBase.graphics, 0, 205 + corners[0], 59 + corners[1]);

            // The portrait shown is chosen through Table.storyOrder, so selectionIndex indexes
            // the order, not portraitSprites directly.
            widgets[Table.portraitSprites[Table.storyOrder[selectionIndex]]].draw(GameBase.graphics, 0, 205 + corners[0], 59 + corners[1]);
            widgets[23].drawFrame(GameBase.graphics, 15, 205, 59);
            restoreGraphics();
        }

        drawBackgroundImage();
        drawSoftKeys(null, null);

        fonts[2].setPalette(2);
        // blink the prompt
        if (GameBase.frameCount / 4 % 2 == 0) {
            fonts[2].setPalette(0);
        }
        drawText(GameBase.getText(187), 2, 250, 185, 20);

        fonts[2].setPalette(0);
        drawText("Touch the screen", 1, 180, 220, 20);

        widgets[47].draw(GameBase.graphics, 0 + newDialogFaceID, GameConfig.screenWidth - 120, GameConfig.screenHeight);
        drawSoftKeys(null, GameBase.getText(7));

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
            // flagsDirty gates openDialog(16) so it runs once per dirty flag, not on every entry into
            // the menu.
            if (flagsDirty) {
                flagsDirty = false;  //dont open twice
                openDialog(16);
            }
        }

        int[] corners = new int[4];

        if (frameDirty) {
            switchToBuffer();

            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].draw(GameBase.graphics, 5, 0, 0);
            widgets[49].draw(GameBase.graphics, 51, 0, 0);
            widgets[49].sprite.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);


            drawText(GameBase.getText(174), 2, corners[0], corners[1], 20);
            widgets[23].drawFrame(GameBase.graphics, 32, DialogData.x, 59);

            widgets[23].data.getFrameRect(32, 0, corners, 0);

            fonts[2].setPalette(0);
            drawText(GameBase.getText(333), 2, DialogData.x + corners[0], 59 + corners[1], 17);


            fonts[2].setPalette(3);
            drawText(GameBase.getText(210 + difficulty), 2, DialogData.x + corners[0], 59 + corners[1] + corners[3], 17);

            restoreGraphics();
        }



        drawBackgroundImage();
        drawSoftKeys(null, null);

        fonts[2].setPalette(2);

        // blink the prompt
        if (GameBase.frameCount / 4 % 2 == 0) {
            fonts[2].setPalette(0);
        }

        drawText(GameBase.getText(187), 2, 238, 150, 17);

        drawText("Touch the screen", 2, 438, 210, 17);



        widgets[47].draw(GameBase.graphics, 0 + newDialogFaceID, GameConfig.screenWidth, GameConfig.screenHeight);

        drawSoftKeys(null, GameBase.getText(STR_BACK));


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
            drawTextScaled(GameBase.getText(356), 0, 120, 100, 200, 6, 17, true);
            drawSoftKeys(null, GameBase.getText(STR_BACK));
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
            statusText = ((MIDlet) GloftTOPG.instance).getAppProperty("MIDlet-Version");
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

        if (frameDirty) {
            switchToBuffer();
            setClip(0, 0, screenWidth, screenHeight);

            widgets[50].drawFrame(GameBase.graphics, 1, 0, 0);
            widgets[49].draw(GameBase.graphics, 51, 0, 0);
            widgets[49].sprite.getFrameRect(51, 0, corners, 0);

            fonts[2].setPalette(3);

            drawText(GameBase.getText(175), 2, corners[0], corners[1], 20);
            restoreGraphics();
        }
        drawBackgroundImage();

        drawSoftKeys(GameBase.getText(8), null);
        int nextY = creditsY;
        int textIndex = creditsRow;
        int topEntryHeight = 0;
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
                text = GameBase.getText(textIndex);
            }

            else if (textIndex == 12) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameBase.getText(textIndex));
                textBuffer.append(' ');
                textBuffer.append(statusText);

                fontId = 0;
                fontColour = 0;
                text = textBuffer.toString();
                fonts[fontId].sprite.measureText(text);
                space = fonts[fontId].data.getFontHeight();
            }

            else if (textIndex >= 13 && textIndex <= 15) {
                fontId = 1;
                fontColour = 1;
                text = GameBase.getText(textIndex);
                fonts[1].sprite.measureText(text);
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
                text = GameBase.getText(textIndex);
                fonts[0].sprite.measureText(text);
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
            fonts[fontId].sprite.measureText(text);
            int line = 1;
            // Wrapped entries count one line per wrapped line, so a text wrapped into three
            // pieces advances three line heights.
            if (Counter.textWidth > 218) {
                line = fonts[fontId].sprite.wrapText(text, 218)[0];
            }

            nextY += line * Counter.lineHeight + space + fonts[fontId].data.getLineSpacing();
            // topEntryHeight records the height of the top entry; once it scrolls fully above y 57 the
            // list advances one row and creditsY grows by that height, keeping positions
            // continuous.
            if (textIndex == creditsRow) {
                topEntryHeight = line * Counter.lineHeight + space + fonts[fontId].data.getLineSpacing();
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
        if (GameBase.isKeyDown(2)) {
            creditsY -= 8;
        } else if (!GameBase.isKeyDown(5)) {
            creditsY -= 8;
        }
        if (creditsY + topEntryHeight < 57) {
            creditsY += topEntryHeight;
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
        drawTextScaled(GameBase.getText(heading), 0, tx, ty, 146, -1, 17, true);

        dx = dialogX;
        dy = dialogY;

        GameBase.graphics.setColor(0x222222);
        fillRectClipped(dx - 73 + 18, dy - 3, 109, 12);

        ty = (screenHeight >> 1) + 56 - 90;

        fonts[0].setPalette(0);
        drawText(GameBase.getText(6), 0, tx, ty, 17);
        drawSoftKeys(null, GameBase.getText(13));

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

        return processSelectionInput(slot, 1, true, true);
    }


    private static boolean showChoiceDialog(int slot, int heading, int choiceA, int choiceB, boolean fadeIn)
    {
        if (needsInit)
        {
            // Selection resets to the first entry on entry; selectedRows[slot] holds the highlighted
            // choice index.
            selectedRows[slot] = 0;
            needsInit = false;
            drawTiledBackground(512);
        }
        drawSoftKeys(GameBase.getText(15), GameBase.getText(13));

        int[] corners = new int[4];

        widgets[23].drawFrame(GameBase.graphics, 6, 235, 80);
        widgets[23].data.getFrameRect(6, 0, corners, 0);

        fonts[2].setPalette(2);
        drawText(GameBase.getText(heading), 2, 235 + corners[0], 80 + corners[1], 17);

        // Order is reversed so index 0, the default highlight, is choiceB.
        int[] choices = {choiceB, choiceA};

        for (int i = 0; i < choices.length; i++) {

            widgets[23].data.getFrameRect(6, i + 2, corners, 0);

            if (selectedRows[slot] == i) {

                showMessage(GameBase.getText(choices[i]), 235 + corners[0] - 65, 80 + corners[1] - 6, 235 + corners[0], 80 + corners[1], 3, 0, 0, true);
            }

            else drawLabel(GameBase.getText(choices[i]), 0, 235 + corners[0], 80 + corners[1], 3);

        }

        updateHudPanels();
        processSelectionInput(slot, 2, true, true);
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

        if (commandBar.isKeyHit(GameConfig.keyUp))
        {
            leftImageIndex = 45;
        }

        if (commandBar.isKeyHit(GameConfig.keyArrowDown))
        {
            rightImageIndex = 47;
        }

        int upArrowWidth, downArrowWidth;

        upArrowWidth = softKeyIcons.getFrameWidth(leftImageIndex);
        downArrowWidth = softKeyIcons.getFrameWidth(rightImageIndex);
        // Touch areas are re-registered every frame at the arrow positions, 72 by 72 pixels.
        commandBar.addZone(GameConfig.keyUp, x + (upArrowWidth >> 1), y1, 72, 72, 33);
        commandBar.addZone(GameConfig.keyArrowDown, x + (downArrowWidth >> 1), y2, 72, 72, 17);

        // The up and down arrows bob apart by 0..2 pixels, changing every two frames.
        softKeyIcons.drawFrame(GameBase.graphics, leftImageIndex, x, y1 - GameBase.frameCount / 2 % 3);
        softKeyIcons.drawFrame(GameBase.graphics, rightImageIndex, x, y2 + GameBase.frameCount / 2 % 3);

    }


    private static void drawCenteredButtons(int x, int y, int spaceBetween, boolean animateArrows) {
        drawArrowButtons(x, y, spaceBetween, 20, true);
    }



    private static void drawArrowButtons(int x, int y, int spaceBetween, int buttonHeight, boolean animateArrows) {
        int leftImageIndex = 6;
        int rightImageIndex = 7;


        int leftX = x - (spaceBetween / 2) - 4;
        int rightX = x + (spaceBetween / 2) + 4;

        if (commandBar.isKeyHit(GameConfig.keyArrowLeft))
        {
            leftImageIndex = 8;
        }

        if (commandBar.isKeyHit(GameConfig.keyArrowRight))
        {
            rightImageIndex = 9;
        }
        // Each arrow's touch area is as wide as the gap between arrows and sits below the text by
        // buttonHeight.
        commandBar.addZone(GameConfig.keyArrowLeft, leftX, y + buttonHeight, spaceBetween, 36, 40);
        commandBar.addZone(GameConfig.keyArrowRight, rightX, y + buttonHeight, spaceBetween, 36, 36);

        int delay = 1;
        // Without default focus the delay of 1 freezes the animation at frame 0; a frame count of
        // zero would divide by zero.
        if (animateArrows) {
            delay = widgets[0x17].getAnimFrameCount(rightImageIndex);
        }

        widgets[23].drawAnimFrame(GameBase.graphics, rightImageIndex, GameBase.frameCount / 2 % delay, rightX, y, 0);
        widgets[23].drawAnimFrame(GameBase.graphics, leftImageIndex, GameBase.frameCount / 2 % delay, leftX, y, 0);

    }


    private static void drawLocalizedLabel(int stringId, int font, int x, int y, int anchor)
    {
        // The given font and anchor are ignored: font 1 and TOP|LEFT (20) are always used.
        drawLabel(GameBase.getText(stringId), 1, x, y, 20);
    }



    private static void drawLabel(String text, int font, int x, int y, int anchor)
    {
        drawText(text, font, x, y, anchor);
        // On screen 12 the label is drawn without registering it on the command bar, so it gets no
        // touch area.
        if (screenId != 12) {
            commandBar.addTextRegion(text, font, x, y, anchor);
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
                showMessage(GameBase.getText(labels[i]), 235 + corners[0] - 15, 105 + corners[1], 235 + corners[0], 105 + corners[1], 20, 1, 1, true);
            }

            else {
                fonts[1].setPalette(0);
                drawLocalizedLabel(labels[i], 1, 235 + corners[0], 105 + corners[1], 20);
            }
        }
    }



    private static void drawTextLine(String text, int font, int x, int y, boolean isScrolling, boolean drawBox) {
        drawHighlightedText(text, font, x, y, isScrolling, false, drawBox, 0xffdd00, Graphics.TOP | Graphics.HCENTER);
    }


    private static void drawTextLineCentered(String text, int font, int x, int y, boolean isScrolling, boolean arrowsMoving, boolean drawBox) {
        drawHighlightedText(text, 0, x, y, true, arrowsMoving, drawBox, 0xffdd00, Graphics.TOP | Graphics.HCENTER);
    }


    private static void drawHighlightedText(String text, int font, int x, int y, boolean isScrolling, boolean showArrows, boolean drawBox, int boxColor, int pos) {
        int textWidth = textWidth(text, font);
        int textHeight = textHeight(text, font);
        if (drawBox) {
            // magenta means: draw through the selected-text routine instead of a filled box
            if (boxColor == 0xff00ff) {
                int bx = x;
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
                showMessage(text, bx, y, x, y, pos, font, fonts[font].getImageSet(), false);
            } else {
                GameBase.graphics.setColor(boxColor);
                if ((pos & Graphics.HCENTER) != 0) {
                    GameBase.graphics.fillRect(x - (textWidth / 2) - 2, y, textWidth + 4, textHeight);
                }
                else if ((pos & Graphics.LEFT) != 0) {
                    GameBase.graphics.fillRect(x - 2, y, textWidth + 4, textHeight);
                }
                drawLabel(text, font, x, y, pos);
            }
        } else {
            drawLabel(text, font, x, y, pos);
        }
        // Arrow buttons appear only while scrolling and when a box or inverted colours are
        // requested.
        if (isScrolling && (drawBox || showArrows)) {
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


    private static void drawBackgroundImage() {
        GameBase.graphics.drawImage(backgroundImage, 0, 0, 0);
    }


    /**
     * Release and press are swapped on purpose here: a release goes to commandBar.pointerPressed
     * and a press to commandBar.pointerReleased.
     */
    protected final void pointerReleased(int x, int y) {
        commandBar.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        commandBar.pointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        commandBar.pointerReleased(x, y);
    }
}
