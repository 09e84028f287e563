/**
 * Runs a screen state machine with one step per frame. tick switches on MainCanvas.state and draws
 * the current screen, either inline or through paintSetup and paintScreen; nearly every screen
 * then calls handleInput, which reads key masks through MainCanvas.wasPressed and changes shared
 * fields. setState switches screens: it clears the per-screen fields (cursor, scroll, blink timer,
 * text origin) and then runs the entry setup for the new screen. setMode changes the game mode
 * separately from the screen. All state is shared through static fields of MainCanvas and Battle,
 * so setState must run before any code that overrides a field setState resets.
 */
public final class ScreenController {

    /** @description Sets the game mode; mode 6 also picks a random key other than 13. */
    public static void setMode(int mode) {
        // modeTick is zeroed on every mode change, so any count the rest of the program keeps in
        // it starts fresh for the new mode.
        MainCanvas.mode = mode;
        MainCanvas.modeTick = 0;
        // Only mode 6 draws a value into pickedKeys; every other mode just stores the mode and
        // resets the tick.
        if (mode == 6) {
            int count = 0;
            // The bound of 1 means only pickedKeys[0] is filled. With count at 0 the duplicate
            // scan below runs zero times, so the first value that is not 13 is accepted and the
            // loop ends after one pass.
            while (count < 1) {
                int val;
                // Draws from randomRange(0, 21) and draws again every time 13 comes up, so 13 is
                // never stored.
                while ((val = MainCanvas.randomRange(0, 21)) == 13) {
                }
                int c;
                // Linear scan of the first count entries. c stops early at a match and otherwise
                // ends equal to count.
                for (c = 0; c < count && MainCanvas.pickedKeys[c] != val; c++) {
                }
                // c equals count only when no earlier entry holds val, so duplicates are rejected
                // and redrawn.
                if (c == count) {
                    MainCanvas.pickedKeys[count] = val;
                    count++;
                }
            }
        }
    }

    /** @description Draws the current screen, handles its input and advances the blink timer. */
    public static void tick() {
        // Each case draws the screen for the current state and usually handles its input. Every
        // case breaks to the blinkTimer increment at the end. A case that calls setState (such as
        // 107) has blinkTimer zeroed and then raised to 1 in the same frame.
        switch (MainCanvas.state) {
            case 3:
                // menuMode 99 forces the short menu whatever the battle phase.
                boolean quickMenu = MainCanvas.menuMode == 99;
                // With phase 0 required for the long menu, the phase-9 clause can never fail. The
                // result therefore reduces to true when the quick menu is on, Battle.phase is
                // nonzero, or battleKind is 2 or 6.
                boolean shortMenu = !(!quickMenu && Battle.phase == 0 && MainCanvas.battleKind != 2 && MainCanvas.battleKind != 6 && (Battle.phase != 9 || !MainCanvas.isLocked()));
                // The short list is three entries shorter than the full list, matching the four
                // icons versus seven assigned below. Inside the submenu the count comes from
                // submenuItems instead.
                int itemCount = MainCanvas.inSubmenu ? MainCanvas.submenuItems.length : shortMenu ? MainCanvas.mainMenuItems.length - 3 : MainCanvas.mainMenuItems.length;
                // The background is repainted only after setState or another step raised
                // needsRedraw. Later frames redraw only the menu items over it.
                if (MainCanvas.needsRedraw) {
                    if (MainCanvas.inSubmenu) {
                        MainCanvas.resetScreenView();
                    } else {
                        // Outside the submenu the world is rendered at the stored view position,
                        // so the pause menu sits over the live scene. The submenu resets the view
                        // instead.
                        ScreenRenderer.updateViewport(MainCanvas.viewX, MainCanvas.viewY);
                        GameScreen.renderWorld();
                    }
                    GameScreen.drawBackground(true);
                }
                if (MainCanvas.inSubmenu) {
                    MainCanvas.menuItems = new int[]{89, 94, 95};
                } else if (shortMenu) {
                    MainCanvas.menuItems = new int[]{89, 93, 94, 95};
                } else {
                    MainCanvas.menuItems = new int[]{89, 91, 92, 90, 93, 94, 95};
                }
                // The entry count passed here bounds the highlight for MainCanvas.cursor, and the
                // same count bounds cursor movement below.
                ScreenRenderer.drawMenuItems(30, 52, itemCount, MainCanvas.cursor, MainCanvas.menuItems);
                if (MainCanvas.battleKind != 6 && MainCanvas.battleKind != 2) {
                    String s = MainCanvas.playerNames[0] + " " + Battle.playerA.score + ":" + Battle.playerB.score + " " + MainCanvas.playerNames[1];
                }
                MainCanvas.setMenuState(145, !MainCanvas.inSubmenu, true);
                // Cleared after drawing, so the next frame skips the background and only the parts
                // drawn unconditionally are refreshed.
                MainCanvas.needsRedraw = false;
                // The cursor moves by masks 1 and 16 within itemCount entries. intent is taken
                // after the move, so a confirm on this frame acts on the updated cursor.
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, itemCount, true);
                int intent = MainCanvas.cursor;
                // the short menu hides three entries after the first one
                if (shortMenu && !MainCanvas.inSubmenu && intent > 0) {
                    // Example: on the short menu cursor 1 becomes intent 4, and cursor 3 becomes
                    // intent 6. The result indexes mainMenuItems and, for intent 6, gives
                    // slotIndex 1 below.
                    intent += 3;
                }
                // On confirm, the first main-menu entry selects mode 4 and every other entry
                // selects mode 2, before any state change.
                if (MainCanvas.wasPressed(8448)) {
                    setMode(intent == 0 && !MainCanvas.inSubmenu ? 4 : 2);
                    // The first entry never calls setState through the item table. In the submenu
                    // it returns to screen 50 after resetting the view; in the main menu it only
                    // clears hasSaveGame.
                    if (intent == 0) {
                        if (MainCanvas.inSubmenu) {
                            MainCanvas.resetScreenView();
                            setState(50);
                            MainCanvas.inSubmenu = false;
                        } else {
                            MainCanvas.hasSaveGame = false;
                        }
                        // Any pending dialog is dropped whenever the first entry is confirmed, in
                        // either menu.
                        MainCanvas.pendingDialog = null;
                        break;
                    }
                    // The selected item's value is the next screen state. setState resets cursor
                    // and redraw fields before the slot index is written below.
                    setState(MainCanvas.inSubmenu ? MainCanvas.submenuItems[intent] : MainCanvas.mainMenuItems[intent]);
                    // Main-menu intents 5 and 6 map to slotIndex 0 and 1. Screen 124 later adds
                    // slotIndex to its title string id.
                    if (intent == 5 || intent == 6) {
                        MainCanvas.slotIndex = intent - 5;
                    }
                    // Runs after the line above, so in the submenu slotIndex is intent minus 1.
                    // For example, submenu intent 2 gives slotIndex 1 whatever the main-menu rule
                    // set.
                    if (MainCanvas.inSubmenu) {
                        MainCanvas.slotIndex = intent - 1;
                    }
                    break;
                }
                // Mask 4096 outside the submenu goes back to mode 4 and clears the save flag
                // without changing the screen state.
                if (MainCanvas.wasPressed(4096) && !MainCanvas.inSubmenu) {
                    setMode(4);
                    MainCanvas.hasSaveGame = false;
                }
                break;
            case 50:
                // An audio frame is read on every frame this screen is shown, before any input is
                // handled.
                GameScreens.readAudioFrame();
                // Mask 256 toggles cursorHeld, which decides between the two-bar and triangle
                // icons drawn further down.
                if (MainCanvas.wasPressed(256)) {
                    MainCanvas.cursorHeld = !MainCanvas.cursorHeld;
                }
                // Leaves on mask 8192 at any time, or on mask 256 once progressValue reaches
                // progressTarget. cursorHeld is forced true, overriding the toggle just above.
                if (MainCanvas.wasPressed(8192) || (MainCanvas.progressValue == MainCanvas.progressTarget && MainCanvas.wasPressed(256))) {
                    MainCanvas.cursorHeld = true;
                    MainCanvas.dirty = true;
                    Battle.boardDirty = true;
                    setMode(4);
                    break;
                }
                MainCanvas.setPanel(118, false);
                // blinkTimer % 10 < 5 shows the prompt on five frames out of every ten.
                if (MainCanvas.blinkTimer % 10 < 5) {
                    MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getString(287), 5, 8, 0, 0, 0);
                }
                // Two passes, one per arrow. Side 0 lights up while mask 64 is pressed or held and
                // side 1 while mask 4 is; a lit arrow also clears cursorHeld.
                for (int side = 0; side < 2; side++) {
                    if ((MainCanvas.wasPressed(64) || MainCanvas.isKeyDown(64)) && side == 0) {
                        MainCanvas.screenGraphics.setColor(251, 207, 2);
                        MainCanvas.cursorHeld = false;
                    } else {
                        if ((MainCanvas.wasPressed(4) || MainCanvas.isKeyDown(4)) && side == 1) {
                            MainCanvas.screenGraphics.setColor(251, 207, 2);
                            MainCanvas.cursorHeld = false;
                        } else {
                            MainCanvas.screenGraphics.setColor(16777215);
                        }
                    }
                    MainCanvas.drawText(MainCanvas.screenGraphics, side == 0 ? "4" : "6", side == 0 ? 55 : 125, 213, 1, 0, 0);
                    // The clip is reset to the full 176 by 220 area so the filled shapes are not
                    // cut off by a clip left by earlier drawing.
                    MainCanvas.screenGraphics.setClip(0, 0, 176, 220);
                    // Side 0 has its shaft at x 70 and its triangle tip at x 62, pointing left.
                    // Side 1 has its shaft at x 112 and its tip at x 122, pointing right.
                    MainCanvas.screenGraphics.fillRect(side == 0 ? 70 : 112, 211, 2, 8);
                    MainCanvas.screenGraphics.fillTriangle(side == 0 ? 70 : 114, 211, side == 0 ? 62 : 122, 215, side == 0 ? 70 : 114, 219);
                }
                MainCanvas.screenGraphics.setColor(16777215);
                // The outline is 36 wide from x 74; the fill below starts one pixel inside and is
                // at most 35 wide.
                MainCanvas.screenGraphics.drawRect(74, 212, 36, 5);
                MainCanvas.screenGraphics.setColor(228, 140, 6);
                // Both distances are measured from progressBase, and 1290 is added when a value
                // has passed it by wrapping. Example: base 1200, value 30, target 100 gives prog
                // 120 and tot 190.
                int prog = MainCanvas.progressValue - MainCanvas.progressBase;
                int tot = MainCanvas.progressTarget - MainCanvas.progressBase;
                if (prog < 0) {
                    prog = (MainCanvas.progressValue + 1290) - MainCanvas.progressBase;
                }
                // A target equal to the base also takes the 1290 branch, so tot is never zero in
                // the division below.
                if (tot <= 0) {
                    tot = (MainCanvas.progressTarget + 1290) - MainCanvas.progressBase;
                }
                // Bar width is 35 × prog / tot. With the example numbers, 35 × 120 / 190 gives 22
                // pixels.
                MainCanvas.screenGraphics.fillRect(75, 213, (35 * prog) / tot, 4);
                // A solid square appears once progress is complete. Otherwise a blinking two-bar
                // or triangle icon is drawn, chosen by cursorHeld.
                if (MainCanvas.progressValue == MainCanvas.progressTarget) {
                    MainCanvas.screenGraphics.fillRect(140, 211, 8, 8);
                } else if (MainCanvas.blinkTimer % 10 < 5) {
                    if (MainCanvas.cursorHeld) {
                        MainCanvas.screenGraphics.fillRect(140, 211, 4, 8);
                        MainCanvas.screenGraphics.fillRect(146, 211, 4, 8);
                    } else {
                        MainCanvas.screenGraphics.fillTriangle(141, 210, 149, 214, 141, 218);
                    }
                }
                MainCanvas.drawText(MainCanvas.screenGraphics, "5", 155, 213, 1, 0, 0);
                break;
            case 51:
                paintScreen(51);
                break;
            case 101:
                // setState zeroes blinkTimer and the end of tick adds one, so blinkTimer is 1 on
                // the second frame after entering this screen. The sound plays once at that point.
                if (MainCanvas.blinkTimer == 1 && MainCanvas.introPending) {
                    MainCanvas.playSound(4);
                    // introPending stays set while music is off, so the sound is requested again
                    // the next time this screen is entered.
                    if (MainCanvas.musicOn) {
                        MainCanvas.introPending = false;
                    }
                }
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // Five item ids, matching the bound of 5 that handleInput uses for this screen.
                MainCanvas.menuItems = new int[]{21, 29, 25, 27, 28};
                ScreenRenderer.drawMenuItems(24, 35, 5, MainCanvas.cursor, MainCanvas.menuItems);
                MainCanvas.setMenuState(0, false, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                break;
            case 102:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // Game mode 0 shows all five settings; other modes show only the first two (time
                // and setupA). Arriving from the options screen (returnState 120) also limits it
                // to two.
                int n = MainCanvas.gameMode == 0 ? 5 : 2;
                if (MainCanvas.returnState == 120) {
                    n = 2;
                }
                MainCanvas.menuItems = new int[]{42, 43, 44, 45, 46};
                // The box is centred on y 99. Five rows give dy 59 and a box 96 tall; two rows
                // give dy 83 and a box 42 tall.
                int dy = 99 - (8 * n);
                if (MainCanvas.needsRedraw) {
                    // The frame is drawn only on full redraws. The per-row pieces below repaint
                    // themselves when needed.
                    GameScreen.drawFramedBox(4, dy, 164, (n * 18) + 6, 3, 7104883, 16777215);
                }
                for (int row = 0; row < n; row++) {
                    // Rows are 18 pixels apart, starting 7 below the box top.
                    int rowY = dy + 7 + (row * 18);
                    // The cursor row is repainted every frame with frame 12 and an animation.
                    // Other rows get frame 11 only on full redraws, which erases an earlier
                    // highlight.
                    if (row == MainCanvas.cursor) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 12, 0, 13, rowY, 0, 0);
                        GameScreen.playCharacterAnimation(126, rowY + 1, 27, 1, 0);
                    } else if (MainCanvas.needsRedraw) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 11, 0, 13, rowY, 0, 0);
                    }
                    boolean isCursor = row == MainCanvas.cursor;
                    // Labels and values are redrawn for every row on full redraw, and for the
                    // cursor row on every frame so it sits over the fresh highlight.
                    if (MainCanvas.needsRedraw || isCursor) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 8, 0, 98, rowY + 1, 0, 0);
                        MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.getString(MainCanvas.menuItems[row]), 20, dy + 10 + (row * 18), 1, 0, isCursor ? 0 : 1);
                        String slotName = "";
                        // Each row shows the current value of its own setting at x 126.
                        switch (row) {
                            case 0:
                                // Example: timeIndex 2 shows timeLimits[2] followed by " min".
                                slotName = "" + MainCanvas.timeLimits[MainCanvas.timeIndex] + " min";
                                break;
                            case 1:
                                slotName = MainCanvas.getString(53 + MainCanvas.setupA);
                                break;
                            case 2:
                                slotName = MainCanvas.getString(132 + MainCanvas.setupB);
                                break;
                            case 3:
                                // setupC 2 shows string 47, and 0 or 1 show strings 48 or 49.
                                // handleInput replaces a stored 2 with a random 0 or 1 on confirm.
                                slotName = MainCanvas.getString(MainCanvas.setupC == 2 ? 47 : 48 + MainCanvas.setupC);
                                break;
                            case 4:
                                // setupD 4 also shows string 47, and 0 to 3 show strings 64 to 67.
                                // A stored 4 is replaced by a random 0 to 3 on confirm.
                                slotName = MainCanvas.getString(MainCanvas.setupD == 4 ? 47 : 64 + MainCanvas.setupD);
                                break;
                        }
                        MainCanvas.drawText(MainCanvas.screenGraphics, slotName, 126, dy + 10 + (18 * row), 1, 1, 1);
                    }
                }
                // The third flag is false only when the screen was opened from the options screen.
                MainCanvas.setMenuState(1, true, MainCanvas.returnState != 120);
                MainCanvas.needsRedraw = false;
                // The cursor stays within the n visible rows, so hidden settings cannot be edited
                // in modes other than 0.
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, n, true);
                // Masks 64 and 4 change the value under the cursor. Each setting has its own
                // count: 5 time limits, 6 setupA, 2 setupB, 3 setupC and 5 setupD values.
                if (MainCanvas.cursor == 0) {
                    MainCanvas.timeIndex = MainCanvas.cycleValue(64, 4, MainCanvas.timeIndex, 5, false);
                } else if (MainCanvas.cursor == 1) {
                    MainCanvas.setupA = MainCanvas.cycleValue(64, 4, MainCanvas.setupA, 6, false);
                } else if (MainCanvas.cursor == 2) {
                    MainCanvas.setupB = MainCanvas.cycleValue(64, 4, MainCanvas.setupB, 2, false);
                } else if (MainCanvas.cursor == 3) {
                    MainCanvas.setupC = MainCanvas.cycleValue(64, 4, MainCanvas.setupC, 3, false);
                } else if (MainCanvas.cursor == 4) {
                    MainCanvas.setupD = MainCanvas.cycleValue(64, 4, MainCanvas.setupD, 5, false);
                }
                handleInput();
                break;
            case 103:
                paintSetup(103);
                break;
            case 104:
                paintScreen(104);
                break;
            case 105:
                paintScreen(105);
                break;
            case 106:
                paintScreen(106);
                break;
            case 107:
                // Marks the canvas dirty and rewinds progress to its base, then moves to screen 50
                // with an empty bar.
                MainCanvas.dirty = true;
                MainCanvas.progressValue = MainCanvas.progressBase;
                setState(50);
                break;
            case 110:
                paintScreen(110);
                break;
            case 111:
                paintScreen(111);
                break;
            case 112:
                paintScreen(112);
                break;
            case 113:
                paintScreen(113);
                break;
            case 114:
                paintScreen(114);
                break;
            case 115:
                paintScreen(115);
                break;
            case 116:
                paintScreen(116);
                break;
            case 119:
                paintScreen(119);
                break;
            case 120:
                paintScreen(120);
                break;
            case 121:
                paintScreen(121);
                break;
            case 122:
                paintScreen(122);
                break;
            case 123:
                paintScreen(123);
                break;
            case 124:
                paintScreen(124);
                break;
            case 125:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                GameScreen.drawFramedBox(6, 35, 160, 140, 4, 7104883, 13816534);
                // The title string id is 30 plus the slot under the cursor, one string per slot.
                MainCanvas.drawLabel(12, 14, 163, MainCanvas.getString(30 + MainCanvas.cursor), 1, true, true);
                // MainCanvas.x is set here for this screen; setState reset it to 96 on entry.
                MainCanvas.x = 65;
                // slotData holds two bytes per slot: [2k] is 1 for a filled slot and [2k+1] is the
                // stored unit. Any other flag value counts as empty.
                int emptySlot = MainCanvas.slotData[MainCanvas.cursor * 2] == 1 ? 0 : 1;
                if (emptySlot == 1) {
                    MainCanvas.screenGraphics.setColor(16777215);
                    String emptyText = MainCanvas.formatText(MainCanvas.getString(148), 148);
                    ScreenRenderer.drawWrappedText(emptyText, 88, 45, 10, 1, 1, 1, -1);
                } else {
                    // A filled slot loads its stored unit into preview slot 0 before drawing its
                    // icon and owner line.
                    ScreenRenderer.loadSlot(0, MainCanvas.slotData[(MainCanvas.cursor * 2) + 1], 0);
                    String ownerText = MainCanvas.playerNames[0] + " " + MainCanvas.getString(41);
                    GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.slotData[(MainCanvas.cursor * 2) + 1], 81, 45, 0, false, false);
                    MainCanvas.drawText(MainCanvas.screenGraphics, ownerText, 88, 59, 1, 1, 1);
                }
                // The unit panel is drawn for both empty and filled slots, with emptySlot telling
                // it which.
                GameScreens.drawUnitPanel(MainCanvas.cursor, emptySlot);
                // Masks 64 and 4 move between five slots. The preview is reloaded at once, so it
                // matches the new cursor in the same frame.
                if (MainCanvas.wasPressed(64) || MainCanvas.wasPressed(4)) {
                    MainCanvas.cursor = MainCanvas.cycleValue(64, 4, MainCanvas.cursor, 5, true);
                    ScreenRenderer.loadSlot(0, MainCanvas.slotData[(MainCanvas.cursor * 2) + 1], 0);
                }
                MainCanvas.setMenuState(39, true, false);
                MainCanvas.needsRedraw = false;
                handleInput();
                break;
            case 126:
                paintScreen(126);
                break;
            case 129:
                // setupKind 0 offers three entries and setupKind 1 two. Any other value keeps
                // whatever menuItems held before, and handleInput bounds the cursor by that same
                // array.
                switch (MainCanvas.setupKind) {
                    case 0:
                        MainCanvas.menuItems = new int[]{30, 31, 32};
                        break;
                    case 1:
                        MainCanvas.menuItems = new int[]{33, 34};
                        break;
                }
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                ScreenRenderer.drawMenuItems(24, 73, MainCanvas.menuItems.length, MainCanvas.cursor, MainCanvas.menuItems);
                // The title string is 22 for setupKind 0 and 23 for setupKind 1.
                MainCanvas.setMenuState(22 + MainCanvas.setupKind, true, true);
                handleInput();
                break;
            case 137:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // Three entries, matching the wrap bound of 3 used by handleInput for this screen.
                MainCanvas.menuItems = new int[]{22, 23, 24};
                ScreenRenderer.drawMenuItems(24, 73, MainCanvas.menuItems.length, MainCanvas.cursor, MainCanvas.menuItems);
                MainCanvas.setMenuState(29, true, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                break;
            case 139:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                MainCanvas.menuItems = new int[]{132, 133};
                // Two choice entries are drawn above a framed confirmation text; handleInput for
                // 139 cycles between them.
                ScreenRenderer.drawMenuItems(28, 70, 2, MainCanvas.cursor, MainCanvas.menuItems);
                MainCanvas.setMenuState(326, false, true);
                GameScreen.drawFramedBox(7, 110, 162, 73, 4, 7104883, 13816534);
                String confirmText = MainCanvas.formatText(MainCanvas.getString(325), 142);
                ScreenRenderer.drawWrappedText(confirmText, 88, 140, 10, 1, 1, 1, -1);
                MainCanvas.needsRedraw = false;
                handleInput();
                break;
            default:
                break;
        }
        // Advances once per frame for every state, including unknown ones. Blink tests such as
        // blinkTimer % 10 < 5 depend on this single increment.
        MainCanvas.blinkTimer++;
    }

    /**
     * Only screen 103 is drawn here; any other state returns without drawing or reading input.
     */
    private static void paintSetup(int state) {
        switch (state) {
            case 103:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // compareFlags is rebuilt every frame. Bit i is set when team 0 beats team 1 on
                // stat scoreKeys[i]. For example, wins on the first and third keys give 1 + 4 = 5.
                MainCanvas.compareFlags = 0;
                if (MainCanvas.pickCount > 0 && MainCanvas.gameMode == 0) {
                    for (int i = 0; i < 6; i++) {
                        if (MainCanvas.teamScores[0][MainCanvas.scoreKeys[i]] > MainCanvas.teamScores[1][MainCanvas.scoreKeys[i]]) {
                            MainCanvas.compareFlags += 1 << i;
                        }
                    }
                }
                // Pick mode lists one group of board slots. Otherwise the screen shows the unit
                // grid together with the chosen units and their stat shapes.
                if (MainCanvas.pickMode) {
                    GameScreen.drawFramedBox(5, 38, 161, 107, 4, 7104883, 13816534);
                    String groupLabel = MainCanvas.getString(MainCanvas.levelNumber > 2 ? 23 : 104);
                    // Adding the cursor to 65 gives the group letter: cursor 0 shows 'A' and
                    // cursor 1 shows 'B'.
                    MainCanvas.drawLabel(12, 13, 133, groupLabel + " " + ((char) (65 + MainCanvas.cursor)), 1, true, false);
                    MainCanvas.drawSprite(MainCanvas.screenGraphics, 137, 76, 51, 1, 1, 0);
                    MainCanvas.drawSprite(MainCanvas.screenGraphics, 281, 136, 51, 1, 1, 0);
                    // Levels 1 and 2 use groups of 4 slots; higher levels split the board in two.
                    // For example, boardSize 32 gives 16 slots per group.
                    int len = MainCanvas.levelNumber <= 2 ? 4 : MainCanvas.boardSize >> 1;
                    // Four rows are visible, starting at scrollOffset, and row positions are
                    // measured from that offset.
                    for (int row = MainCanvas.scrollOffset; row < 4 + MainCanvas.scrollOffset; row++) {
                        // Example with len 16 and cursor 1: row 17 maps to slot 1 + 16 = 17. With
                        // len 4, scrollOffset is cursor × 4, so the rows already fall inside the
                        // group.
                        int slot = (row % len) + (len * MainCanvas.cursor);
                        // The cursor row gets one fill colour; a locked pick elsewhere gets
                        // another. When both apply, the cursor colour wins.
                        if (slot % len == MainCanvas.cursorCol || (slot == MainCanvas.pickTile && MainCanvas.pickLocked)) {
                            MainCanvas.screenGraphics.setColor(slot % len == MainCanvas.cursorCol ? 16753664 : 8962835);
                            MainCanvas.screenGraphics.fillRect(8, 63 + ((row - MainCanvas.scrollOffset) * 15), 159, 14);
                        }
                        // The slot holding selectedUnitId blinks, hidden on five frames out of
                        // ten. All other slots draw every frame.
                        if (slot != MainCanvas.selectedUnitId || (MainCanvas.blinkTimer % 10) < 5) {
                            // unitIds holds -1 for an empty slot. An empty slot gets a grey filled
                            // box in place of an icon.
                            if (MainCanvas.unitIds[slot] != -1) {
                                GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.unitIds[slot], 20, 65 + ((row - MainCanvas.scrollOffset) * 15), 0, false, true);
                            } else {
                                MainCanvas.screenGraphics.setClip(0, 0, 176, 220);
                                MainCanvas.screenGraphics.setColor(3618872);
                                MainCanvas.screenGraphics.fillRect(20, 65 + ((row - MainCanvas.scrollOffset) * 15), 13, 10);
                            }
                            MainCanvas.screenGraphics.setColor(0);
                            MainCanvas.screenGraphics.drawRect(19, (65 + ((row - MainCanvas.scrollOffset) * 15)) - 1, 14, 11);
                        }
                        // The name column falls back to string 300 for empty slots. The next
                        // column marks the selected slot with string 282 and others with 283.
                        MainCanvas.drawText(MainCanvas.screenGraphics, "" + (MainCanvas.unitIds[slot] != -1 ? MainCanvas.unitNames[slot] : MainCanvas.getString(300)), 76, 68 + ((row - MainCanvas.scrollOffset) * 15), 1, 1, 0);
                        MainCanvas.drawText(MainCanvas.screenGraphics, "" + (slot == MainCanvas.selectedUnitId ? MainCanvas.getString(282) : MainCanvas.getString(283)), 136, 68 + ((row - MainCanvas.scrollOffset) * 15), 1, 1, 0);
                    }
                    // The extra animation is drawn only for the larger groups used above level 2.
                    if (len != 4) {
                        GameScreen.playDefaultAnimation(88, 87, 44, 0);
                    }
                    GameScreen.playCharacterAnimation(88, 135, 49, 1, 0);
                } else {
                    // The static layout is drawn only on full redraws. The blinking selector
                    // further down is drawn every frame.
                    if (MainCanvas.needsRedraw) {
                        GameScreen.drawFramedBox(4, 31, 164, 76, 3, 7170676, 13816534);
                        MainCanvas.screenGraphics.setColor(7170676);
                        MainCanvas.screenGraphics.fillRect(87, 34, 2, 76);
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 13, 0, 70, 21, 0, 0);
                        // Game mode 0 shows two sides, other modes one.
                        for (int side = 0; side < (MainCanvas.gameMode == 0 ? 2 : 1); side++) {
                            // Before the first pick (pickCount 0), side 1 shows a placeholder box
                            // and strings 301 and 299 in place of a unit.
                            if (MainCanvas.pickCount == 0 && side == 1) {
                                MainCanvas.screenGraphics.fillRect(133, 36, 13, 10);
                            } else {
                                GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.selectedUnits[side], side == 0 ? 30 : 133, 36, 0, false, true);
                            }
                            MainCanvas.screenGraphics.setClip(0, 0, 176, 220);
                            MainCanvas.drawText(MainCanvas.screenGraphics, (MainCanvas.pickCount == 0 && side == 1) ? MainCanvas.getString(301) : MainCanvas.unitLabelsShort[MainCanvas.selectedUnits[side]], side == 0 ? 56 : 120, 40, 1, 1, 1);
                            MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.pickCount == 0 && side == 1 ? MainCanvas.getString(299) : MainCanvas.sideLabels[side], 23 + (side * 96), 49, 1, 0, 1);
                        }
                        ScreenRenderer.drawDiamond(46, 81, 18, false);
                        // Team 0's stat shape is always drawn. Team 1's appears only after a pick,
                        // and not in modes 1 or 2.
                        GameScreens.drawPolyShape(46, 81, 4, MainCanvas.teamScores[0], 0, 1, 9819775);
                        if (MainCanvas.pickCount > 0 && MainCanvas.gameMode != 1 && MainCanvas.gameMode != 2) {
                            ScreenRenderer.drawDiamond(131, 81, 18, false);
                            GameScreens.drawPolyShape(131, 81, 4, MainCanvas.teamScores[1], 0, 2, 9819775);
                        }
                        GameScreen.drawFramedBox(4, 117, 164, 75, 3, 7170676, 13816534);
                        // The grid shows eight columns per page. Example: tileCol 19 gives page 2,
                        // columns 16 to 23.
                        int page = MainCanvas.tileCol >> 3;
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 8; col++) {
                                byte tile = MainCanvas.tileGrid[row][(page * 8) + col];
                                // Empty (-1) and blocked cells are left blank. Icons sit on a 20
                                // by 15 pixel pitch.
                                if (tile != -1 && !MainCanvas.isBlocked(tile)) {
                                    GameScreen.drawIcon(MainCanvas.screenGraphics, tile, 11 + (col * 20), 128 + (row * 15), 0, false, true);
                                }
                            }
                        }
                        MainCanvas.screenGraphics.setClip(0, 0, 176, 220);
                        MainCanvas.screenGraphics.setColor(16777215);
                        int pick = 0;
                        // Earlier picks are outlined using their stored row and column. The page
                        // test reads only the first pick's column.
                        while (pick < 2) {
                            if (MainCanvas.pickCount > pick && (MainCanvas.lastPositions[1] / 8) == (MainCanvas.tileCol / 8)) {
                                MainCanvas.screenGraphics.drawRect(11 + ((MainCanvas.lastPositions[(pick * 2) + 1] % 8) * 20) - 1, 128 + ((MainCanvas.lastPositions[pick * 2] % 8) * 15) - 1, 14, 11);
                            }
                            pick++;
                        }
                    }
                    // The frame count of animation 28 sets the modulus for the selector's frame
                    // index.
                    int frames = GameState.assets.spriteSheet.frameLength(28);
                    // The selector shows while fewer than two picks exist and is hidden one frame
                    // in seven. Frame 28 is used for the first pick and 29 for the second, placed
                    // at the cursor cell's offset.
                    if (MainCanvas.pickCount < 2 && (MainCanvas.blinkTimer % 7) < 6) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, MainCanvas.pickCount == 0 ? 28 : 29, MainCanvas.blinkTimer % frames, 9 + ((MainCanvas.tileCol % 8) * 20) - 1, 125 + (MainCanvas.tileRow * 15), 0, 0);
                    }
                }
                // Drawing ends and input is read in the same frame.
                MainCanvas.setMenuState(2, true, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            default:
                return;
        }
    }

    /**
     * Draws each screen that tick passes here; 123 handles its own keys inline, and every other
     * drawn screen ends by calling handleInput.
     */
    private static void paintScreen(int state) {
        switch (state) {
            case 51:
                if (MainCanvas.needsRedraw) {
                    GameScreen.drawBackground(false);
                    // On redraw with a target picked, bit i is set where the cursor unit is lower
                    // than the target on stat unitOrder[i]. Rows are 12 entries per unit, so
                    // cursor 2 starts at index 24.
                    MainCanvas.compareFlags = 0;
                    if (MainCanvas.selectedTarget != -1) {
                        int y1 = (0 + (MainCanvas.cursor * 12));
                        int y2 = (0 + (MainCanvas.selectedTarget * 12));
                        for (int i = 0; i < 6; i++) {
                            if (MainCanvas.unitStats[y1 + MainCanvas.unitOrder[i]] < MainCanvas.unitStats[y2 + MainCanvas.unitOrder[i]]) {
                                MainCanvas.compareFlags |= (byte) (1 << i);
                            }
                        }
                    }
                    // Without a save the screen is cleared. With one it is filled with a solid
                    // colour so the list stands alone.
                    if (!MainCanvas.hasSaveGame) {
                        MainCanvas.clearScreen();
                    } else {
                        MainCanvas.screenGraphics.setColor(112, 139, 66);
                        MainCanvas.screenGraphics.setClip(0, 0, 176, 220);
                        MainCanvas.screenGraphics.fillRect(0, 0, 176, 220);
                    }
                } else {
                    // Between full redraws only two 10 by 9 areas are repainted. In the saved-game
                    // case they are filled with the backdrop colour instead of the arrow images.
                    if (!MainCanvas.hasSaveGame) {
                        MainCanvas.screenGraphics.setClip(49, 40, 10, 9);
                        MainCanvas.screenGraphics.drawImage(MainCanvas.arrowImages[0], 0, 0, 0);
                        MainCanvas.screenGraphics.setClip(49, 194, 10, 9);
                        MainCanvas.screenGraphics.drawImage(MainCanvas.arrowImages[2], 0, 110, 0);
                    } else {
                        MainCanvas.screenGraphics.setColor(112, 139, 66);
                        MainCanvas.screenGraphics.setClip(49, 40, 10, 9);
                        MainCanvas.screenGraphics.fillRect(49, 40, 10, 9);
                        MainCanvas.screenGraphics.setClip(49, 194, 10, 9);
                        MainCanvas.screenGraphics.fillRect(49, 194, 10, 9);
                    }
                }
                GameScreen.drawUnitList();
                // The third flag is the inverse of hasSaveGame.
                MainCanvas.setMenuState(11, true, !MainCanvas.hasSaveGame);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 104:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                GameScreen.drawFramedBox(4, 31, 164, 76, 3, 7170676, 13816534);
                MainCanvas.screenGraphics.setColor(7170676);
                MainCanvas.screenGraphics.fillRect(87, 31, 2, 79);
                // The active side's name and unit are drawn on the left and the other side on the
                // right.
                MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.playerNames[Battle.activeSide], 40, 54, 1, 1, 1);
                MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.playerNames[1 - Battle.activeSide], 136, 54, 1, 1, 1);
                // In game mode 0 selectedUnits holds unit ids directly; in other modes it holds
                // board slots that are looked up in unitIds. The same rule appears wherever both
                // forms occur.
                GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[Battle.activeSide] : MainCanvas.unitIds[MainCanvas.selectedUnits[Battle.activeSide]], 34, 39, 0, false, true);
                GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[1 - Battle.activeSide] : MainCanvas.unitIds[MainCanvas.selectedUnits[1 - Battle.activeSide]], 129, 39, 0, false, true);
                MainCanvas.drawLabel(12, 13, 140, "", 1, true, true);
                // columnIndex runs over 0 to 3, and /2 and %2 split it into two bits. swapColumns
                // picks which bit goes left. Example: columnIndex 2 with swap gives sprite 77 on
                // the left and 76 on the right.
                MainCanvas.drawSprite(MainCanvas.screenGraphics, 76 + (MainCanvas.swapColumns ? MainCanvas.columnIndex / 2 : MainCanvas.columnIndex % 2), 62, 146, 1, 5, 1);
                MainCanvas.drawSprite(MainCanvas.screenGraphics, 76 + (MainCanvas.swapColumns ? MainCanvas.columnIndex % 2 : MainCanvas.columnIndex / 2), 114, 146, 1, 5, 1);
                ((GameState) GameState.currentScreen).animating = true;
                // The current screen is refreshed every other frame but advanced every frame.
                if ((MainCanvas.blinkTimer % 2) == 0) {
                    GameState.currentScreen.refresh();
                }
                GameState.currentScreen.advance(68, false);
                GameState.currentScreen.spriteSheet.drawUnit(MainCanvas.screenGraphics, 43, 94, ((GameState) GameState.currentScreen).flipA, ((GameState) GameState.currentScreen).flipB, GameState.currentScreen.frameIndex, Battle.activeSide);
                // The right unit is drawn with flipA inverted so the two face each other.
                GameState.currentScreen.spriteSheet.drawUnit(MainCanvas.screenGraphics, 133, 94, !((GameState) GameState.currentScreen).flipA, ((GameState) GameState.currentScreen).flipB, GameState.currentScreen.frameIndex, Battle.inactiveSide);
                MainCanvas.setMenuState(3, true, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 105:
                // The backdrop depends on hasSaveGame. The minimap panel is drawn only on full
                // redraws.
                GameScreen.drawBackground(MainCanvas.hasSaveGame);
                MainCanvas.clearScreen();
                if (MainCanvas.needsRedraw) {
                    GameScreen.drawFramedBox(6, 33, 160, 60, 4, 7104883, 13816534);
                    MainCanvas.screenGraphics.setColor(16777215);
                    MainCanvas.screenGraphics.fillRect(84, 36, 2, 57);
                    MainCanvas.screenGraphics.fillRect(84, 63, 84, 4);
                    ScreenRenderer.setViewBounds(4, 34, 80, 50);
                    MainCanvas.boardSprite.draw(MainCanvas.screenGraphics, 0, 18, 41, 0, 0, 0);
                    ScreenRenderer.drawMinimap();
                    GameScreen.drawFramedBox(6, 120, 160, 60, 4, 7104883, 16777215);
                }
                // Two rows. Row 0 is labelled with sideLabels[0] and row 1 with string 80 plus
                // choiceA. The cursor row uses the highlighted label style.
                int row = 0;
                while (row < 2) {
                    int labelY = 136 + (28 * row);
                    if (row == MainCanvas.cursor) {
                        MainCanvas.drawLabel(12, 13, labelY, row == 0 ? MainCanvas.sideLabels[0] : MainCanvas.getString(80 + MainCanvas.choiceA), 1, true, true);
                    } else {
                        MainCanvas.drawLabel(11, 14, labelY, row == 0 ? MainCanvas.sideLabels[0] : MainCanvas.getString(80 + MainCanvas.choiceA), 1, true, false);
                    }
                    MainCanvas.drawSprite(MainCanvas.screenGraphics, row == 0 ? 11 : 12, 88, 127 + (row * 28), 1, 1, 1);
                    // Row 0 shows valueA and row 1 valueB, 31 pixels lower.
                    ScreenRenderer.drawPipBar(92, 52 + (row == 0 ? 0 : 31) + 1, row == 0 ? 1 : 0, row == 0 ? MainCanvas.valueA : MainCanvas.valueB);
                    MainCanvas.drawSprite(MainCanvas.screenGraphics, 78 + (row == 0 ? 0 : 1), 124, 40 + (row == 0 ? 0 : 31), 1, 1, 1);
                    // Values are shown times ten. Because handleInput keeps valueA + valueB at 10,
                    // the two numbers sum to 100; for example, 7 and 3 show 70 and 30.
                    MainCanvas.drawText(MainCanvas.screenGraphics, "" + ((row == 0 ? MainCanvas.valueA : MainCanvas.valueB) * 10), 160, 52 + (row == 0 ? 0 : 31), 1, 1, 1);
                    row++;
                }
                MainCanvas.setMenuState(88, true, !MainCanvas.hasSaveGame);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 106:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                GameScreen.drawFramedBox(5, 82, 165, 100, 4, 7104883, 15394538);
                // showDetails chooses between the roster of sidePick and the match summary. Both
                // scroll by lowering MainCanvas.x one pixel per frame.
                if (MainCanvas.showDetails) {
                    GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 27, 0, 63, 56, 0, 0);
                    MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.playerNames[MainCanvas.sidePick], 118, 59, 1, 1, 0);
                    GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.sidePick, 70, 57, 0, true, false);
                    GameScreen.playCharacterAnimation(108, 57, 49, 4, 0);
                    MainCanvas.x--;
                    // Eleven lines, plus one for each substitution used by side 0. Example:
                    // substitutionsLeft 1 gives 13 lines.
                    int count = 11 + (MainCanvas.sidePick == 0 ? 3 - MainCanvas.substitutionsLeft : 0);
                    // When the last line has scrolled above y 84, the text origin jumps back to
                    // the bottom limit, 182 minus the font height minus 2.
                    if (MainCanvas.x + (count * 13) < 84) {
                        MainCanvas.x = (182 - MainCanvas.fontSizes[1]) - 2;
                    }
                    // Starts as the identity order of the 16 name slots; the recorded
                    // substitutions then reorder it.
                    byte[] slotOrder = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        slotOrder[i] = (byte) i;
                    }
                    // apply the substitutions recorded in slotMap
                    for (int i = 0; i < 3; i++) {
                        // Swaps pairs 0 and 3, 1 and 4, 2 and 5 of slotMap positions, only for
                        // side 0. An unused pair holds -1 and is skipped.
                        if (MainCanvas.slotMap[i] != -1 && MainCanvas.sidePick == 0) {
                            byte temp = slotOrder[MainCanvas.slotMap[i]];
                            slotOrder[MainCanvas.slotMap[i]] = slotOrder[MainCanvas.slotMap[i + 3]];
                            slotOrder[MainCanvas.slotMap[i + 3]] = temp;
                        }
                    }
                    for (int line = 0; line < count; line++) {
                        // Only lines between y 92 and the bottom limit are drawn, so scrolled-out
                        // lines are clipped by position.
                        if (MainCanvas.x + (line * 13) >= 92 && MainCanvas.x + (line * 13) <= (182 - MainCanvas.fontSizes[1]) - 2) {
                            MainCanvas.drawText(MainCanvas.screenGraphics, "" + (line + 1), 28, MainCanvas.x + (line * 13) + 3, 1, 0, 1);
                            // The first eleven lines come from the army's units. Lines beyond show
                            // string 296 and extraCount.
                            MainCanvas.drawText(MainCanvas.screenGraphics, line < 11 ? MainCanvas.getString(119 + Battle.armies[MainCanvas.sidePick].units[line].unitType) : MainCanvas.getString(296), 48, MainCanvas.x + (line * 13) + 3, 1, 0, 1);
                            MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.names[MainCanvas.sidePick][slotOrder[line]], 98, MainCanvas.x + (line * 13) + 3, 1, 1, 1);
                            MainCanvas.drawText(MainCanvas.screenGraphics, "" + (line < 11 ? Battle.armies[MainCanvas.sidePick].units[line].count : MainCanvas.extraCount) + MainCanvas.getString(297), 148, MainCanvas.x + (line * 13) + 3, 1, 2, 1);
                        }
                    }
                } else {
                    // Unit ids are resolved as on the versus screen: direct in game mode 0,
                    // through unitIds otherwise.
                    int leftUnit = MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[Battle.activeSide] : MainCanvas.unitIds[MainCanvas.selectedUnits[Battle.activeSide]];
                    GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 27, 0, -49, 56, 0, 0);
                    GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 27, 0, 115, 56, 0, 0);
                    GameScreen.drawIcon(MainCanvas.screenGraphics, leftUnit, 34, 57, 0, false, true);
                    MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.unitLabelsShort[leftUnit], 6, 59 + MainCanvas.yOffsets[1] - 3, 1, 0, 0);
                    int rightUnit = MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[Battle.inactiveSide] : MainCanvas.unitIds[MainCanvas.selectedUnits[Battle.inactiveSide]];
                    GameScreen.drawIcon(MainCanvas.screenGraphics, rightUnit, 131, 57, 0, false, true);
                    MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.unitLabelsShort[rightUnit], 170, 59 + MainCanvas.yOffsets[1] - 3, 1, 2, 0);
                    // swapColumns decides which player's score comes first around separator string
                    // 291.
                    MainCanvas.drawText(MainCanvas.screenGraphics, "" + (MainCanvas.swapColumns ? Battle.playerA.score : Battle.playerB.score) + MainCanvas.getString(291) + (MainCanvas.swapColumns ? Battle.playerB.score : Battle.playerA.score), 88, 55, 0, 1, 0);
                    int lineCount;
                    // menuMode 100 shows 10 lines, a combined score above 100 shows 110, and
                    // otherwise 10 lines plus the log entries. Tutorials drop 10 from any of
                    // these.
                    if (MainCanvas.menuMode == 100) {
                        lineCount = 10;
                    } else if (Battle.playerA.score + Battle.playerB.score > 100) {
                        lineCount = 110;
                    } else {
                        lineCount = 10 + MainCanvas.visibleCount;
                    }
                    if (MainCanvas.isTutorial) {
                        lineCount -= 10;
                    }
                    int logCount = MainCanvas.visibleCount;
                    MainCanvas.x--;
                    if (MainCanvas.x + (lineCount * 13) < 84) {
                        MainCanvas.x = (182 - MainCanvas.fontSizes[1]) - 2;
                    }
                    for (int line = 0; line < lineCount; line++) {
                        int stat = line - logCount;
                        if (MainCanvas.x + (line * 13) >= 92 && MainCanvas.x + (line * 13) <= (182 - MainCanvas.fontSizes[1]) - 2) {
                            String text = MainCanvas.getString(158 + stat);
                            MainCanvas.screenGraphics.setColor(16777215);
                            // Each visible line gets a white bar behind it before its text.
                            MainCanvas.screenGraphics.fillRect(9, (MainCanvas.x + (line * 13)) - 1, 161, 9);
                            // Log lines discard the stat string fetched above and build their own
                            // text.
                            if (line < logCount) {
                                text = "";
                                // Each log entry is six bytes. A prefix (string 276) is added when
                                // bytes 0 and 2 differ.
                                if (MainCanvas.moveLog[line * 6] != MainCanvas.moveLog[(line * 6) + 2]) {
                                    text = text + MainCanvas.getString(276);
                                }
                                // With byte 2 at 0, the unit is found by matching byte 1 against
                                // field 8 of each of the 16 units' stat rows. Otherwise byte 1
                                // indexes names[1] directly.
                                if (MainCanvas.moveLog[(line * 6) + 2] == 0) {
                                    for (int unit = 0; unit < 16; unit++) {
                                        if (MainCanvas.moveLog[(line * 6) + 1] == MainCanvas.unitStats[0 + (unit * 12) + 8]) {
                                            text = text + MainCanvas.names[0][unit] + " ";
                                            break;
                                        }
                                    }
                                } else {
                                    text = text + MainCanvas.names[1][MainCanvas.moveLog[(line * 6) + 1]] + " ";
                                }
                                // Byte 3 at -1 appends string 114, -2 appends nothing, and any
                                // other value is appended as a number followed by an apostrophe.
                                if (MainCanvas.moveLog[(line * 6) + 3] == -1) {
                                    text = text + MainCanvas.getString(114);
                                } else if (MainCanvas.moveLog[(line * 6) + 3] != -2) {
                                    text = text + " " + MainCanvas.moveLog[(line * 6) + 3] + "'";
                                }
                            }
                            if (line > logCount - 1) {
                                int leftValue = MainCanvas.statTable[Battle.activeSide][stat];
                                int rightValue = MainCanvas.statTable[Battle.inactiveSide][stat];
                                // stats 8 and 9 are shown as percentages of the stat two places further
                                if (stat == 8 || stat == 9) {
                                    // Example: stat 8 at 12 with stat 10 at 48 shows 25%. A zero
                                    // divisor shows 0 and avoids division by zero.
                                    leftValue = MainCanvas.statTable[Battle.activeSide][stat + 2] == 0 ? 0 : (100 * MainCanvas.statTable[Battle.activeSide][stat]) / MainCanvas.statTable[Battle.activeSide][stat + 2];
                                    rightValue = MainCanvas.statTable[Battle.inactiveSide][stat + 2] == 0 ? 0 : (100 * MainCanvas.statTable[Battle.inactiveSide][stat]) / MainCanvas.statTable[Battle.inactiveSide][stat + 2];
                                }
                                // Stats above 7 get a percent sign. The larger side is drawn in
                                // style 2 and a tie leaves both in style 1.
                                MainCanvas.drawText(MainCanvas.screenGraphics, "" + leftValue + (stat > 7 ? '%' : ' '), 18, MainCanvas.x + (line * 13), 1, 0, leftValue > rightValue ? 2 : 1);
                                MainCanvas.drawText(MainCanvas.screenGraphics, "" + rightValue + (stat > 7 ? '%' : ' '), 158, MainCanvas.x + (line * 13), 1, 2, leftValue < rightValue ? 2 : 1);
                            }
                            MainCanvas.drawText(MainCanvas.screenGraphics, text, 88, MainCanvas.x + (line * 13), 1, 1, 1);
                        }
                    }
                }
                MainCanvas.setMenuState(7, false, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 110:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                if (MainCanvas.needsRedraw) {
                    GameScreen.drawFramedBox(7, 110, 158, 73, 4, 7104883, 13816534);
                    // Cursor 0 describes a new game, with the sprite and text chosen by whether
                    // the level is below 3. Cursor 1 shows the saved unit only when continuing is
                    // possible; otherwise it shows string 150 or 152.
                    if (MainCanvas.cursor == 0) {
                        MainCanvas.drawSprite(MainCanvas.screenGraphics, 149 + ((MainCanvas.levelNumber < 3 ? 0 : 1) * 2), 88, 120, 1, 1, 1);
                        MainCanvas.drawSprite(MainCanvas.screenGraphics, 153, 88, 138, 1, 1, 1);
                        String newText = MainCanvas.formatText(MainCanvas.getString(154), 138);
                        ScreenRenderer.drawWrappedText(newText, 88, 156, 10, 1, 1, 1, -1);
                    } else if (MainCanvas.canContinue && MainCanvas.battleStep >= 0) {
                        GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.unitIds[MainCanvas.selectedUnits[0]], 55, 129 + MainCanvas.fontSizes[1] - MainCanvas.yOffsets[1] - 10, 0, false, false);
                        ScreenRenderer.loadSlot(0, MainCanvas.unitIds[MainCanvas.selectedUnits[0]], 0);
                        MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.playerNames[0], 84, 129, 1, 0, 1);
                    } else {
                        String noSaveText = MainCanvas.formatText(MainCanvas.getString(150 + ((MainCanvas.levelNumber < 3 ? 0 : 1) * 2)), 138);
                        ScreenRenderer.drawWrappedText(noSaveText, 88, 130, 10, 1, 1, 1, -1);
                    }
                }
                // Two entries, matching the cursor bound of 2 in handleInput for this screen.
                MainCanvas.menuItems = new int[]{96, 97};
                ScreenRenderer.drawMenuItems(30, 60, 2, MainCanvas.cursor, MainCanvas.menuItems);
                // The last flag is true when the cursor is on the first entry, or when a continue
                // is available (battleStep not -1 and canContinue).
                MainCanvas.setMenuState(97, true, (MainCanvas.battleStep != -1 && MainCanvas.canContinue) || MainCanvas.cursor == 0);
                handleInput();
                return;
            case 111:
            case 122:
                // No drawing: these screens act straight away in handleInput, on the first frame
                // after entry.
                handleInput();
                return;
            case 112:
                MainCanvas.clearScreen();
                // messageTicks counts frames on this message; setState resets it to 0.
                MainCanvas.messageTicks++;
                MainCanvas.setMenuState(135, false, true);
                // The message is string 302, then the level's name string (30 plus levelNumber),
                // then string 303.
                String levelText = MainCanvas.getString(302) + MainCanvas.getString(30 + MainCanvas.levelNumber) + MainCanvas.getString(303);
                ScreenRenderer.drawWrappedText(levelText, 88, 70, 20, 1, 1, 1, -1);
                handleInput();
                return;
            case 113:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // The dialog box appears only after showDialog is raised and the first confirm
                // sets dialogConfirm. Otherwise the help screen is shown.
                if (MainCanvas.showDialog && MainCanvas.dialogConfirm) {
                    String message = MainCanvas.formatText(MainCanvas.getString(223), 124);
                    // The measured result of the formatted message sets the box height.
                    int lineCount = MainCanvas.textWidth(message);
                    // Example: font height 10 and 3 lines give halfHeight 20 + 10 × 7 / 2 = 55, so
                    // the box spans y 55 to 165 around centre 110.
                    int halfHeight = 20 + ((MainCanvas.fontSizes[1] * (lineCount + 4)) / 2);
                    GameScreen.drawFramedBox(18, 110 - halfHeight, 140, halfHeight << 1, 4, 7104883, 13816534);
                    MainCanvas.drawLabel(27, 33, 153, MainCanvas.getString(134), 0, false, false);
                    ScreenRenderer.drawTextBlock(message, 88, (110 - halfHeight) + 16, MainCanvas.fontSizes[1], 1, 0, -1);
                    ScreenRenderer.loadSlot(1, MainCanvas.dialogIndex, 0);
                    // Adds 25 pixels to the name's width for the icon and gaps. Icon and name are
                    // then centred together across the 176-pixel width.
                    int nameWidth = GameScreens.measureText(MainCanvas.playerNames[1], 1) + 13 + 4 + 2 + 6;
                    int nameY = ((110 + halfHeight) - 16) - 20;
                    MainCanvas.drawText(MainCanvas.screenGraphics, MainCanvas.playerNames[1], ((176 + nameWidth) >> 1) - 2, nameY, 1, 6, 0);
                    GameScreen.drawIcon(MainCanvas.screenGraphics, MainCanvas.dialogIndex, ((176 - nameWidth) >> 1) + 4, nameY - 5, 0, false, true);
                } else {
                    GameScreens.drawHelpScreen();
                }
                MainCanvas.setMenuState(39, false, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 114:
            case 126:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                // The move list shows before step 3, in game mode 2, and always on screen 126.
                // Otherwise the bracket is drawn.
                if (MainCanvas.battleStep < 3 || MainCanvas.gameMode == 2 || MainCanvas.state == 126) {
                    GameScreens.drawMoveList();
                } else {
                    ScreenRenderer.drawBracket();
                }
                // The title is string 5 below level 2 and string 6 from level 2 on.
                MainCanvas.setMenuState(5 + (MainCanvas.levelNumber < 2 ? 0 : 1), true, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 115:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                ScreenRenderer.drawMenu();
                MainCanvas.setMenuState(8, false, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 116:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                ScreenRenderer.drawMenu();
                MainCanvas.setMenuState(5 + (MainCanvas.levelNumber < 2 ? 0 : 1), true, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 119:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                ScreenRenderer.showMessage(196, 27);
                MainCanvas.setMenuState(27, true, false);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 120:
                GameScreen.drawBackground(MainCanvas.hasSaveGame);
                MainCanvas.clearScreen();
                // battleKind 2 or 6 limits the options menu to its last entries.
                boolean limited = MainCanvas.battleKind == 2 || MainCanvas.battleKind == 6;
                // Without a save, 6 entries. With a save, 4, or 2 when limited. handleInput bounds
                // the cursor with the same rule.
                int i = MainCanvas.hasSaveGame ? limited ? 2 : 4 : 6;
                MainCanvas.menuItems = new int[i];
                for (int item = 0; item < i; item++) {
                    // Item ids start at 35, shifted by 2 when limited. The limited menu therefore
                    // shows ids 37 and 38, the same as entries 2 and 3 of the full list.
                    MainCanvas.menuItems[item] = 35 + item + (limited ? 2 : 0);
                }
                // Centred like the settings box: 6 entries give dy 51 and 4 give 67.
                int dy = 99 - (8 * i);
                GameScreen.drawFramedBox(4, dy, 162, (i * 18) + 6, 4, 7104883, 16777215);
                for (int item = 0; item < i; item++) {
                    int rowY = dy + 7 + (item * 18);
                    if (item == MainCanvas.cursor) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 12, 0, 12, rowY, 0, 0);
                    } else {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 11, 0, 12, rowY, 0, 0);
                    }
                    // Toggle rows (1 when limited, otherwise 3) get the switch frame and an
                    // animation on the cursor row.
                    if (item < (limited ? 1 : 3)) {
                        GameState.assets.spriteSheet.drawFrame(MainCanvas.screenGraphics, 8, 0, 98, rowY + 1, 0, 0);
                        if (item == MainCanvas.cursor) {
                            GameScreen.playCharacterAnimation(126, rowY + 1, 27, 1, 0);
                        }
                    }
                    boolean isCursor = item == MainCanvas.cursor;
                    MainCanvas.drawSprite(MainCanvas.screenGraphics, MainCanvas.menuItems[item], 20, rowY + 6, 1, 4, isCursor ? 0 : 1);
                    if (item < (limited ? 1 : 3)) {
                        // Row 0 reflects musicOn in the limited menu, because of the shift of 2,
                        // and helpOn otherwise. Rows 1 and 2 reflect sfxOn and musicOn.
                        boolean enabled = (item == 0 && (limited ? MainCanvas.musicOn : MainCanvas.helpOn)) || (item == 1 && MainCanvas.sfxOn) || (item == 2 && MainCanvas.musicOn);
                        // Sprite 146 shows an enabled switch and 147 a disabled one.
                        MainCanvas.drawSprite(MainCanvas.screenGraphics, 146 + (enabled ? 0 : 1), 126, rowY + 6, 1, 5, 1);
                    }
                }
                // The last flag is true only when the cursor is past the toggle rows, on an entry
                // that opens another screen.
                MainCanvas.setMenuState(25, true, MainCanvas.cursor > (limited ? 0 : 2));
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 121:
                GameScreen.drawBackground(MainCanvas.hasSaveGame);
                MainCanvas.clearScreen();
                ScreenRenderer.showMessage(222, 37);
                MainCanvas.setMenuState(38, true, false);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            case 123:
                GameScreen.drawBackground(false);
                MainCanvas.clearScreen();
                GameScreen.drawFramedBox(4, 40, 163, 140, 4, 7104883, 13816534);
                // Without moves and outside placement, the text is string 189 plus moveSide.
                // Otherwise the level is added too, with level 4 counting as 3. Example: moveSide
                // 3 at level 2 gives string 194.
                if (!MainCanvas.hasMoves && !MainCanvas.inPlacement) {
                    String sideText = MainCanvas.getString(189 + MainCanvas.moveSide);
                    ScreenRenderer.drawTextBlock(sideText, 16, 54, MainCanvas.fontSizes[1], 0, 1, -1);
                } else {
                    String levelSideText = MainCanvas.getString(189 + MainCanvas.moveSide + (MainCanvas.levelNumber == 4 ? MainCanvas.levelNumber - 1 : MainCanvas.levelNumber));
                    ScreenRenderer.drawTextBlock(levelSideText, 6 + ((MainCanvas.hasMoves || MainCanvas.inPlacement) ? 10 : 5), 50, MainCanvas.fontSizes[1], 0, 1, -1);
                }
                // The title is 187 when moves exist or placement is running, otherwise 186.
                MainCanvas.setMenuState(186 + ((MainCanvas.hasMoves || MainCanvas.inPlacement) ? 1 : 0), true, true);
                MainCanvas.needsRedraw = false;
                // Keys are handled inline here rather than in handleInput. Confirm goes to
                // settings (102) when moves or placement exist, else to 122; mask 4096 returns to
                // returnState.
                if (MainCanvas.wasPressed(8448)) {
                    setState((MainCanvas.hasMoves || MainCanvas.inPlacement) ? 102 : 122);
                    return;
                } else if (MainCanvas.wasPressed(4096)) {
                    setState(MainCanvas.returnState);
                    return;
                } else {
                    return;
                }
            case 124:
                // In the submenu the world backdrop is redrawn only on full redraws. Outside it
                // the screen is cleared every frame.
                if (MainCanvas.inSubmenu) {
                    if (MainCanvas.needsRedraw) {
                        MainCanvas.resetScreenView();
                        GameScreen.drawBackground(true);
                    }
                } else {
                    GameScreen.drawBackground(MainCanvas.hasSaveGame);
                    MainCanvas.clearScreen();
                }
                MainCanvas.menuItems = new int[]{132, 133};
                ScreenRenderer.drawMenuItems(28, 70, 2, MainCanvas.cursor, MainCanvas.menuItems);
                // The title is string 94 plus slotIndex, so the same screen asks two different
                // questions.
                MainCanvas.setMenuState(94 + MainCanvas.slotIndex, false, true);
                MainCanvas.needsRedraw = false;
                handleInput();
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on MainCanvas.state as it stands after drawing. Most branches call setState,
     * which resets the cursor, so any cursor change that must stick comes after that call.
     */
    private static void handleInput() {
        switch (MainCanvas.state) {
            case 15:
                if (MainCanvas.wasPressed(8448)) {
                    // Cursor 0 turns music on and any other entry turns it off, then the main menu
                    // opens.
                    MainCanvas.musicOn = MainCanvas.cursor == 0;
                    setState(101);
                    return;
                }
                return;
            case 51:
                // Mask 4096 leaves the list: to 3 with a save, to 105 in game mode 0, or to 139.
                // The cursor is set to 1 after setState, which zeroed it.
                if (MainCanvas.wasPressed(4096)) {
                    setState(MainCanvas.hasSaveGame ? 3 : MainCanvas.gameMode == 0 ? 105 : 139);
                    MainCanvas.selectedTarget = -1;
                    MainCanvas.menuScroll = 0;
                    MainCanvas.cursor = 1;
                    MainCanvas.wasInMenu = false;
                }
                // The first key after arriving from screen 105 (wasInMenu), other than mask 256,
                // clears that flag and puts the cursor on the first unit.
                if (MainCanvas.anyKeyPressed() && !MainCanvas.wasPressed(256) && MainCanvas.wasInMenu && !MainCanvas.hasSaveGame) {
                    MainCanvas.wasInMenu = false;
                    MainCanvas.cursor = 0;
                    MainCanvas.needsRedraw = true;
                } else if (MainCanvas.wasPressed(16)) {
                    // The list has 16 units in an 11-row window. When the cursor is on the bottom
                    // visible row the window scrolls; at scroll 5 (rows 5 to 15) it returns to 0.
                    // Example: cursor 10 at scroll 0 gives scroll 1 and cursor 11.
                    if (MainCanvas.cursor == MainCanvas.menuScroll + 10) {
                        if (MainCanvas.menuScroll == 5) {
                            MainCanvas.menuScroll = 0;
                        } else {
                            MainCanvas.menuScroll++;
                        }
                    }
                    int next = MainCanvas.cursor + 1;
                    MainCanvas.cursor = next;
                    MainCanvas.cursor = MainCanvas.wrapIndex(next, 16);
                    // optionTimer is reset to 67 on each cursor move in either direction.
                    MainCanvas.optionTimer = 67;
                    MainCanvas.needsRedraw = true;
                } else if (MainCanvas.wasPressed(1)) {
                    // When the cursor is on the top visible row the window scrolls up; from scroll
                    // 0 it jumps to scroll 5, which shows the last rows.
                    if (MainCanvas.cursor == MainCanvas.menuScroll) {
                        if (MainCanvas.menuScroll == 0) {
                            MainCanvas.menuScroll = 5;
                        } else {
                            MainCanvas.menuScroll--;
                        }
                    }
                    int previous = MainCanvas.cursor - 1;
                    MainCanvas.cursor = previous;
                    MainCanvas.cursor = MainCanvas.wrapIndex(previous, 16);
                    MainCanvas.optionTimer = 67;
                    MainCanvas.needsRedraw = true;
                }
                if ((MainCanvas.wasPressed(8192) && !MainCanvas.hasSaveGame) || MainCanvas.wasPressed(256)) {
                    // Mask 256 works as a two-press swap. The first press marks a unit, a press on
                    // a different unit calls moveTile, and a press on the same unit cancels.
                    if (MainCanvas.wasPressed(256) && (!MainCanvas.wasInMenu || MainCanvas.hasSaveGame)) {
                        if (MainCanvas.selectedTarget == -1) {
                            MainCanvas.selectedTarget = MainCanvas.cursor;
                        } else if (MainCanvas.selectedTarget != MainCanvas.cursor) {
                            ScreenRenderer.moveTile(MainCanvas.selectedTarget, MainCanvas.cursor);
                            MainCanvas.selectedTarget = -1;
                        } else if (MainCanvas.selectedTarget == MainCanvas.cursor) {
                            MainCanvas.selectedTarget = -1;
                            MainCanvas.needsRedraw = true;
                        }
                        MainCanvas.needsRedraw = true;
                    } else {
                        // Otherwise the list is confirmed and a battle starts in mode 6 with
                        // battleKind 0. At level 2, from step 3 without altStep, unitFlags columns
                        // 5 and 6 are cleared for every board slot first.
                        MainCanvas.battleKind = 0;
                        MainCanvas.selectedTarget = -1;
                        MainCanvas.menuScroll = 0;
                        if (MainCanvas.levelNumber == 2 && MainCanvas.battleStep >= 3 && !MainCanvas.altStep) {
                            for (int group = 0; group < MainCanvas.boardSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    MainCanvas.unitFlags[(group * 4) + member][5] = 0;
                                    MainCanvas.unitFlags[(group * 4) + member][6] = 0;
                                }
                            }
                        }
                        setMode(6);
                    }
                }
                // Mask 512 drops a pending selection without moving anything.
                if (MainCanvas.wasPressed(512) && MainCanvas.selectedTarget >= 0) {
                    MainCanvas.selectedTarget = -1;
                    MainCanvas.needsRedraw = true;
                    return;
                }
                return;
            case 101:
                // returnState is written on every frame here, so settings and other screens opened
                // from the main menu can return to it.
                MainCanvas.returnState = 101;
                if (MainCanvas.wasPressed(16)) {
                    MainCanvas.needsRedraw = true;
                    // With five entries and a window of five, scrolling has no effect; the cursor
                    // position alone matters.
                    if (MainCanvas.cursor == (MainCanvas.mainScroll + 5) - 1) {
                        if (MainCanvas.mainScroll == 0) {
                            MainCanvas.mainScroll = 0;
                        } else {
                            MainCanvas.mainScroll++;
                        }
                    }
                    MainCanvas.cursor++;
                    MainCanvas.cursor = MainCanvas.wrapIndex(MainCanvas.cursor, 5);
                    return;
                }
                if (MainCanvas.wasPressed(1)) {
                    MainCanvas.needsRedraw = true;
                    if (MainCanvas.cursor == MainCanvas.mainScroll) {
                        if (MainCanvas.mainScroll == 0) {
                            MainCanvas.mainScroll = 0;
                        } else {
                            MainCanvas.mainScroll--;
                        }
                    }
                    MainCanvas.cursor--;
                    MainCanvas.cursor = MainCanvas.wrapIndex(MainCanvas.cursor, 5);
                    return;
                } else if (MainCanvas.wasPressed(8448)) {
                    // lastChoice is stored so that setState(101) can restore the cursor on return.
                    MainCanvas.lastChoice = MainCanvas.cursor;
                    MainCanvas.fromLoad = false;
                    MainCanvas.swapColumns = true;
                    MainCanvas.needsRedraw = true;
                    // Entering 101 through setState already set gameMode to 0, so the grid setup
                    // in setState(103) uses mode-0 columns. gameMode is written again afterwards
                    // for clarity of the new run.
                    if (MainCanvas.cursor == 0) {
                        setState(103);
                        MainCanvas.gameMode = 0;
                        return;
                    } else if (MainCanvas.cursor == 1) {
                        setState(137);
                        return;
                    } else if (MainCanvas.cursor == 1) {
                        setState(131);
                        return;
                    } else if (MainCanvas.cursor == 2) {
                        setState(120);
                        return;
                    } else if (MainCanvas.cursor == 3) {
                        setState(119);
                        return;
                    } else if (MainCanvas.cursor == 4) {
                        // slotIndex 1 selects the second title of screen 124; setState(124) also
                        // places the cursor on the second entry.
                        MainCanvas.slotIndex = 1;
                        setState(124);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 102:
                // Confirm is mask 256, or mask 8192 unless the screen was opened from options;
                // from options, mask 4096 confirms instead.
                if (MainCanvas.wasPressed(256) || ((MainCanvas.returnState != 120 && MainCanvas.wasPressed(8192)) || (MainCanvas.returnState == 120 && MainCanvas.wasPressed(4096)))) {
                    MainCanvas.needsRedraw = true;
                    // Settings are saved before the random placeholders are resolved, then both
                    // preview slots are loaded using the two bits of columnIndex.
                    GameScreen.saveOrLoadGame(true);
                    if (MainCanvas.setupC == 2) {
                        // A stored setupC of 2 becomes a random 0 or 1 for this game only; the
                        // displayed setting is rebuilt from the saved value.
                        MainCanvas.setupC = MainCanvas.randomRange(0, 1);
                    }
                    ScreenRenderer.loadSlot(0, MainCanvas.selectedUnits[0], MainCanvas.columnIndex / 2);
                    ScreenRenderer.loadSlot(1, MainCanvas.selectedUnits[1], MainCanvas.columnIndex % 2);
                    // From options, the screen returns there and saves a second time.
                    if (MainCanvas.returnState == 120) {
                        setState(MainCanvas.returnState);
                        GameScreen.saveOrLoadGame(true);
                        return;
                    }
                    // Game mode 0 continues to the formation screen with balanced values (5 and 5,
                    // preset 2). Other modes return to the unit picker.
                    if (MainCanvas.gameMode == 0) {
                        MainCanvas.choiceA = 2;
                        MainCanvas.valueA = 5;
                        MainCanvas.valueB = 5;
                        setState(105);
                    } else {
                        setState(103);
                    }
                    if (MainCanvas.setupD == 4) {
                        MainCanvas.setupD = MainCanvas.randomRange(0, 3);
                    }
                    // timeRemaining is in milliseconds: a limit of 5 gives 5 × 60 × 1000 = 300000.
                    MainCanvas.timeRemaining = MainCanvas.timeLimits[MainCanvas.timeIndex] * 60 * 1000;
                    if (MainCanvas.gameMode == 0) {
                        // In game mode 0, undo and redo are both allowed only when setupB is 0.
                        MainCanvas.canRedo = MainCanvas.canUndo = MainCanvas.setupB == 0;
                        return;
                    }
                    return;
                }
                if (MainCanvas.wasPressed(4096)) {
                    MainCanvas.needsRedraw = true;
                    if (MainCanvas.returnState == 120) {
                        setState(MainCanvas.returnState);
                        return;
                    } else {
                        // Back goes to the versus screen (104) in game mode 0 and to returnState
                        // otherwise.
                        setState(MainCanvas.gameMode == 0 ? 104 : MainCanvas.returnState);
                        return;
                    }
                }
                return;
            case 103:
                if (MainCanvas.gameMode == 1 || MainCanvas.gameMode == 2) {
                    // In modes 1 and 2, mask 2048 switches between the grid and the slot list.
                    // Turning the list on clears any pick and puts the list cursor at the top.
                    if (MainCanvas.wasPressed(2048)) {
                        MainCanvas.pickMode = !MainCanvas.pickMode;
                        MainCanvas.needsRedraw = true;
                        if (MainCanvas.pickMode) {
                            MainCanvas.pickLocked = false;
                            MainCanvas.pickTile = -1;
                            MainCanvas.cursor = 0;
                            MainCanvas.scrollOffset = 0;
                            MainCanvas.cursorCol = 0;
                        }
                    }
                    if (MainCanvas.wasPressed(8192)) {
                        MainCanvas.needsRedraw = true;
                        // Once every board slot is filled, the selected slot becomes the player's
                        // unit. Levels above 2 go to 122 and others to 111.
                        if (MainCanvas.placedCount == MainCanvas.boardSize) {
                            MainCanvas.selectedUnits[0] = MainCanvas.selectedUnitId;
                            setState(MainCanvas.levelNumber > 2 ? 122 : 111);
                        } else {
                            // If nothing is placed yet, the list is open and no pick is locked,
                            // the player's unit gets a random slot before the board is filled.
                            if (MainCanvas.placedCount == 0 && MainCanvas.pickMode && !MainCanvas.pickLocked) {
                                MainCanvas.selectedUnitId = MainCanvas.randomRange(0, MainCanvas.boardSize - 1);
                                MainCanvas.unitIds[MainCanvas.selectedUnitId] = (byte) MainCanvas.pickTile;
                                MainCanvas.placedCount++;
                            }
                            ScreenRenderer.initBoard(true, MainCanvas.boardSize);
                            MainCanvas.pickTile = -1;
                            if (!MainCanvas.pickMode) {
                                MainCanvas.pickMode = true;
                            }
                        }
                    }
                }
                // Confirm is mask 256, or mask 8192 in game mode 0 only.
                if (MainCanvas.wasPressed(256) || (MainCanvas.wasPressed(8192) && MainCanvas.gameMode == 0)) {
                    MainCanvas.needsRedraw = true;
                    if (MainCanvas.gameMode == 1 || MainCanvas.gameMode == 2) {
                        // Group length as in paintSetup: 4 for levels 1 and 2, else half the
                        // board.
                        int columns = MainCanvas.levelNumber <= 2 ? 4 : MainCanvas.boardSize >> 1;
                        if (MainCanvas.pickMode) {
                            // The first press records slot cursor × columns + cursorCol; for
                            // example cursor 2, column 1 with 4 columns gives 9. A second press
                            // swaps that slot with the one under the cursor.
                            if (MainCanvas.pickTile == -1) {
                                MainCanvas.pickTile = (MainCanvas.cursor * columns) + MainCanvas.cursorCol;
                                MainCanvas.pickLocked = true;
                            } else {
                                ScreenRenderer.swapSlots((byte) MainCanvas.pickTile, (byte) ((MainCanvas.cursor * columns) + MainCanvas.cursorCol));
                            }
                        } else {
                            // Confirming in the grid opens the list carrying the grid unit as
                            // pickTile, not yet locked.
                            MainCanvas.pickMode = true;
                            MainCanvas.pickTile = MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol];
                            MainCanvas.cursor = 0;
                            MainCanvas.pickLocked = false;
                        }
                        MainCanvas.advanceTurn();
                        return;
                    }
                    // Game mode 0: stores this pick's grid row and column and takes the grid unit
                    // as the chosen one.
                    MainCanvas.lastPositions[MainCanvas.pickCount * 2] = MainCanvas.tileRow;
                    MainCanvas.lastPositions[(MainCanvas.pickCount * 2) + 1] = MainCanvas.tileCol;
                    MainCanvas.selectedUnits[MainCanvas.pickCount] = MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol];
                    if (MainCanvas.pickCount == 0) {
                        MainCanvas.pickCount++;
                        // The second pick starts at column 0 of the first pick's page, row 0.
                        // Example: tileCol 19 gives rowStart 16.
                        MainCanvas.rowStart = (MainCanvas.tileCol >> 3) << 3;
                        MainCanvas.tileRow = 0;
                        MainCanvas.tileCol = MainCanvas.rowStart;
                        int startCol = MainCanvas.tileCol;
                        // If that first cell holds the same unit as pick 1, the cursor starts one
                        // column further.
                        MainCanvas.tileCol = startCol + (MainCanvas.selectedUnits[0] == MainCanvas.tileGrid[MainCanvas.tileRow][startCol] ? 1 : 0);
                        MainCanvas.lastPositions[2] = MainCanvas.tileRow;
                        MainCanvas.lastPositions[3] = MainCanvas.tileCol;
                        MainCanvas.selectedUnits[1] = MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol];
                        ScreenRenderer.loadSlot(MainCanvas.pickCount, MainCanvas.selectedUnits[1], 0);
                        return;
                    }
                    MainCanvas.columnIndex = 0;
                    // If both units share a start position, columnIndex 1 is used and side 1 is
                    // reloaded with column bit 1.
                    if (MainCanvas.startPositions[0] == MainCanvas.startPositions[1]) {
                        MainCanvas.columnIndex = 1;
                        ScreenRenderer.loadSlot(1, MainCanvas.selectedUnits[1], 1);
                    }
                    setState(104);
                    return;
                } else if (MainCanvas.wasPressed(4096)) {
                    MainCanvas.pickMode = false;
                    MainCanvas.needsRedraw = true;
                    // Back undoes the second pick, restoring the first pick's cell and preview.
                    // With no picks it leaves: tutorial to 137, game mode 0 to 101, other modes to
                    // 102.
                    if (MainCanvas.pickCount > 0) {
                        MainCanvas.pickCount--;
                        MainCanvas.tileRow = MainCanvas.lastPositions[MainCanvas.pickCount * 2];
                        MainCanvas.tileCol = MainCanvas.lastPositions[(MainCanvas.pickCount * 2) + 1];
                        ScreenRenderer.loadSlot(MainCanvas.pickCount, MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol], 0);
                        return;
                    }
                    setState(MainCanvas.gameMode == 0 ? MainCanvas.isTutorial ? 137 : 101 : 102);
                    return;
                } else if (MainCanvas.wasPressed(85)) {
                    if (!MainCanvas.pickMode) {
                        if (MainCanvas.pickCount < 2) {
                            MainCanvas.needsRedraw = true;
                            // Mask 4 moves one column, wrapping from maxCol to minCol. Landing on
                            // an empty or blocked cell drops to row 0, and an empty row 0 sends
                            // the cursor back to minCol.
                            if (MainCanvas.wasPressed(4)) {
                                MainCanvas.tileCol++;
                                if (MainCanvas.tileCol > MainCanvas.maxCol) {
                                    MainCanvas.tileCol = MainCanvas.minCol;
                                }
                                if (MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol] == -1 || MainCanvas.isBlocked(MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol])) {
                                    MainCanvas.tileRow = 0;
                                    if (MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol] == -1) {
                                        MainCanvas.tileCol = MainCanvas.minCol;
                                    }
                                }
                            } else if (MainCanvas.wasPressed(64)) {
                                // Mask 64 moves back a column, wrapping to maxCol. An empty row-0
                                // cell then moves the cursor back 7 more columns.
                                MainCanvas.tileCol--;
                                if (MainCanvas.tileCol < MainCanvas.minCol) {
                                    MainCanvas.tileCol = MainCanvas.maxCol;
                                }
                                if (MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol] == -1 || MainCanvas.isBlocked(MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol])) {
                                    MainCanvas.tileRow = 0;
                                    if (MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol] == -1) {
                                        MainCanvas.tileCol -= 7;
                                    }
                                }
                            } else if (MainCanvas.wasPressed(1)) {
                                if (MainCanvas.tileRow > 0) {
                                    MainCanvas.tileRow--;
                                }
                            } else if (MainCanvas.wasPressed(16) && MainCanvas.tileRow < 3 && MainCanvas.tileGrid[MainCanvas.tileRow + 1][MainCanvas.tileCol] != -1 && !MainCanvas.isBlocked(MainCanvas.tileGrid[MainCanvas.tileRow + 1][MainCanvas.tileCol])) {
                                MainCanvas.tileRow++;
                            }
                            // Every grid move previews the unit under the cursor and stores it as
                            // the current pick.
                            ScreenRenderer.loadSlot(MainCanvas.pickCount, MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol], 0);
                            MainCanvas.selectedUnits[MainCanvas.pickCount] = MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol];
                            return;
                        }
                        return;
                    } else if (MainCanvas.levelNumber <= 2) {
                        // Levels 1 and 2 have boardSize / 4 groups of 4. scrollOffset is the
                        // group's first slot, so 16 slots give groups at offsets 0, 4, 8 and 12.
                        MainCanvas.cursor = MainCanvas.cycleValue(64, 4, MainCanvas.cursor, MainCanvas.boardSize >> 2, false);
                        MainCanvas.scrollOffset = MainCanvas.cursor * 4;
                        MainCanvas.cursorCol = MainCanvas.cycleValue(1, 16, MainCanvas.cursorCol, 4, true);
                        return;
                    } else {
                        // Above level 2 there are two groups of boardSize / 2 slots each.
                        MainCanvas.cursor = MainCanvas.cycleValue(64, 4, MainCanvas.cursor, 2, true);
                        if (MainCanvas.wasPressed(68)) {
                            // Switching group keeps the offset inside the group. Example:
                            // boardSize 32, new cursor 1, old offset 5 gives 16 + 5 = 21.
                            MainCanvas.scrollOffset = (MainCanvas.cursor * (MainCanvas.boardSize >> 1)) + (MainCanvas.scrollOffset % (MainCanvas.boardSize >> 1));
                        }
                        // Scrolls up when the column cursor is on the window's top row, wrapping
                        // to the group's last row. This test runs before cursorCol itself moves
                        // below.
                        if (MainCanvas.wasPressed(1) && MainCanvas.scrollOffset == MainCanvas.cursorCol + (MainCanvas.cursor * (MainCanvas.boardSize >> 1))) {
                            MainCanvas.scrollOffset--;
                            if (MainCanvas.scrollOffset < MainCanvas.cursor * (MainCanvas.boardSize >> 1)) {
                                MainCanvas.scrollOffset = ((MainCanvas.cursor + 1) * (MainCanvas.boardSize >> 1)) - 1;
                            }
                        } else if (MainCanvas.wasPressed(16) && (MainCanvas.scrollOffset == (MainCanvas.cursorCol + (MainCanvas.cursor * (MainCanvas.boardSize >> 1))) - 3 || MainCanvas.scrollOffset == MainCanvas.cursorCol + (MainCanvas.cursor * (MainCanvas.boardSize >> 1)) + 13)) {
                            MainCanvas.scrollOffset++;
                            if (MainCanvas.scrollOffset > ((MainCanvas.cursor + 1) * (MainCanvas.boardSize >> 1)) - 1) {
                                MainCanvas.scrollOffset = MainCanvas.cursor * (MainCanvas.boardSize >> 1);
                            }
                        }
                        // The column cursor moves last, within the group length.
                        MainCanvas.cursorCol = MainCanvas.cycleValue(1, 16, MainCanvas.cursorCol, MainCanvas.boardSize >> 1, true);
                        return;
                    }
                } else {
                    return;
                }
            case 104:
                if (MainCanvas.wasPressed(8448)) {
                    // Highlight colours are fixed and converted through clampColorChannels before
                    // the next screen draws.
                    MainCanvas.highlightColor = 4474111;
                    MainCanvas.highlightValue = GameScreen.clampColorChannels(MainCanvas.highlightColor);
                    MainCanvas.altColor = 16776960;
                    MainCanvas.altValue = GameScreen.clampColorChannels(MainCanvas.altColor);
                    // Tutorials and loaded games start the battle at once in mode 6. Game mode 0
                    // goes to settings, and other modes to the formation screen with balanced
                    // values.
                    if (MainCanvas.isTutorial || MainCanvas.fromLoad) {
                        MainCanvas.battleKind = 0;
                        MainCanvas.randomRange(0, 1);
                        setMode(6);
                    } else if (MainCanvas.gameMode == 0) {
                        setState(102);
                    } else {
                        MainCanvas.choiceA = 2;
                        MainCanvas.valueA = 5;
                        MainCanvas.valueB = 5;
                        setState(105);
                    }
                    // Both maps are reset to the identity order of 16 slots.
                    for (int i = 0; i < 16; i++) {
                        MainCanvas.mapA[i] = MainCanvas.mapB[i] = (byte) i;
                    }
                    // slotMap is cleared only if some substitution was used (substitutionsLeft not
                    // 3).
                    if (MainCanvas.substitutionsLeft != 3) {
                        for (int i = 0; i < MainCanvas.slotMap.length; i++) {
                            MainCanvas.slotMap[i] = -1;
                        }
                    }
                    MainCanvas.unitsMoved = false;
                    MainCanvas.pendingRedraw = false;
                    // The next-match count becomes the previous one, and both counters restart at
                    // 3.
                    MainCanvas.previousSubstitutions = MainCanvas.nextSubstitutions;
                    MainCanvas.substitutionsLeft = 3;
                    MainCanvas.nextSubstitutions = 3;
                    return;
                }
                if (MainCanvas.wasPressed(4096)) {
                    if (MainCanvas.gameMode == 0) {
                        // Back in game mode 0 goes to the main menu for a loaded game, else to the
                        // picker. Modes 1 and 2 go to 116.
                        setState(MainCanvas.fromLoad ? 101 : 103);
                        return;
                    } else if (MainCanvas.gameMode == 1 || MainCanvas.gameMode == 2) {
                        setState(116);
                        return;
                    } else {
                        return;
                    }
                }
                // Mask 68 is the sum of masks 64 and 4. 64 lowers columnIndex and 4 raises it,
                // wrapped over 4 values, and both previews are reloaded with the new bits.
                if (MainCanvas.wasPressed(68)) {
                    int column;
                    if (MainCanvas.wasPressed(64)) {
                        column = MainCanvas.columnIndex - 1;
                        MainCanvas.columnIndex = column;
                    } else {
                        column = MainCanvas.columnIndex + 1;
                        MainCanvas.columnIndex = column;
                    }
                    MainCanvas.columnIndex = MainCanvas.wrapIndex(column, 4);
                    ScreenRenderer.loadSlot(0, MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[0] : MainCanvas.unitIds[MainCanvas.selectedUnits[0]], MainCanvas.columnIndex / 2);
                    ScreenRenderer.loadSlot(1, MainCanvas.gameMode == 0 ? MainCanvas.selectedUnits[1] : MainCanvas.unitIds[MainCanvas.selectedUnits[1]], MainCanvas.columnIndex % 2);
                    return;
                }
                return;
            case 105:
                if (MainCanvas.wasPressed(2048)) {
                    MainCanvas.musicOnSwitch = !MainCanvas.musicOnSwitch;
                }
                // Mask 12544 is 8192 + 4096 + 256. The formation is written into playerA's view
                // before leaving. Example: valueA 7, valueB 3 gives viewX (5 - 7) << 1 = -4 and
                // viewY -4.
                if (MainCanvas.wasPressed(12544)) {
                    // Preset 2 restores the saved view position instead of deriving it from the
                    // values.
                    if (MainCanvas.choiceA == 2) {
                        Battle.playerA.viewX = MainCanvas.savedX;
                        Battle.playerA.viewY = MainCanvas.savedY;
                    } else {
                        Battle.playerA.viewX = (5 - MainCanvas.valueA) << 1;
                        Battle.playerA.viewY = (MainCanvas.valueB - 5) << 1;
                    }
                    // Confirm without a save goes to the unit list (51) and flags wasInMenu. Mask
                    // 4096 goes back to 3, 102 or 104.
                    if (MainCanvas.wasPressed(8448) && !MainCanvas.hasSaveGame) {
                        setState(MainCanvas.hasSaveGame ? 3 : 51);
                        if (!MainCanvas.hasSaveGame) {
                            MainCanvas.wasInMenu = true;
                        }
                    } else if (MainCanvas.wasPressed(4096)) {
                        setState(MainCanvas.hasSaveGame ? 3 : MainCanvas.gameMode == 0 ? 102 : 104);
                    }
                }
                // On row 0, masks 64 and 4 step the zoom, wrapped against zoomMax, and apply it to
                // playerA.
                if (MainCanvas.cursor == 0 && MainCanvas.wasPressed(68)) {
                    int zoomStep;
                    if (MainCanvas.wasPressed(4)) {
                        zoomStep = MainCanvas.zoom + 1;
                        MainCanvas.zoom = zoomStep;
                    } else {
                        zoomStep = MainCanvas.zoom - 1;
                        MainCanvas.zoom = zoomStep;
                    }
                    MainCanvas.zoom = MainCanvas.wrapIndex(zoomStep, MainCanvas.zoomMax);
                    Battle.playerA.setZoom(MainCanvas.zoom);
                    MainCanvas.needsRedraw = true;
                }
                // Row 1 steps through five presets as (valueA, valueB): 0 → (0,10), 1 → (3,7), 2 →
                // (5,5), 3 → (7,3), 4 → (10,0).
                if (MainCanvas.cursor == 1) {
                    MainCanvas.choiceA = MainCanvas.cycleValue(64, 4, MainCanvas.choiceA, 5, true);
                    if (MainCanvas.choiceA == 4) {
                        MainCanvas.valueB = 0;
                        MainCanvas.valueA = 10;
                    } else if (MainCanvas.choiceA == 3) {
                        MainCanvas.valueB = 3;
                        MainCanvas.valueA = 7;
                    } else if (MainCanvas.choiceA == 2) {
                        MainCanvas.valueA = 5;
                        MainCanvas.valueB = 5;
                    } else if (MainCanvas.choiceA == 1) {
                        MainCanvas.valueB = 7;
                        MainCanvas.valueA = 3;
                    } else if (MainCanvas.choiceA == 0) {
                        MainCanvas.valueB = 10;
                        MainCanvas.valueA = 0;
                    }
                }
                if (MainCanvas.cursor == 2) {
                    // Rows 2 and 3 adjust one value within 0 to 10 and set the other to 10 minus
                    // it, keeping their sum at 10.
                    if (MainCanvas.wasPressed(4) && MainCanvas.valueA < 10) {
                        MainCanvas.valueA++;
                    } else if (MainCanvas.wasPressed(64) && MainCanvas.valueA > 0) {
                        MainCanvas.valueA--;
                    }
                    MainCanvas.valueB = 10 - MainCanvas.valueA;
                } else if (MainCanvas.cursor == 3) {
                    if (MainCanvas.wasPressed(4) && MainCanvas.valueB < 10) {
                        MainCanvas.valueB++;
                    } else if (MainCanvas.wasPressed(64) && MainCanvas.valueB > 0) {
                        MainCanvas.valueB--;
                    }
                    MainCanvas.valueA = 10 - MainCanvas.valueB;
                }
                // The vertical cursor moves after the value edits, so those edits act on the row
                // selected when the frame began.
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, 2, true);
                return;
            case 106:
                if (MainCanvas.wasPressed(8448)) {
                    MainCanvas.showDetails = false;
                    MainCanvas.sidePick = 0;
                    if (MainCanvas.gameMode == 0) {
                        // Results are recorded as three bytes per unit (see the existing comment),
                        // each capped at 255.
                        setState(101);
                        // record counts are stored as win, draw, loss per unit
                        if (Battle.playerA.score > Battle.playerB.score) {
                            if (MainCanvas.recordCounts[3 * MainCanvas.selectedUnits[0]] < 255) {
                                MainCanvas.recordCounts[3 * MainCanvas.selectedUnits[0]]++;
                            }
                        } else if (Battle.playerA.score == Battle.playerB.score) {
                            if (MainCanvas.recordCounts[(3 * MainCanvas.selectedUnits[0]) + 1] < 255) {
                                MainCanvas.recordCounts[(3 * MainCanvas.selectedUnits[0]) + 1]++;
                            }
                        } else if (MainCanvas.recordCounts[(3 * MainCanvas.selectedUnits[0]) + 2] < 255) {
                            MainCanvas.recordCounts[(3 * MainCanvas.selectedUnits[0]) + 2]++;
                        }
                    } else {
                        // rankIndex 3 means a win, 2 a draw and 1 a loss. The index 3 × unit + 3 -
                        // rankIndex gives offsets 0, 1 and 2, the same layout as game mode 0.
                        if (Battle.playerA.score > Battle.playerB.score) {
                            MainCanvas.rankIndex = 3;
                        } else if (Battle.playerA.score == Battle.playerB.score) {
                            MainCanvas.rankIndex = 2;
                        } else {
                            MainCanvas.rankIndex = 1;
                        }
                        if (MainCanvas.recordCounts[(3 * MainCanvas.unitIds[MainCanvas.selectedUnits[0]]) + 3 - MainCanvas.rankIndex] < 255) {
                            MainCanvas.recordCounts[(3 * MainCanvas.unitIds[MainCanvas.selectedUnits[0]]) + 3 - MainCanvas.rankIndex]++;
                        }
                        if (MainCanvas.gameMode == 1) {
                            GameScreens.computeMoves();
                            // Level 2 alternates steps using altStep. Step 0 with altStep jumps to
                            // 3. Step 2, or steps 0 and 1 with altStep, sets altStep and steps
                            // back one if it was already set. Steps 3 to 5 without altStep set it.
                            // Any other case advances one step and clears it.
                            if (MainCanvas.levelNumber == 2) {
                                if (MainCanvas.battleStep == 0 && MainCanvas.altStep) {
                                    MainCanvas.battleStep += 3;
                                    MainCanvas.altStep = false;
                                } else if (MainCanvas.battleStep == 2 || (MainCanvas.battleStep < 2 && MainCanvas.battleStep >= 0 && MainCanvas.altStep)) {
                                    if (MainCanvas.altStep) {
                                        MainCanvas.battleStep--;
                                    }
                                    MainCanvas.altStep = true;
                                } else if (MainCanvas.battleStep > 2 && MainCanvas.battleStep < 6 && !MainCanvas.altStep) {
                                    MainCanvas.altStep = true;
                                } else {
                                    MainCanvas.battleStep++;
                                    MainCanvas.altStep = false;
                                }
                            } else {
                                MainCanvas.battleStep++;
                            }
                            // Variant 1 skips step 3.
                            if (MainCanvas.battleStep == 3 && MainCanvas.variant == 1) {
                                MainCanvas.battleStep++;
                            }
                        } else {
                            // Game mode 2 advances one step and updates the world.
                            MainCanvas.battleStep++;
                            GameScreen.updateWorld();
                        }
                    }
                    // Game mode 1 goes to 115, mode 2 to 122 with a dialog pending, and others to
                    // the main menu. The game is then saved.
                    if (MainCanvas.gameMode == 1) {
                        setState(115);
                    } else if (MainCanvas.gameMode == 2) {
                        MainCanvas.showDialog = true;
                        setState(122);
                    } else {
                        setState(101);
                    }
                    GameScreen.saveOrLoadGame(true);
                }
                // Mask 2048 switches between the summary and the rosters, except in tutorials.
                if (MainCanvas.wasPressed(2048) && !MainCanvas.isTutorial) {
                    MainCanvas.showDetails = !MainCanvas.showDetails;
                    MainCanvas.needsRedraw = true;
                }
                if (MainCanvas.showDetails) {
                    // While rosters are shown, the roster side toggles between 0 and 1.
                    MainCanvas.sidePick = MainCanvas.cycleValue(4, 4, MainCanvas.sidePick, 2, true);
                    return;
                }
                return;
            case 110:
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, 2, true);
                // Back goes to the level list (129).
                if (MainCanvas.wasPressed(4096)) {
                    setState(129);
                    return;
                }
                if (MainCanvas.wasPressed(8448)) {
                    if (MainCanvas.cursor == 0) {
                        // New game at level 1 or 2: level 1 uses 16 slots and level 2 uses 32,
                        // then the board is prepared.
                        if (MainCanvas.levelNumber <= 2) {
                            MainCanvas.boardSize = MainCanvas.levelNumber == 1 ? 16 : 32;
                            MainCanvas.prepareBoard();
                            MainCanvas.hasNewMove = false;
                            MainCanvas.altStep = false;
                            setState(123);
                        } else {
                            MainCanvas.hasMoves = true;
                            MainCanvas.moveSide = 3;
                            // Above level 2 the board is 32 slots, or 16 for variant 1, and units
                            // are placed, sorted and paired.
                            MainCanvas.boardSize = 32 - (MainCanvas.variant * 16);
                            MainCanvas.prepareBattle();
                            MainCanvas.placeUnits();
                            MainCanvas.sortUnits();
                            GameScreen.buildPairTable();
                            setState(123);
                        }
                        // Written after setState(123), so screen 123's back key returns here.
                        // Placement mode and moveSide 3 choose its text.
                        MainCanvas.returnState = 110;
                        MainCanvas.inPlacement = true;
                        MainCanvas.moveSide = 3;
                        return;
                    } else if (MainCanvas.canContinue && MainCanvas.battleStep >= 0) {
                        setState(114);
                        ScreenRenderer.loadSlot(0, MainCanvas.unitIds[MainCanvas.selectedUnitId], 0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 111:
                // Step 0 pairs neighbours: unit 5 meets 4 and unit 6 meets 7.
                if (MainCanvas.battleStep == 0) {
                    MainCanvas.nextUnitId = MainCanvas.selectedUnitId + (MainCanvas.selectedUnitId % 2 == 0 ? 1 : -1);
                } else if (MainCanvas.battleStep == 1) {
                    // Step 1 pairs two apart within groups of four: 5 meets 7, and 6 meets 4.
                    if ((MainCanvas.selectedUnitId % 4) / 2 == 0) {
                        MainCanvas.nextUnitId = (byte) (MainCanvas.selectedUnitId + 2);
                    } else {
                        MainCanvas.nextUnitId = (byte) (MainCanvas.selectedUnitId - 2);
                    }
                } else if (MainCanvas.battleStep == 2) {
                    // Step 2 mirrors within a group of four: 5 meets 6, and 4 meets 7.
                    MainCanvas.nextUnitId = (byte) (((MainCanvas.selectedUnitId >> 2) * 4) + 3 - (MainCanvas.selectedUnitId % 4));
                } else if (MainCanvas.battleStep < 7) {
                    // Steps 3 to 6 end at the retreat message when pendingRetreat is set, except
                    // during the level-2 altStep phase.
                    if (MainCanvas.pendingRetreat && (MainCanvas.levelNumber != 2 || (MainCanvas.levelNumber == 2 && !MainCanvas.altStep))) {
                        setState(112);
                        return;
                    } else {
                        int pathIndex = 0;
                        // Finds the player's unit in this step's path list; its opponent is the
                        // next entry when the index is even and the previous one when it is odd.
                        while (pathIndex < MainCanvas.moveCounts[7 - MainCanvas.battleStep] && MainCanvas.pathTiles[MainCanvas.pathStarts[MainCanvas.battleStep - 3] + pathIndex] != MainCanvas.selectedUnitId) {
                            pathIndex++;
                        }
                        MainCanvas.nextUnitId = MainCanvas.pathTiles[MainCanvas.pathStarts[MainCanvas.battleStep - 3] + pathIndex + (pathIndex % 2 == 0 ? 1 : -1)];
                    }
                } else if (MainCanvas.battleStep == 8) {
                    if (MainCanvas.rankIndex == 1) {
                        setState(112);
                        return;
                    }
                    MainCanvas.battleStep = -1;
                    setState(113);
                    MainCanvas.resetPlacement();
                    GameScreen.saveOrLoadGame(true);
                    MainCanvas.finishPlacing(true);
                    return;
                }
                // The chosen opponent fills side 1 and is previewed before the versus screen.
                MainCanvas.selectedUnits[1] = MainCanvas.nextUnitId;
                ScreenRenderer.loadSlot(1, MainCanvas.unitIds[MainCanvas.selectedUnits[1]], 0);
                setState(114);
                return;
            case 112:
                if (MainCanvas.wasPressed(8448)) {
                    setState(101);
                    return;
                }
                return;
            case 113:
                if (MainCanvas.wasPressed(8448)) {
                    // Two-press dialog. Without a dialog the first confirm saves; with one, the
                    // first confirm only sets dialogConfirm and the second saves.
                    if (MainCanvas.dialogConfirm || !MainCanvas.showDialog) {
                        int level = MainCanvas.levelNumber;
                        // Marks the slot for this level as done, with the player's unit. Example:
                        // level 3 writes slotData[6] = 1 and slotData[7] = unit.
                        MainCanvas.slotData[level * 2] = 1;
                        MainCanvas.slotData[(level * 2) + 1] = MainCanvas.unitIds[MainCanvas.selectedUnits[0]];
                        MainCanvas.savedSlot = level;
                        setState(MainCanvas.levelNumber <= 2 ? 101 : 123);
                        // Written after setState. Lines that follow clear the dialog flags and
                        // cached data so the next screen starts clean.
                        GameScreen.transferRecordStore(true, new StringBuffer().append("cl_sav").append(MainCanvas.levelNumber).toString());
                        MainCanvas.savedData = null;
                        MainCanvas.dialogConfirm = false;
                        MainCanvas.showDialog = false;
                        MainCanvas.cache = null;
                    } else {
                        MainCanvas.dialogConfirm = true;
                    }
                    MainCanvas.needsRedraw = true;
                    return;
                }
                return;
            case 114:
            case 126:
                if (MainCanvas.wasPressed(8448)) {
                    if (MainCanvas.state == 114) {
                        // In game mode 1, undo and redo are allowed after step 2, except in level
                        // 2's plain phase before step 6.
                        if (MainCanvas.gameMode == 1) {
                            MainCanvas.canUndo = MainCanvas.battleStep > 2 && (MainCanvas.levelNumber != 2 || MainCanvas.altStep || MainCanvas.battleStep == 6);
                            MainCanvas.canRedo = MainCanvas.battleStep > 2 && (MainCanvas.levelNumber != 2 || MainCanvas.altStep || MainCanvas.battleStep == 6);
                            // Step 7 advances to 8 and goes to 111, which then finishes the run.
                            if (MainCanvas.battleStep == 7) {
                                MainCanvas.battleStep++;
                                setState(111);
                            } else {
                                setState(116);
                                GameScreens.generateMoves();
                                MainCanvas.hasNewMove = MainCanvas.battleStep >= 3;
                            }
                        } else if (MainCanvas.battleStep == (MainCanvas.boardSize >> 1) - 1) {
                            MainCanvas.battleStep++;
                            setState(122);
                        } else {
                            setState(116);
                            GameScreen.findStartingPieces();
                        }
                        // swapColumns places the player on side 0; otherwise on side 1.
                        Battle.activeSide = MainCanvas.swapColumns ? 0 : 1;
                        Battle.inactiveSide = 1 - Battle.activeSide;
                    } else {
                        // Screen 126 continues to the retreat message or to the next pairing.
                        setState(MainCanvas.pendingRetreat ? 112 : 111);
                    }
                } else if (MainCanvas.wasPressed(4096) && MainCanvas.state == 114) {
                    setState(101);
                }
                // Game mode 1 moves the cursor over boardSize / 4 groups. Other modes use 2
                // groups, plus a column cursor over boardSize / 2 - 3 window positions (13 for 32
                // slots).
                if (MainCanvas.gameMode == 1) {
                    MainCanvas.cursor = MainCanvas.cycleValue(64, 4, MainCanvas.cursor, MainCanvas.boardSize >> 2, false);
                    return;
                } else {
                    MainCanvas.cursor = MainCanvas.cycleValue(64, 4, MainCanvas.cursor, 2, true);
                    MainCanvas.cursorCol = MainCanvas.cycleValue(1, 16, MainCanvas.cursorCol, (MainCanvas.boardSize >> 1) - 3, true);
                    return;
                }
            case 115:
                if (MainCanvas.wasPressed(8448)) {
                    MainCanvas.cursor = 0;
                    // In game mode 1 at step 3 (variant 0) or step 4 (variant 1), outside altStep,
                    // the bracket screen opens. Otherwise a dialog is raised for the next screen.
                    if (MainCanvas.battleStep == 3 + (MainCanvas.variant % 2) && MainCanvas.gameMode == 1 && !MainCanvas.altStep) {
                        setState(126);
                    } else {
                        MainCanvas.showDialog = true;
                        setState(MainCanvas.gameMode == 1 ? 111 : 114);
                    }
                    MainCanvas.needsRedraw = true;
                    return;
                }
                return;
            case 116:
                if (MainCanvas.wasPressed(4096)) {
                    setState(114);
                    return;
                } else if (MainCanvas.wasPressed(8448)) {
                    // Confirm draws a random setupD from 0 to 3 and a random setupC of 0 or 1,
                    // then goes to the versus screen.
                    MainCanvas.setupD = MainCanvas.randomRange(0, 3);
                    MainCanvas.setupC = MainCanvas.randomRange(0, 1);
                    setState(104);
                    return;
                } else {
                    return;
                }
            case 119:
                // Mask 4352 (4096 + 256) leaves the message and drops the cache.
                if (MainCanvas.wasPressed(4352)) {
                    MainCanvas.cache = null;
                    setState(101);
                    return;
                }
                return;
            case 120:
                boolean limited = MainCanvas.battleKind == 2 || MainCanvas.battleKind == 6;
                // The cursor is bounded by the same entry counts as the drawn options list.
                int option = MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, MainCanvas.hasSaveGame ? limited ? 2 : 4 : 6, true);
                // the limited menu skips the first two options
                if (MainCanvas.battleKind == 2 || MainCanvas.battleKind == 6) {
                    // Example: in the limited menu cursor 0 becomes option 2 (music) and cursor 1
                    // becomes option 3.
                    option += 2;
                }
                // Mask 68 toggles the switch rows. Turning music off stops it, and any exception
                // from stopMusic is swallowed; turning it on plays sound 6.
                if (MainCanvas.wasPressed(68)) {
                    if (option == 0) {
                        MainCanvas.helpOn = !MainCanvas.helpOn;
                    } else if (option == 1) {
                        MainCanvas.sfxOn = !MainCanvas.sfxOn;
                    } else if (option == 2) {
                        MainCanvas.musicOn = !MainCanvas.musicOn;
                        if (!MainCanvas.musicOn) {
                            try {
                                GameScreen.stopMusic();
                            } catch (Exception e) {
                            }
                        } else {
                            MainCanvas.playSound(6);
                        }
                    }
                }
                // Confirm saves settings first. Option 3 opens 121, option 4 opens 125, and option
                // 5 opens the settings screen in its options form.
                if (MainCanvas.wasPressed(8448)) {
                    GameScreen.saveOrLoadGame(true);
                    if (option == 3) {
                        setState(121);
                    } else if (option == 4) {
                        setState(125);
                    } else if (option == 5) {
                        setState(102);
                        // Set after setState, which leaves returnState alone. The settings screen
                        // reads it to show two rows and return here.
                        MainCanvas.returnState = 120;
                    }
                }
                // Back saves, then returns to the game (3) if one is saved, otherwise to the main
                // menu.
                if (MainCanvas.wasPressed(4096)) {
                    GameScreen.saveOrLoadGame(true);
                    if (MainCanvas.hasSaveGame) {
                        setState(3);
                        return;
                    } else {
                        setState(101);
                        return;
                    }
                }
                return;
            case 121:
                if (MainCanvas.wasPressed(4352)) {
                    setState(120);
                    MainCanvas.cache = null;
                    return;
                }
                return;
            case 122:
                // Runs with no key once battleStep reaches boardSize / 2. After sorting by score,
                // the units at order positions 14 and 17 swap, and those at 15 and 16 swap.
                if (MainCanvas.battleStep == MainCanvas.boardSize >> 1) {
                    GameScreen.sortByScore();
                    byte unit14 = MainCanvas.unitIds[MainCanvas.unitOrderSlots[14]];
                    byte unit15 = MainCanvas.unitIds[MainCanvas.unitOrderSlots[15]];
                    byte chosenUnit = MainCanvas.unitIds[MainCanvas.selectedUnitId];
                    MainCanvas.unitIds[MainCanvas.unitOrderSlots[14]] = MainCanvas.unitIds[MainCanvas.unitOrderSlots[17]];
                    MainCanvas.unitIds[MainCanvas.unitOrderSlots[15]] = MainCanvas.unitIds[MainCanvas.unitOrderSlots[16]];
                    MainCanvas.unitIds[MainCanvas.unitOrderSlots[17]] = unit14;
                    MainCanvas.unitIds[MainCanvas.unitOrderSlots[16]] = unit15;
                    // Finds the slot that now holds the player's original unit and makes it the
                    // selection.
                    for (int slot = 0; slot < MainCanvas.boardSize; slot++) {
                        if (chosenUnit == MainCanvas.unitIds[slot]) {
                            MainCanvas.selectedUnits[0] = slot;
                            MainCanvas.selectedUnitId = slot;
                            break;
                        }
                    }
                    MainCanvas.sortUnits();
                    MainCanvas.battleStep = 0;
                    MainCanvas.moveSide = 0;
                    MainCanvas.hasMoves = false;
                    MainCanvas.inPlacement = false;
                    // specialKind 0 goes straight to the save dialog with moveSide 1. Kinds 14 and
                    // 15 set moveSide -1, and kinds 16 and 17 set moveSide 2, before screen 123.
                    if (MainCanvas.specialKind == 0) {
                        MainCanvas.moveSide = 1;
                        setState(113);
                        MainCanvas.resetPlacement();
                        return;
                    }
                    if (MainCanvas.specialKind == 14 || MainCanvas.specialKind == 15) {
                        MainCanvas.moveSide = -1;
                    }
                    if (MainCanvas.specialKind == 16 || MainCanvas.specialKind == 17) {
                        MainCanvas.moveSide = 2;
                    }
                    setState(123);
                    return;
                }
                // Step 0 finds starting pieces and shows the pairing. Other steps re-sort and show
                // the menu screen (115).
                if (MainCanvas.battleStep == 0) {
                    GameScreen.findStartingPieces();
                    setState(114);
                    return;
                } else {
                    GameScreen.sortByScore();
                    setState(115);
                    return;
                }
            case 124:
                if (MainCanvas.wasPressed(8448)) {
                    if (MainCanvas.cursor == 0) {
                        // Entry 0 with slotIndex 0 clears all slots and resets the maps. slotIndex
                        // 1 calls stop.
                        if (MainCanvas.slotIndex == 0) {
                            MainCanvas.clearSlots();
                            for (int i = 0; i < 16; i++) {
                                MainCanvas.mapA[i] = (byte) i;
                                if (MainCanvas.substitutionsLeft != 3 && i < MainCanvas.slotMap.length) {
                                    MainCanvas.slotMap[i] = -1;
                                }
                            }
                            // savedSlotKind is 131 for battleKind 2 and 101 otherwise.
                            MainCanvas.savedSlotKind = MainCanvas.battleKind == 2 ? 131 : 101;
                            MainCanvas.hasSaveGame = false;
                            MainCanvas.inSubmenu = false;
                        } else {
                            MainCanvas.stop();
                        }
                    } else {
                        setState(MainCanvas.hasSaveGame ? 3 : 101);
                    }
                }
                // The cursor moves after the confirm test; setState(124) starts it on entry 1.
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, 2, true);
                return;
            case 125:
                // Mask 4352 returns to options and drops savedData.
                if (MainCanvas.wasPressed(4352)) {
                    setState(120);
                    MainCanvas.savedData = null;
                    return;
                }
                return;
            case 129:
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, MainCanvas.menuItems.length, true);
                if (MainCanvas.wasPressed(8448)) {
                    MainCanvas.battleStep = 0;
                    // setupKind 0 starts game mode 1 at level = cursor, with variant 1 only for
                    // level 1. setupKind 1 starts game mode 2 at levels 3 and 4 on a 32-slot
                    // board.
                    if (MainCanvas.setupKind == 0) {
                        MainCanvas.gameMode = 1;
                        MainCanvas.levelNumber = MainCanvas.cursor;
                        MainCanvas.variant = MainCanvas.levelNumber == 1 ? 1 : 0;
                    } else {
                        MainCanvas.variant = 0;
                        MainCanvas.levelNumber = MainCanvas.cursor + 3;
                        MainCanvas.gameMode = 2;
                        MainCanvas.boardSize = 32;
                        MainCanvas.specialKind = 0;
                        MainCanvas.prepareBattle();
                    }
                    // canContinue is cleared before setState(110), whose entry code loads this
                    // level's record store.
                    MainCanvas.canContinue = false;
                    setState(110);
                }
                if (MainCanvas.wasPressed(4096)) {
                    setState(137);
                    return;
                }
                return;
            case 137:
                if (MainCanvas.wasPressed(16)) {
                    MainCanvas.cursor = MainCanvas.cursor + 1;
                    MainCanvas.cursor = MainCanvas.wrapIndex(MainCanvas.cursor, 3);
                    return;
                } else if (MainCanvas.wasPressed(1)) {
                    MainCanvas.cursor = MainCanvas.cursor - 1;
                    MainCanvas.cursor = MainCanvas.wrapIndex(MainCanvas.cursor, 3);
                    return;
                } else if (MainCanvas.wasPressed(8448)) {
                    MainCanvas.fromLoad = false;
                    MainCanvas.swapColumns = true;
                    MainCanvas.isTutorial = false;
                    // Entry 0 opens the level list for kind 0. Entry 1 opens it for kind 1 with
                    // undo and redo disabled. Entry 2 starts a tutorial at the first time limit.
                    if (MainCanvas.cursor == 0) {
                        MainCanvas.setupKind = 0;
                        setState(129);
                        return;
                    } else if (MainCanvas.cursor == 1) {
                        MainCanvas.battleStep = 0;
                        MainCanvas.gameMode = 2;
                        MainCanvas.canUndo = false;
                        MainCanvas.canRedo = false;
                        MainCanvas.setupKind = 1;
                        setState(129);
                        return;
                    } else if (MainCanvas.cursor == 2) {
                        MainCanvas.isTutorial = true;
                        MainCanvas.gameMode = 0;
                        MainCanvas.timeRemaining = MainCanvas.timeLimits[0] * 60 * 1000;
                        MainCanvas.canUndo = true;
                        MainCanvas.canRedo = true;
                        setState(103);
                        return;
                    } else {
                        return;
                    }
                } else if (MainCanvas.wasPressed(4096)) {
                    setState(101);
                    return;
                } else {
                    return;
                }
            case 139:
                if (MainCanvas.wasPressed(8448)) {
                    if (MainCanvas.cursor == 0) {
                        // Entry 0 restarts the match: level-2 flags are cleared as on the unit
                        // list, everything is reset, and the score is set to 0 against 3 before
                        // the summary screen opens. Entry 1 goes back to the unit list.
                        if (MainCanvas.levelNumber == 2 && MainCanvas.battleStep >= 3 && !MainCanvas.altStep) {
                            for (int group = 0; group < MainCanvas.boardSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    MainCanvas.unitFlags[(group * 4) + member][5] = 0;
                                    MainCanvas.unitFlags[(group * 4) + member][6] = 0;
                                }
                            }
                        }
                        MainCanvas.resetAll();
                        Battle.playerA.score = 0;
                        Battle.playerB.score = 3;
                        MainCanvas.menuMode = 99;
                        MainCanvas.setupBoard();
                        GameScreen.createIcons();
                        setState(106);
                    } else {
                        setState(51);
                    }
                }
                MainCanvas.cursor = MainCanvas.cycleValue(1, 16, MainCanvas.cursor, 2, true);
                return;
            default:
                return;
        }
    }

    public static void setState(int state) {
        // finishScreen is skipped when moving to or from screen 3.
        if (MainCanvas.state != 3 && state != 3) {
            MainCanvas.finishScreen();
        }
        // Leaving the picker (103) resets the formation to balanced values.
        if (MainCanvas.state == 103) {
            MainCanvas.valueA = 5;
            MainCanvas.valueB = 5;
            MainCanvas.choiceA = 2;
        }
        // Resets shared per-screen fields. Code that needs other values on entry must set them
        // after this call.
        MainCanvas.state = state;
        MainCanvas.needsRedraw = true;
        MainCanvas.pickTile = 0;
        MainCanvas.cursor = 0;
        MainCanvas.blinkTimer = 0;
        MainCanvas.cursorCol = 0;
        MainCanvas.menuScroll = 0;
        MainCanvas.x = 96;
        MainCanvas.messageTicks = 0;
        MainCanvas.scrollOffset = 0;
        MainCanvas.cache = null;
        // Tested after the assignment, so unitNames survives only when entering 103.
        if (MainCanvas.state != 103) {
            MainCanvas.unitNames = null;
        }
        // Every state other than 103 returns inside this block, so the grid reset at the end runs
        // only when entering 103.
        if (state != 103) {
            if (state == 124 || state == 53) {
                MainCanvas.cursor = 1;
                return;
            }
            if (state == 106) {
                // The roster text starts 10 pixels above the bottom limit before scrolling.
                MainCanvas.x = ((182 - MainCanvas.fontSizes[1]) - 2) - 10;
                return;
            } else if (state == 114 || state == 126) {
                // Entering 114 saves this level's record store, except at level 1 or 2 on step 7.
                if (state == 114 && (MainCanvas.battleStep != 7 || MainCanvas.levelNumber > 2)) {
                    GameScreen.transferRecordStore(true, new StringBuffer().append("cl_sav").append(MainCanvas.levelNumber).toString());
                }
                if (MainCanvas.gameMode == 1) {
                    // Game mode 1 uses groups of 4 (id >> 2). Other modes use groups of 16: id 21
                    // gives row 1 and, at step 0, column 5.
                    MainCanvas.homeRow = MainCanvas.selectedUnitId >> 2;
                    MainCanvas.cursor = MainCanvas.homeRow;
                    return;
                }
                MainCanvas.homeRow = MainCanvas.selectedUnitId >> 4;
                MainCanvas.cursor = MainCanvas.homeRow;
                MainCanvas.cursorCol = (MainCanvas.battleStep == 0 ? MainCanvas.selectedUnitId : MainCanvas.specialKind) % 16;
                return;
            } else if (state == 101) {
                // Restores the last main-menu choice and returns the run to game mode 0 with the
                // player on side 0.
                MainCanvas.cursor = MainCanvas.lastChoice;
                MainCanvas.isTutorial = false;
                MainCanvas.showDialog = false;
                MainCanvas.gameMode = 0;
                Battle.activeSide = 0;
                Battle.inactiveSide = 1;
                return;
            } else if (state == 130) {
                MainCanvas.dummyCounter = 0;
                return;
            } else if (state == 125) {
                // With savedSlot 0 an effect plays and the cursor stays at 0. Otherwise the cursor
                // goes to that slot and its unit is previewed.
                if (MainCanvas.savedSlot == 0) {
                    Effects.playEffect(0, -3, 0, 0, 0, false, -1);
                    return;
                }
                MainCanvas.cursor = MainCanvas.savedSlot;
                ScreenRenderer.loadSlot(0, MainCanvas.slotData[(MainCanvas.cursor * 2) + 1], 0);
                return;
            } else if (state == 104) {
                // In modes other than 0, both previews are loaded with columnIndex 0, or 1 when
                // start positions match, as in the mode-0 picker.
                if (MainCanvas.gameMode != 0) {
                    MainCanvas.columnIndex = 0;
                    ScreenRenderer.loadSlot(0, MainCanvas.unitIds[MainCanvas.selectedUnits[0]], MainCanvas.columnIndex / 2);
                    ScreenRenderer.loadSlot(1, MainCanvas.unitIds[MainCanvas.selectedUnits[1]], MainCanvas.columnIndex % 2);
                    if (MainCanvas.startPositions[0] == MainCanvas.startPositions[1]) {
                        MainCanvas.columnIndex = 1;
                        ScreenRenderer.loadSlot(1, MainCanvas.unitIds[MainCanvas.selectedUnits[1]], 1);
                        return;
                    }
                    return;
                }
                return;
            } else if (state == 102 || state == 120) {
                // Settings and options screens load saved settings on entry.
                GameScreen.saveOrLoadGame(false);
                return;
            } else if (state == 110) {
                MainCanvas.pendingRetreat = false;
                // Entering the level screen clears pendingRetreat and loads this level's record
                // store.
                GameScreen.transferRecordStore(false, new StringBuffer().append("cl_sav").append(MainCanvas.levelNumber).toString());
                return;
            } else if (state != 113) {
                return;
            } else {
                // the lowest set flag selects the dialog to show
                for (int bit = 0; bit < 32; bit++) {
                    // Example: flagBits 4 selects dialogIndex 46. With flagBits 0, dialogIndex
                    // keeps its old value and showDialog ends false.
                    if ((MainCanvas.flagBits & (1 << bit)) != 0) {
                        MainCanvas.dialogIndex = bit + 44;
                        break;
                    }
                }
                MainCanvas.showDialog = true;
                if (MainCanvas.flagBits == 0) {
                    MainCanvas.showDialog = false;
                }
                // Shifted left and kept within 9 bits. 4 becomes 8, and 256 becomes 0.
                MainCanvas.flagBits = (MainCanvas.flagBits << 1) & 511;
                return;
            }
        } else if (MainCanvas.gameMode != 0) {
            // Entering the picker in modes other than 0 empties every board slot and clears the
            // selection to -2.
            MainCanvas.placedCount = 0;
            for (int slot = 0; slot < MainCanvas.unitIds.length; slot++) {
                MainCanvas.unitIds[slot] = -1;
                MainCanvas.selectedUnitId = -2;
            }
        }
        MainCanvas.pickMode = false;
        MainCanvas.tileRow = 0;
        // Grid range by mode and level: game mode 0 uses columns 0 to 31, levels 2 and 4 use 16 to
        // 31, levels 0 and 3 use 40 to 55, and level 1 uses 0 to 7.
        if (MainCanvas.gameMode == 0) {
            MainCanvas.tileCol = 0;
            MainCanvas.maxCol = 31;
        } else if (MainCanvas.levelNumber == 2 || MainCanvas.levelNumber == 4) {
            MainCanvas.tileCol = 16;
            MainCanvas.maxCol = 31;
        } else if (MainCanvas.levelNumber == 0 || MainCanvas.levelNumber == 3) {
            MainCanvas.tileCol = 40;
            MainCanvas.maxCol = 55;
        } else if (MainCanvas.levelNumber == 1) {
            MainCanvas.tileCol = 0;
            MainCanvas.maxCol = 7;
        }
        // The start column becomes the lower wrap bound and the page start.
        MainCanvas.rowStart = MainCanvas.tileCol;
        MainCanvas.minCol = MainCanvas.tileCol;
        MainCanvas.pickCount = 0;
        // Both sides begin on the first cell, and side 0's preview is loaded at once.
        MainCanvas.selectedUnits[0] = MainCanvas.selectedUnits[1] = MainCanvas.tileGrid[MainCanvas.tileRow][MainCanvas.tileCol];
        ScreenRenderer.loadSlot(MainCanvas.pickCount, MainCanvas.selectedUnits[0], 0);
    }
}
