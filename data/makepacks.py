#!/usr/bin/env python3
"""Builds the data files the game reads (src/main/resources) from the plain
sources beside this script: maps.txt, cutscenes.txt, help.txt, images.txt.
Standard library only. Usage: python3 data/makepacks.py"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def lines(name):
    """Non-blank lines of a source file, without '#' comment lines."""
    with open(os.path.join(HERE, name), encoding='ascii') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


def sections(name):
    """[(entry name, [lines])] for a file of "[name]" headers."""
    out = []
    for line in lines(name):
        if line.startswith('['):
            out.append((line.strip('[]'), []))
        else:
            out[-1][1].append(line)
    return out


def utf(text):
    """DataOutputStream.writeUTF (same bytes as UTF-8 for ASCII text)."""
    data = text.encode('ascii')
    return struct.pack('>H', len(data)) + data


def png(width, height, rgb):
    """A one-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data)))
    rows = (b'\0' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pack(entries):
    """Header records "name-" off32 len16, then the data in the same order."""
    offset = sum(len(name) + 7 for name, _ in entries)
    head, body = b'', b''
    for name, data in entries:
        assert '-' not in name and len(data) <= 0xFFFF, name
        head += name.encode('ascii') + b'-' + struct.pack('>IH', offset, len(data))
        body += data
        offset += len(data)
    return head + body


def read_entry(packed, name):
    """Renderer.readPackEntry step by step: names end at '-', each followed by
    6 bytes of offset and length; data is read at the absolute offset."""
    pos = 0
    while True:
        end = packed.index(b'-', pos)
        fragment, pos = packed[pos:end], end + 7
        if fragment == name.encode('ascii'):
            offset, length = struct.unpack('>IH', packed[end + 1:pos])
            assert offset >= pos, name  # the reader only skips forward
            return packed[offset:offset + length]


def maps():
    """m<level>: 7 header bytes (byte 1 = kind count), 3 bytes a kind, then the
    map column by column, 16 rows each: ground (kind 1) in row 15, and in row 11
    for the columns of the given range; sky (kind 0) elsewhere."""
    entries, kinds = [], []
    for line in lines('maps.txt'):
        words = line.split()
        if words[0] == 'kinds':
            kinds = [int(v) for k in words[1:] for v in k.split(',')]
            continue
        first, last = (int(v) for v in (words[2] if len(words) > 2 else '1-0').split('-'))
        cells = bytearray()
        for col in range(int(words[1])):
            upper = first <= col <= last
            cells += bytes(1 if row == 15 or (row == 11 and upper) else 0 for row in range(16))
        level = int(words[0][1:])  # GameScreen.startLevel: 1024 bytes on 3, 6, 9, 12, 13
        assert len(cells) == (1024 if level % 3 == 0 and level or level == 13 else 2048), line
        header = bytes([0, len(kinds) // 3, 0, 0, 0, 0, 0])
        entries.append((words[0], header + bytes(kinds) + bytes(cells)))
    return entries


def cutscenes():
    """level+letter.c: int count, then per line int a, int b, UTF text."""
    entries = []
    for name, body in sections('cutscenes.txt'):
        data = struct.pack('>i', len(body))
        for line in body:
            a, b, text = line.split(' ', 2)
            data += struct.pack('>ii', int(a), int(b)) + utf(text)
        entries.append((name, data))
    return entries


def help_pages():
    """page.h: int count, then count + 1 UTF strings."""
    return [(name, struct.pack('>i', len(body) - 1) + b''.join(utf(s) for s in body))
            for name, body in sections('help.txt')]


def main():
    images, files = [], {}
    for line in lines('images.txt'):
        where, name, w, h, colour = line.split()
        data = png(int(w), int(h), bytes.fromhex(colour))
        if where == 'res':
            images.append((name, data))
        else:
            files[name] = data
    packs = {'map.lmp': maps(), 'cutscene.lmp': cutscenes(),
             'help.lmp': help_pages(), 'res.lmp': images}
    for name, entries in packs.items():
        files[name] = pack(entries)
        for entry, data in entries:
            assert read_entry(files[name], entry) == data, (name, entry)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
