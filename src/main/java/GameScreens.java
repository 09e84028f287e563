/**
 * Draws the game's screens on a 240x320 canvas through the shared GameState graphics context and
 * static fields, and keeps a ring buffer of drawn frames that can be stepped through later.
 * updateFrame is the per-frame entry point: it advances the weather cycle, draws the status bar
 * and overlays, then switches on Game.state to draw titles, messages, markers and the intro
 * screens (through drawMenuScreen), and finally uses GameState.flushDisplay to decide whether the
 * HUD, effects and soft keys follow. renderSprites builds a list of sprites sorted by screen y,
 * draws it with ball trails and the aiming ellipse, updates the sprites, and then calls
 * advanceBuffer to copy GameState.frameData into replayBuffer. pollStream steps through that
 * buffer forwards or backwards and redraws each recorded sprite entry, and drawQueuedEffects
 * redraws the frame already loaded. drawGameScreen and drawTurnList draw a roster panel with
 * formation pieces and a scrolling list of pairings.
 */
public final class GameScreens {

	public static void drawGameScreen() {

		int start = 0;
		// Row baseline; it advances 18 pixels per row, so the 11 rows span y 76 to 274.
		int rowY = 76;

		if(GameState.boardVisible) {

			GameState.drawPanel(6, 35, 124, 14, 4, 13816534, false);

			// In mode 0 selectedIdx[0] is used directly as the badge index; in any other mode it
			// is first mapped through teamOrder.
			if(GameState.selectedUnit != null)
				GameState.drawTeamBadge(GameState.g, GameState.mode == 0 ? GameState.selectedIdx[0] : (int) GameState.teamOrder[GameState.selectedIdx[0]], 9, 37);
			else
				GameState.drawIcon(0, 9, 37);
			GameState.drawText(GameState.g, GameState.labels[0], 83, 39, 1, 2, 1);

			Draw.drawFrame(2, 71, 132, 197, 4, 7104883);
			GameState.g.setColor(15132394);
			GameState.g.fillRect(6, 74, 129, 196);

			// The widest percentage text is measured once, so the per-row icon cell and the column
			// lines drawn after the loop share the same x positions.
			int textWidth = InputHandler.measureText("99%", 2);
			// Exactly 11 rows are drawn from scrollTop. Rows 0 to 10 have a Unit in
			// Game.currentSide; rows above 10 are drawn only from the field records and get their
			// own fill.
			for(int row = GameState.scrollTop; row < GameState.scrollTop + 11; row++) {

				// The clip is reset every row because the icon step below narrows it to a 12x12
				// window.
				GameState.g.setClip(0, 0, 240, 320);

				if(row > 10) {
					GameState.g.setColor(10855847);
					GameState.g.setColor(10855847);
					GameState.g.fillRect(6, rowY - 3, 129, 17);
				} else if(Game.currentSide.units[row].status == 1) {
					GameState.g.setColor(7566195);
					GameState.g.fillRect(6, rowY - 3, 129, 17);
				}

				// Row highlighting applies only in menu 51. Hover wins over selection, and the
				// selection is lit only while input is unlocked or hideUnknown is set.
				if(GameState.menuId == 51) {
					int bright = 0;
					int shadow = 0;
					int light = 0;
					if(row == GameState.hoverIndex) {
						light = 16731754;
						shadow = 7667731;
						bright = 14745636;
					} else if(row == GameState.selection && (!GameState.inputLocked || GameState.hideUnknown)) {
						light = 16687203;
						shadow = 9714690;
						bright = 16739340;
					}

					if(bright != 0) {
						GameState.g.setColor(light);
						GameState.g.drawLine(6, rowY - 3, 134, rowY - 3);
						GameState.g.setColor(shadow);
						GameState.g.drawLine(6, rowY - 3 + 18 - 2, 134, rowY - 3 + 18 - 2);
						GameState.g.setColor(bright);
						GameState.g.fillRect(6, rowY - 2, 129, 15);
					}
				}

				// The low five bits of unitState pick a 13-byte record in field, so record k spans
				// field[k*13] to field[k*13+12]. Example: unitState 0x23 gives record 3, bytes 39
				// to 51.
				int selState = 0x1f & GameState.unitState[row];
				String s_ = "";
				// Rows past 10 take their position label from byte 7 of the record: strings[158]
				// when its low three bits are clear, otherwise the first p from 1 to 3 whose bit
				// p-1 is set picks strings[158+p]. Example: flags 6 give p 2 and strings[160].
				if(row >= 11) {
					for(int p = 0; p < 4; p++) {
						if((GameState.field[0 + selState * 13 + 7] & 7) == 0 && p == 0) {
							s_ = GameState.strings[158];
							break;
						}
						if((GameState.field[0 + selState * 13 + 7] & 1 << p - 1) != 0) {
							s_ = GameState.strings[158 + p];
							break;
						}
					}
				} else
					s_ = GameState.strings[158 + Game.sides[0].units[row].position];

				// Font 0 marks hovered, selected or status-1 rows; every other row uses font 1.
				int fontID = 1;
				if(row == GameState.hoverIndex)
					fontID = 0;
				else if(row == GameState.selection && (!GameState.inputLocked || GameState.hideUnknown))
					fontID = 0;
				else if(row > 10)
					fontID = 1;
				else if(Game.currentSide.units[row].status == 1)
					fontID = 0;

				GameState.drawText(GameState.g, s_, 7, rowY + 1, 2, 1, fontID);
				GameState.drawText(GameState.g, GameState.rowLabels[0][selState], 27, rowY + 1, 2, 1, fontID);

				// textBuffer is shared, so it is emptied before the percentage is built.
				GameState.textBuffer.delete(0, GameState.textBuffer.length());

				if(row < 11) {
					// Fatigue is clamped to 0..99 and halved before being subtracted, so unit rows
					// show 50 to 99. Example: fatigue 40 gives 99 - 20 = 79%. A unitState above 10
					// shows 99 whatever the fatigue.
					int n = 99 - (GameState.unitState[row] > 10 ? 0 : GameState.clamp(Game.currentSide.units[row].fatigue, 0, 99) >> 1);
					if(n < 10) GameState.textBuffer.append('0');
					GameState.textBuffer.append(n);
					GameState.textBuffer.append("%");
				} else if(GameState.hideUnknown) {
					// Rows without a unit show a placeholder when hideUnknown is set and a fixed
					// 99% otherwise.
					GameState.textBuffer.append("--%");
				} else {
					GameState.textBuffer.append("99%");
				}

				GameState.drawText(GameState.g, GameState.textBuffer.toString(), 133, rowY + 1, 2, 4, fontID);

				// The icon cell is 12 pixels wide and sits 5 pixels left of the percentage column.
				// Example: textWidth 20 gives x 99.
				int n = 136 - textWidth - 5 - 12;
				// The icon is drawn one pixel higher; rowY is restored right after, so row spacing
				// stays 18.
				rowY--;
				GameState.g.setClip(n, rowY, 12, 12);
				GameState.g.setColor(0);
				GameState.g.fillRect(n, rowY, 12, 12);
				// Byte 4 of the record picks frame 0, 1 or 2, and any other value frame 3. A unit
				// row whose unitState is below 11 and that holds cards shows frame 4 for one card
				// and frame 5 for more, instead of its byte-4 frame.
				byte iconId = GameState.field[0 + selState * 13 + 4];

				// the icon strip holds 12 pixel frames stacked vertically
				if(row < 11 && GameState.unitState[row] < 11 && Game.currentSide.units[row].cardCount > 0)
					GameState.g.drawImage(GameState.iconStrip, n, rowY - 12 * (Game.currentSide.units[row].cardCount > 1 ? 5 : 4), 20);
				else if(iconId == 0)
					GameState.g.drawImage(GameState.iconStrip, n, rowY, 20);
				else if(iconId == 1)
					GameState.g.drawImage(GameState.iconStrip, n, rowY - 12, 20);
				else if(iconId == 2)
					GameState.g.drawImage(GameState.iconStrip, n, rowY - 24, 20);
				else
					GameState.g.drawImage(GameState.iconStrip, n, rowY - 36, 20);
				rowY++;

				GameState.g.setClip(0, 0, 240, 320);
				GameState.g.setColor(16777215);
				GameState.g.drawLine(6, rowY + 18 - 4, 134, rowY + 18 - 4);

				rowY += 18;

			}

			GameState.g.setColor(16777215);
			GameState.g.setClip(0, 0, 240, 320);
			// Column lines drawn after all rows: one right of the position label and two at the
			// icon and percentage edges, computed the same way as n in the loop.
			GameState.g.drawLine(25, 74, 25, 269);
			int iconColumn = 136 - textWidth - 5 - 12;
			GameState.g.drawLine(iconColumn, 74, iconColumn, 269);
			int percentColumn = 136 - textWidth - 5;
			GameState.g.drawLine(percentColumn, 74, percentColumn, 269);
			GameState.g.setClip(0, 0, 240, 320);

			Draw.drawFrame(143, 71, 91, 197, 4, 7104883);
			GameState.drawPanel(147, 75, 83, 57, 4, 15394538, false);
			int offset = 0;
			BoardRenderer.setPanel(139, 72, 105, 62);
			GameState.drawFramedBox(159, 75, 64, 60, 10, 5929270, 7375682, 2);

		}

		// Formation pieces for side 0. x is -((-16 + (formationX + 16) / 2) << 5) and y is
		// formationY << 5. Example: formationX 8 gives (-16 + 12) << 5 = -128, negated to 128.
		// Only units with status 0 in Game.currentSide are drawn.
		for(int u = 0; u < 11; u++) {

			Unit actionUnit;
			int cr = (actionUnit = Game.sides[0].units[u]).position;

			BoardRenderer.setPiecePosition(0,
					-(-16 + (actionUnit.formationX + 16) / 2 << 5),
					actionUnit.formationY << 5);

			if(Game.currentSide.units[u].status == 0) {
				// The piece is highlighted only for the selected row while input is unlocked.
				BoardRenderer.drawPiece(GameState.cursorX - 3, GameState.cursorY - 3, cr, u == GameState.selection && !GameState.inputLocked);
			}
		}

		String s_ = "";
		// The preview and details below read the record of the selected row.
		int selState = 0x1f & GameState.unitState[GameState.selection];

		// With the board hidden, drawIdle is confined to the small area around the preview player.
		if(!GameState.boardVisible) {
			GameState.g.setClip(172, 19, 32, 40);
			InputHandler.drawIdle();
		}

		GameState.g.setClip(0, 0, 240, 320);
		GameState.g.setColor(13816534);
		GameState.g.fillArc(172, 51, 32, 16, 0, 360);
		Menu.previewPlayer.forceDraw = true;
		Menu.previewPlayer.update();

		// the preview animation swings back and forth over eight steps
		int drawSoft;
		// (tick + 200) % 400 / 50 steps through 0..7 every 50 ticks. Values 5 to 7 fold back to 3,
		// 2, 1 with the sprite flipped, so animations 64 to 68 play forward then mirrored.
		// Example: tick 150 gives 7, which becomes 1, so animation 65 flipped.
		if((drawSoft = (GameState.tick + 200) % 400 / 50) > 4) {
			drawSoft = 8 - drawSoft;
			Menu.previewPlayer.flipX = true;
		} else {
			Menu.previewPlayer.flipX = false;
		}
		Menu.previewPlayer.setAnimation(64 + drawSoft, false);

		byte cutInId;
		// The preview frame is 0 while input is locked, 2 when the record's low three flag bits
		// are clear, and otherwise byte 9 of the record.
		if(GameState.inputLocked)
			cutInId = 0;
		else if((GameState.field[0 + selState * 13 + 7] & 7) == 0)
			cutInId = 2;
		else
			cutInId = GameState.field[selState * 13 + 9];
		Menu.previewPlayer.sheet.draw(GameState.g, 188, 59, Menu.previewPlayer.flipX, ((Menu) Menu.previewPlayer).flipY, Menu.previewPlayer.animTick, cutInId);

		// Each set bit p of byte 6 appends a separator, strings[163+p] and strings[368]. The text
		// is trimmed before drawing and is skipped when no bit is set.
		for(int p = 0; p < 8; p++)
			if((GameState.field[selState * 13 + 6] & 1 << p) != 0)
				s_ = new StringBuffer().append(s_).append("  | ").append(GameState.strings[163 + p]).append(GameState.strings[368]).toString();

		// Offset of the selected record in field, passed to the stat bars and the comparison
		// below.
		int n = 0 + selState * 13;
		if(!s_.equals(""))
			EffectPlayer.drawMessage(s_.trim(), 148, 249, 83, 18);

		if(GameState.boardVisible) {

			GameState.drawPanel(147, 208, 83, 56, 4, 15394538, false);

			// The last argument is true only for rows 0 and 11.
			BoardRenderer.drawPortrait(GameState.statusImage, 193, 173, 22,
					GameState.selection == 0 || GameState.selection == 11);
			BoardRenderer.drawStatBars(193, 173, 5, GameState.field, n, 1, 16777215);

			// While another row is hovered, its stats are outlined and compared against the
			// selected record. Hovering the selected row draws only the outline.
			if(GameState.hoverIndex != -1) {

				int hoverReloadTime = 0 + (0x1f & GameState.unitState[GameState.hoverIndex]) * 13;
				boolean spring = GameState.selection == GameState.hoverIndex;
				BoardRenderer.drawStatOutline(193, 173, 5, GameState.field, hoverReloadTime, 2, 16777215, 49139);
				if(!spring) {
					EffectPlayer.drawStatDiff(193, 173, 5,
							GameState.field, GameState.field, hoverReloadTime, n);
				}
			}

			String s__ = "";
			// Unlike the per-row label, this joins the labels of every set bit among bits 0 to 2,
			// separated by spaces. strings[158] is used when the low three bits are clear.
			for(int p = 0; p < 4; p++)
				if((GameState.field[0 + selState * 13 + 7] & 7) == 0 && p == 0) {
					s__ = new StringBuffer().append(s__).append(GameState.strings[158]).toString();
				} else if((GameState.field[0 + selState * 13 + 7] & 1 << p - 1) != 0) {

					if(!s__.equals(""))

						s__ = new StringBuffer().append(s__).append(' ').toString();

					s__ = new StringBuffer().append(s__).append(GameState.strings[158 + p]).toString();

				}

			GameState.drawText(GameState.g, s__, 188, 212, 2, 2, 1);

			byte penalty;
			// A nonzero byte 12 draws strings[67], two red lines and strings[67 + penalty].
			// Example: penalty 1 shows strings[68].
			if((penalty = GameState.field[0 + selState * 13 + 12]) != 0) {
				GameState.drawText(GameState.g, GameState.strings[67], 190, 224, 2, 2, 2);
				GameState.g.setColor(16711680);
				GameState.g.drawLine(160, 231, 218, 231);
				GameState.g.drawLine(160, 232, 218, 232);
				GameState.drawText(GameState.g, GameState.strings[68 + penalty - 1], 190, 236, 2, 2, 2);
			}

		}

		// With the board hidden, two more small areas get the idle drawing.
		if(!GameState.boardVisible) {
			GameState.g.setClip(68, 58, 11, 10);
			InputHandler.drawIdle();
			GameState.g.setClip(68, 276, 11, 10);
			InputHandler.drawIdle();
		}

		Draw.drawBubble(68, 172, 112, 0);

	}




	/**
	 * Draws a scrolling list of pairings. GameState.pairs holds four ints per entry: two indices
	 * into teamOrder and two numbers. Each call moves the list up one pixel.
	 */
	public static void drawTurnList() {

		GameState.g.setClip(0, 0, 240, 320);

		Draw.drawFrame(6, 55, 223, 159, 4, 7104883);
		GameState.drawPanel(6, 85, 223, 129, 4, 13816534, true);

		String s;
		// In mode 1 the title is strings[143], or for special lists strings[144 + dialogCmd -
		// baseR]. baseR is 4 in menu 115 unless subMode is 2 with flagSet, and 3 otherwise.
		// Example: dialogCmd 5 with baseR 4 gives strings[145].
		if(GameState.mode == 1) {

			int index = 0;
			int baseR;
			if(GameState.menuId == 115 && (GameState.subMode != 2 || !GameState.flagSet))
				baseR = 4;
			else
				baseR = 3;

			if(!GameState.isSpecial)
				s = GameState.strings[143];
			else
				s = GameState.strings[144 + GameState.dialogCmd - baseR];

		} else {

			s = GameState.strings[26];

		}

		Draw.drawLabel(17, 64, s, 1, 0, 2, false);

		GameState.rowCount = 0;
		// Entries are counted until one starts with -1 or maxRows/2 is reached, so pairs must end
		// with a -1 marker or hold that many entries.
		while(GameState.rowCount < GameState.maxRows >> 1 && GameState.pairs[GameState.rowCount * 4] != -1)
			GameState.rowCount++;

		// Layout restarts from scrollY on every call; rowY is recomputed rather than kept.
		GameState.rowY = GameState.scrollY;
		for(int o = 0; o < GameState.rowCount; o++) {

			// In mode 1, non-special lists group entries in pairs under a heading: 65 + (o >> 1)
			// gives 'A' for entries 0 and 1, 'B' for 2 and 3. A heading adds 36 pixels and is
			// drawn only inside the band narrowed by margins[2].
			if(o % 2 == 0 && !GameState.isSpecial && GameState.mode == 1) {
				GameState.rowY += 32;

				if(GameState.rowY > 80 + GameState.margins[2] && GameState.rowY < 199 - GameState.margins[2])
					GameState.drawText(GameState.g,
							new StringBuffer().append(GameState.strings[142]).append(" ").append((char) (65 + (o >> 1))).toString(),
							34, GameState.rowY + 3, 2, 1, 1);
				GameState.rowY += 4;
			}
			// Each entry takes 23 pixels and is drawn only while its y is strictly between 92 and
			// 199.
			GameState.rowY += 23;

			if(GameState.rowY > 92 && GameState.rowY < 199) {
				int q = 0;

				// q picks which team goes on the left. q 1 swaps the two teams and, in menu 115,
				// the two numbers with them. Only subMode 2 can set it.
				if(GameState.subMode == 2) {

					if(GameState.menuId == 115) {
						q = GameState.flagSet && GameState.dialogCmd >= 3 || GameState.dialogCmd == 1 && !GameState.flagSet
								|| GameState.dialogCmd == 2 || GameState.dialogCmd == 7 ? 0 : 1;
					} else
						q = GameState.flagSet && GameState.dialogCmd < 6 ? 1 : 0;

				}

				// The team matching selectedIdx[0] blinks: its badge is skipped when tick % 10 is
				// 5 or more.
				if(GameState.pairs[o * 4 + q] != GameState.selectedIdx[0] || GameState.tick % 10 < 5) {
					GameState.drawTeamBadge(GameState.g, GameState.teamOrder[GameState.pairs[o * 4 + q]], 34, GameState.rowY);
					GameState.drawBadgeOverlay(GameState.g, GameState.teamOrder[GameState.pairs[o * 4 + q]], 34, GameState.rowY);
				}
				GameState.drawText(GameState.g, GameState.teamNames[GameState.teamOrder[GameState.pairs[o * 4 + q]]], 60, GameState.rowY + 3, 2, 1, 1);

				if(GameState.pairs[o * 4 + (1 - q)] != GameState.selectedIdx[0] || GameState.tick % 10 < 5) {
					GameState.drawTeamBadge(GameState.g, GameState.teamOrder[GameState.pairs[o * 4 + (1 - q)]], 185, GameState.rowY);
					GameState.drawBadgeOverlay(GameState.g, GameState.teamOrder[GameState.pairs[o * 4 + (1 - q)]], 185, GameState.rowY);
				}
				GameState.drawText(GameState.g, GameState.teamNames[GameState.teamOrder[GameState.pairs[o * 4 + (1 - q)]]], 180, GameState.rowY + 3, 2, 4, 1);

				// Menu 115 shows the two numbers joined by strings[373]; other menus show
				// strings[374].
				if(GameState.menuId == 115) {
					GameState.drawText(GameState.g,
							new StringBuffer().append(GameState.pairs[o * 4 + 2 + q]).append(GameState.strings[373])
							.append(GameState.pairs[o * 4 + 3 - q]).toString(),
							121, GameState.rowY + 3, 2, 2, 1);

				} else

					GameState.drawText(GameState.g, GameState.strings[374], 120, GameState.rowY + 3, 2, 2, 1);

			}

		}

		GameState.scrollY--;
		// The list height is estimated as rowCount * 26 per two entries (three with headings).
		// Once its end rises above y 56, scrolling restarts at 191. Example: 4 grouped entries
		// give 156, so the reset happens when scrollY falls below -100.
		if(GameState.scrollY + GameState.rowCount * (!GameState.isSpecial && GameState.mode == 1 ? 3 : 2) * 26 / 2 < 56)
			GameState.scrollY = 191;

	}



	/**
	 * Rebuilds the sorted draw list every frame, draws it with overlays, advances sprite
	 * animation, and then records the frame through advanceBuffer. Callers must set the camera X
	 * and Y first, since every screen position is relative to them.
	 */
	public static void renderSprites() {

		Dialog.prepare();

		// The draw list is rebuilt from empty every frame.
		Menu.drawCount = 0;
		int ocx = 0, ocy = 0;
		for(int b = 0; b < Menu.spriteCount; b++) {

			Menu m;

			// Filter: renderMode 3 is never drawn. Podium sprites show only in state 11, and the
			// preview player only in phase 12. Kind 13 shows only in the listed states and phases.
			// Kind 14 needs one of the listed states, or phase 2 or 12, where phase 2 also
			// requires a non-attacking current side or a pending action. In state 11, kind 14 also
			// needs stageType 0.
			if((m = Menu.sprites[b]).renderMode != 3
					&& (m != Menu.podiumLeft && m != Menu.podiumRight || Game.state == 11)
					&& (m != Menu.previewPlayer || Game.phase == 12)
					&& (m.kind != 13 ||
							Game.state == 9 && GameState.gameMode == 100 ||
							Game.state == 13 ||
							Game.phase == 1 ||
							Game.phase == 2 ||
							Game.phase == 12)
					&& (m.kind != 14 ||
							(Game.state == 11 ||
									Game.state == 13 ||
									Game.state == 1 ||
									Game.state == 9 ||
									(Game.phase == 2 || Game.phase == 12) &&
											(Game.phase != 2 ||
													Game.attackingTeam != Game.currentSide.id ||
													Game.pendingAction != null)) &&
							(Game.state != 11 || GameState.stageType == 0))) {

				m.computeScreenPos(GameState.X, GameState.Y);

				// A kind 2 sprite enters the list even when it is not visible.
				if(m.visible || m.kind == 2) {

					// renderMode 2 sprites are drawn at once, underneath every sprite in the
					// sorted list.
					if(m.renderMode == 2) {

						m.draw(GameState.g, GameState.X, GameState.Y);

					} else {

						// A kind 2 sprite is sorted by Menu.ballSortX/Y instead of its own
						// position. Its real position is saved in ocx and ocy and handed to
						// Menu.ball after the loop. A raised ball sorts one pixel higher.
						if(m.kind == 2) {

							ocx = m.screenX;
							ocy = m.screenY;

							m.screenX = Menu.ballSortX;
							m.screenY = Menu.ballSortY;

							if(Unit.ballRaised)
								m.screenY--;

						}

						if(GameState.screenId == 2 && m.kind == 0) {
							Unit unt = (Unit) m;

							// On screen 2, the preview player and team-1 units with a nonzero
							// hiddenState are left out.
							if(m == Menu.previewPlayer || unt.team.id == 1 && unt.hiddenState != 0)
								continue;

						}

						// insertion into the draw list, sorted by screen y
						int br;
						// The scan stops at the first entry whose y is not smaller, so a sprite
						// with equal y goes before earlier ones and is drawn under them. Example:
						// ys [10, 30] and a new 20 give index 1, and 30 shifts to index 2.
						for(br = 0; br < Menu.drawCount && Menu.drawList[br].screenY < m.screenY; br++) {}

						for(int shift = Menu.drawCount; shift > br; shift--)
							Menu.drawList[shift] = Menu.drawList[shift - 1];

						Menu.drawList[br] = m;

						Menu.drawCount++;

					}

				}

			}

		}

		// If no kind 2 sprite passed the filters, ocx and ocy are still 0.
		Menu.ball.screenX = ocx;
		Menu.ball.screenY = ocy;

		// Far out in x, the ball's place relative to the last kind 3 entry is decided by
		// Menu.ballInFront. If it should be behind, the entries between shift up and the ball
		// takes the kind 3 slot. If it should be in front, the entries shift down and the ball
		// lands just after the kind 3 entry.
		if(Menu.ball.posX > 135168 || Menu.ball.posX < -135168) {

			int treeIdx = -1;
			int actorIdx = -1;
			for(int br = 0; br < Menu.drawCount; br++) {
				Menu m;
				if((m = Menu.drawList[br]).kind == 3)
					treeIdx = br;
				else if(m.kind == 2)
					actorIdx = br;
			}

			if(treeIdx != -1 && actorIdx != -1) {

				if(treeIdx < actorIdx) {

					if(!Menu.ballInFront()) {

						for(int br = actorIdx; br > treeIdx; br--)
							Menu.drawList[br] = Menu.drawList[br - 1];

						Menu.drawList[treeIdx] = Menu.ball;

					}

				} else if(Menu.ballInFront()) {

					for(int br = actorIdx; br < treeIdx; br++)
						Menu.drawList[br] = Menu.drawList[br + 1];

					Menu.drawList[treeIdx] = Menu.ball;

				}

			}

		}


		if(GameState.showIndicator) {

			// The marker sits at x ±135168 on the current side's end. Its y interpolates from
			// arcStart to arcEnd over 90 timer ticks. Example: 45 elapsed ticks place it halfway.
			int _cq = Game.currentSide.leftSide ? 135168 : -135168;
			int _cp = Unit.arcStart + (Unit.arcEnd - Unit.arcStart) * (GameState.timer - GameState.timerStart) / 90;

			Menu.marker.setAnimation(Game.currentSide.leftSide ? 33 : 34, true);

			GameState.project(_cq, _cp, 0);

			Menu.marker.screenX = GameState.projectedX;
			Menu.marker.screenY = GameState.projectedY;
			Menu.marker.draw(GameState.g, GameState.X, GameState.Y);

		}

		// The aiming ellipse is 2 * aimRadius wide and aimRadius tall, centred on the ball; a
		// second arc one pixel wider thickens it.
		if(Game.isAiming()) {

			Game.hintVisible = false;

			int cx = Menu.ball.screenX - GameState.X - Game.aimRadius;
			int cy = Menu.ball.screenY - GameState.Y - (Game.aimRadius >> 1);

			GameState.g.setColor(16771584);
			GameState.g.drawArc(cx, cy, Game.aimRadius << 1, Game.aimRadius, 0, 360);
			GameState.g.drawArc(cx - 1, cy, (Game.aimRadius << 1) + 2, Game.aimRadius, 0, 360);

			// A 5-degree wedge moves 20 degrees per frame: 0, 20, ..., 340, and since 340 is not
			// below 339 the next value is 0. The wedge is drawn only while the angle is below 354.
			if(Game.aimAngle < 354)
				GameState.g.fillArc(cx, cy,
						Game.aimRadius << 1, Game.aimRadius,
						Game.aimAngle, 5);

			Game.aimAngle = Game.aimAngle < 339 ? Game.aimAngle + 20 : 0;

		}

		for(int o = 0; o < Menu.drawCount; o++) {

			// Ghost trails are drawn for the ball when the trail is on and the active unit has
			// controller 0, or whenever the flash is active.
			if(Menu.drawList[o].kind == 2
					&& (Menu.showTrail && GameState.trailEnabled
							&& Unit.activeUnit.team.controller == 0
							|| GameState.flashActive)) {

				// draw the ball's trail as ghost frames at its recorded positions
				Menu.drawingGhost = true;
				Menu am;
				// The ball's position and animation are saved so the ghosts can reuse the same
				// sprite and put it back afterwards.
				int laX = (am = Menu.drawList[o]).posX;
				int laY = am.posY;
				int laZ = am.posZ;
				int lD = am.animFrame;
				int lC = am.animTick;

				// Ghost i reads three coordinates at i * trailStride. Its frame counts down, so
				// the oldest gets the highest index. Example: trailLength 3 gives frames 3, 2, 1,
				// or 7, 6, 5 under the skill or flash condition. shotType 7 draws no ghosts.
				for(int i = 0; i < Menu.trailLength && Menu.shotType != 7; i++) {

					int p = i;

					am.posX = Menu.trailPositions[p * Menu.trailStride];
					am.posY = Menu.trailPositions[p * Menu.trailStride + 1];
					am.posZ = Menu.trailPositions[p * Menu.trailStride + 2];

					if(Menu.shotType == 9
							&& (Unit.activeUnit.skillFlags & 4) != 0 ||
							Menu.shotType == 1
							&& (Unit.activeUnit.skillFlags & 2) != 0 ||
							Menu.shotType == 2
							&& (Unit.activeUnit.skillFlags & 2) != 0 ||
							Unit.receiver != null
							&& (Unit.receiver.skillFlags & 0x10) != 0 ||
							GameState.flashActive)
						am.setAnimation(5 + Menu.trailLength - i - 1, true);
					else
						am.setAnimation(1 + Menu.trailLength - i - 1, true);

					am.computeScreenPos(GameState.X, GameState.Y);
					am.draw(GameState.g, GameState.X, GameState.Y);

				}

				am.posX = laX;
				am.posY = laY;
				am.posZ = laZ;
				// setAnimation(0) resets the animation; the saved frame and tick are then written
				// back so the ball keeps its place in the animation.
				am.setAnimation(0, true);
				am.animFrame = lD;
				am.animTick = lC;
				am.computeScreenPos(GameState.X, GameState.Y);

				Menu.drawingGhost = false;

			}

			// Each sprite is drawn after its ghosts, in list order, so lower sprites cover higher
			// ones.
			Menu.drawList[o].draw(GameState.g, GameState.X, GameState.Y);

		}

		int b;
		// The camera follows focusUnit only in states 3 to 7 during phases 5 to 10.
		if((b = Game.state != 4 && Game.state != 5 && Game.state != 3 && Game.state != 7 && Game.state != 6
				|| Game.phase < 5 || Game.phase >= 11 ? 0 : 1) != 0
				&& Game.focusUnit != null)
			GameState.focusCamera(Game.focusUnit, false);

		if(GameState.flashActive) {
			Menu.flashEffect.draw(GameState.g, GameState.X, GameState.Y);
			// The flash effect advances each frame until it reports finished, which clears
			// flashActive.
			Menu.flashEffect.update();
			if(Menu.flashEffect.finished) GameState.flashActive = false;
		}

		if(GameState.animating) {

			for(int o = 0; o < Menu.spriteCount; o++) {

				Menu m;
				if((m = Menu.sprites[o]).kind == 2) {

					int pw;
					// Ball updates are throttled by speed: the sum of absolute velocities is
					// capped at 1024 and delay = 10 - pw/64. Updates happen only when delay is
					// below 8, so pw must be at least 192. Example: pw 512 gives delay 2, an
					// update every third call; pw 1024 updates every call.
					if((pw = Math.abs(m.velX) + Math.abs(m.velY) + Math.abs(m.velZ)) > 1024)
						pw = 1024;
					int delay = 10 - (pw >> 6);
					if(GameState.lastMoveTick++ >= delay && delay < 8) {
						GameState.lastMoveTick = 0;
						m.update();
					}

				} else if(m.renderMode != 3) m.update();

			}
		}

		// Recording happens after every sprite has been drawn this frame.
		advanceBuffer();

		if(Game.state == 11 || Game.state == 1 || Game.replayMode) Menu.crowd.update();

	}


	public static void updateFrame() {

		// Time-of-day cycle: -1 idle, 0 rising to currentTime, 1 holding, 2 falling to 2. Changes
		// from idle and from holding are tested only every maxFrames/1800 frames, so maxFrames
		// must be at least 1800 or the modulo by zero throws.
		if(GameState.weatherType != 0) {

			if(GameState.timeDirection == -1 && GameState.frameCounter % (GameState.maxFrames / 1800) == 0L && BoardRenderer.randomRange(0, 100) < 15) {

				GameState.timeDirection = 0;
				// The peak is drawn from randomRange(40, 60), and timeOfDay then climbs one step
				// per frame towards it.
				GameState.currentTime = BoardRenderer.randomRange(40, 60);

			}

			if(GameState.timeDirection == 1 && GameState.frameCounter % (GameState.maxFrames / 1800) == 0L && BoardRenderer.randomRange(0, 100) < 10) {

				GameState.timeDirection = 2;

			}

			if(GameState.timeDirection == 0) {
				if(GameState.timeOfDay < GameState.currentTime)
					GameState.timeOfDay++;
				else
					GameState.timeDirection = 1;
			} else if(GameState.timeDirection == 2) {
				if(GameState.timeOfDay > 2)
					GameState.timeOfDay--;
				else
					GameState.timeDirection = -1;
			}

			// Rain or snow is drawn only outside states 11, 12, 13 and 16, in state 1 only after
			// phase 4, and in state 9 only while the action is disabled.
			if(Game.state != 11
					&& Game.state != 12
					&& Game.state != 13
					&& Game.state != 16
					&& (Game.state != 1 || Game.phase > 4)
					&& (Game.state != 9 || !BoardRenderer.isActionEnabled())) {

				// The reset runs once, and the flag is then cleared.
				if(GameState.weatherReset) {

					GameState.resetWeather();
					GameState.weatherReset = false;

				}

				if(GameState.weatherType == 1) {
					EffectPlayer.drawRain();
				} else if(GameState.weatherType == 2) {
					Draw.drawSnow();
				}

			}

		}

		if(Game.state != 11
				&& Game.state != 13
				&& Game.state != 12
				&& Game.state != 16
				&& Game.state != 9
				&& (Game.state != 1 || Game.phase != 0)
				&& GameState.screenId != 6) {
			Draw.drawStatusBar();
		}

		Draw.drawOverlays();

		// Screen 6 draws a black bottom strip with two labels and the soft keys, then returns
		// before any state drawing or HUD pass. The left label is strings[55] on the first two
		// pages and strings[56] after.
		if(GameState.screenId == 6) {

			GameState.g.setColor(0);
			GameState.g.setClip(0, 294, 240, 26);
			GameState.g.fillRect(0, 294, 240, 26);

			GameState.drawText(GameState.g, GameState.strings[GameState.pageIndex < 2 ? 55 : 56], 232, 313, 2, 12, 0);
			GameState.drawText(GameState.g, GameState.strings[215], 8, 313, 2, 9, 0);

			GameState.drawSoftKeys();

			return;

		}

		if(GameState.screenId == 2) {

			GameState.drawSoftKeys();

			return;

		}

		// Cleared here; each case sets it to request the HUD pass at the end. States 8, 11 to 13
		// and 16 leave it false, and state 9 sets it only on frame 1.
		GameState.flushDisplay = false;

		switch(Game.state) {

			case 1:

				// State 1 is timed by frameTimer: up to 85 the intro, with startIntro at 35 and
				// the message chosen at 85; from 86 to 199 a banner with that message.
				if(Game.phase == 2) {

					GameScreen.showMessage(GameState.strings[150], 3);

				} else {

					// In phase 0 the camera jumps to the active unit when it is not on the
					// attacking team.
					if(Game.phase == 0 && Unit.activeUnit != null && Unit.activeUnit.team.id != Game.attackingTeam)
						GameState.focusCamera(Unit.activeUnit, true);

					GameState.drawBackground();

					if(Game.phase <= 4 && Game.frameTimer > 8) {

						GameState.g.setClip(0, 0, 240, 320);
						EffectPlayer.drawCrowd();
						GameState.drawHud(GameState.g);

					}

					if(Game.frameTimer <= 85) {

						if(Game.frameTimer == 35)
							BoardRenderer.startIntro();

						Draw.drawIntro();

						if(Game.frameTimer == 85) {

							GameState.messageText = null;
							GameState.messageIndex = 293;
							// The message is chosen from resultTable at (sum of both ratings - 1)
							// * 6. When entries p and p + 2 differ it is strings[301]; otherwise
							// one of strings[293] onward, chosen by randomRange(0, 3). Example:
							// ratings 1 and 2 compare entries 12 and 14.
							int p = (Game.currentSide.rating + Game.opponent.rating - 1) * 6;
							if(GameState.resultTable[p] != GameState.resultTable[p + 2])
								GameState.messageIndex = 301;
							else
								GameState.messageIndex += BoardRenderer.randomRange(0, 3);
							GameState.messageText = GameState.strings[GameState.messageIndex];
							GameState.advanceScene();

						}

					} else if(Game.frameTimer < 200) {

						Draw.drawBanner(218, GameState.panelHeight + 6, 55, 16739340);

						// While animCounter is 7 to 49, the wrapped message shows until 29 and the
						// result image and text from 30.
						if(GameState.animCounter > 6 && GameState.animCounter < 50) {

							if(GameState.animCounter < 30) {

								GameState.g.setClip(0, 221,
										240, GameState.panelHeight - 2);
								GameState.g.setColor(16739340);
								GameState.g.fillRect(0, 221,
										240, GameState.panelHeight - 2);

								GameState.textY = 223;
								GameState.drawWrappedText(GameState.messageText,
										50, 223, 9, 1, 1, 0, 3);

							} else {

								GameState.drawImageAt(GameState.resultImage, 50, 237, 16);
								GameState.drawText(GameState.g, GameState.resultText, 81, 237, 2, 17, 0);

							}

							Draw.drawPointer(5, 215 + GameState.panelHeight - GameState.bubbleOffset, 0);

						}

					}

				}

				GameState.flushDisplay = true;
				break;

			case 2:

				if(Game.phase == 5) {

					Dialog.draw();

				}

				GameState.flushDisplay = true;
				break;

			// States 3 to 7 follow one pattern: a message in certain phases, gated by messageShown
			// where shown, and a title in phase 0 once frameTimer passes 8.
			case 3:

				if((Game.phase == 5 || Game.phase == 12) && !Game.messageShown) {

					GameScreen.showMessage(GameState.strings[205], 9);

				}

				if(Game.phase == 0 && Game.frameTimer > 8) {
					Dialog.drawTitle(GameState.strings[151]);
				}

				GameState.flushDisplay = true;
				break;

			case 4:

				if(Game.phase == 3 || Game.phase == 5) {

					GameScreen.showMessage(new StringBuffer().append(GameState.strings[198]).append(' ').append(GameState.strings[199]).toString(), 1);

				}

				if(Game.phase == 0 && Game.frameTimer > 8) {
					Dialog.drawTitle(GameState.strings[148]);
				}

				GameState.flushDisplay = true;
				break;

			case 5:

				if(Game.phase == 3 || Game.phase == 5) {

					GameScreen.showMessage(GameState.strings[149], 2);

				}

				if(Game.phase == 0 && Game.frameTimer > 8) {
					Dialog.drawTitle(GameState.strings[149]);
				}

				GameState.flushDisplay = true;
				GameState.updateOverlay();
				break;

			case 6:

				if((Game.phase == 1 || Game.phase == 12) && !Game.messageShown) {
					GameScreen.showMessage(GameState.strings[150], 3);
				}

				if(Game.phase == 2) {

					GameScreen.showMessage(GameState.messageText, 3);

				}

				GameState.updateOverlay();
				if(Game.phase == 0 && Game.frameTimer > 8) {
					Dialog.drawTitle(GameState.strings[153]);
				}

				GameState.flushDisplay = true;
				break;

			case 7:

				if((Game.phase == 1 || Game.phase == 12 || Game.phase == 2) && !Game.messageShown) {
					GameScreen.showMessage(GameState.strings[150], 3);
				}

				if(Game.phase == 0 && Game.frameTimer > 8) {
					Dialog.drawTitle(GameState.strings[154]);
				}

				GameState.updateOverlay();

				GameState.flushDisplay = true;
				break;

			case 8:

				if(Game.phase == 0 && Game.frameTimer > 8) {
					GameState.g.setColor(0);
					Dialog.drawTitle(GameState.strings[152]);
				}

				if(Game.phase == 2 && !Game.messageShown) {
					GameScreen.showMessage(null, 0);
				}

				// In phase 5 with team 1 attacking, a marker points out the kick direction next to
				// unit 0 of the current side. It sits 7680 back for direction -1 or 5120 forward
				// for 1, and 1280 to the left, or to the right when the focus team is not on the
				// left (outside mode 99).
				if(Game.phase == 5 && Game.attackingTeam == 1) {

					Menu un = Game.currentSide.units[0];

					if(Game.kickDirection == -1) {

						GameState.project(un.posX - 1280, un.posY - 7680, 0);
						if(GameState.gameMode != 99 && !Game.focusUnit.team.leftSide)
							GameState.project(un.posX + 1280, un.posY - 7680, 0);
						Menu.marker.screenX = GameState.projectedX;
						Menu.marker.screenY = GameState.projectedY;
						// The animation is set only when it differs, so it is not restarted every
						// frame.
						if(Menu.marker.animId != 37)
							Menu.marker.setAnimation(37, true);
						Menu.marker.draw(GameState.g, GameState.X, GameState.Y);
						Menu.marker.update();

					} else if(Game.kickDirection == 1) {

						GameState.project(un.posX - 1280, un.posY + 5120, 0);
						if(GameState.gameMode != 99 && !Game.focusUnit.team.leftSide)
							GameState.project(un.posX + 1280, un.posY + 5120, 0);
						Menu.marker.screenX = GameState.projectedX;
						Menu.marker.screenY = GameState.projectedY;
						if(Menu.marker.animId != 38)
							Menu.marker.setAnimation(38, true);
						Menu.marker.draw(GameState.g, GameState.X, GameState.Y);
						Menu.marker.update();

					}

				}

				// In mode 99 a two-row grid of attempt marks is drawn in phase 0 once at least one
				// attempt exists; five lines mark the columns at x 88 to 160.
				if(GameState.gameMode == 99 && Game.attemptCount != 0 && Game.phase == 0) {

					GameState.g.setClip(0, 0, 240, 320);
					Draw.drawBox(62, 203, 116, 36, 0, 6710886, 8962835, 1);
					Draw.drawBox(62, 239, 116, 20, 0, 0, 8962835, 1);
					GameState.g.setClip(0, 0, 240, 320);
					GameState.g.setColor(3355443);
					GameState.g.drawLine(88, 221, 176, 221);
					for(int column = 0; column < 5; column++)
						GameState.g.drawLine(88 + 18 * column, 204, 88 + 18 * column, 237);

					GameState.drawIcon(0, 65, 205);
					GameState.drawBadgeOverlay(GameState.g, 0, 65, 205);
					GameState.drawIcon(1, 65, 223);
					GameState.drawBadgeOverlay(GameState.g, 1, 65, 223);
					GameState.drawText(GameState.g, GameState.strings[152], 120, 249, 2, 18, 0);

					// one mark per attempt, two rows per column
					for(int shot = 0; shot < (Game.attemptCount - 1) % 10 + 1; shot++) {
						// (attemptCount - 1) % 10 + 1 keeps between 1 and 10 marks. Example:
						// attempt 12 shows 2. A true shotResults entry uses animation 32, false
						// 31.
						Menu.marker.setAnimation(Game.shotResults[shot] ? 32 : 31, false);
						Menu.marker.sheet.draw(GameState.g, 97 + 18 * (shot / 2), 212 + 18 * (shot % 2), false, false, Menu.marker.animTick, 0);
					}

				}

				break;

			case 9:

				// State 9: crowd after frame 30 while the action is enabled, sprites only at
				// sceneStage 5, dialog before frame 77, a scene advance at 77, then a banner and
				// message while animCounter is 7 to 74.
				if(BoardRenderer.isActionEnabled() && Game.frameTimer > 30)
					EffectPlayer.drawCrowd();

				if(Game.frameTimer == 1) GameState.flushDisplay = true;

				if(GameState.sceneStage == 5) {

					TileRenderer.setOrigin(GameState.X, GameState.Y);
					renderSprites();

				}

				if(Game.frameTimer < 77) {
					Dialog.draw();
					break;
				}

				if(Game.frameTimer == 77) {

					GameState.advanceScene();
					break;

				}

				Draw.drawBanner(216, GameState.panelHeight + 6, 80, 16739340);
				if(GameState.animCounter > 6 && GameState.animCounter < 75) {

					GameState.drawWrappedText(GameState.messageText,
							50, 221, 9, 1, 1, 0, -1);
					Draw.drawPointer(5, 212 + GameState.panelHeight - GameState.bubbleOffset, 0);

				}

				break;

			// States 11 and 13 share the background, trophies, header and crowd; all three states
			// then reach drawMenuScreen with 0, 1 or 2, and 2 returns at once.
			case 11:
			case 12:
			case 13:

				if(Game.state == 11 || Game.state == 13) {

					GameState.drawBackground();

					// The 140-frame trophy window of state 13 starts after frame 0 or frame 100
					// depending on stageType. Example: stageType 1 shows the trophies from frame
					// 101 to 239.
					int timeLimit = GameState.stageType == 0 ? 0 : 100;

					if(Game.state == 11) {

						GameState.setMirror(false);
						GameState.drawTrophy(560 - GameState.X, 160 - GameState.Y, 2, GameState.trophyImage);
						GameState.setMirror(true);
						GameState.drawTrophy(832 - GameState.X, 80 - GameState.Y, 2, GameState.medalImage);

					} else if(Game.frameTimer > timeLimit && Game.frameTimer < 140 + timeLimit) {

						// The two trophies get opposite palettes, and swapSides exchanges which
						// one gets which.
						if(GameState.swapSides)
							GameState.setPalette(1, 2);
						else
							GameState.setPalette(5, 2);
						GameState.drawTrophy(752 - GameState.X, 470 - GameState.Y, 1, GameState.trophyImage);

						if(GameState.swapSides)
							GameState.setPalette(5, 2);
						else
							GameState.setPalette(1, 2);
						GameState.drawTrophy(960 - GameState.X, 400 - GameState.Y, 1, GameState.trophyImage);

					}

					BoardRenderer.drawHeader(157, true);
					GameState.g.setClip(0, 24, 240, 272);
					EffectPlayer.drawCrowd();

					if(Game.state == 11) {

						GameState.g.setColor(16739340);
						GameState.g.fillRect(0, 275, 240, 18);
						GameState.g.setColor(0);
						GameState.g.drawLine(0, 274, 240, 274);
						GameState.g.drawLine(0, 293, 240, 293);
						GameState.drawCaption();

					}

				}

				drawMenuScreen(Game.state - 11);
				break;

			case 16:
				{

					GameState.drawBackground();

					int lx;
					int ly;

					// The trophy position depends on stageType. The side is taken from the ball's
					// x sign relative to kickoffSide, and the medal image is mirrored for side 1.
					if(GameState.stageType == 0) {

						lx = 560;
						ly = 160;

					} else if(GameState.stageType == 1) {

						lx = 624;
						ly = 192;

					} else {

						lx = 2160;
						ly = 80;

					}

					int side;
					if(Menu.ball.posX > 0)
						side = Game.kickoffSide;
					else
						side = 1 - Game.kickoffSide;

					GameState.setMirror(side != 0);
					GameState.drawTrophy(lx - GameState.X, ly - GameState.Y, 2, side == 0 ? GameState.trophyImage : GameState.medalImage);

					GameState.g.setClip(0, 0, 240, 320);

					EffectPlayer.drawCrowd();

					BoardRenderer.drawHeader(157, true);
					// The scene waits until frame 60 unless key 4352 is pressed. It then loads
					// record 107 and returns to state 1 phase 4, skipping the HUD pass below.
					if(Game.frameTimer < 60 && !GameState.isKeyPressed(4352))
						break;

					GameState.changeState(2);
					GameFlowController.loadRecord(107);
					GameState.advanceScene();
					Game.state = 1;
					Game.phase = 4;

					return;

				}

			default:

				GameState.flushDisplay = true;
				break;

		}

		// HUD pass: outside mode 99 it draws the target marker for shot types 1 and 10, effects,
		// HUD, soft keys and the aiming distance; mode 99 draws only soft keys.
		if(GameState.flushDisplay) {

			GameState.g.setClip(0, 0, 240, 320);

			if(GameState.gameMode != 99) {

				if((Menu.shotType == 1
						|| Menu.shotType == 10)
						&& !Menu.markerHidden) {

					GameState.project(Menu.targetX, Menu.targetY, 0);

					Menu.marker.screenX = GameState.projectedX;
					Menu.marker.screenY = GameState.projectedY;

					Menu.marker.setAnimation(20, true);
					Menu.marker.draw(GameState.g, GameState.X, GameState.Y);

				}

				EffectPlayer.drawEffects();

				GameState.drawHud(GameState.g);
				GameState.drawSoftKeys();

				Draw.drawEffects();

				if(Game.isAiming()) {
					// (distance + 5) / 10 rounds to the nearest ten before dividing. Example: 347
					// shows "35 m".
					GameState.drawText(GameState.g,
							new StringBuffer().append((Game.aimDistance() + 5) / 10).append(" m").toString(),
							120, 65, 1, 18, 0);
				}

			} else {

				GameState.drawSoftKeys();

			}

		} else if(Game.state == 8 && Game.phase > 3) {

			// State 8 after phase 3 gets effects and HUD without a flush request; mode 99 gets
			// only soft keys.
			GameState.g.setClip(0, 0, 240, 320);

			if(GameState.gameMode != 99) {

				EffectPlayer.drawEffects();

				GameState.drawHud(GameState.g);

			}

			GameState.drawSoftKeys();

		} else if((Game.state == 7
				|| Game.state == 3
				|| Game.state == 6
				|| Game.state == 5
				|| Game.state == 4) && Game.phase > 5) {

			// States 3 to 7 after phase 5 also get effects, HUD and soft keys without a flush
			// request.
			EffectPlayer.drawEffects();

			GameState.drawHud(GameState.g);
			GameState.drawSoftKeys();

		}

		GameState.g.setClip(0, 0, 240, 320);

	}




	/**
	 * sl is Game.state - 11. For 0 it draws the versus animation and scrolling message; for 1 it
	 * presents each team in turn over frames 14 to 397 and 426 to 807; for 2 it returns at once.
	 */
	private static void drawMenuScreen(int sl) {

		int vP = sl;

		if(sl == 2)
			return;

		// The presentation strip is drawn during frames 10 to 402 and 422 to 813, the ticker
		// during 10 to 410 and after 421, and the scene advances once at frame 411.
		if(vP != 0) {

			BoardRenderer.drawHeader(157, false);

			if(Game.frameTimer > 9 && Game.frameTimer < 403
					|| Game.frameTimer > 421 && Game.frameTimer < 814) {
				GameState.g.setClip(0, 0, 240, 320);
				GameState.g.setColor(16739340);
				GameState.g.fillRect(0, 224, 240, 24);
				GameState.g.setColor(0);
				GameState.g.drawRect(-1, 224, 242, 23);
			}

			if(Game.frameTimer > 9 && Game.frameTimer < 411) {
				EffectPlayer.drawTicker(50, 236, 0, 3, 382);
			}

			if(Game.frameTimer - 411 == 0)
				GameState.advanceScene();

			if(Game.frameTimer > 421) {
				EffectPlayer.drawTicker(50, 236, 0, 3, 382);
			}

		}

		// Outside a team's window this returns, except that frames 426 to 807 switch vP to 2 for
		// the second team. Example: frame 500 gives vP 2; frame 410 returns.
		if((Game.frameTimer < 14 || Game.frameTimer > 397) && vP != 0) {

			if(Game.frameTimer <= 425 || Game.frameTimer >= 808)
				return;

			vP = 2;

		}

		// Frames 13 to 89 run the versus animation below, frame 90 advances the scene, and later
		// frames show the scrolling message.
		if(vP == 0) {

			if(Game.frameTimer < 13 || Game.frameTimer >= 90) {

				if(Game.frameTimer == 90) {

					GameState.advanceScene();
					return;

				}

				if(Game.frameTimer > 90) {

					Draw.drawBanner(212, GameState.panelHeight + 6, 80, 16739340);
					if(GameState.animCounter > 6 && GameState.animCounter < 75) {

						int c = GameState.animCounter - 4;

						// The message is rewrapped every frame and stored back into messageText.
						GameState.messageText = GameState.wrapText(GameState.messageText, 50, 223);

						int lineCount = BoardRenderer.countLines(GameState.messageText);

						int sy = 0;

						byte stm = GameState.margins[2];

						// Every scrollGap frames the text moves up by stm pixels, one pixel per
						// frame for the first stm frames of each gap, then it holds. Example:
						// scrollGap 31, stm 12 and c 45 give 35 % 31 = 4, so the offset is 4 + 12
						// = 16.
						int scrollGap = 62 / (lineCount - 2 == 0 ? 1 : lineCount - 2);

						GameState.g.setClip(0, 214, 240, GameState.panelHeight + 1);
						GameState.g.setColor(16739340);
						GameState.g.fillRect(0, 213, 240, GameState.panelHeight + 1);

						GameState.textY = 217;

						GameState.drawScrolledText(GameState.messageText,
								50,
								217 - (c <= 10 ? 0
										: (c - 10) % scrollGap < stm ? (c - 10) % scrollGap + (c - 10) / scrollGap * stm : (c - 10) / scrollGap * stm + stm),
								stm,
								1,
								1,
								0,
								3,
								false,
								true);

						Draw.drawPointer(5, 216 - GameState.bubbleOffset + 20, 0);

					}

				}

				return;

			}

			// animCounter advances only during the animation frames 13 to 89.
			GameState.animCounter++;

			// The stripes grow 60 pixels per frame until q reaches 120 at counter 2. lE stays 0
			// until 46, is 60 at 47 and 120 from 48, so the stripes retract and disappear once lE
			// equals q.
			int q = (GameState.animCounter > 2 ? 2 : GameState.animCounter) * 60;
			int lE;
			if(GameState.animCounter < 47)
				lE = 0;
			else if(GameState.animCounter < 49)
				lE = (GameState.animCounter - 2 - 45 + 1) * 60;
			else
				lE = 120;

			if(q != lE) {
				GameState.g.setColor(-40448);
				GameState.g.drawLine(240 - q, 145, 240 - lE, 145);
				GameState.g.setColor(-19712);
				GameState.g.drawLine(lE, 153, q, 153);
				GameState.g.setColor(0);
				GameState.g.drawLine(240 - q, 146, 240 - lE, 146);
				GameState.g.drawLine(lE, 154, q, 154);
			}

			if(GameState.animCounter > 2) {

				if(GameState.animCounter < 46) {

					GameState.g.setClip(94, 138, 52, 22);
					GameState.g.drawImage(GameState.vsImage, 2, 138, 0);

				}

				// The team names slide in at 12 pixels per frame from counter 8, hold at ar 120
				// from 17 to 26, then slide out. Example: counter 20 puts the home name at x 30
				// and the away name at x 200.
				if(GameState.animCounter > 7 && GameState.animCounter < 47) {
					int ar;

					if(GameState.animCounter < 17)
						ar = (GameState.animCounter - 2 - 5) * 12;
					else if(GameState.animCounter < 27)
						ar = 120;
					else
						ar = (GameState.animCounter - 2 - 15) * 12;

					GameState.drawText(GameState.g, GameState.labels[Game.homeTeam],
							ar - 90, 142, 0, 9, 0);
					GameState.drawIcon(Game.homeTeam,
							ar - 90 - 21, 128 - GameState.offsets[0] - 1);
					GameState.drawText(GameState.g, GameState.labels[Game.awayTeam],
							240 - ar + 80, 161, 0, 4, 0);
					GameState.drawIcon(Game.awayTeam,
							240 - ar + 80 + 5, 161 + (GameState.margins[0] - GameState.offsets[0] - 14) - 1);
					return;

				}

			}

		} else {

			// vP 1 and 2 pick the two sides, in an order reversed by swapSides.
			int side = GameState.swapSides ? vP - 1 : 2 - vP;

			BoardRenderer.setPanel(27, 75, 185, 116);
			BoardRenderer.drawTeamBackground(side, 0, 0, 240, 320);

			// q counts frames from the start of this side's presentation window.
			int q = vP == 1 ? Game.frameTimer - 14 : Game.frameTimer - 411 - 14;
			int dataY = 236 - (GameState.margins[2] - GameState.offsets[2] >> 1);

			// The caption changes every 12 frames: name, details, then the levels of stats 6 and 7
			// mapped into strings from 60 and from 64.
			if(q >= 0 && q < 12) {

				GameState.drawText(GameState.g, GameState.labels[side],
						75, dataY, 2, 1, 0);

			} else if(q >= 12 && q < 24) {

				GameState.drawText(GameState.g, new StringBuffer().append(GameState.strings[155]).append(": ")
						.append(GameState.teamDetails[side]).toString(),
						75, dataY, 2, 1, 0);

			} else if(q >= 24 && q < 36) {

				GameState.drawText(GameState.g, GameState.strings[60 + GameState.statLevel(GameState.teamStats[side][6], 6)],
						75, dataY, 2, 1, 0);

			} else if(q >= 36 && q < 64) {

				GameState.drawText(GameState.g, GameState.strings[64 + GameState.statLevel(GameState.teamStats[side][7], 7)],
						75, dataY, 2, 1, 0);

			}

			for(int o = 0; o < 11; o++) {

				Unit provider;
				int vZ = -16 + ((provider = Game.sides[side].units[o]).formationX + 16) / 2;
				// From q 64 each unit gets 29 frames in turn. Example: q 122 gives unit 2, which
				// blinks and has its position and name shown.
				int x = q < 64 ? -1 : (q - 64) / 29;

				BoardRenderer.setPiecePosition(side,
						-(vZ << 5),
						provider.formationY << 5);

				// The highlight blinks 5 frames out of 10; the second side's timing counts from
				// frame 411.
				BoardRenderer.drawPiece(GameState.cursorX, GameState.cursorY,
						provider.position,
						x == o && (side == 0 ?
								Game.frameTimer % 10 < 5 : (Game.frameTimer - 411) % 10 < 5));

				if(x == o)

					GameState.drawText(GameState.g,
							new StringBuffer().append(GameState.strings[158 + provider.position])
							.append(GameState.strings[368])
							.append(GameState.rowLabels[side][o]).toString(),
							70, dataY, 2, 1, 0);

			}

			if(Game.state - 11 > 0 && q < 397) {
				GameState.drawIcon(side, 46, dataY - 3);

				GameState.g.setClip(46, dataY - 4, 22, 15);
				GameState.g.setColor(0);
				GameState.g.drawRect(46, dataY - 4, 21, 14);

				Draw.drawPointer(5, 224 - GameState.bubbleOffset + 20, 0);

			}

		}

	}



	/**
	 * Appends the frame in frameData to replayBuffer, a ring of 2580 shorts. Each frame stores its
	 * length in its first and last slot, so frames can be walked forwards from readStart and
	 * backwards from writePos.
	 */
	private static void advanceBuffer() {

		// Nothing is recorded while a replay is running.
		if(Dialog.isReplaying())
			return;

		// free space left in the replay ring buffer
		int el;
		// Example: writePos 2000 and readStart 100 without the wrapped case give 2580 - 2000 + 100
		// = 680 free slots.
		if(GameState.readStart >= GameState.writePos && GameState.bufferWrapped) {
			el = GameState.readStart - GameState.writePos;
		} else {
			el = 2580 - GameState.writePos + GameState.readStart;
		}
		// The extra slot holds the trailing length copy.
		GameState.frameSize++;
		// drop the oldest frames until the new one fits
		while(el <= GameState.frameSize) {
			// replayBuffer[readStart] is the oldest frame's length, so adding it frees that whole
			// frame and moves readStart past it, wrapping at 2580. The loop runs until the free
			// space is strictly greater than frameSize.
			el += GameState.replayBuffer[GameState.readStart];
			GameState.readStart += GameState.replayBuffer[GameState.readStart];
			if(GameState.readStart >= 2580)
				GameState.readStart -= 2580;
		}

		GameState.frameData[0] = (short) GameState.frameSize;
		// The length goes in both the first and the last slot; pollStream reads the last one when
		// stepping backwards.
		GameState.frameData[GameState.frameSize - 1] = (short) GameState.frameSize;

		// A frame that reaches the end is split. Example: writePos 2560 and size 50 put 20 slots
		// at the end and 30 at the start, leaving writePos 30.
		if(GameState.writePos + GameState.frameSize < 2580) {

			System.arraycopy(GameState.frameData, 0, GameState.replayBuffer, GameState.writePos, GameState.frameSize);

			GameState.writePos += GameState.frameSize;

		} else {

			int o = 2580 - GameState.writePos;
			System.arraycopy(GameState.frameData, 0, GameState.replayBuffer, GameState.writePos, o);
			System.arraycopy(GameState.frameData, o, GameState.replayBuffer, 0, GameState.frameSize - o);

			GameState.writePos = GameState.frameSize - o;

		}

		// Set after every write, so every later call measures free space with the
		// readStart-versus-writePos test above.
		GameState.bufferWrapped = true;

	}





	/**
	 * Steps the replay buffer while key 68 is held or autoPlay is on: key 4 or autoPlay moves one
	 * frame forward, key 64 one frame back, and the loaded frame is then redrawn. It returns true
	 * only when autoPlay reaches writePos; any exception ends the call with false.
	 */
	public static boolean pollStream() {
		try {

			if(!GameState.autoPlay && !GameState.isKeyPressed(68) && !GameState.isKeyHeld(68))
				return false;

			if(GameState.autoPlay) {

				long tm = System.currentTimeMillis() + 80L;
				// In autoPlay each frame busy-waits 80 ms, which sets the playback speed.
				while(System.currentTimeMillis() < tm) {}

			}

			if(!GameState.autoPlay && (GameState.isKeyPressed(4)
					|| GameState.isKeyHeld(4))
					|| GameState.autoPlay) {

				// Reaching the write position ends autoPlay without drawing anything.
				if(GameState.playPos == GameState.writePos) {
					GameState.autoPlay = false;
					return true;
				}

				GameState.frameSize = GameState.replayBuffer[GameState.playPos];

				// playedFrames counts forward steps, so stepping back can undo only as many as
				// were taken.
				GameState.playedFrames++;
				if(GameState.playPos + GameState.frameSize < 2580)
					System.arraycopy(GameState.replayBuffer, GameState.playPos, GameState.frameData, 0, GameState.frameSize);
				else {
					int o = 2580 - GameState.playPos;
					System.arraycopy(GameState.replayBuffer, GameState.playPos, GameState.frameData, 0, o);
					System.arraycopy(GameState.replayBuffer, 0, GameState.frameData, o, GameState.frameSize - o);
				}
				GameState.playPos += GameState.frameSize;
				if(GameState.playPos >= 2580)
					GameState.playPos -= 2580;

			} else if(!GameState.autoPlay && (GameState.isKeyPressed(64)
					|| GameState.isKeyHeld(64))) {

				// Backward steps stop at the oldest kept frame or once every forward step has been
				// undone.
				if(GameState.playPos == GameState.readStart) {
					return false;
				}
				if(GameState.playedFrames <= 0)
					return false;
				GameState.playedFrames--;
				int ar;
				// The slot before playPos holds the previous frame's trailing length; index -1
				// wraps to 2579.
				if((ar = GameState.playPos - 1) < 0)
					ar += 2580;
				GameState.frameSize = GameState.replayBuffer[ar];
				// A frame that wraps is copied in two parts. Example: playPos 10 and size 30 copy
				// buffer 0..9 to frameData 20..29 and buffer 2560..2579 to frameData 0..19.
				if(GameState.playPos - GameState.frameSize >= 0)
					System.arraycopy(GameState.replayBuffer, GameState.playPos - GameState.frameSize, GameState.frameData, 0, GameState.frameSize);
				else {
					System.arraycopy(GameState.replayBuffer, 0, GameState.frameData, GameState.frameSize - GameState.playPos, GameState.playPos);
					System.arraycopy(GameState.replayBuffer, 2580 - (GameState.frameSize - GameState.playPos), GameState.frameData, 0, GameState.frameSize - GameState.playPos);
				}
				GameState.playPos -= GameState.frameSize;
				if(GameState.playPos < 0)
					GameState.playPos += 2580;

			}

			// Slots 1 and 2 hold the origin. Sprite entries of four shorts start at slot 3 and
			// stop before the trailing length slot.
			TileRenderer.setOrigin(GameState.frameData[1], GameState.frameData[2]);
			for(int o = 3; o < GameState.frameSize - 1; o += 4) {

				// The high byte selects the entry in SpriteManager.sprites, and the low byte is
				// passed as the last draw argument.
				int sn = GameState.frameData[o] >> 8;
				int _id = GameState.frameData[o] & 0xff;
				// Coordinates are stored doubled, with the lowest bit of the x word and the y word
				// carrying the two flip flags. Example: 201 gives x 100 with the flag set.
				int vx = GameState.frameData[o + 1] >> 1;
				int vy = GameState.frameData[o + 2] >> 1;
				boolean vf = (GameState.frameData[o + 1] & 1) == 1;
				boolean hf = (GameState.frameData[o + 2] & 1) == 1;
				short f = GameState.frameData[o + 3];

				SpriteManager.sprites[sn].draw(GameState.g, vx, vy, vf, hf, f, _id);

			}

		} catch(Exception e) {}

		return false;

	}



	public static void drawQueuedEffects() {
		// Redraws the frame already in frameData without moving through the buffer, using the same
		// entry layout as pollStream.
		TileRenderer.setOrigin(GameState.frameData[1], GameState.frameData[2]);

		for(int o = 3; o < GameState.frameSize - 1; o += 4) {

			int sn = GameState.frameData[o] >> 8;
			int _id = GameState.frameData[o] & 0xff;
			int vx = GameState.frameData[o + 1] >> 1;
			int vy = GameState.frameData[o + 2] >> 1;
			boolean vf = (GameState.frameData[o + 1] & 1) == 1;
			boolean hf = (GameState.frameData[o + 2] & 1) == 1;
			short f = GameState.frameData[o + 3];

			SpriteManager.sprites[sn].draw(GameState.g, vx, vy, vf, hf, f, _id);

		}

	}


}
