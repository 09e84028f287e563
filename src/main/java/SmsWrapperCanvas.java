/*
 * A full-screen purchase and unlock front end for a MIDP game: it loads profiles, fonts and
 * localised texts from JAR resources and application properties, lets the user pick a language and
 * country, sends a premium SMS or opens a web URL, and checks a typed unlock code. Everything runs
 * through one numbered state machine in setState. Key, command and pointer callbacks only record
 * an action and call repaint, and paint then runs the current state's input phase and draw phase.
 * A background thread polls the shared sendRequested flag, does the blocking SMS or
 * platformRequest work, and then destroys the MIDlet or falls back to a state screen. Small
 * persistent flags, such as SMS sent, unlock code and unlocked, live in one-record RecordStores,
 * so a restart resumes from them.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Canvas size, refreshed on every paint and again when state 10 re-shows the canvas, so layout
	 * always uses the current dimensions.
	 */
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Position in this array is the language index used everywhere: selectedLanguage,
	 * languageIndices, and the block number read by loadTexts, so the text resource must hold its
	 * language blocks in this same order.
	 */
	public static final String[] languageCodes = { "EN", "IT", "FR", "ES", "BR", "PT", "DE", "TR", "RU" };
	private static boolean showAllLanguages = false;
	/**
	 * Language indices offered by the language menu; state 4 checks its length to decide whether
	 * back returns to language selection or quits.
	 */
	public static int[] languageIndices;
	/**
	 * One row per profile with 12 string fields split from the profiles resource: field 0 is
	 * matched by ID, 2 is the country name, 5 is the transport ("SMS" or "WAP"), 9 is an optional
	 * SMS body prefix, 10 is the destination number, 11 holds "[XX]text" language sections, and 4,
	 * 6, 7 and 8 are spliced into templates.
	 */
	public static String[][] profiles = null;

	private static int pointerX = -1;
	private static int pointerY = -1;
	private static int pointerState = 0; // 0: POINTER_IDLE - 1: POINTER_PRESSED - 2: POINTER_RELEASED
	private static double ratio = 0;

	/**
	 * Unfilled copies of texts[16] and texts[17]; the fill methods overwrite those slots in place,
	 * so keeping the originals lets placeholders be filled again after another profile is chosen.
	 */
	public static String messageTemplate = null;
	public static String promptTemplate = null;

	/**
	 * Maps a menu option number to the state it enters: for example option 1 leads to state 1
	 * (country menu), option 3 to state 17 (demo), option 7 to state 22 (quit) and option 11 to
	 * state 13 (code check).
	 */
	private static final int[] nextStateByOption = { 4, 1, 20, 17, 11, 16, 6, 22, 17, 7, 11, 13 };

	/**
	 * Number of menu rows shown at once; handleNavigation scrolls by moving scrollOffset once the
	 * cursor passes this window.
	 */
	private static int maxVisibleItems = 4;
	/**
	 * Each menu array lists option numbers; the label drawn for option n is texts[n + 4], and
	 * selecting it goes to nextStateByOption[n].
	 */
	private static final int[] menuFullOptions = { 4, 5, 3, 7 };
	private static final int[] menuDemoOptions = { 4, 5, 7 };
	private static final int[] menuSmsOptions = { 1, 3, 7 };
	private static final int[] menuProfileOptions = { 2, 6, 7 };
	private static final int[] menuNextOnly = { 4, 7 };
	private static final int[] menuLanguageOnly = { 1, 7 };
	private static final int[] menuBackOnly = { 0, 7 };
	private static final int[] menuShowLanguages = { 9, 7 };
	private static final int[] menuOkOnly = { 11 };
	private static final int[] menuSelectOnly = { 8, 7 };
	private static final int[] menuUnlockOptions = { 10, 7 };
	private static final int[] menuDemoNotice = { 3, 7 };
	private static final int[] menuCloseOnly = { 7 };
	/**
	 * One more entry than languageCodes: index languageCodes.length is the "Show All Languages"
	 * row, which handleNavigation treats as a sentinel rather than a language.
	 */
	private static final String[] languageNames = { "English", "Italian", "French", "Spanish", "Brazilian", "Portuguese", "Dutch", "Turkish", "Russian", "Show All Languages" };

	public static SmsWrapperCanvas instance;

	/**
	 * previousScreen is the displayable that was current when state 10 took over; launchGame puts
	 * it back before starting the game.
	 */
	private static Display display;
	private static Displayable previousScreen;
	private static Graphics graphics;

	private static int selectedProfile = -1;
	private static int selectedLanguage = -1;

	/**
	 * Number of the active screen in setState; previousState keeps the value it had before the
	 * last change.
	 */
	private static int currentState = -1;
	private static int previousState = -1;
	// 0: none - 1: select - 2: back - 3: up - 4: down - 5: clear
	private static int lastAction = -1;
	private static int selectedOption = -1;
	/**
	 * Raw code of the last key; state 11 reads it directly to append digits, since keyPressed maps
	 * digit keys to no action there.
	 */
	private static int lastKeyCode = -1;

	private static boolean running = true;
	/**
	 * Set by the UI thread (prepareSms or state 19) and read by the worker loop in run, which
	 * performs the send or browser request.
	 */
	private static boolean sendRequested = false;
	private static boolean smsSent = false;

	/**
	 * True while an SMS is in flight; state 7 keeps showing its waiting screen until run clears it
	 * and repaints.
	 */
	public static boolean waitingForSms = false;
	public static boolean unlocked = false;
	public static boolean trialOnly = false;
	public static boolean demoActive = false;
	public static boolean defaultProfileSet = false;

	/**
	 * Option numbers (or profile or language indices in states 1 and 2) of the current menu;
	 * cursorIndex and scrollOffset index into it.
	 */
	private static int[] menuItems;
	private static String[] menuLabels = null;
	private static int cursorIndex = 0;
	private static String menuTitle = null;
	private static int selectedItemY = 0;

	private static int scrollOffset = 0;
	/**
	 * Digits typed in state 11, at most five.
	 */
	private static String unlockInput = "";

	private static String[][] keypadLabels = { { "1", "2", "3" }, { "4", "5", "6" }, { "7", "8", "9" }, { "CLEAR", "0", "OK" } };

	private Image logoImage = null;
	private Image arrowUpImage = null;
	private Image arrowDownImage = null;
	private static Image[] fontImages;

	private static Command leftCommand;
	private static Command rightCommand;
	private static Command selectCommand = null;
	private static Command doneCommand = null;
	private static Command nextCommand = null;
	private static Command exitCommand = null;

	/**
	 * Demo length in milliseconds, read from the SMS-DemoTime property, forced to 5000 in state
	 * 21, and shown in seconds by fillDemoTime.
	 */
	private static long demoTime;
	private static String phoneModel = null;
	private static String gameCode = null;
	private static String templateValue = null;
	private static String debugNumber = null;
	private static String fullVersionUrl = null;
	private static String smsBody = "";

	/**
	 * Four-digit code sent in the SMS and stored under rmsCode so the same value survives
	 * restarts; the unlock code is checked against it.
	 */
	private static String smsCode = "";
	/**
	 * Upper-cased, line-broken text of the paged screens 6 and 16; lineStart and lineEnd select
	 * the slice shown.
	 */
	private static String wrappedText = "";

	/**
	 * 1-based number of the page shown in states 6 and 16.
	 */
	private static int pageIndex;
	private static int lineStart;
	private static int lineEnd;
	/**
	 * Start index in wrappedText of each page: pageBreaks[k] is where page k + 1 begins, and
	 * pageBreaks[0] is always 0.
	 */
	private static int[] pageBreaks;
	/**
	 * Text lines that fit one page, computed in state 0 from the screen height minus the logo, at
	 * fontHeight + 2 pixels per line.
	 */
	private static int linesPerPage;

	/**
	 * Shared read cursor for readUnsignedShort and the resource parsers; each parser resets it to
	 * 0 before reading a new buffer.
	 */
	private static int readPosition;
	/**
	 * Localised strings of the selected language, indexed by fixed slots: 0 to 3 are command
	 * labels, 4 to 15 are the option labels, and 16 onward are screen titles and templates.
	 */
	private static String[] texts;
	private static short[] textOffsets;
	private static int textWidth;

	/**
	 * Per-line pixel widths filled by drawWrappedText's measuring pass; both arrays cap a text at
	 * about 1000 entries.
	 */
	private static int[] lineWidths = new int[1000];
	/**
	 * Output of computeLineBreaks, reused by every call, so its contents must be read before the
	 * next wrap.
	 */
	private static short[] wrapBuffer = new short[1000];

	/**
	 * Four bytes per character code (source x, source y, width and height in the font sheet),
	 * indexed by charCode * 4.
	 */
	private static byte[] glyphData;
	private static int fontHeight;
	/**
	 * Despite its name, this holds the total height of the last measured text block: lines *
	 * fontHeight plus 2 pixels between lines.
	 */
	private static int textBlockWidth;
	private static int maxLineWidth;
	/**
	 * When set, the next drawWrappedText call only measures the text and then clears the flag.
	 */
	private static boolean skipDraw;

	/**
	 * Runs state 0's entry at once, which loads the images, fonts and properties and reads the
	 * stored flags, and then starts the worker thread that services send requests.
	 */
	public SmsWrapperCanvas() {
		instance = this;
		setCommandListener(this);

		screenWidth = getWidth();
		screenHeight = getHeight();
		setState(0, 0);

		new Thread(this).start();
	}

	/**
	 * All input handling happens here: callbacks only set lastAction and repaint, so each paint
	 * first runs phase 1 (act on that action) and then phase 2 (draw whatever state is current
	 * afterwards).
	 */
	public void paint(Graphics g) {

		graphics = g;

		screenWidth = getWidth();
		screenHeight = getHeight();

		setState(currentState, 1);
		setState(currentState, 2);
	}

	/**
	 * Polls once per second; the blocking SMS send and platformRequest run here instead of in an
	 * event callback.
	 */
	public void run() {
		while (running) {
			if (sendRequested) {
				if (profiles[selectedProfile][5].equals("SMS")) {
					MessageConnection conn = null;

					try {
						String connString = "sms://";
						// An SMS-DebugNumber property overrides the profile's destination number
						// (field 10).
						if (debugNumber != null)
							connString += debugNumber;
						else
							connString += profiles[selectedProfile][10];

						conn = (MessageConnection) Connector.open(connString);
						SmsWrapperCanvas.logMessage("Connection opened - conn: " + conn);

						TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						SmsWrapperCanvas.logMessage("TextMessage created - msg: " + msg);

						msg.setPayloadText(smsBody);

						conn.send(msg);

						SmsWrapperCanvas.logMessage("Message sent!");
						// Sent flag and code are stored only after send returns, so a restart
						// after success goes straight to the post-purchase menus.
						smsSent = true;

						writeRecord("rmsSMS", "1");
						writeRecord("rmsCode", smsCode);
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						// On any failure the request is cleared so the loop stops retrying; state
						// 7 then sees smsSent false and shows state 9.
						smsSent = false;
						sendRequested = false;
						SmsWrapperCanvas.logMessage("SMS sent failed!");
						e.printStackTrace();
					}

					try {
						conn.close();
						SmsWrapperCanvas.logMessage("Connection closed!");
					} catch (Exception e) {
						e.printStackTrace();
						SmsWrapperCanvas.logMessage("Failed to close connection!");
					}

					// Clearing waitingForSms and repainting lets state 7 move on to the result
					// screen.
					waitingForSms = false;
					repaint();

					// A successful send ends the loop and closes the application.
					if (smsSent) {
						running = false;
						GloftRF08.instance.notifyDestroyed();
					}
				} else if (profiles[selectedProfile][5].equals("WAP")) {
					try {
						// The WAP profile opens the full-version URL in the platform browser, then
						// exits the MIDlet.
						GloftRF08.instance.platformRequest(fullVersionUrl);
						SmsWrapperCanvas.logMessage("platformRequest() called on Thread");

						running = false;
						GloftRF08.instance.notifyDestroyed();
					} catch (ConnectionNotFoundException e) {
						// If the platform cannot handle the URL, the request is cleared and the
						// confirmation screen (state 20) is shown again.
						sendRequested = false;
						SmsWrapperCanvas.logMessage("platformRequest() failed!");
						setState(20, 0);
						repaint();
					}
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Makes this canvas the current screen of the MIDlet's display.
	 */
	public void show() {
		display = Display.getDisplay(GloftRF08.instance);
		display.setCurrent(this);
		repaint();
	}

	private void quit() {
		unloadImages();
		GloftRF08.instance.notifyDestroyed();
	}

	/**
	 * Drops the image references and soft keys so the memory can be reclaimed before the game
	 * runs.
	 */
	private void unloadImages() {
		logMessage("Unloading SMS Wrapper Images...");

		logoImage = null;
		arrowUpImage = null;
		arrowDownImage = null;
		fontImages = null;

		clearSoftKeys();

		System.gc();

		logMessage("Unload Ok...");
	}

	/**
	 * Builds the localised select, next, done and exit commands from texts[0] to texts[3], so
	 * texts must already be loaded.
	 */
	private void createCommands() {
		selectCommand = new Command(texts[0], Command.SCREEN, 1);
		nextCommand = new Command(texts[1], Command.SCREEN, 1);
		doneCommand = new Command(texts[2], Command.SCREEN, 1);
		exitCommand = new Command(texts[3], Command.BACK, 1);
	}

	/**
	 * Replaces both soft keys; a null argument leaves that side empty.
	 */
	private void setSoftKeys(Command leftCmd, Command rightCmd) {
		clearSoftKeys();

		leftCommand = leftCmd;
		rightCommand = rightCmd;

		if (leftCmd != null) {
			instance.addCommand(leftCommand);
		}

		if (rightCmd != null) {
			instance.addCommand(rightCommand);
		}
	}

	public void clearSoftKeys() {
		// MIDP ignores removeCommand(null), but the emulator host throws on it.
		if (leftCommand != null) {
			instance.removeCommand(leftCommand);
		}
		if (rightCommand != null) {
			instance.removeCommand(rightCommand);
		}
	}

	/**
	 * Select, next and done all become action 1 and exit becomes action 2; paint then dispatches
	 * them through the current state.
	 */
	public void commandAction(Command c, Displayable d) {
		if ((c == selectCommand) || (c == nextCommand) || (c == doneCommand)) {
			lastAction = 1;
			repaint();
		} else if (c == exitCommand) {
			lastAction = 2;
			repaint();
		}
	}

	protected void showNotify() {
		repaint();
	}

	/**
	 * Maps keys to the actions listed on lastAction: codes -1 or '2' give up, -2 or '8' give down,
	 * -3 gives clear, and -5 or '5' give select. Any other key gives none.
	 */
	protected void keyPressed(int keyCode) {
		lastKeyCode = keyCode;

		// In state 11 the digit keys must reach the code entry, so there only -3 keeps its meaning
		// and '2', '5' and '8' fall through to action 0.
		if (((lastKeyCode == -1) || (lastKeyCode == '2')) && (currentState != 11)) {
			lastAction = 3;
		} else if (((lastKeyCode == -2) || (lastKeyCode == '8')) && (currentState != 11)) {
			lastAction = 4;
		} else if (lastKeyCode == -3) {
			lastAction = 5;
		} else if (((lastKeyCode == -5) || (lastKeyCode == '5')) && (currentState != 11)) {
			lastAction = 1;
		} else {
			lastAction = 0;
		}

		repaint();
	}

	protected void pointerPressed(int x, int y) {
		pointerState = 1;

		pointerX = x;
		pointerY = y;

		repaint();
	}

	protected void pointerReleased(int x, int y) {
		pointerState = 2;

		pointerX = x;
		pointerY = y;

		repaint();
	}

	/**
	 * Its body is empty, so every logging call in this class does nothing.
	 */
	public static void logMessage(String m) {
	}

	/**
	 * Reads the required application properties and the profiles; returns false as soon as any
	 * required value is missing or unparsable, and state 0 then switches to the fallback state 21.
	 */
	private boolean readAppProperties() {
		debugNumber = GloftRF08.instance.getAppProperty("SMS-DebugNumber");

		gameCode = GloftRF08.instance.getAppProperty("SMS-GameCodeIGP");

		if (gameCode == null) {
			return false;
		}

		try {
			// A missing SMS-DemoTime property makes parseLong throw, which is caught here and
			// counts as failure.
			demoTime = Long.parseLong(GloftRF08.instance.getAppProperty("SMS-DemoTime"));
		} catch (Exception e) {
			return false;
		}

		phoneModel = GloftRF08.instance.getAppProperty("SMS-PhoneModel");

		if (phoneModel == null) {
			return false;
		}

		String strProfiles = GloftRF08.instance.getAppProperty("SMS-Profiles");

		if (strProfiles == null) {
			return false;
		} else {
			// splitList keeps only ';'-terminated items, so the property must end each profile ID
			// with ';'.
			String[] profilesIDs = splitList(strProfiles);
			if (profilesIDs == null) {
				logMessage("Failed: getProfilesID()");
				return false;
			} else if (!parseProfiles(profilesIDs, loadProfiles())) {
				logMessage("Failed: loadProfileConfiguration()");
				return false;
			} else {
				logMessage("Profiles loaded OK!");
				String defaultProfile = GloftRF08.instance.getAppProperty("SMS-Default-Profile");

				// A default profile is used only if it is non-empty and appears in the profile
				// list; defaultProfileSet then makes state 1 skip the country menu.
				if ((defaultProfile != null) && (strProfiles.indexOf(defaultProfile) != -1) && (!defaultProfile.equals(""))) {
					defaultProfileSet = true;
					selectedProfile = findProfileIndex(defaultProfile);

					if (selectedProfile == -1) {
						return false;
					}
				}
			}
		}

		// The full-version URL is required only when at least one profile uses WAP.
		if (hasWapProfile()) {
			fullVersionUrl = GloftRF08.instance.getAppProperty("MIDlet-FullVersion-URL");

			if (fullVersionUrl == null) {
				return false;
			}
		}

		logMessage("SMS Fields parsed OK!");
		return true;
	}

	/**
	 * Returns the last profile whose field 0 contains the given ID, or -1 when nothing matches or
	 * the ID is shorter than four characters.
	 */
	private int findProfileIndex(String profileID) {
		int index = -1;

		if (profileID.length() < 4) {
			return index;
		}

		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i][0].indexOf(profileID) != -1) {
				index = i;
			}
		}

		return index;
	}

	/**
	 * Cuts each profile line into exactly 12 fields, each ending with ';'; it returns false only
	 * when the resource could not be read.
	 */
	private boolean parseProfiles(String[] profileIDs, String[] profileStrings) {
		if (profileStrings == null) {
			return false;
		}

		profiles = new String[profileIDs.length][12];

		for (int i = 0; i < profileIDs.length; i++) {
			int startIndex = 0;
			int endIndex;

			for (int j = 0; j < 12; j++) {
				endIndex = profileStrings[i].indexOf(";", startIndex);

				String field = profileStrings[i].substring(startIndex, endIndex);

				profiles[i][j] = field;

				startIndex = endIndex + 1;
			}
		}

		return true;
	}

	// phase 0: enter state - 1: handle input - 2: draw
	public void setState(int nextState, int phase) {
		// A state change stores the old state; re-entering the same state keeps previousState as
		// it was.
		if (currentState != nextState) {
			previousState = currentState;
			currentState = nextState;
		}

		// Entering a state always starts its menu at the first row with no scroll.
		if (phase == 0) {
			cursorIndex = 0;
			scrollOffset = 0;
		}

		switch (currentState) {
		// State 0: startup. Entry loads resources and stored flags; its first input phase leads to
		// the language menu.
		case 0:
			if (phase == 0) {
				loadImages();
				loadFonts();

				// On failure the fallback state is entered, but the rest of this entry still runs,
				// so the stored flags and page size are set either way.
				if (!readAppProperties()) {
					setState(21, 0);
				}

				smsSent = isSmsSent();
				smsCode = readSmsCode();

				if (smsCode == "") {
					smsCode = randomNumber(1000, 9999);
				}

				// Example: height 320, logo 60 pixels, fontHeight 10 gives (320 - 60) / 12 - 1 =
				// 20 lines per page; short screens leave out the logo.
				if (screenHeight > 150) {
					linesPerPage = (screenHeight - logoImage.getHeight()) / (fontHeight + 2) - 1;
				} else {
					linesPerPage = screenHeight / (fontHeight + 2) - 1;
				}

				textWidth = screenWidth - 10;
			} else {
				setState(2, 0);
			}

			break;

		// State 1: country menu, built from field 2 of each profile.
		case 1:
			if (phase == 0) {
				String[] countryNames = getCountryNames();

				int[] menuIndices = new int[countryNames.length];

				for (int i = 0; i < menuIndices.length; i++) {
					menuIndices[i] = i;
				}

				// With a single profile or a default profile there is nothing to choose, so the
				// SMS offer screen (state 5) opens directly.
				if ((menuIndices.length == 1) || defaultProfileSet) {
					if (!defaultProfileSet) {
						selectedProfile = findProfileByName(countryNames[0]);
					}

					setState(5, 0);
				} else {
					selectedProfile = -1;
					menuTitle = "Please select your Country";
					menuItems = menuIndices;
					menuLabels = countryNames;

					setSoftKeys(exitCommand, selectCommand);
				}
			}

			if (phase == 1) {
				// Every nested setState ends by setting lastAction to 0, so after this back
				// transition handleNavigation below sees no action.
				if (lastAction == 2) {
					if (trialOnly) {
						setState(10, 0);
					} else {
						setState(4, 0);
					}
				}

				handleNavigation();

				// handleNavigation sets selectedProfile when a country is picked, which moves on
				// to state 5.
				if (selectedProfile != -1) {
					setState(5, 0);
				}
			}

			if (phase == 2) {
				drawMenu(menuItems, menuLabels, 0, menuTitle, false, false);
			}

			break;

		// State 2: language menu.
		case 2:
			if (phase == 0) {
				// showAllLanguages is set just above, so the first branch is the one taken and all
				// nine languages are listed; the other branch lists only the profiles' languages
				// plus the "Show All" row.
				showAllLanguages = true;

				int[] menuIndices;
				if (showAllLanguages) {
					menuIndices = new int[languageCodes.length];

					for (int i = 0; i < menuIndices.length; i++) {
						menuIndices[i] = i;
					}

					languageIndices = menuIndices;
				} else {
					languageIndices = getAvailableLanguages();

					menuIndices = new int[languageIndices.length + 1];

					for (int i = 0; i < languageIndices.length; i++) {
						menuIndices[i] = languageIndices[i];
					}

					menuIndices[menuIndices.length - 1] = languageCodes.length;
				}

				// With a single language it is chosen without showing the menu, and phase 1 then
				// moves to state 3.
				if (languageIndices.length == 1) {
					selectedLanguage = languageIndices[0];
				} else {
					selectedLanguage = -1;
					menuItems = menuIndices;
					menuLabels = languageNames;
					menuTitle = "Please select your Language";

					// Texts are not loaded yet at this point, so fixed English labels are used for
					// the soft keys.
					exitCommand = new Command("EXIT", Command.CANCEL, 1);
					selectCommand = new Command("SELECT", Command.SCREEN, 1);
					setSoftKeys(exitCommand, selectCommand);
				}

			} else if (phase == 1) {
				if (lastAction == 2) {
					setState(22, 0);
				}

				handleNavigation();

				if (selectedLanguage != -1) {
					setState(3, 0);
				}

			} else if (phase == 2) {
				drawMenu(menuItems, menuLabels, 0, menuTitle, false, false);
			}

			break;

		// State 3: loads the chosen language's texts, saves the unfilled templates, builds the
		// localised commands and goes to the main menu.
		case 3: {
			if (phase == 0) {
				loadTexts(selectedLanguage);

				promptTemplate = texts[17];
				messageTemplate = texts[16];

				createCommands();
				setState(4, 0);
			}

			break;
		}

		// State 4: main menu. The option set depends on whether the SMS was already sent and
		// whether only a trial is offered.
		case 4: {
			if (phase == 0) {
				if (smsSent) {
					if (trialOnly) {
						menuItems = menuDemoOptions;
					} else {
						menuItems = menuFullOptions;
					}
				} else {
					menuItems = menuSmsOptions;
				}

				setSoftKeys(exitCommand, selectCommand);
			} else if (phase == 1) {
				if (lastAction == 2) {
					// Back returns to the language menu when there was a choice of language;
					// otherwise it quits.
					if (languageIndices.length > 1) {
						setState(2, 0);
					} else {
						setState(22, 0);
					}
				}

				handleNavigation();
			} else if (phase == 2) {
				String[] strings = texts;
				drawMenu(menuItems, strings, 4, null, false, false);
			}

			break;
		}

		// State 5: the SMS offer screen, whose title is the filled price template for SMS
		// profiles.
		case 5: {
			if (phase == 0) {
				fillSmsTemplate();

				if (profiles[selectedProfile][5].equals("SMS")) {
					menuTitle = texts[16];
				} else {
					menuTitle = null;
				}

				menuItems = menuProfileOptions;
				setSoftKeys(exitCommand, selectCommand);
			} else if (phase == 1) {
				if (lastAction == 2) {
					// Back returns to the country menu when there are several profiles, otherwise
					// to the trial notice or the main menu.
					if (profiles.length > 1) {
						setState(1, 0);
					} else if (trialOnly) {
						setState(10, 0);
					} else {
						setState(4, 0);
					}
				}

				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		// States 6 and 16 show a long text page by page: 16 shows texts[25], while 6 shows the
		// chosen profile's text for the current language.
		case 6:
		case 16: {
			if (phase == 0) {
				menuItems = null;

				if (currentState == 16) {
					menuTitle = texts[25];
				} else {
					fillTemplatePlaceholders();

					menuTitle = getBracketValue(languageCodes[selectedLanguage]);
				}

				// Wrapped to at most 1000 lines, then split into pages of linesPerPage lines.
				wrappedText = wrapText(menuTitle.toUpperCase(), textWidth, 1000);

				pageBreaks = new int[countPages(wrappedText, linesPerPage)];
				pageBreaks[0] = 0;

				lineStart = 0;
				pageIndex = 1;

				// Example: three pages give pageBreaks {0, a, b}, where a and b come from
				// findPageEnd; page 1 then shows characters 0 to a.
				if (pageBreaks.length > 1) {
					for (int i = 2; i <= pageBreaks.length; i++) {
						pageBreaks[i - 1] = findPageEnd(wrappedText, pageBreaks[i - 2], linesPerPage);
					}

					lineEnd = pageBreaks[1];
					setSoftKeys(nextCommand, exitCommand);
				} else {
					lineEnd = wrappedText.length();
					setSoftKeys(doneCommand, exitCommand);
				}

			} else if (phase == 1) {
				if (lastAction == 1) {
					// Just before advancing to the last page the soft key changes to done.
					if ((pageIndex == pageBreaks.length - 1) || (pageBreaks.length == 1)) {
						setSoftKeys(doneCommand, exitCommand);
					} else {
						setSoftKeys(nextCommand, exitCommand);
					}

					// Select on the last page (pageIndex equals the page count) leaves to the
					// screen that opened the text.
					if (pageIndex != pageBreaks.length) {
						pageIndex++;
					} else {
						if (currentState == 6) {
							setState(5, 0);
						} else {
							setState(4, 0);
						}
					}
				} else if (lastAction == 2) {
					// Back on the first page leaves; otherwise it steps back one page.
					if ((pageIndex <= 1) || (pageBreaks.length <= 1)) {
						if (currentState == 6) {
							setState(5, 0);
						} else {
							setState(4, 0);
						}
					} else {
						setSoftKeys(nextCommand, exitCommand);
					}

					pageIndex--;
				}

				// Recomputes the visible slice: page p shows pageBreaks[p - 1] up to
				// pageBreaks[p], and the last page runs to the end of the text.
				lineStart = 0;
				lineEnd = wrappedText.length();

				if (pageBreaks.length > 1) {
					if (pageIndex > 1) {
						lineStart = pageBreaks[pageIndex - 1];
					}
					if (pageIndex < pageBreaks.length) {
						lineEnd = pageBreaks[pageIndex];
					}
				}
			} else if (phase == 2) {
				drawMenu(null, null, 0, menuTitle, false, true);
				drawText(wrappedText.substring(lineStart, lineEnd), graphics, textWidth, screenWidth / 2, screenHeight / 2, 3);
			}

			break;
		}

		// State 7: waiting screen while the worker thread sends the SMS; no soft keys are offered.
		case 7: {
			if (phase == 0) {
				menuItems = null;
				menuTitle = texts[18];
				waitingForSms = false;

				prepareSms();

				setSoftKeys(null, null);
			} else {
				// Once run clears waitingForSms, the result decides between the sent screen (8)
				// and the failure screen (9).
				if (waitingForSms) {
					drawMenu(null, texts, 4, menuTitle, false, false);
				} else {
					if (smsSent) {
						setState(8, 0);
					} else {
						setState(9, 0);
					}
				}
			}

			break;
		}

		// States 8, 9, 10, 14 and 15 are simple menus: a title from texts and a few options
		// handled by handleNavigation.
		case 8: {
			if (phase == 0) {
				menuTitle = texts[19];
				menuItems = menuBackOnly;

				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		case 9: {
			if (phase == 0) {
				menuTitle = texts[20];
				menuItems = menuShowLanguages;

				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		// State 10: trial notice. It records the screen that was current, shows this canvas again,
		// and resets the translation and clip of the stored Graphics so drawing starts at the
		// canvas origin.
		case 10: {
			if (phase == 0) {
				menuTitle = texts[21];

				previousScreen = display.getCurrent();

				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}

				show();

				screenWidth = getWidth();
				screenHeight = getHeight();

				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				graphics.setClip(0, 0, screenWidth, screenHeight);

				if (demoActive) {
					setState(21, 0);
				} else {
					if (smsSent) {
						menuItems = menuNextOnly;
					} else {
						menuItems = menuLanguageOnly;
					}
				}

				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		// State 11: unlock code entry.
		case 11: {
			if (phase == 0) {
				unlockInput = "";
				menuItems = menuOkOnly;
				menuTitle = texts[22];

				setSoftKeys(exitCommand, selectCommand);
			} else if (phase == 1) {
				// Only the keys '0' to '9' are accepted, up to five digits; other keys are ignored
				// here.
				if ((lastKeyCode == 0) || (lastKeyCode < 48) || (lastKeyCode > 57) || (unlockInput.length() >= 5)) {
					// invalid key
				} else {
					// Turns the key's character code into its digit value, for example '7' (55)
					// gives 7.
					int numberKey = -(48 - lastKeyCode);

					unlockInput += "" + numberKey;
				}

				if (lastAction == 2) {
					if (trialOnly) {
						setState(10, 0);
					} else {
						setState(4, 0);
					}
				} else if (lastAction == 5) {
					if (unlockInput.length() > 0) {
						unlockInput = unlockInput.substring(0, unlockInput.length() - 1);
					}
				}

				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, true, false);
			}

			break;
		}

		case 12: {
			if (phase == 0) {
				menuItems = null;
				menuTitle = null;

				setSoftKeys(exitCommand, doneCommand);
			} else if (phase == 1) {
				if (lastAction == 2) {
					setState(4, 0);
				}
			} else if (phase == 2) {
				drawMenu(null, null, 0, null, true, false);
			}

			break;
		}

		// State 13 shows no screen: it checks the typed code and goes on to success (14) or
		// failure (15).
		case 13: {
			if (phase == 0) {
				unlocked = checkUnlockCode();

				if (unlocked) {
					setState(14, 0);
				} else {
					setState(15, 0);
				}
			}

			break;
		}

		case 14: {
			if (phase == 0) {
				menuTitle = texts[23];
				menuItems = menuSelectOnly;

				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				if (lastAction == 1) {
					launchGame();
				}

				handleNavigation();
			} else if (phase == 2) {
				// Drawing stops once the game has been started, so this screen does not paint over
				// the game's display.
				if (!GloftRF08.gameStarted) {
					drawMenu(menuItems, texts, 4, menuTitle, false, false);
				}
			}

			break;
		}

		case 15: {
			if (phase == 0) {
				menuTitle = texts[24];
				menuItems = menuUnlockOptions;

				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		// State 17: demo offer. When the SMS was already sent the game starts at once.
		case 17: {
			if (phase == 0) {
				menuItems = null;

				fillDemoTime();

				menuTitle = texts[26];

				if (smsSent) {
					launchGame();
				}

				setSoftKeys(nextCommand, exitCommand);
			} else if (phase == 1) {
				if (lastAction == 1) {
					launchGame();
				} else if (lastAction == 2) {
					if (demoActive) {
						setState(21, 0);
					} else {
						setState(4, 0);
					}
				}
			} else if (phase == 2) {
				if (!smsSent && !GloftRF08.gameStarted) {
					drawMenu(null, texts, 4, menuTitle, false, false);
				}
			}

			break;
		}

		// State 19 only raises the request; run then opens the URL.
		case 19:
			if ((phase == 0) && (fullVersionUrl != null)) {
				sendRequested = true;
			}

			break;

		// State 20: confirmation before sending, with a title and a next target chosen by the
		// profile's transport.
		case 20: {
			if (phase == 0) {
				if (profiles[selectedProfile][5].equals("SMS")) {
					menuTitle = texts[27];
				} else if (profiles[selectedProfile][5].equals("WAP")) {
					menuTitle = texts[28];
				}

				setSoftKeys(exitCommand, nextCommand);
			} else if (phase == 1) {
				if (lastAction == 1) {
					if (profiles[selectedProfile][5].equals("SMS")) {
						setState(7, 0);
					} else if (profiles[selectedProfile][5].equals("WAP")) {
						setState(19, 0);
					}
				} else if (lastAction == 2) {
					setState(5, 0);
				}
			} else if (phase == 2) {
				drawMenu(null, null, 0, menuTitle, false, false);
			}

			break;
		}

		// State 21: fallback when the properties are invalid or in demo mode. It forces the first
		// language, reloads its texts and sets a 5000 ms demo, which fillDemoTime shows as 5.
		case 21: {
			if (phase == 0) {
				demoActive = true;
				selectedLanguage = 0;

				if (trialOnly) {
					menuTitle = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@STUDIO.EXAMPLE. TO PLAY THE DEMO AGAIN, RESTART THE APPLICATION";
					menuItems = menuCloseOnly;
				} else {
					menuTitle = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@STUDIO.EXAMPLE. YOU CAN STILL ENJOY THE DEMO";
					menuItems = menuDemoNotice;
				}

				loadTexts(selectedLanguage);

				demoTime = 5000;

				fillDemoTime();
				createCommands();
				setSoftKeys(null, selectCommand);
			} else if (phase == 1) {
				handleNavigation();
			} else if (phase == 2) {
				drawMenu(menuItems, texts, 4, menuTitle, false, false);
			}

			break;
		}

		// State 22 closes the application.
		case 22: {
			if (phase == 0) {
				quit();
			}

			break;
		}
		default:
		}

		// Each call consumes the pending action, so a repaint without new input does not repeat
		// it.
		lastAction = 0;
	}

	/**
	 * Applies the pending action to the current menu: select chooses a country, a language or an
	 * option, and up and down move the cursor and the scroll window.
	 */
	private void handleNavigation() {
		if (lastAction != 0) {
			switch (lastAction) {
			case 1:
				switch (currentState) {
				case 1:
					selectedProfile = findProfileByName(menuLabels[cursorIndex]);
					break;

				case 2:
					selectedLanguage = menuItems[cursorIndex];

					// The "Show All" row carries the value languageCodes.length; choosing it
					// re-enters state 2 instead of selecting a language.
					if (selectedLanguage == languageCodes.length) {
						selectedLanguage = -1;
						showAllLanguages = true;
						setState(2, 0);
						break;
					}

					writeRecord("rmsLanguage", String.valueOf(selectedLanguage));
					break;

				default:
					// For ordinary menus the row value is an option number, mapped to its next
					// state.
					selectedOption = menuItems[cursorIndex];

					setState(nextStateByOption[selectedOption], 0);
					break;
				}

				break;

			case 3:
				if (cursorIndex > 0) {
					cursorIndex--;

					if (cursorIndex < scrollOffset) {
						scrollOffset--;
					}
				}
				break;

			case 4:
				if (cursorIndex < menuItems.length - 1) {
					cursorIndex++;

					// Example: cursor on row 3 with offset 0, down moves to row 4 > 3, so the
					// offset becomes 1 and rows 1 to 4 are shown.
					if (cursorIndex > (maxVisibleItems - 1) + scrollOffset) {
						scrollOffset++;
					}
				}
				break;
			}
		}
	}

	/**
	 * Marks the game as started, frees the wrapper's images, puts the saved game screen back and
	 * calls the MIDlet's startApp; unless an unlock is stored, demoTime is passed to
	 * DemoTimer.start.
	 */
	private void launchGame() {
		GloftRF08.gameStarted = true;

		unloadImages();

		if (previousScreen != null) {
			display.setCurrent(previousScreen);
		}

		try {
			GloftRF08.instance.startApp();
			logMessage("Wrapped GAME Started!");
		} catch (MIDletStateChangeException e) {
		}

		if (isUnlockedStored()) {
			return;
		}

		DemoTimer.start(demoTime);
	}

	/**
	 * Rebuilds texts[16] from the saved template, replacing its first "$" with profile fields 8
	 * and 4 joined by a space; for example "Send $ now" with fields "A" and "B" becomes "Send A B
	 * now".
	 */
	private void fillSmsTemplate() {
		texts[16] = messageTemplate;

		String promptText = texts[16];

		int startIndex = promptText.indexOf("$");

		if (startIndex != -1) {
			String firstPart = promptText.substring(0, startIndex);

			firstPart = firstPart + profiles[selectedProfile][8] + " " + profiles[selectedProfile][4];

			String secondPart = promptText.substring(startIndex + "$".length(), promptText.length());

			String finalText = firstPart + secondPart;
			texts[16] = finalText;
		}
	}

	/**
	 * Rebuilds texts[17] from the saved template, replacing the first "$1" with fields 8 and 4,
	 * "$2" with fields 6 and 4, "$3" with field 7 and "$4" with templateValue, in that order.
	 */
	private void fillTemplatePlaceholders() {
		texts[17] = promptTemplate;

		String promptText = texts[17];

		int placeholderStart = promptText.indexOf("$1");

		if (placeholderStart != -1) {
			String firstPart = promptText.substring(0, placeholderStart);
			firstPart = firstPart + profiles[selectedProfile][8] + " " + profiles[selectedProfile][4];

			String secondPart = promptText.substring(placeholderStart + "$1".length(), promptText.length());
			promptText = firstPart + secondPart;
		}

		placeholderStart = promptText.indexOf("$2");

		if (placeholderStart != -1) {
			String firstPart = promptText.substring(0, placeholderStart);
			firstPart = firstPart + profiles[selectedProfile][6] + " " + profiles[selectedProfile][4];

			String secondPart = promptText.substring(placeholderStart + "$2".length(), promptText.length());
			promptText = firstPart + secondPart;
		}

		placeholderStart = promptText.indexOf("$3");

		if (placeholderStart != -1) {
			String firstPart = promptText.substring(0, placeholderStart);
			firstPart = firstPart + profiles[selectedProfile][7];

			String secondPart = promptText.substring(placeholderStart + "$3".length(), promptText.length());
			promptText = firstPart + secondPart;
		}

		placeholderStart = promptText.indexOf("$4");

		if (placeholderStart != -1) {
			String firstPart = promptText.substring(0, placeholderStart);
			firstPart = firstPart + templateValue;

			String secondPart = promptText.substring(placeholderStart + "$4".length(), promptText.length());
			promptText = firstPart + secondPart;
		}

		texts[17] = promptText;
	}

	/**
	 * Each pass replaces the first remaining '$' in texts[26] with the demo length in seconds, so
	 * up to nine placeholders are filled; 5000 ms gives "5".
	 */
	private void fillDemoTime() {
		for (int i = 0; i < languageCodes.length; i++) {
			String demoText = texts[26];

			int placeholderStart = demoText.indexOf('$');

			if (placeholderStart != -1) {
				String firstPart = demoText.substring(0, placeholderStart);
				firstPart = firstPart + (demoTime / 1000);

				String secondPart = demoText.substring(placeholderStart + 1, demoText.length());
				demoText = firstPart + secondPart;

				texts[26] = demoText;
			}
		}
	}

	/**
	 * Country names in profile order, so a menu row index equals the profile index.
	 */
	private String[] getCountryNames() {
		String[] countryNames = new String[profiles.length];

		for (int i = 0; i < countryNames.length; i++) {
			countryNames[i] = profiles[i][2];
		}

		return countryNames;
	}

	/**
	 * Splits on ';' and keeps only terminated items: "A;B;" gives {"A", "B"}, while "A;B" gives
	 * only {"A"}.
	 */
	private String[] splitList(String inputString) {
		String[] items = null;
		Vector tempVector = new Vector();
		int start = 0;
		int end;

		while (start < inputString.length()) {
			end = inputString.indexOf(';', start);

			if (end != -1) {
				tempVector.addElement(inputString.substring(start, end));
				start = end + 1;
			} else {
				start = inputString.length();
			}
		}

		items = new String[tempVector.size()];
		tempVector.copyInto(items);

		return items;
	}

	/**
	 * Returns the first profile whose country name equals the argument, or 0 when none does.
	 */
	private int findProfileByName(String countryName) {
		for (int i = 0; i < profiles.length; i++) {
			if (countryName.equals(profiles[i][2])) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Collects the codes inside brackets in field 11; for example "[EN]Hi[IT]Ciao" gives {"EN",
	 * "IT"}.
	 */
	private String[] parseBracketItems(int profileIndex) {
		String[] languages = null;
		Vector tempVector = new Vector();
		int startPos = 0;

		String bracketString = profiles[profileIndex][11];

		while (startPos < bracketString.length()) {
			int openBracket = bracketString.indexOf('[', startPos);

			if (openBracket != -1) {
				int closeBracket = bracketString.indexOf("]", openBracket);
				tempVector.addElement(bracketString.substring(openBracket + 1, closeBracket));
				startPos = openBracket + 1;
			} else {
				startPos = bracketString.length();
			}
		}

		languages = new String[tempVector.size()];
		tempVector.copyInto(languages);

		return languages;
	}

	/**
	 * Union of all profiles' language codes in first-seen order without duplicates, turned into
	 * indices of languageCodes.
	 */
	private int[] getAvailableLanguages() {
		Vector languagesVector = new Vector();
		String[] currentProfileLangs = null;

		for (int i = 0; i < profiles.length; i++) {
			currentProfileLangs = parseBracketItems(i);

			for (int j = 0; j < currentProfileLangs.length; j++) {
				String lang = currentProfileLangs[j];

				if (languagesVector.size() == 0) {
					languagesVector.addElement(lang);
				} else {
					boolean found = false;
					for (int k = 0; (found == false) && (k < languagesVector.size()); k++) {
						if (lang.equals(languagesVector.elementAt(k))) {
							found = true;
						}
					}

					if (!found) {
						languagesVector.addElement(lang);
					}
				}
			}
		}

		String[] languages = new String[languagesVector.size()];
		languagesVector.copyInto(languages);

		return mapLanguageIndices(languages);
	}

	/**
	 * Maps codes to languageCodes positions and drops unknown ones: {"IT", "XX", "EN"} gives {1,
	 * 0}.
	 */
	private int[] mapLanguageIndices(String[] availableLanguages) {
		int[] indices = new int[availableLanguages.length];

		for (int i = 0; i < indices.length; i++) {
			indices[i] = -1;
		}

		int validCount = 0;

		for (int i = 0; i < availableLanguages.length; i++) {
			for (int j = 0; j < languageCodes.length; j++) {
				if (availableLanguages[i].equals(languageCodes[j])) {
					indices[i] = j;
				}
			}

			if (indices[i] != -1) {
				validCount++;
			}
		}

		int[] validIndices = new int[validCount];
		int index = 0;

		for (int i = 0; i < indices.length; i++) {
			if (indices[i] != -1) {
				validIndices[index] = indices[i];
				index++;
			}
		}

		return validIndices;
	}

	/**
	 * Text following "[code]" in the selected profile's field 11, up to the next '[' or the end;
	 * "[EN]Hi[IT]Ciao" with "EN" gives "Hi".
	 */
	private String getBracketValue(String languageCode) {
		String value = "";

		String searchKey = "[" + languageCode + "]";
		int startIndex = profiles[selectedProfile][11].indexOf(searchKey) + searchKey.length();
		int endIndex = profiles[selectedProfile][11].indexOf("[", startIndex);

		if (endIndex == -1) {
			endIndex = profiles[selectedProfile][11].length();
		}

		value = profiles[selectedProfile][11].substring(startIndex, endIndex);

		return value;
	}

	/**
	 * Stored SMS code, or "" when none has been saved yet.
	 */
	private String readSmsCode() {
		String smsCode = readRecord("rmsCode");

		if (smsCode != null) {
			return smsCode;
		}

		return "";
	}

	/**
	 * nextDouble lies in [0, 1), so (1000, 9999) yields an integer from 1000 to 9999 as a string.
	 */
	private String randomNumber(int min, int max) {
		Random random = new Random();
		return String.valueOf((int) (random.nextDouble() * (max - min + 1) + min));
	}

	/**
	 * True once an unlock has been stored or the game has been started in this session.
	 */
	public static boolean isAccessGranted() {
		return isUnlockedStored() || GloftRF08.gameStarted;
	}

	private static boolean isUnlockedStored() {
		String unlockedStatus = readRecord("rmsUnlocked");

		if (unlockedStatus != null) {
			if (unlockedStatus.equals("1")) {
				return true;
			}
		}

		return false;
	}

	private boolean hasWapProfile() {
		boolean hasWapProfile = false;

		for (int i = 0; (hasWapProfile == false) && (i < profiles.length); i++) {
			if (profiles[i][5].equals("WAP")) {
				hasWapProfile = true;
			}
		}

		return hasWapProfile;
	}

	/**
	 * The typed digits must equal the decimal form of the SMS code XOR a fixed constant; a match
	 * is stored under rmsUnlocked so later launches skip the demo timer.
	 */
	private boolean checkUnlockCode() {
		if (unlockInput.equals(String.valueOf(Integer.parseInt(smsCode) ^ 0xd0a4))) {
			writeRecord("rmsUnlocked", "1");
			return true;
		}

		return false;
	}

	private boolean isSmsSent() {
		String smsSentStatus = readRecord("rmsSMS");

		if (smsSentStatus != null) {
			if (smsSentStatus.equals("1")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills the rectangle row by row with a vertical gradient that goes from startColor at the top
	 * to endColor at mid-screen and back toward startColor below it; rows are clipped to the
	 * screen.
	 */
	private void drawGradientBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {

		int r = startColor >> 16;
		int g2 = (startColor >> 8) & 255;
		int b = startColor & 255;

		int r1 = endColor >> 16;
		int g1 = (endColor >> 8) & 255;
		int b1 = endColor & 255;

		if (y + height > screenHeight) {
			height = screenHeight - y;
		}

		if (x + width > screenWidth) {
			width = screenWidth - x;
		}

		int col = 0;

		int index = 0;

		int incR = r1 - r;
		int incG = g1 - g2;
		int incB = b1 - b;

		int currentR = r;
		int currentG = g2;
		int currentB = b;

		col = 0;

		for (index = y; index < y + height; index++) {
			// Example: with height 320 (half 160), row 80 is halfway between the two colours, row
			// 160 is endColor, and row 240 moves back halfway toward startColor.
			if (index < screenHeight >> 1) {
				col = index;
			} else if (index == screenHeight >> 1) {
				col = 0;

				currentR = r1;
				currentG = g1;
				currentB = b1;
			} else {
				col = (screenHeight >> 1) - index;
			}

			g.setColor(currentR + ((incR * col) / (screenHeight >> 1)), currentG + ((incG * col) / (screenHeight >> 1)), currentB + ((incB * col) / (screenHeight >> 1)));
			g.drawLine(x, index, x + width, index);
		}
	}

	/**
	 * Draws one text line anchored at its top centre, with an orange bar across the full width
	 * behind it when selected.
	 */
	private void drawLabel(String text, int x, int y, boolean selected) {
		if (selected) {
			graphics.setColor(0xFF6D20);
			graphics.fillRect(0, y, screenWidth, fontHeight + 1);
		}

		drawWrappedText(text, graphics, screenWidth, x, y, 17, 1);
	}

	/**
	 * Lays out the logo, title, code input and visible menu rows in a column: their heights are
	 * added up, and the remaining height is shared into padding + 1 equal gaps. viewMode puts the
	 * column at the top and leaves out the title.
	 */
	private void drawMenu(int[] indices, String[] items, int itemsOffset, String title, boolean inputMode, boolean viewMode) {
		int totalHeight = 0;
		int padding = 0;
		int titleLines = 3;

		// The same logo condition decides the layout height and the drawing below, so the two must
		// stay in step.
		if ((logoImage != null) && (!inputMode) && ((screenHeight > 150) || (currentState == 4)) && (currentState != 6) && (currentState != 16)) {
			totalHeight = totalHeight + logoImage.getHeight();
			padding++;
		}

		if ((title != null) && (title.length() > 0) && (!viewMode)) {
			if ((currentState == 1) || (currentState == 2)) {
				titleLines = 1;
			}

			totalHeight = totalHeight + (fontHeight + 2) * titleLines;
			padding++;
		}

		if (inputMode) {
			totalHeight = totalHeight + (fontHeight + 2);
			padding++;
		}

		if (indices != null) {
			if (indices.length > maxVisibleItems) {
				totalHeight = totalHeight + maxVisibleItems * (fontHeight + 2);
			} else {
				totalHeight = totalHeight + indices.length * (fontHeight + 2);
			}

			padding++;
		}

		// Example: height 320 with a 60-pixel logo, a 3-line title (36 px) and 3 rows (36 px)
		// leaves 188 px over 4 gaps of 47.
		int verticalGap = (screenHeight - totalHeight) / (padding + 1);

		drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 0x03141C, 0x0088D7);

		int currentY;
		if (!viewMode) {
			currentY = verticalGap;
		} else {
			currentY = 5;
		}

		if ((logoImage != null) && (!inputMode) && ((screenHeight > 150) || (currentState == 4)) && (currentState != 6) && (currentState != 16)) {
			graphics.drawImage(logoImage, screenWidth / 2, currentY, 17);
			currentY = currentY + logoImage.getHeight() + verticalGap;
		}

		if ((title != null) && (!viewMode)) {
			drawWrappedText(title, graphics, screenWidth, screenWidth / 2, currentY, 17, linesPerPage);

			currentY = currentY + ((fontHeight + 2) * titleLines) + verticalGap;
		}

		if (inputMode) {
			drawLabel(unlockInput, screenWidth / 2, currentY, true);
			currentY = currentY + (fontHeight + 2) + verticalGap;
		}

		selectedItemY = currentY;

		if (indices != null) {
			if (scrollOffset > 0) {
				graphics.drawImage(arrowUpImage, screenWidth / 2, (int) (currentY - arrowUpImage.getHeight() * 1.5), 17);
			}

			int endIndex;

			// Shows at most maxVisibleItems rows starting at scrollOffset; the arrows show that
			// more rows lie above or below.
			if (maxVisibleItems <= indices.length) {
				endIndex = scrollOffset + maxVisibleItems;
			} else {
				endIndex = indices.length;
			}

			for (int i = scrollOffset; i < endIndex; i++) {
				if (i == cursorIndex) {
					// Label index is the row value plus itemsOffset, so with offset 4 option n
					// shows texts[n + 4].
					drawLabel(items[indices[i] + itemsOffset], screenWidth / 2, currentY, true);
				} else {
					drawLabel(items[indices[i] + itemsOffset], screenWidth / 2, currentY, false);
				}

				currentY = currentY + fontHeight + 3;
			}

			if (maxVisibleItems + scrollOffset < indices.length) {
				graphics.drawImage(arrowDownImage, screenWidth / 2, (currentY + (arrowDownImage.getHeight() / 2)), 17);
			}
		}
	}

	/**
	 * Draws with a limit of 1000 lines, so the text is not cut off.
	 */
	private static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
		drawWrappedText(text, g, width, x, y, anchor, 1000);
	}

	/**
	 * Upper-cases and wraps the text, measures each line in one pass, then draws glyphs from the
	 * font sheet. The anchor bits follow the Graphics constants: 32 bottom and 2 vertical centre
	 * shift the block up, 8 right and 1 horizontal centre shift each line left.
	 */
	private static void drawWrappedText(String text, Graphics g, int width, int x, int y, int anchor, int maxLines) {
		String wrappedText = wrapText(text.toUpperCase(), width, maxLines);

		lineWidths[0] = 0;
		maxLineWidth = 0;

		int lineIndex = 0;
		int textLength = wrappedText.length();

		// measure every line; a backslash escapes the next character, "\N" breaks the line
		for (int i = 0; i < textLength; i++) {
			char currentChar = wrappedText.charAt(i);

			boolean isNewline = (currentChar == '\n') && (lineIndex < 1000);

			if (currentChar == '\\') {
				i++;

				if (wrappedText.charAt(i) == 'N') {
					isNewline = true;
				}
			}

			if (isNewline) {
				// Subtracting -1 adds one pixel to the finished line's width.
				lineWidths[lineIndex] -= -1;

				if (lineWidths[lineIndex] > maxLineWidth) {
					maxLineWidth = lineWidths[lineIndex];
				}

				lineIndex++;
				lineWidths[lineIndex] = 0;
			} else {
				if (!((currentChar == 0) || (currentChar == 1))) {
					lineWidths[lineIndex] += getGlyphValue(currentChar, 2) - 1;
				}
			}
		}

		lineWidths[lineIndex] -= -1;

		if (lineWidths[lineIndex] > maxLineWidth) {
			maxLineWidth = lineWidths[lineIndex];
		}

		// Example: 3 lines with fontHeight 10 give 3 * 10 + 2 * 2 = 34 pixels.
		textBlockWidth = (lineIndex + 1) * fontHeight + (lineIndex * 2);

		if (!skipDraw) {
			int currentY = y + (2 * lineIndex) / 2;
			int currentLine = 0;

			if ((anchor & 32) != 0) {
				currentY = currentY - textBlockWidth;
			} else if ((anchor & 2) != 0) {
				currentY = currentY - (textBlockWidth >> 1);
			}

			int currentX = x;
			int isFirstChar = 1;

			for (int i = 0; i < textLength; i++) {
				char currentChar = wrappedText.charAt(i);

				if (isFirstChar == 1) {
					currentX = x;

					// Each line's start x is recomputed from its own measured width, so centred
					// lines of different lengths each stay centred.
					if ((anchor & 8) != 0) {
						currentX -= lineWidths[currentLine];
					} else if ((anchor & 1) != 0) {
						currentX -= lineWidths[currentLine] >> 1;
					}

					isFirstChar = 0;
				}

				boolean isNewline = (currentChar == '\n') && (currentLine < 1000);

				if (currentChar == '\\') {
					i++;

					if (wrappedText.charAt(i) == 'N') {
						isNewline = true;
					}
				}

				if (isNewline) {
					currentY += fontHeight + 2;
					currentLine++;
					isFirstChar = 1;
				} else {
					// Copies the glyph's rectangle from the font sheet; each glyph advances by its
					// width minus one, the same rule used when measuring.
					graphics.drawRegion(fontImages[0], getGlyphValue(currentChar, 0), getGlyphValue(currentChar, 1), getGlyphValue(currentChar, 2), getGlyphValue(currentChar, 3), 0,
							currentX, currentY, 20);

					currentX = currentX + getGlyphValue(currentChar, 2) - 1;
				}
			}
		} else {
			skipDraw = false;
		}
	}

	/**
	 * Joins the lines from computeLineBreaks with '\n', trimming spaces at each break, and stops
	 * once maxLines lines have been produced.
	 */
	private static String wrapText(String inputText, int lineWidth, int maxLines) {
		String wrappedText = "";

		int lineCount = 0;
		int startPos = 0;

		short[] wrapResult = computeLineBreaks(inputText, lineWidth, 0);

		// wrapResult[0] is the line count and wrapResult[2i + 1] the end index of line i.
		for (int i = 0; i < wrapResult[0]; i++) {
			if (startPos != 0) {
				lineCount++;
				wrappedText = wrappedText.trim();

				if (lineCount >= maxLines) {
					return wrappedText;
				}

				wrappedText = wrappedText + "\n";
			}

			wrappedText = wrappedText + inputText.substring(startPos, (int) wrapResult[(i << 1) + 1]);
			startPos = wrapResult[(i << 1) + 1];

			// A '\n' that ended a line is skipped, so it does not start the next line again.
			if (inputText.length() != startPos) {
				if (inputText.charAt((wrapResult[(i << 1) + 1])) == '\n') {
					startPos++;
				}
			}
		}

		return wrappedText;
	}

	// returns the line count in [0], then (end index, width) pairs per line
	private static short[] computeLineBreaks(String text, int maxWidth, int startX) {
		int textLength = text.length();
		short wrapIndex = 1;
		short lineWidth = 0;
		short lineHeight = 0;
		// Greedy word wrap: letters add their glyph width minus one and spaces their full width.
		// When a word overflows after a space, the line ends just after that space and scanning
		// restarts there.
		int lastSpaceVisible = 0;
		short currentLineWidth2 = 0;

		char[] chars = text.toCharArray();

		for (int i = 0; i < textLength; i++) {
			if (chars[i] == ' ') {
				lineWidth += getGlyphValue(chars[i], 2);
				// Despite its name, lineHeight holds the index of the last space seen;
				// currentLineWidth2 holds the width of the word since that space.
				lineHeight = (short) i;
				lastSpaceVisible = 1;
				currentLineWidth2 = 0;

				// A space that itself overflows ends the line after the whole run of spaces.
				if (lineWidth > maxWidth) {
					lastSpaceVisible = 0;

					int j;
					for (j = lineHeight; (j >= 0) && (chars[j] == ' '); j--) {
						lineWidth -= getGlyphValue(' ', 2);
					}

					for (j = lineHeight; (j < textLength) && (chars[j] == ' '); j++) {
					}

					i = --j;

					wrapBuffer[wrapIndex++] = (short) (j + 1);
					wrapBuffer[wrapIndex++] = (short) (lineWidth - currentLineWidth2);

					lineWidth = 0;
				}
			} else if (chars[i] == '\n') {
				wrapBuffer[wrapIndex++] = (short) i;
				wrapBuffer[wrapIndex++] = (short) lineWidth;

				lineWidth = 0;
				currentLineWidth2 = 0;
			} else {
				int charWidth = getGlyphValue(chars[i], 2) - 1;

				currentLineWidth2 += charWidth;
				lineWidth += charWidth;

				// A word wider than the line with no earlier space is not broken; the line simply
				// grows.
				if ((lineWidth > maxWidth) && (lastSpaceVisible != 0)) {
					lastSpaceVisible = 0;

					int k;
					for (k = lineHeight; (k >= 0) && (chars[k] == ' '); k--) {
						lineWidth -= getGlyphValue(' ', 2);
					}

					wrapBuffer[wrapIndex++] = (short) (lineHeight + 1);
					wrapBuffer[wrapIndex++] = (short) (lineWidth - currentLineWidth2);

					lineWidth = 0;
					i = lineHeight;
				}
			}
		}

		// The unfinished last line is added; with two lines wrapIndex ends at 5, so the count
		// stored is 5 / 2 = 2.
		if (lineWidth != 0) {
			wrapBuffer[wrapIndex++] = (short) textLength;
			wrapBuffer[wrapIndex++] = (short) lineWidth;
		}

		wrapBuffer[0] = (short) (wrapIndex / 2);

		return wrapBuffer;
	}

	/**
	 * Reads one byte of a glyph entry (0 x, 1 y, 2 width, 3 height) as unsigned; a character code
	 * outside the table falls back to the entry at byte 144, which belongs to character code 36.
	 */
	private static int getGlyphValue(int charCode, int infoIndex) {
		try {
			return 255 & glyphData[(charCode << 2) + infoIndex];
		} catch (Exception e) {
			return 255 & glyphData[144 + infoIndex];
		}
	}

	/**
	 * Counts pages of linesPerPage lines; for example 25 lines at 10 per page give 3 pages.
	 */
	private int countPages(String text, int linesPerPage) {
		int pageCount = 1;
		int charIndex = 0;
		int lineCount = 1;

		while (charIndex < text.length()) {
			int newlineIndex = text.indexOf('\n', charIndex);

			if (newlineIndex != -1) {
				charIndex = newlineIndex + 1;
				lineCount++;
			} else {
				charIndex = text.length();
			}

			if (lineCount > linesPerPage) {
				lineCount = 1;
				pageCount++;
			}
		}

		return pageCount;
	}

	private int findPageEnd(String text, int startIndex, int linesPerPage) {
		int charIndex = startIndex;
		int newlineIndex = 0;
		int lastNewline = 0;
		int lineCount = 1;

		while ((lineCount <= linesPerPage) && (newlineIndex != -1)) {
			newlineIndex = text.indexOf('\n', charIndex);

			if (newlineIndex != -1) {
				lastNewline = newlineIndex;
				charIndex = newlineIndex + 1;
				lineCount++;
			} else {
				lastNewline = text.length();
			}
		}

		return lastNewline + 1;
	}

	/**
	 * Adds the value followed by a space; null values are skipped.
	 */
	private void appendToSmsBody(String value) {
		if (value != null) {
			smsBody = smsBody + value + " ";
		}
	}

	/**
	 * Builds the space-separated SMS body (optional profile prefix, fixed keywords, game code, SMS
	 * code, phone model and language code), then raises the flags that state 7 and run wait for.
	 */
	private void prepareSms() {
		smsBody = "";

		if (!profiles[selectedProfile][9].equals("")) {
			appendToSmsBody(profiles[selectedProfile][9]);
		}

		appendToSmsBody("UNLOCK");
		appendToSmsBody("V003");
		appendToSmsBody(gameCode);
		appendToSmsBody(smsCode);
		appendToSmsBody(phoneModel);
		appendToSmsBody(languageCodes[selectedLanguage]);

		smsBody = smsBody.trim();

		try {
			// When a class with this name can be loaded, the message counts as sent before any
			// network attempt.
			Class debugEmulator = Class.forName("emulator.GLEmulator");

			if (debugEmulator != null) {
				smsSent = true;
			}
		} catch (Exception e) {
		}

		waitingForSms = true;
		sendRequested = true;
	}

	// little-endian unsigned 16-bit value
	private static int readUnsignedShort(byte[] data) {
		// Advances readPosition by two.
		return (data[readPosition++] & 0xFF) + ((data[readPosition++] & 0xFF) << 8);
	}

	/**
	 * Reads the profiles resource as UTF-8 and splits it on '\n'; text after the last newline is
	 * not returned, so the file must end with a newline. Returns null on a read or decode error.
	 */
	private String[] loadProfiles() {
		readPosition = 0;

		InputStream inputStream = getClass().getResourceAsStream("/profiles");
		byte[] buffer = null;

		try {
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}

		String content = null;
		try {
			content = new String(buffer, 0, buffer.length, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Vector lines = new Vector();
		String line = "";

		for (int i = 0; i < content.length(); i++) {
			char currentChar = content.charAt(i);

			if (currentChar == '\n') {
				lines.addElement(line);
				line = "";
			} else {
				line = line + "" + currentChar;
			}
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	/**
	 * Missing images are left null; drawMenu leaves out a null logo.
	 */
	public void loadImages() {
		logMessage("Loading Images...");

		logoImage = loadImage("/smsWrapperLogo.png");
		arrowUpImage = loadImage("/arrow_up.png");
		arrowDownImage = loadImage("/arrow_down.png");

		logMessage("Loading Images OK!");
	}

	/**
	 * Loads the font sheet and its descriptor: a leading u16 (the highest character code) sizes
	 * glyphData, and each entry that follows is a u16 code plus four bytes copied to code * 4.
	 */
	public void loadFonts() {
		logMessage("Loading Fonts...");

		fontImages = new Image[1];

		fontImages[0] = loadImage("/smsWrapperFonts.png");

		InputStream inputStream = getClass().getResourceAsStream("/smsWrapperDesc.bin");
		byte[] fontDescData = null;

		try {
			fontDescData = new byte[inputStream.available()];
			inputStream.read(fontDescData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}

		readPosition = 0;

		int glyphCount = readUnsignedShort(fontDescData) + 1;
		glyphData = new byte[glyphCount * 4];

		// Example: a 2-byte header and 40 six-byte entries make 242 bytes, and 242 / 6 = 40
		// entries.
		int totalEntries = fontDescData.length / 6;

		for (int i = 0; i < totalEntries; i++) {
			int index = readUnsignedShort(fontDescData) << 2;

			System.arraycopy(fontDescData, readPosition, glyphData, index, 4);
			readPosition += 4;
		}

		// height entry of the space glyph
		fontHeight = glyphData[131];

		logMessage("Loading Fonts OK!");
	}

	/**
	 * Parses the text resource: each language block starts with a u16 block length, so earlier
	 * blocks are skipped by reading it and jumping ahead. The chosen block holds the content
	 * length and UTF-8 bytes, 2 bytes that are skipped, a u16 string count and the end offsets of
	 * all strings but the last.
	 */
	private void loadTexts(int languageIndex) {
		readPosition = 0;

		InputStream inputStream = getClass().getResourceAsStream("/smsWrapperTexts");
		byte[] dataBuffer = null;

		try {
			dataBuffer = new byte[inputStream.available()];
			inputStream.read(dataBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}

		int index;
		for (index = 0; index < languageIndex; index++) {
			int skipAmount = readUnsignedShort(dataBuffer) + 0;
			readPosition += skipAmount;
		}

		// Block length of the chosen language, which the parser does not need.
		readUnsignedShort(dataBuffer);

		int contentLength = readUnsignedShort(dataBuffer) + 0;

		byte[] textData = new byte[contentLength];
		System.arraycopy(dataBuffer, readPosition, textData, 0, contentLength);
		readPosition += textData.length;

		readPosition += 2;

		int textCount = (dataBuffer[readPosition++] & 0xFF) | ((dataBuffer[readPosition++] & 0xFF) << 8);
		texts = new String[textCount];
		textOffsets = new short[textCount];

		for (int i = 0; i < textCount - 1; i++) {
			textOffsets[i] = (short) ((dataBuffer[readPosition++] & 0xFF) + ((dataBuffer[readPosition++] & 0xFF) << 8));
		}

		// The last string ends at the content end; for example offsets {5, 9} with length 12 give
		// strings [0,5), [5,9) and [9,12).
		textOffsets[textCount - 1] = (short) contentLength;

		int textIndex = 0;

		for (int i = 0; i < textCount; i++) {
			textIndex = (i != 0 ? (textOffsets[i - 1] & 65535) : 0);
			int textLength = (textOffsets[i] & 65535) - textIndex;

			// Zero-length strings stay null in texts.
			if (textLength != 0) {
				try {
					texts[i] = new String(textData, textIndex, textLength, "UTF-8");
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	private Image loadImage(String filePath) {
		Image image = null;

		try {
			image = Image.createImage(filePath);
		} catch (Exception e) {
		}

		return image;
	}

	/**
	 * Each name is its own RecordStore holding at most record 1; returns that record as a string,
	 * or null when the store is empty or an error occurs. Opening creates the store if needed.
	 */
	public static String readRecord(String recordName) {
		RecordStore recordStore = null;
		String result = null;

		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			if (recordStore.getNumRecords() >= 1) {
				byte[] data = recordStore.getRecord(1);
				result = new String(data);
			}
		} catch (Exception e) {
		}

		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		logMessage("RecordStore Loaded: " + recordName);
		return result;
	}

	/**
	 * Stores the value as record 1 of the named store, replacing the record if one exists and
	 * adding it otherwise; errors are ignored.
	 */
	public static void writeRecord(String recordName, String data) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			byte[] dataBytes = data.getBytes();

			if (recordStore.getNumRecords() >= 1) {
				recordStore.setRecord(1, dataBytes, 0, dataBytes.length);
			} else {
				recordStore.addRecord(dataBytes, 0, dataBytes.length);
			}

		} catch (Exception e) {
		}

		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		logMessage("RecordStore Saved: " + recordName);
	}
}
