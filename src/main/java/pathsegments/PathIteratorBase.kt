/*
 * Base for the path iterators. It keeps the path, the conic mode and the weight, and supplies the
 * eight-float points buffer that PathSegmentIterator passes to nextSegment. It also loads the
 * native androidx.graphics.path library when the class is initialized.
 */
package pathsegments

import android.graphics.Path

abstract class PathIteratorBase(
    val path: Path,
    val conicEvaluation: ConicEvaluation,
    val weight: Float
) {
    val points: FloatArray = FloatArray(4 * 2)

    abstract fun hasMoreSegments(): Boolean

    abstract fun nextSegment(
        buffer: FloatArray,
        offset: Int
    ): PathSegmentType

    abstract fun countSegments(asQuadratics: Boolean): Int

    private companion object {
        init {
            System.loadLibrary("androidx.graphics.path")
        }
    }
}
