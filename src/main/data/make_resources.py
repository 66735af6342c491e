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


def unit(type_id, sprite_id, target=0, range=0, hp=1, armor=0, delay=0, cooldown=0, duration=0, exp=-1,
		value=0, flags=0, flipped=False, aggressive=False, positive=True, blocking=False, name=0, state=0,
		behavior=0, defense=0, bonus=0):
	return (struct.pack(">iibbbbbhhiii", type_id, sprite_id, target, range, hp, armor, delay, cooldown,
		duration, exp, value, flags)
		+ struct.pack(">?????", False, flipped, aggressive, positive, blocking)
		+ struct.pack(">ibbbb", name, state, behavior, defense, bonus))


def level(tiles_id, overlay_id, cell_w, cell_h, rows, legend, kinds, flags, types, placements, zones=(),
		growth=(), tasks=()):
	"""rows: the map as strings; legend: character -> (kind index, flag index); placements: (type id, x, y)."""
	out = struct.pack(">BBBBBBbbbbbhx", tiles_id, overlay_id, cell_w, cell_h // 2, len(rows[0]), len(rows),
		len(types), len(zones), len(placements), len(growth), len(kinds), len(flags))
	for row in rows:
		for c in row:
			kind, flag = legend[c]
			out += struct.pack(">H", flag << 8 | kind)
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
PLAYER_IMAGE, SWORD_IMAGE = 80, 81

# --- tiles, 1-based; the first OVERLAY_TILES are also drawn over units (the overlay image holds them) ---
TILE_COLOURS = [
	(170, 170, 170),	# 1 wall top
	(90, 90, 90),	# 2 wall face
	(40, 110, 40),	# 3 floor
]
OVERLAY_TILES = 1
WALL_TOP, WALL_FACE, FLOOR = 1, 2, 3

# --- cell kinds: (upper half row, lower half row, half row below) ---
KINDS = [
	(FLOOR, FLOOR, FLOOR),	# 0 floor
	(WALL_TOP, WALL_FACE, FLOOR),	# 1 wall
]
FREE, WALL = 0, 1

# --- texts and settings ---
TEXTS = {
	5000: -6, 5001: -7,	# soft keys
	6000: 0,	# bitmap font off
	6004: 30,	# menu top
	6007: 100,	# text width
	6009: 24, 6010: 20, 6011: 20, 6012: 3,	# inventory grid: cell width, height, top, columns
	214: "Continue", 216: "New game", 218: "Load",
	300: "Hero", 301: "Sword",
}

SPRITE_PLAYER, SPRITE_SWORD = 0x100, 0x101


def main():
	os.makedirs(OUT, exist_ok=True)
	write(hexname(SPLASH, ".png"), png(128, 128, [(30, 30, 90)]))
	write(hexname(LOADING, ".png"), png(128, 128, [(20, 60, 20)]))
	write(hexname(HUD, ".png"), png(128, 11, [(60, 40, 20)]))
	write(hexname(INVENTORY, ".png"), png(16, 16, [(60, 40, 20)]))
	write(hexname(MENU, ".png"), png(16, 16, [(60, 40, 20)]))
	write(hexname(OVERLAY, ".png"), png(16 * OVERLAY_TILES, 8, TILE_COLOURS[:OVERLAY_TILES], 16))
	write(hexname(1, ".til"), tiles(16, 8, TILE_COLOURS))

	# the player: frame 0 standing and walking, 1 attacking, 2 dead
	write(hexname(PLAYER_IMAGE, ".png"), png(30, 14, [(60, 120, 250), (250, 250, 120), (100, 100, 100)], 10))
	walk = [(True, [(0, 200)])] * 4
	attack = [(False, [(1, 300), (0, 100)])] * 4
	write(hexname(SPRITE_PLAYER, ".sex"), sprite(PLAYER_IMAGE, 10, 14,
		walk + attack + walk + walk + [(False, [(2, 1000)])]))
	write(hexname(SWORD_IMAGE, ".png"), png(8, 8, [(220, 220, 240)]))
	write(hexname(SPRITE_SWORD, ".sex"), sprite(SWORD_IMAGE, 8, 8, [(True, [(0, 1000)])]))

	write(hexname(128), unit(128, SPRITE_PLAYER, target=0, range=40, hp=20, delay=3, cooldown=400,
		duration=600, flags=16 | 64 | 128 | 256 | 512, name=300, state=1, defense=10, bonus=2))
	write(hexname(136), unit(136, SPRITE_SWORD, target=3, name=301))

	legend = {"#": (WALL, 1), ".": (FREE, 0)}
	write(hexname(208, ".raw"), level(1, OVERLAY, 16, 16, [
		"####################",
		"#..........#.......#",
		"#..........#.......#",
		"#...####...#.......#",
		"#...#..............#",
		"#...#......#.......#",
		"#..........#.......#",
		"#..........#.......#",
		"############.......#",
		"#..................#",
		"#..................#",
		"####################",
	], legend, KINDS, [0, 15], [128, 136], [(128, 2, 2)],
		zones=[(0, 0, 19, 11, 0, 0, 0, 0, 0)]))

	with open(os.path.join(OUT, "texts.txt"), "w", encoding="utf-8") as f:
		for id in sorted(TEXTS):
			f.write("%d=%s\n" % (id, TEXTS[id]))


main()
