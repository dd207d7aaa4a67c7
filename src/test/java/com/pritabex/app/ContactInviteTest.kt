package com.pritabex.app

import androidx.lifecycle.ViewModelProvider
import app.ui.contacts.ActionFailedState
import app.ui.contacts.ContactActionType
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContactsUiState
import app.ui.contacts.ContactsViewModel
import app.ui.contacts.ContentState
import app.ui.settings.SettingsViewModel
import contacts.Invite
import contacts.InviteErrorCode
import contacts.Presence
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import app.clipboard.CryptoHelpers
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.repository.ContactSecurityState
import com.pritabex.app.data.repository.FileContactSecurityReview
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import com.foldpair.app.R
import com.pritabex.app.StubSession.nodes
import com.pritabex.app.StubSession.tap
import com.pritabex.app.StubSession.tapTag
import com.pritabex.app.StubSession.texts
import com.pritabex.app.StubSession.waitText
import stubserver.StubMail

/**
 * Contacts: the signed-in app creates a contact invite through ContactsViewModel; a second
 * account (another user's install, straight against the stub's HTTP API) accepts its code; the
 * app's contact list (me/contacts, via the view model) then shows that contact.
 */
@RunWith(RobolectricTestRunner::class)
class ContactInviteTest {
    private fun post(base: String, path: String, body: JsonObject, token: String? = null): JsonObject {
        val c = URL("$base/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        assertEquals(text, 200, c.responseCode)
        return JsonParser.parseString(text).asJsonObject
    }

    private fun json(vararg kv: Pair<String, Any>) = JsonObject().apply {
        kv.forEach { (k, v) -> if (v is JsonObject) add(k, v) else addProperty(k, v.toString()) }
    }

    private fun call(base: String, method: String, path: String, body: JsonObject?, token: String?): Pair<Int, String> {
        val c = URL("$base/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    /** Another user's install, signed in straight against the stub: (userId, accessToken). */
    private fun account(stub: stubserver.StubServer, email: String, deviceId: String): Pair<String, String> {
        val base = stub.baseUrl()
        post(base, "auth/email/start", json("email" to email))
        val a = post(base, "auth/email/verify", json("email" to email, "code" to StubMail.emailCode(stub, email)!!,
            "device" to json("deviceId" to deviceId, "deviceName" to "$email phone")))
        return a["userId"].asString to a["accessToken"].asString
    }

    /** The other account's view of its contacts (me/contacts), by user id. */
    private fun contactsOf(base: String, token: String): Map<String, JsonObject> {
        val (code, text) = call(base, "GET", "me/contacts", null, token)
        assertEquals(text, 200, code)
        return JsonParser.parseString(text).asJsonObject.getAsJsonArray("contacts")
            .associate { it.asJsonObject["contactUserId"].asString to it.asJsonObject }
    }

    private fun snapshot(vm: ContactsViewModel) = when (val s = vm.uiState.value) {
        is ContentState -> s.snapshot
        is ActionFailedState -> s.previousContent
        else -> null
    }

    /** Starts the app signed in as alice; [body] gets the stub, the activity and alice's contacts view model. */
    private fun asAlice(body: (stubserver.StubServer, MainActivity, ContactsViewModel) -> Unit) {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            AppStartTest.settle(activity.window.decorView, 5)
            StubSession.signIn(activity, stub, "alice@example.com")
            body(stub, activity, ViewModelProvider(activity)[ContactsViewModel::class.java])
        } finally {
            stub.stop()
        }
    }

    /**
     * Bob invites over HTTP; alice opens the Contacts tab, taps Accept invite, types his code in its
     * dialog and accepts it. Returns Bob's (userId, token).
     */
    private fun befriendBob(stub: stubserver.StubServer, activity: MainActivity, contacts: ContactsViewModel): Pair<String, String> {
        val bob = account(stub, "bob@example.com", "b0b0b0b0")
        val invite = post(stub.baseUrl(), "invites/create", json("scope" to "contact"), bob.second)
        tap("Contacts tab") { activity.getString(R.string.nav_contacts) in it.texts }
        tapTag("contacts-accept-invite")
        StubSession.type("contact-invite-input", invite["shortCode"].asString)
        tap("accept") { it.texts == listOf("Accept") }
        StubSession.waitFor("Bob linked on the server") { contactsOf(stub.baseUrl(), bob.second).containsKey(contacts.repository.currentAccountId()) }
        // The accept's own sync can be overtaken by the clipboard tab's contacts refresh (woken by the
        // same server event), which leaves this view model's refresh "stale"; sync again until shown.
        var rounds = 0
        StubSession.waitFor("Bob in alice's contacts") {
            if (++rounds % 40 == 0) contacts.syncNow()
            snapshot(contacts)?.contacts?.any { it.contactUserId == bob.first } == true
        }
        assertEquals(null, contacts.dialogState.value)
        return bob
    }

    @Test
    fun acceptInviteByCodeBothSeeEachOther() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        val aliceId = contacts.repository.currentAccountId()!!
        val bobSeen = snapshot(contacts)!!.contacts.single()
        assertEquals("bob", bobSeen.displayName)
        assertEquals(Presence.Online, bobSeen.presence)
        val aliceSeen = contactsOf(stub.baseUrl(), bob.second)[aliceId]!!
        assertEquals("alice", aliceSeen["displayName"].asString)
        assertEquals("online", aliceSeen.getAsJsonObject("presence")["state"].asString)
    }

    @Test
    fun acceptInviteByLink() = asAlice { stub, _, contacts ->
        val bob = account(stub, "bob@example.com", "b0b0b0b0")
        val link = post(stub.baseUrl(), "invites/create", json("scope" to "contact"), bob.second)["joinUrl"].asString
        contacts.acceptInvite(link)
        StubSession.waitFor("link accepted") { contacts.dialogState.value != null || contactsOf(stub.baseUrl(), bob.second).isNotEmpty() }
        assertEquals(null, contacts.dialogState.value)
        assertEquals(setOf(contacts.repository.currentAccountId()), contactsOf(stub.baseUrl(), bob.second).keys)
        // The link is used now: a second accept is refused.
        contacts.acceptInvite(link)
        StubSession.waitFor("used link refused") { contacts.dialogState.value != null }
        assertEquals(Invite(InviteErrorCode.AlreadyUsed), contacts.dialogState.value)
    }

    @Test
    fun wrongOrUsedInviteCodeIsRefused() = asAlice { stub, _, contacts ->
        contacts.acceptInvite("ZZZZZ-ZZZZZ")
        StubSession.waitFor("unknown code refused") { contacts.dialogState.value != null }
        assertEquals(Invite(InviteErrorCode.Invalid), contacts.dialogState.value)

        val bob = account(stub, "bob@example.com", "b0b0b0b0")
        val carol = account(stub, "carol@example.com", "c0c0c0c0")
        val code = post(stub.baseUrl(), "invites/create", json("scope" to "contact"), bob.second)["shortCode"].asString
        post(stub.baseUrl(), "invites/consume", json("code" to code, "expectScope" to "contact"), carol.second)
        contacts.dismissDialog()
        contacts.acceptInvite(code)
        StubSession.waitFor("used code refused") { contacts.dialogState.value != null }
        assertEquals(Invite(InviteErrorCode.AlreadyUsed), contacts.dialogState.value)
        assertFalse(contactsOf(stub.baseUrl(), bob.second).containsKey(contacts.repository.currentAccountId()))
    }

    @Test
    fun presenceSharingOffAndOn() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        val aliceId = contacts.repository.currentAccountId()!!
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        fun aliceAsBobSeesHer() = contactsOf(stub.baseUrl(), bob.second)[aliceId]!!.getAsJsonObject("presence")["state"].asString

        settings.setSharePresence(false)
        StubSession.waitFor("presence off saved") { !settings.uiState.value.sharePresenceSaving }
        assertEquals(null, settings.uiState.value.sharePresenceError)
        assertFalse(settings.tokenStore.isSharePresenceEnabled(aliceId))
        assertEquals("unavailable", aliceAsBobSeesHer())

        settings.setSharePresence(true)
        StubSession.waitFor("presence on saved") { !settings.uiState.value.sharePresenceSaving }
        assertTrue(settings.tokenStore.isSharePresenceEnabled(aliceId))
        assertEquals("online", aliceAsBobSeesHer())
    }

    @Test
    fun nicknameSticks() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        // Bob's row opens his detail dialog; the nickname is typed and saved there.
        tap("Bob's row") { it.texts.firstOrNull() == "bob" }
        StubSession.type("contact-nickname-input", "  Bobby ")
        tapTag("contact-nickname-save")
        var rounds = 0
        StubSession.waitFor("nickname shown") {
            if (++rounds % 40 == 0) contacts.syncNow()
            snapshot(contacts)?.contacts?.singleOrNull()?.nickname == "Bobby"
        }
        waitText("Bobby")
        assertEquals("Bobby", snapshot(contacts)!!.contacts.single().getEffectiveName())
        // The cached snapshot holds it too, and the server answers it on the next refresh.
        contacts.reload()
        StubSession.waitFor("reloaded") { (contacts.uiState.value as? ContentState)?.refreshing == false }
        assertEquals("Bobby", snapshot(contacts)!!.contacts.single().nickname)
    }

    @Test
    fun blockAndUnblock() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        val aliceId = contacts.repository.currentAccountId()!!
        tap("Bob's row") { it.texts.firstOrNull() == "bob" }
        tapTag("contact-detail-block")
        StubSession.waitFor("Bob's row hidden while the block waits out its undo") { nodes().none { it.texts.firstOrNull() == "bob" } }
        // The undo snackbar runs out untouched: the block is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        var rounds = 0
        StubSession.waitFor("Bob listed as blocked") {
            if (++rounds % 40 == 0) contacts.syncNow()
            snapshot(contacts)?.blockedContacts?.any { it.contactUserId == bob.first } == true
        }
        assertTrue(snapshot(contacts)!!.contacts.isEmpty())
        assertEquals("unavailable", contactsOf(stub.baseUrl(), bob.second)[aliceId]!!.getAsJsonObject("presence")["state"].asString)

        contacts.unblockContact(bob.first, "bob")
        StubSession.waitFor("Bob back in the contacts") { snapshot(contacts)?.contacts?.any { it.contactUserId == bob.first } == true }
        assertTrue(snapshot(contacts)!!.blockedContacts.isEmpty())
        assertEquals("online", contactsOf(stub.baseUrl(), bob.second)[aliceId]!!.getAsJsonObject("presence")["state"].asString)
    }

    @Test
    fun removeWithUndo() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        val aliceId = contacts.repository.currentAccountId()!!
        val key = ContactUndoKey(bob.first, ContactActionType.Remove)
        contacts.removeContact(bob.first)
        StubSession.waitFor("Bob hidden") { snapshot(contacts)?.contacts?.isEmpty() == true }
        contacts.cancel(key)
        StubSession.waitFor("undo shows Bob again") { snapshot(contacts)?.contacts?.size == 1 }
        assertTrue(contactsOf(stub.baseUrl(), bob.second).containsKey(aliceId))

        contacts.removeContact(bob.first)
        contacts.commit(key)
        StubSession.waitFor("removed on the server") { !contactsOf(stub.baseUrl(), bob.second).containsKey(aliceId) }
        contacts.refresh()
        StubSession.waitFor("no contacts left after a refresh") { contacts.uiState.value == ContactsUiState.Empty }
    }

    @Test
    fun contactKeyReviewedThenTrusted() = asAlice { stub, activity, contacts ->
        val bob = befriendBob(stub, activity, contacts)
        // Bob's install publishes his contact key set (me/keyset), self-signed as the app builds one.
        fun pair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        fun publish() {
            val keys = ContactClipboardPublicKeySet.create(CryptoHelpers.normalizeOrigin(stub.baseUrl()), bob.first,
                UUID.randomUUID().toString(), pair(), pair())
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val (code, text) = call(stub.baseUrl(), "PUT", "contact-clipboard/v1/me/keyset", json("relayDomain" to keys.relayDomain,
                "participantId" to keys.participantId, "keySetId" to keys.keySetId, "receivePublicKey" to b64.encodeToString(keys.receivePublicKey),
                "signingPublicKey" to b64.encodeToString(keys.signingPublicKey), "selfSignature" to b64.encodeToString(keys.selfSignature)), bob.second)
            assertEquals(text, 200, code)
        }
        publish()

        // The check as this view model makes it: its state, and the code a review shows.
        fun check(): FileContactSecurityReview {
            contacts.dismissSecurityReview()
            contacts.checkContactSecurity(bob.first)
            StubSession.waitFor("review ready") { !contacts.loadingState.value && contacts.blockedState.value != null }
            return contacts.blockedState.value!!.also { assertEquals(bob.first, it.participantId) }
        }
        // Bob's row asks for the security check; its dialog shows his code once asked, then verifies it.
        fun review(title: Int, code: String) {
            tapTag("contact-security-${bob.first}")
            waitText(activity.getString(title))
            tap("show code") { it.texts == listOf(activity.getString(R.string.files_review_request_key)) }
            waitText(code)
            tap("verify") { it.texts == listOf(activity.getString(R.string.files_sec_accept)) }
            waitText(activity.getString(R.string.files_sec_verified))
        }
        val first = check()
        assertEquals(ContactSecurityState.FirstUse, first.state)
        review(R.string.files_review_accept, first.activeCode!!)
        assertEquals(ContactSecurityState.Verified, check().state)

        // Bob's install resets its key set and publishes a new one: the next check shows the changed
        // key, reviewed the same way.
        assertEquals(200, call(stub.baseUrl(), "POST", "contact-clipboard/v1/me/keyset/reset", JsonObject(), bob.second).first)
        publish()
        val changed = check()
        assertEquals(ContactSecurityState.Changed, changed.state)
        assertTrue(changed.activeCode != first.activeCode)
        review(R.string.files_review_import_key, changed.activeCode!!)
        val trusted = check()
        assertEquals(ContactSecurityState.Verified, trusted.state)
        assertEquals(changed.activeCode, trusted.currentCode)
    }

    @Test
    fun inviteAcceptedByAnotherAccountShowsInContacts() {
        val stub = StubSession.start()
        try {
            val activity = StubSession.launch()
            AppStartTest.settle(activity.window.decorView, 5)
            val signIn = StubSession.signIn(activity, stub, "alice@example.com")
            val aliceId = signIn.tokenStore.peekCurrentUserId()!!

            // Create the invite through the contacts screen's view model.
            val contacts = ViewModelProvider(activity)[ContactsViewModel::class.java]
            contacts.createInvite()
            StubSession.waitFor("invite created") { contacts.pendingRequestState.value != null }
            val shortCode = contacts.pendingRequestState.value!!.shortCode
            assertNotNull(shortCode)

            // Bob, another user's install, signs in and accepts the code over HTTP.
            post(stub.baseUrl(), "auth/email/start", json("email" to "bob@example.com"))
            val bob = post(stub.baseUrl(), "auth/email/verify", json("email" to "bob@example.com",
                "code" to StubMail.emailCode(stub, "bob@example.com")!!, "device" to json("deviceId" to "b0b0b0b0", "deviceName" to "Bob's phone")))
            val accepted = post(stub.baseUrl(), "invites/consume",
                json("code" to shortCode!!, "expectScope" to "contact"), bob["accessToken"].asString)
            assertEquals(aliceId, accepted["contactUserId"].asString)

            // Alice's contact list (me/contacts) now holds Bob.
            contacts.refresh()
            StubSession.waitFor("Bob in the contact list") {
                (contacts.uiState.value as? ContentState)?.snapshot?.contacts?.any { it.contactUserId == bob["userId"].asString } == true
            }
            val bobContact = (contacts.uiState.value as ContentState).snapshot.contacts.single()
            println("contacts: ${(contacts.uiState.value as ContentState).snapshot.contacts}")
            assertEquals("bob", bobContact.displayName)
        } finally {
            stub.stop()
        }
    }

    @After fun endActivities() = StubSession.endActivities()

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
