#!/usr/bin/env python3
"""Moves the app's anim and attr resource types to the type ids that the hand-written R.java gives.

aapt1 insists that attr is type 1 (0x7f01), while R.java (made by aapt2) has anim at 0x7f01 and attr at
0x7f03. The build lets aapt1 put attr at 1 and anim at 3 (public.xml with those two type ids swapped), then
this script swaps the two type ids everywhere: in resources.arsc (type chunks, type names, references,
style keys and parents), in every compiled XML file of the package, and in the R.java files aapt wrote.
Usage: swap_type_ids.py RESOURCES_AP_ GEN_DIR
"""
import os
import re
import struct
import sys
import zipfile

A, B = 0x7f01, 0x7f03  # the two package/type prefixes that trade places


def swap_id(v):
    top = v >> 16
    if top == A:
        return (B << 16) | (v & 0xffff)
    if top == B:
        return (A << 16) | (v & 0xffff)
    return v


def patch_u32_id(buf, off):
    v = struct.unpack_from('<I', buf, off)[0]
    struct.pack_into('<I', buf, off, swap_id(v))


def patch_value(buf, off):
    # Res_value: uint16 size, uint8 res0, uint8 dataType, uint32 data
    data_type = buf[off + 3]
    if data_type in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic reference/attribute
        patch_u32_id(buf, off + 4)


def pool_strings(buf, start):
    """Offsets (absolute) and raw byte lengths of each string in a string pool chunk."""
    _, header_size, _ = struct.unpack_from('<HHI', buf, start)
    count, _, flags, strings_start, _ = struct.unpack_from('<IIIII', buf, start + 8)
    utf8 = flags & 0x100
    out = []
    for i in range(count):
        s = start + strings_start + struct.unpack_from('<I', buf, start + header_size + 4 * i)[0]
        if utf8:
            p = s + (2 if buf[s] & 0x80 else 1)  # skip the utf16 length
            length = buf[p]
            if length & 0x80:
                length = (length & 0x7f) << 8 | buf[p + 1]
                p += 1
            p += 1
            text = bytes(buf[p:p + length]).decode('utf-8')
            out.append((s, p + length + 1 - s, text))
        else:
            n = struct.unpack_from('<H', buf, s)[0]
            text = bytes(buf[s + 2:s + 2 + 2 * n]).decode('utf-16-le')
            out.append((s, 2 + 2 * n + 2, text))
    return out


def patch_table(data):
    buf = bytearray(data)
    _, header_size, size = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < size:
        ctype, chdr, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            patch_package(buf, pos, chdr, csize)
        pos += csize
    return bytes(buf)


def patch_package(buf, start, header_size, size):
    pkg_id = struct.unpack_from('<I', buf, start + 8)[0]
    type_strings = struct.unpack_from('<I', buf, start + 268)[0]
    if pkg_id != 0x7f:
        return
    strings = pool_strings(buf, start + type_strings)
    names = [t for _, _, t in strings]
    ia, ib = (A & 0xff) - 1, (B & 0xff) - 1
    if names[ia] != 'attr' or names[ib] != 'anim':
        sys.exit('unexpected type order: %s' % names[:4])
    (sa, la, _), (sb, lb, _) = strings[ia], strings[ib]
    first, second = bytes(buf[sa:sa + la]), bytes(buf[sb:sb + lb])
    buf[sa:sa + la], buf[sb:sb + lb] = second, first  # same length: "attr" and "anim"
    pos = start + header_size
    while pos < start + size:
        ctype, chdr, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):  # type, type spec: swap the type id byte
            tid = buf[pos + 8]
            buf[pos + 8] = swap_id((0x7f << 8 | tid) << 16) >> 16 & 0xff
        if ctype == 0x0201:
            patch_type_chunk(buf, pos, chdr)
        pos += csize


def patch_type_chunk(buf, start, header_size):
    entry_count, entries_start = struct.unpack_from('<II', buf, start + 12)
    for i in range(entry_count):
        off = struct.unpack_from('<I', buf, start + header_size + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = start + entries_start + off
        esize, eflags = struct.unpack_from('<HH', buf, e)
        if eflags & 0x0001:  # complex: map entry with parent and (name, value) pairs
            patch_u32_id(buf, e + 8)
            count = struct.unpack_from('<I', buf, e + 12)[0]
            m = e + esize
            for _ in range(count):
                patch_u32_id(buf, m)
                patch_value(buf, m + 4)
                m += 12
        else:
            patch_value(buf, e + esize)


def patch_xml(data):
    buf = bytearray(data)
    _, header_size, size = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < size:
        ctype, chdr, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map: attribute ids
            for p in range(pos + chdr, pos + csize, 4):
                patch_u32_id(buf, p)
        elif ctype == 0x0102:  # start element
            ext = pos + chdr
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(attr_count):
                patch_value(buf, ext + attr_start + k * attr_size + 12)
        elif ctype == 0x0104:  # CDATA
            patch_value(buf, pos + chdr + 4)
        pos += csize
    return bytes(buf)


def patch_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == 'resources.arsc':
                data = patch_table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = patch_xml(data)
            zout.writestr(info, data)
    os.replace(tmp, path)


def patch_java(gen):
    pattern = re.compile(r'0x7f0([13])([0-9a-fA-F]{4})')
    for root, _, files in os.walk(gen):
        for f in files:
            if f.endswith('.java'):
                p = os.path.join(root, f)
                text = open(p, encoding='utf-8').read()
                new = pattern.sub(lambda m: '0x7f0%s%s' % ('3' if m.group(1) == '1' else '1', m.group(2)), text)
                if new != text:
                    open(p, 'w', encoding='utf-8').write(new)


if __name__ == '__main__':
    patch_apk(sys.argv[1])
    patch_java(sys.argv[2])
