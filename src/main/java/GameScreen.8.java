import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	static byte[] tileBytes;
	static Sprite[] layers;
	static short[] charWidths;
	static short[] cellData;
	private static int currentSlot = -1;
	static boolean paused = false;
	private static short[] scrollTable;
	static int screenId;
	private static int menuState;
	private static int menuIndex;
	private static int lastState;
	private static byte actionState;
	static boolean needsInit;
	private static boolean busy;
	private static boolean dirty;
	static int[] barColors;
	private static boolean canConfirm;
	private static boolean confirmFlag;
	static int counterIndex;
	static int fixedShift;
	private static int visibleCount;
	static boolean active2;
	static Sprite[] widgets;
	static int[] pixelBuffer;
	static short[][] frameSizes;
	private static int[][] spritePixels;
	private static short[][][] chunkTiles;
	private static Sprite[] fonts;
	private static byte[][] fontGlyphs;
	private static short[][] fontMetrics;
	private static int initStep;
	static int currentLevel;
	static int levelIndex;
	static int defaultScroll;
	static int spanCount;
	static byte mapStyle;
	static int laneCount;
	static int mapWidth;
	static int stageIndex;
	static short[][][] behaviorData;
	static int gameMode;
	private static int[] sourceBuffer;
	private static int messageY;
	private static int menuState2;
	private static TouchController commandBar;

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
		// Trig values carry trigBits fraction bits; shifting down to 8 bits (rounding up by adding
		// round first) lets the steps below use a 16.16 source position after the extra << 8.
		int shift = GameConfig.trigBits - 8, round = (1 << shift) - 1;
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

	private static void logMessage(String text, int code) {
		Effect.logMessage(text, code);
	}

	private static void refreshVolume() {
		Effect.setVolume(active2 ? 100 : 0);
	}

	/**
	 * Does nothing unless active2 is set. For cmd 0 the same slot already playing is not
	 * restarted; any other slot stops the current track first.
	 */
	private static void sendCommand(int cmd, int slot, int p1, int p2, int p3) {
		if (!active2) return;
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
			Thread.sleep((long)30);
		} catch (java.lang.Exception e) {
		}
		Effect.play(cmd, slot, p1, p2, p3);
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
		return (scrollTable == null ? defaultScroll : (int) scrollTable[i]);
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
		if (GameBase.suspended) return;
		System.currentTimeMillis();
		busy = dirty;
		dirty = false;
		if (active2) Effect.update();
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
		fixedShift = 0;
		visibleCount = 0;
		initStep = 0;
		canConfirm = true;
		// Entering state 15 clears the bar colour at counterIndex.
		if (newState == 15) {
			barColors[counterIndex] = 0;
		}
		commandBar.reset();
		// Keys are cleared so a press that caused this change is not read again by the new state.
		GameBase.clearKeys();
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
			cacheSpriteDefault(LevelTables.spriteGroups[slotIndex][0] + k, layer, sprite.getFrameImage(frame, k));
			chunkTiles[slotIndex][k][0] = (short) sprite.sheet.frameDuration(frame, k);
			chunkTiles[slotIndex][k][1] = (short) sprite.sheet.offsetX(sprite.sheet.frameStart[frame] + k);
			chunkTiles[slotIndex][k][2] = (short) sprite.sheet.offsetY(sprite.sheet.frameStart[frame] + k);
			chunkTiles[slotIndex][k][3] = (short) sprite.sheet.frameFlags[sprite.sheet.frameStart[frame] + k];
		}
	}

	/**
	 * Draw the chunk of {@code group} that is current at time {@code pick} of {@code total}.
	 * With {@code mode}, {@code ox} and {@code oy} all -1 the chunk is drawn directly;
	 * otherwise it is rotated by {@code mode} around (ox, oy) first.
	 * @return true if the picked index had to be clamped.
	 */
	static boolean drawWeightedSprite(int group, int scale, int x, int y, int flags, int pick, int total, int mode, int ox, int oy) {
		boolean overflowed = false;
		int i8 = 0;
		// Sum of chunk durations; pick/total is scaled onto it, e.g. durations 2,3,5 and pick 1 of
		// 2 gives 5, which lands in chunk 2.
		for (int i9 = 0; i9 < LevelTables.spriteGroups[group][1]; ++i9) i8 += chunkTiles[group][i9][0];
		int idx = 0;
		// total must not be zero. When pick reaches total no chunk is found and idx stays 0.
		int i10 = pick * i8 / total;
		for (int i11 = 0; i11 < LevelTables.spriteGroups[group][1]; ++i11) {
			i10 -= chunkTiles[group][i11][0];
			if (i10 < 0) {
				idx = i11;
				break;
			}
		}
		// Compares a chunk index with the duration total rather than the chunk count, so it clamps
		// only when durations are small.
		if (idx > i8 - 1) {
			idx = i8 - 1;
			overflowed = true;
		}
		int qx = GameBase.fromFixed(chunkTiles[group][idx][1] * scale);
		int qy = GameBase.fromFixed(chunkTiles[group][idx][2] * scale);
		if (mode == -1 && ox == -1 && oy == -1) {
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
			rotateSprite(spritePixels[spriteIdx], frameSizes[spriteIdx][0] & 0xFFFF, frameSizes[spriteIdx][1] & 0xFFFF, ox - qx, oy - qy, mode, rot);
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
		fonts[fontIdx].drawString(GameBase.graphics, text, x, y + 1, color);
	}

	/** Draw text wrapped to {@code maxWidth}. */
	static final void drawTextScaled(String text, int fontIdx, int x, int y, int maxWidth, int scaleX, int scaleY, boolean wrap) {
		short[] ss = fonts[fontIdx].sheet.wrapLines(text, maxWidth);
		fonts[fontIdx].sheet.drawLines(GameBase.graphics, text, ss, x, y, 0, scaleX, scaleY);
	}

	/** Width of {@code text} in the given font. */
	static final int textWidth(String text, int fontIdx) {
		// measure leaves its result in TextMeasurer; read it right after, before anything else
		// measures.
		fonts[fontIdx].sheet.measure(text);
		return TextMeasurer.lastWidth();
	}

	/** Height of {@code text} in the given font. */
	static final int textHeight(String text, int fontIdx) {
		fonts[fontIdx].sheet.measure(text);
		return TextMeasurer.lastHeight();
	}

	/** Read the data of car {@code carIndex} into {@code node}. */
	static final void loadCarData(int carIndex, Node node) {
		try {
			GameBase.seekRecord(carIndex);
			int b0 = GameBase.readWord();
			node.topSpeed = GameBase.toFixed(b0);
			GameBase.readWord(); // value not used
			node.handling = GameBase.scaleByte(GameBase.readByte() & 0xFF);
			int b2 = GameBase.readWord();
			// Fixed-point values stored as thousandths in the record, so the fixed value is
			// divided by 1000.
			node.lowGearFactor = GameBase.toFixed(b2) / 1000;
			int b3 = GameBase.readWord();
			node.highGearFactor = GameBase.toFixed(b3) / 1000;
			int b4 = readSignedShort();
			node.highGearSpeed = convertSpeed(b4);
			int b5 = readSignedShort();
			node.highGearShift = b5;
			int b6 = readSignedShort();
			// Force fields are scaled by the stage behaviour percentage, e.g. 120 with 150 gives
			// 180.
			node.highGearForce = (b6 * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b7 = readSignedShort();
			node.lowGearShift = b7;
			int b8 = readSignedShort();
			node.lowGearForce = (b8 * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b9 = readSignedShort();
			node.maxForce = GameBase.toFixed(b9) / 1000;
			int b10 = readSignedShort();
			node.holdForce = (b10 * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b11 = readSignedShort();
			node.reverseSpeed = convertSpeed(b11);
			int b12 = readSignedShort();
			node.reverseForce = GameBase.toFixed(b12) / 1000;
			int b13 = readSignedShort();
			node.brakeForce = (b13 * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b14 = readSignedShort();
			node.bodyLength = ((GameBase.toFixed(b14) / 1000) * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			node.antiSpin = readSignedShort();
			int b16 = readSignedShort();
			node.steerForce = (b16 * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b17 = readSignedShort();
			node.bounceFactor = ((GameBase.toFixed(b17) / 1000) * (int)behaviorData[levelIndex][stageIndex][1]) / 100;
			int b18 = readSignedShort();
			node.wear = b18;
			int b19 = readSignedShort();
			node.roughSpeed = convertSpeed(b19);
			int b20 = readSignedShort();
			node.cruiseSpeed = convertSpeed(b20);
			int b21 = GameBase.readWord();
			node.chaseSpeed = convertSpeed(b21);
			int b22 = GameBase.readWord();
			node.warningSpeed = convertSpeed(b22);
			int b23 = GameBase.readWord();
			node.tractionSpeed = convertSpeed(b23);
			GameBase.readWord(); // value not used
			// Counts are unsigned bytes; index 0 is a zero entry so gear n reads entry n.
			int n = (GameBase.readByte() & 0xFF);
			node.gearSpeeds = new int[n + 1];
			node.gearSpeeds[0] = 0;
			for (int i = 0; i < n; i++) {
				int g = GameBase.readWord();
				node.gearSpeeds[i + 1] = convertSpeed(g);
			}
			int m = (GameBase.readByte() & 0xFF);
			node.gearRatios = new int[m + 1];
			node.gearRatios[0] = 0;
			for (int i = 0; i < m; i++) {
				int g = GameBase.readWord();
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
	private static void loadSprite(int resId, int slot) {
		// Loaded once per slot; later calls keep the existing font.
		if (fonts[slot] != null) return;
		fonts[slot] = new Sprite();
		fonts[slot].load(GameBase.openResource(resId), 0);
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
	private static void buildRotationImages(int[] src, Image[] images, int w, int h, int offsetX, int offsetY, int divisor, int count) {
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
		for (int mi = 255 << 16; mi > 0; mi >>= 8) result |= ((first & mi) * mix + (second & mi) * (i1 - mix) >> 8) & mi;
		return result;
	}

	/** Load a sprite by id; when {@code cleared}, reset the palette of every image. */
	private static Sprite createLayer(int resId, boolean cleared, int extra1, int extra2) {
		Sprite sprite = new Sprite();
		sprite.load(GameBase.openResource(resId), 0);
		if (cleared) {
			for (int k = 0; k < sprite.sheet.imageCount; ++k) sprite.applyPalette(k, 0, -1, -1);
			sprite.sheet.commit();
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

	private static void setSpriteFrame(int slot, int frame) {
		fonts[slot].selectImage(frame);
		fonts[slot].applyPalette(frame, 0, -1, -1);
	}

}
