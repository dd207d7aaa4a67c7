package app.ui.savedclips

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts a saved clip's decrypted body on the system clipboard. */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("Foldpair clip", text))
}
