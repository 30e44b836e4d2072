/*
 * Holds a path segment's type, points and weight, with equality, hashing and text that treat the
 * points array by content rather than by reference.
 */
package unnamed

import android.graphics.PointF

class PathSegment(
    val type: PathSegmentType,
    val points: Array<PointF>,
    val weight: Float
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val segment = other as PathSegment
        if (type !== segment.type) return false
        // Weight uses Float ==, so a NaN weight never equals another segment's weight.
        return points.contentEquals(segment.points) && weight == segment.weight
    }

    override fun hashCode(): Int {
        // Computes (type*31 + points)*31 + weight, so equal type, points and weight hash the same.
        return weight.hashCode() + ((points.contentHashCode() + (type.hashCode() * 31)) * 31)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("PathSegment(type=")
        sb.append(type)
        sb.append(", points=")
        sb.append(points.contentToString())
        sb.append(", weight=")
        sb.append(weight)
        sb.append(")")
        return sb.toString()
    }
}
