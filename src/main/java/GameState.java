/**
 * The match class. The statics hold the match state (phase, timers, kick-off side, tutorial and
 * training flags, the selection used by the AI files). The two instances are the teams
 * (home = teams[0], away = teams[1]): their squad, score, side index, control type, attack
 * direction and the per-player order queue used by UnitActionProcessor.
 */
public class GameState {

    // ---------------------------------------------------------------- field geometry
    // World x runs from -135168 to 135168 (the goal lines, 528 << 8). One tile is 8448 (33 << 8),
    // so tile 16 is the goal line: toWorld(16) is the goal line the team attacks.
    private static final int TILE = 8448;
    // 16 queue slots per player (index << 4), 11 players.
    private static final int SLOTS = 16;

    // ================================================================ team instances

    /** The squad, 11 starters (slot 0 = keeper) plus the bench; index = slot. */
    public Unit[] units = new Unit[16];
    /** The goalkeeper (units[0]). */
    public Unit keeper;
    /** The opposing team. */
    public GameState opponent;
    /** Team id / side index 0 (home) or 1 (away); index into teams[]. */
    public int index;
    /** Control type: 0 = human, 1 = CPU (the debug menu's shoot-out choices also set 3). */
    public int team;
    /** True when the team attacks towards +x. */
    public boolean facingRight;
    /** Goals scored. */
    public int score;
    /** Kick-off start position in the training drill (state 2). */
    public int startX;
    public int startY;
    /** End of the scripted move (UnitMovement). */
    public int endX;
    public int endY;
    /** Tactic meters (0..n) set on the formation screen. */
    public int attackBias;
    public int defenceBias;
    /** Pressure meter shown in the HUD bar; over 107 it raises the alert, then resets to 0. */
    public int meter;
    /** Match statistics (reset at kick-off). */
    public int shots;
    public int cornerCount;
    /** Marking strategy (MovementUtil). */
    public int count;
    /** Block shift towards the ball, set each frame from nearestIndex(cursor x). */
    public int speedSign;
    public boolean[] unitFlags = new boolean[11];
    public boolean selecting;
    public int teamTimer;
    public Unit fallback;

    // --- CreatureAi team data
    public boolean[] removed = new boolean[11];
    public int size;
    public int activeCount;
    public Unit activeMember;

    // --- UnitAiController / UnitMovement team data
    public boolean canAct;
    public int carried;
    public int pendingCommand;
    public boolean scripted;
    public int scriptedMove;

    // --- orders given to the team (UnitController / UnitActionProcessor)
    public boolean ordered;
    public int navState;
    public int navX;
    public int navY;
    public int pathOffset;
    /** Steps left before the order starts; -1 = spent. */
    public int stepsLeft;
    public int stuckTimer;
    public int destX;
    public int destY;

    // --- per-player order queue (UnitActionProcessor)
    public int orderPhase;
    public int moveMode = -1;
    public int mode2;
    /** Param of the hold order (type 5); -1 = none. */
    public int hold = -1;
    public int idleTime;
    public int delayParam;
    /** The offside line in the team's tile frame (GameStateUpdater.updateFrame). */
    public int frontTile;
    public int retreatDist;
    /** 0 = idle, 1 = executing queued actions. */
    public int[] actionState = new int[11];
    public boolean[] actionPending = new boolean[11];
    /** 16 slots per player (index << 4): queued action types; slot 0 doubles as the step flag. */
    public int[] stepCounts = new int[11 * SLOTS];
    private int[] queueX = new int[11 * SLOTS];
    private int[] queueY = new int[11 * SLOTS];
    private int[] queueParam = new int[11 * SLOTS];
    private int[] queueLength = new int[11];
    /** The head of the player's queue has been started. */
    private boolean[] started = new boolean[11];
    private int[] unitMode = new int[11];
    private int balance;
    /** The formation the units stand in (setFormation); each match's loading puts it back. */
    public int formation;
    private int spread;

    public GameState(int index) {
        this.index = index;
        // No baseline line fills the squads, so the team creates its players here.
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit();
        }
        keeper = fallback = units[0];
    }

    /** One frame of the team's player decisions. */
    public void update() {
        UnitActionProcessor.updateUnits(this);
        // The planner's own inputs (target table, leader, next goals) have no writer, so in open
        // play the team also acts here: the human side keeps one player under the keys (the one
        // nearest the ball when the ball is free or ours), the nearest other player goes for the
        // ball and tackles its carrier, a carrier runs at the goal and shoots from near it, the
        // rest keep their spots shifted with the ball, and the keeper dives at a shot coming at
        // his goal. In the practice (state 2) the CPU side is its keeper alone.
        if (mode == 0 && !keeper.playerControlled && keeper.isReady() && (Menu.inputMode == 2 || Menu.inputMode == 9)
                && (facingRight ? Menu.player.velX < 0 : Menu.player.velX > 0) && keeper.distance < 12800) {
            // the dive goes for the point the shot aims at on his goal line
            Unit.aiTargetX = Menu.player.targetX;
            Unit.aiTargetY = Menu.player.targetY;
            Unit.aiTargetZ = Menu.player.targetZ;
            keeper.pendingAction = 7;
        }
        if (mode != 0 || GameCanvas.lastDepth == 2 && team != 0) {
            return;
        }
        runQueues();
        Unit nearest = nearestInPlay(1, null);
        // the nearest who may take a loose ball: not the last to have had it
        Unit chaser = nearestInPlay(1, Unit.playerUnit);
        if (team == 0 && Unit.ballCarrier != Unit.slots[index] && (Unit.ballCarrier == null || Unit.ballCarrier.unitData == this)) {
            UnitController.activateUnit(Unit.ballCarrier != null ? Unit.ballCarrier : nearest);
        }
        // the player under the keys is Unit.hoveredUnit: in a match the taker of a penalty
        // (GameStateUpdater.handleAction), in a drill the drilling player, whom its steps
        // (GameStateUpdater.updateMode) move, as they move its other players themselves
        Unit.hoveredUnit = Unit.slots[0];
        if (GameCanvas.lastDepth == 6) {
            return;
        }
        int goalX = facingRight ? 135168 : -135168;
        for (int i = 0; i < 11; i++) {
            Unit u = units[i];
            if (u.playerControlled || u.mode > 1 || u.status != 0) {
                continue;
            }
            if (u.hasBall) {
                if (Math.abs(goalX - u.x) < 36864) {
                    u.shoot(GameCanvas.randomRange(0, 6144));
                } else if (GameCanvas.frameCount % 8 == 0) {
                    u.moveTo(goalX, u.y >> 1, true);
                }
            } else if (u == chaser && (Unit.ballCarrier == null || Unit.ballCarrier.unitData != this)) {
                if (Unit.ballCarrier != null && u.distance < 2048) {
                    u.tackle();
                } else if (GameCanvas.frameCount % 4 == 0) {
                    u.attack();
                }
            } else if (i != 0 && GameCanvas.frameCount % 16 == i) {
                u.moveTo(GameCanvas.clamp(toWorld(u.fieldX >> 1) + (Menu.player.x >> 1), -126976, 126976), offsetY(u.lane), false);
            }
        }
    }

    /**
     * The player of slots first..10 nearest to the ball who is in play (a player sent off or left
     * out of a drill stands still), other than skip; null if there is none.
     */
    public Unit nearestInPlay(int first, Unit skip) {
        Unit best = null;
        for (int i = first; i < 11; i++) {
            Unit u = units[i];
            if (u.status == 0 && u != skip && (best == null || u.distance < best.distance)) {
                best = u;
            }
        }
        return best;
    }

    /**
     * Puts the team in a formation: record formation of GameCanvas.recordData (67 bytes each)
     * gives units 0..10 their spots (bytes 0-10 depth, 11-21 lane) and positions (22-32), and
     * bytes 33 (length) and 34.. the formation's name for optionNames.
     */
    public void setFormation(int formation) {
        this.formation = formation;
        int at = formation * 67;
        for (int i = 0; i < 11; i++) {
            units[i].fieldX = GameCanvas.recordData[at + i];
            units[i].lane = units[i].fieldY = GameCanvas.recordData[at + 11 + i];
            units[i].role = GameCanvas.recordData[at + 22 + i];
        }
        GameCanvas.optionNames[index] = new String(GameCanvas.recordData, at + 34, GameCanvas.recordData[at + 33]);
    }

    /** Clears the per-match team state before a restart. */
    public void reset() {
        for (int i = 0; i < 11; i++) {
            resetUnit(i);
            unitFlags[i] = false;
            removed[i] = false;
        }
        ordered = false;
        stepsLeft = -1;
        stuckTimer = 0;
        selecting = false;
        balance = 0;
    }

    public boolean isAiControlled() {
        return team != 0;
    }

    // --- coordinates

    private int dir() {
        return facingRight ? 1 : -1;
    }

    /** World coordinate -> tile, counted in the attack direction (16 = goal line attacked). */
    public int toTile(int v) {
        return dir() * v / TILE;
    }

    /** Tile -> world coordinate (inverse of toTile). */
    public int toWorld(int tile) {
        return dir() * tile * TILE;
    }

    /** Goal slot -> world coordinate of the slot centre. */
    public int toWorldSlot(int slot) {
        return dir() * (slot * TILE + (TILE >> 1));
    }

    /** Formation depth/lane index -> world coordinate, shifted by the block balance. */
    public int offsetY(int k) {
        return dir() * k * TILE + balance * (TILE >> 2);
    }

    /** Index of the tile line nearest to world x (used for the block balance and the offside line). */
    public int nearestIndex(int x) {
        int t = dir() * x;
        return (t >= 0 ? t + (TILE >> 1) : t - (TILE >> 1)) / TILE;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /** True when (x, y) lies in the team's own penalty area. */
    public boolean containsPoint(int x, int y) {
        int t = dir() * x;
        return t <= -135168 + 4 * TILE && y > -5 * TILE && y < 5 * TILE;
    }

    /** Direction 0..7 turned into the team's frame (mirrored for teams attacking -x). */
    public int getDirectionTo(int facing) {
        return facingRight ? facing : (8 - facing) & 7;
    }

    // --- order queue

    /** Drops the player's queued actions; actionState back to idle. */
    public void resetUnit(int index) {
        queueLength[index] = 0;
        actionState[index] = 0;
        stepCounts[index << 4] = 0;
        started[index] = false;
    }

    /**
     * Carries out the head of each CPU player's queue: starts it once, drops it when it has ended
     * (the rest move up, so slot 0 always holds the running type) and frees the player to plan
     * again when the queue is empty. A step flag (-1, no entry) only waits for this frame.
     */
    private void runQueues() {
        for (int i = 0; i < 11; i++) {
            Unit u = units[i];
            if (actionState[i] == 0 || u.status != 0 || u.playerControlled) {
                continue;
            }
            int head = i << 4;
            if (queueLength[i] == 0) {
                resetUnit(i);
                continue;
            }
            int type = stepCounts[head];
            int x = queueX[head];
            int y = queueY[head];
            int param = queueParam[head];
            if (!started[i]) {
                started[i] = true;
                switch (type) {
                case 1:
                    u.moveTo(x, y, param >= 0);
                    continue;
                case 2:
                    if (u.hasBall) {
                        u.approach(x, y, nearestTo(this, x, y).memberIndex);
                    } else {
                        u.queuedAction = 2;
                    }
                    continue;
                case 3:
                    if (u.hasBall) {
                        u.kickTo(x, y, 5120);
                    } else {
                        u.queuedAction = 3;
                    }
                    continue;
                case 4:
                    if (u.hasBall) {
                        u.shoot(param);
                    } else {
                        u.queuedAction = 4;
                    }
                    continue;
                case 6:
                    u.turnTo(param);
                    continue;
                case 9:
                    u.turnTo(MovementUtil.getDirection8(x - u.x, y - u.y));
                    continue;
                case 200:
                    // a gesture: UnitMovement.handleAction plays the state param
                    u.state = param;
                    u.sightX = x;
                    u.sightY = y;
                    u.pendingAction = 11;
                    continue;
                default:
                    // a wait counts from this frame; other types end at once
                    break;
                }
            }
            boolean done;
            switch (type) {
            case 1:
                done = u.pendingAction != 1 || u.atAnchor;
                break;
            case 2:
            case 3:
            case 4:
                // the ball has left him, or the order kept for the ball's arrival is used up
                done = !u.hasBall && u.queuedAction != type;
                break;
            case 6:
            case 9:
                done = u.facing == u.pendingFacing;
                break;
            case 12:
                done = --queueParam[head] <= 0;
                break;
            case 200:
                done = u.pendingAction != 11 || u.state != 1 && u.actionFinished;
                if (done && u.pendingAction == 11) {
                    u.setIdle();
                }
                break;
            default:
                done = true;
                break;
            }
            if (done) {
                int n = --queueLength[i];
                System.arraycopy(stepCounts, head + 1, stepCounts, head, n);
                System.arraycopy(queueX, head + 1, queueX, head, n);
                System.arraycopy(queueY, head + 1, queueY, head, n);
                System.arraycopy(queueParam, head + 1, queueParam, head, n);
                started[i] = false;
                if (n == 0) {
                    resetUnit(i);
                }
            }
        }
    }

    /** Appends an action (type, target x/y, param) to the player's queue. */
    public void queueAction(int index, int type, int x, int y, int param) {
        int n = queueLength[index];
        if (n >= SLOTS) {
            return;
        }
        int slot = (index << 4) + n;
        stepCounts[slot] = type;
        queueX[slot] = x;
        queueY[slot] = y;
        queueParam[slot] = param;
        queueLength[index] = n + 1;
        actionState[index] = 1;
    }

    public void queueAction(Unit unit, int type) {
        queueAction(unit.memberIndex, type, -1, -1, -1);
    }

    /** A pending move can be issued when the goal tile is inside the field. */
    public boolean canReach(int index) {
        Unit unit = units[index];
        return unit != null && Math.abs(toTile(unit.vx)) <= 16 && Math.abs(toTile(unit.vy)) <= 10;
    }

    /** True when a team-mate already stands on the player's goal tile. */
    public boolean isBlocked(int index) {
        Unit unit = units[index];
        for (int i = 0; i < 11; i++) {
            Unit other = units[i];
            if (i != index && other != null && other.state == 0
                    && toTile(other.x) == toTile(unit.vx) && toTile(other.y) == toTile(unit.vy)) {
                return true;
            }
        }
        return false;
    }

    /** Index into GameState.targets of the target nearest to the unit. */
    public int findTarget(Unit unit) {
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < GameState.targets.length; i++) {
            int d = GameCanvas.approxDistance(GameState.targets[i][2] - unit.x, GameState.targets[i][3] - unit.y);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** True when (x, y) has reached the team's front tile. */
    public boolean reached(int x, int y) {
        return toTile(x) >= frontTile;
    }

    /** Sends the player back retreatDist tiles from the front tile. */
    public void retreat(int index) {
        resetUnit(index);
        queueAction(index, 1, toWorld(frontTile - retreatDist), units[index].y, -1);
    }

    public void setUnitMode(int index, int mode) {
        unitMode[index] = mode;
    }

    /** Gives the opponent's player in slot index the goal tile (x, y) as his next goal. */
    public void moveUnit(int index, int x, int y, boolean force) {
        if (force || opponent.actionState[index] == 0) {
            opponent.units[index].nextGoalX = x;
            opponent.units[index].nextGoalY = y;
        }
    }

    /** The keeper may be called forward only when no other player is queued. */
    public boolean canSummon() {
        for (int i = 1; i < 11; i++) {
            if (actionState[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** The action (a UnitActionProcessor case) the players take on their next goal. */
    public void setUnitAction(int action) {
        for (int i = 0; i < 11; i++) {
            units[i].defaultAction = action;
        }
    }

    public void markSlot(int slot, int value) {
        if (slot >= 0 && slot < 11) {
            unitFlags[slot] = value != 0;
        }
    }

    public void setAnim(int anim) {
        for (int i = 0; i < 11; i++) {
            if (units[i] != null) {
                units[i].setAnimation(anim, true);
            }
        }
    }

    /** The player in slot member marks the opponent in slot follow. */
    public void linkMembers(int member, int follow) {
        units[member].linkedIndex = follow;
    }

    /** Asks for the keeper's dive (UnitAiController.startRetreat uses the request once). */
    public void setRetreating(boolean retreating) {
        GameState.retreating = retreating;
    }

    public void spreadOut(int distance) {
        spread = distance;
    }

    // ================================================================ match statics

    public static GameState home = new GameState(0);
    public static GameState away = new GameState(1);
    /** Both teams; teams[i].index == i. */
    public static GameState[] teams = { home, away };

    static {
        home.opponent = away;
        away.opponent = home;
        home.facingRight = true;
        // No line links the players to their teams or gives them their speeds (world units per
        // frame; UnitMovement runs at walk/run speed while hp > 100, else at the tired ones).
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 16; i++) {
                Unit u = teams[t].units[i];
                u.unitData = teams[t];
                u.roster = teams[t].opponent;
                u.memberIndex = i;
                u.controlState = -1;
                u.routeIndex = u.walkSpeed = 448;
                u.altRouteIndex = u.runSpeed = 576;
                u.moveSpeed = 384;
                u.tiredWalkSpeed = 320;
                u.tiredRunSpeed = 416;
                u.defaultAnim = 1;
                u.sightRange = 3328;
                u.hp = 198;
                u.fuel = 100;
                // the line-up row he stands in, whose name (labelTable[team][row]) is his; the
                // spots and positions come with the formation (setFormation)
                u.number = i;
            }
        }
        // control type: the player's side is home, the opponent is the CPU
        away.team = 1;
    }

    /**
     * One frame of the match rules: the per-frame team state (GameStateUpdater.updateFrame), then
     * the restarts of the match class that no file holds: the walk-on (event 14) and kick-off
     * (event 2), goals, a ball off the pitch (over a goal line: a corner or a goal kick), set
     * pieces (events 4 to 7) and the end of a period after event 9 (whistle).
     * ticks counts the frames of the current event (handleAction zeroes it), timer those of the
     * goal scene (16), which the canvas follows with the replay, and of the scene after it (1).
     */
    public static void updateRules() {
        GameStateUpdater.updateFrame();
        // the frames since the last event (handleAction zeroes it; drill step 43 waits on it)
        modeCounter++;
        // a drill (state 6) takes only its kick-off and its re-placing between steps (event 1,
        // placed by drill side as a kick-off is) here; its steps are GameStateUpdater.updateMode.
        // The practice (state 2) runs all rules
        if (GameCanvas.lastDepth == 6 && mode != 2 && mode != 1) {
            return;
        }
        ticks++;
        if (scene == 16 || scene == 1) {
            // the goal scene, then the canvas's scene 1: its board, caption and scorer's name
            timer++;
        }
        if (replayDone) {
            // back from the goal's replay (the canvas left it in phase 4): open play
            replayDone = false;
            phase = 0;
        }
        // the names of the player's eleven as they stand now (a pause's line-up may change
        // them), by which the goal list finds a scorer's line
        for (int i = 0; i < 11; i++) {
            GameCanvas.unitNames[i] = GameCanvas.labelTable[0][i];
        }
        Menu ball = Menu.player;
        if (GameCanvas.gameMode == 99) {
            updateShootOut(ball);
            return;
        }
        if (mode == 14 && ticks > 40) {
            GameStateUpdater.handleAction(2, kickoffSide, 0, 0);
        } else if ((mode == 2 || mode == 1) && ticks == 1) {
            // the clock waits for the kick-off (GameCanvas.updateTimer); the camera leaves the
            // walk-on view and follows play again
            GameCanvas.setPending(true);
            setPiece = -1;
            if (Unit.ballCarrier != null) {
                Unit.ballCarrier.refresh();
            }
            // the players' spots shift with the ball (setBalance), which is back on the centre spot;
            // a period's end (event 9) may have picked a penalty taker: open play has no selection
            home.setBalance(0);
            away.setBalance(0);
            selectedUnit = null;
            GameStateUpdater.resetAll();
            Menu.placeBall(0, 0);
        } else if ((mode == 2 || mode == 1) && ticks > 30) {
            // the kick-off: a forward of the kick-off side takes the ball on the spot
            giveBall(teams[activeSide].units[10], 0, 0);
        } else if (mode == 9 && ++whistleTicks > 50) {
            // GameCanvas.updateTimer repeats event 9 every frame once the time is up (it zeroes
            // ticks), so the whistle has its own count
            whistleTicks = 0;
            mode = 0;
            setPiece = -1;
            // the next period starts as the first does, out of the last goal's scene (1), whose
            // caption the kick-off clears
            scene = 0;
            GameCanvas.tick();
        } else if (mode == 0 || mode == 9) {
            if (PlayerMovement.isNearCenter()) {
                // goal: scored by the side attacking that goal (an own goal counts for it too)
                GameState scorer = (ball.x > 0) == home.facingRight ? home : away;
                scorer.score++;
                Unit.active = Unit.playerUnit != null ? Unit.playerUnit : scorer.units[10];
                GameCanvas.queueAction(scorer.index);
                GameCanvas.updateStatusText();
                GameCanvas.playSound(3);
                // the goal scene (the canvas draws it, then after 60 frames or OK the replay)
                scene = 16;
                timer = 0;
                kickoffSide = scorer.opponent.index;
                if (mode == 0) {
                    GameStateUpdater.handleAction(2, kickoffSide, 0, 0);
                } else {
                    Menu.placeBall(0, 0);
                }
                // the goal scene's caption: a word on the new score
                GameCanvas.messageText = GameStateUpdater.buildMessage();
            } else if (Math.abs(ball.x) > 140544 && GameCanvas.lastDepth != 2) {
                // over a goal line: the other side of the last player to touch it has a corner
                // (event 5) at the goal it attacks, or a goal kick (event 4) at its own
                GameState side = Unit.playerUnit == null ? home : Unit.playerUnit.unitData.opponent;
                int end = ball.x > 0 ? 1 : -1;
                if (side.facingRight == ball.x > 0) {
                    GameStateUpdater.handleAction(5, side.index, end * 134400, ball.y <= 0 ? -85248 : 85248);
                } else {
                    GameStateUpdater.handleAction(4, side.index, end * 119296, ball.y > 0 ? 10240 : -10240);
                }
            } else if (Math.abs(ball.x) > 140544 || Math.abs(ball.y) > 90112) {
                // off the pitch: the other side of the last player to touch it restarts inside
                GameState side = Unit.playerUnit == null || GameCanvas.lastDepth == 2 ? home : Unit.playerUnit.unitData.opponent;
                int x = GameCanvas.clamp(ball.x, -126976, 126976);
                int y = GameCanvas.clamp(ball.y, -81920, 81920);
                giveBall(nearestTo(side, x, y), x, y);
            }
        } else if (mode >= 4 && mode <= 7 && ticks > 30) {
            // a set piece (goal kick 4, corner 5, the debug menu's foul 7): the side handleAction
            // made current takes it on its spot
            giveBall(nearestTo(currentTeam, anchorShiftX, anchorShiftY), anchorShiftX, anchorShiftY);
        }
    }

    private static Unit nearestTo(GameState side, int x, int y) {
        Unit nearest = side.units[1];
        for (int i = 1; i < 11; i++) {
            Unit u = side.units[i];
            if (GameCanvas.approxDistance(u.x - x, u.y - y) < GameCanvas.approxDistance(nearest.x - x, nearest.y - y)) {
                nearest = u;
            }
        }
        return nearest;
    }

    private static int whistleTicks;

    /**
     * The shoot-out (gameMode 99), which the canvas starts with shotIndex 0 and event 8 on the
     * spot before the goal at +x. Kick shotIndex is taken by side shotIndex % 2 (home first, as
     * the canvas draws the results: column = round, row = side), by its outfield players in turn,
     * against the other side's keeper (GameStateUpdater.applyOffsets); everyone else waits on the
     * halfway line. The CPU's kicker shoots in the team update (update()), the player's here with
     * 0. A goal scores; a ball the keeper touches, that leaves the pitch or that has not gone in
     * after 150 frames is a miss. Then the next kick, until isShootOutDecided().
     */
    private static void updateShootOut(Menu ball) {
        GameState side = teams[shotIndex % 2];
        Unit kicker = side.units[10 - shotIndex / 2 % 10];
        if (mode == 8 && ticks == 1) {
            if (shotIndex == 0) {
                shotCount = 0;
                // the canvas's shoot-out scene: its title, then the board of the kicks taken
                scene = 8;
            }
            captured = kicker;
            // both sides shoot at the same goal: the kicking side faces it for the kick
            side.facingRight = true;
            side.opponent.facingRight = false;
            GameStateUpdater.applyOffsets(0);
        } else if (mode == 8 && ticks > 30) {
            giveBall(kicker, 103680, 0);
            // he faces the goal: with no arrow the kick goes to the middle of it
            kicker.facing = kicker.pendingFacing = 2;
            Unit.chargePower = 0;
        } else if (mode == 0) {
            if (kicker.playerControlled && kicker.hasBall) {
                // the player's kick is the open-play shot, whose input a shoot-out does not take
                // (CreatureAi.handleInput): an arrow turns him (the shot goes where he faces), 0
                // starts the power bar (mode 3) at 4, held it climbs by 2 to 12, let go he shoots
                // as a queued shot does, on the same scale from power to height
                for (int i = 0; i < 4; i++) {
                    if (GameCanvas.isKeyDown(1 << i + 14)) {
                        kicker.facing = kicker.pendingFacing = i * 2 + 1;
                    }
                }
                if (GameCanvas.pressed(1024)) {
                    Unit.chargeMode = 3;
                    Unit.chargePower = 4;
                } else if (Unit.chargeMode == 3 && GameCanvas.isKeyDown(1024)) {
                    Unit.chargePower = Math.min(Unit.chargePower + 2, 12);
                } else if (Unit.chargeMode == 3) {
                    Unit.chargeMode = 0;
                    kicker.queuedAction = 4;
                    UnitMovement.applyPendingOrder(kicker);
                }
            }
            boolean goal = PlayerMovement.isNearCenter();
            if (goal || Unit.playerUnit != kicker || ticks > 150 || Math.abs(ball.x) > 140544 || Math.abs(ball.y) > 90112) {
                shotResults[shotIndex % 10] = goal;
                if (goal) {
                    side.score++;
                    GameCanvas.queueAction(side.index);
                    GameCanvas.playSound(3);
                }
                shotCount = ++shotIndex;
                turn = shotIndex;
                if (isShootOutDecided()) {
                    home.facingRight = true;
                    away.facingRight = false;
                    mode = 9;
                    GameCanvas.tick();
                } else {
                    GameStateUpdater.handleAction(8, shotIndex % 2, 103680, 256);
                }
                return;
            }
        }
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit u = teams[t].units[i];
                if (u != kicker && u != side.opponent.fallback) {
                    u.x = 0;
                    u.y = (t * 11 + i) * 7680 - 80640;
                    u.velX = u.velY = 0;
                }
            }
        }
    }

    /**
     * Whether the shoot-out is won after shotIndex kicks (home kicks first): one side has scored
     * more than the other can still reach in the five kicks each, or, in sudden death after
     * those, the sides differ after an equal number of kicks.
     */
    static boolean isShootOutDecided() {
        int round = Math.max(5, (shotIndex + 1) / 2);
        return home.score + round - (shotIndex + 1) / 2 < away.score || away.score + round - shotIndex / 2 < home.score;
    }

    private static void giveBall(Unit u, int x, int y) {
        if (Unit.ballCarrier != null) {
            Unit.ballCarrier.refresh();
        }
        Menu.placeBall(x, y);
        u.x = x - (u.unitData.facingRight ? 768 : -768);
        u.y = y;
        u.setIdle();
        u.unitData.resetUnit(u.memberIndex);
        u.hold();
        // the taker has the ball at his feet: he is no holder of an incoming ball, whose turns
        // CreatureAi.handleInput only queues
        Unit.ballHolder = null;
        Unit.playerUnit = u;
        mode = 0;
        setPiece = 0;
        ticks = 0;
    }

    // --- match phase, timers
    public static int phase;
    public static int subPhase;
    public static int nextPhase;
    public static int mode;
    public static int stage;
    public static int scene;
    public static int timer;
    public static int turn;
    public static int matchState;
    public static int currentCode;
    public static int selectedLevel;
    public static long pauseTime;
    public static long timeLimit;
    public static int blinkTimer;
    public static int menuTimer;
    public static int fadeTimer;
    public static boolean skipping;
    public static boolean paused;
    public static boolean halted;
    public static boolean active;
    public static boolean interrupted;
    public static boolean replayDone;
    public static boolean alive;
    public static boolean won;
    public static boolean lost;
    public static boolean hidden;
    public static boolean inSelection;
    public static int pauseState;
    public static int pauseTimer;
    public static int difficulty;

    // --- sides and teams
    public static int activeSide;
    public static GameState activeTeam = home;
    public static GameState otherTeam = away;
    public static GameState currentTeam = home;
    public static GameState localBattle = home;
    public static int humanTeam;
    public static int homeSide;
    public static int awaySide;
    /** Side indices of the teams shown on the left and the right (104, 106, score bar). */
    public static int leftSide;
    public static int rightSide = 1;
    public static int side;
    public static int lastSide;
    public static boolean sideChanged;
    public static int playerSide;
    public static int mirrorSide;
    public static boolean multiplayer;
    public static int direction;

    // --- kick-off and set pieces
    public static int kickoffSide;
    public static int firstKickoffSide;
    public static int secondKickoffSide;
    public static int restartSide;
    public static int kickCount;
    public static int setPiece;
    public static int lastSetPiece;
    public static int setPieceTeam;
    public static boolean setPieceActive;
    public static int setPieceTicks;
    public static boolean wallActive;
    public static boolean freeRestart;
    public static boolean restartWhileMoving;
    public static boolean notPlaced;
    public static int eventCount;
    public static Object currentAction;
    public static Object nextAction;

    // --- shoot-out
    public static int shotCount;
    public static int shotIndex;
    public static boolean[] shotResults = new boolean[10];
    public static Unit scorer;
    public static Unit captured;

    // --- selection / current players
    public static Unit selected;
    public static Unit selectedUnit;
    public static int selectedIndex = -1;
    public static int selectionState;
    public static int selectionIndex;
    public static int lastIndex;
    public static Unit activeUnit;
    public static Unit focusUnit;
    public static Unit focusPlayer;
    public static Unit targetPlayer;
    public static Unit eventPlayer;
    public static Unit pendingUnit;
    public static Unit hoverUnit;
    public static Unit cursorUnit;
    public static Unit targetUnit;
    public static int activePlayer;
    public static int cursorX;
    public static int cursorY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int passTargetX;
    public static int passTargetY;
    public static int homeX;
    public static int homeY;
    public static int baseX;
    public static int baseY;
    public static int targetX;
    public static int targetY;
    public static int anchorX;
    public static int anchorY;
    public static int anchorShiftX;
    public static int anchorShiftY;
    public static int lastAnchorX;
    public static int lastAnchorY;
    public static boolean isAiming;
    public static boolean retreating;
    public static int scrollDirection;
    public static int lastInputFrame;
    public static int boardRow;

    // --- AI / battle modes (UnitActionProcessor)
    public static int battleMode;
    public static int autoPlay;
    public static int[] dirOffsets = { -1, 0, 1, 0, -1, 0, 1, 0 };
    /** Target table: [i][0] kind, [i][2] x, [i][3] y. */
    public static int[][] targets = new int[4][4];

    // --- GameStateUpdater modes
    public static int pendingMode;
    public static int prevMode;
    public static int nextMode;
    public static boolean modeActive;
    public static int modeCounter;
    public static int modeTicks;
    public static boolean isEightMode;
    public static boolean specialFlag;
    public static int idleTicks;
    public static boolean resetRequested;
    public static boolean pendingReset;
    public static boolean actionLocked;
    public static boolean ready;
    public static boolean waiting;
    public static int steps;
    public static int steps2;
    public static int ticks;
    public static long lastTime;
    public static int clickCount;
    public static int clickMask;
    public static boolean enterPressed;
    public static int waitTicks;
    public static int nextStatus;
    public static int nextText;
    public static boolean shootArmed;
    public static boolean shotTaken;
    public static boolean inShotRange;
    public static boolean dribbleDrill;

    // --- tutorial / training
    public static int tutorialStep;
    public static boolean tutorialArrow;
    public static boolean tutorialHint;
    public static boolean tutorialInput;
    public static boolean tutorialIntro;
    public static boolean tutorialPassReady;
    public static boolean tutorialRetry;
    public static boolean tutorialShotReady;
    public static boolean tutorialSuccess;
    public static boolean tutorialWait;
    public static int drillType;
    public static int drillSide;
    public static int hintId;
    public static int hintMode;
    public static boolean backEnabled;
    public static boolean freePlay;
    public static boolean narrowTrack;
    public static int pendingIndex = -1;

    /** While frozen only the ball animates; rules, teams and players are skipped. */
    public static boolean isFrozen() {
        return halted;
    }

    /** Training drills (state 2 shooting, state 6 tutorial). */
    public static boolean isPractice() {
        return GameCanvas.lastDepth == 2 || GameCanvas.lastDepth == 6;
    }

    /** The shot distance is shown for a direct free kick. */
    public static boolean showsDistance() {
        return setPiece == 3;
    }

    /** Ball distance to the goal attacked by the set-piece team, in tenths of a metre (10 world units). */
    public static int distance() {
        int goalX = teams[setPieceTeam].facingRight ? 135168 : -135168;
        return GameCanvas.approxDistance(goalX - Menu.player.x, Menu.player.y) >> 8;
    }

    /** Advances the skip fade by one frame; the skip ends when the fade has run out. */
    public static void endFade() {
        if (fadeTimer > 0) {
            fadeTimer--;
        } else {
            skipping = false;
        }
    }

    /** A tile (x, y) is open when no player of either team stands on it. */
    public static boolean isOpen(int tileX, int tileY) {
        for (int t = 0; t < 2; t++) {
            GameState g = teams[t];
            for (int i = 0; i < 11; i++) {
                Unit u = g.units[i];
                if (u != null && u.state == 0 && g.toTile(u.x) == tileX && g.toTile(u.y) == tileY) {
                    return false;
                }
            }
        }
        return true;
    }
}
