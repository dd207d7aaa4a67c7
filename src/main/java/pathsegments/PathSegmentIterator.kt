/*
 * Exposes a path as a Kotlin Iterator of PathSegment. It delegates to ConicPathIterator on API 34
 * and later and to PathIteratorPreApi34Impl below that. next has the delegate fill its single
 * shared points buffer, then copies the used coordinate pairs into new PointF objects. A returned
 * segment therefore does not change when the next call refills the buffer.
 */
package pathsegments

import android.graphics.Path
import android.graphics.PointF
import android.os.Build
import androidx.graphics.path.PathIteratorPreApi34Impl

class PathSegmentIterator(
    path: Path,
    conicEvaluation: ConicEvaluation,
    weight: Float
) : Iterator<PathSegment> {
    val delegate: PathIteratorBase = when {
        Build.VERSION.SDK_INT >= 34 -> ConicPathIterator(
            path,
            conicEvaluation,
            weight
        )

        else -> PathIteratorPreApi34Impl(
            path,
            conicEvaluation,
            weight
        )
    }

    override fun hasNext(): Boolean {
        return delegate.hasMoreSegments()
    }

    override fun next(): PathSegment {
        var type: PathSegmentType
        val points = delegate.points.also {
            type = delegate.nextSegment(it, 0)
        }
        // Done and Close return the fixed PathSegments constants rather than new objects.
        if (type == PathSegmentType.Done) return PathSegments.DONE_SEGMENT
        if (type == PathSegmentType.Close) return PathSegments.CLOSE_SEGMENT
        var weight = 0f
        if (type == PathSegmentType.Conic) {
            // Only conics read index 6 as the weight; every other segment type gets 0.
            weight = points[4 * 2 - 2]
        }
        return PathSegment(
            type = type,
            points = when (type) {
                PathSegmentType.Move -> Array(1) { PointF(points[it * 2], points[it * 2 + 1]) }
                PathSegmentType.Line -> Array(2) { PointF(points[it * 2], points[it * 2 + 1]) }
                // Example: a quadratic with buffer 0,0, 5,10, 10,0 yields the points (0,0), (5,10)
                // and (10,0), and values past index 5 are ignored.
                PathSegmentType.Quadratic, PathSegmentType.Conic -> Array(3) {
                    PointF(
                        points[it * 2],
                        points[it * 2 + 1]
                    )
                }

                PathSegmentType.Cubic -> Array(4) { PointF(points[it * 2], points[it * 2 + 1]) }
                else -> emptyArray()
            },
            weight = weight
        )
    }
}
