// Kind 6 of ClipboardAction (an entry tap of the remote browser; RemoteBrowseViewModel.downloadFile stands for it), which nothing constructs, moved here verbatim; out of the build.
package app.ui.clipboard

            6 -> {
                val viewModel = firstArg as RemoteBrowseViewModel
                val request = thirdArg as RequestToken
                val entry = fourthArg as BrowseEntry
                val fetch = fifthArg as suspend (Any?, Any?, Any?) -> Any?
                val onResult = secondArg as (Any?) -> Unit
                // If there is no session, or the state is not a file listing, the tap has no
                // effect.
                val (ingress, session) = viewModel.findSession(request) ?: return Unit
                val currentListing = (ingress as? FileListState) ?: return Unit
                // Entries that are no longer in the current listing are ignored.
                if (currentListing.entries.contains(entry)) {
                    val job = viewModel.loadJob
                    // While a load is still active, new taps are dropped, not queued.
                    if (job == null || job.isActive.not()) {
                        // Each launched load gets a fresh, increasing id. It is passed to the load
                        // as nextRequestId.
                        val nextRequestId = ++viewModel.lastRequestId
                        viewModel.selectedDeviceSource.value = entry.path
                        // Any pending error is cleared before the new load starts.
                        viewModel.pendingErrorSource.value = null
                        viewModel.loadJob = viewModel.viewModelScope.launch {
                            viewModel.updateActiveListingEntry(
                                session,
                                currentListing,
                                entry,
                                fetch,
                                nextRequestId,
                                onResult,
                            )
                        }
                    }
                }
                Unit
            }
