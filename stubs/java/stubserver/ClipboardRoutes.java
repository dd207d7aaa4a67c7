package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static stubserver.Store.now;
import static stubserver.Store.ts;
import static stubserver.StubServer.o;

/** Own-device clipboard: publish, long-poll, history, receipts. Payloads are opaque ciphertext. */
final class ClipboardRoutes {
    private ClipboardRoutes() {}

    static final int MAX_PAYLOAD_CHARS = 16 * 1024 * 1024;

    static void register(StubServer s) {
        Store st = s.store;

        s.route("POST clipboard/publish", r -> {
            Store.Device origin = r.device;
            String claimedOrigin = r.s("originDeviceId", "deviceId");
            if (claimedOrigin != null && !claimedOrigin.equals(origin.id)) throw new StubServer.Fail(403, "device_session_mismatch");
            if (!origin.clipboardEnabled) throw new StubServer.Fail(409, "clipboard_disabled");
            String text = r.s("text"), payload = r.s("payloadBase64");
            if (text == null && payload == null) throw new StubServer.Fail(400, "empty_clipboard", "text or payloadBase64 required");
            if ((text == null ? 0 : text.length()) + (payload == null ? 0 : payload.length()) > MAX_PAYLOAD_CHARS)
                throw new StubServer.Fail(413, "payload_too_large");
            String clientEventId = r.s("clientEventId");
            String contentType = Store.firstNonBlank(r.s("contentType"), "text/plain");
            if (clientEventId != null) {
                for (Store.ClipEvent e : st.clipEvents) {
                    if (e.accountId.equals(r.account.id) && e.originDeviceId.equals(origin.id) && clientEventId.equals(e.clientEventId)) {
                        if (!Objects.equals(e.text, text) || !Objects.equals(e.payloadBase64, payload) || !e.contentType.equals(contentType))
                            throw new StubServer.Fail(409, "client_event_conflict");
                        return o("eventId", e.id, "id", e.id, "clientEventId", e.clientEventId,
                                "createdAtUtc", ts(e.createdMs), "recipientDeviceIds", e.recipients, "deduplicated", true);
                    }
                }
            }
            List<String> recipients = new ArrayList<>();
            JsonElement named = r.json().get("recipientDeviceIds");
            if (named != null && named.isJsonArray()) {
                for (JsonElement id : named.getAsJsonArray()) {
                    Store.Device d = st.devices.get(id.getAsString());
                    if (d == null || !d.accountId.equals(r.account.id) || d.revoked)
                        throw new StubServer.Fail(400, "recipient_not_found", "unknown recipient device " + id.getAsString());
                    if (!d.id.equals(origin.id) && d.clipboardEnabled && !recipients.contains(d.id)) recipients.add(d.id);
                }
            } else {
                for (Store.Device d : st.devicesOf(r.account.id, false))
                    if (!d.id.equals(origin.id) && d.clipboardEnabled) recipients.add(d.id);
            }
            Store.ClipEvent e = new Store.ClipEvent();
            e.id = st.nextClipId++;
            e.accountId = r.account.id;
            e.originDeviceId = origin.id;
            e.originPlatform = Store.firstNonBlank(r.s("originPlatform"), origin.platform);
            e.contentType = contentType;
            e.text = text;
            e.payloadBase64 = payload;
            e.encrypted = Boolean.TRUE.equals(r.b("encrypted"));
            e.clientEventId = clientEventId;
            Long kv = r.l("keyVersion");
            e.keyVersion = kv == null ? 0 : kv.intValue();
            e.recipients = recipients;
            e.saveToHistory = !Boolean.FALSE.equals(r.b("saveToHistory"));
            st.clipEvents.add(e);
            st.notifyAll(); // wake long-polls
            return o("eventId", e.id, "id", e.id, "clientEventId", e.clientEventId, "createdAtUtc", ts(e.createdMs),
                    "recipientDeviceIds", e.recipients, "deduplicated", false);
        });

        s.route("GET clipboard/latest", r -> {
            long afterId = r.qLong("afterId", 0);
            long waitMs = Math.min(60, Math.max(0, r.qLong("waitSeconds", 0))) * 1000L;
            boolean idOnly = r.qBool("idOnly", false);
            long deadline = now() + waitMs;
            Store.Device d = r.device;
            d.activePolls++;
            try {
                while (true) {
                    if (d.revoked) throw Store.revoked(d);
                    if (!st.accounts.containsKey(d.accountId) || !st.accessTokens.containsKey(r.accessToken))
                        throw new StubServer.Fail(401, "invalid_token");
                    Store.ClipEvent latest = null;
                    for (Store.ClipEvent e : st.clipEvents)
                        if (!e.deleted && e.id > afterId && e.accountId.equals(d.accountId) && e.recipients.contains(d.id))
                            latest = e;
                    if (latest != null) {
                        d.lastSeenMs = now();
                        if (idOnly) return o("id", latest.id, "eventId", latest.id, "createdAtUtc", ts(latest.createdMs));
                        return eventView(latest, true);
                    }
                    long left = deadline - now();
                    if (left <= 0 || st.stopped) return null; // 204: nothing newer
                    st.wait(left);
                }
            } finally {
                d.activePolls--;
                d.lastSeenMs = now();
            }
        });

        s.route("GET clipboard/recent", r -> {
            int limit = (int) Math.max(1, Math.min(50, r.qLong("limit", 10)));
            boolean includePayload = r.qBool("includePayload", false);
            boolean historyOnly = r.qBool("historyOnly", true);
            List<Object> events = new ArrayList<>();
            List<Object> applies = new ArrayList<>();
            for (int i = st.clipEvents.size() - 1; i >= 0 && events.size() < limit; i--) {
                Store.ClipEvent e = st.clipEvents.get(i);
                if (e.deleted || !e.accountId.equals(r.account.id)) continue;
                if (!e.originDeviceId.equals(r.device.id) && !e.recipients.contains(r.device.id)) continue;
                if (historyOnly && !e.saveToHistory) continue;
                events.add(eventView(e, includePayload));
                for (JsonObject a : e.applies.values()) applies.add(a);
            }
            return o("limit", limit, "events", events, "applies", applies);
        });

        s.route("POST clipboard/applied", r -> {
            Store.ClipEvent e = visibleEvent(st, r, r.l("eventId"));
            String receiver = Store.firstNonBlank(r.s("receiverDeviceId"), r.device.id);
            if (!receiver.equals(r.device.id) || !e.recipients.contains(receiver))
                throw new StubServer.Fail(403, "not_a_recipient");
            if (!e.applies.containsKey(receiver)) {
                JsonObject a = new JsonObject();
                a.addProperty("eventId", e.id);
                a.addProperty("receiverPlatform", Store.firstNonBlank(r.s("receiverPlatform"), r.device.platform));
                a.addProperty("receiverDeviceId", receiver);
                a.addProperty("deviceId", receiver);
                a.addProperty("contentType", Store.firstNonBlank(r.s("contentType"), e.contentType));
                a.addProperty("appliedFormat", r.s("appliedFormat"));
                a.addProperty("appliedAtUtc", ts(now()));
                e.applies.put(receiver, a);
                e.skipped.remove(receiver);
                st.notifyAll();
            }
            return null;
        });

        s.route("POST clipboard/skipped", r -> {
            Store.ClipEvent e = visibleEvent(st, r, r.l("eventId"));
            if (!e.recipients.contains(r.device.id)) throw new StubServer.Fail(403, "not_a_recipient");
            if (!e.applies.containsKey(r.device.id)) e.skipped.add(r.device.id);
            return null;
        });

        s.route("DELETE clipboard/{eventId}", r -> {
            Store.ClipEvent e = visibleEvent(st, r, parseId(r.p("eventId")));
            e.deleted = true;
            e.text = null;
            e.payloadBase64 = null;
            st.notifyAll();
            return null;
        });

        s.route("GET clipboard/{eventId}/delivery-status", r -> {
            Store.ClipEvent e = visibleEvent(st, r, parseId(r.p("eventId")));
            String target = r.q("targetDeviceId");
            if (target == null || !e.recipients.contains(target)) throw new StubServer.Fail(404, "target_not_found");
            JsonObject a = e.applies.get(target);
            return o("eventId", e.id, "targetDeviceId", target, "applied", a != null,
                    "appliedAtUtc", a == null ? null : a.get("appliedAtUtc").getAsString(),
                    "appliedFormat", a == null || a.get("appliedFormat") == null ? null : a.get("appliedFormat").getAsString(),
                    "skipped", e.skipped.contains(target));
        });

        // The account key sealed to the calling device's e2e public key: ECDH P-256 with an ephemeral key,
        // HKDF-SHA256 (salt = account id, info = the app's label + key version), AES-GCM with the AAD
        // that TransferUtils.decryptFolderKeyEnvelope checks. 204 until the device has published its key.
        s.route("GET me/account-key-envelope", r -> {
            long kv = r.qLong("keyVersion", 0);
            if (kv != 1) throw new StubServer.Fail(404, "key_version_not_found");
            if (r.device.e2ePublicKey == null) return null;
            return sealAccountKey(r.account, r.device, 1);
        });
        s.route("POST me/account-key-envelope/ack", r -> o("ok", true));

        s.route("GET me/clipboard-e2e-policy", r -> {
            int keyVersion = 1;
            for (Store.ClipEvent e : st.clipEvents)
                if (e.accountId.equals(r.account.id)) keyVersion = Math.max(keyVersion, e.keyVersion);
            boolean all = st.devicesOf(r.account.id, false).stream().allMatch(d -> d.clipboardE2eSupported);
            return o("clipboardE2eEnabled", true, "allDevicesSupport", all, "keyVersion", keyVersion);
        });
    }

    static Map<String, Object> sealAccountKey(Store.Account a, Store.Device d, int keyVersion) throws Exception {
        java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
        java.security.PublicKey devicePub = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(d.e2ePublicKey)));
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
        g.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.KeyPair eph = g.generateKeyPair();
        javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(devicePub, true);
        byte[] shared = ka.generateSecret();
        String ephB64 = java.util.Base64.getEncoder().encodeToString(eph.getPublic().getEncoded());
        byte[] kvBytes = java.nio.ByteBuffer.allocate(4).putInt(keyVersion).array();
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(a.id.getBytes(), "HmacSHA256"));
        byte[] prk = mac.doFinal(shared);
        mac.init(new javax.crypto.spec.SecretKeySpec(prk, "HmacSHA256"));
        mac.update("samplebrand-account-key-e2e-v1".getBytes());
        mac.update(kvBytes);
        mac.update((byte) 1);
        byte[] aesKey = mac.doFinal();
        java.io.ByteArrayOutputStream aad = new java.io.ByteArrayOutputStream();
        aad.write(a.id.getBytes()); aad.write(0x1F); aad.write(kvBytes); aad.write(0x1F);
        aad.write(ephB64.getBytes()); aad.write(0x1F); aad.write(d.id.getBytes());
        byte[] nonce = new byte[12];
        Store.RNG.nextBytes(nonce);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
        c.updateAAD(aad.toByteArray());
        byte[] wrapped = c.doFinal(a.accountKey);
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        String fingerprint = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(wrapped));
        return o("keyVersion", keyVersion, "ephemeralPublicKey", ephB64, "ciphertext", b64.encodeToString(wrapped),
                "nonce", b64.encodeToString(nonce), "envelopeFingerprint", fingerprint,
                "recipientPublicKeyFingerprint", "", "recipientPublicKeyRevision", d.e2eKeyRevision);
    }

    private static long parseId(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new StubServer.Fail(404, "event_not_found"); }
    }

    private static Store.ClipEvent visibleEvent(Store st, Req r, Long id) {
        if (id == null) throw new StubServer.Fail(400, "invalid_request", "missing eventId");
        for (Store.ClipEvent e : st.clipEvents)
            if (e.id == id && !e.deleted && e.accountId.equals(r.account.id)
                    && (e.originDeviceId.equals(r.device.id) || e.recipients.contains(r.device.id))) return e;
        throw new StubServer.Fail(404, "event_not_found");
    }

    static Map<String, Object> eventView(Store.ClipEvent e, boolean includePayload) {
        boolean open = now() - e.createdMs < Store.DAY;
        return o("id", e.id, "eventId", e.id, "originPlatform", e.originPlatform, "originDeviceId", e.originDeviceId,
                "contentType", e.contentType, "text", e.text,
                "textPreview", e.encrypted || e.text == null ? null : e.text.substring(0, Math.min(200, e.text.length())),
                "textLength", e.text == null ? 0 : e.text.length(),
                "payloadBase64Length", e.payloadBase64 == null ? 0 : e.payloadBase64.length(),
                "createdAtUtc", ts(e.createdMs), "payloadBase64", includePayload ? e.payloadBase64 : null,
                "clientEventId", e.clientEventId, "keyVersion", e.keyVersion, "recipientDeviceIds", e.recipients,
                "deliveryWindowOpen", open, "saveToHistory", e.saveToHistory, "encrypted", e.encrypted);
    }

}
