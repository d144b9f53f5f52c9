#!/usr/bin/env python3
"""Writes public.xml pinning the ids that R.java gives to every resource src/main/res defines,
plus an id item for every R.id entry. Usage: pin-resources.py R.java res-dir out/public.xml"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res, out = sys.argv[1:4]
values = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
    if m:
        values.setdefault(kind, {})[m.group(1)] = int(m.group(2), 0)

defined = set()
arrays = ("string-array", "integer-array", "array")
for d in os.listdir(res):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(res, d)):
        if kind != "values":
            defined.add((kind, f.split(".")[0]))
            continue
        for e in ET.parse(os.path.join(res, d, f)).getroot().iter():
            name = e.get("name")
            if name is None or e.tag in ("declare-styleable", "public"):
                continue
            if ":" in name:
                continue
            if e.tag == "item":
                defined.add((e.get("type"), name))
            elif e.tag in arrays:
                defined.add(("array", name))
            elif e.tag not in ("flag", "enum"):
                defined.add((e.tag, name))

with open(out, "w", encoding="utf-8") as o:
    o.write("<resources>\n")
    for name in sorted(values.get("id", {})):
        o.write('  <item type="id" name="%s"/>\n' % name)
    for kind in sorted(values):
        for name, v in sorted(values[kind].items()):
            if kind == "id" or (kind, name) in defined:
                o.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, v))
    o.write("</resources>\n")
