import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

/**
 * Full-screen canvas whose run loop paints and services repaints once per frame until running is
 * cleared. Nearly all game state is static, so there is one shared instance of it per application.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int cameraX;
   public static int cameraY2;
   private static boolean running = true;
   public static long frameCount = 0L;
   public static long frameTime = 0L;
   public static int state2 = 1;
   public static int frame = 0;
   public static boolean running2 = true;
   private static Painter painter = new Painter();

   static {
      new Painter();
   }

   public static boolean animating3;
   public static boolean fullScreen;
   private static Image titleImage;
   private static boolean exiting = false;
   public static short[] textTable;
   public static byte[] byteTable;
   public static Graphics graphics;
   public static int randomValue;
   public static byte[][] byteRows;
   public static int[][] cupPixels;
   public static int[] cupWidths;
   public static int[] colorTable;
   public static Menu currentScreen;
   public static short[] copyBuffer;
   public static short[][] frameSpecs;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int bufferSpan;
   public static String[] labels;
   public static short[] cacheSlots = new short[20];
   public static int cacheIndex2 = 0;
   public static byte[][] boardLayout;
   private static boolean blinking;
   private static int cursorRow;
   private static int cursorCol;
   public static int cursorX2;
   private static int minCol;
   private static int maxCol;
   private static int[] cursorHistory = new int[4];
   private static byte[] byteBuffer;
   private static byte[] altOptionCodes;
   public static int stage2;
   public static int nextState = 101;
   private static boolean hasSession;
   private static boolean confirmReset;
   private static int selectOffset;
   private static boolean needsRedraw;
   private static int iconIndex;
   private static int gameMode2;
   public static int cameraX3 = 0;
   private static short[][] backgroundTiles = new short[4][];
   private static Image background;
   private static Assets fontA = new Assets();
   private static short[] savedBuffer;
   private static int savedWidth = 0;
   private static int savedHeight = 0;
   private static Assets fontB;
   private static Image iconImage;
   private static Image cursorImage;
   private static short[] iconSource = null;
   private static short[] bitmapData = new short[1040];
   private static Image backgroundImage2;
   private static Image frameImage;
   private static Assets focusUnit = new Assets();
   private static Assets cursorFrame = new Assets();
   private static Assets focusFrame = new Assets();
   private static Image iconImage2;
   private static Image arrowFocus;
   private static Image arrowNormal;
   private static short[] bannerData;
   private static int bannerWidth;
   private static int bannerHeight;
   public static Painter hudBuffer;
   public static Painter cursorCanvas;
   public static int dialogIndex = 0;
   public static boolean finished = true;
   private static boolean animating = false;
   private static int lastScene = 101;
   public static int phase = -1;
   public static int sceneParam;
   public static boolean sceneFlag;
   private static StringBuffer textBuffer = new StringBuffer();
   public static boolean finished2 = false;
   public static byte[] board;
   public static byte[] discards;
   public static int extraSlots = 3;
   /**
    * Copies extraSlots at class load (3). It does not follow later changes to extraSlots, and it
    * depends on extraSlots being declared above.
    */
   public static int rowCount2 = extraSlots;
   public static int[] captured = new int[3];
   public static byte[] keyTable3;
   private static int rowCount = 0;
   private static int scrollY = 0;
   private static int rowY = 0;
   private static boolean compact = false;
   public static String statusText;
   public static int hintType = -1;
   private static int cachedX = 0;
   private static boolean centered = false;
   public static int clipLeft;
   public static int clipRight;
   private static int cachedY = 0;
   private static int statusTextId;
   private static boolean animating2;
   public static int labelY = 0;
   public static String titleText;
   public static String[] labels2 = null;
   private static boolean compactBar = true;
   private static boolean clearPending = false;
   public static byte[][][] mapData;
   private static int[] selection = new int[1];
   public static int animStep2 = 0;
   public static int highlightY = 0;
   public static int columnWidth = 0;
   public static int rowHeight;
   public static int textIndex = 0;
   public static boolean hasWeapon;
   public static int bestScore = 0;
   public static int[][] xPoints = new int[3][6];
   public static int[][] mapTiles = new int[3][6];
   public static byte changedMask = 0;
   private static int sinScale = 128;
   private static int cosScale = 222;
   public static int camX = 0;
   public static int camY = 0;
   public static int cursorY = 5;
   public static int animFrame;
   public static boolean confirmPending;
   public static int lastActionTick;
   public static int cursorOffset;
   private static int blinkCounter;
   private static int difficulty2;
   private static int cacheIndex;
   private static int focusSlot;
   private static int scrollIndex;
   private static int durationIndex = 1;
   private static int selectDepth = 0;
   private static int[] selection2 = new int[2];
   private static boolean pageDirty = false;
   public static boolean isEnded = false;
   private static int bonusCount = 0;
   public static int playerSlot;
   private static int boardStyle = 2;
   public static int boardRow = 5;
   public static int boardCol = 5;
   public static String[] optionNames = new String[2];
   public static boolean demoMode = false;
   public static boolean actionCancelled = false;
   private static int startMode = 0;
   public static int lastSlotA = 0;
   public static int currentCode = 0;
   private static boolean needsRedraw2 = false;
   private static boolean hasAlert = false;
   private static int[] levelSizes;
   private static int topOffset = 50;
   private static int posX = -4;
   private static int posY = 8;
   public static int gameMode;
   public static long phaseMillis;
   private static long phaseStart;
   public static int minutes;
   public static int modeParamB;
   public static int lastSubSeconds;
   public static int timerValue;
   public static int offsetS;
   public static int boxX;
   private static int sliderTicks;
   private static boolean hasClock;
   private static boolean hasSelection;
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   public static int anchorX;
   public static int anchorY;
   private static int velocityX;
   private static int velocityY;
   private static int scrollState;
   private static boolean isPanning;
   private static boolean resetCamera;
   private static Menu focusTarget;
   private static boolean followingActor;
   private static int targetCamX;
   private static int targetCamY;
   private static int offsetX;
   private static int offsetY;
   private static int moveStep;
   private static int moveBaseX;
   private static int moveBaseY;
   public static boolean isIdle;
   public static int offsetW;
   public static boolean facingChanged;
   public static byte[] flags;
   public static Image backgroundImage;
   public static Graphics bufferGraphics;
   private static DirectGraphics directGraphics;
   /**
    * Static initializers run in declaration order. overlayImage must be created before
    * imageGraphics and directImageGraphics, which are both derived from it.
    */
   private static Image overlayImage = createDoubleImage(16, 16);
   private static Graphics imageGraphics = overlayImage.getGraphics();
   private static DirectGraphics directImageGraphics = DirectUtils.getDirectGraphics(imageGraphics);
   public static Image backImage;
   public static short[] levelData;
   public static int barWidth = 0;
   private static int lastTileX1;
   private static int lastTileY1;
   private static int lastTileX2;
   private static int lastTileY2;
   public static boolean forceRedraw;
   public static byte[][] frameTiles = new byte[8][];
   public static int currentFrame = 0;
   public static int currentItem = 0;
   public static int cursorOffset2 = 8;
   public static long nextLoadTime = 0L;
   public static int loadIndex;
   public static int loadCount;
   public static short[] cellValues;
   public static byte[] cellGrid2 = new byte[1000];
   public static short[] cellOrder = new short[1000];
   public static int cellCount;
   public static short[][] cellLists;
   public static int[] rowStarts;
   public static int[] rowEnds;
   public static int classLevel = 3;
   public static int mirrorMode = 2;
   public static int armorLevel = 2;
   public static int hintIndex = 4;
   private static int animTick2;
   public static boolean forceRedraw2;
   public static boolean showOverlay = false;
   private static boolean initialized = true;
   public static String messageText = null;
   public static int cameraY = 9;
   public static int captionY = 185;
   private static int blinkState = 0;
   private static int iconMaxWidth = 64;
   private static StringBuffer logBuffer = new StringBuffer();
   private static int menuScrollY = 0;
   private static int barFill;
   public static long alertUntil = 0L;
   public static boolean alertActive = false;
   private static int panelWidth = 66;
   private static int panelHeight = 13;
   /**
    * Derived from panelWidth at class load: 66 - 2 = 64. halfWidth is 33 and labelOffset is (13 >>
    * 1) + 3 = 9. They do not update if the panel sizes change later.
    */
   private static int innerWidth = panelWidth - 2;
   private static int margin = 8;
   private static int halfWidth = panelWidth >> 1;
   private static int labelOffset = (panelHeight >> 1) + 3;
   private static boolean canRetreatA;
   public static boolean showCursor = true;
   private static boolean hasPreview = false;
   public static String message = null;
   public static int animTick;
   public static int lineCount;
   public static int width;
   public static int animFrame2;
   public static int boardRight;
   public static int boardBottom;
   public static int cursorX;
   public static int bottomX;
   public static int bottomY;
   public static int animOffsetA;
   public static int animCounter;
   public static int lineWidth = 0;
   public static boolean flagS = true;
   public static int lineHeight = 8;
   public static int dropCount = 174;
   public static int flashTimer;
   public static boolean flagT = false;
   public static int lastScore;
   public static int comboCount;
   public static int bestScore2;
   public static int dialogY;
   public static int bonusTimer;
   public static int lastLevel = 67584;
   public static boolean dialogVisible;
   public static boolean recordMode;
   public static final byte[] charWidths = new byte[]{-1, 1, 1};
   public static byte[] fontMetrics = new byte[3];
   public static byte[] levelOffsets = new byte[3];
   /**
    * Index of '0' in the glyph order string. It comes after the 26 letters, so this is 26.
    */
   public static final int digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df".indexOf('0');
   /**
    * 'A' is the first glyph, so this is 0.
    */
   public static final int bufferSize = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df".indexOf('A');

   static {
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df".length();
   }

   public static int actorId;
   private static short[] extraShorts;
   public static int animStep;
   public static int animIndex;
   public static int currentTick;
   public static boolean ringFull;
   private static short[] packetBuffer = new short[228];
   private static int packetLength;
   public static boolean replaying = true;
   public static boolean paused;
   private static int packetCount = 0;
   private static long[] keyPressTimes = new long[18];
   public static int idleTicks = 0;
   public static int keysPressed = 0;
   public static int keysReleased = 0;
   public static int pressFrames;
   public static int bankOffset;
   public static int iconScale;
   public static int colorOffset;
   private static int[] keyQueue = new int[6];
   private static long[] keyQueueTimes = new long[6];
   private static byte keyQueueHead;
   private static byte keyQueueTail;
   public static int zoomLevel = 4;
   public static int lastDepth;
   public static int colorA = 0;
   public static int colorB = 0;
   public static int colorAIndex = 0;
   public static int colorBIndex = 0;
   private static boolean musicOn;
   private static Random random = new Random();
   public static int mapHeight = 0;
   public static byte[] recordData;
   public static short[][] cellCounts = new short[2][12];
   private static int drawCalls;
   private static byte[] eventQueue = new byte[600];
   public static byte[] colorValues;
   public static byte[] itemSlots;
   public static byte[] offsetsC;
   private static String[] labels4;
   private static String[] labels5 = new String[2];
   private static String[] itemNames;
   public static String[] labels3 = new String[2];
   public static String[][] labelTable = new String[2][16];
   public static String[] unitNames = new String[11];
   public static byte[][] entryAttrs = new byte[2][8];
   public static byte[] unitStats = new byte[384];
   private static byte[] bufferA = new byte[2];
   static boolean autoPlay = true;
   private static Player[] players;
   // the sound clips as bytes, by index (InputState plays from them)
   static byte[][] sounds;
   private static int currentTrack;
   public static int difficulty;
   private static byte[] durationTable;
   private static int timeLeft = 300000;
   private static boolean canSave;
   private static boolean canLoad;
   public static final byte[] tableBytes = new byte[693];
   private static byte[][] cellGrid = new byte[32][8];
   private static byte[] hashBytes = new byte[32];
   private static byte[] offsetTable;
   public static short[] distances;
   private static byte[] altTable = new byte[32];
   private static byte[] bonusFlags = new byte[10];
   private static short[][][] rowEntries;
   private static short[] slotValues = new short[16];
   private static short[] slotOffsets = new short[16];
   private static short[] rightScores = new short[11];
   private static byte scoreA2;
   private static byte scoreB2;
   static int stage = 0;
   private static int counter = 0;
   private static int cursorValue = 0;
   private static int targetCell = 0;
   private static byte[] moveLog = new byte[64];
   private static int dropIndex = 0;
   private static byte bonusValue = 0;
   private static boolean boardReady;
   private static int boardSize = 0;
   private static int cursorRowIndex = 0;
   private static int gameType = 0;
   private static boolean flag = false;
   private static boolean dirty = false;
   private static boolean cursorVisible = false;
   private static int currentSide = 0;
   private static int lastValue = 6;
   private static int emptySlots = 0;
   private static int playerIndex = 0;
   private static int slotIndex;
   private static boolean flagged;
   public static int scoreA;
   public static int scoreB;
   private static int keyMask = 511;
   public static boolean flagZ = true;
   public static RecordStore recordStore = null;
   private static byte[] saveBuffer;
   private static boolean hasTarget;
   private static byte[][] gridMap;
   private static byte[] flagBytes;
   private static int altValue = 0;
   public static int extraFlag = 0;
   private static byte[] saveRecord = new byte[304];
   private static byte[] snapshotA = new byte[304];
   private static int savedSlot = 0;
   private static byte[] optionData = new byte[10];
   private static int cheatIndex;
   public static boolean cheatEnabled;
   private static boolean menuOpen;
   private static int[] cheatSequence = new int[]{1, 64, 64, 4, 1};
   private static int secretStep;
   private static boolean secretUnlocked;
   private static boolean hidden;
   private static boolean aborted = false;
   public boolean stopped = false;
   public int savedPlayer;

   public GameCanvas() {
      // Full-screen mode is set at construction so the 176x208 drawing area used by drawPanel is
      // the whole display.
      this.setFullScreenMode(true);
   }

   // Projects grid coordinates and height to screen position (8.8 fixed point).
   public static void projectFromGrid(int col, int row, int level) {
      // The sum of both shifted products is shifted again, so each coefficient is effectively
      // divided by 65536. Example: col 256, row 0 gives (326 >> 8) = 1, so cameraX = 1176. Origin
      // (0, 0, 0) maps to (1175, 408).
      cameraX = 1175 + ((row * 311 >> 8) + (col * 326 >> 8) >> 8);
      // Level is subtracted before the final shift, so it is in the same 1/256 units as the summed
      // terms. Negative sums floor under the arithmetic shift: col 256 gives -109 >> 8 = -1, so
      // cameraY2 = 407, not 408.
      cameraY2 = 408 + ((row * 104 >> 8) + (col * -109 >> 8) - level >> 8);
   }

   // Inverse of projectFromGrid at height zero.
   public static void unprojectToGrid(int x, int y) {
      // Inverts projectFromGrid with height zero, using the 2x2 determinant 326*104 + 311*109 =
      // 67803 (negated here along with the numerators). cameraX receives the column and cameraY2
      // the row, overwriting the screen position. Results are 1/256 of the values projectFromGrid
      // takes: col 65536, row 0 gives screen offset (326, -109), which maps back to col 256.
      // Integer division truncates toward zero.
      cameraX = ((y - 408) * 311 - (x - 1175) * 104 << 8) / -67803;
      cameraY2 = ((x - 1175) * -109 - (y - 408) * 326 << 8) / -67803;
   }

   public final void run() {
      long now = 0L;
      long lastFrame = 0L;

      while (running) {
         // While hidden the loop only yields: nothing is painted and frameTime does not advance.
         if (hidden) {
            Thread.yield();
         } else {
            // frameTime counts frames, not time. Forces a collection every 16 frames, including
            // frame 0.
            if ((frameTime & 15L) == 0L) {
               System.gc();
            }

            long frameStart = lastFrame;

            // Wait until at least 80 ms have passed since the previous frame.
            while ((now = System.currentTimeMillis()) < frameStart + 80L && now >= frameStart) {
               Thread.yield();
            }

            lastFrame = now;
            this.repaint();
            this.serviceRepaints();
            // shutdown clears running, so this is the last frame. The request is made after audio
            // is stopped, and the midlet is destroyed when the loop exits, even if platformRequest
            // throws.
            if (PromoScreen.categoryName != null) {
               shutdown();

               try {
                  GloftRF08.instance.platformRequest(PromoScreen.categoryName);
               } catch (Exception e) {
               }
            }

            frameTime++;
         }
      }

      // Runs once, after running goes false. Clearing the static midlet reference comes after
      // destroyApp because the call goes through it.
      GloftRF08.instance.destroyApp(true);
      GloftRF08.instance = null;
   }

   private static void shutdown() {
      // Failures while stopping audio are ignored so that running is still cleared and the loop
      // can exit.
      try {
         stopCurrentPlayer();
      } catch (Exception e) {
      }

      running = false;
   }

   /**
    * Switching screens resets the per-screen frame counter. Screen 6 also draws a fresh random
    * selection.
    */
   public static void setScreen(int screen) {
      state2 = screen;
      frame = 0;
      if (screen == 6) {
         // The loop count must not exceed selection.length, which is 1. With one slot, the
         // duplicate scan below always finds j == i at once.
         for (int i = 0; i < 1; i++) {
            do {
               int pick;
               // Retries until the pick is not 13. A later pick must also differ from every
               // earlier entry of selection.
               if ((pick = randomRange(0, 21)) != 13) {
                  int j;
                  for (j = 0; j < i && selection[j] != pick; j++) {
                  }

                  if (j == i) {
                     selection[i] = pick;
                     break;
                  }
               }
            } while (true);
         }
      }
   }

   private static final void drawPanel(int panel) {
      // Fills the full 176x208 area with the colour panel, clipped to that area before and after.
      painter.setClip(0, 0, 176, 208);
      painter.setColor(panel);
      painter.fillRect(0, 0, 176, 208);
      painter.setClip(0, 0, 176, 208);
   }

    // ===== Paint dispatch =====

    public final void paint(Graphics graphics) {
        // Re-entry guard: a paint call that arrives while another is still running returns at
        // once. The flag is cleared only at the end of the method, so any early exit must also
        // reset it.
        if (fullScreen) {
            return;
        }
        fullScreen = true;
        painter.setGraphics(graphics);
        updateKeyState();

        switch (state2) {
            case 1:
                drawPanel(0);
                // Tick 0 only loads and shows the logo. Each later tick redraws it with the
                // progress bar and runs one startup step, and tick 13 moves to screen 5.
                if (frame == 0) {
                    try {
                        background = Image.createImage("/logo.png");
                        painter.drawImage(background, 88, 80, 17);
                        System.gc();
                    } catch (Exception e) {
                    }
                } else {
                    painter.drawImage(background, 88, 80, 17);
                    drawProgressBar(58, 156, 60, frame, 31);
                    loadPhase();
                }
                break;
            case 2:
                renderScene();
                break;
            case 3:
                // The match is set up and screen 4 entered within the same frame.
                startMatch();
                setScreen(4);
                break;
            case 4:
                // frameCount counts only match frames on screen 4. It is the clock compared with
                // Match.timeLimit.
                frameCount++;
                if (cheatEnabled) {
                    updateDebugMenu();
                    // With the debug menu open, nothing else of the match frame runs.
                    if (menuOpen) {
                        break;
                    }
                }
                if (lastDepth == 6) {
                    if (pressed(4096)) {
                        GameState.paused = false;
                        if (dialogIndex < 2) {
                            lastDepth = 0;
                            setScreen(3);
                            GameStateUpdater.handleAction(11, 0, -1, -1);
                        } else {
                            resetPlayers();
                            nextState = 131;
                            GameState.paused = true;
                        }
                    }
                } else if (pressed(8192) && (GameState.phase != 14 && GameState.phase != 15) && (GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 16 && GameState.phase != 9) && (GameState.phase != 1 || GameState.subPhase != 0)) {
                    setScreen(2);
                    setState(3);
                    demoMode = true;
                    actionCancelled = false;
                }
                if (lastDepth == 6 && !GameState.paused && pressed(8192) && GameState.phase == 0) {
                    GameState.paused = true;
                    // -8193 is ~8192, so this clears only bit 13 of bankOffset and leaves every
                    // other bit as it was.
                    keysPressed &= -8193;
                }
                if (!GameState.paused && lastDepth == 6 && (GameState.phase == 0 || GameState.phase == 2 && GameState.subPhase == 5 || GameState.phase == 1 || GameState.phase == 10)) {
                    // 5/OK in a drill: the steps that wait for it (enterPressed; setMode clears it)
                    if (pressed(256)) {
                        GameState.enterPressed = true;
                    }
                    GameStateUpdater.updateMode();
                }
                // While paused, the frame skips the timer, updates and camera. The match stays
                // frozen and only the view, sprites and help screen are drawn.
                if (GameState.paused && state2 != 5) {
                    // Resuming needs the 8192 key. Normally it is accepted only after frameCount
                    // passes Match.timeLimit, and not when the last key was 309 or 298. In state
                    // 6, those two keys resume at once. pauseTime records the resume frame, and
                    // the key state is reset so the same press is not seen again next frame.
                    if (frameCount > GameState.timeLimit && pressed(8192) && GameState.hintId != 309 && GameState.hintId != 298 || pressed(8192) && lastDepth == 6 && (GameState.hintId == 309 || GameState.hintId == 298)) {
                        GameState.paused = false;
                        GameState.pauseTime = frameCount;
                        resetKeyState();
                    }
                    updateViewport(anchorX, anchorY);
                    drawSprites();
                    drawHelpScreen();
                    break;
                }
                updateTimer();
                updateAndPaint();
                updateCamera(false);
                updateViewport(anchorX, anchorY);
                animating3 = true;
                drawSprites();
                animating3 = false;
                if (hasPreview && gameMode != 99 && (GameState.phase == 0 && lastDepth != 5 || GameState.phase <= 7 && GameState.phase > 0 || GameState.phase == 8 && GameState.subPhase == 9) && lastDepth != 2 && lastDepth != 6) {
                    drawMinimap();
                }
                if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.subPhase > 5 || GameState.currentCode >= 10010) {
                    Menu.playerMarker.draw(painter, anchorX, anchorY, Unit.ballCarrier);
                    if (showCursor && GameState.phase != 8) {
                        Menu.enemyMarker.draw(painter, anchorX, anchorY, GameState.targetUnit);
                    }
                }
                drawScene();
                drawTrack();
                // the banner mosaic's tables are loaded in states 0, 3 and 6 only (loading step 23)
                if (lastDepth != 2) {
                    loadNextFrame();
                }
                drawAlert();
                break;
            case 5:
                loadPhaseData();
                drawSummary();
                break;
            case 6:
                finishPhase();
                drawDetails();
                break;
            case 8:
                needsRedraw2 = true;
                clearScreen();

                // Without auto play, the tick jumps from 1 to 92 on the first frame.
                if (frame == 1 && autoPlay == false) {
                    frame = 92;
                }
                if (frame % 10 < 5) {
                    drawTextAt(painter, 241, 88, 190, 1, 1, 0);
                }
                if (isAnyKeyPressed()) {
                    setScreen(2);
                    setState(nextState);
                    // The old tile images are dropped and collected before loadPalettes allocates
                    // its 36608-short decode buffer and reloads all four in mode 1. This keeps
                    // both sets out of memory at the same time.
                    backgroundTiles[3] = null;
                    backgroundTiles[2] = null;
                    backgroundTiles[1] = null;
                    backgroundTiles[0] = null;
                    System.gc();

                    try {
                        Thread.sleep(200L);
                        loadPalettes(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 9: {
                if (needsRedraw2) {
                    drawPanel(5133);
                    drawFramedSprite(8, 56, 156, 60, 4, 7170676, 0xFFFFFF);
                }
                int hl = Menu.tabs.sprites.frameCount(4);
                // The highlight animation advances every second tick. With 4 frames, ticks 0 to 7
                // give frames 0,0,1,1,2,2,3,3. The highlight sits at y 78 or 98 for the current
                // choice, and the plain tab takes the other row.
                Menu.tabs.sprites.drawImage(painter, 4, (frame >> 1) % hl, 32, (difficulty2 == 0 ? 78 : 98), 0, 0);
                if (needsRedraw2) {
                    Menu.tabs.sprites.drawImage(painter, 2, 0, 32, (difficulty2 == 0 ? 98 : 78), 0, 0);
                    drawTextAt(painter, 295 + (stage2 == 16 ? 1 : 0), 88, 56 + fontMetrics[1], 1, 1, 1);
                    drawBackground(14, false);
                }
                drawTextAt(painter, 142, 88, 78 + fontMetrics[1] / 2 + 1, 1, 1, (difficulty2 == 0 ? 0 : 0));
                drawTextAt(painter, 143, 88, 98 + fontMetrics[1] / 2 + 1, 1, 1, (difficulty2 == 1 ? 0 : 0));

                // The static parts are redrawn only on the first frame and after the choice
                // toggles.
                needsRedraw2 = false;
                // 17 is 16 | 1, two key bits in one mask.
                if (pressed(17)) {
                    difficulty2 = 1 - difficulty2;
                    needsRedraw2 = true;
                }
                // 8448 is 8192 | 256, two key bits in one mask.
                if (pressed(8448)) {
                    autoPlay = (difficulty2 == 0);
                    setScreen(8);
                    playSound(10);
                    running2 = false;
                }
                break;
            }
            case 10:
                if (pressed(256)) {
                    mapData = null;
                    setScreen(3);
                }
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    drawDetails();
                }
                // Blinks with a 10-frame period: the text shows for 5 frames, then its strip is
                // cleared for 5.
                if (frame % 10 < 5) {
                    drawTextAt(painter, 242, 88, 187, 1, 1, 0);
                } else {
                    painter.setColor(5133);
                    painter.fillRect(0, 187, 176, 208);
                }
                break;
            case 11:
                // The publisher logo is drawn once at tick 1 and left on screen until tick 31,
                // when the menu takes over and the image is dropped.
                if (frame == 1) {
                    try {
                        drawPanel(0);
                        titleImage = Image.createImage("/ubi.png");
                        painter.drawImage(titleImage, 88, 64, 17);
                        drawTextAt(painter, 382, 88, 158, 1, 1, 0);
                        drawTextAt(painter, 383, 88, 172, 1, 1, 0);
                    } catch (IOException ex) {
                    }
                } else if (frame > 30) {
                    setScreen(9);
                    titleImage = null;
                    System.gc();
                }
                break;
        }

        // The tick advances after the switch, so each loader sees every tick value exactly once.
        // The loaders act on odd ticks and let the default branch collect garbage and sleep 200 ms
        // on the frames in between.
        frame++;
        if (demoMode) {
            // In demo mode, each painted frame advances the animation time of all 11 units on both
            // sides.
            for (int i = 0; i < 11; i++) {
                Unit u = GameState.home.units[i];
                u.animTime += 1L;
                Unit ut = GameState.away.units[i];
                ut.animTime += 1L;
            }
        }
        fullScreen = false;
    }

    // ===== Resource loading (phases) =====

    private static void loadPalettes(int mode) {
        try {
            // One decode buffer of 36608 shorts (73216 bytes) is shared by all four tile images
            // and dropped after the last one.
            copyBuffer = new short[36608];
            for (int i = 0; i < 4; i++) {
                String file = lookupString(413 + i);
                backgroundTiles[i] = loadPixels(file, mode);
                System.gc();
            }
            copyBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Startup loading, one step per frame
    private static void loadPhase() {
        try {
            switch (frame) {
                case 1:
                    loadRecordTable();
                    break;
                case 3:
                    loadAll();
                    break;
                case 5:
                    // The same 900-byte resource is parsed for chunks 2 to 8 here and again for
                    // chunks 0 and 1 when a match is loaded.
                    byte[] rs = new byte[900];
                    readResource("/a", rs);
                    parseChunk(rs, 2);
                    parseChunk(rs, 3);
                    parseChunk(rs, 4);
                    parseChunk(rs, 5);
                    parseChunk(rs, 6);
                    parseChunk(rs, 7);
                    parseChunk(rs, 8);

                    // board and keyTable3 start as the identity 0 to 15, and every discards slot
                    // starts at -1.
                    board = new byte[16];
                    keyTable3 = new byte[16];
                    discards = new byte[6];
                    for (byte byte0 = 0; byte0 < 16; byte0++) {
                        board[byte0] = keyTable3[byte0] = byte0;
                    }
                    for (byte byte1 = 0; byte1 < 6; byte1++) {
                        discards[byte1] = -1;
                    }
                    loadSounds();
                    break;
                case 7:
                    writeSave(false);
                    resetTables();
                    syncLockRecord(false);
                    break;
                case 8:
                    // 65536 shorts is 131072 bytes, held only while the map pixels are decoded.
                    // mapWidth must be read from imageWidth before the next decode overwrites it.
                    copyBuffer = new short[65536];
                    levelData = loadPixels(lookupString(397), 0);
                    barWidth = bufferWidth;
                    copyBuffer = null;
                    break;
                case 9:
                    loadPalettes(0);
                    System.out.println("create splash .. ");
                    break;
                case 10:
                    // 128x112 doubles to 256x224.
                    backImage = createDoubleImage(128, 112);
                    graphics = backImage.getGraphics();
                    break;
                case 11:
                    PromoScreen.init();
                    blinking = !PromoScreen.hasPromos;
                    break;
                case 13:
                    backgroundImage = Image.createImage(384, 448);
                    bufferGraphics = backgroundImage.getGraphics();
                    // directGraphics wraps the 384x448 buffer image, so drawing through it lands
                    // in backgroundImage.
                    directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                    setScreen(5);
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadPhaseData() {
        try {
            switch (frame) {
                case 1:
                    releaseBuffers();
                    break;
                case 3:
                    frameSpecs = new short[4][256];
                    byteRows = new byte[7][];
                    cupPixels = new int[7][];
                    colorTable = new int[7];
                    cupWidths = new int[7];
                    // fontPixels is loaded once and kept, because releaseBuffers clears fontImage
                    // but never fontPixels. Later passes rebuild the font image from the cached
                    // pixels without decoding again.
                    if (null == iconSource) {
                        copyBuffer = new short[49400];
                        iconSource = loadPixels(lookupString(401), 0);
                        copyBuffer = null;
                    }
                    iconImage = Assets.toImage(iconSource, 26, 19 * 100, true);
                    break;
                case 5:
                    // When showIntro is set, the palettes are not loaded here. That path goes
                    // through screens 11, 9 and 8, and screen 8 loads them in mode 1 when a key is
                    // pressed.
                    if (!compactBar) {
                        loadPalettes(1);
                        copyBuffer = null;
                    }
                    break;
                case 7:
                    loadDataBlock();
                    break;
                case 9:
                case 11:
                    break;
                case 13:
                    copyBuffer = new short[23940];
                    arrowNormal = loadImage(lookupString(407), 0);
                    copyBuffer = null;
                    break;
                case 15:
                    fontA.mode = -1;
                    fontA.load(lookupString(399));
                    break;
                case 17:
                    focusUnit.mode = -1;
                    focusUnit.load(lookupString(405));
                    break;
                case 19:
                    Assets.current.offsetsAssigned = false;
                    Assets.initSlots(100);
                    break;
                case 21: {
                    copyBuffer = new short[8800];
                    bannerData = loadPixels(lookupString(394), 0);
                    bannerWidth = bufferWidth;
                    bannerHeight = bufferHeight;
                    loadImage(lookupString(394), 0);
                    copyBuffer = null;
                    break;
                }
                case 23:
                    copyBuffer = new short[1600];
                    // Only the first imageSize shorts of decodeBuffer are copied, so 1600 must
                    // cover the overlay's width times height. The buffer stays allocated even when
                    // the overlay is skipped, because the banner load two ticks later still uses
                    // it.
                    if (!exiting) {
                        loadImage(lookupString(404), 0);
                        savedBuffer = new short[bufferSpan];
                        savedWidth = bufferWidth;
                        savedHeight = bufferHeight;
                        System.arraycopy(copyBuffer, 0, savedBuffer, 0, bufferSpan);
                    }
                    break;
                case 25:
                    iconImage2 = loadImage(lookupString(406), 0);
                    frameSpecs = (short[][]) null;
                    // Clears the 1600-short buffer allocated at tick 23 and kept through the
                    // banner load.
                    copyBuffer = null;
                    break;
                case 27:
                    byte[] rs = new byte[900];
                    readResource("/a", rs);
                    parseChunk(rs, 0);
                    parseChunk(rs, 1);
                    break;
                case 29:
                    lastDepth = 0;
                    GameState.nextPhase = 11;
                    GameState.won = false;
                    GameState.lost = false;
                    GameState.alive = true;
                    GameState.inSelection = false;
                    GameState.hidden = false;
                    loadMusicTrack();
                    break;
                case 31:
                    demoMode = false;
                    if (compactBar) {
                        setScreen(11);
                        needsRedraw2 = true;
                        compactBar = false;
                        background = null;
                        System.gc();
                        break;
                    }
                    // On the first load the teams may not exist yet. Otherwise both teams must
                    // hold 11 units, because the hit flags of all 22 are cleared.
                    if (GameState.home != null && GameState.home.units[0] != null) {
                        for (int i = 0; i < 11; i++) {
                            Unit u = GameState.home.units[i];
                            Unit o = GameState.away.units[i];
                            u.hitFlags = o.hitFlags = 0;
                        }
                    }
                    setScreen(2);
                    setState(nextState);
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void releaseBuffers() {
        try {
            savedBuffer = null;
            byteRows = (byte[][]) null;
            cupPixels = (int[][]) null;
            cupWidths = null;
            colorTable = null;
            if (Assets.factions[1] != null) {
                Assets.factions[1].release();
            }
            if (Assets.factions[3] != null) {
                Assets.factions[3].release();
            }
            cellLists = (short[][]) null;
            boardLayout = (byte[][]) null;
            if (fontB != null) {
                fontB.release();
            }
            // These four sprite sets are released without a null check, so they must already
            // exist. Only factions 1 and 3 and mapSprites may be absent.
            fontA.release();
            focusUnit.release();
            cursorFrame.release();
            focusFrame.release();
            iconImage = null;
            cursorCanvas = null;
            arrowNormal = null;
            backgroundImage2 = null;
            copyBuffer = null;
            flags = null;
            backgroundImage2 = null;
            hudBuffer = null;
            frameImage = null;
            colorValues = null;
            Assets.clearSlots();
            extraShorts = null;
            messageText = message = null;
            // Only the first 8 sound entries are cleared, so soundData needs at least 8 slots.
            for (int i = 0; i < 8; i++) {
                frameTiles[i] = null;
            }
            System.gc();
            // The pause after gc gives the collector time before the next loading step allocates.
            Thread.sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void finishPhase() {
        try {
            aborted = false;
            switch (frame) {
                case 1:
                    buildIcons();
                    if (gameType == 0) {
                        // The chosen names must be copied before the teamNames entries are cleared
                        // below. When orderMode is not 0, teamIds index teamOrder, which then
                        // gives the name index.
                        labels5[0] = labels4[selection2[0]];
                        labels5[1] = labels4[selection2[1]];
                    } else {
                        labels5[0] = labels4[altTable[selection2[0]]];
                        labels5[1] = labels4[altTable[selection2[1]]];
                    }
                    for (int i = 0; i < labels4.length; i++) {
                        labels4[i] = null;
                    }
                    releaseBuffers();
                    releaseMusicTrack();
                    break;
                case 3:
                    Runtime.getRuntime().freeMemory();
                    break;
                case 5:
                    break;
                case 7:
                    break;
                case 9:
                    break;
                case 11:
                    // Indexes above 1 become a random value from randomRange(0, 1), so only
                    // strings 395 and 396 are used. Variant is forced to 0 in states 2 and 6, and
                    // values above 2 become randomRange(0, 2).
                    armorLevel = armorLevel > 1 ? randomRange(0, 1) : armorLevel;
                    classLevel = lastDepth != 2 && lastDepth != 6 ? classLevel > 2 ? randomRange(0, 2) : classLevel : 0;
                    copyBuffer = new short[65536];
                    cellValues = loadPixels(lookupString(395 + armorLevel), classLevel);
                    // The background is painted once into backGraphics, the 256x224 image built at
                    // startup.
                    Assets.drawPixelsTo(graphics, cellValues, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, true);
                    copyBuffer = null;
                    break;
                case 13:
                    loadLevel(armorLevel);
                    break;
                case 15:
                    Assets.factions[1].load(lookupString(386));
                    Menu.slotItems[1].setSlot(Menu.slotItems[1].slotIndex, true);
                    break;
                case 17:
                    Assets.factions[3].load(lookupString(388));
                    // The tier is set after load, so it applies to the freshly loaded faction.
                    Assets.factions[3].paletteIndex = hintIndex;
                    Menu.slotItems[3].setSlot(Menu.slotItems[3].slotIndex, true);
                    break;
                case 19:
                    if (null == fontB) {
                        fontB = new Assets();
                    }
                    fontB.mode = 50;
                    fontB.load(lookupString(402));
                    break;
                case 21:
                    extraShorts = new short[1290];
                    break;
                case 23:
                    // Tile tables are loaded only for states 0, 3 and 6.
                    if (lastDepth == 0 || lastDepth == 3 || lastDepth == 6) {
                        loadTileResource("/t");
                        initTileTables();
                    }
                    break;
                case 25:
                    cursorFrame.mode = -1;
                    fontA.mode = -1;
                    cursorFrame.load(lookupString(400));
                    fontA.load(lookupString(399));
                    break;
                case 31:
                    focusUnit.mode = -1;
                    focusUnit.load(lookupString(405));
                    break;
                case 33:
                    focusFrame.mode = -1;
                    focusFrame.load(lookupString(398));
                    break;
                case 35:
                    // Music starts at volume 50 with channel 1 at 20. It was stopped and set to
                    // 100 while the menu resources loaded.
                    Assets.current.offsetsAssigned = true;
                    Assets.initSlots(50);
                    Assets.slotSizes[1] = 20;
                    Assets.current.registerSlots();
                    break;
                case 27:
                case 29:
                case 37:
                    break;
                case 39:
                    break;
                case 41:
                    {
                        backgroundImage2 = createDoubleImage(33, 26);
                        hudBuffer = new Painter();
                        hudBuffer.setGraphics(backgroundImage2.getGraphics());
                        hudBuffer.setClip(0, 0, 33, 26);
                        hudBuffer.setColor(0);
                        hudBuffer.fillRect(0, 0, 33, 26);
                        frameImage = Image.createImage("/nt");
                        break;
                    }
                case 43:
                    lastSlotA = GameState.home.formation;
                    currentCode = GameState.away.formation;
                    GameState.home.setFormation(lastSlotA);
                    GameState.away.setFormation(currentCode);
                    // With levelChoice 0 or 1 and no keys pressed, the next match is forced into
                    // state 6 at phase 2 on that level.
                    if (extraFlag <= 1 && dialogIndex < 1) {
                        GameState.nextPhase = 2;
                        lastDepth = 6;
                        GameState.selectedLevel = extraFlag;
                    }
                    setScreen(10);
                    // Assigned after setScreen(10), so this value overrides any tick change that
                    // setScreen makes. The increment at the end of paint means screen 10 first
                    // runs at tick 39.
                    frame = 38;
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creates an image twice the given size
    public static Image createDoubleImage(int width, int height) {
        try {
            return Image.createImage(width * 2, height * 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ===== Drawing primitives =====

    private static void drawScreen(int i, int i0) {
        // The menu is rebuilt only when a different kind is requested. Kind and resource id are i
        // + 9, and the sprite name comes from string 408 + i.
        if (currentScreen == null || currentScreen.kind != (i + 9)) {
            currentScreen = new Menu();
            currentScreen.kind = i + 9;
            currentScreen.sprites = new Assets();
            currentScreen.sprites.mode = i + 9;
            currentScreen.sprites.load(lookupString(408 + i));
        }
        // 0 resets the menu to slot 1, and any other value selects slot 0.
        if (i0 == 0) {
            currentScreen.setSlot(1, false);
            currentScreen.reset();
        } else {
            currentScreen.setSlot(0, true);
        }
        currentScreen.sprites.draw(painter, 88, 74, false, false, currentScreen.colorIdx, i0);
    }

private static short[] loadPixels(String path, int paletteIndex) throws Exception {
      DataInputStream in;
      (in = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(8);
      int width = readLittleEndianShort(in);
      int height = readLittleEndianShort(in);
      in.skipBytes(10);
      int imageCount = in.readUnsignedByte();
      int palCols;
      int rest = (palCols = in.readUnsignedByte()) - 1;
      int mask = 1;
      int shift = 0;
      // number of bits needed for a palette index
      while(rest != 0) {
         rest >>= 1;
         mask <<= 1;
         ++shift;
      }
      --mask;
      // In state 5 the previous frameSpecs is kept and refilled in place, so it must already have
      // imageCount rows of palCols entries.
      if(state2 != 5) {
         frameSpecs = new short[imageCount][];
      }
      // Names of length 13 with "cup" after the first character feed the cup slots; the digit
      // after it picks the slot, '1' giving slot 0.
      if(path.length() == 13 && path.substring(1, 4).equals("cup")) {
         int imgIdx = path.charAt(4) - '1';
         cupPixels[imgIdx] = new int[imageCount * palCols];
         cupWidths[imgIdx] = palCols;
      }
      for (int i = 0; i < imageCount; i++) {
         if (state2 != 5) {
            frameSpecs[i] = new short[palCols];
         }
         for (int colIdx = 0; colIdx < palCols; colIdx++) {
             short col;
             // Entries with none of the 0xF000 bits set are stored as 0.
             if (((col = readShort(in)) & 0xF000) == 0) {
                 col = 0;
             }

             frameSpecs[i][colIdx] = col;
             if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                 cupPixels[path.charAt(4) - '1'][i * palCols + colIdx] = col;
             }
         }
      }
      int format = readLittleEndianShort(in);
      int dataLength = readLittleEndianShort(in);
      // Cup images keep their packed data and bit shift for later decoding and return null here,
      // so loadImage cannot be used for them.
      if(path.length() == 13 && path.substring(1, 4).equals("cup")) {
         int imgIdx = path.charAt(4) - '1';
         colorTable[imgIdx] = shift;
         byteRows[imgIdx] = new byte[dataLength];
         in.readFully(byteRows[imgIdx]);
         in.close();
         return null;
      }
      int idx = 0;
      // Each source pixel becomes a 2x2 block, so a 10x5 image gives 200 shorts in rows of 20.
      int limit = width * height * 2 * 2;
      int line = 0;
      int width2 = width * 2;
      // every source pixel is written as a 2x2 block
      short[] buffer = copyBuffer = new short[limit];
      // Each byte holds a palette index in its low shift bits and a repeat count above them,
      // drawing count+1 pixels; with shift 4, byte 0x23 draws colour 3 three times.
      if(format == 25840) {
         while(idx<limit) { int k = in.readUnsignedByte() & 255;
            short col = frameSpecs[paletteIndex][k & mask];
            int count = k >> shift;
            while(count-- >= 0) {
               buffer[idx] = col;
               buffer[idx+width2] = col;
               ++idx;
               buffer[idx] = col;
               buffer[idx+width2] = col;
               ++idx;
               // After width source pixels, idx jumps one output row, since the second row of each
               // 2x2 block was already written through idx+width2.
               if(++line==width) {
                  line=0;
                  idx += width2;
               }
            }
         }
      } else if(format == 10225) {
         while(idx<limit) { int k;
            if((k = in.readUnsignedByte() & 255)>127) { int colIdx = in.readUnsignedByte() & 255;
               short col = frameSpecs[paletteIndex][colIdx];
               int count = k-128;
               while(count-->0) {
                  buffer[idx] = col;
               }
               buffer[idx+width2] = col;
               ++idx;
               buffer[idx] = col;
               buffer[idx+width2] = col;
               ++idx;
               if (++line == width) {
                   line = 0;
                   idx += width2;
               }
            } else {
               buffer[idx] = frameSpecs[paletteIndex][k];
            }
            buffer[idx+width2] = frameSpecs[paletteIndex][k];
            ++idx;
            buffer[idx] = frameSpecs[paletteIndex][k];
            buffer[idx+width2] = frameSpecs[paletteIndex][k];
            ++idx;
            if (++line == width) {
                line = 0;
                idx += width2;
            }
         }
      }
      // States 5 and 6 keep the palette table for later loads.
      if(state2 != 5 && state2 != 6) {
         frameSpecs = null;
      }
      in.close();
      bufferWidth = width * 2;
      bufferHeight = height * 2;
      int span;
      bufferSpan = span = bufferWidth * bufferHeight;
      short[] pixels = new short[span];
      System.arraycopy(copyBuffer, 0, pixels, 0, span);
      return pixels;
   }

   private static Image loadImage(String path, int paletteIndex) throws Exception {
      short[] map = loadPixels(path, paletteIndex);
      // bufferWidth and bufferHeight are set by loadPixels, so they must be read right after it.
      return Assets.toImage(map, bufferWidth, bufferHeight, true);
   }

   private static void loadAll() {
      try {
         loadStrings();
         // GameStateUpdater's commentary reads the texts from messageTable.
         messageTable = new String[labels.length];
         for (int i = 0; i < messageTable.length; i++) {
            messageTable[i] = lookupString(i);
         }
         Menu.init();
         initUnits();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadStrings() throws Exception {
      DataInputStream in;
      // The first short counts 4-byte index entries, which are skipped to reach the string block.
      int size = ((in = new DataInputStream("/o".getClass().getResourceAsStream("/o"))).readUnsignedShort()<<2);
      in.skipBytes(size);
      int numStrings = in.readUnsignedShort();
      in.skipBytes((numStrings <<2)-4);
      size = in.readInt();
      labels = new String[numStrings];
      // Every string carries a 2-byte length in the block, so the text bytes are size minus two
      // per string.
      byteTable =new byte[size-(numStrings<<1)];
      // textTable holds running start offsets plus one end entry, so string i spans textTable[i]
      // to textTable[i+1]; as shorts they cannot pass 32767.
      textTable = new short[numStrings+1];
      textTable[0] = 0;
      for (int i=0; i<numStrings; i++) {
         short len = in.readShort();
         // The last end offset is taken from the block size, not from its own length.
         if (i==numStrings-1) {
            textTable[i+1]= (short)(size-(numStrings<<1));
         } else {
            textTable[i+1] = (short)(textTable[i]+len);
         }
         in.readFully(byteTable, textTable[i], len);
      }
      in.close();
   }
    // decoded strings are kept in a ring of 20 slots; the oldest one is dropped
    public static String lookupString(int idx) {
      try {
         if (labels[idx]==null){
            cacheIndex2 = ++cacheIndex2%20;
            // A slot of -1 is free; otherwise the string it held is dropped and decoded again when
            // next asked for.
            if (cacheSlots[cacheIndex2] != -1) {
               labels[cacheSlots[cacheIndex2]] = null;
            }
            cacheSlots[cacheIndex2] = (short)idx;
            int len = textTable[idx+1]-textTable[idx];
            labels[idx] = new String(byteTable,textTable[idx],len, "UTF-8");
         }
         return labels[idx];
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
   private static void loadLevel(int level) throws Exception {
      DataInputStream in;
      byte[] index=new byte[(((in=new DataInputStream("/o".getClass().getResourceAsStream("/o"))).readUnsignedShort())<<2)];
      in.readFully(index);
      in.skipBytes(readInt32(index,0));
      in.readUnsignedShort();
      // The second table is read into the same buffer, so it must have as many entries as the
      // first.
      in.readFully(index);
      int strLen;
      if(level>0) {
         strLen=readInt32(index,0);
         in.skipBytes(strLen);
      } else {
         strLen=0;
      }
      in.skip(12L);
      // Level 0 takes its first entry minus the 12 skipped bytes; other levels also subtract the
      // first entry skipped above.
      int len = readInt32(index,(level<<2)) - 12 - strLen;
      in.readFully(flags=new byte[len]);
      mapPixelWidth=2127;
      mapPixelHeight=607;
      in.close();
   }
   private static void initUnits() {
      Assets.factions = new Assets[9];
      for (int idx = 0; idx < 9; idx++) {
         Assets.factions[idx] = new Assets();
         Assets.factions[idx].mode=idx;
         // Factions 1 and 3 get no name, and menu items of those factions get no animation below.
         if(385 + idx != 388 && 385 + idx != 386)
         {
            Assets.factions[idx].load(lookupString(385 + idx));
            if(idx>=7) {
               // Factions 7 and 8 fill entries 0 and 1; stats[0] of 30 gives 40 and an offset of
               // 10, kept as bytes.
               fontMetrics[idx-9+2] = (byte)(Assets.factions[idx].heights[0]*4/3);
               levelOffsets[idx-9+2] = (byte)(fontMetrics[idx-9+2]-Assets.factions[idx].heights[0]);
            }
         }
      }
      for (int i = 0; i < Menu.count; i++) {
         Menu.items[i].sprites = Assets.factions[Menu.items[i].factionIndex];
         if(Menu.items[i].factionIndex != 3 && Menu.items[i].factionIndex != 1) {
            Menu.items[i].setAnimation(Menu.items[i].bankOffset, true);
         }
      }
      // Uses the value faction 8 set above, so this must come after the faction loop.
      rowHeight=(fontMetrics[1]*3)+3;
   }

   private static void parseChunk(byte[] data, int chunk) { int carry=0;
      // Chunk 0 starts right after the offset table; chunk n starts at table entry n-1, counted
      // from the table's end.
      int pos=2+readInt16(data,0)*2 + (chunk==0?0:readInt16(data,2+(chunk-1)*2));
      int len;
      if(chunk==0) {
         // Counts are read as signed bytes, so each count must be 0 to 127.
         mapData = new byte[len=data[pos++]][][];
         for(int k=0;k<len;k++)
         {
            int cells;
            mapData[k] = new byte[cells=data[pos++]][];
            for(int c=0;c<cells;c++)
            {
               mapData[k][c] = new byte[8];
               System.arraycopy(data, pos, mapData[k][c], 0, 8);
               pos+=8;
            }
         }
      } else if(chunk==1) {
         boardLayout = new byte[len=data[pos++]][];
         for(int k=0;k<len;k++)
         {
            carry=data[pos++];
            boardLayout[k] = new byte[carry];
            System.arraycopy(data, pos, boardLayout[k], 0, carry);
            pos+=carry;
         }
      } else if(chunk>=2&&chunk<=7) {
         byte[] b=new byte[len=data[pos++]];
         System.arraycopy(data, pos, b, 0, len);
         if(chunk==2){itemSlots=b;}
         else if(chunk==3){offsetsC=b;}
         else if(chunk==4){durationTable=b;}
         else if(chunk==5){offsetTable=b;}
         else if(chunk==6){byteBuffer=b;}
         else if(chunk==7){altOptionCodes=b;}
      } else if(chunk==8) {distances=new short[len=data[pos++]];
         for(int k=0;k<len;k++) {
            distances[k] = readInt16(data, pos);
            pos+=2;
         }
      }
   }
   private static int readLittleEndianShort(DataInputStream in) throws Exception {
      return in.readByte() & 255 | (in.readByte() & 255) << 8;
   }


   /**
    * Holds for value from -size upward; value -1 with size 5 gives 4.
    */
   private static int wrap(int value, int size) { return (value+size)%size;
   }

   /**
    * prevKey wins when both keys are down; redraw is only ever set here, never cleared.
    */
   private static int navigate(int prevKey, int nextKey, int value, int size, boolean markRedraw) {
        if (pressed(prevKey) || pressed(nextKey)) {
            if (pressed(prevKey)){
                value=wrap(value-1, size);
            }
            else{
                value=wrap(value+1, size);
            }
            needsRedraw2 = markRedraw ? true : needsRedraw2;
        }
        return value;
    }

   private static void showMessageAt(int id, int ignored) {
      drawMessage(lookupString(id));
   }
   private static void drawMessage(String message) {
      painter.setClip(0, 0, 176, 208);
      if(stage2 != 113) {
         drawFramedSprite(5, 50, 166, 104, 4, 7104883, 13816534);
      }
      painter.setClip(5, 62, 166, 82);
      painter.setColor(16777215);
      int lineCount;
      if((stage2 == 119 || stage2 == 113 && animFrame > 55)) {
         lineCount = drawLinesList(message, scrollY);
      } else{
         lineCount = drawLinesList(message, scrollY);
      }

      // Text scrolls up 2 pixels per call and restarts at 160 once its last 12-pixel line passes
      // above 46.
      scrollY -= 2;
      if(scrollY + lineCount * 12 < 46) {
         scrollY = 160;
      }

   }
   private static void drawScreen2() {
      if(needsRedraw2) {
         drawFrame(22, 21, 70, 9, 4, 13816534, false);
         if(iconImage != null) {
            drawSlotIcon(painter, gameType==0?selection2[0]:(int)altTable[selection2[0]], 4, 24);
         } else {
            drawIconA(0, 9, 24);
         }
         drawText(painter, labels3[0], 57, 25, 1, 1, 1);
         int rowY = 52;
         drawOutline(2, 48, 97, 136, 4, 7104883);
         painter.setColor(15132394);
         painter.drawRect(6, 53, 94, 132);
         int percentWidth = stringWidth("99%", 1);

         // Shows 11 rows of 12 pixels from cellPage; rows above 10 are not player units.
         for(int k = sceneParam; k < sceneParam + 11; ++k) {
            painter.setClip(0, 0, 176, 208);
            if(k > 10) {
               painter.setColor(10855847);
               painter.drawRect(6, rowY + 1, 93, 11);
            } else if(GameState.home.units[k].deployed == 1) {
               painter.setColor(7566195);
               painter.drawRect(6, rowY, 93, 11);
            }

            if(stage2 == 51) {
               int fillColor = 0;
               int bottomColor = 0;
               int topColor = 0;
               if(k == phase) {
                  topColor = 16731754;
                  bottomColor = 7667731;
                  fillColor = 14745636;
               } else if(k == difficulty2 && (!finished || demoMode)) {
                  topColor = 16687203;
                  bottomColor = 9714690;
                  fillColor = 16739340;
               }

               if(fillColor != 0) {
                  painter.setColor(topColor);
                  painter.drawLine(6, rowY + 1, 99, rowY + 1);
                  painter.setColor(bottomColor);
                  painter.drawLine(6, rowY + 12 - 1, 99, rowY + 12 - 1);
                  painter.setColor(fillColor);
                  painter.drawRect(6, rowY + 2, 94, 9);
               }
            }

            // The low five bits of board give the unit type, which indexes 12-byte records in
            // unitStats.
            int unitType = 0x1f & board[k];
            int iconId = 0;
            if(k >= 11) {
               // With none of the low three bits of byte 7 set the icon is 129; otherwise bits
               // with masks 1, 2 and 4 give 130, 131 and 132, first match winning.
               for(int bit = 0; bit < 4; ++bit) {
                  if((unitStats[0 + unitType * 12 + 7] & 7) == 0 && bit == 0) {
                     iconId = 129;
                     break;
                  }

                  if((unitStats[0 + unitType * 12 + 7] & 1 << bit - 1) != 0) {
                     iconId = 129 + bit;
                     break;
                  }
               }
            } else {
               iconId = 129 + GameState.teams[0].units[k].role;
            }

            int style = 1;
            if(k == phase || k == difficulty2 && (!finished || demoMode) || k > 10 || GameState.home.units[k].deployed == 1) {
               style = 0;
            }

            drawTextAt(painter, iconId, 7, rowY + 3, 1, 0, style);
            clipLeft = 20;
            clipRight = 66;
            centered = true;
            // A selected name wider than 45 pixels scrolls left 3 pixels per frame and restarts at
            // clipRight.
            if(k != difficulty2 || finished && !demoMode || stringWidth(labelTable[0][unitType], 1) <= 45) {
               drawText(painter, labelTable[0][unitType], 21, rowY + 3, 1, 0, style);
            } else {
               int nameWidth = drawText(painter, labelTable[0][unitType], cursorOffset, rowY + 3, 1, 0, style);
               cursorOffset -= 3;
               if(cursorOffset + nameWidth < 33) {
                  cursorOffset = clipRight;
               }

               hasAlert = true;
            }

            centered = false;
            textBuffer.delete(0, textBuffer.length());
            if(k < 11) {
               int percent;
               // Morale 40 shows 79%, morale 99 shows 50%; a board value above 10 shows 99%; one
               // digit is padded with a 0.
               if((percent = 99 - (board[k] > 10?0:clamp(GameState.home.units[k].morale, 0, 99) >> 1)) < 10) {
                  textBuffer.append('0');
               }

               textBuffer.append(percent);
               textBuffer.append("%");
            } else {
               if(demoMode) {
                  textBuffer.append("--%");
               } else {
                  textBuffer.append("99%");
               }
            }

            drawText(painter, textBuffer.toString(), 98, rowY + 3, 1, 2, style);
            int iconX = 99 - percentWidth - 4 - 8;
            rowY -= 1;
            painter.setClip(iconX, rowY + 4, 8, 8);
            painter.setColor(0);
            painter.drawRect(iconX, rowY + 4, 8, 8);
            byte kLimit = unitStats[0 + unitType * 12 + 4];
            if(k < 11 && board[k] < 11 && GameState.home.units[k].rank > 0) {
               // The icon strip is shifted up 8 pixels per frame; rank picks frame rank+3,
               // otherwise byte 4 picks frames 0 to 3.
               painter.drawImage(iconImage2, iconX, rowY + 4 - 8 * (GameState.home.units[k].rank + 3), 20);
            } else if(kLimit == 0) {
               painter.drawImage(iconImage2, iconX, rowY + 4, 20);
            } else if(kLimit == 1) {
               painter.drawImage(iconImage2, iconX, rowY + 4 - 8, 20);
            } else if(kLimit == 2) {
               painter.drawImage(iconImage2, iconX, rowY + 4 - 16, 20);
            } else {
               painter.drawImage(iconImage2, iconX, rowY + 4 - 24, 20);
            }

            rowY += 1;
            painter.setClip(0, 0, 176, 208);
            painter.setColor(16777215);
            painter.drawLine(6, rowY + 12, 99, rowY + 12);
            rowY += 12;
         }

         painter.setColor(16777215);
         painter.setClip(0, 0, 176, 208);
         painter.drawLine(19, 53, 19, 184);
         int lineX = 99 - percentWidth - 6 - 8;
         painter.drawLine(lineX, 53, lineX, 184);
         int lineX2 = 99 - percentWidth - 4;
         painter.drawLine(lineX2, 53, lineX2, 184);
         painter.setClip(0, 0, 176, 208);
         drawOutline(107, 48, 62, 136, 4, 7104883);
         drawFrame(111, 51, 54, 50, 4, 15394538, false);
      }

      setBounds(98, 46, 80, 50);
      fontA.drawParts(painter, 0, 112, 53, 0, 0, 0);
      drawColumns();
      String traits = "";
      int k = 0x1f & board[difficulty2];
      painter.setClip(0, 0, 176, 208);
      painter.setColor(13816534);
      painter.fillArc(126, 30, 32, 16, 0, 360);
      ((Menu) Menu.current).highlight = true;
      Menu.current.refreshView();

      int pose;
      // Counts 0 to 7 in steps of 50; 5 to 7 fold back to 3 to 1 and set blink, so the pose rises
      // 0 to 4 and falls again.
      if((pose = (blinkCounter + 200) % 400 / 50) > 4) {
         pose = 8 - pose;
         ((Menu) Menu.current).blink = true;
      } else {
         ((Menu) Menu.current).blink = false;
      }
      Menu.current.setAnimation(64 + pose, false);
      int weaponIcon;
      if(finished && !demoMode) {
         weaponIcon = 0;
      } else if((unitStats[0 + k * 12 + 7] & 7) == 0) {
         weaponIcon = 2;
      } else {
         weaponIcon = 0;
      }

      Menu.current.sprites.draw(painter, 142, 38, ((Menu) Menu.current).blink, ((Menu) Menu.current).blinkPhase, Menu.current.colorOffset, weaponIcon);

      // Each set bit of byte 6 adds trait string 134+bit.
      for(int bit = 0; bit < 8; ++bit) {
         if((unitStats[k * 12 + 6] & 1 << bit) != 0) {
            traits = traits + "  | " + lookupString(134 + bit) + lookupString(336);
         }
      }

      drawFrame(111, 160, 54, 20, 4, 15394538, false);
      if(!traits.equals("")) {
         drawTextBar(traits.trim(), 114, 174, 54, 9, 16777215);
      }

      if(needsRedraw2) {
         drawGauge(140, 132, 18, difficulty2 == 0 || difficulty2 == 11);
         int ownOffset = 0 + k * 12;
         if(phase != -1) {
            int otherOffset = 0 + (0x1f & board[phase]) * 12;
            drawHand(140, 132, 3, unitStats, otherOffset, 2);
         }

         drawHand(140, 132, 3, unitStats, ownOffset, 1);
      }

      drawTextAt(painter, 345, 111, 164, 1, 0, 1);
      String classes = "";

      for(int bit = 0; bit < 4; ++bit) {
         if((unitStats[0 + k * 12 + 7] & 7) == 0 && bit == 0) {
            classes = classes+' '+lookupString(129);
         } else if((unitStats[0 + k * 12 + 7] & 1 << bit - 1) != 0) {
            if(classes != lookupString(345)) {
               classes = classes+' ';
            }

            classes = classes+ lookupString(129 + bit);
         }
      }

      drawText(painter, classes, 125, 164, 1, 0, 1);
      drawActorDefault(50, 118, 79, 0);
   }

   public static void swapUnits(int first, int second) {
      int offsetA = 0 + first * 12;
      int offsetB = 0 + second * 12;

      for(int i = 0; i < 12; ++i) {
         byte tmp = unitStats[offsetA + i];
         unitStats[offsetA + i] = unitStats[offsetB + i];
         unitStats[offsetB + i] = tmp;
      }

      String name = labelTable[0][first];
      labelTable[0][first] = labelTable[0][second];
      labelTable[0][second] = name;
      byte slotA = -1;
      byte slotB = -1;
      if(state2 != 2 || demoMode) { byte s;
         // Both indices must be in senses, or the -1 slot makes the swap below throw.
         for(s = 0; s < 16; ++s) {
            if(keyTable3[s] == first) {
               slotA = s;
            }

            if(keyTable3[s] == second) {
               slotB = s;
            }
         }

         s = keyTable3[slotA];
         keyTable3[slotA] = keyTable3[slotB];
         keyTable3[slotB] = s;
      }

      // Only the player's 11 units carry state; swapping with a higher index resets the first
      // unit.
      if(first < 11) {
         Unit u1 = GameState.home.units[first];
         if(second < 11) {
            Unit u2 = GameState.home.units[second];
            int tmp = u1.rank;
            u1.rank = u2.rank;
            u2.rank = tmp;
            tmp = u1.deployed;
            u1.deployed = u2.deployed;
            u2.deployed = tmp;
            tmp = u1.xp;
            u1.xp = u2.xp;
            u2.xp = tmp;
            tmp = u1.fuel;
            u1.fuel = u2.fuel;
            u2.fuel = tmp;
            tmp = u1.morale;
            u1.morale = u2.morale;
            u2.morale = tmp;
            tmp = u1.ammo;
            u1.ammo = u2.ammo;
            u2.ammo = tmp;
            // dirty is set one behind minutes so it differs when refresh runs.
            u2.refreshedMinute = minutes - 1;
            u2.refresh(minutes);
         } else {
            u1.rank = 0;
            u1.reset(minutes);
         }

         u1.refreshedMinute = minutes - 1;
         u1.refresh(minutes);
      }

   }

  // Swaps two board slots; indices 0-10 form one group and 11-15 the other.
  private static void swapSlots(int first, int second) {
    if (first != second && (first < 11 || second < 11)) {
      if (first > second) {
        int temp = first;
        first = second;
        second = temp;
      }
      // A swap into slots 11-15 needs a free extra slot, a target value below 32 and a player at
      // first whose status is 0.
      if (second >= 11 && (extraSlots == 0 || board[second] >= 32
          || GameState.home.units[first].status != 0)) {
        return;
      }
      // Since first is 0-10 and second is at most 15, the first test holds when first is 0 or
      // second is 11, and the second fails only when both hold, so slot 0 may swap only with slot
      // 11 and slot 11 only with slot 0.
      if (first * second % 11 == 0 && (first + 11) * (second + 11) % 121 != 0) {
        return;
      }
      if (demoMode) {
        if (second >= 11) {
          byte count = 0;
          // Counts extra slots that hold a main index or a value of 32 or more, stopping at 3.
          for (int slot = 0; slot < 5; slot++) {
            if (board[11 + slot] < 11 || board[11 + slot] >= 32) {
              count++;
            }
            if (count > 2) {
              break;
            }
          }
          // With more than two such slots, a main unit may not be moved into the extra group.
          if (count > 2 && board[first] < 11 && board[second] > 10) {
            return;
          }
          byte target;
          // A value above 10 in a main slot points at the extra slot holding that main slot's
          // unit; that extra slot gets its value back and then points to itself.
          if ((target = board[first]) > 10 && target != second) {
            board[first] = board[target];
            board[target] = target;
          }
          if (target != second && board[second] < 11) {
            swapUnits(board[first], board[second]);
          } else {
            byte temp = board[first];
            board[first] = board[second];
            board[second] = temp;
          }
          finished2 = true;
          return;
        }
        byte firstValue = board[first];
        byte secondValue = board[second];
        swapUnits(first, second);
        // Values of 11 or more are back-references between paired slots, so after the swap they
        // are re-pointed: if board[first] was 13, board[13] becomes second.
        if (firstValue >= 11) {
          board[firstValue] = (byte) second;
          board[second] = firstValue;
          board[first] = secondValue >= 11 ? secondValue : (byte) first;
        }
        if (secondValue >= 11) {
          board[secondValue] = (byte) first;
          board[first] = secondValue;
          board[second] = firstValue >= 11 ? firstValue : (byte) second;
        }
        GameState.home.units[first].refresh();
        GameState.home.units[second].refresh();
        return;
      }
      swapUnits(first, second);
      return;
    }
  }

  private static final void drawInfoPage() {
    String s1;
    painter.setClip(0, 0, 176, 208);

    drawFramedSprite(5, 0x23, 0xa2, 0x64, 4, 0x6c6973, 0xd2d2d6);

    // Pick the title text
    if (gameType == 1) {
      int idOffset = 0;
      int idShift = 3;
      if (stage2 == 115 && (slotIndex != 2 || !flagged)) {
        idShift = 4;
      }
      if (!compact) {
        s1 = lookupString(idOffset + 115);
      } else {
        // For stage 5 with shift 3 this is text 118.
        s1 = lookupString(stage - idShift + 0x74);
      }
    } else {
      s1 = lookupString(23);
    }
    drawPanel(
        27,   13,     41,      s1,
        1,       0,    1, false,    false);

    // Count the filled rows
    rowCount = 0;
    // Each move takes 4 bytes; the list ends at the first -1 or after half of boardSize rows.
    while (rowCount < boardSize >> 1
        && moveLog[rowCount * 4] != -1) {
      rowCount++;
    }

    rowY = scrollY;
    for (int moveIdx = 0; moveIdx < rowCount; moveIdx++) {
      // Draw section header per pair
      if (moveIdx % 2 == 0 && !compact
          && gameType == 1) {
        rowY += 23;
        if (rowY > 52 + fontMetrics[1]
            && rowY < 126 - fontMetrics[1]) {
          drawText(painter,
              new StringBuffer()
                  .append(lookupString(114))
                  .append(" ")
                  .append((char)(0x41 + (moveIdx >> 1)))
                  .toString(),
              25, rowY + 3, 1, 0, 1);
        }
        rowY += 4;
      }

      rowY += 14;
      // Rows outside the visible band are skipped, but rowY has already advanced so the layout
      // stays the same.
      if (rowY <= 64 || rowY >= 126) {
        continue;
      }

      // Which entry of the pair is drawn on the left
      int sign = 0;
      if (slotIndex == 2) {
        if (stage2 == 115) {
          sign = (
              (flagged && stage >= 3)
                  || (stage == 1 && !flagged)
                  || stage == 2
                  || stage == 7)
              ? 0 : 1;
        } else {
          sign = (flagged && stage < 6) ? 1 : 0;
        }
      }

      // Left entry (icon + name), blinking when selected
      byte leftIcon = moveLog[moveIdx * 4 + sign];
      // The selected entry shows for 5 of every 10 blink ticks.
      if (leftIcon != selection2[0]
          || blinkCounter % 10 < 5) {
        drawSlotIcon(painter,
            altTable[leftIcon], 25, rowY);
        drawSelectionBox(painter, 25, rowY);
      }
      drawText(painter,
          labels4[altTable[leftIcon]],
          44, rowY + 3, 1, 0, 1);

      // Right entry (icon + name), blinking when selected
      byte rightIcon = moveLog[moveIdx * 4 + (1 - sign)];
      if (rightIcon != selection2[0]
          || blinkCounter % 10 < 5) {
        drawSlotIcon(painter,
            altTable[rightIcon], 138, rowY);
        drawSelectionBox(painter, 138, rowY);
      }
      drawText(painter,
          labels4[altTable[rightIcon]],
          132, rowY + 3, 1, 2, 1);

      // Pair of values between the two entries
      if (stage2 == 115) {
        s1 = new StringBuffer()
            .append(moveLog[moveIdx * 4 + 2 + sign])
            .append(lookupString(341))
            .append(moveLog[moveIdx * 4 + 3 - sign])
            .toString();
        drawText(painter, s1, 89, rowY + 3, 1, 1, 1);
      } else {
        drawTextAt(painter, 342, 88, rowY + 3, 1, 1, 1);
      }
    }

    // Scroll animation - wrap around when end reached
    scrollY--;
    // Restarts the scroll once the estimated list height has passed the top: 4 rows at 2 half-rows
    // each is 68, so scrollY resets to 104 below -40.
    if (scrollY
        + (rowCount * (compact || gameType != 1 ? 2 : 3))
        * 17
        / 2 < 28) {
      scrollY = 104;
    }
  }

  public static void updateStatusText() {
    int eventIndex;
    // Index of the newest event; the queue holds at most 100 records of 6 bytes, so it is clamped
    // to 99.
    eventIndex = GameState.home.score
        + GameState.away.score
        - 1;
    if (eventIndex > 99) {
        eventIndex = 99;
    }
    // When bytes 0 and 2 differ, the name comes from byte 2 and text 323 is appended; otherwise
    // byte 0 decides.
    if (eventQueue[eventIndex * 6]
        != eventQueue[eventIndex * 6 + 2]) {
        if (
            eventQueue[eventIndex * 6 + 2] == 0) {
            hintType = 0;
            statusText = nameFor(eventIndex, hintType);
        } else {
            hintType = 1;
            statusText = labelTable[1][eventQueue[eventIndex * 6 + 1]];
        }
        statusText =
          new StringBuffer().append(statusText).append(lookupString(323)).toString();
    } else if (
        eventQueue[eventIndex * 6]
            == 0) {
        hintType = 0;
        statusText = nameFor(eventIndex, hintType);
    } else {
        hintType = 1;
        statusText = labelTable[1][eventQueue[eventIndex * 6 + 1]];
    }
    // Byte 3 of the record is printed, followed by an apostrophe.
    statusText = new StringBuffer().append(statusText)
        .append(" ").append(eventQueue[eventIndex * 6 + 3])
        .append("'").toString();
}

private static String nameFor(int eventIndex, int side) {
    String result;
    result = "";

    for (int unit = 0; unit < 0x10; unit++) {
        // Matches event byte 1 against byte 8 of each 12-byte unit record for the 16 units; no
        // match gives an empty string.
        if (eventQueue[eventIndex * 6 + 1] == unitStats[0 + unit * 12 + 8]) {
            // For the side that is not the home side, the shared message is returned instead of a
            // unit name.
            if (side != GameState.home.index) {
              return message;
            }
            return new StringBuffer().append(labelTable[side][unit]).append(" ").toString();
        }
    }
    return result;
}

public static void normalizeBoard(int row) {
    int slots;
    slots = extraSlots;
    // Extra slots holding a main index are logged and parked at 43 plus their position, and values
    // 11-31 reset to their own index; values of 32 or more are left alone.
    for (int index = 0; index < 5; index++) {
        if (board[11 + index] < 11) {
            captured[3 - slots] = board[11 + index];
            discards[6 - extraSlots] = board[11 + index];
            extraSlots--;
            board[11 + index] = (byte) (43 + index);
        } else if (board[11 + index] < 32) {
            board[11 + index] = (byte) (11 + index);
        }
    }
    // Main slots that pointed into the extra group are logged, then every main slot is reset to
    // its own index.
    for (int slot = 0; slot < 11; slot++) {
        if (board[slot] > 10) {
            discards[3 - slots] = board[slot];
            slots--;
        }
        board[slot] = (byte) slot;
    }
}

private static final void drawMarker(int x, int y) {
    focusUnit.drawParts(painter, 0, x, y, 0, 0, 0);
}

private static void loadBoard(boolean blit) {
    short[] snapshot = null;
    int savedWidth = 0;
    int savedHeight = 0;
    if (!needsRedraw2) {
        return;
    }
    painter.setClip(0, 0, 176, 208);
    if (demoMode && !actionCancelled) {
        updateViewport(anchorX, anchorY);
        drawSprites();
    }
    // If loading fails, snapshot stays null and nothing is blitted.
    try {
        loadImage(lookupString(403), 0);
        snapshot = new short[bufferSpan];
        // Copied so the blit below uses the buffer as it was right after this load.
        System.arraycopy(copyBuffer, 0, snapshot, 0, bufferSpan);
        savedWidth = bufferWidth;
        savedHeight = bufferHeight;
    } catch (Exception exception) {
        // Image load failed, ignore
    }
    if (blit && snapshot != null) {
        painter.setClip(0, 0, 176, 208);
        // Draws the image at every even y down the 208-pixel screen.
        for (int y = 0; y < 208; y += 2) {
            Assets.drawBitmap(
                painter, snapshot, 0,
                savedWidth, 0, y, savedWidth, savedHeight, true);
        }
    }
}

private static void drawDialog(int textId, boolean showRight, boolean showLeft) {
    if (!needsRedraw2) {
        return;
    }
    drawScreenFrame(0, 0);
    drawTextAt(painter, textId, 52, 3, 0, 1, 0);
    if (showRight) {
        Menu.instance.sprites.drawImage(painter, 7, 0, 128, 194, 0, 0);
        int rightId = stage2 == 114 ? 0 : 182;
        int rightWidth = stringWidth(lookupString(rightId), 1);
        drawTextAt(painter, rightId, 156 + (rightWidth >> 1), 200, 1, 2, 0);
    }
    if (showLeft) {
        Menu.instance.sprites.drawImage(painter, 6, 0, 0, 194, 0, 0);
        int leftId = stage2 == 51 && !demoMode ? 20 : (stage2 == 120 ? 14 : 181);
        int leftWidth = stringWidth(lookupString(leftId), 1);
        drawTextAt(painter, leftId, 20 - (leftWidth >> 1), 200, 1, 0, 0);
    }
}

private static void drawScreenFrame(int x, int y) {
    int mode = 0;
    if (stage2 == 3
        || (stage2 == 124 && demoMode) || (stage2 == 121 && demoMode)) {
        mode = 1;
    }
    Menu.instance.prepareFrame(mode, false);
    Menu.instance.sprites.draw(painter, x, y, false, false,
        Menu.instance.colorOffset, 0);
}

private static void drawLocalizedText(int textId, int x, int y, int width, int height, int color) {
    drawTextBar(lookupString(textId), x, y, width, height, color);
}

// Fills the bar and scrolls the text 3 pixels left per call, restarting at the right edge.
private static void drawTextBar(String text, int x, int y, int width, int height, int color) {
    clipLeft = x;
    clipRight = x + width - 2;
    painter.setColor(color);
    painter.fillRect(x, y, width, height);
    // The centred flag is set only for this one drawText call.
    centered = true;
    cachedX = drawText(painter, text, cachedY, y + height / 2, 1, 4, 1);
    centered = false;
    // cachedY is the ticker's x position and cachedX the drawn width; the text restarts at 176
    // once its right end passes x.
    cachedY -= 3;
    if (cachedY + cachedX < x) {
        cachedY = 176;
    }
}

private static int measureLocalizedText(int textId, int x, int y, int lineHeight, int reserved, int anchor, int style, int maxLines) {
    String text = lookupString(textId);
    return drawWrappedText(text, x, y, lineHeight, reserved, anchor, style, maxLines);
}

private static int drawWrappedText(String text, int x, int y, int lineHeight, int reserved, int anchor, int style, int maxLines) {
    // Draws as well as counting lines; reserved is not used.
    return wrapAndDrawText(text, x, y, lineHeight, anchor, style, maxLines, false, false);
}

private static int wrapAndDrawText(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines, boolean splitAtSpace, boolean keepLineHeight) {
  int textWidth = measureWidth(text);
  int clipWidth = x;
  // Anchor bit 2 means right-aligned and bit 1 centred, so this finds the text's left edge, never
  // less than 2, before wrapping at 172.
  if ((anchor & 2) != 0) {
    clipWidth -= textWidth;
  } else if ((anchor & 1) != 0) {
    clipWidth -= textWidth >> 1;
  }
  if (clipWidth < 2) {
    clipWidth = 2;
  }
  text = fitText(text, clipWidth, 172);
  if (!keepLineHeight) {
    // Line height is scaled by 4/3 unless keepLineHeight is set; 7 becomes 9.
    lineHeight = lineHeight * 4 / 3;
  }
  if (text == null) {
    return 0;
  }
  int _len = text.length();
  int _idx = 0;
  int _row = 0;
  int _pair = 0;
  while (_idx < _len) {
    int _nextDelim;
    if ((_nextDelim = text.indexOf(splitAtSpace ? ' ' : '^', _idx)) == -1) {
      _nextDelim = _len;
    }
    if (y > 0 && y < 208) {
      String _line = text.substring(_idx, _nextDelim);
      if (stage2 == 119 || stage2 == 121 || stage2 == 113 || stage2 == -1) {
        // On the second '-' line of a text longer than 300 characters, the application property is
        // appended.
        if (_pair == 1 && stage2 != 121 && text.length() > 300 && _line != null && !_line.equals("") && _line.trim().charAt(0) == '-') {
          _line = new StringBuffer().append(_line).append(" ").append(((MIDlet) GloftRF08.instance).getAppProperty(lookupString(378))).toString();
        }
        painter.setColor(0x00ffffff);
        // Lines starting with '-' are highlighted
        if (_line.length() != 0 && _line.charAt(0) == '-') {
          painter.setColor(0x00ffff00);
          _line = _line.substring(1, _line.length());
        }
      }
      if (stage2 != 119 && stage2 != 121 && stage2 != 113 && stage2 != -1) {
        int _spare = 0;
        if (maxLines == -1) {
          drawText(painter, _line, x, y, 1, anchor, style);
        } else if (y >= labelY && y <= labelY + lineHeight * (maxLines - 1)) {
          drawText(painter, _line, x, y, 1, anchor, style);
        }
      } else if (y >= 54 && y <= 160 - fontMetrics[1] * 2) {
        if (stage2 != 119 && stage2 != 113) {
          if (stage2 == -1) {
            drawText(painter, _line, x, y, 1, 0, 1);
          } else {
            drawText(painter, _line, x, y, 1, 0, 1);
          }
        } else {
          drawText(painter, _line, x, y, 1, 1, 1);
        }
      }
    }
    String _line;
    if ((stage2 == 119 || stage2 == 121 || stage2 == 113 || stage2 == -1) && (_line = text.substring(_idx, _nextDelim)) != null && !_line.equals("") && _line.trim().charAt(0) == '-') {
      _pair++;
    }
    // Lines off screen are skipped but still advance y and count toward the result.
    y += lineHeight;
    _idx = _nextDelim + 1;
    _row++;
  }
  // Number of lines, including those not drawn.
  return _row;
}

private static int drawLinesList(String text, int startY) {
    if (labels2 == null) {
        // Lines are split once and cached, so textLines must be reset to null before new text is
        // shown.
        if (stage2 == 121) {
            labels2 = splitLines(fitText(text, 18, 174));
        } else {
            labels2 = splitLines(text);
            if (titleText == null) {
                titleText = ((MIDlet) GloftRF08.instance).getAppProperty(lookupString(378));
            }
            StringBuffer buffer = new StringBuffer();
            String[] lines = labels2;
            // Appends the application property to the fifth line, so this text needs at least five
            // lines.
            lines[4] = buffer.append(lines[4]).append(titleText).toString();
        }
    }
    int y = startY;
    for (int line = 0; line < labels2.length; line++) {
        y += 12;
        // Only lines from 62 through 131 are drawn, 12 pixels apart.
        if (y >= 62) {
            if (y > 131) {
                break;
            }
            if (labels2[line].indexOf('-') == 0) {
                drawText(painter, labels2[line].substring(1, labels2[line].length()), stage2 == 121 ? 18 : 88, y, 1, stage2 == 121 ? 0 : 1, 0);
            } else {
                drawText(painter, labels2[line], stage2 == 121 ? 18 : 88, y, 1, stage2 == 121 ? 0 : 1, 0);
            }
        }
    }
    return labels2.length;
}

// Splits the text at each '^'.
private static String[] splitLines(String text) {
    int count = 0;
    int length = text.length();
    int indexOf;
    // Counts '^'-separated parts; a trailing '^' adds none, so "a^b" and "a^b^" both give 2 and an
    // empty string gives 0.
    for (int start = 0; start < length; start = indexOf + 1) {
        indexOf = text.indexOf('^', start);
        count++;
        if (indexOf == -1) {
            break;
        }
    }
    String[] lines = new String[count];
    int start = 0;
    int next = 0;
    int index = 0;
    while (next < length) {
        int end;
        // No further '^' yields -1, which is below start, so the last part runs to the end.
        if ((end = text.indexOf('^', next)) < start) {
            end = length;
        }
        lines[index] = text.substring(start, end);
        start = next = end + 1;
        index++;
    }
    return lines;
}

public static void drawResultPanel(int progress, int total) {
    if (progress == 0) {
        return;
    }
    painter.setClip(0, 0, 176, 208);
    if (needsRedraw2) {
        drawPanel(29238);
        needsRedraw2 = false;
    }
    drawFramedSprite(0x13, 0x63, 0x8a, 0x2a, 4, 0x6c6973,
            0xd2d2d6);
    drawTextAt(painter, 218, 88, 114, 1, 5, 1);
    if (progress != 0) {
        drawProgressBar(48, 128, 80, progress, total);
    }
}

private static void drawSummary() {
  if (frame == 0) {
    return;
  }
  painter.setClip(0, 0, 176, 208);
  if (compactBar) {
    drawPanel(0);
    painter.drawImage(background, 88, 80, 1 | 16);
    // In compact mode the bar starts 26 of 56 steps in.
    drawProgressBar(58, 156, 60, frame + 26, 56);
    return;
  }
  if (clearPending) {
    drawPanel(29238);
    clearPending = false;
  }
  drawFramedSprite(0x13, 0x63, 0x8a, 0x2a, 4, 0x6c6973,
      0xd2d2d6);
  drawTextAt(painter, 218, 88, 114, 1, 5, 1);
  if (frame != 0) {
    drawProgressBar(48, 128, 80, frame, 30);
  }
}

private static String fitText(String text, int x, int limit) {
    String result;
    result = text;
    // Wraps only when the text would pass limit; with x 18 and limit 174 lines get 156 pixels.
    if (x + measureWidth(text) > limit) {
        result = insertBreaks(text, limit - x);
    }
    return result;
}

// Width of the widest '^'-separated line.
private static int measureWidth(String text) {
    int pos = 0;
    int start = 0;
    int maxWidth = 0;
    if (text.indexOf('^') == -1) {
        return stringWidth(text, 1);
    }
    for (; pos < text.length(); pos++) {
        if (text.charAt(pos) != 94 && pos != text.length() - 1) continue;
        String line = "";
        int end = text.charAt(pos) == '^' ? pos : pos + 1;
        if (start < end) {
            line = text.substring(start, end);
        }
        int width = stringWidth(line, 1);
        if (maxWidth < width) {
            maxWidth = width;
        }
        start = pos + 1;
    }
    return maxWidth;
}

// Joins single '^' breaks, then breaks the text again at spaces so each line fits maxWidth.
private static String insertBreaks(String text, int maxWidth) {
    String result = "";
    int start = 0;
    int end = 1;
    int pos = 0;
    while (pos < text.length()) {
        // A lone '^' that is neither first nor last is removed, and a space is put in only when
        // neither neighbour is a space; a double '^^' is kept as a break.
        if (pos != 0 && pos != text.length() - 1 && text.charAt(pos - 1) != 94 && text.charAt(pos) == 94 && text.charAt(pos + 1) != 94) {
            String head = text.substring(0, pos);
            String tail = text.substring(pos + 1, text.length());
            String joint = "";
            if (text.charAt(pos - 1) != 32 && text.charAt(pos + 1) != 32) {
                joint = " ";
                // Skips the inserted space so the scan resumes at the old next character.
                pos++;
            }
            text = new StringBuffer().append(head).append(joint).append(tail).toString();
            continue;
        }
        ++pos;
    }
    int n = 0;
  do {
    int lineWidth;
    // Grows the line until it reaches maxWidth or meets a '^'; the text needs at least two
    // characters here.
    if ((lineWidth = stringWidth(text.substring(start, end), 1)) < maxWidth && text.charAt(end) != '^')
    {
      ++end;
    } else {
      if (text.charAt(end) != '^') {
        if (text.charAt(end) == ' ') {
          --end;
        }
        // Backs up to the last space so words are not split, unless the line has no space at all.
        while (end >= 0 && text.charAt(end) != ' ' && text.substring(start, end).indexOf(' ') != -1) {
          --end;
        }
      }
      result = new StringBuffer().append(result).append(text.substring(start, end)).append("^").toString();
      start = end + 1;
      end = start + 1;
    }
  } while (end < text.length());
    int length = text.length();

    return new StringBuffer().append(result).append(text.substring(start, length)).toString();

}

private static void drawDetails() {
    if (frame == 0) {
        return;
    }
    drawPanel(5133);
    drawFramedSprite(14, 45, 146, 125, 4, 7104883,
            13816534);
    Menu.instance.sprites.drawImage(painter, 27, 0, 33, 53, 0, 0);
    drawTextAt(painter, 154, 88, 53 + fontMetrics[1] / 2 - 2, 1, 1, 0);
    int index = selection[0];
    String text = insertBreaks(lookupString(219 + index), 138);
    drawWrappedText(text, 88, 118, 7, 1, 1, 1, -1);
    if (lastDepth == 2) {
        drawTextAt(painter, 46, 88, 155, 1, 1, 1);
    } else if (lastDepth == 6) {
        drawTextAt(painter, 44 + GameState.drillType, 88, 155, 1, 1, 1);
    } else if (frame < 7) {
        if (labels3[0] != null) {
            drawText(painter, new StringBuffer().append(labels3[0]).append(" ").append(lookupString(324)).append(" ").append(labels3[1]).toString(), 88, 155, 1, 1, 1);
        }
    } else if ((frame - 7) / 3 < 11) {
        drawText(painter, labelTable[0][(frame - 7) / 3], 88, 155, 1, 1, 1);
    }
    drawProgressBar(48, 164, 80, frame, 38);
    if (mapData == null || index >= mapData.length || mapData[index] == null) {
        return;
    }
    // Sprites are drawn only when the description fits in four lines.
    if (countLines(text) <= 4) {
        for (int item = 0; item < mapData[index].length; item++) {
            Assets.factions[mapData[index][item][0]].draw(
                    painter, mapData[index][item][3] * 176 / 176, (readInt16(mapData[index][item], 4) - 33) * 208 / 220 + 11,
                    mapData[index][item][6] == 1, false, readInt16(mapData[index][item], 1), mapData[index][item][7]);
        }
    } else {
        return;
    }
}

private static void drawProgressBar(int x, int y, int width, int value, int max) {
  painter.setClip(0, 0, 176, 208);
  if (compactBar) {
    painter.setColor(0x172056);
    painter.fillRect(x, y + 2, width, 1 + (compactBar ? 1 : 0));
    painter.setColor(0xff7700);
    if (value > max) {
      value = max;
    }
    // The value is clamped to max first, so the fill never exceeds width.
    painter.fillRect(x, y + 2, value * width / max, 1 + (compactBar ? 1 : 0));
    painter.setColor(0xcccccc);
    painter.drawRect(x - 2, y, width + 3, 4 + (compactBar ? 1 : 0));
    return;
  }
  painter.setColor(0xffffff);
  painter.fillRect(x, y, width, 4);
  painter.setColor(0);
  painter.drawRect(x, y, width - 1, 3);
  painter.setColor(0xff7700);
  if (value > max) {
    value = max;
  }
  // The fill sits inside the 1-pixel border, hence 2 pixels narrower.
  painter.fillRect(x + 1, y + 1, value * width / max - 2, 2);
}

private static void drawPanel(int frameId, int x, int y, String text, int font, int style, int anchor, boolean withBadge, boolean withActor) {
    int textTop;
    painter.setClip(0, 0, 176, 208);
    if (withBadge) {
        Menu.instance.sprites.drawImage(painter, frameId, 0, x, y, 0, 0);
        Menu.instance.sprites.drawImage(painter, 0x0a, 0, x + 29, y + 1, 0, 0);
    } else {
        Menu.instance.sprites.drawImage(painter, frameId, 0, x + 20, y + 1, 0, 0);
    }
    // Font 1 sits 3 pixels below y, other fonts 4.
    textTop = y + (font == 1 ? 3 : 4);
    // Centred text ignores x and uses the screen centre, 88.
    if ((anchor & 1) != 0) {
        drawText(painter, text, 88, textTop, font, anchor, style);
    } else {
        drawText(painter, text, x, textTop, font, anchor, style);
    }
    if (withActor) {
        drawActor(88, textTop - 2, 50, 1, 0);
    }
}

	private static void drawTitle(int index) {
		String text = lookupString(index);

		painter.setClip(0, 60, 176, 31);

		// After frame 5 the band shrinks 3 px a frame for frames 18 to 22, so 15 px in all. From
		// frame 23 the line leaves at 88 px a frame.
		if (animStep2 < 23) {
			painter.setColor(0xFFFFFF);
			painter.drawLine(0, 60 + highlightY, animStep2 * 36, 60 + highlightY);
			painter.drawLine(176 - (animStep2) * 36, 89 - highlightY, 176, 89 - highlightY);
		} else {
			painter.setColor(0xFFFFFF);
			painter.drawLine(columnWidth, 60 + highlightY, 176, 60 + highlightY);
		}

		if (animStep2 > 4) {
			if (GameState.matchState == 0) {
				if (GameState.phase >= 3 && GameState.phase <= 8 && gameMode != 99) {
					// Frame 5 is the only frame on which the sound plays, so it plays once per
					// title.
					if (animStep2 == 5) {
						playSound(4);
					}
				}
			}

			painter.setColor(0xFFA400);
			painter.fillRect(0, 61 + highlightY, 176, 28 - highlightY * 2);

			painter.setClip(0, 46, 176, 208);

			if (animStep2 < 17) {
				focusFrame.drawParts(painter, 0, 128, 46, 0, 0, 0);
			}

			if (animStep2 < 18) {
				drawText(painter, text, 65, 71, 0, 1, 0);

			}

			if (animStep2 > 17 && animStep2 < 23) {
				highlightY += 3;
			}

			if (animStep2 > 22) {
				columnWidth += 176 >> 1;
			}

		}

		animStep2++;
	}

	private static void drawBoard2() {
		if (GameState.phase != 1) {
			// Shrinks the height left by the previous call to three quarters. With a font height
			// of 12, the reset below gives 39 and this gives 29.
			rowHeight = (rowHeight * 3) / 4;
		}


		if (lastDepth == 2) {
			return;
		}

		painter.setClip(0, 0, 176, 208);
		int rowY;

		drawPanel(150, rowHeight, 47, 0xFFA400);

		
		// animStep2 has already been advanced by drawPanel at this point.
		if (animStep2 > 4 && animStep2 < 42) {
			rowY = 151 + (rowHeight >> 1);

			// Phase 1 lifts the row by 3 px so the status line fits below it.
			rowY -= (GameState.phase == 1) ? 3 : 
				0;

			drawIconB(GameState.leftSide, 46, rowY, 16);
			drawFrame(painter, 46, rowY, 0, 16);

			drawIconB(GameState.rightSide, 117, rowY, 16);
			drawFrame(painter, 117, rowY, 0, 16);

			drawText(painter, labels5[GameState.leftSide], 39, rowY, 0, 6, 0);
			drawText(painter, labels5[GameState.rightSide], 137, rowY, 0, 4, 0);
			// during phase 1 the score of the team not in play blinks
			if ((GameState.phase != 1 || GameState.activeSide == GameState.leftSide || GameState.blinkTimer % 6 < 3)) {
				// flagZ swaps which team's score appears on the left.
				GameState side = flagZ ? GameState.home : GameState.away;
				drawText(painter, side.score + "", 80, rowY, 0, 6, 0);
			}

			if (GameState.phase != 1 || GameState.activeSide == GameState.rightSide || GameState.blinkTimer % 6 < 3) {
				GameState side = flagZ ? GameState.away
						: GameState.home;
				drawText(painter, side.score + "", 97, rowY, 0, 4, 0);
			}

			drawText(painter, "-", 88, rowY, 0, 5, 0);

			if (GameState.phase == 1) {
				rowY += fontMetrics[1];

				drawText(painter, statusText, 88, rowY, 1, 1, 0);
			}

		}

		// The reset happens after drawing, so the next call starts from three text lines.
		rowHeight = ((fontMetrics[1] * 3)) + 3;

	}

	private static void drawPrompt(int index, int duration) {
		lookupString(index);

		drawResultText();

	}

	private static void drawResultText() {
		clearScreen();

		if (GameState.matchState != 3) {
			messageText = fitText(messageText, 50, 174);
			int numLines;

			// Beyond three lines the panel grows to the line count, plus 6 px of padding.
			if ((numLines = countLines(messageText)) > 3) {
				rowHeight = fontMetrics[1] * numLines + 6;
			}
		}

		drawPanel(145, rowHeight + 3, 35, 0xFFA400);

		if (animStep2 > 4 && animStep2 < 30) {
			if (rowCount2 != extraSlots) {

				drawBars(0, animStep2 < 17 ? 3 : 0);

			} else {
				drawWrappedText(messageText, 50, 150, 7, 1, 0, 0, -1);
			}

			drawMarker(5, 141 + rowHeight - 45);

		}

		rowHeight = ((fontMetrics[1] * 3)) + 6;

	}

	private static void drawBars(int type, int column) {
		drawIconA(type, 50, 156);
		painter.setColor(0xCCCCCC);
		for (int i = 0; i < rowCount2 - extraSlots; i++) {
			painter.setClip(50, 151, 126, rowHeight + 5);

			painter.setColor(column == 3 ? 0xFF6600 : 0x009900);
			int color = column == 3 ? 0xFF6600 : 0x009900;
			int y = 165 + i * 13;

			// In column 0 the marker points up; in other columns it points down.
			Assets.fillTriangle(painter, 188, y - (column == 0 ? 0 : 5), 197, y
					- (column == 0 ? 0 : 5), 192, y
					- (column == 0 ? 5 : 0), color);

			// Row i reads discards[i + column + 3 - rowCount2]. The index must stay in range for
			// all rowCount2 - extraSlots rows.
			drawText(painter, labelTable[0][discards[i + column + 3
					- rowCount2]], 70, 166 + levelOffsets[1] + i * 13,
					1, 3, column == 3 ? 1 : 0);

		}

	}

	private static void drawMeter(int x, int y, int type, int level) {
		int color = type == 0 ? 0x0000FF : 0xFFFF00;
		// 6144 is 0x1800 and changes only the green byte. After nine cells blue reaches 0x00D8FF
		// and yellow 0xFF2700, with no carry into other bytes.
		int ofs = type == 0 ? 6144 : -6144;
		painter.setClip(x - 1, y - 1, 63, 7);
		for (int i = 0; i < 10; i++) {
			if (i < level) {
				painter.setColor(color + i * ofs);
				painter.fillRect(x + i * 6, y, 5, 5);
			}
			painter.setColor(0x000000);
			painter.drawLine(x + i * 6, y, x + i * 6, y + 5 - 1);
			painter.drawLine(x + i * 6 + 5, y, x + i * 6 + 5, y + 5 - 1);
		}
		painter.setColor(0x000000);
		painter.drawLine(x + 61 - 1, y - 1, x + 61 - 1, y + 5);

		painter.drawRect(x - 1, y - 1, 60, 6);
		painter.setClip(0, 0, 176, 208);
	}

	private static void drawRows(Painter g1, int x, int y, int level, int t,
			int[] values) {
		int table = Menu.instance.sprites.frameCount(4);
		g1.setClip(0, 0, 176, 208);
		// screen 101 shows a scrolling window of seven rows
		for (int level_ = 0 + (stage2 == 101 ? cameraX3 : 0); level_ < (stage2 == 101 ? cameraX3 + 7 : level); level_++) {
			if (blinking && stage2 == 101 && level_ == 3) {
				continue;
			}
			int textY = y + fontMetrics[1] / 3 + 2;
			if (level_ == difficulty2) {
				// The highlight animation advances one frame every two cycles.
				Menu.instance.sprites.drawImage(g1, 4, (frame >> 1)
						% table, 12, y, 0, 0);
			} else if (stage2 == 101 && level_ == 3) {
				Menu.instance.sprites.drawImage(g1, 5, 0, 12, y, 0, 0);
			} else {
				Menu.instance.sprites.drawImage(g1, 2, 0, 12, y, 0, 0);
			}
			drawTextAt(g1, values[level_], x, textY, 1, 0, t == level_ ? 0 : 0);
			boolean specialRow = stage2 == 101 && level_ == 3;
			if (specialRow && !exiting) {
				// alternate between the saved image and the redrawn background
				if (frameTime % 7 < 4) {
					Assets.drawBitmap(g1, savedBuffer, 0, savedWidth, x
							+ bestScore + 105, textY - 1, savedWidth,
							savedHeight, true);
				} else {
					g1.setClip(x + bestScore + 105, textY - 1, 21, 12);
					Assets.drawBitmap(g1, backgroundTiles[0], 0, 352, 0, 0, 176,
							208, true);
					Assets.drawBitmap(g1, backgroundTiles[1], 0, 352, 88, 0, 176,
							208, true);
					Assets.drawBitmap(g1, backgroundTiles[2], 0, 352, 0, 104, 176,
							208, true);
					Assets.drawBitmap(g1, backgroundTiles[3], 0, 352, 88, 104, 176,
							208, true);
				}

			}

			y += 19;
		}

		cacheIndex = difficulty2;
	}

	private static void drawOutline(int x, int y, int w, int h, int d, int color) {
		painter.setClip(0, 0, 176, 208);
		painter.setColor(color);
		// Cutting each corner by d gives an octagon. Each edge is drawn twice, the second line one
		// pixel outward, for a 2 px border.
		painter.drawLine(x + d, y, x + w, y);
		painter.drawLine(x + d + 1, y - 1, x + w - 1, y - 1);
		painter.drawLine(x + d, y, x, y + d);
		painter.drawLine(x + d - 1, y, x, y + d - 1);
		painter.drawLine(x, y + d, x, y + h);
		painter.drawLine(x - 1, y + d + 1, x - 1, y + h - 1);
		painter.drawLine(x, y + h, x + d, y + d + h);
		painter.drawLine(x, y + h + 1, x + d - 1, y + d + h);
		painter.drawLine(x + w, y, x + w + d, y + d);
		painter.drawLine(x + w + 1, y, x + w + d, y + d - 1);
		painter.drawLine(x + w + d, y + d, x + w + d, y + h);
		painter.drawLine(x + w + d + 1, y + d + 1, x + w + d + 1, y + h - 1);
		painter.drawLine(x + w + d, y + h, x + w, y + h + d);
		painter.drawLine(x + w + d, y + h + 1, x + w + 1, y + h + d);
		painter.drawLine(x + d, y + h + d, x + w, y + h + d);
		painter.drawLine(x + d + 1, y + h + d + 1, x + w - 1, y + h + d + 1);
		painter.setColor(0x545151);
		painter.setClip(0, 0, 176, 208);
	}

	private static void drawFrame(int x, int y, int w, int h, int d, int color,
			boolean toggle) {
		// toggle shrinks the box by 4 px on every side.
		if (toggle) {
			x += 4;
			y += 4;
			w -= 8;
			h -= 8;
		}
		painter.setClip(0, 0, 176, 208);
		painter.setColor(color);
		painter.fillRect(x + d, y, w - d, h + d);
		painter.fillRect(x, y + d, w + d, h - d);
		Assets
				.fillTriangle(painter, x + d, y, x, y + d, x + d, y + d,
						color);
		Assets.fillTriangle(painter, x, y + h, x + d, y + h, x + d, y + h + d,
				color);
		Assets.fillTriangle(painter, x + w, y, x + w, y + d, x + w + d, y + d,
				color);
		Assets.fillTriangle(painter, x + w, y + h + d, x + w, y + h, x + w + d, y
				+ h, color);
		painter.drawLine(x + d, y, x + w, y);
		painter.drawLine(x + d + 1, y - 1, x + w - 1, y - 1);
		painter.drawLine(x + d, y, x, y + d);
		painter.drawLine(x + d - 1, y, x, y + d - 1);
		painter.drawLine(x, y + d, x, y + h);
		painter.drawLine(x - 1, y + d + 1, x - 1, y + h - 1);
		painter.drawLine(x, y + h, x + d, y + d + h);
		painter.drawLine(x, y + h + 1, x + d - 1, y + h + d);
		painter.drawLine(x + w, y, x + w + d, y + d);
		painter.drawLine(x + w + 1, y, x + w + d, y + d - 1);
		painter.drawLine(x + w + d, y + d, x + w + d, y + h);
		painter.drawLine(x + w + d + 1, y + d + 1, x + w + d + 1, y + h - 1);
		painter.drawLine(x + w + d, y + h, x + w, y + h + d);
		painter.drawLine(x + w + d, y + h + 1, x + w + 1, y + h + d);
		painter.drawLine(x + d, y + h + d, x + w, y + h + d);
		painter.drawLine(x + d + 1, y + h + d + 1, x + w - 1, y + h + d + 1);
		painter.setColor(0x545151);
		painter.setClip(0, 0, 176, 208);
	}

	private static void drawGauge(int x, int y, int r, boolean c) {
		xPoints[0][3] = xPoints[0][0] = x;
		mapTiles[0][0] = y - r;

		// cosScale and sinScale are 8-bit fixed point (value / 256). With r 36 and cosScale 222,
		// the offset is 31 px.
		xPoints[0][2] = xPoints[0][1] = x + (r * cosScale >> 8);
		mapTiles[0][5] = mapTiles[0][1] = y - (r * sinScale >> 8);

		mapTiles[0][4] = mapTiles[0][2] = y + (r * sinScale >> 8);
		mapTiles[0][3] = y + r;

		xPoints[0][5] = xPoints[0][4] = x - (r * cosScale >> 8);

		drawTextAt(painter, 82 + (c ? 2 : 0), xPoints[0][0], mapTiles[0][0]
				- fontMetrics[1] + levelOffsets[1], 1, 1, 1);
		drawTextAt(painter, 80, xPoints[0][0] + 36 - 4, mapTiles[0][1]
				- fontMetrics[1], 1, 2, 1);
		drawTextAt(painter, 331, xPoints[0][0] + 36 - 4, mapTiles[0][2]
				+ (fontMetrics[1] >> 1), 1, 2, 1);
		drawTextAt(painter, 83, xPoints[0][3], mapTiles[0][3], 1, 1, 1);

		drawTextAt(painter, 332, xPoints[0][0] - 36 + 4, mapTiles[0][4] + 7, 1, 0, 1);
		drawTextAt(painter, 81 + (c ? 0 : 4), xPoints[0][0] - 36 + 4, mapTiles[0][5]
				- fontMetrics[1], 1, 0, 1);

		painter.setColor(0x6B6973);
		painter.setClip(0, 0, 176, 208);
		// Fans triangles from vertex 0 to fill the hexagon, whose vertices run top, upper right,
		// lower right, bottom, lower left, upper left.
		for (int i = 1; i < xPoints[0].length - 1; i++) {
			Assets.fillTriangle(painter, xPoints[0][0], mapTiles[0][0], xPoints[0][i],
					mapTiles[0][i], xPoints[0][i + 1], mapTiles[0][i + 1],
					0x6B6973);
		}
		painter.setColor(0xBFC1BF);
		// Joins each vertex to the opposite one (i and i + 3), so this assumes six vertices.
		for (int i = 0; i < (xPoints[0].length >> 1); i++) {
			painter.drawLine(xPoints[0][i], mapTiles[0][i], xPoints[0][i + 3],
					mapTiles[0][i + 3]);
		}
	}

	private static void drawHand(int x, int y, int size, byte[] a, int t, int p) {
		byte[] offsets = null;
		// Compares array identity, not contents. Only the first two entryAttrs rows use itemSlots.
		if (a == entryAttrs[0] || a == entryAttrs[1]) {
			offsets = itemSlots;
		} else {
			offsets = offsetsC;
		}

		// Each value pulls its vertex in by (4 - value) * size, so 4 puts the vertex on the centre
		// and 0 gives the full radius.
		byte top = a[offsets[0] + t];
		byte bottom = a[offsets[1] + t];
		byte upperLeft = a[offsets[2] + t];
		byte upperRight = a[offsets[3] + t];
		byte lowerRight = a[offsets[4] + t];
		byte lowerLeft = a[offsets[5] + t];

		xPoints[p][0] = x;
		mapTiles[p][0] = y - (4 - top) * size;

		xPoints[p][1] = x + ((4 - upperRight) * size * cosScale >> 8);
		mapTiles[p][1] = y - ((4 - upperRight) * size * sinScale >> 8);

		xPoints[p][2] = x + ((4 - lowerRight) * size * cosScale >> 8);
		mapTiles[p][2] = y + ((4 - lowerRight) * size * sinScale >> 8);

		xPoints[p][3] = x;
		mapTiles[p][3] = y + (4 - bottom) * size;

		xPoints[p][4] = x - ((4 - lowerLeft) * size * cosScale >> 8);
		mapTiles[p][4] = y + ((4 - lowerLeft) * size * sinScale >> 8);

		xPoints[p][5] = x - ((4 - upperLeft) * size * cosScale >> 8);
		mapTiles[p][5] = y - ((4 - upperLeft) * size * sinScale >> 8);

		painter.setColor(0xFF6C0C);
		// Loop bounds come from row 0, so every row of xPoints and mapTiles must have the same
		// length.
		for (int i = 1; i < xPoints[0].length - 1; i++) {
			painter.fillTriangle(xPoints[p][0], mapTiles[p][0], xPoints[p][i],
					mapTiles[p][i], xPoints[p][i + 1], mapTiles[p][i + 1]);
		}
		painter.setColor(0xBFC1BF);
		for (int i = 0; i < xPoints[p].length; i++) {
			painter.drawLine(xPoints[p][i], mapTiles[p][i], x, y);
		}
		painter.setColor(0xFFFFFF);
		for (int i = 0; i < xPoints[0].length; i++) {
			// The modulo closes the outline from the last vertex back to the first.
			painter.drawLine(xPoints[p][i % xPoints[0].length], mapTiles[p][i
					% xPoints[0].length], xPoints[p][(i + 1)
					% xPoints[0].length], mapTiles[p][(i + 1)
					% xPoints[0].length]);
		}

	}

	private static void drawDot(int x, int y, int dot, int border) {
		painter.setColor(dot);
		painter.fillRect(x, y, 3, 3);

		painter.setColor(border);

		// The border lines stop short of the corners, so the 3x3 dot gets rounded corners.
		painter.drawLine(x - 1, y, x - 1, y + 2);
		painter.drawLine(x + 3, y, x + 3, y + 2);

		painter.drawLine(x, y - 1, x + 2, y - 1);
		painter.drawLine(x, y + 3, x + 2, y + 3);

	}

	public static int abs(int a) {
		// Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
		if (a < 0) {
			return -a;
		} else {
			return a;
		}
	}

	private static void scrollBanner(int stop, int y, int show, int wait,
			int hide) {
		// The line slides in from the right, halving the gap toward stop each frame. After a short
		// gap it is pinned at stop, then slides off to the right.
		if (animStep2 - show < wait + 1 && animStep2 - show >= 0) {

			painter.setClip(0, y - 1, 176, 2);

			painter.setColor(0xFFFFFF);

			painter.drawLine(176 - columnWidth, y, 176 - columnWidth + 70, y);

			if (176 - columnWidth - 1 > stop) {
				columnWidth += (176 - stop) >> 1;
			}

		} else if (animStep2 - show > wait + 1 && animStep2 - show < wait + 3) {
			columnWidth = stop;
		} else if (animStep2 - show < wait + hide + 1 && animStep2 - show >= hide) {
			painter.setClip(0, y - 1, 176, 2);

			painter.setColor(0xFFFFFF);

			painter.drawLine(columnWidth, y, columnWidth + 70, y);

			if (columnWidth < 176) {
				columnWidth += (176 - stop) >> 1;
			}
		}

		animStep2++;
	}

	private static void drawPanel(int top, int height, int time, int color) {
		if (animStep2 > 20 + time) {
			return;
		}
		// For frames time-5 to time-1, highlightY grows by this step and the band's top and bottom
		// close in.
		int step = (height >> 1) / 4;

		painter.setClip(0, top, 176, height + 1);
		painter.setColor(0x000000);

		// Before time, two lines sweep in from opposite sides at 36 px a frame and cross the 176
		// px width in about five frames. After time, columnWidth moves 88 a frame, so the line
		// leaves in two frames.
		if (animStep2 < time) {

			painter.drawLine(0, top + highlightY, animStep2 * 36, top + highlightY);
			painter.drawLine(176 - (animStep2) * 36, top + height - highlightY, 176,
					top + height - highlightY);
		} else {
			painter.drawLine(columnWidth, top + height / 2, 176, top + height / 2);
		}

		if (animStep2 > 4) {

			painter.setColor(color);
			painter.fillRect(0, top + 1 + highlightY, 176, height - 1
					- (highlightY * 2));

			if (animStep2 > time - 6 && animStep2 < time) {
				highlightY += step;
			}

			if (animStep2 > time) {
				columnWidth += 176 >> 1;
			}

		}

		// animStep2 is shared with drawTitle and scrollBanner, so each animation must be drawn
		// only once per frame.
		animStep2++;

	}

	private static void setBounds(int x, int y, int w, int h) {
		animTick = x;
		lineCount = y;
		width = w;
		animFrame2 = h;

		// The top row is 60 px narrower than the bottom one, and the board's lower edge sits 5 px
		// above y + h.
		boardRight = animTick + 30;
		boardBottom = lineCount;

		cursorX = width - 60;
		bottomX = animTick;
		bottomY = lineCount + animFrame2 - 5;

		animOffsetA = width;
	}

	private static void drawColumns() {
		GameState player = GameState.teams[0];
		// Assumes every team has at least 11 units.
		for (int column = 0; column < 11; column++) {
			Unit unit = player.units[column];
			int type = unit.role;
			// Halves the forward depth around -16 before scaling by 32 for updateCamera. posY 16
			// gives depth 0.
			int depth = -16 + (unit.fieldX + 16) / 2;
			updateCamera(0, -(depth << 5), unit.fieldY << 5);
			Unit enemy = GameState.home.units[column];

			if (enemy.status == 0) {
				drawCursor(camX, camY, type, column == difficulty2
						&& (!finished || demoMode));
			}
		}

	}

	// projects a field position onto the perspective board
	private static void updateCamera(int side, int y, int bend) {
		y = side != GameState.leftSide && state2 == 4 ? 528 - y : y;
		// Maps y from 0..528 onto 0..(bottomY - boardBottom) rows. With a span of 100, y 264 gives
		// a 50. The span divides below, so setBounds must not leave bottomY equal to boardBottom
		// (h of 5).
		int a = y * (bottomY - boardBottom) * 2
				/ 1056;

		// Row width is interpolated from cursorX at the top edge (a 0) to animOffsetA at the
		// bottom edge (a equal to the span), which gives the narrowing perspective.
		int x = bend * ((animOffsetA * a + cursorX
				* ((bottomY - boardBottom) - a))
				/ (bottomY - boardBottom));

		int xx = x * 2 / 672;
		camX = (xx >> 1) + (width >> 1) + animTick;
		camY = boardBottom + a;
	}

   private static void drawSlot(int slot, int clipX, int clipY, int clipWidth, int clipHeight) {
      painter.setClip(clipX, clipY, clipWidth, clipHeight);
      // The panel and label are drawn only in state 4 and once cursorImage is loaded.
      if(cursorImage != null && state2 == 4) {
         Menu.screen.sprites.drawImage(painter, 27, 0, 80, 27, 0, 0);
         drawText(painter, labels3[slot], 113, 30, 1, 0, 0);
         drawIconA(slot, 92, 28);
      }

      painter.setColor(16777215);
      painter.setClip(clipX, clipY, clipWidth, clipHeight);
      painter.drawLine(boardRight, boardBottom, boardRight + cursorX, boardBottom);
      painter.drawLine(bottomX, bottomY, bottomX + animOffsetA, bottomY);
      painter.drawLine(boardRight, boardBottom, bottomX, bottomY);
      painter.drawLine(boardRight + cursorX, boardBottom, bottomX + animOffsetA, bottomY);

      // updateCamera overwrites camX and camY on every call, so each corner is copied out before
      // the next call replaces it.
      updateCamera(slot, 466, -84);
      int firstX = camX;
      int firstY = camY;
      updateCamera(slot, 528, -84);
      // The far end of each edge drops to bottomY for the active player and stays on boardBottom
      // for every other slot.
      painter.drawLine(firstX, firstY, camX, slot == GameState.activePlayer ? bottomY : boardBottom);
      updateCamera(slot, 466, 84);
      painter.drawLine(firstX, firstY, camX, camY);
      int secondX = camX;
      int secondY = camY;
      updateCamera(slot, 528, 84);
      painter.drawLine(secondX, secondY, camX, slot == GameState.activePlayer ? bottomY : boardBottom);

      updateCamera(slot, 360, -177);
      int thirdX = camX;
      int thirdY = camY;
      if(slot == GameState.activePlayer) {
         // The arc width is twice the distance to the centre, so the arc stays centred on (width
         // >> 1) + animTick. For example, with width 176, animTick 0 and thirdX 40, the width is
         // (88 - 65) * 2 = 46.
         painter.fillArc(thirdX + 25, thirdY - 5, ((width >> 1) + animTick - thirdX - 25) * 2, 10, 0, 180);
      } else {
         painter.fillArc(thirdX + 18, thirdY - 5, ((width >> 1) + animTick - thirdX - 18) * 2, 10, 0, -180);
      }

      updateCamera(slot, 528, -177);
      painter.drawLine(thirdX, thirdY, camX, slot == GameState.activePlayer ? bottomY : boardBottom);
      updateCamera(slot, 360, 177);
      painter.drawLine(thirdX, thirdY, camX, camY);
      int fourthX = camX;
      int fourthY = camY;
      updateCamera(slot, 528, 177);
      painter.drawLine(fourthX, fourthY, camX, slot == GameState.activePlayer ? bottomY : boardBottom);

      // Only one end arc is drawn per slot: the active player gets the lower half here and
      // returns, and every other slot gets the upper half.
      if(slot == GameState.activePlayer) {
         painter.fillArc((width >> 1) + animTick - 20, boardBottom - 10, 40, 20, 0, -180);
         return;
      }
      painter.fillArc((width >> 1) + animTick - 30, bottomY - 15, 60, 30, 0, 180);
   }

   private static void clearScreen() {
      if(!demoMode) {
         if(needsRedraw2) {
            painter.setColor(16777215);
            painter.setClip(0, 0, 176, 208);
            // The four tiles fill the quadrants of the 176x208 screen, offset by half of each side
            // (88 and 104).
            Assets.drawBitmap(painter, backgroundTiles[0], 0, 352, 0, 0, 176, 208, true);
            Assets.drawBitmap(painter, backgroundTiles[1], 0, 352, 88, 0, 176, 208, true);
            Assets.drawBitmap(painter, backgroundTiles[2], 0, 352, 0, 104, 176, 208, true);
            Assets.drawBitmap(painter, backgroundTiles[3], 0, 352, 88, 104, 176, 208, true);
         }
      }
   }

   private static void drawAnimatedPanel() {
      painter.setClip(0, 28, 176, 152);
      painter.setColor(14150576);
      painter.fillRect(0, 28, 176, 152);
      painter.setColor(14938544);
      painter.fillRect(0, 48, 176, 112);
      if(animFrame > 48) {
         painter.setColor(16736768);
         painter.drawLine(0, 28, 176, 28);
         painter.drawLine(0, 179, 176, 179);
         painter.setColor(0);
         painter.drawLine(0, 29, 176, 29);
         painter.drawLine(0, 180, 176, 180);
      }

      // horizontal wobble offsets for the title text
      byte[] wobble = new byte[]{(byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)-1, (byte)-2, (byte)-1};
      // The title text shows only on frames 9 to 43.
      if(animFrame < 44 && animFrame >= 9) {
         drawScreen(slotIndex, 0);
         wrapAndDrawText(new StringBuffer().append(lookupString(32 + slotIndex)).append(lookupString(351)).toString(), 88 + wobble[animFrame / 2 % 8], 54, 9, 1, 0, -1, false, true);
      }

      if(animFrame > 55) {
         showMessageAt(217, 28);
      }

      // Each call advances the timeline, so the border appears after frame 48 and the message
      // after frame 55.
      ++animFrame;
   }

   public static void resetOffsets() {
      animStep2 = 0;
      columnWidth = 0;
      highlightY = 0;
   }

   /**
    * Only the first marker is replaced, and text without the marker comes back unchanged. For
    * example, ("a#b#", '#', "X") gives "aXb#".
    */
   public static String formatMessage(String text, char marker, String replacement) {
      StringBuffer buffer = new StringBuffer(text);
      int index;
      if((index = text.indexOf(marker)) != -1) {
         buffer.deleteCharAt(index);
         text = buffer.insert(index, replacement).toString();
      }

      return text;
   }

   public static String formatMessage(int textId, char marker, String replacement) {
      return formatMessage(lookupString(textId), marker, replacement);
   }

   public static String formatMessage(String text, char marker, int replacementId) {
      return formatMessage(text, marker, lookupString(replacementId));
   }

   public static String formatMessage(int textId, char marker, int replacementId) {
      return formatMessage(lookupString(textId), marker, lookupString(replacementId));
   }

   private static void drawFramedSprite(int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
      // The outline is drawn first so the frame paints over it.
      drawOutline(p0, p1, p2, p3, p4, p5);
      drawFrame(p0, p1, p2, p3, p4, p6, true);
   }

    /**
     * Draws one frame of the scene selected by stage2 and handles its keys. Most scenes repaint
     * their static parts only when needsRedraw2 is set, then clear it.
     */
    private static void renderScene() {
        switch (stage2) {
            case 3: {
                // introLevel is 1 (the shortened menu) when gameMode is 99, when GameState.mode is
                // not 0, when state is 2 or 6, or when mode 9 has a finished round. Otherwise it
                // is 0.
                int introLevel = gameMode != 99 && GameState.mode == 0 && lastDepth != 2 && lastDepth != 6
                        && (GameState.mode != 9 || !isRoundOver()) ? 0 : 1;

                // menuLen has to equal the length of the label list picked below, because drawRows
                // gets both. The full list has 7 labels, the shortened one 4 and the cancelled one
                // 3.
                int menuLen =
                        actionCancelled
                                ? altOptionCodes.length
                                : (introLevel != 0 ? byteBuffer.length - 3 : byteBuffer.length);

                // Static parts are rebuilt only on a redraw. While cancelled, the pending packet
                // is applied instead of moving the view.
                if (needsRedraw2) {
                    if (actionCancelled) {
                        applyPacket();
                    } else {
                        updateViewport(anchorX, anchorY);
                        drawSprites();
                        updateBackground();
                    }

                    loadBoard(true);
                }

                if (actionCancelled) {
                    levelSizes = new int[]{99, 104, 105};
                } else if (introLevel != 0) {
                    levelSizes = new int[]{99, 103, 104, 105};
                } else {
                    levelSizes = new int[]{99, 101, 102, 100, 103, 104, 105};
                }

                drawRows(painter, 30, 49, menuLen, difficulty2, levelSizes);

                if (lastDepth != 6 && lastDepth != 2) {
                    drawTextBar(
                            labels3[0]
                                    + " "
                                    + GameState.home.score
                                    + ":"
                                    + GameState.away.score
                                    + " "
                                    + labels3[1],
                            0,
                            25,
                            176,
                            fontMetrics[1] + 5,
                            4766212);
                }

                drawDialog(155, actionCancelled ^ true, true);
                needsRedraw2 = false;

                difficulty2 = navigate(1, 16, difficulty2, menuLen, true);

                // the shortened menu skips three entries, so map back to the full code list
                int selected = difficulty2;
                // The shortened menu hides full entries 1 to 3. Visible row 0 keeps index 0, and
                // every later row is shifted past the hidden block into byteBuffer and levelSizes.
                if (introLevel != 0 && !actionCancelled && selected > 0) {
                    // Example: on the shortened menu the second row (1) becomes full index 4,
                    // which is byteBuffer[4] and the row labelled 103.
                    selected += 3;
                }

                if (pressed(8448)) {
                    setScreen(selected == 0 && actionCancelled ^ true ? 4 : 2);

                    if (selected == 0) {
                        if (actionCancelled) {
                            applyPacket();
                            setState(50);
                            actionCancelled = false;
                        } else {
                            demoMode = false;
                        }

                        // The image references and ids of cache bank 1 are cleared together, so no
                        // id is left for a dropped image. The bank count is then set to 20.
                        for (int i4 = 0; i4 < Assets.slots[1].length; i4++) {
                            Assets.slots[1][i4] = null;
                        }

                        for (int i4 = 0; i4 < Assets.slotIndices[1].length; i4++) {
                            Assets.slotIndices[1][i4] = -1;
                        }

                        Assets.slotSizes[1] = 20;
                    } else {
                        setState(actionCancelled ? altOptionCodes[selected] : byteBuffer[selected]);

                        // Full menu rows 5 and 6 set startMode to 0 and 1.
                        if (selected == 5 || selected == 6) {
                            startMode = selected - 5;
                        }

                        // In the cancelled menu, rows 1 and 2 give startMode 0 and 1. This
                        // overrides the assignment above.
                        if (actionCancelled) {
                            startMode = selected - 1;
                        }
                    }
                } else if (pressed(4096)) {
                    // A cancelled action cannot be left with the back key.
                    if (actionCancelled ^ true) {
                        setScreen(4);
                        demoMode = false;
                    }
                }
                break;
            }
            case 50: {
                replayPacket();

                if (pressed(256)) {
                    replaying = replaying ^ true;
                }

                // At the last tick, the play/pause key leaves the replay instead of pausing. The
                // toggle above has already flipped replaying that frame, so it is forced back to
                // true here.
                if (pressed(8192) || currentTick == animIndex && pressed(256)) {
                    replaying = true;
                    forceRedraw = true;
                    GameState.replayDone = true;

                    setScreen(4);

                    break;
                }

                drawBackground(128, false);

                // blinkCounter % 10 < 5 shows the item for 5 frames and hides it for the next 5.
                // The same pattern is used for every blink on these screens.
                if (blinkCounter % 10 < 5) {
                    drawTextAt(painter, 334, 5, 8, 0, 0, 0);
                }

                // Button 0 reacts to key 64 and button 1 to key 4. Pressing or holding either one
                // highlights its arrow and pauses playback.
                for (int i = 0; i < 2; i++) {
                    int btnColor = 16777215;
                    if (((pressed(64) || isKeyDown(64)) && i == 0)
                            || ((pressed(4) || isKeyDown(4)) && i == 1)) {
                        painter.setRgb(251, 207, 2);
                        btnColor = painter.getColor();
                        replaying = false;
                    }

                    drawText(
                            painter,
                            i == 0 ? "4" : "6",
                            i == 0 ? 35 : 105,
                            200 + 1,
                            1,
                            0,
                            0);
                    painter.setClip(0, 0, 176, 208);
                    Assets.fillTriangle(
                            painter,
                            i == 0 ? 50 : 94,
                            199,
                            i == 0 ? 42 : 102,
                            203,
                            i == 0 ? 50 : 94,
                            207,
                            btnColor);
                }

                painter.setColor(16777215);
                painter.drawRect(54, 200, 31 + 5, 5);

                painter.setRgb(228, 140, 6);

                int repTicks = currentTick - animStep;
                int totalTicks = animIndex - animStep;

                // the replay buffer is circular
                if (repTicks < 0) {
                    // Example: with animStep 1280 and currentTick 5, repTicks is 5 + 1290 - 1280 =
                    // 15.
                    repTicks = currentTick + 1290 - animStep;
                }

                // A span of exactly zero is also treated as a full wrap of 1290 ticks, so the
                // division below never divides by zero.
                if (totalTicks <= 0) {
                    totalTicks = animIndex + 1290 - animStep;
                }

                // The fill grows from 0 to 35 pixels inside the 36-wide outline. Example: 15 of 30
                // ticks gives 35 * 15 / 30 = 17 pixels.
                painter.fillRect(55, 200 + 1, 35 * repTicks / totalTicks, 4);

                // At the end of the replay a solid square is drawn. Otherwise the icon blinks: two
                // bars while playing, a triangle while paused.
                if (currentTick == animIndex) {
                    painter.fillRect(113 + 7, 195 + 4, 8, 8);
                } else {
                    if (blinkCounter % 10 < 5) {
                        if (replaying) {
                            painter.fillRect(113 + 7, 195 + 4, 4, 8);
                            painter.fillRect(119 + 7, 195 + 4, 4, 8);
                        } else {
                            painter.fillTriangle(
                                    113 + 8,
                                    192 + 6,
                                    113 + 16,
                                    192 + 10,
                                    113 + 8,
                                    192 + 14);
                        }
                    }
                }

                drawText(painter, "5", 128 + 7, 200 + 1, 1, 0, 0);
                break;
            }
            case 51:
                if (needsRedraw2) {
                    loadBoard(false);
                    updateBackground();

                    changedMask = 0;

                    if (phase != -1) {
                        // unitStats holds 12 bytes per entry, so entry n starts at n * 12.
                        // Example: difficulty2 2 starts at byte 24.
                        int trainingBase = 0 + difficulty2 * 12;
                        int actualBase = 0 + phase * 12;

                        // Bit i of changedMask is set when the selected entry's stat at
                        // offsetsC[i] is lower than the same stat of entry phase. With phase -1 no
                        // comparison is made and the mask stays 0.
                        for (int i = 0; i < 6; i++) {
                            if (unitStats[trainingBase + offsetsC[i]]
                                    < unitStats[actualBase + offsetsC[i]]) {
                                changedMask |= (byte) (1 << i);
                            }
                        }
                    }

                    if (!demoMode) {
                        clearScreen();
                    } else {
                        painter.setRgb(112, 139, 66);
                        painter.setClip(0, 0, 176, 208);
                        painter.fillRect(0, 0, 176, 208);
                    }
                } else {
                    // On frames without a full redraw, only three small rectangles are repainted.
                    // Each is rebuilt from the four background quarters, placed at x 0/88 and y
                    // 0/104.
                    if (!demoMode) {
                        painter.setClip(49, 36, 10, 9);
                        Assets.drawBitmap(painter, backgroundTiles[0], 0, 352, 0, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[1], 0, 352, 88, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[2], 0, 352, 0, 104, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[3], 0, 352, 88, 104, 176, 208, true);

                        painter.setClip(124, 10, 33, 35);
                        Assets.drawBitmap(painter, backgroundTiles[0], 0, 352, 0, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[1], 0, 352, 88, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[2], 0, 352, 0, 104, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[3], 0, 352, 88, 104, 176, 208, true);

                        painter.setClip(49, 190, 10, 9);
                        Assets.drawBitmap(painter, backgroundTiles[0], 0, 352, 0, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[1], 0, 352, 88, 0, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[2], 0, 352, 0, 104, 176, 208, true);
                        Assets.drawBitmap(painter, backgroundTiles[3], 0, 352, 88, 104, 176, 208, true);

                        painter.setClip(0, 0, 176, 208);
                    } else {
                        painter.setRgb(112, 139, 66);
                        painter.setClip(49, 36, 10, 9);
                        painter.fillRect(49, 36, 10, 9);
                        painter.setClip(124, 10, 33, 35);
                        painter.fillRect(124, 10, 33, 35);
                        painter.setClip(49, 190, 10, 9);
                        painter.fillRect(49, 190, 10, 9);
                        painter.setClip(0, 0, 176, 208);
                    }
                }

                drawScreen2();
                drawDialog(11, true, demoMode ^ true);
                // The next frame does a full redraw only if an alert was raised during this one.
                // The alert flag is consumed here.
                needsRedraw2 = hasAlert;
                hasAlert = false;
                finishFrame();
                break;
            case 101:
                // Runs only on the frame where blinkCounter equals 1. The sound is skipped when
                // aborted is set, and autoPlay also clears running2.
                if (blinkCounter == 1 && running2) {
                    if (aborted ^ true) {
                        playSound(10);
                    }
                    if (autoPlay) {
                        running2 = false;
                    }
                }

                loadBoard(false);
                clearScreen();

                levelSizes = new int[]{21, 31, 25, 27, 26, 28, 29};
                drawRows(painter, 24, 23 + 12, 7, difficulty2, levelSizes);
                drawLocalizedText(186, 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(0, false, true);

                needsRedraw2 = false;
                finishFrame();

                updateCheatCode();
                break;
            case 102: {
                boardRow = 5;
                boardCol = 5;
                loadBoard(false);
                clearScreen();

                // gameType 0 shows all seven settings and other types only the first two. Arriving
                // from scene 120 also limits the menu to two.
                int optionCount = gameType == 0 ? 7 : 2;

                if (lastScene == 120) {
                    optionCount = 2;
                }

                levelSizes = new int[]{50, 51, 52, 53, 54, 55, 56};

                // The option box is centred on y 104, with 18 pixels per row. Example: 7 options
                // start at y 37, 2 options at y 77.
                int top = 104 - 11 - optionCount * 8;

                // Without a redraw, only the selected row is repainted. The frame and the other
                // rows stay from earlier frames.
                if (needsRedraw2) {
                    drawFramedSprite(
                            4,
                            top,
                            164,
                            optionCount * 18 + 5,
                            3,
                            7104883,
                            16777215);
                }

                for (int i = 0; i < optionCount; i++) {
                    int optionY = top + 7 + i * 18;

                    if (i == difficulty2) {
                        Menu.hud.sprites.drawImage(painter, 12, 0, 13, optionY, 0, 0);
                        drawActor(126, optionY + 1, 27, 1, 0);
                    } else if (needsRedraw2) {
                        Menu.hud.sprites.drawImage(painter, 11, 0, 13, optionY, 0, 0);
                    }

                    if (needsRedraw2 || i == difficulty2) {
                        Menu.hud.sprites.drawImage(painter, 8, 0, 98, optionY + 1, 0, 0);
                        drawText(
                                painter,
                                lookupString(levelSizes[i]),
                                20,
                                top + 10 + i * 18,
                                1,
                                0,
                                i == difficulty2 ? 0 : 1);

                        String valueStr = "";

                        switch (i) {
                            case 0:
                                // durationTable must have at least 5 entries, because
                                // durationIndex wraps over 0 to 4.
                                valueStr = valueStr + durationTable[durationIndex] + " min";
                                break;
                            case 1:
                                valueStr = lookupString(63 + difficulty);
                                break;
                            case 2:
                                valueStr = lookupString(142 + bonusCount);
                                break;
                            case 3:
                                // For the last four settings, the highest value shows string 57
                                // instead of the next numbered string. Keep these tests in step
                                // with the wrap counts at the end of this case.
                                valueStr = lookupString(armorLevel == 2 ? 57 : 58 + armorLevel);
                                break;
                            case 4:
                                valueStr = lookupString(classLevel == 3 ? 57 : 69 + classLevel);
                                break;
                            case 5:
                                valueStr = lookupString(mirrorMode == 2 ? 57 : 72 + mirrorMode);
                                break;
                            case 6:
                                valueStr = lookupString(hintIndex == 4 ? 57 : 74 + hintIndex);
                                break;
                        }

                        drawText(painter, valueStr, 126, top + 10 + 18 * i, 1, 1, 1);
                    }
                }

                drawDialog(1, true, lastScene != 120);

                needsRedraw2 = false;

                // The selection moves first, and then the left/right keys change the setting of
                // the row that is now selected.
                difficulty2 = navigate(1, 16, difficulty2, optionCount, true);

                // Value ranges are 5 durations, 6 difficulties, 2 bonus counts, 3 armor levels, 4
                // class levels, 3 mirror modes and 5 hints.
                if (difficulty2 == 0) {
                    durationIndex = navigate(64, 4, durationIndex, 5, false);
                } else if (difficulty2 == 1) {
                    difficulty = navigate(64, 4, difficulty, 5 + 1, false);
                } else if (difficulty2 == 2) {
                    bonusCount = navigate(64, 4, bonusCount, 2, false);
                } else if (difficulty2 == 3) {
                    armorLevel = navigate(64, 4, armorLevel, 3, false);
                } else if (difficulty2 == 4) {
                    classLevel = navigate(64, 4, classLevel, 3 + 1, false);
                } else if (difficulty2 == 5) {
                    mirrorMode = navigate(64, 4, mirrorMode, 3, false);
                } else if (difficulty2 == 6) {
                    hintIndex = navigate(64, 4, hintIndex, 5, false);
                }

                finishFrame();
                break;
            }
            case 103: {
                // statusTextId is reset on every frame and then set to 201. A value of -1 means no
                // status text.
                statusTextId = -1;

                String actionPrompt = "";

                loadBoard(false);
                clearScreen();

                changedMask = 0;

                if (selectDepth > 0 && gameType == 0) {
                    for (int i = 0; i < 6; i++) {
                        // Bit i is set when entry 0's attribute for itemSlots[i] beats entry 1's.
                        // This is compared only after the first pick, and only for gameType 0.
                        if (entryAttrs[0][itemSlots[i]] > entryAttrs[1][itemSlots[i]]) {
                            changedMask = (byte) (changedMask + (1 << i));
                        }
                    }
                }

                statusTextId = 201;

                if (flag) {
                    drawFramedSprite(
                            5,
                            33 + 2,
                            172 - 10,
                            76 + 24,
                            4,
                            7104883,
                            13816534);
                    drawPanel(
                            12,
                            9 + 4,
                            2 * 64 - 3,
                            lookupString(slotIndex > 2 ? 23 : 114) + " " + (char) (65 + difficulty2),
                            1,
                            1,
                            1,
                            true,
                            false);

                    drawTextAt(painter, 147, 76, 48, 1, 1, 0);
                    drawTextAt(painter, 328, 136, 48, 1, 1, 0);

                    // Groups are 4 wide while slotIndex is 2 or less. Above that they are half of
                    // boardSize.
                    int slotsPerRow = slotIndex <= 2 ? 4 : boardSize >> 1;

                    for (int rowIdx = scrollIndex; rowIdx < 4 + scrollIndex; rowIdx++) {
                        int cell;

                        // cell is the column within the row (rowIdx % slotsPerRow) plus
                        // difficulty2 times slotsPerRow, so difficulty2 picks a whole group.
                        // Example: 4 per row, difficulty2 1, rowIdx 5 gives cell 5.
                        if ((cell = rowIdx % slotsPerRow + slotsPerRow * difficulty2) % slotsPerRow
                                        == focusSlot
                                || cell == cacheIndex && dirty) {
                            painter.setColor(
                                    cell % slotsPerRow == focusSlot
                                            ? 16753664
                                            : 8962835);
                            painter.fillRect(16 / 2, 11 + 47 + (rowIdx - scrollIndex) * 16, 160, 14);
                        }

                        // The slot at cursorValue blinks. All other slots are drawn on every
                        // frame.
                        if (cell != cursorValue || blinkCounter % 10 < 5) {
                            // An altTable value of -1 is drawn as a grey box with string 347 in
                            // place of an icon and name.
                            if (altTable[cell] != -1) {
                                drawSlotIcon(
                                        painter, altTable[cell], 20, 11 + 47 + (rowIdx - scrollIndex) * 16);
                            } else {
                                painter.setClip(0, 0, 176, 208);
                                painter.setColor(3618872);
                                painter.fillRect(20, 11 + 47 + (rowIdx - scrollIndex) * 16, 13, 10);
                            }

                            painter.setColor(0);
                            painter.drawRect(20 - 1, 11 + 47 + (rowIdx - scrollIndex) * 16 - 1, 13 + 1, 10 + 1);
                        }

                        drawText(
                                painter,
                                "" + (altTable[cell] != -1 ? itemNames[cell] : lookupString(347)),
                                76,
                                48 + 12 + (rowIdx - scrollIndex) * 16,
                                1,
                                1,
                                0);
                        drawText(
                                painter,
                                ""
                                        + (cell == cursorValue
                                                ? lookupString(329)
                                                : lookupString(330)),
                                136,
                                48 + 12 + (rowIdx - scrollIndex) * 16,
                                1,
                                1,
                                0);
                    }

                    if (slotsPerRow != 4) {
                        drawActorDefault(88, 72 + 9, 41, 0);
                    }

                    drawActor(88, 116 + 11, 49, 1, 0);
                } else {
                    if (needsRedraw2) {
                        drawOutline(4, 23, 164, 153, 3, 7170676);
                        drawFrame(
                                4,
                                23,
                                164,
                                77,
                                3,
                                13816534,
                                true);

                        painter.setColor(15394538);
                        painter.fillRect(5, 11 + 28, 166, 9);

                        painter.setColor(7170676);
                        painter.drawRect(4, 11 + 28, 167, 9);

                        painter.fillRect(87, 26, 2, 76);

                        Menu.hud.sprites.drawImage(painter, 13, 0, 88 - 18, 44 - 23, 0, 0);

                        for (int i = 0; i < (gameType == 0 ? 2 : 1); i++) {
                            if (selectDepth == 0 && i == 1) {
                                painter.fillRect(i == 0 ? 30 : 133, 28, 12 + 1, 9 + 1);
                            } else {
                                drawSlotIcon(
                                        painter,
                                        selection2[i],
                                        i == 0 ? 30 : 133,
                                        28);
                            }

                            drawSelectionBox(painter, i == 0 ? 30 : 133, 28);

                            painter.setClip(0, 0, 176, 208);
                            drawText(
                                    painter,
                                    selectDepth == 0 && i == 1
                                            ? lookupString(348)
                                            : labels4[selection2[i]],
                                    i == 0 ? 56 : 120,
                                    32,
                                    1,
                                    1,
                                    1);
                            drawText(
                                    painter,
                                    selectDepth == 0 && i == 1
                                            ? lookupString(346)
                                            : optionNames[i],
                                    21 + 2 + i * 96,
                                    39 + 2,
                                    1,
                                    0,
                                    1);
                        }

                        drawGauge(46, 74, 18, false);
                        drawHand(46, 74, 4, entryAttrs[0], 0, 1);

                        if (selectDepth > 0 && gameType != 1 && gameType != 2) {
                            drawGauge(131, 74, 18, false);
                            drawHand(131, 74, 4, entryAttrs[1], 0, 2);
                        }

                        drawFrame(
                                4,
                                100 + 3,
                                172 - 8,
                                76 - 3,
                                3,
                                13816534,
                                true);

                        // The board is shown 8 columns at a time, and page is the column divided
                        // by 8. Example: cursorCol 43 gives page 5.
                        int page = cursorCol >> 3;

                        // The page title and its arrows appear only when the column range spans
                        // more than one page of 8.
                        if (maxCol - minCol > 7) {
                            Menu.hud.sprites.drawImage(painter, 10, 0, 88 - 45, 110 - 2, 0, 0);
                            // Page titles come from strings 374 to 378, and pages above 4 reuse
                            // them from the start. Example: page 5 shows title 374.
                            String pageTitle = lookupString(374 + (page > 4 ? page - 5 : page));
                            drawText(painter, pageTitle, 88, 110, 1, 1, 1);
                            drawActorDefault(88, 116 - 8, 56, 2);
                        }

                        for (int i = 0; i < 4; i++) {
                            for (int j = 0; j < 8; j++) {
                                byte gemSlot;

                                // Cells holding -1, and cells for which isUnlocked is true, are
                                // left blank.
                                if ((gemSlot = boardLayout[i][page * 8 + j]) != -1
                                        && !isLocked(gemSlot)) {
                                    drawTileWithLabel(painter, gemSlot, 11 + j * 20, 121 + i * 14);
                                }
                            }
                        }

                        painter.setClip(0, 0, 176, 208);

                        painter.setColor(16777215);

                        for (int i = 0; i < 2; i++) {
                            // cursorHistory holds row/column pairs of the picks made so far, with
                            // pick i at indexes 2i and 2i+1. An outline is drawn only while that
                            // pick lies on the page being shown.
                            if (selectDepth > i && cursorHistory[1] / 8 == cursorCol / 8) {
                                painter.drawRect(
                                        11 + cursorHistory[i * 2 + 1] % 8 * 20 - 1,
                                        121 + cursorHistory[i * 2] % 8 * 14 - 1,
                                        13 + 1,
                                        10 + 1);
                            }
                        }
                    }

                    int cursorFrame = Menu.hud.sprites.frameCount(28);

                    // The cursor is shown only while fewer than two picks are made. It is hidden
                    // one frame in seven, and its animation frame is blinkCounter modulo the
                    // sprite's frame count, which must not be 0.
                    if (selectDepth < 2 && blinkCounter % 7 < 6) {
                        Menu.hud.sprites.drawImage(
                                painter,
                                selectDepth == 0 ? 28 : 29,
                                blinkCounter % cursorFrame,
                                9 + cursorCol % 8 * 20 - 1,
                                118 + cursorRow * 14,
                                0,
                                0);
                    }
                }

                byte gemValue = boardLayout[cursorRow][cursorCol];

                if (flag ^ true) {
                    if (gameType == 0) {
                        actionPrompt =
                                actionPrompt
                                        + labels3[selectDepth]
                                        + ":"
                                        + lookupString(336);

                        // stored as signed bytes, shown as 0..255
                        for (int i = 0; i < 3; i++) {
                            // snapshotA holds three bytes per board value, starting at 3 *
                            // gemValue. Example: a stored byte of -56 prints as 200.
                            actionPrompt =
                                    actionPrompt
                                            + (snapshotA[3 * gemValue + i]
                                                    + (snapshotA[3 * gemValue + i] < 0 ? 256 : 0))
                                            + lookupString(336)
                                            + lookupString(178 + i)
                                            + lookupString(337);
                        }
                    }
                }

                String footerStr;

                if (animating2) {
                    footerStr =
                            actionPrompt
                                    + lookupString(187 - (flag ? 1 : 0))
                                    + "   "
                                    + (gameType != 0 ? lookupString(statusTextId) : "");
                } else {
                    footerStr =
                            actionPrompt
                                    + lookupString((flag ^ true) && slotIndex != 1 ? 187 : 186)
                                    + "   "
                                    + (gameType != 0 ? lookupString(statusTextId) : "");
                }

                drawTextBar(footerStr, 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(2, true, true);

                needsRedraw2 = false;
                finishFrame();
                updateSecretCode();
                break;
            }
            case 104: {
                boardRow = 5;
                boardCol = 5;
                loadBoard(false);
                clearScreen();

                if (needsRedraw2) {
                    drawOutline(4, 23, 164, 76, 3, 7170676);
                    painter.setColor(7170676);
                    painter.fillRect(4, 49, 167, 2);
                    painter.fillRect(87, 23, 2, 79);
                    Menu.hud.sprites.drawImage(painter, 13, 0, 70, 21, 0, 0);
                    drawText(painter, labels3[GameState.leftSide], 38, 42, 1, 1, 1);
                    drawText(painter, labels3[1 - GameState.leftSide], 138, 42, 1, 1, 1);
                    drawTileWithLabel(
                            painter,
                            gameType == 0 ? selection2[GameState.leftSide] : (int) altTable[selection2[GameState.leftSide]],
                            36,
                            27);
                    drawTileWithLabel(
                            painter,
                            gameType == 0 ? selection2[1 - GameState.leftSide] : (int) altTable[selection2[1 - GameState.leftSide]],
                            127,
                            27);
                }

                drawPanel(12, 13, 132, "", 1, 1, 1, true, true);
                // flagZ swaps which half of playerSlot goes to which side. Example: playerSlot 2
                // gives 1 (slot / 2) and 0 (slot % 2).
                drawTextAt(painter, 86 + (flagZ ? playerSlot / 2 : playerSlot % 2), 52, 138, 1, 4, 1);
                drawTextAt(painter, 86 + (flagZ ? playerSlot % 2 : playerSlot / 2), 124, 138, 1, 6, 1);
                fontA.drawParts(painter, 1, 43, 79, 0, 0, 0);
                fontA.drawParts(painter, 1, 133, 79, 0, 0, 0);

                ((Menu) Menu.preview).idle = true;
                Menu.preview.refreshView();

                // swing the preview back and forth, mirrored on the way back
                int step;
                // step runs 0 to 7 over 400 frames, 50 frames each. Values above 4 fold back (5
                // becomes 3, 6 becomes 2, 7 becomes 1) with the sprite mirrored, so animations 64
                // to 68 play forward and then back.
                if ((step = (blinkCounter + 200) % 400 / 50) > 4) {
                    step = 8 - step;
                    ((Menu) Menu.preview).flipped = true;
                } else {
                    ((Menu) Menu.preview).flipped = false;
                }

                Menu.preview.setAnimation(64 + step, false);
                Menu.preview.sprites.draw(
                        painter,
                        43,
                        90,
                        ((Menu) Menu.preview).flipped,
                        ((Menu) Menu.preview).variant,
                        Menu.preview.colorOffset,
                        GameState.leftSide);
                // The right-hand figure uses the opposite flip from the left one, so the two are
                // always drawn mirrored to each other.
                Menu.preview.sprites.draw(
                        painter,
                        133,
                        90,
                        !((Menu) Menu.preview).flipped,
                        ((Menu) Menu.preview).variant,
                        Menu.preview.colorOffset,
                        GameState.rightSide);

                drawTextBar(lookupString(370) + lookupString(13), 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(3, true, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            }
            case 105:
                loadBoard(demoMode);
                clearScreen();

                if (needsRedraw2) {
                    drawFramedSprite(6, 31, 160, 56, 4, 7104883, 13816534);
                    painter.setColor(16777215);
                    painter.fillRect(84, 34, 2, 53);
                    painter.fillRect(84, 59, 84, 4);
                    setBounds(4, 29, 80, 50);
                    fontA.drawParts(painter, 0, 18, 36, 0, 0, 0);
                    drawColumns();
                    drawFramedSprite(6, 113, 160, 56, 4, 7104883, 16777215);
                }

                for (int i = 0; i < 2; i++) {
                    int rowY = 128 + 26 * i;

                    if (i == difficulty2) {
                        drawPanel(12, 14, rowY, i == 0 ? optionNames[0] : lookupString(90 + boardStyle), 1, 1, 1, true, true);
                    } else {
                        drawPanel(11, 14, rowY, i == 0 ? optionNames[0] : lookupString(90 + boardStyle), 1, 1, 1, true, false);
                    }

                    drawTextAt(painter, i == 0 ? 11 : 12, 88, 120 + i * 26, 1, 1, 1);
                    drawMeter(92, 49 + (i == 0 ? 0 : 29) + 1, i == 0 ? 1 : 0, i == 0 ? boardRow : boardCol);
                    drawTextAt(painter, 88 + (i == 0 ? 0 : 1), 124, 37 + (i == 0 ? 0 : 29), 1, 1, 1);
                    // The stored value is shown times ten. Example: boardRow 5 prints "50".
                    drawText(painter, "" + (i == 0 ? boardRow : boardCol) * 10, 160, 49 + (i == 0 ? 0 : 29), 1, 1, 1);
                }

                if (!demoMode) {
                    drawTextBar(lookupString(371) + lookupString(13), 0, 183, 176, fontMetrics[1] + 2, 4766212);
                }

                drawDialog(98, true, !demoMode);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 106:
                statusTextId = -1;
                loadBoard(false);
                clearScreen();
                drawFramedSprite(5, 77, 165, 94, 4, 7104883, 15394538);

                if (!isEnded) {
                    statusTextId = 200;
                }

                if (cursorVisible) {
                    Menu.hud.sprites.drawImage(painter, 27, 0, 63, 56, 0, 0);
                    drawText(painter, labels3[currentSide], 118, 59, 1, 1, 0);
                    drawIconA(currentSide, 70, 57);
                    drawActor(108, 57, 49, 4, 0);

                    scrollY--;

                    // Side 0 lists 11 starters plus 3 - extraSlots extra lines. Lines past 11 show
                    // string 343 and lastValue.
                    int lineCount = 11 + (currentSide == 0 ? 3 - extraSlots : 0);

                    // restart the scrolling list once it has left the panel
                    if (scrollY + lineCount * 13 < 79) {
                        scrollY = 171 - fontMetrics[1] - 2;
                    }

                    // name order, with substituted players swapped in
                    byte[] order = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        order[i] = (byte) i;
                    }

                    // discards needs at least 6 entries. Each used entry i (not -1) swaps name
                    // positions discards[i] and discards[i + 3], which must both be below 16. This
                    // applies only to side 0.
                    for (int i = 0; i < 3; i++) {
                        if (discards[i] != -1 && currentSide == 0) {
                            byte swap = order[discards[i]];
                            order[discards[i]] = order[discards[i + 3]];
                            order[discards[i + 3]] = swap;
                        }
                    }

                    for (int i = 0; i < lineCount; i++) {
                        // Only lines between y 87 and the top of the bottom text bar are drawn,
                        // which keeps the text inside the panel.
                        if (scrollY + i * 13 >= 87 && scrollY + i * 13 <= 171 - fontMetrics[1] - 2) {
                            drawText(painter, "" + (i + 1), 28, scrollY + i * 13 + 3, 1, 0, 1);
                            drawText(
                                    painter,
                                    i < 11
                                            ? lookupString(129 + GameState.teams[currentSide].units[i].role)
                                            : lookupString(343),
                                    48,
                                    scrollY + i * 13 + 3,
                                    1,
                                    0,
                                    1);
                            drawText(painter, labelTable[currentSide][order[i]], 98, scrollY + i * 13 + 3, 1, 1, 1);
                            drawText(
                                    painter,
                                    "" + (i < 11 ? GameState.teams[currentSide].units[i].rating : lastValue)
                                            + lookupString(344),
                                    148,
                                    scrollY + i * 13 + 3,
                                    1,
                                    2,
                                    1);
                        }
                    }
                } else {
                    int leftIcon = gameType == 0 ? selection2[GameState.leftSide] : (int) altTable[selection2[GameState.leftSide]];
                    Menu.hud.sprites.drawImage(painter, 27, 0, -49, 52, 0, 0);
                    Menu.hud.sprites.drawImage(painter, 27, 0, 115, 52, 0, 0);
                    drawSlotIcon(painter, leftIcon, 32, 53);
                    drawSelectionBox(painter, 32, 53);
                    drawText(painter, labels4[leftIcon], 6, 55 + levelOffsets[1] - 3, 1, 0, 0);

                    int rightIcon = gameType == 0 ? selection2[GameState.rightSide] : (int) altTable[selection2[GameState.rightSide]];
                    drawSlotIcon(painter, rightIcon, 131, 53);
                    drawSelectionBox(painter, 131, 53);
                    drawText(painter, labels4[rightIcon], 170, 55 + levelOffsets[1] - 3, 1, 2, 0);

                    drawText(
                            painter,
                            "" + (flagZ ? GameState.home.score : GameState.away.score)
                                    + lookupString(338)
                                    + (flagZ ? GameState.away.score : GameState.home.score),
                            88,
                            51,
                            0,
                            1,
                            0);

                    int lineCount;
                    // gameMode 100 shows only the 10 statistic rows. More than 100 total goals
                    // shows a fixed 110 lines. Otherwise the rows follow the drawCalls event
                    // lines.
                    if (gameMode == 100) {
                        lineCount = 10;
                    } else if (GameState.home.score + GameState.away.score > 100) {
                        lineCount = 110;
                    } else {
                        lineCount = 10 + drawCalls;
                    }

                    // Once isEnded is set, 10 lines are dropped from the count.
                    if (isEnded) {
                        lineCount -= 10;
                    }

                    int eventCount = drawCalls;

                    scrollY--;

                    if (scrollY + lineCount * 13 < 79) {
                        scrollY = 171 - fontMetrics[1] - 2;
                    }

                    // event lines first, then the statistics rows
                    for (int i = 0; i < lineCount; i++) {
                        // stat is negative for event lines and counts from 0 for the statistic
                        // rows after them. It selects string 168 + stat and the cellCounts column.
                        int stat = i - eventCount;

                        if (scrollY + i * 13 >= 87 && scrollY + i * 13 <= 171 - fontMetrics[1] - 2) {
                            String line = lookupString(168 + stat);

                            painter.setColor(16777215);
                            painter.fillRect(9, scrollY + i * 13 - 1, 161, 9);

                            if (i < eventCount) {
                                line = "";

                                // Each event takes 6 bytes in eventQueue. String 323 is prefixed
                                // when byte 0 differs from byte 2.
                                if (eventQueue[i * 6] != eventQueue[i * 6 + 2]) {
                                    line = line + lookupString(323);
                                }

                                // If byte 2 is 0, the name is found by matching byte 1 against
                                // byte 8 of each 12-byte unitStats entry. Otherwise byte 1 indexes
                                // labelTable[1] directly.
                                if (eventQueue[i * 6 + 2] == 0) {
                                    for (int j = 0; j < 16; j++) {
                                        if (eventQueue[i * 6 + 1] == unitStats[0 + j * 12 + 8]) {
                                            line = line + labelTable[0][j] + " ";
                                            break;
                                        }
                                    }
                                } else {
                                    line = line + labelTable[1][eventQueue[i * 6 + 1]] + " ";
                                }

                                // Byte 3 selects the suffix: -1 adds string 124, -2 adds nothing,
                                // and any other value is printed followed by an apostrophe.
                                if (eventQueue[i * 6 + 3] == -1) {
                                    line = line + lookupString(124);
                                } else if (eventQueue[i * 6 + 3] != -2) {
                                    line = line + " " + eventQueue[i * 6 + 3] + "'";
                                }
                            }

                            if (i > eventCount - 1) {
                                int leftValue = cellCounts[GameState.leftSide][stat];
                                int rightValue = cellCounts[GameState.rightSide][stat];

                                // these two rows are shown as percentages of the row two below
                                if (stat == 8 || stat == 9) {
                                    // A zero divisor shows 0. Example: 6 against a row-below value
                                    // of 12 shows 50%.
                                    leftValue = cellCounts[GameState.leftSide][stat + 2] == 0
                                            ? 0
                                            : 100 * cellCounts[GameState.leftSide][stat] / cellCounts[GameState.leftSide][stat + 2];
                                    rightValue = cellCounts[GameState.rightSide][stat + 2] == 0
                                            ? 0
                                            : 100 * cellCounts[GameState.rightSide][stat] / cellCounts[GameState.rightSide][stat + 2];
                                }

                                // The larger of the two values is drawn with style 2, and a tie
                                // draws both with style 1.
                                drawText(
                                        painter,
                                        "" + leftValue + (stat > 7 ? '%' : ' '),
                                        18,
                                        scrollY + i * 13,
                                        1,
                                        0,
                                        leftValue > rightValue ? 2 : 1);
                                drawText(
                                        painter,
                                        "" + rightValue + (stat > 7 ? '%' : ' '),
                                        158,
                                        scrollY + i * 13,
                                        1,
                                        2,
                                        leftValue < rightValue ? 2 : 1);
                            }

                            drawText(painter, line, 88, scrollY + i * 13, 1, 1, 1);
                        }
                    }
                }

                drawLocalizedText(statusTextId != -1 ? statusTextId : 13, 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(7, false, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 107:
                forceRedraw = true;
                // Rewinds to the first stored tick and restarts the replay scene.
                currentTick = animStep;
                setState(50);
                break;
            case 110:
                loadBoard(false);
                clearScreen();

                if (needsRedraw2) {
                    drawFramedSprite(7, 103, 162, 70, 4, 7104883, 13816534);

                    if (difficulty2 == 0) {
                        drawTextAt(painter, 159 + (slotIndex < 2 ? 0 : 1) * 2, 88, 113, 1, 1, 1);
                        drawTextAt(painter, 163, 88, 131, 1, 1, 1);
                        drawWrappedText(insertBreaks(lookupString(164), 142), 88, 149, 7, 1, 1, 1, -1);
                    } else if (hasTarget && stage >= 0) {
                        drawSlotIcon(painter, altTable[selection2[0]], 55, 122 + fontMetrics[1] - levelOffsets[1] - 10);
                        loadTeam(0, altTable[selection2[0]], 0);
                        drawText(painter, labels3[0], 84, 122, 1, 0, 1);
                    } else {
                        drawWrappedText(
                                insertBreaks(lookupString(160 + (slotIndex < 2 ? 0 : 1) * 2), 142),
                                88,
                                123,
                                7,
                                1,
                                1,
                                1,
                                -1);
                    }
                }

                levelSizes = new int[]{106, 107};
                drawRows(painter, 30, 56, 2, difficulty2, levelSizes);
                drawDialog(107, true, stage != -1 && hasTarget || difficulty2 == 0);
                finishFrame();
                break;
            case 111:
            case 122:
                finishFrame();
                break;
            case 112: {
                clearScreen();
                animFrame++;

                // horizontal wobble of the title text
                byte[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};

                drawDialog(145, false, true);
                drawWrappedText(
                        lookupString(349) + lookupString(32 + slotIndex) + lookupString(350),
                        88 + wobble[animFrame / 4 % 8],
                        64,
                        20,
                        1,
                        1,
                        0,
                        -1);
                finishFrame();
                break;
            }
            case 113:
                needsRedraw2 = true;
                loadBoard(false);
                clearScreen();

                if (hasSession && confirmReset) {
                    String message = insertBreaks(lookupString(244), 124);
                    int lineCount = countLines(message);
                    // The message box is centred on y 104 and sized from its line count. Example:
                    // a 10-pixel font with 3 lines gives halfHeight 55, so the box runs from y 49
                    // and is 110 high.
                    int halfHeight = fontMetrics[1] * (lineCount + 4) / 2 + 20;

                    drawFramedSprite(18, 104 - halfHeight, 140, halfHeight << 1, 4, 7104883, 13816534);
                    drawPanel(27, 13, 145, lookupString(144), 1, 0, 1, false, false);
                    wrapAndDrawText(message, 88, 104 - halfHeight + 10, fontMetrics[1], 1, 0, -1, false, true);
                    loadTeam(1, iconIndex, 0);

                    // The label and tile are centred together as one group of width labelWidth.
                    int labelWidth = stringWidth(labels3[1], 1) + 13 + 4 + 2 + 6;
                    int labelY = 104 + halfHeight - 16 - 20;

                    drawText(painter, labels3[1], ((176 + labelWidth) >> 1) - 2, labelY, 1, 6, 0);
                    drawTileWithLabel(painter, iconIndex, ((176 - labelWidth) >> 1) + 4, labelY - 5);
                } else {
                    drawAnimatedPanel();
                }

                drawDialog(42, false, true);
                needsRedraw2 = false;
                drawTextBar(lookupString(13), 0, 183, 176, fontMetrics[1] + 2, 4766212);
                finishFrame();
                break;
            case 114:
            case 126:
                loadBoard(false);
                clearScreen();
                statusTextId = -1;

                // Events are listed first, then the stage table, which scene 126 never shows, and
                // otherwise the match summary.
                if (counter > 0 && (stage > 0 || flagged)) {
                    needsRedraw2 = true;
                    clearScreen();
                    drawStats();
                } else if (stage >= 3 && gameType != 2 && stage2 != 126) {
                    needsRedraw2 = true;
                    clearScreen();
                    drawBoard();
                } else {
                    drawRanking();
                }

                drawTextBar(
                        "" + lookupString(13) + " " + (statusTextId != -1 ? lookupString(statusTextId) : ""),
                        0,
                        183,
                        176,
                        fontMetrics[1] + 2,
                        4766212);
                drawDialog(5 + (slotIndex <= 2 ? 0 : 1), stage2 == 114, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 115:
                loadBoard(false);
                clearScreen();
                drawInfoPage();
                drawTextBar(lookupString(13), 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(8, false, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 116:
                loadBoard(false);
                clearScreen();
                drawInfoPage();
                drawDialog(5 + (slotIndex < 2 ? 0 : 1), true, true);
                needsRedraw2 = false;
                drawDialog(5 + (slotIndex < 2 ? 0 : 1), true, true);
                finishFrame();
                break;
            case 119:
                loadBoard(false);
                clearScreen();
                showMessageAt(217, 28);
                drawDialog(28, true, false);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 120: {
                // limited is 1 when state is 2 or 6. Its labels start at 40 instead of 38.
                int limited = lastDepth != 2 && lastDepth != 6 ? 0 : 1;
                // Demo mode shows 2 rows (limited) or 4. Otherwise 6 rows are shown.
                int count = demoMode ? (limited != 0 ? 2 : 4) : 6;

                levelSizes = new int[count];
                for (int i = 0; i < count; i++) {
                    levelSizes[i] = 38 + i + (limited != 0 ? 2 : 0);
                }

                int top = 93 - count * 8;

                if (needsRedraw2) {
                    loadBoard(demoMode);
                    updateBackground();
                    clearScreen();
                    drawFramedSprite(4, top, 160, count * 18 + 5, 4, 7104883, 16777215);
                }

                for (int i = 0; i < count; i++) {
                    int rowY = top + 7 + i * 18;

                    if (i == difficulty2) {
                        Menu.hud.sprites.drawImage(painter, 12, 0, 12, rowY, 0, 0);
                    } else {
                        Menu.hud.sprites.drawImage(painter, 11, 0, 12, rowY, 0, 0);
                    }

                    // the first rows are on/off switches
                    if (i < (limited != 0 ? 1 : 3)) {
                        Menu.hud.sprites.drawImage(painter, 8, 0, 98, rowY + 1, 0, 0);

                        if (i == difficulty2) {
                            drawActor(126, rowY + 1, 27, 1, 0);
                        }
                    }

                    rowY += 5;

                    drawTextAt(painter, levelSizes[i], 20, rowY, 1, 4, i == difficulty2 ? 0 : 1);

                    if (i < (limited != 0 ? 1 : 3)) {
                        // In limited mode row 0 reflects autoPlay. Otherwise rows 0 to 2 reflect
                        // canRetreatA, canRetreatB and autoPlay.
                        int on = i == 0 && (limited != 0 ? autoPlay : canRetreatA)
                                || i == 1 && hasPreview
                                || i == 2 && autoPlay ? 1 : 0;
                        drawTextAt(painter, 156 + (on != 0 ? 0 : 1), 126, rowY + 1, 1, 5, 1);
                    }
                }

                drawDialog(26, true, difficulty2 > 2);
                needsRedraw2 = false;
                finishFrame();
                break;
            }
            case 121:
                loadBoard(demoMode);
                clearScreen();
                showMessageAt(243, 40);
                drawDialog(41, true, false);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 123:
                loadBoard(false);
                clearScreen();
                drawFramedSprite(6, 44, 160, 122, 4, 7104883, 13816534);

                if (!needsRedraw && !animating) {
                    wrapAndDrawText(lookupString(209 + selectOffset), 13, 54, fontMetrics[1], 0, 1, -1, false, true);
                } else {
                    // A slotIndex of 4 picks the same string as 3.
                    wrapAndDrawText(
                            lookupString(209 + selectOffset + (slotIndex == 4 ? slotIndex - 1 : slotIndex)),
                            8 + (!needsRedraw && !animating ? 5 : 13),
                            50,
                            fontMetrics[1],
                            0,
                            1,
                            -1,
                            false,
                            true);
                }

                drawDialog(206 + (!needsRedraw && !animating ? 0 : 1), true, true);
                needsRedraw2 = false;

                if (pressed(8448)) {
                    // Confirm goes to 122 or 102 depending on the same test that picked the text.
                    // Back returns to lastScene.
                    setState(!needsRedraw && !animating ? 122 : 102);
                    break;
                }

                if (pressed(4096)) {
                    setState(lastScene);
                }
                break;
            case 124:
                if (needsRedraw2) {
                    if (actionCancelled) {
                        applyPacket();
                        loadBoard(true);
                    } else {
                        loadBoard(demoMode);
                        updateBackground();
                        clearScreen();
                    }
                }

                levelSizes = new int[]{142, 143};
                drawRows(painter, 28, 66, 2, difficulty2, levelSizes);
                drawDialog(104 + startMode, false, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 125: {
                // Indexes 6 and 7 can be left over from another menu. 7 maps to the last record
                // (5) and 6 to the first.
                if (difficulty2 > 5) {
                    if (difficulty2 == 7) {
                        difficulty2 = 5;
                    } else {
                        difficulty2 = 0;
                    }
                }

                loadBoard(false);
                clearScreen();
                drawFramedSprite(6, 35, 160, 140, 4, 7104883, 13816534);
                drawPanel(12, 14, 163, lookupString(32 + difficulty2), 1, 1, 1, true, true);

                scrollY = 61;

                // optionData holds two bytes per record: byte 0 is 1 when the record is filled,
                // and byte 1 is its entry for loadEntry and the icon.
                int empty = optionData[difficulty2 * 2] == 1 ? 0 : 1;

                if (empty == 1) {
                    painter.setColor(16777215);
                    drawWrappedText(insertBreaks(lookupString(158), 148), 88, 45, 10, 1, 1, 1, -1);
                } else {
                    loadTeam(0, optionData[difficulty2 * 2 + 1], 0);
                    String holder = labels3[0] + " " + lookupString(49);
                    drawSlotIcon(painter, optionData[difficulty2 * 2 + 1], 81, 45);
                    drawText(painter, holder, 88, 59, 1, 1, 1);
                }

                drawScreen(difficulty2, empty);

                if (pressed(64) || pressed(4)) {
                    difficulty2 = navigate(64, 4, difficulty2, 5, true);
                    // The new record's entry is loaded at once, so the next frame draws the right
                    // holder.
                    loadTeam(0, optionData[difficulty2 * 2 + 1], 0);
                }

                drawDialog(42, true, false);
                needsRedraw2 = false;
                finishFrame();
                break;
            }
            case 129:
                switch (gameMode2) {
                    case 0:
                        levelSizes = new int[]{32, 33, 34};
                        break;
                    case 1:
                        levelSizes = new int[]{35, 36};
                        break;
                    default:
                        break;
                }

                loadBoard(false);
                clearScreen();
                drawRows(painter, 24, 69, levelSizes.length, difficulty2, levelSizes);
                drawDialog(22 + gameMode2, true, true);
                drawLocalizedText(186, 0, 183, 176, fontMetrics[1] + 2, 4766212);
                finishFrame();
                break;
            case 131:
                loadBoard(demoMode);
                clearScreen();
                levelSizes = new int[]{44, 45, 46};
                drawRows(painter, 24, 69, 3, difficulty2, levelSizes);
                drawDialog(25, true, true);
                needsRedraw2 = false;
                finishFrame();
                // The selection is updated after the frame is finished, so a key press appears on
                // the next frame.
                difficulty2 = navigate(1, 16, difficulty2, 3, true);
                break;
            case 132: {
                // key stays 0 when none of the listed keys was pressed this frame.
                int key = 0;

                if (pressed(8448)) {
                    key = 25;
                } else if (pressed(1)) {
                    key = 21;
                } else if (pressed(16)) {
                    key = 32;
                } else if (pressed(64)) {
                    key = 23;
                } else if (pressed(4)) {
                    key = 24;
                } else if (pressed(4096)) {
                    key = 26;
                }

                // When InfoScreen reports true, control returns to scene 101, and the page is
                // still painted once more this frame.
                if (PropertyUtil.handleKey(key)) {
                    setState(101);
                }

                PropertyUtil.paint(painter.graphics);
                break;
            }
            case 137:
                loadBoard(false);
                clearScreen();
                levelSizes = new int[]{22, 23, 24};
                drawRows(painter, 24, 69, levelSizes.length, difficulty2, levelSizes);
                drawLocalizedText(186, 0, 183, 176, fontMetrics[1] + 2, 4766212);
                drawDialog(31, true, true);
                needsRedraw2 = false;
                finishFrame();
                break;
            case 139:
                loadBoard(false);
                clearScreen();
                levelSizes = new int[]{142, 143};
                drawRows(painter, 28, 66, 2, difficulty2, levelSizes);
                drawDialog(373, false, true);
                drawFramedSprite(7, 103, 162, 70, 4, 7104883, 13816534);
                drawWrappedText(insertBreaks(lookupString(372), 142), 88, 133, 7, 1, 1, 1, -1);
                needsRedraw2 = false;
                finishFrame();
                break;
            default:
                break;
        }
        // Advances once per call. Every blink, scroll and sway timing above counts in these
        // frames.
        blinkCounter++;
    }

    // Handles key input for the menu screen selected by the current state.
    private static void finishFrame() {
        switch (stage2) {
            case 15:
                if (pressed(8448)) {
                    // Cursor 0 turns sound on and any other choice turns it off.
                    autoPlay = difficulty2 == 0;
                    setState(101);
                    return;
                }
                break;
            case 51:
                if (pressed(4096)) {
                    // 3 returns to the match. Outside a match, the exhibition goes to 105 and
                    // competitions go to 139.
                    setState(demoMode ? 3 : gameType == 0 ? 105 : 139);
                    phase = -1;
                    sceneParam = 0;
                    difficulty2 = 1;
                    finished = false;
                }
                // Outside a match, the first key other than 256 on a fresh lineup only clears the
                // fresh flag and moves the cursor to the top.
                if (isAnyKeyPressed() && !pressed(256) && finished && !demoMode) {
                    finished = false;
                    difficulty2 = 0;
                    hasAlert = true;
                } else if (pressed(16)) {
                    // The lineup has 16 rows and a window of 11 starting at lineupScroll, so
                    // lineupScroll runs from 0 to 5. Moving down from the bottom visible row
                    // scrolls the window. At scroll 5 and cursor 15 it wraps to scroll 0 and
                    // cursor 0.
                    if (difficulty2 == sceneParam + 10) {
                        if (sceneParam == 5) {
                            sceneParam = 0;
                        } else {
                            sceneParam++;
                        }
                    }
                    difficulty2 = wrap(++difficulty2, 16);
                    // Each cursor move resets scrollDelay to 67.
                    cursorOffset = 67;
                    hasAlert = true;
                } else if (pressed(1)) {
                    // Moving up from the top visible row scrolls up. From scroll 0 and cursor 0 it
                    // wraps to scroll 5 and cursor 15.
                    if (difficulty2 == sceneParam) {
                        if (sceneParam == 0) {
                            sceneParam = 5;
                        } else {
                            sceneParam--;
                        }
                    }
                    difficulty2 = wrap(--difficulty2, 16);
                    cursorOffset = 67;
                    hasAlert = true;
                }
                // This reads as (8192 outside a match) or 256.
                if (pressed(8192) && !demoMode || pressed(256)) {
                    // 256 swaps players only once the lineup is no longer fresh, or during a
                    // match. On a fresh lineup outside a match it starts the match, like 8192
                    // does.
                    if (pressed(256) && (!finished || demoMode)) {
                        // The first press marks a source row. A second press on another row swaps
                        // the two rows, and a press on the same row cancels the mark.
                        if (phase == -1) {
                            phase = difficulty2;
                        } else if (phase != difficulty2) {
                            swapSlots(phase, difficulty2);
                            phase = -1;
                        } else if (phase == difficulty2) {
                            phase = -1;
                            hasAlert = true;
                        }
                        hasAlert = true;
                    } else {
                        lastDepth = 0;
                        phase = -1;
                        sceneParam = 0;
                        // Before a tournament 2 match from round 3 onward on a first leg, columns
                        // 5 and 6 of teamStats are zeroed for every team. The teams are walked in
                        // groups of four; 32 teams make 8 groups.
                        if (slotIndex == 2 && stage >= 3 && !flagged) {
                            for (int group = 0; group < boardSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    cellGrid[group * 4 + member][5] = 0;
                                    cellGrid[group * 4 + member][6] = 0;
                                }
                            }
                        }
                        setScreen(6);
                    }
                }
                if (pressed(512) && phase >= 0) {
                    phase = -1;
                    hasAlert = true;
                    return;
                }
                break;
            case 101:
                lastScene = 101;
                if (pressed(16) && !confirmPending) {
                    hasAlert = true;
                    if (difficulty2 == cameraX3 + 7 - 1) {
                        if (cameraX3 == 0) {
                            cameraX3 = 0;
                        } else {
                            cameraX3++;
                        }
                    }
                    difficulty2 = wrap(++difficulty2, 7);
                    // With hideOption set, entry 3 is skipped in both directions: down lands on 4
                    // and up lands on 2.
                    if (blinking && difficulty2 == 3) {
                        difficulty2++;
                        return;
                    }
                    break;
                }
                if (pressed(1) && !confirmPending) {
                    hasAlert = true;
                    if (difficulty2 == cameraX3) {
                        if (cameraX3 == 0) {
                            cameraX3 = 0;
                        } else {
                            cameraX3--;
                        }
                    }
                    difficulty2 = wrap(--difficulty2, 7);
                    if (blinking && difficulty2 == 3) {
                        difficulty2--;
                        return;
                    }
                    break;
                }
                // Confirming takes two steps. The first press only sets confirmPending and blocks
                // the arrow keys. The choice is acted on once frame is more than 10 past
                // confirmFrame; confirmFrame 40 needs frame 51.
                if (pressed(8448) && !confirmPending) {
                    confirmPending = true;
                    return;
                }
                if (frame - lastActionTick > 10 && confirmPending) {
                    confirmPending = false;
                    dialogIndex = difficulty2;
                    pageDirty = false;
                    flagZ = true;
                    GameState.leftSide = 0;
                    GameState.rightSide = 1;
                    hasAlert = true;
                    if (difficulty2 == 0) {
                        setState(103);
                        gameType = 0;
                        return;
                    }
                    if (difficulty2 == 1) {
                        setState(137);
                        return;
                    }
                    if (difficulty2 == 2) {
                        setState(131);
                        return;
                    }
                    if (difficulty2 == 4) {
                        setState(120);
                        return;
                    }
                    if (difficulty2 == 3) {
                        // Before state 132, the collector is run and the thread pauses briefly.
                        // Any exception, including an interrupted sleep, is ignored.
                        try {
                            System.gc();
                            Thread.sleep(200L);
                            Thread.yield();
                        } catch (Exception ignored) {}
                        setState(132);
                        PromoScreen.resetTextState(lookupString(218), 0);
                        // spareBuffer is dropped and input cleared only the first time this entry
                        // is chosen.
                        if (!exiting) {
                            exiting = true;
                            writeSave(true);
                            savedBuffer = null;
                            return;
                        }
                        break;
                    }
                    if (difficulty2 == 5) {
                        setState(119);
                        return;
                    }
                    if (difficulty2 == 6) {
                        startMode = 1;
                        setState(124);
                        return;
                    }
                }
                break;
            case 102:
                // Settings are applied on 256, on 8192 unless the screen was opened from options
                // (120), or on 4096 when it was opened from options. Any other 4096 press only
                // goes back.
                if (!pressed(256) && (lastScene == 120 || !pressed(8192)) && (lastScene != 120 || !pressed(4096))) {
                    if (pressed(4096)) {
                        hasAlert = true;
                        if (lastScene == 120) {
                            setState(lastScene);
                            return;
                        }
                        // An exhibition returns to 104; competitions return to the stored previous
                        // state.
                        setState(gameType == 0 ? 104 : lastScene);
                        return;
                    }
                    break;
                }
                hasAlert = true;
                writeSave(true);
                // A value of 2 here means pick at random between 0 and 1.
                if (mirrorMode == 2) {
                    mirrorMode = randomRange(0, 1);
                }
                if (armorLevel == 2) {
                    armorLevel = randomRange(0, 1);
                }
                // Weather 3 is resolved from a roll of 0 to 9. A roll of 1 gives 1, rolls of 0 and
                // 5 give 2, and anything else gives 0, so the odds are 1 in 10, 2 in 10 and 7 in
                // 10.
                if (classLevel == 3) {
                    int roll;
                    classLevel = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    if (classLevel != 0 && mirrorMode == 2) {
                        mirrorMode = 1;
                    }
                }
                if (mirrorMode == 2) {
                    mirrorMode = randomRange(0, 1);
                }
                // kitChoice 0 to 3 carries two choices: /2 selects the home kit and %2 the away
                // kit. For example, 2 gives home kit 1 and away kit 0.
                loadTeam(0, selection2[0], playerSlot / 2);
                loadTeam(1, selection2[1], playerSlot % 2);
                // Coming from the options screen, only the teams are reloaded. Daytime, match
                // length and assist are left unchanged.
                if (lastScene == 120) {
                    setState(lastScene);
                    writeSave(true);
                    return;
                }
                if (gameType == 0) {
                    boardStyle = 2;
                    setState(105);
                } else {
                    setState(103);
                }
                if (hintIndex == 4) {
                    hintIndex = randomRange(0, 3);
                }
                // The duration entry is in minutes and is converted to milliseconds. For example,
                // 5 becomes 300000.
                timeLeft = durationTable[durationIndex] * 60 * 1000;
                if (gameType == 0) {
                    // Assist is applied to both sides, and only in exhibition.
                    canLoad = canSave = bonusCount == 0;
                    return;
                }
                break;
            case 103:
                {
                    if (gameType == 1 || gameType == 2) {
                        if (pressed(2048)) {
                            flag = !flag;
                            hasAlert = true;
                            if (flag) {
                                dirty = false;
                                cacheIndex = -1;
                                difficulty2 = 0;
                                scrollIndex = 0;
                                focusSlot = 0;
                            }
                        }
                        if (pressed(8192)) {
                            hasAlert = true;
                            // Once drawStep reaches teamCount the draw is complete and confirming
                            // moves on.
                            if (emptySlots == boardSize) {
                                selection2[0] = cursorValue;
                                setState(slotIndex > 2 ? 122 : 111);
                            } else {
                                // On the first step with draw editing on and no slot held, the
                                // player is placed at a random slot.
                                if (emptySlots == 0 && flag && !dirty) {
                                    cursorValue = randomRange(0, boardSize - 1);
                                    altTable[cursorValue] = (byte) cacheIndex;
                                    emptySlots++;
                                }
                                initSlots(true, boardSize);
                                cacheIndex = -1;
                                if (!flag) {
                                    flag = true;
                                }
                            }
                        }
                    }
                    // Everything except a confirm is handled here. A confirm is 256, or 8192 in an
                    // exhibition, and it falls through to the pick below.
                    if (!pressed(256) && (!pressed(8192) || gameType != 0)) {
                        if (pressed(4096)) {
                            flag = false;
                            hasAlert = true;
                            // Back first undoes the second pick before leaving the screen.
                            if (selectDepth > 0) {
                                selectDepth--;
                                cursorRow = cursorHistory[selectDepth * 2];
                                cursorCol = cursorHistory[selectDepth * 2 + 1];
                                loadTeam(selectDepth, boardLayout[cursorRow][cursorCol], 0);
                                return;
                            }
                            setState(gameType == 0 ? 101 : 102);
                            return;
                        }
                        // 85 is 1|4|16|64.
                        if (pressed(85)) {
                            if (gameType == 0) {
                                // The idle tick is tracked only in exhibition.
                                cachedY = clipRight;
                                animating2 = true;
                            }
                            if (flag) {
                                if (slotIndex <= 2) {
                                    // Draws for tournaments 2 and below use rows of four, with
                                    // teamCount/4 rows; 32 teams give 8 rows. cursorIndex is the
                                    // first slot of the current row.
                                    difficulty2 = navigate(64, 4, difficulty2, boardSize >> 2, false);
                                    scrollIndex = difficulty2 * 4;
                                    focusSlot = navigate(1, 16, focusSlot, 4, true);
                                    return;
                                }
                                // Draws for tournaments above 2 have two rows of teamCount/2
                                // slots; 32 teams give 16 per row. cursorIndex stays inside the
                                // current row.
                                difficulty2 = navigate(64, 4, difficulty2, 2, true);
                                if (pressed(68)) {
                                    scrollIndex = difficulty2 * (boardSize >> 1) + scrollIndex % (boardSize >> 1);
                                }
                                // cursorIndex shifts by one, wrapping within the row, when the
                                // column leaves its left edge or sits three past it. The +13 case
                                // covers the same position after the column has wrapped.
                                if (pressed(1) && scrollIndex == focusSlot + difficulty2 * (boardSize >> 1)) {
                                    scrollIndex--;
                                    if (scrollIndex < difficulty2 * (boardSize >> 1)) {
                                        scrollIndex = (difficulty2 + 1) * (boardSize >> 1) - 1;
                                    }
                                } else if (pressed(16) && (scrollIndex == focusSlot + difficulty2 * (boardSize >> 1) - 3 || scrollIndex == focusSlot + difficulty2 * (boardSize >> 1) + 13)) {
                                    scrollIndex++;
                                    if (scrollIndex > (difficulty2 + 1) * (boardSize >> 1) - 1) {
                                        scrollIndex = difficulty2 * (boardSize >> 1);
                                    }
                                }
                                focusSlot = navigate(1, 16, focusSlot, boardSize >> 1, true);
                                return;
                            }
                            if (selectDepth < 2) {
                                hasAlert = true;
                                if (pressed(4)) {
                                    if (++cursorCol > maxCol) {
                                        cursorCol = minCol;
                                    }
                                    // Landing on an empty (-1) or locked cell moves the cursor to
                                    // column 0. If that cell is also empty going down, the cursor
                                    // restarts at pickFirst.
                                    if (boardLayout[cursorRow][cursorCol] == -1 || isLocked(boardLayout[cursorRow][cursorCol])) {
                                        cursorRow = 0;
                                        if (boardLayout[cursorRow][cursorCol] == -1) {
                                            cursorCol = minCol;
                                        }
                                    }
                                } else if (pressed(64)) {
                                    if (--cursorCol < minCol) {
                                        cursorCol = maxCol;
                                    }
                                    if (boardLayout[cursorRow][cursorCol] == -1 || isLocked(boardLayout[cursorRow][cursorCol])) {
                                        cursorRow = 0;
                                        if (boardLayout[cursorRow][cursorCol] == -1) {
                                            cursorCol -= 7;
                                        }
                                    }
                                } else if (pressed(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (pressed(16) && cursorRow < 3 && boardLayout[cursorRow + 1][cursorCol] != -1 && !isLocked(boardLayout[cursorRow + 1][cursorCol])) {
                                    cursorRow++;
                                }
                                cursorX2 = cursorCol;
                                loadTeam(selectDepth, boardLayout[cursorRow][cursorCol], 0);
                                selection2[selectDepth] = boardLayout[cursorRow][cursorCol];
                                return;
                            }
                            break;
                        }
                        // 130 is 2|128. Paging by eight rows works only when the range spans more
                        // than 8 rows. The loops keep stepping whole pages until column 0 holds a
                        // usable team.
                        if (pressed(130) && selectDepth < 2 && maxCol - minCol > 7) {
                            hasAlert = true;
                            if (pressed(2)) {
                                cursorCol = cursorX2 + 8;
                                if (cursorCol > maxCol) {
                                    cursorCol = minCol;
                                }
                                cursorRow = 0;
                                while (boardLayout[cursorRow][cursorCol] == -1 || isLocked(boardLayout[cursorRow][cursorCol])) {
                                    cursorCol += 8;
                                    if (cursorCol > maxCol) {
                                        cursorCol = minCol;
                                    }
                                }
                            } else if (pressed(128)) {
                                cursorCol = cursorX2 - 8;
                                if (cursorCol < minCol) {
                                    cursorCol = maxCol - 7;
                                }
                                cursorRow = 0;
                                while (boardLayout[cursorRow][cursorCol] == -1 || isLocked(boardLayout[cursorRow][cursorCol])) {
                                    cursorCol -= 8;
                                    if (cursorCol < minCol) {
                                        cursorCol = maxCol - 8;
                                    }
                                }
                            }
                            cursorX2 = cursorCol;
                            loadTeam(selectDepth, boardLayout[cursorRow][cursorCol], 0);
                            selection2[selectDepth] = boardLayout[cursorRow][cursorCol];
                            return;
                        }
                        break;
                    }
                    hasAlert = true;
                    if (gameType != 1 && gameType != 2) {
                        // The picked cell is stored so that 4096 can step back and restore it.
                        cursorHistory[selectDepth * 2] = cursorRow;
                        cursorHistory[selectDepth * 2 + 1] = cursorCol;
                        selection2[selectDepth] = boardLayout[cursorRow][cursorCol];
                        if (selectDepth == 0) {
                            selectDepth++;
                            // Rounding down to a multiple of 8 starts the away pick on the same
                            // page; row 13 gives 8. The cursor skips one row if that cell is the
                            // home team.
                            cursorX2 = cursorCol >> 3 << 3;
                            cursorRow = 0;
                            cursorCol = cursorX2;
                            cursorCol += selection2[0] == boardLayout[cursorRow][cursorCol] ? 1 : 0;
                            cursorHistory[2] = cursorRow;
                            cursorHistory[3] = cursorCol;
                            selection2[1] = boardLayout[cursorRow][cursorCol];
                            loadTeam(selectDepth, selection2[1], 0);
                            return;
                        }
                        playerSlot = 0;
                        // When both teams share a kit colour, the away side switches to its second
                        // kit (kitChoice 1).
                        if (bufferA[0] == bufferA[1]) {
                            playerSlot = 1;
                            loadTeam(1, selection2[1], 1);
                        }
                        setState(104);
                        return;
                    }
                    // Slot numbers are row*rowSize + column. For example, row 2, column 3 with
                    // rowSize 4 gives slot 11.
                    int rowSize = slotIndex <= 2 ? 4 : boardSize >> 1;
                    if (flag) {
                        if (cacheIndex == -1) {
                            cacheIndex = difficulty2 * rowSize + focusSlot;
                            dirty = true;
                        } else {
                            swapSlots((byte) cacheIndex, (byte) (difficulty2 * rowSize + focusSlot));
                        }
                    } else {
                        flag = true;
                        cacheIndex = boardLayout[cursorRow][cursorCol];
                        difficulty2 = 0;
                        dirty = false;
                    }
                    loadLongNames();
                    return;
                }
            case 104:
                if (pressed(8448)) {
                    // These are fixed RGB values, 0x4444FF and 0xFFFF00.
                    colorA = 4474111;
                    colorAIndex = shade(colorA);
                    colorB = 16776960;
                    colorBIndex = shade(colorB);
                    // Exhibition and skipSetup skip tactics and start at once with a random
                    // kickoff side.
                    if (!isEnded && !pageDirty) {
                        if (gameType == 0) {
                            setState(102);
                        } else {
                            boardStyle = 2;
                            setState(105);
                        }
                    } else {
                        lastDepth = 0;
                        randomValue = randomRange(0, 1);
                        setScreen(6);
                    }
                    // Both lineups are reset to the identity order of 16 players.
                    for (int player = 0; player < 16; player++) {
                        board[player] = keyTable3[player] = (byte) player;
                    }
                    // Custom positions are cleared unless the home tactic was already 3. Both
                    // tactics then become 3.
                    if (extraSlots != 3) {
                        for (int position = 0; position < discards.length; position++) {
                            discards[position] = -1;
                        }
                    }
                    extraSlots = 3;
                    rowCount2 = 3;
                    return;
                }
                if (pressed(4096)) {
                    if (gameType == 0) {
                        setState(pageDirty ? 101 : 103);
                        return;
                    }
                    if (gameType != 1 && gameType != 2) {
                        break;
                    }
                    setState(116);
                    return;
                }
                // 68 is 4|64. 64 steps back and 4 steps forward, wrapping within 0 to 3.
                if (pressed(68)) {
                    int choice;
                    if (pressed(64)) {
                        choice = playerSlot - 1;
                        playerSlot = choice;
                    } else {
                        choice = playerSlot + 1;
                        playerSlot = choice;
                    }
                    playerSlot = wrap(choice, 4);
                    // In competitions, chosenTeams holds draw slots, which drawOrder maps to team
                    // ids.
                    loadTeam(0, gameType == 0 ? selection2[0] : (int) altTable[selection2[0]], playerSlot / 2);
                    loadTeam(1, gameType == 0 ? selection2[1] : (int) altTable[selection2[1]], playerSlot % 2);
                    return;
                }
                break;
            case 105:
                if (pressed(2048)) {
                    sceneFlag = !sceneFlag;
                }
                // 12544 is 8192|4096|256, so the biases are applied on any way out. Subtraction
                // binds before the shift, so attack 7 gives (5 - 7)*2 = -4 and defence 3 gives -4.
                // The range is -10 to 10.
                if (pressed(12544)) {
                    if (boardStyle == 2) {
                        GameState.home.attackBias = posX;
                        GameState.home.defenceBias = posY;
                    } else {
                        GameState.home.attackBias = 5 - boardRow << 1;
                        GameState.home.defenceBias = boardCol - 5 << 1;
                    }
                    // In a match only 4096 leaves this screen. Outside a match, confirm goes to a
                    // fresh lineup.
                    if (pressed(8448) && !demoMode) {
                        setState(demoMode ? 3 : 51);
                        if (!demoMode) {
                            finished = true;
                        }
                    } else if (pressed(4096)) {
                        setState(demoMode ? 3 : gameType == 0 ? 102 : 104);
                    }
                }
                if (difficulty2 == 0 && pressed(68)) {
                    int choice;
                    if (pressed(4)) {
                        choice = lastSlotA + 1;
                        lastSlotA = choice;
                    } else {
                        choice = lastSlotA - 1;
                        lastSlotA = choice;
                    }
                    lastSlotA = wrap(choice, mapHeight);
                    GameState.home.setFormation(lastSlotA);
                    // the next frame draws the formation's spots anew (this screen's paint draws
                    // them only on needsRedraw2)
                    needsRedraw2 = true;
                }
                if (difficulty2 == 1) {
                    // Presets 0 to 4 set defence/attack pairs that always sum to 10.
                    boardStyle = navigate(64, 4, boardStyle, 5, true);
                    if (boardStyle == 4) {
                        boardCol = 0;
                        boardRow = 10;
                    } else if (boardStyle == 3) {
                        boardCol = 3;
                        boardRow = 7;
                    } else if (boardStyle == 2) {
                        boardRow = 5;
                        boardCol = 5;
                    } else if (boardStyle == 1) {
                        boardCol = 7;
                        boardRow = 3;
                    } else if (boardStyle == 0) {
                        boardCol = 10;
                        boardRow = 0;
                    }
                }
                // Manual changes keep attack + defence at 10.
                if (difficulty2 == 2) {
                    if (pressed(4) && boardRow < 10) {
                        boardRow++;
                    } else if (pressed(64) && boardRow > 0) {
                        boardRow--;
                    }
                    boardCol = 10 - boardRow;
                } else if (difficulty2 == 3) {
                    if (pressed(4) && boardCol < 10) {
                        boardCol++;
                    } else if (pressed(64) && boardCol > 0) {
                        boardCol--;
                    }
                    boardRow = 10 - boardCol;
                }
                difficulty2 = navigate(1, 16, difficulty2, 2, true);
                return;
            case 106:
                if (pressed(8448)) {
                    cursorVisible = false;
                    currentSide = 0;
                    if (gameType == 0) {
                        setState(101);
                        // This is the same three-counter layout, indexed by the exhibition team id
                        // directly.
                        if (GameState.home.score > GameState.away.score) {
                            if (snapshotA[3 * selection2[0]] < 255) {
                                snapshotA[3 * selection2[0]]++;
                            }
                        } else if (GameState.home.score == GameState.away.score) {
                            if (snapshotA[3 * selection2[0] + 1] < 255) {
                                snapshotA[3 * selection2[0] + 1]++;
                            }
                        } else if (snapshotA[3 * selection2[0] + 2] < 255) {
                            snapshotA[3 * selection2[0] + 2]++;
                        }
                    } else {
                        // result 3 is a win, 2 a draw and 1 a loss. Round 8 relies on 1 meaning
                        // the final was lost.
                        if (GameState.home.score > GameState.away.score) {
                            bonusValue = 3;
                        } else if (GameState.home.score == GameState.away.score) {
                            bonusValue = 2;
                        } else {
                            bonusValue = 1;
                        }
                        if (bonusFlags == null) {
                            bonusFlags = new byte[10];
                        }
                        // Ten form values are kept. Round 0 seeds each with -100, 0 or 100. Later
                        // rounds take a running average, (swing*100 + old*round)/(round + 1). For
                        // example, at round 2 with old 50 and swing 1 this gives (100 + 100)/3 =
                        // 66, which stays within a byte.
                        for (int entry = 0; entry < 10; entry++) {
                            if (stage == 0) {
                                bonusFlags[entry] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte swing = (byte) randomRange(-1, 1);
                                bonusFlags[entry] = (byte) ((swing * 100 + bonusFlags[entry] * stage) / (stage + 1));
                            }
                        }
                        // records holds three counters per team at 3*team + 0, 1 and 2. Because
                        // result is 3 for a win, 2 for a draw and 1 for a loss, 3 - result picks
                        // the win, draw or loss counter. For example, a draw for team 4 lands on
                        // index 13.
                        if (snapshotA[3 * altTable[selection2[0]] + 3 - bonusValue] < 255) {
                            snapshotA[3 * altTable[selection2[0]] + 3 - bonusValue]++;
                        }
                        if (gameType == 1) {
                            computeRound();
                            // The tournament 2 cup plays a two-legged group stage, then two-legged
                            // rounds 3 to 5, then single matches. Starting from round 0, the order
                            // is 0, 1, 2, 2 (second leg), 1 (second leg), 0 (second leg), 3, 3
                            // (second leg), 4, 4 (second leg), 5, 5 (second leg), 6, 7. The
                            // branches below produce exactly that walk.
                            if (slotIndex == 2) {
                                if (stage == 0 && flagged) {
                                    stage += 3;
                                    flagged = false;
                                } else if (stage != 2 && (stage >= 2 || stage < 0 || !flagged)) {
                                    if (stage > 2 && stage < 6 && !flagged) {
                                        flagged = true;
                                    } else {
                                        stage++;
                                        flagged = false;
                                    }
                                } else {
                                    if (flagged) {
                                        stage--;
                                    }
                                    flagged = true;
                                }
                            } else {
                                stage++;
                            }
                            // cupFormat 1 has no round 3.
                            if (stage == 3 && playerIndex == 1) {
                                stage++;
                            }
                        } else {
                            // A league round also plays every other fixture of that round.
                            stage++;
                            simulateRound();
                        }
                    }
                    if (gameType == 1) {
                        setState(115);
                    } else if (gameType == 2) {
                        hasSession = true;
                        setState(122);
                    } else {
                        setState(101);
                    }
                    writeSave(true);
                }
                if (pressed(2048) && !isEnded) {
                    cursorVisible = !cursorVisible;
                    hasAlert = true;
                }
                // The stats view pages between 0 and 1 with key 4.
                if (cursorVisible) {
                    currentSide = navigate(4, 4, currentSide, 2, true);
                    return;
                }
                break;
            case 110:
                difficulty2 = navigate(1, 16, difficulty2, 2, true);
                if (pressed(4096)) {
                    setState(129);
                    return;
                }
                if (pressed(8448)) {
                    if (difficulty2 == 0) {
                        if (slotIndex <= 2) {
                            // Tournament 1 uses 16 teams and the others 32. Tournaments above 2
                            // use 32 teams for cupFormat 0 and 16 for cupFormat 1.
                            boardSize = slotIndex == 1 ? 16 : 32;
                            resetTables();
                            compact = false;
                            flagged = false;
                            setState(123);
                        } else {
                            needsRedraw = true;
                            selectOffset = 3;
                            boardSize = 32 - playerIndex * 16;
                            allocateGrid();
                            buildPairTable2();
                            sortTable();
                            resetBoard();
                            setState(123);
                        }
                        lastScene = 110;
                        animating = true;
                        selectOffset = 3;
                        updateBracketView();
                        return;
                    }
                    // round -1 marks a finished season, so it cannot be continued.
                    if (hasTarget && stage >= 0) {
                        setState(114);
                        loadTeam(0, altTable[cursorValue], 0);
                        return;
                    }
                }
                break;
            case 111:
                // Rounds 0 to 2 pair slots inside their group of four. Round 0 pairs neighbours
                // (0-1, 2-3), round 1 pairs across (0-2, 1-3) and round 2 pairs mirrors (0-3,
                // 1-2). For slot 5 that gives opponents 4, 7 and 6.
                if (stage == 0) {
                    targetCell = cursorValue + (cursorValue % 2 == 0 ? 1 : -1);
                } else if (stage == 1) {
                    if (cursorValue % 4 / 2 == 0) {
                        targetCell = (byte) (cursorValue + 2);
                    } else {
                        targetCell = (byte) (cursorValue - 2);
                    }
                } else if (stage == 2) {
                    targetCell = (byte) ((cursorValue >> 2) * 4 + 3 - cursorValue % 4);
                } else if (stage < 7) {
                    // An eliminated player leaves, except between the legs of a tournament 2 tie.
                    if (boardReady && (slotIndex != 2 || slotIndex == 2 && !flagged)) {
                        setState(112);
                        return;
                    }
                    // find the player's place among this round's pairings
                    int pair;
                    // The search runs through this round's block of pairings, which starts at
                    // pairingStart[round - 3] and holds pairingCount[7 - round] entries. The
                    // opponent is the other half of the pair: the next entry if the player's index
                    // is even, the previous one if it is odd.
                    for (pair = 0; pair < distances[7 - stage] && hashBytes[offsetTable[stage - 3] + pair] != cursorValue; pair++) {}
                    targetCell = hashBytes[offsetTable[stage - 3] + pair + (pair % 2 == 0 ? 1 : -1)];
                } else if (stage == 8) {
                    if (bonusValue == 1) {
                        setState(112);
                        return;
                    }
                    // Setting round to -1 closes the season (see the round >= 0 check in state
                    // 110).
                    stage = -1;
                    setState(113);
                    awardTrophy();
                    // The save key is "cl_sav" plus the tournament number, e.g. "cl_sav2".
                    saveRecord(true, new StringBuffer().append("cl_sav").append(slotIndex).toString());
                    writeSave(true);
                    syncLockRecord(true);
                    return;
                }
                selection2[1] = targetCell;
                loadTeam(1, altTable[selection2[1]], 0);
                setState(114);
                return;
            case 112:
                if (pressed(8448)) {
                    setState(101);
                    return;
                }
                break;
            case 113:
                if (pressed(8448)) {
                    // The first confirm shows the award and the next one stores the trophy.
                    // trophies holds two bytes per tournament: a won flag and the team id.
                    if (!confirmReset && hasSession) {
                        confirmReset = true;
                    } else {
                        int finished = slotIndex;
                        optionData[finished * 2] = 1;
                        optionData[finished * 2 + 1] = altTable[selection2[0]];
                        savedSlot = finished;
                        setState(slotIndex <= 2 ? 101 : 123);
                        saveRecord(true, new StringBuffer().append("cl_sav").append(slotIndex).toString());
                        currentScreen = null;
                        confirmReset = false;
                        hasSession = false;
                        labels2 = null;
                    }
                    hasAlert = true;
                    return;
                }
                break;
            case 114:
            case 126:
                // viewPage cycles 0 to 3, only in cup rounds from 3 onward.
                if (stage >= 3 && gameType != 2 && stage2 != 126 && pressed(2048) && (stage > 0 || flagged)) {
                    counter = ++counter % 4;
                    focusSlot = 0;
                    hasAlert = true;
                }
                if (pressed(8448)) {
                    if (stage2 == 114) {
                        if (gameType == 1) {
                            // Assist is on in knockout rounds. For tournament 2 it is on only for
                            // second legs or round 6.
                            canSave = canLoad = stage > 2 && (slotIndex != 2 || flagged || stage == 6);
                            // After round 7, round 8 in state 111 settles the final.
                            if (stage == 7) {
                                stage++;
                                setState(111);
                            } else {
                                setState(116);
                                buildPairTable();
                                compact = stage >= 3;
                            }
                        } else if (stage == (boardSize >> 1) - 1) {
                            stage++;
                            setState(122);
                        } else {
                            setState(116);
                            prepareLeagueMatch();
                        }
                        // The first of the pair stands on the left: the player's side 0 when he is
                        // first (flagZ), else side 1.
                        GameState.leftSide = flagZ ? 0 : 1;
                        GameState.rightSide = 1 - GameState.leftSide;
                    } else {
                        counter = 0;
                        setState(boardReady ? 112 : 111);
                    }
                } else if (pressed(4096) && stage2 == 114) {
                    setState(101);
                }
                if (counter > 0) {
                    if (pressed(1)) {
                        // cursorColumn is clamped to 0 to 6.
                        focusSlot = focusSlot <= 0 ? 0 : --focusSlot;
                    } else if (pressed(16)) {
                        focusSlot = focusSlot >= 6 ? 6 : ++focusSlot;
                    }
                    if (slotIndex > 2) {
                        int oldCursor = difficulty2;
                        difficulty2 = navigate(64, 4, difficulty2, 2, true);
                        if (oldCursor != difficulty2) {
                            buildRowTable();
                            return;
                        }
                    }
                    break;
                }
                if (gameType == 1) {
                    difficulty2 = navigate(64, 4, difficulty2, boardSize >> 2, false);
                    return;
                }
                difficulty2 = navigate(64, 4, difficulty2, 2, true);
                focusSlot = navigate(1, 16, focusSlot, (boardSize >> 1) - 3, true);
                return;
            case 115:
                if (pressed(8448)) {
                    difficulty2 = 0;
                    // First legs of round 3 (cupFormat 0) or round 4 (cupFormat 1) show screen 126
                    // first.
                    if (stage == 3 + playerIndex % 2 && gameType == 1 && !flagged) {
                        setState(126);
                    } else {
                        hasSession = true;
                        setState(gameType == 1 ? 111 : 114);
                    }
                    hasAlert = true;
                    return;
                }
                break;
            case 116:
                if (pressed(4096)) {
                    setState(114);
                    return;
                }
                if (pressed(8448)) {
                    // This uses the same weather odds as state 102. The ground is wet whenever
                    // weather is not 0.
                    hintIndex = randomRange(0, 3);
                    armorLevel = randomRange(0, 1);
                    int roll;
                    classLevel = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    mirrorMode = classLevel > 0 ? 1 : 0;
                    setState(104);
                    return;
                }
                break;
            case 119:
                if (pressed(4352)) {
                    labels2 = null;
                    setState(101);
                    return;
                }
                break;
            case 120:
                {
                    // Drill modes 2 and 6 list only the last items, so item is offset by 2 to keep
                    // the same numbering: 2 sound, 3 to 5 sub-screens. The list has 2 items in a
                    // drill match, 4 in other matches and 6 outside a match.
                    int drill = lastDepth != 2 && lastDepth != 6 ? 0 : 1;
                    int item = difficulty2 = navigate(1, 16, difficulty2, demoMode ? drill != 0 ? 2 : 4 : 6, true);
                    if (lastDepth == 2 || lastDepth == 6) {
                        item += 2;
                    }
                    if (pressed(68)) {
                        if (item == 0) {
                            canRetreatA = !canRetreatA;
                        } else if (item == 1) {
                            hasPreview = !hasPreview;
                        } else if (item == 2) {
                            autoPlay = !autoPlay;
                            if (!autoPlay) {
                                try {
                                    stopCurrentPlayer();
                                } catch (Exception ignored) {}
                            } else {
                                playSound(3);
                            }
                        }
                    }
                    if (pressed(8448)) {
                        writeSave(true);
                        if (item == 3) {
                            setState(121);
                        } else if (item == 4) {
                            setState(125);
                        } else if (item == 5) {
                            setState(102);
                            // This makes state 102 return to the options screen instead of
                            // continuing match setup.
                            lastScene = 120;
                        }
                    }
                    if (pressed(4096)) {
                        writeSave(true);
                        if (demoMode) {
                            setState(3);
                            return;
                        }
                        setState(101);
                        return;
                    }
                    break;
                }
            case 121:
                if (pressed(4352)) {
                    labels2 = null;
                    setState(120);
                    return;
                }
                break;
            case 122:
                if (stage == boardSize >> 1) {
                    sortTable();
                    // The finalists array holds draw slots 14 to 17. Swapping their drawOrder
                    // entries moves the teams from slot 14 to 17, 15 to 16 and back. Since the
                    // player's team may have moved, its slot is found again by team id below.
                    byte first = altTable[flagBytes[14]];
                    byte second = altTable[flagBytes[15]];
                    byte ownTeam = altTable[cursorValue];
                    altTable[flagBytes[14]] = altTable[flagBytes[17]];
                    altTable[flagBytes[15]] = altTable[flagBytes[16]];
                    altTable[flagBytes[17]] = first;
                    altTable[flagBytes[16]] = second;
                    for (int slot = 0; slot < boardSize; slot++) {
                        if (ownTeam == altTable[slot]) {
                            selection2[0] = slot;
                            cursorValue = slot;
                            break;
                        }
                    }
                    updateBracketView();
                    resetBoard();
                    stage = 0;
                    selectOffset = 0;
                    needsRedraw = false;
                    animating = false;
                    // finalStage 0 ends the season with a trophy. Stages 14/15 and 16/17 select
                    // different bracket modes before going to the bracket screen.
                    if (altValue == 0) {
                        selectOffset = 1;
                        setState(113);
                        awardTrophy();
                        saveRecord(true, new StringBuffer().append("cl_sav").append(slotIndex).toString());
                        writeSave(true);
                        syncLockRecord(true);
                        return;
                    }
                    if (altValue == 14 || altValue == 15) {
                        selectOffset = -1;
                    }
                    if (altValue == 16 || altValue == 17) {
                        selectOffset = 2;
                    }
                    setState(123);
                    return;
                }
                // At round 0 the player's own match is prepared first. Later rounds (played in
                // state 106) rank the table and show results.
                if (stage == 0) {
                    prepareLeagueMatch();
                    setState(114);
                    return;
                }
                sortTable();
                setState(115);
                return;
            case 124:
                if (pressed(8448)) {
                    if (difficulty2 == 0) {
                        // quitMode 0 restarts the game. The main menu sets quitMode 1, which
                        // exits.
                        if (startMode == 0) {
                            resetPlayers();
                            for (int player = 0; player < 16; player++) {
                                board[player] = (byte) player;
                                if (extraSlots != 3 && player < discards.length) {
                                    discards[player] = -1;
                                }
                            }
                            // After training, the game returns to the drill menu.
                            nextState = lastDepth == 2 ? 131 : 101;
                            demoMode = false;
                            actionCancelled = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        setState(demoMode ? 3 : 101);
                    }
                }
                difficulty2 = navigate(1, 16, difficulty2, 2, true);
                break;
            case 125:
                if (pressed(4352)) {
                    setState(120);
                    currentScreen = null;
                    return;
                }
                break;
            case 129:
                difficulty2 = navigate(1, 16, difficulty2, levelSizes.length, true);
                if (pressed(8448)) {
                    stage = 0;
                    if (gameMode2 == 0) {
                        gameType = 1;
                        slotIndex = difficulty2;
                        // Cup tournaments 0 to 2 come from the cursor, with cupFormat 0 only for
                        // tournament 0. Leagues are tournaments 3 and up with 32 teams.
                        playerIndex = slotIndex < 1 ? 0 : 1;
                    } else {
                        playerIndex = 0;
                        slotIndex = difficulty2 + 3;
                        gameType = 2;
                        boardSize = 32;
                        altValue = 0;
                        allocateGrid();
                    }
                    hasTarget = false;
                    setState(110);
                }
                if (pressed(4096)) {
                    setState(137);
                    return;
                }
                break;
            case 131:
                if (pressed(8448)) {
                    // Drills always load teams 24 and 1. Entry 2 is gameMode 2; entries 0 and 1
                    // become the drill type under gameMode 6.
                    loadTeam(0, 24, 0);
                    loadTeam(1, 1, 0);
                    if (difficulty2 == 2) {
                        lastDepth = 2;
                    } else {
                        lastDepth = 6;
                        GameState.drillType = difficulty2;
                    }
                    randomValue = randomRange(0, 1);
                    setScreen(6);
                    // drillSide is set after beginMatch has already run.
                    if (GameState.drillType == 0) {
                        GameState.drillSide = 2;
                        return;
                    }
                    GameState.drillSide = 1;
                    return;
                }
                if (pressed(4096)) {
                    setState(101);
                    return;
                }
                break;
            case 137:
                if (pressed(16)) {
                    difficulty2 = wrap(++difficulty2, 3);
                    return;
                }
                if (pressed(1)) {
                    difficulty2 = wrap(--difficulty2, 3);
                    return;
                }
                if (pressed(8448)) {
                    pageDirty = false;
                    flagZ = true;
                    GameState.leftSide = 0;
                    GameState.rightSide = 1;
                    if (difficulty2 == 0) {
                        gameMode2 = 0;
                        setState(129);
                        return;
                    }
                    if (difficulty2 == 1) {
                        stage = 0;
                        gameType = 2;
                        canSave = false;
                        canLoad = false;
                        gameMode2 = 1;
                        setState(129);
                        return;
                    }
                    if (difficulty2 == 2) {
                        isEnded = true;
                        gameType = 0;
                        // Exhibition from this menu uses the first duration.
                        timeLeft = durationTable[0] * 60 * 1000;
                        canSave = true;
                        canLoad = true;
                        setState(103);
                        return;
                    }
                    break;
                }
                if (pressed(4096)) {
                    setState(101);
                    return;
                }
                break;
            case 139:
                if (pressed(8448)) {
                    if (difficulty2 == 0) {
                        // Choosing entry 0 forfeits. The same group reset as in the lineup screen
                        // runs first, then a 0-3 defeat at minute 99 is recorded.
                        if (slotIndex == 2 && stage >= 3 && !flagged) {
                            for (int group = 0; group < boardSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    cellGrid[group * 4 + member][5] = 0;
                                    cellGrid[group * 4 + member][6] = 0;
                                }
                            }
                        }
                        resetMatch();
                        GameState.home.score = 0;
                        GameState.away.score = 3;
                        gameMode = 99;
                        tick();
                        setState(106);
                    } else {
                        setState(51);
                    }
                }
                difficulty2 = navigate(1, 16, difficulty2, 2, true);
                return;
            default:
                break;
        }
    }

    public static void setState(int newState) {
        // The panel animation restarts on every change except into or out of state 3.
        if ((stage2 != 3) && (newState != 3)) {
            resetOffsets();
        }
        // stage2 still holds the state being left, so the board defaults are restored only when
        // leaving 103.
        if (stage2 == 103) {
            animating2 = false;
            boardRow = 5;
            boardCol = 5;
            boardStyle = 2;
        }
        stage2 = newState;
        needsRedraw2 = true;
        cacheIndex = 0;
        difficulty2 = 0;
        blinkCounter = 0;
        focusSlot = 0;
        sceneParam = 0;
        scrollY = 88;
        animFrame = 0;
        scrollIndex = 0;
        labels2 = null;
        // stage2 now holds the new state, so item names survive only when entering 103.
        if (stage2 != 103) {
            itemNames = null;
        }
        if (newState == 103) {
            if (gameType != 0) {
                emptySlots = 0;
                for (int i = 0; i < altTable.length; i++) {
                    altTable[i] = -1;
                    cursorValue = -2;
                }
            }
            flag = false;
            cursorRow = 0;
            // Column window for the cursor: 0–31 for gameType 0. Otherwise it depends on
            // slotIndex: 16–31 for 2 and 4, 40–55 for 0 and 3, 0–7 for 1. Any other slotIndex
            // keeps the previous window.
            if (gameType == 0) {
                cursorCol = 0;
                maxCol = 31;
            } else if ((slotIndex != 2) && (slotIndex != 4)) {
                if ((slotIndex != 0) && (slotIndex != 3)) {
                    if (slotIndex == 1) {
                        cursorCol = 0;
                        maxCol = 7;
                    }
                } else {
                    cursorCol = 40;
                    maxCol = 55;
                }
            } else {
                cursorCol = 16;
                maxCol = 31;
            }
            cursorX2 = cursorCol;
            minCol = cursorCol;
            selectDepth = 0;
            // Both selections start on the first cell of the window in row 0.
            selection2[0] = selection2[1] = boardLayout[cursorRow][cursorCol];
            loadTeam(selectDepth, selection2[0], 0);
            return;
        }
        if ((newState != 124) && (newState != 53)) {
            if (newState == 106) {
                // Example: a fontMetrics[1] of 12 gives 171 - 12 - 2 - 9 = 148.
                scrollY = 171 - fontMetrics[1] - 2 - 9;
                // goal events, 6 bytes each: offset 1 is the scorer, offset 5 the assisting player
                int eventCount = drawCalls;
                for (int i = 0; i < eventCount; i++) {
                    // An event counts only when byte 0 equals byte 2 and both player indices are
                    // below 11. Byte 0 of 0 credits the home side; any other value credits the
                    // away side.
                    if ((eventQueue[i * 6] == eventQueue[i * 6 + 2]) && (eventQueue[i * 6 + 1] < 11) && (eventQueue[i * 6 + 5] < 11)) {
                        if (eventQueue[i * 6] == 0) {
                            if (gameType != 0) {
                                scoreA2++;
                                slotValues[eventQueue[i * 6 + 1]]++;
                                // Assist index -1 or 0 is never credited.
                                if ((eventQueue[i * 6 + 5] != -1) && (eventQueue[i * 6 + 5] != 0)) {
                                    slotOffsets[eventQueue[i * 6 + 5]]++;
                                }
                            }
                            GameState.home.units[eventQueue[i * 6 + 1]].goals++;
                            if ((eventQueue[i * 6 + 5] != -1) && (eventQueue[i * 6 + 5] != 0)) {
                                GameState.home.units[eventQueue[i * 6 + 5]].assists++;
                            }
                        } else {
                            if (gameType != 0) {
                                scoreB2++;
                            }
                            GameState.away.units[eventQueue[i * 6 + 1]].goals++;
                            if ((eventQueue[i * 6 + 5] != -1) && (eventQueue[i * 6 + 5] != 0)) {
                                GameState.away.units[eventQueue[i * 6 + 5]].assists++;
                            }
                        }
                    }
                }
                // player ratings from match statistics and result, kept between 3 and 10
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 11; j++) {
                        GameState team = ((i == 0) ? GameState.home : GameState.away);
                        // halfLength must be at least 1; a durationTable entry below 2 would
                        // divide by zero. Example with halfLength 45: passScore 270 adds 2, and
                        // one goal adds (1+1)/2 = 1. Two goals still add only 1. The result adds
                        // +1 for the winning side and -1 for the losing one.
                        int halfLength = durationTable[durationIndex] / 2;
                        team.units[j].rating = 6 + team.units[j].passScore / (3 * halfLength) + team.units[j].duelScore / (3 * halfLength)
                                + team.units[j].moveScore / (4 * halfLength) + team.units[j].attackScore / (2 * halfLength) + (team.units[j].goals + 1) / 2
                                + (team.units[j].assists + 1) / 2
                                + ((team == GameState.home) ? 1 : -1) * ((GameState.home.score > GameState.away.score) ? 1 : ((GameState.home.score < GameState.away.score) ? -1 : 0));
                        if (team.units[j].rating < 3) {
                            team.units[j].rating = 3;
                        } else if (team.units[j].rating > 10) {
                            team.units[j].rating = 10;
                        }
                        if ((gameType != 0) && (i == 0)) {
                            // Running mean in hundredths over stage+1 matches. For example, stored
                            // 700, stage 2 and rating 8 give (800 + 1400) / 3 = 733. Only the home
                            // side is recorded.
                            rightScores[j] = (short) ((team.units[j].rating * 100 + rightScores[j] * stage) / (stage + 1));
                        }
                    }
                }
                lastValue = 6 + ((GameState.home.score > GameState.away.score) ? 1 : ((GameState.home.score < GameState.away.score) ? -1 : 0));
                return;
            }
            if ((newState != 114) && (newState != 126)) {
                if (newState == 101) {
                    difficulty2 = dialogIndex;
                    isEnded = false;
                    hasSession = false;
                    gameType = 0;
                    GameState.firstKickoffSide = 0;
                    GameState.secondKickoffSide = 1;
                    return;
                }
                if (newState == 130) {
                    animStep2 = 0;
                    return;
                }
                if (newState == 125) {
                    copyBuffer = new short[2886];
                    // A savedSlot of 0 leaves nothing to restore, so only the dialog is shown.
                    if (savedSlot == 0) {
                        Assets.setPalette(0, -3, 0, 0, false, -1);
                        return;
                    }
                    difficulty2 = savedSlot;
                    // optionData holds two bytes per slot; the second one is loaded.
                    loadTeam(0, optionData[difficulty2 * 2 + 1], 0);
                    return;
                }
                if ((newState == 104) && (gameType != 0)) {
                    playerSlot = 0;
                    loadTeam(0, altTable[selection2[0]], playerSlot / 2);
                    loadTeam(1, altTable[selection2[1]], playerSlot % 2);
                    // If both entries load the same value, entry 1 is reloaded with variant 1 so
                    // the two sides differ.
                    if (bufferA[0] == bufferA[1]) {
                        playerSlot = 1;
                        loadTeam(1, altTable[selection2[1]], 1);
                        return;
                    }
                } else {
                    if ((newState == 102) || (newState == 120)) {
                        writeSave(false);
                        return;
                    }
                    if (newState == 110) {
                        boardReady = false;
                        saveRecord(false, new StringBuffer().append("cl_sav").append(slotIndex).toString());
                        return;
                    }
                    if (newState == 113) {
                        // The lowest set bit of keyMask picks the icon: bit i gives icon 44 + i.
                        // The mask then shifts left and is cut to 9 bits. For example, 0x004
                        // yields icon 46 and becomes 0x008, and 0x100 yields icon 52 and becomes
                        // 0. A zero mask leaves iconIndex unchanged and hasSession false.
                        for (int i = 0; i < 32; i++) {
                            if ((keyMask & 1 << i) != 0) {
                                iconIndex = i + 44;
                                break;
                            }
                        }
                        hasSession = true;
                        if (keyMask == 0) {
                            hasSession = false;
                        }
                        keyMask = keyMask << 1 & 0x1ff;
                        return;
                    }
                    if (newState == 3) {
                        Assets.slotSizes[1] = 50;
                    }
                }
                return;
            }
            // The slot record is written unless stage is 7 with slotIndex 0 to 2. State 110 uses
            // the same "cl_sav" name with false.
            if ((newState == 114) && ((stage != 7) || (slotIndex > 2))) {
                saveRecord(true, new StringBuffer().append("cl_sav").append(slotIndex).toString());
            }
            // cursorValue packs 4 entries per row for gameType 1 and 16 otherwise. For example, 37
            // with 16 per row gives row 2, slot 5.
            if (gameType == 1) {
                cursorRowIndex = cursorValue >> 2;
                difficulty2 = cursorRowIndex;
            } else {
                cursorRowIndex = cursorValue >> 4;
                difficulty2 = cursorRowIndex;
                focusSlot = ((stage == 0) ? cursorValue : altValue) % 16;
            }
            buildRowTable();
            counter = 0;
            return;
        }
        difficulty2 = 1;
    }

    private static void   startMatch() {
        resetMatch();

        {
            int playerIndex = 0;
            {
                do {
                    GameState.teams[playerIndex].shots = 0;
                    GameState.teams[playerIndex].cornerCount = 0;
                } while((++playerIndex) < 2);
            }
        }
        GameState.halted = false;
        // RSK out of a drill left the match paused (paint case 4): the next one starts running
        GameState.paused = false;
        GameState.tutorialStep = ((dialogIndex < 2) ? -2 : -1);

        // State 4 places the ball and leaves gameMode as it was. Every other state resets gameMode
        // to 0, and nextRound then makes it 1.
        if (lastDepth == 4) {
            Menu.placeBall(83968, 0);

            updateCamera(true);

            GameState.setPiece = 0;
        } else {
            if ((lastDepth == 2) || (lastDepth == 6)) {
                GameStateUpdater.handleAction(2, GameState.kickoffSide, 0, 0);
            } else {
                GameStateUpdater.resetAll();

                GameState.setPiece = -1;

                int nb = GameState.setPiece;

                {
                    GameState.lastSetPiece = nb;
                }

                if (isEnded == false) {
                    setTouchTarget(true, 1856, 32, 0, -1);
                    updateCamera(true);

                    startFrame(0, 2);


                    GameStateUpdater.handleAction(14, GameState.kickoffSide, 0, 0);

                    Menu.placeBall(0, 0);
                } else {
                    GameState.active = false;

                    GameState.kickCount = 0;
                    projectFromGrid(103936, 0, 0);
                    setTouchTarget(true, cameraX, cameraY2, 0, -1);
                    updateCamera(true);
                }

                {
                    int unitIndex = 0;
                    {
                        do {
                            Unit unit;

                            if (flagZ == true) {
                                unit = GameState.home.units[unitIndex];
                            } else {
                                unit = GameState.away.units[unitIndex];
                            }

                            // All 11 players of each side are put on one fixed spot whose
                            // coordinates depend on armorLevel. The side chosen first by
                            // playerOnLeft gets the smaller x.
                            unit.x = ((armorLevel == 0) ? 6656 : 8192);
                            unit.y = ((armorLevel == 0) ? -106496 : -103936);
                            {
                                unit.facing = 4;
                            }
                            unit.setStanding(true);

                            unit.moving = false;
                            if (flagZ == false) {
                                unit = GameState.home.units[unitIndex];
                            } else {
                                unit = GameState.away.units[unitIndex];
                            }

                            unit.x = ((armorLevel == 0) ? 9216 : 10752);
                            unit.y = ((armorLevel == 0) ? -106496 : -103936);
                            {
                                unit.facing = 4;
                            }
                            unit.setStanding(true);

                            unit.moving = false;
                        } while((++unitIndex) < 11);
                    }
                }
            }

            gameMode = 0;

            nextRound();

            refreshHud();
        }

        // An ended match goes straight to gameMode 99, with the ball placed 256 units from the x
        // passed to event 8.
        if (isEnded == true) {
            gameMode = 99;

            GameState.shotIndex = 0;

            GameState.kickoffSide = 0;

            GameState.home.facingRight = true;
            GameState.away.facingRight = false;

            Menu.placeBall(103936, 256);
            updateCamera(true);

            GameStateUpdater.handleAction(8, GameState.kickoffSide, 103680, 256);
        }

        animStep = 0;
        animIndex = 0;

        ringFull = false;
        alertActive = false;

        if (((lastDepth == 0) || (lastDepth == 3)) && (isEnded == false)) {
            playSound(10);
        }
    }

    public static void resetPlayers() {
        setScreen(5);
        if (!actionCancelled) {
            updateViewport(anchorX, anchorY);
            drawSprites();
        } else {
            applyPacket();
        }
        updateCamera(true);
        running2 = true;
        Unit.lastTime = 0L;
        Unit.tick = 0;
        // 16 slots are reset, but only indices below 11 touch players.
        for (int i = 0; i < 16; i++) {
            randomizeCellFlag(0, i);
            if (i < 11) {
                Unit unit = GameState.home.units[i];
                GameState.away.units[i].fouls = 0;
                unit.fouls = 0;
                GameState.home.units[i].setAction(0);
                GameState.away.units[i].setAction(0);
            }
        }
    }

    public static boolean isRoundOver() {
        boolean v;


        // In gameModes 2 and 4 the round ends in three cases: canSave or canLoad is false, the
        // scores differ without flagged, or flagged is set and the away score is not scoreA or the
        // home score is not scoreB. Modes 99 and 100 always end; other modes never do.
        if (gameMode == 2) {
            if (!canSave) {
                v = true;
            } else if (GameState.home.score != GameState.away.score
                    && !flagged) {
                v = true;
            } else if (flagged
                    && (GameState.away.score
                    != scoreA
                    || GameState.home.score
                    != scoreB)) {
                v = true;
            } else {
                v = false;
            }
        } else if (gameMode == 4) {
            if (!canLoad) {
                v = true;
            } else if (GameState.home.score != GameState.away.score
                    && !flagged) {
                v = true;
            } else if (flagged
                    && (GameState.away.score
                    != scoreA
                    || GameState.home.score
                    != scoreB)) {
                v = true;
            } else {
                v = false;
            }
        } else {
            if (gameMode == 99) {
                return true;
            }
            if (gameMode == 100) {
                return true;
            }
            v = false;
        }

        return v;
    }

    private static void resetMatch() {
        GameState.home.index = 0;
        GameState.away.index = 1;

        // State 3 moves home to side 1; state 2 starts home from posX/posY.
        if (lastDepth == 3) {
            GameState.home.index = 1;
        } else if (lastDepth == 2) {
            GameState.home.startX = posX;
            GameState.home.startY = posY;
        }

        // The first phase kicks off from side 0 when playerOnLeft, otherwise from side 1. The next
        // phase uses the other side.
        GameState.kickoffSide = GameState.firstKickoffSide = ((flagZ) ? 0 : 1);
        GameState.secondKickoffSide = 1 - GameState.firstKickoffSide;

        GameState.home.facingRight = flagZ;
        GameState.away.facingRight = (flagZ == false);

        GameState.interrupted = false;
        // open play: no scene of the last match's goal or shoot-out
        GameState.scene = 0;

        GameState.eventCount = 0;
        {
            int nav = 0;
            {
                do {
                    cellCounts[0][nav] = 0;
                    cellCounts[1][nav] = 0;
                } while((++nav) < 12);
            }
        }
        // The previous scores must be copied before zeroing. When flagged is set, isRoundOver and
        // isPlayerAhead compare against them.
        scoreA = GameState.home.score;
        scoreB = GameState.away.score;
        GameState.home.score = 0;
        GameState.away.score = 0;

        drawCalls = 0;
        GameState.currentAction = null;
        GameState.nextAction = null;
        Unit.ballCarrier = null;
        // the player under the keys of a drill does not carry over: the match puts its own there
        Unit.hoveredUnit = null;
        Unit.markers[0] = null;
        Unit.markers[1] = null;
        Unit.markerFlags[0] = false;
        Unit.markerFlags[1] = false;
        GameState.selectedIndex = -1;
        {
            int teamIndex = 0;
            {
                do {
                    int l = 0;
                    {
                        do {
                            GameState.teams[teamIndex].units[l].setAction(0);
                            GameState.teams[teamIndex].units[l].reset();
                            GameState.teams[teamIndex].units[l].timer = 0;
                            // in play again (status 1: sent off, or left out of a drill)
                            GameState.teams[teamIndex].units[l].status = 0;
                        } while((++l) < 11);
                    }
                } while((++teamIndex) < 2);
            }
        }
    }



    public static void tick() {
        if (isRoundOver()) {
            if (stage2 != 139) {
                resetPlayers();
            }
            nextState = 106;

            // Saturates at 255.
            if (extraFlag < 255) {
                extraFlag++;
            }
        } else {
            // If gameMode 4 is not over, play moves to mode 99 instead of nextRound. Otherwise the
            // kickoff side and attacking flags swap for the next phase.
            if (gameMode == 4) {
                gameMode = 99;

                GameState.shotIndex = 0;

                GameState.active = false;

                GameState.kickoffSide = 0;

                GameState.home.facingRight = true;
                GameState.away.facingRight = false;

                GameStateUpdater.handleAction(8, GameState.kickoffSide, 103680, 256);
            }
            else {
                GameState.kickoffSide = 1 - GameState.kickoffSide;

                GameState.home.facingRight = (GameState.home.facingRight == false);
                GameState.away.facingRight = (GameState.away.facingRight == false);

                GameStateUpdater.handleAction(2, GameState.kickoffSide, 0, 0);

                nextRound();
            }
        }

        // Exceptions from stopCurrentPlayer are swallowed; nothing follows, so the return changes
        // no result.
        try {
            stopCurrentPlayer();
        }
        catch(final Exception exception) {
            return;
        }
    }

    public static boolean isPlayerAhead() {

        boolean b;

        if (gameMode == 99) {
            if (flagged) {
                if ((GameState.home.score + scoreA) > (GameState.away.score + scoreB)) {
                    b = true;
                } else {
                    b = false;
                }
            } else if (GameState.home.score > GameState.away.score) {
                b = true;
            } else {
                b = false;
            }
        } else if ((flagged == false) && (GameState.home.score > GameState.away.score)) {
            b = true;
        } else if ((flagged == true)
                && (((GameState.home.score + scoreA) > (GameState.away.score + scoreB))
                || (((GameState.home.score + scoreA) == (GameState.away.score + scoreB)) && ((flagZ && (scoreA > GameState.away.score)) || ((flagZ == false) && (GameState.home.score > scoreB)))))) {
            b = true;
        } else {
            b = false;
        }

        return b;
    }

    private static void nextRound() {
        gameMode++;
        phaseMillis = 0L;
        // Modes 1 and 3 start at minute 0, mode 2 at 45, mode 4 at 15. The random stoppage has
        // upper bound 3 in mode 1 and 5 otherwise. It extends only modes up to 2; modes 3 and 4
        // end at 15.
        minutes = ((gameMode == 2) ? 45 : ((gameMode == 4) ? 15 : 0));
        modeParamB = 0;
        hasClock = false;
        hasSelection = false;
        sliderTicks = 0;

        offsetS = randomRange(2, ((gameMode == 1) ? 3 : 5));
        boxX = 0;
        timerValue = ((gameMode <= 2) ? (45 + offsetS) : 15);
    }

    private static void updateTimer() {
        // While frame is 1 or a set piece is pending, phaseStart keeps moving forward, so the
        // paused interval is never added to phaseMillis.
        if ((frame == 1) || (GameState.setPiece != 0)) {
            phaseStart = System.currentTimeMillis();
        } else if ((lastDepth == 2) || (lastDepth == 6)) {
            //  nothing
        } else if (gameMode == 99) {
            //  nothing
        } else {
            if (hasSelection == false) {
                final long l = System.currentTimeMillis();
                phaseMillis += (l - phaseStart);
                phaseStart = l;

                // Game seconds scale so that timeLeft milliseconds of play cover 5400 game seconds
                // (90 minutes). For example, timeLeft 180000 and phaseMillis 60000 give 1800 s,
                // which is minute 30, second 0. timeLeft must not be zero.
                modeParamB = ((int) ((5400L * phaseMillis) / timeLeft));
                minutes = modeParamB / 60;
                modeParamB %= 60;
            }

            if (minutes >= ((gameMode <= 2) ? 45 : 15)) {
                hasClock = true;
                offsetS = (timerValue - minutes);
                boxX = (60 - modeParamB) % 60;
                if (boxX == 0) {
                    offsetS ++;
                }
                if (offsetS <= 0) {
                    offsetS = (boxX = 0);
                }
            }

            // Once stoppage time is used up, the clock is pinned at stoppageEnd:00. Event 9 fires
            // only in two cases: when the ball is between x -67584 and 67584, or when it is beyond
            // either line and the holder/receiver or set piece side pass the attacking-flag tests
            // below. In both cases there must also be no holder, or a holder not in action 13.
            // timeUp then stops phaseMillis from growing.
            if (minutes >= timerValue) {
                boolean soundStarted = false;

                if ((Menu.player.x <= 67584) && (Menu.player.x >= -67584)) {
                    soundStarted = true;
                } else if (Menu.player.x > 67584) {
                    if (((Unit.ballHolder != null) && (GameState.teams[Unit.ballHolder.unitData.index].facingRight == false)) && ((Unit.receiver != null) && (GameState.teams[Unit.receiver.unitData.index].facingRight == false))) {
                        soundStarted = true;
                    } else if ((GameState.setPiece != 0) && (GameState.setPiece == 3) && (GameState.teams[Unit.ballHolder.teamIndex].facingRight == false)) {
                        soundStarted = true;
                    }
                } else if (Menu.player.x < -67584) {
                    if (((Unit.ballHolder != null) && (GameState.teams[Unit.ballHolder.unitData.index].facingRight == true)) && ((Unit.receiver != null) && (GameState.teams[Unit.receiver.unitData.index].facingRight == true))) {
                        soundStarted = true;
                    } else if ((GameState.setPiece != 0) && (GameState.setPiece == 3) && (GameState.teams[GameState.setPieceTeam].facingRight == true)) {
                        soundStarted = true;
                    }
                }

                if (soundStarted && ((Unit.ballHolder == null) && (Unit.passTarget == null) || ((Unit.ballHolder != null) && (Unit.ballHolder.action != 13)))) {
                    GameStateUpdater.handleAction(9, GameState.kickoffSide, Menu.player.x, Menu.player.y);
                    hasSelection = true;
                }

                minutes = timerValue;
                modeParamB = 0;
            }

            // The phase offset is added only after the limit checks above, which work on minutes
            // counted from the start of this phase.
            if (gameMode == 2) {
                minutes += 45;
            } else if (gameMode == 4) {
                minutes += 15;
            }

            // Redraws roughly every 15 game seconds. For example, after drawing at second 10, the
            // next draw comes at second 25 or later, at second 0, or when seconds fall more than
            // 14 below the last drawn value.
            if ((modeParamB > (lastSubSeconds + 14)) || (modeParamB == 0) || ((modeParamB + 14) < lastSubSeconds)) {
                drawClock();
                lastSubSeconds = modeParamB;
            }

            // Runs on every call while the game second is below 15, so updateMinute can receive
            // the same minute several times.
            if (modeParamB < 15) {
                if (lastDepth == 4) {
                    GameState.away.keeper.updateMinute(minutes);
                } else {
                    // The do/while with i-- visits 10 down to 0, all 11 players. The away-side
                    // filter matches the one in updateAndPaint.
                    int i = 10;

                    do {
                        if ((lastDepth != 6) || (GameState.tutorialStep < 33) || GameState.home.units[i].hasBall) {
                            GameState.home.units[i].updateMinute(minutes);
                        }

                        if ((lastDepth == 2) || ((lastDepth == 6) && (i != 0) && (GameState.setPiece == 0) && ((GameState.tutorialStep < 33) || (i != 9)))) {
                            if (i == 0) {
                                GameState.away.keeper.updateMinute(minutes);
                            }
                        } else {
                            GameState.away.units[i].updateMinute(minutes);
                        }
                    } while ((i--) > 0);
                }
            }
        }
    }

    private static void updateAndPaint() {
        // Only entities in state 0 update.
        for (int i = (Menu.count - 1); i >= 0; i--) {
            final Menu entity;

            if ((entity = Menu.entities[i]).status == 0) {
                entity.tick();
            }
        }
        Unit.updateAll();

        // While frozen, only the ball animates; rules, teams and players are skipped.
        if (GameState.isFrozen()) {
            Menu.player.animate();
        } else {
            GameState.updateRules();
            GameState.home.update();
            GameState.away.update();
            for (int i = 10; i >= 0; i--) {
                // In state 6 from tutorial step 33, only the home player with the ball updates, except at
                // step 40.
                if ((lastDepth != 6) || (GameState.tutorialStep < 33) || GameState.home.units[i].hasBall || (GameState.tutorialStep == 40)) {
                    GameState.home.units[i].update();
                }

                // When this holds, the away player is not updated except the away keeper at index
                // 0. So state 2 updates only the away keeper, and with a wall active, players 8–10
                // still update.
                if ((lastDepth == 2) || ((lastDepth == 6) && (i != 0) && (GameState.setPiece == 0) && ((GameState.tutorialStep < 33) || (i != 9)) && ((GameState.wallActive == false) || ((i != 10) && (i != 9) && (i != 8))))) {
                    if (i == 0) {
                        GameState.away.keeper.update();
                    }
                } else {
                    GameState.away.units[i].update();
                }
            }
            Menu.player.animate();
        }
    }


    public static void setPending(boolean soft) {
        // scrollState 0 here, 1 in setPendingFlag (following focusTarget), 2 in setTouchTarget.
        scrollState = 0;
        resetCamera = soft;
    }

    public static void setPendingTarget(boolean soft, Menu focus, int cameraX, int cameraY, int cellId, int type) {
        focusTarget = focus;
        offsetW = type;
        // setTouchTarget clears isPanning, so isPanning must be set afterwards.
        setTouchTarget(soft, cameraX, cameraY, cellId, -1);
        isPanning = true;
    }

    public static void setPendingFlag(boolean soft, Menu focus, boolean panEnd) {
        scrollState = 1;
        resetCamera = soft;
        focusTarget = focus;
        followingActor = panEnd;
    }

    public static void setTouchTarget(boolean soft, int cameraX, int cameraY, int spmMask, int mY) {
        // mY picks one of eight neighbours 29 by 20 pixels away, clockwise from up-left (0) to
        // left (7). Other values, such as -1, add no offset.
        switch (mY) {
            case 0:
                cameraX -= 29;
                cameraY -= 20;
                break;
            case 1:
                cameraY -= 20;
                break;
            case 2:
                cameraX += 29;
                cameraY -= 20;
                break;
            case 3:
                cameraX += 29;
                break;
            case 4:
                cameraX += 29;
                cameraY += 20;
                break;
            case 5:
                cameraY += 20;
                break;
            case 6:
                cameraX -= 29;
                cameraY += 20;
                break;
            case 7:
                cameraX -= 29;
                break;
        }

        scrollState = 2;
        resetCamera = soft;
        isPanning = false;
        // Subtracting 88 and 104 puts the point at (88, 104) on screen. The comparison uses the
        // unclamped target, so a target clamped at an edge is recomputed on every call.
        if ((targetCamX != (cameraX - 88)) || (targetCamY != (cameraY - 104))) {
            targetCamX = (cameraX - 88);
            targetCamY = (cameraY - 104);
            targetCamX = clamp(targetCamX, 0, mapPixelWidth);
            targetCamY = clamp(targetCamY, 0, mapPixelHeight);
            final int dx = Math.abs(targetCamX - anchorX);
            final int dy = Math.abs(targetCamY - anchorY);

            // step along the longer axis, the other axis scaled to keep the direction
            if ((dx != 0) && (dy != 0)) {
                if (dx > dy) {
                    offsetX = (clamp(spmMask, 0, dx) << 8);
                    offsetY = ((offsetX * dy) / dx);
                } else {
                    offsetY = (clamp(spmMask, 0, dy) << 8);
                    offsetX = ((offsetY * dx) / dy);
                }
            } else {
                offsetX = (clamp(spmMask, 0, dx) << 8);
                offsetY = (clamp(spmMask, 0, dy) << 8);
            }

            // Steps are stored unsigned above; the signs turn them toward the target.
            if (targetCamX < anchorX) {
                offsetX = -offsetX;
            }

            if (targetCamY < anchorY) {
                offsetY = -offsetY;
            }

            // The move restarts from the current anchor each time the target changes.
            moveStep = 1;
            moveBaseX = anchorX;
            moveBaseY = anchorY;
        }
    }

  public static void updateCamera(boolean force) {
    if (resetCamera) {
      force = true;
      resetCamera = false;
    }

    if (scrollState == 0) {
      if (((Unit.ballCarrier != null) && ((Unit.selectTicks > 2) || (GameState.phase != 0)))
          || (Unit.pendingItem != null)) {
        if (Unit.ballCarrier != null) focusTarget = Unit.ballCarrier;
        else focusTarget = Unit.pendingItem;
        followingActor = true;
      } else {
        focusTarget = Menu.defaultTarget;
        followingActor = false;
      }
    }

    if (scrollState == 0 || scrollState == 1) {
      int previousColorB = focusTarget.x;
      int mapHeight = focusTarget.y;

      if (scrollState == 0) {
        if (GameState.phase == 0) mapHeight = clamp(mapHeight, -79360, 79360);
        else if (GameState.phase == 5) mapHeight = clamp(mapHeight, -84480, 84480);

        // Phase 3 leaves the camera and facingChanged untouched.
        if (GameState.phase == 3) return;

        if (mapHeight != focusTarget.y || previousColorB != focusTarget.x)
          facingChanged = true;
        else facingChanged = false;
      }

      projectFromGrid(previousColorB, mapHeight, 0);
      offsetX = cameraX - focusTarget.screenX;
      offsetY = cameraY2 - focusTarget.screenY;

      // 88 and 104 are half of the 176x208 view, so the target centres the focus point.
      targetCamX = cameraX - 88;
      targetCamY = cameraY2 - 104;

      // The camera leads by 29/20 pixels toward the unit's facing; a mirrored sprite changes which
      // facings shift.
      if ((followingActor) && (!facingChanged)) {
        Unit unit = (Unit) focusTarget;

        switch (unit.facing) {
          case 0:
            targetCamX -= 29;
            targetCamY -= 20;
            break;
          case 1:
            targetCamY -= 20;
            break;
          case 2:
            targetCamX += (unit.flipped ? 29 : 0);
            targetCamY -= (unit.flipped ? 20 : 0);
            break;
          case 3:
            targetCamX += (unit.flipped ? 29 : 0);
            break;
          case 4:
            targetCamX += 29;
            targetCamY += 20;
            break;
          case 5:
            targetCamY += 20;
            break;
          case 6:
            targetCamX -= (unit.flipped ? 0 : 29);
            targetCamY += (unit.flipped ? 0 : 20);
            break;
          case 7:
            targetCamX -= (unit.flipped ? 0 : 29);
          default:
        }
      }
    }

    if (force) {
      forceRedraw = true;
      anchorX = targetCamX;
      anchorY = targetCamY;
      velocityX = 0;
      velocityY = 0;
    } else if (scrollState == 2) {
      isIdle = false;

      // Moves from the base along the offset in 1/256 steps; moveStep 128 covers half the offset.
      int nextX = moveBaseX + ((offsetX * moveStep) >> 8);
      int nextY = moveBaseY + ((offsetY * moveStep) >> 8);

      if (sameSide(targetCamX, targetCamY, anchorX, anchorY, nextX, nextY)) {
        anchorX = targetCamX;
        anchorY = targetCamY;
      } else if ((anchorX == targetCamX) && (anchorY == targetCamY)) {
        isIdle = true;
        if (isPanning) {
          // offsetW counts idle frames before panning returns to state 1.
          if (--offsetW <= 0) {
            scrollState = 1;
            isPanning = false;

            if (GameState.phase == 1) resetCamera = true;
          }
        }
      } else {
        anchorX = nextX;
        anchorY = nextY;
        moveStep++;
      }
    } else {
      int dx = targetCamX - anchorX;
      int dy = targetCamY - anchorY;

      int stepX = clampDelta(dx, offsetX);
      int stepY = clampDelta(dy, offsetY);

      // A step that would reverse last frame's direction is dropped for one frame.
      if ((velocityX > 0 && stepX < 0) || (velocityX < 0 && stepX > 0)) stepX = 0;
      if ((velocityY > 0) && (stepY < 0) || (velocityY < 0 && stepY > 0)) stepY = 0;
      anchorX += stepX;
      anchorY += stepY;

      velocityX = stepX;
      velocityY = stepY;
    }

    // Clamping runs after every mode, including a forced snap.
    anchorX = clamp(anchorX, 0, mapPixelWidth);
    anchorY = clamp(anchorY, 0, mapPixelHeight);

    // The clamped anchorX picks one of four fixed cursor positions.
    if (anchorX < 503) {
      Menu.cursor.screenX = 95;
      Menu.cursor.screenY = 496;
    } else if (anchorX < 1175) {
      Menu.cursor.screenX = 913;
      Menu.cursor.screenY = 770;
    } else if (anchorX < 1848) {
      Menu.cursor.screenX = 1440;
      Menu.cursor.screenY = 46;
    } else {
      Menu.cursor.screenX = 2258;
      Menu.cursor.screenY = 320;
    }
  }

  /**
   * An oversized delta is cut to the limit plus 1, or plus 2 when the delta is 16 or more, in the
   * delta's direction; delta -40 with limit 10 gives -12.
   */
  private static int clampDelta(int delta, int limit) {
    if (Math.abs(delta) > Math.abs(limit))
      delta = ((delta < 0) ? -1 : 1) * (Math.abs(limit) + (Math.abs(delta) < 16 ? 1 : 2));
    return delta;
  }

  private static void updateViewport(int x, int y) {
    int tileX1 = x >> 4;
    int tileY1 = y >> 4;
    int tileX2 = (x + 176) >> 4;
    int tileY2 = (y + 208) >> 4;
    int dx1 = x % 192;
    int dy1 = y % 224;
    int dx2 = (x + 176) % 192;
    int dy2 = (y + 208) % 224;

    if (forceRedraw) {
      forceRedraw = false;

      drawTiles(tileX1, tileY1, tileX2, tileY2);
      lastTileX1 = tileX1;
      lastTileY1 = tileY1;
      lastTileX2 = tileX2;
      lastTileY2 = tileY2;
    } else {
      // Only the newly exposed column strip is drawn into the wrapped buffer, and the row strip
      // below is handled the same way, so a diagonal move redraws both strips.
      if ((lastTileX1 != tileX1) || (lastTileX2 != tileX2)) {
        int from;
        int to;

        if ((lastTileX1 >= tileX1) && (lastTileX2 >= tileX2)) {
          from = tileX1;
          to = lastTileX1 - 1;
        } else {
          from = lastTileX2 + 1;
          to = tileX2;
        }

        drawTiles(from, tileY1, to, tileY2);
        lastTileX1 = tileX1;
        lastTileX2 = tileX2;
      }

      if ((lastTileY1 != tileY1) || (lastTileY2 != tileY2)) {
        int from;
        int to;

        if ((lastTileY1 >= tileY1) && (lastTileY2 >= tileY2)) {
          from = tileY1;
          to = lastTileY1 - 1;
        } else {
          from = lastTileY2 + 1;
          to = tileY2;
        }

        drawTiles(tileX1, from, tileX2, to);
        lastTileY1 = tileY1;
        lastTileY2 = tileY2;
      }
    }

    // The background buffer wraps around, so the visible area may be split into up to four parts
    if (dx2 > dx1) {
      if (dy2 > dy1) blitRegion(dx1, dy1, 176, 208, 0, 0);
      else {
        blitRegion(dx1, dy1, 176, 208 - dy2, 0, 0);
        blitRegion(dx1, 0, 176, dy2, 0, 208 - dy2);
      }
    } else if (dy2 > dy1) {
      blitRegion(dx1, dy1, 176 - dx2, 208, 0, 0);
      blitRegion(0, dy1, dx2, 208, 176 - dx2, 0);
    } else {
      blitRegion(dx1, dy1, 176 - dx2, 208 - dy2, 0, 0);
      blitRegion(dx1, 0, 176 - dx2, dy2, 0, 208 - dy2);
      blitRegion(0, dy1, dx2, 208 - dy2, 176 - dx2, 0);
      blitRegion(0, 0, dx2, dy2, 176 - dx2, 208 - dy2);
    }

    painter.setClip(0, 0, 176, 208);
    painter.clipRect(0, 0, 176, 208);
  }

  private static void drawTiles(int x1, int y1, int x2, int y2) {
    int index = y1 * 144 + x1;
    // After x2 - x1 + 1 cells, adding skip lands on x1 of the next 144-cell row; for 10..20 that
    // is 11 cells plus 133.
    int skip = 143 - x2 + x1;
    int py = (y1 * 16) % 224;
    int px = (x1 * 16) % 192;

    for (int row = y1; row <= y2; row++) {
      int pxCur = px;

      for (int col = x1; col <= x2; col++) {
        byte flagByte = flags[index];
        // The second layer starts 7344 entries later and uses the same 144-wide indexing; -1 in
        // either layer means nothing is drawn there.
        byte flagByte2 = flags[7344 + index];

        if (flagByte != -1) {
          int drawFlags = Assets.transformFlags(((flagByte & 0x80) != 0), ((flagByte & 0x40) != 0));
          int tile = flagByte & 0x3F;
          int cellX = tile % 8;
          int cellY = tile / 8;
          int offX = cellX * 16;
          int offY = cellY * 16;

          bufferGraphics.setClip(pxCur * 2, py * 2, 32, 32);
          bufferGraphics.clipRect(pxCur * 2, py * 2, 32, 32);

          // A flipped draw mirrors the whole sheet, so the cell offset is mirrored too to land on
          // the same tile; 180 mirrors both axes.
          if ((drawFlags & 0x2000) != 0 || drawFlags == 180) offX = backImage.getWidth() / 2 - offX - 16;
          if ((drawFlags & 0x4000) != 0 || drawFlags == 180) offY = backImage.getHeight() / 2 - offY - 16;

          if (drawFlags == 0)
            imageGraphics.drawImage(backImage, -offX * 2, -offY * 2, 20);
          else
            directImageGraphics.drawImage(backImage, -offX * 2, -offY * 2, 20, drawFlags);

          // The tile is first drawn into overlayImage and then copied to the buffer at double
          // scale, 32x32 per 16-pixel cell.
          bufferGraphics.drawImage(overlayImage, pxCur * 2, py * 2, 20);
        }

        if (flagByte2 != -1) {
          int drawFlags = Assets.transformFlags(((flagByte2 & 0x80) != 0), ((flagByte2 & 0x40) != 0));
          int tile = flagByte2 & 0x3F;
          int chunk = (tile & 0xF8) * 2;

          directGraphics.drawPixels(
              levelData,
              true,
              chunk * 2 * barWidth + ((tile & 7) * 16) * 2,
              barWidth,
              pxCur * 2,
              py * 2,
              32,
              32,
              drawFlags,
              4444);
        }

        pxCur += 16;
        if (pxCur >= 192) pxCur -= 192;
        index++;
      }

      index += skip;
      py += 16;
      if (py >= 224) py -= 224;
    }
  }

  private static void blitRegion(int srcX, int srcY, int w, int h, int dstX, int dstY) {
    painter.setClip(dstX, dstY, w, h);
    painter.drawImage(backgroundImage, dstX - srcX, dstY - srcY, 0);
  }

  private static void initTileTables() {
    int[][] tables = new int[8][];

    // Tables end with width, height and mode; mode 1 is the only value fillCells animates.
    tables[0] = new int[3];
    tables[0][0] = 0;
    tables[0][1] = 0;
    tables[0][2] = 1;

    tables[1] = new int[133];
    tables[1][130] = 13;
    tables[1][131] = 10;
    tables[1][132] = 1;

    int src = 0;
    int dst = 0;

    // Each row takes every other entry for 13 cells and then skips 26, so it uses 52 entries; ten
    // rows use 520, which is where the second table starts.
    for (int r = 0; r < 10; r++) {
      for (int c = 0; c < 13; c++) {
        tables[1][dst++] = bitmapData[src++];
        src++;
      }

      src += 26;
    }

    tables[1] = scaleTile(tables[1], 2);

    tables[2] = new int[3];
    tables[2][0] = 0;
    tables[2][1] = 0;
    tables[2][2] = 1;

    tables[3] = new int[133];
    tables[3][130] = 13;
    tables[3][131] = 10;
    tables[3][132] = 1;

    int src2 = 520;
    int dst2 = 0;

    for (int r = 0; r < 10; r++) {
      for (int c = 0; c < 13; c++) {
        tables[3][dst2++] = bitmapData[src2++];
        src2++;
      }

      src2 += 26;
    }

    tables[3] = scaleTile(tables[3], 2);
    buildTileImages(tables);
    startFrame(0, 2);
  }

  /**
   * Each source value becomes a scale x scale block; the width, height and mode trailer is
   * rewritten for the new size, and itemX/cameraX2 are left holding the source size.
   */
  private static int[] scaleTile(int[] src, int scale) {
    applyMapDims(src);

    int w = loadIndex * scale;
    int h = loadCount * scale;
    int[] out = new int[w * h + 3];

    out[w * h] = w;
    out[w * h + 1] = h;
    out[w * h + 2] = src[src.length - 1];

    for (int r = 0; r < loadCount; r++) {
      for (int c = 0; c < loadIndex; c++) {
        int value = src[c + r * loadIndex];
        int baseX = c * scale;
        int baseY = r * scale;

        for (int sy = 0; sy < scale; sy++) {
          for (int sx = 0; sx < scale; sx++) out[(baseX + sx) + (baseY + sy) * w] = value;
        }
      }
    }

    return out;
  }

  private static void buildTileImages(int[][] tables) {
    int[] palette = new int[20];
    int count = 0;

    for (int t = 0; t < 8; t++) {
      if (tables[t] != null) {
        applyMapDims(tables[t]);

        frameTiles[t] = new byte[loadIndex * loadCount + 3];
        frameTiles[t][loadIndex * loadCount] = (byte) loadIndex;
        frameTiles[t][loadIndex * loadCount + 1] = (byte) loadCount;
        frameTiles[t][loadIndex * loadCount + 2] = (byte) tables[t][tables[t].length - 1];

        for (int y = 0; y < loadCount; y++) {
          for (int x = 0; x < loadIndex; x++) {
            int pixel = tables[t][x + y * loadIndex];

            // Pixels with a zero top nibble become -1 (empty). Distinct colours get palette slots;
            // past 20 colours the cell keeps its default 0.
            if ((pixel & 0xF000) != 0) {
              if (count == 0) {
                palette[count] = pixel;
                frameTiles[t][x + y * loadIndex] = (byte) count;
                count++;
              } else {
                int slot;

                for (slot = 0; slot < count; slot++) {
                  if (palette[slot] == pixel) break;
                }

                if (slot < 20) {
                  if (slot >= count) {
                    palette[slot] = pixel;
                    count++;
                  }

                  frameTiles[t][x + y * loadIndex] = (byte) slot;
                }
              }
            } else frameTiles[t][x + y * loadIndex] = -1;
          }
        }
      }
    }

    short[] bufferPixels = new short[rowStarts.length];
    cellLists = new short[count * 2][18 * 8];

    for (int k = 0; k < count; k++) {
      fillTileImage(bufferPixels, palette[k]);

      for (int h = 0; h < 2; h++)
        System.arraycopy(bufferPixels, h * 18 * 8, cellLists[k * 2 + h], 0, 18 * 8);
    }

    // Both decoded arrays are dropped here, so loadTileResource must run again before another
    // build.
    rowStarts = null;
    rowEnds = null;
  }

  private static void loadNextFrame() {
    // Zero dimensions force an immediate load even before the 50-tick interval elapses.
    if ((frameCount >= nextLoadTime) || (loadCount == 0) || (loadIndex == 0)) {
      int idx = nextFrameIndex();

      if (fillCells(frameTiles[idx], frameTiles[idx][frameTiles[idx].length - 1])) {
        nextLoadTime = frameCount + 50;
        currentFrame = idx;
        prepareFrame(frameTiles[currentFrame]);
      }
    }
  }

  private static void loadFrame(byte[] data) {
    prepareFrame(data);

    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 50; x++) {
        if ((x < loadIndex) && (y < loadCount)) setCell(x, y, data[x + y * loadIndex]);
        else setCell(x, y, -1);
      }
    }
  }

  public static void startFrame(int first, int count) {
    nextLoadTime = frameCount + 50;
    currentItem = first;
    cursorOffset2 = count;
    currentFrame = currentItem;
    loadFrame(frameTiles[currentFrame]);
  }

  private static void applyMapDims(int[] src) {
    loadIndex = src[src.length - 3];
    loadCount = src[src.length - 2];
  }

  private static void prepareFrame(byte[] data) {
    loadIndex = data[data.length - 3];
    loadCount = data[data.length - 2];

    byte[] next;

    if ((next = frameTiles[nextFrameIndex()]) != null) {
      int w = next[next.length - 3];
      int h = next[next.length - 2];

      // The reveal order covers the larger of the current and next frame sizes, so cells outside
      // the next frame are cleared to -1.
      if (w < loadIndex) w = loadIndex;
      if (h < loadCount) h = loadCount;

      cellCount = w * h;

      // Each entry packs a cell's column in the high byte and its row in the low byte
      for (int k = 0; k < cellCount; k++)
        cellOrder[k] = (short) (((k % w) << 8) | ((k / w) & 0xFF));
    }
  }

  /**
   * Cycles first .. first + count - 1; with first 0 and count 2 it goes 0, 1, 0.
   */
  private static int nextFrameIndex() {
    if (currentFrame < currentItem + cursorOffset2 - 1) return currentFrame + 1;
    else return currentItem;
  }

  /**
   * Reveals up to 30 random cells per call and returns true only when none remain; any mode other
   * than 1 returns false, so loadNextFrame never advances.
   */
  private static boolean fillCells(byte[] data, int mode) {
    byte w = data[data.length - 3];
    byte h = data[data.length - 2];

    if (mode == 1) {
      for (int n = 0; n < 30; n++) {
        if (cellCount <= 0) return true;

        int slot = randomRange(0, cellCount - 1);
        int cellX = (cellOrder[slot] >> 8) & 0xFF;
        int cellY = cellOrder[slot] & 0xFF;

        if ((cellX < w) && (cellY < h)) setCell(cellX, cellY, data[cellX + cellY * w]);
        else setCell(cellX, cellY, -1);

        // Shifting keeps the remaining entries contiguous so the random pick always hits an
        // unrevealed cell.
        for (int j = slot + 1; j < cellCount; j++) cellOrder[j - 1] = cellOrder[j];

        cellCount--;
      }
    }

    return false;
  }

  private static void setCell(int x, int y, int value) {
    if (value != -1) {
      int slot;

      // Bit 5 holds a random variant that drawCells uses to pick one of the colour's two sprite
      // rows; colour indexes must stay below 32.
      value = ((slot = randomRange(0, 1)) << 5) | value;
    }

    cellGrid2[x + y * 50] = (byte) value;
  }

  private static void drawBanner(int x, int y, boolean wide) {
    try {
      int offset = 0;
      int stepX;
      int stepY;

      if (wide) {
        stepX = 6;
        stepY = 2;
      } else {
        stepX = 3;
        stepY = 3;
      }

      int rowX = x;
      int rowY = y;
      int cellBase = 0;

      // Isometric layout: each column moves 6 right and 2 up, each row moves by stepX/stepY. Cells
      // left of or below the screen are skipped; past the right edge or above the top band the
      // rest of the row is dropped.
      for (int row = 0; row < 20; row++) {
        int cx = rowX;
        int cy = rowY;

        for (int col = 0; col < 50; col++) {
          byte cell;

          if ((cell = cellGrid2[col + cellBase]) != -1) {
            if (((cx + 18) < 0) || ((cy + 24) >= 208)) {
              cx += 6;
              cy -= 2;
              continue;
            }

            if ((cx >= 176) || ((cy + 4) < 24)) break;

            if (wide)
              Assets.drawBitmap(
                  painter, cellLists[((cell & 31) << 1) + 1], 0, 9, cx, cy, 18, 8, true);
            else
              Assets.drawBitmap(
                  painter,
                  cellLists[((cell & 31) << 1) + ((cell & 0xE0) >> 5)],
                  0,
                  9,
                  cx,
                  cy,
                  18,
                  8,
                  true);
          }

          cx += 6;
          cy -= 2;
        }

        rowX += stepX;
        rowY += stepY;
        cellBase += 50;
      }
    } catch (Exception e) {
    }
  }

  private static void loadTileResource(String name) throws Exception {
    DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));

    stream.skipBytes(8);

    int width = readLittleEndianShort(stream);
    int height = readLittleEndianShort(stream);

    stream.skipBytes(10);

    int header = stream.readUnsignedByte();
    int count = stream.readUnsignedByte();
    int bits = count - 1;
    int mask = 1;
    int shift = 0;

    // shift is the number of bits needed to hold count - 1; for 16 colours it is 4 and the mask is
    // 15.
    while (bits != 0) {
      bits >>= 1;
      mask <<= 1;
      shift++;
    }

    mask--;

    int[] colors = new int[count];
    int paletteEntry;

    short maxSlot = 0;
    short slot;

    for (int k = 0; k < count; k++) {
      slot = ((paletteEntry = readShort(stream)) & 0xF000) == 0 ? -1 : (short) ((paletteEntry & 0xF0) >> 4);

      if (maxSlot < slot) maxSlot = slot;

      colors[k] = slot;
    }

    rowEnds = new int[count];

    for (int k = 0; k < count; k++)
      if (colors[k] == -1) rowEnds[k] = -1;
      else rowEnds[k] = (colors[k] << 4) / maxSlot;

    stream.skipBytes(4);

    int pos = 0;
    int total = (width * height * 2) * 2;
    int pendingBits = 0;
    int col = 0;
    int stride = (width * 2);

    rowStarts = new int[total];

    // Each byte holds a run length and a palette index; every pixel is doubled in both directions
    while (pos < total) {
      int code;
      int runCount = (code = stream.readUnsignedByte() & 0xFF) >> shift;
      int value = code & mask;

      // Every source pixel fills a 2x2 block: two columns in this row and the same two one stride
      // below; after `width` source pixels pos jumps a whole row because the row below is already
      // written. With width 10, stride is 20.
      while (runCount-- >= 0) {
        rowStarts[pos] = value;
        rowStarts[pos + stride] = value;
        pos++;

        rowStarts[pos] = value;
        rowStarts[pos + stride] = value;
        pos++;

        if (++col == width) {
          col = 0;
          pos += stride;
        }
      }
    }

    stream.close();
  }

  private static void fillTileImage(short[] pixels, int color) {
    for (int j = 0; j < pixels.length; j++) {
      int paletteIndex;

      if ((paletteIndex = rowEnds[rowStarts[j]]) != -1) pixels[j] = ((short) color);
      else pixels[j] = (short) color;
    }
  }

    private static void drawSprites() {
        // Paired with finishActorPass at the end; anything drawn in this pass goes between the two
        // calls.
        beginPacket();
        Menu.drawCount = 0;
        int ballX = 0;
        int ballY = 0;
        for (int index = 0; index < Menu.actorCount; index++) {
            Menu actor;
            if ((actor = Menu.actors[index]) != Menu.skippedActor && actor.status != 3) {
                actor.updateScreenPosition(anchorX, anchorY);
                // The ball is always considered, even when not visible, so its position can be
                // captured for sorting.
                if (actor.visible || actor.kind == 2) {
                    // State 2 actors are drawn at once, outside the sorted list, so they always
                    // sit under every sorted actor.
                    if (actor.status == 2) {
                        actor.draw(painter, anchorX, anchorY);
                    } else {
                        if (actor.kind == 2) {
                            // the ball is sorted by its ground position, its real one is restored below
                            ballX = actor.screenX;
                            ballY = actor.screenY;
                            actor.screenX = Menu.groundX;
                            actor.screenY = Menu.groundY;
                            if (Unit.airborne) {
                                // Lifting an airborne ball one pixel makes it sort before actors
                                // standing on the same ground row.
                                actor.screenY--;
                            }
                        }
                        if (lastDepth == 2 && actor.kind == 0) {
                            Unit unit = (Unit) actor;
                            if (actor == Menu.skippedActor || unit.unitData.index == 1 && unit.number != 0) {
                                continue;
                            }
                        }
                        // insert sorted by screen y
                        int slot;
                        // The scan stops at the first entry that is not strictly higher, so a new
                        // actor goes before earlier ones with an equal y and is drawn behind them.
                        for (slot = 0; slot < Menu.drawCount && Menu.drawList[slot].screenY < actor.screenY; slot++) {}
                        // Shifts the tail up one place. drawList must hold at least actorCount
                        // entries.
                        for (int last = Menu.drawCount; last > slot; last--) {
                            Menu.drawList[last] = Menu.drawList[last - 1];
                        }
                        Menu.drawList[slot] = actor;
                        Menu.drawCount++;
                    }
                }
            }
        }
        // ballX and ballY stay 0 unless the ball went through the sorting branch above, so the
        // ball's screen position becomes 0,0 whenever it was skipped, in state 3 or in state 2.
        Menu.player.screenX = ballX;
        Menu.player.screenY = ballY;
        // The same ±135168 world x is used for the marker below. Only beyond it is the ball
        // reordered against the kind 3 actor, since y sorting alone cannot place it there.
        if (Menu.player.x > 135168 || Menu.player.x < -135168) {
            int otherSlot = -1;
            int ballSlot = -1;
            for (int slot = 0; slot < Menu.drawCount; slot++) {
                Menu actor;
                // If several kind 3 actors are listed, the last one wins.
                if ((actor = Menu.drawList[slot]).kind == 3) {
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
                    if (!Menu.isBallInFront()) {
                        for (int slot = ballSlot; slot > otherSlot; slot--) {
                            Menu.drawList[slot] = Menu.drawList[slot - 1];
                        }
                        Menu.drawList[otherSlot] = Menu.player;
                    }
                } else if (Menu.isBallInFront()) {
                    // Pulls the entries between down one place and puts the ball in otherSlot, so
                    // it is painted after the other actor.
                    for (int slot = ballSlot; slot < otherSlot; slot++) {
                        Menu.drawList[slot] = Menu.drawList[slot + 1];
                    }
                    Menu.drawList[otherSlot] = Menu.player;
                }
            }
        }
        if (flagT) {
            int worldX = GameState.home.facingRight ? 135168 : -135168;
            // Linear over 61 ticks, with the multiply before the divide to keep precision: start
            // 0, end 6100, 30 ticks in gives 3000.
            int worldY = Unit.arcStart + (Unit.arcEnd - Unit.arcStart) * (lineWidth - lineHeight) / 61;
            Menu.marker.setAnimation(GameState.home.facingRight ? 33 : 34, true);
            projectFromGrid(worldX, worldY, 0);
            Menu.marker.screenX = cameraX;
            Menu.marker.screenY = cameraY2;
            Menu.marker.draw(painter, anchorX, anchorY);
        }
        for (int slot = 0; slot < Menu.drawCount; slot++) {
            // The trail is drawn just before the ball, so the ball ends up on top of its own
            // trail.
            if (Menu.drawList[slot].kind == 2 && (Menu.ballTrails && alertActive && Unit.playerUnit.unitData.team == 0 || showOverlay)) {
                // draw the ball's trail from its recorded positions
                Menu.drawingTrail = true;
                Menu ball;
                int savedX = (ball = Menu.drawList[slot]).x;
                int savedY = ball.y;
                int savedZ = ball.posZ;
                // setAnimation runs for every trail step, so the counter and frame are saved here
                // and restored after setAnimation(0).
                int savedCounter = ball.animCounter;
                int savedFrame = ball.frameIndex;
                // Shot type 7 never draws a trail. Each step reads x, y, z from the first three
                // values of its stride.
                for (int step = 0; step < Menu.trailLength && Menu.shotType != 7; step++) {
                    ball.x = Menu.trailPositions[step * Menu.trailStride];
                    ball.y = Menu.trailPositions[step * Menu.trailStride + 1];
                    ball.posZ = Menu.trailPositions[step * Menu.trailStride + 2];
                    if (Menu.shotType == 9 && (Unit.playerUnit.flags & 4) != 0 || Menu.shotType == 1 && (Unit.playerUnit.flags & 2) != 0
                            || Menu.shotType == 2 && (Unit.playerUnit.flags & 2) != 0 || Unit.shooter != null && (Unit.shooter.flags & 0x10) != 0 || showOverlay) {
                        // Step 0 gets the highest animation. With trailLength 3 the special set
                        // runs 7, 6, 5 and the plain set runs 3, 2, 1.
                        ball.setAnimation(5 + Menu.trailLength - step - 1, true);
                    } else {
                        ball.setAnimation(1 + Menu.trailLength - step - 1, true);
                    }
                    ball.updateScreenPosition(anchorX, anchorY);
                    ball.draw(painter, anchorX, anchorY);
                }
                ball.x = savedX;
                ball.y = savedY;
                ball.posZ = savedZ;
                // After a trail the ball's animation is always 0, whatever it was before.
                ball.setAnimation(0, true);
                ball.animCounter = savedCounter;
                ball.frameIndex = savedFrame;
                // The world position changed during the trail, so the screen position is
                // recomputed before the ball itself is drawn.
                ball.updateScreenPosition(anchorX, anchorY);
                Menu.drawingTrail = false;
            }
            Menu.drawList[slot].draw(painter, anchorX, anchorY);
        }
        int showLabel;
        // The label appears only in scenes 3 to 7 during phases 5 to 10.
        if ((showLabel = GameState.scene != 4 && GameState.scene != 5 && GameState.scene != 3 && GameState.scene != 7 && GameState.scene != 6 || GameState.phase < 5 || GameState.phase >= 11 ? 0 : 1)
                != 0 && GameState.selected != null) {
            drawActorLabel(GameState.selected, false);
        }
        if (showOverlay) {
            Menu.effect.draw(painter, anchorX, anchorY);
            Menu.effect.animate();
            // The effect is drawn over all actors and stops once its animation reports finished.
            if (((Menu) Menu.effect).actionFinished) {
                showOverlay = false;
            }
        }
        if (animating3) {
            for (int index = 0; index < Menu.actorCount; index++) {
                Menu actor;
                if ((actor = Menu.actors[index]).kind == 2) {
                    int speed;
                    // Speed is the sum of absolute velocities, capped at 1024 so the shift below
                    // stays within range.
                    if ((speed = Math.abs(actor.velX) + Math.abs(actor.velY) + Math.abs(actor.velZ)) > 1024) {
                        speed = 1024;
                    }
                    // a slower ball advances its animation less often
                    int delay = 10 - (speed >> 6);
                    // Below speed 192 the delay stays at 8 or more and the ball never animates. At
                    // 512 the delay is 2, so it animates every third tick. At 1024 it is -6, so
                    // every tick. animTick still counts up while the ball is slow.
                    if (animTick2++ >= delay && delay < 8) {
                        animTick2 = 0;
                        actor.animate();
                    }
                } else if (actor.status != 3) {
                    actor.animate();
                }
            }
        }
        endPacket();
    }

    private static void drawActorLabel(Unit unit, boolean raised) {
        int labelY = 0 + unit.screenY - anchorY - topOffset;
        if (unit.unitData.team == 1 || raised) {
            labelY += 16;
        }
        drawText(painter, labelTable[unit.unitData.index][unit.number], unit.screenX - anchorX, labelY, 1, 5, 0);
    }

    private static void drawBottomBar() {
        Assets.factions[4].drawPart(painter, 23, 0, 4, 200, 2, 0, 0);
    }

    private static void drawScene() {
        // The bottom bar is left out for scenes 9, 11, 12, 14, 15 and 16, for phase 0 of scene 1,
        // and in view mode 6.
        if (GameState.scene != 14 && GameState.scene != 15 && GameState.scene != 11 && GameState.scene != 12 && GameState.scene != 16 && GameState.scene != 9
                && (GameState.scene != 1 || GameState.phase != 0) && lastDepth != 6) {
            drawBottomBar();
        }
        drawGauge();
        // View mode 6 draws only the bottom strip and softkeys and returns before any scene
        // drawing.
        if (lastDepth == 6) {
            painter.setClip(0, 0, 176, 208);
            painter.setColor(0);
            painter.fillRect(0, 197, 176, 11);
            drawTextAt(painter, 185, 8, 200, 1, 0, 0);
            drawTextAt(painter, dialogIndex < 2 ? 47 : 48, 168, 200, 1, 2, 0);
            drawSoftkeys();
            return;
        }
        if (lastDepth == 2) {
            drawSoftkeys();
            return;
        }
        // Reset every frame. Only the cases that set it get the full HUD below.
        initialized = false;
        switch (GameState.scene) {
            case 1:
                if (GameState.phase == 0 && Unit.playerUnit != null && Unit.playerUnit.unitData.index != GameState.humanTeam) {
                    drawActorLabel(Unit.playerUnit, true);
                }
                if (GameState.phase <= 4 && GameState.timer > 20) {
                    painter.setClip(0, 0, 176, 208);
                    drawScore(painter);
                }
                if (GameState.timer <= 85) {
                    // Runs on exactly one timer value, so once per pass through the intro.
                    if (GameState.timer == 35) {
                        resetOffsets();
                    }
                    drawMenuPanel();
                    if (GameState.timer == 85) {
                        messageText = null;
                        textIndex = 261;
                        // Each result entry takes six bytes, indexed by total goals minus one, so
                        // 2-1 reads from byte 12. With no goals the index is -6 and the array read
                        // throws, so this must only run after at least one goal.
                        int resultIndex = (GameState.home.score + GameState.away.score - 1) * 6;
                        if (eventQueue[resultIndex] != eventQueue[resultIndex + 2]) {
                            textIndex = 269;
                        } else {
                            textIndex += randomRange(0, 3);
                        }
                        messageText = lookupString(textIndex);
                        showCaption();
                    }
                } else if (GameState.timer < 200) {
                    drawPanel(145, rowHeight + 3, 55, 16753664);
                    // Ticks 5 to 29 show the wrapped caption and ticks 30 to 49 the icon and
                    // message.
                    if (animStep2 > 4 && animStep2 < 50) {
                        if (animStep2 < 30) {
                            painter.setClip(0, 148, 176, rowHeight - 2);
                            painter.setColor(16753664);
                            painter.fillRect(0, 148, 176, rowHeight - 2);
                            labelY = 149;
                            drawWrappedText(messageText, 50, 149, 7, 1, 0, 0, 3);
                        } else {
                            painter.setClip(0, 146, 176, rowHeight - 2);
                            drawButton(painter, hintType, 50, 157, 0, true, false);
                            drawText(painter, statusText, 73, 158, 1, 0, 0);
                        }
                        drawMarker(5, 141 + rowHeight - 45);
                    }
                }
                initialized = true;
                break;
            case 2:
                if (GameState.phase == 5) {
                    drawBoard2();
                }
                initialized = true;
                break;
            case 3:
                if (GameState.phase == 5 && !GameState.skipping) {
                    drawPrompt(175, 9);
                }
                if (GameState.phase == 0 && GameState.timer > 10) {
                    drawTitle(123);
                }
                initialized = true;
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
                initialized = true;
                break;
            case 5:
                if (GameState.phase == 5) {
                    drawPrompt(121, 2);
                }
                if (GameState.phase == 0 && GameState.timer > 10) {
                    drawTitle(121);
                }
                initialized = true;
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
                initialized = true;
                break;
            case 7:
                if (GameState.phase == 1 && !GameState.skipping) {
                    if (hasWeapon) {
                        drawResultText();
                    } else if (GameState.scorer != null && GameState.scorer.status != 0) {
                        messageText = labelTable[GameState.scorer.unitData.index][GameState.scorer.number];
                        drawResultText();
                        if (animStep2 > 4 && animStep2 < 29) {
                            int width = stringWidth(messageText, 1);
                            painter.setClip(54 + width, 154, 6, 8);
                            // The 8-pixel clip shows one row of the marker image, and the rank
                            // picks which row lands in it.
                            painter.drawImage(iconImage2, 53 + width, 130 - GameState.scorer.rank * 8, 20);
                        }
                    }
                }
                if (GameState.phase == 0 && GameState.timer > 15) {
                    drawTitle(126);
                }
                drawStatusLine();
                initialized = true;
                break;
            case 8:
                if (GameState.phase == 0) {
                    painter.setColor(0);
                    drawTitle(124);
                }
                if (GameState.phase == 5 && GameState.humanTeam == 1) {
                    Menu player = GameState.home.units[0];
                    if (GameState.direction == -1) {
                        // The x offset flips to +1280 when the selected team faces left, except in
                        // game mode 99. The first projection is then overwritten.
                        projectFromGrid(player.x - 1280, player.y - 7680, 0);
                        if (gameMode != 99 && !GameState.selected.unitData.facingRight) {
                            projectFromGrid(player.x + 1280, player.y - 7680, 0);
                        }
                        Menu.marker.screenX = cameraX;
                        Menu.marker.screenY = cameraY2;
                        // The animation is set only when it changes, so it is not restarted every
                        // frame and animate can move it on.
                        if (Menu.marker.unitType != 37) {
                            Menu.marker.setAnimation(37, true);
                        }
                        Menu.marker.draw(painter, anchorX, anchorY);
                        Menu.marker.animate();
                    } else if (GameState.direction == 1) {
                        projectFromGrid(player.x - 1280, player.y + 5120, 0);
                        if (gameMode != 99 && !GameState.selected.unitData.facingRight) {
                            projectFromGrid(player.x + 1280, player.y + 5120, 0);
                        }
                        Menu.marker.screenX = cameraX;
                        Menu.marker.screenY = cameraY2;
                        if (Menu.marker.unitType != 38) {
                            Menu.marker.setAnimation(38, true);
                        }
                        Menu.marker.draw(painter, anchorX, anchorY);
                        Menu.marker.animate();
                    }
                }
                if (gameMode == 99 && GameState.shotCount != 0 && GameState.phase == 0) {
                    painter.setClip(0, 0, 176, 208);
                    drawFramedSprite(30, 132, 116, 52, 0, 7104883, 10855847);
                    painter.setClip(0, 0, 176, 208);
                    painter.setColor(3355443);
                    painter.drawLine(55, 152, 143, 152);
                    painter.drawLine(33, 170, 143, 170);
                    for (int column = 0; column < 5; column++) {
                        painter.drawLine(54 + 18 * column, 135, 54 + 18 * column, 169);
                    }
                    drawIconA(0, 37, 138);
                    drawSelectionBox(painter, 37, 138);
                    drawIconA(1, 37, 156);
                    drawSelectionBox(painter, 37, 156);
                    drawTextAt(painter, 124, 88, 172, 1, 1, 0);
                    // At most 10 shots are shown: 12 shots gives (11 % 10) + 1 = 2. Shots fill two
                    // rows on an 18-pixel grid, column by column.
                    for (int shot = 0; shot < (GameState.shotCount - 1) % 10 + 1; shot++) {
                        Menu.marker.setAnimation(GameState.shotResults[shot] ? 32 : 31, false);
                        Menu.marker.sprites.draw(painter, 63 + 18 * (shot / 2), 143 + 18 * (shot % 2), false, false, Menu.marker.colorOffset, 0);
                    }
                }
                break;
            case 9:
                if (GameState.timer == 1) {
                    initialized = true;
                }
                // Scene 9 draws the pitch and actors itself while screenState is 5.
                if (state2 == 5) {
                    updateViewport(anchorX, anchorY);
                    drawSprites();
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
                drawPanel(150, rowHeight + 3, 80, 16753664);
                if (animStep2 > 4 && animStep2 < 75) {
                    drawWrappedText(messageText, 50, 154, 7, 1, 0, 0, -1);
                    drawMarker(5, 146 + rowHeight - 45);
                }
                break;
            case 11:
            case 12:
            case 13:
                if (GameState.scene == 11 || GameState.scene == 13) {
                    if (GameState.scene == 11) {
                        clearScreen();
                        drawBanner(544 - anchorX, 128 - anchorY, false);
                    } else if (GameState.timer < 140) {
                        // The palette is swapped between the two banners, so each side of the
                        // pitch gets a different team palette.
                        if (flagZ) {
                            startFrame(1, 1);
                        } else {
                            startFrame(3, 1);
                        }
                        drawBanner(685 - anchorX, 350 - anchorY, true);
                        if (flagZ) {
                            startFrame(3, 1);
                        } else {
                            startFrame(1, 1);
                        }
                        drawBanner(861 - anchorX, 291 - anchorY, true);
                    }
                    drawBackground(128, true);
                    painter.setClip(0, 24, 176, 160);
                }
                // Scenes 11 to 13 map to cutscenes 0 to 2. Scene 12 gets only the cutscene.
                drawMenu(GameState.scene - 11);
                break;
            case 14:
            case 15:
                drawBackground(128, true);
                break;
            case 16:
                clearScreen();
                drawBanner(544 - anchorX, 128 - anchorY, false);
                painter.setClip(0, 0, 176, 208);
                drawBackground(128, true);
                // The scene stays until 60 ticks pass or a key in the mask is pressed.
                if (GameState.timer < 60 && !pressed(8448)) {
                    break;
                }
                setScreen(2);
                setState(107);
                showCaption();
                GameState.scene = 1;
                GameState.phase = 4;
                // Returns before the HUD and the final clip reset, having already switched to
                // scene 1, phase 4.
                return;
            default:
                initialized = true;
                break;
        }
        if (initialized) {
            painter.setClip(0, 0, 176, 208);
            if (gameMode != 99) {
                if ((Menu.shotType == 1 || Menu.shotType == 10) && !Menu.targetHidden) {
                    projectFromGrid(Menu.shotTargetX, Menu.shotTargetY, 0);
                    Menu.marker.screenX = cameraX;
                    Menu.marker.screenY = cameraY2;
                    Menu.marker.setAnimation(20, true);
                    Menu.marker.draw(painter, anchorX, anchorY);
                }
                drawHudFrame();
                drawScore(painter);
                drawSoftkeys();
                drawMinimap();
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

    // Starts the caption in caption: fits it to the box, sizes the box to its lines and restarts
    // the box's counters.
    private static void showCaption() {
        resetOffsets();
        messageText = fitText(messageText, 50, 174);
        int lines = countLines(messageText);
        rowHeight = fontMetrics[1] * (lines > 3 ? lines : 3) + 6;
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
        if (lastDepth == 6) {
            lift = 10;
        }
        if (Unit.chargeMode == 5 && Unit.chargePower >= 3 || Unit.chargeMode == 7 || Unit.chargeMode == 2 || Unit.chargeMode == 3
                || Unit.charger != null && (Unit.charger.mode == 3 || Unit.charger.mode == 4) || frameCount < Unit.chargeUntil) {
            if (Unit.charger != null && (Unit.charger.mode == 3 || Unit.charger.mode == 4)) {
                if (!Unit.charger.unitData.facingRight) {
                    // A charging unit in mode 3 or 4 hides the gauge once past ±49152 on the side
                    // set by its team's facing.
                    if (Unit.charger.x >= 49152) {
                        return;
                    }
                } else if (Unit.charger.x <= -49152) {
                    return;
                }
            }
            int maxLevel = Unit.chargeMode == 2 ? 12 : Unit.chargeMode == 7 ? 15 : 12;
            // Only this fraction of the full gauge frame is revealed: width 60 at level 6 of 12
            // shows 30 pixels.
            int filled = iconMaxWidth * Unit.chargePower / maxLevel;
            painter.setClip(cameraY, captionY - lift, filled, fontB.heights[1]);
            fontB.draw(painter, 1, cameraY, captionY - lift, 0);
            if (Unit.chargeMark != 0) {
                int markOffset;
                // The mark is clamped so a level above the maximum still stays on the gauge.
                if ((markOffset = iconMaxWidth * Unit.chargeMark / (Unit.chargeMode == 2 ? 12 : 12)) > iconMaxWidth) {
                    markOffset = iconMaxWidth;
                }
                int markX = cameraY + markOffset;
                Assets.factions[4].drawImage(painter, 41, blinkState, markX, captionY - 1, 0, 0);
                // Toggles every drawn frame, so the mark alternates between its two frames.
                blinkState = blinkState == 0 ? 1 : 0;
            }
        }
    }

    private static void drawScore(Painter target) {
        target.setClip(0, 0, 176, 208);
        int leftTeam = flagZ ? 0 : 1;
        int offset = 0;
        int leftScore;
        int rightScore;
        if (flagZ) {
            leftScore = GameState.home.score;
            rightScore = GameState.away.score;
        } else {
            rightScore = GameState.home.score;
            leftScore = GameState.away.score;
        }
        // Two-digit scores get a 13-pixel cell and single digits get 9. The right cell's x depends
        // on the left width.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int rightWidth = rightScore > 9 ? 13 : 9;
        target.drawImage(frameImage, 37, 6, 0);
        drawTeamEmblem(target, leftTeam, 39, 9);
        target.setColor(0);
        target.setClip(0, 0, 176, 208);
        target.fillRect(50, 6, leftWidth, 13);
        // 37 + 13 + half the width puts the text at the middle of the cell starting at 50: width 9
        // gives x 54.
        drawText(target, new StringBuffer().append("").append(leftScore).toString(), 37 + (leftWidth >> 1) + 13, 12, 1, 5, 0);
        target.drawImage(frameImage, 50 + leftWidth, 6, 0);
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
            cursorFrame.drawParts(painter, 0, menuScrollY - cursorFrame.widths[0], 98, 0, 0, 0);
        } else {
            drawBoard2();
        }
    }

    private static void drawStatusLine() {
		if (lastDepth == 3) return;
		int shift = 0;
		// State 6 draws the whole bar 10 px higher, and state 3 draws no bar at all.
		if (lastDepth == 6) shift = 10;
		painter.setClip(8, 184 - shift, fontB.widths[3], fontB.heights[3]);
		fontB.draw(painter, 3, 8, 184 - shift, 0);
		// The bar is scaled so that a meter of 110 fills barColorA pixels. For example, with meter
		// 55 and barColorA 100 the fill is 50.
		barFill = GameState.activeTeam.meter*innerWidth/110;
		painter.setClip(9, 184+labelOffset-3-shift, barFill, fontB.heights[0]);
		fontB.draw(painter, 0, 9, 184+labelOffset-3-shift, 0);
		// Above 107 the meter triggers a 300-tick alert that alternates colours every tick. When
		// the alert expires the meter is set back to 0.
		if (!alertActive && GameState.activeTeam.meter > 107) { alertActive=true; alertUntil = frameCount + 300; }
		if (alertActive) {
			if (frameCount < alertUntil) {
				painter.setClip(9, 190-shift, innerWidth, margin);
				if (frameCount % 2 == 0) painter.setColor(5009376);
				else painter.setColor(75421);
				painter.fillRect(9, 190-shift, innerWidth, margin);
			} else { alertActive = false; GameState.activeTeam.meter = 0; }
		}
		String text = message;
		if (GameState.phase == 1 && GameState.subPhase<4 && lastDepth!=6 && lastDepth!=2) {
			int level;
			// The level is capped at 99, and the lookup reads every sixth entry of eventQueue
			// starting at offset 2.
			if ((level = GameState.activeTeam.score+GameState.otherTeam.score-1) > 99) level = 99;
			text = nameFor(level, eventQueue[level * 6 + 2]);
		}
		drawText(painter, text, 8+halfWidth, 184+labelOffset-shift, 1, 5, 0);
    }
    
    private static void drawOverlay() {
		if (canRetreatA && showOverlay) {
			Menu.hintBox.screenX = anchorX+88; Menu.hintBox.screenY = 43+anchorY; Menu.hintBox.tick();
			Menu.hintBox.draw(painter, anchorX, anchorY);
			// The overlay hides itself once the hint box reports finished.
			if (((Menu)Menu.hintBox).actionFinished) showOverlay = false;
		}
    }
    
    public static void setMessage(String text) {
    	message = text;
    }
    
    /**
     * iconImage is a vertical strip of 10-px rows. Shifting the draw up by (index+1)*10 places
     * that row in the clip. For example, index 2 is drawn at y-30.
     */
    private static void drawSlotIcon(Painter p, int index, int x, int y) {
		p.setClip(x, y, 13, 10);
		p.drawImage(iconImage, x, y-(index+1)*10, 0);
    }
    
    private static void drawButton(Painter p, int index, int x, int y, int size, boolean focused, boolean framed) {
        int width = 0, height = 0;
        Image image=null;
        switch(size) {
        	case 0: width=13; height=10; image = focused ? cursorImage : iconImage; break; 
        	case 1: width=9; height=7; image = focused ? arrowFocus : arrowNormal; break;
        }
        if (framed) {
    		p.setClip(x-1, y-1, width+2, height+2);
    		p.setColor(0);
    		p.drawRect(x-1, y-1, width+1, height+1);
        }
    	p.setClip(x, y, width, height);
		// Focused images are indexed from row 0 and unfocused ones from row index+1. A size other
		// than 0 or 1 leaves the image null and the clip empty.
		p.drawImage(image, x, y-(index+(focused ? 0 : 1))*height, 0);
    }
    
    private static void drawFrame(Painter p, int x, int y, int color, int flags) {
		// Flag 0x10 raises the frame 5 px, matching drawIconB.
		if ((flags&0x10)!=0) y-=5;
		p.setClip(x, y, 15, 11);
		p.setColor(color);
		p.drawLine(x+1, y+10, x+13, y+10);
		p.fillRect(x+13, y+1, 2, 10);
    }
    
    /**
     * The source offset skips index+1 blocks of 520, so index 0 starts at 520. Rows 0 and 20 give
     * destination offsets 0 and 520, so the two icons are stored back to back.
     */
    private static void copyIconRow(int index, int row) {
        // copies one icon's block of 520 entries into the bitmap data at the given row
        System.arraycopy(iconSource, 13*2*2*((index+1)*10), bitmapData, 13*2*row, 13*2*2*10);
    }
    
    private static void drawTileWithLabel(Painter p, int index, int x, int y) {
		drawSlotIcon(p, index, x, y);
		drawSelectionBox(p, x, y);
    }
    
    private static void drawSelectionBox(Painter p, int x, int y) {
		p.setClip(x-1, y-1, 15, 12);
		p.setColor(0);
		p.drawRect(x-1, y-1, 14, 11);
    }
    
    private static void drawPressedIcon(Painter p, int idx, int x, int y) {
		p.setClip(x, y, 9, 7);
		p.drawImage(arrowNormal, x, y-(idx+1)*7, 0);
    }
    
    private static void drawTeamEmblem(Painter p, int idx, int x, int y) {
		p.setClip(x, y, 9, 7);
		p.drawImage(arrowFocus, x, y-idx*7, 0);
    }
    
    private static void drawIconA(int index, int x, int y)
    {
		painter.setClip(x, y, 13, 10);
		painter.drawImage(cursorImage, x, y-index*10, 0);
    }
    
    private static void drawIconB(int index, int x, int y, int flags)
    {
		if ((flags&0x10)!=0) y-=5;
		painter.setClip(x, y, 13, 10);
		painter.drawImage(cursorImage, x, y-index*10, 0);
    }

    /**
     * cursorImage holds the two selected icons stacked 10 px apart, so drawIconA with index 0 or 1
     * picks one of them. arrowFocus holds two 7-px arrows on a filled background. When state is 2
     * the images are left as they were.
     */
    private static void buildIcons() {
		if (lastDepth==2) return;
		cursorImage = createDoubleImage(13, 20);
		cursorCanvas = new Painter();
		cursorCanvas.setGraphics(cursorImage.getGraphics());
		if (gameType == 0) { drawSlotIcon(cursorCanvas, selection2[0], 0, 0); drawSlotIcon(cursorCanvas, selection2[1], 0, 10); }
		else { drawSlotIcon(cursorCanvas, altTable[selection2[0]], 0, 0); drawSlotIcon(cursorCanvas, altTable[selection2[1]], 0, 10); } 
		if (gameType == 0) { copyIconRow(selection2[0], 0); copyIconRow(selection2[1], 20); }
		else { copyIconRow(altTable[selection2[0]], 0); copyIconRow(altTable[selection2[1]], 20); }
		arrowFocus = createDoubleImage(9, 14);
		cursorCanvas.setGraphics(arrowFocus.getGraphics());
		cursorCanvas.setColor(3804419);
		cursorCanvas.setClip(0, 0, 9, 14);
		cursorCanvas.fillRect(0, 0, 9, 14);
		if (gameType == 0) { drawPressedIcon(cursorCanvas, selection2[0], 0, 0); drawPressedIcon(cursorCanvas, selection2[1], 0, 7); }
		else { drawPressedIcon(cursorCanvas, altTable[selection2[0]], 0, 0); drawPressedIcon(cursorCanvas, altTable[selection2[1]], 0, 7); }
    }
     
    // Draws an actor of the given kind at (x,y); kinds 0 and 1 draw a pair spread
    // by offset, and mode 0 always uses the idle actor.
    private static void drawActor(int x, int y, int offset, int kind, int mode) {
		Menu actor;
		if (mode==0) (actor = Menu.idleActor).setAnimation(24, false);
		else switch (kind) {
			case 1: (actor=Menu.horizontalActor).setAnimation(23, false); break;
			case 2: (actor=Menu.specialActor).setAnimation(25, false); break;
			case 0: case 5: case 6: (actor=Menu.verticalActor).setAnimation(22, false); break;
			default: actor=Menu.defaultActor; break;
		}
		actor.tick();
		// Kind 1 draws the left copy mirrored, and kind 0 draws the lower copy flipped. Kinds
		// other than 0..6 update the default actor but draw nothing.
		if (kind == 1) {
			actor.sprites.draw(painter, x-offset, y, true, false, actor.colorOffset, 0);
			actor.sprites.draw(painter, x+offset, y, false, false, actor.colorOffset, 0);
		} else if (kind == 0) {
			actor.sprites.draw(painter, x, y-offset, false, false, actor.colorOffset, 0);
			actor.sprites.draw(painter, x, y+offset, false, true, actor.colorOffset, 0);
		} else if (kind == 2) {
			actor.sprites.draw(painter, x-offset, y, false, false, actor.colorOffset, 0);
			actor.sprites.drawImage(painter, 26, actor.iconScale, x+offset, y, 0, 0);
		} else if (kind == 3 || kind == 4) {
			actor.sprites.draw(painter, x+(kind == 3 ? -offset : offset), y, kind == 3, false, actor.colorOffset, 0);
		} else if (kind == 5 || kind == 6) {
			actor.sprites.draw(painter, x, y+(kind == 5 ? -offset : offset), false, kind != 5, actor.colorOffset, 0);
		}
    }

    private static void drawActorDefault(int x, int y, int offset, int kind) {
    	drawActor(x, y, offset, kind, 1);
    }
    
    private static void drawMenu(int mode) {
		if (mode==2) return;
		if (mode != 0) { 
			drawBackground(128, false);
			if ((GameState.menuTimer > 5 && GameState.menuTimer<266) || (GameState.menuTimer > 286 && GameState.menuTimer<546)) {
				painter.setClip(0, 0, 176, 208);
				painter.setColor(16753664);
				painter.fillRect(0, 154, 176, 24);
				painter.setColor(0);
				painter.drawRect(-1, 154, 178, 23);
			}
			if (GameState.menuTimer > 5 && GameState.menuTimer < 280) scrollBanner(50, 166, 0, 3, 255);
			// Offsets are reset at tick 280, between the two banner scrolls, so the second scroll
			// starts from the beginning.
			if (GameState.menuTimer-280 == 0) resetOffsets();
			if (GameState.menuTimer > 286) scrollBanner(50, 166, 0, 3, 255);
		}
		// Outside menuTimer 10..270 the first team is not drawn. From 291 to 549 the second team
		// is drawn instead (mode 2), and at any other time nothing more is drawn.
		if (((GameState.menuTimer < 10) || (GameState.menuTimer > 270)) && (mode != 0)) {
			if (((GameState.menuTimer > 290)) && (GameState.menuTimer < 550)) mode = 2; else return;
		}
		if (mode==0) {
			if ((GameState.menuTimer < 10) || (GameState.menuTimer >= 90)) {
				if (GameState.menuTimer == 90) resetOffsets(); else {
					if (GameState.menuTimer > 90) {
						drawPanel(142, rowHeight+3, 80, 16753664);
						if (animStep2>4 && animStep2<75) {
							int step = animStep2-4, span = 62;
							int period = span/(textIndex==247 ? 3 : 4);
							painter.setClip(0,144,176,rowHeight+1);
							painter.setColor(16753664);
							painter.fillRect(0,154,176,rowHeight+1);
							labelY = 147;
							// After 10 steps the caption rises 1 px per step for 7 steps and then
							// holds until the period ends. The period is 62/3 = 20 for piece 247
							// and 62/4 = 15 otherwise, so each period lifts the caption 7 px.
							drawWrappedText(messageText, 50, labelY - (step<=10 ? 0 : (step-10)%period<7 ? (step-10)%period+((step-10)/period)*7 : 7*((step-10)/period)+7), 7, 1, 0, 0, 3);
							drawMarker(5, 121);
						}
					}
				}
			} else {
				animStep2++;
				// start*44 grows 0, 44, 88 over the first two steps. end stays 0 until step 47,
				// then reaches 44, then 88 from step 49. The lines are drawn only while the two
				// differ.
				int start, end;
				// two lines slide in from opposite sides and out again
				if ((start = animStep2>2 ? 2 : animStep2)*44 != (end = animStep2<47 ? 0 : (animStep2<49 ? (animStep2-2-45+1)*44 : 88)))
                {
					painter.setColor(-40448);
					painter.drawLine(176-start*44,100,176-end,100);
					painter.setColor(-19712);
					painter.drawLine(end,106,start*44,106);
					painter.setColor(0);
					painter.drawLine(176-start*44,101,176-end,101);
					painter.drawLine(end,107,start*44,107);
				}
				if (animStep2>2) {
					if (animStep2<46) {
						cursorFrame.draw(painter, 1, (176 - cursorFrame.widths[1]) >> 1, 98, 0);
					}
					if (animStep2 > 7 && animStep2 < 47) {
						// Over steps 8..16 the slide is 12..108. It holds at 120 for steps 17..26,
						// then grows 12 px per step, so the labels enter, pause, and leave.
						int slide;
						if (animStep2 < 17) slide = (animStep2-2-5)*12;
						else {
							if (animStep2 < 27) slide = 120;
							else slide = (animStep2-2-15)*12;
						}
						drawText(painter, labels3[GameState.homeSide], (slide-100), 80, 0, 0, 0);
						drawIconA(GameState.homeSide, (slide-100) - 18, 80);
						drawText(painter, labels3[GameState.awaySide], 176 - slide + 100, 116, 0, 2, 0);
						drawIconA(GameState.awaySide, 176 - slide + 100 + 5, 116);
					}
				}
			}
		} else {
			// With flagZ, mode 1 shows side 0 and mode 2 shows side 1. Without it the sides are
			// swapped.
			int side = flagZ ? mode-1 : 2-mode;
			setBounds(16, 40, 144, 92);
			drawSlot(side, 0, 0, 176, 220);
			int elapsed;
			if (mode==1) elapsed = GameState.menuTimer-10;
			else elapsed = (GameState.menuTimer-280)-10;
			if ((elapsed>=0) && (elapsed < 18)) drawText(painter, labels3[side], 70, 154+fontMetrics[1], 1, 0, 0);
			else if ((elapsed>17) && (elapsed < 36)) drawText(painter, lookupString(127)+": "+optionNames[side], 70, 154+fontMetrics[1], 1, 0, 0);
			for (int index = 0; index < 11; index++) {
				Unit unit;
				int column = -16+(((unit=GameState.teams[side].units[index]).fieldX+16)/2);
				// Each of the 11 members is highlighted for 20 ticks, starting at elapsed 36, so
				// the last one ends at elapsed 256. The highlight blinks 5 ticks on and 5 ticks
				// off.
				int highlighted = ((elapsed-36)/20);
				updateCamera(side, -(column<<5), unit.fieldY<<5);
				drawCursor(camX, camY, unit.role, highlighted==index && (side==0 ? GameState.menuTimer%10<5 : ((GameState.menuTimer-280)%10<5)));
				if ((highlighted==index) && (elapsed>=36)) drawText(painter, lookupString(129+unit.role)+lookupString(336)+labelTable[side][index], 70, 154+fontMetrics[1], 1, 0, 0);
			}
			if ((GameState.phase-11 > 0) && (elapsed<250)) {
				drawMarker(5, 129);
				drawIconA(side, 50, 160);
				painter.setClip(50, 159, 14, 11);
				painter.setColor(0);
				painter.drawRect(50, 159, 13, 10);
			}
		}
    }

    private static void drawCursor(int x, int y, int role, boolean active) {
		Menu figure=Menu.playerActor;
		if (state2==2) { (figure = Menu.specialActor).setAnimation(18+role, true); if (role==0) y += 2; }
		else {
            if (role == 0) figure.setAnimation(active ? 1 : 6, false);
            else if (role == 1) figure.setAnimation(active ? 4 : 9, false);
            else if (role == 2) figure.setAnimation(active ? 3 : 8, false);
            else figure.setAnimation(active ? 2 : 7, false);
		}
		// When state2 is 2, the figure advances only when stage2 is 51 and blinkCounter%4 is 2 or
		// 3. Otherwise any active figure advances every frame.
		if (active && !(state2==2 && !(blinkCounter%4>1 && stage2==51))) figure.tick();
		figure.sprites.draw(painter, x, y, false, false, figure.colorOffset, 0);
    }

    private static int drawTextAt(Painter p, int id, int x, int y, int font, int align, int style) {
        return drawText(p, lookupString(id), x, y, font, align, style);
    }
    
    private static int drawText(Painter p, String s, int x, int y, int font, int align, int style) {
        // A null string draws nothing and returns 0.
        if (s == null) return 0;
    	return drawText(p, s, 0, s.length(), x, y, align, font, style);
    }
    
    // lines are separated by '^'
    private static int countLines(String s) {
        // The search starts at index 1, so a '^' at index 0 is not counted. After a match the next
        // search skips one character, so "^^" counts as one break. For example, "a^b^c" gives 3.
        int count = 1, pos = -1;
        while ((pos = s.indexOf('^', pos + 2)) > 0) count++;
        return count;
    }
    
    private static void drawHelpScreen() {
        drawBackground(dialogIndex<2 ? 47 : 48, false);
        animCounter++;
        // animCounter cycles through 0..15.
        if (animCounter>15) animCounter = 0;
        String fitted = fitText(lookupString(GameState.hintId), 50, 174);
        int lines = countLines(fitted);
        // Each line takes 10 px plus one spare line and 5 px. For example, 3 lines give 45 px, and
        // the panel top is then at 140.
        int popH = (lines+1)*10+5;
        animStep2 = 43;
        drawPanel(163-popH+22, popH, 50, 16753664);
        measureLocalizedText(GameState.hintId, 50, 168-popH+23, 7, 1, 0, 0, -1);
        drawMarker(5, 138-popH+22);
    }

    private static void drawBackground(int textId, boolean tall) {
		painter.setClip(0,0, 176, 208);
        painter.setColor(0);
		// When state2 is 9 the black bars are not drawn.
		if (state2 != 9) {
    		painter.fillRect(0,0, 176, 24);
            painter.fillRect(0, 208-(tall ? 24 : 11), 176, tall ? 24 : 11);
		}
        if (textId!=-1) {
        	// Text ids 47 and 48 are right-aligned at x 168, and all others are left-aligned at x
        	// 17.
        	if ((textId!=47) && (textId!=48)) drawTextAt(painter, textId, 17, 200, 1, 1, 0);
        	else drawTextAt(painter, textId, 168, 200, 1, 2, 0);
        }
    	if ((textId==48) || (GameState.backEnabled==true) || ((lastDepth==6) && ((GameState.hintId==309) || (GameState.hintId==298)))) drawTextAt(painter, 326, 8, 200, 1, 0, 0);
    }
    
    private static void updateBackground() {
		if ((GameState.phase == 11) || (GameState.phase == 16)) drawBackground(-1, true);
		else if (GameState.phase == 12) drawBackground(-1, false);
    }
    
    private static void drawTrack() {
        // && binds tighter than ||, so this reads as (phase 0 and gameMode not 99) or freePlay,
        // and then every later condition must also hold.
        flagT = ((GameState.phase==0) && (gameMode != 99) || GameState.freePlay)
                && (Unit.holder == null || Unit.holder.motion.frameIndex == 0)
                && Unit.target != null && Unit.target.isReady() && Unit.rangeStart != Unit.rangeEnd;
    	if ((lastDepth==6) && ((GameState.tutorialStep!=11) && (GameState.tutorialStep!=29))) flagT = false;
        if (!flagT) {
        	// When the bar is hidden during phase 0, the marker is reset to 30 px into the lane,
        	// moving right, so it restarts there when the bar reappears.
        	if (GameState.phase == 0) { flagS = true; lineWidth = lineHeight+30; }
            return;
        }
        int barHeight = fontB.heights[2]-2;
        // the capture window covers part of the 61-pixel lane
        flashTimer = 61;
        // On a practice narrow track the lane shrinks to 37 px and the window is moved 12 px
        // right.
        if (GameState.isPractice() && GameState.narrowTrack) flashTimer -= 24;
        int range = (Unit.rangeEnd-Unit.rangeStart);
        // A zero range would divide by zero in the two lines below.
        if (range==0) range = 1;
        // The window width scales inversely with the range. With flashTimer 61 and a range of
        // 36864, the width is 18432*61/36864 = 30 px.
        int windowWidth = ((3*(1024*6)*(flashTimer))/range);
        int windowX = (lineHeight+(-9216-Unit.rangeStart)*(flashTimer)/range);
        if (GameState.isPractice() && GameState.narrowTrack) windowX += 12;
        // The next steps clip the window to the lane [lineHeight, lineHeight+61] and keep it at
        // least 2 px wide, so the two black fills never get a negative width from the window.
        if ((windowX+windowWidth) > lineHeight+61) windowWidth = (lineHeight+61)-windowX;
        if (windowX<lineHeight) {
        	windowWidth -= lineHeight-windowX;
        	windowX = lineHeight;
        }
        if (windowWidth<2) windowWidth = 2;
        if (windowX-lineHeight > 61) windowX = lineHeight+61;
        int trackY = dropCount;
        if (lastDepth==6) trackY -= 10;
		painter.setClip(lineHeight, trackY, fontB.widths[2], fontB.heights[2]);
		fontB.draw(painter, 2, lineHeight, trackY, 0);
		painter.setClip(0,0,176,208);painter.setColor(0);
		painter.fillRect(lineHeight+1, trackY+1, windowX-lineHeight-1, barHeight);
		painter.fillRect(windowX+windowWidth, trackY+1, lineHeight+fontB.widths[2]-(windowX+windowWidth+1), barHeight);
		byte markerWidth = fontB.widths[4];
		fontB.draw(painter, 4, lineWidth-((markerWidth+1)/2), trackY-2, 0);
        // the marker sweeps back and forth across the lane
    	if (Unit.moveType != 3 && (Unit.target == null || Unit.target.action != 4) || GameState.phase != 0 && GameState.subPhase != 10) {
        	// The guard above reads as (moveType not 3 and target not in action 4) or (phase not 0
        	// and subPhase not 10). The marker moves 9 px per frame and reverses at either lane
        	// end.
        	lineWidth += flagS ? 9 : -9;
        	if (lineWidth>=lineHeight+61) { lineWidth = lineHeight+61; flagS = false; }
        	else if (lineWidth<=lineHeight) { lineWidth = lineHeight; flagS = true; }
    	}
    }
    
    private static void drawAlert() {
		if (dialogVisible) {
			Menu.alertBox.screenX = bestScore2;
			Menu.alertBox.screenY = dialogY;
			Menu.alertBox.draw(painter, anchorX, anchorY);
			Menu.alertBox.tick();
			// The alert is drawn for one frame only, so dialogVisible must be set again each frame
			// to keep it showing.
			dialogVisible = false;
		}
    }

    private static void drawSoftkeys() {
		if (GameState.hintMode == 0) {
			int[] ids = {0, 0, 0, 0};
            int count = 0;
            switch (GameState.subPhase) {
				// pendingIndex is consumed once and then reset to -1, so the unit is highlighted
				// only on this frame.
				case 6: ids[count] = 197; count++; ids[count] = 198; count++; if (GameState.isPractice()) { ids[count] = 194; count++; } else if (GameState.pendingIndex!=-1) { drawActorLabel(GameState.activeTeam.units[GameState.pendingIndex], true); GameState.pendingIndex = -1; } break;  
				case 5: if (GameState.isPractice()) { ids[count] = 189; count++; ids[count] = 190; count++; ids[count] = 191; count++; ids[count] = 192; count++; } break;
                case 9: ids[count] = 195; count++; ids[count] = 193; count++; break;
			}
			if (count>0) {
				int titleId = 154;
				int x = 3, row;
				// The title sits one 9-px row above the first hint, and the last hint ends at y
				// 164.
				drawTextAt(painter, titleId, x, 173 - (count+1)*9, 1, 0, 0);
				for (row=0;row<count;row++) {
					drawTextAt(painter, ids[row], x, 173 + (row-count)*9, 1, 0, 0);
				}
			}
		}
    }

    private static int drawText(Painter graphics, String text, int startIndex, int endIndex, int x, int y, int anchorFlags, int style, int colorIndex) {
	if (text == null) {
	    return 0;
	}
	graphics.setClip(0, 0, 176, 208);
	int i = 0;
	int height;
	Assets font = Assets.factions[7 + style];
	font.paletteIndex = colorIndex;
	height = fontMetrics[style] - levelOffsets[style];
	// Высчитываем пиксельную длину текста
	int width = stringWidth(text, style);
	actorId = width;
	// Bit 2 right-aligns, bit 1 centres on x, and bit 4 centres vertically on y. The measured
	// width is returned.
	if ((anchorFlags & 2) != 0) {
	    x -= width;
	} else if ((anchorFlags & 1) != 0) {
	    x -= width >> 1;
	}
	if ((anchorFlags & 4) != 0) {
	    y -= height >> 1;
	}
	// у шрифта 1 интервал между символами на пиксель меньше
	int spacing = style == 1 ? -1 : 0;
	for (int pos = startIndex; pos < endIndex; pos++) {
	    char c;
	    // These characters draw icons instead of glyphs and do not move x. The clip is saved and
	    // restored around them.
	    if ((c = text.charAt(pos)) == '~' || c == '$' || c == '|') {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (c == '|') {
		    if (!centered || x - 3 > clipLeft && x - 3 + 6 < clipRight) {
			drawDot(x, y + 2, 16753664, 16740608);
		    }
		} else {
		    // The full-screen clip keeps the strip limits from cutting icons. '~' is drawn 7 px
		    // lower, and the shift is undone.
		    graphics.setClip(0, 0, 176, 208);
		    if (c == '~') {
			graphics.translate(0, 7);
		    }
		    Menu.hud.sprites.drawPart(graphics, c == '~' ? 13 : 33, 0, x + (c == '~' ? 3 : 9), y + 3, 0, 0, 0);
		    if (c == '~') {
			graphics.translate(0, -7);
		    }
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		continue;
	    }
	    int index = charIndex(c);
	    if (index == -1) {
		x += 4;
		continue;
	    }
	    int w = glyphWidth(font, index);
	    // When centered, a glyph is drawn only if it lies wholly inside clipLeft..clipRight, but x
	    // advances either way.
	    if (!centered || x > clipLeft && x + w < clipRight) {
		font.drawParts(graphics, index, x, y, 0, 0, 0);
	    }
	    x += w + spacing;
	}

	return actorId;
    }

    private static int charIndex(char c) {
	// Возвращаем номер глифа для символа
	int idx;
	if (c >= 'A' && c <= 'Z') {
	    // Letters of either case share glyphs counted from bufferSize, and digits count from
	    // digitBase.
	    idx = c - 65 + bufferSize;
	} else if (c >= 'a' && c <= 'z') {
	    idx = c - 97 + bufferSize;
	} else if (c >= '0' && c <= '9') {
	    idx = c - 48 + digitBase;
	} else {
	    idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
		    .indexOf(c);
	}
	// Unlisted characters are retried 32 code points lower, which maps Latin-1 lowercase such as å
	// onto a listed uppercase form. The result is -1 if that fails too.
	if (idx == -1) {
	    idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
		    .indexOf(c - 32);
	}
	return idx;
    }

    private static int stringWidth(String text, int style) {
	int width = 0;
	int len = text.length();
	Assets font = Assets.factions[7 + style];
	// Меняем спейсинг для шрифта 1
	int spacing = style == 1 ? -1 : 0;
	for (int i = 0; i < len; i++) {
	    char c;
	    int idx = charIndex(c = text.charAt(i));
	    if (idx == -1) {
		width += 4 + charWidths[style];
	    } else {
		width += glyphWidth(font, idx) + spacing;
	    }
	}
	return width;
    }

    private static int glyphWidth(Assets font, int index) {
	// Each glyph record is four bytes, and its first byte selects the advance width.
	int entry = font.partData[font.partOffsets[index] << 2] & 0xFF;
	return font.widths[entry];
    }

    /**
     * Returns false only when state2 is 4 and one of the GameState conditions holds. The packet
     * writers return at once on true, so packets are recorded only in that case.
     */
    private static boolean canRecord() {
	if (state2 == 4 && (GameState.phase == 0 || GameState.stage == 11 || GameState.phase == 1 && GameState.stage == 0 && GameState.turn <= 14)) {
	    return false;
	}
	return true;
    }

    private static void beginPacket() {
	if (canRecord()) {
	    return;
	}
	// Slot 0 gets the length in endPacket. Slots 1 and 2 hold the anchor that replay passes to
	// updateViewport.
	packetLength = 3;
	packetBuffer[1] = (short) anchorX;
	packetBuffer[2] = (short) anchorY;
    }

    public static void addPacketEntry(int assetIndex, int x, int y, boolean flipX, boolean flipY, int frameId, int mode) {
	if (canRecord()) {
	    return;
	}
	// The asset goes in the high byte and the mode in the low byte. Mode must be 0..255 and the
	// asset below 128 to decode with >> 8 and & 0xFF.
	packetBuffer[packetLength++] = (short) ((assetIndex << 8) + mode);
	// Coordinates are shifted left one bit so bit 0 can carry the flip flag. x and y must lie in
	// -16384..16383 to survive the short cast, and reading with >> 1 keeps the sign.
	packetBuffer[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
	packetBuffer[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
	packetBuffer[packetLength++] = (short) frameId;
    }

    private static void endPacket() {
	if (canRecord()) {
	    return;
	}
	// Free space in the ring between the write head animIndex and the oldest packet at animStep.
	// Before the first write, with ringFull false and both at 0, this gives the full 1290.
	int v = animStep >= animIndex && ringFull ? animStep - animIndex : 1290 - animIndex + animStep;
	// Reserves the trailing copy of the length, so a packet with n sprite entries takes 3 + 4n + 1
	// shorts. Two entries take 12.
	packetLength++;
	// Drops whole oldest packets, stepping by the length stored at their start, until the new
	// packet fits. This keeps animStep on a packet boundary.
	while (v <= packetLength) {
	    v += (int) extraShorts[animStep];
	    animStep += extraShorts[animStep];
	    if (animStep >= 1290) {
		animStep -= 1290;
	    }
	}
	packetBuffer[0] = (short) packetLength;
	// The length is stored at both ends so the ring can be walked forward from a packet start and
	// backward from the slot just before a packet.
	packetBuffer[packetLength - 1] = (short) packetLength;
	// A packet that would reach index 1290 is split across the end. With animIndex 1285 and length
	// 12, five shorts go to the tail, seven go to index 0, and animIndex becomes 7. Reaching
	// exactly 1290 also splits, so animIndex wraps to 0.
	if (animIndex + packetLength < 1290) {
	    System.arraycopy(packetBuffer, 0, extraShorts, animIndex, packetLength);
	    animIndex += packetLength;
	} else {
	    int s = 1290 - animIndex;
	    System.arraycopy(packetBuffer, 0, extraShorts, animIndex, s);
	    System.arraycopy(packetBuffer, s, extraShorts, 0, packetLength - s);
	    animIndex = packetLength - s;
	}
	ringFull = true;
    }

    private static boolean replayPacket() {
	// Пошаговое воспроизведение записанных кадров
	try {
	    // Mask 68 combines the forward mask 4 and the backward mask 64. Stepping happens only
	    // while one of them is pressed or held, or during automatic replay.
	    if (!replaying && !pressed(68) && !isKeyDown(68)) {
		return false;
	    }
	    if (replaying) {
		// Пауза до следующего шага воспроизведения
		for (long t = System.currentTimeMillis() + 80; System
			.currentTimeMillis() < t;)
		    ;
	    }
	    if (!replaying && (pressed(4) || isKeyDown(4)) || replaying) {
		// Forward replay ends at the write head, and this is the only place that returns true. Any
		// exception ends the step and returns false.
		if (currentTick == animIndex) {
		    replaying = false;
		    return true;
		}
		packetLength = extraShorts[currentTick];
		packetCount++;
		if (currentTick + packetLength < 1290) {
		    System.arraycopy(extraShorts, currentTick, packetBuffer, 0, packetLength);
		} else {
		    int part = 1290 - currentTick;
		    System.arraycopy(extraShorts, currentTick, packetBuffer, 0, part);
		    System.arraycopy(extraShorts, 0, packetBuffer, part, packetLength - part);
		}
		currentTick += packetLength;
		if (currentTick >= 1290) {
		    currentTick -= 1290;
		}
	    } else if (!replaying && (pressed(64) || isKeyDown(64))) {
		// Backward stepping stops at the oldest packet, and packetCount keeps it from going back
		// further than it went forward.
		if (currentTick == animStep) {
		    return false;
		}
		if (packetCount <= 0) {
		    return false;
		}
		packetCount--;
		// The slot before currentTick holds the trailing length of the previous packet.
		int prev = currentTick - 1;
		if (prev < 0) {
		    prev += 1290;
		}
		packetLength = extraShorts[prev];
		if (currentTick - packetLength >= 0) {
		    System.arraycopy(extraShorts, currentTick - packetLength, packetBuffer, 0, packetLength);
		} else {
		    // The previous packet straddles index 0. Its last currentTick shorts come from the
		    // start of the ring, and the rest come from the end.
		    System.arraycopy(extraShorts, 0, packetBuffer, packetLength - currentTick, currentTick);
		    System.arraycopy(extraShorts, 1290 - (packetLength - currentTick), packetBuffer, 0, packetLength - currentTick);
		}
		currentTick -= packetLength;
		if (currentTick < 0) {
		    currentTick += 1290;
		}
	    }
	    updateViewport((int) packetBuffer[1], (int) packetBuffer[2]);
	    for (int i = 3; i < packetLength - 1; i += 4) {
		int asset = packetBuffer[i] >> 8;
		int mode = packetBuffer[i] & 0xFF;
		int x = packetBuffer[i + 1] >> 1;
		int y = packetBuffer[i + 2] >> 1;
		boolean flipX = (packetBuffer[i + 1] & 1) == 1;
		boolean flipY = (packetBuffer[i + 2] & 1) == 1;
		short frameId = packetBuffer[i + 3];
		Assets.factions[asset].draw(painter, x, y, flipX, flipY, frameId, mode);
	    }
	} catch (Exception exception) {
	}

	return false;
    }

    private static void applyPacket() {
	updateViewport((int) packetBuffer[1], (int) packetBuffer[2]);
	for (int i = 3; i < packetLength - 1; i += 4) {
	    int asset = packetBuffer[i] >> 8;
	    int mode = packetBuffer[i] & 0xFF;
	    int x = packetBuffer[i + 1] >> 1;
	    int y = packetBuffer[i + 2] >> 1;
	    boolean flipX = (packetBuffer[i + 1] & 1) == 1;
	    boolean flipY = (packetBuffer[i + 2] & 1) == 1;
	    short frameId = packetBuffer[i + 3];
	    Assets.factions[asset].draw(painter, x, y, flipX, flipY, frameId, mode);
	}
    }

    public static void resetKeyState() {
	idleTicks = 0;
	keysPressed = 0;
	keysReleased = 0;
	iconScale = 0;
	bankOffset = 0;
	pressFrames = 0;
	colorOffset = 0;
	for (int i = 0; i < 6; i++) {
	    keyQueue[i] = 0;
	    keyQueueTimes[i] = 0;
	}
	keyQueueTail = 0;
	keyQueueHead = 0;
    }

    private static boolean queueKey(int keyCode) {
	// One slot always stays empty to tell a full queue from an empty one, so at most five states
	// wait. A state arriving at a full queue is dropped.
	if ((keyQueueHead + 1) % 6 == keyQueueTail) {
	    return false;
	}
	keyQueue[keyQueueHead] = keyCode;
	keyQueueHead = (byte) ((keyQueueHead + 1) % 6);
	return true;
    }

    private static int dequeueKey() {
	// With nothing queued, the live mask is returned, so a held key keeps reporting on every
	// update.
	if (keyQueueHead == keyQueueTail) {
	    return colorOffset;
	}
	int keyCode = keyQueue[keyQueueTail];
	keyQueueTail = (byte) ((keyQueueTail + 1) % 6);
	return keyCode;
    }

    private static void updateKeyState() {
	int current = dequeueKey();
	// idleTicks holds the mask from the previous update. keysPressed gets the bits that went down
	// since then, and keysReleased the bits that went up.
	keysPressed = current & ~idleTicks;
	keysReleased = ~current & idleTicks;
	idleTicks = current;
	pressFrames++;
	if (keysPressed != 0) {
	    // A repeat of the same mask within 5 updates, or within 10 for mask 256, counts as a
	    // double press. iconScale gets the mask, and bankOffset is cleared so a third press starts
	    // over.
	    if (bankOffset == 0 || ((keysPressed != 256 || pressFrames >= 10) && pressFrames >= 5) || bankOffset != keysPressed) {
		pressFrames = 0;
		iconScale = 0;
		bankOffset = keysPressed;
	    } else {
		iconScale = keysPressed;
		bankOffset = 0;
	    }
	} else if (iconScale != 0) {
	    iconScale = 0;
	}
    }

    public static boolean isKeyDown(int keyCode) {
	// Here the widening happens only in state2 2, stage 50.
	if (state2 == 2 && stage2 == 50) {
	    // Получем код нажатой кнопки, переводим в формат игры
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	if ((idleTicks & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public static boolean isAnyKeyPressed() {
	if (keysPressed != 0) {
	    return true;
	}
	return false;
    }
    
    public static boolean wasDoubleTapped(int keyCode) {
        if ((iconScale & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean pressed(int keyCode) {
	// Получем код нажатой кнопки, переводим в формат игры
	if (state2 != 4 || GameState.phase != 0) {
	    // Masks 1, 4, 16 and 64 also match 0x4000, 0x8000, 0x10000 and 0x20000, which
	    // keyCodeToMask gives to codes -1, -4, -2 and -3. This widening is skipped in state2 4
	    // with GameState.phase 0.
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	// In state2 2, a matching press that includes 0x100, 0x1000 or 0x2000 plays sound 3. In stage
	// 120 with difficulty2 at most 2, only 0x1000 does.
	if (state2 == 2 && (keysPressed & keyCode) != 0) {
	    if (stage2 == 120 && difficulty2 <= 2) {
		if ((keysPressed & 4096) != 0 && stage2 != 50) {
		    playSound(3);
		}
	    } else if ((keysPressed & 12544) != 0 && stage2 != 50) {
		playSound(3);
	    }
	}
	if ((keysPressed & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public static boolean wasReleased(int keyCode) {
	if (state2 != 4 || GameState.phase != 0) {
	    if ((keyCode & 1) != 0) {
		keyCode |= 16384;
	    }
	    if ((keyCode & 4) != 0) {
		keyCode |= 32768;
	    }
	    if ((keyCode & 0x10) != 0) {
		keyCode |= 65536;
	    }
	    if ((keyCode & 0x40) != 0) {
		keyCode |= 131072;
	    }
	}
	if ((keysReleased & keyCode) != 0) {
	    return true;
	}
	return false;
    }

    public final void keyPressed(int keycode) {
	// Presses during the first frames, frame 3 or less, are ignored.
	if (frame <= 3) {
	    return;
	} else {
	    colorOffset |= keyCodeToMask(keycode);
	    if (idleTicks == 0) {
		// 245760 is the four bits 0x4000 to 0x20000. Any other key clears Unit.selectedIndex.
		if (Unit.selectedIndex != -1 && (colorOffset & 245760) == 0) {
		    Unit.selectedIndex = -1;
		}
		queueKey(colorOffset);
		// награждаем нашу нажатую клавишу временной меткой нажатия
		keyPressTimes[highestBit(colorOffset)] = frameCount;
	    }
	    return;
	}
    }

    public final void keyReleased(int keycode) {
	colorOffset &= ~keyCodeToMask(keycode);
	queueKey(colorOffset);
    }

    public static long keyHeldTime(int code) {
	return frameCount - keyPressTimes[highestBit(code)];
    }
    
    private static int keyCodeToMask(int keyCode) {
        // Codes -5 and 53 both give 0x100. The highest bit here is 17, which highestBit turns into
        // a keyPressTimes index.
        switch (keyCode) {
            case -1: return 0x4000;
            case -2: return 0x10000;
            case -3: return 0x20000;
            case -4: return 0x8000;
            case -5: return 0x100;
            case -6: return 0x2000;
            case -7: return 0x1000;
            case 49: return 0x80;
            case 50: return 0x1;
            case 51: return 0x2;
            case 52: return 0x40;
            case 53: return 0x100;
            case 54: return 0x4;
            case 55: return 0x20;
            case 56: return 0x10;
            case 57: return 0x8;
            case 48: return 0x0400;
            case 35: return 0x0200;
            case 42: return 0x0800;
            default: return 0x0;
        }
    }
    
    /**
     * Each channel loses 128 and stops at 0, so 0xFF8040 becomes 0x7F0000.
     */
    private static int shade(int rgb) {
        int r = (rgb >> 16) & 255;
        if (r > 128) {
            r -= 128;
        } else {
            r = 0;
        }
        int gr = (rgb >> 8) & 255;
        if (gr > 128) {
            gr -= 128;
        } else {
            gr = 0;
        }
        int b = (rgb) & 255;
        if (b > 128) {
            b -= 128;
        } else {
            b = 0;
        }
        return (r << 16) | (gr << 8) | (b);
    }
    
    private static void drawMinimap() {
        painter.setColor(0xffffff);
        painter.setClip(0, 0, 176, 208);
        painter.drawRect(95, 161, 66, 42);
        painter.drawLine(128, 161, 128, 203);
        painter.drawRect(95, 171, 10, 22);
        painter.drawRect(151, 171, 10, 22);
        painter.fillArc(122, 176, 12, 12, 0, 360);
        for (int i = 0; i < 11; i++) {
            Unit u = GameState.home.units[i];
            if (u.status != 0 || u == null) {
                continue;
            }
            // Positions carry 12 fraction bits, and (128, 182) is the centre of the circle drawn
            // above.
            int px = 128 + (u.x >> 12) - 1;
            int py = 182 + (u.y >> 12) - 1;
            painter.setColor(colorBIndex);
            painter.fillRect(px - 1, py - 1, 2, 2);
            painter.setColor(colorB);
            painter.drawLine(px, py, px, py);
        }
        for (int i = 0; i < 11; i++) {
            Unit u = GameState.away.units[i];
            if (u.status != 0 || u == null) {
                continue;
            }
            int px = 128 + (u.x >> 12) - 1;
            int py = 182 + (u.y >> 12) - 1;
            painter.setColor(colorAIndex);
            painter.fillRect(px - 1, py - 1, 2, 2);
            painter.setColor(colorA);
            painter.drawLine(px, py, px, py);
        }
        // blinkOn flips on every call, so the markers alternate colour each frame.
        if (musicOn) {
            musicOn = false;
            painter.setColor(16768134);
        } else {
            musicOn = true;
            painter.setColor(15310398);
        }
        Menu u = Menu.player;
        int px = 128 + (u.x >> 12) - 1;
        int py = 182 + (u.y >> 12) - 1;
        painter.fillArc(px, py, 4, 4, 0, 360);
        painter.setColor(13193474);
        painter.drawRect(px - 1, py - 1, 5, 5);
        if (GameState.cursorUnit != null) {
            if (musicOn) {
                painter.setColor(4494062);
            } else {
                painter.setColor(4486894);
            }
            int x2 = 128 + (GameState.cursorUnit.x >> 12) - 1;
            int y2 = 182 + (GameState.cursorUnit.y >> 12) - 1;
            painter.fillArc(x2, y2, 4, 4, 0, 360);
            painter.setColor(20172);
            painter.drawRect(x2 - 1, y2 - 1, 5, 5);
        }
    }

    private static int readInt32(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24
                | (b[offset + 1] & 0xFF) << 16
                | (b[offset + 2] & 0xFF) << 8
                | b[offset + 3] & 0xFF);
    }

    private static short readInt16(byte[] b, int offset) {
        return (short) ((b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF);
    }

        private static short readShort(DataInputStream in)
                throws Exception {
            // This is little-endian: Java evaluates the left operand first, so the first byte read
            // is the low byte.
            return (short) ((in.readByte() & 0xFF) + ((in.readByte() & 0xFF) << 8));
        }

    private static int readInt32LE(byte[] b, int offset) {
        return ((b[offset + 3] & 0xFF) << 24
                | (b[offset + 2] & 0xFF) << 16
                | (b[offset + 1] & 0xFF) << 8
                | b[offset] & 0xFF);
    }

    /**
     * Finds the highest set bit by binary search. 256 gives 8, 0x20000 gives 17, and zero or a
     * negative input gives 0.
     */
    private static int highestBit(int v) {
	int bit;
	int threshold;
	if (v >= 65536) {
	    bit = 16;
	    threshold = 16777216;
	} else {
	    bit = 0;
	    threshold = 256;
	}
	if (v >= threshold) {
	    bit += 8;
	    threshold <<= 4;
	} else {
	    threshold >>= 4;
	}
	if (v >= threshold) {
	    bit += 4;
	    threshold <<= 2;
	} else {
	    threshold >>= 2;
	}
	if (v >= threshold) {
	    bit += 2;
	    threshold <<= 1;
	} else {
	    threshold >>= 1;
	}
	if (v >= threshold) {
	    bit++;
	}
	return bit;
    }

/**
 * The upper bound is checked first, so a minValue above maxValue yields maxValue.
 */
public static int clamp(int value, int minValue, int maxValue) {
    if (value > maxValue) {
	return maxValue;
    }
    if (value < minValue) {
	return minValue;
    }
    return value;
}

/**
 * Both ends are inclusive, and they are swapped if given in reverse.
 */
public static int randomRange(int start, int end) {
    if (end == start) {
	return start;
    }
    if (end < start) {
	int t = start;
	start = end;
	end = t;
    }
    return Math.abs(random.nextInt()) % (end - start + 1) + start;
}

    public static int approxDistance(int x, int y) {
	if (x < 0) {
	    x = -x;
	}
	if (y < 0) {
	    y = -y;
	}
	int min = x > y ? y : x;
	// Estimates max + 3/8 min. (100, 100) gives 137 against a true 141, and the result is exact on
	// the axes.
	return (x + y) - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int distance(int x, int y) {
	if (x < 0) {
	    x = -x;
	}
	if (y < 0) {
	    y = -y;
	}
	// x * (x >> 8) is about x²/256 and stays smaller than x*x. (4096, 0) passes 65536.
	return integerSqrt(x * (x >> 8) + y * (y >> 8));
    }

    public static int hypot(int x, int y) {
	int isoX = x * 1345 / 1056 + y * 818 / 672;
	int isoY = x * -450 / 1056 + y * 274 / 672;
	// isoY is scaled by about 1.75 first, and each division truncates separately.
	return approxDistance(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

    /**
     * Both sums are dot products of (x1-x2, y1-y2) with an endpoint minus the point. The result is
     * true when their signs differ, meaning the point projects strictly between the endpoints; a
     * zero product counts as not positive.
     */
    public static boolean sameSide(int px, int py, int x1, int y1, int x2, int y2) {
	int dx = x1 - x2;
	int dy = y1 - y2;
	int offset = x2 * px - x1 * px + y2 * py - y1 * py;
	int side1 = dx * x1 + dy * y1 + offset;
	int side2 = dx * x2 + dy * y2 + offset;
	return side1 > 0 ^ side2 > 0;
    }

    public static boolean withinRadius(int px, int py, int x1, int y1, int x2, int y2, int threshold) {
	// The projection test gives false when the point equals an endpoint, because that product is
	// 0, so both endpoints are accepted here first.
	if (px == x1 && py == y1 || px == x2 && py == y2) {
	    return true;
	}
	int dx = x1 - x2;
	int dy = y1 - y2;
	int fx1 = x2 * px - x1 * px + y2 * py - y1 * py;
	boolean sign1 = (dx * x1 + dy * y1 + fx1) > 0;
	boolean sign2 = (dx * x2 + dy * y2 + fx1) > 0;
	if (sign1 ^ sign2) {
	    // Tests the perpendicular distance as cross product over length against threshold, with
	    // the length taken from approxDistance.
	    return Math.abs(-dy * px + dx * py + x2 * y1 - x1 * y2) <= threshold * approxDistance(dx, dy);
	}
	return false;
    }

	// Fixed-point square root by Newton's method
	public static int integerSqrt(int value) {
		// Zero returns early so the loop never divides by zero. Steps converge on the root of
		// value * 256, an 8.8 fixed-point root of an 8.8 input.
		if (value == 0) return 0;
		int guess = value;
		int prev = 0;
		while (true) {
			int next = (guess + (value / guess) * 256) >> 1;
			int delta = guess >= next ? guess - next : next - guess;
			prev = guess;
			guess = next;
			// Stops once a step moves less than 256 and returns the guess before that step; for
			// 1024 the guesses run 1024, 640, 448, so 640 is returned.
			if (delta < 256) return prev;
		}
	}

	private static void loadRecordTable() {
		try {
			// First byte is the record count; each record is 67 bytes. A read failure is
			// swallowed.
			DataInputStream input = new DataInputStream(("/f").getClass().getResourceAsStream(("/f")));
			mapHeight = input.readByte();
			recordData = new byte[mapHeight * 67];
			input.readFully(recordData);
			input.close();
		} catch (Exception ignored) {}
	}

	public static void incrementHitCount(int row, int col) {
		cellCounts[row][col]++;
	}

	public static void queueAction(int actionType) {
		drawCalls++;
		Unit actor = (gameMode == 99) ? GameState.captured
				: (Unit.pending != null) ? Unit.pending
				: (Unit.active != null && Unit.active.memberIndex == 0)
					? (((Unit.focus != null) && (Unit.focus.unitData.index == actionType)) ? Unit.focus : Unit.active)
					: Unit.active;

		// Each event is 6 bytes at the combined count of both sides minus one; at most 100 are
		// written, so eventQueue needs 600 bytes.
		int idx = (GameState.home.score + GameState.away.score) - 1;
		if (idx >= 100) return;
		eventQueue[idx * 6 + 0] = (byte)actionType;
		eventQueue[idx * 6 + 2] = (byte)actor.unitData.index;
		// Phases 3 and 4 are stored 90 minutes later; phase 99 stores -1.
		if ((gameMode == 3) || (gameMode == 4)) eventQueue[idx * 6 + 3] = (byte)(minutes + 90);
		else if (gameMode == 99) eventQueue[idx * 6 + 3] = (byte)-1;
		else eventQueue[idx * 6 + 3] = (byte)minutes;
		eventQueue[idx * 6 + 4] = (byte)modeParamB;
		int[] phaseLimits = { 45, 90, 15, 30 };
		// Past a phase's limit the minute is clamped and byte 4 cleared; phase 3 at minute 20
		// stores 15 + 90 = 105.
		if ((gameMode >= 1) && (gameMode <= 4) && (minutes >= phaseLimits[gameMode - 1])) {
			eventQueue[idx * 6 + 3] = (byte)(phaseLimits[gameMode - 1] + (gameMode >= 3 ? 90 : 0));
			eventQueue[idx * 6 + 4] = 0;
		}
		if (actor.unitData.index == 0) {
			eventQueue[idx * 6 + 5] = (byte)-1;
			// Names match by identity, not equals. The stored byte is the row's line index, kept
			// at offset 8 by loadCellBlock.
			for (int r = 0; r < 16; r++) {
				if (unitNames[actor.memberIndex] == labelTable[0][r]) eventQueue[idx * 6 + 1] = unitStats[0 + r * 12 + 8];
				if ((Unit.other != null) && (unitNames[Unit.other.memberIndex] == labelTable[0][r])
					&& (Unit.other != actor)) eventQueue[idx * 6 + 5] = unitStats[0 + r * 12 + 8];
			}
		} else {
			eventQueue[idx * 6 + 1] = (byte)actor.memberIndex;
		}
	}

	private static void loadDataBlock() {
		// Layout: one byte per entry at 0-93, 14-byte entries from 94, 6-byte line records from
		// 1410 (94 + 94 * 14), string bytes from 10434.
		colorValues = new byte[22000];
		readResource("/d", colorValues);
		loadShortNames();
	}

	private static void loadShortNames() {
		if (labels4 == null) labels4 = new String[94];
		for (int i = 0; i < 94; i++)
			labels4[i] = new String(colorValues, 94 + i * 14 + 3, 3);
	}

	private static void loadLongNames() {
		if (itemNames == null) itemNames = new String[boardSize];
		for (int i = 0; i < boardSize; i++) {
			// -1 marks a slot with no entry; its name stays null.
			if (altTable[i] == -1) continue;
			int offset = 94 + altTable[i] * 14;
			int pos = offset;
			int s = readInt16(colorValues, pos); pos += 2;
			int len = colorValues[pos]; pos++;
			itemNames[i] = decodeString(s, len);
		}
	}

	private static void loadUnitStats() {
		if (colorValues == null) loadDataBlock();
		for (int i = 0; i < boardSize; i++)
			cellGrid[i][0] = colorValues[altTable[i]];
	}

	private static void loadTeam(int side, int entry, int variant) {
		// Entry record: 0-1 string offset, 2 length, 3-5 short name, 6 two alignment nibbles, 7
		// skipped, 8 and 9 colour nibbles, 10 side code, 11-13 packed attributes.
		int offset = 94 + entry * 14;
		int pos = offset;
		int s = readInt16(colorValues, pos); pos += 2;
		int len = colorValues[pos]; pos++;
		labels3[side] = decodeString(s, len);
		pos += 3;
		int alignByte = colorValues[pos] & 255; pos++;
		int align1 = alignByte >> 4, align2 = alignByte & 15;
		pos++;
		int colorVal = colorValues[pos] & 255; pos++;
		int c1 = colorVal >> 4;
		int c2 = colorVal & 15;
		int altColorVal = colorValues[pos] & 255; pos++;
		int alt1 = altColorVal >> 4;
		int alt2 = altColorVal & 15;
		if (side == 0) { lastSlotA = colorValues[pos]; pos++; GameState.home.setFormation(lastSlotA); }
		else { currentCode = colorValues[pos]; pos++; GameState.away.setFormation(currentCode); }
		if (variant == 0) {
			bufferA[side] = (byte)align1;
			Assets.setPalette(side, 19, align1, c1, mirrorMode == 1, alt1);
		} else {
			bufferA[side] = (byte)align2;
			Assets.setPalette(side, 19, align2, c2, mirrorMode == 1, alt2);
		}
		loadCellBlock(side, entry);
		int style = colorValues[pos]; pos++;
		// Two-bit fields are stored inverted, so raw 0 becomes 3. Byte 12 fills index 4 from bits
		// 4-5 and index 5 from bits 6-7.
		entryAttrs[side][0] = (byte)(3 - ((style >> 6) & 3));
		entryAttrs[side][1] = (byte)(3 - ((style >> 4) & 3));
		entryAttrs[side][2] = (byte)(3 - ((style >> 2) & 3));
		entryAttrs[side][3] = (byte)(3 - (style & 3));
		int stat2 = colorValues[pos]; pos++;
		entryAttrs[side][4] = (byte)(3 - ((stat2 >> 4) & 3));
		entryAttrs[side][5] = (byte)(3 - ((stat2 >> 6) & 3));
		int stat3 = colorValues[pos];
		entryAttrs[side][6] = (byte)((stat3 >> 4) & 15);
		entryAttrs[side][7] = (byte)(stat3 & 15);
	}

	private static String readMapString(int depth, int line) {
		// Line records are 6 bytes, 16 per entry; byte 2 holds the length in its high nibble.
		int offset = 1410 + (depth * 16 + line) * 6;
		int pos = offset;
		int s = readInt16(colorValues, pos); pos += 2;
		int len = (colorValues[pos] & 255); len >>= 4;
		return decodeString(s, len);
	}

	private static int findSlotWithValue4(int depth) {
		// Checks lines 10 down to 0 for a low nibble of 4 in byte 4 and returns the highest match;
		// lines 11-15 are never checked, and 8 is the fallback.
		for (int line = 10; line >= 0; line--) {
			int offset = 1410 + (depth * 16 + line) * 6;
			int pos = offset;
			pos += 2;
			pos++;
			pos++;
			int commandV = colorValues[pos] & 15;
			if (commandV == 4) return line;
		}
		return 8;
	}

	private static void loadCellBlock(int side, int entry) {
		for (int line = 0; line < 16; line++) {
			// 16 lines of 12 bytes give 192 per side, so unitStats2 spans 384 bytes.
			int dstIndex = side * 192 + line * 12;
			int offset = 1410 + 6 * (entry * 16 + line);
			int pos = offset;
			int s = readInt16(colorValues, pos); pos += 2;
			int packed = colorValues[pos]&255; int len = packed >> 4; pos++;
			labelTable[side][line] = decodeString(s, len);
			int styleI = colorValues[pos];
			unitStats[dstIndex + 2] = (byte)(3 - ((styleI >> 6) & 3));
			unitStats[dstIndex + 3] = (byte)(3 - ((styleI >> 4) & 3));
			unitStats[dstIndex + 1] = (byte)(3 - ((styleI >> 2) & 3));
			unitStats[dstIndex + 0] = (byte)(3 - (styleI & 3));
			pos++;
			int statI2 = colorValues[pos];
			unitStats[dstIndex + 10] = (byte)(3 - ((statI2 >> 6) & 3));
			unitStats[dstIndex + 11] = (byte)(3 - ((statI2 >> 4) & 3));
			unitStats[dstIndex + 7] = (byte)(packed & 15);
			// Byte 4 is rerolled only for these classes; otherwise it keeps its previous value.
			if ((stage2 == 103)||(stage2 == 110)||(stage2 == 104))
				randomizeCellFlag(side, line);
			unitStats[dstIndex + 5] = (byte)(statI2 & 15);
			pos++;
			unitStats[dstIndex + 6] = colorValues[pos];
			unitStats[dstIndex + 8] = (byte)line;
		}
	}

	private static void randomizeCellFlag(int side, int line) {
		int dstIndex = side * 192 + line * 12;
		int roll = GameCanvas.randomRange(1, 100);
		if (roll <= 50) unitStats[dstIndex + 4] = 1;
		else if (roll <= 70) unitStats[dstIndex + 4] = 0;
		else unitStats[dstIndex + 4] = 2;
	}

	private static int readResource(String name, byte[] buffer) { try { InputStream is = name.getClass().getResourceAsStream(name); int n = is.read(buffer); is.close(); return n; } catch (Exception ignored) { return -1; } }

	// Strings are stored from offset 10434 of the data block
	private static String decodeString(int offset, int len) {
		int counter = 0;
		char[] chars = new char[len];
		for (counter = 0; counter < len; counter++)
			chars[counter] = (char)(colorValues[offset + 10434 + counter]&255);
		String result = new String(chars, 0, counter);
		return result;
	}

	public static void loadSounds() {
		if (players != null) return;
		try {
			DataInputStream stream = new DataInputStream(("/s").getClass().getResourceAsStream(("/s")));
			byte[] count = new byte[4];
			stream.read(count);
			// Header: little-endian count n, then n little-endian offsets. Clip i spans offset i
			// to i+1, so n-1 clips load; the first four are WAV.
			int n = readInt32LE(count, 0);
			byte[] offsets = new byte[n * 4];
			stream.readFully(offsets, 0, n * 4);
			players = new Player[n];
			for (int i = 0; i < n - 1; i++) {
				int size = readInt32LE(offsets, (i + 1) * 4) - readInt32LE(offsets, i * 4);
				byte[] data = new byte[size];
				stream.readFully(data, 0, size);
				InputStream bis;
				if (i < 4) {
					bis = new ByteArrayInputStream(data);
					players[i] = Manager.createPlayer(bis, "audio/x-wav");
				} else {
					bis = new ByteArrayInputStream(data);
					players[i] = Manager.createPlayer(bis, "audio/midi");
				}
				players[i].realize();
				bis.close();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Slot 10 comes from a separate resource, so the array needs at least 11 slots.
		loadMusicTrack();
	}

	private static void loadMusicTrack() {
		if (players[10] != null) return;
		try {
			byte[] buffer = new byte[10000];
			readResource("/c", buffer);
			InputStream bis = new ByteArrayInputStream(buffer);
			players[10] = Manager.createPlayer(bis, "audio/midi");
			players[10].realize();
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void releaseMusicTrack() {
		if (players[10] == null) return;
		try {
			players[10].stop();
			players[10].deallocate();
			players[10].close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		players[10] = null;
		System.gc();
	}

	public static void playSound(int index) {
		if (index < 0 || index >= players.length) return;
		if (!autoPlay) return;
		if (players[index] == null) return;
		// 400 is the started state: a playing clip is not restarted, and clip 3 is skipped while
		// track 10 plays.
		if (((currentTrack == index) || (index == 3 && currentTrack == 10))
				&& (players[currentTrack] != null) && (players[currentTrack].getState() == 400)) return;
		try {
			stopCurrentPlayer();
			currentTrack = index;
			players[currentTrack].start();
			Thread.sleep(10);
		} catch (Exception ignored) { }
	}

	private static void stopCurrentPlayer() throws Exception {
		if (players[currentTrack] == null) return;
		if (players[currentTrack].getState() == 400) players[currentTrack].stop();
	}

	public static int selectByDifficulty(int easy, int normal, int hard) {
		if (difficulty == 0) return easy;
		if (difficulty == 1) return normal;
		return hard;
	}

	// Resolves one pairing and logs both sides' results; returns the outcome
	private static byte scorePair(int posA, int posB) {
		boolean someFlag;
		// Returns 3 when posA wins, 2 for a draw, 1 when posB wins. Row: 0 rating, 1 points, 2-4
		// result counters, 5-6 signed 16-bit difference high byte first, 7 running total. The
		// cursor's pairing uses the live side counts; log byte 2 is always posA's.
		if ((posA == cursorValue) || (posB == cursorValue)) {
			moveLog[dropIndex * 4 + 0] = (byte)posA;
			moveLog[dropIndex * 4 + 1] = (byte)posB;
			int deltaA2 = readInt16(cellGrid[posA],5);
			if  (posA == cursorValue) {
				moveLog[dropIndex*4+2] = (byte)GameState.home.score;
				moveLog[dropIndex*4+3] = (byte)GameState.away.score;
				deltaA2 += GameState.home.score - GameState.away.score;
			} else {
				moveLog[dropIndex*4+3] = (byte)GameState.home.score;
				moveLog[dropIndex*4+2] = (byte)GameState.away.score;
				deltaA2 += GameState.away.score - GameState.home.score;
			}
			cellGrid[posA][5] = (byte)((deltaA2 & 0xFF00) >> 8);
			cellGrid[posA][6] = (byte)(deltaA2 & 0x00FF);
			cellGrid[posA][7] += (posA == cursorValue) ? scoreA2 : scoreB2;

			deltaA2 = readInt16(cellGrid[posB],5);
			if  (posA == cursorValue) deltaA2 += GameState.away.score - GameState.home.score;
			else deltaA2 += GameState.home.score - GameState.away.score;
			cellGrid[posB][5] = (byte)((deltaA2 & 0xFF00) >> 8);
			cellGrid[posB][6] = (byte)(deltaA2 & 0x00FF);
			cellGrid[posB][7] += (posA == cursorValue) ? scoreB2 : scoreA2;
			dropIndex++;

			if ((slotIndex == 2) && (stage >= 3) && flagged) {
				if (readInt16(cellGrid[posA],5) >= 0)
					return 3;
				else return 1;
			} else return (byte)((posA == cursorValue) ? (int)bonusValue : 4 - bonusValue);
		} else {
			int[] values = new int[2];
			values[0] = cellGrid[posA][0];
			values[1] = cellGrid[posB][0];
			// floor marks the stronger row; its tally is a third of its lead over the average, at
			// least 1, jittered, never negative. Ratings 80 and 62: average 71, delta 3.
			int limit = (values[0] + values[1]) / 2;
			int floor = (values[0] >= values[1]) ? 0 : 1;
			int delta = (values[floor] - limit) / 3;
			if (delta == 0) delta = 1;
			delta += randomRange(-2, 2);
			if (delta < 0) delta = 0;
			int roll = randomRange(0, 2);
			// From stage 3 an even score goes to the stronger side, so no simulated draw occurs
			// there.
			if ((stage > 2) && (roll == delta)) delta++;
			int deltaA2 = readInt16(cellGrid[posA],5);
			if (floor == 0) deltaA2 += delta - roll; else deltaA2 += roll - delta;
			cellGrid[posA][5] = (byte)((deltaA2 & 0xFF00) >> 8);
			cellGrid[posA][6] = (byte)(deltaA2 & 0x00FF);
			cellGrid[posA][7] += (floor == 0) ? delta : roll;

			deltaA2 = readInt16(cellGrid[posB],5);
			if (floor == 0) deltaA2 += roll - delta; else deltaA2 += delta - roll;
			cellGrid[posB][5] = (byte)((deltaA2 & 0xFF00) >> 8);
			cellGrid[posB][6] = (byte)(deltaA2 & 0x00FF);
			cellGrid[posB][7] += (floor == 0) ? roll : delta;

			// Evaluated before this pairing's log entry is written, so it sees the slot's earlier
			// contents.
			someFlag = ((moveLog[dropIndex*4+2]+moveLog[dropIndex*4+3]) >
				((byte)delta + (byte)roll)) ^ flagZ;

			moveLog[dropIndex * 4 + 0] = (byte)posA;
			moveLog[dropIndex * 4 + 1] = (byte)posB;
			moveLog[dropIndex * 4 + 2] = (byte)((floor == 0) ? delta : roll);
			moveLog[dropIndex * 4 + 3] = (byte)((floor == 0) ? roll : delta);
			dropIndex++;

			// Here the result rests on posA's cumulative difference, zero falling to someFlag; 2
			// is never returned.
			if ((slotIndex == 2) && (stage >= 3) && flagged) {
				if ((readInt16(cellGrid[posA],5) > 0)
					|| ((readInt16(cellGrid[posA],5) == 0) && someFlag))
					return 3;
				else return 1;
			}

			if (delta > roll) return (byte)((floor == 0) ? 3 : 1);
			else if (delta == roll) return 2; else return (byte)((floor == 0) ? 1 : 3);
		}
	}

	private static void computeRound() {
		dropIndex = 0;
		for (int i = 0; i < 64; i++) moveLog[i] = -1;
		if (stage < 3) {
			for (int group = 0; group < boardSize / 4; group++) {
				// Within each group of four, stages 0, 1, 2 pair (0,1)(2,3), (0,2)(1,3),
				// (0,3)(1,2), a full round robin.
				byte res1 = scorePair(group * 4, group * 4 + stage + 1);
				// posA's counter is 5 - res, posB's is 1 + res, so a win marks column 2 for the
				// winner and 4 for the loser. Wins earn 3 points, draws 1 each.
				cellGrid[group * 4 + 0][(5-res1)]++;
				cellGrid[group * 4 + stage + 1][(1+res1)]++;
				if (res1 == 3) cellGrid[group * 4 + 0][(1)] += 3;
				else if (res1 == 2) {
					cellGrid[group * 4 + 0][(1)]++;
					cellGrid[group * 4 + stage + 1][(1)]++;
				}
				else cellGrid[group * 4 + stage + 1][(1)] += 3;

				byte res2 = scorePair(group * 4 + (4 - stage) / 2, group * 4 + 3 - stage / 2);
				cellGrid[group * 4 + (4 - stage) / 2][(5-res2)]++;
				cellGrid[group * 4 + 3 - stage / 2][(1+res2)]++;
				if (res2 == 3) cellGrid[group * 4 + (4 - stage) / 2][(1)] += 3;
				else if (res2 == 2) {
					cellGrid[group * 4 + (4 - stage) / 2][(1)]++;
					cellGrid[group * 4 + 3 - stage / 2][(1)]++;
				}
				else cellGrid[group * 4 + 3 - stage / 2][(1)] += 3;
			}
			// && binds tighter than ||: stage 2 ranks whenever slotIndex is not 2; stage 0 only
			// when slotIndex is 2 and flagged.
			if (((stage == 2) && (slotIndex != 2))
				|| ((stage == 0) && (slotIndex == 2)) && flagged) {
				for (int group = 0; group < boardSize / 4; group++) {
					byte[] sortSelect = new byte[4];
					short[] sortSelect2 = new short[4];
					for (int i = 0; i < 4; i++) {
						sortSelect[i] = cellGrid[group * 4 + i][(1)];
						sortSelect2[i] = readInt16(cellGrid[group * 4 + i],5);
					}
					byte[] sortSelect3 = {0,1,2,3};
					// Descending by points, then difference; sortSelect3 carries each row's place
					// in the group.
					for (int i = 0; i < 4; i++) for (int j = i + 1; j < 4; j++)
						if ((sortSelect[i] < sortSelect[j])
							|| (
								(sortSelect[i] == sortSelect[j])
								&& (sortSelect2[i] < sortSelect2[j])))
						{
							byte tmp = sortSelect[i]; sortSelect[i] = sortSelect[j]; sortSelect[j] = (byte)tmp;
							byte tmp2 = sortSelect3[i]; sortSelect3[i] = sortSelect3[j]; sortSelect3[j] = (byte)tmp2;
							short tmpS = sortSelect2[i]; sortSelect2[i] = sortSelect2[j]; sortSelect2[j] = (short)tmpS;
						}
					if ((group * 4 <= cursorValue) && (cursorValue <= group * 4 + 3)) { // group holding the cursor
						// A cursor row third or fourth that fully ties second is moved into
						// second.
						if (sortSelect3[3] + group * 4 == cursorValue) {
							if ((sortSelect[3] == sortSelect[1]) && (sortSelect2[3] == sortSelect2[1])) {
								byte tmp2 = sortSelect3[3]; sortSelect3[3] = sortSelect3[1]; sortSelect3[1] = (byte)tmp2;
							}
						}
						else if (sortSelect3[2] + group * 4 == cursorValue) {
							if ((sortSelect[2] == sortSelect[1]) && (sortSelect2[2] == sortSelect2[1])) {
								byte tmp2 = sortSelect3[2]; sortSelect3[2] = sortSelect3[1]; sortSelect3[1] = (byte)tmp2;
							}
						}
						if ((sortSelect3[0] + group * 4 == cursorValue) || (sortSelect3[1] + group * 4 == cursorValue)) boardReady = false;
						else boardReady = true;
					}
					hashBytes[(playerIndex%2)*16 + group * 2] = (byte)(sortSelect3[0] + group * 4);
					hashBytes[(playerIndex%2)*16 + group * 2 + 1] = (byte)(sortSelect3[1] + group * 4);
				}
				// Swaps group g's second with group g + boardSize/8's first; with boardSize 32,
				// index 1 trades with index 8, so winners meet winners.
				for (int group = 0; group < boardSize / 8; group++) {
					byte tmp2 = hashBytes[(playerIndex%2)*16 + group * 2 + 1];
					hashBytes[(playerIndex%2)*16 + group * 2 + 1] = hashBytes[(playerIndex%2)*16 + group*2+boardSize/4];
					hashBytes[(playerIndex%2)*16 + group*2 + boardSize/4] = (byte)tmp2;
				}
			}
		} else if (stage < 7) {
			boardReady = true;
			// Stages 3 to 6 play 8, 4, 2, 1 pairings, reading from offsetTable[stage-3] and
			// writing to offsetTable[stage-2].
			for (int i = 0; i < power(2,6-stage); i++) {
				if (scorePair(
					hashBytes[offsetTable[stage-3] + i*2],
					hashBytes[offsetTable[stage-3] + i*2 + 1]
					) == 3) {
					// Only result 3 sends posA through; a draw sends posB. canAdvance turns false
					// when selection2[0] goes through.
					hashBytes[offsetTable[stage-2] + i] = hashBytes[offsetTable[stage-3] + i*2];
					if (hashBytes[offsetTable[stage-3] + i*2] == selection2[0]) boardReady = false;
				}
				else {
					hashBytes[offsetTable[stage-2] + i] = hashBytes[offsetTable[stage-3] + i*2 + 1];
					if (hashBytes[offsetTable[stage-3] + i*2 + 1] == selection2[0])
						boardReady = false;
				}
			}
		}
	}

	/**
	 * Fills moveLog with slot pairs for the current stage and stores the partner of selection2[0]
	 * in selection2[1]. flagZ tells whether the selection was first or second in its pair,
	 * inverted by flagged.
	 */
	private static void buildPairTable()
	{
		// Table index;
		dropIndex = 0;

		for (int I = 0; I < 64; I++)
		{
			moveLog[I] = -1;
		}

		// Stages 0 to 2 pair slots inside each group of four: stage 0 gives (0,1),(2,3), stage 1
		// gives (0,2),(1,3), stage 2 gives (0,3),(1,2). boardSize above 32 would overrun the
		// 64-byte moveLog.
		if (stage < 3)
		{
			for (int I = 0; I < (boardSize >> 2); I++)
			{
				moveLog[dropIndex * 4] = (byte) (I * 4);
				moveLog[dropIndex * 4 + 1] = (byte) ((I * 4) + stage + 1);
				dropIndex++;
				moveLog[dropIndex * 4] = (byte) ((I * 4) + (4 - stage) / 2);
				moveLog[dropIndex * 4 + 1] = (byte) ((I * 4) + 3 - stage / 2);
				dropIndex++;
			}

			// Returns at the first pair holding the selection.
			for (int I = 0; I < (boardSize >> 1); I++)
			{
				if (moveLog[I << 2] == selection2[0])
				{
					selection2[1] = moveLog[(I << 2) + 1];

					flagZ = !flagged;
					return;
				}

				if (moveLog[(I << 2) + 1] == selection2[0])
				{
					selection2[1] = moveLog[I << 2];

					flagZ = flagged;
					return;
				}
			}
		}
		else if (stage < 7)
		{
			// Stages 3 to 6 copy 8, 4, 2 and 1 pairs from hashBytes, starting at offsetTable[stage
			// - 3]. All pairs are stored, even after a match.
			for (int I = 0; I < power(2, 6 - stage); I++)
			{
				moveLog[dropIndex * 4] = hashBytes[offsetTable[stage - 3] + I * 2];
				moveLog[dropIndex * 4 + 1] = hashBytes[offsetTable[stage - 3] + I * 2 + 1];

				if (moveLog[dropIndex * 4] == selection2[0])
				{
					selection2[1] = moveLog[dropIndex * 4 + 1];

					flagZ = !flagged;
				}
				else if (moveLog[dropIndex * 4 + 1] == selection2[0])
				{
					selection2[1] = moveLog[dropIndex * 4];

					flagZ = flagged;
				}

				dropIndex++;
			}
		}
	}


	/**
	 * An exponent of zero or less gives 1.
	 */
	private static int power(int base, int exponent)
	{
		int result = 1;

		for (int I = 0; I < exponent; I++)
		{
			result *= base;
		}

		return result;
	}

	private static void resetTables()
	{
		stage = 0;

		// cellGrid rows need at least eight bytes.
		for (int I = 0; I < cellGrid.length; I++)
		{
			for (int J = 0; J < 8; J++)
			{
				cellGrid[I][J] = 0;
			}
		}

		for (int I = 0; I < hashBytes.length; I++)
		{
			hashBytes[I] = -1;
		}
	}

	/**
	 * With hasHighlight the two slots swap values and cursorValue follows its value. Otherwise
	 * slotA moves into slotB and any slot holding slotA is cleared.
	 */
	private static void swapSlots(byte slotA, byte slotB)
	{
		byte prev = altTable[slotB];

		// Swap two recorded tables around
		if (dirty)
		{
			// Nothing to swap when both slots are empty.
			if (altTable[slotB] == -1 &&
					altTable[slotA] == -1) return;

			altTable[slotB] = altTable[slotA];

			altTable[slotA] = (byte) prev;

			if (altTable[slotA] != -1)
			{
				cellGrid[slotA][0] = colorValues[altTable[slotA]];
			}

			if (cursorValue == slotA || cursorValue == slotB)
			{
				cursorValue = cursorValue == slotA ? slotB : slotA;
			}
		}
		else
		{
			for (int I = 0; I < boardSize; I++)
			{
				if (altTable[I] == slotA)
				{
					altTable[I] = -1;

					prev = 0;

					if (I == cursorValue)
					{
						cursorValue = slotB;
					}

					if (altTable[slotB] != -1)
					{
						emptySlots--;
					}
				}
			}

			altTable[slotB] = slotA;

			if (emptySlots == 0)
			{
				cursorValue = slotB;
			}

			// prev is still -1 only if slotB was empty and no slot held slotA.
			if (prev == -1)
			{
				emptySlots++;
			}
		}

		if (altTable[slotB] != -1)
		{
			cellGrid[slotB][0] = colorValues[altTable[slotB]];
		}

		// Reached on every path except the early return for two empty slots.
		cacheIndex = -1;
	}

	private static void initSlots(boolean fresh, int count)
	{
		// Table index;
		if (!fresh)
		{
			// Every slot holds its own index; altTable needs 32 entries.
			for (int I = 0; I < 32; I++)
			{
				altTable[I] = (byte) I;
			}

			cursorValue = selection2[0] = boardLayout[cursorRow][cursorCol];
		}
		else
		{
			// Each empty slot (-1) gets a random board value. The count covers columns minCol to
			// maxCol - 1, while indexes are mapped with a width of maxCol - minCol + 1.
			for (int I = 0; I < count; I++)
			{
				if (altTable[I] == -1)
				{
					int num = 0;

					for (int J = minCol; J < maxCol; J++)
					{
						for (int K = 0; K < 4; K++)
						{
							if (boardLayout[K][J] != -1)
							{
								num++;
							}
						}
					}

					boolean check2;

					num = randomRange(0, num - 1);

					byte seedValue = boardLayout[num / (maxCol - minCol + 1)][minCol + num % (maxCol - minCol + 1)];

					// Steps forward through the board, wrapping after four rows, until the value
					// is non-empty and held by no other slot. The loop only ends if such a value
					// exists.
					do
					{
						check2 = false;

						for (int J = 0; J < count; J++)
						{
							if (altTable[J] == seedValue || seedValue == -1)
							{
								num++;
								num %= ((maxCol - minCol + 1) << 2);
								seedValue = boardLayout[num / (maxCol - minCol + 1)][minCol + num % (maxCol - minCol + 1)];

								check2 = true;
								break;
							}
						}
					}
					while (check2);

					altTable[I] = (byte) seedValue;

					if (emptySlots == 0)
					{
						cursorValue = randomRange(0, count - 1);
					}
				}
			}
		}

		loadUnitStats();

		loadLongNames();

		// Set after the loads, whatever count was passed.
		emptySlots = boardSize;
	}

	private static void updateBracketView()
	{
		for (int I = 0; I < slotValues.length; I++)
		{
			slotValues[I] = 0;
		}

		for (int I = 0; I < slotOffsets.length; I++)
		{
			slotOffsets[I] = 0;
		}

		for (int I = 0; I < rightScores.length; I++)
		{
			rightScores[I] = 0;
		}

		for (int I = 0; I < bonusFlags.length; I++)
		{
			bonusFlags[I] = 0;
		}
	}

	/**
	 * Builds three score tables of {score, tag} rows. The tag's high byte is a slot number and its
	 * low byte a kind or index. With slotIndex above 2 only half the board counts, and cursor
	 * becomes the current slot's position within that half.
	 */
	private static void buildRowTable()
	{
		int count = slotIndex <= 2 ? boardSize : (boardSize >> 1);
		int base = slotIndex <= 2 ? 0 : (boardSize >> 1);

		int cursor = cursorValue;
		boolean match;
		match = true;

		if (base != 0)
		{
			cursor = cursorValue % base;
			match = difficulty2 == (cursorValue / base);
		}

		// When the current slot lies in the counted half, its own rows are left out and fixed
		// extra rows from countA, countB and rightScores are added. Those arrays need at least 16,
		// 16 and 11 entries.
		int[] sizes = new int[3];

		sizes[0] = (count << 1) + (match ? 14 : 0);
		sizes[1] = count + (match ? 15 : 0);
		sizes[2] = 10 + (match ? 11 : 0);

		rowEntries = new short[3][][];

		rowEntries[0] = new short[sizes[0]][2];
		rowEntries[1] = new short[sizes[1]][2];
		rowEntries[2] = new short[sizes[2]][2];

		for (int seed = 0; seed < sizes[0]; seed++)
		{
			if ((seed >> 1) < cursor || !match)
			{
				if ((seed % 2) == 0)
				{
					// Each slot gives two rows from cellGrid column 7: v/3 + v%3 (kind 10) and v/3
					// (kind 9). For v = 8 that is 4 and 2.
					rowEntries[0][seed][0] = (short) (cellGrid[difficulty2 * base + (seed >> 1)][7] / 3 + cellGrid[difficulty2 * base + (seed >> 1)][7] % 3);
					rowEntries[0][seed][1] = 10;
				}
				else
				{
					rowEntries[0][seed][0] = (short) (cellGrid[difficulty2 * base + (seed >> 1)][7] / 3);
					rowEntries[0][seed][1] = 9;
				}

				rowEntries[0][seed][1] |= (seed >> 1) << 8;
			}
			else if ((seed >> 1) >= cursor && seed < ((count << 1) - 2))
			{
				if ((seed % 2) == 0)
				{
					rowEntries[0][seed][0] = (short) (cellGrid[difficulty2 * base + ((seed + 2) >> 1)][7] / 3 + cellGrid[difficulty2 * base + ((seed + 2) >> 1)][7] % 3);
					rowEntries[0][seed][1] = 10;
				}
				else
				{
					rowEntries[0][seed][0] = (short) (cellGrid[difficulty2 * base + ((seed + 2) >> 1)][7] / 3);
					rowEntries[0][seed][1] = 9;
				}

				rowEntries[0][seed][1] |= ((seed + 2) >> 1) << 8;
			}
			else if (seed >= ((count << 1) - 2))
			{
				rowEntries[0][seed][1] = (short) (seed - ((count << 1) - 2));
				rowEntries[0][seed][1] |= cursor << 8;
				rowEntries[0][seed][0] = slotValues[seed - (count << 1) + 2];
			}
		}

		for (byte seed = 0; seed < sizes[1]; seed++)
		{
			if (seed >= cursor && match)
			{
				if (seed >= cursor && seed < count - 1)
				{
					rowEntries[1][seed][1] = (short) findSlotWithValue4(seed + 1);
					rowEntries[1][seed][1] |= (seed + 1) << 8;

					// Half the slot's first table-0 score, rounded up, so 5 gives 3. Table 0 is
					// still in slot order here because it is sorted only in the loop below.
					rowEntries[1][seed][0] = (short) (rowEntries[0][(seed + 1) << 1][0] / 2 + rowEntries[0][(seed + 1) << 1][0] % 2);
				}
				else if (seed >= count - 1)
				{
					rowEntries[1][seed][1] = (short) (seed - (count - 1));
					rowEntries[1][seed][1] |= cursor << 8;
					rowEntries[1][seed][0] = slotOffsets[(seed - (count - 1))];
				}
			}
			else
			{
				rowEntries[1][seed][1] = (short) findSlotWithValue4(seed);
				rowEntries[1][seed][1] |= seed << 8;
				rowEntries[1][seed][0] = (short) (rowEntries[0][seed << 1][0] / 2 + rowEntries[0][seed << 1][0] % 2);
			}
		}

		// Sorts each table by descending score. Table 2 is filled inside this loop after tables 0
		// and 1 are sorted, so it takes the best five rows of each that do not carry the current
		// slot.
		for (int seed = 0; seed < 3; seed++)
		{
			if (seed == 2)
			{
				int s = 0;

				for (byte I = 0; I < sizes[2]; I++)
				{
					if (I < 10)
					{
						rowEntries[2][I][0] = (short) (bonusFlags[I] + 800);

						if (I == 5)
						{
							// The second five rows scan table 1 from its top.
							s = 0;
						}

						while (((rowEntries[I < 5 ? 0 : 1][s][1] & 0xFF00) >> 8) == cursor)
						{
							s++;
						}

						rowEntries[2][I][1] = rowEntries[I < 5 ? 0 : 1][s][1];

						s++;
					}
					else
					{
						rowEntries[2][I][1] = (short) (I - 10);
						rowEntries[2][I][1] |= cursor << 8;

						rowEntries[2][I][0] = rightScores[(I - 10)];
					}
				}
			}

			// Exchange sort; rows with equal scores may change order.
			for (int I = 0; I < sizes[seed]; I++)
			{
				for (int J = I + 1; J < sizes[seed]; J++)
				{
					if (rowEntries[seed][I][0] < rowEntries[seed][J][0])
					{
						short[] temp = rowEntries[seed][I];

						rowEntries[seed][I] = rowEntries[seed][J];

						rowEntries[seed][J] = temp;
					}
				}
			}
		}
	}

	/**
	 * Lists four rows of table counter - 1 from focusSlot on, so counter must be 1 to 3 and
	 * focusSlot at most the table size minus 4.
	 */
	private static void drawStats()
	{
		int count = slotIndex <= 2 ? boardSize : (boardSize >> 1);
		int base = slotIndex <= 2 ? 0 : (boardSize >> 1);

		drawFramedSprite(5, 35, 162, 110, 4, 0x6C6973, 0xD2D2D6);

		drawPanel(27, 13, 41, lookupString(148 + counter - 1), 1, 0, 1, false, false);

		// Arrow frame 6 at the top of the list, 5 from row 5 down, 0 in between.
		drawActorDefault(88, 101, 42, (focusSlot > 0 && focusSlot < 6) ? 0 : (focusSlot <= 0 ? 6 : 5));

		String[] labelList = {lookupString(146), lookupString(147), lookupString(151 + counter - 1)};

		statusTextId = 200;

		for (int I = 0; I < 3; I++)
		{
			drawText(painter, labelList[I], 51 + I * 45, 66, 1, 1, 1);
		}

		for (int I = 0; I < 4; I++)
		{
			int num;

			num = (rowEntries[(counter - 1)][I + focusSlot][1] & 0xFF00) >> 8;

			// The current slot is hidden for five of every ten blink ticks.
			if (difficulty2 * count + num != cursorValue || blinkCounter % 10 < 5)
				drawButton(painter, altTable[difficulty2 * base + num], 20, 60 + I * 16 + 18, 0, false, true);

			painter.setClip(0, 0, 176, 208);
			painter.setColor(0xFFFFFF);
			painter.fillRect(36, 60 + I * 16 + 18 + 1, 132, 8);

			drawText(painter, "" + (I + 1 + focusSlot), 51, 62 + I * 16 + 18, 1, 1, 1);

			byte val; int val2;
			val = altTable[difficulty2 * base + num];
			val2 = (rowEntries[(counter - 1)][I + focusSlot][1] & 0xFF);

			drawText(painter, "" + readMapString(val, val2), 96, 62 + I * 16 + 18, 1, 1, 1);
			String val3;

			val3 = String.valueOf(rowEntries[(counter - 1)][I + focusSlot][0]);

			if (counter == 3) // Show hundredths as a decimal value
			{
				int val4;
				// For example 1234 shows as "12.34" and 705 as "7.05".
				val4 = rowEntries[(counter - 1)][I + focusSlot][0] % 100;
				val3 = String.valueOf(
						rowEntries[(counter - 1)][I + focusSlot][0] / 100 + "." + (val4 < 10 ? "0" : "") + val4);
			}

			drawText(painter, val3, 141, 62 + I * 16 + 18, 1, 1, 1);
		}
	}

	/**
	 * Ranks slots by cellGrid column 1, ties broken by the 16-bit value at offset 5, both
	 * descending; ranks carries slot indexes along.
	 */
	private static void drawRanking()
	{
		int count = gameType == 1 ? 4 : (boardSize >> 1);

		byte[] ranks = new byte[count];

		for (int I = 0; I < count; I++)
		{
			ranks[I] = (byte) I;
		}

		// Apply some temporary sorting to draw better
		byte[] T1 = new byte[count];
		short[] T2 = new short[count];

		for (int I = 0; I < count; I++)
		{
			T1[I] = cellGrid[difficulty2 * count + I][1];
			T2[I] = readInt16(cellGrid[difficulty2 * count + I], 5);
		}

		for (int I = 0; I < count; I++)
		{
			for (int J = I + 1; J < count; J++)
			{
				if (T1[I] < T1[J] || (T1[I] == T1[J] && T2[I] < T2[J]))
				{
					// Swap first bytes
					byte data;
					data = T1[I];

					T1[I] = T1[J];
					T1[J] = (byte) data;

					// Now swap the rank indexes
					byte data2;

					data2 = ranks[I];

					ranks[I] = ranks[J];
					ranks[J] = (byte) data2;

					// Now swap second shorts
					short data3;

					data3 = T2[I];

					T2[I] = T2[J];
					T2[J] = (short) data3;
				}
			}
		}

		painter.setClip(0, 0, 176, 208);

		drawFramedSprite(5, 35, 162, 110, 4, 0x6C6973, 0xD2D2D6);

		if (stage2 == 126)
		{
			painter.setColor(0);

			painter.fillRect(9, 59, 159, 32);

			painter.setColor(0xFFFF00);

			painter.fillRect(10, 60, 157, 30);
		}

		// Appends a letter for difficulty2: 'A' for 0, 'B' for 1.
		drawPanel(12, 13, 132, lookupString(slotIndex > 2 ? 23 : 114) + " " + (char) (65 + difficulty2), 1, 1, 1, true, true);

		if (count != 4) drawActorDefault(88, 86, 41, 0);

		painter.setColor(0);

		// Draw the column headers
		for (int I = 0; I < 6; I++)
		{
			drawTextAt(painter, 108 + I, 51 + I * 20, 53, 1, 1, 1);
		}

		if (gameType == 2 && blinkCounter == 1) // Bring the current slot into view
		{
			for (int I = 0; I < count; I++)
			{
				if (cursorValue == ranks[I])
				{
					focusSlot = I;
					break;
				}
			}

			// Keeps four rows in view, so count must be at least 4.
			if (focusSlot > count - 4) focusSlot = count - 4;
		}

		for (int I = 0; I < 4; I++)
		{
			int y = 62 + I * 16 + 3;

			if (difficulty2 * count + ranks[(I + focusSlot)] != cursorValue || blinkCounter % 10 < 5)
				drawTileWithLabel(painter, altTable[difficulty2 * count + ranks[(I + focusSlot)]], 20, y - 3);

			drawText(painter, "" + (I + 1 + focusSlot), 51, y - 1, 1, 1, 1);

			for (int J = 1; J < 5; J++)
			{
				drawText(painter, "" + cellGrid[difficulty2 * count + ranks[(I + focusSlot)]][J], 51 + J * 20, y - 1, 1, 1, 1);
			}

			short val = readInt16(cellGrid[difficulty2 * count + ranks[(I + focusSlot)]], 5);
			drawText(painter, "" + val, 150, y - 1, 1, 1, 1);
		}
	}


	private static void drawBoard()
	{
		int p;
		int i;
		int x, x2;

		int Y;

		// Odd playerIndex draws four rows per side, 36 pixels apart; even draws eight rows, 18
		// apart. Right-side entries follow the left ones in hashBytes.
		p = playerIndex % 2;

		// Draw the names and buttons on both sides
		for (i = 0; i < (8 / (1 + p)); i++)
		{
			Y = 25 + (8 * (1 + p)) + i * (18 + (p * 18));
			x = 8 + (p * 8);
			painter.setClip(0, 0, 176, 208);
			painter.clipRect(0, 0, 176, 208);

			// Draw the text for the left side
			drawText(painter, labels4[altTable[hashBytes[(p * 16) + i]]], x - 2, Y + 3, 1, 0, 1);

			if (hashBytes[(p * 16) + i] != selection2[0] || blinkCounter % 10 < 5)
				drawButton(painter, altTable[hashBytes[(p * 16) + i]], x + 18, Y, 0, false, true);

			// Draw the text for the right side
			x2 = 168 - (p * 8);
			painter.setClip(0, 0, 176, 208);
			painter.clipRect(0, 0, 176, 208);
			drawText(painter, labels4[altTable[hashBytes[(p * 16) + i + (8 / (1 + p))]]], x2 - 14, Y + 3, 1, 0, 1);

			if (hashBytes[(p * 16) + i + (8 / (1 + p))] != selection2[0] || blinkCounter % 10 < 5)
				drawButton(painter, altTable[hashBytes[(p * 16) + i + (8 / (1 + p))]], x2 - 30, Y, 0, false, true);
		}

		painter.setClip(0, 0, 176, 208);

		painter.clipRect(0, 0, 176, 208);

		// Draw the bracket lines
		int Y2, X2;
		int mul;

		// Round i draws 2^i line pieces (16, 8, 4, 2). The outer round is skipped when playerIndex
		// is 1.
		for (i = 4; i > 0; i--)
		{
			if (playerIndex == 1 && i == 4)
			{
				continue;
			}
			else
			{
				for (int z = 0; z < (2 << (i - 1)); z++)
				{
					int y = ((z % 4) <= 1 ? 1 : -1);
					x2 = (z % 2);
					// mul is -1 on the left side and +1 on the right, mirroring the offsets.
					mul = (x2 * 2) - 1;

					// A round is coloured once stage passes 6 - i, so round 4 from stage 3 and
					// round 1 from stage 6. Red marks the selection, yellow other entries, dark
					// teal otherwise.
					if (stage > 6 - i)
					{
						if (i == 1)
						{
							if (hashBytes[28 + x2] == selection2[0])
							{
								painter.setColor(0xFF3000);
							}
							else
							{
								painter.setColor(0xFFFF00);
							}
						}
						else if (hashBytes[(4 - i) * (10 - 2 * (4 - i)) * 2 + x2 * distances[i - 1] + z / 2] == selection2[0])
						{
							painter.setColor(0xFF3000);
						}
						else
						{
							painter.setColor(0xFFFF00);
						}
					}
					else
					{
						painter.setColor(0x336666);
					}

					X2 = 10 * (distances[4 - i] - 1) + (z / 2) * distances[4 + (4 - i)];
					Y2 = 10 * (distances[4 - (i - 1)] - 1) + (z / 2 / 2) * distances[4 + (4 - (i - 1))];

					// Horizontal line for this slot
					painter.fillRect(8 + 160 * x2 - 35 * mul - 8 * (4 - i) * mul + (mul > 0 ? -8 : -1), 37 + X2 + (y > 0 ? 0 : -1), 9, 1);

					if (i != 1)
					{
						if (hashBytes[16 + (4 - i) * (10 - 2 * (4 - i)) + x2 * distances[i - 2] + (z / 2) / 2] == hashBytes[(4 - i) * (10 - 2 * (4 - i)) * 2 + x2 * distances[i - 1] + z / 2] &&
								stage > 6 - i + 1)
						{
							if (hashBytes[16 + (4 - i) * (10 - 2 * (4 - i)) + x2 * distances[i - 2] + (z / 2) / 2] == selection2[0])
							{
								painter.setColor(0xFF3000);
							}
							else
							{
								painter.setColor(0xFFFF00);
							}
						}
						else
						{
							painter.setColor(0x336666);
						}

						// Vertical line joining to the next round
						painter.fillRect(8 + 160 * x2 - 35 * mul - 8 * (4 - i + 1) * mul + (mul > 0 ? 0 : -1), 37 + (X2 < Y2 ? X2 : Y2), 1, Y2 > X2 ? Y2 - X2 : X2 - Y2);
					}
				}
			}
		}

		int s;

		// Maps slotIndex 0 to 4 to a frame of the banner strip. The 20 by 22 clip shows only that
		// frame, shifted left by s * 20.
		int[] scale = {4, 3, 1, 0, 2};

		s = scale[slotIndex];

		painter.setClip(78, 96, 20, 22);
		painter.clipRect(78, 96, 20, 22);

		Assets.drawBitmap(painter, bannerData, 0, bannerWidth, 78 - (s * 20), 96, bannerWidth, bannerHeight, true);

		painter.setClip(0, 0, 176, 208);

		statusTextId = 200;
	}

	/**
	 * Keeps keyMask bits 0 to 8 as nine bytes, 1 for set, in record 1 of "lockinfo". Saving
	 * expects the record to exist; loading from an empty store creates it from the current mask.
	 * Exceptions are ignored.
	 */
	private static void syncLockRecord(boolean save)
	{
		try
		{
			byte[] data = new byte[9];

			recordStore = RecordStore.openRecordStore("lockinfo", true);

			if (save)
			{
				for (int I = 0; I < 9; I++)
				{
					if ((keyMask & (1 << I)) != 0)
					{
						data[I] = (byte) 1;
					}
					else
					{
						data[I] = (byte) 0;
					}
				}

				recordStore.setRecord(1, data, 0, data.length);
			}
			else
			{
				// Load the lock data
				if (recordStore.getNumRecords() > 0)
				{
					recordStore.getRecord(1, data, 0);

					// Cleared only after the read succeeds; only bytes equal to 1 set a bit.
					keyMask = 0;

					for (int I = 0; I < 9; I++)
					{
						if (data[I] == 1)
						{
							keyMask = keyMask | (1 << I);
						}
					}
				}
				else
				{
					for (int I = 0; I < 9; I++)
					{
						if ((keyMask & (1 << I)) != 0)
						{
							data[I] = (byte) 1;
						}
						else
						{
							data[I] = (byte) 0;
						}
					}

					recordStore.addRecord(data, 0, data.length);
				}
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Values 44 to 52 map to bits 0 to 8, so 47 checks bit 3; any other value counts as locked.
	 */
	private static boolean isLocked(int mask)
	{
		if (mask < 44 || mask >= 53) return false;

		return (keyMask & (1 << (mask - 44))) != 0;
	}

    private static void packSaveData() {
        // Layout of the 426 bytes: 0-2 header, 3-258 cellGrid, 259-290 hashBytes, 291-292
        // counters, 293-324 altTable, 325-329 flags and scores, 330-339 bonusFlags, 340-371
        // countA, 372-403 countB, 404-425 rightScores. The last field ends exactly at the buffer
        // size, and unpackSaveData must use the same offsets.
        saveBuffer[0] = (byte) stage;
        saveBuffer[1] = (byte) cursorValue;
        saveBuffer[2] = (byte) boardSize;
        // 32 rows of 8 bytes each fill bytes 3 to 258.
        for (int cav = 0; cav < 32; cav++) {
            System.arraycopy(cellGrid[cav], (int) 0, saveBuffer, (int) (3 + 8 * cav),
                    (int) 8);
        }
        System.arraycopy(hashBytes, 0, saveBuffer, 259, 32);
        saveBuffer[291] = (byte) durationIndex;
        saveBuffer[292] = (byte) difficulty;
        for (int cav = 0; cav < 32; cav++) {
            saveBuffer[293 + cav] = altTable[cav];
        }
        if (boardReady) {
            saveBuffer[325] = 1;
        } else {
            saveBuffer[325] = 0;
        }
        saveBuffer[326] = bonusValue;
        saveBuffer[327] = (byte) (flagged ? 1 : 0);
        saveBuffer[328] = (byte) scoreA;
        saveBuffer[329] = (byte) scoreB;
        for (int cav = 0; cav < 10; cav++) {
            saveBuffer[330 + cav] = bonusFlags[cav];
        }
        // 16-bit values are stored low byte first
        for (int cav = 0; cav < 16; cav++) {
            saveBuffer[340 + 2 * cav] = (byte) (slotValues[cav] & 0xff);
            saveBuffer[340 + 2 * cav + 1] = (byte) ((slotValues[cav] & 0xff00) >> 8);
        }
        for (int cav = 0; cav < 16; cav++) {
            saveBuffer[372 + 2 * cav] = (byte) (slotOffsets[cav] & 0xff);
            saveBuffer[372 + 2 * cav + 1] = (byte) ((slotOffsets[cav] & 0xff00) >> 8);
        }
        for (int cav = 0; cav < 11; cav++) {
            saveBuffer[404 + 2 * cav] = (byte) (rightScores[cav] & 0xff);
            saveBuffer[404 + 2 * cav + 1] = (byte) ((rightScores[cav] & 0xff00) >> 8);
        }
    }

    private static void unpackSaveData() {
        stage = saveBuffer[0];
        cursorValue = saveBuffer[1];
        // The player's entrant is also copied into selection2[0], which chooseStartSide and
        // sortRanks read.
        selection2[0] = cursorValue;
        boardSize = saveBuffer[2];
        for (int cav = 0; cav < 32; cav++) {
            System.arraycopy(saveBuffer, (int) (3 + 8 * cav), cellGrid[cav], (int) 0,
                    (int) 8);
        }
        System.arraycopy(saveBuffer, 259, hashBytes, 0, 32);
        durationIndex = saveBuffer[291];
        // The duration entry is multiplied by 60000; for example, an entry of 3 gives 180000.
        timeLeft = durationTable[durationIndex] * 60 * 1000;
        difficulty = saveBuffer[292];
        for (int cav = 0; cav < 32; cav++) {
            altTable[cav] = saveBuffer[293 + cav];
        }
        boardReady = (saveBuffer[325] == 1);
        bonusValue = saveBuffer[326];
        flagged = (saveBuffer[327] == 1);
        scoreA = saveBuffer[328];
        scoreB = saveBuffer[329];
        for (int cav = 0; cav < 10; cav++) {
            bonusFlags[cav] = saveBuffer[330 + cav];
        }
        for (int cav = 0; cav < 16; cav++) {
            slotValues[cav] = saveBuffer[340 + 2 * cav];
            slotValues[cav] |= (saveBuffer[340 + 2 * cav + 1]) << 8;
        }
        for (int cav = 0; cav < 16; cav++) {
            slotOffsets[cav] = saveBuffer[372 + 2 * cav];
            slotOffsets[cav] |= (saveBuffer[372 + 2 * cav + 1]) << 8;
        }
        for (int cav = 0; cav < 11; cav++) {
            rightScores[cav] = saveBuffer[404 + 2 * cav];
            rightScores[cav] |= (saveBuffer[404 + 2 * cav + 1]) << 8;
        }
        // gridMap and flagBytes are not stored in the record, so they are rebuilt here. This must
        // come after boardSize is read, because both are sized from it.
        if (slotIndex > 2) {
            allocateGrid();
            buildPairTable2();
        }
        boardRow = 5;
        boardCol = 5;
        boardStyle = 2;
    }

    private static void saveRecord(boolean isWrite, String fileName) {
        try {
            if (slotIndex <= 2) {
                saveBuffer = new byte[426];
            } else {
                saveBuffer = new byte[426];
            }
            // The save is always record 1. The first write creates it with addRecord, and later
            // writes overwrite it with setRecord.
            recordStore = RecordStore.openRecordStore(fileName, true);
            if (isWrite) {
                if (recordStore.getNumRecords() > 0) {
                    packSaveData();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    packSaveData();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                // With an empty store nothing is loaded, and hasTarget keeps its previous value.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    unpackSaveData();
                    hasTarget = true;
                }
            }
            recordStore.closeRecordStore();
            // saveBuffer exists only during this call. Errors are printed and otherwise ignored.
            saveBuffer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    private static void allocateGrid() {
        // With boardSize 32, gridMap is 16 by 16 (one half) and flagBytes holds 32 entries.
        gridMap = new byte[boardSize >> 1][boardSize >> 1];
        flagBytes = new byte[boardSize];
    }

    private static void resetBoard() {
        stage = 0;
        // Clears only the first boardSize rows of cellGrid.
        for (int cav = 0; cav < boardSize; cav++) {
            for (int i = 0; i < 8; i++) {
                cellGrid[cav][i] = 0;
            }
        }
    }

    private static void clearOrderBytes() {
        for (int cav = 0; cav < boardSize; cav++) {
            altTable[cav] = -1;
        }
    }

    /**
     * Builds the pairing table for one half: entry [i][j] holds the round in which i meets j.
     */
    private static void buildPairTable2() {
        // Only the upper triangle is filled: for j > i, gridMap[i][j] is a round from 1 to target
        // - 1. Every other cell stays 0, meaning no match. Row 0 meets entrant i in round i.
        int target = boardSize >> 1;
        // clear the table
        for (int cav = 0; cav < target; cav++) {
            for (int l = 0; l < target; l++) {
                gridMap[cav][l] = 0;
            }
        }
        // fill first row
        for (byte i = 1; i < target; i++) {
            gridMap[0][i] = i;
        }
        // fill the remaining rows
        for (byte i = 1; i < target - 1; i++) {
            for (int cav = i + 1; cav < target; cav++) {
                byte varC = (byte) (gridMap[i - 1][cav] + 1);
                boolean isContinue = false;
                while (isContinue == false) {
                    // Rounds wrap within 1 to target - 1, so with target 4 a candidate of 4
                    // becomes 1.
                    if (varC > (target - 1)) {
                        varC -= (target - 1);
                    }
                    boolean found = false;
                    // Only column i is checked, which holds the rounds entrant i already has
                    // against lower-numbered entrants.
                    for (int j = 0; j < i; j++) {
                        if (gridMap[j][i] == varC) {
                            found = true;
                            varC++;
                            break;
                        }
                    }
                    if (found == false) {
                        isContinue = true;
                    }
                }
                gridMap[i][cav] = varC;
            }
        }
    }

    private static void prepareLeagueMatch() {
        // moveLog must hold at least boardSize * 2 bytes.
        for (int cav = 0; cav < (boardSize << 1); cav++) {
            moveLog[cav] = -1;
        }
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int cav = 0; cav < (boardSize >> 1); cav++) {
                for (int l = 0; l < (boardSize >> 1); l++) {
                    if (gridMap[cav][l] == stage + 1) {
                        // Each pair takes four bytes of moveLog: the two entrant indices, with +16
                        // for the second half, and two bytes left at -1. With boardSize 32 a round
                        // has 8 pairs per half, 16 in all, filling exactly the 64 bytes cleared
                        // above.
                        moveLog[4 * count] = (side == 0) ? (byte) (cav) : (byte) (cav + 16);
                        moveLog[(4 * count) + 1] = (side == 0) ? (byte) (l) : (byte) (l + 16);
                        // Finding the player's entrant selection2[0] sets the opponent in
                        // selection2[1] and whether the player is the first of the pair. If the
                        // player is in no pair this round, both keep their previous values.
                        if (moveLog[(count * 4)] == (selection2[0])) {
                            selection2[1] = moveLog[(count * 4) + 1];
                            flagZ = true;
                        } else if (moveLog[(count * 4) + 1] == (selection2[0])) {
                            selection2[1] = moveLog[(count * 4)];
                            flagZ = false;
                        }
                        count++;
                    }
                }
            }
        }
        // Relies on selection2[1] being set, since altTable is indexed by it.
        loadTeam(1, altTable[selection2[1]], 0);
    }

    private static void simulateRound() {
        dropIndex = 0;
        int target = boardSize >> 1;
        for (int side = 0; side < 2; side++) {
            // Second-half entrants always start at row 16 of cellGrid, whatever boardSize is.
            int offset = (side == 0) ? 0 : 16;
            for (int cav = 0; cav < target; cav++) {
                for (int l = 0; l < target; l++) {
                    if (gridMap[cav][l] == stage) {
                        byte scVar = scorePair(cav + offset, l + offset);
                        // Expects scorePair to return 1, 2 or 3. With 3 the row entrant gets tally
                        // column 2 and 3 points, and the column entrant gets column 4. With 2 both
                        // get column 3 and 1 point. With 1 it is reversed. Any other value would
                        // land in points column 1 or the tiebreak bytes from 5.
                        cellGrid[cav + offset][5 - scVar] += 1;
                        cellGrid[l + offset][1 + scVar] += 1;
                        if (scVar == 3) {
                            cellGrid[cav + offset][1] += 3;
                        } else if (scVar == 2) {
                            cellGrid[cav + offset][1] += 1;
                            cellGrid[l + offset][1] += 1;
                        } else {
                            cellGrid[l + offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    private static void sortTable() {
        int target = boardSize >> 1;
        byte[] points = new byte[boardSize];
        short[] tieBreaks = new short[boardSize];
        for (int cav = 0; cav < boardSize; cav++) {
            flagBytes[cav] = (byte) (cav);
            points[cav] = cellGrid[cav][1];
            // The tiebreak is the 16-bit value starting at byte 5 of the entrant's row.
            tieBreaks[cav] = readInt16(cellGrid[cav], 5);
        }
        for (int side = 0; side < 2; side++) {
            // Each half is ordered separately, by points and then tiebreak, both descending.
            // flagBytes is swapped along with them, so it ends up listing entrant indices in rank
            // order.
            for (int i = (side == 0 ? 0 : 16); i < target + (side == 0 ? 0 : 16); i++) {
                for (int cav = i + 1; cav < target + (side == 0 ? 0 : 16); cav++) {
                    if (points[i] < points[cav]
                            || (points[i] == points[cav] && tieBreaks[i] < tieBreaks[cav])) {
                        byte varC = points[i];
                        points[i] = points[cav];
                        points[cav] = (byte) (varC);
                        varC = flagBytes[i];
                        flagBytes[i] = flagBytes[cav];
                        flagBytes[cav] = (byte) (varC);
                        short sVar = tieBreaks[i];
                        tieBreaks[i] = tieBreaks[cav];
                        tieBreaks[cav] = (short) (sVar);
                    }
                }
            }
        }
        // altValue becomes the rank position of the player's entrant. It keeps its old value if
        // selection2[0] is not found.
        for (int cav = 0; cav < boardSize; cav++) {
            if (flagBytes[cav] == (selection2[0])) {
                altValue = cav;
            }
        }
    }

    private static void packSnapshot() {
        // In scene 120, bytes 0 to 293 keep whatever saveRecord already holds.
        if (lastScene != 120) {
            // Layout: 0-281 snapshotA, 282 savedSlot, 283-292 optionData, 293 extraFlag, 294-295
            // retreat flags, 296-303 settings.
            for (int cav = 0; cav < 282; cav++) {
                saveRecord[cav] = snapshotA[cav];
            }
            saveRecord[282] = (byte) savedSlot;
            System.arraycopy(optionData, (int) 0, saveRecord, 283, (int) 10);
            saveRecord[293] = (byte) extraFlag;
        }
        saveRecord[294] = (byte) (canRetreatA ? 1 : 0);
        saveRecord[295] = (byte) (hasPreview ? 1 : 0);
        // In demo mode the settings bytes 296 to 303 are neither written here nor read in
        // unpackSnapshot, so a demo leaves the stored settings unchanged.
        if (demoMode) {
            return;
        }
        saveRecord[296] = (byte) difficulty;
        saveRecord[297] = (byte) durationIndex;
        saveRecord[298] = (byte) (exiting ? 1 : 0);
        saveRecord[299] = (byte) armorLevel;
        saveRecord[300] = (byte) classLevel;
        saveRecord[301] = (byte) mirrorMode;
        saveRecord[302] = (byte) hintIndex;
        saveRecord[303] = (byte) bonusCount;
    }

    private static void unpackSnapshot() {
        for (int cav = 0; cav < 282; cav++) {
            snapshotA[cav] = saveRecord[cav];
        }
        savedSlot = saveRecord[282];
        System.arraycopy(saveRecord, (int) 283, optionData, (int) 0, (int) 10);
        extraFlag = saveRecord[293];
        canRetreatA = (saveRecord[294] == 1);
        hasPreview = (saveRecord[295] == 1);
        if (demoMode) {
            return;
        }
        difficulty = saveRecord[296];
        durationIndex = saveRecord[297];
        exiting = (saveRecord[298] == 1);
        armorLevel = saveRecord[299];
        classLevel = saveRecord[300];
        mirrorMode = saveRecord[301];
        hintIndex = saveRecord[302];
        bonusCount = saveRecord[303];
    }

    private static void writeSave(boolean isWrite) {
        try {
            if (isWrite) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packSnapshot();
                // Writing assumes record 1 exists; the read path creates it on the first run from
                // the current state. Failures are silently ignored.
                recordStore.setRecord(1, saveRecord, 0, saveRecord.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveRecord, 0);
                    unpackSnapshot();
                } else {
                    packSnapshot();
                    recordStore.addRecord(saveRecord, 0, saveRecord.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    private static void awardTrophy() {
        int slot = slotIndex;
        // Each slot takes two bytes, a used marker and the entrant's altTable value, so the
        // 10-byte optionData covers slots 0 to 4. The choice is saved immediately.
        optionData[slot * 2] = 1;
        optionData[slot * 2 + 1] = altTable[selection2[0]];
        savedSlot = slot;
        writeSave(true);
    }

    private static void updateCheatCode() {
        if (!cheatEnabled) {
            // Progress restarts when inputFrames is 1. A matching key advances it, and any other
            // key resets it.
            if (blinkCounter == 1) {
                cheatIndex = 0;
            }
            if (pressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
            } else if (isAnyKeyPressed()) {
                cheatIndex = 0;
            }
            // Once complete, the flag stays set and the overlay is drawn on every later call.
            if (cheatIndex == cheatSequence.length) {
                cheatEnabled = true;
            }
        }
        if (cheatEnabled) {
            painter.clipRect(0, 0, 176, 208);
            painter.setColor(0xFF0000);
            painter.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        // The menu works only while Battle.phase is 0.
        if (GameState.phase != 0) {
            return;
        }
        if (pressed(4096)) {
            menuOpen = !menuOpen;
            if (!menuOpen) {
                initialized = true;
            }
        }
        if (menuOpen) {
            drawPanel(0);
            painter.setColor(0xFFFFFF);
            painter.drawString(lookupString(355), 0, 0, 0);
            painter.drawString(lookupString(356), 0, 24, 0);
            painter.drawString(lookupString(357), 0, 36, 0);
            painter.drawString(lookupString(358), 0, 48, 0);
            painter.drawString(lookupString(359), 0, 60, 0);
            painter.drawString(lookupString(367), 0, 96, 0);
            painter.drawString(lookupString(368), 0, 108, 0);
            painter.drawString(lookupString(369), 0, 120, 0);
            // Every action key below also closes the menu, which sets drawHud just as the toggle
            // does.
            if (pressed(64)) {
                GameState.home.team = 3;
                GameState.away.team = 0;
                gameMode = 99;
                tick();
                menuOpen = false;
            } else if (pressed(256)) {
                GameState.home.team = 0;
                GameState.away.team = 0;
                gameMode = 99;
                tick();
                menuOpen = false;
            } else if (pressed(4)) {
                GameState.home.team = 0;
                GameState.away.team = 3;
                gameMode = 99;
                tick();
                menuOpen = false;
            } else if (pressed(128)) {
                GameState.selected = GameState.away.units[6];
                if (randomRange(0, 4) == 1) {
                    Unit unit = GameState.selected;
                    GameState.selected.hp = 1;
                    unit.status = 1;
                }
                GameStateUpdater.handleAction(7, GameState.home.index, Menu.current.x, Menu.current.y);
                projectFromGrid(Menu.current.x, Menu.current.y, 0);
                setTouchTarget(false, cameraX, cameraY2, 1, -1);
                menuOpen = false;
            } else if (pressed(2)) {
                GameState.selected = GameState.home.units[6];
                GameStateUpdater.handleAction(7, GameState.away.index, Menu.current.x, Menu.current.y);
                projectFromGrid(Menu.current.x, Menu.current.y, 0);
                setTouchTarget(false, cameraX, cameraY2, 1, -1);
                menuOpen = false;
            } else if (pressed(32)) {
                GameStateUpdater.handleAction(5, GameState.home.index, GameState.away.facingRight ? -134400 : 134400,
                        Menu.current.y <= 0 ? -85248 : 85248);
                GameState.boardRow = 4;
                projectFromGrid(Menu.current.x, Menu.current.y, 0);
                setTouchTarget(false, cameraX, cameraY2, 1, -1);
                menuOpen = false;
            } else if (pressed(8)) {
                GameStateUpdater.handleAction(4, GameState.home.index, GameState.away.facingRight ? 119296 : -119296,
                        (Menu.current.y > 0) ? 10240 : -10240);
                GameState.boardRow = 4;
                projectFromGrid(Menu.current.x, Menu.current.y, 0);
                setTouchTarget(false, cameraX, cameraY2, 1, -1);
                menuOpen = false;
            }
            if (!menuOpen) {
                initialized = true;
            }
        }
    }

    private static void updateSecretCode() {
        if (!secretUnlocked) {
            if (blinkCounter == 1) {
                secretStep = 0;
            }
            // The sequence is fixed at four keys, and any wrong key sends it back to the start.
            if ((secretStep == 0 && pressed(1024)) || (secretStep == 1
                    && pressed(128)) || (secretStep == 2 && pressed(2)) || (secretStep == 3
                            && pressed(1024))) {
                secretStep++;
            } else if (isAnyKeyPressed()) {
                secretStep = 0;
            }
            if (secretStep == 4) {
                secretUnlocked = true;
                // secretTicks restarts from 0 when the code is unlocked.
                keyMask = 0;
            }
        }
        if (secretUnlocked) {
            painter.clipRect(0, 0, 176, 208);
            painter.setColor(0xFFFFFF);
            painter.drawString(lookupString(364), 0, 180, 0);
        }
    }

    /**
     * Platform callback, run when the canvas leaves the screen.
     */
    public final void hideNotify() {
        if (state2 == 5) {
            aborted = true;
        }
        hidden = true;
        idleTicks = 0;
        // State 4, or state 2 at stage2 50, is forced into state 3 with demoMode set. The second
        // case also sets actionCancelled; the first calls setScreen(2) instead.
        if (state2 == 4 || (state2 == 2 && stage2 == 50)) {
            if (state2 == 2 && stage2 == 50) {
                actionCancelled = true;
            } else {
                setScreen(2);
            }
            setState(3);
            demoMode = true;
        }
        try {
            if (currentTrack == 10 || currentTrack == 7 || currentTrack == -1 || currentTrack == -1) {
                // 400 is Player.STARTED. stopped records that this track was playing so that
                // showNotify can restart it.
                if (players[currentTrack].getState() == 400) {
                    stopped = true;
                }
                savedPlayer = currentTrack;
            }
            // Any exception from the player calls is caught, so hiding always finishes.
            stopCurrentPlayer();
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void showNotify() {
        hidden = false;
        needsRedraw2 = true;
        if ((state2 == 5 || state2 == 10) && !compactBar) {
            clearPending = true;
        }
        difficulty2 = 0;
        if (stage2 == 101) {
            cameraX3 = 0;
        }
        sceneParam = 0;
        if (state2 == 1) {
            difficulty2 = 1;
        }
        if ((state2 == 2 && (stage2 == 124 || stage2 == 53) && difficulty2 == 0) || state2 == 9) {
            difficulty2 = 1;
        }
        // Key state is cleared so that presses from before the interruption do not carry over.
        resetKeyState();
        System.gc();
        // Music resumes only with autoPlay on and only in states 8 and 2. stopped is cleared in
        // that branch either way.
        if (autoPlay && stopped) {
            if (state2 != 4) {
                if (state2 == 8 || state2 == 2) {
                    playSound(savedPlayer);
                }
            }
            stopped = false;
        }
    }


    // team << 8 + slot of the player the next message names. Written by
    // UnitController.resolveAttack and UnitAiController.handleTargetContact, read by
    // UnitMovement.handleAction.
    public static int pendingTarget;

    // Set by UnitController.updateUnit after a kick with actionCode 0. Nothing in the canvas reads it.
    public static boolean lockCamera;

    // 0: no replay runs. The replay (state2 2, stage2 50) stops the match frame, so the players'
    // AI never runs during one and this stays 0.
    public static int replayState;

    // Read by UnitActionProcessor.updateUnits (< 4, > 0, <= 0); nothing in the canvas writes it.
    public static int turnSpeed;

    // PlayerMovement.simulateTrajectory: side = shotTimer > 33 + shotBase ? 1 : -1; nothing in the
    // canvas writes them.
    public static int shotTimer;
    public static int shotBase;

    // GameStateUpdater's canvas statics that the canvas itself does not use.
    public static boolean playerSideFlag;   // GameStateUpdater.updateFrame: side == 0
    public static boolean messageHold;      // cleared by GameStateUpdater.handleAction
    public static boolean altText;          // GameStateUpdater.buildMessageFor: text 83 + stage, not 82 + stage
    public static int pendingAction = -1;   // GameStateUpdater.handleAction: team row for normalizeBoard; -1 = none
    // GameStateUpdater's texts by id (lookupString(id)), filled when the strings are loaded.
    public static String[] messageTable;

    // UnitActionProcessor.updateUnits: a coin toss.
    public static boolean coinFlip() {
        return randomRange(0, 1) == 0;
    }

    // "Penalties allowed": the canvas keeps it in canLoad (set for knock-out stages);
    // GameStateUpdater uses it for action 9 (penalty) and the end-of-match text.
    public static boolean isActionEnabled() {
        return canLoad;
    }

    // GameStateUpdater.handleAction then takes Unit.hoveredUnit as a penalty's taker: the player
    // under the keys (GameState.update keeps him, a new match clears him), so "a player is under
    // the keys".
    public static boolean hasSelection() {
        return Unit.hoveredUnit != null;
    }

    // GameStateUpdater.buildMessageFor and setMode: no caption (messageText).
    public static void clearMessage() {
        messageText = null;
    }

    // GameStateUpdater.handleAction's showPrompt(1, slot 1..10, bench 12..15): the AI offers a
    // substitution. The canvas has no prompt or alert for it (its line-up opens only from the
    // menus), so the offer changes nothing and pendingAction stays -1.
    public static void showPrompt(int type, int slot, int bench) {
    }

    // UnitController.activateUnit: the player is on the 176 x 208 screen (viewport origin
    // anchorX/anchorY and the player's screen position, as drawActorLabel uses them).
    public static boolean isOnScreen(Unit unit) {
        int x = unit.screenX - anchorX;
        int y = unit.screenY - anchorY;
        return x > -16 && x < 192 && y > -16 && y < 224;
    }
}
