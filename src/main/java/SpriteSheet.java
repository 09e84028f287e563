/*
 * Loads a packed sprite-sheet resource into parallel arrays, decodes its run-length tiles into
 * ARGB 4444 pixels and draws them with the Nokia DirectGraphics API on a 208×208 screen. load
 * reads the resource and passes it to parse, which fills tile sizes, frame records, sprite
 * records, palettes and compressed pixel data. drawAt and drawWithFlags start the chain drawSprite
 * → drawFrames → drawFrame → drawTile, where each step adds its offsets and XORs its flip bits
 * into the flags. Palettes are static: the first sheet parsed with tiles fills palettes, and
 * setPalette mixes their entries into paletteSlots for stage 0 and 1 sheets. Static counters
 * reserve layer-cache ranges per sheet at load time, so setLayerSize can size the caches
 * afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  /**
   * Chooses behaviour in several places: stages 0 and 1 decode with the shared paletteSlots, stage
   * 0 also sets up the shared palettes, and stages 9–13 reserve no layer range.
   */
  public int stage;
  public int entryCount;
  /**
   * Tile widths and heights in pixels, read as unsigned bytes and indexed by tile id.
   */
  public byte[] widths;
  public byte[] heights;
  /**
   * Per frame set, the number of frames and the first frame's record index in frameData.
   */
  public byte[] frameCounts;
  public short[] frameStarts;
  /**
   * Four shorts per frame: tile id low byte, x offset, y offset, and a flag byte whose top two
   * bits extend the tile id and whose low nibble is XORed into the flip flags.
   */
  public short[] frameData;
  public byte[] indexes;
  public short[] spriteOffsets;
  /**
   * Five bytes per sprite record: frame-set id low byte, unused here, signed x and y offsets, and
   * a flag byte laid out like the frameData flag.
   */
  public byte[] spriteInfo;
  public short[][] paletteCache;
  public int paletteCount;
  /**
   * Selects the palette slot or cache row; bit 0x80 is a one-shot hide request that drawFrames
   * reads and clears.
   */
  public int paletteIndex;
  public short compression;
  /**
   * Mask for the colour-index bits of a compressed byte; codeShift moves the run length down.
   */
  public int codeMask;
  public int codeShift;
  public byte[] pixelData;
  public int[] dataOffsets;
  /**
   * Pre-decoded tiles indexed by palette then tile id; drawTile uses an entry here before
   * decoding.
   */
  public short[][][] frameCache;
  /**
   * Shared by all sheets; filled only by the first parse that finds it null and has tiles.
   */
  public static short[][] palettes;
  public static SpriteSheet rootSprite;
  /**
   * Six composed palettes; setPalette writes only indices 0–31 of each.
   */
  private static short[][] paletteSlots = new short[6][44];

  /**
   * Three layers of cached tiles, each sized by its entry in layerCounters when setLayerSize runs.
   */
  public static short[][][] layerCache = new short[3][][];
  public static short[][] layerMap = new short[3][];
  public static int[] layerUsed = new int[3];
  public static int[] layerSizes = { 80, 50, 50 };
  /**
   * Running totals of cache slots reserved by loaded sheets, one per layer.
   */
  public static int[] layerCounters = new int[3];
  /**
   * Start of this sheet's reserved range within its layer counter; counted stops a sheet from
   * reserving twice.
   */
  public int currentCounter;
  public boolean counted;

  public static SpriteSheet[] sheets; // loaded sprite sheets

  /**
   * Drops all parsed arrays and caches so they can be collected; the sheet cannot draw again until
   * load runs again.
   */
  public final void release()
  {
    this.widths = null;
    this.heights = null;
    this.frameCounts = null;
    this.frameStarts = null;
    this.frameData = null;
    this.indexes = null;
    this.spriteOffsets = null;
    this.spriteInfo = null;
    int i;
    if (this.paletteCache != null) {
      for (i = 0; i < this.paletteCache.length; i++) {
        this.paletteCache[i] = null;
      }
      this.paletteCache = (short[][])null;
    }
    this.frameCache = (short[][][])null;
    releaseRunData();
  }

  /**
   * Callers must set stage before calling, since parse and the steps after it branch on it. Any
   * exception is printed and the sheet is left as far as parsing got.
   */
  public final void load(String fileName) {
    try {
      byte[] fileData;
      int fileSize;
      DataInputStream dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
      // The resource starts with a big-endian length from readInt; the fields inside the body are
      // little-endian.
      fileData = new byte[fileSize = dataInputStream.readInt()];
      dataInputStream.readFully(fileData);
      dataInputStream.close();
      System.gc();
      Thread.sleep(100L);
      parse(fileData, 0);
      // Stage 0 becomes the root sheet and builds the palette slots, which requires palettes to
      // have been filled by this parse or an earlier one.
      if (this.stage == 0)
      {
        rootSprite = this;
        initPalettes();
      } else if ((this.stage == 3) && (GameLoop.menuState == 4)) {
        GameLoop.menuState = GameLoop.nextState(0, 3);
      }
      // Reserves a layer-cache range for every stage except 9 through 13.
      if ((this.stage < 9) || (this.stage > 13)) {
        advanceCounter();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads sections in fixed order: flags, tile sizes, frame records, frame sets, sprite records,
   * sprite indexes, palettes, compression and pixel data. Each count is a little-endian unsigned
   * 16-bit value, and a count of zero skips its section. Any exception is caught here, so a short
   * buffer leaves fields filled only up to where reading stopped.
   */
  private void parse(byte[] b, int startOffset)
  {
    int y = startOffset;
    try {
      System.gc();

      // Skips two leading bytes.
      y++;
      y++;
      int flags = 
        (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8) + 
        ((b[(y++)] & 0xFF) << 16) + ((b[(y++)] & 0xFF) << 24);

      this.entryCount = ((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8));
      if (this.entryCount > 0) {
        this.widths = new byte[this.entryCount];
        this.heights = new byte[this.entryCount];
        for (int k = 0; k < this.entryCount; k++) {
          this.widths[k] = b[(y++)];
          this.heights[k] = b[(y++)];
        }
      }

      int frameEntries;
      if ((frameEntries = (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)) > 0) {
        // Without flag 0x400 each of the four fields is one signed byte; with it the x and y
        // offsets take two little-endian bytes each, so a record is six bytes.
        if ((flags & 0x400) == 0) {
          this.frameData = new short[frameEntries << 2];

          for (int k = 0; k < this.frameData.length; k++)
          {
            this.frameData[k] = ((short)b[(y++)]);
          }
        } else {
          this.frameData = new short[frameEntries << 2];

          for (int k = 0; k < this.frameData.length; k += 4)
          {
            this.frameData[k] = ((short)b[(y++)]);
            this.frameData[(k + 1)] = 
              ((short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)));
            this.frameData[(k + 2)] = 
              ((short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)));
            this.frameData[(k + 3)] = 
              ((short)b[(y++)]);
          }
        }

      }

      int frameSetCount;
      if ((frameSetCount = (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)) > 0) {
        this.frameCounts = new byte[frameSetCount];
        this.frameStarts = new short[frameSetCount];
        for (int k = 0; k < frameSetCount; k++) {
          this.frameCounts[k] = b[(y++)];
          this.frameStarts[k] = 
            ((short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)));
        }

      }

      int spriteInfoCount;
      if ((spriteInfoCount = (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)) > 0) {
        // Five bytes per record, copied as one block.
        this.spriteInfo = new byte[spriteInfoCount * 5];
        System.arraycopy(b, y, this.spriteInfo, 0, this.spriteInfo.length);
        y += this.spriteInfo.length;
      }
      int spriteCount;
      if ((spriteCount = (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)) > 0) {
        this.indexes = new byte[spriteCount];
        this.spriteOffsets = new short[spriteCount];
        for (int k = 0; k < spriteCount; k++) {
          this.indexes[k] = b[(y++)];
          this.spriteOffsets[k] = 
            ((short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)));
        }
      }

      // Palettes, compression and pixel data exist only when the sheet has tiles.
      if (this.entryCount > 0)
      {
        short paletteFormat = (short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8));

        this.paletteCount = (b[(y++)] & 0xFF);
        int colourCount = b[(y++)] & 0xFF;
        if (palettes == null)
        {
          palettes = new short[this.paletteCount][colourCount];
          for (int k = 0; k < this.paletteCount; k++)
          {
            for (int m = 0; m < colourCount; m++)
            {
              int colour;
              colour = ((colour = b[(y++)] & 0xFF) + 
                ((b[(y++)] & 0xFF) << 8));

              // In ARGB 4444 a top nibble of 0xF is fully opaque; any other alpha becomes 0, a
              // fully transparent pixel.
              if ((colour & 0xF000) == 61440)
                colour &= 65535;
              else {
                colour = 0;
              }
              palettes[k][m] = ((short)(colour & 0xFFFF));
            }
          }
        } else if (this.stage == 1)
        {
          // Stage 1 sheets use the shared palettes through paletteSlots, so their own palette
          // bytes are skipped.
          y += this.paletteCount * colourCount * 2;
        }
        else {
          this.paletteCache = new short[this.paletteCount][];
          for (int k = 0; k < this.paletteCount; k++)
          {
            this.paletteCache[k] = new short[colourCount];
            // Colours are stored only for format 17476; otherwise the rows stay zero-filled.
            if (paletteFormat == 17476) {
              for (int m = 0; m < colourCount; m++) {
                int colour;
                colour = (b[(y++)] & 0xFF) + 
                  ((b[(y++)] & 0xFF) << 8);

                colour &= 65535;
                this.paletteCache[k][m] = ((short)colour);
              }
            }

          }

        }

        this.compression = 
          ((short)((b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8)));
        if (this.compression == 25840)
        {
          // mask and shift wide enough to hold a colour index
          int remaining = colourCount - 1;
          // Example: colourCount 16 gives remaining 15, the loop runs four times, so codeMask is
          // 16 − 1 = 15 and codeShift is 4. colourCount 1 gives a mask and shift of 0.
          this.codeMask = 1;
          this.codeShift = 0;
          while (remaining != 0)
          {
            remaining >>= 1;
            this.codeMask <<= 1;
            this.codeShift += 1;
          }
          this.codeMask -= 1;
        }
        if (this.entryCount > 0) {
          this.dataOffsets = new int[this.entryCount];
          int m = 0;
          // A first pass over the length prefixes sums the sizes without moving y, so pixelData
          // can be allocated once before the second pass copies each block to its offset.
          final int start = y;
          int k = 0;
          for (int q = start; k < this.entryCount; k++)
          {
            final int length = (b[(q++)] & 0xFF) + ((b[(q++)] & 0xFF) << 8);
            this.dataOffsets[k] = m;
            q += length;

            m += length;
          }

          this.pixelData = new byte[m];
          int length;
          for (k = 0; k < this.entryCount; k++)
          {
            length = (b[(y++)] & 0xFF) + ((b[(y++)] & 0xFF) << 8);

            System.arraycopy(b, y, this.pixelData, 
              this.dataOffsets[k], length);
            y += length;
          }
        }
      }
      System.gc();
    }
    catch (Exception localException)
    {
    }
  }

  private void releaseRunData()
  {
    this.pixelData = null;
    this.dataOffsets = null;
    System.gc();
  }

  /**
   * Reads an index byte as 0–255.
   */
  public final int getIndex(int i) {
    return this.indexes[i] & 0xFF;
  }

  /**
   * Draws the subIdx-th record of a sprite. The record's offsets are added to the base when that
   * axis is flipped and subtracted otherwise, and the results become both the draw position shift
   * and the new base passed down.
   */
  public final void drawSprite(Graphics g, int spriteID, int subIdx, int x, int y, int manipulation, int baseW, int baseH)
  {
    int idx = (this.spriteOffsets[spriteID] + subIdx) * 5;

    int s;
    // The two top bits of byte 4 become bits 8–9 of the id; for example byte 0 = 0x10 and byte 4 =
    // 0x40 give 0x10 | 0x100 = 272.
    int id = (s = this.spriteInfo[idx] & 0xFF) | (this.spriteInfo[(idx + 4)] & 0xC0) << 2;

    int oSizeW;
    if ((manipulation & 0x1) != 0)
      oSizeW = baseW + this.spriteInfo[(idx + 2)];
    else {
      oSizeW = baseW - this.spriteInfo[(idx + 2)];
    }

    int oSizeH;
    if ((manipulation & 0x2) != 0)
      oSizeH = baseH + this.spriteInfo[(idx + 3)];
    else {
      oSizeH = baseH - this.spriteInfo[(idx + 3)];
    }
    // & binds tighter than ^, so only the record's low nibble is XORed into the caller's flags.
    drawFrames(g, id, x - oSizeW, y - oSizeH, manipulation ^ this.spriteInfo[(idx + 4)] & 0xF, oSizeW, oSizeH);
  }

  /**
   * Draws every frame of a frame set in order.
   */
  public final void drawFrames(Graphics g, int id, int x, int y, int manip, int baseW, int baseH)
  {
    int nFrames = this.frameCounts[id] & 0xFF;

    // The hide flag is cleared on every call, so it affects only the draw that follows the caller
    // setting it.
    boolean hasHideFlag = (this.paletteIndex & 0x80) != 0;
    this.paletteIndex &= -129;

    // On stage 1 with the hide flag set, frames whose tile id low byte is 73 are skipped.
    for (int i = 0; i < nFrames; i++)
      if ((!hasHideFlag) || (this.stage != 1) || ((this.frameData[(this.frameStarts[id] + i << 2)] & 0xFF) != 
        73))
      {
        drawFrame(g, id, i, x, y, manip);
      }
  }

  private void drawFrame(Graphics g, int id, int i, int x, int y, int manip)
  {
    // + binds tighter than <<, so this is (frameStarts[id] + i) × 4, the start of a four-short
    // record.
    int idx = this.frameStarts[id] + i << 2;
    int s;
    int id1 = (s = this.frameData[idx] & 0xFF) | (this.frameData[(idx + 3)] & 0xC0) << 2;

    int oSizeW;
    // A horizontal flip mirrors the offset around x and also shifts by the tile width: with x =
    // 100, offset 5 and width 10 the tile starts at 85 instead of 105.
    if ((manip & 0x1) != 0)
      oSizeW = x - (this.frameData[(idx + 1)] + (this.widths[id1] & 0xFF));
    else
      oSizeW = x + this.frameData[(idx + 1)];
    int oSizeH;
    if ((manip & 0x2) != 0)
      oSizeH = y - (this.frameData[(idx + 2)] + (this.heights[id1] & 0xFF));
    else {
      oSizeH = y + this.frameData[(idx + 2)];
    }
    drawTile(g, id1, oSizeW, oSizeH, manip ^ this.frameData[(idx + 3)] & 0xF);
  }
  /**
   * Draws one tile at x, y. Tiles with zero size or lying fully off the 208×208 screen are
   * skipped.
   */
  public final void drawTile(Graphics g, int i, int x, int y, int manip) {
    short[] data = null;

    int w = this.widths[i] & 0xFF;
    int h = this.heights[i] & 0xFF;

    if ((w <= 0) || (h <= 0)) {
      return;
    }

    if ((x + w < 0) || (x >= 208) || (y + h < 0) || (y >= 208)) {
      return;
    }

    // Stages 0 and 1 decode on every draw with a composed slot; other stages try frameCache first
    // and otherwise decode with the sheet's own palette.
    if ((this.stage == 0) || (this.stage == 1)) {
      data = decodeRuns(i, manip, paletteSlots[this.paletteIndex]);
    } else {
      if ((this.frameCache != null) && (this.frameCache[this.paletteIndex] != null)) {
        data = this.frameCache[this.paletteIndex][i];
      }
      if ((data == null) && (
        (data = decodeTile(i, manip)) == null)) return;
    }
    // Horizontal flipping is done while decoding, so only the vertical flip is passed to
    // drawPixels, as FLIP_VERTICAL.
    int m = transformFlags(false, (manip & 0x2) != 0);
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    directGraphics.drawPixels(data, true, 0, w, x, y, w, h, m, 4444);
  }

  private short[] decodeTile(int id, int manip) {
    return decodeRuns(id, manip, this.paletteCache[this.paletteIndex]);
  }

  /**
   * Decodes one tile into the shared pixelBuffer and returns it, so the result is overwritten by
   * the next decode; copyPixels makes a lasting copy. A tile larger than the 1000-pixel buffer
   * does not fit. Pixels are written only when compression is 25840.
   */
  private short[] decodeRuns(int id, int m, short[] colourTable) {
    if ((this.pixelData == null) || (this.dataOffsets == null)) {
      return null;
    }
    int w = this.widths[id] & 0xFF;
    int h = this.heights[id] & 0xFF;

    short[] frameBuf = pixelBuffer;
    if (colourTable == null) {
      return null;
    }
    short s;
    byte[] px = this.pixelData;
    int k = this.dataOffsets[id];
    int y = 0;
    int n = w * h;

    // each byte holds a colour index and a repeat count
    if (this.compression == 25840)
      if ((m & 0x1) == 0)
      {
        while (y < n) {
          int code = px[(k++)] & 0xFF;
          s = colourTable[(code & this.codeMask)];
          // With codeShift 4, code 0x35 gives colour index 5 and j = 3, and the loop below writes
          // j + 1 = 4 pixels.
          int j = code >> this.codeShift;

          while (j-- >= 0)
            frameBuf[(y++)] = s;
        }
      } else {
        // mirrored: each row is filled from right to left
        int x = w;
        // n counts the pixels still to write, so a run that crosses a row end continues on the
        // next row.
        while (n > 0) {
          int code = px[(k++)] & 0xFF;
          s = colourTable[(code & this.codeMask)];
          int j = code >> this.codeShift;

          n -= j + 1;
          while (j-- >= 0) {
            frameBuf[(--x + y)] = s;

            // When a row is filled from its right end down to column 0, x restarts at w and y
            // moves to the start of the next row.
            if (x <= 0) {
              x = w;
              y += w;
            }
          }
        }
      }
    return frameBuf;
  }

  /**
   * Composes slots 0–3 from the shared palettes; setPalette reads palettes directly, so they must
   * already be loaded.
   */
  private static void initPalettes()
  {
    setPalette(0, 19, 0, 0, false, -1);
    setPalette(1, 19, 4, 4, false, -1);
    setPalette(2, 6, 6, 6, false, -1);
    setPalette(3, 20, 20, 20, false, -1);
  }

  /**
   * Builds one slot by taking index ranges from up to four shared palettes: dim1 gives 0 and 12–20
   * and 31, dim2 gives 1–4 and 29, dim3 gives 5–11, and difficulty chooses 21–23. Entries 24–28
   * depend on isBoss and on colour, where a negative colour means "use dim2".
   */
  public static void setPalette(int slot, int dim1, int dim2, int dim3, boolean isBoss, int colour)
  {
    // dim1 = −1 clears the slot, and −3 fills it with one fixed colour with entry 31 cleared; both
    // return without the mixing below.
    if (dim1 == -1) {
      for (int t = 0; t < 32; t++) paletteSlots[slot][t] = 0;
      paletteSlots[slot][31] = 0;
      return;
    }if (dim1 == -3) {
      for (int t = 0; t < 32; t++) paletteSlots[slot][t] = 24415;
      paletteSlots[slot][31] = 0;
      return;
    }if (dim1 == -2) {
      for (int t = 0; t < 32; t++) paletteSlots[slot][t] = 0;
    } else {
      for (int t = 16; t < 21; t++)
        paletteSlots[slot][t] = palettes[dim1][t];
      for (int t = 12; t < 15; t++)
        paletteSlots[slot][t] = palettes[dim1][t];
      paletteSlots[slot][15] = palettes[dim1][15];

      paletteSlots[slot][31] = palettes[dim1][31];

      // Slot 2 takes entry 0 from palette 6 instead of dim1.
      if (slot == 2)
        paletteSlots[slot][0] = palettes[6][0];
      else
        paletteSlots[slot][0] = palettes[dim1][0];
    }
    for (int t = 1; t < 5; t++)
      paletteSlots[slot][t] = palettes[dim2][t];
    paletteSlots[slot][29] = palettes[dim2][4];
    for (int t = 9; t < 12; t++)
      paletteSlots[slot][t] = palettes[dim3][t];
    for (int t = 5; t < 9; t++) {
      paletteSlots[slot][t] = palettes[dim3][t];
    }
    if (isBoss)
    {
      if (colour >= 0) {
        paletteSlots[slot][28] = palettes[colour][28];
        paletteSlots[slot][24] = palettes[colour][24];
        paletteSlots[slot][25] = palettes[colour][25];
      } else {
        paletteSlots[slot][28] = palettes[dim2][4];
        paletteSlots[slot][24] = palettes[dim2][3];
        paletteSlots[slot][25] = palettes[dim2][4];
      }
      paletteSlots[slot][26] = palettes[dim2][2];
      paletteSlots[slot][27] = palettes[dim2][3];
    } else {
      if (dim1 != -2) {
        paletteSlots[slot][26] = palettes[dim1][17];
        paletteSlots[slot][27] = palettes[dim1][18];

        paletteSlots[slot][28] = palettes[dim1][19];
      }
      if (colour >= 0) {
        paletteSlots[slot][24] = palettes[colour][24];
        paletteSlots[slot][25] = palettes[colour][25];
      } else {
        paletteSlots[slot][24] = palettes[dim2][3];
        paletteSlots[slot][25] = palettes[dim2][4];
      }

    }

    // Difficulty 1 takes entries 21–23 from palette 0, and any other value takes them from palette
    // 3.
    if (GameLoop.difficulty == 1) {
      paletteSlots[slot][21] = palettes[0][21];
      paletteSlots[slot][22] = palettes[0][22];
      paletteSlots[slot][23] = palettes[0][23];
    } else {
      paletteSlots[slot][21] = palettes[3][21];
      paletteSlots[slot][22] = palettes[3][22];
      paletteSlots[slot][23] = palettes[3][23];
    }
  }
  /**
   * Returns DirectGraphics manipulation constants: FLIP_VERTICAL or 0 when the first argument is
   * false, and ROTATE_180 or FLIP_HORIZONTAL when it is true.
   */
  public static int transformFlags(boolean swapXY, boolean flipY) {
    if (swapXY) {
      return flipY ? 180 : 8192;
    }
    return flipY ? 16384 : 0;
  }

  /**
   * Draws a whole frame set with no base offsets, mapping hFlip to flag bit 1 and vFlip to bit 2.
   * The clip is reset to the full screen first.
   */
  public final void drawWithFlags(Graphics g, int x, int y, boolean hFlip, boolean vFlip, int spriteId, int paletteId)
  {
    g.setClip(0, 0, 208, 208);
    // Only these stages take paletteId; others keep their current paletteIndex.
    if ((this.stage == 0) || (this.stage == 1) || (this.stage == 2) || (this.stage == 3) || ((this.stage >= 9) && (this.stage <= 13)))
    {
      this.paletteIndex = paletteId;
    }
    drawFrames(g, spriteId, x, y, (hFlip ? 1 : 0) | (vFlip ? 2 : 0), 0, 0);
  }

  /**
   * Draws one record of a sprite with full-screen clipping; paletteId is applied only on stages
   * 0–3.
   */
  public final void drawAt(Graphics g, int spriteId, int frameIdx, int x, int y, int flags, int paletteId)
  {
    g.setClip(0, 0, 208, 208);
    if ((this.stage == 0) || (this.stage == 1) || (this.stage == 2) || (this.stage == 3)) {
      this.paletteIndex = paletteId;
    }
    drawSprite(g, spriteId, frameIdx, x, y, flags, 0, 0);
  }

  /**
   * Reserves this sheet's cache slots in one layer and records where they start. Example: with
   * layerCounters[0] at 0, a stage 0 sheet with 500 tiles gets currentCounter 0 and moves the
   * counter to 1500.
   */
  private void advanceCounter()
  {
    if (!this.counted) {
      if (this.stage < 6) {
        this.currentCounter = layerCounters[0];
        if (this.stage == 0)
          layerCounters[0] += 3 * this.entryCount;
        else
          layerCounters[0] += this.paletteCount * this.entryCount;
      }
      else if (this.stage >= 100) {
        this.currentCounter = layerCounters[2];
        layerCounters[2] += this.paletteCount * this.entryCount;
      } else {
        this.currentCounter = layerCounters[1];
        layerCounters[1] += this.paletteCount * this.entryCount;
      }
      this.counted = true;
    }
  }

  /**
   * Must run after all sheets are loaded, since it sizes each layer cache from the counters. Every
   * layerMap entry starts as −1.
   */
  public static void setLayerSize(int size) {
    layerSizes[1] = size;
    for (int k = 0; k < 3; k++) {
      layerCache[k] = new short[layerCounters[k]][];
      layerMap[k] = new short[layerSizes[k]];
      for (int m = 0; m < layerMap[k].length; m++)
        layerMap[k][m] = -1;
    }
  }

  /**
   * Drops every layer cache and map and resets the used counts; the counters themselves are kept.
   */
  public static void clearLayers() {
    for (int k = 0; k < 3; k++) {
      layerCache[k] = (short[][])null;
      layerMap[k] = null;
      layerUsed[k] = 0;
    }
  }

  /**
   * Decodes tiles 298 and 449 with slot 0 and stores each copy at three indexes of layer 0, one of
   * them offset by sheets[1]'s reserved start. Needs setLayerSize to have run and this sheet's
   * pixel data to still be loaded.
   */
  public final void buildLayer()
  {
    SpriteSheet ss = sheets[1];
    // Copying is needed because decodeRuns returns the shared buffer that later decodes overwrite.
    layerCache[0][(73 + ss.currentCounter)] = layerCache[0][(this.entryCount + 298)] = layerCache[0][298] = copyPixels(decodeRuns(298, 0, paletteSlots[0]), 298);
    layerCache[0][(99 + ss.currentCounter)] = layerCache[0][(this.entryCount + 449)] = layerCache[0][449] = copyPixels(decodeRuns(449, 0, paletteSlots[0]), 449);
  }

  /**
   * Copies exactly width × height pixels of tile id; a null source yields null.
   */
  private short[] copyPixels(short[] src, int id) {
    if (src == null) {
      return null;
    }
    int n = (this.widths[id] & 0xFF) * (this.heights[id] & 0xFF);
    short[] copy = new short[n];
    System.arraycopy(src, 0, copy, 0, n);
    return copy;
  }

  /**
   * Renders ARGB 4444 data into a new mutable Image; reflectY is passed as the transparency
   * argument of drawPixels.
   */
  public static Image toImage(short[] data, int w, int h, boolean reflectY)
  {    
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();

    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    directGraphics.drawPixels(data, reflectY, 0, w, 0, 0, w, h, 0, 4444);

    return img;
  }

  /**
   * Clips the rectangle to the 208-pixel screen; startIndex moves past the clipped pixels and rows
   * keep their scanlength stride.
   */
  public static void drawPixels2(Graphics g, short[] data, int startIndex, int scanlength, int x, int y, int w, int h, boolean alpha)
  {
    // Example: x = −5 moves startIndex 5 pixels right and narrows w by 5; y = −2 skips 2 ×
    // scanlength entries.
    if (x < 0) {
      startIndex -= x;
      w += x;
      x = 0;
    }
    if (y < 0) {
      startIndex -= y * scanlength;
      h += y;
      y = 0;
    }
    // With x = 200 and w = 20, w becomes 8; a rectangle ending exactly at 208 is left unchanged.
    if (x + w >= 208)
      w -= x + w - 208;
    if (y + h >= 208)
      h -= y + h - 208;
    drawPixelsRaw(g, data, startIndex, scanlength, x, y, w, h, alpha, 0);
  }

  /**
   * Draws the region unclipped as ARGB 4444, reading rows scanlength shorts apart from startIndex.
   */
  private static void drawPixelsRaw(Graphics g, short[] data, int startIndex, int scanlength, int x, int y, int w, int h, boolean alpha, int manip)
  {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    directGraphics.drawPixels(data, alpha, startIndex, scanlength, x, y, w, h, manip, 4444);
  }

  /**
   * Shared output buffer for decodeRuns; it holds up to 1000 pixels and each decode overwrites it.
   */
  public static short[] pixelBuffer = new short[1000];
}
