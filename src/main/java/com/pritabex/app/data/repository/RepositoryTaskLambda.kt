/*
 * Two-argument suspend function with seven short repository tasks chosen by caseIndex. They are:
 * reading the operation of a sent manual-transfer state file, retrying a pending clipboard
 * publish, syncing the own key set, sending a device clipboard request, checking for an outbox
 * row, syncing lifetime state, and running a supplied block with a request id. create copies the
 * captured repository or block into a new instance and, for cases 1 to 4, stores the invoke
 * argument in primary. invokeSuspend then runs the chosen case as a small state machine keyed by
 * label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard.ManualTransferCrypto
import com.pritabex.app.data.model.DeviceClipboardRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import retrofit2.Response

internal class RepositoryTaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0
  @JvmField val caseIndex: Int
  /**
   * Holds the case's input. That is the repository for case 0, the block for case 6 and the invoke
   * argument for cases 1 to 4; case 5 uses it to keep the repository across its first suspension.
   */
  @JvmField var primary: Any? = null
  /**
   * The captured repository for cases 1 to 5, or the request id for cases 0 and 6.
   */
  @JvmField val secondary: Any?

  constructor(primary: Any?, requestId: String?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
    this.caseIndex = caseIndex
    this.primary = primary
    this.secondary = requestId
  }

  /**
   * Used for cases 1 to 5. primary stays null until create fills it or, in case 5, until the first
   * run does.
   */
  constructor(secondary: Any?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
    this.caseIndex = caseIndex
    this.secondary = secondary
  }

  public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val continuation = completion as Continuation<Any?>
    when (caseIndex) {
      // Case 0 ignores the invoke argument and reuses the captured repository and request id.
      0 -> return RepositoryTaskLambda(primary as ManualTransferE2eRepository?, secondary as String?, continuation, 0) as Continuation<Unit>
      1 -> {
        val instance = RepositoryTaskLambda(secondary as ClipboardRepository?, continuation, 1)
        instance.primary = value
        return instance as Continuation<Unit>
      }
      2 -> {
        val instance = RepositoryTaskLambda(secondary as AccountSessionRepository?, continuation, 2)
        instance.primary = value
        return instance as Continuation<Unit>
      }
      3 -> {
        val instance = RepositoryTaskLambda(secondary as DeviceRepository?, continuation, 3)
        instance.primary = value
        return instance as Continuation<Unit>
      }
      4 -> {
        val instance = RepositoryTaskLambda(secondary as ManualTransferRepository?, continuation, 4)
        instance.primary = value
        return instance as Continuation<Unit>
      }
      // Case 5 also ignores the argument. Any caseIndex above 5 is rebuilt as case 6 with the same
      // block and request id.
      5 -> return RepositoryTaskLambda(secondary as ManualTransferE2eRepository?, continuation, 5) as Continuation<Unit>
      else -> return RepositoryTaskLambda(primary as Function2<Any?, Any?, Any?>?, secondary as String?, continuation, 6) as Continuation<Unit>
    }
  }

  /**
   * Each branch starts a fresh instance with a successful Unit result, so this object's own label
   * is never advanced.
   */
  public override operator fun invoke(p1: Any?, p2: Any?): Any? {
    when (caseIndex) {
      0 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      1 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      2 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      3 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      4 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      5 -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
      else -> return (create(p1, p2 as Continuation<Any?>) as RepositoryTaskLambda).invokeSuspend(Result.success(Unit))
    }
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when (caseIndex) {
      0 -> {
        val repo = primary as ManualTransferE2eRepository
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            label = 1
            o = (suspend { repo.resolveScope() }).startCoroutineUninterceptedOrReturn(this)
            // Cases 0, 3, 4 and 5 test for COROUTINE_SUSPENDED because they do more work after the
            // call. Cases 1, 2 and 6 return whatever they get.
            if (o === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        val scope = o as Scope
        val requestId = secondary as String
        // The request id goes through ManualTransferCrypto.validateIdentity before it names a
        // state file.
        ManualTransferCrypto.validateIdentity(requestId)
        val file = repo.stateFile(scope, "sent", requestId)
        // Returns null when no regular file exists at that path. Otherwise the file is read as a
        // Sent record and its operation is returned.
        return if (file.isFile) (repo.readLocalState(file, ManualTransferE2eRepository.Sent::class.java) as ManualTransferE2eRepository.Sent).operation else null
      }
      1 -> {
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            val session = primary as DeviceIdentity?
            val clipboard = secondary as ClipboardRepository
            label = 1
            // The invoke argument is the session, and a null one throws NullPointerException at
            // session!! before retryPendingPublish runs.
            o = (suspend { clipboard.retryPendingPublish(null, session!!) }).startCoroutineUninterceptedOrReturn(this)
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return o
      }
      2 -> {
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            val session = primary as DeviceIdentity?
            val accounts = secondary as AccountSessionRepository
            label = 1
            // Same shape as case 1, with the session and null passed to syncOwnKeySet.
            o = (suspend { accounts.syncOwnKeySet(session!!, null) }).startCoroutineUninterceptedOrReturn(this)
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return o
      }
      3 -> {
        val repo = secondary as DeviceRepository
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            val snapshot = primary as AuthSessionSnapshot
            // The snapshot must still be the current session; a snapshot without userId returns
            // false without calling the API.
            repo.tokenStore.requireAuth(snapshot)
            val id = snapshot.userId ?: return false
            val api = repo.api
            label = 1
            o = (suspend { api.setDeviceClipboard(id, DeviceClipboardRequest(true, 0L)) }).startCoroutineUninterceptedOrReturn(this)
            if (o === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // True only for a Retrofit success status in 200..299. For example, 204 gives true and 401
        // gives false.
        return (o as Response<*>).isSuccessful
      }
      4 -> {
        val requestId = primary as String?
        val outbox = secondary as ManualTransferRepository
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            label = 1
            // The invoke argument is the request id, and a null id throws at requestId!! before
            // the lookup.
            o = (suspend { outbox.outboxDao.getById(requestId!!) }).startCoroutineUninterceptedOrReturn(this)
            if (o === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // True when the outbox DAO found a row for the id, and false when it returned null.
        return o != null
      }
      5 -> {
        val repo: ManualTransferE2eRepository
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            repo = secondary as ManualTransferE2eRepository
            // The repository is kept in primary so that state 1 can read it back after a suspended
            // resolveScope.
            primary = repo
            label = 1
            o = (suspend { repo.resolveScope() }).startCoroutineUninterceptedOrReturn(this)
            if (o === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> {
            repo = primary as ManualTransferE2eRepository
            o = result.getOrThrow()
          }
          2 -> {
            result.getOrThrow()
            return Unit
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        val scope = o as Scope
        // Cleared before the second call, since state 2 needs only the result and returns Unit.
        primary = null
        label = 2
        // Label 2 is set first, so a resume after syncLifetimeState suspends goes to state 2. That
        // state only rethrows a failure or returns Unit.
        if ((suspend { repo.syncLifetimeState(scope, false) }).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        return Unit
      }
      else -> {
        val o: Any?
        when (label) {
          0 -> {
            result.getOrThrow()
            val block = primary as Function2<Any?, Any?, Any?>
            val requestId = secondary as String?
            label = 1
            // The block receives the request id and this object as its continuation. Its return
            // value, including COROUTINE_SUSPENDED, is passed straight back.
            o = block.invoke(requestId, this)
          }
          1 -> o = result.getOrThrow()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return o
      }
    }
  }
}
