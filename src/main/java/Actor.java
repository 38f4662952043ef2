/** skeleton */
class Actor {
}
