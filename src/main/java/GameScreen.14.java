import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

	public static boolean isActive = false;

	private static short[][] shortGridA;
	static short[][] altFrames;
	static byte[] tileBytes;
	private static Sprite[] objects;
	static Sprite[] layers;
	private static int objectCount;
	private static byte[] byteBufB;
	static byte[] byteBufC;
	static short[] charWidths;
	static short[] cellData;
	static byte[] byteBufD;
	private static int comboValue;
	private static int pendingIndex;
	private static String comboText;
	private static int comboCount;
	private static int pendingB;
	private static String comboLabel;
	static boolean paused = false;
	private static boolean exitFlag = false;
	static boolean isActive2 = false;
	static int screenId;
	static int elapsedTicks;
	private static int minValue;
	private static int missCounter;
	private static int comboCounter;
	static boolean available;
	private static boolean inMenuMode;
	private static StringBuffer textBuffer;
	private static int lastIndex;
	private static int lastX;
	static boolean active;
	static boolean active2;
	static int layerCount;
	static int dirtyFlags;
	static Sprite[] widgets;
	private static Sprite[] altSprites;
	static int[] pixelBuffer;
	static short[][] bitmapTables;
	private static int[][] spritePixels;
	private static byte[][] chunkData;
	private static int[][][] chunkLinks;
	private static int[][][] chunkMeta;
	private static byte[] spriteSource;
	private static byte[] spriteFlags;
	private static int shakeTimer;
	private static boolean dirty2;
	static int currentLevel;
	static int cameraOffset;
	static int trackOffset;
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
	static int mapWidth;
	static int mapHeight;
	static short[][] shortGridG;
	static int stageIndex;
	static short[][][] behaviorData;
	static int[][][] cellKind;
	private static int[][][] bonusZones;
	private static int[][] bonusCounts;
	private static int[][][] cellSlots;
	private static int[][] checkpointCounts;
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
	private static int[] history;
	static int arrowTop;
	static int bufferIndexA;
	static int actionIndex;
	static int sceneTick;
	private static int arrowTarget;
	private static int carRotation;
	private static int recoverTimer;
	private static int hudTop;
	private static int bgColor;
	static Node[] racers;
	static Node player;
	private static Effect dialog;
	private static int cursorX;
	private static int cursorY;
	private static int cameraPacked;
	private static int cameraTileY;
	private static int[][] markerPoints;
	static int frameCount;
	private static int[] durations;
	static int screenWidth;
	static int screenHeight;
	static int horizon;
	private static int backdrop;
	static int respawnCount;
	static int soundCount;
	private static int nitroTimer;
	public static int pauseCount;
	private static int clockValue;
	private static boolean finishing;
	private static int bonusCounter;
	private static int dropTimer;
	private static int dropCount;
	private static boolean hintShown;
	private static int hitIndex;
	private static int hitX;
	private static int hitY;
	private static boolean hitFlag;
	private static boolean isFiring;
	private static Effect hint;
	public static boolean isRunning;
	private static boolean lastWaiting;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static boolean brakeHeld;
	private static boolean lockJump;
	private static boolean autoScroll;
	private static boolean facingRight;
	private static int counterA;
	private static int counterB;
	private static int baseLevel;
	static int cumulativeDistance;
	static int musicPriority;
	private static boolean bonusReady;

	/**
	 * The time is fixed point; the first two fields are whole minutes and seconds, each shown as
	 * two digits, and hundredths come from the fraction. Example: 125.5 s gives "02:05:50".
	 * Minutes above 99 lose digits.
	 */
	private static String formatTime(int time) {
		textBuffer.delete(0, textBuffer.length());
		int seconds = (time >> MainCanvas.fontSize) / 60;
		int minutes = (time >> MainCanvas.fontSize) % 60;
		int hundredths = (time * 100 >> MainCanvas.fontSize) % 100;

		textBuffer.append(seconds / 10);
		textBuffer.append(seconds % 10);
		textBuffer.append(":");
		textBuffer.append(minutes / 10);
		textBuffer.append(minutes % 10);
		textBuffer.append(":");
		textBuffer.append(hundredths / 10);
		textBuffer.append(hundredths % 10);

		return textBuffer.toString();
	}

	private static void resetRaceState() {
		finishing = false;
		bonusCounter = 0;
		dropCount = 0;
		dropTimer = 0;
		hintShown = false;

		// Modes 20 and 19 skip the full race reset and go straight to state 61.
		if (gameMode == 20) {
			releaseBitmaps();
			lastWaiting = active2;
			setState(61);
			return;
		}

		if (gameMode == 19) {
			prepareStage();
			lastWaiting = active2;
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
		comboCounter = 0;
		exitFlag = false;
		available = false;
		inMenuMode = false;
		currentLevel = 200;
		active = false;

		if (screenId != 61) {
			shakeTimer2 = 5;
		}

		arrowLeft = 0;
		Node.resetAll();
		pauseCount = 0;
		brakeHeld = false;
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
		cursorY = 0;
		GameBase.fixedDiv(GameBase.toFixed(75), Config.timeScale);
		baseHeight = 0;
		leftLimit = 0;
		cameraScroll = player.position;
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
		recoverTimer = 0;
		carRotation = 0;
		initRandomSlots();
		Node.resetPositions();
		shakeTimer = 0;
		dirty2 = false;
		dirtyFlags = 0;
		Node.clearEffects();
		nitroTimer = 0;
		scrollTo(0, 0);
		frameCount = 0;
		Node.finishedCount = 0;
		loadTable(GameBase.loadResource(40), 0);
		loadTable(GameBase.loadResource(41), 0);
		bgColor = hudTop;
		lastIndex = -1;
		lastX = 0;

		int area = mapWidth * mapHeight;

		// Reuses the map-sized buffer when the map area is unchanged; otherwise it reallocates.
		if (byteBufD != null && area == byteBufD.length) {
			for (int i = 0; i < area; i++) {
				byteBufD[i] = 0;
			}
		} else {
			byteBufD = new byte[area];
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
			byte kind = byteBufC[i];
			short width = charWidths[i];
			short spriteNo = shortGridA[kind][0];
			short animA = shortGridA[kind][1];
			short animB = shortGridA[kind][4];
			short yOffset = shortGridA[kind][2];
			objects[i] = new Sprite(widgets[spriteNo].data, width, 0);
			objects[i].setAnimation(animA, animB);
			objects[i].yOffset = yOffset;
		}

		if (altFrames != null) {
			layers = new Sprite[objectCount];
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
		facingRight = true;
		counterA = 0;
		counterB = 0;
		baseLevel = 0;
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
		fallSpeedA = 0;
		cursor = 0;
		clockValue = 0;
		hitIndex = 0;
		hitX = 0;
		hitY = 0;
		hitFlag = false;
		isFiring = false;
		hint = null;

		if (gameMode == 5) {
			loadStageExtras();
			resetBuffers();
		}

		setState(87);
		pendingIndex = 0;
		comboValue = 0;
		comboText = null;
		pendingB = 0;
		comboCount = 0;
		comboLabel = null;
	}

	private static void cacheSprite(int i1, int i2, int i3) {
		buildSpriteCache(i1, i2, i3, null, false);
	}

	/**
	 * Pre-renders one frame of a sprite into a cached bitmap for slot spriteId, so blitSprite can
	 * scale it without redrawing module by module. The result is stored in one of two forms, and
	 * bitmapTables[spriteId] always gets width, height and the top-left offset {w, h, minX, minY}.
	 */
	private static void buildSpriteCache(int spriteId, int scale, int frame, int[] outColors, boolean useAlt) {
		// Slots from 253 on keep only the sprite and frame; they are drawn directly.
		if (spriteId >= 253) {
			spritePixels[spriteId] = new int[2];
			spritePixels[spriteId][0] = scale;
			spritePixels[spriteId][1] = frame;
			return;
		}

		Sprite sprite;

		if (useAlt) {
			sprite = altSprites[scale];
		} else {
			sprite = widgets[scale];
		}

		// Becomes 1 as soon as any module comes from indexed pixels; the whole frame is then
		// stored as palette indices in chunkData instead of ARGB in spritePixels.
		int alphaMode = 0;
		int[] tmp = new int[4];

		// The frame's bounding box; every module is placed relative to (minX, minY) so the cache
		// starts at 0,0. Example: bounds (-8,-20)-(8,0) give a 16x20 buffer.
		sprite.getBounds(tmp, frame, 0, 0, 0);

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
			int colorIdx = sprite.data.moduleIndex[partIndex] & 0xFF;
			int px = sprite.data.moduleX[partIndex] - minX;
			int py = sprite.data.moduleY[partIndex] - minY;
			byte flags = sprite.data.moduleFlags[partIndex];
			short pw = sprite.data.moduleWidth[colorIdx];
			short ph = sprite.data.moduleHeight[colorIdx];
			int flipX = (flags & 1) != 0 ? 1 : 0;
			int flipY = (flags & 2) != 0 ? 1 : 0;

			if (sprite.data.indexedPixels != null) {
				sprite.decodeModule(colorIdx);
				alphaMode = 1;
			} else if (sprite.data.moduleImages != null && sprite.data.moduleImages[sprite.getPaletteIndex()] != null && sprite.data.moduleImages[sprite.getPaletteIndex()][colorIdx] != null) {
				shiftImagePixels(sprite.data.moduleImages[sprite.getPaletteIndex()][colorIdx], pixelBuffer, 0, pw, 0, 0, pw, ph);
				alphaMode = 0;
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

						if (alphaMode != 0) {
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
						if (alphaMode != 0) {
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

		if (alphaMode != 0) {
			// Only the low byte of each pixel survives, so indexed mode relies on palette indices
			// fitting 0..255.
			chunkData[spriteId] = new byte[pixels.length];

			for (int i = 0; i < pixels.length; i++) {
				chunkData[spriteId][i] = (byte) pixels[i];
			}

			// Records which source sprite this slot came from and, in one bit per slot, whether it
			// is from altSprites; blitSprite reads both to pick the palette table.
			for (int i = 0; i < sprite.data.paletteCount; i++) {
				boolean alt = useAlt;
				int idx = i;
				int sid = scale;
				int slot = spriteId;
				Sprite sp;

				if (alt) {
					sp = altSprites[sid];
				} else {
					sp = widgets[sid];
				}

				spriteSource[slot] = (byte) sid;

				if (alt) {
					spriteFlags[slot >> 3] |= (1 << (slot & 7));
				} else {
					spriteFlags[slot >> 3] &= ~(1 << (slot & 7));
				}

				// Palette tables are shared per source sprite and allocated once; later cache
				// builds for the same sprite reuse them.
				if ((!alt && chunkLinks[sid] == null) || (alt && chunkMeta[sid] == null)) {
					if (alt) {
						chunkMeta[sid] = new int[sp.data.paletteCount][];
					} else {
						chunkLinks[sid] = new int[sp.data.paletteCount][];
					}
				}

				// Each palette is copied only the first time, so later changes to the sprite's
				// palettes do not reach cached slots.
				if ((!alt && chunkLinks[sid][idx] == null) || (alt && chunkMeta[sid][idx] == null)) {
					if (alt) {
						chunkMeta[sid][idx] = new int[sp.data.palettes[idx].length];
						System.arraycopy(sp.data.palettes[idx], 0, chunkMeta[sid][idx], 0, sp.data.palettes[idx].length);
					} else {
						chunkLinks[sid][idx] = new int[sp.data.palettes[idx].length];
						System.arraycopy(sp.data.palettes[idx], 0, chunkLinks[sid][idx], 0, sp.data.palettes[idx].length);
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
	private static void drawSprite(int spriteId, int x, int y, int scale, int frame, int flags, int drawFlags) {
		if (spriteId >= 253) {
			widgets[spritePixels[spriteId][0]].draw(GameBase.graphics, y, scale, x, frame, flags, drawFlags);
			return;
		}

		blitSprite(spriteId, x, frame, flags, drawFlags, 0, false);
	}

	static void drawSpriteAt(int spriteId, int x, int y, int scale, int flags) {
		blitSprite(spriteId, x, y, scale, flags, 0, false);
	}

	static void drawSpriteId(int spriteId, int x, int y, int scale, int flags, int frame) {
		blitSprite(92, x, y, scale, 0, frame, false);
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

		// Bit 1 of flags mirrors horizontally: the source is then written right to left into the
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
			if (y > screenHeight) {
				clipBottom = y - screenHeight;
			}

			if (y < 0) {
				clipTop = -(y - drawH);
				y = drawH;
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

		int sx = startX;
		int sy = startY;
		// Fixed-point source step per screen pixel; clipped columns and rows are skipped by
		// pre-advancing the accumulators.
		int ratioX = GameBase.toFixed(w) / drawW;
		int accX = clipLeft * ratioX;
		int ratioY = GameBase.toFixed(h) / drawH;
		int accY = clipTop * ratioY;
		int dst = sx + sy * (drawW - clipLeft - clipRight);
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
		if (dstX < 0 || dstY < 0 || dstX + drawW - clipLeft - clipRight > MainCanvas.screenWidth || dstY + drawH - clipTop - clipBottom - hidden > MainCanvas.screenHeight) {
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

			for (int col = 0; col < w; col++) {
				buf[base + total + col] = buf[base + col];
				buf[base + col] = 0;
			}
		}
	}

	/**
	 * Keeps the graphics translation equal to (-cameraOffsetX, -cameraOffsetY) by applying only
	 * the difference, so callers set absolute offsets.
	 */
	private static void scrollTo(int newX, int newY) {
		GameBase.translate(newX - cameraOffsetX, newY - cameraOffsetY);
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
			markerPoints[i][0] = GameBase.randomRange(0, GameBase.viewWidth);
			markerPoints[i][1] = GameBase.randomRange(0, 50);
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

		GameBase.check((data = GameBase.loadData(id)) != null, "Data_loadImage::unable to load image data");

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
		int clampInput = t;
		return lo + GameBase.fixedMul(Math.min(Math.max(t, 0), one), hi - lo);
	}

	private static int readArgb() {
		// Reads three bytes as R, G, B and returns an opaque ARGB color.
		return (0xFF000000 | (GameBase.readByte() & 255) << 16 | (GameBase.readByte() & 255 & 255) << 8 | GameBase.readByte() & 255 & 255);
	}
}
