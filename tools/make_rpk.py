#!/usr/bin/env python3
"""Builds src/main/resources/r.pk from tools/rpk-strings.txt in the format ResourceCache.parsePack reads:

  UTF name; byte; byte; byte sectionCount; UTF; then sections, each a type byte and:
    0: int length + string table {int count; byte 0; UTF text; count x short length of each string}
    1: int (ignored); short n; n x {UTF id; int length; bytes}   (images, id = decimal image id)
    2: int (ignored); UTF default quick links
Run from the project root: python3 tools/make_rpk.py
"""
import os, struct, sys, zlib

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, "tools", "rpk-strings.txt")
out = os.path.join(root, "src", "main", "resources", "r.pk")


def utf(s):
    b = s.encode("utf-8")  # plain ASCII in practice, equal to Java's modified UTF-8
    if len(b) > 65535:
        sys.exit("string too long for writeUTF")
    return struct.pack(">H", len(b)) + b


def png(w, h):
    """A fully transparent RGBA PNG of w x h."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"".join(b"\x00" + b"\x00\x00\x00\x00" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def ids(spec):
    result = []
    for part in spec.split(","):
        if "-" in part:
            a, b = part.split("-")
            result.extend(range(int(a), int(b) + 1))
        else:
            result.append(int(part))
    return result


last, values, quick, images = 0, {}, "", {}
for line in open(src, encoding="utf-8"):
    line = line.rstrip("\n")
    if not line or line.startswith("#") and "\t" not in line:
        continue
    key, _, rest = line.partition("\t")
    if key == "LAST":
        last = int(rest)
    elif key == "@quicklinks":
        quick = rest
    elif key in ("@images", "@image"):
        spec, _, size = rest.partition("\t")
        w, h = (int(v) for v in size.split("x"))
        for i in ids(spec):
            images[i] = (w, h)
    else:
        values[int(key)] = rest

strings = [values.get(i, "#%d" % i) for i in range(last + 1)]
text = "".join(strings)
table = struct.pack(">i", len(strings)) + b"\x00" + utf(text) + b"".join(struct.pack(">h", len(s)) for s in strings)

raw = struct.pack(">ih", 0, len(images)) + b"".join(
    utf(str(i)) + struct.pack(">i", len(p)) + p for i, p in ((i, png(*images[i])) for i in sorted(images)))

pack = (utf("r") + b"\x00\x00" + struct.pack(">b", 3) + utf("")
        + b"\x00" + struct.pack(">i", len(table)) + table
        + b"\x01" + raw
        + b"\x02" + struct.pack(">i", 0) + utf(quick))
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, "wb").write(pack)
print("%s: %d strings, %d images, %d bytes" % (out, len(strings), len(images), len(pack)))
