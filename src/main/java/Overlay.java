/** GameScreen creates one and does not otherwise use it. */
final class Overlay {
}
