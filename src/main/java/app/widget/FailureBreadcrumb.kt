/*
 * A ClipCopyFailure whose identity is its fingerprint: equals, hashCode and toString all use that
 * one string, so equal fingerprints compare equal.
 */
package app.widget

internal class FailureBreadcrumb(
    val fingerprint: String
) : ClipCopyFailure {
    override fun toString(): String = "Failure(fingerprint=$fingerprint)"
    override fun hashCode(): Int = fingerprint.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailureBreadcrumb) return false
        if (fingerprint != other.fingerprint) return false
        return true
    }

}
