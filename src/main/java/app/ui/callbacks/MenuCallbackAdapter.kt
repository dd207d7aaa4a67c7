/*
 * Lets one object serve as several unrelated callbacks: menu presenter, menu item and popup
 * callbacks, profile-installer result reporting, a Hilt component supplier, and a scope store kept
 * in SharedPreferences. Each method casts target to the concrete type that its own callback needs.
 * An object built for one role therefore must not be handed to the others, because those casts
 * would throw. Menu callbacks hand the event on to a nested callback when one is set. The popup
 * methods share one Handler, and postings are tagged with the menu so they can be cancelled later.
 */
package app.ui.callbacks

import android.content.SharedPreferences
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.core.view.c1_2
import androidx.profileinstaller.ProfileInstallReceiver
import app.startup.AppComponent
import app.startup.HiltApplication
import dagger.hilt.android.internal.managers.ComponentSupplier
import dagger.hilt.android.internal.modules.ApplicationContextModule
import kotlin.Lazy
import l.f0
import m.b1_2
import m.i2_2
import m.k3_2

/** Shared callback implementation; [target] is the object each callback works on. */
class MenuCallbackAdapter(var target: Any?) : i2_2, l.y_2,
    l.k, b1_2, u1.c_2, ComponentSupplier {

    /**
     * Leaves target null, so every method that casts target throws until target is assigned.
     */
    constructor() : this(null)

    override fun a(menu: l.m_2?) {
        val callback = (target as ActionMenuView).v
        if (callback != null) {
            callback.a(menu)
        }
    }

    /**
     * For an f0 menu, a call on its z chain runs first; after that, the close goes to the
     * presenter's callback only if one is set.
     */
    override fun b(menu: l.m_2?, allMenusAreClosing: Boolean) {
        if (menu is f0) {
            menu.z.k().c(false)
        }
        val callback = (target as m.j_2).f
        if (callback != null) {
            callback.b(menu, allMenusAreClosing)
        }
    }

    /**
     * Returns false when the view has no listener; otherwise it returns the result of the chained
     * a() call on the listener as k3_2.
     */
    override fun c(menu: l.m_2?, item: MenuItem?): Boolean {
        val listener = (target as ActionMenuView).A
        return listener != null && (listener as k3_2).b.H.a()
    }

    override fun d(menu: l.m_2?): Boolean {
        val presenter = target as m.j_2
        // The presenter's own menu d is turned away at once; any other menu must be an f0, or the
        // cast on the next line throws.
        if (menu === presenter.d) {
            return false
        }
        (menu as f0).A.javaClass
        val callback = presenter.f
        return if (callback != null) {
            callback.d(menu)
        } else false
    }

    override fun e(menu: l.m_2?, item: MenuItem?) {
        val popup = target as l.g_2
        // Removes only messages tagged with this menu, which cancels the delayed runnable that m
        // posts for it.
        popup.g.removeCallbacksAndMessages(menu)
    }

    override fun f(p0: Int) {
    }

    override fun g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun i(p0: Int) {
    }

    override fun get(): Any {
        // Builds a new AppComponent on every call; nothing here caches it.
        val component = AppComponent(ApplicationContextModule(target as HiltApplication))
        return component
    }

    override fun h(resultCode: Int, diagnostics: Any?) {
        // Codes not listed, such as 9 or 0, map to an empty message and are logged at debug level.
        // The code is always passed on to the receiver's result code.
        val msg = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are failures and are logged as errors.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", msg)
        } else {
            // Diagnostics may be null; any non-null value that is not a Throwable makes the cast
            // throw.
            Log.e("ProfileInstaller", msg, diagnostics as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    fun loadScopes(): Set<String> {
        val prefs = (target as Lazy<*>).value as SharedPreferences
        // A missing key yields an empty set instead of null.
        return prefs.getStringSet("scopes_v1", null)?.toSet() ?: emptySet()
    }

    fun isDone(): Boolean {
        val replay = target as n6.d_2
        // Read under the lock on r: true when u is set, or when t is positive and s is false; for
        // example t=5, s=false gives true, while t=0 or null gives false.
        synchronized(replay.r) { return replay.u || replay.t?.let { it > 0L && !replay.s } ?: false }
    }

    fun saveScopes(scopes: Set<String>): Boolean {
        val prefs = (target as Lazy<*>).value as SharedPreferences
        // commit writes synchronously and reports success, so a false return means the scopes were
        // not stored.
        return prefs.edit().putStringSet("scopes_v1", scopes.toSet()).commit()
    }

    override fun m(menu: l.m_2?, item: l.o_2?) {
        val popup = target as l.g_2
        val handler: Handler = popup.g
        // Clears every pending posting on the shared handler, not just the ones for this menu.
        handler.removeCallbacksAndMessages(null)
        val items = popup.i
        val index = items.indexOfFirst { menu === (it as l.f_2).b }
        if (index == -1) return
        // The entry after the match, or null when the menu is the last one; with 3 items and a
        // match at index 2, next is null.
        val next: l.f_2? = if (index + 1 < items.size) items[index + 1] as l.f_2 else null
        // Tagged with menu so that e can cancel it; it runs 200 ms after now on the uptime clock.
        handler.postAtTime(c1_2(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }
}
