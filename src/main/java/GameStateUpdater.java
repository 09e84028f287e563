/**
 * Runs the per-frame match and tutorial logic on static state shared with GameState, Unit, Menu
 * and GameCanvas, and keeps no state of its own. updateFrame tracks which team holds the ball,
 * decides when to request a re-layout and refreshes each unit's facing and distance toward
 * Menu.player. handleAction starts a new play phase (mode), rewriting its inputs in game types 2
 * and 6, setting restart flags and choosing a message through buildMessageFor and buildMessage.
 * resetAll and resetEntities put units back in place, with fixed drill layouts in game type 6,
 * while updateMode steps the tutorial through its numbered steps using setMode, handleAction and
 * updateEntities. stepPosition reports its result through GameState.targetX/targetY, so callers
 * read those right after the call.
 */
final public class GameStateUpdater {

    // Stores in Game.targetX/targetY the point len units short of (bx, by) on the line from (ax, ay),
    // or (bx, by) itself when it is closer than that.
    public static void stepPosition(int len, int ax, int ay, int bx, int by) {

        // len is counted in the coarse units of the distance check (coordinates shifted right by
        // 8), while the result is in full coordinates; the else branch shifts the offset back left
        // by 8.
        int step = len;
        int fromX = ax;
        int fromY = ay;
        int toX = bx;
        int toY = by;

        int dist;
        // Example: a at (0, 0), b at (2560, 0), len 4; the coarse delta is (10, 0), and if
        // approxDistance gives 10 the else branch sets targetX to 2560 - (4 * 10 / 10 << 8) =
        // 1536, one len short of b. A point within len snaps straight to b.
        if ((dist = GameCanvas.approxDistance(toX - fromX >> 8, toY - fromY >> 8)) <= step) {
            GameState.targetX = toX;
            GameState.targetY = toY;
        } else {
            // Here dist exceeds len, so for len of zero or more it is at least 1 and the division
            // never divides by zero; integer division truncates the offset toward zero.
            GameState.targetX = toX - (step * (toX - fromX >> 8) / dist << 8);
            GameState.targetY = toY - (step * (toY - fromY >> 8) / dist << 8);
        }
    }

   public static void updateFrame() {

        // side is 0 or 1 for the team holding the ball and 2 when the ball is loose; comparing it
        // with lastSide flags the frame where possession changes.
        if (Unit.ballCarrier == null)
            GameState.side = 2;
        else
            GameState.side = Unit.ballCarrier.unitData.index;
        GameState.sideChanged = GameState.side != GameState.lastSide;
        GameState.lastSide = GameState.side;
        // The empty branch is the common case, where nothing changed; tutorial step 40 in game
        // type 6 forces the branches below to run every frame even without a change.
        if (!GameState.sideChanged && (GameState.tutorialStep != 40 || GameCanvas.lastDepth != 6)) {
        }
        else if (GameState.side != 2) {
            // On a change to a team, the carrier's team gets speedSign 1 and the other -1, and the
            // carrier's position becomes the anchor that the drift check below measures from.
            GameCanvas.playerSideFlag = GameState.side == 0;
            GameState.teams[GameState.side].speedSign = 1;
            GameState.teams[1 - GameState.side].speedSign = -1;
            GameState.lastAnchorX = Unit.ballCarrier.x;
            GameState.lastAnchorY = Unit.ballCarrier.y;
        } else {
            // With the ball loose, anchorX/anchorY follow Menu.player's home point instead.
            GameState.anchorX = Menu.player.homeX;
            GameState.anchorY = Menu.player.homeY;
        }
        // Outside mode 0 the speed signs follow activeSide, overriding whatever the possession
        // branch set this frame.
        if (GameState.mode != 0) {
            GameState.teams[GameState.activeSide].speedSign = 1;
            GameState.teams[1 - GameState.activeSide].speedSign = -1;
        }
        // Balance goes to 0 while paused or in mode 4, otherwise to the index each team's
        // nearestIndex gives for Menu.player.x.
        if (Menu.paused || GameState.mode == 4) {
            GameState.home.setBalance(0);
            GameState.away.setBalance(0);
        } else {
            GameState.home.setBalance(GameState.home.nearestIndex(Menu.player.x));
            GameState.away.setBalance(GameState.away.nearestIndex(Menu.player.x));
        }
        // resetRequested is rebuilt from false each frame, so it stays true for a single frame per
        // request.
        GameState.resetRequested = false;
        // A request comes from a possession change, a pending reset, or every 60th frame while the
        // ball is loose in mode 0; && binds tighter than ||, so the frame test applies only with
        // side 2 and mode 0.
        if (GameState.sideChanged || GameState.pendingReset || GameState.side == 2 && GameState.mode == 0 && GameCanvas.frameCount % 60L == 0L)
            GameState.resetRequested = true;
        else if (GameState.mode == 0)
            if (Unit.ballCarrier != null) {
                int dx;
                int dy;
                // Drift is measured per axis in coarse units; a move of 96 << 8 = 24576 in x or y
                // requests a reset and moves the anchor, so the next request needs another 24576
                // from there.
                if ((dx = Unit.ballCarrier.x - GameState.lastAnchorX >> 8) < 0)
                    dx = -dx;
                if ((dy = Unit.ballCarrier.y - GameState.lastAnchorY >> 8) < 0)
                    dy = -dy;
                GameState.resetRequested = dx >= 96 || dy >= 96;
                if (GameState.resetRequested) {
                    GameState.lastAnchorX = Unit.ballCarrier.x;
                    GameState.lastAnchorY = Unit.ballCarrier.y;
                }
            } else if (GameState.anchorX != Menu.player.homeX || GameState.anchorY != Menu.player.homeY) {
                GameState.resetRequested = true;
                GameState.anchorX = Menu.player.homeX;
                GameState.anchorY = Menu.player.homeY;
            }
        // Idle timeout: outside mode 4 a reset is forced once idleTicks passes 30 in mode 0, or
        // 120 in other modes but only while pendingMode is not 0.
        if (GameState.mode != 4 && GameState.idleTicks > (GameState.mode == 0 ? 30 : 120) && (GameState.mode == 0 || GameState.pendingMode != 0))
            GameState.resetRequested = true;
        // Every request restarts the idle count from 0.
        GameState.idleTicks = GameState.resetRequested ? 0 : GameState.idleTicks + 1;
        // For each team the loop finds the outfield unit (slot 0 skipped) furthest in the
        // direction given by the other team's facingRight, starting from Menu.player.x, and stores
        // the other team's nearestIndex of that x as its frontTile.
        int lineX = Menu.player.x;
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            GameState game = GameState.teams[teamIndex];
            // lineX restarts at Menu.player.x for each team so the first team's result does not
            // carry into the second.
            lineX = Menu.player.x;
            for (int slot = 0; slot < 11; slot++) {
                Unit unit;
                // Only units with status 0 take part; the others keep their previous
                // desiredFacing, distance and moved values.
                if ((unit = game.units[slot]).status == 0) {
                    if (slot != 0) {
                        int unitX = unit.x;
                        // If the other team faces right the largest x wins, otherwise the
                        // smallest; with no active outfield unit lineX stays at Menu.player.x.
                        if (GameState.teams[1 - teamIndex].facingRight ? unitX > lineX : unitX < lineX)
                            lineX = unitX;
                    }
                    // Every active unit, slot 0 included, gets the 8-way direction and approximate
                    // distance toward Menu.player, and moved is cleared for the new frame.
                    int dx = Menu.player.x - unit.x;
                    int dy = Menu.player.y - unit.y;
                    unit.desiredFacing = MovementUtil.getDirection8(dx, dy);
                    unit.distance = GameCanvas.approxDistance(dx, dy);
                    unit.moved = false;
                }
            }
            GameState.teams[1 - teamIndex].frontTile = GameState.teams[1 - teamIndex].nearestIndex(lineX);
        }
    }


   /**
    * Starts a 16-tick mode transition: the current pendingMode is kept in prevMode and the target
    * waits in nextMode until tickTimer reaches its switch point.
    */
   public static void startTimer(int mode) {
        GameState.prevMode = GameState.pendingMode;
        GameState.nextMode = mode;
        GameState.modeTicks = 0;
        GameState.modeActive = true;
    }


    /**
     * Called once per tick during a transition: at count 8 pendingMode switches to nextMode, and
     * at 16 modeCounter is zeroed and modeActive cleared. It does not test modeActive itself; the
     * count keeps rising past 16 and each step fires only on its exact count, so startTimer must
     * run again to repeat them.
     */
    public static void tickTimer() {
        if (GameState.modeTicks == 8)
            GameState.pendingMode = GameState.nextMode;
        if (GameState.modeTicks == 16) {
            GameState.modeCounter = 0;
            GameState.modeActive = false;
        }
        GameState.modeTicks++;
    }

    /**
     * Picks one active (status 0) unit of a team, rotating with GameState.turn; the first loop
     * counts the active units.
     */
    public static int findFreeSlot(int teamIndex) {
        int i = teamIndex;
        int j = 0;
        int k = 0;
        for (k = 0; k < 11; k++)
            if (GameState.teams[i].units[k].status == 0)
                j++;

        // Needs at least one active unit, since % by zero throws ArithmeticException. Example with
        // 11 active: turn 0 or 1 gives 21 % 11 = 10, turn 2 gives 9, turn 4 gives 8, so every two
        // turns the pick moves back one active unit; results stay in 0..j-1 while turn >> 1 is at
        // most 2j - 1.
        j = (j - 1 - (GameState.turn >> 1) + j) % j;
        // Walks to the j-th active unit counting from 0 and returns its slot; with 11 active and j
        // 8 that is slot 8, but inactive slots before it push the result higher.
        for (k = 0; k < 11; k++) {
            if (GameState.teams[i].units[k].status == 0)
                if (j == 0)
                    break;
                else
                    j--;
        }
        return k;
    }


    /**
     * Starts the play phase given by action for team, with x and y as the anchor shift; the
     * branches below give each action number its effect.
     */
    public static void handleAction(int action, int team, int x, int y) {
        GameCanvas.randomRange(0, 3);
        // In game type 2, team 1's actions other than 4 are taken by team 0, and actions 5 and 8
        // have x mirrored.
        if (GameCanvas.lastDepth == 2 && team == 1 && action != 4) {
            team = 0;
            if (action == 5 || action == 8)
                x = -x;
        }
        // In game type 6 every action but 2 becomes a restart (action 1) at the origin for team 0;
        // a team 1 action 1, or action 10 on a retry, at step 11 with the drill's readiness flags
        // set counts as tutorial success and in drill side 3 keeps team 1. An action 10 without
        // success stays 10.
        if (GameCanvas.lastDepth == 6 && action != 2) {
            if (GameState.tutorialStep == 11 && (GameState.drillSide == 3 && GameState.tutorialShotReady || GameState.drillSide == 2) && GameState.tutorialPassReady && team == 1 && (action == 1 || action == 10 && GameState.tutorialStep == 11 && GameState.tutorialRetry)) {
                GameState.tutorialSuccess = true;
                team = 0;
                if (GameState.drillSide == 3)
                    team = 1;
                GameState.tutorialRetry = false;
            } else {
                team = 0;
            }
            // Both readiness flags are consumed by any non-2 action here, so the success test only
            // sees them if they were set since the previous call.
            GameState.tutorialShotReady = false;
            GameState.tutorialPassReady = false;
            if (GameState.tutorialStep == 29)
                GameState.tutorialSuccess = true;
            x = 0;
            y = 0;
            if (action == 10) {
                if (GameState.tutorialSuccess)
                    action = 1;
                else
                    action = 10;
            } else {
                action = 1;
            }
        }
        GameState.ready = false;
        GameState.actionLocked = false;

        // Action 9 (not in game type 3) selects a unit when selection is possible: in gameMode 99
        // even turns take the home slot from findFreeSlot(0) and odd turns home.fallback,
        // otherwise the hovered unit; ready is set only when a unit is chosen.
        if (action == 9 && GameCanvas.isActionEnabled() && GameCanvas.lastDepth != 3) {
            if (GameCanvas.hasSelection()) {
                if (GameCanvas.gameMode == 99) {
                    if (GameState.turn % 2 == 0)
                        GameState.selectedUnit = GameState.home.units[findFreeSlot(0)];
                    else
                        GameState.selectedUnit = GameState.home.fallback;
                } else {
                    GameState.selectedUnit = Unit.hoveredUnit;
                }
                GameState.ready = true;
            }
        } else if (action == 9)
            Unit.pendingTime = 0L;
        else if (action == 12) {
            // Action 12 parks the mouse point at 128000 on both axes.
            Menu.mouse.x = 128000;
            Menu.mouse.y = 128000;
        }
        if (action >= 11 && action <= 12)
            GameCanvas.playSound(0);
        else if (action == 13)
            GameCanvas.playSound(9);
        // Action 5 adds 2 hits for team; actions 6 and 7 add 3 unless focusPlayer and targetPlayer
        // both exist and belong to the same team.
        if (action == 5)
            GameCanvas.incrementHitCount(team, 2);
        else if ((action == 7 || action == 6) && (GameState.focusPlayer == null || GameState.targetPlayer == null || GameState.focusPlayer.unitData.index != GameState.targetPlayer.unitData.index))
            GameCanvas.incrementHitCount(team, 3);
        // activeSide must be set here before buildMessageFor, which reads it for mode 5, and
        // currentTeam before specialFlag reads it.
        GameState.mode = action;
        GameState.activeSide = team;
        GameState.currentTeam = GameState.teams[team];
        GameState.anchorShiftX = x;
        GameState.anchorShiftY = y;
        // A restart clears hit data and resets units; mode is already 1 here, so resetEntities
        // leaves both slot 0 units unreset.
        if (action == 1) {
            resetEntities();
            Unit.focusUnit = null;
        }
        // For actions 6 and 7 the shift is clamped to ±133888 in x and ±84736 in y, and going back
        // past 106496 against the team's facing is capped at 106496. Example: facing right, x
        // -150000 first clamps to -133888, then the test on the raw x sets -106496; x 150000 stays
        // 133888.
        if (action == 7 || action == 6) {
            GameState.anchorShiftX = GameCanvas.clamp(x, -133888, 133888);
            GameState.anchorShiftY = GameCanvas.clamp(y, -84736, 84736);
            if (GameState.currentTeam.facingRight && x < -106496 || !GameState.currentTeam.facingRight && x > 106496)
                GameState.anchorShiftX = GameState.currentTeam.facingRight ? -106496 : 106496;
        }
        // Action 2 leaves pendingMode 4 to follow; every other action leaves 0.
        if (action == 2)
            GameState.pendingMode = 4;
        else
            GameState.pendingMode = 0;
        GameState.modeCounter = 0;
        // Restart flags: notPlaced is false only for action 8; freeRestart is false for actions 1,
        // 2, 3 and 8; restartWhileMoving needs action 7 or 8 with a carrier that is moving.
        GameState.notPlaced = action != 8;
        GameState.freeRestart = action != 1 && action != 2 && action != 3 && action != 8;
        GameState.restartWhileMoving = (action == 8 || action == 7) && Unit.ballCarrier != null && Unit.ballCarrier.isMoving();
        if (Unit.ballCarrier != null && (action == 7 || action == 6))
            GameCanvas.setPendingFlag(false, Unit.ballCarrier, false);
        // Any selection in progress is dropped on both teams, and the step counters and tick count
        // start from zero for the new phase.
        MovementUtil.clearSelection();
        GameState.home.selecting = false;
        GameState.away.selecting = false;
        GameState.steps = 0;
        GameState.steps2 = 0;
        // specialFlag marks team 1 (by currentTeam.team) taking modes 3 to 7.
        GameState.specialFlag = GameState.currentTeam.team == 1 && (GameState.mode == 5 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 7 || GameState.mode == 4);
        GameState.isEightMode = GameState.mode == 8;
        GameState.ticks = 0;
        GameCanvas.messageHold = false;
        // Action 9 plays sound 2 in gameMode 1 and 3 and sound 1 in gameMode 2 and 4; in other
        // gameModes it plays neither.
        if (action == 9) {
            if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 3)
                GameCanvas.playSound(2);
            if (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 4)
                GameCanvas.playSound(1);
        }
        buildMessageFor(action);
        // For modes up to 9: nothing more for an enabled action 9; otherwise a pending board
        // action is applied; failing that, modes 3 to 7 after minute 65 may show a random prompt
        // when gameMode is above 1 or home leads by more than 3, and randomRange(0, 1) returns 0.
        if (GameState.mode <= 9) {
            if (GameCanvas.isActionEnabled() && GameState.mode == 9) {

            } else if (GameCanvas.pendingAction != -1) {
                GameCanvas.normalizeBoard(GameCanvas.pendingAction);
            } else if (GameState.mode > 2 && GameState.mode < 8 && (GameCanvas.gameMode > 1 || GameState.home.score - GameState.away.score > 3) && GameCanvas.minutes > 65 && GameCanvas.randomRange(0, 1) == 0) {
                GameCanvas.showPrompt(1, GameCanvas.randomRange(1, 10), GameCanvas.randomRange(12, 15));
                // The prompt can set pendingAction, which is then applied at once.
                if (GameCanvas.pendingAction != -1)
                    GameCanvas.normalizeBoard(GameCanvas.pendingAction);
            }
        }
    }

    /**
     * Sets messageText for a new phase; only modes 3 to 7, 9 and 11 produce text, and other modes
     * leave the cleared message. In modes 3 to 7 the random pick one past the mode's fixed entries
     * is replaced by buildMessage's generic line.
     */
    public static void buildMessageFor(int mode) {
        int i = 0;
        GameCanvas.clearMessage();
        switch (mode) {
            case 3: // '\003'
                GameCanvas.textIndex = 285;
                // Mode 3 picks entry 285 or 286, and 286 stands for a generic line.
                GameCanvas.textIndex += GameCanvas.randomRange(0, 1);
                if (GameCanvas.textIndex == 286)
                    GameCanvas.messageText = buildMessage();
                else
                    GameCanvas.messageText = GameCanvas.messageTable[GameCanvas.textIndex];
                break;

            case 4: // '\004'
                GameCanvas.textIndex = 284;
                GameCanvas.textIndex += GameCanvas.randomRange(0, 1);
                if (GameCanvas.textIndex == 285)
                    GameCanvas.messageText = buildMessage();
                else
                    GameCanvas.messageText = GameCanvas.messageTable[GameCanvas.textIndex];
                break;

            // Mode 5 spans 281 to 284: 284 is generic and 282 has its '-' marker filled with
            // activeSide's label.
            case 5: // '\005'
                GameCanvas.textIndex = 281;
                GameCanvas.textIndex += GameCanvas.randomRange(0, 3);
                if (GameCanvas.textIndex == 284)
                    GameCanvas.messageText = buildMessage();
                else {
                    GameCanvas.messageText = GameCanvas.messageTable[GameCanvas.textIndex];
                    if (GameCanvas.textIndex == 282)
                        GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageText, '-', GameCanvas.labels3[GameState.activeSide]);
                }
                break;

            // Mode 6 fills '~' in entry 286 from labelTable by the event player's team and member
            // index, so eventPlayer must be set when 286 is drawn; 287 is generic.
            case 6: // '\006'
                GameCanvas.textIndex = 286;
                GameCanvas.textIndex += GameCanvas.randomRange(0, 1);
                if (GameCanvas.textIndex == 287)
                    GameCanvas.messageText = buildMessage();
                else
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex], '~', GameCanvas.labelTable[GameState.eventPlayer.unitData.index][GameState.eventPlayer.memberIndex]);
                break;

            // Mode 7 picks from 287 to 291, with 291 generic.
            case 7: // '\007'
                GameCanvas.textIndex = 287;
                GameCanvas.textIndex += GameCanvas.randomRange(0, 4);
                if (GameCanvas.textIndex == 291)
                    GameCanvas.messageText = buildMessage();
                else
                    GameCanvas.messageText = GameCanvas.messageTable[GameCanvas.textIndex];
                break;

            case 9: // '\t'
                // Mode 9 chooses an offset i from gameMode and the score, and a gameMode not
                // listed keeps i at 0. gameMode 2 and 4 use 1 for unequal scores and 2 for a tie
                // when actions are enabled, else 3 or 5.
                switch (GameCanvas.gameMode) {
                    case 1: // '\001'
                        i = 0;
                        break;

                    case 2: // '\002'
                        i = GameCanvas.isActionEnabled() ? GameState.home.score != GameState.away.score ? 1 : 2 : 3;
                        break;

                    case 3: // '\003'
                        i = 4;
                        break;

                    case 4: // '\004'
                        i = GameCanvas.isActionEnabled() ? GameState.home.score != GameState.away.score ? 1 : 2 : 5;
                        break;

                    case 99: // 'c'
                        i = GameState.home.score != GameState.away.score ? 6 : 2;
                        break;

                    case 100: // 'd'
                        i = 7;
                        break;
                }
                // The final text is entry 305 + i. For i 1 and 6 '~' gets labels3[0] when home
                // leads and labels3[1] otherwise; i 0 and 2 fill both labels and the score, so
                // scores 2 and 1 become "2-1"; for i 7 it gets labels3[1] when home's score is at
                // least away's.
                GameCanvas.textIndex = 305;
                if (i == 1 || i == 6)
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex + i], '~', GameCanvas.labels3[GameState.home.score <= GameState.away.score ? 1 : 0]);
                if (i == 0 || i == 2)
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.formatMessage(GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex + i], '~', GameCanvas.labels3[0]), '*', GameCanvas.labels3[1]), '#', new StringBuffer().append("").append(GameState.home.score).append("-").append(GameState.away.score).toString());
                if (i == 3 || i == 4 || i == 5)
                    GameCanvas.messageText = GameCanvas.messageTable[GameCanvas.textIndex + i];
                if (i == 7)
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex + i], '~', GameCanvas.labels3[GameState.home.score >= GameState.away.score ? 1 : 0]);
                break;

            case 11: // '\013'
                // Mode 11 uses 279 or 280. 279 nests an entry from 277 or 278 into '#', an entry
                // from 82 + stage (plus 1 when altText) into '~', then labels3[0] and labels3[1]
                // into '*' in that order.
                GameCanvas.textIndex = 279 + GameCanvas.randomRange(0, 1);
                if (GameCanvas.textIndex == 279) {
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageTable[279], '#', GameCanvas.messageTable[277 + GameCanvas.randomRange(0, 1)]);
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageText, '~', GameCanvas.messageTable[82 + GameCanvas.stage + (GameCanvas.altText ? 1 : 0)]);
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageText, '*', GameCanvas.labels3[0]);
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageText, '*', GameCanvas.labels3[1]);
                } else {
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageTable[280], '-', GameCanvas.labels3[0]);
                    GameCanvas.messageText = GameCanvas.formatMessage(GameCanvas.messageText, '*', GameCanvas.labels3[1]);
                }
                break;

            default:
                break;
        }
        // textIndex is left at 279 or 280 only for mode 11; every other mode ends with -1,
        // including indexes set by buildMessage.
        if (mode != 11)
            GameCanvas.textIndex = -1;
    }

    /**
     * Builds a generic line, half the time about the score and half about team figures from
     * cellCounts; it leaves textIndex at the entry used, which buildMessageFor then resets.
     */
    static String buildMessage() {
        int i = GameCanvas.randomRange(0, 1);
        String message = null;
        if (i == 0)
            if (GameState.home.score - GameState.away.score > 2 || GameState.away.score - GameState.home.score > 2) {
                GameCanvas.textIndex = 316;
                GameCanvas.textIndex += GameCanvas.randomRange(0, 6);
                if (GameCanvas.textIndex == 316)
                    message = GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex], '*', GameCanvas.labels3[GameState.away.score < GameState.home.score ? 1 : 0]);
                else if (GameCanvas.textIndex <= 318)
                    message = GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex], '~', GameCanvas.labels3[GameState.away.score >= GameState.home.score ? 1 : 0]);
                else
                    message = GameCanvas.messageTable[GameCanvas.textIndex];
            } else {
                // A margin of 2 or less uses 313 with labels3[1] when home leads and labels3[0]
                // when away leads; a tie uses 314 or 315 unchanged.
                GameCanvas.textIndex = 313;
                if (GameState.away.score != GameState.home.score) {
                    message = GameCanvas.formatMessage(GameCanvas.messageTable[313], '~', GameCanvas.labels3[GameState.away.score < GameState.home.score ? 1 : 0]);
                } else {
                    GameCanvas.textIndex += GameCanvas.randomRange(1, 2);
                    message = GameCanvas.messageTable[GameCanvas.textIndex];
                }
            }
        else {
            // The second half uses 323, or 324 half the time when the scores differ; a tie always
            // gives 323.
            GameCanvas.textIndex = 323;
            GameCanvas.textIndex += GameState.away.score != GameState.home.score ? GameCanvas.randomRange(0, 1) : 0;
            // 324 takes team index 0 when home leads and 1 otherwise, filling '*' with its label
            // and '~' with a space and its cellCounts entry 0. 323 picks a random team into i and
            // fills '*' with 100 * cellCounts[i][8] / cellCounts[i][10], truncated, or 0 when
            // entry 10 is 0; 3 of 4 gives 75.
            if (GameCanvas.textIndex == 324)
                message = GameCanvas.formatMessage(GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex], '*', GameCanvas.labels3[GameState.away.score < GameState.home.score ? 0 : 1]), '~', new StringBuffer().append(" ").append(GameCanvas.cellCounts[GameState.away.score < GameState.home.score ? 0 : 1][0]).toString());
            else
                message = GameCanvas.formatMessage(GameCanvas.formatMessage(GameCanvas.messageTable[GameCanvas.textIndex], '~', GameCanvas.labels3[i = GameCanvas.randomRange(0, 1)]), '*', new StringBuffer().append("").append(GameCanvas.cellCounts[i][10] == 0 ? 0 : 100 * GameCanvas.cellCounts[i][8] / GameCanvas.cellCounts[i][10]).toString());
        }
        return message;
    }


    /**
     * Resets every unit of both teams with reset(true), except both slot 0 units while mode is 1,
     * and always zeroes hitCount, hitTimer and hitFlag for all 22 units.
     */
    public static void resetEntities() {
        for (int i = 0; i < 11; i++) {
            if (i != 0 || GameState.mode != 1) {
                GameState.home.units[i].reset(true);
                GameState.away.units[i].reset(true);
            }
            GameState.home.units[i].hitCount = 0;
            GameState.home.units[i].hitTimer = 0;
            GameState.home.units[i].hitFlag = 0;
            GameState.away.units[i].hitCount = 0;
            GameState.away.units[i].hitTimer = 0;
            GameState.away.units[i].hitFlag = 0;
        }
    }

    /**
     * Maps a unit's fieldX to a value through its team's offsetY; resetAll stores the result as
     * the unit's x. The active side's units scale fieldX + 16 by 4/5 and the others by 2/3, so
     * activeSide must already be set.
     */
    public static int computeHeight(Unit entity) {
        Unit unit = entity;
        int j;
        // Examples: fieldX -6 gives 10 * 4 / 5 - 16 = -8 on the active side and 10 * 2 / 3 - 16 =
        // -10 on the other; fieldX -30 gives -14 * 4 / 5 = -11 (truncated toward zero), so -27,
        // and -14 * 2 / 3 = -9, so -25.
        if (GameState.activeSide == unit.unitData.index)
            j = (unit.fieldX + 16) * 4 / 5 - 16;
        else
            j = (unit.fieldX + 16) * 2 / 3 - 16;
        // A nonzero posture floors the value at -11. The top is capped at -3 for lanes -2 to 2 and
        // at -1 otherwise; fieldX 4 gives 0 on the active side, which becomes -3 in lane 0 and -1
        // in lane 5.
        if (unit.posture != 0 && j < -11)
            j = -11;
        if (j > -3 && unit.lane > -3 && unit.lane < 3)
            j = -3;
        else if (j > -1)
            j = -1;
        return unit.unitData.offsetY(j);
    }

    /**
     * Puts every unit of both teams at its start position and clears per-unit and team state;
     * computeHeight reads activeSide, so that must already hold the side for this layout.
     */
    public static void resetAll() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit;
                if ((unit = GameState.teams[i].units[j]).highlighted) {
                    unit.highlighted = false;
                }
                GameState.teams[i].unitFlags[j] = false;
                unit.lastTargetIndex = -1;
                unit.lastSource = -1;
                // In game type 2 team 1's outfield units are parked at the origin; only its slot 0
                // gets a computed position.
                if (GameCanvas.lastDepth == 2 && i == 1 && j != 0) {
                    unit.x = 0;
                    unit.y = 0;
                    unit.posZ = 0;
                } else {
                    unit.x = computeHeight(unit);
                    unit.y = GameState.teams[i].offsetY(unit.lane);
                    unit.posZ = 0;
                    // Game type 6 overrides positions and life per drill sub-mode. Units with status
                    // 1 (out of play, as a sent-off player) are left out of the drill.
                    if (GameCanvas.lastDepth == 6)
                        if (GameState.drillSide == 1) {
                            // Drill side 1 keeps team 1's slots 0, 8, 9 and 10 and team 0's slot
                            // 10, sets status 1 on the rest, places team 1's 10, 9 and 8 along y 0
                            // and team 0's slot 10 at the origin; team 1's slot 0 keeps its
                            // computed position.
                            if (i == 1 && j != 0 && j != 10 && j != 9 && j != 8 || i == 0 && j != 10) {
                                unit.status = 1;
                            } else {
                                unit.status = 0;
                                if (i == 1) {
                                    if (j == 10) {
                                        unit.x = 17920;
                                        unit.y = 0;
                                    } else if (j == 9) {
                                        unit.x = 46080;
                                        unit.y = 0;
                                    } else if (j == 8) {
                                        unit.x = 76800;
                                        unit.y = 0;
                                    }
                                } else {
                                    unit.y = 0;
                                    unit.x = 0;
                                }
                            }
                        } else if (GameState.drillSide == 2) {
                            // Drill side 2 benches team 1's outfield and team 0's slots other than
                            // 9 and 10; team 0's slot 9 is activated and placed by step (16, then
                            // 14 or 31, then any other), while team 1's slot 0 and team 0's slot
                            // 10 keep their status and position.
                            if (i == 1 && j != 0 || i == 0 && j != 9 && j != 10) {
                                unit.status = 1;
                            } else if (i == 0 && j == 9) {
                                unit.status = 0;
                                if (GameState.tutorialStep == 16) {
                                    unit.x = 12800;
                                    unit.y = -10240;
                                } else if (GameState.tutorialStep != 14 && GameState.tutorialStep != 31) {
                                    unit.x = 106496;
                                    unit.y = 7680;
                                } else {
                                    unit.x = 28160;
                                    unit.y = -10240;
                                }
                            }
                        } else if (GameState.drillSide == 3) {
                            // Drill side 3 changes no status except activating team 0's slot 8,
                            // and moves team 0's slots 9 and 8 to the spots updateMode later holds
                            // them at.
                            if (i == 0 && j == 9) {
                                unit.x = 109056;
                                unit.y = 0;
                            }
                            if (i == 0 && j == 8) {
                                unit.x = 114176;
                                unit.y = 80896;
                                unit.status = 0;
                            }
                        } else if (GameState.drillSide == 4) {
                            // Drill side 4 keeps team 1's slots 0 and 9 (9 at the origin) and all
                            // of team 0, placing team 0's 10, 9 and 8 at ±12800, ±10240 around the
                            // origin; team 1's other slots get status 1, and no status is set to
                            // 0.
                            if (i == 1 && (j == 9 || j == 0)) {
                                if (j == 9) {
                                    unit.x = 0;
                                    unit.y = 0;
                                }
                            } else if (i == 0) {
                                if (j == 10) {
                                    unit.x = 12800;
                                    unit.y = -10240;
                                } else if (j == 9) {
                                    unit.x = 12800;
                                    unit.y = 10240;
                                } else if (j == 8) {
                                    unit.x = -12800;
                                    unit.y = -10240;
                                }
                            } else {
                                unit.status = 1;
                            }
                        } else {
                            // Any other drill side activates every unit; at step 33 team 0's slot
                            // 9 goes to (-10240, 2560) and all the others to (102400, 0).
                            if (GameState.tutorialStep == 33) {
                                if (i == 0 && j == 9) {
                                    unit.x = -10240;
                                    unit.y = 2560;
                                } else {
                                    unit.x = 102400;
                                    unit.y = 0;
                                }
                            }
                            unit.status = 0;
                        }
                }
                // Team 0 faces 2 and team 1 faces 6 after every reset.
                unit.facing = i == 0 ? 2 : 6;
            }

        }

        // Unit and team resets follow the placement; resetEntities uses the current mode, so with
        // mode 1 both slot 0 units skip reset(true).
        resetEntities();
        GameState.home.reset();
        GameState.away.reset();
        if (Unit.ballCarrier != null)
            Unit.ballCarrier.clear();
        Unit.focusUnit = null;
        MovementUtil.clearSlots();
        GameState.pendingUnit = null;
        Menu.overlayActive = false;
        GameState.home.teamTimer = 0;
        GameState.away.teamTimer = 0;
    }


    /**
     * Scans slots from startIdx toward endIdx (excluded) in steps of direction and returns the
     * first active slot, or -1. endIdx must be reachable, as (10, 0, -1) scans 10 to 1, or the
     * index leaves the array and throws.
     */
    public static int findFreeIndex(int teamIndex, int startIdx, int endIdx, int direction) {
        for (int i = startIdx; i != endIdx; i += direction)
            if (GameState.teams[teamIndex].units[i].status == 0)
                return i;
        return -1;
    }

    /**
     * Records phase as pendingMode, then sets up that phase's input: hover counters for 9, touch
     * targets for 7 and 8, camera for 11 and 13, and hoverState for 10; other phases only set
     * pendingMode.
     */
    public static void onPhaseChange(int phase) {
        int i = phase;
        GameState.pendingMode = phase;
        switch (i) {
            case 9: // '\t'
                Unit.hoverCount = 3;
                Unit.hoverState = 0;
                GameState.waiting = true;
                break;

            case 7: // '\007'
                // targetPlayer must be set for phase 7; the touch area of size 48 sits at its
                // screen position and uses its facing.
                GameCanvas.setTouchTarget(false, GameState.targetPlayer.screenX, GameState.targetPlayer.screenY, 48, GameState.targetPlayer.facing);
                break;

            case 8: // '\b'
                // Phase 8's touch target is one of two fixed points chosen by the current team's
                // facing.
                if (GameState.currentTeam.facingRight) {
                    GameCanvas.setTouchTarget(false, 2127, 306, 24, -1);
                } else {
                    GameCanvas.setTouchTarget(false, 645, 810, 24, -1);
                }
                break;

            case 13: // '\r'
            case 11: // '\013'
                GameCanvas.setPending(true);
                GameCanvas.updateCamera(true);
                break;

            case 10: // '\n'
                // Phase 10 maps hoverCount 2 to hoverState 4 and 3 or 7 to 1; other counts leave
                // hoverState as is.
                if (Unit.hoverCount == 2)
                    Unit.hoverState = 4;
                else if (Unit.hoverCount == 3)
                    Unit.hoverState = 1;
                else if (Unit.hoverCount == 7)
                    Unit.hoverState = 1;
                break;
        }
    }

    /**
     * In gameMode 99 only the opponent's fallback unit is placed, at (135168, 0) facing 6.
     * Otherwise slot 0 units, and all units when slot is 0, go straight home, and the rest move to
     * slot coarse units short of home on their line from where they stand.
     */
    public static void applyOffsets(int slot) {
        if (GameCanvas.gameMode == 99) {
            Unit keeper;
            (keeper = GameState.currentTeam.opponent.fallback).x = 135168;
            keeper.y = 0;
            keeper.facing = 6;
            return;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = GameState.teams[i].units[j];
                if (j != 0 && slot != 0) {
                    // stepPosition leaves its result in GameState.targetX/targetY. Example: slot 4
                    // and a unit 40 coarse units from home ends about 4 << 8 = 1024 from home on
                    // the same side; a unit within 4 snaps home.
                    stepPosition(slot, unit.x, unit.y, unit.homeX, unit.homeY);
                    unit.x = GameState.targetX;
                    unit.y = GameState.targetY;
                } else {
                    unit.x = unit.homeX;
                    unit.y = unit.homeY;
                }
            }
        }

    }

    /**
     * True only in mode 0, outside game types 2 and 6 and screens 2, 3 and 9, for an active unit
     * of referenceUnit's team that is at least 1024 further toward its facing than referenceUnit,
     * past x 0 that way, and level with or beyond all active outfield opponents.
     */
    public static boolean isTargetValid(Unit entity) {
        Unit unit = entity;
        if (GameCanvas.lastDepth == 2 || GameCanvas.lastDepth == 6)
            return false;
        if (GameState.mode == 0 && unit != null && Menu.screenId != 2 && Menu.screenId != 9 && Menu.screenId != 3 && Unit.referenceUnit.unitData.index == unit.unitData.index) {
            if (unit.unitData.facingRight) {
                // Example: facing right with referenceUnit at x 5000, x 5500 fails (below 6024)
                // and x 6024 passes.
                if (unit.x < Unit.referenceUnit.x + 1024)
                    return false;
            } else if (unit.x > Unit.referenceUnit.x - 1024)
                return false;
        } else {
            return false;
        }
        if (unit.status != 0)
            return false;
        int i = 1 - unit.unitData.index;
        // Valid only when the unit is beyond every active opponent outfield player.
        if (unit.unitData.facingRight) {
            if (unit.x < 0)
                return false;
            // Slot 0 of the other team is skipped and equal x passes; the left-facing branch
            // mirrors every test.
            for (int j = 1; j < 11; j++)
                if (GameState.teams[i].units[j].status == 0 && unit.x < GameState.teams[i].units[j].x)
                    return false;

        } else {
            if (unit.x > 0)
                return false;
            for (int k = 1; k < 11; k++)
                if (GameState.teams[i].units[k].status == 0 && unit.x > GameState.teams[i].units[k].x)
                    return false;

        }
        return true;
    }


    /**
     * Advances the tutorial by one pass for GameState.tutorialStep. Most steps wait for a
     * condition and then call setMode, which records the next step and text id and clears the
     * per-step counters; steps that assign tutorialStep directly skip that clearing. Step 45 is a
     * relay: a step stores nextStatus and nextText, passes through 45 with text 352, and the next
     * pass applies the stored pair.
     */
    public static void updateMode() {
        // For steps 2 to 20, drill side 2 (except step 16) sends home units other than the hovered
        // one toward (80896, 0), and drill side 3 holds home slots 9 and 8 at their resetAll
        // spots.
        if (GameState.tutorialStep <= 20 && GameState.tutorialStep > 1)
            if (GameState.drillSide == 2 && GameState.tutorialStep != 16) {
                int i = 10;
                do {
                    if (i < 0) {
                        break;
                    }
                    Unit member = GameState.home.units[i];
                    // This test does not depend on i, so either no unit is sent, when the hovered
                    // unit sits at exactly (28672, 0), or all non-hovered units are.
                    if (Unit.hoveredUnit != null && Unit.hoveredUnit.x == 28672 && Unit.hoveredUnit.y == 0) {
                        break;
                    }
                    if (Unit.hoveredUnit == null || member != Unit.hoveredUnit) {
                        member.moveTo(80896, 0, false);
                    }
                    i--;
                } while (true);
            } else if (GameState.drillSide == 3) {
                Unit entity = GameState.home.units[9];
                if (Unit.hoveredUnit == null || entity != Unit.hoveredUnit) {
                    entity.moveTo(109056, 0, false);
                }
                Unit entity1 = GameState.home.units[8];
                if (Unit.hoveredUnit == null || entity1 != Unit.hoveredUnit) {
                    entity1.moveTo(114176, 80896, false);
                }
            }
        switch (GameState.tutorialStep) {
            case -2:
                GameState.drillType = 0;
                setMode(-1, 330);
                break;

            case -1:
                setMode(GameState.drillType != 0 ? 23 : 2, GameState.drillType != 0 ? 340 : 331);
                break;

            case 1:
                // Step 1 waits for home slot 9 to become idle, then enters the same step as -1.
                if (GameState.home.units[9].isIdle) {
                    GameState.clickCount = 0;
                    GameState.clickMask = 0;
                    if (GameState.drillType == 1) {
                        Unit.hoverState = 0;
                        GameState.selectionIndex = -1;
                    }
                    setMode(GameState.drillType != 0 ? 23 : 2, GameState.drillType != 0 ? 340 : 331);
                }
                break;

            case 2:
                // Step 2 counts distinct directions the hovered unit has faced while idle in mode
                // 1, one bit per facing in clickMask; a fourth new direction starts a wait.
                if (Unit.hoveredUnit == null || !Unit.hoveredUnit.isIdle || Unit.hoveredUnit.mode != 1)
                    break;
                int bit = 1 << Unit.hoveredUnit.facing;
                if ((bit & GameState.clickMask) == 0) {
                    GameState.clickCount++;
                    GameState.clickMask |= 1 << Unit.hoveredUnit.facing;
                }
                // waitTicks returns early for 10 passes before advancing; setMode zeroes it so the
                // next wait starts fresh.
                if (GameState.clickCount > 3) {
                    if (GameState.waitTicks < 10) {
                        GameState.waitTicks++;
                        return;
                    }
                    GameState.nextStatus = 4;
                    GameState.nextText = 332;
                    setMode(45, 352);
                    break;
                }
                break;

            case 4:
                // Step 4 waits until the hovered unit is focusUnit, then 20 more passes.
                if (Unit.hoveredUnit == null || Unit.hoveredUnit != Unit.focusUnit)
                    break;
                if (GameState.waitTicks < 20) {
                    GameState.waitTicks++;
                    return;
                }
                GameState.nextStatus = 6;
                GameState.nextText = 333;
                setMode(45, 352);
                break;

            case 6:
                setMode(7, 334);
                break;

            case 7:
                // Step 7 waits for Enter, turns the carrier to facing 2 and switches to drill side
                // 2.
                if (GameState.enterPressed) {
                    if (Unit.ballCarrier != null) {
                        Unit.ballCarrier.facing = 2;
                        Unit.ballCarrier.pendingFacing = 2;
                    }
                    GameState.drillSide = 2;
                    GameState.tutorialHint = true;
                    GameState.nextStatus = 11;
                    GameState.nextText = 335;
                    setMode(45, 352);
                }
                break;

            case 9:
                // Step 9 turns the hint on with Enter; while the hint is on, or on screen 10, key
                // state is reset each pass, and the step advances once Menu.player is at height 0
                // and the hovered unit faces its desiredFacing.
                if (GameState.enterPressed)
                    GameState.tutorialHint = true;
                if (Menu.screenId == 10 || GameState.tutorialHint)
                    GameCanvas.resetKeyState();
                if (GameState.tutorialHint && Menu.player.posZ == 0 && Unit.hoveredUnit != null && Unit.hoveredUnit.facing == Unit.hoveredUnit.desiredFacing) {
                    GameState.nextStatus = 19;
                    GameState.nextText = 349;
                    setMode(45, 352);
                }
                break;

            case 13: // '\r'
                GameState.tutorialIntro = false;
                setMode(9, 339);
                break;

            case 11: // '\013'
                // Step 11 on Enter goes to step 41 in drill type 1, otherwise to step 12 with a
                // text chosen by drill side.
                if (GameState.enterPressed) {
                    GameState.tutorialHint = false;
                    if (GameState.drillType == 1) {
                        setMode(41, 346);
                    } else {
                        setMode(12, GameState.drillSide == 2 ? 350 : 351);
                    }
                }
                break;

            case 12: // '\f'
                // Step 12 in drill side 3 moves to step 33 under drill side 11; otherwise to step
                // 13, with drill side 3 in drill type 0. Setting tutorialStep directly keeps
                // paused, waitTicks and hintId from the previous setMode.
                if (GameState.drillSide == 3) {
                    // Phase 12 jumps straight to phase 33 in sub-mode 3; its reset places the players
                    // for the defending part (resetAll, phase 33).
                    GameState.tutorialStep = 33;
                    GameState.drillSide = 11;
                    // In game type 6 handleAction turns this into a restart for team 0 at the
                    // origin.
                    handleAction(1, 0, 0, 0);
                    return;
                }
                GameState.tutorialInput = false;
                GameState.tutorialStep = 13;

                if (GameState.drillType == 0) {
                    GameState.drillSide = 3;
                }
                // as steps 15, 17 and 24 do: the players are placed anew for the drill side
                handleAction(1, 0, 0, 0);
                break;

            case 19: // '\023'
                setMode(11, 335);
                break;

            case 32: // ' '
                setMode(29, 344);
                break;

            case 29: // '\035'
                if (GameState.enterPressed) {
                    GameState.tutorialHint = false;
                    setMode(41, 346);
                    GameState.tutorialArrow = false;
                }
                break;

            case 22: // '\026'
                GameState.tutorialWait = false;
                setMode(16, 348);
                break;

            case 16: // '\020'
                if (GameState.enterPressed)
                    setMode(17, 345);
                break;

            case 17: // '\021'
                // Step 17 restarts play at step 32 with the hint on.
                GameState.tutorialStep = 32;
                GameState.tutorialInput = false;
                GameState.tutorialHint = true;
                handleAction(1, 0, 0, 0);
                break;

            case 23: // '\027'
                // Step 23 runs the defender logic each pass; updateEntities itself sets
                // enterPressed when the hovered unit gets 7680 past the active defender, so the
                // step ends on either that or Enter.
                GameState.dribbleDrill = true;
                updateEntities(3);
                if (GameState.enterPressed) {
                    setMode(24, 345);
                }
                break;

            case 24: // '\030'
                GameState.dribbleDrill = false;
                GameState.tutorialHint = false;
                // Step 24 ends the dribble drill and restarts at step 31 in drill side 2.
                GameState.tutorialStep = 31;
                GameState.tutorialInput = false;
                GameState.drillSide = 2;
                handleAction(1, 0, 0, 0);
                break;

            case 15: // '\017'
                // handleAction runs with step 16 already set; setMode then writes step 16 again
                // along with its text and clears the counters.
                GameState.tutorialStep = 16;
                GameState.tutorialWait = false;
                GameState.tutorialInput = false;
                handleAction(1, 0, 0, 0);
                setMode(16, 348);
                break;

            case 31: // '\037'
                setMode(14, 347);
                break;

            case 14: // '\016'
                if (GameState.enterPressed) {
                    setMode(15, 345);
                }
                break;

            case 33: // '!'
               // Step 33 waits for away slot 9 to go idle, then resets it.
               if (GameState.away.units[9].isIdle) {
                    GameState.away.units[9].reset(false);
                    setMode(35, 336);
                }
                break;

            case 35: // '#'
                // Step 35: input 256 arms the shot, which stays armed until it completes. While
                // the ball is loose the hovered unit chases Menu.player; this step needs
                // hoveredUnit set.
                if (GameCanvas.pressed(256)) {
                    GameState.shootArmed = true;
                }
                if (Unit.ballCarrier == null) {
                    Unit.hoveredUnit.moveTo(Menu.player.x, Menu.player.y, false);
                    return;
                }
                if (GameState.shootArmed) {
                    if (Unit.ballCarrier == null) {
                        Unit.hoveredUnit.moveTo(Menu.player.x, Menu.player.y, false);
                        return;
                    }
                    // Armed: beyond 5120 the unit closes in, aiming 20 coarse units (20 << 8 =
                    // 5120) short of Menu.player; within it the hovered unit is reset and step 36
                    // begins.
                    if (GameCanvas.approxDistance(Menu.player.x - Unit.hoveredUnit.x, Menu.player.y - Unit.hoveredUnit.y) > 5120) {
                        stepPosition(20, Unit.hoveredUnit.x, Unit.hoveredUnit.y, Menu.player.x, Menu.player.y);
                        Unit.hoveredUnit.moveTo(GameState.targetX, GameState.targetY, false);
                        return;
                    }
                    Unit.hoverCount = 0;
                    Unit.hoveredUnit.reset(true);
                    GameState.shootArmed = false;
                    setMode(36, 337);
                    return;
                }
                // Not armed: the hovered unit is reset with false on each pass.
                Unit.hoveredUnit.reset(false);
                return;

            case 36:
                // Step 36 moves to 37 once the hovered unit is idle; before that it chases a loose
                // ball, or on input 256 faces Menu.player and starts moving.
                if (Unit.hoveredUnit != null && Unit.hoveredUnit.isIdle) {
                    GameState.tutorialStep = 37;
                }
                else if (Unit.ballCarrier == null) {
                    Unit.hoveredUnit.moveTo(Menu.player.x, Menu.player.y, false);
                }
                else if (GameCanvas.pressed(256)) {
                    Unit.hoveredUnit.facing = MovementUtil.getDirection8(Menu.player.x - Unit.hoveredUnit.x, Menu.player.y - Unit.hoveredUnit.y);
                    Unit.hoveredUnit.pendingFacing = Unit.hoveredUnit.facing;
                    Unit.hoveredUnit.startMove();
                }
                break;

            case 37: // '%'
                {
                    Unit defender;
                    // Step 37: while away slot 9 is busy it chases Menu.player until within 3840,
                    // then faces it and acts; once it is idle it is sent toward a point 3072 ahead
                    // of the hovered unit.
                    if (!(defender = GameState.away.units[9]).isIdle) {
                        if (Unit.ballCarrier == null) {
                            defender.moveTo(Menu.player.x, Menu.player.y, false);
                            return;
                        }
                        if (GameCanvas.approxDistance(Menu.player.x - defender.x, Menu.player.y - defender.y) > 3840) {
                            defender.moveTo(Menu.player.x, Menu.player.y, false);
                            return;
                        }
                        defender.facing = MovementUtil.getDirection8(Menu.player.x - defender.x, Menu.player.y - defender.y);
                        defender.pendingFacing = defender.facing;
                        defender.performAction();
                        return;
                    }
                    Unit hovered = Unit.hoveredUnit;
                    MovementUtil.setVelocityFromDirection(3072, hovered.facing);
                    // The defender moves to 3072 ahead of the hovered unit. It stops once within
                    // its move range of that spot.
                    if (GameCanvas.distance(hovered.x + Unit.dx - defender.x, hovered.y + Unit.dy - defender.y) > defender.moveRange) {
                        defender.moveTo(hovered.x + Unit.dx, hovered.y + Unit.dy, false);
                        return;
                    }
                    setMode(38, 338);
                    return;
                }

            case 38: // '&'
                // Step 38 keeps the hovered unit turning to desiredFacing; input 1024 in mode 0
                // acts and stamps lastTime.
                Unit.hoveredUnit.turnTo(Unit.hoveredUnit.desiredFacing);
                if (GameCanvas.pressed(1024) && Unit.hoveredUnit.mode == 0) {
                    Unit.hoveredUnit.performAction();
                    GameState.lastTime = GameCanvas.frameCount;
                }
                // Advancing needs mode 0, a loose ball or the hovered unit carrying it, and more
                // than 10 frames since lastTime; setMode does not reset lastTime, so an older
                // stamp can satisfy this on the first pass.
                if (Unit.hoveredUnit.mode == 0 && (Unit.ballCarrier == null || Unit.ballCarrier == Unit.hoveredUnit))
                    if (GameCanvas.frameCount - GameState.lastTime > 10L) {
                    GameState.drillSide = 4;
                    GameState.tutorialInput = false;
                    GameState.tutorialHint = true;
                    handleAction(1, 0, 0, 0);
                    setMode(41, 346);
                }
                break;

            case 41: // ')'
                // Step 41: dialogIndex below 2 either starts the second drill (drill type 1, side
                // 1, home as current team) or, after it, sets lastDepth 0 and screen 3; 2 or more
                // resets players and sets nextState 131.
                if (GameCanvas.dialogIndex < 2) {
                    if (GameState.drillType == 0) {
                        GameState.drillType = 1;
                        GameState.drillSide = 1;
                        GameState.currentTeam = GameState.home;
                        handleAction(1, 0, 0, 0);
                        GameState.tutorialInput = false;
                        setMode(43, 341);
                    } else {
                        GameCanvas.lastDepth = 0;
                        GameCanvas.setScreen(3);
                    }
                }
                else {
                    GameCanvas.resetPlayers();
                    GameCanvas.nextState = 131;
                }
                break;

            case 43: // '+'
                // Step 43 waits until modeCounter, zeroed by handleAction and tickTimer, passes
                // 21.
                if (GameState.modeCounter > 21) {
                    setMode(23, 340);
                }
                break;

            case 44: // ','
                // Action 2 is exempt from the game type 6 rewrite, so restartSide and the y shift
                // of 1536 reach the new phase, with pendingMode 4.
                handleAction(2, GameState.restartSide, 0, 1536);
                break;

            case 45:
                setMode(GameState.nextStatus, GameState.nextText);
                break;
        }
    }

    // Drives the opponent outfield players during the shooting drill; param0 is the action target to wait for.
    private static void updateEntities(int param0)
    {
        // Walks away slots 10 down to 1, so slot 0 is not updated here; only the active defender
        // gets the drill logic and every other slot just runs update().
        for (int i = 10; i > 0; i--)
        {
            Unit lu = GameState.away.units[i];

            // The active defender is slot 10 at step 23, 9 at step 25 and 8 at any other step.
            if (i == ((GameState.tutorialStep == 23) ? 10 : ((GameState.tutorialStep == 25) ? 9 : 8)))
            {
                int dist;
                // The defender is in range when its distance to Menu.player is below 3840 + 256 =
                // 4096: 4000 gives 3744, in range, while 4096 gives 3840, out.
                if ((dist = GameCanvas.approxDistance(
                        Menu.player.x - lu.x,
                        Menu.player.y - lu.y
                )) - 256 < 3840 && !GameState.shotTaken)
                {
                    GameState.inShotRange = true;

                    // In range, a hovered unit in mode 13 aimed at param0 makes the defender start
                    // its move and marks the shot taken; otherwise a controllable defender faces
                    // Menu.player and updates.
                    if (Unit.hoveredUnit != null &&
                            Unit.hoveredUnit.mode == 13 &&
                            Unit.hoveredUnit.actionTarget == param0)
                    {
                        lu.startMove();
                        GameState.shotTaken = true;
                    }
                    else if (lu.controllable)
                    {
                        lu.facing = (MovementUtil.getDirection8(
                                Menu.player.x - lu.x,
                                Menu.player.y - lu.y
                        ));
                        lu.pendingFacing = lu.facing;
                        lu.update();
                    }
                }
                else if (lu.controllable && !GameState.shotTaken)
                {
                    // Out of range and before the shot, a controllable defender closes in, aiming
                    // 15 coarse units short of Menu.player.
                    GameStateUpdater.stepPosition(15, lu.x, lu.y, Menu.player.x, Menu.player.y);
                    lu.moveTo(GameState.targetX, GameState.targetY, false);
                }

                // After the shot the defender keeps updating; once the hovered unit's x is more
                // than 7680 past it the drill flags clear and enterPressed is set, which step 23
                // reads on the same pass.
                if (Unit.hoveredUnit != null && Unit.hoveredUnit.controllable && GameState.shotTaken)
                {
                    lu.update();
                    if (Unit.hoveredUnit.x > lu.x + 7680)
                    {
                        GameState.inShotRange = false;
                        GameState.shotTaken = false;
                        GameState.enterPressed = true;
                    }
                }
            }
            else
            {
                lu.update();
            }
        }
    }

    /**
     * Moves the tutorial to step mode with text id status: pauses, stamps timeLimit with the
     * current frame, cancels the hovered unit's pending command unless it carries the ball, and
     * clears the message.
     */
    public static void setMode(int mode, int status) {
        GameState.tutorialStep = mode;
        GameState.paused = true;
        GameState.timeLimit = GameCanvas.frameCount + 0L;

        if (Unit.hoveredUnit != null && Unit.hoveredUnit != Unit.ballCarrier)
            Unit.hoveredUnit.pendingCommand = -1;

        // Clearing the click data, waitTicks and enterPressed gives each step fresh counters;
        // without it an Enter press read by one step would also advance the next.
        GameState.clickCount = 0;
        GameState.clickMask = 0;
        GameState.waitTicks = 0;
        GameState.enterPressed = false;
        // The ids are the v3 build's: its tutorial texts sit 32 above this string table's (330 is 298).
        GameState.hintId = status - 32;
        GameCanvas.clearMessage();
    }
}
