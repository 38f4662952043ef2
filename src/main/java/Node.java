/** skeleton */
class Node {
}
