package stubserver;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static stubserver.Store.now;
import static stubserver.Store.ts;
import static stubserver.StubServer.o;

/** Sign-in, tokens, device keys, devices, device links and join requests, account settings. */
final class AuthRoutes {
    private AuthRoutes() {}

    static void register(StubServer s) {
        Store st = s.store;

        s.route("GET version", false, r -> o("version", "stub-1", "protocolVersion", 2,
                "capabilities", List.of("manual-transfer-batch-v1", "manual-transfer-batch-v2", "clipboard-e2e",
                        "contact-clipboard-v1", "contact-clipboard-envelope-v2", "share-links-e2e")));

        // ---- email sign-in ----
        s.route("POST auth/email/start", false, r -> {
            String email = r.need("email").trim();
            if (!email.contains("@")) throw new StubServer.Fail(400, "invalid_email");
            String intent = r.s("accountIntent", "mode", "intent");
            Store.EmailAuth ea = new Store.EmailAuth();
            ea.authId = Store.hex(16);
            ea.email = email;
            ea.code = Store.digits(6);
            ea.intent = intent;
            ea.expiresMs = now() + 15 * 60_000L;
            if ("link_email_to_guest".equals(intent)) {
                st.authenticate(r);
                Store.Account other = st.accountByEmail(email);
                if (other != null && other != r.account) throw new StubServer.Fail(409, "email_in_use");
                ea.linkAccountId = r.account.id;
            }
            st.emailAuths.values().removeIf(x -> x.email.equalsIgnoreCase(email));
            st.emailAuths.put(ea.authId, ea);
            System.out.println("[stub] email code for " + email + ": " + ea.code);
            return o("status", "code_sent", "resendAfterSec", 30, "authId", ea.authId);
        });

        s.route("POST auth/email/verify", false, r -> verify(st, r));

        s.route("POST auth/refresh", false, r -> {
            String refresh = r.need("refreshToken");
            Store.Token t = st.refreshTokens.get(refresh);
            String deviceId = r.s("deviceId");
            if (t == null || t.expiresMs < now() || (deviceId != null && !deviceId.equals(t.deviceId))) {
                Store.Device d = deviceId == null ? null : st.devices.get(deviceId);
                if (d != null && d.revoked) throw Store.revoked(d);
                throw new StubServer.Fail(401, "invalid_refresh_token");
            }
            Store.Device d = st.devices.get(t.deviceId);
            if (d == null || !st.accounts.containsKey(d.accountId)) throw new StubServer.Fail(401, "invalid_refresh_token");
            if (d.revoked) throw Store.revoked(d);
            Map<String, Object> tok = st.issueTokens(d);
            return o("deviceId", d.id, "ownerUserId", d.accountId, "userId", d.accountId, "deviceName", d.name,
                    "platform", d.platform, "accessToken", tok.get("accessToken"),
                    "accessTokenExpiresAtUtc", tok.get("accessTokenExpiresAtUtc"),
                    "refreshToken", tok.get("refreshToken"), "refreshTokenExpiresAtUtc", tok.get("refreshTokenExpiresAtUtc"));
        });

        // ---- device key proof ----
        s.route("POST auth/device-challenge", false, r -> {
            Store.Challenge c = new Store.Challenge();
            c.id = Store.uuid();
            c.deviceId = r.need("deviceId", "pollToken");
            c.expiresMs = now() + 5 * 60_000L;
            st.challenges.values().removeIf(x -> x.expiresMs < now());
            st.challenges.put(c.id, c);
            return o("challengeId", c.id, "serverPublicKey", serverPublicKey(st), "expiresAtUtc", ts(c.expiresMs));
        });

        s.route("POST me/device-key-proof", r -> {
            JsonObject proof = r.json();
            if (!verifyProof(st, r, proof, r.device.id, r.device.publicKey, "custody-proof"))
                throw new StubServer.Fail(400, "device_key_proof_invalid");
            r.device.keyProven = true;
            return o("ok", true, "deviceId", r.device.id, "keyProven", true);
        });

        s.route("POST me/device-e2e-key", r -> {
            Store.Device d = r.device;
            String key = r.need("e2ePublicKey", "devicePublicKey", "publicKey");
            if (!key.equals(d.e2ePublicKey)) { d.e2ePublicKey = key; d.e2eKeyRevision++; }
            d.e2eSupported = true;
            d.clipboardE2eSupported = !Boolean.FALSE.equals(r.b("clipboardE2eSupported"));
            d.contactClipboardV2 = !Boolean.FALSE.equals(r.b("contactClipboardV2Supported"));
            d.clipboardComment = !Boolean.FALSE.equals(r.b("clipboardCommentSupported"));
            d.tbeLineage = d.tbeLineage || !Boolean.FALSE.equals(r.b("tbeLineageSupported"));
            return o("status", "ok", "deviceId", d.id, "e2ePublicKey", d.e2ePublicKey, "keyRevision", d.e2eKeyRevision,
                    "clipboardE2eReady", d.clipboardE2eSupported, "custodyProofRequired", !d.keyProven);
        });

        s.route("PUT me/tbe-lineage-capability", r -> { r.device.tbeLineage = true; return null; });

        // ---- devices ----
        s.route("GET me/devices", r -> {
            List<Object> out = new ArrayList<>();
            for (Store.Device d : st.devicesOf(r.account.id, r.qBool("includeRevoked", false)))
                out.add(st.myDeviceView(d, r.device));
            return o("devices", out);
        });

        s.route("PUT devices/{deviceId}/name", r -> {
            Store.Device d = st.ownDevice(r, r.p("deviceId"));
            String name = r.need("name", "deviceName").trim();
            if (name.isEmpty() || name.length() > 100) throw new StubServer.Fail(400, "invalid_device_name");
            d.name = name;
            return null;
        });

        s.route("POST devices/{deviceId}/clipboard", r -> {
            Store.Device d = st.ownDevice(r, r.p("deviceId"));
            Boolean enabled = r.b("enabled");
            if (enabled == null) throw new StubServer.Fail(400, "invalid_request", "missing enabled");
            Long expected = r.l("expectedUpdatedMs");
            if (expected != null && expected != d.clipboardEnabledUpdatedMs)
                throw new StubServer.Fail(409, "clipboard_state_conflict").with("clipboardEnabled", d.clipboardEnabled)
                        .with("clipboardEnabledUpdatedMs", d.clipboardEnabledUpdatedMs);
            if (d.clipboardEnabled != enabled) {
                d.clipboardEnabled = enabled;
                d.clipboardEnabledUpdatedMs = Math.max(now(), d.clipboardEnabledUpdatedMs + 1);
            }
            return null;
        });

        s.route("POST devices/{deviceId}/revoke", r -> {
            Store.Device d = st.ownDevice(r, r.p("deviceId"));
            if (d.revoked) return o("status", "already_revoked");
            Store.Account a = r.account;
            boolean holder = a.keyHolders.remove(d.id);
            d.revoked = true; // its tokens stay known so that it is told device_revoked
            boolean lost = "lost_or_stolen".equals(r.s("reason")) || "lost".equals(r.s("reason"));
            boolean rotated = false;
            if (lost && holder && a.keySet != null) {
                // the contact keys that device held are marked for replacement
                a.keySet.state = "rekey_required";
                a.grantEpoch++;
                a.directoryRevision++;
                rotated = true;
            }
            st.notifyAll();
            return o("status", "revoked", "contactKeysRotated", rotated,
                    "contactKeysRotationRefused", rotated ? null : holder ? (lost ? null : "") : "removed_device_had_no_keys");
        });

        s.route("POST devices/{deviceId}/push-token", r -> {
            Store.Device d = st.ownDevice(r, r.p("deviceId"));
            d.pushToken = r.need("token");
            d.pushPlatform = Store.firstNonBlank(r.s("platform"), "fcm");
            return null;
        });

        // ---- adding a device: link from a signed-in device, or join request through an invite ----
        s.route("POST auth/device-link", r -> {
            Store.DeviceLink l = new Store.DeviceLink();
            l.authId = Store.hex(16);
            l.secret = Store.b64url(24);
            l.code = Store.digits(6);
            l.accountId = r.account.id;
            l.expiresMs = now() + 15 * 60_000L;
            st.deviceLinks.put(l.authId, l);
            String url = "pritabex://auth?authId=" + l.authId + "&s=" + l.secret + "&server="
                    + URLEncoder.encode(r.origin(), StandardCharsets.UTF_8);
            return o("authId", l.authId, "secret", l.secret, "code", l.code, "authUrl", url,
                    "expiresAtUtc", ts(l.expiresMs), "isAccountScopeInvite", false);
        });

        s.route("GET device-join-requests/{id}", false, r -> {
            Store.JoinRequest j = joinRequest(st, r.p("id"));
            if (!j.pollToken.equals(r.q("pollToken"))) throw new StubServer.Fail(404, "join_request_not_found");
            expire(j);
            Store.Invite inv = j.inviteId == null ? null : st.invites.get(j.inviteId);
            Store.Account a = st.accounts.get(j.accountId);
            boolean approved = j.status.equals("approved");
            return o("status", j.status, "joinRequestId", j.id, "folderId", j.folderId,
                    "device", approved ? j.issued : null,
                    "e2eFolderKeyCiphertext", approved && inv != null ? inv.e2eCiphertext : null,
                    "e2eFolderKeyNonce", approved && inv != null ? inv.e2eNonce : null,
                    "accountEmail", approved && a != null ? a.email : null);
        });

        s.route("POST device-join-requests/{id}/cancel", false, r -> {
            Store.JoinRequest j = joinRequest(st, r.p("id"));
            if (!j.pollToken.equals(r.s("pollToken"))) throw new StubServer.Fail(404, "join_request_not_found");
            return decide(st, j, "cancelled");
        });

        s.route("POST device-join-requests/{id}/approve", r -> {
            Store.JoinRequest j = ownJoinRequest(st, r);
            Map<String, Object> out = decide(st, j, "approved");
            JsonObject dev = new JsonObject();
            dev.addProperty("deviceId", j.deviceId);
            dev.addProperty("deviceName", j.deviceName);
            dev.addProperty("platform", j.platform);
            if (j.publicKey != null) dev.addProperty("publicKey", j.publicKey);
            if (j.e2ePublicKey != null) dev.addProperty("e2ePublicKey", j.e2ePublicKey);
            Store.Device d = st.devices.get(j.deviceId);
            // A device already in the account asked for file-key approval: it stays as it is.
            if (d != null && !d.revoked && d.accountId.equals(r.account.id)) { out.put("deviceId", d.id); return out; }
            if (d != null && d.revoked) st.devices.remove(d.id); // a removed device may join again
            d = st.newDevice(r.account, dev, j.deviceId);
            j.issued = st.issueTokens(d);
            out.put("deviceId", d.id);
            return out;
        });

        s.route("POST device-join-requests/{id}/deny", r -> decide(st, ownJoinRequest(st, r), "denied"));

        s.route("GET me/device-join-requests", r -> {
            List<Object> out = new ArrayList<>();
            for (Store.JoinRequest j : st.joinRequests.values()) {
                expire(j);
                if (j.accountId.equals(r.account.id) && j.status.equals("pending"))
                    out.add(o("joinRequestId", j.id, "joiningDeviceId", j.deviceId, "joiningDeviceName", j.deviceName,
                            "joiningPlatform", j.platform, "createdAtUtc", ts(j.createdMs),
                            "joiningE2ePublicKey", j.e2ePublicKey));
            }
            return o("requests", out);
        });

        // ---- account, plan and billing ----
        s.route("GET me/quota", r -> {
            Store.Account a = r.account;
            long used = a.transfersByDay.getOrDefault(Store.utcDay(now()), 0L);
            Map<String, Object> allowance = a.paid ? null
                    : o("limit", Store.FREE_DAILY_TRANSFERS, "remaining", Math.max(0, Store.FREE_DAILY_TRANSFERS - used),
                    "existingTransfer", false);
            return o("userId", a.id, "participantId", a.id, "plan", a.paid ? "pro" : "free", "salesLive", true,
                    "transferAllowance", allowance, "accountEmail", a.email, "accountIdentityIncluded", true,
                    "emailVerified", a.email != null);
        });

        s.route("POST me/billing/checkout", r -> {
            throw new StubServer.Fail(503, "billing_unavailable", "Checkout is not available on this server");
        });

        s.route("POST me/billing/portal", r -> {
            throw new StubServer.Fail(404, "no_billing_account", "This account has no subscription");
        });

        s.route("POST account/reset", r -> {
            st.wipeAccountData(r.account);
            st.notifyAll();
            return null;
        });

        s.route("POST account/delete/request-otp", r -> {
            Store.Account a = r.account;
            String email = r.need("email").trim();
            if (a.email == null || !a.email.equalsIgnoreCase(email)) throw new StubServer.Fail(400, "email_mismatch");
            a.deleteCode = Store.digits(6);
            a.deleteEmail = email;
            System.out.println("[stub] account deletion code for " + email + ": " + a.deleteCode);
            return StubServer.Resp.json(202, o("status", "code_sent"));
        });

        s.route("POST account/delete/confirm", r -> {
            Store.Account a = r.account;
            String email = r.need("email").trim(), code = r.need("code", "otp");
            if (a.deleteCode == null || !a.email.equalsIgnoreCase(email) || !a.deleteCode.equals(code))
                throw new StubServer.Fail(400, "invalid_code");
            st.wipeAccountData(a);
            for (Store.Device d : st.devicesOf(a.id, true)) { st.dropTokens(d.id); st.devices.remove(d.id); }
            for (Store.Account other : st.accounts.values())
                if (other.contacts.remove(a.id) != null) other.contactsRevision++;
            st.invites.values().removeIf(i -> a.id.equals(i.accountId));
            st.folders.values().removeIf(f -> f.accountId.equals(a.id));
            st.accounts.remove(a.id);
            st.notifyAll();
            return null;
        });

        // ---- folders (the account's default folder is created on first use) ----
        s.route("GET folders", r -> {
            st.defaultFolder(r.account);
            List<Object> out = new ArrayList<>();
            for (Store.Folder f : st.folders.values())
                if (f.accountId.equals(r.account.id)) out.add(folderView(f));
            return out;
        });

        s.route("POST folders/create", r -> {
            Store.Folder f = new Store.Folder();
            f.accountId = r.account.id;
            f.displayName = r.need("displayName", "name");
            st.folders.put(f.id, f);
            return folderView(f);
        });

        s.route("GET folders/{folderId}/e2e-policy", r -> {
            Store.Folder f = ownFolder(st, r, r.p("folderId"));
            boolean all = st.devicesOf(r.account.id, false).stream().allMatch(d -> d.e2eSupported);
            return o("folderId", f.id, "e2eEnabled", true, "allDevicesSupportE2e", all,
                    "allDevicesSupportKeyedContentHash", true);
        });

        s.route("POST folders/{folderId}/file-events", r -> {
            Store.Folder f = ownFolder(st, r, r.p("folderId"));
            String path = r.need("relativePath");
            String type = Store.firstNonBlank(r.s("type"), "changed");
            for (Store.FileRec fr : st.files.values())
                if (fr.folderId.equals(f.id) && path.equals(fr.relativePath) && type.equalsIgnoreCase("deleted")) fr.data = null;
            return null;
        });

        // Folder key envelopes are written by the app's folder-sharing flow, which has no route here.
        s.route("GET me/folder-key-envelope", r -> {
            ownFolder(st, r, r.q("folderId"));
            throw new StubServer.Fail(404, "folder_key_envelope_not_found");
        });
        s.route("POST me/folder-key-envelope/ack", r -> { ownFolder(st, r, r.s("folderId")); return null; });

        // Contact memberships of a folder (Folder.members): the invited contact accepts (pending ->
        // active); the member declines or leaves, or the owner removes the member. No app route
        // invites a contact to a folder, so only a stored membership can be answered.
        s.route("POST folders/{folderId}/members/{userId}/accept", r -> {
            Store.Folder f = membership(st, r);
            if (!r.p("userId").equals(r.account.id)) throw new StubServer.Fail(403, "not_the_member");
            f.members.put(r.account.id, "active");
            membershipChanged(st, f, r.account.id);
            return o("folderId", f.id, "userId", r.account.id, "membershipStatus", "active");
        });
        s.route("DELETE folders/{folderId}/members/{userId}", r -> {
            Store.Folder f = membership(st, r);
            if (!r.p("userId").equals(r.account.id) && !f.accountId.equals(r.account.id)) throw new StubServer.Fail(403, "not_the_member");
            f.members.remove(r.p("userId"));
            membershipChanged(st, f, r.p("userId"));
            return o("folderId", f.id, "userId", r.p("userId"), "membershipStatus", "removed");
        });
    }

    private static Store.Folder membership(Store st, Req r) {
        Store.Folder f = st.folders.get(r.p("folderId"));
        if (f == null || !f.members.containsKey(r.p("userId"))) throw new StubServer.Fail(404, "membership_not_found");
        return f;
    }

    private static void membershipChanged(Store st, Store.Folder f, String memberId) {
        for (String id : List.of(f.accountId, memberId)) {
            Store.Account a = st.accounts.get(id);
            if (a != null) a.contactsRevision++;
        }
        st.notifyAll();
    }

    static Map<String, Object> folderView(Store.Folder f) {
        return o("folderId", f.id, "userId", f.accountId, "displayName", f.displayName, "defaultScope", f.defaultScope);
    }

    static Store.Folder ownFolder(Store st, Req r, String id) {
        Store.Folder f = id == null ? null : st.folders.get(id);
        if (f == null || !f.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "folder_not_found");
        return f;
    }

    private static Object verify(Store st, Req r) {
        JsonObject dev = Req.obj(r.json(), "device");
        if (dev == null || Req.str(dev, "deviceId") == null) throw new StubServer.Fail(400, "invalid_request", "missing device");
        String email = r.s("email");
        String code = r.s("code", "token", "otp");
        String authId = r.s("authId");
        String secret = r.s("secret");
        Store.Account account = null;
        Store.EmailAuth used = null;
        if (authId != null && secret != null) {
            // a sign-in link made on an already signed-in device
            Store.DeviceLink l = st.deviceLinks.get(authId);
            if (l == null || l.used || !l.secret.equals(secret)) throw new StubServer.Fail(400, "invalid_link");
            if (l.expiresMs < now()) throw new StubServer.Fail(410, "link_expired");
            account = st.account(l.accountId);
            l.used = true;
        } else {
            if (email == null || code == null) throw new StubServer.Fail(400, "invalid_request", "email and code required");
            for (Store.EmailAuth ea : st.emailAuths.values())
                if (ea.email.equalsIgnoreCase(email.trim()) && (authId == null || authId.equals(ea.authId))) used = ea;
            Store.DeviceLink link = null;
            for (Store.DeviceLink l : st.deviceLinks.values()) {
                Store.Account la = st.accounts.get(l.accountId);
                if (!l.used && l.expiresMs > now() && l.code.equals(code) && la != null && email.trim().equalsIgnoreCase(la.email))
                    link = l;
            }
            if (link != null) {
                // the code shown on another signed-in device of this account
                link.used = true;
                account = st.account(link.accountId);
                used = null;
            } else {
                if (used == null) throw new StubServer.Fail(400, "invalid_code", "No sign-in code was requested for this email");
                if (used.expiresMs < now()) throw new StubServer.Fail(410, "code_expired");
                if (++used.attempts > 5) throw new StubServer.Fail(429, "too_many_attempts");
                if (!used.code.equals(code.trim())) throw new StubServer.Fail(400, "invalid_code");
                if (used.linkAccountId != null) {
                    account = st.account(used.linkAccountId);
                    Store.Account other = st.accountByEmail(used.email);
                    if (other != null && other != account) throw new StubServer.Fail(409, "email_in_use");
                    account.email = used.email;
                } else {
                    account = st.accountByEmail(used.email);
                    if (account == null) {
                        account = new Store.Account();
                        account.email = used.email;
                        st.accounts.put(account.id, account);
                        System.out.println("[stub] new account " + account.id + " for " + used.email);
                    }
                }
            }
        }
        String deviceId = Req.str(dev, "deviceId");
        String publicKey = Req.str(dev, "publicKey");
        JsonObject proof = Req.obj(dev, "keyProof", "deviceKey", "proof");
        boolean proven = false;
        if (proof != null) {
            if (!verifyProof(st, r, proof, deviceId, publicKey, "email-verify"))
                throw new StubServer.Fail(400, "device_key_proof_invalid");
            proven = true;
        }
        if (used != null) st.emailAuths.remove(used.authId);
        Store.Device d = st.devices.get(deviceId);
        if (d != null && !d.accountId.equals(account.id) && !d.revoked
                && (publicKey == null || !publicKey.equals(d.publicKey)))
            throw new StubServer.Fail(403, "device_owned_by_other_account");
        if (d != null && (d.revoked || !d.accountId.equals(account.id))) {
            // the same phone signing in again after removal, or moving to this account with its own key
            Store.Account old = st.accounts.get(d.accountId);
            if (old != null) old.keyHolders.remove(d.id);
            st.dropTokens(d.id);
            st.devices.remove(d.id);
            d = null;
        }
        if (d == null) {
            d = st.newDevice(account, dev, deviceId);
        } else {
            d.name = Store.firstNonBlank(Req.str(dev, "deviceName", "name"), d.name);
            if (publicKey != null) d.publicKey = publicKey;
            String e2e = Req.str(dev, "e2ePublicKey");
            if (e2e != null && !e2e.equals(d.e2ePublicKey)) { d.e2ePublicKey = e2e; d.e2eKeyRevision++; }
        }
        d.keyProven |= proven;
        Store.Folder folder = st.defaultFolder(account);
        Map<String, Object> tok = st.issueTokens(d);
        return o("userId", account.id, "accessToken", tok.get("accessToken"),
                "accessTokenExpiresAtUtc", tok.get("accessTokenExpiresAtUtc"), "refreshToken", tok.get("refreshToken"),
                "refreshTokenExpiresAtUtc", tok.get("refreshTokenExpiresAtUtc"), "device", tok,
                "accountEmail", account.email, "folderId", folder.id);
    }

    static String serverPublicKey(Store st) {
        return Base64.getEncoder().encodeToString(st.serverKey.getPublic().getEncoded());
    }

    /**
     * The proof is an ECDSA P-256 / SHA-256 signature (DER or raw r||s, Base64) made with the device
     * key over the UTF-8 lines: "pritabex-device-key-proof-v1", flowDomain, serverUrl, deviceId,
     * challengeId, serverPublicKey, clientPublicKey. flowDomain is "email-verify" or "custody-proof";
     * serverUrl is the server origin as the app addressed it.
     */
    static boolean verifyProof(Store st, Req r, JsonObject proof, String deviceId, String publicKeyB64, String flow) {
        String challengeId = Req.str(proof, "challengeId");
        String sig = Req.str(proof, "proof", "proofSignature", "signature");
        Store.Challenge c = challengeId == null ? null : st.challenges.get(challengeId);
        if (c == null || c.used || c.expiresMs < now() || !c.deviceId.equals(deviceId) || sig == null || publicKeyB64 == null)
            return false;
        c.used = true;
        try {
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Store.b64(publicKeyB64)));
            byte[] raw = Store.b64(sig);
            byte[] der = raw.length == 64 ? rawToDer(raw) : raw;
            List<String> urls = List.of(r.origin(), r.server.baseUrl(), "http://127.0.0.1:" + r.server.port());
            for (String f : List.of(flow, flow.equals("email-verify") ? "custody-proof" : "email-verify")) {
                for (String url : urls) {
                    String msg = String.join("\n", "pritabex-device-key-proof-v1", f, url, deviceId, c.id,
                            serverPublicKey(st), publicKeyB64);
                    Signature v = Signature.getInstance("SHA256withECDSA");
                    v.initVerify(pk);
                    v.update(msg.getBytes(StandardCharsets.UTF_8));
                    try {
                        if (v.verify(der)) return true;
                    } catch (java.security.SignatureException ignored) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    static byte[] rawToDer(byte[] raw) {
        byte[] rr = derInt(java.util.Arrays.copyOfRange(raw, 0, 32)), ss = derInt(java.util.Arrays.copyOfRange(raw, 32, 64));
        byte[] out = new byte[6 + rr.length + ss.length];
        out[0] = 0x30;
        out[1] = (byte) (4 + rr.length + ss.length);
        out[2] = 0x02;
        out[3] = (byte) rr.length;
        System.arraycopy(rr, 0, out, 4, rr.length);
        out[4 + rr.length] = 0x02;
        out[5 + rr.length] = (byte) ss.length;
        System.arraycopy(ss, 0, out, 6 + rr.length, ss.length);
        return out;
    }

    private static byte[] derInt(byte[] v) {
        int i = 0;
        while (i < v.length - 1 && v[i] == 0 && v[i + 1] >= 0) i++;
        byte[] t = java.util.Arrays.copyOfRange(v, i, v.length);
        if (t[0] < 0) {
            byte[] p = new byte[t.length + 1];
            System.arraycopy(t, 0, p, 1, t.length);
            return p;
        }
        return t;
    }

    // ---- join requests ----

    static Store.JoinRequest joinRequest(Store st, String id) {
        Store.JoinRequest j = id == null ? null : st.joinRequests.get(id.replace("-", ""));
        if (j == null) throw new StubServer.Fail(404, "join_request_not_found");
        return j;
    }

    private static Store.JoinRequest ownJoinRequest(Store st, Req r) {
        Store.JoinRequest j = joinRequest(st, r.p("id"));
        if (!j.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "join_request_not_found");
        return j;
    }

    private static void expire(Store.JoinRequest j) {
        if (j.status.equals("pending") && j.expiresMs < now()) j.status = "expired";
    }

    private static Map<String, Object> decide(Store st, Store.JoinRequest j, String to) {
        expire(j);
        if (!j.status.equals("pending")) {
            if (j.status.equals(to)) return o("status", j.status, "joinRequestId", j.id, "deviceId", j.deviceId);
            throw new StubServer.Fail(409, "join_request_" + j.status).with("status", j.status).with("joinRequestId", j.id);
        }
        j.status = to;
        st.notifyAll();
        return o("status", to, "joinRequestId", j.id, "deviceId", j.deviceId);
    }
}
