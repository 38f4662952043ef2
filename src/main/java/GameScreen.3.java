import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

	private static int indexBase;
	private static int trackWidth;
	private static int trackHeight;
	private static int pitStop;
	private static int gridX;
	private static int gridY;
	private static int bandLevel;
	private static int bonusCount;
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
	private static byte[] objectStates;
	static byte[] objectTypes;
	static short[] objectFrames;
	static int[] objectParams;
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
	static int frameCount;
	static int[] lapTimes;
	static boolean[] unlocked;
	static int selection;
	static int difficulty;
	static byte[] saveData;
	static int lapCount;
	private static StringBuffer textBuffer;
	private static short[][] drawOps;
	private static int markerCount;
	private static int[][] markerPositions;
	static int[] layerIds;
	static int targetCount;
	static Sprite[] widgets;
	private static Sprite[] altSprites;
	private static Image titleImage;
	private static Sprite[] fonts;
	private static Sprite altPanel;
	private static Sprite focusSpriteB;
	private static int initStep;
	private static int stateIndex;
	private static int loadTicks;
	static int scoreTotal;
	static int speed;
	static int levelIndex;
	private static int itemLevel;
	private static int[] cellIds;
	private static int[] pixelBuffer2;
	private static Image tileImage;
	private static int maxHeight;
	private static int bandShade;
	private static int fogFar;
	private static Image[][] frameImages;
	static int spanCount;
	static int spanExtent;
	private static int colorLight;
	private static int brakeSpeed;
	private static int foreColor;
	private static int baseColor;
	static byte mapStyle;
	static int laneCount;
	static int[] rankOrder;
	static byte[] rankFlags;
	static short[][] pathNodes;
	static short[][] pathLinks;
	static int stageIndex;
	static short[][][] stageInfo;
	static int[][][] cellKind;
	static int[][] stageItemCounts;
	static int gameMode;
	private static int zoneCount;
	private static int[] zoneIds;
	private static int[][] zonePoints;
	private static byte[] zoneTypes;
	private static int effectCount;
	static int[] effects;
	private static int paletteCount;
	static int[] paletteRgb;
	static int[] racerScores;
	static int[] racerLaps;
	static int[] laneOffsets;
	static int[] laneSpeeds;
	static int[] laneTargets;
	static int[] racerTimes;
	static int[] racerRanks;
	static int[] racerFlags;
	private static int[] laneStates;
	private static int[] racerOrder;
	private static int[] laneTimers;
	private static int[] laneDelays;
	private static short[] racerFrames;
	private static Actor[][] racerSprites;
	private static int[] laneAngles;
	private static int[] racerX;
	private static int[] racerY;
	private static int[] laneX;
	private static int[] laneY;
	private static int[] laneZ;
	private static int countA;
	private static int rotation;
	private static int mBoundHeight;
	private static int mBoundWidth;
	private static int mBoundCosLimit;
	private static int countB;
	private static int labelHeight;
	private static int labelWidth;
	private static int labelPad;
	private static int startMark;
	private static int hudTop;
	private static int carLayerIndex;
	private static int trackScrollX;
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
			loadSprite(5, 2);
			setSpriteFrame(2, 0);
			setSpriteFrame(2, 2);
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
					intBufC = new int[meshCount];
					shortGridA = new short[meshCount][];
					altFrames = new short[meshCount][];
					for (int i = 0; i < meshCount; i++) {
						int a0 = GameBase.readByte() & 0xFF;
						// A byte of 255 means the slot is absent and becomes -1. A mesh gets a
						// shortGridA or altFrames entry only when both of its indices are present;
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
							shortGridA[i] = new short[5];
							shortGridA[i][0] = ((short)a0);
							shortGridA[i][1] = ((short)a1);
							shortGridA[i][2] = ((short) a2);
							shortGridA[i][3] = ((short)a3);
							shortGridA[i][4] = ((short)a4);
						}
						if (b0 >= 0 && b1 >= 0) {
							altFrames[i] = new short[2];
							altFrames[i][0] = ((short)b0);
							altFrames[i][1] = ((short)b1);
						}
						intBufA[i] = GameBase.readShort();
						intBufB[i] = GameBase.readShort();
						// The order of these fields must match the resource layout: two shorts,
						// then a signed byte kept in intBufC, then the tile byte.
						intBufC[i] = (byte)GameBase.readByte();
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
						int iMesh = i;
						// The top bit flags that the shape carries its own box, and the low 7 bits
						// give the outline length, from 0 to 127 shorts.
						int flags = GameBase.readByte() & 0xFF & 255;
						boolean hasBB = (flags & 128) != 0;
						int nPts = flags & 127;
						if (nPts > 0) {
							shapeOutlines[iMesh] = new short[nPts];
							for (int j = 0; j < nPts; j++) {
								shapeOutlines[iMesh][j] = (short)GameBase.readShort();
							}
							if (shapeOutlines[iMesh] != null) {
								// outlineBounds starts at zero, so these min/max folds always
								// include 0 in the result. The outline is read as groups of four,
								// beginning at index 2, each pair normalised so min <= max.
								int offset = iMesh << 2;
								int k = 2;
								while (k < shapeOutlines[iMesh].length) {
									short minX = shapeOutlines[iMesh][k];
									short minY = shapeOutlines[iMesh][k + 1];
									short maxX = shapeOutlines[iMesh][k + 2];
									short maxY = shapeOutlines[iMesh][k + 3];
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
						shapeCommandCounts[iMesh] = (short)(GameBase.readByte() & 0xFF);
						shapeCommands[iMesh] = new short[shapeCommandCounts[iMesh]][];
						int offset = iMesh << 2;
						// Start from an empty box, inverted at the short extremes, so the first
						// extendBounds call sets both corners.
						short[] bb = new short[]{32767, 32767, -32768, -32768};
						boolean flatZ = true;
						int packedColor = 0;
						for (int j = 0; j < shapeCommandCounts[iMesh]; j++) {
							byte cmdType = (byte)GameBase.readByte();
							if (cmdType == 0) {
								shapeCommands[iMesh][j] = new short[4];
								shapeCommands[iMesh][j][0] = ((short) cmdType);
								shapeCommands[iMesh][j][1] = (short)(GameBase.readByte() & 255);
								shapeCommands[iMesh][j][2] = (short)(GameBase.readByte() & 255);
								shapeCommands[iMesh][j][3] = (short)(GameBase.readByte() & 255);
								// The last color command is packed as 0xRRGGBB. Its low byte
								// (blue) later picks which sprite slot a textured triangle flags
								// as pending.
								packedColor = (shapeCommands[iMesh][j][1] << 16) + (shapeCommands[iMesh][j][2] << 8) + shapeCommands[iMesh][j][3];
							} else if (cmdType == 1) {
								shapeCommands[iMesh][j] = new short[6];
								shapeCommands[iMesh][j][0] = ((short)cmdType);
								shapeCommands[iMesh][j][1] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][2] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][3] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][4] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][5] = (short)GameBase.readShort();
								extendBounds(bb, shapeCommands[iMesh][j][1], shapeCommands[iMesh][j][2]);
								extendBounds(bb, shapeCommands[iMesh][j][1] + shapeCommands[iMesh][j][3], shapeCommands[iMesh][j][2] + shapeCommands[iMesh][j][4]);
								flatZ = false;
							} else if (cmdType == 2) {
								shapeCommands[iMesh][j] = new short[11];
								shapeCommands[iMesh][j][0] = ((short)cmdType);
								// The fields are read out of their stored order into fixed slots,
								// so that x, y and z for each vertex sit at indices 2-4, 5-7 and
								// 8-10. Keep this order in step with the resource.
								shapeCommands[iMesh][j][2] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][4] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][3] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][5] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][7] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][6] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][8] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][10] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][9] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][1] = (short)GameBase.readShort();
								if ((shapeCommands[iMesh][j][1] & 0x1000) != 0 || (shapeCommands[iMesh][j][1] & 0x400) != 0) {
									pendingSprites[packedColor & 255] = true;
								}
								// A triangle whose three z values are equal spans no depth. It
								// leaves the shape flat only when that z is zero, and it does not
								// widen the box.
								if (shapeCommands[iMesh][j][4] == shapeCommands[iMesh][j][7] && shapeCommands[iMesh][j][10] == shapeCommands[iMesh][j][4]) {
									if (shapeCommands[iMesh][j][4] != 0) {
										flatZ = false;
									}
								} else {
									flatZ = false;
									extendBounds(bb, shapeCommands[iMesh][j][2], shapeCommands[iMesh][j][3]);
									extendBounds(bb, shapeCommands[iMesh][j][5], shapeCommands[iMesh][j][6]);
									extendBounds(bb, shapeCommands[iMesh][j][8], shapeCommands[iMesh][j][9]);
								}
							} else if (cmdType == 3) {
								shapeCommands[iMesh][j] = new short[8];
								shapeCommands[iMesh][j][0] = ((short)cmdType);
								shapeCommands[iMesh][j][2] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][3] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][4] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][5] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][6] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][7] = (short)GameBase.readShort();
								if (shapeCommands[iMesh][j][4] != 0 || shapeCommands[iMesh][j][7] != 0) {
									flatZ = false;
								}
							} else if (cmdType == 6) {
								shapeCommands[iMesh][j] = new short[11];
								shapeCommands[iMesh][j][0] = ((short)cmdType);
								// The first short's low byte names the sprite this command uses,
								// so that sprite is flagged for loading in step 10.
								shapeCommands[iMesh][j][8] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][10] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][9] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][2] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][4] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][3] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][5] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][7] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][6] = (short)GameBase.readShort();
								shapeCommands[iMesh][j][1] = (short)GameBase.readShort();
								int cn = shapeCommands[iMesh][j][8] & 255;
								pendingSprites[cn] = true;
								flatZ = false;
								extendBounds(bb, shapeCommands[iMesh][j][2], shapeCommands[iMesh][j][3]);
								extendBounds(bb, shapeCommands[iMesh][j][5], shapeCommands[iMesh][j][6]);
							}
						}
						// keep the computed box only when it is complete; otherwise flag the shape as unbounded
						if (!hasBB && !flatZ
							&& bb[0] != 32767
							&& bb[1] != 32767
							&& bb[2] != -32768
							&& bb[3] != -32768) {
							// The four-short box is copied into slot iMesh << 2 of shapeBounds.
							// Shapes that carry their own box, that stay flat, or whose box never
							// grew are flagged in unboundedShapes instead.
							System.arraycopy(bb, 0, shapeBounds, offset, 4);
						} else {
							int idx = iMesh;
							unboundedShapes[idx >> 3] |= (1 << (idx & 7));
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
					effects = new int[effectCount << 2];
					for (int i = 0; i < effectCount; i++) {
						int value = readPackedInt();
						effects[i << 2] = value;
						// this marker value is followed by a single byte instead of a packed value
						if (value == -65281) {
							effects[(i << 2) + 1] = GameBase.readByte() & 0xFF;
						} else {
							effects[(i << 2) + 1] = readPackedInt();
						}
						effects[(i << 2) + 2] = GameBase.readByte() & 0xFF;
						effects[(i << 2) + 3] = GameBase.readByte() & 0xFF;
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
					objectParams = new int[objectCount];
					objectStates = new byte[objectCount];
					for (int i = 0; i < objectCount; i++) {
						objectTypes[i] = (byte)GameBase.readByte();
						objectFrames[i] = (short)GameBase.readShort();
						// The parameter is a signed byte widened to int, so its range is
						// -128..127.
						objectParams[i] = (byte)GameBase.readByte();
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

		case 7: {
			// The track values decoded in step 3 are copied into the working fields before the
			// per-race arrays are allocated. The racer arrays hold 7 entries and the lane arrays
			// 8.
			hudTop = startMark = pitStop;
			maxHeight = gridY;
			bandShade = bandLevel;
			fogFar = trackHeight;
			allocateArrays();
			racerLaps = new int[7];
			laneOffsets = new int[8];
			laneSpeeds = new int[8];
			laneTargets = new int[8];
			racerTimes = new int[7];
			racerScores = new int[7];
			racerRanks = new int[7];
			racerFlags = new int[7];
			laneStates = new int[8];
			racerOrder = new int[7];
			laneTimers = new int[8];
			laneDelays = new int[8];
			racerFrames = new short[7];
			racerSprites = new Actor[7][10];
			laneX = new int[8];
			laneY = new int[8];
			laneZ = new int[8];
			laneAngles = new int[8];
			racerX = new int[7];
			racerY = new int[7];
			textBuffer = new StringBuffer();
			drawOps = new short[25][3];
			carLayerIndex = CarInfo.specs[carIndex][1];
			trackScrollX = 0;
			pixelBuffer2 = new int[1024];
			// Each cell has 298 image slots, which buildRotationImages fills in step 20.
			frameImages = new Image[cellIds.length][298];
			if (gameMode == 5) {
				setupMode();
			}
			stateIndex = 0;
			break;
		}

		case 8: {
			unloadAssets();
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
				final int spriteIndex = stateIndex;
				altSprites[spriteIndex] = createLayer(spriteIndex, false, 0, -1);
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
				final int spriteIndex = i;
				if (altSprites[spriteIndex] != null) {
					altSprites[spriteIndex].flush();
				}

				altSprites[spriteIndex] = null;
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
			int cell = stateIndex;
			if (tileImage != null) {
				// The tile's pixels are copied into the 1024-int buffer (64 x 16), and the image
				// is released before the rotations are built, so both are never held together.
				shiftImagePixels(tileImage, pixelBuffer2, 0, 64, 0, 0, 64, 16);
				tileImage = null;
				GameBase.collectGarbage();
				buildRotationImages(pixelBuffer2, frameImages[cell], 22, 2400, 400, 450, trackWidth, 8);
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
			pixelBuffer2 = null;
			GameBase.collectGarbage();
			GameBase.refreshProgress();
			break;

		case 25:
			markVisibleObjects();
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
			widgets[43].setImage(titleImage);
			widgets[43].flush();
			GameBase.collectGarbage();
			break;
		}

		case 28: {
			GameBase.openResource("/7");
			setLayer(countB, true);
			widgets[countB].setFrame(TrackInfo.params[levelIndex * 7 + 3]);
			setLayer(countA, true);
			widgets[countA].setFrame(0);
			GameBase.refreshProgress();

			final int[] bounds = new int[4];
			widgets[countA].getBounds(bounds, rotation, 0, 0, 0);
			mBoundWidth = bounds[2] - bounds[0];
			mBoundHeight = bounds[3] - bounds[1];
			// Example: a scaled width of 720 gives a limit of 720 / 360 = 2.
			mBoundCosLimit = GameBase.scaleLength(mBoundWidth) / 360;
			widgets[countB].getBounds(bounds, 0, 0, 0, 0);
			labelWidth = bounds[2] - bounds[0];
			labelHeight = bounds[3] - bounds[1];
			labelPad = GameBase.scaleLength(labelWidth);
			break;
		}

		case 29: {
			int[] pixels = (int[])widgets[0].sheet.getPixels(0);

			// every non-transparent pixel becomes the base color at fixed alpha
			for (int i = 0; i < pixels.length; ++i) {
				if ((pixels[i] & ~0xFFFFFF) != 0) {
					pixels[i] = 0xCC000000 | baseColor & 0xFFFFFF;
				}
			}

			widgets[0].setRegion(0, 0, -1, -1);
			widgets[0].sheet.commit();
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

			// Panel 31 is prepared for every mode listed here. Modes 6, 7, 11 and 14 skip it.
			if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 8 || gameMode == 12 || gameMode == 5 || gameMode == 9 || gameMode == 15 || gameMode == 13 || gameMode == 10) {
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
			focusSpriteB = widgets[37];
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
			if (stageInfo[levelIndex][stageIndex][0] == 3) {
				cacheSpriteDefault(94, 35, 1);
			} else if (stageInfo[levelIndex][stageIndex][0] == 13) {
				cacheSpriteDefault(95, 36, 1);
			} else if (stageInfo[levelIndex][stageIndex][0] == 7) {
				cacheSpriteDefault(95, 33, 1);
			} else if (stageInfo[levelIndex][stageIndex][0] == 2) {
				cacheSpriteDefault(95, 33, 1);
			} else if (stageInfo[levelIndex][stageIndex][0] == 15) {
				cacheSpriteDefault(95, 34, 1);
			} else if (stageInfo[levelIndex][stageIndex][0] == 0) {
				cacheSpriteDefault(95, 28, 27);
				cacheSpriteDefault(96, 28, 28);
			}

			cacheSpriteDefault(99, 43, 0);
			cacheSpriteDefault(100, 43, 1);
			break;
		}

		case 35:
			widgets[carLayerIndex].setFrame(0);
			break;

		case 36:
			updatePanels();
			break;

		case 37:
			stateIndex = 0;
			break;

		case 38:
			// Each object takes its layer, animation range and depth from shortGridA[type]. That
			// entry is null when the mesh had a missing index, and this step reads it without a
			// check.
			objects = new Sprite[objectCount];
			for (int i = 0; i < objectCount; ++i) {
				byte type = objectTypes[i];
				short frame = objectFrames[i];
				short layer = shortGridA[type][0];
				short animStart = shortGridA[type][1];
				short animEnd = shortGridA[type][4];
				short depth = shortGridA[type][2];
				objects[i] = new Sprite(widgets[layer].sheet, frame, 0);
				objects[i].setAnimation(animStart, animEnd);
				objects[i].depth = depth;
			}
			if (altFrames != null) {
				layers = new Sprite[objectCount];
			}
			break;

		case 39: {
			SoundBank.loadSound("/6", TrackInfo.soundIds[levelIndex]);
			SoundBank.loadSound("/6", 5);
			SoundBank.loadSound("/6", 11);
			SoundBank.loadSound("/6", 10);
			SoundBank.loadSound("/6", 2);
			// The -1 entries are placeholders passed as they stand. Their count keeps the order of
			// the later loads unchanged.
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", 3);
			SoundBank.loadSound("/6", 0);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			SoundBank.loadSound("/6", -1);
			for (int item = 0; item < stageItemCounts[levelIndex][stageIndex]; ++item) {
				// cellKind holds pairs per item, and the even index gives the item's kind.
				switch (cellKind[levelIndex][stageIndex][item << 1]) {
				case 1:
					SoundBank.loadSound("/6", -1);
					break;
				case 2:
					SoundBank.loadSound("/6", -1);
					break;
				case 9:
					SoundBank.loadSound("/6", -1);
					break;
				default:
					break;
				}
			}
			if (gameMode == 8 || gameMode == 12) {
				SoundBank.loadSound("/6", -1);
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

}
