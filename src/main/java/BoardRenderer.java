/*
 * Static helpers for a 240x320 game screen that read and write shared static fields in GameState
 * and GameFlowController rather than passing data around. The drawing routines set a clip on
 * GameState.graphics before they draw, because a clip set by an earlier call stays in force.
 * setBounds must run before computeTarget and drawPanel, since both read the trapezoid values it
 * derives. advanceTurn uses isTurnPending to decide between waiting, ending the round and swapping
 * sides. The rest is a six-slot key queue, fixed-point math, loaders for bundled resources and a
 * record store, and sound playback that stops the current clip before starting another.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BoardRenderer
{
	/**
	 * Draws a bordered text box, except on screen 113, and scrolls the text up 2 pixels on each
	 * call. h is multiplied by the 12-pixel line step, so h*12 is the height of the text block.
	 * Once that block's bottom edge rises above y 77, the text restarts at y 247. Example: with h
	 * = 3 and textY at 40 after the decrement, 40 + 36 = 76 < 77, so textY becomes 247.
	 */
	public static void drawScrollingText(String text, int limit)
	{
		GameState.graphics.setClip(0, 0, 240, 320);
		if (GameState.screenId != 113)
		{
			Draw.fillRect(6, 83, 226, 160, 4, 7104883);
			GameState.drawRoundRect(6, 83, 226, 160, 4, 13816534, true);
		}
		GameState.graphics.setClip(6, 93, 226, 138);
		GameState.graphics.setColor(16777215);
		// Screen 121 starts the text at x 24 and passes different layout arguments than the other
		// screens, which use x 120.
		int h = GameState.drawWrappedText(text, GameState.screenId != 121 ? 120 : 24, GameState.textY, 12, 1, GameState.screenId != 121 ? 2 : 1, 0, -1, false, true);
		GameState.textY -= 2;
		if (GameState.textY + h * 12 < 77) GameState.textY = 247;
	}

	public static void compactRow(int r)
	{
		// Keeps the count from before the first loop, which decrements counts[r]; the second loop
		// indexes sideB with this original value.
		int r2 = GameState.counts[r];
		int pos = r << 4;
		// Each row is 16 bytes, and slots 11..15 hold five entries. A value below 11 is moved out
		// to sideA and sideB, and its slot gets the marker 43+i. Values 11..31 are reset to 11+i.
		// Example: r=1, counts[1]=3 and board[27]=5 give sideA[3]=5 and sideB[9]=5, counts[1]
		// becomes 2 and board[27] becomes 43.
		for (int i = 0; i < 5; i++)
		{
			if (GameState.board[pos + 11 + i] < 11)
			{
				GameState.sideA[3 * r + 3 - GameState.counts[r]] = GameState.board[pos + 11 + i];
				GameState.sideB[6 * r + 6 - GameState.counts[r]] = GameState.board[pos + 11 + i];
				GameState.counts[r]--;
				GameState.board[pos + 11 + i] = (byte)(43 + i);
			}
			else if (GameState.board[pos + 11 + i] < 32)
			{
				GameState.board[pos + 11 + i] = (byte)(11 + i);
			}
		}
		// Slots 0..10 whose values are above 10 are copied into sideB at 6r+3-r2, working
		// downwards. Every slot is then reset to its own index, leaving the row as 0..10.
		for (int i = 0; i < 11; i++)
		{
			if (GameState.board[pos + i] > 10)
			{
				GameState.sideB[6 * r + 3 - r2] = GameState.board[pos + i];
				r2--;
			}
			GameState.board[pos + i] = (byte)i;
		}
	}

	public static void buildLabel()
	{
		// The row index is the sum of both player indices minus one, capped at 99. Example:
		// indices 3 and 2 give idx 4, which reads slotData[24..27]; each row is 6 bytes.
		int idx = GameFlowController.playerA.index + GameFlowController.playerB.index - 1;
		if (idx > 99) idx = 99;
		// When bytes 0 and 2 of the row differ, byte 2 picks the name source and stringTable[355]
		// is appended. Otherwise byte 0 picks it. A zero picks getName, any other value picks
		// names[1] indexed by byte 1.
		if (GameState.slotData[idx * 6] != GameState.slotData[idx * 6 + 2])
		{
			if (GameState.slotData[idx * 6 + 2] == 0)
			{
				GameState.labelType = 0;
				GameState.label = GameState.getName(idx, GameState.labelType);
			}
			else
			{
				GameState.labelType = 1;
				GameState.label = GameState.names[1][GameState.slotData[idx * 6 + 1]];
			}
			GameState.label = GameState.label + GameState.stringTable[355];
		}
		else if (GameState.slotData[idx * 6] == 0)
		{
			GameState.labelType = 0;
			GameState.label = GameState.getName(idx, GameState.labelType);
		}
		else
		{
			GameState.labelType = 1;
			GameState.label = GameState.names[1][GameState.slotData[idx * 6 + 1]];
		}
		// Byte 3 is appended as a number with a trailing apostrophe. Example: 45 yields a label
		// ending in " 45'".
		GameState.label = GameState.label + " " + GameState.slotData[idx * 6 + 3] + "'";
	}

	public static void drawBackground(boolean clear, boolean bg)
	{
		GameState.graphics.setClip(0, 0, 240, 320);
		// The board is refreshed only when clear is false, a board exists and play is not paused;
		// bg then decides separately whether the tile covers the screen.
		if (!clear && GameState.hasBoard && !GameState.paused)
		{
			TileRenderer.updateViewport(GameState.cameraX, GameState.cameraY);
			GameScreens.renderSprites();
		}
		if (bg && GameState.backgroundTile != null)
		{
			// Restores the full-screen clip before tiling, whatever clip the sprite pass left. The
			// tile is drawn at x 0 every 2 pixels down to y 318.
			GameState.graphics.setClip(0, 0, 240, 320);
			for (int y = 0; y < 320; y += 2) GameState.graphics.drawImage(GameState.backgroundTile, 0, y, 0);
		}
	}

	public static void drawDial(byte turnsLeft, int p1, int p2, int p3, boolean phase)
	{
		// Builds a hexagon around (p1,p2) with radius p3, going top, upper-right, lower-right,
		// bottom, lower-left, upper-left. cos and sin are scaled by 256, so >>8 brings the result
		// back to pixels. Example: p3=40 and cos=222 give 40*222>>8 = 34 pixels sideways.
		GameState.polyX[0][0] = GameState.polyX[0][3] = p1;
		GameState.polyY[0][0] = p2 - p3;
		GameState.polyX[0][1] = GameState.polyX[0][2] = p1 + (p3 * GameState.cos >> 8);
		GameState.polyY[0][1] = GameState.polyY[0][5] = p2 - (p3 * GameState.sin >> 8);
		GameState.polyY[0][2] = GameState.polyY[0][4] = p2 + (p3 * GameState.sin >> 8);
		GameState.polyY[0][3] = p2 + p3;
		GameState.polyX[0][4] = GameState.polyX[0][5] = p1 - (p3 * GameState.cos >> 8);
		// Puts a label sprite next to each of the six vertices; phase selects the alternative
		// sprites at the top and upper-left.
		GameState.drawSprite(GameState.graphics, GameState.stringTable[110 + (phase ? 2 : 0)], GameState.polyX[0][0], GameState.polyY[0][0] - GameState.rimOffset[2] + GameState.rimShift[2], 2, 2, 1);
		GameState.drawSprite(GameState.graphics, GameState.stringTable[108], GameState.polyX[0][0] + 47 - 4, GameState.polyY[0][1] - GameState.rimOffset[2], 2, 4, 1);
		GameState.drawSprite(GameState.graphics, GameState.stringTable[363], GameState.polyX[0][0] + 47 - 4, GameState.polyY[0][2] + (GameState.rimOffset[2] >> 1), 2, 4, 1);
		GameState.drawSprite(GameState.graphics, GameState.stringTable[111], GameState.polyX[0][3], GameState.polyY[0][3] + 2, 2, 2, 1);
		GameState.drawSprite(GameState.graphics, GameState.stringTable[364], GameState.polyX[0][0] - 47 + 4, GameState.polyY[0][4] + 7, 2, 1, 1);
		GameState.drawSprite(GameState.graphics, GameState.stringTable[109 + (phase ? 0 : 4)], GameState.polyX[0][0] - 47 + 4, GameState.polyY[0][5] - GameState.rimOffset[2], 2, 1, 1);
		GameState.graphics.setColor(7039347);
		GameState.graphics.setClip(0, 0, 240, 320);
		// Fills the hexagon as a fan of four triangles sharing vertex 0.
		for (int nside = 1; nside < GameState.polyX[0].length - 1; ++nside) GameState.graphics.fillTriangle(GameState.polyX[0][0], GameState.polyY[0][0], GameState.polyX[0][nside], GameState.polyY[0][nside], GameState.polyX[0][nside + 1], GameState.polyY[0][nside + 1]);
		drawDialTicks(turnsLeft, p1, p2, p3, phase);
		GameState.graphics.setColor(12566975);
		// Draws three diameters, joining each vertex i in 0..2 to the opposite vertex i+3, over
		// the ticks.
		for (int nside = 0; nside < (GameState.polyX[0].length >> 1); ++nside) GameState.graphics.drawLine(GameState.polyX[0][nside], GameState.polyY[0][nside], GameState.polyX[0][nside + 3], GameState.polyY[0][nside + 3]);
	}

	/**
	 * Recomputes the same hexagon into local arrays so that the shared polyX/polyY rows stay
	 * untouched.
	 */
	private static void drawDialTicks(byte turnsLeft, int p1, int p2, int p3, boolean phase)
	{
		int[] nx = new int[6];
		int[] ny = new int[6];
		nx[0] = nx[3] = p1;
		ny[0] = p2 - p3;
		nx[1] = nx[2] = p1 + (p3 * GameState.cos >> 8);
		ny[1] = ny[5] = p2 - (p3 * GameState.sin >> 8);
		ny[2] = ny[4] = p2 + (p3 * GameState.sin >> 8);
		ny[3] = p2 + p3;
		nx[4] = nx[5] = p1 - (p3 * GameState.cos >> 8);
		GameState.graphics.setColor(12566975);
		// four short tick marks along each spoke of the hexagon
		for (int i = 0; i < nx.length; ++i)
		{
			for (int j = 0; j < 4; ++j)
			{
				// Each tick is a 3-pixel line centred at 4/4, 3/4, 2/4 and 1/4 of the way out
				// along its spoke. adjvert tilts the tick across the spoke: flat for the vertical
				// spokes 0 and 3, and sloped in opposite directions for spokes 1, 4 and spokes 2,
				// 5. Example: with p3=40 the ticks on spoke 0 sit 40, 30, 20 and 10 pixels above
				// the centre.
				int adjvert = i == 0 || i == 3 ? 0 : i == 1 || i == 4 ? -1 : 1;
				GameState.graphics.drawLine(p1 + (nx[i] - p1) * (4 - j) / 4 - 1, p2 + (ny[i] - p2) * (4 - j) / 4 + adjvert, p1 + (nx[i] - p1) * (4 - j) / 4 + 1, p2 + (ny[i] - p2) * (4 - j) / 4 - adjvert);
			}
		}
	}

	public static void drawPolygon(int p1, int p2, int p3, byte[] p4, int nside, int turnsLeft, int phase)
	{
		drawPolygonColored(p1, p2, p3, p4, nside, turnsLeft, phase, 16739340);
	}

	public static void drawPolygonColored(int p1, int p2, int p3, byte[] p4, int nside, int turnsLeft, int phase, int color)
	{
		byte[] offsets = null;
		// Chooses the offset table by array identity: shapes[0] and shapes[1] use offsetsA, and
		// any other array uses offsetsB.
		if (p4 == GameState.shapes[0] || p4 == GameState.shapes[1]) offsets = GameState.offsetsA;
		else offsets = GameState.offsetsB;
		// Each of the six values sets how far its vertex is pulled in: the distance from the
		// centre is (4-v)*p3, so 0 gives the full 4*p3 and 4 collapses the vertex onto the centre.
		// Example: p3=5 and v0=1 put the top vertex 15 pixels above p2.
		byte v0 = p4[offsets[0] + nside];
		byte v1 = p4[offsets[1] + nside];
		byte v2 = p4[offsets[2] + nside];
		byte v3 = p4[offsets[3] + nside];
		byte v4 = p4[offsets[4] + nside];
		byte v5 = p4[offsets[5] + nside];
		// Writes into row turnsLeft of polyX/polyY, while the loops below take their bounds from
		// row 0, so every row needs the same length. v0 and v1 set the top and bottom vertices,
		// v3/v4 the right pair and v2/v5 the left pair.
		GameState.polyX[turnsLeft][0] = p1;
		GameState.polyY[turnsLeft][0] = p2 - (4 - v0) * p3;
		GameState.polyX[turnsLeft][1] = p1 + ((4 - v3) * p3 * GameState.cos >> 8);
		GameState.polyY[turnsLeft][1] = p2 - ((4 - v3) * p3 * GameState.sin >> 8);
		GameState.polyX[turnsLeft][2] = p1 + ((4 - v4) * p3 * GameState.cos >> 8);
		GameState.polyY[turnsLeft][2] = p2 + ((4 - v4) * p3 * GameState.sin >> 8);
		GameState.polyX[turnsLeft][3] = p1;
		GameState.polyY[turnsLeft][3] = p2 + (4 - v1) * p3;
		GameState.polyX[turnsLeft][4] = p1 - ((4 - v5) * p3 * GameState.cos >> 8);
		GameState.polyY[turnsLeft][4] = p2 + ((4 - v5) * p3 * GameState.sin >> 8);
		GameState.polyX[turnsLeft][5] = p1 - ((4 - v2) * p3 * GameState.cos >> 8);
		GameState.polyY[turnsLeft][5] = p2 - ((4 - v2) * p3 * GameState.sin >> 8);
		GameState.graphics.setColor(color);
		for (int j = 1; j < GameState.polyX[0].length - 1; ++j) GameState.graphics.fillTriangle(GameState.polyX[turnsLeft][0], GameState.polyY[turnsLeft][0], GameState.polyX[turnsLeft][j], GameState.polyY[turnsLeft][j], GameState.polyX[turnsLeft][j + 1], GameState.polyY[turnsLeft][j + 1]);
		GameState.graphics.setColor(9819775);
		// Draws spokes from each vertex to the centre, then the fixed dial ticks at radius 22 on
		// top of the fill.
		for (int j = 0; j < GameState.polyX[turnsLeft].length; ++j) GameState.graphics.drawLine(GameState.polyX[turnsLeft][j], GameState.polyY[turnsLeft][j], p1, p2);
		drawDialTicks((byte)0, p1, p2, 11 * 2, false);
		// The int parameter phase is the outline colour; the modulo closes the outline from the
		// last vertex back to vertex 0.
		GameState.graphics.setColor(phase);
		for (int j = 0; j < GameState.polyX[0].length; ++j) GameState.graphics.drawLine(GameState.polyX[turnsLeft][j % GameState.polyX[0].length], GameState.polyY[turnsLeft][j % GameState.polyX[0].length], GameState.polyX[turnsLeft][(j + 1) % GameState.polyX[0].length], GameState.polyY[turnsLeft][(j + 1) % GameState.polyX[0].length]);
	}

	public static void setBounds(int p1, int p2, int p3, int p4)
	{
		GameState.boardLeft = p1;
		GameState.boardTop = p2;
		GameState.boardWidth = p3;
		GameState.boardHeight = p4;
		// Derives a trapezoid: the top edge starts 30 pixels inside boardLeft and is boardWidth-60
		// long, and the bottom edge spans the full width at boardTop+boardHeight-5. Example: left
		// 0, top 50, width 240 and height 100 give a top edge from x 30 to 210 at y 50 and a
		// bottom edge from 0 to 240 at y 145.
		GameState.lineRight = GameState.boardLeft + 15 * 2;
		GameState.lineTop = GameState.boardTop;
		GameState.lineLeftBase = GameState.boardWidth - 15 * 4;
		GameState.lineBottomLeft = GameState.boardLeft;
		GameState.lineBottom = GameState.boardTop + GameState.boardHeight - 5;
		GameState.lineBottomWidth = GameState.boardWidth;
	}

	// Projects a field position onto the trapezoid drawn by drawPanel; result goes to targetX/targetY.
	public static void computeTarget(int p1, int p2, int p3)
	{
		int nshape = 0;
		// p2 is a depth from 0 to 528. In subState 4 the opposing side is mirrored, so depth 0 and
		// 528 swap ends.
		if (p1 != GameFlowController.mySide && GameState.subState == 4) p2 = 528 - p2;
		// Scales the depth to the trapezoid height as p2*height*2/1056, so 528 reaches the full
		// height.
		p2 = p2 * (GameState.lineBottom - GameState.lineTop);
		p2 = p2 << 1;
		p2 = p2 / (33 * 32);
		// Interpolates the row width between the top width (lineLeftBase) and the bottom width
		// (lineBottomWidth) by depth. p3 is then scaled as p3*len*2/672 and halved, giving a
		// sideways offset from the board centre. Example: lineTop 50, lineBottom 145, p2=264 and
		// p3=68 give depth 47, len 209 and offset 21, so targetX = 141.
		int len = (GameState.lineBottomWidth * p2 + GameState.lineLeftBase * (GameState.lineBottom - GameState.lineTop - p2)) / (GameState.lineBottom - GameState.lineTop);
		nshape = p3 * len;
		nshape = nshape << 1;
		nshape = nshape / 672;
		GameState.targetX = (GameState.boardLeft + (GameState.boardWidth >> 1)) + (nshape >> 1);
		// Adds a small vertical nudge that depends on whether p1 is mySide and on subState 4.
		GameState.targetY = GameState.lineTop + p2 + (p1 == GameFlowController.mySide ? GameState.subState == 4 ? -10 : 0 : GameState.subState == 4 ? 5 : 2);
	}

	public static void drawPanel(int p1, int x, int y, int w, int h)
	{
		GameState.graphics.setClip(x, y, w, h);
		// In subState 4 with icons loaded, draws a badge, the icon name and the icon for side p1
		// before the lines are drawn.
		if (GameState.gameIcons != null && GameState.subState == 4)
		{
			Menu.mainMenu.spriteManager.drawSprite(GameState.graphics, 31, 0, 109, 43, 0, 0);
			GameState.drawSprite(GameState.graphics, GameState.iconNames[p1], 109 + 2 * 14, 43 + 2 * 2, 1, 1, 0);
			GameState.drawIcon(p1, 115, 45);
		}
		GameState.graphics.setColor(16777215);
		GameState.graphics.setClip(x, y, w, h);
		// Outlines the trapezoid set by setBounds: top edge, bottom edge and the two slanted
		// sides.
		GameState.graphics.drawLine(GameState.lineRight, GameState.lineTop, GameState.lineRight + GameState.lineLeftBase, GameState.lineTop);
		GameState.graphics.drawLine(GameState.lineBottomLeft, GameState.lineBottom, GameState.lineBottomLeft + GameState.lineBottomWidth, GameState.lineBottom);
		GameState.graphics.drawLine(GameState.lineRight, GameState.lineTop, GameState.lineBottomLeft, GameState.lineBottom);
		GameState.graphics.drawLine(GameState.lineRight + GameState.lineLeftBase, GameState.lineTop, GameState.lineBottomLeft + GameState.lineBottomWidth, GameState.lineBottom);
		int b = GameFlowController.mySide;
		// Outlines a box from depth 476 out to depth 528, 68 units either side of the centre. Its
		// outer ends use the exact edge line, lineBottom when p1 is mySide and lineTop otherwise,
		// instead of targetY, because targetY carries the per-side nudge.
		computeTarget(p1, 476, -17 * 4);
		int prevx = GameState.targetX;
		int prevy = GameState.targetY;
		computeTarget(p1, 528, -17 * 4);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, p1 == b ? GameState.lineBottom : GameState.lineTop);
		computeTarget(p1, 476, 17 * 4);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, GameState.targetY);
		prevx = GameState.targetX;
		prevy = GameState.targetY;
		computeTarget(p1, 528, 17 * 4);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, p1 == b ? GameState.lineBottom : GameState.lineTop);
		// Repeats the box at depth 358 with half-width 189. An arc is drawn from the box line
		// towards the centre, opening up or down depending on the side.
		computeTarget(p1, 358, -189);
		prevx = GameState.targetX;
		prevy = GameState.targetY;
		if (p1 == b) GameState.graphics.drawArc(prevx + 15 + 10, prevy - 5, ((GameState.boardWidth >> 1) + GameState.boardLeft - prevx - 15 - 10) * 2, 10, 0, 180);
		else GameState.graphics.drawArc(prevx + 15 + 3, prevy - 5, ((GameState.boardWidth >> 1) + GameState.boardLeft - prevx - 15 - 3) * 2, 10, 0, -180);
		computeTarget(p1, 528, -189);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, p1 == b ? GameState.lineBottom : GameState.lineTop);
		computeTarget(p1, 358, 189);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, GameState.targetY);
		prevx = GameState.targetX;
		prevy = GameState.targetY;
		computeTarget(p1, 528, 189);
		GameState.graphics.drawLine(prevx, prevy, GameState.targetX, p1 == b ? GameState.lineBottom : GameState.lineTop);
		// Draws a centre arc on the far edge: on the top line when p1 is mySide, on the bottom
		// line otherwise.
		if (p1 == b) GameState.graphics.drawArc((GameState.boardLeft + (GameState.boardWidth >> 1)) - 10 - 10, GameState.lineTop - 10, 10 * 4, 10 * 2, 0, -180);
		else GameState.graphics.drawArc((GameState.boardLeft + (GameState.boardWidth >> 1)) - 15 - 15, GameState.lineBottom - 10 - 5, 15 * 4, 15 * 2, 0, 180);
	}

	public static boolean isTurnPending()
	{
		boolean pending = false;
		// In states 2 and 4 the turn is pending while the matching ready flag is false, or while
		// the player indices differ with no target, or while a target exists and either player
		// index differs from targetIndexA/B. States 99 and 100 are always pending; every other
		// state returns false.
		if (GameState.state == 2)
		{
			pending = !GameState.firstReady || GameFlowController.playerA.index != GameFlowController.playerB.index && !GameState.hasTarget || GameState.hasTarget && (GameFlowController.playerB.index != GameState.targetIndexB || GameFlowController.playerA.index != GameState.targetIndexA);
		}
		else if (GameState.state == 4)
		{
			pending = !GameState.secondReady || GameFlowController.playerA.index != GameFlowController.playerB.index && !GameState.hasTarget || GameState.hasTarget && (GameFlowController.playerB.index != GameState.targetIndexB || GameFlowController.playerA.index != GameState.targetIndexA);
		}
		else if (GameState.state == 99)
		{
			pending = true;
		}
		else if (GameState.state == 100)
		{
			pending = true;
		}
		return pending;
	}

	public static void advanceTurn()
	{
		// While the turn is pending, the notice is shown except on screen 139, the next state is
		// set to 106, and waitTicks counts the waiting calls, capped at 255.
		if (isTurnPending())
		{
			if (GameState.screenId != 139) TurnNotice.show();
			GameState.nextState = 106;
			if (GameState.waitTicks < 255) GameState.waitTicks++;
		}
		else if (GameState.state == 4)
		{
			// Leaving state 4 ends the round: state 99, timer reset, side 0 with player A active,
			// then event 8.
			GameState.state = 99;
			GameFlowController.stateTimer = 0;
			GameFlowController.activeSide = 0;
			GameFlowController.playerA.active = true;
			GameFlowController.playerB.active = false;
			MatchEvents.trigger(8, GameFlowController.activeSide, 106496, 0);
		}
		else
		{
			// Otherwise the turn passes: the active side and both players' active flags flip,
			// event 2 is raised, and GameState swaps sides.
			GameFlowController.activeSide = 1 - GameFlowController.activeSide;
			GameFlowController.playerA.active = !GameFlowController.playerA.active;
			GameFlowController.playerB.active = !GameFlowController.playerB.active;
			MatchEvents.trigger(2, GameFlowController.activeSide, 0, 1536);
			GameState.swapSides();
		}
		try
		{
			// stopSound declares Exception, so any failure while stopping the clip is swallowed
			// here.
			stopSound();
		}
		catch (Exception e) {}
	}

	public static void clipAndDrawImage(int srcX, int srcY, int w, int h, int x, int y)
	{
		// In phase 11 the clip excludes the 24-pixel bars at the top and bottom, the areas
		// drawToolbar paints black.
		if (GameFlowController.phase == 11) GameState.graphics.setClip(0, 24, 240, 272);
		else GameState.graphics.setClip(0, 0, 240, 320);
		// Draws the w x h region starting at (srcX,srcY) of the sheet at (x,y). It clips to the
		// destination rectangle and shifts the whole sheet so that the wanted region lands inside
		// the clip.
		GameState.graphics.clipRect(x, y, w, h);
		GameState.graphics.drawImage(GameState.spriteSheet, x - srcX, y - srcY, 0);
	}

	public static void loadIcons()
	{
		// Skipped in flowState 2, which leaves the existing icon images in place.
		if (GameState.flowState == 2) return;
		// Builds a 21x28 image with the two selected icons stacked 14 pixels apart. iconStyle 0
		// uses iconIndex directly; other styles map it through alternateIcons.
		GameState.gameIcons = Image.createImage(20 + 1, 14 * 2);
		GameState.iconGraphics = GameState.gameIcons.getGraphics();
		if (GameState.iconStyle == 0)
		{
			GameState.drawSprite(GameState.iconGraphics, GameState.iconIndex[0], 0, 0);
			GameState.drawSprite(GameState.iconGraphics, GameState.iconIndex[1], 0, 14);
		}
		else
		{
			GameState.drawSprite(GameState.iconGraphics, GameState.alternateIcons[GameState.iconIndex[0]], 0, 0);
			GameState.drawSprite(GameState.iconGraphics, GameState.alternateIcons[GameState.iconIndex[1]], 0, 14);
		}
		// The small image is 9x14, filled with a background colour first, with its icons 7 pixels
		// apart. On return iconGraphics points at this small image.
		GameState.smallIcons = Image.createImage(8 + 1, 7 * 2);
		GameState.iconGraphics = GameState.smallIcons.getGraphics();
		GameState.iconGraphics.setColor(3804419);
		GameState.iconGraphics.setClip(0, 0, 8 + 1, 7 * 2);
		GameState.iconGraphics.fillRect(0, 0, 8 + 1, 7 * 2);
		if (GameState.iconStyle == 0)
		{
			GameState.drawIconSmall(GameState.iconGraphics, GameState.iconIndex[0], 0, 0);
			GameState.drawIconSmall(GameState.iconGraphics, GameState.iconIndex[1], 0, 7);
		}
		else
		{
			GameState.drawIconSmall(GameState.iconGraphics, GameState.alternateIcons[GameState.iconIndex[0]], 0, 0);
			GameState.drawIconSmall(GameState.iconGraphics, GameState.alternateIcons[GameState.iconIndex[1]], 0, 7);
		}
	}

	public static void drawPiece(int nx, int ny, int cursor, boolean flag2)
	{
		Menu menu = Menu.currentMenu;
		if (GameState.subState == 2)
		{
			menu = Menu.mainMenu;
			// subState 2 uses main-menu item 22+cursor and drops cursor 0 by 2 pixels. Otherwise,
			// for cursors 0..3, flag2 picks items 1, 4, 3, 2 and no flag2 picks those plus 5.
			menu.setItem(16 * 1 + 6 + cursor, true);
			ny = cursor == 0 ? ny + 2 : ny;
		}
		else if (cursor == 0) menu.setItem(flag2 ? 1 : 6, false);
		else if (cursor == 1) menu.setItem(flag2 ? 3 + 1 : 3 + 1 + 5, false);
		else if (cursor == 2) menu.setItem(flag2 ? 2 + 1 : 2 + 1 + 5, false);
		else menu.setItem(flag2 ? 1 + 1 : 1 + 1 + 5, false);
		// With flag2 set, the menu refreshes on every call outside subState 2. Inside subState 2
		// it refreshes only on screen 51, on two of every four ticks (tick%4 of 2 or 3).
		if (flag2 && (GameState.subState != 2 || GameState.tick % 4 > 1 && GameState.screenId == 51)) menu.refresh();
		menu.spriteManager.draw(GameState.graphics, nx, ny, false, false, menu.frame, 0);
	}

	public static int countLines(String s)
	{
		int lastpos = -1;
		int lines = 1;
		while ((lastpos = s.indexOf('^', lastpos + 1)) > 0) ++lines;
		return lines;
	}

	public static void drawMessageBar()
	{
		drawToolbar(GameState.turnsLeft < 2 ? 55 : 56, false);
		++GameState.barFrame;
		// barFrame cycles from 0 to 15.
		if (GameState.barFrame > 0xf) GameState.barFrame = 0;
		int phase = GameFlowController.messageIndex;
		String message = GameState.stringTable[phase];
		int width = GameState.icon.getWidth() + 10;
		// Wraps the message in the space to the right of the icon. The height adds one spare line,
		// so two wrapped lines with rimOffset[2]=10 give height 30, a panel top at y 247 and text
		// at y 252.
		message = GameState.wrapText(message, width, 223);
		int lines = countLines(message) + 1;
		int height = lines * GameState.rimOffset[2];
		// The panel is filled only while messageY is below 44.
		if (GameState.messageY < 55 - 11)
		{
			Draw.fillPanel(255 - height + 22, height, 50, 16739340);
			if (GameState.messageY >= 55 - 11) GameState.messageY = 44 - 1;
		}
		GameState.drawWrappedText(message, width, 262 - height + 20, 8, 1, 1, 0, -1);
		Draw.drawBar(5, 286 - GameState.barOffset - height + 15, 0);
	}

	public static void drawToolbar(int p1, boolean phase)
	{
		GameState.graphics.setClip(0, 0, 240, 320);
		GameState.graphics.setColor(0);
		if (GameState.subState != 9)
		{
			GameState.graphics.fillRect(0, 0, 240, 24);
			// The black bars are skipped in subState 9. The bottom bar is 24 pixels high when
			// phase is true and 26 when it is false.
			GameState.graphics.fillRect(0, 320 - (phase ? 24 : 26), 240, phase ? 24 : 26);
		}
		if (p1 != -1)
		{
			// Sprites 55, 56 and 157 go in the bottom-right corner and all others bottom-left; p1
			// of -1 draws none.
			if (p1 == 55 || p1 == 56 || p1 == 157)
			{
				GameState.drawSprite(GameState.graphics, GameState.stringTable[p1], 240 - 8, 320 - 7, 2, 12, 0);
			}
			else
			{
				GameState.drawSprite(GameState.graphics, GameState.stringTable[p1], 8, 320 - 7, 2, 9, 0);
			}
		}
		// Sprite 358 is drawn bottom-left on top of any left sprite when p1 is 56, when
		// showBackKey is set, or in flowState 6 with message 341 or 330.
		if (p1 == 56 || GameFlowController.showBackKey || GameState.flowState == 6 && (GameFlowController.messageIndex == 341 || GameFlowController.messageIndex == 330)) 
		{ 
			GameState.drawSprite(GameState.graphics, GameState.stringTable[358], 8, 320 - 7, 2, 9, 0); 
		}
	}

	public static void updateScroll()
	{
		int yoffset = 0;
		if (GameState.flowState == 6) yoffset = 20;
		// The bar shows only with a ready active unit, no selected unit holding items, and a
		// non-empty unit range; in flowState 6 it also needs action 11 or 29.
		GameState.showPanel = (GameFlowController.phase == 0 && GameState.state != 99 || GameFlowController.forcePanel) && (Unit.selected == null || Unit.selected.info.count == 0) && Unit.activeUnit != null && Unit.activeUnit.isReady() && Unit.minX != Unit.maxX;
		if (GameState.flowState == 6 && GameFlowController.actionIndex != 11 && GameFlowController.actionIndex != 29) GameState.showPanel = false;
		if (!GameState.showPanel)
		{
			// When hidden in phase 0, the knob is parked mid-track at scrollBase+45, moving
			// forward.
			if (GameFlowController.phase == 0)
			{
				GameState.scrollReverse = true;
				GameState.scrollX = GameState.scrollBase + 45;
			}
			return;
		}
		int maxh = GameState.scrollIcons.heights[2] - 2;
		// The track is 90 pixels, or 54 when paused with shortScroll.
		GameState.scrollHeight = 90;
		if (GameFlowController.isPaused() && GameFlowController.shortScroll) GameState.scrollHeight -= 36;
		int turnsLeft = Unit.maxX - Unit.minX;
		if (turnsLeft == 0) turnsLeft = 1;
		// Maps a window 18432 units wide, starting at -9216, onto the minX..maxX range. Example:
		// minX -36864, maxX 36864 and height 90 give size 22 and pos scrollBase+33. The window is
		// then clamped into the 90-pixel track and kept at least 2 pixels.
		int size = 18432 * GameState.scrollHeight / turnsLeft;
		int pos = GameState.scrollBase + (-9216 - Unit.minX) * GameState.scrollHeight / turnsLeft;
		if (GameFlowController.isPaused() && GameFlowController.shortScroll) pos += 18;
		if (pos + size > GameState.scrollBase + 90) size = GameState.scrollBase + 90 - pos;
		if (pos < GameState.scrollBase)
		{
			size = pos + size - GameState.scrollBase;
			pos = GameState.scrollBase;
		}
		if (size < 2) size = 2;
		if (pos - GameState.scrollBase > 90) pos = 90 + GameState.scrollBase;
		int end = pos + size;
		if (GameFlowController.phase != 6 && GameFlowController.phase != 7)
		{
			GameState.graphics.setClip(GameState.scrollBase, GameState.scrollY - yoffset, GameState.scrollIcons.widths[2], GameState.scrollIcons.heights[2]);
			GameState.scrollIcons.draw(GameState.graphics, 2, GameState.scrollBase, GameState.scrollY - yoffset, 0);
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setColor(0);
			// Blacks out the track on both sides of the window so that only the window shows
			// through.
			GameState.graphics.fillRect(GameState.scrollBase + 1, GameState.scrollY + 1 - yoffset, pos -  GameState.scrollBase - 1, maxh);
			GameState.graphics.fillRect(end, GameState.scrollY + 1 - yoffset, GameState.scrollBase + GameState.scrollIcons.widths[2] - (end + 1), maxh);
			byte knobWidth = GameState.scrollIcons.widths[4];
			GameState.scrollIcons.draw(GameState.graphics, 4, GameState.scrollX - ((knobWidth + 1) / 2), GameState.scrollY - 1 - 1 - yoffset, 0);
		}
		// The knob bounces 9 pixels per call between scrollBase and scrollBase+90. It is held
		// still only while the unit condition blocks it and phase is 0 or actionCount is 10.
		if ((Unit.iconKind != 3 && (Unit.activeUnit == null || Unit.activeUnit.kind != 4)) || (GameFlowController.phase != 0 && GameFlowController.actionCount != 10))
		{
			GameState.scrollX += GameState.scrollReverse ? 1 * 9 : 0 - 1 * 9;
			if (GameState.scrollX >= GameState.scrollBase + 90)
			{
				GameState.scrollX = GameState.scrollBase + 90;
				GameState.scrollReverse = false;
			}
			else if (GameState.scrollX <= GameState.scrollBase)
			{
				GameState.scrollX = GameState.scrollBase;
				GameState.scrollReverse = true;
			}
		}
	}

	public static void resetQueue()
	{
		GameState.pressedKeys = 0;
		GameState.keyState = 0;
		GameState.releasedKeys = 0;
		GameState.keyTimer = 0;
		GameState.repeatKey = 0;
		GameState.lastKey = 0;
		GameState.currentKey = 0;
		// Setting both indices to 0 makes the queue empty.
		for (int i = 0; i < 6; i++)
		{
			GameState.queueItems[i] = 0;
			GameState.queueValues[i] = 0L;
		}
		GameState.readIndex = 0;
		GameState.writeIndex = 0;
	}

	// Ring buffer of six entries; one slot stays free to tell full from empty.
	public static boolean enqueue(int item)
	{
		// Example: with writeIndex 5 and readIndex 0, (5+1)%6 equals readIndex, so the item is
		// refused; at most five items are queued.
		if ((GameState.writeIndex + 1) % 6 == GameState.readIndex) return false;
		GameState.queueItems[GameState.writeIndex] = item;
		GameState.writeIndex = (byte)((GameState.writeIndex + 1) % 6);
		return true;
	}

	public static int dequeue()
	{
		// An empty queue returns currentKey rather than a queued item.
		if (GameState.writeIndex == GameState.readIndex) return GameState.currentKey;
		int result = GameState.queueItems[GameState.readIndex];
		GameState.readIndex = (byte)((GameState.readIndex + 1) % 6);
		return result;
	}

	public static int highestBit(int p1)
	{
		int bit = 0;
		int value = 1;
		// Binary search for the index of the highest set bit, halving the step each time. Example:
		// 1000 gives 9, since 512 <= 1000 < 1024. Inputs of 1 or less, negatives included, return
		// 0.
		if (p1 >= 0x10000) {bit += 16; value <<= 16;}
		if (p1 >= (value << 8)) {bit += 8; value <<= 8;}
		if (p1 >= (value << 4)) {bit += 4; value <<= 4;}
		if (p1 >= (value << 2)) {bit += 2; value <<= 2;}
		if (p1 >= (value << 1)) {bit += 1; value <<= 1;}
		return bit;
	}

	public static int randomRange(int min, int max)
	{
		// Both bounds are inclusive, and reversed bounds are swapped. Example: (3,1) returns a
		// value from 1 to 3.
		if (max == min) return min;
		if (max < min)
		{
			int tmp = max;
			max = min;
			min = tmp;
		}
		return Math.abs(GameState.random.nextInt()) % (max - min + 1) + min;
	}

	// Octagonal approximation of the vector length.
	public static int approxLength(int nx, int ny)
	{
		if (nx < 0) nx = -nx;
		if (ny < 0) ny = -ny;
		// Example: (100,100) gives 200-50-25+12 = 137, against a true 141; (3,4) gives 6.
		int val = nx > ny ? ny : nx;
		return nx + ny - (val >> 1) - (val >> 2) + (val >> 3);
	}

	public static int approxMagnitude(int nx, int ny)
	{
		int b = 1;
		if (nx < 0) nx = -nx;
		if (ny < 0) ny = -ny;
		int t = nx < ny ? nx : ny; 
		int c = nx < ny ? ny : nx;
		// Scales the larger value by 246/256 and the smaller by 102/256. Example: (100,100) gives
		// (24600+10200)>>8 = 135.
		c = (c << 8) + (c << 3) - (c << 4) - (c << b);
		t = (t << 7) - (t << 5) + (t << 3) - (t << b);
		return c + t >> 8;
	}

	public static int distance(int nx, int ny)
	{
		if(nx < 0) nx = -nx;
		if(ny < 0) ny = -ny;
		// The inputs carry 8 fractional bits, and (n>>8)*n is about n squared over 256.
		// integerSqrt multiplies back by 256 inside the root, so the result stays in the same
		// units. Example: 768 and 1024 (3.0 and 4.0) give 6400, then 1280 (5.0).
		return integerSqrt((nx >> 8) * nx + (ny >> 8) * ny);
	}

	public static int projectIso(int p1, int p2)
	{
		// Transforms the point linearly, stretches y by 1.75 (y + y/2 + y/4), then measures the
		// length. Example: (1056,0) gives x 1584 and y -924, so 1930.
		int x = p2 * 1104 / 672 + p1 * 1584 / 1056;
		int y = p2 * 368 / 672 + p1 * -528 / 1056;
		y = y + (y >> 1) + (y >> 2);
		return approxLength(x, y);
	}

	public static boolean sameSideOfLine(int px, int py, int x1, int y1, int x2, int y2)
	{
		// f(q) is the dot product of (q - p) with the segment direction P1-P2. The XOR is true
		// when f gives different signs at the two endpoints, meaning p projects strictly between
		// them.
		int c = x1 - x2;
		int d = y1 - y2;
		int e = x2 * px - x1 * px + y2 * py - y1 * py;
		return (c * x1 + d * y1 + e > 0) ^ (c * x2 + d * y2 + e > 0);
	}

	public static boolean lineHitTest(int px, int py, int x1, int y1, int x2, int y2, int p7)
	{
		if (px == x1 && py == y1) return true;
		if (px == x2 && py == y2) return true;
		int va = x1 - x2;
		int vb = y1 - y2;
		int vc = x2 * px - x1 * px + y2 * py - y1 * py;
		if ((va * x1 + vb * y1 + vc > 0) ^ (va * x2 + vb * y2 + vc > 0))
		{
			// dist is the cross product, equal to the perpendicular distance times the segment
			// length, so p7 acts as a tolerance in pixels. Example: segment (0,0)-(10,0), point
			// (5,2) and p7 3 give |−20| <= 30, a hit.
			int dist = -vb * px + va * py + x2 * y1 - x1 * y2;
			int tol = p7 * approxLength(va, vb);
			if (Math.abs(dist) <= tol) return true;
		}
		return false;
	}

	// Newton iteration; the result is the square root of nvalue * 256.
	public static int integerSqrt(int nvalue)
	{
		if (nvalue == 0) return 0;
		int x = nvalue;
		int y = 0;
		while (true)
		{
			// nvalue/x is divided before the *256, and iteration stops once a step is under 256.
			// Example: 6400 goes 3328, 1792, 1280 and returns 1280.
			y = x + nvalue / x * 1 * 256 >> 1;
			int diff = x < y ? y - x : x - y;
			if (diff < 256) return x;
			x = y;
		}
	}

	public static void loadData()
	{
		try
		{
			DataInputStream stream = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
			// The first byte is the record count, followed by 67 bytes per record. Any exception
			// ends loading silently, and fields assigned before the failure keep their new values.
			GameState.stateCount = stream.readByte();
			GameState.stateData = new byte[67 * GameState.stateCount];
			stream.readFully(GameState.stateData);
			stream.close();
		}
		catch (Exception e) {}
	}

	public static void loadNames()
	{
		if (GameState.nameTable == null) GameState.nameTable = new String[GameState.unitCount];
		for (int i = 0; i < GameState.unitCount; i++)
		{
			if (GameState.alternateIcons[i] == -1) continue;
			// Records are 14 bytes from offset 94: a short string index and then a language byte.
			// Example: alternateIcons 3 reads from offset 136. Units mapped to -1 keep their old
			// name.
			int pos = 94 + 7 * 2 * GameState.alternateIcons[i];
			short sIndex = GameState.readShort(GameState.stateBytes, pos);
			pos += 2;
			byte language = GameState.stateBytes[pos];
			GameState.nameTable[i] = Names.buildString(sIndex, language);
		}
	}

	public static void loadStates()
	{
		// Calls Loader.loadStringTable before the copy when stateBytes is null.
		if (GameState.stateBytes == null) Loader.loadStringTable();
		for (int i = 0; i < GameState.unitCount; i++)
		{
			if (GameState.alternateIcons[i] == -1) continue;
			GameState.unitStates[i][0] = GameState.stateBytes[GameState.alternateIcons[i]];
		}
	}

	public static String getEntryName(int column, int row)
	{
		// Records are 7 bytes from offset 1410, 16 per column; the language is the high nibble of
		// the byte after the short. Example: column 1 and row 2 read from offset 1536.
		int pos = 1410 + (column * 16 + row) * 7;
		short sIndex = GameState.readShort(GameState.stateBytes, pos);
		pos += 2;
		int language = GameState.stateBytes[pos] & 0xFF;
		return Names.buildString(sIndex, language >> 4);
	}

	public static int findLastSlot(int column)
	{
		// Scans rows 10 down to 0 for a low nibble of 4 in the record's fifth byte, and returns 8
		// when no row matches.
		for (int i = 10; i >= 0; i--)
		{
			int pos = 1410 + (column * 16 + i) * 7;
			pos += 2;
			byte val = (byte)(GameState.stateBytes[pos + 2] & 15);
			if (val == 4) return i;
		}
		return 8;
	}

	public static void loadSounds()
	{
		// Loads once; later calls return early while sounds is set.
		if (GameState.sounds != null) return;
		try
		{
			DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
			byte[] start = new byte[4];
			stream.read(start);
			int offset = 0;
			// The stream holds a 4-byte count and then count 4-byte offsets. Clip i spans
			// offset[i] to offset[i+1], so count offsets give count-1 clips and the last slot
			// stays null.
			int count = GameState.readInt(start, offset);
			byte[] index = new byte[count * 4];
			stream.readFully(index, offset, count * 4);
			GameState.sounds = new AudioClip[count];
			for (int i = offset; i < count - 1; i++)
			{
				int len = GameState.readInt(index, offset + (i + 1) * 4) - GameState.readInt(index, offset + i * 4);
				byte[] data = new byte[len];
				// The whole clip is read before the next one starts.
				stream.readFully(data, offset, len);
				if (i >= -1 && i >= 0)
				{
					if (i < -1)
					{
						try
						{
							GameState.sounds[i] = new AudioClip(1, data, offset, data.length);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							GameState.sounds[i] = new AudioClip(3, data, offset, data.length);
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			stream.close();
		}
		catch (Exception e) {}
		// Runs even when reading the stream failed.
		Loader.loadAudioClip();
	}

	public static void stopBonusSound()
	{
		if (GameState.sounds[10] == null) return;
		try { GameState.sounds[10].stop(); }
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Clearing slot 10 releases the clip before the gc call. bonusReady lifts the 25-second
		// hold in playSound.
		GameState.sounds[10] = null;
		GameState.bonusReady = true;
		System.gc();
	}

	public static void playSound(int soundID)
	{
		if (!GameState.soundEnabled) return;
		if (soundID >= 0 && soundID < GameState.sounds.length)
		{
			// Stays silent on screen 120 while volume is below 4 and key bit 0x2000 is held.
			if (GameState.volumeLevel < 4 && (GameState.keyState & 0x2000) != 0 && GameState.screenId == 120) return;
			if (GameState.sounds[soundID] == null) return;
			// sound 10 is not restarted within 25 seconds unless it was released
			if (GameState.currentSound == 10 && System.currentTimeMillis() - GameState.bonusTime < 25000L && !GameState.bonusReady) return;
			try
			{
				stopSound();
				GameState.currentSound = soundID;
				GameState.sounds[soundID].play(GameState.currentSound == 0 ? 3 : 1, 5);
				if (soundID == 10)
				{
					GameState.bonusReady = false;
					GameState.bonusTime = System.currentTimeMillis();
				}
				Thread.sleep(10L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void stopSound() throws Exception
	{
		// No-op when nothing is playing or clips are not loaded. If stop throws, currentSound
		// keeps its value.
		if (GameState.currentSound == -1 || GameState.sounds == null || GameState.sounds[GameState.currentSound] == null) return;
		GameState.sounds[GameState.currentSound].stop();
		GameState.currentSound = -1;
	}

	public static int selectByMode(int i1, int i2, int i3)
	{
		// Any mode other than 0 or 1 returns i3.
		if (GameState.mode == 0) return i1;
		if (GameState.mode == 1) return i2;
		return i3;
	}

	public static int power(int base, int n)
	{
		int pow = 1;
		// Repeated multiplication: n <= 0 returns 1, and overflow wraps. Example: power(3,4) = 81.
		for (int i = 0; i < n; i++)
		{
			pow *= base;
		}
		return pow;
	}

	public static void resetGrid()
	{
		GameState.cellCount = 0;
		// Unlike resetCounts, clears every unitStates row and also marks every slotMap entry -1.
		for (int i = 0; i < GameState.unitStates.length; i++)
		{
			for (int j = 0; j < 8; j++) GameState.unitStates[i][j] = 0;
		}
		for (int i = 0; i < GameState.slotMap.length; i++) GameState.slotMap[i] = -1;
	}

	public static void clearCounters()
	{
		for (int i = 0; i < GameState.winCounts.length; i++) GameState.winCounts[i] = 0;
		for (int i = 0; i < GameState.drawCounts.length; i++) GameState.drawCounts[i] = 0;
		for (int i = 0; i < GameState.lossCounts.length; i++) GameState.lossCounts[i] = 0;
		for (int i = 0; i < GameState.goalCounts.length; i++) GameState.goalCounts[i] = 0;
	}

	public static boolean hasFlag(int flag)
	{
		// Flags 44 to 52 map to bits 0 to 8 of unlockMask. Example: flag 47 tests bit 3; any other
		// flag is false.
		return flag >= 44 && flag < 53 && (GameState.unlockMask & (1 << (flag - 44))) != 0;
	}

	public static void accessRecordStore(boolean writeFlag, String name)
	{
		try
		{
			if (GameState.slotIndex <= 2) GameState.saveBuffer = new byte[426];
			else GameState.saveBuffer = new byte[426];
			// Opens the store, creating it if missing. A save overwrites record ID 1 once any
			// record exists and adds the first record otherwise. A load with no records changes
			// nothing and leaves loadedSave as it was.
			GameState.recordStore = RecordStore.openRecordStore(name, true);
			if (writeFlag)
			{
				if (GameState.recordStore.getNumRecords() > 0)
				{
					GameState.packSave();
					GameState.recordStore.setRecord(1, GameState.saveBuffer, 0, GameState.saveBuffer.length);
				}
				else
				{
					GameState.packSave();
					GameState.recordStore.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
				}
			}
			else
			{
				if (GameState.recordStore.getNumRecords() > 0)
				{
					GameState.recordStore.getRecord(1, GameState.saveBuffer, 0);
					GameState.unpackSave();
					GameState.loadedSave = true;
				}
			}
			GameState.recordStore.closeRecordStore();
			GameState.saveBuffer = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void allocateBoards()
	{
		// Example: unitCount 32 gives a 16x16 pairGrid.
		GameState.pairGrid = new byte[GameState.unitCount >> 1][GameState.unitCount >> 1];
		GameState.unitMarks = new byte[GameState.unitCount];
	}

	public static void resetCounts()
	{
		GameState.cellCount = 0;
		for (int i = 0; i < GameState.unitCount; i++)
		{
			for (int j = 0; j < 8; j++) GameState.unitStates[i][j] = 0;
		}
	}

	public static void clearSelections()
	{
		// -1 marks a unit with no mapping, which loadNames and loadStates skip.
		for (int i = 0; i < GameState.unitCount; i++) GameState.alternateIcons[i] = -1; 
	}

	public static void sendSelection()
	{
		int slot = GameState.slotIndex;
		// Each slot takes two bytes: a flag of 1 and the mapped first icon. Input is then enabled
		// again.
		GameState.selectionData[slot * 2] = 1;
		GameState.selectionData[slot * 2 + 1] = GameState.alternateIcons[GameState.iconIndex[0]];
		GameState.selectedSlot = slot;
		InputHandler.setEnabled(true);
	}
}
