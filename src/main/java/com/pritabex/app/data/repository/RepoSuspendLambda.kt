/*
 * One two-argument suspend lambda that runs one of three jobs, chosen by kind: 0 checks a
 * clipboard identity and reports a skipped item, 1 browses accessible folders and publishes the
 * result, and 2 loads a folder through the view model. The secondary constructors pack their
 * arguments into four untyped slots and a timestamp. invoke calls create to copy these into a
 * fresh instance that also takes the call's first argument. invokeSuspend then runs a two-step
 * state machine: state 0 starts the work, and state 1 handles the resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import com.pritabex.app.data.model.RemoteDeviceInfo
import app.clipboard3.AuthSessionSnapshot as BundleRequest
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.Crumb
import app.ui.remotefiles.toBrowseResult

@Suppress("UNCHECKED_CAST", "RedundantModalityModifier")
internal class RepoSuspendLambda private constructor(
    @JvmField val kind: Int,
    private var first: Any?,
    private var second: Any?,
    private var third: Any?,
    private var fourth: Any?,
    private var timestamp: Long,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Is 0 before the first run and 1 once the suspend call has started; any other value on entry
     * throws.
     */
    @JvmField var state: Int = 0

    constructor(
        viewModel: RemoteBrowseViewModel,
        device: RemoteDeviceInfo,
        items: List<*>,
        request: BundleRequest,
        completion: Continuation<Any?>,
    ) : this(2, viewModel, device, items, request, 0L, completion)

    constructor(
        viewModel: RemoteBrowseViewModel,
        request: BundleRequest,
        completion: Continuation<Any?>,
    ) : this(1, null, null, viewModel, request, 0L, completion)

    /**
     * Kind 0 leaves first empty; the identity to check arrives later as the lambda's first
     * argument, through create.
     */
    constructor(
        expectedIdentity: DeviceIdentity?,
        repository: ClipboardRepository,
        timestamp: Long,
        text: String,
        completion: Continuation<Any?>,
    ) : this(0, null, expectedIdentity, repository, text, timestamp, completion)

    /**
     * Returns a new instance, so the template's state is never changed. Kind 0 stores value in
     * first; the other kinds read value as a Number and keep it as the timestamp, so a value of 42
     * gives a timestamp of 42L.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind) {
            0 -> RepoSuspendLambda(
                0,
                value,
                second,
                third,
                fourth,
                timestamp,
                continuation,
            ) as Continuation<Unit>
            else -> RepoSuspendLambda(
                kind,
                first,
                second,
                third,
                fourth,
                (value as Number).toLong(),
                continuation,
            ) as Continuation<Unit>
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> (create(p1, p2 as Continuation<*>) as RepoSuspendLambda).invokeSuspend(Result.success(Unit))
        else -> (create((p1 as Number).toLong(), p2 as Continuation<*>) as RepoSuspendLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                if (state == 0) {
                    // Rethrows a failure handed in on the first run, before any work starts.
                    result.getOrThrow()
                    val firstIdentity = first as DeviceIdentity
                    // second holds the expected identity from the constructor. For example,
                    // expected A with actual B gives false and nothing is reported.
                    val secondIdentity = second as DeviceIdentity?
                    // No expected identity means any identity is accepted.
                    if (secondIdentity != null && firstIdentity != secondIdentity) return false
                    // Set before the call starts, so that a resumption lands in the state 1 branch
                    // below.
                    state = 1
                    val repository = third as ClipboardRepository
                    val reason = fourth as String
                    // Returns reportSkipped's value directly, or COROUTINE_SUSPENDED if it
                    // suspends; a later resumption then returns the value it carries.
                    return (suspend { repository.reportSkipped(firstIdentity, timestamp, reason) }).startCoroutineUninterceptedOrReturn(this)
                }
                if (state != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return result.getOrThrow()
            }
            1 -> {
                val viewModel = third as RemoteBrowseViewModel
                val request = fourth as BundleRequest
                val loaded: Any?
                if (state == 0) {
                    result.getOrThrow()
                    state = 1
                    loaded = (suspend { viewModel.browseRepository.browseAccessibleFolders(request) }).startCoroutineUninterceptedOrReturn(this)
                    // After a suspension, the resumed call re-enters in the else branch with the
                    // loaded value in result.
                    if (loaded === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else {
                    if (state != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    loaded = result.getOrThrow()
                }
                // Passes the request and the timestamp from invoke along with the converted browse
                // result.
                viewModel.publishResult(request, timestamp, toBrowseResult(loaded as RemoteBrowseResult<*>))
                return Unit
            }
            else -> {
                // For kind 2, a resumption only rethrows a failure and returns Unit, because
                // loadFolder's value is not used.
                if (state != 0) {
                    if (state == 1) {
                        result.getOrThrow()
                        return Unit
                    }
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                result.getOrThrow()
                state = 1
                val viewModel = first as RemoteBrowseViewModel
                // Here the slots hold the view model, device, crumb list and request, and the
                // timestamp comes from invoke.
                if ((suspend { viewModel.loadFolder(
                        second as RemoteDeviceInfo,
                        third as List<Crumb>,
                        fourth as BundleRequest,
                        timestamp,
                    ) }).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED
                ) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }
        }
    }
}
