/** Declared by GameScreen (entities, activeEntity) and not otherwise used. */
final class Entity {
}
