/*
 * Starts the game as a MIDlet: the constructor builds a GameScreen without a display, stores the
 * Display in GameBase, initialises and starts the screen and sets up Menu at the configured size,
 * printing any exception. startApp repeats a shorter setup only if gameScreen is still null and
 * otherwise resumes it; destroyApp calls GameBase.exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTOPG extends MIDlet {
	static GloftTOPG instance;

	static GameScreen gameScreen = null;

	public GloftTOPG() {
		instance = this;

		try {
			gameScreen = new GameScreen(this, null);

			GameBase.display = Display.getDisplay(this);
			gameScreen.init();
			gameScreen.start();
			Menu.setup(this, gameScreen, GameConfig.screenWidth, GameConfig.screenHeight);
			return;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}
	}

	public final void startApp() {
		if (gameScreen == null) {
			try {
				gameScreen = new GameScreen(this, Display.getDisplay(this));
				gameScreen.start();
				Menu.setup(this, gameScreen, GameConfig.screenWidth, GameConfig.screenHeight);
				return;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				return;
			}
		}

		gameScreen.resume();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			GameBase.exit();
		}
	}
}
