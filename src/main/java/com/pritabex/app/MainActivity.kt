/*
 * Hosts the app's single Compose screen and turns incoming intents into state that the UI
 * observes. That state covers deep links with a sequence counter, notification routes and
 * destinations, and numbered files-inbox requests. Intent routing is written back into the
 * activity intent and saved in the instance-state bundle, so a recreated activity restores it
 * before onCreate reads any extras. Startup work runs as coroutines on lifecycleScope, and its
 * results come out through startupSnapshot, startupLoadError and startupLoginState. Clipboard
 * watching is registered in onResume and removed in onPause, and the clipboard and background-work
 * checks treat the login flow as logged in only when it is true.
 */
package com.pritabex.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pritabex.app.data.repository.AccountEmailVerifier
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import dagger.hilt.android.AndroidEntryPoint
import app.clipboard2.ClipboardSyncController
import app.clipboard2.ClipboardSyncer
import app.clipboard2.MobileNotificationRoute
import app.clipboard2.PrimaryClipWatcher
import app.clipboard.SyncTrigger
import app.auth.AppUtil
import app.ui.theme.AppTheme
import app.clipboard3.SessionStore
import app.clipboard3.StartupSnapshot
import app.startup.ActivityIntentRouting
import app.startup.HiltFragmentActivity
import app.startup.MainScreenContent
import app.startup.sanitizeRoute
import app.startup.NotificationExtras
import app.startup.SessionCheckCoroutine
import app.startup.StartupErrorCoroutine
import app.startup.StartupTaskCoroutine
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

@AndroidEntryPoint
class MainActivity : HiltFragmentActivity() {
  /**
   * Hilt fills these fields during onCreate, so they are usable only after super.onCreate has run
   * and must not be read from field initializers.
   */
  @Inject
  lateinit var deviceRepository: DeviceRepository

  @Inject
  lateinit var clipboardAutoPublisher: ClipboardSyncController

  @Inject
  lateinit var fileRepository: ManualTransferRepository

  @Inject
  lateinit var incomingClipboardNotifier: ClipboardSyncer

  @Inject
  lateinit var tokenStore: SessionStore

  @Inject
  lateinit var accountProfileRefresher: AccountEmailVerifier

  val pendingDeepLink: MutableState<Uri?> = mutableStateOf(null)

  /**
   * Increments on every non-null delivery, so the UI can tell a repeated link apart from no
   * change; opening the same URI twice moves this from 1 to 2 while pendingDeepLink stays equal.
   */
  val deepLinkSeq: MutableIntState = mutableIntStateOf(0)

  val pendingNotificationRoute: MutableState<MobileNotificationRoute?> = mutableStateOf(null)

  val pendingNotificationDestination: MutableState<String?> = mutableStateOf(null)

  /**
   * Holds a new number for each qualifying intent, taken from filesInboxRequestSeq, which only
   * grows; it stays null until the first request.
   */
  val pendingFilesInboxRequest: MutableState<Long?> = mutableStateOf(null)

  private var filesInboxRequestSeq = 0L

  val startupSnapshot: MutableState<StartupSnapshot?> = mutableStateOf(null)

  val startupLoadError: MutableState<String?> = mutableStateOf(null)

  /**
   * Null means the startup load has not decided yet; every reader here compares with true, so null
   * counts as logged out.
   */
  val startupLoginState = MutableStateFlow<Boolean?>(null)

  val sessionNotice: MutableState<String?> = mutableStateOf(null)

  /**
   * The result callback is empty, so a grant or denial is not recorded by this activity;
   * registration has to happen at construction, before the activity is started.
   */
  private val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Runs before any extra is read, so on recreation the lines below see the intent rebuilt from
    // the saved routing rather than the launch intent.
    restoreActivityIntentRouting(savedInstanceState)
    captureNotificationIntent(intent)
    pendingNotificationRoute.value = AppUtil.createOfferIfValid(
      intent?.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION"),
      intent?.getStringExtra("com.pritabex.app.extra.NOTIFICATION_EVENT_TYPE"),
      intent?.getStringExtra("com.pritabex.app.extra.NOTIFICATION_EVENT_ID"),
    )
    pendingNotificationDestination.value = sanitizeRoute(
      intent?.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION"),
    )
    // Skipped on recreation, so a configuration change does not raise a second inbox request for
    // the same launch intent.
    if (savedInstanceState == null) {
      requestFilesInboxIfNotified(intent)
    }
    loadStartupState()
    // These run on lifecycleScope's main dispatcher and are cancelled when the activity is
    // destroyed.
    lifecycleScope.launch(block = StartupTaskCoroutine(this, 2))
    lifecycleScope.launch(block = StartupTaskCoroutine(this, 3))
    lifecycleScope.launch(block = StartupTaskCoroutine(this, 5))
    setContent { AppRoot(this) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val data = intent.data
    if (data == null) {
      // Keep the current deep link when the new intent carries none.
      val intentWithDeepLink = Intent(intent)
      intentWithDeepLink.setDataAndType(pendingDeepLink.value, intent.type)
      setIntent(intentWithDeepLink)
    } else {
      setIntent(intent)
      deliverDeepLink(data)
    }
    // The route and the destination are replaced on every new intent, whatever createOfferIfValid
    // and sanitizeRoute return for it.
    pendingNotificationRoute.value = AppUtil.createOfferIfValid(
      intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION"),
      intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_EVENT_TYPE"),
      intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_EVENT_ID"),
    )
    pendingNotificationDestination.value = sanitizeRoute(
      intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION"),
    )
    // Not gated like onCreate, so each new intent that asks for the files inbox raises the
    // sequence by one.
    requestFilesInboxIfNotified(intent)
  }

  override fun onResume() {
    super.onResume()
    // The lambda reads the flow at each call, so a login change after onResume takes effect
    // without registering again.
    val activityCallback = { startupLoginState.value == true }
    clipboardAutoPublisher.unregisterClipboardListener(this)
    clipboardAutoPublisher.isEnabled = activityCallback
    val systemService = getSystemService(ClipboardManager::class.java)
    if (systemService != null) {
      // The system ClipboardManager keeps the watcher, and the weak reference keeps that watcher
      // from holding the activity strongly.
      val weakReference = WeakReference(this)
      val primaryClipWatcher = PrimaryClipWatcher(weakReference, clipboardAutoPublisher)
      systemService.addPrimaryClipChangedListener(primaryClipWatcher)
      clipboardAutoPublisher.clipboardListener = primaryClipWatcher
      // If the window already has focus on resume, no focus-change callback may follow, so the
      // sync is started here instead.
      if (hasWindowFocus()) {
        clipboardAutoPublisher.syncClipboard(this, SyncTrigger.FocusRegained, false)
      }
    }
  }

  override fun onPause() {
    clipboardAutoPublisher.unregisterClipboardListener(this)
    super.onPause()
  }

  override fun onStart() {
    super.onStart()
    // Startup loading may still be running at this point; while the flow is null, nothing is
    // scheduled from this call.
    scheduleBackgroundWorkIfLoggedIn(
      isLoggedIn = startupLoginState.value == true,
    )
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      clipboardAutoPublisher.syncClipboard(this, SyncTrigger.FocusRegained, false)
      return
    }
    // Cancel a pending retry while the window has no focus.
    val retryScheduler = clipboardAutoPublisher.retryScheduler
    // Invoking and clearing pendingCancel under the scheduler's lock makes the pair atomic against
    // any other code that locks the same object.
    synchronized(retryScheduler) {
      retryScheduler.pendingCancel?.invoke()
      retryScheduler.pendingCancel = null
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The deep link is stored under "deepLink" and each notification extra under its own key, in
    // the layout restoreActivityIntentRouting reads back.
    intent?.let { currentIntent ->
      val routing = ActivityIntentRouting.fromIntent(currentIntent)
      val routingBundle = Bundle().apply {
        putString("deepLink", routing.deepLink)
        routing.notificationExtras.forEach { (key, value) -> putString(key, value) }
      }
      outState.putBundle("activityIntentRouting", routingBundle)
    }
  }

  /**
   * Replaces the deep link in the activity intent and delivers it to the Compose state.
   */
  fun consumeDeepLinkFromActivityIntent(replacement: Uri? = null) {
    val i = intent
    if (i != null) {
      val updated = ActivityIntentRouting.fromIntent(i)
        .copy(deepLink = replacement?.toString())
        .applyTo(i)
      setIntent(updated)
    }
    deliverDeepLink(replacement)
  }

  /**
   * Only the intent's notification extras are cleared, so recreation will not replay them;
   * pendingNotificationRoute and pendingNotificationDestination keep their values.
   */
  fun consumeNotificationFromActivityIntent() {
    val i = intent
    if (i != null) {
      val updated = ActivityIntentRouting.fromIntent(i)
        .copy(notificationExtras = emptyMap())
        .applyTo(i)
      setIntent(updated)
    }
  }

  private fun restoreActivityIntentRouting(savedInstanceState: Bundle?) {
    // Returns unchanged on first creation, when there is no bundle, and when there is no intent;
    // only keys in EXTRA_KEYS that were saved are restored.
    val routingBundle = savedInstanceState?.getBundle("activityIntentRouting")
      ?: return
    val fragmentIntent = intent ?: return
    val routing = ActivityIntentRouting(
      deepLink = routingBundle.getString("deepLink"),
      notificationExtras = NotificationExtras.EXTRA_KEYS.mapNotNull { key ->
        routingBundle.getString(key)?.let { value -> key to value }
      }.toMap(),
    )
    setIntent(routing.applyTo(fragmentIntent))
  }

  private fun captureNotificationIntent(incoming: Intent?) {
    deliverDeepLink(incoming?.data)
  }

  private fun requestFilesInboxIfNotified(intent: Intent?) {
    if (intent == null) {
      return
    }
    val destination = intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION")
    val filesTab = intent.getStringExtra("com.pritabex.app.extra.FILES_TAB")
    val eventType = intent.getStringExtra("com.pritabex.app.extra.NOTIFICATION_EVENT_TYPE")
    // The destination must equal "files" after trimming, so " files " qualifies while "Files" or a
    // blank value returns early.
    if (destination.isNullOrBlank() || destination.trim() != "files") {
      return
    }
    // Either signal is enough: a FILES_TAB of "inbox", or an event type that inboxForSource maps
    // to "inbox".
    val wantsInboxFromTab = filesTab?.trim() == "inbox"
    val wantsInboxFromChannel = AppUtil.inboxForSource(eventType) == "inbox"
    if (!wantsInboxFromTab && !wantsInboxFromChannel) {
      return
    }
    filesInboxRequestSeq += 1L
    pendingFilesInboxRequest.value = filesInboxRequestSeq
  }

  private fun deliverDeepLink(uri: Uri?) {
    pendingDeepLink.value = uri
    // This test amounts to uri != null: a null URI is still stored, which clears the pending link,
    // but the counter stays put.
    if (uri?.toString() != null) {
      deepLinkSeq.intValue = deepLinkSeq.intValue + 1
    }
  }

  fun loadStartupState() {
    // Clearing the error first removes any earlier message while task 0 runs on the IO dispatcher.
    startupLoadError.value = null
    lifecycleScope.launch(Dispatchers.IO, block = StartupTaskCoroutine(this, 0))
  }

  fun resetLocalSessionAfterStartupFailure() {
    // Follows the same pattern as loadStartupState: the error is cleared before task 6 starts on
    // the IO dispatcher.
    startupLoadError.value = null
    lifecycleScope.launch(Dispatchers.IO, block = StartupTaskCoroutine(this, 6))
  }

  fun requestNotificationPermission() {
    // Before API 33, POST_NOTIFICATIONS is not a runtime permission, so nothing is launched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  /**
   * True only on API 33 or later, with the permission not granted and the stored prompt flag not
   * set; a missing flag reads as false.
   */
  fun shouldOfferNotificationPermission(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS,
      ) != PackageManager.PERMISSION_GRANTED &&
      !tokenStore.preferences.getBoolean("notification_permission_prompt_completed", false)

  fun scheduleBackgroundWorkIfLoggedIn(isLoggedIn: Boolean) {
    if (!isLoggedIn) {
      return
    }
    // This work runs on Dispatchers.Default and is skipped entirely when the user is not logged
    // in.
    lifecycleScope.launch(Dispatchers.Default, block = StartupErrorCoroutine(this, 1))
  }

  /**
   * One periodic session check: validates the session, or refreshes the roster once [retryCount]
   * reaches 12.
   */
  suspend fun checkSessionNow(retryCount: Ref.IntRef) {
    SessionCheckCoroutine(this, retryCount).invoke()
  }
}

/** The activity's whole UI: the app theme around the top-level screen chooser. */
@Composable
fun AppRoot(activity: MainActivity) {
  AppTheme.Theme { MainScreenContent(activity)() }
}
