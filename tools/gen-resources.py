#!/usr/bin/env python3
"""Writes the placeholder JAR resources that GameScreen reads into src/main/resources
(standard library only): python3 tools/gen-resources.py

Every file is laid out exactly as GameScreen reads it (big-endian, java.io.DataInputStream).
All art, sound and text are PLACEHOLDERS: flat-colour frames, a tiny digit font, MIDI
beeps, labels "L<n>".  The world map, the four levels and the script are minimal test content.
S[n]/B[n]/I[n] below are short/byte/int n of "i".
"""
import os
import struct

OUT = os.environ.get("OUT") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
os.makedirs(OUT, exist_ok=True)

# ---------------------------------------------------------------- sizes fixed by the code
I_BYTES, I_SHORTS, I_INTS = 1644, 2765, 539     # run(): readFully 1644, 2765 readShort, 539 readInt
FRAME_SLOTS = 1686                              # frameImages[1686]
SPRITE_IDS = 1186                               # S[583..1768]
LABELS = 245                                    # texts[245]
SOUND_IDS = 94                                  # B[1550..1643]
K0_SHORTS = 4267                                # loadTweenSpriteData: 4267 readShort
B1_SIZE, B2_SIZE = 5348, 6596                   # highest offset+length read from b1 / b2

# ---------------------------------------------------------------- offsets inside "i"
B_ADV, B_XOFF, B_YOFF, B_FONT_H, B_SND_FMT = 0, 516, 1032, 1548, 1550
S_KEYS, S_FONT_ADV, S_FONT_X, S_FONT_Y, S_FONT_CH, S_CHARS = 0, 38, 41, 44, 47, 50
S_LABEL_GRP, S_IMG_GRP, S_SPRITE = 566, 572, 583
S_SND_COUNT, S_SND_FIRST, S_SND_SLOT = 1769, 1771, 1773
S_PAGES, S_PAGE_OFS, S_ITEMS, S_FONT_SPR, S_GLYPH_SPR = 1930, 2028, 2046, 2246, 2249
PAGE_SPACE = S_PAGE_OFS - S_PAGES               # 98 shorts for all page records
I_LABEL_OFS, I_SND_OFS, I_SND_MS, I_SND_LEN, I_ENTRY = 0, 5, 99, 193, 350
ENTRY_SCRIPT, ENTRY_LEVEL = 24, 33              # resource entries: scripts 24+s, levels 33+track

be_i = lambda *v: struct.pack(">%di" % len(v), *v)
be_h = lambda *v: struct.pack(">%dh" % len(v), *v)


def utf(s):                                     # DataOutputStream.writeUTF (ASCII only here)
    b = s.encode("ascii")
    return struct.pack(">H", len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


B = bytearray(I_BYTES)
S = [0] * I_SHORTS
I = [0] * I_INTS

# ================================================================ p: palettes (placeholder colours)
# u8 count; per palette u8 size, size-1 RGB565 shorts (entry 0 is not stored = transparent).
COLOURS = [0xFFFFFF, 0x000000, 0xD04040, 0x40B040, 0x4060D0, 0xE0D040, 0x808080, 0x404040,
           0xE08020, 0x40C0C0, 0xC040C0, 0x806030, 0x205020, 0x70A0E0, 0xC0C0C0]
WHITE, BLACK, RED, GREEN, BLUE, YELLOW, GREY, DGREY, ORANGE, CYAN, MAGENTA, BROWN, DGREEN, SKY, LGREY = range(1, 16)
rgb565 = lambda c: ((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31)
write("p", bytes([1, len(COLOURS) + 1]) + struct.pack(">%dH" % len(COLOURS), *map(rgb565, COLOURS)))

# ================================================================ g<N>: image groups (placeholder art)
# Frame: u16 w, u16 h, u8 palette (0), w*h pixel bytes (index into palette 0; 0 = transparent),
# u8 op count k, k ops (1..7 = flip/rotate variants, each takes the next slot).
ALL_OPS = (1, 2, 3, 4, 5, 6, 7)   # every small frame carries all 7 variants, so any transform works
GROUPS = 10


class Group:
    def __init__(self):
        self.frames, self.index = [], {}        # frame bytes in order; key -> frame number

    def frame(self, key, data, slots):
        if key not in self.index:
            self.index[key] = len(self.frames)
            self.frames.append((data, slots))
        return self.index[key]


groups = [Group() for _ in range(GROUPS)]
sprite_frame = {}                               # sprite id -> (group, frame number)


def flat(g, ids, w, h, colour, ops=ALL_OPS):
    """One flat-colour w*h frame in group g shared by all sprite ids in ids."""
    data = struct.pack(">HHB", w, h, 0) + bytes([colour]) * (w * h) + bytes([len(ops)]) + bytes(ops)
    f = groups[g].frame(("flat", w, h, colour, ops), data, 1 + len(ops))
    for s in ids:
        sprite_frame[s] = (g, f)


# ---- bitmap fonts 3 and 4: a 3x5 pixel font for label placeholders (digits, L, ?, a few signs)
GLYPHS = {"?": "111001011000010", "L": "100100100100111", "0": "111101101101111", "1": "010110010010111",
          "2": "111001111100111", "3": "111001111001111", "4": "101101111001001", "5": "111100111001111",
          "6": "111100111101111", "7": "111001001001001", "8": "111101111101111", "9": "111101111001111",
          ".": "000000000000010", "-": "000000111000000", ":": "000010000010000", "/": "001001010100100",
          "+": "000010111010000", "x": "000101010101000"}
FONT_CHARS = "? " + "".join(c for c in GLYPHS if c != "?") + "lX"  # glyph 0 '?' = unknown char
GLYPH_SPR = {"l": "L", "X": "x"}                # case variants (text flags 0x2000/0x4000) share glyphs
FONTS = [(1, 4, 7), (2, 8, 12)]                 # font 3, font 4: (pixel scale, advance, line height)
NG = len(FONT_CHARS)
# Spinner 71..80 first in g0, without variants: the loading screen draws it while g0 loads.
SPIN = [RED, ORANGE, YELLOW, GREEN, CYAN, SKY, BLUE, MAGENTA, LGREY, GREY]
for k in range(10):
    flat(0, [71 + k], 32, 32, SPIN[k], ops=())
glyph_sprite = {}                               # (font, char) -> sprite id 1..36 (ids no code uses)
next_id = 1
for fi, (scale, adv, height) in enumerate(FONTS):
    for ch, bits in GLYPHS.items():
        w, h = 3 * scale, 5 * scale
        px = bytes(WHITE if bits[(y // scale) * 3 + x // scale] == "1" else 0 for y in range(h) for x in range(w))
        f = groups[0].frame(("glyph", fi, ch), struct.pack(">HHB", w, h, 0) + px + b"\0", 1)
        sprite_frame[next_id] = (0, f)
        glyph_sprite[fi, ch] = next_id
        next_id += 1

# ---- group 0: UI (always loaded).
DEFAULT_UI = (16, 16, GREY)                     # every sprite id not placed below uses this
flat(0, [s for s in range(SPRITE_IDS) if s not in sprite_frame], *DEFAULT_UI)  # g0 never unloads
UI = [([47, 48], 38, 38, DGREY), ([51], 16, 16, YELLOW), ([57], 12, 12, YELLOW), ([58], 12, 16, YELLOW),
      ([59, 102, 570, 654, 655, 656, 657], 10, 10, CYAN), ([60, 61, 62, 63, 64], 18, 18, DGREY),
      ([65], 18, 18, BLUE), ([66, 67, 68, 69, 70], 8, 29, GREEN), (range(81, 89), 16, 16, GREEN),
      ([97], 6, 28, DGREY), ([98], 4, 28, LGREY), ([99, 100], 3, 19, DGREY), ([101], 3, 19, YELLOW),
      ([103, 105], 42, 24, DGREY), ([104], 42, 24, GREEN),
      ([106, 108, 109, 111, 112, 113], 12, 12, LGREY), ([107, 110], 60, 12, LGREY),
      ([114], 16, 16, GREEN), ([115], 16, 16, RED), ([116, 117, 118], 12, 60, SKY), ([119, 120, 121], 4, 4, WHITE),
      ([122, 124, 128, 130], 10, 36, BLUE), ([123, 125, 129, 131], 10, 36, SKY),
      ([126, 132], 6, 36, BLUE), ([127, 133], 6, 36, SKY),
      (range(134, 142, 2), 38, 38, ORANGE), (range(135, 142, 2), 38, 38, YELLOW), ([142, 143], 38, 38, 0),
      ([144, 145, 146, 147, 148, 149], 24, 24, MAGENTA)]
for ids, w, h, c in UI:
    flat(0, ids, w, h, c)
# the level's buttons (initState places them): widget slot n shows sprite 150 + 2n, pressed 151 + 2n
for n, c in [(0, RED), (1, GREEN), (2, ORANGE), (3, BLUE), (4, SKY), (5, MAGENTA), (6, YELLOW), (7, BROWN), (8, DGREEN),
             (9, WHITE), (10, CYAN), (11, LGREY)]:
    flat(0, [150 + 2 * n], 38, 38, c, ops=())
    flat(0, [151 + 2 * n], 38, 38, WHITE, ops=())
# ---- group 1: never loaded by existing code (menu art?); one placeholder frame
flat(1, [], 16, 16, MAGENTA)
# ---- group 2: world map background, 4 tiles of 240x240 sharing one frame (no variants: too big)
flat(2, [571, 572, 573, 574], 240, 240, DGREEN, ops=())
# ---- group 3: world map objects
MAP = [(range(575, 602), 16, 16, YELLOW), ([602], 24, 24, GREY), (range(603, 607), 24, 24, ORANGE),
       ([607], 24, 24, GREEN), (range(608, 619), 32, 32, BROWN), (range(619, 629), 16, 16, CYAN),
       ([627], 30, 30, 0), ([629, 630], 12, 12, RED), ([631], 6, 6, WHITE), ([632], 6, 6, YELLOW),
       (range(262, 272), 16, 16, MAGENTA)]
for ids, w, h, c in MAP:
    flat(3, ids, w, h, c)
# ---- group 4: level (result panel, timer banner, effects, units, ray and direct tiles)
LEVEL = [(range(633, 654), 24, 24, LGREY), ([636], 24, 24, DGREY), ([637], 24, 24, YELLOW),
         ([647, 648], 8, 45, BLUE), ([649], 44, 45, SKY), ([650], 16, 16, YELLOW),
         ([651, 652, 653], 60, 20, ORANGE), (range(946, 950), 8, 8, WHITE),
         (range(1000, 1035), 16, 16, RED), (range(1035, 1039), 18, 18, YELLOW), (range(1039, 1062), 18, 18, GREY)]
for ids, w, h, c in LEVEL:
    flat(4, ids, w, h, c)
# ---- groups 5..9: level themes d = 0..4 (tile sprites tileBase + pathBytes[c-1])
THEME_RANGE = [(1062, 1089), (1089, 1111), (1111, 1140), (1140, 1165), (1165, SPRITE_IDS)]
TILE_BASE = [1065, 1090, 1115, 1141, 1166]       # tileSpriteBase per theme (initState)
GROUND_TILE, BACK_TILE = 0, 1                    # pathBytes values: ground, backdrop
for d, (lo, hi) in enumerate(THEME_RANGE):
    flat(5 + d, range(lo, hi), 18, 18, GREY)
    flat(5 + d, [TILE_BASE[d] + GROUND_TILE], 18, 18, BROWN)
    flat(5 + d, [TILE_BASE[d] + BACK_TILE], 18, 18, SKY)

# lay the groups out in frame slots: S[572+g] = first slot, S[573+g] = end
slot = 0
first_slot = []
for g, grp in enumerate(groups):
    S[S_IMG_GRP + g] = slot
    starts = []
    for data, n in grp.frames:
        starts.append(slot)
        slot += n
    first_slot.append(starts)
    write("g%d" % g, b"".join(d for d, _ in grp.frames))
S[S_IMG_GRP + GROUPS] = slot
assert slot <= FRAME_SLOTS, slot
for s, (g, f) in sprite_frame.items():
    S[S_SPRITE + s] = first_slot[g][f]

# ---- font tables in i: font j (0 = id 3, 1 = id 4) owns glyphs j*NG .. j*NG+NG-1
for j, (scale, adv, height) in enumerate(FONTS):
    for t in (S_FONT_ADV, S_FONT_X, S_FONT_Y, S_FONT_CH, S_FONT_SPR):
        S[t + j], S[t + j + 1] = j * NG, (j + 1) * NG
    B[B_FONT_H + j] = height
    for k, ch in enumerate(FONT_CHARS):
        n = j * NG + k
        S[S_CHARS + n] = ord(ch)
        B[B_ADV + n] = adv
        B[B_YOFF + n] = scale                   # one pixel row of leading
        spr = glyph_sprite.get((j, GLYPH_SPR.get(ch, ch)))
        S[S_GLYPH_SPR + n] = spr + 1 if spr else 0   # 0 = nothing drawn (space)

# ================================================================ i: key groups S[0..25]
# key index = MIDP keyCode + 204; group word (n << 16) | first
UP, DOWN, LEFT, RIGHT, FIRE, LSOFT, RSOFT, CLEAR = 203, 202, 201, 200, 199, 198, 197, 196
NUM = lambda d: ord(str(d)) + 204
KEYS = [UP, NUM(2), DOWN, NUM(8), LEFT, NUM(4), RIGHT, NUM(6),   # 0/1 up, 2/3 down, 4/5 left, 6/7 right
        FIRE, NUM(5), LSOFT,                                     # 8..10 fire/select (196616)
        FIRE, NUM(5),                                            # 11/12 confirm (131083)
        RSOFT, CLEAR, RSOFT,                                     # 13..15 cancel (196621)
        UP, NUM(2), DOWN, NUM(8),                                # 16/17 scroll up, 18/19 scroll down
        LSOFT, LSOFT, LSOFT,                                     # 20 pause key, 20..22 menu (196628)
        RSOFT, CLEAR, RSOFT]                                     # 23..25 back (196631)
S[S_KEYS:S_KEYS + len(KEYS)] = KEYS

# ================================================================ l: labels (placeholder text "L<n>")
# Groups are contiguous label ranges S[566+g] .. S[567+g]-1, read with readUTF from I[g].
# Everything used outside a level sits in group 0 (never cleared); group 4 = level status texts.
LABEL_GROUPS = [0, 232, 234, 236, 237, LABELS]   # g0 0..231, g1/g2/g3 spare, g4 237..244
S[S_LABEL_GRP:S_LABEL_GRP + 6] = LABEL_GROUPS
LONG_LABELS = (20, 21, 22)                        # help, about, quit prompt: 80 words, more than a screen
ldata = b""
for g in range(5):
    I[I_LABEL_OFS + g] = len(ldata)
    ldata += b"".join(utf(" ".join(["L%d" % n] * (80 if n in LONG_LABELS else 1))) for n in range(LABEL_GROUPS[g], LABEL_GROUPS[g + 1]))
write("l", ldata)

# ================================================================ s: sounds (placeholder beep)
# group g: S[1771+g] first id, S[1769+g] count; file holds the group's sounds back to back.
def midi_beep(note, ms):                         # SMF type 0, one note, 480 ticks/quarter, 120 bpm
    ticks = ms * 480 // 500
    vlq = bytes([0x80 | ticks >> 7 & 0x7F, ticks & 0x7F])
    trk = b"\x00\x90" + bytes([note, 100]) + vlq + b"\x80" + bytes([note, 0]) + b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(trk)) + trk


# MIDI (1) is the one format of playSound that MicroEmulator 2.0.4 plays: its tone player
# ("device://tone", format 11) is null, and its WAV player (3) has no VolumeControl, so playMedia's
# setVolume throws before start.
FMT_MIDI = 1
SOUNDS = [(0, FMT_MIDI, 72, 400), (0, FMT_MIDI, 84, 120), (1, FMT_MIDI, 76, 200), (1, FMT_MIDI, 67, 200)]
# (group, format, note, ms): id 0 menu and map music, id 1 the effects, ids 2-3 level music
sdata = b""
for sid, (g, fmt, note, ms) in enumerate(SOUNDS):
    clip = midi_beep(note, ms)
    if S[S_SND_COUNT + g] == 0:
        S[S_SND_FIRST + g] = sid
    S[S_SND_COUNT + g] += 1
    S[S_SND_SLOT + sid] = sid                    # own pageData slot (0..6) per kept sound
    B[B_SND_FMT + sid] = fmt
    I[I_SND_OFS + sid], I[I_SND_MS + sid], I[I_SND_LEN + sid] = len(sdata), ms, len(clip)
    sdata += clip
assert len(SOUNDS) <= 7 and len(SOUNDS) <= SOUND_IDS   # 7 pageData slots
write("s", sdata)                                 # ids 4..93: format 0 = no sound

# ================================================================ i: menu items and pages
# item i: S[2046+4i] = type (1 button, 4 value, 5 switch, 6 chooser), +1 ropt byte, +2 (2 = hidden),
# +3 label.  Item labels are placeholders L(40+i).  The meaning of item ids is decided by
# notifySelection.
ITEM_LABEL_BASE = 40
ITEMS = {7: (4, 0), 8: (4, 1), 10: (5, 2), 22: (6, 5)}  # id: (type, ropt byte)
# Options (page 4): getMenuItemType gives type 4 the on/off switch (light from the ropt byte), item 8
# its own icons (getAltTile: 144/145 by ropt byte 1, vibration), type 5 the volume bar (byte 2)
# and type 6 the chooser, whose icons only item 22 has (146..149 by byte 5, the sound mode).
# Buttons (type 1) open the page in their second short (notifySelection: pushPage(S[2046+4i+1]));
# type 2 goes back a page. Main page 0: options -> page 4, help -> 1, about -> 3, exit -> the quit
# prompt 5 (the page back on page 0 opens, showDialog(5, 1), and the one handlePageKey serves).
# "back" goes back: no item kind quits (the quit is handlePageKey's, on page 5). New game (1) over
# a saved game and reset (15, in the options) ask in the popup (notifySelection), whose buttons
# send yes (13) and no (14); 14 also goes back from the result pages.
# Play (0) opens the world map, page 13 (buildDialog(13) loads the map and starts it; a node
# tap there starts its level). New game (1) goes there too, over a saved game once it is cleared.
# Resume (9), on page 2 (the menu of a level left by the right soft key), is type 3: startLevel
# goes back into the kept level, as back does there (onBack). Page 2 stands on the level's pages
# ([0, 13]); its exit is a back item (16): the map page opens again and counts the level as no
# longer loaded (buildDialog(13)). Exit (6) on page 0 opens the quit prompt, which quits.
ITEMS.update({0: (1, 13), 1: (1, 13), 2: (1, 14), 3: (1, 4), 4: (1, 1), 5: (1, 3), 6: (1, 5),
              9: (3, 0), 14: (2, 0), 16: (2, 0)})
ITEMS.update({card: (0, 0) for card in range(30, 40)})   # page 14's cards: a tap selects nothing
for it in range(50):
    typ, opt = ITEMS.get(it, (1, 0))
    S[S_ITEMS + 4 * it:S_ITEMS + 4 * it + 4] = [typ, opt, 0, ITEM_LABEL_BASE + it]
# 0 play/map, 1 continue|new (label 117/118 at run time), 2 achievements (icon), 3 options, 4 help, 5 about, 6 exit,
# 7 sound, 8 vibration, 9 resume, 10 volume, 13 yes,
# 14 no, 15 reset, 16 back, 20/21/23/44/47 icon buttons, 22 sound mode chooser
LIST, TEXT = 0, 1
# Page 5, the quit prompt, is a text page (kind 1): layoutPage sets the page kind
# (pageKind), and run() hands every key the nodes leave to the page's key handler
# (handlePageKey) only on a text page. That handler serves page 5 alone, as a scrolling text
# (131088/131090 move it): left soft (196628) quits through openUrlFromAppProps, right soft or
# clear (196631) goes back. Label 22 is its (placeholder) question.
PAGES = {0: (LIST, [0, 1, 2, 3, 4, 5, 6]), 1: (TEXT, 20), 2: (LIST, [9, 3, 16]), 3: (TEXT, 21),
         4: (LIST, [7, 8, 10, 22]), 5: (TEXT, 22), 6: (LIST, [14, 15]), 7: (LIST, [13, 15]),
         8: (LIST, [0]), 9: (LIST, [16]), 10: (LIST, [16]), 11: (LIST, [16]), 12: (LIST, [16]),
         13: (LIST, [16]), 14: (LIST, list(range(30, 40))), 15: (LIST, [44, 47]), 16: (LIST, [14]),
         17: (LIST, [14])}
PAGES[4][1].append(15)                  # reset, last in the options
PAGES[6] = PAGES[7] = (LIST, [16])      # opened by nothing: new game and reset ask in the popup
TITLES = {1: 44, 3: 45, 4: 43, 5: 46}   # page title label (second short): the label of the item opening it
r = 0
for p in range(18):
    kind, body = PAGES[p]
    title = TITLES.get(p, 0)
    rec = [kind, title, len(body)] + body if kind == LIST else [kind, title, 1, body]   # text: op 1 = show label
    S[S_PAGE_OFS + p] = r
    S[S_PAGES + r:S_PAGES + r + len(rec)] = rec
    r += len(rec)
assert r <= PAGE_SPACE, r

# ================================================================ b1: world map (level select)
# Coordinates are value/scale pairs (x = v*480/scale); everything at y < 473 (top half shown).
SC = 480
# A chain of six level nodes, each won node opening the next: nodes 0-4 play the flat level (five
# wins earn achievement 5; node 2's has a free agent), node 5 the pit (lost).
SPOTS = [(120, 300), (200, 220), (280, 300), (360, 220), (280, 140), (200, 380)]
# Node 3 also links to node 5 (marker 5): a win there raises node 5, the exit not taken, to level
# 1 (a sign node, texts 158/159). Node 5 is behind gate 0: node 4's win opens it at level 2 (closed,
# text 164) until gate 0 is completed (a round in which a cell catches node 4's bonus agent).
NODES = [(0, x, y, [(n + 1, n)] if n + 1 < len(SPOTS) else []) for n, (x, y) in enumerate(SPOTS)]
NODES[3][3].append((5, 5))
GATES = {5: 0}
BUILDINGS = [(0, 120, 440)]                           # drawn as sprite 608+type
# every link needs a path (Path.path defaults 0): three dots between its nodes
PATHS = [(n, t, [(a[0] + (b[0] - a[0]) * k // 4, a[1] + (b[1] - a[1]) * k // 4) for k in (1, 2, 3)])
         for n, t in [(n, t) for n, (_, _, _, links) in enumerate(NODES) for t, _ in links]
         for a, b in [(SPOTS[n], SPOTS[t])]]
TRACKS = [[(0, 0, 60, 60), (1, 1, 64, 60)]]           # frames: (frame -> sprite 262+frame, flag, x, y)
ANIMS = [(2, 264, 1000, 60 + 40 * k, 420) for k in range(4)]  # frame count, baseFrame sprite, ms, x, y
MARKERS = [(20 + 16 * k, 30) for k in range(27)]       # 27 fixed marker slots (sprite 575+frame)


def pad(data, size):
    assert len(data) <= size, (len(data), size)
    return data + bytes(size - len(data))


nodes = [len(NODES)]
for n, (typ, x, y, links) in enumerate(NODES):
    nodes += [typ, x, SC, y, SC, GATES.get(n, -1), len(links)] + [v for l in links for v in l]   # gate -1: none
b1 = pad(be_i(*nodes), 1084)
b1 += pad(be_i(len(BUILDINGS), *[v for t, x, y in BUILDINGS for v in (t, x, SC, y, SC)]), 224)
paths = [len(PATHS)]
for a, b, pts in PATHS:
    paths += [a, b, len(pts)] + [v for x, y in pts for v in (x, SC, y, SC)]
b1 += pad(be_i(*paths), 3940 - 1308)
tracks = [len(TRACKS)]
for frames in TRACKS:
    tracks += [len(frames)] + [v for f, fl, x, y in frames for v in (f, fl, x, SC, y, SC)]
b1 += pad(be_i(*tracks), 4804 - 3940)
b1 += pad(be_i(*[v for t, base, ms, x, y in ANIMS for v in (t, base, ms, x, SC, y, SC)]), 112)
b1 += pad(be_i(*[v for x, y in MARKERS for v in (x, SC, y, SC)]), 432)
write("b1", pad(b1, B1_SIZE))

# ================================================================ b2: level tables
EFFECT_TYPES, EFFECT_INTS = 30, 18
EFFECT_LIFE_MS, EFFECT_SPRITE = 500, 1000          # effectBaseSprites[t] = sprite base of effect type t
BACKDROP = [0x7090C0, 0x90B070, 0xC0A070, 0x606080, 0x304060]   # theme fill colours
THEME_TABLES = [(3684, 232), (3916, 184), (4100, 232), (4332, 208), (4540, 176)]
b2 = bytearray(B2_SIZE)


def put(buf, off, data):
    buf[off:off + len(data)] = data


put(b2, 804, be_i(*[v for t in range(EFFECT_TYPES) for v in [EFFECT_LIFE_MS] + [0] * (EFFECT_INTS - 1)]))
put(b2, 2964, be_i(*[0] * EFFECT_TYPES))          # effect flags
put(b2, 3084, be_i(*[0] * 2 * EFFECT_TYPES))      # accelerations
put(b2, 3324, be_i(*[1] * EFFECT_TYPES))          # frame count (> 0)
put(b2, 3444, be_i(*[0] * EFFECT_TYPES))          # frame rate
put(b2, 3564, be_i(*[EFFECT_SPRITE] * EFFECT_TYPES))
for d, (off, size) in enumerate(THEME_TABLES):    # fill colour, no layers, -1 terminator
    put(b2, off, be_i(BACKDROP[d], -1))
put(b2, 4716, be_i(-1, 0, 0, 0))                 # shared script: empty (ends at once)
# actor animation lists at b2@0 (animationData, loaded by initState): anim a = [frame count, poses..],
# read by getAnimStart/drawAnimation; anims 0..29 cover every id drawActor and resetCreatures use
# (0..26). Placeholder: one pose each, pose 0 of the (empty) k0 key table.
ANIM_LISTS = 30
put(b2, 0, pad(be_i(*[v for a in range(ANIM_LISTS) for v in (1, 0)]), 804))
TILE_AIR, TILE_GROUND, TILE_BACK, TILE_START, TILE_HOME, TILE_AGENT, TILE_CAMERA, TILE_SCRIPT = range(8)
PATH_BYTES = [0] * 68                             # tile index c -> sprite tileBase + PATH_BYTES[c-1]
PATH_BYTES[TILE_GROUND - 1], PATH_BYTES[TILE_BACK - 1] = GROUND_TILE, BACK_TILE
put(b2, 6528, bytes(PATH_BYTES))
write("b2", bytes(b2))

# ================================================================ b3: levels and scripts
# Level: 11 header bytes, T tile types, W*H tile indexes row by row, row 0 = bottom.
TILE_TYPES = [0, 1, 11, 20, 23, 12, 24, 40, 21, 13]    # air, wall, backdrop, start, home, agent, camera, script pos, anchor, bonus
LEVEL_MAPS = [
    # . air  # ground  b backdrop (unused)  S start  H home  a free agent  c camera  p script position
    # A anchor (a pinned unit the player can link; the ledge nodes take no links)  B bonus agent
    # level 0 (nodes 0-4): flat floor, no pit and no free agents (cells go for agents first), so
    # the cells walk home along the ledge nodes: a won round, which opens the next node
    # level 1 (node 5): a pit wider than the cells' reach (150 units, under five tiles), so a lost
    # round unless the player bridges it in planning: a unit added over it, linked to the two
    # anchors at its left edge (two moves)
    # level 2 (node 2): level 0 with one free agent on the way, which a cell catches and carries
    # level 3 (node 4): level 0 with one bonus agent (tile type 13) on the way: the first cell to
    # catch it saves the bonus and ends the round (catchAgent, state 7), which completes gate 0
    # (completeGate: node 4 counts as won; node 5, if closed behind the gate by then, opens)
    [".............",
     ".............",
     "......c......",
     ".............",
     ".............",
     "..S.......H..",
     "#############"],
    [".............",
     ".....p.......",
     "......c......",
     "...A.........",
     ".............",
     "..SA......H..",
     "####.....####"],
    [".............",
     ".............",
     "......c......",
     ".............",
     ".............",
     "..S...a...H..",
     "#############"],
    [".............",
     ".............",
     "......c......",
     ".............",
     ".............",
     "..S...B...H..",
     "#############"]]
PIT_TRACK = 5                                      # the track (node) that plays level 1
BONUS_TRACK = 4                                    # the track (node) that plays level 3
# Open space is air (type 0, not drawn: the theme's fill colour shows), not type 11: addLedgeUnits
# puts the walking nodes (units 0x1d, every third tile of a ledge) only on solid tiles whose cell
# above is not 1..5, 10 or 11, and measureColumnRun follows a column of type-11 tiles upwards,
# reading the cell above each before its row check (a type-11 column up to the top row reads past
# the map: AIOOBE, level load aborted).
CH = {".": TILE_AIR, "#": TILE_GROUND, "b": TILE_BACK, "S": TILE_START, "H": TILE_HOME,
      "a": TILE_AGENT, "c": TILE_CAMERA, "p": TILE_SCRIPT, "A": 8, "B": 9}
# MOVES: the move budget (initState's moveBudget): links and units the player may add in planning
THEME, MOVES, PIT_MOVES, BONUS_RATE, SPAWN_RATE, CELLS, WRAP, NO_SCRIPT = 0, 30, 4, 0, 30, 2, 0, -1


def level(rows, script, moves):
    w, h = len(rows[0]), len(rows)
    head = [w, h, len(TILE_TYPES), THEME, moves, BONUS_RATE, SPAWN_RATE, CELLS, WRAP, script, 0]
    cells = [CH[c] for row in reversed(rows) for c in row]
    return struct.pack(">%db" % (len(head) + len(TILE_TYPES) + len(cells)), *(head + TILE_TYPES + cells))


# script: records (op, arg0, arg1, time) ending with op -1 (runScript). arg1 is the wait
# (beginScriptWait): 1 the message button, 2 `time` ms, 3 until the camera reaches its scroll
# target. Ops: 1-4 arrow (style = op) at script position arg0 (tile p), 16 arrow at HUD sprite arg0,
# 5 hide the arrow, 6 message labels[arg0], 7 wait, 8 label arg0, 9 label arg0 skipped once flag
# arg1 is set, 10/20 goto label arg1, 11/17 goto label arg1 if flag arg0 is set / not set, 12 set
# flag arg0 (0x8000 + n: the level's own, else a saved story bit), 13 scroll to position arg0 (-1:
# the player unit), 14/15 pause, 18 start over. The main script runs from the top as the intro
# ends; game events (0x8000 + n: 0 play, 4 move budget, 6 pause) run it from their label. Labels
# stand before the one end record: findScriptLabel stops there.
SEEN, ASKED, END = 4, 0x8000, 9
SCRIPTS = [[(-1, 0, 0, 0)],                                         # 0, the pit's: ends at once
           [(17, SEEN, 1, 0), (6, 205, 1, 0), (10, 0, END, 0),          # seen before: one message
            (8, 1, 0, 0), (1, 0, 0, 0), (6, 200, 1, 0), (12, SEEN, 0, 0),  # first message at p
            (12, ASKED, 0, 0), (11, ASKED, 3, 0), (6, 209, 1, 0),          # flag set: skips L209
            (9, 3, SEEN + 1, 0), (13, 0, 3, 0), (16, 6, 0, 0), (6, 201, 1, 0),  # scroll to p
            (5, 0, 0, 0), (7, 0, 2, 1000), (13, -1, 3, 0), (10, 0, END, 0),  # and back
            (8, 0x8000, 0, 0), (14, 0, 0, 0), (3, 0, 2, 1000), (15, 0, 0, 0), (20, 0, 5, 0),
            (8, 0x8004, 0, 0), (2, 0, 2, 1000), (4, 0, 2, 1000), (8, 5, 0, 0), (5, 0, 0, 0), (20, 0, END, 0),
            (8, 0x8006, 0, 0), (18, 0, 0, 0), (8, END, 0, 0), (-1, 0, 0, 0)]]
TUTORIAL = [row + row[0] * 17 for row in LEVEL_MAPS[0]]      # level 0, wider than the screen,
TUTORIAL[1] = TUTORIAL[1][:27] + "p" + TUTORIAL[1][28:]        # with its script position p far right
LEVEL_BANK = 3
b3 = b""
entries = {}
for t, rows in enumerate(LEVEL_MAPS):
    data = level(rows, 0 if t == 1 else NO_SCRIPT, PIT_MOVES if t == 1 else MOVES)
    entries[ENTRY_LEVEL + (PIT_TRACK if t == 1 else BONUS_TRACK if t == 3 else t)] = (LEVEL_BANK, len(b3), len(data))
    b3 += data
for s, recs in enumerate(SCRIPTS):
    data = be_i(*[v for rec in recs for v in rec])
    entries[ENTRY_SCRIPT + s] = (LEVEL_BANK, len(b3), len(data))
    b3 += data
for t in range(1, 30):                             # tracks without own data reuse level 0
    entries.setdefault(ENTRY_LEVEL + t, entries[ENTRY_LEVEL])
data = level(TUTORIAL, 1, MOVES)                   # node 1: the tutorial, script 1
entries[ENTRY_LEVEL + 1] = (LEVEL_BANK, len(b3), len(data))
b3 += data
for e, v in entries.items():
    I[I_ENTRY + 3 * e:I_ENTRY + 3 * e + 3] = v
write("b%d" % LEVEL_BANK, b3)

# ================================================================ k0: animation key table
# short table read by readTweenSpriteOriginX(e) = k0[k0[e+1] + 1]; entry 0 -> record at k0[3..] (zeros:
# origin 0, depth 0). Placeholder: no real key data.
K0 = [0] * K0_SHORTS
K0[0], K0[1] = 1, 2
write("k0", be_h(*K0))

# ================================================================ i
assert len(S) == I_SHORTS and len(I) == I_INTS and len(B) == I_BYTES
write("i", bytes(B) + be_h(*S) + be_i(*I))

if __name__ == "__main__":
    for n in sorted(os.listdir(OUT)):
        print("%-4s %6d bytes" % (n, os.path.getsize(os.path.join(OUT, n))))
