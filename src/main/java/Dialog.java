/**
 * Draws the game's menus and HUD pieces (message lines, scrolling ticker, progress bars, gauges,
 * dots, beveled boxes, wipes, a starfield, a banner and unit figures) and handles tile swapping in
 * the slot table. Every method is static and works through the shared GameState, Level, Unit and
 * SoundEffect fields instead of returning data, so callers must have set the graphics context,
 * camera and timing fields first. Most drawing methods set a clip and finish by restoring the full
 * 240x304 screen clip; drawIcon and drawGauge leave their clip in place. The per-frame counters
 * they advance (scrollX, wipeStep, blink, star positions) persist between calls, so each method is
 * meant to be called once per frame.
 */
public final class Dialog
{
    public static void openMenu(int index, int reset)
    {
        // The level of kind 16 is built once and reused; a later call only rebuilds it if another
        // level of a different kind has replaced it.
        if (GameState.level == null || GameState.level.kind != 16)
        {
            GameState.level     = new Level();
            GameState.level.kind = 16;
            GameState.level.effect = new SoundEffect();
            GameState.level.effect.channels = 16;
            GameState.level.effect.load(GameState.strings[433]);
        }
        // reset == 0 selects state 1 and advances it one update; any other value selects state 0
        // without an update. reset is also passed on to drawCharacter as its last argument.
        if (reset == 0)
        {
            GameState.level.setState(1,  false);
            GameState.level.update();
        }
        else
        {
            GameState.level.setState(0, true);
        }
        GameState.level.effect.drawCharacter(GameState.graphics,
                120, 122, false, false,
                GameState.level.heading, reset);
    }

    // decKey / incKey が押されていれば value を1つ増減し、clamp で補正して返す
    public static int stepValue(int decKey, int incKey, int value, int clamp, boolean redraw)
    {
        // When both keys are held, the decrement wins, because the held check on decKey is made
        // first.
        if (GameState.isKeyHeld(decKey) || GameState.isKeyHeld(incKey))
        {
            value = GameState.isKeyHeld(decKey) ? value - 1 : value + 1;
            // The stepped value is passed through Font.nextFrame with clamp before it is returned.
            value = Font.nextFrame(value, clamp);
            // redraw can only set redrawFlag to true, never clear it; a false redraw leaves the
            // flag as it was.
            GameState.redrawFlag = redraw ? true : GameState.redrawFlag;
        }
        return value;
    }

    // スロット sourceTile と targetTile の中身を入れ替える
    public static void placeTile(int position, int sourceTile, int targetTile)
    {
        // Swapping a slot with itself, or two slots that are both 11 or higher, does nothing.
        if (sourceTile == targetTile || (sourceTile >= 11
                                        && targetTile >= 11))
            return;

        // Putting the smaller index first lets every later check assume sourceTile < targetTile.
        if (sourceTile > targetTile)
        {
            int tmp = sourceTile;
            sourceTile = targetTile;
            targetTile = tmp;
        }

        // Each position owns a block of 16 bytes in GameState.slots, starting at position * 16.
        int offset = position * 16;

        // 移動先が 11 以上のスロットで、移動できない状態なら何もしない
        if (   targetTile >= 11
                && (GameState.locked[position] == 0
                    || (GameState.slots[offset + targetTile] >= 32
                        || Game.players[position].cards[sourceTile].flagged != 0)))
        {
            return;
        }
        // Slots that are multiples of 11 may only pair with each other. For example, 0 and 3 give
        // 0 % 11 == 0 and 11 * 14 = 154, with 154 % 121 = 33, so the move is rejected; 0 and 11
        // give 11 * 22 = 242 = 2 * 121, so it goes on.
        if ( sourceTile*targetTile%11 == 0 &&
                (sourceTile+11)*(targetTile+11)
                    %(11*11) != 0)
        {
            return;
        }
        // For any position other than 1, when not paused, moveCard does the whole job and the slot
        // table below is never touched.
        if (position != 1 && !GameState.pauseFlag)
        {
            GameState.moveCard(position, sourceTile, targetTile);
            return;
        }
        // This paused path uses slot indices without the position offset, calls moveCard for
        // position 0, and resets both cards of currentPlayer afterwards.
        if (position != 1 && targetTile < 11)
        {
            // Both bytes are read before moveCard, so the relinking below works from the values as
            // they were before the move.
            byte source = GameState.slots[sourceTile];
            byte target = GameState.slots[targetTile];
            GameState.moveCard(0, sourceTile, targetTile);
            // 移動元の参照先を付け替える
            if (source >= 11)
            {
                GameState.slots[source] = (byte) targetTile;
                GameState.slots[targetTile] = source;
                GameState.slots[sourceTile] = target >= 11?
                        target : (byte) sourceTile;
            }
            // 移動先の参照先を付け替える
            if ( target >= 11 )
            {
                GameState.slots[target] = (byte) sourceTile;
                GameState.slots[sourceTile] = target;
                GameState.slots[targetTile] = source >= 11?
                        source : (byte) targetTile;
            }
            Game.currentPlayer.cards[sourceTile].reset();
            Game.currentPlayer.cards[targetTile].reset();
            return;
        }
        // Counts how many of slots 11 to 15 in this block hold a value below 11 or of 32 and up;
        // the loop stops once the count reaches 3.
        int enemyCount = 0;
        for (int i = 0 ; i < 5 ; i++)
        {
            if (( GameState.slots[offset+11+i] < 11
                    || GameState.slots[offset+11+i] >= 32
                )
            )
            {
                enemyCount++;
            }
            if ( enemyCount > 2 )
                break;
        }
        // With three or more such slots, a slot holding a value below 11 may not be exchanged with
        // one holding a value above 10.
        if (enemyCount > 2
             && GameState.slots[offset+sourceTile] < 11
             && GameState.slots[offset+targetTile] >  10)
        {
            return;
        }

        // node is assigned inside the condition, so it always holds the source slot's value, even
        // when the branch is skipped.
        byte node;
        // 移動元が別スロットを参照している場合は参照先の値と入れ替える
        if ( (node = GameState.slots[offset+sourceTile]) >  10 )
        {
            if (node != targetTile)
            {
                // The source slot takes the value stored at index node, and slot node is set to
                // its own index.
                GameState.slots[offset+sourceTile] = GameState.slots[offset+node];
                GameState.slots[offset+node]       = node;
            }
        }
        // If the target slot holds a value below 11, moveCard receives the two stored values, not
        // the slot indices; otherwise the two bytes are swapped directly.
        if ( node != targetTile && GameState.slots[offset+targetTile] < 11)
        {
            GameState.moveCard(position, GameState.slots[offset+sourceTile], GameState.slots[offset+targetTile]);
        }
        else
        {
            byte tmp = GameState.slots[offset+sourceTile];
            GameState.slots[offset+sourceTile] = GameState.slots[offset+targetTile];
            GameState.slots[offset+targetTile] = tmp;
        }
        // lastFocus is only updated on this final path; all earlier returns leave it unchanged.
        GameState.lastFocus = position;
    }

    // state が 1 ならオン画像、それ以外はオフ画像を描く
    public static void drawIcon(int x, int y, int state)
    {
        // The clip is left at the icon's rectangle after drawing, so later drawing by the caller
        // is also clipped to it.
        GameState.graphics.setClip(x, y, GameState.iconWidth, GameState.iconHeight);
        if (state == 1)
            GameState.graphics.drawImage(GameState.iconOn,  x, y, 0);
        else
            GameState.graphics.drawImage(GameState.iconOff, x, y, 0);
    }

    /**
     * Clears the screen with backdrop sprite 0 and draws a trimmed message near the top, then
     * optional bottom-corner labels whose frame and string depend on menuMode.
     */
    public static void drawMessage(String msg, boolean top, boolean bottom)
    {
        Backdrop.drawSprite(0, 0);
        clipToScreen();

        msg = msg.trim();
        // The message goes to x = 238 with alignment argument 4 when half its width added to 146
        // passes 238, and to x = 5 with argument 1 otherwise. A width of 190 gives 146 + 95 = 241
        // and goes right; a width of 184 gives exactly 238 and goes left.
        int width = Font.stringWidth(msg, 0);
        if (146 + width / 2 > 238)
        {
            GameState.drawText(GameState.graphics,msg, 238, 5,
                    0, 4, 0);
        }
        else
        {
            GameState.drawText(GameState.graphics,msg,   5, 5,
                    0,     1, 0);
        }

        // Menu mode 3, or mode 124 while paused, moves both corner frames up by 3 effect indices
        // (to 11 and 10 instead of 8 and 7).
        int base = (GameState.menuMode == 3 || (GameState.menuMode == 124 && GameState.pauseFlag)) ? 3 : 0;

        // top draws effect frame base+8 and the label at x = 213; the label is string 357 in menu
        // mode 114 and string 212 otherwise.
        if ( top )
        {
            Level.hudLevel.effect.drawEffect(GameState.graphics, base+8,  0, 0, 285, 0, 0);
            GameState.drawText(GameState.graphics, GameState.strings[ GameState.menuMode==114 ?
                                                                      357 : 212],
                                                                        213, 303,
                                                                        1,
                                                                        10,
                                                                        0);
        }

        // bottom draws effect frame base+7 and the label at x = 27; the label is string 18 in menu
        // mode 120 and string 211 otherwise.
        if ( bottom )
        {
            Level.hudLevel.effect.drawEffect(GameState.graphics, base + 7, 0, 0, 285, 0, 0);
            GameState.drawText(GameState.graphics, GameState.strings[ GameState.menuMode==120 ?
                                                                      18 : 211],
                                                                        27, 303, 
                                                                        1, 
                                                                        10, 
                                                                        0);
        }
    }

    /**
     * Draws the ticker strip and moves its text 3 pixels left on each call, so the scroll speed
     * depends on how often it is called.
     */
    public static void drawScrollBar()
    {
        GameState.graphics.setClip(0, 0, 240, 304);
        GameState.graphics.setColor(0x000000);
        // The 17-pixel black band from y = 27 frames a 15-pixel colored band from y = 28; its
        // color depends on whether screenState is 4.
        GameState.graphics.fillRect(0, 27, 240, 17);
        GameState.graphics.setColor( GameState.screenState==4 ?
                                            4766212 : 1515606);
        GameState.graphics.fillRect(0, 28, 240, 15);
        GameState.graphics.setClip(0, 28, 240, 15);
        // drawText returns the width of the drawn text, which is stored and used for the wrap test
        // below.
        GameState.scrollWidth = GameState.drawText(
                                                      GameState.graphics,
                                                      GameState.scrollText,
                                                      GameState.scrollX,
                                                      35,
                                                      2,
                                                      17,
                                                      0);
        GameState.scrollX = GameState.scrollX - 3;
        // The test comes after the shift. With a width of 100 and scrollX at -98, the text is
        // drawn at -98, scrollX becomes -101, and -101 + 100 = -1 < 0, so the text restarts at the
        // right edge (240) and scrollWrapped is set.
        if (GameState.scrollX + GameState.scrollWidth < 0)
        {
            GameState.scrollX = 240;
            GameState.scrollWrapped = true;
        }
        GameState.graphics.setClip(0,0,240,304);
    }

    /**
     * Fills size * value / max pixels of a bar size pixels wide. max must not be zero, and value
     * is only clamped from above.
     */
    public static void drawProgressBar(int x, int y, int size, int value, int max)
    {
        GameState.graphics.setClip(0, 0, 240, 304);
        if (GameState.thickBar)
        {
            GameState.graphics.setColor(1515606);      // バーの背景色
            // Inside this branch thickBar is true, so these expressions always give a bar height
            // of 2 and a frame height of 5.
            GameState.graphics.fillRect(x, y+2, size, 1 + (GameState.thickBar ? 1 : 0));
            GameState.graphics.setColor(16742144);
            value = value > max? max : value;   // value は max 以上が指定された場合は満杯分だけにする
            // Integer division rounds down: size 60, value 30, max 40 fills 1800 / 40 = 45 pixels.
            GameState.graphics.fillRect(x, y+2, size*value/max, 1 + (GameState.thickBar ? 1 : 0));
            GameState.graphics.setColor(13421772);   // バーの枠の色
            GameState.graphics.drawRect(x-2, y, size+3, 4 + (GameState.thickBar ? 1 : 0));
        }
        else
        {
            GameState.graphics.setColor(16777215);   // バーの背景
            GameState.graphics.fillRect(x, y, size, 4);
            GameState.graphics.setColor(0);
            GameState.graphics.drawRect(x, y, size-1, 3);
            GameState.graphics.setColor(16742144);
            value = value > max? max : value;   // value は max 以上が指定された場合は満杯分だけにする
            // The fill starts one pixel inside the black frame and is 2 pixels shorter than the
            // scaled length, so it stays inside the frame.
            GameState.graphics.fillRect(x+1, y+1, size*value/max-2, 2);
        }
    }

    /**
     * Draws a panel frame with either two effects or one, then the title; value, padding and max
     * are passed straight to drawText as its last three arguments.
     */
    public static void drawTitledPanel(int x, int y, String title, int value, int max, int padding, boolean noAnimated)
    {
        GameState.graphics.setClip(0, 0, 240, 304);

        if ( noAnimated )
        {
            Level.hudLevel.effect.drawEffect(GameState.graphics, 16, 1, x, y, 0, 0);
            Level.hudLevel.effect.drawEffect(GameState.graphics, 14,      0, x + 40, y + 2, 0, 0);
        }
        else
        {
            Level.hudLevel.effect.drawEffect(GameState.graphics, 31,     0, x+28, y+1, 0, 0);
        }

        // The title sits 6 pixels below y when value is 2, and 5 pixels below otherwise.
        y = value==2? y + 6 : y + 5;
        // Bit 2 of padding replaces x with 120, the middle of the 240-pixel screen.
        if ((padding & 2) != 0)
        {
            GameState.drawText(GameState.graphics, title, 120, y, value, padding, max);
        }
        else
        {
            GameState.drawText(GameState.graphics, title,   x, y, value, padding, max);
        }
    }

    /**
     * Draws a row of ten 5x5 cells 6 pixels apart; the first level cells are filled. A level of 10
     * or more fills all of them, and 0 or less fills none.
     */
    public static void drawDots(int x, int y, int mode, int level )
    {
        int color   = mode == 0?  0x0000ff : 0xffff00;  // 塗り色
        // The color changes by 0x18 in the green byte per cell. Mode 0 runs up from blue (cell 3
        // is 0x0048ff); any other mode runs down from yellow (cell 9 is 0xffff00 - 0xd800 =
        // 0xff2700). Nine steps move green by at most 0xd8, so the change never carries into the
        // red byte.
        int step    = mode == 0? 0x001800 : -(0x001800);   // 色の変化ステップ

        // The 63x7 clip, starting one pixel up and left, covers the outer 60x6 rectangle and the
        // extra line at x + 60.
        GameState.graphics.setClip(x - 1, y - 1, 63, 7);
        for (int i = 0; i < 10; i++)
        {
            if ( i < level )
            {
                GameState.graphics.setColor(color + i*step);
                GameState.graphics.fillRect(x + i*6, y, 5, 5);
            }
            GameState.graphics.setColor(0);
            // Every cell gets its black side lines, filled or not, so empty cells still show as
            // slots.
            GameState.graphics.drawLine(x + i*6, y, x + i*6, y+5-1);
            GameState.graphics.drawLine(x + i*6+5, y, x + i*6+5, y+5-1);
        }
        GameState.graphics.setColor(0);
        GameState.graphics.drawLine(x+61-1, y-1, x+61-1, y+5);
        GameState.graphics.drawRect(x-1, y-1, 60, 6);
        GameState.graphics.setClip(0,0,240,304);
    }

    private static void clipToScreen()
    {
        GameState.graphics.setClip(0, 0, 240, 304);
    }

    public static void drawBox(int width, int height, int x, int y, int radius, int color)
    {
        // With shadowColor 0 only the outline is drawn, in color, with no body fill and no drop
        // shadow.
        drawBeveledBox(width, height, x, y, radius, 0, color, 0);
    }

    /**
     * width and height are used as the top-left corner and x and y as the spans between the cut
     * corners, so the box reaches from (width, height) to (width + x + radius, height + y +
     * radius). Each corner is cut by radius pixels.
     */
    public static void drawBeveledBox(int width, int height, int x, int y, int radius, int frameColor, int fillColor, int shadowColor)
    {
        // A positive shadowColor fills the body in frameColor first; the outline is then black
        // when shadowColor is 2, and fillColor otherwise.
        if (shadowColor > 0)
        {
            clipToScreen();
            GameState.graphics.setColor(frameColor);

            // 中矩形塗りつぶし
            GameState.graphics.fillRect(width + radius, height, x - radius, radius + y);
            GameState.graphics.fillRect(width, height + radius, x + radius, y - radius);

            // 四隅の三角形塗りつぶし
            GameState.graphics.fillTriangle(width+radius, height, width,            height+radius, width+radius, height+radius);
            // The four triangles fill the cut corners that the two overlapping rectangles leave
            // open.
            GameState.graphics.fillTriangle(width,        height+y, width+radius,   height+y,  width+radius,   height+radius+y);
            GameState.graphics.fillTriangle(width+x, height,        width+x,          height+radius,x+radius+width,   height+radius);
            GameState.graphics.fillTriangle(width+x, height+y+radius, width+x,        height+y,    x+radius+width,    height+y);

            // 枠線の色
            GameState.graphics.setColor(shadowColor == 2? 0 : fillColor);
        }
        else
        {
            GameState.graphics.setColor(fillColor);
        }

        // アウトライン描画
        GameState.graphics.drawLine(width+radius,   height,            width+x,         height);
        GameState.graphics.drawLine(width+radius+1, height-1,          width+x-1,       height-1);

        GameState.graphics.drawLine(width+radius,   height,            width,           height+radius);
        GameState.graphics.drawLine(width+radius-1, height,            width,           height+radius-1);

        GameState.graphics.drawLine(width,          height+radius,     width,           height+y);
        GameState.graphics.drawLine(width-1,        height+radius+1,   width-1,         height+y-1);

        GameState.graphics.drawLine(width,          height+y,          width+radius,    height+radius+y);
        GameState.graphics.drawLine(width,          height+y+1,        width+radius-1,  height+radius+y);

        GameState.graphics.drawLine(width+x,        height,            width+radius+x,  height+radius);
        GameState.graphics.drawLine(width+x+1,      height,            width+x+radius,  height+radius-1);

        GameState.graphics.drawLine(width+x+radius, height+radius,     width+x+radius,  height+y);
        GameState.graphics.drawLine(width+x+radius+1, height+radius+1, width+x+radius+1, height+y-1);

        GameState.graphics.drawLine(width+x+radius, height+y,          width+x,         height+y+radius);
        GameState.graphics.drawLine(width+x+radius, height+y+1,        width+x+1,       height+y+radius);

        GameState.graphics.drawLine(width+radius,   height+y+radius,   width+x,         height+y+radius);
        GameState.graphics.drawLine(width+radius+1, height+y+radius+1, width+x-1,       height+y+radius+1);


        // 影
        GameState.graphics.setColor(5525841);
        // Only shadowColor 1 adds the 2-pixel drop shadow along the right and bottom edges.
        if (shadowColor == 1)
        {
            GameState.graphics.drawLine(width+x+2, height+1, width+x+2,    y+height+2);
            GameState.graphics.drawLine(width+x+3, height+1, width+x+3,    y+height+2);
            GameState.graphics.drawLine(width+1,   height+y+2, width+1+x+2,height+y+2);
            GameState.graphics.drawLine(width+1,   height+y+3, width+1+x+2,height+y+3);
        }
        GameState.graphics.setClip(0, 0, 240, 304);
    }

    // 3x3 の点を塗り、上下左右に枠線を引く
    public static void drawMarker(int x, int y, int fillColor, int frameColor)
    {
        GameState.graphics.setColor(fillColor);
        GameState.graphics.fillRect(x, y, 3, 3);
        GameState.graphics.setColor(frameColor);
        // Each border line is one pixel outside the 3x3 square and 3 pixels long, so the four
        // corner pixels are left undrawn.
        GameState.graphics.drawLine(x-1, y,   x-1, y+2);
        GameState.graphics.drawLine(x+3, y,   x+3, y+2);
        GameState.graphics.drawLine(x,   y-1, x+2, y-1);
        GameState.graphics.drawLine(x,   y+3, x+2, y+3);
    }

    /**
     * Integer.MIN_VALUE is returned unchanged and still negative, because its negation overflows
     * back to itself in int arithmetic.
     */
    public static int abs(int value)
    {
        if (value < 0)
            return -value;

        return value;
    }

    /**
     * Draws one frame of a band wipe driven by GameState.wipeStep, wipeY and wipeX. Nothing here
     * resets them, so the caller must reset them before each new wipe.
     */
    public static void drawWipe(int y, int height, int limit, int color)
    {
        int width = 240;

        // Once wipeStep passes limit + 20, the method returns before the increment, so the wipe
        // stays finished and stops counting.
        if (GameState.wipeStep > limit + 20)
            return;

        // factor is a quarter of half the height: a height of 40 gives 20 / 4 = 5.
        int factor = (height>>1)/4;
        GameState.graphics.setClip(0, y, width, height+1);

        // 黒帯だし
        GameState.graphics.setColor(0x000000);
        // Before limit, two black lines grow 36 pixels per step, one from the left at the top and
        // one from the right at the bottom; by step 7 they reach 252 pixels and span the full 240.
        if (GameState.wipeStep < limit)
        {
            GameState.graphics.drawLine(0, y+GameState.wipeY, GameState.wipeStep*36, y+GameState.wipeY);
            GameState.graphics.drawLine(width-GameState.wipeStep*36, y+height-GameState.wipeY, width, y+height-GameState.wipeY);
        }
        else
        {
            GameState.graphics.drawLine(GameState.wipeX, y+height/2, width, y+height/2);
        }
        // The colored band only appears from step 7, after the lines have crossed the screen.
        if (GameState.wipeStep > 6)
        {
            // 帯の塗りつぶし
            GameState.graphics.setColor(color);
            GameState.graphics.fillRect(0, y+1+GameState.wipeY, width, height-1-GameState.wipeY*2);
            // 狭く
            if (GameState.wipeStep > limit-6 && GameState.wipeStep < limit)
                GameState.wipeY=GameState.wipeY+factor;
            // After limit, the black centre line starts 120 pixels further right each step, so
            // after two steps it has left the screen.
            if (GameState.wipeStep > limit)
                GameState.wipeX+=120;
        }
        GameState.wipeStep++;
    }

    public static void drawStarfield()
    {
        GameState.graphics.setColor(0xffdbdbdb);

        // Only half of starCount stars are moved and drawn.
        int x, y, numStars = GameState.starCount>>1;

        // In menu mode 50 with rows unlocked, the stars drift only while the selection is
        // changing: key 64 sends them one way, key 4 the other, and otherwise they stay still.
        // Every other mode uses the default drift.
        if (GameState.menuMode == 50 && !GameState.rowsLocked)
        {
            if (GameState.selectedSlot != GameState.prevSlot
                    && GameState.selectedSlot != GameState.lastSlot
                    && GameState.slotCount > 0)
            {
                if (GameState.isActionPressed(64) || GameState.isKeyHeld(64))
                {
                    x=9; y=-15;
                }
                else if (GameState.isActionPressed(4) || GameState.isKeyHeld(4))
                {
                    x=-9; y=15;
                }
                else
                {
                    x=0; y=0;
                }
            }
            else
            {
                x=0; y=0;
            }
        }
        else
        {
            x=-9; y=15;
        }
        for( int i=0; i<numStars; i++)
        {
            GameState.starX[i] += x;
            GameState.starY[i] += y;
            // The wrap loops keep each star inside the 240x304 window at the camera position,
            // however far the camera or the star has moved.
            while (GameState.starY[i] < GameState.camY)
               GameState.starY[i] += 304;
            while (GameState.starY[i] > GameState.camY + 304)
               GameState.starY[i] -= 304;
            while (GameState.starX[i] > GameState.camX + 240)
               GameState.starX[i] -= 240;
            while (GameState.starX[i] < GameState.camX)
               GameState.starX[i] += 240;
            // Each star is drawn as a short streak 2 pixels left and 5 pixels down from its screen
            // position.
            GameState.graphics.drawLine(GameState.starX[i] - GameState.camX, GameState.starY[i] - GameState.camY,
                            GameState.starX[i] - GameState.camX - 2, GameState.starY[i] - GameState.camY + 5);
        }
    }

    public static void drawStatusIcon()
    {
        SoundEffect.effects[4].drawFrame(GameState.graphics, 23, 0, 8, 295, 2, 0, 0);
    }

    public static void drawGauge()
    {
        // On stage 6 the meter is drawn 20 pixels higher.
        int voffset = GameState.stage==6? 20 : 0;

        // The gauge is hidden only when none of the active cases applies: Unit.state 5 with timer
        // at least 3, state 7, 2 or 3, a focus on side 3 or 4, or elapsed still below Unit.limit.
        if ( !(Unit.state      == 5       && Unit.timer >= 3)
            && Unit.state      != 7
            && Unit.state      != 2
            && Unit.state      != 3
            && !(Unit.focus   != null && (Unit.focus.side == 3 || Unit.focus.side == 4))
            && GameState.elapsed >= Unit.limit )
        {
            return ;
        }
        // For a focus on side 3 or 4, the gauge is hidden once posX reaches 48128 in the direction
        // the focus faces (negative when facing left).
        if ( Unit.focus   != null && (Unit.focus.side == 3 || Unit.focus.side == 4))
        {
            if ( !Unit.focus.audio.facingLeft )
            {
                if ( Unit.focus.posX >= 48128 )
                    return ;
            }
            else if ( Unit.focus.posX <= -48128 )
            {
                return ;
            }
        }

        int fullWidth = GameState.meterSprite.widths[1];   // ゲージ横幅全体

        // State 7 uses 15 as the full time and every other state uses 12. For example, a full
        // width of 60 with timer 6 in state 2 shows 30 pixels.
        int maxTime = Unit.state==2?  12
                        : Unit.state==7? 15
                        :  12;
        int width = fullWidth * Unit.timer / maxTime;

        // The clip to the scaled width shows only part of sprite frame 1, which draws the bar;
        // this clip is left in place after the method returns.
        GameState.graphics.setClip(
                                GameState.meterX,
                                GameState.meterY - voffset,
                                width,
                                GameState.meterSprite.heights[1]);

        GameState.meterSprite.drawSprite(GameState.graphics, 1, GameState.meterX, GameState.meterY - voffset, 0);
        if (Unit.delay!=0)
        {
            maxTime = Unit.state==2?  12 : 12;
            // The delay marker is scaled against 12 and capped at the full width, so it never
            // leaves the gauge.
            int maxBound = fullWidth * Unit.delay / maxTime;
            if (maxBound > fullWidth)
                maxBound =fullWidth;
            // ゲージ上の位置にマーカーを交互のフレームで描く
            int ofsY     = GameState.meterY - voffset - 2;
            int ofsX     = GameState.meterX + maxBound-5;
            SoundEffect.effects[4].drawEffect(GameState.graphics, 42, GameState.blink, ofsX, ofsY, 0, 0);
            // blink alternates between 0 and 1 on each call, switching the marker frame every
            // frame it is drawn.
            GameState.blink = GameState.blink == 0 ? 1 : 0;
        }
    }

    public static void drawBanner()
    {
        // For the first 35 ticks the banner is animated here; after that the title frame is drawn
        // instead.
        if (Game.frameTick < 35)
        {
            // 流れる→止まる→流れる
            if (Game.frameTick < 5)
                GameState.bannerX = 360 - Game.frameTick*40;
            else if (Game.frameTick < 15)
                GameState.bannerX = 120;
            else if (Game.frameTick < 21)
                GameState.bannerX = 120 - (Game.frameTick-15)*40;

            // 停止中は点滅させる
            if (Game.frameTick > 5 && Game.frameTick < 15 && Game.frameTick%4 < 2)
                return ;
            // The 92x22 banner is centred on bannerX, so bannerX is the banner's midpoint and not
            // its left edge.
            GameState.graphics.setClip(
                    GameState.bannerX - 46,
                    80,
                    92,
                    22);
            GameState.graphics.drawImage(GameState.banner,
                    GameState.bannerX - 46,
                    80, 0);
        }
        else
        {
            BannerDraw.drawTitleFrame();
        }
    }

    public static void drawOverlay()
    {
        // The popup runs only while both flags are set; when it finishes, clearing showPopup stops
        // it until a caller sets the flag again.
        if (   GameState.popupVisible
            && GameState.showPopup )
        {
            // The popup position is in world coordinates, centred horizontally on the camera and
            // 63 pixels below its top.
            Level.popupLevel.popupX = GameState.camX + 120;
            Level.popupLevel.popupY = 63 + GameState.camY;

            Level.popupLevel.update();
            Level.popupLevel.draw(GameState.graphics, GameState.camX, GameState.camY);

            if (Level.popupLevel.finished)
                GameState.showPopup = false;
        }
    }

    /**
     * Picks a Level and state for the figure, then draws one or two copies of its character spaced
     * by memberId; side sets the layout.
     */
    public static void drawUnit(int x, int y, int memberId, int side, int mode)
    {
        Level currentLevel;
        // mode 0 always uses rootLevel in state 28, whatever side is, but side still picks the
        // layout below.
        if (mode == 0)
        {
            currentLevel = Level.rootLevel;
            currentLevel.setState(28, false);
        }
        else
        switch (side)
        {
            case 0:
            case 5:
            case 6:
            case 7:
                currentLevel = Level.stageLevel;
                currentLevel.setState(26, false);
                break;
            case 1:
                currentLevel = Level.bonusLevel;
                currentLevel.setState(27, false);
                break;
            case 2:
                currentLevel = Level.hudLevel;
                currentLevel.setState(29, false);
                break;
            default:
                // Sides 3, 4 and any unlisted value use defaultLevel without setting a state.
                currentLevel = Level.defaultLevel;
        }
        // Side 7 draws the level as it is, without advancing it.
        if (side != 7)
            currentLevel.update();
        // Side 1 draws a horizontal pair 2 * memberId apart, with the first flag set only on the
        // left copy.
        if (side == 1)
        {
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x-memberId, y, true,  false, currentLevel.heading, 0);
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x+memberId, y, false, false, currentLevel.heading, 0);
        }
        else if (side == 0)
        {
            // Side 0 draws a vertical pair 2 * memberId apart, with the second flag set only on
            // the lower copy.
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x, y-memberId, false, false, currentLevel.heading, 0);
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x, y+memberId, false, true,  currentLevel.heading, 0);
        }
        else if (side == 7)
        {
            // Side 7 draws a diagonal pair 14 pixels apart across and 8 down, both lifted by
            // memberId.
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x-7, y-memberId-4, false, false, currentLevel.heading, 0);
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x+7, y-memberId+4, false, true , currentLevel.heading, 0);
        }
        else if (side == 2)
        {
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x-memberId, y, false, false, currentLevel.heading, 0);
            // Side 2 draws the character on the left and effect 30, at the level's offset frame,
            // on the right.
            currentLevel.effect.drawEffect(GameState.graphics, 30, currentLevel.offset,x+memberId, y, 0, 0);
        }
        else if (side == 3 || side == 4)
        {
            // Sides 3 and 4 draw one copy offset left or right; only side 3 sets the first flag.
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x+(side==3? -memberId : memberId), y, side == 3, false, currentLevel.heading, 0);
        }
        else if (side == 5 || side == 6)
        {
            // Sides 5 and 6 draw one copy offset up or down; only side 6 sets the second flag.
            // Sides with no layout here are updated but not drawn.
            currentLevel.effect.drawCharacter(GameState.graphics,
                    x, y+(side== 5? -memberId : memberId), false, side != 5, currentLevel.heading, 0);
        }
    }

    public static void drawUnitHighlight(int x, int y, int memberId, int side)
    {
        // Always uses mode 1, so unlike drawUnit with mode 0, the side picks the level.
        drawUnit(x, y, memberId, side, 1);
    }

    public static boolean isFlagSet()
    {
        // Any nonzero pendingAction, negative values included, counts as set.
        if ( GameState.pendingAction == 0 )
            return false;

        return true;
    }
}
