package com.pritabex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.auth.SignInViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubMail
import stubserver.StubServer

/**
 * Test helper: an in-process stub server, and a sign-in through the app's own SignInViewModel (the
 * one the sign-in screen gets from the activity's Hilt factory) with the code the stub mailed.
 */
object StubSession {
    fun start(): StubServer = StubServer.start(0)

    /**
     * Points the sign-in at [stub] the way an auth link's `server=` does (applyLink sets the model's
     * serverLink), asks for a code for [email], reads the code the stub mailed and submits it.
     * Returns once the app has saved the verified session (SessionStore holds the stub's URL).
     */
    fun signIn(activity: ComponentActivity, stub: StubServer, email: String = "user@example.com"): SignInViewModel {
        // Robolectric gives each test its own data dirs in one class loader, where FileProvider keeps
        // the roots of the first test that used it (a static cache): start it over per sign-in.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        val vm = ViewModelProvider(activity)[SignInViewModel::class.java]
        vm.serverLink = stub.baseUrl()
        vm.submitEmail(email, false)
        waitFor("code sent") { vm.uiState.value.codeSent || vm.uiState.value.error != null }
        assertNull(vm.uiState.value.error)
        val code = StubMail.emailCode(stub, email)
        assertNotNull("stub mailed no code for $email", code)
        vm.updateCode(code!!)
        vm.submitCode(false)
        // A frame while the submit is in flight, as on a device: the screen's latch sees it start
        // and, once it settles, opens the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        waitFor("signed in") {
            vm.uiState.value.error != null ||
                (!vm.uiState.value.isLoading && !vm.isSubmitting.value && vm.tokenStore.getServerUrl() != null)
        }
        assertNull(vm.uiState.value.error)
        assertTrue(vm.tokenStore.getServerUrl()!!.endsWith(":" + stub.port()))
        return vm
    }

    private val launched = mutableListOf<ActivityController<*>>()

    /** Remembers [controller]'s activity for [endActivities]. */
    fun <A : Activity> launched(controller: ActivityController<A>): ActivityController<A> = controller.also { launched += it }

    /** Starts the app (through [intent] if given), remembered for [endActivities]. */
    fun launch(intent: Intent? = null): MainActivity =
        launched(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).get()

    /**
     * Ends the test's activities and runs the main looper out while it still runs (call it from an
     * `@After`): Robolectric drops its queued messages between tests, and a Compose dispatch
     * (AndroidUiDispatcher.Main, one per JVM) dropped there stays "scheduled" for good, so no later
     * test's screen recomposes.
     */
    fun endActivities() {
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        launched.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Another install of [email]'s account, registered straight against the stub (as DevicesTest's
     * second device); returns its access token.
     */
    fun otherDevice(stub: StubServer, email: String, deviceId: String, name: String = "Laptop"): String {
        call(stub, "POST", "auth/email/start", "{\"email\":\"$email\"}")
        val code = StubMail.emailCode(stub, email)
        return call(stub, "POST", "auth/email/verify", "{\"email\":\"$email\",\"code\":\"$code\"," +
            "\"device\":{\"deviceId\":\"$deviceId\",\"deviceName\":\"$name\",\"platform\":\"windows\"}}")
            .get("accessToken").asString
    }

    /** One JSON call straight to the stub, as another device; fails on an error status. */
    fun call(stub: StubServer, method: String, path: String, body: String?, token: String? = null): JsonObject {
        val c = URL(stub.baseUrl() + "/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        assertTrue("$path: ${c.responseCode}", c.responseCode in 200..299)
        val text = c.inputStream.bufferedReader().readText()
        return if (text.isBlank()) JsonObject() else Gson().fromJson(text, JsonObject::class.java)
    }

    /** Idles the main looper with short sleeps until [done] holds (up to ~[ms] ms). */
    fun waitFor(what: String, ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for: $what")
    }

    /** The merged semantics nodes of every Compose view under [v] (the activity's, a dialog's). */
    fun nodes(v: View): List<SemanticsNode> = buildList {
        if (v is ViewRootForTest) addAll(v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true))
        if (v is ViewGroup) for (i in 0 until v.childCount) addAll(nodes(v.getChildAt(i)))
    }

    /** The clickable node showing [label] as its text or content description. */
    fun labelled(root: View, label: String): SemanticsNode? = nodes(root).firstOrNull { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null &&
            (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true)
    }

    private fun owners(v: View): List<ViewRootForTest> = buildList {
        if (v is ViewRootForTest) add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) addAll(owners(v.getChildAt(i)))
    }

    /**
     * Runs the main looper with its clock moved on, then measures and lays out the Compose views as
     * a frame would (Robolectric draws no frames, and a remeasure Compose asks for by invalidating
     * alone would wait for one: a new tab's Scaffold stays unplaced, its rows never composed).
     */
    fun frames(root: View, n: Int) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        owners(root).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(20)
    }

    /** Taps the clickable node showing [label] once it is drawn. */
    fun tap(root: View, label: String) {
        waitFor("button $label") { frames(root, 1); labelled(root, label) != null }
        labelled(root, label)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The merged semantics nodes of every window (the activity's, a dialog's), laid out as a frame would. */
    fun nodes(): List<SemanticsNode> {
        val g = WindowManagerGlobal.getInstance()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
        return g.viewRootNames.flatMap { owners(g.getRootView(it)) }
            .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    val SemanticsNode.texts: List<String>
        get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Taps the last clickable node of any window that [match]es once it is drawn. */
    fun tap(what: String, ms: Long = 15_000, match: (SemanticsNode) -> Boolean) {
        var node: SemanticsNode? = null
        try {
            waitFor(what, ms) { node = nodes().lastOrNull { match(it) && SemanticsActions.OnClick in it.config }; node != null }
        } catch (e: AssertionError) {
            throw AssertionError("no $what among ${nodes().flatMap { it.texts }}", e)
        }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun tapTag(tag: String) = tap(tag) { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Types [text] into the text field tagged [tag] once it is drawn. */
    fun type(tag: String, text: String) {
        waitFor("field $tag") { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
        nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    fun waitText(text: String) {
        try {
            waitFor("text $text") { nodes().any { text in it.texts } }
        } catch (e: AssertionError) {
            throw AssertionError("not on screen: ${nodes().flatMap { it.texts }}", e)
        }
    }
}
