#!/usr/bin/env python3
"""Packages one app's resources with Debian's aapt, every resource at the id its committed R.java gives it.

Usage: aapt_package.py <app dir> <R.java of the app, relative to it> <framework-res.apk>

The app's res, the shared library's res (../commutils/src/main/res) and the pull-to-refresh library's res
(target/ptr/res) are packaged into target/resources.ap_. A public.xml is written into target/aapt/res for the
names that R.java lists and the resources define (ids are all declared there), so that it cannot drift.
Robolectric finds the apk, the manifest and the assets through com/android/tools/test_config.properties.
"""
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET

app = os.path.abspath(sys.argv[1])
r_java = os.path.join(app, sys.argv[2])
framework = sys.argv[3]
target = os.path.join(app, 'target')
res_dirs = [os.path.join(app, 'src/main/res'),
            os.path.normpath(os.path.join(app, '../commutils/src/main/res')),
            os.path.join(target, 'ptr/res')]
res_dirs = [d for d in res_dirs if os.path.isdir(d)]
manifest = os.path.join(app, 'src/main/AndroidManifest.xml')
assets = os.path.join(app, 'src/main/assets')


def read_r(path):
    """(type, name) -> id for every int constant of R.java, styleables left out."""
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and kind not in (None, 'styleable') and int(m.group(2), 0) >> 24 == 0x7f:
            ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'plurals': 'plurals', 'drawable': 'drawable', 'fraction': 'fraction', 'attr': 'attr'}


def defined(dirs):
    """(type, R name) -> resource name for everything the res folders define."""
    found = {}
    for top in dirs:
        for sub in sorted(os.listdir(top)):
            kind = sub.split('-')[0]
            folder = os.path.join(top, sub)
            for f in sorted(os.listdir(folder)):
                if f.startswith('.'):
                    continue
                if kind != 'values':
                    name = f.split('.')[0]
                    found[(kind, name)] = name
                    continue
                for el in ET.parse(os.path.join(folder, f)).getroot().iter():
                    name = el.get('name')
                    kind2 = VALUE_TAGS.get(el.tag) or (el.get('type') if el.tag == 'item' else None)
                    if name and kind2 and not name.startswith('android:'):
                        found[(kind2, name.replace('.', '_'))] = name
    return found


r_ids = read_r(r_java)
found = defined(res_dirs)
out_res = os.path.join(target, 'aapt/res')
os.makedirs(os.path.join(out_res, 'values'), exist_ok=True)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (kind, name), rid in sorted(r_ids.items(), key=lambda e: e[1]):
    if kind == 'id':
        lines.append('    <item type="id" name="%s"/>' % name)
        lines.append('    <public type="id" name="%s" id="0x%08x"/>' % (name, rid))
    elif (kind, name) in found:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, found[(kind, name)], rid))
lines.append('</resources>')
with open(os.path.join(out_res, 'values/public.xml'), 'w', encoding='utf-8') as f:
    f.write('\n'.join(lines) + '\n')

apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', framework, '-F', apk]
for d in [out_res] + res_dirs:
    cmd += ['-S', d]
if os.path.isdir(assets):
    cmd += ['-A', assets]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w', encoding='utf-8') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (manifest, apk))
    if os.path.isdir(assets):
        f.write('android_merged_assets=%s\n' % assets)
