/**
 * The rocket stage (mode 20): image slots, launch gauges and flight constants. Angles use 1024
 * units per turn; speeds and accelerations are fixed point per frame. Arrays are indexed by the
 * stage (one stage).
 */
final class GameData {

	/** Car tops, body, rocket and launcher: frames of widgets[25] and their image slots. */
	static final int[] carImageIds = { 0, 1, 2, 3, 4, 5 };
	static final int bodyImage = 3;
	static final int rocketImage = 4;
	static final int launcherImage = 5;

	/** Image slots built from the parts: the car without and with the rocket. */
	static final int carImage = 20;
	static final int rocketCarImage = 21;

	/** Marker frames of widgets[26], kept in image slots markerImageBase + i. */
	static final int[] markerFrames = { 3, 4 };
	/**
	 * Marker frame i goes to slot 10 + i, so 10 and 11, clear of the built car slots 20 and 21.
	 */
	static final int markerImageBase = 10;

	/** Car top (index into carImageIds) of each stage. */
	static final int[] stageCars = { 0 };

	/** Distance of the three flights that the stage shows as its goal. */
	static final int[] targetDistances = { 6000 };

	/** Angle gauge: start, limits and step per frame of each stage. */
	static final int startAngle = GameBase.toAngle(45);
	static final int minAngle = GameBase.toAngle(15);
	static final int maxAngle = GameBase.toAngle(75);
	static final int[] angleSpeeds = { GameBase.toAngle(2) };

	/** Power gauge (20 to 50) step per frame of each stage. */
	static final int[] powerSpeeds = { 1 };

	/** Frames of thrust, as fuel and its use per frame. */
	static final int startFuel = 40;
	/**
	 * Forty fuel burned at one per frame gives forty frames of thrust.
	 */
	static final int fuelBurn = 1;

	/** Fall and slowing once the fuel is out. */
	static final int gravity = 1 << (GameConfig.fixedShift - 1);
	/**
	 * Gravity is half a fixed unit per frame; drag is a tenth of one, rounded down.
	 */
	static final int drag = (1 << GameConfig.fixedShift) / 10;
}
