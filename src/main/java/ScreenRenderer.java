/**
 * Draws each frame's screens onto the shared GameState.graphics: a squad list with formation and
 * player detail panels, a scrolling fixture list, the depth-sorted match sprites with ball trail
 * and aim markers, the per-screen HUD, and the pre-match intro sequence. All state lives in shared
 * statics on GameState, Game, Level and Unit, which the methods read and update instead of
 * returning results. runFrame switches on Game.screen and Game.phase, calls drawTransition for
 * screens 11 to 13, and calls renderSprites on screen 9 once loadStage reaches 5. renderSprites
 * ends by calling writeEventQueue, which appends the record in GameState.replayFrame to a
 * 2580-short ring buffer. readEventQueue and playQueuedEffects decode records from that buffer and
 * render each stored sprite entry through SoundEffect.sheets.
 */
public final class ScreenRenderer {

    // ── Squad screen ──────────────────────────────────────────────────────

    public static void renderStandings() {
        // Top of the first list row. Each row is 17 pixels tall, so the 11 visible rows end near y
        // 260.
        int rowY = 73;
        // The list, frames and detail panels are drawn only with showDetails set. Without it, only
        // the formation markers, the preview figure and the scroll arrows are redrawn over
        // restored background patches.
        if (GameState.showDetails) {
            GameState.drawPanel(6, 35, 124, 13, 4, 13816534, false);
            if (GameState.teamBadges != null) {
                // With competitionType 0 the user's team id is used directly as the badge index.
                // Otherwise it is first mapped through teamOrder.
                GameState.drawTeamBadge(GameState.graphics, GameState.competitionType == 0 ? GameState.userTeams[0] : (int) GameState.teamOrder[GameState.userTeams[0]], 9, 35);
            } else {
                GameState.drawCrest(0, 9, 35);
            }
            GameState.drawText(GameState.graphics, GameState.teamNames[0], 83, 39, 1, 2, 1);
            Dialog.drawFrame(2, 67, 132, 187, 4, 7104883);
            GameState.graphics.setColor(15132394);
            GameState.graphics.fillRect(6, 71, 129, 185);
            // Width of the widest percentage text. The status icon column and the divider lines
            // are placed to the left of it, measured from the right edge at 136.
            int ldW = Font.stringWidth("99%", 2); // width of the percentage column
            // Shows a window of 11 lineup slots starting at rosterScroll. Slots 0 to 10 are the
            // starters on the pitch and higher slots are the bench.
            for (int i = GameState.rosterScroll; i < GameState.rosterScroll + 11; i++) {
                // The clip is reset at the top of every row because the status icon below narrows
                // it to a 12 by 12 box.
                GameState.graphics.setClip(0, 0, 240, 304);
                // Bench rows get a grey background. Starters with status 1 get a darker fill.
                if (i > 10) {
                    GameState.graphics.setColor(10855847);
                    GameState.graphics.setColor(10855847);
                    GameState.graphics.fillRect(6, rowY - 3, 129, 16);
                } else if (Game.userTeam.players[i].status == 1) {
                    GameState.graphics.setColor(7566195);
                    GameState.graphics.fillRect(6, rowY - 3, 129, 16);
                }
                // On menu 51 the selection highlight is drawn. The marked row takes precedence
                // over the cursor row, and the cursor shows only while it is active or the bench
                // is locked.
                if (GameState.menuId == 51) {
                    int highlight = 0;
                    int iy2 = 0;
                    int fillPx = 0;
                    if (i == GameState.markedRow) {
                        highlight = 16731754;
                        iy2 = 7667731;
                        fillPx = 14745636;
                    } else if (i == GameState.cursorRow && (!GameState.cursorInactive || GameState.benchLocked)) {
                        highlight = 16687203;
                        iy2 = 9714690;
                        fillPx = 16739340;
                    }
                    // Both colour sets are non-zero, so fillPx stays 0 only when the row is
                    // neither marked nor under the cursor.
                    if (fillPx != 0) {
                        GameState.graphics.setColor(highlight);
                        GameState.graphics.drawLine(6, rowY - 3, 134, rowY - 3);
                        GameState.graphics.setColor(iy2);
                        GameState.graphics.drawLine(6, rowY - 3 + 17 - 2, 134, rowY - 3 + 17 - 2);
                        GameState.graphics.setColor(fillPx);
                        GameState.graphics.fillRect(6, rowY - 2, 129, 14);
                    }
                }
                // The low 5 bits of a lineup entry select the player record. Records are 13 bytes
                // long in playerData, so entry 0x23 gives j = 3 and a record starting at byte 39.
                int j = 31 & GameState.lineup[i];
                String s5 = "";
                // Starters show the position of their on-pitch unit. Bench players get a label
                // from the position bits in byte 7 of their record.
                if (i < 11) {
                    s5 = GameState.texts[158 + Game.teams[0].players[i].position];
                } else {
                    // Takes the first matching label. If the low three bits are clear it uses
                    // texts[158]; otherwise the first set bit k-1 picks texts[158 + k]. For
                    // example, byte 7 = 4 only matches at k = 3, which gives texts[161].
                    for (int k = 0; k < 4; k++)
                        if ((GameState.playerData[0 + j * 13 + 7] & 7) == 0 && k == 0) {
                            s5 = GameState.texts[158];
                            break;
                        } else if ((GameState.playerData[0 + j * 13 + 7] & 1 << k - 1) != 0) {
                            s5 = GameState.texts[158 + k];
                            break;
                        }

                }
                // Dark text (0) for the marked row, the active cursor row and status-1 starters.
                // All other rows use colour 1.
                int color = 1;
                if (i == GameState.markedRow) {
                    color = 0;
                } else if (i == GameState.cursorRow && (!GameState.cursorInactive || GameState.benchLocked)) {
                    color = 0;
                } else if (i > 10) {
                    color = 1;
                } else if (Game.userTeam.players[i].status == 1) {
                    color = 0;
                }
                GameState.drawText(GameState.graphics, s5, 7, rowY + 1, 2, 1, color);
                GameState.drawText(GameState.graphics, GameState.playerNames[0][j], 27, rowY + 1, 2, 1, color);
                // The shared text buffer is emptied before the percentage is built, so text from
                // earlier rows does not carry over.
                GameState.textBuffer.delete(0, GameState.textBuffer.length());
                if (i < 11) {
                    // 99 minus half the fatigue clamped to 0..99. Fatigue 40 gives 79, and fatigue
                    // 99 gives 50. Entries whose raw lineup value is above 10 always show 99.
                    int l = 99 - (GameState.lineup[i] <= 10 ? GameState.clamp(Game.userTeam.players[i].fatigue, 0, 99) >> 1 : 0);
                    // Values below 10 are zero-padded, so the column always has two digits.
                    if (l < 10)
                        GameState.textBuffer.append('0');
                    GameState.textBuffer.append(l);
                    GameState.textBuffer.append("%");
                } else if (GameState.benchLocked) {
                    GameState.textBuffer.append("--%");
                } else {
                    GameState.textBuffer.append("99%");
                }
                GameState.drawText(GameState.graphics, GameState.textBuffer.toString(), 133, rowY + 1, 2, 4, color);
                // The icon column starts 5 pixels left of the percentage text and is 12 pixels
                // wide.
                int iconX = 136 - ldW - 5 - 12;
                int iconY = rowY - 1;
                // The icons lie in a vertical strip of 12-pixel cells. Clipping to one cell and
                // drawing the strip shifted up by 12*n shows icon n. Anchor 20 is TOP|LEFT.
                GameState.graphics.setClip(iconX, iconY, 12, 12);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(iconX, iconY, 12, 12);
                // Byte 4 of the record picks icon 0, 1 or 2, and any other value picks icon 3. A
                // starter whose entry is below 11 and who has bookings shows icon 4 for one
                // booking and icon 5 for two or more.
                byte b = GameState.playerData[0 + j * 13 + 4];
                if (i >= 11 || GameState.lineup[i] >= 11 || Game.userTeam.players[i].bookings <= 0)
                    if (b == 0)
                        GameState.graphics.drawImage(GameState.statusIcons, iconX, iconY, 20);
                    else if (b == 1)
                        GameState.graphics.drawImage(GameState.statusIcons, iconX, iconY - 12, 20);
                    else if (b == 2)
                        GameState.graphics.drawImage(GameState.statusIcons, iconX, iconY - 24, 20);
                    else
                        GameState.graphics.drawImage(GameState.statusIcons, iconX, iconY - 36, 20);
                else
                    GameState.graphics.drawImage(GameState.statusIcons, iconX, iconY - 12 * (Game.userTeam.players[i].bookings <= 1 ? 4 : 5), 20);
                // Restores the full clip so the separator line is not cut to the icon box.
                GameState.graphics.setClip(0, 0, 240, 304);
                GameState.graphics.setColor(0xffffff);
                // White separator along the bottom of the row, 13 pixels below the row's top.
                GameState.graphics.drawLine(6, (rowY + 17) - 4, 134, (rowY + 17) - 4);
                rowY += 17;
            }

            // Vertical dividers after the position column at x 25, before the icon column, and
            // before the percentage column.
            GameState.graphics.setColor(0xffffff);
            GameState.graphics.setClip(0, 0, 240, 304);
            GameState.graphics.drawLine(25, 71, 25, 255);
            int cix = 136 - ldW - 5 - 12; // left edge of the status icon column
            GameState.graphics.drawLine(cix, 71, cix, 255);
            int conf = 136 - ldW - 5;
            GameState.graphics.drawLine(conf, 71, conf, 255);
            GameState.graphics.setClip(0, 0, 240, 304);
            Dialog.drawFrame(143, 67, 91, 187, 4, 7104883);
            GameState.drawPanel(147, 71, 83, 57, 4, 15394538, false);
            GameUtil.setViewport(139, 68, 105, 62);
            GameState.drawGradient(159, 75, 64, 60, 10, 5929270, 7375682, 2);
        }
        // Places a formation marker for each of the 11 starters with status 0. The marker is
        // highlighted when the active cursor is on that row.
        for (int i = 0; i < 11; i++) {
            Unit unit = Game.teams[0].players[i];

            int k2 = unit.position;

            // The x coordinate is halved around -16, negated and scaled by 32. formationX 48 gives
            // -16 + 32 = 16, which becomes -512; formationX 16 gives 0.
            GameUtil.projectFormation(0, -(-16 + (unit.formationX + 16) / 2 << 5), unit.formationY << 5);
            if (Game.userTeam.players[i].status == 0)

                GameUtil.drawFormationMarker(GameState.markerX - 3, GameState.markerY - 3, k2, i == GameState.cursorRow && !GameState.cursorInactive);
        }
        String s6 = "";
        // Record index of the player under the cursor, used for the preview figure, the traits and
        // the detail panel.
        int k = 31 & GameState.lineup[GameState.cursorRow];
        // Without the detail redraw, the figure area is restored from the background first so the
        // new frame does not draw over the old one.
        if (!GameState.showDetails) {
            GameState.graphics.setClip(172, 16, 32, 40);
            Font.restoreBackground();
        }
        GameState.graphics.setClip(0, 0, 240, 304);
        GameState.graphics.setColor(13816534);
        // Ellipse under the preview figure's feet.
        GameState.graphics.fillArc(172, 48, 32, 16, 0, 360);
        Level.previewFigure.looping = true;
        Level.previewFigure.animate();
        int i2m = 50;
        // Cycles l1 through 0..7 in 50-frame steps over 400 frames, offset by 200. Steps 5 to 7
        // fold back to 3..1 with the sprite flipped, so the figure turns through animations 64 to
        // 68 and back mirrored. frameCount 0 gives 4 unflipped, and frameCount 100 gives 2
        // flipped.
        int l1 = (GameState.frameCount + 200) % 400 / i2m;
        if (l1 > 4) {
            l1 = 8 - l1;
            Level.previewFigure.flipped = true;
        } else {
            Level.previewFigure.flipped = false;
        }
        Level.previewFigure.setAnimation(64 + l1, false);


        // Last render argument for the figure. It is 0 while the cursor is inactive, 2 when the
        // player has no position bits set, and otherwise byte 9 of the record.
        byte b1 = (GameState.cursorInactive ? 0
                : (GameState.playerData[0 + k * 13 + 7] & 7) == 0 ? 2 : GameState.playerData[0 + k * 13 + 9]);

        Level.previewFigure.sprite.render(GameState.graphics, 188, 56, Level.previewFigure.flipped, ((Level) (Level.previewFigure)).flippedVertically, Level.previewFigure.frameIndex, b1);
        // Byte 6 holds up to eight trait flags. Each set bit j2 appends a separator, texts[163 +
        // j2] and texts[368]. The string is trimmed before drawing.
        for (int j2 = 0; j2 < 8; j2++)
            if ((GameState.playerData[0 + k * 13 + 6] & 1 << j2) != 0)
                s6 = (new StringBuffer()).append(s6).append("  | ").append(GameState.texts[163 + j2]).append(GameState.texts[368]).toString();

        int j3 = 0 + k * 13;
        if (!s6.equals("")) {
            ScreenDraw.drawTraits(s6.trim(), 148, 236, 83, 17);
        }
        // Detail panel showing the cursor player's stat chart. When a row is marked, that player's
        // stats are overlaid and, unless it is the same row, the difference is drawn as well.
        if (GameState.showDetails) {
            GameState.drawPanel(147, 197, 83, 53, 4, 15394538, false);
            // The last argument is true only when the cursor is on slot 0 or slot 11.
            GameUtil.drawChart(GameState.chartImage, 193, 164, 22, GameState.cursorRow == 0 || GameState.cursorRow == 11);
            GameUtil.drawStatChart(193, 164, 5, GameState.playerData, j3, 1, 0xffffff);
            if (GameState.markedRow != -1) {
                int k3 = 0 + 13 * (31 & GameState.lineup[GameState.markedRow]);
                boolean sameRow = GameState.cursorRow == GameState.markedRow;
                GameUtil.drawStatChartOverlay(193, 164, 5, GameState.playerData, k3, 2, 0xffffff, 49139);
                if (!sameRow)
                    ScreenDraw.drawStatDelta(193, 164, 5, GameState.playerData, GameState.playerData, k3, j3);
            }
            String s8 = "";
            // Unlike the single label in the list, all flagged positions are joined with spaces
            // here. Byte 7 = 3 has bits 0 and 1 set and gives texts[159] and texts[160].
            for (int i4 = 0; i4 < 4; i4++)
                if ((GameState.playerData[0 + k * 13 + 7] & 7) == 0 && i4 == 0) {
                    s8 = (new StringBuffer()).append(s8).append(GameState.texts[158]).toString();
                } else if ((GameState.playerData[0 + k * 13 + 7] & 1 << i4 - 1) != 0) {
                    if (!s8.equals(""))
                        s8 = (new StringBuffer()).append(s8).append(' ').toString();
                    s8 = (new StringBuffer()).append(s8).append(GameState.texts[158 + i4]).toString();
                }

            GameState.drawText(GameState.graphics, s8, 188, 201, 2, 2, 1);
            byte b2 = 0;
            // A non-zero byte 12 shows texts[67] over a red double rule, followed by texts[68 + b2
            // - 1]. Value 1 therefore shows texts[68].
            if ((b2 = GameState.playerData[0 + k * 13 + 12]) != 0) {
                GameState.drawText(GameState.graphics, GameState.texts[67], 190, 213, 2, 2, 2);
                GameState.graphics.setColor(0xff0000);
                GameState.graphics.drawLine(160, 220, 218, 220);
                GameState.graphics.drawLine(160, 221, 218, 221);
                GameState.drawText(GameState.graphics, GameState.texts[68 + b2 - 1], 190, 225, 2, 2, 2);
            }
        }
        // In the light redraw, the two small areas at x 68 above and below the list are restored
        // before the scroll arrows are drawn again.
        if (!GameState.showDetails)
        {
            GameState.graphics.setClip(68, 54, 11, 10);
            Font.restoreBackground();
            GameState.graphics.setClip(68, 262, 11, 10);
            Font.restoreBackground();
        }
        Dialog.drawScrollArrows(68, 163, 107, 0);
    }

    // ── Fixture list screen ───────────────────────────────────────────────

    public static void drawEventRows() {
        GameState.graphics.setClip(0, 0, 240, 304);
        Dialog.drawFrame(6, 52, 223, 151, 4, 7104883);
        GameState.drawPanel(6, 81, 223, 122, 4, 13816534, true);

        String s3 = null;
        // Title. In competition type 1, knockout rounds use texts[144 + roundIndex - l], where l
        // is 4 on menu 115 unless it is the return leg of a two-leg tie, and 3 otherwise. Menu 115
        // with roundIndex 5 and a single leg gives texts[145]. The group stage uses texts[143],
        // and other competitions use texts[26].
        if (GameState.competitionType == 1) {
            int l = 0;
            if (GameState.menuId == 115 && (GameState.legFormat != 2 || !GameState.returnLeg)) l = 4;
            else l = 3;
            if (GameState.knockout) {
                s3 = GameState.texts[144 + GameState.roundIndex - l];
            } else {
                s3 = GameState.texts[143];
            }
        } else {
            s3 = GameState.texts[26];
        }
        Dialog.drawTitle(17, 60, s3, 1, 0, 2, false);
        // Counts fixtures. Each takes four ints (two team ids, then two scores), and counting
        // stops at half the team count or at the first entry whose first id is -1.
        for (GameState.fixtureCount = 0; GameState.fixtureCount < GameState.teamCount >> 1 && GameState.fixtures[GameState.fixtureCount * 4] != -1; GameState.fixtureCount++) {
        }
        // listY starts from listScroll, which drops by one each call, so the whole list scrolls
        // upward.
        GameState.listY = GameState.listScroll;
        for (int j1 = 0; j1 < GameState.fixtureCount; j1++) {
            // In the group stage every pair of fixtures is preceded by a heading texts[142] plus a
            // letter: j1 = 4 gives 'C'. The heading adds 30 pixels before the pair and 4 after.
            if (j1 % 2 == 0 && !GameState.knockout && GameState.competitionType == 1) {
                GameState.listY += 30;
                if (GameState.listY > 76 + GameState.fontHeights[2] && GameState.listY < 188 - GameState.fontHeights[2]) {
                    GameState.drawText(GameState.graphics, (new StringBuffer()).append(GameState.texts[142]).append(" ").append((char) (65 + (j1 >> 1))).toString(), 34, GameState.listY + 3, 2, 1, 1);
                }
                GameState.listY += 4;
            }
            // Each fixture row advances 21 pixels and is drawn only inside the band between y 89
            // and 187.
            GameState.listY += 21;
            if (GameState.listY > 88 && GameState.listY < 188) {
                int k1 = 0;
                // k1 = 1 swaps which team id appears on the left and reverses the score order for
                // two-leg formats. The choice depends on the menu, the leg and the round index.
                if (GameState.legFormat == 2) {
                    if (GameState.menuId == 115) {
                        if (GameState.returnLeg && GameState.roundIndex >= 3 || GameState.roundIndex == 1 && !GameState.returnLeg || GameState.roundIndex == 2 || GameState.roundIndex == 7) k1 = 0;
                        else k1 = 1;
                    } else {
                        if (GameState.returnLeg && GameState.roundIndex < 6) k1 = 1;
                    }
                }
                // The user's team badge blinks: it is hidden on frames where frameCount % 10 is 5
                // or more.
                if (GameState.fixtures[j1 * 4 + k1] != GameState.userTeams[0] || GameState.frameCount % 10 < 5) {
                    GameState.drawTeamBadge(GameState.graphics, GameState.teamOrder[GameState.fixtures[j1 * 4 + k1]], 34, GameState.listY);
                    GameState.drawTeamBadgeFrame(GameState.graphics, GameState.teamOrder[GameState.fixtures[j1 * 4 + k1]], 34, GameState.listY);
                }
                GameState.drawText(GameState.graphics, GameState.teamCodes[GameState.teamOrder[GameState.fixtures[j1 * 4 + k1]]], 60, GameState.listY + 3, 2, 1, 1);
                if (GameState.fixtures[j1 * 4 + (1 - k1)] != GameState.userTeams[0] || GameState.frameCount % 10 < 5) {
                    GameState.drawTeamBadge(GameState.graphics, GameState.teamOrder[GameState.fixtures[j1 * 4 + (1 - k1)]], 185, GameState.listY);
                    GameState.drawTeamBadgeFrame(GameState.graphics, GameState.teamOrder[GameState.fixtures[j1 * 4 + (1 - k1)]], 185, GameState.listY);
                }
                GameState.drawText(GameState.graphics, GameState.teamCodes[GameState.teamOrder[GameState.fixtures[j1 * 4 + (1 - k1)]]], 180, GameState.listY + 3, 2, 4, 1);
                // Menu 115 shows both scores joined by texts[373], in the same order as the teams.
                // Other menus show texts[374] in place of a score.
                if (GameState.menuId == 115) {
                    GameState.drawText(GameState.graphics, (new StringBuffer()).append(GameState.fixtures[j1 * 4 + 2 + k1]).append(GameState.texts[373]).append(GameState.fixtures[j1 * 4 + 3 - k1]).toString(), 121, GameState.listY + 3, 2, 2, 1);
                } else {
                    GameState.drawText(GameState.graphics, GameState.texts[374], 120, GameState.listY + 3, 2, 2, 1);
                }
            }
        }

        // Wraps the scroll once the bottom of the list rises above y 52. The list height is 24
        // pixels per fixture, or 36 in the group stage, so 8 group fixtures (288) reset when
        // listScroll drops below -236.
        GameState.listScroll--;
        if (GameState.listScroll + (GameState.fixtureCount * (GameState.knockout || GameState.competitionType != 1 ? 2 : 3) * 24) / 2 < 52) {
            GameState.listScroll = 179;
        }
    }

    // ── Sprite rendering pipeline ─────────────────────────────────────────

    public static void renderSprites() {
        // The visible list is rebuilt from scratch every frame.
        BannerDraw.reset();
        Level.visibleCount = 0;

        // The ball (kind 2) is sorted by its shadow position so it orders by ground depth rather
        // than height. These hold its real screen position, which is written back into Level.ball
        // after the loop.
        int jar_x = 0, jar_y = 0;

        // Collect the entities to draw into visibleEntities[], sorted by screen y
        for (int i = 0; i < Level.entityCount; i++) {
            Level level = Level.entities[i];
            // Entities in draw state 3 are neither drawn here nor animated below.
            if (level.drawState == 3) {
                continue;
            }
            // Goal nets appear only on screen 11, and the preview figure only in phase 12.
            if ((level == Level.goalNetLeft || level == Level.goalNetRight) && Game.screen != 11) continue;
            if (level == Level.previewFigure && Game.phase != 12) continue;
            // Kind 13 and kind 14 entities are shown only on the screens and phases listed. Kind
            // 14 is also hidden on screen 11 when a non-zero intro type is running.
            if (level.kind == 13 && (Game.screen != 9 || GameState.matchMode != 100) && Game.screen != 13 && Game.phase != 1 && Game.phase != 2 && Game.phase != 12)
                continue;
            if (level.kind == 14) {
                if (Game.screen != 11 && Game.screen != 13 && Game.screen != 1 && Game.screen != 9 && (Game.phase != 2 && Game.phase != 12 || Game.phase == 2 && Game.activeSide == Game.userTeam.side && Game.setPiece == null))
                    continue;
                if (Game.screen == 11 && GameState.introType != 0)
                    continue;
            }
            // Screen position must be updated before the onScreen test and the depth sort that
            // follow.
            level.updateScreenPosition(GameState.cameraX, GameState.cameraY);
            // The ball is kept even when off screen, so its saved position is always taken.
            if (!(level.onScreen || level.kind == 2)) continue;
            // Draw state 2 entities are drawn at once, beneath everything in the sorted list, and
            // never enter it.
            if (level.drawState == 2) {
                level.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                continue;
            }
            if (level.kind == 2) {
                jar_x = level.screenX;
                jar_y = level.screenY;
                level.screenX = Level.shadowX;
                level.screenY = Level.shadowY;
                // A raised ball sorts one pixel higher, which puts it behind entities sharing its
                // shadow row.
                if (Unit.ballRaised)
                    level.screenY--;
            }
            // Overlay mode 2 hides the preview figure and every side-1 unit except slot 0.
            if (GameState.overlayMode == 2 && level.kind == 0) {
                Unit unit = (Unit) level;
                if (level == Level.previewFigure || unit.team.side == 1 && unit.slot != 0) continue;
            }
            int j2;
            // Insertion sort by screen y. The new entity goes before the first entry with equal or
            // greater y, so lower entities are drawn later and appear in front. The array must
            // hold entityCount entries.
            for (j2 = 0; j2 < Level.visibleCount && Level.visibleEntities[j2].screenY < level.screenY; j2++)
                ;
            for (int k2 = Level.visibleCount; k2 > j2; k2--)
                Level.visibleEntities[k2] = Level.visibleEntities[k2 - 1];

            Level.visibleEntities[j2] = level;
            Level.visibleCount++;
        }

        Level.ball.screenX = jar_x;
        Level.ball.screenY = jar_y;

        // Far out on either side the ball is re-ordered against the kind 3 entity
        if (Level.ball.worldX > 135168 || Level.ball.worldX < -135168) {
            int j1 = -1;
            int k1 = -1;
            for (int i1 = 0; i1 < Level.visibleCount; i1++) {
                Level level3 = Level.visibleEntities[i1];
                if (level3.kind == 3)
                    j1 = i1;
                else if (level3.kind == 2)
                    k1 = i1;
            }
            if (j1 != -1 && k1 != -1)
                if (j1 < k1) {
                    if (!Level.isBallInFront()) {
                        for (int k2 = k1; k2 > j1; k2--)
                            Level.visibleEntities[k2] = Level.visibleEntities[k2 - 1];

                        Level.visibleEntities[j1] = Level.ball;
                    }
                } else if (Level.isBallInFront()) {
                    for (int k2 = k1; k2 < j1; k2++)
                        Level.visibleEntities[k2] = Level.visibleEntities[k2 + 1];

                    Level.visibleEntities[j1] = Level.ball;
                }
        }
        // Aim marker
        if (GameState.showAimMarker) {
            // The aim marker sits at x ±135168 (0x21000) depending on facing. Its y moves linearly
            // from aimMinY to aimMaxY over 90 ticks, so 45 elapsed ticks put it halfway.
            int k1 = Game.userTeam.facingRight ? 0x21000 : -135168;
            int k2 = Unit.aimMinY + (((Unit.aimMaxY - Unit.aimMinY) * (GameState.aimTicks - GameState.aimStartTicks)) / 90);
            int k3 = Game.userTeam.facingRight ? 33 : 34;

            Level.markerSprite.setAnimation(k3, true);

            GameState.project(k1, k2, 0);

            Level.markerSprite.screenX = GameState.projectedX;
            Level.markerSprite.screenY = GameState.projectedY;
            Level.markerSprite.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
        }
        // Aim ring: an ellipse twice as wide as it is tall, centred on the ball, drawn twice one
        // pixel apart for thickness. A 5-degree wedge steps 20 degrees per frame through 0..340
        // and then wraps to 0.
        if (Game.isAiming()) {
            Game.aimChanged = false;
            int i1 = Level.ball.screenX - GameState.cameraX - Game.aimRadius;
            int l1 = Level.ball.screenY - GameState.cameraY - (Game.aimRadius >> 1);
            GameState.graphics.setColor(16771584);
            GameState.graphics.drawArc(i1, l1, Game.aimRadius << 1, Game.aimRadius, 0, 360);
            GameState.graphics.drawArc(i1 - 1, l1, (Game.aimRadius << 1) + 2, Game.aimRadius, 0, 360);
            if (Game.aimAngle < 354)
                GameState.graphics.fillArc(i1, l1, Game.aimRadius << 1, Game.aimRadius, Game.aimAngle, 5);
            Game.aimAngle = Game.aimAngle < 339 ? Game.aimAngle + 20 : 0;
        }
        for (int l2 = 0; l2 < Level.visibleCount; l2++) {
            // The ball gets a trail when trails are enabled for a carrier whose team controller is
            // 0, or whenever the effect is active.
            if (Level.visibleEntities[l2].kind == 2 && (Level.trailsEnabled && GameState.motionTrails && Unit.ballCarrier.team.controller == 0 || GameState.effectActive)) {
                Level.drawingTrail = true;
                Level level2;
                // The ball is moved to each stored trail position and drawn there. Its real world
                // position and animation counters are saved here and put back afterwards.
                int j3 = (level2 = Level.visibleEntities[l2]).worldX;
                int l3 = level2.worldY;
                int i4 = level2.worldZ;
                int j4 = level2.animFrame;
                int k4 = level2.frameIndex;
                // Draw the stored trail positions behind the ball
                for (int i2 = 0; i2 < Level.trailLength && Level.levelType != 7; i2++) {
                    int j2 = i2;
                    level2.worldX = Level.trailPositions[j2 * Level.trailStride];
                    level2.worldY = Level.trailPositions[j2 * Level.trailStride + 1];
                    level2.worldZ = Level.trailPositions[j2 * Level.trailStride + 2];

                    if (Level.levelType == 9 && (Unit.ballCarrier.abilities & 4) != 0 || Level.levelType == 1 && (Unit.ballCarrier.abilities & 2) != 0 || Level.levelType == 2
                            && (Unit.ballCarrier.abilities & 2) != 0 || Unit.lastTouched != null && (Unit.lastTouched.abilities & 0x10) != 0 || GameState.effectActive) {
                        level2.setAnimation(5 + Level.trailLength - i2 - 1, true);
                    } else {
                        level2.setAnimation(1 + Level.trailLength - i2 - 1, true);
                    }
                    level2.updateScreenPosition(GameState.cameraX, GameState.cameraY);
                    level2.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                }

                level2.worldX = j3;
                level2.worldY = l3;
                level2.worldZ = i4;
                // Selects animation 0 first and then puts back the saved frame counters, so the
                // trail does not disturb the ball's own frame.
                level2.setAnimation(0, true);
                level2.animFrame = j4;
                level2.frameIndex = k4;
                // The screen position is recomputed from the restored world position before the
                // ball's normal draw just below.
                level2.updateScreenPosition(GameState.cameraX, GameState.cameraY);
                Level.drawingTrail = false;
            }
            Level.visibleEntities[l2].draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
        }

        // The focus marker shows only on screens 3 to 7 and only in phases 5 to 10.
        boolean hideMarker = Game.screen != 4 && Game.screen != 5 && Game.screen != 3 && Game.screen != 7 && Game.screen != 6;
        hideMarker = hideMarker || Game.phase < 5 || Game.phase >= 11;
        if (!hideMarker && Game.focusUnit != null)
            GameState.drawUnitMarker(Game.focusUnit, false);
        // The effect sprite advances one step per frame and clears effectActive when its animation
        // finishes.
        if (GameState.effectActive) {
            Level.effectSprite.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
            Level.effectSprite.animate();
            if (Level.effectSprite.finished)
                GameState.effectActive = false;
        }

        if (GameState.animationsOn) {
            for (int l2 = 0; l2 < Level.entityCount; l2++) {
                Level level4;
                if ((level4 = Level.entities[l2]).kind == 2) {
                    // The faster the ball moves, the more often it is animated
                    int i3 = Math.abs(level4.velocityX) + Math.abs(level4.velocityY) + Math.abs(level4.velocityZ);
                    if (i3 > 1024) i3 = 1024;
                    int k3 = 10 - (i3 >> 6);
                    if (GameState.ballAnimTick++ >= k3 && k3 < 8) {
                        GameState.ballAnimTick = 0;
                        level4.animate();
                    }
                } else {
                    if (level4.drawState == 3)
                        continue;
                    level4.animate();
                }
            }

        }
        // The ring buffer is allocated on first use, before writeEventQueue writes into it.
        if (GameState.replayBuffer == null)
            GameState.replayBuffer = new short[2580];
        writeEventQueue();
        // The crowd animates on screens 11 and 1, or while the ambient effect is active.
        if (Game.screen == 11 || Game.screen == 1 || Game.ambientActive)
            Level.crowd.animate();
    }

    // ── Main per-frame dispatch ───────────────────────────────────────────

    public static void runFrame() {
        // Ambient effect: its level ramps up and back down at random moments
        if (GameState.weatherType != 0) {
            // Weather runs as a state machine: phase -1 idle, 0 rising, 1 holding, 2 falling.
            // Every matchTicks/1800 ticks there is a 15 percent chance to start with a peak of
            // about 40..60, and while holding a 10 percent chance to start falling. matchTicks
            // must be at least 1800, or the modulo divides by zero.
            if (GameState.weatherPhase == -1 && GameState.tickCount % (GameState.matchTicks / 1800) == 0L && GameUtil.random(0, 100) < 15) {
                GameState.weatherPhase = 0;
                GameState.weatherPeak = GameUtil.random(40, 60);
            }
            if (GameState.weatherPhase == 1 && GameState.tickCount % (GameState.matchTicks / 1800) == 0L && GameUtil.random(0, 100) < 10)
                GameState.weatherPhase = 2;
            // The level moves one unit per frame: up to the peak, then down to 2, where the cycle
            // returns to idle.
            if (GameState.weatherPhase == 0) {
                if (GameState.weatherLevel < GameState.weatherPeak)
                    GameState.weatherLevel++;
                else
                    GameState.weatherPhase = 1;
            } else if (GameState.weatherPhase == 2) {
                if (GameState.weatherLevel > 2)
                    GameState.weatherLevel--;
                else
                    GameState.weatherPhase = -1;
            }
            // Weather is drawn only outside screens 11, 12, 13 and 16, after phase 4 on screen 1,
            // and not while screen 9 fades. A pending reset is applied once before drawing.
            if (Game.screen != 11 && Game.screen != 12 && Game.screen != 13 && Game.screen != 16 && (Game.screen != 1 || Game.phase > 4) && (Game.screen != 9 || !GameUtil.isFading())) {
                if (GameState.weatherReset) {
                    GameState.resetWeather();
                    GameState.weatherReset = false;
                }
                if (GameState.weatherType == 1)
                    ScreenDraw.drawWeather();
                else if (GameState.weatherType == 2)
                    Dialog.drawWeatherOverlay();
            }
        }


        // The radar is hidden on intro and kickoff screens and under overlay mode 6.
        if (Game.screen != 11 && Game.screen != 13 && Game.screen != 12 && Game.screen != 16 && Game.screen != 9 && (Game.screen != 1 || Game.phase != 0) && GameState.overlayMode != 6)
            Dialog.drawRadar();
        Dialog.drawStatusBar();

        // Overlay 6 draws a 24-pixel soft-key bar whose right label depends on whether fewer than
        // 2 characters have been entered. It returns before any screen content is drawn.
        if (GameState.overlayMode == 6) {
            GameState.graphics.setColor(0);
            GameState.graphics.setClip(0, 280, 240, 24);
            GameState.graphics.fillRect(0, 280, 240, 24);
            GameState.drawText(GameState.graphics, GameState.texts[GameState.inputLength < 2 ? 55 : 56], 232, 297, 2, 12, 0);
            GameState.drawText(GameState.graphics, GameState.texts[215], 8, 297, 2, 9, 0);
            GameState.drawSoftKeys();
            return;
        }

        if (GameState.overlayMode == 2) {
            GameState.drawSoftKeys();
            return;
        }
        // The HUD flag is cleared here and set again by each case that wants the HUD block at the
        // end.
        GameState.drawHud = false;
        switch (Game.screen) {
            default:
                GameState.drawHud = true;
                break;
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                // Screens 11 and 13 draw intro sprites over the background. Screen 12 only runs
                // drawTransition, which receives 0, 1 or 2 for screens 11, 12 and 13.
                if (Game.screen == 11 || Game.screen == 13) {
                    GameState.drawBackground();
                    // On screen 13 the sprites show only while timer is strictly between def_x and
                    // def_x + 140, where def_x is 0 or 100 depending on the intro type.
                    int def_x = GameState.introType == 0 ? 0 : 100;
                    if (Game.screen == 11) {
                        GameState.setMirrored(false);
                        GameState.drawIntroSprite(560 - GameState.cameraX, 160 - GameState.cameraY, 2, GameState.homeIntroSprite);
                        GameState.setMirrored(true);
                        GameState.drawIntroSprite(832 - GameState.cameraX, 80 - GameState.cameraY, 2, GameState.awayIntroSprite);
                    } else if (Game.timer > def_x && Game.timer < def_x + 140) {
                        // Both figures use homeIntroSprite. homeFirst decides which of palettes 1
                        // and 5 each one gets.
                        if (GameState.homeFirst)
                            GameState.setPalette(1, 2);
                        else
                            GameState.setPalette(5, 2);
                        GameState.drawIntroSprite(752 - GameState.cameraX, 470 - GameState.cameraY, 1, GameState.homeIntroSprite);
                        if (GameState.homeFirst)
                            GameState.setPalette(5, 2);
                        else
                            GameState.setPalette(1, 2);
                        GameState.drawIntroSprite(960 - GameState.cameraX, 400 - GameState.cameraY, 1, GameState.homeIntroSprite);
                    }
                    GameUtil.drawTitleBar(157, true);
                    GameState.graphics.setClip(0, 24, 240, 256);
                    ScreenDraw.drawScene();
                    if (Game.screen == 11) {
                        GameState.graphics.setColor(16739340);
                        GameState.graphics.fillRect(0, 259, 240, 18);
                        GameState.graphics.setColor(0);
                        GameState.graphics.drawLine(0, 258, 240, 258);
                        GameState.graphics.drawLine(0, 277, 240, 277);
                        GameState.drawIntroCaption();
                    }
                }
                drawTransition(Game.screen - 11);
                break;
            case 1:
                if (Game.phase == 2) {
                    GameRenderer.drawPrompt(GameState.texts[150], 3);
                } else {
                    // Screen 1 phases other than 2 run the kickoff sequence: the intro is drawn up
                    // to timer 85, startKickoff fires at 35, and a message is chosen at 85.
                    if (Game.phase == 0 && Unit.ballCarrier != null && Unit.ballCarrier.team.side != Game.activeSide)
                        GameState.drawUnitMarker(Unit.ballCarrier, true);
                    GameState.drawBackground();
                    if (Game.phase <= 4 && Game.timer > 8) {
                        GameState.graphics.setClip(0, 0, 240, 304);
                        ScreenDraw.drawScene();
                        GameState.drawHudLayer(GameState.graphics);
                    }
                    if (Game.timer <= 85) {
                        if (Game.timer == 35)
                            GameUtil.startKickoff();
                        Dialog.drawKickoffIntro();
                        if (Game.timer == 85) {
                            GameState.messageText = null;
                            GameState.messageIndex = 293;
                            // Each team pairing has six result entries. Indices 0 and 2 give j3 =
                            // 6. If the two compared entries differ, message 301 is used;
                            // otherwise 293 plus a random offset.
                            int j3 = (Game.userTeam.index + Game.opponentTeam.index - 1) * 6;
                            if (GameState.matchResults[j3] != GameState.matchResults[j3 + 2])
                                GameState.messageIndex = 301;
                            else
                                GameState.messageIndex += GameUtil.random(0, 3);
                            GameState.messageText = GameState.texts[GameState.messageIndex];
                            GameState.startMessage();
                        }
                    } else if (Game.timer < 200) {
                        // Until timer 200 the message panel shows the text while messageTimer is
                        // 7..29, and the scorer icon and text while it is 30..49.
                        Dialog.drawMessagePanel(206, GameState.messageHeight + 6, 55, 16739340);
                        if (GameState.messageTimer > 6 && GameState.messageTimer < 50) {
                            if (GameState.messageTimer < 30) {
                                GameState.graphics.setClip(0, 209, 240, GameState.messageHeight - 2);
                                GameState.graphics.setColor(16739340);
                                GameState.graphics.fillRect(0, 209, 240, GameState.messageHeight - 2);
                                GameState.messageTop = 211;
                                GameState.drawMessage(GameState.messageText, 50, 211, 9, 1, 1, 0, 3);
                            } else {
                                GameState.drawIcon(GameState.scorerIcon, 50, 225, 16);
                                GameState.drawText(GameState.graphics, GameState.scorerText, 81, 225, 2, 17, 0);
                            }
                            Dialog.drawContinueArrow(5, 203 + GameState.messageHeight - GameState.messageOffset, 0);
                        }
                    }
                }
                GameState.drawHud = true;
                break;
            case 4: // '\004'
                if (Game.phase == 3 || Game.phase == 5)
                    GameRenderer.drawPrompt((new StringBuffer()).append(GameState.texts[198]).append(' ').append(GameState.texts[199]).toString(), 1);
                if (Game.phase == 0 && Game.timer > 8)
                    BannerDraw.drawBanner(GameState.texts[148]);
                GameState.drawHud = true;
                break;
            case 5: // '\005'
                if (Game.phase == 3 || Game.phase == 5)
                    GameRenderer.drawPrompt(GameState.texts[149], 2);
                if (Game.phase == 0 && Game.timer > 8)
                    BannerDraw.drawBanner(GameState.texts[149]);
                GameState.drawHud = true;
                GameState.drawSummary();
                break;
            case 2: // '\002'
                if (Game.phase == 5)
                    BannerDraw.drawCountdown();
                GameState.drawHud = true;
                break;
            case 3: // '\003'
                if ((Game.phase == 5 || Game.phase == 12) && !Game.promptDismissed)
                    GameRenderer.drawPrompt(GameState.texts[205], 9);
                if (Game.phase == 0 && Game.timer > 8)
                    BannerDraw.drawBanner(GameState.texts[151]);
                GameState.drawHud = true;
                break;
            case 6: // '\006'
                if ((Game.phase == 1 || Game.phase == 12) && !Game.promptDismissed)
                    GameRenderer.drawPrompt(GameState.texts[150], 3);
                if (Game.phase == 2)
                    GameRenderer.drawPrompt(GameState.messageText, 3);
                GameState.drawSummary();
                if (Game.phase == 0 && Game.timer > 8)
                    BannerDraw.drawBanner(GameState.texts[153]);
                GameState.drawHud = true;
                break;
            case 7: // '\007'
                if ((Game.phase == 1 || Game.phase == 12 || Game.phase == 2) && !Game.promptDismissed)
                    GameRenderer.drawPrompt(GameState.texts[150], 3);
                if (Game.phase == 0 && Game.timer > 8)
                    BannerDraw.drawBanner(GameState.texts[154]);
                GameState.drawSummary();
                GameState.drawHud = true;
                break;
            case 9: // '\t'
                // Screen 9 redraws the scene during a fade after timer 30. Sprites are drawn only
                // once loading reaches stage 5, the countdown runs until timer 74, and the message
                // starts at 74.
                if (GameUtil.isFading() && Game.timer > 30)
                    ScreenDraw.drawScene();
                if (Game.timer == 1)
                    GameState.drawHud = true;
                if (GameState.loadStage == 5) {
                    Audio.setCamera(GameState.cameraX, GameState.cameraY);
                    renderSprites();
                }
                if (Game.timer < 74) {
                    BannerDraw.drawCountdown();
                } else if (Game.timer == 74) {
                    GameState.startMessage();
                } else {
                    Dialog.drawMessagePanel(203, GameState.messageHeight + 6, 80, 16739340);
                    if (GameState.messageTimer > 6 && GameState.messageTimer < 75) {
                        GameState.drawMessage(GameState.messageText, 50, 208, 9, 1, 1, 0, -1);
                        Dialog.drawContinueArrow(5, 199 + GameState.messageHeight - GameState.messageOffset, 0);
                    }
                }
                break;
            case 16: // '\020'
                {
                    GameState.drawBackground();
                    int originX;
                    int originY;
                    if (GameState.introType == 0) {
                        originX = 560;
                        originY = 160;
                    } else if (GameState.introType == 1) {
                        originX = 624;
                        originY = 192;
                    } else {
                        originX = 2160;
                        originY = 80;
                    }
                    // The intro figure belongs to the kickoff side when the ball's world x is
                    // positive, and to the other side otherwise. Side 1 is drawn mirrored.
                    int side = Level.ball.worldX > 0 ? Game.kickoffSide : 1 - Game.kickoffSide;
                    GameState.setMirrored(side != 0);
                    GameState.drawIntroSprite(originX - GameState.cameraX, originY - GameState.cameraY, 2, side == 0 ? GameState.homeIntroSprite : GameState.awayIntroSprite);
                    GameState.graphics.setClip(0, 0, 240, 304);
                    ScreenDraw.drawScene();
                    GameUtil.drawTitleBar(157, true);
                    // After 60 frames or on key mask 4352, this switches to screen 2 and then sets
                    // screen 1 phase 4 directly. It returns before the HUD and the final clip
                    // reset.
                    if (Game.timer >= 60 || GameState.isKeyPressed(4352)) {
                        GameState.setScreen(2);
                        Music.play(107);
                        GameState.startMessage();
                        Game.screen = 1;
                        Game.phase = 4;
                        return;
                    }
                    break;
                }
            case 8: // '\b'
                if (Game.phase == 0 && Game.timer > 8) {
                    GameState.graphics.setColor(0);
                    BannerDraw.drawBanner(GameState.texts[152]);
                }
                if (Game.phase == 2 && !Game.promptDismissed)
                    GameRenderer.drawPrompt(null, 0);
                // With the penalty taker chosen, the direction marker is drawn 7680 above (-1) or
                // 5120 below (1) the first player. Outside mode 99 its x shifts from -1280 to
                // +1280 when the focus team faces left.
                if (Game.phase == 5 && Game.activeSide == 1) {
                    Level level = Game.userTeam.players[0];
                    if (Game.penaltyDirection == -1) {
                        GameState.project(level.worldX - 1280, level.worldY - 7680, 0);
                        if (GameState.matchMode != 99 && !Game.focusUnit.team.facingRight)
                            GameState.project(level.worldX + 1280, level.worldY - 7680, 0);
                        Level.markerSprite.screenX = GameState.projectedX;
                        Level.markerSprite.screenY = GameState.projectedY;
                        // The animation is set only when it changes, so the marker keeps cycling
                        // instead of restarting each frame.
                        if (Level.markerSprite.animation != 37)
                            Level.markerSprite.setAnimation(37, true);
                        Level.markerSprite.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                        Level.markerSprite.animate();
                    } else if (Game.penaltyDirection == 1) {
                        GameState.project(level.worldX - 1280, level.worldY + 5120, 0);
                        if (GameState.matchMode != 99 && !Game.focusUnit.team.facingRight)
                            GameState.project(level.worldX + 1280, level.worldY + 5120, 0);
                        Level.markerSprite.screenX = GameState.projectedX;
                        Level.markerSprite.screenY = GameState.projectedY;
                        if (Level.markerSprite.animation != 38)
                            Level.markerSprite.setAnimation(38, true);
                        Level.markerSprite.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                        Level.markerSprite.animate();
                    }
                }

                // Shootout scoreboard: two rows of five 18-pixel columns. Kick l1 goes in column
                // l1/2, row l1%2, with icon 32 for true and 31 for false. penaltyCount 12 shows
                // (11 % 10) + 1 = 2 marks.
                if (GameState.matchMode == 99 && Game.penaltyCount != 0 && Game.phase == 0) {
                    GameState.graphics.setClip(0, 0, 240, 304);
                    Dialog.drawBox(62, 193, 116, 36, 0, 6710886, 8962835, 1);
                    Dialog.drawBox(62, 229, 116, 20, 0, 0, 8962835, 1);
                    GameState.graphics.setClip(0, 0, 240, 304);
                    GameState.graphics.setColor(3355443);
                    GameState.graphics.drawLine(88, 211, 176, 211);
                    for (int l1 = 0; l1 < 5; l1++) {
                        GameState.graphics.drawLine(88 + 18 * l1, 194, 88 + 18 * l1, 227);
                    }
                    GameState.drawCrest(0, 65, 195);
                    GameState.drawTeamBadgeFrame(GameState.graphics, 0, 65, 195);
                    GameState.drawCrest(1, 65, 213);
                    GameState.drawTeamBadgeFrame(GameState.graphics, 1, 65, 213);
                    GameState.drawText(GameState.graphics, GameState.texts[152], 120, 239, 2, 18, 0);
                    for (int l1 = 0; l1 < (Game.penaltyCount - 1) % 10 + 1; l1++) {
                        Level.markerSprite.setAnimation(Game.penaltyResults[l1] ? 32 : 31, false);
                        Level.markerSprite.sprite.render(GameState.graphics, 97 + 18 * (l1 / 2), 202 + 18 * (l1 % 2), false, false, Level.markerSprite.frameIndex, 0);
                    }
                }
                break;
        }
        // The full HUD is drawn outside mode 99; mode 99 draws only the soft keys.
        if (GameState.drawHud) {
            GameState.graphics.setClip(0, 0, 240, 304);
            if (GameState.matchMode != 99) {
                if ((Level.levelType == 1 || Level.levelType == 10) && !Level.markerHidden) {
                    GameState.project(Level.markerWorldX, Level.markerWorldY, 0);
                    Level.markerSprite.screenX = GameState.projectedX;
                    Level.markerSprite.screenY = GameState.projectedY;
                    Level.markerSprite.setAnimation(20, true);
                    Level.markerSprite.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                }
                ScreenDraw.drawOverlay();
                GameState.drawHudLayer(GameState.graphics);
                GameState.drawSoftKeys();
                Dialog.drawClock();
                // The aim distance is shown in tens, rounded to the nearest whole: 127 gives "13
                // m".
                if (Game.isAiming())
                    GameState.drawText(GameState.graphics, (new StringBuffer()).append((Game.aimDistance() + 5) / 10).append(" m").toString(), 120, 65, 1, 18, 0);

            } else {
                GameState.drawSoftKeys();
            }
        } else if (Game.screen == 8 && Game.phase > 3) {
            GameState.graphics.setClip(0, 0, 240, 304);
            if (GameState.matchMode != 99) {
                ScreenDraw.drawOverlay();
                GameState.drawHudLayer(GameState.graphics);
            }
            GameState.drawSoftKeys();
        } else if ((Game.screen == 7 || Game.screen == 3 || Game.screen == 6 || Game.screen == 5 || Game.screen == 4) && Game.phase > 5) {
            ScreenDraw.drawOverlay();
            GameState.drawHudLayer(GameState.graphics);
            GameState.drawSoftKeys();
        }
        GameState.graphics.setClip(0, 0, 240, 304);
    }

    // ── Pre-match presentation ────────────────────────────────────────────
    // Type 0 plays the versus intro, otherwise both line-ups are presented in turn.
    private static void drawTransition(int type) {
        // Type 2 draws nothing. Type 1 presents the first line-up from timer 14 to 397 and then
        // switches to the second from 426 to 807.
        int stage = type;
        if (type == 2) {
            return;
        }
        if (stage != 0) {
            GameUtil.drawTitleBar(157, false);
            // An orange caption bar spans y 212..235 while either line-up is being presented, with
            // the ticker drawn inside it.
            if (Game.timer > 9 && Game.timer < 403 || Game.timer > 421 && Game.timer < 814) {
                GameState.graphics.setClip(0, 0, 240, 304);
                GameState.graphics.setColor(16739340);
                GameState.graphics.fillRect(0, 224 - 12, 240, 24);
                GameState.graphics.setColor(0);
                GameState.graphics.drawRect(-1, 224 - 12, 240 + 2, 24 - 1);
            }
            if (Game.timer > 9 && Game.timer < 411) {
                ScreenDraw.drawTicker(50, 224, 0, 3, 411 - 29);
            }
            // The message restarts at timer 411, the gap between the two line-ups.
            if (Game.timer - 411 == 0)
                GameState.startMessage();
            if (Game.timer > 411 + 10)
                ScreenDraw.drawTicker(50, 224, 0, 3, 411 - 29);
        }
        // Outside the first window the method returns, unless timer lies between 426 and 807,
        // where the stage becomes 2. Timer 500 therefore draws the second team.
        if ((Game.timer < 14 || Game.timer > 397) && stage != 0) {
            if (Game.timer <= 425 || Game.timer >= 808) {
                return;
            }
            stage = 2;
        }
        if (stage == 0) {
            // The versus animation runs from timer 13 to 89. At 90 the message starts, and
            // afterwards it scrolls in the panel.
            if (Game.timer < 13 || Game.timer >= 90) {
                if (Game.timer == 90) {
                    GameState.startMessage();
                    return;
                }
                if (Game.timer > 90) {
                    Dialog.drawMessagePanel(200, GameState.messageHeight + 6, 80, 16739340);
                    if (GameState.messageTimer > 6 && GameState.messageTimer < 75) {
                        int scroll = GameState.messageTimer - 4;
                        GameState.messageText = GameState.wrapText(GameState.messageText, 50, 223);
                        int lines = GameUtil.lineCount(GameState.messageText);
                        byte lineHeight = GameState.fontHeights[2];
                        // step is the number of ticks spent per line, 62/(lines - 2), or 62 when
                        // there are exactly 2 lines. After 10 still ticks, each step moves the
                        // text one pixel per tick for lineHeight ticks and then holds.
                        int step = 62 / (lines - 2 == 0 ? 1 : lines - 2);
                        GameState.graphics.setClip(0, 202, 240, GameState.messageHeight + 1);
                        GameState.graphics.setColor(16739340);
                        GameState.graphics.fillRect(0, 201, 240, GameState.messageHeight + 1);
                        GameState.messageTop = 205;
                        // Scroll the text up one line at a time
                        GameState.drawTextBlock(GameState.messageText, 50,
                                205 - (scroll <= 10 ? 0
                                : (scroll - 10) % step < lineHeight ? (scroll - 10) % step + (scroll - 10) / step * lineHeight : (scroll - 10) / step * lineHeight + lineHeight), lineHeight,
                                1, 1, 0, 3, false, true);
                        Dialog.drawContinueArrow(5, 204 - GameState.messageOffset + 20, 0);
                    }
                }
                return;
            }
            // messageTimer is the versus animation's own clock and is advanced here, once per
            // call.
            GameState.messageTimer++;
            // Two lines sweep in from opposite edges at 60 pixels per tick up to 120. From tick 47
            // their trailing ends follow (60 at 47, 120 from 48), and once the ends meet nothing
            // is drawn.
            int lineEnd = (GameState.messageTimer > 2 ? 2 : GameState.messageTimer) * 60;
            int lineStart;
            if (GameState.messageTimer < 47) {
                lineStart = 0;
            } else if (GameState.messageTimer < 49) {
                lineStart = (GameState.messageTimer - 2 - 45 + 1) * 60;
            } else {
                lineStart = 120;
            }
            if (lineEnd != lineStart) {
                GameState.graphics.setColor(-40448);
                GameState.graphics.drawLine(240 - lineEnd, 137, 240 - lineStart, 137);
                GameState.graphics.setColor(-19712);
                GameState.graphics.drawLine(lineStart, 145, lineEnd, 145);
                GameState.graphics.setColor(0);
                GameState.graphics.drawLine(240 - lineEnd, 138, 240 - lineStart, 138);
                GameState.graphics.drawLine(lineStart, 146, lineEnd, 146);
            }
            // The versus image shows from tick 3 to 45 inside a 52 by 22 clip.
            if (GameState.messageTimer > 2) {
                if (GameState.messageTimer < 46) {
                    GameState.graphics.setClip(94, 130, 52, 22);
                    GameState.graphics.drawImage(GameState.versusImage, 2, 130, 0);
                }
                if (GameState.messageTimer > 7 && GameState.messageTimer < 47) {
                    int slide;
                    // Team names slide in 12 pixels per tick during ticks 8..16, hold at 120 from
                    // 17 to 26, and then keep moving from 120 upward so they slide off. At 120 the
                    // home name sits at x 30 and the away name at x 200.
                    if (GameState.messageTimer < 17) {
                        slide = (GameState.messageTimer - 2 - 5) * 12;
                    } else if (GameState.messageTimer < 27) {
                        slide = 120;
                    } else {
                        slide = (GameState.messageTimer - 2 - 15) * 12;
                    }
                    GameState.drawText(GameState.graphics, GameState.teamNames[Game.homeTeamIndex], slide - 90, 134, 0, 9, 0);
                    GameState.drawCrest(Game.homeTeamIndex, slide - 90 - 21, 120 - GameState.fontBaselines[0] - 1);
                    GameState.drawText(GameState.graphics, GameState.teamNames[Game.awayTeamIndex], 240 - slide + 80, 153, 0, 4, 0);
                    GameState.drawCrest(Game.awayTeamIndex, 240 - slide + 80 + 5, 153 + (GameState.fontHeights[0] - GameState.fontBaselines[0] - 14) - 1);
                    return;
                }
            }
        } else {
            // With homeFirst, stage 1 shows team 0 and stage 2 team 1. Otherwise the order is
            // reversed.
            int teamIdx = GameState.homeFirst ? stage - 1 : 2 - stage;
            GameUtil.setViewport(27, 71, 185, 110);
            GameUtil.drawFormationPitch(teamIdx, 0, 0, 240, 304);
            // pageIdx counts frames since this team's presentation began. The caption shows name,
            // manager, rating 6 and rating 7 for 12, 12, 12 and 28 frames.
            int pageIdx = stage == 1 ? Game.timer - 14 : Game.timer - 411 - 14;
            int textY = (224 - (GameState.fontHeights[2] - GameState.fontBaselines[2] >> 1));
            if (pageIdx >= 0 && pageIdx < 12)
                GameState.drawText(GameState.graphics, GameState.teamNames[teamIdx], 75, textY, 2, 1, 0);
            else if (pageIdx >= 12 && pageIdx < 24) {
                GameState.drawText(GameState.graphics, (new StringBuffer()).append(GameState.texts[155]).append(": ").append(GameState.managerNames[teamIdx]).toString(), 75, textY, 2, 1, 0);
            } else if (pageIdx >= 24 && pageIdx < 36) {
                GameState.drawText(GameState.graphics, GameState.texts[60 + GameState.ratingLevel(GameState.teamRatings[teamIdx][6], 6)], 75, textY, 2, 1, 0);
            } else if (pageIdx >= 36 && pageIdx < 64) {
                GameState.drawText(GameState.graphics, GameState.texts[64 + GameState.ratingLevel(GameState.teamRatings[teamIdx][7], 7)], 75, textY, 2, 1, 0);
            }
            for (int i = 0; i < 11; i++) {
                Unit unit = null;
                int j1;
                unit = Game.teams[teamIdx].players[i];
                j1 = -16 + (unit.formationX + 16) / 2;
                // From pageIdx 64 each player is highlighted for 29 frames in turn. pageIdx 100
                // gives (100 - 64)/29 = 1.
                int i2 = pageIdx < 64 ? -1 : (pageIdx - 64) / 29;

                GameUtil.projectFormation(teamIdx, -(j1 << 5), unit.formationY << 5);
                // The highlighted marker blinks on 5 of every 10 frames, using the second team's
                // own timer offset.
                GameUtil.drawFormationMarker(GameState.markerX, GameState.markerY, unit.position, i2 == i && (teamIdx == 0 ? Game.timer % 10 < 5 : (Game.timer - 411) % 10 < 5));
                if (i2 == i)
                    GameState.drawText(GameState.graphics,
                            (new StringBuffer()).append(GameState.texts[158 + unit.position]).append(GameState.texts[368]).append(GameState.playerNames[teamIdx][i]).toString(), 70, textY, 2, 1, 0);
            }

            // The caption crest with a black border and the continue arrow appear only on screen
            // 12 and later, while pageIdx is below 397.
            if (Game.screen - 11 > 0 && pageIdx < 397) {
                GameState.drawCrest(teamIdx, 46, textY - 3);
                GameState.graphics.setClip(46, textY - 4, 22, 15);
                GameState.graphics.setColor(0);
                GameState.graphics.drawRect(46, textY - 4, 21, 14);
                Dialog.drawContinueArrow(5, 212 - GameState.messageOffset + 20, 0);
            }
        }
    }

    // ── writeEventQueue ────────────────────────────────────────────────────
    // Appends replayFrame to the replay ring buffer, dropping the oldest frames when space runs out.
    private static void writeEventQueue() {
        // Nothing is recorded while a replay is being shown.
        if (BannerDraw.isReplayActive())
            return;
        // Free space in the ring buffer. head is the oldest record and tail the write position.
        // When not yet filled or when tail is past head, the space wraps: tail 2500 and head 100
        // give 2580 - 2500 + 100 = 180.
        int i = GameState.replayHead >= GameState.replayTail && GameState.replayFilled ? GameState.replayHead - GameState.replayTail : 2580 - GameState.replayTail + GameState.replayHead;
        // Adds the slot for the trailing copy of the length. Every record starts and ends with its
        // own size, so it can be walked forwards and backwards.
        GameState.replayFrameSize++;
        // Drops the oldest records by advancing head by each one's leading length until the free
        // space is strictly larger than the new record.
        while (i <= GameState.replayFrameSize) {
            i += GameState.replayBuffer[GameState.replayHead];
            GameState.replayHead += GameState.replayBuffer[GameState.replayHead];
            if (GameState.replayHead >= 2580)
                GameState.replayHead -= 2580;
        }

        GameState.replayFrame[0] = (short) GameState.replayFrameSize;
        GameState.replayFrame[GameState.replayFrameSize - 1] = (short) GameState.replayFrameSize;
        // The record is copied in one piece or split at the end of the buffer. A record ending
        // exactly at 2580 takes the split path with an empty second part, leaving tail at 0.
        if (GameState.replayTail + GameState.replayFrameSize < 2580) {
            System.arraycopy(GameState.replayFrame, 0, GameState.replayBuffer, GameState.replayTail, GameState.replayFrameSize);
            GameState.replayTail += GameState.replayFrameSize;
        } else {
            int j = 2580 - GameState.replayTail;
            System.arraycopy(GameState.replayFrame, 0, GameState.replayBuffer, GameState.replayTail, j);
            System.arraycopy(GameState.replayFrame, j, GameState.replayBuffer, 0, GameState.replayFrameSize - j);
            GameState.replayTail = GameState.replayFrameSize - j;
        }
        // Set after the first write so later space calculations use head minus tail.
        GameState.replayFilled = true;
    }

    // ── readEventQueue ─────────────────────────────────────────────────────
    public static boolean readEventQueue() {
        try {
            // Returns false at once unless playback is running or key mask 68 is held. It returns
            // true only when playback reaches the write position and stops.
            if (!GameState.replayPlaying && !GameState.isKeyPressed(68) && !GameState.isKeyRepeated(68))
                return false;
            // Busy-waits 80 ms per frame to pace automatic playback.
            if (GameState.replayPlaying) {
                long curTime = System.currentTimeMillis();
                for (curTime += 80L; System.currentTimeMillis() < curTime; )    ;
            }
            // Steps forward: reads the length at the cursor, copies the record (wrapping if
            // needed) and moves the cursor past it. replaySteps counts forward steps for stepping
            // back.
            if (!GameState.replayPlaying && (GameState.isKeyPressed(4) || GameState.isKeyRepeated(4)) || GameState.replayPlaying) {
                if (GameState.replayCursor == GameState.replayTail) {
                    GameState.replayPlaying = false;
                    return true;
                }
                GameState.replayFrameSize = GameState.replayBuffer[GameState.replayCursor];
                GameState.replaySteps++;
                if (GameState.replayCursor + GameState.replayFrameSize < 2580) {
                    System.arraycopy(GameState.replayBuffer, GameState.replayCursor, GameState.replayFrame, 0, GameState.replayFrameSize);
                } else {
                    int h = 2580 - GameState.replayCursor;
                    System.arraycopy(GameState.replayBuffer, GameState.replayCursor, GameState.replayFrame, 0, h);
                    System.arraycopy(GameState.replayBuffer, 0, GameState.replayFrame, h, GameState.replayFrameSize - h);
                }
                GameState.replayCursor += GameState.replayFrameSize;
                if (GameState.replayCursor >= 2580)
                    GameState.replayCursor -= 2580;
            } else if (!GameState.replayPlaying && (GameState.isKeyPressed(64) || GameState.isKeyRepeated(64))) {
                // Steps back only while the cursor is past the oldest record and some forward
                // steps remain to undo.
                if (GameState.replayCursor == GameState.replayHead)
                    return false;
                if (GameState.replaySteps <= 0)
                    return false;
                GameState.replaySteps--;
                int i = GameState.replayCursor - 1;
                if (i < 0)
                    i += 2580;
                // The length comes from the trailing copy just before the cursor. Cursor 10 with
                // size 24 copies 10 shorts from index 0 into frame slots 14..23 and 14 shorts from
                // 2566 into slots 0..13.
                GameState.replayFrameSize = GameState.replayBuffer[i];
                if (GameState.replayCursor - GameState.replayFrameSize >= 0) {
                    System.arraycopy(GameState.replayBuffer, GameState.replayCursor - GameState.replayFrameSize, GameState.replayFrame, 0, GameState.replayFrameSize);
                } else {
                    System.arraycopy(GameState.replayBuffer, 0, GameState.replayFrame, GameState.replayFrameSize - GameState.replayCursor, GameState.replayCursor);
                    System.arraycopy(GameState.replayBuffer, 2580 - (GameState.replayFrameSize - GameState.replayCursor), GameState.replayFrame, 0, GameState.replayFrameSize - GameState.replayCursor);
                }
                GameState.replayCursor -= GameState.replayFrameSize;
                if (GameState.replayCursor < 0)
                    GameState.replayCursor += 2580;
            }
            // Record layout: size, camera x, camera y, then 4-short sprite entries, then size
            // again. Each entry holds the sheet in the high byte with the last render argument in
            // the low byte, x and y doubled with a flip flag in bit 0, and the frame. An x word of
            // 201 gives x 100 with flipX set.
            Audio.setCamera(GameState.replayFrame[1], GameState.replayFrame[2]);
            for (int i2 = 3; i2 < GameState.replayFrameSize - 1; i2 += 4) {
                int j2 = GameState.replayFrame[i2] >> 8;
                int k2 = GameState.replayFrame[i2] & 0xff;
                int l2 = GameState.replayFrame[i2 + 1] >> 1;
                int i3 = GameState.replayFrame[i2 + 2] >> 1;
                boolean flipX = (GameState.replayFrame[i2 + 1] & 1) == 1;
                boolean flipY = (GameState.replayFrame[i2 + 2] & 1) == 1;
                short frame = GameState.replayFrame[i2 + 3];
                SoundEffect.sheets[j2].render(GameState.graphics, l2, i3, flipX, flipY, frame, k2);
            }
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Renders the record already in replayFrame with the same decoding as readEventQueue, without
     * moving the cursor or touching the key state.
     */
    public static void playQueuedEffects() {
        Audio.setCamera(GameState.replayFrame[1], GameState.replayFrame[2]);
        for (int i = 3; i < GameState.replayFrameSize - 1; i += 4) {
            int j = GameState.replayFrame[i] >> 8;
            int k = GameState.replayFrame[i] & 0xff;
            int l = GameState.replayFrame[i + 1] >> 1;
            int i1 = GameState.replayFrame[i + 2] >> 1;
            boolean flipX = (GameState.replayFrame[i + 1] & 1) == 1;
            boolean flipY = (GameState.replayFrame[i + 2] & 1) == 1;
            short frame = GameState.replayFrame[i + 3];
            SoundEffect.sheets[j].render(GameState.graphics, l, i1, flipX, flipY, frame, k);
        }
    }
}
