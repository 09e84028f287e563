#!/usr/bin/env python3
"""Writes every resource file the program reads into one folder.

    python3 tools/genres.py src/main/resources

Standard library only. Layouts follow the game's own readers (GameCanvas loadStrings/loadLevel,
parseChunk, loadPixels, loadTileResource, loadDataBlock, loadSounds, loadRecordTable; Assets.parse;
SmsWrapperCanvas loadProfiles/loadFonts/loadTexts; PropertyUtil loadArchive/initStage).
Art is a plain placeholder (solid colours, boxes, a small 5x7 bitmap font so text reads);
texts are short plain labels chosen from where each id is drawn.
"""
import os
import struct
import sys
import zlib

# ---------------------------------------------------------------- small 5x7 font (own drawing)
_F = {
    'A': ".###.#...##...#######...##...##...#",
    'B': "####.#...#####.#...##...##...#####.",
    'C': ".###.#...##....#....#....#...#.###.",
    'D': "####.#...##...##...##...##...#####.",
    'E': "######....####.#....#....#....#####",
    'F': "######....####.#....#....#....#....",
    'G': ".###.#...##....#.####...##...#.####",
    'H': "#...##...#######...##...##...##...#",
    'I': ".###...#....#....#....#....#...###.",
    'J': "..###...#....#....#....#.#..#..##..",
    'K': "#...##..#.#.#..##...#.#..#..#.#...#",
    'L': "#....#....#....#....#....#....#####",
    'M': "#...###.###.#.##...##...##...##...#",
    'N': "#...###..##.#.##..###...##...##...#",
    'O': ".###.#...##...##...##...##...#.###.",
    'P': "####.#...##...#####.#....#....#....",
    'Q': ".###.#...##...##...##.#.##..#..##.#",
    'R': "####.#...##...#####.#.#..#..#.#...#",
    'S': ".#####....#.....###.....#....#####.",
    'T': "#####..#....#....#....#....#....#..",
    'U': "#...##...##...##...##...##...#.###.",
    'V': "#...##...##...##...##...#.#.#...#..",
    'W': "#...##...##...##.#.##.#.###.###...#",
    'X': "#...##...#.#.#...#...#.#.#...##...#",
    'Y': "#...##...#.#.#...#....#....#....#..",
    'Z': "#####....#...#...#...#...#....#####",
    '0': ".###.#...##..###.#.###..##...#.###.",
    '1': "..#...##....#....#....#....#...###.",
    '2': ".###.#...#....#...#...#...#...#####",
    '3': "####.....#....#.###.....#....#####.",
    '4': "...#...##..#.#.#..#.#####...#....#.",
    '5': "######....####.....#....#....#####.",
    '6': ".###.#....#....####.#...##...#.###.",
    '7': "#####....#...#...#...#....#....#...",
    '8': ".###.#...##...#.###.#...##...#.###.",
    '9': ".###.#...##...#.####....#....#.###.",
    ',': "...................##...#...#......",
    '.': "..........................##...##..",
    ';': ".......##...##.......##...#...#....",
    ':': ".......##...##.......##...##.......",
    '!': "..#....#....#....#....#.........#..",
    '?': ".###.#...#....#...#...#.........#..",
    '+': ".......#....#..#####..#....#.......",
    '-': "...............#####...............",
    '/': "....#....#...#...#...#...#....#....",
    '>': ".#.....#.....#.....#...#...#...#...",
    '"': ".#.#..#.#..#.#.....................",
    "'": "..#....#....#......................",
    '%': "##...##..#...#...#...#...#..##...##",
    '#': ".#.#..#.#.#####.#.#.#####.#.#..#.#.",
    '*': ".......#..#.#.#.###.#.#.#..#.......",
    '=': "..........#####.....#####..........",
    '@': ".###.#...##.####.#.##.####....####.",
    '(': "...#...#...#....#....#.....#.....#.",
    ')': ".#.....#.....#....#....#...#...#...",
    '<': "...#...#...#...#.....#.....#.....#.",
    '_': "..............................#####",
    '&': ".##..#..#.#.#...#...#.#.##..#..##.#",
    '$': "..#...####.#....###....#.####...#..",
    '[': ".###..#....#....#....#....#....###.",
    ']': ".###....#....#....#....#....#..###.",
    '^': "..#...#.#.#...#....................",
    '~': "...........#...#.#.#...#...........",
    '|': "..#....#....#....#....#....#....#..",
    '\\': "#.....#.....#.....#.....#.....#....",
    '{': "...##..#....#...#.....#....#.....##",
    '}': "##.....#....#.....#...#....#..##...",
    '`': ".#.....#.....#.....................",
    '\u00a9': ".###.#...##.#.##.#.##.#.##...#.###.",
    '\u00a1': "..#.........#....#....#....#....#..",
    '\u00bf': "..#.........#...#...#....#...#.###.",
}
for _k in list(_F):
    _s = _F[_k]
    _F[_k] = (_s + "." * 35)[:35]
# accented letters reuse the base letter's shape
_BASE = {}
for _src, _dst in [("\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6", 'A'),
                   ("\u00c7\u00e7", 'C'), ("\u00c8\u00c9\u00ca\u00cb\u00e8\u00e9\u00ea\u00eb", 'E'),
                   ("\u00cc\u00cd\u00ce\u00cf\u00ec\u00ed\u00ee\u00ef", 'I'), ("\u00d1\u00f1", 'N'),
                   ("\u00d2\u00d3\u00d4\u00d5\u00d6\u00f2\u00f3\u00f4\u00f5\u00f6", 'O'),
                   ("\u00d9\u00da\u00db\u00dc\u00f9\u00fa\u00fb\u00fc", 'U'), ("\u00df", 'B')]:
    for _c in _src:
        _BASE[_c] = _dst


def glyph(ch):
    """7 rows x 5 columns of 0/1 for one character (lowercase uses the capitals)."""
    if ch in _F:
        s = _F[ch]
    elif ch.upper() in _F:
        s = _F[ch.upper()]
    elif ch in _BASE:
        s = _F[_BASE[ch]]
    else:
        s = "." * 35
    return [[1 if s[r * 5 + c] == '#' else 0 for c in range(5)] for r in range(7)]


def glyph_cols(g):
    """Leftmost and rightmost used column (a blank glyph gives a 3-px advance)."""
    used = [c for c in range(5) if any(g[r][c] for r in range(7))]
    if not used:
        return 0, 2
    return used[0], used[-1]


# ---------------------------------------------------------------- PNG writer
def _chunk(t, data):
    return struct.pack(">I", len(data)) + t + data + struct.pack(">I", zlib.crc32(t + data) & 0xffffffff)


def png_rgba(w, h, pix):
    """pix(x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw.extend(pix(x, y))
    return (b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + _chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + _chunk(b"IEND", b""))


def png_indexed(w, h, palette, alphas, pix):
    """8-bit palette PNG with PLTE and tRNS; pix(x, y) -> palette index."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw.append(pix(x, y))
    plte = b"".join(bytes(c) for c in palette)
    return (b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + _chunk(b"PLTE", plte) + _chunk(b"tRNS", bytes(alphas))
            + _chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + _chunk(b"IEND", b""))


def text_canvas(w, h, lines, scale=1, bg=None):
    """Returns a set of lit (x, y) for centred lines of text drawn with the 5x7 font."""
    lit = set()
    lh = 9 * scale
    y0 = (h - lh * len(lines)) // 2
    for li, line in enumerate(lines):
        tw = len(line) * 6 * scale - scale
        x0 = (w - tw) // 2
        for ci, ch in enumerate(line):
            g = glyph(ch)
            for r in range(7):
                for c in range(5):
                    if g[r][c]:
                        for dy in range(scale):
                            for dx in range(scale):
                                lit.add((x0 + ci * 6 * scale + c * scale + dx, y0 + li * lh + r * scale + dy))
    return lit


def boxed_png(w, h, fill, border, lines, scale=1, ink=(255, 255, 255, 255)):
    lit = text_canvas(w, h, lines, scale)

    def pix(x, y):
        if (x, y) in lit:
            return ink
        if x == 0 or y == 0 or x == w - 1 or y == h - 1:
            return border
        return fill
    return png_rgba(w, h, pix)


# ---------------------------------------------------------------- game RLE (format 25840)
RLE = 25840
P4444 = 17476


def bits(n):
    s = 0
    while n:
        n >>= 1
        s += 1
    return s


def rle(indexes, ncolours):
    """Runs of (run-1) << s | colour, s = bit length of ncolours-1; runs add up exactly."""
    s = bits(ncolours - 1)
    maxrun = 1 << (8 - s)
    out = bytearray()
    i = 0
    n = len(indexes)
    while i < n:
        c = indexes[i]
        j = i
        while j < n and indexes[j] == c and j - i < maxrun:
            j += 1
        out.append(((j - i - 1) << s) | c)
        i = j
    return bytes(out)


def le16(v):
    return struct.pack("<H", v & 0xffff)


def image_file(w, h, palettes, indexes):
    """Image format read by GameCanvas.loadPixels / loadTileResource (little-endian fields)."""
    nc = len(palettes[0])
    data = rle(indexes, nc)
    out = bytearray(8) + le16(w) + le16(h) + bytearray(10) + bytes([len(palettes), nc])
    for pal in palettes:
        for c in pal:
            out += le16(c)
    out += le16(RLE) + le16(len(data)) + data
    return bytes(out)


def sprite_file(frames, parts, comps, entries, anims, palettes):
    """Sprite format read by Assets.load/parse: BE32 length, then the little-endian blob.
    frames: [(w, h, indexes)], parts: [(frame, dx, dy, flip)], comps: [(n, first)],
    entries: [(comp, dx, dy, flip)], anims: [(n, first)], palettes: NP lists of NC ARGB4444."""
    b = bytearray(2) + struct.pack("<I", 0)
    b += le16(len(frames))
    for w, h, _ in frames:
        b += bytes([w, h])
    b += le16(len(parts))
    for f, dx, dy, fl in parts:
        b += bytes([f & 0xff, dx & 0xff, dy & 0xff, (fl & 0xf) | ((f >> 8) & 3) << 6])
    b += le16(len(comps))
    for n, first in comps:
        b += bytes([n]) + le16(first)
    b += le16(len(entries))
    for c, dx, dy, fl in entries:
        b += bytes([c & 0xff, 0, dx & 0xff, dy & 0xff, (fl & 0xf) | ((c >> 8) & 3) << 6])
    b += le16(len(anims))
    for n, first in anims:
        b += bytes([n]) + le16(first)
    if frames:
        nc = len(palettes[0])
        b += le16(P4444) + bytes([len(palettes), nc])
        for pal in palettes:
            for c in pal:
                b += le16(c)
        b += le16(RLE)
        for w, h, idx in frames:
            d = rle(idx, nc)
            b += le16(len(d)) + d
    return struct.pack(">I", len(b)) + bytes(b)


def box(w, h, c, border=None):
    out = []
    for y in range(h):
        for x in range(w):
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            out.append(border if (edge and border is not None) else c)
    return out


def rgb444(r, g, b, a=15):
    return (a << 12) | (r << 8) | (g << 4) | b


# 21 plain colours (r, g, b in 0..15) for kit rows of the shared palette table
KIT = [(15, 15, 15), (14, 1, 1), (1, 3, 13), (15, 13, 0), (0, 9, 2), (1, 1, 1), (15, 7, 0),
       (8, 0, 10), (0, 12, 14), (9, 9, 9), (9, 3, 1), (15, 6, 10), (3, 13, 3), (0, 0, 7),
       (11, 0, 3), (6, 11, 15), (12, 12, 6), (4, 4, 4), (15, 11, 8), (2, 7, 7), (10, 14, 0)]


def palette_table():
    """21 rows x 32 colours (ARGB4444, all opaque except entry 0): the shared table."""
    rows = []
    for r, (kr, kg, kb) in enumerate(KIT):
        sr, sg, sb = KIT[(r + 7) % 21]
        row = [0]
        row += [rgb444(kr, kg, kb)] * 4                      # 1..4 kit (s2)
        row += [rgb444(sr, sg, sb)] * 7                      # 5..11 second colour (s3)
        row += [rgb444(15, 12, 9)] * 9                       # 12..20 neutral (s1)
        row += [rgb444(kr // 2, kg // 2, kb // 2)] * 3       # 21..23
        row += [rgb444(kr, kg, kb)] * 5                      # 24..28
        row += [rgb444(kr, kg, kb), rgb444(0, 0, 0), rgb444(1, 1, 1)]  # 29..31
        rows.append(row)
    return rows


# ---------------------------------------------------------------- texts of /o (ids 0..416)
def game_strings():
    t = {}
    t.update({0: "Main menu", 1: "Match settings", 2: "Choose team", 3: "Choose side", 5: "Cup",
              6: "League", 7: "Squad", 8: "Table", 11: "Match", 13: " 5: OK", 14: "OK",
              21: "Quick match", 22: "Cups", 23: "Leagues", 24: "Records", 25: "Training",
              26: "Options", 27: "More games", 28: "About", 29: "Quit", 31: "Competitions",
              32: "Cup 1", 33: "Cup 2", 34: "Cup 3", 35: "League 1", 36: "League 2",
              41: "Select", 42: "Competition", 44: "Passing drill", 45: "Dribbling drill", 46: "Practice",
              47: "Back", 48: "Pause", 49: "- holder",
              50: "Match time", 51: "Difficulty", 52: "Auto save", 53: "Stadium", 54: "Light",
              55: "Kits", 56: "Ball", 57: "Random", 58: "Stadium 1", 59: "Stadium 2",
              63: "Easy", 64: "Normal", 65: "Hard", 69: "Day", 70: "Dusk", 71: "Night",
              72: "Home kit", 73: "Away kit", 74: "Ball 1", 75: "Ball 2", 76: "Ball 3", 77: "Ball 4",
              80: "Left", 81: "Right", 82: "Up", 83: "Down", 84: "Up 2", 85: "Right 2",
              86: "Home", 87: "Away", 88: "Formation", 89: "Style", 98: "Tactics",
              99: "Resume", 100: "Replay", 101: "Line-up", 102: "Tactics", 103: "Options",
              104: "Main menu", 105: "Quit", 106: "Continue", 107: "New game",
              108: "No", 109: "Pts", 110: "W", 111: "D", 112: "L", 113: "GD",
              114: "Group", 115: "Stage 1", 116: "Stage 2", 117: "Stage 3", 118: "Stage 4",
              120: "Kick off", 121: "Half time", 122: "Full time", 123: "Goal!", 124: "Penalty",
              125: "Extra time", 126: "Full time", 127: "Tactic", 128: "Skip",
              129: "GK", 130: "DF", 131: "MF", 132: "FW", 133: "SUB",
              134: "Fast", 135: "Strong", 136: "Skilful", 137: "Tough", 138: "Accurate",
              139: "Calm", 140: "Leader", 141: "Young",
              142: "Yes", 143: "No", 144: "Saved", 145: "Result", 146: "Continue", 147: "Table",
              148: "Round 1", 149: "Round 2", 150: "Round 3", 151: "Next round",
              152: "Next match", 153: "Finish", 154: "Tip", 155: "Pause", 156: "On", 157: "Off",
              158: "No holder yet", 159: "New cup", 160: "No saved cup.", 161: "New league",
              162: "No saved league.", 163: "Start again:", 164: "a saved one is replaced.",
              168: "Shots", 169: "On target", 170: "Corners", 171: "Fouls", 172: "Cards",
              173: "Offsides", 174: "Saves", 175: "Free kicks", 176: "Passes", 177: "Tackles",
              178: "W", 179: "D", 180: "L", 181: "Yes", 182: "No", 185: "Skip",
              186: "2/8: move  5: select", 187: "Locked",
              189: "2/8: aim", 190: "4/6: turn", 191: "5: shoot", 192: "0: pass", 193: "5: go",
              194: "#: skip", 195: "5: kick", 197: "5: shoot", 198: "4/6: aim",
              200: "Saving...", 201: "Loading...", 206: "Info", 207: "Info",
              209: "Info page 1", 210: "Info page 2", 211: "Info page 3", 212: "Info page 4",
              213: "Info page 5",
              217: "-About^Football^Placeholder data^-Version^Version",
              218: "Loading...",
              241: "Press any key", 242: "Press 5 to start",
              243: "-Help^2/8: move^4/6: change^5: select^0: back",
              244: "Are you sure?", 261: "Goal", 262: "Goal", 263: "Goal", 264: "Goal", 269: "Own goal",
              295: "Enable sound?", 296: "Sound?", 298: "Hint", 309: "Hint",
              323: " *", 324: "vs", 326: "Skip", 328: "Pts", 329: "Played", 330: "Not played",
              331: "Centre", 332: "Wing", 334: "Replay", 336: ": ", 337: " ", 338: " pts",
              341: "-", 342: "vs", 343: "Sub", 344: " min", 345: "-", 346: "Locked",
              347: "Empty", 348: "Out", 349: "Welcome to ", 350: "!", 351: " champion",
              370: "Choose team.", 371: "Choose tactic.",
              372: "Win cups to unlock teams.", 373: "Unlocked",
              374: "Teams 1", 375: "Teams 2", 376: "Teams 3", 377: "Teams 4",
              378: "MIDlet-Version", 382: "Presented by", 383: "Placeholder studio"})
    # Labels as the screens use them (menu rows, titles, soft keys).
    t.update({7: "Result", 8: "Results", 11: "Line-up", 12: "Tactic", 20: "Play", 24: "Penalties",
              38: "Vibration", 39: "Backlight", 40: "Sound", 41: "Help", 42: "Records",
              43: "Match settings", 86: "Home kit", 87: "Away kit", 88: "Attack", 89: "Defence",
              106: "New", 107: "Continue", 181: "OK", 182: "Back", 338: " - ", 344: "/10",
              372: "Leave the match? It counts as 0:3.", 373: "Forfeit",
              144: "New team", 244: "Trophy won! Team unlocked:", 187: "Arrows: move  5: pick",
              336: " ", 337: "  ", 364: "All teams unlocked"})
    for i in range(90, 98):
        t[i] = "Style %d" % (i - 89)
    for i in range(219, 241):
        t[i] = "Tip %d: 0 shoots, 5 passes." % (i - 218)
    for i in range(355, 370):
        t.setdefault(i, "Debug %d" % i)
    for i in range(385, 417):
        t[i] = "/g%d" % i
    return [t.get(i, "Text %d" % i) for i in range(417)]


def level_map(variant):
    """Two 144x51 layers: layer 0 grass stripes (tiles 0/1), layer 1 empty (0xFF)."""
    l0 = bytearray()
    for row in range(51):
        for col in range(144):
            l0.append(((col // 8) + variant) & 1)
    return bytes(12) + bytes(l0) + b"\xff" * 7344


def build_o():
    strs = [s.encode("utf-8") for s in game_strings()]
    n = len(strs)
    body = bytearray()
    ends = []
    for s in strs:
        body += struct.pack(">H", len(s)) + s
        ends.append(len(body))
    sec0 = struct.pack(">H", n) + b"".join(struct.pack(">I", e) for e in ends) + bytes(body)
    levels = [level_map(0), level_map(1)]
    t3 = [len(levels[0]), len(levels[0]) + len(levels[1])]
    sec1 = struct.pack(">H", 0) + b"".join(struct.pack(">I", v) for v in t3) + b"".join(levels)
    head = struct.pack(">H", 2) + struct.pack(">I", len(sec0)) + struct.pack(">I", len(sec1))
    assert sum(2 + len(s) for s in strs) <= 32767
    return head + sec0 + sec1


def build_a():
    chunks = []
    chunks.append(bytes([0]))                                     # 0 decorations: none
    grid = bytearray([4])                                         # 1 team grid 4 x 56
    for r in range(4):
        grid += bytes([56]) + bytes((r * 56 + c) % 94 for c in range(56))
    chunks.append(bytes(grid))
    for vals in ([0, 1, 2, 3, 4, 5], [0, 1, 2, 3, 4, 5], [2, 4, 6, 8, 10],
                 [0, 16, 24, 28, 30, 31], [0, 51, 105, 107, 120, 124, 124], [0, 124, 124]):
        # 5: where each knockout round's entrants start in the bracket (16, 8, 4, 2, winner)
        chunks.append(bytes([len(vals)]) + bytes(vals))           # 2..7
    d = [1, 2, 4, 8, 16, 32, 64, 128, 256]
    chunks.append(bytes([len(d)]) + b"".join(struct.pack(">H", v) for v in d))  # 8
    k = len(chunks) - 1
    table = struct.pack(">H", k)
    pos = 0
    starts = []
    for c in chunks[:-1]:
        pos += len(c)
        starts.append(pos)
    table += b"".join(struct.pack(">H", s) for s in starts)
    out = table + b"".join(chunks)
    assert len(out) <= 900
    return out


def build_d():
    buf = bytearray(22000)
    pool = bytearray()

    def add(s):
        off = len(pool)
        pool.extend(s.encode("latin-1"))
        return off, len(s)
    pnames = [add("Player %d" % (p + 1)) for p in range(16)]
    for t in range(94):
        buf[t] = 40 + (t * 7) % 50                               # team strength
        off, ln = add("Team %d" % (t + 1))
        r = 94 + 14 * t
        buf[r:r + 2] = struct.pack(">H", off)
        buf[r + 2] = ln
        buf[r + 3:r + 6] = ("T%02d" % ((t + 1) % 100)).encode("latin-1")
        buf[r + 6] = ((t % 16) << 4) | ((t + 5) % 16)            # kit rows, variant 0 / 1
        buf[r + 7] = 0
        buf[r + 8] = (((t + 3) % 16) << 4) | ((t + 9) % 16)
        buf[r + 9] = (((t + 1) % 16) << 4) | ((t + 11) % 16)
        buf[r + 10] = 0
        buf[r + 11] = 0x55
        buf[r + 12] = 0x50
        buf[r + 13] = 0x22
        for p in range(16):
            q = 1410 + 6 * (16 * t + p)
            poff, pln = pnames[p]
            buf[q:q + 2] = struct.pack(">H", poff)
            buf[q + 2] = (pln << 4) | 0
            buf[q + 3] = 0x55
            role = 0 if p == 0 else 1 if p <= 4 else 2 if p <= 8 else 3 if p <= 10 else p % 4
            if p == 8:
                role = 4
            buf[q + 4] = 0x50 | role
            buf[q + 5] = p + 1
    assert 10434 + len(pool) <= 22000
    buf[10434:10434 + len(pool)] = pool
    return bytes(buf[:10434 + len(pool)])


def build_f():
    """Formations: a count, then 67-byte records (GameState.setFormation): depth of units 0..10
    (keeper, then defence, midfield, attack; -16..16 towards the attacked goal), their lanes (tiles
    across), their positions (0 keeper, 1 defence, 2 midfield, 3 attack), the name's length and
    the name."""
    out = bytearray([4])
    for name in ("4-4-2", "4-3-3", "3-5-2", "5-3-2"):
        depth, lane, role = [-15], [0], [0]
        for line, n in enumerate(int(c) for c in name.split("-")):
            depth += [(-10, -4, -1)[line]] * n
            lane += [(2 * k - n + 1) * 2 for k in range(n)]
            role += [line + 1] * n
        rec = bytes(v & 255 for v in depth + lane + role) + bytes([len(name)]) + name.encode("latin-1")
        out += rec + bytes(67 - len(rec))
    return bytes(out)


def wav(samples=80):
    data = bytes([0x80]) * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data"
            + struct.pack("<I", len(data)) + data)


def midi(notes, tempo_ticks=96):
    trk = bytearray()
    for note, length in notes:
        trk += bytes([0x00, 0x90, note, 0x60])
        trk += bytes([length & 0x7f, 0x80, note, 0x00])
    trk += bytes([0x00, 0xff, 0x2f, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, tempo_ticks)
            + b"MTrk" + struct.pack(">I", len(trk)) + bytes(trk))


def build_s():
    clips = [wav() for _ in range(4)] + [midi([(60 + 2 * i, 24)]) for i in range(6)]
    n = len(clips) + 1                                            # 11 offsets, 10 clips
    offs = [0]
    for c in clips:
        offs.append(offs[-1] + len(c))
    return struct.pack("<I", n) + b"".join(struct.pack("<I", o) for o in offs) + b"".join(clips)


# ---------------------------------------------------------------- sprite sets
GLYPHS = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4"
          "\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4"
          "\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9"
          "\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb"
          "\u00fc\u00a1\u00bf\u00df")
assert len(GLYPHS) == 108


def font_sprite(bold):
    """108 glyph frames (frame i = composite i = the charIndex order), 8 rows high."""
    frames, parts, comps = [], [], []
    for i, ch in enumerate(GLYPHS):
        g = glyph(ch)
        c0, c1 = glyph_cols(g)
        gw = c1 - c0 + 1 + (1 if bold else 0)
        w = gw + (2 if bold else 1)                              # font 1 draws with spacing -1
        idx = []
        for r in range(8):
            for x in range(w):
                on = 0
                if r < 7:
                    sx = x + c0
                    on = 1 if (sx <= c1 and g[r][sx]) else 0
                    if bold and x > 0 and x - 1 + c0 <= c1 and g[r][x - 1 + c0]:
                        on = 1
                idx.append(on)
        frames.append((w, 8, idx))
        parts.append((i, 0, 0, 0))
        comps.append((1, i))
    while len(comps) < 128:
        comps.append((1, 0))
    entries = [(0, 0, 0, 0)]
    anims = [(1, 0)] * 8
    pals = [[0, rgb444(15, 15, 15)], [0, rgb444(15, 13, 0)], [0, rgb444(10, 10, 10)],
            [0, rgb444(6, 11, 15)]]
    return sprite_file(frames, parts, comps, entries, anims, pals)


def plain_sprite(w, h, colour, nframes=8, npal=8, table=None, colour_index=1, steps=1, bar=None):
    """nframes frames of one w x h box; 128 composites, entries and animations (of steps entries,
    one tick each) all point at it. bar (w, h): animation 4 (a menu's selected row) shows a bar of
    that size, animation 2 (the other rows) one in the menu's green."""
    if table is not None:
        pals = table
        nc = len(table[0])
    else:
        pals = [[0, colour] for _ in range(npal)]
        nc = 2
    frames = [(w, h, box(w, h, colour_index))]
    frames += [(w, h, box(w, h, colour_index)) for _ in range(min(nframes, 8) - 1)]
    frames += [(1, 1, [0]) for _ in range(nframes - len(frames))]
    parts = [(0, 0, 0, 0)]
    comps = [(1, 0)] * 128
    entries = [(0, 0, 0, 0)] * (127 + steps)
    anims = [(steps, i) for i in range(128)]
    if bar:
        # six parts side by side (a frame decodes into at most 1000 pixels)
        for c in (1, 2):
            frames[c] = (bar[0] // 6, bar[1], box(bar[0] // 6, bar[1], c))
            parts += [(c, bar[0] // 6 * j, 0, 0) for j in range(6)]
            comps[c] = (6, 6 * c - 5)
        for pal in pals:
            pal.append(rgb444(0, 6, 2))
        entries[4] = (1, 0, 0, 0)
        entries[2] = (2, 0, 0, 0)
    assert nc >= 2
    return sprite_file(frames, parts, comps, entries, anims, pals)


def sprite_files():
    out = {}
    table = palette_table()
    # 385: faction 0, mode 0: the first file parsed; fills the 21x32 shared table.
    # 450 frames because registerSlots decodes frames 298 and 449 of it. The players' animations
    # have 6 steps: a kick or tackle takes effect on step 1 to 4 (UnitController's triggerFrame).
    out[385] = plain_sprite(6, 10, None, nframes=450, table=table, colour_index=1, steps=6)
    # 386: faction 1, mode 1 (palette bytes skipped; draws through the shared lines)
    # 128 frames so that registerSlots' slots[0][factions[1].slotBase + 99] stays inside pool 0
    out[386] = plain_sprite(6, 10, None, nframes=128, table=[table[0]], colour_index=5)
    colours = {387: rgb444(15, 15, 15), 388: rgb444(15, 15, 15), 389: rgb444(15, 13, 0),
               390: rgb444(15, 7, 0), 391: rgb444(6, 11, 15), 398: rgb444(15, 15, 0),
               399: rgb444(12, 12, 12), 400: rgb444(15, 15, 15), 402: rgb444(15, 0, 0),
               405: rgb444(0, 15, 0)}
    sizes = {387: (4, 4), 388: (4, 4), 389: (4, 4), 390: (4, 4), 391: (4, 4), 398: (8, 8),
             399: (8, 8), 400: (10, 10), 402: (6, 6), 405: (8, 8)}
    for k, c in colours.items():
        out[k] = plain_sprite(sizes[k][0], sizes[k][1], c, bar=(144, 12) if k == 391 else None)
    out[392] = font_sprite(False)
    out[393] = font_sprite(True)
    for i in range(408, 413):
        out[i] = plain_sprite(12, 12, rgb444(8, 8, 15 - (i - 408)))
    return out


def image_files():
    out = {}
    w1 = rgb444(15, 15, 15)
    # 394: banner strip, 5 frames of 20x22
    idx = []
    for y in range(22):
        for x in range(100):
            fx = x % 20
            idx.append(1 if (fx in (0, 19) or y in (0, 21)) else 0)
    out[394] = image_file(100, 22, [[rgb444(0, 4, 8), w1]], idx)
    # 395/396: background tile sheets 128x112, 8 tiles per row of 16x16, 3 light variants
    idx = []
    for y in range(112):
        for x in range(128):
            tile = (y // 16) * 8 + x // 16
            idx.append(tile % 3)
    for k, base in ((395, (2, 9, 2)), (396, (3, 10, 1))):
        pals = []
        for v in range(3):
            f = [1.0, 0.8, 0.55][v]
            r, g, b = base
            pals.append([rgb444(int(r * f), int(g * f), int(b * f)),
                         rgb444(int(r * f), int((g - 2) * f), int(b * f)),
                         rgb444(int(15 * f), int(15 * f), int(15 * f)), 0])
        out[k] = image_file(128, 112, pals, idx)
    # 397: map tile sheet 128x128 (layer 1 is empty in the levels)
    out[397] = image_file(128, 128, [[0, w1]],
                          [1 if (x % 16 == 0 or y % 16 == 0) else 0 for y in range(128) for x in range(128)])
    # 401: team badge strip 13 x 950, one 10-px row per team id (row id+1), 16 colours
    pal = [0] + [rgb444(*KIT[i]) for i in range(15)]
    idx = []
    for y in range(950):
        row = y // 10
        inner = 1 <= (y % 10) <= 8
        for x in range(13):
            if row == 0 or not inner or x in (0, 12):
                idx.append(0)
            else:
                idx.append(1 + (row - 1) % 15)
    out[401] = image_file(13, 950, [pal], idx)
    # 403: scanline texture 176x1
    out[403] = image_file(176, 1, [[rgb444(1, 2, 3), rgb444(2, 3, 4)]], [(x // 8) & 1 for x in range(176)])
    # 404: 20x20 overlay; 406: 8x8 icon; 407: 105x57 panel
    out[404] = image_file(20, 20, [[0, rgb444(15, 15, 0)]], box(20, 20, 0, 1))
    out[406] = image_file(8, 8, [[0, rgb444(15, 13, 0)]], box(8, 8, 1))
    out[407] = image_file(105, 57, [[rgb444(1, 3, 6), w1]], box(105, 57, 0, 1))
    # 413..416: four 88x104 quarters of the 176x208 title screen, palettes 0 and 1
    lit = text_canvas(176, 208, ["FOOTBALL"], scale=3)
    for q in range(4):
        qx, qy = (q % 2) * 88, (q // 2) * 104
        idx = []
        for y in range(104):
            for x in range(88):
                X, Y = qx + x, qy + y
                if (X, Y) in lit:
                    idx.append(2)
                elif X in (2, 173) or Y in (2, 205):
                    idx.append(1)
                else:
                    idx.append(0)
        # the title's word shows with palette 0 (title screen) only, not behind the menus
        pals = [[rgb444(0, 3, 8), w1, w1], [rgb444(0, 6, 2), rgb444(15, 15, 0), rgb444(0, 6, 2)]]
        out[413 + q] = image_file(88, 104, pals, idx)
    return out


def tile_file():
    """/t: 9x8 crowd cell, one palette, entries with alpha and bits 4-7 set."""
    idx = [(x + y) % 3 for y in range(8) for x in range(9)]
    return image_file(9, 8, [[rgb444(4, 4, 4), rgb444(8, 8, 8), rgb444(12, 12, 12), 0]], idx)


# ---------------------------------------------------------------- wrapper (SmsWrapperCanvas)
WRAP_TEXTS = [
    "Select", "Next", "Done", "Exit",                                   # 0..3 commands
    "Main menu", "Buy full game", "Buy", "Play demo", "Enter code",     # 4..8 options 0..4
    "Help", "Terms", "Exit", "Play", "Retry", "Retry", "OK",            # 9..15 options 5..11
    "Price: $", "Price $1",                                            # 16, 17
    "Sending...", "Message sent", "Sending failed", "Demo over",       # 18..21
    "Enter code", "Code accepted", "Wrong code",                       # 22..24
    "Help: buy the full game by SMS, then enter the code you receive.",  # 25
    "Demo: $ seconds",                                                 # 26
    "Send an SMS to buy?", "Open the web page to buy?",                # 27, 28
]


def build_wrapper_texts():
    content = bytearray()
    ends = []
    for s in WRAP_TEXTS:
        content += s.encode("utf-8")
        ends.append(len(content))
    block = (le16(len(content)) + bytes(content) + le16(0) + le16(len(WRAP_TEXTS))
             + b"".join(le16(e) for e in ends[:-1]))
    one = le16(len(block)) + block
    return one * 9                                                     # 9 languages, same labels


def build_profiles():
    lines = ["P1;-;Country A;-;EUR;SMS;1;2;1.00;KEY;12345;[EN]Price 1.00 EUR per SMS.;",
             "P2;-;Country B;-;EUR;WAP;1;2;2.00;KEY;12345;[EN]Price 2.00 EUR by web.;"]
    return ("\n".join(lines) + "\n").encode("utf-8")


def font_atlas(chars, cols, cw, ch):
    rows = (len(chars) + cols - 1) // cols
    w, h = cols * cw, rows * ch
    lit = set()
    recs = []
    for i, c in enumerate(chars):
        x0, y0 = (i % cols) * cw, (i // cols) * ch
        g = glyph(c)
        for r in range(7):
            for cc in range(5):
                if g[r][cc]:
                    lit.add((x0 + 1 + cc, y0 + 1 + r))
        recs.append((ord(c), x0, y0))
    return w, h, lit, recs


def build_wrapper_font():
    chars = [chr(c) for c in range(32, 127)]
    w, h, lit, recs = font_atlas(chars, 16, 7, 9)
    img = png_rgba(w, h, lambda x, y: (255, 255, 255, 255) if (x, y) in lit else (0, 0, 0, 0))
    desc = le16(max(r[0] for r in recs))
    for code, x, y in recs:
        desc += le16(code) + bytes([x, y, 7, 9])
    return img, desc


def arrow_png(up):
    w, h = 9, 5

    def pix(x, y):
        yy = (h - 1 - y) if up else y
        on = abs(x - 4) <= (h - 1 - yy)
        return (255, 255, 255, 255) if on else (0, 0, 0, 0)
    return png_rgba(w, h, pix)


# ---------------------------------------------------------------- promo (/dataIGP)
IGP_TEXTS = ["GAME 1", "GAME 2", "GAME 3", "OPERATOR", "NEW GAMES", "BEST SELLERS", "CATEGORIES",
             "SELECT TO VISIT", "SELECT TO GET",
             "NEW 1", "NEW 2", "NEW 3", "NEW 4", "MORE NEW",
             "BEST 1", "BEST 2", "BEST 3", "BEST 4", "BEST 5", "MORE BEST",
             "GAME OF WEEK", "SPORTS", "OPERATOR"]


def plain_png(w, h, rgb, border=(255, 255, 255)):
    return png_rgba(w, h, lambda x, y: (border + (255,)) if (x in (0, w - 1) or y in (0, h - 1))
                    else (rgb + (255,)))


def build_dataigp():
    entries = []
    # 0: texts: u16 size, bytes, u16, u16 count, count-1 u16 end offsets (terminator byte each)
    content = bytearray()
    ends = []
    for s in IGP_TEXTS:
        content += s.encode("latin-1") + b"\x00"
        ends.append(len(content))
    entries.append(le16(len(content)) + bytes(content) + le16(0) + le16(len(IGP_TEXTS))
                   + b"".join(le16(e) for e in ends[:-1]))
    # 1: font: u16 length + palette PNG (PLTE needed), u16 table length, 5-byte glyph records
    chars = [chr(c) for c in range(32, 127)]
    w, h, lit, recs = font_atlas(chars, 16, 7, 9)
    font = png_indexed(w, h, [(0, 0, 0), (255, 255, 255)], [0, 255],
                       lambda x, y: 1 if (x, y) in lit else 0)
    table = b"".join(bytes([code, x, y, 7, 9]) for code, x, y in recs)
    entries.append(le16(len(font)) + font + le16(len(table)) + table)

    def imgs(pngs):
        return b"".join(le16(len(p)) + p for p in pngs)
    # 2: 8 button images (arrows, soft keys, default icon, category link)
    entries.append(imgs([plain_png(16, 16, c) for c in
                         [(0, 90, 200), (0, 90, 200), (0, 90, 200), (0, 90, 200), (200, 0, 0),
                          (0, 160, 0), (80, 80, 80), (120, 120, 0)]]))
    # 3..5: icons of slots 0..2; 6: operator background; 7..9: icon lists (4, 5, 3 images)
    for c in [(200, 60, 0), (0, 120, 200), (120, 0, 160)]:
        entries.append(imgs([plain_png(48, 48, c)]))
    entries.append(imgs([plain_png(64, 64, (200, 180, 0))]))
    for n in (4, 5, 3):
        entries.append(imgs([plain_png(24, 24, (40 * i, 100, 200 - 40 * i)) for i in range(n)]))
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return le16(len(offs)) + b"".join(struct.pack("<I", o) for o in offs) + b"".join(entries)


# ---------------------------------------------------------------- main
def all_files():
    f = {}
    f["o"] = build_o()
    f["a"] = build_a()
    f["d"] = build_d()
    f["s"] = build_s()
    f["c"] = midi([(60, 48), (64, 48), (67, 48), (72, 96)])
    f["t"] = tile_file()
    f["nt"] = boxed_png(26, 26, (0, 40, 90, 255), (255, 255, 255, 255), [])
    f["f"] = build_f()
    for k, v in sprite_files().items():
        f["g%d" % k] = v
    for k, v in image_files().items():
        f["g%d" % k] = v
    f["logo.png"] = boxed_png(200, 100, (0, 50, 110, 255), (255, 255, 255, 255), ["FOOTBALL"], scale=3)
    f["ubi.png"] = boxed_png(160, 120, (30, 30, 30, 255), (200, 200, 200, 255), ["STUDIO"], scale=2)
    f["profiles"] = build_profiles()
    f["smsWrapperTexts"] = build_wrapper_texts()
    img, desc = build_wrapper_font()
    f["smsWrapperFonts.png"] = img
    f["smsWrapperDesc.bin"] = desc
    f["smsWrapperLogo.png"] = boxed_png(120, 40, (0, 70, 140, 255), (255, 255, 255, 255), ["DEMO"], scale=2)
    f["arrow_up.png"] = arrow_png(True)
    f["arrow_down.png"] = arrow_png(False)
    f["dataIGP"] = build_dataigp()
    return f


def main(argv):
    if len(argv) != 2:
        sys.stderr.write("usage: genres.py OUTPUT_DIR\n")
        return 2
    outdir = argv[1]
    os.makedirs(outdir, exist_ok=True)
    for name, data in sorted(all_files().items()):
        with open(os.path.join(outdir, name), "wb") as fh:
            fh.write(data)
        print("%-22s %7d" % (name, len(data)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
