import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0;
    
    // ====================== Управление игрой ======================
    public static int state2 = 1;
    public static int frame = 0;
    
    // ====================== Графика и ресурсы ======================
    private static Painter painter = new Painter();
    
    public static boolean fullScreen;

    private static Image titleImage;

    public static int[] colorTable;
    
    public static short[] copyBuffer;

    public static int bufferHeight;

    public static byte[][] boardLayout;

    public static int stage;
    
    public static int cameraX3;
    private static short[][] backgroundTiles;
    
    private static Image background;
    private static Assets fontB;
    
    private static Image iconImage;

    private static Assets cursorFrame;
    private static Assets focusFrame;

    public static Painter hudBuffer;

    public static boolean finished;

    public static boolean soundEnabled;

    private static StringBuffer textBuffer;
    public static String statusText;
    private static boolean centered;

    public static int clipLeft; // границы видимой полосы текста
    public static int clipRight;

    public static byte[][][] mapData;
    public static byte changedMask;
    public static int subState;
    
    private static int difficulty2;
    
    public static int anchorX;
    public static int anchorY;

    public static Image backgroundImage;

    private static DirectGraphics directGraphics;

    public static int currentFrame;
    public static int currentItem;
    public static int cursorOffset2;
    public static int itemX;
    public static int cameraX2;
    public static int cameraY;

    public static final byte[] charWidthTable;

    public static byte[] fontMetrics;

    public static byte[] levelOffsets;
    
    public static final int digitBase;

    public static final int bufferSize;
    
    public static int actorId;

    // кольцевой буфер записанных кадров (1290 элементов)
    private static short[] extraShorts;
    /**
     * animStep is the start of the oldest packet, animIndex the next write position and
     * currentTick the replay cursor. All stay below 1290.
     */
    public static int animStep;
    public static int animIndex;
    public static int currentTick;
    public static boolean ringFull;
    private static short[] packetBuffer;
    private static int packetLength;
    public static boolean replaying; // воспроизведение записанных данных
    private static int packetCount;
    private static long[] keyPressTimes; //время нажатия клавиш

    /**
     * idleTicks is the mask at the last update, bankOffset a first press awaiting a repeat,
     * iconScale a detected double press, and colorOffset the live mask from key events.
     */
    public static int idleTicks;
    public static int keysPressed;
    private static int keysReleased;
    public static int pressFrames; // кадры с последнего нажатия
    public static int bankOffset;
    public static int iconScale;
    public static int colorOffset;
    
    private static int[] keyQueue;
    private static long[] keyQueueTimes;
    private static byte keyQueueHead;
    private static byte keyQueueTail;
    
    public static int colorA;
    public static int colorB;
    public static int colorAIndex;
    public static int colorBIndex;
    private static boolean blinkOn;
    private static Random random;

    private static int drawText(Painter graphics, String text, int startIndex, int endIndex, int x, int y, int anchorFlags, int style, int colorIndex) {
	if (text == null) {
	    return 0;
	}
	graphics.setClip(0, 0, 176, 208);
	int i = 0;
	int height;
	Assets font = Assets.factions[7 + style];
	font.color = colorIndex;
	height = fontMetrics[style] - levelOffsets[style];
	// Высчитываем пиксельную длину текста
	int width = measureText(text, style);
	actorId = width;
	// Bit 2 right-aligns, bit 1 centres on x, and bit 4 centres vertically on y. The measured
	// width is returned.
	if ((anchorFlags & 2) != 0) {
	    x -= width;
	} else if ((anchorFlags & 1) != 0) {
	    x -= width >> 1;
	}
	if ((anchorFlags & 4) != 0) {
	    y -= height >> 1;
	}
	// у шрифта 1 интервал между символами на пиксель меньше
	int spacing = style == 1 ? -1 : 0;
	for (int pos = startIndex; pos < endIndex; pos++) {
	    char c;
	    // These characters draw icons instead of glyphs and do not move x. The clip is saved and
	    // restored around them.
	    if ((c = text.charAt(pos)) == '~' || c == '$' || c == '|') {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (c == '|') {
		    if (!centered || x - 3 > clipLeft && x - 3 + 6 < clipRight) {
			drawDot(x, y + 2, 16753664, 16740608);
		    }
		} else {
		    // The full-screen clip keeps the strip limits from cutting icons. '~' is drawn 7 px
		    // lower, and the shift is undone.
		    graphics.setClip(0, 0, 176, 208);
		    if (c == '~') {
			graphics.translate(0, 7);
		    }
		    Menu.hud.symbols.drawFrame(graphics, c == '~' ? 13 : 33, 0, x + (c == '~' ? 3 : 9), y + 3, 0, 0, 0);
		    if (c == '~') {
			graphics.translate(0, -7);
		    }
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		continue;
	    }
	    int index = charIndex(c);
	    if (index == -1) {
		x += 4;
		continue;
	    }
	    int w = glyphWidth(font, index);
	    // When centered, a glyph is drawn only if it lies wholly inside clipLeft..clipRight, but x
	    // advances either way.
	    if (!centered || x > clipLeft && x + w < clipRight) {
		font.drawGlyph(graphics, index, x, y, 0, 0, 0);
	    }
	    x += w + spacing;
	}

	return actorId;
    }

    private static int charIndex(char c) {
	// Возвращаем номер глифа для символа
	int idx;
	if (c >= 'A' && c <= 'Z') {
	    // Letters of either case share glyphs counted from bufferSize, and digits count from
	    // digitBase.
	    idx = c - 65 + bufferSize;
	} else if (c >= 'a' && c <= 'z') {
	    idx = c - 97 + bufferSize;
	} else if (c >= '0' && c <= '9') {
	    idx = c - 48 + digitBase;
	} else {
	    idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
		    .indexOf(c);
	}
	// Unlisted characters are retried 32 code points lower, which maps Latin-1 lowercase such as å
	// onto a listed uppercase form. The result is -1 if that fails too.
	if (idx == -1) {
	    idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
		    .indexOf(c - 32);
	}
	return idx;
    }

    private static int measureText(String text, int style) {
	int width = 0;
	int len = text.length();
	Assets font = Assets.factions[7 + style];
	// Меняем спейсинг для шрифта 1
	int spacing = style == 1 ? -1 : 0;
	for (int i = 0; i < len; i++) {
	    char c;
	    int idx = charIndex(c = text.charAt(i));
	    if (idx == -1) {
		width += 4 + charWidthTable[style];
	    } else {
		width += glyphWidth(font, idx) + spacing;
	    }
	}
	return width;
    }

    private static int glyphWidth(Assets font, int index) {
	// Each glyph record is four bytes, and its first byte selects the advance width.
	int entry = font.data[font.glyphIndex[index] << 2] & 0xFF;
	return font.advance[entry];
    }

    /**
     * Returns false only when state2 is 4 and one of the GameState conditions holds. The packet
     * writers return at once on true, so packets are recorded only in that case.
     */
    private static boolean canRecord() {
	if (state2 == 4 && (GameState.phase == 0 || GameState.stage == 11 || GameState.phase == 1 && GameState.stage == 0 && GameState.turn <= 14)) {
	    return false;
	}
	return true;
    }

    private static void beginPacket() {
	if (canRecord()) {
	    return;
	}
	// Slot 0 gets the length in endPacket. Slots 1 and 2 hold the anchor that replay passes to
	// updateViewport.
	packetLength = 3;
	packetBuffer[1] = (short) anchorX;
	packetBuffer[2] = (short) anchorY;
    }

    public static void addPacketEntry(int assetIndex, int x, int y, boolean flipX, boolean flipY, int frameId, int mode) {
	if (canRecord()) {
	    return;
	}
	// The asset goes in the high byte and the mode in the low byte. Mode must be 0..255 and the
	// asset below 128 to decode with >> 8 and & 0xFF.
	packetBuffer[packetLength++] = (short) ((assetIndex << 8) + mode);
	// Coordinates are shifted left one bit so bit 0 can carry the flip flag. x and y must lie in
	// -16384..16383 to survive the short cast, and reading with >> 1 keeps the sign.
	packetBuffer[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
	packetBuffer[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
	packetBuffer[packetLength++] = (short) frameId;
    }

    private static void endPacket() {
	if (canRecord()) {
	    return;
	}
	// Free space in the ring between the write head animIndex and the oldest packet at animStep.
	// Before the first write, with ringFull false and both at 0, this gives the full 1290.
	int v = animStep >= animIndex && ringFull ? animStep - animIndex : 1290 - animIndex + animStep;
	// Reserves the trailing copy of the length, so a packet with n sprite entries takes 3 + 4n + 1
	// shorts. Two entries take 12.
	packetLength++;
	// Drops whole oldest packets, stepping by the length stored at their start, until the new
	// packet fits. This keeps animStep on a packet boundary.
	while (v <= packetLength) {
	    v += (int) extraShorts[animStep];
	    animStep += extraShorts[animStep];
	    if (animStep >= 1290) {
		animStep -= 1290;
	    }
	}
	packetBuffer[0] = (short) packetLength;
	// The length is stored at both ends so the ring can be walked forward from a packet start and
	// backward from the slot just before a packet.
	packetBuffer[packetLength - 1] = (short) packetLength;
	// A packet that would reach index 1290 is split across the end. With animIndex 1285 and length
	// 12, five shorts go to the tail, seven go to index 0, and animIndex becomes 7. Reaching
	// exactly 1290 also splits, so animIndex wraps to 0.
	if (animIndex + packetLength < 1290) {
	    System.arraycopy(packetBuffer, 0, extraShorts, animIndex, packetLength);
	    animIndex += packetLength;
	} else {
	    int s = 1290 - animIndex;
	    System.arraycopy(packetBuffer, 0, extraShorts, animIndex, s);
	    System.arraycopy(packetBuffer, s, extraShorts, 0, packetLength - s);
	    animIndex = packetLength - s;
	}
	ringFull = true;
    }

    private static boolean replayPacket() {
	// Пошаговое воспроизведение записанных кадров
	try {
	    // Mask 68 combines the forward mask 4 and the backward mask 64. Stepping happens only
	    // while one of them is pressed or held, or during automatic replay.
	    if (!replaying && !isKeyPressed(68) && !isKeyHeld(68)) {
		return false;
	    }
	    if (replaying) {
		// Пауза до следующего шага воспроизведения
		for (long t = System.currentTimeMillis() + 80; System
			.currentTimeMillis() < t;)
		    ;
	    }
	    if (!replaying && (isKeyPressed(4) || isKeyHeld(4)) || replaying) {
		// Forward replay ends at the write head, and this is the only place that returns true. Any
		// exception ends the step and returns false.
		if (currentTick == animIndex) {
		    replaying = false;
		    return true;
		}
		packetLength = extraShorts[currentTick];
		packetCount++;
		if (currentTick + packetLength < 1290) {
		    System.arraycopy(extraShorts, currentTick, packetBuffer, 0, packetLength);
		} else {
		    int part = 1290 - currentTick;
		    System.arraycopy(extraShorts, currentTick, packetBuffer, 0, part);
		    System.arraycopy(extraShorts, 0, packetBuffer, part, packetLength - part);
		}
		currentTick += packetLength;
		if (currentTick >= 1290) {
		    currentTick -= 1290;
		}
	    } else if (!replaying && (isKeyPressed(64) || isKeyHeld(64))) {
		// Backward stepping stops at the oldest packet, and packetCount keeps it from going back
		// further than it went forward.
		if (currentTick == animStep) {
		    return false;
		}
		if (packetCount <= 0) {
		    return false;
		}
		packetCount--;
		// The slot before currentTick holds the trailing length of the previous packet.
		int prev = currentTick - 1;
		if (prev < 0) {
		    prev += 1290;
		}
		packetLength = extraShorts[prev];
		if (currentTick - packetLength >= 0) {
		    System.arraycopy(extraShorts, currentTick - packetLength, packetBuffer, 0, packetLength);
		} else {
		    // The previous packet straddles index 0. Its last currentTick shorts come from the
		    // start of the ring, and the rest come from the end.
		    System.arraycopy(extraShorts, 0, packetBuffer, packetLength - currentTick, currentTick);
		    System.arraycopy(extraShorts, 1290 - (packetLength - currentTick), packetBuffer, 0, packetLength - currentTick);
		}
		currentTick -= packetLength;
		if (currentTick < 0) {
		    currentTick += 1290;
		}
	    }
	    updateViewport((int) packetBuffer[1], (int) packetBuffer[2]);
	    for (int i = 3; i < packetLength - 1; i += 4) {
		int asset = packetBuffer[i] >> 8;
		int mode = packetBuffer[i] & 0xFF;
		int x = packetBuffer[i + 1] >> 1;
		int y = packetBuffer[i + 2] >> 1;
		boolean flipX = (packetBuffer[i + 1] & 1) == 1;
		boolean flipY = (packetBuffer[i + 2] & 1) == 1;
		short frameId = packetBuffer[i + 3];
		Assets.factions[asset].drawSprite(painter, x, y, flipX, flipY, frameId, mode);
	    }
	} catch (Exception exception) {
	}

	return false;
    }

    private static void applyPacket() {
	updateViewport((int) packetBuffer[1], (int) packetBuffer[2]);
	for (int i = 3; i < packetLength - 1; i += 4) {
	    int asset = packetBuffer[i] >> 8;
	    int mode = packetBuffer[i] & 0xFF;
	    int x = packetBuffer[i + 1] >> 1;
	    int y = packetBuffer[i + 2] >> 1;
	    boolean flipX = (packetBuffer[i + 1] & 1) == 1;
	    boolean flipY = (packetBuffer[i + 2] & 1) == 1;
	    short frameId = packetBuffer[i + 3];
	    Assets.factions[asset].drawSprite(painter, x, y, flipX, flipY, frameId, mode);
	}
    }

    public static void resetKeyState() {
	idleTicks = 0;
	keysPressed = 0;
	keysReleased = 0;
	iconScale = 0;
	bankOffset = 0;
	pressFrames = 0;
	colorOffset = 0;
	for (int i = 0; i < 6; i++) {
	    keyQueue[i] = 0;
	    keyQueueTimes[i] = 0;
	}
	keyQueueTail = 0;
	keyQueueHead = 0;
    }

    private static boolean queueKey(int keyCode) {
	// One slot always stays empty to tell a full queue from an empty one, so at most five states
	// wait. A state arriving at a full queue is dropped.
	if ((keyQueueHead + 1) % 6 == keyQueueTail) {
	    return false;
	}
	keyQueue[keyQueueHead] = keyCode;
	keyQueueHead = (byte) ((keyQueueHead + 1) % 6);
	return true;
    }

    private static int dequeueKey() {
	// With nothing queued, the live mask is returned, so a held key keeps reporting on every
	// update.
	if (keyQueueHead == keyQueueTail) {
	    return colorOffset;
	}
	int keyCode = keyQueue[keyQueueTail];
	keyQueueTail = (byte) ((keyQueueTail + 1) % 6);
	return keyCode;
    }

    private static void updateKeyState() {
	int current = dequeueKey();
	// idleTicks holds the mask from the previous update. keysPressed gets the bits that went down
	// since then, and keysReleased the bits that went up.
	keysPressed = current & ~idleTicks;
	keysReleased = ~current & idleTicks;
	idleTicks = current;
	pressFrames++;
	if (keysPressed != 0) {
	    // A repeat of the same mask within 5 updates, or within 10 for mask 256, counts as a
	    // double press. iconScale gets the mask, and bankOffset is cleared so a third press starts
	    // over.
	    if (bankOffset == 0 || ((keysPressed != 256 || pressFrames >= 10) && pressFrames >= 5) || bankOffset != keysPressed) {
		pressFrames = 0;
		iconScale = 0;
		bankOffset = keysPressed;
	    } else {
		iconScale = keysPressed;
		bankOffset = 0;
	    }
	} else if (iconScale != 0) {
	    iconScale = 0;
	}
    }

    public static boolean isKeyHeld(int keyCode) {
	// Here the widening happens only in state2 2, stage 50.
	if (state2 == 2 && stage == 50) {
	    // Получем код нажатой кнопки, переводим в формат игры
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	if ((idleTicks & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public static boolean isAnyKeyPressed() {
	if (keysPressed != 0) {
	    return true;
	}
	return false;
    }
    
    public static boolean isKeyTapped(int keyCode) {
        if ((iconScale & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyCode) {
	// Получем код нажатой кнопки, переводим в формат игры
	if (state2 != 4 || GameState.phase != 0) {
	    // Masks 1, 4, 16 and 64 also match 0x4000, 0x8000, 0x10000 and 0x20000, which
	    // keyCodeToMask gives to codes -1, -4, -2 and -3. This widening is skipped in state2 4
	    // with GameState.phase 0.
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	// In state2 2, a matching press that includes 0x100, 0x1000 or 0x2000 plays sound 3. In stage
	// 120 with difficulty2 at most 2, only 0x1000 does.
	if (state2 == 2 && (keysPressed & keyCode) != 0) {
	    if (stage == 120 && difficulty2 <= 2) {
		if ((keysPressed & 4096) != 0 && stage != 50) {
		    playSound(3);
		}
	    } else if ((keysPressed & 12544) != 0 && stage != 50) {
		playSound(3);
	    }
	}
	if ((keysPressed & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public static boolean isKeyReleased(int keyCode) {
	if (state2 != 4 || GameState.phase != 0) {
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	if ((keysReleased & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public final void keyPressed(int keycode) {
	// Presses during the first frames, frame 3 or less, are ignored.
	if (frame <= 3) {
	    return;
	} else {
	    colorOffset |= keyCodeToMask(keycode);
	    if (idleTicks == 0) {
		// 245760 is the four bits 0x4000 to 0x20000. Any other key clears Unit.selectedIndex.
		if (Unit.selectedIndex != -1 && (colorOffset & 245760) == 0) {
		    Unit.selectedIndex = -1;
		}
		queueKey(colorOffset);
		// награждаем нашу нажатую клавишу временной меткой нажатия
		keyPressTimes[highestBit(colorOffset)] = elapsedTicks;
	    }
	    return;
	}
    }

    public final void keyReleased(int keycode) {
	colorOffset &= ~keyCodeToMask(keycode);
	queueKey(colorOffset);
    }

    public static long keyHeldTime(int code) {
	return elapsedTicks - keyPressTimes[highestBit(code)];
    }
    
    private static int keyCodeToMask(int keyCode) {
        // Codes -5 and 53 both give 0x100. The highest bit here is 17, which highestBit turns into
        // a keyPressTimes index.
        switch (keyCode) {
            case -1: return 0x4000;
            case -2: return 0x10000;
            case -3: return 0x20000;
            case -4: return 0x8000;
            case -5: return 0x100;
            case -6: return 0x2000;
            case -7: return 0x1000;
            case 49: return 0x80;
            case 50: return 0x1;
            case 51: return 0x2;
            case 52: return 0x40;
            case 53: return 0x100;
            case 54: return 0x4;
            case 55: return 0x20;
            case 56: return 0x10;
            case 57: return 0x8;
            case 48: return 0x0400;
            case 35: return 0x0200;
            case 42: return 0x0800;
            default: return 0x0;
        }
    }
    
    /**
     * Each channel loses 128 and stops at 0, so 0xFF8040 becomes 0x7F0000.
     */
    private static int reduceColorHalf(int rgb) {
        int r = (rgb >> 16) & 255;
        if (r > 128) {
            r -= 128;
        } else {
            r = 0;
        }
        int gr = (rgb >> 8) & 255;
        if (gr > 128) {
            gr -= 128;
        } else {
            gr = 0;
        }
        int b = (rgb) & 255;
        if (b > 128) {
            b -= 128;
        } else {
            b = 0;
        }
        return (r << 16) | (gr << 8) | (b);
    }
    
    private static void drawMinimap() {
        painter.setColor(0xffffff);
        painter.setClip(0, 0, 176, 208);
        painter.fillRect(0, 0, 176, 208);
        painter.drawRect(95, 161, 66, 42);
        painter.drawLine(128, 161, 128, 203);
        painter.drawRect(95, 171, 10, 22);
        painter.drawRect(151, 171, 10, 22);
        painter.fillArc(122, 176, 12, 12, 0, 360);
        for (int i = 0; i < 11; i++) {
            Unit u = GameState.sideA.units[i];
            if (u.status != 0 || u == null) {
                continue;
            }
            // Positions carry 12 fraction bits, and (128, 182) is the centre of the circle drawn
            // above.
            int px = 128 + (u.posX >> 12) - 1;
            int py = 182 + (u.posY >> 12) - 1;
            painter.setColor(colorBIndex);
            painter.fillRect(px - 1, py - 1, 2, 2);
            painter.setColor(colorB);
            painter.drawLine(px, py, px, py);
        }
        for (int i = 0; i < 11; i++) {
            Unit u = GameState.sideB.units[i];
            if (u.status != 0 || u == null) {
                continue;
            }
            int px = 128 + (u.posX >> 12) - 1;
            int py = 182 + (u.posY >> 12) - 1;
            painter.setColor(colorAIndex);
            painter.fillRect(px - 1, py - 1, 2, 2);
            painter.setColor(colorA);
            painter.drawLine(px, py, px, py);
        }
        // blinkOn flips on every call, so the markers alternate colour each frame.
        if (blinkOn) {
            blinkOn = false;
            painter.setColor(16768134);
        } else {
            blinkOn = true;
            painter.setColor(15310398);
        }
        Menu u = Menu.selected;
        int px = 128 + (u.posX >> 12) - 1;
        int py = 182 + (u.posY >> 12) - 1;
        painter.fillArc(px, py, 4, 4, 0, 360);
        painter.setColor(13193474);
        painter.drawRect(px - 1, py - 1, 5, 5);
        if (GameState.cursorUnit != null) {
            if (blinkOn) {
                painter.setColor(4494062);
            } else {
                painter.setColor(4486894);
            }
            int x2 = 128 + (GameState.cursorUnit.posX >> 12) - 1;
            int y2 = 182 + (GameState.cursorUnit.posY >> 12) - 1;
            painter.fillArc(x2, y2, 4, 4, 0, 360);
            painter.setColor(20172);
            painter.drawRect(x2 - 1, y2 - 1, 5, 5);
        }
    }

    private static int readInt32(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24
                | (b[offset + 1] & 0xFF) << 16
                | (b[offset + 2] & 0xFF) << 8
                | b[offset + 3] & 0xFF);
    }

    private static short readInt16(byte[] b, int offset) {
        return (short) ((b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF);
    }

        private static short readShort(DataInputStream in)
                throws Exception {
            // This is little-endian: Java evaluates the left operand first, so the first byte read
            // is the low byte.
            return (short) ((in.readByte() & 0xFF) + ((in.readByte() & 0xFF) << 8));
        }

    private static int readInt32LE(byte[] b, int offset) {
        return ((b[offset + 3] & 0xFF) << 24
                | (b[offset + 2] & 0xFF) << 16
                | (b[offset + 1] & 0xFF) << 8
                | b[offset] & 0xFF);
    }

    /**
     * Finds the highest set bit by binary search. 256 gives 8, 0x20000 gives 17, and zero or a
     * negative input gives 0.
     */
    private static int highestBit(int v) {
	int bit;
	int threshold;
	if (v >= 65536) {
	    bit = 16;
	    threshold = 16777216;
	} else {
	    bit = 0;
	    threshold = 256;
	}
	if (v >= threshold) {
	    bit += 8;
	    threshold <<= 4;
	} else {
	    threshold >>= 4;
	}
	if (v >= threshold) {
	    bit += 4;
	    threshold <<= 2;
	} else {
	    threshold >>= 2;
	}
	if (v >= threshold) {
	    bit += 2;
	    threshold <<= 1;
	} else {
	    threshold >>= 1;
	}
	if (v >= threshold) {
	    bit++;
	}
	return bit;
    }

/**
 * The upper bound is checked first, so a minValue above maxValue yields maxValue.
 */
public static int clamp(int value, int minValue, int maxValue) {
    if (value > maxValue) {
	return maxValue;
    }
    if (value < minValue) {
	return minValue;
    }
    return value;
}

/**
 * Both ends are inclusive, and they are swapped if given in reverse.
 */
public static int randomRange(int start, int end) {
    if (end == start) {
	return start;
    }
    if (end < start) {
	int t = start;
	start = end;
	end = t;
    }
    return Math.abs(random.nextInt()) % (end - start + 1) + start;
}

    public static int approxDistance(int x, int y) {
	if (x < 0) {
	    x = -x;
	}
	if (y < 0) {
	    y = -y;
	}
	int min = x > y ? y : x;
	// Estimates max + 3/8 min. (100, 100) gives 137 against a true 141, and the result is exact on
	// the axes.
	return (x + y) - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxLength(int x, int y) {
	if (x < 0) {
	    x = -x;
	}
	if (y < 0) {
	    y = -y;
	}
	// x * (x >> 8) is about x²/256 and stays smaller than x*x. (4096, 0) passes 65536.
	return integerSqrt(x * (x >> 8) + y * (y >> 8));
    }

    public static int isometricDistance(int x, int y) {
	int isoX = x * 1345 / 1056 + y * 818 / 672;
	int isoY = x * -450 / 1056 + y * 274 / 672;
	// isoY is scaled by about 1.75 first, and each division truncates separately.
	return approxDistance(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

    /**
     * Both sums are dot products of (x1-x2, y1-y2) with an endpoint minus the point. The result is
     * true when their signs differ, meaning the point projects strictly between the endpoints; a
     * zero product counts as not positive.
     */
    public static boolean sameSide(int px, int py, int x1, int y1, int x2, int y2) {
	int dx = x1 - x2;
	int dy = y1 - y2;
	int offset = x2 * px - x1 * px + y2 * py - y1 * py;
	int side1 = dx * x1 + dy * y1 + offset;
	int side2 = dx * x2 + dy * y2 + offset;
	return side1 > 0 ^ side2 > 0;
    }

    public static boolean pointNearLine(int px, int py, int x1, int y1, int x2, int y2, int threshold) {
	// The projection test gives false when the point equals an endpoint, because that product is
	// 0, so both endpoints are accepted here first.
	if (px == x1 && py == y1 || px == x2 && py == y2) {
	    return true;
	}
	int dx = x1 - x2;
	int dy = y1 - y2;
	int fx1 = x2 * px - x1 * px + y2 * py - y1 * py;
	boolean sign1 = (dx * x1 + dy * y1 + fx1) > 0;
	boolean sign2 = (dx * x2 + dy * y2 + fx1) > 0;
	if (sign1 ^ sign2) {
	    // Tests the perpendicular distance as cross product over length against threshold, with
	    // the length taken from approxDistance.
	    return Math.abs(-dy * px + dx * py + x2 * y1 - x1 * y2) <= threshold * approxDistance(dx, dy);
	}
	return false;
    }
}
