/*
 * Adapts a suspend action on a session snapshot and file: it runs a TaggedLambda through
 * withValidSession and returns the flag handed to it.
 */
package app.ui.sharedfolder

import java.io.File

import kotlin.jvm.internal.Ref

import app.clipboard.TaggedLambda
import app.clipboard3.AuthSessionSnapshot

internal class SessionActionLambda(
    val viewModel: BrowseViewModel,
    val onResult: (File) -> Unit,
) : suspend (AuthSessionSnapshot, File) -> Boolean {
    override suspend fun invoke(
        session: AuthSessionSnapshot,
        payload: File,
    ): Boolean {
        // The action reports its outcome through this flag.
        val handled = Ref.BooleanRef()
        viewModel.driver.browseRepository.withValidSession(session, TaggedLambda(viewModel, handled, onResult, payload))
        // Stays false unless the action set it before withValidSession returned.
        return handled.element
    }
}
