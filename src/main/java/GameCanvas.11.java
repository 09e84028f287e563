import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int projectedX;
    public static int projectedY;
    public static long currentTime = 0L;
    public static int screenState = 1;
    public static int pendingState = 0;
    public static boolean firstFrame = true;
    private static Painter painter = new Painter();
    public static boolean animateActors;
    private static Image bufferImage;
    public static short[] textTable;
    public static byte[] byteTable;
    public static Graphics graphics;
    public static byte[][] dataRows;
    public static Actor selectedActor;
    public static int screenWidth;
    public static int screenHeight;
    public static int gridSize;
    public static int keyCode;
    private static boolean paused;
    public static int menuIndex;
    private static Assets powerGauge;
    private static short[] mapTiles;
    private static Image backgroundImage2;
    private static Image scoreBoxImage;
    private static Assets cursorFrame;
    private static Image markerImage;
    private static int loadStep;
    public static Painter hudBuffer;
    public static Painter overlayBuffer;
    public static int menuSelection;
    private static boolean initialized;
    public static boolean soundOn;
    public static int resultCode;
    public static int[] intBuffer;
    private static boolean loaded;
    public static String messageText;
    public static int messageIcon;
    private static int scrollOffset;
    private static boolean keyLocked;
    public static int updateCount;
    private static int scrollTarget;
    private static boolean repaintPending;
    public static int textY;
    private static boolean menuVisible;
    private static boolean hintVisible;
    public static int captionTimer;
    public static int captionHeight;
    public static int messageId;
    public static boolean showResult;
    public static int screenMode;
    public static int selectedTeam;
    private static boolean redrawAll;
    public static int subState;
    public static int stateTimer;
    private static boolean hudVisible;
    private static boolean clockVisible;
    private static int labelOffsetY;
    public static int gameMode;
    public static int minutes;
    public static int modeParamB;
    public static int roundIndex;
    public static int offsetS;
    public static int boxX;
    private static int sliderTicks;
    private static boolean hasClock;
    public static int anchorX;
    public static int anchorY;
    private static DirectGraphics directGraphics;
    public static short[] levelData;
    public static int originX;
    public static int originY;
    public static int originZ;
    private static int animTick;
    public static boolean effectActive;
    private static boolean drawHud;
    public static String caption;
    public static int gaugeX;
    public static int gaugeY;
    private static int blinkState;
    private static int gaugeWidth;
    private static StringBuffer logBuffer;
    private static int menuScrollY;
    public static boolean trailEnabled;
    public static int flightTime;
    public static int flightStart;
    public static boolean flightActive;
    public static int overlayType;
    public static int overlayFrame;
    public static int viewMode;
    public static int overlayX;
    public static int overlayWidth;
    public static int overlayHeight;
    private static byte[] resultTable;
    public static String[][] labelTable;
    public static boolean homeOnLeft;

    private static void drawActors() {
        // Paired with finishActorPass at the end; anything drawn in this pass goes between the two
        // calls.
        prepareActorPass();
        Actor.drawCount = 0;
        int ballX = 0;
        int ballY = 0;
        for (int index = 0; index < Actor.actorCount; index++) {
            Actor actor;
            if ((actor = Actor.actors[index]) != Actor.skippedActor && actor.state != 3) {
                actor.updateScreenPosition(anchorX, anchorY);
                // The ball is always considered, even when not visible, so its position can be
                // captured for sorting.
                if (actor.visible || actor.kind == 2) {
                    // State 2 actors are drawn at once, outside the sorted list, so they always
                    // sit under every sorted actor.
                    if (actor.state == 2) {
                        actor.draw(painter, anchorX, anchorY);
                    } else {
                        if (actor.kind == 2) {
                            // the ball is sorted by its ground position, its real one is restored below
                            ballX = actor.screenX;
                            ballY = actor.screenY;
                            actor.screenX = Actor.groundX;
                            actor.screenY = Actor.groundY;
                            if (Unit.airborne) {
                                // Lifting an airborne ball one pixel makes it sort before actors
                                // standing on the same ground row.
                                actor.screenY--;
                            }
                        }
                        if (viewMode == 2 && actor.kind == 0) {
                            Unit unit = (Unit) actor;
                            if (actor == Actor.skippedActor || unit.team.index == 1 && unit.number != 0) {
                                continue;
                            }
                        }
                        // insert sorted by screen y
                        int slot;
                        // The scan stops at the first entry that is not strictly higher, so a new
                        // actor goes before earlier ones with an equal y and is drawn behind them.
                        for (slot = 0; slot < Actor.drawCount && Actor.drawList[slot].screenY < actor.screenY; slot++) {}
                        // Shifts the tail up one place. drawList must hold at least actorCount
                        // entries.
                        for (int last = Actor.drawCount; last > slot; last--) {
                            Actor.drawList[last] = Actor.drawList[last - 1];
                        }
                        Actor.drawList[slot] = actor;
                        Actor.drawCount++;
                    }
                }
            }
        }
        // ballX and ballY stay 0 unless the ball went through the sorting branch above, so the
        // ball's screen position becomes 0,0 whenever it was skipped, in state 3 or in state 2.
        Actor.ball.screenX = ballX;
        Actor.ball.screenY = ballY;
        // The same ±135168 world x is used for the marker below. Only beyond it is the ball
        // reordered against the kind 3 actor, since y sorting alone cannot place it there.
        if (Actor.ball.worldX > 135168 || Actor.ball.worldX < -135168) {
            int otherSlot = -1;
            int ballSlot = -1;
            for (int slot = 0; slot < Actor.drawCount; slot++) {
                Actor actor;
                // If several kind 3 actors are listed, the last one wins.
                if ((actor = Actor.drawList[slot]).kind == 3) {
                    otherSlot = slot;
                } else if (actor.kind == 2) {
                    ballSlot = slot;
                }
            }
            if (otherSlot != -1 && ballSlot != -1) {
                if (otherSlot < ballSlot) {
                    // List order is paint order, so the ball is already in front here. Moving it
                    // to otherSlot pushes the other actor and everything between up one place,
                    // putting the ball behind.
                    if (!Actor.isBallInFront()) {
                        for (int slot = ballSlot; slot > otherSlot; slot--) {
                            Actor.drawList[slot] = Actor.drawList[slot - 1];
                        }
                        Actor.drawList[otherSlot] = Actor.ball;
                    }
                } else if (Actor.isBallInFront()) {
                    // Pulls the entries between down one place and puts the ball in otherSlot, so
                    // it is painted after the other actor.
                    for (int slot = ballSlot; slot < otherSlot; slot++) {
                        Actor.drawList[slot] = Actor.drawList[slot + 1];
                    }
                    Actor.drawList[otherSlot] = Actor.ball;
                }
            }
        }
        if (flightActive) {
            int worldX = GameState.homeTeam.facingRight ? 135168 : -135168;
            // Linear over 61 ticks, with the multiply before the divide to keep precision: start
            // 0, end 6100, 30 ticks in gives 3000.
            int worldY = Unit.arcStart + (Unit.arcEnd - Unit.arcStart) * (flightTime - flightStart) / 61;
            Actor.marker.setAnimation(GameState.homeTeam.facingRight ? 33 : 34, true);
            projectFromGrid(worldX, worldY, 0);
            Actor.marker.screenX = projectedX;
            Actor.marker.screenY = projectedY;
            Actor.marker.draw(painter, anchorX, anchorY);
        }
        for (int slot = 0; slot < Actor.drawCount; slot++) {
            // The trail is drawn just before the ball, so the ball ends up on top of its own
            // trail.
            if (Actor.drawList[slot].kind == 2 && (Actor.ballTrails && trailEnabled && Unit.controlledPlayer.team.controller == 0 || effectActive)) {
                // draw the ball's trail from its recorded positions
                Actor.drawingTrail = true;
                Actor ball;
                int savedX = (ball = Actor.drawList[slot]).worldX;
                int savedY = ball.worldY;
                int savedZ = ball.worldZ;
                // setAnimation runs for every trail step, so the counter and frame are saved here
                // and restored after setAnimation(0).
                int savedCounter = ball.animCounter;
                int savedFrame = ball.frame;
                // Shot type 7 never draws a trail. Each step reads x, y, z from the first three
                // values of its stride.
                for (int step = 0; step < Actor.trailLength && Actor.shotType != 7; step++) {
                    ball.worldX = Actor.trailPositions[step * Actor.trailStride];
                    ball.worldY = Actor.trailPositions[step * Actor.trailStride + 1];
                    ball.worldZ = Actor.trailPositions[step * Actor.trailStride + 2];
                    if (Actor.shotType == 9 && (Unit.controlledPlayer.skillFlags & 4) != 0 || Actor.shotType == 1 && (Unit.controlledPlayer.skillFlags & 2) != 0
                            || Actor.shotType == 2 && (Unit.controlledPlayer.skillFlags & 2) != 0 || Unit.shooter != null && (Unit.shooter.skillFlags & 0x10) != 0 || effectActive) {
                        // Step 0 gets the highest animation. With trailLength 3 the special set
                        // runs 7, 6, 5 and the plain set runs 3, 2, 1.
                        ball.setAnimation(5 + Actor.trailLength - step - 1, true);
                    } else {
                        ball.setAnimation(1 + Actor.trailLength - step - 1, true);
                    }
                    ball.updateScreenPosition(anchorX, anchorY);
                    ball.draw(painter, anchorX, anchorY);
                }
                ball.worldX = savedX;
                ball.worldY = savedY;
                ball.worldZ = savedZ;
                // After a trail the ball's animation is always 0, whatever it was before.
                ball.setAnimation(0, true);
                ball.animCounter = savedCounter;
                ball.frame = savedFrame;
                // The world position changed during the trail, so the screen position is
                // recomputed before the ball itself is drawn.
                ball.updateScreenPosition(anchorX, anchorY);
                Actor.drawingTrail = false;
            }
            Actor.drawList[slot].draw(painter, anchorX, anchorY);
        }
        int showLabel;
        // The label appears only in scenes 3 to 7 during phases 5 to 10.
        if ((showLabel = GameState.scene != 4 && GameState.scene != 5 && GameState.scene != 3 && GameState.scene != 7 && GameState.scene != 6 || GameState.phase < 5 || GameState.phase >= 11 ? 0 : 1)
                != 0 && GameState.selected != null) {
            drawActorLabel(GameState.selected, false);
        }
        if (effectActive) {
            Actor.effect.draw(painter, anchorX, anchorY);
            Actor.effect.animate();
            // The effect is drawn over all actors and stops once its animation reports finished.
            if (((Actor) Actor.effect).finished) {
                effectActive = false;
            }
        }
        if (animateActors) {
            for (int index = 0; index < Actor.actorCount; index++) {
                Actor actor;
                if ((actor = Actor.actors[index]).kind == 2) {
                    int speed;
                    // Speed is the sum of absolute velocities, capped at 1024 so the shift below
                    // stays within range.
                    if ((speed = Math.abs(actor.velocityX) + Math.abs(actor.velocityY) + Math.abs(actor.velocityZ)) > 1024) {
                        speed = 1024;
                    }
                    // a slower ball advances its animation less often
                    int delay = 10 - (speed >> 6);
                    // Below speed 192 the delay stays at 8 or more and the ball never animates. At
                    // 512 the delay is 2, so it animates every third tick. At 1024 it is -6, so
                    // every tick. animTick still counts up while the ball is slow.
                    if (animTick++ >= delay && delay < 8) {
                        animTick = 0;
                        actor.animate();
                    }
                } else if (actor.state != 3) {
                    actor.animate();
                }
            }
        }
        finishActorPass();
    }

    private static void drawActorLabel(Unit unit, boolean raised) {
        int labelY = 0 + unit.screenY - anchorY - labelOffsetY;
        // The lift checks the selected unit's team, not the labelled unit's.
        if (GameState.selected.team.controller == 1 || raised) {
            labelY += 16;
        }
        drawText(painter, labelTable[unit.team.index][unit.number], unit.screenX - anchorX, labelY, 1, 5, 0);
    }

    private static void drawBottomBar() {
        Assets.factions[4].drawFrame(painter, 23, 0, 4, 200, 2, 0, 0);
    }

    private static void drawScene() {
        // The bottom bar is left out for scenes 9, 11, 12, 14, 15 and 16, for phase 0 of scene 1,
        // and in view mode 6.
        if (GameState.scene != 14 && GameState.scene != 15 && GameState.scene != 11 && GameState.scene != 12 && GameState.scene != 16 && GameState.scene != 9
                && (GameState.scene != 1 || GameState.phase != 0) && viewMode != 6) {
            drawBottomBar();
        }
        drawGauge();
        // View mode 6 draws only the bottom strip and softkeys and returns before any scene
        // drawing.
        if (viewMode == 6) {
            painter.setClip(0, 0, 176, 208);
            painter.setColor(0);
            painter.fillRect(0, 197, 176, 11);
            drawStringId(painter, 185, 8, 200, 1, 0, 0);
            drawStringId(painter, menuSelection < 2 ? 47 : 48, 168, 200, 1, 2, 0);
            drawSoftkeys();
            return;
        }
        if (viewMode == 2) {
            drawSoftkeys();
            return;
        }
        // Reset every frame. Only the cases that set it get the full HUD below.
        drawHud = false;
        switch (GameState.scene) {
            case 1:
                if (GameState.phase == 0 && Unit.controlledPlayer != null && Unit.controlledPlayer.team.index != GameState.humanTeam) {
                    drawActorLabel(Unit.controlledPlayer, true);
                }
                if (GameState.phase <= 4 && GameState.timer > 20) {
                    painter.setClip(0, 0, 176, 208);
                    drawScore(painter);
                }
                if (GameState.timer <= 85) {
                    // Runs on exactly one timer value, so once per pass through the intro.
                    if (GameState.timer == 35) {
                        advanceIntro();
                    }
                    drawMenuPanel();
                    if (GameState.timer == 85) {
                        caption = null;
                        messageId = 261;
                        // Each result entry takes six bytes, indexed by total goals minus one, so
                        // 2-1 reads from byte 12. With no goals the index is -6 and the array read
                        // throws, so this must only run after at least one goal.
                        int resultIndex = (GameState.homeTeam.score + GameState.awayTeam.score - 1) * 6;
                        if (resultTable[resultIndex] != resultTable[resultIndex + 2]) {
                            messageId = 269;
                        } else {
                            messageId += randomBetween(0, 3);
                        }
                        caption = lookupString(messageId);
                        showCaption();
                    }
                } else if (GameState.timer < 200) {
                    drawCaptionBox(145, captionHeight + 3, 55, 16753664);
                    // Ticks 5 to 29 show the wrapped caption and ticks 30 to 49 the icon and
                    // message.
                    if (captionTimer > 4 && captionTimer < 50) {
                        if (captionTimer < 30) {
                            painter.setClip(0, 148, 176, captionHeight - 2);
                            painter.setColor(16753664);
                            painter.fillRect(0, 148, 176, captionHeight - 2);
                            textY = 149;
                            drawWrappedText(caption, 50, 149, 7, 1, 0, 0, 3);
                        } else {
                            painter.setClip(0, 146, 176, captionHeight - 2);
                            drawIcon(painter, messageIcon, 50, 157, 0, true, false);
                            drawText(painter, messageText, 73, 158, 1, 0, 0);
                        }
                        drawCaptionIcon(5, 141 + captionHeight - 45);
                    }
                }
                drawHud = true;
                break;
            case 2:
                if (GameState.phase == 5) {
                    drawBoard2();
                }
                drawHud = true;
                break;
            case 3:
                if (GameState.phase == 5 && !GameState.skipping) {
                    drawPrompt(175, 9);
                }
                if (GameState.phase == 0 && GameState.timer > 10) {
                    drawTitle(123);
                }
                drawHud = true;
                break;
            case 4:
                if (GameState.phase == 5) {
                    new StringBuffer().append(lookupString(168)).append(' ').append(lookupString(169)).toString();
                    drawResultText();
                }
                if (GameState.phase == 0 && GameState.timer > 10) {
                    drawTitle(120);
                }
                drawStatusLine();
                drawHud = true;
                break;
            case 5:
                if (GameState.phase == 5) {
                    drawPrompt(121, 2);
                }
                if (GameState.phase == 0 && GameState.timer > 10) {
                    drawTitle(121);
                }
                drawHud = true;
                drawStatusLine();
                break;
            case 6:
                if (GameState.phase == 1 && !GameState.skipping) {
                    drawPrompt(122, 3);
                }
                drawStatusLine();
                if (GameState.phase == 0 && GameState.timer > 15) {
                    drawTitle(125);
                }
                drawHud = true;
                break;
            case 7:
                if (GameState.phase == 1 && !GameState.skipping) {
                    if (showResult) {
                        drawResultText();
                    } else if (GameState.scorer != null && GameState.scorer.status != 0) {
                        caption = labelTable[GameState.scorer.team.index][GameState.scorer.number];
                        drawResultText();
                        if (captionTimer > 4 && captionTimer < 29) {
                            int width = textWidth(caption, 1);
                            painter.setClip(54 + width, 154, 6, 8);
                            // The 8-pixel clip shows one row of the marker image, and the rank
                            // picks which row lands in it.
                            painter.drawImage(markerImage, 53 + width, 130 - GameState.scorer.rank * 8, 20);
                        }
                    }
                }
                if (GameState.phase == 0 && GameState.timer > 15) {
                    drawTitle(126);
                }
                drawStatusLine();
                drawHud = true;
                break;
            case 8:
                if (GameState.phase == 0) {
                    painter.setColor(0);
                    drawTitle(124);
                }
                if (GameState.phase == 5 && GameState.humanTeam == 1) {
                    Actor player = GameState.homeTeam.players[0];
                    if (GameState.direction == -1) {
                        // The x offset flips to +1280 when the selected team faces left, except in
                        // game mode 99. The first projection is then overwritten.
                        projectFromGrid(player.worldX - 1280, player.worldY - 7680, 0);
                        if (gameMode != 99 && !GameState.selected.team.facingRight) {
                            projectFromGrid(player.worldX + 1280, player.worldY - 7680, 0);
                        }
                        Actor.marker.screenX = projectedX;
                        Actor.marker.screenY = projectedY;
                        // The animation is set only when it changes, so it is not restarted every
                        // frame and animate can move it on.
                        if (Actor.marker.animation != 37) {
                            Actor.marker.setAnimation(37, true);
                        }
                        Actor.marker.draw(painter, anchorX, anchorY);
                        Actor.marker.animate();
                    } else if (GameState.direction == 1) {
                        projectFromGrid(player.worldX - 1280, player.worldY + 5120, 0);
                        if (gameMode != 99 && !GameState.selected.team.facingRight) {
                            projectFromGrid(player.worldX + 1280, player.worldY + 5120, 0);
                        }
                        Actor.marker.screenX = projectedX;
                        Actor.marker.screenY = projectedY;
                        if (Actor.marker.animation != 38) {
                            Actor.marker.setAnimation(38, true);
                        }
                        Actor.marker.draw(painter, anchorX, anchorY);
                        Actor.marker.animate();
                    }
                }
                if (gameMode == 99 && GameState.shotCount != 0 && GameState.phase == 0) {
                    painter.setClip(0, 0, 176, 208);
                    drawPanel(30, 132, 116, 52, 0, 7104883, 10855847);
                    painter.setClip(0, 0, 176, 208);
                    painter.setColor(3355443);
                    painter.drawLine(55, 152, 143, 152);
                    painter.drawLine(33, 170, 143, 170);
                    for (int column = 0; column < 5; column++) {
                        painter.drawLine(54 + 18 * column, 135, 54 + 18 * column, 169);
                    }
                    drawTeamFlag(0, 37, 138);
                    drawEmblemFrame(painter, 37, 138);
                    drawTeamFlag(1, 37, 156);
                    drawEmblemFrame(painter, 37, 156);
                    drawStringId(painter, 124, 88, 172, 1, 1, 0);
                    // At most 10 shots are shown: 12 shots gives (11 % 10) + 1 = 2. Shots fill two
                    // rows on an 18-pixel grid, column by column.
                    for (int shot = 0; shot < (GameState.shotCount - 1) % 10 + 1; shot++) {
                        Actor.marker.setAnimation(GameState.shotResults[shot] ? 32 : 31, false);
                        Actor.marker.sprite.drawFrame(painter, 63 + 18 * (shot / 2), 143 + 18 * (shot % 2), false, false, Actor.marker.frame, 0);
                    }
                }
                break;
            case 9:
                if (GameState.timer == 1) {
                    drawHud = true;
                }
                // Scene 9 draws the pitch and actors itself while screenState is 5.
                if (screenState == 5) {
                    drawPitch(anchorX, anchorY);
                    drawActors();
                }
                if (GameState.timer < 52) {
                    drawBoard2();
                    break;
                }
                // showCaption runs only on tick 52, and the caption box is drawn from then on.
                if (GameState.timer == 52) {
                    showCaption();
                    break;
                }
                drawCaptionBox(150, captionHeight + 3, 80, 16753664);
                if (captionTimer > 4 && captionTimer < 75) {
                    drawWrappedText(caption, 50, 154, 7, 1, 0, 0, -1);
                    drawCaptionIcon(5, 146 + captionHeight - 45);
                }
                break;
            case 11:
            case 12:
            case 13:
                if (GameState.scene == 11 || GameState.scene == 13) {
                    if (GameState.scene == 11) {
                        drawBackgroundLayer();
                        drawBanner(544 - anchorX, 128 - anchorY, false);
                    } else if (GameState.timer < 140) {
                        // The palette is swapped between the two banners, so each side of the
                        // pitch gets a different team palette.
                        if (homeOnLeft) {
                            setPalette(1, 1);
                        } else {
                            setPalette(3, 1);
                        }
                        drawBanner(685 - anchorX, 350 - anchorY, true);
                        if (homeOnLeft) {
                            setPalette(3, 1);
                        } else {
                            setPalette(1, 1);
                        }
                        drawBanner(861 - anchorX, 291 - anchorY, true);
                    }
                    drawBackground(128, true);
                    painter.setClip(0, 24, 176, 160);
                }
                // Scenes 11 to 13 map to cutscenes 0 to 2. Scene 12 gets only the cutscene.
                drawCutscene(GameState.scene - 11);
                break;
            case 14:
            case 15:
                drawBackground(128, true);
                break;
            case 16:
                drawBackgroundLayer();
                drawBanner(544 - anchorX, 128 - anchorY, false);
                painter.setClip(0, 0, 176, 208);
                drawBackground(128, true);
                // The scene stays until 60 ticks pass or a key in the mask is pressed.
                if (GameState.timer < 60 && !isKeyPressed(8448)) {
                    break;
                }
                setScreenState(2);
                loadScreen(107);
                showCaption();
                GameState.scene = 1;
                GameState.phase = 4;
                // Returns before the HUD and the final clip reset, having already switched to
                // scene 1, phase 4.
                return;
            default:
                drawHud = true;
                break;
        }
        if (drawHud) {
            painter.setClip(0, 0, 176, 208);
            if (gameMode != 99) {
                if ((Actor.shotType == 1 || Actor.shotType == 10) && !Actor.targetHidden) {
                    projectFromGrid(Actor.targetX, Actor.targetY, 0);
                    Actor.marker.screenX = projectedX;
                    Actor.marker.screenY = projectedY;
                    Actor.marker.setAnimation(20, true);
                    Actor.marker.draw(painter, anchorX, anchorY);
                }
                drawHudFrame();
                drawScore(painter);
                drawSoftkeys();
                drawRadar();
                if (GameState.showsDistance()) {
                    // Adding 5 rounds to the nearest ten: 124 shows 12 and 125 shows 13.
                    drawText(painter, new StringBuffer().append((GameState.distance() + 5) / 10).append(" m").toString(), 88, 30, 1, 5, 1);
                }
            } else {
                drawSoftkeys();
            }
        } else if (GameState.scene == 8 && GameState.phase > 3) {
            painter.setClip(0, 0, 176, 208);
            if (gameMode != 99) {
                drawHudFrame();
                drawScore(painter);
            }
            drawSoftkeys();
        } else if ((GameState.scene == 7 || GameState.scene == 3 || GameState.scene == 6 || GameState.scene == 5 || GameState.scene == 4) && GameState.phase > 5) {
            drawHudFrame();
            drawScore(painter);
            drawSoftkeys();
        }
        // Leaves the full-screen clip in place for whatever draws next.
        painter.setClip(0, 0, 176, 208);
    }

    private static void drawFade() {
        if (GameState.skipping) {
            painter.setRgb(0, 0, 0);
            int fadeTimer = GameState.fadeTimer;
            int offset = 0;
            if (fadeTimer > 0) {
                // grid of squares growing and shrinking every 16 ticks
                int size = fadeTimer % 16 < 8 ? fadeTimer % 16 * 2 : 32 - fadeTimer % 16 * 2;
                // 12 by 14 cells of 16 pixels cover 192 by 224, more than the 176 by 208 screen.
                for (int column = 0; column < 12; column++) {
                    for (int row = 0; row < 14; row++) {
                        painter.fillRect(column * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
                    }
                }
            }
            // Called on every frame while skipping, even when fadeTimer is 0.
            GameState.endFade();
        }
    }

    private static void drawGauge() {
        int lift = 0;
        if (viewMode == 6) {
            lift = 10;
        }
        if (Unit.chargeType == 5 && Unit.chargeLevel >= 3 || Unit.chargeType == 7 || Unit.chargeType == 2 || Unit.chargeType == 3
                || Unit.charger != null && (Unit.charger.mode == 3 || Unit.charger.mode == 4) || currentTime < Unit.chargeUntil) {
            if (Unit.charger != null && (Unit.charger.mode == 3 || Unit.charger.mode == 4)) {
                if (!Unit.charger.team.facingRight) {
                    // A charging unit in mode 3 or 4 hides the gauge once past ±49152 on the side
                    // set by its team's facing.
                    if (Unit.charger.worldX >= 49152) {
                        return;
                    }
                } else if (Unit.charger.worldX <= -49152) {
                    return;
                }
            }
            int maxLevel = Unit.chargeType == 2 ? 12 : Unit.chargeType == 7 ? 15 : 12;
            // Only this fraction of the full gauge frame is revealed: width 60 at level 6 of 12
            // shows 30 pixels.
            int filled = gaugeWidth * Unit.chargeLevel / maxLevel;
            painter.setClip(gaugeX, gaugeY - lift, filled, powerGauge.frameHeights[1]);
            powerGauge.drawFrame(painter, 1, gaugeX, gaugeY - lift, 0);
            if (Unit.chargeMark != 0) {
                int markOffset;
                // The mark is clamped so a level above the maximum still stays on the gauge.
                if ((markOffset = gaugeWidth * Unit.chargeMark / (Unit.chargeType == 2 ? 12 : 12)) > gaugeWidth) {
                    markOffset = gaugeWidth;
                }
                int markX = gaugeX + markOffset;
                Assets.factions[4].drawFrameClipped(painter, 41, blinkState, markX, gaugeY - 1, 0, 0);
                // Toggles every drawn frame, so the mark alternates between its two frames.
                blinkState = blinkState == 0 ? 1 : 0;
            }
        }
    }

    private static void drawScore(Painter target) {
        target.setClip(0, 0, 176, 208);
        int leftTeam = homeOnLeft ? 0 : 1;
        int offset = 0;
        int leftScore;
        int rightScore;
        if (homeOnLeft) {
            leftScore = GameState.homeTeam.score;
            rightScore = GameState.awayTeam.score;
        } else {
            rightScore = GameState.homeTeam.score;
            leftScore = GameState.awayTeam.score;
        }
        // Two-digit scores get a 13-pixel cell and single digits get 9. The right cell's x depends
        // on the left width.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int rightWidth = rightScore > 9 ? 13 : 9;
        target.drawImage(scoreBoxImage, 37, 6, 0);
        drawTeamEmblem(target, leftTeam, 39, 9);
        target.setColor(0);
        target.setClip(0, 0, 176, 208);
        target.fillRect(50, 6, leftWidth, 13);
        // 37 + 13 + half the width puts the text at the middle of the cell starting at 50: width 9
        // gives x 54.
        drawText(target, new StringBuffer().append("").append(leftScore).toString(), 37 + (leftWidth >> 1) + 13, 12, 1, 5, 0);
        target.drawImage(scoreBoxImage, 50 + leftWidth, 6, 0);
        drawTeamEmblem(target, 1 - leftTeam, 50 + leftWidth + 2, 9);
        target.setClip(0, 0, 176, 208);
        target.fillRect(63 + leftWidth, 6, rightWidth, 13);
        drawText(target, new StringBuffer().append("").append(rightScore).toString(), 63 + leftWidth + (rightWidth >> 1), 12, 1, 5, 0);
    }

    public static void refreshHud() {
        drawClock();
    }

    private static void drawClock() {
        // The buffer holds two 13-row strips. The top is the match clock and the bottom the second
        // clock when hasClock is set.
        hudBuffer.setClip(0, 0, 33, 26);
        hudBuffer.setRgb(43, 62, 77);
        hudBuffer.fillRect(0, 0, 33, 13);
        hudBuffer.setColor(0);
        hudBuffer.drawRect(0, 0, 32, 12);
        if (hasClock) {
            hudBuffer.setColor(291267);
            hudBuffer.fillRect(0, 13, 33, 13);
            hudBuffer.setColor(0);
            hudBuffer.drawRect(0, 13, 32, 12);
            logBuffer.delete(0, logBuffer.length());
            // Writes '0' and then one value, clamped at 0 after subtracting 1, so only a
            // single-digit value gives two minute digits.
            logBuffer.append(new StringBuffer().append('0').append(String.valueOf(offsetS - 1 < 0 ? 0 : offsetS - 1)).append(':').toString());
            if (boxX < 10) {
                logBuffer.append('0');
            }
            logBuffer.append(boxX);
            drawText(hudBuffer, logBuffer.toString(), 16, 16, 1, 1, 0);
        }
        logBuffer.delete(0, logBuffer.length());
        // The clock stops at 45:00 in game mode 1 and at 90:00 otherwise.
        if (minutes >= (gameMode == 1 ? 45 : 90)) {
            logBuffer.append(new StringBuffer().append(String.valueOf(gameMode == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(String.valueOf(0)).toString());
        } else {
            if (minutes < 10) {
                logBuffer.append('0');
            }
            logBuffer.append(minutes);
            logBuffer.append(':');
            if (modeParamB < 10) {
                logBuffer.append('0');
            }
            logBuffer.append(modeParamB);
        }
        drawText(hudBuffer, logBuffer.toString(), 16, 3, 1, 1, 0);
    }

    private static void drawHudFrame() {
        painter.setClip(4, 6, 33, 13);
        painter.drawImage(backgroundImage2, 4, 6, 0);
        if (hasClock) {
            sliderTicks += 2;
            // The clip top climbs two pixels a frame from y 32 to y 19, then stays there.
            // sliderTicks is not reset here.
            painter.setClip(4, 32 - (sliderTicks > 13 ? 13 : sliderTicks), 33, 13);
            painter.drawImage(backgroundImage2, 4, 6, 0);
        }
    }

    private static void drawMenuPanel() {
        if (GameState.timer < 47) {
            if (GameState.timer < 17) {
                // Slides in 30 pixels a tick: timer 12 gives 238 and 16 gives 118. It holds at 88
                // for ticks 17 to 26, then slides out, reaching -62 at tick 32.
                menuScrollY = 238 - (GameState.timer - 12) * 30;
            } else if (GameState.timer < 27) {
                menuScrollY = 88;
            } else if (GameState.timer < 33) {
                menuScrollY = 88 - (GameState.timer - 15 - 12) * 30;
            }
            // Between ticks 18 and 26 the cursor is hidden two ticks out of four, which makes it
            // blink.
            if (GameState.timer > 17 && GameState.timer < 27) {
                if (GameState.timer % 4 < 2) {
                    return;
                }
            }
            cursorFrame.drawFrame(painter, 0, menuScrollY - cursorFrame.frameWidths[0], 98, 0, 0, 0);
        } else {
            drawBoard2();
        }
    }
}
