package app.buffer

import n8.e0

/**
 * Returns the index of the segment of this byte string that contains [pos]; that is, the
 * smallest `i` such that `offsets[i] > pos`.
 */
fun e0.segmentIndex(pos: Int): Int {
  val offsets = g
  // Searching for pos + 1 lets an exact hit still satisfy offsets[i] > pos. For example, offsets
  // [3,7,10] with pos 6 gives 1.
  val target = pos + 1
  var lo = 0
  var hi = f.size - 1
  while (lo <= hi) {
    val mid = (lo + hi) ushr 1
    val midVal = offsets[mid]
    if (midVal < target) lo = mid + 1
    else if (midVal > target) hi = mid - 1
    else return mid
  }
  return lo
}
