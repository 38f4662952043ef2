import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    static byte[] rawData;
    static Sprite[] stageSprites;
    private static int totalDistance = 0;
    private static int angle = 0;
    private static int velocityX = 0;
    private static int velocityY = 0;
    private static int launchPower = 0;
    private static int posX = 0;
    private static int posY = 0;
    private static int gaugeValue = 0;
    private static int angleStep = 0;
    private static int powerStep = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int groundTileWidth;
    private static int groundTileHeight;
    private static int carIndex;
    private static int attempt;
    private static int state;
    private static Sprite launchSprite;
    private static EffectPool effects;
    private static int fuel;
    private static int[] debrisX;
    private static int[] debrisY;
    private static int[] debrisAngle;
    private static int motion;
    static boolean redrawScene = false;
    private static boolean stageReady = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean useBackBuffer = false;
    private static boolean showBackBuffer = false;
    static boolean paused = false;
    private static int textBase;
    static boolean busy = false;
    private static int stage;
    static int panelOffset;
    static boolean dialogPending;
    private static int themeIndex;
    static boolean active;
    private static StringBuffer textBuffer;
    static boolean stageFinished;
    static int[] records;
    static Sprite[] sprites;
    static int[] rgbBuffer;
    static short[][] imageInfo;
    private static int[][] imageRgb;
    private static Sprite[] fonts;
    private static Sprite panelSprite;
    private static Sprite overlaySprite;
    private static int loadStep;
    private static int loadIndex;
    private static int loadProgress;
    static int gameMode;
    static int level;
    static int cursor;
    static int menuIndex;
    private static int cameraX;
    static int scrollX;
    static int scrollY;
    static int frameCounter;
    static int selectedVehicle;
    static int[] settings;
    static byte[] saveData;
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
    static int viewWidth;
    static int viewHeight;
    private static boolean[] spritesToLoad;
    private static int cameraY;
    private static int confirmTimer;

    /**
     * Runs one step of the stage loader per call and returns true only at step 40, after switching
     * to screen 50. Step numbers without a case still advance loadStep and loadProgress, so they
     * act as empty steps that pad the progress count.
     */
    private static boolean loadNextStep() {
        GameBase.pollSystem();
        switch (loadStep) {
            case 1:
                prepareLoad();
                textBase = 105;
                GameBase.prepareStage(GameData.themes[themeIndex], 1, 2);
                spritesToLoad = new boolean[63];
                break;
            case 2:
                GameBase.openArchive("/5");
                fonts[1] = null;
                fonts[2] = null;
                loadAssets(5, 2);
                loadAssetGroup(2, 0);
                loadAssetGroup(2, 2);
                GameBase.closeArchive();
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
                GameBase.pollSystem();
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
                GameBase.openArchive("/7");
                break;
            case 26:
                // loads one marked sprite per call and stays on this step until all are done
                while (loadIndex < 63 && !spritesToLoad[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 63) {
                    loadSprite(loadIndex, false);
                    loadIndex++;
                    // This cancels the loadStep++ at the end of the method, so step 26 repeats on
                    // the next call until every marked index has been loaded.
                    loadStep--;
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
                groundTileHeight = sprites[40].frameHeight(0);
                groundTileWidth = sprites[40].frameWidth(0);
                farTileWidth = sprites[13].frameWidth(0);
                farTileHeight = sprites[13].frameHeight(0);
                midTileWidth = sprites[14].frameWidth(0);
                midTileHeight = sprites[14].frameHeight(0);
                launchSprite = sprites[26];
                sprites[25].loadFrames(0, 0, -1, -1);
                sprites[25].finishLoad();
                break;
            case 28:
                {
                    for (int i = 0; i < GameData.carImageIds.length; i++) {
                        loadFrameData(GameData.carImageIds[i], 25, GameData.carImageIds[i], null, false);
                    }
                    int moduleCount = sprites[25].sheet.moduleCount;
                    for (int i = 0; i < moduleCount; i++) {
                        sprites[25].prepareFrame(0, i);
                    }
                    loadSprite(25, false);
                    break;
                }
            case 29:
                sprites[26].loadFrames(0, 0, -1, -1);
                sprites[26].finishLoad();
                break;
            case 30:
                copySpriteFrames(12, 26, 0);
                break;
            case 31:
                copySpriteFrames(11, 26, 1);
                break;
            case 32:
                for (int i = 0; i < GameData.markerFrames.length; i++) {
                    loadFrameData(i + GameData.markerImageBase, 26, GameData.markerFrames[i], null, false);
                }
                break;
            case 33:
                sprites[35].loadFrames(0, 0, -1, -1);
                sprites[35].finishLoad();
                sprites[37].loadFrames(0, 0, -1, -1);
                sprites[37].finishLoad();
                overlaySprite = sprites[37];
                break;
            case 34:
                sprites[40].loadFrames(0, 0, -1, -1);
                sprites[40].finishLoad();
                sprites[13].loadFrames(0, 0, -1, -1);
                sprites[13].finishLoad();
                break;
            case 35:
                sprites[28].loadFrames(0, 0, -1, -1);
                sprites[28].finishLoad();
                sprites[14].loadFrames(0, 0, -1, -1);
                sprites[14].finishLoad();
                panelSprite = sprites[28];
                break;
            case 36:
                GameBase.closeArchive();
                break;
            case 37:
                {
                    // combines body, car top and rocket into one image with the rocket and one without it
                    int car = carIndex;
                    int bodyImage = GameData.bodyImage;
                    int rocketImage = GameData.rocketImage;
                    int topImage = GameData.carImageIds[car];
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
                        imageInfo[withRocket][3] = (short) bodyPivotX;
                        int withoutRocket = GameData.carImage;
                        imageRgb[withoutRocket] = null;
                        imageRgb[withoutRocket] = new int[width * height];
                        if (imageInfo[withoutRocket] == null) {
                            imageInfo[withoutRocket] = new short[4];
                        }
                        imageInfo[withoutRocket][0] = (short) width;
                        imageInfo[withoutRocket][1] = (short) height;
                        imageInfo[withoutRocket][3] = (short) (bodyPivotY - (topHeight - 7));
                        imageInfo[withoutRocket][3] = (short) bodyPivotX;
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
                    new StringBuffer().append("Can't find the original RGB data for combinCarAndRocket ").append(car)
                            .toString();
                    break;
                }
            case 39:
                Loader.loadEntry("/6", GameData.vehicleEntries[selectedVehicle]);
                Loader.loadEntry("/6", 5);
                Loader.loadEntry("/6", 11);
                Loader.loadEntry("/6", 10);
                Loader.loadEntry("/6", 2);
                Loader.loadEntry("/6", -1);
                Loader.loadEntry("/6", -1);
                Loader.loadEntry("/6", 3);
                Loader.loadEntry("/6", 0);
                Loader.loadEntry("/6", -1);
                GameBase.closeArchive();
                break;
            case 40:
                setScreen(50);
                GameBase.pollSystem();
                return true;
            default:
                break;
        }
        loadStep++;
        loadProgress++;
        GameBase.pollSystem();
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
        setState(6);
        updateCamera();
    }

    /**
     * States are 0 reset, 1 angle gauge, 2 power gauge, 3 ignition, 4 flight, 5 landing and 6
     * dialog. States 0 and 6 put the car back at (10, 10) with full fuel. Every change forces a
     * full redraw.
     */
    private static void setState(int newState) {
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
                angleStep = GameData.angleSpeeds[stage];
                gaugeValue = GameData.minAngle;
                break;
            case 2:
                powerStep = GameData.powerSpeeds[stage];
                gaugeValue = 20;
                break;
            case 3:
                useBackBuffer = true;
                effects.spawn(11, 10, 1);
                playEffect(1, -1, 1, 100, 0);
                shakeX = 13;
                shakeY = 13;
                break;
            case 4:
                effects.spawn(12, 3, -1);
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
                sprites[25].setAnimation(3, 1);
                playEffect(1, -1, 1, 100, 0);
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
                setState(1);
                redrawScene = true;
                // The back buffer is created once, at screen size, the first time a round starts.
                // Later rounds reuse it.
                if (backBuffer == null) {
                    backGraphics = (backBuffer = Image.createImage(Screen.width, Screen.height)).getGraphics();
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
                    setState(2);
                    break;
                }
                // The gauge bounces between minAngle and maxAngle. On overshoot it clamps to the
                // limit and reverses its step.
                gaugeValue += angleStep;
                if (gaugeValue > GameData.maxAngle) {
                    gaugeValue = GameData.maxAngle;
                    angleStep = -angleStep;
                    break;
                }
                if (gaugeValue < GameData.minAngle) {
                    gaugeValue = GameData.minAngle;
                    angleStep = -angleStep;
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
                    setState(3);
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
                if (shakeX == 0 && shakeY == 0 && effects.finished) {
                    setState(4);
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
                        setState(5);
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
                sprites[25].update(1);
                if (shakeX == 0 && shakeY == 0 && motion >= 80 && sprites[25].isAnimationDone()) {
                    // Distance is measured from the launch x of 10. Attempts 1 and 2 return to
                    // state 0, and the third ends the stage.
                    totalDistance += posX - 10;
                    if (attempt < 3) {
                        setState(0);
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
                        showDialog(43, dialogPage, false);
                    }
                    // Each dialog page takes two entries of the dialog table.
                    int pageCount = GameData.dialogs[43].length / 2;
                    if (dialogPage < pageCount) {
                        if (GameBase.keyPressed(5)) {
                            nextDialogLine();
                            if (++dialogPage < pageCount) {
                                showDialog(43, dialogPage, false);
                            }
                        }
                        break;
                    }
                    // This re-arms dialogPending, so the next time state 6 is entered the dialog
                    // starts again from page 0.
                    dialogPending = true;
                    setState(0);
                    break;
                }
            default:
                break;
        }
        updateCamera();
        drawStage();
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
        GameBase.clipRect(0, 0, viewWidth, viewHeight);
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
                sprites[13].drawFrame(GameBase.graphics, 0, x, y);
            }
        }
        if (groundTop > cameraY - viewHeight) {
            int x = -cameraX % groundTileWidth;
            if (x > 0) {
                x -= groundTileWidth;
            }
            int y = cameraY - groundTop;
            for (; x < viewWidth; x += groundTileWidth) {
                sprites[40].drawFrame(GameBase.graphics, 0, x, y);
            }
        }
        if (groundTop + midTileHeight > cameraY - viewHeight) {
            int x = -(cameraX >> 1) % midTileWidth;
            if (x > 0) {
                x -= midTileWidth;
            }
            int y = cameraY - (groundTop + midTileHeight);
            for (; x < viewWidth; x += midTileWidth) {
                sprites[14].drawFrame(GameBase.graphics, 0, x, y);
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
            GameBase.clipRect(0, 0, viewWidth, viewHeight);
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
                    rotateImage(imageRgb[launcher], width, height, -pivotX, -pivotY, angle, bounds);
                    drawRgb(rgbBuffer, 0, 20 - cameraX + bounds[0], cameraY + bounds[1], bounds[2], bounds[3], true);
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
                        rotateImage(imageRgb[rocket], width, height, -pivotX, height - pivotY, debrisAngle[i], bounds);
                        drawRgb(rgbBuffer, 0, debrisX[i] - cameraX + bounds[0], cameraY - debrisY[i] + bounds[1], bounds[2], bounds[3], true);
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
            rotateImage(imageRgb[vehicleImage], width, height, -pivotX, height - pivotY, angle, bounds);
            GameBase.graphics.setClip(0, 0, viewWidth, cameraY);
            drawRgb(rgbBuffer, 0, posX - cameraX + bounds[0], cameraY - posY + bounds[1], bounds[2], bounds[3], true);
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
        fonts[2].selectPalette(0);
        drawText(GameBase.text(58), 2, 2, 2, 20);
        sprites[25].drawFrame(GameBase.graphics, 6 + carIndex, 0, 337);
        fonts[0].selectPalette(0);
        // This shows the attempts left, from 3 down to 1.
        drawText(new StringBuffer().append("x").append(3 - attempt).toString(), 0, 55, 340, 20);
        drawText(GameBase.text(30), 0, 82, 340, 20);
        drawText(new StringBuffer().append(totalDistance).append("/").append(GameData.targetDistances[stage]).toString(), 0, viewWidth - 2, 340, 24);
        switch (state) {
            case 1:
                {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    fonts[2].selectPalette(2);
                    drawText(GameBase.text(116 + textBase), 2, 165, 30, 17);
                    int x = 10 + GameBase.fromFixed(GameBase.cos(GameData.minAngle) * 180);
                    int y = 10 + GameBase.fromFixed(GameBase.sin(GameData.minAngle) * 180);
                    sprites[26].drawFrame(GameBase.graphics, 12, x - cameraX, cameraY - y);
                    if (confirmTimer % 2 != 0) {
                        int arrowX = 10 + GameBase.fromFixed(GameBase.cos(gaugeValue) * 180) - cameraX;
                        int arrowY = 10 + GameBase.fromFixed(GameBase.sin(gaugeValue) * 180);
                        sprites[26].drawFrame(GameBase.graphics, 11, arrowX, cameraY - arrowY);
                    }
                    break;
                }
            case 2:
                {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    fonts[2].selectPalette(2);
                    drawText(GameBase.text(117 + textBase), 2, 165, 30, 17);
                    // Power 20 to 50 maps onto a bar of 0 to 88 pixels. A power of 35 gives 15 *
                    // 88 / 30 = 44.
                    int barWidth = (gaugeValue - 20) * 88 / 30;
                    sprites[35].drawFrameWithFlags(GameBase.graphics, 4, 10, 50, 0);
                    if (confirmTimer % 2 != 0) {
                        GameBase.graphics.setClip(10, 50, barWidth, 30);
                        sprites[35].drawFrameWithFlags(GameBase.graphics, 5, 10, 50, 0);
                    }
                    break;
                }
            case 3:
            case 4:
                if (fuel > 0) {
                    effects.draw(posX - cameraX, cameraY - posY, GameBase.toFixed(1), 0, angle, 0, 0);
                }
                break;
            case 5:
                {
                    // The landing marker sits at the nose's x, on the ground line.
                    int markX = posX + GameBase.fromFixed(120 * GameBase.cos(angle)) - cameraX;
                    int markY = cameraY;
                    sprites[26].drawFrame(GameBase.graphics, 13, markX, markY);
                    sprites[25].drawAnimFrame(GameBase.graphics, sprites[25].animation, sprites[25].animFrame, markX, markY, 0);
                    fonts[2].selectPalette(2);
                    drawText(Integer.toString(posX - 10), 2, markX + 20, markY - motion, 20);
                    break;
                }
            case 6:
                drawDialog();
                break;
            default:
                break;
        }
        GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
        if (panelOffset != 75) {
            sprites[28].drawFrame(GameBase.graphics, 35, 0, viewHeight - 8 - 160 - 75);
        }
    }
}
