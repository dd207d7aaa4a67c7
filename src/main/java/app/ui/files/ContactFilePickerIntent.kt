/*
 * Holds a contact file pick's recipient user id and generation together with the owning session
 * identity; two instances are equal only when owner, recipient and generation all match.
 */
package app.ui.files

import app.clipboard3.ClipboardSessionIdentity

public class ContactFilePickerIntent(public val recipientUserId: String, public val generation: String, public val owner: ClipboardSessionIdentity) {
    override fun equals(p1: Any?): Boolean {
        if (this === p1) {
            return true
        }
        if (p1 !is ContactFilePickerIntent) {
            return false
        }
        if (this.owner != p1.owner) {
            return false
        }
        if (this.recipientUserId != p1.recipientUserId) {
            return false
        }
        if (this.generation != p1.generation) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Combines owner, then recipientUserId, then generation with the usual 31 multiplier, over
        // the same fields that equals checks.
        val result: Int = (this.owner.hashCode() * 31 + this.recipientUserId.hashCode()) * 31
        return result + this.generation.hashCode()
    }

    override fun toString(): String {
        return "ContactFilePickerIntent(owner=" + this.owner + ", recipientUserId=" + this.recipientUserId + ", generation=" + this.generation + ")"
    }
}
