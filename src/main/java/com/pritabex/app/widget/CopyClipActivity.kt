/*
 * Handles a tap on a widget clip. The first time the activity gains window focus, it reads the
 * clip id and the owner session from the intent and checks them against the session store's
 * current identity. It then fetches the recent page under that identity to find the clip's text.
 * It either hands the text to FilesActionTask with a toast or reports a stale click, and finishes
 * after either outcome. CopyClipActivityBase supplies the Hilt wiring and registers the injector
 * listener when the context becomes available, so the injected fields are in place before the
 * focus callback reads them.
 */
package com.pritabex.app.widget

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.auth.AppUtil
import com.foldpair.app.R
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.clipboard3.SessionStore
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.clipboard2.ActivityInjectorListener
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import kotlinx.coroutines.CoroutineScope

@AndroidEntryPoint
class CopyClipActivity : CopyClipActivityBase() {
    @Inject lateinit var clipboardRepository: ClipboardRepository
    @Inject lateinit var tokenStore: SessionStore
    /**
     * Set before launching, so later focus gains, such as after the toast, start the copy only
     * once per instance; it is not kept in saved state.
     */
    private var handled = false

    companion object {
        const val EXTRA_EVENT_ID = "widget_event_id"
        const val EXTRA_OWNER_ACCOUNT = "widget_owner_account"
        const val EXTRA_OWNER_DEVICE = "widget_owner_device"
        const val EXTRA_OWNER_RELAY = "widget_owner_relay"
        const val EXTRA_OWNER_EPOCH = "widget_owner_epoch"
        const val EXTRA_CLIP_TEXT = "clip_text"
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !handled) {
            handled = true
            // lifecycleScope cancels the copy if the activity is destroyed first.
            lifecycleScope.launch {
                ClipCopyLambda(this@CopyClipActivity).invoke(this)
            }
        }
    }

    /**
     * Shown on the application context, so the long toast is not tied to the activity that
     * finishes right after.
     */
    fun refuseStaleClick() {
        AppUtil.reportFingerprint("widget_copy_session_stale")
        Toast.makeText(applicationContext, R.string.widget_clip_session_stale, Toast.LENGTH_LONG).show()
    }
}

/** Hilt entry point through which the activity component fills the injected fields of CopyClipActivity. */
interface CopyClipActivity_GeneratedInjector {
    fun injectCopyClipActivity(copyClipActivity: CopyClipActivity)
}

/**
 * The widget's copy: the clicked clip is copied only while the session that drew the widget is
 * still the current one (account, device, relay and epoch from the click's extras); otherwise the
 * click is refused as stale. The activity finishes either way.
 */
class ClipCopyLambda(private val activity: CopyClipActivity) {
    suspend fun invoke(scope: CoroutineScope) {
        val intent = activity.intent
        // Missing extras default to -1 and null, so a click without an event id fails the eventId
        // <= 0 test below.
        val eventId = intent.getLongExtra(CopyClipActivity.EXTRA_EVENT_ID, -1L)
        val account = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_ACCOUNT)
        val device = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_DEVICE)
        val relay = intent.getStringExtra(CopyClipActivity.EXTRA_OWNER_RELAY)
        val epoch = intent.getLongExtra(CopyClipActivity.EXTRA_OWNER_EPOCH, -1L)
        val identity = activity.tokenStore.getIdentity()
        // All four owner fields from the widget must equal the current identity; e.g. a row drawn
        // under epoch 4 and tapped while the store holds epoch 5 is refused without fetching
        // anything.
        if (eventId <= 0L || identity == null || identity.accountId != account ||
            identity.deviceId != device || identity.relayUrl != relay || identity.epoch != epoch
        ) {
            activity.refuseStaleClick()
            activity.finish()
            return
        }
        // The identity is compared again inside runWithIdentity, so a session that changed since
        // the check above yields null instead of another account's clip; a clip no longer on the
        // recent page also gives null.
        val text =
            activity.tokenStore.runWithIdentity { current ->
                if (current != identity) return@runWithIdentity null
                activity.clipboardRepository.fetchRecentPage(identity = current)
                    .events.firstOrNull { it.id == eventId }?.text
            }
        // A third check after the fetch catches a session change while the page loaded; empty or
        // missing text is refused the same way.
        if (text.isNullOrEmpty() || !activity.tokenStore.isCurrentIdentity(identity)) {
            activity.refuseStaleClick()
        } else {
            app.ui.files.FilesActionTask(-1, text, activity).invoke()
            Toast.makeText(activity.applicationContext, R.string.clipboard_copied_to_phone, Toast.LENGTH_SHORT).show()
        }
        activity.finish()
    }
}

/**
 * Hilt base for CopyClipActivity, like the other activities' bases: it owns the component manager
 * and the saved-state holder for the activity's lifetime, and injects once the context is there.
 */
abstract class CopyClipActivityBase : ComponentActivity(), GeneratedComponentManagerHolder {
    /**
     * Volatile field plus lock give double-checked lazy creation: the unlocked read is the fast
     * path, and the locked re-read lets only one ActivityComponentManager be built.
     */
    @Volatile private var componentManager: ActivityComponentManager? = null
    private val componentManagerLock = Any()
    private var injected = false
    private var savedStateHandleHolder: SavedStateHandleHolder? = null

    init {
        // Id 3 selects CopyClipActivity in ActivityInjectorListener.
        addOnContextAvailableListener(ActivityInjectorListener(this, 3))
    }

    override fun componentManager(): ActivityComponentManager =
        componentManager ?: synchronized(componentManagerLock) {
            componentManager ?: ActivityComponentManager(this).also { componentManager = it }
        }

    override fun generatedComponent(): Any = componentManager().generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    /**
     * The flag turns repeated calls into no-ops; the casts require that this base is a
     * CopyClipActivity and that the component implements the injector interface.
     */
    fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as CopyClipActivity_GeneratedInjector).injectCopyClipActivity(this as CopyClipActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved-state holder is only taken when the application hosts a generated component;
        // an invalid holder gets its extras from defaultViewModelCreationExtras.
        if (application is GeneratedComponentManager<*>) {
            val holder = componentManager().savedStateHandleHolder
            savedStateHandleHolder = holder
            if (holder.isInvalid) holder.setExtras(defaultViewModelCreationExtras)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the holder taken in onCreate; it stays null when the application had no
        // component.
        savedStateHandleHolder?.clear()
    }
}
