/*
 * Continuation state that lists targets and imports, with an optional selected target id.
 */
package app.clipboard2

/** A target has to be chosen from [targets]. */

data class ChooseTarget(
    val selectedTargetId: String?,
    val targets: List<*>,
    val imports: List<*>,
) : ResolveParticipantContinuation {
    /**
     * The hash combines targets, then imports, then the selected id, and a null id contributes 0.
     */
    override fun hashCode(): Int {
        var result = targets.hashCode()
        result = result * 31 + imports.hashCode()
        return result * 31 + (selectedTargetId?.hashCode() ?: 0)
    }

    override fun toString(): String =
        "ChooseTarget(targets=$targets, imports=$imports, selectedTargetId=$selectedTargetId)"
}
