package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardKeySetResponse

/** What ContactDeviceGrantRepository.fetchKeySetState found for the account's key set on the relay. */
sealed class RepositoryTag

/** Neither the relay nor this device holds a key set. */
object GrantNotFoundState : RepositoryTag()

/** The relay key set needs rekeying and this device could not recover it. */
object GrantRecoveryState : RepositoryTag()

/** A current key set bound to this relay and account. */
class DirectoryState(val directory: ContactClipboardKeySetResponse) : RepositoryTag()
