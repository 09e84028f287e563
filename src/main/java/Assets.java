/*
 * Loads packed sprite resources and draws their frames at double size through DirectGraphics. load
 * reads a length-prefixed blob, and parse fills per-instance tables of frame sizes, composite
 * parts, animation entries and run-length pixel data. The first file parsed also fills the static
 * paletteTable, which setPalette copies into the six lines of activePalette. Drawing runs from
 * drawImage or draw through drawPart and drawParts to drawPartAt and drawSpriteAt, which
 * culls against a 176 by 208 logical screen, decodes into the shared pixelBuffer and blits at
 * doubled coordinates. The mode field must be set before load, since parsing, palette choice and
 * slot accounting all branch on it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets {

	/**
	 * Shared table of loaded assets; registerSlots reads the slotBase of entry 1.
	 */
	public static Assets[] factions = null;

	/**
	 * Drives behaviour throughout: 0 becomes current and builds palette lines, 0 and 1 decode from
	 * activePalette on every draw, and value ranges choose the slot pool and whether paletteIndex
	 * may be set.
	 */
	public int mode;
	public int frameCount;
	/**
	 * Per-frame width and height in logical pixels, read as unsigned bytes; zero in either means
	 * nothing is drawn.
	 */
	public byte[] widths;

	public byte[] heights;

	/**
	 * Per composite: the number of 4-byte partData entries, with partOffsets giving the index of
	 * the first.
	 */
	public byte[] partCounts;

	public short[] partOffsets;
	public byte[] partData;
	public byte[] colorIndices;

	/**
	 * Index of the first 5-byte frameData entry for each animation, read from the same records as
	 * colorIndices.
	 */
	public short[] frameStarts;

	public byte[] frameData;
	public short[][] palettes;
	public int paletteCount;
	/**
	 * Selects the palette line or cache row; drawParts strips bit 0x80 before it is used as an
	 * index.
	 */
	public int paletteIndex;
	public short compression;

	public int decodeMask;

	public int decodeShift;

	/**
	 * All frames' RLE bytes back to back; dataOffsets[i] is where frame i starts.
	 */
	public byte[] rleData;
	public int[] dataOffsets;

	/**
	 * Optional rows of predecoded frames, one row per palette, checked before decoding in modes
	 * other than 0 and 1.
	 */
	public short[][][] cache;

	/**
	 * Filled once, by the first parsed file that has frames; later files leave it as it is.
	 */
	public static short[][] paletteTable;
	public static Assets current;

	/**
	 * Six palette lines built by setPalette; modes 0 and 1 decode through the line chosen by
	 * paletteIndex.
	 */
	private static short[][] activePalette = new short[6][44];

	/**
	 * Three pools of decoded-frame references sized by slotTotals in initSlots; each slotIndices
	 * array holds slotSizes entries, and -1 marks an empty one.
	 */
	public static short[][][] slots = new short[3][][];
	public static short[][] slotIndices = new short[3][];
	public static int[] slotCounts = new int[3];
	public static int[] slotSizes = { 80, 50, 50 };

	public static int[] slotTotals = new int[3];

	/**
	 * Shared decode target: a frame needs 4*width*height entries, so width*height must stay at or
	 * below 1000, and each decode overwrites the last.
	 */
	public static short[] pixelBuffer = new short[4000];

	/**
	 * First index of this asset's range in its pool, assigned once by advanceSlots.
	 */
	public int slotBase;
	public boolean offsetsAssigned;

	private static void initPalettes() {

		setPalette(0, 19, 0, 0, false, -1);
		setPalette(1, 19, 4, 4, false, -1);

		setPalette(2, 6, 6, 6, false, -1);

		setPalette(3, 20, 20, 20, false, -1);
	}

	/**
	 * Reads a 4-byte big-endian length, then that many bytes, parses them and runs mode-specific
	 * setup. Errors are printed and otherwise ignored, which leaves the asset partly loaded.
	 */
	public final void load(String resourcePath) {
		try {
			DataInputStream in = new DataInputStream(resourcePath.getClass()
					.getResourceAsStream(resourcePath));
			byte[] file = new byte[in.readInt()];
			in.readFully(file);
			in.close();
			System.gc();
			Thread.sleep(100);
			parse(file, 0);

			if (mode == 0) {
				current = this;
				initPalettes();

			} else if (mode == 3 && GameCanvas.hintIndex == 4) {

				GameCanvas.hintIndex = GameCanvas.randomRange(0, 3);
			}

			// Modes 9 to 13 reserve no slot range.
			if (mode < 9 || mode > 13) {
				advanceSlots();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads the blob as sections, each led by a little-endian 16-bit count, and fills the instance
	 * arrays in file order. Any exception ends parsing silently, keeping the fields read so far.
	 */
	private void parse(byte[] file, int pos) {
		try {
			System.gc();
			// skip the 6-byte header
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			// Two bytes per frame follow: width, then height.
			frameCount = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8);
			if (frameCount > 0) {
				widths = new byte[frameCount];
				heights = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					widths[i] = file[pos++];
					heights[i] = file[pos++];
				}
			}
			int partSize;
			if ((partSize = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8)) > 0) {

				// Each part entry is 4 bytes, so a count of 10 copies 40 bytes.
				partData = new byte[partSize << 2];
				System.arraycopy(file, pos, partData, 0, partData.length);
				pos += partData.length;
			}
			int partCountsSize;
			if ((partCountsSize = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8)) > 0) {
				partCounts = new byte[partCountsSize];
				partOffsets = new short[partCountsSize];
				for (int i = 0; i < partOffsets.length; i++) {
					// Three bytes per entry: a part count, then a 16-bit index into the partData
					// entries.
					partCounts[i] = file[pos++];
					partOffsets[i] = (short) ((file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8));
				}
			}
			int frameDataSize;
			if ((frameDataSize = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8)) > 0) {

				// Animation entries are 5 bytes each.
				frameData = new byte[frameDataSize * 5];
				System.arraycopy(file, pos, frameData, 0, frameData.length);

				pos += frameData.length;
			}
			int colorSize;
			if ((colorSize = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8)) > 0) {
				colorIndices = new byte[colorSize];
				frameStarts = new short[colorSize];
				for (int i = 0; i < frameStarts.length; i++) {
					colorIndices[i] = file[pos++];
					frameStarts[i] = (short) ((file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8));
				}
			}

			if (frameCount > 0) {
				short combined = (short) ((file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8));

				// Number of palettes, then the number of colours in each.
				paletteCount = file[pos++] & 0xff;

				int paletteBitWidth = file[pos++] & 0xff;

				// Only the first file with frames fills the static table; colours whose top four
				// bits are not all set are stored as 0.
				if (paletteTable == null) {
					paletteTable = new short[paletteCount][paletteBitWidth];
					for (int p = 0; p < paletteCount; p++) {
						for (int c = 0; c < paletteBitWidth; c++) {

							int color = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8);
							if ((color & 0xf000) != 0xf000) {
								color = 0;
							}
							paletteTable[p][c] = (short) (color & 0xffff);
						}
					}

				} else {

					// Mode 1 draws through activePalette, so its palette bytes are skipped; 3
					// palettes of 32 colours skip 192 bytes.
					if (mode == 1) {
						pos += paletteCount * paletteBitWidth * 2;

					} else {
						// Other modes get their own palettes, whose colours are read only when
						// combined equals 17476.
						palettes = new short[paletteCount][];
						for (int i = 0; i < palettes.length; i++) {
							palettes[i] = new short[paletteBitWidth];
							if (combined == 17476) {
								for (int j = 0; j < palettes[i].length; j++) {
									int color = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8);
									palettes[i][j] = (short) (color & 0xffff);
								}
							}
						}
					}
				}
				compression = (short) ((file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8));
				if (compression == 25840) {
					// mask and shift that split an RLE byte into palette index and run length
					int v = paletteBitWidth - 1;
					decodeMask = 1;
					decodeShift = 0;
					// The loop counts the bits needed for paletteBitWidth - 1. For 32 colours, v =
					// 31 takes five shifts, giving decodeMask 31 and decodeShift 5; a width of 20
					// also rounds up to mask 31.
					while (v != 0) {
						v >>= 1;
						decodeMask <<= 1;
						decodeShift++;
					}
					decodeMask--;
				}
				if (frameCount > 0) {

					// The first pass walks the 2-byte length prefixes without moving pos,
					// totalling the RLE bytes and recording each frame's start; the second pass
					// copies the bodies into one array. With lengths 7 and 5, the offsets are 0
					// and 7 and totalSize is 12.
					dataOffsets = new int[frameCount];
					int totalSize = 0;
					int scan = pos;
					for (int i = 0; i < frameCount; i++) {
						int len = (file[scan++] & 0xff) + ((file[scan++] & 0xff) << 8);
						dataOffsets[i] = totalSize;
						scan += len;
						totalSize += len;
					}

					rleData = new byte[totalSize];
					for (int i = 0; i < frameCount; i++) {
						int len = (file[pos++] & 0xff) + ((file[pos++] & 0xff) << 8);
						System.arraycopy(file, pos, rleData, dataOffsets[i] - 0, len);
						pos += len;
					}
				}
			}
			System.gc();
		} catch (Exception e) {

		}
	}

	/**
	 * Drops only the RLE data; after this, decodeFrame returns null.
	 */
	private void releaseWorkBuffers() {

		rleData = null;
		dataOffsets = null;

		System.gc();
	}

	/**
	 * Drops all parsed tables, so the asset cannot be drawn until it is reloaded; the shared
	 * paletteTable and slot pools are untouched.
	 */
	public final void release() {
		widths = null;
		heights = null;
		partCounts = null;
		partOffsets = null;
		partData = null;
		colorIndices = null;
		frameStarts = null;
		frameData = null;
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = null;
			}
			palettes = null;
		}
		cache = null;
		releaseWorkBuffers();
	}

	/**
	 * Reads the byte paired with frameStarts[index] as unsigned, 0 to 255.
	 */
	public final int frameCount(int index) {
		return colorIndices[index] & 0xff;
	}

	/**
	 * Draws entry part of animation index. The 5-byte record holds a composite id in byte 0 plus
	 * bits 8 and 9 from the top of byte 4, signed offsets in bytes 2 and 3, and a transform in the
	 * low four bits of byte 4 that is XORed with the caller's. Offsets are mirrored when transform
	 * bit 1 or 2 is set. For example, x offset 4 with no flip and clipX 0 gives anchorX -4, so the
	 * composite lands at x + 4.
	 */
	public final void drawPart(Painter g, int index, int part, int x, int y, int transform,
			int clipX, int clipY) {
		int off = (frameStarts[index] + part) * 5;
		int spriteId;
		spriteId = (frameData[off] & 0xff);
		spriteId |= (frameData[off + 4] & 0xc0) << 2;
		int anchorX = (transform & 1) != 0 ? (clipX + frameData[off + 2]) : (clipX - frameData[off + 2]);
		int anchorY = (transform & 2) != 0 ? (clipY + frameData[off + 3]) : (clipY - frameData[off + 3]);
		drawParts(g, spriteId, x - anchorX, y - anchorY,
				transform ^ (frameData[off + 4] & 0xf), anchorX, anchorY);
	}

	/**
	 * Draws every part of composite index in order, so later parts cover earlier ones.
	 */
	public final void drawParts(Painter g, int index, int x, int y, int transform, int clipX, int clipY) {
		int count = partCounts[index] & 0xff;

		// bit 0x80 of paletteIndex is a one-shot request to skip parts of type 73 in mode 1
		boolean jump = (paletteIndex & 0x80) != 0;
		// The flag is cleared before any drawing because drawSpriteAt uses paletteIndex directly
		// as an array index.
		paletteIndex &= 0x80 ^ 0xffffffff;
		for (int part = 0; part < count; part++) {
			if (jump && mode == 1) {
				int type = partData[(partOffsets[index] + part) << 2] & 0xff;
				if (type == 73) {

					continue;
				}
			}

			drawPartAt(g.graphics, index, part, x, y, transform);
		}
	}

	/**
	 * Byte 0 plus the top two bits of byte 3 give a sprite id up to 1023, bytes 1 and 2 are signed
	 * offsets, and the low four bits of byte 3 XOR the transform. When mirrored, the offset is
	 * taken from the far edge: with offset 5, width 10 and x 100, the sprite spans 105 to 115
	 * normally and 85 to 95 mirrored.
	 */
	private void drawPartAt(Graphics g, int index, int part, int x, int y, int transform) {
		int off = (partOffsets[index] + part) << 2;
		int spriteId;
		spriteId = (partData[off] & 0xff)
				| ((partData[off + 3] & 0xff) & 0xc0) << 2;
		int xe = (transform & 1) != 0 ? x - (partData[off + 1] + (widths[spriteId] & 0xff)) : (x + partData[off + 1]);
		int xf = (transform & 2) != 0 ? y - (partData[off + 2] + (heights[spriteId] & 0xff)) : (y + partData[off + 2]);

		drawSpriteAt(g, spriteId, xe, xf, transform ^ (partData[off + 3] & 0xff) & 0xf);
	}

	public final void draw(Painter g, int index, int x, int y, int transform) {
		drawSpriteAt(g.graphics, index, x, y, transform);
	}

	/**
	 * Skips empty or fully off-screen sprites on the 176 by 208 logical screen. Modes 0 and 1
	 * decode on every call from activePalette; other modes try cache first and otherwise decode
	 * with their own palettes.
	 */
	private void drawSpriteAt(Graphics g, int index, int x, int y, int transform) {
		int width = widths[index] & 0xff;
		int height = heights[index] & 0xff;
		if (width > 0 && height > 0) {
			if (x + width < 0 || x >= 176) {
				return;
			}
			if (y + height < 0 || y >= 208) {
				return;
			}
		} else {
			return;
		}
		short[] pixels = null;
		if (mode == 0 || mode == 1) {
			pixels = decodeFrame(index, transform, activePalette[paletteIndex]);
		} else {

			if (cache != null && cache[paletteIndex] != null) {
				pixels = cache[paletteIndex][index];
			}

			if (pixels == null) {

				pixels = decodePixels(index, transform);
				if (pixels == null) {

					return;
				}
			}
		}
		// Horizontal mirroring was already applied while decoding, so only the vertical flip is
		// left to drawPixels.
		int cfg = transformFlags(false, (transform & 2) != 0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Source and destination sizes are doubled because decodeFrame writes each pixel as a 2 by
		// 2 block.
		dg.drawPixels(pixels, true, 0, (width * 2), (x * 2), (y * 2), (width * 2), (height * 2),
				cfg, 4444);
	}

	private short[] decodePixels(int index, int transform) {
		return decodeFrame(index, transform, palettes[paletteIndex]);
	}

	// Decodes an RLE frame into pixelBuffer at double size; each byte holds a palette
	// index in its low bits and the extra run length in its high bits.
	private short[] decodeFrame(int index, int transform, short[] pal) {
		// Returns null once release or releaseWorkBuffers has run, or when the palette is missing.
		if (rleData == null || dataOffsets == null) {
			return null;
		}
		int width = widths[index] & 0xff;
		int height = heights[index] & 0xff;
		short[] pixels = pixelBuffer;
		short[] pal2 = pal;
		byte[] data = rleData;
		int offset = dataOffsets[index];
		if (pal2 == null) {
			return null;
		}
		int pos = 0;
		short color = 0;
		// k counts source pixels for the mirrored path; limit counts output entries for the
		// forward path.
		int k = (width * height);
		int limit = (((width * 2) * (height * 2)));
		int count = 0;
		int row1 = (width * 2);
		if (compression == 25840) {

			int value;
			if ((transform & 1) == 0) {
				// Each byte yields (value >> decodeShift) + 1 pixels, so with shift 5 the byte 71
				// paints colour 7 three times. Each pixel is written at pos and one output row
				// below. After width pixels, pos skips that already-filled row: width 3 gives row1
				// 6, so the next source row starts at 12.
				while (pos < limit) {
					value = (int) (data[offset++] & 0xff);
					color = (short) pal2[value & decodeMask];
					int skip = value >> decodeShift;
					while (skip-- >= 0) {

						pixels[pos] = pixelBuffer[pos + row1] = color;
						pos++;
						pixels[pos] = pixelBuffer[pos + row1] = color;
						pos++;
						count++;
						if (count == width) {
							count = 0;
							pos += row1;
						}
					}
				}
			} else {

				// mirrored horizontally: fill each row from its right end
				int y = row1;
				// y walks down from the row's end, so the first decoded pixel lands in the last
				// two columns; after width pixels, pos advances two output rows.
				while (k > 0) {
					value = (int) (data[offset++] & 0xff);
					color = (short) pal2[value & decodeMask];
					int i = value >> decodeShift;
					k -= 1 + i;
					while (i-- >= 0) {

						// The left-hand index is evaluated before the right side, so both writes
						// use the same decremented y.
						pixels[pos + (--y)] = pixelBuffer[pos + y + row1] = color;
						pixels[pos + (--y)] = pixelBuffer[pos + y + row1] = color;
						count++;
						if (count == width) {
							count = 0;
							pos += row1 * 2;
							y = row1;
						}
					}
				}
			}
		}
		// The shared buffer is returned, so its contents last only until the next decode.
		return pixelBuffer;
	}

	/**
	 * Composes one palette line from rows of paletteTable: s1 supplies entries 0, 12 to 20 and 31,
	 * s2 supplies 1 to 4 and 29, and s3 supplies 5 to 11. Entries 21 to 23 come from row 0 when
	 * GameCanvas.classLevel is 1 and from row 3 otherwise.
	 */
	public static void setPalette(int line, int s1, int s2, int s3, boolean hasFire, int destIndex) {
		// -1 and -3 fill the first 32 entries and return at once; -2 zeroes them and then still
		// applies s2 and s3.
		if (s1 == -1) {
			for (int i = 0; i < 32; i++) {
				activePalette[line][i] = 0;
			}
			activePalette[line][31] = 0;
			return;
		}
		if (s1 == -3) {
			for (int i = 0; i < 32; i++) {
				activePalette[line][i] = 24415;
			}
			activePalette[line][31] = 0;
			return;
		}
		if (s1 == -2) {
			for (int i = 0; i < 32; i++) {
				activePalette[line][i] = 0;
			}
		} else {
			for (int i = 16; i < 21; i++) {
				activePalette[line][i] = paletteTable[s1][i];
			}
			for (int i = 12; i < 15; i++) {
				activePalette[line][i] = paletteTable[s1][i];
			}
			activePalette[line][15] = paletteTable[s1][15];
			activePalette[line][31] = paletteTable[s1][31];
			if (line == 2) {
				activePalette[line][0] = paletteTable[6][0];
			} else {
				activePalette[line][0] = paletteTable[s1][0];
			}
		}
		for (int i = 1; i < 5; i++) {
			activePalette[line][i] = paletteTable[s2][i];
		}
		activePalette[line][29] = paletteTable[s2][4];
		for (int i = 9; i < 12; i++) {
			activePalette[line][i] = paletteTable[s3][i];
		}
		for (int i = 5; i < 9; i++) {
			activePalette[line][i] = paletteTable[s3][i];
		}
		// With fire, entries 24 to 28 come from s2, or from destIndex where it is not negative.
		// Without fire, 26 to 28 take s1's entries 17 to 19, and destIndex may override 24 and 25.
		if (hasFire) {
			if (destIndex >= 0) {
				activePalette[line][28] = paletteTable[destIndex][28];
				activePalette[line][24] = paletteTable[destIndex][24];
				activePalette[line][25] = paletteTable[destIndex][25];
			} else {
				activePalette[line][28] = paletteTable[s2][4];
				activePalette[line][24] = paletteTable[s2][3];
				activePalette[line][25] = paletteTable[s2][4];
			}
			activePalette[line][26] = paletteTable[s2][2];
			activePalette[line][27] = paletteTable[s2][3];
		} else {
			if (s1 != -2) {
				activePalette[line][26] = paletteTable[s1][17];
				activePalette[line][27] = paletteTable[s1][18];
				activePalette[line][28] = paletteTable[s1][19];
			}
			if (destIndex >= 0) {
				activePalette[line][24] = paletteTable[destIndex][24];
				activePalette[line][25] = paletteTable[destIndex][25];
			} else {
				activePalette[line][24] = paletteTable[s2][3];
				activePalette[line][25] = paletteTable[s2][4];
			}
		}
		if (GameCanvas.classLevel == 1) {
			activePalette[line][21] = paletteTable[0][21];
			activePalette[line][22] = paletteTable[0][22];
			activePalette[line][23] = paletteTable[0][23];
		} else {
			activePalette[line][21] = paletteTable[3][21];
			activePalette[line][22] = paletteTable[3][22];
			activePalette[line][23] = paletteTable[3][23];
		}
	}

	/**
	 * Chooses the drawPixels manipulation value for the requested flips; drawSpriteAt only ever
	 * asks for the vertical one.
	 */
	public static int transformFlags(boolean flipH, boolean flipV) {
		if (flipH) {
			if (flipV) {
				return 180;
			}
			return 8192;
		} else {
			if (flipV) {
				return 16384;
			}
			return 0;
		}
	}

	/**
	 * Draws a whole composite with transform bit 1 for flip and bit 2 for flip2. The clip is reset
	 * to the full logical screen first. paletteId is applied only in modes 0 to 3 and 9 to 13;
	 * other modes keep their current paletteIndex.
	 */
	public final void draw(Painter g, int x, int y, boolean flip, boolean flip2,
			int spriteIndex, int paletteId) {
		g.setClip(0, 0, 176, 208);
		if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 3) || (mode >= 9 && mode <= 13)) {
			paletteIndex = paletteId;
		}
		drawParts(g, spriteIndex, x, y, (flip ? 1 : 0) | (flip2 ? 2 : 0), 0, 0);
	}

	/**
	 * Draws one entry of an animation; unlike draw, paletteId is ignored outside modes 0 to 3.
	 */
	public final void drawImage(Painter g, int modeIndex, int partIndex, int x, int y,
			int transform, int paletteId) {
		g.setClip(0, 0, 176, 208);
		if ((mode == 0) || (mode == 1) || (mode == 2) || (mode == 3)) {
			paletteIndex = paletteId;
		}
		drawPart(g, modeIndex, partIndex, x, y, transform, 0, 0);
	}

	/**
	 * Reserves this asset's range in one pool, once: modes below 6 use pool 0, 100 and up use pool
	 * 2, and the rest use pool 1. A mode 0 asset takes 3 entries per frame; others take one per
	 * palette per frame. A mode 0 asset with 500 frames gets base 0 and leaves a total of 1500; a
	 * following mode 2 asset with 4 palettes and 100 frames then gets base 1500 and leaves 1900.
	 */
	private void advanceSlots() {
		if (!offsetsAssigned) {
			if (mode < 6) {
				slotBase = slotTotals[0];
				if (mode == 0) {
					slotTotals[0] += 3 * frameCount;
				} else {
					slotTotals[0] += paletteCount * frameCount;
				}
			} else if (mode >= 100) {
				slotBase = slotTotals[2];
				slotTotals[2] += paletteCount * frameCount;
			} else {
				slotBase = slotTotals[1];
				slotTotals[1] += paletteCount * frameCount;
			}
			offsetsAssigned = true;
		}
	}

	/**
	 * Must run after every load, since pool sizes come from slotTotals; slot1Size replaces the
	 * index capacity of pool 1.
	 */
	public static void initSlots(int slot1Size) {

		slotSizes[1] = slot1Size;
		for (int i = 0; i < 3; i++) {
			slots[i] = new short[slotTotals[i]][];
			slotIndices[i] = new short[slotSizes[i]];
			for (int j = 0; j < slotIndices[i].length; j++) {
				slotIndices[i][j] = -1;
			}
		}
	}

	/**
	 * Frees the pools but keeps slotTotals, so initSlots can rebuild them at the same sizes.
	 */
	public static void clearSlots() {
		for (int i = 0; i < 3; i++) {
			slots[i] = null;
			slotIndices[i] = null;
			slotCounts[i] = 0;
		}
	}

	public final void registerSlots() {
		Assets b = factions[1];
		slots[0][298 + frameCount] = slots[0][b.slotBase + 73] = slots[0][298] = copyPixels(decodeFrame(298,
				0, activePalette[0]));
		slots[0][449 + frameCount] = slots[0][b.slotBase + 99] = slots[0][449] = copyPixels(decodeFrame(449,
				0, activePalette[0]));
	}

	private static short[] copyPixels(short[] src) {
		if (src == null) {
			return null;
		}
		short[] copy = new short[src.length];
		System.arraycopy(src, 0, copy, 0, src.length);
		return copy;
	}

	/**
	 * width and height are the pixel data's own dimensions; the image is requested at half those
	 * values and the data is drawn at its origin.
	 */
	public static Image toImage(short[] data, int width, int height, boolean flag) {
		Image im = GameCanvas.createDoubleImage(width / 2, height / 2);
		Graphics g = im.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(data, flag, 0, width, 0, 0, width, height, 0, 4444);
		return im;
	}

	/**
	 * length serves as both scan length and width, and i as height; only the position is doubled.
	 */
	public static void drawBitmap(Painter g, short[] data, int dataOffset,
			int scanlength, int x, int y, int length, int i, boolean flag) {
		drawPixelsAt(g, data, dataOffset, x, y, length, i, flag, 0);
	}

	private static void drawPixelsAt(Painter g, short[] data, int dataOffset,
			int x, int y, int scanlength, int height, boolean flag,
			int cfg) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g.graphics);
		dg.drawPixels(data, flag, dataOffset, scanlength, (x * 2), (y * 2), scanlength, height, cfg,
				4444);
	}

	public static void fillTriangle(Painter g, int x1, int y1, int x2, int y2, int x3, int y3,
			int color) {
		// Doubles each vertex and sets the colour's top byte, so the triangle fills opaque.
		fillTriangleRaw(g.graphics, x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2, y3 * 2, color);
	}

	private static void fillTriangleRaw(Graphics g, int x1, int y1, int x2,
			int y2, int x3, int y3, int color) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int[] x = new int[3];
		int[] y = new int[3];
		x[0] = x1;
		x[1] = x2;
		x[2] = x3;
		y[0] = y1;
		y[1] = y2;
		y[2] = y3;
		dg.fillPolygon(x, 0, y, 0, 3, color | 0xff000000);
	}

	/**
	 * Like drawBitmap, but the coordinates are already in physical pixels.
	 */
	public static void drawPixelsTo(Graphics g, short[] data, int dataOffset,
			int scanlength, int x, int y, int length, int i, boolean flag) {
		drawPixelsRaw(g, data, dataOffset, x, y, length, i, flag, 0);
	}

	private static void drawPixelsRaw(Graphics g, short[] data,
			int dataOffset, int x, int y, int scanlength, int height,
			boolean flag, int cfg) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(data, flag, dataOffset, scanlength, x, y, scanlength, height, cfg, 4444);
	}
}
