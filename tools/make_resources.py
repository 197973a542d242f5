#!/usr/bin/env python3
"""Writes the game's placeholder resources src/main/resources/0..8.

Every file is a container (int32 entry count, u8 section count, int32 section offsets,
int32 offsets of entries 1..N-1; each entry is one prefix byte and its payload; all little-endian).
  0  trig table, missions of city 0 and 1, character map, font
  1  per city: level header and map
  2  text block sets 0..7
  3  PNG images 0..25
  4  sky backdrop sprite
  5  player car sprites
  6  sprites 0..8: wheel, shadow, roadside objects and signs, spare, HUD icons, turn arrows,
     effects, traffic car, spare
  7  MIDI tunes 0..7
  8  car records
Art is flat-colour placeholder, texts are "<block>.<index>". Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- city layout
COLS, ROWS = 4, 3      # junction grid; junction id = row * COLS + col, row 0 at the top (north)
STEP, MARGIN = 14, 2   # map pixels between junctions, border around the map
SEGS = 12              # segments per road (1024 units each)
JUNCTION_LEN = 2       # junction length in segments
HALF_WIDTH = 350       # ceilY: half road width
# per city: playerColorIndex (sky sequence/palette), sky top, sky bottom, ground even/odd,
# garages (road, segment) and the hover cell (felony clearing)
CITIES = [
    dict(sky=0, top=(90, 140, 220), bottom=(200, 220, 240), ground=((70, 150, 60), (60, 135, 50)),
         garages=[(5, 6), (12, 4)], hover=(8, 6)),
    dict(sky=1, top=(60, 40, 110), bottom=(230, 140, 90), ground=((110, 110, 90), (95, 95, 80)),
         garages=[(4, 5)], hover=(14, 6)),
]
GROUP1_ROADS = (2, 5, 8)   # roads in road group 1 (for a "destroy the group" objective)

# level header tables
BUILDINGS = [((150, 150, 160), 600, 1500), ((170, 90, 60), 800, 2200), ((90, 110, 160), 500, 1100)]
GROUPS = [0, 1, 2]         # roadside object groups: sprite 2 sequence of each
BLASTED = (2,)             # groups whose objects an armed player can blow up (the crates)
DROPS = [(0, 450), (1, 700), (2, 500)]   # (group, lateral) for 0x1000 tile codes
TARGET_SHAPE, CHECK_SHAPE, GARAGE_SHAPE, HOVER_SHAPE, LAMP, TREE, EMPTY = range(7)
SHAPES = [  # kind 0: colour; kind 1 box: (x, y, z, width, height, depth)
    [(0, (40, 220, 40)), (1, (-440, 0, 512, 60, 800, 60)), (1, (380, 0, 512, 60, 800, 60)),
     (1, (-440, 700, 512, 880, 100, 60))],                       # target gate
    [(0, (240, 220, 40)), (1, (-440, 0, 512, 60, 800, 60)), (1, (380, 0, 512, 60, 800, 60)),
     (1, (-440, 700, 512, 880, 100, 60))],                       # checkpoint gate
    [(0, (230, 180, 40)), (1, (420, 0, 300, 500, 600, 400))],    # garage
    [(0, (40, 80, 230)), (1, (-900, 0, 300, 500, 400, 400))],    # hover cell
    [(0, (60, 60, 60)), (1, (420, 0, 500, 30, 900, 30)), (0, (250, 250, 200)),
     (1, (380, 900, 500, 100, 40, 30))],                         # lamp post
    [(0, (110, 70, 30)), (1, (500, 0, 500, 50, 300, 50)), (0, (30, 120, 30)),
     (1, (400, 300, 500, 250, 400, 250))],                       # tree
    [(0, (0, 0, 0))],                                            # nothing
]
# side styles: (colour mask, colour even, colour odd, shape sides, shape even, shape odd)
STYLES = [((3, (200, 190, 160), (185, 175, 150)), 0xFF, (EMPTY, EMPTY)),   # pavement
          ((3, (190, 180, 170), (175, 165, 155)), 3, (LAMP, EMPTY)),       # lamps
          ((3, (60, 140, 50), (50, 125, 45)), 3, (TREE, EMPTY))]           # park
TILE_PATTERN = [0x2000, 0, 0x1000, 0x2801, 0, 0x2002, 0, 0x1801, 0x2001, 0, 0x1002, 0x2800]

# ---------------------------------------------------------------- missions
# Roads: 0..8 run west->east (row by row), 9..16 run south->north (9..12 between rows 0 and 1).
# Directions: 0 W, 1 N, 2 E, 3 S. Text ids index block 4 (city 0) / 5 (city 1).
# Mission keys: title, start (road, segment, direction), objectives, cost, pre/post (dialog or none).
# Objective keys: mode, brief (text ids), hint (reminder text), car (/8 record, below 3), time (s),
# target (road, seg), checks [(road, seg)], group (road group), value, actors (ACTORS indexes),
# weapon (arms the player: a row of the code's actionTable).
# Modes: 0 reach target, 1 tail a car, 2 chase/destroy cars, 3 escape, 4 destroy a road group's
# objects, 5 checkpoints, 6 carry a load that suffers with the car, 7 reach and stop, 8 get away.
MISSIONS = [
    [dict(title=0, start=(0, 2, 2), objectives=[0, 1], pre=0, post=1),
     dict(title=1, start=(3, 2, 2), objectives=[2, 3])],
    [dict(title=0, start=(0, 2, 2), objectives=[0], pre=0),
     dict(title=4, start=(3, 2, 2), objectives=[1, 2]),
     dict(title=5, start=(0, 2, 2), objectives=[3, 4, 5])],
]
OBJECTIVES = [
    [dict(mode=0, brief=[2, 3], hint=4, car=0, time=120, target=(7, 6)),
     dict(mode=5, brief=[5], hint=6, car=0, time=150, checks=[(4, 3), (11, 8)], target=(16, 6)),
     dict(mode=2, brief=[7], hint=8, car=1, time=180, actors=[0, 1], weapon=0),
     dict(mode=1, brief=[9], hint=10, car=2, time=120, value=100, actors=[2])],
    [dict(mode=0, brief=[1], hint=2, car=0, time=90, target=(10, 5)),
     dict(mode=3, brief=[6], hint=7, car=0, time=120, target=(7, 6), value=8, actors=[0]),
     dict(mode=4, brief=[8], hint=9, car=0, time=150, target=(2, 6), group=1, value=3),
     dict(mode=6, brief=[10], hint=11, car=0, time=120, target=(13, 6), value=100),
     dict(mode=7, brief=[12], hint=13, car=0, time=90, target=(11, 6)),
     dict(mode=8, brief=[14], hint=15, car=0, time=60, target=(0, 2), value=50)],
]
# actors: dir, road, segment, route forward / reverse (sides at junctions, 5 = stop), health, km/h
ACTORS = [
    [dict(dir=2, road=4, seg=6, route=[2, 1, 5], back=[0, 3, 5], health=200, speed=90),
     dict(dir=1, road=14, seg=4, route=[1, 2, 5], back=[0, 1, 5], health=200, speed=90),
     dict(dir=2, road=1, seg=8, route=[3, 2, 5], back=[3, 2, 5], health=200, speed=70)],
    [dict(dir=2, road=3, seg=2, route=[2, 3, 5], back=[0, 1, 5], health=200, speed=110)],
]
SPEAKERS = (98, 99)        # speaker names are read from block 3
DIALOGS = [  # pages: (speaker side 0 top / 1 bottom, text id)
    [[(0, 11), (1, 12)], [(0, 13)]],
    [[(0, 3)]],
]

# ---------------------------------------------------------------- cars (/8)
CARS = [  # model (palette in /5), mass, grip, gear top speeds km/h, speed table km/h
    dict(model=0, mass=1200, grip=256, gears=[30, 60, 100, 140, 180], speeds=[40, 80, 120, 150, 180]),
    dict(model=1, mass=1300, grip=240, gears=[30, 60, 100, 140, 170], speeds=[40, 75, 110, 140, 170]),
    dict(model=0, mass=1100, grip=270, gears=[30, 60, 110, 150, 190], speeds=[45, 85, 125, 160, 190]),
    dict(model=1, mass=1500, grip=256, gears=[30, 60, 100, 140, 180], speeds=[40, 80, 120, 150, 180]),
]

# ---------------------------------------------------------------- texts (/2)
TEXT_COUNTS = {0: 7 + 8 * 9, 1: 12, 2: 13, 3: 100, 6: 8 * 15, 7: 25}   # 4, 5 from the missions

# ---------------------------------------------------------------- writers
def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def rgb(c): return u8(*c)


def container(entries):
    data, offsets = b'', []
    for e in entries:
        offsets.append(len(data))
        data += b'\0' + e
    head = struct.pack('<iBi', len(entries), 1, len(data))
    return head + b''.join(struct.pack('<i', o) for o in offsets[1:]) + data


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(container(entries))

# ---------------------------------------------------------------- /0: trig, missions, font
def trig_table():
    # cosine, 2048 steps per turn, 1.0 = 4096 (the code reads it as "sinTable")
    return b''.join(struct.pack('<h', round(4096 * math.cos(2 * math.pi * i / 2048))) for i in range(2048))


def missions(city):
    out = u8(len(MISSIONS[city]))
    for m in MISSIONS[city]:
        out += u8(m['title'], *m['start']) + u8(0, 0, len(m['objectives']), *m['objectives'])
        out += u8(m.get('cost', 0), m.get('pre', 0xFF), m.get('post', 0xFF))
    out += u8(len(OBJECTIVES[city]))
    for o in OBJECTIVES[city]:
        checks = o.get('checks', [])
        target = o.get('target', (0xFF, 0xFF))
        actors = o.get('actors', [])
        out += u8(len(o['brief']), *o['brief']) + u8(o['hint'], 0, o['car']) + u16(o['time'])
        out += u8(o['mode']) + u16(o.get('group', 0), o.get('value', 0))
        out += u8(len(checks), *[c[0] for c in checks]) + u8(len(checks), *[c[1] for c in checks])
        out += u8(0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, o.get('weapon', 0xFF))   # -, next start dir, felony, health,
        # level, hold, weapon
        out += u8(target[0], target[1], 0) + u16(0) + u8(len(actors), *actors)
    out += u8(len(ACTORS[city]))
    for a in ACTORS[city]:
        out += u8(a['dir'], a['road'], a['seg'], 0, 0, len(a['route']), *a['route'])
        out += u8(len(a['back']), *a['back']) + u8(a['health']) + u16(a['speed']) + u8(0, 0, 1, 0)
    out += u8(len(DIALOGS[city]))
    for pages in DIALOGS[city]:
        n = len(pages)
        out += u8(n, *[p[0] for p in pages]) + u8(n, *[SPEAKERS[0]] * n) + u8(n, *[SPEAKERS[1]] * n)
        out += u8(n, *[p[1] for p in pages])
    return out


GLYPHS = {  # 3x5 bitmaps, rows top to bottom
    ' ': '000000000000000', '0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
    '3': '111001111001111', '4': '101101111001001', '5': '111100111001111', '6': '111100111101111',
    '7': '111001001001001', '8': '111101111101111', '9': '111101111001111', 'A': '010101111101101',
    'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111',
    'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101', 'I': '111010010010111',
    'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111', 'M': '101111111101101',
    'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100', 'Q': '010101101110011',
    'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010', 'U': '101101101101111',
    'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101', 'Y': '101101010010010',
    'Z': '111001010100111', '.': '000000000000010', ',': '000000000010100', ':': '000010000010000',
    '-': '000000111000000', '+': '000010111010000', '$': '011110010011110', '/': '001001010100100',
    '!': '010010010000010', '?': '110001010000010', '(': '001010010010001', ')': '100010010010100',
    "'": '010010000000000', '%': '101001010100101',
}
FONT_COLOURS = [0xFFFF, 0xFFE2, 0xFAAA, 0xFF42]   # palettes 0..3: white, yellow, grey, red (ARGB4444)


def rectangles(bits, w=3, h=5):
    rects = []   # horizontal runs, merged downwards when the run above has the same x and width
    for y in range(h):
        x = 0
        while x < w:
            if bits[y * w + x] == '1':
                x0 = x
                while x < w and bits[y * w + x] == '1':
                    x += 1
                for r in rects:
                    if r[0] == x0 and r[2] == x - x0 and r[1] + r[3] == y:
                        r[3] += 1
                        break
                else:
                    rects.append([x0, y, x - x0, 1])
            x += 1
    return rects


def font():
    out = u8(len(FONT_COLOURS) << 4 | 1)
    out += b''.join(u8(c >> 8, c) for c in FONT_COLOURS) + u8(len(GLYPHS), 6)
    for bits in GLYPHS.values():
        rects = rectangles(bits)
        out += u8(3 << 4, len(rects) << 4) + b''.join(u8(x << 4 | y, w << 4 | h) for x, y, w, h in rects)
    return out


def char_map():
    index = {c: i for i, c in enumerate(GLYPHS)}
    return bytes(index.get(chr(b).upper(), 0) for b in range(256))

# ---------------------------------------------------------------- /1: level header and map
def junction(c, r): return r * COLS + c


def roads():
    """(junction B at the west/south end, junction A at the east/north end, vertical)"""
    out = [(junction(c, r), junction(c + 1, r), False) for r in range(ROWS) for c in range(COLS - 1)]
    return out + [(junction(c, r + 1), junction(c, r), True) for r in range(ROWS - 1) for c in range(COLS)]


def level_header(city):
    cfg = CITIES[city]
    rs = roads()
    head = u8(cfg['sky'], 0, 42, 0, 128, 0) + rgb(cfg['top']) + rgb(cfg['bottom']) + bytes(19)
    head += u16(TARGET_SHAPE, CHECK_SHAPE, 0, GARAGE_SHAPE, HOVER_SHAPE)
    head += rgb(cfg['ground'][0]) + rgb(cfg['ground'][1]) + bytes(3) + u16(HALF_WIDTH) + bytes(10)
    head += u8(2 << 4 | 3) + bytes(6) + u8(0xFF) + bytes(27) + u16(200) + u8(255) + bytes(3)
    assert len(head) == 103
    out = head + u16(len(BUILDINGS)) + b''.join(rgb(c) + u16(w, h) for c, w, h in BUILDINGS)
    out += u16(len(GROUPS)) + b''.join(u8(0, s, g not in BLASTED) + u16(0) + (u8(0, 0) if g in BLASTED else u8(0xFF, 0xFF))
                                       + u16(0, 0) for g, s in enumerate(GROUPS))
    out += u16(len(SHAPES))
    for parts in SHAPES:
        out += u8(len(parts))
        for kind, v in parts:
            out += u8(kind) + (rgb(v) if kind == 0 else u16(v[0], v[1], v[2], v[3], v[4], v[5], 0))
    out += u16(len(STYLES))
    for i, ((mask, c0, c1), sides, (s0, s1)) in enumerate(STYLES):
        out += u16(i) + u8(mask) + rgb(c0) + rgb(c1) + u8(sides, s0, s0, s1, s0, 0, 0)
    out += u16(len(DROPS)) + b''.join(u8(g) + u16(x) for g, x in DROPS)
    out += u16(len(rs)) + u8(*[SEGS] * len(rs))
    special = {cell: 0x3000 | GARAGE_SHAPE for cell in cfg['garages']}
    special[cfg['hover']] = 0x3000 | HOVER_SHAPE
    for i, (b, a, vertical) in enumerate(rs):
        out += u16(1 if i in GROUP1_ROADS else 0, a) + u8(1) + u16(b) + u8(1)
        out += u16(*[0] * SEGS)   # straight and flat, no edge clip
        out += u16(*[special.get((i, s), TILE_PATTERN[(s + i + city) % len(TILE_PATTERN)]) for s in range(SEGS)])
        out += u8(*[0x40 | (i + city) % len(STYLES)] * SEGS)
    out += u16(COLS * ROWS)
    for j in range(COLS * ROWS):
        sides = [0xFF] * 4
        for i, (b, a, vertical) in enumerate(rs):
            if b == j:
                sides[1 if vertical else 2] = i
            if a == j:
                sides[3 if vertical else 0] = i
        out += u16(JUNCTION_LEN) + u8(*sides) + bytes(2 * JUNCTION_LEN)
    return out


def level_map():
    w = h = 2 * MARGIN + 1
    w += (COLS - 1) * STEP
    h += (ROWS - 1) * STEP
    pos = lambda j: (MARGIN + j % COLS * STEP, MARGIN + j // COLS * STEP)
    hruns, vruns = [], []
    for b, a, vertical in roads():
        x, y = pos(b)
        if vertical:
            vruns.append((x, y - STEP + 1, STEP - 1))
        else:
            hruns.append((x + 1, y, STEP - 1))
    dots = [pos(j) + (1,) for j in range(COLS * ROWS)]
    runs = lambda rs: b''.join(u8(*r) for r in rs)
    out = u8(w, h, 2)
    out += u8(0xFF, 0x00, len(hruns), len(vruns)) + runs(hruns) + runs(vruns)   # roads: red
    out += u8(0xF0, 0x0F, len(dots), 0) + runs(dots)                            # junctions: blue
    return out

# ---------------------------------------------------------------- sprites (Animation format)
def frame(w, h, rects):
    """w x h palette-indexed pixels (0 = transparent) filled with (x, y, w, h, colour) rectangles"""
    px = bytearray(w * h)
    for x0, y0, rw, rh, c in rects:
        for y in range(max(y0, 0), min(y0 + rh, h)):
            for x in range(max(x0, 0), min(x0 + rw, w)):
                px[y * w + x] = c
    return (w, h, bytes(px))


def sprite(frames, seqs, palettes, anims=()):
    """seqs: lists of (frame, x, y, flags); anims: lists of (seq, x, y, flags)"""
    out = u8(0) + u16(len(frames)) + b''.join(u8(w, h) for w, h, _ in frames)
    entries = [e for s in seqs for e in s]
    out += u16(len(entries)) + b''.join(u8(*[e[k] for e in entries]) for k in range(4))
    starts = [sum(len(s) for s in seqs[:i]) for i in range(len(seqs))]
    out += u16(len(seqs), *starts)
    steps = [e for a in anims for e in a]
    out += u16(len(steps))
    if steps:
        out += u8(*[e[0] for e in steps]) + bytes(len(steps))
        out += b''.join(u8(*[e[k] for e in steps]) for k in (1, 2, 3))
    out += u16(len(anims), *[sum(len(a) for a in anims[:i]) for i in range(len(anims))])
    out += u8(len(palettes), len(palettes[0])) + b''.join(u16(*p) for p in palettes)
    return out + b''.join(u16(len(px)) + px for _, _, px in frames)


def bottom(f, i): return [(i, -(f[0] // 2), -f[1], 0)]   # anchor at the bottom centre
def centre(f, i): return [(i, -(f[0] // 2), -(f[1] // 2), 0)]


def car_frame(shift=0):
    # 24x14 rear view: body 1, window 2, tail lights 3, tyres 4, bumper 5
    return frame(24, 14, [(1, 0, 22, 11, 1), (4 + shift, 2, 16, 4, 2), (0, 10, 4, 4, 4), (20, 10, 4, 4, 4),
                          (2, 6, 4, 2, 3), (18, 6, 4, 2, 3), (2, 9, 20, 2, 5)])


def sky_sprite():
    # skyline strips tiled twice across the 128x50 sky
    frames = []
    for k in range(2):
        rects = []
        for i in range(8):
            bh = 6 + (i * 7 + k * 5) % 11
            rects += [(i * 8, 20 - bh, 7, bh, 1), (i * 8 + 2, 22 - bh, 2, 1, 2)]
        frames.append(frame(64, 20, rects))
    return sprite(frames, [[(k, -64, -20, 0), (k, 0, -20, 0)] for k in range(2)],
                  [[0x0000, 0xF568, 0xFFE8], [0x0000, 0xF435, 0xFFC6]])


def car_sprite():
    frames = [car_frame(0), car_frame(-1), car_frame(1)]   # straight, turning left, turning right
    return sprite(frames, [bottom(f, i) for i, f in enumerate(frames)],
                  [[0x0000, 0xFC22, 0xF224, 0xFF00, 0xF111, 0xF888],
                   [0x0000, 0xF25C, 0xF224, 0xFF00, 0xF111, 0xF888]])


def one_frame(w, h, colour):
    f = frame(w, h, [(0, 0, w, h, 1)])
    return sprite([f], [bottom(f, 0)], [[0x0000, colour]])


def roadside_sprite():
    frames = [frame(6, 8, [(2, 0, 2, 2, 1), (1, 2, 4, 6, 1)]),                  # 0 cone
              frame(12, 20, [(5, 12, 2, 8, 3), (0, 0, 12, 12, 2)]),             # 1 tree
              frame(10, 10, [(0, 0, 10, 10, 3)]),                               # 2 crate
              frame(16, 16, [(7, 6, 2, 10, 4), (0, 0, 16, 6, 5)]),              # 3 sign: dead end
              frame(16, 16, [(7, 6, 2, 10, 4), (0, 0, 16, 6, 6), (10, 2, 5, 2, 7)]),   # 4 sign: right
              frame(16, 16, [(7, 6, 2, 10, 4), (0, 0, 16, 6, 6), (1, 2, 14, 2, 7)]),   # 5 sign: both ways
              frame(3, 24, [(1, 4, 1, 20, 4), (0, 0, 3, 4, 7)])]                # 6 lamp
    return sprite(frames, [bottom(f, i) for i, f in enumerate(frames)],
                  [[0x0000, 0xFF80, 0xF383, 0xF741, 0xF666, 0xFD22, 0xF23C, 0xFFFF]])


def hud_sprite():
    dot = lambda c, s=5: frame(s, s, [(0, 0, s, s, c)])
    frames = [dot(1, 3), dot(4), dot(2), dot(3), frame(7, 7, [(0, 0, 7, 1, 8), (0, 6, 7, 1, 8), (0, 0, 1, 7, 8),
              (6, 0, 1, 7, 8)]), frame(7, 7, [(0, 0, 7, 1, 2), (0, 6, 7, 1, 2), (0, 0, 1, 7, 2), (6, 0, 1, 7, 2)])]
    for k in range(8):   # player arrow, heading k * 45 degrees clockwise from north
        dx, dy = round(math.sin(k * math.pi / 4)), -round(math.cos(k * math.pi / 4))
        frames.append(frame(7, 7, [(2, 2, 3, 3, 7)] + [(3 + dx * n, 3 + dy * n, 1, 1, 7) for n in (2, 3)]))
    frames += [dot(3), dot(5), frame(5, 5, [(0, 0, 5, 5, 6), (2, 1, 1, 3, 1)])]   # garage, hover, HUD icon
    use = {1: 1, 2: 2, 3: 3, 4: 4, 5: 5, 17: 14, 18: 15, 21: 16}
    use.update({8 + k: 6 + k for k in range(8)})
    seqs = [centre(frames[use.get(s, 0)], use.get(s, 0)) for s in range(22)]
    seqs[21] = [(16, 0, 0, 0)]
    return sprite(frames, seqs, [[0x0000, 0xFFFF, 0xFF22, 0xFFE2, 0xFF2F, 0xF22F, 0xF2C2, 0xF000, 0xF999]])


def arrow_sprite():
    left = lambda c: frame(15, 11, [(0, 5, 2, 1, c), (2, 4, 2, 3, c), (4, 3, 2, 5, c), (6, 2, 2, 7, c),
                                    (8, 4, 7, 3, c)])
    right = lambda c: frame(15, 11, [(13, 5, 2, 1, c), (11, 4, 2, 3, c), (9, 3, 2, 5, c), (7, 2, 2, 7, c),
                                     (0, 4, 7, 3, c)])
    up = frame(11, 15, [(5, 0, 1, 2, 1), (4, 2, 3, 2, 1), (3, 4, 5, 2, 1), (2, 6, 7, 2, 1), (4, 8, 3, 7, 1)])
    star = frame(9, 9, [(3, 0, 3, 9, 1), (0, 3, 9, 3, 1)])
    frames = [left(1), up, right(1), left(2), right(2), star]
    seqs = [centre(f, i) for i, f in enumerate(frames)]
    bob = lambda s, dx, dy: [(s, dx * k, dy * k, 0) for k in (0, 1, 2, 3, 2, 1, 0)]
    anims = [bob(3, -1, 0), bob(1, 0, -1), bob(4, 1, 0), bob(0, -1, 0), bob(1, 0, -1), bob(2, 1, 0), bob(5, 0, 0)]
    return sprite(frames, seqs, [[0x0000, 0xFFE2, 0xFF22]], anims)


def effects_sprite():
    frames = [frame(8, 8, [(0, 0, 8, 8, 1), (2, 2, 4, 4, 2)]), frame(14, 14, [(0, 0, 14, 14, 1), (3, 3, 8, 8, 2)]),
              frame(6, 4, [(0, 0, 6, 4, 3)]), frame(6, 4, [(0, 0, 6, 4, 4)]), frame(6, 4, [(0, 0, 6, 4, 5)])]
    seqs = [centre(f, i) for i, f in enumerate(frames)]
    flash = lambda flags: [(0, 0, 0, flags), (1, 0, 0, flags), (0, 0, 0, flags)]
    anims = [flash(0), flash(1), flash(0), flash(0), flash(0),
             [(2, 0, 0, 0), (4, 0, 0, 0)] * 2, [(4, 0, 0, 0), (3, 0, 0, 0)] * 2]
    return sprite(frames, seqs, [[0x0000, 0xFFE2, 0xFFFF, 0xFF22, 0xF22F, 0xF444]], anims)


def traffic_sprite():
    frames = [car_frame((i % 3) - 1) for i in range(7)]
    return sprite(frames, [bottom(f, i) for i, f in enumerate(frames)],
                  [[0x0000, 0xFEEE, 0xF224, 0xFF00, 0xF111, 0xF22C],      # police
                   [0x0000, 0xF4A4, 0xF224, 0xFF00, 0xF111, 0xF888]])     # civilian


def shadow_sprite():
    f = frame(26, 3, [(0, 0, 26, 3, 1)])
    return sprite([f], [bottom(f, 0)], [[0x0000, 0x8000]])

# ---------------------------------------------------------------- /3 PNG, /7 MIDI, /8 cars
def png(w, h, colour):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(colour) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


IMAGE_SIZES = [(8, 8)] * 8 + [(16, 16)] * 13 + [(6, 6), (64, 32), (128, 20), (128, 160), (96, 64)]


def images():
    out = []
    for i, (w, h) in enumerate(IMAGE_SIZES):
        out.append(png(w, h, ((i * 97) % 200 + 40, (i * 53) % 200 + 40, (i * 31) % 200 + 40)))
    return out


TUNES = [[60, 64, 67, 72], [72], [67, 60], [57, 60, 64, 60], [55, 59, 62, 59], [62, 66, 69, 66],
         [60, 64, 67, 72, 79], [67, 63, 60, 55]]


def midi(notes):
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'   # tempo 500000 us per beat, piano
    for n in notes:
        track += bytes([0x00, 0x90, n, 0x60, 0x60, 0x80, n, 0x00])   # a quaver each
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 192) + b'MTrk' + struct.pack('>I', len(track)) + track


def car_record(c):
    out = u8(c['model']) + u16(c['mass'], c['grip'], *c['gears']) + u8(len(c['speeds'])) + u16(*c['speeds'])
    out += u8(50, 80, 2, 10, 0, 0, 10, 10, 10, 120, 10, 10, 10, 20)   # s0 s1 durability s3 s14 s30 s4..s10 s11
    return out + bytes(11) + u8(0) + u16(*[0] * 14)

# ---------------------------------------------------------------- texts
def text(block, i): return ('%d.%d' % (block, i)).encode('ascii')


def mission_text_count(city):
    ids = [m['title'] for m in MISSIONS[city]] + [p[1] for d in DIALOGS[city] for p in d]
    ids += [t for o in OBJECTIVES[city] for t in o['brief'] + [o['hint']]]
    return max(ids) + 1


def block_set(block, count):
    strings = [text(block, i) for i in range(count)]
    offsets, pos = [], 0
    for s in strings:
        offsets.append(pos)
        pos += 1 + len(s)
    return u16(count, *offsets) + b''.join(u8(len(s)) + s for s in strings)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('0', [trig_table(), missions(0), missions(1), char_map(), font()])
    write('1', [level_header(0), level_map(), level_header(1), level_map()])
    counts = dict(TEXT_COUNTS)
    counts.update({4: mission_text_count(0), 5: mission_text_count(1)})
    write('2', [block_set(b, counts[b]) for b in range(8)])
    write('3', images())
    write('4', [sky_sprite()])
    write('5', [car_sprite()])
    write('6', [one_frame(4, 5, 0xF111), shadow_sprite(), roadside_sprite(), one_frame(4, 4, 0xF888),
                hud_sprite(), arrow_sprite(), effects_sprite(), traffic_sprite(), one_frame(4, 4, 0xFFFF)])
    write('7', [midi(t) for t in TUNES])
    write('8', [car_record(c) for c in CARS])
    for n in range(9):
        print(n, os.path.getsize(os.path.join(OUT, str(n))))


if __name__ == '__main__':
    main()
