import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
   static byte[] tileBytes;
   static Sprite[] widgets;
   static short[] charWidths;
   static byte[] extraBytes;
   private static int lockState;
   private static int[] savedValues;
   private static int pendingIndex;
   private static int roundCount;
   private static int score = 0;
   private static int currentSlot = -1;
   static boolean paused = false;
   private static int levelOffset;
   static int currentTurn;
   private static int categoryIndex = 0;
   private static boolean exitFlag = false;
   private static int difficulty;
   static int screenId;
   private static int menuIndex;
   private static byte actionState;
   static boolean needsInit;
   private static boolean dirty;
   static int frameStep;
   private static int iconIndex;
   private static Image backBuffer2;
   private static Image overlayImage;
   private static Image iconImage;
   private static Image[] buttonImages;
   static int[] barColors;
   private static boolean canConfirm;
   static boolean[] visited;
   private static int[] valueArray2;
   static int counterIndex;
   private static int currentNode;
   private static int minValue;
   private static int missCounter;
   private static int comboCounter;
   private static int[] bestTimes2;
   static boolean available;
   private static boolean inMenuMode;
   private static boolean retryBlocked;
   private static StringBuffer textBuffer;
   static boolean active;
   static int finishDelay;
   static boolean active2;
   static int[] choiceTable;
   static int dirtyFlags;
   static Sprite[] layers;
   static int[] pixelBuffer;
   static short[][] bitmapTables;
   private static Sprite[] fonts;
   private static byte[][] fontGlyphs;
   private static short[][] fontMetrics;
   private static int initStep;
   private static String statusText;
   static int currentLevel;
   static int cameraOffset;
   static int angleStep;
   static int resultCode;
   static int leftLimit;
   static int cameraTileX;
   static int angleOffset;
   private static int cameraScroll;
   static int ballSpeed;
   static int cameraTop;
   static int levelIndex;
   static int mapWidth;
   static int[] angleDeltas;
   static int[] trackValues;
   static byte[] trackFlags;
   static short[][] floorTable;
   static int stageIndex;
   static short[][][] behaviorData;
   static int[][] bestTimes;
   static int[][][] cellValues;
   static int[][] rankTable;
   static int arrowLeft;
   static int arrowRight;
   private static int fallSpeedA;
   private static int cursor;
   static int gameMode;
   static int bonusScore;
   private static int distanceTravelled;
   private static int[] history;
   static int arrowTop;
   static int bufferIndex;
   private static int[] cellSpans;
   private static int baseY2;
   private static int carRotation;
   private static int carY2;
   private static int bonusFlag;
   private static int carOffset;
   private static int angleScale;
   private static int recoverTimer;
   private static int levelSeed;
   private static int bob;
   private static int labelWidth;
   private static int labelPad;
   static int cacheCount;
   static Node[] racers;
   static Node player;
   private static Effect dialog;
   private static int cursorX;
   private static int cursorY;
   private static int cameraPacked;
   private static int cameraTileY;
   private static int[] durations;
   static int screenWidth;
   static int screenHeight;
   private static int clipWidth;
   static int horizon;
   private static int backdrop;
   private static boolean finishing;
   private static int horizonY;
   static int cameraBase;
   public static boolean isRunning;
   private static boolean lastWaiting;
   private static int hintId;
   private static int hintIcon;
   private static boolean brakeHeld;
   private static int fadeTimer;
   private static int baseLevel;
   static int cumulativeDistance;
   private static boolean bonusReady;
   private static Sprite hudBar;
   private static Sprite cursorWidget;
   private static int inputLatched;
   private static int messageY;
   static int rowStep;
   private static Graphics backBuffer3;
   private static Image backgroundImage;
   private static TouchController commandBar;

   // History holds five entries of three ints each: value, distance, remaining time.
   static void pushHistory(int value, int distance) {
      // Shift the four newest entries down one slot (12 ints) so slot 0 can take the new one; the
      // oldest entry falls off the end.
      System.arraycopy(history, 0, history, 3, 12);
      history[0] = value;
      history[1] = distance;
      // The distance is added to distanceTravelled twice per call, once here and once after the
      // timer is set.
      distanceTravelled += distance;
      history[2] = Config.messageTime;
      distanceTravelled += distance;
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
      if (cursorY != 2) {
         if (isKeyPressed(5)) {
            brakeHeld = true;
         }

         if (isKeyReleased(5)) {
            brakeHeld = false;
         }

         // While brake key 5 is held the speed rises by 5000 per frame; otherwise it drops by
         // 8000, and the clamps below keep it in [0, speedLimits[1]]. In phase 2 the key is left
         // to the clip sequence and the speed is not changed.
         if (brakeHeld) {
            player.speed += 5000;
         } else {
            player.speed -= 8000;
         }
      }

      if (player.speed < 0) {
         player.speed = 0;
      }

      if (player.speed > player.speedLimits[1]) {
         player.speed = player.speedLimits[1];
      }

      updateScroll(frameStep);
      if (cursorY >= 1) {
         cursorX += frameStep;
      }

      boolean boosted = true;
      if (Node.effectTimer > 0) {
         Node.effectTimer -= frameStep;
      } else {
         boosted = false;
         Node.effectTimer = 0;
      }

      player.update(frameStep, Metrics.unit * 5, 6, boosted);
      // cursorY is a phase counter: 0 sets up, 1 places the camera, 2 plays clips, 3 passes
      // through, 4 and 5 show the dialog, 6 finishes. Case 0 has no break and falls into case 1 in
      // the same frame.
      switch(cursorY) {
      case 0:
         cellSpans[7] = clipWidth;
         cursorX = 0;
         ++cursorY;
      case 1:
         cameraPacked = accumulate(cameraPacked, fixedMul(cameraTileY, frameStep));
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

         updateCamera2();
         Node.hitCount = 0;
         // The camera values worked out above are replaced at once by the player's segment and
         // position, so after the camera update the player's own position is what counts.
         cameraTileX = player.segment;
         if (gameMode == 7) {
            angleOffset = player.segmentPos - cameraBase;
         } else {
            angleOffset = player.segmentPos - cameraBase;
         }

         // A negative offset borrows one tile. For example a segmentPos of 100 with cameraBase 450
         // gives 674 on the tile before, and tile -1 wraps to mapWidth - 1.
         if (angleOffset < 0) {
            angleOffset += 1024;
            --cameraTileX;
            if (cameraTileX < 0) {
               cameraTileX += mapWidth;
            }
         }

         leftLimit = 0;
         cameraScroll = player.offsetX;
         backdrop = MetricsConstants.offsetFromBottom;
         currentLevel = 200;
         horizonY = 204;
         cameraBase = 450;
         horizon = Config.defaultHorizon;
         cursorX = 0;
         ++cursorY;
         cursorX = 0;
         break;
      case 2:
         int clipIndex;
         // In mode 2 with racers[1] of type 6 the clip one index further on is used.
         if (gameMode == 2 && racers[1].type == 6) {
            clipIndex = 20 + gameMode + 1;
         } else {
            clipIndex = 20 + gameMode;
         }

         // Each clip step takes two entries in Config.clips, so the step count is half the array
         // length.
         int clipSteps = Config.clips[clipIndex].length / 2;
         if (isKeyReleased(5)) {
            resetMenu();
            // Releasing key 5 moves on one clip step. After the last step the phase ends without
            // starting another clip.
            if (++cursor == clipSteps) {
               ++cursorY;
               break;
            }

            fallSpeedA = 0;
         }

         // fallSpeedA is zero only right after a step change or on entry to this phase, so each
         // step's clip starts once.
         if (fallSpeedA == 0) {
            fallSpeedA += frameStep;
            startClip(clipIndex, cursor, false);
         }
         break;
      case 3:
         ++cursorY;
         break;
      case 4:
      case 5:
         // Modes not in this list skip the dialog and go straight to the finish phase.
         if (gameMode != 0 && gameMode != 2 && gameMode != 4 && gameMode != 5 && gameMode != 1 && gameMode != 7 && gameMode != 8 && gameMode != 9 && gameMode != 10 && gameMode != 12 && gameMode != 13 && gameMode != 14 && gameMode != 15) {
            cursorY = 6;
            break;
         }

         // The first frame here builds the dialog and sends the command; later frames wait until
         // it finishes, then go to phase 6.
         if (dialog == null) {
            dialog = new Effect(layers[28].data, screenWidth / 2, screenHeight / 2 + 10);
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
            cursorY = 6;
         }
         break;
      case 6:
         setState(61);
         lastWaiting = active2;
         dirtyFlags |= 128;
         brakeHeld = false;
         // The fade lasts 15 frames' worth of frameStep.
         fadeTimer = frameStep * 15;
         // Finishing with the speed between 50% and 80% of the limit counts as a good finish.
         if (player.speed < (player.speedLimits[1] << 3) / 10 && player.speed > player.speedLimits[1] * 5 / 10) {
            Node.goodFinish = true;
         }
         break;
      default:
         break;
      }

      drawOverlay();
      if (dialog != null) {
         dialog.draw();
         dialog.update(frameStep / 14);
      }

      updateMenuTimer();
      drawHud();
      drawSelection();
      // Done each frame at the end, so the tilt eases back to the center whatever phase ran.
      player.tilt = clampLerp(player.tilt, Metrics.centerTilt, frameStep * 3);
   }

   static void updateCamera2() {
      // Segment curvature is scaled by the position inside the segment (0..1023, shifted by 10),
      // so the angle changes smoothly along a segment.
      int angle = ballSpeed + (angleDeltas[player.segment] * player.segmentPos >> 10) - (angleStep << 1);
      carRotation = fixedToInt(abs(angle) % 360 * angleScale);
      int halfTop = abs(cameraTop) >> 1;
      // carY2 is worked out once only; bonusFlag is set to 2 afterwards so later calls keep it.
      if (bonusFlag != 2) {
         carY2 = baseY2 - carOffset + halfTop + 24;
         bonusFlag = 2;
      }

      // Keep the scroll offset within (-labelWidth, 0].
      if ((recoverTimer = fixedToInt(fixedMul(angle << 1, labelPad))) > 0) {
         while(recoverTimer > 0) {
            recoverTimer -= labelWidth;
         }
      } else if (recoverTimer < -labelWidth) {
         while(recoverTimer < -labelWidth) {
            recoverTimer += labelWidth;
         }
      }

      levelSeed = carY2 + bob;
   }

   // Returns the next segment whose curve direction differs from the given one.
   static int nextSegmentIndex(int segment) {
      int delta = angleDeltas[segment];

      // Searches at most one full lap. Returns 0 when no segment differs, so the caller cannot
      // tell that case apart from a real answer of 0.
      for(int next = segment + 1; next < segment + mapWidth; ++next) {
         next = wrapIndex(next);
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

   static int clampSpeed(int value, int limit) {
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

   private static void updateAction() {
      if (active) {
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
               // In race modes a win needs first place (position 0) and enough laps. comboCounter
               // is the 1-based place, and places 1 to 3 get their own icon.
               available = player.position == 0 && player.lap > currentTurn;
               hintId = 23;
               comboCounter = player.position + 1;
               switch(comboCounter) {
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
               comboCounter = baseLevel;
               hintId = 26;
               hintIcon = 33;
               available = baseLevel >= cellValues[levelIndex][stageIndex][arrowLeft * 3 + 2] && bonusScore > 0 && !bonusReady;
               break;
            case 3:
            case 5:
               // The remaining time is the stage's time limit shifted into game units minus the
               // bonus time used, floored just under the current checkpoint value.
               int remaining = (behaviorData[levelIndex][stageIndex][11] << Tuning.timeShift) - bonusScore;
               if (remaining < choiceTable[racers[0].checkpoint]) {
                  remaining = choiceTable[racers[0].checkpoint] - 1;
               }

               comboCounter = remaining;
               hintId = 130 + levelOffset;
               hintIcon = -1;
               available = bonusScore >= 0 ? remaining - choiceTable[racers[0].checkpoint] < lookupValue(5) : false;
               break;
            case 4:
            case 9:
               comboCounter = cumulativeDistance / 1024;
               hintId = 22;
               hintIcon = -1;
               available = cumulativeDistance / 1024 >= behaviorData[levelIndex][stageIndex][13] && bonusScore > 0;
               break;
            case 7:
               comboCounter = Config.maxHealth - Node.damageTaken;
               if (comboCounter < 0) {
                  comboCounter = 0;
               }

               // Health left is shown as a percentage, for example 30 left of 120 gives 25.
               comboCounter = comboCounter * 100 / Config.maxHealth;
               hintId = 28;
               hintIcon = 35;
               available = comboCounter > 0 && bonusScore > 0;
               break;
            case 8:
            case 12:
               hintId = 31;
               hintIcon = -1;
               comboCounter = pendingIndex;
               available = pendingIndex >= behaviorData[levelIndex][stageIndex][1];
               break;
            case 10:
               comboCounter = fixedToInt(bonusScore);
               hintId = 27;
               hintIcon = 34;
               available = bonusScore > 0;
               break;
            case 14:
               comboCounter = fixedToInt(bonusScore);
               hintId = 27;
               hintIcon = 34;
               available = bonusScore > 0;
               break;
            case 19:
               available = roundCount >= behaviorData[levelIndex][stageIndex][1];
               hintId = 30;
               comboCounter = roundCount;
               hintIcon = -1;
               break;
            case 20:
               available = score >= Config.targetScores[difficulty];
               hintId = 22;
               comboCounter = score;
               hintIcon = 33;
               break;
            default:
               break;
            }

            available = available && active;
            // A won race may fail at random once; it never fails twice in a row.
            if (gameMode == 0 && available && !retryBlocked) {
               inMenuMode = randomRange(0, 100) < 10;
               available = available && !inMenuMode;
               retryBlocked = inMenuMode;
            } else {
               retryBlocked = false;
               inMenuMode = false;
            }

            // In these modes a higher comboCounter is the better record.
            if ((gameMode == 1 || gameMode == 4 || gameMode == 9 || gameMode == 8 || gameMode == 12 || gameMode == 7 || gameMode == 20 || gameMode == 19 || gameMode == 10) && bestTimes2[categoryIndex] < comboCounter) {
               bestTimes2[categoryIndex] = comboCounter;
            }

            // In these modes a lower comboCounter is better, and 0 counts as no record yet.
            if ((gameMode == 0 || gameMode == 2 || gameMode == 13 || gameMode == 15 || gameMode == 14 || gameMode == 3 || gameMode == 5) && (bestTimes2[categoryIndex] > comboCounter || bestTimes2[categoryIndex] == 0)) {
               bestTimes2[categoryIndex] = comboCounter;
            }

            if (available) {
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
            if (available && lockState == 0 && !isCellDone(difficulty, rowStep)) {
               boolean allMarked = true;
               // This check scans from the last cell down and stops at the first cell that is not
               // marked.
               for(int cell = Progress.cellCount - 1; cell >= 0; --cell) {
                  if (!isCellMarked(difficulty, cell)) {
                     allMarked = false;
                     break;
                  }
               }

               if (!allMarked) {
                  int firstOpen = -1;
                  for(int cell = 0; cell < Progress.cellCount; ++cell) {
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

               // Each row takes 3 bits in savedValues, and this sets the top bit of the row's
               // group. For example rowStep 2 sets bit 8.
               savedValues[difficulty] |= 4 << rowStep * 3;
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

         if (finishing && (isKeyReleased(5) || isKeyReleased(18))) {
            resetMenu();
         }

         if (gameMode == 20) {
            if (!finishing) {
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (available ? 0 : 1), 1, 100, 0);
            }

            return;
         }

         if (gameMode == 19) {
            if (!finishing) {
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (available ? 0 : 1), 1, 100, 0);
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
            // finishing. 10 means success and 11 failure.
            if (player.speed == 0 && !finishing) {
               finishDelay = 0;
               setState(75);
               Effect.stopAll();
               currentSlot = -1;
               sendCommand(0, 10 + (available ? 0 : 1), 1, 100, 0);
            }
         }
      }

   }

   private static boolean runLoadStep() {
      releaseCache();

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
         hudBar.frame = 0;
         hudBar.done = false;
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
      int animation = hudBar != null ? hudBar.animation : 0;
      // While the command bar is held, the next animation of the panel is drawn.
      if (commandBar.isHeld()) {
         ++animation;
      }

      if (hudBar != null && drawPanel) {
         // This compares by reference, so only the same String object from getText(103) selects
         // the alternate panel.
         if (text == getText(103)) {
            layers[23].drawPart(graphics, 51, x, y);
         } else {
            try {
               hudBar.drawFrame(graphics, animation, hudBar.frame, x, y, 0);
            } catch (Exception e) {
            }
         }
      }

      fonts[font].setPalette(color);
      drawLabel(text, font, labelX, labelY, labelAlign);
      int cursorPosX = x + messageY;
      if (showCursor) {
         cursorWidget.drawFrame(graphics, cursorWidget.animation, cursorWidget.frame, cursorPosX, y + 10, 0);
      }

   }

   private static boolean updateHudPanels() {
      if (inputLatched == 1) {
         // inputLatched moves from 0 to 1 to 2. At 1 the cursor animates until it finishes, then
         // it is latched at 2, which isMessageDone reports.
         cursorWidget.advance(1);
         if (cursorWidget.isFinished()) {
            inputLatched = 2;
            cursorWidget.setAnimation(1, 1);
         }
      }

      if (hudBar != null) {
         hudBar.advance(1);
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
      releaseCache();
      switch(initStep) {
      case 0:
         saveGame();
         randomRange(Config.levelValues[iconIndex], 0);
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

            loadFontSprite(3, 0);
            setSpriteFrame(0, 0);
         }

         setSpriteFrame(0, 1);
         break;
      case 3:
         loadFontSprite(4, 1);
         setSpriteFrame(1, 0);
         setSpriteFrame(1, 1);
         setSpriteFrame(1, 2);
         break;
      case 4:
         loadFontSprite(5, 2);
         setSpriteFrame(2, 0);
         setSpriteFrame(2, 1);
         setSpriteFrame(2, 2);
         setSpriteFrame(2, 3);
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
         if (layers[23] == null) {
            setLayer(23, false);
            layers[23].buildFrames(0, 3, -1, -1);
            int[] pixels = (int[])layers[23].data.getPixelData(0);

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
            layers[23].buildFrames(0, 0, 2, -1);
            layers[23].data.applyPixels();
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
         cursorWidget = layers[60];
         if (layers[61] == null) {
            setLayer(61, true);
         }
         break;
      case 17:
         collectGarbage();
         break;
      case 18:
         loadFrameData();
         break;
      case 19:
         textBuffer = new StringBuffer();
         break;
      case 20:
         if (backBuffer2 != null) {
            backBuffer2 = null;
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
      releaseCache();
   }

   private static void resetTo(int node) {
      // The tables are cleared for 100 entries, so barColors and visited need at least 100
      // elements.
      for(int entry = 0; entry < 100; ++entry) {
         barColors[entry] = 0;
         visited[entry] = false;
      }

      counterIndex = 0;
      currentNode = node;
      canConfirm = true;
      clearKeys();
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
         // Both branches push the current node for popNode. Only keepScreen advances counterIndex,
         // so with keepScreen false the saved entry is overwritten by the next push.
         if (keepScreen) {
            valueArray2[counterIndex] = currentNode;
            setState(state);
            currentNode = target;
            ++counterIndex;
         } else {
            valueArray2[counterIndex] = currentNode;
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
      if (counterIndex > 0) {
         --counterIndex;
         currentNode = valueArray2[counterIndex];
         canConfirm = true;
         needsInit = true;
         setState(tileRules[currentNode][0]);
         if (screenId == 12 && active2) {
            sendCommand(0, 4, 0, 100, 0);
         }
      }

   }
}
