import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite core: modules (pixel rectangles), frames made of module parts, animations made of
 * timed frames, palettes, the module images built from them, and text drawn with a font sprite.
 * Drawing flags: bit 0 mirrors x, bit 1 mirrors y.
 */
final class Counter {

    /** Shared pixel buffer (GameScreen's pixelBuffer). */
    static int[] buffer;
    /** Size of the text last measured by {@link #measureText}. */
    static int textWidth, lineHeight;

    // Modules: size, place in an external image, pixel data (palette indices) and its encoding.
    int moduleCount;
    short[] moduleWidth, moduleHeight, imageX, imageY;
    int[] moduleOffset;
    byte[] indexedPixels;
    int encoding, bitShift, bitMask;
    /** Pixels handed out by {@link #getPixelData}; used instead of the data until commit. */
    private int[][] pixelData;

    // Frames: parts (module, x, y, flags).
    byte[] frameModuleCount;
    short[] frameModuleStart;
    byte[] moduleIndex, moduleFlags;
    short[] moduleX, moduleY;

    // Animations: timed frames (frame, duration, x, y, flags).
    short[] animationStarts;
    byte[] animationLengths, frameIds, frameDurations, frameFlags;
    private short[] frameOffsetX, frameOffsetY;

    int paletteCount;
    int[][] palettes;
    /** Images per palette and module. */
    Image[][] moduleImages;
    private int palette;

    // Font: glyph of each character code, spacing.
    private byte[] charMap;
    private int charSpacing, lineSpacing, spaceWidth, baseline;

    /** The sprite whose decoder reads this data. */
    private final Sprite owner;
    private byte[] data;
    private int pos;

    Counter(Sprite owner) {
        this.owner = owner;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return (u8() << 8) | u8();
    }

    /**
     * Reads a sprite (big-endian): u16 encoding (a pixel code of Sprite.decodeFrame), u8 RLM shift,
     * u16 modules {u16 w, h, x, y (place in an external image), u32 data length (0: no pixels)},
     * u16 frames {u8 parts {u8 module, s16 x, s16 y, u8 flags}}, u16 animations {u8 steps {u8 frame,
     * u8 duration, s16 x, s16 y, u8 flags}}, u8 palettes, u16 colours, ARGB colours (u32), then the
     * pixel data of the modules in order.
     */
    final void Load(byte[] d, int offset) {
        data = d;
        pos = offset;
        encoding = u16();
        bitShift = u8();
        // The mask keeps the low bitShift bits: a shift of 4 gives 15.
        bitMask = (1 << bitShift) - 1;
        int n = moduleCount = u16();
        moduleWidth = new short[n];
        moduleHeight = new short[n];
        imageX = new short[n];
        imageY = new short[n];
        moduleOffset = new int[n];
        int length = 0;
        for (int m = 0; m < n; m++) {
            moduleWidth[m] = (short) u16();
            moduleHeight[m] = (short) u16();
            imageX[m] = (short) u16();
            imageY[m] = (short) u16();
            // Two u16 halves make the u32 data length.
            int size = (u16() << 16) | u16();
            // A module without pixels (offset -1) has no image: an invisible box.
            moduleOffset[m] = size > 0 ? length : -1;
            length += size;
        }

        n = u16();
        frameModuleCount = new byte[n];
        frameModuleStart = new short[n];
        int parts = 0;
        // This look-ahead counts every part without moving pos, so each part array is allocated
        // once; a part is 6 bytes (u8 module, s16 x, s16 y, u8 flags).
        for (int f = 0, p = pos; f < n; f++) {
            int c = d[p] & 0xFF;
            parts += c;
            p += 1 + c * 6;
        }
        moduleIndex = new byte[parts];
        moduleFlags = new byte[parts];
        moduleX = new short[parts];
        moduleY = new short[parts];
        parts = 0;
        for (int f = 0; f < n; f++) {
            int c = u8();
            frameModuleCount[f] = (byte) c;
            // Parts of all frames lie end to end; a frame's parts start at frameModuleStart.
            frameModuleStart[f] = (short) parts;
            for (; c > 0; c--, parts++) {
                moduleIndex[parts] = (byte) u8();
                // The cast to short restores the sign of the s16 offsets.
                moduleX[parts] = (short) u16();
                moduleY[parts] = (short) u16();
                moduleFlags[parts] = (byte) u8();
            }
        }

        n = u16();
        animationStarts = new short[n];
        animationLengths = new byte[n];
        int steps = 0;
        // The same look-ahead for the animation steps, 7 bytes each.
        for (int a = 0, p = pos; a < n; a++) {
            int c = d[p] & 0xFF;
            steps += c;
            p += 1 + c * 7;
        }
        frameIds = new byte[steps];
        frameDurations = new byte[steps];
        frameFlags = new byte[steps];
        frameOffsetX = new short[steps];
        frameOffsetY = new short[steps];
        steps = 0;
        for (int a = 0; a < n; a++) {
            int c = u8();
            animationLengths[a] = (byte) c;
            animationStarts[a] = (short) steps;
            for (; c > 0; c--, steps++) {
                frameIds[steps] = (byte) u8();
                frameDurations[steps] = (byte) u8();
                frameOffsetX[steps] = (short) u16();
                frameOffsetY[steps] = (short) u16();
                frameFlags[steps] = (byte) u8();
            }
        }

        paletteCount = u8();
        int colours = u16();
        // Every palette has the same colour count.
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = (u16() << 16) | u16();
            }
        }
        moduleImages = new Image[paletteCount][];

        // The pixel data stays in the loaded bytes; module offsets are made absolute.
        indexedPixels = length > 0 ? d : null;
        // Offsets counted from the start of the pixel data become indices into d, where that data
        // begins at pos.
        for (int m = 0; m < moduleCount; m++) {
            if (moduleOffset[m] >= 0) {
                moduleOffset[m] += pos;
            }
        }
        // Only the reading reference is dropped; indexedPixels may still hold the same array.
        data = null;
    }

    /**
     * Images, palettes and pixels are all dropped, so the sprite cannot be drawn after this.
     */
    final void Release() {
        moduleImages = null;
        indexedPixels = null;
        pixelData = null;
        palettes = null;
    }

    /** Drops the module data and the handed-out pixels; only the built images remain. */
    final void commit() {
        // From here on, modules whose image was not built yet get none and are skipped when drawn.
        indexedPixels = null;
        pixelData = null;
    }

    final void setPalette(int mode) {
        palette = mode;
    }

    final int getPalette() {
        return palette;
    }

    /** The ARGB pixels of a module in the current palette; later image builds use them. */
    final int[] getPixelData(int module) {
        if (pixelData == null) {
            pixelData = new int[moduleCount][];
        }
        if (pixelData[module] == null) {
            pixelData[module] = modulePixels(module, palette);
        }
        return pixelData[module];
    }

    private int[] modulePixels(int module, int pal) {
        // Handed-out pixels win over the data, whatever palette pal asks for.
        if (pixelData != null && pixelData[module] != null) {
            return pixelData[module];
        }
        int size = moduleWidth[module] * moduleHeight[module];
        int[] pixels = new int[size];
        if (indexedPixels != null && moduleOffset[module] >= 0) {
            // The palette indices are read back from GameScreen.pixelBuffer after decodeFrame.
            owner.decodeFrame(module);
            int[] colours = palettes[pal];
            for (int i = 0; i < size; i++) {
                pixels[i] = colours[GameScreen.pixelBuffer[i]];
            }
        }
        // A module without data gives all-zero pixels, which are transparent in ARGB.
        return pixels;
    }

    /** Builds the images of modules first..last (last -1: up to the last module) in palette pal. */
    final void buildModuleImages(int pal, int first, int last) {
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[moduleCount];
        }
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            // Only modules with handed-out pixels or their own data get an image; the rest stay
            // null and are skipped when drawn.
            if (pixelData != null && pixelData[m] != null || indexedPixels != null && moduleOffset[m] >= 0) {
                moduleImages[pal][m] = Image.createRGBImage(modulePixels(m, pal), moduleWidth[m], moduleHeight[m], true);
            }
        }
    }

    /**
     * Images are built on first draw, in the current palette.
     */
    private Image moduleImage(int module) {
        Image[] images = moduleImages[palette];
        if (images == null || images[module] == null) {
            buildModuleImages(palette, module, module);
            images = moduleImages[palette];
        }
        return images[module];
    }

    final int getFrameCount(int anim) {
        return animationLengths[anim] & 0xFF;
    }

    final int GetDuration(int anim, int frame) {
        return frameDurations[animationStarts[anim] + frame] & 0xFF;
    }

    /** The frame shown at step frame of animation anim. */
    final int getFrameId(int anim, int frame) {
        return frameIds[animationStarts[anim] + frame] & 0xFF;
    }

    /** x offset of an animation step (index into the steps of all animations). */
    final int getFrameOffsetX(int step) {
        return frameOffsetX[step];
    }

    final int getFrameOffsetY(int step) {
        return frameOffsetY[step];
    }

    /** Draws a frame with its origin at x, y; flags bit 0 mirrors x, bit 1 mirrors y. */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int part = frameModuleStart[frame];
        for (int end = part + frameModuleCount[frame]; part < end; part++) {
            int m = moduleIndex[part] & 0xFF;
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int px = moduleX[part];
            int py = moduleY[part];
            if ((flags & 1) != 0) {
                // Mirroring maps the part's near edge px to -px - w: a part at x 2 with width 10
                // then spans -12 to -2.
                px = -px - w;
            }
            if ((flags & 2) != 0) {
                py = -py - h;
            }
            // Part flags and drawing flags combine by XOR, so a mirrored part drawn mirrored shows
            // unmirrored.
            int f = moduleFlags[part] ^ flags;
            Image image = moduleImage(m);
            if (image != null) {
                // Mirror x is TRANS_MIRROR (2), mirror y TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3).
                g.drawRegion(image, 0, 0, w, h, (f & 1) << 1 | (f >> 1) & 1, x + px, y + py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws step frame of animation anim, shifted by the step's offset. */
    final void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        int step = animationStarts[anim] + frame;
        int ox = frameOffsetX[step];
        int oy = frameOffsetY[step];
        // Mirroring negates the step's offset on that axis, and the step's own flags are XORed in.
        drawFrame(g, frameIds[step] & 0xFF, (flags & 1) != 0 ? x - ox : x + ox, (flags & 2) != 0 ? y - oy : y + oy, flags ^ frameFlags[step]);
    }

    /** rect = {x, y, w, h} of a part of a frame, mirrored by flags. */
    final void getFrameRect(int frame, int part, int[] rect, int flags) {
        part += frameModuleStart[frame];
        int m = moduleIndex[part] & 0xFF;
        rect[2] = moduleWidth[m];
        rect[3] = moduleHeight[m];
        rect[0] = (flags & 1) != 0 ? -moduleX[part] - rect[2] : moduleX[part];
        rect[1] = (flags & 2) != 0 ? -moduleY[part] - rect[3] : moduleY[part];
    }

    /** rect = {left, top, right, bottom} of a frame drawn at x, y with flags. */
    final void getBounds(int[] rect, int frame, int x, int y, int flags) {
        int left = 0, top = 0, right = 0, bottom = 0;
        int[] r = new int[4];
        // A frame without parts gives an empty rectangle at x, y.
        for (int part = 0; part < frameModuleCount[frame]; part++) {
            getFrameRect(frame, part, r, flags);
            if (part == 0 || r[0] < left) {
                left = r[0];
            }
            if (part == 0 || r[1] < top) {
                top = r[1];
            }
            if (part == 0 || r[0] + r[2] > right) {
                right = r[0] + r[2];
            }
            if (part == 0 || r[1] + r[3] > bottom) {
                bottom = r[1] + r[3];
            }
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + right;
        rect[3] = y + bottom;
    }

    final int GetFrameWidth(int frame) {
        int[] r = new int[4];
        getBounds(r, frame, 0, 0, 0);
        return r[2] - r[0];
    }

    final int GetFrameHeight(int frame) {
        int[] r = new int[4];
        getBounds(r, frame, 0, 0, 0);
        return r[3] - r[1];
    }

    /**
     * Negative when parts lie left of or above the origin.
     */
    final int GetFrameOffsetX(int frame, int flags) {
        int[] r = new int[4];
        getBounds(r, frame, 0, 0, flags);
        return r[0];
    }

    final int GetFrameOffsetY(int frame, int flags) {
        int[] r = new int[4];
        getBounds(r, frame, 0, 0, flags);
        return r[1];
    }

    // ---- Text: glyph g of the font is frame g ----

    final void setCharMap(byte[] map) {
        charMap = map;
    }

    final void setCharSpacing(short spacing) {
        charSpacing = spacing;
    }

    final void setLineSpacing(short spacing) {
        lineSpacing = spacing;
    }

    final void setSpaceWidth(short width) {
        spaceWidth = width;
    }

    final void setBaseline(short offset) {
        baseline = offset;
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * The height of glyph 0 serves as the font height.
     */
    final int getFontHeight() {
        return GetFrameHeight(0);
    }

    private int glyph(char c) {
        // Characters beyond the map use glyph 0.
        return c < charMap.length ? charMap[c] & 0xFF : 0;
    }

    private int charWidth(char c) {
        // Every character, a space too, adds charSpacing after it.
        return (c == ' ' ? spaceWidth : GetFrameWidth(glyph(c))) + charSpacing;
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'. Returns {line count,
     * end of line 0, width of line 0, end of line 1, ...}; a line ends after its break.
     */
    final short[] wrapText(String text, int width) {
        int length = text.length();
        // Room for the count and two shorts per line. Every line but the last ends after at least
        // one character, so at most length + 1 lines.
        short[] lines = new short[2 * length + 3];
        int count = 0, start = 0, space = -1, w = 0, spaceW = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // The newline belongs to the line it ends and adds nothing to its width.
                lines[++count * 2 - 1] = (short) (i + 1);
                lines[count * 2] = (short) w;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
                spaceW = w;
            }
            w += charWidth(c);
            // Breaks only after a space already seen on this line; a word wider than width stays
            // whole on an overlong line.
            if (c != ' ' && space >= start && w > width) {
                // Break after the last space: the line keeps the words before it.
                lines[++count * 2 - 1] = (short) (space + 1);
                lines[count * 2] = (short) spaceW;
                start = space + 1;
                // The new line keeps what followed the space. If w is 90, spaceW 60 and a space is
                // 6 wide, the new line starts at 24.
                w -= spaceW + charWidth(' ');
                space = -1;
            }
        }
        // The last line is always added, so empty text gives one line of width 0, and a trailing
        // '\n' gives an empty last line.
        lines[++count * 2 - 1] = (short) length;
        lines[count * 2] = (short) w;
        lines[0] = (short) count;
        return lines;
    }

    /** Sets textWidth and lineHeight to the size of text (lines split at '\n'). */
    final void measureText(String text) {
        // With no width limit only '\n' breaks lines.
        short[] lines = wrapText(text, Integer.MAX_VALUE);
        textWidth = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (lines[2 * i + 2] > textWidth) {
                textWidth = lines[2 * i + 2];
            }
        }
        // No spacing after the last line: 3 lines of font height 10 with spacing 2 give 34.
        lineHeight = lines[0] * (getFontHeight() + lineSpacing) - lineSpacing;
    }

    /** Draws count lines (-1: all) of wrapped text from line first, placed by a Graphics anchor. */
    final void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        // A count past the end, or -1, is cut to the lines that remain.
        if (count < 0 || count > lines[0] - first) {
            count = lines[0] - first;
        }
        int step = getFontHeight() + lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (count * step - lineSpacing) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * step - lineSpacing;
        }
        for (int line = first; line < first + count; line++, y += step) {
            int w = lines[2 * line + 2];
            int px = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            for (int i = line == 0 ? 0 : lines[2 * line - 1]; i < lines[2 * line + 1]; i++) {
                char c = text.charAt(i);
                // Spaces and newlines draw nothing but still move the pen.
                if (c != ' ' && c != '\n') {
                    drawFrame(g, glyph(c), px, y + baseline, 0);
                }
                px += charWidth(c);
            }
        }
    }

    final void DrawText(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, wrapText(text, Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }
}
