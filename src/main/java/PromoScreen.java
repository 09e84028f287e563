/*
 * Holds the promo screen's state in static fields. loadPromoConfig reads JAD properties through
 * GloftRF08.instance to fill slotUrls, activeSlots and three per-category URL tables. selectSlot
 * turns the chosen slot into button flags and a measured panel. drawText and drawString render
 * bitmap-font text through a two-pass layout that needs lineWidths from resetTextState.
 * unloadResources drops the images and tables again, and loadPngImage recolors one palette entry
 * of an embedded PNG before decoding it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Promotional screen.
 * Draws bitmap-font text, patches PNG palettes and loads the promo
 * configuration (URLs and text) from the JAD properties.
 */
public final class PromoScreen {

    public static int bufferCount;
    /**
     * Shared cursor for readByte and readImage; each read advances it, so reads must follow the
     * data's layout in order.
     */
    public static int readPos;
    /**
     * Pixels added after every glyph; the layout subtracts it once per line so the trailing gap is
     * not counted.
     */
    public static int charSpacing = 0;
    /**
     * Pixels between lines on top of lineSpacing; the first line is also pushed down by half of it
     * per extra line.
     */
    public static int lineGap = 0;
    /**
     * Bit 0 shows the left button and bit 1 the right one; selectSlot sets it and drawButtons
     * reads it.
     */
    public static byte buttonFlags;
    public static int categoryIndex;
    public static int activeSlot;
    public static int categoryCount;
    public static boolean isSpecial;
    public static boolean hasContent;
    public static int pendingCount;
    public static int animFrame;
    public static int layoutType;
    public static int currentFontIndex;
    public static int lineSpacing;
    public static int textHeight;
    public static int maxLineWidth;
    public static int[] lineWidths;
    public static String templateUrl;
    /**
     * True only when URL-TEMPLATE-GAME was read; URLs then come from keyed property lookups
     * instead of one property per code.
     */
    public static boolean useTemplate;
    public static boolean menuOpen;
    public static boolean menuClosing;
    /**
     * When set, the next layout measures only and clears it, so layoutPanel can size text with a
     * null Graphics.
     */
    public static boolean layoutPending;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelX, panelY;
    public static boolean isTopRow;

    /**
     * Indexed by category 0..2; used for the last code of categories 0 and 1, and with "-" plus a
     * code for per-code lookups.
     */
    public static final String[] urlKeys = {"URL-WN", "URL-BS", "URL"};
    public static int selectionIndex;
    public static int slotIndex;
    public static int highlightColor;
    public static String categoryName;
    /**
     * Slots 0-2 hold single game URLs, slot 3 the operator promo and slots 4-6 the three
     * categories.
     */
    private static final int MAX_PROMOS = 7;

    /**
     * Number of filled entries in activeSlots; each successful slot load appends one.
     */
    public static int promoCount;
    public static int[] activeSlots;
    public static String[] slotUrls;

    public static Image backgroundImage;
    public static Image[][] imageSets;
    public static Image[] buttonImages;
    public static Image[] iconImages;

    public static byte[] textBytes;
    /**
     * Cumulative end positions into textBytes, one per string; see drawText.
     */
    public static short[] textOffsets;

    /**
     * Indexed by byte value; each entry is {x, y, width, height} of the glyph in the font image.
     */
    public static byte[][] glyphData;

    public static int currentSlot;
    public static String[][] promoUrls;
    public static int[][] promoIndices;
    public static boolean hasPromos;
    public static String promoText;
    public static int[][] promoIds;
    public static int[] promoRows;
    public static String operatorUrl;
    public static Image[] fontImages;

    public static int cursor;
    public static String text;

    public static byte[][] dataChunks;
    public static int[] lineOffsets;
    public static int lastSlot;
    public static int frameTick;
    public static int displayDelay;

    /**
     * Resets bufferCount before requesting a collection; unloadResources(true) calls this first.
     */
    public static void releaseBuffers() {
        text = null;
        lineOffsets = null;
        dataChunks = null;
        bufferCount = 0;
        System.gc();
    }

    /**
     * Returns the byte at readPos and advances readPos by one.
     */
    public static byte readByte(byte[] data) {
        return (byte)(data[readPos++] & 0xff);
    }

    /**
     * Decodes length bytes from the current readPos, where length comes from
     * PropertyUtil.readUnsignedShort, then moves readPos past the image.
     */
    public static Image readImage(byte[] data) {
        int length = PropertyUtil.readUnsignedShort(data);
        Image image = Image.createImage(data, readPos, length);
        readPos += length;
        return image;
    }

    /**
     * Replaces one palette entry of the PNG's PLTE chunk with the given RGB
     * color, recomputes the chunk CRC and creates the image.
     */
    public static Image loadPngImage(byte[] pngData, int offset, int dataLength, int paletteIndex, int color) {
        // Scans the range for the ASCII chunk type PLTE; the loop condition stops at the first
        // match, leaving iPos on the 'P'.
        int iPos = 0;
        for (int i = offset; iPos == 0 && i < offset + dataLength; i++) {
            if ((pngData[i] & 0xff) == 0x50 && (char) (pngData[i + 1] & 0xff) == 'L'
                    && (char) (pngData[i + 2] & 0xff) == 'T'
                    && (char) (pngData[i + 3] & 0xff) == 'E') {
                iPos = i;
            }
        }

        // The four bytes before the type hold the big-endian data length; masking each shifted
        // byte stops sign extension from leaking. For example, 00 00 00 30 gives 48, which is 16
        // palette entries.
        int chunkLength = (
                (pngData[iPos - 4] << 24  & 0xff000000)
                        + (pngData[iPos - 3] << 16  & 0x00ff0000)
                        + (pngData[iPos - 2] << 8  & 0x0000ff00)
                        + (pngData[iPos - 1] << 0  & 0x000000ff));

        // Entries follow the 4-byte type, 3 bytes each in R,G,B order; paletteIndex 2 with color
        // 0x336699 writes 0x33, 0x66, 0x99 at iPos+10..iPos+12.
        pngData[iPos + 4 + 3*paletteIndex] = (byte)((color & 0x00ff0000)>>16);
        pngData[iPos + 4 + 3*paletteIndex + 1] = (byte)((color & 0x0000ff00)>>8);
        pngData[iPos + 4 + 3*paletteIndex + 2] = (byte)(color & 0x000000ff);

        // A PNG chunk CRC covers the type and data but not the length, hence the 4 + chunkLength
        // bytes copied from the type onward.
        byte[] byWhatToV = new byte[4 + chunkLength];
        System.arraycopy(pngData, iPos, byWhatToV, 0, 4 + chunkLength);
        // Rebuilds the reflected CRC-32 table on every call; longs keep the 32-bit values
        // unsigned.
        long lPolyInit = 0xEDB88320L;
        long[] lCrcTable = new long[256];
        long lTempValue;
        for (int i = 0; i < 256; i++) {
            lTempValue = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((lTempValue & 0x01) == 0x01) {
                    lTempValue = lPolyInit ^ (lTempValue >> 1);
                }
                else {
                    lTempValue = (lTempValue >> 1);
                }
            }
            lCrcTable[i] = lTempValue;
        }
        long lCrc = 0xffffffffL;

        for (int i = 0; i < byWhatToV.length; i++) {
            // A sign-extended negative byte only changes bits above the low eight, which the &
            // 0xff removes before the table lookup.
            lCrc = lCrcTable[(int)(lCrc ^ byWhatToV[i]) & 0xff] ^ (lCrc >> 8);
        }

        // The final XOR completes CRC-32; the value goes big-endian right after the chunk data,
        // where PNG stores the CRC.
        lCrc = lCrc ^ 0xffffffffL;
        pngData[iPos + 4 + chunkLength] = (byte) ((lCrc & 0xff000000) >> 24);

        pngData[iPos + 4 + chunkLength + 1] = (byte) ((lCrc & 0x00ff0000) >> 16);

        pngData[iPos + 4 + chunkLength + 2] = (byte) ((lCrc & 0x0000ff00) >> 8);
        pngData[iPos + 4 + chunkLength + 3] = (byte) ((lCrc & 0x000000ff) >> 0);
        System.gc();

        // pngData was changed in place, so the caller's array keeps the new color and CRC.
        return Image.createImage(pngData, offset, dataLength);
    }

    // -------------------------------------------------------------------------
    // Text drawing / layout
    // -------------------------------------------------------------------------

    /**
     * Draws word[i] text with the given anchor/alignment.
     */
    public static void drawText(int wordIndex, Graphics g, int x, int y, int anchor) {
        // String k runs from the previous entry (0 for k = 0) to its own entry minus one; & 0xFFFF
        // reads shorts unsigned. With offsets {5, 12}, string 1 starts at 5 with length 6.
        int start = (wordIndex == 0) ? 0 : (textOffsets[wordIndex - 1] & 0xFFFF);
        int length = (textOffsets[wordIndex] & 0xFFFF) - start - 1;
        // Returns early without touching maxLineWidth, textHeight or layoutPending.
        if (length == 0) {
            return;
        }
        layoutAndDrawText(textBytes, start, length, g, x, y, anchor);
    }

    /**
     * Draws an arbitrary string using the bitmap font.
     */
    public static void drawString(String str, Graphics g, int x, int y, int anchor) {
        // Encodes with the platform default encoding; each byte is then used as a glyph index.
        byte[] buf = str.getBytes();
        layoutAndDrawText(buf, 0, str.length(), g, x, y, anchor);
    }

    /**
     * First pass sums glyph widths per line into lineWidths and sets maxLineWidth and textHeight.
     * Second pass aligns each line by the anchor and copies glyphs from fontImages. Byte 0 is a
     * font switch followed by the font index.
     */
    private static void layoutAndDrawText(byte[] buf, int oofset, int content_length, Graphics g, int content_left, int content_top, int aln) {
        //first pass, store lineWidths of each line of text
        int lineNum = 0;
        // lineWidths has ten entries. The lineNum < 9 guard keeps the index inside them, so
        // newlines after the ninth are measured as ordinary glyph bytes.
        lineWidths[lineNum] = 0;
        maxLineWidth = 0;
        for (int offset = oofset; offset < oofset  + content_length; offset++) {
            int byt;
            byt = buf[offset] & 0xFF;
            if (byt == '\n' && lineNum < 9) {
                lineWidths[lineNum] -= charSpacing;
                if (lineWidths[lineNum] > maxLineWidth) {
                    maxLineWidth = lineWidths[lineNum];
                }
                lineNum++;
                lineWidths[lineNum] = 0;
            } else {
                // Bytes 0 and 1 add no width.
                if (byt != 0 && byt != 1) {
                    lineWidths[lineNum] += glyphData[byt][2] + charSpacing;
                }
            }
        }
        //處理最後一行
        lineWidths[lineNum] -= charSpacing;
        if (lineWidths[lineNum] > maxLineWidth) {
            maxLineWidth = lineWidths[lineNum];
        }

        // Three lines with lineSpacing 12 and lineGap 2 give textHeight 3*12 + 2*2 = 40.
        textHeight = (lineNum + 1) * lineSpacing + lineNum * lineGap;
        // layout-only pass: measure without drawing
        if (layoutPending) {
            layoutPending = false;
            return;
        }
        //垂直置中
        int jt = content_top + lineGap * lineNum / 2;
        lineNum = 0;
        // BOTTOM lifts the block by its full height and VCENTER by half; otherwise content_top is
        // the top edge.
        if ((aln & Graphics.BOTTOM) != 0) {
            jt -= textHeight;
        } else if ((aln & Graphics.VCENTER) != 0) {
            jt -= textHeight >> 1;
        }
        int tx = content_left;
        boolean write = true;
        //second loop for writting to Graphics
        for (int offset = oofset ; offset < oofset  + content_length; offset++) {
            int byt;
            byt = buf[offset] & 0xFF;
            // write marks a line start, so x is realigned once per line from that line's measured
            // width: a 50-pixel line with HCENTER at 120 starts at 95.
            if (write) {
                tx = content_left;
                if ((aln & Graphics.RIGHT) != 0) {
                    tx -= lineWidths[lineNum];
                } else if ((aln & Graphics.HCENTER) != 0) {
                    tx -= lineWidths[lineNum] >> 1;
                }
                write = false;
            }
            if (byt == '\n' && lineNum < 9) {
                jt += lineSpacing + lineGap;
                lineNum++;
                write = true;
            } else if (byt == 0) { //字型切換
                offset++;
                currentFontIndex = buf[offset] & 0xFF;
            } else {
                // Clipping to the glyph cell makes drawRegion copy only that cell from the font
                // sheet.
                g.setClip(tx,jt,glyphData[byt][2],glyphData[byt][3]);
                g.drawRegion(fontImages[currentFontIndex],glyphData[byt][0],glyphData[byt][1],
                        glyphData[byt][2],glyphData[byt][3],
                        0,tx,jt,Graphics.LEFT | Graphics.TOP);
                tx += glyphData[byt][2] + charSpacing;
            }
        }
        //清除clip
        g.setClip(0, 0, 240, 320);
        // Resetting to font 0 keeps a font switch from carrying into the next string; the clip
        // above is restored to the full 240x320 screen.
        currentFontIndex = 0;
    }

    // -------------------------------------------------------------------------
    // Promotion configuration loading
    // -------------------------------------------------------------------------

    /**
     * Initialises the promo system: loads the promo configuration
     * and sets the display delay.
     */
    public static void init() {
        int i;
        loadPromoConfig();
        i = 12;
        displayDelay = i;
    }

    /**
     * Fills slotUrls[slot] either from a key inside propName with a fallback, or from
     * URL-shortName. The slot is appended to activeSlots when PropertyUtil.isValidProperty accepts
     * it with minLen. NO or 0 keeps the slot active but blanks its URL, which selectSlot treats as
     * no content. Exceptions are swallowed and loading goes on.
     */
    private static void loadUrlProperty(int slot, String shortName, int minLen, String propName, String fallback) {
        try {
            if (useTemplate) {
                slotUrls[slot] = PropertyUtil.getPropertyOrDefault(
                        GloftRF08.instance.getAppProperty(propName), shortName, fallback);
            } else {
                slotUrls[slot] = GloftRF08.instance.getAppProperty("URL-" + shortName);
            }
            if (PropertyUtil.isValidProperty(slotUrls[slot], minLen)) {
                activeSlots[promoCount++] = slot;
                if (slotUrls[slot].toUpperCase().compareTo("NO") == 0
                        || slotUrls[slot].toUpperCase().compareTo("0") == 0) {
                    slotUrls[slot] = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Packs up to maxCount accepted URLs at the front of promoUrls[category], with their code
     * positions in promoIndices. promoIds is indexed by code position and gets idStart + i. If any
     * URL passes, the slot becomes active and promoRows records the count.
     */
    private static void loadPromoCategory(int category, String[] codes, int slot, int maxCount, int idStart, String propName) {
        promoUrls[category] = new String[maxCount];
        promoIndices[category] = new int[maxCount];
        promoIds[category] = new int[maxCount];
        int validCount = 0;
        String template = "";
        if (useTemplate) {
            try {
                // propName now holds the property's value, which the per-code lookups below read
                // keys from.
                propName = GloftRF08.instance.getAppProperty(propName);
                if (category != 2) {
                    template = templateUrl;
                } else if (operatorUrl.length() > 0) {
                    template = operatorUrl + "&ctg=XXXX";
                }
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < codes.length; i++) {
            try {
                String url = "";
                // For categories 0 and 1 the last code takes its URL from urlKeys or
                // IGP-CATEGORIES instead of the per-code lookup.
                if (category != 2 && i == maxCount - 1) {
                    if (!useTemplate) {
                        url = GloftRF08.instance.getAppProperty(urlKeys[category]);
                    } else if (operatorUrl.length() > 0) {
                        url = PropertyUtil.getPropertyOrDefault(
                                GloftRF08.instance.getAppProperty("IGP-CATEGORIES"), codes[i], operatorUrl + "&ctg=XXXX");
                    }
                } else if (useTemplate) {
                    if (codes[i].compareTo("OPERATOR") == 0) {
                        url = operatorUrl;
                    } else {
                        url = PropertyUtil.getPropertyOrDefault(propName, codes[i], template);
                    }
                } else {
                    url = GloftRF08.instance.getAppProperty(urlKeys[category] + "-" + codes[i]);
                }
                // Any exception in this lookup skips only this code.
                if (PropertyUtil.isValidProperty(url, 7)) {
                    promoUrls[category][validCount] = url;
                    promoIndices[category][validCount++] = i;
                    promoIds[category][i] = idStart + i;
                }
            } catch (Exception e) {
            }
        }
        if (validCount > 0) {
            activeSlots[promoCount++] = slot;
            promoRows[category] = validCount;
        }
    }

    /**
     * Reads the JAD manifest to discover which promo URLs are available.
     * Stores active slot indices in activeSlots[] and their URLs in slotUrls[].
     * Also parses the optional PT (promo text) property into promoText.
     */
    private static void loadPromoConfig() {
        String slotCodes[] = { "ASP3", "GANG", "TO07" };
        promoCount = 0;
        activeSlots = new int[MAX_PROMOS];
        slotUrls = new String[MAX_PROMOS];

        // Row lengths 5, 6 and 3 match the maxCount values passed to loadPromoCategory below.
        String categoryNames[][] = {
                { "DRIV", "DIEH", "STFO", "STTH", "WN" },
                { "MMN", "BRBO", "SPTM", "RKRT", "BUBA", "BS" },
                { "GOTW", "SPORTS", "OPERATOR" }
        };

        promoUrls = new String[3][];
        promoIndices = new int[3][];
        promoIds = new int[3][];
        promoRows = new int[3];
        try {
            // If the property is absent, getAppProperty returns null and trim throws, so
            // useTemplate stays false.
            templateUrl = GloftRF08.instance.getAppProperty("URL-TEMPLATE-GAME").trim();
            useTemplate = true;
        } catch (Exception e) {
        }
        for (int i = 0; i < 3; i++) {
            loadUrlProperty(i, slotCodes[i], 2, "IGP-PROMOS", templateUrl);
        }

        String singlePromoProperty = null;
        try {
            singlePromoProperty = GloftRF08.instance.getAppProperty("URL-OPERATOR");
            if (PropertyUtil.isValidProperty(singlePromoProperty, 7)) {
                operatorUrl = singlePromoProperty;
            }
            singlePromoProperty = GloftRF08.instance.getAppProperty("URL-PT");
            // If URL-PT is absent, length() below throws and promoText stays empty.
            promoText = "";

            // ============ 額外處理：將字面的 \n 轉換成真正的換行符 ============
            String newPromoText = "";
            int oldtextLen = singlePromoProperty.length();
            for (int i = 0; i < oldtextLen; i++) {
                char c = singlePromoProperty.charAt(i);
                // Turns a literal backslash followed by n or N into a real newline, which the
                // layout treats as a line break; a trailing lone backslash is kept.
                if (i < oldtextLen - 1 && c == '\\' &&
                        (singlePromoProperty.charAt(i + 1) == 'n' ||
                                singlePromoProperty.charAt(i + 1) == 'N')) {
                    newPromoText += '\n';
                    i++;
                } else {
                    newPromoText += c;
                }
            }
            promoText = newPromoText.toUpperCase();
            // ============ 處理完成 ============

            if (!PropertyUtil.isValidProperty(promoText, 7)) {
                promoText = null;
            }
        } catch (Exception e) {
        }

        // Slot 3 is tried only when URL-OPERATOR was accepted; its fallback appends the ctg
        // placeholder to operatorUrl.
        if (PropertyUtil.isValidProperty(operatorUrl, 7)) {
            loadUrlProperty(3, "PROMO", 7, "IGP-CATEGORIES",
                    operatorUrl + "&ctg=XXXX");
        }

        // Categories 0-2 take slots 4-6 and ids 9-13, 14-19 and 20-22.
        loadPromoCategory(0, categoryNames[0], 4, 5, 9, "IGP-WN");
        loadPromoCategory(1, categoryNames[1], 5, 6, 14, "IGP-BS");
        loadPromoCategory(2, categoryNames[2], 6, 3, 20, "IGP-CATEGORIES");

        hasPromos = promoCount > 0;
    }

    // -------------------------------------------------------------------------
    // Resource management
    // -------------------------------------------------------------------------

    /** Resets the selection and animation state and allocates the line width table. */
    public static void resetTextState(String p1, int p2) {
        lastSlot = -1;
        selectionIndex = 0;
        slotIndex = 0;
        // Reads activeSlots[0], so loadPromoConfig must run first; with no active slots the
        // zero-filled array yields slot 0.
        currentSlot = activeSlots[0];
        frameTick = 0;
        animFrame = 0;
        currentFontIndex = 0;

        // Ten entries match the lineNum < 9 cap in layoutAndDrawText.
        lineWidths = new int[10];
    }

    /**
     * Frees resources held by this screen.
     * When full=true, everything is nulled out.
     * When full=false, only image slots are freed.
     */
    public static void unloadResources(boolean full) {
        int i;
        if (full) {
            releaseBuffers();

            glyphData = null;
            fontImages = null;

            i = 0;
            // A full unload requires buttonImages to hold at least 8 entries.
            while (i < 8) {
                buttonImages[i] = null;
                i++;
            }
            buttonImages = null;
        }

        i = 0;
        // iconImages and imageSets must be non-null even for a partial unload, since both are
        // cleared in either mode.
        while (i < MAX_PROMOS) {
            iconImages[i] = null;
            i++;
        }
        if (full) {
            iconImages = null;
            backgroundImage = null;
        }

        i = 0;
        while (i < imageSets.length) {
            if (imageSets[i] != null) {
                for (int j = 0; j < imageSets[i].length; j++) {
                    imageSets[i][j] = null;
                }
            }
            i++;
        }
        if (full) {
            imageSets = null;
        }

        if (full) {
            textOffsets = null;
            textBytes = null;
            lineWidths = null;
        }
        System.gc();
    }

    /** Selects the promo slot at slotIndex and lays out its panel. */
    public static void selectSlot() {
        // slotIndex indexes the packed activeSlots list, while currentSlot is the slot number 0-6
        // used with slotUrls.
        currentSlot = activeSlots[slotIndex];
        buttonFlags = 0;
        activeSlot = currentSlot;
        animFrame = 0;
        categoryCount = 0;
        frameTick = 0;
        isSpecial = false;
        hasContent = slotUrls[currentSlot] != null && slotUrls[currentSlot].length() > 0
                && slotUrls[currentSlot].compareTo("DEL") != 0;

        highlightColor = 0Xff0000;
        // Slots 4-6 map to promoUrls rows 0-2; slot 6 always counts as having content.
        if (currentSlot == 4) {
            categoryIndex = 0;
            isSpecial = true;
        }
        if (currentSlot == 5) {
            categoryIndex = 1;
            isSpecial = true;
        }
        if (currentSlot == 6) {
            categoryIndex = 2;
            isSpecial = true;
            hasContent = true;
        }
        if (isSpecial) {
            categoryCount = promoRows[categoryIndex];
        }
        // Bit 0 is set only when there is something to open; bit 1 is always set.
        if (hasContent || isSpecial) {
            buttonFlags |= 0x01;
        }
        buttonFlags |= 0x02;
        layoutType = 7;
        // Game slots 0-2 use text string 8 and the rest use 7.
        isTopRow = currentSlot < 3;
        if (isTopRow) {
            layoutType = 8;
        }
        layoutPanel();
    }

    /**
     * Measures with layoutPending set. The panel is 4 pixels wider than the longest line and
     * centered, except non-top-row slots, which sit 10 pixels above the bottom. maxLineWidth 100
     * and textHeight 40 give a 104x40 panel at x 68, y 140 or 270.
     */
    private static void layoutPanel() {
        layoutPending = true;
        drawText(layoutType, null, 0, 0, 3);
        panelWidth = maxLineWidth + 4;
        panelHeight = textHeight;
        panelX = 120 - panelWidth / 2;
        panelY = 160 - panelHeight / 2;
        if (!isTopRow) {
            panelY = 320 - panelHeight - 10;
        }
    }

    public static void drawButtons(Graphics g) {
        if ((buttonFlags & 1) != 0) {
            // Anchor 36 is LEFT|BOTTOM; the 40 below is RIGHT|BOTTOM at x 238, placing the buttons
            // in the lower corners.
            g.drawImage(buttonImages[5], 2, 318, 36);
        }
        if ((buttonFlags & 2) != 0) {
            g.drawImage(buttonImages[4], 238, 318, 40);
        }
    }
}
