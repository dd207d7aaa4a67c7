/*
 * One callback class serves two roles, and the constructor that ran fixes kind, so target and
 * viewModel are cast back to the types that constructor took. The keyboard constructor hides the
 * keyboard, submits the field text with the flag to SignInViewModel.submitEmail and returns Unit.
 * The Context constructor sets the state to true and returns a new ConfigChangeDisposable built
 * from the context, state, BrowseViewModel and flag. The scope argument is not used.
 */
package app.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import app.ui.sharedfolder.BrowseViewModel
import app.ui.sharedfolder.ConfigChangeDisposable

// Kind 0: keyboard action that submits the e-mail field; kind 1: disposable effect setup.
class JoinFieldCallback : (Any?) -> Any? {
    private val target: Any?
    private val viewModel: ViewModel
    private val flag: Boolean
    private val state: MutableState<Any?>
    private val kind: Int

    constructor(
        target: Context,
        state: MutableState<Any?>,
        viewModel: BrowseViewModel,
        flag: Boolean,
    ) { this.target = target; this.viewModel = viewModel; this.flag = flag; this.state = state; this.kind = 1 }

    constructor(
        target: SoftwareKeyboardController?,
        viewModel: SignInViewModel,
        flag: Boolean,
        state: MutableState<Any?>,
    ) { this.target = target; this.viewModel = viewModel; this.flag = flag; this.state = state; this.kind = 0 }

    override fun invoke(scope: Any?): Any? = when (kind) {
        0 -> {
            val keyboard = target as SoftwareKeyboardController?
            val vm = viewModel as SignInViewModel
            // A null keyboard controller only skips the hide, and the submit still runs.
            keyboard?.hide()
            // In this branch the state must hold a TextFieldValue, because only its text is
            // submitted.
            vm.submitEmail((state.value as TextFieldValue).text, flag)
            Unit
        }
        else -> {
            val context = target as Context
            val vm = viewModel as BrowseViewModel
            state.value = true
            @Suppress("UNCHECKED_CAST")
            ConfigChangeDisposable(context, state as MutableState<Boolean>, vm, flag)
        }
    }
}
