/*
 * Runs one custody operation for a single relay domain and participant, chosen by kind: 0 loads
 * the stored key set with its repair state, 1 loads retained keys as a list, 2 deletes, and any
 * other value reads the record_v3 string, throwing only when preferences cannot be opened. Every
 * branch goes through the store, and all preference keys share the prefix that digestScope builds
 * from the domain and participant.
 */
package app.clipboard

import android.content.SharedPreferences
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent
import java.util.Base64

/**
 * Kind 0 reads every field under the scope prefix; a missing field, bad Base64, failed validation,
 * a domain or participant mismatch, or a repair_state other than ready or prepared throws and is
 * caught as Unavailable. Prepared also rebuilds the repair intent, so an expected revision stored
 * as "7" becomes 7L. Only a Missing result, meaning no repair_state, goes further: if any other
 * key still contains the prefix the record is partial and reported Unavailable, otherwise loading
 * falls back to store.loadLocalKeySet.
 */
class ContactCustodyCallable(val store:ClipboardKeySetStore,val relayDomain:String,val participantId:String,val kind:Int):()->Any?{override fun invoke():Any?=when(kind){0->{val preferences:SharedPreferences?=store.openPreferences().getOrNull();val result=if(preferences==null) ContactKeyCustodyLoadResult(CustodyState.Unavailable,null,null) else {val scope=ClipboardKeySetStore.digestScope(relayDomain,participantId);val state=preferences.getString("${scope}repair_state",null);if(state==null) ContactKeyCustodyLoadResult(CustodyState.Missing,null,null) else try{val public=ContactClipboardPublicKeySet("${scope}relay_domain".let{preferences.getString(it,null)!!},"${scope}participant_id".let{preferences.getString(it,null)!!},"${scope}key_set_id".let{preferences.getString(it,null)!!},Base64.getDecoder().decode(preferences.getString("${scope}receive_public_raw",null)!!),Base64.getDecoder().decode(preferences.getString("${scope}signing_public_raw",null)!!),Base64.getDecoder().decode(preferences.getString("${scope}self_signature",null)!!));public.validate();require(public.relayDomain==relayDomain&&public.participantId==participantId);val local=ContactClipboardLocalKeySet(public,Base64.getDecoder().decode(preferences.getString("${scope}receive_private_pkcs8",null)!!),Base64.getDecoder().decode(preferences.getString("${scope}signing_private_pkcs8",null)!!));local.validatePrivateKeyBinding();when(state){"ready"->ContactKeyCustodyLoadResult(CustodyState.Ready,local,null);"prepared"->ContactKeyCustodyLoadResult(CustodyState.RepairPrepared,local,ContactKeyRepairIntent(preferences.getString("${scope}repair_reset_id",null)!!,preferences.getString("${scope}repair_expected_revision",null)!!.toLong(),preferences.getString("${scope}repair_expected_epoch",null)!!.toLong(),preferences.getBoolean("${scope}repair_publish_existing_rekey",false)));else->throw IllegalArgumentException("Failed requirement.")}}catch(e:Exception){ContactKeyCustodyLoadResult(CustodyState.Unavailable,null,null)}};if(result.status!=CustodyState.Missing) result else{val db=store.openPreferences().getOrNull()?:return ContactKeyCustodyLoadResult(CustodyState.Unavailable,null,null);val prefix=ClipboardKeySetStore.digestScope(relayDomain,participantId);if(db.all.keys.any{it.contains(prefix)}) ContactKeyCustodyLoadResult(CustodyState.Unavailable,null,null) else store.loadLocalKeySet(relayDomain,participantId)}}
// Kind 1 turns an Unavailable load into an exception; a null key set gives an empty list,
// otherwise a one-element list.
1->listOfNotNull(store.loadLocalKeySet(relayDomain,participantId).let{if(it.status==CustodyState.Unavailable) throw IllegalStateException("Unreadable retained custody") else it.keySet})
// Kind 2 returns whatever deleteKeySet returns.
2->store.deleteKeySet(relayDomain,participantId)
else->{val db=store.openPreferences().getOrNull();db?.getString("${ClipboardKeySetStore.digestScope(relayDomain,participantId)}record_v3",null)?:if(store.openPreferences().isFailure) throw IllegalStateException("Protected custody unavailable") else null}}}
