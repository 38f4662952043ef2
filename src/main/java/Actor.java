/** The sprites shared by every car on the track, set by GameScreen when a race loads. */
final class Actor {

    /** Drawn on the road under each car. */
    static Sprite shadowSprite;

    /** The car effects (exhaust, boost, sparks, dust): frames named by Node.effectFrames. */
    static Sprite overlaySprite;

    /** The player's car. */
    static Sprite carSprite;
}
