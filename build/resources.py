#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
classes into target/classes, pins R.java's ids onto the app's resources with <public> lines,
links everything with Debian's aapt into target/resources.ap_ (R classes for every library
package go to target/generated-sources/r) and points Robolectric at the result."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
RES = os.path.join(BASE, "src", "main", "res")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TYPES = ("string", "color", "dimen", "style")


def unpack_aars():
    """Unzips each AAR, copies its classes into target/classes; returns (res folders, packages)."""
    classes = os.path.join(TARGET, "classes")
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as archive:
                archive.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as archive:
                        for name in archive.namelist():
                            if not name.startswith("META-INF/"):
                                archive.extract(name, classes)
            for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
                with open(values, encoding="utf-8") as handle:
                    text = handle.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(values, "w", encoding="utf-8") as handle:
                        handle.write(fixed)
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as handle:
            packages.append(re.search(r'package="([^"]+)"', handle.read()).group(1))
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
    return res_dirs, packages


def defined_resources(res):
    """The (type, R field name) pairs that the app's res folder defines."""
    found = set()
    for path in glob.glob(os.path.join(res, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.basename(path).split(".")[0]
        with open(path, "rb") as handle:
            data = handle.read()
        if folder == "values":
            text = data.decode("utf-8")
            for kind, value in re.findall(r'<(string|color|dimen|style|drawable)\s+name="([^"]+)"', text):
                found.add((kind, value.replace(".", "_")))
            for kind, value in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                found.add((kind, value))
        else:
            found.add((folder, name))
        if path.endswith(".xml"):
            for value in re.findall(r'@\+id/(\w+)', data.decode("utf-8")):
                found.add(("id", value))
    return found


def write_public(res):
    """Copies the app's res and adds public.xml with R.java's id for every resource that exists."""
    with open(os.path.join(BASE, "src", "main", "java", "top", "caravan", "R.java"), encoding="utf-8") as handle:
        source = handle.read()
    defined = defined_resources(RES)
    lines = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", source, re.S):
        for name, value in re.findall(r'int (\w+) = (0x[0-9a-f]+);', body):
            if (kind, name) in defined:
                resource = name.replace("_", ".") if kind == "style" else name
                lines.append(f'    <public type="{kind}" name="{resource}" id="{value}"/>')
                if kind == "id":
                    # aapt checks public ids before the layouts' @+id ones are made.
                    lines.append(f'    <item type="id" name="{name}"/>')
    if os.path.isdir(res):
        shutil.rmtree(res)
    shutil.copytree(RES, res)
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as handle:
        handle.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def up_to_date(output):
    """Whether the linked resources are newer than every input, so the link can be skipped."""
    if not os.path.isfile(output):
        return False
    inputs = [MANIFEST, os.path.abspath(__file__), os.path.join(BASE, "src", "main", "java", "top", "caravan", "R.java")]
    inputs += glob.glob(os.path.join(RES, "*")) + glob.glob(os.path.join(RES, "*", "*"))
    return all(os.path.getmtime(path) < os.path.getmtime(output) for path in inputs)


def write_test_config():
    """Points Robolectric at the linked resources and the manifest."""
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as handle:
        handle.write(f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                     f"android_merged_manifest={MANIFEST}\n"
                     "android_custom_package=top.caravan\n")


def main():
    os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
    res_dirs, packages = unpack_aars()
    write_test_config()
    if up_to_date(os.path.join(TARGET, "resources.ap_")):
        return
    res = os.path.join(TARGET, "res")
    write_public(res)
    generated = os.path.join(TARGET, "generated-sources", "r")
    if os.path.isdir(generated):
        shutil.rmtree(generated)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", res]
    for folder in res_dirs:
        command += ["-S", folder]
    command += ["-I", FRAMEWORK, "-J", generated, "-F", os.path.join(TARGET, "resources.ap_"),
                "--extra-packages", ":".join(packages)]
    if subprocess.run(command).returncode != 0:
        sys.exit(1)
    os.remove(os.path.join(generated, "top", "caravan", "R.java"))


if __name__ == "__main__":
    main()
