/*
 * Two-argument suspend function that fetches recent events for a session, in two variants chosen
 * by caseIndex. The variants differ only in the flag passed to fetchRecentEvents. invoke builds a
 * fresh copy through create and runs it, and that copy checks the session before fetching.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.SessionMismatchException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class MergeCollectLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0
  /**
   * Selects the variant: 0 passes false and 1 passes true. Any other value makes create and
   * invokeSuspend throw IllegalStateException.
   */
  @JvmField val caseIndex: Int
  @JvmField val primary: Any?
  @JvmField val secondary: Any?
  @JvmField val index: Int
  /**
   * The session argument of invoke, which create stores on the new instance.
   */
  @JvmField var receiver: Any? = null

  constructor(session: DeviceIdentity?, repo: ClipboardRepository?, index: Int, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
    this.caseIndex = caseIndex
    this.primary = session
    this.secondary = repo
    this.index = index
  }


  /**
   * The new instance takes over the expected identity, the ClipboardRepository and the index, so
   * the object that was invoked keeps label 0.
   */
  public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val continuation = completion as Continuation<Any?>
    when (caseIndex) {
      0 -> {
        val instance = MergeCollectLambda(primary as DeviceIdentity?, secondary as ClipboardRepository?, index, continuation, 0)
        instance.receiver = value
        return instance as Continuation<Unit>
      }
      1 -> {
        val instance = MergeCollectLambda(primary as DeviceIdentity?, secondary as ClipboardRepository?, index, continuation, 1)
        instance.receiver = value
        return instance as Continuation<Unit>
      }
      else -> error("case 2 is the library merge copy in serializers/SerializerUtilsKt.kt")
    }
  }

  /**
   * Every branch takes the same path. The Result.success(Unit) start value exists only to pass the
   * getOrThrow check in state 0.
   */
  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    when (caseIndex) {
      0 -> return (create(p1, p2 as Continuation<Any?>) as MergeCollectLambda).invokeSuspend(Result.success(Unit))
      1 -> return (create(p1, p2 as Continuation<Any?>) as MergeCollectLambda).invokeSuspend(Result.success(Unit))
      else -> return (create(p1, p2 as Continuation<Any?>) as MergeCollectLambda).invokeSuspend(Result.success(Unit))
    }
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when (caseIndex) {
      0 -> {
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            // Example: with expected identity A and receiver B, equals fails and
            // SessionMismatchException is thrown before any fetch. A null expected identity
            // accepts any receiver, and a null receiver then fails at session!!.
            val session = receiver as DeviceIdentity?
            val expected = primary as DeviceIdentity?
            if (expected != null && session != expected) throw SessionMismatchException()
            val repo = secondary as ClipboardRepository?
            label = 1
            // The label is set before the start, so a later resume lands in state 1. A suspended
            // start hands COROUTINE_SUSPENDED straight back to the caller.
            o = (suspend { repo!!.fetchRecentEvents(session!!, index, false) }).startCoroutineUninterceptedOrReturn(this)
          }
          // On resume this returns the fetched value, or rethrows the failure the result carried.
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return o
      }
      1 -> {
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            val session = receiver as DeviceIdentity?
            val expected = primary as DeviceIdentity?
            if (expected != null && session != expected) throw SessionMismatchException()
            val repo = secondary as ClipboardRepository?
            label = 1
            // Same as case 0, except that fetchRecentEvents gets true.
            o = (suspend { repo!!.fetchRecentEvents(session!!, index, true) }).startCoroutineUninterceptedOrReturn(this)
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return o
      }
      else -> error("case 2 is the library merge copy in serializers/SerializerUtilsKt.kt")
    }
  }
}
