/*
 * Plays frame animations over a Counter that holds the sheet data, and forwards drawing, sizing
 * and image-building calls to it. setAnimation picks an animation and loop count, update or step
 * advance it by one tick per call using per-frame durations from the Counter, and render draws the
 * current frame at posX, posY with anchor. buildFrames and setRegion fill the Counter's cached
 * module images, which paintTransformed reads back to draw a frame scaled pixel by pixel.
 * decodeFrame and paintTransformed both write GameScreen.pixelBuffer, a shared scratch array whose
 * contents last only until the next such call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    int            posX;
    int                         posY;
    int                         speed;
    int                         anchor;
    int                         loopCount;    // Number of time the current animation have to be played. Positive values are loops, negative is infinite loop.
    int                         animIndex;
    int                         frameIndex;
    int                         frameTime;
    Counter                     sprite;
    // The same Counter under the names the game screen reaches it by; the constructors set them.
    Counter                     data, sheet, frames, layout, anim;
    /**
     * Set by reset and once the final play ends; setAnimation clears it.
     */
    boolean                     animOver;
    private static int          defaultSpriteType   = GameConfig.screenWidth;
    private static int          defaultSpriteFlags  = GameConfig.screenHeight;
    /**
     * When set, lets step run even with loopCount 0.
     */
    boolean                     forceStep;
    boolean                     hidden;

    /**
     * Starts with no animation and a Counter of its own, linked back to this sprite; every alias
     * field points at that one Counter.
     */
    Sprite() {
        this.reset();
        this.sprite = new Counter(this);
        this.data = this.sheet = this.frames = this.layout = this.anim = this.sprite;
    }

    /**
     * this() builds a Counter first, which is then replaced by spr on the main field and on all
     * aliases.
     */
    Sprite(Counter spr, int x, int y) {
        this();
        this.sprite = spr;
        this.data = this.sheet = this.frames = this.layout = this.anim = spr;
        this.frameIndex = 0;
        this.posX = x;
        this.posY = y;
    }

    final void setForceStep(boolean b) {
        this.forceStep = b;
    }

    final void reset() {
        this.posX = this.posY = 0;
        this.animIndex = -1;
        this.frameIndex = 0;
        this.anchor = 0;
        this.frameTime = 0;
        // With animIndex -1 there is no animation, so render() and update() do nothing and
        // isFinished() is true.
        this.loopCount = 1;
        this.animOver = true;
    }

    final void setAnimation(int anim, int loops) {
        GameBase.assertTrue(this.sprite != null, "F1ASprite.SetAnim().sprite is not set");
        GameBase.assertTrue(this.sprite != null, "F1ASprite.GetNbanim().sprite is not set");
        GameBase.assertTrue(anim < this.sprite.animationStarts.length, "F1ASprite.SetAnim().anim out of range");
        // A running animation is only restarted when another index is asked for; repeating the
        // same call keeps its frame and loop count.
        if (this.animOver || anim != this.animIndex) {
            this.animIndex = anim;
            this.setFrameIndex(0);
            // Stored as loops minus one, which update counts down at each wrap: loops 1 plays
            // once, loops 3 three times, and loops 0 gives -1, which repeats forever.
            this.loopCount = loops - 1;
            this.animOver = false;
        }
    }

    private void setFrameIndex(int newFrameIndex) {
        GameBase.assertTrue(this.sprite != null, "F1ASprite.SetFrame().sprite is not set");
        GameBase.assertTrue(newFrameIndex >= 0, "F1ASprite.SetFrame().frame is negative");
        // Does nothing while no animation is selected. Larger indices wrap by subtracting the
        // frame count, so with 4 frames index 9 becomes 5 and then 1.
        if (this.animIndex >= 0) {
            GameBase.assertTrue(this.sprite != null, "F1ASprite.GetNbFrame().sprite is not set");
            int frameCount = this.sprite.getFrameCount(this.animIndex);
            while (newFrameIndex > frameCount) {
                newFrameIndex -= frameCount;
            }
            this.frameIndex = newFrameIndex;
            this.frameTime = 0;
        }
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Returns 0 when this sprite has no animation selected, whatever indices are passed.
     */
    private int GetDuration(int inAnimIndex, int inFrameIndex) {
        GameBase.assertTrue(this.sprite != null, "F1ASprite.GetDuration().sprite is not set");
        if (this.animIndex >= 0) {
            return this.sprite.GetDuration(inAnimIndex, inFrameIndex);
        } else {
            return 0;
        }
    }

    /**
     * True with no animation selected, false while looping forever, otherwise true only once
     * update has reached the end of the last play.
     */
    final boolean isFinished() {
        GameBase.assertTrue(this.sprite != null, "F1ASprite.isFinished().sprite is not set");
        if (this.animIndex < 0) {
            return true;
        } else if (this.loopCount < 0) {
            return false;
        } else {
            return this.animOver;
        }
    }

    final void render() {
        GameBase.assertTrue(this.sprite != null, "F1ASprite.render().sprite is not set");
        if (this.animIndex < 0) {
            return;
        }
        this.sprite.drawAnimationFrame(GameBase.graphics, this.animIndex, this.frameIndex, this.posX, this.posY, this.anchor);
    }

    /**
     * Advances one tick and moves posX by speed. When loopCount is 0, the final play, step does
     * neither unless forceStep is set.
     */
    final void step() {
        if ((this.loopCount != 0) || this.forceStep) {
            this.update(1);
            this.posX += this.speed;
        }
    }

    /**
     * Updates the object's animation.
     */
    final void update(int DT) {
        GameBase.assertTrue(true, "F1ASprite.Update.DT is negative");
        // Each call adds one to frameTime, so a frame with duration 3 is shown for three calls.
        if (!this.animOver && this.animIndex >= 0) {
            this.frameTime++;
            GameBase.assertTrue(this.GetDuration(this.animIndex, this.frameIndex) != 0, "F1ASprite.Update.frame " + this.frameIndex + " of animation " + this.animIndex + " has a duration of 0");
            // Subtracting the duration keeps any remainder for the next frame; a zero duration
            // would keep advancing frames without using up frameTime, which the assertions report.
            while (this.frameTime >= this.GetDuration(this.animIndex, this.frameIndex)) {

                this.frameTime -= this.GetDuration(this.animIndex, this.frameIndex);
                if (this.frameIndex < this.sprite.getFrameCount(this.animIndex) - 1) {
                    this.frameIndex++;
                } else {
                    // On the final play the sprite stops on its last frame, so render keeps
                    // drawing that frame.
                    if (this.loopCount == 0) {
                        this.animOver = true;
                        return;
                    }
                    // Negative counts are left alone, which makes the animation wrap forever.
                    if (this.loopCount > 0) {
                        this.loopCount--;
                    }
                    this.frameIndex = 0;
                }
                GameBase.assertTrue(this.GetDuration(this.animIndex, this.frameIndex) != 0, "F1ASprite.Update.frame " + this.frameIndex + " of animation " + this.animIndex + " has a duration of 0");
            }
        }
    }

    final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        this.sprite.drawAnimationFrame(g, anim, frame, x, y, flags);
    }

    // Builds the module images of palette imageSet, first to last (-1: all), unless the first is built
    final void setRegion(int imageSet, int first, int last, int unused) {
        // A cached image at either level skips the build. The null checks run outer to inner so
        // that a missing array does not throw.
        if (this.sprite.moduleImages != null && this.sprite.moduleImages[imageSet] != null && this.sprite.moduleImages[imageSet][first] != null) {
            return;
        }
        this.sprite.buildModuleImages(imageSet, first, last);
    }

    final void drawFrameWithFlags(Graphics g, int frame, int x, int y, int flags) {
        this.sprite.drawFrame(g, frame, x, y, flags);
    }

    /**
     * Uses this sprite's anchor as the draw flags.
     */
    final void draw(Graphics g, int frame, int x, int y) {
        this.sprite.drawFrame(g, frame, x, y, this.anchor);
    }

    // draw under the names other parts of the game call it by
    final void drawFrame(Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y);
    }

    final void setPalette(int mode) {
        this.sprite.setPalette(mode);
    }

    final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    /** Commits the sprite's built images and drops its raw pixel data. */
    final void flush() {
        this.sprite.commit();
    }

    /**
     * Builds every module image of image set 0.
     */
    final void renderDefault() {
        this.sprite.buildModuleImages(0, 0, -1);
    }

    /**
     * Clearing the cached image lets the next setRegion call for that module build it again.
     */
    final void releaseFrame(int imageSet, int module) {
        this.sprite.moduleImages[imageSet][module] = null;
    }

    final void release() {
        this.sprite.Release();
    }

    final int getAnimFrameCount(int anim) {
        return this.sprite.getFrameCount(anim);
    }

    final int getFrameOffsetX(int frame, int flags) {
        return this.sprite.GetFrameOffsetX(frame, flags);
    }

    final int getFrameOffsetY(int frame, int flags) {
        return this.sprite.GetFrameOffsetY(frame, flags);
    }

    final int getImageSet() {
        return this.sprite.getPalette();
    }

    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        this.sprite.DrawText(g, text, x, y, anchor);
    }

    final int getFrameWidth(int frame) {
        return this.sprite.GetFrameWidth(frame);
    }

    final int getFrameHeight(int frame) {
        return this.sprite.GetFrameHeight(frame);
    }

    final void loadData(byte[] fileData, int unused) {
        this.sprite.Load(fileData, 0);
    }

    /**
     * Replaces any cached module images with a single image set, index 0, cut from img.
     */
    final void buildFrames(Image img) {
        final int nbPatterns = 1;
        this.sprite.moduleImages = new Image[nbPatterns][this.sprite.moduleCount];
        // Each module is copied out of img into the shared Counter.buffer and turned into an Image
        // whose alpha is kept.
        for (int i = 0; i < this.sprite.moduleCount; i++) {
            // Sizes and coordinates are read as 16-bit unsigned (& 0xFFFF).
            GameScreen.shiftImagePixels(img, Counter.buffer, 0, this.sprite.moduleWidth[i] & 0xFFFF, this.sprite.imageX[i] & 0xFFFF, this.sprite.imageY[i] & 0xFFFF, this.sprite.moduleWidth[i] & 0xFFFF, this.sprite.moduleHeight[i] & 0xFFFF);
            this.sprite.moduleImages[0][i] = Image.createRGBImage(Counter.buffer, this.sprite.moduleWidth[i] & 0xFFFF, this.sprite.moduleHeight[i] & 0xFFFF, true);
        }
    }

    final void paintTransformed(Graphics g, int id, int frame, int magnify, int posX, int posY, int flip) {
        // id and frame pick the entry in the frame table; its frame id, read as an unsigned byte,
        // selects the module list drawn below.
        int subFrame = this.sprite.animationStarts[id] + frame;
        int spriteFrame = this.sprite.frameIds[subFrame] & 0xFF;

        int baseXinc = 0, baseYinc = 0;
        // With mirrorFrameOffsets, a flipped axis applies the frame offset the other way:
        // unflipped, posX ends up increased by the offset; with flip bit 1, decreased by it.
        // Without the setting the offset is always added.
        if (GameConfig.mirrorFrameOffsets) {
            if ((flip & 1) != 0) {
                baseXinc += this.sprite.getFrameOffsetX(subFrame);
            } else {
                baseXinc -= this.sprite.getFrameOffsetX(subFrame);
            }

            if ((flip & 2) != 0) {
                baseYinc += this.sprite.getFrameOffsetY(subFrame);
            } else {
                baseYinc -= this.sprite.getFrameOffsetY(subFrame);
            }
        } else {
            baseXinc -= this.sprite.getFrameOffsetX(subFrame);
            baseYinc -= this.sprite.getFrameOffsetY(subFrame);
        }

        // The frame's own flip bits combine with the caller's by XOR, so two horizontal flips
        // cancel.
        flip = flip ^ (this.sprite.frameFlags[subFrame] & 0xF);
        posY = posY - baseYinc;
        posX = posX - baseXinc;

        int part, partCount;

        partCount = this.sprite.frameModuleCount[spriteFrame] & 0xFF;
        for (part = 0; part < partCount; part++) {
            int partFlip = flip;

            int partIndex;
            int module;
            int x;
            int y;
            int partFlags;

            int x2, y2;

            int dw, dh;
            int lx, lw, ly, lh;

            partIndex = this.sprite.frameModuleStart[spriteFrame] + part;
            partFlags = this.sprite.moduleFlags[partIndex] & 0xFF;

            module = this.sprite.moduleIndex[partIndex] & 0xFF;
            x = this.sprite.moduleX[partIndex];
            y = this.sprite.moduleY[partIndex];

            dw = this.sprite.moduleWidth[module] & 0xFF;
            dh = this.sprite.moduleHeight[module] & 0xFF;

            lx = x;
            lw = dw;
            ly = y;
            lh = dh;

            // Bit 4 swaps the part's axes: x is taken from the negated y minus the module height,
            // and width and height trade places before the flip tests.
            if ((partFlip & 4) != 0) {
                x = -1 * ly - (dh);

                int tmp = lx;
                lx = ly;
                ly = tmp;
                y = ly;
                tmp = lw;
                lw = lh;
                lh = tmp;
            }

            // A flipped axis starts from the part's far edge, x plus width, scaled by magnify
            // through GameBase.fromFixed.
            if ((partFlip & 1) != 0) {
                x = GameBase.fromFixed((x + lw) * magnify);
            } else {
                x = GameBase.fromFixed((x) * magnify);
            }

            if ((partFlip & 2) != 0) {
                y = GameBase.fromFixed((y + lh) * magnify);
            } else {
                y = GameBase.fromFixed(y * magnify);
            }

            y += posY;
            x += posX;
            // Part flags XOR onto the flip only after the position is placed, so they affect just
            // how the pixels are mirrored.
            partFlip = partFlip ^ (partFlags & 0xF);
            int spriteWidth = this.sprite.moduleWidth[module] & 0xFF; // Get width of the sprite (as-is)

            int spriteHeight = this.sprite.moduleHeight[module] & 0xFF;
            // The scaled size gets one extra pixel: if fromFixed returns 16 for a width, 17
            // columns are drawn.
            int scaledWidth = GameBase.fromFixed(spriteWidth * magnify) + 1;
            int scaledHeight = GameBase.fromFixed(spriteHeight * magnify) + 1;
            final int modulePixels[] = new int[spriteWidth * spriteHeight];
            // moduleImages must already be built for the current image set, for example by
            // buildFrames().
            this.sprite.moduleImages[this.sprite.getPalette()][module].getRGB(modulePixels, 0, spriteWidth, 0, 0, spriteWidth, spriteHeight);

            // Nearest-neighbour scaling: each target row and column maps back by integer division
            // and is clamped to the last source pixel. For an 8-pixel width drawn in 17 columns,
            // column 16 gives 128 / 17 = 7.
            for (int row = 0; row < scaledHeight; row++) {
                y2 = ((row * spriteHeight / scaledHeight));
                if (y2 >= spriteHeight - 1) {
                    y2 = spriteHeight - 1;
                }
                y2 *= spriteWidth;
                dw = row * scaledWidth;
                // Flip bit 2 writes rows bottom up in pixelBuffer; flip bit 1 below writes columns
                // right to left.
                if ((partFlip & 2) != 0) {
                    dw = (scaledHeight - 1 - row) * scaledWidth;
                }
                for (int column = 0; column < scaledWidth; column++) {
                    x2 = ((column * spriteWidth / scaledWidth));
                    if (x2 >= spriteWidth - 1) {
                        x2 = spriteWidth - 1;
                    }
                    dh = column;
                    if ((partFlip & 1) != 0) {
                        dh = scaledWidth - 1 - column;
                    }
                    // pixelBuffer is shared scratch and must hold scaledWidth *
                    // scaledHeight entries.
                    GameScreen.pixelBuffer[dw + dh] = modulePixels[y2 + x2];
                }
            }
            // drawRGB is called with processAlpha true, so transparent module pixels leave what is
            // already drawn.
            g.drawRGB(GameScreen.pixelBuffer, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
        }
    }

    /**
     * Expands a module's packed pixels, starting at moduleOffset[frame] in indexedPixels, into
     * palette indices in GameScreen.pixelBuffer. Which decoder runs depends on the Counter's
     * encoding and on that decoder being enabled in GameConfig; any other case fails the
     * assertion.
     */
    final void decodeFrame(int frame) {
        int srcI = this.sprite.moduleOffset[frame], dstI = 0;
        final int sizeX = this.sprite.moduleWidth[frame];
        final int sizeY = this.sprite.moduleHeight[frame];
        final byte[] source = this.sprite.indexedPixels;
        int indices[];
        int code;
        int value;
        // Checks the module's pixel count against the shared buffer before writing into it.
        if (sizeX * sizeY > GameScreen.pixelBuffer.length) {
            GameBase.assertTrue(false, "ERROR: sizeX x sizeY > s_rgbTemp.length (" + sizeX + " x " + sizeY + " = " + (sizeX * sizeY) + " > " + GameScreen.pixelBuffer.length + ") !!!");
        }
        indices = GameScreen.pixelBuffer;

        if (GameConfig.decodeRlm && (this.sprite.encoding == 25840)) { // RLM
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                // The low bits under bitMask are the index and the bits above bitShift are the run
                // length minus one: with bitShift 4 and bitMask 0xF, byte 0x23 writes index 3
                // three times.
                code = source[srcI++] & 0xFF;
                value = code & this.sprite.bitMask;
                code = code >> this.sprite.bitShift;
                while (code-- >= 0) {
                    indices[dstI++] = value;
                }
            }
        } else if (GameConfig.decodeRle && (this.sprite.encoding == 10225)) { // RLE
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                code = source[srcI++] & 0xFF;
                // A byte above 127 starts a run: 0x83 followed by 0x05 writes 5 three times.
                // Smaller bytes are a single index.
                if ((code) > 127) {
                    // Data in RLE mode so get byte
                    value = source[srcI++] & 0xFF;
                    code -= 128;
                    while (code-- > 0) {
                        indices[dstI++] = value;
                    }
                } else {
                    // Copy Value directly
                    indices[dstI++] = code;
                }
            } // while data count
        } else if (GameConfig.decodeRleLiterals && (this.sprite.encoding == 22258)) {
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                code = source[srcI++] & 0xFF;
                // Here the roles swap: a byte above 127 is followed by that many minus 128 literal
                // indices, and a smaller byte repeats the next byte, so 0x02 0x07 writes 7 twice.
                if (code > 127) {
                    code -= 128;
                    while (code-- > 0) {
                        indices[dstI++] = source[srcI++] & 0xFF;
                    }
                } else {
                    value = source[srcI++] & 0xFF;
                    while (code-- > 0) {
                        indices[dstI++] = value;
                    }
                }
            }
        } else if (GameConfig.decode4Bit && (this.sprite.encoding == 5632)) { // 4BIT
            // 	DRAW 4bit Image
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                // Two pixels per byte, high nibble first; the masks drop the sign that reading a
                // Java byte adds.
                code = source[srcI++];
                indices[dstI++] = ((code >> 4) & 0xF);
                indices[dstI++] = ((code >> 0) & 0xF);
            }
        } else if (GameConfig.decode2Bit && (this.sprite.encoding == 1024)) { // 2BIT
            // 	DRAW 2bit Image
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                // Four pixels per byte, the top two bits first.
                code = source[srcI++];
                indices[dstI++] = (code >> 6) & 0x3;
                indices[dstI++] = (code >> 4) & 0x3;
                indices[dstI++] = (code >> 2) & 0x3;
                indices[dstI++] = (code >> 0) & 0x3;
            }
        } else if (GameConfig.decode1Bit && (this.sprite.encoding == 512)) { // 1BIT
            // 	DRAW 1bit Image
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                // Eight pixels per byte, most significant bit first.
                code = source[srcI++];
                indices[dstI++] = (code >> 7) & 0x1;
                indices[dstI++] = (code >> 6) & 0x1;
                indices[dstI++] = (code >> 5) & 0x1;
                indices[dstI++] = (code >> 4) & 0x1;
                indices[dstI++] = (code >> 3) & 0x1;
                indices[dstI++] = (code >> 2) & 0x1;
                indices[dstI++] = (code >> 1) & 0x1;
                indices[dstI++] = code & 0x1;
            }
        } else if (GameConfig.decode8Bit && this.sprite.encoding == 22018) {
            // 	DRAW 8bit Image (RAW)
            final int sizeXY = sizeX * sizeY;
            while (dstI < sizeXY) {
                // One unsigned byte per pixel.
                indices[dstI++] = (source[srcI++] & 0xFF);
            }
        } else {
            GameBase.assertTrue(false, "ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : " + this.sprite.encoding);
        }
    }

    /**
     * Needs an animation selected: with animIndex -1 the animationStarts lookup throws.
     */
    final int getCurrentOffsetX() {
        final int subFrame = this.sprite.animationStarts[this.animIndex] + this.frameIndex;
        return this.sprite.getFrameOffsetX(subFrame);
    }

    /**
     * Same frame lookup as getCurrentOffsetX, for the vertical offset.
     */
    final int getCurrentOffsetY() {
        final int subFrame = this.sprite.animationStarts[this.animIndex] + this.frameIndex;
        return this.sprite.getFrameOffsetY(subFrame);
    }
}
