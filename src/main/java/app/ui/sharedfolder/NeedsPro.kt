package app.ui.sharedfolder

/**
 * A stateless marker. Equality goes by type, so every NeedsPro equals INSTANCE and shares one
 * fixed hash code.
 */
object NeedsPro : BrowserState {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            return other is NeedsPro
        }
    }

    override fun hashCode(): Int {
        return 943809547
    }

    override fun toString(): String {
        return "NeedsPro"
    }
}
