/*
 * Gathers twelve context-bound single-argument actions into one function object, chosen by kind: a
 * secure preference read, string lookups, opening an output stream, contact status labels, and
 * copying or sharing a link. Each branch casts input to the type it expects, so a wrong input type
 * throws ClassCastException. Branches return different types (String?, an OutputStream, Unit,
 * Boolean), so a caller must know which kind it created.
 */
package com.pritabex.app.data.repository

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import com.foldpair.app.R
import app.ui.contacts.ContactActionType
import app.ui.contacts.ContactRecency
import app.ui.contacts.ContactUndoKey
import com.pritabex.app.ui.strings.stringResFor

internal class ReadPreferencesStorage(
    private val context: Context,
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val key = input as String
                // Null when the key is absent from the secure preferences.
                ApprovalLockHolder.securePreferences(context).getString(key, null)
            }
            1 -> {
                val uri = input as Uri
                // The caller owns the returned stream and must close it; the content resolver may
                // also return null.
                context.contentResolver.openOutputStream(uri)
            }
            2 -> {
                // Kinds 2 and 8 both map the key through stringResFor to a resource id.
                val stringRes = stringResFor(input as String)
                context.getString(stringRes)
            }
            3 -> {
                val recency = input as ContactRecency
                // A when expression over the enum must be exhaustive, so a new ContactRecency
                // value needs a string here and in kind 4. NeverUsed falls back to the plain
                // offline text.
                val stringRes = when (recency) {
                    ContactRecency.RecentlyUsed -> R.string.contacts_offline_recent
                    ContactRecency.Today -> R.string.contacts_offline_today
                    ContactRecency.Yesterday -> R.string.contacts_offline_yesterday
                    ContactRecency.ThisWeek -> R.string.contacts_offline_week
                    ContactRecency.ThisMonth -> R.string.contacts_offline_month
                    ContactRecency.LongAgo -> R.string.contacts_offline_long
                    ContactRecency.NeverUsed -> R.string.contacts_offline
                }
                context.getString(stringRes)
            }
            4 -> {
                val recency = input as ContactRecency
                val stringRes = when (recency) {
                    ContactRecency.RecentlyUsed -> R.string.contacts_stale_recent
                    ContactRecency.Today -> R.string.contacts_stale_today
                    ContactRecency.Yesterday -> R.string.contacts_stale_yesterday
                    ContactRecency.ThisWeek -> R.string.contacts_stale_week
                    ContactRecency.ThisMonth -> R.string.contacts_stale_month
                    ContactRecency.LongAgo -> R.string.contacts_stale_long
                    // For NeverUsed, availability is hidden rather than shown as stale.
                    ContactRecency.NeverUsed -> R.string.contacts_availability_hidden
                }
                context.getString(stringRes)
            }
            5 -> {
                val key = input as ContactUndoKey
                val stringRes =
                    if (key.kind == ContactActionType.Remove) {
                        R.string.contacts_removed_undo
                    } else {
                        R.string.contacts_blocked_undo
                    }
                context.getString(stringRes)
            }
            6 -> {
                val link = input as String
                val manager = context.getSystemService(ClipboardManager::class.java)
                // With no ClipboardManager, nothing is copied and the branch still returns Unit,
                // so the caller gets no signal.
                if (manager != null) {
                    val clip = ClipData.newPlainText("Foldpair device link", link)
                    manager.setPrimaryClip(clip)
                }
                Unit
            }
            7 -> {
                // The cast only checks the input's type; the text does not depend on it.
                input as String
                context.getString(R.string.files_link_revoked_undo)
            }
            8 -> {
                val stringRes = stringResFor(input as String)
                context.getString(stringRes)
            }
            9 -> {
                val link = input as String
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    // Any exception from building the chooser or starting it is turned into false
                    // instead of propagating.
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            context.getString(R.string.share_link_chooser_title),
                        ),
                    )
                    true
                } catch (e: Exception) {
                    false
                }
            }
            10 -> {
                val link = input as String
                val manager = context.getSystemService(ClipboardManager::class.java)
                    ?: return false
                val clip = ClipData.newPlainText(
                    context.getString(R.string.share_link_clipboard_label),
                    link,
                )
                // EXTRA_IS_SENSITIVE exists from API 33 (TIRAMISU); on older versions the clip is
                // copied without the flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    clip.description.extras = PersistableBundle().apply {
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    }
                }
                manager.setPrimaryClip(clip)
                true
            }
            else -> {
                // Every other kind treats input as a string resource id.
                val stringRes = input as Int
                context.getString(stringRes)
            }
        }
    }
}
