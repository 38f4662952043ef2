import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
        private static short[][] shortGridA;
        static short[][] altFrames;
        private static int[] intBufA;
        static int[] intBufB;
        static byte[] tileBytes;
        static int[] intBufC;
        private static Sprite[] spriteSlots;
        static Sprite[] spriteSet;
        private static byte[] byteBufB;
        static byte[] byteBufC;
        static short[] charWidths;
        static short[] cellData;
        static byte[] byteBufD;
        private static short[] pieceCounts;
        private static short[][][] pieceCommands;
        static short[][] meshIndices;
        private static Effect tileSetA;
        private static Effect tileSetB;
        private static EffectPool effects;
        private static int[] intTableA;
        private static int[] intTableB;
        private static int[] intTableC;
        private static boolean modeFlagA = false;
        private static boolean modeFlagB = false;
        private static Image offscreenImage;
        private static Graphics offscreenGraphics;
        static boolean screenFlag = false;
        private static StringBuffer textBuffer;
        private static short[][] textLines;
        static Sprite[] widgets;
        static int[] pixelBuffer;
        static short[][] bitmapTables;
        private static int[][] spritePixels;
        private static Sprite altPanel;
        private static Sprite focusSpriteB;
        static int activeState;
        static int levelIndex;
        private static Image[][] frameImages;
        static int stateCounter;
        static int[] intListA;
        static int[] intListB;
        static byte[] byteList;
        static short[][] shortTableA;
        static short[][] shortTableB;
        static short[][] shortTableC;
        static int stageIndex;
        static short[][][] behaviorData;
        static int[][][] cellKind;
        static int[][] bestTimes;
        static int gameMode;
        private static int[] decorIds;
        private static int[][] decorPairs;
        private static byte[] byteBufE;
        private static byte[] byteBufF;
        private static byte[] byteBufG;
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
        private static int countA;
        private static int countB;
        private static int baseLayer;
        static Node[] racers;
        static Node player;
        private static Effect dialog;
        private static int nitroDuration;
        private static int nitroTimer;
        private static int shakeDirX;
        private static int shakeDirY;
        private static int shakeAmount;
        private static int shakeScale;
        private static Effect hint;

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
                intBufA = null; intBufB = null; tileBytes = null; intBufC = null;
                if (shortGridA != null) { for (int i = 0; i < shortGridA.length; i++) shortGridA[i] = null; shortGridA = null; }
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
                byteBufC = null; charWidths = null; byteBufB = null; cellData = null;
                byteBufF = null; byteBufG = null; byteBufD = null;
                if (frameImages != null) {
                        for (int i = 0; i < frameImages.length; i++) {
                                if (frameImages[i] != null) { for (int j = 0; j < frameImages[i].length; j++) frameImages[i][j] = null; }
                                frameImages[i] = null;
                        }
                        frameImages = null;
                }
                pieceCounts = null; meshIndices = null;
                if (pieceCommands != null) {
                        for (int i = 0; i < pieceCommands.length; i++) {
                                if (pieceCommands[i] != null) { for (int j = 0; j < pieceCommands[i].length; j++) pieceCommands[i][j] = null; pieceCommands[i] = null; }
                        }
                        pieceCommands = null;
                }

                // Clear cached frames and active cars/effects.
                if (widgets[26] != null) {
                        // The frame count is read once before the loop, and every call passes 0 as
                        // its first argument with the frame index second.
                        int fi = widgets[26].frameSet.frameCount;
                        for (int i = 0; i < fi; i++) widgets[26].releaseFrame(0, i);
                }
                releaseLayer(baseLayer);
                releaseLayer(0);
                releaseLayer(45);
                releaseLayer(44);
                hint = null;
                releaseLayer(38);
                // Per-stage layers are released only when both indices are non-negative, since
                // either one at -1 would index outside bestTimes, cellKind and behaviorData.
                if (levelIndex >= 0 && stageIndex >= 0) {
                        // bestTimes holds the pair count for this stage; cellKind stores pairs
                        // flat, and the layer id is the second element of each pair, at index 2i +
                        // 1.
                        for (int i = 0; i < bestTimes[levelIndex][stageIndex]; i++) releaseLayer(cellKind[levelIndex][stageIndex][(i << 1) + 1]);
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
                dialog = null; altPanel = null; focusSpriteB = null;
                releaseLayer(24); releaseLayer(39); releaseLayer(25); releaseLayer(40);
                releaseLayer(13); releaseLayer(14);
                tileSetA = null; tileSetB = null;
                // Several of these layers were already released above, so releaseLayer must accept
                // an id that was already released.
                releaseLayer(28); releaseLayer(37); releaseLayer(35); releaseLayer(26);
                releaseLayer(25); releaseLayer(40); releaseLayer(13); releaseLayer(14);
                effects = null;
                intTableA = null; intTableB = null; intTableC = null;

                // Reallocate the pixel buffer and clear its flags.
                if (modeFlagA) { pixelBuffer = null; pixelBuffer = new int[21000]; modeFlagA = false; modeFlagB = false; }
                releaseLayer(43); releaseLayer(countA); releaseLayer(countB);

                // Clear the shared node tables.
                Node.poolA = null; Node.poolB = null; Node.poolC = null;

                // Release player and opponent entities.
                if (racers != null) { for (int i = 0; i < racers.length; i++) { if (racers[i] != null) { racers[i].dispose(); racers[i] = null; } } }
                if (player != null) { player.dispose(); player = null; }
                if (bitmapTables != null) { for (int i = 0; i < bitmapTables.length; i++) bitmapTables[i] = null; bitmapTables = null; }
                if (spritePixels != null) { for (int i = 0; i < spritePixels.length; i++) spritePixels[i] = null; spritePixels = null; }
                decorIds = null; byteBufE = null; decorPairs = null;
                Node.sharedTable = null;
                // Only game mode 5 releases everything; base state is reset last in every mode,
                // after all level data above has been dropped.
                if (gameMode == 5) releaseAll();
                GameBase.resetBase();
        }

        /**
         * A new request is dropped only while one is still running (nitroTimer > 0) and the
         * running one has a larger scale; an equal or larger scale replaces it, and once the timer
         * reaches zero any request is accepted.
         */
        static void setPending(int duration, int dirX, int dirY, int scale) {
                if (nitroTimer > 0 && shakeScale > scale) return;
                nitroDuration = duration;
                shakeDirX = dirX;
                shakeDirY = dirY;
                shakeScale = scale;
                // The magnitude restarts at 1 and the timer is reloaded to the full duration, so a
                // replaced request starts over rather than continuing the previous countdown.
                shakeAmount = 1;
                nitroTimer = duration;
        }

        /**
         * Maps a speed to a bucket using its absolute value, so forward and reverse speeds of the
         * same size give the same result. Thresholds are fractions of half of
         * LayoutConstants.centerOffset: with centerOffset 140, sl is 70 and the cut points are 50,
         * 30 and 10, giving 0 for 50 and up, 1 for 30 to 49, 3 for 10 to 29 and 5 below 10.
         */
        public static int speedBucket(int speed) {
                int sl = LayoutConstants.centerOffset >> 1;
                // Checks run from the highest threshold down, so the first match wins; reordering
                // them would let a fast speed fall into a slower bucket. Integer division
                // truncates each threshold.
                if (Math.abs(speed) >= (sl * 5) / 7) return 0;
                if (Math.abs(speed) >= (sl * 3) / 7) return 1;
                if (Math.abs(speed) >= (sl) / 7) return 3;
                return 5;
        }
}
