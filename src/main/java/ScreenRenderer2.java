/*
 * Draws one frame of the screen chosen by GameState.state and, on many screens, reads key masks to
 * move the selection, change settings or switch state. Most cases follow one pattern. When
 * GameState.needsRedraw is set, they repaint the background and fixed panels and then clear the
 * flag. On later calls they repaint only the animated or selected parts. Drawing is usually
 * bracketed by Font.beginFrame and Font.endFrame. All shared data lives in static fields of
 * GameState, Game and Level, so other code must set the state, selection and redraw flag before
 * each call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Holds only the static drawScreen dispatcher and keeps no fields of its own.
 */
public final class ScreenRenderer2 {

    /**
     * Each call handles just the current state. A state with no case draws nothing, but
     * GameState.frame still advances at the end. A break inside a case skips the rest of that case
     * only, so the frame counter is incremented on every path.
     */
    public static void drawScreen() {
        switch(GameState.state)
        {
            case 3:
            {
                // Mode 99 alone is enough to force the shortened menu.
                boolean flag1 = GameState.mode == 99;
                // flag3 picks the shortened main menu: it holds when mode is 99, the game phase is
                // nonzero, or subMode is 2 or 6. The phase-9 clause adds no further case, because
                // phase 9 is already nonzero.
                boolean flag3 = flag1 || Game.phase != 0 || GameState.subMode == 2 || GameState.subMode == 6 || (Game.phase == 9 && GameUtil.canContinue());
                // Number of visible entries: the whole sub menu, or the main menu minus two
                // entries when shortened. This count bounds both drawMenu and selectIndex below,
                // so the icon arrays chosen next must have at least this many elements.
                int i = GameState.inSubMenu ? GameState.subMenuItems.length : ((flag3) ? GameState.menuItems.length-2 : GameState.menuItems.length);
                // Heavy repaint runs once per redraw request and then clears the flag, so later
                // frames only redraw the menu and prompt.
                if(GameState.needsRedraw)
                {
                    // The sub menu only replays queued effects. The main menu also plays the
                    // banner cue, renders sprites and refreshes the view before the background is
                    // drawn over it.
                    if(GameState.inSubMenu) ScreenRenderer.playQueuedEffects();
                    else
                    {
                        Audio.playCue(GameState.bannerA, GameState.bannerB);
                        ScreenRenderer.renderSprites();
                        ScreenDraw.refreshView();
                    }
                    // Both arguments true here, unlike most other screens, which pass the overlay
                    // flag.
                    GameUtil.drawBackground(true, true);
                    GameState.needsRedraw = false;
                }
                // Icon lists match the three entry counts: 3 for the sub menu, 5 for the shortened
                // menu and 7 for the full menu. The shortened list is the full list without its
                // second and fourth icons (129 and 128).
                if(GameState.inSubMenu) GameState.menuIcons = new int[]{127,132,133};
                else if(flag3) GameState.menuIcons = new int[]{127,130,131,132,133};
                else GameState.menuIcons = new int[]{127,129,130,128,131,132,133};
                // Menu is drawn every frame at (40, 71), so the highlight follows
                // GameState.selected as soon as it changes.
                GameState.drawMenu(GameState.graphics, 40, 71, i, GameState.selected, GameState.menuIcons, 0, false);
                // Score line reads as first label, player 1 gold, a colon, player 2 gold and
                // second label, for example "A 3:1 B".
                String s2 = GameState.labels[0] + " " + Game.player1.gold + ":" + Game.player2.gold + " " + GameState.labels[1];
                // The score banner appears only while subMode is 0.
                if(GameState.subMode == 0) GameState.drawBanner(s2, 0, 37, 240, GameState.metrics[2] + 5, 0x48ba04);
                Dialog.drawPrompt(GameState.texts[185], !GameState.inSubMenu, true);
                // The selection is updated after the menu is drawn, so a move shows on the next
                // frame.
                GameState.selected = Dialog.selectIndex(1, 16, GameState.selected, i, true);
                // j maps the visible index back to the full-list index. In the shortened menu,
                // visible 0 stays 0, 1 becomes 2, and 2, 3 and 4 become 4, 5 and 6. This matches
                // the icons 127, 130, 131, 132 and 133.
                int j = GameState.selected;
                // With the shortened menu, the visible entries skip two of the full list
                if(flag3 && !GameState.inSubMenu)
                    if(j > 1) j += 2;
                    else
                    if(j == 1) j = 2;
                // On the 0x2100 mask, the main menu's first entry leads to state 4; every other
                // choice, and every sub-menu choice, leads to state 2.
                if(GameState.isPressed(0x2100))
                {
                    GameState.changeState((j == 0 && !GameState.inSubMenu) ? 4 : 2);
                    if(j == 0)
                    {
                        // Entry 0 of the sub menu returns to the main menu: it replays effects,
                        // plays track 50 and leaves the sub menu.
                        if(GameState.inSubMenu)
                        {
                            ScreenRenderer.playQueuedEffects();
                            Music.playTrack(50);
                            GameState.inSubMenu = false;
                            // Leaving here skips the item dispatch below for entry 0.
                            break;
                        }
                        // Entry 0 of the main menu just drops the overlay flag before the switch
                        // to state 4.
                        GameState.isOverlay = false;
                        break;
                    }
                    // Entry values from menuItems or subMenuItems are passed straight to
                    // Music.playTrack, indexed by the full-list position j.
                    Music.playTrack(GameState.inSubMenu ? (int)GameState.subMenuItems[j] : (int)GameState.menuItems[j]);
                    // Full-list entries 5 and 6 set promptIndex to 0 and 1. Case 124 later reads
                    // it as an offset from text 132.
                    if(j == 5 || j == 6) GameState.promptIndex = j - 5;
                    // In the sub menu, promptIndex is j - 1, so sub entries 1 and 2 give 0 and 1.
                    // This runs after the line above and overrides it.
                    if(GameState.inSubMenu) GameState.promptIndex = j - 1;
                }
                else
                if(GameState.isPressed(0x1000) && !GameState.inSubMenu)
                {
                    // The 0x1000 mask backs out to state 4 from the main menu only; in the sub
                    // menu it is ignored.
                    GameState.changeState(4);
                    GameState.isOverlay = false;
                }
                break;
            }
            case 105:
            {
                // Static layout for this screen: two framed boxes, a white vertical and horizontal
                // rule splitting the top box, a bar, and markers for units.
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    ScreenDraw.refreshView();
                    // Clip is reset to the full 240x304 area before framing begins.
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                    Dialog.drawBox(8, 45, 223, 82, 4, 0x6c6973);
                    GameState.drawPanel(8, 45, 223, 82, 4, 0xd2d2d6, true);
                    GameState.graphics.setColor(0xffffff);
                    GameState.graphics.fillRect(114, 49, 2, 78);
                    GameState.graphics.fillRect(114, 87, 118, 4);
                    GameState.drawBar(29, 60, 64, 60, 10, 0x5a7936, 0x708b42, 2);
                    byte byte1 = 0;
                    int i1 = 0;
                    GameUtil.setBounds(9, 52, 105, 62);
                    // Loops over the 11 unit slots. Positions come from players[0], but a marker
                    // is drawn only where the matching Game.player1 unit has zero hp.
                    for(int j1 = 0; j1 < 11; j1++)
                    {
                        Unit unit = Game.players[0].units[j1];
                        int j4 = unit.spriteId;
                        // Horizontal position is halved around 16 and scaled by 32. For cellX 40:
                        // (40 + 16) / 2 = 28, minus 16 is 12, and 12 << 5 is 384.
                        int i10 = (-16 + (unit.cellX + 16) / 2) << 5;
                        int j10 = unit.cellY << 5;
                        // Sets GameState.trackX and trackY, which the marker below reads. The x
                        // value is passed negated.
                        GameUtil.computeTrackPosition(0, -i10, j10);
                        // The marker is drawn 3 pixels up and left of the tracked point, using the
                        // unit's spriteId.
                        if(Game.player1.units[j1].hp == 0)
                            GameUtil.drawButton(GameState.trackX - 3, GameState.trackY - 3, j4, false);
                    }

                    Dialog.drawBox(8, 165, 223, 82, 4, 0x6c6973);
                    GameState.drawPanel(8, 165, 223, 82, 4, 0xffffff, true);
                }
                // Number of frames in animation 16. It is used as the modulus so the selected row
                // cycles through its animation as GameState.tick advances.
                int j = Level.tileset.animation.frameCount(16);
                // Two option rows. Unselected rows are repainted only on a full redraw, but the
                // selected row is redrawn each frame so its animation runs.
                for(int k1 = 0; k1 < 2; k1++)
                    if(GameState.needsRedraw || k1 == GameState.selected)
                    {
                        // Rows sit 38 pixels apart, starting at y 187, so row 1 is at 225.
                        int k5 = 187 + 38 * k1;
                        // The selected row uses animated frame 16; the other row uses the still
                        // frame 15.
                        if(k1 == GameState.selected) Level.tileset.animation.drawFrame(GameState.graphics, 16, GameState.tick % j, 19, k5, 0, 0);
                        else Level.tileset.animation.drawFrame(GameState.graphics, 15, 0, 19, k5, 0, 0);
                        Level.tileset.animation.drawFrame(GameState.graphics, 14, 0, 58, k5 + 2, 0, 0);
                        // Divider is centred vertically on the row using half of metrics[1].
                        if(k1 == GameState.selected)
                            Dialog.drawDivider(120, k5 + GameState.metrics[1] / 2 - 2, 65, 1, 0);
                        // Title text is 11 for row 0 and 12 for row 1.
                        GameState.drawText(GameState.graphics, GameState.texts[k1 != 0 ? 12 : 11], 120, 174 + k1 * 38, 1, 2, 1);
                        // Row 0 shows the first player name; row 1 shows text 118 offset by
                        // hintIndex.
                        GameState.drawText(GameState.graphics, k1 != 0 ? GameState.texts[118 + GameState.hintIndex] : GameState.playerNames[0], 120, 196 + k1 * 38, 1, 18, 1);
                    }

                if(GameState.needsRedraw)
                {
                    // Two number entries, each with its value shown times ten beside it; for
                    // example, a bonusA of 3 prints "30".
                    Dialog.drawNumberEntry(130, 72, 1, GameState.bonusA);
                    GameState.drawText(GameState.graphics, GameState.texts[116], 173, 55, 1, 2, 1);
                    GameState.drawText(GameState.graphics, "" + GameState.bonusA * 10, 214, 69, 1, 2, 1);
                    Dialog.drawNumberEntry(130, 114, 0, GameState.bonusB);
                    GameState.drawText(GameState.graphics, GameState.texts[117], 173, 97, 1, 2, 1);
                    GameState.drawText(GameState.graphics, "" + GameState.bonusB * 10, 214, 111, 1, 2, 1);
                    // Prompt is drawn with its last flag on only when not an overlay.
                    Dialog.drawPrompt(GameState.texts[126], true, !GameState.isOverlay);
                    GameState.needsRedraw = false;
                }
                // Outside overlay mode, the banner appends " - " and text 13 to text 17.
                GameState.drawBanner(GameState.texts[17] + (GameState.isOverlay ? "" : (" - " + GameState.texts[13])), 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Font.endFrame();
                break;
            }

            case 50: // '2'
            {
                // Events are read before the reset check and the input tests that follow.
                ScreenRenderer.readEventQueue();
                // needsReset triggers resetPlayers once, then clears itself.
                if(GameState.needsReset)
                {
                    GameState.resetPlayers();
                    GameState.needsReset = false;
                }

                // modeA 1 animates a starfield and modeA 2 animates the dialog; any other value
                // adds neither.
                if(GameState.modeA == 1) ScreenDraw.updateStarfield();
                else if(GameState.modeA == 2) Dialog.animate();

                // The 256 mask toggles cursorOn, which picks between the two-bar and triangle
                // marker drawn below.
                if(GameState.isPressed(256)) GameState.cursorOn = !GameState.cursorOn;
                // Exits on the 0x1000 mask, or on 256 once cursorPos has reached cursorTarget.
                // Either way cursorOn is forced back on and both redraw and return flags are set
                // before the switch to state 4.
                if(GameState.isPressed(0x1000) || (GameState.cursorPos == GameState.cursorTarget && GameState.isPressed(256)))
                {
                    GameState.cursorOn = true;
                    GameState.pendingReturn = true;
                    Game.needsRedraw = true;
                    GameState.changeState(4);
                } else
                {
                    // Baseline for the control strip: one text line (metrics[2]) plus 2 pixels
                    // above the bottom of the 304-pixel area.
                    int k = 304 - GameState.metrics[2] - 2;
                    GameUtil.drawFooter(157, false);
                    // The "R" marker blinks, shown for 5 of every 10 frames.
                    if(GameState.frame % 10 < 5) GameState.drawText(GameState.graphics, "R", 5, 12, 0, 17, 0);
                    // Pass 0 draws the left control and pass 1 the right one.
                    for(int l1 = 0; l1 < 2; l1++)
                    {
                        // A control is highlighted while its mask (64 for left, 4 for right) is
                        // pressed or held. Holding either one also turns cursorOn off.
                        if((GameState.isPressed(64) || GameState.isHeld(64)) && l1 == 0 || (GameState.isPressed(4) || GameState.isHeld(4)) && l1 == 1)
                        {
                            GameState.graphics.setColor(251, 207, 2);
                            GameState.cursorOn = false;
                        }
                        else
                        {
                            GameState.graphics.setColor(0xffffff);
                        }
                        // Labels "4" and "6" sit at x 3 and 75, shifted by xOffset like everything
                        // on this strip.
                        GameState.drawText(GameState.graphics, l1 == 0 ? "4" : "6", (l1 == 0 ? 3 : 75) + GameState.xOffset, 296, 2, 9, 0);
                        GameState.graphics.setClip(0, 0, 240, 304);
                        // Triangles point outward: the left one's tip is at x 13 and the right
                        // one's at x 72, each 8 pixels tall.
                        GameState.graphics.fillTriangle((l1 == 0 ? 21 : 64) + GameState.xOffset, k - 6, (l1 == 0 ? 13 : 72) + GameState.xOffset, k + 4 - 6, (l1 == 0 ? 21 : 64) + GameState.xOffset, k + 4 + 4 - 6);
                    }

                    GameState.graphics.setColor(0xffffff);
                    // Outline of the progress bar, 36 by 5 pixels. Its fill inside is at most 35
                    // pixels wide.
                    GameState.graphics.drawRect(24 + GameState.xOffset, k + 1 - 6, 36, 5);
                    GameState.graphics.setColor(228, 140, 6);
                    // Progress and target are measured from cursorBase.
                    int l2 = GameState.cursorPos - GameState.cursorBase;
                    int j3 = GameState.cursorTarget - GameState.cursorBase;
                    // A value that has gone below the base is treated as wrapped by 2580. For base
                    // 2500, position 20 and target 100: progress becomes 20 + 2580 - 2500 = 100,
                    // and the target becomes 180.
                    if(l2 < 0) l2 = (GameState.cursorPos + 2580) - GameState.cursorBase;
                    // The target uses <= so the division below never sees zero from this offset. A
                    // target equal to the base is read as a full wrap.
                    if(j3 <= 0) j3 = (GameState.cursorTarget + 2580) - GameState.cursorBase;
                    // Fill width is scaled to 35 pixels; with progress 100 of 180 it is 35 * 100 /
                    // 180 = 19.
                    GameState.graphics.fillRect(25 + GameState.xOffset, k + 2 - 6, 35 * l2 / j3, 4);
                    GameState.graphics.setColor(0xff0000);
                    // Reaching the target shows a steady red square. Otherwise a blinking marker
                    // shows two bars when cursorOn is set, or a triangle when it is not.
                    if(GameState.cursorPos == GameState.cursorTarget)
                        GameState.graphics.fillRect(90 + GameState.xOffset, k + 1 - 6, 8, 8);
                    else
                    if(GameState.frame % 10 < 5)
                        if(GameState.cursorOn)
                        {
                            GameState.graphics.fillRect(90 + GameState.xOffset, k + 1 - 6, 4, 8);
                            GameState.graphics.fillRect(96 + GameState.xOffset, k + 1 - 6, 4, 8);
                        }
                        else
                        {
                            GameState.graphics.fillTriangle(91 + GameState.xOffset, k - 6, 99 + GameState.xOffset, k + 4 - 6, 91 + GameState.xOffset, k + 4 + 4 - 6);
                        }
                    // Label "5" follows the marker at x 105 plus xOffset.
                    GameState.drawText(GameState.graphics, "5", 105 + GameState.xOffset, 296, 2, 9, 0);
                }
                break;
            }
            case 51: // '3'
                // On redraw, statMask is rebuilt before renderStandings runs.
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    ScreenDraw.refreshView();
                    GameState.statMask = 0;
                    // otherRow of -1 means no comparison, which leaves the mask at 0.
                    if(GameState.otherRow != -1)
                    {
                        // Each row of statTable is 13 entries wide, so row 2 starts at index 26.
                        int l = 0 + GameState.selected * 13;
                        int l5 = 0 + GameState.otherRow * 13;
                        // Bit i2 is set when the selected row's stat in column statIndex[i2] is
                        // lower than the other row's. Six columns give a mask from 0 to 63.
                        for(int i2 = 0; i2 < 6; i2++)
                        {
                            int k3 = GameState.statTable[l + GameState.statIndex[i2]];
                            int k6 = GameState.statTable[l5 + GameState.statIndex[i2]];
                            if(k3 < k6) GameState.statMask |= 1 << i2;
                        }
                        
                    }
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                // Standings are drawn every frame; only the prompt is limited to redraw frames.
                ScreenRenderer.renderStandings();
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[11], true, !GameState.isOverlay);
                    GameState.needsRedraw = false;
                }
                Font.endFrame();
                break;

            case 106: // 'j'
                // The hint is reset every frame, so the banner falls back to text 13 unless a
                // branch below sets it.
                GameState.hint = -1;
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                // Framing starts only outside overlay mode, but the clip is reset again below
                // either way.
                if(!GameState.isOverlay)
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                // Draw window background
                GameState.graphics.setClip(0, 0, 240, 304);
                // A framed panel from y 113 to 251; the scrolling rows below are kept inside it.
                Dialog.drawBox(6, 113, 225, 138, 4, 0x6c6973);
                GameState.drawPanel(6, 113, 225, 138, 4, 0xeae6ea, true);
                // Without hasHeld, the banner uses text 230 instead of text 13.
                if(!GameState.hasHeld) GameState.hint = 230;
                // showCards lists the active team's cards. Otherwise the screen shows the two
                // players' head-to-head statistics and log.
                if(GameState.showCards)
                {
                    // Header strip with the team label, badge and divider.
                    Level.tileset.animation.drawFrame(GameState.graphics, 31, 0, 85, 84, 0, 0);
                    GameState.drawText(GameState.graphics, GameState.labels[GameState.activeTeam], 127, 88, 1, 1, 0);
                    GameState.drawTeamBadge(GameState.activeTeam, 100, 86);
                    Dialog.drawDivider(150, 87, 72, 4, 0);
                    // The list scrolls up one pixel per call.
                    GameState.pendingCard--;
                    // Row count is 14 minus the team's cardCount.
                    int numCards = 14 - GameState.cardCount[GameState.activeTeam];
                    // When the last row (13 pixels per row) has scrolled above y 115, the list
                    // restarts at the bottom edge. With metrics[2] of 12, that edge is 251 - 12 -
                    // 2 = 237.
                    if(GameState.pendingCard + numCards * 13 < 115) GameState.pendingCard = (251 - GameState.metrics[2]) - 2;
                    // Identity order 0 to 15, used to reorder the label column.
                    byte byte5[] = new byte[16];
                    for(int l10 = 0; l10 < 16; l10++) byte5[l10] = (byte)l10;

                    // Up to three swaps for the team. Each team has 6 cardSlots entries: entry l10
                    // is swapped with entry l10 + 3, and -1 marks an unused pair.
                    for(int l10 = 0; l10 < 3; l10++)
                        if(GameState.cardSlots[GameState.activeTeam * 6 + l10] != -1)
                        {
                            byte byte3 = byte5[GameState.cardSlots[GameState.activeTeam * 6 + l10]];
                            byte5[GameState.cardSlots[GameState.activeTeam * 6 + l10]] = byte5[GameState.cardSlots[GameState.activeTeam * 6 + l10 + 3]];
                            byte5[GameState.cardSlots[GameState.activeTeam * 6 + l10 + 3]] = byte3;
                        }

                    // Only rows whose y lies between 123 and the bottom edge are drawn, which
                    // keeps the scrolled list inside the panel.
                    for(int i11 = 0; i11 < numCards; i11++)
                    {
                        if(GameState.pendingCard + i11 * 13 >= 123 && GameState.pendingCard + i11 * 13 <= (251 - GameState.metrics[2]) - 2)
                        {
                            // Row number, starting at 1.
                            GameState.drawText(GameState.graphics, "" + (i11 + 1), 30, GameState.pendingCard + i11 * 13 + 3, 2, 1, 1);
                            // Rows 0 to 10 name the unit by text 158 plus its spriteId; rows 11
                            // and up use text 375.
                            GameState.drawText(GameState.graphics, i11 >= 11 ? GameState.texts[375] : GameState.texts[158 + Game.players[GameState.activeTeam].units[i11].spriteId], 50, GameState.pendingCard + i11 * 13 + 3, 2, 1, 1);
                            // Label column uses the swapped order from byte5.
                            GameState.drawText(GameState.graphics, GameState.cardLabels[GameState.activeTeam][byte5[i11]], 130, GameState.pendingCard + i11 * 13 + 3, 2, 2, 1);
                            // Unit rows show that unit's points; later rows show cardTotal, each
                            // followed by text 376.
                            GameState.drawText(GameState.graphics, "" + (i11 < 11 ? Game.players[GameState.activeTeam].units[i11].points : GameState.cardTotal) + GameState.texts[376], 210, GameState.pendingCard + i11 * 13 + 3, 2, 4, 1);
                        }
                    }

                } else
                {
                    // With teamSize 0, slotIds holds icon ids directly; otherwise it indexes
                    // cardIds.
                    int k11 = GameState.teamSize == 0 ? GameState.slotIds[Game.localIndex] : (int)GameState.cardIds[GameState.slotIds[Game.localIndex]];
                    // Two copies of frame 31, one starting off the left edge at x -67 and one at x
                    // 157, form the header.
                    Level.tileset.animation.drawFrame(GameState.graphics, 31, 0, -67, 78, 0, 0);
                    Level.tileset.animation.drawFrame(GameState.graphics, 31, 0, 157, 78, 0, 0);
                    GameState.drawIcon(GameState.graphics, k11, 43, 80);
                    GameState.drawOverlay(GameState.graphics, k11, 43, 80);
                    GameState.drawText(GameState.graphics, GameState.icons[k11], 8, 81 + GameState.lineOffsets[1] - 1, 1, 1, 0);
                    int i12 = GameState.teamSize == 0 ? GameState.slotIds[Game.remoteIndex] : (int)GameState.cardIds[GameState.slotIds[Game.remoteIndex]];
                    GameState.drawIcon(GameState.graphics, i12, 176, 80);
                    GameState.drawOverlay(GameState.graphics, i12, 176, 80);
                    GameState.drawText(GameState.graphics, GameState.icons[i12], 232, 81 + GameState.lineOffsets[1] - 1, 1, 4, 0);
                    // Score text puts player 2's gold first unless swapSides is set, with text 370
                    // between the two values.
                    GameState.drawText(GameState.graphics, "" + (GameState.swapSides ? Game.player1.gold : Game.player2.gold) + GameState.texts[370] + (GameState.swapSides ? Game.player2.gold : Game.player1.gold), 120, 95 + GameState.lineOffsets[0], 0, 10, 0);
                    int j12;
                    // Row count: 10 for mode 100, 110 when the combined gold exceeds 100, and
                    // otherwise 10 plus the history entries. hasHeld then removes 10.
                    if(GameState.mode == 100) j12 = 10;
                    else if(Game.player1.gold + Game.player2.gold > 100) j12 = 110;
                    else j12 = 10 + GameState.historyCount;
                    if(GameState.hasHeld) j12 -= 10;
                    // The first k12 rows are log entries and the rest are statistics. For a
                    // history of 3, row 3 shows statistic 0.
                    int k12 = GameState.historyCount;
                    // Same one-pixel scroll and wrap as the card list, using the row count j12.
                    GameState.pendingCard--;
                    if(GameState.pendingCard + j12 * 13 < 115) GameState.pendingCard = (251 - GameState.metrics[2]) - 2;
                    for(int j13 = 0; j13 < j12; j13++)
                    {
                        // Index into the statistics, negative for log rows.
                        int l13 = j13 - k12;
                        if(GameState.pendingCard + j13 * 13 >= 123 && GameState.pendingCard + j13 * 13 <= (251 - GameState.metrics[2]) - 2)
                        {
                            String s3 = GameState.texts[198 + l13];
                            GameState.graphics.setColor(0xffffff);
                            // The row strip is cleared to white every frame because the text moves
                            // up each call.
                            GameState.graphics.fillRect(10, GameState.pendingCard + j13 * 13 - 1, 221, 9);
                            if(j13 < k12)
                            {
                                s3 = "";
                                // Each log record is 6 entries. A different value in fields 0 and
                                // 2 adds text 355 as a prefix.
                                if(GameState.logEntries[j13 * 6] != GameState.logEntries[j13 * 6 + 2])
                                    s3 = s3 + GameState.texts[355];
                                // When field 2 is 0, the label is found by matching field 1
                                // against column 8 of the 16 statTable rows (13 entries each); the
                                // first match wins, and no match adds no label.
                                if(GameState.logEntries[j13 * 6 + 2] == 0)
                                {
                                    for(int i13 = 0; i13 < 16; i13++)
                                        if(GameState.logEntries[j13 * 6 + 1] == GameState.statTable[0 + i13 * 13 + 8])
                                        {
                                            s3 = s3 + GameState.cardLabels[0][i13] + " ";
                                            break;
                                        }

                                } else
                                {
                                    // Otherwise, field 1 indexes the second team's labels
                                    // directly.
                                    s3 = s3 + GameState.cardLabels[1][GameState.logEntries[j13 * 6 + 1]] + " ";
                                }
                                // Field 3 of -1 appends text 152; -2 appends nothing; any other
                                // value is printed followed by an apostrophe.
                                if(GameState.logEntries[j13 * 6 + 3] == -1) s3 = s3 + GameState.texts[152];
                                else
                                if(GameState.logEntries[j13 * 6 + 3] != -2) s3 = s3 + " " + GameState.logEntries[j13 * 6 + 3] + "'";
                            }
                            // Statistic rows compare the local and remote players' values.
                            if(j13 > k12 - 1)
                            {
                                int k13 = GameState.statValues[Game.localIndex][l13];
                                int i14 = GameState.statValues[Game.remoteIndex][l13];
                                // Statistics 8 and 9 become whole percentages of the value two
                                // places later, with a zero total giving 0. For example, 3 of 12
                                // gives 25.
                                if(l13 == 8 || l13 == 9)
                                {
                                    k13 = GameState.statValues[Game.localIndex][l13 + 2] == 0 ? 0 : (100 * GameState.statValues[Game.localIndex][l13]) / GameState.statValues[Game.localIndex][l13 + 2];
                                    i14 = GameState.statValues[Game.remoteIndex][l13 + 2] == 0 ? 0 : (100 * GameState.statValues[Game.remoteIndex][l13]) / GameState.statValues[Game.remoteIndex][l13 + 2];
                                }
                                // Indexes above 7 get a " %" suffix. The last argument is 2 only
                                // for the strictly larger side; ties leave both sides at 1.
                                GameState.drawText(GameState.graphics, "" + k13 + (l13 <= 7 ? " " : " %"), 20, GameState.pendingCard + j13 * 13, 2, 1, k13 <= i14 ? 1 : 2);
                                GameState.drawText(GameState.graphics, "" + i14 + (l13 <= 7 ? " " : " %"), 220, GameState.pendingCard + j13 * 13, 2, 4, k13 >= i14 ? 1 : 2);
                            }
                            GameState.drawText(GameState.graphics, s3, 120, GameState.pendingCard + j13 * 13, 2, 2, 1);
                        }
                    }

                }
                // Banner shows the hint text when one was set this frame, otherwise text 13.
                GameState.drawBanner(GameState.texts[GameState.hint != -1 ? GameState.hint : 13], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Dialog.drawPrompt(GameState.texts[7], false, true);
                Font.endFrame();
                break;

            case 139:
            {
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                // Framing here is unconditional, unlike most menus, which begin only outside
                // overlay mode.
                GameState.graphics.setClip(0, 0, 240, 304);
                Font.beginFrame();
                GameState.menuIcons = new int[]{171, 172};
                GameState.drawMenu(GameState.graphics, 38, 96, 2, GameState.selected, GameState.menuIcons, 0, false);
                Dialog.drawPrompt(GameState.texts[390], false, true);
                Dialog.drawBox(10, 155, 220, 98, 4, 0x6c6973);
                GameState.drawPanel(10, 155, 220, 98, 4, 0xd2d2d6, true);
                // Text 389 is wrapped to 200 pixels and centred at x 120.
                String mesg = GameState.wrapText(GameState.texts[389], 200);
                GameState.drawWrapped(mesg, 120, 201, 9, 1, 2, 1, -1);

                Font.endFrame();
                break;
            }

            case 119: // 'w'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    // Framing starts only on redraw frames outside overlay mode. After that, only
                    // the message is redrawn.
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    Dialog.drawPrompt(GameState.texts[32], true, false);
                    GameState.needsRedraw = false;
                }
                // The message box is redrawn every frame with its second argument 32.
                GameUtil.showMessage(GameState.texts[246], 32);
                Font.endFrame();
                break;

            case 121: // 'y'
                if(GameState.needsRedraw)
                {
                    // Same flow as the case above, but the background depends on the overlay flag,
                    // and the message uses text 275 with argument 49.
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    GameState.needsRedraw = false;
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    Dialog.drawPrompt(GameState.texts[50], true, false);
                }
                GameUtil.showMessage(GameState.texts[275], 49);
                Font.endFrame();
                break;

            case 123: // '{'
                // Clip is reset each call, before the redraw check.
                GameState.graphics.setClip(0, 0, 240, 304);
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                    Font.beginFrame();
                    // The box is 178 tall for plain entry and 170 when coming from setup or
                    // replay.
                    Dialog.drawBox(10, 63, 220, !GameState.fromSetup && !GameState.fromReplay ? 178 : 170, 4, 0x6c6973);
                    GameState.drawPanel(10, 63, 220, !GameState.fromSetup && !GameState.fromReplay ? 178 : 170, 4, 0xd2d2d6, true);
                    // Plain entry centres text 239 plus messageIndex.
                    if(!GameState.fromSetup && !GameState.fromReplay)
                        GameState.drawTextLine(GameState.texts[239 + GameState.messageIndex], 120, 76, GameState.metrics[2], 1, 3, 1, -1, false, true);
                    else
                        GameState.drawTextLine(GameState.texts[239 + GameState.messageIndex + (GameState.playerCount == 4 ? GameState.playerCount - 1 : GameState.playerCount)], 10 + (!GameState.fromSetup && !GameState.fromReplay ? 5 : 18), 76, GameState.metrics[2], 1, 1, 1, -1, false, true);
                    // The prompt is text 236 for plain entry and 237 otherwise.
                    Dialog.drawPrompt(GameState.texts[236 + (!GameState.fromSetup && !GameState.fromReplay ? 0 : 1)], true, true);
                }
                // The 0x2100 mask plays track 122 for plain entry and 102 from setup or replay.
                // The 0x1000 mask plays returnState.
                if(GameState.isPressed(0x2100))
                {
                    Music.playTrack(!GameState.fromSetup && !GameState.fromReplay ? 122 : 102);
                    break;
                }
                if(GameState.isPressed(0x1000)) Music.playTrack(GameState.returnState);
                break;

            case 114: // 'r'
            case 126: // '~'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                GameState.hint = -1;
                Font.beginFrame();
                // Ranked results with a positive stage or hints get the full table. From stage 3
                // on, except for team size 2 or state 126, a bracket is drawn. Everything else
                // gets the basic table.
                if(GameState.rankCount > 0 && (GameState.stageIndex > 0 || GameState.hasHints)) ResultsScreen.drawFull();
                else
                if(GameState.stageIndex >= 3 && GameState.teamSize != 2 && GameState.state != 126) GameRenderer.drawBracket();
                else ResultsScreen.drawBasic();
                // Banner reads the hint the chosen drawer left, since it was reset to -1 just
                // before.
                GameState.drawBanner(GameState.texts[13] + "   " + (GameState.hint != -1 ? GameState.texts[GameState.hint] : ""), 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                // Prompt is text 5 for up to two players and text 6 beyond. Its second flag is on
                // only in state 114.
                Dialog.drawPrompt(GameState.texts[5 + (GameState.playerCount <= 2 ? 0 : 1)], GameState.state == 114, true);
                Font.endFrame();
                break;

            case 122: // 'z'
                Font.endFrame();
                break;

            case 101: // 'e'
            {
                // The sound plays on frame 1. pendingSound is cleared only when soundSetting is
                // on, so otherwise it stays set.
                if(GameState.frame == 1 && GameState.pendingSound)
                {
                    GameUtil.playSound(10);
                    if(GameState.soundSetting) GameState.pendingSound = false;
                }
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                } else
                {
                    // On partial frames, framing is limited to the small 68x23 area at (172, 142)
                    // before the menu is redrawn.
                    GameState.graphics.setClip(172, 142, 68, 23);
                    Font.beginFrame();
                }
                GameState.menuIcons = new int[]{24, 35, 29, 31, 30, 32, 33};
                // Seven-entry menu at (32, 101) with the icons listed above.
                GameState.drawMenu(GameState.graphics, 32, 55, 7, GameState.selected, GameState.menuIcons, 0, false);
                int j2 = 0;
                // Two more small 11x10 areas, at y 242 and y 44, are framed on partial frames.
                if(!GameState.needsRedraw)
                {
                    GameState.graphics.setClip(85, 242, 11, 10);
                    Font.beginFrame();
                    GameState.graphics.setClip(85, 44, 11, 10);
                    Font.beginFrame();
                }
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[0], false, true);
                    GameState.needsRedraw = false;
                }
                GameState.drawBanner(GameState.texts[216], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Font.endFrame();
                // The round timer advances after the frame is finished.
                GameState.tickRoundTimer();
                break;
            }

            case 102: // 'f'
            {
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                }
                // Nine settings rows normally; only two when teamSize is nonzero or the screen
                // returns to state 120.
                int l2 = GameState.teamSize != 0 ? 2 : 9;
                if(GameState.returnState == 120) l2 = 2;

                GameState.menuIcons = new int[]{72, 73, 74, 75, 76, 77, 78, 79, 80};
                // Panel top centres the rows around y 130. For 9 rows, 130 - 10 * 19 / 2 = 35; for
                // 2 rows, 130 - 57 / 2 = 102.
                int j5 = 130 - (l2 + 1) * 19 / 2;
                if(GameState.needsRedraw)
                {
                    Dialog.drawBox(8, j5, 223, l2 * 24 + 8, 3, 0x6c6973);
                    GameState.drawPanel(8, j5, 223, l2 * 24 + 8, 3, 0xffffff, true);
                }
                // Animation 16 drives the selected row. Frames 15 and 12 are the still row and
                // value markers.
                byte byte2 = 16;
                int k7 = Level.tileset.animation.frameCount(byte2);

                // Rows are 24 pixels apart. Unselected rows are repainted only on redraw.
                for(int j8 = 0; j8 < l2; j8++)
                {
                    if(GameState.needsRedraw || j8 == GameState.selected)
                    {
                        int i9 = j5 + 11 + j8 * 24;
                        if(j8 == GameState.selected) Level.tileset.animation.drawFrame(GameState.graphics, byte2, GameState.tick % k7, 18, i9, 0, 0);
                        else Level.tileset.animation.drawFrame(GameState.graphics, byte2 - 1, 0, 18, i9, 0, 0);
                        Level.tileset.animation.drawFrame(GameState.graphics, byte2 - 4, 0, 131, i9 + 2, 0, 0);
                        // Divider marks the value column of the selected row.
                        if(j8 == GameState.selected) Dialog.drawDivider(170, i9 + 4, 41, 1, 0);
                        // Text baseline is half a line height plus 2 below the row top.
                        int i3 = i9 + (GameState.metrics[1] / 2 + 2);
                        GameState.drawText(GameState.graphics, GameState.texts[GameState.menuIcons[j8]], 23, i3, 1, 17, j8 == GameState.selected ? 0 : 1);
                        String s4 = "";
                        // The value text depends on the row. For the mode rows, one chosen value
                        // (2, 3, 2, 4, 5) shows text 81 instead of its offset text.
                        switch(j8)
                        {
                            case 0: // '\0'
                                // Row 0 shows the chosen name followed by text 58.
                                s4 = GameState.names[GameState.nameIndex] + " " + GameState.texts[58];
                                break;

                            case 1: // '\001'
                                s4 = GameState.texts[87 + GameState.variantIndex];
                                break;

                            case 2: // '\002'
                                s4 = GameState.texts[171 + GameState.rankIndex];
                                break;

                            case 3: // '\003'
                                s4 = GameState.texts[GameState.modeC != 2 ? 82 + GameState.modeC : 81];
                                break;

                            case 4: // '\004'
                                s4 = GameState.texts[GameState.modeA != 3 ? 93 + GameState.modeA : 81];
                                break;

                            case 5: // '\005'
                                s4 = GameState.texts[GameState.modeB != 2 ? 96 + GameState.modeB : 81];
                                break;

                            case 6: // '\006'
                                s4 = GameState.texts[GameState.modeD != 4 ? 98 + GameState.modeD : 81];
                                break;

                            case 7: // '\007'
                                // Row 7 shows text 186 when primarySetting is on and 187 when it
                                // is off.
                                s4 = GameState.texts[186 + (GameState.primarySetting ? 0 : 1)];
                                break;

                            case 8: // '\b'
                                // modeE 4 shows text 100, 5 shows text 81, and other values show
                                // 102 plus modeE.
                                if(GameState.modeE == 4) s4 = GameState.texts[100];
                                else s4 = GameState.texts[GameState.modeE != 5 ? 102 + GameState.modeE : 81];
                                break;
                        }
                        GameState.drawText(GameState.graphics, s4, 171, i3 + 1, 1, 18, 1);

                    }
                }

                // When returning to state 120, the banner is omitted and the prompt's last flag is
                // off.
                if(GameState.returnState != 120) GameState.drawBanner(GameState.texts[16], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[1], true, GameState.returnState != 120);
                    GameState.needsRedraw = false;
                }

                // Vertical movement over l2 rows. The row checks below then apply the horizontal
                // masks 64 and 4 to that row's setting.
                GameState.selected = Dialog.selectIndex(1, 16, GameState.selected, l2, true);

                //Menu item handling
                if(GameState.selected == 0) GameState.nameIndex = Dialog.selectIndex(64, 4, GameState.nameIndex, 5, false);
                // Value counts: name 5, variant 6, rank 2, modeC 3, modeA 4, modeB 3, modeD 5 and
                // modeE 6. Row 0 is tested on its own, so it never blocks the chain below.
                if(GameState.selected == 1) GameState.variantIndex = Dialog.selectIndex(64, 4, GameState.variantIndex, 6, false);
                else
                if(GameState.selected == 2) GameState.rankIndex = Dialog.selectIndex(64, 4, GameState.rankIndex, 2, false);
                else
                if(GameState.selected == 3) GameState.modeC = Dialog.selectIndex(64, 4, GameState.modeC, 3, false);
                else
                if(GameState.selected == 4)
                {
                    // Changing modeA also resets modeE: modeA 0 gives 0, modeA 1 gives 4, and any
                    // other value gives 5.
                    GameState.modeA = Dialog.selectIndex(64, 4, GameState.modeA, 4, true);
                    if(GameState.modeA == 0) GameState.modeE = 0;
                    else
                    if(GameState.modeA == 1) GameState.modeE = 4;
                    else
                        GameState.modeE = 5;
                }
                else
                if(GameState.selected == 5) GameState.modeB = Dialog.selectIndex(64, 4, GameState.modeB, 3, false);
                else
                if(GameState.selected == 6) GameState.modeD = Dialog.selectIndex(64, 4, GameState.modeD, 5, false);
                else
                if(GameState.selected == 7)
                {
                    // Row 7 is an on/off setting that flips on either mask.
                    if(GameState.isPressed(64) || GameState.isPressed(4)) GameState.primarySetting = !GameState.primarySetting;
                }
                else
                if(GameState.selected == 8) GameState.modeE = Dialog.selectIndex(64, 4, GameState.modeE, 6, false);

                // Frame ends after the selection and values have been updated.
                Font.endFrame();
                break;
            }

            case 129: // '\201'
            {
                // Menu text ids start at 36 for rankKind 0 and at 39 otherwise.
                int k2 = GameState.rankKind == 0 ? 36 : 39;
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    // rankKind 0 lists three entries and 1 lists two. The menu is drawn only on
                    // redraw frames, while the prompt is drawn every frame.
                    if(GameState.rankKind == 0) GameState.menuIcons = new int[]{k2, k2 + 1, k2 + 2};
                    else
                    if(GameState.rankKind == 1) GameState.menuIcons = new int[]{k2, k2 + 1};
                    GameState.drawMenu(GameState.graphics, 32, 101, GameState.menuIcons.length, GameState.selected, GameState.menuIcons, 0, false);
                }

                // Prompt text is 25 plus rankKind.
                Dialog.drawPrompt(GameState.texts[25 + GameState.rankKind], true, true);
                Font.endFrame();
                break;
            }

            case 131: // '\203'
            {
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    if(!GameState.isOverlay) Font.beginFrame();

                    GameState.needsRedraw = false;
                    Dialog.drawPrompt(GameState.texts[29], true, true);
                }
                // Three-entry menu, redrawn each frame.
                GameState.menuIcons = new int[]{52, 53, 54};
                GameState.drawMenu(GameState.graphics, 32, 101, 3, GameState.selected, GameState.menuIcons, 0, false);

                Font.endFrame();
                // Selection is read after framing ends, so a move shows on the next call.
                GameState.selected = Dialog.selectIndex(1, 16, GameState.selected, 3, true);
                break;
            }
            case 124: // '|'
                // The sub-menu path replays queued effects and repaints the background every
                // frame, without clearing needsRedraw.
                if(GameState.inSubMenu)
                {
                    ScreenRenderer.playQueuedEffects();
                    GameUtil.drawBackground(true, true);
                } else
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    ScreenDraw.refreshView();
                    GameState.needsRedraw = false;
                    if(!GameState.isOverlay) Font.beginFrame();
                }
                // Prompt text is 132 plus the promptIndex that case 3 sets.
                Dialog.drawPrompt(GameState.texts[132 + GameState.promptIndex], false, true);
                GameState.menuIcons = new int[]{171, 172};
                GameState.drawMenu(GameState.graphics, 38, 96, 2, GameState.selected, GameState.menuIcons, 0, false);
                Font.endFrame();
                break;

            case 120: // 'x'
            {
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(!GameState.isOverlay, GameState.isOverlay);
                    ScreenDraw.refreshView();
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                byte byte4 = 6;
                // k9 is 1 when subMode is 2 or 6 and selects the shorter option list.
                int k9 = GameState.subMode != 2 && GameState.subMode != 6 ? 0 : 1;
                // l2 is nonzero only in overlay mode.
                int l2 = GameState.isOverlay ? byte4 - 1 : 0;
                // Entry count: 6 outside overlay, 5 in overlay, and 2 in overlay when k9 is set.
                GameState.menuIcons = new int[l2 != 0 ? (k9 != 0 ? 2 : 5) : byte4];
                // Text ids run from 46, or from 49 when k9 is set; for example, the two-entry list
                // uses 49 and 50.
                for(int j11 = 0; j11 < GameState.menuIcons.length; j11++)
                    GameState.menuIcons[j11] = 46 + j11 + (k9 != 0 ? 3 : 0);

                // Panel top centres the list around y 133: 6 entries give 133 - 72 = 61, and 2
                // entries give 109.
                int k10 = 133 - GameState.menuIcons.length * 24 / 2;
                if(GameState.needsRedraw)
                {
                    Dialog.drawBox(8, k10, 219, GameState.menuIcons.length * 24 + 8, 4, 0x6c6973);
                    GameState.drawPanel(8, k10, 219, GameState.menuIcons.length * 24 + 8, 4, 0xffffff, true);
                }
                byte byte6 = 16;
                int j12 = Level.tileset.animation.frameCount(byte6);

                for(int l13 = 0; l13 < GameState.menuIcons.length; l13++)
                {
                    // Unselected rows are repainted only on redraw; the selected row animates
                    // every frame.
                    if(GameState.needsRedraw || l13 == GameState.selected)
                    {
                        int k14 = k10 + 11 + l13 * 24;
                        if(l13 == GameState.selected) Level.tileset.animation.drawFrame(GameState.graphics, byte6, GameState.tick % j12, 16, k14, 0, 0);
                        else Level.tileset.animation.drawFrame(GameState.graphics, byte6 - 1, 0, 16, k14, 0, 0);
                        // The first four rows, or only the first when k9 is set, are on/off rows
                        // with a value marker and value text.
                        if(l13 < (k9 != 0 ? 1 : 4))
                        {
                            Level.tileset.animation.drawFrame(GameState.graphics, byte6 - 4, 0, 131, k14 + 2, 0, 0);
                            if(l13 == GameState.selected) Dialog.drawDivider(171, k14 + 4, 40, 1, 0);
                        }
                        // Text sits 8 pixels below the row top.
                        k14 += 8;
                        GameState.drawText(GameState.graphics, GameState.texts[GameState.menuIcons[l13]], 20, k14, 1, 17, l13 == GameState.selected ? 0 : 1);
                        if(l13 < (k9 != 0 ? 1 : 4))
                        {
                            int l15 = 0;
                            // Row 0 reads soundSetting when k9 is set and primarySetting
                            // otherwise. Rows 1, 2 and 3 read secondary, tertiary and sound
                            // settings. On shows text 186 and off shows 187.
                            if(l13 == 0 && ((k9 != 0) ? GameState.soundSetting : GameState.primarySetting) || l13 == 1 && GameState.secondarySetting || l13 == 2 && GameState.tertiarySetting || l13 == 3 && GameState.soundSetting) l15 = 1;
                            GameState.drawText(GameState.graphics, GameState.texts[186 + (l15 != 0 ? 0 : 1)], 171, k14 + 1, 1, 18, 1);
                        }
                    }
                }

                if(GameState.needsRedraw)
                {
                    // The prompt's last flag is on once the selection is past the on/off rows:
                    // above row 3, or above row 0 when k9 is set.
                    Dialog.drawPrompt(GameState.texts[30], true, GameState.selected > (k9 != 0 ? 0 : 3) + 0);
                    GameState.needsRedraw = false;
                }
                Font.endFrame();
                break;
            }
            case 125: // '}'
            {
                // Clip is reset every call; the box and panel are repainted every frame.
                GameState.graphics.setClip(0, 0, 240, 304);
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay) Font.beginFrame();
                }
                Dialog.drawBox(10, 66, 216, 171, 4, 0x6c6973);
                GameState.drawPanel(10, 66, 216, 146, 4, 0xd2d2d6, true);
                Dialog.drawCaption(18, 217, GameState.texts[36 + GameState.selected], 2, 1, 2, true);
                Dialog.drawDivider(120, 221, 72, 1, 0);
                // pendingCard is set to 87 for this screen rather than scrolled.
                GameState.pendingCard = 87;
                // cardPairs holds two entries per page: a flag and an icon id. A flag of 1 shows
                // the icon and label; any other value shows wrapped text 188.
                boolean flag2 = GameState.cardPairs[GameState.selected * 2] == 1;
                int i5 = flag2 ? 0 : 1;
                if(i5 == 1)
                {
                    GameState.graphics.setColor(0xffffff);
                    String m = GameState.wrapText(GameState.texts[188], 204);
                    GameState.drawWrapped(m, 120, 76, 10, 1, 2, 1, -1);
                } else
                {
                    Music.playClip(0, GameState.cardPairs[GameState.selected * 2 + 1], 0);
                    String s = GameState.labels[0] + " " + GameState.texts[57];
                    GameState.drawIcon(GameState.graphics, GameState.cardPairs[GameState.selected * 2 + 1], 109, 76);
                    GameState.drawText(GameState.graphics, s, 120, 94, 1, 2, 1);
                }
                // Page indicator is drawn for the current page and its kind.
                Dialog.drawPageIndicator(GameState.selected, i5);
                if(GameState.isPressed(64) || GameState.isPressed(4))
                {
                    // Moving with mask 64 or 4 changes among 5 pages and plays the new page's clip
                    // at once. The icon-page branch above also replays it each frame.
                    GameState.selected = Dialog.selectIndex(64, 4, GameState.selected, 5, true);
                    Music.playClip(0, GameState.cardPairs[GameState.selected * 2 + 1], 0);
                }
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[50], true, false);
                    GameState.needsRedraw = false;
                }
                Font.endFrame();
                break;
            }

            case 104: // 'h'
            {
                // The background is repainted every call here, not only on redraw.
                GameUtil.drawBackground(true, false);
                if(!GameState.isOverlay)
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                Dialog.drawBox(5, 44, 226, 107, 4, 0x6d6a74);
                GameState.drawPanel(3, 154, 230, 56, 4, 0xd2d2d6, true);
                Dialog.drawBox(5, 156, 226, 52, 4, 0x6d6a74);
                GameState.graphics.setColor(0x6d6a74);
                GameState.graphics.drawLine(5, 80, 235, 80);
                GameState.graphics.drawLine(5, 81, 235, 81);
                // Double lines at x 119 and 120 split the screen into halves, with the local
                // player on the left.
                GameState.graphics.drawLine(119, 44, 119, 211);
                GameState.graphics.drawLine(120, 44, 120, 211);
                Level.tileset.animation.drawFrame(GameState.graphics, 17, 0, 102, 30, 0, 0);
                GameState.drawText(GameState.graphics, GameState.labels[Game.localIndex], 59, 70, 2, 2, 1);
                GameState.drawText(GameState.graphics, GameState.labels[1 - Game.localIndex], 181, 70, 2, 2, 1);
                // Same rule as before: with teamSize 0 the slot holds the icon id, otherwise the
                // slot indexes cardIds.
                GameState.drawIcon(GameState.graphics, GameState.teamSize == 0 ? GameState.slotIds[Game.localIndex] : (int)GameState.cardIds[GameState.slotIds[Game.localIndex]], 49, 51);
                GameState.drawIcon(GameState.graphics, GameState.teamSize == 0 ? GameState.slotIds[1 - Game.localIndex] : (int)GameState.cardIds[GameState.slotIds[1 - Game.localIndex]], 170, 51);
                GameState.drawOverlay(GameState.graphics, 1, 49, 51);
                GameState.drawOverlay(GameState.graphics, 1, 170, 51);
                // Column centres are 120 -/+ 58, that is 62 for j3 0 and 178 for j3 1.
                for(int j3 = 0; j3 < 2; j3++)
                {
                    GameState.drawText(GameState.graphics, GameState.texts[59], 120 + (j3 * 2 - 1) * 58, 161, 1, 2, 1);
                    // scaleIndex turns score columns 6 and 7 into offsets from texts 60 and 64.
                    GameState.drawText(GameState.graphics, GameState.texts[60 + GameState.scaleIndex(GameState.scores[j3][6], 6)], 120 + (j3 * 2 - 1) * 58, 180, 2, 2, 1);
                    GameState.drawTextLine(GameState.wrapText(GameState.texts[64 + GameState.scaleIndex(GameState.scores[j3][7], 7)], 96), 120 + (j3 * 2 - 1) * 58, 191, 10, 1, 2, 1, -1, false, true);
                }

                GameState.graphics.setClip(0, 0, 240, 304);
                byte byte0 = 16;
                int k4 = Level.tileset.animation.frameCount(byte0);
                Level.tileset.animation.drawFrame(GameState.graphics, byte0, GameState.tick % k4, 16, 232, 0, 0);
                Level.tileset.animation.drawFrame(GameState.graphics, byte0 - 2, 0, 58, 234, 0, 0);
                byte byte1 = 0;
                Dialog.drawDivider(120, 236, 68, 1, 0);
                // The two option texts come from slot: one from slot % 2 and one from slot / 2,
                // with swapSides exchanging them. Slot 2 gives offsets 0 and 1, or 1 and 0 when
                // swapped.
                GameState.drawText(GameState.graphics, GameState.texts[byte1 + 114 + (GameState.swapSides ? GameState.slot / 2 : GameState.slot % 2)], 85, 240, 2, 18, 1);
                GameState.drawText(GameState.graphics, GameState.texts[byte1 + 114 + (GameState.swapSides ? GameState.slot % 2 : GameState.slot / 2)], 155, 240, 2, 18, 1);
                GameState.drawBar(30, 107, 60, 40, 20, 0x007f00, 0x007f00, 1);
                GameState.drawBar(150, 107, 60, 40, 20, 0x007f00, 0x007f00, 1);
                GameState.graphics.setClip(0, 0, 240, 304);
                // The level view is rebuilt and refreshed each frame before units are drawn.
                Level.levelView.needsRebuild = true;
                Level.levelView.refresh();
                // k7 runs from 0 to 7, each step held 50 frames over a 400-frame cycle.
                int k7 = (GameState.frame + 200) % 400 / 50;
                // Steps above 4 fold back as 8 - k7 with the view flipped. At frame 150, (350 %
                // 400) / 50 = 7, which becomes 1 flipped.
                if(k7 > 4)
                {
                    k7 = 8 - k7;
                    Level.levelView.flipped = true;
                } else
                {
                    Level.levelView.flipped = false;
                }
                // Base position 161 for 7 of every 37 frames (frame % 37 of 30 or more) and 64
                // otherwise, plus k7.
                Level.levelView.setPosition((GameState.frame % 37 >= 30 ? 161 : 64) + k7, false);
                // The two units face opposite ways, one for the local player and one for the
                // remote player.
                Level.levelView.animation.drawUnit(GameState.graphics, 60, 132, Level.levelView.flipped, ((Level) (Level.levelView)).zoom, Level.levelView.colorIndex, Game.localIndex);
                Level.levelView.animation.drawUnit(GameState.graphics, 180, 132, !Level.levelView.flipped, ((Level) (Level.levelView)).zoom, Level.levelView.colorIndex, Game.remoteIndex);
                GameState.drawBanner(GameState.texts[15] + " - " + GameState.texts[13], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Dialog.drawPrompt(GameState.texts[3], true, true);
                GameState.needsRedraw = false;
                Font.endFrame();
                break;
            }

            case 103: // 'g'
            {
                GameState.hint = -1;
                String s1 = "";
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    // statMask is rebuilt only on redraw.
                    GameState.statMask = 0;
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    // Bits are set only with teamSize 0 and at least one slot filled: bit l9 marks
                    // where player 0's score in column rankOrder[l9] beats player 1's.
                    if(GameState.slotCount > 0 && GameState.teamSize == 0)
                    {
                        for(int l9 = 0; l9 < 6; l9++)
                        {
                            int k0 = GameState.scores[0][GameState.rankOrder[l9]];
                            int j1 = GameState.scores[1][GameState.rankOrder[l9]];
                            if(k0 > j1) GameState.statMask += 1 << l9;
                        }

                    }
                }
                if(GameState.showPanel)
                {
                    Dialog.drawBox(6, 52, 223, 151, 4, 0x6c6973);
                    GameState.drawPanel(6, 52, 223, 122, 4, 0xd2d2d6, true);
                    // Caption appends a letter: 'A' plus the selected group, so group 1 shows 'B'.
                    Dialog.drawCaption(17, 183, GameState.texts[GameState.playerCount > 2 ? 26 : 142] + " " + (char)(65 + GameState.selected), 1, 1, 2, true);
                    GameState.hint = 231;
                    GameState.drawText(GameState.graphics, GameState.texts[177], 103, 70, 1, 2, 1);
                    GameState.drawText(GameState.graphics, GameState.texts[360], 185, 70, 1, 2, 1);
                    // Group size: 4 for up to two players, otherwise half of boardSize.
                    int k6 = GameState.playerCount <= 2 ? 4 : GameState.boardSize >> 1;
                    // Four visible rows starting at scrollOffset.
                    for(int j7 = GameState.scrollOffset; j7 < 4 + GameState.scrollOffset; j7++)
                    {
                        int i8;
                        // i8 is the entry within the selected group. For a group size of 8, group
                        // 1 and row 5 give 13. Rows are tinted orange for cursorRow, or green for
                        // the highlighted entry when highlightRow is set.
                        if((i8 = j7 % k6 + k6 * GameState.selected) % k6 == GameState.cursorRow || i8 == GameState.highlightIndex && GameState.highlightRow)
                        {
                            GameState.graphics.setColor(i8 % k6 != GameState.cursorRow ? 0x88c313 : 0xffa400);
                            GameState.graphics.fillRect(11, 88 + (j7 - GameState.scrollOffset) * 20, 218, 18);
                        }
                        // The cursorSlot row's icon blinks, hidden for 5 of every 10 frames.
                        if(i8 != GameState.cursorSlot || GameState.frame % 10 < 5)
                        {
                            // An empty entry (-1) gets a dark 21x14 box instead of an icon, and
                            // text 379 in place of its name.
                            if(GameState.cardIds[i8] != -1) GameState.drawIcon(GameState.graphics, GameState.cardIds[i8], 27, 89 + (j7 - GameState.scrollOffset) * 20);
                            else
                            {
                                GameState.graphics.setClip(0, 0, 240, 304);
                                GameState.graphics.setColor(0x373838);
                                GameState.graphics.fillRect(27, 89 + (j7 - GameState.scrollOffset) * 20, 21, 14);
                            }
                            GameState.drawOverlay(GameState.graphics, 1, 27, 89 + (j7 - GameState.scrollOffset) * 20);
                        }
                        GameState.drawText(GameState.graphics, "" + (GameState.cardIds[i8] != -1 ? GameState.cardNames[i8] : GameState.texts[379]), 103, 93 + (j7 - GameState.scrollOffset) * 20, 2, 2, 0);
                        // Status column shows text 361 for cursorSlot and text 362 for the others.
                        GameState.drawText(GameState.graphics, "" + (i8 == GameState.cursorSlot ? GameState.texts[361] : GameState.texts[362]), 185, 93 + (j7 - GameState.scrollOffset) * 20, 2, 2, 0);
                    }

                    // Arrows appear only when the group size differs from 4.
                    if(k6 != 4) Dialog.drawArrows(120, 115, 57, 0);
                    Dialog.drawDivider(120, 184, 81, 1, 0);
                } else
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    // l3 is the page of 8 board columns. Column 13 gives page 1, which shows
                    // columns 8 to 15.
                    int l3 = GameState.column >> 3;
                    if(GameState.needsRedraw)
                    {
                        GameState.graphics.setColor(0xe6e6ea);
                        GameState.graphics.fillRect(6, 81, 229, 12);
                        Dialog.drawBox(5, 44, 226, 107, 4, 0x6d6a74);
                        GameState.drawPanel(5, 44, 226, 107, 4, 0xd2d2d6, true);
                        GameState.graphics.setColor(0xeae6ea);
                        GameState.graphics.fillRect(6, 77, 226, 13);
                        GameState.graphics.setColor(0x6d6a74);
                        GameState.graphics.drawLine(5, 77, 235, 77);
                        GameState.graphics.drawLine(5, 90, 235, 90);
                        GameState.graphics.drawLine(119, 44, 119, 155);
                        GameState.graphics.drawLine(120, 44, 120, 155);
                        Level.tileset.animation.drawFrame(GameState.graphics, 17, 0, 102, 38, 0, 0);
                        // Header draws two players with teamSize 0 and one otherwise. With
                        // slotCount 0, the second side shows a plain box and texts 380 and 378.
                        for(int i4 = 0; i4 < (GameState.teamSize == 0 ? 2 : 1); i4++)
                        {
                            if(GameState.slotCount == 0 && i4 == 1) GameState.graphics.fillRect(172, 51, 21, 14);
                            else GameState.drawIcon(GameState.graphics, GameUtil.isFlagSet(GameState.slotIds[i4]) ? -1 : GameState.slotIds[i4], i4 == 0 ? 47 : 172, 51);
                            GameState.drawOverlay(GameState.graphics, GameUtil.isFlagSet(GameState.slotIds[i4]) ? -1 : GameState.slotIds[i4], i4 == 0 ? 47 : 172, 51);
                            GameState.graphics.setClip(0, 0, 240, 304);
                            GameState.drawText(GameState.graphics, GameState.slotCount == 0 && i4 == 1 ? GameState.texts[380] : GameState.labels[i4], i4 == 0 ? 58 : 182, 69, 2, 2, 1);
                            GameState.drawText(GameState.graphics, GameState.texts[155], 10 + i4 * 110 + 8, 83, 2, 1, 1);
                            GameState.drawText(GameState.graphics, GameState.slotCount == 0 && i4 == 1 ? GameState.texts[378] : GameState.playerNames[i4], 110 + i4 * 110, 83, 2, 4, 1);
                        }

                        // The row bar uses statMask for the left side, and again for the right
                        // side once a slot is filled.
                        GameUtil.drawRowBar(GameState.statMask, 62, 120, 22, false);
                        if(GameState.teamSize == 0)
                        {
                            GameUtil.drawMeterBar(62, 120, 5, GameState.scores[0], 0, 1, 0x95d67f);
                            if(GameState.slotCount > 0)
                            {
                                GameUtil.drawRowBar(GameState.statMask, 172, 120, 22, false);
                                GameUtil.drawMeterBar(172, 120, 5, GameState.scores[1], 0, 2, 0x95d67f);
                            }
                        }
                        if(GameState.teamSize == 1 || GameState.teamSize == 2) GameUtil.drawMeterBar(62, 120, 5, GameState.scores[0], 0, 1, 0x95d67f);
                        Dialog.drawBox(5, 159, 226, 105, 4, 0x6d6a74);
                        GameState.drawPanel(5, 159, 226, 108, 4, 0xd2d2d6, true);
                        // Tile under the cursor.
                        byte byte3 = GameState.board[GameState.row][GameState.column];
                        if(GameState.teamSize == 0)
                        {
                            s1 = s1 + GameState.labels[GameState.slotCount] + ":" + GameState.texts[368];
                            for(int l4 = 0; l4 < 3; l4++)
                            {
                                // tileValues has three signed bytes per tile, read as unsigned:
                                // -56 becomes 200.
                                int j5 = GameState.tileValues[3 * byte3 + l4];
                                if(j5 < 0) j5 += 256;
                                s1 = s1 + j5 + GameState.texts[368] + GameState.texts[208 + l4] + GameState.texts[369];
                            }

                        }
                        // After more than 7 ticks since tickStart, the hint row shows text 391
                        // plus the page, with pages above 3 reduced by 4.
                        if(GameState.tickNow - GameState.tickStart > 7)
                        {
                            Level.tileset.animation.drawFrame(GameState.graphics, 14, 0, 58, 165, 0, 0);
                            GameState.drawText(GameState.graphics, GameState.texts[391 + (l3 > 3 ? l3 - 4 : l3)], 120, 169, 2, 2, 1);
                            Dialog.drawArrows(120, 167, 81, 2);
                        }
                    } else
                    {
                        // On partial frames, only the board area is cleared to the panel colour so
                        // the board can be redrawn.
                        GameState.graphics.setColor(0xd2d2d6);
                        GameState.graphics.fillRect(11, 179, 218, 82);
                    }
                    // Four board rows by 8 columns of the current page, cells 27 by 20 pixels
                    // starting at (15, 186). Empty cells (-1) are skipped.
                    for(int j4 = 0; j4 < 4; j4++)
                    {
                        for(int j6 = 0; j6 < 8; j6++)
                        {
                            byte byte1;
                            if((byte1 = GameState.board[j4][l3 * 8 + j6]) != -1)
                            {
                                GameState.drawIcon(GameState.graphics, GameUtil.isFlagSet(byte1) ? -1 : (int)byte1, 15 + j6 * 27, 186 + j4 * 20);
                                GameState.drawOverlay(GameState.graphics, byte1, 15 + j6 * 27, 186 + j4 * 20);
                            }
                        }

                    }

                    GameState.graphics.setClip(0, 0, 240, 304);
                    GameState.graphics.setColor(0xffffff);
                    // For each filled slot whose stored cell is on the current page, a double
                    // white frame marks that cell. cursorCells holds row and column pairs.
                    for(int l6 = 0; l6 < 2; l6++)
                        if(GameState.slotCount > l6 && GameState.cursorCells[l6 * 2 + 1] / 8 == GameState.column / 8)
                        {
                            GameState.graphics.drawRect(15 + GameState.cursorCells[l6 * 2 + 1] % 8 * 27 - 1, 186 + GameState.cursorCells[l6 * 2] % 8 * 20 - 1, 22, 15);
                            GameState.graphics.drawRect(15 + GameState.cursorCells[l6 * 2 + 1] % 8 * 27 - 2, 186 + GameState.cursorCells[l6 * 2] % 8 * 20 - 2, 24, 17);
                        }

                    // Cursor animation 32 plus slotCount is drawn for 6 of every 7 frames while
                    // fewer than two slots are filled.
                    byte byte2 = 32;
                    int k7 = Level.tileset.animation.frameCount(byte2);
                    //Draw cursor
                    if(GameState.slotCount < 2 && GameState.frame % 7 < 6)
                        Level.tileset.animation.drawFrame(GameState.graphics, byte2 + GameState.slotCount, GameState.frame % k7, 13 + GameState.column % 8 * 27 - 2, 182 + GameState.row * 20 - 1, 0, 0);
                }
                // The banner text is rebuilt every frame. With teamSize 0 it starts with the
                // current slot's label and the three values of the tile under the cursor.
                s1 = "";
                byte byte5 = GameState.board[GameState.row][GameState.column];
                if(GameState.teamSize == 0)
                {
                    s1 = s1 + GameState.labels[GameState.slotCount] + ":" + GameState.texts[368];
                    for(int k5 = 0; k5 < 3; k5++)
                    {
                        int l7 = GameState.tileValues[3 * byte5 + k5];
                        if(l7 < 0) l7 += 256;
                        s1 = s1 + l7 + GameState.texts[368] + GameState.texts[208 + k5] + GameState.texts[369];
                    }

                }
                // Banner choice, in order: paused adds text 217 and any hint; the panel puts the
                // hint first; 4 or 1 players show text 216 alone; otherwise text 217, the hint and
                // the tile values.
                if(GameState.isPaused) s1 = s1 + GameState.texts[217] + "   " + (GameState.hint != -1 ? GameState.texts[GameState.hint] : "");
                else
                if(GameState.showPanel) s1 = (GameState.hint != -1 ? GameState.texts[GameState.hint] : "") + s1;
                else
                if(GameState.playerCount == 4 || GameState.playerCount == 1) s1 = GameState.texts[216];
                else s1 = GameState.texts[217] + "   " + (GameState.hint != -1 ? GameState.texts[GameState.hint] : "") + s1;
                GameState.drawBanner(s1, 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[2], true, true);
                    GameState.needsRedraw = false;
                }
                Font.endFrame();
                // Round state advances after the frame is finished.
                GameState.advanceRound();
                break;
            }

            case 108: // 'l'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                if(!GameState.isOverlay)
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                // Four-entry menu at (38, 96).
                GameState.menuIcons = new int[]{124, 125, 126, 0};
                GameState.drawMenu(GameState.graphics, 38, 96, 4, GameState.selected, GameState.menuIcons, 0, false);
                Dialog.drawPrompt(GameState.texts[10], true, true);
                Font.endFrame();
                break;

            case 109: // 'm'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                }
                // statMask is cleared every frame, so standings here show no comparison bits.
                GameState.statMask = 0;
                ScreenRenderer.renderStandings();
                if(GameState.needsRedraw)
                {
                    Dialog.drawPrompt(GameState.texts[9], true, true);
                    GameState.needsRedraw = false;
                }
                Font.endFrame();
                break;

            case 137: // '\211'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    Dialog.drawPrompt(GameState.texts[35], true, true);
                    GameState.needsRedraw = false;
                }
                // Three-entry menu, with text 14 as the banner.
                GameState.menuIcons = new int[]{25, 26, 28};
                GameState.drawMenu(GameState.graphics, 32, 101, GameState.menuIcons.length, GameState.selected, GameState.menuIcons, 0, false);
                GameState.drawBanner(GameState.texts[14], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Font.endFrame();
                break;

            case 115: // 's'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                if(!GameState.isOverlay)
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                // Summary is drawn every frame under the banner and prompt.
                ScreenRenderer.renderSummary();
                GameState.drawBanner(GameState.texts[13], 0, 272, 240, GameState.metrics[2] + 5, 0x48ba04);
                Dialog.drawPrompt(GameState.texts[8], false, true);
                Font.endFrame();
                break;

            case 116: // 't'
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                if(!GameState.isOverlay)
                {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Font.beginFrame();
                }
                ScreenRenderer.renderSummary();
                // Prompt is text 5 for a single player and text 6 for two or more.
                Dialog.drawPrompt(GameState.texts[5 + (GameState.playerCount >= 2 ? 1 : 0)], true, true);
                Font.endFrame();
                break;

            case 112: // 'p'
            {
                Font.beginFrame();
                // frameCounter advances once per call and drives the wobble.
                GameState.frameCounter++;
                // Horizontal wobble offsets for the waiting text
                byte byte7[] = {0, 1, 2, 1, 0, -1, -2, -1};
                Dialog.drawPrompt(GameState.texts[174], false, true);
                // Each offset holds for 4 calls, so the wobble repeats every 32 calls. At
                // frameCounter 10, 10 / 4 % 8 is 2, giving an offset of 2.
                int i8 = byte7[(GameState.frameCounter / 4) % 8];
                // Message joins texts 381, 36 plus playerCount, and 382.
                GameState.drawWrapped(GameState.texts[381] + GameState.texts[36 + GameState.playerCount] + GameState.texts[382], 120 + i8, 112, 20, 1, 2, 0, -1);
                Font.endFrame();
                break;
            }

            case 107: // 'k'
                // Draws nothing: it sets pendingReturn, rewinds cursorPos to cursorBase and plays
                // track 50.
                GameState.pendingReturn = true;
                GameState.cursorPos = GameState.cursorBase;
                Music.playTrack(50);
                break;

            case 132: // '\204'
            {
                // Maps the first matching mask, in this order, to an action code: 0x2100 to 25, 1
                // to 21, 16 to 32, 64 to 23, 4 to 24, 0x1000 to 26. No press gives 0.
                int l1 = 0;
                if(GameState.isPressed(0x2100)) l1 = 25;
                else
                if(GameState.isPressed(1)) l1 = 21;
                else
                if(GameState.isPressed(16)) l1 = 32;
                else
                if(GameState.isPressed(64)) l1 = 23;
                else
                if(GameState.isPressed(4)) l1 = 24;
                else
                if(GameState.isPressed(0x1000)) l1 = 26;
                // When the menu accepts the code, effect 12 is loaded, sound is reinitialised,
                // music stops, two images load and track 101 plays.
                if(Menu.isAction(l1))
                {
                    Sfx.effects[12].load(GameState.texts[411]);
                    GameUtil.initSound();
                    Music.stop();
                    try
                    {
                        GameState.bgImage = Image.createImage(GameState.texts[424]);
                        GameState.logoImage = Image.createImage(GameState.texts[431]);
                    }
                    catch(IOException ioexception)
                    {
                        // On a load failure the trace is printed and the image fields keep their
                        // old values; track 101 still plays.
                        ioexception.printStackTrace();
                    }
                    Music.playTrack(101);
                }
                // The menu is rendered every call, whether or not an action fired.
                Menu.render(GameState.graphics);
                break;
            }

            case 110: // 'n'
            {
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    if(!GameState.isOverlay)
                    {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        Font.beginFrame();
                    }
                    Dialog.drawBox(10, 155, 220, 98, 4, 0x6c6973);
                    GameState.drawPanel(10, 155, 220, 98, 4, 0xd2d2d6, true);
                    // Entry 0 shows text 189 for up to two players and 191 above that, then texts
                    // 193 and 194.
                    if(GameState.selected == 0)
                    {
                        GameState.drawText(GameState.graphics, GameState.texts[189 + (GameState.playerCount > 2 ? 1 : 0) * 2], 120, 165, 2, 2, 1);
                        GameState.drawText(GameState.graphics, GameState.texts[193], 120, 183, 2, 2, 1);
                        GameState.drawWrapped(GameState.wrapText(GameState.texts[194], 200), 120, 201, 9, 1, 2, 1, -1);
                    } else
                    if(GameState.hasSecond && GameState.stageIndex >= 0)
                    {
                        GameState.drawIcon(GameState.graphics, GameState.cardIds[GameState.slotIds[0]], 55, 174 + GameState.metrics[2] - GameState.lineOffsets[2] - 14);
                        Music.playClip(0, GameState.cardIds[GameState.slotIds[0]], 0);
                        GameState.drawText(GameState.graphics, GameState.labels[0], 92, 174, 2, 1, 1);
                    } else
                    {
                        GameState.drawWrapped(GameState.wrapText(GameState.texts[190 + (GameState.playerCount > 2 ? 1 : 0) * 2], 200), 120, 175, 9, 1, 2, 1, -1);
                    }
                    // The prompt's last flag is on for entry 0, or when a second player is present
                    // and the stage is not -1.
                    Dialog.drawPrompt(GameState.texts[135], true, GameState.stageIndex != -1 && GameState.hasSecond || GameState.selected == 0);
                    GameState.needsRedraw = false;
                }
                GameState.menuIcons = new int[]{134, 135};
                // Two-entry menu at (40, 82), redrawn every frame.
                GameState.drawMenu(GameState.graphics, 40, 82, 2, GameState.selected, GameState.menuIcons, 0, false);
                Font.endFrame();
                break;
            }

            case 111: // 'o'
                Font.endFrame();
                break;
            case 113: // 'q'
            {
                GameState.graphics.setClip(0, 0, 240, 304);
                if(GameState.needsRedraw)
                {
                    GameUtil.drawBackground(true, false);
                    GameState.needsRedraw = false;
                }
                Font.beginFrame();
                // With both banner and prize set, the prize box is drawn; otherwise the intro
                // banner is drawn.
                if(GameState.hasBanner && GameState.hasPrize)
                {
                    String s2 = GameState.wrapText(GameState.texts[276], 184);
                    GameUtil.countSegments(s2);
                    Dialog.drawBox(20, 92, 200, 120, 4, 0x6c6973);
                    GameState.drawPanel(20, 112, 200, 100, 4, 0xd2d2d6, true);
                    Dialog.drawCaption(17, 95, GameState.texts[173], 1, 0, 2, false);
                    // Wrapped text is centred vertically on y 157. Three segments at a line height
                    // of 12 start at 157 - 18 = 139.
                    GameState.drawTextLine(s2, 120, 157 - GameUtil.countSegments(s2) * GameState.metrics[2] / 2, GameState.metrics[2], 1, 2, 0, -1, false, true);
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Music.playClip(1, GameState.amount, 0);
                    String s6 = GameState.labels[1];
                    // Box width is the label width plus 33. A 60-pixel label gives 93, centred at
                    // (240 - 93) >> 1 = 73.
                    int k7 = Font.measureText(s6, 2) + 21 + 4 + 2 + 6;
                    int i8 = 0;
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect((240 - k7) >> 1, 184, k7, 20);
                    GameState.graphics.setColor(0xff6c0c);
                    // An orange fill inset one pixel inside the black rectangle forms the border.
                    GameState.graphics.fillRect(((240 - k7) >> 1) + 1, 185, k7 - 1, 19);
                    // Label is right-aligned 2 pixels inside the box, and the amount starts 4
                    // pixels from its left edge.
                    GameState.drawText(GameState.graphics, s6, ((240 + k7) >> 1) - 2, 194, 2, 20, 0);
                    GameState.drawNumber(GameState.graphics, GameState.amount, ((240 - k7) >> 1) + 4, 187);
                } else
                {
                    GameRenderer.drawIntroBanner();
                }
                Dialog.drawPrompt(GameState.texts[173], false, true);
                Font.endFrame();
                break;
            }
            
        }
        // Runs after every case, so all blink and animation timings above count calls to this
        // method.
        GameState.frame++;
    }
}
