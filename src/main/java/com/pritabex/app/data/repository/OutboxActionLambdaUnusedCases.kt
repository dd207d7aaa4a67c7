// The imports and cases of OutboxActionLambda.invoke that nothing constructs (kinds 2, 7, 10 and the last); kept out of the build.
import ui.OutboxViewModel
import ui.ScreenState
            2 -> {
                val foreground = primary as ManualTransferRepository
                val records = foreground.outboxDao.getAll()
                val snapshotKey = tertiary as String
                foreground.sessionStore.runIfAuth(secondary as SessionToken) {
                    foreground.persistSnapshot(snapshotKey, records)
                }
                Unit
            }
            7 -> {
                val preferences = primary as SessionPreferences
                preferences.tokenStore.requireIdentity((secondary as IdentityRequest).identity)
                (tertiary as suspend () -> Any?)()
            }
            10 -> {
                val repository = primary as OutboxViewModel
                val queueId = secondary as SessionToken
                val outboxRepository = repository.outboxRepository
                // The count runs on the IO dispatcher, and the state update follows once it
                // returns.
                val resolvedCount = withContext(Dispatchers.IO) { outboxRepository.countForSession(queueId) }
                OutboxViewModel.updateState(repository, tertiary as ScreenState) {
                    repository.showDismissed(resolvedCount)
                }
                Unit
            }
            else -> {
                val outboxReference = secondary as OutboxReference
                val repository = primary as OutboxViewModel
                val resolvedOutbox: ResolvedOutbox =
                    repository.outboxRepository.registry.outboxResolver.resolve(outboxReference)
                OutboxViewModel.updateState(repository, tertiary as ScreenState) {
                    repository.showOutbox(resolvedOutbox, outboxReference)
                }
                Unit
            }
