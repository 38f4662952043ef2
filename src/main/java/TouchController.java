/*
 * Turns pointer input into canvas key events and selections. The pointer callbacks only store the
 * point and press or release flags, or hand everything to Menu on screen 4; each update then tests
 * that point against the screen's zones, then its selectable regions from last to first, then the
 * fixed soft-key and top-strip buttons, pressing and releasing the matching key through
 * GameBase.canvas. After reset, the next update opens a collection window in which addRegion,
 * addZone and addControls record the screen's areas and a handler is chosen by screen id. paint
 * and paintControls draw the touch circle, tutorial hatching and race buttons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TouchController {

	/**
	 * Fixed at class initialisation, so every zone built from it keeps its position even if
	 * screenHeight changes later.
	 */
	private static final int bottomY = GameConfig.screenHeight;
	private static final int[] bgRegionRight = new int[] { GameConfig.screenWidth >> 1, 0, GameConfig.screenWidth, 20 };
	private static final int[] bgRegionLeft = new int[] { 0, 0, GameConfig.screenWidth >> 1, 20 };

	/**
	 * At 640 by 360 this spans x 480 to 640 and y 330 to 360.
	 */
	static final TouchZone rightSoftKeyRect = new TouchZone(GameConfig.keySoftRight, new int[] {
			(GameConfig.screenWidth >> 2) * 3, bottomY - 30, GameConfig.screenWidth, GameConfig.screenHeight });

	static final TouchZone leftSoftKeyRect = new TouchZone(GameConfig.keySoftLeft, new int[4]);

	// Left
	private static final TouchZone leftButtonRect = new TouchZone(GameConfig.keyArrowLeft, new int[] { 90, bottomY - 120,
			(GameConfig.screenWidth >> 1) - 15, GameConfig.screenHeight });
	// Right
	private static final TouchZone rightButtonRect = new TouchZone(GameConfig.keyArrowRight, new int[] {
			(GameConfig.screenWidth >> 1) + 15, bottomY - 120, GameConfig.screenWidth - 90, GameConfig.screenHeight });

	/**
	 * BOTTOM|LEFT puts the box above its anchor point: at height 360 it becomes { 0, 238, 72, 310
	 * }.
	 */
	private static TouchZone boostButtonRect = new TouchZone(GameConfig.keySelect, computeRect(0, bottomY - 50, 72, 72, Graphics.BOTTOM | Graphics.LEFT));
	/**
	 * TOP|HCENTER centres the 80-pixel width on x 470, giving { 430, 240, 510, 301 } at height
	 * 360; paintControls shows the next brake frame while this zone is hit.
	 */
	private static final TouchZone brakeButtonRect = new TouchZone(GameConfig.keyArrowDown,
			computeRect(470, bottomY - 120, 80, 61, Graphics.TOP | Graphics.HCENTER));

	// The pause button of a race (left soft key), and the whole screen as one fire zone
	private static final TouchZone pauseButtonRect = new TouchZone(GameConfig.keySoftLeft, new int[] { 0, 34, 80, 150 });
	/**
	 * In game modes 19 and 20 addControls pushes only this and the pause zone, and paint grows the
	 * touch circle only while this zone is collected.
	 */
	private static final TouchZone fullScreenRect = new TouchZone(GameConfig.keySelect, computeRect(0, 0,
			GameConfig.screenWidth, GameConfig.screenHeight, Graphics.TOP | Graphics.LEFT));

	// Input handlers
	private TouchHandler listener = null;
	private static TouchHandler defaultListener;
	static final TouchHandler courseListener;
	private static final TouchHandler retryToggleListener;
	private static final TouchHandler nextCourseToggleListener;
	private static final TouchHandler state25Listener;
	private static final TouchHandler state26Listener;

	static {
		// update picks among these by screen id: a toggle on screen 75 chosen by stageWon, the two
		// state handlers on screens 25 and 26, and this default otherwise; being static, they are
		// shared by every instance.
		defaultListener = new BaseTouchHandler();
		courseListener = new DistanceListener();
		retryToggleListener = new RetryToggleListener();
		nextCourseToggleListener = new NextCourseToggleListener();
		state25Listener = new State25TouchHandler();
		state26Listener = new State26TouchHandler();
	}

	// Touch state detection
	private int touchX = -10;
	private int touchY = -10;
	private boolean wasPressed;
	private boolean wasTouched;

	/**
	 * True for the one update after a press, because update copies pendingRelease into it and
	 * clears pendingRelease; that update is the one that sends a key tap.
	 */
	private boolean wasActive;
	private boolean pendingRelease;
	private Vector regions = new Vector();
	private Vector zones = new Vector();
	private Vector buttons = new Vector();
	// Regions and zones are only collected while this is set
	private boolean enabled;
	private boolean needsRebuild;
	/**
	 * Cleared when the handler accepts a region selection and set again by the update after a
	 * press; isZoneHeld answers from the active region only while it is set.
	 */
	private boolean idleFlag;
	// Key code currently held down
	private int heldKey;
	private boolean painted;

	/**
	 * Last region found under the touch, while hitZone is the last zone or button found; both stay
	 * set until reset, so the queries below also test the current point.
	 */
	private TouchZone activeZone;
	private TouchZone hitZone;
	private int blinkTimer;

	// Radius of the circle drawn around the touch point
	private int glowRadius;

	// Hint
	private int hintIndex;
	private static String[] hintTexts = new String[] { "gear up", "break", "turn left", "turn right",
			"release the boost" };

	private boolean hintDone;
	private TouchZone hintZone;

	// Frames the active zone stays reported after the touch left it
	private int holdFrames;

	public TouchController() {
		idleFlag = true;
		glowRadius = 0;

		// Fallback buttons that are never cleared, tested last in this order: both soft keys, then
		// the two top strips bound to KEY_POUND and KEY_STAR.
		buttons.addElement(leftSoftKeyRect);
		buttons.addElement(rightSoftKeyRect);

		TouchZone left = new TouchZone(Canvas.KEY_POUND, bgRegionLeft);
		buttons.addElement(left);
		TouchZone right = new TouchZone(Canvas.KEY_STAR, bgRegionRight);
		buttons.addElement(right);
	}

	public final void pointerPressed(int x, int y) {
		// On screens 58 and 78 any press or release also taps the left soft key before the usual
		// handling.
		if (GameScreen.screenId == 58 || GameScreen.screenId == 78) {
			pressKey(GameConfig.keySoftLeft);
			releaseKey(GameConfig.keySoftLeft);
		}
		// Screen 4 hands the pointer entirely to Menu, so none of the state here changes.
		if (GameScreen.screenId == 4) {
			Menu.pointerPressed(x, y);
			return;
		}
		touchX = x;
		touchY = y;
		pendingRelease = true;
		wasTouched = false;
	}

	public final void pointerDragged(int x, int y) {
		if (GameScreen.screenId == 4) {
			Menu.pointerDragged(x, y);
			return;
		}
		touchX = x;
		touchY = y;
	}

	public final void pointerReleased(int x, int y) {
		if (GameScreen.screenId == 58 || GameScreen.screenId == 78) {
			pressKey(GameConfig.keySoftLeft);
			releaseKey(GameConfig.keySoftLeft);
		}
		if (GameScreen.screenId == 11) {
			GameScreen.touchTriggered = true;
		}
		if (GameScreen.screenId == 69 && x > 160 && y > 300 && x < 320 && y < 350) {
			GameScreen.touchTriggered = true;
		}
		if (GameScreen.screenId == 4) {
			Menu.pointerReleased(x, y);
			return;
		}
		touchX = x;
		touchY = y;
		wasTouched = true;
	}

	public final void update() {
		// The previous call sent a tap, so the key it left held is released first; the point is
		// moved off screen unless isTouching still reports contact.
		if (wasActive) {
			idleFlag = true;
			releaseKey(heldKey);
			if (!isTouching()) {
				touchX = -10;
				touchY = -10;
			}
		}
		wasActive = pendingRelease;
		pendingRelease = false;
		wasPressed = wasTouched;
		if (needsRebuild) {
			// setEnabled(true) empties regions before setListener reads regions.size(), so the
			// threshold handed to the new handler here is 0.
			setEnabled(true);
			needsRebuild = false;
			if (75 == GameScreen.screenId) {
				setListener(GameScreen.stageWon ? nextCourseToggleListener : retryToggleListener);
			} else if (25 == GameScreen.screenId) {
				setListener(state25Listener);
			} else if (26 == GameScreen.screenId) {
				setListener(state26Listener);
			} else {
				setListener(defaultListener);
			}
		} else {
			if (enabled) {
				setEnabled(false);
			}
		}
		// Zones win over regions and buttons where they overlap, since a zone hit ends the call
		// here.
		if (checkZones(zones)) {
			return;
		}
		// Scanning from the last region added lets a region recorded later over an earlier one
		// take the touch; the handler gets the region's index, 2 for the third one added.
		for (int index = regions.size() - 1; index >= 0; index--) {
			TouchZone zone;
			if ((zone = (TouchZone) regions.elementAt(index)).contains(touchX, touchY)) {
				activeZone = zone;
				if (listener.onSelect(index)) {
					idleFlag = false;
				}
				// Only the update right after a press sends the region's key, as a press
				// immediately followed by a release.
				if (wasActive) {
					pressKey(zone.keyCode);
					releaseKey(zone.keyCode);
				}
				setEnabled(true);
				return;
			}
		}
		checkZones(buttons);
	}

	/**
	 * Tests in insertion order and stops at the first match; the key is pressed on every call
	 * while the point stays inside, so it stays held, and on the update after a press it is
	 * released at once and visited[menuDepth] is marked.
	 */
	private boolean checkZones(Vector vector) {
		int size = vector.size();
		for (int index = 0; index < size; index++) {
			TouchZone zone;
			if ((zone = (TouchZone) vector.elementAt(index)).contains(touchX, touchY)) {
				hitZone = zone;
				if (zone.keyCode != heldKey) {
					releaseKey(heldKey);
				}
				pressKey(zone.keyCode);
				if (wasActive) {
					releaseKey(zone.keyCode);
					GameScreen.visited[GameScreen.menuDepth] = true;
				}
				return true;
			}
		}
		return false;
	}

	private void pressKey(int keyCode) {
		GameBase.canvas.keyPressed(keyCode);
		heldKey = keyCode;
	}

	/**
	 * heldKey is cleared whatever code is given, so it only ever records the key of the latest
	 * press.
	 */
	private void releaseKey(int keyCode) {
		GameBase.canvas.keyReleased(keyCode);
		heldKey = 0;
	}

	public final void paint(Graphics graphics) {
		if (painted) {
			paintControls(graphics);
		}
		// The radius moves in steps of 4 between 0 and 8, growing while the touch lasts in
		// full-screen mode and shrinking after, so at 8 the circle is 16 pixels across.
		if (isTouching() && zones.contains(fullScreenRect)) {
			if (glowRadius < 8) {
				glowRadius += 4;
			}
		} else if (glowRadius > 0) {
			glowRadius -= 4;
		}
		if (glowRadius > 0) {
			graphics.setColor(16776960);
			graphics.drawArc(touchX - glowRadius, touchY - glowRadius, glowRadius << 1, glowRadius << 1, 0, 360);
			GameScreen.redrawScene = true;
		}
		// Screen 87 shows the tutorial hint; the full-screen clip is restored afterwards so later
		// drawing is not cut to the hinted zone.
		if (null != hintZone && GameScreen.screenId == 87) {
			int[] bounds = hintZone.bounds;
			graphics.setColor(16711680);
			int height = bounds[3] - bounds[1];
			graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], height);
			// Diagonal hatching over the hinted zone
			for (int lineX = bounds[0] - height; lineX < bounds[2]; lineX += 5) {
				// Each stroke runs height pixels right while dropping height pixels, a 45-degree
				// line; starting height pixels left of the zone lets the first strokes reach its
				// lower-left corner, and steps of 5 repeat them across.
				graphics.drawLine(lineX, bounds[1], lineX + height, bounds[3]);
			}
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
		graphics.setColor(16776960);
	}

	final void paintControls(Graphics graphics) {
		if (GameScreen.gameMode != 19 && GameScreen.gameMode != 20) {
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, bottomY, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.setColor(6710886);
			int brakeFrame = 2;
			int frameCount = GameScreen.widgets[41].getAnimFrameCount(0);
			blinkTimer++;
			if (blinkTimer >= frameCount) {
				blinkTimer = 0;
			}
			if (isHit(leftButtonRect)) {
				GameScreen.widgets[41].drawAnimFrame(graphics, 0, blinkTimer, (GameConfig.screenWidth >> 1) - 25,
						GameConfig.screenHeight, 0);
			} else {
				GameScreen.widgets[41].draw(graphics, 0, (GameConfig.screenWidth >> 1) - 25, GameConfig.screenHeight);
			}
			if (isHit(rightButtonRect)) {
				GameScreen.widgets[41].drawAnimFrame(graphics, 0, blinkTimer, (GameConfig.screenWidth >> 1) + 25,
						GameConfig.screenHeight, 1);
			} else {
				GameScreen.widgets[41].drawFrameWithFlags(graphics, 0, (GameConfig.screenWidth >> 1) + 25,
						GameConfig.screenHeight, 1);
			}
			if (isHit(brakeButtonRect)) {
				brakeFrame++;
			}
			GameScreen.widgets[41].draw(graphics, brakeFrame, 450, bottomY - 100);
			if (null != GameScreen.widgets && null != GameScreen.widgets[28]) {
				GameScreen.widgets[28].draw(graphics, 35, 0, GameConfig.screenHeight - 8 - 160 - 110);
			}
		}
	}

	public final void reset() {
		// Defers collection to the next update, which reopens it and picks a handler; zones are
		// emptied now, regions by that update.
		needsRebuild = true;
		activeZone = null;
		hitZone = null;
		zones.removeAllElements();
		painted = false;
	}

	public final void addRegion(int x, int y, int width, int height) {
		addAnchoredRegion(x, y, width, height, Graphics.TOP | Graphics.LEFT);
	}

	private void addAnchoredRegion(int x, int y, int width, int height, int anchor) {
		if (enabled) {
			int[] rect = computeRect(x, y, width, height, anchor);
			regions.addElement(new TouchZone(GameConfig.keySelect, rect));
		}
	}

	public final void setRegion(int index, int x, int y, int width, int height) {
		// Pads with placeholder zones so setElementAt stays in range: with 1 region and index 3,
		// three placeholders are added and the last becomes the new region. This works whether or
		// not collection is open.
		if (index >= regions.size()) {
			for (int size = regions.size(); size <= index; size++) {
				regions.addElement(new TouchZone(GameConfig.keySelect, new int[] { -1, -1, -1, -1 }));
			}
		}
		regions.setElementAt(new TouchZone(GameConfig.keySelect, computeRect(170, y, width, height, Graphics.TOP | Graphics.LEFT)), index);
	}

	public final void addZone(int keyCode, int x, int y, int width, int height, int anchor) {
		// Only when both sides are under 72 is the width widened to 72, height kept: 40 by 40
		// becomes 72 by 40.
		if (width < 72 && height < 72) {
			width = 72;
		}
		int[] rect = computeRect(x, y, width, height, anchor);
		pushZone(new TouchZone(keyCode, rect));
	}

	private void pushZone(TouchZone zone) {
		if (enabled) {
			zones.addElement(zone);
		}
	}

	// Converts an anchored rectangle into { left, top, right, bottom }
	private static int[] computeRect(int x, int y, int width, int height, int anchor) {
		// HCENTER centres horizontally, RIGHT right aligns, VCENTER centres vertically, BOTTOM
		// bottom aligns. For example x=100, width=72, HCENTER gives left 64, right 136.
		int right = x + width;
		if ((Graphics.HCENTER & anchor) != 0) {
			int half = width >> 1;
			x -= half;
			right -= half;
		} else if ((Graphics.RIGHT & anchor) != 0) {
			right = x;
			x -= width;
		}
		int bottom = y + height;
		if ((Graphics.VCENTER & anchor) != 0) {
			int half = height >> 1;
			y -= half;
			bottom -= half;
		} else if ((Graphics.BOTTOM & anchor) != 0) {
			bottom = y;
			y -= height;
		}
		return new int[] { x, y, right, bottom };
	}

	public final void setListener(TouchHandler handler) {
		listener = handler;
		if (enabled) {
			handler.setThreshold(regions.size());
		}
	}

	private void setEnabled(boolean value) {
		enabled = value;
		if (enabled) {
			regions.removeAllElements();
			if (null != hintZone) {
				hintIndex = 0;
			}
		}
	}

	final void addControls() {
		if (enabled) {
			painted = true;
			pushZone(pauseButtonRect);
			if (GameScreen.gameMode == 19 || GameScreen.gameMode == 20) {
				pushZone(fullScreenRect);
				return;
			}
			// After the pause zone the order is the keyUp zone, brake, left, right and boost, one
			// for one with hintTexts; at 640 by 360 this first zone is { 563, 288, 640, 360 }.
			addZone(GameConfig.keyUp, GameConfig.screenWidth, bottomY, 77, 72, Graphics.BOTTOM | Graphics.RIGHT);
			pushZone(brakeButtonRect);
			pushZone(leftButtonRect);
			pushZone(rightButtonRect);
			pushZone(boostButtonRect);
		}
	}

	final void addFullScreenZone() {
		pushZone(fullScreenRect);
	}

	public final boolean runTutorial() {
		if (hintDone) {
			hintZone = null;
			return true;
		}
		if (hintIndex >= hintTexts.length) {
			hintIndex = 0;
			hintDone = true;
			hintZone = null;
			return true;
		}
		// Offset by one skips the pause zone, which addControls pushes first.
		hintZone = (TouchZone) zones.elementAt(hintIndex + 1);
		GameScreen.setClipArea(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// The car is drawn steering towards the hinted turn.
		if (hintZone.keyCode == GameConfig.keyArrowLeft) {
			Node.steering = -2;
		} else if (hintZone.keyCode == GameConfig.keyArrowRight) {
			Node.steering = 2;
		} else if (hintZone.keyCode == Canvas.KEY_NUM1) {
			Node.steering = -4;
		} else if (hintZone.keyCode == Canvas.KEY_NUM3) {
			Node.steering = 4;
		}
		// The race scene, its background and its HUD, as the countdown's frame draws them
		GameScreen.placeCamera();
		GameScreen.drawRaceScene();
		GameScreen.drawHud();
		GameScreen.drawTextScaled(new StringBuffer().append("Touch the area to ").append(hintTexts[hintIndex]).toString(), 2,
				GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, GameConfig.screenWidth, -1, 33, true);
		// The hint advances only on the update right after a press that lands inside the hatched
		// zone; holding or dragging into it does not count.
		if (wasActive && hintZone.contains(touchX, touchY)) {
			hintIndex++;
		}
		return false;
	}

	public final void setHintDone(boolean done) {
		hintDone = done;
	}

	public final boolean isHintDone() {
		return hintDone;
	}

	public final void clearRegions() {
		if (enabled) {
			regions.removeAllElements();
		}
	}

	public final boolean isZoneHeld() {
		if (null == activeZone) {
			return false;
		}
		// While idle and still inside the region it reports held and arms one call of grace, so a
		// touch that slips off stays held once more.
		if (idleFlag && activeZone.contains(touchX, touchY)) {
			holdFrames = 1;
			return true;
		}
		if (holdFrames > 0) {
			holdFrames--;
			return true;
		}
		return false;
	}

	public final boolean isHit(TouchZone zone) {
		if (null == hitZone) {
			return false;
		}
		// Compares identity, whereas isKeyHit compares key codes, so the soft-key button and the
		// pause zone, both keySoftLeft, are told apart here but not there.
		if (zone == hitZone && hitZone.contains(touchX, touchY)) {
			return true;
		}
		return false;
	}

	public final boolean isKeyHit(int keyCode) {
		if (null == hitZone) {
			return false;
		}
		if (keyCode == hitZone.keyCode && hitZone.contains(touchX, touchY)) {
			return true;
		}
		return false;
	}

	private boolean isTouching() {
		if (!wasPressed && !wasTouched) {
			return false;
		}
		return true;
	}

	final void addTextRegion(String text, int font, int x, int y, int anchor) {
		int width;
		// Narrow labels get a fixed box: one 90 wide is widened to 140, one 130 wide keeps 130;
		// the text height gains 10 below.
		if ((width = GameScreen.textWidth(text, font)) < 120) {
			width = 140;
		}
		if ((anchor & Graphics.LEFT) != 0) {
			x -= 10;
		}
		if ((anchor & Graphics.TOP) != 0) {
			y -= 2;
		}
		addAnchoredRegion(x, y, width, GameScreen.textHeight(text, font) + 10, anchor);
	}
}
