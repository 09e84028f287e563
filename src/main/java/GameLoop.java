import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

// Canvas that runs the main loop, keeps the shared state and draws the screens.
public final class GameLoop extends Canvas implements Runnable {
	
	public static int pointerX;
	public static int pointerY;
	private static boolean active = true;
	public static long tickCount = 0L;
	public static long animTick = 0L;
	public static int screenMode = 1;
	public static int counter = 0;
	public static boolean firstLaunch = true;
	private static Graphics graphics;
	public static boolean animating;
	public static boolean anyKeyHeld;
	private static Image hudImage;
	private static boolean resourcesLoaded = false;
	public static short[] shortTable;
	public static byte[] byteTable;
	private static int loadStep = 0;
	private static int loadTotal = 0;
	public static Graphics bufferGraphics;
	public static int frameIndex;
	public static byte[][] byteSheets;
	public static int[][] intGrid;
	public static int[] palette;
	public static int[] paletteAlt;
	public static Actor2 mainActor;
	public static short[] shortData;
	public static int[][] intMatrix;
	public static int fieldWidth;
	public static int fieldHeight;
	public static int fieldDepth;
	public static String[] texts;
	public static short[] shortSlots = new short[20];
	public static int itemIndex = 0;
	public static byte[][] byteRows;
	private static boolean refreshPending;
	private static int scrollX;
	private static int scrollY;
	public static int selection;
	private static int targetX;
	private static int targetY;
	private static int[] quad = new int[4];
	private static byte[] inputBytes;
	private static byte[] outputBytes;
	public static int lastKey;
	public static int defaultPosition = 101;
	private static boolean blinkOn;
	private static boolean holdOn;
	private static int holdTimer;
	private static boolean inputLocked;
	private static int cursorX;
	private static int cursorY;
	public static int menuIndex = 0;
	private static Image arrowImage;
	private static Image logoImage;
	private static Animator primaryAnim = new Animator();
	private static short[] frameTable;
	private static int frameCounter = 0;
	private static int frameLimit = 0;
	private static Animator secondaryAnim;
	private static Image fieldImage;
	private static Image goalImage;
	private static Image ballImage;
	private static Image iconImage;
	private static Animator cursorAnim = new Animator();
	private static Animator markerAnim = new Animator();
	private static Animator effectAnim = new Animator();
	private static Image panelImage;
	private static Image frameImage;
	private static Image fontImage;
	private static short[] layoutTable;
	public static Graphics panelGraphics;
	public static Graphics frameGraphics;
	public static int retries = 0;
	public static boolean soundOn = true;
	private static boolean vibrationOn = false;
	private static int savedPosition = 101;
	public static int pendingMode = -1;
	public static int previousMode;
	public static boolean modeChanged;
	private static StringBuffer textBuffer = new StringBuffer();
	public static boolean textDirty = false;
	public static byte[] nameBytes;
	public static byte[] valueBytes;
	public static int lives = 3;
	/**
	 * These initializers read the fields just above, so they must stay below them; both start at
	 * 3.
	 */
	public static int livesLeft = lives;
	public static int livesShown = livesLeft;
	public static int[] scores = new int[3];
	public static byte[] trackData;
	private static int messageTimer = 0;
	private static int messageIndex = 0;
	private static int messageLength = 0;
	private static boolean messageVisible = false;
	public static String statusText;
	public static int selectedTeam = -1;
	private static int teamOffset = 0;
	private static boolean teamLocked = false;
	public static int opponentTeam;
	public static int stadium;
	private static int weatherIndex = 0;
	private static int weatherTimer;
	private static boolean nightMatch;
	public static int matchLength = 0;
	public static String playerName;
	public static String[] playerNames = null;
	private static boolean autoSwitch = true;
	private static boolean busy = false;
	public static byte[][][] levelData;
	private static int[] currentLevel = new int[1];
	public static int scoreHome = 0;
	public static int scoreAway = 0;
	public static int matchMinute = 0;
	public static int matchSecond;
	public static int halfIndex = 0;
	public static boolean halfTime;
	public static int periodTimer = 0;
	public static int[][] homeStats = new int[3][6];
	public static int[][] awayStats = new int[3][6];
	public static byte difficulty = 0;
	private static int viewWidth = 128;
	private static int viewHeight = 222;
	public static int ballX = 0;
	public static int ballY = 0;
	public static int ballZ = 5;
	public static int ballSpeed;
	public static boolean ballInPlay;
	public static int ballOwner;
	public static int lastTouch;
	public static boolean ballOut;
	private static int kickPower;
	private static int selectedOption;
	private static int kickAngle;
	private static int kickSpin;
	private static int kickTimer;
	private static int kickDirection = 1;
	private static int kickState = 0;
	private static int[] kickTarget = new int[2];
	private static boolean kickCharging = false;
	public static boolean replayOn = false;
	private static int replayIndex = 0;
	public static int replayLength;
	private static int replaySpeed = 2;
	public static int homeFormation = 5;
	public static int awayFormation = 5;
	public static String[] teamNames = new String[2];
	public static boolean dirty4 = false;
	public static boolean gameOverFlag = false;
	private static int pauseIndex = 0;
	public static int foulCount = 0;
	public static int cardCount = 0;
	private static boolean changed = false;
	private static boolean redrawAll = false;
	private static int[] substitutions;
	private static int barLength = 50;
	private static int barStep = -4;
	private static int barHeight = 8;
	public static int overlayCode;
	public static long matchStartTime;
	private static long pauseStartTime;
	public static int shotCount;
	public static int passCount;
	public static int tackleCount;
	public static int saveCount;
	public static int cornerCount;
	public static int offsideCount;
	private static int controlledPlayer;
	private static boolean autoControl;
	private static boolean sprintOn;
	private static int dribbleTimer;
	private static int passTarget;
	public static int cameraX;
	public static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeed;
	private static boolean cameraLocked;
	private static boolean zoomedIn;
	private static Actor2 focusActor;
	private static boolean focusFollow;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int fadeLevel;
	private static int fadeStep;
	private static int fadeColor;
	private static int fadeTimer;
	public static boolean fading;
	public static int screenOffset;
	public static boolean splitScreen;
	public static byte[] screenBytes;
	public static Image backBuffer;
	public static Graphics backGraphics;
	private static DirectGraphics directGraphics;
	private static Image tileImage = Image.createImage(16, 16);
	/**
	 * Relies on tileImage being created first, which the declaration order ensures.
	 */
	private static Graphics tileGraphics = tileImage.getGraphics();
	private static DirectGraphics tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);
	public static Image backgroundImage;
	public static short[] tileMap;
	public static int tileRow = 0;
	private static int tileCol;
	private static int tileStartX;
	private static int tileStartY;
	private static int tileCount;
	public static boolean tilesDirty;
	public static byte[][] cupData = new byte[4][];
	public static int cupRound = 0;
	public static int cupStage = 0;
	public static int cupTeams = 4;
	public static long cupSeed = 0L;
	public static int leagueRound;
	public static int leagueTeams;
	public static byte[] fixtureBytes = new byte[520];
	public static short[] fixtureShorts = new short[520];
	public static int fixtureCount;
	public static Image[] flagImages;
	public static int[] standingsPoints;
	public static int[] standingsOrder;
	public static int marginTop = 3;
	public static int marginLeft = 2;
	public static int lineGap = 2;
	public static int itemGap = 4;
	private static int scrollOffset;
	public static boolean scrolling;
	public static boolean scrollWrap = false;
	private static boolean showArrows = true;
	public static String messageText = null;
	public static int textLeft = 9;
	public static int textTop = 185;
	private static int textScroll = 0;
	private static int textWidth = 64;
	private static StringBuffer lineBuffer = new StringBuffer();
	private static int lineCount = 0;
	private static int lineWidth;
	public static long messageStart = 0L;
	public static boolean messageShown = false;
	private static int panelWidth = 66;
	private static int rowHeight = 15;
	/**
	 * Derived from panelWidth above: innerWidth is 64, panelCenterX is 33, and rowCenterY is 7 + 3
	 * = 10.
	 */
	private static int innerWidth = panelWidth - 2;
	private static int panelPadding = 8;
	private static int panelCenterX = panelWidth >> 1;
	private static int rowCenterY = (rowHeight >> 1) + 3;
	private static boolean panelOpen;
	public static boolean musicOn = true;
	private static boolean showRadar = false;
	public static String hintText = null;
	public static int radarX;
	public static int radarY;
	public static int radarWidth;
	public static int radarHeight;
	public static int radarScaleX;
	public static int radarScaleY;
	public static int pitchLeft;
	public static int pitchTop;
	public static int pitchRight;
	public static int pitchBottom;
	public static int pitchCenter;
	public static int highlightIndex = 0;
	public static boolean highlightOn = true;
	public static int hudX = 9;
	public static int hudY = 168;
	public static int hudWidth;
	public static boolean hudHidden = false;
	public static int arrowX;
	public static int arrowY;
	public static int arrowFrame;
	public static int arrowTimer;
	public static int arrowDir;
	public static int textColor = 67584;
	public static boolean hudDirty;
	public static boolean hudBlink;
	public static final byte[] bounceSteps = {-1, 1, 1};
	public static byte[] colorBytes = new byte[3];
	public static byte[] bounceOffsets = new byte[3];
	/**
	 * Position of '0' in the glyph order: 26, since the 26 capital letters come first.
	 */
	public static final int digitCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
			.indexOf(48);
	/**
	 * Position of 'A', which is 0.
	 */
	public static final int letterCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
			.indexOf(65);
	public static int charWidth;
	private static short[] charOffsets;
	public static int glyphX;
	public static int glyphY;
	public static int glyphHeight;
	public static boolean boldText;
	private static short[] glyphTable;
	private static int glyphCount;
	public static boolean fontLoaded;
	public static boolean smallFont;
	private static int timerIndex;
	private static long[] timers;
	public static int keysDown;
	public static int pressedKeys;
	private static int keysReleased;
	public static int keyRepeat;
	public static int keyDelay;
	public static int lastKeyCode;
	public static int keyHoldTime;
	private static int[] keyQueue;
	private static long[] keyTimes;
	private static byte keyQueueHead;
	private static byte keyQueueTail;
	public static int menuItems;
	public static int dialogType;
	public static int menuTop;
	public static int menuScroll;
	public static int menuCursor;
	public static int menuTimer;
	private static boolean menuWrap;
	private static Random random;
	public static int randomSeed;
	public static byte[] settings;
	public static short[][] teamColors;
	private static int recordSize;
	private static byte[] recordBuffer;
	public static byte[] languageData;
	public static byte[] stringOffsets;
	public static byte[] stringData;
	private static String[] menuLabels;
	private static String[] softKeyLabels;
	private static String[] optionLabels;
	public static String[] dialogButtons;
	public static String[][] squadNames;
	public static String[] lineupNames;
	public static byte[][] kitColors;
	public static byte[] playerAttributes;
	private static byte[] tactics;
	private static boolean hasMorale;
	private static Player[] soundPlayers;
	private static int currentSound;
	public static int soundVolume;
	private static byte[] soundData;
	private static int soundTimeout;
	private static boolean soundPaused;
	private static boolean soundLoaded;
	public static final byte[] saveTemplate;
	private static byte[][] teamRatings;
	private static byte[] teamFlags;
	private static byte[] teamOrder;
	public static short[] teamStrength;
	private static byte[] teamGroups;
	private static byte[] groupSizes;
	private static short[][][] fixtures;
	private static short[] groupPoints;
	private static short[] groupGoals;
	private static short[] lineupSlots;
	private static byte homeIndex;
	private static byte awayIndex;
	private static int seasonWeek;
	private static int seasonGame;
	private static int seasonRound;
	private static int seasonPhase;
	private static byte[] eventLog;
	private static int eventCount;
	private static byte eventType;
	private static boolean eventPending;
	private static int eventTimer;
	private static int eventX;
	private static int eventY;
	private static boolean goalScored;
	private static boolean foulCalled;
	private static boolean whistleBlown;
	private static int celebrationTimer;
	private static int celebrationLength;
	private static int celebrationFrame;
	private static int restartTimer;
	private static int restartType;
	private static boolean restartPending;
	public static int setPieceX;
	public static int setPieceY;
	private static int saveMask;
	public static boolean saveEnabled;
	public static RecordStore recordStore;
	private static byte[] saveData;
	private static boolean saveDirty;
	private static byte[][] saveSlots;
	private static byte[] saveHeader;
	private static int saveSlot;
	public static int saveVersion;
	private static byte[] replayBuffer;
	private static byte[] replayBackup;
	private static int replayPos;
	private static byte[] debugValues;
	private static int debugIndex;
	public static boolean debugMode;
	private static boolean debugMenuOn;
	private static int[] debugSteps;
	public static int debugY;
	private static int debugCursor;
	private static boolean debugDirty;
	private static boolean isHidden;
	public boolean pausedByHide = false;
	public int pausedScreen;

	static {
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df"
				.length();
		commandBuffer = new short[228];
		fontLoaded = true;
		timerIndex = 0;
		keyTimes = new long[18];
		keysDown = 0;
		pressedKeys = 0;
		keysReleased = 0;
		keyEventRing = new int[6];
		keyEventTimes = new long[6];
		menuItems = 4;
		menuTop = 0;
		menuScroll = 0;
		menuCursor = 0;
		menuTimer = 0;
		random = new Random();
		randomSeed = 0;
		hitCounts = new short[2][12];
		armyData = new byte[600];
		labelTable = new String[2];
		labels = new String[2];
		messageTable = new String[2][16];
		classNames = new String[11];
		playerStats = new byte[2][8];
		cardData = new byte[384];
		rowFlags = new byte[2];
		hasMorale = true;
		soundTimeout = 300000;
		saveTemplate = new byte[693];
		cardInfo = new byte[32][8];
		orderBuffer = new byte[32];
		indexTable = new byte[32];
		nameBuffer = new byte[10];
		bonusA = new short[16];
		bonusB = new short[16];
		bonusC = new short[11];
		seasonWeek = 0;
		seasonGame = 0;
		seasonRound = 0;
		seasonPhase = 0;
		moveLog = new byte[64];
		eventCount = 0;
		eventType = 0;
		eventTimer = 0;
		eventX = 0;
		eventY = 0;
		goalScored = false;
		foulCalled = false;
		whistleBlown = false;
		celebrationTimer = 0;
		celebrationLength = 6;
		celebrationFrame = 0;
		restartTimer = 0;
		saveMask = 511;
		saveEnabled = true;
		recordStore = null;
		saveSlot = 0;
		saveVersion = 0;
		writeBuffer = new byte[304];
		loadedBuffer = new byte[304];
		replayPos = 0;
		levelTable = new byte[10];
		cheatCode = new int[]{1, 64, 64, 4, 1};
		debugY = 108;
	}

	public GameLoop() {
		// Drawing here uses a fixed 208x208 area across the whole canvas.
		setFullScreenMode(true);
	}

	/**
	 * Projects a point (x, y, height) into screen coordinates, stored in pointerX/pointerY
	 * @param wx World X coordinate
	 * @param wy World Y coordinate
	 * @param wz World Z coordinate (height)
	 */
	public static void toScreen(int wx, int wy, int wz) {
		// Each term is scaled by 1/256, and + binds before the outer >> 8, so the sum is shifted
		// once more. Example: wx=25600, wy=0 gives 32600 >> 8 = 127, so pointerX = 1175 + 127 =
		// 1302. Coordinates beyond about 6.5 million overflow the int products.
		pointerX = 0x497 + ((wy * 311 >> 8) + (wx * 326 >> 8) >> 8);
		// Height is subtracted before the last shift, so 256 units of wz raise the point by one
		// pixel. For wx=25600 the sum is -10900, and the arithmetic shift floors it to -43, giving
		// pointerY = 408 - 43 = 365.
		pointerY = 0x198 + ((wy * 104 >> 8) + (wx * -109 >> 8) - wz >> 8);
	}

	/**
	 * Converts screen coordinates to world coordinates (inverse of toScreen at height 0)
	 * @param sx Screen X coordinate
	 * @param sy Screen Y coordinate
	 */
	public static void toWorld(int sx, int sy) {
		// This undoes toScreen's matrix, whose determinant is 326*104 + 311*109 = 67803, hence the
		// divisor. Results come out 256 times smaller than toScreen's world input and truncate
		// toward zero. Example: sx=1302, sy=365 (the point toScreen(25600, 0, 0) gives) yields
		// pointerX=100, pointerY=0.
		pointerX = (((sy - 0x198) * 311 - (sx - 0x497) * 104 << 8) / -67803);
		pointerY = (((sx - 0x497) * -109 - (sy - 0x198) * 326 << 8) / -67803);
	}

	/**
	 * Main game loop - repaints roughly every 80 ms until stopped
	 */
	public final void run() {
		long ct = 0, lt = 0;
		while (active) {
			// While hidden the thread only yields, so it keeps spinning without repainting or
			// advancing animTick.
			if (isHidden) {
				Thread.yield();
				continue;
			}
			// Runs a collection once every 16 frames.
			if ((animTick & 0x0f) == 0)
				System.gc();
			lt = ct;
			// Waits until 80 ms have passed since the previous frame started. The ct >= lt test
			// ends the wait if the clock goes backwards. On the first pass lt is 0, so there is no
			// wait.
			for (ct = System.currentTimeMillis(); ct < lt + 80 && ct >= lt;) {
				Thread.yield();
				ct = System.currentTimeMillis();
			}
			repaint();
			animTick++;

			// stopGame clears active, so the loop ends at its next check after the platform
			// request. A failing request is ignored and the app is still destroyed.
			if (Level.pendingUrl != null) {
				stopGame();
				try {
					GloftRF08.instance.platformRequest(Level.pendingUrl);
				} catch (Exception exception) {
				}
			}
		}
		GloftRF08.instance.destroyApp(true);
		GloftRF08.instance = null;
	}

	/**
	 * Stops the game
	 */
	private static void stopGame() {
		try {
			// Exceptions from stopping music are swallowed so that active is always cleared.
			stopCurrentMusic();
		} catch (Exception ex) {
		}
		active = false;
	}

	/**
	 * Sets the current game screen mode.
	 * Mode 6 also draws a random value (never 13) into currentLevel.
	 */
	public static void setState(int mode) {
		// Resetting counter restarts the per-screen frame count that drives first-frame setup,
		// blinking and timeouts.
		screenMode = mode;
		counter = 0;
		if (mode == 6) {
			int i2 = 0;
			// currentLevel has one slot, so this loop fills it once and the duplicate check never
			// iterates. A bound above the array length would throw.
			while (i2 < 1) {
				int rand;
				// Draws again until the value is not 13.
				while ((rand = randomInt(0, 21)) == 13) {
				}
				int j2;
				for (j2 = 0; j2 < i2; j2++)
					if (currentLevel[j2] == rand)
						break;
				if (j2 == i2) {
					currentLevel[i2++] = rand;
				}
			}
		}
	}

	/**
	 * Fills the entire screen with a color
	 * @param color Color to fill with
	 */
	private static final void fillScreen(int color) {
		// Resets the clip to the full 208x208 area; later drawing in this frame inherits it.
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 208, 208);
	}

	/**
	 * Draws the current screen and runs its logic; re-entrant calls are ignored.
	 */
	public final void paint(Graphics g) {
		// anyKeyHeld serves as a re-entry guard. It is cleared only at the end of this method, so
		// an exception escaping the switch leaves it set and every later paint returns at once.
		if (anyKeyHeld) {
			return;
		}
		anyKeyHeld = true;
		graphics = g;
		updateKeyPressState();
		switch (screenMode) {
		case 1:
			fillScreen(0);
			if (counter == 0) {
				try {
					logoImage = Image.createImage("/logo.png");
					g.drawImage(logoImage, 104, 80, 17);
					System.gc();
				} catch (Exception ex) {
				}
			} else {
				g.drawImage(logoImage, 104, 80, 17);
				drawBar(68, 156, 72, counter, 31);
				runLoadStep();
			}
			break;
		case 2:
			drawCurrentMenu();
			break;
		case 3:
			// Match setup takes a single frame, then play runs in state 4.
			startMatch();
			setState(4);
			break;
		case 4:
			tickCount++;
			if (debugMode) {
				updateDebugMenu();
				if (debugMenuOn)
					break;
			}

			if (dialogType == 6) {
				if (isKeyPressed(4096)) {
					GameState.paused = false;
					// Fewer than two retries restart the match. After that the board is reset and
					// play stays paused.
					if (retries < 2) {
						dialogType = 0;
						setState(3);
					}
					else {
						resetBoard2();
						defaultPosition = 0x83;
						GameState.paused = true;
					}
				}
			} else if (isKeyPressed(8192) && GameState.phase != 14 && GameState.phase != 15
					&& GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13
					&& GameState.phase != 16 && GameState.phase != 9
					&& (GameState.phase != 1 || GameState.subPhase != 0)) {
				setState(2);
				setGameState(3);
				dirty4 = true;
				gameOverFlag = false;
			}
			if (dialogType == 6 && !GameState.paused && isKeyPressed(8192)
					&& GameState.phase == 0) {
				GameState.paused = true;
				// Clearing bit 0x2000 makes the resume check below see this key as released, so
				// the press that pauses does not also unpause in the same frame.
				pressedKeys &= 0xffffdfff; // consume key 8192
			}
			if (!GameState.paused && dialogType == 6
					&& (GameState.phase == 0
							|| (GameState.phase == 2 && GameState.subPhase == 5)
							|| GameState.phase == 1
							|| GameState.phase == 10)) {
				GameState.advancePhase();
			}
			if (GameState.paused && screenMode != 5) {
				// Resuming normally waits until tickCount passes GameState.resumeTick. Events 309
				// and 298 instead resume as soon as the key is pressed while dialogType is 6.
				if ((tickCount > GameState.resumeTick && isKeyPressed(8192)
						&& GameState.eventId != 309 && GameState.eventId != 298)
						|| (isKeyPressed(8192) && dialogType == 6 && (GameState.eventId == 309
								|| GameState.eventId == 298))) {
					GameState.paused = false;
					GameState.resumedAt = tickCount;
					resumeGame();
				}
				// While paused the view is still redrawn, but timer, world and camera are not
				// updated.
				refreshTileWindow(cameraX, cameraY);
				drawSprites();
				drawPausedScreen();
				break;
			}
			// World updates before the camera and the camera before the tile window, so each frame
			// draws the new positions.
			updateTimer();
			updateWorld();
			updateCamera(false);
			refreshTileWindow(cameraX, cameraY);
			// animating is true only while sprites are drawn during live play.
			animating = true;
			drawSprites();
			animating = false;
			if (showRadar && overlayCode != 99
					&& ((GameState.phase == 0 && dialogType != 5)
							|| (GameState.phase <= 7 && GameState.phase > 0)
							|| (GameState.phase == 8 && GameState.subPhase == 9))
					&& dialogType != 2 && dialogType != 6) {
				drawRadar();
			}
			if (GameState.phase == 0 || GameState.phase == 1
					|| GameState.phase == 2 || GameState.subPhase > 5
					|| GameState.phaseTimer >= 10010) {
				Actor2.pitchLayer.draw(g, cameraX, cameraY, Actor.pitchData);
				if (musicOn && GameState.phase != 8)
					Actor2.overlayLayer.draw(g, cameraX, cameraY, GameState.overlayData);
			}
			drawScreen();
			updateSlider();
			drawBackdrop();
			drawCursor();
			break;
		case 5:
			runStateSetup();
			drawMenu2();
			break;
		case 6:
			runStateAssets();
			drawInfoScreen();
			break;
		case 8:
			g.drawImage(arrowImage, 0, 0, 0);
			if (counter == 1 && !hasMorale)
				counter = 92;
			// Blinking text
			if ((counter % 10) < 5)
				drawLocalizedText(g, 241, 104, 192, 1, 1, 0);
			// With 80 ms frames the text shows for 5 frames out of every 10.
			if (anyKeyPressed()) {
				setState(2);
				setGameState(defaultPosition);
				// The image is dropped before collection and the pause; exceptions from loading
				// are only printed.
				arrowImage = null;
				System.gc();
				try {
					Thread.sleep(200);
					loadSplash(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 9:
			if (changed) {
				fillScreen(5133);
				drawFramedPanel(8, 56, 188, 60, 4, 7170676, 0xffffff);
			}
			int shieldFrameCount = Actor2.shieldActor.sprite.frameCount(4);
			Actor2.shieldActor.sprite
					.drawFrame(g, 4, (counter >> 1) % shieldFrameCount, 47, selectedOption == 0 ? 78 : 98, 0, 0);
			if (changed) {
				Actor2.shieldActor.sprite.drawFrame(g, 2, 0, 47, selectedOption == 0 ? 98 : 78, 0, 0);
				drawLocalizedText(g, 295 + (lastKey == 16 ? 1 : 0), 104,
						56 + colorBytes[1], 1, 1, 1);
				drawHeader(14, false);
			}
			// Option strings
			drawLocalizedText(g, 142, 104, 78 + colorBytes[1] / 2 + 1, 1, 1,
					selectedOption == 0 ? 0 : 0);
			drawLocalizedText(g, 143, 104, 98 + colorBytes[1] / 2 + 1, 1, 1,
					selectedOption == 1 ? 0 : 0);
			changed = false;
			if (isKeyPressed(17)) {
				// 1 - selectedOption keeps the value at 0 or 1.
				selectedOption = 1 - selectedOption;
				changed = true;
			}
			if (isKeyPressed(8448)) {
				// Choosing option 0 sets hasMorale. When it is false, screen 8 jumps its counter
				// to 92 on its first frame.
				hasMorale = selectedOption == 0;
				setState(8);
				playMusic(10);
				firstLaunch = false;
			}
			break;
		case 10:
			if (isKeyPressed(256)) {
				levelData = null;
				setState(3);
			}
			if (busy) {
				drawInfoScreen();
				busy = false;
			}
			// The text shows for 5 frames in each 10; otherwise the strip from y=187 is cleared.
			// The rectangle runs past the bottom edge and is clipped.
			if (counter % 10 < 5) {
				drawLocalizedText(g, 242, 104, 187, 1, 1, 0);
			} else {
				g.setColor(5133);
				g.fillRect(0, 187, 208, 208);
			}
			break;
		case 11:
			// counter is 1 on this screen's first frame because of the increment after the switch.
			// After 30 more frames, about 2.4 s, it moves on to screen 9.
			if (counter == 1) {
				try {
					fillScreen(0);
					hudImage = Image.createImage("/ubi.png");
					g.drawImage(hudImage, 104, 64, 17);
					drawLocalizedText(g, 382, 104, 158, 1, 1, 0);
					drawLocalizedText(g, 383, 104, 172, 1, 1, 0);
				} catch (IOException e) {
				}
			} else if (counter > 30) {
				setState(9);
				hudImage = null;
				System.gc();
			}
			break;
		default:
			break;
		}
		// setState sets counter to 0 during a paint, and this increment raises it to 1. So a
		// screen entered that way sees counter == 1 on its first own frame, as screens 8 and 11
		// expect; only the initial screen 1 sees 0.
		counter++;
		if (dirty4) {
			// Advances animTime for the first 11 players of each team, so both player arrays must
			// hold at least 11.
			for (int i = 0; i < 11; i++) {
				GameState.homeTeam.players[i].animTime++;
				GameState.awayTeam.players[i].animTime++;
			}
		}
		anyKeyHeld = false;
	}
        public static long startTime = 0L;
        public static boolean running = true;
        private static boolean blinkDisabled = false;
        public static short frameIndexes[];
        public static byte byteBuffer[];
        private static int savedWidth = 0;
        private static int savedHeight = 0;
        public static int mode;
        public static byte cupData[][];
        public static int colorTable[][];
        public static int cupHeights[];
        public static int cupShifts[];
        public static Actor2 currentMenu;
        public static short levelData2[];
        public static int paletteRows[][];
        public static int bufferWidth;
        public static int bufferHeight;
        public static int heading;
        public static String resourceNames[];
        public static short clipBuffer[] = new short[20];
        public static int cacheIndex = 0;
        public static byte blobs[][];
        private static boolean dirty;
        public static int cursorIndex;
        private static byte normalMenu[];
        private static byte altMenu[];
        public static int keyState;
        public static int defaultScreen = 101;
        private static boolean needsRepaint;
        private static SpriteSheet header = new SpriteSheet();
        private static short animFrames[];
        private static int animFrameIndex = 0;
        private static int animFrameCount = 0;
        private static SpriteSheet barSprites;
        private static Image bgImage;
        private static Image hudBar;
        private static SpriteSheet animator = new SpriteSheet();
        private static SpriteSheet pageBar = new SpriteSheet();
        private static SpriteSheet bannerRenderer = new SpriteSheet();
        private static Image arrowImage2;
        private static Image digitImage;
        private static short screenPixels[];
        public static Graphics backBuffer;
        public static Graphics frontBuffer;
        public static int selectedIndex = -1;
        public static byte cupKey[];
        public static byte cupSeed[];
        private static boolean firstRun = true;
        public static int panelHeight;
        public static byte pendingByte = 0;
        private static int chosenCells[] = new int[2];
        public static int playerAction = 0;
        public static int enemyAction = 0;
        private static int minX;
        private static int minY;
        public static byte audioBuffer[];
        public static Graphics activeGraphics;
        public static Image bufferImage;
        public static short paletteTable[];
        public static int paletteStride = 0;
        public static byte frameBlocks[][] = new byte[4][];
        public static int cellX;
        public static int cellY;
        public static int cellCount;
        public static Image tileImages[];
        public static int difficultyLevel = 3;
        public static int difficulty2 = 2;
        public static int frameDelay = 4;
        public static String currentText = null;
        public static int columnCount = 9;
        public static boolean soundEnabled = true;
        public static String serverUrl = null;
        public static int animTick;
        public static boolean vibraEnabled = true;
        public static byte fontOffsets[] = new byte[3];
        public static boolean paused;
        public static int optionIndex;
        public static boolean finished;
        
        private static void loadSplash(int i) 
        {
                try 
                {
                        levelData2 = new short[10816];
                        
                        // i is the palette column. On failure the exception is printed and
                        // arrowImage keeps its previous value.
                        arrowImage = loadImage(getString(413), i);
                        
                        System.gc();
                        levelData2 = null;
                }
                catch(Exception exception) 
                {
                        exception.printStackTrace();
                }
        }
        
        
        
        
        private static void runLoadStep()
    {
        try
        {
            // Only the odd values below do work. Any other value, including the even ones between
            // them, only collects garbage and sleeps 200 ms.
            switch( counter )
            {
            default:
            {
                System.gc();
                Thread.sleep(200L);
                break;
            }
            case 1:
            {
                loadDataBlob();
                break;
            }
            case 3:
            {
                loadGameData();
                break;
            }
            case 5:
            {
                byte abyte0[] = new byte[900];
                readResource("/a", abyte0);
                loadSection(abyte0, 2);
                loadSection(abyte0, 3);
                loadSection(abyte0, 4);
                loadSection(abyte0, 5);
                loadSection(abyte0, 6);
                loadSection(abyte0, 7);
                loadSection(abyte0, 8);
                // Both key tables start as the identity 0 to 15, and every seed byte starts as -1.
                cupKey = new byte[16];
                saveData = new byte[16];
                cupSeed = new byte[6];
                for(byte byte1 = 0; byte1 < 16; byte1++)
                    saveData[byte1] = cupKey[byte1] = byte1;

                for(byte byte0 = 0; byte0 < 6; byte0++)
                    cupSeed[byte0] = -1;
                loadMusic();
                break;
            }
            case 7:
                accessGameSave(false);
                resetBoard();
                persistLockState(false);
                break;
            case 9:
            {
                loadSplash(0);
                System.out.println("create splash .. ");
                break;
            }
            
            case 11:
            {
                Level.prepare();
                // dirty is set when Level.prepare leaves the level unloaded.
                dirty = !Level.loaded;
                break;
            }
            
            case 13:
            {
                setState(5);
                break;
            }
            
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
        
        private static void runStateSetup()
        {
                try 
                {
                        // Same pattern as runLoadStep: each odd value does one load, and any other
                        // value collects and sleeps.
                        switch(counter) 
                        {
                        case 1:
                                releaseResources();
                                break;
                        case 3:
                                // The cup arrays have seven slots for cup digits 1 to 7. The 4 by
                                // 256 palette rows serve screenMode 5, where loadImage reuses them
                                // instead of allocating.
                                paletteRows = new int[4][256];
                                cupData = new byte[7][];
                                colorTable = new int[7][];
                                cupShifts = new int[7];
                                cupHeights = new int[7];
                                levelData2 = new short[12480];
                                bgImage = loadImage(getString(401), 0);
                                levelData2 = null;
                                break;
                        case 7:
                                loadResource();
                                break;
                        case 5:                                 
                                if ( ! firstRun )
                                {
                                    loadSplash(1);
                                    levelData2 = null;
                                }
                                 break;
                        case 9:
                        case 11:
                                break;
                        case 17:
                                animator.stage = -1;
                                animator.load(getString(405));
                                break;
                        
                        case 13:
                                levelData2 = new short[5985];
                                digitImage = loadImage(getString(407), 0);
                                levelData2 = null;
                                break;
                        case 15:
                                header.stage = -1;
                                header.load(getString(399));
                                break;
                        
                        case 19:

                                SpriteSheet.rootSprite.counted = false;
                                SpriteSheet.setLayerSize(100);
                                break;
                        case 21:
                                loadImage(getString(394), 0);
                                savedWidth = bufferWidth;
                                savedHeight = bufferHeight;
                                System.out.println(new StringBuffer().append("w:").append(bufferWidth).toString());
                                System.out.println(new StringBuffer().append("H:").append(bufferHeight).toString());
                                screenPixels = new short[heading];
                                // The returned image is discarded. The pixels are copied out of
                                // levelData2 because the next load replaces it.
                                System.arraycopy(levelData2, 0, screenPixels, 0, heading);
                                break;
                        case 23:
                                levelData2 = new short[400];

                                // With blinkDisabled set, animFrames stays null as
                                // releaseResources left it.
                                if( ! blinkDisabled)
                                {

                                    loadImage(getString(404), 0);
                                    animFrames = new short[heading];
                                    animFrameIndex = bufferWidth;
                                    animFrameCount = bufferHeight;
                                    System.arraycopy(levelData2, 0, animFrames, 0, heading);
                                }
                                break;
                        case 25:
                                arrowImage2 = loadImage(getString(406), 0);
                                // The shared palette rows and pixel buffer are dropped after the
                                // last image of this sequence.
                                paletteRows = null;
                                levelData2 = null;
                                break;
                        case 27:
                                byte abyte0[] = new byte[900];
                                readResource("/a", abyte0);
                                loadSection(abyte0, 0);
                                loadSection(abyte0, 1);
                                break;
                        case 29:
                                
                                dialogType = 0;
                                GameState.nextState = 11;
                                GameState.showIntro = false;
                                GameState.muted = false;
                                GameState.inputEnabled = true;
                                GameState.locked = false;
                                GameState.endless = false;
                                loadSpecialMusic();
                                
                                break;
                        case 31:
                            
                            dirty4 = false;
                            
                            // The first pass goes to state 11 and drops the logo. Later passes
                            // clear every actor cooldown in both levels and go to state 2 with
                            // defaultScreen.
                            if( firstRun )
                            {
                                setState( 11 );
                                changed = true;
                                
                                firstRun = false;
                                logoImage = null;
                                System.gc();
                             
                            } else
                            {
                                // Both levels must hold at least 11 actors. Only the primary
                                // level's first actor is checked for null.
                                if ( GameState.primaryLevel != null && GameState.primaryLevel.actors[0] != null) 
                                {
                                    int idx = 0;
                                    while (idx < 11) 
                                    {
                                        Actor actor1 = GameState.primaryLevel.actors[idx];
                                        GameState.secondaryLevel.actors[idx].cooldown = 0;
                                        actor1.cooldown = 0;
                                        idx++;
                                    }
                                }

                                setState(2);
                                setGameState(defaultScreen);
                            }
                                
                                break;

                        default:
                        System.gc();
                        Thread.sleep(200L);
                        break;
                        }
                                
                } catch(Exception exception) 
                {
                        exception.printStackTrace();
                }
        }
        
        
        
    private static void releaseResources()
    {
        try
        {
            // arrowImage is kept in every mode except 6.
            if(screenMode == 6)
                arrowImage = null;

            screenPixels = null;
            animFrames = null;
            cupData = null;
            colorTable = null;
            cupHeights = null;
            cupShifts = null;
            
            
            // Sheets 1 and 3 and the named SpriteSheets are released rather than replaced, so the
            // same objects can be loaded again on the next round.
            if( SpriteSheet.sprites[1] != null )
                SpriteSheet.sprites[1].release();

            if( SpriteSheet.sprites[3] != null )
                SpriteSheet.sprites[3].release();
            


            tileImages = null;
            blobs = null;
            
            if( barSprites != null )
                barSprites.release();

            header.release();

            animator.release();
            pageBar.release();
            bannerRenderer.release();

            bgImage = null;
            frontBuffer = null;
            digitImage = null;
            iconImage = null;
            levelData2 = null;
            audioBuffer = null;
            backgroundImage = null;
            activeGraphics = null;
            bufferImage = null;
            iconImage = null;
            backBuffer = null;
            hudBar = null;
            backGraphics = null;
            cardValues = null;
            SpriteSheet.clearLayers();
            commandQueue = null;
            serverUrl = null;
            currentText = null;
            
            // The four frame slots are cleared, but the array itself is kept.
            for( int iii = 0; iii < 4; iii++ )
                frameBlocks[iii] = null;
            
            System.gc();
            Thread.sleep( 200L );
        }
        
        catch( Exception exceptionaa )
        {
            exceptionaa.printStackTrace();
        }
    }
        
        
        private static void runStateAssets() 
        {
                try 
                {
                        switch(counter) 
                        {
                        default:
                        System.gc();
                        Thread.sleep(200L);
                        break;
                        case 1:
                                buildIcons();
                                
                                if (glyphSet == 0) 
                                {
                                        // The labels for the two chosen cells are copied before
                                        // labels2 is cleared. With glyphSet non-zero, the cells go
                                        // through indexTable first.
                                        labelTable[0] = labels2[chosenCells[0]];
                                        labelTable[1] = labels2[chosenCells[1]];
                                } 
                                else 
                                {
                                        labelTable[0] = labels2[indexTable[chosenCells[0]]];
                                        labelTable[1] = labels2[indexTable[chosenCells[1]]];
                                }
                                for(int i = 0; i < labels2.length; i++)
                                        labels2[i] = null;

                                releaseResources();
                                stopSpecialMusic();
                                break;
                        case 3:
                                Runtime.getRuntime().freeMemory();    
                                backgroundImage = Image.createImage(224, 224);
                                activeGraphics = backgroundImage.getGraphics();
                                directGraphics = DirectUtils.getDirectGraphics(activeGraphics);
                                break;
                        case 5:
                                loadImage(getString(397), 0);
                                paletteTable = new short[heading];
                                System.arraycopy(levelData2, 0, paletteTable, 0, heading);
                                paletteStride = bufferWidth;
                                break;
                        case 7:
                                // bufferImage must exist before case 11 draws into it. It is 112
                                // pixels high when difficulty2 is 0 here, and 96 otherwise.
                                if( difficulty2 == 0 )
                                    bufferImage = Image.createImage( 128, 112 );
                                else
                                    bufferImage = Image.createImage(128, 96);
                                break;
                        case 9:
                                levelData2 = new short[14336];
                                break;
                        case 11:
                                // difficulty2 above 1 becomes randomInt(0, 1), and difficultyLevel
                                // above 2 becomes randomInt(0, 2). The chosen values stay for
                                // later rounds. The string is 395 or 396 by difficulty2, and
                                // difficultyLevel is the palette column.
                                difficulty2 = difficulty2 > 1 ? randomInt(0, 1) : difficulty2;
                                
                                if( difficultyLevel > 2 )
                                    difficultyLevel = randomInt(0, 2);
                                
                                Image image = loadImage(getString(395 + difficulty2), difficultyLevel);
                                backGraphics = bufferImage.getGraphics();
                                backGraphics.drawImage(image, 0, 0, 0);
                                backGraphics = null;
                                levelData2 = null;

                                break;
                        case 13:
                                loadBlobTable(difficulty2);                       
                                break;

                        case 15:
                                SpriteSheet.sprites[1].load(getString(386));
                                Actor2.actors[1].setAnimation(Actor2.actors[1].level, true);
                                break;
                        case 17:
                                SpriteSheet.sprites[3].load(getString(388));
                                SpriteSheet.sprites[3].paletteIndex = frameDelay;
                                Actor2.actors[3].setAnimation(Actor2.actors[3].level, true);
                                break;
                        case 19:
                                if ( null == barSprites ) 
                                {
                                    barSprites = new SpriteSheet();
                                }

                                barSprites.stage = 50;
                                barSprites.load(getString(402));
                                break;
                        case 21:
                                commandQueue = new short[1290];
                                break;
                        case 23: 
                            // The frame resource is loaded only for dialogType 0, 3 and 6.
                            if (dialogType != 0 && dialogType != 3 && dialogType != 6 )
                                {
                                    break;
                                }
                                else 
                                {
                                    
                                    loadFrameResource("/t");
                                    loadSheetFrames();
                                }
                                break;
                        
                        case 25:
                                pageBar.stage = -1;
                                header.stage = -1;
                                pageBar.load(getString(400));
                                header.load(getString(399));
                                break;
                        case 27:
                                break;
                        case 29:
                                break;
                        case 31:
                            
                            animator.stage = -1;
                            animator.load(getString(405));
                            break;
                        case 33:
                                bannerRenderer.stage = -1;
                                bannerRenderer.load(getString(398));

                            break;
                        case 35:
                                SpriteSheet.rootSprite.counted = true;
                                SpriteSheet.setLayerSize(50);
                                SpriteSheet.layerSizes[1] = 20;
                                SpriteSheet.rootSprite.buildLayer();
                                break;
                        case 37:
                                break;
                        case 39:
                                break;
                                
                        case 41:
                                // A 33 by 26 image cleared to black, with its Graphics kept in
                                // backBuffer.
                                iconImage = Image.createImage(33, 26);
                                backBuffer = iconImage.getGraphics();
                                backBuffer.setClip(0, 0, 33, 26);
                                backBuffer.setColor(0);
                                backBuffer.fillRect(0, 0, 33, 26);
                                hudBar = Image.createImage("/nt");
                                break;
                        case 43:
                                
                            levelData = null;

                            // Each level's score is read first and then applied back to that
                            // level.
                            playerAction = GameState.primaryLevel.score;
                            enemyAction = GameState.secondaryLevel.score;

                            GameState.primaryLevel.applyScore( playerAction );
                            GameState.secondaryLevel.applyScore( enemyAction );
                              
                              // With at most one failure and no retries, the next state becomes 2
                              // with dialog 6, and the failure count becomes the rank.
                              if( failCount <= 1 )
                              {
                                  if( retries < 1 )
                                  {
                                      GameState.nextState = 2;
                                      dialogType = 6;
                                      GameState.rank = failCount;
                                  }
                                
                              }

                            setState(10);    
                            // levelData is freed here; case 27 of runStateSetup loads it again.
                            levelData = null;
                            break;
                        }
                } 
                catch(Exception exception) 
                {
                        exception.printStackTrace();
                }
        }
        
        
private static void drawUnitPanel(int i, int i1)
{
    int i2 = i;
    // The panel is cached in currentMenu by sprite index i + 9 and rebuilt only when that index
    // changes. Its sheet name is string 408 + i.
    if(currentMenu == null || currentMenu.spriteIndex != i2 + 9)
    {
        currentMenu = new Actor2();
        currentMenu.spriteIndex = i2 + 9;
        currentMenu.sprite = new SpriteSheet();
        currentMenu.sprite.stage = i2 + 9;
        currentMenu.sprite.load(getString(408 + i2));
    }
    // i1 of 0 restarts animation 1 to play once; any other value loops animation 0. i1 is also
    // passed on as the draw flags.
    if(i1 == 0)
    {
        currentMenu.setAnimation(1, false);
        currentMenu.reset();
    } else
    {
        currentMenu.setAnimation(0, true);
    }
    currentMenu.sprite.drawWithFlags(graphics, 104, 74, false, false, currentMenu.animFrame, i1);
}

        
 private static Image loadImage(String s, int i)
            throws Exception 
        {
            // Header: 8 bytes skipped, then width and height as little-endian unsigned shorts,
            // then 10 more bytes skipped, then the palette column and row counts as one unsigned
            // byte each. Parameter i picks the palette column for the whole image and must be
            // below nColors.
            DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
            datainputstream.skipBytes(8);
            int j = readUShort(datainputstream);
            int k = readUShort(datainputstream);
            datainputstream.skipBytes(10);
            int nColors = datainputstream.readUnsignedByte();
            int nRows = datainputstream.readUnsignedByte();
            levelData2 = new short[k * j];

            // Определяем количество бит в маске индекса строки
            int rowIndexBits = 0;
            int mask = 1;
            // rowIndexBits becomes the bit count of nRows - 1, and mask its all-ones value. nRows
            // 16 gives 4 and 15, nRows 5 gives 3 and 7, and nRows 1 gives 0 and 0, so every byte
            // then picks row 0. nRows must be at least 1: with 0, temp starts at -1 and the signed
            // shift never reaches 0.
            int temp = nRows - 1;
            while (temp != 0)
            {
                temp >>= 1;
                mask <<= 1;
                rowIndexBits++;
            }
            mask -= 1;

            // Вне режима 5 создаём таблицу палитр заново
            if( screenMode != 5 )
                paletteRows = new int[nColors][];

            // Ресурсы "cup": имя из 13 символов, цифра после "/cup" - номер
            if (s.length() == 13 && s.substring(1, 4).equals("cup"))
            {
                // 49 is '1', so a name with "/cup1" maps to slot 0. The seven slots made in case 3
                // of runStateSetup take digits 1 to 7, and the cup arrays must not be null here.
                int cupIndex = s.charAt(4) - 49;
                colorTable[cupIndex] = new int[nColors * nRows];
                cupHeights[cupIndex] = nRows;
            }

            // Читаем цветовую палитру из файла
            for (int col = 0; col < nColors; ++col)
            {
                // In screenMode 5 the existing paletteRows is reused, so it must already hold at
                // least nColors rows of nRows entries. Case 3 of runStateSetup leaves 4 rows of
                // 256.
                if( screenMode != 5 )
                    paletteRows[col] = new int[nRows];

                for (int row = 0; row < nRows; ++row)
                {
                    short cColor = readShort(datainputstream);
                    // The short is sign-extended to int, so this test keeps only entries with the
                    // top bit set. Any entry with it clear is stored as 0.
                    if( ( cColor & 0xff000000 ) == 0  )
                        cColor = 0;

                    paletteRows[col][row] = (int) cColor;

                    if (s.length() == 13 && s.substring(1, 4).equals("cup"))
                    {
                        colorTable[s.charAt(4) - 49][col * nRows + row] = cColor;
                    }
                }
            }

            int compressionMethod = readUShort(datainputstream);
            int pixelDataSize = readUShort(datainputstream);

            // Cup images are kept compressed. The palette goes to colorTable, the bit width to
            // cupShifts and the raw run bytes to cupData, and null is returned. On this path
            // paletteRows is not dropped, and bufferWidth, bufferHeight and heading are not
            // updated.
            if (s.length() == 13 && s.substring(1, 4).equals("cup"))
            {
                int cupIndex = s.charAt(4) - 49;
                cupShifts[cupIndex] = rowIndexBits;
                cupData[cupIndex] = new byte[pixelDataSize];
                datainputstream.readFully(cupData[cupIndex]);
                datainputstream.close();
                return null;
            }

            int pixelIndex = 0;
            int totalPixels = j * k;

            // Only this method value is decoded. For any other value the pixel array stays all
            // zeros, yet the size globals and the image are still produced from it.
            if (compressionMethod == 25840)
            {
                while (pixelIndex < totalPixels)
                {
                    // Each byte is one run. The low rowIndexBits bits pick the palette row and the
                    // rest give the run length minus one. With nRows 16 (4 bits), byte 0x35 writes
                    // row 5 four times. A run past totalPixels throws
                    // ArrayIndexOutOfBoundsException, which every caller catches and prints.
                    int packedData = datainputstream.readUnsignedByte();
                    int rowSelector = packedData & 255; // индекс цвета в строке палитры
                    int repeatCount = packedData >> rowIndexBits; // старшие биты - число повторов
                    int color = paletteRows[i][rowSelector & mask]; // берем цвет с палитры и накладываем маску

                    while (repeatCount-- >= 0)
                    {
                        levelData2[pixelIndex++] = (short)color;  // повторяем цвет repeatCount + 1 раз
                    }
                }
            }

            // Modes 5 and 6 keep the palette rows for later decoding. Every other mode drops them
            // once this image is decoded.
            if( screenMode != 5 && screenMode != 6 )
                paletteRows = null;

            // These globals are the results that pixel-copying callers use. They read levelData2
            // from 0 to heading right after the call, before the next load replaces it.
            bufferWidth = j;
            bufferHeight = k;
            heading = totalPixels;
            datainputstream.close();
            Image img = SpriteSheet.toImage( levelData2, j, k, true );
            return img;
        }

        
        
        private static void loadGameData()
        {
                try 
                {
                        loadStringTable();
                        Actor2.initActors();
                        initObjects();
                } 
                catch(Exception exception) 
                {
                        exception.printStackTrace();
                }
        }
        
        
        
        private static void loadStringTable()
            throws Exception
        {
            DataInputStream datainputstream;
            (datainputstream = new DataInputStream("/o".getClass().getResourceAsStream("/o"))).skipBytes(4 * datainputstream.readUnsignedShort());
            // After the string count, the first count - 1 four-byte entries are skipped and the
            // last is read as k. The block holds count pairs of a 2-byte length and that many
            // UTF-8 bytes, so the text alone is k - 2 * count bytes.
            int j,
            count = datainputstream.readUnsignedShort();
            datainputstream.skipBytes((count - 1) * 4);
            int k = datainputstream.readInt();
            resourceNames =  new String[count];
            byteBuffer = new byte[ k - 2 * count];
            // There is one more offset than strings, so string j spans frameIndexes[j] to
            // frameIndexes[j + 1]. Offsets are shorts, so the text must stay under 32768 bytes.
            frameIndexes     = new short[count + 1];
            frameIndexes[0] = (short)0;
            for(j = 0; j < count; j++) {
              
                short short0 = datainputstream.readShort();
                // The last end offset is set to the buffer end rather than summed from the
                // lengths.
                if(j == count - 1)
                    frameIndexes[j + 1] = (short)(k - 2 * count);
                else
                    frameIndexes[j + 1] = (short)( frameIndexes[j] + short0);
                datainputstream.readFully( byteBuffer, frameIndexes[j], short0);
            }

            datainputstream.close();
        }

        
        
        /**
         * Returns null when the table is not loaded yet or i is out of range, since the exception
         * is caught here. Step 3 of runLoadStep must run before any call.
         */
        public static String getString(int i) 
        {
            try 
            {
                // строки кешируются, одновременно не больше 20
                if (resourceNames[i] == null) 
                {                    
                    // Slots are reused round-robin, and the first miss lands in slot 1. The string
                    // that held the slot is dropped and decoded again on its next request. A
                    // reference a caller already holds stays valid after eviction.
                    cacheIndex = ++cacheIndex % 20;
                    if(clipBuffer[cacheIndex] != -1)
                        resourceNames[clipBuffer[cacheIndex]] = null;
                    
                    clipBuffer[cacheIndex] = (short)i;
                    int n = frameIndexes[i + 1] - frameIndexes[i];
                    resourceNames[i] = new String(byteBuffer, frameIndexes[i], n, "UTF-8");
                }

                return resourceNames[i];
            } 
            catch (Exception exception) 
            {
                exception.printStackTrace();
            }
            return null;
        }
        
        
        
        private static void loadBlobTable(int difficulty)
            throws Exception
        {
            DataInputStream datainputstream;
            // The leading ushort gives the entry count of a 4-byte offset table. Its first entry
            // is the byte count skipped to reach the next section. That section's table is read
            // into the same buffer, so both tables must have the same entry count.
            byte abyte0[] = new byte[(datainputstream = new DataInputStream("/o".getClass().getResourceAsStream("/o"))).readUnsignedShort() * 4];
            datainputstream.readFully(abyte0);
            datainputstream.skipBytes(readIntBE(abyte0, 0));
            datainputstream.readUnsignedShort();
            datainputstream.readFully(abyte0);
            int i = 0;
            // Table entries are cumulative end offsets, and each section starts with a 12-byte
            // header. With entries 5000 and 9000, difficulty 0 reads 4988 bytes after the header,
            // and difficulty 1 skips 5000 and reads 3988. Only 0 and 1 are handled; case 11 of
            // runStateAssets keeps difficulty2 in that range before case 13 calls this.
            if(difficulty > 0)
            {
                i = readIntBE(abyte0, 0);
                datainputstream.skipBytes(i);
            }
            datainputstream.skip(12L);
            audioBuffer = new byte[(readIntBE(abyte0, difficulty * 4) - 12 - i)];
            datainputstream.readFully(audioBuffer);
            minX = 2095;
            minY = 607;
            datainputstream.close();
        }
        
        
        
        
        private static void initObjects()
        {
                SpriteSheet.sprites = new SpriteSheet[9];
                for(int i = 0; i < 9; i++) {
                        
                        SpriteSheet.sprites[i] = new SpriteSheet();
                        SpriteSheet.sprites[i].stage = i;
                        // Sheets 1 and 3 (strings 386 and 388) stay unloaded here. runStateAssets
                        // loads them in cases 15 and 17, and releaseResources frees them. For the
                        // same reason their actors get their animation set there.
                        if(385 + i!= 388&&385 + i!= 386) {
                                
                                SpriteSheet.sprites[i].load(getString(385 + i));
                                
                                if(i >= 7) {
                                        
                                        // Only sheets 7 and 8 reach this, filling slots 0 and 1.
                                        // The value is 4/3 of the first height and the offset is
                                        // the surplus: height 12 gives 16 and 4. Heights above 95
                                        // overflow the byte cast.
                                        colorBytes[i - 9 + 2] = (byte)(SpriteSheet.sprites[i].heights[0] * 4 / 3);
                                        fontOffsets[i - 9 + 2] = (byte)(colorBytes[i - 9 + 2] - SpriteSheet.sprites[i].heights[0]);
                        
                                }
                        }
                }
                
                for(int i = 0; i < Actor2.actorCount; i++) {
                        
                        // Actors keep the shared sheet object, so later loads into sprites[1] and
                        // sprites[3] reach them without reassignment.
                        Actor2.actors[i].sprite = SpriteSheet.sprites[ Actor2.actors[i].spriteIndex ];
                        if(Actor2.actors[i].spriteIndex != 3 && Actor2.actors[i].spriteIndex != 1)
                                Actor2.actors[i].setAnimation(Actor2.actors[i].level, true);
                }
                      
                // This uses sheet 8: a first height of 12 gives 16 * 3 + 3 = 51.
                panelHeight = colorBytes[1] * 3 + 3;
        }
        
        
        /**
         * Section 0 fills levelData with 8-byte records, 1 fills blobs, 2 to 7 each fill one byte
         * array, and 8 fills shortTable.
         */
        private static void loadSection(byte abyte0[], int i) 
        {
                // Layout: a short n, then n shorts giving the start of sections 1 to n, counted
                // from the end of that table. Section 0 starts right after it. All counts are
                // signed bytes, so a count above 127 reads as negative and allocation throws.
                int j = 2 + readShort(abyte0, 0) * 2;
                if(i != 0)
                        j += readShort(abyte0, 2 + (i - 1) * 2);
                if(i == 0) {
                        
                        byte abyte1 = abyte0[j++];
                        levelData = new byte[abyte1][][];
                        for(int l2 = 0; l2 < abyte1; l2++) {
                                
                                byte abyte3 = abyte0[j++];
                                levelData[l2] = new byte[abyte3][];
                                for(int l3 = 0; l3 < abyte3; l3++) {
                                        
                                        levelData[l2][l3] = new byte[8];
                                        System.arraycopy(abyte0, j, levelData[l2][l3], 0, 8);
                                        j += 8;
                                }
                        }
                } 
                else 
                if(i == 1) {
                        
                        byte abyte2 = abyte0[j++];
                        blobs = new byte[abyte2][];
                        for(int k2 = 0; k2 < abyte2; k2++) {
                                
                                byte abyte4 = abyte0[j++];
                                blobs[k2] = new byte[abyte4];
                                System.arraycopy(abyte0, j, blobs[k2], 0, abyte4);
                                j += abyte4;
                        }
                } 
                else 
                if(i >= 2 && i <= 7) {
                        
                        byte abyte1;
                        byte abyte4[] = new byte[abyte1 = abyte0[j++]];
                        System.arraycopy(abyte0, j, abyte4, 0, abyte1);
                        if(i == 2)
                                indexMapA = abyte4;
                        else
                        if(i == 3)
                                indexMapB = abyte4;
                        else
                        if(i == 4)
                                durations = abyte4;
                        else
                        if(i == 5)
                                offsetTable = abyte4;
                        else
                        if(i == 6)
                                normalMenu = abyte4;
                        else
                        if(i == 7)
                                altMenu = abyte4;
                } 
                else 
                if(i == 8) {
                        
                        byte abyte5;
                        shortTable = new short[abyte5 = abyte0[j++]];
                        for(int j3 = 0; j3 < abyte5; j3++) {
                                
                                shortTable[j3] = readShort(abyte0, j);
                                j += 2;
                        }
                }
        }
        
        
        private static short commandQueue[];
        public static boolean allUnlocked = false;
        public static int itemLevel = 0;
        public static byte cardValues[];
        public static byte indexMapA[];
        public static byte indexMapB[];
        private static String labels2[];
        private static String labelTable[];
        private static byte durations[];
        private static byte offsetTable[];
        private static byte indexTable[];
        private static int glyphSet;
        public static int failCount;
        
        
        // little-endian: младший байт первым
        private static int readUShort(DataInputStream datainputstream)
            throws Exception
        {
            int i;
            return i = (datainputstream.readByte() & 255) | (datainputstream.readByte() & 255) << 8;
        }
       
       
        
        private static int wrapIndex(int i, int j)
        {
            // This is valid for i from -j upward: with j 5, -1 maps to 4 and 5 maps to 0. Below -j
            // the result stays negative.
            return (i + j) % j;
        }

        private static int stepWrapped(int i, int j, int k, int l, boolean flag)
        {
            // Key i steps down and key j steps up, and i wins when both are held. l is the wrap
            // length. flag only ever sets changed, never clears it.
            if(isKeyPressed(i) || isKeyPressed(j))
            {
                k = wrapIndex(isKeyPressed(i) ? --k : ++k, l);
                changed = flag ? true : changed;
            }
            return k;
        }
        

                                private static void showStringAt(int i, int j) {

                                        drawHeader(getString(i));
                                }
    public static String[] labels;
    public static int screenId;
    public static int nextScreenId = 101;
    private static boolean fontLarge;
    private static boolean blinkVisible = false;
    public static int freeSlots = 3;
    /**
     * These initialisers chain in order, so both start at freeSlots, which is 3.
     */
    public static int selectableCount = freeSlots;
    public static int selectedEntryOffset = selectableCount;
    public static int selectedEntry = -1;
    public static int clipLeft;
    public static int clipMax;
    public static int blinkPhase2 = 0;
    public static String appVersion;
    public static String[] messages = null;
    public static int animStep = 0;
    public static int animOffsetY = 0;
    public static int animOffsetX = 0;
    public static boolean autoPlay;
    public static int comboCount = 0;
    public static int animFrame;
    private static int selectedIndex;
    private static int lastCursorRow;
    public static int blockWidth;
    public static String[][] messageTable;
    public static boolean hardMode;

    // Draws '^'-separated lines one below the other and returns the number of lines.
    private static int drawTextLines(String text, int x, int y, int width, int align, int flag, int flags) {
        int len = measureText(text);
        int drawX = x;
        // Bit 0x2 right-aligns at x and bit 0x1 centres, both by the widest line.
        if ((align & 0x2) != 0) {
            drawX -= len;
        } else if ((align & 0x1) != 0) {
            drawX -= len >> 1;
        }
        text = fitText(text, drawX, 206);
        len = text.length();
        int p = 0;
        int count = 0;
        while (p < len) {
            int i = text.indexOf(94, p);
            if (i == -1) {
                i = len;
            }
            if (y > 0 && y < 208) {
                String line = text.substring(p, i);
                // On screens 119, 121 and -1, and on 113 once animFrame passes 55, a line is drawn
                // only while its y is inside the 62..131 viewport.
                if (screenId != 119 && screenId != 121 && (screenId != 113 || animFrame <= 55) && screenId != -1 || y >= 62 && y <= 131) {
                    if (flags == -1) {
                        drawTextCentered(graphics, line, x, y, screenId != 125 && (screenId != 113 || animFrame > 55 || paused && fontLarge) ? 1 : 1, align, flag);
                    } else if (y >= blinkPhase2 && y <= blinkPhase2 + width * (flags - 1)) {
                        drawTextCentered(graphics, line, x, y, 1, align, 1);
                    }
                }
            }
            y += width;
            p = i + 1;
            count++;
        }
        // The count includes lines skipped as off screen or outside the window, so callers get the
        // full line count.
        return count;
    }

    private static int drawAboutText(String text, int y) {
        // The split lines are cached in messages and are rebuilt only after it is reset to null.
        if (messages == null) {
            if (screenId == 121) {
                messages = splitLines(fitText(text, 18, 206));
            } else {
                messages = splitLines(text);
                if (appVersion == null) {
                    appVersion = ((MIDlet) GloftRF08.instance).getAppProperty(getString(378));
                }
                StringBuffer stringBuffer = new StringBuffer();
                String[] strArr = messages;
                // The version is appended to the fifth line, so the text must have at least five
                // '^'-separated lines.
                strArr[4] = stringBuffer.append(strArr[4]).append(appVersion).toString();
            }
        }
        int lineY = y;
        // Lines are 12 px apart, and the first sits 12 below y. Lines above 62 are skipped and
        // drawing stops past 131, so moving y scrolls the text through that viewport.
        for (int i = 0; i < messages.length; i++) {
            lineY += 12;
            if (lineY >= 62) {
                if (lineY > 131) {
                    break;
                }
                // a leading '-' is not drawn
                if (messages[i].indexOf(45) == 0) {
                    drawTextCentered(graphics, messages[i].substring(1, messages[i].length()), screenId == 121 ? 18 : 104, lineY, 1, screenId == 121 ? 0 : 1, 0);
                } else {
                    drawTextCentered(graphics, messages[i], screenId == 121 ? 18 : 104, lineY, 1, screenId == 121 ? 0 : 1, 0);
                }
            }
        }
        // The total line count is returned, not the number drawn, so the caller can bound its
        // scrolling.
        return messages.length;
    }

    private static String[] splitLines(String str) {
        int count = 0;
        int length = str.length();
        int end;
        for (int start = 0; start < length; start = end + 1) {
            // The first pass counts segments so the array is sized exactly. "a^^b" gives three
            // entries, "a", "" and "b"; a trailing '^' adds no empty entry, and an empty string
            // gives a zero-length array.
            end = str.indexOf(94, start);
            count++;
            if (end == -1) {
                break;
            }
        }
        String[] strArr = new String[count];
        int begin = 0;
        int pos = 0;
        int index = 0;
        while (pos < length) {
            int separator;
            // indexOf from pos never returns less than begin, except -1, which means the last
            // segment runs to the end.
            if ((separator = str.indexOf(94, pos)) < begin) {
                separator = length;
            }
            strArr[index] = str.substring(begin, separator);
            begin = pos = separator + 1;
            index++;
        }
        return strArr;
    }

    public static void drawBarSimple(int progress, int total) {
        if (progress == 0) {
            return;
        } else {
            graphics.setClip(0, 0, 208, 208);
            // The screen is cleared once per setting of changed.
            if (changed) {
                fillScreen(0);
                changed = false;
            }

            drawFrame(19, 99, 170, 42, 4, 7104883);
            drawBeveledBox(19, 99, 170, 42, 4, 13816534, true);
            drawTextCentered(graphics, getString(218), 104, 114, 1, 5, 1);
            if (progress != 0) {
                drawBar(56, 128, 96, progress, total);
            }

        }
    }

    private static void drawLoadingScreen() {
        // At counter 0 nothing is drawn, not even the background.
        if (counter == 0) {
            return;
        } else {
            graphics.setClip(0, 0, 208, 208);
            if (firstRun) {
                fillScreen(0);
                graphics.drawImage(logoImage, 104, 80, 17);
                // First-run progress is shifted by 26 out of 56: counter 4 fills 72*30/56 = 38 px.
                drawBar(68, 156, 72, counter + 26, 56);
            } else {
                // The background is cleared only once, on the first call after busy is set.
                if (busy) {
                    fillScreen(29238);
                    busy = false;
                }

                drawFramedPanel(19, 99, 170, 42, 4, 7104883, 13816534);
                drawLocalizedText(graphics, 218, 104, 114, 1, 5, 1);
                if (counter != 0) {
                    drawBar(56, 128, 96, counter, 30);
                }

            }
        }
    }

    private static String fitText(String str, int x, int maxX) {
        // Wrapping happens only when the widest line would pass maxX, and it wraps to the room
        // left: x 50 with maxX 206 wraps at 156.
        if (x + measureText(str) > maxX) {
            str = wrapText(str, maxX - x);
        }
        return str;
    }

    // Width of the widest '^'-separated line.
    private static int measureText(String str) {
        int i = 0;
        int lineStart = 0;
        int maxWidth = 0;
        // Text without '^' is measured whole in font 1.
        if (str.indexOf(94) == -1) {
            return stringWidth(str, 1);
        }
        for (; i < str.length(); i++) {
            if (str.charAt(i) == '^' || i == str.length() - 1) {
                String substring = "";
                int end = str.charAt(i) == '^' ? i : i + 1;
                if (lineStart < end) {
                    substring = str.substring(lineStart, end);
                }
                int width = stringWidth(substring, 1);
                if (maxWidth < width) {
                    maxWidth = width;
                }
                lineStart = i + 1;
            }
        }
        return maxWidth;
    }

    private static String wrapText(String str, int maxWidth) {
        int lineStart = 0;
        int lineEnd = 1;
        String result = "";
        int i = 0;
        // single '^' breaks are merged into the running text
        while (i < str.length()) {
            // A lone '^' that is neither first nor last becomes a space, or nothing if a space
            // already sits beside it. Doubled "^^" is kept as a hard break, and i++ steps over the
            // inserted space.
            if (i != 0 && i != str.length() - 1 && str.charAt(i - 1) != '^' && str.charAt(i) == '^'
                    && str.charAt(i + 1) != '^') {
                String before = str.substring(0, i);
                String after = str.substring(i + 1, str.length());
                String separator = "";
                if (str.charAt(i - 1) != ' ' && str.charAt(i + 1) != ' ') {
                    separator = " ";
                    i++;
                }
                str = new StringBuffer().append(before).append(separator).append(after).toString();
                continue;
            }
            i++;
        }
        do {
            // The line grows one character at a time until its width reaches maxWidth or a '^' is
            // reached. The character at the cut, a space or '^', is not copied, because lineStart
            // resumes one past it.
            if (stringWidth(str.substring(lineStart, lineEnd), 1) < maxWidth && str.charAt(lineEnd) != '^') {
                lineEnd++;
            } else {
                if (str.charAt(lineEnd) != '^') {
                    if (str.charAt(lineEnd) == ' ') {
                        lineEnd--;
                    }
                    // step back to the last space of the line
                    for (; lineEnd >= 0 && str.charAt(lineEnd) != ' ' && str.substring(lineStart, lineEnd).indexOf(32) != -1; lineEnd--) {
                    }
                }
                result = new StringBuffer().append(result).append(str.substring(lineStart, lineEnd)).append("^").toString();
                lineStart = lineEnd + 1;
                lineEnd = lineStart + 1;
            }
        } while (lineEnd < str.length());
        return new StringBuffer().append(result).append(str.substring(lineStart, str.length())).toString();
    }

    private static void drawInfoScreen() {
        if (counter == 0) {
            return;
        } else {
            fillScreen(5133);
            drawFramedPanel(16, 35, 172, 130, 4, 7104883, 13816534);
            GameResources.instance.menuSprite.paintFrame(graphics, 27, 0, 49, 53, 0, 0);
            drawLocalizedText(graphics, 154, 104, 53 + colorBytes[1] / 2 - 2, 1, 1, 0);
            int stageIndex = currentLevel[0];
            String name = wrapText(getString(219 + stageIndex), 164);
            drawTextBlock(name, 104, 122, 9, 1, 1, 1, -1);
            if (dialogType == 2) {
                drawLocalizedText(graphics, 46, 104, 158, 1, 1, 1);
            } else if (dialogType == 6) {
                drawLocalizedText(graphics, 44 + GameState.tipIndex, 104, 158, 1, 1, 1);
            } else if (counter < 7) {
                if (labels[0] != null) {
                    drawTextCentered(graphics, new StringBuffer().append(labels[0]).append(" ").append(getString(324)).append(" ").append(labels[1]).toString(), 104, 158, 1, 1, 1);
                }
            } else if ((counter - 7) / 3 < 11) {
                drawTextCentered(graphics, messageTable[0][(counter - 7) / 3], 104, 158, 1, 1, 1);
            }

            drawBar(56, 152, 94, counter, 38);
            if (levelData == null || stageIndex >= levelData.length || levelData[stageIndex] == null) {
                return;
            } else {
                // Sprites are drawn only when the wrapped name takes at most four lines.
                if (countLines(name) <= 4) {
                    for (int i = 0; i < levelData[stageIndex].length; i++) {
                        // Entry layout: byte 0 is the sprite index, bytes 1-2 a short, byte 3 x,
                        // bytes 4-5 y, byte 6 the flip flag and byte 7 a further argument.
                        // Coordinates are rescaled to the 208 screen: x 88 becomes 104, and y 163
                        // becomes 135.
                        SpriteSheet.sprites[levelData[stageIndex][i][0]]
                                .drawWithFlags(graphics, levelData[stageIndex][i][3] * 208 / 176, (readShort(levelData[stageIndex][i], 4) - 53)
                                * 208 / 220 + 31, levelData[stageIndex][i][6] == 1, false, readShort(levelData[stageIndex][i], 1), levelData[stageIndex][i][7]);
                    }
                }
            }

        }
    }

    private static void drawBar(int x, int y, int width, int i, int i2) {
        graphics.setClip(0, 0, 208, 208);
        if (firstRun) {
            graphics.setColor(1515606);
            graphics.fillRect(x, y + 2, width, 1 + (firstRun ? 1 : 0));
            graphics.setColor(16742144);
            // The value is clamped so the fill never exceeds the bar. i2 is a divisor and must not
            // be zero: 15 of 30 on a 96 px bar fills 48 px.
            if (i > i2) {
                i = i2;
            }
            graphics.fillRect(x, y + 2, (i * width) / i2, 1 + (firstRun ? 1 : 0));
            graphics.setColor(13421772);
            graphics.drawRect(x - 2, y, width + 3, 4 + (firstRun ? 1 : 0));
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, 4);
            graphics.setColor(0);
            graphics.drawRect(x, y, width - 1, 3);
            graphics.setColor(16742144);
            if (i > i2) {
                i = i2;
            }
            graphics.fillRect(x + 1, y + 1, ((i * width) / i2) - 2, 2);
        }
    }

    private static void drawButton(int frame, int x, int y, String str, int font, int color, int anchor, boolean z, boolean z2) {
        graphics.setClip(0, 0, 208, 208);
        if (z) {
            GameResources.instance.menuSprite.paintFrame(graphics, frame, 0, x, y, 0, 0);
            GameResources.instance.menuSprite.paintFrame(graphics, 10, 0, x + 29, y + 1, 0, 0);
        } else {
            GameResources.instance.menuSprite.paintFrame(graphics, frame, 0, x + 20, y + 1, 0, 0);
        }
        // Font 1 text sits 3 px below the button top, and other fonts 4 px.
        int i5 = y + (font == 1 ? 3 : 4);
        // Centred text is always placed at x 104, whatever x is.
        if ((anchor & 0x1) != 0) {
            drawTextCentered(graphics, str, 104, i5, font, anchor, color);
        } else {
            drawTextCentered(graphics, str, x, i5, font, anchor, color);
        }
        if (z2) {
            drawPointerArrow(104, i5 - 2, 59, 1, 0);
        }
    }

    private static void drawBanner(int i) {
        String c = getString(i);
        graphics.setClip(0, 60, 208, 31);
        // Steps 0-22: two white lines sweep in from opposite sides at 36 px per step, covering the
        // 208 width by step 6. From step 23 the top line is cut back from the left by 104 px per
        // step.
        if (animStep < 23) {
            graphics.setColor(16777215);
            graphics.drawLine(0, 60 + animOffsetY, animStep * 36, 60 + animOffsetY);
            graphics.drawLine(208 - (animStep * 36), 89 - animOffsetY, 208, 89 - animOffsetY);
        } else {
            graphics.setColor(16777215);
            graphics.drawLine(animOffsetX, 60 + animOffsetY, 208, 60 + animOffsetY);
        }
        if (animStep > 5) {
            // The music starts once, on the first step that the band is filled.
            if (GameState.gameMode == 0 && GameState.matchPhase >= 3 && GameState.matchPhase <= 8 && lastKey != 99 && animStep == 6) {
                playMusic(5);
            }
            graphics.setColor(16753664);
            graphics.fillRect(0, 61 + animOffsetY, 208, 28 - (animOffsetY * 2));
            graphics.setClip(0, 46, 208, 208);
            if (animStep < 17) {
                bannerRenderer.drawFrames(graphics, 0, 148, 46, 0, 0, 0);
            }
            if (animStep < 18) {
                drawTextCentered(graphics, c, 85, 71, 0, 1, 0);
            }
            // Steps 18-22 close the orange band by 3 px at each edge per step; the sprite and the
            // text have already stopped drawing by then.
            if (animStep > 17 && animStep < 23) {
                animOffsetY += 3;
            }
            if (animStep > 22) {
                animOffsetX += 104;
            }
        }
        animStep++;
    }

    private static void drawScoreboard() {
        GameState v;
        if (GameState.matchPhase != 1) {
            // Outside phase 1 the panel height is cut to three quarters before drawing and reset
            // at the end, so the band drawn is 3/4 of the previous reset value: with colorBytes[1]
            // = 10 it is reset to 33 and drawn at 24. When dialogType is 2 the method returns
            // before the reset, so repeated calls keep shrinking it.
            panelHeight = (panelHeight * 3) / 4;
        }
        if (dialogType == 2) {
            return;
        } else {
            graphics.setClip(0, 0, 208, 208);
            drawSweepLines(145, panelHeight, 47, 16753664);
            if (animStep > 5 && animStep < 42) {
                int i = 146 + (panelHeight >> 1);
                i -= GameState.matchPhase == 1 ? 3 : 0;
                drawIcon(graphics, GameState.homeTeamId, 54, i - 5, 0, true, true);
                drawIcon(graphics, GameState.awayTeamId, 141, i - 5, 0, true, true);
                drawTextCentered(graphics, labelTable[GameState.homeTeamId], 46, i, 0, 6, 0);
                drawTextCentered(graphics, labelTable[GameState.awayTeamId], 162, i, 0, 4, 0);
                // while the phase is 1 the other team's score blinks
                if (!(GameState.matchPhase == 1 && GameState.highlightTeamId != GameState.homeTeamId && GameState.phaseTimer % 6 >= 3)) {
                    // hardMode swaps which player's score goes on the left.
                    v = hardMode ? GameState.playerOne : GameState.playerTwo;
                    drawTextCentered(graphics, "" + v.score, 96, i, 0, 6, 0);
                }
                if (!(GameState.matchPhase == 1 && GameState.highlightTeamId != GameState.awayTeamId && GameState.phaseTimer % 6 >= 3)) {
                    v = hardMode ? GameState.playerTwo : GameState.playerOne;
                    drawTextCentered(graphics, "" + v.score, 113, i, 0, 4, 0);
                }
                drawTextCentered(graphics, "-", 104, i, 0, 5, 0);
                if (GameState.matchPhase == 1) {
                    drawTextCentered(graphics, statusText, 104, i + colorBytes[1], 1, 1, 0);
                }
            }
            panelHeight = (colorBytes[1] * 3) + 3;
        }
    }

    private static void showMessage(int ic, int icon) {
        getString(ic);
        drawMessageBox();
    }

    private static void drawMessageBox() {
        drawHud();
        currentText = fitText(currentText, 50, 206);
        countLines(currentText);
        int length = countLines(currentText);
        // Up to three lines use the panel height; longer text gets 10 px per line.
        drawSweepLines(145, length <= 3 ? panelHeight + 3 : length * 10, 35, 16753664);
        if (animStep > 5 && animStep < 30) {
            if (autoPlay) {
                drawRowSelector(0, animStep < 17 ? 3 : 0);
                // At the last animated step auto play ends and the offset goes back to
                // selectableCount.
                if (animStep == 29) {
                    autoPlay = false;
                    selectedEntryOffset = selectableCount;
                }
            } else {
                drawTextBlock(currentText, 50, 150, 9, 1, 0, 0, -1);
            }
            drawCardSlot(5, (141 + panelHeight) - 45);
        }
    }

    private static void drawRowSelector(int icon, int flag) {
        drawIcon(graphics, icon, 50, 156, 0, true, false);
        graphics.setColor(13421772);
        // The number of rows is how far selectedEntryOffset is above freeSlots.
        int centerOffset = selectedEntryOffset - freeSlots;
        for (int i = 0; i < selectedEntryOffset - freeSlots; i++) {
            graphics.setClip(50, 151, 158, panelHeight + 5);
            graphics.setColor(flag == 3 ? 39168 : 16737792);
            // Rows are 8 px apart and centred on y 166: with two rows, i 0 lands at 162 and i 1 at
            // 170.
            int arrowY = 166 + (((i * 2) - centerOffset) + 1) * 8 / 2;
            graphics.fillTriangle(143, arrowY - (flag == 3 ? 0 : 5), 152, arrowY - (flag == 3 ? 0 : 5), 147, arrowY - (flag == 3 ? 5 : 0));
            drawTextCentered(graphics, messageTable[0][cupSeed[(i + flag + 3) - selectedEntryOffset]], 70, 159 + (((i * 2) - centerOffset) + 1) * 8 / 2, 1, 0, flag == 3 ? 1 : 0);
        }
    }

    private static void drawSlotBar(int slots, int borderWidth, int startColorIdx, int col) {
        int slotColor = startColorIdx == 0 ? 255 : 16776960;
        int colorStep = startColorIdx == 0 ? 6144 : -6144;
        graphics.setClip(slots - 1, borderWidth - 1, 63, 7);
        // Ten 5 px cells sit 6 px apart. The first col cells are filled, with the colour stepping
        // by 6144 per cell, upward or downward depending on startColorIdx.
        for (int slot = 0; slot < 10; slot++) {
            if (slot < col) {
                graphics.setColor(slotColor + (slot * colorStep));
                graphics.fillRect(slots + (slot * 6), borderWidth, 5, 5);
            }
            graphics.setColor(0);
            graphics.drawLine(slots + (slot * 6), borderWidth, slots + (slot * 6), borderWidth + 5 - 1);
            graphics.drawLine((slots + (slot * 6)) + 5, borderWidth, (slots + (slot * 6)) + 5, borderWidth + 5 - 1);
        }
        graphics.setColor(0);
        graphics.drawLine((slots + 61) - 1, borderWidth - 1, (slots + 61) - 1, borderWidth + 5);
        graphics.drawRect(slots - 1, borderWidth - 1, 60, 6);
        graphics.setClip(0, 0, 208, 208);
    }

    private static void drawRowList(Graphics graphics, int x, int y, int count, int highlighted, int[] labelIds) {
        int frameCount = GameResources.instance.menuSprite.getFrameCount(4);
        graphics.setClip(0, 0, 208, 208);
        // Screen 101 shows a seven-row window starting at scrollOffset; other screens draw all
        // count rows.
        for (int row = screenId == 101 ? scrollOffset : 0; row < (screenId == 101 ? scrollOffset + 7 : count); row++) {
            // When dirty, row 3 of screen 101 is skipped without advancing y, so the rows below
            // move up.
            if (!dirty || screenId != 101 || row != 3) {
                int textY = y + colorBytes[1] / 3 + 2;
                if (row == selectedIndex) {
                    // The selected row animates one frame every two counter ticks.
                    GameResources.instance.menuSprite.paintFrame(graphics, 4, (counter >> 1) % frameCount, x - 16, y, 0, 0);
                } else if (screenId == 101 && row == 3) {
                    GameResources.instance.menuSprite.paintFrame(graphics, 5, 0, x - 16, y, 0, 0);
                } else {
                    GameResources.instance.menuSprite.paintFrame(graphics, 2, 0, x - 16, y, 0, 0);
                }
                drawLocalizedText(graphics, labelIds[row], x, textY, 1, 0, highlighted == row ? 0 : 0);
                boolean bConnected = screenId == 101 && row == 3;
                if (bConnected && !blinkDisabled) {
                    // The indicator shows the pixel animation for 4 of every 7 ticks and the arrow
                    // image for the rest.
                    if (animTick % 7L < 4L) {
                        SpriteSheet.drawPixels2(graphics, animFrames, 0, animFrameIndex, x + comboCount + 105, textY - 1, animFrameIndex, animFrameCount, true);
                    } else {
                        graphics.setClip(x + comboCount + 105, textY - 1, 21, 12);
                        graphics.drawImage(arrowImage, 0, 0, 0);
                    }
                }
                y += 19;
            }
        }
        lastCursorRow = selectedIndex;
    }

    /**
     * Draws an octagonal outline with corners cut by size, each edge doubled by a parallel line
     * one pixel out. The colour is left at 5525841 with the full-screen clip on return.
     */
    private static void drawFrame(int x, int y, int width, int height, int size, int color) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(color);
        graphics.drawLine(x + size, y, x + width, y);
        graphics.drawLine(x + size + 1, y - 1, (x + width) - 1, y - 1);
        graphics.drawLine(x + size, y, x, y + size);
        graphics.drawLine((x + size) - 1, y, x, (y + size) - 1);
        graphics.drawLine(x, y + size, x, y + height);
        graphics.drawLine(x - 1, (y + size) + 1, x - 1, (y + height) - 1);
        graphics.drawLine(x, y + height, x + size, (y + size) + height);
        graphics.drawLine(x, (y + height) + 1, (x + size) - 1, (y + size) + height);
        graphics.drawLine(x + width, y, (x + width) + size, y + size);
        graphics.drawLine(x + width + 1, y, (x + width) + size, (y + size) - 1);
        graphics.drawLine((x + width) + size, y + size, (x + width) + size, y + height);
        graphics.drawLine((x + width) + size + 1, (y + size) + 1, (x + width) + size + 1, (y + height) - 1);
        graphics.drawLine((x + width) + size, y + height, x + width, (y + height) + size);
        graphics.drawLine((x + width) + size, (y + height) + 1, (x + width) + 1, (y + height) + size);
        graphics.drawLine(x + size, (y + height) + size, x + width, (y + height) + size);
        graphics.drawLine((x + size) + 1, ((y + height) + size) + 1, (x + width) - 1, ((y + height) + size) + 1);
        graphics.setColor(5525841);
        graphics.setClip(0, 0, 208, 208);
    }
    public static long timestamp = 0L;
    public static int stage = 0;
    public static byte[][] rowBuffers;
    public static int phase;
    private static Image leftIconSelected;
    public static boolean autoScroll = true;
    public static int gameSpeed = 0;
    public static int[][] polyX = new int[3][6];
    public static int[][] polyY = new int[3][6];
    // sin 30 and cos 30 in 8.8 fixed point
    private static int sinScale = 128;
    private static int cosScale = 222;
    public static int optionX = 0;
    public static int optionY = 0;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int slotOffset;
    public static int buildingCount;
    public static int commandCount;
    public static int panelX;
    public static int elapsedTime;
    public static byte[][] playerStats;
    private static int difficultyTier;

    private static void drawBeveledBox(int x, int y, int width, int height, int radius, int color, boolean inset) {
        if (inset) {
            x += 4;
            y += 4;
            width -= 8;
            height -= 8;
        }
        graphics.setClip(0,0,208,208);
        graphics.setColor(color);
        // The body extends to x+width+radius and y+height+radius, so the outer size is
        // width+radius by height+radius, with diagonally cut corners.
        graphics.fillRect(x+radius, y, width-radius, height+radius);
        graphics.fillRect(x, y+radius, width+radius, height-radius);
        graphics.fillTriangle(x + radius, y, x, y + radius, x + radius, y + radius);
        graphics.fillTriangle(x, y+height, x+radius, y+height, x+radius, y+height+radius);
        graphics.fillTriangle(x+width, y, x+width, y+radius, x+width+radius, y+radius);
        graphics.fillTriangle(x+width, y+height+radius, x+width, y+height, x+width+radius, y+height);

        graphics.drawLine(x+radius, y, x+width, y);
        // Each edge gets a second line one pixel outside the first, which thickens the border.
        graphics.drawLine(x+radius+1, y-1, x+width-1, y-1);
        graphics.drawLine(x+radius, y, x, y+radius);
        graphics.drawLine(x+radius-1, y, x, y+radius-1);
        graphics.drawLine(x, y+radius, x, y+height);
        graphics.drawLine(x-1, y+radius+1, x-1, y+height-1);
        graphics.drawLine(x, y+height, x+radius, y+radius+height);
        graphics.drawLine(x, y+height+1, x+radius-1, y+radius+height);

        graphics.drawLine(x+width, y, x+width+radius, y+radius);
        graphics.drawLine(x+width+1, y, x+width+radius, y+radius-1);
        graphics.drawLine(x+width+radius, y+radius, x+width+radius, y+height);
        graphics.drawLine(x+width+radius+1, y+radius+1, x+width+radius+1, y+height-1);
        graphics.drawLine(x+width+radius, y+height, x+width, y+height+radius);
        graphics.drawLine(x+width+radius, y+height+1, x+width+1, y+height+radius);

        graphics.drawLine(x+radius, y+height+radius, x+width, y+height+radius);
        graphics.drawLine(x+radius+1, y+height+radius+1, x+width-1, y+height+radius+1);
        // Leaves this colour and a full-screen clip set for whatever draws next.
        graphics.setColor(0x545151);
        graphics.setClip(0,0,208,208);
    }

    private static void drawSpokeFigure(int x, int y, int len, boolean flip) {
        int[] row = polyX[0];
        polyX[0][3] = x;
        row[0] = x;
        polyY[0][0] = y-len;
        // This builds a hexagon at 30° steps, e.g. len 40 gives x ±34 (40*222>>8) and y ±20
        // (40*128>>8). Vertices run clockwise from the top: 0 top, 3 bottom.
        polyX[0][1] = polyX[0][2] = x+(len*cosScale>>8);
        polyY[0][1] = polyY[0][5] = y-(len*sinScale>>8);
        polyY[0][2] = polyY[0][4] = y+(len*sinScale>>8);
        polyY[0][3] = y+len;
        polyX[0][4] = polyX[0][5] = x-(len*cosScale>>8);

        drawLocalizedText(graphics, 82+(flip? 2:0), polyX[0][0], polyY[0][0]-colorBytes[1]+fontOffsets[1], 1, 1, 1);
        drawLocalizedText(graphics, 80, polyX[0][0]+38-4, polyY[0][1]-colorBytes[1], 1, 2, 1);
        drawLocalizedText(graphics, 331, polyX[0][0]+38-4, polyY[0][2]+(colorBytes[1]>>1), 1, 2, 1);
        drawLocalizedText(graphics, 83, polyX[0][3], polyY[0][3], 1, 1, 1);
        drawLocalizedText(graphics, 332, polyX[0][0]-38+4, polyY[0][4]+(colorBytes[1]>>1), 1, 0, 1);
        drawLocalizedText(graphics, 81 + (flip ? 0 : 4), polyX[0][0] - 38 + 4, polyY[0][5] - colorBytes[1], 1, 0, 1);

        graphics.setColor(0x6B6973);
        graphics.setClip(0,0,208,208);
        // Draws a fan from vertex 0: four triangles cover the hexagon.
        for (int k = 1; k < polyX[0].length-1; k++) graphics.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][k], polyY[0][k], polyX[0][k+1], polyY[0][k+1]);
        graphics.setColor(0xBFC1BF);
        // Only k 0..2 is used, so each pair k, k+3 is joined once, giving the three diagonals
        // through the centre.
        for (int k = 0; k < polyX[0].length>>1; k++) graphics.drawLine(polyX[0][k], polyY[0][k], polyX[0][k+3], polyY[0][k+3]);
    }

    private static void drawPolygonShape(int cx, int cy, int scale, byte[] data, int offset, int row, int outline) {
        drawShadedShape(cx, cy, scale, data, offset, row, outline, 0xFF6C0C);
    }

    private static void drawShadedShape(int cx, int cy, int scale, byte[] data, int offset, int row, int outline, int fill) {
        Object placeholder = null;
        byte[] map;
        // This compares references, so only the actual playerStats rows use indexMapA. A copied
        // array, such as the merged one in drawBlendedShape, uses indexMapB.
        if (data != playerStats[0] && data != playerStats[1]) map = indexMapB;
        else map = indexMapA;

        byte v1 = data[map[0]+offset];
        byte v2 = data[map[1]+offset];
        byte v3 = data[map[2]+offset];
        byte v4 = data[map[3]+offset];
        byte v5 = data[map[4]+offset];
        byte v6 = data[map[5]+offset];

        polyX[row][0] = cx;
        // Each spoke has length (4-v)*scale, so 4 collapses it to the centre and 0 gives the full
        // length. Values above 4 flip the vertex through the centre.
        polyY[row][0] = cy-(4-v1)*scale;
        polyX[row][1] = cx+((4-v4)*scale*cosScale>>8);
        polyY[row][1] = cy-((4-v4)*scale*sinScale>>8);
        polyX[row][2] = cx+((4-v5)*scale*cosScale>>8);
        polyY[row][2] = cy+((4-v5)*scale*sinScale>>8);
        polyX[row][3] = cx;
        polyY[row][3] = cy+(4-v2)*scale;
        polyX[row][4] = cx-((4-v6)*scale*cosScale>>8);
        polyY[row][4] = cy+((4-v6)*scale*sinScale>>8);
        polyX[row][5] = cx-((4-v3)*scale*cosScale>>8);
        polyY[row][5] = cy-((4-v3)*scale*sinScale>>8);

        graphics.setColor(fill);
        for (int k = 1; k < polyX[0].length-1; k++) graphics.fillTriangle(polyX[row][0], polyY[row][0], polyX[row][k], polyY[row][k], polyX[row][k+1], polyY[row][k+1]);
        graphics.setColor(0x95D67F);
        for (int k = 0; k < polyX[row].length; k++) graphics.drawLine(polyX[row][k], polyY[row][k], cx, cy);
        graphics.setColor(outline);
        // The modulo wraps vertex 5 back to vertex 0, which closes the outline.
        for (int k = 0; k < polyX[0].length; k++) graphics.drawLine(polyX[row][k%polyX[0].length], polyY[row][k%polyX[0].length], polyX[row][(k+1)%polyX[0].length], polyY[row][(k+1)%polyX[0].length]);
    }

    private static void drawMarker(int x, int y, int fillColor, int lineColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x,y,3,3);
        graphics.setColor(lineColor);
        graphics.drawLine(x-1,y,x-1,y+2);
        graphics.drawLine(x+3,y,x+3,y+2);
        graphics.drawLine(x,y-1,x+2,y-1);
        graphics.drawLine(x,y+3,x+2,y+3);
    }

    private static void drawBlendedShape(int cx, int cy, int scale, byte[] first, byte[] second, int offA, int offB) {
        int i;
        byte[] merged = new byte[12];
        // Takes the element-wise maximum of 12 bytes. Both arrays need 12 bytes past their
        // offsets.
        for (i = 0; i < 12; i++) merged[i] = first[i + offA] < second[i + offB] ? second[i + offB] : first[i + offA];
        // This overwrites row 0 of polyX/polyY, the same row drawSpokeFigure uses.
        drawShadedShape(cx, cy, scale, merged, 0, 0, 0xFFFFFF, 0x8C8CBF);
        graphics.setColor(0xC37D28);
    }

    public static int abs(int v) {
        // Integer.MIN_VALUE has no positive counterpart and comes back negative.
        if (v < 0) return -v;
        return v;
    }

    private static void drawScrollingLine(int target, int lineY, int start, int len1, int len2) {
        // Phase one slides the line in from the right while animStep-start is in 0..len1. Each
        // step moves it (208-target)>>1 px, e.g. 80 for target 48.
        if (animStep - start < len1+1 && animStep - start >= 0) {
            graphics.setClip(0, lineY-1, 208, 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(208-animOffsetX, lineY, 208-animOffsetX+70, lineY);
            if (208-animOffsetX-1 > target) animOffsetX += 208-target>>1;
        } else if (animStep - start > len1+1 && animStep - start < len1+3) {
            animOffsetX = target;
        } else if (animStep - start < len1+len2+1 && animStep - start >= len2) {
            graphics.setClip(0, lineY-1, 208, 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(animOffsetX, lineY, animOffsetX+70, lineY);
            if (animOffsetX < 208) animOffsetX += 208-target>>1;
        }
        // animStep is shared, so each animation call in a frame advances it.
        animStep++;
    }

    private static void drawSweepLines(int top, int h, int start, int color) {
        if (animStep > start+20) return;
        // Per-frame closing step: h/8, e.g. 10 for h = 80.
        int step = (h>>1)/4;
        graphics.setClip(0, top, 208, h+1);
        graphics.setColor(0);
        if (animStep < start) {
            // Before start, two lines grow from opposite sides at 36 px per frame and cross the
            // 208 px width in about six frames.
            graphics.drawLine(0, top+animOffsetY, animStep*36, top+animOffsetY);
            graphics.drawLine(208-animStep*36, top+h-animOffsetY, 208, top+h-animOffsetY);
        } else {
            graphics.drawLine(animOffsetX, top+h/2, 208, top+h/2);
        }
        if (animStep > 5) {
            graphics.setColor(color);
            graphics.fillRect(0, top+1+animOffsetY, 208, h-1-animOffsetY*2);
            if (animStep > start-6 && animStep < start) {
                // Only in the five frames before start does the fill shrink by 2*step per frame.
                animOffsetY += step;
            }
            // The midline moves 104 px per frame, so it leaves the screen two frames after start.
            if (animStep > start) animOffsetX += 104;
        }
        animStep++;
    }

    private static void setGeometry(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        // The far edge is inset 30 px on each side (width w-60), and the near edge spans the full
        // width at y+h-5. The field names do not match these roles.
        loadStep = boxX+30;
        slotOffset = boxY;
        buildingCount = boxWidth-60;
        commandCount = boxX;
        panelX = boxY+boxHeight-5;
        elapsedTime = boxWidth;
    }

    private static void drawItems() {
        for (int i = 0; i < 11; i++) {
            Actor actor;
            int kind = (actor = Game.players[0].actors[i]).kind;
            // Shifts bind looser than +, so this is -((posY+16)/2-16)*32, e.g. posY 48 gives -512.
            projectPoint(0, -(-16+(actor.posY+16)/2 << 5), actor.posX << 5);
            // Position and kind come from players[0], while visibility uses activePlayer's status.
            if (Game.activePlayer.actors[i].status == 0)
                drawOption(optionX, optionY, kind, i == selectedIndex && (!autoScroll || dirty4));
        }
    }

    // Maps a point onto the trapezoid set up by setGeometry; the result goes to optionX/optionY.
    private static void projectPoint(int sel, int y, int scale) {
        int adjusted;
        // On screenMode 4, every index but Game.activeIndex is mirrored, so 528 lands on the top
        // edge instead of the bottom.
        if (sel == Game.activeIndex || screenMode != 4) adjusted = y;
        else adjusted = 528-y;

        // Maps adjusted 0..528 onto 0..(panelX-slotOffset), e.g. a 100 px tall trapezoid gives t =
        // 50 for 264. The divisions need boxHeight above 5, or panelX equals slotOffset.
        int t = adjusted*(panelX-slotOffset)*2/1056;
        // Row width is interpolated from buildingCount at the top to elapsedTime at the bottom,
        // then scaled by scale/672 and centred on boxX+boxWidth/2. A scale of ±336 reaches the
        // edges of that row.
        optionX = (scale*((elapsedTime*t+buildingCount*(panelX-slotOffset-t))/(panelX-slotOffset))*2/672>>1)+(boxWidth>>1)+boxX;
        optionY = slotOffset+t;
    }

    private static void drawPanel(int index, int clipX, int clipY, int clipW, int clipH) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        if (leftIconSelected != null && screenMode == 4) {
            Assets.hudPanel.sprite.drawRegion(graphics, 27, 0, 94, 27, 0, 0);
            drawTextCentered(graphics,labels[index], 114, 30, 1, 0, 0);
            drawIcon(graphics, index, 98, 28, 0, true, false);
        }
        graphics.setColor(0xFFFFFF);
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawLine(loadStep, slotOffset, loadStep+buildingCount, slotOffset);
        graphics.drawLine(commandCount, panelX, commandCount+elapsedTime, panelX);
        graphics.drawLine(loadStep, slotOffset, commandCount, panelX);
        graphics.drawLine(loadStep+buildingCount, slotOffset, commandCount+elapsedTime, panelX);
        projectPoint(index, 466, -84);
        int ox = optionX;
        int oy = optionY;
        projectPoint(index, 528, -84);
        // After the mirroring, y = 528 falls on panelX for the active side and on slotOffset for
        // the other, so the line reaches the matching edge.
        graphics.drawLine(ox, oy, optionX, index == Game.activeIndex ? panelX : slotOffset);
        projectPoint(index, 466, 84);
        graphics.drawLine(ox, oy, optionX, optionY);
        int bx2 = optionX;
        int by2 = optionY;
        projectPoint(index, 528, 84);
        graphics.drawLine(bx2, by2, optionX, index == Game.activeIndex ? panelX : slotOffset);
        projectPoint(index, 360, -177);
        int tx = optionX;
        int ty = optionY;
        if (index == Game.activeIndex) {
            graphics.drawArc(tx+25, ty-5, ((boxWidth>>1)+boxX-tx-25)*2, 10, 0, 180);
        } else {
            graphics.drawArc(tx+18, ty-5, ((boxWidth>>1)+boxX-tx-18)*2, 10, 0, -180);
        }
        projectPoint(index, 528, -177);
        graphics.drawLine(tx, ty, optionX, index == Game.activeIndex ? panelX : slotOffset);
        projectPoint(index, 360, 177);
        graphics.drawLine(tx, ty, optionX, optionY);
        int ux = optionX;
        int uy = optionY;
        projectPoint(index, 528, 177);
        graphics.drawLine(ux, uy, optionX, index == Game.activeIndex ? panelX : slotOffset);
        if (index == Game.activeIndex) graphics.drawArc((boxWidth>>1)+boxX-20, slotOffset-10, 40, 20, 0, -180);
        else graphics.drawArc((boxWidth>>1)+boxX-30, panelX-15, 60, 30, 0, 180);
    }

    private static void drawOverlay() {
        if (!dirty4 && changed) {
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0,0,208,208);
            graphics.drawImage(arrowImage, 0,0,0);
        }
    }

    private static void drawBackdrop2() {
        graphics.setClip(0,28,208,152);
        graphics.setColor(0xD7EBB0);
        graphics.fillRect(0,28,208,152);
        graphics.setColor(0xE3F1B0);
        graphics.fillRect(0,48,208,112);
        if (animFrame > 48) {
            graphics.setColor(0xFF6200);
            graphics.drawLine(0,28,208,28);
            graphics.drawLine(0,179,208,179);
            graphics.setColor(0);
            graphics.drawLine(0,29,208,29);
            graphics.drawLine(0,180,208,180);
        }

        // Bobs the text ±2 px, with one step every 2 frames and a period of 16 frames.
        byte[] wave = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
        // The title shows for frames 9..43, the border after frame 48, and string 217 after frame
        // 55.
        if(animFrame < 44 && animFrame >= 9) {
            drawUnitPanel(difficultyTier, 0);
            textWidth(new StringBuffer().append(getString(32+difficultyTier)).append(getString(351)).toString(), 104 + wave[(animFrame/2) % 8], 55, 10, 1, 1, 0, -1);
        }
        if (animFrame > 55) showStringAt(217,28);

        animFrame++;
    }

    public static void resetScroll() {
        animStep = 0;
        animOffsetX = 0;
        animOffsetY = 0;
    }

    /**
     * Replaces only the first occurrence of c. If c is absent, s is returned unchanged.
     */
    public static String replaceFirst(String s, char c, String r) {
        StringBuffer buffer = new StringBuffer(s);
        int indexOf;
        if ((indexOf = s.indexOf(c)) != -1) {
            buffer.deleteCharAt(indexOf);
            return buffer.insert(indexOf, r).toString();
        }
        return s;
    }

    public static String replaceFirst(int key, char c, String r) {
        return replaceFirst(getString(key), c, r);
    }

    public static String replaceFirst(String s, char c, int key) {
        return replaceFirst(s, c, getString(key));
    }

    public static String replaceFirst(int key, char c, int key2) {
        return replaceFirst(getString(key), c, getString(key2));
    }

    private static void drawFramedPanel(int x, int y, int w, int h, int radius, int frameColor, int fillColor) {
        drawFrame(x, y, w, h, radius, frameColor);
        drawBeveledBox(x, y, w, h, radius, fillColor, true);
    }

    private static int cursorRow2;
    private static int col;
    private static int lastCol;
    private static int maxCol;
    private static int[] frameOffsets = new int[4];

    public static int gameState;
    private static int typeIndex;
    private static boolean dirty2;
    private static int levelType;

    private static boolean dirty3 = false;
    private static int returnCode = 101;

    public static int hoverIndex = -1;
    public static boolean changed2 = false;
    /**
     * Reading a static field through a null cast is legal Java and never dereferences the null, so
     * this is simply the value of freeSlots, 3, which is already set because it is declared
     * earlier.
     */
    public static int defaultPosition = ((GameLoop) (null)).freeSlots;
    private static int cooldown = 0;
    private static int messageId;
    private static boolean needsRedraw;
    private static int animTick2;
    private static int colCounter;
    private static int moveCount2;
    private static int durationIndex = 1;
    private static int phaseCounter = 0;
    public static boolean isDemo = false;
    private static int hintCount = 0;
    public static int cursorSlot;
    private static int difficulty3 = 2;
    public static int cursorCol = 5;
    public static int cursorRow = 5;
    public static String[] namesList = new String[2];
    private static int cursorSlot2 = 0;
    private static boolean changedNext = false;

    private static int[] menuItems;
    public static int centerX;
    public static boolean exitRequested;
    public static int frameBase = 0;
    public static int layoutMode = 2;
    private static boolean bannerShown;
    private static boolean cheatsUnlocked = false;
    public static int bufferLimit = 67584;

    public static int animFrame2;
    public static int queueHead;
    public static int queueTail;
    public static int replayHead;
    public static boolean replaying;
    public static short[][] hitCounts;
    private static int callCount;
    private static byte[] armyData;
    private static String[] itemNames;
    public static byte[] cardData;

    public static int colorIndex;
    private static int roundCount;
    private static int cursorStep;
    private static int playerSide;
    private static int boardSize;
    private static boolean confirmFlag;
    private static boolean canSwap;
    private static boolean showHeroes;
    private static int selectedSlot;
    private static int bonusValue;
    private static boolean allowSpecial;
    private static boolean hasAlly;
    private static byte[] loadedBuffer;
    private static byte[] levelTable;

    /**
     * Draws the menu or screen for gameState and reads its keys, once per call. Most states
     * repaint their static parts only while changed is set, then clear changed and call endFrame.
     */
    private static void drawCurrentMenu() {
        System.out.println("menuStatus " + gameState);
        switch (gameState) {
            case 3: {
                int endgame = lastKey == 99 ? 1 : 0;
                // The short menu is used at endgame, at any phase other than 0, in dialog types 2
                // and 6, or when phase is 9 and the round is over.
                int fewerOptions = endgame == 0 && Match.phase == 0 && dialogType != 2 && dialogType != 6
                        && (Match.phase != 9 || !isRoundOver()) ? 0 : 1;

                // This row count has to match the menuItems chosen below. The game-over menu uses
                // altMenu, and the short menu drops three rows from normalMenu.
                int attacnum1 = gameOverFlag ? altMenu.length : fewerOptions != 0 ? normalMenu.length - 3 : normalMenu.length;
                // The full background is repainted only when changed is set. The game-over view
                // shows the queued commands instead of the tile window.
                if (changed) {
                    if (gameOverFlag) {
                        drawQueuedCommands();
                    } else {
                        refreshTileWindow(cameraX, cameraY);
                        drawSprites();
                        drawCommandPanel();
                    }
                    drawPreview(true);
                }

                if (gameOverFlag) {
                    menuItems = new int[]{
                        99, 104, 105
                    };
                } else if (fewerOptions != 0) {
                    menuItems = new int[]{
                        99, 103, 104, 105
                    };
                } else {
                    menuItems = new int[]{
                        99, 101, 102, 100, 103, 104, 105
                    };
                }
                drawRowList(graphics, 35, 49, attacnum1, selectedIndex, menuItems);
                if (dialogType != 6 && dialogType != 2) {
                    // The score bar is hidden in dialog types 2 and 6.
                    String scoreLine = labels[0] + " " + Match.firstTeam.goals + ":" + Match.secondTeam.goals + " " + labels[1];
                    graphics.setColor(4766212);
                    graphics.fillRect(0, 25, 208, colorBytes[1] + 5);
                    drawTextCentered(graphics, scoreLine, 20, 25 + (colorBytes[1] + 5) / 2, 1, 4, 1);
                }
                softill(155, !gameOverFlag, true);
                changed = false;
                selectedIndex = stepWrapped(1, 16, selectedIndex, attacnum1, true);
                int subid = selectedIndex;
                // The short menu leaves out the three full-menu rows 101, 102 and 100, so any row
                // after row 0 is shifted by 3 to index normalMenu. For example, short row 1
                // becomes subid 4, which is the 103 entry.
                if (fewerOptions != 0 && !gameOverFlag && subid > 0) {
                    // skip the rows left out of the short menu
                    subid += 3;
                }
                if (isKeyPressed(8448)) {
                    // When not in game over, row 0 switches to state 4; every other choice
                    // switches to state 2.
                    setState(subid == 0 && !gameOverFlag ? 4 : 2);
                    if (subid == 0) {
                        if (gameOverFlag) {
                            drawQueuedCommands();
                            setGameState(50);
                            gameOverFlag = false;
                        } else {
                            dirty4 = false;
                        }
                        // Row 0 empties every cached entry of layer 1, marks its map slots -1 and
                        // sets its size to 20 before leaving the menu.
                        for (int i = 0; i < SpriteSheet.layerCache[1].length; i++) {
                            SpriteSheet.layerCache[1][i] = null;
                        }
                        for (int i = 0; i < SpriteSheet.layerMap[1].length; i++) {
                            SpriteSheet.layerMap[1][i] = -1;
                        }
                        SpriteSheet.layerSizes[1] = 20;
                        break;
                    }
                    setGameState(gameOverFlag ? altMenu[subid] : normalMenu[subid]);
                    // Full-menu rows 5 and 6 store 0 or 1 in cursorSlot2. In the game-over menu,
                    // cursorSlot2 is subid - 1. State 124 reads it as softill(104 + cursorSlot2).
                    if (subid == 5 || subid == 6) {
                        cursorSlot2 = subid - 5;
                    }
                    if (gameOverFlag) {
                        cursorSlot2 = subid - 1;
                    }
                    break;
                }
                if (isKeyPressed(4096) && !gameOverFlag) {
                    setState(4);
                    dirty4 = false;
                }
                break;
            }
            case 50:
                playbackQueuedFrame();
                if (isKeyPressed(256)) {
                    replaying = !replaying;
                }
                // Replay is left on key 8192, or on key 256 once the end of the queue is reached.
                // At the end, the toggle above is overridden and replaying is set back to true.
                if (isKeyPressed(8192) || replayHead == queueTail && isKeyPressed(256)) {
                    replaying = true;
                    exitRequested = true;
                    Match.resumed = true;
                    setState(4);
                } else {
                    softill2(128, false);
                    if (animTick2 % 10 < 5) {
                        drawTextCentered(graphics, getString(334), 5, 8, 0, 0, 0);
                    }
                    for (int side = 0; side < 2; side++) {
                        // Holding the left-side or right-side key lights that arrow and stops
                        // automatic replay for this frame.
                        if ((isKeyPressed(64) || isKeyHeld(64)) && side == 0 || (isKeyPressed(4) || isKeyHeld(4)) && side == 1) {
                            graphics.setColor(0xfbcf02);
                            replaying = false;
                        } else {
                            graphics.setColor(0xffffff);
                        }
                        drawTextCentered(graphics, side == 0 ? "4" : "6", side == 0 ? 75 : 145, 201, 1, 0, 0);
                        graphics.setClip(0, 0, 208, 208);
                        graphics.fillRect(side == 0 ? 90 : 132, 199, 2, 8);
                        graphics.fillTriangle(side == 0 ? 90 : 134, 199, side == 0 ? 82 : 142, 203, side == 0 ? 90 : 134, 207);
                    }

                    graphics.setColor(0xffffff);
                    graphics.drawRect(94, 200, 36, 5);
                    graphics.setColor(0xe48c06);
                    // Replay progress over a ring buffer of 1290 entries. When the read position
                    // has wrapped past the end, 1290 is added back. For example, with queueHead
                    // 1200, replayHead 50 and queueTail 100, played is 140, total is 190, and the
                    // bar is 35*140/190 = 25 pixels wide.
                    int played = replayHead - queueHead;
                    int total = queueTail - queueHead;
                    if (played < 0) {
                        played = replayHead + 1290 - queueHead;
                    }
                    // The test is <= rather than < so that an equal head and tail counts as a full
                    // 1290 entries. The division below therefore never sees zero.
                    if (total <= 0) {
                        total = queueTail + 1290 - queueHead;
                    }
                    graphics.fillRect(95, 201, 35 * played / total, 4);

                    // At the end of the queue a stop square is shown. Otherwise the pause or play
                    // glyph blinks, 5 frames on and 5 off.
                    if (replayHead == queueTail) {
                        graphics.fillRect(160, 199, 8, 8);
                    } else if (animTick2 % 10 < 5) {
                        if (replaying) {
                            graphics.fillRect(160, 199, 4, 8);
                            graphics.fillRect(166, 199, 4, 8);
                        } else {
                            graphics.fillTriangle(161, 198, 169, 202, 161, 206);
                        }
                    }
                    drawTextCentered(graphics, "5", 175, 201, 1, 0, 0);
                }
                break;
            case 51:
                if (changed) {
                    drawPreview(false);
                    drawCommandPanel();
                    difficulty = 0;

                    if (hoverIndex != -1) {
                        int offset1 = selectedIndex * 12;
                        int offset2 = hoverIndex * 12;
                        for (int stat = 0; stat < 6; stat++) {
                            // Each card is a 12-byte record in cardData, and indexMapB gives the
                            // offsets of its six compared stats. Bit stat is set when the selected
                            // card is lower than the hovered card on that stat.
                            if (cardData[offset1 + indexMapB[stat]] < cardData[offset2 + indexMapB[stat]]) {
                                difficulty |= (byte) (1 << stat);
                            }
                        }
                    }
                    if (!dirty4) {
                        drawOverlay();
                    } else {
                        graphics.setColor(112, 139, 66);
                        graphics.setClip(0, 0, 208, 208);
                        graphics.fillRect(0, 0, 208, 208);
                    }
                } else if (!dirty4) {
                    // Only the three arrow regions are repainted from arrowImage when nothing else
                    // changed. The clip is widened back to the full 208x208 afterwards so that
                    // later drawing is not cut.
                    graphics.setClip(58, 37, 13, 10);
                    graphics.drawImage(arrowImage, 0, 0, 0);
                    graphics.setClip(160, 10, 33, 35);
                    graphics.drawImage(arrowImage, 0, 0, 0);
                    graphics.setClip(59, 190, 12, 11);
                    graphics.drawImage(arrowImage, 0, 0, 0);
                    graphics.setClip(0, 0, 208, 208);
                } else {
                    graphics.setColor(112, 139, 66);
                    graphics.setClip(58, 37, 13, 10);
                    graphics.fillRect(58, 37, 13, 10);
                    graphics.setClip(160, 10, 33, 35);
                    graphics.fillRect(160, 10, 33, 35);
                    graphics.setClip(59, 190, 12, 11);
                    graphics.fillRect(59, 190, 12, 11);
                    graphics.setClip(0, 0, 208, 208);
                }
                sub();
                softill(11, true, !dirty4 ? true : false);

                // A redraw requested during this frame through changedNext carries over to the
                // next frame, and is then consumed.
                changed = changedNext;
                changedNext = false;
                endFrame();
                break;
            case 101: {
                // Music starts on tick 1 of this state while running is set. With hasMorale set,
                // running is cleared so the music starts only once.
                if (animTick2 == 1 && running) {
                    playMusic(10);
                    if (hasMorale) {
                        running = false;
                    }
                }
                drawPreview(false);
                drawOverlay();
                menuItems = new int[]{
                    21, 31, 25, 27, 26, 28, 29
                };
                drawRowList(graphics, 58, 35, 7, selectedIndex, menuItems);
                drawLabel(186, 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(0, false, true);
                changed = false;
                endFrame();
                updateCheatMode();
                break;
            }
            case 102: {
                drawPreview(false);
                drawOverlay();
                // Any glyphSet other than 0, or arriving from state 120, shows only the first 2
                // options.
                int rowCount = glyphSet == 0 ? 7 : 2;
                if (returnCode == 120) {
                    rowCount = 2;
                }
                menuItems = new int[]{
                    50, 51, 52, 53, 54, 55, 56
                };
                // This centres the panel on y = 93. For example, 7 rows give top 37 and a height
                // of 131.
                int top = 93 - (rowCount << 3);
                if (changed) {
                    drawFramedPanel(20, top, 164, rowCount * 18 + 5, 3, 7104883, 16777215);
                }
                for (int row = 0; row < rowCount; row++) {
                    int rowY = top + 7 + row * 18;
                    // On frames without a full redraw, only the selected row is repainted, so its
                    // previous highlight must be covered by the row graphics.
                    if (row == selectedIndex) {
                        Actor.menuActor.sprite.drawAt(graphics, 12, 0, 29, rowY, 0, 0);
                        drawPointerArrow(141, rowY + 1, 28, 1, 0);
                    } else if (changed) {
                        Actor.menuActor.sprite.drawAt(graphics, 11, 0, 29, rowY, 0, 0);
                    }
                    if (changed || row == selectedIndex) {
                        Actor.menuActor.sprite.drawAt(graphics, 8, 0, 113, rowY + 1, 0, 0);
                        drawTextCentered(graphics, getString(menuItems[row]), 34, top + 10 + row * 18, 1, 0, row != selectedIndex ? 1 : 0);
                        String value = "";
                        switch (row) {
                            case 0:
                                value = "" + durations[durationIndex] + " min";
                                break;

                            case 1:
                                value = getString(63 + colorIndex);
                                break;

                            case 2:
                                value = getString(142 + hintCount);
                                break;

                            case 3:
                                // Ternary binds looser than +, so this is 58 + difficulty2. The
                                // top value of each option, 2 here and 3, 2, 4 below, shares
                                // string 57.
                                value = getString(difficulty2 == 2 ? 57 : 58 + difficulty2);
                                break;

                            case 4:
                                // difficultyLevel runs 0..3 (4 values); its top value 3 reuses
                                // string 57 and the others map to 69..71.
                                value = getString(difficultyLevel == 3 ? 57 : 69 + difficultyLevel);
                                break;

                            case 5:
                                // layoutMode runs 0..2; 2 shows string 57 and 0..1 map to 72..73.
                                value = getString(layoutMode == 2 ? 57 : 72 + layoutMode);
                                break;

                            case 6:
                                // frameDelay runs 0..4; 4 shows string 57 and 0..3 map to 74..77.
                                value = getString(frameDelay == 4 ? 57 : 74 + frameDelay);
                                break;

                            default:
                                break;
                        }
                        drawTextCentered(graphics, value, 141, top + 10 + 18 * row, 1, 1, 1);
                    }
                }
                softill(1, true, returnCode != 120);
                changed = false;
                selectedIndex = stepWrapped(1, 16, selectedIndex, rowCount, true);
                // Left/right changes only the option on the selected row. The count passed to
                // stepWrapped gives how many values that option has.
                if (selectedIndex == 0) {
                    durationIndex = stepWrapped(64, 4, durationIndex, 5, false);
                } else if (selectedIndex == 1) {
                    colorIndex = stepWrapped(64, 4, colorIndex, 6, false);
                } else if (selectedIndex == 2) {
                    hintCount = stepWrapped(64, 4, hintCount, 2, false);
                } else if (selectedIndex == 3) {
                    difficulty2 = stepWrapped(64, 4, difficulty2, 3, false);
                } else if (selectedIndex == 4) {
                    difficultyLevel = stepWrapped(64, 4, difficultyLevel, 4, false);
                } else if (selectedIndex == 5) {
                    layoutMode = stepWrapped(64, 4, layoutMode, 3, false);
                } else if (selectedIndex == 6) {
                    frameDelay = stepWrapped(64, 4, frameDelay, 5, false);
                }

                endFrame();
                break;
            }
            case 103: {
                messageId = -1;
                String status = "";
                drawPreview(false);
                drawOverlay();
                difficulty = 0;
                if (phaseCounter > 0 && glyphSet == 0) {
                    for (int stat = 0; stat < 6; stat++) {
                        // Bit stat is set when player 0 beats player 1 on that stat. Adding 1 <<
                        // stat matches OR because each bit is added at most once.
                        if (playerStats[0][indexMapA[stat]] > playerStats[1][indexMapA[stat]]) {
                            difficulty += 1 << stat;
                        }
                    }
                }

                messageId = 201;
                if (confirmFlag) {
                    drawFramedPanel(5, 35, 193, 108, 4, 7104883, 13816534);
                    // The group letter is 'A' plus selectedIndex.
                    drawButton(12, 27, 131, getString(difficultyTier > 2 ? 23 : 114) + " " + (char) (65 + selectedIndex), 1, 1, 1, true, false);
                    drawLocalizedText(graphics, 147, 89, 48, 1, 1, 0);
                    drawLocalizedText(graphics, 328, 160, 48, 1, 1, 0);
                    // Tier 2 and below shows pages of 4 entries; higher tiers split boardSize in
                    // half.
                    int perPage = difficultyTier <= 2 ? 4 : boardSize >> 1;
                    for (int line = moveCount2; line < 4 + moveCount2; line++) {
                        int entry;
                        // This is the entry on the current page for group selectedIndex. For
                        // example, with perPage 4, selectedIndex 1 and line 5, the entry is 5. The
                        // cursor column and a swappable lastCursorRow get different highlight
                        // colours.
                        if ((entry = line % perPage + perPage * selectedIndex) % perPage == colCounter || entry == lastCursorRow && canSwap) {
                            graphics.setColor(entry % perPage == colCounter ? 16753664 : 8962835);
                            graphics.fillRect(8, 58 + (line - moveCount2) * 16, 191, 14);
                        }
                        // The player's own entry blinks, and the others are always drawn.
                        if (entry != playerSide || animTick2 % 10 < 5) {
                            if (indexTable[entry] != -1) {
                                drawIcon(graphics, indexTable[entry], 23, 61 + (line - moveCount2) * 16, 0, false, false);
                            } else {
                                graphics.setClip(0, 0, 208, 208);
                                graphics.setColor(3618872);
                                graphics.fillRect(23, 61 + (line - moveCount2) * 16, 13, 10);
                            }
                            graphics.setColor(0);
                            graphics.drawRect(22, 61 + (line - moveCount2) * 16 - 1, 14, 11);
                        }
                        drawTextCentered(graphics, "" + (indexTable[entry] != -1 ? itemNames[entry] : getString(347)), 89, 64 + (line - moveCount2) * 16, 1, 1, 0);
                        drawTextCentered(graphics, "" + (entry != playerSide ? getString(330) : getString(329)), 160, 64 + (line - moveCount2) * 16, 1, 1, 0);
                    }

                    if (perPage != 4) {
                        drawArrow(104, 85, 44, 0);
                    }
                    drawPointerArrow(104, 132, 64, 1, 0);
                } else {
                    if (changed) {
                        drawFrame(4, 23, 194, 151, 3, 7170676);
                        drawBeveledBox(4, 23, 194, 76, 3, 13816534, true);
                        graphics.setColor(15394538);
                        graphics.fillRect(5, 39, 196, 9);
                        graphics.setColor(7170676);
                        graphics.drawRect(4, 39, 197, 9);
                        graphics.fillRect(102, 26, 2, 76);
                        Actor.menuActor.sprite.drawAt(graphics, 13, 0, 86, 21, 0, 0);
                        for (int side = 0; side < (glyphSet != 0 ? 1 : 2); side++) {
                            if (phaseCounter != 0 || side != 1) {
                                drawIcon(graphics, chosenCells[side], side != 0 ? 165 : 30, 27, 0, false, true);
                            } else {
                                graphics.fillRect(165, 27, 13, 10);
                            }
                            graphics.setClip(0, 0, 208, 208);
                            drawTextCentered(graphics, phaseCounter != 0 || side != 1 ? labels2[chosenCells[side]] : getString(348), side != 0 ? 152 : 56, 32, 1, 1, 1);
                            drawTextCentered(graphics, phaseCounter != 0 || side != 1 ? namesList[side] : getString(346), 34 + side * 106, 41, 1, 0, 1);
                        }
                        drawSpokeFigure(54, 75, 18, false);
                        drawPolygonShape(54, 75, 3, playerStats[0], 0, 1, 9819775);
                        if (phaseCounter > 0 && glyphSet != 1 && glyphSet != 2) {
                            drawSpokeFigure(149, 75, 18, false);
                            drawPolygonShape(149, 75, 3, playerStats[1], 0, 2, 9819775);
                        }
                        drawBeveledBox(4, 101, 194, 73, 3, 13816534, true);
                        // The grid shows 8 columns per page, and col selects the page. Pages above
                        // 4 reuse titles 374..378.
                        int page = col >> 3;
                        if (maxCol - lastCol > 7) {
                            Actor.menuActor.sprite.drawAt(graphics, 10, 0, 59, 105, 0, 0);
                            String pageTitle = getString(374 + (page > 4 ? page - 5 : page));
                            drawTextCentered(graphics, pageTitle, 104, 107, 1, 1, 1);
                            drawArrow(104, 105, 64, 2);
                        }
                        for (int row = 0; row < 4; row++) {
                            for (int column = 0; column < 8; column++) {
                                byte cell;
                                if ((cell = blobs[row][page * 8 + column]) != -1 && !isLocked(cell)) {
                                    drawIcon(graphics, cell, 27 + column * 20, 118 + row * 15, 0, false, true);
                                }
                            }
                        }
                        graphics.setClip(0, 0, 208, 208);
                        graphics.setColor(0xffffff);
                        for (int side = 0; side < 2; side++) {
                            // frameOffsets holds a row and column pair per side. A side's pick is
                            // boxed only after that side has chosen, and only when the pick is on
                            // the current page.
                            if (phaseCounter > side && frameOffsets[side * 2 + 1] / 8 == col / 8) {
                                graphics.drawRect(27 + frameOffsets[side * 2 + 1] % 8 * 20 - 1, 118 + frameOffsets[side * 2] % 8 * 15 - 1, 14, 11);
                            }
                        }

                    }
                    int frameCount = Actor.menuActor.sprite.getFrameCount(28);
                    // The cursor is shown while fewer than two picks are made, and hidden 1 frame
                    // in 7.
                    if (phaseCounter < 2 && animTick2 % 7 < 6) {
                        Actor.menuActor.sprite.drawAt(graphics, phaseCounter != 0 ? 29 : 28, animTick2 % frameCount, 25 + col % 8 * 20 - 1, 115 + cursorRow2 * 15, 0, 0);
                    }
                }
                byte cell = blobs[cursorRow2][col];
                if (!confirmFlag && glyphSet == 0) {
                    status = status + labels[phaseCounter] + ":" + getString(336);
                    for (int stat = 0; stat < 3; stat++) {
                        // Bytes are sign-extended, so 256 is added to negatives to show them as
                        // 0..255; for example, -56 is shown as 200. Each cell has three
                        // consecutive bytes in loadedBuffer.
                        status = status + (loadedBuffer[3 * cell + stat] + (loadedBuffer[3 * cell + stat] >= 0 ? 0 : 256)) + getString(336) + getString(178 + stat) + getString(337);
                    }
                }
                if (needsRedraw) {
                    status += getString(confirmFlag ? 186 : 187) + "   " + (glyphSet != 0 ? getString(messageId) : "");
                } else {
                    status += getString(confirmFlag ? 186 : 187) + "   " + (glyphSet != 0 ? getString(messageId) : "");
                }
                drawLabelText(status, 0, 180, 208, colorBytes[1], 4766212);
                softill(2, true, true);
                changed = false;
                endFrame();
                updateSecretUnlock();
                break;
            }
            case 104: {
                drawPreview(false);
                drawOverlay();
                int offset = 0;
                if (changed) {
                    drawFrame(4, 23, 194, 76, 3, 7170676);
                    graphics.setColor(7170676);
                    graphics.fillRect(4, 49, 197, 2);
                    graphics.fillRect(102, 23, 2, 79);
                    Actor.menuActor.sprite.drawAt(graphics, 13, 0, 86, 21, 0, 0);
                    drawTextCentered(graphics, labels[Match.side1], 51, 42, 1, 1, 1);
                    drawTextCentered(graphics, labels[1 - Match.side1], 157, 42, 1, 1, 1);
                    drawIcon(graphics, glyphSet == 0 ? chosenCells[Match.side1] : (int) indexTable[chosenCells[Match.side1]], 42, 27, 0, false, true);
                    drawIcon(graphics, glyphSet == 0 ? chosenCells[1 - Match.side1] : (int) indexTable[chosenCells[1 - Match.side1]], 153, 27, 0, false, true);
                }
                drawButton(12, 29, 132, "", 1, 1, 1, true, true);
                // hardMode swaps which half of cursorSlot, /2 or %2, goes on the left. For
                // example, cursorSlot 2 gives 1 and 0, or 0 and 1 when hardMode is off.
                drawLocalizedText(graphics, 86 + (hardMode ? cursorSlot / 2 : cursorSlot % 2), 74, 138, 1, 5, 1);
                drawLocalizedText(graphics, 86 + (hardMode ? cursorSlot % 2 : cursorSlot / 2), 134, 138, 1, 5, 1);
                if (!changed) {
                    graphics.setClip(43, 60, 23, 34);
                    graphics.drawImage(arrowImage, 0, 0, 0);
                    graphics.setClip(143, 58, 20, 37);
                    graphics.drawImage(arrowImage, 0, 0, 0);
                    graphics.setClip(0, 0, 208, 208);
                }
                header.drawFrames(graphics, 1, 54, 86, 0, 0, 0);
                header.drawFrames(graphics, 1, 154, 86, 0, 0, 0);
                ((Actor) Actor.current).visible = true;
                Actor.current.update();
                // The value cycles 0..7 over 400 ticks. Values above 4 fold back to 8 - swing with
                // the figure mirrored, so the animation runs 64..68 and back. For example, tick
                // 150 gives 350 / 50 = 7, which folds to 1 mirrored.
                int swing = (animTick2 + 200) % 400 / 50;
                if (swing > 4) {
                    swing = 8 - swing;
                    ((Actor) Actor.current).mirrored = true;
                } else {
                    ((Actor) Actor.current).mirrored = false;
                }
                Actor.current.setAnim(64 + swing, false);
                Actor.current.sprite.drawMirrored(graphics, 54, 90, ((Actor) Actor.current).mirrored, ((Actor) Actor.current).facing, Actor.current.arrowFrame, Match.side1);
                Actor.current.sprite.drawMirrored(graphics, 154, 90, !((Actor) Actor.current).mirrored, ((Actor) Actor.current).facing, Actor.current.arrowFrame, Match.side2);
                drawLabelText(getString(370) + getString(13), 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(3, true, true);
                changed = false;
                endFrame();
                break;
            }
            case 105: {
                drawPreview(dirty4);
                drawOverlay();

                if (changed) {
                    drawFramedPanel(7, 31, 189, 56, 4, 7104883, 13816534);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(99, 34, 2, 53);
                    graphics.fillRect(99, 59, 98, 4);
                    setGeometry(9, 29, 80, 50);
                    header.drawFrames(graphics, 0, 23, 36, 0, 0, 0);
                    drawRows();
                    drawFramedPanel(7, 113, 189, 56, 4, 7104883, 16777215);
                }
                for (int row = 0; row < 2; row++) {
                    int buttonY = 128 + 26 * row;
                    if (row == selectedIndex) {
                        drawButton(12, 29, buttonY, row == 0 ? namesList[0] : getString(90 + difficulty3), 1, 1, 1, true, true);
                    } else {
                        drawButton(11, 29, buttonY, row == 0 ? namesList[0] : getString(90 + difficulty3), 1, 1, 1, true, false);
                    }
                    drawLocalizedText(graphics, row == 0 ? 11 : 12, 104, 120 + row * 26, 1, 1, 1);
                    // Row 0 shows cursorCol and row 1 shows cursorRow; the number printed is ten
                    // times the value.
                    drawSlotBar(108, 49 + (row != 0 ? 29 : 0) + 1, row != 0 ? 0 : 1, row != 0 ? cursorRow : cursorCol);
                    drawLocalizedText(graphics, 88 + (row != 0 ? 1 : 0), 146, 37 + (row != 0 ? 29 : 0), 1, 1, 1);
                    drawTextCentered(graphics, "" + (row != 0 ? cursorRow : cursorCol) * 10, 189, 49 + (row != 0 ? 29 : 0), 1, 1, 1);
                }
                drawLabelText(getString(371) + (dirty4 ? "" : " - " + getString(13)), 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(98, true, !dirty4 ? true : false);
                changed = false;
                endFrame();
                break;
            }
            case 106: {
                messageId = -1;
                drawPreview(false);
                drawOverlay();
                drawFramedPanel(5, 77, 195, 94, 4, 7104883, 15394538);
                if (!isDemo) {
                    messageId = 200;
                }
                if (showHeroes) {
                    Actor.menuActor.sprite.drawAt(graphics, 27, 0, 74, 61, 0, 0);
                    drawTextCentered(graphics, labels[selectedSlot], 129, 64, 1, 1, 0);
                    drawIcon(graphics, selectedSlot, 81, 62, 0, true, false);
                    drawPointerArrow(104, 62, 64, 4, 0);
                    // The list scrolls up one pixel per frame. Once the last row would sit above
                    // 79, the list restarts just below the panel at 171 minus the font height
                    // minus 2.
                    cooldown--;
                    // Slot 0 lists 3 - freeSlots extra rows after the first 11. For example, with
                    // freeSlots 1 it lists 13 rows.
                    int rowCount = 11 + (selectedSlot != 0 ? 0 : 3 - freeSlots);
                    if (cooldown + rowCount * 13 < 79) {
                        cooldown = 171 - colorBytes[1] - 2;
                    }
                    // This starts from the identity order 0..15 and, for slot 0 only, swaps entry
                    // cupSeed[i] with cupSeed[i + 3] for each i < 3 that is not -1. cupSeed must
                    // therefore hold at least 6 entries.
                    byte order[] = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        order[i] = (byte) i;
                    }
                    for (int i = 0; i < 3; i++) {
                        if (cupSeed[i] != -1 && selectedSlot == 0) {
                            byte swap = order[cupSeed[i]];
                            order[cupSeed[i]] = order[cupSeed[i + 3]];
                            order[cupSeed[i + 3]] = swap;
                        }
                    }

                    for (int row = 0; row < rowCount; row++) {
                        // Rows outside the visible band, from 87 down to the panel bottom, are
                        // skipped rather than clipped.
                        if (cooldown + row * 13 < 87 || cooldown + row * 13 > 171 - colorBytes[1] - 2) {
                            continue;
                        }
                        drawTextCentered(graphics, "" + (row + 1), 29, cooldown + row * 13 + 3, 1, 0, 1);
                        drawTextCentered(graphics, row < 11 ? getString(129 + Match.squads[selectedSlot].players[row].position) : getString(343), 49, cooldown + row * 13 + 3, 1, 0, 1);
                        drawTextCentered(graphics, messageTable[selectedSlot][order[row]], 114, cooldown + row * 13 + 3, 1, 1, 1);
                        // Rows 11 and above are not in the squad's player array, so they show
                        // bonusValue instead.
                        drawTextCentered(graphics, "" + (row < 11 ? Match.squads[selectedSlot].players[row].number : bonusValue) + getString(344), 179, cooldown + row * 13 + 3, 1, 2, 1);
                    }

                } else {
                    // With glyphSet 0 the chosen cell is the icon itself; otherwise it is looked
                    // up through indexTable.
                    int attaindex1 = glyphSet == 0 ? chosenCells[Match.side1] : (int) indexTable[chosenCells[Match.side1]];
                    Actor.menuActor.sprite.drawAt(graphics, 27, 0, -48, 52, 0, 0);
                    Actor.menuActor.sprite.drawAt(graphics, 27, 0, 146, 52, 0, 0);
                    drawIcon(graphics, attaindex1, 37, 53, 0, false, true);
                    drawTextCentered(graphics, labels2[attaindex1], 7, 55 + (fontOffsets[1]) - 3, 1, 0, 0);
                    int attaindex2 = glyphSet == 0 ? chosenCells[Match.side2] : (int) indexTable[chosenCells[Match.side2]];
                    drawIcon(graphics, attaindex2, 158, 53, 0, false, true);
                    drawTextCentered(graphics, labels2[attaindex2], 201, 55 + (fontOffsets[1]) - 3, 1, 2, 0);
                    drawTextCentered(graphics, "" + (hardMode ? Match.firstTeam.goals : Match.secondTeam.goals) + getString(338) + (hardMode ? Match.secondTeam.goals : Match.firstTeam.goals), 104, 52, 0, 1, 0);
                    int rowCount;
                    // The first callCount rows are event lines built from armyData, and the
                    // remaining rows are statistics with statIndex = row - callCount. Demo mode
                    // drops 10 rows.
                    if (lastKey == 100) {
                        rowCount = 10;
                    } else if (Match.firstTeam.goals + Match.secondTeam.goals > 100) {
                        rowCount = 110;
                    } else {
                        rowCount = 10 + callCount;
                    }
                    if (isDemo) {
                        rowCount -= 10;
                    }
                    int sub = callCount;
                    cooldown--;
                    if (cooldown + rowCount * 13 < 79) {
                        cooldown = 171 - colorBytes[1] - 2;
                    }
                    for (int row = 0; row < rowCount; row++) {
                        int statIndex = row - sub;
                        if (cooldown + row * 13 < 87 || cooldown + row * 13 > 171 - colorBytes[1] - 2) {
                            continue;
                        }
                        String text = getString(168 + statIndex);
                        graphics.setColor(0xffffff);
                        graphics.fillRect(9, cooldown + row * 13 - 1, 191, 9);
                        if (row < sub) {
                            text = "";
                            // Each event uses 6 bytes in armyData. Byte 0 differing from byte 2
                            // adds string 323. Byte 2 chooses how byte 1 is looked up. Byte 3 is
                            // -1 for string 124, -2 for nothing, or else a number followed by an
                            // apostrophe.
                            if (armyData[row * 6] != armyData[row * 6 + 2]) {
                                text = text + getString(323);
                            }
                            if (armyData[row * 6 + 2] == 0) {
                                // The first card whose byte 8 equals byte 1 is used. If no card
                                // matches, no name is added.
                                for (int card = 0; card < 16; card++) {
                                    if (armyData[row * 6 + 1] != cardData[0 + card * 12 + 8]) {
                                        continue;
                                    }

                                    text = text + messageTable[0][card] + " ";
                                    break;
                                }

                            } else {
                                text = text + messageTable[1][armyData[row * 6 + 1]] + " ";
                            }
                            if (armyData[row * 6 + 3] == -1) {
                                text = text + getString(124);
                            } else if (armyData[row * 6 + 3] != -2) {
                                text += " " + armyData[row * 6 + 3] + "'";
                            }
                        }
                        if (row > sub - 1) {
                            int ownValue = hitCounts[Match.side1][statIndex];
                            int otherValue = hitCounts[Match.side2][statIndex];
                            // Stats 8 and 9 are shown as percentages of stats 10 and 11; a zero
                            // denominator shows 0. For example, 3 of 4 gives 75.
                            if (statIndex == 8 || statIndex == 9) {
                                ownValue = hitCounts[Match.side1][statIndex + 2] != 0 ? 100 * hitCounts[Match.side1][statIndex] / hitCounts[Match.side1][statIndex + 2] : 0;
                                otherValue = hitCounts[Match.side2][statIndex + 2] != 0 ? 100 * hitCounts[Match.side2][statIndex] / hitCounts[Match.side2][statIndex + 2] : 0;
                            }
                            // Indices above 7 get a percent sign. The larger of the two values is
                            // drawn in style 2.
                            drawTextCentered(graphics, "" + ownValue + (statIndex > 7 ? '%' : ' '), 19, cooldown + row * 13, 1, 0, ownValue > otherValue ? 2 : 1);
                            drawTextCentered(graphics, "" + otherValue + (statIndex > 7 ? '%' : ' '), 189, cooldown + row * 13, 1, 2, ownValue < otherValue ? 2 : 1);
                        }
                        drawTextCentered(graphics, text, 104, cooldown + row * 13, 1, 1, 1);
                    }
                }

                drawLabel(messageId != -1 ? messageId : 13, 0, 180, 208, colorBytes[1], 4766212);
                softill(7, false, true);
                changed = false;
                endFrame();
                break;
            }
            case 107:
                exitRequested = true;
                // This rewinds playback to the oldest queued entry and enters replay state 50.
                replayHead = queueHead;
                setGameState(50);
                break;
            case 110:
                drawPreview(false);
                drawOverlay();
                if (changed) {
                    drawFramedPanel(8, 103, 192, 70, 4, 7104883, 13816534);
                    if (selectedIndex == 0) {
                        drawLocalizedText(graphics, 159 + (difficultyTier < 2 ? 0 : 1) * 2, 104, 113, 1, 1, 1);
                        drawLocalizedText(graphics, 163, 104, 131, 1, 1, 1);
                        drawTextBlock(truncateText(getString(164), 172), 104, 149, 9, 1, 1, 1, -1);
                    } else if (hasAlly && roundCount >= 0) {
                        drawIcon(graphics, indexTable[chosenCells[0]], 74, 122 + (colorBytes[1]) - (fontOffsets[1]) - 10, 0, false, false);
                        loadEntry(0, indexTable[chosenCells[0]], 0);
                        drawTextCentered(graphics, labels[0], 103, 122, 1, 0, 1);
                    } else {
                        drawTextBlock(truncateText(getString(160 + (difficultyTier < 2 ? 0 : 1) * 2), 172), 104, 123, 9, 1, 1, 1, -1);
                    }
                }
                menuItems = new int[]{
                    106, 107
                };
                drawRowList(graphics, 35, 56, 2, selectedIndex, menuItems);
                softill(107, true, roundCount != -1 && hasAlly || selectedIndex == 0);
                endFrame();
                break;
            case 111:
            case 122:
                endFrame();
                break;
            case 112:
                drawOverlay();
                animFrame++;
                softill(145, false, true);
                drawTextBlock(getString(349) + getString(32 + difficultyTier) + getString(350), 104, 64, 20, 1, 1, 1, -1);
                endFrame();
                break;
            case 113:
                drawPreview(false);
                drawOverlay();
                if (paused && fontLarge) {
                    String message = truncateText(getString(244), 156);
                    int lineCount = countLines(message);
                    // The panel is centred on y = 104. For example, a font height of 10 with 3
                    // lines gives 10 * 7 / 2 + 20 = 55, so the panel spans 49..159.
                    int halfHeight = (colorBytes[1] * (lineCount + 4)) / 2 + 20;
                    drawFramedPanel(18, 104 - halfHeight, 172, halfHeight << 1, 4, 7104883, 13816534);
                    drawButton(27, 27, 127, getString(144), 1, 0, 1, false, false);
                    drawWrappedText(message, 104, 104 - halfHeight + 6, (colorBytes[1]), 1, 0, -1);
                    loadEntry(1, highlightIndex, 0);
                    int boxWidth;
                    graphics.setColor(0);
                    // The box is the label width plus 25 pixels and is centred horizontally. It is
                    // outlined in black and filled one pixel inside.
                    graphics.fillRect((208 - (boxWidth = (4 + (measureText(labels[1], 1) + 13) + 2) + 6)) >> 1, ((104 + halfHeight - 4) - 4 - 10 - 15) - 15 - 10, boxWidth + 1, 21);
                    graphics.setColor(16753664);
                    graphics.fillRect(((208 - boxWidth) >> 1) + 1, (((104 + halfHeight - 4) - 4 - 10 - 15) - 15 - 10) + 1, boxWidth - 1, 19);
                    drawTextCentered(graphics, labels[1], ((208 + boxWidth) >> 1) - 2, ((104 + halfHeight - 4) - 4 - 10 - 15) - 15, 1, 6, 0);
                    drawIcon(graphics, highlightIndex, ((208 - boxWidth) >> 1) + 4, (((104 + halfHeight - 4) - 4 - 10 - 15) - 15) - 5, 0, false, true);
                } else {
                    drawBackdrop2();
                }
                softill(42, false, true);
                changed = false;
                endFrame();
                break;
            case 114:
            case 126:
                drawPreview(false);
                drawOverlay();
                messageId = -1;
                if (cursorStep > 0 && (roundCount > 0 || allowSpecial)) {
                    drawMenu();
                } else if (roundCount >= 3 && glyphSet != 2 && gameState != 126) {
                    changed = true;
                    drawOverlay();
                    drawBoard();
                } else {
                    drawList();
                }
                drawLabelText(getString(13) + (messageId != -1 ? ", " + getString(messageId) : ""), 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(5 + (difficultyTier < 2 ? 0 : 1), true, true);
                changed = false;
                endFrame();
                break;
            case 115:
                drawPreview(false);
                drawOverlay();
                drawResults();
                drawLabelText(getString(13), 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(8, false, true);
                changed = false;
                endFrame();
                break;
            case 116:
                drawPreview(false);
                drawOverlay();
                drawResults();
                softill(5 + (difficultyTier < 2 ? 0 : 1), true, true);
                changed = false;
                endFrame();
                break;
            case 119: {
                drawPreview(false);
                drawOverlay();
                showStringAt(217, 28);
                softill(28, true, false);
                changed = false;
                endFrame();
                break;
            }
            case 120: {
                drawPreview(dirty4);
                if (changed) {
                    drawCommandPanel();
                }
                drawOverlay();
                boolean limitedMenu = dialogType == 2 || dialogType == 6;
                int menuItemCount;
                // Six rows are shown normally. When dirty4 is set there are 4 rows, or 2 in dialog
                // types 2 and 6, which also shift the strings by 2.
                menuItems = new int[(menuItemCount = dirty4 ? (limitedMenu ? 2 : 4) : 6)];
                for (int i = 0; i < menuItemCount; i++) {
                    menuItems[i] = 38 + i + (limitedMenu ? 2 : 0);
                }

                int top = 93 - (menuItemCount << 3);
                drawFramedPanel(20, top, 160, menuItemCount * 18 + 5, 4, 7104883, 16777215);
                for (int row = 0; row < menuItemCount; row++) {
                    int rowY = top + 7 + row * 18;
                    if (row == selectedIndex) {
                        Actor.menuActor.sprite.drawAt(graphics, 12, 0, 28, rowY, 0, 0);
                    } else {
                        Actor.menuActor.sprite.drawAt(graphics, 11, 0, 28, rowY, 0, 0);
                    }
                    // Only the first 3 rows, or the first 1 in the limited menu, are on/off
                    // toggles showing string 156 or 157.
                    if (row < (limitedMenu ? 1 : 3)) {
                        Actor.menuActor.sprite.drawAt(graphics, 8, 0, 113, rowY + 1, 0, 0);
                        if (row == selectedIndex) {
                            drawPointerArrow(141, rowY + 1, 28, 1, 0);
                        }
                    }
                    rowY += 6;
                    drawLocalizedText(graphics, menuItems[row], 34, rowY, 1, 4, selectedIndex != row ? 1 : 0);
                    if (row < (limitedMenu ? 1 : 3)) {
                        // The first toggle reads hasMorale in the limited menu and bannerShown
                        // otherwise.
                        boolean enabled = (row == 0) && (limitedMenu ? hasMorale : bannerShown) || row == 1 && cheatsUnlocked || (row == 2) && hasMorale;
                        drawLocalizedText(graphics, (enabled ? 0 : 1) + 156, 141, rowY, 1, 5, 1);
                    }
                }

                // The last softill flag is true only when a non-toggle row is selected.
                softill(26, true, selectedIndex > (limitedMenu ? 0 : 2));
                changed = false;
                endFrame();
                break;
            }
            case 121: {
                drawPreview(dirty4);
                drawOverlay();
                showStringAt(243, 40);
                softill(41, true, false);
                changed = false;
                endFrame();
                break;
            }
            case 123: {
                drawPreview(false);
                drawOverlay();
                int attahght = !dirty2 && !dirty3 ? 120 : 110;
                drawFramedPanel(3, 44, 198, attahght, 4, 7104883, 13816534);
                if (!dirty2 && !dirty3) {
                    drawWrappedText(getString(209 + typeIndex), 10, 54, colorBytes[1], 0, 1, -1);
                } else {
                    drawWrappedText(getString(209 + typeIndex + (difficultyTier == 4 ? difficultyTier - 1 : difficultyTier)), 5 + (!dirty2 && !dirty3 ? 5 : 13), 49, colorBytes[1], 0, 1, -1);
                }
                softill(206 + (!dirty2 && !dirty3 ? 0 : 1), true, true);
                changed = false;
                if (isKeyPressed(8448)) {
                    // Confirming goes to 122 or 102 depending on the dirty flags; backing out
                    // returns to returnCode.
                    setGameState(!dirty2 && !dirty3 ? 122 : 102);
                    break;
                } else if (isKeyPressed(4096)) {
                    setGameState(returnCode);
                    break;
                }
                break;
            }
            case 124:
                if (gameOverFlag) {
                    if (changed) {
                        drawQueuedCommands();
                        drawPreview(true);
                    }
                } else if (changed) {
                    drawPreview(dirty4);
                    drawCommandPanel();
                    drawOverlay();
                }
                menuItems = new int[]{142, 143};
                drawRowList(graphics, 33, 66, 2, selectedIndex, menuItems);
                softill(104 + cursorSlot2, false, true);
                changed = false;
                endFrame();
                break;
            case 125: {
                drawPreview(false);
                drawOverlay();
                boolean locked;
                drawFramedPanel(22, 35, 160, 140, 4, 7104883, 13816534);
                drawButton(12, 30, 163, getString(32 + selectedIndex), 1, 1, 1, true, true);
                cooldown = 61;
                // Each level has two bytes in levelTable: an unlock flag, where 1 means open,
                // followed by the icon index.
                if ((locked = levelTable[selectedIndex * 2] == 1 ? false : true)) {
                    graphics.setColor(0xffffff);
                    drawTextBlock(truncateText(getString(158), 148), 104, 45, 10, 1, 1, 1, -1);
                } else {
                    loadEntry(0, levelTable[selectedIndex * 2 + 1], 0);
                    String s1;
                    s1 = labels[0] + " " + getString(49);
                    drawIcon(graphics, levelTable[selectedIndex * 2 + 1], 97, 45, 0, false, false);
                    drawTextCentered(graphics, s1, 104, 59, 1, 1, 1);
                }
                drawStageDetails(selectedIndex, locked ? 1 : 0);
                if (isKeyPressed(64) || isKeyPressed(4)) {
                    // Left and right cycle through 5 levels. The entry is loaded at once for
                    // the new level.
                    selectedIndex = stepWrapped(64, 4, selectedIndex, 5, true);
                    loadEntry(0, levelTable[selectedIndex * 2 + 1], 0);
                }
                softill(42, true, false);
                changed = false;
                endFrame();
                break;
            }
            case 129:
                // Any levelType other than 0 or 1 keeps the menuItems left by the previous state,
                // which must not be null here.
                switch (levelType) {
                    case 0:
                        menuItems = new int[]{32, 33, 34};
                        break;

                    case 1:
                        menuItems = new int[]{35, 36};
                        break;

                    default:
                        break;
                }
                drawPreview(false);
                drawOverlay();
                drawRowList(graphics, 58, 69, menuItems.length, selectedIndex, menuItems);
                softill(22 + levelType, true, true);
                drawLabel(13, 0, 180, 208, colorBytes[1] + 2, 4766212);
                endFrame();
                break;
            case 131:
                drawPreview(dirty4);
                drawOverlay();
                menuItems = new int[]{44, 45, 46};
                drawRowList(graphics, 58, 69, 3, selectedIndex, menuItems);
                softill(25, true, true);
                changed = false;
                endFrame();
                selectedIndex = stepWrapped(1, 16, selectedIndex, 3, true);
                break;
            case 132:
                int key = 0;
                // Only the first pressed key in this order is passed to Level.isPass. Frames with
                // none pressed pass 0.
                if (isKeyPressed(8448)) {
                    key = 25;
                } else if (isKeyPressed(1)) {
                    key = 21;
                } else if (isKeyPressed(16)) {
                    key = 32;
                } else if (isKeyPressed(64)) {
                    key = 23;
                } else if (isKeyPressed(4)) {
                    key = 24;
                } else if (isKeyPressed(4096)) {
                    key = 26;
                }
                // An accepted key reloads sheet 0 and returns to state 101 with 101 as the default
                // screen.
                if (Level.isPass(key)) {
                    defaultScreen = 101;
                    SpriteSheet.sheets[0].load(getString(385));
                    setState(5);
                    setGameState(101);
                }
                Level.render(graphics);
                break;
            case 137:
                drawPreview(false);
                drawOverlay();
                menuItems = new int[]{22, 23, 24};
                drawRowList(graphics, 58, 69, menuItems.length, selectedIndex, menuItems);
                drawLabel(186, 0, 180, 208, colorBytes[1] + 2, 4766212);
                softill(31, true, true);
                changed = false;
                endFrame();
                break;
            case 139: {
                drawPreview(false);
                drawOverlay();
                menuItems = new int[]{142, 143};
                drawRowList(graphics, 33, 66, 2, selectedIndex, menuItems);
                softill(373, false, true);
                drawFramedPanel(8, 103, 192, 70, 4, 7104883, 13816534);
                drawTextBlock(truncateText(getString(372), 172), 104, 133, 9, 1, 1, 1, -1);
                changed = false;
                endFrame();
                break;
            }
            default:
                break;
        }
        // This advances on every call, including after the early breaks inside case 3 and case
        // 123, because those breaks leave only the switch. Blink tests such as animTick2 % 10 < 5
        // use the count from before this increment.
        animTick2++;
    }
    public static int count;
    public static int roundStep;
    private static int nextPhase = 0;
    public static int bonusScore = 0;
    public static int gameSpeed = 5;
    public static int labelX;
    private static int menuSelection;
    private static int menuTick;
    private static boolean waitFlag = false;
    private static int leftBound = -4;
    private static int rightBound = 8;
    public static long elapsedMs;
    private static long lastTickMs;
    public static int currentCost;
    public static int currentRange;
    public static int lastSeconds;
    public static int phaseEnd;
    public static int clockMinutes;
    private static int slideOffset;
    private static boolean timeUp;
    private static boolean shotSent;
    private static int cameraMode;
    private static boolean cameraSettling;
    private static boolean animateTransition;
    private static Actor2 cameraTarget;
    private static boolean hasOverlayFocus;
    private static int desiredX;
    private static int desiredY;
    private static int slideVelX;
    private static int slideVelY;
    private static int easeStep;
    private static int easeStartX;
    private static int easeStartY;
    public static boolean suspended;
    public static int barY = 185;
    public static boolean flashActive = false;
    public static boolean queueWrapped;
    public static int animX;
    public static int allySecondaryColor;
    private static byte[] rowFlags;
    private static int timeLimitMs;
    private static boolean hasLimit;
    private static boolean hasTimer;
    private static short[] bonusA;
    private static short[] bonusB;
    private static short[] bonusC;
    private static byte attackBonus;
    private static byte countB;
    private static boolean hasStarted;
    private static int bucket;
    private static int selectedCell;
    public static int bestRank;
    public static int lastRank;
    private static int introTick;
    private static int cursorIndex2;
    private static int savedSlot;

    /**
     * Switches to a new screen, resetting the shared menu counters and then running the entry
     * setup for the target state. The checks on gameState before the assignment see the outgoing
     * state; those after it see the new one.
     */
    public static void setGameState(int state) {
        GameLoop.nextPhase = 208;
        // Scrolling is kept when entering or leaving state 3, so that overlay does not reset the
        // scroll of the screen under it.
        if (GameLoop.gameState != 3 && state != 3) {
            resetScroll();
        }
        // Leaving state 103 restores its cursor defaults, so the next visit starts at cursor 5,5
        // with difficulty3 of 2.
        if(GameLoop.gameState == 103)
        {
           GameLoop.needsRedraw = false;
           GameLoop.cursorCol = 5;
           GameLoop.cursorRow = 5;
           GameLoop.difficulty3 = 2;
        }
        GameLoop.gameState = state;
        GameLoop.changed = true;
        GameLoop.menuTop = 0;
        GameLoop.menuSelection = 0;
        GameLoop.menuScroll = 0;
        GameLoop.colCounter = 0;
        GameLoop.roundStep = 0;
        GameLoop.cooldown = 97;
        GameLoop.animFrame = 0;
        GameLoop.menuTick = 0;
        // gameState already holds the new state here, so itemNames is dropped on every change
        // except into 103.
        if(GameLoop.gameState != 103)
        {
           GameLoop.itemNames = null;
        }
        if(state == 103)
        {
           if(GameLoop.glyphSet != 0)
           {
              GameLoop.selectedCell = 0;
              // Marks every index slot empty with -1. playerSide becomes -2 only when indexTable
              // has at least one slot.
              for(int slot = 0; slot < GameLoop.indexTable.length; ++slot)
              {
                 GameLoop.indexTable[slot] = -1;
                 GameLoop.playerSide = -2;
              }
           }
           GameLoop.confirmFlag = false;
           GameLoop.cursorRow2 = 0;
           // Column window per setup: glyphSet 0 gives 0..31, tiers 2 and 4 give 16..31, tiers 0
           // and 3 give 40..55, and tier 1 gives 0..7. Any other tier keeps the previous col and
           // maxCol.
           if(GameLoop.glyphSet == 0)
           {
              GameLoop.col = 0;
              GameLoop.maxCol = 31;
           }
           else if(GameLoop.difficultyTier != 2 && GameLoop.difficultyTier != 4)
           {
              if(GameLoop.difficultyTier != 0 && GameLoop.difficultyTier != 3)
              {
                 if(GameLoop.difficultyTier == 1)
                 {
                    GameLoop.col = 0;
                    GameLoop.maxCol = 7;
                 }
              }
              else
              {
                 GameLoop.col = 40;
                 GameLoop.maxCol = 55;
              }
           }
           else
           {
              GameLoop.col = 16;
              GameLoop.maxCol = 31;
           }
           GameLoop.count = GameLoop.col;
           GameLoop.lastCol = GameLoop.col;
           GameLoop.phaseCounter = 0;
           // Both picks start on the first column of row 0, so blobs[0] must have more than col
           // entries.
           GameLoop.chosenCells[0] = GameLoop.chosenCells[1] = GameLoop.blobs[GameLoop.cursorRow2][GameLoop.col];
           GameLoop.loadEntry(GameLoop.phaseCounter, GameLoop.chosenCells[0], 0);
        }
        else if(state != 124 && state != 53)
        {
           if(state == 106)
           {
              // With colorBytes[1] at 10, for example, this gives 171 - 10 - 2 - 9 = 150.
              GameLoop.cooldown = 171 - GameLoop.colorBytes[1] - 2 - 9;
              int runCount = GameLoop.callCount;
              // armyData holds callCount records of 6 bytes each. A record counts only when byte 0
              // equals byte 2 and bytes 1 and 5 are below 11; byte 0 of 0 credits sideA, anything
              // else sideB.
              for(int slot = 0; slot < runCount; ++slot)
              {
                 if(GameLoop.armyData[slot * 6] == GameLoop.armyData[slot * 6 + 2] && GameLoop.armyData[slot * 6 + 1] < 11 && GameLoop.armyData[slot * 6 + 5] < 11)
                 {
                    if(GameLoop.armyData[slot * 6] == 0)
                    {
                       if(GameLoop.glyphSet != 0)
                       {
                          ++GameLoop.attackBonus;
                          ++GameLoop.bonusA[GameLoop.armyData[slot * 6 + 1]];
                          // A byte 5 of -1 or 0 credits no second actor.
                          if(GameLoop.armyData[slot * 6 + 5] != -1 && GameLoop.armyData[slot * 6 + 5] != 0)
                          {
                             ++GameLoop.bonusB[GameLoop.armyData[slot * 6 + 5]];
                          }
                       }
                       ++GameState.sideA.actors[GameLoop.armyData[slot * 6 + 1]].hitsA;
                       if(GameLoop.armyData[slot * 6 + 5] != -1 && GameLoop.armyData[slot * 6 + 5] != 0)
                       {
                          ++GameState.sideA.actors[GameLoop.armyData[slot * 6 + 5]].hitsB;
                       }
                    }
                    else
                    {
                       if(GameLoop.glyphSet != 0)
                       {
                          ++GameLoop.countB;
                       }
                       ++GameState.sideB.actors[GameLoop.armyData[slot * 6 + 1]].hitsA;
                       if(GameLoop.armyData[slot * 6 + 5] != -1 && GameLoop.armyData[slot * 6 + 5] != 0)
                       {
                          ++GameState.sideB.actors[GameLoop.armyData[slot * 6 + 5]].hitsB;
                       }
                    }
                 }
              }
              for(int slot = 0; slot < 2; ++slot)
              {
                 for(int sub = 0; sub < 11; ++sub)
                 {
                    GameState side = slot == 0 ? GameState.sideA : GameState.sideB;
                    // durations[durationIndex] must be at least 2, or step is 0 and the divisions
                    // below throw ArithmeticException.
                    int step = GameLoop.durations[GameLoop.durationIndex] / 2;
                    // Example with step 10: ratingE 60, ratingD 30, ratingF 40, ratingG 20, hitsA
                    // 1, hitsB 0 and a winning side give 6+2+1+1+1+1+0+1 = 13, which the clamp
                    // below cuts to 10.
                    side.actors[sub].rating = 6 + side.actors[sub].ratingE / (3 * step) + side.actors[sub].ratingD / (3 * step) + side.actors[sub].ratingF / (4 * step) + side.actors[sub].ratingG / (2 * step) + (side.actors[sub].hitsA + 1) / 2 + (side.actors[sub].hitsB + 1) / 2 + (side == GameState.sideA ? 1 : -1) * (GameState.sideA.score > GameState.sideB.score ? 1 : (GameState.sideA.score < GameState.sideB.score ? -1 : 0));
                    if(side.actors[sub].rating < 3)
                    {
                       side.actors[sub].rating = 3;
                    }
                    else if(side.actors[sub].rating > 10)
                    {
                       side.actors[sub].rating = 10;
                    }
                    if(GameLoop.glyphSet != 0 && slot == 0)
                    {
                       // Running average of sideA ratings scaled by 100. With roundCount 2, an old
                       // value of 700 and a rating of 8: (800 + 1400) / 3 = 733.
                       GameLoop.bonusC[sub] = (short) ((side.actors[sub].rating * 100 + GameLoop.bonusC[sub] * GameLoop.roundCount) / (GameLoop.roundCount + 1));
                    }
                 }
              }
              GameLoop.bonusValue = 6 + (GameState.sideA.score > GameState.sideB.score ? 1 : (GameState.sideA.score < GameState.sideB.score ? -1 : 0));
           }
           else if(state == 114 || state == 126)
           {
              // Saves under "cl_sav" plus the tier, except when roundCount is 7 on tiers 0 to 2.
              if(state == 114 && (GameLoop.roundCount != 7 || GameLoop.difficultyTier > 2))
              {
                 syncRecordStore(true, new StringBuffer().append("cl_sav").append(GameLoop.difficultyTier).toString());
              }
              if(GameLoop.glyphSet == 1)
              {
                 // glyphSet 1 groups playerSide in fours. Other sets group it in sixteens and keep
                 // the position within the group; playerSide 37 gives bucket 2 and colCounter 5.
                 GameLoop.bucket = GameLoop.playerSide >> 2;
                 GameLoop.menuSelection = GameLoop.bucket;
              }
              else
              {
                 GameLoop.bucket = GameLoop.playerSide >> 4;
                 GameLoop.menuSelection = GameLoop.bucket;
                 GameLoop.colCounter = (GameLoop.roundCount == 0 ? GameLoop.playerSide : GameLoop.cursorIndex2) % 16;
              }
              GameLoop.prepareStandings();
              GameLoop.cursorStep = 0;
           }
           else if(state == 101)
           {
              GameLoop.menuSelection = GameLoop.retries;
              GameLoop.isDemo = false;
              GameLoop.paused = false;
              GameLoop.glyphSet = 0;
              GameState.activeSide = 0;
              GameState.idleSide = 1;
           }
           else if(state == 130)
           {
              GameLoop.animStep = 0;
           }
           else if(state == 125)
           {
              // A fresh, zeroed buffer is allocated every time this state is entered.
              GameLoop.levelData2 = new short[2886];
              if(GameLoop.savedSlot == 0)
              {
                 SpriteSheet.setPalette(0, -3, 0, 0, false, -1);
              }
              else
              {
                 GameLoop.menuSelection = GameLoop.savedSlot;
                 GameLoop.loadEntry(0, GameLoop.levelTable[GameLoop.menuSelection * 2 + 1], 0);
              }
           }
           else if(state == 104 && GameLoop.glyphSet != 0)
           {
              // Both entries are first loaded with variant 0. When the two rowFlags then match,
              // the second is reloaded with variant 1 and cursorSlot records that.
              GameLoop.cursorSlot = 0;
              GameLoop.loadEntry(0, GameLoop.indexTable[GameLoop.chosenCells[0]], GameLoop.cursorSlot / 2);
              GameLoop.loadEntry(1, GameLoop.indexTable[GameLoop.chosenCells[1]], GameLoop.cursorSlot % 2);
              if(GameLoop.rowFlags[0] == GameLoop.rowFlags[1])
              {
                 GameLoop.cursorSlot = 1;
                 GameLoop.loadEntry(1, GameLoop.indexTable[GameLoop.chosenCells[1]], 1);
              }
           }
           else if(state != 102 && state != 120)
           {
              if(state == 110)
              {
                 GameLoop.hasStarted = false;
                 syncRecordStore(false, new StringBuffer().append("cl_sav").append(GameLoop.difficultyTier).toString());
              }
              else if(state == 113)
              {
                 // highlightIndex becomes 44 plus the lowest set bit of introTick; an introTick of
                 // 0x40 gives 50. With introTick at 0 it is left unchanged and the screen is not
                 // paused.
                 for(int slot = 0; slot < 32; ++slot)
                 {
                    if((GameLoop.introTick & 1 << slot) != 0)
                    {
                       GameLoop.highlightIndex = slot + 44;
                       break;
                    }
                 }
                 GameLoop.paused = true;
                 if(GameLoop.introTick == 0)
                 {
                    GameLoop.paused = false;
                 }
                 // Moves to the next bit. Bits pushed past bit 8 are masked off, so the value
                 // reaches 0 after at most 9 calls.
                 GameLoop.introTick = GameLoop.introTick << 1 & 511;
              }
              else if(state == 3)
              {
                 SpriteSheet.layerSizes[1] = 50;
              }
           }
           else
           {
              accessGameSave(false);
           }
        }
        else
        {
           GameLoop.menuSelection = 1;
        }
     }

     /**
      * Clears per-match state. The finished match's scores are first copied to bestRank and
      * lastRank, because isRoundOver and isRedAhead compare against them when allowSpecial is set.
      */
     private static void resetMatchState()
   {
      GameState.sideA.firstFlag = 0;
      GameState.sideB.firstFlag = 1;
      if(GameLoop.dialogType == 3)
      {
         GameState.sideA.firstFlag = 1;
      }
      else if(GameLoop.dialogType == 2)
      {
         GameState.sideA.limitLow = GameLoop.leftBound;
         GameState.sideA.limitHigh = GameLoop.rightBound;
      }
      GameState.turn = GameState.activeSide = GameLoop.hardMode ? 0 : 1;
      GameState.idleSide = 1 - GameState.activeSide;
      GameState.sideA.human = GameLoop.hardMode;
      GameState.sideB.human = !GameLoop.hardMode;
      GameState.introDone = false;
      GameState.roundIndex = 0;
      // Both hitCounts rows must hold at least 12 entries.
      for(int slot = 0; slot < 12; ++slot)
      {
         GameLoop.hitCounts[0][slot] = 0;
         GameLoop.hitCounts[1][slot] = 0;
      }
      GameLoop.bestRank = GameState.sideA.score;
      GameLoop.lastRank = GameState.sideB.score;
      GameState.sideA.score = 0;
      GameState.sideB.score = 0;
      GameLoop.callCount = 0;
      GameState.screenImage = null;
      GameState.overlayImage = null;
      Actor.lastPlayed = null;
      Actor.pendingOutcomes[0] = null;
      Actor.pendingOutcomes[1] = null;
      Actor.flags[0] = false;
      Actor.flags[1] = false;
      GameState.lastSide = -1;
      for(int slot = 0; slot < 2; ++slot)
      {
         for(int sub = 0; sub < 11; ++sub)
         {
            GameState.sides[slot].actors[sub].clear(0);
            GameState.sides[slot].actors[sub].clearState();
            GameState.sides[slot].actors[sub].reset = 0;
         }
      }
   }

   private static void startMatch()
   {
      GameLoop.resetMatchState();
      for(int slot = 0; slot < 2; ++slot)
      {
         GameState.sides[slot].offsetX = 0;
         GameState.sides[slot].offsetY = 0;
      }
      GameState.hasOverlayFocus = false;
      // Fewer than 2 retries start the match at phase -2; otherwise it starts at -1.
      GameState.phase = GameLoop.retries < 2 ? -2 : -1;
      if(GameLoop.dialogType == 4)
      {
         Actor2.setPosition(83968, 0);
         GameLoop.updateCamera(true);
         GameState.state = 0;
      }
      else
      {
         if(GameLoop.dialogType != 2 && GameLoop.dialogType != 6)
         {
            GameState.reset();
            GameState.state = -1;
            GameState.prevState = GameState.state;
            if(!GameLoop.isDemo)
            {
               GameLoop.startSlide(true, 1856, 32, 0, -1);
               GameLoop.updateCamera(true);
               GameLoop.setFrameRange(0, 2);
               GameState.playEvent(14, GameState.turn, 0, 0);
               Actor2.setPosition(0, 0);
            }
            else
            {
               GameState.busy = false;
               GameState.lastState = 0;
               GameLoop.toScreen(103936, 0, 0);
               GameLoop.startSlide(true, GameLoop.pointerX, GameLoop.pointerY, 0, -1);
               GameLoop.updateCamera(true);
            }
            // Every actor of a side starts on the same spot. The side chosen by hardMode takes the
            // first x, the other side the second, and both depend on difficulty2.
            for(int slot = 0; slot < 11; ++slot)
            {
               Actor actor;
               (actor = GameLoop.hardMode ? GameState.sideA.actors[slot] : GameState.sideB.actors[slot]).spriteX = GameLoop.difficulty2 == 0 ? 6656 : 8192;
               actor.spriteY = GameLoop.difficulty2 == 0 ? -106496 : -103936;
               actor.state = 4;
               actor.setActive(true);
               actor.flagL = false;
               Actor actor1;
               (actor1 = GameLoop.hardMode ? GameState.sideB.actors[slot] : GameState.sideA.actors[slot]).spriteX = GameLoop.difficulty2 == 0 ? 9216 : 10752;
               actor1.spriteY = GameLoop.difficulty2 == 0 ? -106496 : -103936;
               actor1.state = 4;
               actor1.setActive(true);
               actor1.flagL = false;
            }
         }
         else
         {
            GameState.playEvent(2, GameState.turn, 0, 0);
         }
         GameLoop.lastKey = 0;
         GameLoop.beginPhase();
         GameLoop.resetHud();
      }
      // Demo setup runs after the normal setup and overrides its turn, control flags and camera.
      if(GameLoop.isDemo)
      {
         GameLoop.lastKey = 99;
         GameState.shotIndex = 0;
         GameState.turn = 0;
         GameState.sideA.human = true;
         GameState.sideB.human = false;
         Actor2.setPosition(103936, 256);
         GameLoop.updateCamera(true);
         GameState.playEvent(8, GameState.turn, 103680, 256);
      }
      GameLoop.queueHead = 0;
      GameLoop.queueTail = 0;
      GameLoop.queueWrapped = false;
      GameLoop.flashActive = false;
      if((GameLoop.dialogType == 0 || GameLoop.dialogType == 3) && !GameLoop.isDemo)
      {
         GameLoop.playMusic(2);
      }
   }

   public static void resetBoard2()
   {
      setState(5);
      if(!GameLoop.gameOverFlag)
      {
         GameLoop.refreshTileWindow(GameLoop.cameraX, GameLoop.cameraY);
         GameLoop.drawSprites();
      }
      else
      {
         GameLoop.drawQueuedCommands();
      }
      GameLoop.drawPreview(true);
      GameLoop.running = true;
      Actor.animTick = 0L;
      Actor.moveIndex = 0;
      for(int slot = 0; slot < 16; ++slot)
      {
         GameLoop.chooseRowFlag(0, slot);
         if(slot < 11)
         {
            Actor actor = GameState.sideA.actors[slot];
            GameState.sideB.actors[slot].actionTimer = 0;
            actor.actionTimer = 0;
            GameState.sideA.actors[slot].clear(0);
            GameState.sideB.actors[slot].clear(0);
         }
      }
   }

   /**
    * lastKey is the phase number. After phase 2 or 4, the round ends unless the limit or timer
    * flag is set and the scores are level or, with allowSpecial, mirror the saved previous scores.
    * Phases 99 and 100 always end it.
    */
   public static boolean isRoundOver()
   {
      boolean result = false;
      if(GameLoop.lastKey == 2)
      {
         result = !GameLoop.hasLimit || GameState.sideA.score != GameState.sideB.score && !GameLoop.allowSpecial || GameLoop.allowSpecial && (GameState.sideB.score != GameLoop.bestRank || GameState.sideA.score != GameLoop.lastRank);
      }
      else if(GameLoop.lastKey == 4)
      {
         result = !GameLoop.hasTimer || GameState.sideA.score != GameState.sideB.score && !GameLoop.allowSpecial || GameLoop.allowSpecial && (GameState.sideB.score != GameLoop.bestRank || GameState.sideA.score != GameLoop.lastRank);
      }
      else if(GameLoop.lastKey == 99)
      {
         result = true;
      }
      else if(GameLoop.lastKey == 100)
      {
         result = true;
      }
      return result;
   }

   public static void advanceTurn()
   {
      if(GameLoop.isRoundOver())
      {
         if(GameLoop.gameState != 139)
         {
            GameLoop.resetBoard2();
         }
         GameLoop.defaultScreen = 106;
         if(GameLoop.failCount < 255)
         {
            ++GameLoop.failCount;
         }
      }
      else if(GameLoop.lastKey == 4)
      {
         GameLoop.lastKey = 99;
         GameState.shotIndex = 0;
         GameState.busy = false;
         GameState.turn = 0;
         GameState.sideA.human = true;
         GameState.sideB.human = false;
         GameState.playEvent(8, GameState.turn, 103680, 256);
      }
      else
      {
         // Swaps control between the sides; beginPhase then moves lastKey to the next phase.
         GameState.turn = 1 - GameState.turn;
         GameState.sideA.human = !GameState.sideA.human;
         GameState.sideB.human = !GameState.sideB.human;
         GameState.playEvent(2, GameState.turn, 0, 0);
         GameLoop.beginPhase();
      }
      // A failure stopping music is ignored so the turn change still completes.
      try
      {
         GameLoop.stopCurrentMusic();
      }
      catch(Exception ex)
      {
      }
   }

   public static boolean isRedAhead()
   {
      if(GameLoop.lastKey == 99)
      {
         if(GameLoop.allowSpecial)
         {
            if(GameState.sideA.score + GameLoop.bestRank > GameState.sideB.score + GameLoop.lastRank)
            {
               return true;
            }
            return false;
         }
         if(GameState.sideA.score > GameState.sideB.score)
         {
            return true;
         }
         return false;
      }
      // With allowSpecial, the previous match's scores are added in. On an aggregate tie, hardMode
      // compares bestRank with sideB's score; otherwise sideA's score is compared with lastRank.
      if(!GameLoop.allowSpecial && GameState.sideA.score > GameState.sideB.score || (GameLoop.allowSpecial && (GameState.sideA.score + GameLoop.bestRank > GameState.sideB.score + GameLoop.lastRank || (GameState.sideA.score + GameLoop.bestRank == GameState.sideB.score + GameLoop.lastRank && ((GameLoop.hardMode && GameLoop.bestRank > GameState.sideB.score) || (!GameLoop.hardMode && GameState.sideA.score > GameLoop.lastRank))))))
      {
         return true;
      }
      return false;
   }

   private static void beginPhase()
   {
      GameLoop.lastKey++;
      GameLoop.elapsedMs = 0L;
      // Phase 2 continues from minute 45 and phase 4 from minute 15; the other phases start at 0.
      GameLoop.currentCost = GameLoop.lastKey == 2 ? 45 : (GameLoop.lastKey == 4 ? 15 : 0);
      GameLoop.currentRange = 0;
      GameLoop.timeUp = false;
      GameLoop.shotSent = false;
      GameLoop.slideOffset = 0;
      GameLoop.clockMinutes = GameLoop.randomInt(2, GameLoop.lastKey == 1 ? 3 : 5);
      GameLoop.centerX = 0;
      // Phases 1 and 2 end at minute 45 plus clockMinutes, so a clockMinutes of 3 gives 48; later
      // phases end at 15.
      GameLoop.phaseEnd = GameLoop.lastKey <= 2 ? 45 + GameLoop.clockMinutes : 15;
   }

   private static void updateTimer()
   {
      // While paused or not in play, only lastTickMs is refreshed, so the pause is not counted as
      // elapsed time.
      if(GameLoop.counter != 1 && GameState.state == 0)
      {
         if(GameLoop.dialogType != 2 && GameLoop.dialogType != 6)
         {
            if(GameLoop.lastKey == 99)
            {
               return;
            }
            if(!GameLoop.shotSent)
            {
               long currentTimeMillis = System.currentTimeMillis();
               GameLoop.elapsedMs += currentTimeMillis - lastTickMs;
               lastTickMs = currentTimeMillis;
               // the real match length maps onto 5400 game seconds
               GameLoop.currentRange = (int) (5400L * GameLoop.elapsedMs / GameLoop.timeLimitMs);
               // Splits game seconds into minutes and seconds. A 180000 ms limit with 90000 ms
               // elapsed gives 2700 s, which is minute 45 and second 0.
               GameLoop.currentCost = GameLoop.currentRange / 60;
               GameLoop.currentRange %= 60;
            }
            // Past the regular length, clockMinutes and centerX become the time left to phaseEnd.
            // With phaseEnd 48, minute 46 and second 20, that is 2 minutes and 40 seconds. At
            // second 0 the minute is counted whole.
            if(GameLoop.currentCost >= (GameLoop.lastKey <= 2 ? 45 : 15))
            {
               GameLoop.timeUp = true;
               GameLoop.clockMinutes = GameLoop.phaseEnd - GameLoop.currentCost;
               int index = 0;
               GameLoop.centerX = (60 - GameLoop.currentRange) % 60;
               if(GameLoop.centerX == 0)
               {
                  GameLoop.clockMinutes++;
               }
               if(GameLoop.clockMinutes <= 0)
               {
                  GameLoop.centerX = 0;
                  GameLoop.clockMinutes = 0;
               }
            }
            if(GameLoop.currentCost >= GameLoop.phaseEnd)
            {
               int index = 0;
               // A leader within 67584 either way of 0 always allows the event. Beyond that, the
               // outcome depends on which side is human and on GameState.state.
               if(Actor2.leader.x <= 67584 && Actor2.leader.x >= -67584)
               {
                  index = 1;
               }
               else if(Actor2.leader.x > 67584)
               {
                  if(Actor.frontActor != null && !GameState.sides[Actor.frontActor.owner.ownerIndex].human && Actor.backActor != null && !GameState.sides[Actor.backActor.owner.ownerIndex].human)
                  {
                     index = 1;
                  }
                  else if(GameState.state != 0 && GameState.state == 3 && !GameState.sides[Actor.frontActor.sideIndex].human)
                  {
                     index = 1;
                  }
                  else
                  {
                     index = 0;
                  }
               }
               else if(Actor2.leader.x < -67584)
               {
                  if((Actor.frontActor == null || (!GameState.sides[Actor.frontActor.owner.ownerIndex].human || Actor.backActor == null) || !GameState.sides[Actor.backActor.owner.ownerIndex].human) && (GameState.state == 0 || GameState.state != 3 || !GameState.sides[GameState.focusSide].human))
                  {
                     index = 0;
                  }
                  else
                  {
                     index = 1;
                  }
               }
               if(index != 0 && (Actor.frontActor == null && Actor.reserveActor == null || Actor.frontActor != null && Actor.frontActor.kind != 13))
               {
                  GameState.playEvent(9, GameState.turn, Actor2.leader.x, Actor2.leader.y);
                  // shotSent stops the clock update above until beginPhase clears it.
                  GameLoop.shotSent = true;
               }
               GameLoop.currentCost = GameLoop.phaseEnd;
               GameLoop.currentRange = 0;
            }
            // Adds the phase's starting minute, as in beginPhase, for display and for advance.
            if(GameLoop.lastKey == 2)
            {
               GameLoop.currentCost += 45;
            }
            else if(GameLoop.lastKey == 4)
            {
               GameLoop.currentCost += 15;
            }
            // Redraws the timer box only when the seconds have moved more than 14 either way or
            // reached 0.
            if(GameLoop.currentRange > GameLoop.lastSeconds + 14 || GameLoop.currentRange == 0 || GameLoop.currentRange + 14 < GameLoop.lastSeconds)
            {
               GameLoop.drawTimerBox();
               GameLoop.lastSeconds = GameLoop.currentRange;
            }
            // Actors advance only during the first 15 game seconds of each minute.
            if(GameLoop.currentRange < 15)
            {
               if(GameLoop.dialogType == 4)
               {
                  GameState.sideB.leader.advance(GameLoop.currentCost);
                  return;
               }
               for(int slot = 10; slot >= 0; --slot)
               {
                  if(GameLoop.dialogType != 6 || GameState.phase < 33 || GameState.sideA.actors[slot].dirtyK)
                  {
                     GameState.sideA.actors[slot].advance(GameLoop.currentCost);
                  }
                  if(GameLoop.dialogType != 2 && (GameLoop.dialogType != 6 || slot == 0 || GameState.state != 0 || GameState.phase >= 33 && slot == 9))
                  {
                     GameState.sideB.actors[slot].advance(GameLoop.currentCost);
                  }
                  else if(slot == 0)
                  {
                     GameState.sideB.leader.advance(GameLoop.currentCost);
                  }
               }
            }
         }
      }
      else
      {
         GameLoop.lastTickMs = System.currentTimeMillis();
      }
   }

   private static void updateWorld()
   {
      for(int slot = Actor2.liveCount - 1; slot >= 0; --slot)
      {
         Actor2 unit;
         if((unit = Actor2.all[slot]).state == 0)
         {
            unit.tick();
         }
      }
      Actor.updateAll();
      if(GameState.isFinished())
      {
         Actor2.leader.render();
      }
      else
      {
         GameState.refreshSides();
         GameState.sideA.update();
         GameState.sideB.update();
         for(int slot = 10; slot >= 0; --slot)
         {
            if(GameLoop.dialogType != 6 || GameState.phase < 33 || GameState.sideA.actors[slot].dirtyK || GameState.phase == 40)
            {
               GameState.sideA.actors[slot].update();
            }
            if(GameLoop.dialogType != 2 && (GameLoop.dialogType != 6 || slot == 0 || GameState.state != 0 || GameState.phase >= 33 && slot == 9 || (GameState.forwardsActive && (slot == 10 || slot == 9 || slot == 8))))
            {
               GameState.sideB.actors[slot].update();
            }
            else if(slot == 0)
            {
               GameState.sideB.leader.update();
            }
         }
         Actor2.leader.render();
      }
   }

   public static void queueTransition(boolean flag)
   {
      GameLoop.cameraMode = 0;
      GameLoop.animateTransition = flag;
   }

   /**
    * startSlide clears cameraSettling, so it is set again after the call.
    */
   public static void showOverlay(boolean flag, Actor2 target, int x, int y, int duration, int code)
   {
      GameLoop.cameraTarget = target;
      GameLoop.overlayCode = code;
      GameLoop.startSlide(flag, x, y, duration, -1);
      GameLoop.cameraSettling = true;
   }

   public static void showDialog(boolean flag, Actor2 target, boolean focus)
   {
      GameLoop.cameraMode = 1;
      GameLoop.animateTransition = flag;
      GameLoop.cameraTarget = target;
      GameLoop.hasOverlayFocus = focus;
   }

   public static void startSlide(boolean flag, int x, int y, int speed, int direction)
   {
      // directions 0..7 shift the target around the point; any other value keeps it
      switch(direction)
      {
      // Offsets of 34 across and 20 down or up: 0 is up-left, then clockwise, to 7 for left.
      case 0:
         x -= 34;
         y -= 20;
         break;
      case 1:
         y -= 20;
         break;
      case 2:
         x += 34;
         y -= 20;
         break;
      case 3:
         x += 34;
         break;
      case 4:
         x += 34;
         y += 20;
         break;
      case 5:
         y += 20;
         break;
      case 6:
         x -= 34;
         y += 20;
         break;
      case 7:
         x -= 34;
         break;
      }
      GameLoop.cameraMode = 2;
      GameLoop.animateTransition = flag;
      GameLoop.cameraSettling = false;
      // Nothing is recomputed when the target is unchanged, so repeated calls do not restart an
      // ease already in progress.
      if(GameLoop.desiredX != x - 104 || GameLoop.desiredY != y - 104)
      {
         // The target is offset by 104 and bounded by clamp to 0..minX and 0..minY.
         GameLoop.desiredX = x - 104;
         GameLoop.desiredY = y - 104;
         GameLoop.desiredX = GameLoop.clamp(GameLoop.desiredX, 0, GameLoop.minX);
         GameLoop.desiredY = GameLoop.clamp(GameLoop.desiredY, 0, GameLoop.minY);
         int abs = Math.abs(GameLoop.desiredX - GameLoop.cameraX);
         int abs1 = Math.abs(GameLoop.desiredY - GameLoop.cameraY);
         if(abs != 0 && abs1 != 0)
         {
            // Velocity uses 8 fractional bits. The longer axis gets the speed, capped at its
            // distance, and the other is scaled so both arrive together; dx 100, dy 50 and speed 8
            // give 2048 and 1024.
            if(abs > abs1)
            {
               GameLoop.slideVelX = clamp(speed, 0, abs) << 8;
               GameLoop.slideVelY = GameLoop.slideVelX * abs1 / abs;
            }
            else
            {
               GameLoop.slideVelY = clamp(speed, 0, abs1) << 8;
               GameLoop.slideVelX = GameLoop.slideVelY * abs / abs1;
            }
         }
         else
         {
            // When one distance is 0, each axis is capped on its own; a 0 distance gives 0
            // velocity.
            GameLoop.slideVelX = GameLoop.clamp(speed, 0, abs) << 8;
            GameLoop.slideVelY = GameLoop.clamp(speed, 0, abs1) << 8;
         }
         // Velocities are computed unsigned, then negated to move toward a smaller coordinate.
         if(GameLoop.desiredX < GameLoop.cameraX)
         {
            GameLoop.slideVelX = -GameLoop.slideVelX;
         }
         if(GameLoop.desiredY < GameLoop.cameraY)
         {
            GameLoop.slideVelY = -GameLoop.slideVelY;
         }
         GameLoop.easeStep = 1;
         GameLoop.easeStartX = GameLoop.cameraX;
         GameLoop.easeStartY = GameLoop.cameraY;
      }
   }
    private static Graphics screenGraphics;
    public static int[] intTable;
    private static boolean frameOffsetsInit;

    /** Last camera step X. */
    private static int cameraVelX;

    /** Last camera step Y. */
    private static int cameraVelY;

    /** At target flag. */
    public static boolean atTarget;

    // ---- Sprite Sheet ----
    private static Image blankTile = Image.createImage(16, 16);
    private static Graphics blankTileGraphics = blankTile.getGraphics();
    private static DirectGraphics rotateDirectGraphics = DirectUtils.getDirectGraphics(blankTileGraphics);
    private static int cachedMinX;
    private static int cachedMinY;
    private static int cachedMaxX;
    private static int cachedMaxY;
    public static int currentFrame = 0;
    public static int animationSpeed = 4;

    public static long nextLoadTime = 0L;
    public static int blockHeight;
    public static byte[] cellCodes = new byte[520];
    public static short[] cellOrder = new short[520];
    public static int pendingCells;
    public static int[] pixelIndexes;
    public static int[] paletteScales;
    private static long[] timestamps;

    public static void updateCamera(boolean snap) {
        if (animateTransition) {
            snap = true;
            animateTransition = false;
        }
        if (cameraMode == 0) {
            // The active unit wins whenever it exists, even when only the focused-unit test
            // passed. Mode 1 keeps whatever target mode 0 last chose.
            if (Unit.activeUnit != null && (Unit.selectionStage > 2 || Stage.mode != 0) || Unit.focusedUnit != null) {
                if (Unit.activeUnit != null) {
                    cameraTarget = Unit.activeUnit;
                } else {
                    cameraTarget = Unit.focusedUnit;
                }
                hasOverlayFocus = true;
            } else {
                cameraTarget = Actor2.player;
                hasOverlayFocus = false;
            }
        }
        if (cameraMode == 0 || cameraMode == 1) {
            int targetX = cameraTarget.posX;
            int targetY = cameraTarget.posY;
            if (cameraMode == 0) {
                if (Stage.mode == 0) {
                    targetY = clamp(targetY, -79360, 79360);
                } else if (Stage.mode == 5) {
                    targetY = clamp(targetY, -84480, 84480);
                }
                // Stage mode 3 leaves the camera where it is, after the target has already been
                // re-chosen.
                if (Stage.mode == 3) {
                    return;
                }
                // A clamped target turns off the look-ahead below.
                if (targetY == cameraTarget.posY && targetX == cameraTarget.posX) {
                    suspended = false;
                } else {
                    suspended = true;
                }
            }
            // The following lines read the result from pointerX and pointerY.
            computeScreenPosition(targetX, targetY, 0);
            // The target's offset from its anchor is the per-update step limit in follow mode and
            // the easing slope in mode 2.
            slideVelX = pointerX - cameraTarget.anchorX;
            slideVelY = pointerY - cameraTarget.anchorY;
            // 104 is half the 208-pixel view, so the target lands in the centre.
            desiredX = pointerX - 104;
            desiredY = pointerY - 104;
            if (hasOverlayFocus && !suspended) {
                // Shift the view ahead of the unit in the direction it faces
                Unit unit = (Unit) cameraTarget;
                // Directions 2, 3, 6 and 7 shift only for one sprite flip state.
                switch (unit.direction) {
                    case 0:
                        desiredX -= 34;
                        desiredY -= 20;
                        break;
                    case 1:
                        desiredY -= 20;
                        break;
                    case 2:
                        desiredX += unit.sprite.flipped ? 34 : 0;
                        desiredY -= unit.sprite.flipped ? 20 : 0;
                        break;
                    case 3:
                        desiredX += unit.sprite.flipped ? 34 : 0;
                        break;
                    case 4:
                        desiredX += 34;
                        desiredY += 20;
                        break;
                    case 5:
                        desiredY += 20;
                        break;
                    case 6:
                        desiredX -= unit.sprite.flipped ? 0 : 34;
                        desiredY += unit.sprite.flipped ? 0 : 20;
                        break;
                    case 7:
                        desiredX -= unit.sprite.flipped ? 0 : 34;
                        break;
                    default:
                        break;
                }
            }
        }
        // A jump can move the view further than the 224-pixel tile cache covers, so the background
        // is fully redrawn; zero velocity keeps the no-reverse rule from blocking the first step
        // after the jump.
        if (snap) {
            exitRequested = true;
            cameraX = desiredX;
            cameraY = desiredY;
            cameraVelX = 0;
            cameraVelY = 0;
        } else if (cameraMode == 2) {
            atTarget = false;
            int stepX = easeStartX + (slideVelX * easeStep >> 8);
            int stepY = easeStartY + (slideVelY * easeStep >> 8);
            if (overshoots(desiredX, desiredY, cameraX, cameraY, stepX, stepY)) {
                cameraX = desiredX;
                cameraY = desiredY;
            } else if (cameraX == desiredX && cameraY == desiredY) {
                atTarget = true;
                // Only while settling does reaching the target count overlayCode down; at zero the
                // camera switches to mode 1, and in stage mode 1 the next update snaps.
                if (cameraSettling && --overlayCode <= 0) {
                    cameraMode = 1;
                    cameraSettling = false;
                    if (Stage.mode == 1) {
                        animateTransition = true;
                    }
                }
            } else {
                cameraX = stepX;
                cameraY = stepY;
                easeStep++;
            }
        } else {
            int dx = desiredX - cameraX;
            int dy = desiredY - cameraY;
            int stepX = limitStep(dx, slideVelX);
            int stepY = limitStep(dy, slideVelY);
            // Never reverse direction within a single step
            if (cameraVelX > 0 && stepX < 0 || cameraVelX < 0 && stepX > 0) {
                stepX = 0;
            }
            if (cameraVelY > 0 && stepY < 0 || cameraVelY < 0 && stepY > 0) {
                stepY = 0;
            }
            cameraX += stepX;
            cameraY += stepY;
            // A step against the last one is zeroed, so turning round takes one stationary update.
            cameraVelX = stepX;
            cameraVelY = stepY;
        }
        // minX and minY are the upper bounds here, with 0 as the lower.
        cameraX = clamp(cameraX, 0, minX);
        cameraY = clamp(cameraY, 0, minY);
        // Bands are tested in ascending order, so each test implies the camera is past the
        // previous bound.
        if (cameraX < 503) {
            Actor2.backdrop.anchorX = 95;
            Actor2.backdrop.anchorY = 496;
            return;
        }
        if (cameraX < 1175) {
            Actor2.backdrop.anchorX = 913;
            Actor2.backdrop.anchorY = 770;
            return;
        }
        if (cameraX < 1848) {
            Actor2.backdrop.anchorX = 1440;
            Actor2.backdrop.anchorY = 46;
            return;
        }
        Actor2.backdrop.anchorX = 2258;
        Actor2.backdrop.anchorY = 320;
    }

    /**
     * A delta within the limit is taken whole; otherwise the step is the limit plus 1 (delta under
     * 16) or plus 2, with the delta's sign. Delta 40 with limit 5 gives 7; delta -10 with limit 3
     * gives -4.
     */
    private static int limitStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit)) {
            delta = (delta < 0 ? -1 : 1) * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(limit));
        }
        return delta;
    }

    /**
     * Draws the 208x208 view at the given map position. Tiles are cached in a
     * 224x224 wrap-around buffer; only newly exposed columns and rows are rendered.
     */
    private static void drawBackground(int viewX, int viewY) {
        // The inclusive ranges always span 14 tiles, exactly the 224-pixel buffer: viewX 8 gives
        // columns 0 to 13.
        int firstCol = viewX >> 4;
        int firstRow = viewY >> 4;
        int lastCol = viewX + 208 >> 4;
        int lastRow = viewY + 208 >> 4;
        if (exitRequested) {
            exitRequested = false;
            renderTiles(firstCol, firstRow, lastCol, lastRow);
            cachedMinX = firstCol;
            cachedMinY = firstRow;
            cachedMaxX = lastCol;
            cachedMaxY = lastRow;
        } else {
            if (cachedMinX != firstCol || cachedMaxX != lastCol) {
                int fromCol;
                int toCol;
                // If the view moved left, only the columns exposed left of the cache are drawn,
                // otherwise those right of it. Larger jumps go through exitRequested.
                if (cachedMinX >= firstCol && cachedMaxX >= lastCol) {
                    fromCol = firstCol;
                    toCol = cachedMinX - 1;
                } else {
                    fromCol = cachedMaxX + 1;
                    toCol = lastCol;
                }
                // The column strip uses the new row range, so after a diagonal move the corner is
                // drawn here.
                renderTiles(fromCol, firstRow, toCol, lastRow);
                cachedMinX = firstCol;
                cachedMaxX = lastCol;
            }
            if (cachedMinY != firstRow || cachedMaxY != lastRow) {
                int fromRow;
                int toRow;
                if (cachedMinY >= firstRow && cachedMaxY >= lastRow) {
                    fromRow = firstRow;
                    toRow = cachedMinY - 1;
                } else {
                    fromRow = cachedMaxY + 1;
                    toRow = lastRow;
                }
                renderTiles(firstCol, fromRow, lastCol, toRow);
                cachedMinY = firstRow;
                cachedMaxY = lastRow;
            }
        }
        // A view crossing the buffer edge is drawn in two or four pieces. viewX 100 gives srcX 100
        // and endX 84: 124 pixels from x 100, then 84 from x 0.
        int srcX = viewX % 224;
        int srcY = viewY % 224;
        int endX = (viewX + 208) % 224;
        int endY = (viewY + 208) % 224;
        if (endX > srcX) {
            if (endY > srcY) {
                blitBackground(srcX, srcY, 208, 208, 0, 0);
            } else {
                blitBackground(srcX, srcY, 208, 208 - endY, 0, 0);
                blitBackground(srcX, 0, 208, endY, 0, 208 - endY);
            }
        } else if (endY > srcY) {
            blitBackground(srcX, srcY, 208 - endX, 208, 0, 0);
            blitBackground(0, srcY, endX, 208, 208 - endX, 0);
        } else {
            blitBackground(srcX, srcY, 208 - endX, 208 - endY, 0, 0);
            blitBackground(srcX, 0, 208 - endX, endY, 0, 208 - endY);
            blitBackground(0, srcY, endX, 208 - endY, 208 - endX, 0);
            blitBackground(0, 0, endX, endY, 208 - endX, 208 - endY);
        }
        // Resets the clip the blits narrowed to their pieces.
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.clipRect(0, 0, 208, 208);
    }

    /**
     * Renders the base and overlay tile layers of the given tile range into the
     * wrap-around background buffer.
     */
    private static void renderTiles(int fromCol, int fromRow, int toCol, int toRow) {
        // The map is 144 tiles wide; the overlay layer starts 7344 bytes (51 rows of 144) after
        // the base layer.
        int index = fromRow * 144 + fromCol;
        // Added to the toCol - fromCol + 1 steps of the inner loop, this makes a full 144-byte
        // row.
        int rowSkip = 143 - toCol + fromCol;
        int y = (fromRow << 4) % 224;
        int startX = (fromCol << 4) % 224;
        for (int row = fromRow; row <= toRow; row++) {
            int x = startX;
            for (int col = fromCol; col <= toCol; col++) {
                byte tile = audioBuffer[index];
                byte overlay = audioBuffer[7344 + index];
                // Byte -1 marks an empty cell. Bits 7 and 6 pick the flip, the low six bits the
                // tile in an 8-column sheet: tile 19 sits at row 2, column 3, sheet pixel (48,
                // 32).
                if (tile != -1) {
                    int transform = Sprites.flipTransform((tile & 0x80) != 0, (tile & 0x40) != 0);
                    byte tileId = (byte) (tile & 0x3f);
                    int tileRow = tileId / 8;
                    int tileCol = tileId - tileRow * 8;
                    int sheetX = tileCol << 4;
                    int sheetY = tileRow << 4;
                    activeGraphics.setClip(x, y, 16, 16);
                    activeGraphics.clipRect(x, y, 16, 16);
                    // The flip turns the whole sheet, so the source rectangle is mirrored within
                    // it; a 180-degree turn mirrors both axes.
                    if ((transform & 0x2000) != 0 || transform == 180) {
                        sheetX = bufferImage.getWidth() - sheetX - 16;
                    }
                    if ((transform & 0x4000) != 0 || transform == 180) {
                        sheetY = bufferImage.getHeight() - sheetY - 16;
                    }
                    if (transform == 0) {
                        blankTileGraphics.drawImage(bufferImage, -sheetX, -sheetY, 20);
                    } else {
                        rotateDirectGraphics.drawImage(bufferImage, -sheetX, -sheetY, 20, transform);
                    }
                    activeGraphics.drawImage(blankTile, x, y, 20);
                }
                if (overlay != -1) {
                    int transform = Sprites.flipTransform((overlay & 0x80) != 0, (overlay & 0x40) != 0);
                    byte tileId = (byte) (overlay & 0x3f);
                    // (id & 0xf8) << 1 is the pixel row, 16 per tile row, and (id & 7) << 4 the
                    // pixel column. Drawn after the base tile so it lies on top.
                    int rowOffset = (tileId & 0xf8) << 1;
                    directGraphics.drawPixels(paletteTable, true, paletteStride * rowOffset + ((tileId & 7) << 4), paletteStride, x, y, 16, 16, transform, 4444);
                }
                x += 16;
                if (x >= 224) {
                    x -= 224;
                }
                index++;
            }
            index += rowSkip;
            y += 16;
            if (y >= 224) {
                y -= 224;
            }
        }
    }

    private static void blitBackground(int srcX, int srcY, int width, int height, int destX, int destY) {
        screenGraphics.setClip(destX, destY, width, height);
        screenGraphics.drawImage(backgroundImage, destX - srcX, destY - srcY, 0);
    }

    /**
     * Each block holds its pixels followed by width, height and flag. Blocks 0 and 2 are empty 0×0
     * frames; 1 and 3 are the 13×10 areas at rows 0 and 10 of leftIconSelected, scaled to the
     * 26×20 cell grid.
     */
    private static void loadSheetFrames() {
        int[][] blocks = new int[4][];
        blocks[0] = new int[3];
        blocks[0][0] = 0;
        blocks[0][1] = 0;
        blocks[0][2] = 1;

        blocks[1] = new int[133];
        blocks[1][130] = 13;
        blocks[1][131] = 10;
        blocks[1][132] = 1;
        leftIconSelected.getRGB(blocks[1], 0, 13, 0, 0, 13, 10);
        blocks[1] = upscaleBlock(blocks[1], 2);

        blocks[2] = new int[3];
        blocks[2][0] = 0;
        blocks[2][1] = 0;
        blocks[2][2] = 1;

        blocks[3] = new int[133];
        blocks[3][130] = 13;
        blocks[3][131] = 10;
        blocks[3][132] = 1;
        leftIconSelected.getRGB(blocks[3], 0, 13, 0, 10, 13, 10);
        blocks[3] = upscaleBlock(blocks[3], 2);

        buildPalettedFrames(blocks);
        setFrameRange(0, 2);
    }

    private static int[] upscaleBlock(int[] block, int scale) {
        readBlockSize(block);

        int scaledW = blockWidth * scale;
        int scaledH = blockHeight * scale;
        // Nearest-neighbour scaling keeps the three trailing entries; 13×10 at scale 2 gives 26×20
        // and 523 entries.
        int[] scaled = new int[scaledW * scaledH + 3];
        scaled[scaledW * scaledH] = scaledW;
        scaled[scaledW * scaledH + 1] = scaledH;
        scaled[scaledW * scaledH + 2] = block[block.length - 1];

        for(int y = 0; y < blockHeight; ++y) {
            for(int x = 0; x < blockWidth; ++x) {
                int pixel = block[x + y * blockWidth];
                int ox = x * scale;
                int oy = y * scale;

                for(int sy = 0; sy < scale; ++sy) {
                    for(int sx = 0; sx < scale; ++sx) {
                        scaled[ox + sx + (oy + sy) * scaledW] = pixel;
                    }
                }
            }
        }

        return scaled;
    }

    private static void buildPalettedFrames(int[][] frames) {
        int[] palette = new int[20];
        int count = 0;

        int x;
        int y;
        int pixel;
        int i;
        for(x = 0; x < 4; ++x) {
            if (frames[x] != null) {
                readBlockSize(frames[x]);
                frameBlocks[x] = new byte[blockWidth * blockHeight + 3];
                // Sizes are stored as signed bytes and read back that way, so width and height
                // must stay below 128.
                frameBlocks[x][blockWidth * blockHeight] = (byte)blockWidth;
                frameBlocks[x][blockWidth * blockHeight + 1] = (byte)blockHeight;
                frameBlocks[x][blockWidth * blockHeight + 2] = (byte)frames[x][frames[x].length - 1];

                for(y = 0; y < blockHeight; ++y) {
                    for(i = 0; i < blockWidth; ++i) {
                        pixel = frames[x][i + y * blockWidth];
                        // Pixels with a zero alpha byte become -1 (empty). At most 20 distinct
                        // colours are kept; pixels of any further colour stay at index 0.
                        if ((pixel & -16777216) != 0) {
                            if (count == 0) {
                                palette[count] = pixel;
                                frameBlocks[x][i + y * blockWidth] = (byte)count;
                                ++count;
                            } else {
                                int j;
                                for(j = 0; j < count && palette[j] != pixel; ++j) {
                                }
                                if (j < 20) {
                                    if (j >= count) {
                                        palette[j] = pixel;
                                        ++count;
                                    }

                                    frameBlocks[x][i + y * blockWidth] = (byte)j;
                                }
                            }
                        } else {
                            frameBlocks[x][i + y * blockWidth] = -1;
                        }
                    }
                }
            }
        }

        int[] pixels = new int[pixelIndexes.length];

        // Each colour gets two slots holding the same image; drawCellGrid picks one by bit 5 of
        // the cell code.
        tileImages = new Image[count * 2];

        for(x = 0; x < count; ++x) {
            fillPixelsFromPalette(pixels, palette[x]);

            // pixelIndexes must hold an 18×4 image from loadFrameResource; only its left 9×4 part
            // is kept.
            Image image = Image.createRGBImage(pixels, 18, 4, true);
            Image[] t = tileImages;
            Image[] t2 = tileImages;
            Image lb = Image.createImage(image, 0, 0, 9, 4, 0);
            t2[x * 2 + 1] = lb;
            t[x * 2 + 0] = lb;
        }
        // The tables are released, so loadFrameResource must run again before another call.
        pixelIndexes = null;
        paletteScales = null;
    }

    private static void loadNextFrame() {
        // A 0×0 frame has nothing to reveal, so the next frame starts without waiting the 50-tick
        // interval.
        if (tickCount >= nextLoadTime || blockWidth == 0 || blockHeight == 0) {
            int next = nextFrameIndex();
            if (fillPendingCells(frameBlocks[next], frameBlocks[next][frameBlocks[next].length - 1])) {
                // The next frame becomes current only once all its cells are set; the 50-tick wait
                // starts then.
                nextLoadTime = tickCount + 50L;

                currentFrame = next;
                prepareFrame(frameBlocks[currentFrame]);
            }
        }

    }


    private static void fillCellGrid(byte[] frame) {
        prepareFrame(frame);
        // prepareFrame runs first because the bounds test needs its blockWidth and blockHeight;
        // cells outside the frame are cleared to -1.
        for (int y = 0; y < 20; ++y) {
            for (int x = 0; x < 26; ++x) {
                if (x < blockWidth && y < blockHeight) {
                    int cell = frame[x + y * blockWidth];
                    setCell(x, y, cell);
                } else {
                    setCell(x, y, -1);
                }
            }
        }

    }

    public static void setFrameRange(int base, int speed) {
        nextLoadTime = tickCount + 50L;

        frameBase = base;
        animationSpeed = speed;
        currentFrame = frameBase;
        fillCellGrid(frameBlocks[currentFrame]);
    }

    private static void readBlockSize(int[] block) {
        blockWidth = block[block.length - 3];
        blockHeight = block[block.length - 2];
    }

    private static void prepareFrame(byte[] frame) {
        blockWidth = frame[frame.length - 3];
        blockHeight = frame[frame.length - 2];
        byte[] nextFrame;
        if ((nextFrame = frameBlocks[nextFrameIndex()]) != null) {
            int aw = nextFrame[nextFrame.length - 3];
            int ah = nextFrame[nextFrame.length - 2];
            if (aw < blockWidth) {
                aw = blockWidth;
            }

            if (ah < blockHeight) {
                ah = blockHeight;
            }

            // Covers every cell either the current or the next frame occupies, so cells the next
            // frame leaves empty are also visited and cleared to -1. The product must stay within
            // the 520 entries of cellOrder, which is a 26×20 grid.
            pendingCells = aw * ah;

            for (int i = 0; i < pendingCells; ++i) {
                // Packs the cell column into the high byte and the row into the low byte; with aw
                // = 26, i = 27 gives column 1, row 1, stored as 0x0101.
                cellOrder[i] = (short)(i % aw << 8 | i / aw & 255);
            }
        }

    }

    private static int nextFrameIndex() {
        // With base 0 and speed 2 this alternates 0 and 1.
        return currentFrame < frameBase + animationSpeed - 1 ? currentFrame + 1 : frameBase;
    }



    private static boolean fillPendingCells(byte[] frame, int flag) {
        int fw = frame[frame.length - 3];
        int fh = frame[frame.length - 2];
        // Only frames whose trailing flag is 1 are revealed; for any other flag this returns
        // false, so loadNextFrame never advances past such a frame.
        if (flag == 1) {
            for (int i = 0; i < 30; ++i) {
                // True comes only from a call that finds no cells left before one of its 30 picks;
                // when exactly 30 remain, this call sets them all and returns false, and the next
                // call returns true.
                if (pendingCells <= 0) {
                    return true;
                }

                int ci = randomInt(0, pendingCells - 1);
                int cx = cellOrder[ci] >> 8 & 255;
                int cy = cellOrder[ci] & 255;
                if (cx < fw && cy < fh) {
                    int cell = frame[cx + cy * fw];
                    setCell(cx, cy, cell);
                } else {
                    setCell(cx, cy, -1);
                }

                // Closing the gap keeps the remaining entries in 0..pendingCells-1, so each cell
                // is picked once per frame.
                for (int j = ci + 1; j < pendingCells; ++j) {
                    cellOrder[j - 1] = cellOrder[j];
                }

                --pendingCells;
            }
        }

        return false;
    }

    private static void setCell(int x, int y, int code) {
        if (code != -1) {
            int rand = randomInt(0, 1);
            // Bit 5 randomly picks one of the colour's two images; the low five bits hold the
            // palette index.
            code = rand << 5 | code;
        }

        cellCodes[x + y * 26] = (byte)code;
    }

    private static void drawCellGrid(int originX, int originY, boolean flat) {
        try {
            int cellCount = 0;
            int rowStepX;
            int rowStepY;
            if (flat) {
                rowStepX = 6;
                rowStepY = 2;
            } else {
                rowStepX = 3;
                rowStepY = 3;
            }

            int rowX = originX;
            int rowY = originY;
            int rowIndex = 0;

            for (int row = 0; row < 20; ++row) {
                int cellX = rowX;
                int cellY = rowY;

                for (int col = 0; col < 26; ++col) {
                    int code;
                    if ((code = cellCodes[col + rowIndex]) != -1) {
                        // Cells move right and up along a row, so one left of or below the view
                        // may come into it later and is skipped, while one past the right edge or
                        // above y 24 ends the row.
                        if (cellX + 9 < 0 || cellY + 24 >= 208) {
                            cellX += 6;
                            cellY -= 2;
                            continue;
                        }

                        if (cellX >= 208 || cellY + 4 < 24) {
                            break;
                        }

                        if (flat) {
                            screenGraphics.drawImage(tileImages[((code & 31) >> 0) * 2 + 1], cellX, cellY, 20);
                        } else {
                            screenGraphics.drawImage(tileImages[((code & 31) >> 0) * 2 + ((code & 224) >> 5)], cellX, cellY, 20);
                        }
                    }

                    cellX += 6;
                    cellY -= 2;
                }

                rowX += rowStepX;
                rowY += rowStepY;
                rowIndex += 26;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Loads a run-length encoded, paletted image resource into the pixel index
     * and palette scale tables.
     */
    private static void loadFrameResource(String name) throws Exception
    {
        DataInputStream stream
                = new DataInputStream(name.getClass().getResourceAsStream(name));
        stream.skipBytes(8); // resource header
        int width  = readUShort(stream);
        int height = readUShort(stream);
        stream.skipBytes(10);
        stream.readUnsignedByte();

        // Bits per palette index
        int paletteSize = stream.readUnsignedByte();
        // bpp is log2 of paletteSize rounded up: 5 entries give bpp 3 and pixelMask 7, one entry
        // gives 0. paletteSize must be at least 1, as -1 never shifts to 0.
        int i = paletteSize - 1;
        int mask = 1;
        int bpp = 0;
        while (i != 0)
        {
            i >>= 1;
            mask <<= 1;
            ++bpp;
        }

        int pixelMask = mask - 1; // pixel masks

        // Read palette (short entries)
        short[]  paletteAlpha = new short[paletteSize];
        int      maxScale   = 0;
        for (i = 0; i < paletteSize; i++)
        {
            int c = readShort(stream);
            if ((c & -16777216) == 0)
            {
                c = -1;
            } else
            {
                c   = (c & '\uff00') >> 8;
                if (maxScale < c)
                    maxScale = c;
            }

            paletteAlpha[i] = (short)c;
        }

        // Scale entries to 0-256 relative to the largest one
        paletteScales = new int[paletteSize];
        for (i = 0; i < paletteSize; ++i)
            if (paletteAlpha[i] == -1)
            {
                paletteScales[i] = -1;
            } else
            {
                // The largest intensity maps to 256; with maximum 128, 64 maps to 128. maxScale is
                // 0 only when every entry is -1, and then no division happens.
                paletteScales[i] = (paletteAlpha[i] << 8) / maxScale;
            }

        stream.skipBytes(4);

        // Unpack pixel runs
        i = 0;
        pixelIndexes    = new int[width * height];
        while (i < pixelIndexes.length)
        {
            // The low bpp bits hold the palette index, the bits above the run length minus one;
            // with bpp 3, 0x2B writes index 3 six times. The last run must end exactly at width ×
            // height.
            int run = stream.readUnsignedByte() & 255;

            for (int j = run >> bpp; j >= 0; --j)
                pixelIndexes[i++] = run & pixelMask;
        }

        stream.close();
    }

    /**
     * Fill Pixel Array from Palette
     *
     * Converts palette indices to ARGB colors with given tint.
     */
    private static void fillPixelsFromPalette(int[] pixels, int tint)
    {
        for (int i = 0; i < pixels.length; ++i)
        {
            int alpha = paletteScales[pixelIndexes[i]];

            if (alpha != -1)
            {
                int color;
                // Masking after the shift drops bits that spilled between red and blue; alpha is
                // forced opaque. Tint 0xFF8040 at 128 gives 0xFF7F4020.
                color = 0xff000000
                        | ((tint & 0xff00ff) * alpha >> 8
                        & 0xff00ff);
                color |=
                        ((tint & 0xff00) * alpha >> 8 & 0xff00);
                pixels[i] = color;
            } else
            {
                pixels[i] = 0;
            }
        }
    }
	public static int projectedX;
	public static int projectedY;
	public static int displayMode = 1;
	public static int pendingMode = 0;
	public static byte[] byteData;
	public static byte[][] byteTables;
	public static Actor2 focusEntity;
	public static short[] shortBuffer = new short[20];
	private static int bufferLength;
	private static Image timerImage;
	private static Image scoreBoxImage;
	public static Graphics timerGraphics;
	private static boolean holdActive = false;
	public static boolean forcedRedraw = false;
	public static int currentLevel = ((GameLoop) null).initialLevel;
	public static int previousLevel = ((GameLoop) null).currentLevel;
	public static int[] slotValues = new int[3];
	private static boolean transitionActive = false;
	public static int statusIcon = -1;
	private static boolean overlayActive = false;
	public static int viewX;
	public static int viewY;
	private static boolean menuOpen;
	public static int textTop = 0;
	private static boolean firstFrame = true;
	private static boolean skipFrame = false;
	public static int speedSetting = 5;
	public static int selectedTeam;
	private static boolean pendingRefresh = false;
	public static int menuPhase;
	private static boolean quitRequested = false;
	private static int labelOffset = 50;
	public static int matchMode;
	public static int clockSeconds;
	public static int extraMinutes;
	public static int extraSeconds;
	private static int timerSlide;
	private static boolean extraTimeActive;
	public static Image[] iconImages;
	private static int ballAnimCounter;
	public static boolean effectActive;
	private static boolean clearScreenNeeded = true;
	public static int barX = 9;
	private static int barFrame = 0;
	private static int barWidth = 64;
	private static StringBuffer clockBuffer = new StringBuffer();
	public static boolean trailAllowed = false;
	public static int sweepTick = 0;
	public static int sweepStart = 9;
	public static boolean sweepActive = false;
	public static int menuRow;
	public static int menuColumn;
	public static int menuResult;
	public static int overlayType;
	public static int dialogWidth;
	public static int dialogHeight;
	private static byte[] commentaryTable;
	public static String[][] playerNames;
	public static boolean firstTeamLeft;

	private static void drawSprites() {
		writeCameraHeader();
		Actor2.itemCount = 0;
		int ballScreenX = 0;
		int ballScreenY = 0;
		for (int index = 0; index < Actor2.entityCount; index++) {
			Actor2 entity;
			if ((entity = Actor2.actors[index]) != Actor2.hiddenEntity && entity.drawMode != 3) {
				entity.updateScreenPosition(cameraX, cameraY);
				// The ball is kept even when not visible. Draw mode 2 is drawn at once, so it
				// always sits under the depth-sorted entities.
				if (entity.visible || entity.entityType == 2) {
					if (entity.drawMode == 2) {
						entity.draw(graphics, cameraX, cameraY);
					} else {
						// the ball is sorted by its shadow position
						if (entity.entityType == 2) {
							// The real screen position is kept here and written back to
							// Actor2.ball after the loop. If no ball is visited this frame, the
							// ball's screen position ends up as 0,0.
							ballScreenX = entity.screenX;
							ballScreenY = entity.screenY;
							entity.screenX = Actor2.shadowScreenX;
							entity.screenY = Actor2.shadowScreenY;
							if (Actor.adjustBallDepth) {
								entity.screenY--;
							}
						}
						if (overlayType == 2 && entity.entityType == 0) {
							Actor player = (Actor) entity;
							// In overlay 2, players of team index 1 are left out, except number 0.
							if (entity == Actor2.hiddenEntity || player.team.index == 1 && player.number != 0) {
								continue;
							}
						}
						// insert into the draw list ordered by screen y
						int insertAt;
						// Because the comparison is strict, an entity whose screenY equals one
						// already in the list goes after it. Entities at the same depth therefore
						// keep their actor-array order. The shift loop writes up to index
						// itemCount, so sortedActors must hold entityCount entries.
						for (insertAt = 0; insertAt < Actor2.itemCount
								&& Actor2.sortedActors[insertAt].screenY < entity.screenY; insertAt++) {}
						for (int slot = Actor2.itemCount; slot > insertAt; slot--) {
							Actor2.sortedActors[slot] = Actor2.sortedActors[slot - 1];
						}
						Actor2.sortedActors[insertAt] = entity;
						Actor2.itemCount++;
					}
				}
			}
		}
		Actor2.ball.screenX = ballScreenX;
		Actor2.ball.screenY = ballScreenY;
		// past the goal line the ball is reordered against the goal
		if (Actor2.ball.worldX > 135168 || Actor2.ball.worldX < -135168) {
			int goalSlot = -1;
			int ballSlot = -1;
			for (int slot = 0; slot < Actor2.itemCount; slot++) {
				Actor2 entity;
				if ((entity = Actor2.sortedActors[slot]).entityType == 3) {
					goalSlot = slot;
				} else if (entity.entityType == 2) {
					ballSlot = slot;
				}
			}
			if (goalSlot != -1 && ballSlot != -1) {
				// Goal before ball and the ball not in front: the ball takes the goal's slot and
				// everything between moves up one. The goal is then drawn over the ball. The else
				// branch is the mirror case: the ball lands just after the goal so it is drawn
				// over it.
				if (goalSlot < ballSlot) {
					if (!Actor2.isBallInFront()) {
						for (int slot = ballSlot; slot > goalSlot; slot--) {
							Actor2.sortedActors[slot] = Actor2.sortedActors[slot - 1];
						}
						Actor2.sortedActors[goalSlot] = Actor2.ball;
					}
				} else if (Actor2.isBallInFront()) {
					for (int slot = ballSlot; slot < goalSlot; slot++) {
						Actor2.sortedActors[slot] = Actor2.sortedActors[slot + 1];
					}
					Actor2.sortedActors[goalSlot] = Actor2.ball;
				}
			}
		}
		if (sweepActive) {
			int sweepX = GameState.homeTeam.attacksRight ? 135168 : -135168;
			// Linear interpolation over 61 ticks from sweepStart. With sweepFrom 0 and sweepTo
			// 6100, 30 ticks in gives 3000; integer division truncates.
			int sweepY = Actor.sweepFrom + (Actor.sweepTo - Actor.sweepFrom) * (sweepTick - sweepStart) / 61;
			Actor2.markerSprite.setAnimation(GameState.homeTeam.attacksRight ? 33 : 34, true);
			projectToScreen(sweepX, sweepY, 0);
			Actor2.markerSprite.screenX = projectedX;
			Actor2.markerSprite.screenY = projectedY;
			Actor2.markerSprite.draw(graphics, cameraX, cameraY);
		}
		for (int slot = 0; slot < Actor2.itemCount; slot++) {
			if (Actor2.sortedActors[slot].entityType == 2
					&& (Actor2.trailsOn && trailAllowed && Actor.activePlayer.team.controller == 0 || effectActive)) {
				// draw the ball's motion trail from its recorded positions
				Actor2.drawingTrail = true;
				Actor2 ball;
				int savedX = (ball = Actor2.sortedActors[slot]).worldX;
				int savedY = ball.worldY;
				int savedZ = ball.worldZ;
				int savedTick = ball.frameTick;
				int savedFrame = ball.frame;
				for (int step = 0; step < Actor2.trailLength && Actor2.effectKind != 7; step++) {
					int point = step;
					ball.worldX = Actor2.trailPositions[point * Actor2.trailStride];
					ball.worldY = Actor2.trailPositions[point * Actor2.trailStride + 1];
					ball.worldZ = Actor2.trailPositions[point * Actor2.trailStride + 2];
					if (Actor2.effectKind == 9 && (Actor.activePlayer.flags & 4) != 0
							|| Actor2.effectKind == 1 && (Actor.activePlayer.flags & 2) != 0
							|| Actor2.effectKind == 2 && (Actor.activePlayer.flags & 2) != 0
							|| Actor.shooter != null && (Actor.shooter.flags & 0x10) != 0 || effectActive) {
						// Step 0 gets the highest offset. With a trail length of 3, steps 0, 1 and
						// 2 use animations 7, 6, 5 on the highlighted range, or 3, 2, 1 on the
						// normal one. Effect kind 7 skips the trail entirely.
						ball.setAnimation(5 + Actor2.trailLength - step - 1, true);
					} else {
						ball.setAnimation(1 + Actor2.trailLength - step - 1, true);
					}
					ball.updateScreenPosition(cameraX, cameraY);
					ball.draw(graphics, cameraX, cameraY);
				}
				// Every field overwritten by the trail loop is put back before the normal draw at
				// the end of this loop. frameTick and frame are restored after setAnimation so any
				// frame change that call makes is undone.
				ball.worldX = savedX;
				ball.worldY = savedY;
				ball.worldZ = savedZ;
				ball.setAnimation(0, true);
				ball.frameTick = savedTick;
				ball.frame = savedFrame;
				ball.updateScreenPosition(cameraX, cameraY);
				Actor2.drawingTrail = false;
			}
			Actor2.sortedActors[slot].draw(graphics, cameraX, cameraY);
		}
		int showLabel;
		// The label shows only in game states 3 to 7 and only for phases 5 to 10.
		if ((showLabel = GameState.gameState != 4 && GameState.gameState != 5 && GameState.gameState != 3
				&& GameState.gameState != 7 && GameState.gameState != 6 || GameState.phase < 5
				|| GameState.phase >= 11 ? 0 : 1) != 0 && GameState.selectedPlayer != null) {
			drawLabel(GameState.selectedPlayer, false);
		}
		if (effectActive) {
			Actor2.effectSprite.draw(graphics, cameraX, cameraY);
			Actor2.effectSprite.advance();
			if (((Actor2) Actor2.effectSprite).finished) {
				effectActive = false;
			}
		}
		if (animating) {
			for (int index = 0; index < Actor2.entityCount; index++) {
				Actor2 entity;
				if ((entity = Actor2.actors[index]).entityType == 2) {
					// the ball animates faster the quicker it moves
					int speed;
					if ((speed = Math.abs(entity.velocityX) + Math.abs(entity.velocityY)
							+ Math.abs(entity.velocityZ)) > 1024) {
						speed = 1024;
					}
					// Speed is capped at 1024, so interval runs from 10 down to -6. The ball only
					// advances once interval is below 8, that is from speed 192. At speed 320 the
					// interval is 5, giving one advance every 6 frames. Below 192 the counter
					// keeps counting, so the next fast frame advances at once.
					int interval = 10 - (speed >> 6);
					if (ballAnimCounter++ >= interval && interval < 8) {
						ballAnimCounter = 0;
						entity.advance();
					}
				} else if (entity.drawMode != 3) {
					entity.advance();
				}
			}
		}
		flushCommandBuffer();
	}

	private static void drawLabel(Actor player, boolean raised) {
		// The label sits labelOffset pixels above the player. It drops 16 pixels when the selected
		// player's team, not this player's, has controller 1.
		int labelY = 0 + player.screenY - cameraY - labelOffset;
		if (GameState.selectedPlayer.team.controller == 1 || raised) {
			labelY += 16;
		}
		drawTextCentered(graphics, playerNames[player.team.index][player.number], player.screenX - cameraX, labelY, 1,
				5, 0);
	}

	private static void drawHud() {
		SpriteSheet.sprites[4].drawSprite(graphics, 23, 0, 4, 200, 2, 0, 0);
	}

	private static void drawScreen() {
		if (GameState.gameState != 14 && GameState.gameState != 15 && GameState.gameState != 11
				&& GameState.gameState != 12 && GameState.gameState != 16 && GameState.gameState != 9
				&& (GameState.gameState != 1 || GameState.phase != 0) && overlayType != 6) {
			drawHud();
		}
		// Overlays 6 and 2 return early, so the full-screen clip reset at the end of this method
		// does not run for them.
		if (overlayType == 6) {
			graphics.setClip(0, 0, 208, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 197, 208, 11);
			drawStringById(graphics, 185, 8, 200, 1, 0, 0);
			drawStringById(graphics, playerAction < 2 ? 47 : 48, 200, 200, 1, 2, 0);
			drawCounters();
			drawPowerBar();
			return;
		}
		if (overlayType == 2) {
			drawCounters();
			drawPowerBar();
			return;
		}
		// Reset on every call. Cases that want the full HUD block below set it back to true; cases
		// 8 and 11 to 16 leave it false, apart from case 9 on its first tick.
		clearScreenNeeded = false;
		switch (GameState.gameState) {
			case 1:
				if (GameState.phase == 0 && Actor.activePlayer != null
						&& Actor.activePlayer.team.index != GameState.teamInPossession) {
					drawLabel(Actor.activePlayer, true);
				}
				if (GameState.phase <= 4 && GameState.phaseTimer > 20) {
					graphics.setClip(0, 0, 208, 208);
					drawScores(graphics);
				}
				if (GameState.phaseTimer <= 85) {
					if (GameState.phaseTimer == 35) {
						drawCommandBar();
					}
					drawBar();
					if (GameState.phaseTimer == 85) {
						currentText = null;
						messageId = 261;
						// Each commentary entry is 6 bytes, indexed by total goals minus one. For
						// a 2-1 score, entry is 12, and bytes 12 and 14 are compared. With no
						// goals, entry is -6, so this needs at least one goal.
						int entry = (GameState.homeTeam.score + GameState.awayTeam.score - 1) * 6;
						if (armyData[entry] != armyData[entry + 2]) {
							messageId = 269;
						} else {
							messageId += randomInt(0, 3);
						}
						currentText = getString(messageId);
						startMatch();
					}
				} else if (GameState.phaseTimer < 200) {
					drawMessagePanel(140, panelHeight + 3, 55, 16753664);
					// Timer values 6 to 29 show the text block, and 30 to 49 show the status icon
					// and text.
					if (messageTimer > 5 && messageTimer < 50) {
						if (messageTimer < 30) {
							graphics.setClip(0, 143, 208, panelHeight - 2);
							graphics.setColor(16753664);
							graphics.fillRect(0, 143, 208, panelHeight - 2);
							textTop = 144;
							drawTextBlock(currentText, 50, 144, 9, 1, 0, 0, 3);
						} else {
							graphics.setClip(0, 141, 208, panelHeight - 2);
							drawIcon(graphics, statusIcon, 50, 152, 0, true, false);
							drawTextCentered(graphics, statusText, 73, 153, 1, 0, 0);
						}
						// With panelHeight 45 the timer box sits at y 136, and it follows the
						// panel's height.
						drawTimerBox(5, 136 + panelHeight - 45);
					}
				}
				clearScreenNeeded = true;
				break;
			case 2:
				if (GameState.phase == 5) {
					drawDialog();
				}
				clearScreenNeeded = true;
				break;
			case 3:
				if (GameState.phase == 5 && !GameState.fading) {
					drawTimerIcon(175, 9);
				}
				if (GameState.phase == 0 && GameState.phaseTimer > 10) {
					drawBanner(123);
				}
				clearScreenNeeded = true;
				break;
			case 4:
				if (GameState.phase == 5) {
					new StringBuffer().append(getString(168)).append(' ').append(getString(169)).toString();
					drawRows();
				}
				if (GameState.phase == 0 && GameState.phaseTimer > 10) {
					drawBanner(120);
				}
				clearScreenNeeded = true;
				break;
			case 5:
				if (GameState.phase == 5) {
					drawTimerIcon(121, 2);
				}
				if (GameState.phase == 0 && GameState.phaseTimer > 10) {
					drawBanner(121);
				}
				clearScreenNeeded = true;
				drawItems();
				break;
			case 6:
				if (GameState.phase == 1 && !GameState.fading) {
					drawTimerIcon(122, 3);
				}
				drawItems();
				if (GameState.phase == 0 && GameState.phaseTimer > 15) {
					drawBanner(125);
				}
				clearScreenNeeded = true;
				break;
			case 7:
				if (GameState.phase == 1 && !GameState.fading) {
					if (autoPlay) {
						drawRows();
					} else if (GameState.bookedPlayer != null && GameState.bookedPlayer.cardState != 0) {
						currentText = playerNames[GameState.bookedPlayer.team.index][GameState.bookedPlayer.number];
						drawRows();
						if (messageTimer > 5 && messageTimer < 29) {
							int width = measureText(currentText, 1);
							// The clip is a 6x8 window just right of the name. Shifting the image
							// up by cardColor*8 selects one 8-pixel row: cardColor 0 shows image
							// rows 24 to 31, cardColor 1 shows rows 32 to 39.
							graphics.setClip(54 + width, 154, 6, 8);
							graphics.drawImage(arrowImage, 53 + width, 130 - GameState.bookedPlayer.cardColor * 8, 20);
						}
					}
				}
				if (GameState.phase == 0 && GameState.phaseTimer > 15) {
					drawBanner(126);
				}
				drawItems();
				clearScreenNeeded = true;
				break;
			case 8:
				if (GameState.phase == 0) {
					graphics.setColor(0);
					drawBanner(124);
				}
				if (GameState.phase == 5 && GameState.teamInPossession == 1) {
					Actor2 keeper = GameState.homeTeam.players[0];
					if (GameState.arrowDirection == -1) {
						// The second projection replaces the first when the selected player's team
						// does not attack right, mirroring the 1280 x offset. projectedX and
						// projectedY hold whichever call ran last.
						projectToScreen(keeper.worldX - 1280, keeper.worldY - 7680, 0);
						if (matchMode != 99 && !GameState.selectedPlayer.team.attacksRight) {
							projectToScreen(keeper.worldX + 1280, keeper.worldY - 7680, 0);
						}
						Actor2.markerSprite.screenX = projectedX;
						Actor2.markerSprite.screenY = projectedY;
						if (Actor2.markerSprite.animation != 37) {
							Actor2.markerSprite.setAnimation(37, true);
						}
						Actor2.markerSprite.draw(graphics, cameraX, cameraY);
						Actor2.markerSprite.advance();
					} else if (GameState.arrowDirection == 1) {
						projectToScreen(keeper.worldX - 1280, keeper.worldY + 5120, 0);
						if (matchMode != 99 && !GameState.selectedPlayer.team.attacksRight) {
							projectToScreen(keeper.worldX + 1280, keeper.worldY + 5120, 0);
						}
						Actor2.markerSprite.screenX = projectedX;
						Actor2.markerSprite.screenY = projectedY;
						if (Actor2.markerSprite.animation != 38) {
							Actor2.markerSprite.setAnimation(38, true);
						}
						Actor2.markerSprite.draw(graphics, cameraX, cameraY);
						Actor2.markerSprite.advance();
					}
				}
				if (matchMode == 99 && GameState.penaltyCount != 0 && GameState.phase == 0) {
					// penalty results grid
					graphics.setClip(0, 0, 208, 208);
					drawButton(46, 132, 116, 52, 0, 7104883, 10855847);
					graphics.setClip(0, 0, 208, 208);
					graphics.setColor(3355443);
					graphics.drawLine(71, 152, 159, 152);
					graphics.drawLine(49, 170, 159, 170);
					for (int column = 0; column < 5; column++) {
						graphics.drawLine(70 + 18 * column, 135, 70 + 18 * column, 169);
					}
					drawIcon(graphics, 0, 53, 138, 0, true, true);
					drawIcon(graphics, 1, 53, 156, 0, true, true);
					drawStringById(graphics, 124, 104, 172, 1, 1, 0);
					// Only 1 to 10 results are shown, wrapping every ten: 11 kicks show 1. Shots
					// alternate rows, two per 18-pixel column, so shot 3 lands at x 97, y 161.
					for (int shot = 0; shot < (GameState.penaltyCount - 1) % 10 + 1; shot++) {
						Actor2.markerSprite.setAnimation(GameState.penaltyScored[shot] ? 32 : 31, false);
						Actor2.markerSprite.sheet.draw(graphics, 79 + 18 * (shot / 2), 143 + 18 * (shot % 2), false,
								false, Actor2.markerSprite.frame, 0);
					}
				}
				break;
			case 9:
				if (GameState.phaseTimer == 1) {
					clearScreenNeeded = true;
				}
				if (displayMode == 5) {
					drawPointerArrow(cameraX, cameraY);
					drawSprites();
				}
				if (GameState.phaseTimer < 52) {
					drawDialog();
					break;
				}
				if (GameState.phaseTimer == 52) {
					startMatch();
					break;
				}
				drawMessagePanel(150, panelHeight + 3, 80, 16753664);
				if (messageTimer > 5 && messageTimer < 75) {
					drawTextBlock(currentText, 50, 154, 9, 1, 0, 0, -1);
					drawTimerBox(5, 146 + panelHeight - 45);
				}
				break;
			case 11:
			case 12:
			case 13:
				if (GameState.gameState == 11 || GameState.gameState == 13) {
					if (GameState.gameState == 11) {
						loadNextFrame();
						drawSideIcons(544 - cameraX, 128 - cameraY, false);
					} else if (GameState.phaseTimer < 140) {
						if (firstTeamLeft) {
							drawPowerBar2(1, 1);
						} else {
							drawPowerBar2(3, 1);
						}
						drawSideIcons(685 - cameraX, 350 - cameraY, true);
						if (firstTeamLeft) {
							drawPowerBar2(3, 1);
						} else {
							drawPowerBar2(1, 1);
						}
						drawSideIcons(861 - cameraX, 291 - cameraY, true);
					}
					drawHeader(128, true);
					graphics.setClip(0, 24, 208, 160);
				}
				// Game states 11 to 13 select menu frames 0 to 2.
				drawMenuFrame(GameState.gameState - 11);
				break;
			case 14:
			case 15:
				drawHeader(128, true);
				break;
			case 16:
				loadNextFrame();
				drawSideIcons(544 - cameraX, 128 - cameraY, false);
				graphics.setClip(0, 0, 208, 208);
				drawHeader(128, true);
				if (GameState.phaseTimer < 60 && !isLocked(8448)) {
					break;
				}
				// The state change happens once phaseTimer reaches 60 or the lock check passes.
				// gameState and phase are assigned after startMatch, so these are the values left
				// in place. The return skips the HUD block.
				setState(2);
				setGameState(107);
				startMatch();
				GameState.gameState = 1;
				GameState.phase = 4;
				return;
			default:
				clearScreenNeeded = true;
				break;
		}
		if (clearScreenNeeded) {
			graphics.setClip(0, 0, 208, 208);
			if (matchMode != 99) {
				if ((Actor2.effectKind == 1 || Actor2.effectKind == 10) && !Actor2.markerHidden) {
					projectToScreen(Actor2.markerX, Actor2.markerY, 0);
					Actor2.markerSprite.screenX = projectedX;
					Actor2.markerSprite.screenY = projectedY;
					Actor2.markerSprite.setAnimation(20, true);
					Actor2.markerSprite.draw(graphics, cameraX, cameraY);
				}
				drawTimerIcon2();
				drawScores(graphics);
				drawCounters();
				drawMessageBox();
				if (GameState.showDistance()) {
					drawTextCentered(graphics,
							new StringBuffer().append((GameState.distance() + 5) / 10).append(" m").toString(), 104,
							30, 1, 5, 1);
				}
			} else {
				drawCounters();
			}
		} else if (GameState.gameState == 8 && GameState.phase > 3) {
			graphics.setClip(0, 0, 208, 208);
			if (matchMode != 99) {
				drawTimerIcon2();
				drawScores(graphics);
			}
			drawCounters();
		} else if ((GameState.gameState == 7 || GameState.gameState == 3 || GameState.gameState == 6
				|| GameState.gameState == 5 || GameState.gameState == 4) && GameState.phase > 5) {
			drawTimerIcon2();
			drawScores(graphics);
			drawCounters();
		}
		drawPowerBar();
		graphics.setClip(0, 0, 208, 208);
	}

	private static void drawBackdrop() {
		if (GameState.fading) {
			graphics.setColor(0, 0, 0);
			int fadeTime = GameState.fadeTimer;
			int unusedOffset = 0;
			if (fadeTime > 0) {
				// grid of squares that grow and shrink over a 16 tick cycle
				int size = fadeTime % 16 < 8 ? fadeTime % 16 * 2 : 32 - fadeTime % 16 * 2;
				for (int column = 0; column < 14; column++) {
					for (int row = 0; row < 14; row++) {
						graphics.fillRect(column * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
					}
				}
			}
			GameState.updateFade();
		}
	}

	private static void drawPowerBar() {
		int lift = 0;
		if (overlayType == 6) {
			lift = 10;
		}
		if (Actor.powerMode == 5 && Actor.powerLevel >= 3 || Actor.powerMode == 7 || Actor.powerMode == 2
				|| Actor.powerMode == 3 || Actor.kicker != null && (Actor.kicker.action == 3 || Actor.kicker.action == 4)
				|| tickCount < Actor.powerBarUntil) {
			if (Actor.kicker != null && (Actor.kicker.action == 3 || Actor.kicker.action == 4)) {
				if (!Actor.kicker.team.attacksRight) {
					// When a kicker is in action 3 or 4 beyond 49152 on the side given by its
					// attack direction, the bar is not drawn at all.
					if (Actor.kicker.worldX >= 49152) {
						return;
					}
				} else if (Actor.kicker.worldX <= -49152) {
					return;
				}
			}
			// Power mode 7 fills over 15 levels; every other mode fills over 12. At level 6 of 12
			// the clip reveals 64*6/12 = 32 pixels of the full bar sprite.
			int maxLevel = Actor.powerMode == 2 ? 12 : Actor.powerMode == 7 ? 15 : 12;
			int filled = barWidth * Actor.powerLevel / maxLevel;
			graphics.setClip(barX, barY - lift, filled, 5);
			barSprites.drawAt(graphics, 1, barX, barY - lift, 0);
			if (Actor.powerPeak != 0) {
				int peak;
				// The peak marker always scales by 12 and is clamped to the bar's width.
				if ((peak = barWidth * Actor.powerPeak / (Actor.powerMode == 2 ? 12 : 12)) > barWidth) {
					peak = barWidth;
				}
				int peakX = barX + peak;
				SpriteSheet.sprites[4].drawFrames(graphics, 41, barFrame, peakX, barY - 1, 0, 0);
				// Toggled each frame a peak is drawn, so the marker alternates between two frames.
				barFrame = barFrame == 0 ? 1 : 0;
			}
		}
	}

	private static void drawScores(Graphics g) {
		g.setClip(0, 0, 208, 208);
		int leftIcon = firstTeamLeft ? 0 : 1;
		int unusedOffset = 0;
		int leftScore;
		int rightScore;
		if (firstTeamLeft) {
			leftScore = GameState.homeTeam.score;
			rightScore = GameState.awayTeam.score;
		} else {
			rightScore = GameState.homeTeam.score;
			leftScore = GameState.awayTeam.score;
		}
		// Two-digit scores need a 13-pixel field instead of 9. When the left score is 12, the
		// second box starts at x 63 and the right field at x 76.
		int leftWidth = leftScore > 9 ? 13 : 9;
		int rightWidth = rightScore > 9 ? 13 : 9;
		g.drawImage(scoreBoxImage, 37, 6, 0);
		drawIcon(g, leftIcon, 39, 9, 1, true, false);
		g.setColor(0);
		g.setClip(0, 0, 208, 208);
		g.fillRect(50, 6, leftWidth, 13);
		drawTextCentered(g, new StringBuffer().append("").append(leftScore).toString(), 37 + (leftWidth >> 1) + 13, 12,
				1, 5, 0);
		g.drawImage(scoreBoxImage, 50 + leftWidth, 6, 0);
		drawIcon(g, 1 - leftIcon, 50 + leftWidth + 2, 9, 1, true, false);
		g.setClip(0, 0, 208, 208);
		g.fillRect(63 + leftWidth, 6, rightWidth, 13);
		drawTextCentered(g, new StringBuffer().append("").append(rightScore).toString(),
				63 + leftWidth + (rightWidth >> 1), 12, 1, 5, 0);
	}

	public static void drawTimer() {
		drawCounters2();
	}

	private static void drawCounters2() {
		// timerGraphics holds two 33x13 strips: the main clock on top, and extra time at y 13.
		timerGraphics.setClip(0, 0, 33, 26);
		timerGraphics.setColor(43, 62, 77);
		timerGraphics.fillRect(0, 0, 33, 13);
		timerGraphics.setColor(0);
		timerGraphics.drawRect(0, 0, 32, 12);
		if (extraTimeActive) {
			timerGraphics.setColor(291267);
			timerGraphics.fillRect(0, 13, 33, 13);
			timerGraphics.setColor(0);
			timerGraphics.drawRect(0, 13, 32, 12);
			clockBuffer.delete(0, clockBuffer.length());
			// The extra-time clock shows one minute less than extraMinutes, clamped at 0, with a
			// fixed leading 0. An extraMinutes of 3 with 7 seconds shows 02:07.
			clockBuffer.append(new StringBuffer().append('0')
					.append(String.valueOf(extraMinutes - 1 < 0 ? 0 : extraMinutes - 1)).append(':').toString());
			if (extraSeconds < 10) {
				clockBuffer.append('0');
			}
			clockBuffer.append(extraSeconds);
			drawTextCentered(timerGraphics, clockBuffer.toString(), 16, 14, 1, 1, 0);
		}
		clockBuffer.delete(0, clockBuffer.length());
		// The clock stops at 45:00 in match mode 1 and at 90:00 otherwise.
		if (clockMinutes >= (matchMode == 1 ? 45 : 90)) {
			clockBuffer.append(new StringBuffer().append(String.valueOf(matchMode == 1 ? 45 : 90)).append(':')
					.append(String.valueOf(0)).append(String.valueOf(0)).toString());
		} else {
			if (clockMinutes < 10) {
				clockBuffer.append('0');
			}
			clockBuffer.append(clockMinutes);
			clockBuffer.append(':');
			if (clockSeconds < 10) {
				clockBuffer.append('0');
			}
			clockBuffer.append(clockSeconds);
		}
		drawTextCentered(timerGraphics, clockBuffer.toString(), 16, 1, 1, 1, 0);
	}

	private static void drawTimerIcon2() {
		graphics.setClip(4, 6, 33, 13);
		graphics.drawImage(timerImage, 4, 6, 0);
		if (extraTimeActive) {
			// slide the extra time half of the timer image into view
			timerSlide += 2;
			// timerSlide grows by 2 per call and the clip is capped at 13, so the clip's top stops
			// at y 19, which is row 13 of an image drawn at y 6. That row starts the extra-time
			// half drawn by drawCounters2. timerSlide is never reset here.
			graphics.setClip(4, 32 - (timerSlide > 13 ? 13 : timerSlide), 33, 13);
			graphics.drawImage(timerImage, 4, 6, 0);
		}
	}
    public static int frameCounter2;
    private static Image rightIconSelected;
    public static int defaultPosition = GameLoop.positionBase;
    private static boolean clipEnabled = false;
    public static int gameState = 5;
    private static boolean ended = false;

    public static boolean panelVisible = false;

    private static int barLeft = 0;
    private static int barFill;
    public static long flashDeadline = 0L;
    private static int barWidth2 = GameLoop.statusFrameWidth - 2;
    private static int textCenterX = GameLoop.statusFrameWidth >> 1;
    private static int barY2 = (GameLoop.statusFrameHeight >> 1) + 3;
    public static int panelY;

    public static int bannerFrame;

    public static int dragY = 0;

    public static boolean sliderRight = true;
    public static int dragStartY = 9;

    public static int boardPixels = 168;
    public static int moveCount;
    public static boolean dragging = false;
    public static int cursorTargetX;
    public static int bestScore;
    public static boolean cursorPending;

    public static int lastPressedKey;

    private static void drawBar() {
        if (GameState.sceneTime < 47) {
            if (GameState.sceneTime < 17) {
                // The bar slides in from the right 30 px per tick (254 at sceneTime 12, 134 at 16)
                // and holds at 104. From 27 it slides out left, reaching -46 at 32. Between 33 and
                // 46 barLeft keeps its last value.
                barLeft = 254 - (GameState.sceneTime - 12) * 30;
            } else if (GameState.sceneTime < 27) {
                barLeft = 104;
            } else if (GameState.sceneTime < 33) {
                barLeft = 104 - (GameState.sceneTime - 15 - 12) * 30;
            }
            // While held, the bar blinks: it is skipped on two ticks out of every four.
            if (GameState.sceneTime > 17 && GameState.sceneTime < 27 && GameState.sceneTime % 4 < 2) {
                return;
            }
            pageBar.drawFrames(graphics, 0, barLeft - pageBar.widths[0], 98, 0, 0, 0);
        } else {
            drawScoreboard();
        }
    }

    private static void drawStatus() {
        if (dialogType == 3) {
            return;
        }
        int offset = 0;
        if (dialogType == 6) {
            // Dialog type 6 lifts the whole status strip 10 pixels.
            offset = 10;
        }
        graphics.setClip(9, 184 - offset, barSprites.widths[3], barSprites.heights[3]);
        barSprites.drawTile(graphics, 3, 9, 184 - offset, 0);
        // Energy 110 fills the whole bar width; the clip width sets the fill.
        barFill = GameState.player.energy * barWidth2 / 110;
        graphics.setClip(10, 184 + barY2 - 3 - offset, barFill, barSprites.heights[0]);
        barSprites.drawTile(graphics, 0, 10, 184 + barY2 - 3 - offset, 0);
        // Energy above 107 starts a 300-tick flash. When it ends, energy is reset to 0, and the
        // flash only starts again once energy climbs back over 107.
        if (!flashActive && GameState.player.energy > 107) {
            flashActive = true;
            flashDeadline = tickCount + 300L;
        }
        if (flashActive) {
            if (tickCount < flashDeadline) {
                graphics.setClip(10, 190 - offset, barWidth2, barHeight);
                // The colour alternates every tick to make the flash.
                if (tickCount % 2L == 0L) {
                    graphics.setColor(5009376);
                } else {
                    graphics.setColor(75421);
                }
                graphics.fillRect(10, 190 - offset, barWidth2, barHeight);
            } else {
                flashActive = false;
                GameState.player.energy = 0;
            }
        }
        String text = statusText;
        if (GameState.mode == 1 && GameState.subMode < 4 && dialogType != 6 && dialogType != 2) {
            int index;
            // The index is capped at 99. Each entry takes 6 bytes of armyData, and the third byte
            // is passed to findCardName.
            if ((index = GameState.player.stock + GameState.level.reserve - 1) > 99) {
                index = 99;
            }
            text = findCardName(index, armyData[index * 6 + 2]);
        }
        drawTextCentered(graphics, text, 9 + textCenterX, 184 + barY2 - offset, 1, 5, 0);
    }

    private static void drawFocusPanel() {
        // The focus panel hides itself once the marker animation reports done.
        if (bannerShown && panelVisible) {
            Actor2.marker.drawX = cameraX + 104;
            Actor2.marker.drawY = 43 + cameraY;
            Actor2.marker.refresh();
            Actor2.marker.draw(graphics, cameraX, cameraY);
            if (((Actor2) Actor2.marker).done) {
                panelVisible = false;
            }
        }
    }

    public static void setStatusText(String text) {
        statusText = text;
    }

    private static void drawIcon(
            Graphics g, int frame, int x, int y, int orientation, boolean active, boolean border) {
        int w = 0;
        int h = 0;
        Image img = null;

        switch (orientation) {
            case 0:
                w = 13;
                h = 10;
                img = active ? leftIconSelected : bgImage;
                break;

            case 1:
                w = 9;
                h = 7;
                img = active ? rightIconSelected : digitImage;
                break;

            default:
                break;
        }

        if (border) {
            // The border is a 1-pixel black outline just outside the cell.
            g.setClip((int) (x - 1), (int) (y - 1), (int) (w + 2), (int) (h + 2));
            g.setColor(0);
            g.drawRect((int) (x - 1), (int) (y - 1), (int) (w + 1), (int) (h + 1));
        }

        g.setClip((int) x, (int) y, (int) w, (int) h);
        // Icon images are vertical strips of h-pixel cells. The clip shows one cell and the image
        // is shifted up by frame*h. Inactive icons skip the strip's first cell (frame + 1).
        g.drawImage(img, (int) x, (int) (y - (active ? frame : (frame + 1)) * h), 0);
    }

    private static void buildIcons() {
        // Dialog type 2 leaves the previously built icons in place.
        if (dialogType == 2) {
            return;
        }

        // Caches the two chosen icons stacked in new images, drawn from the inactive strips.
        // Active drawIcon calls then read cell 0 or 1 of these images. With glyphSet non-zero,
        // cells are mapped through indexTable first.
        leftIconSelected = Image.createImage((int) 13, (int) 20);
        frontBuffer = leftIconSelected.getGraphics();

        if (glyphSet == 0) {
            drawIcon(frontBuffer, chosenCells[0], 0, 0, 0, false, false);
            drawIcon(frontBuffer, chosenCells[1], 0, 10, 0, false, false);
        } else {
            drawIcon(frontBuffer, indexTable[chosenCells[0]], 0, 0, 0, false, false);
            drawIcon(frontBuffer, indexTable[chosenCells[1]], 0, 10, 0, false, false);
        }

        rightIconSelected = Image.createImage((int) 9, (int) 14);
        frontBuffer = rightIconSelected.getGraphics();

        frontBuffer.setColor((int) 3804419);
        frontBuffer.setClip((int) 0, (int) 0, (int) 9, (int) 14);
        frontBuffer.fillRect((int) 0, (int) 0, (int) 9, (int) 14);

        if (glyphSet == 0) {
            drawIcon(frontBuffer, chosenCells[0], 0, 0, 1, false, false);
            drawIcon(frontBuffer, chosenCells[1], 0, 7, 1, false, false);
        } else {
            drawIcon(frontBuffer, indexTable[chosenCells[0]], 0, 0, 1, false, false);
            drawIcon(frontBuffer, indexTable[chosenCells[1]], 0, 7, 1, false, false);
        }
    }

    private static void drawPointerArrow(int x, int y, int offset, int kind, int mode) {
        Actor2 owner;

        // Mode 0 always uses iconA's animation 24 whatever the kind. The kind still picks the
        // layout below.
        if (mode == 0) {
            (owner = Actor2.iconA).setAnim(24, false);
        } else {
            switch (kind) {
                case 0:
                    (owner = Actor2.iconB).setAnim(22, false);
                    break;

                case 1:
                    (owner = Actor2.iconC).setAnim(23, false);
                    break;

                case 2:
                    (owner = Actor2.iconD).setAnim(25, false);
                    break;

                default:
                    owner = Actor2.iconDefault;
                    break;
            }
        }

        owner.refresh();

        // Kind 1 draws a horizontal pair with the left copy mirrored. Kind 0 draws a vertical pair
        // with the lower copy flipped.
        if (kind == 1) {
            owner.sprite.drawWithFlags(graphics, (int) (x - offset), (int) y, true, false,
                    owner.frame, 0);
            owner.sprite.drawWithFlags(graphics, (int) (x + offset), (int) y, false, false,
                    owner.frame, 0);
            return;
        }

        if (kind == 0) {
            owner.sprite.drawWithFlags(graphics, x, (int) (y - offset), false, false, owner.frame,
                    0);
            owner.sprite.drawWithFlags(graphics, x, (int) (y + offset), false, true, owner.frame,
                    0);
            return;
        }

        if (kind == 2) {
            owner.sprite.drawWithFlags(graphics, (int) (x - offset), (int) y, false, false,
                    owner.frame, 0);
            // Kind 2 draws the right copy from frame 26 instead of the animation frame.
            owner.sprite.drawAt(graphics, 26, owner.cursor, (int) (x + offset), (int) y, 0, 0);
            return;
        }

        // Kinds 3 and 4 draw one arrow left (mirrored) or right. Kinds 5 and 6 draw one arrow up
        // or down (flipped).
        if (kind == 3 || kind == 4) {
            owner.sprite.drawWithFlags(graphics, (int) (x + ((kind == 3) ? (-offset) : offset)),
                    y, (kind == 3), false, owner.frame, 0);
            return;
        }

        if (kind == 5 || kind == 6) {
            owner.sprite.drawWithFlags(graphics, x,
                    (int) (y + (kind == 5 ? (-offset) : offset)), false, kind != 5,
                    owner.frame, 0);
        }
    }

    private static void drawArrow(int x, int y, int offset, int kind) {
        drawPointerArrow(x, y, offset, kind, 1);
    }

    private static void drawMenuFrame(int mode) {
        if (mode == 2) {
            return;
        }

        if (mode != 0) {
            drawHeader(128, false);
            if ((GameState.sceneTime > 5 && GameState.sceneTime < 266)
                    || (GameState.sceneTime > 286 && GameState.sceneTime < 546)) {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor((int) 16753664);
                graphics.fillRect(0, 154, 208, 24);
                graphics.setColor(0);
                graphics.drawRect(-1, 154, 210, 23);
            }

            if (GameState.sceneTime > 5 && GameState.sceneTime < 280) {
                drawScrollingLine(50, 166, 0, 3, 255);
            }

            if (GameState.sceneTime - 280 == 0) {
                resetScroll();
            }

            if (GameState.sceneTime > 286) {
                drawScrollingLine(50, 166, 0, 3, 255);
            }
        }

        // With mode non-zero, the first team is shown from sceneTime 10 to 270 and the second from
        // 291 to 549. Outside both windows nothing more is drawn.
        if ((GameState.sceneTime < 10 || GameState.sceneTime > 270) && mode != 0) {
            if (GameState.sceneTime <= 290 || GameState.sceneTime >= 550) {
                return;
            }

            // second team's presentation
            mode = 2;
        }
        if (mode == 0) {
            // Before tick 10 and from tick 90 on, the team intro is done. Tick 90 resets the
            // scroll once before the text block starts.
            if (GameState.sceneTime < 10 || GameState.sceneTime >= 90) {
                if (GameState.sceneTime == 90) {
                    resetScroll();
                } else if (GameState.sceneTime > 90) {
                    int offset;

                    drawSweepLines(142, panelHeight + 3, 80, 16753664);
                    if (animStep > 5 && animStep < 75) {
                        offset = animStep - 4;
                        // Cycle length in ticks: 62 / 3 = 20 when bonusScore is 247, otherwise 62
                        // / 4 = 15.
                        int step = 62 / (bonusScore == 247 ? 3 : 4);
                        graphics.setClip(0, 144, 208, panelHeight + 1);
                        graphics.setColor(16753664);
                        graphics.fillRect(0, 154, 208, panelHeight + 1);

                        blinkPhase2 = 147;
                        // The text scrolls up one 9-pixel line per cycle of step ticks: it moves a
                        // pixel per tick for the first 9 ticks of a cycle and then holds. Nothing
                        // moves until offset passes 10. With step 15 and offset 30 the shift is 5
                        // + 1*9 = 14; at offset 35 it holds at 18.
                        drawTextBlock(currentText, 50, 147 - (
                                (offset <= 10) ? 0
                                : ((((offset - 10)
                                % step) < 9)
                                ? (((offset - 10)
                                % step)
                                + (((offset - 10) / step)
                                * 9))
                                : (((offset - 10) / step) * 9
                                + 9))),
                                9, 1, 0, 0, 3);
                        drawCardSlot(5, 121);
                    }
                }
            } else {
                animStep++;
                // Lines grow from 0 to 104 pixels in 52-pixel steps over the first two ticks. From
                // animStep 47 they shrink back from the inner end over two more ticks.
                int side = ((animStep > 2) ? 2 : animStep) * 52;
                int slot;
                if (animStep < 47) {
                    slot = 0;
                } else if (animStep < 49) {
                    slot = (animStep - 2 - 45 + 1) * 52;
                } else {
                    slot = 104;
                }

                if (side != slot) {
                    graphics.setColor((int) -40448);
                    graphics.drawLine(208 - side, 100, 208 - slot, 100);
                    graphics.setColor((int) -19712);
                    graphics.drawLine(slot, 106, side, 106);
                    graphics.setColor((int) 0);
                    graphics.drawLine(208 - side, 101, 208 - slot, 101);
                    graphics.drawLine(slot, 107, side, 107);
                }

                if (animStep > 2) {
                    if (animStep < 46) {
                        pageBar.drawTile(graphics, 1,
                                (208 - pageBar.widths[1]) >> 1, 98, 0);
                    }

                    if (animStep > 7 && animStep < 47) {
                        int span;
                        if (animStep < 17) {
                            // Span rises 12 px per tick to 120 (animStep 8..16), holds through 26,
                            // then grows again. The left label therefore slides in to x = 20,
                            // pauses, and leaves to the right. The right label mirrors it.
                            span = (animStep - 2 - 5) * 12;
                        } else if (animStep < 27) {
                            span = 120;
                        } else {
                            span = (animStep - 2 - 15) * 12;
                        }

                        drawTextCentered(graphics, labels[GameState.leftChoice],
                                span - 100, 85, 0, 0, 0);
                        drawIcon(graphics, GameState.leftChoice, span - 100 - 18, 84,
                                0, true, false);

                        drawTextCentered(graphics, labels[GameState.rightChoice],
                                208 - span + 100, 117, 0, 2, 0);
                        drawIcon(graphics, GameState.rightChoice,
                                208 - span + 100 + 5, 116, 0, true, false);
                    }
                }
            }
        } else {
            // Mode 1 and mode 2 always show opposite sides. hardMode swaps which side comes first.
            int side = hardMode ? mode - 1 : 2 - mode;

            setGeometry(32, 40, 144, 92);
            drawPanel(side, 0, 0, 176, 220);

            int index;
            // index counts ticks into the current presentation. 0..17 shows the side label, 18..35
            // shows the name, and from 36 each of the 11 slots gets 20 ticks.
            if ((index = (mode == 1) ? GameState.sceneTime - 10
                    : GameState.sceneTime - 280 - 10) >= 0 && index < 18) {
                drawTextCentered(graphics, labels[side], 70,
                        154 + colorBytes[1], 1, 0, 0);
            } else if (index >= 18 && index < 36) {
                drawTextCentered(graphics, (new StringBuffer()).append(getString(
                        127)).append(": ").append(namesList[side]).toString(),
                        70, 154 + colorBytes[1], 1, 0, 0);
            }

            for (int k = 0; k < 11; k++) {
                Actor entry;
                // Slot height is turned into a vertical offset, and offset and column are scaled
                // by 32 (<< 5) before projection.
                int shift = -16 + ((entry = GameState.actors[side].slots[k]).height + 16) / 2;
                int hovered = (index - 36) / 20;
                projectPoint(side, -(shift << 5), entry.column << 5);
                drawOption(optionX, optionY, entry.labelId, hovered == k
                        && ((side == 0) ? GameState.sceneTime % 10 < 5
                        : ((GameState.sceneTime - 280) % 10 < 5)));

                if (hovered == k && index >= 36) {
                    drawTextCentered(graphics, (new StringBuffer()).append(getString(
                            129 + entry.labelId)).append(getString(336)).append(messageTable[side][k]).toString(),
                            70, 154 + colorBytes[1], 1, 0, 0);
                }
            }

            if (GameState.mode - 11 > 0 && index < 250) {
                drawCardSlot(5, 129);
                drawIcon(graphics, side, 50, 161, 0, true, true);
            }
        }
    }

    private static void drawOption(int x, int y, int kind, boolean active) {
        Actor2 icon = Actor2.iconMain;

        if (screenMode == 2) {
            (icon = Actor2.iconD).setAnim(18 + kind, true);
            if (kind == 0) {
                y += 2;
            }
        } else if (kind == 0) {
            icon.setAnim(active ? 1 : 6, false);
        } else if (kind == 1) {
            icon.setAnim(active ? 4 : 9, false);
        } else if (kind == 2) {
            icon.setAnim(active ? 3 : 8, false);
        } else {
            icon.setAnim(active ? 2 : 7, false);
        }

        // The icon animation only advances while active. On screen mode 2 it also needs
        // frameCounter2 at 51, and then advances on two ticks out of four.
        if (active && (screenMode != 2 || animTick2 % 4 > 1 && frameCounter2 == 51)) {
            icon.refresh();
        }

        icon.sprite.drawWithFlags(graphics, x, y, false, false, icon.frame, 0);
    }

    private static int drawLocalizedText(
            Graphics graphics, int id, int x, int y, int font, int align, int colorIndex) {
        return drawTextCentered(graphics, getString(id), x, y, font, align, colorIndex);
    }

    private static int drawTextCentered(
            Graphics graphics, String text, int x, int y, int font, int align, int colorIndex) {
        if (text == null) {
            return 0;
        }

        return drawFormattedText(graphics, text, 0, text.length(), x, y, align, font, colorIndex);
    }

    private static int countLines(String text) {
        int count = 1;
        int pos = -1;

        // '^' separates lines. The search starts two past the last hit, so text with n separators
        // gives n + 1 lines, e.g. "a^b^c" gives 3.
        while ((pos = text.indexOf((int) '^', pos + 2)) > 0) {
            count++;
        }

        return count;
    }

    private static void drawDialog() {
        drawHeader((retries < 2) ? 47 : 48, false);

        // bannerFrame cycles 0..15.
        if (++bannerFrame > 15) {
            bannerFrame = 0;
        }

        String wrapped = fitText(getString(GameState.messageId), 50, 206);

        // 10 pixels per line plus 5. The panel's bottom stays at y = 185 while its top moves up
        // with the line count.
        int lineHeight = countLines(wrapped) * 10 + 5;
        animStep = 43;

        drawSweepLines(163 - lineHeight + 22, lineHeight, 50, 16753664);
        textIdWidth(GameState.messageId, 50, 168 - lineHeight + 23, 9, 1, 0, 0, -1);
        drawCardSlot(5, 138 - lineHeight + 22);
    }

    private static void drawHeader(int id, boolean tall) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor((int) 0);

        if (screenMode != 9) {
            graphics.fillRect(0, 0, 208, 24);
            graphics.fillRect(0, (208 - (tall ? 24 : 11)), 208, (tall) ? 24 : 11);
        }

        if (id != -1) {
            // Ids 47 and 48 are right-aligned at x = 200. Other ids are left-aligned at x = 8.
            if (id != 47 && id != 48) {
                drawLocalizedText(graphics, id, 8, 200, 1, 0, 0);
            } else {
                drawLocalizedText(graphics, id, 200, 200, 1, 2, 0);
            }
        }

        // String 326 shares the left corner, so it is drawn over any left-aligned header.
        if (id == 48 || GameState.forceHeader || (dialogType == 6
                && (GameState.messageId == 309 || GameState.messageId == 298))) {
            drawLocalizedText(graphics, 326, 8, 200, 1, 0, 0);
        }
    }

    private static void drawCommandBar() {
        if (GameState.mode == 11 || GameState.mode == 16) {
            drawHeader(-1, true);
        } else if (GameState.mode == 12) {
            drawHeader(-1, false);
        }
    }

    private static void updateSlider() {
        dragging = ((GameState.mode == 0 && lastKey != 99) || GameState.overlayOpen)
                && (Actor.activeTask == null || Actor.activeTask.layer.count == 0)
                && Actor.target != null && Actor.target.isReady()
                && Actor.startPos != Actor.endPos;

        if (dialogType == 6 && GameState.stage != 11 && GameState.stage != 29) {
            dragging = false;
        }

        if (!dragging) {
            if (GameState.mode == 0) {
                sliderRight = true;
                // When idle in mode 0 the tab is parked mid-track, heading right.
                dragY = dragStartY + 30;
            }

            return;
        }

        int barH = barSprites.heights[2] - 2;
        moveCount = 61;

        if (GameState.hasSpecial() && GameState.specialOn) {
            // Special mode shortens the track by 24 pixels; left is then pushed 12 pixels right so
            // the shorter track stays centred.
            moveCount -= 24;
        }

        int range;
        // A zero range is forced to 1 so the divisions below cannot divide by zero.
        if ((range = Actor.endPos - Actor.startPos) == 0) {
            range = 1;
        }

        int fill = 18432 * moveCount / range;
        // Maps the fixed-point window [-9216, 9216] onto a moveCount-pixel track starting at
        // dragStartY. With startPos -18432, endPos 18432 and moveCount 61: fill = 18432*61/36864 =
        // 30 and left = 9 + 9216*61/36864 = 24.
        int left = dragStartY + (-9216 - Actor.startPos) * moveCount / range;

        if (GameState.hasSpecial() && GameState.specialOn) {
            left += 12;
        }

        // The visible part is cut at the track's right end (dragStartY + 61) and, just below, at
        // its left end. It is never narrower than 2 pixels.
        int visibleW = (left + fill <= dragStartY + 61) ? fill
                : (dragStartY + 61 - left);

        if (left < dragStartY) {
            visibleW = left + visibleW - dragStartY;
            left = dragStartY;
        }

        int drawW = (visibleW < 2) ? 2 : visibleW;
        int right = (left - dragStartY > 61) ? 61 + dragStartY : left;
        int barY = boardPixels;

        if (dialogType == 6) {
            barY = boardPixels - 10;
        }

        graphics.setClip(dragStartY, barY, barSprites.widths[2], barSprites.heights[2]);
        barSprites.drawTile(graphics, 2, dragStartY, barY, 0);

        graphics.setClip(0, 0, 208, 208);
        graphics.setColor((int) 0);
        // The two black fills cover the track on each side of the visible window.
        graphics.fillRect(dragStartY + 1, barY + 1, right - dragStartY, barH);
        graphics.fillRect(right + drawW, barY + 1,
                (dragStartY + barSprites.widths[2]) - (right + drawW + 1), barH);

        byte tabW = barSprites.widths[4];
        barSprites.drawTile(graphics, 4, (dragY - ((tabW + 1) / 2)), barY - 2, 0);

        if ((Actor.kind == 3 || (Actor.target != null && Actor.target.state == 4))
                && (GameState.mode == 0 || GameState.subMode == 10)) {
            return;
        }

        // The tab bounces 9 pixels per frame between dragStartY and dragStartY + 61, reversing at
        // each end. The return above freezes it.
        dragY += (sliderRight) ? 9 : (-9);

        if (dragY >= dragStartY + 61) {
            dragY = dragStartY + 61;
            sliderRight = false;
        } else if (dragY <= dragStartY) {
            dragY = dragStartY;
            sliderRight = true;
        }
    }

    private static void drawCursor() {
        // A requested cursor is drawn for one frame only.
        if (cursorPending) {
            Actor2.pointer.drawX = cursorTargetX;
            Actor2.pointer.drawY = bestScore;
            Actor2.pointer.draw(graphics, cameraX, cameraY);
            Actor2.pointer.refresh();
            cursorPending = false;
        }
    }

    private static void drawSideIcons() {
        if (GameState.selection == 0) {
            int[] ids = {0, 0, 0, 0};
            int count = 0;

            switch (GameState.subMode) {
                case 5:
                    if (GameState.hasSpecial()) {
                        ids[count++] = 189;
                        ids[count++] = 190;
                        ids[count++] = 191;
                        ids[count++] = 192;
                    }

                    break;

                case 6:
                    ids[count++] = 197;
                    ids[count++] = 198;
                    if (GameState.hasSpecial()) {
                        ids[count++] = 194;
                    } else if (GameState.pendingSlot != -1) {
                        // The pending slot is drawn once and then cleared.
                        drawLabel(GameState.player.slots[GameState.pendingSlot], true);
                        GameState.pendingSlot = -1;
                    }

                    break;

                case 9:
                    ids[count++] = 195;
                    ids[count++] = 193;
                    break;

                default:
                    break;
            }

            if (count > 0) {
                // The list is bottom-anchored: rows sit 9 px apart ending at y = 151, with the
                // title one row above the first.
                drawLocalizedText(graphics, 154, 3, 160 - (count + 1) * 9, 1, 0, 0);

                for (int k = 0; k < count; k++) {
                    drawLocalizedText(graphics, ids[k], 3, 160 + (k - count)
                            * 9, 1, 0, 0);
                }
            }
        }
    }

    private static int drawFormattedText(
            Graphics graphics, String text, int from, int to, int x, int y, int align, int font,
            int colorIndex) {
        if (text == null) {
            return 0;
        }

        graphics.setClip(0, 0, 208, 208);
        SpriteSheet sheet;
        (sheet = SpriteSheet.sheets[7 + font]).paletteIndex = colorIndex;

        int pen = 0;
        int lineH = colorBytes[font] - fontOffsets[font];
        int textW;
        // Width is measured over the whole text even when only [from, to) is drawn. It is kept in
        // animFrame2 and returned.
        animFrame2 = textW = measureText(text, font);

        // Align bit 2 right-aligns, bit 1 centres horizontally, and bit 4 centres vertically on
        // the line height.
        if ((align & 2) != 0) {
            x -= textW;
        } else if ((align & 1) != 0) {
            x -= (textW >> 1);
        }

        if ((align & 4) != 0) {
            y -= (lineH >> 1);
        }

        // Font 1 glyphs overlap by one pixel.
        int spacing = (font == 1) ? -1 : 0;

        for (int pos = from; pos < to; pos++) {
            char ch;
            // '~', '$' and '|' are drawn as special symbols instead of glyphs
            if ((ch = text.charAt(pos)) != 126 && ch != 36 && ch != 124) {
                int glyph;
                if ((glyph = charToGlyphIndex(ch)) == -1) {
                    // Characters without a glyph advance 4 pixels.
                    x += 4;
                } else {
                    int gw = glyphWidth(sheet, glyph);

                    // With clipEnabled, a glyph is drawn only if it lies strictly between clipLeft
                    // and clipMax.
                    if (!clipEnabled || (x > clipLeft && x + gw < clipMax)) {
                        sheet.drawFrames(graphics, glyph, x, y, 0, 0, 0);
                    }

                    x += (gw + spacing);
                }
            } else {
                // The special symbols change the clip, so it is saved here and restored after.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                // '|' draws a 6-pixel marker centred on x. None of the three symbols advances x.
                if (ch == 124) {
                    if (!clipEnabled || (x - 3 > clipLeft && x - 3 + 6 < clipMax)) {
                        drawMarker(x, (int) (y + 2), (int) 16753664, (int) 16740608);
                    }
                } else {
                    graphics.setClip(0, 0, 208, 208);

                    if (ch == 126) {
                        // '~' is drawn 7 pixels lower by translating, then translated back.
                        graphics.translate(0, 7);
                    }

                    Actor2.hud.sprite.drawSprite(graphics, (ch == 126) ? 13
                            : 33, 0, x + ((ch == 126) ? 3 : 9), y, 0, 0, 0);

                    if (ch == 126) {
                        graphics.translate(0, -7);
                    }
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        return animFrame2;
    }
    public static boolean hintShown;
    public static final byte[] dirOffsets = new byte[]{-1, 1, 1};
    private static short[] commandBuffer;
    private static int commandCount2;
    /**
     * Forward steps not yet undone by stepping back.
     */
    private static int replayDepth;
    public static int tappedKeys;
    private static int releasedKeys;
    public static int id;
    public static int keyMask;
    // Ring buffer of six key states filled by the key callbacks
    private static int[] keyEventRing;
    private static long[] keyEventTimes;
    private static byte ringWriteIndex;
    private static byte ringReadIndex;
    public static int enemyPrimaryColor;
    public static int allyPrimaryColor;
    private static boolean blinkPhase;
    public static int dataCount;
    public static byte[] dataBlob;

    /**
     * Letters of either case map to the same glyph, and characters found nowhere return -1.
     */
    private static int charToGlyphIndex(char ch) {
        int i;
        if (ch >= 'A' && ch <= 'Z') {
            i = ch - 'A' + letterCharIndex;
        } else if (ch >= 'a' && ch <= 'z') {
            i = ch - 'a' + letterCharIndex;
        } else if (ch >= '0' && ch <= '9') {
            i = ch - 48 + digitCharIndex;
        } else {
            String glyphMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df";
            i = glyphMap.indexOf(ch);
        }
        if (i == -1) {
            String glyphMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df";
            // Latin-1 lowercase letters sit 32 above their uppercase form, so a lowercase letter
            // missing from the map falls back to its uppercase glyph.
            i = glyphMap.indexOf(ch - 32);
        }
        return i;
    }

    /**
     * Characters without a glyph take 4 plus dirOffsets[fontIndex] pixels: 3 for font 0 and 5 for
     * fonts 1 and 2. Font 1 packs glyphs one pixel tighter. fontIndex must be 0..2.
     */
    private static int measureText(String text, int fontIndex) {
        int totalWidth = 0;
        int length = text.length();
        SpriteSheet spriteSheet = SpriteSheet.sprites[7 + fontIndex];
        int letterSpacing = fontIndex == 1 ? -1 : 0;
        int i = 0;
        while (i < length) {
            char c;
            int glyphIndex;
            if ((glyphIndex = GameLoop.charToGlyphIndex(c = text.charAt(i))) == -1) {
                totalWidth += 4 + dirOffsets[fontIndex];
            } else {
                totalWidth += GameLoop.glyphWidth(spriteSheet, glyphIndex) + letterSpacing;
            }
            ++i;
        }
        return totalWidth;
    }

    private static int glyphWidth(SpriteSheet sheet, int glyphIndex) {
        // frameData has four bytes per entry; the first one, read unsigned, selects the width.
        int frameIndex = sheet.frameData[sheet.frameStarts[glyphIndex] << 2] & 255;
        return sheet.widths[frameIndex];
    }

    /**
     * The recording methods run only when this returns false. That is screenMode 4 with phase 0,
     * or subState 11, or phase 1 with subState 0 and subStep up to 14.
     */
    private static boolean canAcceptInput() {
        if (GameLoop.screenMode == 4 && (GameState.phase == 0 || GameState.subState == 11 || GameState.phase == 1 && GameState.subState == 0 && GameState.subStep <= 14)) {
            return false;
        }
        return true;
    }

    /**
     * Starts a frame. Slot 0 is reserved for the length and slots 1 and 2 hold the camera, cut to
     * short. Sprite commands follow from index 3.
     */
    private static void writeCameraHeader() {
        if (GameLoop.canAcceptInput()) {
            return;
        }
        commandCount2 = 3;
        commandBuffer[1] = (short)cameraX;
        commandBuffer[2] = (short)cameraY;
    }

    /**
     * Packs one sprite into four shorts. The sprite index goes in the high byte and the frame in
     * the low byte (0..255). x and y are shifted left with the flip flag in bit 0, then the
     * palette follows. Coordinates must fit in -16384..16383 to come back unchanged.
     */
    public static void queueSpriteCommand(int spriteIndex, int spriteX, int spriteY, boolean flipX, boolean flipY, int palette, int frame) {
        if (GameLoop.canAcceptInput()) {
            return;
        }
        GameLoop.commandBuffer[GameLoop.commandCount2++] = (short)((spriteIndex << 8) + frame);
        GameLoop.commandBuffer[GameLoop.commandCount2++] = (short)((spriteX << 1) + (flipX ? 1 : 0));
        GameLoop.commandBuffer[GameLoop.commandCount2++] = (short)((spriteY << 1) + (flipY ? 1 : 0));
        GameLoop.commandBuffer[GameLoop.commandCount2++] = (short)palette;
    }

    private static void flushCommandBuffer() {
        if (GameLoop.canAcceptInput()) {
            return;
        }
        // Free slots between tail and head. Once queueWrapped is set, head equal to tail reads as
        // full, which the drop loop prevents by always leaving at least one slot free.
        int freeSpace = queueHead >= queueTail && GameLoop.queueWrapped ? queueHead - queueTail : 1290 - queueTail + queueHead;
        // Counts the closing length slot written below, so a frame is 3 header shorts, 4 per
        // sprite and 1 closing length: two sprites give 3 + 8 + 1 = 12.
        ++commandCount2;
        // Drop the oldest frames until the new one fits
        while (freeSpace <= commandCount2) {
            // The short at queueHead is the leading length of the oldest frame, so adding it skips
            // that whole frame.
            freeSpace += commandQueue[queueHead];
            queueHead += commandQueue[queueHead];
            if (GameLoop.queueHead < 1290) continue;
            queueHead -= 1290;
        }
        // Frame length is stored at both ends so it can be walked in either direction
        GameLoop.commandBuffer[0] = (short)commandCount2;
        GameLoop.commandBuffer[commandCount2 - 1] = (short)commandCount2;
        // Split copy at the end of the ring. With queueTail 1280 and 15 shorts, 10 go to
        // 1280..1289 and 5 to 0..4, and queueTail becomes 5. An exact fit to 1290 also takes this
        // path, so queueTail returns to 0.
        if (queueTail + commandCount2 < 1290) {
            System.arraycopy(commandBuffer, 0, commandQueue, queueTail, commandCount2);
            queueTail += commandCount2;
        } else {
            int remainingSpace = 1290 - queueTail;
            System.arraycopy(commandBuffer, 0, commandQueue, queueTail, remainingSpace);
            System.arraycopy(commandBuffer, remainingSpace, commandQueue, 0, commandCount2 - remainingSpace);
            queueTail = commandCount2 - remainingSpace;
        }
        queueWrapped = true;
    }

    /**
     * Key bits 4 and 64 (mask 68) must be pressed or held to step at all; bit 4 steps forward and
     * bit 64 steps back. Returns true only when forward replay reaches queueTail, which also ends
     * replaying. Any exception is swallowed and false returned.
     */
    private static boolean playbackQueuedFrame() {
        try {
            if (!replaying && !GameLoop.isKeyPressed(68) && !GameLoop.isKeyHeld(68)) {
                return false;
            }
            if (replaying) {
                // While replaying, each frame busy-waits 80 ms on the calling thread, capping
                // playback at about 12 frames per second.
                long targetTime = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < targetTime) {
                }
            }
            if (!replaying && (GameLoop.isKeyPressed(4) || GameLoop.isKeyHeld(4)) || replaying) {
                if (GameLoop.replayHead == queueTail) {
                    replaying = false;
                    return true;
                }
                commandCount2 = commandQueue[GameLoop.replayHead];
                ++replayDepth;
                if (GameLoop.replayHead + commandCount2 < 1290) {
                    System.arraycopy(commandQueue, GameLoop.replayHead, commandBuffer, 0, GameLoop.commandCount2);
                } else {
                    int remaining = 1290 - GameLoop.replayHead;
                    System.arraycopy(commandQueue, GameLoop.replayHead, commandBuffer, 0, remaining);
                    System.arraycopy(commandQueue, 0, commandBuffer, remaining, commandCount2 - remaining);
                }
                GameLoop.replayHead += commandCount2;
                if (GameLoop.replayHead >= 1290) {
                    GameLoop.replayHead -= 1290;
                }
            } else if (!replaying && (GameLoop.isKeyPressed(64) || GameLoop.isKeyHeld(64))) {
                // Backward steps stop at the oldest frame and never undo more forward steps than
                // replayDepth has counted.
                if (GameLoop.replayHead == queueHead) {
                    return false;
                }
                if (replayDepth <= 0) {
                    return false;
                }
                --replayDepth;
                int prevHead;
                if ((prevHead = replayHead - 1) < 0) {
                    prevHead += 1290;
                }
                // The slot just before replayHead is the closing length of the previous frame.
                // This is why flushCommandBuffer writes the length at both ends.
                commandCount2 = commandQueue[prevHead];
                if (replayHead - commandCount2 >= 0) {
                    System.arraycopy(commandQueue, replayHead - commandCount2, commandBuffer, 0, commandCount2);
                } else {
                    // Backward split across index 0. With replayHead 5 and length 15, queue 0..4
                    // fills buffer 10..14 and queue 1280..1289 fills buffer 0..9.
                    System.arraycopy(commandQueue, 0, commandBuffer, commandCount2 - replayHead, replayHead);
                    System.arraycopy(commandQueue, 1290 - (commandCount2 - replayHead), commandBuffer, 0, commandCount2 - replayHead);
                }
                replayHead -= commandCount2;
                if (replayHead < 0) {
                    replayHead += 1290;
                }
            }
            refreshTileWindow(commandBuffer[1], commandBuffer[2]);
            // The loop stops before the closing length slot; each command is four shorts from
            // index 3.
            for (int index = 3; index < commandCount2 - 1; index += 4) {
                int spriteIndex = commandBuffer[index] >> 8;
                int frame = commandBuffer[index] & 255;
                // The arithmetic shift drops the flip bit and keeps negative coordinates negative.
                int x = commandBuffer[index + 1] >> 1;
                int y = commandBuffer[index + 2] >> 1;
                boolean flipX = (commandBuffer[index + 1] & 1) == 1;
                boolean flipY = (commandBuffer[index + 2] & 1) == 1;
                short palette = commandBuffer[index + 3];
                SpriteSheet.sprites[spriteIndex].drawWithFlags(graphics, x, y, flipX, flipY, palette, frame);
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Draws commandBuffer with the same layout as playback, without touching the queue.
     */
    private static void drawQueuedCommands() {
        refreshTileWindow(commandBuffer[1], commandBuffer[2]);
        for (int index = 3; index < commandCount2 - 1; index += 4) {
            int spriteIndex = commandBuffer[index] >> 8;
            int frame = commandBuffer[index] & 255;
            int x = commandBuffer[index + 1] >> 1;
            int y = commandBuffer[index + 2] >> 1;
            boolean flipX = (commandBuffer[index + 1] & 1) == 1;
            boolean flipY = (commandBuffer[index + 2] & 1) == 1;
            short palette = commandBuffer[index + 3];
            SpriteSheet.sprites[spriteIndex].drawWithFlags(graphics, x, y, flipX, flipY, palette, frame);
        }
    }

    public static void resetKeyState() {
        keyState = 0;
        tappedKeys = 0;
        releasedKeys = 0;
        arrowFrame = 0;
        lastPressedKey = 0;
        GameLoop.id = 0;
        keyMask = 0;
        for (int i = 0; i < 6; ++i) {
            keyEventRing[i] = 0;
            keyEventTimes[i] = 0L;
        }
        ringWriteIndex = 0;
        ringReadIndex = 0;
    }

    /**
     * One slot always stays empty so that full and empty differ. At most five events wait; a sixth
     * is dropped with false, which both key callbacks ignore.
     */
    private static boolean pushKeyEvent(int keyBits) {
        if ((ringWriteIndex + 1) % 6 == ringReadIndex) {
            return false;
        }
        keyEventRing[GameLoop.ringWriteIndex] = keyBits;
        ringWriteIndex = (byte)((ringWriteIndex + 1) % 6);
        return true;
    }

    private static int popKeyEvent() {
        if (GameLoop.ringWriteIndex == ringReadIndex) {
            // With nothing queued the live keyMask is returned, so a poll still sees presses that
            // were never queued.
            return keyMask;
        }
        int keyBits = keyEventRing[ringReadIndex];
        ringReadIndex = (byte)((ringReadIndex + 1) % 6);
        return keyBits;
    }

    /**
     * Call once per poll. tappedKeys holds bits that went down since the previous poll and
     * releasedKeys bits that went up; id counts polls since the last tap.
     */
    private static void updateKeyPressState() {
        int polledKeys = GameLoop.popKeyEvent();
        tappedKeys = polledKeys & ~keyState;
        releasedKeys = keyState & ~polledKeys;
        keyState = polledKeys;
        ++GameLoop.id;
        if (tappedKeys != 0) {
            // Same key pressed again quickly counts as a double tap
            if (lastPressedKey != 0 && (tappedKeys == 256 && GameLoop.id < 10 || GameLoop.id < 5) && lastPressedKey == tappedKeys) {
                // Bit 256 gets a 10-poll window, other keys 5. arrowFrame carries the double tap
                // for this one poll. Clearing lastPressedKey stops a third tap from counting
                // again.
                arrowFrame = tappedKeys;
                lastPressedKey = 0;
            } else {
                GameLoop.id = 0;
                arrowFrame = 0;
                lastPressedKey = tappedKeys;
            }
        } else if (arrowFrame != 0) {
            arrowFrame = 0;
        }
    }

    /**
     * Only in screenMode 2 with frameCounter2 at 50, digit bits 1, 4, 16 and 64 also match the
     * bits from key codes -1, -4, -2 and -3.
     */
    public static boolean isKeyHeld(int keyMask) {
        if (screenMode == 2 && frameCounter2 == 50) {
            if ((keyMask & 1) != 0) {
                keyMask |= 16384;
            }
            if ((keyMask & 4) != 0) {
                keyMask |= 32768;
            }
            if ((keyMask & 16) != 0) {
                keyMask |= 65536;
            }
            if ((keyMask & 64) != 0) {
                keyMask |= 131072;
            }
        }
        if ((keyState & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (tappedKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyTapped(int keyMask) {
        if ((arrowFrame & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyMask) {
        // Presses and releases get the same aliasing everywhere except screenMode 4 phase 0.
        if (GameLoop.screenMode != 4 || GameState.phase != 0) {
            if ((keyMask & 1) != 0) {
                keyMask |= 16384;
            }
            if ((keyMask & 4) != 0) {
                keyMask |= 32768;
            }
            if ((keyMask & 16) != 0) {
                keyMask |= 65536;
            }
            if ((keyMask & 64) != 0) {
                keyMask |= 131072;
            }
        }
        // 12544 is bits 256, 4096 and 8192, from key codes -5 or '5', -7 and -6.
        if (screenMode == 2 && (GameLoop.tappedKeys & keyMask) != 0 && (GameLoop.tappedKeys & 12544) != 0 && hintShown) {
            GameLoop.playMusic(1);
        }
        if ((tappedKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int keyMask) {
        if (GameLoop.screenMode != 4 || GameState.phase != 0) {
            if ((keyMask & 1) != 0) {
                keyMask |= 16384;
            }
            if ((keyMask & 4) != 0) {
                keyMask |= 32768;
            }
            if ((keyMask & 16) != 0) {
                keyMask |= 65536;
            }
            if ((keyMask & 64) != 0) {
                keyMask |= 131072;
            }
        }
        if ((releasedKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Presses are ignored until counter exceeds 3. Every press is added to keyMask, but an event
     * is queued only when the last poll saw no key down. Later presses surface through popKeyEvent
     * once the ring is empty.
     */
    public final void keyPressed(int keyCode) {
        if (GameLoop.counter <= 3) {
            return;
        }
        keyMask |= GameLoop.keyCodeToMask(keyCode);
        if (GameLoop.keyState != 0) {
            return;
        }
        // 245760 is the four bits from key codes -1..-4. A press without any of them clears
        // Actor.lockedTarget.
        if (Actor.lockedTarget != -1 && (keyMask & 245760) == 0) {
            Actor.lockedTarget = -1;
        }
        GameLoop.pushKeyEvent(keyMask);
        // Stamps the highest set bit of the whole accumulated mask, 0..17, which need not be the
        // key just pressed. A mask of 0 stamps index 0.
        int keyBitIndex = GameLoop.floorLog2(keyMask);
        keyTimes[keyBitIndex] = tickCount;
    }

    public final void keyReleased(int keyCode) {
        int keyBit = GameLoop.keyCodeToMask(keyCode);
        keyMask &= ~keyBit;
        // Queues even when the code mapped to no bit.
        GameLoop.pushKeyEvent(keyMask);
    }

    /**
     * Ticks since keyPressed last stamped the highest bit of the given mask.
     */
    public static long getKeyDuration(int keyMask) {
        int keyBitIndex = GameLoop.floorLog2(keyMask);
        return tickCount - keyTimes[keyBitIndex];
    }

    /**
     * Unmapped codes give 0. Codes -5 and '5' share bit 256.
     */
    private static int keyCodeToMask(int keyCode) {
        int keyBit = 0;
        switch (keyCode) {
            case -1: {
                keyBit = 16384;
                break;
            }
            case -2: {
                keyBit = 65536;
                break;
            }
            case -5: {
                keyBit = 256;
                break;
            }
            case -4: {
                keyBit = 32768;
                break;
            }
            case -7: {
                keyBit = 4096;
                break;
            }
            case -6: {
                keyBit = 8192;
                break;
            }
            case -3: {
                keyBit = 131072;
                break;
            }
            case 50: {
                keyBit = 1;
                break;
            }
            case 52: {
                keyBit = 64;
                break;
            }
            case 56: {
                keyBit = 16;
                break;
            }
            case 54: {
                keyBit = 4;
                break;
            }
            case 53: {
                keyBit = 256;
                break;
            }
            case 51: {
                keyBit = 2;
                break;
            }
            case 55: {
                keyBit = 32;
                break;
            }
            case 57: {
                keyBit = 8;
                break;
            }
            case 49: {
                keyBit = 128;
                break;
            }
            case 48: {
                keyBit = 1024;
                break;
            }
            case 35: {
                keyBit = 512;
                break;
            }
            case 42: {
                keyBit = 2048;
            }
        }
        return keyBit;
    }

    /**
     * Subtracts 128 from each channel, floored at 0: 0xC0FF40 becomes 0x407F00.
     */
    private static int keepHighComponents(int color) {
        int red;
        int n3;
        if ((red = color >> 16 & 255) > 128) {
            n3 = red - 128;
        } else {
            n3 = 0;
        }
        int green;
        int n4;
        if ((green = color >> 8 & 255) > 128) {
            n4 = green - 128;
        } else {
            n4 = 0;
        }
        int blue;
        int n5;
        if ((blue = color & 255) > 128) {
            n5 = blue - 128;
        } else {
            n5 = 0;
        }
        return n3 << 16 | n4 << 8 | n5;
    }

    /**
     * Positions shifted right by 12 are offset onto centre (160, 182), for 11 actors per side.
     * blinkPhase flips on every call, so the player and target markers alternate colours each
     * frame.
     */
    private static void drawRadar() {
        int y;
        int x;
        GameLoop.graphics.setColor(16777215);
        GameLoop.graphics.setClip(0, 0, 208, 208);
        GameLoop.graphics.clipRect(0, 0, 208, 208);
        GameLoop.graphics.drawRect(127, 161, 66, 42);
        GameLoop.graphics.drawLine(160, 161, 160, 203);
        GameLoop.graphics.drawRect(127, 171, 10, 22);
        GameLoop.graphics.drawRect(183, 171, 10, 22);
        GameLoop.graphics.drawArc(154, 176, 12, 12, 0, 360);
        int actorIndex = 0;
        while (actorIndex < 11) {
            Actor actor = GameState.level.actors[actorIndex];
            Actor2 actor2 = actor;
            if (actor.state == 0 && actor2 != null) {
                x = 160 + (actor2.posX >> 12) - 1;
                y = 182 + (actor2.posY >> 12) - 1;
                GameLoop.graphics.setColor(allySecondaryColor);
                GameLoop.graphics.drawRect(x - 1, y - 1, 2, 2);
                GameLoop.graphics.setColor(allyPrimaryColor);
                GameLoop.graphics.drawLine(x, y, x, y);
            }
            ++actorIndex;
        }
        actorIndex = 0;
        while (actorIndex < 11) {
            Actor actor = GameState.opponent.actors[actorIndex];
            Actor2 actor2 = actor;
            if (actor.state == 0 && actor2 != null) {
                x = 160 + (actor2.posX >> 12) - 1;
                y = 182 + (actor2.posY >> 12) - 1;
                GameLoop.graphics.setColor(animX);
                GameLoop.graphics.drawRect(x - 1, y - 1, 2, 2);
                GameLoop.graphics.setColor(enemyPrimaryColor);
                GameLoop.graphics.drawLine(x, y, x, y);
            }
            ++actorIndex;
        }
        if (GameLoop.blinkPhase) {
            GameLoop.blinkPhase = false;
            GameLoop.graphics.setColor(16768134);
        } else {
            GameLoop.blinkPhase = true;
            GameLoop.graphics.setColor(15310398);
        }
        Actor2 playerActor = Actor2.player;
        int playerX = 160 + (playerActor.posX >> 12) - 1;
        int playerY = 182 + (playerActor.posY >> 12) - 1;
        GameLoop.graphics.fillRect(playerX, playerY, 4, 4);
        GameLoop.graphics.setColor(13193474);
        GameLoop.graphics.drawRect(playerX - 1, playerY - 1, 5, 5);
        if (GameState.target != null) {
            if (GameLoop.blinkPhase) {
                GameLoop.graphics.setColor(4494062);
            } else {
                GameLoop.graphics.setColor(4486894);
            }
            int targetX = 160 + (GameState.target.posX >> 12) - 1;
            int targetY = 182 + (GameState.target.posY >> 12) - 1;
            GameLoop.graphics.fillRect(targetX, targetY, 4, 4);
            GameLoop.graphics.setColor(20172);
            GameLoop.graphics.drawRect(targetX - 1, targetY - 1, 5, 5);
        }
    }

    private static int readIntBE(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    private static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
    }

    // Reads a little-endian 16-bit value
    private static short readShort(DataInputStream stream) throws Exception {
        int lowByte;
        int highByte;
        int value;
        return (short)(value = (lowByte = stream.readByte() & 255) + ((highByte = stream.readByte() & 255) << 8));
    }

    private static int readIntLE(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 255) << 24 | (buffer[offset + 2] & 255) << 16 | (buffer[offset + 1] & 255) << 8 | buffer[offset] & 255;
    }

    /**
     * Binary search for the highest set bit: 4096 gives 12 and 1 gives 0. Zero and negative values
     * also give 0.
     */
    private static int floorLog2(int value) {
        int logResult;
        int threshold;
        if (value >= 65536) {
            logResult = 16;
            threshold = 16777216;
        } else {
            logResult = 0;
            threshold = 256;
        }
        if (value >= threshold) {
            logResult += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (value >= threshold) {
            logResult += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (value >= threshold) {
            logResult += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (value >= threshold) {
            ++logResult;
        }
        return logResult;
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
     * Both bounds are inclusive; reversed bounds are swapped.
     */
    public static int randomInt(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Estimates the length as max + 3/8 of min. For example (100,100) gives 137 against 141.4, and
     * (100,0) gives exactly 100.
     */
    public static int approximateHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minVal = dx > dy ? dy : dx;
        return dx + dy - (minVal >> 1) - (minVal >> 2) + (minVal >> 3);
    }

    public static int approximateMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // (d >> 8) * d is d²/256, and integerSqrt returns 16·√x, so the result is in the inputs'
        // units. For example 768 and 1024 give 6400, which yields 1280.
        return GameLoop.integerSqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static int weightedDistance(int dx, int dy) {
        // Mixes dx and dy by fixed ratios and stretches ay by 1 + 1/2 + 1/4 = 1.75 before
        // approximateHypot.
        int ax = dy * 818 / 672 + dx * 1345 / 1056;
        int ay = dy * 274 / 672 + dx * -450 / 1056;
        return GameLoop.approximateHypot(ax, ay + (ay >> 1) + (ay >> 2));
    }

    /**
     * Uses the line through (px, py) perpendicular to the segment. Returns true when the endpoints
     * fall on opposite sides of it, so the point projects onto the segment.
     */
    public static boolean isOnSameSideOfLine(int px, int py, int x1, int y1, int x2, int y2) {
        int termC = x2 * px - x1 * px + y2 * py - y1 * py;
        int termA = x1 - x2;
        int termB = y1 - y2;
        boolean side1 = termA * x1 + termB * y1 + termC > 0;
        boolean side2 = termA * x2 + termB * y2 + termC > 0;
        return side1 ^ side2;
    }

    /**
     * Exact endpoint hits are true. Otherwise the point must project onto the segment and its
     * distance from the line must be within threshold. Points past either end are false however
     * close they are.
     */
    public static boolean isPointNearSegment(int px, int py, int x1, int y1, int x2, int y2, int threshold) {
        if (px == x1 && py == y1 || px == x2 && py == y2) {
            return true;
        }
        int termC = x2 * px - x1 * px + y2 * py - y1 * py;
        int termA = x1 - x2;
        int termB = y1 - y2;
        boolean side1 = termA * x1 + termB * y1 + termC > 0;
        boolean side2 = termA * x2 + termB * y2 + termC > 0;
        if (side1 ^ side2) {
            // Twice the area of the triangle formed by the point and both endpoints. Dividing it
            // by the segment length gives the distance, approximated here through
            // approximateHypot.
            int crossProduct = -termB * px + termA * py + x2 * y1 - x1 * y2;
            int segLen = GameLoop.approximateHypot(termA, termB);
            if (Math.abs(crossProduct) <= threshold * segLen) {
                return true;
            }
        }
        return false;
    }

    // Newton iteration for a square root in 8.8 fixed point
    public static int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int estimate = value;
        while (true) {
            // Converges on √(value·256). The value is divided before multiplying by 256, so the
            // estimate is coarse. The loop returns the estimate from before the first step that
            // moves by less than 256; for example 6400 ends at 1280.
            int next = estimate + value / estimate * 256 >> 1;
            int diff = estimate >= next ? estimate - next : next - estimate;
            if (diff < 256) {
                return estimate;
            }
            estimate = next;
        }
    }

    /**
     * Resource "/f" holds one signed count byte and then count records of 67 bytes. Any exception
     * is dropped, leaving dataCount and dataBlob as far as they were assigned.
     */
    private static void loadDataBlob() {
        try {
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            GameLoop.dataCount = stream.readByte();
            dataBlob = new byte[dataCount * 67];
            stream.readFully(dataBlob);
            stream.close();
        }
        catch (Exception e) {
            return;
        }
    }

    public static void incrementHitCount(int actorType, int victimType) {
        int row = actorType;
        // Counts are shorts and wrap to negative after 32767.
        hitCounts[row][victimType] = (short)(hitCounts[row][victimType] + 1);
    }
    public static String[] classNames;

    private static Player[] musicPlayers;
    private static int currentTrack;
    private static byte[][] cardInfo;
    private static byte[] orderBuffer;
    private static byte[] moveLog;
    private static byte lastMove;
    private static int round;

    // -------------------------------------------------------------------------
    // Move recording
    // -------------------------------------------------------------------------

    public static void recordMove(int kind) {
        callCount++;
        Actor actor;
        if (lastKey == 99) {
            actor = GameState.defaultActor;
        } else if (Actor.activeActor != null) {
            actor = Actor.activeActor;
        } else if (Actor.mainActor != null
                && Actor.mainActor.classIndex == 0
                && Actor.helperActor != null
                && Actor.helperActor.typeInfo.typeId == kind) {
            actor = Actor.helperActor;
        } else {
            actor = Actor.mainActor;
        }

        // Stores one 6-byte entry per slot-count total, at most 100 entries: kind, card index,
        // actor type, cost, range, and the second actor's card or -1.
        int index = GameState.player.slotCount + GameState.level.slotCount - 1;
        if (index >= 100) {
            return;
        }
        armyData[index * 6] = (byte) kind;
        armyData[index * 6 + 2] = (byte) actor.typeInfo.typeId;
        // Keys 3 and 4 store the cost offset by 90; key 99 stores -1.
        if (lastKey == 3 || lastKey == 4) {
            armyData[index * 6 + 3] = (byte) (currentCost + 90);
        } else if (lastKey == 99) {
            armyData[index * 6 + 3] = -1;
        } else {
            armyData[index * 6 + 3] = (byte) currentCost;
        }
        armyData[index * 6 + 4] = (byte) currentRange;
        int[] costs = { 45, 90, 15, 30 };
        // Caps the cost at the table value for each key. Key 3 with cost 20 stores 15 + 90 = 105
        // and range 0; key 2 with cost 120 stores 90.
        if (lastKey >= 1 && lastKey <= 4 && currentCost >= costs[lastKey - 1]) {
            armyData[index * 6 + 3] = (byte) (costs[lastKey - 1] + ((lastKey >= 3) ? 90 : 0));
            armyData[index * 6 + 4] = 0;
        }
        if (actor.typeInfo.typeId == 0) {
            armyData[index * 6 + 5] = -1;
            for (int i = 0; i < 16; i++) {
                // == compares references, so a name matches only when both tables hold the same
                // String object. The card stored is the one whose byte 8 equals i.
                if (classNames[actor.classIndex] == messageTable[0][i]) {
                    armyData[index * 6 + 1] = cardData[0 + i * 12 + 8];
                }
                if (Actor.secondActor != null
                        && classNames[Actor.secondActor.classIndex] == messageTable[0][i]
                        && Actor.secondActor != actor) {
                    armyData[index * 6 + 5] = cardData[0 + i * 12 + 8];
                }
            }
        } else {
            armyData[index * 6 + 1] = (byte) actor.classIndex;
        }
    }

    // -------------------------------------------------------------------------
    // Resource loading
    // -------------------------------------------------------------------------

    private static void loadResource() {
        // Layout of "/d": bytes 0-93 hold one byte per entry, then 94 records of 14 bytes from 94,
        // then 94×16 cells of 6 bytes from 1410 (94 + 94*14), then a string pool from 10434 (1410
        // + 94*96).
        cardValues = new byte[22000];
        readResource("/d", cardValues);
        readNameTable();
    }

    private static void readNameTable() {
        if (labels2 == null) {
            labels2 = new String[94];
        }
        for (int i = 0; i < 94; i++) {
            // Takes bytes 3-5 of each 14-byte record, decoded with the platform default charset.
            labels2[i] = new String(cardValues, 94 + 14 * i + 3, 3);
        }
    }

    private static void readTitles() {
        if (itemNames == null) {
            itemNames = new String[boardSize];
        }
        for (int i = 0; i < boardSize; i++) {
            // Entries marked -1 keep their previous name, which is null on the first fill. The
            // array is sized by boardSize only on the first call.
            if (indexTable[i] != -1) {
                int base = 94 + 14 * indexTable[i];
                int pad1 = 0;
                int pad2 = 0;
                short value = readShort(cardValues, base);
                base += 2;
                byte length = cardValues[base];
                itemNames[i] = decodeString(value, length);
            }
        }
    }

    private static void loadIndexBytes() {
        if (cardValues == null) {
            loadResource();
        }
        for (int i = 0; i < boardSize; i++) {
            // Reads the byte at offset indexTable[i] itself, from the one-byte-per-entry region
            // ahead of the records.
            cardInfo[i][0] = cardValues[indexTable[i]];
        }
    }

    /**
     * Record layout from 94 + 14*entry: string offset (2 bytes), length (1), three name bytes,
     * packed A, one skipped byte, packed B, packed C, action, then three stat bytes.
     */
    private static void loadEntry(int player, int entry, int part) {
        int pos = 94 + 14 * entry;
        int val = 0;
        int val2 = 0;

        short value = readShort(cardValues, pos);
        pos += 2;
        byte length = cardValues[pos++];
        labels[player] = decodeString(value, length);

        pos += 3;
        int packedA;
        int hiA = (packedA = (cardValues[pos++] & 0xFF)) >> 4;
        int loA = packedA & 0x0F;
        pos++;
        int packedB;
        int hiB = (packedB = (cardValues[pos++] & 0xFF)) >> 4;
        int loB = packedB & 0x0F;
        int packedC;
        int hiC = (packedC = (cardValues[pos++] & 0xFF)) >> 4;
        int loC = packedC & 0x0F;

        if (player == 0) {
            playerAction = cardValues[pos++];
            GameState.player.setStat(playerAction);
        } else {
            enemyAction = cardValues[pos++];
            GameState.level.setStat(enemyAction);
        }

        // part 0 picks the high nibbles of A, B and C; any other value picks the low nibbles.
        if (part == 0) {
            rowFlags[player] = (byte) hiA;
            SpriteSheet.setPalette(player, 19, hiA, hiB, layoutMode == 1, hiC);
        } else {
            rowFlags[player] = (byte) loA;
            SpriteSheet.setPalette(player, 19, loA, loB, layoutMode == 1, loC);
        }

        loadRow(player, entry);

        byte bits2 = cardValues[pos++];
        // Two-bit fields are stored inverted, so raw 0 gives 3 and raw 3 gives 0. The mask drops
        // the sign extension from shifting a byte.
        playerStats[player][0] = (byte) (3 - (bits2 >> 6 & 0x03));
        playerStats[player][1] = (byte) (3 - (bits2 >> 4 & 0x03));
        playerStats[player][2] = (byte) (3 - (bits2 >> 2 & 0x03));
        playerStats[player][3] = (byte) (3 - (bits2 & 0x03));
        byte bits3 = cardValues[pos++];
        // Stat 4 comes from bits 4-5 and stat 5 from bits 6-7, the reverse of the order above. The
        // low four bits are not read.
        playerStats[player][4] = (byte) (3 - (bits3 >> 4 & 0x03));
        playerStats[player][5] = (byte) (3 - (bits3 >> 6 & 0x03));
        byte bits4 = cardValues[pos];
        // Stats 6 and 7 are plain nibbles from 0 to 15, not inverted.
        playerStats[player][6] = (byte) (bits4 >> 4 & 0x0F);
        playerStats[player][7] = (byte) (bits4 & 0x0F);
    }

    private static String readString(int row, int col) {
        // Addresses cell (row, col) in the 16-column table. The length is the high nibble of the
        // third byte, so a string holds at most 15 chars.
        int offset = 1410 + (row * 16 + col) * 6;
        short value = readShort(cardValues, offset);
        offset += 2;
        int len;
        return decodeString(value, (len = cardValues[offset] & 0xFF) >> 4);
    }

    private static int findRowIndex(int column) {
        // Returns the highest cell from 10 down to 0 whose fifth byte has low nibble 4, the value
        // loadRow copies to cardData byte 5, or 8 if none matches. column picks the 96-byte block.
        for (int r = 10; r >= 0; r--) {
            int offset = 1410 + (column * 16 + r) * 6;
            offset += 2;
            if ((byte) (cardValues[offset + 2] & 0x0F) == 4) {
                return r;
            }
        }
        return 8;
    }

    private static void loadRow(int player, int row) {
        for (int col = 0; col < 16; col++) {
            // cardData gives each player 16 cells of 12 bytes. Byte 8 stores the column, which
            // recordMove reads back.
            int base = player * 192 + col * 12;
            int offset = 1410 + 6 * (row * 16 + col);
            short value = readShort(cardValues, offset);
            offset += 2;
            int packed;
            int len = (packed = (cardValues[offset] & 0xFF)) >> 4;
            offset++;
            messageTable[player][col] = decodeString(value, len);

            byte bits1 = cardValues[offset];
            cardData[base + 2] = (byte) (3 - (bits1 >> 6 & 0x03));
            cardData[base + 3] = (byte) (3 - (bits1 >> 4 & 0x03));
            cardData[base + 1] = (byte) (3 - (bits1 >> 2 & 0x03));
            cardData[base + 0] = (byte) (3 - (bits1 & 0x03));
            offset++;
            byte bits2 = cardValues[offset];
            cardData[base + 10] = (byte) (3 - (bits2 >> 6 & 0x03));
            cardData[base + 11] = (byte) (3 - (bits2 >> 4 & 0x03));
            cardData[base + 7] = (byte) (packed & 0x0F);
            // Byte 4 is rewritten only for frameCounter2 103, 104 or 110; otherwise it keeps its
            // earlier value. Byte 9 is not written here.
            if (frameCounter2 == 103 || frameCounter2 == 110 || frameCounter2 == 104) {
                chooseRowFlag(player, col);
            }
            cardData[base + 5] = (byte) (bits2 & 0x0F);
            offset++;
            cardData[base + 6] = cardValues[offset];
            cardData[base + 8] = (byte) col;
        }
    }

    private static void chooseRowFlag(int player, int row) {
        int base = player * 192 + row * 12;
        int roll;
        // Rolls up to 50 give 1, rolls from 51 to 70 give 0, and the rest give 2.
        if ((roll = randomInt(1, 100)) <= 50) {
            cardData[base + 4] = 1;
        } else if (roll <= 70) {
            cardData[base + 4] = 0;
        } else {
            cardData[base + 4] = 2;
        }
    }

    private static int readResource(String path, byte[] buffer) {
        Object placeholder = null;
        try {
            InputStream stream;
            // Returns the count from one read() call, or -1 if anything throws, including a
            // missing resource.
            int bytesRead = (stream = path.getClass().getResourceAsStream(path)).read(buffer);
            stream.close();
            return bytesRead;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static String decodeString(int offset, int length) {
        char[] chars = new char[length];
        int i;
        for (i = 0; i < length; i++) {
            // offset is relative to the string pool at 10434. Each byte becomes a char of the same
            // value, from 0 to 255.
            chars[i] = (char) (cardValues[offset + 10434 + i] & 0xFF);
        }
        String text;
        return text = new String(chars, 0, i);
    }

    // -------------------------------------------------------------------------
    // Audio
    // -------------------------------------------------------------------------

    public static void loadMusic() {
        // Loads only once. A failure part-way keeps the players created so far.
        if (musicPlayers != null) {
            return;
        }
        try {
            // "/s" begins with a four-byte count decoded by readIntLE, followed by count four-byte
            // offsets. Track i spans offsets i to i+1, so count offsets give count-1 tracks and
            // the last slot stays null here.
            DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            byte[] header = new byte[4];
            stream.read(header);
            int count;
            byte[] offsets = new byte[(count = readIntLE(header, 0)) * 4];
            stream.readFully(offsets, 0, count * 4);
            int last;
            musicPlayers = new Player[(last = count - 1) + 1];
            for (int i = 0; i < last; i++) {
                int size;
                byte[] data = new byte[size = readIntLE(offsets, (i + 1) * 4) - readIntLE(offsets, i * 4)];
                stream.readFully(data, 0, size);
                InputStream midi = new ByteArrayInputStream(data);
                musicPlayers[i] = Manager.createPlayer(midi, "audio/midi");
                musicPlayers[i].realize();
                midi.close();
            }
            stream.close();
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        loadSpecialMusic();
    }

    private static void loadSpecialMusic() {
        // Slot 10 is filled from "/c", so the array needs at least 11 slots.
        if (musicPlayers[10] != null) {
            return;
        }
        try {
            byte[] data = new byte[4515];
            readResource("/c", data);
            InputStream stream = new ByteArrayInputStream(data);
            musicPlayers[10] = Manager.createPlayer(stream, "audio/midi");
            musicPlayers[10].realize();
            stream.close();
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    private static void stopSpecialMusic() {
        if (musicPlayers[10] == null) {
            return;
        }
        try {
            musicPlayers[10].stop();
            musicPlayers[10].deallocate();
            musicPlayers[10].close();
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        // Nulling the slot lets loadSpecialMusic build it again.
        musicPlayers[10] = null;
        System.gc();
    }

    public static void playMusic(int track) {
        if (track >= 0 && track < musicPlayers.length) {
            if (!hasMorale) {
                return;
            }
            // Start the track when switching to it, or when the current track is not playing
            if (musicPlayers[track] != null
                    && (currentTrack != track && track != 8 && track != 9
                            && (track != 1 || currentTrack != 10)
                            || musicPlayers[currentTrack] == null
                            || musicPlayers[currentTrack].getState() != 400)) {
                // 400 is Player.STARTED. A playing track is not restarted. Tracks 8 and 9, and
                // track 1 while 10 is current, never cut into a playing track; they start only
                // when nothing plays.
                try {
                    stopCurrentMusic();
                    currentTrack = track;
                    int loops = 1;
                    // Track 2 loops 255 times when repeatFlag is set and 3 times otherwise; every
                    // other track plays once. Failures are swallowed.
                    if (currentTrack == 2 && GameState.repeatFlag != 0) {
                        loops = 255;
                    } else if (currentTrack == 2) {
                        loops = 3;
                    }
                    musicPlayers[currentTrack].setLoopCount(loops);
                    musicPlayers[currentTrack].start();
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void stopCurrentMusic() throws Exception {
        if (musicPlayers[currentTrack] == null) {
            return;
        }
        // 300 is PREFETCHED. stop() leaves the player PREFETCHED, so the second check then
        // releases it to REALIZED.
        if (musicPlayers[currentTrack].getState() == 400) {
            musicPlayers[currentTrack].stop();
        }
        if (musicPlayers[currentTrack].getState() == 300) {
            musicPlayers[currentTrack].deallocate();
        }
    }

    public static int selectByMode(int modeZero, int modeOne, int modeOther) {
        if (colorIndex == 0) {
            return modeZero;
        }
        if (colorIndex == 1) {
            return modeOne;
        }
        return modeOther;
    }

    // -------------------------------------------------------------------------
    // Match simulation
    // -------------------------------------------------------------------------

    private static byte computeMove(int first, int second) {
        if (first != playerSide && second != playerSide) {
            int[] scores;
            (scores = new int[2])[0] = cardInfo[first][0];
            scores[1] = cardInfo[second][0];
            int avg = (scores[0] + scores[1]) / 2;
            int leader = scores[0] >= scores[1] ? 0 : 1;
            int leaderScore;
            int step;
            // The step is a third of the leader's lead over the mean, at least 1. Scores 30 and 0
            // give mean 15 and step 5; scores 12 and 6 give step 1.
            if ((step = ((leaderScore = scores[leader]) - avg) / 3) == 0) {
                step = 1;
            }
            int amount;
            if ((amount = step + randomInt(-2, 2)) < 0) {
                amount = 0;
            }
            int roll = randomInt(0, 2);
            // From round 3 on, a level score is broken in the leader's favour by one goal.
            if (roundCount > 2 && roll == amount) {
                amount++;
            }
            short value1 = readShort(cardInfo[first], 5);
            int next1;
            if (leader == 0) {
                next1 = value1 + (amount - roll);
            } else {
                next1 = value1 + (roll - amount);
            }
            // Bytes 5-6 hold the running goal difference, high byte first. Byte 7 totals goals
            // scored.
            cardInfo[first][5] = (byte) ((next1 & 0xFF00) >> 8);
            cardInfo[first][6] = (byte) (next1 & 0xFF);
            cardInfo[first][7] += leader == 0 ? amount : roll;
            short value2 = readShort(cardInfo[second], 5);
            int next2;
            if (leader == 0) {
                next2 = value2 + (roll - amount);
            } else {
                next2 = value2 + (amount - roll);
            }
            cardInfo[second][5] = (byte) ((next2 & 0xFF00) >> 8);
            cardInfo[second][6] = (byte) (next2 & 0xFF);
            cardInfo[second][7] += leader == 0 ? roll : amount;
            // Reads the log slot before it is overwritten. Since > binds tighter than ^, hardMode
            // inverts the comparison. A slot cleared to -1 sums to -2, so flip then equals
            // hardMode.
            boolean flip = (moveLog[eventCount * 4 + 2] + moveLog[eventCount * 4 + 3]
                    > (byte) amount + (byte) roll ^ hardMode);
            moveLog[eventCount * 4] = (byte) first;
            moveLog[eventCount * 4 + 1] = (byte) second;
            moveLog[eventCount * 4 + 2] = (byte) (leader == 0 ? amount : roll);
            moveLog[eventCount * 4 + 3] = (byte) (leader == 0 ? roll : amount);
            eventCount++;
            // In tier 2 from round 3 with allowSpecial, no draw is returned. The first side wins
            // on a positive difference and loses on a negative one; flip decides at zero.
            if (difficultyTier == 2 && roundCount >= 3 && allowSpecial) {
                if (readShort(cardInfo[first], 5) > 0
                        || (readShort(cardInfo[first], 5) == 0 && flip)) {
                    return 3;
                }
                return 1;
            }
            if (amount > roll) {
                return (byte) (leader == 0 ? 3 : 1);
            }
            if (amount == roll) {
                return 2;
            }
            return (byte) (leader == 0 ? 1 : 3);
        }
        // A pairing with playerSide takes its score from the two slotCount values and its outcome
        // from lastMove.
        moveLog[eventCount * 4] = (byte) first;
        moveLog[eventCount * 4 + 1] = (byte) second;
        short value1 = readShort(cardInfo[first], 5);
        int next1;
        if (first == playerSide) {
            moveLog[eventCount * 4 + 2] = (byte) GameState.player.slotCount;
            moveLog[eventCount * 4 + 3] = (byte) GameState.level.slotCount;
            next1 = value1 + (GameState.player.slotCount - GameState.level.slotCount);
        } else {
            moveLog[eventCount * 4 + 3] = (byte) GameState.player.slotCount;
            moveLog[eventCount * 4 + 2] = (byte) GameState.level.slotCount;
            next1 = value1 + (GameState.level.slotCount - GameState.player.slotCount);
        }
        cardInfo[first][5] = (byte) ((next1 & 0xFF00) >> 8);
        cardInfo[first][6] = (byte) (next1 & 0xFF);
        cardInfo[first][7] += (first == playerSide ? attackBonus : countB);
        short value2 = readShort(cardInfo[second], 5);
        int next2;
        if (first == playerSide) {
            next2 = value2 + (GameState.level.slotCount - GameState.player.slotCount);
        } else {
            next2 = value2 + (GameState.player.slotCount - GameState.level.slotCount);
        }
        cardInfo[second][5] = (byte) ((next2 & 0xFF00) >> 8);
        cardInfo[second][6] = (byte) (next2 & 0xFF);
        cardInfo[second][7] += (first == playerSide ? countB : attackBonus);
        eventCount++;
        if (difficultyTier == 2 && roundCount >= 3 && allowSpecial) {
            // Here a zero difference always counts as a win for first.
            if (readShort(cardInfo[first], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // lastMove is from the player's view. 4 - lastMove mirrors it, swapping 3 and 1 and
        // keeping 2.
        return (byte) ((first == playerSide) ? lastMove : 4 - lastMove);
    }

    private static void computeRound() {
        // moveLog holds 16 events of four bytes each: first, second, first's goals, second's
        // goals.
        eventCount = 0;
        for (int i = 0; i < 64; i++) {
            moveLog[i] = -1;
        }
        // Rounds 0-2 are group games inside blocks of four consecutive indices. The pairings are
        // (0,1)(2,3), then (0,2)(1,3), then (0,3)(1,2), so each side meets each other side once.
        if (roundCount < 3) {
            for (int i = 0; i < boardSize / 4; i++) {
                byte result1 = computeMove(i * 4, i * 4 + roundCount + 1);
                // Results are from the first side's view: 3 win, 2 draw, 1 loss. So 5 - result and
                // 1 + result both hit byte 2 for a win, 3 for a draw and 4 for a loss. Byte 1
                // takes points at 3/1/0.
                cardInfo[i * 4][5 - result1]++;
                cardInfo[i * 4 + roundCount + 1][1 + result1]++;
                if (result1 == 3) {
                    cardInfo[i * 4][1] += 3;
                } else if (result1 == 2) {
                    cardInfo[i * 4][1]++;
                    cardInfo[i * 4 + roundCount + 1][1]++;
                } else {
                    cardInfo[i * 4 + roundCount + 1][1] += 3;
                }
                byte result2 = computeMove(i * 4 + (4 - roundCount) / 2, i * 4 + 3 - roundCount / 2);
                cardInfo[i * 4 + (4 - roundCount) / 2][5 - result2]++;
                cardInfo[i * 4 + 3 - roundCount / 2][1 + result2]++;
                if (result2 == 3) {
                    cardInfo[i * 4 + (4 - roundCount) / 2][1] += 3;
                } else if (result2 == 2) {
                    cardInfo[i * 4 + (4 - roundCount) / 2][1]++;
                    cardInfo[i * 4 + 3 - roundCount / 2][1]++;
                } else {
                    cardInfo[i * 4 + 3 - roundCount / 2][1] += 3;
                }
            }
            if (roundCount == 2 && difficultyTier != 2
                    || (roundCount == 0 && difficultyTier == 2 && allowSpecial)) {
                for (int i = 0; i < boardSize / 4; i++) {
                    byte[] weights = new byte[4];
                    short[] values = new short[4];
                    for (int j = 0; j < 4; j++) {
                        weights[j] = cardInfo[i * 4 + j][1];
                        values[j] = readShort(cardInfo[i * 4 + j], 5);
                    }
                    byte[] order = { 0, 1, 2, 3 };
                    for (int j = 0; j < 4; j++) {
                        for (int k = j + 1; k < 4; k++) {
                            // Ranks by points, then by the 16-bit goal difference in bytes 5-6,
                            // highest first. order[0] and order[1] are the two that go through.
                            if ((weights[j] < weights[k])
                                    || (weights[j] == weights[k] && values[j] < values[k])) {
                                byte tmpByte = weights[j];
                                weights[j] = weights[k];
                                weights[k] = tmpByte;
                                byte tmpByte2 = order[j];
                                order[j] = order[k];
                                order[k] = tmpByte2;
                                short tmpShort = values[j];
                                values[j] = values[k];
                                values[k] = tmpShort;
                            }
                        }
                    }
                    if (i * 4 <= playerSide && playerSide <= i * 4 + 3) {
                        // If playerSide ranks third or fourth but ties second place exactly on
                        // points and difference, it is swapped into second.
                        if (order[3] + i * 4 == playerSide) {
                            if (weights[3] == weights[1] && values[3] == values[1]) {
                                byte tmpByte = order[3];
                                order[3] = order[1];
                                order[1] = tmpByte;
                            }
                        } else if (order[2] + i * 4 == playerSide
                                && weights[2] == weights[1]
                                && values[2] == values[1]) {
                            byte tmpByte = order[2];
                            order[2] = order[1];
                            order[1] = tmpByte;
                        }
                        if (order[0] + i * 4 == playerSide || order[1] + i * 4 == playerSide) {
                            hasStarted = false;
                        } else {
                            hasStarted = true;
                        }
                    }
                    // orderBuffer keeps two 16-byte halves chosen by round parity. Each block
                    // writes its winner, then its runner-up.
                    orderBuffer[(round % 2) * 16 + i * 2] = (byte) (order[0] + i * 4);
                    orderBuffer[(round % 2) * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }
                // Crosses runners-up with later blocks' winners. With boardSize 16, A1 A2 B1 B2 C1
                // C2 D1 D2 becomes A1 C1 B1 D1 A2 C2 B2 D2, read as pairs.
                for (int i = 0; i < boardSize / 8; i++) {
                    byte tmpByte = orderBuffer[(round % 2) * 16 + i * 2 + 1];
                    orderBuffer[(round % 2) * 16 + i * 2 + 1] = orderBuffer[(round % 2) * 16
                            + i * 2 + boardSize / 4];
                    orderBuffer[(round % 2) * 16 + i * 2 + boardSize / 4] = tmpByte;
                }
            }
        } else if (roundCount < 7) {
            hasStarted = true;
            // Knockout rounds play min(2, 6 - roundCount) ties: two in rounds 3 and 4, one in 5,
            // none in 6. A result of 3 sends the first side on; a draw or a loss sends the second.
            for (int i = 0; i < minValue(2, 6 - roundCount); i++) {
                if (computeMove(orderBuffer[offsetTable[roundCount - 3] + i * 2],
                        orderBuffer[offsetTable[roundCount - 3] + i * 2 + 1]) == 3) {
                    orderBuffer[offsetTable[roundCount - 2] + i] = orderBuffer[offsetTable[roundCount - 3] + i * 2];
                    // hasStarted ends false only when chosenCells[0] goes through this round.
                    if (orderBuffer[offsetTable[roundCount - 3] + i * 2] == chosenCells[0]) {
                        hasStarted = false;
                    }
                } else {
                    orderBuffer[offsetTable[roundCount - 2] + i] = orderBuffer[offsetTable[roundCount - 3] + i * 2 + 1];
                    if (orderBuffer[offsetTable[roundCount - 3] + i * 2 + 1] == chosenCells[0]) {
                        hasStarted = false;
                    }
                }
            }
        }
    }
    public static int bannerStep;
    public static int hitCount;
    public static int missCount;
    public static int coinCount;
    public static int heldKeys;
    private static byte[] nameBuffer;
    private static byte[] saveBuffer;
    private static byte[][] pairingMatrix;
    private static byte[] rankOrder;
    private static byte[] writeBuffer;
    private static int cheatIndex;
    public static boolean cheatUnlocked;
    private static int[] cheatCode;
    public static int scrollPos;
    private static int secretStep;
    private static boolean secretUnlocked;

    /**
     * Lays out the 426-byte saveBuffer: 0-2 header, 3-258 the 32 cardInfo rows of 8 bytes, 259-290
     * orderBuffer, 291-292 duration and color, 293-324 indexTable, 325-329 flags and ranks,
     * 330-339 nameBuffer, then bonusA at 340, bonusB at 372 and bonusC at 404. unpackState must
     * read the same offsets.
     */
    private static void packState() {
        saveBuffer[0] = (byte)roundCount;
        saveBuffer[1] = (byte)playerSide;
        saveBuffer[2] = (byte)boardSize;

        for (int i = 0; i < 32; i++) {
            System.arraycopy(cardInfo[i], 0, saveBuffer, 3 + i*8, 8);
        }
        System.arraycopy(orderBuffer, 0, saveBuffer, 259, 32);
        saveBuffer[291] = (byte)durationIndex;
        saveBuffer[292] = (byte)colorIndex;
        for (int i = 0; i < 32; i++) {
            saveBuffer[293+i] = indexTable[i];
        }
        if (hasStarted) {
            saveBuffer[325] = 1;
        } else {
            saveBuffer[325] = 0;
        }
        saveBuffer[326] = lastMove;
        saveBuffer[327] = (byte)(allowSpecial ? 1 : 0);
        saveBuffer[328] = (byte)bestRank;
        saveBuffer[329] = (byte)lastRank;
        for (int i = 0; i < 10; i++) {
            saveBuffer[330+i] = nameBuffer[i];
        }
        for (int i = 0; i < 16; i++) {
            // Each short is stored low byte first, so 0x1234 becomes 0x34 then 0x12.
            saveBuffer[340+2*i] = (byte)(bonusA[i] & 0xFF);
            saveBuffer[340+2*i+1] = (byte)((bonusA[i] & 0xFF00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            saveBuffer[372+2*i] = (byte)(bonusB[i] & 0xFF);
            saveBuffer[372+2*i+1] = (byte)((bonusB[i] & 0xFF00) >> 8);
        }
        // Eleven shorts end at 404 + 22 = 426, which exactly fills saveBuffer.
        for (int i = 0; i < 11; i++) {
            saveBuffer[404+2*i] = (byte)(bonusC[i] & 0xFF);
            saveBuffer[404+2*i+1] = (byte)((bonusC[i] & 0xFF00) >> 8);
        }
    }

    private static void unpackState() {
        roundCount = saveBuffer[0];
        // The saved side also becomes the chosen entry, so assignPlayerSlots and sortRanks find it
        // after a load.
        chosenCells[0] = playerSide = saveBuffer[1];
        boardSize = saveBuffer[2];

        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i*8, cardInfo[i], 0, 8);
        }
        System.arraycopy(saveBuffer, 259, orderBuffer, 0, 32);
        durationIndex = saveBuffer[291];
        // durations holds minutes, so a stored 3 gives 3 * 60 * 1000 = 180000 ms. durationIndex
        // must be a valid index into durations.
        timeLimitMs = durations[durationIndex] * 60 * 1000;
        colorIndex = saveBuffer[292];
        for (int i = 0; i < 32; i++) {
            indexTable[i] = (byte)saveBuffer[293+i];
        }
        hasStarted = (saveBuffer[325] == 1);
        lastMove = (byte)saveBuffer[326];
        allowSpecial = (saveBuffer[327] == 1);
        bestRank = (byte)saveBuffer[328];
        lastRank = (byte)saveBuffer[329];
        for (int i = 0; i < 10; i++) {
            nameBuffer[i] = (byte)saveBuffer[330+i];
        }
        // The low byte is read unsigned so that it does not spill into the high byte
        for (int i = 0; i < 16; i++) {
            bonusA[i] = (short)(saveBuffer[340+2*i] & 0xFF);
            // The shift sign-extends the high byte, but the cast to short drops the extra bits, so
            // negative values round-trip: bytes 0xFE, 0xFF give -2.
            bonusA[i] = (short)(bonusA[i] | (saveBuffer[340+2*i+1] << 8));
        }
        for (int i = 0; i < 16; i++) {
            bonusB[i] = (short)(saveBuffer[372+2*i] & 0xFF);
            bonusB[i] = (short)(bonusB[i] | (saveBuffer[372+2*i+1] << 8));
        }
        for (int i = 0; i < 11; i++) {
            bonusC[i] = (short)(saveBuffer[404+2*i] & 0xFF);
            bonusC[i] = (short)(bonusC[i] | (saveBuffer[404+2*i+1] << 8));
        }

        // The pairing tables are not saved. They are rebuilt from the restored boardSize, so this
        // must run after boardSize is read.
        if (difficultyTier > 2) {
            allocateBoard();
            buildPairTable();
        }
        // Cursor position and difficulty3 are not part of the save and always restart at these
        // values after a load.
        cursorCol = 5;
        cursorRow = 5;
        difficulty3 = 2;
    }

    private static void syncRecordStore(boolean write, String storeName) {
        try {
            if (difficultyTier <= 2) {
                // Both tiers use the 426 bytes that packState fills. The buffer lives only for
                // this call and is dropped after the store closes.
                saveBuffer = new byte[426];
            } else {
                saveBuffer = new byte[426];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (write) {
                // Only record 1 is used. The first write adds it and later writes overwrite it.
                if (recordStore.getNumRecords() > 0) {
                    packState();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    packState();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                unpackState();
                // This is set only when a stored record was actually read. An empty store leaves
                // the current state untouched.
                hasAlly = true;
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ignored) { }
            return;
        }
    }

    private static void allocateBoard() {
        // The schedule covers one group of half the entries, and both groups share it.
        pairingMatrix = new byte[boardSize >> 1][boardSize >> 1];
        rankOrder = new byte[boardSize];
    }

    private static void clearStats() {
        roundCount = 0;
        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < 8; j++) {
                cardInfo[i][j] = 0;
            }
        }
    }

    private static void resetSlots() {
        for (int i = 0; i < boardSize; i++) {
            indexTable[i] = -1;
        }
    }

    // Fills pairingMatrix[r][c] with the round in which entries r and c meet
    private static void buildPairTable() {
        // Worked case for half = 4: row 0 has entry 0 meet 1, 2 and 3 in rounds 1, 2 and 3. Then
        // (1,2) gets 3. For (1,3), 4 wraps to 1, clashes with entry 1's round 1 and becomes 2.
        // Finally (2,3) gets 1. Each round then has two disjoint pairs. Only cells with c > r are
        // filled, and 0 means no meeting.
        int half = boardSize >> 1;

        for (int i = 0; i < half; i++) {
            for (int j = 0; j < half; j++) {
                pairingMatrix[i][j] = 0;
            }
        }
        for (byte r = 1; r < half; r++) {
            pairingMatrix[0][r] = r;
        }
        for (byte r = 1; r < half-1; r++) {
            for (int c = r + 1; c < half; c++) {
                byte value = (byte)(pairingMatrix[r-1][c] + 1);
                int done = 0;
                while (done == 0) {
                    // Rounds run from 1 to half-1, so a value past the top wraps back to the
                    // start.
                    if (value > half-1) {
                        value -= half-1;
                    }
                    int found = 0;
                    // Column r above row r lists the rounds entry r already plays in. A hit moves
                    // to the next round and checks again.
                    for (int q = 0; q < r; q++) {
                        if (pairingMatrix[q][r] == value) {
                            found = 1;
                            value++;
                            break;
                        }
                    }
                    if (found == 0) {
                        done = 1;
                    }
                }
                pairingMatrix[r][c] = value;
            }
        }
    }

    private static void assignPlayerSlots() {
        // Each pair takes a stride of 4 in moveLog, but only its first two bytes are written; the
        // rest stay -1.
        for (int i = 0; i < boardSize * 2; i++) {
            moveLog[i] = -1;
        }
        int n = 0;
        for (int half = 0; half < 2; half++) {
            for (int r = 0; r < boardSize >> 1; r++) {
                for (int col = 0; col < boardSize >> 1; col++) {
                    // This pairs the next round, roundCount + 1, while scorePieces scores the
                    // current one.
                    if (pairingMatrix[r][col] == roundCount + 1) {
                        // Second-group entries are offset by 16, so boardSize must not exceed 32,
                        // the row count of cardInfo and indexTable.
                        moveLog[4 * n] = (byte)(half == 0 ? r : r + 16);
                        moveLog[4 * n + 1] = (byte)(half == 0 ? col : col + 16);
                        // hardMode is true when the chosen entry is first in its pair and false
                        // when it is second. If it has no pair this round, chosenCells[1] keeps
                        // its old value.
                        if (moveLog[n * 4] == chosenCells[0]) {
                            chosenCells[1] = moveLog[n * 4 + 1];
                            hardMode = true;
                        } else if (moveLog[n * 4 + 1] == chosenCells[0]) {
                            chosenCells[1] = moveLog[n * 4];
                            hardMode = false;
                        }
                        n++;
                    }
                }
            }
        }
        loadEntry(1, indexTable[chosenCells[1]], 0);
    }

    private static void scorePieces() {
        eventCount = 0;
        int half = boardSize >> 1;
        for (int h = 0; h < 2; h++) {
            int offset = h == 0 ? 0 : 16;
            for (int r = 0; r < half; r++) {
                for (int col = 0; col < half; col++) {
                    if (pairingMatrix[r][col] == roundCount) {
                        // For side 3, 2 or 1, the row entry's counter lands in column 2, 3 or 4
                        // and the column entry's in 4, 3 or 2, mirroring each other. Column 1
                        // holds points: 3 to the winner, or 1 each on side 2.
                        byte side = computeMove(r+offset, col+offset);
                        cardInfo[r+offset][5-side]++;
                        cardInfo[col+offset][1+side]++;
                        if (side == 3) {
                            cardInfo[r+offset][1] += 3;
                        } else if (side == 2) {
                            cardInfo[r+offset][1]++;
                            cardInfo[col+offset][1]++;
                        } else {
                            cardInfo[col+offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    private static void sortRanks() {
        int half = boardSize >> 1;
        byte[] scores = new byte[boardSize];
        short[] keys = new short[boardSize];
        for (int i = 0; i < boardSize; i++) {
            rankOrder[i] = (byte)i;
            scores[i] = cardInfo[i][1];
            // The tie-break key is read starting at byte 5 of the entry's row, while points are in
            // byte 1.
            keys[i] = readShort(cardInfo[i], 5);
        }

        // Each group is sorted separately, over indices 0..half-1 and 16..16+half-1, by points
        // descending and then key descending. rankOrder carries the entry ids along. Slots between
        // the groups keep rankOrder[i] = i.
        for (int h = 0; h < 2; h++) {
            for (int i = h == 0 ? 0 : 16; i < half+(h == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half+(h == 0 ? 0 : 16); j++) {
                    if (scores[i] < scores[j] || scores[i] == scores[j] && keys[i] < keys[j]) {
                        byte tmpScore = scores[i];
                        scores[i] = scores[j];
                        scores[j] = (byte)tmpScore;
                        byte tmpIdx = rankOrder[i];
                        rankOrder[i] = rankOrder[j];
                        rankOrder[j] = (byte)tmpIdx;
                        short tmpKey = keys[i];
                        keys[i] = keys[j];
                        keys[j] = tmpKey;
                    }
                }
            }
        }
        // cursorIndex2 becomes the chosen entry's position in rankOrder.
        for (int i = 0; i < boardSize; i++) {
            if (rankOrder[i] == chosenCells[0]) {
                cursorIndex2 = i;
            }
        }
    }

    /**
     * writeBuffer layout: 0-281 copied from loadedBuffer, 282 savedSlot, 283-292 levelTable, 293
     * failCount, 294-295 flags, 296-303 settings. It must hold at least 304 bytes. With returnCode
     * 120, bytes 0-293 keep whatever writeBuffer already holds.
     */
    private static void packSave() {
        int unused = 0;
        if (returnCode != 120) {
            for (int i = 0; i < 30 + 252; i++) {
                writeBuffer[i] = loadedBuffer[i];
            }
            writeBuffer[30 + 252] = (byte)savedSlot;
            System.arraycopy(levelTable, 0, writeBuffer, 30+253, 10);
            writeBuffer[30 + 263] = (byte)failCount;
        }
        writeBuffer[293+1] = (byte)(bannerShown ? 1 : 0);
        writeBuffer[293+2] = (byte)(cheatsUnlocked ? 1 : 0);
        // While dirty4 is set, the settings bytes are neither written nor read, so packSave and
        // unpackSave stay symmetric.
        if (dirty4) {
            return;
        }
        writeBuffer[293+3] = (byte)colorIndex;
        writeBuffer[293+4] = (byte)durationIndex;
        writeBuffer[293+5] = (byte)(blinkDisabled ? 1 : 0);
        writeBuffer[293+6] = (byte)difficulty2;
        writeBuffer[293+7] = (byte)difficultyLevel;
        writeBuffer[293+8] = (byte)layoutMode;
        writeBuffer[293+9] = (byte)frameDelay;
        writeBuffer[293+10] = (byte)hintCount;
    }

    private static void unpackSave() {
        int unused = 0;
        for (int i = 0; i < 30 + 252; i++) {
            loadedBuffer[i] = writeBuffer[i];
        }
        savedSlot = writeBuffer[30 + 252];
        System.arraycopy(writeBuffer, 30+253, levelTable, 0, 10);
        failCount = writeBuffer[30 + 263];
        bannerShown = (writeBuffer[293+1] == 1);
        cheatsUnlocked = (writeBuffer[293+2] == 1);
        if (dirty4) {
            return;
        }
        colorIndex = writeBuffer[293+3];
        durationIndex = writeBuffer[293+4];
        blinkDisabled = (writeBuffer[293+5] == 1);
        difficulty2 = writeBuffer[293+6];
        difficultyLevel = writeBuffer[293+7];
        layoutMode = writeBuffer[293+8];
        frameDelay = writeBuffer[293+9];
        hintCount = writeBuffer[293+10];
    }

    private static void accessGameSave(boolean write) {
        try {
            if (write) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packSave();
                recordStore.setRecord(1, writeBuffer, 0, writeBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, writeBuffer, 0);
                    unpackSave();
                } else {
                    // An empty store is seeded with the current values so that record 1 exists.
                    // The write branch only calls setRecord and depends on that record.
                    packSave();
                    recordStore.addRecord(writeBuffer, 0, writeBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    private static void saveProgress() {
        int level = difficultyTier;
        // levelTable has 10 bytes, two per tier, so difficultyTier must be 0 to 4.
        levelTable[level * 2] = 1;
        levelTable[level * 2 + 1] = indexTable[chosenCells[0]];
        savedSlot = level;
        accessGameSave(true);
    }

    private static void updateCheatMode() {
        if (!cheatUnlocked) {
            if (animTick2 == 1) {
                cheatIndex = 0;
            }
            // Any other key press restarts the sequence, and so does animTick2 being 1.
            if (isKeyPressed(cheatCode[cheatIndex])) {
                cheatIndex++;
            } else if(anyKeyPressed()) {
                cheatIndex = 0;
            }
            // This is checked right after the increment, so cheatIndex never goes past cheatCode
            // on a later call; once unlocked, the code is no longer read.
            if (cheatIndex == cheatCode.length) {
                cheatUnlocked = true;
            }
        }

        if (cheatUnlocked) {
            graphics.setClip(0, 0, 208, 208);
            graphics.clipRect(0, 0, 208, 208);
            graphics.setColor(0xFF0000);
            graphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        if (GameState.activeEvent != 0) {
            return;
        }

        // The menu responds only when GameState.activeEvent is 0. Closing it requests a full
        // redraw so the menu text is not left on screen.
        if (isKeyPressed(4096)) {
            debugMenuOn = !debugMenuOn;
            if (!debugMenuOn) {
                clearScreenNeeded = true;
            }
        }

        if (debugMenuOn) {
            fillScreen(0x000000);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(getString(355), 0, 0, 0);
            graphics.drawString(getString(356), 0, 24, 0);
            graphics.drawString(getString(357), 0, 36, 0);
            graphics.drawString(getString(358), 0, 48, 0);
            graphics.drawString(getString(359), 0, 60, 0);
            graphics.drawString(getString(367), 0, 96, 0);
            graphics.drawString(getString(368), 0, 108, 0);
            graphics.drawString(getString(369), 0, 120, 0);

            // Each choice forces a result or a set piece and then closes the menu.
            if (isKeyPressed(64)) {
                GameState.homeTeam.score = 3;
                GameState.awayTeam.score = 0;
                lastKey = 99;
                advanceTurn();
                debugMenuOn = false;
            } else if(isKeyPressed(256)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 0;
                lastKey = 99;
                advanceTurn();
                debugMenuOn = false;
            } else if(isKeyPressed(4)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 3;
                lastKey = 99;
                advanceTurn();
                debugMenuOn = false;
            } else if(isKeyPressed(128)) {
                GameState.activePlayer = GameState.awayTeam.players[6];
                if(randomInt(0,4) == 1) {
                    Actor actor = GameState.activePlayer;
                    GameState.activePlayer.animState = 1;
                    actor.moveState = 1;
                }
                GameState.startSetPiece(7, GameState.homeTeam.teamId,  Actor2.ball.posX, Actor2.ball.posY);
                toScreen(Actor2.ball.posX, Actor2.ball.posY, 0);
                startSlide(false, pointerX, pointerY, 1, -1);
                debugMenuOn = false;
            } else if(isKeyPressed(2)) {
                GameState.activePlayer = GameState.homeTeam.players[6];
                GameState.startSetPiece(7, GameState.awayTeam.teamId,  Actor2.ball.posX, Actor2.ball.posY);
                toScreen(Actor2.ball.posX, Actor2.ball.posY, 0);
                startSlide(false, pointerX, pointerY, 1, -1);
                debugMenuOn = false;
            } else if(isKeyPressed(32)) {
                // The x sign follows awayTeam.attacksLeft and the y sign follows which half the
                // ball is in.
                GameState.startSetPiece(5, GameState.homeTeam.teamId,  GameState.awayTeam.attacksLeft ? -134400 : 134400, Actor2.ball.posY <= 0 ? -85248 : 85248);
                GameState.eventTimer = 4;
                toScreen(Actor2.ball.posX, Actor2.ball.posY, 0);
                startSlide(false, pointerX, pointerY, 1, -1);
                debugMenuOn = false;
            } else if(isKeyPressed(8)) {
                GameState.startSetPiece(4, GameState.homeTeam.teamId,  GameState.awayTeam.attacksLeft ? 119296 : -119296, Actor2.ball.posY > 0 ? 10240 : -10240);
                GameState.eventTimer = 4;
                toScreen(Actor2.ball.posX, Actor2.ball.posY, 0);
                startSlide(false, pointerX, pointerY, 1, -1);
                debugMenuOn = false;
            }
            if (!debugMenuOn) {
                clearScreenNeeded = true;
            }

            drawCarousel();
        }
    }

    private static void drawCarousel() {
        graphics.setClip(0, 0, 208, 208);
        if (isKeyPressed(2048)) {
            scrollPos += 9;
        }
        // Once the position passes 125 it drops to 108, so further presses cycle between 108 and
        // 117.
        if (scrollPos > 125) {
            scrollPos = 108;
        }
        for (int i = 0; i < 9; i++) {
            Actor2.sprites.sheet.drawFrame(graphics, scrollPos + i, 104, i * 17 + 17, 0, 0, 0);
        }
    }

    private static void updateSecretUnlock() {
        if (!secretUnlocked) {
            if (animTick2 == 1) {
                secretStep = 0;
            }
            // The fixed sequence is keys 1024, 128, 2, 1024, and any other press resets it.
            if (secretStep == 0 && isKeyPressed(1024) || secretStep == 1 && isKeyPressed(128) || secretStep == 2 && isKeyPressed(2) || secretStep == 3 && isKeyPressed(1024)) {
                secretStep++;
            } else if (anyKeyPressed()) {
                secretStep = 0;
            }
            if (secretStep == 4) {
                secretUnlocked = true;
                introTick = 0;
            }
        }

        if (secretUnlocked) {
            graphics.setClip(0, 0, 208, 208);
            graphics.clipRect(0, 0, 208, 208);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(getString(364), 0, 180, 0);
        }
    }

    public final void hideNotify() {
        isHidden = true;
        // Cleared so that keys held when the canvas is hidden do not stay down on return.
        heldKeys = 0;
        if (screenMode == 4 || screenMode == 2 && frameCounter2 == 50) {
            if (screenMode == 2 && frameCounter2 == 50) {
                gameOverFlag = true;
            } else {
                setState(2);
            }
            setGameState(3);
            dirty4 = true;
        }
        try {
            // Only these tracks are resumed later. pausedByHide records whether the track was
            // playing when the canvas was hidden.
            if (currentTrack == 10 || currentTrack == 2 || currentTrack == 7 || currentTrack == 7) {
                // 400 is Player.STARTED
                if (musicPlayers[currentTrack].getState() == 400) {
                    pausedByHide = true;
                }
                pausedScreen = currentTrack;
            }
            stopCurrentMusic();
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void showNotify() {
        isHidden = false;
        changed = true;
        if ((screenMode == 5 || screenMode == 10) && !firstRun) {
            busy = true;
        }
        selectedIndex = 0;
        if (frameCounter2 == 101) {
            scrollOffset = 0;
        }
        roundStep = 0;
        if (screenMode == 1) {
            selectedIndex = 1;
        }
        if (screenMode == 2 && (frameCounter2 == 124 || frameCounter2 == 53) && selectedIndex == 0 || screenMode == 9) {
            selectedIndex = 1;
        }
        resetKeyState();
        System.gc();
        // Music resumes only if it was playing when hidden, and only on screens 8 and 2. The flag
        // is cleared either way.
        if (hasMorale && pausedByHide) {
            if (screenMode != 4 && (screenMode == 8 || screenMode == 2)) {
                playMusic(pausedScreen);
            }
            pausedByHide = false;
        }
    }
}
