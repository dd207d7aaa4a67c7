/*
 * Acts as both a Sentry scope callback and an activity-result callback for a Uri, casting the
 * untyped fields c and d differently on each path. onActivityResult ignores b and writes the
 * pending clip's decoded bytes to a stream prepared for the returned Uri. run picks a case by b,
 * fingerprints and tags the scope from c and d, and sends one warning or exception to Sentry.
 */
package com.google.firebase.messaging



import android.net.Uri
import android.util.Base64

import androidx.activity.result.ActivityResultCallback
import androidx.compose.foundation.lazy.DeferredTask
import com.pritabex.app.data.repository.RepositoryException

import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.OwnedClipboardItem

import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel

import java.io.OutputStream
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

// Callback shared by several components; [b] selects the behaviour of each instance.
// (The library-internal cases of this merged class stand in the library copies
// app/tasks/TaskRunner.kt (FirebaseLibraryCallback) and io/sentry/android/core/b0.kt
// (SentryLibraryCallback); the real libraries run those.)
public class g_2(@JvmField public val b: Int, @JvmField public val c: Any?, @JvmField public val d: Any?) :
    ScopeCallback,
    ActivityResultCallback<Uri?> {

  override fun onActivityResult(param: Uri?) {
    val viewModel = c as ClipboardViewModel
    val openDestination = d as (Uri) -> Any?
    val imageUri = param
    // Take-and-clear: the pending clip is handed out at most once.
    val item = viewModel.tokenStore.runLocked { viewModel.pendingClip.also { viewModel.pendingClip = null } } ?: return
    val owner = item.owner
    // Flag 0 is Base64.DEFAULT; a missing or malformed payload becomes null rather than throwing.
    val imageBytes = item.item.payloadBase64?.let { runCatching { Base64.decode(it, 0) }.getOrNull() }
    // A cancelled picker or undecodable payload returns silently, and the pending clip is already
    // cleared by then.
    if (imageUri == null || imageBytes == null) {
      return
    }
    try {
      val saved = Ref.ObjectRef<OutputStream>()
      // The task is expected to fill saved with the output stream; a false result from runForOwner
      // ends the method without an error message.
      val prepared = viewModel.runForOwner(owner) { DeferredTask(saved, openDestination, imageUri, 26).invoke() }
      if (!prepared) {
        return
      }
      // Preparation succeeded but produced no stream, so the owner is told the save failed.
      val output = saved.element ?: run {
        viewModel.showOwnerError("Could not save this image", owner)
        return
      }
      // use closes the stream even if write throws, and that exception reaches the generic catch
      // below.
      output.use { saveStream ->
        saveStream.write(imageBytes)
      }
    } catch (error: CancellationException) {
      // Rethrown ahead of the Exception catch, so cancellation propagates instead of showing a
      // save error.
      throw error
    } catch (error: Exception) {
      viewModel.showOwnerError("Could not save this image", owner)
    }
  }

  override fun run(scope: IScope) {
    // Any b other than 2, 3 or 6 leaves the scope untouched and sends nothing.
    when (b) {
      2 -> {
        val failure = c as RepositoryException
        val status = d as String
        // Each distinct reason-and-status pair, such as reason X with "503", forms its own Sentry
        // group.
        scope.setFingerprint(listOf("manual_send_failed", failure.reasonCode, status))
        val reason = failure.reasonCode
        scope.setTag("send_reason", reason)
        scope.setTag("send_http_status", status)
        Sentry.captureMessage("manual_send_failed: $reason (HTTP $status)", SentryLevel.WARNING)
      }

      3 -> {
        val operation = c as String
        val statusCode = d as Int?
        scope.setFingerprint(listOf("android_shared_folder_upload_refused", operation))
        // With no status the tag is omitted, and grouping still depends only on the operation.
        if (statusCode != null) {
          scope.setTag("http_status", statusCode.toString())
        }
        Sentry.captureMessage("android_shared_folder_upload_refused: $operation", SentryLevel.WARNING)
      }

      6 -> {
        val operation = c as String
        val error = d as Throwable?
        scope.setFingerprint(listOf("android_contact_clip_background_check_failed", operation))
        scope.setTag("area", "contact_clipboard")
        // A non-null error is passed to captureException instead of logging the operation message.
        if (error != null) {
          Sentry.captureException(error)
        } else {
          Sentry.captureMessage("android_contact_clip_background_check_failed: $operation", SentryLevel.WARNING)
        }
      }
    }
  }
}
