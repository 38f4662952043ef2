/** skeleton */
class Entity {
}
