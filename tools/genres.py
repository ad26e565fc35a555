#!/usr/bin/env python3
"""Generator of every resource file the game reads, and of src/main/java/Resources.java.

Regenerate (from the repository root, Python 3, standard library only):

    python3 tools/genres.py

It rewrites src/main/resources/<id> (file names are the bare resource ids, no extension; the game
opens "/" + (id & 4095)) and src/main/java/Resources.java (Resources.sizes[id] = the byte size of
file <id>, which Game.readResource uses as its buffer size), and deletes numbered files there that
it no longer makes. Nothing else is read or written, and the output is the same on every run.

All art is placeholder: plain single-colour images, one colour per sprite entry. The byte formats
follow the parsing code (little-endian throughout):
  * string tables 80..84   Game.loadStrings       int count, then count + 1 zero-terminated strings
  * layouts 20 .. 79       LayoutGroup.loadChildren   23-byte header, records of type 1..4
  * sprite banks           SpriteBank.loadBank    52-byte entry records, key regions, PNG images
  * maps 15, 17            MapLevel.loadLevel     header, name, size, three byte layers
  * tile strips 16, 18     MapLevel.paint         PNG, one row of 16x16 tiles, tile k at x = (k-1)*16
  * splash image 1         PetsApp (loadImage)    PNG
  * sounds                 SoundPlayer            Nokia Smart Messaging ringing tone (Sound type 1;
                                                  the layout is written from the format, untried on a
                                                  device: the emulator's Sound stand-in only times it)
Layouts hold absolute pixel positions for the emulator's default 176x220 screen.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES_DIR = os.path.join(ROOT, "src", "main", "resources")
JAVA_FILE = os.path.join(ROOT, "src", "main", "java", "Resources.java")

SCREEN_W = 176
SCREEN_H = 220
DIALOG_BLUE = 0x384D90   # the fill PetCareScreen and PetsApp.drawPanel use


# --------------------------------------------------------------------------------------------
# Byte helpers (little-endian, as Game.readIntLE / readShort and SpriteBank read them)

def i32(v):
    return struct.pack("<i", v)


def i16(v):
    return struct.pack("<h", v)


def u16(v):
    return struct.pack("<H", v)


# --------------------------------------------------------------------------------------------
# PNG (indexed colour, 8 bits per pixel). SpriteBank.buildImage can swap the PLTE colours for a
# palette resource, so every sprite image is indexed with a one-entry palette.

def png_chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, palette, rows=None):
    """palette: list of (r, g, b); rows: height lists of palette indexes (None = all index 0)."""
    if rows is None:
        rows = [[0] * width for _ in range(height)]
    raw = b"".join(b"\x00" + bytes(row) for row in rows)
    return (b"\x89PNG\r\n\x1a\n"
            + png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + png_chunk(b"PLTE", b"".join(bytes(c) for c in palette))
            + png_chunk(b"IDAT", zlib.compress(raw, 9))
            + png_chunk(b"IEND", b""))


def shade(rgb, step):
    """A lighter or darker variant of rgb, so each animation of a bank has its own colour."""
    f = 0.55 + 0.45 * ((step * 5) % 8) / 7.0
    return tuple(min(255, int(c * f + 40 * (1 - f))) for c in rgb)


# --------------------------------------------------------------------------------------------
# Strings (Game.loadStrings; text widgets and events format %1..%9). Ids not listed are empty.
# All five tables 80..84 carry this same English text; only the language list's own lines
# (343..352) are written in each language.

STRINGS = {
    1: "Main menu",
    2: "Options",
    5: "Select",
    8: "Help",
    9: "Cancel",
    14: "Back",
    16: "On",
    17: "Off",
    24: "Throw",
    28: "Buy",
    35: "Menu",
    36: "Continue",
    37: "Exit the game?",
    38: "Yes",
    39: "No",
    56: "Garden gate",
    69: "Wash",
    70: "Sleep",
    74: "Treat",
    76: "Options",
    78: "Toy",
    80: "Food",
    81: "Brush",
    94: "You do not have enough coins.",
    99: "Feed",
    111: "Loading...",
    112: "Shop",
    114: "Play",
    115: "Praise",
    121: "%1, your pet wants: %2",
    122: "Virtual Pet",
    124: "About",
    152: "Leave the shop",
    158: "Action",
    166: "OK",
    169: "Pet info",
    174: "Scold",
    175: "Garden",
    176: "House",
    178: "Toy box",
    185: "%1 used an item.",
    201: "Cuddle",
    202: "%1\nFully grown.\nAge: %3",
    203: "Collection complete! Bonus: %1",
    209: "Enable sound?",
    216: "%1 (%2)",
    222: "New item unlocked!",
    224: "Well done! +%1 coins",
    234: "Your pet has grown! Bonus: %1",
    272: "%1 likes %2.\n%3\n%4\n%5\n%6",
    273: "%1\nNext: %2\nAge: %3",
    274: "%1\n%3\n%4\n%5\n%6",
    275: "New food: %1",
    276: "New toy: %1",
    282: "Your pet loved it!",
    289: "Pet food",
    290: "Biscuits",
    291: "Ball",
    292: "Squeaky toy",
    293: "Soap",
    294: "Cushion",
    295: "Trophy",
    # Language list (layout 79): 343..347 the prompt line, 348..352 the language names.
    343: "Choose a language",
    344: "Sprache waehlen",
    345: "Choisir la langue",
    346: "Scegli la lingua",
    347: "Elige el idioma",
    348: "English",
    349: "Deutsch",
    350: "Francais",
    351: "Italiano",
    352: "Espanol",
    360: "More games",
    362: "Start with a new pet?",
    363: "Find more games on the web.",
    373: "Come here!",   # room speech when the pet is called; also the more-games popup type
    374: "Happy!",
    375: "Good",
    376: "Needs care",
    377: "Unhappy",
    # Added for the about and help screens (layouts 72 and 73).
    380: "Virtual Pet\n\nLook after your pet: feed it, play with it and keep it clean.\n\n"
         "Placeholder art and text.",
    381: "Arrows: move and choose.\nFire: act or select.\nLeft soft key: actions.\n"
         "Right soft key: menu.\n\nWatch the five meters at the top and keep them filled.",
    # Title menu, options and new-pet screens (TitleScene, OptionsScene, NewGameScene).
    400: "Sound",
    401: "Vibration",
    402: "Virtual Pet",
    403: "New pet",
    404: "More games",
    405: "Exit",
    406: "Name your pet",
    407: "Your name",
    408: "Body",
    409: "Colour",
    410: "Pose",
    411: "Tail",
    412: "Companion",
    413: "Companion colour",
    # Age stage names (GameTables.ageStages; PetScene 202/273).
    420: "Baby",
    421: "Young",
    422: "Adult",
}

# Event texts GameData.TEXT_ID_LISTS names (PetsApp queues them; "%1" = the owner's name where the
# flag is in PetsApp's owner-name list) and other texts the tables name.
STRINGS.update({
    26: "%1, your pet loves you!",
    34: "Your pet forgot a trick.",
    44: "Free gift",
    47: "Bonus gift",
    57: "Garden pass",
    88: "Your pet is healthy.",
    163: "Buy",
    164: "Unlock",
    188: "%1, your pet learned a trick!",
    206: "Get",
    211: "%1, welcome back!",
    213: "Your pet feels better.",
    223: "%1, your pet is filthy!",
    235: "%1, your pet is hungry.",
    301: "Your pet is happy.",
    302: "Your pet is playing.",
    303: "%1, your pet missed you.",
    304: "%1, your pet wants attention.",
    305: "%1, your pet is waiting for you.",
    306: "Your pet had a nap.",
    308: "Your pet found a toy.",
    309: "Your pet is full.",
    310: "Your pet is clean.",
    311: "%1, your pet is well rested.",
    312: "%1, well done!",
    314: "Your pet is growing.",
    315: "Your pet is bored.",
    316: "Your pet made a mess.",
    323: "Your pet is excited.",
    324: "Your pet is sleepy.",
    325: "Your pet needs some care.",
    328: "Your pet is calm.",
    330: "%1, your pet feels lonely.",
    333: "%1, your pet is very lonely!",
    335: "%1, your pet is tired.",
    338: "%1, your pet is sad.",
    339: "%1, your pet is dirty.",
    341: "%1, your pet is bored.",
    342: "%1, your pet is starving!",
    368: "A new day begins.",
    369: "Your pet forgot all its tricks.",
})

STRING_TABLES = [80, 81, 82, 83, 84]


def string_table(strings):
    count = max(strings)
    out = [i32(count)]
    for i in range(count + 1):
        out.append(strings.get(i, "").encode("iso-8859-1") + b"\x00")
    return b"".join(out)


# --------------------------------------------------------------------------------------------
# Layouts (LayoutGroup.loadChildren). Positions and sizes in pixels. A text record (type 3) is a
# box whose top-left is (x, y); a sprite record (type 2) gives the icon's hot spot (x, y), which
# is the image centre for every UI bank below. Level: draw order, higher on top.

ALIGN = {"l": 0, "c": 1, "r": 2}          # Widget.tier: across
VALIGN = {"t": 0, "m": 1, "b": 2}         # Widget.variant: down


def _common(kind, tag, x, y, w, h, level, visible, action):
    return (bytes([kind]) + i32(tag) + i32(action) + bytes([1 if visible else 0])
            + u16(x) + u16(y) + u16(level & 0xFF) + u16(w) + u16(h))


def box(tag, x, y, w, h, level=0, visible=True, action=0):
    """Type 1: plain WidgetBase (draws nothing unless the screen sets a style)."""
    return _common(1, tag, x, y, w, h, level, visible, action)


def fill(tag, x, y, w, h, level=0, visible=True, action=0):
    """Type 4: WidgetBase with style 0 (flat fill in its value colour)."""
    return _common(4, tag, x, y, w, h, level, visible, action)


def text(tag, x, y, w, h, text_id=-1, align="c", valign="m", level=5, visible=True, action=0):
    """Type 3: text widget; text_id -1 leaves it empty for the code to fill."""
    packed = ALIGN[align] << 4 | VALIGN[valign]
    return (_common(3, tag, x, y, w, h, level, visible, action)
            + i32(text_id) + i32(0) + bytes([packed]) + bytes(8))


def sprite(tag, x, y, bank, anim=0, level=5, visible=True, action=0):
    """Type 2: sprite widget showing animation anim of bank (size comes from the bank)."""
    w, h = BANKS[bank]["size"]
    return _common(2, tag, x, y, w, h, level, visible, action) + i32(bank) + bytes([anim])


def layout(children, back=DIALOG_BLUE, w=SCREEN_W, h=SCREEN_H):
    assert len(children) < 256
    header = (bytes(4) + bytes([len(children)]) + i32(-1) + i32(back)
              + u16(0) + u16(0) + u16(0) + u16(w) + u16(h))
    return header + b"".join(children)


def header_bar(text_id=-1):
    return text(99, 0, 0, SCREEN_W, 16, text_id, level=20)


def footer_bar(text_id=-1):
    return text(98, 0, SCREEN_H - 16, SCREEN_W, 16, text_id, level=20)


def room_layout():
    """Layout 20, PetRoomScreen: HUD, popups and the room rect (tag 2002) the map is drawn in."""
    c = [
        header_bar(),                                   # 99: mode label (158, 166, 24)
        footer_bar(),                                   # 98: 35, 14, 9
        box(2002, 0, 16, SCREEN_W, SCREEN_H - 32),      # room rect = map view and popup clamp
        fill(2900, 0, 0, SCREEN_W, 16, level=0),        # black strips under the labels: nothing
        fill(2901, 0, SCREEN_H - 16, SCREEN_W, 16, level=0),  # else repaints outside the map view
        box(2000, 0, 16, SCREEN_W, 22, level=1),        # style 4: panel behind the meters
        box(2001, 128, 40, 46, 16, level=1),            # style 4: panel behind the coin counter
        text(2100, 130, 40, 42, 16, align="r", level=4),  # coin counter (setNumber)
        box(2101, 104, 40, 26, 16, level=1, visible=False),   # style 4: shop coin panel
        sprite(2102, 117, 48, 33, 0, level=3, visible=False),  # shop prompt (coin) icon
        text(2110, 8, 150, 160, 16, level=6, visible=False),  # hint label (hidden every tick)
        box(2133, 8, 42, 160, 44, level=8, visible=False),    # style 8: speech bubble
        text(2130, 12, 44, 152, 40, level=9, visible=False),  # speech text
        box(2135, 14, 28, 16, 16, level=2, visible=False),    # style 5: status icon anchor
        box(4202, 162, 60, 10, 60, level=6, visible=False),   # style 9: throw power bar
        box(6007, 22, 44, 100, 8, level=6, visible=False),    # style 10: timer bar
        sprite(4200, 148, 70, 7, 0, level=7, visible=False),  # thought bubble (frames 0..2)
        box(7001, 0, 0, 40, 28, level=10, visible=False),     # style 8: food bubble
        sprite(7002, 20, 14, 8, 0, level=11, visible=False),  # food icon (frame = need)
        text(7003, 0, 0, 60, 16, level=11, visible=False),    # food label
        sprite(8001, 20, 100, 8, 0, level=11, visible=False),  # hint icon (frame = stat)
        text(8003, 30, 92, 80, 16, align="l", level=11, visible=False),  # hint label 374..377
        box(8004, 8, 88, 110, 24, level=10, visible=False),   # style 7: alert outline
        sprite(2210, 88, 150, 9, 0, level=3, visible=False),  # selection ring
        text(2200, 28, 166, 120, 16, level=12, visible=False),  # choice text (style 4)
        sprite(2220, 20, 174, 6, 3, level=13, visible=False),  # arrow left
        sprite(2221, 88, 158, 6, 0, level=13, visible=False),  # arrow up
        sprite(2222, 156, 174, 6, 1, level=13, visible=False),  # arrow right
        sprite(2223, 88, 190, 6, 2, level=13, visible=False),  # arrow down
        box(2500, 16, 178, 144, 24, level=14, visible=False),  # style 4: menu frame
        text(2501, 30, 182, 116, 16, level=15, visible=False),  # menu label
        sprite(2502, 24, 190, 6, 0, level=15, visible=False),   # menu scroll up
        sprite(2503, 152, 190, 6, 2, level=15, visible=False),  # menu scroll down
        box(2600, 0, 150, SCREEN_W, 54, level=14, visible=False),  # style 4: shop frame
        sprite(2602, 166, 158, 6, 0, level=16, visible=False),  # shop previous page
        sprite(2603, 166, 196, 6, 2, level=16, visible=False),  # shop next page
        fill(2606, 22, 156, 108, 16, level=15, visible=False),  # shop selector bar
        sprite(2610, 12, 164, 33, 0, level=16, visible=False),  # shop row icons (2 rows)
        sprite(2611, 12, 184, 33, 1, level=16, visible=False),
        text(2630, 22, 156, 96, 16, align="l", level=16, visible=False),  # shop row names
        text(2631, 22, 176, 96, 16, align="l", level=16, visible=False),
        box(2640, 120, 160, 38, 8, level=16, visible=False),  # style 6: price bars
        box(2641, 120, 180, 38, 8, level=16, visible=False),
    ]
    # Five meters across the top: icon 3000+i (frame i of bank 5) and bar 4001+i (style 1).
    for i in range(5):
        x0 = 1 + i * 35
        c.append(sprite(3000 + i, x0 + 9, 27, 5, i, level=3))
        c.append(box(4001 + i, x0 + 20, 19, 9, 17, level=2))
    # Key-sequence step icons; the code spaces them 25 px apart around the last one's position.
    for i in range(5):
        c.append(sprite(2230 + i, 88, 120, 10, 0, level=12, visible=False))
    return layout(c, back=0x000000)


def dialog_layout():
    """Layout 22, PetCareScreen (= PetsApp's Dialog): title, up to 16 buttons, cursor, toggles.
    layout() re-places title and buttons in a centred column; only their sizes count."""
    c = [
        text(50, 13, 0, 150, 28, level=5),              # title (text or raw bytes from code)
        box(100, 11, 30, 154, 22, level=2),             # cursor: style 5, offset -2,-2 px
        footer_bar(),                                   # 98: text 5 in modes 209 and 1
        text(2001, 13, 30, 150, 18, align="r", level=6, visible=False),  # mode 2: on/off
        text(2002, 13, 48, 150, 18, align="r", level=6, visible=False),
    ]
    for k in range(1, 17):                              # buttons; y (action) set by addSlot
        c.append(text(k, 13, 30 + (k - 1) * 18, 150, 18, level=4, action=1))
    return layout(c)


def message_layout():
    """Layout 23, Carousel: title 7000, paged body 7001, page arrows 7004/7005."""
    return layout([
        text(7000, 8, 4, 160, 18, level=5),
        text(7001, 8, 32, 160, 160, valign="t", level=5),
        sprite(7004, 88, 25, 6, 0, level=6, visible=False),
        sprite(7005, 88, 198, 6, 2, level=6, visible=False),
        footer_bar(14),
    ])


def info_layout():
    """Layout 71, PetScene: pet anchor 602, status bar 603 (arrives last), info text 600."""
    return layout([
        header_bar(169),
        text(600, 8, 126, 160, 76, valign="t", level=5),     # info text
        box(607, 48, 22, 80, 80, level=1),                   # style 5 frame behind the pet
        box(602, 58, 32, 60, 60, level=3),                   # anchor: pet parts centred on it
        sprite(605, 16, 62, 6, 3, level=6, visible=False),   # left item (other view)
        sprite(606, 160, 62, 6, 1, level=6),                 # right item
        footer_bar(14),
        text(603, 0, 106, SCREEN_W, 18, level=5),            # status bar, after 600/605/606
    ])


def page_layout(title_id, body_id):
    """Layouts 72 (about) and 73 (help): plain LayoutGroup pages; any key closes them."""
    return layout([
        header_bar(title_id),
        text(1, 8, 22, 160, 176, body_id, align="l", valign="t", level=5),
        footer_bar(14),
    ])


def language_layout():
    """Layout 79, the language list (SceneNode typeId-26 tags): items 1..5 with action = language
    id, markers 200 (name, 348..352) and 201 (prompt, 343..347), footer 98 (text 5)."""
    c = [
        text(200, 0, 4, SCREEN_W, 18, 348, level=5),
        text(201, 0, 24, SCREEN_W, 18, 343, level=5),
        fill(100, 13, 56, 150, 18, level=2),            # cursor bar (flat fill)
        footer_bar(5),
    ]
    for k in range(1, 6):
        c.append(text(k, 13, 56 + (k - 1) * 22, 150, 18, 347 + k, level=4, action=k))
    return layout(c)


LAYOUTS = {
    20: room_layout,
    22: dialog_layout,
    23: message_layout,
    71: info_layout,
    72: lambda: page_layout(124, 380),
    73: lambda: page_layout(8, 381),
    79: language_layout,
}


# --------------------------------------------------------------------------------------------
# Sprite banks (SpriteBank.loadBank, read by Badge). Entry i = animation i; its regions are the
# key frames (value = key time in ms, info = the key's cell in the image, always 0,0 here, points
# = attach points in px from the image's top-left). Origin = hot spot in px.

def centre_points(w, h):
    return [(w // 2, h // 2)] * 5


def body_points(w, h):
    # 0 centre, 1 head, 2 front hand, 3 back hand, 4 top (carried item)
    return [(w // 2, h // 2), (w // 2, 2), (w - 4, h // 2), (4, h // 2), (w // 2, h // 5)]


BANKS = {
    # id: size, origin ("c" centre, "f" feet = bottom centre), animations, keys, key ms, colour
    2: dict(size=(24, 24), origin="c", anims=4, keys=2, ms=200, rgb=(240, 200, 40)),   # logo/status
    3: dict(size=(24, 24), origin="c", anims=4, keys=2, ms=200, rgb=(240, 120, 40)),   # status (mode 1)
    4: dict(size=(32, 32), origin="f", anims=40, keys=6, ms=150, rgb=(230, 150, 90)),  # the pet
    5: dict(size=(12, 12), origin="c", anims=6, keys=1, ms=500, rgb=(90, 200, 240)),   # meter icons
    6: dict(size=(9, 9), origin="c", anims=6, keys=1, ms=500, rgb=(255, 255, 255)),    # arrows
    7: dict(size=(20, 16), origin="c", anims=6, keys=2, ms=300, rgb=(250, 250, 250)),  # thought
    8: dict(size=(12, 12), origin="c", anims=8, keys=1, ms=500, rgb=(120, 220, 120)),  # need icons
    9: dict(size=(28, 10), origin="c", anims=6, keys=2, ms=250, rgb=(255, 230, 0)),    # ring
    10: dict(size=(16, 16), origin="c", anims=8, keys=1, ms=500, rgb=(200, 120, 255)),  # steps
    11: dict(size=(16, 16), origin="f", anims=8, keys=4, ms=200, rgb=(160, 80, 40)),   # object kind 3
    12: dict(size=(16, 16), origin="f", anims=8, keys=4, ms=200, rgb=(60, 120, 200)),  # object kind 4
    13: dict(size=(12, 12), origin="f", anims=8, keys=4, ms=200, rgb=(220, 40, 40)),   # ball, kind 2
    14: dict(size=(16, 16), origin="f", anims=8, keys=4, ms=200, rgb=(40, 160, 60)),   # object kind 5
    32: dict(size=(16, 16), origin="c", anims=2, keys=1, ms=500, rgb=(255, 220, 60)),  # loading
    33: dict(size=(10, 10), origin="c", anims=6, keys=1, ms=500, rgb=(250, 200, 0)),   # coin/shop
    # Pet part banks for PetScene (GameTables.partSprites / companionSprites sprite ids).
    34: dict(size=(24, 24), origin="c", anims=8, keys=2, ms=250, rgb=(230, 150, 90)),
    35: dict(size=(24, 24), origin="c", anims=8, keys=2, ms=250, rgb=(200, 120, 70)),
    36: dict(size=(24, 24), origin="c", anims=8, keys=2, ms=250, rgb=(250, 190, 140)),
    37: dict(size=(24, 24), origin="c", anims=8, keys=2, ms=250, rgb=(170, 110, 60)),
    38: dict(size=(32, 12), origin="c", anims=8, keys=1, ms=500, rgb=(40, 40, 40)),    # shadow
}

# Loading icons: frame 0 is the empty icon, frame 1 the full one (PetsApp.drawLoading).
BANK_COLOURS = {32: [(90, 90, 110), (255, 220, 60)]}


def bank(spec, bank_id):
    w, h = spec["size"]
    ox, oy = (w // 2, h // 2) if spec["origin"] == "c" else (w // 2, h - 1)
    points = body_points(w, h) if spec["origin"] == "f" else centre_points(w, h)
    n = spec["anims"]
    colours = BANK_COLOURS.get(bank_id) or [shade(spec["rgb"], a) for a in range(n)]
    images = [png(w, h, [colours[a]]) for a in range(n)]
    records_end = 16 + 52 * n
    regions = b""
    for a in range(n):
        for k in range(spec["keys"]):
            regions += i32(k) + i32(spec["ms"]) + i16(0) + i16(0)
            regions += b"".join(i16(px) + i16(py) for px, py in points)
    offset = records_end + len(regions)          # no boxes; images follow the regions
    records = b""
    for a in range(n):
        records += (i32(len(images[a])) + i16(0) + i16(ox) + i16(oy) + i16(w) + i16(h)
                    + i16(0) + bytes(2) + i16(len(points)) + bytes(4) + i32(offset) + bytes(4)
                    + i32(spec["keys"]) + i32(0) + bytes(12))
        offset += len(images[a])
    return bytes(12) + i32(n) + records + regions + b"".join(images)


# --------------------------------------------------------------------------------------------
# Maps (MapLevel.loadLevel) and their tile strips. Map pixels = screen pixels of the room. The
# floor is the diamond the isometric projection (MapLevel.initMatrices) makes of the bounce
# square; marker cells (layer C) set the rects MapLevel needs:
#   1 / 2     top / bottom vertex of the floor diamond (bounce bounds of every actor)
#   101 / 102 left / right end of the walk line (random-walk clamp, player start)
#   201 / 202 left / right end of the zone (the hand is centred in it)
#   111       anchor;  3, 4, 8  room objects (kind 3 sprite 11, kind 4 sprite 12, kind 2 sprite 13)

MAP_W, MAP_H = 32, 16          # tiles of 16 px: 512 x 256 px
FLOOR_CX, FLOOR_TOP, FLOOR_BOTTOM = 15, 4, 10  # column and rows of the diamond's vertices

MAPS = {
    # map id: name, tile strip id, tile colours (1 wall, 2 floor, 3 floor edge, 4 spare)
    15: ("house", 16, [(90, 80, 120), (200, 170, 120), (170, 140, 100), (90, 70, 50)]),
    17: ("garden", 18, [(110, 170, 230), (90, 180, 70), (70, 150, 60), (60, 110, 40)]),
}

MARKERS = {
    (FLOOR_CX, FLOOR_TOP): 1, (FLOOR_CX, FLOOR_BOTTOM): 2,
    (12, 7): 101, (19, 7): 102,
    (13, 7): 201, (18, 7): 202,
    (15, 7): 111,
    (13, 6): 3, (17, 8): 4, (16, 9): 8,
}


def inside_floor(col, row):
    """Cell centre inside the floor diamond (4:1, from the projection's 0.707 / 0.177)."""
    cx, cy = col * 16 + 8, row * 16 + 8
    mid_x = FLOOR_CX * 16 + 8
    top, bottom = FLOOR_TOP * 16, FLOOR_BOTTOM * 16 + 16
    half_h = (bottom - top) / 2.0
    mid_y = top + half_h
    return abs(cy - mid_y) / half_h + abs(cx - mid_x) / (4 * half_h) <= 1.0


def pad4(n):
    return bytes(((n + 3) & ~3) - n)


def game_map(name):
    cells = MAP_W * MAP_H
    tiles = bytearray(cells)
    for row in range(MAP_H):
        for col in range(MAP_W):
            if inside_floor(col, row):
                edge = not all(inside_floor(col + dx, row + dy)
                               for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)))
                tiles[row * MAP_W + col] = 3 if edge else 2
            else:
                tiles[row * MAP_W + col] = 1
    markers = bytearray(cells)
    for (col, row), value in MARKERS.items():
        markers[row * MAP_W + col] = value
    name_bytes = name.encode("ascii") + b"\x00"
    return (bytes(24) + name_bytes + pad4(len(name_bytes)) + bytes(4)
            + u16(MAP_W) + u16(MAP_H) + bytes(12)
            + bytes(tiles) + pad4(cells)
            + bytes(cells) + pad4(cells)          # middle layer, skipped by MapLevel
            + bytes(markers) + pad4(cells))


def tile_strip(colours):
    rows = [[x // 16 for x in range(16 * len(colours))] for _ in range(16)]
    for x in range(16 * len(colours)):           # a darker top line shows the tile grid
        rows[0][x] = len(colours)
    return png(16 * len(colours), 16, colours + [tuple(c // 2 for c in colours[0])], rows)


def check_map_rects():
    """Mirrors MapLevel's marker maths (cell centre +-8 px, << 12, inverse matrix) and checks that
    the walk line and the zone lie inside the bounce square."""
    def inverse(x, y):
        return (2901 * x + -11607 * y) >> 12, (2901 * x + 11606 * y) >> 12

    def centre(col, row):
        return (col * 16 + 8) << 12, (row * 16 + 8) << 12
    where = dict((v, k) for k, v in MARKERS.items())
    half = 8 << 12
    p = [centre(*where[1])[0] - half, centre(*where[1])[1] - half,
         centre(*where[2])[0] + half, centre(*where[2])[1] + half]
    saved = [0] * 4
    saved[0], saved[3] = inverse(p[0] + p[2] >> 1, p[3])
    saved[2], saved[1] = inverse(p[0] + p[2] >> 1, p[1])
    for a, b in ((101, 102), (201, 202)):
        x0, y0 = inverse(centre(*where[a])[0] - half, centre(*where[a])[1] - half)
        x1, y1 = inverse(centre(*where[b])[0] + half, centre(*where[b])[1] + half)
        assert saved[0] < x0 < x1 < saved[2] and saved[1] < y0 < y1 < saved[3], (a, b)


# --------------------------------------------------------------------------------------------
# Sounds: Nokia Smart Messaging ringing tones (com.nokia.mid.sound.Sound type 1). Each id gets a
# few notes of its own so the files differ; 95 is the looped title tune.

SOUND_IDS = [95] + list(range(39, 49))


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, width):
        self.bits += [(value >> (width - 1 - i)) & 1 for i in range(width)]

    def align(self):
        while len(self.bits) % 8:
            self.bits.append(0)

    def data(self):
        self.align()
        return bytes(int("".join(map(str, self.bits[i:i + 8])), 2)
                     for i in range(0, len(self.bits), 8))


def tone(seed, notes):
    b = Bits()
    b.put(2, 8)                     # command length
    b.put(0b0100101, 7)             # ringing tone programming
    b.align()
    b.put(0b0011101, 7)             # sound
    b.put(0b001, 3)                 # basic song type
    b.put(0, 4)                     # no title
    b.put(1, 8)                     # one pattern
    b.put(0, 3); b.put(0, 2); b.put(0, 4)   # pattern header: A part, no loop
    b.put(3 + notes, 8)             # instruction count
    b.put(0b010, 3); b.put(2, 2)    # scale
    b.put(0b100, 3); b.put(20, 5)   # tempo
    b.put(0b101, 3); b.put(12, 4)   # volume
    for n in range(notes):
        b.put(0b001, 3)
        b.put(1 + (seed * 3 + n * 5) % 12, 4)   # note C..B
        b.put(3 + n % 2, 3)                     # 1/8 or 1/16 note
        b.put(0, 2)
    b.align()
    b.put(0, 8)                     # command end
    return b.data()


# --------------------------------------------------------------------------------------------

def build():
    files = {}
    files[1] = png(120, 60, [(240, 200, 40)])          # splash image (centred on black)
    for tid in STRING_TABLES:
        files[tid] = string_table(STRINGS)
    for lid, make in LAYOUTS.items():
        files[lid] = make()
    for bid, spec in BANKS.items():
        files[bid] = bank(spec, bid)
    check_map_rects()
    for mid, (name, strip_id, colours) in MAPS.items():
        files[mid] = game_map(name)
        files[strip_id] = tile_strip(colours)
    for n, sid in enumerate(SOUND_IDS):
        files[sid] = tone(sid, 8 if sid == 95 else 2 + n % 3)
    return files


def java_source(files):
    size = max(files) + 1
    values = [len(files.get(i, b"")) for i in range(size)]
    lines = []
    for start in range(0, size, 10):
        lines.append("        " + ", ".join(str(v) for v in values[start:start + 10]) + ",")
    return ("/**\n"
            " * Generated by tools/genres.py (python3 tools/genres.py): do not edit. sizes[id] is the\n"
            " * byte size of resource file /id, the buffer Game.readResource fills; 0 = no file.\n"
            " */\n"
            "public class Resources {\n"
            "    public static int[] sizes = {\n"
            + "\n".join(lines) + "\n"
            "    };\n"
            "}\n")


def main():
    files = build()
    os.makedirs(RES_DIR, exist_ok=True)
    for name in os.listdir(RES_DIR):                   # drop files of ids no longer made
        if name.isdigit() and int(name) not in files:
            os.remove(os.path.join(RES_DIR, name))
    for rid, data in sorted(files.items()):
        with open(os.path.join(RES_DIR, str(rid)), "wb") as f:
            f.write(data)
    with open(JAVA_FILE, "w") as f:
        f.write(java_source(files))
    print("wrote %d resources to %s and %s" % (len(files), RES_DIR, JAVA_FILE))


if __name__ == "__main__":
    main()
