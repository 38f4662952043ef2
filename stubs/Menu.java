import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the screen that promotes other games (outside code of the ad kind, not part of
 * this project). It only shows its title and lets the player leave back to the main menu: by
 * OK or back (a fresh press), or by a touch.
 */
final class Menu {

	private static int width;
	private static int height;
	private static String title;
	// A key counts only after a frame without keys, so the press that opened the screen does not
	// close it.
	private static boolean armed;
	private static boolean touched;

	static void setup(MIDlet midlet, GameScreen screen, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isExtended() {
		return true;
	}

	static int variant() {
		return 0;
	}

	static boolean isAvailable() {
		return true;
	}

	static void show(String text, int unused) {
		title = text;
		armed = false;
		touched = false;
	}

	static void draw(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		if (title != null) {
			g.drawString(title, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	/**
	 * Codes: 0 none, 21 up, 32 down, 23 left, 24 right, 25 OK, 26 back. Returns true to leave.
	 */
	static boolean handleKey(int code) {
		if (touched || armed && (code == 25 || code == 26)) {
			return true;
		}
		armed = code == 0;
		return false;
	}

	/** TouchController forwards the end of a touch here (GameScreen hands it the release). */
	static void pointerPressed(int x, int y) {
		touched = true;
	}

	static void pointerDragged(int x, int y) {
	}

	static void pointerReleased(int x, int y) {
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}
}
