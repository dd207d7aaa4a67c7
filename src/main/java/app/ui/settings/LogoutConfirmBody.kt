/*
 * Builds the body of the logout confirmation dialog from uiState. The prompt is the logout error
 * when one is set; otherwise it is a confirmation naming the account email, or a generic one when
 * no usable email exists. When saved clips exist, a warning and a checkbox row let the user choose
 * whether to delete them. Checkbox changes are routed to viewModel through a remembered
 * ImportActionRef.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.google.crypto.tink.shaded.protobuf.w0_2
import com.pritabex.app.data.repository.ImportActionRef
import kotlin.reflect.KFunction

class LogoutConfirmBody(
    val uiState: State<SettingsUiState>,
    val viewModel: SettingsViewModel
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(content: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                524443004,
                changed,
                -1,
                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:1330)"
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An error message takes priority: the confirmation text below is computed only when
            // logoutError is null.
            var text = uiState.value.logoutError
            composer.startReplaceGroup(1377450757)
            if (text == null) {
                var email = uiState.value.accountEmail
                composer.startReplaceGroup(867030911)
                if (isTraceInProgress()) {
                    traceEventStart(
                        867030911,
                        0,
                        -1,
                        "com.pritabex.app.ui.settings.localizedLogoutConfirmationText (SettingsScreen.kt:2222)"
                    )
                }
                // A blank email is treated like a missing one, so an address of only spaces falls
                // back to the generic prompt instead of showing an empty name.
                if (email == null || email.isBlank()) {
                    email = null
                }
                // Without a usable account email the generic prompt is shown
                if (email != null) {
                    composer.startReplaceGroup(-2050972550)
                    text = stringResource(R.string.settings_logout_confirm_email, email)
                    composer.endReplaceGroup()
                } else {
                    // The generic branch gets its text from w0_2.l, passing the generic resource
                    // id together with the composer and its own group key.
                    text = w0_2.l(
                        composer,
                        -2050885564,
                        R.string.settings_logout_confirm_generic,
                        composer,
                        0
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                // The group opened for the confirmation text closes here after either branch. The
                // outer group closes next whether or not the text was computed.
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            Text(text)
            composer.startReplaceGroup(1377454374)
            // The warning and checkbox appear only when saved clips exist. Otherwise
            // logoutDeleteSavedClips is not shown and keeps whatever value uiState holds.
            if (uiState.value.hasSavedClips) {
                Text(stringResource(R.string.logout_saved_clips_warning))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                ) {
                    val checked = uiState.value.logoutDeleteSavedClips
                    composer.startReplaceGroup(-594485120)
                    // The checkbox handler is cached the same way as the text-field handler. It is
                    // rebuilt only on first composition or when the viewModel instance changes.
                    val invalid = composer.changedInstance(viewModel)
                    var value = composer.rememberedValue()
                    if (invalid || value === Composer.Companion.Empty) {
                        value = ImportActionRef(viewModel, 29)
                        composer.updateRememberedValue(value)
                    }
                    val onCheckedChange = value as KFunction<*>
                    composer.endReplaceGroup()
                    Checkbox(
                        checked = checked,
                        onCheckedChange = onCheckedChange as (Boolean) -> Unit
                    )
                    // weight(1f) gives the acknowledgement text the rest of the row after the
                    // checkbox, so longer text wraps within the row.
                    Text(
                        stringResource(R.string.logout_saved_clips_acknowledgement),
                        modifier = Modifier.weight(1.0f)
                    )
                }
            }
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
