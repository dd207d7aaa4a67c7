/*
 * Static helpers for a relay-backed remote file and clipboard screen. They parse relay auth links
 * and query fragments, classify error responses, and queue a background save-file action keyed by
 * session owner. They also turn clipboard hold states into user-facing strings, run a launch
 * action with failure reporting, and match stored relay custody against a request. Every helper is
 * a stateless companion function, so calls may come in any order; the only shared state is in
 * Android logging, WorkManager and the shared preferences file.
 */
package app.ui.remotefiles

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModelStore
import app.auth.AppUtil
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.clipboard3.ParsedAuthLink
import androidx.work.NetworkType
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.foldpair.app.R
import com.google.gson.JsonParser
import com.pritabex.app.data.repository.ClipboardPublishIssue
import com.pritabex.app.data.repository.ClipboardHoldReason
import com.pritabex.app.service.NotificationActionWorker
import io.sentry.Sentry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException

abstract class RelaySupport
{

  companion object
  {
    const val DEFAULT_MODE = 0

    const val DEFAULT_LEVEL = 0

    const val DEFAULT_FLAGS = 0

    @JvmStatic
    fun appendPlaceholders(builder: StringBuilder, count: Int)
    {
      // Writes count question marks separated by commas: 3 gives "?,?,?", while 0 or a negative
      // count appends nothing.
      for (i in 0 until count)
      {
        builder.append("?")
        if (i < count - 1)
        {
          builder.append(",")
        }
      }
    }

    @JvmStatic
    fun getCallbackName(callback: KeyEvent.Callback?): String? = callback?.javaClass?.let { clazz ->
      clazz.canonicalName ?: clazz.simpleName
    }

    @JvmStatic
    fun isRateLimitError(statusCode: Int, body: String?): Boolean = statusCode == 401 || extractErrorCode(body) in setOf(
      "email_already_registered", "link_expired", "device_limit_reached", "device_limit", "too_many_attempts"
    )

    @JvmStatic
    fun extractErrorCode(responseBody: String?): String? = try
    {
      // A null body is parsed as an empty string, and anything that is not a JSON object makes
      // asJsonObject throw, which is caught and gives null.
      val json = JsonParser.parseString(responseBody ?: "").asJsonObject
      // Precedence is reasonCode, then error, then code; a member that is not a primitive makes
      // asString throw, which also ends in null.
      json["reasonCode"]?.asString ?: json["error"]?.asString ?: json["code"]?.asString
    }
    catch (e: Exception)
    {
      null
    }

    @JvmStatic
    fun parseRelayAddress(address: String): ParsedAuthLink?
    {
      val clean = address.substringBefore('#')
      val fragment = address.substringAfter('#', "")
      // A link with no '#' fragment is rejected, because the account id is only read from the
      // fragment.
      if (fragment.isEmpty()) return null
      val bare = clean.substringAfter("://").substringBefore('?')
      val relayOrigin = bare.substringBefore('/')
      val parts = bare.substringAfter('/').split('/').filter { it.isNotEmpty() }
      if (parts.size < 2 || parts[0] != "auth") return null
      val entryToken = parts[1]
      val params = parseQueryParams(fragment)
      val accountId = params["s"] ?: return null
      if (entryToken.isEmpty() || accountId.isEmpty() || relayOrigin.isEmpty()) return null
      return ParsedAuthLink(entryToken, accountId, "${clean.substringBefore("://")}://$relayOrigin")
    }

    @JvmStatic
    fun parseQueryParams(query: String): Map<String, String> = query.split('&')
      .mapNotNull { pair ->
        if (pair.isEmpty()) return@mapNotNull null
        val idx = pair.indexOf('=')
        if (idx < 0) return@mapNotNull null
        // A part that fails to decode is skipped
        val key = try
        {
          URLDecoder.decode(pair.substring(0, idx), "UTF-8")
        }
        catch (e: IllegalArgumentException)
        {
          null
        } ?: return@mapNotNull null
        val value = try
        {
          URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        }
        catch (e: IllegalArgumentException)
        {
          null
        } ?: return@mapNotNull null
        key to value
      }.toMap()

    @JvmStatic
    fun logDebug(tag: Any, subTag: String, message: String)
    {
      val fullTag = "TRuntime.$subTag"
      // The message is only formatted when the tag is loggable, and tag is passed as its single
      // format argument.
      if (Log.isLoggable(fullTag, Log.DEBUG)) Log.d(fullTag, String.format(message, tag))
    }

    @JvmStatic
    fun logError(tag: String, message: String, throwable: Exception)
    {
      val fullTag = "TRuntime.$tag"
      if (Log.isLoggable(fullTag, Log.ERROR)) Log.e(fullTag, message, throwable)
    }

    @JvmStatic
    fun enqueueSaveFileAction(
      context: Context, transferId: String, confirmOnCellular: Boolean, owner: ClipboardSessionIdentity
    )
    {
      // A blank transfer id returns without queueing anything.
      if (transferId.isBlank()) return
      // When confirmOnCellular is true, the work waits for an unmetered network; otherwise any
      // connected network will do.
      val network = if (confirmOnCellular) NetworkType.UNMETERED else NetworkType.CONNECTED
      val triggers = LinkedHashSet<Constraints.ContentUriTrigger>()
      // The trigger set is empty, so network type is the only constraint that matters here.
      val builder = OneTimeWorkRequest.Builder(NotificationActionWorker::class.java).setConstraints(
        Constraints(network, false, false, false, false, -1L, -1L, triggers.toSet())
      )
      val inputData = Data.Builder().putAll(
        mapOf(
          "action" to "com.pritabex.app.action.SAVE_FILE",
          "transfer_id" to transferId,
          "action_owner_account" to owner.accountId,
          "action_owner_device" to owner.deviceId,
          "action_owner_relay" to owner.relayUrl,
          "action_owner_epoch" to owner.epoch
        )
      ).build()
      Data.toByteArrayInternalV1(inputData)
      val request: OneTimeWorkRequest = builder.setInputData(inputData).build()
      // The unique name combines epoch, network mode and transfer id. REPLACE swaps out pending
      // work with the same name, while the "wifi" and "any" variants of one transfer have
      // different names and can both be queued.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "notification_action_${owner.epoch}_com.pritabex.app.action.SAVE_FILE_${if (confirmOnCellular) "wifi" else "any"}_$transferId",
        ExistingWorkPolicy.REPLACE,
        request
      )
    }

    @JvmStatic
    fun describeHoldReason(context: Context, reason: ClipboardHoldReason): String =
      context.getString(
        when (reason)
        {
          ClipboardHoldReason.RelayDoesNotNegotiate -> R.string.clipboard_hold_relay_unsupported
          ClipboardHoldReason.PolicyUnknown -> R.string.clipboard_hold_policy_unknown
          ClipboardHoldReason.FleetNotReady -> R.string.clipboard_hold_fleet_not_ready
          ClipboardHoldReason.EncryptionDisabled -> R.string.clipboard_hold_encryption_disabled
          ClipboardHoldReason.AccountKeyUnavailable -> R.string.clipboard_hold_key_unavailable
          ClipboardHoldReason.SessionUnavailable -> R.string.clipboard_hold_session_unavailable
        }
      )

    @JvmStatic
    fun describeClipboardStatus(issue: ClipboardPublishIssue, context: Context): String
    {
      // A hold reason takes priority over reasonCode; an issue with neither falls through to
      // diagnosticMessage.
      val base = issue.holdReason?.let { describeHoldReason(context, it) }
          ?: if (issue.reasonCode == "clipboard_disabled")
          {
            context.getString(R.string.clipboard_send_disabled_guidance)
          }
          else
          {
            // This early return skips the previous-send wrapper below, so the raw diagnostic is
            // never prefixed.
            return issue.diagnosticMessage
          }
      // The previous-send string takes base as its format argument.
      return if (issue.previousSendUnconfirmed) context.getString(R.string.clipboard_hold_previous_send, base) else base
    }

    @JvmStatic
    fun runWithFailureReport(
      action: RemoteFileHandoffAction,
      launch: () -> Unit,
      showFailure: (RemoteFileHandoffAction) -> Unit
    )
    {
      // The reporter is fetched before launch runs.
      val reportFailure = CaptureHandoffFailureReference.instance
      try
      {
        launch()
      }
      catch (cancelled: CancellationException)
      {
        // Cancellation is rethrown so a cancelled coroutine is neither reported nor shown as a
        // failure. Throwables that are not Exceptions also pass through untouched.
        throw cancelled
      }
      catch (e: Exception)
      {
        try
        {
          reportFailure(action)
        }
        catch (ignored: Exception)
        {
          // Reporting is best-effort
        }
        // Runs even when reporting threw, so the user always sees the failure.
        showFailure(action)
      }
    }

    @JvmStatic
    fun checkRelayAvailability(
      requestedRelay: String,
      requestedParticipant: String,
      storedRelay: String,
      storedParticipant: String
    ): CustodyState =
      if (storedParticipant != requestedParticipant) CustodyState.Unavailable
      else if (storedRelay == requestedRelay) CustodyState.Ready
      else if (runCatching { CryptoHelpers.normalizeOrigin(storedRelay) }.getOrNull() == requestedRelay) CustodyState.LegacyAlias
      else CustodyState.Unavailable

    @JvmStatic
    fun reportOnce(cause: String, area: String) = SessionStore.reportOnce(cause, area)

    @JvmStatic
    fun getDisjointViewParent(view: View): ViewParent?
    {
      // A real parent always wins over the tag.
      val parent = view.getParent()
      if (parent != null)
      {
        return parent
      }
      val parentTag = view.getTag(R.id.view_tree_disjoint_parent)
      // A tag that is missing or is not a ViewParent gives null.
      return if (parentTag is ViewParent)
      {
        parentTag
      }
      else
      {
        null
      }
    }

    @JvmStatic
    fun getMessagingPrefs(context: Context): SharedPreferences =
      (context.getApplicationContext() ?: context).getSharedPreferences("com.google.firebase.messaging", 0)
  }
}
