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
    static int chargeMode;   // shot/pass power-bar mode
    static int chargePower;   // shot/pass power-bar value
    static Unit charger;
    static int chargeUntil;
    static Unit commander;
    static int cooldown;
    static Unit defaultUnit;
    static int dx;   // step vector written by MovementUtil.setVelocityFromDirection/Towards
    static int dy;   // see dx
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
    static Unit lastAttacker;
    static int lastDirection = -1;   // last arrow direction; -1 = none (CreatureAi.handleInput)
    static long lastDirectionTime;
    static int lastFacing;
    static Unit lastTarget;
    static long lastTime;
    static boolean[] markerFlags = new boolean[2];
    static Menu[] markers = new Menu[2];
    static int moveType;
    static int orderTargetFacing;   // result of findTarget(): chosen slot/facing
    static int orderTargetX;   // result of findTarget()
    static int orderTargetY;   // result of findTarget()
    static Unit other;
    static Unit passReceiver;
    static Unit passTarget;
    static Unit pending;
    static Menu pendingItem;
    static long pendingTime;
    static Unit pendingUnit;
    static int playerRank;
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
    static Unit[] selected = new Unit[2];   // Unit[2] reserved markers (MovementUtil)
    static int selectedIndex;
    static int selectionState;
    static int selectTicks;
    static Unit shooter;
    static Unit[] slots = new Unit[2];
    static Unit spareUnit;
    static int spawnTimer;
    static boolean[] switchRequested = new boolean[2];
    static Unit[] switchTarget = new Unit[2];
    static Unit target;
    static int targetMode;
    static Unit targetUnit;
    static int tick;
    static int tickCount;
    static Unit[] unitsByIndex = new Unit[2];
    static Unit[] unitsByOwner = new Unit[2];

    // ---- instance fields ----
    int action;
    int actionCode;
    int actionDelay;
    int actionTarget;
    int aiLock;
    int aimTile;
    int altRouteIndex;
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
    int desiredFacing;   // direction to the ball (GameStateUpdater.updateFrame)
    int destX;
    int destY;
    boolean dirty;
    int distance;   // distance to the ball (GameStateUpdater.updateFrame)
    boolean dribbling;
    int duelScore;
    Menu effects;
    boolean engaged;
    int facing;   // direction 0..7
    int fieldX;   // formation grid column
    int fieldY;   // formation grid row
    int flags;
    int followIndex;
    int fouls;
    int[] frameDurations;
    int frames;
    int fuel;
    int goals;
    int goalX;
    int goalY;
    int guard;
    boolean hasBall;   // player has the ball at his feet
    boolean hasInput;
    boolean hasPending;
    boolean hasTarget;
    int health;
    int height;   // kick target z
    boolean highlighted;
    int hitCount;
    int hitFlag;
    int hitFlags;
    int hitTimer;
    int hp;
    int tiredWalkSpeed;
    int tiredRunSpeed;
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
    int lastTargetIndex;
    long lastTick;
    int legPhase;
    int linkedIndex;
    boolean locked;
    int lookDir;
    int memberIndex;   // slot 0..10 in team, 0 = keeper
    int mode;   // AI state 0..12 dispatched by CreatureAi.updateCreature
    int morale;
    Menu motion;
    int moveSpeed;
    int moveCooldown;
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
    int pendingAction;   // action 0..11 dispatched by CreatureAi
    int pendingCommand;
    int pendingFacing;   // direction being turned to
    boolean pendingRetreat;
    int phase;
    boolean playerControlled;
    int posture;
    int queuedAction;   // queued action: 2 pass, 3 kick, 4 shot, -1 none
    int queuedDirection;
    int rank;
    int rating;
    boolean reachedTarget;
    int reactionState;
    int refreshedMinute;
    int retreatable;
    int role;
    int roleType;
    GameState roster;   // opponent team
    int routeIndex;
    int runSpeed;
    int runMode;
    int savedState;
    int savedTick;
    int savedX;
    int savedY;
    boolean selectedFlag;
    int selectIndex;
    int sequenceId;
    int sightRange;
    int sightX;   // move target (UnitMovement)
    int sightY;   // move target (UnitMovement)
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
    int targetIndex;
    int targetSlot;
    int targetSpeed;
    int teamIndex;
    int threat;
    int timer;
    boolean turning;
    boolean turnQueued;
    int turnTimer;
    int type;
    GameState unitData;   // own team
    int vx;
    int vy;
    boolean waiting;
    int waitTicks;
    long waitUntil;
    int walkSpeed;
    boolean wantsTurn;
    boolean watchesBall;
    int xp;

    // ---- static methods ----
    // once per frame before the rules (GameCanvas.updateAndPaint): keep the carrier and his marker apart
    static void updateAll() { MovementUtil.resolveUnitPairs(); }

    // ---- instance methods ----
    // energy = the per-player match stat fuel (swapped with the other stats in the line-up)
    void adjustEnergy(int amount) { fuel += amount; }
    // the kick target (x, y) at height z, which is also the move target, for action 2 (pass),
    // 3 (kick) or 4 (shot)
    private void aimAt(int x, int y, int z, int action) {
        targetX = x;
        targetY = y;
        height = z;
        sightX = x;
        sightY = y;
        pendingAction = action;
        lastAction = action;
    }
    // keeper under key control (UnitController.processUnitState): the key direction becomes the turn target
    void applyTurn(int direction) { pendingFacing = direction; }
    // Pass to (x, y) for the team-mate in slot slot (-1 = none): kick target for UnitController's
    // startMode(0, targetX, targetY, 0); UnitMovement.setAction saves sightX/sightY/state and reads
    // units[savedState] as the receiver.
    void approach(int x, int y, int slot) {
        aimAt(x, y, 0, 2);
        state = slot;
        // the team-mate the pass is for (GameStateUpdater's focusUnit: drill 0 step 4 waits until
        // he has it under the keys)
        Unit.focusUnit = slot >= 0 && slot < 11 ? unitData.units[slot] : null;
    }
    // go for the ball at full speed (CreatureAi after isInReach / pendingAction 5,
    // UnitAiController.decideAction)
    void attack() { moveTo(Menu.player.x, Menu.player.y, true); }
    // first-time kick in the given direction, as UnitMovement.applyPendingOrder starts a queued kick
    void attackToward(int direction) {
        findTarget(direction, 2);
        kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
        UnitMovement.setAction(3, true, this);
    }
    // keeper dive (UnitController.updateAiMovement): the ball passes the keeper on this frame's path segment
    boolean canAct() { return PlayerMovement.collidesOnSegment(x, y, 0); }
    // No pass target: in the attacking third the kick goes at goal (mirror of the own-third test
    // in UnitMovement.applyPendingOrder)
    boolean canRetarget() { return unitData.facingRight ? x >= 49152 : x <= -49152; }
    // skill flag test (UnitController: flags 2 curve, 4 power shot, 8 pass effect)
    boolean canUse(int flag) { return (flags & flag) != 0; }
    // follow the opponent in slot slot (the carrier): CreatureAi's controlState 0 block runs the
    // chase each frame
    void chase(int slot) {
        followIndex = slot;
        controlState = 0;
    }
    // GameStateUpdater.resetAll: the carrier loses the ball
    void clear() {
        hasBall = false;
        Unit.ballCarrier = null;
    }
    // leaves CreatureAi's follow mode (controlState 0)
    void clearFollow() { controlState = -1; }
    // UnitAiController.decideAction: ends the turn started in its busy branch (phase 1, turning, hasInput)
    void clearState() {
        phase = 0;
        turning = false;
        hasInput = false;
    }
    // UnitMovement state 7 gives up: the move target becomes the current spot
    void clearTarget() {
        state = 0;
        sightX = x;
        sightY = y;
    }
    // the alternative to attack(): close down the ball walking (pendingAction 6)
    void counterAttack() { moveTo(Menu.player.x, Menu.player.y, false); }
    // UnitMovement.updateUnit, carrier with guard 1: knock the ball ahead instead of dribbling it
    void endTurn() {
        refresh();
        PlayerMovement.updateView(this);
    }
    // CreatureAi state 10 until waitUntil: stand and face the ball
    void endWait() {
        velX = 0;
        velY = 0;
        facing = desiredFacing;
        pendingFacing = desiredFacing;
    }
    // Nearest available team-mate lying in the given direction (one step either side); result in
    // Unit.orderTargetX/Y and the slot in Unit.orderTargetFacing. Without one the target is a
    // point 25600 ahead in that direction and the slot -1. kind = caller's kind of kick (0 pass,
    // 2 kick, 3/6 restart, 4 cursor pick); no caller depends on it.
    boolean findTarget(int direction, int kind) {
        Unit best = null;
        int bestDistance = 0;
        for (int i = 0; i < 11; i++) {
            Unit u = unitData.units[i];
            if (u != this && u.status == 0
                    && MovementUtil.isDirectionNear(direction, MovementUtil.getDirection8(u.x - x, u.y - y))) {
                int d = GameCanvas.approxDistance(u.x - x, u.y - y);
                if (best == null || d < bestDistance) {
                    best = u;
                    bestDistance = d;
                }
            }
        }
        if (best == null) {
            MovementUtil.setVelocityFromDirection(25600, direction);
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
    // keeper (UnitController, type 107 holding the ball): stands up with the ball for the kick-out
    // (CreatureAi state 8)
    void finishAction() {
        mode = 8;
        setAnim(108);
    }
    // CreatureAi states 5/6: the tackle is over; leave the tackle state before setSpeed/setIdle
    void finishMove() {
        velX = 0;
        velY = 0;
        mode = 0;
    }
    boolean hasAmmo() { return ammo > 0; }
    boolean hasEnergy(int amount) { return fuel >= amount; }
    // ball within the player's reach (UnitController.resolveAttack uses sightRange as the reach)
    boolean hasTargetInRange() { return distance <= sightRange; }
    // UnitAiController.decideAction: a CPU player controls the incoming ball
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
    // (px, py) lies ahead: its direction is the facing or one step off
    boolean inRangeOf(int px, int py) {
        return MovementUtil.isDirectionNear(facing, MovementUtil.getDirection8(px - x, py - y));
    }
    // UnitMovement.setAction: an opponent stands within 1536 of the line from the player to (px, py)
    boolean isBlocked(int px, int py) {
        for (int i = 0; i < 11; i++) {
            Unit u = roster.units[i];
            if (u.status == 0 && GameCanvas.withinRadius(u.x, u.y, x, y, px, py, 1536)) {
                return true;
            }
        }
        return false;
    }
    // (px, py) lies to the left of the given direction (counter-clockwise)
    boolean isFacingTowards(int px, int py, int direction) {
        return MovementUtil.wrapDirectionDelta(direction, MovementUtil.getDirection8(px - x, py - y)) < 0;
    }
    boolean isIdle() { return mode == 0; }
    // an opponent carries the ball within tackling distance (CreatureAi.updateCreature then reads
    // Unit.ballCarrier)
    boolean isInReach() {
        return Unit.ballCarrier != null && Unit.ballCarrier.unitData != unitData && distance <= 3328;
    }
    boolean isInState(int aiState) { return mode == aiState; }
    boolean isMoving() { return velX != 0 || velY != 0; }
    // free for a new order (AI state 0 standing or 1 moving)
    boolean isReady() { return mode == 0 || mode == 1; }
    // Kick to (x, y) at the given height: UnitController's startMode(1/10, targetX, targetY,
    // height); the kick starts through UnitMovement.setAction or, in CreatureAi state 8, through
    // launch()
    void kickTo(int x, int y, int height) { aimAt(x, y, height, 3); }
    // falls (animation 17) in CreatureAi state 9, which gets the player up (resetPose) when it ends
    void knockDown() {
        mode = 9;
        setAnim(17);
    }
    // CreatureAi state 8: the restart taker kicks to the aim set by kickTo
    void launch() { UnitMovement.setAction(3, true, this); }
    // walk (run false: UnitMovement state 0) or run (run true: UnitMovement state 8) to (x, y);
    // UnitMovement.updateUnit does the moving once CreatureAi dispatches pendingAction 1
    void moveTo(int x, int y, boolean run) {
        sightX = x;
        sightY = y;
        state = run ? 8 : 0;
        needsOrder = true;
        atAnchor = false;
        pendingAction = 1;
    }
    // GameStateUpdater's training drill: the defender at the ball / the player pressing the 1024 key
    void performAction() { slideTackle(); }
    // UnitMovement.setAction (forced orders): the action set just before becomes the AI state
    // 2/3/4 that UnitController.updateUnit / UnitAiController.performAttack dispatch on; the
    // queued order is used up
    void prepareAttack() {
        mode = pendingAction;
        queuedAction = -1;
    }
    // a new arrow direction while the player has the ball (CreatureAi.handleInput): turn to it,
    // dropping a queued kick
    void queueDirection(int direction) {
        queuedDirection = direction;
        queuedAction = -1;
    }
    // The ball leaves the player (kick trigger frame, tackle contact, parry)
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
    // Once per match minute: stamina hp (UnitMovement runs at full speed above 100) from the
    // tiredness morale, on the fitness scale the line-up screen shows (99 - morale / 2 %)
    void refresh(int minute) {
        if (refreshedMinute != minute) {
            refreshedMinute = minute;
            hp = (99 - (GameCanvas.clamp(morale, 0, 99) >> 1)) << 1;
        }
    }
    // Slide-tackle contact (UnitAiController.handleTargetContact) targets the ball carrier
    void refreshTarget() { Unit.enemyTarget = Unit.ballCarrier; }
    // a substitute comes on (GameCanvas's line-up swap with the bench): fresh and available
    void reset(int minute) {
        morale = 0;
        deployed = 0;
    }
    // restart / drill reset: no movement, orders or follow mode; idle also puts the player in the
    // idle pose (GameStateUpdater calls reset(false) every frame in one drill state)
    void reset(boolean idle) {
        velX = 0;
        velY = 0;
        pendingAction = 0;
        queuedAction = -1;
        queuedDirection = -1;
        orderFacing = -1;
        controlState = -1;
        pendingFacing = facing;
        if (idle) {
            setIdle();
        }
    }
    // CreatureAi state 9 (after fall 17) / states 2-4 (after animation 47): back on the feet,
    // standing still; the AI state is kept, so CreatureAi finishes the cooldown / the kick state on
    // its next end
    void resetPose() {
        velX = 0;
        velY = 0;
        setAnim(0);
    }
    // No team-mate found for the kick (canRetarget: attacking third): aim at the goal mouth of the
    // attacked goal (x +-135168; the kick code counts |y| < 9216 as on target), where the player's
    // facing meets the goal line
    void retarget() {
        Unit.orderTargetX = unitData.facingRight ? 135168 : -135168;
        MovementUtil.setVelocityFromDirection(Math.abs(Unit.orderTargetX - x), facing);
        Unit.orderTargetY = GameCanvas.clamp(y + Unit.dy, -9215, 9215);
        Unit.orderTargetFacing = -1;
    }
    // UnitAiController.decideAction: the ball comes in high (posZ > 4096): run to where it lands
    // (PlayerMovement)
    void retreat() { moveTo(Menu.landingX, Menu.landingY, true); }
    // UnitActionProcessor: the leader (team slot slot) is moving: back off, doubling the gap to him
    void retreatFrom(int slot) {
        Unit leader = unitData.units[slot];
        moveTo(x + x - leader.x, y + y - leader.y, false);
    }
    // GameCanvas's match reset: UnitMovement.setAction without forcing the order
    void setAction(int action) { UnitMovement.setAction(action, false, this); }
    // Starts animation anim (CreatureAi replays it through actionFinished). The kick animations
    // that UnitMovement.setAction starts right after pendingAction = 2/3/4 put the player in AI
    // state 2/3/4 (UnitController.updateUnit / UnitAiController.performAttack); every other
    // animation leaves mode alone (startRetreat sets mode 7 itself, CreatureAi state 9 replays 0
    // and state 10 plays 1 without leaving the state).
    void setAnim(int anim) {
        setAnimation(anim, false);
        switch (anim) {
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
    // Tackle/contact outcome 0..2 (UnitController.resolveAttack resets the same state to 0)
    void setBehavior(int outcome) { reactionState = outcome; }
    // Knocked (16) or down (17) for the given frames: CreatureAi state 9 waits until stateEndTime,
    // then attacks (pendingAction 5) or goes idle
    void setCooldown(int frames) {
        mode = 9;
        stateEndTime = GameCanvas.frameCount + frames;
    }
    // Stop and stand: AI state 0, no pending action, idle animation
    void setIdle() {
        velX = 0;
        velY = 0;
        pendingAction = 0;
        mode = 0;
        isIdle = true;
        setAnim(0);
    }
    // UnitController's shot trigger frame: the keeper-control phase (UnitAiController.decideAction,
    // UnitController.processUnitState)
    void setPhase(int phase) { this.phase = phase; }
    // CreatureAi: running (UnitAiController.updateMovement's forward turn needs canMove); false
    // stops the player and drops a walk order, so CreatureAi idles him when the step ends (a
    // queued kick stays)
    void setRunning(boolean running) {
        canMove = running;
        if (!running) {
            stopMoving();
            if (pendingAction == 1) {
                pendingAction = 0;
            }
        }
    }
    // MovementUtil.clearSelection: the selection mark
    void setSelected(boolean on) { selectedFlag = on; }
    // CreatureAi states 2-6 end (after a kick: speed/2, after a tackle: speed+2),
    // UnitActionProcessor: 0. Run on along the facing at that speed for one step in AI state 1,
    // then CreatureAi idles the player (pendingAction 0)
    void setSpeed(int speed) {
        this.speed = speed;
        MovementUtil.setSpeedVelocity(speed, facing);
        velX = Unit.dx;
        velY = Unit.dy;
        mode = 1;
        pendingAction = 0;
        isIdle = false;
        setAnim(1);
    }
    // UnitAiController.updateMovement: a carrier who has finished turning holds the ball for the
    // given frames in CreatureAi state 10 (waitUntil), which then returns him to state 1
    void setStance(int frames) {
        mode = 10;
        waitUntil = GameCanvas.frameCount + frames;
    }
    // GameCanvas's line-up: stand on the spot, keeping the facing just set
    void setStanding(boolean idle) {
        pendingFacing = facing;
        if (idle) {
            setIdle();
        }
    }
    // Shot at goal; height = target height (CreatureAi scales the charge into 0..11776, the bar is
    // at 10240 in UnitController/UnitAiController). CreatureAi state 0/1 starts it through
    // UnitMovement.setAction(4, ..)
    void shoot(int height) {
        retarget();
        aimAt(Unit.orderTargetX, Unit.orderTargetY, height, 4);
    }
    // hit by a shot (ball flight state 2, still moving) of another player within ball reach and
    // no higher than a player reaches (the height of UnitController.resolveAttack's interception)
    boolean shouldKnockDown() {
        return Menu.inputMode == 2 && (Menu.player.velX != 0 || Menu.player.velY != 0) && Unit.playerUnit != this && !hasBall && distance <= 1280 && Menu.player.posZ <= 6656;
    }
    // the free ball reaches the player (1280: ball-at-feet distance in UnitController/UnitMovement)
    // no higher than he reaches (as shouldKnockDown): UnitAiController.decideAction
    boolean shouldReact() {
        return !hasBall && Unit.ballCarrier == null && distance <= 1280 && Menu.player.posZ <= 6656;
    }
    // CreatureAi: slide tackle at the ball (animation 31: lying, like 15/17, which MovementUtil
    // leaves alone); CreatureAi state 6 resolves the contact (UnitAiController.handleTargetContact)
    void slideTackle() {
        facing = desiredFacing;
        pendingFacing = desiredFacing;
        MovementUtil.setSpeedVelocity(runSpeed, facing);
        velX = Unit.dx;
        velY = Unit.dy;
        pendingAction = 0;
        isIdle = false;
        mode = 6;
        setAnim(31);
    }
    // CreatureAi: holding the ball in the hands (state 8, animation 108): a human keeper kicks on a
    // key (CreatureAi.handleInput); the CPU picks a target as state 8 does for a human who holds
    // the ball too long, and CreatureAi launches it (pendingAction 3)
    void specialMove() {
        mode = 8;
        setAnim(108);
        if (!playerControlled) {
            findTarget(facing, 3);
            kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
        }
    }
    // CreatureAi state 8: the keeper left his area with the ball in the hands (108): back to
    // normal play
    void startAttack(int action) {
        setIdle();
        pendingAction = action;
    }
    // GameStateUpdater's training drills: tackle the carrier, as key 256 does in CreatureAi
    void startMove() { tackle(); }
    void stopMoving() {
        velX = 0;
        velY = 0;
        moving = false;
    }
    // CreatureAi state 2: a human asked to switch after his pass: control goes to the team-mate
    // nearest to the ball (UnitController.activateUnit)
    void switchPlayer() {
        playerControlled = false;
        UnitController.activateUnit(unitData.nearestInPlay(0, this));
    }
    // standing tackle in animation 14 (CreatureAi state 5, contact in UnitController.resolveAttack)
    void tackle() {
        stopMoving();
        pendingAction = 0;
        isIdle = false;
        mode = 5;
        setAnim(14);
    }
    // turn to the given direction, or with -1 to the ball (desiredFacing); CreatureAi state 0/1
    // turns through UnitAiController.updateMovement
    void turnTo(int direction) { pendingFacing = direction == -1 ? desiredFacing : direction; }
    // a player out of play (status 1: sent off, or left out of a drill) stands still
    void update() {
        if (status == 0) {
            CreatureAi.updateCreature(this);
        }
    }
    // CreatureAi states 9, 11 and the dive (15): the player slides to a stop
    void updateFrame() {
        velX /= 2;
        velY /= 2;
    }
    // the match clock in GameCanvas: per-minute fitness, once per minute (refresh(int) keeps
    // refreshedMinute)
    void updateMinute(int minute) { refresh(minute); }
    // the player's arrow input (CreatureAi.handleInput): walk towards the given direction
    // (UnitMovement state 3 walks along the facing; CreatureAi state 0/1 turns to pendingFacing
    // first). No order: isIdle stays (the turning drill counts facings while isIdle and state 1)
    void walk(int direction) {
        pendingFacing = direction;
        state = 3;
        pendingAction = 1;
        if (mode == 0) {
            mode = 1;
        }
    }
}
