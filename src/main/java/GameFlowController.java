/*
 * Runs a step-by-step loading and unloading sequence picked by GameCanvas.state, switches between
 * game modes while resetting shared UI fields, and unpacks fixed-size records from a byte table
 * into sprites, order values and slot keys. processState does one step per call. It allocates
 * buffers, loads images, data blocks and sound, or frees them through releaseResources. Its final
 * step either leaves the suspended splash or hands GameCanvas.nextMode to setGameMode.
 * loadStringTable must fill GameCanvas.stringData before loadRecord runs, because loadRecord reads
 * its records from that buffer. All state lives in static fields of GameCanvas, Game and
 * SpriteManager.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Has no fields of its own; every method works only on the static fields of the other classes, so
 * the order of calls decides which buffers exist.
 */
public final class GameFlowController {
    /**
     * Never changes GameCanvas.state itself. Any exception is printed and swallowed, so a failed
     * image load leaves that field as it was and the next step still runs.
     */
    public static void processState() {
        try{
        switch (GameCanvas.state) {
            case 1:
                // Along with everything releaseResources drops, the menu, board and game images
                // are freed here.
                releaseResources();
                GameCanvas.menuImage = null;
                GameCanvas.boardImage = null;
                GameCanvas.gameImage = null;
                break;
            case 3:
                // Palette and the seven chunk slots are allocated empty here; later steps and
                // other code fill them.
                GameCanvas.palette = new int[4][256];
                GameCanvas.chunkData = new byte[7][];
                GameCanvas.chunkOffsets = new int[7][];
                GameCanvas.chunkCounts = new int[7];
                GameCanvas.chunkSizes = new int[7];
                break;
            case 7:
                loadStringTable();
                break;
            case 11:
                GameCanvas.panelImageA = Image.createImage(GameCanvas.resourcePaths[424]);
                GameCanvas.panelImageB = Image.createImage(GameCanvas.resourcePaths[431]);
                break;
            case 21:
                GameCanvas.bannerImage = GameCanvas.loadImage(GameCanvas.resourcePaths[427], 0);
                break;
            case 23:
                GameCanvas.footerImage = GameCanvas.loadImage(GameCanvas.resourcePaths[430], 0);
                break;
            case 25:
                GameCanvas.titleImage = GameCanvas.loadImage(GameCanvas.resourcePaths[418], 0);
                // Palette from step 3 lives only until this point, after the last loadImage call
                // of the sequence.
                GameCanvas.palette = (int[][]) null;
                break;
            case 27: {
                // The buffer is new and therefore zeroed; the byte count returned by readResource
                // is ignored, so a shorter resource leaves its tail at zero and both applyBlock
                // calls still run on it.
                byte[] block = new byte[900];
                readResource("/a", block);
                GameCanvas.applyBlock(block, 0);
                GameCanvas.applyBlock(block, 1);
                break;
            }
            case 29:
                // Resets the flags of a fresh game before the sound clip is loaded; loadAudioClip
                // returns at once if the clip already exists.
                GameCanvas.resetCounter = 0;
                Game.pendingMode = 11;
                Game.soundOn = false;
                Game.hintsOn = false;
                Game.boardReady = true;
                Game.gameOver = false;
                Game.showTimer = false;
                loadAudioClip();
                break;
            case 5:
                if (!GameCanvas.suspended) {
                }
                break;
            // These steps have nothing to load and only let the state sequence pass through.
            case 9:
            case 13:
            case 15:
            case 19:
                break;
            case 31:
                // Final step: a suspended session only clears its splash, and a normal one
                // switches to the next mode.
                GameCanvas.redrawNeeded = false;
                if (GameCanvas.suspended) {
                    // The suspended path clears 11 slots and drops the splash image, then asks for
                    // a collection to free its memory.
                    GameCanvas.clearSlots(11);
                    GameCanvas.suspended = false;
                    GameCanvas.splashImage = null;
                    System.gc();
                } else {
                    // sideB is not checked here, so it must hold 11 units whenever sideA does;
                    // otherwise the exception is caught below and setGameMode is never reached.
                    if (Game.sideA != null && Game.sideA.units[0] != null) {
                        for (int i = 0; i < 11; i++) {
                            Unit pA = Game.sideA.units[i];
                            Game.sideB.units[i].movesLeft = 0;
                            pA.movesLeft = 0;
                        }
                    }
                    GameCanvas.clearSlots(2);
                    // restartMode is set before setGameMode runs, so the new mode already sees it.
                    if (GameCanvas.restartRequested) {
                        GameCanvas.restartMode = 1;
                    }
                    setGameMode(GameCanvas.nextMode);
                }
                break;
            default:
                // Any unlisted state only asks for a collection and pauses 10 ms.
                System.gc();
                Thread.sleep(10L);
                break;
        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return;
    }

    /**
     * Drops references to shared images, caches and tables and releases five sprites and the back
     * buffer. Afterwards loadRecord and setGameMode(103) cannot run until stringData and layouts
     * are rebuilt. Exceptions, including an interrupted sleep, are printed and swallowed.
     */
    public static void releaseResources() {
        try{
        GameCanvas.titleImage = null;
        GameCanvas.bannerImage = null;
        GameCanvas.chunkData = (byte[][]) null;
        GameCanvas.chunkOffsets = (int[][]) null;
        GameCanvas.chunkSizes = null;
        GameCanvas.chunkCounts = null;
        // Each sprite is checked for null because it may never have been created in this session.
        if (SpriteManager.sprites[1] != null) {
            SpriteManager.sprites[1].release();
        }
        if (SpriteManager.sprites[3] != null) {
            SpriteManager.sprites[3].release();
        }
        if (SpriteManager.sprites[13] != null) {
            SpriteManager.sprites[13].release();
        }
        if (SpriteManager.sprites[14] != null) {
            SpriteManager.sprites[14].release();
        }
        if (SpriteManager.sprites[10] != null) {
            SpriteManager.sprites[10].release();
        }
        if (GameCanvas.backBuffer != null) {
            GameCanvas.backBuffer.release();
        }
        SpriteManager.spriteCache = null;
        GameCanvas.cacheA = null;
        GameCanvas.layouts = (byte[][]) null;
        GameCanvas.cacheB = null;
        GameCanvas.panelImageA = null;
        GameCanvas.footerImage = null;
        GameCanvas.cacheC = null;
        GameCanvas.cacheD = null;
        GameCanvas.cacheE = null;
        GameCanvas.cacheF = null;
        GameCanvas.panelImageB = null;
        GameCanvas.cacheG = null;
        GameCanvas.cacheH = null;
        GameCanvas.cacheI = null;
        GameCanvas.cacheJ = null;
        GameCanvas.cacheK = null;
        GameCanvas.cacheL = null;
        GameCanvas.cacheM = null;
        GameCanvas.cacheH = null;
        GameCanvas.cacheN = null;
        GameCanvas.cacheG = null;
        GameCanvas.cacheO = null;
        GameCanvas.stringData = null;
        GameCanvas.cacheP = null;
        GameCanvas.cacheQ = null;
        GameCanvas.cacheR = null;
        GameCanvas.cacheS = null;
        // cacheArray must have at least 8 entries; the array itself is kept and only its entries
        // are cleared.
        for (int i = 0; i < 8; i++) {
            GameCanvas.cacheArray[i] = null;
        }
        // The collection request comes after all references are dropped, so the freed objects can
        // be reclaimed.
        System.gc();
        Thread.sleep(10L);
        return;
        }catch(Exception e){e.printStackTrace();}
        
    }

    /**
     * Draws the loading screen for the current step and does nothing at state 0. The clip is reset
     * to the full 240 by 320 area so earlier clipping cannot cut the screen.
     */
    public static void drawStatus() {
        if (GameCanvas.state == 0) {
            return;
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (GameCanvas.suspended) {
        	// Suspended view: the splash is drawn with anchor 17 (horizontal centre, top) at x
        	// 120, and the meter gets state plus 35, so step 5 draws value 40.
        	EffectPlayer.start(0);
            GameCanvas.graphics.drawImage(GameCanvas.splashImage, 120, 128, 17);
            Draw.drawMeter(79, 240, 82, GameCanvas.state + 35, 65);
        } else {
            // The start effect plays once; the flag is cleared so later frames skip it.
            if (GameCanvas.startEffectPending) {
            	EffectPlayer.start(29238);
                GameCanvas.startEffectPending = false;
            }
            // Normal view: a framed panel is drawn with resource text 247 centred at x 120, then a
            // meter driven directly by the step number.
            Draw.drawBox(19, 136, 202, 42, 4, 7104883);
            GameCanvas.drawPanel(19, 136, 202, 42, 4, 13816534, true);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.resourcePaths[247], 120, 151, 2, 18, 1);
            if (GameCanvas.state != 0) {
                Draw.drawMeter(65, 165, 110, GameCanvas.state, 30);
            }
        }
        return;
    }

    /**
     * Switches to the given mode. It first resets the shared cursor, selection and board-size
     * fields, then runs the setup for that mode. Several modes return early and skip the rest.
     */
    public static void setGameMode(int mode) {
        int newMode = mode;
        // GameCanvas.reset is skipped whenever either the old or the new mode is 3.
        if (GameCanvas.currentMode != 3 && newMode != 3) {
            GameCanvas.reset();
        }
        // Leaving or re-entering mode 103 stops animation and hints and sets the three timers to
        // 5, 5 and 2.
        if (GameCanvas.currentMode == 103) {
            GameCanvas.animating = false;
            GameCanvas.showHints = false;
            GameCanvas.timerA = 5;
            GameCanvas.timerB = 5;
            GameCanvas.timerC = 2;
        }
        GameCanvas.currentMode = newMode;
        GameCanvas.dirty = true;
        GameCanvas.pointerX = 0;
        GameCanvas.selection = 0;
        GameCanvas.hoverIndex = 0;
        GameCanvas.subSelection = 0;
        GameCanvas.scrollOffset = 0;
        GameCanvas.boardWidth = 176;
        GameCanvas.boardHeight = 161;
        GameCanvas.cursorOffset = 0;
        GameCanvas.cursorFrame = 0;
        GameCanvas.needsRedraw = true;
        // cachedData is kept only while the mode is 103.
        if (GameCanvas.currentMode != 103) {
            GameCanvas.cachedData = null;
        }
        if (newMode == 103) {
            // lastSelected is set inside the loop, so it becomes -2 only when slotAssignments has
            // entries.
            if (GameCanvas.gameType != 0) {
                GameCanvas.resetIndex = 0;
                for (int k = 0; k < GameCanvas.slotAssignments.length; k++) {
                    GameCanvas.slotAssignments[k] = -1;
                    GameCanvas.lastSelected = -2;
                }
            }
            GameCanvas.boardLocked = false;
            GameCanvas.side = 0;
            // Start cell depends on game type and level. For example, gameType 1 with levelIndex 3
            // starts at column 32, row 47. A levelIndex above 4 leaves the previous start values.
            if (GameCanvas.gameType == 0) {
                GameCanvas.startCol = 0;
                GameCanvas.startRow = 31;
            } else if (GameCanvas.levelIndex == 2 || GameCanvas.levelIndex == 4) {
                GameCanvas.startCol = 16;
                GameCanvas.startRow = 31;
            } else if (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 3) {
                GameCanvas.startCol = 32;
                GameCanvas.startRow = 47;
            } else if (GameCanvas.levelIndex == 1) {
                GameCanvas.startCol = 0;
                GameCanvas.startRow = 7;
            }
            GameCanvas.curCol = GameCanvas.startCol;
            GameCanvas.curRow = GameCanvas.startRow;
            GameCanvas.activeSide = 0;
            // layouts must be loaded; both sides start on the layout entry for side 0 at the start
            // column, and side 0 is loaded with variant 0.
            GameCanvas.sideRows[0] = GameCanvas.sideRows[1] = GameCanvas.layouts[GameCanvas.side][GameCanvas.startCol];
            loadRecord(GameCanvas.activeSide, GameCanvas.sideRows[0], 0);
        } else {
            // Modes 124 and 53 preselect the second item.
            if (newMode == 124 || newMode == 53) {
                GameCanvas.selection = 1;
            } else {
                if (newMode == 106) {
                    // Leaves 20 pixels plus the panel height below 264; with panelInfo[2] of 30
                    // the board height is 214.
                    GameCanvas.boardHeight = 264 - GameCanvas.panelInfo[2] - 2 - 18;
                    int n = GameCanvas.recordCount;
                    for (int k = 0; k < n; k++) {
                        // records holds 6 bytes per entry. Only entries whose fields 0 and 2
                        // match, and whose unit fields 1 and 5 are below 11, count. Field 0 value
                        // 0 credits side A and anything else side B. A field 5 of -1 or 0 means no
                        // assisting unit.
                        if (GameCanvas.records[k * 6] == GameCanvas.records[k * 6 + 2] && GameCanvas.records[k * 6 + 1] < 11 && GameCanvas.records[k * 6 + 5] < 11) {
                            if (GameCanvas.records[k * 6] == 0) {
                                if (GameCanvas.gameType != 0) {
                                    GameCanvas.humanMoves++;
                                    GameCanvas.humanKills[GameCanvas.records[k * 6 + 1]]++;
                                    if (GameCanvas.records[k * 6 + 5] != -1 && GameCanvas.records[k * 6 + 5] != 0) {
                                        GameCanvas.humanCaptures[GameCanvas.records[k * 6 + 5]]++;
                                    }
                                }
                                Game.sideA.units[GameCanvas.records[k * 6 + 1]].kills++;
                                if (GameCanvas.records[k * 6 + 5] != -1 && GameCanvas.records[k * 6 + 5] != 0) {
                                    Game.sideA.units[GameCanvas.records[k * 6 + 5]].assists++;
                                }
                            } else {
                                if (GameCanvas.gameType != 0) {
                                    GameCanvas.aiMoves++;
                                }
                                Game.sideB.units[GameCanvas.records[k * 6 + 1]].kills++;
                                if (GameCanvas.records[k * 6 + 5] != -1 && GameCanvas.records[k * 6 + 5] != 0) {
                                    Game.sideB.units[GameCanvas.records[k * 6 + 5]].assists++;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < 2; j++) {
                        for (int k = 0; k < 11; k++) {
                            Game pS = (j == 0) ? Game.sideA : Game.sideB;
                            int scale = GameCanvas.tileSizes[GameCanvas.tileIndex] / 2;
                            // Rating is 6 plus scaled stats plus rounded-up halves of kills and
                            // assists, plus 1 for the leading side and minus 1 for the trailing
                            // one. With scale 2, attack 24, defense 12, range 16, speed 8, kills
                            // 3, no assists and side A ahead: 6+4+2+2+2+2+0+1 = 19. The tileSizes
                            // entry must be at least 2, or the division throws.
                            pS.units[k].priority = 6 + (pS.units[k]).attack / (3 * scale) + (pS.units[k]).defense / (3 * scale) + (pS.units[k]).range / (4 * scale) + (pS.units[k]).speed / (2 * scale) + ((pS.units[k]).kills + 1) / 2 + ((pS.units[k]).assists + 1) / 2 + ((pS == Game.sideA) ? 1 : -1) * ((Game.sideA.score > Game.sideB.score) ? 1 : ((Game.sideA.score < Game.sideB.score) ? -1 : 0));
                            // Ratings are clamped to 3 through 10, so the 19 above becomes 10.
                            if ((pS.units[k]).priority < 3) {
                                (pS.units[k]).priority = 3;
                            } else if ((pS.units[k]).priority > 10) {
                                (pS.units[k]).priority = 10;
                            }
                            if (GameCanvas.gameType != 0 && j == 0) {
                                // Running average weighted by difficulty: rating 8, old score 600
                                // and difficulty 3 give (800 + 1800) / 4 = 650.
                                GameCanvas.scores[k] = (short) (((pS.units[k]).priority * 100 + GameCanvas.scores[k] * GameCanvas.difficulty) / (GameCanvas.difficulty + 1));
                            }
                        }
                    }
                    // bias is 6, moved by one toward the side with the higher score.
                    GameCanvas.bias = 6 + ((Game.sideA.score > Game.sideB.score) ? 1 : ((Game.sideA.score < Game.sideB.score) ? -1 : 0));
                } else {
                    if (newMode == 114 || newMode == 126) {
                        // The record store named cl_sav plus the level number is accessed with
                        // true, except at difficulty 7 on levels 0 to 2. Mode 110 calls it with
                        // false for the same name.
                        if (newMode == 114 && (GameCanvas.difficulty != 7 || GameCanvas.levelIndex > 2)) {
                            BoardRenderer.accessRecordStore(true, new StringBuffer().append("cl_sav").append(GameCanvas.levelIndex).toString());
                        }
                        if (GameCanvas.gameType == 1) {
                            // lastSelected packs the selection. For gameType 1 it is value >> 2.
                            // Otherwise it is >> 4 with the sub-selection in the low 4 bits, so 37
                            // gives selection 2 and sub-selection 5.
                            GameCanvas.slotValue = GameCanvas.lastSelected >> 2;
                            GameCanvas.selection = GameCanvas.slotValue;
                        } else {
                            GameCanvas.slotValue = GameCanvas.lastSelected >> 4;
                            GameCanvas.selection = GameCanvas.slotValue;
                            GameCanvas.subSelection = ((GameCanvas.difficulty == 0) ? GameCanvas.lastSelected : GameCanvas.fallbackSlot) % 16;
                        }
                        MenuController.refresh();
                        GameCanvas.moveCounter = 0;
                    } else {
                        // Mode 101 restores the saved selection and returns to game type 0 with
                        // turn owner 1.
                        if (newMode == 101) {
                            GameCanvas.selection = GameCanvas.savedSelection;
                            GameCanvas.hasSaved = false;
                            GameCanvas.hasSelection = false;
                            GameCanvas.gameType = 0;
                            Game.turnState = 0;
                            Game.turnOwner = 1;
                            GameCanvas.pendingSave = false;
                        } else {
                            if (newMode == 130) {
                                GameCanvas.delay = 0;
                                return;
                            }
                            if (newMode == 125) {
                                // With no last record, a sprite is created in slot 0 with type -3.
                                // Otherwise the stored record for that slot pair is loaded into
                                // side 0.
                                if (GameCanvas.lastRecord == 0) {
                                    SpriteManager.createSprite(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
                                } else {
                                    GameCanvas.selection = GameCanvas.lastRecord;
                                    loadRecord(0, GameCanvas.recordSlots[GameCanvas.selection * 2 + 1], 0);
                                }
                                return;
                            }
                            if (newMode == 104 && GameCanvas.gameType != 0) {
                                GameCanvas.pairIndex = 0;
                                // pairIndex 0 loads both sides with variant 0. If both then share
                                // the same high nibble, side 1 is loaded again with variant 1,
                                // which takes its values from the low nibbles.
                                loadRecord(0, GameCanvas.slotAssignments[GameCanvas.sideRows[0]], GameCanvas.pairIndex / 2);
                                loadRecord(1, GameCanvas.slotAssignments[GameCanvas.sideRows[1]], GameCanvas.pairIndex % 2);
                                if (GameCanvas.slotSides[0] == GameCanvas.slotSides[1]) {
                                    GameCanvas.pairIndex = 1;
                                    loadRecord(1, GameCanvas.slotAssignments[GameCanvas.sideRows[1]], 1);
                                }
                            } else {
                                if (newMode == 102 || newMode == 120) {
                                    InputHandler.setActive(false);
                                    return;
                                }
                                if (newMode == 110) {
                                    GameCanvas.saveEnabled = false;
                                    BoardRenderer.accessRecordStore(false, new StringBuffer().append("cl_sav").append(GameCanvas.levelIndex).toString());
                                    return;
                                }
                                // Mode 104 only reaches this branch when gameType is 0, and then
                                // does nothing further.
                                if (newMode != 105 && newMode != 51) {
                                    if (newMode == 109) {
                                        return;
                                    }
                                    if (newMode == 104) {
                                        return;
                                    }
                                    if (newMode == 113) {
                                        // keyIndex becomes 44 plus the lowest set bit of keyMask,
                                        // so mask 0b100 gives 46. An empty mask clears
                                        // hasSelection and leaves keyIndex unchanged.
                                        for (int k = 0; k < 32; k++) {
                                            if ((GameCanvas.keyMask & 1 << k) != 0) {
                                                GameCanvas.keyIndex = k + 44;
                                                break;
                                            }
                                        }
                                        GameCanvas.hasSelection = true;
                                        if (GameCanvas.keyMask == 0) {
                                            GameCanvas.hasSelection = false;
                                        }
                                        // The shift with a 9-bit mask moves the set bits up one
                                        // place; a mask of 0x100 becomes 0 and ends the sequence.
                                        GameCanvas.keyMask <<= 1;
                                        GameCanvas.keyMask &= 0x1FF;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * stringData must be allocated before buildStringTable reads it; the buffer holds up to 23440
     * bytes, and any part the resource does not fill stays zero.
     */
    public static void loadStringTable() {
        GameCanvas.stringData = new byte[23440];
        readResource("/d", GameCanvas.stringData);
        buildStringTable();
    }

    /**
     * Records are 14 bytes each, starting at byte 94. Each string takes record bytes 3 to 5 and is
     * decoded with the platform default charset. The array is created only once and reused.
     */
    private static void buildStringTable() {
        if (GameCanvas.stringTable == null) {
            GameCanvas.stringTable = new String[94];
        }
        for (int i = 0; i < 94; i++) {
            GameCanvas.stringTable[i] = new String(GameCanvas.stringData, 94 + 14 * i + 3, 3);
        }
    }

    /**
     * Reads the 14-byte record for the slot from stringData. Bytes 0-1 give a short and byte 2 a
     * code, which are decoded into the side's slot key. Bytes 6-9 hold packed nibbles, byte 10 the
     * side code, and bytes 11-13 the order values. Then up to 16 tile sprites are built for the
     * side.
     */
    public static void loadRecord(final int side, final int slot, final int variant) {
        int offset = 94 + 14 * slot;
        final short ushort = GameCanvas.readShort(GameCanvas.stringData, offset);
        offset += 2;
        final byte code = GameCanvas.stringData[offset++];
        GameCanvas.slotKeys[side] = MenuController.decode(ushort, code);
        offset += 3;
        // each byte holds the variant-0 value in its high nibble and the variant-1 value in its low nibble
        final int packedA = GameCanvas.stringData[offset++] & 0xFF;
        // The & 0xFF keeps a negative byte from sign-extending, so both nibbles stay in 0 through
        // 15.
        final int highA = packedA >> 4;
        final int lowA = packedA & 0xF;
        final int packedB = GameCanvas.stringData[offset++] & 0xFF;
        final int highB = packedB >> 4;
        final int lowB = packedB & 0xF;
        final int packedC = GameCanvas.stringData[offset++] & 0xFF;
        final int highC = packedC >> 4;
        final int lowC = packedC & 0xF;
        final int packedD = GameCanvas.stringData[offset++] & 0xFF;
        final int highD = packedD >> 4;
        final int lowD = packedD & 0xF;
        if (side == 0) {
            GameCanvas.sideCodeA = GameCanvas.stringData[offset++];
            Game.sideA.assignSlot(GameCanvas.sideCodeA);
        } else {
            GameCanvas.sideCodeB = GameCanvas.stringData[offset++];
            Game.sideB.assignSlot(GameCanvas.sideCodeB);
        }
        if (variant == 0) {
            GameCanvas.slotSides[side] = (byte) (highA);
            // The sprite index equals the side, so each side has its own main sprite, 0 or 1.
            SpriteManager.createSprite(side, 19, highA, highB, highC, 19, 19, false, GameCanvas.boardFlag == 1, highD, 0);
        } else {
            GameCanvas.slotSides[side] = (byte) (lowA);
            SpriteManager.createSprite(side, 19, lowA, lowB, lowC, 19, 19, false, GameCanvas.boardFlag == 1, lowD, 0);
        }
        MenuController.assign(side, slot);
        final byte orderBits = GameCanvas.stringData[offset++];
        // Each 2-bit field, top bits first, is stored as 3 minus its value: 0x1B gives 3, 2, 1, 0.
        GameCanvas.slotOrder[side][0] = (byte) (3 - (orderBits >> 6 & 0x3));
        GameCanvas.slotOrder[side][1] = (byte) (3 - (orderBits >> 4 & 0x3));
        GameCanvas.slotOrder[side][2] = (byte) (3 - (orderBits >> 2 & 0x3));
        GameCanvas.slotOrder[side][3] = (byte) (3 - (orderBits & 0x3));
        byte extraBits = GameCanvas.stringData[offset++];
        // Entry 4 comes from bits 4-5 and entry 5 from bits 6-7; the low nibble of this byte is
        // not read.
        GameCanvas.slotOrder[side][4] = (byte) (3 - (extraBits >> 4 & 0x3));
        GameCanvas.slotOrder[side][5] = (byte) (3 - (extraBits >> 6 & 0x3));
        extraBits = GameCanvas.stringData[offset];
        // Entries 6 and 7 are the raw high and low nibbles of the record's last byte.
        GameCanvas.slotOrder[side][6] = (byte) (extraBits >> 4 & 0xF);
        GameCanvas.slotOrder[side][7] = (byte) (extraBits & 0xF);
        int spriteCount = 0;
        // Distinct looks found so far, stored as shadeB, shadeA, state and mode. Sprite ids for a
        // side start at 6 + side*22, so side 0 uses 6 to 27 and side 1 uses 28 to 49. 16 tiles
        // create at most 16 entries.
        final byte[][] styles = new byte[22][4];
        for (int i = 0; i < 16; ++i) {
            // tileData holds 13 bytes per tile and 16 tiles per side, so each side spans 208
            // bytes.
            final int tileOffset = side * 208 + i * 13;
            // Byte 9 packs shadeA minus 12 in bits 6-7, shadeB minus 15 in bits 4-5 and the mode
            // in bits 2-3. Mode 2 forces one shade for both, and mode 1 is passed as the boolean
            // flag.
            byte tileMode = (byte)(GameCanvas.tileData[tileOffset + 9] >> 2 & 0x3);
            byte shadeA;
            byte shadeB;

            final byte highBits = (byte)(GameCanvas.tileData[tileOffset + 9] >> 6 & 0x3);
            final byte midBits = (byte)(GameCanvas.tileData[tileOffset + 9] >> 4 & 0x3);
            shadeA = (byte)(highBits + 12);
            shadeB = (byte)(midBits + 15);
            if (tileMode == 2) {
                shadeB = shadeA;
            }
            byte tileState = 0;
            // The first matching test sets the state: bit 0x20 gives 5, 0x10 gives 4, 0x02 gives
            // 3, 0x04 gives 2, and a zero byte 0 gives 1; otherwise it is 0.
            if ((GameCanvas.tileData[tileOffset + 6] & 0x20) != 0x0) {
                tileState = 5;
            }
            else if ((GameCanvas.tileData[tileOffset + 6] & 0x10) != 0x0) {
                tileState = 4;
            }
            else if ((GameCanvas.tileData[tileOffset + 6] & 0x2) != 0x0) {
                tileState = 3;
            }
            else if ((GameCanvas.tileData[tileOffset + 6] & 0x4) != 0x0) {
                tileState = 2;
            }
            else if (GameCanvas.tileData[tileOffset + 0] == 0) {
                tileState = 1;
            }
            if (i == 0) {
                // Only the first tile also creates the side's extra sprite at index 2 + side.
                SpriteManager.createSprite(2 + side, 6, 6, 6, 6, shadeA, shadeB, tileMode == 1, GameCanvas.boardFlag == 1, highD, tileState);
            }
            boolean found = false;
            byte matchIndex = 6;
            // reuse an already created sprite with the same look
            for (int j = 1; j < spriteCount; ++j) {
                if (styles[j][0] == shadeB && styles[j][1] == shadeA && styles[j][2] == tileState && styles[j][3] == tileMode) {
                    matchIndex = (byte) j;
                    found = true;
                    break;
                }
            }
            if (!found) {
                styles[spriteCount][0] = shadeB;
                styles[spriteCount][1] = shadeA;
                styles[spriteCount][2] = tileState;
                styles[spriteCount][3] = tileMode;
                final boolean flagged = GameCanvas.boardFlag == 1;
                if (variant == 0) {
                    SpriteManager.createSprite(6 + side * 22 + spriteCount, 19, highA, highB, highC, shadeA, shadeB, tileMode == 1, flagged, highD, tileState);
                }
                else {
                    SpriteManager.createSprite(6 + side * 22 + spriteCount, 19, lowA, lowB, lowC, shadeA, shadeB, tileMode == 1, flagged, lowD, tileState);
                }
                // Byte 9 is overwritten with the sprite id, replacing the shade and mode bits read
                // above; a later call for the same side reads this id in their place.
                GameCanvas.tileData[tileOffset + 9] = (byte)(6 + side * 22 + spriteCount);
                ++spriteCount;
            }
            else {
                GameCanvas.tileData[tileOffset + 9] = (byte)(6 + side * 22 + (matchIndex));
            }
        }
    }

    /**
     * Reads the resource with a single read call, which can return fewer bytes than the resource
     * holds, and never more than the array length. Returns the count, or -1 on any exception,
     * including a missing resource, where the null stream throws.
     */
    public static int readResource(final String s, final byte[] array) {
        Object o = null;
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            final int read = resourceAsStream.read(array);
            resourceAsStream.close();
            return read;
        }
        catch (final Exception ex) {
            return -1;
        }
    }

    /**
     * Clip slot 10 is filled only once. The AudioClip is built over the whole 13000-byte buffer
     * whatever the read returned, and a failure leaves the slot null so the next call tries again.
     */
    public static void loadAudioClip() {
        if (GameCanvas.audioClips[10] != null) {
            return;
        }
        try {
            final byte[] b = new byte[13000];
            readResource("/m5", b);
            GameCanvas.audioClips[10] = new AudioClip(3, b, 0, b.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
