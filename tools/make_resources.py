#!/usr/bin/env python3
"""Writes the placeholder resource packs into src/main/resources (files "0".."7", no extension).

Run from the project root:  python3 tools/make_resources.py

Formats (all little-endian), as the game's readers parse them:
- pack: u16 n, (n + 1) x u32 offsets into the data area (offset[n] = data length), then the data;
  GameCanvas.loadResource/open/readFile read it.
- text entry: u32 count, count x u32 end offsets, then the ISO-8859-1 bytes (GloftRR07.loadStrings).
- sprite: the layout SpriteSheet.load parses (header, images, parts, frames, cells, animations,
  ARGB1555 palettes, RLE pixels).
- char map: 256 bytes, frame id of each character code (fonts, GameCanvas.loadFonts).
The art is blank placeholder: transparent sprites, box glyphs, flat kit colours, silent sounds.
"""
import os
import struct
import zlib

PALETTE_FORMAT_1555 = 0x5515
PIXEL_FORMAT_RLE = 0x64F0
TRANSPARENT = 0x0000
TEXT_COUNT = 1024


def argb1555(rgb):
	r, g, b = rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255
	return 0x8000 | (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


def index_bits(color_count):
	r, bits = color_count - 1, 0
	while r:
		r >>= 1
		bits += 1
	return bits


def rle(pixels, color_count):
	bits = index_bits(color_count)
	limit = (255 >> bits) + 1
	out, i = bytearray(), 0
	while i < len(pixels):
		n = 1
		while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < limit:
			n += 1
		out.append((n - 1) << bits | pixels[i])
		i += n
	return bytes(out)


class Sprite:
	"""images [(w,h)]; parts [(image,x,y,flags)]; frames [(firstPart,nParts,(l,t,w,h))];
	cells [(frame,time,dx,dy,flags)]; anims [(firstCell,nCells)]; palettes [[u16]]; pixels [bytes]"""

	def __init__(self):
		self.images, self.parts, self.frames, self.cells, self.anims = [], [], [], [], []
		self.palettes, self.pixels = [], []

	def to_bytes(self):
		b = bytearray(6) + struct.pack('<H', len(self.images))
		for w, h in self.images:
			b += struct.pack('<BB', w, h)
		b += struct.pack('<H', len(self.parts))
		for i, x, y, f in self.parts:
			b += struct.pack('<BbbB', i & 255, x, y, f & 0x3F | (i >> 8 & 3) << 6)
		b += struct.pack('<H', len(self.frames))
		for first, n, _ in self.frames:
			b += struct.pack('<BBH', n, 0, first)
		for _, _, bounds in self.frames:
			b += struct.pack('<bbBB', *bounds)
		b += struct.pack('<H', len(self.cells))
		for fr, t, dx, dy, f in self.cells:
			b += struct.pack('<BBbbB', fr & 255, t, dx, dy, f & 15 | (fr >> 8 & 3) << 6)
		b += struct.pack('<H', len(self.anims))
		for first, n in self.anims:
			b += struct.pack('<BBH', n, 0, first)
		nc = len(self.palettes[0])
		b += struct.pack('<HBB', PALETTE_FORMAT_1555, len(self.palettes), nc)
		for p in self.palettes:
			b += struct.pack('<%dH' % nc, *p)
		b += struct.pack('<H', PIXEL_FORMAT_RLE)
		for d in self.pixels:
			b += struct.pack('<H', len(d)) + d
		return bytes(b)


def universal(size=8, frames=64, anims=256, palettes=None, index=0):
	"""Every frame shows image 1 (image 0 is kept for fonts and the frame-event marker); every
	animation has one cell of frame 0, its own, after one spare cell: a state handler that starts a
	new animation and then holds it (actionTimer--) reads cell -1 for a frame, which must exist.
	Image 1 is drawn in palette index `index`."""
	s = Sprite()
	s.images = [(size, size), (size, size)]
	s.parts = [(1, 0, 0, 0)]
	s.frames = [(0, 1, (0, 0, size, size))] * frames
	s.cells = [(0, 4, 0, 0, 0)] * (anims + 1)
	s.anims = [(1 + a, 1) for a in range(anims)]
	s.palettes = palettes or [[TRANSPARENT] * 16 for _ in range(4)]
	if len(s.palettes[0]) == 16:
		# 2 pixels per byte: also valid for SpriteSheet's packed 4-bit (scaled) path.
		s.pixels = [bytes([0x10]) * (size * size // 2), bytes([0x10 | index]) * (size * size // 2)]
	else:
		s.pixels = [rle([0] * size * size, 32), rle([index] * size * size, 32)]
	return s


# Kit colours: row r of the "/4" palettes is kit colour r (team data in GameCanvas.initData names rows 0..7).
KIT_COLOURS = [0xC01010, 0x1030C0, 0x108020, 0xF0F0F0, 0x202020, 0xF0D010, 0xF07010, 0x60B0F0]


def match_sprite():
	# 8 palettes x 32 colours: index 0 transparent, the rest one kit colour; bodies use index 5
	# (columns 5..8 come from the shirt row when the team palettes are built).
	pals = [[TRANSPARENT] + [argb1555(c)] * 31 for c in KIT_COLOURS]
	return universal(palettes=pals, index=5)


# Font glyph classes: frame 0 space, 1 capital box, 2 small box, 3 digit (solid), 4 mark (dot).
FONT_COLOURS = [0x000000, 0x102060, 0xA01010, 0xFFFFFF]


def font(colour):
	gw, gh, spacing = 5, 8, 2
	s = Sprite()
	s.images = [(3, gh), (gw, gh), (gw, 5), (gw, gh), (2, 2)]
	s.parts = [(0, spacing, 0, 0), (1, 0, 0, 0), (2, 0, 3, 0), (3, 0, 0, 0), (4, 0, 6, 0)]
	glyph = (0, 0, gw + spacing, gh)
	s.frames = [(0, 1, (0, 0, 3 + spacing, gh)), (1, 1, glyph), (2, 1, glyph), (3, 1, glyph), (4, 1, (0, 0, 2 + spacing, gh))]
	s.frames += [(1, 1, glyph)] * (33 - len(s.frames))
	s.cells = [(0, 1, 0, 0, 0)]
	s.anims = [(0, 1)]
	s.palettes = [[TRANSPARENT] + [argb1555(colour)] * 15] * 2

	def box(w, h):
		return [1 if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h) for x in range(w)]
	s.pixels = [rle([0] * 3 * gh, 16), rle(box(gw, gh), 16), rle(box(gw, 5), 16), rle([1] * gw * gh, 16), rle([1] * 4, 16)]
	return s


def charmap():
	m = bytearray(256)
	for c in range(33, 256):
		ch = chr(c)
		if ch.isdigit():
			m[c] = 3
		elif ch.isalpha() and ch.islower():
			m[c] = 2
		elif ch.isalpha():
			m[c] = 1
		else:
			m[c] = 4
	return bytes(m)


def text_entry(strings):
	blobs = [s.encode('iso-8859-1') for s in strings]
	b = bytearray(struct.pack('<I', len(blobs)))
	end = 0
	for x in blobs:
		end += len(x)
		b += struct.pack('<I', end)
	return bytes(b) + b''.join(blobs)


def pack(entries):
	b = bytearray(struct.pack('<H', len(entries)))
	off = 0
	for e in entries:
		b += struct.pack('<I', off)
		off += len(e)
	return bytes(b + struct.pack('<I', off) + b''.join(entries))


def png_solid(w, h, rgb):
	def chunk(t, d):
		return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
	raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------------------------------------
# Text (pack "0", entry 0 = English). Ids the code reads, then the ids GameCanvas.initData uses.

TEXT = {
	17: 'OK',
	18: 'Back',
	19: 'Next',
	20: 'Play',
	25: 'On',
	26: 'Off',
	28: 'Press 5',
	37: 'Support',
	76: 'Left/right: change',
	86: 'Home',
	88: 'Away',
	89: 'Attack',
	90: 'Speed',
	91: 'Kicking',
	92: 'Defence',
	93: 'Power',
	94: 'Skill',
	95: 'Human',
	96: 'CPU',
	102: 'Very easy',
	103: 'Easy',
	104: 'Normal',
	105: 'Hard',
	106: 'Expert',
	132: 'Well played',
	133: 'Try!',
	137: 'Attack!',
	138: 'Conversion',
}

for i, hint in enumerate(['Round robin of twenty teams', 'Six teams, home and away', 'Three teams, one winner',
		'Twenty-four teams in groups', 'A quick knockout cup']):
	TEXT[154 + i] = hint
for i, hint in enumerate(['Ten teams in a league', 'Ten teams, then a final', 'Fourteen teams in a league',
		'Fourteen teams, then play-offs', 'Twelve teams in groups', 'Eleven teams in a cup']):
	TEXT[159 + i] = hint

CREDITS = ['$Credits', '&', 'Rugby', 'Version', '&', '$Game design', 'Placeholder team', '&',
	'$Programming', 'Placeholder team', '&', '$Graphics', 'Placeholder art', '&', '$Sound',
	'Silent placeholder clips', '&', '$Text', 'Placeholder English', '&', '$Testing', 'Placeholder team',
	'&', '$Thanks', 'Everyone who played']
for i in range(222, 285):
	k = i - 222
	TEXT[i] = CREDITS[k] if k < len(CREDITS) else ('&' if k % 2 else 'Placeholder credit line')

TEAM_NAMES = 300   # GameCanvas.setupLabels[t] = TEAM_NAMES + t
COLOURS = ['Red', 'Blue', 'Green', 'White', 'Black', 'Gold', 'Orange', 'Sky']   # kit rows 0..7: team t wears row t % 8
ANIMALS = ['Lions', 'Bears', 'Wolves', 'Bulls', 'Hawks', 'Sharks', 'Rams', 'Eagles', 'Tigers', 'Foxes']
for t in range(73):
	TEXT[TEAM_NAMES + t] = COLOURS[t % 8] + ' ' + ANIMALS[t // 8]

for i, name in enumerate(['Grand League', 'Island Cup', 'Three Nations', 'Nations Trophy', 'Knockout Cup',
		'Northern League', 'Southern Shield', 'Premier League', 'Championship', 'Plate', 'Bowl']):
	TEXT[380 + i] = name

TEXT.update({410: 'Sound', 411: 'Banner text', 415: 'Match time', 416: 'Difficulty', 417: 'Rules',
	420: 'Friendly', 421: 'Competitions', 422: 'Tournaments', 423: 'Help', 424: 'Options', 425: 'Credits',
	426: 'Quit'})


# Wording the screens asked for (these replace the defaults above).
REQUESTED = {
	1: 'Pause',
	5: 'Restart the match?',
	10: 'Leave the match for the main menu?',
	11: 'Exit the game?',
	16: 'Leave',
	30: '1 Player',
	50: 'Well held!',
	51: 'Missed',
	52: 'Contest over',
	53: 'Hold fire!',
	79: '2 Players',
	287: 'Season over',
	400: 'Moving',
	401: 'Arrow keys or 2 4 6 8: run,\ntwo together: diagonals. With\nthe ball you run on. 0: sprint.',
	402: 'Passing',
	403: 'With the ball, hold 5 or fire\nfor power, release to pass\nin your running direction.',
	404: 'Kicking',
	405: 'Hold for power, release:\n1 kick ahead\n3 kick at goal\n7 clear downfield',
	406: 'Defending',
	407: 'When they have the ball, 5\nor fire tackles; otherwise it\nswitches player, as 9 does.',
	408: 'Contests',
	409: 'Hold fire while the needle\ncrosses the slider to push it\nright. Soft key: pause menu.',
	430: 'Main menu',
	431: 'Yes',
	432: 'No',
	433: 'Quit the game?',
	434: 'Continue',
	435: 'New competition',
	436: 'The saved competition will be lost.',
	437: 'Champion',
	438: 'Round',
	439: 'Pts',
	440: 'Resume',
	441: 'Restart match',
	442: 'Full time',
	443: 'Goal!',
	444: 'No goal',
	467: 'New competition?',
}
TEXT.update(REQUESTED)  # help pages 400..409 (GameCanvas.helpPages) are here


def texts():
	return [TEXT.get(i, 'T%d' % i) for i in range(TEXT_COUNT)]


def main():
	out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
	os.makedirs(out, exist_ok=True)
	blank = universal().to_bytes()
	packs = {
		'0': [text_entry(texts())],
		'1': [e for c in FONT_COLOURS for e in (font(c).to_bytes(), charmap())],
		'2': [blank] * 8,
		'3': [b''] * 10,
		'4': [match_sprite().to_bytes()] * 8,
		'5': [blank] * 6,
		'6': [bytes(144 * 56)] * 4 + [universal(size=16, palettes=[[argb1555(0x208020)] * 16] * 4).to_bytes(),
			png_solid(16, 16, (0x20, 0x80, 0x20))],
		'7': [blank],
	}
	for name, entries in packs.items():
		with open(os.path.join(out, name), 'wb') as f:
			f.write(pack(entries))


if __name__ == '__main__':
	main()
