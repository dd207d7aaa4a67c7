/*
 * Reads and writes a JSON-encoded device grant through the injected read and commit functions, and
 * checks every write by reading it back. A failed write sets approvalUnavailable, and from then on
 * readGrant throws until a new store is created.
 */
package app.clipboard

import com.google.gson.Gson
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant

class DeviceGrantStore(
    val read: () -> String?,
    val commit: (String?) -> Boolean,
) {
    val gson = Gson()
    var approvalUnavailable = false

    fun readGrant(): PreparedContactDeviceGrant? {
        if (approvalUnavailable) {
            throw IllegalStateException("Device approval storage is unavailable")
        }
        val json = read() ?: return null
        // An empty string, or one longer than 16384 characters, fails with
        // IllegalArgumentException before parsing.
        require(json.length in 1..16384)
        return checkNotNull(
            gson.fromJson(
                json,
                PreparedContactDeviceGrant::class.java,
            ),
        ).also(PreparedContactDeviceGrant::validate)
    }

    fun clearIfMatches(
        expected: PreparedContactDeviceGrant,
    ) {
        // Throws unless the stored grant equals expected, so a grant that was replaced in the
        // meantime is left in place.
        require(readGrant() == expected)
        commitVerified(null)
    }

    fun commitVerified(value: String?) {
        try {
            // The read-back catches a commit that reports success but stored something else. A
            // false result throws IllegalStateException, which lands in the catch.
            check(commit(value) && read() == value)
        } catch (error: Exception) {
            approvalUnavailable = true
            throw error
        }
    }
}
