package stubserver

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.clipboard3.ClipboardEnvelope
import app.ui.savedclips.SavedClipsViewModel
import com.foldpair.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Saved clips, saving from the clipboard history: from the app's start, signed in, a clip
 * the account's tablet (plain HTTP, sealed with the account key as OwnClipboardTest does) sent lists
 * in the Recent tab; its "save as clip" button switches the clipboard screen to the Saved tab with
 * the editor holding the clip, and the editor's Save stores it in saved_clips.
 */
@RunWith(RobolectricTestRunner::class)
class SaveFromHistoryTest {
    private val http = OkHttpClient()
    private val tablet = "tablet000000000000000000000000ab"

    private fun call(stub: StubServer, path: String, body: Any, token: String? = null): JsonObject {
        val req = Request.Builder().url(stub.baseUrl() + "/" + path).post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            assertTrue("$path: ${r.code} $text", r.isSuccessful)
            return if (text.isBlank()) JsonObject() else Gson().fromJson(text, JsonObject::class.java)
        }
    }

    @Test
    fun saveFromRecentTabOpensSavedTab() {
        val stub = StubSession.start()
        try {
            val email = "history@example.com"
            val key = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public.encoded)
            call(stub, "auth/email/start", mapOf("email" to email))
            val token = call(stub, "auth/email/verify", mapOf("email" to email, "code" to StubMail.emailCode(stub, email),
                "device" to mapOf("deviceId" to tablet, "deviceName" to "Tablet", "platform" to "android", "publicKey" to key,
                    "e2ePublicKey" to key)))["accessToken"].asString
            call(stub, "me/device-e2e-key", mapOf("e2ePublicKey" to key, "clipboardE2eSupported" to true), token)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
            StubSession.signIn(activity, stub, email)
            val root = activity.window.decorView
            AppStartTest.settle(root, 5)

            // The tablet sends a text clip to the phone.
            val account = synchronized(stub.store) { stub.store.accounts.values.single() }
            val clientEventId = UUID.randomUUID().toString().replace("-", "")
            val sealed = ClipboardEnvelope.sealClipboard("door code 4711".toByteArray(), account.accountKey, account.id,
                clientEventId, "text/plain", tablet, "account-clipboard-sync-v1")
            val phone = ViewModelProvider(activity)[SavedClipsViewModel::class.java].repository
            call(stub, "clipboard/publish", mapOf("originDeviceId" to tablet, "contentType" to "text/plain", "encrypted" to true,
                "clientEventId" to clientEventId, "keyVersion" to 1, "recipientDeviceIds" to listOf(synchronized(stub.store) { stub.store.devices.keys.single { it != tablet } }),
                "text" to Base64.getEncoder().encodeToString(sealed)), token)

            StubSession.tap(root, activity.getString(R.string.nav_clipboard))
            // Recent tab (shown again, it reloads the history), then the row's "save as clip".
            StubSession.waitFor("history row", 20_000) {
                "door code 4711" in AppStartTest.composeTexts(root) || run {
                    StubSession.labelled(root, activity.getString(R.string.clipboard_tab_sent))?.let { it.config[SemanticsActions.OnClick].action!!.invoke() }
                    StubSession.frames(root, 3)
                    StubSession.labelled(root, activity.getString(R.string.clipboard_tab_recent))?.let { it.config[SemanticsActions.OnClick].action!!.invoke() }
                    StubSession.frames(root, 10)
                    false
                }
            }
            // The clip also fills the pending card above the history; the list scrolls down to its row.
            val save = activity.getString(R.string.clipboard_save_as_clip)
            StubSession.waitFor("save as clip") {
                StubSession.frames(root, 2)
                StubSession.labelled(root, save) != null || run {
                    StubSession.nodes(root).firstOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                        ?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 200f) }
                    false
                }
            }
            StubSession.tap(root, save)

            // The Saved tab shows, with the editor dialog holding the clip; its Save stores it.
            StubSession.waitFor("saved tab") { StubSession.frames(root, 1); StubSession.nodes(root).any { it.config.getOrNull(SemanticsProperties.TestTag) == "saved_clips_list" } }
            StubSession.waitFor("editor") {
                StubSession.frames(root, 1)
                ShadowDialog.getLatestDialog()?.let { d -> StubSession.nodes(d.window!!.decorView).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "door code 4711" } } == true
            }
            StubSession.tap(ShadowDialog.getLatestDialog().window!!.decorView, "Save")
            StubSession.waitFor("stored") {
                runBlocking { phone.clipDao.getAll(phone.readAccessToken()!!) }.any { it.plainBody == "door code 4711" }
            }
        } finally {
            stub.stop()
        }
    }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
