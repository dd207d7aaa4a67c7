/*
 * Runs one action picked by an integer kind, casting the untyped first and second arguments to the
 * types that kind expects. Invoking performs the action at once and returns its result, or Unit
 * for side-effect kinds; a kind given the wrong argument types fails with ClassCastException.
 * Kinds cover file-screen state, share links, enum serial descriptors, device-rehome teardown,
 * settings updates, notification settings and copying text to the clipboard. Kind 13 takes another
 * FilesActionTask as second and runs it conditionally, so tasks can chain.
 */
package app.ui.files

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.foldpair.app.R
import app.auth.DeviceRehomer
import app.clipboard2.LeaseHelper
import app.data.queries.ContactKeyRequest
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.FilesLoadedState
import com.pritabex.app.data.repository.SnapshotRefreshResult
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.FileContactSecurityReview
import com.pritabex.app.data.repository.TransferStage
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.FileSizeUnits
import androidx.work.WorkManager
import com.pritabex.app.service.SyncForegroundService
import app.ui.settings.SettingsViewModel
import com.pritabex.app.util.OwnedIncomingFileProvider
import app.widget.ClipboardException
import app.widget.ClipboardUnavailableException
import com.pritabex.app.widget.CopyClipActivity
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class FilesActionTask(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any?
{
    override fun invoke(): Any? {
        return when (kind) {
            // Any result other than a loaded state clears the contact list to empty rather than
            // keeping stale contacts.
            0 -> {
                    (first as FilesViewModel).contacts.value = (second as SnapshotRefreshResult).let {
                        if (it is FilesLoadedState) it.snapshot.contacts else emptyList()
                    }
            }
            1 -> {
                    (first as FilesViewModel).securityCheck.value = second as FileContactSecurityReview
            }
            // The returned stream may be null; the caller owns it and must close it.
            2 -> (first as Context).contentResolver.openOutputStream(second as Uri)
            3 -> (first as FilesViewModel).reportFailure(second as Exception, TransferStage.Upload, null)
            // Returns the callback's Boolean for the handoff's link URL.
            4 -> {
                    (first as (String) -> Boolean).invoke((second as ShareLinkHandoff).link.url)
            }
            5 -> {
                    // kotlinx.serialization's enum descriptor: one element per constant name.
                    val enumValues = first as Array<out Enum<*>>
                    @OptIn(InternalSerializationApi::class)
                    buildSerialDescriptor(second as String, SerialKind.ENUM) {
                        for (value in enumValues) {
                            element(value.name, buildSerialDescriptor("$second.${value.name}", StructureKind.OBJECT))
                        }
                    }
            }
            6 -> {
                    val rehomer = first as DeviceRehomer
                    val snapshot = second as AuthSessionSnapshot
                    val context = rehomer.appContext
                    // Teardown order: stop the owner transfer, cancel the unique sync work, stop
                    // the foreground sync service, clear session caches, and reset analytics last.
                    LeaseHelper.stopOwnerTransfer(context, snapshot)
                    WorkManager.getInstance(context).cancelUniqueWork("pritabex_sync")
                    context.stopService(Intent(context, SyncForegroundService::class.java))
                    rehomer.database.clearSessionCachesPreservingContactSecurity(ContactKeyRequest(snapshot.accessToken))
                    Analytics.captureAndReset(churnEvent = "device_rehome")
            }
            7 -> {
                    val src = "android"
                    val moment = "second_device".trim()
                    // The moment parameter is URL-encoded before being appended to the pricing
                    // query.
                    val dest = if (moment.isNotEmpty()) {
                        val enc = URLEncoder.encode(moment, StandardCharsets.UTF_8.name())
                        "https://northwind.example/pricing?src=$src&moment=$enc"
                    } else {
                        "https://northwind.example/pricing?src=$src"
                    }
                    // Failures to open the URI, such as no handler, are swallowed so the caller
                    // always gets Unit.
                    runCatching { (second as UriHandler).openUri(dest) }
                    Unit
            }
            8 -> {
                    val message = (second as RemoteBrowseFailure).message
                    (first as (String) -> Unit).invoke(message)
            }
            9 -> {
                if (
                    (second as View).run {
                            !hasTransientState() || animation?.run { hasStarted() && !hasEnded() } != true
                        }
                ) {
                }
                Unit
            }
            10 -> {
                    val viewModel = first as SettingsViewModel
                    (second as MutableState<Boolean>).value = false
                    viewModel.dismissBillingState()
            }
            11 -> {
                    val context = first as Context
                    val channelId = second as String
                    // Opens the system settings page for this app's given notification channel.
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                    context.startActivity(intent)
            }
            12 -> {
                    val work = WorkManager.getInstance(first as Context)
                    // The unique sync work is cancelled before the callback runs, so the callback
                    // sees it already cancelled.
                    work.cancelUniqueWork("pritabex_sync")
                    (second as () -> Unit).invoke()
            }
            13 -> {
                    val session = first as AuthSessionSnapshot
                    val onReady = second as FilesActionTask
                    // The chained task runs only when the device key is null or blank; otherwise
                    // nothing happens.
                    if (session.deviceKey.isNullOrBlank()) {
                        onReady.invoke()
                    }
                    Unit
            }
            14 -> {
                    val viewModel = first as SettingsViewModel
                    val completion = second as () -> Unit
                    // The saving flag turns true only after completion has run with the newly
                    // selected device.
                    viewModel.selectedDevice = viewModel.tokenStore.currentAuth()
                    completion.invoke()
                    viewModel.savingStateFlow.value = true
            }
            15 -> {
                    val viewModel = first as SettingsViewModel
                    val result = second as CacheClearResult
                    val uiState = viewModel.uiState
                    val current = uiState.value
                    val context = viewModel.appContext
                    val freedBytes = result.removedBytes
                    val byteUnit = context.getString(R.string.size_unit_bytes)
                    val kbUnit = context.getString(R.string.size_unit_kb)
                    val mbUnit = context.getString(R.string.size_unit_mb)
                    val fileUnits = FileSizeUnits(
                        byteUnit,
                        kbUnit,
                        mbUnit,
                        context.getString(R.string.size_unit_gb),
                    )
                    // Integer division truncates: 5000 bytes gives 5000 / 1024 = 4 KB, and
                    // 3,000,000 bytes gives 2 MB; sizes of a gigabyte or more still show in MB.
                    val freed = when {
                        freedBytes < 1024L -> "$freedBytes $byteUnit"
                        freedBytes < 1024L * 1024L -> "${freedBytes / 1024L} $kbUnit"
                        else -> "${freedBytes / (1024L * 1024L)} $mbUnit"
                    }
                    // copy keeps every other field and ends the clearing state together with
                    // setting the message.
                    uiState.value = current.copy(
                        cacheClearing = false,
                        cacheMessage = context.getString(R.string.settings_cache_freed, freed),
                    )
            }
            // The clip must hold at least one item, or getItemAt(0) throws.
            16 -> (first as ClipData).getItemAt(0).coerceToText(second as Context)
            17 -> (first as OwnedIncomingFileProvider).getType(second as Uri)
            else -> {
                    val text = first as String
                    val activity = second as CopyClipActivity
                    val clip = ClipData.newPlainText("Northwind clip", text)
                    // On Android 13 and later the clip is flagged sensitive so the system can hide
                    // its content in clipboard previews.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        clip.description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }
                    val clipboard = activity.getSystemService(ClipboardManager::class.java)
                        ?: throw ClipboardUnavailableException()
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        clipboard.setPrimaryClip(clip)
                    } catch (error: Exception) {
                        throw ClipboardException(error)
                    }
            }
        }
    }
}
