#!/usr/bin/env python3
"""Regenerates src/main/res/values/ids.xml (every id the layouts name) and public.xml (every defined
resource pinned to its id in the committed R.java, so that aapt gives exactly those ids)."""
import os, re, glob
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/ixrenex/ixrenex/R.java')).read()
ids = {}
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, val in re.findall(r'int (\w+)=(0x[0-9a-f]+);', body):
        ids[(cls, name)] = val
defined = set()
layout_ids = set()
for d in sorted(os.listdir(res)):
    typ = d.split('-')[0]
    for f in sorted(glob.glob(os.path.join(res, d, '*'))):
        base = os.path.basename(f)
        text = open(f, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        if typ == 'values':
            if base in ('public.xml', 'ids.xml'):
                continue
            for tag, name in re.findall(r'<(string|color|string-array|array|integer-array|style|dimen|bool|integer)\s+name="([^"]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((t, name))
            for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                defined.add((t, name))
        else:
            defined.add((typ, base.split('.')[0]))
        layout_ids.update(re.findall(r'@\+?id/(\w+)', text))
for name in layout_ids:
    defined.add(('id', name))
with open(os.path.join(res, 'values/ids.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(layout_ids):
        o.write('    <item type="id" name="%s"/>\n' % name)
    o.write('</resources>\n')
with open(os.path.join(res, 'values/public.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for key in sorted(defined, key=lambda k: ids.get(k, 'z')):
        if key in ids:
            o.write('    <public type="%s" name="%s" id="%s"/>\n' % (key[0], key[1], ids[key]))
    o.write('</resources>\n')
