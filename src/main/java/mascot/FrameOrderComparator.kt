/*
 * Compares only the first element of each pair, so pairs with equal indexes compare as equal
 * whatever their drawable id.
 */
package mascot

/** Orders (frame index, drawable id) pairs by frame index. */
class FrameOrderComparator : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int = a.first.compareTo(b.first)
}
