/*
 * Holds attribute bits switched on and off plus a hidden flag; merge layers a later style over an
 * earlier one.
 */
package app.clipboard

class Style(
    val enableMask: Int,
    val disableMask: Int,
    val hidden: kotlin.Boolean,
) {
    /**
     * Reads only the bit of value 2 in enableMask.
     */
    val italic: kotlin.Boolean get() = (enableMask and 2) != 0

    /**
     * Bits named by next override this style: enable 011/disable 100 merged with enable
     * 100/disable 001 gives enable 110/disable 001. Hidden is kept once any style sets it.
     */
    fun merge(next: Style): Style = Style(
        enableMask = (enableMask and next.disableMask.inv()) or next.enableMask,
        disableMask = (disableMask and next.enableMask.inv()) or next.disableMask,
        hidden = hidden || next.hidden,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Style) return false
        if (enableMask != other.enableMask) return false
        if (disableMask != other.disableMask) return false
        return hidden == other.hidden
    }

    /**
     * Hashes the same three fields equals compares, so equal styles hash equally.
     */
    override fun hashCode(): Int {
        var result = enableMask
        result = 31 * result + disableMask
        result = 31 * result + hidden.hashCode()
        return result
    }

    override fun toString(): String = "Style(enable=$enableMask, disable=$disableMask, hidden=$hidden)"
}
