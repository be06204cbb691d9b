#!/usr/bin/env python3
"""Writes the game's 18 resource files beside this script: menu tables, three small routes,
flat-colour placeholder art and two short MIDI beeps. Run: python3 make_resources.py"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))
def save(name, data): open(os.path.join(OUT, name), 'wb').write(data)
def b(*v): return bytes(x & 0xFF for x in v)                    # signed or unsigned bytes
def w(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)   # big-endian words
def res(body, *head): return w(len(body), *head) + body           # [length][header words][body]

def png(width, height, colour):  # an RGB image; colour(x, y) gives each pixel
    rows = [b'\0' + b''.join(bytes(colour(x, y)) for x in range(width)) for y in range(height)]
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))

# ---- Menus. Numbers are StringTable.texts indices; 255 = none. ----
# 01.dat, menu states 0-9: title, right (back) label, left (select) label, item count,
# first 03.dat row, list centre in percent of the height.
save('01.dat', res(b(24, 255, 51, 5, 0, 55,   255, 255, 51, 2, 5, 50,   23, 39, 51, 1, 7, 50,
                     23, 39, 51, 2, 8, 50,    31, 80, 51, 2, 10, 50,   41, 39, 28, 2, 12, 50,
                     41, 39, 28, 2, 12, 50,   36, 47, 51, 2, 15, 60,   33, 39, 51, 3, 17, 55,
                     41, 39, 28, 3, 12, 50)))
# 02.dat, screens 10-21: title, title height in percent, right label, left label.
save('02.dat', res(b(255, 0, 255, 255,  29, 20, 255, 42,  20, 12, 255, 42,  35, 7, 255, 42,
                     255, 0, 255, 42,   52, 12, 50, 51,   35, 7, 255, 42,   255, 0, 39, 255,
                     255, 0, 39, 255,   255, 0, 255, 42,  255, 0, 39, 255,  255, 0, 39, 255)))
# 03.dat, menu rows: main (play, hi-scores, help, about, exit), next day (continue, main menu),
# new run, saved run (continue, new game), pause (end game, options), options (sound and
# vibrate come from the settings: 0; clear cheats), confirm (yes, no), help (game, how to, options).
save('03.dat', res(b(7, 35, 33, 34, 10,  27, 24,  53,  27, 53,  40, 61,  0, 0, 94,  37, 38,  59, 60, 61)))
# 04.dat, the two six-key cheat sequences (keys 1, 3, 7 and 9, which no menu uses).
save('04.dat', res(b(49, 51, 55, 57, 49, 51,   51, 49, 57, 55, 51, 49)))

# ---- Objects (ids into 05.dat and BGObjectData.bin; 0-2 and 133 have built-in meanings). ----
HOUSE, MAILBOX, WINDOW, BROKEN, OBSTACLE, BUNDLE_SCRIPT = 3, 4, 5, 6, 7, 1
flags = bytearray(256)
flags[MAILBOX] = 10          # kind 10: a paper in it delivers to the house of its group
flags[BROKEN] = 32           # a window broken stays broken on the later days of the run
save('05.dat', res(bytes(flags)))

# ---- Placeholder art. Sprite sheet: one row of flat-colour blocks, each cut whole. ----
BLOCKS = [('player', 12, 16, (50, 90, 220)), ('fallen', 16, 8, (50, 90, 220)), ('paper', 4, 4, (250, 250, 250)),
          ('popup', 8, 8, (250, 220, 40)), ('crash', 12, 12, (250, 120, 20)), ('bundle', 10, 6, (235, 225, 190)),
          ('house', 24, 12, (190, 130, 80)), ('mailbox', 4, 8, (210, 30, 30)), ('window', 6, 6, (150, 200, 250)),
          ('broken', 6, 6, (20, 20, 20)), ('obstacle', 8, 8, (200, 40, 170))]
SHEET, columns = {}, []  # name -> (x, width, height); the block of each pixel column
for name, bw, bh, rgb in BLOCKS: SHEET[name] = (len(columns), bw, bh); columns += [(bh, rgb)] * bw
save('SpriteData.png', png(len(columns), 16, lambda x, y: columns[x][1] if y < columns[x][0] else (0, 0, 0)))
# Map tiles, 2x2 each: lawn, path, sidewalk, road, curb, hedge, and 6 = the border past the map.
TILES = [(60, 150, 60), (200, 180, 130), (170, 170, 170), (80, 80, 80), (230, 230, 230), (30, 100, 30), (40, 40, 40)]
save('LevelGfx.png', png(2 * len(TILES), 2, lambda x, y: TILES[x // 2]))

# ---- SpriteData.bin: 98 six-byte descriptors (frame-table offset, parts a frame, stride),
# frame tables of part offsets, then 8-byte parts (clip dx, dy, w, h; sheet offset x, y). ----
def part(name, dx, dy, cut=None, strip=False):  # strip: drawn into the map, which lands 8 px right and up
    sx, bw, bh = SHEET[name]; cw, ch = cut or (bw, bh)
    if strip: dx, dy = dx - 8, dy + 8
    return b(dx, dy, cw, ch) + w(dx - sx, dy)
player, ui, paper = part('player', -6, -16), part('popup', 0, 0, (6, 6)), part('paper', -2, -4)
DESCS = {0: (0, [player] * 12), 1: (0, [player] * 12), 2: (0, [player] * 12), 3: (0, [part('fallen', -8, -8)] * 12),
         4: (0, [paper]), 5: (0, [part('popup', -4, -8)]), 6: (0, [part('crash', -6, -12)]),
         7: (0, [part('house', 0, -12, strip=True)]), 8: (0, [part('mailbox', -2, -8, strip=True)]),
         9: (0, [part('window', -3, -8, strip=True)]), 10: (0, [part('broken', -3, -8, strip=True)]),
         11: (0, [part('obstacle', -4, -8, strip=True)]), 12: (0, [part('bundle', -5, -6)]),
         44: (0, [part('paper', -2, -4, strip=True)] * 4), 97: (0, [part('paper', -2, -4, strip=True)]),
         # UI marker: menu cursor (0, 1), HUD lives (0) and papers (2), name-entry corners (8-11)
         47: (1, [ui, ui, part('paper', 0, 0)] + [ui] * 5 + [part('popup', 0, 0, (2, 2))] * 4)}
uniq = sorted({p for _, ps in DESCS.values() for p in ps})
table_at, pos = {}, 98 * 6
for d, (_, ps) in sorted(DESCS.items()): table_at[d] = pos; pos += 2 * len(ps)
part_at = {p: pos + 8 * i for i, p in enumerate(uniq)}
body = b''.join(w(table_at[d]) + b(1, DESCS[d][0], 0, 0) if d in DESCS else bytes(6) for d in range(98))
body += b''.join(w(*[part_at[p] for p in DESCS[d][1]]) for d in sorted(DESCS)) + b''.join(uniq)
save('SpriteData.bin', res(body, 0))

# ---- FGObjectData.bin: moving items. A 7-byte type record: frames, speed, descriptor, layer
# (0-4; 129, depth-sorted, is flushed before items are drawn), ticks a frame - 1, frame-list
# offset. Types are byte offsets. ----
FRAMES, SHAPES, TRIGGERS, NO_OVERLAYS = 49, 57, 61, 121
items = (b(6, 48, 4, 2, 3) + w(FRAMES)              # 0: thrown paper, flies 24 ticks
         + bytes(7)                                 # 7: unused
         + (b(8, 16, 5, 3, 2) + w(FRAMES)) * 3      # 14, 21, 28: score pop-ups, float up
         + b(6, 0, 6, 2, 3) + w(FRAMES)             # 35: crash
         + b(4, 0, 12, 0, 99) + w(FRAMES))          # 42: paper bundle, lies 400 ticks
body = (items + bytes(8)                            # frame list: every frame is frame 0
        + b(-16, -12, 32, 24)                       # shape 0: where the rider picks the bundle up
        + b(255) * 60                               # 15 script-link records, none
        + bytes(23))                                # no overlays in any of the 23 house groups
save('FGObjectData.bin', res(body, SHAPES, SHAPES, TRIGGERS, NO_OVERLAYS, NO_OVERLAYS, NO_OVERLAYS))

# ---- EntityData.bin: scripts, after a table of offsets. 239 d = head in direction d,
# 229 s r = player-touch shape s (+128: a paper pickup), 0..103 = put item type n*7, 255 = end. ----
scripts = [b(239, 12, 0, 255),                      # 0: the thrown paper flies to the houses
           b(229, 128, 255, 6, 255)]                # 1: a paper bundle lying on the road
offs, at = [], 2 * len(scripts)
for s in scripts: offs.append(at); at += len(s)
save('EntityData.bin', res(w(*offs) + b''.join(scripts)))

# ---- BGObjectData.bin: offset per object id, then records: flags (0x10 strike box, 0x20
# box aligned to the street, 0x40 paper box), offsets to part list / box / strike / paper
# blocks. Parts: descriptor, dy, dx, variant, 255 ends. ----
records = {HOUSE: b(0, 2, 7, 0, 0, 0, 255),
           MAILBOX: b(0x40, 5, 0, 0, 10, 8, 0, 0, 0, 255, -16, -16, 32, 32, 0x40, 255, 255),  # 0x40: +250
           WINDOW: b(0x40, 5, 0, 0, 10, 9, 0, 0, 0, 255, -16, -12, 32, 32, 0x18, BROKEN, 0, BROKEN),  # score, break
           BROKEN: b(0, 2, 10, 0, 0, 0, 255),
           OBSTACLE: b(0x30, 5, 0, 10, 0, 11, 0, 0, 0, 255, -8, -6, 12, 8, 0x80)}                # crash
body, at = b'', 2 * (max(records) + 1)
for i in range(max(records) + 1):
    body += w(at if i in records else 0); at += len(records.get(i, b''))
save('BGObjectData.bin', res(body + b''.join(records[i] for i in sorted(records))))

# ---- LevelMaps.bin: map rows, 78 tiles from column 18, as runs of 12-bit codes. ----
def stream(runs):  # (tile, count) runs -> codes 0x800|count, tile; two codes in three bytes
    codes = [c for t, n in runs for c in (0x800 | n, t)]
    return b''.join(b(a, (c >> 8 << 4) | (a >> 8), c) for a, c in zip(codes[::2], codes[1::2]))
STREET = stream([(0, 44), (2, 6), (4, 1), (3, 27)])                    # lawn, sidewalk, curb, road
PATH = stream([(0, 32), (1, 12), (2, 6), (4, 1), (3, 27)])              # a path from a house
HEDGE = stream([(5, 44), (2, 6), (4, 1), (3, 27)])                     # a hedge between lots
SLOTS = [[STREET] * 36, [HEDGE] + [STREET] * 12 + [PATH] * 2 + [STREET] * 21]   # 0 plain, 1 a lot
rows = sorted({r for s in SLOTS for r in s})
at = 2 * len(SLOTS) + 72 * len(SLOTS)
row_at = {}
for r in rows: row_at[r] = at; at += len(r)
body = w(*[2 * len(SLOTS) + 72 * i for i in range(len(SLOTS))]) + b''.join(w(*[row_at[r] for r in s]) for s in SLOTS)
save('LevelMaps.bin', res(body + b''.join(rows), 78, 0, 0, 0x800, 0, 0, 0, 1, 1, 1, 0))

# ---- Routes: 23 groups of 36 rows. A house lot is (group, customer?); each gets a house,
# then a mailbox (customers) or a window (the others). Obstacles and bundles: (row, column).
ROUTES = [('ESTrg.bin', [(2, 1), (4, 0), (6, 1), (9, 1), (12, 0), (15, 1)], [(300, 76), (600, 90)], [(470, 86)]),
          ('MRTrg.bin', [(2, 0), (3, 1), (5, 1), (8, 0), (11, 1), (14, 1), (17, 0)], [(250, 78), (420, 92), (650, 75)], [(360, 78)]),
          ('HWTrg.bin', [(2, 1), (4, 0), (5, 1), (7, 1), (10, 0), (12, 1), (15, 1), (18, 0)],
           [(200, 80), (330, 74), (520, 91), (700, 78)], [(380, 86), (610, 78)])]
levels = b''
for name, lots, obstacles, bundles in ROUTES:
    cells = {}  # row -> entries: object id, column + 1 (+128: a day-mask byte follows)
    for g, customer in lots:
        cells[36 * g + 15] = b(HOUSE, 51) + (b(MAILBOX, 66) if customer else b(WINDOW, 59))
    for r, c in obstacles: cells[r] = cells.get(r, b'') + b(OBSTACLE, c + 1)
    for r, c in bundles: cells[r] = cells.get(r, b'') + b(BUNDLE_SCRIPT, c + 1 + 128, 0xFF)  # a script, every day
    at, ptrs, lists = 1656, [0] * 828, b''
    for r in sorted(cells): ptrs[r] = at; lists += cells[r] + b(255); at += len(cells[r]) + 1
    save(name, res(w(*ptrs) + lists, 0))
    kind = {g: (0 if customer else 3) for g, customer in lots}   # 0 customer, 3 not, -1 no house
    levels += b''.join(b(1 if g in kind else 0, kind.get(g, -1)) for g in range(23))
save('06.dat', res(levels))  # per route and group: map slot, house kind

# ---- Sounds: Standard MIDI files, one track, 96 ticks a beat. ----
def midi(*notes):
    ev = b''.join(b(0, 0x90, n, 100, t, 0x80, n, 0) for n, t in notes) + b(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev
save('beep0.ott', midi((72, 12)))                 # a click
save('beep1.ott', midi((79, 12), (84, 24)))       # a rising two-note chime
