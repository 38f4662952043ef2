/**
 * Game screen logic kept entirely in static state; this part drives the swing minigame through the
 * RACE_* states held in turnCounter.
 */
public final class GameScreen extends GameBase { 

	//screen setting
	static int screenId;
	
	//race status
	private static final int RACE_CTRL = 0;
	private static final int RACE_START = 1;
	private static final int RACE_READY = 2;
	private static final int RACE_FLY = 3;
	private static final int RACE_FALLING = 4;
	private static final int RACE_RESULT = 5;	
	
	private static int turnCounter;
	private static int bounceCount,roundCount;
	private static int lastBonus;	
	private static int carFrame;
	private static int angle,angularSpeed;
	private static int offsetX, offsetY;
	private static int velX, velY;
	private static int posX, posY;
	private static int speedScale;
	private static int speedA, speedB;
	private static int levelOffset;
	private static int slideTime = 0;
	private static int startDelay;
	private static int scrollA, scrollB, scrollC;
	
	//angle control
	private static int tiltCount;
	private static int steerRate;

	//heightmap
	static int mapWidth, mapHeight;
	static byte[] tileBytes;
	static short[] cellData;
	static byte[] byteTable1;
	static byte[] byteTable2;
	static int currentTurn;
	private static int sampleCount;
	private static int sampleColumn;
	static short[] heights;
	private static short[] segmentBoundsMax; 
			
	//bonus effects
	private static Effect tileSetA;
	private static Effect tileSetB;

	private static int[] sortedCells = new int[7 * ((GameScreen)null).cellStride];
	private static int sortedCount;
	private static int cursor;
	private static int menuFrame;			
	private static int bandColor;

	static boolean paused = false;
	static boolean needsInit;
	static int frameStep;
	static boolean ready;
	static boolean active;
	private static StringBuffer textBuffer;
	static int slotIndex;
	static int slotCount;
	static Sprite[] widgets;
	private static Sprite[] fonts;
	static int[] layoutValues;
	static short[][] tileRows;
	static int areaX;
	static int areaY;
	static int areaWidth;
	static int areaHeight;
	static int levelIndex;
	static int stageIndex;
	static int[] stageValues;
	static short[][][] behaviorData;
	static int[][][] stageTables;

	private static int[] cellOffsets;
	private static int[] cellSpans;
	private static int[] drawY;
	private static int countA;
	private static int countB;
	private static int carRotation;
	private static int carY2;
	private static int carOffset;
	private static int layerTopY;
	private static int recoverTimer;
	private static int labelHeight;
	private static int labelWidth;
	private static int bgColor;
	static int frameCount;
	static int screenWidth, screenHeight;
	private static int clipWidth;
	private static int screenHeight2;
	static int clipTop, clipBottom;
	private static int cameraOffsetX;
	
	private static int cellAt(int x, int y){
		return cellData[x * mapHeight + y];
	}	
	/**
	 * A packed cell holds its index in bits 16-23, a type flag in bit 14 (A) or bit 15 (B), and a
	 * power value in the low bits.
	 */
	private static int getCellIndex(int cell){
		return cell >>> 16 & 0xFF;
	}
	private static boolean isCellB(int cell){
		return((cell&0x8000)!=0);
	}		
	private static int makeCellA(int cell, int power){
		return((cell<<16)|0x4000|power);
	}
	private static int makeCellB(int cell, int power){
		return((cell<<16)|0x8000|power);
	}	
	/**
	 * Shifts entries [index, sortedCount) one slot up; the caller must ensure sortedCount is below
	 * the array capacity and must bump sortedCount itself.
	 */
	private static void insertCell(int y, int x, int index){
		for(int i=sortedCount;i>index;i--){
			sortedCells[i]=sortedCells[i-1];
		}
		sortedCells[index]=makeCellB(y,x);
	}
	
	private static boolean isVisibleAt(Node node, int cell, int baseY) {
		
	    if (node.delay > 0 || node.isInactive()) {
	        return false;
	    }

	    // Only type-A cells (0x4000) can be visible; the node must also reach the higher of the
	    // two segment bound ends.
	    switch (cell & 0xE000) {
	        case 0x4000: {
	            int index = byteTable2[cell & 0x1FF] & 0xFF;

	            if (isPassableTile(index)) {
	                return false;
	            }

	            int v0 = index << 2;
	            int firstY = segmentBoundsMax[v0 + 1] + baseY;
	            int secondY = segmentBoundsMax[v0 + 3] + baseY;
	      
	            if (node.y >= Math.min(firstY, secondY)) {
	                return true;
	            }

	            return false;
	        }

	        case 0xA000: {
	            return false;
	        }

	        default: {
	            return false;
	        }
	    }
	}

	static final void drawScrollingLayer() {		
		if(cellSpans[7] <= 0){
			return;
		}		
		
		intersectClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		graphics.setColor(bgColor);		
		fillRectClipped(clipBottom-cameraOffsetX, 95, clipWidth, drawY[7]-95);		
				
		intersectClip(cellOffsets[7], clipTop, cellSpans[7], screenHeight2);

		int r  = carY2 + carOffset;
		if ( r < drawY[7]){
			r = drawY[7];
		}
		
		// carY2 is temporarily shifted down by 95 for drawing and restored below, so the stored
		// value is unchanged after the call.
		if (carY2 < 100){
			carY2 += 95;
		}	
	
		// With sceneLayout flag 6 set to 1, the band scrolls with frameCount and starts one label
		// width off-screen so there is no gap at the left edge.
		int drawX = Config.sceneLayout[levelIndex * 7 + 6]==1? -labelWidth+(frameCount%labelWidth):recoverTimer;		
		for (; drawX < screenWidth; drawX += labelWidth) 	{
			widgets[countB].setPalette(0);
			widgets[countB].drawFrameTransformed(graphics, Config.sceneLayout[levelIndex * 7 + 2], drawX, carY2-labelHeight+Config.sceneLayout[levelIndex * 7 + 5], 0);
		}		
		widgets[countA].setPalette(0);
		int s=widgets[countA].getAnimationLength(menuFrame);
		if(carRotation > (layerTopY <<1)){			
			widgets[countA].drawAnimation(graphics, menuFrame, frameCount % s, carRotation+(layerTopY <<1), carY2, 0);			
		}else if(carRotation < -(layerTopY <<1)){			
			widgets[countA].drawAnimation(graphics, menuFrame, frameCount % s, carRotation-(layerTopY <<1), carY2, 0);			
		}else{
			widgets[countA].drawAnimation(graphics, menuFrame, frameCount % s, carRotation, carY2, 0);			
		}
		
		if(carRotation >0 ){
			widgets[countA].drawAnimation(graphics, menuFrame, frameCount % s, carRotation-layerTopY, carY2, 0);			
		}else if(carRotation < 0){
			widgets[countA].drawAnimation(graphics, menuFrame, frameCount % s, carRotation+layerTopY, carY2, 0);
		}
		if (carY2 < 100){
			carY2 -= 95;
		}
		
		if( r  < drawY[7]){			
			graphics.setColor(bandColor);		
			fillRectClipped(0-cameraOffsetX, r, clipWidth, drawY[7]-r+1);
		}
		
	}	
	
	private static void initHeights(){
		heights = new short [mapWidth * currentTurn];
		sampleCount = 0;
		sampleColumn = 0;
	}
	
	private static void clearHeights(){
		heights = null;
		sampleCount = 0;
		sampleColumn = 0;
	}
	
	/**
	 * Accumulates dy samples per column for height row max-1 and divides the sum by the sample
	 * count when the column changes. Inputs with max below 1 are ignored. A row at or beyond
	 * currentTurn only finalizes the previous column.
	 */
	static void addHeightSample(int max, int columnId, int dy){
		if (max < 1) {
			return ;
		}		
		max -= 1;
		if (max >= currentTurn) {
			if (columnId < sampleColumn ) {
				 // finalize previous column
	            if (sampleCount > 1) {
	                heights[(max-1)*mapWidth + sampleColumn ] /= sampleCount;
	            }	            
	            sampleCount = 1;
	            sampleColumn = columnId ;
			}
			return ;
		}		
		if (columnId == sampleColumn ) {			
			heights[max*mapWidth + columnId ] += dy;
			sampleCount += 1;
		} else {
			if (sampleCount > 1) {
				if (columnId < sampleColumn ) {
					heights[(max-1)*mapWidth + sampleColumn ] /= sampleCount;
				} else {
					heights[max*mapWidth + sampleColumn ] /= sampleCount;
				}
			}
			heights[max*mapWidth + columnId ] += dy;
			sampleCount = 1;
			sampleColumn = columnId ;
		}		
	}	
	
	
	
	private static void drawSwingGame() {
		int[] outArgs = new int[4];
		
		
		
		//draw the background
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			// far layer		
			scrollTo(scrollA, 0);						
			int baseY = screenHeight - widgets[40].getFrameHeight(0);
			int stepX = widgets[13].getFrameWidth(0);
			int lowY = baseY - widgets[13].getFrameHeight(0);
			int p = scrollA;
			int col = 0;
			while (p < screenWidth) {
				if (p > -stepX) 	{
					widgets[13].drawFrame(graphics, 0, col * stepX, lowY-widgets[13].getFrameOffsetY(0, 0));
				}
				p += stepX;
				col++;
			}
				
			scrollTo(0, 0);
			scrollTo(scrollB, 0);
			widgets[14].getFrameWidth(0);
			widgets[14].getFrameHeight(0);			
			
			// area above the ground
			scrollTo(0, 0);
			graphics.setColor(0x40B0D8);			
			graphics.fillRect(0, 0, screenWidth, lowY);
						
			// ground
			scrollTo(scrollC, 0);
			int stepX2 = screenWidth;
			int tmp3 = baseY;
			col = 0;
			int p2=scrollC;
			while (p2 < screenWidth) {
				if (p2 > -stepX2){
					widgets[40].drawFrame(graphics, 1, col * stepX2, tmp3);
				}
				p2 += stepX2;
				col++;
			}
		}
			
		scrollTo(0, 0);
		if(screenId!=75&&screenId!=28){
			widgets[28].drawFrame(graphics, 35, 0, screenHeight - 8 - 160 -75);
		}
		
				
		widgets[39].drawFrame(graphics, 1, 240, Config.topY);
		widgets[39].frames.getRect(1, 2, outArgs, 0);
		widgets[25].drawFrame(graphics, Config.spriteIds[carFrame + 1], 240 + outArgs[0], Config.topY + outArgs[1]);
		widgets[39].frames.getRect(1, 0, outArgs, 0);
		//draw lifeLeft
		fonts[0].setPalette(1);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("x");
		// Lives left are shown as 3 minus the landings so far.
		textBuffer.append(3 - bounceCount);		
		
		drawText(textBuffer.toString(), 0, 240 + outArgs[0], Config.topY + outArgs[1], 20);		
		widgets[39].frames.getRect(1, 1, outArgs, 0);		
		fonts[0].setPalette(1);
		drawText(getString(30), 0, 240 + outArgs[0], Config.topY + outArgs[1],20);	
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(roundCount);
		textBuffer.append("/");
		textBuffer.append(behaviorData[levelIndex][stageIndex][1]);		
		
		drawText(textBuffer.toString(), 0, 240 + outArgs[0]+outArgs[2], Config.topY + outArgs[1],24);
		// contents according to states
		scrollTo(scrollC, 0);
		switch (turnCounter) {
			case RACE_CTRL:
			case RACE_START:
			case RACE_READY: {
				widgets[39].frames.getRect(0, 0, outArgs, 0);
				graphics.setColor(0xFFFFFF);
				graphics.drawLine(50 + outArgs[2],
						Config.bottomY + outArgs[1] - 50, 50 + outArgs[2] - offsetX,
						Config.bottomY + outArgs[1] + offsetY);
				widgets[39].drawFrame(graphics, 0, 50, Config.bottomY);
				widgets[39].drawFrame(graphics, 2, 50 + outArgs[2], Config.bottomY);
				widgets[25].drawFrame(graphics, Config.spriteIds[carFrame], 50
						+ outArgs[2] - offsetX, Config.bottomY + outArgs[1]
						+ offsetY);
				break;
			}
			case RACE_FLY: {
				widgets[39].frames.getRect(0, 0, outArgs, 0);
				widgets[39].drawFrame(graphics, 0, 50, Config.bottomY);
				widgets[39].drawFrame(graphics, 2, 50 + outArgs[2], Config.bottomY);
				widgets[25].drawFrame(graphics, Config.spriteIds[carFrame], 50
						+ outArgs[2] - offsetX, Config.bottomY + outArgs[1]
						+ offsetY);
				break;
			}
			case RACE_FALLING:
			case RACE_RESULT: {
				widgets[39].frames.getRect(0, 0, outArgs, 0);
				widgets[39].drawFrame(graphics, 0, 50, Config.bottomY);
				
				if (!tileSetA.isFinished() || !tileSetB.isFinished())
				{
	                if (tick / 2 % 2 == 0 && lastBonus > 0)
	                {
	                    // Blinks the frame of the zone hit: a bonus of 400 gives frame 1+2=3, and
	                    // 100 gives frame 4+2=6.
	                    final int v3 = 4 - lastBonus / 100 + 1;
	                    widgets[39].drawFrame(graphics, v3 + 2, 50 + outArgs[2], Config.bottomY);
	                } else
	                {
	                    widgets[39].drawFrame(graphics, 2, 50 + outArgs[2], Config.bottomY);
	                }
	            } else
	            {
	                widgets[39].drawFrame(graphics, 2, 50 + outArgs[2], Config.bottomY);
	            }
	
	            if (tileSetA != null && tileSetB != null)
	            {
	                final int v4 = widgets[25].getFrameHeight(Config.spriteIds[carFrame]);
	                final int v5 = 50 + outArgs[2] - offsetX;
	                final int v6 = ((Config.bottomY + outArgs[1]) + offsetY) + v4;
	
	                if (tileSetA.isFinished() && tileSetB.isFinished())
	                {
	                    widgets[25].drawFrame(graphics, Config.spriteIds[carFrame + 3], v5, v6);
	                } else
	                {
	                    tileSetA.draw();
	                    if (!tileSetB.isFinished())
	                    {
	                        tileSetB.draw();
	                    }
	                    widgets[25].frames.getRect(Config.spriteIds[carFrame + 3],offsetX < 0 ? 0 : 1, outArgs, 0);
	                    fonts[2].setPalette(2);
	                    // The bonus label rises by the frame height scaled by slideTime, which
	                    // grows with each frame while the effects run.
	                    drawText(String.valueOf(lastBonus), 2, (v5 + outArgs[0]), (v6 + outArgs[1]) - fromFixed(outArgs[3] * slideTime), 17);
	                }
	            }
				
				
				break;
			}
			default:
				break;
		}
		scrollTo(0, 0);
		
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		widgets[39].drawFrame(graphics, 7, 0, 0);
		
		widgets[39].frames.getRect(7, 0, outArgs, 0);
		fonts[2].setPalette(0);
		drawText(getString(57), 2, outArgs[0], outArgs[1], 20);
		
		fonts[2].setPalette(2);
		if (turnCounter == RACE_READY && (tick / 6) % 2 == 0 && startDelay > -1) {
			int t2 = 0x87 + levelOffset;
			int x2 = screenWidth >> 1;
			int y2 = screenHeight >> 1;
			drawText(getString(t2), 2, x2, y2, 3);
			
		} else if (turnCounter == RACE_FALLING && tileSetA.isFinished() && tileSetB.isFinished()
				&& (tick / 6) % 2 == 0) {
			int t2 = 0x88 + levelOffset;
			int x2 = screenWidth >> 1;
			int y2 = screenHeight >> 1;
			drawText(getString(t2), 2, x2, y2, 3);
		} else if (turnCounter == RACE_CTRL) {
			drawSelection();
		}		
	}
	
	private static void initSwingGame() {
		// Each car takes four consecutive spriteIds entries: +0 swinging, +1 HUD icon, +2 landing
		// effect, +3 landed pose.
		carFrame = behaviorData[levelIndex][stageIndex][3] << 2;
		bounceCount = 0;
		turnCounter = RACE_CTRL;
		roundCount = 0;
		randomizeSwing();
		scrollA = 0;
		scrollB = 0;
		scrollC = 0;
	}
	
	private static void resetSwing() {
		// The start angle is maxAngle scaled by speedA percent (100 to 130), so a swing may begin
		// beyond the clamp and is pulled back on the first update.
		angle = (toFixed(Config.maxAngle) * speedA) /100;
		steerRate = (Config.angleScale * behaviorData[levelIndex][stageIndex][2]) /100;		
		angularSpeed = 0;
		// The offsets are computed here with the previous speedScale, which is only updated a few
		// lines later; updateSwing recomputes them with the new value.
		offsetX = fromFixed(speedScale * sin(fromFixed(angle)));
		offsetY= fromFixed(speedScale * cos(fromFixed(angle)));
		velX = 0;
		velY = 0;
		posX = 0;
		posY = 0;
		// speedScale is the swing radius: 80 scaled by speedB percent, so 80 to 88 for speedB
		// between 80 and 110.
		speedScale=(80*speedB)/100;
		startDelay = 0;
		slideTime = 0;
		tileSetA = null;
		tileSetB = null;
		lastBonus = 0;
	}

	private static void updateSwingGame() {
		
		int[] outArgs=new int[4];
		switch (turnCounter) {
		case RACE_CTRL: {			
			if (needsInit) {		
				needsInit = false;		
				resetSwing();
				cursor = 0;	
								
				showMessage(39,cursor, false);
			}
			updateSwing();
			// Each message entry in frameTable[39] occupies two values, so length/2 is the count
			// of pages; once the key has stepped past the last page, play moves to RACE_START.
			if (cursor >= Config.frameTable[39].length/2) {				
				needsInit=true;
				turnCounter = RACE_START;
			}else{
				if(isKeyPressed(5)){					
					resetMenu();					
					cursor++;
					if (cursor < Config.frameTable[39].length/2) {			
					
						showMessage(39,cursor,false);
					}
				}				
			}
			break;
		
		}	
		case RACE_START: {         
            if (needsInit) {
                needsInit = false;
            }
            updateSwing();
            scrollA -= 1;
            scrollB -= 2;
            scrollC -= 3;
            widgets[39].frames.getRect(0, 0, outArgs, 0);
            // Scrolling stops when the landing target (50 + outArgs[2]) sits at the screen centre.
            // The far, middle and ground layers move at 1, 2 and 3 pixels per frame, giving
            // parallax.
            if (scrollC <= -((50 + outArgs[2]) - (screenWidth >> 1))) {
                needsInit = true;
                turnCounter = RACE_READY;                       
            }
		}		
			break;   
		case RACE_READY: {           
           if (needsInit) {
               needsInit = false;
           }      

           updateSwing();

           if (startDelay <= -1) {
               startDelay += frameStep;
           }      

           // A press is only accepted once startDelay has climbed back above -1.
           if (startDelay <= -1 || (!isKeyPressed(5) && !isKeyPressed(18))) {
               break;
           }
           // Launch velocity is tangent to the swing: speedScale times angular speed, split by
           // cos/sin of the angle, with the horizontal part negated to match offsetX being
           // subtracted when drawing. Both are doubled and scaled by scaleMultiplier/scaleDivisor.
           velX = (-fromFixed((speedScale * fromFixed(angularSpeed) * cos(fromFixed(angle))) / scaleDivisor) << 1) * scaleMultiplier;
           velY = (fromFixed((speedScale * fromFixed(angularSpeed) * sin(fromFixed(angle))) / scaleDivisor) << 1) * scaleMultiplier;
           // Position switches to fixed point here so RACE_FLY can add fractional velocity steps
           // without losing precision.
           posX = toFixed(offsetX);
           posY = toFixed(offsetY);    

           needsInit = true;
           turnCounter = RACE_FLY;         
       } 
			break;
			
		case RACE_FLY: {			
			if (needsInit) {
                needsInit = false;                 
            }
            widgets[39].frames.getRect(0, 0, outArgs, 0);        
            int v4 = widgets[25].getFrameHeight(Config.spriteIds[carFrame]);
            int v1 = (-outArgs[1]) - v4;

            // v1 is the ground line relative to the pivot frame; while the car is above it,
            // integrate position and add gravity to velY each frame.
            if (offsetY < v1) {
                posX = posX + (fromFixed(velX * frameStep));
                posY = posY + (fromFixed(velY * frameStep));
                velY = velY + Config.gravity;
                offsetX = fromFixed(posX);
                offsetY = fromFixed(posY);

                // Overshoot past the ground is snapped back so the landing effects spawn exactly
                // on the ground.
                if (offsetY > v1) {
                    offsetY = v1;
                } 
                break;
            }
            offsetY = v1;
            velX = 0;
            velY = 0;      
            // Effects are created only once per landing; resetSwing sets them back to null before
            // the next throw.
            if (tileSetA == null){
            	tileSetA = new Effect(widgets[25].frames, 50 + outArgs[2] - offsetX, Config.bottomY + outArgs[1] + offsetY + v4);
            	tileSetA.startAnimation(Config.spriteIds[carFrame + 2], 1);
            }

            if (tileSetB == null){
            	tileSetB = new Effect(widgets[25].frames, 50 + outArgs[2] - offsetX, Config.bottomY + outArgs[1] + offsetY + v4);
            	tileSetB.startAnimation(3, 1);
            } 

            needsInit = true;
            turnCounter = RACE_FALLING;
            bounceCount = bounceCount + 1;
            slideTime = 0;          
            int[] k = new int[4];
            int leftEdge = 0;
            int rightEdge = 0;
            int pos = 0;

            // find the landing zone the car hit
            while (pos < 4) {
                widgets[39].frames.getRect(2, pos, k, 0);
                leftEdge = k[0] + 0;
                rightEdge = 0 - k[0];

                if (-offsetX > leftEdge && -offsetX < rightEdge) {  
                    lastBonus = (4 - pos) * 100;
                    roundCount += lastBonus;
                    break;
                }
                pos++;
            }

            playSound(1, -1, 1, 100, 0);
            break;
		}
		case RACE_FALLING: {
			if (needsInit) {
                needsInit = false;
            }      

            if (tileSetA == null || tileSetA.isFinished()) {
            	 // After the third landing, the result is entered without waiting for a key press.
            	 if (isKeyPressed(5) || isKeyPressed(18) || bounceCount == 3) {
                     needsInit = true;

                     // With fewer than 3 landings, a new random swing is rolled and play returns
                     // straight to RACE_READY, skipping the control and scroll-in states.
                     if (bounceCount < 3) {
                         needsInit = true;
                         randomizeSwing();
                         resetSwing();
                         updateSwing();
                         turnCounter = RACE_READY;
                     } else {
                         active = true;
                         updateAction();
                         turnCounter = RACE_RESULT;
                     }
                 }
            } else {
            	 tileSetA.update();
                 tileSetB.update();
                 slideTime += frameStep;
            }
			break;
		}
		
		case RACE_RESULT:
			if(needsInit){
				needsInit=false;
			}
			break;
		default:
			break;
		}
		
		drawSwingGame();
		
	}
	
	private static void randomizeSwing() {
		tiltCount = 0;		
		speedA = randomInt(100, 130);
		speedB = randomInt(80, 110);
	}

	
	private static void updateSwing() {
		int tmp;
		// The step is capped at inputRate >> 3 so a long frame cannot push the angle far past the
		// clamp in a single update.
		if ((tmp = frameStep) > (inputRate >> 3)){
			tmp = (inputRate >> 3);
		}
		angularSpeed += (steerRate * tmp);
		angle = (angle - fromFixed(angularSpeed * tmp));
		// reverse the swing direction when the angle changes sign
		if (((steerRate & 0x8000) ^ (fromFixed(angle) & 0x8000)) != 0){
			steerRate = (~steerRate + 1);
		}
		// clamp to the maximum swing angle
		if (abs(angle) > toFixed(Config.maxAngle)){
			angle = toFixed(Config.maxAngle);
			// After the sign flip above, a negative steerRate means the swing was heading to the
			// negative side, so the clamped angle is mirrored there.
			if ((steerRate & 0x8000) != 0){
				angle = (~angle + 1);
			}			
			angularSpeed = 0;
		}
		// offsetX/offsetY are the car's position on a circle of radius speedScale around the
		// pivot, recomputed from the new angle every update.
		offsetX = (fromFixed(speedScale * sin(fromFixed(angle))));
		offsetY = (fromFixed(speedScale * cos(fromFixed(angle))));
	
	}
	
}
