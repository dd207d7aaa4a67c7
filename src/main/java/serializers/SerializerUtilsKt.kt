package serializers

import g8.a_2
import k8.d_2
import k8.k1_2
import k8.x0_2
import kotlin.reflect.KClass

public fun contextualSerializer(kClass: KClass<*>, elementSerializer: a_2): k1_2 {
    return k1_2(kClass, elementSerializer)
}

public fun listSerializer(elementSerializer: a_2): d_2 {
    return d_2(elementSerializer, 0)
}

/**
 * When e().c() is true the receiver is returned as it is, not wrapped in x0_2.
 */
public fun a_2.nullableSerializer(): a_2 {
    if (e().c()) return this
    return x0_2(this)
}
