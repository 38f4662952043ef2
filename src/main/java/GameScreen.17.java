import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	private static final int STR_START = 8;
	private static final int STR_BACK = 7;

	static byte[] dataBytes;
	static Sprite[] spriteBank;
	static byte[] extraBytes;
	private static boolean ctDirty = false;
	private static int currentSlot = -1;
	static int currentTurn;
	private static int categoryIndex = 0;
	private static int trackIndex;
	private static int difficulty;
	private static int dialogId;
	private static int portraitIndex;
	static int screenId;
	static boolean needsInit;
	private static boolean busy;
	private static Image panelImage;
	private static Image[] buttonImages;
	static int[] barColors;
	static int counterIndex;
	private static int[] bestTimes2;
	private static StringBuffer optionBuffer;
	static boolean active2;
	static Sprite[] widgets;
	private static Sprite[] fonts;
	static int stateValue;
	static int selectionValue;
	static int levelIndex;
	private static int itemLevel;
	static int subState;
	static int stageIndex;
	static short[][][] behaviorData;
	static int auxValue;
	static int gameMode;
	static int timerValue;
	static int counterValue;
	static int modeValue;
	static int[] intTable;
	static byte[] byteTable;
	static int[] offsetTable;
	static int[] xTable;
	static int[] yTable;
	static int[] sizeTable;
	private static int bonusFlag;
	static int pageValue;
	static Entity[] entities;
	static Entity activeEntity;
	static int screenWidth;
	static int screenHeight;
	private static int playerLevel;
	static int rowStep;
	private static boolean actionPending;
	private static int rowCount;
	private static int activeRow;
	private static int insertIndex;
	private static boolean rankingDone;
	private static boolean hasBonus;
	private static byte[][][] ranks;
	private static byte[][][] scores;
	private static byte[][][] types;
	private static boolean changedChoice;
	private static TouchController touchInput;


	private static void paintMenu() {
				if (needsInit) {
					barColors[counterIndex] = 0;
					categoryIndex = rowStep;
					// Flattens (difficulty, row) into one index, assuming five rows per
					// difficulty. Example: difficulty 2 and row 3 give 13. bestTimes2 is read with
					// this index.
					categoryIndex += difficulty * 5;

					if (ctDirty) {
						ctDirty = false;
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
		
				// The static info panel is drawn into the off-screen buffer only when busy or
				// after the selection changed. On other frames the buffered image is reused.
				if (busy || changedChoice) {
					switchToBuffer();
					setClip(0, 0, screenWidth, screenHeight);
					widgets[50].drawFrame(active3, 4, 0, 0);
				widgets[49].drawFrame(active3, 51, 0, 0);
					widgets[49].layout.getRect(51, 0, buffer, 0);
				fonts[2].setPalette(3);
					drawText(getString(171), 2, buffer[0], buffer[1], Graphics.TOP | Graphics.LEFT);
					final int status = Table.courseTable[difficulty][rowStep][4];
					final int gallType = Table.courseTable[difficulty][rowStep][0];
					// A non-negative status selects a behaviorData entry, whose column 0 gives the
					// type. A negative status encodes the type directly as -status - 1, so -1
					// means 0 and -21 means 20.
					final int type = status >= 0 ? behaviorData[gallType][status][0] : -status - 1;

					if (gallType >= 0) {
					widgets[23].layout.getRect(13, 0, buffer, 0);
						active3.drawImage(buttonImages[gallType], 120 + buffer[0], 46 + buffer[1], 0);
					widgets[23].layout.getRect(13, 1, buffer, 0);
					fonts[2].setPalette(3);
						drawText(getString(gallType + 257), 2, 120 + buffer[0], 46 + buffer[1], Graphics.TOP | Graphics.HCENTER);
						widgets[49].drawFrame(active3, gallType + 44, 120 + buffer[0] + buffer[2], 46 + buffer[1] + buffer[3]);
					}
				widgets[23].drawFrame(active3, 13, 120, 46);
					int col = status;
					int trk = gallType;
					int wdg = type;
					int[] oft = new int[4];
					StringBuffer buffer1 = new StringBuffer();
					String arr[][] = new String[4][2];

					// The rows in arr are filled top-down. The first row left null marks where the
					// best-result row goes in the drawing loop.
					if (wdg == 20) {
						buffer1.append(getString(179));
						buffer1.append(getString(202));
						arr[0][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
					buffer1.append(getString(181 + Config.requiredPlace[difficulty]));
						arr[0][1] = buffer1.toString();
						buffer1.delete(0, buffer1.length());

						buffer1.append("\\");
						buffer1.append(1);
						buffer1.append(getString(354));
						arr[1][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
					} else if (wdg == 19) {
						buffer1.append(getString(179));
						buffer1.append(getString(202));
						arr[0][0] = buffer1.toString();
					buffer1.delete(0, buffer1.length());
					buffer1.append(getString(181 + behaviorData[trk][col][6]));
						arr[0][1] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
						buffer1.append("\\");
						buffer1.append(1);
						buffer1.append(getString(354));
						arr[1][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
					} else if (wdg == 1) {
						buffer1.append(getString(179));
						buffer1.append(getString(202));
						arr[0][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
						buffer1.append(getString(181 + behaviorData[trk][col][6]));
						arr[0][1] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
						buffer1.append("\\");
						buffer1.append(1);
						buffer1.append(getString(354));
						arr[1][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
					} else {
						buffer1.append(getString(178));
						buffer1.append(getString(202));
						arr[0][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());

						buffer1.append(behaviorData[trk][col][7] * behaviorData[trk][col][10]);
						buffer1.append(" ");
						buffer1.append(getString(203));
						arr[0][1] = buffer1.toString();
						buffer1.delete(0, buffer1.length());

						buffer1.append(getString(179));
						buffer1.append(getString(202));
						arr[1][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
						buffer1.append(getString(181 + behaviorData[trk][col][6]));
						arr[1][1] = buffer1.toString();
						buffer1.delete(0, buffer1.length());

						buffer1.append("\\");
						buffer1.append(1);
						buffer1.append(getString(354));
						arr[2][0] = buffer1.toString();
						buffer1.delete(0, buffer1.length());
					}

					buffer1.delete(0, buffer1.length());

					int line = 0;
					for (int h = 0; h < arr.length; h++) {
						if (arr[h][0] != null) {
							widgets[23].layout.getRect(13, 4 + line++, oft, 0);
							fonts[1].setPalette(0);
							drawText(arr[h][0], 1, oft[0] + 120 - 125, oft[1] + 46 + 125, Graphics.TOP | Graphics.LEFT);

							if (arr[h][1] != null) {
								fonts[1].setPalette(2);
								drawText(arr[h][1], 1, oft[0] + 120 + oft[2] - 125, oft[1] + 46 + 125, Graphics.TOP | Graphics.RIGHT);
							}
						} else if (h > 0 && arr[h - 1][0] != null) {
							// the row right after the last filled one shows the best result
							widgets[23].layout.getRect(13, 4 + line++, oft, 0);
							final int bestLap = bestTimes2[categoryIndex];

							switch (wdg) {
								case 0:
								case 2:
								case 13:
								case 15:
									fonts[1].setPalette(0);
									drawText(getString(191), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);

									String str = null;
									// The best-lap values 1 to 3 map to strings 197 to 199. Any
									// other value falls back by type: 199 for type 0 and 198 for
									// the others.
									switch (bestLap) {
										case 1:
											str = getString(197);
											break;
										case 2:
											str = getString(198);
											break;
										case 3:
											str = getString(199);
											break;
										default:
											if (wdg == 0)
												str = getString(199);
											else
												str = getString(198);
									}

									drawText(str, 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 1:
									fonts[1].setPalette(0);
									drawText(getString(201), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + " " + getString(203), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 3:
								case 5:
									fonts[1].setPalette(0);
									drawText(getString(168), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(formatValue(bestLap), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 4:
								case 9:
								case 14:
									fonts[1].setPalette(0);
									drawText(getString(190), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 7:
									fonts[1].setPalette(0);
									drawText(getString(195), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + "%", 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 8:
								case 12:
									fonts[1].setPalette(0);
									drawText(getString(196), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;

								case 10:
									if (optionBuffer.length() > 0) optionBuffer.delete(0, optionBuffer.length());
									optionBuffer.append(bestLap);
									optionBuffer.append(" ");
									optionBuffer.append(getString(204));
									fonts[1].setPalette(0);
									drawText(getString(192), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(optionBuffer.toString(), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 19:
									fonts[1].setPalette(0);
									drawText(getString(190), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(String.valueOf(bestLap), 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								case 20:
									fonts[1].setPalette(0);
									drawText(getString(190), 1, -5 + oft[0], 171 + oft[1], Graphics.TOP);
									fonts[1].setPalette(2);
									drawText(bestLap + "" , 1, -5 + oft[0] + oft[2], 171 + oft[1], Graphics.TOP | Graphics.RIGHT);
									break;
								default:
									break;
							}
						}
					}

				restoreGraphics();
				changedChoice = false;
				}

		drawBackground2();

				widgets[23].layout.getRect(13, 2, buffer, 0);
				fonts[0].setPalette(1);
				final int y = 46 + buffer[1] + 5;
				int x = 120 + buffer[0] + 40;
		drawString(getString(Table.courseTable[difficulty][rowStep][2]), 0, x, y, true, false, true, 0xff00ff, Graphics.TOP | Graphics.HCENTER);
		drawScreenMessage();

				widgets[23].layout.getRect(13, 8, buffer, 0);
		touchInput.setOp(TouchController.TOUCH_ZONE);

				for (int f = 0; f < Table.courseTable[difficulty].length; f++) {
					// Splits the screen into five columns and centres item f in its column.
					// Example: at width 240, x is 24, 72, 120, 168 and 216.
					x = screenWidth / 10 + f * screenWidth / 5;
					final int y2 = 46 + buffer[1];
					final int m = Table.courseTable[difficulty][f][3];

					if (rowStep == f) {
					// The selected item blinks. Every two ticks it alternates between frame m and
					// frame m + 20, and the unselected look is m + 20.
					widgets[49].drawFrame(active3, m + (graphicsTicker / 2) % 2 * 20, x, y2);

						if (isCellMarked(difficulty, f)) {
						widgets[49].drawFrame(active3, 42 + (graphicsTicker / 2) % 2, x, y2);
						}
					} else {
					widgets[49].drawFrame(active3, m + 20, x, y2);

						if (isCellMarked(difficulty, f)) {
						widgets[49].drawFrame(active3, 41, x, y2);
						}
					}

				// The touch zone is centred on (x, y2) and uses the size of frame m, so its area
				// matches the icon drawn there.
				touchInput.addTouchZone(x - (widgets[49].getFrameWidth(m) >> 1), y2 - (widgets[49].getFrameHeight(m) >> 1), widgets[49].getFrameWidth(m), widgets[49].getFrameHeight(m));
				}

				if (dialogId >= 0) {
				widgets[47].drawFrame(active3, 0 + portraitIndex, GameConfig.screenWidth, GameConfig.screenHeight);
					runDataStream();

					// Input states -1 and 0 are treated as no input. Any other state accepts the
					// dialog and enables navigation.
					if ((getInputState() != -1) && (getInputState() != 0) ) {
						actionPending = true;
						advancePage();
					}
				} else {
					actionPending = true;
				}

				if (isCellMarked(difficulty, rowStep)) {
			drawSoftKeys(getString(STR_START), getString(STR_BACK));
				} else {
			drawSoftKeys(getString(STR_START), null);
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

				if (actionPending && navigateSlot(counterIndex, 1, false, true)) {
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
			advanceNode(barColors[counterIndex], true);
		}
	}

	private static void paintDetails() {
				if (needsInit) {
					barColors[counterIndex] = rowStep;
					insertIndex = 0;
					needsInit = false;
				}

				int[] buffer = new int[4];
				widgets[50].drawFrame(active3, 4, 0, 0);
			widgets[23].drawFrame(active3, 11, 0, 0);
			widgets[49].drawFrame(active3, 50, 0, 0);
				widgets[49].layout.getRect(50, 0, buffer, 0);
			fonts[2].setPalette(3);
				drawText(getString(168), 2, buffer[0], buffer[1], Graphics.TOP | Graphics.LEFT);

			widgets[23].layout.getRect(11, 0, buffer, 0);

				for (int f = 0; f < Table.courseTable[difficulty].length; f++) {
					final int x = 0 + buffer[0];
					// Rows are spaced at one fifth of the rect height, matching five entries per
					// difficulty.
					final int y = buffer[1] + f * (buffer[3] / 5);
					final int m = Table.courseTable[difficulty][f][3];

					if (barColors[counterIndex] == f) {
					// The highlighted entry cycles through three animation frames, changing every
					// three ticks.
					widgets[49].drawFrame(active3, m + (graphicsTicker / 3) % 3 * 20, x, y);
					widgets[49].drawFrame(active3, 40 + (graphicsTicker / 3) % 3, x, y);
					} else {
					widgets[49].drawFrame(active3, m + 20, x, y);
				}
			}

			widgets[23].layout.getRect(11, 2, buffer, 0);
			fonts[1].setPalette(2);
			drawText(getString(168), 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
			drawText(getString(348), 1, 0 + buffer[0] + buffer[2], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);

			widgets[23].layout.getRect(11, 1, buffer, 0);
			fonts[1].setPalette(0);
			drawTextLine(getString(Table.courseTable[difficulty][barColors[counterIndex]][2]), 1, 0 + buffer[0], 0 + buffer[1], true, true);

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
								// first filled entry it does not exceed.
								if (r != 0) {
									for (int i = 0; i < r; i++) {
										if (playerLevel > scores[difficulty][activeRow][i]) {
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
											ranks[difficulty][activeRow][insertIndex] = (byte) Table.trackInfo[trackIndex][0];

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
										ranks[difficulty][activeRow][0] = (byte) Table.trackInfo[trackIndex][0];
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
									ranks[difficulty][activeRow][insertIndex] = (byte) Table.trackInfo[trackIndex][0];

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
				widgets[23].layout.getRect(11, 3 + ((i - 1) << 1), buffer, 0);
					drawText("" + scores[difficulty][barColors[counterIndex]][i - 1], 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);

					if (types[difficulty][barColors[counterIndex]][i - 1] == 0)
						drawText("", 1, 0 + buffer[0] + buffer[2], 0 + buffer[1] + buffer[3], Graphics.TOP | Graphics.HCENTER);
					else
						drawText(getString(types[difficulty][barColors[counterIndex]][i - 1]), 1, 0 + buffer[0] + buffer[2], 0 + buffer[1] + buffer[3], Graphics.TOP | Graphics.HCENTER);

				widgets[23].layout.getRect(11, 3 + ((i - 1) << 1) + 1, buffer, 0);

					// A rank of 0 marks a slot without a rank, and shows a fixed label instead of
					// a string lookup.
					if (ranks[difficulty][barColors[counterIndex]][i - 1] == 0)
						drawText("NONE", 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
					else
						drawText(getString(ranks[difficulty][barColors[counterIndex]][i - 1]), 1, 0 + buffer[0], 0 + buffer[1], Graphics.TOP | Graphics.HCENTER);
				}

		drawSoftKeys(getString(STR_START), null);

		navigateSlot(counterIndex, 5, true, true);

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
					if (touchInput.isTouchingButton(TouchController.pauseRect)) {
						y = LSK_STARTDOWN;
					}
			// In fullscreen the start key is drawn at the right corner. Otherwise it is drawn at
			// the left corner, and the back key takes the opposite corner.
			if(GameConfig.fullscreen)
			widgets[46].drawFrame(active3, y, GameConfig.screenWidth, GameConfig.screenHeight);
			else	widgets[46].drawFrame(active3, y, 0, GameConfig.screenHeight);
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
			if (touchInput.isTouchingButton(TouchController.resetRect)) {
				y = RSK_BACKDOWN;
			}
			if(GameConfig.fullscreen)
			widgets[46].drawFrame(active3, y, 0, GameConfig.screenHeight);
			else	widgets[46].drawFrame(active3, y, GameConfig.screenWidth, GameConfig.screenHeight);
			break;
			}
		}
	}

	private static void drawTiledBackground(final int pColor) {
		int y = 0;

		// Tiles are 14 pixels high. The extra +1 tile covers a partial strip at the bottom.
		// Example: a height of 320 gives 23 tiles.
		for (int i = 0; i < screenHeight / 14 + 1; i++) {
		active3.drawImage(panelImage, 0, y + i * 14, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static boolean toggleOptions(final int scr, final boolean soft) {
		// This is an assignment, not a comparison. It flips active2, then starts the sound when
		// the flag becomes true, or stops it and clears currentSlot when it becomes false.
		if (active2 = !active2) {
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
		active3.setColor(0xf8e027);
	fillRect(0, 0, screenWidth, screenHeight);
		drawHelpText();
	}

	private static void repaintFrameAlt() {
		active3.setColor(0xf8e027);
	fillRect(0, 0, screenWidth, screenHeight);
		drawHelpText();
	}
}
