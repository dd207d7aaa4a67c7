package app.buffer

import n8.c0
import n8.l_2
import n8.x

@JvmField
val HEX_DIGITS = "0123456789abcdef".toByteArray()

/**
 * Returns true if the bytes of [segment] starting at [segmentPos], continuing into the following
 * segments as needed, equal [bytes] from index 1 until [bytesLimit].
 */
fun rangeEquals(segment: c0, segmentPos: Int, bytes: ByteArray, bytesLimit: Int): Boolean {
  @Suppress("NAME_SHADOWING")
  var segment = segment
  var pos = segmentPos
  var limit = segment.c
  var data = segment.a
  var i = 1
  while (i < bytesLimit) {
    // Moves into the next segment when this one runs out. The !! throws if the chain ends before
    // bytesLimit.
    if (pos == limit) {
      segment = segment.f!!
      data = segment.a
      pos = segment.b
      limit = segment.c
    }
    if (data[pos] != bytes[i]) return false
    pos++
    i++
  }
  return true
}

fun l_2.readUtf8Line(newline: Long): String {
  return when {
    // newline is the index of '\n'. If a '\r' comes before it, both are dropped. For example,
    // "ab\r\n" gives newline 3, reads "ab" and skips 2 bytes. The check that newline is above 0
    // keeps v from reading index -1.
    newline > 0 && v(newline - 1) == '\r'.code.toByte() -> {
      // Read everything until '\r\n', then skip the '\r\n'.
      val result = p0(newline - 1L, Charsets.UTF_8)
      skip(2L) // Skip '\r\n'.
      result
    }

    else -> {
      // Read everything until '\n', then skip the '\n'.
      val result = p0(newline, Charsets.UTF_8)
      skip(1L) // Skip '\n'.
      result
    }
  }
}

/**
 * Returns the index of the value in [options] that is a prefix of this buffer, -2 if the buffer
 * runs out before the trie does and [selectTruncated] is true, or -1 if no value matches.
 *
 * @param selectTruncated whether -2 should be returned when the buffer runs out first. When false
 * the best match found so far (or -1) is returned instead.
 */
fun l_2.selectFromOptions(options: x, selectTruncated: Boolean): Int {
  val source = this

  var bestMatch = -1
  var bestMatchSegment = source.b
  // A buffer with no segment can match nothing.
  if (bestMatchSegment == null) {
    return if (selectTruncated) -2 else -1
  }
  var segment: c0? = bestMatchSegment
  var segmentPos = bestMatchSegment!!.b
  var segmentData = bestMatchSegment.a
  var segmentLimit = bestMatchSegment.c

  // Walk the trie. 'bestMatch' holds the index of the longest value matched so far, or -1 if none.
  val trie = options.c
  var trieOffset = 0
  while (true) {
    // Each node starts with a count: negative for a run of that many bytes, otherwise the number
    // of choices. The match index for that node follows it.
    val options = trie[trieOffset++]
    val _correctMatch = trie[trieOffset++]
    if (_correctMatch != -1) {
      bestMatch = _correctMatch
    }
    if (segment == null) {
      break
    }

    if (options < 0) {
      // Scan a run of bytes that must all match...
      val positiveEnd = trieOffset + options * -1
      @Suppress("NAME_SHADOWING")
      while (true) {
        val byte = segmentData[segmentPos++].toInt() and 0xff

        // Fail fast if we hit a mismatch.
        if (byte != trie[trieOffset++]) return bestMatch

        val last = trieOffset == positiveEnd
        if (segmentPos == segmentLimit) {
          segment = segment!!.f
          segmentPos = segment!!.b
          segmentData = segment.a
          segmentLimit = segment.c

          // Getting back to the first segment means the buffer is used up. Ending partway through
          // a run counts as truncation.
          if (segment === bestMatchSegment) {
            if (!last) return if (selectTruncated) -2 else bestMatch
            segment = null // We were exhausted at the same time.
          }
        }

        if (last) {
          // After a run, a value of zero or more is the answer, and a negative value is the
          // negated offset of the next node.
          val result = trie[trieOffset]
          if (result >= 0) return result
          trieOffset = -result
          break
        }
      }
    } else {
      // Select one of several possible next bytes...
      val byte = segmentData[segmentPos++].toInt() and 0xff

      val selectChoicesEnd = trieOffset + options
      @Suppress("NAME_SHADOWING")
      var selectChoicesOffset = trieOffset
      while (true) {
        if (selectChoicesOffset == selectChoicesEnd) return bestMatch // No matching byte.

        if (byte == trie[selectChoicesOffset]) {
          // Results are stored options entries after their choice bytes.
          val result = trie[selectChoicesOffset + options]
          if (result >= 0) return result
          trieOffset = -result
          break
        }
        selectChoicesOffset++
      }

      if (segmentPos == segmentLimit) {
        segment = segment!!.f
        segmentPos = segment!!.b
        segmentData = segment.a
        segmentLimit = segment.c

        if (segment === bestMatchSegment) {
          segment = null // No more source bytes!
        }
      }
    }
  }

  // Reached only when the source ran out at a node boundary.
  return if (selectTruncated) -2 else bestMatch
}
