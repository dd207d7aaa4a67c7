package stubserver

import android.content.ClipboardManager
import androidx.lifecycle.ViewModelProvider
import app.clipboard.ContactClipboardOfferHeader
import app.clipboard.ContactClipboardSealedEnvelope
import app.clipboard.CryptoHelpers
import app.share.upload.ClipboardCodec
import app.ui.clipboard.ClipboardEventHandler
import app.ui.clipboard.ClipboardViewModel
import app.ui.contacts.ContactsViewModel
import app.ui.files.ContactOfferHelpers
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritabex.app.AppStartTest
import com.pritabex.app.FakeAndroidKeyStore
import com.pritabex.app.MainActivity
import com.pritabex.app.StubSession
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import com.pritabex.app.data.repository.ContactSecurityState
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Contact clipboard, from the app's start against the in-process stub. Alice is the app,
 * signed in by email code; Bob, her contact, is another user's install played by plain HTTP calls
 * with his own contact key set (made and sealed with the app's own crypto, as his install would).
 */
@RunWith(RobolectricTestRunner::class)
class ContactClipboardTest {
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private class Bob(val id: String, val token: String, val keys: ContactClipboardLocalKeySet)

    private class Alice(val stub: StubServer, val activity: MainActivity, val contacts: ContactsViewModel, val clip: ClipboardViewModel) {
        val id: String get() = contacts.repository.currentAccountId()!!
        val relay: String get() = CryptoHelpers.normalizeOrigin(stub.baseUrl())
    }

    private fun pair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** A key set in [participant]'s name: the public half as published, the private halves as its install keeps them. */
    private fun keySet(relay: String, participant: String): ContactClipboardLocalKeySet {
        val receive = pair()
        val signing = pair()
        return ContactClipboardLocalKeySet(ContactClipboardPublicKeySet.create(relay, participant, UUID.randomUUID().toString(), receive, signing),
            receive.private.encoded, signing.private.encoded)
    }

    /** Starts the app signed in as alice, with Bob (HTTP, key set published) as her contact through an invite she accepts. */
    private fun aliceAndBob(body: (Alice, Bob) -> Unit) {
        val stub = StubSession.start()
        try {
            // The window has the focus, as the app in front on a phone (an offer is copied only then).
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
            AppStartTest.settle(activity.window.decorView, 5)
            StubSession.signIn(activity, stub, "alice@example.com")
            val alice = Alice(stub, activity, ViewModelProvider(activity)[ContactsViewModel::class.java],
                ViewModelProvider(activity)[ClipboardViewModel::class.java])
            val token = StubSession.otherDevice(stub, "bob@example.com", "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0", "Bob's phone")
            val bobId = synchronized(stub.store) { stub.store.accounts.values.single { it.email == "bob@example.com" }.id }
            val invite = StubSession.call(stub, "POST", "invites/create", "{\"scope\":\"contact\"}", token)
            alice.contacts.acceptInvite(invite["shortCode"].asString)
            StubSession.waitFor("alice and Bob linked") { synchronized(stub.store) { stub.store.account(bobId).contacts.containsKey(alice.id) } }
            val keys = keySet(alice.relay, bobId).also { publish(stub, it.publicKeySet, token) }
            body(alice, Bob(bobId, token, keys))
        } finally {
            stub.stop()
        }
    }

    private fun publish(stub: StubServer, k: ContactClipboardPublicKeySet, token: String) {
        StubSession.call(stub, "PUT", "contact-clipboard/v1/me/keyset", Gson().toJson(mapOf("relayDomain" to k.relayDomain,
            "participantId" to k.participantId, "keySetId" to k.keySetId, "receivePublicKey" to b64.encodeToString(k.receivePublicKey),
            "signingPublicKey" to b64.encodeToString(k.signingPublicKey), "selfSignature" to b64.encodeToString(k.selfSignature))), token)
    }

    /** Bob's install seals [text] to [recipient] and posts the offer (metadata and ciphertext parts); returns the stub's offer. */
    private fun bobSends(alice: Alice, bob: Bob, recipient: ContactClipboardPublicKeySet, text: String): JsonObject {
        val bundle = ClipboardCodec.fromPlainAndHtml(text, null)
        val now = System.currentTimeMillis()
        val header = ContactClipboardOfferHeader(alice.relay, UUID.randomUUID().toString(), bob.id, recipient.participantId,
            bob.keys.publicKeySet.hash(), recipient.hash(), now, now + 3_600_000L, 1, bundle.data.size)
        val sealed = ContactOfferHelpers.sealOffer(header, bundle.copyData(), bob.keys, recipient, null)
        val digest = b64.encodeToString(CryptoHelpers.sha256(sealed.contentCiphertext))
        val meta = mapOf("relayDomain" to header.relayDomain, "offerId" to header.offerId, "senderParticipantId" to bob.id,
            "recipientParticipantId" to recipient.participantId, "senderKeySetHash" to b64.encodeToString(header.senderKeySetHash),
            "recipientKeySetHash" to b64.encodeToString(header.recipientKeySetHash), "createdAtUnixMs" to now,
            "expiresAtUnixMs" to header.expiresAtUnixMs, "format" to 1, "bundleLength" to header.bundleLength,
            "ephemeralPublicKey" to b64.encodeToString(sealed.ephemeralPublicKey), "contentNonce" to b64.encodeToString(sealed.contentNonce),
            "contentDigest" to digest, "wrapNonce" to b64.encodeToString(sealed.wrapNonce), "wrappedKey" to b64.encodeToString(sealed.wrappedKey),
            "senderSignature" to b64.encodeToString(sealed.senderSignature), "envelopeDigest" to digest)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("metadata", null, Gson().toJson(meta).toRequestBody("application/json".toMediaType()))
            .addFormDataPart("content", "content", sealed.contentCiphertext.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        val req = Request.Builder().url(alice.stub.baseUrl() + "/contact-clipboard/v1/offers").post(body)
            .header("Authorization", "Bearer ${bob.token}").build()
        OkHttpClient().newCall(req).execute().use { r ->
            val text = r.body!!.string()
            assertTrue("offer: ${r.code} $text", r.isSuccessful)
            return Gson().fromJson(text, JsonObject::class.java)
        }
    }

    /** alice trusts Bob's key set the way the contacts screen does: its security review, accepted. */
    private fun aliceTrustsBob(alice: Alice, bob: Bob) {
        alice.contacts.checkContactSecurity(bob.id)
        StubSession.waitFor("review of Bob's key") { !alice.contacts.loadingState.value && alice.contacts.blockedState.value != null }
        alice.contacts.acceptReviewedContactFileKey(alice.contacts.blockedState.value!!)
        StubSession.waitFor("Bob's key accepted") { alice.contacts.messageState.value != null && alice.contacts.blockedState.value == null }
        alice.contacts.consumeMessage()
    }

    /** Bob's install claims [offer], downloads and opens it with his keys, and reports it copied; returns the text. */
    private fun bobCopies(alice: Alice, bob: Bob, offer: JsonObject): String {
        val id = offer["offerId"].asString
        val attempt = UUID.randomUUID().toString()
        val claim = StubSession.call(alice.stub, "POST", "contact-clipboard/v1/offers/$id/claim", "{\"applyAttemptId\":\"$attempt\"}", bob.token)
        val req = Request.Builder().url(alice.stub.baseUrl() + "/contact-clipboard/v1/offers/$id/content")
            .header("Authorization", "Bearer ${bob.token}").header("X-Contact-Apply-Attempt-Id", attempt)
            .header("X-Contact-Claim-Token", claim["claimToken"].asString).build()
        val ciphertext = OkHttpClient().newCall(req).execute().use { it.body!!.bytes() }
        fun f(name: String) = Base64.getUrlDecoder().decode(offer[name].asString)
        val aliceKeys = aliceKeySet(alice)
        val header = ContactClipboardOfferHeader(offer["relayDomain"].asString, id, alice.id, bob.id, f("senderKeySetHash"), f("recipientKeySetHash"),
            offer["createdAtUnixMs"].asLong, offer["expiresAtUnixMs"].asLong, offer["format"].asInt, offer["bundleLength"].asInt)
        val opened = ContactOfferHelpers.openOffer(ContactClipboardSealedEnvelope(header, f("ephemeralPublicKey"), f("contentNonce"), ciphertext,
            f("wrapNonce"), f("wrappedKey"), f("senderSignature")), aliceKeys, bob.keys)
        StubSession.call(alice.stub, "POST", "contact-clipboard/v1/offers/$id/copied", Gson().toJson(mapOf("applyAttemptId" to attempt,
            "claimToken" to claim["claimToken"].asString, "receiptSignature" to b64.encodeToString(bob.keys.sign(id.toByteArray())))), bob.token)
        return ClipboardCodec.parseBundle(opened.canonicalBundle).plainText
    }

    /** alice's published key set, as Bob's install reads it from the relay. */
    private fun aliceKeySet(alice: Alice): ContactClipboardPublicKeySet {
        val k = synchronized(alice.stub.store) { alice.stub.store.account(alice.id).keySet }
        val d = Base64.getUrlDecoder()
        return ContactClipboardPublicKeySet(k.relayDomain, k.participantId, k.keySetId, d.decode(k.receivePublicKey),
            d.decode(k.signingPublicKey), d.decode(k.selfSignature))
    }

    /** The clipboard screen lists alice's incoming offers (its refresh on opening) and returns the one with [id]. */
    private fun listed(alice: Alice, id: String): ContactClipboardOfferResponse {
        alice.clip.refreshSession()
        StubSession.waitFor("offer listed") { alice.clip.uiState.value.contactClipboardOffers.any { it.offerId == id } }
        return alice.clip.uiState.value.contactClipboardOffers.single { it.offerId == id }
    }

    /** The offer card's copy button, then the phone clipboard's text. */
    private fun copy(alice: Alice, offer: ContactClipboardOfferResponse): String? {
        alice.clip.copyOfferToClipboard(alice.activity, offer, false)
        StubSession.waitFor("copy done") { !alice.clip.uiState.value.isContactTransferring }
        val manager = alice.activity.getSystemService(ClipboardManager::class.java)
        return manager!!.primaryClip?.getItemAt(0)?.text?.toString()
    }

    @Test
    fun incomingOfferIsListed() = aliceAndBob { alice, bob ->
        // Bob's install seals to the key set it holds for alice (one of its own making here: listing needs no opening).
        val offer = bobSends(alice, bob, keySet(alice.relay, alice.id).publicKeySet, "hello alice")
        alice.clip.refreshSession() // what the clipboard screen runs when it opens
        StubSession.waitFor("offer listed") { alice.clip.uiState.value.contactClipboardOffers.any { it.offerId == offer["offerId"].asString } }
        val listed = alice.clip.uiState.value.contactClipboardOffers.single()
        assertEquals(bob.id, listed.senderParticipantId)
        assertEquals("pending", listed.state)
        assertEquals(offer["envelopeDigest"].asString, listed.envelopeDigest)
        assertTrue(!alice.clip.uiState.value.contactClipboardListUnavailable)
        val sent = StubSession.call(alice.stub, "GET", "contact-clipboard/v1/offers/sent", null, bob.token)
        assertEquals(listed.offerId, sent.getAsJsonArray("offers").single().asJsonObject["offerId"].asString)
    }

    @Test
    fun textClipSentToContactIsDelivered() = aliceAndBob { alice, bob ->
        aliceTrustsBob(alice, bob)
        // The clipboard screen's contact send: pick the clip, pick Bob, send.
        alice.clip.openContactPicker(ClipboardCodec.fromPlainAndHtml("hello bob", null))
        alice.clip.selectContact(bob.id)
        alice.clip.sendToContact(false)
        StubSession.waitFor("sent") { !alice.clip.uiState.value.isContactTransferring && alice.clip.uiState.value.statusMessage != null }
        assertEquals(null, alice.clip.uiState.value.error)
        assertEquals("Clipboard sent to the selected contact", alice.clip.uiState.value.statusMessage)
        assertTrue(!alice.clip.uiState.value.contactPickerOpen)
        val offer = StubSession.call(alice.stub, "GET", "contact-clipboard/v1/offers/incoming", null, bob.token).getAsJsonArray("offers").single().asJsonObject
        assertEquals(alice.id, offer["senderParticipantId"].asString)
        assertEquals("hello bob", bobCopies(alice, bob, offer))
        // The sender's list of sent offers (offers/sent) shows it delivered, with Bob's receipt.
        val sent = kotlinx.coroutines.runBlocking { alice.clip.contactClipboardSecurity.collectOffers(false, 50) }
        val delivered = (sent as ContactClipboardSecurityOperation.Success).value.offers.single()
        assertEquals("accepted", delivered.state)
        assertNotNull(delivered.receipt)
    }

    @Test
    fun offerClaimedAndCopiedThenSenderSeesItDelivered() = aliceAndBob { alice, bob ->
        aliceTrustsBob(alice, bob) // this also makes and publishes alice's own key set
        val id = bobSends(alice, bob, aliceKeySet(alice), "hello alice")["offerId"].asString
        assertEquals("hello alice", copy(alice, listed(alice, id)))
        assertEquals(null, alice.clip.uiState.value.error)
        val sent = StubSession.call(alice.stub, "GET", "contact-clipboard/v1/offers/sent", null, bob.token).getAsJsonArray("offers").single().asJsonObject
        assertEquals("accepted", sent["state"].asString)
        assertNotNull(sent["receipt"])
    }

    @Test
    fun changedContactIdentityIsCaughtByTheReview() = aliceAndBob { alice, bob ->
        // alice verifies Bob's key on the contacts review (a key only trusted on first use may rotate unasked).
        alice.contacts.checkContactSecurity(bob.id)
        StubSession.waitFor("review of Bob's key") { !alice.contacts.loadingState.value && alice.contacts.blockedState.value != null }
        alice.contacts.verifyReviewedContactFileKey(alice.contacts.blockedState.value!!)
        StubSession.waitFor("Bob's key verified") { alice.contacts.messageState.value != null && alice.contacts.blockedState.value == null }
        // Bob's install replaces its key set (reset, then a new one published) and sends with it.
        StubSession.call(alice.stub, "POST", "contact-clipboard/v1/me/keyset/reset", "{}", bob.token)
        val bob2 = Bob(bob.id, bob.token, keySet(alice.relay, bob.id).also { publish(alice.stub, it.publicKeySet, bob.token) })
        val offer = listed(alice, bobSends(alice, bob2, aliceKeySet(alice), "hello with a new key")["offerId"].asString)
        assertEquals(null, copy(alice, offer))
        assertEquals("Verify this contact before sending or copying its clipboard item.", alice.clip.uiState.value.error)
        // The offer card's review: the changed key is shown, then accepted.
        ClipboardEventHandler(2, alice.clip)(offer)
        StubSession.waitFor("review") { alice.clip.uiState.value.pendingSecurityReview != null }
        val review = alice.clip.uiState.value.pendingSecurityReview!!
        assertEquals(ContactSecurityState.Changed, review.state)
        assertNotNull(review.candidateCode)
        ClipboardEventHandler(1, alice.clip)(review)
        StubSession.waitFor("review submitted") { alice.clip.uiState.value.pendingSecurityReview == null && !alice.clip.uiState.value.isSubmittingSecurityReview }
        assertEquals("hello with a new key", copy(alice, offer))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun hostKeyStore() = FakeAndroidKeyStore.install()
    }
}
