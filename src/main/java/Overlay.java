/** skeleton */
class Overlay {
}
