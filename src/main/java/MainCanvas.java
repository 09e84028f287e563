/*
 * Runs a full-screen MIDP canvas for a football game on a 176x220 screen. A Runnable loop repaints
 * about every 80 ms, and paint dispatches on the static mode field: a boot loader, menus run by
 * ScreenController, or the in-match frame that moves the camera, draws the world, minimap, markers
 * and overlay. Key events become bit masks that keyPressed and keyReleased queue and that
 * updateKeyState consumes once per paint; wasPressed and its siblings then read those edges.
 * Almost all state is static and shared with the game's other classes. The class also parses
 * packed resources, records sprite draws for replay, keeps the match clock and goal log, and
 * stores unlock flags in a record store.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Output of toIso and fromIso, which write their results here instead of returning them; read
     * it straight after the call.
     */
    public static int isoX;

    /**
     * Second output of toIso and fromIso, always written together with isoX.
     */
    public static int isoY;

    /**
     * Cleared by stop(); the run loop ends at its next check and then destroys the midlet.
     */
    public static boolean running = true;

    /**
     * Counts in-match frames only (mode 4); keyPressed stamps keyPressTimes with this value.
     */
    public static long frameCount = 0L;

    /**
     * Counts run-loop passes; its low four bits select every 16th pass for a garbage collection.
     */
    public static long loopCount = 0L;

    /**
     * Top-level state switched on by paint: 1 boot loader, 2 ScreenController menus, 3 new game, 4
     * match, 5 loading screen, 6 summary, 8 title picture, 9 sound choice, 10 pre-match summary,
     * 11 logo screen.
     */
    public static int mode = 1;

    /**
     * Frames spent in the current mode; paint adds one after every dispatch, and the boot, title
     * and logo screens time their steps and blinking from it.
     */
    public static int stateTimer = 0;

    public static boolean needsRedraw = true;

    public static Graphics screenGraphics;

    /**
     * True only while GameScreen.renderWorld runs inside paint's match branch.
     */
    public static boolean drawingWorld;

    /**
     * Re-entry guard: paint returns at once while an earlier call is still running.
     */
    public static boolean painting;

    public static Image ubiLogo;

    /**
     * Start offset of each string in stringData; entry i+1 minus entry i is the byte length of
     * string i, so this holds one more entry than there are strings.
     */
    public static short[] stringOffsets;

    /**
     * UTF-8 bytes of every string from resource /o, stored back to back by readStringTable.
     */
    public static byte[] stringData;

    public static byte[][] tileRows;

    public static int[][] tileIndex;

    public static int[] tileAnim;

    public static int[] tileTypes;

    public static GameState activeState;

    public static int[] tempBuffer;

    public static int[][] tileLayers;

    public static byte[][] pageData;

    public static int layerCount;

    public static int layerWidth;

    public static int layerHeight;

    public static int layerOffsetX;

    public static int layerOffsetY;

    public static int[] layerBounds = new int[4];

    public static byte[] mapData;

    public static byte[] mapSprites;

    /**
     * Current menu screen id; many key and drawing rules test it, for example screen 50 widens
     * digit keys in isKeyHeld.
     */
    public static int screenId;

    /**
     * State passed to ScreenController.setState when the title picture gets a key; endPeriod sets
     * it to 106 when a match ends.
     */
    public static int nextMode = 101;

    public static boolean screenChanged;

    public static boolean screenReady;

    public static int screenParam;

    public static boolean menuActive;

    public static int menuCount;

    public static int menuOffset;

    public static int menuScroll = 0;

    /**
     * Quarters of the title picture, drawn at (0,0), (88,0), (0,110) and (88,110) in mode 8 and
     * released once a key goes down.
     */
    public static Image[] splashImages = new Image[4];

    /**
     * Second four-quarter picture, loaded by loadImageSet(1) and drawn by drawOverlayImages.
     */
    public static Image[] overlayImages = new Image[4];

    /**
     * Logo from /logo.png, loaded on the first boot frame and redrawn by the boot and loading
     * screens.
     */
    public static Image splashLogo;

    public static Sprite effectsMain = new Sprite();

    public static Sprite effectsAlt;

    public static Image hudImage;

    public static Image fieldImage;

    public static Image clockImage;

    public static Image panelImage;

    public static Image frameImage;

    public static Sprite cursorSprite = new Sprite();

    public static Sprite arrowSprite = new Sprite();

    public static Sprite markerSprite = new Sprite();

    public static Image scoreImage;

    public static Image flagsImage;

    public static Image buttonImage;

    public static Image scoreBoardImage;

    public static Graphics hudGraphics;

    public static Graphics scoreGraphics;

    public static Graphics bufferGraphics;

    public static int selectedItem = 0;

    public static boolean firstRun = true;

    public static boolean demoMode = false;

    public static int previousScreen = 101;

    public static int pendingScreen = -1;

    public static int menuTimer;

    public static boolean menuLocked;

    public static StringBuffer textBuffer = new StringBuffer();

    public static boolean textReady = false;

    public static byte[] paletteMap;

    public static byte[] shadeMap;

    public static int maxLines = 3;

    public static int visibleLines = maxLines;

    public static int shownLines = visibleLines;

    public static int fieldOffsets[] = new int[3];

    public static byte[] paletteValues;

    public static int cursorX = 0;

    public static int cursorY = 0;

    public static int cursorIndex = 0;

    public static boolean cursorVisible = false;

    public static String currentLabel;

    public static int labelState = -1;

    /**
     * When true, drawTextRange skips any glyph not strictly between clipLeft and clipRight, while
     * still advancing the pen.
     */
    public static boolean clipActive = false;

    public static int clipLeft;

    public static int clipRight;

    public static int hideCount = 0;

    public static String titleText;

    public static String[] textLines = null;

    public static boolean showSplash = true;

    public static boolean pendingRepaint = false;

    public static int[] seedHolder = new int[1];

    public static int timerA = 0;

    public static int timerB = 0;

    public static int timerC = 0;

    public static int lastScreenTick;

    public static int replayCount = 0;

    public static boolean gameRunning;

    public static int[][] statsCurrent = new int[3][6];

    public static int[][] statsMax = new int[3][6];

    public static byte bootStage = 0;

    public static int panX = 128;

    public static int panY = 222;

    public static int scrollX = 0;

    public static int scrollY = 0;

    public static int scrollSpeed = 5;

    public static int barX, barY, barW;

    public static int menuIndex;

    public static int barH;

    public static int fillA, fillB;

    public static int zoom = 1;

    public static int zoomOffset = 0;

    public static int[] selected = new int[2];

    public static boolean suppressInput = false;

    public static boolean muted = false;

    public static int scrollRate = 0;

    public static int pendingSpeed;

    public static int cmdCount = 2;

    public static int delayA = 5;

    public static int delayB = 5;

    public static String[] labelPair = new String[2];

    /**
     * Set when a match is suspended (soft key in match or hideNotify); while set, paint advances
     * every player's timer each frame and several labels and title animations change.
     */
    public static boolean returnToTitle = false;

    /**
     * When set, restartPlay redraws the last recorded frame through replayDraws instead of
     * rendering the live world.
     */
    public static boolean leaving = false;

    public static int attackCount = 0;

    public static int attackDelta = 0;

    public static int attackTimer = 0;

    /**
     * Asks menu code to redraw static parts; mode 9 and drawSoftKeys draw their frames only while
     * it is set, and advanceCursor can raise it.
     */
    public static boolean redrawRequested = false;

    public static int[] argCache;

    public static int powerMax = 50;

    public static int powerStep = -4;

    public static int powerRate = 8;

    // match period: 1..4 for halves and extra time, 99 for the shootout
    public static int autoCount;

    /**
     * Reset to 0 by startNextPeriod at the start of each period.
     */
    public static long periodStartTime;

    public static long periodElapsed;

    /**
     * Match clock; recordGoal copies minute and second into the goal log, and restartPlay sets
     * minute back to 0.
     */
    public static int minute;

    public static int second;

    public static int periodLength;

    /**
     * Minute the current period runs to: 45 plus stoppageTime in periods 1 and 2, 15 in the
     * extra-time periods.
     */
    public static int periodEnd;

    /**
     * Random added minutes, 2..3 in period 1 and 2..5 in later periods, drawn by startNextPeriod.
     */
    public static int stoppageTime;

    public static int stoppageCounter;

    /**
     * Pixel offset of the rolling clock; drawClock adds 2 per frame while clockRolling is set.
     */
    public static int clockScroll;

    public static boolean clockRolling;

    public static boolean halfTimeShown;

    ///////////////////////
    //// used for rendering
    public static int viewX, viewY;

    /**
     * Camera top-left in screen pixels; drawBackgroundFrame moves it each frame and clamps it to
     * 0..viewX and 0..viewY.
     */
    public static int mapW, mapH;

    /**
     * Last per-frame camera step in smooth follow; a new step against its sign is replaced by 0.
     */
    public static int velX, velY;

    /**
     * Camera mode: 0 follows the ball or the player tied to it, 1 follows moveTarget, 2 glides in
     * a straight line to a fixed point.
     */
    public static int moveMode;

    /**
     * In glide mode, wait moveFrames frames on the reached target and then switch to following
     * moveTarget.
     */
    public static boolean moveTimed;

    /**
     * One-shot request to jump the camera on the next drawBackgroundFrame, which clears it.
     */
    public static boolean moveSnap;

    public static GameState moveTarget;

    /**
     * Shifts the view ahead of the followed unit in the direction it faces.
     */
    public static boolean shiftView;

    /**
     * Camera goal as a top-left corner in screen pixels.
     */
    public static int targetX, targetY;

    /**
     * In glide mode the per-frame movement in 1/256 pixel; in follow modes the speed cap passed to
     * limitStep.
     */
    public static int stepX, stepY;

    /**
     * Steps taken along the current glide; position is start plus step times count, shifted right
     * 8.
     */
    public static int stepCount;

    /**
     * Camera position where the current glide began.
     */
    public static int startX, startY;

    /**
     * True on glide frames where the camera already sits on its target.
     */
    public static boolean targetReached;

    public static int moveFrames;

    /**
     * Set when ball-follow had to clamp the target's worldY; the direction look-ahead is skipped
     * while set.
     */
    public static boolean viewClamped;

    /**
     * Block read from resource /o by loadResourceBlock.
     */
    public static byte[] gameBlob;

    public static Image tileImage;

    public static Graphics tileGraphics;

    public static Image minimapImage;

    public static Image radarImage;

    public static int minimapX;

    public static int minimapY;

    public static int minimapW;

    public static int minimapH;

    public static boolean viewReset;

    public static int radarScale = 2;

    public static int radarDot = 4;

    public static int radarTimer;

    public static boolean radarVisible;

    /**
     * drawPopup updates and draws GameState.popup only while both this and popupEnabled are set;
     * it clears this once the popup finishes.
     */
    public static boolean popupActive = false;

    public static boolean soundAvailable = true;

    public static String popupText = null;

    public static int popupX = 11;

    public static int popupY = 198;

    public static int popupWidth = 64;

    public static StringBuffer messageBuffer = new StringBuffer();

    public static int messageTimer = 0;

    public static int messageLength;

    public static long messageTime = 0L;

    public static boolean messageShown = false;

    public static int boxWidth = 66;

    public static int boxHeight = 15;

    /**
     * 66 - 2 = 64.
     */
    public static int boxInnerWidth = boxWidth - 2;

    public static int boxPadding = 8;

    /**
     * 66 >> 1 = 33.
     */
    public static int boxHalfWidth = boxWidth >> 1;

    /**
     * (15 >> 1) + 3 = 7 + 3 = 10.
     */
    public static int boxTextY = (boxHeight >> 1) + 3;

    public static boolean popupEnabled;

    public static boolean showMarkers = true;

    public static boolean showMinimap = false;

    public static String hintText = null;

    public static int hintX;

    public static int hintY;

    public static int hintWidth;

    public static int hintHeight;

    public static int hintTimer;

    public static int hintFrame;

    public static int hintLines;

    public static int hintScroll;

    public static int hintState = 0;

    public static boolean hintEnabled = true;

    public static int footerX = 12;

    public static int footerY = 190;

    public static int footerWidth;

    public static boolean footerVisible = false;

    public static final byte[] fontSpacing = {-1, 1, 1};

    /**
     * Per-font metrics for font ids 0..2; drawTextRange uses height minus baseline as the line
     * height for vertical centring.
     */
    public static byte[] fontHeights = new byte[3];

    public static byte[] fontBaselines = new byte[3];

    /**
     * Position of '0' in the glyph order string, which is 26 after the 26 letters, so digit d maps
     * to glyph 26 + d.
     */
    public static final int digitStart = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451"
            .indexOf(48);

    /**
     * Position of 'A', which is 0; charIndex maps both cases of a Latin letter onto the same
     * glyph.
     */
    public static final int letterStart = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451"
            .indexOf(65);

    /**
     * Width of the last string drawn, stored by drawTextRange and returned by the text helpers.
     */
    public static int lastTextWidth;

    public static short[] textOffsets;

    public static int textX;

    public static int textY;

    public static int textLineCount;

    public static boolean textWrapped;

    // recorded sprite draws: [1], [2] view position, then 4 shorts per draw
    public static short[] drawCommands = new short[228];

    /**
     * Next free slot in drawCommands; beginRecording sets it to 3 after the two view entries,
     * leaving room for 56 four-short draws in 228 slots.
     */
    public static int drawCommandCount;

    public static boolean recordEnabled = true;

    public static boolean recordingActive;

    public static int keyHistoryIndex = 0;

    /**
     * Frame of the last press for each key bit, indexed by bitIndex of the mask; 18 slots cover
     * bits 0..17.
     */
    public static long[] keyPressTimes = new long[18];

    /**
     * Key mask held as of the current frame, set by updateKeyState.
     */
    public static int keyHeld = 0;

    /**
     * Bits that went down this frame: held now and not held last frame.
     */
    public static int keyPressedNow = 0;

    /**
     * Bits that were held last frame and are up now.
     */
    public static int keyReleasedNow = 0;

    /**
     * Frames since the last single press, used to spot double presses.
     */
    public static int keyRepeatTimer;

    /**
     * Mask of the last single press, compared with the next press to spot a double press.
     */
    public static int lastPressedKey;

    /**
     * Mask reported as a double press; it lasts one frame.
     */
    public static int doublePressedKey;

    /**
     * Live key mask changed directly by keyPressed and keyReleased on the event thread.
     */
    public static int keyState;

    /**
     * Ring buffer of key-mask snapshots between the event thread and paint; six slots hold at most
     * five entries, one staying empty to tell full from empty.
     */
    public static int[] keyQueue = new int[6];

    public static long[] keyQueueTimes = new long[6];

    /**
     * Ring indices: tail is the next write slot, head the next read slot; equal means empty.
     */
    public static byte queueTail;

    public static byte queueHead;

    public static int tileWidth;

    public static int difficulty = 0;

    public static int matchDuration = 0;

    public static int homeTeamId = 0;

    public static int awayTeamId = 0;

    public static boolean settingsLoaded;

    /**
     * Shared generator behind randomRange.
     */
    public static Random random = new Random();

    /**
     * Record count and 67-byte records read from resource /f by readFrames.
     */
    public static int tableCount = 0;

    public static byte[] tableData;

    /**
     * Per-side counters, 12 per side, raised by addStat and cleared by resetMatch.
     */
    public static short[][] matchStats = new short[2][12];

    public static int eventCount;

    // goal records, 6 bytes each: scoring side, scorer, scorer's side, minute, second, assist
    public static byte[] eventLog = new byte[600];

    /**
     * Contents of /d1 and /d2 joined; team records start at offset 94, 14 bytes each, and decoded
     * text starts at offset 10434.
     */
    public static byte[] textData;

    public static byte[] tileColors;

    public static byte[] tileColorsTail;

    /**
     * Three-character codes for the 94 team records, cut from textData by buildShortNames.
     */
    public static String[] shortNames;

    public static String[] teamNames = new String[2];

    /**
     * Decoded team names, indexed like leagueTeams.
     */
    public static String[] teamNameList;

    public static String[] teamShortNames = new String[2];

    /**
     * Player names per side, 16 each; recordGoal compares side 0's entries with lineup names by
     * reference.
     */
    public static String[][] unitNames = new String[2][16];

    public static String[] lineupNames = new String[11];

    public static byte[][] teamSettings = new byte[2][8];

    /**
     * Player records, 12 bytes each, 16 per side at side*192 + player*12; byte 4 is set by
     * randomizeForm and byte 8 is the id written to goal records.
     */
    public static byte[] statBlock = new byte[384];

    public static byte[] teamIds = new byte[2];

    /**
     * Makes decodeText map bytes into the Cyrillic block; buildTeamNames turns it on only around
     * each decode.
     */
    public static boolean cyrillicMode;

    /**
     * Sound toggle; playSound does nothing while it is false, and the mode 9 screen sets it from
     * the chosen item.
     */
    public static boolean sfxOn = true;

    public static AudioClip audioClip;

    public static int currentSound;

    public static byte[][] soundData = new byte[5][];

    public static final short[] soundLengths = new short[]{298, 365, 176, 2632, 5833};

    /**
     * Read by byLanguage: 0 picks the first value, 1 the second, anything else the third.
     */
    public static int language;

    public static byte[] indexBuf;

    public static int memoryThreshold = 300000;

    /**
     * Checked by isMatchOver at the end of periods 2 and 4, together with penaltiesEnabled.
     */
    public static boolean extraTimeEnabled;

    public static boolean penaltiesEnabled;

    public static final byte[] leagueTable = new byte[693];

    /**
     * Eight stat bytes for each of up to 32 league teams; byte 0 is seeded from textData by
     * loadLeagueStats.
     */
    public static byte[][] leagueStats = new byte[32][8];

    /**
     * -1 marks a team with no rank; loadDataBlocks resets all 32 entries to that.
     */
    public static byte[] leagueRanks = new byte[32];

    public static byte[] paletteB;

    public static short[] spriteShorts;

    /**
     * textData team index for each league slot; -1 marks an empty slot, which buildTeamNames
     * skips.
     */
    public static byte[] leagueTeams = new byte[32];

    public static byte leagueRound;

    public static byte matchDay;

    public static int fixtureIndex = 0;

    public static int fixtureRound = 0;

    public static int fixtureCount = 0;

    public static byte[] fixtures = new byte[64];

    public static int fixtureCursor = 0;

    public static byte cupStage = 0;

    public static boolean cupActive;

    public static int teamCount = 0;

    public static int playerTeam = 0;

    public static int opponentTeam = 0;

    public static boolean cupWon = false;

    public static boolean leagueWon = false;

    public static boolean seasonOver = false;

    public static int seasonIndex = 0;

    public static int seasonLength = 6;

    public static int trophyCount = 0;

    public static int trophyFlags = 0;

    /**
     * Slot written by storeSlot; slotData holds two bytes per slot, a used flag and the team
     * index.
     */
    public static int currentSlot;

    /**
     * When set, previousScoreA and previousScoreB hold the other leg's result, and isMatchOver and
     * playerWins apply aggregate rules.
     */
    public static boolean twoLegged;

    /**
     * Copied from the live scores by resetMatch just before they are zeroed.
     */
    public static int previousScoreA;

    public static int previousScoreB;

    /**
     * Nine unlock bits, 511 meaning all nine set; saveLockInfo stores them as nine 0/1 bytes and
     * isUnlocked maps ids 44..52 onto bits 0..8.
     */
    public static int unlockMask = 511;

    public static boolean homeFirst = true;

    /**
     * Opened and closed within each saveLockInfo call.
     */
    public static RecordStore recordStore = null;

    public static byte[] saveData;

    public static boolean saveExists;

    public static byte[][] fixtureTable;

    public static byte[] fixtureFlags;

    public static int saveSlot = 0;

    /**
     * Completed matches, counted by endPeriod up to 255.
     */
    public static int matchesPlayed = 0;

    public static byte[] historyA = new byte[301];

    public static byte[] historyB = new byte[301];

    public static int lastSlot = 0;

    /**
     * Two bytes per slot, so five slots.
     */
    public static byte[] slotData = new byte[10];

    /**
     * Set by hideNotify and cleared by showNotify; while set, the run loop only yields.
     */
    public static boolean paused;

    /**
     * Sound id remembered by hideNotify; showNotify plays it again only when it is 4.
     */
    public int savedSound;

    /**
     * Requests full-screen mode; all drawing here assumes a 176x220 area.
     */
    public MainCanvas() {
        setFullScreenMode(true);
    }

    // world position to screen coordinates
    public static void toIso(int lx, int ly, int lz) {
        // Fixed-point projection: each world axis is scaled by a factor over 256 and the sum
        // shifted right 8 more; the origin lands on (1175, 408). Example lx 65536, ly 0: isoX =
        // 1175 + 326 = 1501 and isoY = 408 - 109 = 299.
        isoX = 1175 + ((ly * 311 >> 8) + (lx * 326 >> 8) >> 8);
        // Height lz is subtracted before the last shift, so it lifts the point by lz/256 pixels.
        isoY = 408 + ((ly * 104 >> 8) + (lx * -109 >> 8) - lz >> 8);
    }

    // screen coordinates back to world position
    public static void fromIso(int sx, int sy) {
        // Solves toIso's two equations by Cramer's rule; 67803 is 326*104 + 311*109, the
        // determinant of its scale factors. The shift by 8 alone gives results in 1/256 of toIso's
        // input: screen (1501, 299) gives isoX 256.
        isoX = ((sy - 408) * 311 - (sx - 1175) * 104 << 8) / -67803;
        isoY = ((sx - 1175) * -109 - (sy - 408) * 326 << 8) / -67803;
    }

    /**
     * Frame loop on its own thread: it waits until 80 ms have passed since the previous frame,
     * then repaint and serviceRepaints make paint run before the next wait, so each pass paints at
     * most once.
     */
    @Override
    public final void run() {
        long lastTime = 0L;

        while (running) {
            // While hidden the loop spins with yield, so neither painting nor loopCount advances.
            if (paused) {
                Thread.yield();
                continue;
            }

            if ((loopCount & 0xFL) == 0L) { // every 16th frame
                System.gc();
            }
            long startTime = lastTime;
            // On the first pass lastTime is 0, so no wait happens; the second condition ends the
            // wait if the clock ever moves backwards.
            while ((lastTime = System.currentTimeMillis()) < startTime + 80L && lastTime >= startTime) {
                Thread.yield();
            }

            // serviceRepaints blocks until the requested paint has finished.
            repaint();
            serviceRepaints();
            loopCount++;
        }

        // Reached only after stop() clears running; the midlet is destroyed from this thread.
        GloftRF08.instance.destroyApp(true);
        GloftRF08.instance = null;
    }

    /**
     * Music is stopped with any failure ignored, so running is always cleared.
     */
    public static void stop() {
        try {
            GameScreen.stopMusic();
        } catch (Exception e) {
        }
        running = false;
    }

    /**
     * The clip is reset to the full screen first because earlier drawing leaves narrower clips
     * set.
     */
    public static final void fillBackground(int rgb) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(rgb);
        screenGraphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Per-frame entry: takes one key snapshot, runs the branch for the current mode, then advances
     * stateTimer and, during a suspended match, the players' timers.
     */
    public final void paint(Graphics g) {
        // Guards against a second paint starting before this one ends.
        if (painting) {
            return;
        }
        painting = true;

        screenGraphics = g;
        // Key edges are computed once per paint, so every wasPressed call in this frame answers
        // from the same snapshot.
        updateKeyState();

        switch (mode) {
        case 1:
            // fill the screen
            fillBackground(0x0000);

            // The first frame only loads and shows the logo; the progress bar and loading steps
            // start on the next frame.
            if (stateTimer == 0) {
                // resetMatch later writes into Unit.splashLogo, so these arrays are created here
                // when missing.
                if (Unit.splashImages == null) {
                    Unit.splashImages = new Unit[2];
                }

                if (Unit.splashLogo == null) {
                    Unit.splashLogo = new Unit[2];
                }

                try {
                    splashLogo = Image.createImage("/logo.png");
                    g.drawImage(splashLogo, 88, 80, 17);
                    System.gc();
                } catch (Exception ex) {
                }
                break;
            }
            System.gc();
            g.drawImage(splashLogo, 88, 80, 17);

            // draw the loading progress bar
            ScreenRenderer.drawProgressBar(58, 165, 60, stateTimer, 31);
            drawSplashMessage();
            break;
        case 2:
            // Menus in this mode are run entirely by ScreenController.tick.
            ScreenController.tick();
            break;
        case 3:
            // Sets up a match and switches to mode 4 in the same frame.
            GameScreen.startNewGame();
            ScreenController.setMode(4);
            break;
        case 4:
            // in game
            frameCount++;
            // Bit 8192 comes from soft keys -6 and -22; it suspends the match into menu state 3
            // except in phase 9 or in phase 1 with subPhase 0.
            if (wasPressed(8192) && Battle.phase != 9 && (Battle.phase != 1 || Battle.subPhase != 0)) {
                ScreenController.setMode(2);
                ScreenController.setState(3);
                returnToTitle = true;
                leaving = false;
            }
            // Order matters: clock, world update, camera, then the viewport from the new camera
            // position, so the world below is drawn at this frame's view.
            GameScreens.updateTimer();
            GameScreen.updateWorld();
            drawBackgroundFrame(false);
            ScreenRenderer.updateViewport(mapW, mapH);

            drawingWorld = true;
            GameScreen.renderWorld();
            drawingWorld = false;
            // The minimap is skipped in the shootout (autoCount 99), for tileWidth 2 and 6, and
            // outside the listed phase cases.
            if (showMinimap && autoCount != 99) {
                if ((Battle.phase == 0 && tileWidth != 5) || (Battle.phase <= 7 && Battle.phase > 0) || (Battle.phase == 8 && Battle.subPhase == 9)) {
                    if ((tileWidth != 2) && (tileWidth != 6)) {
                        ScreenRenderer.drawMinimap();
                    }
                }
            }
            // Player and target markers are drawn only in phases 0..2, with subPhase above 5, or
            // once step reaches 10010; the target marker is also hidden in phase 8 or when
            // showMarkers is off.
            if (Battle.phase == 0 || Battle.phase == 1 || Battle.phase == 2 || Battle.subPhase > 5 || Battle.step >= 10010) {
                GameState.playerMarker.drawMarker(g, mapW, mapH, Unit.overlayState);
                if (showMarkers && Battle.phase != 8) {
                    GameState.targetMarker.drawMarker(g, mapW, mapH, Battle.overlayState);
                }
            }

            GameScreens.renderState();
            GameScreens.updateScrollBar();
            drawOverlay();
            break;
        case 5:
            // Releases GameScreens' state before showing the loading screen.
            GameScreens.releaseState();
            drawSplash();
            break;
        case 6:
            // Loads GameScreens' state before drawing the summary.
            GameScreens.loadState();
            ScreenRenderer.drawSummary();
            break;
        case 8:
            // Title picture built from its four quarters at the screen's four corners.
            g.drawImage(splashImages[0], 0, 0, 0);
            g.drawImage(splashImages[1], 88, 0, 0);
            g.drawImage(splashImages[2], 0, 110, 0);
            g.drawImage(splashImages[3], 88, 110, 0);

            // With sound off the timer jumps from 1 to 92 on the second frame.
            if (stateTimer == 1 && !sfxOn)
                stateTimer = 92;
            // Blinks the prompt string: shown for 5 frames out of every 10.
            if ((stateTimer % 10) < 5)
                drawFramedIcon(g, 220, 88, 202, 1, 1, 0);

            // isAnyKeyHeld is true only on the frame a key goes down, so holding a key from the
            // previous screen does not skip this one.
            if (isAnyKeyHeld()) {
                ScreenController.setMode(2);
                ScreenController.setState(nextMode);

                // The quarters are dropped before the collection so their memory can be reclaimed;
                // mode 8 draws them without a null check.
                splashImages[3] = splashImages[2] = splashImages[1] = splashImages[0] = null;
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 9:
            // for option menu background
            if (redrawRequested) {
                fillBackground(0x140D);
                GameScreen.drawFramedBox(8, 60, 156, 60, 4, 0x6D6A74, 0xFFFFFF);
            }
            int start_dir = 4;
            // for menu dynamic head
            int frames = GameState.uiElement.sprite.getFrameCount(start_dir);
            // The head animation advances every second frame, at y 82 beside item 0 or y 102
            // beside item 1.
            GameState.uiElement.sprite.drawAnim(g, start_dir, (stateTimer >> 1) % frames, 32, menuIndex == 0 ? (82) : (102), 0, 0);
            if (redrawRequested) {
                GameState.uiElement.sprite.drawAnim(g, 2, 0, 32, (menuIndex == 0 ? 102 : 82), 0, 0);
                // sound
                drawFramedIcon(g, 274 + ((screenId == 16) ? 1 : 0), 88, (60 + fontHeights[1]), 1, 1, 1);
                drawSelection(14, false);
            }
            // sound effects icons
            drawFramedIcon(g, 132, 88, (82 + (fontHeights[1] / 2)) + 1, 1, 1, menuIndex == 0 ? 0 : 0);
            // music icons
            drawFramedIcon(g, 133, 88, (102 + (fontHeights[1] / 2)) + 1, 1, 1, menuIndex == 1 ? 0 : 0);

            redrawRequested = false;
            // 17 = 1 | 16, the bits of digits 2 and 8, which wasPressed widens to the bits of keys
            // -1 and -2; either press toggles between the two items.
            if (wasPressed(17)) {
                menuIndex = 1 - menuIndex;
                redrawRequested = true;
            }
            // 8448 = 8192 | 256: soft keys -6 or -22, or keys -5 and 5, confirm; item 0 turns
            // sound effects on, item 1 off, and the title screen follows.
            if (wasPressed(8448)) {
                sfxOn = (menuIndex == 0);
                ScreenController.setMode(8);
                playSound(4);
                needsRedraw = false;
            }
            break;
        case 10:
            // Bit 256 (key -5 or digit 5) starts the match through mode 3.
            if (wasPressed(1 << 8)) {
                ScreenController.setMode(3);
            }
            if (pendingRepaint) {
                ScreenRenderer.drawSummary();
                pendingRepaint = false;
            }
            // Blinks the prompt; on the off frames the bottom strip is cleared to colour 0x140D
            // instead.
            if ((stateTimer % 10) < 5) {
                drawFramedIcon(g, 221, 88, 199, 1, 1, 0);
            } else {
                g.setColor(0x140D);
                g.fillRect(0, 199, 176, 220);
                break;
            }
            break;
        case 11:
            // Loads and draws the logo and two strings once on frame 1, leaves them on screen, and
            // after frame 30 drops the image and moves to mode 9.
            if (stateTimer == 1) {
                try {
                    fillBackground(0x0000);
                    ubiLogo = Image.createImage("/ubi.png");
                    g.drawImage(ubiLogo, 88, 70, 17);
                    drawFramedIcon(g, 334, 88, 170, 1, 1, 0);
                    drawFramedIcon(g, 335, 88, 184, 1, 1, 0);
                } catch (IOException ioe) {
                }
            } else if (stateTimer > 30) {
                ScreenController.setMode(9);
                ubiLogo = null;
                System.gc();
            }
            break;
        default:
            break;
        }
        // Advanced once per paint whatever mode ran.
        stateTimer++;
        // While a match is suspended, all 11 players of each side keep counting their timers every
        // frame.
        if (returnToTitle) {
            for (int i = 0; i < 11; i++) {
                Battle.teamA.players[i].timer = Battle.teamA.players[i].timer + 1;
                Battle.teamB.players[i].timer = Battle.teamB.players[i].timer + 1;
            }
        }

        painting = false;
    }

    /**
     * Loads four images named by strings 364..367 into splashImages for variety 0 or overlayImages
     * otherwise, collecting garbage after each. tempBuffer (11 * 880 = 9680 ints) is allocated
     * before the loads and released afterwards; any failure is printed and the remaining images
     * stay unloaded.
     */
    public static void loadImageSet(int variety) {
        try {
            tempBuffer = new int[11 * 880];

            for (int i = 0; i < 4; i++) {
                if (variety == 0) {
                    splashImages[i] = ScreenRenderer.loadSprite(getString(364 + i), variety);
                } else {
                    overlayImages[i] = ScreenRenderer.loadSprite(getString(364 + i), variety);
                }
                System.gc();
            }

            tempBuffer = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Boot loader keyed on stateTimer: frames 1, 3, 5, 7, 9 and 11 each run one step, frame 13
     * switches to mode 5, and every other frame collects garbage and sleeps 200 ms. Spreading the
     * steps over frames lets the progress bar redraw between them.
     */
    private static void drawSplashMessage() {
        try {
            switch (stateTimer) {
            case 1:
                readFrames();
                break;
            case 3:
                loadGameData();
                break;
            case 5:
                // Resource /a is read into a 900-byte buffer; sections 2..8 copy what they need
                // out of it, so the buffer can be dropped after this step.
                byte[] tempBuf = new byte[900];
                readResource("/a", tempBuf);
                parseSection(tempBuf, 2);
                parseSection(tempBuf, 3);
                parseSection(tempBuf, 4);
                parseSection(tempBuf, 5);
                parseSection(tempBuf, 6);
                parseSection(tempBuf, 7);
                parseSection(tempBuf, 8);
                paletteMap = new byte[0x10];
                paletteValues = new byte[0x10];
                shadeMap = new byte[6];
                byte i;
                // Identity tables: entry i maps to i for all 16 palette entries, and all six shade
                // entries start at -1.
                for (i = 0; i < 0x10; i++) {
                    paletteMap[i] = paletteValues[i] = i;
                }
                for (i = 0; i < 6; i++) {
                    shadeMap[i] = -1;
                }
                GameScreen.loadResourceFiles();
                break;
            case 7:
                GameScreen.saveOrLoadGame(false);
                loadDataBlocks();
                // Reads the stored unlock flags, or writes the defaults when no record exists yet.
                saveLockInfo(false);
                break;
            case 9:
                loadImageSet(0);
                System.out.println("create splash .. ");
                break;
            case 11:
                loadImageSet(1);
                System.out.println("create splash 1.. ");
                break;
            case 13:
                ScreenController.setMode(5);
                break;
            default:
                System.gc();
                Thread.sleep(200);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at boot frame 3, so the string table is ready before frame 5 and the image loads that
     * call getString; failures are printed and loading goes on.
     */
    private static void loadGameData() {
        try {
            readStringTable();
            GameState.initAll();
            GameScreens.initSprites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses resource /o: skips a header of (first short * 4) bytes, then reads a string count, a
     * table of 4-byte entries and, per string, a 2-byte length followed by its bytes. Example:
     * three strings of lengths 2, 3 and 4 give totalLen 15, a 9-byte stringData and offsets 0, 2,
     * 5, 9.
     */
    private static void readStringTable() throws Exception {
        DataInputStream dis = new DataInputStream("/o".getClass().getResourceAsStream("/o"));

        int hdr = dis.readUnsignedShort() << 2;
        dis.skipBytes(hdr);

        int nStrings = dis.readUnsignedShort();
        // Skips all but the last 4-byte entry; the readInt that follows reads that last one as the
        // total size of the string area, length prefixes included.
        dis.skipBytes((nStrings - 1) << 2);

        int totalLen = dis.readInt();
        stringData = new byte[totalLen - (nStrings << 1)];
        stringOffsets = new short[nStrings + 1];

        stringOffsets[0] = 0;

        for (int i = 0; i < nStrings; i++) {
            short strLen = dis.readShort();
            // The final offset is set to the computed end so the table always closes at
            // stringData.length.
            if (i == nStrings - 1) {
                stringOffsets[i + 1] = (short) (totalLen - (nStrings << 1));
            } else {
                stringOffsets[i + 1] = (short) (stringOffsets[i] + strLen);
            }
            dis.readFully(stringData, stringOffsets[i], strLen);
        }

        dis.close();
    }

    /**
     * Decodes string i from its slice as UTF-8; i must be below the string count, since entry i+1
     * is read.
     */
    public static String getString(int i) {
        int len = stringOffsets[i + 1] - stringOffsets[i];
        try {
            return new String(stringData, stringOffsets[i], len, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Reads block idx of /o into gameBlob. The first table's entry 0 is the size of the string
     * section skipped here; the second table holds end offsets. Example entries [100, 250] with
     * idx 1: skip 100, skip 12, read 250 - 12 - 100 = 138 bytes. With idx 0 the block runs from
     * byte 12 to the first end offset.
     */
    public static void loadResourceBlock(int idx) throws Exception {
        DataInputStream dis = new DataInputStream("/o".getClass().getResourceAsStream("/o"));

        byte[] buf = new byte[dis.readUnsignedShort() << 2];
        dis.readFully(buf);

        dis.skipBytes(readIntBE(buf, 0));

        dis.readUnsignedShort();
        dis.readFully(buf);

        int off = 0;
        if (idx > 0) {
            off = readIntBE(buf, 0);
            dis.skipBytes(off);
        }
        // The first 12 bytes of the block area are skipped and left out of gameBlob's size.
        dis.skip(12);
        gameBlob = new byte[readIntBE(buf, idx << 2) - 12 - off];
        dis.readFully(gameBlob);

        // Upper limits for the camera position, used by every clamp on mapW and mapH.
        viewX = 2127;
        viewY = 595;

        dis.close();
    }

    /**
     * Finds section type in a packed buffer: the first short is the count of 2-byte offsets that
     * follow, type 0 starts right after that table, and type t starts at table entry t-1 past it.
     * Example: count 8 and entry 1 = 30 put type 2 at 2 + 16 + 30 = 48. Types 1..8 then copy a
     * length-prefixed payload into their field.
     */
    public static void parseSection(byte[] data, int type) {
        int pos = 2 + (readShortBE(data, 0) << 1);
        if (type != 0) {
            pos += readShortBE(data, 2 + ((type - 1) << 1));
        }

        if (type == 0) {
            int c = data[pos];
            for (int i = 0; i < c; i++) {
            }
        } else if (type == 1) {
            // Type 1: a count byte, then that many length-prefixed byte strings, each copied into
            // its own array; counts and lengths are signed bytes, so each must be 127 or less.
            pageData = new byte[data[pos++]][];
            for (int i = 0; i < pageData.length; i++) {
                int l = data[pos++];
                pageData[i] = new byte[l];
                System.arraycopy(data, pos, pageData[i], 0, l);
                pos += l;
            }
        } else if (type >= 2 && type <= 7) {
            // Types 2..7: one length byte of 0..127, then the payload, copied into the field for
            // that type.
            int l = data[pos++];
            byte[] tmp = new byte[l];
            System.arraycopy(data, pos, tmp, 0, l);

            if (type == 2) {
                tileColors = tmp;
            } else if (type == 3) {
                tileColorsTail = tmp;
            } else if (type == 4) {
                indexBuf = tmp;
            } else if (type == 5) {
                paletteB = tmp;
            } else if (type == 6) {
                mapData = tmp;
            } else if (type == 7) {
                mapSprites = tmp;
            }
        } else if (type == 8) {
            // Type 8: a count byte, then that many big-endian shorts.
            int l = data[pos++];

            spriteShorts = new short[l];
            for (int i = 0; i < l; i++, pos += 2) {
                spriteShorts[i] = readShortBE(data, pos);
            }
        }
    }

    /**
     * Little-endian unsigned 16-bit read, 0..65535, unlike DataInputStream's big-endian readShort.
     */
    public static int readShortLE(DataInputStream s) throws Exception {
        int b0 = s.readByte() & 0xFF;
        int b1 = (s.readByte() & 0xFF) << 8;

        return b1 | b0;
    }

    /**
     * Little-endian 32-bit read; bytes 01 00 00 80 give 0x80000001, a negative int.
     */
    public static int readIntLE(DataInputStream s) throws Exception {
        int b0 = s.readByte() & 0xFF;
        int b1 = (s.readByte() & 0xFF) << 8;
        int b2 = (s.readByte() & 0xFF) << 16;
        int b3 = (s.readByte() & 0xFF) << 24;

        return b3 | b2 | b1 | b0;
    }

    /**
     * Adding mod first keeps a single step below zero in range: (-1 + 5) % 5 = 4. Values below
     * -mod still come out negative.
     */
    public static int wrapIndex(int i, int mod) {
        return (i + mod) % mod;
    }

    /**
     * Moves index down for keyPrev or up for keyNext and wraps it into 0..mod-1; if both keys were
     * pressed, keyPrev wins. Example: index 0, mod 3 and keyPrev give 2. The redraw flag is only
     * ever raised here, never cleared.
     */
    public static int advanceCursor(int keyPrev, int keyNext, int index, int mod, boolean setRedraw) {
        if (wasPressed(keyPrev) || wasPressed(keyNext)) {
            if (wasPressed(keyPrev)) {
                index--;
            } else {
                index++;
            }
            index = wrapIndex(index, mod);
            redrawRequested = setRedraw ? true : redrawRequested;
        }

        return index;
    }

    /**
     * Builds the label for the latest goal from record (total score - 1), capped at record 99.
     * When the scorer's side differs from the side credited, string 276 follows the name. Side 0
     * names come from unitName; side 1 uses the stored index into unitNames[1]. The minute and an
     * apostrophe end the label.
     */
    public static void updateLabel() {
        int i = Battle.teamA.score + Battle.teamB.score - 1;
        if (i > 99) {
            i = 99;
        }
        if (eventLog[(i * 6) + 0] != eventLog[(i * 6) + 2]) {
            if (eventLog[(i * 6) + 2] == 0) {
                labelState = 0;
                currentLabel = unitName(i, labelState);
            } else {
                labelState = 1;
                currentLabel = unitNames[1][eventLog[(i * 6) + 1]];
            }
            currentLabel += getString(276);
        } else {
            if (eventLog[(i * 6)] == 0) {
                labelState = 0;
                currentLabel = unitName(i, labelState);
            } else {
                labelState = 1;
                currentLabel = unitNames[1][eventLog[(i * 6) + 1]];
            }
        }
        currentLabel += (" " + eventLog[(i * 6) + 3] + "'");
    }

    /**
     * Finds which of the 16 side-0 player records holds the id stored in goal record i and returns
     * that player's name from unitNames[idx] with a trailing space, or an empty string if none
     * matches.
     */
    public static String unitName(int i, int idx) {
        for (int j = 0; j < 16; j++) {
            if (eventLog[(i * 6) + 1] == statBlock[0 + (j * 12) + 8]) {
                return unitNames[idx][j] + " ";
            }
        }
        return "";
    }

    public static void drawCursor(int x, int y) {
        cursorSprite.drawFrame(screenGraphics, 0, x, y, 0, 0, 0);
    }

    /**
     * Draws only on a requested redraw: the title bar, string titleId at (52, 3) and the optional
     * right and left soft-key labels, whose string ids depend on screenId and on whether a match
     * is suspended.
     */
    public static void drawSoftKeys(int titleId, boolean showRight, boolean showLeft) {
        if (redrawRequested) {
            drawTitleBar(0, 0);
            drawFramedIcon(screenGraphics, titleId, 52, 3, 0, 1, 0);
            if (showRight) {
                GameState.uiElement.sprite.drawAnim(screenGraphics, 7, 0, 128, 206, 0, 0);
                drawFramedIcon(screenGraphics, screenId == 114 ? 0 : 172, 154, 212, 1, 1, 0);
            }
            if (showLeft) {
                GameState.uiElement.sprite.drawAnim(screenGraphics, 6, 0, 0, 206, 0, 0);
                drawFramedIcon(screenGraphics, screenId == 51 && !returnToTitle ? 20 : screenId == 120 ? 14 : 171, 22, 212, 1, 1, 0);
            }
        }
    }

    /**
     * Picks animation 1 on screen 3, or on screens 124 and 121 while a match is suspended, else 0;
     * && binds tighter than ||, so returnToTitle qualifies only the last two.
     */
    private static void drawTitleBar(int x, int y) {
        int anim = 0;
        if (screenId == 3 || screenId == 124 && returnToTitle || screenId == 121 && returnToTitle) {
            anim = 1;
        }
        GameState.uiElement.setAnimation(anim, false);
        GameState.uiElement.sprite.drawFlipped(screenGraphics, x, y, false, false, GameState.uiElement.frame, 0);
    }

    // splits text at '^' separators
    public static String[] splitLines(String s) {
        // First pass counts pieces, one per '^' plus the last; a trailing '^' adds no empty piece
        // and an empty string gives an empty array. Example "AB^C" gives 2, "AB^" gives 1.
        int count = 0;
        int length = s.length();
        int index;
        for (int pos = 0; pos < length; pos = index + 1) {
            index = s.indexOf(94, pos);
            count++;
            if (index == -1) {
                break;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        int pos = 0;
        int line = 0;
        while (pos < length) {
            int end;
            // indexOf returns -1 once no '^' remains, which is below start, so the last piece runs
            // to the end.
            if ((end = s.indexOf(94, pos)) < start) {
                end = length;
            }
            lines[line] = s.substring(start, end);
            start = pos = end + 1;
            line++;
        }
        return lines;
    }

    /**
     * Loading screen for mode 5. With showSplash set it continues the boot bar at stateTimer + 26
     * out of 56; otherwise it draws a framed box with string 197 and a bar of stateTimer out of
     * 30, filling the background only when pendingRepaint asks for it.
     */
    private static void drawSplash() {
        if (stateTimer == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (showSplash) {
            fillBackground(0);
            screenGraphics.drawImage(splashLogo, 88, 80, 17);
            ScreenRenderer.drawProgressBar(58, 165, 60, stateTimer + 26, 56);
            return;
        }
        if (pendingRepaint) {
            fillBackground(29238);
            pendingRepaint = false;
        }
        GameScreen.drawFramedBox(16, 55, 139, 42, 4, 7104883, 13816534);
        drawFramedIcon(screenGraphics, 197, 88, 74, 1, 5, 1);
        if (stateTimer != 0) {
            ScreenRenderer.drawProgressBar(48, 88, 80, stateTimer, 30);
        }
    }

    /**
     * Returns s unchanged when its widest line fits between x and limit, otherwise rewraps it to
     * width limit - x.
     */
    public static String fitText(String s, int x, int limit) {
        if (x + maxLineWidth(s) > limit) {
            s = wrapText(s, limit - x);
        }
        return s;
    }

    /**
     * Width in font 1 of the widest '^'-separated line; text without '^' is measured whole. A line
     * ends at each '^' or at the last character, which it then includes. Example "AB^CDE" measures
     * "AB" and "CDE".
     */
    public static int maxLineWidth(String s) {
        int i = 0;
        int lineStart = 0;
        int max = 0;
        if (s.indexOf(94) == -1) {
            return GameScreens.textWidth(s, 1);
        }
        for (; i < s.length(); i++) {
            if (s.charAt(i) == '^' || i == s.length() - 1) {
                String line = "";
                int end = s.charAt(i) == '^' ? i : i + 1;
                if (lineStart < end) {
                    line = s.substring(lineStart, end);
                }
                int width = GameScreens.textWidth(line, 1);
                if (max < width) {
                    max = width;
                }
                lineStart = i + 1;
            }
        }
        return max;
    }

    // re-wraps text with '^' line breaks to fit the given width
    public static String wrapText(String s, int maxWidth) {
        int lineStart = 0;
        int end = 1;
        String result = "";
        int pos = 0;
        // First pass removes each single '^' with non-'^' characters on both sides, inserting a
        // space unless one side already is a space; doubled '^^' and a '^' at either end stay.
        // Example "AB^CD" becomes "AB CD".
        while (pos < s.length()) {
            if (pos != 0 && pos != s.length() - 1 && s.charAt(pos - 1) != '^' && s.charAt(pos) == '^'
                    && s.charAt(pos + 1) != '^') {
                String head = s.substring(0, pos);
                String tail = s.substring(pos + 1, s.length());
                String separator = "";
                if (s.charAt(pos - 1) != ' ' && s.charAt(pos + 1) != ' ') {
                    separator = " ";
                    pos++;
                }
                s = new StringBuffer().append(head).append(separator).append(tail).toString();
                continue;
            }
            pos++;
        }
        // Second pass grows the line one character at a time while its font-1 width stays below
        // maxWidth and no '^' is reached; on overflow it backs up to the last space in the line,
        // emits the line plus '^', and restarts after that break.
        do {
            if (GameScreens.textWidth(s.substring(lineStart, end), 1) < maxWidth && s.charAt(end) != '^') {
                end++;
            } else {
                if (s.charAt(end) != '^') {
                    if (s.charAt(end) == ' ') {
                        end--;
                    }
                    for (; end >= 0 && s.charAt(end) != ' ' && s.substring(lineStart, end).indexOf(32) != -1; end--) {
                    }
                }
                result = new StringBuffer().append(result).append(s.substring(lineStart, end)).append("^").toString();
                end = (lineStart = end + 1) + 1;
            }
        } while (end < s.length());
        // The rest after the last break is appended without a trailing '^'.
        return new StringBuffer().append(result).append(s.substring(lineStart, s.length())).toString();
    }

    /**
     * Draws a menu bar sprite, an optional icon 29 px to its right, the text centred at x 88 in
     * font 1 (anchor 1), and an optional highlight.
     */
    public static void drawMenuItem(int anim, int x, int y, String text, int palette, boolean withIcon, boolean highlight) {
        screenGraphics.setClip(0, 0, 176, 220);
        GameState.uiElement.sprite.drawAnim(screenGraphics, anim, 0, x, y, 0, 0);
        if (withIcon) {
            GameState.uiElement.sprite.drawAnim(screenGraphics, 10, 0, x + 29, y + 1, 0, 0);
        }
        drawText(screenGraphics, text, 88, y + 3, 1, 1, palette);
        if (highlight) {
            GameScreen.drawHighlight(88, y + 1, 50, 1, 0);
        }
    }

    /**
     * A 3x3 fill with a one-pixel border on each side but not at the corners, giving a rounded 5x5
     * dot.
     */
    private static void drawDot(int x, int y, int fillColor, int borderColor) {
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, 3, 3);
        screenGraphics.setColor(borderColor);
        screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    /**
     * Integer.MIN_VALUE comes back unchanged because its negation does not fit in an int.
     */
    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Draws the four overlay quarters only on a requested redraw and only while no match is
     * suspended.
     */
    public static void drawOverlayImages() {
        if (!returnToTitle && redrawRequested) {
            screenGraphics.setColor(16777215);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(overlayImages[0], 0, 0, 0);
            screenGraphics.drawImage(overlayImages[1], 88, 0, 0);
            screenGraphics.drawImage(overlayImages[2], 0, 110, 0);
            screenGraphics.drawImage(overlayImages[3], 88, 110, 0);
        }
    }

    public static void resetTimers() {
        timerA = 0;
        timerC = 0;
        timerB = 0;
    }

    /**
     * Replaces only the first occurrence of c: replaceChar("A#B#", '#', "12") gives "A12B#".
     */
    public static String replaceChar(String s, char c, String replacement) {
        StringBuffer buffer = new StringBuffer(s);
        int index;
        if ((index = s.indexOf(c)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return s;
    }

    /**
     * Fills the first occurrence of c in string id with replacement.
     */
    public static String formatString(int id, char c, String replacement) {
        return replaceChar(getString(id), c, replacement);
    }

    /**
     * Prepares a fresh match: control types (side A 0, side B 1, side A also 1 when tileWidth is
     * 3), kickoff and attacking ends from homeFirst, cleared stats and goal records, and every
     * player on both sides reset to state 0.
     */
    public static void resetMatch() {
        Battle.teamA.controlType = 0;
        Battle.teamB.controlType = 1;
        if (tileWidth == 3) {
            Battle.teamA.controlType = 1;
        }
        Battle.kickoffTeam = Battle.firstKickoffTeam = homeFirst ? 0 : 1;
        Battle.secondKickoffTeam = 1 - Battle.firstKickoffTeam;
        Battle.teamA.attacksRight = homeFirst;
        Battle.teamB.attacksRight = !homeFirst;
        Battle.transitionActive = false;
        Battle.transitionTime = 0;
        for (int i = 0; i < 12; i++) {
            matchStats[0][i] = 0;
            matchStats[1][i] = 0;
        }
        // The last scores are taken before the zeroing below; isMatchOver and playerWins use them
        // as the other leg when twoLegged is set.
        previousScoreA = Battle.teamA.score;
        previousScoreB = Battle.teamB.score;
        Battle.teamA.score = 0;
        Battle.teamB.score = 0;
        eventCount = 0;
        Battle.replayData = null;
        Battle.eventQueue = null;
        Unit.selectedPlayer = null;
        Unit.splashLogo[0] = null;
        Unit.splashLogo[1] = null;
        Unit.teamSwitch[0] = false;
        Unit.teamSwitch[1] = false;
        Battle.lastEventId = -1;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Battle.teams[i].players[j].setState(0);
                Battle.teams[i].players[j].reset();
                Battle.teams[i].players[j].actionTimer = 0;
            }
        }
    }

    /**
     * Switches to mode 5 and draws one frame under it: the live world, or when leaving is set the
     * last recorded frame. Then resets players and Unit's action state, rerolls form for the 16
     * side-0 player records, and clears move counters and states of the 11 players on each side.
     */
    public static void restartPlay() {
        ScreenController.setMode(5);
        if (!leaving) {
            ScreenRenderer.updateViewport(mapW, mapH);
            GameScreen.renderWorld();
        } else {
            replayDraws();
        }
        GameScreen.resetPlayers(true);
        needsRedraw = true;
        Unit.actionTime = 0L;
        Unit.actionPhase = 0;
        for (int i = 0; i < 16; i++) {
            randomizeForm(0, i);
            if (i < 11) {
                Battle.teamA.players[i].moveCounter = Battle.teamB.players[i].moveCounter = 0;
                Battle.teamA.players[i].setState(0);
                Battle.teamB.players[i].setState(0);
            }
        }
        minute = 0;
    }

    /**
     * Decides at the end of a period whether the match ends. After period 2 it ends when extra
     * time is off, when a single-leg score differs, or when a two-legged score is not the exact
     * mirror of the other leg. Example: other leg 2-1 and this leg 1-2 is a mirror, so play goes
     * on. Period 4 uses the same rule with penalties; 99 and 100 always end.
     */
    public static boolean isMatchOver() {
        boolean over = false;
        if (autoCount == 2) {
            over = !extraTimeEnabled || Battle.teamA.score != Battle.teamB.score && !twoLegged
                    || twoLegged && (Battle.teamB.score != previousScoreA || Battle.teamA.score != previousScoreB);
        } else if (autoCount == 4) {
            over = !penaltiesEnabled || Battle.teamA.score != Battle.teamB.score && !twoLegged
                    || twoLegged && (Battle.teamB.score != previousScoreA || Battle.teamA.score != previousScoreB);
        } else if (autoCount == 99) {
            over = true;
        } else if (autoCount == 100) {
            over = true;
        }
        return over;
    }

    /**
     * When the match is over it draws a final frame (not on screen 139), queues state 106 and
     * counts the match. After an undecided period 4 it starts the shootout with round 0 and side 0
     * kicking; otherwise kickoff and ends swap and the next period starts. Music stops in every
     * case.
     */
    public static void endPeriod() {
        if (isMatchOver()) {
            if (screenId != 139) {
                restartPlay();
            }
            nextMode = 106;
            if (matchesPlayed < 255) {
                matchesPlayed++;
            }
        } else if (autoCount == 4) {
            autoCount = 99;
            Battle.shootoutRound = 0;
            Battle.shootoutOver = false;
            Battle.kickoffTeam = 0;
            Battle.teamA.attacksRight = true;
            Battle.teamB.attacksRight = false;
            Effects2.trigger(8, Battle.kickoffTeam, 103680, 256);
        } else {
            Battle.kickoffTeam = 1 - Battle.kickoffTeam;
            Battle.teamA.attacksRight = !Battle.teamA.attacksRight;
            Battle.teamB.attacksRight = !Battle.teamB.attacksRight;
            Effects2.trigger(2, Battle.kickoffTeam, 0, 0);
            startNextPeriod();
        }
        try {
            GameScreen.stopMusic();
        } catch (Exception e) {
        }
    }

    /**
     * True when side A wins. In the shootout it compares scores, adding the other leg's scores
     * when two-legged. Otherwise a single leg needs A ahead; two legs need A ahead on aggregate,
     * or level with the away-side comparison in A's favour. Example: homeFirst, other leg 2-1,
     * this leg 0-1: aggregate 2-2 and previousScoreA 2 beats B's 1, so A wins.
     */
    public static boolean playerWins() {
        if (autoCount == 99) {
            if (twoLegged) {
                if (Battle.teamA.score + previousScoreA > Battle.teamB.score + previousScoreB) {
                    return true;
                }
                return false;
            }
            if (Battle.teamA.score > Battle.teamB.score) {
                return true;
            }
            return false;
        }
        if (!twoLegged && Battle.teamA.score > Battle.teamB.score || twoLegged && (Battle.teamA.score + previousScoreA > Battle.teamB.score + previousScoreB
                || Battle.teamA.score + previousScoreA == Battle.teamB.score + previousScoreB
                        && (homeFirst && previousScoreA > Battle.teamB.score || !homeFirst && Battle.teamA.score > previousScoreB))) {
            return true;
        }
        return false;
    }

    /**
     * Advances the period and sets the clock to its starting minute: 45 for period 2, 15 for
     * period 4, else 0. Example going into period 2: minute 45, stoppage 2..5, periodEnd 47..50.
     */
    public static void startNextPeriod() {
        autoCount++;
        periodStartTime = 0L;
        minute = autoCount == 2 ? 45 : autoCount == 4 ? 15 : 0;
        second = 0;
        clockRolling = false;
        halfTimeShown = false;
        clockScroll = 0;
        stoppageTime = randomRange(2, autoCount == 1 ? 3 : 5);
        stoppageCounter = 0;
        periodEnd = autoCount <= 2 ? 45 + stoppageTime : 15;
    }

    /**
     * Camera mode 0: drawBackgroundFrame picks the ball, its carrier or the pass target each
     * frame.
     */
    public static void followBall(boolean snap) {
        moveMode = 0;
        moveSnap = snap;
    }

    /**
     * Glides to (x, y) as moveCameraTo does, then after arriving waits frames frames and follows
     * target. moveTimed is set after the call because moveCameraTo clears it.
     */
    public static void moveCameraTimed(boolean snap, GameState target, int x, int y, int speed, int frames) {
        moveTarget = target;
        moveFrames = frames;
        moveCameraTo(snap, x, y, speed, -1);
        moveTimed = true;
    }

    /**
     * Camera mode 1: follows target, optionally looking ahead in its facing direction.
     */
    public static void followTarget(boolean snap, GameState target, boolean offsetByDirection) {
        moveMode = 1;
        moveSnap = snap;
        moveTarget = target;
        shiftView = offsetByDirection;
    }

    /**
     * Starts a straight glide (mode 2) that brings (x, y) to the screen centre (88, 110), offset
     * 29 px across and 20 px down or up for directions 0..7; -1 means no offset. Steps are in
     * 1/256 px: the longer axis moves speed px per frame and the other in proportion. Example from
     * (0, 0) to (100, 50) at speed 4: stepX 1024, stepY 512.
     */
    public static void moveCameraTo(boolean snap, int x, int y, int speed, int direction) {
        switch (direction) {
        case 0:
            x -= 29;
            y -= 20;
            break;
        case 1:
            y -= 20;
            break;
        case 2:
            x += 29;
            y -= 20;
            break;
        case 3:
            x += 29;
            break;
        case 4:
            x += 29;
            y += 20;
            break;
        case 5:
            y += 20;
            break;
        case 6:
            x -= 29;
            y += 20;
            break;
        case 7:
            x -= 29;
            break;
        default:
            break;
        }
        moveMode = 2;
        moveSnap = snap;
        moveTimed = false;
        // Asking for the same target again changes nothing, so a glide in progress is not
        // restarted.
        if (targetX != x - 88 || targetY != y - 110) {
            targetX = x - 88;
            targetY = y - 110;
            targetX = clamp(targetX, 0, viewX);
            targetY = clamp(targetY, 0, viewY);
            int distX = Math.abs(targetX - mapW);
            int distY = Math.abs(targetY - mapH);
            // When one axis distance is zero each axis is capped on its own, and the zero axis
            // gets a step of 0.
            if (distX != 0 && distY != 0) {
                if (distX > distY) {
                    stepX = clamp(speed, 0, distX) << 8;
                    stepY = stepX * distY / distX;
                } else {
                    stepY = clamp(speed, 0, distY) << 8;
                    stepX = stepY * distX / distY;
                }
            } else {
                stepX = clamp(speed, 0, distX) << 8;
                stepY = clamp(speed, 0, distY) << 8;
            }
            if (targetX < mapW) {
                stepX = -stepX;
            }
            if (targetY < mapH) {
                stepY = -stepY;
            }
            // Each frame's position is computed from the start rather than accumulated, so
            // rounding does not build up.
            stepCount = 1;
            startX = mapW;
            startY = mapH;
        }
    }

    // updates the camera position
    public static void drawBackgroundFrame(boolean snap) {
        // A pending moveSnap turns this call into a jump and is consumed here.
        if (moveSnap) {
            snap = true;
            moveSnap = false;
        }
        if (moveMode == 0) {
            // Ball-follow target: the carrier once possession has lasted over 2 (or at any time
            // outside phase 0), else the pass target if set, else the ball; only player targets
            // get the look-ahead.
            if (Unit.ballCarrier != null && (Unit.possessionTime > 2 || Battle.phase != 0) || Unit.ballTarget != null) {
                if (Unit.ballCarrier != null) {
                    moveTarget = Unit.ballCarrier;
                } else {
                    moveTarget = Unit.ballTarget;
                }
                shiftView = true;
            } else {
                moveTarget = GameState.ball;
                shiftView = false;
            }
        }
        if (moveMode == 0 || moveMode == 1) {
            int worldX = moveTarget.worldX;
            int worldY = moveTarget.worldY;
            if (moveMode == 0) {
                // In phases 0 and 5 the followed worldY is clamped to ±79360 and ±84480; in phase
                // 3 the camera stays where it is.
                if (Battle.phase == 0) {
                    worldY = clamp(worldY, -79360, 79360);
                } else if (Battle.phase == 5) {
                    worldY = clamp(worldY, -84480, 84480);
                }
                if (Battle.phase == 3) {
                    return;
                }
                if (worldY == moveTarget.worldY && worldX == moveTarget.worldX) {
                    viewClamped = false;
                } else {
                    viewClamped = true;
                }
            }
            toIso(worldX, worldY, 0);
            // The gap between the projected and stored screen position becomes the per-frame speed
            // cap for limitStep below.
            stepX = isoX - moveTarget.screenX;
            stepY = isoY - moveTarget.screenY;
            targetX = isoX - 88;
            targetY = isoY - 110;
            // Looks 29 px across and 20 px vertically ahead of the unit's facing; for directions
            // 2, 3, 6 and 7 the shift applies only toward the end its team attacks.
            if (shiftView && !viewClamped) {
                Unit unit = (Unit) moveTarget;
                switch (unit.direction) {
                case 0:
                    targetX -= 29;
                    targetY -= 20;
                    break;
                case 1:
                    targetY -= 20;
                    break;
                case 2:
                    targetX += unit.team.attacksRight ? 29 : 0;
                    targetY -= unit.team.attacksRight ? 20 : 0;
                    break;
                case 3:
                    targetX += unit.team.attacksRight ? 29 : 0;
                    break;
                case 4:
                    targetX += 29;
                    targetY += 20;
                    break;
                case 5:
                    targetY += 20;
                    break;
                case 6:
                    targetX -= unit.team.attacksRight ? 0 : 29;
                    targetY += unit.team.attacksRight ? 0 : 20;
                    break;
                case 7:
                    targetX -= unit.team.attacksRight ? 0 : 29;
                    break;
                default:
                    break;
                }
            }
        }
        // Jump: the camera lands on the target at once, velocity is cleared and viewReset is
        // raised.
        if (snap) {
            viewReset = true;
            mapW = targetX;
            mapH = targetY;
            velX = 0;
            velY = 0;
        } else if (moveMode == 2) {
            targetReached = false;
            int nextX = startX + (stepX * stepCount >> 8);
            int nextY = startY + (stepY * stepCount >> 8);
            // crossesLine tests whether the target lies between the current and next position, so
            // the glide lands exactly on the target instead of passing it.
            if (crossesLine(targetX, targetY, mapW, mapH, nextX, nextY)) {
                mapW = targetX;
                mapH = targetY;
            } else if (mapW == targetX && mapH == targetY) {
                targetReached = true;
                // A timed glide waits moveFrames frames on the target, then follows moveTarget; in
                // phase 1 it also jumps on the next frame.
                if (moveTimed && --moveFrames <= 0) {
                    moveMode = 1;
                    moveTimed = false;
                    if (Battle.phase == 1) {
                        moveSnap = true;
                    }
                }
            } else {
                mapW = nextX;
                mapH = nextY;
                stepCount++;
            }
        } else {
            // Smooth follow: each axis moves its full remaining distance when within the cap, else
            // cap + 1 (distance under 16) or cap + 2, and a step against the last one's direction
            // is dropped.
            int dx = targetX - mapW;
            int dy = targetY - mapH;
            int moveX = limitStep(dx, stepX);
            int moveY = limitStep(dy, stepY);
            if (velX > 0 && moveX < 0 || velX < 0 && moveX > 0) {
                moveX = 0;
            }
            if (velY > 0 && moveY < 0 || velY < 0 && moveY > 0) {
                moveY = 0;
            }
            mapW += moveX;
            mapH += moveY;
            velX = moveX;
            velY = moveY;
        }
        // Keeps the view inside 0..viewX and 0..viewY whatever mode moved it.
        mapW = clamp(mapW, 0, viewX);
        mapH = clamp(mapH, 0, viewY);
        // The backdrop anchor is chosen by the camera's horizontal band: below 503, below 1175,
        // below 1848, or beyond.
        if (mapW < 503) {
            GameState.backdrop.screenX = 95;
            GameState.backdrop.screenY = 496;
            return;
        }
        if (mapW < 1175) {
            GameState.backdrop.screenX = 913;
            GameState.backdrop.screenY = 770;
            return;
        }
        if (mapW < 1848) {
            GameState.backdrop.screenX = 1440;
            GameState.backdrop.screenY = 46;
            return;
        }
        GameState.backdrop.screenX = 2258;
        GameState.backdrop.screenY = 320;
    }

    /**
     * Returns x when it fits within |x2|; otherwise |x2| + 1 (for |x| under 16) or + 2, with x's
     * sign. Example x -10, x2 3 gives -4.
     */
    private static int limitStep(int x, int x2) {
        if (Math.abs(x) > Math.abs(x2)) {
            x = ((x < 0) ? -1 : 1) * ((Math.abs(x) < 16 ? 1 : 2) + Math.abs(x2));
        }
        return x;
    }

    /**
     * Copies the w×h region at (x, y) of tileImage to (dx, dy) by clipping to the destination and
     * offsetting the whole image.
     */
    public static void drawClipped(int x, int y, int w, int h, int dx, int dy) {
        screenGraphics.setClip(dx, dy, w, h);
        screenGraphics.drawImage(tileImage, dx - x, dy - y, 0);
    }

    public static void drawFooterBar() {
        Sprite.sprites[4].drawAnimFrame(screenGraphics, 23, 0, 4, 212, 2, 0, 0);
    }

    /**
     * During a transition, covers the screen with a 12×14 grid of black squares on 16 px cells
     * whose size runs 0, 2, ... 16 and back on a 16-frame cycle, then lets Effects2 draw over
     * them.
     */
    private static void drawOverlay() {
        if (Battle.transitionActive) {
            screenGraphics.setColor(0, 0, 0);
            int time = Battle.transitionTime;
            if (time > 0) {
                int size = time % 16 < 8 ? time % 16 * 2 : 32 - time % 16 * 2;
                for (int col = 0; col < 12; col++) {
                    for (int row = 0; row < 14; row++) {
                        screenGraphics.fillRect(col * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
                    }
                }
            }
            Effects2.render();
        }
    }

    /**
     * Redraws the 48×9 score strip through scoreGraphics: background, two flags cut from one image
     * (the second taken 7 px lower in it), and "A score, string 293, B score" centred at x 23,
     * then hands over to GameScreen.refreshScore.
     */
    public static void drawScore() {
        scoreGraphics.setClip(0, 0, 48, 9);
        scoreGraphics.setColor(2833997);
        scoreGraphics.fillRect(0, 1, 47, 7);
        if (flagsImage != null) {
            scoreGraphics.setClip(2, 1, 9, 7);
            scoreGraphics.drawImage(flagsImage, 2, 1, 0);
            scoreGraphics.setClip(36, 1, 9, 7);
            scoreGraphics.drawImage(flagsImage, 36, -6, 0);
        }
        drawText(scoreGraphics, new StringBuffer().append(Battle.teamA.score).append(getString(293)).append(Battle.teamB.score).toString(), 23, 1, 1, 1, 0);
        GameScreen.refreshScore();
    }

    /**
     * Draws the clock area; while clockRolling, a second copy is drawn through a window whose top
     * starts at y 23 and rises 2 px per frame to y 16, where it stops once clockScroll passes 9.
     */
    public static void drawClock() {
        screenGraphics.setClip(4, 7, 33, 9);
        screenGraphics.drawImage(clockImage, 4, 7, 0);
        if (clockRolling) {
            clockScroll += 2;
            screenGraphics.setClip(4, 25 - (clockScroll > 9 ? 9 : clockScroll), 33, 9);
            screenGraphics.drawImage(clockImage, 4, 7, 0);
        }
    }

    /**
     * Anchors the popup at x 88, y 46 relative to the camera, updates and draws it, and clears
     * popupActive once it reports finished.
     */
    public static void drawPopup() {
        if (popupEnabled && popupActive) {
            GameState.popup.screenX = mapW + 88;
            GameState.popup.screenY = 46 + mapH;
            GameState.popup.update();
            screenGraphics.setClip(0, 0, 176, 220);
            GameState.popup.draw(screenGraphics, mapW, mapH);
            if (((GameState) GameState.popup).finished) {
                popupActive = false;
            }
        }
    }

    public static void setHint(String text) {
        hintText = text;
    }

    /**
     * Draws string textId through drawText and returns its width in pixels.
     */
    public static int drawFramedIcon(Graphics graphics, int textId, int x, int y, int font, int anchor, int palette) {
        return drawText(graphics, getString(textId), x, y, font, anchor, palette);
    }

    /**
     * A null string draws nothing and reports width 0. Font comes before anchor here, while
     * drawTextRange takes anchor first.
     */
    public static int drawText(Graphics graphics, String s, int x, int y, int font, int anchor, int palette) {
        if (s == null) {
            return 0;
        }
        return drawTextRange(graphics, s, 0, s.length(), x, y, anchor, font, palette);
    }

    /**
     * Counts '^'-separated lines from 1; each search starts two characters past the last '^'
     * found, the first at index 1, so a '^' at index 0 or right after another is not counted.
     * Example "A^B^C" gives 3.
     */
    public static int countLines(String s) {
        int count = 1;
        int index = -1;
        while ((index = s.indexOf(94, index + 2)) > 0) {
            count++;
        }
        return count;
    }

    /**
     * Outside mode 9 it blacks out a 24 px top bar and an 11 or 24 px bottom bar; string textId is
     * then drawn left-aligned at x 8 for ids 118 and 14, else right-aligned at x 168.
     */
    public static void drawSelection(int textId, boolean tall) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        if (mode != 9) {
            screenGraphics.fillRect(0, 0, 176, 24);
            screenGraphics.fillRect(0, 220 - (tall ? 24 : 11), 176, tall ? 24 : 11);
        }
        if (textId != -1) {
            if (textId == 118 || textId == 14) {
                drawFramedIcon(screenGraphics, textId, 8, 212, 1, 0, 0);
                return;
            }
            drawFramedIcon(screenGraphics, textId, 168, 212, 1, 2, 0);
        }
    }

    // '~' and '$' draw icons, '|' draws a dot
    private static int drawTextRange(Graphics graphics, String s, int start, int end, int x, int y, int anchor, int fontId, int palette) {
        if (s == null) {
            return 0;
        }
        graphics.setClip(0, 0, 176, 220);
        Sprite font;
        (font = Sprite.sprites[7 + fontId]).palette = palette;
        int lineHeight = fontHeights[fontId] - fontBaselines[fontId];
        int width;
        // The whole string is measured once, so every character goes on one line and alignment
        // uses the full width.
        lastTextWidth = width = GameScreens.textWidth(s, fontId);
        // Anchor bit 2 right-aligns, bit 1 centres horizontally (bit 2 wins if both), and bit 4
        // centres vertically on height minus baseline.
        if ((anchor & 2) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 4) != 0) {
            y -= lineHeight >> 1;
        }
        // Font 1 packs its glyphs one pixel tighter.
        int spacing = fontId == 1 ? -1 : 0;
        for (int i = start; i < end; i++) {
            char ch;
            if ((ch = s.charAt(i)) != '~' && ch != '$' && ch != '|') {
                int index;
                if ((index = charIndex(ch)) == -1) {
                    // Characters with no glyph, such as space, advance the pen 4 px.
                    x += 4;
                } else {
                    int charW = charWidth(font, index);
                    // With clipActive, a glyph is drawn only when it lies wholly inside (clipLeft,
                    // clipRight); the pen advances either way.
                    if (!clipActive || x > clipLeft && x + charW < clipRight) {
                        font.drawFrame(graphics, index, x, y, 0, 0, 0);
                    }
                    x += charW + spacing;
                }
            } else {
                // Icons change the clip and translation, so the caller's clip is saved and
                // restored around them; icons and dots do not advance the pen.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (ch == '|') {
                    if (!clipActive || x - 3 > clipLeft && x - 3 + 6 < clipRight) {
                        drawDot(x, y + 2, 16753664, 16740608);
                    }
                } else {
                    graphics.setClip(0, 0, 176, 220);
                    if (ch == '~') {
                        // The '~' icon is drawn 7 px lower through a translate and 3 px right
                        // using animation 13; '$' uses animation 33 at 9 px right.
                        graphics.translate(0, 7);
                    }
                    GameState.icons.sprite.drawAnimFrame(graphics, ch == '~' ? 13 : 33, 0, x + (ch == '~' ? 3 : 9), y, 0, 0, 0);
                    if (ch == '~') {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        return lastTextWidth;
    }

    /**
     * Maps a character to its glyph position: letters of either case to 0..25, digits to 26..35,
     * anything else by searching the order string. A character not found is retried 32 code points
     * lower, and -1 means no glyph. Example 'a' gives 0.
     */
    public static int charIndex(char c) {
        int index;
        if (c >= 'A' && c <= 'Z') {
            index = c - 65 + letterStart;
        } else if (c >= 'a' && c <= 'z') {
            index = c - 97 + letterStart;
        } else if (c >= '0' && c <= '9') {
            index = c - 48 + digitStart;
        } else {
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451"
                    .indexOf(c);
        }
        if (index == -1) {
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0450\u0451"
                    .indexOf(c - 32);
        }
        return index;
    }

    /**
     * A glyph's width is that of the first module of its frame; frameOffsets gives the frame's
     * first module record, and each record takes 4 bytes with the module id first.
     */
    public static int charWidth(Sprite font, int index) {
        int module = font.frameModules[font.frameOffsets[index] << 2] & 0xff;
        return font.moduleWidths[module];
    }

    /**
     * Starts recording sprite draws unless a replay is running: the current camera goes into slots
     * 1 and 2 and writing restarts at slot 3.
     */
    public static void beginRecording() {
        if (GameScreen.isReplaying()) {
            return;
        }
        drawCommandCount = 3;
        drawCommands[1] = (short) mapW;
        drawCommands[2] = (short) mapH;
    }

    /**
     * Packs one draw into four shorts: sprite id in the high byte and palette in the low byte, x
     * and y shifted left with the flip flag in bit 0, then the frame. Example sprite 2, palette 1,
     * x 100 flipped: 513 and 201.
     */
    public static void recordDraw(int spriteId, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        if (GameScreen.isReplaying()) {
            return;
        }
        drawCommands[drawCommandCount++] = (short) ((spriteId << 8) + palette);
        drawCommands[drawCommandCount++] = (short) ((x << 1) + (flipX ? 1 : 0));
        drawCommands[drawCommandCount++] = (short) ((y << 1) + (flipY ? 1 : 0));
        drawCommands[drawCommandCount++] = (short) frame;
    }

    /**
     * Restores the recorded camera, then redraws every four-short record in order; arithmetic
     * shifts bring back signed coordinates.
     */
    public static void replayDraws() {
        ScreenRenderer.updateViewport(drawCommands[1], drawCommands[2]);
        for (int i = 3; i < drawCommandCount - 1; i += 4) {
            int spriteId = drawCommands[i] >> 8;
            int palette = drawCommands[i] & 0xff;
            int x = drawCommands[i + 1] >> 1;
            int y = drawCommands[i + 2] >> 1;
            boolean flipX = (drawCommands[i + 1] & 1) == 1;
            boolean flipY = (drawCommands[i + 2] & 1) == 1;
            short frame = drawCommands[i + 3];
            Sprite.sprites[spriteId].drawFlipped(screenGraphics, x, y, flipX, flipY, frame, palette);
        }
    }

    /**
     * Clears every key field and empties the queue; showNotify calls it so keys from before hiding
     * are not reported.
     */
    private static void resetKeys() {
        keyHeld = 0;
        keyPressedNow = 0;
        keyReleasedNow = 0;
        doublePressedKey = 0;
        lastPressedKey = 0;
        keyRepeatTimer = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
            keyQueueTimes[i] = 0L;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Refuses the snapshot and returns false when the ring already holds five entries.
     */
    private static boolean enqueueKeys(int keys) {
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (byte) ((queueTail + 1) % 6);
        return true;
    }

    /**
     * With the queue empty the live keyState is returned, so a held key keeps reading as held.
     */
    private static int dequeueKeys() {
        if (queueTail == queueHead) {
            return keyState;
        }
        int keys = keyQueue[queueHead];
        queueHead = (byte) ((queueHead + 1) % 6);
        return keys;
    }

    /**
     * Derives edges from one snapshot per frame. A second press of the same mask within 5 frames,
     * or 10 for bit 256, shows in doublePressedKey for one frame, and lastPressedKey is cleared so
     * a third press starts over.
     */
    private static void updateKeyState() {
        int keys = dequeueKeys();
        keyPressedNow = ~keyHeld & keys;
        keyReleasedNow = keyHeld & ~keys;
        keyHeld = keys;
        keyRepeatTimer++;
        if (keyPressedNow != 0) {
            if (lastPressedKey != 0 && (keyPressedNow == 256 && keyRepeatTimer < 10 || keyRepeatTimer < 5) && lastPressedKey == keyPressedNow) {
                doublePressedKey = keyPressedNow;
                lastPressedKey = 0;
                return;
            }
            keyRepeatTimer = 0;
            doublePressedKey = 0;
            lastPressedKey = keyPressedNow;
            return;
        }
        // The double-press flag lasts only until the next frame.
        if (doublePressedKey != 0) {
            doublePressedKey = 0;
        }
    }

    /**
     * On screen 50 in mode 2, digit bits also match the direction bits: 1 to 0x4000, 4 to 0x8000,
     * 16 to 0x10000, 64 to 0x20000.
     */
    public static boolean isKeyHeld(int keys) {
        if (mode == 2 && screenId == 50) {
            if ((keys & 1) != 0) {
                keys |= 0x4000;
            }
            if ((keys & 4) != 0) {
                keys |= 0x8000;
            }
            if ((keys & 0x10) != 0) {
                keys |= 0x10000;
            }
            if ((keys & 0x40) != 0) {
                keys |= 0x20000;
            }
        }
        if ((keyHeld & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on frames where some key went down, not while a key simply stays held.
     */
    public static boolean isAnyKeyHeld() {
        if (keyPressedNow != 0) {
            return true;
        }
        return false;
    }

    public static boolean isDoublePressed(int keys) {
        if ((doublePressedKey & keys) != 0) {
            return true;
        }
        return false;
    }

    // number keys also match the matching direction keys
    public static boolean wasPressed(int keys) {
        // The widening is off only in the match's phase 0, where digits and direction keys stay
        // distinct.
        if (mode != 4 || Battle.phase != 0) {
            if ((keys & 1) != 0) {
                keys |= 0x4000;
            }
            if ((keys & 4) != 0) {
                keys |= 0x8000;
            }
            if ((keys & 0x10) != 0) {
                keys |= 0x10000;
            }
            if ((keys & 0x40) != 0) {
                keys |= 0x20000;
            }
        }
        // In menus, a matching press that includes soft-key or select bits (0x3100) plays sound 6,
        // except on screen 50.
        if (mode == 2 && (keyPressedNow & keys) != 0 && (keyPressedNow & 0x3100) != 0 && screenId != 50) {
            playSound(6);
        }
        if ((keyPressedNow & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same key widening as wasPressed, tested against this frame's release edges.
     */
    public static boolean wasReleased(int keys) {
        if (mode != 4 || Battle.phase != 0) {
            if ((keys & 1) != 0) {
                keys |= 0x4000;
            }
            if ((keys & 4) != 0) {
                keys |= 0x8000;
            }
            if ((keys & 0x10) != 0) {
                keys |= 0x10000;
            }
            if ((keys & 0x40) != 0) {
                keys |= 0x20000;
            }
        }
        if ((keyReleasedNow & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds the key's bit to the live mask. Only when nothing was held last frame is the mask
     * queued and timestamped; otherwise keyState alone changes, and dequeueKeys returns it once
     * the queue drains.
     */
    public final void keyPressed(int keyCode) {
        keyState |= mapKey(keyCode);
        if (keyHeld == 0) {
            // A fresh press with no direction bit (mask 0x3c000) clears Unit.heldDirection.
            if (Unit.heldDirection != -1 && (keyState & 0x3c000) == 0) {
                Unit.heldDirection = -1;
            }
            enqueueKeys(keyState);
            // bitIndex gives the highest set bit, so with several keys down only the highest one
            // is stamped.
            int bit = bitIndex(keyState);
            keyPressTimes[bit] = frameCount;
            // Soft keys -6 and -7 are released at once, so each press yields a press edge followed
            // by a release on the next queued snapshot.
            switch (keyCode) {
            case -7:
            case -6:
                keyReleased(keyCode);
                break;
            default:
                break;
            }
            return;
        }
        switch (keyCode) {
        case -7:
        case -6:
            keyReleased(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Every release is queued, even while other keys are held, so release edges reach paint.
     */
    public final void keyReleased(int keyCode) {
        keyState &= ~mapKey(keyCode);
        enqueueKeys(keyState);
    }

    /**
     * Soft keys -6 and -22 map to 8192 and -7 and -21 to 4096; -5 and digit 5 share 256; keys
     * -1..-4 get 0x4000, 0x10000, 0x20000 and 0x8000; the other digits, '#' and '*' get their own
     * bits; anything else gives 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
        case -22:
        case -6:
            return 8192;
        case -21:
        case -7:
            return 4096;
        case -5:
            return 256;
        case -4:
            return 32768;
        case -3:
            return 131072;
        case -2:
            return 65536;
        case -1:
            return 16384;
        case 35:
            return 512;
        case 42:
            return 2048;
        case 48:
            return 1024;
        case 49:
            return 128;
        case 50:
            return 1;
        case 51:
            return 2;
        case 52:
            return 64;
        case 53:
            return 256;
        case 54:
            return 4;
        case 55:
            return 32;
        case 56:
            return 16;
        case 57:
            return 8;
        default:
            return 0;
        }
    }

    /**
     * Big-endian 32-bit read from a byte array.
     */
    private static int readIntBE(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    /**
     * Big-endian 16-bit read; the cast turns values 0x8000 and up negative.
     */
    public static short readShortBE(byte[] data, int pos) {
        return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
    }

    // 12-bit RGB to opaque ARGB
    public static int toArgb(short color) {
        // 0 stays fully transparent; any other value gets alpha 0xFF with each 4-bit channel
        // copied into both nibbles. Example 0x0F80 gives 0xFFFF8800.
        if (color == 0) {
            return 0;
        }
        return -16777216 + ((color & 0xf00) << 12) + ((color & 0xf00) << 8) + ((color & 0xf0) << 8) + ((color & 0xf0) << 4)
                + ((color & 0xf) << 4) + (color & 0xf);
    }

    // index of the highest set bit
    private static int bitIndex(int value) {
        // Binary search that settles 16, 8, 4, 2 and then 1 bit of the answer. Example 0x4000:
        // below 65536 gives 0, at least 256 gives 8, at least 4096 gives 12, at least 16384 gives
        // 14, below 32768 stays 14. Zero returns 0.
        int bit;
        int limit;
        if (value >= 65536) {
            bit = 16;
            limit = 16777216;
        } else {
            bit = 0;
            limit = 256;
        }
        int limit2;
        if (value >= limit) {
            bit += 8;
            limit2 = limit << 4;
        } else {
            limit2 = limit >> 4;
        }
        int limit3;
        if (value >= limit2) {
            bit += 4;
            limit3 = limit2 << 2;
        } else {
            limit3 = limit2 >> 2;
        }
        int limit4;
        if (value >= limit3) {
            bit += 2;
            limit4 = limit3 << 1;
        } else {
            limit4 = limit3 >> 1;
        }
        if (value >= limit4) {
            bit++;
        }
        return bit;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Inclusive on both ends, and the bounds may come in either order: randomRange(5, 2) draws
     * from 2..5.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Estimates sqrt(dx² + dy²) without a root: the sum of both minus 5/8 of the smaller. Example
     * 300, 400: 700 - 150 - 75 + 37 = 512 against the true 500.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Length for inputs in 1/256 units: squares are formed as (d >> 8) * d to stay in int range,
     * and sqrt returns 8 fractional bits. Example 768 and 1024 (3.0 and 4.0): 2304 + 4096 = 6400,
     * whose sqrt is 1280 (5.0).
     */
    public static int distance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return sqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    /**
     * Runs a screen-space delta through two linear combinations, scales the second by 1.75 (v +
     * v/2 + v/4), and estimates the length with approxDistance.
     */
    public static int isoDistance(int dx, int dy) {
        int v;
        return approxDistance(dy * 818 / 672 + dx * 1345 / 1056, (v = dy * 274 / 672 + dx * -450 / 1056) + (v >> 1) + (v >> 2));
    }

    // whether (px, py) lies between the lines through (x1, y1) and (x2, y2) perpendicular to their segment
    public static boolean crossesLine(int px, int py, int x1, int y1, int x2, int y2) {
        // With d = end1 - end2, each side of ^ is the sign of d · (end - p); the result is true
        // when the two signs differ, that is when p projects strictly between the ends.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int c = x2 * px - x1 * px + y2 * py - y1 * py;
        return dx * x1 + dy * y1 + c > 0 ^ dx * x2 + dy * y2 + c > 0;
    }

    /**
     * True when p equals an end, or projects between the ends and lies within radius of the line;
     * the cross-product term is the perpendicular distance times the segment length, compared with
     * radius times approxDistance's estimate of that length.
     */
    public static boolean nearSegment(int px, int py, int x1, int y1, int x2, int y2, int radius) {
        if (px == x1 && py == y1 || px == x2 && py == y2) {
            return true;
        }
        int dx = x1 - x2;
        int dy = y1 - y2;
        int c = x2 * px - x1 * px + y2 * py - y1 * py;
        if (((dx * x1 + dy * y1 + c > 0 ? 1 : 0) ^ (dx * x2 + dy * y2 + c > 0 ? 1 : 0)) != 0) {
            if (Math.abs(-dy * px + dx * py + x2 * y1 - x1 * y2) <= radius * approxDistance(dx, dy)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // fixed-point square root (8 fractional bits)
    public static int sqrt(int value) {
        // Newton iteration on value * 256 starting from value, stopping when two guesses differ by
        // less than 256, one whole unit; zero returns at once to avoid dividing by zero. Example
        // 6400 gives 1280.
        if (value == 0) {
            return 0;
        }
        int guess = value;
        while (true) {
            int next = guess + value / guess * 256 >> 1;
            if ((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    /**
     * Reads a count byte from /f, then count records of 67 bytes each; failures are ignored,
     * leaving tableData as far as it got.
     */
    private static void readFrames() {
        try {
            DataInputStream dis;
            tableCount = (dis = new DataInputStream("/f".getClass().getResourceAsStream("/f"))).readByte();
            tableData = new byte[tableCount * 67];
            dis.readFully(tableData);
            dis.close();
        } catch (Exception e) {
        }
    }

    public static void addStat(int side, int stat) {
        matchStats[side][stat]++;
    }

    /**
     * Logs a goal into record (total score - 1), so the score must already include this goal.
     * Scorer: the penalty taker in the shootout, else the carrier, else the last toucher, unless
     * that toucher has nameIndex 0 and the previous toucher is on the scoring side. Records stop
     * after 100.
     */
    public static void recordGoal(int side) {
        eventCount++;
        Unit scorer;
        if (autoCount == 99) {
            scorer = Battle.penaltyTaker;
        } else if (Unit.ballCarrier != null) {
            scorer = Unit.ballCarrier;
        } else if (Unit.lastToucher != null && Unit.lastToucher.nameIndex == 0 && Unit.previousToucher != null && Unit.previousToucher.team.side == side) {
            scorer = Unit.previousToucher;
        } else {
            scorer = Unit.lastToucher;
        }
        int i;
        if ((i = Battle.teamA.score + Battle.teamB.score - 1) >= 100) {
            return;
        }
        eventLog[i * 6] = (byte) side;
        eventLog[i * 6 + 2] = (byte) scorer.team.side;
        // The minute is stored as is in periods 1 and 2, plus 90 in extra time, and as -1 in the
        // shootout.
        if (autoCount != 3 && autoCount != 4) {
            if (autoCount == 99) {
                eventLog[i * 6 + 3] = -1;
            } else {
                eventLog[i * 6 + 3] = (byte) minute;
            }
        } else {
            eventLog[i * 6 + 3] = (byte) (minute + 90);
        }
        eventLog[i * 6 + 4] = (byte) second;
        // Goals past a period's limit are stored at the limit with second 0: 45, 90, 105 or 120.
        // Example 47:12 in period 1 stores 45 and 0.
        int[] periodLimits = {45, 90, 15, 30};
        if (autoCount >= 1 && autoCount <= 4 && minute >= periodLimits[autoCount - 1]) {
            eventLog[i * 6 + 3] = (byte) (periodLimits[autoCount - 1] + (autoCount >= 3 ? 90 : 0));
            eventLog[i * 6 + 4] = 0;
        }
        // Side 0 scorers are stored by their player-record id, found by matching the lineup name
        // against side 0's names, with the last passer's id as assist or -1. Side 1 stores
        // nameIndex and leaves the assist byte untouched.
        if (scorer.team.side == 0) {
            eventLog[i * 6 + 5] = -1;
            for (int j = 0; j < 16; j++) {
                if (lineupNames[scorer.nameIndex] == unitNames[0][j]) {
                    eventLog[i * 6 + 1] = statBlock[0 + j * 12 + 8];
                }
                if (Unit.lastPasser != null && lineupNames[Unit.lastPasser.nameIndex] == unitNames[0][j] && Unit.lastPasser != scorer) {
                    eventLog[i * 6 + 5] = statBlock[0 + j * 12 + 8];
                }
            }
        } else {
            eventLog[i * 6 + 1] = (byte) scorer.nameIndex;
        }
    }

    /**
     * Reads two lengths from /d1, then firstLen bytes from /d1 and secondLen bytes from /d2 into
     * one array, with a collection and a 200 ms pause between them, then rebuilds shortNames.
     */
    public static void loadTextData() {
        try {
            InputStream firstStream = "/d1".getClass().getResourceAsStream("/d1");
            DataInputStream dis;
            int firstLen = (dis = new DataInputStream(firstStream)).readInt();
            int secondLen = dis.readInt();
            textData = new byte[firstLen + secondLen];
            readBytes(dis, textData, 0, firstLen);
            firstStream.close();
            System.gc();
            Thread.sleep(200L);
            InputStream secondStream = "/d2".getClass().getResourceAsStream("/d2");
            readBytes(new DataInputStream(secondStream), textData, firstLen, secondLen);
            secondStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildShortNames();
    }

    /**
     * Copies bytes one at a time and returns the count, or -1 when the range does not fit dest or
     * the stream ends early; bytes already copied stay in place.
     */
    private static int readBytes(DataInputStream dis, byte[] dest, int offset, int length) throws Exception {
        if (dest == null) {
            return -1;
        }
        if (offset + length > dest.length) {
            return -1;
        }
        int count = 0;
        while (count < length) {
            try {
                dest[offset + count] = dis.readByte();
                count++;
            } catch (Exception e) {
                return -1;
            }
        }
        return count;
    }

    /**
     * Bytes 3..5 of each 14-byte team record, starting at offset 94, become a three-character code
     * in the platform's default encoding.
     */
    private static void buildShortNames() {
        if (shortNames == null) {
            shortNames = new String[94];
        }
        for (int i = 0; i < 94; i++) {
            shortNames[i] = new String(textData, 94 + 14 * i + 3, 3);
        }
    }

    /**
     * For each filled league slot, reads that team's record, a big-endian text offset and a length
     * byte, and decodes the name with Cyrillic mapping on. The list is created once, sized by
     * teamCount at that time.
     */
    public static void buildTeamNames() {
        if (teamNameList == null) {
            teamNameList = new String[teamCount];
        }
        for (int i = 0; i < teamCount; i++) {
            if (leagueTeams[i] != -1) {
                int pos = 94 + 14 * leagueTeams[i];
                short offset = readShortBE(textData, pos);
                pos += 2;
                byte length = textData[pos];
                cyrillicMode = true;
                teamNameList[i] = decodeText(offset, length);
                cyrillicMode = false;
            }
        }
    }

    /**
     * Loads the text data on first use, then seeds stat byte 0 of each league team from textData
     * at that team's index.
     */
    public static void loadLeagueStats() {
        if (textData == null) {
            loadTextData();
        }
        for (int i = 0; i < teamCount; i++) {
            leagueStats[i][0] = textData[leagueTeams[i]];
        }
    }

    /**
     * Sets byte 4 of a player record from a roll of 1..100: 1 for 1..50, 0 for 51..70, 2 for
     * 71..100.
     */
    public static void randomizeForm(int side, int player) {
        int pos = side * 192 + player * 12;
        int roll;
        if ((roll = randomRange(1, 100)) <= 50) {
            statBlock[pos + 4] = 1;
            return;
        }
        if (roll <= 70) {
            statBlock[pos + 4] = 0;
            return;
        }
        statBlock[pos + 4] = 2;
    }

    /**
     * Returns what a single read call placed into dest, or -1 on any failure, including a missing
     * resource.
     */
    public static int readResource(String name, byte[] dest) {
        try {
            InputStream in;
            int read = (in = name.getClass().getResourceAsStream(name)).read(dest);
            in.close();
            return read;
        } catch (Exception e) {
            return -1;
        }
    }

    // a leading '^' marks text that is never mapped to Cyrillic
    public static String decodeText(int offset, int length) {
        // Text bytes start at offset 10434 of textData. In Cyrillic mode each byte maps to U+0400
        // plus its value, except five bracket codes that stand for '.', 'C', space, '-' and '/';
        // otherwise each byte is taken as Latin-1.
        char[] chars = new char[length];
        boolean plain = textData[offset + 10434] == 94;
        int i;
        for (i = 0; i < length; i++) {
            byte b = textData[offset + 10434 + i];
            if (cyrillicMode && !plain) {
                if (b == 123) {
                    chars[i] = '.';
                } else if (b == 124) {
                    chars[i] = 'C';
                } else if (b == 125) {
                    chars[i] = ' ';
                } else if (b == 91) {
                    chars[i] = '-';
                } else if (b == 93) {
                    chars[i] = '/';
                } else {
                    chars[i] = (char) (1024 + (b & 0xff));
                }
            } else {
                chars[i] = (char) (b & 0xff);
            }
        }
        String s = new String(chars, 0, i);
        // The leading '^' marker is dropped from the returned text.
        if (plain) {
            return s.substring(1, s.length());
        }
        return s;
    }

    /**
     * Ignores ids outside soundData and does nothing with sound off; each call builds a new clip
     * from the preloaded bytes, records the id for hideNotify, and ignores playback errors.
     */
    public static void playSound(int soundId) {
        if (soundId >= 0 && soundId < soundData.length) {
            if (!sfxOn) {
                return;
            }
            try {
                currentSound = soundId;
                audioClip = null;
                audioClip = new AudioClip(1, soundData[soundId], 0, soundData[soundId].length);
                audioClip.play(1, 5);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Picks one of three values by language: 0 the first, 1 the second, anything else the third.
     */
    public static int byLanguage(int first, int second, int third) {
        if (language == 0) {
            return first;
        }
        if (language == 1) {
            return second;
        }
        return third;
    }

    /**
     * Repeated multiplication; an exponent of 0 or below gives 1, and overflow wraps.
     */
    public static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Resets the fixture index, zeroes the stats of all 32 teams and marks every rank as -1.
     */
    public static void loadDataBlocks() {
        fixtureIndex = 0;
        for (int i = 0; i < leagueStats.length; i++) {
            for (int j = 0; j < 8; j++) {
                leagueStats[i][j] = 0;
            }
        }
        for (int i = 0; i < leagueRanks.length; i++) {
            leagueRanks[i] = -1;
        }
    }

    /**
     * Keeps unlockMask in record 1 of store "lockinfo" as nine bytes of 0 or 1. Saving overwrites
     * record 1; loading rebuilds the mask from bytes equal to 1; with no record yet the current
     * mask is added as the first record. Errors are ignored, so the mask keeps its value on
     * failure.
     */
    public static void saveLockInfo(boolean save) {
        try {
            byte[] flags = new byte[9];
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if (save) {
                for (int i = 0; i < 9; i++) {
                    if ((unlockMask & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.setRecord(1, flags, 0, flags.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, flags, 0);
                unlockMask = 0;
                for (int i = 0; i < 9; i++) {
                    if (flags[i] == 1) {
                        unlockMask |= 1 << i;
                    }
                }
            } else {
                for (int i = 0; i < 9; i++) {
                    if ((unlockMask & 1 << i) != 0) {
                        flags[i] = 1;
                    } else {
                        flags[i] = 0;
                    }
                }
                recordStore.addRecord(flags, 0, flags.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Only ids 44..52 can be unlocked, mapping to bits 0..8; id 46 checks bit 2, and any other id
     * gives false.
     */
    public static boolean isUnlocked(int id) {
        if (id >= 44 && id < 53 && (unlockMask & 1 << id - 44) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Square table of teamCount/2 per side and one flag per team; an odd team count rounds down.
     */
    public static void allocFixtures() {
        fixtureTable = new byte[teamCount >> 1][teamCount >> 1];
        fixtureFlags = new byte[teamCount];
    }

    /**
     * Like loadDataBlocks, but only for the first teamCount teams and leaving the ranks alone.
     */
    public static void clearLeagueStats() {
        fixtureIndex = 0;
        for (int i = 0; i < teamCount; i++) {
            for (int j = 0; j < 8; j++) {
                leagueStats[i][j] = 0;
            }
        }
    }

    /**
     * -1 marks each of the first teamCount slots as empty.
     */
    public static void clearLeagueTeams() {
        for (int i = 0; i < teamCount; i++) {
            leagueTeams[i] = -1;
        }
    }

    /**
     * Marks the current slot used, stores the team at leagueTeams[selected[0]] in it, remembers it
     * as the last slot and calls GameScreen.saveOrLoadGame(true).
     */
    public static void storeSlot() {
        int slot = currentSlot;
        slotData[slot * 2] = 1;
        slotData[slot * 2 + 1] = leagueTeams[selected[0]];
        lastSlot = slot;
        GameScreen.saveOrLoadGame(true);
    }

    /**
     * Called when the canvas is hidden: pauses the loop, forgets held keys, and suspends a match
     * in progress into menu state 3; on menu screen 50 it sets leaving instead of changing mode.
     * Sound ids 3, 4 and 9 are remembered, and music is stopped with errors ignored.
     */
    public final void hideNotify() {
        paused = true;
        keyHeld = 0;
        if (mode == 4 || mode == 2 && screenId == 50) {
            if (mode == 2 && screenId == 50) {
                leaving = true;
            } else {
                ScreenController.setMode(2);
            }
            ScreenController.setState(3);
            returnToTitle = true;
        }
        try {
            if (currentSound == 4 || currentSound == 3 || currentSound == 9 || currentSound == 4) {
                savedSound = currentSound;
            }
            GameScreen.stopMusic();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Resumes the loop and asks for full redraws, repainting the background of modes 5 and 10 when
     * the splash is off. Menu selection returns to item 0, or item 1 in mode 1, mode 9 and on
     * screens 124 and 53. Key state is cleared, and sound 4 plays again if it was saved and no
     * match or summary is showing.
     */
    public final void showNotify() {
        paused = false;
        redrawRequested = true;
        if ((mode == 5 || mode == 10) && !showSplash) {
            pendingRepaint = true;
        }
        menuIndex = 0;
        if (screenId == 101) {
            menuScroll = 0;
        }
        menuTimer = 0;
        if (mode == 1) {
            menuIndex = 1;
        }
        if (mode == 2 && (screenId == 124 || screenId == 53) && menuIndex == 0 || mode == 9) {
            menuIndex = 1;
        }
        resetKeys();
        System.gc();
        if (sfxOn && savedSound == 4 && mode != 6 && mode != 4 && !returnToTitle) {
            playSound(savedSound);
        }
    }

}
