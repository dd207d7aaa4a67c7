#!/usr/bin/env python3
"""Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources,
after maven-dependency-plugin:list has written target/android/aars.txt: every AAR on the
dependency tree, with its scope and its path in the local repository):

 0. each .aar is unzipped (classes.jar, libs/, res/, R.txt, AndroidManifest.xml, assets/) to
    target/aar-unpacked/{main,test}/<artifactId>-<version>/
 1. classes.jar and libs/*.jar of each AAR -> target/classes (test-scope AARs -> target/test-classes),
    so they are on the compile and test class paths (Maven never puts an AAR there).
 2. aapt (Debian's, against Debian's framework-res.apk): app res + every AAR's res -> one
    resources.ap_ (what Robolectric's binary resources mode loads), R.java for the app package,
    and R.txt; from R.txt an R class for every library package (AAR code reads e.g.
    androidx.lifecycle.runtime.R$id at run time, and an AAR's classes.jar has no R class).
 3. target/android/AndroidManifest.xml for Robolectric: the app's manifest plus the <activity>,
    <activity-alias>, <service> and <receiver> entries of every AAR manifest (e.g. ui-test-manifest's
    ComponentActivity, which createComposeRule() launches); <provider>s are left out.
 4. target/test-classes/com/android/tools/test_config.properties, which Robolectric reads
    (android_merged_manifest, android_resource_apk, android_custom_package).
Each step is skipped when its inputs have not changed.
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"


def log(msg):
    print("[android-prepare] " + msg, flush=True)


AAR_KEEP = ("classes.jar", "libs/", "res/", "R.txt", "AndroidManifest.xml", "assets/")


def read_aar_list(path):
    """[(scope, artifactId-version, file)] from `mvn dependency:list -DoutputAbsoluteArtifactFilename`."""
    out = []
    for line in open(path, encoding="utf-8"):
        m = re.match(r"^\s+([^:\s]+):([^:]+):aar:([^:]+):(\w+):(/.+?\.aar)\b", line)
        if m:
            out.append((m.group(4), f"{m.group(2)}-{m.group(3)}", m.group(5)))
    return out


def unpack_aars(aars, dest):
    """Unzip each (name, file) into dest/<name>/, dropping dirs of AARs no longer listed."""
    os.makedirs(dest, exist_ok=True)
    wanted = {name for name, _ in aars}
    for d in os.listdir(dest):
        if d not in wanted:
            shutil.rmtree(os.path.join(dest, d), ignore_errors=True)
    out = []
    for name, aar in sorted(aars):
        d = os.path.join(dest, name)
        stamp = os.path.join(d, ".unpacked")
        sig = f"{aar}|{os.path.getsize(aar)}|{os.stat(aar).st_mtime_ns}"
        if not (os.path.exists(stamp) and open(stamp).read() == sig):
            shutil.rmtree(d, ignore_errors=True)
            os.makedirs(d)
            with zipfile.ZipFile(aar) as z:
                for n in z.namelist():
                    if n.startswith(AAR_KEEP) and not n.endswith("/"):
                        z.extract(n, d)
            open(stamp, "w").write(sig)
        out.append(d)
    return out


def tree_digest(paths):
    h = hashlib.sha1()
    for p in paths:
        if os.path.isfile(p):
            st = os.stat(p)
            h.update(f"{p}|{st.st_size}|{st.st_mtime_ns}\n".encode())
        elif os.path.isdir(p):
            for dp, dns, fns in os.walk(p):
                dns.sort()
                for f in sorted(fns):
                    fp = os.path.join(dp, f)
                    st = os.stat(fp)
                    h.update(f"{fp}|{st.st_size}|{st.st_mtime_ns}\n".encode())
        else:
            h.update(f"{p}|missing\n".encode())
    return h.hexdigest()


def up_to_date(stamp, digest):
    return os.path.exists(stamp) and open(stamp).read() == digest


def write_stamp(stamp, digest):
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, "w").write(digest)


# ------------------------------------------------------------------ 1. classes
def extract_classes(aars, dest, stamp):
    jars = []
    for d in aars:
        if os.path.exists(os.path.join(d, "classes.jar")):
            jars.append(os.path.join(d, "classes.jar"))
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, f) for f in sorted(os.listdir(libs)) if f.endswith(".jar")]
    digest = tree_digest(jars)
    if up_to_date(stamp, digest):
        log(f"AAR classes in {dest}: up to date ({len(jars)} jars)")
        return
    os.makedirs(dest, exist_ok=True)
    listing = stamp + ".files"
    if os.path.exists(listing):             # drop what an earlier lock put there
        for rel in open(listing).read().split("\n"):
            if rel and os.path.exists(os.path.join(dest, rel)):
                os.remove(os.path.join(dest, rel))
    written = []
    services, kmods, n = {}, {}, 0
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            for info in z.infolist():
                name = info.filename
                if info.is_dir() or name == "META-INF/MANIFEST.MF" or name.endswith("module-info.class") \
                        or name.startswith("META-INF/versions/"):
                    continue
                if name.startswith("META-INF/services/"):
                    services.setdefault(name, []).append(z.read(name).decode())
                    continue
                data = z.read(name)
                if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                    # kotlinc finds top-level functions through these: never let two overwrite each other
                    k = kmods.get(name, 0)
                    kmods[name] = k + 1
                    if k:
                        name = name[:-len(".kotlin_module")] + f"__aar{k}.kotlin_module"
                out = os.path.join(dest, name)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(data)
                written.append(name)
                n += 1
    for name, parts in services.items():
        out = os.path.join(dest, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        open(out, "w").write("\n".join(p.strip() for p in parts) + "\n")
        written.append(name)
    open(listing, "w").write("\n".join(written))
    # library classes may just have overwritten classes the app compiles itself (same name):
    # make maven-compiler-plugin recompile everything rather than trust its incremental state
    shutil.rmtree(os.path.join(os.path.dirname(dest), "maven-status"), ignore_errors=True)
    write_stamp(stamp, digest)
    log(f"AAR classes -> {dest}: {n} files from {len(jars)} jars")


# ------------------------------------------------------------------ 2. resources
def manifest_package(path):
    root = ET.parse(path).getroot()
    return root.get("package")


def has_res(d):
    r = os.path.join(d, "res")
    return os.path.isdir(r) and any(fns for _, _, fns in os.walk(r))


_fw = None
def framework_names(aapt, framework, cache_dir):
    """{type: set(names)} of the android package in framework-res.apk."""
    global _fw
    if _fw is not None:
        return _fw
    cache = os.path.join(cache_dir, "framework-names.txt")
    if not os.path.exists(cache):
        out = subprocess.run([aapt, "dump", "resources", framework], stdout=subprocess.PIPE,
                             stderr=subprocess.DEVNULL, text=True).stdout
        names = sorted(set(re.findall(r"resource 0x01[0-9a-f]{6} android:([a-z-]+/[A-Za-z0-9_.]+)", out)))
        os.makedirs(cache_dir, exist_ok=True)
        open(cache, "w").write("\n".join(names) + "\n")
    _fw = {}
    for line in open(cache):
        line = line.strip()
        if line:
            t, n = line.split("/", 1)
            _fw.setdefault(t, set()).add(n)
    return _fw


REF = re.compile(r"^[?@]\+?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)$")


def unknown_fw_ref(value, fw):
    """True for @android:type/name or ?android:attr/name that API 29's framework lacks."""
    m = REF.match((value or "").strip())
    if not m:
        return False
    t = m.group(1) or "attr"
    return m.group(2) not in fw.get(t, set())


ATTR_RE = re.compile(r'\s+android:([A-Za-z_]+)\s*=\s*"([^"]*)"')
ITEM_RE = re.compile(r'<item\s+name="android:([A-Za-z_]+)"[^>]*?(?:/>|>.*?</item>)', re.S)
REFITEM_RE = re.compile(r'<(item|color|dimen|string|integer|bool|drawable|style)\b[^>]*?>\s*([?@]\+?android:[^<\s]+)\s*</\1>', re.S)
STYLEABLE_ATTR_RE = re.compile(r'<attr\s+name="android:([A-Za-z_]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)
ID_TAG_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')


def sanitize_res(src, dst, fw):
    """Copy an AAR's res/ dir, rewritten for Debian's aapt (v1, framework API 29):
    AAPT2-only <id name=".."/> becomes <item type="id" name=".."/>; android:* attributes and
    style items newer than API 29, and values pointing at newer framework resources, are dropped.
    Returns the number of things dropped."""
    dropped = 0
    attrs = fw.get("attr", set())
    for dp, dns, fns in os.walk(src):
        od = os.path.join(dst, os.path.relpath(dp, src))
        os.makedirs(od, exist_ok=True)
        for f in fns:
            sp, op = os.path.join(dp, f), os.path.join(od, f)
            if not f.endswith(".xml"):
                shutil.copyfile(sp, op)
                continue
            text = orig = open(sp, encoding="utf-8").read()
            n = [0]

            def attr_sub(m):
                if m.group(1) not in attrs or unknown_fw_ref(m.group(2), fw):
                    n[0] += 1
                    return ""
                return m.group(0)

            def item_sub(m):
                if m.group(1) not in attrs:
                    n[0] += 1
                    return ""
                return m.group(0)

            def ref_sub(m):
                if unknown_fw_ref(m.group(2), fw):
                    n[0] += 1
                    return ""
                return m.group(0)

            text = ID_TAG_RE.sub(r'<item type="id" name="\1"/>', text)
            text = ITEM_RE.sub(item_sub, text)
            text = STYLEABLE_ATTR_RE.sub(item_sub, text)
            text = REFITEM_RE.sub(ref_sub, text)
            text = ATTR_RE.sub(attr_sub, text)
            # an item whose value is an unknown framework ref
            text = re.sub(r'<item\s+name="[^"]+"[^>]*>\s*([?@]\+?android:[^<\s]+)\s*</item>',
                          lambda m: (n.__setitem__(0, n[0] + 1) or "") if unknown_fw_ref(m.group(1), fw) else m.group(0),
                          text)
            dropped += n[0]
            open(op, "w", encoding="utf-8").write(text)
    return dropped


def parse_rtxt(path):
    """[(type, name, javatype, value)] from an R.txt."""
    out = []
    if not os.path.exists(path):
        return out
    for line in open(path, encoding="utf-8"):
        m = re.match(r"^(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            out.append((m.group(2), m.group(3), m.group(1), m.group(4).strip()))
    return out


def write_r_java(pkg, entries, gen_dir):
    by_type = {}
    for t, name, jt, val in entries:
        by_type.setdefault(t, {})[name] = (jt, val)
    lines = [f"package {pkg};", "", "/** Generated by tools/android_prepare.py from the merged R.txt. */",
             "public final class R {", "  private R() {}"]
    for t in sorted(by_type):
        lines.append(f"  public static final class {t} {{")
        lines.append(f"    private {t}() {{}}")
        for name, (jt, val) in sorted(by_type[t].items()):
            if jt == "int[]":
                lines.append(f"    public static final int[] {name} = {val};")
            else:
                lines.append(f"    public static final int {name} = {val};")
        lines.append("  }")
    lines.append("}")
    d = os.path.join(gen_dir, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def resources(args, aars, manifest):
    t = args.target
    work = os.path.join(t, "android")
    gen = os.path.join(t, "generated-sources", "aapt")
    app_res = os.path.join(args.basedir, "src/main/res")
    assets = os.path.join(args.basedir, "src/main/assets")
    ap = os.path.join(work, "resources.ap_")
    libs = []
    for d in aars:
        mf = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(mf):
            continue
        pkg = manifest_package(mf)
        rtxt = os.path.join(d, "R.txt")
        if pkg and (has_res(d) or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0)):
            libs.append((os.path.basename(d), pkg, d))
    stamp = os.path.join(work, "aapt.stamp")
    digest = tree_digest([manifest, app_res, assets, args.framework, __file__]
                         + [os.path.join(d, "res") for _, _, d in libs]
                         + [os.path.join(d, "R.txt") for _, _, d in libs])
    if up_to_date(stamp, digest) and os.path.exists(ap) and os.path.isdir(gen):
        log(f"aapt: up to date ({len(libs)} libraries with resources)")
        return ap, manifest
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen, exist_ok=True)
    fw = framework_names(args.aapt, args.framework, work)
    libres_root = os.path.join(work, "libres")
    shutil.rmtree(libres_root, ignore_errors=True)
    res_dirs, dropped = [], 0
    for name, pkg, d in libs:
        if has_res(d):
            dst = os.path.join(libres_root, name)
            dropped += sanitize_res(os.path.join(d, "res"), dst, fw)
            res_dirs.append(dst)
    cmd = [args.aapt, "package", "-f", "--no-crunch", "--auto-add-overlay",
           "-M", manifest, "-I", args.framework, "-F", ap, "-J", gen,
           "--output-text-symbols", work]
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout[-6000:])
        sys.exit(f"aapt failed (exit {r.returncode})")
    merged = parse_rtxt(os.path.join(work, "R.txt"))
    index = {(t_, n): (jt, v) for t_, n, jt, v in merged}
    # one R class per library package, holding that library's symbols with the merged ids
    per_pkg, fake = {}, 0x7fff0000
    for name, pkg, d in libs:
        if pkg == args.rpackage:
            continue
        for t_, n, jt, v in parse_rtxt(os.path.join(d, "R.txt")):
            key = (t_, n)
            if key in index:
                jt2, v2 = index[key]
            elif jt == "int[]":
                jt2, v2 = jt, "{ }"
            elif t_ == "styleable":
                jt2, v2 = jt, v          # an index: keep the library's own
            else:
                fake += 1
                jt2, v2 = jt, hex(fake)  # dropped by sanitizing: id that resolves to nothing
            per_pkg.setdefault(pkg, {})[key] = (t_, n, jt2, v2)
    for pkg, ent in per_pkg.items():
        write_r_java(pkg, ent.values(), gen)
    write_stamp(stamp, digest)
    log(f"aapt: {len(res_dirs)} AAR res dirs (+app) -> {ap} ({os.path.getsize(ap)//1024} KiB); "
        f"R for {args.rpackage} + {len(per_pkg)} library packages; {dropped} post-API-29 items dropped")
    return ap, manifest


MERGED_TAGS = ("activity", "activity-alias", "service", "receiver")


def merge_manifest(app_manifest, aars, out, app_package, fw):
    """App manifest + the components that AAR manifests declare (what AGP's merger would add)."""
    a = "{" + ANDROID_NS + "}"
    ET.register_namespace("android", ANDROID_NS)
    tree = ET.parse(app_manifest)
    app = tree.getroot().find("application")
    if app is None:
        app = ET.SubElement(tree.getroot(), "application")
    have = {c.get(a + "name") for c in app}
    added = 0
    for d in aars:
        mf = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(mf):
            continue
        text = open(mf, encoding="utf-8").read().replace("${applicationId}", app_package)
        root = ET.fromstring(text)
        lib_app = root.find("application")
        if lib_app is None:
            continue
        for c in lib_app:
            if c.tag not in MERGED_TAGS:
                continue
            name = c.get(a + "name")
            if name and name.startswith("."):
                name = root.get("package") + name
                c.set(a + "name", name)
            if not name or name in have:
                continue
            for el in c.iter():
                for k in list(el.attrib):
                    # tools:* merge instructions mean nothing here; aapt (API 29) rejects newer android:*
                    if k.startswith("{http://schemas.android.com/tools}") or (
                            k.startswith(a) and k[len(a):] not in fw.get("attr", set())):
                        del el.attrib[k]
            app.append(c)
            have.add(name)
            added += 1
    os.makedirs(os.path.dirname(out), exist_ok=True)
    tmp = out + ".tmp"
    tree.write(tmp, encoding="utf-8", xml_declaration=True)
    if os.path.exists(out) and open(out, "rb").read() == open(tmp, "rb").read():
        os.remove(tmp)
    else:
        os.replace(tmp, out)
    return added


def mirror_sources(src, excluded, dest):
    """dest gets a link to every file under src that the excluded list does not name (one path
    relative to src a line, # comments): the sources that are compiled."""
    skip = set()
    if excluded and os.path.exists(excluded):
        for line in open(excluded, encoding="utf-8"):
            line = line.split("#", 1)[0].strip()
            if line:
                skip.add(line)
    shutil.rmtree(dest, ignore_errors=True)
    n = 0
    for dp, dns, fns in os.walk(src):
        for f in fns:
            rel = os.path.relpath(os.path.join(dp, f), src)
            if rel in skip:
                continue
            out = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(dp, f)), out)
            n += 1
    log(f"sources: {n} files -> {dest} ({len(skip)} listed as not compiled yet)")


def drop_stale_classes(classes, stamp):
    """Remove what an earlier compile left in target/classes (files no AAR put there), so that a
    source taken out of the build can't be satisfied by its old class file."""
    listing = stamp + ".files"
    if not os.path.exists(listing):
        return
    keep = set(open(listing).read().split("\n")) | {os.path.basename(stamp), os.path.basename(listing)}
    n = 0
    for dp, dns, fns in os.walk(classes):
        for f in fns:
            rel = os.path.relpath(os.path.join(dp, f), classes)
            if rel not in keep:
                os.remove(os.path.join(dp, f))
                n += 1
    if n:
        log(f"removed {n} class files of an earlier compile")


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--basedir", required=True)
    p.add_argument("--target", required=True)
    p.add_argument("--rpackage", required=True)
    p.add_argument("--framework", default="/usr/share/android-framework-res/framework-res.apk")
    p.add_argument("--aapt", default=shutil.which("aapt") or "/usr/bin/aapt")
    p.add_argument("--sources")
    p.add_argument("--excluded")
    args = p.parse_args()
    if args.sources:
        mirror_sources(args.sources, args.excluded, os.path.join(args.target, "build-src"))
    for tool, pkg in ((args.aapt, "aapt"), (args.framework, "android-framework-res")):
        if not os.path.exists(tool):
            sys.exit(f"{tool} is missing: apt-get install -y {pkg}")
    t = args.target
    listed = read_aar_list(os.path.join(t, "android", "aars.txt"))
    main_aars = unpack_aars([(n, f) for s, n, f in listed if s in ("compile", "runtime")],
                            os.path.join(t, "aar-unpacked", "main"))
    test_aars = unpack_aars([(n, f) for s, n, f in listed if s == "test"],
                            os.path.join(t, "aar-unpacked", "test"))
    log(f"{len(main_aars)} main AARs, {len(test_aars)} test AARs")
    # the stamps live inside the output dirs, so deleting target/classes re-extracts
    extract_classes(main_aars, os.path.join(t, "classes"), os.path.join(t, "classes", ".aar-classes.stamp"))
    drop_stale_classes(os.path.join(t, "classes"), os.path.join(t, "classes", ".aar-classes.stamp"))
    extract_classes(test_aars, os.path.join(t, "test-classes"), os.path.join(t, "test-classes", ".aar-classes.stamp"))
    # Robolectric (binary resources) reads the manifest compiled into resources.ap_, so the
    # merged manifest is what aapt packages
    merged = os.path.join(t, "android", "AndroidManifest.xml")
    n = merge_manifest(os.path.join(args.basedir, "src/main/AndroidManifest.xml"), main_aars + test_aars,
                       merged, args.rpackage, framework_names(args.aapt, args.framework, os.path.join(t, "android")))
    log(f"merged manifest: {merged} (+{n} components from AAR manifests)")
    ap, manifest = resources(args, main_aars + test_aars, merged)
    cfg_dir = os.path.join(t, "test-classes", "com", "android", "tools")
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n"
                f"android_resource_apk={os.path.abspath(ap)}\n"
                f"android_custom_package={args.rpackage}\n")


if __name__ == "__main__":
    main()
