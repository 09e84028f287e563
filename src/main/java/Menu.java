/**
 * Entity (sprite object) base class: world position, velocity, animation, drawing; statics hold the ball
 * (Menu.player), draw lists, markers and HUD/menu holders. Names unified per /tmp/i4/ent/renames.txt.
 */
public class Menu {

    // ---- static fields ----
    static boolean actionRequested;   // was: pendingAction
    static int actionState;   // kick effect code; was: cutsceneTime
    static int actorCount;
    static Menu[] actors;
    static boolean airborne;
    static Menu alertBox;
    static int arc;
    static boolean autoRun;
    static boolean ballTrails;
    static boolean bounced;
    static boolean cameraDirty;
    static int costIndex;   // was: index
    static int[] costs;
    static int count;
    static Menu current;
    static Menu cursor;
    static Menu defaultActor;
    static Menu defaultTarget;
    static int dirX;
    static int dirY;
    static int drawCount;
    static boolean drawingTrail;
    static Menu[] drawList;
    static Menu effect;
    static Menu enemyMarker;
    static Menu[] entities;
    static int groundX;
    static int groundY;
    static Menu hintBox;
    static Menu horizontalActor;
    static Menu hud;
    static Menu idleActor;
    static int idleTicks;
    static int inputMode;   // ball flight state 0..10 (PlayerMovement.startMode mode); was: mode, phase, state
    static Menu instance;
    static Menu[] items;
    static int landingX;
    static int landingY;
    static int lastDistance;
    static int levelType;
    static Menu marker;
    static int[] maxSpeeds;
    static int[] modeScale;
    static int[] modeSpeed;
    static Menu mouse;
    static long moveEndFrame;
    static boolean needsLanding;
    static boolean overlayActive;
    static boolean paused;
    static Menu player;   // THE BALL (static ball entity); was: ball, cursor, hero, mainUnit, playerCamera, selected
    static Menu playerActor;
    static Menu playerMarker;
    static int power;
    static Menu preview;
    static boolean recenter;
    static boolean restartPending;
    static Menu screen;
    static int screenId;
    static int shotTargetX;   // was: targetX
    static int shotTargetY;   // was: targetY
    static int shotType;
    static boolean[] sideHit;
    static Menu skippedActor;
    static Menu[] slotItems;   // was: slots
    static Menu soundPlayer;   // sound effect player: play(id, force); was: audio
    static Menu specialActor;
    static Menu tabs;
    static boolean targetHidden;
    static boolean touchHeld;
    static int trailLength;
    static int[] trailPositions;
    static int trailStride;
    static boolean[] trajAirborne;
    static boolean[] trajBounced;
    static int trajectoryBase;
    static int[] trajX;
    static int[] trajY;
    static int[] trajZ;
    static Menu verticalActor;
    static int weaponIndex;

    // ---- instance fields ----
    boolean actionFinished;   // current animation has ended (set by tick()); was: dead, finished
    int aimX;
    int aimY;
    int animCounter;
    Assets backdrop;
    int bankOffset;
    boolean blink;
    boolean blinkPhase;
    int colorIdx;
    int colorOffset;
    int factionIndex;
    boolean flipped;
    int focusX;
    int focusY;
    int frameIndex;   // frame within the current animation; was: actionTimer, frame, phaseTimer
    boolean highlight;
    boolean holdFinished;   // hold/loop part of the animation has ended; was: finished
    int homeX;
    int homeY;
    int iconScale;
    boolean idle;
    Assets index;
    int kind;
    int lastTicks;
    int offsetX;
    int offsetY;
    int posZ;   // height above ground; was: height, speed, worldZ, z
    boolean resetsAction;
    int scale;
    int screenX;   // screen (iso pixel) position, set by updateScreenPosition; was: state
    int screenY;   // screen (iso pixel) position; was: colorA
    int slotIndex;
    Assets sprite;
    Assets sprites;
    int status;   // entity state: 0 active/updated, 2 ground marker, 3 hidden; was: state
    boolean stopped;
    Assets symbols;
    int targetX;   // target point: ball = kick target (PlayerMovement.startMode), player = kick target (UnitController); was: aimX, vx, wayX
    int targetY;   // see targetX; was: aimY, vy, wayY
    int targetZ;
    int ticks;
    int unitType;   // animation id (players 0..110); was: animation, lastKey, unitId
    boolean variant;
    int velX;   // velocity per frame; was: dx, moveX, velocityX, vx
    int velY;   // velocity per frame; was: dy, moveY, velocityY, vy
    int velZ;   // vertical velocity; was: moveSpeed, velocityZ
    boolean visible;
    int x;   // world x (fixed point, 8 fraction bits; pitch about +-135168); was: anchorX, colorBIndex, cursorX, posX, worldX
    int y;   // world y; was: anchorY, cursorY, mapHeight, posY, worldY

    // ---- static methods ----
    static void init() { throw new RuntimeException("TODO"); }
    static boolean isBallInFront() { throw new RuntimeException("TODO"); }
    static void placeBall(int a0, int a1) { throw new RuntimeException("TODO"); }
    static void rotateDirection(int a0, int a1, int a2) { throw new RuntimeException("TODO"); }

    // ---- instance methods ----
    void advance() { throw new RuntimeException("TODO"); }
    void animate() { throw new RuntimeException("TODO"); }
    void draw(Painter a0, int a1, int a2) { throw new RuntimeException("TODO"); }
    void draw(Painter a0, int a1, int a2, Unit a3) { throw new RuntimeException("TODO"); }
    void play(int a0, boolean a1) { throw new RuntimeException("TODO"); }
    void play(int a0) { throw new RuntimeException("TODO"); }
    void prepareFrame(int a0, boolean a1) { throw new RuntimeException("TODO"); }
    // was: refresh
    void refreshView() { throw new RuntimeException("TODO"); }
    void reset() { throw new RuntimeException("TODO"); }
    void setAnimation(int a0, boolean a1) { throw new RuntimeException("TODO"); }
    void setSlot(int a0, boolean a1) { throw new RuntimeException("TODO"); }
    void show(int a0, boolean a1) { throw new RuntimeException("TODO"); }
    // per-frame entity update: advance animation, set actionFinished/holdFinished; was: update
    void tick() { throw new RuntimeException("TODO"); }
    void updateScreenPosition(int a0, int a1) { throw new RuntimeException("TODO"); }
}
