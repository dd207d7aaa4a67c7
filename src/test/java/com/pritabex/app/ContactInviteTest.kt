package com.pritabex.app

import androidx.lifecycle.ViewModelProvider
import app.ui.contacts.ContactsViewModel
import app.ui.contacts.ContentState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubMail

/**
 * Issue 9, contacts: the signed-in app creates a contact invite through ContactsViewModel; a second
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

    @Test
    fun inviteAcceptedByAnotherAccountShowsInContacts() {
        val stub = StubSession.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
