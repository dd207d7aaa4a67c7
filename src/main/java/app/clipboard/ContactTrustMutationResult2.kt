/*
 * Pairs a ContactTrustChange status with an optional ContactTrustRecord as a value object whose
 * equality, hash and string form cover both fields.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactTrustRecord

class ContactTrustMutationResult2(val status: app.clipboard.ContactTrustChange, val record: ContactTrustRecord?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContactTrustMutationResult2) return false
        if (this.status != other.status) return false
        if (this.record != other.record) return false
        return true
    }

    override fun hashCode(): Int {
        var result  = this.status.hashCode()
        // A null record hashes as 0, so results with the same status and no record compare equal
        // and share a hash.
        result = result * 31 + (this.record?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ContactTrustStoreMutationResult(" +
               "status=" + this.status + ", " +
               "record=" + this.record + ")"
    }
}
