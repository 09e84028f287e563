/**
 * A football player. Per-frame AI lives in CreatureAi/UnitController/UnitAiController/UnitMovement/MovementUtil
 * (statics taking the player); the methods below are the ones those files call.
 */
public class Unit extends Menu {

    // ---- static fields ----
    static Unit active;
    static Unit activeUnit;
    static int aiPhase;
    static int aiTargetX;
    static int aiTargetY;
    static int aiTargetZ;
    static int arcEnd;
    static int arcStart;
    static int attackCount;
    static Unit ballCarrier;
    static Unit ballHolder;
    static boolean blocked;
    static int chargeMark;
    static int chargeMode;   // shot/pass power-bar mode; was: chargeType, phase
    static int chargePower;   // shot/pass power-bar value; was: chargeLevel, phaseTick
    static Unit charger;
    static int chargeUntil;
    static Unit commander;
    static Unit controlledPlayer;
    static int cooldown;
    static Unit defaultUnit;
    static int dx;   // step vector written by MovementUtil.setVelocityFromDirection/Towards; was: followOffsetX, offsetX, spawnOffsetX, stepX, viewOffsetX
    static int dy;   // see dx; was: followOffsetY, offsetY, spawnOffsetY, stepY, viewOffsetY
    static Unit enemyTarget;
    static Unit focus;
    static Unit focusUnit;
    static int[][] frameTable;
    static int heldDirection;
    static Unit holder;
    static int hoverCount;
    static Unit hoveredUnit;
    static int hoverState;
    static boolean inPlay;
    static long inputCooldownEnd;
    static Unit kicker;
    static Unit lastActive;
    static Unit lastAttacker;   // was: lastActor
    static int lastDirection = -1;   // last arrow direction; -1 = none (CreatureAi.handleInput)
    static long lastDirectionTime;
    static int lastFacing;
    static Unit lastTarget;
    static long lastTime;
    static boolean[] markerFlags = new boolean[2];
    static Menu[] markers = new Menu[2];
    static int moveType;
    static int orderTargetFacing;   // result of findTarget(): chosen slot/facing; was: targetIndex
    static int orderTargetX;   // result of findTarget(); was: lastX, targetX
    static int orderTargetY;   // result of findTarget(); was: lastY, targetY
    static Unit other;
    static Unit passReceiver;
    static Unit passTarget;
    static Unit pending;
    static Menu pendingItem;
    static long pendingTime;
    static Unit pendingUnit;
    static int playerRank;   // was: rank
    static Unit playerUnit;
    static int possessionTicks;
    static Unit primaryTarget;
    static int randomRoll;
    static int rangeEnd;
    static int rangeStart;
    static Unit receiver;
    static int receiveTicks;
    static Unit referenceUnit;
    static boolean[] reservedFlags = new boolean[2];
    static int scriptStep;
    static int scriptSub;
    static Unit secondaryTarget;
    static Unit[] selected = new Unit[2];   // Unit[2] reserved markers (MovementUtil); was: reserved
    static int selectedIndex;
    static int selectionState;
    static int selectTicks;   // was: ticks
    static Unit shooter;
    static Unit[] slots = new Unit[2];
    static Unit spareUnit;
    static int spawnTimer;
    static boolean[] switchRequested = new boolean[2];
    static Unit[] switchTarget = new Unit[2];
    static Unit target;
    static int targetMode;
    static Unit targetUnit;
    static int tick;   // was: update
    static int tickCount;
    static Unit[] unitsByIndex = new Unit[2];
    static Unit[] unitsByOwner = new Unit[2];

    // ---- instance fields ----
    int action;
    int actionCode;   // was: speedBonus
    int actionDelay;
    int actionTarget;
    int aiLock;
    int aimTile;
    int altRouteIndex;   // was: routeB
    int ammo;
    long animTime;
    int assists;
    boolean atAnchor;
    int attackScore;
    int bodyPhase;
    boolean braking;
    boolean busy;
    boolean canMove;
    int category;
    boolean controllable;
    int controlState;
    int cost;
    int[] currentFrames;
    int defaultAction;
    int defaultAnim;
    int deployed;
    int desiredFacing;   // direction to the ball (GameStateUpdater.updateFrame); was: aimDirection, guardDirection, homeFacing, targetDirection
    int destX;
    int destY;
    boolean dirty;
    int distance;   // distance to the ball (GameStateUpdater.updateFrame); was: reach, targetDistance
    boolean dribbling;
    int duelScore;
    Menu effects;
    boolean engaged;
    int facing;   // direction 0..7; was: direction, side
    int fieldX;   // formation grid column; was: height, posY
    int fieldY;   // formation grid row; was: posX
    int flags;   // was: abilityFlags, skillFlags
    int followIndex;
    int fouls;
    int[] frameDurations;
    int frames;
    int fuel;
    int goals;
    int goalX;
    int goalY;
    int guard;
    boolean hasBall;   // player has the ball at his feet; was: active
    boolean hasInput;
    boolean hasPending;
    boolean hasTarget;
    int health;
    int height;   // kick target z; was: aimZ, wayZ
    boolean highlighted;
    int hitCount;
    int hitFlag;
    int hitFlags;
    int hitTimer;
    int hp;
    int id;
    int idleAnim;
    int idleAnim2;
    int idleTimer;
    boolean inCombat;
    boolean isElite;
    boolean isIdle;
    boolean keeperControl;
    int killCount;
    int lane;
    int laneTile;
    int lastAction;
    int lastAimX;
    int lastAimY;
    int lastAimZ;
    int lastAttack;
    int lastSource;
    int lastTargetIndex;   // was: lastTarget
    long lastTick;
    int legPhase;
    int linkedIndex;
    boolean locked;
    int lookDir;
    int memberIndex;   // slot 0..10 in team, 0 = keeper; was: busy, index, slot, slotIndex, squadIndex
    int mode;   // AI state 0..12 dispatched by CreatureAi.updateCreature; was: state, actionStep (GSU)
    int morale;
    Menu motion;
    int moveAnim;
    int moveCooldown;   // was: waitTime
    boolean moved;
    int moveRange;
    int moveScore;
    boolean moving;
    boolean needsOrder;
    boolean needsRefresh;
    boolean needsSync;
    int nextGoalX;
    int nextGoalY;
    int nextStance;
    int number;
    int orderFacing;
    int orderX;
    int orderY;
    int param;
    int passScore;
    int pendingAction;   // action 0..11 dispatched by CreatureAi; was: action
    int pendingCommand;
    int pendingFacing;   // direction being turned to; was: desiredDirection, desiredFacing, targetFacing, turnFacing
    boolean pendingRetreat;
    int phase;
    boolean playerControlled;   // was: humanControlled, registered
    int posture;
    int queuedAction;   // queued action: 2 pass, 3 kick, 4 shot, -1 none; was: orderType
    int queuedDirection;   // was: targetDirection
    int rank;
    int rating;
    boolean reachedTarget;
    int reactionState;
    int refreshedMinute;   // was: dirty
    int retreatable;
    int role;
    int roleType;   // was: unitType
    GameState roster;   // opponent team; was: group, state, team
    int routeIndex;   // was: routeA
    int runAnim;
    int runMode;
    int savedState;
    int savedTick;
    int savedX;
    int savedY;
    boolean selectedFlag;
    int selectIndex;
    int sequenceId;
    int sightRange;   // was: shotRange
    int sightX;   // move target (UnitMovement); was: x
    int sightY;   // move target (UnitMovement); was: y
    int speed;
    int speedRank;
    boolean sprinting;
    int stance;
    int state;   // UnitMovement move state (not the AI state)
    long stateEndTime;
    int subCategory;
    int subState;
    boolean tackleReady;
    int targetGroup;
    int targetIndex;   // was: targetId
    int targetSlot;
    int targetSpeed;
    int teamIndex;
    int threat;
    int timer;
    boolean turning;
    boolean turnQueued;
    int turnTimer;
    int type;
    GameState unitData;   // own team; was: battle, kind, owner, team
    int vx;
    int vy;
    boolean waiting;
    int waitTicks;
    long waitUntil;
    int walkAnim;
    boolean wantsTurn;
    boolean watchesBall;
    int xp;

    // ---- static methods ----
    // ---- static methods ----
    // once per frame before the rules (GC updateAndPaint): keep the carrier and his marker apart
    static void updateAll() { MovementUtil.resolveUnitPairs(); }

    // ---- instance methods ----
    // ---- instance methods ----
    // energy = the per-player match stat fuel (swapped with the other stats in the line-up)
    void adjustEnergy(int a0) { fuel += a0; }
    // keeper under key control (UC.processUnitState): the key direction becomes the turn target
    void applyTurn(int a0) { pendingFacing = a0; }
    // was: passTo
    // was: passTo. Pass to (x, y) for the team-mate in slot a2 (-1 = none): kick target for
    // UC/UAC startMode(0, targetX, targetY, 0); UM.setAction saves sightX/sightY/state and reads
    // units[savedState] as the receiver.
    void approach(int a0, int a1, int a2) {
        targetX = a0;
        targetY = a1;
        height = 0;
        sightX = a0;
        sightY = a1;
        state = a2;
        pendingAction = 2;
        lastAction = 2;
        // the team-mate the pass is for (GSU focusUnit: drill 0 step 4 waits until he has it under the keys)
        Unit.focusUnit = a2 >= 0 && a2 < 11 ? unitData.units[a2] : null;
    }
    // go for the ball at full speed (CA isInReach / pendingAction 5, UAC.decideAction)
    void attack() { moveTo(Menu.player.x, Menu.player.y, true); }
    // first-time kick in direction a0, as UM.applyPendingOrder starts a queued kick
    void attackToward(int a0) {
        findTarget(a0, 2);
        kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
        UnitMovement.setAction(3, true, this);
    }
    // keeper dive (UC.updateAiMovement): the ball passes the keeper on this frame's path segment
    boolean canAct() { return PlayerMovement.collidesOnSegment(x, y, 0); }
    // was: canSeek
    // was: canSeek. No pass target: in the attacking third the kick goes at goal (mirror of the
    // own-third test in UM.applyPendingOrder)
    boolean canRetarget() { return unitData.facingRight ? x >= 49152 : x <= -49152; }
    // skill flag test (UC: flags 2 curve, 4 power shot, 8 pass effect)
    boolean canUse(int a0) { return (flags & a0) != 0; }
    // follow opponent a0 (the carrier): CreatureAi's controlState 0 block runs the chase each frame
    void chase(int a0) {
        followIndex = a0;
        controlState = 0;
    }
    // GSU.resetAll: the carrier loses the ball
    void clear() {
        hasBall = false;
        Unit.ballCarrier = null;
    }
    // leaves CreatureAi's follow mode (controlState 0)
    void clearFollow() { controlState = -1; }
    // UAC.decideAction: ends the turn started in its busy branch (phase 1, turning, hasInput)
    void clearState() {
        phase = 0;
        turning = false;
        hasInput = false;
    }
    // UM state 7 gives up: the move target becomes the current spot
    void clearTarget() {
        state = 0;
        sightX = x;
        sightY = y;
    }
    // the alternative to attack(): close down the ball walking (pendingAction 6)
    void counterAttack() { moveTo(Menu.player.x, Menu.player.y, false); }
    // UM.updateUnit, carrier with guard 1: knock the ball ahead instead of dribbling it
    void endTurn() {
        refresh();
        PlayerMovement.updateView(this);
    }
    // CA state 10 until waitUntil: stand and face the ball
    void endWait() {
        velX = 0;
        velY = 0;
        facing = desiredFacing;
        pendingFacing = desiredFacing;
    }
    // was: setMode, tryOrder
    // was: setMode, tryOrder. Nearest available team-mate lying in direction a0 (one step either
    // side); result in Unit.orderTargetX/Y and the slot in Unit.orderTargetFacing. Without one
    // the target is a point 25600 ahead in direction a0 and the slot -1. a1 = caller's kind of
    // kick (0 pass, 2 kick, 3/6 restart, 4 cursor pick); no caller depends on it.
    boolean findTarget(int a0, int a1) {
        Unit best = null;
        int bestDistance = 0;
        for (int i = 0; i < 11; i++) {
            Unit u = unitData.units[i];
            if (u != this && u.status == 0
                    && MovementUtil.isDirectionNear(a0, MovementUtil.getDirection8(u.x - x, u.y - y))) {
                int d = GameCanvas.approxDistance(u.x - x, u.y - y);
                if (best == null || d < bestDistance) {
                    best = u;
                    bestDistance = d;
                }
            }
        }
        if (best == null) {
            MovementUtil.setVelocityFromDirection(25600, a0);
            Unit.orderTargetX = x + Unit.dx;
            Unit.orderTargetY = y + Unit.dy;
            Unit.orderTargetFacing = -1;
            return false;
        }
        Unit.orderTargetX = best.x;
        Unit.orderTargetY = best.y;
        Unit.orderTargetFacing = best.memberIndex;
        return true;
    }
    // keeper (UC, type 107 holding the ball): stands up with the ball for the kick-out (CA state 8)
    void finishAction() {
        mode = 8;
        setAnim(108);
    }
    // CA states 5/6: the tackle is over; leave the tackle state before setSpeed/setIdle
    void finishMove() {
        velX = 0;
        velY = 0;
        mode = 0;
    }
    boolean hasAmmo() { return ammo > 0; }
    boolean hasEnergy(int a0) { return fuel >= a0; }
    // ball within the player's reach (UC:267 uses sightRange as the reach)
    boolean hasTargetInRange() { return distance <= sightRange; }
    // UAC.decideAction: a CPU player controls the incoming ball
    void hold() {
        Unit.ballHolder = this;
        // after a pass (approach): the ball went to this player
        if (Unit.focusUnit != null) {
            Unit.focusUnit = this;
        }
        // the player controls the ball: it is at his feet until he kicks it (refresh)
        hasBall = true;
        Unit.ballCarrier = this;
        // the player in control: the next to take the ball after he lets it go (a tackle's loose
        // ball) is another
        Unit.playerUnit = this;
        unitData.activeMember = this;
        stopMoving();
    }
    // was: canSee, isInRange
    // was: canSee, isInRange. (a0, a1) lies ahead: its direction is the facing or one step off
    boolean inRangeOf(int a0, int a1) {
        return MovementUtil.isDirectionNear(facing, MovementUtil.getDirection8(a0 - x, a1 - y));
    }
    // UM.setAction: an opponent stands within 1536 of the line from the player to (a0, a1)
    boolean isBlocked(int a0, int a1) {
        for (int i = 0; i < 11; i++) {
            Unit u = roster.units[i];
            if (u.status == 0 && GameCanvas.withinRadius(u.x, u.y, x, y, a0, a1, 1536)) {
                return true;
            }
        }
        return false;
    }
    // was: hasLineOfSight
    // was: hasLineOfSight, isOnLeft. (a0, a1) lies to the left of direction a2 (counter-clockwise)
    boolean isFacingTowards(int a0, int a1, int a2) {
        return MovementUtil.wrapDirectionDelta(a2, MovementUtil.getDirection8(a0 - x, a1 - y)) < 0;
    }
    boolean isIdle() { return mode == 0; }
    // an opponent carries the ball within tackling distance (CA:114 reads Unit.ballCarrier after it)
    boolean isInReach() {
        return Unit.ballCarrier != null && Unit.ballCarrier.unitData != unitData && distance <= 3328;
    }
    boolean isInState(int a0) { return mode == a0; }
    boolean isMoving() { return velX != 0 || velY != 0; }
    // free for a new order (AI state 0 standing or 1 moving)
    boolean isReady() { return mode == 0 || mode == 1; }
    // was: advance
    // was: advance. Kick to (x, y) at height z: UC/UAC startMode(1/10, targetX, targetY, height);
    // the kick starts through UM.setAction or, in CA state 8, through launch()
    void kickTo(int a0, int a1, int a2) {
        targetX = a0;
        targetY = a1;
        height = a2;
        sightX = a0;
        sightY = a1;
        pendingAction = 3;
        lastAction = 3;
    }
    // falls (animation 17) in CA state 9, which gets the player up (resetPose) when it ends
    void knockDown() {
        mode = 9;
        setAnim(17);
    }
    // CA state 8: the restart taker kicks to the aim set by kickTo
    void launch() { UnitMovement.setAction(3, true, this); }
    // walk (a2 false: UM state 0) or run (a2 true: UM state 8) to (a0, a1); UnitMovement.updateUnit
    // does the moving once CreatureAi dispatches pendingAction 1
    void moveTo(int a0, int a1, boolean a2) {
        sightX = a0;
        sightY = a1;
        state = a2 ? 8 : 0;
        needsOrder = true;
        atAnchor = false;
        pendingAction = 1;
    }
    // GSU training drill: the defender at the ball / the player pressing the 1024 key
    void performAction() { slideTackle(); }
    // UM.setAction (forced orders): the action set just before becomes the AI state 2/3/4 that
    // UC.updateUnit / UAC.performAttack dispatch on; the queued order is used up
    void prepareAttack() {
        mode = pendingAction;
        queuedAction = -1;
    }
    // as CA does for the holder (CA:905-906)
    void queueDirection(int a0) {
        queuedDirection = a0;
        queuedAction = -1;
    }
    // was: finishStep
    // was: finishStep. The ball leaves the player (kick trigger frame, tackle contact, parry)
    void refresh() {
        hasBall = false;
        if (Unit.ballCarrier == this) {
            Unit.ballCarrier = null;
        }
        if (Unit.ballHolder == this) {
            Unit.ballHolder = null;
        }
        Unit.possessionTicks = 0;
    }
    // was: finishStep
    // was: finishStep. Once per match minute: stamina hp (UM runs at full speed above 100) from
    // the tiredness morale, on the fitness scale the line-up screen shows (99 - morale / 2 %)
    void refresh(int a0) {
        if (refreshedMinute != a0) {
            refreshedMinute = a0;
            hp = (99 - (GameCanvas.clamp(morale, 0, 99) >> 1)) << 1;
        }
    }
    // was: refresh
    // was: refresh. Slide-tackle contact (UAC.handleTargetContact) targets the ball carrier
    void refreshTarget() { Unit.enemyTarget = Unit.ballCarrier; }
    // a substitute comes on (GC line-up swap with the bench): fresh and available
    void reset(int a0) {
        morale = 0;
        deployed = 0;
    }
    // restart / drill reset: no movement, orders or follow mode; a0 also puts the player in the
    // idle pose (GSU calls reset(false) every frame in one drill state)
    void reset(boolean a0) {
        velX = 0;
        velY = 0;
        pendingAction = 0;
        queuedAction = -1;
        queuedDirection = -1;
        orderFacing = -1;
        controlState = -1;
        pendingFacing = facing;
        if (a0) {
            setIdle();
        }
    }
    // CA state 9 (after fall 17) / states 2-4 (after animation 47): back on the feet, standing
    // still; the AI state is kept, so CA finishes the cooldown / the kick state on its next end
    void resetPose() {
        velX = 0;
        velY = 0;
        setAnim(0);
    }
    // was: seekTarget
    // was: seekTarget. No team-mate found for the kick (canRetarget: attacking third): aim at the
    // goal mouth of the attacked goal (x +-135168; the kick code counts |y| < 9216 as on target),
    // where the player's facing meets the goal line
    void retarget() {
        Unit.orderTargetX = unitData.facingRight ? 135168 : -135168;
        MovementUtil.setVelocityFromDirection(Math.abs(Unit.orderTargetX - x), facing);
        Unit.orderTargetY = GameCanvas.clamp(y + Unit.dy, -9215, 9215);
        Unit.orderTargetFacing = -1;
    }
    // UAC.decideAction: the ball comes in high (posZ > 4096): run to where it lands (PlayerMovement)
    void retreat() { moveTo(Menu.landingX, Menu.landingY, true); }
    // UAP: the leader (team slot a0) is moving: back off, doubling the gap to him
    void retreatFrom(int a0) {
        Unit leader = unitData.units[a0];
        moveTo(x + x - leader.x, y + y - leader.y, false);
    }
    // canvas A (match reset): the 1-argument form of UnitMovement.setAction (canvas-A.md: medium)
    void setAction(int a0) { UnitMovement.setAction(a0, false, this); }
    // was: issueCommand, playAnimation, setAnimState, startAnimation
    // was: issueCommand, playAnimation, setAnimState, startAnimation. Starts animation a0 (CA
    // replays it through actionFinished). The kick animations that UnitMovement.setAction starts
    // right after pendingAction = 2/3/4 put the player in AI state 2/3/4 (UC.updateUnit /
    // UAC.performAttack); every other animation leaves mode alone (startRetreat sets mode 7 itself,
    // CA state 9 replays 0 and state 10 plays 1 without leaving the state).
    void setAnim(int a0) {
        setAnimation(a0, false);
        switch (a0) {
        case 11: case 12: case 13: case 15: case 18: case 19: case 20: case 22:
        case 25: case 26: case 28: case 46: case 47:
            if (pendingAction >= 2 && pendingAction <= 4) {
                mode = pendingAction;
            }
            break;
        default:
            break;
        }
    }
    // was: setStance
    // was: setStance. Tackle/contact outcome 0..2 (UC.resolveAttack resets the same state to 0)
    void setBehavior(int a0) { reactionState = a0; }
    // was: advanceCounter
    // was: advanceCounter. Knocked (16) or down (17) for a0 frames: CA state 9 waits until
    // stateEndTime, then attacks (pendingAction 5) or goes idle
    void setCooldown(int a0) {
        mode = 9;
        stateEndTime = GameCanvas.frameCount + a0;
    }
    // was: halt
    // was: halt. Stop and stand: AI state 0, no pending action, idle animation
    void setIdle() {
        velX = 0;
        velY = 0;
        pendingAction = 0;
        mode = 0;
        isIdle = true;
        setAnim(0);
    }
    // UC shot trigger frame: the keeper-control phase (UAC.decideAction, UC.processUnitState)
    void setPhase(int a0) { phase = a0; }
    // CA: running (UAC.updateMovement's forward turn needs canMove); false stops the player and
    // drops a walk order, so CA idles him when the step ends (a queued kick stays)
    void setRunning(boolean a0) {
        canMove = a0;
        if (!a0) {
            stopMoving();
            if (pendingAction == 1) {
                pendingAction = 0;
            }
        }
    }
    // MovementUtil.clearSelection: the selection mark
    void setSelected(boolean a0) { selectedFlag = a0; }
    // CA states 2-6 end (after a kick: speed/2, after a tackle: speed+2), UAP: 0. Run on along the
    // facing at that speed for one step in AI state 1, then CA idles the player (pendingAction 0)
    void setSpeed(int a0) {
        speed = a0;
        MovementUtil.setSpeedVelocity(a0, facing);
        velX = Unit.dx;
        velY = Unit.dy;
        mode = 1;
        pendingAction = 0;
        isIdle = false;
        setAnim(1);
    }
    // UAC.updateMovement: a carrier who has finished turning holds the ball a0 frames in CA
    // state 10 (waitUntil), which then returns him to state 1
    void setStance(int a0) {
        mode = 10;
        waitUntil = GameCanvas.frameCount + a0;
    }
    // canvas A line-up: stand on the spot, keeping the facing just set
    void setStanding(boolean a0) {
        pendingFacing = facing;
        if (a0) {
            setIdle();
        }
    }
    // was: setSpeed
    // was: setSpeed. Shot at goal; a0 = target height (CA scales the charge into 0..11776, the bar
    // is at 10240 in UC/UAC). CA state 0/1 starts it through UnitMovement.setAction(4, ..)
    void shoot(int a0) {
        retarget();
        targetX = Unit.orderTargetX;
        targetY = Unit.orderTargetY;
        height = a0;
        sightX = targetX;
        sightY = targetY;
        pendingAction = 4;
        lastAction = 4;
    }
    // hit by a shot (ball flight state 2, still moving) of another player within ball reach and
    // no higher than a player reaches (the height of UnitController.resolveAttack's interception)
    boolean shouldKnockDown() {
        return Menu.inputMode == 2 && (Menu.player.velX != 0 || Menu.player.velY != 0) && Unit.playerUnit != this && !hasBall && distance <= 1280 && Menu.player.posZ <= 6656;
    }
    // the free ball reaches the player (1280: ball-at-feet distance in UC/UM) no higher than he
    // reaches (as shouldKnockDown): UAC.decideAction
    boolean shouldReact() {
        return !hasBall && Unit.ballCarrier == null && distance <= 1280 && Menu.player.posZ <= 6656;
    }
    // CA: slide tackle at the ball (animation 31: lying, like 15/17, which MovementUtil leaves alone);
    // CA state 6 resolves the contact (UAC.handleTargetContact)
    void slideTackle() {
        facing = desiredFacing;
        pendingFacing = desiredFacing;
        MovementUtil.setSpeedVelocity(runAnim, facing);
        velX = Unit.dx;
        velY = Unit.dy;
        pendingAction = 0;
        isIdle = false;
        mode = 6;
        setAnim(31);
    }
    // CA: holding the ball in the hands (state 8, animation 108): a human keeper kicks on a key
    // (CA handleInput); the CPU picks a target as CA:307-308 does, and CA launches it (pendingAction 3)
    void specialMove() {
        mode = 8;
        setAnim(108);
        if (!playerControlled) {
            findTarget(facing, 3);
            kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
        }
    }
    // CA state 8: the keeper left his area with the ball in the hands (108): back to normal play
    void startAttack(int a0) {
        setIdle();
        pendingAction = a0;
    }
    // GSU training drills (D-build name): tackle the carrier, as key 256 does in CA
    void startMove() { tackle(); }
    void stopMoving() {
        velX = 0;
        velY = 0;
        moving = false;
    }
    // CA state 2: a human asked to switch after his pass: control goes to the team-mate nearest to
    // the ball (UnitController.activateUnit)
    void switchPlayer() {
        Unit best = null;
        for (int i = 0; i < 11; i++) {
            Unit u = unitData.units[i];
            if (u != this && u.status == 0 && (best == null || u.distance < best.distance)) {
                best = u;
            }
        }
        playerControlled = false;
        UnitController.activateUnit(best);
    }
    // CA: standing tackle (CA state 5, contact in UC.resolveAttack); animation 14 is a guess
    void tackle() {
        stopMoving();
        pendingAction = 0;
        isIdle = false;
        mode = 5;
        setAnim(14);
    }
    // turn to a0, or with -1 to the ball (desiredFacing); CA state 0/1 turns through
    // UAC.updateMovement
    void turnTo(int a0) { pendingFacing = a0 == -1 ? desiredFacing : a0; }
    // a player out of play (status 1: sent off, or left out of a drill) stands still
    void update() {
        if (status == 0) {
            CreatureAi.updateCreature(this);
        }
    }
    // CA states 9, 11 and the dive (15): the player slides to a stop
    void updateFrame() {
        velX /= 2;
        velY /= 2;
    }
    // canvas A clock: per-minute fitness, once per minute (refresh(int) keeps refreshedMinute)
    void updateMinute(int a0) { refresh(a0); }
    // CA human input: walk towards a0 (UnitMovement state 3 walks along the facing; CA state 0/1
    // turns to pendingFacing first). No order: isIdle stays (the turning drill counts facings
    // while isIdle and state 1)
    void walk(int a0) {
        pendingFacing = a0;
        state = 3;
        pendingAction = 1;
        if (mode == 0) {
            mode = 1;
        }
    }
}
