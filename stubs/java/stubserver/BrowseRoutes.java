package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static stubserver.Store.now;
import static stubserver.Store.ts;
import static stubserver.StubServer.o;

/**
 * Remote browse. Nothing in the app answers a browse request on the target device, so the server
 * holds a stand-in peer: one extra "computer" per account that serves the real files under
 * --browse-root. Browse requests to the account's phones fail with folder_not_served. A contact's shared
 * folder (an active membership) is browsed on its owner's devices and stand-in peer.
 */
final class BrowseRoutes {
    private BrowseRoutes() {}

    static String peerId(Store.Account a) { return "browse-peer-" + a.id.substring(0, 8); }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("GET folders/{folderId}/devices", r -> {
            Store.Account owner = st.accounts.get(browsableFolder(st, r, r.p("folderId")).accountId);
            boolean own = owner == r.account;
            List<Object> out = new ArrayList<>();
            for (Store.Device d : st.devicesOf(owner.id, false))
                out.add(o("deviceId", d.id, "deviceName", d.name, "platform", d.platform, "lastSeenAtUtc", ts(d.lastSeenMs),
                        "isRevoked", false, "isOnline", st.online(d), "isBrowseOnline", false, "isFolderBrowseOnline", false,
                        "isOwnDevice", own, "ownerName", ContactRoutes.displayName(owner)));
            if (st.browseRoot != null)
                out.add(o("deviceId", peerId(owner), "deviceName", "Computer (" + st.browseRoot.getFileName() + ")",
                        "platform", "desktop", "lastSeenAtUtc", ts(now()), "isRevoked", false, "isOnline", true,
                        "isBrowseOnline", true, "isFolderBrowseOnline", true, "isOwnDevice", own,
                        "ownerName", ContactRoutes.displayName(owner)));
            return o("devices", out);
        });

        s.route("POST devices/{deviceId}/browse", r -> {
            requirePro(r);
            String target = r.p("deviceId");
            Store.Folder f = browsableFolder(st, r, r.need("folderId"));
            Store.Account owner = st.accounts.get(f.accountId);
            boolean peer = st.browseRoot != null && target.equals(peerId(owner));
            if (!peer) {
                Store.Device d = st.devices.get(target);
                if (d == null || !d.accountId.equals(owner.id)) throw new StubServer.Fail(404, "device_not_found");
                if (d.revoked) throw new StubServer.Fail(403, "target_device_revoked");
            }
            Store.Browse b = new Store.Browse();
            b.accountId = r.account.id;
            b.deviceId = target;
            b.folderId = f.id;
            b.path = Store.firstNonBlank(r.s("path"), "");
            b.kind = Store.firstNonBlank(r.s("kind"), "list").toLowerCase();
            st.browses.put(b.id, b);
            if (peer) answer(st, b);
            else fail(b, "folder_not_served", "This folder is not synced on this device and cannot be browsed.");
            return o("requestId", b.id, "expiresAtUtc", ts(b.expiresMs));
        });

        s.route("GET browse/{requestId}", r -> {
            requirePro(r);
            Store.Browse b = browse(st, r);
            boolean file = b.file != null;
            return o("requestId", b.id, "status", b.status, "ok", b.error == null && b.status.equals("completed"),
                    "error", b.error, "reasonCode", b.reasonCode, "entries", b.entries,
                    "fileName", file ? b.file.getFileName().toString() : null, "fileSizeBytes", file ? b.fileSize : null,
                    "fileSha256", b.fileSha256, "uploadedBytes", file ? b.fileSize : null, "expiresAtUtc", ts(b.expiresMs));
        });

        s.route("GET browse/{requestId}/file", r -> {
            requirePro(r);
            Store.Browse b = browse(st, r);
            if (b.file == null) throw new StubServer.Fail(409, "not_a_file_request");
            try {
                if (!Files.isRegularFile(b.file) || Files.size(b.file) != b.fileSize) throw new StubServer.Fail(410, "file_changed");
            } catch (IOException e) {
                throw new StubServer.Fail(410, "file_changed");
            }
            long[] range = range(r, b.fileSize, b.fileSha256);
            if (range == null) throw new StubServer.Fail(416, "range_not_satisfiable").with("sizeBytes", b.fileSize);
            StubServer.Resp resp = new StubServer.Resp(range[2] == 1 ? 206 : 200, "application/octet-stream", null)
                    .header("ETag", "\"" + b.fileSha256 + "\"").header("Accept-Ranges", "bytes");
            if (range[2] == 1) resp.header("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + b.fileSize);
            resp.file = b.file;
            resp.fileOffset = range[0];
            resp.fileLength = range[1] - range[0] + 1;
            return resp;
        });
    }

    /**
     * A folder the caller owns or is an active member of (a contact's shared folder); the owner's
     * computers serve it, so a member browses the owner's stand-in peer.
     */
    private static Store.Folder browsableFolder(Store st, Req r, String id) {
        Store.Folder f = id == null ? null : st.folders.get(id);
        if (f != null && "active".equals(f.members.get(r.account.id))) return f;
        return AuthRoutes.ownFolder(st, r, id);
    }

    private static void requirePro(Req r) {
        if (!r.account.paid) throw new StubServer.Fail(403, "remote_browse_requires_pro",
                "Remote Files requires Pro. Upgrade your plan to browse this computer.");
    }

    private static Store.Browse browse(Store st, Req r) {
        Store.Browse b = st.browses.get(r.p("requestId"));
        if (b == null || !b.accountId.equals(r.account.id)) throw new StubServer.Fail(404, "browse_request_not_found");
        if (b.expiresMs < now()) throw new StubServer.Fail(410, "browse_request_expired");
        return b;
    }

    private static void fail(Store.Browse b, String code, String message) {
        b.status = "failed";
        b.reasonCode = code;
        b.error = message;
    }

    /** The stand-in peer's answer: a listing or a file of the browse root, read from disk now. */
    private static void answer(Store st, Store.Browse b) {
        Path root = st.browseRoot;
        // The shared-folder browser names the folder's root "0".
        Path p = root.resolve(b.path.equals("0") ? "" : b.path.replaceFirst("^/+", "")).normalize();
        try {
            if (!p.startsWith(root) || !Files.exists(p) || !p.toRealPath().startsWith(root.toRealPath())) {
                fail(b, "path_not_found", "That item no longer exists on the computer.");
                return;
            }
            boolean wantsFile = b.kind.equals("file") || b.kind.equals("download") || b.kind.equals("read");
            if (wantsFile) {
                if (!Files.isRegularFile(p)) { fail(b, "not_a_file", "That item is not a file."); return; }
                b.file = p;
                b.fileSize = Files.size(p);
                b.fileSha256 = sha256(p);
            } else {
                if (!Files.isDirectory(p)) { fail(b, "not_a_directory", "That item is not a folder."); return; }
                List<Map<String, Object>> entries = new ArrayList<>();
                try (Stream<Path> list = Files.list(p)) {
                    for (Path c : (Iterable<Path>) list::iterator) {
                        boolean dir = Files.isDirectory(c);
                        entries.add(o("name", c.getFileName().toString(), "path", root.relativize(c).toString().replace('\\', '/'),
                                "isDirectory", dir, "sizeBytes", dir ? 0L : Files.size(c),
                                "modifiedAtUtc", ts(Files.getLastModifiedTime(c).toMillis())));
                    }
                }
                entries.sort(Comparator.comparing((Map<String, Object> e) -> !(Boolean) e.get("isDirectory"))
                        .thenComparing(e -> ((String) e.get("name")).toLowerCase()));
                b.entries = entries;
            }
            b.status = "completed";
        } catch (IOException e) {
            fail(b, "read_failed", "The computer could not read that item.");
        }
    }

    private static String sha256(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {start, end, partial?1:0} for a single "bytes=" range; the whole body when there is no Range
     * or when If-Range names another version (strong ETag compare); null when unsatisfiable.
     */
    static long[] range(Req r, long length, String sha) {
        String h = r.h("Range"), ifRange = r.h("If-Range");
        if (h == null || (ifRange != null && !ifRange.trim().equals("\"" + sha + "\""))) return new long[]{0, length - 1, 0};
        if (!h.startsWith("bytes=") || h.contains(",")) return null;
        String spec = h.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            long start, end;
            if (dash == 0) {
                long n = Long.parseLong(spec.substring(1));
                if (n <= 0) return null;
                start = Math.max(0, length - n);
                end = length - 1;
            } else {
                start = Long.parseLong(spec.substring(0, dash));
                end = dash == spec.length() - 1 ? length - 1 : Math.min(length - 1, Long.parseLong(spec.substring(dash + 1)));
            }
            if (start >= length || end < start) return null;
            return new long[]{start, end, 1};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
