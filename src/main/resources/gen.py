#!/usr/bin/env python3
"""Writes the game's resources beside this file: i (images), s (sprite sets), l0 (texts),
d (game data), m (level maps and scripts) and l (level stages). All art is blank placeholders and all texts are plain.
Run from anywhere: python3 src/main/resources/gen.py (Python 3, standard library only)."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
MESSAGE_COUNT = 40


def u8(v): return struct.pack('>B', v & 0xff)
def u16(v): return struct.pack('>H', v & 0xffff)
def s32(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return u16(len(b)) + b  # ASCII/Latin-1 texts only


def png(w, h, c0, c1=None, split=None):
    """An indexed 1-bit PNG with its PLTE chunk right after IHDR (palette data from byte 41).
    One flat colour, or two: split 'v' gives the bottom half c1, 'h' the right half."""
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = b''
    for y in range(h):
        bits = [1 if (split == 'v' and y >= h // 2) or (split == 'h' and x >= w // 2) else 0 for x in range(w)]
        bits += [0] * (-w % 8)
        rows += b'\0' + bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
    pal = b''.join(struct.pack('>I', c)[1:] for c in (c0, c1 if c1 is not None else c0))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', pal) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


# ---- "/i": 4 splash entries, images[1..95] (file entry k + 3), then the sprite strips of "/s".
GREY, DARK, BLUE, FRAME, LIGHT, GOLD, RED, GREEN = 0x808080, 0x202838, 0x203a60, 0x34486c, 0xc8d0e0, 0xe0b030, 0xc03030, 0x30a040
IMAGES = {  # k: (w, h, colour, second colour, split)
    1: (176, 24, FRAME), 2: (10, 12, LIGHT, GREY, 'v'), 3: (14, 10, GREEN), 4: (14, 10, RED), 5: (14, 10, GREY),
    6: (8, 8, GREY), 7: (24, 14, GREEN), 8: (24, 14, RED), 9: (176, 208, BLUE), 10: (24, 22, FRAME),
    11: (36, 48, FRAME), 12: (24, 10, DARK), 13: (8, 8, GREY), 20: (16, 16, FRAME), 21: (16, 16, DARK),
    22: (16, 2, LIGHT), 23: (16, 2, GREY), 24: (10, 12, LIGHT, GREY, 'v'), 25: (12, 10, LIGHT, GREY, 'h'),
    26: (12, 10, GREY, DARK, 'h'), 27: (24, 24, DARK), 28: (46, 20, GREY, DARK, 'v'), 29: (16, 16, GREY),
    30: (12, 12, GREY), 31: (12, 12, GOLD), 32: (12, 12, GREY), 33: (12, 12, GOLD), 34: (14, 10, GOLD),
    35: (14, 10, GOLD), 36: (14, 10, GOLD), 37: (8, 6, GOLD), 38: (14, 10, GOLD), 39: (8, 8, GREY),
    40: (10, 12, GOLD), 41: (40, 20, FRAME), 42: (40, 20, FRAME), 43: (6, 10, LIGHT), 44: (6, 10, LIGHT),
    45: (16, 4, DARK), 46: (120, 80, FRAME), 47: (8, 8, GREY), 93: (176, 2, LIGHT), 94: (176, 12, FRAME),
    95: (352, 140, GREEN),
}
for k in range(14, 20):
    IMAGES[k] = (10, 10, GOLD if k in (15, 19) else LIGHT)
for k in range(48, 93):
    IMAGES[k] = (16, 16, GREY)  # item icons 0..44
DEFERRED = {27, 46} | set(range(48, 96))  # read again with loadAll where the code needs them
SPLASH = [(96, 48, c) for c in (GREY, FRAME, DARK, GREY)]

# ---- "/s": sprite sets 0..99 (AssetLoader.load); each names the "/i" entry of its one-cell strip.
def sprite_sets():
    sets = []
    def add(w, h, ox, oy, colour, anims):  # anims: list of (frames, ticks, op, loop)
        sets.append((w, h, ox, oy, colour, anims))
    for s in range(100):
        if s <= 8:      # units: 51 animations of 5 frames or more, played once and reported to runOp
            # 42..44 (close attacks) land on frame 4..9 by set and facing, 45..49 (shots) on frame 5
            add(12, 14, 6, 14, 0x4060c0, [(5, 2, s, 0)] * 42 + [(10, 2, s, 0)] * 3 + [(6, 2, s, 0)] * 5 + [(5, 2, s, 0)])
        elif s == 9:    # KO banner
            add(64, 16, 32, 8, GOLD, [(1, 20, 9, 0)])
        elif s == 10:   # bolt, frames 0..2
            add(6, 6, 3, 3, LIGHT, [(3, 2, -1, 1)])
        elif s in (11, 15, 16, 18):  # highlight, bonus, blink, cancel
            add(16, 16, 0, 0, LIGHT, [(4, 2, s, 0)])
        elif s == 17:   # confirm
            add(16, 16, 0, 0, LIGHT, [(4, 2, 17, 0)] * 2)
        elif s in (12, 13, 14):  # fire, effect box, ice: projectile and particle kinds
            add(6, 6, 3, 3, (RED, GOLD, LIGHT)[s - 12], [(2, 2, -1, 1)] * 15)
        elif s == 19:   # hint, action icon, effect
            add(8, 8, 4, 4, GOLD, [(2, 4, -1, 1)] * 10)
        elif s == 20:   # path cursor pieces
            add(6, 6, 3, 3, GOLD, [(2, 4, -1, 1)] * 12)
        elif s == 21:   # command arrows
            add(8, 8, 4, 4, LIGHT, [(1, 4, -1, 1)] * 31)
        elif s == 22:   # overlay (the turn strip's marker)
            add(24, 24, 12, 0, FRAME, [(1, 4, -1, 1)])
        elif s == 24:   # footer: Battle draws it at (116, 128), between the speaker's name and the message
            add(8, 8, 4, 8, FRAME, [(1, 4, -1, 1)])
        elif s == 23:   # tutorial box
            add(16, 16, 8, 16, GOLD, [(2, 4, -1, 1)] * 3)
        elif s == 25:   # map nodes and props
            add(10, 10, 5, 5, GOLD, [(2, 6, -1, 0)] * 11)
        elif s in (26, 27):  # map path pieces
            add(8, 4, 4, 2, LIGHT, [(1, 4, -1, 0)] * 9)
        elif s == 42:   # spinner
            add(16, 16, 8, 8, LIGHT, [(4, 3, -1, 1)] * 2)  # 2: also the portrait of characterId 14
        elif s == 48:   # text scroller
            add(8, 8, 4, 4, LIGHT, [(2, 6, -1, 1)] * 2)
        elif s < 48:    # portrait icon of characterId s - 28
            add(16, 16, 8, 18, 0x6080d0, [(4, 6, -1, 1)] * 2)
        elif s < 99:    # level objects: 0 idle, 1 break or use
            add(16, 16, 0, 0, 0x806040, [(1, 4, -1, 1), (3, 2, s, 0)])
        else:           # the level banner
            add(120, 24, 60, 0, FRAME, [(1, 30, -1, 0)])  # SlotGame draws it at y 104, its text at 112
    return sets


def write_images_and_sprites():
    entries = [(0, png(*e)) for e in SPLASH]
    for k in range(1, 96):
        entries.append((1 if k in DEFERRED else 0, png(*IMAGES[k])))
    strips, sdata = {}, bytearray(u8(100))
    for w, h, ox, oy, colour, anims in sprite_sets():
        if (w, h, colour) not in strips:
            strips[(w, h, colour)] = len(entries)
            entries.append((0, png(w, h, colour)))
        sdata += u16(strips[(w, h, colour)]) + bytes([w, h, ox & 0xff, oy & 0xff, len(anims)])
        for n, ticks, op, loop in anims:
            sdata += u8(n) + bytes(3 * n) + bytes([ticks, op & 0xff, loop])
    with open(os.path.join(HERE, 'i'), 'wb') as f:
        for flags, data in entries:
            f.write(u8(flags) + u16(len(data)) + data)
    with open(os.path.join(HERE, 's'), 'wb') as f:
        f.write(sdata)


# ---- "/l0": two UTF strings, then nine counted string arrays (SlotGame.loadTexts).
def menu_texts():
    t = ['Text %d' % i for i in range(99)]
    named = {
        1: 'New game', 2: 'Continue', 3: 'Options', 4: 'About', 5: 'Credits', 7: 'Exit', 8: 'Resume',
        9: 'Play with sound?', 12: 'Are you sure?', 13: 'Quit to the main menu?', 14: 'Volume', 18: 'Off',
        19: 'High scores', 20: 'Loading', 21: 'Quit', 22: 'Sound', 23: 'Music and effects', 24: 'Effects only',
        27: 'Slot', 28: 'Empty', 29: 'Name', 30: 'Time', 31: 'Levels', 32: 'Score', 33: 'Overwrite this slot?',
        34: 'Choose a slot', 35: 'Save slots', 36: 'Start a new game? The progress in this slot is lost.',
        37: 'Collection', 39: 'Party', 40: 'Retry', 41: 'Retreat', 42: 'Level', 43: 'Defense', 44: 'Attack',
        45: 'Power', 46: 'Weight', 47: 'Range', 48: 'Element', 49: 'Min. attack', 50: 'Armor', 51: 'Battle',
        53: 'Level', 54: 'Victory', 55: 'Defeat', 56: 'Summary', 57: 'Kills', 58: 'Losses', 59: 'Turns',
        60: 'Score', 61: 'Reward', 62: 'Bonus', 63: 'None', 64: 'Level up', 65: 'None', 75: 'Terrain',
        76: 'Training', 85: 'A new campaign begins. Lead your party across the map and win its battles.',
        86: 'Paused. Press 5 to go on.', 88: 'Final score', 98: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ',
    }
    for e in range(1, 6):
        named[65 + e] = 'Element %d' % e
    for e in range(1, 5):
        named[70 + e] = 'Terrain %d' % e
    for i, name in enumerate(CATEGORY_NAMES):
        named[77 + i] = name
    for i, s in named.items():
        t[i] = s
    return t


UNIT_NAMES = (['Soldier %d' % (i + 1) for i in range(10)] + ['Ally %d' % (i + 1) for i in range(6)]
              + ['Captain'] + ['Enemy %d' % (i + 1) for i in range(3)])
CATEGORY_NAMES = ['Weapons I', 'Weapons II', 'Weapons III', 'Armor', 'Accessories', 'Skills', 'Rewards', 'Allies']
# The item ids these name (SlotGame.itemCategories, which no resource holds): 0..4 | 5..12 | 13..18, 28 |
# 19..27, 29 | 30..35 | 36..44 | 45..51 | 52..56
ITEM_NAMES = (['Weapon %d' % (i + 1) for i in range(19)] + ['Armor %d' % (i + 1) for i in range(9)]
              + ['Weapon 20', 'Armor 10'] + ['Accessory %d' % (i + 1) for i in range(6)]
              + ['Skill %d' % (i + 1) for i in range(9)] + ['Reward %d' % (i + 1) for i in range(4)]
              + ['Ally healing', 'Ally weapons', 'Ally charms']
              + ['%s joins' % UNIT_NAMES[u] for u in (8, 9, 10, 11, 12)])
KIND_WORDS = {'Weapo': 'A weapon.', 'Armor': 'Armor.', 'Acces': 'An accessory.', 'Skill': 'A skill.',
              'Rewar': 'A reward.'}
# Training (level 22) dialogs: Battle shows messages[i] and tutorialTexts[i] for i in 1..24, at the steps of its
# scripted tutorial (Battle.update, handleAction: placement, moves, icons and turns per stage).
TRAINING = {
    1: 'Welcome to training. This battle teaches you the basics.',
    2: 'An enemy is near. Press 5 to set up your unit.',
    3: 'Place your unit on the marked square and press 5.',
    4: 'All units are placed. The fight begins.',
    5: 'You are hit. Move to the marked square: arrow keys, then 5.',
    6: 'Heal the wound: choose the right icon and press 5 twice.',
    7: 'The enemy shoots again. Your turn comes next.',
    8: 'Now attack: choose the top icon, then the enemy, and press 5.',
    9: 'All enemies are beaten. This part of the training is done.',
    13: 'Place your units on the marked squares.',
    14: 'All units are placed. A unit that waits keeps its place: choose the left icon.',
    15: 'Move your second unit to the marked square and let it wait.',
    16: 'Move next to the enemy and strike it with the right icon.',
    18: 'Place your units on the marked squares.',
    19: 'Place the last unit on the marked square.',
    20: 'This unit waits: choose the left icon.',
    21: 'This unit throws from afar: choose the right icon and aim at the marked enemy.',
    22: 'The last part of the training. Place your units.',
    23: 'Beat every enemy to finish the training.',
    24: 'Well done. The training is over.',
}
STORY_EXTRA = {24: '%s leaves the party.' % UNIT_NAMES[11], 25: '%s leaves the party.' % UNIT_NAMES[12]}


def text_arrays():
    tutorial = ['Training hint %d.' % i for i in range(30)]
    messages = ['Message %d.' % i for i in range(MESSAGE_COUNT)]
    for i, s in TRAINING.items():
        tutorial[i] = messages[i] = s
    tutorial[0] = 'This is the world map. Press 5 to start the training.'
    tutorial[25] = 'Choose a place on the map with the arrow keys and press 5 to see its battle.'
    tutorial[26] = 'Party setup: choose up to four units and their gear, then press the left soft key.'
    tutorial[27] = 'New allies can now join your party.'
    tutorial[28] = '%s can now join your party.' % UNIT_NAMES[13]
    tutorial[29] = 'Training complete. Your party is ready.'
    for i, s in SCRIPT_MESSAGES.items():
        messages[i] = s
        if i < 25:
            tutorial[i] = s
    levels = []
    for n in range(25):
        levels += ['Training: learn to move and fight.' if n == 0 else 'Level %d: defeat the enemy units.' % n,
                   'Chapter note %d.' % n]
    levels[48], levels[49] = 'Level 9: defeat the enemy units.', 'Level 20: defeat the enemy units.'
    status = ['Training is complete.'] + ['Level %d is won.' % n for n in range(1, 24)] + [
        'The war is over. Thank you for playing.', 'The battle is lost. Try again.',
        'All your units have fallen.', 'Game over.']
    story = []
    for c in range(8):
        story += ['Decision %d: do you agree?' % (c + 1), 'Decision %d: you agree.' % (c + 1),
                  'Decision %d: you refuse.' % (c + 1)]
    story += [STORY_EXTRA[24], STORY_EXTRA[25]]
    descriptions = []
    for name in ITEM_NAMES:
        descriptions.append('%s. %s' % (name, KIND_WORDS.get(name[:5], 'A reward.')))
    return [menu_texts(), UNIT_NAMES, ITEM_NAMES, tutorial, levels, descriptions, status, messages, story]


def write_texts():
    out = utf('Credits||Art and texts are placeholders.||Version') + utf(
        'About||A turn-based tactics game. Lead your party across the map, move your units on the '
        'battle field and beat the enemy units.')
    for array in text_arrays():
        out += u16(len(array)) + b''.join(utf(s) for s in array)
    with open(os.path.join(HERE, 'l0'), 'wb') as f:
        f.write(out)


# ---- "/d": Battle.loadData. Items, unit templates, enemy kinds, map nodes, chapters, tunes, props,
# then MapRenderer's section (walk steps per unit type).
def item(i):
    """minLevel, minAttack, power, range, weight, element. Weapons 9..12 want attack 25 (the party setup
    warns at a gap of 1..10) and 14..18 want 35 (a gap of 11 or more blocks the start); the rest want none."""
    if i < 19:
        need = 25 if 9 <= i <= 12 else 35 if i >= 14 else 0
        return bytes([0, need, 10 + i // 2, 6, 10, 1 + (i + 2) % 4])  # weapons
    if i < 21:  # 19, 20: lobbed shots with ammo; their blast is all their damage (unit 5's in training)
        return bytes([0, 0, 24, 4, 10, 1 + i % 4])
    if i < 28:  # 21..27: attacks on a unit beside (Battle.selectAction, moveSelection: range 0)
        return bytes([0, 0, 5 + i - 19, 0, 10, 1 + i % 4])
    if i < 30:
        return bytes([0, 0, 5 + i - 19, 4, 10, 1 + i % 4])    # armor
    if i < 36:
        return bytes([0, 0, 2 + i - 30, 0, 5, 1 + i % 4])     # accessories: power is armor
    return bytes([0, 0, 10, 0, 10, 50])                       # skills: element is a percentage


# Enemy kinds: type, level, def, atk, hp, weapon, armor, accessory (-1 = none).
# Kind 3 opens the training (wait 110 - def = 69 against the party's 70): it shoots first, so the first
# unit has a wound to heal on its first turn, and its third turn comes after the unit's second, as
# Battle's tutorial asks (messages 5 to 8). Kind 0, the levels' first foe, outlasts a shot (hp 40), so a
# level's fight has foe turns and counterattacks.
ENEMIES = [(1, 2, 30, 10, 40, 0, -1, -1), (2, 3, 30, 12, 14, 5, -1, -1), (4, 3, 35, 12, 16, 13, -1, -1),
           (1, 2, 41, 10, 12, 0, -1, -1), (1, 2, 38, 10, 12, 0, -1, -1)]
# Training stage 2 (Battle's placement and moves): the order is unit 4 (wait 70), the two kind-4 foes
# (72), unit 5 (75), unit 1 (80); in stage 1 the kind-2 foe (75) comes between units 4 and 1.
STAMINA = {1: 30, 5: 35}
# Chapters: the node ids of each; a route takes 0, 1, 2, 3|4, 5, 6|7|8|9, 10|11, 12|13, 14|15|16|17, 18.
CHAPTERS = [[0], [1, 2], [3, 22], [4], [5], [6, 7], [8], [9], [10], [24], [11, 23], [12], [13], [14],
            [15, 18], [16], [17, 20], [19, 25], [21]]
LEVEL_OF_NODE = [22] + list(range(1, 22)) + [0, 1, 9, 20]  # node -> "/l" record (21 final, 22 training)
# node: (reward, bonus, prop); items 52..56 let units 8..12 join, 49 brings units 13..15
REWARDS = {1: (1, 20, -1), 2: (52, -1, -1), 3: (2, 31, 0), 22: (3, -1, -1), 4: (53, 22, -1), 5: (53, 22, -1),
           6: (49, 23, -1), 7: (55, -1, -1), 8: (54, 50, 1), 9: (54, 50, 1), 10: (54, 51, 1), 24: (54, 51, 1),
           11: (56, 32, -1), 23: (4, -1, -1), 12: (56, 32, -1), 13: (6, 37, -1), 14: (7, 38, -1),
           15: (8, 33, -1), 18: (9, -1, -1), 16: (10, 34, -1), 17: (11, 39, -1), 20: (12, 45, -1),
           19: (13, 40, -1), 25: (14, 46, -1), 21: (15, -1, -1)}
PROPS = [(100, 60, 3), (220, 90, 14)]  # x, y, animation (+10: starts hidden)


def tune(notes):
    ev = bytes([0, 0xC0, 0])
    for k, t in notes:
        ev += bytes([0, 0x90, k, 100]) + (bytes([t]) if t < 128 else bytes([0x80 | t >> 7, t & 0x7f])) + bytes([0x80, k, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + bytes([0, 0, 0, 6, 0, 0, 0, 1, 0, 96]) + b'MTrk' + struct.pack('>I', len(ev)) + ev


TUNES = [[(57, 48), (60, 48), (64, 48), (60, 48)], [(55, 48), (59, 48), (62, 48), (59, 48)],
         [(60, 96), (64, 96), (67, 96), (64, 96)], [(60, 24), (64, 24), (67, 24), (72, 96)],
         [(67, 48), (63, 48), (60, 144)], [(72, 12)], [(76, 12)], [(79, 12)]]


def write_data():
    out = bytearray()
    for first, count in ((0, 30), (30, 6), (36, 9)):
        out += u16(count) + b''.join(item(i) for i in range(first, first + count))
    out += u16(17)  # templates: spriteId, level, def, atk, hp; 16 is the training speaker
    for i in range(17):
        out += bytes([i, 5, STAMINA.get(i, 40), 20, 30])
    out += u16(len(ENEMIES)) + b''.join(bytes(v & 0xff for v in e) for e in ENEMIES)  # one s64 each
    out += u16(26)
    for n in range(26):
        reward, bonus, prop = REWARDS.get(n, (-1, -1, -1))
        out += u16(12 + 13 * n) + u16(40 + n % 4 * 20) + bytes(
            [LEVEL_OF_NODE[n], 1 + n % 4, reward & 0xff, bonus & 0xff, prop & 0xff, 0xff])
    out += u16(len(CHAPTERS)) + b''.join(u16(len(c)) + bytes(c) for c in CHAPTERS)
    for notes in TUNES:
        t = tune(notes)
        out += u16(len(t)) + t
    out += u16(len(PROPS)) + b''.join(u16(x) + u16(y) + u8(a) for x, y, a in PROPS)
    out += map_renderer_section()
    with open(os.path.join(HERE, 'd'), 'wb') as f:
        f.write(out)


def map_renderer_section():
    """Per unit type 0..17: the tiles a hostile of that type walks per turn."""
    return u8(18) + bytes([4] * 18)


# ---- "/m" (TileMap: map, cells, objects, triggers, scripts) and "/l" (Battle.initGame: stages and hostiles),
# one record each for levels 0..22 (21 final, 22 training).
def centre(col, row): return (col * 16 + 8, row * 16 + 8)


def ground(cols, rows):
    """Wall ring (1) around plain ground (0)."""
    return [[1 if c in (0, cols - 1) or r in (0, rows - 1) else 0 for c in range(cols)] for r in range(rows)]


def map_record(grid, cells, objects, triggers, scripts):
    out = bytes([len(grid[0]), len(grid)]) + bytes(sum(grid, []))
    out += u8(len(cells)) + b''.join(u16(x) + u16(y) for x, y in (centre(*c) for c in cells))
    out += u8(len(objects)) + b''.join(bytes([k, k]) + u16(c * 16 + 1) + u16(r * 16 + 1) + bytes([0, 0])
                                       for k, c, r in objects)
    out += u8(len(triggers)) + b''.join(bytes(t) for t in triggers)
    out += u8(len(scripts)) + b''.join(u8(len(s)) + bytes(s) for s in scripts)
    return u16(len(out)) + out


def level_record(stages, win_mode=1):
    """stages: (bounds cells, start-area cells, 4 party cells, hostiles [(kind, col, row, facing, ai)])."""
    out = u8(win_mode) + u16(len(stages))
    for bounds, area, after, hostiles in stages:
        out += bytes(bounds) + bytes(area) + bytes(after) + u16(0)  # no spawn list
        out += u16(len(hostiles)) + b''.join(s32(k << 24 | c << 16 | r << 8 | f) + u8(ai)
                                             for k, c, r, f, ai in hostiles)
    return u16(len(out)) + out


LEFT = 6  # facing west, toward the party
SCRIPT_MESSAGES = {25: 'Enemies ahead. Get ready to fight.', 26: 'This is the final battle.',
                   10: 'A second unit joins you.', 11: 'The strip at the top shows whose turn it is.',
                   12: 'Walk on to the next fight.', 17: 'A third unit joins you.'}


def plain_level(level):
    """20 x 15 tiles. The party starts in the west; the trigger column at col 4 starts the one stage."""
    cells = [(2, 6), (2, 7), (2, 8), (1, 7), (1, 1), (18, 13), (5, 5), (7, 9), (5, 6), (5, 7), (5, 8), (6, 7)]
    scripts = [[2, 26 if level == 21 else 25, 16, 0, 0]]
    count = max(2, 1 + level // 8 + (level == 21))  # two at least: Battle's cheat 343 fells hostiles 0 and 1
    hostiles = [(i % 3 if level else 0, 14 + i % 2, 5 + 2 * i, LEFT, 0) for i in range(count)]
    return (map_record(ground(20, 15), cells, [(49, 10, 2)], [(4, 1, 1, 13, 0, 0)], scripts),
            level_record([((4, 5), (6, 7), (8, 9, 10, 11), hostiles)]))


def training_level():
    """40 x 30 tiles: wall row 17 (gap at cols 33..34) makes the four stages come in order; the tiles
    Battle's tutorial points at are free ground."""
    grid = ground(40, 30)
    for c in range(1, 39):
        if c not in (33, 34):
            grid[17][c] = 1
    cells = [(3, 19), (3, 20), (3, 21), (2, 20),
             (1, 18), (15, 28), (5, 19), (7, 21), (11, 20), (12, 20), (11, 21), (12, 21),      # stage 0: 4..11
             (17, 18), (38, 28), (24, 21), (27, 25), (33, 20), (34, 20), (33, 21), (34, 21),  # stage 1: 12..19
             (29, 1), (38, 16), (34, 9), (37, 13), (32, 6), (33, 6), (32, 7), (33, 7),        # stage 2: 20..27
             (1, 1), (27, 16), (10, 5), (13, 8), (10, 6), (11, 6), (10, 7), (11, 7)]          # stage 3: 28..35
    triggers = [(4, 18, 1, 11, 0, 0), (16, 18, 1, 11, 0, 1), (33, 17, 2, 1, 0, 2), (28, 1, 1, 16, 0, 3)]
    scripts = [[0, 0], [6, 1, 18, 27, 2, 10, 16, 2, 11, 16, 2, 12, 16, 0, 1], [6, 5, 30, 15, 2, 17, 16, 0, 2], [0, 3]]
    stages = [((4, 5), (6, 7), (8, 9, 10, 11), [(3, 10, 20, LEFT, 0)]),
              ((12, 13), (14, 15), (16, 17, 18, 19), [(2, 32, 23, LEFT, 1)]),
              ((20, 21), (22, 23), (24, 25, 26, 27), [(4, 29, 12, 2, 1), (4, 29, 13, 2, 1)]),
              ((28, 29), (30, 31), (32, 33, 34, 35), [(0, 20, 6, LEFT, 0), (1, 20, 9, LEFT, 0)])]
    return map_record(grid, cells, [], triggers, scripts), level_record(stages)


def write_levels():
    records = [plain_level(n) for n in range(22)] + [training_level()]
    with open(os.path.join(HERE, 'm'), 'wb') as f:
        f.write(b''.join(m for m, l in records))
    with open(os.path.join(HERE, 'l'), 'wb') as f:
        f.write(b''.join(l for m, l in records))


if __name__ == '__main__':
    write_images_and_sprites()
    write_texts()
    write_data()
    write_levels()
