/*
 * Dispatches on the constructor's variant number, so each instance acts as exactly one of 29
 * behaviours bundled into a single Function1 class. Every branch first casts its argument to the
 * type it expects, so a wrong argument type throws ClassCastException. The exceptions are failures
 * inside the runCatching blocks of variants 9 and 16, which become null instead. Depending on the
 * variant, a branch returns Unit after a cast or a semantics update, pulls one identifier out of a
 * record, looks up a serializer for a class, or rebuilds a confirmation object from a saved list.
 * Any variant outside 0 to 28 returns true without touching its argument.
 */
package app.ui.clipboard

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.testTagsAsResourceId
import app.ui.contacts.ExploringFolderTarget as TransferConfirmation
import app.ui.events.EventConfirmation
import contacts.Contact as BlockedItem
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.repository.ContactFileOffer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.serializerOrNull
import java.io.File
import java.util.UUID
import kotlin.reflect.KClass

/**
 * The opt-ins cover the experimental testTagsAsResourceId semantics property and the KClass-based
 * serializerOrNull lookup used in variants 3 and 4.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalSerializationApi::class)
class MappingFunction(
    private val variant: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (variant) {
            // The cast here only enforces the argument type and the value is discarded; variants
            // 5, 6, 11, 12 and 24 do the same.
            0 -> {
                p1 as Long
                Unit
            }
            // Returns the state unchanged, so this branch and variant 2 are identity functions
            // typed to ClipboardUiState.
            1 -> {
                val current = p1 as ClipboardUiState
                current
            }
            2 -> {
                p1 as ClipboardUiState
            }
            3 -> {
                // serializerOrNull gives null when no serializer is found; interfaces then fall
                // back to a PolymorphicSerializer, while any other class yields null.
                val kClass = p1 as KClass<*>
                kClass.serializerOrNull()
                    ?: if (kClass.java.isInterface) {
                        PolymorphicSerializer(kClass)
                    } else { null }
            }
            4 -> {
                val kClass = p1 as KClass<*>
                val serializer = kClass.serializerOrNull()
                    ?: if (kClass.java.isInterface) {
                        PolymorphicSerializer(kClass)
                    } else { null }
                // Wraps the found serializer so it also accepts null values; when no serializer
                // was found, the result stays null rather than becoming a nullable wrapper.
                serializer?.nullable
            }
            5 -> {
                p1 as Int
                Unit
            }
            6 -> {
                p1 as String
                Unit
            }
            7 -> {
                (p1 as SemanticsPropertyReceiver).selectableGroup()
                Unit
            }
            8 -> {
                (p1 as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
                Unit
            }
            9 -> {
                // Restores a saved transfer confirmation; 6 or 7 values, the last one optional
                val values = p1 as List<*>
                // With 6 values, the flag defaults to false; a seventh value that is not a Boolean
                // also gives false instead of failing. Any other size, or a wrong type among the
                // first six values, yields null. The cast of p1 to List sits outside runCatching,
                // so a non-list argument still throws.
                if (values.size == 6 || values.size == 7) {
                    runCatching {
                        val session = ClipboardSessionIdentity(
                            values[0] as String,
                            values[1] as String,
                            values[2] as Long,
                            values[3] as String
                        )
                        TransferConfirmation(
                            session,
                            values[4] as String,
                            values[5] as String,
                            (values.getOrNull(6) as? Boolean) ?: false
                        )
                    }.getOrNull()
                } else {
                    null
                }
            }
            10 -> {
                // For a contactUserId of 42, this returns "blocked-42".
                val item = p1 as BlockedItem
                "blocked-${item.contactUserId}"
            }
            11 -> {
                p1 as ClassSerialDescriptorBuilder
                Unit
            }
            12 -> {
                p1 as ClassSerialDescriptorBuilder
                Unit
            }
            // Variants 13, 15, 19 to 23, 25 and 26 each return a single identifier field of their
            // record, and several of them repeat the same extraction.
            13 -> {
                (p1 as CachedDevice).deviceId
            }
            14 -> {
                p1 as UUID
            }
            15 -> {
                (p1 as ContactFileOffer).transfer.id
            }
            16 -> {
                // Restores a saved event confirmation from exactly 6 values
                val saved = p1 as List<*>
                // Unlike variant 9, index 4 must hold a Long and index 5 a String, and the session
                // is passed last to EventConfirmation; any size other than 6, or any failed cast,
                // yields null.
                if (saved.size == 6) {
                    runCatching {
                        val session = ClipboardSessionIdentity(
                            saved[0] as String,
                            saved[1] as String,
                            saved[2] as Long,
                            saved[3] as String
                        )
                        EventConfirmation(
                            saved[4] as Long,
                            saved[5] as String,
                            session
                        )
                    }.getOrNull()
                } else {
                    null
                }
            }
            // Variants 17, 18 and 28 do the same thing, as do variants 8 and 27.
            17 -> {
                (p1 as SemanticsPropertyReceiver).testTagsAsResourceId = true
                Unit
            }
            18 -> {
                (p1 as SemanticsPropertyReceiver).testTagsAsResourceId = true
                Unit
            }
            19 -> {
                (p1 as CachedFile).id
            }
            20 -> {
                (p1 as OutboxItem).fileRecordId
            }
            21 -> {
                (p1 as OutboxItem).fileRecordId
            }
            22 -> {
                (p1 as OutboxItem).fileRecordId
            }
            23 -> {
                (p1 as CachedFile).id
            }
            24 -> {
                p1 as File
                Unit
            }
            25 -> {
                (p1 as OutboxItem).fileRecordId
            }
            26 -> {
                (p1 as OutboxItem).fileRecordId
            }
            27 -> {
                (p1 as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
                Unit
            }
            28 -> {
                (p1 as SemanticsPropertyReceiver).testTagsAsResourceId = true
                Unit
            }
            else -> {
                true
            }
        }
    }
}
