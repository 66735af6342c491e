/*
 * Runs a tile-based top-down game on a Nokia full-screen canvas. The first start() runs a splash
 * thread that shows images and loads saved data; the second start() runs a game thread that loops
 * update, repaint and sleep. Rendering draws the map in horizontal bands into a 16-bit ARGB pixel
 * buffer through drawTile and drawTileMap, pushes each band with DirectGraphics, and then paints
 * units in Y order. Units sit both in a doubly linked list (headUnit to tailUnit), which drives
 * updates, and in a binary tree by Y rooted at rootUnit, which drives drawing; setLevel rebuilds
 * both from a level resource and the save slots. Each map cell holds an id whose high byte selects
 * a packed rule word in cellFlags, and triggerCell applies those words; keys build a bit set in
 * keyState that update reads each frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets start() run both the splash thread and the game thread through one run(), which
 * tells them apart by comparing thread identity.
 */
public class Game extends FullCanvas implements Runnable {

	Vector extraList;
	public ResourceLoader loader;
	/**
	 * Every paint sets this. While limitUpdates is on, runLoop calls update only after a paint has
	 * happened since the last pass, so game logic cannot run ahead of the display.
	 */
	public boolean redraw = true;
	Vector scratchList = new Vector();
	/**
	 * Lookup cache for playSound: the position of a resource id in soundIds is also used to read
	 * its type from soundTypes and its Sound object from sounds.
	 */
	Vector sounds = new Vector();
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector();
	private int loadPercent = 100;
	/**
	 * Off-screen band buffer of clipWidth by clipHeight pixels in Nokia's TYPE_USHORT_4444_ARGB
	 * format (the 4444 passed to drawPixels), indexed as y * clipWidth + x relative to clipX,
	 * clipY.
	 */
	public short[] pixels;
	/**
	 * One row of pixels. After each flush it is copied over every row of pixels, so its contents
	 * become the starting fill of the next band.
	 */
	public short[] rowBuffer;
	public int clipWidth;
	public int clipHeight;
	public int clipX;
	public int clipY;
	/**
	 * The drawing methods set this; flushPixels pushes the buffer to the screen only while it is
	 * set, and clears it afterwards.
	 */
	public boolean dirty;
	public boolean keepRows = true;
	public Thread gameThread = null;
	/**
	 * Target frame time in ms for runLoop; at 0 the loop sleeps only its 5 ms minimum on each
	 * pass.
	 */
	int frameDelayMs = 0;
	/**
	 * When set, the four directions and fire set bits 22 to 26 instead of sharing the bits of keys
	 * 4, 6, 2, 8 and 5.
	 */
	public boolean alternateKeys = false;
	public byte[] data5;
	public boolean limitUpdates = true;
	/**
	 * Bit values of keyState. keyPressed sets bits 0 to 9 for digit keys 0 to 9, bit 10 for '*',
	 * bit 11 for '#' and bits 14 and 15 for the two soft keys, so PRESSED_LEFT is also the bit of
	 * key 4.
	 */
	public static final int PRESSED_0 = 1;
	public static final int BIT_1 = 2;
	public static final int PRESSED_UP = 4;
	public static final int BIT_3 = 8;
	public static final int PRESSED_LEFT = 16;
	public static final int PRESSED_FIRE = 32;
	public static final int PRESSED_RIGHT = 64;
	public static final int BIT_7 = 128;
	public static final int PRESSED_DOWN = 256;
	public static final int BIT_9 = 512;
	public static final int BIT_10 = 1024;
	public static final int PRESSED_POUND = 2048;
	public static final int BIT_12 = 4096;
	public static final int BIT_13 = 8192;
	public static final int BIT_14 = 16384;
	public static final int BIT_15 = 32768;
	public static final int BIT_16 = 65536;
	public static final int BIT_17 = 131072;
	public static final int BIT_18 = 262144;
	public static final int BIT_19 = 524288;
	public static final int BIT_20 = 1048576;
	public static final int BIT_21 = 2097152;
	public static final int BIT_22 = 4194304;
	public static final int BIT_23 = 8388608;
	public static final int BIT_24 = 16777216;
	public static final int BIT_25 = 33554432;
	public static final int BIT_26 = 67108864;
	public static final int TWO = 2;
	/**
	 * Key codes of the two soft keys, read in init. keyPressed checks them before the digit keys;
	 * keyReleased checks them after.
	 */
	public int[] softKeyCodes = new int[2];
	/**
	 * Bit set of held keys, built by keyPressed and read once per frame by update through
	 * getKeyState.
	 */
	public long keyState;
	Thread renderThread = null;
	/**
	 * Loading percentage shown by drawProgress: 100 draws progressImage, 1 to 99 a partly filled
	 * bar, and 0 nothing. handleKeys leaves screen 7 only once this is back at 0.
	 */
	public int progress = 1;
	Image splashImage = null;
	public boolean firstStart = true;
	public int progressColor = 0;
	int progressX = 1;
	/**
	 * Progress bar geometry, computed from the canvas size when the object is created: one pixel
	 * in from each side, 5 pixels tall, ending one pixel above the bottom edge.
	 */
	int progressY = getHeight() - 6;
	int progressWidth = getWidth() - 2;
	int progressHeight = 5;
	int progressBorderColor = 0;
	boolean idleFlag = false;
	boolean splashShown = false;
	private boolean unusedFlag;
	/**
	 * Copy of the part of the splash image under the bar, cut by showSplash; drawing it at 100
	 * percent restores that strip.
	 */
	Image progressImage;
	public static final int VALUE_50 = 50;
	public static final int VALUE_200 = 200;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_4 = 4;
	public static final int KIND_8 = 8;
	public static final int MASK_15 = 15;
	public static final int KIND_16 = 16;
	public static final int KIND_32 = 32;
	public static final int KIND_64 = 64;
	public static final int KIND_128 = 128;
	public static final int KIND_256 = 256;
	public static final int KIND_512 = 512;
	public static final int KIND_1024 = 1024;
	public static final int NONE = -1;
	public static final int LAYER_1 = 1;
	public static final int LAYER_2 = 2;
	public static final int LAYER_4 = 4;
	public static final int LAYER_0 = 0;
	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_6 = 6;
	public static final int STEP_8 = 8;
	public static final int STEP_8B = 8;
	public static final int STEP_8C = 8;
	public static final int STEP_18 = 18;
	public static final int OPT_1 = 1;
	public static final int OPT_2 = 2;
	public static final int OPT_4 = 4;
	public static final int OPT_8 = 8;
	public static final int OPT_16 = 16;
	public static final int OPT_32 = 32;
	public static final int OPT_64 = 64;
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO_STEP = 2;
	public static final int FOUR = 4;
	public static final int EIGHT = 8;
	public static final int SIXTEEN = 16;
	/**
	 * Remap table for a neighbour's 4-bit blocking mask in moveUnit. The single-side masks 1, 2, 4
	 * and 8 map to 4, 8, 1 and 2, so a left neighbour with mask 2 gives SLOT_ORDER[2] = 8, which
	 * is the bit that stops leftward motion.
	 */
	public static final int[] SLOT_ORDER = new int[] { 0, 4, 8, 12, 1, 10, 9, 13, 2, 6, 5, 14, 3, 7, 11, 15 };
	protected int canvasWidth;
	protected int canvasHeight;
	byte[] tileData;
	TileMap tileMap;
	public boolean restartPending = false;
	public Unit rootUnit;
	public Unit headUnit;
	public Unit tailUnit;
	public Unit focusUnit;
	public Unit player;
	public int mapCols;
	public int mapRows;
	public int scrollX;
	public int scrollY;
	public int cellW;
	public int cellH;
	public int viewWidth;
	public int viewHeight;
	public int visibleCols;
	public int visibleRows;
	/**
	 * Screen mode read by update and drawHud: 0 play, 1 text box, 2 main menu, 4 inventory, 8
	 * yes/no question, and 16 a level just loaded, which update turns into 0 while skipping one
	 * frame.
	 */
	public int uiState = 2;
	/**
	 * Key state of the previous update. Comparing against it makes the menu, inventory and fire
	 * actions react once per change instead of on every frame.
	 */
	public long lastKeys;
	/**
	 * Ids (taskRules column 0) of tasks that applyTask has applied; resetGame clears it.
	 */
	protected Vector completedTasks = new Vector();
	protected int levelId;
	/**
	 * First level id. setLevel turns it into the resource name /_D0.raw, since 208 in upper-case
	 * hex is D0.
	 */
	protected int startLevel = 208;
	protected int coins;
	protected int score;
	protected int selectedChild;
	protected int menuIndex;
	protected Vector messageLines = new Vector();
	/**
	 * Glyph order of fontImage: a character's position in this string is its glyph index, with 25
	 * glyphs per image row.
	 */
	String charset = " 0123456789A\u00c4BCDEFGHIJK?,LMNO\u00d6PQRSTU\u00dcVWXYZ.!$():-'";
	Image fontImage;
	boolean useFontImage;
	protected Font font = Font.getDefaultFont();
	protected int fontHeight;
	protected int fontImageHalf;
	public int textWidth;
	public String currentText;
	public int textId;
	public int[] currentTask;
	public boolean yesSelected = false;
	/**
	 * nextText treats running one past this id as the end of the story and restarts the game.
	 */
	public int lastTextId = 545;
	public int gridCellW;
	public int gridCellH;
	public int gridY;
	public int gridCols;
	public ResourceLoader resources;
	/**
	 * Indexed by cell kind (the low byte of a cell id). Each row holds three tile indexes that
	 * setCellId writes into the cell's upper half-row, its lower half-row and the upper half-row
	 * of the cell below; -1 means no tile.
	 */
	byte[][] tileRules;
	/**
	 * Number of tiles in the level's overlay image. Tile indexes not above this count are also set
	 * in tileMap and so drawn over units.
	 */
	int overlayTileCount;
	/**
	 * One short per map cell: the low byte is the cell kind for tileRules, and the high byte is
	 * the index of the cell's rule word in cellFlags.
	 */
	public short[] cellIds;
	/**
	 * Rule words. Bits 0-3 are blocked sides. Trigger bits such as 64, 128, 256, 512 and 1024 are
	 * matched by triggerCell. Bits 16-31 hold the replacement cell id, bits 32-47 a chained cell
	 * as x << 8 | y, and the top 16 bits a cost. The array is sized to twice the loaded count so
	 * triggerCell can append words at run time.
	 */
	public long[] cellFlags;
	int cellFlagCount;
	/**
	 * Milliseconds accumulated per map cell by the growth animation in updateWorld.
	 */
	int[] growTimers;
	/**
	 * Task rows of nine ints. Column 0 is the task id and its text id; 1 holds flags (value 8 is
	 * set once the question is answered); 2 holds a required item type or an answer code (set to 4
	 * once answered); 3 holds flags (bit 2 needs the item, exactly 6 consumes it); 4 the next task
	 * id; 5 an item type granted; 6 coins; 7 and 8 a cell to trigger.
	 */
	int[][] taskRules;
	int taskRuleCount;
	protected Unit[] unitTypes;
	boolean loadOk;
	/**
	 * Growth rows of seven: columns 0-3 give an inclusive rectangle as first column, first
	 * half-row, last column, last half-row; 4 is the first frame tile, 5 the frame count, and 6
	 * the period in tenths of a second.
	 */
	int[][] growthRules;
	/**
	 * Zone rows of nine: 0-3 give an inclusive tile rectangle (x0, y0, x1, y1); 4 is set once the
	 * zone is revealed; 5 is the target level (0 none); 6 a text id shown once (0 none); 7 and 8
	 * the arrival tile.
	 */
	int[][] zones;
	int zoneCount;
	public static final String SAVE_STORE_NAME = "FFSavedGameData";
	protected boolean saveEnabled = true;
	/**
	 * Save slots keyed by Integer: slot 1 holds the level byte, slot 2 the player record, and each
	 * level id that level's units. writeSaved stores the whole table as one record.
	 */
	protected Hashtable savedData = new Hashtable();
	protected Image hudImage;
	protected Image menuImage;
	Graphics canvasGraphics;
	DirectGraphics directGraphics;
	byte[][] tileBitmaps;
	/**
	 * Pre-expanded pixel copies of tiles that loadTiles marks as type 2; drawTileMap copies these
	 * with arraycopy.
	 */
	short[][] tileFrames;
	/**
	 * Per tile: 0 is not drawn, 1 is drawn through drawTile from tileBitmaps, and 2 is copied from
	 * tileFrames.
	 */
	byte[] tileTypes;
	/**
	 * Per tile, the index of its palette in palettes.
	 */
	byte[] tileDefs;
	short[][] palettes;
	int tileWidth;
	int tileHeight;
	int tileTotal;
	/**
	 * Running frame-rate estimate; each update averages it with the latest frame's rate.
	 */
	int fpsAverage;
	String levelName;
	int colorPanel = 13005100;
	int colorBorder = 2692100;
	int colorWhite = 16777215;
	int colorRed = 16711680;
	int colorBlue = 255;

	/**
	 * Resetting the clip to the full canvas also drops the pixel buffers if the size changed.
	 */
	public void setLoader(ResourceLoader loaderArg) {
		this.loader = loaderArg;
		setClipArea(0, 0, getWidth(), getHeight());
	}

	/**
	 * All drawing happens in drawHud; setting redraw lets runLoop run the next update.
	 */
	public void paint(Graphics graphics) {
		drawHud(graphics);
		redraw = true;
	}

	public void playSound(int soundId) {
		playSound(soundId, false);
	}

	public void playSound(int soundId, boolean loop) {
		playSound(soundId, loop, true);
	}

	/**
	 * Only one sound plays at a time, because every cached sound is stopped first. A new id is
	 * loaded once, its type is recorded and its Sound is cached. With Nokia Sound, play(0) loops
	 * forever and play(1) plays once.
	 */
	public void playSound(int soundId, boolean loop, boolean flag) {
		if (!loader.soundEnabled) {
			return;
		}
		stopSounds();
		int soundType = 0;
		// Cached id: plays the stored Sound and ignores any error from play.
		if (soundIds.indexOf(new Integer(soundId)) > -1) {
			soundType = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
			try {
				((Sound) sounds.elementAt(soundIds.indexOf(new Integer(soundId)))).play(loop ? 0 : 1);
			} catch (Exception e) {
			}

		} else {
			byte[] data;
			try {
				// A missing or unreadable resource plays nothing and caches nothing.
				data = ResourceLoader.loadBytes(soundId);
				if (data == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			// Type 2 is built as a tone sequence (Sound format 1, FORMAT_TONE) and type 4 as WAV
			// (format 5, FORMAT_WAV).
			soundType = loader.soundType();
			soundIds.addElement(new Integer(soundId));
			soundTypes.addElement(new Integer(soundType));
			if (soundType == 2) {
				Sound sound = new Sound(data, 1);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception e) {
				}
			} else if (soundType == 4) {
				Sound sound = new Sound(data, 5);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception e) {
				}
			}
		}

	}

	public void stopSounds() {
		for (int i = 0; i < sounds.size(); i++) {
			((Sound) sounds.elementAt(i)).stop();
		}

	}

	/**
	 * Moving the band without changing its size keeps the arrays; after a size change,
	 * ensureBuffers reallocates them when next needed.
	 */
	public void setClipArea(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		if (width != this.clipWidth || height != this.clipHeight) {
			this.rowBuffer = null;
			this.pixels = null;
		}

		this.clipWidth = width;
		this.clipHeight = height;
	}

	/**
	 * Blits the band with DirectGraphics.drawPixels (transparency on, no manipulation), then
	 * refills it from rowBuffer so the next band starts from a known state.
	 */
	public void flushPixels(Graphics graphics) {
		if (this.dirty) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			directGraphics.drawPixels(this.pixels, true, 0, this.clipWidth, this.clipX, this.clipY, this.clipWidth,
					this.clipHeight, 0, 4444);
			if (this.keepRows) {
				// Each pass fills one buffer row; for a 128 by 16 band, row takes 0, 128 and so on
				// up to 1920, each receiving 128 values.
				for (int row = 0; row < this.pixels.length; row += this.clipWidth) {
					System.arraycopy(this.rowBuffer, 0, this.pixels, row, this.clipWidth);
				}
			}
		}
		this.dirty = false;
	}

	/**
	 * Allocates only after setClipArea has dropped the buffer. The row buffer is created only if
	 * keepRows is set at that moment.
	 */
	protected void ensureBuffers() {
		if (this.pixels == null) {
			this.pixels = new short[this.clipWidth * this.clipHeight];
			if (this.keepRows) {
				this.rowBuffer = new short[this.clipWidth];
			}
		}

	}

	/**
	 * Copies a palette-indexed tile into pixels, with optional flips. Destination and clip
	 * arguments are screen coordinates converted to band coordinates, and the clip rectangle is
	 * further cut to the band. Palette value 0 is transparent and leaves the buffer unchanged.
	 * Source rows use either one byte per pixel or two 4-bit pixels per byte.
	 */
	public void drawTile(Graphics graphics, byte[] pixelData, boolean nibblePacked, int tileWidth, int tileHeight,
			short[] palette, int dstX, int dstY, boolean flipH, boolean flipV, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int skipX = 0;
		int skipY = 0;
		int width = tileWidth;
		int height = tileHeight;
		int startX = dstX - this.clipX;
		int startY = dstY - this.clipY;
		int cLeft = clipLeft - this.clipX;
		int cTop = clipTop - this.clipY;
		int cRight = clipRight - this.clipX;
		int cBottom = clipBottom - this.clipY;
		if (cLeft < 0) {
			cLeft = 0;
		}
		if (cRight > this.clipWidth) {
			cRight = this.clipWidth;
		}
		if (cTop < 0) {
			cTop = 0;
		}
		if (cBottom > this.clipHeight) {
			cBottom = this.clipHeight;
		}
		// Top clipping example: with the band at clipY 40 and a tile at dstY 36 of height 8,
		// startY is -4, so height becomes 4, skipY skips 4 source rows and drawing starts at band
		// row 0. Left clipping below works the same way with skipX.
		if (startY < cTop) {
			height += startY - cTop;
			if (height <= 0) {
				return;
			}
			skipY = -(startY - cTop);
			startY = cTop;
		}
		if (startY + height > cBottom) {
			height = cBottom - startY;
			if (height <= 0) {
				return;
			}
		}
		if (startX < cLeft) {
			width += startX - cLeft;
			if (width <= 0) {
				return;
			}
			skipX = -(startX - cLeft);
			startX = cLeft;
		}
		if (startX + width > cRight) {
			width = cRight - startX;
			if (width <= 0) {
				return;
			}
		}
		// destStride jumps from the end of one drawn row to the start of the next; for a 128-wide
		// band with 5 drawn pixels it is 123.
		int destIndex = startY * this.clipWidth + startX;
		int destStride = this.clipWidth - width;
		ensureBuffers();
		// A flip starts at the mirrored source row or column; the loops below then walk the source
		// backwards using negative steps or strides.
		if (flipV) {
			skipY = tileHeight - 1 - skipY;
		}
		if (flipH) {
			skipX = tileWidth - 1 - skipX;
		}
		if (nibblePacked) {
			// two 4-bit pixels per byte; a half byte may be left over on either edge
			boolean oddLeft = (skipX & 1) == 1;
			boolean oddRight = (skipX + width & 1) == 1;
			// Bytes per source row round up, so a width of 7 gives 4.
			int bytesPerRow = tileWidth + 1 >> 1;
			int pixelsPerRow;
			int srcStride;
			if (!flipH) {
				// Number of source bytes touched per row. With skipX 1 and width 4 it is 3: the
				// low nibble of the first byte, both nibbles of the second and the high nibble of
				// the third. Both oddLeft and oddRight are set, and widthRem below becomes 1.
				pixelsPerRow = (skipX & 1) + width + 1 >> 1;
				if (!flipV) {
					// Moves from just past this row's last byte to the first byte of the next row;
					// the flipV form steps back a row instead.
					srcStride = bytesPerRow - pixelsPerRow;
				} else {
					srcStride = -bytesPerRow - pixelsPerRow;
				}
			} else {
				// Flipped rows are read right to left, so the half-byte edges swap sides and the
				// stride moves forward by a row plus the bytes just consumed.
				pixelsPerRow = 1 - (skipX & 1) + width + 1 >> 1;
				srcStride = bytesPerRow + pixelsPerRow;
				oddLeft = !oddLeft;
				oddRight = !oddRight;
			}
			// Byte holding the first source pixel; in flipped mode skipX already points at the
			// mirrored column.
			int offset = skipY * bytesPerRow + (skipX >> 1);
			int widthRem = pixelsPerRow;
			if (oddLeft) {
				--widthRem;
			}
			if (oddRight) {
				--widthRem;
			}
			if (!flipH) {
				for (int rows = height; rows > 0; --rows) {
					short pixel;
					if (oddLeft) {
						pixel = palette[pixelData[offset++] & 15];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
					}
					for (int i = widthRem; i > 0; --i) {
						byte b = pixelData[offset++];
						// The high nibble indexes with b & 240 directly because loadTiles stores
						// each colour at both j and j << 4. So byte 0x3A reads palette[0x30] and
						// palette[0x0A], which hold colours 3 and 10.
						pixel = palette[b & 240];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
						short pixel2 = palette[b & 15];
						if (pixel2 != 0) {
							this.pixels[destIndex] = pixel2;
						}
						++destIndex;
					}
					if (oddRight) {
						pixel = palette[pixelData[offset++] & 240];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
					}
					destIndex += destStride;
					offset += srcStride;
				}
			} else {
				for (int rows = height; rows > 0; --rows) {
					short pixel;
					if (oddLeft) {
						pixel = palette[pixelData[offset--] & 240];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
					}
					for (int i = widthRem; i > 0; --i) {
						byte b = pixelData[offset--];
						pixel = palette[b & 15];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
						short pixel2 = palette[b & 240];
						if (pixel2 != 0) {
							this.pixels[destIndex] = pixel2;
						}
						++destIndex;
					}
					if (oddRight) {
						pixel = palette[pixelData[offset--] & 15];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
					}
					destIndex += destStride;
					offset += srcStride;
				}
			}
		} else {
			// One byte per pixel: the byte value indexes the palette directly.
			int srcStride;
			if (!flipH) {
				if (!flipV) {
					srcStride = tileWidth - width;
				} else {
					srcStride = -tileWidth - width;
				}
			} else {
				srcStride = tileWidth + width;
			}
			// Offset of the first visible source pixel; skipY 2 and skipX 3 in an 8-wide tile give
			// 19.
			int offset = skipY * tileWidth + skipX;
			if (!flipH) {
				short pixel;
				for (int rows = height; rows > 0; --rows) {
					for (int i = width; i > 0; --i) {
						pixel = palette[pixelData[offset++]];
						if (pixel != 0) {
							this.pixels[destIndex] = pixel;
						}
						++destIndex;
					}
					destIndex += destStride;
					offset += srcStride;
				}
			} else {
				for (int rows = height; rows > 0; --rows) {
					for (int i = width; i > 0; --i) {
						short pixel2 = palette[pixelData[offset--]];
						if (pixel2 != 0) {
							this.pixels[destIndex] = pixel2;
						}
						++destIndex;
					}
					destIndex += destStride;
					offset += srcStride;
				}
			}
		}
		this.dirty = true;
	}

	/**
	 * Nearest-neighbour scaled form of drawTile: each destination pixel samples the source at a
	 * 16.16 fixed-point position. A zero destination width or height draws nothing. Clip arguments
	 * are converted to band coordinates, while dstX and dstY index the buffer as given.
	 */
	public void drawScaledTile(Graphics graphics, byte[] pixelData, boolean nibblePacked, int tileWidth, int tileHeight,
			short[] palette, int dstX, int dstY, int dstWidth, int dstHeight, boolean flipH, boolean flipV,
			int clipLeft, int clipTop, int clipRight, int clipBottom) {
		int skipY16 = 0;
		int skipX16 = 0;
		int line = 0;
		if (dstWidth != 0 && dstHeight != 0) {
			// 16.16 fixed-point source steps
			int stepY = tileHeight * 65536 / dstHeight;
			// An 8-pixel source drawn into 16 destination pixels gives stepX 32768, half a source
			// pixel per destination pixel.
			int stepX = tileWidth * 65536 / dstWidth;
			int cLeft = clipLeft - this.clipX;
			int cTop = clipTop - this.clipY;
			int cRight = clipRight - this.clipX;
			int cBottom = clipBottom - this.clipY;
			if (cLeft < 0) {
				cLeft = 0;
			}
			if (cRight > this.clipWidth) {
				cRight = this.clipWidth;
			}
			if (cTop < 0) {
				cTop = 0;
			}
			if (cBottom > this.clipHeight) {
				cBottom = this.clipHeight;
			}
			if (dstY < cTop) {
				dstHeight += dstY - cTop;
				if (dstHeight <= 0) {
					return;
				}
				// Each clipped row advances the source start by stepY, so the sampled positions
				// stay where the unclipped image would put them.
				skipY16 += (cTop - dstY) * stepY;
				dstY = cTop;
			}
			if (dstY + dstHeight > cBottom) {
				dstHeight = cBottom - dstY;
				if (dstHeight <= 0) {
					return;
				}
			}
			if (dstX < cLeft) {
				dstWidth += dstX - cLeft;
				if (dstWidth <= 0) {
					return;
				}
				skipX16 += (cLeft - dstX) * stepX;
				dstX = cLeft;
			}
			if (dstX + dstWidth > cRight) {
				dstWidth = cRight - dstX;
				if (dstWidth <= 0) {
					return;
				}
			}
			int pixelIndex = dstY * this.clipWidth + dstX;
			int destStride = this.clipWidth - dstWidth;
			if (flipH) {
				// A flip starts at the far edge of the last source pixel, (size - 1) << 16 plus
				// 65535, and steps backwards.
				skipX16 = (tileWidth - 1 << 16) + 65535 - skipX16;
				stepX = -stepX;
			} else if (flipV) {
				skipY16 = (tileHeight - 1 << 16) + 65535 - skipY16;
				stepY = -stepY;
			}
			ensureBuffers();
			if (nibblePacked) {
				int bytesPerRow = tileWidth + 1 >> 1;
				for (int row = dstHeight; row > 0; --row) {
					int rowOffset = (skipY16 >> 16) * bytesPerRow;
					int srcX16 = skipX16;
					for (int col = dstWidth; col > 0; --col) {
						short pixel;
						// srcX16 >> 17 is the byte index (pixel / 2) and bit 16 is the pixel's
						// parity: even pixels take the high nibble, odd pixels the low nibble.
						if ((srcX16 & 65536) == 0) {
							pixel = palette[pixelData[rowOffset + (srcX16 >> 17)] & 240];
						} else {
							pixel = palette[pixelData[rowOffset + (srcX16 >> 17)] & 15];
						}
						if (pixel != 0) {
							this.pixels[pixelIndex] = pixel;
						}
						++pixelIndex;
						srcX16 += stepX;
					}
					skipY16 += stepY;
					pixelIndex += destStride;
				}
			} else {
				for (int row = dstHeight; row > 0; --row) {
					int rowOffset = (skipY16 >> 16) * tileWidth;
					int srcX16 = skipX16;
					for (int col = dstWidth; col > 0; --col) {
						short pixel;
						if ((pixel = palette[pixelData[rowOffset + (srcX16 >> 16)]]) != 0) {
							this.pixels[pixelIndex] = pixel;
						}
						++pixelIndex;
						srcX16 += stepX;
					}
					skipY16 += stepY;
					pixelIndex += destStride;
				}
			}
			this.dirty = true;
		}
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	/**
	 * Soft key codes come from loader ints 5000 and 5001 as unsigned 16-bit values. Values above
	 * 32767 are made negative, so 65530 becomes -6 and compares equal to a negative key code.
	 */
	public void init(ResourceLoader loader) {
		this.setLoader(loader);
		this.data5 = ResourceLoader.loadBytes(5);

		for (int i = 0; i < 2; ++i) {
			this.softKeyCodes[i] = loader.getInt(5000 + i);
			if (this.softKeyCodes[i] > 32767) {
				this.softKeyCodes[i] -= 65536;
			}
		}

	}

	/**
	 * Frame loop of the game thread; it runs until stop() or a new start() replaces gameThread.
	 * Each pass measures elapsed ms, updates if a paint happened or updates are unlimited,
	 * repaints synchronously through serviceRepaints, and sleeps the rest of frameDelayMs but
	 * never less than 5 ms. For example, frameDelayMs 50 and a 20 ms frame sleep 30 ms.
	 */
	public void runLoop() {
		long startTime = System.currentTimeMillis();
		long elapsedMs = 5L;
		while (Thread.currentThread() == this.gameThread && this.gameThread != null) {
			long now = System.currentTimeMillis();
			elapsedMs = (int) (now - startTime);
			startTime = now;
			if (this.redraw || !this.limitUpdates) {
				update(elapsedMs);
			}
			// Cleared before repaint; the paint call sets it again, so with limitUpdates each
			// update needs one completed paint.
			this.redraw = false;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(5L, this.frameDelayMs - (System.currentTimeMillis() - now)));
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());
			}
		}

	}

	public void onTick(long l1) {
	}

	public long getKeyState() {
		return this.keyState;
	}

	/**
	 * Soft, digit, '#' and '*' keys are matched by key code first; any other key goes through
	 * getGameAction, and if that throws, key stays 0. Each press ORs in one bit, and handleKeys
	 * runs whenever any bit is held.
	 */
	public void keyPressed(int keyCode) {
		int key = 0;
		if (keyCode == this.softKeyCodes[0]) {
			this.keyState |= 16384L;
		} else if (keyCode == this.softKeyCodes[1]) {
			this.keyState |= 32768L;
		} else if (keyCode == 48) {
			this.keyState |= 1L;
		} else if (keyCode == 49) {
			this.keyState |= 2L;
		} else if (keyCode == 50) {
			this.keyState |= 4L;
		} else if (keyCode == 51) {
			this.keyState |= 8L;
		} else if (keyCode == 52) {
			this.keyState |= 16L;
		} else if (keyCode == 53) {
			this.keyState |= 32L;
		} else if (keyCode == 54) {
			this.keyState |= 64L;
		} else if (keyCode == 55) {
			this.keyState |= 128L;
		} else if (keyCode == 56) {
			this.keyState |= 256L;
		} else if (keyCode == 57) {
			this.keyState |= 512L;
		} else if (keyCode == 35) {
			this.keyState |= 2048L;
		} else if (keyCode == 42) {
			this.keyState |= 1024L;
		} else {
			try {
				key = this.getGameAction(keyCode);
			} catch (Exception e) {
			}

			// Game actions 2, 5, 1, 6 and 8 are Canvas LEFT, RIGHT, UP, DOWN and FIRE; without
			// alternateKeys they share bits with keys 4, 6, 2, 8 and 5.
			if (key == 2) {
				if (this.alternateKeys) {
					this.keyState |= 4194304L;
				} else {
					this.keyState |= 16L;
				}
			} else if (key == 5) {
				if (this.alternateKeys) {
					this.keyState |= 8388608L;
				} else {
					this.keyState |= 64L;
				}
			} else if (key == 1) {
				if (this.alternateKeys) {
					this.keyState |= 16777216L;
				} else {
					this.keyState |= 4L;
				}
			} else if (key == 6) {
				if (this.alternateKeys) {
					this.keyState |= 33554432L;
				} else {
					this.keyState |= 256L;
				}
			} else if (key == 8) {
				if (this.alternateKeys) {
					this.keyState |= 67108864L;
				} else {
					this.keyState |= 32L;
				}
			}
		}

		if (this.keyState != 0L) {
			handleKeys(this.keyState);
		}

	}

	/**
	 * keyState is zeroed first, so releasing any key drops every held key. The masks below are the
	 * complements of the bits keyPressed sets; -17, for example, clears value 16. onTick then
	 * receives the resulting state.
	 */
	public final void keyReleased(int keyCode) {
		this.keyState = 0L;
		int key = 0;
		try {
			key = this.getGameAction(keyCode);
		} catch (Exception e) {
		}

		if (key == 2) {
			if (this.alternateKeys) {
				this.keyState &= -4194305L;
			} else {
				this.keyState &= -17L;
			}
		} else if (key == 5) {
			if (this.alternateKeys) {
				this.keyState &= -8388609L;
			} else {
				this.keyState &= -65L;
			}
		} else if (key == 1) {
			if (this.alternateKeys) {
				this.keyState &= -16777217L;
			} else {
				this.keyState &= -5L;
			}
		} else if (key == 6) {
			if (this.alternateKeys) {
				this.keyState &= -33554433L;
			} else {
				this.keyState &= -257L;
			}
		} else if (key == 8) {
			if (this.alternateKeys) {
				this.keyState &= -67108865L;
			} else {
				this.keyState &= -33L;
			}
		}

		if (keyCode == 48) {
			this.keyState &= -2L;
		} else if (keyCode == 49) {
			this.keyState &= -3L;
		} else if (keyCode == 50) {
			this.keyState &= -5L;
		} else if (keyCode == 51) {
			this.keyState &= -9L;
		} else if (keyCode == 52) {
			this.keyState &= -17L;
		} else if (keyCode == 53) {
			this.keyState &= -33L;
		} else if (keyCode == 54) {
			this.keyState &= -65L;
		} else if (keyCode == 55) {
			this.keyState &= -129L;
		} else if (keyCode == 56) {
			this.keyState &= -257L;
		} else if (keyCode == 57) {
			this.keyState &= -513L;
		} else if (keyCode == 35) {
			this.keyState &= -2049L;
		} else if (keyCode == 42) {
			this.keyState &= -1025L;
		} else if (keyCode == this.softKeyCodes[0]) {
			this.keyState &= -16385L;
		} else if (keyCode == this.softKeyCodes[1]) {
			this.keyState &= -32769L;
		}

		this.onTick(this.keyState);
	}

	public void loadResources(ResourceLoader loader) {
		init(loader);
	}

	/**
	 * On screen 7 any key, and on other screens soft key 1 (bit 14), moves to screen 1 once
	 * progress is 0. keyReleased is then called with the bit set cast to an int in place of a key
	 * code; since keyReleased zeroes keyState, the held keys are dropped.
	 */
	public void handleKeys(long keys) {
		int screen = this.loader.pendingScreen;
		if (screen == 7) {
			if (this.progress == 0) {
				this.loader.setScreen(1);
			}

			keyReleased((int) keys);
		} else if ((keys & 16384L) > 0L) {
			if (this.progress == 0) {
				this.loader.setScreen(1);
			}

			keyReleased((int) keys);
		}

	}

	/**
	 * The first call starts renderThread for the splash and loading. Later calls start the
	 * game-loop thread and drop the renderThread reference.
	 */
	public void start() {
		if (this.firstStart) {
			this.firstStart = false;
			this.renderThread = new Thread(this);
			this.renderThread.start();
		} else {
			this.renderThread = null;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}

	}

	/**
	 * Nulling gameThread makes runLoop's while condition fail on its next check.
	 */
	public void stop() {
		this.gameThread = null;
		this.renderThread = null;
	}

	/**
	 * The game thread drops the splash images and runs garbage collection before entering runLoop.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		if (thread == this.renderThread) {
			this.showSplash();
		} else if (thread == this.gameThread) {
			this.splashImage = null;
			this.progressImage = null;
			System.gc();
			this.runLoop();
		}

	}

	/**
	 * Shows image 0 for two seconds, once per instance. It then takes image 2 as the background
	 * and cuts the strip under the progress bar into progressImage; drawing at -progressX,
	 * -progressY puts that strip at 0,0. loadAll runs only once per loader, guarded by splashDone.
	 * Exceptions while showing the first image are ignored.
	 */
	public void showSplash() {
		try {
			if (!this.splashShown) {
				this.splashImage = this.loader.getImage(0);
				if (this.splashImage != null) {
					this.repaint();
					Thread.sleep(2000L);
				}

				this.splashShown = true;
			}
		} catch (Exception e) {
		}

		this.splashImage = this.loader.getImage(2);
		this.progressImage = Image.createImage(this.progressWidth, this.progressHeight);
		this.progressImage.getGraphics().drawImage(this.splashImage, -this.progressX, -this.progressY, Graphics.TOP | Graphics.LEFT);
		this.repaint();
		if (!this.loader.splashDone) {
			this.loadAll();
			this.loader.splashDone = true;
		}

	}

	/**
	 * repaint plus serviceRepaints paints the new value at once; the 10 ms pause gives the display
	 * time to show it.
	 */
	public void setProgress(int value) {
		this.progress = value;
		this.repaint();
		this.serviceRepaints();
		try {
			Thread.sleep(10L);
		} catch (Exception e) {
		}

	}

	/**
	 * Draws only on screen 7. The splash is drawn centred once and then released, so later frames
	 * only touch the bar. The fill width is (progress - 1) * progressWidth / 100, so a 126-pixel
	 * bar at 51 percent fills 63 pixels.
	 */
	public void drawProgress(Graphics graphics) {
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		if (this.loader.currentScreen == 7) {
			if (this.splashImage != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2,
						(this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				this.splashImage = null;
			}

			if (this.progress == 100) {
				if (this.progressImage != null) {
					graphics.drawImage(this.progressImage, this.progressX, this.progressY, Graphics.LEFT | Graphics.TOP);
				}
			} else if (this.progress > 0) {
				graphics.setColor(this.progressColor);
				graphics.fillRect(this.progressX, this.progressY, (this.progress - 1) * this.progressWidth / 100,
						this.progressHeight);
				graphics.setColor(this.progressBorderColor);
				graphics.drawRect(this.progressX, this.progressY, this.progressWidth - 1, this.progressHeight - 1);
			}
		}

	}

	public void playSoundIfEnabled(int soundId) {
		if (this.loader.soundEnabled) {
			this.playSound(soundId);
		}

	}

	/**
	 * Reads configuration ints from the loader: 6000 selects the bitmap font, 6007 the text wrap
	 * width, and 6009 to 6012 the inventory cell size, top and column count. It also records the
	 * canvas size used for drawing, so it must run before setScreenSize, as the constructor does.
	 */
	public void setup(ResourceLoader loaderArg) {
		this.loadResources(loaderArg);
		this.resources = loaderArg;
		this.levelId = this.startLevel;
		this.canvasWidth = this.getWidth();
		this.canvasHeight = this.getHeight();
		this.hudImage = this.resources.getImage(23);
		this.menuImage = this.resources.getImage(48);
		this.useFontImage = loaderArg.getInt(6000) != 0;
		this.fontHeight = this.font.getHeight();
		if (this.useFontImage) {
			this.fontImage = this.resources.getImage(14);
			this.fontImageHalf = this.fontImage.getHeight() >> 1;
		}
		this.textWidth = loaderArg.getInt(6007);
		this.gridCellW = loaderArg.getInt(6009);
		this.gridCellH = loaderArg.getInt(6010);
		this.gridY = loaderArg.getInt(6011);
		this.gridCols = loaderArg.getInt(6012);
	}

	public void setScreenSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * When canApplyTask allows it and column 1 is not 4, applies the current task. It triggers the
	 * task's cell, adds its coins, removes the required item when column 3 is 6, records the task
	 * id and moves the unit on to the next task in column 4.
	 */
	public void applyTask(Unit unit) {
		if (this.canApplyTask() && this.currentTask[1] != 4) {
			if (this.currentTask[7] != 0 || this.currentTask[8] != 0) {
				// The player pays the triggered cell's cost from its value; if the value does not
				// cover the cost, nothing happens.
				this.triggerCell(this.player, this.currentTask[7], this.currentTask[8], 1024, 0, 0);
			}

			if (this.currentTask[6] != 0) {
				this.coins += this.currentTask[6];
			}

			if (this.currentTask[3] == 6) {
				this.player.removeChild(this.currentTask[2]);
			}

			this.completedTasks.addElement(new Integer(this.currentTask[0]));
			unit.taskId = this.currentTask[4];
		}

	}

	/**
	 * Linear search over the loaded rows; returns null when no row has that id. The returned row
	 * is shared, so changes made to it (as update makes) last for the rest of the level.
	 */
	public int[] findTask(int taskId) {
		for (int i = 0; i < this.taskRuleCount; ++i) {
			if (this.taskRules[i][0] == taskId) {
				return this.taskRules[i];
			}
		}

		return null;
	}

	/**
	 * True when column 2 is 4, or when column 3 has bit 2 set and the player holds a child of the
	 * type in column 2. Needs currentTask and player to be set.
	 */
	public boolean canApplyTask() {
		if (this.currentTask[2] != 4
				&& ((this.currentTask[3] & 2) == 0 || this.player.children == null
						|| this.player.indexOfChild(this.currentTask[2]) == -1)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Clearing currentTask makes refreshText show the given id rather than a task's id.
	 */
	public void setTextId(int id) {
		this.currentTask = null;
		this.textId = id;
		this.refreshText();
	}

	/**
	 * Loads the text for textId, or for the current task's id, and opens the text box by setting
	 * uiState to 1.
	 */
	public void refreshText() {
		if (this.currentTask != null) {
			this.textId = this.currentTask[0];
		}

		this.currentText = this.loader.getText(this.textId);
		this.uiState = 1;
	}

	/**
	 * Draws text in upper case. With the bitmap font, each glyph is cut out of fontImage by
	 * clipping to a 7-pixel-tall cell and offsetting the image; otherwise the platform font draws
	 * the string. The clip is reset to the full canvas afterwards.
	 */
	protected void drawText(Graphics graphics, String text,
			int x, int y) {
		short penX = (short) x;
		String upper = text.toUpperCase();
		char[] chars = upper.toCharArray();
		if (this.useFontImage) {
			for (int i = 0; i < upper.length(); ++i) {
				char c = chars[i];
				switch (c) {
				case 'ä':
					c = 'Ä';
					break;
				case 'ö':
					c = 'Ö';
					break;
				case 'ü':
					c = 'Ü';
				}

				// 8-wide glyphs are drawn 7 wide after one extra pixel of advance, so they still
				// take 8 pixels in total.
				byte glyphWidth = this.charWidth(c);
				if (glyphWidth == 8) {
					glyphWidth = 7;
					++penX;
				}

				// the font image holds two rows of 25 glyphs, 7 pixels each
				int glyphIndex = this.charset.indexOf(c);
				int glyphRow = 0;
				// 'L' is charset position 25, so it becomes column 0 of the second row, and the
				// image is shifted up 7 pixels. A character missing from charset gives -1, which
				// shifts the image past the clip, so only a blank advance remains.
				if (glyphIndex > 24) {
					glyphIndex -= 25;
					glyphRow = 7;
				}

				graphics.setClip(penX, y, glyphWidth, 7);
				graphics.drawImage(this.fontImage, penX - glyphIndex * 7, y - glyphRow, 0);
				penX += glyphWidth;
			}
		} else {
			graphics.drawString(upper, x, y, 0);
		}

		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
	}

	/**
	 * Pixel advance of each bitmap-font glyph; wrapText measures lines with the same widths.
	 */
	byte charWidth(char c) {
		int width = 6;
		if (c == 'I' || c == ' ' || c == '.' || c == '1' || c == ',') {
			width = 4;
		} else if (c == 'N' || c == 'Q') {
			width = 7;
		} else if (c == 'M' || c == 'W' || c == '$' || c == 'Ö' || c == 'Ä' || c == 'Ü') {
			width = 8;
		}

		return (byte) width;
	}

	/**
	 * Splits text into lines no wider than maxWidth as measured by charWidth, replacing the
	 * contents of lines. A line ends at a newline, or at a space or hyphen reached at the limit;
	 * otherwise it is cut back after the last space or hyphen seen. A leading space or newline of
	 * each line is skipped, and up to 15 break points are kept per line.
	 */
	protected void wrapText(Vector lines, String text, int maxWidth) {
		int length = text.length();
		int pos = 0;
		int[] breaks = new int[15];
		StringBuffer buffer = new StringBuffer();
		String upper = text.toUpperCase();
		lines.removeAllElements();

		while (pos < length) {
			buffer.setLength(0);
			boolean flush = false;
			int breakCount = -1;
			int lineWidth = 0;
			char ch = upper.charAt(pos);
			if (ch == ' ' || ch == '\n') {
				++pos;
			}

			int lineStart = pos;
			int charCount = 0;

			while (true) {
				if (pos < length) {
					ch = upper.charAt(pos++);
					if (ch != '\n' && pos <= length) {
						lineWidth += this.charWidth(ch);
						if (lineWidth <= maxWidth) {
							if (ch == ' ' || ch == '-') {
								++breakCount;
								breaks[breakCount] = charCount + 1;
							}

							buffer.append(ch);
							++charCount;
							continue;
						}

						// The character that overflowed is pushed back so it starts the next line.
						--pos;
					}
				} else {
					// At the end of the text with nothing collected yet, the count is raised once
					// so the next pass flushes the line.
					if (charCount <= 0) {
						++charCount;
						continue;
					}

					flush = true;
				}

				if (ch == ' ' || ch == '\n' || ch == '-') {
					flush = true;
				}

				// The line also ends when the next character is a space or newline.
				if (pos < length && (upper.charAt(pos) == ' ' || upper.charAt(pos) == '\n')) {
					flush = true;
				}

				// cut the line back to the last space or hyphen
				if (!flush && breakCount != -1) {
					// With "A BCD" and maxWidth 20, A, the space and B fit (16 pixels) and C
					// overflows. The last break is after the space, so the line is "A " and pos
					// returns to B.
					buffer.setLength(breaks[breakCount]);
					pos = lineStart + breaks[breakCount];
				}

				lines.addElement(buffer.toString());
				break;
			}
		}
	}

	/**
	 * Advances to the next text id, and a missing text ends the dialog. Running one past
	 * lastTextId wipes the save and restarts from the start level on screen 1. Otherwise, a task
	 * whose column 1 has value 1 or 2 set opens the yes/no question (uiState 8); in any other case
	 * play resumes with the player stopped.
	 */
	public void nextText() {
		try {
			this.currentText = this.loader.getText(++this.textId);
		} catch (Exception e) {
			this.currentText = null;
		}

		if (this.currentText == null) {
			if (this.textId == this.lastTextId + 1) {
				this.resetGame();
				this.loadAll();
				this.restartLevel();
				this.loader.setScreen(1);
				return;
			}

			if (this.currentTask != null
					&& ((this.currentTask[1] & 1) != 0 || (this.currentTask[1] & 2) != 0)) {
				this.uiState = 8;
			} else {
				this.player.setOffset(0, 0);
				this.uiState = 0;
			}

			this.messageLines.removeAllElements();
		}

	}

	/**
	 * Writes every unit after headUnit (the player, once promotePlayer has run) as four ints:
	 * type, posX and posY in 256-per-tile units, and taskId. The result goes under the given slot,
	 * which setLevel passes as the level id. A null headUnit throws, and then nothing is saved.
	 */
	public void saveUnits(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Unit unit = this.headUnit;

			while ((unit = unit.nextUnit) != null) {
				out.writeInt(unit.typeId);
				out.writeInt(unit.posX);
				out.writeInt(unit.posY);
				System.out.println(new StringBuffer().append("taskId: ").append(unit.taskId).toString());
				out.writeInt(unit.taskId);
			}

			this.putSaveBytes(slot, bytes.toByteArray(), true);
			if (out != null) {
				out.close();
			}

			if (bytes != null) {
				bytes.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Writes slot 1 with the level as one byte. Slot 2 gets the player record: x and y (already
	 * scaled by 256, as setLevel passes them), hp, armor, damage, cooldown, duration, bonus, score
	 * and coins, then a type and value for each held item. Each putSaveBytes call rewrites the
	 * record store.
	 */
	public void saveState(int x, int y, int level) {
		try {
			ByteArrayOutputStream levelBytes = new ByteArrayOutputStream();
			new DataOutputStream(levelBytes).writeByte(level);
			this.putSaveBytes(1, levelBytes.toByteArray(), true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(this.player.hp);
			out.writeInt(this.player.armor);
			out.writeInt(this.player.damage);
			out.writeInt(this.player.cooldown);
			out.writeInt(this.player.duration);
			out.writeInt(this.player.bonus);
			out.writeInt(this.score);
			out.writeInt(this.coins);
			if (this.player.children != null) {
				for (int i = 0; i < this.player.children.size(); ++i) {
					Unit child = (Unit) this.player.children.elementAt(i);
					out.writeInt(child.typeId);
					out.writeInt(child.value);
				}
			}

			this.putSaveBytes(2, bytes.toByteArray(), true);
			if (out != null) {
				out.close();
			}

			if (bytes != null) {
				bytes.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns null when the slot has never been stored.
	 */
	public byte[] getSaveBytes(int slot) {
		return (byte[]) this.savedData.get(new Integer(slot));
	}

	public void putSaveBytes(int slot, byte[] bytes, boolean saveNow) {
		this.savedData.put(new Integer(slot), bytes);
		if (saveNow) {
			this.writeSaved();
		}
	}

	/**
	 * Reads the record with the highest id and merges its slots into savedData: an int count, then
	 * for each slot an int key, an int length and that many bytes. openRecordStore creates an
	 * empty store if none exists, and errors keep whatever was merged so far.
	 */
	public void loadSaved() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				int recordId = store.getNextRecordID() - 1;
				byte[] record = store.getRecord(recordId);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				int count = in.readInt();

				for (int i = 0; i < count; ++i) {
					Integer key = new Integer(in.readInt());
					byte[] bytes = new byte[in.readInt()];
					in.read(bytes);
					this.savedData.put(key, bytes);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Writes all of savedData in the format loadSaved reads, pairing keys and values by walking
	 * the two enumerations side by side. The result goes to record 1, which is added first when
	 * the store is empty.
	 */
	public void writeSaved() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.savedData.size());
			if (!this.savedData.isEmpty()) {
				Enumeration keys = this.savedData.keys();
				Enumeration values = this.savedData.elements();

				while (keys.hasMoreElements()) {
					out.writeInt(((Integer) keys.nextElement()).intValue());
					byte[] value = (byte[]) values.nextElement();
					out.writeInt(value.length);
					out.write(value, 0, value.length);
				}
			}

			if (store.getNumRecords() == 0) {
				store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
			} else {
				store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Deleting the store and clearing saveEnabled make the next setLevel ignore save slots and
	 * take units from the level file. The menu's continue entry or a level change through a zone
	 * turns saving back on.
	 */
	public void clearSave() {
		try {
			RecordStore.deleteRecordStore(SAVE_STORE_NAME);
		} catch (Exception e) {
		}

		this.savedData = new Hashtable();
		this.saveEnabled = false;
	}

	/**
	 * Uses the level byte of slot 1; when there is none the lookup throws and levelId is loaded
	 * instead. A start position of 255, 255 means the position comes from the level data.
	 */
	public void loadStartLevel() {
		try {
			this.setLevel(this.getSaveBytes(1)[0] & 255, 255, 255, false);
		} catch (Exception e) {
			this.setLevel(this.levelId, 255, 255, false);
		}

	}

	/**
	 * Replaces the whole level. With save set, the player and the current level's units are first
	 * stored under the old levelId. Every level reference is dropped and collected, so old arrays
	 * can be freed before new ones are allocated. The .raw file is then read in a fixed order:
	 * header, cell ids, tile rules, rule words, unit types, placements, zones, growth rules and
	 * tasks. While saveEnabled is set, saved player and unit slots replace the file's data. An
	 * error stops loading silently.
	 */
	public void setLevel(int level, int startX, int startY, boolean save) {
		this.restartPending = false;
		this.uiState = 16;
		if (save) {
			this.saveState(startX << 8, startY << 8, level);
			this.saveUnits(this.levelId);
		}

		this.levelId = level;
		System.gc();
		this.player = null;
		this.focusUnit = null;
		this.tailUnit = null;
		this.headUnit = null;
		this.rootUnit = null;
		this.unitTypes = null;
		this.pixels = null;
		this.cellIds = null;
		this.growTimers = null;
		this.tileMap = null;
		this.tileData = null;
		this.tileRules = null;
		this.cellFlags = null;
		this.growthRules = null;
		this.zones = null;
		this.taskRules = null;
		this.tileBitmaps = null;
		this.tileFrames = null;
		this.tileTypes = null;
		this.tileDefs = null;
		this.palettes = null;
		System.gc();
		System.gc();

		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader
					.readResource(this, new StringBuffer().append("/_").append(Integer.toHexString(level).toUpperCase()).append(".raw").toString()));
			DataInputStream in = new DataInputStream(stream);
			byte[] saved;
			if (this.saveEnabled) {
				saved = this.getSaveBytes(level);
			} else {
				saved = null;
			}

			int tilesId = in.readByte() & 255;
			int imageId = in.readByte() & 255;
			this.cellW = in.readByte() & 255;
			// Cell height is stored halved in the file, so 8 gives 16; each map row is drawn as
			// two half-rows of tiles.
			this.cellH = in.readByte() << 1 & 255;
			this.mapCols = in.readByte() & 255;
			this.mapRows = in.readByte() & 255;
			// Ceiling division: a 130-pixel view with 16-pixel cells gives 9 visible columns.
			this.visibleCols = (this.viewWidth + this.cellW - 1) / this.cellW;
			this.visibleRows = (this.viewHeight + this.cellH - 1) / this.cellH;
			int cellCount = this.mapCols * this.mapRows;
			byte unitTypeCount = in.readByte();
			this.zoneCount = in.readByte();
			byte placementCount = in.readByte();
			byte growthCount = in.readByte();
			byte cellKindCount = in.readByte();
			this.cellFlagCount = in.readShort();
			in.skip(1L);
			this.cellIds = new short[cellCount];

			int i;
			for (i = 0; i < cellCount; ++i) {
				this.cellIds[i] = in.readShort();
			}

			this.growTimers = new int[cellCount];
			System.gc();
			Image image = Image.createImage(new StringBuffer().append("/_").append(Integer.toHexString(imageId).toUpperCase())
					.append(".png").toString());
			// The overlay map gets twice the rows at half the cell height, matching the half-row
			// layout of tileData.
			this.tileMap = new TileMap(this.mapCols, this.mapRows << 1, image, this.cellW, this.cellH >> 1, null, this.viewWidth, this.viewHeight);
			this.overlayTileCount = image.getWidth() / this.cellW * image.getHeight() / (this.cellH >> 1);
			this.tileRules = new byte[cellKindCount][3];

			for (i = 0; i < cellKindCount; ++i) {
				for (int j = 0; j < 3; ++j) {
					this.tileRules[i][j] = in.readByte();
				}
			}

			// The doubled capacity leaves room for rule words that triggerCell appends when cell
			// contents are pushed.
			this.cellFlags = new long[this.cellFlagCount << 1];

			for (i = 0; i < this.cellFlagCount; ++i) {
				this.cellFlags[i] = in.readLong();
			}

			System.gc();
			// Holds one tile index per half-row cell and starts as all zero; setCellId fills it,
			// for example when revealZone rewrites a zone.
			this.tileData = new byte[this.mapCols * this.mapRows << 1];
			this.loadTiles(new StringBuffer().append("/_").append(Integer.toHexString(tilesId).toUpperCase())
					.append(".til").toString(), this.tileData, this.mapCols, this.mapRows << 1);
			this.unitTypes = new Unit[unitTypeCount];

			for (i = 0; i < unitTypeCount; ++i) {
				int typeId = in.readByte() & 255;
				this.unitTypes[i] = new Unit(this, typeId);
				System.gc();
			}

			byte[] playerBytes = null;
			ByteArrayInputStream savedStream = null;
			DataInputStream savedIn = null;
			System.gc();

			try {
				if (this.saveEnabled) {
					playerBytes = this.getSaveBytes(2);
				}

				// ByteArrayInputStream throws on a null array, so without a player slot savedIn
				// stays null and playerBytes stays null.
				savedStream = new ByteArrayInputStream(playerBytes);
				savedIn = new DataInputStream(savedStream);
			} catch (Exception e) {
			}

			if (playerBytes != null) {
				// Saved positions are in 256-per-tile units, so >> 8 gives the tile coordinates
				// that spawnUnit expects.
				this.player = this.spawnUnit(128, savedIn.readInt() >> 8, savedIn.readInt() >> 8, 0, 0, 0, 0);
				this.player.hp = savedIn.readInt();
				this.player.armor = savedIn.readInt();
				this.player.damage = savedIn.readInt();
				this.player.cooldown = savedIn.readInt();
				this.player.duration = savedIn.readInt();
				this.player.bonus = savedIn.readInt();
				this.score = savedIn.readInt();
				this.coins = savedIn.readInt();

				try {
					// read (type, value) pairs until the data runs out
					while (true) {
						// Items are read as type and value pairs until the stream ends and readInt
						// throws.
						int typeId = savedIn.readInt();

						for (i = 0; i < this.unitTypes.length; ++i) {
							if (this.unitTypes[i].typeId == typeId) {
								this.player.addChild(new Unit(this.unitTypes[i], 0, 0));
								((Unit) this.player.children.elementAt(this.player.children.size() - 1)).value = savedIn.readInt();
							}
						}
					}
				} catch (Exception e) {
				}
			}

			try {
				savedStream = new ByteArrayInputStream(saved);
				savedIn = new DataInputStream(savedStream);
			} catch (Exception e) {
			}

			// Without saved units, each placement is three bytes: a unitTypes index and a tile x
			// and y. For the player type 128, a startX of 255 takes the file's position; otherwise
			// the two position bytes are skipped. The player is created here only when no saved
			// player was loaded.
			if (saved == null) {
				for (i = 0; i < placementCount; ++i) {
					int typeId = this.unitTypes[in.readByte() & 255].typeId;
					if (typeId == 128) {
						if (startX == 255) {
							startX = in.readByte() & 255;
							startY = in.readByte() & 255;
						} else {
							in.skip(2L);
						}

						if (this.player == null) {
							this.player = this.spawnUnit(128, startX, startY, 0, 0, 0, 0);
						}
					} else {
						this.spawnUnit(typeId, in.readByte() & 255, in.readByte() & 255, 0, 0, 0, 0);
					}
				}
			} else {
				// lastUnit steps one node along the list per record, starting at headUnit. When
				// the list held one unit before these spawns, it lands on each newly appended unit
				// so the unit can take its task id.
				Unit lastUnit = this.headUnit;

				try {
					while (true) {
						this.spawnUnit(savedIn.readInt(), savedIn.readInt() >> 8 & 255, savedIn.readInt() >> 8 & 255, 0, 0, 0, 0);
						int taskId = savedIn.readInt();
						lastUnit = lastUnit.nextUnit;
						lastUnit.taskId = taskId;
					}
				} catch (Exception e) {
					// At the end of the saved data, the placement bytes are skipped so the level
					// stream continues at the zones.
					in.skip(3 * placementCount);
				}
			}

			if (playerBytes == null) {
				// A fresh player starts with one item of type 136.
				this.player.addChild(new Unit(this, 136));
			}

			this.setFocus(this.player);
			this.zones = new int[this.zoneCount][9];

			for (i = 0; i < this.zoneCount; ++i) {
				for (int j = 0; j < 9; ++j) {
					this.zones[i][j] = in.readByte() & 255;
				}
			}

			this.growthRules = new int[growthCount][7];

			for (i = 0; i < growthCount; ++i) {
				for (int j = 0; j < 7; ++j) {
					this.growthRules[i][j] = in.readByte() & 255;
				}
			}

			// Each task row is read as int, byte, int, byte, three ints and two bytes.
			this.taskRuleCount = in.readByte();
			this.taskRules = new int[this.taskRuleCount][9];

			for (i = 0; i < this.taskRules.length; ++i) {
				this.taskRules[i][0] = in.readInt();
				this.taskRules[i][1] = in.readByte();
				this.taskRules[i][2] = in.readInt();
				this.taskRules[i][3] = in.readByte();

				for (int j = 4; j < 7; ++j) {
					this.taskRules[i][j] = in.readInt();
				}

				for (int j = 7; j < 9; ++j) {
					this.taskRules[i][j] = in.readByte();
				}
			}

			in.close();
			if (savedIn != null) {
				savedIn.close();
			}

			if (savedStream != null) {
				savedStream.close();
			}

			System.gc();
		} catch (Exception e) {
		}

		this.levelId = level;
		if (this.headUnit != this.player) {
			// Moving the player to the head of the list makes updates start from it and keeps
			// saveUnits from storing it.
			this.promotePlayer();
		}

	}

	/**
	 * Copies the prototype with that type id from unitTypes and places the copy at tile x, y;
	 * returns null when the level has no such type.
	 */
	public Unit spawnUnit(int typeId, int x, int y, int offX, int offY, int extraX, int extraY) {
		for (int i = 0; i < this.unitTypes.length; ++i) {
			if (this.unitTypes[i].typeId == typeId) {
				return this.addUnit(new Unit(this.unitTypes[i], extraX, extraY), x, y, offX, offY);
			}
		}

		return null;
	}

	/**
	 * Unlinks the unit from both the update list and the draw tree. The unit keeps its own
	 * nextUnit, so updateUnit can still continue past a unit removed during its own update.
	 */
	public void removeUnit(Unit unit) {
		if (unit.previousUnit != null) {
			unit.previousUnit.nextUnit = unit.nextUnit;
		} else {
			this.headUnit = unit.nextUnit;
		}

		if (unit.nextUnit != null) {
			unit.nextUnit.previousUnit = unit.previousUnit;
		} else {
			this.tailUnit = unit.previousUnit;
		}

		this.unlinkUnit(unit);
	}

	public void setFocus(Unit unit) {
		this.focusUnit = unit;
	}

	/**
	 * Cheap distance estimate, (max + |dx| + |dy|) / 2, which equals max plus half of min. dx 3,
	 * dy 4 gives 5; dx 256, dy 256 gives 384 against a true 362.
	 */
	public static final int distance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		return Math.max(dx, dy) + dx + dy >> 1;
	}

	/**
	 * Positions use 256 units per tile plus 128 for the tile centre, so tile (3, 2) without offset
	 * gives 896, 640. The sprite is advanced by a random time from ResourceLoader.randomInt, which
	 * staggers the animation phase of units of the same type. The unit is then appended to the
	 * update list and inserted into the Y tree.
	 */
	Unit addUnit(Unit unit, int x, int y, int offX, int offY) {
		unit.posX = x * 256 + 128 + offX;
		unit.posY = y * 256 + 128 + offY;
		unit.sprite.setSequence(0);
		unit.sprite.update(ResourceLoader.randomInt(1000));
		if (this.headUnit == null) {
			this.rootUnit = unit;
			this.tailUnit = unit;
			this.headUnit = unit;
		} else {
			this.tailUnit.nextUnit = unit;
			unit.previousUnit = this.tailUnit;
			this.tailUnit = unit;
			this.insertByY(this.rootUnit, unit);
		}

		return unit;
	}

	/**
	 * Unbalanced binary tree ordered by posY: a smaller Y goes to above, an equal or larger one to
	 * below. paintUnits walks above, then the node, then below, so units further down the screen
	 * are painted later and overlap those behind them.
	 */
	void insertByY(Unit parent, Unit unit) {
		if (unit.posY >= parent.posY) {
			if (parent.below == null) {
				parent.below = unit;
				unit.parent = parent;
			} else {
				this.insertByY(parent.below, unit);
			}
		} else if (parent.above == null) {
			parent.above = unit;
			unit.parent = parent;
		} else {
			this.insertByY(parent.above, unit);
		}

	}

	/**
	 * Moves the player to the front of the update list. The player must not already be the head,
	 * which setLevel checks before calling.
	 */
	void promotePlayer() {
		if (this.tailUnit == this.player) {
			this.tailUnit = this.player.previousUnit;
		}

		this.player.previousUnit.nextUnit = this.player.nextUnit;
		if (this.player.nextUnit != null) {
			this.player.nextUnit.previousUnit = this.player.previousUnit;
		}

		this.player.previousUnit = this.headUnit.previousUnit;
		this.player.nextUnit = this.headUnit;
		this.player.nextUnit.previousUnit = this.player;
		this.headUnit = this.player;
	}

	/**
	 * Removes a unit from the Y tree only. Its above subtree takes its place under the parent, or
	 * becomes the root, and its below subtree is reinserted as a whole from the parent or the
	 * root. The unit's child links are cleared but its parent link is kept, and updateUnit uses
	 * that link as the starting point for reinsertion.
	 */
	void unlinkUnit(Unit unit) {
		if (unit.parent != null) {
			if (unit.parent.above == unit) {
				unit.parent.above = unit.above;
			} else {
				unit.parent.below = unit.above;
			}

			if (unit.above != null) {
				unit.above.parent = unit.parent;
			}
		} else if ((this.rootUnit = unit.above) != null) {
			this.rootUnit.parent = null;
		}

		if (unit.below != null) {
			if (this.rootUnit == null) {
				if ((this.rootUnit = unit.below) != null) {
					unit.below.parent = null;
				}
			} else if (unit.parent != null) {
				this.insertByY(unit.parent, unit.below);
			} else {
				this.insertByY(this.rootUnit, unit.below);
			}
		}

		unit.below = null;
		unit.above = null;
	}

	/**
	 * Moves a unit by dirX, dirY in 256-per-tile units, at most to the centre of a neighbouring
	 * tile per call. The limits start at the neighbouring tile centres and shrink to the unit's
	 * own tile centre on blocked sides. For example, posX 896 (centre of tile 3) gives minX 640
	 * and maxX 1152, or 896 on a blocked side. Returns whether the unit moved.
	 */
	boolean moveUnit(Unit unit, int dirX, int dirY) {
		unit.blocked = 0;
		int oldTileX = unit.posX >> 8;
		int oldTileY = unit.posY >> 8;
		int minX = (unit.posX - 129 & -256) + 128;
		int maxX = (unit.posX + 128 & -256) + 128;
		int minY = (unit.posY - 129 & -256) + 128;
		int maxY = (unit.posY + 128 & -256) + 128;
		int tileX = oldTileX;
		int tileY = oldTileY;
		int cellIndex = oldTileY * this.mapCols + oldTileX;
		int startX = unit.posX;
		int startY = unit.posY;
		// Low four bits of the unit's own cell: 8 blocks left, 2 right, 1 up and 4 down, as the
		// limits below apply them. Each neighbour adds its own bits through SLOT_ORDER.
		int blockFlags = (int) (this.cellFlags[this.cellIds[cellIndex] >> 8] & 15L);
		short s;
		// The neighbour in the direction of travel becomes the target of a push trigger below.
		// Sides at the edge of the map add no blocking.
		if (oldTileX > 0) {
			s = this.cellIds[cellIndex - 1];
			if (dirX < 0) {
				--tileX;
			}

			blockFlags |= SLOT_ORDER[(int) (this.cellFlags[s >> 8] & 15L)] & 8;
		}

		if (oldTileX < this.mapCols - 1) {
			s = this.cellIds[cellIndex + 1];
			if (dirX > 0) {
				++tileX;
			}

			blockFlags |= SLOT_ORDER[(int) (this.cellFlags[s >> 8] & 15L)] & 2;
		}

		if (oldTileY > 0) {
			s = this.cellIds[cellIndex - this.mapCols];
			if (dirY < 0) {
				--tileY;
			}

			blockFlags |= SLOT_ORDER[(int) (this.cellFlags[s >> 8] & 15L)] & 1;
		}

		if (oldTileY < this.mapRows - 1) {
			s = this.cellIds[cellIndex + this.mapCols];
			if (dirY > 0) {
				++tileY;
			}

			blockFlags |= SLOT_ORDER[(int) (this.cellFlags[s >> 8] & 15L)] & 4;
		}

		if ((blockFlags & 8) != 0) {
			minX = (unit.posX & -256) + 128;
			// unit.blocked records blocked sides for updateAi: 1 left, 2 right, 4 up, 8 down.
			unit.blocked |= 1;
		}

		if ((blockFlags & 2) != 0) {
			maxX = (unit.posX & -256) + 128;
			unit.blocked |= 2;
		}

		if ((blockFlags & 1) != 0) {
			minY = (unit.posY & -256) + 128;
			unit.blocked |= 4;
		}

		if ((blockFlags & 4) != 0) {
			maxY = (unit.posY & -256) + 128;
			unit.blocked |= 8;
		}

		// If the unit is already at a limit and still moving that way, the neighbour in that
		// direction gets triggerCell with the unit's bits 16, 32 and 512 (mask 560) and the push
		// direction in tiles.
		if ((unit.posX == minX && dirX < 0 || unit.posX == maxX && dirX > 0)
				|| (unit.posY == minY && dirY < 0 || unit.posY == maxY && dirY > 0)) {
			this.triggerCell(unit, tileX, tileY, unit.flags & 560, tileX - oldTileX, tileY - oldTileY);
		}

		unit.posX = Math.max(minX, Math.min(maxX, unit.posX + dirX));
		unit.posY = Math.max(minY, Math.min(maxY, unit.posY + dirY));
		int newTileX = unit.posX >> 8;
		int newTileY = unit.posY >> 8;
		// Crossing into another tile fires leave (256) on the old cell and enter (128) on the new
		// one, for each of those bits the unit's flags contain.
		if (newTileX != oldTileX || newTileY != oldTileY) {
			if ((unit.flags & 256) != 0) {
				this.triggerCell(unit, oldTileX, oldTileY, 256, 0, 0);
			}

			if ((unit.flags & 128) != 0) {
				this.triggerCell(unit, newTileX, newTileY, 128, 0, 0);
			}
		}

		return unit.posX != startX || unit.posY != startY;
	}

	/**
	 * Line of sight between two units' tiles: every cell on the Bresenham line, both ends
	 * included, must have no blocking bits. A blocked line clears to's alert and returns false. A
	 * clear line alerts to when the units are closer than 800 units (about three tiles), and
	 * returns true either way.
	 */
	public boolean checkLine(Unit from, Unit to) {
		int x0 = from.posX >> 8;
		int y0 = from.posY >> 8;
		int x1 = to.posX >> 8;
		int y1 = to.posY >> 8;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int stepX;
		if (x0 > x1) {
			stepX = -1;
		} else {
			stepX = 1;
		}

		int stepY;
		if (y0 > y1) {
			stepY = -1;
		} else {
			stepY = 1;
		}

		int err;
		int twoDx;
		int twoDy;
		int errStep;
		// Bresenham walk over the map; any blocking cell breaks the line of sight
		if (dx >= dy) {
			twoDy = dy << 1;
			errStep = twoDy - (dx << 1);
			err = twoDy - dx;

			for (; dx >= 0; --dx) {
				if ((this.cellFlags[this.cellIds[y0 * this.mapCols + x0] >> 8] & 15L) != 0L) {
					to.setAlerted(false);
					return false;
				}

				if (err > 0) {
					x0 += stepX;
					y0 += stepY;
					err += errStep;
				} else {
					x0 += stepX;
					err += twoDy;
				}
			}
		} else {
			twoDx = dx << 1;
			errStep = twoDx - (dy << 1);
			err = twoDx - dy;

			for (; dy >= 0; --dy) {
				if ((this.cellFlags[this.cellIds[y0 * this.mapCols + x0] >> 8] & 15L) != 0L) {
					to.setAlerted(false);
					return false;
				}

				if (err > 0) {
					x0 += stepX;
					y0 += stepY;
					err += errStep;
				} else {
					y0 += stepY;
					err += twoDx;
				}
			}
		}

		if (distance(from.posX - to.posX, from.posY - to.posY) < 800) {
			to.setAlerted(true);
		}

		return true;
	}

	/**
	 * Returns the first unit from candidate onward that lies within 200 units (under one tile) of
	 * from. While walking, it reveals far target-4 units to the player and runs checkLine from a
	 * target-0 unit to target-1 units. A candidate that fails the filter ends the search with null
	 * instead of being skipped: target 2 when from is target 0, or target 5 otherwise.
	 */
	Unit findTarget(Unit from, Unit candidate) {
		if (candidate != null && (from.target != 0 || candidate.target != 2)
				&& (from.target == 0 || candidate.target != 5)) {
			if (distance(from.posX - candidate.posX, from.posY - candidate.posY) < 200) {
				return candidate;
			} else {
				if (from == this.player && candidate.target == 4) {
					candidate.visible = true;
				}

				if (from.target == 0 && candidate.target == 1) {
					this.checkLine(from, candidate);
				}

				return this.findTarget(from, candidate.nextUnit);
			}
		} else {
			return null;
		}
	}

	/**
	 * Updates unit and, by recursion, every unit after it in the list. Movement is offset * speed
	 * * dt / 12800, so offset 256, speed 50 and dt 100 give 100 units, about 0.4 tile. A target 2
	 * or 5 unit that could not move is removed, and a unit that moved is re-sorted in the Y tree
	 * from its old parent.
	 */
	void updateUnit(Unit unit, int dt) {
		boolean moved = false;
		if (unit.state != Unit.PHASE_START) {
			unit.tick(dt);
			if ((unit.offsetX != 0 || unit.offsetY != 0) && unit.state != 8) {
				unit.moved = moved = this.moveUnit(unit, unit.offsetX * unit.speed * dt / 12800, unit.offsetY * unit.speed * dt / 12800);
			}
		}

		if ((unit.target == 2 || unit.target == 5) && !moved) {
			this.removeUnit(unit);
		}

		if (moved) {
			this.unlinkUnit(unit);
			if (unit.parent != null) {
				this.insertByY(unit.parent, unit);
			} else if (this.rootUnit == null) {
				this.rootUnit = unit;
			} else {
				this.insertByY(this.rootUnit, unit);
			}
		} else if (unit == this.player && unit.state == Unit.PHASE_ACTIVE) {
			int dirX = 0;
			int dirY = 0;
			int facing = unit.sprite.getSequence() % 4;
			if (facing == 0) {
				dirY = -1;
			} else if (facing == 1) {
				dirY = 1;
			} else if (facing == 2) {
				dirX = -1;
			} else {
				dirX = 1;
			}

			this.triggerCell(unit, (unit.posX >> 8) + dirX, (unit.posY >> 8) + dirY, unit.flags & 64, 0, 0);
		}

		// A target-0 unit collects target-3 units: type 152 adds its value to score, and any other
		// type joins its children. The player talks to visible target-4 units.
		Unit other = this.findTarget(unit, unit.nextUnit);
		if (other != null) {
			if (unit.target == 0) {
				if (other.target == 3) {
					if (other.typeId == 152) {
						this.score += other.value;
					} else {
						unit.addChild(other);
					}

					this.removeUnit(other);
				} else if (other.target == 4 && other.visible && unit == this.player) {
					this.applyDialog(other);
				}
			}

			Unit attacker = null;
			Unit victim = null;
			// The attacker is the side in PHASE_ACTIVE meeting one in PHASE_READY, or a target 2
			// or 5 unit, and a target 2 or 5 attacker is removed on a hit. Target 3 and 4 units
			// are never hit.
			if (unit.state == Unit.PHASE_ACTIVE && other.state == Unit.PHASE_READY || unit.target == 2 || unit.target == 5) {
				attacker = unit;
				victim = other;
			} else if (unit.state == Unit.PHASE_READY && other.state == Unit.PHASE_ACTIVE || other.target == 2 || other.target == 5) {
				attacker = other;
				victim = unit;
			}

			if (attacker != null && victim != null && victim.target != 4 && victim.target != 3) {
				if (attacker.target == 2 || attacker.target == 5) {
					this.removeUnit(attacker);
				}

				victim.attack(attacker);
			}
		}

		if (unit.nextUnit != null) {
			this.updateUnit(unit.nextUnit, dt);
		}

	}

	/**
	 * Fires a cell's rule when its word shares a bit with mask and the unit's value covers the
	 * cost in the top 16 bits; the cost is then deducted, and a null unit skips the check. Bit 512
	 * pushes the content one tile in dirX, dirY. The cell then becomes the id in bits 16-31, and
	 * bits 32-47 chain to another cell: 0x0305 triggers cell (3, 5) with mask 1024.
	 */
	void triggerCell(Unit unit, int tileX, int tileY, int mask, int dirX, int dirY) {
		short s = this.cellIds[tileY * this.mapCols + tileX];
		long flags = this.cellFlags[s >> 8];
		int cost = (int) (flags >> 48);
		if ((flags & mask) != 0L && (unit == null || unit.value >= cost)) {
			if (unit != null) {
				unit.value -= cost;
			}

			int newTarget = (int) (flags >> 56 & 255L);
			int newType = (int) (flags >> 11 & 15L);
			short s2;
			boolean replaced;
			// the cell content is pushed one step in the move direction
			if ((flags & 512L) != 0L) {
				s2 = this.cellIds[(tileY + dirY) * this.mapCols + (tileX + dirX)];
				long flags2 = this.cellFlags[s2 >> 8];
				// A push is refused when the destination blocks entry from the pushing side. With
				// dirX and dirY both 0, all four tests pass, so no push happens.
				if ((dirX <= 0 || (flags2 & 8L) != 0L) && (dirX >= 0 || (flags2 & 2L) != 0L)
						&& (dirY <= 0 || (flags2 & 1L) != 0L) && (dirY >= 0 || (flags2 & 4L) != 0L)) {
					return;
				}

				this.triggerCell(unit, tileX + dirX, tileY + dirY, 128, 0, 0);
				// The pushed content keeps its rule word except bits 16-31, which take the
				// destination's current id, so a later trigger there brings back what it covered.
				// An identical existing word is reused; otherwise the new word is appended.
				long newFlags = flags & -4294901761L | (long) this.cellIds[(tileY + dirY) * this.mapCols + (tileX + dirX)] << 16;

				int slot;
				for (slot = 0; slot < this.cellFlagCount && this.cellFlags[slot] != newFlags; ++slot) {
				}

				if (slot == this.cellFlagCount) {
					this.cellFlags[this.cellFlagCount++] = newFlags;
				}

				// The destination gets the pushed cell's kind combined with the found or new rule
				// slot.
				this.setCellId(tileX + dirX, tileY + dirY, (short) (s & 255 | slot << 8));
				replaced = true;
			} else {
				replaced = false;
			}

			s2 = (short) (flags >> 16);
			this.setCellId(tileX, tileY, s2);
			if (replaced) {
				this.triggerCell(unit, tileX, tileY, 256, 0, 0);
			}

			int chained = (int) (flags >> 32 & 65535L);
			if (chained != 0) {
				this.triggerCell(unit, chained >> 8, chained & 255, 1024, dirX, dirY);
			}

		}
	}

	void setTileIndex(int tileX, int tileY, byte value) {
		// tileData is indexed by half-rows, so tileY here runs up to mapRows * 2.
		this.tileData[tileX + tileY * this.mapCols] = value;
	}

	byte getTileIndex(int tileX, int tileY) {
		return this.tileData[tileX + tileY * this.mapCols];
	}

	/**
	 * Stores a cell id and rebuilds its tiles from the tileRules of its kind. Rule 0 goes to the
	 * upper half-row, rule 1 to the lower, and rule 2 to the upper half-row of the cell below, the
	 * last only into an empty or non-overlay tile. Rule 0 tiles within the overlay set also go to
	 * tileMap, so they draw over units. A -1 rule refills the upper half-row from the rule 2 of
	 * the cell above and clears the overlay there.
	 */
	void setCellId(int tileX, int tileY, short value) {
		this.cellIds[tileY * this.mapCols + tileX] = value;
		short kind = (short) (value & 255);
		int row = tileY << 1;
		byte[] rules = this.tileRules[kind];

		for (int i = 0; i < 3; ++i) {
			// Half-rows past the bottom of the map are skipped.
			if (row + i < this.mapRows * 2) {
				if (rules[i] != -1) {
					byte current = this.getTileIndex(tileX, row + i);
					if (i < 2 || current == 0 || current > this.overlayTileCount) {
						this.setTileIndex(tileX, row + i, rules[i]);
					}

					if (i == 0 && rules[i] <= this.overlayTileCount) {
						this.tileMap.setCell(tileX, row + i, rules[i]);
					}
				} else if (row > 0) {
					this.setTileIndex(tileX, row, this.tileRules[this.cellIds[(row / 2 - 1) * this.mapCols + tileX] & 255][2]);
					this.tileMap.setCell(tileX, row, 0);
				}
			}
		}

	}

	/**
	 * Rewrites each cell of the zone's inclusive rectangle with its own id so setCellId builds its
	 * tiles, then marks the zone as revealed so this happens once.
	 */
	void revealZone(int zoneIndex) {
		for (int y = this.zones[zoneIndex][1]; y <= this.zones[zoneIndex][3]; ++y) {
			for (int x = this.zones[zoneIndex][0]; x <= this.zones[zoneIndex][2]; ++x) {
				this.setCellId(x, y, this.cellIds[y * this.mapCols + x]);
			}
		}

		this.zones[zoneIndex][4] = 1;
	}

	/**
	 * Runs one world step: updates all units from the head, centres the camera on focusUnit,
	 * applies the effects of each zone that contains it, and advances growth animations in view.
	 */
	public void updateWorld(long dt) {
		this.updateUnit(this.headUnit, (int) dt);
		// Camera clamp example: 20 columns of 16 pixels with a 128-pixel view allow scroll 0 to
		// 192. posX 896 is pixel 56, and 56 - 64 clamps to 0.
		this.scrollX = Math.max(0, Math.min(this.mapCols * this.cellW - this.viewWidth, (this.focusUnit.posX * this.cellW >> 8) - this.viewWidth / 2));
		this.scrollY = Math.max(0, Math.min(this.mapRows * this.cellH - this.viewHeight, (this.focusUnit.posY * this.cellH >> 8) - this.viewHeight / 2));
		this.tileMap.setOrigin(-this.scrollX, -this.scrollY);
		int focusTileX = this.focusUnit.posX >> 8;
		int focusTileY = this.focusUnit.posY >> 8;

		int cellY;
		for (int i = 0; i < this.zoneCount; ++i) {
			if (focusTileX >= this.zones[i][0] && focusTileY >= this.zones[i][1] && focusTileX <= this.zones[i][2] && focusTileY <= this.zones[i][3]) {
				// Zone text fires once: column 6 is cleared, and the task with that id becomes
				// currentTask.
				if (this.zones[i][6] != 0) {
					this.textId = this.zones[i][6];
					this.zones[i][6] = 0;
					this.currentTask = this.findTask(this.textId);
					this.refreshText();
				}

				if (this.zones[i][5] != 0) {
					// For a different level, the game saves, loads it and returns at once, because
					// every level array has been replaced. For the same level, only the player
					// moves to the arrival tile.
					if (this.levelId != this.zones[i][5] && this.zones[i][5] != 0) {
						this.saveEnabled = true;
						this.setLevel(this.zones[i][5] & 255, this.zones[i][7], this.zones[i][8], true);
						return;
					}

					this.player.posX = this.zones[i][7] << 8;
					this.player.posY = this.zones[i][8] << 8;
				}

				if (this.zones[i][4] == 0) {
					this.revealZone(i);
				}
			}
		}

		int cellX = this.scrollX / this.cellW;
		cellY = this.scrollY / this.cellH;
		if (this.growthRules == null) {
			return;
		}

		// cycle animated tiles inside the visible growth areas
		for (int i = 0; i < this.growthRules.length; ++i) {
			// Rule rectangles use half-rows, which is why the visible row range is doubled.
			if (this.growthRules[i][0] < cellX + this.visibleCols && this.growthRules[i][2] >= cellX
					&& this.growthRules[i][1] < (cellY + this.visibleRows) * 2 && this.growthRules[i][3] >= cellY * 2) {
				for (int row = this.growthRules[i][1]; row <= this.growthRules[i][3]; ++row) {
					for (int col = this.growthRules[i][0]; col <= this.growthRules[i][2]; ++col) {
						int cellIdx = (row / 2) * this.mapCols + col;
						byte tile = this.getTileIndex(col, row);
						// Tiles in the frame range advance one frame per period of column 6 times
						// 100 ms and wrap: with first frame 10 and count 3, tile 12 becomes 10.
						if (tile >= this.growthRules[i][4] && tile < this.growthRules[i][4] + this.growthRules[i][5]) {
							this.growTimers[cellIdx] += dt;
							if (this.growTimers[cellIdx] >= this.growthRules[i][6] * 100) {
								this.growTimers[cellIdx] -= this.growthRules[i][6] * 100;
								this.setTileIndex(
										col, row, (byte) (this.growthRules[i][4] + (tile - this.growthRules[i][4] + 1) % this.growthRules[i][5]));
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Screens other than 2 show the progress display. The map goes through the pixel buffer in
	 * eight horizontal bands of canvasHeight / 8, so the buffer only ever holds one band, shifted
	 * up half a cell to match the half-row layout. Units are painted after the whole map.
	 */
	public void paintWorld(Graphics graphics) {
		if (this.loader.currentScreen != 2) {
			this.drawProgress(graphics);
		} else {
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);

			// the map is rendered in eight horizontal bands
			for (int i = 0; i < 8; ++i) {
				this.beginRender(graphics, 0, i * this.canvasHeight / 8, this.canvasWidth, this.canvasHeight / 8);
				this.drawTileMap(0 - this.scrollX, -this.cellH / 2 - this.scrollY, this.tileData,
						this.mapCols, this.mapRows << 1);
				this.flushPixels(graphics);
			}

			graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			this.paintUnits(graphics, this.rootUnit);
		}
	}

	/**
	 * In-order walk of the Y tree. Each sprite is drawn with its bottom centre at the unit's
	 * screen point. The overlay tileMap is then repainted, clipped to the sprite's width and the
	 * unit's tile row, so overlay tiles in that row cover the sprite.
	 */
	void paintUnits(Graphics graphics, Unit unit) {
		if (unit.above != null) {
			this.paintUnits(graphics, unit.above);
		}

		int screenX = (unit.posX * this.cellW >> 8) - this.scrollX;
		int screenY = ((unit.posY + 64) * this.cellW >> 8) - this.scrollY;
		Sprite sprite = unit.sprite;
		sprite.paintAt(graphics, screenX - sprite.getFrameWidth() / 2, screenY - sprite.getFrameHeight());
		int clipY = (unit.posY + 1 >> 8) * this.cellH - this.scrollY;
		graphics.setClip(screenX - sprite.getFrameWidth() / 2, clipY, sprite.getFrameWidth(), this.cellH);
		this.tileMap.paintAt(graphics, 0, -this.cellH / 2);
		if (unit.below != null) {
			this.paintUnits(graphics, unit.below);
		}

	}

	/**
	 * Starts a band: stores the Graphics for drawTile, turns row refill on, and sizes the buffer
	 * to the band.
	 */
	public void beginRender(Graphics graphics, int x, int y, int width, int height) {
		this.canvasGraphics = graphics;
		this.directGraphics = DirectUtils.getDirectGraphics(graphics);
		this.keepRows = true;
		this.setClipArea(x, y, width, height);
		this.ensureBuffers();
	}

	/**
	 * Reads a tile set in order: bytes for tile width, height, count and palette count; one
	 * palette index per tile; each palette as 16 big-endian colours; then w * h / 2 nibble-packed
	 * bytes per tile. Each colour is stored at both j and j << 4, so either nibble can index the
	 * 256-entry palette without shifting. Palettes that no type-1 tile uses are freed.
	 */
	public void loadTiles(String path, byte[] defs, int cols, int rows) {
		try {
			InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
			this.tileWidth = resourceAsStream.read();
			this.tileHeight = resourceAsStream.read();
			this.tileTotal = resourceAsStream.read();
			int paletteCount = resourceAsStream.read();
			int[] uses = new int[this.tileTotal];

			int i;
			for (i = 0; i < defs.length; ++i) {
				byte b = defs[i];
				if (b != 0) {
					// defs holds 1-based tile indexes with 0 for empty, hence b - 1.
					++uses[b - 1];
				}
			}

			this.tileBitmaps = new byte[this.tileTotal][];
			this.tileFrames = new short[this.tileTotal][];
			this.tileDefs = new byte[this.tileTotal];
			this.tileTypes = new byte[this.tileTotal];
			this.palettes = new short[paletteCount][];
			resourceAsStream.read(this.tileDefs);
			boolean[] paletteUsed = new boolean[paletteCount];

			int j;
			for (i = 0; i < paletteCount; ++i) {
				this.palettes[i] = new short[256];

				for (j = 0; j < 16; ++j) {
					short value = (short) ((resourceAsStream.read() & 255) << 8
							| (resourceAsStream.read() & 255));
					this.palettes[i][j << 4] = value;
					this.palettes[i][j] = value;
				}
			}

			for (i = 0; i < this.tileTotal; ++i) {
				short[] palette;
				if (uses[i] > -1) {
					this.tileBitmaps[i] = new byte[this.tileWidth * this.tileHeight / 2];
					resourceAsStream.read(this.tileBitmaps[i]);
					palette = this.palettes[this.tileDefs[i]];
					boolean opaque = false;

					byte b;
					for (j = 0; j < this.tileWidth * this.tileHeight; j += 2) {
						b = this.tileBitmaps[i][j / 2];
						if ((palette[b >> 4 & 15] & 0xf000) != 0xf000) {
							opaque = true;
						}

						if ((palette[b & 15] & 0xf000) != 0xf000) {
							opaque = true;
						}
					}

					// frequently used fully opaque tiles are expanded to raw pixels
					if (opaque || uses[i] <= 10) {
						this.tileTypes[i] = 1;
						paletteUsed[this.tileDefs[i]] = true;
					} else {
						this.tileFrames[i] = new short[this.tileWidth * this.tileHeight];

						for (j = 0; j < this.tileWidth * this.tileHeight; j += 2) {
							b = this.tileBitmaps[i][j >> 1];
							this.tileFrames[i][j] = palette[b & 240];
							this.tileFrames[i][j + 1] = palette[b & 15];
						}

						this.tileBitmaps[i] = null;
						this.tileTypes[i] = 2;
					}
				} else {
					if (this.tileDefs[i] != -1) {
						resourceAsStream.skip(this.tileWidth * this.tileHeight / 2);
					}

					this.tileTypes[i] = 0;
				}
			}

			for (i = 0; i < paletteCount; ++i) {
				if (!paletteUsed[i]) {
					this.palettes[i] = null;
				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Draws a grid of 1-based tile indexes into the current band at screen position x, y, visiting
	 * only the columns and rows that overlap the band; relX -40 with 16-pixel tiles starts at
	 * column 2. Type 2 tiles are copied opaque with arraycopy and clipped at the edges, while type
	 * 1 tiles go through drawTile with transparency. A cell whose index or data is missing throws
	 * and the catch skips it, so index 0 leaves the buffer untouched.
	 */
	public void drawTileMap(int x, int y, byte[] cells, int cols, int rows) {
		this.dirty = true;
		int relX = x - this.clipX;
		int relY = y - this.clipY;
		int clipW = this.clipWidth;
		int clipH = this.clipHeight;
		int tileW = this.tileWidth;
		int tileH = this.tileHeight;
		int startCol;
		if (relX * tileW < 0) {
			startCol = -relX / tileW;
		} else {
			startCol = 0;
		}

		int startRow;
		if (relY * tileH < 0) {
			startRow = -relY / tileH;
		} else {
			startRow = 0;
		}

		int endCol;
		if (relX + cols * tileW - tileW + 1 > clipW) {
			// With clipW 128, relX -40 and 16-pixel tiles, (128 + 40 + 15) / 16 gives column 11 as
			// the exclusive end.
			endCol = (clipW - relX + tileW - 1) / tileW;
		} else {
			endCol = cols;
		}

		int endRow;
		if (relY + rows * tileH - tileH + 1 > clipH) {
			endRow = (clipH - relY + tileH - 1) / tileH;
		} else {
			endRow = rows;
		}

		for (int row = startRow; row < endRow; ++row) {
			for (int col = startCol; col < endCol; ++col) {
				try {
					int tileIndex = cells[col + row * cols] - 1;
					int tileX = relX + col * tileW;
					int tileY = relY + row * tileH;
					int startX;
					if (this.tileTypes[tileIndex] != 1) {
						int clipL;
						if (tileX < 0) {
							clipL = -tileX;
						} else {
							clipL = 0;
						}

						int clipT;
						if (tileY < 0) {
							clipT = -tileY;
						} else {
							clipT = 0;
						}

						int copyW;
						if (tileX + tileW > clipW) {
							copyW = clipW - tileX;
						} else {
							copyW = tileW;
						}

						int copyH;
						if (tileY + tileH > clipH) {
							copyH = clipH - tileY;
						} else {
							copyH = tileH;
						}

						// Buffer index of the first visible row of the tile inside the band.
						startX = tileX + tileY * clipW + clipT * clipW;
						int srcY = clipT * this.tileWidth;

						for (int r = clipT; r < copyH; ++r) {
							System.arraycopy(this.tileFrames[tileIndex], srcY + clipL, this.pixels, startX + clipL,
									copyW - clipL);
							startX += clipW;
							srcY += this.tileWidth;
						}
					} else {
						startX = tileX + this.clipX;
						int tileY2 = tileY + this.clipY;
						this.drawTile(this.canvasGraphics, this.tileBitmaps[tileIndex], true, tileW, tileH,
								this.palettes[this.tileDefs[tileIndex]], startX, tileY2, false, false, this.clipX,
								this.clipY, this.clipX + this.clipWidth, this.clipY + this.clipHeight);
					}
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Loads configuration, then makes the view the full canvas.
	 */
	public Game(ResourceLoader loader) {
		this.setup(loader);
		this.setScreenSize(this.canvasWidth, this.canvasHeight);
	}

	/**
	 * Setting progress back to 0 is what lets handleKeys leave screen 7.
	 */
	public void loadAll() {
		this.loadSaved();
		this.setProgress(100);
		this.setProgress(0);
	}

	/**
	 * uiState 2 opens the menu, and a zero-length world step places the camera and applies zones.
	 */
	public void restartLevel() {
		this.loadStartLevel();
		this.uiState = 2;
		this.updateWorld(0L);
	}

	/**
	 * Starts over: deletes the save, forgets completed tasks, coins and score, and loads the start
	 * level without saving.
	 */
	public void resetGame() {
		this.clearSave();
		this.completedTasks.removeAllElements();
		this.coins = 0;
		this.score = 0;
		this.setLevel(this.startLevel, 255, 255, false);
	}

	/**
	 * Per-frame logic. In play mode, held directions become player movement and fire becomes an
	 * action. On key changes it drives the menu, the '#' toggle, the inventory, questions and
	 * text. The world advances only in play mode, and uiState 16 swallows the first frame after a
	 * level load.
	 */
	public void update(long elapsed) {
		Sprite playerSprite;
		if (elapsed > 0L) {
			// Running average: a previous value of 30 and a 50 ms frame give (30 + 20) / 2 = 25.
			fpsAverage = (fpsAverage + 1000 / (int) elapsed) / 2;
		}
		long keys = this.getKeyState();
		if (this.uiState == 16) {
			this.uiState = 0;
			return;
		}

		if (this.uiState == 0 && this.player != null) {
			playerSprite = this.player.sprite;
			int sequence = playerSprite.getSequence();
			// In state 8, sequence 16 is set once with sound 164, and restartPending makes drawHud
			// show the game-over text.
			if (this.player.state == 8) {
				if (playerSprite.getSequence() != 16) {
					playerSprite.setSequence(16);
					playSoundIfEnabled(164);
				}
				restartPending = true;
			} else if (this.player.state != Unit.PHASE_ACTIVE) {
				int dx;
				int dy;
				// Offsets of 256 are full speed. Walking sequences 0-3 are up, down, left and
				// right, and vertical keys decide the sequence when both axes are held. Standing
				// still uses 12 + facing unless the player is in PHASE_HIT.
				if ((keys & PRESSED_RIGHT) != 0L) {
					dx = 256;
					sequence = 3;
				} else if ((keys & PRESSED_LEFT) != 0L) {
					dx = -256;
					sequence = 2;
				} else {
					dx = 0;
				}

				if ((keys & PRESSED_DOWN) != 0L) {
					dy = 256;
					sequence = 1;
				} else if ((keys & PRESSED_UP) != 0L) {
					dy = -256;
					sequence = 0;
				} else {
					dy = 0;
				}

				this.player.setOffset(dx, dy);
				if (this.player.state != Unit.PHASE_HIT && dx + dy == 0) {
					sequence = playerSprite.getSequence() % 4 + 12;
				}

				// Fire reacts only to a new key state. If activate succeeds, bonus 2 only picks
				// attack sequence 4 + facing. Other bonuses launch type 141, or 140 with bonus 3,
				// when the player's armor covers the prototype's armor, which is then spent.
				if ((keys & PRESSED_FIRE) != 0L && this.lastKeys != keys && this.player.state != Unit.PHASE_HIT && this.player.state != 8) {
					int facing = playerSprite.getSequence() % FOUR;

					if (this.player.activate()) {
						if (this.player.bonus != 2) {
							switch (facing) {
							case 0:
								dy = -256;
								break;
							case 1:
								dy = 256;
								break;
							case 2:
								dx = 256;
								break;
							case 3:
								dx = -256;
							}

							int spawnType = 141;
							switch (this.player.bonus) {
							case 1:
								sequence = 0;
								break;
							case 3:
								sequence = 4;
								spawnType = 140;
							}

							for (int i = 0; i < this.unitTypes.length; ++i) {
								if (this.unitTypes[i].typeId == spawnType && this.player.armor >= this.unitTypes[i].armor) {
									this.player.armor -= this.unitTypes[i].armor;
									// The shot spawns on the player's tile with the player's
									// sub-tile offset. The direction arguments are -dx and dy, so
									// facing left (2) sets dx 256 and launches at -256.
									this.spawnUnit(spawnType, this.player.posX >> 8, this.player.posY >> 8,
											this.player.posX - (this.player.posX & -256) - 128,
											this.player.posY - (this.player.posY & -256) - 128, -dx, dy);
									break;
								}
							}
						} else {
							sequence = 4;
						}
					}

					// The final sequence is the chosen base plus facing.
					sequence += facing;
				}

				if (sequence != playerSprite.getSequence()) {
					playerSprite.setSequence(sequence);
				}
			}
		}

		if (this.lastKeys != keys) {
			if (this.uiState == 2) {
				if ((keys & PRESSED_FIRE) != 0L) {
					// Menu entry 1 starts a new game, entry 2 continues from the save, and entry 0
					// only closes the menu.
					switch (this.menuIndex) {
					case 1:
						this.resetGame();
						break;
					case 2:
						this.saveEnabled = true;
						this.loadStartLevel();
					}
					this.uiState = 0;
				} else if ((keys & PRESSED_UP) != 0L) {
					if (--this.menuIndex < 0) {
						this.menuIndex = 2;
					}
				} else if ((keys & PRESSED_DOWN) != 0L) {
					this.menuIndex = ++this.menuIndex % 3;
				}
			}

			if ((keys & PRESSED_POUND) != 0L) {
				if (this.uiState == 2) {
					this.uiState = 0;
				} else {
					this.uiState = 2;
				}
			}

			// Inventory and dialog input is ignored while the menu is open or the player is in
			// state 8.
			if (this.uiState != 2 && this.player.state != 8) {
				if (this.uiState == 4) {
					if ((keys & PRESSED_RIGHT) != 0L) {
						// Cycles through held items, wrapping at both ends.
						this.selectedChild = ++this.selectedChild % this.player.children.size();
					} else if ((keys & PRESSED_LEFT) != 0L) {
						if (--this.selectedChild < 0) {
							this.selectedChild = this.player.children.size() - 1;
						}
					} else if ((keys & PRESSED_FIRE) != 0L && this.player.children != null && !this.player.children.isEmpty()) {
						Unit item = (Unit) this.player.children.elementAt(this.selectedChild);
						// Items 136, 137 and 139 set bonus 2, 1 and 3 and stay held. Item 138 adds
						// hp and item 146 adds armor, each capped at its maximum, and both are
						// consumed.
						switch (item.typeId) {
						case 136:
							this.player.bonus = 2;
							break;
						case 137:
							this.player.bonus = 1;
							break;
						case 138:
							this.player.hp += item.value;
							// Below the maximum, hp % maxHp equals hp, so only hp at or above the
							// maximum is clamped. With maxHp 100 and hp 130, 130 > 30, so hp
							// becomes 100.
							if (this.player.hp > this.player.hp % this.player.maxHp) {
								this.player.hp = this.player.maxHp;
							}

							this.player.children.removeElementAt(this.selectedChild);
							if (--this.selectedChild < 0) {
								this.selectedChild = 0;
							}
							break;
						case 139:
							this.player.bonus = 3;
							break;
						case 146:
							this.player.armor += item.value;
							if (this.player.armor > this.player.armor % this.player.maxDefense) {
								this.player.armor = this.player.maxDefense;
							}

							this.player.children.removeElementAt(this.selectedChild);
							if (--this.selectedChild < 0) {
								this.selectedChild = 0;
							}
						}
					}
				}

				// Key 0 toggles the inventory and loads image 28 for it.
				if ((keys & PRESSED_0) != 0L) {
					if (this.uiState != 4) {
						this.menuImage = this.resources.getImage(28);
						this.uiState = 4;
					} else {
						this.selectedChild = 0;
						this.uiState = 0;
					}
				}

				if (this.uiState == 8) {
					if ((keys & PRESSED_LEFT) != 0L || (keys & PRESSED_RIGHT) != 0L) {
						this.yesSelected = !this.yesSelected;
					}

					if ((keys & PRESSED_FIRE) != 0L) {
						// The answer counts when yes meets column 2 value 1, or no meets value 2.
						// A column 1 of exactly 1 then grants the item in column 5, the task is
						// marked answered (value 8 in column 1, 4 in column 2), and the text lines
						// are dropped.
						if (this.yesSelected && this.currentTask[2] == 1 || !this.yesSelected && this.currentTask[2] == 2) {
							if (this.currentTask[1] == 1) {
								this.player.addChild(new Unit(this, this.currentTask[5]));
							}

							this.currentTask[1] |= 8;
							this.currentTask[2] = 4;
							this.messageLines = new Vector();
						}

						this.uiState = 0;
					}
				}

				if (this.uiState == 1 || this.uiState == 8) {
					this.player.setOffset(0, 0);
					if (this.uiState == 8) {
						// The question text is 206 or 208, chosen by value 1 in column 1, followed
						// by 210 or 212 for the current choice.
						if ((this.currentTask[1] & 1) != 0) {
							this.currentText = this.loader.getText(206);
						} else {
							this.currentText = this.loader.getText(208);
						}

						if (this.yesSelected) {
							this.currentText = new StringBuffer().append(this.currentText).append(" ")
									.append(this.loader.getText(210)).toString();
						} else {
							this.currentText = new StringBuffer().append(this.currentText).append(" ")
									.append(this.loader.getText(212)).toString();
						}
					}

					// Lines are re-wrapped on every key change, and fire moves to the next text.
					this.wrapText(this.messageLines, this.currentText, this.textWidth);
					if ((keys & PRESSED_FIRE) != 0L) {
						this.nextText();
					}
				}
			}
		}

		if (this.uiState == 0) {
			this.updateWorld(elapsed);
		}

		this.lastKeys = keys;
	}

	/**
	 * Paints the world, then on screen 2 overlays the game-over text, menu, status bar, inventory
	 * grid and text box as uiState requires. Titles are drawn twice, 2 pixels apart, in the border
	 * colour and in white, which gives a shadow.
	 */
	public void drawHud(Graphics graphics) {
		this.paintWorld(graphics);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.setColor(this.colorWhite);
		if (this.loader.currentScreen != 2) {
			return;
		}
		if (this.restartPending) {
			graphics.setColor(this.colorBorder);
			graphics.drawString("Game Over", (this.canvasWidth >> 1) + 2, (this.canvasHeight >> 1) - (this.fontHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(this.colorWhite);
			graphics.drawString("Game Over", this.canvasWidth >> 1, (this.canvasHeight >> 1) - (this.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
		}
		if (this.uiState == 2) {
			int menuY = this.loader.getInt(6004);
			int menuW = this.canvasWidth - 10;
			int menuH = this.fontHeight * 3 + 30;
			graphics.setClip(5, menuY, menuW + 1, menuH + 1);
			graphics.setColor(this.colorPanel);
			graphics.fillRect(5, menuY, menuW, menuH);
			graphics.setColor(this.colorBorder);
			graphics.drawRect(5, menuY, menuW, menuH);
			graphics.drawRect(10, menuY + 5, menuW - 10, menuH - 10);
			int centerX = this.canvasWidth >> 1;
			menuY += 10;
			// The entries use text ids 214, 216 and 218, because the index is raised before each
			// lookup.
			int textIndex = 212;
			for (int i = 0; i < 3; i++) {
				graphics.setColor(this.colorBorder);
				textIndex += 2;
				String entry = this.loader.getText(textIndex);
				graphics.drawString(entry, centerX, menuY, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(this.colorWhite);
				graphics.drawString(entry, centerX - 2, menuY - 2, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(-16777216);
				if (i == this.menuIndex) {
					graphics.fillRect(centerX - 40, menuY, 10, 10);
					graphics.fillRect(centerX + 30, menuY, 10, 10);
				}
				menuY += this.fontHeight + 5;
			}
		}
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.setColor(-16777216);
		graphics.fillRect(24, 117, 80, 11);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.drawImage(this.hudImage, 0, this.getHeight() - this.hudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		this.drawText(graphics, new Integer(this.score).toString(), 70, 120);
		graphics.setColor(this.colorBlue);
		// Bars are 36 pixels at full value, computed in 8-bit fixed point: armor 30 of 60 gives
		// (30 << 8) / 60 = 128, and 36 * 128 >> 8 = 18.
		int armorBar = 36 * ((this.player.armor << 8) / this.player.maxDefense) >> 8;
		graphics.fillRect(this.canvasWidth - armorBar, 120, armorBar, 6);
		graphics.setColor(this.colorRed);
		graphics.fillRect(0, 120, 36 * ((this.player.hp << 8) / this.player.maxHp) >> 8, 6);
		if (this.uiState == 4) {
			graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			int gridX = this.canvasWidth - this.gridCols * this.gridCellW >> 1;
			int panelW = this.canvasWidth - 10;
			int panelH = 3 * this.gridCellH + 13 + this.fontHeight;
			graphics.setColor(this.colorPanel);
			graphics.fillRect(5, this.gridY, panelW, panelH);
			graphics.setColor(this.colorBorder);
			graphics.drawRect(5, this.gridY, panelW, panelH);
			for (int i = 0; i < 3; i++) {
				int lineY = this.gridY + 8 + this.fontHeight + i * this.gridCellH;
				graphics.drawLine(gridX, lineY, gridX + panelW - 10, lineY);
			}
			for (int i = 0; i < 4; i++) {
				int lineX = gridX + i * this.gridCellW;
				graphics.drawLine(lineX, this.gridY + 8 + this.fontHeight, lineX, this.gridY + panelH - 5);
			}
			graphics.drawRect(10, this.gridY + 5, panelW - 10, panelH - 10);
			if (this.player.children != null && !this.player.children.isEmpty()) {
				// Item i sits in column i % gridCols and row i / gridCols; the red frame marks
				// selectedChild the same way.
				for (int i = 0; i < this.player.children.size(); i++) {
					((Unit) this.player.children.elementAt(i)).sprite.paintAt(graphics,
							7 + gridX + i % this.gridCols * this.gridCellW,
							this.gridY + i / this.gridCols * this.gridCellH + 15 + this.fontHeight);
				}
				graphics.setColor(this.colorRed);
				graphics.drawRect(gridX + this.selectedChild % this.gridCols * this.gridCellW,
						this.gridY + this.selectedChild / this.gridCols * this.gridCellH + 8 + this.fontHeight,
						this.gridCellW, this.gridCellH);
				Unit item = (Unit) this.player.children.elementAt(this.selectedChild);
				graphics.setColor(this.colorBorder);
				graphics.drawString(item.name, (this.canvasWidth >> 1) + 2, this.gridY + (this.fontHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(this.colorWhite);
				graphics.drawString(item.name, this.canvasWidth >> 1, this.gridY + (this.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (this.uiState == 1 || this.uiState == 8) {
			graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			graphics.setColor(this.colorPanel);
			// Box height grows with the number of wrapped lines, at fontImageHalf + 5 pixels per
			// line.
			int boxH = this.messageLines.size() * (this.fontImageHalf + 5) + 15;
			int boxY = this.canvasWidth - boxH >> 1;
			graphics.fillRect(0, boxY, this.canvasWidth, boxH);
			graphics.setColor(this.colorBorder);
			graphics.drawRect(0, boxY, this.canvasWidth, boxH);
			graphics.drawRect(5, boxY + 5, this.canvasWidth - 10, boxH - 10);
			for (int i = 0; i < this.messageLines.size(); i++) {
				this.drawText(graphics, (String) this.messageLines.elementAt(i), 10, boxY + 10 + i * (this.fontImageHalf + 5));
			}
		}
	}

	/**
	 * Picks a movement for an AI unit from its behavior and whether it is alerted. For target 1, 2
	 * and 5 units it then sets the offset, turns the sprite along the dominant axis, and activates
	 * the unit when it is within 2000 units of the player.
	 */
	public void updateAi(Unit unit) {
		int dx = unit.offsetX;
		int dy = unit.offsetY;
		int tileX = unit.posX >> 8;
		int tileY = unit.posY >> 8;
		int cellIndex = tileY * this.mapCols + tileX;
		if (unit.target == 1) {
			// In state 8, type 142 shows text 541, other units switch to sequence 4, and nothing
			// moves.
			if (unit.state == 8) {
				if (unit.typeId == 142) {
					this.setTextId(541);
				} else if (unit.sprite.getSequence() != 4) {
					unit.sprite.setSequence(4);
				}
				return;
			}
			// Behavior 5 walks horizontally. It goes right while the next two cells to the right
			// are open and it is not heading left, or while a cell within two to the left blocks;
			// otherwise it goes left.
			if (unit.behavior == 5) {
				if (((this.cellFlags[this.cellIds[cellIndex + 2] >> 8] | this.cellFlags[this.cellIds[cellIndex + 1] >> 8]) & 15L) == 0L && dx >= 0
						|| ((this.cellFlags[this.cellIds[cellIndex - 2] >> 8] | this.cellFlags[this.cellIds[cellIndex - 1] >> 8]) & 15L) != 0L) {
					dx = 256;
				} else {
					dx = -256;
				}
			} else if (unit.behavior == 4) {
				// Behavior 4 wanders: draws 0 to 3 step right, left, down or up, each only if
				// moveUnit did not report that side blocked; other draws keep the current offset.
				switch (ResourceLoader.randomInt(6)) {
				case 0:
					if ((unit.blocked & 2) == 0) {
						dx += 256;
					}
					dy = 0;
					break;
				case 1:
					if ((unit.blocked & 1) == 0) {
						dx -= 256;
					}
					dy = 0;
					break;
				case 2:
					if ((unit.blocked & 8) == 0) {
						dy += 256;
					}
					dx = 0;
					break;
				case 3:
					if ((unit.blocked & 4) == 0) {
						dy -= 256;
					}
					dx = 0;
					break;
				default:
					break;
				}
			}
			if (unit.alerted) {
				if (unit.behavior == 5) {
					// An alerted behavior 5 unit activates when the player shares its column.
					// While active, it stops and spawns three type 130 units moving down,
					// down-right and down-left.
					if (this.player.posX >> 8 == tileX) {
						unit.activate();
					}
					if (unit.state == Unit.PHASE_ACTIVE) {
						dx = 0;
						dy = 0;
						this.spawnUnit(130, tileX, tileY, 0, 0, 0, 256);
						this.spawnUnit(130, tileX, tileY, 0, 0, 256, 256);
						this.spawnUnit(130, tileX, tileY, 0, 0, -256, 256);
					}
				} else if (unit.behavior == 1) {
					// Behavior 1 chases along the axis with the larger gap, using half the gap as
					// its offset; behavior 3 moves opposite to the player's offset.
					dx = this.player.posX - unit.posX >> 1;
					dy = this.player.posY - unit.posY >> 1;
					if (Math.abs(dx) > Math.abs(dy)) {
						dy = 0;
					} else {
						dx = 0;
					}
				} else if (unit.behavior == 3) {
					dx = this.player.offsetX * -1;
					dy = this.player.offsetY * -1;
				}
				// ranged units shoot along a shared row or column
				if (unit.bonus == 4 && (this.player.posX >> 8 == tileX || this.player.posY >> 8 == tileY)) {
					unit.activate();
					// The shot travels along the axis of the larger gap toward the player, and the
					// shooter stands still that frame.
					if (Math.abs(this.player.posX - unit.posX) > Math.abs(this.player.posY - unit.posY)) {
						if (this.player.posX - unit.posX > 0) {
							dx = 256;
						} else {
							dx = -256;
						}
					} else if (this.player.posY - unit.posY > 0) {
						dy = 256;
					} else {
						dy = -256;
					}
					this.spawnUnit(130, tileX, tileY, 0, 0, dx, dy);
					dy = 0;
					dx = 0;
				}
			} else if (unit.behavior == 1) {
				// An unalerted behavior 1 unit reverses its horizontal offset when it failed to
				// move against a left or right block, and reverses its vertical offset whenever up
				// or down is blocked.
				if (!unit.moved && ((unit.blocked & 1) != 0 || (unit.blocked & 2) != 0)) {
					dx *= -1;
				}
				if ((unit.blocked & 4) != 0 || (unit.blocked & 8) != 0) {
					dy *= -1;
				}
			}
		}
		if (unit.target == 2 || unit.target == 5 || unit.target == 1) {
			unit.setOffset(dx, dy);
			int sequence = unit.sprite.getSequence();
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx > 0 && sequence != 3) {
					unit.sprite.setSequence(3);
				} else if (dx < 0 && sequence != 2) {
					unit.sprite.setSequence(2);
				}
			} else if (dy > 0 && sequence != 1) {
				unit.sprite.setSequence(1);
			} else if (dy < 0 && sequence != 0) {
				unit.sprite.setSequence(0);
			}
			// 2000 units is just under eight tiles.
			if (distance(unit.posX - this.player.posX, unit.posY - this.player.posY) < 2000) {
				unit.activate();
			}
		}
	}

	public void onCollision(Unit unit, Unit other) {
	}

	/**
	 * Starts a conversation with unit. Answered tasks it can still apply (value 8 in column 1) are
	 * applied first and followed to their next task. The unit is then hidden, so findTarget must
	 * see the player move away and come back before another talk.
	 */
	public void applyDialog(Unit unit) {
		if (unit.taskId != -1) {
			this.currentTask = this.findTask(unit.taskId);
			// skip over tasks that are already finished
			while (this.currentTask != null && this.canApplyTask() && (this.currentTask[1] & 8) != 0) {
				this.applyTask(unit);
				this.currentTask = this.findTask(unit.taskId);
			}
			if (this.currentTask != null) {
				unit.visible = false;
				this.refreshText();
				this.applyTask(unit);
			}
		}
	}

}
