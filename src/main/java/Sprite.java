import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class represents a sprite that can be drawn on screen
// It handles animation frames, image data, and buffer management
public final class Sprite {

    // Selects the vertical clip region used by drawClipped
    public static int clipMode = 0;
    
    // List of all sprites in the game
    public static Sprite[] sprites;

    // Sprite properties
    public int type;
    /**
     * Palette and pixel data are parsed only while this is 0; other values stop parsing after the
     * draw tables.
     */
    public int state = 0;
    
    // Animation frame information
    public int frameCount;
    public int[] frameX, frameY;
    public int[] frameWidth, frameHeight;
    
    // Frame positioning data
    public int[][] frameOffsets;
    
    // Tile data for sprite composition
    public byte[] partTypes;
    public short[] partIndexes;
    public byte[] partTable;
    
    // Draw sequence data
    public byte[] drawTypes;
    public short[] drawIndexes;
    public byte[] drawData;
    
    // Color palette data
    public int[][] palettes;
    public int paletteCount;
    /**
     * Picks both the palette and the image slot when drawing; bit 0x80 is a one-shot flag that
     * drawAllParts reads and clears.
     */
    private int frameSelect;
    
    // Image data and compression info
    public short codec;
    public int pixelMask;
    public int pixelShift;
    public byte[] pixelData;
    public short[] pixelOffsets;
    
    // Generated images for each palette and frame
    public Image[][] images;
    
    // Sprite whose palettes are used to build the shared palettes
    public static Sprite current;
    
    // PNG template data for creating images
    private static final byte[] pngTemplate = new byte[] {
        73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84, 73, 69, 78, 68,
        8, 3, 0, 0, 0, -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0, 73, 69, 78, 68,
        -82, 66, 96, -126
    };
    
    // PNG generation working variables
    private static int pngPos;
    private static int chunkStart;
    private static int lastWidth;
    private static int lastHeight;
    private static int paletteChunkLength;
    /**
     * Built by the first crc32 call and dropped by freeBuffers.
     */
    private static int[] crcTable;
    /**
     * Compared by reference in encodePng, so an array refilled in place reuses the palette chunk
     * written for its old colors.
     */
    private static int[] lastPalette;
    private static byte[] pngBuffer;
    /**
     * Shared by decodeFrame and encodePng; it must hold width*height bytes of every frame decoded.
     */
    public static byte[] frameBuffer;
    
    // Shared palettes composed from the current sprite's palettes
    private static int[][] defaultPalettes = new int[3][16];

    // This method releases all the data stored in this sprite
    // It's called when the sprite is no longer needed
    public final void releaseData() {
        // Clear all data references to allow garbage collection
        pixelData = null;
        pixelOffsets = null;
        frameWidth = null;
        frameHeight = null;
        partTypes = null;
        partIndexes = null;
        partTable = null;
        drawTypes = null;
        drawIndexes = null;
        drawData = null;
        
        // Release all palettes and their frames
        if (palettes != null) {
            int i = 0;
            while(true) {
                if (i < palettes.length) {
                    // Image slots are indexed by palette number, so each palette's cached frames
                    // go with it.
                    releaseFrame(i);
                    palettes[i] = null;
                    i++;
                    continue;
                } else {
                    palettes = (int[][])null;
                    break;
                }
            }
        }
        
        // Clear the images array
        images = (Image[][])null;
    }

    // This method loads sprite data from a file
    // It handles reading all the data structures and initializing the sprite
    public final void loadResource(String filename) {
        // Any failure is printed and swallowed, leaving the sprite partly loaded.
        try {
            // Create a data input stream from the resource file
            DataInputStream in = new DataInputStream(
                filename.getClass().getResourceAsStream(filename));
                
            // Read the data size, then the data itself
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            
            // Parse the data from the start
            parseData(data, 0);
            
            // Clean up resources
            in.close();
            
            // Encourage garbage collection
            System.gc();
            Thread.sleep(100L);
            
            // A sprite of type 2 supplies the palettes for the shared palettes
            if (type == 2) {
                // Shared palettes are built from this sprite, so a type-2 sprite must load before
                // frames are encoded with defaultPalettes.
                current = this;
                loadDefaultPalettes();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // This method parses sprite data from a byte array
    // It handles all the data structures in the correct order
    public final void parseData(byte[] data, int offset) {
        try {
            System.gc();
            
            // All multi-byte fields below are little-endian.
            int pos = offset;
            
            // Skip two header bytes
            pos++;
            pos++;
            
            // Read flags
            int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + 
                       ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            
            // Read frame count
            frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            frameOffsets = new int[frameCount][3];
            
            // Read frame data if we have frames
            if (frameCount > 0) {
                // Flag value 2 means each frame record carries an x,y position before its size.
                if ((flags & 2) != 0) {
                    frameX = new int[frameCount];
                    frameY = new int[frameCount];
                }
                
                frameWidth = new int[frameCount];
                frameHeight = new int[frameCount];
                
                // Set up base sprite reference
                Sprite baseSprite = null;
                // These types map their frames onto the next sprite slot; that base must already
                // be parsed with positions, since its frameX/frameY are read.
                switch(type) {
                    case 1:
                        baseSprite = sprites[2];
                        break;
                    case 3:
                        baseSprite = sprites[4];
                        break;
                    case 5:
                        baseSprite = sprites[6];
                        break;
                    case 8:
                        baseSprite = sprites[9];
                        break;
                    case 10:
                        baseSprite = sprites[11];
                        break;
                    case 13:
                        baseSprite = sprites[14];
                        break;
                    case 15:
                        baseSprite = sprites[16];
                        break;
                }
                
                // Read frame data
                for (int i = 0; i < frameCount; i++) {
                    if ((flags & 2) != 0) {
                        frameX[i] = data[pos++] & 0xff;
                        frameY[i] = data[pos++] & 0xff;
                    }
                    
                    frameWidth[i] = data[pos++] & 0xff;
                    frameHeight[i] = data[pos++] & 0xff;
                    
                    // Calculate frame offsets if we have a base sprite
                    if (baseSprite != null) {
                        int baseFrameCount = baseSprite.frameCount;
                        // Example: a frame at (10,20) sized 8x6 has center (14,23); a base frame
                        // at (0,16) sized 32x16 contains it, giving offsets {j, 10, 4}.
                        int centerX = frameX[i] + frameWidth[i] / 2;
                        int centerY = frameY[i] + frameHeight[i] / 2;
                        
                        try {
                            int j = 0;
                            while(j < baseFrameCount) {
                                // Bounds are inclusive and the first matching base frame wins;
                                // with no match the row stays {0,0,0}.
                                if (centerX >= baseSprite.frameX[j] && 
                                    centerY >= baseSprite.frameY[j] &&
                                    centerX <= baseSprite.frameX[j] + baseSprite.frameWidth[j] &&
                                    centerY <= baseSprite.frameY[j] + baseSprite.frameHeight[j]) {
                                    break;
                                }
                                j++;
                            }
                            
                            if (j != baseFrameCount) {
                                frameOffsets[i][0] = j;
                                frameOffsets[i][1] = frameX[i] - baseSprite.frameX[j];
                                frameOffsets[i][2] = frameY[i] - baseSprite.frameY[j];
                            }
                        } catch(Exception e) {}
                    }
                }
                
                // Clear frame data if we used a base sprite
                if (baseSprite != null) {
                    frameX = null;
                    frameY = null;
                    // The base's positions are dropped here, so only one dependent sprite can be
                    // mapped against a base.
                    baseSprite.frameX = null;
                    baseSprite.frameY = null;
                }
            }
            
            // Read part table data
            int partTableSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partTableSize > 0) {
                // Four bytes per entry: frame low byte, signed x offset, signed y offset, then two
                // high frame bits and the flip bits.
                partTable = new byte[partTableSize << 2];
                System.arraycopy(data, pos, partTable, 0, partTable.length);
                pos += partTable.length;
            }
            
            // Read part type data
            int partTypeSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partTypeSize > 0) {
                partTypes = new byte[partTypeSize];
                partIndexes = new short[partTypeSize];
                
                for (int i = 0; i < partTypeSize; i++) {
                    // Three bytes each: a byte drawAllParts uses as the part count, then a 16-bit
                    // first entry index into partTable.
                    partTypes[i] = data[pos++];
                    partIndexes[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            
            // Read draw data
            int drawDataSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (drawDataSize > 0) {
                // Five bytes per entry; drawPart reads bytes 0 and 4 as the frame, bytes 2 and 3
                // as signed offsets.
                drawData = new byte[drawDataSize * 5];
                System.arraycopy(data, pos, drawData, 0, drawData.length);
                pos += drawData.length;
            }
            
            // Read draw type data
            int drawTypeSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (drawTypeSize > 0) {
                drawTypes = new byte[drawTypeSize];
                drawIndexes = new short[drawTypeSize];
                
                for (int i = 0; i < drawTypeSize; i++) {
                    drawTypes[i] = data[pos++];
                    drawIndexes[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            
            // Read palette and pixel data when state is 0
            if (state == 0) {
                // Read palette type
                int paletteType = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                paletteCount = data[pos++] & 0xff;
                int colorCount = data[pos++] & 0xff;
                palettes = new int[paletteCount][];
                
                // Load palettes
                for (int i = 0; i < paletteCount; i++) {
                    palettes[i] = new int[colorCount];
                    
                    // Only this palette type is decoded; any other leaves all colors 0, which
                    // encodePng treats as transparent.
                    if (paletteType == 21781) {
                        for (int j = 0; j < colorCount; j++) {
                            int pixel16 = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            // Bit 15 gives full alpha and each 5-bit channel moves to the top of
                            // its byte. Example: 0xFFFF becomes 0xFFF8F8F8, 0x7FFF becomes
                            // 0x00F8F8F8.
                            int argb = ((pixel16 & 0x8000) == 32768 ? 0xff000000 : 0) |
                                ((pixel16 & 0x7c00) << 9) |
                                ((pixel16 & 0x03e0) << 6) |
                                ((pixel16 & 0x001f) << 3);
                            palettes[i][j] = argb;
                        }
                    }
                }
                
                // Initialize image array
                if (images == null) {
                    if (type == 12) {
                        // Type 12 gets four image slots whatever its palette count.
                        images = new Image[4][];
                    } else {
                        images = new Image[paletteCount][];
                    }
                }
                
                // Read codec information
                codec = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (codec == 25840) {
                    // pixelShift is the bit count of a color index and pixelMask selects it.
                    // Example: 16 colors give shift 4, mask 15; byte 0x3A then means color 10
                    // written 4 times.
                    int temp = colorCount - 1;
                    pixelMask = 1;
                    pixelShift = 0;
                    while(temp != 0) {
                        temp >>= 1;
                        pixelMask <<= 1;
                        pixelShift++;
                    }
                    pixelMask--;
                }
                
                // Read pixel data
                if (frameCount > 0) {
                    pixelOffsets = new short[frameCount];
                    int dataOffset = 0;
                    int tempPos = pos;
                    
                    // Calculate offsets
                    for (int i = 0; i < frameCount; i++) {
                        int size = (data[tempPos++] & 0xff) + ((data[tempPos++] & 0xff) << 8);
                        // Stored as a short and read back with & 0xffff, so offsets up to 65535
                        // survive.
                        pixelOffsets[i] = (short)dataOffset;
                        tempPos += size;
                        dataOffset += size;
                    }
                    
                    // Copy pixel data
                    pixelData = new byte[dataOffset];
                    for (int i = 0; i < frameCount; i++) {
                        int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        System.arraycopy(data, pos, pixelData, 
                            pixelOffsets[i] & 0xffff, size);
                        pos += size;
                    }
                }
                
                System.gc();
            }
        } catch(Exception e) {}
    }

    // This method caches frames for a sprite
    // It handles creating and storing the actual image data
    public final void cacheFrames(int frameSelect, int startFrame, 
        int endFrame, int flags) {
        
        // Don't cache if start frame is beyond frame count
        if (startFrame > frameCount - 1) {
            // Also returns whenever frameCount is 0 and startFrame is non-negative.
            return;
        }
        
        // Set end frame if not specified
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        
        // An endFrame of -1 or past the end caches through the last frame.
        endFrame = Math.min(endFrame, frameCount - 1);
        int originalFrameSelect = this.frameSelect;
        // The field picks the palette while the parameter picks the image slot; the field is
        // restored at the end.
        this.frameSelect = frameSelect;
        
        // Handle special cases for different sprite types
        if (type == 12) {
            // For type 12 the palette index wraps modulo 2 while the image slot keeps the caller's
            // value.
            this.frameSelect %= 2;
        }
        
        if (type == 4) {
            // Type 4 always stores into slot 0, while its palette still follows the caller's
            // selection.
            frameSelect = 0;
        }
        
        // Allocate image array if needed
        if (images[frameSelect] == null) {
            if (type != 2 && type != 4) {
                images[frameSelect] = new Image[frameCount];
            } else {
                // Doubled so flipped copies fit at frameCount + i; type 2 also fills slot 1 using
                // the second shared palette.
                images[frameSelect] = new Image[frameCount << 1];
                if (type == 2) {
                    images[1] = new Image[frameCount << 1];
                }
            }
        }
        
        // Cache frames if needed
        if (flags > 0 && images[frameSelect][startFrame] == null) {
            for (int i = startFrame; i <= endFrame; i++) {
                int width = frameWidth[i] & 0xff;
                int height = frameHeight[i] & 0xff;
                
                // encodePng reads frameBuffer, so each decode must come right before its encode.
                decodeFrame(i, 0);
                
                if (type != 2 && type != 4 && type != 12) {
                    images[frameSelect][i] = encodePng(
                        palettes[this.frameSelect], width, height, 0);
                } else {
                    images[frameSelect][i] = encodePng(
                        defaultPalettes[this.frameSelect], width, height, 0);
                }
                
                if (type == 2) {
                    images[1][i] = encodePng(defaultPalettes[1], width, height, 0);
                }
                
                // Flipped copies are made only for types 2 and 4, up to frames 59 and 48
                // respectively.
                if (flags > 1) {
                    if (type == 2 && i <= 59) {
                        images[frameSelect][frameCount + i] = encodePng(
                            defaultPalettes[this.frameSelect], width, height, 1);
                        images[1][frameCount + i] = encodePng(
                            defaultPalettes[1], width, height, 1);
                    } else if (type == 4 && i <= 48) {
                        images[frameSelect][frameCount + i] = encodePng(
                            defaultPalettes[this.frameSelect], width, height, 1);
                    }
                }
            }
            System.gc();
        }
        
        this.frameSelect = originalFrameSelect;
    }

    // This method releases the cached frames of one palette set
    // It clears the stored images to free memory
    public final void releaseFrame(int frameSelect) {
        if (frameCount == 0) {
            return;
        }
        
        if (images != null && images[frameSelect] != null) {
            for (int i = 0; i < images[frameSelect].length; i++) {
                images[frameSelect][i] = null;
            }
            images[frameSelect] = null;
            System.gc();
        }
    }

    // This method renders a frame into an image
    // It handles decoding and converting the frame data
    public final Image renderFrame(int frameIndex, int flip, int[] palette) {
        decodeFrame(frameIndex, flip);
        return encodePng(palette, frameWidth[frameIndex], frameHeight[frameIndex], flip);
    }

    // This method draws a part of a sprite at a specific position
    // It handles positioning and transformation
    public final void drawPart(Graphics g, int partIndex, int frameIndex, 
        int dstX, int dstY, int tileFlip, int srcX, int srcY) {
        
        // Frame is byte 0 plus (byte 4 & 0xC0) << 2, and flips XOR with byte 4 & 15. Example:
        // bytes 0x10 and 0xC3 give frame 0x310 and flip bits 3.
        int index = (drawIndexes[partIndex] + frameIndex) * 5;
        int finalFrame = drawData[index] & 255 | (drawData[index + 4] & 192) << 2;
        int sX = (tileFlip & 1) != 0 ? srcX + drawData[index + 2] : 
            srcX - drawData[index + 2];
        int sY = (tileFlip & 2) != 0 ? srcY + drawData[index + 3] : 
            srcY - drawData[index + 3];
        
        drawAllParts(g, finalFrame, dstX - sX, dstY - sY, 
            tileFlip ^ drawData[index + 4] & 15, sX, sY);
    }

    // This method draws all parts of a sprite
    // It handles drawing all the sub-parts of a sprite
    public final void drawAllParts(Graphics g, int firstFrame, int dstX, 
        int dstY, int tileFlip, int srcX, int srcY) {
        
        int partCount = partTypes[firstFrame] & 255;
        // The flag is consumed by the first call that sees it.
        boolean skipSpecial = (frameSelect & 0x80) != 0;
        frameSelect &= ~0x80;
        
        for (int i = 0; i < partCount; i++) {
            // Only type 3 honors the flag, skipping parts whose partTable first byte is 49.
            if (!skipSpecial || type != 3 || 
                (partTable[partIndexes[firstFrame] + i << 2] & 255) != 49) {
                drawSubPart(g, firstFrame, i, dstX, dstY, tileFlip, srcX, srcY);
            }
        }
    }

    // This method draws a sub-part of a sprite
    // It handles drawing individual pieces of a sprite
    public final void drawSubPart(Graphics g, int firstFrame, int second, 
        int dstX, int dstY, int tileFlip, int srcX, int srcY) {
        
        // Addition binds tighter than the shift, so this is (first + second) * 4.
        int index = partIndexes[firstFrame] + second << 2;
        int frameIndex = partTable[index + 3] & 255;
        // Low byte plus two high bits from byte 3, so frame indexes reach 1023.
        frameIndex = partTable[index] & 255 | (frameIndex & 192) << 2;
        
        int sX = (tileFlip & 1) != 0 ? dstX - partTable[index + 1] : 
            dstX + partTable[index + 1];
        int sY = (tileFlip & 2) != 0 ? dstY - partTable[index + 2] : 
            dstY + partTable[index + 2];
            
        // Mirrored parts step back by their own width so the far edge lands on the mirrored
        // offset. Example: dstX 50, offset 10, width 8 flipped gives 32.
        if ((tileFlip & 1) != 0) {
            sX -= frameWidth[frameIndex] & 255;
        }
        if ((tileFlip & 2) != 0) {
            sY -= frameHeight[frameIndex] & 255;
        }
        
        // Part flips combine with the caller's by XOR, so a part flipped twice draws unflipped.
        drawFrame(g, frameIndex, sX, sY, tileFlip ^ partTable[index + 3] & 15);
    }

    // This method draws a single frame of a sprite
    // It handles drawing the actual image data
    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flip) {
        int flipBit = flip & 1;
        Image img = null;
        int fs = frameSelect;
        
        // Type 3 always reads image slot 0 while its palette still follows frameSelect.
        if (type == 3) {
            fs = 0;
        }
        
        Sprite baseSprite = null;
        // Sets the static clipMode as a side effect; other types leave the previous value.
        switch(type) {
            case 1:
                baseSprite = sprites[2];
                clipMode = 1;
                break;
            case 3:
                baseSprite = sprites[4];
                clipMode = 1;
                break;
            case 5:
                baseSprite = sprites[6];
                clipMode = 1;
                break;
            case 8:
                baseSprite = sprites[9];
                clipMode = 1;
                break;
            case 10:
                baseSprite = sprites[11];
                clipMode = 0;
                break;
            case 13:
                baseSprite = sprites[14];
                clipMode = 0;
                break;
            case 15:
                baseSprite = sprites[16];
                clipMode = 0;
                break;
        }
        
        if (baseSprite != null) {
            int tempFrame = frameIndex;
            // From here frameIndex is the base sprite's frame; tempFrame keeps this sprite's frame
            // for its offsets.
            frameIndex = frameOffsets[frameIndex][0];
            
            if (baseSprite.images != null && fs < baseSprite.images.length && 
                baseSprite.images[fs] != null) {
                if (flipBit != 0 && baseSprite.frameCount + frameIndex < baseSprite.images[fs].length) {
                    // Flipped images follow the unflipped ones; a missing flipped image falls back
                    // to the unflipped one.
                    img = baseSprite.images[fs][baseSprite.frameCount + frameIndex];
                }
                if (img == null) {
                    img = baseSprite.images[fs][frameIndex];
                }
            }
            
            // Uncached frames are rendered on every draw and not stored.
            if (img == null) {
                if (type != 3 && type != 1 && type != 12) {
                    img = baseSprite.renderFrame(frameIndex, flipBit, palettes[frameSelect]);
                } else {
                    img = baseSprite.renderFrame(frameIndex, flipBit, defaultPalettes[frameSelect]);
                }
                
                if (img == null) {
                    return;
                }
            }
            
            // When flipped, the source x is mirrored inside the base frame. Example: base width
            // 40, offset 5, width 10 gives 25.
            drawClipped(g, img, flipBit != 0 ? 
                baseSprite.frameWidth[frameIndex] - 
                frameOffsets[tempFrame][1] - 
                frameWidth[tempFrame] : 
                frameOffsets[tempFrame][1], 
                frameOffsets[tempFrame][2], 
                frameWidth[tempFrame], 
                frameHeight[tempFrame], 
                0, x, y, clipMode);
        } else {
            if (images != null && fs < images.length && images[fs] != null) {
                if (flipBit != 0 && frameCount + frameIndex < images[fs].length) {
                    img = images[fs][frameCount + frameIndex];
                }
                if (img == null) {
                    img = images[fs][frameIndex];
                }
            }
            
            if (img == null) {
                if (type != 3 && type != 1 && type != 12) {
                    img = renderFrame(frameIndex, flipBit, palettes[frameSelect]);
                } else {
                    img = renderFrame(frameIndex, flipBit, defaultPalettes[frameSelect]);
                }
                
                if (img == null) {
                    return;
                }
            }
            
            g.drawImage(img, x, y, 0);
        }
    }

    // This method draws an image clipped to a specific area
    // It handles clipping the image to the view area
    public static final void drawClipped(Graphics g, Image img, int sx, int sy, 
        int sw, int sh, int unused, int dx, int dy, int clipMode) {
        
        int offsetY = 0;
        // The area is 128 pixels wide; mode 0 spans rows 0 to 128, mode 1 rows 20 to 108.
        int clipHeight = 128;
        
        if (clipMode == 1) {
            offsetY = 20;
            clipHeight = 88;
        }
        
        // Draw only if the image overlaps the clip area
        if (dx + sw >= 0 && dy + sh >= offsetY && 
            dx <= 128 && dy <= offsetY + clipHeight) {
            
            // Adjust source rectangle if partially outside left/top
            if (dx < 0) {
                // Example: dx -6 with sw 20 becomes sx + 6, sw 14, dx 0.
                sx += 0 - dx;
                sw -= 0 - dx;
                dx = 0;
            }
            
            if (dy < offsetY) {
                sy += offsetY - dy;
                sh -= offsetY - dy;
                dy = offsetY;
            }
            
            // Adjust source rectangle if partially outside right/bottom
            if (dx + sw > 128) {
                sw = 128 - dx;
            }
            
            if (dy + sh > offsetY + clipHeight) {
                sh = offsetY + clipHeight - dy;
            }
            
            // The clip stays set after drawing; the caller's clip is not restored.
            g.setClip(dx, dy, sw, sh);
            // The whole image is offset so only the chosen source rectangle falls inside the clip.
            g.drawImage(img, dx - sx, dy - sy, 0);
        }
    }

    // This method decodes a frame from pixel data into a byte array
    // It handles decompression of the image data
    public final byte[] decodeFrame(int frameIndex, int runLength) {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }
        
        int width = frameWidth[frameIndex] & 255;
        int height = frameHeight[frameIndex] & 255;
        
        // Allocated only when null, sized to the first frame decoded; later frames must fit in it.
        if (frameBuffer == null) {
            frameBuffer = new byte[width * height];
        }
        
        byte[] output = frameBuffer;
        byte[] input = pixelData;
        int inputPos = pixelOffsets[frameIndex] & 65535;
        int outputPos = 0;
        int totalPixels = width * height;
        
        // Other codecs leave the buffer untouched and return it as is.
        if (codec == 25840) {
            while (outputPos < totalPixels) {
                int runData = input[inputPos++] & 255;
                byte pixel = (byte)(runData & pixelMask);
                // A run count n writes n + 1 pixels, so every run byte emits at least one.
                int runLengthValue = runData >> pixelShift;
                
                while (runLengthValue-- >= 0) {
                    output[outputPos++] = pixel;
                }
            }
        }
        
        // Returns the shared buffer, which the next decode overwrites.
        return output;
    }

    // This method releases the pixel data and offsets
    // It's used to free memory when the sprite is no longer needed
    public final void releasePixels() {
        pixelData = null;
        pixelOffsets = null;
    }

    // These methods are used to allocate the PNG buffer and frame buffer
    public static final void allocateBuffers() {
        if (pngBuffer == null) {
            // Each encoded PNG is assembled here and must fit in its size.
            pngBuffer = new byte[4800];
        }
        if (frameBuffer == null) {
            frameBuffer = new byte[4300];
        }
    }

    // These methods are used to allocate the PNG buffer and frame buffer
    // at a smaller size to save memory
    public static final void allocateSmallBuffers() {
        if (pngBuffer == null) {
            pngBuffer = new byte[1500];
        }
        if (frameBuffer == null) {
            frameBuffer = new byte[1000];
        }
    }

    // These methods are used to free the PNG buffer and frame buffer
    public static final void freeBuffers() {
        frameBuffer = null;
        pngBuffer = null;
        crcTable = null;
        lastPalette = null;
    }

    // This method writes a 32-bit integer to the PNG buffer
    // It handles the big-endian byte order required by PNG
    public static final void writeBigEndian(int n) {
        pngBuffer[pngPos++] = (byte)((n >> 24) & 0xff);
        pngBuffer[pngPos++] = (byte)((n >> 16) & 0xff);
        pngBuffer[pngPos++] = (byte)((n >> 8) & 0xff);
        pngBuffer[pngPos++] = (byte)(n & 0xff);
    }

    // This method starts a chunk in the PNG buffer
    // It writes the chunk size and type and marks where the CRC starts
    public static final void writeChunk(int type, int size) {
        writeBigEndian(size);
        // The CRC runs from the chunk type, not the length, as PNG requires.
        chunkStart = pngPos;
        // The four type bytes come from the template at the given offset.
        System.arraycopy(pngTemplate, type, pngBuffer, pngPos, 4);
        pngPos += 4;
    }

    // This method encodes a frame as a PNG image
    // It handles creating the PNG data structures and compressing the image
    public final Image encodePng(int[] palette, int width, int height, int isFlipped) {
        long adler32 = 0L;
        byte[] pixelData = frameBuffer;
        pngPos = 0;
        
        // PNG Header
        if (palette == lastPalette && lastWidth == width && lastHeight == height) {
            // Reuses the 33 header bytes still in pngBuffer from the last call: 8 leading bytes,
            // then length, type, 13 data bytes and CRC. Valid only while nothing else has
            // overwritten pngBuffer.
            pngPos += 33;
        } else {
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);
            pngPos += 8;
            
            writeChunk(0, 13);
            writeBigEndian(width);
            writeBigEndian(height);
            
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);
            pngPos += 5;
            
            writeBigEndian(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }
        
        // Palette
        if (palette != lastPalette) {
            int startPos = pngPos;
            writeChunk(4, palette.length * 3);
            
            boolean hasAlpha = false;
            byte[] alpha = new byte[palette.length];
            
            for (int i = 0; i < palette.length; i++) {
                int color = palette[i];
                pngBuffer[pngPos++] = (byte)((color >> 16) & 0xff);
                pngBuffer[pngPos++] = (byte)((color >> 8) & 0xff);
                pngBuffer[pngPos++] = (byte)(color & 0xff);
                alpha[i] = (byte)(color >> 24);
                // Only an entry with alpha 0 adds the transparency chunk, which then carries every
                // entry's alpha byte.
                if (alpha[i] == 0) {
                    hasAlpha = true;
                }
            }
            
            writeBigEndian(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            
            if (hasAlpha) {
                writeChunk(8, palette.length);
                System.arraycopy(alpha, 0, pngBuffer, pngPos, alpha.length);
                pngPos += alpha.length;
                writeBigEndian(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            }
            
            paletteChunkLength = pngPos - startPos;
            lastPalette = palette;
        } else {
            // Relies on the previous palette chunks still sitting at the same position.
            pngPos += paletteChunkLength;
        }
        
        // Image Data
        int dataSize = (width * height) + height;
        writeChunk(12, dataSize + 11);
        
        pngBuffer[pngPos++] = 0x78; // zlib header
        pngBuffer[pngPos++] = (byte)0xda; // zlib header flags
        // One stored block holds at most 65535 bytes; sizes below 256 keep dataSize at most 65280.
        pngBuffer[pngPos++] = 0x01; // Final stored block
        
        pngBuffer[pngPos++] = (byte)dataSize;
        pngBuffer[pngPos++] = (byte)(dataSize >>> 8);
        // The length is followed by its ones' complement, both low byte first.
        pngBuffer[pngPos++] = (byte)~dataSize;
        pngBuffer[pngPos++] = (byte)(~dataSize >>> 8);
        
        int tempPos = pngPos;
        
        // Process image data based on flip flag
        switch(isFlipped) {
            case 0:
                for (int y = 0; y < height; y++) {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixelData, y * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                break;
                
            case 1:
                for (int y = 0; y < height; y++) {
                    // Each row is read from its end to mirror it. Example: width 4, row 0 reads
                    // indices 3, 2, 1, 0.
                    int x = (y + 1) * width;
                    pngBuffer[pngPos++] = 0;
                    for (int i = 0; i < width; i++) {
                        pngBuffer[pngPos++] = pixelData[--x];
                    }
                }
                break;
        }
        
        lastWidth = width;
        lastHeight = height;
        
        // The checksum covers only the filter and pixel bytes and starts from 1.
        adler32 = adler32(1L, pngBuffer, tempPos, dataSize);
        writeBigEndian((int)adler32);
        writeBigEndian(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        
        // PNG End
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);
        pngPos += 12;
        
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    // This method calculates the CRC32 checksum for PNG chunks
    // It's used to ensure data integrity
    public static final int crc32(byte[] data, int start, int count, int initial) {
        int crc;
        
        if (crcTable == null) {
            initCrcTable();
        }
        
        // CRC-32 with inverted start and end, table-driven with the reflected polynomial.
        crc = ~initial;
        
        while (count-- != 0) {
            crc = crcTable[(crc ^ data[start++]) & 255] ^ (crc >>> 8);
        }
        
        return ~crc;
    }

    // This method initializes the CRC table for CRC32 calculations
    // It's called once when the first CRC is needed
    public static final boolean initCrcTable() {
        crcTable = new int[256];
        
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; k > 0; k--) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
        
        return true;
    }

    // This method calculates the Adler32 checksum for PNG data
    // It's used to ensure data integrity
    public static final long adler32(long s1, byte[] data, int start, int length) {
        long base = 65521;
        long s2;
        
        // The high 16 bits of s1 seed s2 and the low 16 seed s1, so 1 starts a fresh checksum.
        s2 = (s1 >> 16) & 0xffff;
        s1 &= 0xffff;
        
        for (length--; length >= 0; length--) {
            // Reducing on every byte keeps both sums below 65521.
            s1 = (s1 + (data[start++] & 255)) % base;
            s2 = (s1 + s2) % base;
        }
        
        return (s2 << 16) | s1;
    }

    // This method builds the shared palettes from the current sprite's palettes
    public static final void loadDefaultPalettes() {
        // Palette 0 copies source palette 0; palette 1 takes entries 2-3 and 6-12 from palette 4,
        // the rest from 0; palette 2 is all palette 9.
        setDefaultPalette(0, 0, 0, 0, 0);
        setDefaultPalette(1, 0, 4, 4, 4);
        setDefaultPalette(2, 9, 9, 9, 9);
    }

    // This method composes one shared palette from color ranges
    // of several of the current sprite's palettes
    public static final void setDefaultPalette(int index, int base, 
        int mid1, int mid2, int edge) {
        
        // The current sprite needs palettes up to the highest index used (9 here), each with 16
        // colors.
        int[][] palettes = current.palettes;
        
        // Entries 0-1, 4-5 and 13-15 come from base, 2-3 from edge, 6-8 from mid2, 9-12 from mid1.
        for (int i = 0; i < 2; i++) {
            defaultPalettes[index][i] = palettes[base][i];
        }
        
        for (int i = 4; i < 6; i++) {
            defaultPalettes[index][i] = palettes[base][i];
        }
        
        for (int i = 13; i < 16; i++) {
            defaultPalettes[index][i] = palettes[base][i];
        }
        
        for (int i = 2; i < 4; i++) {
            defaultPalettes[index][i] = palettes[edge][i];
        }
        
        for (int i = 6; i < 9; i++) {
            defaultPalettes[index][i] = palettes[mid2][i];
        }
        
        for (int i = 9; i < 13; i++) {
            defaultPalettes[index][i] = palettes[mid1][i];
        }
    }

    // This method draws a sprite with flip flags
    // It handles drawing the sprite with a specific palette selection
    public final void drawWithFlags(Graphics g, int x, int y, 
        boolean flipX, boolean flipY, int tileIndex, int tileFlip) {
        
        if (type == 1 || type == 3 || type == 12) {
            // For these types the tileFlip argument becomes the palette selection; other types
            // keep the current one.
            frameSelect = tileFlip;
        }
        
        // flipX sets bit 1 and flipY bit 2, matching the tests in drawSubPart.
        drawAllParts(g, tileIndex, x, y, 
            (flipX ? 1 : 0) | (flipY ? 2 : 0), 0, 0);
    }
}
