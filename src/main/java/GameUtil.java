/*
 * Static helpers for a 240x304 MIDP game screen that keep no state of their own and read and write
 * the shared fields of GameState and Game. They draw dialogs, the HUD, footer bars, hexagonal
 * charts and a trapezoid gauge, and they rearrange board tiles and advance turns. They also run a
 * six-slot key queue, provide fixed-point math approximations, and load level data, sounds and a
 * save record. Several must be called in order: setBounds fills the trapezoid fields that
 * computeTrackPosition and drawGauge use. initSound must create the player array before playSound,
 * releaseSound or unloadSounds touch it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods; every value they produce is left in GameState or Game fields (pointer
 * position, status text, queue indices) for other code to read.
 */
public final class GameUtil {
    public static void showMessage(String s, int i) {
        String msg = s;
        // Waits 200 ms before each redraw, so repeated calls scroll the text slowly.
        try { Thread.sleep(200L); } catch (Exception ignored) { }
        GameState.graphics.setClip(0, 0, 240, 304);
        // menuState 113 skips the frame and panel and reuses whatever is already on screen behind
        // the text.
        if (GameState.menuState != 113) {
            Dialog.drawFrame(6, 78, 226, 152, 4, 7104883);
            GameState.fillPanel(6, 78, 226, 152, 4, 13816534, true);
        }
        // Restricts drawing to the panel interior, so text scrolled above or below it is cut off.
        GameState.graphics.setClip(6, 88, 226, 130);
        GameState.graphics.setColor(0xFFFFFF);
        // In menuState 121 the text starts at x 24 with alignment argument 1; otherwise it is
        // placed at x 120 with argument 2.
        int h = GameState.drawText(msg, (GameState.menuState == 121) ? 24 : 120, GameState.textY, 12, 1, (GameState.menuState != 121) ? 2 : 1, 0, -1, false, true);
        // Each call moves the text up 5 pixels, giving a scrolling credits-style effect.
        GameState.textY -= 5;
        // Treats h as a count of 12-pixel rows: once the text's bottom edge is above y 72 it
        // restarts at y 234. For example, with h = 3 and textY = 35, 35 + 36 = 71 triggers the
        // reset.
        if (GameState.textY + h * 12 < 72) GameState.textY = 234;
    }

    /**
     * Each grid owns a 16-byte block of board (base = grid * 16). Cells 11..15 are emptied first,
     * then cells 0..10. Each cell's value moves into the order and marks arrays, and every cell is
     * reset to a fixed value.
     */
    public static void arrangeTiles(int tile) {
        int grid = tile;
        // Captures the slot count before the first loop changes slots[grid], so the second loop
        // still indexes from the original count.
        int filled = GameState.slots[grid];
        int base = grid << 4;
        for (int j = 0; j < 5; j++) {
            // A value below 11 in cells 11..15 is moved out. It is written to order at 3*grid + 3
            // - slots and to marks at 6*grid + 6 - slots, and the cell is then set to 43 + j. With
            // slots = 3, the first move fills order[3*grid] and marks[6*grid + 3].
            if (GameState.board[base + 11 + j] < 11) {
                GameState.order[3 * grid + 3 - GameState.slots[grid]] = GameState.board[base + 11 + j];
                GameState.marks[6 * grid + 6 - GameState.slots[grid]] = GameState.board[base + 11 + j];
                GameState.slots[grid]--;
                GameState.board[base + 11 + j] = (byte)(43 + j);
            } else if (GameState.board[base + 11 + j] < 32) {
                GameState.board[base + 11 + j] = (byte)(11 + j);
            }
        }
        for (int i = 0; i < 11; i++) {
            // Values above 10 in cells 0..10 go into the first half of the grid's six marks
            // entries (6*grid + 3 - filled). With filled = 3 the first such value lands at
            // marks[6*grid].
            if (GameState.board[base + i] > 10) {
                GameState.marks[6 * grid + 3 - filled] = GameState.board[base + i];
                filled--;
            }
            // Every cell 0..10 is reset to its own index, whatever it held.
            GameState.board[base + i] = (byte) i;
        }
    }

    /**
     * Picks a six-byte tileData record from the sum of the two unit positions and builds
     * statusText from it. Byte 1 selects a team name and byte 3 is appended with an apostrophe.
     * statusMode records which source was used: 0 for statusFor, 1 for a team name.
     */
    public static void buildStatusText() {
        int location = Game.playerUnit.position + Game.enemyUnit.position - 1;
        // Caps the index at 99, so at most 100 records (600 bytes) are read.
        if (location > 99) location = 99;
        // When bytes 0 and 2 differ, byte 2 decides the source and strings[355] is appended. When
        // they match, byte 0 decides and no suffix is added.
        if (GameState.tileData[location * 6] != GameState.tileData[location * 6 + 2]) {
            if (GameState.tileData[location * 6 + 2] == 0) {
                GameState.statusMode = 0;
                GameState.statusText = GameState.statusFor(location, GameState.statusMode);
            } else {
                GameState.statusMode = 1;
                GameState.statusText = GameState.teamNames[1][GameState.tileData[location * 6 + 1]];
            }
            GameState.statusText = GameState.statusText + GameState.strings[355];
        } else if (GameState.tileData[location * 6] == 0) {
            GameState.statusMode = 0;
            GameState.statusText = GameState.statusFor(location, GameState.statusMode);
        } else {
            GameState.statusMode = 1;
            GameState.statusText = GameState.teamNames[1][GameState.tileData[location * 6 + 1]];
        }
        // Adds a space, byte 3 as a decimal number and an apostrophe. For example, a name "X" with
        // byte 3 = 12 ends as "X 12'".
        GameState.statusText = GameState.statusText + " " + GameState.tileData[location * 6 + 3] + "'";
    }

    /**
     * The first flag suppresses the intro sound and sprite pass. The second flag enables
     * repainting the background image.
     */
    public static void drawBackground(boolean flag, boolean flag1) {
        boolean flag2 = flag;
        boolean flag3 = flag1;
        GameState.graphics.setClip(0, 0, 240, 304);
        // The intro pass runs only after introShown is set and before introDone is set.
        if (!flag2 && GameState.introShown && !GameState.introDone) {
            Audio.render(GameState.soundX, GameState.soundY);
            ScreenRenderer.renderSprites();
        }
        if (flag3 && GameState.backgroundImage != null) {
            GameState.graphics.setClip(0, 0, 240, 304);
            // Draws the image 152 times, stepping y by 2 from 0 to 302, to cover the full
            // 304-pixel height.
            for (int y = 0; y < 304; y += 2)
                GameState.graphics.drawImage(GameState.backgroundImage, 0, y, 0);
        }
    }

    /**
     * Builds a hexagon around (x, y) in polyX[0]/polyY[0] and draws it. Vertex 0 is top, 1 upper
     * right, 2 lower right, 3 bottom, 4 lower left and 5 upper left. cosValue and sinValue scale
     * the side vertices as 8.8 fixed point; for example s = 40 with cosValue = 128 puts vertices 1
     * and 2 at x + 20.
     */
    public static void drawPointer(byte by, int x, int y, int size, boolean selected) {
        byte dir = by;
        int cx = x;
        int cy = y;
        int s = size;
        boolean cur = selected;
        GameState.polyX[0][3] = cx;
        GameState.polyX[0][0] = cx;
        GameState.polyY[0][0] = cy - s;
        GameState.polyX[0][1] = GameState.polyX[0][2] = cx + ((s * GameState.cosValue) >> 8);
        GameState.polyY[0][1] = GameState.polyY[0][5] = cy - ((s * GameState.sinValue) >> 8);
        GameState.polyY[0][2] = GameState.polyY[0][4] = cy + ((s * GameState.sinValue) >> 8);
        GameState.polyY[0][3] = cy + s;
        GameState.polyX[0][4] = GameState.polyX[0][5] = cx - ((s * GameState.cosValue) >> 8);
        // Places one label near each vertex. The selected flag swaps the strings used at the top
        // (110 or 112) and at the upper left (113 or 109).
        GameState.drawImage(GameState.graphics, GameState.strings[(!cur) ? 110 : 112], GameState.polyX[0][0], GameState.polyY[0][0] - GameState.charHeights[2] + GameState.charWidths[2], 2, 2, 1);
        GameState.drawImage(GameState.graphics, GameState.strings[108], GameState.polyX[0][0] + 47 - 4, GameState.polyY[0][1] - GameState.charHeights[2], 2, 4, 1);
        GameState.drawImage(GameState.graphics, GameState.strings[363], GameState.polyX[0][0] + 47 - 4, GameState.polyY[0][2] + (GameState.charHeights[2] >> 1), 2, 4, 1);
        GameState.drawImage(GameState.graphics, GameState.strings[111], GameState.polyX[0][3], GameState.polyY[0][3] + 2, 2, 2, 1);
        GameState.drawImage(GameState.graphics, GameState.strings[364], GameState.polyX[0][0] - 47 + 4, GameState.polyY[0][4] + 7, 2, 1, 1);
        GameState.drawImage(GameState.graphics, GameState.strings[(!cur) ? 113 : 109], GameState.polyX[0][0] - 47 + 4, GameState.polyY[0][5] - GameState.charHeights[2], 2, 1, 1);
        GameState.graphics.setColor(7039347);
        GameState.graphics.setClip(0, 0, 240, 304);
        // Fills the hexagon as a triangle fan from vertex 0. With six vertices, i runs 1 to 4,
        // giving triangles (0,1,2), (0,2,3), (0,3,4) and (0,4,5).
        for (int i = 1; i < GameState.polyX[0].length - 1; i++)
            GameState.graphics.fillTriangle(GameState.polyX[0][0], GameState.polyY[0][0], GameState.polyX[0][i], GameState.polyY[0][i], GameState.polyX[0][i + 1], GameState.polyY[0][i + 1]);
        // Tick marks are drawn over the fill and under the three diagonals.
        drawOutline(dir, cx, cy, s, cur);
        GameState.graphics.setColor(12566975);
        // Draws three diagonals, each joining vertex k to the opposite vertex k + 3.
        for (int k = 0; k < (GameState.polyX[0].length >> 1); k++)
            GameState.graphics.drawLine(GameState.polyX[0][k], GameState.polyY[0][k], GameState.polyX[0][k + 3], GameState.polyY[0][k + 3]);
    }

    /**
     * Recomputes the same hexagon into local arrays, leaving polyX/polyY untouched. For each of
     * the six spokes it draws four short ticks at 4/4, 3/4, 2/4 and 1/4 of the radius.
     */
    private static void drawOutline(byte by, int x, int y, int size, boolean selected) {
        int cx = x;
        int cy = y;
        int s = size;
        int[] px = new int[6];
        int[] py = new int[6];
        px[3] = cx;
        px[0] = cx;
        py[0] = cy - s;
        px[1] = px[2] = cx + ((s * GameState.cosValue) >> 8);
        py[1] = py[5] = cy - ((s * GameState.sinValue) >> 8);
        py[2] = py[4] = cy + ((s * GameState.sinValue) >> 8);
        py[3] = cy + s;
        px[4] = px[5] = cx - ((s * GameState.cosValue) >> 8);
        GameState.graphics.setColor(12566975);
        for (int i = 0; i < px.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Tilts each tick to match its spoke: flat (0) on the vertical spokes 0 and 3, -1
                // on spokes 1 and 4, and +1 on spokes 2 and 5.
                int sign = (i != 0 && i != 3) ? ((i != 1 && i != 4) ? 1 : -1) : 0;
                // Each tick runs from one pixel left to one pixel right of its point (the "- -1"
                // adds 1), with the y ends offset by opposite signs.
                GameState.graphics.drawLine(cx + ((px[i] - cx) * (4 - j) / 4) - 1, cy + ((py[i] - cy) * (4 - j) / 4) + sign, cx + ((px[i] - cx) * (4 - j) / 4) - -1, cy + ((py[i] - cy) * (4 - j) / 4) - sign);
            }
        }
    }

    /**
     * Same as drawPolygonColored with a fixed default fill colour.
     */
    public static void drawPolygon(int x, int y, int size, byte[] data, int row, int slot, int color) {
        drawPolygonColored(x, y, size, data, row, slot, color, 16739340);
    }

    /**
     * Draws a six-axis chart into polyX[slot]/polyY[slot]. Each axis value comes from one row of
     * the data table and shrinks that vertex toward the centre. The fill, spokes, tick marks and
     * colored outline are drawn in that order.
     */
    public static void drawPolygonColored(int x, int y, int size, byte[] data, int row, int slot, int color, int fillColor) {
        byte[] data2 = data;
        byte[] offsets;
        // The table is chosen by array identity: only tableData[0] or tableData[1] use
        // primaryOffsets, and any other array uses secondaryOffsets.
        if (data2 == GameState.tableData[0] || data2 == GameState.tableData[1])
            offsets = GameState.primaryOffsets;
        else
            offsets = GameState.secondaryOffsets;
        // Reads six values for this row, one from each of the six column offsets of the chosen
        // table.
        byte len0 = data2[offsets[0] + row];
        byte len1 = data2[offsets[1] + row];
        byte len2 = data2[offsets[2] + row];
        byte len3 = data2[offsets[3] + row];
        byte len4 = data2[offsets[4] + row];
        byte len5 = data2[offsets[5] + row];
        GameState.polyX[slot][0] = x;
        // Each radius is (4 - value) * size, so 0 gives the full four steps and 4 collapses the
        // vertex onto the centre. For example, size 5 and len0 = 1 put vertex 0 at y - 15.
        GameState.polyY[slot][0] = y - (4 - len0) * size;
        // The vertices use the values in the order len0, len3, len4, len1, len5, len2, going
        // clockwise from the top.
        GameState.polyX[slot][1] = x + (((4 - len3) * size * GameState.cosValue) >> 8);
        GameState.polyY[slot][1] = y - (((4 - len3) * size * GameState.sinValue) >> 8);
        GameState.polyX[slot][2] = x + (((4 - len4) * size * GameState.cosValue) >> 8);
        GameState.polyY[slot][2] = y + (((4 - len4) * size * GameState.sinValue) >> 8);
        GameState.polyX[slot][3] = x;
        GameState.polyY[slot][3] = y + (4 - len1) * size;
        GameState.polyX[slot][4] = x - (((4 - len5) * size * GameState.cosValue) >> 8);
        GameState.polyY[slot][4] = y + (((4 - len5) * size * GameState.sinValue) >> 8);
        GameState.polyX[slot][5] = x - (((4 - len2) * size * GameState.cosValue) >> 8);
        GameState.polyY[slot][5] = y - (((4 - len2) * size * GameState.sinValue) >> 8);
        GameState.graphics.setColor(fillColor);
        // The vertex count comes from polyX[0].length even when drawing another slot, so every
        // slot row must be at least as long as row 0.
        for (int i = 1; i < GameState.polyX[0].length - 1; i++)
            GameState.graphics.fillTriangle(GameState.polyX[slot][0], GameState.polyY[slot][0], GameState.polyX[slot][i], GameState.polyY[slot][i], GameState.polyX[slot][i + 1], GameState.polyY[slot][i + 1]);
        GameState.graphics.setColor(9819775);
        for (int j = 0; j < GameState.polyX[slot].length; j++)
            GameState.graphics.drawLine(GameState.polyX[slot][j], GameState.polyY[slot][j], x, y);
        // Overlays tick marks of fixed radius 22, whatever size is passed.
        drawOutline((byte) 0, x, y, 22, false);
        GameState.graphics.setColor(color);
        // The modulo closes the outline: the last step joins vertex 5 back to vertex 0.
        for (int k = 0; k < GameState.polyX[0].length; k++)
            GameState.graphics.drawLine(GameState.polyX[slot][k % GameState.polyX[0].length], GameState.polyY[slot][k % GameState.polyX[0].length], GameState.polyX[slot][(k + 1) % GameState.polyX[0].length], GameState.polyY[slot][(k + 1) % GameState.polyX[0].length]);
    }

    /**
     * Stores a rectangle and derives a trapezoid from it. The inner (top) edge is inset 30 pixels
     * on each side at the rectangle's top. The outer edge spans the full width 5 pixels above the
     * bottom. For example, (0, 100, 240, 80) gives an inner edge from x 30 to 210 at y 100 and an
     * outer edge from 0 to 240 at y 175.
     */
    public static void setBounds(int x, int y, int w, int h) {
        int bx = x;
        int by = y;
        int bw = w;
        int bh = h;
        GameState.boundsLeft = bx;
        GameState.boundsTop = by;
        GameState.boundsWidth = bw;
        GameState.boundsHeight = bh;
        GameState.innerLeft = GameState.boundsLeft + 30;
        GameState.innerTop = GameState.boundsTop;
        GameState.innerWidth = GameState.boundsWidth - 60;
        GameState.outerLeft = GameState.boundsLeft;
        GameState.outerTop = GameState.boundsTop + GameState.boundsHeight - 5;
        GameState.outerWidth = GameState.boundsWidth;
    }

    /**
     * Maps a depth and a lateral value onto the trapezoid set by setBounds and writes the result
     * to pointerX/pointerY. It needs outerTop to differ from innerTop, which means a bounds height
     * other than 5; otherwise the division throws.
     */
    public static void computeTrackPosition(int side, int mode, int value) {
        int track = side;
        int m = mode;
        int v = value;
        // In gameMode 4 the non-human side's depth is mirrored (528 - m), so that side's markings
        // are measured from the other edge.
        if (track != Game.humanSide && GameState.gameMode == 4)
            m = 528 - m;
        // Converts depth 0..528 into pixels below innerTop. With innerTop 100 and outerTop 175, m
        // = 528 gives 528 * 2 * 75 / 1056 = 75.
        int fraction = m * 2 * (GameState.outerTop - GameState.innerTop) / 1056;
        // width of the trapezoid at this depth, interpolated between the inner and outer edge
        int span = v * ((GameState.outerWidth * fraction + GameState.innerWidth * (GameState.outerTop - GameState.innerTop - fraction)) / (GameState.outerTop - GameState.innerTop));
        // Centres the result: the lateral offset is about v * width / 672 pixels from the
        // trapezoid's middle. With width 240 and v = 68: 16320 * 2 / 672 = 48, halved to 24, plus
        // 120 gives x 144.
        GameState.pointerX = (span * 2 / 672 >> 1) + (GameState.boundsWidth >> 1) + GameState.boundsLeft;
        // Adds a per-side vertical nudge: +5 (mode 4) or +2 for the non-human side, and -10 (mode
        // 4) or 0 for the human side.
        GameState.pointerY = GameState.innerTop + fraction + ((track != Game.humanSide) ? ((GameState.gameMode == 4) ? 5 : 2) : ((GameState.gameMode == 4) ? -10 : 0));
    }

    /**
     * Draws the gauge in the rectangle given to setBounds. It draws the trapezoid outline, then
     * two nested boxes and two arcs placed through computeTrackPosition. Each box corner comes
     * from pointerX/pointerY right after a call, so a coordinate must be copied out before the
     * next call overwrites it.
     */
    public static void drawGauge(int side, int x, int y, int w, int h) {
        int side2 = side;
        GameState.graphics.setClip(x, y, w, h);
        // The team artwork is drawn only in gameMode 4 and only after createTeamImages has made
        // iconImage.
        if (GameState.iconImage != null && GameState.gameMode == 4) {
            Level.mainLevel.spriteRenderer.drawRegion(GameState.graphics, 31, 0, 109, 40, 0, 0);
            GameState.drawImage(GameState.graphics, GameState.teamIcons[side2], 137, 44, 1, 1, 0);
            GameState.drawSideIcon(side2, 115, 42);
        }
        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.setClip(x, y, w, h);
        GameState.graphics.drawLine(GameState.innerLeft, GameState.innerTop, GameState.innerLeft + GameState.innerWidth, GameState.innerTop);
        GameState.graphics.drawLine(GameState.outerLeft, GameState.outerTop, GameState.outerLeft + GameState.outerWidth, GameState.outerTop);
        GameState.graphics.drawLine(GameState.innerLeft, GameState.innerTop, GameState.outerLeft, GameState.outerTop);
        GameState.graphics.drawLine(GameState.innerLeft + GameState.innerWidth, GameState.innerTop, GameState.outerLeft + GameState.outerWidth, GameState.outerTop);
        // Inner box: lateral ±68, from depth 476 to the trapezoid edge at depth 528.
        computeTrackPosition(side2, 476, -68);
        int x2 = GameState.pointerX;
        int y2 = GameState.pointerY;
        computeTrackPosition(side2, 528, -68);
        // The vertical sides end on outerTop for the human side and on innerTop for the other
        // side, rather than at the computed depth.
        GameState.graphics.drawLine(x2, y2, GameState.pointerX, (side2 == Game.humanSide) ? GameState.outerTop : GameState.innerTop);
        computeTrackPosition(side2, 476, 68);
        GameState.graphics.drawLine(x2, y2, GameState.pointerX, GameState.pointerY);
        x2 = GameState.pointerX;
        y2 = GameState.pointerY;
        computeTrackPosition(side2, 528, 68);
        GameState.graphics.drawLine(x2, y2, GameState.pointerX, (side2 == Game.humanSide) ? GameState.outerTop : GameState.innerTop);
        // Outer box: lateral ±189, from depth 358; its start point also anchors the arc.
        computeTrackPosition(side2, 358, -189);
        int x3 = GameState.pointerX;
        int y3 = GameState.pointerY;
        // The arc spans from just inside the outer box's left corner to the gauge centre, doubled
        // for symmetry, curving up (180) for the human side and down (-180) for the other.
        if (side2 == Game.humanSide)
            GameState.graphics.drawArc(x3 + 25, y3 - 5, 2 * ((GameState.boundsWidth >> 1) + GameState.boundsLeft - x3 - 25), 10, 0, 180);
        else
            GameState.graphics.drawArc(x3 + 18, y3 - 5, 2 * ((GameState.boundsWidth >> 1) + GameState.boundsLeft - x3 - 18), 10, 0, -180);
        computeTrackPosition(side2, 528, -189);
        GameState.graphics.drawLine(x3, y3, GameState.pointerX, (side2 == Game.humanSide) ? GameState.outerTop : GameState.innerTop);
        computeTrackPosition(side2, 358, 189);
        GameState.graphics.drawLine(x3, y3, GameState.pointerX, GameState.pointerY);
        x3 = GameState.pointerX;
        y3 = GameState.pointerY;
        computeTrackPosition(side2, 528, 189);
        GameState.graphics.drawLine(x3, y3, GameState.pointerX, (side2 == Game.humanSide) ? GameState.outerTop : GameState.innerTop);
        // A final half-ellipse sits on the edge away from the side's boxes: on the inner edge for
        // the human side and on the outer edge otherwise.
        if (side2 == Game.humanSide)
            GameState.graphics.drawArc((GameState.boundsWidth >> 1) + GameState.boundsLeft - 20, GameState.innerTop - 10, 40, 20, 0, -180);
        else
            GameState.graphics.drawArc((GameState.boundsWidth >> 1) + GameState.boundsLeft - 30, GameState.outerTop - 15, 60, 30, 0, 180);
    }

    /**
     * In phases 2 and 4, returns true while the phase's done flag is unset, or while the units
     * still differ in position with nothing saved, or while a unit has moved away from its saved
     * position. Phases 99 and 100 always return true and any other phase returns false.
     */
    public static boolean canContinue() {
        boolean r = false;
        if (GameState.turnPhase == 2)
            r = !GameState.phase2Done || ((Game.playerUnit.position != Game.enemyUnit.position) && !GameState.positionsSaved) || (GameState.positionsSaved && ((Game.enemyUnit.position != GameState.savedEnemyPosition) || (Game.playerUnit.position != GameState.savedPlayerPosition)));
        else if (GameState.turnPhase == 4)
            r = !GameState.phase4Done || ((Game.playerUnit.position != Game.enemyUnit.position) && !GameState.positionsSaved) || (GameState.positionsSaved && ((Game.enemyUnit.position != GameState.savedEnemyPosition) || (Game.playerUnit.position != GameState.savedPlayerPosition)));
        else if (GameState.turnPhase == 99)
            r = true;
        else if (GameState.turnPhase == 100)
            r = true;
        return r;
    }

    /**
     * When canContinue allows it, the turn continues; otherwise the active side is handed over, or
     * phase 4 ends by moving to phase 99. Any current sound is stopped in every case.
     */
    public static void advanceTurn() {
        if (canContinue()) {
            if (GameState.menuState != 139) ScreenDraw.resetState();
            GameState.pendingCode = 106;
            // turnCounter saturates at 255 instead of growing further.
            if (GameState.turnCounter < 255) GameState.turnCounter++;
        } else if (GameState.turnPhase == 4) {
            // Leaving phase 4 always gives the next turn to side 0 with the player unit active and
            // resets the turn timer.
            GameState.turnPhase = 99;
            Game.turnTimer = 0;
            Game.activeSide = 0;
            Game.playerUnit.hasTurn = true;
            Game.enemyUnit.hasTurn = false;
            EffectSpawner.spawn(8, Game.activeSide, 106496, 0);
        } else {
            // Flips the active side between 0 and 1 and toggles both units' hasTurn flags, so
            // exactly one stays set if exactly one was set before.
            Game.activeSide = 1 - Game.activeSide;
            Game.playerUnit.hasTurn = !Game.playerUnit.hasTurn;
            Game.enemyUnit.hasTurn = !Game.enemyUnit.hasTurn;
            EffectSpawner.spawn(2, Game.activeSide, 0, 1536);
            GameState.onSideChanged();
        }
        // stopSound may throw; errors are ignored so the turn change is never interrupted.
        try { stopSound(); } catch (Exception ignored) { }
    }

    /**
     * Copies a w x h region of sheetImage, starting at (srcX, srcY), to (x, y). It draws the whole
     * sheet offset and clips to the target rectangle. For example, srcX 32 and x 10 draw the sheet
     * at x -22, so column 32 lands on x 10.
     */
    public static void drawSheetRegion(int srcX, int srcY, int w, int h, int x, int y) {
        // In Game.state 11 the clip excludes the 24-pixel bands at the top and bottom that
        // drawFooter paints black.
        if (Game.state == 11)
            GameState.graphics.setClip(0, 24, 240, 256);
        else
            GameState.graphics.setClip(0, 0, 240, 304);
        GameState.graphics.clipRect(x, y, w, h);
        GameState.graphics.drawImage(GameState.sheetImage, x - srcX, y - srcY, 0);
    }

    /**
     * Builds two cached images from the two tile cursors: a 21x28 image with two icons stacked 14
     * pixels apart, and a 9x14 miniature with two small icons 7 pixels apart. drawGauge checks
     * iconImage before drawing in gameMode 4.
     */
    public static void createTeamImages() {
        // viewMode 2 skips creation, leaving any previous images in place.
        if (GameState.viewMode == 2) return;
        GameState.iconImage = Image.createImage(21, 28);
        GameState.offscreenGraphics = GameState.iconImage.getGraphics();
        // indexMode 0 uses the cursor values directly; any other mode maps them through teamIndex
        // first.
        if (GameState.indexMode == 0) {
            GameState.drawIcon(GameState.offscreenGraphics, GameState.tileCursor[0], 0, 0);
            GameState.drawIcon(GameState.offscreenGraphics, GameState.tileCursor[1], 0, 14);
        } else {
            GameState.drawIcon(GameState.offscreenGraphics, GameState.teamIndex[GameState.tileCursor[0]], 0, 0);
            GameState.drawIcon(GameState.offscreenGraphics, GameState.teamIndex[GameState.tileCursor[1]], 0, 14);
        }
        GameState.miniIconImage = Image.createImage(9, 14);
        GameState.offscreenGraphics = GameState.miniIconImage.getGraphics();
        GameState.offscreenGraphics.setColor(3804419);
        GameState.offscreenGraphics.setClip(0, 0, 9, 14);
        GameState.offscreenGraphics.fillRect(0, 0, 9, 14);
        if (GameState.indexMode == 0) {
            GameState.drawSmallIcon(GameState.offscreenGraphics, GameState.tileCursor[0], 0, 0);
            GameState.drawSmallIcon(GameState.offscreenGraphics, GameState.tileCursor[1], 0, 7);
            return;
        }
        GameState.drawSmallIcon(GameState.offscreenGraphics, GameState.teamIndex[GameState.tileCursor[0]], 0, 0);
        GameState.drawSmallIcon(GameState.offscreenGraphics, GameState.teamIndex[GameState.tileCursor[1]], 0, 7);
    }

    /**
     * Draws a button sprite. In gameMode 2 the mainLevel animation 22 + i is used. Otherwise
     * activeLevel is used, with an on/off animation pair per index: 0 gives 1/6, 1 gives 4/9, 2
     * gives 3/8, and any other index gives 2/7.
     */
    public static void drawButton(int x, int y, int i, boolean on) {
        int x1 = x;
        int y1 = y;
        int v = i;
        boolean v2 = on;
        Level vLevel = Level.activeLevel;
        if (GameState.gameMode == 2) {
            vLevel = Level.mainLevel;
            vLevel.setAnim(22 + v, true);
            if (v == 0) y1 += 2;
        } else if (v == 0) {
            vLevel.setAnim(v2 ? 1 : 6, false);
        } else if (v == 1) {
            vLevel.setAnim(v2 ? 4 : 9, false);
        } else if (v == 2) {
            vLevel.setAnim(v2 ? 3 : 8, false);
        } else {
            vLevel.setAnim(v2 ? 2 : 7, false);
        }
        // Only buttons that are on animate. In gameMode 2 they also need menuState 51, and they
        // advance only when counter % 4 is 2 or 3, which halves the frame rate.
        if (v2 && (GameState.gameMode != 2 || ((GameState.counter % 4 > 1) && GameState.menuState == 51)))
            vLevel.advanceFrame();
        vLevel.spriteRenderer.drawSprite(GameState.graphics, x1, y1, false, false, vLevel.frame, 0);
    }

    /**
     * Returns the number of '^'-separated segments. An empty string gives 1 and "a^b^c" gives 3.
     */
    public static int countSegments(String s) {
        String s2 = s;
        int total = 1;
        int pos = -1;
        while ((pos = s2.indexOf('^', pos + 1)) >= 0) total++;
        return total;
    }

    /**
     * Draws the footer, then a help text wrapped into a band sized to its line count. With 2 lines
     * and charHeights[2] = 14, the height is 42, the band starts at y 222 and the text at y 227.
     */
    public static void drawHud() {
        drawFooter((GameState.menuTimer < 2) ? 55 : 56, false);
        // blinkTimer cycles 0..15 and wraps to 0 after reaching 16.
        GameState.blinkTimer++;
        if (GameState.blinkTimer > 15) GameState.blinkTimer = 0;
        String txt = GameState.strings[Game.textIndex];
        int width = GameState.font.getWidth() + 10;
        // The text starts at the font width plus 10 and wraps within width 223.
        String wrapped = GameState.wrapText(txt, width, 223);
        int lines = countSegments(wrapped);
        int height = (lines + 1) * GameState.charHeights[2];
        // The background band is painted only while hudAnim is below 44.
        if (GameState.hudAnim < 44) {
            Dialog.fillBand(242 - height + 22, height, 50, 16739340);
            if (GameState.hudAnim >= 44) GameState.hudAnim = 43;
        }
        GameState.drawText(wrapped, width, 249 - height + 20, 8, 1, 1, 0, -1);
        Dialog.drawCursor(5, 271 - GameState.scrollOffset - height + 15, 0);
    }

    /**
     * Paints black 24-pixel bars at the top and bottom unless gameMode is 9, then draws the footer
     * label. Labels 55, 56 and 157 go at x 232, any other label index at x 8, and -1 draws none.
     */
    public static void drawFooter(int i, boolean flag) {
        int idxRender = i;
        boolean flag0 = flag;
        GameState.graphics.setClip(0, 0, 240, 304);
        GameState.graphics.setColor(0);
        if (GameState.gameMode != 9) {
            GameState.graphics.fillRect(0, 0, 240, 24);
            GameState.graphics.fillRect(0, 280, 240, (flag0) ? 24 : 24);
        }
        if (idxRender != -1) {
            if (idxRender == 55 || idxRender == 56 || idxRender == 157)
                GameState.drawImage(GameState.graphics, GameState.strings[idxRender], 232, 297, 2, 12, 0);
            else
                GameState.drawImage(GameState.graphics, GameState.strings[idxRender], 8, 297, 2, 9, 0);
        }
        // Label 358 is drawn at the left for label 56 (alongside it on the right), when
        // showBackLabel is set, or in viewMode 6 on text 341 or 330.
        if ((idxRender == 56) || Game.showBackLabel || (GameState.viewMode == 6 && (Game.textIndex == 341 || Game.textIndex == 330)))
            GameState.drawImage(GameState.graphics, GameState.strings[358], 8, 297, 2, 9, 0);
    }

    /**
     * Draws a 90-pixel range bar with a highlighted window and a moving marker, and advances the
     * marker. viewMode 6 lifts the whole bar by 20 pixels.
     */
    public static void updateScroll() {
        int oy = 0;
        if (GameState.viewMode == 6) oy = 20;
        // The bar is shown only when a ready unit is selected with a non-empty range and there is
        // no target, or the target's info value is 0. It also needs state 0 outside phase 99, or
        // scrollOverride.
        GameState.scrollVisible = ((Game.state == 0 && GameState.turnPhase != 99) || Game.scrollOverride) && (Unit.target == null || Unit.target.info.value == 0) && Unit.selected != null && Unit.selected.isReady() && Unit.rangeMin != Unit.rangeMax;
        if (GameState.viewMode == 6 && Game.stepIndex != 11 && Game.stepIndex != 29) GameState.scrollVisible = false;
        if (!GameState.scrollVisible) {
            if (Game.state == 0) {
                // When hidden in state 0, the marker is parked at the bar's midpoint (base + 45)
                // and set to sweep right next time.
                GameState.scrollDone = true;
                GameState.scrollX = GameState.scrollBase + 45;
            }
            return;
        }
        int h = GameState.scrollSprite.heights[2] - 2;
        int bw = GameState.scrollSpan = 90;
        // When paused with narrowBar, the bar shrinks to 54 pixels; startX is shifted by 18 later
        // to keep it centred.
        if (Game.isPaused() && Game.narrowBar) bw = GameState.scrollSpan -= 36;
        int denom = Unit.rangeMax - Unit.rangeMin;
        if (denom == 0) denom = 1;
        // The window covers 18432 range units (-9216 to +9216) scaled to bar pixels. With rangeMin
        // -36864 and rangeMax 36864: fillW = 22 and startX = base + 33.
        int fillW = 18432 * bw / denom;
        int startX = GameState.scrollBase + (bw * (0xFFFFDC00 - Unit.rangeMin) / denom);
        if (Game.isPaused() && Game.narrowBar) startX += 18;
        int fillX = startX;
        // Clips the window to the bar at both ends and keeps it at least 2 pixels wide.
        if (fillX + fillW > GameState.scrollBase + 90) fillW = GameState.scrollBase + 90 - fillX;
        if (fillX < GameState.scrollBase) {
            fillW = fillX + fillW - GameState.scrollBase;
            fillX = GameState.scrollBase;
        }
        if (fillW < 2) fillW = 2;
        int ex = fillX;
        if (ex - GameState.scrollBase > 90) ex = GameState.scrollBase + 90;
        if (Game.state != 6 && Game.state != 7) {
            GameState.graphics.setClip(GameState.scrollBase, GameState.scrollY - oy, GameState.scrollSprite.widths[2], GameState.scrollSprite.heights[2]);
            GameState.scrollSprite.drawFrame(GameState.graphics, 2, GameState.scrollBase, GameState.scrollY - oy, 0);
            GameState.graphics.setClip(0, 0, 240, 304);
            GameState.graphics.setColor(0);
            // Blacks out the bar to the left and right of the window, leaving only the window
            // showing the bar sprite.
            GameState.graphics.fillRect(GameState.scrollBase + 1, GameState.scrollY + 1 - oy, ex - GameState.scrollBase - 1, h);
            GameState.graphics.fillRect(ex + fillW, GameState.scrollY + 1 - oy, (GameState.scrollBase + GameState.scrollSprite.widths[2]) - (ex + fillW + 1), h);
            byte w = GameState.scrollSprite.widths[4];
            GameState.scrollSprite.drawFrame(GameState.graphics, 4, GameState.scrollX - ((w + 1) / 2), GameState.scrollY - 2 - oy, 0);
        }
        // The marker keeps sweeping unless Unit.phase is 3 or the selected unit is in mode 4, and
        // then only while state is 0 or subState is 10. It moves 9 pixels per call, reversing at
        // either end, so a full sweep takes 10 calls.
        if ((Unit.phase != 3 && (Unit.selected == null || Unit.selected.mode != 4)) || (Game.state != 0 && Game.subState != 10)) {
            GameState.scrollX += (GameState.scrollDone) ? 9 : -9;
            if (GameState.scrollX >= GameState.scrollBase + 90) {
                GameState.scrollX = GameState.scrollBase + 90;
                GameState.scrollDone = false;
            } else if (GameState.scrollX <= GameState.scrollBase) {
                GameState.scrollX = GameState.scrollBase;
                GameState.scrollDone = true;
            }
        }
    }

    public static void resetQueue() {
        // Clears every key field and both queue arrays; after this the queue is empty and dequeue
        // returns the cleared lastKey.
        GameState.keysHeld = GameState.keyFlags = GameState.keysPressed = GameState.keyTimer = GameState.keyRepeat = GameState.keysReleased = GameState.lastKey = 0;
        for (int i = 0; i < 6; i++) {
            GameState.queueCodes[i] = 0;
            GameState.queueTimes[i] = 0L;
        }
        GameState.readIndex = (byte) (GameState.writeIndex = 0);
    }

    // ring buffer of six entries; one slot stays free to tell full from empty
    public static boolean enqueue(int v) {
        int code = v;
        // A full queue refuses the code and returns false, so at most five codes wait. queueTimes
        // is not written here.
        if ((GameState.writeIndex + 1) % 6 == GameState.readIndex) return false;
        GameState.queueCodes[GameState.writeIndex] = code;
        GameState.writeIndex = (byte) ((GameState.writeIndex + 1) % 6);
        return true;
    }

    public static int dequeue() {
        // An empty queue returns lastKey rather than a sentinel, so callers cannot tell an empty
        // queue from a repeated key.
        if (GameState.writeIndex == GameState.readIndex) return GameState.lastKey;
        int c = GameState.queueCodes[GameState.readIndex];
        GameState.readIndex = (byte) ((GameState.readIndex + 1) % 6);
        return c;
    }

    // floor(log2(value)) by binary search over the bit positions
    public static int bitLength(int value) {
        int v = value;
        int bitPos;
        int limit;
        if (v >= 65536) { bitPos = 16; limit = 16777216; } else { bitPos = 0; limit = 256; }
        if (v >= limit) { bitPos += 8; limit <<= 4; } else { limit >>= 4; }
        if (v >= limit) { bitPos += 4; limit <<= 2; } else { limit >>= 2; }
        if (v >= limit) { bitPos += 2; limit <<= 1; } else { limit >>= 1; }
        if (v >= limit) { bitPos += 1; }
        return bitPos;
    }

    /**
     * Returns an integer between min and max, both included; reversed bounds are swapped.
     * randomRange(3, 5) takes the random value modulo 3 and adds 3.
     */
    public static int randomRange(int min, int max) {
        int min0 = min;
        int max0 = max;
        if (max0 == min0) return min0;
        if (max0 < min0) { int t = min0; min0 = max0; max0 = t; }
        return Math.abs(GameState.random.nextInt()) % (max0 - min0 + 1) + min0;
    }

    /**
     * Approximates the length of (a, b) as max + 0.375 * min using shifts. (300, 400) gives 700 -
     * 150 - 75 + 37 = 512, against an exact 500.
     */
    public static int approxHypot(int a, int b) {
        int x = a;
        int y = b;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int min = (x > y) ? y : x;
        int dx = x;
        return dx + y - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxMax(int a, int b) {
        int x = a;
        int y = b;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int big = (x < y) ? y : x;
        int small = (x < y) ? x : y;
        // Computes (246 * big + 102 * small) / 256, roughly 0.96 * big + 0.40 * small. The final
        // >> 8 applies to the whole sum. (400, 300) gives 129000 >> 8 = 503.
        return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    public static int approxMagnitude(int a, int b) {
        int x = a;
        int y = b;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        // Treats a and b as 8.8 fixed point: (x >> 8) * x is about x² in the same format, and sqrt
        // returns 8.8. (768, 1024) gives sqrt(6400) = 1280, that is 3, 4 → 5.0.
        return sqrt((x >> 8) * x + (y >> 8) * y);
    }

    public static int projectScreenOffset(int a, int b) {
        int x = a;
        int y = b;
        // Applies a fixed linear transform to (a, b), stretches the second component by 1.75 and
        // measures it with approxHypot. (1056, 0) gives (1584, -924) and a result of 1930.
        int dx = 1584 * x / 1056 + (1104 * y) / 672;
        int dy = ((-528) * x / 1056) + (368 * y) / 672;
        return approxHypot(dx, dy + (dy >> 1) + (dy >> 2));
    }

    /**
     * Tests a line through (x1, y1) whose normal points from (px, py) to (x2, y2). It returns true
     * when exactly one of those two points gives a strictly positive value, and a point on the
     * line counts as negative. For (0,0), (5,0) and (-5,0): 50 > 0 and -50 is not, so true.
     */
    public static boolean isOnOppositeSides(int x1, int y1, int x2, int y2, int px, int py) {
        int a1 = x1, b1 = y1, a2 = x2, b2 = y2, a3 = px, b3 = py;
        int A = a2 - a3, B = b2 - b3, C = a3 * a1 - a2 * a1 + b3 * b1 - b2 * b1;
        return A * a2 + B * b2 + C > 0 ^ A * a3 + B * b3 + C > 0;
    }

    public static boolean isNearSegment(int px, int py, int x1, int y1, int x2, int y2, int tol) {
        int a = px, b = py, c1 = x1, d1 = y1, c2 = x2, d2 = y2, d3 = tol;
        // A point equal to either endpoint is always near.
        if ((a == c1 && b == d1) || (a == c2 && b == d2)) return true;
        int A = c1 - c2, B = d1 - d2, C = c2 * a - c1 * a + d2 * b - d1 * b, g = d3;
        // s1 and s2 differ only when the point's projection onto the segment falls strictly
        // between the endpoints.
        boolean s1 = A * c1 + B * d1 + C > 0, s2 = A * c2 + B * d2 + C > 0;
        // The cross product equals distance times segment length. Comparing it with tol times
        // approxHypot tests distance ≤ tol, a little leniently because approxHypot can
        // overestimate. Segment (0,0)-(10,0), point (5,3), tol 3 gives 30 ≤ 30, so true.
        return s1 != s2 && Math.abs(-B * a + A * b + c2 * d1 - c1 * d2) <= g * approxHypot(A, B);
    }

    // Newton iteration for the square root of an 8.8 fixed-point value
    public static int sqrt(int n) {
        int num = n;
        if (num == 0) return 0;
        int cur = num;
        int prev = 0;
        while (true) {
            prev = cur;
            int next = (cur + num / cur * 256) >> 1;
            int diff = (cur >= next) ? (cur - next) : (next - cur);
            if (diff < 256) return prev;
            cur = next;
        }
    }

    /**
     * Reads the resource "/f7": a count byte, then count * 67 bytes of level data. Any exception
     * is swallowed and leaves levelCount or levelData as far as they got.
     */
    public static void loadData() {
        try {
            DataInputStream in = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
            GameState.levelCount = in.readByte();
            GameState.levelData = new byte[GameState.levelCount * 67];
            in.readFully(GameState.levelData);
            in.close();
        } catch (Exception ex) { }
    }

    public static void loadNames() {
        // nameTable is allocated once; entries whose teamIndex is -1 keep their previous value, or
        // null on a new table.
        if (GameState.nameTable == null) GameState.nameTable = new String[GameState.teamCount];
        for (int i = 0; i < GameState.teamCount; i++) {
            if (GameState.teamIndex[i] != -1) {
                // Team names are 14-byte records starting at offset 94 of saveData: a short and a
                // byte passed to Sfx.decode.
                int off = 94 + 14 * GameState.teamIndex[i];
                short c1 = GameState.readShort(GameState.saveData, off);
                off += 2;
                byte b1 = GameState.saveData[off];
                GameState.nameTable[i] = Sfx.decode(c1, b1);
            }
        }
    }

    public static void loadIndex() {
        // Loads saveData through Music.load when absent, then copies one byte per team into
        // teamStats column 0, using teamIndex as a direct offset.
        if (GameState.saveData == null) Music.load();
        for (int i = 0; i < GameState.teamCount; i++) GameState.teamStats[i][0] = GameState.saveData[GameState.teamIndex[i]];
    }

    public static String getString(int idx, int col) {
        int i = idx, j = col;
        // Records are 7 bytes from offset 1410, 16 per row. The short and the high nibble of the
        // following byte are passed to Sfx.decode.
        int off = 1410 + (i * 16 + j) * 7;
        short c = GameState.readShort(GameState.saveData, off);
        off += 2;
        int v = GameState.saveData[off] & 0xFF;
        return Sfx.decode(c, v >> 4);
    }

    /**
     * Scans columns 10 down to 0 of a row and returns the highest column whose record has low
     * nibble 4 at byte 4. It returns 8 when none match; columns 11..15 are never checked.
     */
    public static int findRow(int idx) {
        int i = idx;
        for (int j = 10; j >= 0; j--) {
            int off = 1410 + (i * 16 + j) * 7;
            off += 2;
            if ((byte) (GameState.saveData[off + 2] & 0xF) == 4) return j;
        }
        return 8;
    }

    public static void initSound() {
        System.out.println("initSound");
        // Loads sounds once; unloadSounds must null the player array before a reload.
        if (GameState.players != null) return;
        try {
            DataInputStream in = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            System.out.println("initSound111111111111");
            byte[] buf = new byte[4];
            in.read(buf);
            // The resource starts with a 4-byte count and a table of that many 4-byte offsets.
            // Each sound's length is the difference of consecutive offsets, and the sound bytes
            // are read one after another right after the table.
            int nSounds = GameState.readInt(buf, 0);
            byte[] table = new byte[nSounds << 2];
            in.readFully(table, 0, nSounds << 2);
            GameState.players = new Player[nSounds];
            InputStream bin = null;
            System.out.println("initSound222222222222");
            // the offset table holds one more entry than there are sounds to load
            for (int i = 0; i < nSounds - 1; i++) {
                System.out.println("SOND id         " + i + "         sound");
                // The final table entry only serves as the end offset, so players[nSounds - 1] is
                // never filled.
                int len = GameState.readInt(table, (i + 1) << 2) - GameState.readInt(table, i << 2);
                byte[] data = new byte[len];
                in.readFully(data, 0, len);
                if (i < -1) {
                    try {
                        bin = new ByteArrayInputStream(data);
                        // A failing player is reported and leaves its slot null while loading
                        // continues.
                        GameState.players[i] = Manager.createPlayer(bin, "audio/amr");
                        GameState.players[i].realize();
                        System.out.println("loaded amr " + i);
                    } catch (Exception e) { e.printStackTrace(); }
                } else if (i < 0) {
                    try {
                        bin = new ByteArrayInputStream(data);
                        GameState.players[i] = Manager.createPlayer(bin, "audio/x-wav");
                        GameState.players[i].realize();
                        System.out.println("loaded wav " + i);
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    try {
                        bin = new ByteArrayInputStream(data);
                        GameState.players[i] = Manager.createPlayer(bin, "audio/midi");
                        GameState.players[i].realize();
                        System.out.println("loaded midi " + i);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                // Each chunk's byte stream is closed once its player has been created.
                if (bin != null) { bin.close(); bin = null; }
            }
            in.close();
        } catch (Exception e) { System.out.println("Exception is " + e); }
        // Music.prepare runs even if reading failed partway.
        Music.prepare();
    }

    public static void releaseSound() {
        // Releases player 10 fully (stop, deallocate, close) and clears its slot, so a later
        // playSound(10) returns without playing.
        if (GameState.players[10] == null) return;
        try {
            GameState.players[10].stop();
            GameState.players[10].deallocate();
            GameState.players[10].close();
        } catch (Exception e) { e.printStackTrace(); }
        GameState.players[10] = null;
        System.gc();
    }

    /**
     * Closes every created player and drops the array, which lets initSound load again.
     */
    public static void unloadSounds() {
        if (GameState.players != null) {
            for (int i = 0; i < GameState.players.length; i++) {
                if (GameState.players[i] != null) {
                    try { GameState.players[i].close(); } catch (Exception e) { e.printStackTrace(); }
                }
                GameState.players[i] = null;
            }
            GameState.players = null;
        }
    }

    /**
     * Starts sound index once the guards pass, stopping the previous sound first. It expects
     * initSound to have created the player array.
     */
    public static void playSound(int index) {
        int idx = index;
        if (!GameState.soundEnabled || GameState.menuState == 132) return;
        if (idx < 0 || idx >= GameState.players.length) return;
        // In menuState 120 with volume below 4 and key flag 8192 set, sounds are muted.
        if ((GameState.volumeLevel < 4) && ((GameState.keyFlags & 8192) != 0) && (GameState.menuState == 120)) return;
        if (GameState.players[idx] == null) return;
        // Skips restarting a sound that is already playing; index 1 is also skipped while sound 10
        // plays.
        if ((GameState.currentSound == idx || ((idx == 1 || idx == 1) && GameState.currentSound == 10))
            && GameState.players[GameState.currentSound] != null &&
            GameState.players[GameState.currentSound].getState() == Player.STARTED) return;
        try {
            stopSound();
            GameState.currentSound = idx;
            int loops = 1;
            // Sound 0 loops three times; every other sound plays once.
            if (GameState.currentSound == 0) loops = 3;
            GameState.players[idx].setLoopCount(loops);
            GameState.players[idx].start();
            Thread.sleep(10);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void stopSound() throws Exception {
        // currentSound -1 means nothing is playing. It is reset to -1 even when the player had
        // already stopped.
        if (GameState.currentSound == -1 || GameState.players == null || GameState.players[GameState.currentSound] == null) return;
        if (GameState.players[GameState.currentSound].getState() == Player.STARTED) GameState.players[GameState.currentSound].stop();
        GameState.currentSound = -1;
    }

    /**
     * displayMode 0 returns a, 1 returns b, and any other mode returns c.
     */
    public static int selectByMode(int a, int b, int c) {
        int a0 = a, b1 = b, c2 = c;
        if (GameState.displayMode == 0) return a0;
        if (GameState.displayMode == 1) return b1;
        return c2;
    }

    /**
     * Repeated multiplication: power(3, 4) = 81. n ≤ 0 gives 1, and overflow wraps silently.
     */
    public static int power(int b, int n) {
        int r = 1;
        for (int i = 0; i < n; i++) r *= b;
        return r;
    }

    public static void resetStates() {
        GameState.slotTotal = 0;
        // Clears the first 8 columns of every teamStats row, unlike clearSlots, which stops at
        // teamCount rows. It also marks every nodeIndex entry -1.
        for (int i = 0; i < GameState.teamStats.length; i++) for (int j = 0; j < 8; j++) GameState.teamStats[i][j] = 0;
        for (int i2 = 0; i2 < GameState.nodeIndex.length; i2++) GameState.nodeIndex[i2] = -1;
    }

    public static void clearArrays() {
        for (int i = 0; i < GameState.primaryCounts.length; i++) GameState.primaryCounts[i] = 0;
        for (int i = 0; i < GameState.secondaryCounts.length; i++) GameState.secondaryCounts[i] = 0;
        for (int i = 0; i < GameState.tertiaryCounts.length; i++) GameState.tertiaryCounts[i] = 0;
        for (int i = 0; i < GameState.extraCounts.length; i++) GameState.extraCounts[i] = 0;
    }

    public static boolean isFlagSet(int bit) {
        int f = bit;
        // Flags 44..52 map to flagMask bits 0..8; for example flag 46 tests mask 4. Any other
        // number returns false.
        if (f >= 44 && f < 53) return (GameState.flagMask & (1 << (f - 44))) != 0;
        return false;
    }

    public static void saveRecord(boolean write, String name) {
        boolean w = write;
        String rsName = name;
        try {
            if (GameState.currentSlot <= 2) {
                // Both branches allocate the same 426-byte buffer; packSaveData and unpackSaveData
                // work on it.
                GameState.saveBuffer = new byte[426];
            } else {
                GameState.saveBuffer = new byte[426];
            }
            GameState.recordStore = RecordStore.openRecordStore(rsName, true);
            if (w) {
                // Writes overwrite record 1 when the store has records; otherwise a first record
                // is added, which becomes record 1 in a new store.
                if (GameState.recordStore.getNumRecords() > 0) {
                    GameState.packSaveData();
                    GameState.recordStore.setRecord(1, GameState.saveBuffer, 0, GameState.saveBuffer.length);
                } else {
                    GameState.packSaveData();
                    GameState.recordStore.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
                }
            } else if (GameState.recordStore.getNumRecords() > 0) {
                GameState.recordStore.getRecord(1, GameState.saveBuffer, 0);
                GameState.unpackSaveData();
                GameState.recordLoaded = true;
            }
            GameState.recordStore.closeRecordStore();
            // The buffer is dropped after each save or load; the error path leaves it allocated
            // and only tries to close the store.
            GameState.saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (GameState.recordStore != null) GameState.recordStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    public static void allocateBuffers() {
        // The grid is (teamCount / 2) squared: 16 teams give an 8x8 grid and 16 flag bytes.
        GameState.tileGrid = new byte[GameState.teamCount >> 1][GameState.teamCount >> 1];
        GameState.tileFlags = new byte[GameState.teamCount];
    }

    public static void clearSlots() {
        GameState.slotTotal = 0;
        for (int i = 0; i < GameState.teamCount; i++)
            for (int j = 0; j < 8; j++)
                GameState.teamStats[i][j] = 0;
    }

    public static void resetIndices() {
        // Marks every team slot empty; loadNames skips entries that hold -1.
        for (int i = 0; i < GameState.teamCount; i++) GameState.teamIndex[i] = -1;
    }

    public static void queueSelectedCard() {
        int k = GameState.currentSlot;
        // Each slot k owns the pair cardQueue[2k] and cardQueue[2k + 1]: the value 1 and the team
        // index under the first tile cursor.
        GameState.cardQueue[k * 2] = 1;
        GameState.cardQueue[k * 2 + 1] = GameState.teamIndex[GameState.tileCursor[0]];
        GameState.cardCursor = k;
        Font.update(true);
    }
}
