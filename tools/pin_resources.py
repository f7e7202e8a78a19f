#!/usr/bin/env python3
"""Copies res/ and pins every resource it defines to the id that the committed R.java gives it.

Usage: pin_resources.py R.java RES_DIR OUT_DIR
Writes OUT_DIR (a copy of RES_DIR) with values/public.xml and values/ids_pinned.xml added, so that
aapt packages the same ids that the code was compiled against. A resource that R.java lacks fails.
"""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

r_java, res_dir, out_dir = sys.argv[1:4]

ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
    if m and kind:
        ids[(kind, m.group(1))] = m.group(2)

shutil.rmtree(out_dir, ignore_errors=True)
shutil.copytree(res_dir, out_dir)

defined = set()
declared_ids = set()
used_ids = set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "integer": "integer", "bool": "bool", "string-array": "array", "array": "array",
              "integer-array": "array", "attr": "attr", "drawable": "drawable"}
for folder in sorted(os.listdir(out_dir)):
    base = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(out_dir, folder))):
        path = os.path.join(out_dir, folder, name)
        if base == "values":
            for el in ET.parse(path).getroot():
                kind = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                if kind == "id":
                    declared_ids.add(el.get("name"))
                elif kind:
                    defined.add((kind, el.get("name")))
            continue
        defined.add((base, name.split(".")[0]))
        if name.endswith(".xml"):
            used_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))

missing = sorted(n for n in defined if (n[0], n[1].replace(".", "_")) not in ids)
if missing:
    sys.exit("resources that R.java does not list: %s" % missing)

with open(os.path.join(out_dir, "values", "ids_pinned.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for name in sorted(used_ids - declared_ids):
        f.write('    <item type="id" name="%s"/>\n' % name)
    f.write("</resources>\n")

with open(os.path.join(out_dir, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for kind, name in sorted(defined | {("id", n) for n in used_ids | declared_ids}):
        key = (kind, name.replace(".", "_"))
        if key not in ids:
            sys.exit("R.java does not list %s/%s" % key)
        f.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[key]))
    f.write("</resources>\n")
