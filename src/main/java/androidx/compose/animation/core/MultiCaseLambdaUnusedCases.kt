// Case 18 of androidx.compose.animation.core.f_2 (MultiCaseLambda.kt), which nothing in the app constructs; kept as it stands, out of the build.
package androidx.compose.animation.core

            18 -> {
                val grants = `$capture_0` as ContactDeviceGrantRepository
                val deviceId = `$capture_1` as String?
                val otherId = p0 as String?
                val predicate = grants.predicate
                // A null captured device id throws NullPointerException here, while a null other
                // id is passed through. The predicate's result must be a Boolean or the cast
                // fails.
                return predicate.invoke(deviceId!!, otherId) as Boolean
            }
