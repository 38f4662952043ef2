/**
 * Road scene renderer: builds a back-to-front draw list of map cells and moving nodes for the
 * seven visible rows, then draws each entry with projected shapes, textured spans, lines, strips
 * or scaled sprites.
 */
public final class GameScreen extends GameBase {
   private static short[][] objectParams;
   private static int[] objectHeights;
   static byte[] sceneBytes;
   private static Sprite[] objectSprites;
   static Sprite[] overlaySprites;
   static byte[] objectTypes;
   static int[] objectThresholds;
   static short[] cells;
   static byte[] cellStates;
   private static short[] shapeCounts;
   private static short[][][] shapes;
   static byte[] shapeIndices;
   static byte[] shapeOffsets;
   private static int[] triangleBuffer = new int[12];
   private static int[] triangleExtras = new int[12];
   // Packed draw entries (row and column or node index), filled back to front.
   private static int[] drawList = new int[7 * GameScreen.maxRowItems];
   private static int drawCount;
   static boolean renderFlag = false;
   static int triggerLimit;
   static int animTick;
   static boolean layerEnabled;
   private static int markerIndex;
   private static int markerTimer;
   static int sceneState;
   static int sceneCounter;
   static int[] pixelBuffer;
   static short[][] textureSizes;
   private static int[][] rgbTextures;
   private static byte[][] indexedTextures;
   private static int[][][] palettes;
   private static int[][][] altPalettes;
   private static byte[] paletteIndices;
   private static byte[] altPaletteBits;
   static int focalLength;
   static int horizonY;
   static int segmentCount;
   static int rowWidth;
   static int[] curves;
   static int viewMode;
   static int[] rowCurves;
   static int[] rowIndices;
   static int[] rowX;
   static int[] rowZ;
   static int[] rowY;
   private static int[] rowScales;
   private static int[] rowScreenY;
   private static short[] nodeCounts;
   private static Node[][] rowNodes;
   static Node player;
   private static int rowSpread;
   static int viewWidth;
   static int viewHeight;

   /**
    * Each call rebuilds drawList from scratch and zeroes every used slot after drawing it, so the
    * list is empty again when the method returns.
    */
   static void renderScene() {
      drawCount = 0;
      // Background shapes go first so that everything else is drawn over them.
      for (int row = 6; row >= 0; row--) {
         int mapRow = rowIndices[row];
         for (int col = 0; col < rowWidth; col++) {
            short cell;
            // Only shape cells (top three bits equal to 16384) whose shape passes
            // isBackgroundShape land in this first pass; the second pass takes exactly the
            // complement.
            if ((cell = cells[mapRow * rowWidth + col]) != 0 && (cell & 0xe000) == 16384 && isBackgroundShape(shapeIndices[cell & 0x1ff] & 0xff)) {
               drawList[drawCount] = cellItem(row, col);
               drawCount++;
            }
         }
      }
      // Entries before this index are never scanned for node insertion, so nodes can only be
      // placed among the ordered cells.
      int firstOrdered = drawCount;
      for (int row = 6; row >= 0; row--) {
         int mapRow = rowIndices[row];
         for (int col = 0; col < rowWidth; col++) {
            short cell;
            if ((cell = cells[mapRow * rowWidth + col]) != 0 && ((cell & 0xe000) != 16384 || !isBackgroundShape(shapeIndices[cell & 0x1ff] & 0xff))) {
               drawList[drawCount] = cellItem(row, col);
               drawCount++;
            }
         }
         // Nodes are merged after the cells of the row in front of them have been listed, so a
         // node on row r is placed against cells of rows r and r - 1.
         if (row != 6) {
            int nodeRow = row + 1;
            Node[] nodes = rowNodes[nodeRow];
            // Outside view mode 6 a node goes after the last cell it is behind, stopping at the
            // first cell it is not behind; in mode 6 it goes at the first cell it is behind.
            if (viewMode != 6) {
               for (int node = 0; node < nodeCounts[nodeRow]; node++) {
                  int insertAt = -1;
                  for (int item = firstOrdered; item < drawCount; item++) {
                     int entryRow = itemRow(drawList[item]);
                     if (!isNodeItem(drawList[item]) && (entryRow == nodeRow || entryRow == nodeRow - 1)) {
                        int entry;
                        // The row difference shifted by 10 gives the depth offset of the cell
                        // relative to the node, for example -1024 for the row in front.
                        if (!nodeBehindCell(nodes[node], cellAt(rowIndices[entryRow], (entry = drawList[item]) & 0x3fff), entryRow - nodeRow << 10)) {
                           break;
                        }
                        insertAt = item;
                     }
                  }
                  // With no matching cell the node is appended, so it is drawn after every cell
                  // listed so far.
                  if (insertAt == -1) {
                     drawList[drawCount] = nodeItem(nodeRow, node);
                     drawCount++;
                  } else {
                     // insertNode is expected to shift the later entries up by one, which is why
                     // drawCount is increased here as well.
                     insertNode(nodeRow, node, insertAt);
                     drawCount++;
                  }
               }
            } else {
               for (int node = 0; node < nodeCounts[nodeRow]; node++) {
                  int insertAt = -1;
                  for (int item = firstOrdered; item < drawCount; item++) {
                     int entryRow = itemRow(drawList[item]);
                     int entry;
                     if (!isNodeItem(drawList[item]) && (entryRow == nodeRow || entryRow == nodeRow - 1)
                             && nodeBehindCell(nodes[node], cellAt(rowIndices[entryRow], (entry = drawList[item]) & 0x3fff), entryRow - nodeRow << 10)) {
                        insertAt = item;
                        insertNode(nodeRow, node, insertAt);
                        drawCount++;
                        break;
                     }
                  }
                  if (insertAt == -1) {
                     drawList[drawCount] = nodeItem(nodeRow, node);
                     drawCount++;
                  }
               }
            }
         }
      }
      // Nodes on row 0 are never merged with cells and always come last, so nothing in the scene
      // covers them.
      for (int node = 0; node < nodeCounts[0]; node++) {
         drawList[drawCount] = nodeItem(0, node);
         drawCount++;
      }
      // rowSpread is one tenth of the x distance between rows 0 and 3.
      rowSpread = (rowX[3] - rowX[0]) / 10;
      for (int index = 0; index < drawCount; index++) {
         int entry;
         // The low 14 bits of an entry hold the column, or the node index for node entries.
         int col = (entry = drawList[index]) & 0x3fff;
         int row;
         // The clip is reduced to end at this row's screen y when the row is the last one or when
         // neighboring rows do not rise steadily up the screen, such as on a crest, so that
         // farther geometry cannot show below it.
         if ((row = itemRow(drawList[index])) >= 6 || rowScreenY[row + 1] >= rowScreenY[row] || row > 0 && rowScreenY[row - 1] <= rowScreenY[row]) {
            GameBase.graphics.setClip(0, 0, viewWidth, rowScreenY[row]);
         }
         if (isNodeItem(drawList[index])) {
            rowNodes[row][col].draw();
         } else {
            int baseX = rowX[row];
            int baseZ = rowZ[row];
            int baseY = rowY[row];
            int scale = rowScales[row];
            int cell;
            if ((cell = cellAt(rowIndices[row], col)) != 0) {
               int mapRow = rowIndices[row];
               int cellScale = scale;
               int cellY = baseY;
               int cellZ = baseZ;
               int cellX = baseX;
               int cellCol = col;
               int cellRow = row;
               int cellMapRow = mapRow;
               int cellValue = cell;
               // A cell type of 16384 is a multi-part shape; parts are drawn in stored order, and
               // a colour part sets the colour for all parts after it.
               if ((cell & 0xe000) == 16384 && cellRow <= 7) {
                  int shapeId = cellValue & 0x1ff;
                  int shapeIndex = shapeIndices[shapeId] & 0xff;
                  // Shape offsets are stored in units of 32, so a stored 3 shifts the shape by 96.
                  int shapeOffset = shapeOffsets[shapeId] << 5;
                  int cellFlags = cellValue & 0x1e00;
                  int reserved = 0;
                  int offsetX = shapeOffset;
                  int shapeRow = cellRow;
                  int shape = shapeIndex;
                  int color = 0;
                  int[] xs = rowX;
                  int[] zs = rowZ;
                  int[] ys = rowY;
                  int[] rows = rowIndices;
                  int[] curveSums = rowCurves;
                  int[] segmentCurves = curves;
                  int segments = segmentCount;
                  int centerX = Viewport.centerX;
                  int centerY = horizonY;
                  int focal = focalLength;
                  int rowShift = rowOffset(rows[shapeRow]);
                  // Bit 0x800 mirrors the shape across the road centre by negating x; bit 0x200
                  // flips textures and triangles.
                  int mirrored = (cellFlags & 0x800) != 0 ? 1 : 0;
                  int flipped = (cellFlags & 0x200) != 0 ? 1 : 0;
                  int segment;
                  // Row indices wrap at segmentCount; for example with 40 segments, row 2 at base
                  // 39 maps to segment 1.
                  if ((segment = shapeRow + rows[0]) >= segments) {
                     segment -= segments;
                  }
                  int curveNear = -GameBase.curveOffset(curveSums[shapeRow]);
                  // Both shifts are always zero here, so nearX and farX come straight from the row
                  // x values.
                  int nearShift = 0 / 1024;
                  int curveFar = -GameBase.curveOffset(curveSums[shapeRow] + segmentCurves[segment]);
                  int farShift = 0 / 1024;
                  int nearScaled = fixedScale(nearShift, GameConfig.fixedShift, 10);
                  int farScaled = fixedScale(farShift, GameConfig.fixedShift, 10);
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
                  for (int part = 0; part < shapeCounts[shape]; part++) {
                     short[] data;
                     if ((data = shapes[shape][part])[0] == 0) {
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
                              left = (right = -data[1] - (-nearX - GameBase.fromFixed(stepX * data[5])) - offsetX - rowShift) - data[3];
                           } else {
                              right = (left = data[1] + nearX + GameBase.fromFixed(stepX * data[5]) + offsetX + rowShift) + data[3];
                           }
                           int bottom;
                           int top = (bottom = data[2] + ys[shapeRow] + GameBase.fromFixed(stepY * data[5])) + data[4];
                           // One perspective factor is used for all four corners, so the rectangle
                           // stays axis-aligned on screen.
                           int projScale = (focal << GameConfig.fixedShift) / (nearZ + data[5]);
                           int screenLeft = centerX + GameBase.fromFixed(left * projScale);
                           int screenRight = centerX + GameBase.fromFixed(right * projScale);
                           int screenTop = centerY - GameBase.fromFixed(top * projScale);
                           int screenBottom = centerY - GameBase.fromFixed(bottom * projScale);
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
                           shiftA = rowShift + offsetX;
                           if (mirrored != 0) {
                              shiftA = -shiftA;
                           }
                           shiftB = shiftA;
                           shiftC = shiftA;
                           pointDX = shiftA;
                        } else {
                           shiftA = offsetX;
                           shiftB = offsetX;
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
                        // triangles finish their own clipping in drawTriangle.
                        if ((pointAZ >= 100 || pointBZ >= 100 || pointCZ >= 100)
                                && (pointAZ <= 7168 || pointBZ <= 7168 || pointCZ <= 7168)) {
                           if (textured == 0 && floorTexture == 0) {
                              // For flipped cells bit 0x8000 is added to the flags passed to
                              // drawTriangle.
                              int flags = flipped != 0 ? data[1] | 0x8000 : (int) data[1];
                              int filled = 1;
                              int triFlags = flags;
                              int triColor = color;
                              int triCY = pointCY;
                              int triCZ = pointCZ;
                              int triCX = pointCX;
                              int triBY = pointBY;
                              int triBZ = pointBZ;
                              int triBX = pointBX;
                              int triAY = pointAY;
                              int triAZ = pointAZ;
                              triangleBuffer[0] = pointAX;
                              triangleBuffer[1] = triAZ;
                              triangleBuffer[2] = triAY;
                              triangleBuffer[3] = triBX;
                              triangleBuffer[4] = triBZ;
                              triangleBuffer[5] = triBY;
                              triangleBuffer[6] = triCX;
                              triangleBuffer[7] = triCZ;
                              triangleBuffer[8] = triCY;
                              triangleExtras[9] = triColor;
                              triangleExtras[10] = triFlags;
                              // The deepest corner is passed along with the triangle, presumably
                              // for depth ordering.
                              triangleExtras[11] = Math.max(Math.max(triAZ, triBZ), triCZ);
                              drawTriangle(triangleBuffer, true);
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
                              int nearDepth = pointAZ;
                              int farDepth = pointCZ;
                              int screenAX = centerX + pointAX * focal / pointAZ;
                              int screenAY = centerY - pointAY * focal / pointAZ;
                              int screenBX = centerX + pointBX * focal / pointBZ;
                              int screenBY = centerY - pointBY * focal / pointBZ;
                              int screenCY = centerY - pointCY * focal / pointCZ;
                              if (floorTexture != 0) {
                                 // Floor texture, drawn in horizontal spans.
                                 int screenCX = centerX + pointCX * focal / farDepth;
                                 int screenDX = centerX + pointDX * focal / farDepth;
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
                                    int clipWidth = viewWidth;
                                    int clipHeight = viewHeight;
                                    int visibleRows = height;
                                    // Rows above the screen are not counted, so the buffer only
                                    // holds visible rows.
                                    if (spanTop < 0) {
                                       visibleRows -= 0 - spanTop;
                                    }
                                    if (spanBottom > clipHeight) {
                                       visibleRows -= spanBottom - clipHeight;
                                    }
                                    if (visibleRows > 0) {
                                       int texWidth = textureSizes[texture][0] & 0xffff;
                                       int texHeight;
                                       // The texture v step per screen row spreads the whole
                                       // texture height over the full span height, including
                                       // clipped rows.
                                       int texStepV = GameBase.toFixed(texHeight = textureSizes[texture][1] & 0xffff) / height;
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
                                          if (spanBottom > clipHeight) {
                                             // Moving the bottom edge up to the screen bottom also
                                             // moves the far edge ends back by the same number of
                                             // steps.
                                             spanLeftFar = GameBase.fromFixed(GameBase.toFixed(spanLeftFar) - leftStep * (spanBottom - clipHeight));
                                             spanRightFar = GameBase.fromFixed(GameBase.toFixed(spanRightFar) - rightStep * (spanBottom - clipHeight));
                                             spanBottom = clipHeight;
                                          }
                                          int minX;
                                          if ((minX = GameBase.min(spanLeft, spanLeftFar)) < 0) {
                                             minX = 0;
                                          }
                                          int maxX;
                                          if ((maxX = GameBase.max(spanRight, spanRightFar)) > clipWidth) {
                                             maxX = clipWidth;
                                          }
                                          int bufferWidth;
                                          int bufferSize;
                                          // The pixel buffer is used only when the rectangle holds
                                          // fewer than 21000 pixels; larger spans are not drawn.
                                          if ((bufferWidth = maxX - minX) > 0 && (bufferSize = bufferWidth * visibleRows) < 21000) {
                                             clearBuffer(pixelBuffer, 0, bufferSize);
                                             int[] palette = null;
                                             byte[] indexed = null;
                                             int[] rgb = null;
                                             int usePalette = 0;
                                             if (indexedTextures[texture] != null) {
                                                // altPaletteBits holds one bit per texture, eight
                                                // textures per byte; for example texture 150 uses
                                                // byte 18, bit 6.
                                                if ((altPaletteBits[texture >> 3] & 1 << (texture & 7)) != 0) {
                                                   palette = altPalettes[paletteIndices[texture] & 0xff][paletteRow];
                                                } else {
                                                   palette = palettes[paletteIndices[texture] & 0xff][paletteRow];
                                                }
                                                indexed = indexedTextures[texture];
                                             } else {
                                                rgb = rgbTextures[texture];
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
                                                if (right > left && left < clipWidth && right >= 0) {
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
                                 int screenDY = centerY - pointCY * focal / nearDepth;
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
                                    int clipWidth = viewWidth;
                                    int clipHeight = viewHeight;
                                    int visibleCols;
                                    int width = visibleCols = right - left;
                                    if (left < 0) {
                                       visibleCols -= 0 - left;
                                    }
                                    if (right > clipWidth) {
                                       visibleCols -= right - clipWidth;
                                    }
                                    if (visibleCols > 0) {
                                       int texWidth = textureSizes[texture][0] & 0xffff;
                                       int texHeight = textureSizes[texture][1] & 0xffff;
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
                                          if (right > clipWidth) {
                                             topRight = GameBase.fromFixed(GameBase.toFixed(topRight) - topStep * (right - clipWidth));
                                             bottomRight = GameBase.fromFixed(GameBase.toFixed(bottomRight) - bottomStep * (right - clipWidth));
                                             right = clipWidth;
                                          }
                                          int minY;
                                          if ((minY = GameBase.min(topLeft, topRight)) < 0) {
                                             minY = 0;
                                          }
                                          int maxY;
                                          if ((maxY = GameBase.max(bottomRight, bottomLeft)) > clipHeight) {
                                             maxY = clipHeight;
                                          }
                                          int bufferHeight;
                                          int bufferSize;
                                          // As for floors, buffers of 21000 pixels or more are
                                          // skipped instead of drawn.
                                          if ((bufferHeight = maxY - minY) > 0 && (bufferSize = bufferHeight * visibleCols) < 21000) {
                                             clearBuffer(pixelBuffer, 0, bufferSize);
                                             int[] palette = null;
                                             byte[] indexed = null;
                                             int[] rgb = null;
                                             if (indexedTextures[texture] != null) {
                                                if ((altPaletteBits[texture >> 3] & 1 << (texture & 7)) != 0) {
                                                   palette = altPalettes[paletteIndices[texture] & 0xff][paletteRow];
                                                } else {
                                                   palette = palettes[paletteIndices[texture] & 0xff][paletteRow];
                                                }
                                                indexed = indexedTextures[texture];
                                             } else {
                                                rgb = rgbTextures[texture];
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
                        int max;
                        // A line is drawn only if at least one end lies at or beyond the near
                        // plane; the near end is then moved along the line to depth 100.
                        if ((max = Math.max(startZ, endZ)) >= 100) {
                           int shiftA = rowShift + offsetX;
                           if (mirrored != 0) {
                              shiftA = -shiftA;
                           }
                           int shiftB = shiftA;
                           int startX;
                           int endX;
                           if (mirrored != 0) {
                              startX = shiftA + (-data[2] - (-nearX - GameBase.fromFixed(stepX * data[3])));
                              endX = shiftB + (-data[5] - (-nearX - GameBase.fromFixed(stepX * data[6])));
                           } else {
                              startX = shiftA + (data[2] + nearX + GameBase.fromFixed(stepX * data[3]));
                              endX = shiftB + (data[5] + nearX + GameBase.fromFixed(stepX * data[6]));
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
                           int startScale = (focal << GameConfig.fixedShift) / startZ;
                           int endScale = (focal << GameConfig.fixedShift) / endZ;
                           int screenX1 = centerX + GameBase.fromFixed(startX * startScale);
                           int screenX2 = centerX + GameBase.fromFixed(endX * endScale);
                           int screenY1 = centerY - GameBase.fromFixed(startY * startScale);
                           int screenY2 = centerY - GameBase.fromFixed(endY * endScale);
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
                           startX = -(rowShift + offsetX) - data[2] - (-nearX - GameBase.fromFixed(stepX * data[3]));
                           endX = -(rowShift + offsetX) - data[5] - (-nearX - GameBase.fromFixed(stepX * data[6]));
                        } else {
                           startX = rowShift + offsetX + data[2] + nearX + GameBase.fromFixed(stepX * data[3]);
                           endX = rowShift + offsetX + data[5] + nearX + GameBase.fromFixed(stepX * data[6]);
                        }
                        int depth;
                        // The strip is placed at the depth of its start point alone, and both ends
                        // are projected with that depth.
                        if ((depth = nearZ + GameBase.fromFixed(stepZ * data[3])) >= 100) {
                           int posY = data[4] + ys[shapeRow] + GameBase.fromFixed(stepY * data[3]);
                           int screenX1 = centerX + startX * focal / depth;
                           int screenX2 = centerX + endX * focal / depth;
                           int screenY = centerY - posY * focal / depth;
                           // The scale is the fixed-point ratio of on-screen width to texture
                           // width; a 64-pixel-wide strip with a 32-wide texture gives 2.0.
                           int repeat = GameBase.toFixed(Math.abs(screenX2 - screenX1)) / textureSizes[stripIndex + 148][0];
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
                           drawTextureRow(spriteTexture, spriteScale, min, spriteY, spriteFlip, paletteIndex, opaque);
                        }
                     }
                  }
               } else if ((cellValue & 0xe000) == 40960) {
                  // Roadside object.
                  int flip = (cellValue & 0x800) != 0 ? 1 : 0;
                  int objectId = cellValue & 0x1ff;
                  if (objectThresholds[objectId] <= player.progress) {
                     Sprite sprite;
                     int spriteX = (sprite = objectSprites[objectId]).offsetX;
                     int type = objectTypes[objectId] & 0xff;
                     int range = objectParams[type][3] * 100;
                     int distance;
                     // An animation is started only once, while the object is between 1000 and its
                     // range (parameter 3 times 100) away, and only for objects with parameter 4
                     // equal to 1.
                     if ((distance = Node.distance(0, cellMapRow, 0, 0, player.row, player.lane)) > 0 && sprite.state == 0 && objectParams[type][4] == 1 && distance >= 1000
                             && distance < range && !sprite.active) {
                        sprite.setActive(true);
                     }
                     int worldX = spriteX + cellX;
                     int worldY = objectHeights[type] + cellY;
                     int dx = GameBase.wrapX(worldX - player.x);
                     int dz = cellZ;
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
                        int screenX = Viewport.centerX + GameBase.fromFixed(worldX * cellScale);
                        int screenY = horizonY - GameBase.fromFixed(worldY * cellScale);
                        if (animTick >= 61) {
                           sprite.update();
                        }
                        try {
                           // A cell state of 1 draws the shared overlay sprite in place of the
                           // object; overlay sprite ids follow the object sprite ids, which start
                           // at 253.
                           if (cellStates[cellMapRow * rowWidth + cellCol] == 1) {
                              if (Node.overlayTimer > 0 && overlaySprites[type] != null && !overlaySprites[type].hidden) {
                                 overlaySprites[type].update();
                                 drawSprite(253 + objectParams.length + type, spriteScale, overlaySprites[type].frameX, overlaySprites[type].frameY, screenX + Node.overlayOffsetX, screenY, Node.overlayFlip);
                              }
                           } else {
                              drawSprite(type + 253, spriteScale, sprite.frameX, sprite.frameY, screenX, screenY, flip != 0 ? 1 : 0);
                           }
                        } catch (Exception e) {
                           Exception error = e;
                           e.printStackTrace();
                        }
                     } else if (cellStates[cellMapRow * rowWidth + cellCol] == 0) {
                        cellStates[cellMapRow * rowWidth + cellCol] = -1;
                     }
                  }
               } else if ((cellValue & 0xe000) == 32768 && player.row == cellMapRow && player.progress <= triggerLimit) {
                  int markerShape;
                  markerIndex = markerShape = cellValue & 0x1ff;
                  markerTimer = 10000;
               }
            }
         }
         // The full view clip is restored after every entry, since the row clip above is set only
         // for some entries.
         GameBase.graphics.setClip(0, 0, viewWidth, viewHeight);
         drawList[index] = 0;
      }
      // After the scene, the clip is reset to the whole screen for later drawing.
      setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
   }
}
