#!/usr/bin/env python3
"""The Android resource step of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars, rewrites the aapt2-only syntax
that Debian's aapt 1 rejects, puts each AAR's classes into target/classes, merges the library
manifests into a build copy of the app manifest, and runs aapt to make R and the resource package
that Robolectric loads (see BUILD.md in the shared folder for why each step is there).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
NAME = '{%s}name' % ANDROID
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

target = os.path.abspath(sys.argv[1])
project = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
unpacked = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')


def unpack(aar):
    dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
    stamp = dest + '.done'
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for path in glob.glob(os.path.join(dest, 'res', '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', fixed)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)
    open(stamp, 'w').close()
    return dest


def jars(dest):
    return [j for j in [os.path.join(dest, 'classes.jar')] + sorted(glob.glob(os.path.join(dest, 'libs', '*.jar')))
            if os.path.exists(j)]


def copy_classes(dirs):
    owner = {}
    for dest in dirs:
        for jar in jars(dest):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class') and not entry.startswith('META-INF/'):
                        if entry in owner and owner[entry] != dest:
                            sys.exit('duplicate class %s in %s and %s' % (entry, owner[entry], dest))
                        owner[entry] = dest
    os.makedirs(classes, exist_ok=True)
    for dest in dirs:
        for jar in jars(dest):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class') and not entry.startswith('META-INF/'):
                        z.extract(entry, classes)


def qualify(element, package, app_package):
    for key, value in list(element.attrib.items()):
        if key.startswith('{%s}' % TOOLS):
            del element.attrib[key]
            continue
        value = value.replace('${applicationId}', app_package)
        if key == NAME and value.startswith('.'):
            value = package + value
        element.attrib[key] = value
    for child in element:
        qualify(child, package, app_package)


def merge(into, source):
    for key, value in source.attrib.items():
        into.attrib.setdefault(key, value)
    for child in source:
        name = child.get(NAME)
        same = [c for c in into if c.tag == child.tag and name is not None and c.get(NAME) == name]
        if same:
            merge(same[0], child)
        else:
            into.append(child)


def merge_manifests(dirs):
    ET.register_namespace('android', ANDROID)
    ET.register_namespace('tools', TOOLS)
    app = ET.parse(os.path.join(project, 'src', 'main', 'AndroidManifest.xml'))
    root = app.getroot()
    app_package = root.get('package')
    qualify(root, app_package, app_package)
    application = root.find('application')
    for dest in dirs:
        path = os.path.join(dest, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        lib = ET.parse(path).getroot()
        qualify(lib, lib.get('package'), app_package)
        for perm in lib.findall('uses-permission'):
            if not [p for p in root.findall('uses-permission') if p.get(NAME) == perm.get(NAME)]:
                root.insert(0, perm)
        lib_application = lib.find('application')
        if lib_application is not None:
            for child in lib_application:
                wrapper = ET.Element('application')
                wrapper.append(child)
                merge(application, wrapper)
    out = os.path.join(target, 'merged', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    app.write(out, encoding='utf-8', xml_declaration=True)
    return out


def main():
    dirs = [unpack(aar) for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar')))]
    copy_classes(dirs)
    manifest = merge_manifests(dirs)
    assets = os.path.join(target, 'merged', 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for dest in dirs:
        if os.path.isdir(os.path.join(dest, 'assets')):
            shutil.copytree(os.path.join(dest, 'assets'), assets, dirs_exist_ok=True)
    res_dirs = [d for d in dirs if glob.glob(os.path.join(d, 'res', '*', '*'))]
    packages = []
    for d in res_dirs:
        package = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package')
        if package not in packages:
            packages.append(package)
    gen = os.path.join(target, 'generated-sources', 'aapt')
    os.makedirs(gen, exist_ok=True)
    os.makedirs(os.path.join(target, 'aapt'), exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest, '-S', os.path.join(project, 'src', 'main', 'res')]
    for d in res_dirs:
        command += ['-S', os.path.join(d, 'res')]
    command += ['-A', assets, '-I', FRAMEWORK, '--extra-packages', ':'.join(packages),
                '-J', gen, '-F', os.path.join(target, 'aapt', 'resources.ap_')]
    subprocess.run(command, check=True)


main()
