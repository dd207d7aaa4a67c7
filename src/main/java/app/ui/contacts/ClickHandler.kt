/*
 * Acts as a single callback that, by labelRes, either forwards a String id and clears
 * onExportedEntries, or stores the negated Boolean and forwards a FlagUpdater.
 */
package app.ui.contacts

import androidx.compose.runtime.MutableState
import app.clipboard2.FlagUpdater

// labelRes selects which of the merged handlers runs.
public class ClickHandler(
    public val labelRes: Int,
    public val onExportedEntries: MutableState<Any?>,
    public val onClick: (Any?) -> Unit
) : (Any?) -> Unit {
    public override fun invoke(value: Any?) {
        when (labelRes) {
            // Cases 0 and 1 run the same steps; a non-String value throws ClassCastException.
            0 -> {
                val id = value as String
                onClick(id)
                onExportedEntries.value = null
            }
            1 -> {
                val id = value as String
                onClick(id)
                onExportedEntries.value = null
            }
            else -> {
                val flag = value as Boolean
                // The state gets the opposite of the flag while onClick gets the original.
                // Example: true stores false and sends FlagUpdater(true, 2).
                onExportedEntries.value = !flag
                onClick(FlagUpdater(flag, 2))
            }
        }
    }
}
