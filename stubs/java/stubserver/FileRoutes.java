package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static stubserver.Store.now;
import static stubserver.Store.ts;
import static stubserver.StubServer.o;

/** Manual transfers and batches (with their E2E control routes), folder uploads, downloads, share links. */
final class FileRoutes {
    private FileRoutes() {}

    static final long MAX_FILE = 512L * 1024 * 1024;
    static final long CHUNK = 4L * 1024 * 1024;

    /** The device key as the manual-transfer state names it: the raw P-256 point (SPKI header dropped), standard Base64. */
    static String rawPoint(String spkiB64) {
        byte[] spki = Base64.getDecoder().decode(spkiB64);
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(spki, ContactRoutes.P256_SPKI_PREFIX.length, spki.length));
    }

    static void register(StubServer s) {
        Store st = s.store;

        // ---- E2E control for manual transfers: keys come from the accounts' contact key sets ----
        s.route("PUT manual-transfers/e2e/capability", r -> {
            JsonObject reg = r.json();
            JsonObject dev = Req.obj(reg, "device"), acct = Req.obj(reg, "account");
            if (dev == null || acct == null) throw new StubServer.Fail(400, "manual_e2e_registration_invalid");
            if (!r.device.id.equals(Req.str(dev, "deviceId")) || !r.account.id.equals(Req.str(acct, "participantId")))
                throw new StubServer.Fail(403, "manual_e2e_wrong_recipient");
            r.device.manualRegistration = reg.deepCopy();
            return o("protocolVersion", 1, "status", "registered", "deviceId", r.device.id);
        });

        s.route("GET manual-transfers/e2e/state", r -> {
            Map<String, Object> root = root(st, r.account);
            if (r.device.e2ePublicKey == null) throw new StubServer.Fail(409, "manual_e2e_local_key_unavailable");
            return o("protocolVersion", 1, "relay", r.origin(), "root", root, "deviceId", r.device.id,
                    "devicePublicKey", rawPoint(r.device.e2ePublicKey), "deviceKeyRevision", Math.max(1, r.device.e2eKeyRevision),
                    "ownerUserId", r.account.id);
        });

        s.route("GET manual-transfers/e2e/preflight", r -> {
            String receiverDeviceId = r.q("receiverDeviceId"), recipientUserId = r.q("recipientUserId");
            Map<String, Object> sender = root(st, r.account);
            Store.Account to;
            JsonObject device = null, account;
            if (receiverDeviceId != null && !receiverDeviceId.isBlank()) {
                Store.Device d = st.ownDevice(r, receiverDeviceId);
                if (d.revoked || d.manualRegistration == null) throw new StubServer.Fail(409, "manual_e2e_recipient_upgrade_required");
                to = r.account;
                device = Req.obj(d.manualRegistration, "device");
                account = Req.obj(d.manualRegistration, "account");
            } else {
                to = ContactRoutes.contactAccount(st, r, recipientUserId);
                account = null;
                for (Store.Device d : st.devicesOf(to.id, false))
                    if (d.manualRegistration != null) account = Req.obj(d.manualRegistration, "account");
                if (account == null) throw new StubServer.Fail(409, "manual_e2e_recipient_upgrade_required");
            }
            return o("protocolVersion", 1, "relay", r.origin(), "sender", sender, "recipient", root(st, to),
                    "device", device, "account", account, "recipientUserId", to.id);
        });

        s.route("GET manual-transfers/e2e/keys/{participant}", r -> {
            String id = r.p("participant");
            return root(st, id.equals(r.account.id) ? r.account : ContactRoutes.contactAccount(st, r, id));
        });

        s.route("GET manual-transfers/e2e/transfers/{id}", r -> {
            Store.Transfer t = transfer(st, r, r.p("id"), true);
            if (t.e2e == null) throw new StubServer.Fail(404, "manual_e2e_envelope_not_found");
            return t.e2e;
        });

        // ---- single transfers: to an own device (receiverDeviceId) or to a contact (recipientUserId) ----
        s.route("POST manual-transfers", r -> {
            List<Multipart.Part> parts = r.parts();
            Multipart.Part file = Multipart.find(parts, "file");
            if (file == null) throw new StubServer.Fail(400, "invalid_request", "file part required");
            Multipart.Part dev = Multipart.find(parts, "receiverDeviceId"), user = Multipart.find(parts, "recipientUserId");
            Store.Transfer t = new Store.Transfer();
            t.senderAccount = r.account.id;
            t.senderDevice = r.device.id;
            if (dev != null && !dev.text().isBlank()) {
                Store.Device d = st.ownDevice(r, dev.text().trim());
                if (d.revoked) throw new StubServer.Fail(404, "receiver_device_not_found");
                if (d.id.equals(r.device.id)) throw new StubServer.Fail(400, "self_recipient");
                t.receiverAccount = r.account.id;
                t.receiverDevice = d.id;
            } else if (user != null) {
                Store.Account to = ContactRoutes.contactAccount(st, r, user.text().trim());
                Store.Contact back = to.contacts.get(r.account.id);
                if (back == null || !back.status.equals("active")) throw new StubServer.Fail(403, "contact_unavailable");
                t.receiverAccount = to.id;
            } else throw new StubServer.Fail(400, "invalid_request", "receiverDeviceId or recipientUserId required");
            Multipart.Part cid = Multipart.find(parts, "clientTransferId");
            t.clientTransferId = cid == null ? null : cid.text().trim();
            if (t.clientTransferId != null)
                for (Store.Transfer x : st.transfers.values())
                    if (x.senderAccount.equals(r.account.id) && t.clientTransferId.equals(x.clientTransferId) && x.batchId == null) {
                        if (!Arrays.equals(x.data, file.data())) throw new StubServer.Fail(409, "client_transfer_id_conflict");
                        return transferView(st, x, r.account.id);
                    }
            countTransfer(r.account);
            fill(t, file, Multipart.find(parts, "e2e"), r.h("X-PritaBex-Manual-Admission"), null);
            st.transfers.put(t.id, t);
            st.notifyAll();
            return transferView(st, t, r.account.id);
        });

        s.route("GET manual-transfers/incoming", r -> {
            List<Object> out = new ArrayList<>();
            for (Store.Transfer t : sorted(st)) {
                if (!t.receiverAccount.equals(r.account.id) || expire(t)) continue;
                boolean mine = r.device.id.equals(t.receiverDevice) && t.status.equals("pending") && visibleBatchItem(st, t);
                boolean acceptedContact = t.receiverDevice == null && t.status.equals("accepted");
                if (mine || acceptedContact) out.add(transferView(st, t, r.account.id));
            }
            return out;
        });

        s.route("GET manual-transfers/offers", r -> {
            List<Object> out = new ArrayList<>();
            for (Store.Transfer t : sorted(st))
                if (t.receiverDevice == null && t.receiverAccount.equals(r.account.id) && !expire(t) && t.status.equals("pending"))
                    out.add(transferView(st, t, r.account.id));
            return out;
        });

        s.route("GET manual-transfers/sent", r -> {
            int limit = (int) Math.max(1, Math.min(200, r.qLong("limit", 50)));
            List<String> ids = r.q("ids") == null ? null : Arrays.asList(r.q("ids").split(","));
            List<Object> out = new ArrayList<>();
            for (Store.Transfer t : sorted(st)) {
                if (!t.senderAccount.equals(r.account.id) || out.size() >= limit) continue;
                if (ids != null && !ids.contains(t.id) && !ids.contains(t.clientTransferId)) continue;
                expire(t);
                out.add(transferView(st, t, r.account.id));
            }
            return out;
        });

        s.route("GET manual-transfers/lookup", r -> {
            String cid = r.q("clientTransferId");
            for (Store.Transfer t : st.transfers.values())
                if (t.senderAccount.equals(r.account.id) && cid != null && cid.equals(t.clientTransferId)) {
                    expire(t);
                    return o("operationId", cid, "fingerprint", Store.firstNonBlank(r.q("fingerprint"), ""), "status", t.status,
                            "activityId", t.id, "originalFileName", t.fileName, "sizeBytes", (long) t.data.length,
                            "contentHash", t.contentHash, "createdAtUtc", ts(t.createdMs), "downloadedAtUtc", ts(t.downloadedMs),
                            "expiresAtUtc", ts(t.expiresMs));
                }
            return o("operationId", cid, "fingerprint", Store.firstNonBlank(r.q("fingerprint"), ""), "status", "not-found");
        });

        s.route("POST manual-transfers/{id}/accept", r -> {
            Store.Transfer t = transfer(st, r, r.p("id"), false);
            if (t.receiverDevice != null || !t.receiverAccount.equals(r.account.id)) throw new StubServer.Fail(404, "transfer_not_found");
            JsonObject claim = headerJson(r.h("X-PritaBex-Manual-Claim"));
            if (claim == null || !t.id.equals(Req.str(claim, "transferId"))) throw new StubServer.Fail(400, "manual_e2e_claim_invalid");
            if (t.status.equals("accepted")) return o("status", "accepted", "transferId", t.id);
            if (!t.status.equals("pending")) throw new StubServer.Fail(409, "transfer_" + t.status).with("status", t.status);
            t.status = "accepted";
            t.receiverDevice = null; // any device of the recipient account may now fetch it
            t.stateRevision++;
            st.notifyAll();
            return o("status", "accepted", "transferId", t.id);
        });

        s.route("POST manual-transfers/{id}/decline", r -> {
            Store.Transfer t = transfer(st, r, r.p("id"), false);
            if (!t.receiverAccount.equals(r.account.id) || !t.status.equals("pending"))
                throw new StubServer.Fail(409, "transfer_" + t.status).with("status", t.status);
            t.status = "declined";
            t.data = new byte[0];
            t.stateRevision++;
            return o("status", "declined", "transferId", t.id);
        });

        s.route("DELETE manual-transfers/{id}", r -> {
            Store.Transfer t = transfer(st, r, r.p("id"), false);
            if (!t.senderAccount.equals(r.account.id)) throw new StubServer.Fail(404, "transfer_not_found");
            if (!t.status.equals("pending") && !t.status.equals("accepted"))
                throw new StubServer.Fail(409, "transfer_" + t.status).with("status", t.status);
            t.status = "withdrawn";
            t.data = new byte[0];
            t.stateRevision++;
            return o("status", "withdrawn", "transferId", t.id);
        });

        s.route("GET manual-transfers/{id}/download", r -> download(st, r, r.p("id")));

        s.route("POST manual-transfers/{id}/ack", r -> {
            Store.Transfer t = transfer(st, r, r.p("id"), false);
            if (!t.receiverAccount.equals(r.account.id)) throw new StubServer.Fail(404, "transfer_not_found");
            JsonObject receipt = headerJson(r.h("X-PritaBex-Manual-Receipt"));
            if (t.e2e != null && (receipt == null || !t.id.equals(Req.str(receipt, "transferId"))))
                throw new StubServer.Fail(400, "manual_e2e_receipt_invalid");
            deliver(st, t, r.device.id);
            return null;
        });

        // ---- batches to an own device ----
        s.route("GET manual-transfer-batches/targets", r -> {
            List<Object> out = new ArrayList<>();
            for (Store.Device d : st.devicesOf(r.account.id, false))
                if (!d.id.equals(r.device.id))
                    out.add(o("deviceId", d.id, "deviceName", d.name, "platform", d.platform, "isOnline", st.online(d),
                            "capabilities", st.myDeviceView(d, r.device).get("capabilities")));
            return o("devices", out);
        });

        s.route("POST manual-transfer-batches", r -> {
            String clientBatchId = r.need("clientBatchId");
            for (Store.Batch b : st.batches.values())
                if (b.accountId.equals(r.account.id) && b.clientBatchId.equals(clientBatchId)) return batchView(st, b);
            Store.Device to = st.ownDevice(r, r.need("receiverDeviceId"));
            if (to.revoked) throw new StubServer.Fail(404, "receiver_device_not_found");
            if (to.id.equals(r.device.id)) throw new StubServer.Fail(400, "self_recipient");
            JsonElement items = r.json().get("items");
            Long count = r.l("itemCount");
            if (items == null || !items.isJsonArray() || count == null || count != items.getAsJsonArray().size()
                    || count < 1 || count > 1000) throw new StubServer.Fail(400, "batch_manifest_invalid");
            for (int i = 0; i < count; i++) {
                JsonObject it = items.getAsJsonArray().get(i).getAsJsonObject();
                Long idx = Req.lng(it, "index"), size = Req.lng(it, "sizeBytes");
                if (idx == null || idx != i || size == null || size < 0 || size > MAX_FILE || Req.str(it, "fileName") == null)
                    throw new StubServer.Fail(400, "batch_manifest_invalid");
            }
            countTransfer(r.account);
            Store.Batch b = new Store.Batch();
            b.clientBatchId = clientBatchId;
            b.accountId = r.account.id;
            b.senderDevice = r.device.id;
            b.receiverDevice = to.id;
            b.itemCount = count.intValue();
            b.manifest = items.getAsJsonArray().deepCopy();
            st.batches.put(b.id, b);
            return batchView(st, b);
        });

        s.route("POST manual-transfer-batches/{id}/items/{index}", r -> {
            Store.Batch b = batch(st, r);
            if (!b.status.equals("preparing")) throw new StubServer.Fail(409, "batch_" + b.status).with("status", b.status);
            int index;
            try { index = Integer.parseInt(r.p("index")); } catch (NumberFormatException e) { index = -1; }
            if (index < 0 || index >= b.itemCount) throw new StubServer.Fail(404, "batch_item_not_found");
            JsonObject item = b.manifest.get(index).getAsJsonObject();
            List<Multipart.Part> parts = r.parts();
            Multipart.Part file = Multipart.find(parts, "file");
            if (file == null) throw new StubServer.Fail(400, "invalid_request", "file part required");
            if (file.data().length != Req.lng(item, "sizeBytes")) throw new StubServer.Fail(422, "batch_item_size_mismatch");
            String expectedHash = Req.str(item, "contentHash");
            if (expectedHash != null && expectedHash.matches("(?i)[0-9a-f]{64}") && !expectedHash.equalsIgnoreCase(Store.sha256Hex(file.data())))
                throw new StubServer.Fail(422, "batch_item_hash_mismatch");
            String old = b.transferIds.get(index);
            Store.Transfer t = old != null ? st.transfers.get(old) : new Store.Transfer();
            t.senderAccount = r.account.id;
            t.senderDevice = b.senderDevice;
            t.receiverAccount = r.account.id;
            t.receiverDevice = b.receiverDevice;
            Multipart.Part cid = Multipart.find(parts, "clientTransferId");
            t.clientTransferId = cid == null ? null : cid.text().trim();
            t.batchId = b.id;
            t.batchIndex = index;
            t.batchItemCount = b.itemCount;
            t.expiresMs = b.expiresMs;
            fill(t, file, Multipart.find(parts, "e2e"), r.h("X-PritaBex-Manual-Admission"), item);
            if (Req.str(item, "fileName") != null && file.fileName() == null) t.fileName = Req.str(item, "fileName");
            st.transfers.put(t.id, t);
            b.transferIds.put(index, t.id);
            b.revision++;
            return transferView(st, t, r.account.id);
        });

        s.route("POST manual-transfer-batches/{id}/commit", r -> {
            Store.Batch b = batch(st, r);
            if (b.status.equals("committed")) return batchView(st, b);
            if (!b.status.equals("preparing")) throw new StubServer.Fail(409, "batch_" + b.status).with("status", b.status);
            if (b.transferIds.size() != b.itemCount)
                throw new StubServer.Fail(409, "batch_incomplete").with("status", b.status).with("uploadedCount", b.transferIds.size());
            b.status = "committed";
            b.committedMs = now();
            b.revision++;
            st.notifyAll();
            return batchView(st, b);
        });

        s.route("DELETE manual-transfer-batches/{id}", r -> {
            Store.Batch b = batch(st, r);
            if (b.status.equals("cancelled")) return null;
            b.status = "cancelled";
            b.revision++;
            for (String id : b.transferIds.values()) {
                Store.Transfer t = st.transfers.get(id);
                if (t != null && !t.status.equals("delivered")) { t.status = "canceled"; t.data = new byte[0]; t.stateRevision++; }
            }
            return null;
        });

        s.route("GET manual-transfer-batches/sent", r -> {
            int limit = (int) Math.max(1, Math.min(500, r.qLong("limit", 100)));
            String batchId = r.q("batchId");
            List<Object> out = new ArrayList<>();
            for (Store.Transfer t : sorted(st))
                if (t.batchId != null && t.senderAccount.equals(r.account.id) && (batchId == null || batchId.equals(t.batchId))
                        && out.size() < limit) { expire(t); out.add(transferView(st, t, r.account.id)); }
            return out;
        });

        s.route("GET manual-transfer-batches/v2/sent", r -> {
            int limit = (int) Math.max(1, Math.min(100, r.qLong("limit", 20)));
            String after = r.q("afterBatchId"), only = r.q("batchId");
            List<Store.Batch> mine = new ArrayList<>();
            for (Store.Batch b : st.batches.values())
                if (b.accountId.equals(r.account.id) && (only == null || only.equals(b.id))) mine.add(b);
            mine.sort(Comparator.comparingLong((Store.Batch b) -> b.createdMs).reversed());
            int start = 0;
            if (after != null) for (int i = 0; i < mine.size(); i++) if (mine.get(i).id.equals(after)) start = i + 1;
            List<Object> page = new ArrayList<>();
            for (int i = start; i < Math.min(mine.size(), start + limit); i++) page.add(manifestV2(st, mine.get(i)));
            String next = start + limit < mine.size() ? mine.get(start + limit - 1).id : null;
            return o("batches", page, "nextAfterBatchId", next);
        });

        s.route("GET manual-transfer-batches/admitted-binding", r -> {
            String cb = r.q("clientBatchId"), rd = r.q("receiverDeviceId");
            for (Store.Batch b : st.batches.values()) {
                if (!b.accountId.equals(r.account.id) || !b.clientBatchId.equals(cb) || !b.receiverDevice.equals(rd)) continue;
                Store.Device to = st.devices.get(b.receiverDevice);
                Map<String, Object> root = root(st, r.account);
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < b.itemCount; i++) {
                    JsonObject it = b.manifest.get(i).getAsJsonObject().deepCopy();
                    String tid = b.transferIds.get(i);
                    if (tid != null) it.addProperty("transferId", tid);
                    items.add(it);
                }
                return o("outcome", "found", "binding", o("apiVersion", 1, "relay", r.origin(), "batchId", b.id,
                        "clientBatchId", b.clientBatchId, "receiverDeviceId", b.receiverDevice, "sender", root, "recipient", root,
                        "receiverPublicKey", to == null ? null : to.e2ePublicKey,
                        "receiverKeyRevision", to == null ? 0 : Math.max(1, to.e2eKeyRevision), "status", b.status,
                        "expiresAtUtc", ts(b.expiresMs), "items", items));
            }
            return o("outcome", "not_found");
        });

        // ---- folder files: upload, chunked upload sessions, download with Range, ack ----
        s.route("POST upload", r -> {
            List<Multipart.Part> parts = r.parts();
            Multipart.Part file = Multipart.find(parts, "file"), rel = Multipart.find(parts, "relativePath");
            if (file == null) throw new StubServer.Fail(400, "invalid_request", "file part required");
            if (file.data().length > MAX_FILE) throw new StubServer.Fail(413, "max_upload_size_exceeded");
            String folderId = Store.firstNonBlank(r.h("X-Folder-Id"), r.q("folderId"));
            Store.Folder f = folderId != null ? AuthRoutes.ownFolder(st, r, folderId) : st.defaultFolder(r.account);
            String path = rel != null ? rel.text().trim() : Store.firstNonBlank(file.fileName(), "file");
            String op = r.h("X-Upload-Operation-Id");
            if (op != null) for (Store.FileRec x : st.files.values())
                if (op.equals(x.operationId) && x.folderId.equals(f.id)) return fileView(x); // a retried upload
            Store.FileRec fr = storeFile(st, f, path, file.fileName(), file.data(), r.device.id);
            fr.operationId = op;
            return fileView(fr);
        });

        s.route("POST upload-sessions", r -> {
            Store.Upload u = new Store.Upload();
            u.kind = "folder";
            u.accountId = r.account.id;
            u.fileName = r.need("originalFileName", "fileName");
            u.operationId = r.s("relativePath");
            u.contentHash = r.s("contentHash");
            u.size = r.l("sizeBytes") == null ? -1 : r.l("sizeBytes");
            if (u.size < 0 || u.size > MAX_FILE) throw new StubServer.Fail(413, "max_upload_size_exceeded");
            Long cs = r.l("chunkSizeBytes");
            u.chunkSize = cs == null || cs <= 0 ? CHUNK : Math.min(cs, 16 * 1024 * 1024);
            u.totalChunks = (int) Math.max(1, (u.size + u.chunkSize - 1) / u.chunkSize);
            st.uploads.put(u.id, u);
            return sessionView(u);
        });

        s.route("PUT upload-sessions/{sessionId}/chunks/{chunkIndex}", r -> {
            Store.Upload u = upload(st, r, "sessionId", "folder");
            int idx = putChunk(u, r, false);
            return o("status", "stored", "sessionId", u.id, "chunkIndex", idx, "uploadedChunks", u.chunks.size(), "totalChunks", u.totalChunks);
        });

        s.route("POST upload-sessions/{sessionId}/complete", r -> {
            Store.Upload u = upload(st, r, "sessionId", "folder");
            byte[] data = assemble(u);
            st.uploads.remove(u.id);
            return fileView(storeFile(st, st.defaultFolder(r.account), Store.firstNonBlank(u.operationId, u.fileName),
                    u.fileName, data, r.device.id));
        });

        s.route("DELETE upload-sessions/{sessionId}", r -> { st.uploads.remove(upload(st, r, "sessionId", "folder").id); return null; });

        s.route("GET download/{id}", r -> download(st, r, r.p("id")));

        s.route("POST ack/{id}", r -> {
            Store.Transfer t = st.transfers.get(r.p("id"));
            if (t != null && t.receiverAccount.equals(r.account.id)) { deliver(st, t, r.device.id); return null; }
            Store.FileRec f = st.files.get(r.p("id"));
            if (f == null || !AuthRoutes.ownFolder(st, r, f.folderId).id.equals(f.folderId)) throw new StubServer.Fail(404, "file_not_found");
            return null;
        });

        // ---- share links: the file is encrypted on the phone; the server keeps ciphertext only ----
        s.route("GET share-links/upload-limits", r -> o("maxUploadBytes", r.account.paid ? 2L * 1024 * 1024 * 1024 : 100L * 1024 * 1024,
                "chunkSizeBytes", CHUNK, "maxExpiryHours", 8760));

        s.route("POST share-links/uploads", r -> {
            long max = r.account.paid ? 2L * 1024 * 1024 * 1024 : 100L * 1024 * 1024;
            String op = r.s("operationId");
            if (op != null) for (Store.Upload u : st.uploads.values())
                if (u.kind.equals("share") && u.accountId.equals(r.account.id) && op.equals(u.operationId)) return beginView(u);
            Store.Upload u = new Store.Upload();
            u.kind = "share";
            u.accountId = r.account.id;
            u.operationId = op;
            Long size = r.l("ciphertextSizeBytes", "sizeBytes", "fileSize", "size", "uploadSizeBytes");
            if (size == null || size <= 0) throw new StubServer.Fail(400, "invalid_request", "size required");
            if (size > max) throw new StubServer.Fail(413, "upload_limit_exceeded");
            u.size = size;
            u.chunkSize = CHUNK;
            u.totalChunks = (int) ((size + CHUNK - 1) / CHUNK);
            u.fileName = Store.firstNonBlank(r.s("originalFileName", "fileName"), "shared-file");
            u.contentHash = r.s("uploadSha256", "contentHash", "checksum", "sha256");
            u.recipientEmail = r.s("recipientEmail");
            u.fingerprint = r.s("fingerprint");
            Long hours = r.l("expiresInHours");
            u.expiresInHours = hours == null ? 24 * 7 : Math.max(1, Math.min(8760, hours));
            Long dl = r.l("maxDownloads", "downloadLimit");
            u.maxDownloads = dl == null || dl <= 0 ? null : dl.intValue();
            st.uploads.put(u.id, u);
            return beginView(u);
        });

        s.route("PUT share-links/uploads/{uploadId}/chunks/{chunkIndex}", r -> {
            Store.Upload u = upload(st, r, "uploadId", "share");
            int idx = putChunk(u, r, true);
            return o("status", "stored", "chunkIndex", idx, "uploadedChunks", u.chunks.size(), "totalChunks", u.totalChunks);
        });

        s.route("POST share-links/uploads/{uploadId}/complete", r -> {
            Store.Upload u = upload(st, r, "uploadId", "share");
            byte[] data = assemble(u);
            String hash = Store.sha256Hex(data);
            String claimed = r.s("contentHash");
            if (claimed != null && claimed.matches("(?i)[0-9a-f]{64}") && !claimed.equalsIgnoreCase(hash))
                throw new StubServer.Fail(422, "content_hash_mismatch");
            Store.ShareLink l = new Store.ShareLink();
            l.accountId = r.account.id;
            l.fileName = u.fileName;
            l.contentHash = claimed != null ? claimed : hash;
            l.operationId = u.operationId;
            l.fingerprint = u.fingerprint;
            l.recipientEmail = u.recipientEmail;
            l.size = data.length;
            l.data = data;
            l.maxDownloads = u.maxDownloads;
            l.expiresMs = now() + u.expiresInHours * Store.HOUR;
            st.shareLinks.put(l.id, l);
            st.uploads.remove(u.id);
            return linkView(l, r.origin());
        });

        s.route("GET share-links", r -> {
            int limit = (int) Math.max(1, Math.min(200, r.qLong("limit", 50)));
            List<Object> links = new ArrayList<>();
            Map<String, Object> copies = new java.util.LinkedHashMap<>();
            List<Store.ShareLink> mine = new ArrayList<>();
            for (Store.ShareLink l : st.shareLinks.values()) if (l.accountId.equals(r.account.id)) mine.add(l);
            mine.sort(Comparator.comparingLong((Store.ShareLink l) -> l.createdMs).reversed());
            for (Store.ShareLink l : mine.subList(0, Math.min(limit, mine.size()))) {
                links.add(o("id", l.id, "originalFileName", l.fileName, "sizeBytes", l.size, "maxDownloads", l.maxDownloads,
                        "downloadCount", l.downloadCount, "createdAtUtc", ts(l.createdMs), "expiresAtUtc", ts(l.expiresMs),
                        "revokedAtUtc", ts(l.revokedMs), "recipientEmail", l.recipientEmail, "viewedCount", l.viewCount,
                        "downloadedCount", l.downloadCount, "uniqueViewers", Math.min(1, l.viewCount),
                        "uniqueDownloaders", Math.min(1, l.downloadCount), "encryptionVersion", l.encryptionVersion));
                if (l.ownerCopy != null) copies.put(l.id, l.ownerCopy);
            }
            return o("links", links, "ownerCopies", copies);
        });

        s.route("PUT share-links/{id}/owner-copy", r -> {
            Store.ShareLink l = link(st, r);
            JsonObject copy = new JsonObject();
            Long kv = r.l("keyVersion");
            copy.addProperty("keyVersion", kv == null ? 1 : kv);
            copy.addProperty("nonce", r.need("nonce"));
            copy.addProperty("ciphertext", r.need("ciphertext"));
            l.ownerCopy = copy;
            return o("status", "stored", "id", l.id);
        });

        s.route("GET share-links/lookup", r -> {
            String op = r.q("operationId"), route = Store.firstNonBlank(r.q("route"), "chunked");
            String fp = Store.firstNonBlank(r.q("fingerprint"), "");
            for (Store.ShareLink l : st.shareLinks.values()) {
                if (!l.accountId.equals(r.account.id) || op == null || !(op.equals(l.operationId) || op.equals(l.id))) continue;
                String status = l.revokedMs > 0 ? "revoked" : l.expiresMs < now() ? "expired" : "link-ready";
                return o("operationId", op, "route", route, "fingerprint", fp, "status", status, "activityId", l.id,
                        "originalFileName", l.fileName, "sizeBytes", l.size, "contentHash", l.contentHash,
                        "createdAtUtc", ts(l.createdMs), "expiresAtUtc", ts(l.expiresMs), "recipientEmail", l.recipientEmail,
                        "token", r.qBool("includePublicToken", false) ? l.token : null, "encryptionVersion", l.encryptionVersion);
            }
            for (Store.Upload u : st.uploads.values())
                if (u.accountId.equals(r.account.id) && op != null && op.equals(u.operationId))
                    return o("operationId", op, "route", route, "fingerprint", fp, "status", "uploading", "activityId", u.id);
            return o("operationId", op, "route", route, "fingerprint", fp, "status", "not-found");
        });

        s.route("POST share-links/{id}/revoke", r -> {
            Store.ShareLink l = link(st, r);
            if (l.revokedMs == 0) { l.revokedMs = now(); l.data = null; }
            return o("status", "revoked", "id", l.id);
        });

        // the public address a share link points at; serves the stored ciphertext
        s.route("GET s/{token}", false, r -> {
            for (Store.ShareLink l : st.shareLinks.values()) {
                if (!l.token.equals(r.p("token"))) continue;
                if (l.revokedMs > 0) throw new StubServer.Fail(410, "link_revoked");
                if (l.expiresMs < now()) throw new StubServer.Fail(410, "link_expired");
                if (l.maxDownloads != null && l.downloadCount >= l.maxDownloads) throw new StubServer.Fail(410, "download_limit_reached");
                l.viewCount++;
                l.downloadCount++;
                return new StubServer.Resp(200, "application/octet-stream", l.data)
                        .header("Content-Disposition", "attachment; filename=\"" + l.fileName.replace("\"", "") + ".enc\"");
            }
            throw new StubServer.Fail(404, "link_not_found");
        });
    }

    // ---- helpers ----

    /** The account's key set as a manual-transfer root (hash in hex, keys in standard Base64). */
    static Map<String, Object> root(Store st, Store.Account a) {
        Store.KeySet k = a.keySet;
        if (k == null) throw new StubServer.Fail(409, "manual_e2e_account_key_approval_required");
        Base64.Encoder enc = Base64.getEncoder();
        return o("participantId", k.participantId, "keySetId", k.keySetId,
                "keySetHash", HexFormat.of().formatHex(ContactRoutes.sha256(ContactRoutes.keySetCanonical(k))),
                "receivePublicKey", enc.encodeToString(Store.b64(k.receivePublicKey)),
                "signingPublicKey", enc.encodeToString(Store.b64(k.signingPublicKey)),
                "selfSignature", enc.encodeToString(Store.b64(k.selfSignature)), "epoch", a.grantEpoch);
    }

    private static void countTransfer(Store.Account a) {
        String day = Store.utcDay(now());
        long used = a.transfersByDay.getOrDefault(day, 0L);
        if (!a.paid && used >= Store.FREE_DAILY_TRANSFERS) throw new StubServer.Fail(429, "transfer_daily_limit_reached");
        a.transfersByDay.put(day, used + 1);
    }

    private static JsonObject headerJson(String h) {
        if (h == null || h.isBlank()) return null;
        try {
            String text = h.trim().startsWith("{") ? h : new String(Store.b64(h), StandardCharsets.UTF_8);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** File bytes plus the opaque E2E envelope (e2e part, else the admission header, else the manifest entry). */
    private static void fill(Store.Transfer t, Multipart.Part file, Multipart.Part e2e, String admission, JsonObject manifestItem) {
        if (file.data().length > MAX_FILE) throw new StubServer.Fail(413, "max_upload_size_exceeded");
        t.data = file.data();
        t.contentHash = Store.sha256Hex(t.data);
        t.fileName = Store.firstNonBlank(file.fileName(), "file");
        t.admission = admission;
        JsonElement env = null;
        if (e2e != null && !e2e.text().isBlank()) {
            try { env = JsonParser.parseString(e2e.text()); } catch (RuntimeException bad) { throw new StubServer.Fail(400, "manual_e2e_envelope_invalid"); }
        }
        if (env == null && manifestItem != null && manifestItem.has("e2e")) env = manifestItem.get("e2e");
        t.e2e = env;
        String digest = manifestItem == null ? null : Req.str(manifestItem, "e2eDigest");
        if (digest == null && env != null && env.isJsonObject()) digest = Req.str(env.getAsJsonObject(), "e2eDigest", "digest");
        JsonObject adm = headerJson(admission);
        if (digest == null && adm != null) digest = Req.str(adm, "e2eDigest", "digest");
        t.e2eDigest = digest;
        if (env != null && env.isJsonObject()) {
            JsonObject a = Req.obj(env.getAsJsonObject(), "admission");
            JsonObject ctx = a == null ? null : Req.obj(a, "context");
            if (ctx != null && Req.str(ctx, "fileName") != null) t.fileName = Req.str(ctx, "fileName");
        }
    }

    static boolean expire(Store.Transfer t) {
        if ((t.status.equals("pending") || t.status.equals("accepted")) && t.expiresMs < now()) {
            t.status = "expired";
            t.data = new byte[0];
        }
        return t.status.equals("expired");
    }

    /** Batch items reach the receiving device only once the batch is committed. */
    private static boolean visibleBatchItem(Store st, Store.Transfer t) {
        if (t.batchId == null) return true;
        Store.Batch b = st.batches.get(t.batchId);
        return b != null && b.status.equals("committed");
    }

    private static List<Store.Transfer> sorted(Store st) {
        List<Store.Transfer> all = new ArrayList<>(st.transfers.values());
        all.sort(Comparator.comparingLong((Store.Transfer t) -> t.createdMs).reversed());
        return all;
    }

    private static Store.Transfer transfer(Store st, Req r, String id, boolean needAccess) {
        Store.Transfer t = id == null ? null : st.transfers.get(id);
        if (t == null || !(t.senderAccount.equals(r.account.id) || t.receiverAccount.equals(r.account.id)))
            throw new StubServer.Fail(404, "transfer_not_found");
        expire(t);
        return t;
    }

    private static void deliver(Store st, Store.Transfer t, String deviceId) {
        if (t.status.equals("pending") || t.status.equals("accepted")) {
            t.status = "delivered";
            t.downloadedMs = now();
            if (t.receiverDevice == null) t.receiverDevice = deviceId;
            t.stateRevision++;
            st.notifyAll();
        }
    }

    static Map<String, Object> transferView(Store st, Store.Transfer t, String viewer) {
        Store.Device sd = st.devices.get(t.senderDevice), rd = t.receiverDevice == null ? null : st.devices.get(t.receiverDevice);
        Store.Account sa = st.accounts.get(t.senderAccount), ra = st.accounts.get(t.receiverAccount);
        String counterpart = viewer.equals(t.senderAccount) ? t.receiverAccount : t.senderAccount;
        return o("id", t.id, "senderDeviceId", t.senderDevice, "senderDeviceName", sd == null ? null : sd.name,
                "receiverDeviceId", t.receiverDevice == null ? "" : t.receiverDevice, "receiverDeviceName", rd == null ? null : rd.name,
                "originalFileName", t.fileName, "sizeBytes", (long) (t.data == null ? 0 : t.data.length), "contentHash", t.contentHash,
                // A batch slot is "delivered"; the same transfer's own view (ManualTransferDto) says "downloaded".
                "status", t.status.equals("delivered") ? "downloaded" : t.status, "createdAtUtc", ts(t.createdMs), "downloadedAtUtc", ts(t.downloadedMs),
                "expiresAtUtc", ts(t.expiresMs), "senderDisplayName", sa == null ? null : ContactRoutes.displayName(sa),
                "recipientDisplayName", ra == null ? null : ContactRoutes.displayName(ra), "counterpartUserId", counterpart,
                "batchId", t.batchId, "batchIndex", t.batchIndex, "batchItemCount", t.batchItemCount, "noteText", t.noteText,
                "e2e", t.e2e, "e2eDigest", t.e2eDigest, "clientTransferId", t.clientTransferId);
    }

    private static Store.Batch batch(Store st, Req r) {
        Store.Batch b = st.batches.get(r.p("id"));
        if (b == null || !b.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "batch_not_found");
        if (b.status.equals("preparing") && b.expiresMs < now()) b.status = "expired";
        return b;
    }

    private static Map<String, Object> batchView(Store st, Store.Batch b) {
        return o("id", b.id, "clientBatchId", b.clientBatchId, "senderDeviceId", b.senderDevice, "receiverDeviceId", b.receiverDevice,
                "itemCount", b.itemCount, "status", b.status, "createdAtUtc", ts(b.createdMs), "committedAtUtc", ts(b.committedMs),
                "expiresAtUtc", ts(b.expiresMs), "uploadedCount", b.transferIds.size());
    }

    private static Map<String, Object> manifestV2(Store st, Store.Batch b) {
        Store.Device sd = st.devices.get(b.senderDevice);
        List<Object> slots = new ArrayList<>();
        int available = 0;
        for (int i = 0; i < b.itemCount; i++) {
            JsonObject it = b.manifest.get(i).getAsJsonObject();
            Store.Transfer t = b.transferIds.containsKey(i) ? st.transfers.get(b.transferIds.get(i)) : null;
            if (t != null) expire(t);
            String state = t == null ? (b.status.equals("preparing") ? "awaiting_upload" : "missing") : t.status;
            if (t != null && (t.status.equals("pending") || t.status.equals("delivered"))) available++;
            slots.add(o("index", i, "transferId", t == null ? null : t.id, "fileName", Req.str(it, "fileName"),
                    "sizeBytes", Req.lng(it, "sizeBytes"), "contentHash", t != null ? t.contentHash : Req.str(it, "contentHash"),
                    "state", state, "stateRevision", t == null ? 0 : t.stateRevision, "e2e", t != null ? t.e2e : it.get("e2e"),
                    "e2eDigest", Req.str(it, "e2eDigest")));
        }
        return o("protocolVersion", 2, "batchId", b.id, "clientBatchId", b.clientBatchId, "manifestIdentity", b.id,
                "manifestRevision", b.revision, "originalItemCount", b.itemCount, "availableCount", available,
                "ownerAccountId", b.accountId, "senderDeviceId", b.senderDevice, "senderDeviceName", sd == null ? null : sd.name,
                "receiverDeviceId", b.receiverDevice, "createdAtUtc", ts(b.createdMs), "expiresAtUtc", ts(b.expiresMs),
                "status", b.status, "slots", slots);
    }

    private static Store.FileRec storeFile(Store st, Store.Folder f, String path, String name, byte[] data, String deviceId) {
        if (data.length > MAX_FILE) throw new StubServer.Fail(413, "max_upload_size_exceeded");
        int version = 1;
        for (Store.FileRec x : st.files.values())
            if (x.folderId.equals(f.id) && path.equals(x.relativePath)) version = Math.max(version, x.version + 1);
        Store.FileRec fr = new Store.FileRec();
        fr.folderId = f.id;
        fr.relativePath = path;
        fr.originalFileName = Store.firstNonBlank(name, path.substring(path.lastIndexOf('/') + 1));
        fr.data = data;
        fr.size = data.length;
        fr.contentHash = Store.sha256Hex(data);
        fr.version = version;
        fr.uploadedByDevice = deviceId;
        st.files.put(fr.id, fr);
        return fr;
    }

    private static Map<String, Object> fileView(Store.FileRec f) {
        return o("id", f.id, "relativePath", f.relativePath, "originalFileName", f.originalFileName, "storedFileName", f.id,
                "size", f.size, "contentHash", f.contentHash, "version", f.version, "uploadedAtUtc", ts(f.uploadedMs),
                "isDeleted", f.data == null, "deletedAtUtc", null, "folderId", f.folderId);
    }

    /** Serves a manual transfer or folder file, honouring a single "bytes=a-b" Range. */
    private static Object download(Store st, Req r, String id) {
        byte[] data;
        String name;
        Store.Transfer t = st.transfers.get(id);
        if (t != null && (t.receiverAccount.equals(r.account.id) || t.senderAccount.equals(r.account.id))) {
            expire(t);
            boolean receiver = t.receiverAccount.equals(r.account.id);
            if (receiver && t.receiverDevice == null && t.status.equals("pending"))
                throw new StubServer.Fail(409, "transfer_not_accepted");
            if (!t.status.equals("pending") && !t.status.equals("accepted") && !t.status.equals("delivered"))
                throw new StubServer.Fail(410, "transfer_" + t.status);
            data = t.data;
            name = t.fileName;
        } else {
            Store.FileRec f = st.files.get(id);
            if (f == null || f.data == null) throw new StubServer.Fail(404, "file_not_found");
            AuthRoutes.ownFolder(st, r, f.folderId);
            data = f.data;
            name = f.originalFileName;
        }
        return ranged(r, data, name, Store.sha256Hex(data));
    }

    static StubServer.Resp ranged(Req r, byte[] data, String name, String sha) {
        long[] range = BrowseRoutes.range(r, data.length, sha);
        if (range == null) throw new StubServer.Fail(416, "range_not_satisfiable");
        byte[] slice = Arrays.copyOfRange(data, (int) range[0], (int) (range[1] + 1));
        StubServer.Resp resp = new StubServer.Resp(range[2] == 1 ? 206 : 200, "application/octet-stream", slice)
                .header("ETag", "\"" + sha + "\"").header("Accept-Ranges", "bytes")
                .header("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        if (range[2] == 1) resp.header("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + data.length);
        return resp;
    }

    private static Store.Upload upload(Store st, Req r, String param, String kind) {
        Store.Upload u = st.uploads.get(r.p(param));
        if (u == null || !u.accountId.equals(r.account.id) || !u.kind.equals(kind)) throw new StubServer.Fail(404, "upload_not_found");
        return u;
    }

    private static int putChunk(Store.Upload u, Req r, boolean checksumRequired) {
        int idx;
        try { idx = Integer.parseInt(r.p("chunkIndex")); } catch (NumberFormatException e) { idx = -1; }
        if (idx < 0 || idx >= u.totalChunks) throw new StubServer.Fail(400, "chunk_index_invalid");
        long expected = idx < u.totalChunks - 1 ? u.chunkSize : u.size - u.chunkSize * (u.totalChunks - 1);
        if (r.body.length != expected) throw new StubServer.Fail(400, "chunk_size_invalid").with("expectedBytes", expected);
        String sum = r.h("X-Chunk-Sha256");
        if (sum == null && checksumRequired) throw new StubServer.Fail(400, "chunk_checksum_missing");
        if (sum != null && !sum.trim().equalsIgnoreCase(Store.sha256Hex(r.body)))
            throw new StubServer.Fail(400, "chunk_checksum_mismatch");
        u.chunks.put(idx, r.body);
        return idx;
    }

    private static byte[] assemble(Store.Upload u) {
        if (u.chunks.size() != u.totalChunks) throw new StubServer.Fail(409, "upload_incomplete")
                .with("uploadedChunks", u.chunks.size()).with("totalChunks", u.totalChunks);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < u.totalChunks; i++) out.writeBytes(u.chunks.get(i));
        return out.toByteArray();
    }

    private static Map<String, Object> sessionView(Store.Upload u) {
        return o("sessionId", u.id, "operationId", u.id, "relativePath", u.operationId, "originalFileName", u.fileName,
                "contentHash", u.contentHash, "sizeBytes", u.size, "chunkSizeBytes", u.chunkSize, "totalChunks", u.totalChunks,
                "uploadedChunks", u.chunks.size(), "state", "open");
    }

    private static Map<String, Object> beginView(Store.Upload u) {
        return o("uploadId", u.id, "chunkSizeBytes", u.chunkSize, "totalChunks", u.totalChunks,
                "uploadedChunks", u.chunks.keySet(), "expiresAtUtc", ts(u.createdMs + Store.DAY));
    }

    private static Store.ShareLink link(Store st, Req r) {
        Store.ShareLink l = st.shareLinks.get(r.p("id"));
        if (l == null || !l.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "link_not_found");
        return l;
    }

    private static Map<String, Object> linkView(Store.ShareLink l, String origin) {
        return o("id", l.id, "token", l.token, "originalFileName", l.fileName, "sizeBytes", l.size, "contentHash", l.contentHash,
                "maxDownloads", l.maxDownloads, "downloadCount", l.downloadCount, "createdAtUtc", ts(l.createdMs),
                "expiresAtUtc", ts(l.expiresMs), "recipientEmail", l.recipientEmail, "emailSent", false,
                "encryptionVersion", l.encryptionVersion, "url", origin + "/s/" + l.token);
    }

}
