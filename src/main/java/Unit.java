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
    static Unit attacker;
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
    static Unit currentPlayer;   // (UnitController) a specific player; not the ball; was: player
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
    static int lastDirection;
    static long lastDirectionTime;
    static int lastFacing;
    static Unit lastTarget;
    static long lastTime;
    static boolean[] markerFlags;
    static Menu[] markers;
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
    static boolean[] reservedFlags;
    static int scriptStep;
    static int scriptSub;
    static Unit secondaryTarget;
    static Unit[] selected;   // Unit[2] reserved markers (MovementUtil); was: reserved
    static int selectedIndex;
    static Unit selectedUnit;   // was: selected
    static int selectionState;
    static int selectTicks;   // was: ticks
    static Unit shooter;
    static Unit[] slots;
    static Unit spareUnit;
    static int spawnTimer;
    static boolean[] switchRequested;
    static Unit[] switchTarget;
    static Unit target;
    static int targetMode;
    static Unit targetUnit;
    static int tick;   // was: update
    static int tickCount;
    static Unit[] unitsByIndex;
    static Unit[] unitsByOwner;

    // ---- instance fields ----
    int action;
    int actionCode;   // was: speedBonus
    int actionDelay;
    int actionStep;   // was: actionState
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
    int dead;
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
    boolean enabled;   // was: active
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
    int mode;   // AI state 0..12 dispatched by CreatureAi.updateCreature; was: state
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
    int value;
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
    static void updateAll() { throw new RuntimeException("TODO"); }

    // ---- instance methods ----
    void adjustEnergy(int a0) { throw new RuntimeException("TODO"); }
    void applyTurn(int a0) { throw new RuntimeException("TODO"); }
    // was: passTo
    void approach(int a0, int a1, int a2) { throw new RuntimeException("TODO"); }
    void attack() { throw new RuntimeException("TODO"); }
    void attackToward(int a0) { throw new RuntimeException("TODO"); }
    boolean canAct() { throw new RuntimeException("TODO"); }
    // was: canSeek
    boolean canRetarget() { throw new RuntimeException("TODO"); }
    boolean canUse(int a0) { throw new RuntimeException("TODO"); }
    void chase(int a0) { throw new RuntimeException("TODO"); }
    void clear() { throw new RuntimeException("TODO"); }
    void clearFollow() { throw new RuntimeException("TODO"); }
    void clearState() { throw new RuntimeException("TODO"); }
    void clearTarget() { throw new RuntimeException("TODO"); }
    void counterAttack() { throw new RuntimeException("TODO"); }
    void endTurn() { throw new RuntimeException("TODO"); }
    void endWait() { throw new RuntimeException("TODO"); }
    // was: setMode, tryOrder
    boolean findTarget(int a0, int a1) { throw new RuntimeException("TODO"); }
    void finishAction() { throw new RuntimeException("TODO"); }
    void finishMove() { throw new RuntimeException("TODO"); }
    boolean hasAmmo() { throw new RuntimeException("TODO"); }
    boolean hasEnergy(int a0) { throw new RuntimeException("TODO"); }
    boolean hasTargetInRange() { throw new RuntimeException("TODO"); }
    void hold() { throw new RuntimeException("TODO"); }
    // was: canSee, isInRange
    boolean inRangeOf(int a0, int a1) { throw new RuntimeException("TODO"); }
    boolean isBlocked(int a0, int a1) { throw new RuntimeException("TODO"); }
    // was: hasLineOfSight
    boolean isFacingTowards(int a0, int a1, int a2) { throw new RuntimeException("TODO"); }
    boolean isIdle() { throw new RuntimeException("TODO"); }
    boolean isInReach() { throw new RuntimeException("TODO"); }
    boolean isInState(int a0) { throw new RuntimeException("TODO"); }
    boolean isMoving() { throw new RuntimeException("TODO"); }
    boolean isReady() { throw new RuntimeException("TODO"); }
    // was: advance
    void kickTo(int a0, int a1, int a2) { throw new RuntimeException("TODO"); }
    void knockDown() { throw new RuntimeException("TODO"); }
    void launch() { throw new RuntimeException("TODO"); }
    void moveTo(int a0, int a1, boolean a2) { throw new RuntimeException("TODO"); }
    void performAction() { throw new RuntimeException("TODO"); }
    void prepareAttack() { throw new RuntimeException("TODO"); }
    void queueDirection(int a0) { throw new RuntimeException("TODO"); }
    // was: finishStep
    void refresh() { throw new RuntimeException("TODO"); }
    // was: finishStep
    void refresh(int a0) { throw new RuntimeException("TODO"); }
    // was: refresh
    void refreshTarget() { throw new RuntimeException("TODO"); }
    void reset(int a0) { throw new RuntimeException("TODO"); }
    void reset(boolean a0) { throw new RuntimeException("TODO"); }
    void resetPose() { throw new RuntimeException("TODO"); }
    // was: seekTarget
    void retarget() { throw new RuntimeException("TODO"); }
    void retreat() { throw new RuntimeException("TODO"); }
    void retreatFrom(int a0) { throw new RuntimeException("TODO"); }
    void setAction(int a0) { throw new RuntimeException("TODO"); }
    // was: issueCommand, playAnimation, setAnimState, startAnimation
    void setAnim(int a0) { throw new RuntimeException("TODO"); }
    // was: setStance
    void setBehavior(int a0) { throw new RuntimeException("TODO"); }
    // was: advanceCounter
    void setCooldown(int a0) { throw new RuntimeException("TODO"); }
    // was: halt
    void setIdle() { throw new RuntimeException("TODO"); }
    void setPhase(int a0) { throw new RuntimeException("TODO"); }
    void setRunning(boolean a0) { throw new RuntimeException("TODO"); }
    void setSelected(boolean a0) { throw new RuntimeException("TODO"); }
    void setSpeed(int a0) { throw new RuntimeException("TODO"); }
    void setStance(int a0) { throw new RuntimeException("TODO"); }
    void setStanding(boolean a0) { throw new RuntimeException("TODO"); }
    // was: setSpeed
    void shoot(int a0) { throw new RuntimeException("TODO"); }
    boolean shouldKnockDown() { throw new RuntimeException("TODO"); }
    boolean shouldReact() { throw new RuntimeException("TODO"); }
    void slideTackle() { throw new RuntimeException("TODO"); }
    void specialMove() { throw new RuntimeException("TODO"); }
    void startAttack(int a0) { throw new RuntimeException("TODO"); }
    void startMove() { throw new RuntimeException("TODO"); }
    void stopMoving() { throw new RuntimeException("TODO"); }
    void switchPlayer() { throw new RuntimeException("TODO"); }
    void tackle() { throw new RuntimeException("TODO"); }
    void turnTo(int a0) { throw new RuntimeException("TODO"); }
    void update() { CreatureAi.updateCreature(this); }
    void updateFrame() { throw new RuntimeException("TODO"); }
    void updateMinute(int a0) { throw new RuntimeException("TODO"); }
    void walk(int a0) { throw new RuntimeException("TODO"); }
}
