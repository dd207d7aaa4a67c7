/*
 * Holds one segment's type, points and conic weight. equals, hashCode and toString are written out
 * so the points array is compared, hashed and printed by content instead of by reference.
 */
package pathsegments

import android.graphics.PointF

class PathSegment(
    val type: PathSegmentType,
    /**
     * List of coordinates of a segment:
     * Move - 1 point
     * Line - 2
     * Quadratic - 3
     * Cubic - 4
     * Conic - 3
     */
    val points: Array<PointF>,
    /**
     * Conic weight.
     */
    val weight: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PathSegment

        if (type != other.type) return false
        // contentEquals compares element by element through PointF.equals. Two segments built from
        // separate arrays with the same coordinates are therefore equal and hash alike.
        if (!points.contentEquals(other.points)) return false
        if (weight != other.weight) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + points.contentHashCode()
        result = 31 * result + weight.hashCode()
        return result
    }

    override fun toString(): String {
        return "PathSegment(type=$type, points=${points.contentToString()}, weight=$weight)"
    }
}
