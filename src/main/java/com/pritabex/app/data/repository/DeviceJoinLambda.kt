/*
 * Runs one of two device-join network calls as a three-argument suspend lambda chosen by kind:
 * kind 0 declines an own-device join request through the FileApprovalRepository's api, and every
 * other kind cancels a pending join through ApiResponseHelpers. The owner and source values are
 * untyped and are cast per kind when the call starts. invoke copies the token and intent into a
 * fresh instance of the same kind and runs it; that instance suspends at most once, moving to
 * label 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.clipboard3.PendingDeviceLink
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import com.pritabex.app.data.model.DeviceJoinDenyIntent
import app.auth.DeviceLinkSupplier
import app.auth.JoinViewModel
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import app.clipboard3.ClipboardSessionIdentity
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function3

/**
 * Kind 0 declines an own-device join request; kind 1 cancels a pending device join.
 */
internal class DeviceJoinLambda(
    private val owner: Any,
    private val source: Any?,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendLambda(3, completion), Function3<String, Any?, Continuation<Any?>, Any?> {
    var label: Int = 0
    private var token: String? = null
    private var intent: Any? = null

    /**
     * Both branches build the same fresh instance apart from the kind literal; the token, intent
     * and label of the instance invoke is called on are left untouched.
     */
    override fun invoke(p1: String, p2: Any?, p3: Continuation<Any?>): Any? {
        return if (kind == 0) {
            val lambda = DeviceJoinLambda(owner, source, p3, 0)
            lambda.token = p1
            lambda.intent = p2
            lambda.invokeSuspend(Result.success(Unit))
        } else {
            val lambda = DeviceJoinLambda(owner, source, p3, 1)
            lambda.token = p1
            lambda.intent = p2
            lambda.invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (kind == 0) {
            return when (label) {
                0 -> {
                    result.getOrThrow()
                    val requestToken = token
                    val denyIntent = intent as DeviceJoinDenyIntent
                    // Kind 0 requires owner to be a FileApprovalRepository and source the session
                    // identity. Otherwise these casts throw.
                    val api: PritaBexApi = (owner as FileApprovalRepository).api
                    val identity = source as ClipboardSessionIdentity
                    // The token is cleared before suspending, so the instance no longer holds it
                    // while the call is in flight.
                    token = null
                    label = 1
                    val o = (suspend { api.declineOwnDeviceJoinRequest(requestToken!!, denyIntent, identity) }).startCoroutineUninterceptedOrReturn(this)
                    // Unlike a Unit-returning step, the decline call's own return value is handed
                    // back when it completes without suspending.
                    if (o === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else o
                }
                // On resume, the decline call's result is returned from here, or its exception is
                // rethrown.
                1 -> result.getOrThrow()
                else -> throw IllegalStateException("call to \'resume\' before \'invoke\' with coroutine")
            }
        } else {
            return when (label) {
                0 -> {
                    result.getOrThrow()
                    val requestToken = token
                    // Kind 1 needs intent to be a CancelDeviceJoinRequest, owner a JoinViewModel
                    // and source a PendingDeviceLink, or these casts throw.
                    val cancelRequest = intent as CancelDeviceJoinRequest
                    val viewModel = owner as JoinViewModel
                    val link = source as PendingDeviceLink
                    val supplier = DeviceLinkSupplier(viewModel, link, 0)
                    token = null
                    label = 1
                    // The api is passed as a function that invokes the supplier and casts its
                    // result, so the supplier runs only if cancelDeviceJoinRequest calls that
                    // function.
                    val o = (suspend { ApiResponseHelpers.cancelDeviceJoinRequest({ supplier() as PritaBexApi }, requestToken!!, cancelRequest) }).startCoroutineUninterceptedOrReturn(this)
                    if (o === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else o
                }
                1 -> result.getOrThrow()
                else -> throw IllegalStateException("call to \'resume\' before \'invoke\' with coroutine")
            }
        }
    }
}
