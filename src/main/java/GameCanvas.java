/*
 * Runs the whole game on one canvas. run() plays the splash sequence, loads strings, images and
 * subsystems behind a progress bar, builds every menu Screen, and then hands over to gameLoop
 * until quit is set. Key presses are either deferred through keyCode, gameAction and pendingKey to
 * the current Screen in gameLoop, or passed straight to Battle while a battle runs with no screen
 * shown. The integer state chooses what paint draws and which one-shot transition gameLoop
 * performs, and Screens report selections back through handleCommand, keyed by Screen id. Party,
 * gear, unlocks and scores live in static fields that saveGame and loadGame copy to and from
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the body of the game thread, while paint, keyPressed, keyReleased and hideNotify are
 * called by the MIDP platform and share the fields below with it.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	//Game constants
	public static final byte MAX_EQUIP_ITEMS  = 4,
	                         MAX_RECORDS      = 5;

	//Executing references
	private Main    midlet;
	/**
	 * Set in run() before the first repaintNow, because every static helper that repaints goes
	 * through this reference.
	 */
	private static GameCanvas instance;
	public static Thread gameThread;

	/**
	 * Replaced at the start of every paint call; drawBox, drawParty and drawLevelUp draw through
	 * it, so they only work while a paint is in progress.
	 */
	static Graphics graphics;

	//Ingame references
	private Battle battle;

	//Display values
	byte state = -1;
	/**
	 * Set only by state 15 in gameLoop; once true the loop ends and run() destroys the MIDlet.
	 */
	private boolean quit;
	/**
	 * Read once in run() after full-screen mode is on; all screens and boxes pair it with a fixed
	 * width of 176.
	 */
	public static int screenHeight;
	/**
	 * Half of screenHeight: splash images are centered on it and the stats overlay starts just
	 * below it.
	 */
	private static int midY;
	/**
	 * Frames between one-pixel scroll steps of the credits and the final message; with 1 they move
	 * one pixel every frame.
	 */
	private static final byte SCROLL_DELAY = 1;

	//Resources
	public static final byte  IMAGE_COUNT = 31;
	/**
	 * Slot 0 holds the current splash image during startup and is cleared afterwards; slots 1 to
	 * 30 are read in stream order from the /i resource.
	 */
	public static Image[] images = new Image[ IMAGE_COUNT ];
	/**
	 * Counts splash passes that were shown; it goes from -1 to 3 across the splash loop.
	 */
	public static byte imageSet = -1;

	//Cheat code engine
	private StringBuffer cheatEntry = new StringBuffer(10);
	/**
	 * True after '#' (key code 35) until the next '*' (42) submits the keys gathered in
	 * cheatEntry.
	 */
	private boolean      cheatOpen;
	/**
	 * Toggled by one entry code in keyPressed.
	 */
	public static boolean unlockAll = false;
	/**
	 * When set, the credits screen appends buildInfo to its text.
	 */
	private static boolean showVersion = false;

	//Sound settings
	public static boolean soundOn = false;
	public static boolean vibrationOn = true;

	/**
	 * Last key and its game action; written by keyPressed, read and zeroed by gameLoop once the
	 * key has been used.
	 */
	public int keyCode, gameAction;
	/**
	 * Tells gameLoop a key press is waiting for the current Screen.
	 */
	private boolean pendingKey = false;
	/**
	 * Set by keyReleased; gameLoop clears keyCode and gameAction at the end of the frame once the
	 * press itself is no longer waiting.
	 */
	private boolean releasePending;

	// Screen references
	Screen currentScreen;
	/**
	 * Each is built once in run(), except scoresMenu, which buildScoresMenu recreates; the Screen
	 * id decides the branch taken in handleCommand, paint and updateFrameRect.
	 */
	private Screen mainMenu, settingsMenu, battleMenu, scoresMenu, summaryScreen,
	               resultMenu, briefingScreen, partyScreen, partyViewScreen, levelUpScreen,
	               infoMenu, aboutMenu, pauseScreen, savedScreen;
	// Command references
	private ScreenItem playButton, continueButton, settingsButton, aboutButton,
	                   creditsButton, exitButton, scoresButton, resumeButton,
	                   retryButton, partyButton, quitButton, soundToggle,
	                   vibrationToggle, okSoftkey, backSoftkey;

	/**
	 * Kept in descending order; the end-of-game branch of handleCommand inserts into it and
	 * saveGame(0) stores all five.
	 */
	private static int[] highScores      = { 100, 75, 50, 25, 0 };
	/**
	 * Selects the string resource "/l" plus this number; stored in the settings record.
	 */
	private static byte  languageIndex   = 0;

	// String resources
	public static String[]   texts, unitNames, itemNames, messages, itemTypes;
	private static String[]  levelTexts, statusTexts;
	/**
	 * creditsText gets the MIDlet-Version attribute appended when strings load.
	 */
	private static String    aboutText, creditsText;

	// Fade states
	private static boolean fadingIn, fadingOut;
	/**
	 * Current fade step: 0 paints a fully black screen, 7 leaves one black row in each 8-pixel
	 * band, and -1 remains after a fade-out has finished.
	 */
	private static byte    fadeStep;

	// Game stats
	public static int    stage          = -1;
	/**
	 * Zero-based save slot; its progress lives in record store recordNames[activeSlot + 1].
	 */
	private static byte  activeSlot     = 0;
	/**
	 * Sum of the clamped stage scores; kept in the settings record rather than a progress record.
	 */
	private static int   totalScore;
	/**
	 * Indexes into Battle.items for the four party slots, -1 for empty; slot 0 is filled with a
	 * member of kind 0 where one is available.
	 */
	public static byte[] equippedItems  = new byte[ MAX_EQUIP_ITEMS ];
	/**
	 * One unlock flag per gear id, 57 ids in all; saved with each progress record.
	 */
	private static boolean[] unlockedItems = new boolean[ 57 ];

	// Progress bar
	public static boolean loading = false;
	/**
	 * barFillWidth is barWidth * progress / BAR_MAX, recomputed by setLoadProgress.
	 */
	private static short  barWidth, barFillWidth;
	/**
	 * Full scale for setLoadProgress; for example 61440 (3/5) fills 81 of the 136 pixels.
	 */
	private static final int BAR_MAX = 102400;

	// Stage data, packed per level: [ stage | label index | reward A | reward B ]
	public static int[] levelData;

	// Misc state
	private byte    tickCount;
	/**
	 * gearBlocked is recomputed on each drawParty: true when any gear of the shown member needs 11
	 * or more skill beyond what it has.
	 */
	private boolean affordable, gearBlocked;
	/**
	 * Remaining blink toggles of the blocked-gear marker; set to 8 when a blocked choice is
	 * confirmed.
	 */
	private byte    blinkCount;
	private boolean blinkOn;

	// Build info
	private static final String buildInfo = new StringBuffer().append( "~||LG_8110 24-04-2009 20:52".toUpperCase() )
									.append( "|Tester".toUpperCase() ).append( "|EXAMPLE STUDIO TEST" ).toString();

	// Record store names
	private static final String[] recordNames = { "COMMON", "SLOT_1", "SLOT_2", "SLOT_3", "QUICK_SLOT" };

	// Reward item IDs
	private static byte rewardA, rewardB;

	// Item slot UI state
	private byte    selectedSlot   = 0;
	/**
	 * Gear row being edited: 0 primary, 1 secondary, 2 extra.
	 */
	private byte    selectedOption = 0;
	/**
	 * True while left and right cycle the gear of the selected member instead of switching
	 * members.
	 */
	private boolean slotEditing    = false;
	/**
	 * Set when a battle starts so the in-battle party view can be browsed but not changed; cleared
	 * when the equipment screen is prepared.
	 */
	private boolean slotLocked     = false;

	// Animation counters
	private byte arrowOffset = 0, arrowStep = 1;
	/**
	 * Counts paints of the party screens; every ANIM_FRAMES + 1 paints the arrows move and the
	 * blink advances.
	 */
	private static byte frameCount        = 0;
	private static final byte ANIM_FRAMES = 5;
	private static int panelHeight = 51;

	/**
	 * True while the hint text covers the equipment screen; member navigation there is off until
	 * the left command removes it.
	 */
	private boolean tutorialShown;
	/**
	 * One-time hints: 0 and 1 are equipment tips, 2 is the first stats overlay text of the
	 * tutorial stage; all three are saved with progress.
	 */
	private static boolean[] unlockFlags = new boolean[ 3 ];

	//Level tracking
	private static byte levelIndex;

	//Box color scheme
	private int borderColor = 7339620,
	            outlineColor = 3900491;

	//Menu frame box coordinates
	public static short frameX, frameW;
	/**
	 * Frame box around the current menu, kept by setFrameRect and drawn by the default branch of
	 * paint.
	 */
	private short frameY, frameH;
	private boolean barReady;
	public static boolean barVisible = false;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------
	public GameCanvas(Main midlet)
	{
		// Only stores references; all loading happens later on the game thread in run().
		this.midlet = midlet;
		Main.instance = midlet;
	}

	// -------------------------------------------------------------------------
	// Static utilities
	// -------------------------------------------------------------------------

	private static void sleep(int ms)
	{
		// An interruption is swallowed, so a sleep may end early without notice.
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e) {}
	}

	public static int currentTime()
	{
		// Keeps the low 32 bits of the millisecond clock.
		return (int) System.currentTimeMillis();
	}

	// -------------------------------------------------------------------------
	// Main game thread  (implements Runnable)
	// -------------------------------------------------------------------------
	
	public final void run()
	{
		// Full-screen mode must be on before getHeight is read, and the short sleep gives the
		// platform time to apply it.
		setFullScreenMode(true);

		// Brief pause to let the platform initialize
		sleep(250);

		screenHeight = getHeight();
		midY = screenHeight >> 1;
		instance = this;

		// Set before any setLoadProgress call, which scales the fill against it.
		barWidth = 136;  // total progress bar pixel width

		// --- Splash sequence ---
		state = -1;
		// State -1 paints a black screen while strings and the text renderer load.
		repaintNow();

		// Runs before the settings record is read, so the strings come from languageIndex's
		// initial value.
		loadStrings();
		TextRenderer.init();

		// One stream supplies the splash images and then images 1 to 30 in order; it has to be
		// read strictly in sequence, since every record is found only by reading past the previous
		// one.
		DataInputStream logoStream = new DataInputStream(
				getClass().getResourceAsStream("/i") );

		// First splash image
		images[0] = readImage(logoStream, 0, false);

		// Five passes move state from 0 to 4. Passes for states 0, 1 and 2 fade in, wait about two
		// seconds, fade out and read the next splash image into images[0]; state 3 is skipped;
		// state 4 only fades in and stays up while the bar fills. Four splash images are shown:
		// the one read before the loop and three read inside it.
		for (int frame = 0; frame < 5; ++frame)
		{
			state++;

			if (state != 3)
			{
				setFading(true);
				int frameStart = (int)System.currentTimeMillis();
				if (frame != 4)
				{
					// Polls every 100 ms until 2000 ms have passed since the fade-in returned.
					while (((int)System.currentTimeMillis()) < frameStart + 2000)
						sleep(100);

					setFading(false);
				}

				if (state < 3)
					images[0] = readImage(logoStream, 0, false);

				// imageSet ends at 3 after the loop.
				imageSet++;
			}
		}

		// --- Load all game images with progress feedback ---
		setLoadProgress(0);
		// images[0] keeps the last splash image during this loop because the loop starts at 1, so
		// state 4 can still draw it.
		for (int i = 1; i < IMAGE_COUNT; ++i)
		{
			images[i] = readImage(logoStream, 0, false);
			// A step of 1981 per image: after image 30 the value is 59430, filling 78 of 136
			// pixels, just below the 3/5 mark set next.
			setLoadProgress(i * 1981);
		}

		try
		{
			logoStream.close();
		}
		catch (Exception ignored) {}

		// --- Initialize sub-systems ---
		setLoadProgress(BAR_MAX * 3/5);

		Loader.init();
		setLoadProgress(BAR_MAX * 7/10);

		Intro.init();
		setLoadProgress(BAR_MAX * 8/10);

		Battle.initItems();
		// resetItems writes into Battle.items, so it has to follow Battle.initItems.
		resetItems();
		setLoadProgress(BAR_MAX * 9/10);

		// On the first run the default settings record is written and the party and score are
		// reset, which also writes the progress record. Otherwise settings load first, then
		// progress for activeSlot; activeSlot is not in the settings record, so its field value
		// decides which slot is read.
		if (!hasSaveRecord())
		{
			saveGame(0);
			resetBattle(true, true);
		}
		else
		{
			loadGame(0);
			loadGame(activeSlot + 1);
		}

		SoundPlayer.init();
		setLoadProgress(BAR_MAX * 19/20);

		// --- Build all screens ---

		// Reusable OK/Back softkeys
		okSoftkey   = new ScreenItem( (byte) 3, images[ 3 ] );
		// These two softkeys are shared by several screens; handleCommand case 6 recognizes
		// backSoftkey by identity.
		backSoftkey = new ScreenItem( (byte) 3, images[ 5 ] );

		// Settings screen
		settingsMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		String[] volumeLabels;
		(volumeLabels = ScreenItem.optionLabels)[0] = texts[ 18 ];
		// The sound option takes its labels from ScreenItem.optionLabels with entry 0 replaced by
		// texts[18]; its value becomes volume / 25 when sound is switched on.
		soundToggle = new ScreenItem( (byte) 4, volumeLabels );
		soundToggle.setAction( 14 );
		settingsMenu.add( soundToggle );
		vibrationToggle = new ScreenItem( (byte) 4, new int[]{ 18, 17 } );
		vibrationToggle.setAction( 15 );
		// Value 1 means vibration on, matching handleOption.
		vibrationToggle.value = (byte) ( vibrationOn ? 1 : 0 );
		settingsMenu.add( vibrationToggle );
		settingsMenu.leftCommand = okSoftkey;
		settingsMenu.rightCommand = backSoftkey;
		settingsMenu.id = 6;
		settingsMenu.listener = this;
		settingsMenu.layout();
		// Vertical centering needs contentHeight, which exists only after layout().
		settingsMenu.top = ( screenHeight - settingsMenu.contentHeight ) >> 1;

		// High score screen
		buildScoresMenu();

		// Main menu
		playButton            = new ScreenItem( (byte) 0, 1 );
		continueButton        = new ScreenItem( (byte) 0, 2 );
		settingsButton        = new ScreenItem( (byte) 0, 3 );
		aboutButton           = new ScreenItem( (byte) 0, 4 );
		creditsButton         = new ScreenItem( (byte) 0, 5 );
		exitButton            = new ScreenItem( (byte) 0, 7 );
		scoresButton          = new ScreenItem( (byte) 0, 19 );
		scoresButton.target   = scoresMenu;

		// Continue stays disabled while stage is -1, which marks no game in progress.
		if ( activeSlot == -1 || stage == -1 )
		{
			continueButton.setEnabled( false );
		}

		mainMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		mainMenu.add( continueButton );

		if ( stage == -1 )
			continueButton.setEnabled( false );

		mainMenu.add( playButton );
		mainMenu.add( settingsButton );
		mainMenu.add( scoresButton );
		mainMenu.add( aboutButton );
		mainMenu.add( creditsButton );
		mainMenu.add( exitButton );
		mainMenu.leftCommand  = okSoftkey;
		mainMenu.rightCommand = backSoftkey;
		mainMenu.id           = 2;
		mainMenu.listener     = this;
		mainMenu.layout();

		// Battle menu
		resumeButton = new ScreenItem( (byte) 0, 8 );
		// settingsButton, aboutButton and exitButton are shared with the main menu, so
		// handleCommand tells the two menus apart by Screen id, not by item.
		retryButton = new ScreenItem( (byte) 0, 40 );
		quitButton  = new ScreenItem( (byte) 0, 21 );

		battleMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		battleMenu.add( resumeButton  );
		partyButton = new ScreenItem( (byte) 0, 39 );
		battleMenu.add( partyButton    );
		battleMenu.add( retryButton    );
		battleMenu.add( settingsButton );
		battleMenu.add( aboutButton    );
		battleMenu.add( quitButton     );
		battleMenu.add( exitButton     );
		battleMenu.leftCommand = okSoftkey;
		battleMenu.id          = 5;
		battleMenu.listener    = this;
		battleMenu.layout();

		// Link high score screen back to main menu
		scoresMenu.rightCommand.target = mainMenu;

		// Stats overlay
		levelUpScreen = new Screen( 0, midY + 5, 176, midY - 5, -1 );
		// The stats overlay fills the lower half below midY + 5; its left command targets the
		// overlay itself, so confirming reaches handleCommand case 28.
		levelUpScreen.leftCommand = new ScreenItem( (byte) 3, images[ 3 ] );
		levelUpScreen.leftCommand.target = levelUpScreen;
		levelUpScreen.id = 28;
		levelUpScreen.showFrame = false;
		levelUpScreen.listener = this;
		levelUpScreen.layout();

		// Summary screen
		summaryScreen = new Screen( 0, 0, 176, screenHeight, -1 );
		// Summary: left goes on to the briefing through case 10; right targets the stats overlay.
		summaryScreen.leftCommand  = new ScreenItem( (byte) 3, images[ 3 ] );
		summaryScreen.rightCommand = new ScreenItem( (byte) 3, images[ 25 ] );
		summaryScreen.leftCommand.target  = summaryScreen;
		summaryScreen.rightCommand.target = levelUpScreen;
		summaryScreen.id       = 10;
		summaryScreen.listener = this;
		summaryScreen.layout();

		// Result menu
		resultMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		// The result menu's targets are reassigned by endBattle for each outcome.
		resultMenu.leftCommand  = new ScreenItem( (byte) 3, images[ 3 ] );
		resultMenu.rightCommand = new ScreenItem( (byte) 3, images[ 4 ] );
		resultMenu.leftCommand.target  = resultMenu;
		resultMenu.rightCommand.target = resultMenu;
		resultMenu.id       = 11;
		resultMenu.listener = this;
		resultMenu.layout();

		// Briefing screen
		briefingScreen = new Screen( 0, 0, 176, screenHeight, -1 );
		briefingScreen.leftCommand  = new ScreenItem( (byte) 3, images[ 3 ] );
		briefingScreen.rightCommand = new ScreenItem( (byte) 3, images[ 5 ] );
		briefingScreen.leftCommand.target  = briefingScreen;
		briefingScreen.rightCommand.target = briefingScreen;
		briefingScreen.id        = 15;
		briefingScreen.listener  = this;
		briefingScreen.showFrame = false;
		briefingScreen.layout();

		// Party screen
		partyScreen = new Screen( 0, 0, 176, screenHeight, -1 );
		partyScreen.leftCommand  = new ScreenItem( (byte) 3, images[ 3 ] );
		partyScreen.rightCommand = new ScreenItem( (byte) 3, images[ 26 ] );
		partyScreen.leftCommand.target  = partyScreen;
		partyScreen.rightCommand.target = partyScreen;
		partyScreen.id       = 16;
		partyScreen.listener = this;
		partyScreen.layout();

		// Party view screen
		partyViewScreen = new Screen( 0, 0, 176, screenHeight, 1 );
		// The party view is only opened from the battle menu, and its right command returns there.
		partyViewScreen.rightCommand = new ScreenItem( (byte) 3, images[ 5 ] );
		partyViewScreen.rightCommand.target = battleMenu;
		partyViewScreen.id = 17;
		partyViewScreen.listener = this;
		partyViewScreen.layout();

		// Info screen
		infoMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		infoMenu.leftCommand  = new ScreenItem( (byte) 3, images[ 3 ] );
		infoMenu.rightCommand = new ScreenItem( (byte) 3, images[ 4 ] );
		infoMenu.leftCommand.target  = infoMenu;
		infoMenu.rightCommand.target = infoMenu;
		infoMenu.id       = 29;
		infoMenu.listener = this;
		infoMenu.layout();

		// About menu
		aboutMenu = new Screen( 0, 0, 176, screenHeight, 1 );
		aboutMenu.leftCommand = new ScreenItem( (byte) 3, images[ 3 ] );
		aboutMenu.id        = 30;
		aboutMenu.showFrame = false;
		aboutMenu.listener  = this;
		aboutMenu.layout();

		// Pause overlay screen
		pauseScreen = new Screen( 0, 0, 176, screenHeight, 1 );
		// Wrapped to 162 pixels, the 176-pixel width less 14, as the other text screens are.
		pauseScreen.addLines( (byte) 2,
		               TextRenderer.wrapText( texts[ 86 ], 162, 1 ) );
		pauseScreen.id = 31;
		pauseScreen.listener = this;
		pauseScreen.layout();
		pauseScreen.top = ( screenHeight - pauseScreen.contentHeight ) >> 1;

		// Signal loading complete
		setLoadProgress(BAR_MAX);

		// --- Sound question and main game loop ---
		setFading(false);
		// Clearing loading also lets keyPressed accept input again.
		loading   = false;
		// The last splash image is dropped here; paint reads images[0] only in the splash states.
		images[0] = null;
		state     = 6;
		// First screen (id 1) asks about sound: the left answer turns sound on, the right one
		// leaves it off, and both open the main menu.
		currentScreen = new Screen( 0, 0, 176, screenHeight, 1 );

		ScreenItem questionText;
		(questionText = new ScreenItem((byte) 5, texts[9])).font = 32;
		currentScreen.add(questionText);

		currentScreen.leftCommand  = new ScreenItem((byte) 3, images[3]);
		currentScreen.rightCommand = new ScreenItem((byte) 3, images[4]);

		currentScreen.id       = 1;
		currentScreen.listener = this;
		currentScreen.layout();
		currentScreen.top      = (screenHeight - currentScreen.contentHeight) >> 1;
		// updateFrameRect reads currentScreen.top, so it runs after the screen has been laid out
		// and centered.
		updateFrameRect();

		setFading(true);
		// Returns only after state 15 has set quit.
		gameLoop();

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	// -------------------------------------------------------------------------
	// String resource loading
	// -------------------------------------------------------------------------
	private void loadStrings()
	{
		// Any read failure ends loading silently, leaving the remaining arrays at their previous
		// values, which are null on the first load.
		try
		{
			// Blocks are read in a fixed order; a block missing from the resource shifts every
			// later array.
			DataInputStream stream = new DataInputStream(
			                             getClass().getResourceAsStream("/l" + languageIndex) );

			creditsText = stream.readUTF() + " " +
			            midlet.getAppProperty("MIDlet-Version");
			aboutText = stream.readUTF();

			texts            = readStringArray(stream);
			unitNames        = readStringArray(stream);
			itemNames        = readStringArray(stream);
			messages         = readStringArray(stream);
			levelTexts       = readStringArray(stream);
			statusTexts      = readStringArray(stream);
			itemTypes        = readStringArray(stream);
			// The eighth block is read and discarded.
			readStringArray(stream); // unused block

			stream.close();
		}
		catch (Exception ignored) {}
	}

	/**
	 * Reads a signed short count followed by that many UTF strings. On a read error it returns
	 * null if the count itself failed, or a partly filled array if a later string failed.
	 */
	private static String[] readStringArray(DataInputStream stream)
	{
		String[] result = null;
		try
		{
			result = new String[stream.readShort()];
			for (int i = 0; i < result.length; ++i)
				result[i] = stream.readUTF();
		}
		catch (Exception ignored) {}
		return result;
	}

	// -------------------------------------------------------------------------
	// Screen factory helpers
	// -------------------------------------------------------------------------

	private Screen createConfirmDialog(int x, int y, int w, int h,
	                                int layout, int textIndex,
	                                Screen leftTarget, Screen rightTarget, byte type)
	{
		// Delegates to createDialog with width 176 and layout 1, showing texts[textIndex].
		return createDialog(176, 1, texts[textIndex], leftTarget, rightTarget, type);
	}

	/**
	 * Builds a centered two-button dialog: wrapped text, images[3] as the left command and
	 * images[4] as the right, each pointing at the given screen; handleCommand then dispatches on
	 * type, which becomes the Screen id.
	 */
	private Screen createDialog(int width, int layout, String text,
	                            Screen leftTarget, Screen rightTarget, byte type)
	{
		Screen s = new Screen(0, 0, 176, screenHeight, layout);
		// Text wraps to width - 14, so 162 pixels for the full 176.
		String[] lines = TextRenderer.wrapText(text, width - 14, 1);
		s.add(new ScreenItem((byte) 2, lines));

		ScreenItem leftCommand = new ScreenItem((byte) 3, images[3]);
		ScreenItem rightCommand = new ScreenItem((byte) 3, images[4]);
		leftCommand.target = leftTarget;
		rightCommand.target = rightTarget;

		s.leftCommand  = leftCommand;
		s.rightCommand = rightCommand;
		s.listener = this;
		s.id  = type;
		s.layout();
		// Centering uses contentHeight, so it has to follow layout().
		s.top = (screenHeight - s.contentHeight) >> 1;
		return s;
	}

	/**
	 * Builds the scrolling text screens: type 3 about, 4 credits, 27 new-game intro and 33 final
	 * message. The id set from type selects the handleCommand branch and the auto-scroll handling
	 * in gameLoop state 6.
	 */
	private Screen createMessageScreen(Screen parent, byte type)
	{
		Screen s = new Screen(0, 10, 176, screenHeight - 10, -1);
		String text = "";

		if (type == 3)
		{
			text = aboutText;
		}
		else if (type == 4)
		{
			text = creditsText;
			// Credits start 40 pixels above the bottom and move up one pixel per frame in gameLoop
			// state 6.
			s.top = screenHeight - 24 - 16;
			if (showVersion)
				text = new StringBuffer().append(text).append(buildInfo).toString();
		}
		else if (type == 27)
			text = texts[85];
		else if (type == 33)
			text = statusTexts[17];

		s.addLines((byte) 2, TextRenderer.wrapText(text, 162, 1));
		s.showFrame = false;

		// Types 27 and 33, and screens built in state 18, get only a left command
		if (type == 27 || type == 33 || state == 18)
		{
			s.leftCommand = new ScreenItem((byte) 3, images[3]);
		}
		else
		{
			s.rightCommand = new ScreenItem((byte) 3, images[5]);
		}

		// Only screens given a right command get a back target; types 27 and 33 and screens built
		// in state 18 have none.
		if (type < 27 && state != 18)
			s.rightCommand.target = parent;

		s.listener  = this;
		s.id        = type;
		s.alignment = 2;
		s.layout();
		return s;
	}

	/**
	 * Fills the briefing for levelData[levelIndex]: stage from the top byte, a description from
	 * the levelTexts pair at 2 * levelIndex and 2 * levelIndex + 1, then two header lines placed
	 * over the first wrapped lines.
	 */
	private void buildBriefing()
	{
		// The unsigned shift keeps stage in 0..255; a top byte of 16 gives stage 16, which uses
		// text pair 0 instead.
		stage     = (levelData[levelIndex] & 0xFF000000) >>> 24;
		briefingScreen.items.removeAllElements();

		int textIndex = levelIndex << 1;
		if (stage == 16)
			textIndex = 0;

		// lines[0] and lines[1] are overwritten below, so whatever the prefix wraps into there is
		// replaced by the stage and label lines.
		String content = new StringBuffer().append(
																  "| | |" ).append( levelTexts[ textIndex ] ).append( " |" ).append( levelTexts[ textIndex+1 ] ).toString();
		String[] lines = TextRenderer.wrapText(content, 162, 1);
		lines = TextRenderer.splitLines(lines);

		if (stage < 16)
			lines[0] = texts[53] + ": ~" + levelIndex + "~";
		else
			lines[0] = texts[53] + ": ~" + texts[76] + "~";

		// Bits 16..23 hold a one-based label number: value 1 selects texts[71], value 2 texts[72].
		lines[1] = texts[75] + ": ~" + texts[71 + ((levelData[levelIndex] >> 16) & 0xFF) - 1] + "~";

		briefingScreen.addLines((byte) 2, lines);
		briefingScreen.layout();
		briefingScreen.top = 9;

		TextRenderer.setFont(1, 33);
	}

	// -------------------------------------------------------------------------
	// Image loading from resource stream
	// -------------------------------------------------------------------------
	public static Image readImage(DataInputStream stream,
	                              int variant, boolean force)
	{
		// Reads one image record: a format byte where bit 7 means no image, bit 1 means a variant
		// count byte follows and bit 0 means skip unless forced, then a length-prefixed base image
		// and length-prefixed variants. Each branch consumes the whole record, the bit-7 record
		// being only its format byte, so the stream stays aligned for the next call.
		Image img = null;
		byte variantCount = 0;

		try
		{
			byte format = stream.readByte();

			if ((format & 0x80) != 0) return null;
			if ((format & 0x02) != 0) variantCount = stream.readByte();

			// Skip if flagged and not forced
			if ((format & 0x01) != 0 && !force)
			{
				// A skipped record still advances past its base data and every variant before
				// returning null.
				stream.skipBytes(stream.readUnsignedShort());
				for (int i = 0; i < variantCount; ++i)
					stream.skipBytes(stream.readUnsignedShort());
				return null;
			}

			// Read base image data
			byte[] data = new byte[stream.readUnsignedShort()];
			stream.readFully(data);

			// Skip unneeded variants, read the needed one over the base data
			for (int i = 0; i < variantCount; ++i)
			{
				// Variant numbers are one-based and variant 0 keeps the base data. The chosen
				// variant's bytes overwrite the base buffer from offset 41 on, and the buffer
				// keeps the base length.
				if (i + 1 == variant)
					stream.readFully(data, 41, stream.readUnsignedShort());
				else
					stream.skipBytes(stream.readUnsignedShort());
			}

			// Any read or decode failure leaves img null, so callers receive null.
			img = Image.createImage(data, 0, data.length);
		}
		catch (Exception ignored) {}

		return img;
	}

	/**
	 * Advances past count image records using the same layout as readImage, without decoding; a
	 * bit-7 record is a single byte.
	 */
	public static void skipImages(DataInputStream stream, int count)
	{
		if (count <= 0) return;

		for (int i = 0; i < count; ++i)
		{
			byte variantCount = 0;
			try
			{
				byte format = stream.readByte();
				if ((format & 0x80) != 0) continue;
				if ((format & 0x02) != 0) variantCount = stream.readByte();

				stream.skipBytes(stream.readUnsignedShort());
				for (int j = 0; j < variantCount; ++j)
					stream.skipBytes(stream.readUnsignedShort());
			}
			catch (Exception ignored) {}
		}
	}

	// -------------------------------------------------------------------------
	// Main loop
	// -------------------------------------------------------------------------
	private void gameLoop()
	{
		// Each pass feeds input, runs the step for the current state, paints synchronously, clears
		// released keys, and sleeps to hold roughly 55 ms per frame, about 18 frames a second.
		long lastTime = System.currentTimeMillis();

		// States 8, 11, 13, 14, 15, 17 and 18 are one-shot transitions that end by setting another
		// state, or quit in the case of 15; state 6 covers menu screens and 7 the running battle.
		while (!quit)
		{
			// Forward pending input to the battle dialog
			if (state == 7 && battle.dialogActive)
			{
				// While a battle dialog is open, a key that is not a confirm key, or any key while
				// text remains, goes to the dialog; the right soft key (-7), or a confirm key on
				// the last text, asks Battle to close it. This runs each frame, so with no key it
				// forwards 0, 0.
				if (((keyCode != -6 && gameAction != FIRE && keyCode != KEY_NUM5) || battle.dialog.hasMoreText()) && keyCode != -7)
				{
					battle.dialog.handleKey(keyCode, gameAction);
					keyCode = gameAction = 0;
				}
				else
				{
					Battle.closeRequested = true;
					keyCode = gameAction = 0;
				}
			}

			// Process pending key press through current screen
			if (pendingKey && currentScreen != null)
			{
				pendingKey = false;

				// The pause screen closes only on FIRE or 5, restoring the screen hideNotify
				// saved; the key is zeroed so the restored screen receives 0, 0 instead of the
				// same press.
				if (currentScreen.id == 31 &&
				    (gameAction == FIRE || keyCode == KEY_NUM5))
				{

					if (soundOn)
						SoundPlayer.play( 2, -1 );
					currentScreen = savedScreen;
					updateFrameRect();
					keyCode = gameAction = 0;

				}
				else
				{

					// Navigation for the equipment screens
					if ((currentScreen.id == 16 && !tutorialShown) ||
					    currentScreen.id == 17)
					{

						// Party navigation runs before the Screen sees the key: on the equipment
						// screen only while no hint is shown, on the in-battle party view always.
						// Left and right switch the member slot with wrap over 0..3, or cycle the
						// edited gear row when editing is allowed.
						if (gameAction == RIGHT)
						{
							if (slotEditing && !slotLocked)
								cycleItemSlot(true);
							else
							{
								++selectedSlot;
								if (selectedSlot == MAX_EQUIP_ITEMS)
									selectedSlot = 0;
							}

						}
						else if (gameAction == LEFT)
						{
							if (slotEditing && !slotLocked)
								cycleItemSlot(false);
							else
							{
								--selectedSlot;
								if (selectedSlot < 0)
									selectedSlot = MAX_EQUIP_ITEMS - 1;
							}

						}
						else if (gameAction == DOWN)
						{
							// Down outside editing replaces the member in the selected slot with
							// the next one that is alive and in no slot. Slot 0 wraps within ids
							// 0..9; other slots run to the end of Battle.items and then become
							// empty (-1). Coming back to the starting id stops the search with no
							// change.
							if (!slotEditing)
							{
								byte orig = equippedItems[ selectedSlot ];
								int idx = orig;
								boolean valid = false;
								while( true )
								{
									++idx;
									if (selectedSlot == 0 && idx > 9)
										idx = 0;
									else if (idx >= Battle.items.length)
									{
										idx = -1;
										break;
									}

									if (orig == idx)
										break;

									if (idx != equippedItems[0] &&
									    idx != equippedItems[1] &&
									    idx != equippedItems[2] &&
									    idx != equippedItems[3] &&
									    Battle.items[ idx ].health > 0)
									{
										valid = true;
										break;
									}
								}

								// Members with id 10 or above are placed without auto-equip.
								if (idx >= 10)
									valid = false;

								equippedItems[selectedSlot] = (byte) idx;

								if (valid)
									autoEquip(Battle.items[idx]);
							}
							else
							{
								// While editing, down moves the edited row through 0..2 with wrap.
								++selectedOption;
								if (selectedOption >= 3)
									selectedOption = 0;
							}

						}
						else if (gameAction == UP)
						{
							if (!slotEditing )
							{
								// Up walks the other way. In slot 0, ids below 0 wrap to 9. In
								// other slots, stepping below 0 from a filled slot gives -1
								// (empty), while stepping from -1 reaches -2 and wraps to the last
								// id, so the order runs last id down to 0, then empty, then the
								// last id again.
								byte orig = equippedItems[ selectedSlot ];
								int idx = orig;
								boolean valid = false;

								while( true )
								{
									--idx;

									if (idx < 0)
									{
										if (selectedSlot == 0)
											idx = 9;
										else
										{
											if (idx == -1)
												break;
											idx = Battle.items.length - 1;
										}
									}

									if (orig == idx)
										break;

									if (idx != equippedItems[0] &&
									    idx != equippedItems[1] &&
									    idx != equippedItems[2] &&
									    idx != equippedItems[3] &&
									    Battle.items[ idx ].health > 0)
									{
										valid = true;
										break;
									}
								}

								if (idx >= 10)
									valid = false;

								equippedItems[selectedSlot] = (byte) idx;

								if (valid)
									autoEquip(Battle.items[idx]);
							}
							else
							{
								--selectedOption;
								if (selectedOption < 0)
									selectedOption = 2;
							}

						}
						else if ((gameAction == FIRE || keyCode == KEY_NUM5) &&
						         !slotLocked)
						{

							// Fire or 5 toggles gear editing, only for members of kind 0 and not
							// in the in-battle view; leaving editing is refused while gearBlocked,
							// which restarts the blink instead.
							gameAction = 0;
							keyCode = 0;

							byte eq = equippedItems[ selectedSlot ];
							if (eq >= 0 && Battle.items[ eq ].kind == 0)
							{
								if (slotEditing && gearBlocked)
									blinkCount = 8;
								else
								{
									// Entering or leaving editing resets the row to primary and
									// shows the marker steadily.
									slotEditing = !slotEditing;
									selectedOption = 0;
									blinkOn = true;
									blinkCount = 0;
								}
							}
						}
					}
				}

				// Pass key to current screen UI
				if (!loading)
					currentScreen.handleKey(keyCode, gameAction);
			}

			// Main game state machine
			switch (state)
			{
				// --- New game ---
				case 14:
					// New game: resets party and score for the current slot, then shows the intro
					// text (id 27), whose confirmation in handleCommand opens the tutorial
					// briefing.
					setFading(false);
					resetBattle(true, false);
					currentScreen = createMessageScreen(mainMenu, (byte) 27);
					state = 6;
					updateFrameRect();
					setFading(true);
					break;

				// --- Active battle ---
				case 7:
					battle.update();
					break;

				// --- Prepare equipment screen ---
				case 11:
				{
					// Ensure at least one item is equipped
					if (equippedItems[0] == -1)
					{
						// Slot 0 needs a member of kind 0: first the lowest living one not already
						// in a slot, which is auto-equipped; failing that, one moved from the
						// highest other slot holding a living kind-0 member, leaving that slot
						// empty.
						byte candidate = -1;
						for (int k = 0; k < Battle.items.length && candidate < 0; ++k)
						{
							if (Battle.items[k].health > 0 &&
							    Battle.items[k].kind == 0)
							{
								candidate = (byte) k;
								for (int s = 0; s < MAX_EQUIP_ITEMS; ++s)
									if (equippedItems[s] == k)
									{
										candidate = -1;
										break;
									}
							}
						}
						if (candidate >= 0)
						{
							equippedItems[0] = candidate;
							autoEquip(Battle.items[candidate]);
						}
						else
						{
							for (int k = MAX_EQUIP_ITEMS; --k >= 0;)
								if (equippedItems[k] >= 0 &&
								    Battle.items[equippedItems[k]].health > 0 &&
								    Battle.items[equippedItems[k]].kind == 0)
								{
									equippedItems[0] = equippedItems[k];
									equippedItems[k] = -1;
									break;
								}
						}
					}
					// Fill remaining empty slots
					for (int k = 1; k < MAX_EQUIP_ITEMS; ++k)
					{
						// Each still-empty slot 1..3 takes the lowest living member not yet
						// placed; members of kind 0 are auto-equipped.
						if (equippedItems[k] < 0)
							for (int m = 0; m < Battle.items.length; ++m)
							{
								ItemRecord ir = Battle.items[m];
								if (ir.health > 0)
								{
									boolean unused = true;
									for (int s = 0; s < MAX_EQUIP_ITEMS; ++s)
										if (equippedItems[s] == m)
										{
											unused = false;
											break;
										}
									if (unused)
									{
										equippedItems[k] = (byte) m;
										if (ir.kind == 0)
											autoEquip(ir);
									}
								}
								if (equippedItems[k] >= 0)
									break;
							}
					}
					// Reset UI to slot view
					slotLocked = false;
					selectedSlot = 0;
					selectedOption = 0;
					slotEditing = false;
					{
						// Shows at most one hint per visit: hint 0 on the first visit, hint 1 once
						// member 13 is alive. Each is marked seen before it is displayed, so it
						// never repeats.
						int msg = -1;
						if (!unlockFlags[0])
							msg = 0;
						else if (!unlockFlags[1] && Battle.items[13].health > 0)
							msg = 1;
						if (msg >= 0)
						{
							unlockFlags[msg] = true;
							String[] wrapped = TextRenderer
							                   .wrapText( messages[ 24+msg ], 111, 1);
							wrapped = TextRenderer.splitLines( wrapped );
							partyScreen.addLines( (byte) 2, wrapped );
							// These assignments leave areaTop at five line heights plus 24 and
							// areaBottom at screenHeight minus that; with line height 12 on a
							// 208-pixel screen they are 84 and 124.
							partyScreen.areaBottom = 91;
							partyScreen.areaTop = TextRenderer.getLineHeight(1) * 5 + 24;
							partyScreen.areaBottom = screenHeight - partyScreen.areaTop;
							partyScreen.top = -35;
							partyScreen.areaTop = screenHeight - partyScreen.areaBottom;
							// The right command stays off until the hint is dismissed in
							// handleCommand case 16.
							partyScreen.rightCommand.setEnabled( false );
							partyScreen.showFrame = false;
							partyScreen.layout();
							tutorialShown = true;
						}
					}
					// The bar is shown full during the fade; loading is cleared right after, so
					// keys are accepted again.
					setLoadProgress(BAR_MAX);

					state = 6;
					loading = false;
					setFading(false);
					currentScreen = partyScreen;
					setFading(true);
					break;
				}

				// --- Return to main menu ---
				case 13:
					// Back to the main menu, with a fade-out before the switch and a fade-in after
					// it.
					state = 6;
					setFading(false);
					currentScreen = mainMenu;
					updateFrameRect();
					setFading(true);
					break;

				// --- Final message ---
				case 17:
					// The final message (id 33) starts 32 pixels above the bottom and scrolls up;
					// its left command stays off until it can no longer scroll.
					setFading(false);
					currentScreen = createMessageScreen(mainMenu, (byte) 33);
					currentScreen.top = screenHeight - 32;
					currentScreen.leftCommand.setEnabled( false );
					currentScreen.layout();
					state = 6;
					if (soundOn)
						SoundPlayer.play( 2, -1 );
					setFading(true);
					break;

				// --- Start battle ---
				case 8:
				{
					// state passes through 6 for the fade-out and then -1, so paint shows black
					// while the Battle is built.
					state = 6;
					setFading(false);
					state = -1;
					battle = new Battle(this);

					// Close gaps between equipped items, slot 2 first
					for (int k = 2; k > 0; --k)
					{
						// Closes gaps from slot 2 down to slot 1 so filled slots are contiguous,
						// and slot 0 never moves. For example [4,-1,-1,9] becomes [4,-1,9,-1] and
						// then [4,9,-1,-1].
						byte eq = equippedItems[k];
						if (eq == -1)
						{
							for (int m = k; m < 3; ++m)
								equippedItems[m] = equippedItems[m+1];
							equippedItems[MAX_EQUIP_ITEMS-1] = -1;
						}
					}
					battle.start(176, screenHeight);
					// Saves progress with the party as it enters battle; a retry after a loss
					// reloads exactly this record.
					saveGame(activeSlot + 1);
					setLoadProgress(BAR_MAX);
					loading = false;

					if (soundOn)
						SoundPlayer.stop();

					currentScreen = battleMenu;
					currentScreen.layout();
					// Sets the battle menu frame; the field assignments that follow keep the
					// values as passed, without the adjustment setFrameRect may apply.
					setFrameRect(15, currentScreen.top - 5, 146, currentScreen.contentHeight + 14);
					frameX = 15;
					frameY = (short) (currentScreen.top - 5);
					frameW = 146;
					frameH = (short) (currentScreen.contentHeight + 14);
					barReady = false;
					// Editing and locked together make the in-battle party view read-only: left
					// and right switch members, up and down move the row, fire is ignored.
					slotEditing = true;
					slotLocked = true;
					state = 7;
					// With no current screen, keyPressed routes keys straight to Battle.
					currentScreen = null;
					if (soundOn)
						SoundPlayer.play( 1, -1 );
					setFading(true);

					if (stage == 16)
						Battle.showTutorial( 0, 16);

					// Drops the key that confirmed the start, so the battle does not see it.
					keyCode = gameAction = 0;
				}
				break;

				// --- Exit game ---
				case 15:
					setFading(false);
					quit = true;
					break;

				// --- Title screen after the final message ---
				case 18:
					// Credits built while state is 18 get only a left command, off until the
					// scroll ends; confirming it then records the score in handleCommand case 4
					// when stage is 15.
					setFading(false);
					currentScreen = createMessageScreen(mainMenu, (byte) 4) ;
					currentScreen.leftCommand.setEnabled( false );
					currentScreen.layout();
					state = 6;
					updateFrameRect();
					setFading(true);
					break;

				// --- Menu screens ---
				case 6:
					// Scrolling text screens get the held game action each frame, so a held
					// direction keeps acting until its release is cleared.
					if (currentScreen.id == 3 ||
					    currentScreen.id == 4 ||
					    currentScreen.id == 33 ||
					    currentScreen.id == 27)
						currentScreen.handleKey(0, gameAction);

					// Credits and the final message scroll by themselves; once canScroll turns
					// false the left command is enabled, which their handleCommand branches wait
					// for.
					if (currentScreen.id == 33 || currentScreen.id == 4)
					{
						if (currentScreen.canScroll())
						{
							++tickCount;
							if (tickCount >= SCROLL_DELAY)
							{
								currentScreen.top--;
								tickCount = 0;
							}
						}
						else
						{
							if (currentScreen.leftCommand != null &&
							    !currentScreen.leftCommand.isEnabled())
								currentScreen.leftCommand.setEnabled(true);
						}
					}
					break;
			}

			repaint();
			serviceRepaints();

			// A released key is cleared once drawn, unless its press still waits for the screen
			if (releasePending && (!pendingKey || currentScreen == null))
			{
				// Clearing here, after the paint, lets a quick press and release still reach the
				// frame that handles the press.
				releasePending = false;
				keyCode = gameAction = 0;
			}

			// Frame rate limiting
			int frameDelay = (int)(55L - (System.currentTimeMillis() - lastTime));
			if (frameDelay > 0)
				sleep(frameDelay);
			lastTime = System.currentTimeMillis();
		}
	}

	// -------------------------------------------------------------------------
	// Lifecycle callbacks
	// -------------------------------------------------------------------------

	protected final void showNotify()
	{
	}

	/**
	 * In menus or battle (state above 5) this stops music, turns a running battle into its menu in
	 * state 6, and puts the pause screen in front, remembering the previous screen for gameLoop to
	 * restore on FIRE or 5.
	 */
	protected final void hideNotify()
	{
		// Stop the music and show the pause screen
		if (state > 5)
		{
			if (soundOn)
				SoundPlayer.stop();

			if (battle != null)
			{
				if (currentScreen == null)
					currentScreen = battleMenu;

				battleMenu.layout();
				state = 6;
			}

			// Screens with id 0 and the pause screen itself are not replaced, so a second hide
			// keeps the first saved screen.
			if (currentScreen.id != 0 &&
			    !currentScreen.equals(pauseScreen))
			{
				savedScreen   = currentScreen;
				currentScreen = pauseScreen;
			}
		}
	}

	// -------------------------------------------------------------------------
	// Rendering
	// -------------------------------------------------------------------------

	public final void paint(Graphics g)
	{
		// Stored so the drawing helpers and TextRenderer use this paint's Graphics.
		graphics    = g;
		TextRenderer.graphics = g;

		// State 3 has no branch and draws nothing below the overlays; the splash loop never shows
		// it.
		switch (state)
		{
			case -1: // Blank screen
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, screenHeight);
				break;

			case 0: // Splash image
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, screenHeight);
				graphics.drawImage(images[0], 88, midY, 3);
				break;

			case 1: // Splash image
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, screenHeight);
				graphics.drawImage(images[0], 88, midY, 3);
				break;

			case 2: // Splash image on colored background
				graphics.setColor(16678955);
				graphics.fillRect(0, 0, 176, screenHeight);
				graphics.drawImage(images[0], 88, midY, 3);
				break;

			case 4: // Splash image
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, screenHeight);
				graphics.drawImage(images[0], 88, midY, 3);
				break;

			case 7: // Battle
				battle.paint();
				break;

			case 6: // Menu screens
			{
				// Every menu except ids 0 and 33 starts from a black screen, with images[1] on top
				// when the screen has a header.
				if (currentScreen.id != 0 && currentScreen.id != 33)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, screenHeight);
					if (currentScreen.headerIndex >= 0)
						graphics.drawImage( images[1], 88, 1, 17);
				}

				switch (currentScreen.id)
				{
					// Summary: the upper box lists win, loss and time points and the running
					// total; the lower box lists the two stage rewards, with texts[63] when a
					// reward is -1.
					case 10: // Result overlay with stats
					{
						drawBox(5, 5, 166, 68, false);
						int y = 0;
						TextRenderer.drawString(32, texts[56], 88, 10, 17);
						// Labels start at x 10 and values are right-aligned at x 166, one font-32
						// line apart.
						y = 10 + (TextRenderer.getLineHeight(32) + 4);
						TextRenderer.drawString(0, texts[57], 10, y, 20);
						TextRenderer.drawString(32, "" + Battle.winPoints, 166, y, 24);

						y += TextRenderer.getLineHeight(32);
						TextRenderer.drawString(0, texts[58], 10, y, 20);
						TextRenderer.drawString(32, "" + Battle.lossPoints, 166, y, 24);
						y += TextRenderer.getLineHeight(32);

						TextRenderer.drawString(0, texts[59], 10, y, 20);
						TextRenderer.drawString(32, "" + Battle.timePoints, 166, y, 24);
						y += TextRenderer.getLineHeight(32);

						TextRenderer.drawString(0, texts[60], 10, y, 20);
						TextRenderer.drawString(32, "" + totalScore, 166, y, 24);

						int boxH = 58;
						drawBox(5, 80, 166, boxH, false);

						TextRenderer.drawString(0, texts[61], 88, 88, 17);
						y = 88 + TextRenderer.getLineHeight(0);

						if (rewardA >= 0)
							TextRenderer.drawString(32, itemNames[rewardA], 88, y, 17);
						else
							TextRenderer.drawString(32, texts[63], 88, y, 17);

						y += (TextRenderer.getLineHeight(0) + 3);
						TextRenderer.drawString(0, texts[62], 88, y, 17);

						y += TextRenderer.getLineHeight(0);
						if (rewardB >= 0)
							TextRenderer.drawString(32, itemNames[rewardB], 88, y, 17);
						else
							TextRenderer.drawString(32, texts[63], 88, y, 17);
					}
					break;

					case 16:
					case 17:
						drawParty();
						if (tutorialShown)
							TextRenderer.setFont(1, 33);
						break;

					case 28: // Stats overlay
						drawLevelUp();
						break;

					// The pause and slot dialogs get a box sized to their own content instead of
					// the shared frame.
					case 31: // Pause overlay
					case 35:
						drawBox(7, currentScreen.top - 10,
						        162, currentScreen.contentHeight + 14, false);
						TextRenderer.setFont(1, 33);
						break;

					// All other screens use the frame computed by setFrameRect.
					default:
						drawBox(frameX, frameY, frameW,
						        frameH, false);
				}

				// The final message screen is drawn after the switch
				if (currentScreen.id != 33)
					currentScreen.paint(graphics);
				break;
			}
		}

		// Draw message overlays
		if (currentScreen != null && currentScreen.id == 33 && fadeStep != -1)
			currentScreen.paint(graphics);

		// Draw progress bar
		if (loading)
		{
			// During the last splash (state 4) the bar sits 16 pixels above the bottom; otherwise
			// it is centered in a 50-pixel box with texts[20], 18 pixels above the box's bottom
			// edge. With screenHeight 208 the box is at 79 and the bar at 111.
			int y = 0;

			if (state == 4) // Loading progress at the bottom
				y = screenHeight - 16;
			else
			{
				// Loading info box
				y = (screenHeight - 50) >> 1;
				drawBox(10, y, 156, 50, false);
				TextRenderer.drawString(32, texts[20], 88, y + 10, 17);
				y = y + 50 - 8 - 10;
			}

			// A dark track, then the filled part, then the same double frame drawBox uses.
			graphics.setColor(0x004000);
			graphics.fillRect( 20, y, barWidth, 8 );
			graphics.setColor(0x00A000);
			graphics.fillRect( 20, y, barFillWidth, 8  );
			graphics.setColor(outlineColor);
			graphics.drawRect( 20, y, barWidth,8 );
			graphics.setColor(borderColor);
			graphics.drawRoundRect( 20-1, y-1, barWidth+2, 10, 2, 2 );
			graphics.setColor(outlineColor);
			graphics.drawLine( 20+1, y -2, 20 + barWidth -1, y -2 );
			graphics.drawLine( 20+1, y +8 +2, 20+ barWidth -1, y +8 +2 );
			graphics.drawLine( 20-2, y +1, 20-2, y +8 -1 );
			graphics.drawLine( 20+ barWidth +2, y +1, 20+ barWidth +2, y +8 -1 );
		}

		// Draw fade overlay
		drawFade(graphics);
	}

	// -------------------------------------------------------------------------
	// Fade helper
	// -------------------------------------------------------------------------
	private static void drawFade(Graphics g)
	{
		// Advances one step per paint. Fade-in runs from fully black (0) to one black row per band
		// (7) and stops at 8; fade-out runs from 7 down to fully black at 0 and stops at -1.
		if (!fadingIn && !fadingOut) return;

		if (fadeStep == 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, screenHeight);
		}
		else
		{
			g.setColor(0);
			// Each 8-row band gets 8 - fadeStep black rows at its top, e.g. 5 rows at step 3.
			for (int y = 0; y < screenHeight; y += 8)
				g.fillRect(0, y, 176, 8 - fadeStep);
		}

		fadeStep += fadingIn ? 1 : -1;
		if (fadeStep >= 8 || fadeStep < 0)
			fadingIn = fadingOut = false;
	}

	// -------------------------------------------------------------------------
	// Frame presentation helper
	// -------------------------------------------------------------------------
	private static void repaintNow()
	{
		// Forces a paint and waits for it, so a caller on the game thread sees each frame drawn
		// before going on.
		instance.repaint();
		instance.serviceRepaints();
	}

	// -------------------------------------------------------------------------
	// Input
	// -------------------------------------------------------------------------

	public final void keyPressed(int keyId)
	{
		// Keys are dropped entirely while loading or fading, code entry included.
		if (loading || fadingIn || fadingOut) return;

		// Cheat code entry
		if (keyId == 42 && cheatOpen) // '*' - submit code
		{
			// On '*' the gathered keys are compared with fixed codes, each recognized code
			// toggling its flag; the code is also handed to Battle when one exists. Entry closes
			// either way.
			String code = cheatEntry.toString();

			if (code.equals("28453"))
				showVersion = !showVersion;
			else if (code.equals("4636633"))
				unlockAll = !unlockAll;

			if (battle != null)
			{
				battle.applyCheat(code);
			}
			else if (currentScreen.id == 3 && !code.equals("865625") && code.equals("48367"))
			{
				// Unlock all items
				for (int i = 0; i < unlockedItems.length; ++i)
					unlockedItems[i] = true;
			}
			cheatOpen = false;
			cheatEntry.setLength(0);
		}
		else if (cheatOpen) // Accumulate digits for cheat code
		{
			// Each key code is appended as a char, so digit keys add their digit.
			cheatEntry.append( (char) keyId );
		}
		else if (keyId == 35 && !cheatOpen) // '#' - open cheat entry
		{
			cheatOpen = true;
		}

		// Soft keys -6 and -7 get no game action, so screens see them only by key code.
		keyCode = keyId;
		gameAction = 0;
		releasePending = false;
		if (keyId != -6 && keyId != -7)
			gameAction = getGameAction(keyId);

		// Defer UI input to game loop
		if (currentScreen != null)
		{
			// With a screen shown, the key waits for gameLoop and is handled there with the rest
			// of the Screen logic.
			pendingKey = true;
			return;
		}

		// In-battle input
		if (state == 7 && !battle.dialogActive)
		{
			// The left soft key in battle opens the battle menu and switches music to track 2.
			if (keyCode == -6) // Left soft key - battle menu
			{
				currentScreen = battleMenu;
				battleMenu.layout();
				updateFrameRect();
				state = 6;
				if (soundOn)
				{
					SoundPlayer.stop();
					SoundPlayer.play( 2, -1 );
				}
			}
			else
			{
				battle.keyPressed( keyCode, gameAction );
			}
		}
	}

	/**
	 * Battle receives releases directly; screens only act on presses.
	 */
	public final void keyReleased(int keyId)
	{
		if (state == 7)
			battle.keyReleased( keyId, getGameAction(keyId) );
		// Cleared by the game loop at the end of the frame that took it
		releasePending = true;
	}

	// -------------------------------------------------------------------------
	// Command handling
	// -------------------------------------------------------------------------

	public final void handleCommand(Screen s, ScreenItem item)
	{
		// Dispatches the chosen item by the Screen's id. Most branches swap currentScreen and call
		// updateFrameRect, or set state for gameLoop to act on in its next pass.
		switch (s.id)
		{
			// --- Sound question ---
			case 1:
				if (item.equals(s.rightCommand)) // No - mute sound
					soundOn = false;
				else // Yes - enable sound
				{
					soundOn = true;
					SoundPlayer.play( 2, -1 );
					// The option value is volume / 25, so volume 75 shows option 3.
					soundToggle.value = (byte) ( SoundPlayer.getVolume() / 25 );
				}
				currentScreen = mainMenu;
				updateFrameRect();
				break;

			// --- Main menu ---
			case 2:
				// Continue rebuilds the briefing for the saved levelIndex.
				if (item.equals(continueButton)) // Continue
				{
					briefingScreen.items.removeAllElements();
					buildBriefing();
					currentScreen = briefingScreen;
					updateFrameRect();
				}
				else if (item.equals(playButton)) // Play
				{
					// Without a game in progress a new game starts at once; otherwise the
					// overwrite question (id 25) comes first.
					if (stage == -1)
					{
						state = 14;
					}
					else
					{
						currentScreen = createDialog(176, 1, texts[36], mainMenu, mainMenu, (byte) 25);
						updateFrameRect();
					}
				}
				else if (item.equals(settingsButton)) // Settings
				{
					currentScreen = settingsMenu;
					updateFrameRect();
					settingsMenu.layout();
				}
				else if (item.equals(aboutButton)) // About
				{
					currentScreen = createMessageScreen(mainMenu, (byte) 3);
					updateFrameRect();
				}
				else if (item.equals(creditsButton)) // Credits
				{
					currentScreen = createMessageScreen(mainMenu, (byte) 4);
					updateFrameRect();
					TextRenderer.setFont(1, 33);
				}
				else if (item.equals(exitButton) || item.equals(s.rightCommand)) // Exit game
				{
					// The dialog's left command has no target; choosing it reaches case 22, which
					// sets state 15.
					currentScreen = createConfirmDialog(0, 0, 176, screenHeight, 1, 12, null, mainMenu, (byte) 22);
					updateFrameRect();
				}
				break;

			// --- Message screens ---
			case 3:
			case 4:
				// Ignored until the scroll has enabled the left command.
				if (s.leftCommand != null && !s.leftCommand.isEnabled())
					return;
				// With no battle and stage 15 this screen ends the game: the score enters the
				// table, stage returns to -1 and both records are saved before the score dialog
				// (id 34) appears.
				if (battle == null && stage == 15)
				{
					continueButton.setEnabled(false);
					mainMenu.layout();

					int score = totalScore, rank = 0;
					// Inserts at the first entry the score beats, shifting lower entries down and
					// dropping the last. For example 60 into {100,75,50,25,0} gives
					// {100,75,60,50,25}; a score above no entry is not inserted.
					for (int i = 0; i < MAX_RECORDS; ++i)
					{
						if (score > highScores[i])
						{
							for (rank = MAX_RECORDS; --rank > i;)
								highScores[rank] = highScores[rank - 1];
							highScores[rank] = score;
							break;
						}
					}

					// The score screen is rebuilt so it shows the new table.
					buildScoresMenu();
					stage = -1;
					saveGame(activeSlot + 1);
					saveGame(0);

					Screen dialog = new Screen(0, 0, 176, screenHeight, 1);
					dialog.addText((byte) 5,
					         new StringBuffer()
					                         .append(texts[88]).append(" ").append(score).toString());
					// Centered as if the dialog were three font-32 lines high.
					dialog.top = (screenHeight - TextRenderer.getLineHeight(32) * 3) >> 1;
					dialog.id  = 34;
					dialog.leftCommand = new ScreenItem((byte) 3, images[3]);
					dialog.leftCommand.target = mainMenu;
					dialog.listener = this;
					dialog.layout();
					currentScreen = dialog;
					updateFrameRect();
					state = 6;
				}
				break;

			// --- Battle menu ---
			case 5:
				if (item.equals(resumeButton)) // Resume battle
				{
					// Resuming resets battle.elapsed; track 1 plays during phase 0, track 0
					// otherwise.
					state = 7;
					currentScreen = null;
					battle.elapsed = 0;
					if (soundOn)
					{
						int track = (Battle.phase == 0) ? 1 : 0;
						SoundPlayer.stop();
						SoundPlayer.play( track, -1 );
					}
				}
				else if (item.equals(aboutButton)) // About
				{
					currentScreen = createMessageScreen(battleMenu, (byte) 3);
					updateFrameRect();
				}
				else if (item.equals(settingsButton)) // Settings
				{
					currentScreen = settingsMenu;
					updateFrameRect();
					settingsMenu.layout();
				}
				else if (item.equals(partyButton)) // Equipment
					currentScreen = partyViewScreen;
				else if (item.equals(retryButton)) // Restart battle
				{
					// Restart, exit and quit each go through a confirmation whose right answer
					// returns to the battle menu.
					currentScreen = createConfirmDialog(0, 0, 176, screenHeight,
					                                 1, 12, battleMenu, battleMenu, (byte) 32);
					updateFrameRect();
				}
				else if (item.equals(exitButton)) // Exit
				{
					currentScreen = createConfirmDialog(0, 0, 176, screenHeight,
					                                 1, 12, battleMenu, battleMenu, (byte) 22);
					updateFrameRect();
				}
				else if (item.equals(quitButton)) // Quit to main menu
				{
					currentScreen = createConfirmDialog(0, 0, 176, screenHeight,
					                                 1, 13, battleMenu, battleMenu, (byte) 23);
					updateFrameRect();
				}
				break;

			// --- Settings ---
			case 6:
				// Leaving settings saves the settings record, then returns to the battle menu
				// during a battle or the main menu otherwise.
				if (item.equals(backSoftkey))
				{
					saveGame(0);
					if (battle != null)
						currentScreen = battleMenu;
					else
						currentScreen = mainMenu;
					updateFrameRect();
					break;
				}
				// Step the selected option
				ScreenItem option = (ScreenItem) s.items.elementAt( s.selectedIndex );
				// Any other command steps the selected option by feeding key code 54 ('6') to it,
				// then applies the new value.
				option.pressKey(54);
				handleOption(option, option.value);
				break;

			// --- High scores ---
			case 7:
				currentScreen = mainMenu;
				updateFrameRect();
				break;

			// --- Summary ---
			case 10:
				if (item.equals(s.leftCommand))
				{
					briefingScreen.items.removeAllElements();
					buildBriefing();
					currentScreen = briefingScreen;
				}
				break;

			// --- Battle result ---
			case 11:
				// On a loss endBattle points the left command at the result menu itself, which
				// means retry: the progress saved at battle start is reloaded.
				if (item.equals(s.leftCommand))
				{
					if (s.leftCommand.target.equals(resultMenu))
					{
						loadGame(activeSlot + 1);
						buildBriefing();
						currentScreen = briefingScreen;
						updateFrameRect();
						break;
					}
					// Winning stage 15 leads to the final message instead of the summary.
					if (stage == 15)
					{
						state = 17;
						break;
					}
					if (soundOn)
						SoundPlayer.play( 2, -1 );
					currentScreen = summaryScreen;
				}
				else if (s.rightCommand.target.equals(mainMenu))
				{
					// Right with the main menu as target, set when none of members 0..9 survived,
					// ends the game: stage resets, the slot is saved and a notice (id 12) is
					// shown.
					continueButton.setEnabled(false);
					mainMenu.layout();
					stage = -1;
					saveGame(activeSlot + 1);
					Screen dialog = new Screen(0, 0, 176, screenHeight, 1);
					dialog.addLines((byte) 2,
					         TextRenderer.wrapText(statusTexts[ 20 ], 162, 1));
					dialog.id          = 12;
					dialog.listener    = this;
					dialog.leftCommand = okSoftkey;
					dialog.layout();
					dialog.top = (screenHeight - dialog.contentHeight) >> 1;
					currentScreen = dialog;
					updateFrameRect();
				}
				else
				{
					// Right after a loss with survivors keeps the damaged party, saves it and goes
					// on to the briefing.
					saveGame(activeSlot + 1);
					buildBriefing();
					currentScreen = briefingScreen;
					updateFrameRect();
				}
				break;

			// --- Game lost notice ---
			case 12:
				currentScreen = mainMenu;
				updateFrameRect();
				if (soundOn)
				{
					SoundPlayer.stop();
					SoundPlayer.play( 2, -1 );
				}
				break;

			// --- Stage briefing ---
			case 15:
				if (item.equals(s.leftCommand))
				{
					// stage is read again from levelData so it matches the current levelIndex.
					stage = (levelData[levelIndex] & 0xFF000000) >>> 24;
					if (stage != 16)
						state = 11;
					else
					{
						// Tutorial stage: fixed gear, start right away
						Battle.items[4].primaryItem = 0;
						// The tutorial stage skips the equipment screen: members 4, 1 and 5 get
						// fixed gear and only member 4 is in the party.
						Battle.items[4].secondaryItem = 36;
						Battle.items[4].extraItem = 30;
						Battle.items[1].primaryItem = 0;
						Battle.items[1].secondaryItem = 21;
						Battle.items[1].extraItem = 30;
						Battle.items[5].primaryItem = 0;
						Battle.items[5].secondaryItem = 19;
						Battle.items[5].extraItem = 30;
						equippedItems[0] = 4;
						equippedItems[1] = -1;
						equippedItems[2] = -1;
						equippedItems[3] = -1;
						state = 8;
					}
				}
				else
					state = 13;
				break;

			// --- Equipment screen ---
			case 16:
			{
				// Left first removes the hint if one is shown; otherwise it starts the battle
				// unless some gear is blocked, which starts the blink instead.
				if (item.equals(s.leftCommand))
				{
					if (tutorialShown)
					{
						tutorialShown = false;
						s.rightCommand.setEnabled( true );
						s.items.removeAllElements();
						s.layout();
						break;
					}
					if (gearBlocked)
					{
						blinkCount = 8;
						blinkOn = true;
					}
					else
						state = 8;
					break;
				}

				// Re-equip the member with the highest skill first
				byte strongest = -1;
				// Right re-equips the party. Clearing every primary first lets the member with the
				// highest skill pick before the others, so it has first claim on primaries 16..18,
				// which autoEquip skips while another member holds one. Ties keep the earlier
				// slot.
				int bestValue = 0;
				for (int k = 0; k < MAX_EQUIP_ITEMS; ++k)
				{
					byte eq = equippedItems[k];
					if (eq >= 0 && Battle.items[eq].kind == 0)
					{
						Battle.items[eq].primaryItem = -1;  // clear primary
						if ((Battle.items[eq].skill & 0xFF) > bestValue)
						{
							bestValue = Battle.items[eq].skill & 0xFF;
							strongest = eq;
						}
					}
				}
				if (strongest >= 0)
					autoEquip(Battle.items[strongest]);

				// Then the member with the lowest power plus skill
				byte weakest = -1;
				// Secondaries are then cleared and the member with the lowest power plus skill
				// picks first, giving it first claim on secondaries 36..39. For example power 12
				// with skill 8 (20) beats 15 with 10 (25).
				int lowestSum = 0x7FFF;
				for (int k = 0; k < MAX_EQUIP_ITEMS; ++k)
				{
					byte eq = equippedItems[k];
					if (eq >= 0 && Battle.items[eq].kind == 0)
					{
						Battle.items[eq].secondaryItem = -1;  // clear secondary
						int sum = (Battle.items[eq].power & 0xFF) + (Battle.items[eq].skill & 0xFF);
						if (sum < lowestSum)
						{
							lowestSum = sum;
							weakest = eq;
						}
					}
				}
				if (weakest >= 0)
					autoEquip(Battle.items[weakest]);

				// Remaining members are then equipped in slot order: ids below 10 always, higher
				// ids only when of kind 0. The strongest member is equipped a second time here.
				for (int k = 0; k < MAX_EQUIP_ITEMS; ++k)
				{
					byte eq = equippedItems[k];
					if (eq >= 0 && eq != weakest && (eq < 10 || Battle.items[eq].kind == 0))
						autoEquip(Battle.items[eq]);
				}
				break;
			}

			// --- Exit confirmation ---
			case 22:
				if (item.equals(s.rightCommand))
					currentScreen = s.rightCommand.target;
				else
				{
					// Yes: state 15 fades out and ends the loop, with the dialog kept on screen
					// for the last frames.
					state = 15;
					currentScreen = s;
				}
				break;

			// --- Quit to main menu confirmation ---
			case 23:
				if (item.equals(s.rightCommand)) // No
					currentScreen = s.rightCommand.target;
				else // Yes
				{
					currentScreen = mainMenu;
					// The battle is discarded and the members still in party slots are healed to
					// maxHealth.
					battle.dispose(true, true);
					battle = null;
					for (int k = 0; k < MAX_EQUIP_ITEMS; k++)
					{
						byte eq = equippedItems[k];
						if (eq >= 0)
						{
							Battle.items[eq].health = Battle.items[eq].maxHealth;
						}
					}
				}
				break;

			// --- New game confirmation ---
			case 25:
				// Yes starts a new game through state 14, with the dialog kept on screen during
				// the fade-out.
				if (!item.equals(s.rightCommand))
				{
					state = 14;
					currentScreen = s;
				}
				break;

			// --- New game intro ---
			case 27:
				// Starts the tutorial stage 16 at level 0 and enables Continue.
				levelIndex = 0;
				stage     = 16;
				briefingScreen.items.removeAllElements();
				buildBriefing();
				currentScreen = briefingScreen;
				continueButton.setEnabled( true );
				mainMenu.layout();
				break;

			// --- Stats overlay ---
			case 28:
				// In the tutorial stage the first confirmation only clears the hint text endBattle
				// put there; the next one goes to the briefing.
				if (!unlockFlags[2] && stage == 16)
				{
					unlockFlags[2] = true;
					s.items.removeAllElements();
					s.layout();
					break;
				}
				briefingScreen.items.removeAllElements();
				buildBriefing();
				currentScreen = briefingScreen;
				break;

			// --- Restart battle confirmation ---
			case 32:
				if (item.equals(s.rightCommand))
					currentScreen = s.rightCommand.target;
				else
				{
					// Restart undoes any active buff by subtracting the buff amounts, then heals
					// to maxHealth, so the new battle starts from unbuffed stats.
					for (int k = 0; k < equippedItems.length; ++k)
					{
						byte eq = equippedItems[k];
						if (eq >= 0)
						{
							if (Battle.items[eq].buffTime > 0)
							{
								Battle.items[eq].buffTime = 0;
								Battle.items[eq].skill     -= Battle.items[eq].buffSkill;
								Battle.items[eq].maxHealth -= Battle.items[eq].buffMaxHealth;
								Battle.items[eq].health    -= Battle.items[eq].buffHealth;
								Battle.items[eq].power     -= Battle.items[eq].buffPower;
							}
							Battle.items[eq].health = Battle.items[eq].maxHealth;
						}
					}
					// State 8 builds a fresh Battle in the next pass; the old one is disposed now.
					state = 8;
					battle.dispose(false, false);
					currentScreen = s;
					// The tutorial's fixed one-member party is put back, since state 8 keeps
					// whatever slots it finds.
					if (stage == 16)
					{
						equippedItems[0] = 4;
						equippedItems[1] = -1;
						equippedItems[2] = -1;
						equippedItems[3] = -1;
					}
				}
				break;

			// --- Final message ---
			case 33:
				// Ignored until the scroll enables the left command; then state 18 shows the
				// credits.
				if (s.leftCommand.isEnabled())
				{
					state = 18;
				}
				break;

			// --- Slot selection ---
			case 35:
				if (item.equals(s.leftCommand))
				{
					// The slot index is the selection on the screen that the right command points
					// at.
					activeSlot = (byte) currentScreen.rightCommand.target.selectedIndex;
				}
				break;
			default:
				break;
		}
	}

	// -------------------------------------------------------------------------
	// Option change handling
	// -------------------------------------------------------------------------

	public final void handleOption(ScreenItem item, int value)
	{
		// Volume options step by 25: value 3 sets volume 75 and turns sound on, while 0 turns it
		// off. Music starts or stops only when the on or off state actually changes.
		if (item.equals(soundToggle)) // Sound volume
		{
			boolean wasOn = soundOn;
			if (value > 0)
			{
				SoundPlayer.setVolume( value * 25 );
				soundOn = true;
			}
			else
			{
				soundOn = false;
			}

			if (soundOn && !wasOn)
				SoundPlayer.play( 2, -1 );
			else if (!soundOn && wasOn)
				SoundPlayer.stop();

		}
		else if (item.equals(null)) // Sound mode
		{
			// Modes 0 and 2 play track 2 when sound is on; other modes stop it.
			SoundPlayer.mode = (byte) value;
			if (soundOn)
			{
				if (SoundPlayer.mode == 0 ||
				    SoundPlayer.mode == 2)
					SoundPlayer.play( 2, -1 );
				else
					SoundPlayer.stop();
			}
		}
		else if (item.equals(vibrationToggle)) // Vibration toggle
		{
			// Switching vibration on gives a 500 ms pulse; switching off calls vibrate(0).
			vibrationOn = (value != 0) ? true : false;
			if (vibrationOn)
				Main.vibrate( 500 );
			else
				Main.vibrate( 0 );
		}
	}

	// -------------------------------------------------------------------------
	// Save / Load
	// -------------------------------------------------------------------------

	private static boolean hasSaveRecord()
	{
		// Opening with create set makes an empty store on the first run, so the record count is
		// what tells an existing save apart.
		boolean found = false;

		try
		{
			RecordStore store = RecordStore.openRecordStore(
			                        recordNames[ 0 ], true );
			if (store.getNumRecords() > 0)
				found = true;
			store.closeRecordStore();
			return found;
		}
		catch (Exception ignored)
		{
			return false;
		}
	}

	/**
	 * Serializes either the settings record (slot 0) or a progress record (slots 1..3) and writes
	 * it as record 1 of the named store, adding it when the store is empty. Slot 4 gets a
	 * zero-length record. Errors are ignored.
	 */
	private static void saveGame(int recordSlot)
	{
		byte[] data = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
			DataOutputStream  dos  = new DataOutputStream(baos);

			if (recordSlot == 0) // Settings record
			{
				dos.writeByte(languageIndex);
				dos.writeByte(SoundPlayer.getVolume());
				dos.writeByte(SoundPlayer.mode);
				dos.writeBoolean(vibrationOn);
				// Settings layout: three bytes, a boolean, the total score and five high scores,
				// 28 bytes in all.
				dos.writeInt(totalScore);

				for (int i = 0; i < MAX_RECORDS; ++i)
					dos.writeInt(highScores[i]);

			}
			else if (recordSlot != 4)  // Progress records
			{
				// Progress layout: stage, levelIndex, 8 bytes per member, the four party slots, 57
				// unlock flags and 3 hint flags; loadGame reads the same order.
				dos.writeByte(stage);
				dos.writeByte(levelIndex);

				for (int i = 0; i < Battle.items.length; ++i)
				{
					ItemRecord item = Battle.items[i];
					dos.writeByte(item.level);
					dos.writeByte(item.health);
					dos.writeByte(item.maxHealth);
					dos.writeByte(item.skill);
					dos.writeByte(item.power);
					dos.writeByte(item.extraItem);
					dos.writeByte(item.primaryItem);
					dos.writeByte(item.secondaryItem);
				}

				dos.write( equippedItems );
				for (int i = 0; i < unlockedItems.length; ++i)
					dos.writeBoolean(unlockedItems[i]);
				for (int i = 0; i < unlockFlags.length; ++i)
					dos.writeBoolean(unlockFlags[i]);
			}

			dos.close();
			baos.close();
			// data stays null only when writing threw, and then nothing is stored.
			data = baos.toByteArray();
		}
		catch (Exception ignored) {}

		if (data != null)
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore(
				                        recordNames[recordSlot], true );
				// Only record id 1 is used, the first id a new store hands out.
				if (store.getNumRecords() == 0)
					store.addRecord( data, 0, data.length);
				else
					store.setRecord( 1, data, 0, data.length);
				store.closeRecordStore();
			}
			catch (Exception ignored) {}
		}
	}

	private static void loadGame(int recordSlot)
	{
		// The fixed 1000-byte buffer has to hold a progress record of 64 fixed bytes plus 8 per
		// member. If the record cannot be read, the buffer stays zero-filled and the fields below
		// load as zeros.
		byte[] buf = new byte[1000];

		try
		{
			RecordStore store = RecordStore.openRecordStore(
			                        recordNames[recordSlot], true );
			try
			{
				store.getRecord( 1, buf, 0);
			}
			finally
			{
				// The store is closed even when getRecord throws.
				store.closeRecordStore();
			}
		}
		catch (Exception ignored) {}

		try
		{
			DataInputStream dis = new DataInputStream(
			                          new ByteArrayInputStream(buf) );

			if (recordSlot == 0) // Settings record
			{
				// Volume goes through SoundPlayer.setVolume rather than a field of this class.
				languageIndex = dis.readByte();
				SoundPlayer.setVolume(dis.readByte());
				SoundPlayer.mode = dis.readByte();
				vibrationOn = dis.readBoolean();
				totalScore  = dis.readInt();
				for (int i = 0; i < MAX_RECORDS; ++i)
					highScores[i] = dis.readInt();

			}
			else if (recordSlot != 4)  // Progress records
			{
				stage       = dis.readByte();
				levelIndex  = dis.readByte();

				for (int i = 0; i < Battle.items.length; ++i)
				{
					ItemRecord item = Battle.items[i];
					item.level         = dis.readByte();
					item.health        = dis.readByte();
					item.maxHealth     = dis.readByte();
					item.skill         = dis.readByte();
					item.power         = dis.readByte();
					item.extraItem     = dis.readByte();
					item.primaryItem   = dis.readByte();
					item.secondaryItem = dis.readByte();
				}

				// readFully fills all four party slots.
				dis.readFully( equippedItems );
				for (int i = 0; i < unlockedItems.length; ++i)
					unlockedItems[i] = dis.readBoolean();
				for (int i = 0; i < unlockFlags.length; ++i)
					unlockFlags[i] = dis.readBoolean();
			}
		}
		catch (Exception ignored) {}
	}

	// -------------------------------------------------------------------------
	// Battle callback
	// -------------------------------------------------------------------------

	public final void endBattle(boolean playerWon)
	{
		// Called when a battle ends: fades out, keeps the screen black (state -1) while the result
		// screen is prepared, and finally fades in on it in state 6.
		setFading(false);
		state = -1;

		if (playerWon)
		{
			// Accumulate score
			Battle.winPoints *= 1000;
			// Score is win points times 1000, minus 2500 per loss point, minus the time points.
			// For example 3, 1 and 400 give 3000 - 2500 - 400 = 100; a negative stage score counts
			// as 0.
			Battle.lossPoints = -Battle.lossPoints * 2500;
			Battle.timePoints = -Battle.timePoints;

			int levelScore = Battle.winPoints + Battle.lossPoints + Battle.timePoints;
			if (levelScore < 0) levelScore = 0;
			totalScore += levelScore;
			if (totalScore < 0) totalScore = 0;

			// Reward surviving items, equipped ones differently
			for (int i = 0; i < Battle.items.length; ++i)
			{
				// Each surviving member except id 13 gets rewardParticipant when it is in a party
				// slot and rewardReserve otherwise.
				ItemRecord item = Battle.items[i];
				boolean equipped = false;
				for (int j = 0; j < MAX_EQUIP_ITEMS; ++j)
				{
					byte eq = equippedItems[j];
					if (eq >= 0 && Battle.items[equippedItems[j]].equals(item))
					{
						if (item.health > 0 && item.id != 13)
						{
							item.rewardParticipant();
							equipped = true;
							break;
						}
					}
				}
				if (!equipped && item.health > 0 && item.id != 13)
					item.rewardReserve();
			}

			// Collect rewards and unlock items
			rewardA = (byte) ((levelData[levelIndex] >> 8) & 0xFF);
			// Bits 8..15 and 0..7 of levelData hold the two reward ids; cast to byte, 0xFF becomes
			// -1, meaning no reward.
			rewardB = (byte) levelData[levelIndex];

			if (rewardA >= 0)
				unlockedItems[ rewardA ] = true;
			if (rewardB >= 0)
				unlockedItems[ rewardB ] = true;

			// Item-specific reward effects
			if (rewardA == 52)       Battle.items[8].health  = Battle.items[8].maxHealth;
			else if (rewardA == 53)  Battle.items[9].health  = Battle.items[9].maxHealth;
			else if (rewardA == 54)  Battle.items[10].health = Battle.items[10].maxHealth;
			else if (rewardA == 56)  Battle.items[12].health = Battle.items[12].maxHealth;

			// Rewards 50 and 51 raise members 13..15 by 5 levels, 10 power, 10 skill and 15
			// health, and set their gear: primary 8 for reward 50, extra 33 for 51.
			if (rewardB == 50 || rewardB == 51)
			{
				for (int i = 0; i < 3; ++i)
				{
					Battle.items[i + 13].level  += 5;
					Battle.items[i + 13].power  += 10;
					Battle.items[i + 13].skill  += 10;
					Battle.items[i + 13].health += 15;
					if (rewardB == 50)
						Battle.items[i + 13].primaryItem = 8;
					else
						Battle.items[i + 13].extraItem = 33;
				}
			}
			else if (rewardB == 55)
			{
				Battle.items[11].health = Battle.items[11].maxHealth;
				unlockedItems[ 28 ] = true;
			}

			// Build result screen
			resultMenu.items.removeAllElements();
			// Win result: texts[54] as the header, then the stage description.
			ScreenItem header;
			(header = new ScreenItem((byte) 5, texts[54])).font = 32;
			resultMenu.add(header);

			byte descIdx = levelIndex;
			// Level indices 24 and 25 reuse descriptions 9 and 20.
			if (descIdx == 24) descIdx = 9;
			if (descIdx == 25) descIdx = 20;

			String[] descLines =
			    TextRenderer.wrapText(statusTexts[ descIdx ], 162, 1);
			resultMenu.addLines((byte) 2, descLines);
			int descH = descLines.length * TextRenderer.getLineHeight(1);
			resultMenu.top = (screenHeight - descH) >> 1;
			// After a win the left command leads to the summary and the right one is disabled.
			resultMenu.leftCommand.target = summaryScreen;
			resultMenu.rightCommand.setEnabled( false );
			resultMenu.layout();
			resultMenu.top = (screenHeight - resultMenu.contentHeight) >> 1;
			currentScreen = resultMenu;
			// levelIndex moves on before saving, so the saved record points at the next stage.
			++levelIndex;

			// Owning gear 49 heals members 13..15 after every battle, won or lost.
			if (unlockedItems[49])
			{
				for (int i = 0; i < 3; i++)
					Battle.items[i + 13].health = Battle.items[i + 13].maxHealth;
			}

			// Dead members leave the party, so the next equipment screen refills their slots.
			for (int i = 0; i < MAX_EQUIP_ITEMS; i++)
			{
				byte eq = equippedItems[i];
				if (eq >= 0 && Battle.items[eq].health <= 0)
					equippedItems[i] = -1; // unequip dead items
			}

			saveGame( activeSlot + 1);

		}
		else // Player lost
		{
			// Loss text is message 18 if any of members 0..9 is alive, 19 otherwise.
			int msgIdx = 19;
			boolean allDead = true;

			// Check if any items survived
			for (int i = 0; i < 10; ++i)
				if (Battle.items[i].health > 0)
					allDead = false;

			if (!allDead)
				msgIdx = 18;

			resultMenu.items.removeAllElements();

			ScreenItem header;
			(header = new ScreenItem( (byte) 5, texts[55] )).font = 32;
			resultMenu.add( header );

			String[] descLines =
			    TextRenderer.wrapText(statusTexts[ msgIdx ], 162, 1);
			resultMenu.addLines( (byte) 2, descLines );
			int descH = descLines.length * TextRenderer.getLineHeight(1);
			resultMenu.top = (screenHeight - descH) >> 1;
			// Left means retry through case 11; right ends the game if no one survived and
			// otherwise continues with the survivors.
			resultMenu.leftCommand.target = resultMenu;
			if (allDead)
				resultMenu.rightCommand.target = mainMenu;
			else
				resultMenu.rightCommand.target = resultMenu;
			resultMenu.rightCommand.setEnabled( true );
			resultMenu.layout();
			resultMenu.top = (screenHeight - resultMenu.contentHeight) >> 1;
			currentScreen = resultMenu;

			if (unlockedItems[49])
			{
				for (int i = 0; i < 3; i++)
					Battle.items[i + 13].health = Battle.items[i + 13].maxHealth;
			}

			for (int i = 0; i < MAX_EQUIP_ITEMS; i++)
			{
				byte eq = equippedItems[i];
				if (eq >= 0 && Battle.items[eq].health <= 0)
					equippedItems[i] = -1; // unequip dead items
			}
		}

		battle.dispose( true, true );
		battle = null;
		Battle.finished = true;

		if (playerWon)
		{
			// In the tutorial stage the summary's left command is disabled and the stats overlay
			// carries messages[26]; elsewhere the overlay text is cleared.
			if (stage == 16)
			{
				summaryScreen.leftCommand.setEnabled( false );
				levelUpScreen.items.removeAllElements();
				String[] lines = TextRenderer.wrapText(messages[ 26 ], 162, 1);
				levelUpScreen.addLines( (byte) 2, lines );
				levelUpScreen.layout();
			}
			else
			{
				summaryScreen.leftCommand.setEnabled( true );
				levelUpScreen.items.removeAllElements();
			}
		}
		if (soundOn)
		{
			if (playerWon)
				SoundPlayer.play( 3, 1 );
			else
				SoundPlayer.play( 4, 1 );
		}

		// Frame set directly: 4 pixels from the left, 168 wide, 5 above the content and 3 taller
		// than it.
		frameX        = 4;
		frameY        = (short)(currentScreen.top - 5);
		frameW        = 168;
		frameH        = (short)(currentScreen.contentHeight + 3);
		state         = 6;
		setFading(true);
	}

	// -------------------------------------------------------------------------
	// Item initialisation
	// -------------------------------------------------------------------------

	private static void resetItems()
	{
		// Reset all item unlock flags
		for (int i = 0; i < unlockedItems.length; ++i)
			unlockedItems[i] = false;

		// Items available from the start
		unlockedItems[ 0 ] = true;
		// Starting unlocks: primary 0, secondaries 19, 21 and 36, and extra 30.
		unlockedItems[ 19 ] = true;
		unlockedItems[ 21 ] = true;
		unlockedItems[ 36 ] = true;
		unlockedItems[ 30 ] = true;

		// stage -1 marks that no game is in progress.
		stage = -1;

		// Default gear of the later members
		Battle.items[10].primaryItem = 17;
		// Members 10..15 get their default gear; 13..15 share one set.
		Battle.items[10].secondaryItem = 41;
		Battle.items[10].extraItem = 35;
		Battle.items[11].primaryItem = 28;
		Battle.items[11].secondaryItem = 41;
		Battle.items[11].extraItem = 35;
		Battle.items[12].primaryItem = 8;
		Battle.items[12].secondaryItem = 24;
		Battle.items[12].extraItem = -1;

		for (int i = 0; i < 3; ++i)
		{
			Battle.items[i + 13].primaryItem = 5;
			Battle.items[i + 13].secondaryItem = -1;
			Battle.items[i + 13].extraItem = 31;
		}

		for (int i = 0; i < unlockFlags.length; ++i)
		{
			unlockFlags[ i ] = false;
		}

		// Deactivate the members that join later
		for (int i = 8; i < Battle.items.length; ++i)
			Battle.items[i].health = 0;
	}

	// -------------------------------------------------------------------------
	// Item slot UI drawing
	// -------------------------------------------------------------------------

	private void drawParty()
	{
		// Advance animation counters
		if (++frameCount > ANIM_FRAMES)
		{
			// Every ANIM_FRAMES + 1 = 6 paints the arrow offset moves by one, bouncing 0, 1, 2, 1,
			// 0; a pending blink toggles at the same rate and ends visible.
			frameCount = 0;
			arrowOffset += arrowStep;
			if (arrowOffset == 2 || arrowOffset == 0)
				arrowStep = (byte) -arrowStep;

			if (blinkCount > 0)
			{
				--blinkCount;
				blinkOn = !blinkOn;
				if (blinkCount == 0)
					blinkOn = true;
			}
		}

		int x = 0, slotPos = 0;

		// Draw 4 equipment slots
		if (selectedSlot < 2)
		{
			// Slot tabs are 12 wide and 6 apart, so they overlap; with slot 0 or 1 selected the
			// lower tabs end on top, otherwise the higher ones, and the selected tab is drawn
			// last, one pixel higher.
			for (int k = MAX_EQUIP_ITEMS; --k >= 0;)
			{
				x = 40 + k * 6;
				drawBox( x, 3, 12, 5, false );
				graphics.setColor( Battle.slotColors[ k ] );
				graphics.fillRect( x, 3, 12, 5 );
				graphics.setColor( Battle.slotBorderColors[ k ] );
				graphics.drawRect( x, 3, 12, 5 );
			}
		}
		else
		{
			for (int k = 0; k < MAX_EQUIP_ITEMS; ++k)
			{
				x = 40 + k * 6;
				drawBox( x, 3, 12, 5, false );
				graphics.setColor( Battle.slotColors[ k ] );
				graphics.fillRect( x, 3, 12, 5 );
				graphics.setColor( Battle.slotBorderColors[ k ] );
				graphics.drawRect( x, 3, 12, 5 );
			}
		}

		// Highlight selected slot
		slotPos = 40 + selectedSlot * 6;
		drawBox( slotPos, 2, 12, 5, false );

		// Main selection panel
		drawBox( 30, 8, 116, 31, !slotEditing );

		graphics.setColor( borderColor );
		graphics.drawLine( slotPos-1, 6, slotPos+12+1, 6 );

		graphics.setColor( Battle.slotColors[ selectedSlot ] );
		graphics.fillRect( slotPos, 2, 12, 5 );
		graphics.setColor( Battle.slotBorderColors[ selectedSlot ] );
		graphics.drawRect( slotPos, 2, 12, 5 );

		// Selected item info
		int i = 0;
		// Member name, then level, power and skill read as unsigned bytes.
		byte eq = equippedItems[ selectedSlot ];

		if (eq >= 0)
		{
			ItemRecord item = Battle.items[ eq ];
			TextRenderer.drawString(0, unitNames[equippedItems[selectedSlot]], 31, 11, 20);

			TextRenderer.drawString(33, texts[42], 77, 11, 20);
			TextRenderer.drawString(1, "" + (item.level & 0xFF), 132, 11, 20);

			i = TextRenderer.getFontHeight(1);
			x = 11 + i;
			TextRenderer.drawString(33, texts[43], 77, x, 20);
			TextRenderer.drawString(1, "" + (item.power & 0xFF), 132, x, 20);
			i = TextRenderer.getFontHeight(1);
			x += i;
			TextRenderer.drawString(33, texts[44], 77, x, 20);
			TextRenderer.drawString(1, "" + (item.skill & 0xFF), 132, x, 20);

		}

		// Gear selection panel
		drawBox( 30, 46, 116, 34, slotEditing );

		// Draw navigation arrows (only when not editing)
		if (!slotEditing)
		{
			// Navigation arrows appear only outside editing and bounce with arrowOffset.
			Image arrowSrc = images[ 2 ];

			graphics.drawRegion( images[ 16 ],
			                     0, 0, 6, 10, 0, 26 - arrowOffset, 22, 6 );
			graphics.drawRegion( images[ 16 ],
			                     6, 0, 6, 10, 0, 145 + arrowOffset, 22, 6 );
			// Up arrow
			graphics.drawRegion( arrowSrc,
			                     0, 0,
			                     arrowSrc.getWidth(),
			                     arrowSrc.getHeight() >> 1,
			                     0,
			                     88, 8 - arrowOffset - (arrowSrc.getHeight() >> 1),
			                     17 );
			// Down arrow
			graphics.drawRegion( arrowSrc,
			                     0, arrowSrc.getHeight() >> 1,
			                     arrowSrc.getWidth(),
			                     arrowSrc.getHeight() >> 1,
			                     0,
			                     88, 40 + arrowOffset,
			                     17 );
		}

		// --- Gear rows ---
		gearBlocked = affordable = false;

		// gearBlocked was cleared above and is set again while the rows are drawn, so it reflects
		// the member shown in the last paint.
		eq = equippedItems[ selectedSlot ];

		if (eq >= 0)
		{
			ItemRecord item = Battle.items[ eq ];

			Image cell = images[19];

			// Row 1: primary item
			graphics.drawRegion( cell,
			                     0, 0, cell.getWidth(),
			                     cell.getHeight() >> 1, 0,
			                     32, 49,
			                     20 );

			// The gap is required skill minus the member's skill: 1..10 shows images[14], 11 or
			// more shows images[13] blinking and blocks the gear. For example a requirement of 30
			// with skill 18 gives 12, blocked. autoEquip only picks gear with a gap below 11.
			i = (Battle.itemStats[item.primaryItem].requiredSkill & 0xFF) - (item.skill & 0xFF);
			if (i > 0 && i < 11)
				graphics.drawImage(images[14], 144, 49, 24);
			else if (i >= 11)
			{
				if (blinkOn)
					graphics.drawImage(images[13], 144, 49, 24);
				gearBlocked = true;
			}

			TextRenderer.drawString(33, itemNames[item.primaryItem], 88, 49, 17);

			// Row 2: secondary item (if any)
			x = 46 + TextRenderer.getFontHeight(1) + 3;
			graphics.drawRegion( cell, 0, cell.getHeight() >> 1,
			                     cell.getWidth(), cell.getHeight() >> 1, 0, 32, x, 20 );

			if (item.secondaryItem >= 0)
			{
				i = (Battle.itemStats[item.secondaryItem].requiredSkill & 0xFF) - (item.skill & 0xFF);
				if (i > 0 && i < 11)
					graphics.drawImage(images[14], 144, x, 24);
				else if (i >= 11)
				{
					if (blinkOn)
						graphics.drawImage( images[ 13 ], 144, x, 24 );
					gearBlocked = true;
				}

				TextRenderer.drawString(33, itemNames[item.secondaryItem], 88, x, 17);
			}

			// Row 3: extra item (if any)
			i = x + TextRenderer.getFontHeight(1);
			// The third row sits one font height below the second.
			graphics.drawImage(images[12], 32, i, 20);
			if (item.extraItem >= 0)
			{
				int gap = (Battle.itemStats[item.extraItem].requiredSkill & 0xFF) - (item.skill & 0xFF);
				if (gap > 0 && gap < 11)
					graphics.drawImage(images[14], 144, i, 24);
				else if (gap >= 11)
				{
					if (blinkOn)
						graphics.drawImage( images[ 13 ], 144, i, 24 );
					gearBlocked = true;
				}

				TextRenderer.drawString(33, itemNames[item.extraItem], 88, i, 17);
			}

			if (slotEditing && selectedSlot == selectedSlot)
			{
				// The edit arrows mark the edited row at y 46 + row * font height + half a font
				// height + 2.
				i = 46 + selectedOption * TextRenderer.getFontHeight(1) +
				    (TextRenderer.getFontHeight(1) >> 1) + 2;

				if (!slotLocked)
				{
					Image arrowImg = images[ 16 ];

					// images[17] replaces images[16] on row 0 unless gear 5 or 7 is unlocked, and
					// on row 2 unless 31 or 32 is; row 1 always uses images[16].
					if (selectedOption != 1)
					{
						boolean available;
						if (selectedOption == 0)
							available = unlockedItems[5] || unlockedItems[7];
						else
							available = selectedOption == 2 && (unlockedItems[31] || unlockedItems[32]);

						if (!available)
							arrowImg = images[ 17 ];
					}

					graphics.drawRegion( arrowImg,
					                     0, 0, 6, 10, 0,
					                     26 - arrowOffset, i,
					                     6 );
					graphics.drawRegion( arrowImg,
					                     6, 0, 6, 10, 0,
					                     145 + arrowOffset, i,
					                     6 );

				}
				else
				{
					// The locked view draws the two arrow halves swapped and one pixel further
					// left.
					graphics.drawRegion( images[ 16 ],
					                     6, 0, 6, 10, 0,
					                     25 - arrowOffset, i,
					                     6 );
					graphics.drawRegion( images[ 16 ],
					                     0, 0, 6, 10, 0,
					                     144 + arrowOffset, i,
					                     6 );
				}

			}
		}

		// --- Description panel ---
		drawBox( 30, 87, 116, panelHeight, false );

		// Lists the stats of the edited row's gear: required level, speed for ids under 28,
		// required skill, then power, weight and type for ids under 28, power under texts[50] for
		// ids 30..35, and weight for the rest.
		if (slotEditing)
		{
			eq = equippedItems[ selectedSlot ];
			if (eq >= 0)
			{
				ItemRecord item   = Battle.items[ eq ];
				byte       itemId = 0;

				if (selectedOption == 0)
				{
					itemId = item.primaryItem;
				}
				else if (selectedOption == 1)
				{
					itemId = item.secondaryItem;
				}
				else if (selectedOption == 2)
				{
					itemId = item.extraItem;
				}

				if (itemId >= 0)
				{
					ItemStats stats = Battle.itemStats[itemId];

					TextRenderer.setFont(1, 33);
					TextRenderer.drawText(texts[42] + ": ~" +
					               (stats.requiredLevel & 0xFF), 34, 90, 20);

					if (itemId >= 0 && itemId < 28)
					{
						TextRenderer.setFont(1, 33);
						TextRenderer.drawText(texts[47] + ": ~" +
						               (stats.speed & 0xFF), 92, 90, 20);
					}

					x = 90 + TextRenderer.getFontHeight(1);
					TextRenderer.setFont(1, 33);
					TextRenderer.drawText(texts[49] + ": ~" +
					               (stats.requiredSkill & 0xFF), 34, x, 20);
					i = TextRenderer.getFontHeight(1);
					x += i;

					if (itemId >= 0 && itemId < 28)
					{
						TextRenderer.setFont(1, 33);

						// Ids 21..27 show power plus half the member's skill: power 12 with skill
						// 20 shows 22.
						if (itemId >= 21)
							TextRenderer.drawText(texts[45] + ": ~" +
							               ((stats.power & 0xFF) + ((Battle.items[equippedItems[selectedSlot]].skill & 0xFF) >> 1)), 34, x, 20);
						else
							TextRenderer.drawText(texts[45] + ": ~" +
							               (stats.power & 0xFF), 34, x, 20);

						i = TextRenderer.getFontHeight(1);
						x += i;
						TextRenderer.setFont(1, 33);
						TextRenderer.drawText(texts[46] + ": ~" +
						               (stats.weight & 0xFF), 34, x, 20);

						i = TextRenderer.getFontHeight(1);
						x += i;
						TextRenderer.setFont(1, 33);
						TextRenderer.drawText(texts[48] + ": ~" +
						               texts[ 65 + stats.type ], 34, x, 20);

					}
					else if (itemId >= 30 && itemId < 36)
					{
						TextRenderer.setFont(1, 33);
						TextRenderer.drawText(texts[50] + ": ~" +
						               (stats.power & 0xFF), 34, x, 20);
					}
					else
					{
						TextRenderer.setFont(1, 33);
						TextRenderer.drawText(texts[46] + ": ~" +
						               (stats.weight & 0xFF), 34, x, 20);
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Progress bar helpers
	// -------------------------------------------------------------------------

	public static void setLoadProgress(int progress)
	{
		// Negative progress hides the bar; otherwise the bar is shown with its fill scaled to
		// barWidth. Either way it repaints at once.
		if (progress >= 0)
		{
			loading = true;
			// The product stays within int range for progress up to BAR_MAX: 136 * 102400 is
			// 13926400.
			barFillWidth = (short)(barWidth * progress / BAR_MAX);
		}
		else
			loading = false;
		repaintNow();
	}

	// -------------------------------------------------------------------------
	// Item cycling (slot option navigation)
	// -------------------------------------------------------------------------

	private void cycleItemSlot(boolean forward)
	{
		// Steps the edited row's gear to the next unlocked id in its range. Primary cycles 0..18.
		// Secondary cycles 19..29 without 28, then 36..44, then -1 for none. Extra cycles 30..34,
		// stepping over 35.
		ItemRecord item  = Battle.items[equippedItems[selectedSlot]];
		int itemId = 0;

		if (selectedOption == 0)
		{
			itemId = item.primaryItem;
		}
		else if (selectedOption == 1)
		{
			itemId = item.secondaryItem;
		}
		else if (selectedOption == 2)
		{
			itemId = item.extraItem;
		}

		while( true )
		{
			if (forward)
			{
				++itemId;

				// Forward wraps: primary 18 to 0; secondary 29 jumps to 36, past 44 to -1, and -1
				// to 19; extra passes 35, then 36 wraps to 30.
				if (selectedOption == 0 && itemId == 19)
					itemId = 0;
				else if (selectedOption == 1 && itemId == 30)
					itemId = 36;
				else if (selectedOption == 1 && itemId > 44)
					itemId = -1;
				else if (selectedOption == 1 && itemId == 0)
					itemId = 19;
				else if (selectedOption == 2 && itemId == 36)
					itemId = 30;
			}
			else
			{
				--itemId;

				// Backward wraps: primary below 0 to 18; secondary below 19 to -1, -1 to 44, and
				// 35 to 29; extra below 30 to 35, which is then stepped over to 34.
				if (selectedOption == 0 && itemId < 0)
					itemId = 18;
				else if (selectedOption == 1 && itemId == -2)
					itemId = 44;
				else if (selectedOption == 1 && itemId < 19)
					itemId = -1;
				else if (selectedOption == 1 && itemId == 35)
					itemId = 29;
				else if (selectedOption == 2 && itemId < 30)
					itemId = 35;
			}

			// Each search ends once it lands on an acceptable id; -1 always ends the secondary
			// search, and resetItems unlocks 0 and 30 for the other two rows.
			if (selectedOption == 0 && unlockedItems[ itemId ])
				break;

			// Secondary id 28 falls into the else branch, which continues the search, so it is
			// never chosen.
			if (selectedOption == 1 && itemId != 28)
			{
				if (itemId == -1)
					break;
				if (itemId >= 0 && unlockedItems[ itemId ])
					break;
			}
			else
			{
				if (selectedOption != 2)
					continue;
				if (unlockedItems[ itemId ] && itemId != 35)
					break;
			}
		}

		// Assign the found item to the appropriate slot field
		if (selectedOption == 0)
			item.primaryItem = (byte) itemId;
		else if (selectedOption == 1)
			item.secondaryItem = (byte) itemId;
		else if (selectedOption == 2)
			item.extraItem = (byte) itemId;
	}

	// -------------------------------------------------------------------------
	// Auto-equip helper
	// -------------------------------------------------------------------------

	private static void autoEquip(ItemRecord item)
	{
		// Chooses gear for one member from unlocked ids it can use, meaning required level reached
		// and required skill less than 11 above its own. Primaries 16..18 and secondaries 36..39
		// are considered only when no other party member holds one.
		byte bestId  = 0;
		int  bestPower = 0;
		int  limit   = 0;
		boolean hasItem = false;

		// Items 16..18 are only chosen if no other member holds one
		for (int i = 0; i < MAX_EQUIP_ITEMS; ++i)
			if (equippedItems[i] >= 0 &&
			    Battle.items[equippedItems[i]].primaryItem >= 16 &&
			    Battle.items[equippedItems[i]].primaryItem <= 18 &&
			    equippedItems[i] != item.id)
				hasItem = true;

		// With another member holding 16..18, the primary search stops below 16.
		if (hasItem)
		{
			limit = 16;
			bestId = 0;
		}
		else
		{
			limit = 19;
			bestId = 0;
		}

		// Primary: strongest usable item
		for (int i = 0; i < limit; ++i)
		{
			if (unlockedItems[ i ])
			{
				ItemStats stats = Battle.itemStats[i];
				int power = stats.power & 0xFF;

				// Usable means skill + 11 > required skill, a gap of at most 10, and level at
				// least the required level.
				if ((item.skill & 0xFF) + 11 > (stats.requiredSkill & 0xFF) &&
				    item.level >= stats.requiredLevel)
				{
					// A type matching strongTypes[0] adds half the power and one matching
					// weakTypes[0] takes half away, so 10 becomes 15 or 5. Ties keep the lower id;
					// with none usable the primary is 0.
					if (stats.type == ItemRecord.strongTypes[0])
						power += power >> 1;

					if (stats.type == ItemRecord.weakTypes[0])
						power -= power >> 1;

					if (power > bestPower)
					{
						bestPower = power;
						bestId  = (byte) i;
					}
				}
			}
		}
		item.primaryItem = bestId;
		hasItem = false;

		// Secondary: items 36..39 only if no other member holds one
		for (int i = 0; i < MAX_EQUIP_ITEMS; ++i)
			if (equippedItems[i] >= 0 &&
			    Battle.items[equippedItems[i]].secondaryItem >= 36 &&
			    Battle.items[equippedItems[i]].secondaryItem <= 39 &&
			    equippedItems[i] != item.id)
			{
				hasItem = true;
				break;
			}

		if (hasItem)
		{
			// When another member holds 36..39: a member with power at least its skill that can
			// use 19 gets 19, or 20 if that is unlocked and usable; otherwise the most powerful
			// usable id in 21..27, or -1.
			if ((item.power & 0xFF) >= (item.skill & 0xFF) &&
			    (item.skill & 0xFF) + 11 > (Battle.itemStats[ 19 ].requiredSkill & 0xFF))
			{
				bestId = 19;

				if (unlockedItems[ 20 ] &&
				    (item.skill & 0xFF) + 11 > (Battle.itemStats[ 20 ].requiredSkill & 0xFF))
					bestId = 20;

			}
			else
			{
				bestId = -1;
				for (int i = 21; i < 28; ++i)
				{
					if (unlockedItems[ i ])
					{
						ItemStats stats = Battle.itemStats[i];

						if ((item.skill & 0xFF) + 11 > (stats.requiredSkill & 0xFF) &&
						    item.level >= stats.requiredLevel)
						{
							if (bestId == -1)
								bestId = (byte) i;
							else if ((stats.power & 0xFF) > (Battle.itemStats[bestId].power & 0xFF))
								bestId = (byte) i;
						}
					}
				}
			}
		}
		else
		{
			// Otherwise the highest usable id in 36..39 wins, defaulting to 36.
			bestId = 36;
			for (int i = 36; i <= 39; ++i)
			{
				if (unlockedItems[ i ])
				{
					ItemStats stats = Battle.itemStats[i];
					if ((item.skill & 0xFF) + 11 > (stats.requiredSkill & 0xFF) &&
					    item.level >= stats.requiredLevel)
						bestId = (byte) i;
				}
			}
		}
		item.secondaryItem = bestId;

		// Extra: items 30..35
		bestId = 0x1E;
		// Extra: the most powerful usable id in 30..35, defaulting to 30 (0x1E); ties keep the
		// lower id.
		for (int i = 0x1E; i < 0x24; ++i)
		{
			if (unlockedItems[ i ])
			{
				ItemStats stats = Battle.itemStats[i];
				if ((item.skill & 0xFF) + 11 > (stats.requiredSkill & 0xFF) &&
				    item.level >= stats.requiredLevel &&
				    (stats.power & 0xFF) > (Battle.itemStats[bestId].power & 0xFF))
					bestId = (byte) i;
			}
		}
		item.extraItem = bestId;
	}

	// -------------------------------------------------------------------------
	// Game reset
	// -------------------------------------------------------------------------

	private void resetBattle(boolean resetItems, boolean resetScore)
	{
		// Resets all members and unlocks, zeroes the score, and stores both the settings and the
		// active slot's progress.
		Battle.initItems();
		GameCanvas.resetItems();
		totalScore = 0;
		saveGame(0);
		saveGame(activeSlot + 1);
	}

	// -------------------------------------------------------------------------
	// High score screen builder
	// -------------------------------------------------------------------------

	private void buildScoresMenu()
	{
		// Recreated on each call so the lines show the current table, e.g. "1. ... 100".
		scoresMenu = new Screen(0, 0, 176, screenHeight, 1);

		ScreenItem header;
		(header = new ScreenItem((byte) 5, texts[19])).font = 32;
		scoresMenu.add(header);

		for (int i = 0; i < MAX_RECORDS; ++i)
		{
			String label = new StringBuffer()
			                   .append( i + 1 )
			                   .append( "." )
			                   .append( " ... " )
			                   .append( highScores[ i ] ).toString();

			ScreenItem scoreLine = new ScreenItem((byte) 5, label);
			scoresMenu.add(scoreLine);
		}

		scoresMenu.rightCommand = new ScreenItem((byte) 3, images[ 5 ]);
		scoresMenu.id       = 7;
		scoresMenu.listener = this;
		scoresMenu.layout();
		// Centered in the space below the header image: (header height + screenHeight - content
		// height) / 2.
		scoresMenu.top  = (images[1].getHeight() +
		                (screenHeight - scoresMenu.contentHeight)) >> 1;
		// The first call runs before scoresButton exists; later calls relink it to the new screen.
		if (scoresButton != null)
			scoresButton.target = scoresMenu;
	}

	// -------------------------------------------------------------------------
	// Frame rect helper
	// -------------------------------------------------------------------------

	private void setFrameRect(int x, int y, int width, int height)
	{
		// Stores the frame and keeps it between y 5 and screenHeight - 20.
		frameX = (short) x;
		frameY = (short)y;
		frameW = (short)width;
		frameH = (short) height;
		if (frameY + frameH > screenHeight - 15 - 5 ||
		    frameY < 5)
		{
			// A frame starting below y 5 that overruns is recentered in the top screenHeight - 20
			// pixels and the content moves by the same amount. With screenHeight 208, y 100 and
			// height 120, y becomes (188 - 120) / 2 = 34 and top drops by 66.
			if (frameY > 5)
			{
				short prevY = frameY;
				frameY = (short)( (screenHeight - 15 - 5) - frameH >> 1 );
				currentScreen.top -= prevY - frameY;
				// A frame taller than screenHeight - 27 is pinned at 5 with that height, and top
				// is set to the earlier frame y.
				if (frameH > screenHeight - 15 - 12)
				{
					frameY = 5;
					currentScreen.top = prevY;
					frameH = (short)( screenHeight - 15 - 12 );
				}
			}
			else
			{
				// A frame starting at y 5 or above is pinned at 5 with height screenHeight - 27.
				frameY = 5;
				frameH = (short)( screenHeight - 15 - 12 );
			}
		}
	}

	// -------------------------------------------------------------------------
	// Frame position for the current screen
	// -------------------------------------------------------------------------

	public final void updateFrameRect()
	{
		// Main and battle menus use a frame 15 pixels in and 146 wide; the briefing asks for full
		// height, which setFrameRect turns into y 5 and height screenHeight - 27; the rest are 168
		// wide. Each frame starts 4 pixels above the screen's top.
		int screenId = currentScreen.id;

		if (screenId == 2 || screenId == 5)
			setFrameRect( 15, currentScreen.top - 4, 146,
			            currentScreen.contentHeight + 3);
		else if (screenId == 15)
			setFrameRect( 4, currentScreen.top - 4,
			            168, screenHeight);
		else
			setFrameRect( 4, currentScreen.top - 4,
			            168, currentScreen.contentHeight + 3);
	}

	// -------------------------------------------------------------------------
	// Box drawing helper
	// -------------------------------------------------------------------------

	public final void drawBox(int x, int y, int width, int height, boolean active)
	{
		// Fills from the bottom row up with two alternating colors, brighter when active, then
		// draws a double frame reaching two pixels outside the box.
		boolean altRow = true;
		for (int row = y + height; --row >= y; altRow = !altRow)
		{
			if (altRow)
			{
				if (active)
					graphics.setColor(7851393);
				else
					graphics.setColor(3765312);
			}
			else if (active)
				graphics.setColor(1804328);
			else
				graphics.setColor(475918);
			graphics.drawLine( x, row, x + width, row );
		}

		// The clip is reset to the full screen before the frame, so later drawing is unclipped as
		// well.
		graphics.setClip(0, 0, 176, screenHeight);
		graphics.setColor( outlineColor );
		graphics.drawRect( x, y, width, height );
		graphics.setColor( borderColor );
		graphics.drawRoundRect( x - 1, y - 1, width + 2, height + 2, 2, 2 );
		graphics.setColor( outlineColor );
		graphics.drawLine( x + 1, y - 2, x + width - 1, y - 2 );
		graphics.drawLine( x + 1, y + height + 2, x + width - 1, y + height + 2 );
		graphics.drawLine( x - 2, y + 1, x - 2, y + height - 1 );
		graphics.drawLine( x + width + 2, y + 1, x + width + 2, y + height - 1 );
	}

	// -------------------------------------------------------------------------
	// Stats overview drawing
	// -------------------------------------------------------------------------

	private void drawLevelUp()
	{
		// Stats overlay: up to four stacked boxes, one per party slot, each with name and level,
		// power and skill plus their gains.
		int lineHeight = TextRenderer.getLineHeight(1);
		int y = 4;
		// Four boxes share the height left after 43 pixels: screenHeight 208 gives 165 / 4 = 41.
		int boxH = (screenHeight - 24 - 4 - 15) >> 2;
		int slotsToShow = MAX_EQUIP_ITEMS;

		// Before hint 2 has been seen only two members are listed, and one box is drawn over the
		// space of the last two; with box height 41 it starts at y 98 and is 88 high.
		if (!unlockFlags[2])
		{
			slotsToShow = 2;
			drawBox( 4, boxH + 4 + 6 + boxH + 6, 168, boxH + boxH + 6, false );
		}

		for (int k = 0; k < slotsToShow; ++k)
		{
			drawBox( 4, y, 168, boxH, false );
			byte itemIdx = equippedItems[ k ];

			// A member with health exactly 0 is still listed; only an empty slot or negative
			// health leaves the box blank.
			if (itemIdx >= 0 && Battle.items[ itemIdx ].health >= 0)
			{
				ItemRecord item = Battle.items[ itemIdx ];

				int rowY = y + 4;

				TextRenderer.drawString(32, unitNames[itemIdx],
				               6, rowY, 20);
				TextRenderer.drawString( 1, "+", 151, rowY, 17 );
				TextRenderer.drawString(1, "" + item.levelGain, 145, rowY, 24);
				TextRenderer.drawString(1, "" + item.level, 157, rowY, 20);
				TextRenderer.drawString(33, texts[42], 78, rowY, 20);
				rowY += lineHeight - 1;

				TextRenderer.drawString( 1, "+", 151, rowY, 17 );
				TextRenderer.drawString(1, "" + (item.powerGain & 0xFF), 145, rowY, 24);
				TextRenderer.drawString(1, "" + (item.power & 0xFF), 157, rowY, 20);
				TextRenderer.drawString(33, texts[43], 78, rowY, 20);
				rowY += lineHeight - 1;

				TextRenderer.drawString(33, texts[44], 78, rowY, 20);
				TextRenderer.drawString( 1, "+", 151, rowY, 17 );
				TextRenderer.drawString(1, "" + (item.skillGain & 0xFF), 145, rowY, 24);
				TextRenderer.drawString(1, "" + (item.skill & 0xFF), 157, rowY, 20);
			}
			y += boxH + 6;
		}
		TextRenderer.setFont(1, 33);
	}

	// -------------------------------------------------------------------------
	// Screen fade
	// -------------------------------------------------------------------------

	public final void setFading(boolean fadeIn)
	{
		// Blocks for about 240 ms: eight synchronous repaints 30 ms apart, each advancing drawFade
		// by one step, starting at 0 for fade-in and 7 for fade-out.
		if (fadeIn)
		{
			fadingIn = true;
			fadingOut = false;
			fadeStep = 0;
		}
		else
		{
			fadingOut = true;
			fadingIn = false;
			fadeStep = 7;
		}

		for (int i = 0; i < 8; ++i)
		{
			repaintNow();
			sleep(30);
		}

		// After a fade-in the last loop paint still showed step 7, so one more repaint draws the
		// frame with no fade.
		if (fadeIn)
			repaintNow();
	}
}
