// Cases 3 (the sign-out that SettingsViewModel.runSignOutFlow does) and 6 of CoroutineAction, which nothing in the build constructs, with their imports, moved here verbatim; out of the build.
package app.ui.savedclips

import links.SharedFolderLinks
import reporting.SentryCallback
import retention.RetentionWindow
import settings.SettingsCallback
        3 -> {
            val vm = firstArg as SettingsViewModel
            val signedInSession = secondArg as AuthSessionSnapshot
            val retentionWindow = thirdArg as RetentionWindow
            try {
                vm.tokenStore.clearSession(signedInSession)
                vm.sessionCleaner.cleanUp(null, signedInSession)
                val shouldRevoke = vm.ownDeviceSignOutRevocation(
                    signedInSession,
                    vm.appContext,
                    retentionWindow,
                    SettingsCallback(vm, 22),
                )
                if (shouldRevoke) {
                    vm.tokenRevoker.revokeInBackground(signedInSession)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure message is shown only while a current device is still known.
                if (vm.currentDevice() != null) {
                    Sentry.withScope(SentryCallback(13))
                    val flow = vm.uiState
                    flow.value = flow.value.copy(
                        message = vm.appContext.getString(
                            R.string.settings_cleanup_failed,
                        ),
                        isCleaningUp = false,
                    )
                }
            }
            Unit
        }

        6 -> {
            val vm = firstArg as BrowseViewModel
            val loadingState = vm.loadingState
            val link = try {
                SharedFolderLinks.fetch(
                    vm.driver.api,
                    secondArg as String,
                    "shared_folder_explore",
                )
            } catch (error: Throwable) {
                // The loading flag is cleared on failure too, before the error is rethrown.
                loadingState.value = false
                throw error
            }
            loadingState.value = false
            if (vm.autoRefresh) {
                (thirdArg as (String) -> Any?).invoke(link)
            }
            Unit
        }

