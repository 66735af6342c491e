#!/usr/bin/env python3
"""Writes the game's data into src/main/resources, in the formats that Game, Unit, Sprite and
ResourceLoader read (see ../shared/GAME-NOTES.md). Art is a blank placeholder: each image is one
colour a frame. Run it again after changing anything here: python3 src/main/data/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


def write(name, data):
	with open(os.path.join(OUT, name), "wb") as f:
		f.write(data)


def hexname(id, extension=""):
	return "_%X%s" % (id, extension)


def png(width, height, colours, frame_width=None):
	"""An RGBA PNG, frames of frame_width side by side, each filled with one colour (r, g, b)."""
	frame_width = frame_width or width
	raw = b""
	for y in range(height):
		row = b"\0"
		for x in range(width):
			r, g, b = colours[(x // frame_width) % len(colours)]
			row += bytes((r, g, b, 255))
		raw += row
	def chunk(kind, body):
		return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(samples):
	"""8-bit mono WAV at 8000 Hz."""
	data = bytes(samples)
	fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
	return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
		+ b"data" + struct.pack("<I", len(data)) + data)


def argb4444(r, g, b):
	return 0xF000 | (r >> 4) << 8 | (g >> 4) << 4 | b >> 4


def tiles(width, height, colours):
	"""A tiles file: every tile one colour of palette 0."""
	out = bytes((width, height, len(colours), 1)) + bytes(len(colours))
	palette = [0] + [argb4444(*c) for c in colours] + [0] * (15 - len(colours))
	out += b"".join(struct.pack(">H", c) for c in palette)
	for i in range(len(colours)):
		out += bytes(((i + 1) << 4 | (i + 1),)) * (width * height // 2)
	return out


def sprite(image, frame_width, frame_height, sequences):
	"""Short form: sequences are (looping, [(frame, delay ms), ...])."""
	out = struct.pack(">I", image << 24 | frame_width << 16 | frame_height << 8 | len(sequences))
	for looping, frames in sequences:
		out += struct.pack(">?B", looping, len(frames))
		for frame, delay in frames:
			out += struct.pack(">Bh", frame, delay)
	return out


def unit(type_id, sprite_id, target=0, speed=0, hp=1, armor=0, damage=0, cooldown=0, duration=0, task_id=-1,
		value=0, flags=0, piercing=False, aggressive=False, positive=True, blocking=False, name=0, state=0,
		behavior=0, defense=0, bonus=0):
	return (struct.pack(">iibbbbbhhiii", type_id, sprite_id, target, speed, hp, armor, damage, cooldown,
		duration, task_id, value, flags)
		+ struct.pack(">?????", False, piercing, aggressive, positive, blocking)
		+ struct.pack(">ibbbb", name, state, behavior, defense, bonus))


def level(tiles_id, overlay_id, cell_w, cell_h, rows, legend, kinds, flags, types, placements, zones=(),
		growth=(), tasks=()):
	"""rows: the map as strings; legend: character -> cell id; placements: (type id, x, y)."""
	out = struct.pack(">BBBBBBbbbbbhx", tiles_id, overlay_id, cell_w, cell_h // 2, len(rows[0]), len(rows),
		len(types), len(zones), len(placements), len(growth), len(kinds), len(flags))
	for row in rows:
		for c in row:
			out += struct.pack(">H", legend[c])
	for kind in kinds:
		out += struct.pack(">bbb", *kind)
	for f in flags:
		out += struct.pack(">q", f)
	out += bytes(types)
	for type_id, x, y in placements:
		out += bytes((types.index(type_id), x, y))
	for zone in zones:
		out += bytes(zone)
	for rule in growth:
		out += bytes(rule)
	out += struct.pack(">b", len(tasks))
	for task in tasks:
		out += struct.pack(">ibibiiibb", *task)
	return out


def cell_flags(block=0, bump=0, strike=False, enter=False, leave=False, push=False, switch=False, turns_into=0,
		chained=None, cost=0):
	return (block | bump | strike << 6 | enter << 7 | leave << 8 | push << 9 | switch << 10 | turns_into << 16
		| (chained[0] << 8 | chained[1] if chained else 0) << 32 | cost << 48)


# --- art: ids of images ---
SPLASH, LOADING, HUD, INVENTORY, MENU, OVERLAY = 0, 2, 23, 28, 48, 64

# --- tiles, 1-based; the first OVERLAY_TILES are also drawn over units (the overlay image holds them) ---
TILE_COLOURS = [
	(170, 170, 170),	# 1 wall top
	(90, 90, 90),	# 2 wall face
	(40, 110, 40),	# 3 floor
	(30, 60, 200),	# 4 water
	(60, 100, 230),	# 5 water
	(100, 150, 250),	# 6 water
	(140, 90, 40),	# 7 crate
	(200, 160, 30),	# 8 door with a cost
	(130, 120, 100),	# 9 cracked wall
	(230, 230, 60),	# 10 plate up
	(120, 120, 30),	# 11 plate down
	(60, 70, 110),	# 12 gate
	(150, 60, 170),	# 13 gate a task opens
	(10, 10, 10),	# 14 stairs
]
OVERLAY_TILES = 1
WALL_TOP, WALL_FACE, FLOOR, WATER, CRATE, DOOR, CRACKED, PLATE_UP, PLATE_DOWN, GATE, TASK_GATE, STAIRS = \
	1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 14

# --- cell kinds: (upper half row, lower half row, half row below) ---
KINDS = [
	(FLOOR, FLOOR, FLOOR),
	(WALL_TOP, WALL_FACE, FLOOR),
	(WATER, WATER, FLOOR),
	(CRATE, CRATE, FLOOR),
	(DOOR, DOOR, FLOOR),
	(CRACKED, CRACKED, FLOOR),
	(PLATE_UP, PLATE_UP, FLOOR),
	(PLATE_DOWN, PLATE_DOWN, FLOOR),
	(GATE, GATE, FLOOR),
	(TASK_GATE, TASK_GATE, FLOOR),
	(STAIRS, STAIRS, FLOOR),
]
K_FLOOR, K_WALL, K_WATER, K_CRATE, K_DOOR, K_CRACKED, K_PLATE_UP, K_PLATE_DOWN, K_GATE, K_TASK_GATE, K_STAIRS = range(11)


def cell(kind, flag):
	return flag << 8 | kind


# --- units ---
PLAYER, CHASER, ENEMY_SHOT, MIRROR, WANDERER, SHOOTER = 128, 129, 130, 131, 132, 133
SWORD, BOW, HP_POTION, WAND, MAGIC_SHOT, ARROW, BOSS, SHIELD = 136, 137, 138, 139, 140, 141, 142, 143
ASKER, KEEPER, ARMOR_POTION, HEART, KEY, PURSE, COIN = 144, 145, 146, 147, 150, 151, 152

# sprite id = 0x100 + unit type; image id = 0x50 + unit type - 128
def sprite_id(type_id):
	return 0x100 + type_id


def image_id(type_id):
	return 0x50 + type_id - 128


ITEM = dict(target=3)
ENEMY = dict(target=1, speed=20, hp=6, damage=2, cooldown=100, duration=500, state=1, aggressive=True)
SHOT = dict(speed=60, hp=1, state=3)
UNITS = {
	PLAYER: dict(target=0, speed=40, hp=20, damage=3, cooldown=400, duration=800, value=2,
		flags=16 | 64 | 128 | 256 | 512, name=300, state=1, defense=10, bonus=2),
	SWORD: dict(ITEM, name=301),
	BOW: dict(ITEM, name=302),
	WAND: dict(ITEM, name=303),
	HP_POTION: dict(ITEM, value=10, name=304),
	ARMOR_POTION: dict(ITEM, value=6, name=305),
	HEART: dict(ITEM, value=10, name=306),
	SHIELD: dict(ITEM, value=5, name=307),
	COIN: dict(ITEM, value=10, name=308),
	KEY: dict(ITEM, name=309),
	PURSE: dict(ITEM, value=3, positive=False, name=310),
	BOSS: dict(ENEMY, hp=6, damage=3, cooldown=300, duration=400, behavior=5, name=324),
	ASKER: dict(target=4, task_id=400, name=311),
	KEEPER: dict(target=4, task_id=420, name=312),
	CHASER: dict(ENEMY, speed=40, behavior=1, name=320),	# fast enough to close in at short frames
	MIRROR: dict(ENEMY, behavior=3, name=321),
	WANDERER: dict(ENEMY, behavior=4, name=322),
	SHOOTER: dict(ENEMY, behavior=0, bonus=4, name=323),
	ENEMY_SHOT: dict(SHOT, target=5, damage=2, name=330),
	ARROW: dict(SHOT, target=2, armor=1, damage=3, name=331),
	MAGIC_SHOT: dict(SHOT, target=2, armor=2, damage=6, name=332),
}

# (frame width, height, colours of frames 0 normal, 1 attacking, 2 dead)
LOOKS = {
	PLAYER: (10, 14, [(60, 120, 250), (250, 250, 120), (100, 100, 100)]),
	SWORD: (8, 8, [(220, 220, 240)]),
	BOW: (8, 8, [(160, 100, 40)]),
	WAND: (8, 8, [(40, 220, 220)]),
	HP_POTION: (6, 8, [(240, 40, 40)]),
	ARMOR_POTION: (6, 8, [(40, 40, 240)]),
	HEART: (8, 8, [(250, 120, 180)]),
	SHIELD: (8, 8, [(120, 140, 170)]),
	COIN: (6, 6, [(250, 210, 0)]),
	KEY: (8, 4, [(250, 250, 250)]),
	PURSE: (6, 6, [(120, 70, 20)]),
	BOSS: (16, 16, [(120, 0, 40), (250, 60, 120), (80, 80, 80)]),
	ASKER: (10, 14, [(150, 230, 150)]),
	KEEPER: (10, 14, [(230, 230, 230)]),
	CHASER: (12, 12, [(220, 30, 30), (255, 120, 120), (80, 80, 80)]),
	MIRROR: (12, 12, [(160, 40, 200), (220, 140, 250), (80, 80, 80)]),
	WANDERER: (12, 12, [(240, 140, 20), (250, 200, 120), (80, 80, 80)]),
	SHOOTER: (12, 12, [(200, 200, 30), (250, 250, 150), (80, 80, 80)]),
	ENEMY_SHOT: (4, 4, [(255, 80, 0)]),
	ARROW: (4, 4, [(255, 255, 255)]),
	MAGIC_SHOT: (4, 4, [(0, 255, 255)]),
}


def sequences(type_id, frames):
	if frames == 1:
		return [(True, [(0, 1000)])]
	walk = [(True, [(0, 200)])] * 4
	attack = [(False, [(1, 300), (0, 100)])] * 4
	dead = (False, [(2, 1000)])
	if type_id == PLAYER:	# 0-3 walk, 4-7 attack, 12-15 stand, 16 death
		return walk + attack + walk + walk + [dead]
	return walk + [dead]	# 0-3 walk, 4 death


# --- tasks: (id and first text, kind, answer or item needed, cond, next task, item given, coins, x, y) ---
TASKS_208 = [
	(400, 1, 1, 0, 410, KEY, 0, 0, 0),	# the sage asks; yes gives the key
	(410, 0, 0, 0, 410, 0, 0, 0, 0),
	(420, 0, KEY, 6, 430, 0, 5, 4, 13),	# the keeper takes the key, pays and opens the gate at (4, 13)
	(430, 1, 1, 0, 440, PURSE, 0, 0, 0),	# and gives a purse: value for the door with a cost
	(440, 0, 0, 0, 440, 0, 0, 0, 0),
]

# --- texts and settings ---
TEXTS = {
	5000: -6, 5001: -7,	# soft keys
	6000: 0,	# bitmap font off
	6004: 30,	# menu top
	6007: 100,	# text width
	6009: 27, 6010: 20, 6011: 20, 6012: 4,	# inventory grid: cell width, height, top, columns (3 rows)
	214: "Continue", 216: "New game", 218: "Load",
	100: "A cold hall.", 101: "Water runs.",
	300: "Hero", 301: "Sword", 302: "Bow", 303: "Wand", 304: "Potion", 305: "Mana", 306: "Heart",
	307: "Shield", 308: "Coin", 309: "Key", 310: "Purse", 311: "Sage", 312: "Keeper",
	206: "Take it?", 208: "Agree?", 210: "Yes", 212: "No",	# a question: 206 (kind 1) or 208, then 210 or 212
	400: "Hello, hero.", 401: "A key for you.", 410: "Go to the keeper.",
	420: "Bring me a key.", 430: "You did well.", 440: "Farewell.",
	541: "The beast falls.", 542: "The land is free.", 543: "Songs are sung.", 544: "Of you, hero.", 545: "The end.",
	320: "Hunter", 321: "Mirror", 322: "Rover", 323: "Archer", 324: "Beast", 330: "Bolt", 331: "Arrow", 332: "Spark",
}

LEVEL_208 = [
	"##########################",
	"#.......#.......#........#",
	"#.......#..~~~..#........#",
	"#.......#..~~~..#........#",
	"#........................#",
	"#.......#.......#........#",
	"#.......#......S#........#",
	"####.#######.#######.#####",
	"#.......#.......#........#",
	"#.......#.......#........#",
	"#.......#..B.P..C........#",
	"#.......#.......#........#",
	"#.......#.......#........#",
	"####T#######G#######D#####",
	"#........................#",
	"#........................#",
	"#........................#",
	"#.......................S#",
	"#........................#",
	"##########################",
]

# cell flags of level 208, by index
FLAGS_208 = [
	0,
	cell_flags(block=15),
	cell_flags(block=15, push=True, turns_into=cell(K_FLOOR, 0)),	# 2 crate
	cell_flags(block=15, bump=16, turns_into=cell(K_FLOOR, 0), cost=3),	# 3 door
	cell_flags(block=15, strike=True, turns_into=cell(K_FLOOR, 0)),	# 4 cracked wall
	cell_flags(enter=True, turns_into=cell(K_PLATE_DOWN, 6), chained=(12, 13)),	# 5 plate up
	cell_flags(leave=True, turns_into=cell(K_PLATE_UP, 5), chained=(12, 13)),	# 6 plate down
	cell_flags(block=15, switch=True, turns_into=cell(K_FLOOR, 8)),	# 7 gate
	cell_flags(switch=True, turns_into=cell(K_GATE, 7)),	# 8 open gate
	cell_flags(block=15, switch=True, turns_into=cell(K_FLOOR, 0)),	# 9 gate a task opens
	0,	# 10 stairs
]
LEVEL_209 = [
	"################",
	"#..............#",
	"#..............#",
	"#..............#",
	"#..............#",
	"#..............#",
	"#..............#",
	"#..............#",
	"#..............#",
	"#S.............#",
	"#..............#",
	"################",
]

LEGEND_208 = {"#": cell(K_WALL, 1), ".": cell(K_FLOOR, 0), "~": cell(K_WATER, 1), "B": cell(K_CRATE, 2),
	"D": cell(K_DOOR, 3), "C": cell(K_CRACKED, 4), "P": cell(K_PLATE_UP, 5), "G": cell(K_GATE, 7),
	"T": cell(K_TASK_GATE, 9), "S": cell(K_STAIRS, 10)}


def main():
	os.makedirs(OUT, exist_ok=True)
	write(hexname(SPLASH, ".png"), png(128, 128, [(30, 30, 90)]))
	write(hexname(LOADING, ".png"), png(128, 128, [(20, 60, 20)]))
	write(hexname(HUD, ".png"), png(128, 11, [(60, 40, 20)]))
	write(hexname(INVENTORY, ".png"), png(16, 16, [(60, 40, 20)]))
	write(hexname(MENU, ".png"), png(16, 16, [(60, 40, 20)]))
	write(hexname(OVERLAY, ".png"), png(16 * OVERLAY_TILES, 8, TILE_COLOURS[:OVERLAY_TILES], 16))
	write(hexname(1, ".til"), tiles(16, 8, TILE_COLOURS))
	write(hexname(0xA4), wav([128 + (40 if i // 10 % 2 else -40) for i in range(1600)]))	# sound 164

	for type_id, fields in UNITS.items():
		width, height, colours = LOOKS[type_id]
		write(hexname(image_id(type_id), ".png"), png(width * len(colours), height, colours, width))
		write(hexname(sprite_id(type_id), ".sex"), sprite(image_id(type_id), width, height,
			sequences(type_id, len(colours))))
		write(hexname(type_id), unit(type_id, sprite_id(type_id), **fields))

	types = [PLAYER, CHASER, ENEMY_SHOT, MIRROR, WANDERER, SHOOTER, SWORD, BOW, HP_POTION, WAND, MAGIC_SHOT,
		ARROW, SHIELD, ASKER, KEEPER, ARMOR_POTION, HEART, KEY, PURSE, COIN]
	write(hexname(208, ".raw"), level(1, OVERLAY, 16, 16, LEVEL_208, LEGEND_208, KINDS, FLAGS_208, types, [
		(PLAYER, 2, 2),
		(BOW, 4, 2), (WAND, 6, 2),
		(ARMOR_POTION, 1, 5), (ARMOR_POTION, 2, 5), (HP_POTION, 3, 5), (COIN, 5, 5), (HEART, 6, 5), (SHIELD, 7, 5),
		(CHASER, 22, 2), (WANDERER, 20, 5),
		(MIRROR, 21, 10), (SHOOTER, 23, 9),
		(ASKER, 2, 10), (KEEPER, 6, 10),
	], zones=[
		(0, 0, 8, 7, 0, 0, 0, 0, 0),
		(8, 0, 16, 7, 0, 0, 100, 0, 0),
		(16, 0, 25, 7, 0, 0, 0, 0, 0),
		(0, 7, 8, 13, 0, 0, 0, 0, 0),
		(8, 7, 16, 13, 0, 0, 0, 0, 0),
		(16, 7, 25, 13, 0, 0, 0, 0, 0),
		(0, 13, 25, 19, 0, 0, 0, 0, 0),
		(15, 6, 15, 6, 1, 209, 0, 3, 9),	# the stairs down to level 209
		(24, 17, 24, 17, 1, 208, 0, 13, 15),	# a pad that moves the player within this level
	], growth=[
		(11, 4, 13, 7, WATER, 3, 3),
	], tasks=TASKS_208))

	types = [PLAYER, ENEMY_SHOT, SWORD, BOW, HP_POTION, WAND, MAGIC_SHOT, ARROW, BOSS, SHIELD, ARMOR_POTION, HEART,
		KEY]
	write(hexname(209, ".raw"), level(1, OVERLAY, 16, 16, LEVEL_209, LEGEND_208, KINDS, FLAGS_208, types, [
		(PLAYER, 3, 9),
		(BOSS, 7, 3),
		(ARMOR_POTION, 11, 9), (ARMOR_POTION, 12, 9), (HP_POTION, 13, 9),
	], zones=[
		(0, 0, 15, 11, 0, 0, 0, 0, 0),
		(1, 9, 1, 9, 1, 208, 0, 14, 6),	# the stairs up to level 208
	]))

	with open(os.path.join(OUT, "texts.txt"), "w", encoding="utf-8") as f:
		for id in sorted(TEXTS):
			f.write("%d=%s\n" % (id, TEXTS[id]))


main()
