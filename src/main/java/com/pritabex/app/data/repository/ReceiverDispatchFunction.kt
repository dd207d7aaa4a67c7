/*
 * Wraps a receiver and an integer variant into one single-argument function, so one class can
 * stand in for many different bound method calls. invoke picks the call by variant, casts the
 * receiver and the argument to the types that call needs, and returns the call's result. Whoever
 * creates an instance must pair the receiver with a matching variant, because a mismatch only
 * fails with ClassCastException when invoke runs.
 */
package com.pritabex.app.data.repository

import android.content.Context
import app.auth.JoinViewModel
import app.auth.SignInViewModel
import app.ui.clipboard.ClipboardViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.service.ShareReceiverActivity
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContactsViewModel
import app.ui.files.FilesViewModel as FileShareViewModel
import app.ui.savedclips.ClipEditorState
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Bound member references of the app's screens, selected by [variant].
 * Variants 24 to 26 take the caller's continuation and return the suspend call's result.
 */
class ReceiverDispatchFunction(
    private val receiver: Any,
    private val variant: Int,
) : (Any?) -> Any? {
    /**
     * No cast here can be checked at compile time, and the generic Continuation and function-type
     * casts in variants 24 to 27 are only checked when the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? = when (variant) {
        0 -> (receiver as ShareLinkRepository).reportRevokeResolution(argument as String)
        1 -> (receiver as ShareReceiverActivity).selectTarget(argument as CachedDevice)
        2 -> (receiver as SecureShareImportStore).deleteImport(argument as SecureShareImportMetadata)
        3 -> (receiver as ClipboardViewModel).selectContact(argument as String)
        4 -> (receiver as ClipboardViewModel).updateComment(argument as String)
        5 -> (receiver as ClipboardViewModel).discardSecureShareImport(argument as SecureShareImportMetadata)
        6 -> (receiver as ClipboardViewModel).toggleRecipient(argument as String)
        7 -> (receiver as ContactsViewModel).verifyReviewedContactFileKey(argument as FileContactSecurityReview)
        8 -> (receiver as ContactsViewModel).acceptReviewedContactFileKey(argument as FileContactSecurityReview)
        9 -> (receiver as ContactsViewModel).acceptFolder(argument as String)
        10 -> (receiver as ContactsViewModel).declineFolder(argument as String)
        11 -> (receiver as ContactsViewModel).checkContactSecurity(argument as String)
        12 -> (receiver as ContactsViewModel).removeContact(argument as String)
        13 -> (receiver as ContactsViewModel).blockContact(argument as String)
        14 -> (receiver as ContactsViewModel).cancel(argument as ContactUndoKey)
        17 -> (receiver as FileShareViewModel).revokeShareLinkInBackground(argument as String)
        20 -> (receiver as JoinViewModel).acknowledgeRehomeSavedClips(argument as Boolean)
        21 -> (receiver as JoinViewModel).updateInviteLink(argument as String)
        // The argument is accepted as any Number and narrowed with toInt, so an Int or a Long
        // resource id both resolve to the same string.
        22 -> (receiver as Context).getString((argument as Number).toInt())
        23 -> (receiver as SignInViewModel).updateCode(argument as String)
        24, 25, 26 -> {
            // Holding the bound reference as a suspend lambda lets it start directly on the
            // caller's continuation instead of in a new coroutine.
            val exploreNeedsPro: suspend () -> Any? = (receiver as RemoteBrowseRepository)::exploreNeedsPro
            // If exploreNeedsPro suspends, this returns COROUTINE_SUSPENDED and the value later
            // reaches the passed continuation; otherwise the value is returned at once.
            exploreNeedsPro.startCoroutineUninterceptedOrReturn(argument as Continuation<Any?>)
        }
        27 -> (receiver as SavedClipsViewModel).editText(argument as (ClipEditorState) -> ClipEditorState)
        28 -> (receiver as SettingsViewModel).updateDeviceNameDraft(argument as String)
        else -> (receiver as SettingsViewModel).setLogoutDeleteSavedClips(argument as Boolean)
    }
}
