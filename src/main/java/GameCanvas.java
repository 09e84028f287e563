import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose run loop paints and services repaints once per frame until running is
 * cleared. Nearly all game state is static, so there is one shared instance of it per application.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int cameraX;
   public static int cameraY2;
   private static boolean running = true;
   public static long elapsedTicks = 0L;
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
   public static int lastAnim = 0;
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
   public static String caption = null;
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
   private static int keysReleased = 0;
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
   private static boolean autoPlay = true;
   private static Player[] players;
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
   private static int stage = 0;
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
            if (Controls.pendingUrl != null) {
               shutdown();

               try {
                  GloftRF08.instance.platformRequest(Controls.pendingUrl);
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

}
