package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.Store.now;
import static stubserver.Store.ts;
import static stubserver.StubServer.o;

/** Invites (contact and account scope), contacts, contact key sets, device key grants, contact clipboard offers. */
final class ContactRoutes {
    private ContactRoutes() {}

    static final String CC = "contact-clipboard/v1/";
    static final byte[] P256_SPKI_PREFIX = HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200");

    static void register(StubServer s) {
        Store st = s.store;

        // ---- invites ----
        s.route("POST invites/create", r -> {
            String scope = Store.firstNonBlank(r.s("scope"), "contact").toLowerCase();
            if (!scope.equals("contact") && !scope.equals("account")) throw new StubServer.Fail(400, "invalid_scope");
            Store.Invite inv = new Store.Invite();
            inv.scope = scope;
            inv.accountId = r.account.id;
            inv.createdByDeviceId = Store.firstNonBlank(r.s("createdByDeviceId"), r.device.id);
            inv.createdByDeviceName = Store.firstNonBlank(r.s("createdByDeviceName"), r.device.name);
            Long minutes = r.l("expiresInMinutes");
            inv.expiresMs = now() + (minutes != null ? Math.max(1, Math.min(minutes, 7 * 24 * 60)) * 60_000L
                    : scope.equals("contact") ? 7 * Store.DAY : Store.HOUR);
            if (scope.equals("account")) {
                String folderId = r.s("folderId");
                inv.folderId = folderId != null ? AuthRoutes.ownFolder(st, r, folderId).id : st.defaultFolder(r.account).id;
                inv.e2eCiphertext = r.s("e2eFolderKeyCiphertext");
                inv.e2eNonce = r.s("e2eFolderKeyNonce");
            }
            st.invites.put(inv.id, inv);
            String joinUrl = r.origin() + "/join/" + inv.id + "#secret=" + inv.secret + "&scope=" + scope;
            return o("inviteId", inv.id, "expiresAtUtc", ts(inv.expiresMs), "joinUrl", joinUrl,
                    "shortCode", inv.shortCode, "scope", scope);
        });

        s.route("POST invites/resolve", false, r -> {
            Store.Invite inv = st.invites.get(r.need("inviteId"));
            if (inv == null || !inv.secret.equals(r.s("inviteSecret", "secret"))) throw new StubServer.Fail(404, "invite_not_found");
            return inviteView(st, inv);
        });

        s.route("POST invites/resolve-code", r -> inviteView(st, byCode(st, r.need("code"))));

        s.route("POST invites/consume", false, r -> consume(st, r));

        // ---- contacts ----
        // The contact edits answer 200 with the new state: the app (ContactsRepository.executeApiCall)
        // counts a success without a body as a failure.
        s.route("GET me/contacts", r -> {
            Store.Account me = r.account;
            List<Object> contacts = new ArrayList<>();
            for (Map.Entry<String, Store.Contact> e : me.contacts.entrySet()) {
                Store.Account other = st.accounts.get(e.getKey());
                if (other == null) continue;
                Store.Contact c = e.getValue();
                contacts.add(o("contactUserId", other.id, "displayName", displayName(other), "nickname", c.nickname,
                        "status", c.status, "createdAtUtc", ts(c.createdMs), "acceptedAtUtc", ts(c.acceptedMs),
                        "revision", c.revision, "presence", presence(st, me, other)));
            }
            List<Object> outgoing = new ArrayList<>();
            for (Store.Invite inv : st.invites.values())
                if (inv.accountId.equals(me.id) && inv.scope.equals("contact") && inv.consumedBy == null
                        && !inv.revoked && inv.expiresMs > now())
                    outgoing.add(o("id", inv.id, "direction", "outgoing", "status", "pending",
                            "createdAtUtc", ts(inv.createdMs), "expiresAtUtc", ts(inv.expiresMs)));
            List<Object> folders = new ArrayList<>();
            for (Store.Folder f : st.folders.values()) {
                String status = f.members.get(me.id);
                if (status != null) folders.add(o("folderId", f.id, "displayName", f.displayName, "role", "member",
                        "membershipStatus", status, "isOwner", false));
            }
            return o("snapshotRevision", me.contactsRevision, "generatedAtUtc", ts(now()), "capability", "contacts-v1",
                    "contacts", contacts, "incomingInvitations", List.of(), "outgoingInvitations", outgoing,
                    "sharedFolders", folders, "allowedActions", o("canCreateInvitation", true, "canRemoveContact", true,
                            "canRenameContact", true, "canShareFolder", false), "sharePresence", me.sharePresence);
        });

        s.route("PUT me/contacts/presence-visibility", r -> {
            Boolean share = r.b("sharePresence");
            if (share == null) throw new StubServer.Fail(400, "invalid_request", "missing sharePresence");
            r.account.sharePresence = share;
            r.account.contactsRevision++;
            return o("sharePresence", share);
        });

        s.route("PUT me/contacts/{contactUserId}/nickname", r -> {
            Store.Contact c = contact(r, r.p("contactUserId"));
            String nick = r.s("nickname");
            if (nick != null && nick.length() > 64) throw new StubServer.Fail(400, "nickname_too_long");
            c.nickname = nick == null ? null : nick.trim();
            c.revision++;
            r.account.contactsRevision++;
            return o("contactUserId", r.p("contactUserId"), "nickname", c.nickname, "revision", c.revision);
        });

        s.route("POST me/contacts/{contactUserId}/block", r -> setStatus(r, "blocked"));
        s.route("DELETE me/contacts/{contactUserId}/block", r -> setStatus(r, "active"));

        s.route("DELETE me/contacts/{contactUserId}", r -> {
            String other = r.p("contactUserId");
            contact(r, other);
            r.account.contacts.remove(other);
            r.account.contactsRevision++;
            Store.Account o2 = st.accounts.get(other);
            if (o2 != null && o2.contacts.remove(r.account.id) != null) o2.contactsRevision++;
            return o("contactUserId", other, "status", "removed");
        });

        // ---- contact key sets ----
        s.route("GET " + CC + "me/keyset", r -> {
            if (r.account.keySet == null) throw new StubServer.Fail(404, "keyset_not_found");
            return keySetView(r.account, r.device);
        });

        s.route("PUT " + CC + "me/keyset", r -> {
            Store.Account a = r.account;
            checkExpected(a, r);
            String participant = r.need("participantId");
            if (!participant.equals(a.id)) throw new StubServer.Fail(403, "participant_mismatch");
            Store.KeySet k = new Store.KeySet();
            k.relayDomain = r.need("relayDomain", "contactDomain");
            k.participantId = participant;
            k.keySetId = r.need("keySetId");
            k.receivePublicKey = r.need("receivePublicKey");
            k.signingPublicKey = r.need("signingPublicKey");
            k.selfSignature = r.need("selfSignature");
            byte[] canonical;
            try {
                canonical = keySetCanonical(k);
                if (!verifyRaw(Store.b64(k.signingPublicKey), canonical, Store.b64(k.selfSignature)))
                    throw new StubServer.Fail(400, "keyset_signature_invalid");
            } catch (StubServer.Fail f) {
                throw f;
            } catch (Exception e) {
                throw new StubServer.Fail(400, "keyset_invalid", e.toString());
            }
            k.keySetHash = b64url(sha256(canonical));
            if (a.keySet != null && a.keySet.keySetHash.equals(k.keySetHash) && a.keySet.state.equals("current"))
                return keySetView(a, r.device); // already published
            boolean replaceable = a.keySet == null || a.keySet.state.equals("rekey_required")
                    || Boolean.TRUE.equals(r.b("replaceOrphanedKeySet")) || Boolean.TRUE.equals(r.b("allowNoLiveHolderRecovery"));
            if (!replaceable) throw new StubServer.Fail(409, "keyset_conflict").with("state", a.keySet.state)
                    .with("directoryRevision", a.directoryRevision).with("grantEpoch", a.grantEpoch);
            a.keySet = k;
            a.directoryRevision++;
            a.keyHolders.clear();
            a.keyHolders.add(r.device.id);
            for (Store.Account other : st.accounts.values()) if (other.contacts.containsKey(a.id)) other.contactsRevision++;
            return keySetView(a, r.device);
        });

        s.route("POST " + CC + "me/keyset/reset", r -> {
            Store.Account a = r.account;
            if (a.keySet == null) throw new StubServer.Fail(404, "keyset_not_found");
            if (!a.keyHolders.isEmpty() && !a.keyHolders.contains(r.device.id))
                throw new StubServer.Fail(403, "contact_key_reset_requires_holder");
            checkExpected(a, r);
            a.keySet.state = "rekey_required";
            a.grantEpoch++;
            a.directoryRevision++;
            return keySetView(a, r.device);
        });

        s.route("GET " + CC + "contacts/{participantId}/keyset", r -> {
            Store.Account other = contactAccount(st, r, r.p("participantId"));
            if (other.keySet == null) throw new StubServer.Fail(404, "keyset_not_found");
            return keySetView(other, null);
        });

        s.route("GET " + CC + "contacts/{participantId}/envelope-v2", r -> {
            Store.Account other = contactAccount(st, r, r.p("participantId"));
            boolean v2 = st.devicesOf(other.id, false).stream().anyMatch(d -> d.contactClipboardV2);
            return o("supported", v2);
        });

        // ---- own-device key grants (an existing key holder seals the contact keys for a new device) ----
        s.route("GET " + CC + "me/device-grants/pending", r -> {
            Store.Account a = r.account;
            if (a.keySet == null) throw new StubServer.Fail(404, "keyset_not_found");
            List<Object> pending = new ArrayList<>();
            for (Store.Device d : st.devicesOf(a.id, false))
                if (!a.keyHolders.contains(d.id) && d.e2ePublicKey != null)
                    pending.add(o("deviceId", d.id, "e2ePublicKey", d.e2ePublicKey));
            return o("directoryRevision", a.directoryRevision, "grantEpoch", a.grantEpoch,
                    "keySetHash", a.keySet.keySetHash, "devices", pending);
        });

        s.route("PUT " + CC + "me/device-grants/auto", r -> {
            Long expected = r.l("expectedDirectoryRevision");
            if (expected != null && expected != r.account.directoryRevision)
                throw new StubServer.Fail(409, "keyset_conflict").with("directoryRevision", r.account.directoryRevision);
            int saved = 0;
            JsonElement grants = r.json().get("grants");
            if (grants != null && grants.isJsonArray())
                for (JsonElement g : grants.getAsJsonArray()) {
                    if (!g.isJsonObject()) continue;
                    storeGrant(st, r, g.getAsJsonObject(), Req.str(g.getAsJsonObject(), "joinRequestId"));
                    saved++;
                }
            return o("saved", saved);
        });

        s.route("PUT " + CC + "me/device-grants/{joinRequestId}", r -> {
            Long expected = r.l("expectedDirectoryRevision");
            if (expected != null && expected != r.account.directoryRevision)
                throw new StubServer.Fail(409, "keyset_conflict").with("directoryRevision", r.account.directoryRevision);
            JsonObject wire = null;
            for (Map.Entry<String, JsonElement> e : r.json().entrySet())
                if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("joiningDeviceId"))
                    wire = e.getValue().getAsJsonObject();
            if (wire == null && r.json().has("joiningDeviceId")) wire = r.json();
            if (wire == null) throw new StubServer.Fail(400, "invalid_request", "missing grant");
            return storeGrant(st, r, wire, r.p("joinRequestId"));
        });

        s.route("GET " + CC + "me/device-grant", r -> {
            JsonObject found = null;
            for (JsonObject g : st.deviceGrants.values())
                if (r.device.id.equals(Req.str(g, "joiningDeviceId")) && r.account.id.equals(Req.str(g, "ownerParticipantId")))
                    found = g;
            if (found == null) throw new StubServer.Fail(404, "grant_not_found");
            return found;
        });

        s.route("GET " + CC + "me/device-grants/{joinRequestId}", r -> {
            JsonObject g = st.deviceGrants.get(r.p("joinRequestId").replace("-", ""));
            if (g == null || !r.account.id.equals(Req.str(g, "ownerParticipantId")))
                throw new StubServer.Fail(404, "grant_not_found").with("code", "not_found").with("retryable", false);
            return g;
        });

        s.route("POST " + CC + "me/device-grants/{joinRequestId}/completed", r -> {
            JsonObject g = st.deviceGrants.get(r.p("joinRequestId").replace("-", ""));
            if (g == null || !r.device.id.equals(Req.str(g, "joiningDeviceId"))) throw new StubServer.Fail(404, "grant_not_found");
            r.account.keyHolders.add(r.device.id);
            return null;
        });

        // ---- contact clipboard offers ----
        s.route("POST " + CC + "offers", r -> {
            List<Multipart.Part> parts = r.parts();
            Multipart.Part metaPart = Multipart.find(parts, "metadata");
            if (metaPart == null) metaPart = Multipart.find(parts, "envelope");
            Multipart.Part content = null;
            for (Multipart.Part p : parts) if (p != metaPart) content = p;
            if (metaPart == null || content == null) throw new StubServer.Fail(400, "invalid_request", "metadata and content parts required");
            JsonObject meta;
            try {
                meta = JsonParser.parseString(metaPart.text()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new StubServer.Fail(400, "invalid_metadata");
            }
            String offerId = Req.str(meta, "offerId");
            if (offerId == null || Req.str(meta, "envelopeDigest") == null) throw new StubServer.Fail(400, "invalid_metadata");
            if (!r.account.id.equals(Req.str(meta, "senderParticipantId"))) throw new StubServer.Fail(403, "sender_mismatch");
            Store.Account to = contactAccount(st, r, Req.str(meta, "recipientParticipantId"));
            Store.Contact back = to.contacts.get(r.account.id);
            if (back == null || !back.status.equals("active")) throw new StubServer.Fail(403, "contact_unavailable");
            if (content.data().length == 0) throw new StubServer.Fail(400, "empty_content");
            if (content.data().length > 9 * 1024 * 1024) throw new StubServer.Fail(413, "payload_too_large");
            Store.Offer existing = st.offers.get(offerId);
            if (existing != null) {
                if (existing.senderAccount.equals(r.account.id)
                        && Req.str(existing.meta, "envelopeDigest").equals(Req.str(meta, "envelopeDigest")))
                    return offerView(existing);
                throw new StubServer.Fail(409, "offer_conflict");
            }
            Store.Offer of = new Store.Offer();
            of.id = offerId;
            of.meta = meta;
            of.ciphertext = content.data();
            of.senderAccount = r.account.id;
            of.recipientAccount = to.id;
            st.offers.put(of.id, of);
            st.notifyAll();
            return offerView(of);
        });

        s.route("GET " + CC + "offers/incoming", r -> offerPage(st, r, true));
        s.route("GET " + CC + "offers/sent", r -> offerPage(st, r, false));

        s.route("GET " + CC + "offers/{offerId}", r -> offerView(offer(st, r, false)));

        s.route("POST " + CC + "offers/{offerId}/claim", r -> {
            Store.Offer of = offer(st, r, true);
            String attempt = r.need("applyAttemptId");
            if (of.state.equals("claimed") && attempt.equals(of.claimAttemptId) && of.claimDeadlineMs > now())
                return claimView(of);
            if (!of.state.equals("pending") && !of.state.equals("apply_unknown") && !of.state.equals("received"))
                throw new StubServer.Fail(409, "offer_" + of.state).with("state", of.state);
            Long rev = r.l("expectedRevision", "revision");
            if (rev != null && rev != of.revision) throw new StubServer.Fail(409, "revision_conflict").with("revision", of.revision);
            String digest = r.s("expectedEnvelopeDigest", "envelopeDigest");
            if (digest != null && !digest.equals(Req.str(of.meta, "envelopeDigest"))) throw new StubServer.Fail(409, "offer_changed");
            of.state = "claimed";
            of.claimAttemptId = attempt;
            of.claimToken = Store.b64url(32);
            of.claimDeviceId = r.device.id;
            of.claimDeadlineMs = Math.min(now() + 5 * 60_000L, Math.max(now() + 60_000L, expiresAt(of)));
            of.revision++;
            return claimView(of);
        });

        s.route("GET " + CC + "offers/{offerId}/content", r -> {
            Store.Offer of = offer(st, r, true);
            checkClaim(of, r.h("X-Contact-Apply-Attempt-Id"), r.h("X-Contact-Claim-Token"));
            return new StubServer.Resp(200, "application/octet-stream", of.ciphertext);
        });

        s.route("POST " + CC + "offers/{offerId}/copied", r -> {
            Store.Offer of = offer(st, r, true);
            String attempt = r.need("applyAttemptId");
            if (of.state.equals("accepted") && of.receipt != null && attempt.equals(Req.str(of.receipt, "applyAttemptId")))
                return offerView(of);
            checkClaim(of, attempt, r.need("claimToken"));
            of.receipt = receipt(r, attempt);
            of.state = "accepted";
            of.revision++;
            st.notifyAll();
            return offerView(of);
        });

        s.route("POST " + CC + "offers/{offerId}/received", r -> {
            Store.Offer of = offer(st, r, true);
            String attempt = r.need("applyAttemptId");
            if (of.receipt == null) {
                if (!of.state.equals("pending") && !of.state.equals("claimed") && !of.state.equals("apply_unknown"))
                    throw new StubServer.Fail(409, "offer_" + of.state).with("state", of.state);
                of.receipt = receipt(r, attempt);
                of.state = "received";
                of.revision++;
            }
            return offerView(of);
        });
    }

    // ---- invites ----

    static Store.Invite byCode(Store st, String code) {
        String norm = code.replaceAll("[-\\s]", "").toUpperCase();
        for (Store.Invite inv : st.invites.values())
            if (inv.shortCode.replace("-", "").equals(norm)) return inv;
        throw new StubServer.Fail(404, "invite_not_found");
    }

    static String inviteStatus(Store.Invite inv) {
        if (inv.revoked) return "revoked";
        if (inv.consumedBy != null) return "consumed";
        if (inv.expiresMs < now()) return "expired";
        return "pending";
    }

    static Map<String, Object> inviteView(Store st, Store.Invite inv) {
        Store.Folder f = inv.folderId == null ? null : st.folders.get(inv.folderId);
        return o("status", inviteStatus(inv), "inviteId", inv.id, "scope", inv.scope, "folderId", inv.folderId,
                "folderDisplayName", f == null ? null : f.displayName, "createdByDeviceId", inv.createdByDeviceId,
                "createdByDeviceName", inv.createdByDeviceName, "expiresAtUtc", ts(inv.expiresMs));
    }

    private static Object consume(Store st, Req r) {
        Store.Invite inv;
        String inviteId = r.s("inviteId");
        if (inviteId != null) {
            inv = st.invites.get(inviteId);
            if (inv == null || !inv.secret.equals(r.s("inviteSecret", "secret"))) throw new StubServer.Fail(404, "invite_not_found");
        } else {
            inv = byCode(st, r.need("code", "inviteCode"));
        }
        String expected = Store.firstNonBlank(r.s("expectScope", "expectedScope"), "account").toLowerCase();
        if (!expected.equals(inv.scope)) throw new StubServer.Fail(409, "invite_scope_mismatch").with("scope", inv.scope);
        boolean contact = inv.scope.equals("contact");
        switch (inviteStatus(inv)) {
            case "revoked" -> throw new StubServer.Fail(409, "invite_revoked");
            case "consumed" -> throw new StubServer.Fail(409, "already_used");
            case "expired" -> throw new StubServer.Fail(contact ? 409 : 410, "expired");
            default -> { }
        }
        Store.Account inviter = st.account(inv.accountId);
        if (contact) {
            st.authenticate(r);
            Store.Account me = r.account;
            if (me.id.equals(inviter.id)) throw new StubServer.Fail(409, "cannot_invite_yourself");
            Store.Contact theirs = inviter.contacts.get(me.id);
            if (theirs != null && theirs.status.equals("blocked")) throw new StubServer.Fail(409, "contact_unavailable");
            inv.consumedBy = me.id;
            link(me, inviter.id);
            link(inviter, me.id);
            st.notifyAll();
            return o("status", "accepted", "inviteId", inv.id, "contactUserId", inviter.id,
                    "contactDisplayName", displayName(inviter));
        }
        // account scope: the joining device waits for approval on one of the account's devices
        String deviceId = Store.firstNonBlank(r.s("joiningDeviceId", "deviceId"), Store.hex(16));
        Store.Device existing = st.devices.get(deviceId);
        if (existing != null && !existing.revoked) {
            if (!existing.accountId.equals(inviter.id)) throw new StubServer.Fail(403, "device_owned_by_other_account");
            // The account's own signed-in device asks, through the invite, for the account's file
            // keys (own-device file approval): only that device may, with its own session.
            if (r.h("Authorization") != null) st.authenticate(r);
            if (r.device == null || !existing.id.equals(r.device.id))
                throw new StubServer.Fail(409, "already_used", "This device is already part of the account");
        }
        Store.JoinRequest j = new Store.JoinRequest();
        j.accountId = inviter.id;
        j.folderId = inv.folderId;
        j.inviteId = inv.id;
        j.deviceId = deviceId;
        j.deviceName = Store.firstNonBlank(r.s("joiningDeviceName", "deviceName", "name"), "New device");
        j.platform = Store.firstNonBlank(r.s("joiningPlatform", "deviceType", "platform"), "android");
        j.publicKey = r.s("joiningPublicKey", "devicePublicKey", "publicKey");
        j.e2ePublicKey = r.s("e2ePublicKey", "joiningE2ePublicKey", "e2eSigningPublicKey");
        if (j.e2ePublicKey == null) j.e2ePublicKey = j.publicKey;
        st.joinRequests.put(j.id.replace("-", ""), j); // looked up without dashes, as the client may write the id
        inv.consumedBy = deviceId;
        st.notifyAll();
        return o("status", "pending_approval", "joinRequestId", j.id, "pollToken", j.pollToken, "folderId", j.folderId,
                "inviteId", inv.id, "scope", "account");
    }

    private static void link(Store.Account a, String otherId) {
        Store.Contact c = a.contacts.get(otherId);
        if (c == null) a.contacts.put(otherId, new Store.Contact());
        else { c.status = "active"; c.revision++; }
        a.contactsRevision++;
    }

    // ---- contacts ----

    static String displayName(Store.Account a) {
        if (a.email == null) return "Guest";
        return a.email.substring(0, a.email.indexOf('@'));
    }

    static Map<String, Object> presence(Store st, Store.Account me, Store.Account other) {
        Store.Contact theirs = other.contacts.get(me.id);
        if (!other.sharePresence || theirs == null || !theirs.status.equals("active")) return o("state", "unavailable");
        long last = 0;
        boolean on = false;
        for (Store.Device d : st.devicesOf(other.id, false)) { on |= st.online(d); last = Math.max(last, d.lastSeenMs); }
        if (on) return o("state", "online", "lastSeenBucket", "now");
        long age = now() - last;
        return o("state", "offline", "lastSeenBucket", age < Store.HOUR ? "last_hour" : age < Store.DAY ? "today"
                : age < 7 * Store.DAY ? "this_week" : "older");
    }

    static Store.Contact contact(Req r, String id) {
        Store.Contact c = id == null ? null : r.account.contacts.get(id);
        if (c == null) throw new StubServer.Fail(404, "contact_not_found");
        return c;
    }

    /** An account the caller has as an active contact (by user id = participant id). */
    static Store.Account contactAccount(Store st, Req r, String id) {
        Store.Contact c = contact(r, id);
        if (!c.status.equals("active")) throw new StubServer.Fail(403, "contact_blocked");
        return st.account(id);
    }

    private static Object setStatus(Req r, String status) {
        Store.Contact c = contact(r, r.p("contactUserId"));
        if (!c.status.equals(status)) { c.status = status; c.revision++; r.account.contactsRevision++; }
        return o("contactUserId", r.p("contactUserId"), "status", c.status, "revision", c.revision);
    }

    // ---- key sets ----

    private static void checkExpected(Store.Account a, Req r) {
        Long rev = r.l("expectedDirectoryRevision"), epoch = r.l("expectedGrantEpoch");
        if ((rev != null && rev != a.directoryRevision) || (epoch != null && epoch != a.grantEpoch))
            throw new StubServer.Fail(409, "keyset_conflict").with("directoryRevision", a.directoryRevision)
                    .with("grantEpoch", a.grantEpoch).with("state", a.keySet == null ? null : a.keySet.state);
    }

    static Map<String, Object> keySetView(Store.Account a, Store.Device caller) {
        Store.KeySet k = a.keySet;
        return o("relayDomain", k.relayDomain, "participantId", k.participantId, "keySetId", k.keySetId,
                "receivePublicKey", k.receivePublicKey, "signingPublicKey", k.signingPublicKey,
                "selfSignature", k.selfSignature, "keySetHash", k.keySetHash, "directoryRevision", a.directoryRevision,
                "grantEpoch", a.grantEpoch, "state", k.state,
                "custody", caller == null ? null : a.keyHolders.contains(caller.id) ? "holder" : "approval_required",
                // a key holder may re-key its own set; another device only when no holder is left
                "orphanRekeyAvailable", caller == null ? null : a.keyHolders.isEmpty() || a.keyHolders.contains(caller.id));
    }

    /** The key set's canonical bytes as the app builds them (ContactClipboardPublicKeySet.canonicalBytes). */
    static byte[] keySetCanonical(Store.KeySet k) {
        return concat(lp("samplelink-contact-keyset-v1"), lp(k.relayDomain), uuidBytes(k.participantId),
                uuidBytes(k.keySetId), Store.b64(k.receivePublicKey), Store.b64(k.signingPublicKey));
    }

    static boolean verifyRaw(byte[] rawPublic, byte[] data, byte[] rawSig) throws Exception {
        if (rawPublic.length != 65 || rawSig.length != 64) return false;
        var pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(P256_SPKI_PREFIX, rawPublic)));
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pk);
        v.update(data);
        return v.verify(AuthRoutes.rawToDer(rawSig));
    }

    // ---- device grants ----

    private static Map<String, Object> storeGrant(Store st, Req r, JsonObject wire, String joinRequestId) {
        Store.Account a = r.account;
        if (a.keySet == null) throw new StubServer.Fail(404, "keyset_not_found");
        if (joinRequestId == null) throw new StubServer.Fail(400, "invalid_request", "missing joinRequestId");
        if (!a.id.equals(Req.str(wire, "ownerParticipantId"))) throw new StubServer.Fail(403, "participant_mismatch");
        String target = Req.str(wire, "joiningDeviceId");
        Store.Device td = target == null ? null : st.devices.get(target);
        if (td == null || td.revoked || !td.accountId.equals(a.id)) throw new StubServer.Fail(404, "requester_revoked");
        Long epoch = Req.lng(wire, "grantEpoch");
        String hash = Req.str(wire, "keySetHash");
        if (epoch == null || epoch != a.grantEpoch || !a.keySet.keySetHash.equals(hash))
            throw new StubServer.Fail(409, "grant_stale").with("grantEpoch", a.grantEpoch).with("keySetHash", a.keySet.keySetHash);
        JsonObject stored = wire.deepCopy();
        stored.addProperty("envelopeDigest", grantDigest(wire));
        String key = joinRequestId.replace("-", "");
        JsonObject prev = st.deviceGrants.get(key);
        String status = "created";
        if (prev != null) {
            JsonObject cmp = prev.deepCopy();
            cmp.remove("createdAtUtc");
            if (cmp.equals(stored)) status = "unchanged";
        }
        if (!status.equals("unchanged")) {
            stored.addProperty("createdAtUtc", ts(now()));
            st.deviceGrants.put(key, stored);
        }
        a.keyHolders.add(target);
        return o("status", status, "joinRequestId", Req.str(wire, "joinRequestId") != null ? Req.str(wire, "joinRequestId") : joinRequestId,
                "targetDeviceId", target, "grantEpoch", epoch, "keySetHash", hash);
    }

    /** The carrier digest the app checks on a grant (ContactGrantCrypto.verifyDeviceGrantResponse). */
    static String grantDigest(JsonObject w) {
        try {
            byte[] envelope = concat(lp("pritabex-contact-device-grant-v1"), lp(Req.str(w, "relayDomain")),
                    uuidBytes(Req.str(w, "ownerParticipantId")), uuidBytes(Req.str(w, "joinRequestId")),
                    lp(Req.str(w, "grantingDeviceId")), lpBytes(Store.b64(Req.str(w, "grantingDevicePublicKey"))),
                    lp(Req.str(w, "joiningDeviceId")), lpBytes(Store.b64(Req.str(w, "joiningDevicePublicKey"))));
            byte[] carrier = concat(lp("pritabex-contact-custody-carrier-v1"), envelope,
                    ByteBuffer.allocate(8).putLong(Req.lng(w, "grantEpoch")).array(), Store.b64(Req.str(w, "keySetHash")),
                    Store.b64(Req.str(w, "nonce")), Store.b64(Req.str(w, "ciphertext")));
            return b64url(sha256(carrier));
        } catch (RuntimeException e) {
            String given = Req.str(w, "envelopeDigest");
            if (given != null) return given;
            throw new StubServer.Fail(400, "grant_invalid", e.toString());
        }
    }

    // ---- offers ----

    private static long expiresAt(Store.Offer of) {
        Long e = Req.lng(of.meta, "expiresAtUnixMs");
        return e == null ? of.createdMs + Store.HOUR : e;
    }

    private static void refresh(Store.Offer of) {
        boolean open = of.state.equals("pending") || of.state.equals("claimed") || of.state.equals("apply_unknown");
        if (open && expiresAt(of) < now()) { of.state = "expired"; of.revision++; }
        else if (of.state.equals("claimed") && of.claimDeadlineMs < now()) { of.state = "apply_unknown"; of.revision++; }
    }

    private static Store.Offer offer(Store st, Req r, boolean recipientOnly) {
        Store.Offer of = st.offers.get(r.p("offerId"));
        if (of == null || !(of.recipientAccount.equals(r.account.id) || (!recipientOnly && of.senderAccount.equals(r.account.id))))
            throw new StubServer.Fail(404, "offer_not_found");
        refresh(of);
        return of;
    }

    private static void checkClaim(Store.Offer of, String attempt, String token) {
        if (!of.state.equals("claimed") || of.claimAttemptId == null || !of.claimAttemptId.equals(attempt)
                || token == null || !MessageDigest.isEqual(of.claimToken.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8)))
            throw new StubServer.Fail(409, "claim_invalid").with("state", of.state);
    }

    private static JsonObject receipt(Req r, String attempt) {
        JsonObject rc = new JsonObject();
        rc.addProperty("applyAttemptId", attempt);
        Long at = r.l("appliedAtUnixMs");
        rc.addProperty("appliedAtUnixMs", at == null ? now() : at);
        rc.addProperty("signature", r.need("receiptSignature", "signature"));
        Long fmt = r.l("appliedFormat");
        if (fmt != null) rc.addProperty("appliedFormat", fmt);
        return rc;
    }

    static JsonObject offerView(Store.Offer of) {
        JsonObject v = of.meta.deepCopy();
        v.addProperty("ciphertextLength", of.ciphertext.length);
        v.addProperty("state", of.state);
        v.addProperty("revision", of.revision);
        if (of.state.equals("claimed") || of.state.equals("apply_unknown") || of.state.equals("accepted")) {
            JsonObject c = new JsonObject();
            c.addProperty("applyAttemptId", of.claimAttemptId);
            c.addProperty("claimDeadlineUnixMs", of.claimDeadlineMs);
            c.addProperty("deviceId", of.claimDeviceId);
            v.add("claim", c);
        }
        if (of.receipt != null) v.add("receipt", of.receipt);
        return v;
    }

    private static Map<String, Object> claimView(Store.Offer of) {
        return o("offer", offerView(of), "claimToken", of.claimToken, "applyAttemptId", of.claimAttemptId,
                "claimDeadlineUnixMs", of.claimDeadlineMs);
    }

    private static Object offerPage(Store st, Req r, boolean incoming) {
        int limit = (int) Math.max(1, Math.min(100, r.qLong("limit", 100)));
        int start = (int) Math.max(0, r.qLong("cursor", 0));
        List<Store.Offer> all = new ArrayList<>();
        for (Store.Offer of : st.offers.values()) {
            if (!(incoming ? of.recipientAccount : of.senderAccount).equals(r.account.id)) continue;
            refresh(of);
            all.add(of);
        }
        all.sort(Comparator.comparingLong((Store.Offer x) -> x.createdMs).reversed());
        List<Object> items = new ArrayList<>();
        for (int i = start; i < Math.min(all.size(), start + limit); i++) items.add(offerView(all.get(i)));
        String next = start + limit < all.size() ? String.valueOf(start + limit) : null;
        return o("items", items, "offers", items, "nextCursor", next);
    }

    // ---- byte helpers (match the app's CryptoHelpers framing) ----

    static byte[] lp(String s) { return lpBytes(s.getBytes(StandardCharsets.UTF_8)); }

    static byte[] lpBytes(byte[] b) { return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array(); }

    static byte[] uuidBytes(String s) {
        if (!s.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IllegalArgumentException("not a uuid: " + s);
        UUID u = UUID.fromString(s);
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

}
