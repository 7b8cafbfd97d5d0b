#!/usr/bin/env python3
# Writes the game's resources into src/main/resources in the layouts GameScreen reads:
# /i (tables), /l (strings, from tools/strings.tsv), /s (sounds), /p (palettes), /g0 (images)
# and /b0 (name-entry, stage, upgrade, customer and tile tables, from tools/b0.py).
# Run from the project root: python3 tools/make_resources.py
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(__file__))
import b0

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


# --- /l: one writeUTF record per string id, 0..321 ---
strings = []
with open(os.path.join(os.path.dirname(__file__), 'strings.tsv'), encoding='utf-8') as f:
    for line in f:
        k, text = line.rstrip('\n').split('\t', 1)
        assert int(k) == len(strings)
        strings.append(text.replace('\\n', '\n'))
assert len(strings) == 322
records = []
for text in strings:
    data = text.encode('utf-8')  # plain text without NUL or supplementary characters
    records.append(struct.pack('>H', len(data)) + data)
strings_file = b''.join(records)
group3 = sum(len(r) for r in records[:321])

# --- /s: menu music (MIDI), effects (WAV) and one tone sequence ---


def wav(freq, ms):
    rate = 8000
    n = rate * ms // 1000
    pcm = bytes(128 + (40 if (i * freq * 2 // rate) % 2 else -40) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', n) + pcm
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi(notes):
    track = b''
    for note in notes:
        track += b'\x00' + bytes([0x90, note, 96]) + b'\x60' + bytes([0x80, note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# sound id: (type, slot, bytes); ids 4-6 and 8-10 share the slot of 3 and 7, so they have no bytes
sounds = [
    (1, 0, midi([60, 64, 67, 72, 67, 64])),  # 0 menu music, looped
    (3, 1, wav(880, 150)),  # 1 purchase
    (3, 2, wav(660, 200)),  # 2 target reached
    (3, 3, wav(523, 300)), (3, 3, b''), (3, 3, b''), (3, 3, b''),  # 3-6 result jingles
    (3, 4, wav(392, 300)), (3, 4, b''), (3, 4, b''), (3, 4, b''),  # 7-10 chapter-start jingles
    (11, 5, bytes([0xFE, 1, 0xFD, 30, 72, 8, 76, 8, 79, 16])),  # 11 tutorial done: tone sequence
]
sound_file = b''.join(s[2] for s in sounds)
sound_offsets = []
pos = 0
for s in sounds:
    sound_offsets.append(pos)
    pos += len(s[2])

# --- /g0 and /p: blank grey images (palette 0, colour 1) with variants 1..5 ---
BASES = [(26, 26), (12, 12), (6, 6), (145, 145)]
g0 = b''
for w, h in BASES:
    g0 += struct.pack('>HHB', w, h, 0) + bytes([1]) * (w * h) + bytes([5, 1, 2, 3, 4, 5])
palette_file = bytes([1, 2]) + struct.pack('>H', 0x8410)
SLOT = {size: 6 * i for i, size in enumerate(BASES)}
frames = [SLOT[(26, 26)]] * 407
for f in range(282, 299):
    frames[f] = SLOT[(12, 12)]  # 12-px dialog border
for f in range(307, 313):
    frames[f] = SLOT[(6, 6)]  # bar pieces
for f in (404, 405, 406):
    frames[f] = SLOT[(145, 145)]  # story picture

# --- /i ---
T = [0] * 639
# keys: MIDP key code + 204 (up -1, down -2, left -3, right -4, fire -5, soft keys -6/-7, clear -8,
# NUM2/4/5/6/8)
T[0:32] = [203, 254, 202, 260, 201, 256, 200, 258, 199, 257, 198, 199, 257, 203, 254, 202, 260, 199, 198,
           257, 0, 0, 199, 257, 198, 197, 201, 256, 200, 258, 197, 196]
T[32:37] = [0, 321, 321, 321, 322]  # string groups: 0 = ids 0..320, 3 = id 321
T[37:46] = [0] + [6 * len(BASES)] * 8  # image groups: all frames in group 0
T[46:453] = frames
T[453:455] = [1, 11]  # sound sections: 0 = id 0, 1 = ids 1..11
T[455:457] = [0, 1]
T[457:469] = [s[1] for s in sounds]
menus = {
    0: [0, 45, 8, 0, 1, 3, 2, 4, 6, 5, -1],  # main; item 16 goes in after item 3
    1: [0, 46, 4, 17, 19, 18, 7],  # options
    2: [0, 47, 3, 11, 17, 12],  # in game
    3: [1, 48, 1, 60],  # help
    4: [1, 50, 1, 61],  # about
    5: [2, 53, 0],  # high scores
    6: [1, 54, 1, 62],  # more games text
    10: [0, 55, 5, 20, 21, 22, 23, 24],  # level select
}
pos = 0
for m in (0, 1, 2, 3, 4, 5, 6, 10):
    T[469 + pos:469 + pos + len(menus[m])] = menus[m]
    T[528 + m] = pos
    pos += len(menus[m])
for m in (7, 8, 9):
    T[528 + m] = T[528 + 4]
# items: action (1 submenu, 2/3 command, 4 option flip), argument, state (0 on, 1 grey, 2 hidden), label
items = {
    0: [3, 0, 2, 68], 1: [3, 0, 0, 69], 2: [1, 5, 0, 70], 3: [1, 1, 0, 71], 4: [1, 3, 0, 72],
    5: [2, 1, 0, 73], 6: [1, 4, 0, 74], 7: [2, 1, 0, 75], 8: [0, 0, 2, 76], 9: [2, 1, 0, 77],
    10: [0, 0, 2, 78], 11: [3, 0, 0, 79], 12: [3, 1, 0, 80], 13: [2, 0, 0, 81], 14: [2, 0, 0, 82],
    15: [2, 0, 0, 83], 16: [0, 0, 0, 84], 17: [4, 0, 0, 85], 18: [4, 4, 0, 86], 19: [4, 1, 0, 87],
    20: [3, 0, 0, 159], 21: [3, 0, 1, 160], 22: [3, 0, 1, 161], 23: [3, 0, 1, 162], 24: [3, 0, 1, 163],
}
for i, item in items.items():
    T[539 + 4 * i:543 + 4 * i] = item
O = [0] * 28
O[0:4] = [0, group3, group3, group3]
O[4:16] = sound_offsets
O[16:28] = [len(s[2]) for s in sounds]
C = [s[0] for s in sounds]
table_file = bytes(c & 255 for c in C) + shorts(T) + b''.join(struct.pack('>i', v) for v in O)
assert len(table_file) == 1402

# --- /b0 ---
tables = bytes(b0.CHARTABLE) + bytes(b0.KEYTABLE) + shorts(b0.E) + shorts(b0.G) + shorts(b0.M) + shorts(b0.P)
assert len(tables) == 4154

os.makedirs(OUT, exist_ok=True)
for name, data in (('i', table_file), ('l', strings_file), ('s', sound_file), ('p', palette_file),
                   ('g0', g0), ('b0', tables)):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
