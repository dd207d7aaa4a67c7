/*
 * Holds an optional host and, on construction, requests a DeviceLockedState from the given store
 * through z, under a key built from the class's qualified name; toString gives a short debug label
 * made of identity hashes.
 */
package app.loader

import androidx.lifecycle.g1_2
import androidx.lifecycle.w_2
import com.google.firebase.messaging.z

class LoaderManagerImpl(
    val host: w_2?,
    store: g1_2,
) : LoaderManagerBase() {

    init {
        val provider = z(
            store,
            DeviceLockedState.FACTORY,
            n1.a_2.b,
        )
        val modelClass = DeviceLockedState::class
        // Local and anonymous classes have no qualified name, so no key can be built and
        // construction fails.
        val qualifiedName = modelClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val providedByHost = provider.q(
            "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName",
            modelClass,
        ) as DeviceLockedState
    }

    override fun toString(): String = buildString(128) {
        append("LoaderManager{")
        append(Integer.toHexString(System.identityHashCode(this@LoaderManagerImpl)))
        append(" in ")
        val owner = host
        if (owner == null) {
            append("null")
        } else {
            // Fall back to the class name without its package when there is no simple name
            val label = owner.javaClass.simpleName
                .ifEmpty {
                    val full = owner.javaClass.name
                    val dot = full.lastIndexOf('.')
                    // E.g. "a.b.Host" gives "Host"; a name with no dot, or whose only dot is at
                    // index 0, is kept whole.
                    if (dot > 0) full.substring(dot + 1) else full
                }
            append(label)
            append('{')
            append(Integer.toHexString(System.identityHashCode(owner)))
        }
        append("}}")
    }
}
