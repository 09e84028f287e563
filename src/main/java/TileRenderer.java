/**
 * Renders the tile-based field/terrain layer.
 * The ground is composed of 16x16-pixel tiles. Two tile layers are drawn
 * (base layer and overlay/foreground layer), each with two flag bits per
 * tile packed as bit masks that select the drawing transform.
 */
public final class TileRenderer {

    /**
     * Renders the visible tile region for the current viewport position.
     * Incrementally redraws only newly-exposed strips on each side;
     * performs a full redraw when GameState.forceRedraw is set.
     * After tiles, copies the 256x336 region-buffer onto the screen.
     */
    public static void updateViewport(int panX, int panY) {
        int tx0 = panX >> 4;
        int ty0 = panY >> 4;
        // The visible range is 240x320 pixels, so tx1/ty1 are the tiles holding the last pixel
        // column/row plus one; e.g. panX=20 gives tiles 1..16.
        int tx1 = (panX + 240) >> 4;
        int ty1 = (panY + 320) >> 4;

        if (GameState.forceRedraw) {
            GameState.forceRedraw = false;
            drawTileRegion(tx0, ty0, tx1, ty1);
            GameState.lastTx0 = tx0; GameState.lastTy0 = ty0; GameState.lastTx1 = tx1; GameState.lastTy1 = ty1;
        } else {
            // Incremental horizontal scroll: draw only the new columns
            if (GameState.lastTx0 != tx0 || GameState.lastTx1 != tx1) {
                int fillX0, fillX1;
                // Scrolling right or down exposes columns past the old right edge; otherwise the
                // new strip lies left of the old left edge.
                if (GameState.lastTx0 < tx0 || GameState.lastTx1 < tx1) {
                    // Assumes a scroll of less than a full view between calls; a larger jump
                    // leaves the columns between tx0 and the old edge undrawn.
                    fillX0 = GameState.lastTx1 + 1; fillX1 = tx1;
                } else {
                    fillX0 = tx0; fillX1 = GameState.lastTx0 - 1;
                }
                // Only the new columns are drawn, over the full new row range, because the
                // circular buffer keeps the old ones.
                drawTileRegion(fillX0, ty0, fillX1, ty1);
                GameState.lastTx0 = tx0; GameState.lastTx1 = tx1;
            }
            // Incremental vertical scroll: draw only the new rows
            if (GameState.lastTy0 != ty0 || GameState.lastTy1 != ty1) {
                int fillY0, fillY1;
                if (GameState.lastTy0 < ty0 || GameState.lastTy1 < ty1) {
                    fillY0 = GameState.lastTy1 + 1; fillY1 = ty1;
                } else {
                    fillY0 = ty0; fillY1 = GameState.lastTy0 - 1;
                }
                // Runs after the column update, so a diagonal scroll redraws the corner tiles
                // twice, which is harmless.
                drawTileRegion(tx0, fillY0, tx1, fillY1);
                GameState.lastTy0 = ty0; GameState.lastTy1 = ty1;
            }
        }

        // Copy the 256x336 region buffer to screen, handling wraparound
        int sx0 = panX % 256;
        // The back buffer is a 256x336 ring (16 and 17 tiles), one tile wider and taller than the
        // screen so the partial tiles at both edges fit.
        int sy0 = panY % 336;
        int sx1 = (panX + 240) % 256;
        int sy1 = (panY + 320) % 336;

        // If the right edge has not wrapped past 256 the source is one contiguous span; otherwise
        // it is split into two pieces placed side by side on screen.
        if (sx1 > sx0) {
            if (sy1 > sy0) {
                GameGraphics.clipAndDrawImage(sx0, sy0, 240, 320, 0, 0);
            } else {
                // Vertical wrap: the bottom of the ring fills the top of the screen, the top of
                // the ring fills the rest. E.g. panY=100 gives sy0=100, sy1=84, drawn as 236 rows
                // then 84.
                GameGraphics.clipAndDrawImage(sx0, sy0, 240,   320 - sy1, 0, 0);
                GameGraphics.clipAndDrawImage(sx0, 0,   240,   sy1,        0, 320 - sy1);
            }
        } else if (sy1 > sy0) {
            GameGraphics.clipAndDrawImage(sx0, sy0, 240 - sx1, 320,   0,       0);
            GameGraphics.clipAndDrawImage(0,   sy0, sx1,       320,   240 - sx1, 0);
        } else {
            // Both axes wrap, so the four ring corners are mapped to the four screen quadrants.
            GameGraphics.clipAndDrawImage(sx0, sy0, 240 - sx1, 320 - sy1, 0,       0);
            GameGraphics.clipAndDrawImage(sx0, 0,   240 - sx1, sy1,         0,       320 - sy1);
            GameGraphics.clipAndDrawImage(0,   sy0, sx1,       320 - sy1,   240 - sx1, 0);
            GameGraphics.clipAndDrawImage(0,   0,   sx1,       sy1,         240 - sx1, 320 - sy1);
        }
        // Restores the full-screen clip narrowed by the partial copies.
        GameState.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws tiles for the rectangular tile range [x0..x1] x [y0..y1].
     * Iterates each cell, reading the base tile, the overlay tile
     * and four flag bit layers.
     */
    private static void drawTileRegion(int x0, int y0, int x1, int y1) {
        // The map is 180 tiles wide in row-major order; rowWrap skips the tiles outside [x0..x1]
        // to reach the next row's x0.
        int tileIdx = y0 * 180 + x0;
        int rowWrap  = 179 - x1 + x0;
        // Buffer coordinates wrap the same way as the ring read in updateViewport, so a tile lands
        // at the spot later copied to the screen.
        int tilePy   = (y0 << 4) % 336;
        int tilePx   = (x0 << 4) % 256;

        for (int tyi = y0; tyi <= y1; tyi++) {
            int col = tilePx;
            for (int txi = x0; txi <= x1; txi++) {
                byte baseCode;
                byte overlayCode;
                byte bitLayer0;
                byte bitLayer1;
                byte bitLayer2;
                byte bitLayer3;

                baseCode    = GameState.tileData[tileIdx];
                // tileData layout: 12240 base bytes (180x68), 12240 overlay bytes, then four bit
                // planes of 1530 bytes each, one bit per tile.
                overlayCode = GameState.tileData[12240 + tileIdx];
                bitLayer0   = GameState.tileData[24480 + (tileIdx >> 3)];
                bitLayer1   = GameState.tileData[24480 + (tileIdx >> 3) + 1530];
                bitLayer2   = GameState.tileData[24480 + (tileIdx >> 3) + 3060];
                bitLayer3   = GameState.tileData[24480 + (tileIdx >> 3) + 4590];

                // Draw base tile
                if (baseCode != -1) {
                    int frame = SpriteManager.getFrame(
                            (bitLayer0 & (1 << (tileIdx % 8))) != 0,
                            (bitLayer1 & (1 << (tileIdx % 8))) != 0);
                    // The base tileset sheet is 5 tiles wide; e.g. code 12 is row 2, column 2,
                    // i.e. pixels (32,32).
                    int tileRow = (baseCode & 0xFF) / 5;
                    int tileCol = (baseCode & 0xFF) - tileRow * 5;
                    tileCol = tileCol << 4;
                    tileRow = tileRow << 4;
                    // The clip limits the full-sheet drawImage to a single 16x16 cell.
                    GameState.bufferGraphics.setClip(col, tilePy, 16, 16);
                    // Frame 0 draws the untransformed sheet shifted under the clip, avoiding
                    // drawRegion; other frames need drawRegion's transform.
                    if (frame == 0) {
                        GameState.bufferGraphics.drawImage(GameState.tileImageA, col - tileCol, tilePy - tileRow, 0);
                    } else {
                        GameState.bufferGraphics.drawRegion(GameState.tileImageA,
                                tileCol, tileRow, 16, 16, frame, col, tilePy, 0);
                    }
                }

                // Draw overlay tile
                if (overlayCode != -1) {
                    int frame = SpriteManager.getFrame(
                            (bitLayer2 & (1 << (tileIdx % 8))) != 0,
                            (bitLayer3 & (1 << (tileIdx % 8))) != 0);
                    // The overlay sheet is 8 tiles wide, unlike the 5-wide base sheet.
                    int tileRow = (overlayCode & 0xFF) / 8;
                    int tileCol = (overlayCode & 0xFF) - tileRow * 8;
                    tileCol = tileCol << 4;
                    tileRow = tileRow << 4;
                    GameState.bufferGraphics.setClip(col, tilePy, 16, 16);
                    if (frame == 0) {
                        GameState.bufferGraphics.drawImage(GameState.tileImageB, col - tileCol, tilePy - tileRow, 0);
                    } else {
                        GameState.bufferGraphics.drawRegion(GameState.tileImageB,
                                tileCol, tileRow, 16, 16, frame, col, tilePy, 0);
                    }
                }

                col += 16;
                // Columns wrap at the 256-pixel ring width, matching the % 256 used for the
                // starting column.
                if (col >= 256) col -= 256;
                tileIdx++;
            }
            tileIdx += rowWrap;
            tilePy += 16;
            if (tilePy >= 336) tilePy -= 336;
        }
    }
}
