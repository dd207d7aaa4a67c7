// Cases of ActionLambda that nothing constructs (5-8, 10, 19, 20) and their imports, moved here verbatim; out of the build.
package app.ui.contacts

import com.pritabex.app.data.repository.ContactKeyResetSuccess
import com.pritabex.app.data.repository.ContextAction
import com.pritabex.app.data.repository.TransferErrors
            5 -> {
                val viewModel = receiver as FilesViewModel
                val identity = firstArg as ClipboardSessionIdentity
                val result = secondArg as Result<*>
                val fetchError = viewModel.fetchError
                // Results for an identity that is no longer current are dropped, so a stale grant
                // cannot change the visible state.
                if (viewModel.tokenStore.isCurrentIdentity(identity)) {
                    viewModel.pendingOwnGrant.value = null
                    viewModel.ownGrantDialogVisible.updateState(null, false)
                    val value = fetchError.value as String?
                    // Clear errors that only meant "waiting for keys"
                    if (TransferErrors.keyWaitCodes.contains(TransferErrors.extractErrorCode(value))) {
                        fetchError.value = null
                        viewModel.fetchErrorHint.value = null
                    }
                    // The message shows whether the auto grant imported or setup is still
                    // unfinished. It is set even when no key-wait error was cleared.
                    viewModel.statusMessage.value = viewModel.appContext.getString(
                        if (result.isSuccess) R.string.files_own_auto_grant_imported else R.string.files_own_auto_grant_setup_unfinished
                    )
                }
                Unit
            }
            6 -> {
                val viewModel = receiver as FilesViewModel
                val outcome = firstArg as SyncCallback
                val review = secondArg as ContactIdentityRepairReview
                val statusMessage = viewModel.statusMessage
                val message = when (outcome) {
                    is ContactKeyResetSuccess -> {
                        // orphanRekey decides whether to warn that contacts will see a key change
                        // or that old keys were kept.
                        if (review.orphanRekey) {
                            "New contact keys are ready on this device. Your contacts will see a key change."
                        } else {
                            "Contact identity restored. Old keys were kept. Set up contact files, then retry."
                        }
                    }
                    is SyncFailure -> {
                        val retryNotBeforeUtc = outcome.retryNotBeforeUtc
                        val code = outcome.code
                        when (code) {
                            "orphan_rekey_cooldown" -> {
                                // A null result means no retry time could be formatted, so a
                                // message without a time is shown.
                                val time = formatRelayUtcTimestamp(retryNotBeforeUtc)
                                if (time != null) {
                                    "New contact keys can be set up after $time."
                                } else {
                                    "New contact keys cannot be set up yet. Wait for the security hold to end."
                                }
                            }
                            "state_conflict" -> {
                                // A status refresh starts before the message is returned, so the
                                // message reports work already under way.
                                viewModel.refresh(true)
                                "Contact keys changed on another device. Refreshing status."
                            }
                            "contact_keys_quarantined" -> {
                                val time = formatRelayUtcTimestamp(retryNotBeforeUtc)
                                if (time != null) {
                                    "This device received your contact keys recently. Key changes will be available after $time."
                                } else {
                                    "This device received your contact keys recently. Try again later."
                                }
                            }
                            else -> {
                                // Unknown codes are reported with the code appended, and the user
                                // sees a generic paused message.
                                Sentry.captureMessage("android_files_identity_repair_paused:" + code, SentryLevel.WARNING)
                                viewModel.appContext.getString(R.string.files_repair_paused)
                            }
                        }
                    }
                }
                statusMessage.value = message
                Unit
            }
            7 -> {
                val viewModel = receiver as FilesViewModel
                val link = firstArg as CreatedShareLink
                val identity = secondArg as ClipboardSessionIdentity
                viewModel.shareLinkHandoff.updateState(null, ShareLinkHandoff(link, FileSelectionFilter(viewModel, identity, 1)))
                viewModel.statusMessage.value = viewModel.appContext.getString(R.string.files_link_created)
                Unit
            }
            8 -> {
                val viewModel = receiver as FilesViewModel
                val matches = firstArg as List<*>
                val result = secondArg as Result<*>
                viewModel.matches.value = matches
                val matchResult = viewModel.matchResult
                val current = matchResult.value
                // On failure the previous match result is kept. On success it is replaced, which
                // can set it to null. The matches list is set either way.
                matchResult.value = if (result.isFailure) current else result.getOrNull()
                Unit
            }
            10 -> {
                val viewModel = receiver as FilesViewModel
                val context = firstArg as Context
                val files = secondArg as List<*>
                val statusMessage = viewModel.statusMessage
                val resources = context.resources
                // The count picks the plural form and is also formatted into the text. For
                // example, 1 gives the singular and 3 gives "3 …".
                val quantity = files.size
                statusMessage.value = resources.getQuantityString(
                    R.plurals.files_msg_files_added_to_outbox,
                    quantity,
                    files.size
                )
                Unit
            }
            19 -> {
                (receiver as SavedClipsViewModel).copyToClipboard(firstArg as SavedClip, ContextAction(secondArg as Context, 1))
                Unit
            }
            20 -> {
                val viewModel = receiver as SettingsViewModel
                val uiState = firstArg as State<SettingsUiState>
                val showFreePlanNotice = secondArg as MutableState<Boolean>
                // A plan is acted on only when it is known and has no error. Otherwise the code
                // keeps watching for it.
                if (uiState.value.planError == null && uiState.value.plan != null) {
                    // The plan name is compared without regard to case. A free plan shows the
                    // notice instead of starting the operation.
                    if (uiState.value.plan.equals("free", ignoreCase = true)) {
                        viewModel.clearError()
                        showFreePlanNotice.value = true
                    } else {
                        viewModel.startOperation(null)
                    }
                } else {
                    viewModel.startWatching()
                }
                Unit
            }
