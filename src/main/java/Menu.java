/**
 * Entity (sprite object) base class: world position, velocity, animation, drawing; statics hold the ball
 * (Menu.player), draw lists, markers and HUD/menu holders.
 */
public class Menu {

    // ---- static fields ----
    static boolean actionRequested;
    static int actionState;   // kick effect code
    static int actorCount;
    static Menu[] actors;
    static boolean airborne;
    static Menu alertBox;
    static int arc;
    static boolean autoRun;
    static boolean ballTrails;
    static boolean bounced;
    static boolean cameraDirty;
    static int costIndex;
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
    static int inputMode;   // ball flight state 0..10 (PlayerMovement.startMode mode)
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
    static Menu player;   // the ball (static ball entity)
    static Menu playerActor;
    static Menu playerMarker;
    static int power;
    static Menu preview;
    static boolean recenter;
    static boolean restartPending;
    static Menu screen;
    static int screenId;
    static int shotTargetX;
    static int shotTargetY;
    static int shotType;
    static boolean[] sideHit;
    static Menu skippedActor;
    static Menu[] slotItems;
    static Menu soundPlayer;   // sound effect player: play(id, force)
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
    boolean actionFinished;   // current animation has ended (set by tick())
    int aimX;
    int aimY;
    int animCounter;
    int bankOffset;
    boolean blink;
    boolean blinkPhase;
    int colorIdx;
    int colorOffset;
    int factionIndex;
    boolean flipped;
    int focusX;
    int focusY;
    int frameIndex;   // frame within the current animation
    boolean highlight;
    boolean holdFinished;   // hold/loop part of the animation has ended
    boolean loops;   // the current animation restarts after its last frame
    int homeX;
    int homeY;
    int iconScale;
    boolean idle;
    int kind;
    int lastTicks;
    int offsetX;
    int offsetY;
    int posZ;   // height above ground
    boolean resetsAction;
    int scale;
    int screenX;   // screen (iso pixel) position, set by updateScreenPosition
    int screenY;   // screen (iso pixel) position
    int slotIndex;
    Assets sprites;
    int status;   // entity state: 0 active/updated, 2 ground marker, 3 hidden
    boolean stopped;
    int targetX;   // target point: ball = kick target (PlayerMovement.startMode), player = kick target (UnitController)
    int targetY;   // see targetX
    int targetZ;
    int ticks;
    int unitType;   // animation id (players 0..110)
    boolean variant;
    int velX;   // velocity per frame
    int velY;   // velocity per frame
    int velZ;   // vertical velocity
    boolean visible;
    int x;   // world x (fixed point, 8 fraction bits; pitch about +-135168)
    int y;   // world y

    // ---- static methods ----
    // Start-up (before Assets.factions exists): creates the ball, markers, HUD/menu holders and the
    // entity lists. initUnits then binds each item's sheet (sprites = factions[factionIndex]) and
    // starts its animation bankOffset (factions 1 and 3 later, through slotItems[i].setSlot).
    static void init() {
        trajX = new int[100];
        trajY = new int[100];
        trajZ = new int[100];
        trajAirborne = new boolean[100];
        trajBounced = new boolean[100];
        sideHit = new boolean[2];
        // shot gravity / deceleration / speed cap per power level (PlayerMovement.startMode modes 2, 9).
        // A shot at the speed cap v is at its target height after v/(2*deceleration) frames, when it
        // has gone 3*v*v/(8*deceleration): the deceleration sets that distance. With advance's steps
        // (velocity, then position) a shot from the penalty spot (31488 before the goal line) aimed at
        // the crossbar's height (10240) crosses the line at it with 132; each higher level keeps that
        // distance (deceleration in proportion to the cap squared).
        modeScale = new int[] { 256, 256, 256, 256 };
        modeSpeed = new int[] { 132, 172, 218, 269 };
        maxSpeeds = new int[] { 14, 16, 18, 20 };
        // x, y, z of the last three ball positions, newest first (drawSprites' trail)
        trailLength = 3;
        trailStride = 3;
        trailPositions = new int[trailLength * trailStride];

        player = new Menu();
        player.kind = 2;
        player.status = 1;   // moved by animate(), not by the per-frame tick() loop
        player.factionIndex = 4;
        marker = new Menu();
        marker.factionIndex = 4;
        marker.bankOffset = 20;
        marker.status = 1;
        playerMarker = new Menu();
        playerMarker.factionIndex = 4;   // status 0: animated by the per-frame tick() loop
        enemyMarker = new Menu();
        enemyMarker.factionIndex = 4;
        effect = new Menu();
        effect.factionIndex = 4;
        effect.status = 1;
        // one UI sheet holder: instance / tabs / hud / screen draw the same animations (4, 2, 27)
        instance = new Menu();
        instance.factionIndex = 6;
        instance.status = 1;
        tabs = instance;
        hud = instance;
        screen = instance;
        hintBox = new Menu();
        hintBox.factionIndex = 6;
        hintBox.status = 1;
        alertBox = new Menu();
        alertBox.factionIndex = 6;
        alertBox.status = 1;
        // the player-pose figure (animations 64..68 of the player sheet)
        current = new Menu();
        current.bankOffset = 64;
        current.status = 1;
        preview = current;
        idleActor = new Menu();
        horizontalActor = new Menu();
        specialActor = new Menu();
        verticalActor = new Menu();
        defaultActor = new Menu();
        playerActor = new Menu();
        cursor = new Menu();
        mouse = new Menu();
        soundPlayer = new Menu();
        // PlayerMovement plays the shot-on-target sound through this unit's effects
        Unit.defaultUnit = new Unit();
        Unit.defaultUnit.effects = soundPlayer;
        slotItems = new Menu[4];
        slotItems[1] = new Menu();
        slotItems[1].factionIndex = 1;
        slotItems[1].status = 1;
        slotItems[3] = new Menu();
        slotItems[3].factionIndex = 3;
        slotItems[3].status = 1;
        defaultTarget = player;
        Menu[] hudActors = { idleActor, horizontalActor, specialActor, verticalActor, defaultActor, playerActor, cursor, mouse };
        for (int i = 0; i < hudActors.length; i++) {
            hudActors[i].factionIndex = 5;
            hudActors[i].status = 1;
        }

        // draw list: the 22 starters and the ball
        actors = new Menu[23];
        actorCount = 0;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                actors[actorCount++] = GameState.teams[t].units[i];
            }
        }
        actors[actorCount++] = player;
        drawList = new Menu[actorCount];

        // every entity with a sheet; the bench (units 11..15) is hidden
        items = new Menu[32 + 22];
        count = 0;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 16; i++) {
                Unit u = GameState.teams[t].units[i];
                u.colorIdx = t;   // team kit palette line
                if (i > 10) {
                    u.status = 3;
                }
                items[count++] = u;
            }
        }
        Menu[] others = { player, marker, playerMarker, enemyMarker, effect, instance, hintBox, alertBox, current,
                idleActor, horizontalActor, specialActor, verticalActor, defaultActor, playerActor, cursor, mouse,
                slotItems[1], slotItems[3] };
        for (int i = 0; i < others.length; i++) {
            items[count++] = others[i];
        }
        entities = items;
    }
    // Draw order of the ball against the goal (kind 3) once it is past a goal line: behind the goal
    // while it is seen through the goal mouth.
    static boolean isBallInFront() {
        return !PlayerMovement.isInSafeZone();
    }
    // Restart: ball at rest at (x, y).
    static void placeBall(int x, int y) {
        PlayerMovement.resetPosition(x, y);
    }
    // Sets Menu.dirX/dirY to (x, y) scaled to the given length (256 = unit vector in 8.8). Modes 0, 1
    // and 10 of startMode measured the distance with approxDistance, so their dir is only roughly
    // unit length until this call.
    static void rotateDirection(int length, int x, int y) {
        int d = GameCanvas.distance(x, y);
        if (d == 0) {
            return;
        }
        dirX = x * length / d;
        dirY = y * length / d;
    }

    // ---- instance methods ----
    // One step of the ball's velocity (PlayerMovement.simulateTrajectory calls it before adding the
    // velocity to the position): a ball that has come down bounces with arc/256 of its vertical speed
    // (none if that cannot lift it), gravity takes scale off velZ while it is in the air, and the
    // horizontal speed drops by power each step until it stops. These are the rates startMode's
    // speed formulas assume (e.g. mode 0 stops after v*v/(2*power)).
    void advance() {
        if (posZ <= 0 && velZ < 0) {
            velZ = -velZ * arc >> 8;
            if (velZ <= scale) {
                velZ = 0;
            }
            bounced = true;
        }
        if (posZ > 0 || velZ > 0) {
            velZ -= scale;
            airborne = true;
        }
        int speed = GameCanvas.distance(velX, velY);
        if (speed > power) {
            velX = velX * (speed - power) / speed;
            velY = velY * (speed - power) / speed;
        } else {
            velX = 0;
            velY = 0;
        }
    }
    // Ball (updateAndPaint, outside the draw pass): one frame of movement. Everything else, and the
    // ball in drawSprites' pass: one animation step, unless the per-frame tick() loop already
    // stepped it (status 0).
    void animate() {
        if (this == player && !GameCanvas.animating3) {
            // newest trail point first
            System.arraycopy(trailPositions, 0, trailPositions, trailStride, (trailLength - 1) * trailStride);
            trailPositions[0] = x;
            trailPositions[1] = y;
            trailPositions[2] = posZ;
            if (inputMode == 6 || inputMode == 7) {
                // at rest (resetPosition) or carried / gliding (beginMoveTo, glideTo): velocity only
                x += velX;
                y += velY;
                posZ += velZ;
                if (posZ < 0) {
                    posZ = 0;
                    velZ = 0;
                }
                return;
            }
            airborne = false;
            bounced = false;
            advance();
            if (trajectoryBase < 99 && (velX != 0 || velY != 0 || velZ != 0)) {
                // follow the path startMode/steerAi recorded (it carries the curve of a bent shot)
                x = trajX[trajectoryBase];
                y = trajY[trajectoryBase];
                posZ = trajZ[trajectoryBase];
                airborne = trajAirborne[trajectoryBase];
                bounced = trajBounced[trajectoryBase];
                trajectoryBase++;
            } else {
                x += velX;
                y += velY;
                posZ += velZ;
                if (posZ < 0) {
                    posZ = 0;
                }
            }
            if (PlayerMovement.isNearCenter()) {
                // in the net: it stops the ball, which leaves the recorded path
                velX = 0;
                velY = 0;
                trajectoryBase = 99;
            }
            return;
        }
        if (status != 0) {
            step();
        }
    }
    // Current frame of the current animation at the screen position, relative to the view origin.
    // The replay gets the same part (GameCanvas keeps it only during play): its composite, placed
    // and flipped as drawPart places it.
    void draw(Painter painter, int originX, int originY) {
        int x = screenX - originX;
        int y = screenY - originY;
        sprites.drawImage(painter, unitType, frameIndex, x, y, flipped ? 1 : 0, colorIdx);
        int entry = (sprites.frameStarts[unitType] + frameIndex) * 5;
        byte[] data = sprites.frameData;
        int transform = (flipped ? 1 : 0) ^ data[entry + 4] & 0xf;
        GameCanvas.addPacketEntry(factionIndex, flipped ? x - data[entry + 2] : x + data[entry + 2], y + data[entry + 3],
                (transform & 1) != 0, (transform & 2) != 0, data[entry] & 0xff | (data[entry + 4] & 0xc0) << 2, colorIdx);
    }
    // Marker drawn at a player (the selected / targeted one; none while that is null).
    void draw(Painter painter, int originX, int originY, Unit unit) {
        if (unit == null) {
            return;
        }
        screenX = unit.screenX;
        screenY = unit.screenY;
        draw(painter, originX, originY);
    }
    // Sound effect id; force is not passed on (GameCanvas.playSound does not restart a clip
    // that is still playing).
    void play(int id, boolean force) {
        GameCanvas.playSound(id);
    }
    void play(int id) {
        play(id, false);
    }
    // Screen-frame variant: start animation mode of the sheet.
    void prepareFrame(int anim, boolean loop) {
        setAnimation(anim, loop);
    }
    // Rebinds the figure's sheet (the player sheet may have been reloaded since initUnits).
    void refreshView() {
        sprites = Assets.factions[factionIndex];
    }
    // Back to rest: no velocity, animation at its first frame.
    void reset() {
        velX = 0;
        velY = 0;
        velZ = 0;
        frameIndex = 0;
        animCounter = 0;
        actionFinished = false;
        holdFinished = false;
    }
    // Starts animation anim of the sheet; colorOffset is the composite of its first frame.
    void setAnimation(int anim, boolean loop) {
        unitType = anim;
        frameIndex = 0;
        animCounter = 0;
        actionFinished = false;
        holdFinished = false;
        loops = loop;
        int entry = sprites.frameStarts[anim] * 5;
        colorOffset = sprites.frameData[entry] & 0xff | (sprites.frameData[entry + 4] & 0xc0) << 2;
    }
    // Selects slot (composite) slot of a menu screen / slot item: drawScreen draws composite colorIdx.
    void setSlot(int slot, boolean loop) {
        slotIndex = slot;
        colorIdx = slot;
    }
    // Shows element anim (starts that animation).
    void show(int anim, boolean loop) {
        setAnimation(anim, loop);
        visible = true;
    }
    // Per-frame update: moves by the velocity (UnitMovement, UnitController and UnitAiController
    // only set velX/velY; nothing else moves a player) and advances the animation one tick. A frame
    // lasts frameData byte 1 ticks (at least one); when the last frame is reached holdFinished is
    // set, when it has been shown actionFinished is set and a looping animation restarts.
    void tick() {
        x += velX;
        y += velY;
        step();
    }
    // One animation tick (tick() and animate() share it).
    private void step() {
        if (++animCounter < sprites.frameData[(sprites.frameStarts[unitType] + frameIndex) * 5 + 1]) {
            return;
        }
        animCounter = 0;
        if (frameIndex + 1 < sprites.frameCount(unitType)) {
            frameIndex++;
            holdFinished = frameIndex + 1 == sprites.frameCount(unitType);
        } else {
            actionFinished = true;
            holdFinished = true;
            if (loops) {
                frameIndex = 0;
            }
        }
        int entry = (sprites.frameStarts[unitType] + frameIndex) * 5;
        colorOffset = sprites.frameData[entry] & 0xff | (sprites.frameData[entry + 4] & 0xc0) << 2;
    }
    // World (x, y, posZ) to pitch-image coordinates; groundX/groundY get the point on the ground
    // (drawSprites sorts the ball by it). visible: near the 176x208 view at (originX, originY).
    void updateScreenPosition(int originX, int originY) {
        GameCanvas.projectFromGrid(x, y, 0);
        groundX = GameCanvas.cameraX;
        groundY = GameCanvas.cameraY2;
        GameCanvas.projectFromGrid(x, y, posZ);
        screenX = GameCanvas.cameraX;
        screenY = GameCanvas.cameraY2;
        visible = screenX > originX - 64 && screenX < originX + 176 + 64 && screenY > originY - 64 && screenY < originY + 208 + 64;
    }
}
