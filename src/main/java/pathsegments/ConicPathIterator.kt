/*
 * Reads an android.graphics.Path through the platform PathIterator and turns each verb into a
 * PathSegmentType, filling the caller's float buffer with that segment's points. In AsQuadratics
 * mode each conic goes to a ConicConverter. The first quadratic is returned at once, and the rest
 * come on the following calls before the next platform verb is read. hasMoreSegments and
 * nextSegment both compare converter.b with converter.a to tell whether converter output is still
 * pending.
 */
package pathsegments

import android.graphics.Path
import android.graphics.PathIterator
import androidx.graphics.path.ConicConverter

class ConicPathIterator(
    path: Path,
    conicEvaluation: ConicEvaluation,
    weight: Float,
) : PathIteratorBase(path, conicEvaluation, weight) {
    val pathIterator: PathIterator = path.pathIterator

    val converter: ConicConverter = ConicConverter().also {
        it.c = FloatArray(130)
    }

    /**
     * Pending converter output counts even after the platform iterator is exhausted, so the pieces
     * of the path's last conic are still returned.
     */
    override fun hasMoreSegments(): Boolean =
        converter.b < converter.a || pathIterator.hasNext()

    override fun nextSegment(
        buffer: FloatArray,
        offset: Int
    ): PathSegmentType {
        return if (converter.b < converter.a) {
            converter.b(buffer, offset)
            PathSegmentType.Quadratic
        } else {
            when (val verb = pathIterator.next(buffer, offset)) {
                PathIterator.VERB_MOVE -> PathSegmentType.Move
                PathIterator.VERB_LINE -> PathSegmentType.Line
                PathIterator.VERB_QUAD -> PathSegmentType.Quadratic
                PathIterator.VERB_CONIC -> PathSegmentType.Conic
                PathIterator.VERB_CUBIC -> PathSegmentType.Cubic
                PathIterator.VERB_CLOSE -> PathSegmentType.Close
                PathIterator.VERB_DONE -> PathSegmentType.Done
                else -> throw IllegalArgumentException("Unknown path segment type $verb")
            }.let { type ->
                if (type == PathSegmentType.Conic &&
                    conicEvaluation == ConicEvaluation.AsQuadratics
                ) {
                    // Index 6 (4 * 2 - 2) is the slot after the three points, and
                    // PathSegmentIterator also reads it as the conic weight. It goes to the
                    // converter together with this iterator's own weight.
                    converter.a(buffer[offset + 4 * 2 - 2], weight, buffer, offset)
                    if (converter.a > 0) {
                        // The first piece is written into the buffer right away, so this call
                        // reports Quadratic. The remaining pieces come from the branch at the top.
                        converter.b(buffer, offset)
                    }
                    PathSegmentType.Quadratic
                } else {
                    type
                }
            }
        }
    }

    override fun countSegments(asQuadratics: Boolean): Int {
        // Counting uses a fresh platform iterator and its own eight-float array, so the main
        // iteration's position does not move. A conic counts as converter.a pieces only when both
        // the argument and the construction mode ask for quadratics.
        val quadratic = asQuadratics && conicEvaluation == ConicEvaluation.AsQuadratics
        var count = 0
        with(path.pathIterator) {
            val points = FloatArray(4 * 2)
            while (hasNext()) {
                val segment = next(points, 0)
                if (segment == PathIterator.VERB_CONIC && quadratic) {
                    converter.a(points[4 * 2 - 2], weight, points, 0)
                    count += converter.a
                } else {
                    ++count
                }
            }
        }
        return count
    }
}
