package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stubserver.StubServer.o;

/** All server state. Every access happens while holding this object's monitor. */
final class Store {
    static final SecureRandom RNG = new SecureRandom();
    static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    static final long ACCESS_TTL = HOUR, REFRESH_TTL = 30 * DAY;
    static final int FREE_DAILY_TRANSFERS = 10;
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    final Path browseRoot;
    final KeyPair serverKey; // public half is handed out with device challenges
    boolean stopped;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, EmailAuth> emailAuths = new LinkedHashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, DeviceLink> deviceLinks = new LinkedHashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<String, JoinRequest> joinRequests = new LinkedHashMap<>();
    final Map<String, JsonObject> deviceGrants = new LinkedHashMap<>(); // joinRequestId -> grant wire + createdAtUtc
    final List<ClipEvent> clipEvents = new ArrayList<>();
    long nextClipId = 1;
    final Map<String, Offer> offers = new LinkedHashMap<>();
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, FileRec> files = new LinkedHashMap<>();
    final Map<String, Transfer> transfers = new LinkedHashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, ShareLink> shareLinks = new LinkedHashMap<>();
    final Map<String, Browse> browses = new LinkedHashMap<>();

    Store(Path browseRoot) {
        this.browseRoot = browseRoot;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            serverKey = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- entities ----

    static final class Account {
        final String id = uuid(); // also the contact participant id
        String email;
        boolean paid;
        final long createdMs = now();
        String deleteCode, deleteEmail;
        boolean sharePresence = true;
        long contactsRevision = 1;
        final Map<String, Contact> contacts = new LinkedHashMap<>(); // contact user id -> link
        KeySet keySet; // contact-clipboard key set (null until first PUT)
        final byte[] accountKey = new byte[32]; // clipboard account key (version 1), sealed to each device on request
        { RNG.nextBytes(accountKey); }
        long directoryRevision = 0, grantEpoch = 1;
        final Set<String> keyHolders = new LinkedHashSet<>(); // device ids holding the contact keys
        final Map<String, Long> transfersByDay = new HashMap<>();
    }

    static final class Device {
        String id, accountId, name, platform, publicKey, e2ePublicKey, pushToken, pushPlatform;
        long registeredMs = now(), lastSeenMs = now(), clipboardEnabledUpdatedMs = now();
        boolean revoked, clipboardEnabled = true, keyProven;
        boolean e2eSupported, clipboardE2eSupported, contactClipboardV2, clipboardComment, tbeLineage;
        long e2eKeyRevision = 0;
        int activePolls;
        JsonObject manualRegistration; // PUT manual-transfers/e2e/capability body
    }

    static final class Token { String token, deviceId; long expiresMs; }

    static final class EmailAuth {
        String authId, email, code, intent, linkAccountId;
        long expiresMs;
        int attempts;
    }

    static final class Challenge { String id, deviceId; long expiresMs; boolean used; }

    static final class DeviceLink { String authId, secret, code, accountId; long expiresMs; boolean used; }

    static final class Contact {
        String status = "active"; // active | blocked
        String nickname;
        long createdMs = now(), acceptedMs = now(), revision = 1;
    }

    static final class KeySet {
        String relayDomain, participantId, keySetId, receivePublicKey, signingPublicKey, selfSignature, keySetHash;
        String state = "current";
    }

    static final class Invite {
        String id = hex(16), secret = b64url(24), shortCode = shortCode(), scope, accountId;
        String createdByDeviceId, createdByDeviceName, folderId, e2eCiphertext, e2eNonce;
        long createdMs = now(), expiresMs;
        String consumedBy; // account id (contact) or device id (account scope)
        boolean revoked;
    }

    static final class JoinRequest {
        String id = java.util.UUID.randomUUID().toString(), pollToken = b64url(24), accountId, folderId, inviteId;
        String deviceId, deviceName, platform, publicKey, e2ePublicKey;
        String status = "pending"; // pending | approved | denied | cancelled | expired
        long createdMs = now(), expiresMs = now() + DAY;
        Map<String, Object> issued; // DeviceTokenInfo handed to the joining device once approved
    }

    static final class ClipEvent {
        long id;
        String accountId, originDeviceId, originPlatform, contentType, text, payloadBase64, clientEventId;
        boolean encrypted, saveToHistory = true, deleted;
        int keyVersion;
        List<String> recipients = new ArrayList<>();
        long createdMs = now();
        final Map<String, JsonObject> applies = new LinkedHashMap<>(); // receiver device -> apply info
        final Set<String> skipped = new LinkedHashSet<>();
    }

    static final class Offer {
        JsonObject meta; // the sender's envelope metadata, echoed back field for field
        byte[] ciphertext;
        String id, senderAccount, recipientAccount, state = "pending";
        long revision = 1, createdMs = now();
        String claimAttemptId, claimToken, claimDeviceId;
        long claimDeadlineMs;
        JsonObject receipt;
    }

    static final class Folder {
        String id = uuid(), accountId, displayName, defaultScope = "account";
        long createdMs = now();
        final Map<String, String> members = new LinkedHashMap<>(); // contact user id -> pending | active
    }

    static final class FileRec {
        String id = hex(16), folderId, relativePath, originalFileName, contentHash, uploadedByDevice, operationId;
        long size, uploadedMs = now();
        int version = 1;
        byte[] data;
    }

    static final class Transfer {
        String id = uuid(), clientTransferId, senderAccount, senderDevice, receiverAccount, receiverDevice;
        String fileName, contentHash, status = "pending", batchId, noteText, e2eDigest, admission;
        Integer batchIndex, batchItemCount;
        JsonElement e2e;
        byte[] data;
        long createdMs = now(), expiresMs = now() + 7 * DAY, downloadedMs, stateRevision = 1;
    }

    static final class Batch {
        String id = hex(16), clientBatchId, accountId, senderDevice, receiverDevice;
        String status = "preparing"; // preparing | committed | cancelled | expired
        int itemCount;
        JsonArray manifest = new JsonArray();
        long createdMs = now(), committedMs, expiresMs = now() + 7 * DAY, revision = 1;
        final Map<Integer, String> transferIds = new LinkedHashMap<>();
    }

    static final class Upload {
        String id = hex(16), accountId, kind, operationId, fileName, contentHash, recipientEmail, fingerprint;
        long size, chunkSize, createdMs = now(), expiresInHours;
        Integer maxDownloads;
        int totalChunks;
        final Map<Integer, byte[]> chunks = new HashMap<>();
    }

    static final class ShareLink {
        String id = hex(16), token = b64url(24), accountId, fileName, contentHash, operationId, fingerprint, recipientEmail;
        long size, createdMs = now(), expiresMs, revokedMs;
        Integer maxDownloads;
        int downloadCount, viewCount, encryptionVersion = 1;
        byte[] data;
        JsonObject ownerCopy;
    }

    static final class Browse {
        String id = hex(16), accountId, deviceId, folderId, path, kind, status = "pending", error, reasonCode;
        long createdMs = now(), expiresMs = now() + 10 * 60_000L;
        List<Map<String, Object>> entries;
        Path file;
        long fileSize;
        String fileSha256;
    }

    // ---- ids, time, encoding ----

    static long now() { return System.currentTimeMillis(); }

    static String ts(long ms) { return ms <= 0 ? null : TS.format(Instant.ofEpochMilli(ms)); }

    static String uuid() { return UUID.randomUUID().toString(); }

    static String hex(int bytes) { byte[] b = new byte[bytes]; RNG.nextBytes(b); return HexFormat.of().formatHex(b); }

    static String b64url(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RNG.nextInt(10));
        return sb.toString();
    }

    static String shortCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i == 5) sb.append('-');
            sb.append(alphabet.charAt(RNG.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes standard or URL-safe Base64, padded or not. */
    static byte[] b64(String s) {
        String t = s.trim().replace('-', '+').replace('_', '/');
        while (t.length() % 4 != 0) t += "=";
        return Base64.getDecoder().decode(t);
    }

    static String utcDay(long ms) { return Instant.ofEpochMilli(ms).toString().substring(0, 10); }

    // ---- authentication ----

    void authenticate(Req r) {
        String auth = r.h("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7))
            throw new StubServer.Fail(401, "unauthorized", "Bearer token required");
        Token t = accessTokens.get(auth.substring(7).trim());
        if (t == null) throw new StubServer.Fail(401, "invalid_token");
        Device d = devices.get(t.deviceId);
        if (d == null || accounts.get(d.accountId) == null) throw new StubServer.Fail(401, "invalid_token");
        if (d.revoked) throw revoked(d);
        if (t.expiresMs < now()) throw new StubServer.Fail(401, "token_expired");
        String claimed = r.h("X-Device-Id");
        if (claimed != null && !claimed.isBlank() && !claimed.equals(d.id))
            throw new StubServer.Fail(403, "device_session_mismatch");
        d.lastSeenMs = now();
        r.device = d;
        r.account = accounts.get(d.accountId);
        r.accessToken = t.token;
    }

    static StubServer.Fail revoked(Device d) {
        return new StubServer.Fail(401, "device_revoked").with("deviceId", d.id);
    }

    /** Issues a fresh access + refresh token pair for the device, dropping its older ones. */
    Map<String, Object> issueTokens(Device d) {
        accessTokens.values().removeIf(t -> t.deviceId.equals(d.id));
        refreshTokens.values().removeIf(t -> t.deviceId.equals(d.id));
        Token a = new Token(), rt = new Token();
        a.token = b64url(32);
        a.deviceId = d.id;
        a.expiresMs = now() + ACCESS_TTL;
        rt.token = b64url(32);
        rt.deviceId = d.id;
        rt.expiresMs = now() + REFRESH_TTL;
        accessTokens.put(a.token, a);
        refreshTokens.put(rt.token, rt);
        return o("deviceId", d.id, "userId", d.accountId, "deviceName", d.name, "platform", d.platform,
                "registeredAtUtc", ts(d.registeredMs), "lastSeenAtUtc", ts(d.lastSeenMs), "revoked", d.revoked,
                "accessToken", a.token, "accessTokenExpiresAtUtc", ts(a.expiresMs),
                "refreshToken", rt.token, "refreshTokenExpiresAtUtc", ts(rt.expiresMs));
    }

    void dropTokens(String deviceId) {
        accessTokens.values().removeIf(t -> t.deviceId.equals(deviceId));
        refreshTokens.values().removeIf(t -> t.deviceId.equals(deviceId));
    }

    // ---- lookups ----

    Account account(String id) {
        Account a = id == null ? null : accounts.get(id);
        if (a == null) throw new StubServer.Fail(404, "account_not_found");
        return a;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    List<Device> devicesOf(String accountId, boolean includeRevoked) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values())
            if (d.accountId.equals(accountId) && (includeRevoked || !d.revoked)) out.add(d);
        return out;
    }

    /** A live device of the caller's own account, or 404. */
    Device ownDevice(Req r, String id) {
        Device d = id == null ? null : devices.get(id);
        if (d == null || !d.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "device_not_found");
        return d;
    }

    boolean online(Device d) { return !d.revoked && (d.activePolls > 0 || now() - d.lastSeenMs < 90_000L); }

    Folder defaultFolder(Account a) {
        for (Folder f : folders.values()) if (f.accountId.equals(a.id)) return f;
        Folder f = new Folder();
        f.accountId = a.id;
        f.displayName = "My devices";
        folders.put(f.id, f);
        return f;
    }

    Device newDevice(Account a, JsonObject dev, String fallbackId) {
        String id = Req.str(dev, "deviceId", "id");
        if (id == null) id = fallbackId != null ? fallbackId : hex(16);
        Device existing = devices.get(id);
        if (existing != null && !existing.accountId.equals(a.id) && !existing.revoked)
            throw new StubServer.Fail(403, "device_owned_by_other_account");
        Device d = new Device();
        d.id = id;
        d.accountId = a.id;
        d.name = firstNonBlank(Req.str(dev, "deviceName", "name"), "Device");
        d.platform = firstNonBlank(Req.str(dev, "platform", "deviceType"), "android");
        d.publicKey = Req.str(dev, "publicKey", "devicePublicKey");
        d.e2ePublicKey = Req.str(dev, "e2ePublicKey");
        d.e2eSupported = !Boolean.FALSE.equals(bool(dev, "e2eSupported"));
        d.clipboardE2eSupported = !Boolean.FALSE.equals(bool(dev, "clipboardE2eSupported"));
        if (d.e2ePublicKey != null) d.e2eKeyRevision = 1;
        devices.put(id, d);
        return d;
    }

    static Boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : null;
    }

    static String firstNonBlank(String a, String b) { return a != null && !a.isBlank() ? a : b; }

    Map<String, Object> myDeviceView(Device d, Device caller) {
        Account a = accounts.get(d.accountId);
        List<String> caps = new ArrayList<>(List.of("manual-transfer-batch-v1", "manual-transfer-batch-v2"));
        if (d.clipboardE2eSupported) caps.add("clipboard-e2e");
        if (d.contactClipboardV2) caps.add("contact-clipboard-v2");
        if (d.clipboardComment) caps.add("clipboard-comment");
        if (d.tbeLineage) caps.add("tbe-lineage");
        return o("deviceId", d.id, "deviceName", d.name, "platform", d.platform, "lastSeenAtUtc", ts(d.lastSeenMs),
                "isRevoked", d.revoked, "isOnline", online(d), "clipboardEnabled", d.clipboardEnabled,
                "clipboardEnabledUpdatedMs", d.clipboardEnabledUpdatedMs, "isServerAgent", false,
                "e2eSupported", d.e2eSupported, "clipboardE2eSupported", d.clipboardE2eSupported,
                "clipboardE2eReady", d.clipboardE2eSupported && d.e2ePublicKey != null,
                "e2ePublicKey", d.e2ePublicKey,
                "hasContactKeyCustody", a != null && a.keyHolders.contains(d.id),
                "capabilities", caps, "isThisDevice", caller != null && caller.id.equals(d.id),
                "registeredAtUtc", ts(d.registeredMs));
    }

    /** Wipes what an account owns besides its devices (reset and delete share this). */
    void wipeAccountData(Account a) {
        clipEvents.removeIf(e -> e.accountId.equals(a.id));
        offers.values().removeIf(x -> x.senderAccount.equals(a.id) || x.recipientAccount.equals(a.id));
        transfers.values().removeIf(t -> a.id.equals(t.senderAccount) || a.id.equals(t.receiverAccount));
        batches.values().removeIf(b -> b.accountId.equals(a.id));
        uploads.values().removeIf(u -> u.accountId.equals(a.id));
        shareLinks.values().removeIf(s -> s.accountId.equals(a.id));
        browses.values().removeIf(b -> b.accountId.equals(a.id));
        deviceGrants.values().removeIf(g -> a.id.equals(Req.str(g, "ownerParticipantId")));
        a.keySet = null;
        a.directoryRevision = 0;
        a.grantEpoch = 1;
        a.keyHolders.clear();
        for (Device d : devicesOf(a.id, true)) d.manualRegistration = null;
    }
}
