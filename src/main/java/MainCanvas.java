/*
 * Runs the whole game on one full-screen canvas: run() loads strings, images, game data and saved
 * records while drawing a progress bar, then hands control to runLoop, a frame loop of about 55 ms
 * that dispatches on state. Key callbacks on the system event thread only store keyCode and
 * gameAction and raise inputPending; runLoop forwards them to the open Panel, which calls back
 * into onCommand and onSliderChanged. Those handlers change screens by setting nextScreen and
 * calling startPanelSlide, or by moving state to a transition that runLoop performs once. paint
 * draws per state and currentScreen.type, animates the panel frame toward its target rectangle and
 * calls onPanelSlideDone when the frame finishes closing or opening. Settings, ranking and slot
 * summaries live in the COMMON record, each slot's campaign in its own record, and most of that
 * data sits in static fields shared with Game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game thread; the event thread enters only through keyPressed, keyReleased, paint,
 * hideNotify and sizeChanged, so keyCode, gameAction and currentScreen are touched from both.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

	private Main main;
	/**
	 * Set at the start of run so static helpers such as repaintNow and setProgressBar can repaint
	 * without a reference.
	 */
	private static MainCanvas instance;
	public static Thread thread;
	/**
	 * Set on each paint; drawPanel and the other draw helpers use it, so they only work during a
	 * paint call.
	 */
	static Graphics graphics;
	private Game game;
	/**
	 * -1 is the black start screen, 0..4 the splash steps (3 is skipped), 6 the panel screens, 7
	 * the battle, and 8 and 10..18 transitions that runLoop performs once before returning to 6 or
	 * 7.
	 */
	private byte state = -1;
	private boolean stopped;
	/**
	 * Slot 0 holds splash images during loading; item icons live at 49..93 (id + 49) and the map
	 * at 94..96, and several slots are filled only when a screen needs them.
	 */
	public static Image images[] = new Image[97];
	/**
	 * Ends at 3 after loading, the count of extra splash entries at the head of /i, so skipping n
	 * + imageSet entries reaches the entry for slot n.
	 */
	public static byte imageSet = -1;
	/**
	 * Collects key codes as characters between '#' and '*' for the cheat check in keyPressed.
	 */
	private StringBuffer keyBuffer = new StringBuffer(10);
	private boolean typingCheat;
	private static boolean unlockAllCheat = false;
	public static boolean debugMode = false;
	private static boolean showBuildTag = false;
	public static boolean soundOn;
	public static boolean vibrationOn = true;
	/**
	 * Last pressed key and its game action, written by the key callbacks and cleared by runLoop,
	 * drawNameEntry and several handlers once they have used them.
	 */
	public int keyCode, gameAction;
	/**
	 * Set by keyPressed when a screen is open; runLoop hands that key to the screen once and
	 * clears the flag.
	 */
	private boolean inputPending = false;
	/**
	 * Set by keyReleased; runLoop clears the stored key at the end of the pass once no pressed key
	 * is still waiting for the screen.
	 */
	private boolean releasePending;
	Panel currentScreen;
	private Panel mainMenu, optionsMenu, gameMenu, rankingScreen, summaryScreen,
	resultScreen, mapScreen, partyScreen, partyViewScreen, itemCategoryScreen,
	itemInfoScreen, levelUpScreen, storyScreen, lootScreen,
	pauseScreen, previousScreen, nextScreen, exitScreen;
	private MenuItem newGameButton, continueButton, optionsButton, aboutButton,
	creditsButton, exitButton, encyclopediaButton;
	private MenuItem[] itemButtons = new MenuItem[8];
	private MenuItem scoresButton, resumeButton, retryButton, retreatButton,
	partyButton, quitButton, volumeOption, soundModeOption, vibrationToggle, slotsButton,
	okSoftkey, backSoftkey;
	/**
	 * The five ranking entries in descending score order, saved in the COMMON record and shown by
	 * buildRankingScreen.
	 */
	private static String[] rankNames = { "ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO" };
	private static int[] rankScores = { 100, 75, 50, 25, 0 };
	private static byte languageIndex = 0;
	public static String[] texts;
	private static String aboutText, creditsText;
	public static String[] unitNames;
	private static String[] itemNames;
	public static String[] tutorialTexts;
	private static String[] battleTexts, itemDescriptions, statusTexts;
	public static String[] buttonTexts;
	private static String[] storyTexts;
	private static boolean fadeIn, fadeOut;
	/**
	 * Runs from -1 to 8: 0 draws solid black, 1..7 index fadePalettes, and a running fade ends
	 * when the step leaves 0..7.
	 */
	private static byte fadeStep;
	/**
	 * When set, drawTransition holds fadeStep as a fixed dim, used behind loading work;
	 * fadeTransition then continues from that step.
	 */
	private static boolean fadeActive;
	/**
	 * Seven 16x16 tiles of black at decreasing alpha, built once in run.
	 */
	public static int[][] fadePalettes = new int[7][256];
	/**
	 * -1 means no campaign in progress; otherwise the kind of the selected level from levelData
	 * column 4. 21 leads to the ending and 22 to a battle with a fixed squad.
	 */
	public static int levelKind = -1;
	/**
	 * The 26 level cards on the map; animation 0 is the selected card, 1 an open one, and 2 or
	 * more a finished one.
	 */
	public static Animation[] cardStates = new Animation[26];
	private Animation progressHandle, barHandle, bgHandle, textHandle;
	private byte mapBackground = 0;
	/**
	 * -1 before any slot is chosen, else 0..2; the slot's own record is activeSlot + 1.
	 */
	private static byte activeSlot = -1;
	private static boolean slotUsed[] = new boolean[3];
	private static String[] slotNames = new String[3];
	private static int[] slotScores = new int[3];
	/**
	 * Total play time per slot in milliseconds, added to by updatePlayTime.
	 */
	private static long slotTimes[] = new long[3];
	/**
	 * Campaign progress by turns (totalTurns out of 19); slotProgress below is progress by items
	 * seen.
	 */
	private static byte[] slotPercents = new byte[3];
	private static int sessionStart;
	private String hoursText, minutesText, secondsText;
	private static byte[] slotProgress = new byte[3];
	/**
	 * Squad of indices into Game.units, -1 for an empty row; row 0 is the leader.
	 */
	public static byte[] partySlots = new byte[4];
	private static Animation iconHandle;
	/**
	 * Indexed by item id: unlocked items can be equipped, seen items appear in the encyclopedia
	 * and count toward slotProgress.
	 */
	private static boolean[] unlockedItems = new boolean[57];
	private static boolean[] seenItems = new boolean[57];
	public static boolean loadingFlag = false;
	/**
	 * Loading bar fill and full width in pixels; run sets the full width to 280.
	 */
	private static short barWidth, barMaxWidth;
	/**
	 * Per stage, the level indices it offers; turnIndex walks through one row.
	 */
	public static byte[][] levelTable;
	/**
	 * Per level: column 4 is its levelKind, 5 its terrain, 6 the reward item, 7 the bonus item,
	 * and 8 and 9 map markers to toggle, with -1 for none.
	 */
	public static byte[][] levelData;
	/**
	 * stageIndex picks the levelTable row and turnIndex the position in it; dayIndex counts
	 * finished stages and totalTurns finished levels.
	 */
	private static byte stageIndex = 0, turnIndex = 0, dayIndex, totalTurns;
	public static Animation[] enemyHandles;
	/**
	 * Story answers indexed by dayIndex - 2; applyStoryChoice reads them to pick later stages.
	 */
	private static boolean[] storyFlags = new boolean[10];
	private byte itemCategory, itemIndex;
	private boolean hasOtherItems;
	/**
	 * Encyclopedia rows of item ids, one per category button.
	 */
	public static byte[][] itemCategories = new byte[8][];
	/**
	 * Horizontal offset of the item info panel in pixels and its speed of plus or minus 32 per
	 * frame.
	 */
	private short slideOffset, slideSpeed;
	/**
	 * Set once the panel has jumped to the other side, so reaching 0 afterwards ends the slide.
	 */
	private boolean slideDone;
	private byte scrollTick;
	private byte fadeLevel;
	private boolean strengthTooLow;
	private boolean skillTooLow;
	/**
	 * Warning flashes left; blinkOn says whether the warning icons are drawn now.
	 */
	private byte blinkCount;
	private boolean blinkOn;
	/**
	 * Appended to the credits text only while showBuildTag is on.
	 */
	private static final String buildTag = "~||No_E61 24-04-2009 22:17".toUpperCase()
	+ "|Jane".toUpperCase() + "|EXAMPLE STUDIO TEST";
	/**
	 * Indexed by the slot passed to saveData and loadData: 0 the common record, 1..3 the game
	 * slots, 4 a record written with no fields.
	 */
	private static final String[] recordStoreNames = { "COMMON", "SLOT_1", "SLOT_2", "SLOT_3", "QUICK_SLOT" };
	/**
	 * 3 while the slot picker runs at first start, 2 when it was opened from options.
	 */
	private byte dialogMode;
	private String nameInput;
	private int nameCursor;
	/**
	 * Item ids from levelData columns 6 and 7 for the current level; -1 means none.
	 */
	public static byte rewardItem, bonusItem;
	/**
	 * Item id shown on the loot screen in place of the encyclopedia selection, -1 when not in use.
	 */
	private static byte highlightItem = -1;
	/**
	 * Squad row 0..3, and gear column 0 for weapon, 1 for secondary and 2 for armor, as
	 * cycleItemSlot and drawParty use them.
	 */
	private byte itemCursor = 0, itemSubCursor = 0;
	/**
	 * True while the gear columns of the selected row take the keys rather than the unit column.
	 */
	private boolean inItemMenu = false;
	/**
	 * Set during battle so the squad view can be browsed but gear cannot be changed.
	 */
	private boolean itemMenuLocked = false;
	/**
	 * blinkPhase bobs 0, 1, 2, 1, 0 with one step per six frames and offsets the arrows; blinkDir
	 * is its current direction.
	 */
	private byte blinkPhase = 0;
	private byte blinkDir = 1;
	private static byte blinkTicks = 0;
	private boolean battleIntro;
	private boolean hintShown;
	private static boolean[] seenTutorial = new boolean[6];
	/**
	 * Wrapped lines of the current intro, briefing or story text.
	 */
	private String[] dialogLines;
	/**
	 * Typewriter state: lineScroll is the first line on the page, lineIndex the line being typed
	 * or the last one shown, lineCharIndex the chars typed in it.
	 */
	private short lineCharIndex, lineIndex;
	private boolean lineTyping;
	private short lineScroll;
	private boolean arrowVisible;
	private byte arrowTicks;
	/**
	 * Index of the selected map card, which is also the row in levelData.
	 */
	private static byte currentLevel;
	/**
	 * True while a briefing or story text is open over the map.
	 */
	private boolean scrollingText;
	/**
	 * scrollX is the map image's x; it wraps so scrollX - 160 stays within -scrollWidth..-1.
	 */
	private int scrollX, scrollWidth;
	/**
	 * scrollDirection true moves scrollX up by 2 per frame while scrolling is set.
	 */
	private boolean scrolling, scrollDirection;
	/**
	 * Scanline position and step shared by every drawPanel call.
	 */
	private short scanlineY;
	private byte scanlineStep;
	/**
	 * Frame colours used by drawPanel and the loading bar.
	 */
	private int colorBorder = 7339620, colorFill = 3900491;
	/**
	 * Current and target rectangle of the animated panel frame; a width or height of -1 means
	 * fully closed.
	 */
	private short panelX, panelY, panelW, panelH;
	private short targetX, targetY, targetW, targetH;
	/**
	 * panelMoving is true during the animation; panelVisible says whether the frame opens or
	 * closes.
	 */
	private boolean panelMoving, panelVisible;
	/**
	 * Set once a story choice is made, so the next OK on the story screen goes to the map.
	 */
	private boolean storyPending;
	private int bannerY;
	/**
	 * Banner state shared with the game: active while showBanner runs, with bannerReady set once
	 * its fade-out is done.
	 */
	public static boolean bannerActive;
	public static boolean countdownShown;
	private static boolean bannerMoving;
	private static boolean bannerReady;

	public MainCanvas(Main main) {
		this.main = main;
		Main.instance = main;
	}

	/**
	 * Spins on Thread.yield until the deadline passes, so millis is a minimum delay.
	 */
	private static void sleep(int millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			Thread.yield();
	}

	/**
	 * Milliseconds truncated to int; the difference of two such values stays correct across the
	 * wrap.
	 */
	public static int now() {
		return (int) System.currentTimeMillis();
	}

	/**
	 * Loading runs in a fixed order: strings, fade palettes, splash images, the other 96 images,
	 * sprites, game data, saved records, sound and menus. setProgressBar takes values on a
	 * 0..102400 scale, so 61440 fills 60 percent of the bar. After loading a nested runLoop may
	 * handle the first slot choice, then the sound prompt opens, and the final runLoop returns
	 * only after state 15 stops it.
	 */
	public final void run() {
		instance = this;
		// 280 pixels wide, so the bar spans x 20 to 300.
		barMaxWidth = 280;
		state = -1;
		repaintNow();
		loadStrings();
		TextRenderer.init();
		// i = 1 gives alpha (8-1)<<5 = 224 in fadePalettes[0] and i = 7 gives 32 in
		// fadePalettes[6], so lower steps are darker.
		for(int i=1; i<8; i++) {
			int c = (8-i)<<5 << 24;
			for(int j=0; j<fadePalettes[i-1].length; j++)
				fadePalettes[i-1][j] = c;
		}
		// The /i stream holds the splash images first and then one entry per images slot, read
		// strictly in order.
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/i"));
		images[0] = readImage(data, 0, false);
		// The splash steps through state 0, 1, 2 and 4; state 3 is skipped without a fade or an
		// image. Each step fades in and, except the last, holds 2 s and fades out before the next
		// image is read.
		for(int i=0; i<5; i++) {
			state++;
			if(state == 3)
				continue;
			fadeTransition(true);
			int t = (int)System.currentTimeMillis();
			if(i != 4) {
				while((int)System.currentTimeMillis() < t + 2000)
					sleep(100);
				fadeTransition(false);
			}
			// States 0..2 read the next splash; the one read after state 2 stays on screen through
			// state 4 while the rest loads.
			if(state < 3) images[0] = readImage(data, 0, false);
			imageSet++;
		}
		setProgressBar(0);
		// Slots 1..96 follow; 633 per slot puts slot 96 at 60768, just below the next fixed step
		// of 61440. Deferred entries come back null here.
		for(int i=1; i<97; i++) {
			images[i] = readImage(data, 0, false);
			setProgressBar(633 * i);
		}
		try {
			data.close();
		} catch (Exception e) {}
		setProgressBar(61440);
		SpriteLoader.init();
		iconHandle = new Animation(54);
		iconHandle.setAnimation(0);
		setProgressBar(65536);
		GameData.init();
		setProgressBar(69632);
		Game.init(false);
		// Puts the campaign in its starting state before any record is read.
		resetProgress(true);
		// saveData writes each name's length, so names must be non-null before the first save.
		for(int i=0; i<3; i++)
			slotNames[i] = "";
		setProgressBar(71680);
		// A first run writes a default COMMON record. Otherwise COMMON restores settings and
		// activeSlot, then that slot's record is read; with activeSlot -1 the second call reads
		// COMMON again.
		if(!hasSave())
			saveData(0);
		else {
			loadData(0);
			loadData(activeSlot + 1);
		}
		Sound.init();
		setProgressBar(100352);
		initMenus();
		setProgressBar(102400);
		fadeTransition(false);
		loadingFlag = false;
		images[0] = null;
		state = 6;
		// No slot yet: the slot picker runs in dialogMode 3 inside a nested runLoop. Name entry in
		// that mode sets stopped to end the nested loop, and stopped is cleared again so the next
		// runLoop can run.
		if(activeSlot == -1) {
			currentScreen = buildSaveSlots(null);
			currentScreen.softkeyOffset = 0;
			panelMoving = false;
			panelVisible = true;
			dialogMode = 3;
			// A screen reported at any size other than 320x240 is handled as the 240x320 case of
			// sizeChanged, which covers the picker with exitScreen.
			if(super.getWidth() != 320 || super.getHeight() != 240)
				sizeChanged(240, 320);
			fadeTransition(true);
			runLoop();
			stopped = false;
			fadeTransition(false);
		}
		// The sound prompt: texts[9] with two softkeys, handled by onCommand type 1, which turns
		// sound on or off and slides to mainMenu.
		Panel panel = new Panel(0, 0, 320, 240, 1);
		MenuItem button = new MenuItem((byte) 5, texts[9]);
		button.font = 32;
		panel.add(button);
		panel.leftSoftkey = new MenuItem((byte) 3, images[3]);
		panel.rightSoftkey = new MenuItem((byte) 3, images[4]);
		panel.type = 1;
		panel.listener = this;
		panel.layout();
		// Centres the content vertically: a 40-pixel content height gives contentY (240-40)>>1 =
		// 100.
		panel.contentY = (240-panel.contentHeight)>>1;
		currentScreen = panel;
		// The frame encloses the content with 10 pixels above and 4 below.
		setPanelTarget(10, currentScreen.contentY - 10, 300, currentScreen.contentHeight + 14);
		if(super.getWidth() != 320 || super.getHeight() != 240) {
			sizeChanged(240, 320);
			panelMoving = false;
		}
		fadeTransition(true);
		runLoop();
		// runLoop only returns after state 15 sets stopped, so this ends the MIDlet.
		main.destroyApp(true);
		main.notifyDestroyed();
	}

	/**
	 * Reads the string tables in a fixed order. A missing resource or short read leaves the later
	 * tables null. The file suffix comes from languageIndex, which is read here before the common
	 * record is loaded.
	 */
	private void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream(getClass().
					getResourceAsStream(new StringBuffer().append("/l").
							append(languageIndex).toString()));
			// The value of the MIDlet-Version application property is appended to the first
			// string.
			creditsText = stream.readUTF() + " " + main.getAppProperty("MIDlet-Version");
			aboutText = stream.readUTF();
			texts = readStringArray(stream);
			unitNames = readStringArray(stream);
			itemNames = readStringArray(stream);
			tutorialTexts = readStringArray(stream);
			battleTexts = readStringArray(stream);
			itemDescriptions = readStringArray(stream);
			statusTexts = readStringArray(stream);
			buttonTexts = readStringArray(stream);
			storyTexts = readStringArray(stream);
			stream.close();
		} catch (Exception e) {}
	}

	/**
	 * The count is a signed short followed by that many UTF strings. A read failure returns the
	 * array as filled so far, with null entries after it, or null if the count itself could not be
	 * read.
	 */
	private static String[] readStringArray(DataInputStream data) {
		String[] list = null;
		try {
			short count = data.readShort();
			list = new String[count];
			for (int i=0; i<count; i++)
				list[i] = data.readUTF();
		} catch (Exception e) {}
		return list;
	}

	/**
	 * Builds the long-lived panels once; later code re-lays them out instead of rebuilding them.
	 * optionsButton, aboutButton, encyclopediaButton and exitButton sit in both mainMenu and gameMenu, and
	 * onCommand tells them apart by the owner's type.
	 */
	private void initMenus() {
		okSoftkey = new MenuItem((byte) 3, images[3]);
		backSoftkey = new MenuItem((byte) 3, images[5]);
		optionsMenu = new Panel(0, 0, 320, 240, 1);
		// labels is the same array object as MenuItem.sliderLabels, so this writes texts[18] into
		// the shared array.
		String[] labels = MenuItem.sliderLabels;
		labels[0] = texts[18];
		volumeOption = new MenuItem((byte) 4, labels);
		volumeOption.setLabel(14);
		optionsMenu.add(volumeOption);
		soundModeOption = new MenuItem((byte) 4,
				new String[] { texts[23], texts[24], texts[25] });
		soundModeOption.setLabel(22);
		// Start values come from the settings loadData restored, so the options show the saved
		// state.
		soundModeOption.value = Sound.mode;
		optionsMenu.add(soundModeOption);
		vibrationToggle = new MenuItem((byte) 4,
				new int[] { 18, 17 });
		vibrationToggle.setLabel(15);
		vibrationToggle.value = (byte) (vibrationOn ? 1 : 0);
		optionsMenu.add(vibrationToggle);
		slotsButton = new MenuItem((byte) 0, 35);
		optionsMenu.add(slotsButton);
		optionsMenu.leftSoftkey = okSoftkey;
		optionsMenu.rightSoftkey = backSoftkey;
		optionsMenu.type = 6;
		optionsMenu.listener = this;
		optionsMenu.layout();
		optionsMenu.contentY = (240-optionsMenu.contentHeight)>>1;
		buildRankingScreen();
		newGameButton = new MenuItem((byte) 0, 1);
		continueButton = new MenuItem((byte) 0, 2);
		optionsButton = new MenuItem((byte) 0, 3);
		aboutButton = new MenuItem((byte) 0, 4);
		creditsButton = new MenuItem((byte) 0, 5);
		exitButton = new MenuItem((byte) 0, 7);
		scoresButton = new MenuItem((byte) 0, 19);
		// Continue needs both a chosen slot and a campaign in progress (levelKind other than -1).
		if(activeSlot == -1 || levelKind == -1)
			continueButton.setVisible(false);
		mainMenu = new Panel(0, 0, 320, 240, 1);
		mainMenu.add(continueButton);
		if (levelKind == -1)
			continueButton.setVisible(false);
		mainMenu.add(newGameButton);
		encyclopediaButton = new MenuItem((byte) 0, 37);
		mainMenu.add(encyclopediaButton);
		mainMenu.add(optionsButton);
		mainMenu.add(scoresButton);
		mainMenu.add(aboutButton);
		mainMenu.add(creditsButton);
		mainMenu.add(exitButton);
		mainMenu.leftSoftkey = okSoftkey;
		mainMenu.rightSoftkey = backSoftkey;
		mainMenu.type = 2;
		mainMenu.listener = this;
		mainMenu.layout();
		resumeButton = new MenuItem((byte) 0, 8);
		retryButton = new MenuItem((byte) 0, 40);
		quitButton = new MenuItem((byte) 0, 21);
		gameMenu = new Panel(0, 0, 320, 240, 1);
		gameMenu.add(resumeButton);
		partyButton = new MenuItem((byte) 0, 39);
		gameMenu.add(partyButton);
		gameMenu.add(retryButton);
		retreatButton = new MenuItem((byte) 0, 41);
		gameMenu.add(retreatButton);
		gameMenu.add(optionsButton);
		gameMenu.add(aboutButton);
		gameMenu.add(encyclopediaButton);
		gameMenu.add(quitButton);
		gameMenu.add(exitButton);
		gameMenu.leftSoftkey = okSoftkey;
		gameMenu.type = 5;
		gameMenu.listener = this;
		gameMenu.layout();
		gameMenu.contentY = (240-gameMenu.contentHeight)>>1;
		// The ranking's back softkey leads to mainMenu; onCommand type 7 also returns there.
		rankingScreen.rightSoftkey.target = mainMenu;
		// Covers the bottom 112 pixels; drawLevelUp paints the unit boxes above it.
		levelUpScreen = new Panel(0, 128, 320, 112, 1);
		levelUpScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		levelUpScreen.leftSoftkey.target = levelUpScreen;
		levelUpScreen.type = 28;
		levelUpScreen.showCursor = false;
		levelUpScreen.listener = this;
		levelUpScreen.layout();
		summaryScreen = new Panel(0, 0, 320, 240, 1);
		summaryScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		// onCommand type 10 handles the summary's left softkey; the right one leads to
		// levelUpScreen.
		summaryScreen.rightSoftkey = new MenuItem((byte) 3, images[36]);
		summaryScreen.leftSoftkey.target = summaryScreen;
		summaryScreen.rightSoftkey.target = levelUpScreen;
		summaryScreen.type = 10;
		summaryScreen.listener = this;
		summaryScreen.layout();
		resultScreen = new Panel(0, 0, 320, 240, 1);
		resultScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		resultScreen.rightSoftkey = new MenuItem((byte) 3, images[4]);
		resultScreen.leftSoftkey.target = resultScreen;
		resultScreen.rightSoftkey.target = resultScreen;
		resultScreen.type = 11;
		resultScreen.listener = this;
		resultScreen.layout();
		mapScreen = new Panel(0, 0, 320, 240, 1);
		mapScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		mapScreen.rightSoftkey = new MenuItem((byte) 3, images[5]);
		mapScreen.leftSoftkey.target = mapScreen;
		mapScreen.rightSoftkey.target = mapScreen;
		mapScreen.type = 15;
		mapScreen.listener = this;
		mapScreen.showCursor = false;
		mapScreen.layout();
		partyScreen = new Panel(0, 0, 320, 240, 1);
		partyScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		partyScreen.rightSoftkey = new MenuItem((byte) 3, images[37]);
		partyScreen.leftSoftkey.target = partyScreen;
		partyScreen.rightSoftkey.target = partyScreen;
		partyScreen.type = 16;
		partyScreen.listener = this;
		partyScreen.layout();
		partyViewScreen = new Panel(0, 0, 320, 240, 1);
		partyViewScreen.rightSoftkey = new MenuItem((byte) 3, images[5]);
		partyViewScreen.rightSoftkey.target = gameMenu;
		partyViewScreen.type = 17;
		partyViewScreen.listener = this;
		partyViewScreen.layout();
		itemCategoryScreen = new Panel(0, 0, 320, 240, 1);
		itemCategoryScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		itemCategoryScreen.rightSoftkey = new MenuItem((byte) 3, images[5]);
		// Eight category buttons labelled from texts 77..84; updateItemCategories enables only
		// rows that hold a seen item.
		for(int i=0; i<8; i++) {
			itemButtons[i] = new MenuItem((byte) 0, 77 + i);
			itemCategoryScreen.add(itemButtons[i]);
		}
		itemCategoryScreen.type = 18;
		itemCategoryScreen.listener = this;
		itemCategoryScreen.layout();
		itemCategoryScreen.contentY = (240-itemCategoryScreen.contentHeight)>>1;
		itemInfoScreen = new Panel(0, 0, 320, 240, 1);
		itemInfoScreen.leftSoftkey = new MenuItem((byte) 3, images[35]);
		itemInfoScreen.rightSoftkey = new MenuItem((byte) 3, images[5]);
		itemInfoScreen.type = 19;
		itemInfoScreen.padding = 20;
		itemInfoScreen.showCursor = false;
		itemInfoScreen.listener = this;
		itemInfoScreen.layout();
		storyScreen = new Panel(0, 0, 320, 240, 1);
		storyScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		storyScreen.rightSoftkey = new MenuItem((byte) 3, images[4]);
		storyScreen.leftSoftkey.target = storyScreen;
		storyScreen.rightSoftkey.target = storyScreen;
		storyScreen.type = 29;
		storyScreen.listener = this;
		storyScreen.layout();
		lootScreen = new Panel(0, 0, 320, 240, 1);
		lootScreen.leftSoftkey = new MenuItem((byte) 3, images[3]);
		lootScreen.type = 30;
		lootScreen.showCursor = false;
		lootScreen.listener = this;
		lootScreen.layout();
		pauseScreen = new Panel(0, 0, 320, 240, 1);
		String[] t = TextRenderer.wrap(texts[86], 280, 1);
		pauseScreen.add((byte) 2, t);
		pauseScreen.type = 31;
		pauseScreen.listener = this;
		pauseScreen.layout();
		pauseScreen.contentY = (240-pauseScreen.contentHeight)>>1;
		// Laid out for a 240x320 portrait screen: contentY centres the wrapped lines in 320
		// pixels, and type 127 makes paint clear the whole screen black before the panel draws.
		exitScreen = new Panel(0, 0, 320, 240, -1);
		t = TextRenderer.wrap(texts[87], 280, 1);
		exitScreen.add((byte) 2, t);
		exitScreen.contentX = 120;
		exitScreen.contentY = (320-t.length*TextRenderer.lineHeight(1))>>1;
		exitScreen.type = 127;
		exitScreen.listener = this;
		exitScreen.layout();
	}

	/**
	 * Builds the prompt through buildPromptScreen with texts[textIndex], width 320 and Panel
	 * height argument 1.
	 */
	private Panel buildConfirmScreen(int w, int h, int w2, int h2, int z, int textIndex, Panel leftTarget, Panel rightTarget, byte type) {
		return buildPromptScreen(320, 1, texts[textIndex], leftTarget, rightTarget, type);
	}

	/**
	 * Prompt with text wrapped 40 pixels narrower than w (320 gives 280) and two softkeys whose
	 * targets are leftTarget and rightTarget.
	 */
	private Panel buildPromptScreen(int w, int h, String text, Panel leftTarget, Panel rightTarget, byte type) {
		// h goes to Panel as its last constructor argument; most prompts pass 1, while the slot
		// prompt of onCommand type 13 passes -1.
		Panel panel = new Panel(0, 0, 320, 240, h);
		panel.add(new MenuItem((byte)2, TextRenderer.wrap(text, w-40, 1)));
		MenuItem leftSoftkey = new MenuItem((byte)3, images[3]);
		MenuItem rightSoftkey = new MenuItem((byte)3, images[4]);
		leftSoftkey.target = leftTarget;
		rightSoftkey.target = rightTarget;
		panel.leftSoftkey = leftSoftkey;
		panel.rightSoftkey = rightSoftkey;
		panel.listener = this;
		panel.type = type;
		panel.layout();
		// Centres the content vertically, as in run: 60 pixels of content give contentY 90.
		panel.contentY = (240-panel.contentHeight)>>1;
		return panel;
	}

	/**
	 * Types: 3 the about text, 4 the credits (starting at contentY 200 so they scroll up from low
	 * on the screen), 27 texts[85] and 33 statusTexts[24]. Types 27 and 33, and any info screen
	 * built during state 18, get only a left OK softkey; the rest get only a right back softkey.
	 */
	private Panel buildInfoScreen(byte type) {
		Panel panel = new Panel(0, 20, 320, 220, 1);
		String t = "";
		if(type == 3)
			t = aboutText;
		else if(type == 4) {
			t = creditsText;
			panel.contentY = 200;
			// showBuildTag is toggled by a cheat in keyPressed.
			if(showBuildTag)
				t += buildTag;
		} else if(type == 27)
			t = texts[85];
		else if(type == 33)
			t = statusTexts[24];
		panel.add((byte) 2, TextRenderer.wrap(t, 280, 1));
		panel.showCursor = false;
		if(type == 27 || type == 33 || state == 18)
			panel.leftSoftkey = new MenuItem((byte) 3, images[3]);
		else
			panel.rightSoftkey = new MenuItem((byte) 3, images[5]);
		panel.listener = this;
		panel.type = type;
		panel.textAlign = 2;
		panel.layout();
		return panel;
	}

	/**
	 * Entry layout: a flag byte, an optional frame count, a length-prefixed block for
	 * Image.createImage, then one length-prefixed patch per frame. Flag 0x80 marks an empty entry
	 * of one byte; 0x01 marks a deferred entry that is skipped and returns null unless loadFlag is
	 * set. Frame 0 keeps the base data and frame n applies only the n-th patch. Any read or decode
	 * failure returns null.
	 */
	public static Image readImage(DataInputStream data, int frame, boolean loadFlag) {
		try {
			int flags = data.readByte();
			if ((flags & 0x80) != 0)
				return null;
			int frames = 0;
			if ((flags & 0x02) != 0)
				frames = data.readByte();
			if ((flags & 0x01) != 0 && !loadFlag) {
				data.skipBytes(data.readUnsignedShort());
				for(int i=0; i<frames; i++)
					data.skipBytes(data.readUnsignedShort());
				return null;
			}
			byte[] b = new byte[data.readUnsignedShort()];
			data.readFully(b);
			// extra frames patch the image data from offset 0x29
			for(int i=0; i<frames; i++) {
				if(i + 1 == frame)
					data.readFully(b, 0x29, data.readUnsignedShort());
				else
					data.skipBytes(data.readUnsignedShort());
			}
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {return null;}
	}

	/**
	 * Advances past count entries using readImage's layout, deferred ones included. A read failure
	 * abandons that entry and the loop goes on with the next count.
	 */
	public static void skipImages(DataInputStream data, int count) {
		if (count <= 0)
			return;
		for (int x=0; x<count; x++) try {
			int flags = data.readByte();
			if ((flags & 0x80) != 0)
				continue;
			int frames = 0;
			if ((flags & 0x02) != 0)
				frames = data.readByte();
			data.skipBytes(data.readUnsignedShort());
			for(int i=0; i<frames; i++)
				data.skipBytes(data.readUnsignedShort());
		} catch (Exception e) {}
	}

	/**
	 * Each pass is one frame in this order: dialog keys in battle, pending screen input, the work
	 * for the current state, a synchronous repaint, clearing a released key, then a sleep so a
	 * pass lasts about 55 ms. The loop ends only when stopped is set.
	 */
	private void runLoop() {
		long t = System.currentTimeMillis();
		while (!stopped) {
			// While a game dialog is open, keys go to the dialog every frame, including 0,0 on
			// idle frames. The right softkey (-7) always sets Game.skipDialog instead, and the
			// left softkey, FIRE and 5 do the same unless the dialog offers a choice.
			if (state == 7 && game.dialogOpen) {
				if ((keyCode != -6 && gameAction != FIRE && keyCode != KEY_NUM5 || game.dialog.hasChoice())
						&& keyCode != -7) {
					game.dialog.keyPressed(keyCode, gameAction);
					keyCode = 0;
					gameAction = 0;
				} else {
					Game.skipDialog = true;
					keyCode = 0;
					gameAction = 0;
				}
			}
			if (inputPending && currentScreen != null) {
				inputPending = false;
				// Pause screen (type 31): FIRE or 5 returns to the screen hidden behind it, and
				// the key is cleared so that screen does not also act on it.
				if (currentScreen.type == 31
						&& (gameAction == FIRE || keyCode == KEY_NUM5)) {
					if (soundOn)
						Sound.play(2, -1);
					currentScreen = previousScreen;
					keyCode = 0;
					gameAction = 0;
				} else {
					// Squad screens: type 16 gets cursor handling here only once its hint is gone;
					// type 17 is the in-battle view, where itemMenuLocked blocks gear changes. UP
					// and DOWN move the row cursor with wrap over 0..3, or cycle the selected gear
					// while the gear columns are open.
					if (currentScreen.type == 16 && !hintShown
							|| currentScreen.type == 17) {
						if (gameAction == DOWN) {
							if (inItemMenu && !itemMenuLocked)
								cycleItemSlot(true);
							else {
								itemCursor++;
								if (itemCursor == 4)
									itemCursor = 0;
							}
						} else if (gameAction == UP) {
							if (inItemMenu && !itemMenuLocked)
								cycleItemSlot(false);
							else {
								itemCursor--;
								if (itemCursor < 0)
									itemCursor = 3;
							}
						} else if (gameAction == RIGHT) {
							// RIGHT on a row looks for the next unit not already in the squad and
							// with health above 0. Row 0 wraps within units 0..9, so the leader
							// row never empties; other rows run to the end of Game.units and then
							// become -1, and the next press starts again at 0. Coming back to the
							// starting unit leaves the row unchanged.
							if (!inItemMenu) {
								byte prev = partySlots[itemCursor];
								int next = prev;
								boolean changed = false;
								while (true) {
									next++;
									if (itemCursor == 0 && next > 9)
										next = 0;
									else if (next >= Game.units.length) {
										next = -1;
										break;
									}
									if (prev == next)
										break;
									if (next != partySlots[0]
											&& next != partySlots[1]
											&& next != partySlots[2]
											&& next != partySlots[3]
											&& Game.units[next].health > 0) {
										changed = true;
										break;
									}
								}
								// Only units 0..9 are re-equipped on selection; later units keep
								// their current gear.
								if (next >= 10)
									changed = false;
								partySlots[itemCursor] = (byte) next;
								if (changed)
									autoEquip(Game.units[next]);
							} else if (++itemSubCursor >= 3)
								itemSubCursor = 0;
						} else if (gameAction == LEFT) {
							// LEFT mirrors RIGHT: the leader wraps from 0 to 9, and another row
							// goes from 0 to -1 and from -1 to the last unit.
							if (!inItemMenu) {
								byte prev = partySlots[itemCursor];
								int next = prev;
								boolean changed = false;
								while (true) {
									if (--next < 0) {
										if (itemCursor == 0) {
											next = 9;
										} else {
											if (next == -1)
												break;
											next = Game.units.length - 1;
										}
									}
									if (prev == next)
										break;
									if (next != partySlots[0]
											&& next != partySlots[1]
											&& next != partySlots[2]
											&& next != partySlots[3]
											&& Game.units[next].health > 0) {
										changed = true;
										break;
									}
								}
								if (next >= 10)
									changed = false;
								partySlots[itemCursor] = (byte) next;
								if (changed)
									autoEquip(Game.units[next]);
							} else if (--itemSubCursor < 0)
								itemSubCursor = 2;
						} else if ((gameAction == FIRE || keyCode == KEY_NUM5)
								&& !itemMenuLocked) {
							gameAction = 0;
							keyCode = 0;
							byte unitIndex;
							if ((unitIndex = partySlots[itemCursor]) >= 0
									&& Game.units[unitIndex].status == 0) {
								if (inItemMenu && (skillTooLow || strengthTooLow))
									blinkCount = 8;
								else {
									inItemMenu = !inItemMenu;
									itemSubCursor = 0;
									blinkOn = true;
									blinkCount = 0;
								}
							}
						}
					}
					// Screens other than the map (15) and story (29), and those two while
					// scrolling or resizing, only handle the item info slide here: RIGHT or the
					// left softkey starts a slide at +32 pixels per frame and LEFT one at -32,
					// only when none is running and another seen item exists.
					if (currentScreen.type != 15 && currentScreen.type != 29
							|| scrolling || panelMoving) {
						if (currentScreen.type == 19 && hasOtherItems) {
							if ((gameAction != RIGHT && keyCode != -6)
									|| slideSpeed != 0) {
								if (gameAction == LEFT && slideSpeed == 0) {
									slideSpeed = -32;
									slideDone = false;
								}
							} else {
								slideSpeed = 32;
								slideDone = false;
							}
						}
					} else if (currentScreen.type != 29
							&& (gameAction == LEFT || gameAction == RIGHT)
							&& !scrollingText) {
						boolean dir = gameAction == RIGHT;
						int next = currentLevel;
						byte prev = (byte) next;
						do {
							if (dir)
								next++;
							else
								next--;
							if (next >= 26)
								next = 0;
							else if (next < 0)
								next = 25;
						} while (!cardStates[next].visible
								|| cardStates[next].animation != 0
								&& cardStates[next].animation != 1);
						if(currentLevel != next) {
							cardStates[currentLevel].setAnimation(1);
							currentLevel = (byte) next;
							cardStates[currentLevel].setAnimation(0);
						}
						if(prev != currentLevel) {
							scrolling = true;
							scrollDirection = true;
							// Chooses the shorter way round the wrapping background. With
							// scrollWidth 600, the old card at x 100 and the new one at x 500,
							// delta is -400; its size exceeds 300, so scrollDirection stays true
							// and scrollX grows, wrapping past the edge instead of travelling 400
							// pixels the other way.
							int delta = cardStates[prev].x - cardStates[currentLevel].x;
							int distance = delta;
							if (delta < 0)
								distance = -distance;
							if (delta >= scrollWidth>>1 || (delta < 0 && distance <= scrollWidth>>1))
								scrollDirection = false;
							// The progress indicator's mode cycles through 0..2 with the level
							// index.
							progressHandle.mode = (byte) (currentLevel % 3);
							progressHandle.setAnimation(0);
						}
					} else if (gameAction == DOWN) {
						// DOWN while text is typing completes the page at once: 103 / lineHeight
						// lines fit after lineScroll, so with 12-pixel lines lineIndex jumps to
						// lineScroll + 8, clamped to the last line. Otherwise it starts typing the
						// next line on a new page.
						if (lineTyping) {
							lineTyping = false;
							textHandle.setAnimation(1);
							lineIndex = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
							if (lineIndex >= dialogLines.length)
								lineIndex = (short) (dialogLines.length - 1);
							if (lineIndex < dialogLines.length - 1) {
								arrowTicks = 0;
								arrowVisible = true;
							}
						} else if (dialogLines != null && lineIndex < dialogLines.length - 1) {
							lineTyping = true;
							textHandle.setAnimation(0);
							lineIndex++;
							lineScroll = lineIndex;
							lineCharIndex = 0;
						}
					} else if (gameAction == UP) {
						// UP while typing completes the page the same way; otherwise it goes back
						// by one page plus one line, clamped at 0, and retypes from there.
						if (lineTyping) {
							lineTyping = false;
							textHandle.setAnimation(1);
							lineIndex = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
							if (lineIndex >= dialogLines.length)
								lineIndex = (short) (dialogLines.length - 1);
							if (lineIndex < dialogLines.length - 1) {
								arrowTicks = 0;
								arrowVisible = true;
							}
						} else if (lineScroll > 0) {
							lineTyping = true;
							textHandle.setAnimation(0);
							lineScroll -= 103 / TextRenderer.lineHeight(1) + 1;
							if (lineScroll < 0)
								lineScroll = 0;
							lineIndex = lineScroll;
							lineCharIndex = 0;
						}
					}
				}
				// The panel sees the key only while its frame is still and nothing is loading; it
				// may call onCommand, which can replace currentScreen.
				if (!panelMoving && !loadingFlag)
					currentScreen.keyPressed(keyCode, gameAction);
				// On the slot picker the detail strings are refreshed for the highlighted slot
				// after each key. 3,723,000 ms gives 3723 s, that is 1 h, 2 min and 3 s, shown as
				// 01:02:03.
				if (currentScreen != null && currentScreen.type == 13) {
					int slot = currentScreen.selected;
					if (slotUsed[slot]) {
						int totalSeconds = (int) (slotTimes[slot] / 1000L);
						int hours = totalSeconds / 3600;
						int rest = totalSeconds - hours * 3600;
						int minutes = rest / 60;
						int seconds = rest - minutes * 60;
						hoursText = "";
						if (hours < 10)
							hoursText = hoursText + "0" + hours;
						else
							hoursText = "" + hours;
						minutesText = "";
						if (minutes < 10)
							minutesText = minutesText + "0" + minutes;
						else
							minutesText = "" + minutes;
						secondsText = "";
						if (seconds < 10)
							secondsText = secondsText + "0" + seconds;
						else
							secondsText = "" + seconds;
						// The right softkey, which opens the texts[33] prompt, shows for a used
						// slot, or for any slot when the picker was opened from options.
						currentScreen.rightSoftkey.setVisible(true);
					} else if (dialogMode != 3)
						currentScreen.rightSoftkey.setVisible(true);
				}
			}
			switch (state) {
			case 6:
				// Info screens get the current gameAction with key code 0 every frame, so a held
				// direction keeps acting until its release clears it.
				if (currentScreen.type == 3 || currentScreen.type == 4
						|| currentScreen.type == 33 || currentScreen.type == 27)
					currentScreen.keyPressed(0, gameAction);
				// On the map, holding 1 or 3 scrolls by 2 pixels per frame. The wrap keeps scrollX
				// - 160 within -scrollWidth..-1: with width 600, scrollX -441 gives -601, so 599
				// is added and scrollX becomes 158.
				if (currentScreen.type == 15 && !scrolling && !panelMoving) {
					if (keyCode == KEY_NUM1)
						scrollX += 2;
					if (keyCode == KEY_NUM3)
						scrollX -= 2;
					if (scrollX - 160 < -scrollWidth)
						scrollX += scrollWidth - 1;
					if (scrollX - 160 >= 0)
						scrollX -= scrollWidth - 1;
				}
				if (currentScreen.type != 33 && currentScreen.type != 4)
					break;
				// Credits and the ending text scroll up one pixel per frame; once the panel
				// reports no more scrolling, the hidden left softkey appears, pushed 24 pixels
				// down so paint can slide it in.
				if (currentScreen.isScrolling()) {
					if (++scrollTick >= 1) {
						currentScreen.contentY--;
						scrollTick = 0;
					}
				} else if (currentScreen.leftSoftkey != null && !currentScreen.leftSoftkey.isVisible()) {
					currentScreen.leftSoftkey.setVisible(true);
					currentScreen.softkeyOffset = 24;
				}
				// On the ending screen, once the text reaches y 216 the picture is dimmed by a
				// held fade: fadeStep follows fadeLevel 7, 6, 5, 4, 3 over five frames and then
				// stays at 3, which draws fadePalettes[2] at alpha 160.
				if (currentScreen.type == 33 && currentScreen.contentY <= 216) {
					fadeActive = true;
					fadeStep = fadeLevel;
					if (fadeLevel >= 4)
						fadeLevel--;
				}
				break;
			case 7:
				game.update();
				break;
			case 8:
				startGame();
				break;
			// Entering the map: it loads behind a held dim, then the panel opens, directly through
			// onPanelSlideDone when no intro text runs, or as the large text box for the intro.
			case 10:
				state = 6;
				setupLevel(true);
				loadingFlag = false;
				fadeTransition(false);
				currentScreen = mapScreen;
				if (!battleIntro) {
					nextScreen = mapScreen;
					onPanelSlideDone(false);
				} else
					setPanelTarget(10, 20, 300, 190);
				// Track 4 is stopped on arrival, and track 2 starts only when no track is playing.
				if (soundOn && Sound.currentTrack == 4)
					Sound.stop();
				fadeTransition(true);
				if (soundOn && Sound.currentTrack == -1)
					Sound.play(2, -1);
				break;
			// Entering the squad screen: prepareSquad loads under a held dim and the map is
			// unloaded before fading in.
			case 11:
				state = 6;
				prepareSquad();
				loadingFlag = false;
				fadeTransition(false);
				setupLevel(false);
				currentScreen = partyScreen;
				fadeTransition(true);
				break;
			// Loads the encyclopedia images before sliding to it, or frees them when leaving;
			// loadScreenImages(true) itself sets state back to 6.
			case 12:
				if (nextScreen.equals(itemCategoryScreen)) {
					loadScreenImages(true);
					updateItemCategories();
				} else
					loadScreenImages(false);
				loadingFlag = false;
				startPanelSlide();
				state = 6;
				break;
			// Back from the map to mainMenu: play time is banked and saved and the map resources
			// are released.
			case 13:
				state = 6;
				fadeTransition(false);
				updatePlayTime(true);
				setupLevel(false);
				currentScreen = mainMenu;
				setPanelTarget(60, currentScreen.contentY - 10, 200, currentScreen.contentHeight + 14);
				fadeTransition(true);
				break;
			// New game: resetSlot keeps seenItems (resetSeen false), then the type-27 intro text
			// opens, whose OK enters the map.
			case 14:
				fadeTransition(false);
				resetSlot(activeSlot, true, false);
				currentScreen = buildInfoScreen((byte) 27);
				state = 6;
				setPanelTarget(10, 10, 300, 230 - images[42].getHeight() - 8);
				fadeTransition(true);
				break;
			// Exit: after the fade-out the loop ends and run destroys the MIDlet.
			case 15:
				fadeTransition(false);
				stopped = true;
				break;
			// After a level: the first level of a stage from day 2 on opens the story entry
			// storyTexts[(dayIndex-2)*3], and applyStoryChoice later shows one of the two entries
			// after it. Any other case goes back to the map.
			case 16:
				if (turnIndex == 0 && dayIndex >= 2) {
					storyPending = false;
					showStory(true, (dayIndex - 2) * 3);
					currentScreen = storyScreen;
					state = 6;
					break;
				}
				state = 10;
				break;
			// Ending: the deferred picture for slot 47 is read on demand, and the text panel
			// starts below the screen with its softkey hidden until the scroll finishes.
			case 17:
				fadeTransition(false);
				try {
					DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/i"));
					skipImages(data, 47 + imageSet);
					images[47] = readImage(data, 0, true);
					data.close();
				} catch (Exception e) {}
				currentScreen = buildInfoScreen((byte) 33);
				currentScreen.contentY = 240;
				currentScreen.leftSoftkey.setVisible(false);
				currentScreen.layout();
				state = 6;
				fadeLevel = 7;
				if (soundOn)
					Sound.play(2, -1);
				fadeTransition(true);
				break;
			// Credits after the ending: the frame is set at full size at once, with no opening
			// animation.
			case 18:
				fadeTransition(false);
				images[47] = null;
				currentScreen = buildInfoScreen((byte) 4);
				currentScreen.leftSoftkey.setVisible(false);
				currentScreen.layout();
				state = 6;
				panelX = 10;
				panelY = 10;
				panelW = 300;
				panelH = (short) (230 - images[42].getHeight() - 8);
				targetX = panelX;
				targetY = panelY;
				targetW = panelW;
				targetH = panelH;
				fadeTransition(true);
				break;
			default:
				break;
			}
			// serviceRepaints makes paint finish before the pass goes on, so input that paint
			// consumes, as in name entry, and flags it sets are seen in the same pass.
			repaint();
			serviceRepaints();
			// A released key is cleared once drawn, unless its press still waits for the screen.
			if (releasePending && (!inputPending || currentScreen == null)) {
				releasePending = false;
				keyCode = 0;
				gameAction = 0;
			}
			// A pass that took 20 ms sleeps 35 ms; one that took 55 ms or more does not sleep.
			int wait = (int) (55L - (System.currentTimeMillis() - t));
			if (wait > 0)
				sleep(wait);
			t = System.currentTimeMillis();
		}
	}

	protected final void showNotify() {
	}

	/**
	 * Runs when the canvas is hidden, and from sizeChanged. In the menus or battle (state above 5)
	 * it stops sound; during a game it shows gameMenu when no screen is up and banks play time.
	 * Any screen other than type 0, exitScreen and pauseScreen is then covered by pauseScreen and
	 * kept in previousScreen for FIRE to restore.
	 */
	protected final void hideNotify() {
		if (state > 5) {
			if(soundOn)
				Sound.stop();
			if (game != null) {
				if (currentScreen == null)
					currentScreen = gameMenu;
				gameMenu.layout();
				state = 6;
				updatePlayTime(false);
			}
			if (currentScreen.type != 0 && !currentScreen.equals(exitScreen)
					&& !currentScreen.equals(pauseScreen)) {
				previousScreen = currentScreen;
				currentScreen = pauseScreen;
			}
		}
	}

	/**
	 * Only the 320x240 and 240x320 sizes are handled. Returning to 320x240 restores previousScreen
	 * and then pauses it; 240x320 covers the screen with exitScreen, except that a type-0 screen
	 * is only remembered.
	 */
	protected final void sizeChanged(int width, int height) {
		if(width == 320 && height == 240) {
			currentScreen = previousScreen;
			hideNotify();
		} else if(width == 240 && height == 320) {
			if (currentScreen != null && currentScreen.type == 0) {
				previousScreen = currentScreen;
				return;
			}
			if (currentScreen == null || !currentScreen.equals(exitScreen)) {
				hideNotify();
				currentScreen = exitScreen;
			}
		}
	}

	public final void paint(Graphics g) {
		// Statics so drawPanel, TextRenderer and the draw helpers can draw during this call.
		graphics = g;
		TextRenderer.graphics = g;
		switch (state) {
		// Splash states: black for -1, then each splash image centred on a white background, or a
		// different colour for state 2.
		case -1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			break;
		case 0:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 1:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 2:
			graphics.setColor(0xfe802b);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 4:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 320, 240);
			graphics.drawImage(images[0], 160, 120, 3);
			break;
		case 6:
			screens: {
				if (currentScreen.type == 127) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, getWidth(), getHeight());
					break screens;
				}
				// Most panel screens draw the full background picture, plus the header image when
				// the screen's headerId is 0 or more.
				if (currentScreen.type != 0 && currentScreen.type != 15
						&& currentScreen.type != 33) {
					graphics.drawImage(images[9], 160, 120, 3);
					if(currentScreen.headerId >= 0)
						graphics.drawImage(images[1], 160, 2, 17);
				}
				// panel opening / closing animation
				if (panelVisible) {
					// Opening grows the width first by 16 pixels on each side per frame, then the
					// height, then slides the softkeys in 4 pixels per frame. With a target of x
					// 60 and width 200, the frame starts 1 wide at x 160, is at x 64 and width 193
					// after six frames and snaps to 60 and 200 on the seventh.
					if (panelX != targetX) {
						panelX -= 16;
						panelW += 32;
						if (panelX <= targetX) {
							panelX = targetX;
							panelW = targetW;
						}
					} else if (panelY != targetY) {
						panelY -= 16;
						panelH += 32;
						if (panelY <= targetY) {
							panelY = targetY;
							panelH = targetH;
							onPanelSlideDone(true);
							panelMoving = false;
						}
					} else if (currentScreen.softkeyOffset > 0) {
						currentScreen.softkeyOffset -= 4;
						if (currentScreen.softkeyOffset < 0)
							currentScreen.softkeyOffset = 0;
					}
				} else {
					// Closing reverses the order: the softkeys slide out, the height collapses to
					// the centre, then the width; at the end the sizes become -1 and
					// onPanelSlideDone(false) makes nextScreen current and starts opening it.
					if (currentScreen.softkeyOffset < 24) {
						currentScreen.softkeyOffset += 4;
						if (currentScreen.softkeyOffset > 24)
							currentScreen.softkeyOffset = 24;
					}
					if (panelY < targetY) {
						panelY += 16;
						panelH -= 32;
						if (panelY >= targetY) {
							panelY = targetY;
							panelH = -1;
						}
					} else if (panelX < targetX) {
						panelX += 16;
						panelW -= 32;
						if (panelX >= targetX) {
							panelX = targetX;
							panelW = -1;
							panelMoving = false;
							onPanelSlideDone(false);
						}
					}
				}
				// Per-type drawing. Most cases leave the whole block with break screens; cases 19
				// and 30 end with a plain break and reach the item detail code after this switch.
				switch (currentScreen.type) {
				// Battle summary. After a win Game.kills, unitsLost and turns already hold their
				// score parts from endLevel, so 3 kills, 1 lost unit and 12 turns show as 3000,
				// -2500 and -12.
				case 10: {
					drawPanel(5, 5, 310, 100, true, false);
					TextRenderer.drawString(32, texts[56], 160, 10, 17);
					int y = 10 + (TextRenderer.lineHeight(32) + 10);
					TextRenderer.drawString(0, texts[57], 20, y, 20);
					TextRenderer.drawString(32, "" + Game.kills, 300, y, 24);
					y += TextRenderer.lineHeight(32);
					TextRenderer.drawString(0, texts[58], 20, y, 20);
					TextRenderer.drawString(32, "" + Game.unitsLost, 300, y, 24);
					y += TextRenderer.lineHeight(32);
					TextRenderer.drawString(0, texts[59], 20, y, 20);
					TextRenderer.drawString(32, "" + Game.turns, 300, y, 24);
					y += TextRenderer.lineHeight(32);
					TextRenderer.drawString(0, texts[60], 20, y, 20);
					TextRenderer.drawString(32, "" + slotScores[activeSlot], 300, y, 24);
					drawPanel(5, 112, 310, 240 - (100 + images[42].getHeight() + 17), false, false);
					TextRenderer.drawString(0, texts[61], 77, 130, 17);
					y = 130 + TextRenderer.lineHeight(0);
					if (rewardItem >= 0) {
						TextRenderer.drawString(33, itemNames[rewardItem], 77, y, 17);
						// Only ids below 45 have an icon, stored at images 49..93.
						if (rewardItem < 45) {
							y += TextRenderer.lineHeight(0) + 5;
							graphics.drawImage(images[49 + rewardItem], 77, y, 17);
						}
					} else
						TextRenderer.drawString(33, texts[63], 77, y, 17);
					TextRenderer.drawString(0, texts[62], 232, 130, 17);
					y = 130 + TextRenderer.lineHeight(0);
					if (bonusItem >= 0) {
						TextRenderer.drawString(33, itemNames[bonusItem], 232, y, 17);
						if (bonusItem < 45) {
							y += TextRenderer.lineHeight(0) + 5;
							graphics.drawImage(images[49 + bonusItem], 232, y, 17);
						}
					} else
						TextRenderer.drawString(33, texts[63], 232, y, 17);
					break screens;
				}
				// Slot picker: the details of a used slot, with the time strings runLoop
				// formatted, or the empty-slot text texts[28].
				case 13: {
					int slot = currentScreen.selected;
					int lineHeight = TextRenderer.lineHeight(0);
					drawPanelFrame();
					drawPanel(10, 120, 300, 88, true, false);
					TextRenderer.drawString(32, texts[34], 160, 20, 17);
					if (slotUsed[slot]) {
						TextRenderer.drawString(0, texts[29] + ": ", 178, 125, 24);
						TextRenderer.drawString(0, " " + slotNames[slot], 178, 125, 20);
						int y = lineHeight + 125;
						TextRenderer.drawString(0, texts[30] + ": ", 178, y, 24);
						TextRenderer.drawString(0, " " + hoursText + ":" + minutesText + ":" + secondsText, 178, y, 20);
						y += lineHeight;
						TextRenderer.drawString(0, texts[31] + ": ", 178, y, 24);
						TextRenderer.drawString(0, " " + slotPercents[slot] + "%", 178, y, 20);
						y += lineHeight;
						TextRenderer.drawString(0, texts[32] + ": ", 178, y, 24);
						TextRenderer.drawString(0, " " + slotScores[slot], 178, y, 20);
						y += lineHeight;
						TextRenderer.drawString(0, texts[37] + ": ", 178, y, 24);
						TextRenderer.drawString(0, " " + slotProgress[slot] + "%", 178, y, 20);
						break screens;
					}
					TextRenderer.drawString(0, texts[28], 160, 125 + (lineHeight << 1), 17);
					break screens;
				}
				case 14:
					drawNameEntry();
					break screens;
				case 15:
					drawScrollingBackground();
					break screens;
				case 16:
				case 17:
					drawParty();
					if(hintShown)
						TextRenderer.setFont(1, 33);
					break screens;
				case 19:
					// The slide runs in two halves: the panel moves off by 320 pixels, jumps to
					// the opposite side while the next or previous seen item is filled in, then
					// moves back to 0. At 32 pixels per frame each half takes 10 frames.
					if (slideSpeed != 0) {
						slideOffset += slideSpeed;
						if (slideSpeed > 0) {
							if (slideOffset >= 320) {
								slideOffset = -320;
								slideDone = true;
								nextItem(true);
								fillInfoText(itemCategories[itemCategory][itemIndex], itemInfoScreen);
							} else if (slideOffset >= 0 && slideDone) {
								slideSpeed = 0;
								slideOffset = 0;
							}
						} else if (slideOffset <= -320) {
							slideOffset = 320;
							slideDone = true;
							nextItem(false);
							fillInfoText(itemCategories[itemCategory][itemIndex], itemInfoScreen);
						} else if (slideOffset <= 0 && slideDone) {
							slideSpeed = 0;
							slideOffset = 0;
						}
					}
					// falls through to the unit details
				case 30:
					break;
				case 28:
					drawLevelUp();
					break screens;
				case 29:
					drawTextPanel(false);
					break screens;
				case 31:
				case 35:
					drawPanel(20, currentScreen.contentY - 10, 280, currentScreen.contentHeight + 14, false, false);
					TextRenderer.setFont(1, 33);
					break screens;
				case 33:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);
					graphics.drawImage(images[47], 160, 120, 3);
					break screens;
				default:
					drawPanelFrame();
					break screens;
				}
				// Item detail for the encyclopedia (19) and loot (30), shifted with the slide;
				// highlightItem, set for loot, overrides the encyclopedia selection.
				drawPanel(panelX + slideOffset, panelY, panelW, panelH, !panelMoving, false);
				itemInfoScreen.contentX = slideOffset + 20;
				byte itemId = itemCategories[itemCategory][itemIndex];
				if (highlightItem >= 0)
					itemId = highlightItem;
				int statX = 20 + slideOffset;
				if (!panelMoving) {
					TextRenderer.drawString(32, itemNames[itemId], 160 + slideOffset, 16, 17);
					int y = 16 + (TextRenderer.fontHeight(32) + 4);
					// Stat lines by id: below 28 power, accuracy, speed and type; 30..35, the
					// range cycleItemSlot gives the armor column, a single power line under
					// texts[50]; other ids below 45 show speed. Byte stats are masked with 0xff so
					// they read 0..255.
					if (itemId < 45) {
						Item item = Game.items[itemId];
						Image image = images[28];
						graphics.drawImage(image, 300 + slideOffset, y - 5, 24);
						graphics.drawImage(images[itemId + 49], 300 - (image.getWidth() >> 1) + slideOffset,
								y + (image.getHeight() >> 1) + 1, 3);
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[42] + ": ~" + (item.requiredStrength & 0xff), statX, y, 20);
						y += TextRenderer.lineHeight(1);
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[49] + ": ~" + (item.requiredSkill & 0xff), statX, y, 20);
						y += TextRenderer.lineHeight(1);
						if (itemId >= 0 && itemId < 28) {
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[45] + ": ~" + (item.power & 0xff), statX, y, 20);
							y += TextRenderer.lineHeight(1);
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[47] + ": ~" + (item.accuracy & 0xff), statX, y, 20);
							y += TextRenderer.lineHeight(1);
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[46] + ": ~" + (item.speed & 0xff), statX, y, 20);
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[48] + ": ~" + texts[65 + item.type],
									300 - (image.getWidth() >> 1) + slideOffset, y, 17);
						} else if (itemId >= 30 && itemId < 36) {
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[50] + ": ~" + (item.power & 0xff), statX, y, 20);
						} else {
							TextRenderer.setFont(1, 33);
							TextRenderer.drawString(texts[46] + ": ~" + (item.speed & 0xff), statX, y, 20);
						}
					}
					// blinkPhase bobs 0, 1, 2, 1, 0 with one step per six frames and drives the
					// arrow offsets.
					if (++blinkTicks > 5) {
						blinkTicks = 0;
						blinkPhase += blinkDir;
						if (blinkPhase == 2 || blinkPhase == 0)
							blinkDir = (byte) (-blinkDir);
					}
					// Side arrows appear only while no slide runs and another seen item exists.
					if (slideSpeed == 0 && hasOtherItems) {
						Image arrows = images[25];
						graphics.drawRegion(arrows, 0, 0, 8, 14, 0, 3 - blinkPhase, 113, 20);
						graphics.drawRegion(arrows, 8, 0, 8, 14, 0, 317 + blinkPhase - 8, 113, 20);
					}
				}
				TextRenderer.setFont(1, 33);
			}
			// With the frame still, the panel paints its own content. While it animates only the
			// softkey strips are drawn, offset by softkeyOffset so they slide with the frame.
			if (!panelMoving) {
				if (currentScreen.type != 33)
					currentScreen.paint(graphics);
				break;
			}
			Panel screen = currentScreen;
			if (screen.leftSoftkey != null && screen.leftSoftkey.isVisible()) {
				graphics.drawImage(images[42], screen.x, screen.y + screen.height + screen.softkeyOffset, 36);
				screen.leftSoftkey.paint(graphics, screen.x + 7, screen.y + screen.height - 1 + screen.softkeyOffset, 36);
			}
			if (screen.rightSoftkey != null && screen.rightSoftkey.isVisible()) {
				graphics.drawImage(images[43], screen.width, screen.y + screen.height + screen.softkeyOffset, 40);
				screen.rightSoftkey.paint(graphics, screen.x + screen.width - 7,
						screen.y + screen.height - 1 + screen.softkeyOffset, 40);
			}
			break;
		case 7:
			// While the banner runs, the game view is replaced by black.
			if(bannerActive && bannerReady) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				break;
			}
			game.paint();
			break;
		default:
			break;
		}
		// A held dim (fadeActive) goes under the loading bar and banner; a running fade is drawn
		// later, over them.
		if (fadeActive)
			drawTransition(graphics);
		// The ending text is drawn again above the dimming so only the picture darkens.
		if(currentScreen != null && currentScreen.type == 33 && fadeStep != -1)
			currentScreen.paint(graphics);
		if(loadingFlag) {
			int y;
			// During loading a titled panel holds the bar at y 125; the last splash (state 4) and
			// the banner put the bar alone at y 224.
			if (state != 4 && !bannerActive) {
				drawPanel(10, 95, 300, 50, false, false);
				TextRenderer.drawString(32, texts[20], 160, 105, 17);
				y = 125;
			} else y = 224;
			graphics.setColor(0x004000);
			graphics.fillRect(20, y, barMaxWidth, 10);
			graphics.setColor(0xa000);
			// barWidth is the filled part, set by setProgressBar.
			graphics.fillRect(20, y, barWidth, 10);
			graphics.setColor(colorFill);
			graphics.drawRect(20, y, barMaxWidth, 10);
			graphics.setColor(colorBorder);
			graphics.drawRoundRect(19, y - 1, barMaxWidth + 2, 12, 2, 2);
			graphics.setColor(colorFill);
			graphics.drawLine(21, y - 2, barMaxWidth + 20 - 1, y - 2);
			graphics.drawLine(21, y + 10 + 2, barMaxWidth + 20 - 1, y + 10 + 2);
			graphics.drawLine(18, y + 1, 18, y + 10 - 1);
			graphics.drawLine(barMaxWidth + 20 + 2, y + 1, barMaxWidth + 20 + 2, y + 10 - 1);
		}
		if(bannerActive && countdownShown) {
			game.banner.draw(160, 120);
			game.banner.update();
			TextRenderer.drawString(32, texts[51] + " ", 160, bannerY, 17);
		}
		if (!fadeActive)
			drawTransition(graphics);
		// The banner without a countdown is drawn after the fade, so the fade does not cover it.
		if(bannerActive && !countdownShown && currentScreen == null) {
			game.banner.draw(160, 120);
			game.banner.update();
			TextRenderer.drawString(32, texts[51] + " ", 160, bannerY, 17);
		}
	}

	/**
	 * fadeStep 0 is solid black; 1..7 covers the screen with 16x16 tiles of
	 * fadePalettes[fadeStep-1], 20 by 15 tiles. A running fade moves one step per paint: fading in
	 * draws 0..7 and stops at 8, fading out draws 7..0 and stops at -1. A held dim (fadeActive)
	 * keeps its step.
	 */
	private static void drawTransition(Graphics g) {
		if (fadeIn || fadeOut || fadeActive) {
			if (fadeStep == 0) {
				g.setColor(0);
				g.fillRect(0, 0, 320, 240);
			} else for (int y = 224; y > -16; y -= 16) {
				for (int x = 304; x > -16; x -= 16) {
					g.drawRGB(fadePalettes[fadeStep - 1], 0, 16, x, y, 16, 16, true);
				}
			}
			if (!fadeActive) {
				fadeStep += (fadeIn ? 1 : -1);
				if (fadeStep >= 8 || fadeStep < 0)
					fadeIn = fadeOut = false;
			}
		}
	}

	/**
	 * Forces a full paint before returning, so loading code on the game thread can show progress.
	 */
	private static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Keys are ignored while loading or fading, except that the ending screen (type 33) still
	 * takes keys during its held dim.
	 */
	public final void keyPressed(int key) {
		if (!loadingFlag && !fadeIn
				&& !fadeOut && (!fadeActive
						|| currentScreen.type == 33)) {
			// Cheat entry: '#' starts capturing key codes as characters and '*' ends it. The
			// captured string can toggle showBuildTag or debugMode, is passed to game.cheat during
			// a game, and on the about screen (type 3) can unlock or mark items. The '#' and '*'
			// presses still go on to normal handling below.
			if (key == KEY_STAR && typingCheat) {
				String cheat = keyBuffer.toString();
				if (cheat.equals("28453"))
					showBuildTag = !showBuildTag;
				else if (cheat.equals("4636633"))
					debugMode = !debugMode;
				if(game != null)
					game.cheat(cheat);
				else if(currentScreen.type == 3) {
					if(cheat.equals("865625"))
						unlockAllCheat = true;
					else if(cheat.equals("48367")) {
						for (int i = 0; i < unlockedItems.length; i++)
							unlockedItems[i] = true;
					} else if(cheat.equals("723342")) {
						for (int i = 0; i < seenItems.length; i++)
							seenItems[i] = true;
						saveData(activeSlot + 1);
					}
				}
				typingCheat = false;
				keyBuffer.setLength(0);
			} else if (typingCheat)
				keyBuffer.append((char) key);
			else if (key == '#' && !typingCheat)
				typingCheat = true;
			// Letter key codes become keypad codes ('b' to 56, the code of '8'; 'j' to '#'; 'u' to
			// '*', and so on); keyReleased repeats the same table.
			switch (key) {
			case 'b':
				key = 56;
				break;
			case 'f':
				key = 52;
				break;
			case 'g':
				key = 53;
				break;
			case 'h':
				key = 54;
				break;
			case 'j':
				key = 35;
				break;
			case 'm':
				key = 48;
				break;
			case 'n':
				key = 57;
				break;
			case 'r':
				key = 49;
				break;
			case 't':
				key = 50;
				break;
			case 'u':
				key = 42;
				break;
			case 'v':
				key = 55;
				break;
			case 'z':
				key = 51;
				break;
			default:
				break;
			}
			keyCode = key;
			gameAction = 0;
			releasePending = false;
			// The softkeys -6 and -7 keep gameAction 0 so they are not taken for directions.
			if (key != -6 && key != -7) {
				gameAction = getGameAction(key);
				if (gameAction == 0)
					switch (key) {
					case 'b':
						gameAction = 56;
						break;
					case 'f':
						gameAction = 52;
						break;
					case 'h':
						gameAction = 54;
						break;
					case 't':
						gameAction = 50;
						break;
					default:
						break;
					}
			}
			// With a screen open, the key waits for runLoop; nothing else happens on this thread.
			if (currentScreen != null) {
				inputPending = true;
				return;
			}
			// In battle without a dialog: the left softkey opens gameMenu (not while the banner
			// shows), banks play time and switches to menu music; other keys go to the game at
			// once on this thread.
			if (state == 7 && !game.dialogOpen) {
				if (keyCode == -6 && !bannerActive) {
					currentScreen = gameMenu;
					gameMenu.layout();
					state = 6;
					updatePlayTime(false);
					if (soundOn) {
						Sound.stop();
						Sound.play(2, -1);
					}
				} else game.keyPressed(keyCode, gameAction);
			}
		}
	}

	/**
	 * Uses the same letter mapping as keyPressed so press and release codes match, then marks the
	 * stored key as released; runLoop clears it at the end of the frame that took it.
	 */
	public final void keyReleased(int key) {
		switch (key) {
		case 'b':
			key = 56;
			break;
		case 'f':
			key = 52;
			break;
		case 'g':
			key = 53;
			break;
		case 'h':
			key = 54;
			break;
		case 'j':
			key = 35;
			break;
		case 'm':
			key = 48;
			break;
		case 'n':
			key = 57;
			break;
		case 'r':
			key = 49;
			break;
		case 't':
			key = 50;
			break;
		case 'u':
			key = 42;
			break;
		case 'v':
			key = 55;
			break;
		case 'z':
			key = 51;
			break;
		default:
			break;
		}
		// The game receives releases directly.
		if (state == 7)
			game.keyReleased(key, getGameAction(key));
		releasePending = true;
	}

	/**
	 * Dispatches on the owner's type. Handlers set nextScreen and call startPanelSlide in either
	 * order, since nextScreen is read only when the closing animation ends in paint. State changes
	 * take effect on the next runLoop pass.
	 */
	public final void onCommand(Panel owner, MenuItem source) {
		switch (owner.type) {
		// Sound prompt: right turns sound off; left turns it on, starts track 2 and sets the
		// volume slider to volume / 25, so 75 gives 3.
		case 1:
			if (source.equals(owner.rightSoftkey)) {
				soundOn = false;
				nextScreen = mainMenu;
				startPanelSlide();
			} else {
				soundOn = true;
				Sound.play(2, -1);
				volumeOption.value = (byte) (Sound.getVolume() / 25);
				nextScreen = mainMenu;
				startPanelSlide();
			}
			break;
		case 2:
			if (source.equals(continueButton)) {
				// Continue enters the map (state 10) and starts timing the session.
				state = 10;
				sessionStart = (int) System.currentTimeMillis();
			} else if (source.equals(newGameButton)) {
				// New game with nothing in progress starts at once; otherwise a type-25 prompt
				// with texts[36] asks first.
				if (levelKind == -1) {
					state = 14;
				} else {
					nextScreen = buildPromptScreen(320, 1, texts[36],
							mainMenu, mainMenu, (byte) 25);
					startPanelSlide();
				}
			} else if(source.equals(encyclopediaButton)) {
				nextScreen = itemCategoryScreen;
				itemCategoryScreen.layout();
				state = 12;
			} else if (source.equals(optionsButton)) {
				startPanelSlide();
				nextScreen = optionsMenu;
				slotsButton.setVisible(true);
				optionsMenu.layout();
			} else if (source.equals(aboutButton)) {
				startPanelSlide();
				nextScreen = buildInfoScreen((byte) 3);
			} else if (source.equals(creditsButton)) {
				startPanelSlide();
				nextScreen = buildInfoScreen((byte) 4);
			} else if (source.equals(exitButton)
					|| source.equals(owner.rightSoftkey)) {
				// Exit, by button or right softkey, asks with texts[12] in a type-22 prompt.
				nextScreen = buildConfirmScreen(0, 0, 320, 240, 1, 12, mainMenu,
						mainMenu, (byte) 22);
				startPanelSlide();
			} else if(source.equals(scoresButton)) {
				startPanelSlide();
				// currentScreen is set to the owner so the closing animation runs on the menu
				// itself.
				currentScreen = owner;
				nextScreen = rankingScreen;
			}
			break;
		case 3:
		case 4:
			// Ignored while the left softkey is hidden, as during the scrolling credits after the
			// ending.
			if(owner.leftSoftkey != null && !owner.leftSoftkey.isVisible())
				break;
			if (game != null) {
				nextScreen = gameMenu;
			} else if(levelKind == 21) {
				// With levelKind 21 this closes the run: the score enters the ranking, the
				// slot's game ends and a summary panel follows.
				continueButton.setVisible(false);
				mainMenu.layout();
				int score = slotScores[activeSlot];
				// Insertion into the descending table: with scores 100, 75, 50, 25, 0 and a score
				// of 60, the first lower entry is index 2, entries 2 and 3 shift down and the last
				// drops, giving 100, 75, 60, 50, 25. A tie does not displace an entry.
				for(int i=0; i<5; i++) {
					if(score <= rankScores[i])
						continue;
					int j = 5;
					while (--j > i) {
						rankScores[j] = rankScores[j-1];
						rankNames[j] = rankNames[j-1];
					}
					rankScores[i] = score;
					rankNames[i] = slotNames[activeSlot];
					break;
				}
				// The ranking panel holds fixed strings, so it is rebuilt after the change.
				buildRankingScreen();
				updatePlayTime(false);
				// levelKind -1 marks the campaign as finished before both records are saved.
				levelKind = -1;
				saveData(activeSlot + 1);
				saveData(0);
				Panel panel = new Panel(0, 0, 320, 240, 1);
				panel.add((byte) 5, texts[88] + " " + score);
				// Same hh:mm:ss formatting as in runLoop.
				int totalSeconds, hours, rest, minutes, seconds;
				totalSeconds = (int)(slotTimes[activeSlot] / 1000L);
				hours = totalSeconds / 3600;
				rest = totalSeconds - hours * 3600;
				minutes = rest / 60;
				seconds = rest - minutes * 60;
				hoursText = "";
				if (hours < 10)
					hoursText = hoursText + "0" + hours;
				else
					hoursText = "" + hours;
				minutesText = "";
				if (minutes < 10)
					minutesText = minutesText + "0" + minutes;
				else
					minutesText = "" + minutes;
				secondsText = "";
				if (seconds < 10)
					secondsText = secondsText + "0" + seconds;
				else
					secondsText = "" + seconds;
				panel.add((byte) 5, texts[30] + ": " + hoursText + ":" + minutesText + ":" + secondsText);
				panel.add((byte) 5, texts[37] + ": " + slotProgress[activeSlot] + "%");
				// Centres three font-32 lines.
				panel.contentY = (240-(TextRenderer.lineHeight(32)*3))>>1;
				panel.type = 34;
				panel.leftSoftkey = new MenuItem((byte) 3, images[3]);
				panel.leftSoftkey.target = mainMenu;
				panel.listener = this;
				panel.layout();
				nextScreen = panel;
				state = 6;
			} else nextScreen = mainMenu;
			startPanelSlide();
			break;
		case 5:
			// Resume clears the screen so keys reach the game, resets the game's tick count,
			// restarts session timing and plays track 1 when Game.levelType is 0, else track 0.
			if (source.equals(resumeButton)) {
				state = 7;
				currentScreen = null;
				game.ticks = 0;
				sessionStart = (int) System.currentTimeMillis();
				if(soundOn) {
					int track = 0;
					if(Game.levelType == 0)
						track = 1;
					Sound.stop();
					Sound.play(track, -1);
				}
			} else if (source.equals(aboutButton)) {
				startPanelSlide();
				nextScreen = buildInfoScreen((byte) 3);
			} else if (source.equals(optionsButton)) {
				nextScreen = optionsMenu;
				startPanelSlide();
				slotsButton.setVisible(false);
				optionsMenu.layout();
			} else if (source.equals(partyButton))
				currentScreen = partyViewScreen;
			else if (source.equals(retryButton)
					|| source.equals(retreatButton)) {
				// Retry and retreat share one type-32 prompt; its handler tells them apart by
				// gameMenu's selected entry.
				nextScreen = buildConfirmScreen(0, 0, 320, 240, 1, 12, gameMenu,
						gameMenu, (byte) 32);
				startPanelSlide();
			} else if (source.equals(encyclopediaButton)) {
				nextScreen = itemCategoryScreen;
				itemCategoryScreen.layout();
				state = 12;
			} else if (source.equals(exitButton)) {
				nextScreen = buildConfirmScreen(0, 0, 320, 240, 1,
						12, gameMenu, gameMenu, (byte) 22);
				startPanelSlide();
			} else if(source.equals(quitButton)) {
				// Quit asks with texts[13] in a type-23 prompt.
				nextScreen = buildConfirmScreen(0, 0, 320, 240, 1, 13,
						gameMenu, gameMenu, (byte) 23);
				startPanelSlide();
			}
			break;
		case 6:
			// Back saves the settings to COMMON and returns to whichever menu belongs to the
			// current mode.
			if (source.equals(backSoftkey)) {
				saveData(0);
				if(game != null)
					nextScreen = gameMenu;
				else nextScreen = mainMenu;
				startPanelSlide();
			} else if(source.equals(slotsButton)) {
				// The slot picker opens at once; buildSaveSlots sets dialogMode 2 because a caller
				// is given.
				currentScreen = buildSaveSlots(currentScreen);
			} else {
				// OK on a slider or choice steps it forward as if key 6 (code 54) were pressed,
				// then applies the new value.
				MenuItem item = (MenuItem) owner.items.elementAt(owner.selected);
				item.handleKey(54);
				onSliderChanged(item, item.value);
			}
			break;
		case 7:
			startPanelSlide();
			nextScreen = mainMenu;
			currentScreen = owner;
			break;
		case 10:
			// Summary OK: levelKind 22 goes straight to the map; other levels pass through state
			// 16 for a possible story choice.
			if (source.equals(owner.leftSoftkey)) {
				if (levelKind == 22)
					state = 10;
				else state = 16;
			}
			break;
		case 11:
			// After a win the left target is summaryScreen; after a loss it is resultScreen
			// itself.
			if (source.equals(owner.leftSoftkey)) {
				// Loss, left: reload the slot record written when the battle started, which undoes
				// the battle, and return to the map. A won levelKind 21 goes to the ending instead
				// of the summary.
				if (owner.leftSoftkey.target.equals(resultScreen)) {
					loadData(activeSlot + 1);
					state = 10;
				} else if (levelKind == 21)
					state = 17;
				else {
					if(soundOn)
						Sound.play(2, -1);
					currentScreen = summaryScreen;
				}
			} else if (owner.rightSoftkey.target.equals(mainMenu)) {
				// Loss, right, with no unit among the first ten alive: the campaign ends with
				// levelKind -1 and a type-12 panel showing statusTexts[27].
				continueButton.setVisible(false);
				mainMenu.layout();
				levelKind = -1;
				saveData(activeSlot + 1);
				Panel panel = new Panel(0, 0, 320, 240, 1);
				panel.add((byte) 2, TextRenderer.wrap(statusTexts[27], 280, 1));
				panel.type = 12;
				panel.listener = this;
				panel.leftSoftkey = okSoftkey;
				panel.layout();
				panel.contentY = (240-panel.contentHeight)>>1;
				nextScreen = panel;
				currentScreen = owner;
				startPanelSlide();
			} else {
				// Loss, right, with survivors: the current state is saved and the map opens.
				saveData(activeSlot + 1);
				state = 10;
			}
			break;
		case 12:
			// The game-over panel returns to mainMenu with the menu music restarted.
			nextScreen = mainMenu;
			startPanelSlide();
			if(soundOn) {
				Sound.stop();
				Sound.play(2, -1);
			}
			break;
		case 13:
			if (source.equals(owner.leftSoftkey)) {
				int slot = owner.selected;
				// Picking the active, used slot reopens optionsMenu at its final size with no
				// opening animation and no reload.
				if (activeSlot == slot && slotUsed[slot]) {
					currentScreen = optionsMenu;
					panelX = 60;
					panelY = (short) (currentScreen.contentY - 10);
					panelW = 200;
					panelH = (short) (currentScreen.contentHeight + 14);
					targetX = panelX;
					targetY = panelY;
					targetW = panelW;
					targetH = panelH;
					break;
				}
				// Choosing another used slot: saving COMMON first stores the new activeSlot, then
				// the slot's own record is loaded and Continue follows its levelKind.
				activeSlot = (byte) slot;
				if (slotUsed[slot]) {
					saveData(0);
					loadData(slot + 1);
					if (levelKind == -1)
						continueButton.setVisible(false);
					else continueButton.setVisible(true);
					mainMenu.layout();
					currentScreen = optionsMenu;
					panelX = 60;
					panelY = (short) (currentScreen.contentY - 10);
					panelW = 200;
					panelH = (short) (currentScreen.contentHeight + 14);
					targetX = panelX;
					targetY = panelY;
					targetW = panelW;
					targetH = panelH;
					break;
				}
				// Empty slot: go to name entry; levelKind -1 marks no game in progress.
				currentScreen = buildNameEntry(owner);
				gameAction = 0;
				levelKind = -1;
			} else {
				// Right softkey: a texts[33] prompt whose left target is a new name entry and
				// whose right target returns to the picker; type 35 records the choice.
				Panel panel = buildNameEntry(currentScreen);
				currentScreen = buildPromptScreen(320, -1, texts[33], panel, currentScreen, (byte) 35);
			}
			break;
		case 14:
			// Only okSoftkey confirms, which drawNameEntry passes from the grid's last cell; an
			// empty name is ignored.
			if (source.equals(okSoftkey)
					&& !nameInput.equals("")) {
				slotNames[activeSlot] = nameInput;
				slotUsed[activeSlot] = true;
				// From options: back to options at full size and reset the slot, with Game.init
				// and the seen items. At first start (dialogMode 3): reset without Game.init and
				// end the nested runLoop in run.
				if (dialogMode != 3) {
					continueButton.setVisible(false);
					mainMenu.layout();
					currentScreen = optionsMenu;
					panelX = 60;
					panelY = (short) (currentScreen.contentY - 10);
					panelW = 200;
					panelH = (short) (currentScreen.contentHeight + 14);
					targetX = panelX;
					targetY = panelY;
					targetW = panelW;
					targetH = panelH;
					resetSlot(activeSlot, true, true);
				} else {
					resetSlot(activeSlot, false, true);
					stopped = true;
				}
			} else if (source.equals(owner.leftSoftkey)) {
				// The panel's own left softkey acts as FIRE (action 8) on the grid, which
				// drawNameEntry reads during the next paint.
				gameAction = 8;
			}
			break;
		case 15:
			if (source.equals(owner.leftSoftkey)) {
				// OK during the intro steps the text: a typing page is completed first, the last
				// line closes the intro, otherwise the next line is typed.
				if (battleIntro) {
					if (lineTyping) {
						lineTyping = false;
						textHandle.setAnimation(1);
						lineIndex = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
						if (lineIndex >= dialogLines.length)
							lineIndex = (short) (dialogLines.length - 1);
						if (lineIndex < dialogLines.length - 1) {
							arrowTicks = 0;
							arrowVisible = true;
						}
						break;
					}
					if (lineIndex == dialogLines.length - 1) {
						owner.items.removeAllElements();
						owner.layout();
						battleIntro = false;
						nextScreen = mapScreen;
						startPanelSlide();
						// Level 0 marks tutorial 0 and any other level tutorial 1, so setupLevel
						// does not show that intro again.
						if(currentLevel == 0)
							seenTutorial[0] = true;
						else seenTutorial[1] = true;
						break;
					}
					lineTyping = true;
					textHandle.setAnimation(0);
					lineIndex++;
					lineScroll = lineIndex;
					lineCharIndex = 0;
				} else if (!scrollingText) {
					// OK on a card: scroll to it the shorter way and open its briefing.
					scrolling = true;
					scrollDirection = true;
					int delta = -scrollX + 160 - cardStates[currentLevel].x;
					int distance = delta;
					if (delta < 0)
						distance = -distance;
					if (delta >= scrollWidth >> 1 || (delta < 0 && distance <= scrollWidth >> 1))
						scrollDirection = false;
					scrollingText = true;
					// Briefing text: battleTexts[2*level], then battleTexts[2*level+1] after a
					// '||' separator. Level 24 takes entry 19 as its second part, and level 25
					// uses 49 and 41. The second part appears only for the first level of a stage
					// (turnIndex 0) and never for levels 20..23 and 25. Level 3 shows entries 6
					// and 7.
					int first = currentLevel << 1;
					int second = (currentLevel << 1) + 1;
					if (currentLevel == 24)
						second = 19;
					if (currentLevel == 25) {
						second = 41;
						first--;
					}
					String s = battleTexts[first];
					boolean two = turnIndex == 0;
					if (currentLevel >= 20 && currentLevel <= 23 || currentLevel == 25)
						two = false;
					if(two)
						s = s + "||" + battleTexts[second];
					dialogLines = TextRenderer.wrap(s, 280, 1);
					lineIndex = 0;
					lineCharIndex = 0;
					lineScroll = 0;
					lineTyping = true;
					textHandle.setAnimation(0);
				} else if (lineTyping) {
					lineTyping = false;
					textHandle.setAnimation(1);
					lineIndex = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
					if (lineIndex >= dialogLines.length)
						lineIndex = (short) (dialogLines.length - 1);
					if (lineIndex < dialogLines.length - 1) {
						arrowTicks = 0;
						arrowVisible = true;
					}
				} else if (lineIndex < dialogLines.length - 1) {
					lineTyping = true;
					textHandle.setAnimation(0);
					lineIndex++;
					lineScroll = lineIndex;
					lineCharIndex = 0;
				} else {
					// Column 4 of levelData goes into levelKind. Value 22 starts the battle at
					// once with unit 4 alone in the squad and fixed gear for units 1, 4 and 5.
					// Other values go to the squad screen (state 11).
					levelKind = levelData[currentLevel][4];
					if (levelKind != 22) {
						state = 11;
						break;
					}
					retreatButton.setVisible(false);
					gameMenu.layout();
					Game.units[4].weapon = 0;
					Game.units[4].secondary = 36;
					Game.units[4].armor = 30;
					Game.units[1].weapon = 0;
					Game.units[1].secondary = 21;
					Game.units[1].armor = 30;
					Game.units[5].weapon = 0;
					Game.units[5].secondary = 19;
					Game.units[5].armor = 30;
					partySlots[0] = 4;
					partySlots[1] = -1;
					partySlots[2] = -1;
					partySlots[3] = -1;
					state = 8;
				}
			} else if(source.equals(owner.rightSoftkey)) {
				// Right closes the briefing, or without one goes back to mainMenu through state
				// 13.
				if(scrollingText)
					scrollingText = false;
				else state = 13;
			}
			break;
		case 16:
			if(source.equals(owner.leftSoftkey)) {
				// OK on the squad first dismisses a hint and restores the full layout; after that
				// it starts the battle unless a requirement check fails, in which case the warning
				// blinks.
				if (hintShown) {
					hintShown = false;
					owner.rightSoftkey.setVisible(true);
					owner.items.removeAllElements();
					owner.layout();
				} else if (!skillTooLow && !strengthTooLow)
					state = 8;
				else {
					blinkCount = 8;
					blinkOn = true;
				}
			} else {
				// The right softkey re-equips the squad. Weapons, and later secondaries, are
				// cleared first so the one-per-squad checks in autoEquip start free. The
				// highest-skill member picks weapons first and the member with the lowest
				// endurance + skill picks secondaries first. Every other member below 10, or cleared
				// above, is then equipped in position order.
				byte unitA = -1;
				int bestValue = 0;
				byte unitIndex;
				for(int i=0; i<4; i++) {
					if((unitIndex=partySlots[i]) >= 0 && Game.units[unitIndex].status == 0) {
						Unit unit = Game.units[unitIndex];
						unit.weapon = -1;
						if((unit.skill & 0xff) > bestValue) {
							bestValue = unit.skill & 0xff;
							unitA = unitIndex;
						}
					}
				}
				if(unitA >= 0)
					autoEquip(Game.units[unitA]);
				byte unitB = -1;
				bestValue = Short.MAX_VALUE;
				for(int i=0; i<4; i++) {
					if((unitIndex=partySlots[i]) >= 0 && Game.units[unitIndex].status == 0) {
						Unit unit = Game.units[unitIndex];
						unit.secondary = -1;
						int sum = (unit.endurance & 0xff) + (unit.skill & 0xff);
						if(sum < bestValue) {
							bestValue = sum;
							unitB = unitIndex;
						}
					}
				}
				if(unitB >= 0)
					autoEquip(Game.units[unitB]);
				for(int i=0; i<4; i++)
					if((unitIndex=partySlots[i]) >= 0 && unitIndex != unitB && (unitIndex < 10 || Game.units[unitIndex].status == 0))
						autoEquip(Game.units[unitIndex]);
			}
			break;
		case 18:
			// Back from the encyclopedia also goes through state 12, which frees its item images.
			if (source.equals(owner.rightSoftkey)) {
				if(game != null)
					nextScreen = gameMenu;
				else nextScreen = mainMenu;
				state = 12;
			} else {
				// Opening a row: the first nextItem finds the first seen face. The second only
				// learns whether another seen face exists, which shows or hides the left softkey,
				// and the column is then put back. The row must hold a seen item; updateItemCategories
				// disables rows without one.
				itemCategory = (byte) owner.selected;
				itemIndex = -1;
				highlightItem = -1;
				nextItem(true);
				byte firstIndex = itemIndex;
				nextItem(true);
				itemIndex = firstIndex;
				fillInfoText(itemCategories[itemCategory][itemIndex], itemInfoScreen);
				nextScreen = itemInfoScreen;
				slideOffset = 0;
				slideDone = false;
				startPanelSlide();
			}
			break;
		case 19:
			// Item info back to the category list.
			if(source.equals(owner.rightSoftkey)) {
				nextScreen = itemCategoryScreen;
				startPanelSlide();
			}
			break;
		case 22:
			// Exit prompt: right returns to the prompt's target, left exits through state 15.
			if (source.equals(owner.rightSoftkey)) {
				nextScreen = owner.rightSoftkey.target;
				currentScreen = owner;
				startPanelSlide();
			} else {
				state = 15;
				currentScreen = owner;
			}
			break;
		case 23:
			// Quit prompt: left disposes the game, frees the item icons and refills the squad's
			// health before mainMenu opens.
			if (source.equals(owner.rightSoftkey)) {
				nextScreen = owner.rightSoftkey.target;
				currentScreen = owner;
				startPanelSlide();
			} else {
				nextScreen = mainMenu;
				currentScreen = owner;
				startPanelSlide();
				game.dispose(true, true);
				game = null;
				for(int i=0; i<45; i++)
					images[49+i] = null;
				for(int i=0; i<4; i++) {
					byte unitIndex;
					if((unitIndex = partySlots[i]) >= 0) {
						Unit unit = Game.units[unitIndex];
						unit.health = unit.maxHealth;
					}
				}
			}
			break;
		case 25:
			// New game prompt: left starts a new campaign through state 14.
			if (source.equals(owner.rightSoftkey)) {
				nextScreen = owner.rightSoftkey.target;
				currentScreen = owner;
				startPanelSlide();
			} else {
				state = 14;
				currentScreen = owner;
			}
			break;
		case 27:
			// Intro text OK: Continue becomes available, session timing starts and the map opens.
			state = 10;
			continueButton.setVisible(true);
			mainMenu.layout();
			sessionStart = (int) System.currentTimeMillis();
			break;
		case 28:
			// Level-up: on the first levelKind 22 win the tutorial text is dismissed first; then
			// the reward is shown on the loot screen at full size, or without a reward state 16
			// follows.
			if (!seenTutorial[5] && levelKind == 22) {
				seenTutorial[5] = true;
				owner.items.removeAllElements();
				owner.layout();
			} else if (rewardItem >= 0) {
				highlightItem = rewardItem;
				fillInfoText(rewardItem, lootScreen);
				hasOtherItems = false;
				currentScreen = lootScreen;
				panelX = 10;
				panelY = 10;
				panelW = 300;
				panelH = (short) (230 - images[42].getHeight() - 8);
				targetX = panelX;
				targetY = panelY;
				targetW = panelW;
				targetH = panelH;
			} else {
				highlightItem = -1;
				state = 16;
			}
			break;
		case 29:
			if (lineTyping) {
				lineTyping = false;
				textHandle.setAnimation(1);
				lineIndex = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
				if (lineIndex >= dialogLines.length)
					lineIndex = (short) (dialogLines.length - 1);
				if (lineIndex < dialogLines.length - 1) {
					arrowTicks = 0;
					arrowVisible = true;
				}
			} else if (lineIndex < dialogLines.length - 1) {
				lineTyping = true;
				textHandle.setAnimation(0);
				lineIndex++;
				lineScroll = lineIndex;
				lineCharIndex = 0;
			} else if(!storyPending) {
				if (source.equals(owner.leftSoftkey))
					applyStoryChoice(true);
				else applyStoryChoice(false);
			} else state = 10;
			break;
		case 30:
			// Loot: after the reward, a bonus item is shown next; then state 16 follows.
			if(highlightItem == rewardItem && bonusItem != -1) {
				highlightItem = bonusItem;
				fillInfoText(bonusItem, lootScreen);
				hasOtherItems = false;
			} else {
				state = 16;
			}
			break;
		case 32:
			if (source.equals(owner.rightSoftkey)) {
				nextScreen = owner.rightSoftkey.target;
				currentScreen = owner;
				startPanelSlide();
			} else {
				byte unitIndex;
				// Temporary buffs are undone before health is refilled so none carries into the
				// next attempt. retryButton then restarts the same battle (state 8); the other
				// button returns to the map.
				for (int i=0; i<partySlots.length; i++) {
					if ((unitIndex = partySlots[i]) >= 0) {
						Unit unit = Game.units[unitIndex];
						if (unit.buffTurns > 0) {
							unit.buffTurns = 0;
							unit.skill -= unit.buffSkill;
							unit.maxHealth -= unit.buffMaxHealth;
							unit.health -= unit.buffHealth;
							unit.endurance -= unit.buffEndurance;
						}
						unit.health = unit.maxHealth;
					}
				}
				if(((MenuItem)gameMenu.items.elementAt(gameMenu.selected)).equals(retryButton)) {
					state = 8;
					game.dispose(false, false);
				} else {
					state = 10;
					game.dispose(true, true);
					game = null;
				}
				currentScreen = owner;
				// levelKind 22 restores its one-unit squad for the retry or the map.
				if(levelKind == 22) {
					partySlots[0] = 4;
					partySlots[1] = -1;
					partySlots[2] = -1;
					partySlots[3] = -1;
				}
			}
			break;
		case 33:
			// Ending: OK, once shown, leads to the credits.
			if (owner.leftSoftkey.isVisible()) {
				state = 18;
			}
			break;
		case 34:
			startPanelSlide();
			nextScreen = mainMenu;
			break;
		case 35:
			// Left confirms: the slot highlighted in the picker, which is the target of this
			// prompt's right softkey, becomes activeSlot before the name entry opens.
			if (source.equals(owner.leftSoftkey))
				activeSlot = (byte) currentScreen.rightSoftkey.target.selected;
			break;
		default:
			break;
		}
	}

	/**
	 * The volume becomes value * 25, so 4 gives 100, and 0 turns sound off; music starts or stops
	 * only when the on/off state changes. Sound mode 0 or 2 plays track 2 and other modes stop
	 * sound. The vibration toggle gives a 500 ms buzz when turned on and stops vibration when
	 * turned off.
	 */
	public final void onSliderChanged(MenuItem source, int value) {
		if (source.equals(volumeOption)) {
			boolean wasSoundOn = soundOn;
			if (value > 0) {
				Sound.setVolume(value * 25);
				soundOn = true;
			} else
				soundOn = false;
			if (soundOn && !wasSoundOn)
				Sound.play(2, -1);
			else if (!soundOn && wasSoundOn)
				Sound.stop();
		} else if (source.equals(soundModeOption)) {
			Sound.mode = (byte) value;
			if (soundOn) {
				if (Sound.mode != 0 && Sound.mode != 2)
					Sound.stop();
				else Sound.play(2, -1);
			}
		} else if (source.equals(vibrationToggle)) {
			if ((vibrationOn = (value != 0)))
				Main.vibrate(500);
			else Main.vibrate(0);
		}
	}

	/**
	 * Builds the battle for currentLevel under a held dim. The squad is compacted before
	 * game.start, and state 7 is set with currentScreen null so keys reach the game.
	 */
	private void startGame() {
		state = 6;
		fadeActive = true;
		fadeStep = 4;
		game = new Game(this);
		// levelKind 22 battles prepare the fixed-gear units 1, 4 and 5.
		if (levelKind == 22) {
			Game.units[1].prepare();
			Game.units[4].prepare();
			Game.units[5].prepare();
		}
		rewardItem = levelData[currentLevel][6];
		bonusItem = levelData[currentLevel][7];
		// Gaps in positions 2 and then 1 close by shifting later members up and clearing position 3,
		// so {4,-1,7,9} becomes {4,7,9,-1} and {4,-1,-1,9} becomes {4,9,-1,-1}.
		for(int i=2; i>0; i--) {
			if(partySlots[i] == -1) {
				for(int j=i; j<3; j++)
					partySlots[j] = partySlots[j+1];
				partySlots[3] = -1;
			}
		}
		game.start(320, 240);
		// The slot is saved before play; onCommand type 11 reloads this record when a lost battle
		// is left with OK.
		saveData(activeSlot + 1);
		updatePlayTime(true);
		setProgressBar(102400);
		loadingFlag = false;
		if(soundOn)
			Sound.stop();
		fadeTransition(false);
		// levelKind 22 unloads the map here because it skips the squad screen, whose transition
		// otherwise does it.
		if(levelKind == 22)
			setupLevel(false);
		// The gameMenu frame is placed at its final rectangle so opening the menu from battle
		// shows it at once.
		currentScreen = gameMenu;
		currentScreen.layout();
		setPanelTarget(60, currentScreen.contentY - 10, 200, currentScreen.contentHeight + 14);
		panelX = 60;
		panelY = (short) (currentScreen.contentY - 10);
		panelW = 200;
		panelH = (short) (currentScreen.contentHeight + 14);
		panelMoving = false;
		// In battle the squad view shows gear but itemMenuLocked stops changes; prepareSquad
		// clears both flags.
		inItemMenu = true;
		itemMenuLocked = true;
		state = 7;
		currentScreen = null;
		if(soundOn)
			Sound.play(1, -1);
		fadeTransition(true);
		if(levelKind == 22)
			Game.startEvent(1, 16);
		keyCode = 0;
		gameAction = 0;
	}

	/**
	 * Opening with create true makes the COMMON store if absent; only a store with at least one
	 * record counts. Any error counts as no save.
	 */
	private static boolean hasSave() {
		boolean result = false;
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreNames[0], true);
			if (recordStore.getNumRecords() > 0)
				result = true;
			recordStore.closeRecordStore();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes record 1 of recordStoreNames[slot]. Slot 0 holds settings, activeSlot, three slot
	 * summaries and the five ranking entries; slots 1..3 hold one campaign; slot 4 gets no fields.
	 * Names are a length byte and one byte per char. The field order must match loadData. A
	 * failure while building the bytes skips the write, and store errors are ignored.
	 */
	private static void saveData(int slot) {
		byte[] data = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);
			DataOutputStream outputStream = new DataOutputStream(buffer);
			if (slot == 0) {
				outputStream.writeByte(languageIndex);
				outputStream.writeByte(Sound.getVolume());
				outputStream.writeByte(Sound.mode);
				outputStream.writeBoolean(vibrationOn);
				outputStream.writeByte(activeSlot);
				for (int i = 0; i < 3; i++) {
					outputStream.writeBoolean(slotUsed[i]);
					outputStream.writeByte(slotNames[i].length());
					for (int j = 0; j < slotNames[i].length(); j++)
						outputStream.writeByte(slotNames[i].charAt(j));
					outputStream.writeByte(slotPercents[i]);
					outputStream.writeInt(slotScores[i]);
					outputStream.writeLong(slotTimes[i]);
					outputStream.writeByte(slotProgress[i]);
				}
				for (int i = 0; i < 5; i++) {
					outputStream.writeByte(rankNames[i].length());
					for (int j = 0; j < rankNames[i].length(); j++)
						outputStream.writeByte(rankNames[i].charAt(j));
					outputStream.writeInt(rankScores[i]);
				}
			} else if (slot != 4) {
				outputStream.writeByte(levelKind);
				outputStream.writeByte(stageIndex);
				outputStream.writeByte(turnIndex);
				outputStream.writeByte(dayIndex);
				outputStream.writeByte(totalTurns);
				// Eight bytes per unit, in the order loadData reads them back.
				for (int i = 0; i < Game.units.length; i++) {
					Unit unit = Game.units[i];
					outputStream.writeByte(unit.strength);
					outputStream.writeByte(unit.health);
					outputStream.writeByte(unit.maxHealth);
					outputStream.writeByte(unit.skill);
					outputStream.writeByte(unit.endurance);
					outputStream.writeByte(unit.armor);
					outputStream.writeByte(unit.weapon);
					outputStream.writeByte(unit.secondary);
				}
				outputStream.write(partySlots);
				for (int i = 0; i < unlockedItems.length; i++)
					outputStream.writeBoolean(unlockedItems[i]);
				// Cards keep only their animation here; setupLevel rebuilds visibility from it.
				for (int i = 0; i < 26; i++)
					outputStream.write(cardStates[i].animation);
				for (int i = 0; i < storyFlags.length; i++)
					outputStream.writeBoolean(storyFlags[i]);
				for (int i = 0; i < enemyHandles.length; i++) {
					Animation handle = enemyHandles[i];
					int value = handle.animation;
					// hidden markers are stored with an offset of 10
					if(!handle.visible)
						value += 10;
					outputStream.writeByte(value);
				}
				for (int i = 0; i < seenTutorial.length; i++)
					outputStream.writeBoolean(seenTutorial[i]);
				for (int i = 0; i < 57; i++)
					outputStream.writeBoolean(seenItems[i]);
			}
			outputStream.close();
			buffer.close();
			data = buffer.toByteArray();
		} catch (Exception e) {}
		if (data != null) {
			try {
				RecordStore recordStore = RecordStore.openRecordStore(
						recordStoreNames[slot], true);
				// The first save adds record 1; later saves overwrite it.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else recordStore.setRecord(1, data, 0, data.length);
				recordStore.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads record 1 into a 1000-byte buffer and parses it in saveData's order. A parse error
	 * stops at that field and leaves the later fields as they were. Slot 4 parses nothing.
	 */
	private static void loadData(int slot) {
		byte[] data = new byte[1000];
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreNames[slot], true);
			try {
				recordStore.getRecord(1, data, 0);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {}
		try {
			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
			if (slot == 0) {
				languageIndex = inputStream.readByte();
				Sound.setVolume(inputStream.readByte());
				Sound.mode = inputStream.readByte();
				vibrationOn = inputStream.readBoolean();
				activeSlot = inputStream.readByte();
				for (int i = 0; i < 3; i++) {
					slotUsed[i] = inputStream.readBoolean();
					slotNames[i] = "";
					// Bytes are read back unsigned, so each name char is 0..255.
					int length = inputStream.readUnsignedByte();
					for (int j = 0; j < length; j++)
						slotNames[i] = slotNames[i] + (char) inputStream.readUnsignedByte();
					slotPercents[i] = inputStream.readByte();
					slotScores[i] = inputStream.readInt();
					slotTimes[i] = inputStream.readLong();
					slotProgress[i] = inputStream.readByte();
				}
				for (int i = 0; i < 5; i++) {
					int length = inputStream.readUnsignedByte();
					rankNames[i] = "";
					for (int j = 0; j < length; j++)
						rankNames[i] = rankNames[i] + (char) inputStream.readUnsignedByte();
					rankScores[i] = inputStream.readInt();
				}
			} else if (slot != 4) {
				levelKind = inputStream.readByte();
				stageIndex = inputStream.readByte();
				turnIndex = inputStream.readByte();
				dayIndex = inputStream.readByte();
				totalTurns = inputStream.readByte();
				for (int i = 0; i < Game.units.length; i++) {
					Unit unit = Game.units[i];
					unit.strength = inputStream.readByte();
					unit.health = inputStream.readByte();
					unit.maxHealth = inputStream.readByte();
					unit.skill = inputStream.readByte();
					unit.endurance = inputStream.readByte();
					unit.armor = inputStream.readByte();
					unit.weapon = inputStream.readByte();
					unit.secondary = inputStream.readByte();
				}
				inputStream.readFully(partySlots);
				for (int i = 0; i < unlockedItems.length; i++)
					unlockedItems[i] = inputStream.readBoolean();
				for (int i = 0; i < 26; i++)
					cardStates[i].setAnimation(inputStream.readByte());
				for (int i = 0; i < storyFlags.length; i++)
					storyFlags[i] = inputStream.readBoolean();
				for (int i = 0; i < enemyHandles.length; i++) {
					Animation handle = enemyHandles[i];
					int value = inputStream.readByte();
					// Values of 10 or more mark a hidden marker: 13 restores animation 3, hidden.
					if(value >= 10) {
						value -= 10;
						handle.visible = false;
					} else handle.visible = true;
					handle.setAnimation(value);
				}
				for (int i = 0; i < seenTutorial.length; i++)
					seenTutorial[i] = inputStream.readBoolean();
				for (int i = 0; i < 57; i++)
					seenItems[i] = inputStream.readBoolean();
			}
		} catch (Exception e) {}
	}

	/**
	 * Ends a battle: on a win it scores and advances the campaign and saves the slot; for either
	 * outcome it builds resultScreen, disposes the game and opens the result panel with a fade.
	 * After a loss the result screen's softkeys decide what is saved.
	 */
	public final void endLevel(boolean winFlag) {
		fadeTransition(false);
		if (winFlag) {
			// Score: 1000 per kill, -2500 per lost unit and -1 per turn, each written back into
			// Game so summaryScreen shows the parts. 3 kills, 1 loss and 12 turns give 3000 - 2500
			// - 12 = 488. A negative level score counts as 0.
			Game.kills *= 1000;
			Game.unitsLost = -Game.unitsLost * 2500;
			Game.turns = -Game.turns;
			int score = Game.kills + Game.unitsLost + Game.turns;
			if (score < 0)
				score = 0;
			slotScores[activeSlot] += score;
			if (slotScores[activeSlot] < 0)
				slotScores[activeSlot] = 0;
			// Living squad members other than id 13 level up; other living units outside the squad
			// recover.
			for (int a = 0; a < Game.units.length; a++) {
				Unit unit = Game.units[a];
				boolean resting = true;
				for (int c = 0; c < 4; c++)
					if (partySlots[c] >= 0 && Game.units[partySlots[c]].equals(unit)
							&& unit.health > 0 && unit.id != 13) {
						unit.levelUp();
						resting = false;
						break;
					}
				if(resting && unit.health > 0 && unit.id != 13)
					unit.recover();
			}
			// The reward is unlocked and seen; the bonus only for the first level of a stage
			// (turnIndex 0), otherwise bonusItem becomes -1.
			if((rewardItem = levelData[currentLevel][6]) >= 0) {
				unlockedItems[rewardItem] = true;
				seenItems[rewardItem] = true;
			}
			if(turnIndex == 0) {
				if((bonusItem = levelData[currentLevel][7]) >= 0) {
					unlockedItems[bonusItem] = true;
					seenItems[bonusItem] = true;
				}
			} else bonusItem = -1;
			int percent = 0;
			for(int i=0; i<57; i++)
				if(seenItems[i])
					percent++;
			// Seen-item progress uses 49 as the full count: the five starting items give 5*100/49
			// = 10, the value resetProgress sets.
			percent = (percent*100) / 49;
			slotProgress[activeSlot] = (byte) percent;
			// Reward items 52, 53, 54 and 56 bring units 8, 9, 10 and 12 to full health, which
			// makes them selectable.
			if(rewardItem == 52) {
				Game.units[8].health = Game.units[8].maxHealth;
			} else if(rewardItem == 53) {
				Game.units[9].health = Game.units[9].maxHealth;
			} else if(rewardItem == 54) {
				Game.units[10].health = Game.units[10].maxHealth;
			} else if(rewardItem == 56) {
				Game.units[12].health = Game.units[12].maxHealth;
			}
			// Bonus 50 or 51 raises units 13..15 and gives them weapon 8 or armor 33; bonus 55
			// restores unit 11 and unlocks item 28.
			if(bonusItem == 50 || bonusItem == 51) {
				for(int i=0; i<3; i++) {
					Game.units[13+i].strength += 5;
					Game.units[13+i].endurance += 10;
					Game.units[13+i].skill += 10;
					Game.units[13+i].health += 15;
					if(bonusItem == 50)
						Game.units[13+i].weapon = 8;
					else
						Game.units[13+i].armor = 33;
				}
			} else if(bonusItem == 55) {
				Game.units[11].health = Game.units[11].maxHealth;
				unlockedItems[28] = true;
			}
			// Columns 8 and 9 name map markers whose visibility flips on a win; -1 means none.
			for(int c=0; c<2; c++) {
				byte enemy = levelData[currentLevel][8+c];
				if(enemy >= 0) {
					Animation handle = enemyHandles[enemy];
					handle.visible = !handle.visible;
				}
			}
			cardStates[currentLevel].setAnimation(2);
			cardStates[currentLevel].visible = false;
			// levelTable lists each stage's levels; after the last one a new day starts at
			// turnIndex 0.
			if(++turnIndex >= levelTable[stageIndex].length) {
				turnIndex = 0;
				dayIndex++;
			}
			totalTurns++;
			// Win result: title texts[54] and the level's status text, with levels 24 and 25 using
			// the texts of 9 and 20, the numbers the map shows for them.
			resultScreen.items.removeAllElements();
			MenuItem title = new MenuItem((byte) 5, texts[54]);
			title.font = 32;
			resultScreen.add(title);
			byte textIndex = currentLevel;
			if (textIndex == 24) textIndex = 9;
			if (textIndex == 25) textIndex = 20;
			String[] t = TextRenderer.wrap(statusTexts[textIndex], 280, 1);
			resultScreen.add((byte) 2, t);
			// contentY is set from the text height and again from the laid-out height, which
			// includes the title.
			int textHeight = t.length * TextRenderer.lineHeight(1);
			resultScreen.contentY = (240 - textHeight) >> 1;
			resultScreen.leftSoftkey.target = summaryScreen;
			resultScreen.rightSoftkey.setVisible(false);
			resultScreen.layout();
			resultScreen.contentY = (240 - resultScreen.contentHeight)>>1;
			currentScreen = resultScreen;
			// levelKind 22 moves on to the next stage and brings back the retreat button.
			if(levelKind == 22) {
				stageIndex++;
				retreatButton.setVisible(true);
				gameMenu.layout();
			}
			// With item 49 unlocked, units 13..15 are restored after every battle.
			if(unlockedItems[49]) {
				for(int i=0; i<3; i++)
					Game.units[13+i].health = Game.units[13+i].maxHealth;
			}
			// Dead units leave the squad.
			for(int i=0; i<4; i++) {
				byte unitIndex = partySlots[i];
				if(unitIndex >= 0 && Game.units[unitIndex].health <= 0)
					partySlots[i] = -1;
			}
			saveData(activeSlot + 1);
			updatePlayTime(true);
		} else {
			// Loss: text 26 when all of units 0..9 are dead, else 25. All dead sends the right
			// softkey to mainMenu, which onCommand type 11 treats as game over.
			int textIndex = 26;
			boolean allDead = true;
			for(int i=0; i<10; i++)
				if(Game.units[i].health > 0)
					allDead = false;
			if(!allDead)
				textIndex = 25;
			resultScreen.items.removeAllElements();
			MenuItem title = new MenuItem((byte) 5, texts[55]);
			title.font = 32;
			resultScreen.add(title);
			String[] t = TextRenderer.wrap(statusTexts[textIndex], 280, 1);
			resultScreen.add((byte) 2, t);
			int textHeight = t.length * TextRenderer.lineHeight(1);
			resultScreen.contentY = (240 - textHeight) >> 1;
			resultScreen.leftSoftkey.target = resultScreen;
			if(allDead)
				resultScreen.rightSoftkey.target = mainMenu;
			else resultScreen.rightSoftkey.target = resultScreen;
			resultScreen.rightSoftkey.setVisible(true);
			resultScreen.layout();
			resultScreen.contentY = (240 - resultScreen.contentHeight)>>1;
			currentScreen = resultScreen;
			if(unlockedItems[49]) {
				for(int i=0; i<3; i++)
					Game.units[13+i].health = Game.units[13+i].maxHealth;
			}
			for(int i=0; i<4; i++) {
				byte unitIndex = partySlots[i];
				if(unitIndex >= 0 && Game.units[unitIndex].health <= 0)
					partySlots[i] = -1;
			}
		}
		game.dispose(true, true);
		game = null;
		Game.needsReload = true;
		if(winFlag) {
			// After a levelKind 22 win the summary's OK is hidden, so the only way on is the
			// level-up screen, which shows tutorialTexts[29].
			if(levelKind == 22) {
				summaryScreen.leftSoftkey.setVisible(false);
				levelUpScreen.items.removeAllElements();
				String[] t = TextRenderer.wrap(tutorialTexts[29], 280, 1);
				levelUpScreen.add((byte) 2, t);
				levelUpScreen.layout();
			} else {
				summaryScreen.leftSoftkey.setVisible(true);
				levelUpScreen.items.removeAllElements();
			}
		}
		if(soundOn) {
			// Tracks 3 and 4 play once.
			if(winFlag)
				Sound.play(3, 1);
			else Sound.play(4, 1);
		}
		setPanelTarget(10, currentScreen.contentY - 10, 300,
				currentScreen.contentHeight + 14);
		state = 6;
		fadeTransition(true);
	}

	/**
	 * Resets campaign progress: only the five starting items (0, 19, 21, 30, 36) stay unlocked,
	 * and also seen when seenFlag clears the rest. Cards become hidden with animation 1, counters
	 * go to 0, units 10..15 get fixed gear, and every unit from index 8 on starts with health 0,
	 * unavailable until a reward restores it.
	 */
	private static void resetProgress(boolean seenFlag) {
		int a;
		for(a=0; a<unlockedItems.length; a++)
			unlockedItems[a] = false;
		if(seenFlag)
			for(a=0; a<57; a++)
				seenItems[a] = false;
		unlockedItems[0] = true;
		unlockedItems[19] = true;
		unlockedItems[21] = true;
		unlockedItems[36] = true;
		unlockedItems[30] = true;
		seenItems[0] = true;
		seenItems[19] = true;
		seenItems[21] = true;
		seenItems[36] = true;
		seenItems[30] = true;
		// Ten percent, the value endLevel's 5*100/49 gives for the starting items.
		if(activeSlot >= 0)
			slotProgress[activeSlot] = 10;
		for(a=0; a<26; a++) {
			cardStates[a].setAnimation(1);
			cardStates[a].visible = false;
		}
		stageIndex = 0;
		turnIndex = 0;
		dayIndex = 0;
		totalTurns = 0;
		levelKind = -1;
		Game.units[10].weapon = 17;
		Game.units[10].secondary = 41;
		Game.units[10].armor = 35;
		Game.units[11].weapon = 28;
		Game.units[11].secondary = 41;
		Game.units[11].armor = 35;
		Game.units[12].weapon = 8;
		Game.units[12].secondary = 24;
		Game.units[12].armor = -1;
		for(a=0; a<3; a++) {
			Game.units[13+a].weapon = 5;
			Game.units[13+a].secondary = -1;
			Game.units[13+a].armor = 31;
		}
		for(a=0; a<seenTutorial.length; a++)
			seenTutorial[a] = false;
		for(a=8; a<Game.units.length; a++)
			Game.units[a].health = 0;
	}

	/**
	 * loadFlag true loads the map for the current stage under a held dim with progress; false
	 * releases the map images and handles.
	 */
	private void setupLevel(boolean loadFlag) {
		if (loadFlag) {
			fadeActive = true;
			fadeStep = 4;
			setProgressBar(0);
			// Finished cards (animation 2 or more) get mode 0; the unlock-all cheat shows every
			// card.
			for (int j=0; j<cardStates.length; j++) {
				cardStates[j].load();
				cardStates[j].visible = false;
				if(unlockAllCheat) {
					cardStates[j].visible = true;
					cardStates[j].setAnimation(1);
					cardStates[j].mode = -1;
				}
				if(cardStates[j].animation >= 2)
					cardStates[j].mode = 0;
			}
			for (int j=0; j<enemyHandles.length; j++) {
				enemyHandles[j].load();
			}
			// Only this stage's unfinished cards are shown, and the first becomes currentLevel
			// with animation 0. Mode is -1 while more than one level remains: a 3-level stage at
			// turnIndex 2 leaves 1, so mode 0.
			currentLevel = -1;
			int remaining = levelTable[stageIndex].length-turnIndex;
			for(int i=0; i<levelTable[stageIndex].length; i++) {
				byte j = levelTable[stageIndex][i];
				if(cardStates[j].animation < 2) {
					cardStates[j].visible = true;
					if(remaining > 1)
						cardStates[j].mode = -1;
					else cardStates[j].mode = 0;
					if(currentLevel == -1) {
						currentLevel = j;
						cardStates[j].setAnimation(0);
					} else cardStates[j].setAnimation(1);
				}
			}
			scrollingText = false;
			battleIntro = false;
			progressHandle = new Animation(37);
			progressHandle.setAnimation(0);
			barHandle = new Animation(38);
			bgHandle = new Animation(39);
			if(textHandle == null)
				textHandle = new Animation(60);
			setProgressBar(10240);
			SpriteLoader.reload();
			setProgressBar(51200);
			// Intro text: tutorialTexts[0] always for level 0, tutorialTexts[25] for level 1 until
			// tutorial 1 is seen. The right softkey stays hidden until the intro ends.
			if(currentLevel == 0 || (currentLevel == 1 && !seenTutorial[1])) {
				if(currentLevel == 0)
					dialogLines = TextRenderer.wrap(tutorialTexts[0], 280, 1);
				else dialogLines = TextRenderer.wrap(tutorialTexts[25], 280, 1);
				mapScreen.rightSoftkey.setVisible(false);
				battleIntro = true;
				lineTyping = true;
				lineIndex = 0;
				lineScroll = 0;
				lineCharIndex = 0;
				textHandle.setAnimation(0);
			}
			// Background frame from the stage, clamped to 0..6: stage 2 gives 0, stage 8 gives 4,
			// stage 12 gives 6.
			mapBackground = (byte)(stageIndex - 4);
			if(mapBackground < 0) mapBackground = 0;
			if(mapBackground > 6) mapBackground = 6;
			try {
				DataInputStream data = new DataInputStream(
						getClass().getResourceAsStream("/i"));
				// Skipping 94 + imageSet entries reaches slot 94; slots 94 to 96 are read in
				// order, 96 with mapBackground as its frame.
				skipImages(data, 94 + imageSet);
				setProgressBar(61440);
				images[94] = readImage(data, 0, true);
				setProgressBar(71680);
				images[95] = readImage(data, 0, true);
				setProgressBar(81920);
				images[96] = readImage(data, mapBackground, true);
				data.close();
			} catch (Exception e) {}
			setProgressBar(92160);
			// scrollX puts the current card at x 160.
			scrollWidth = images[96].getWidth();
			scrollX = 160 - cardStates[currentLevel].x;
			scrolling = false;
			setProgressBar(102400);
		} else {
			images[94] = null;
			images[95] = null;
			images[96] = null;
			for(int i=0; i<cardStates.length; i++)
				cardStates[i].unload();
			for(int i=0; i<enemyHandles.length; i++)
				enemyHandles[i].unload();
			if(progressHandle != null) {
				progressHandle.release();
				progressHandle = null;
			}
			if(textHandle != null) {
				textHandle.release();
				textHandle = null;
			}
			if(barHandle != null) {
				barHandle.release();
				barHandle = null;
			}
			if(bgHandle != null) {
				bgHandle.release();
				bgHandle = null;
			}
		}
	}

	/**
	 * loadFlag true reads image 28 and the 45 item icons 49..93 under a held dim; false frees
	 * them, through Game when a battle exists.
	 */
	private void loadScreenImages(boolean loadFlag) {
		if (loadFlag) {
			state = 6;
			fadeActive = true;
			fadeStep = 4;
			setProgressBar(0);
			try {
				DataInputStream data = new DataInputStream(
						getClass().getResourceAsStream("/i"));
				// Skip to slot 28 and read it, skip slots 29..48, then read 49..93. Progress ends
				// at 20480 + 44*1820 = 100560.
				skipImages(data, 28 + imageSet);
				setProgressBar(10240);
				images[28] = readImage(data, 0, true);
				skipImages(data, 20);
				setProgressBar(20480);
				for(int i=0; i<45; i++) {
					images[49+i] = readImage(data, 0, true);
					setProgressBar(20480+(i*1820));
				}
				data.close();
			} catch (Exception e) {}
			fadeActive = false;
		} else {
			if (game != null)
				game.freeImages();
			else {
				images[28] = null;
				for(int i=0; i<45; i++)
					images[49+i] = null;
			}
		}
	}

	/**
	 * Three slot entries; at first start (no caller) the right softkey stays hidden. The frame is
	 * placed at its final rectangle with no animation, and the time strings are formatted for the
	 * preselected slot.
	 */
	private Panel buildSaveSlots(Panel caller) {
		Panel slotsPanel = new Panel(0, 0, 320, 240, 1);
		for (int i=0; i<3; i++)
			slotsPanel.add(new MenuItem((byte) 0, texts[27] + " " + (i+1)));
		slotsPanel.contentY = 50;
		slotsPanel.leftSoftkey = new MenuItem((byte) 3, images[3]);
		slotsPanel.rightSoftkey = new MenuItem((byte) 3, images[39]);
		slotsPanel.leftSoftkey.target = slotsPanel;
		if(caller != null)
			dialogMode = 2;
		else slotsPanel.rightSoftkey.setVisible(false);
		slotsPanel.type = 13;
		slotsPanel.listener = this;
		slotsPanel.layout();
		if (activeSlot != -1)
			slotsPanel.selected = activeSlot;
		int slot = slotsPanel.selected;
		int totalSeconds, hours, rest, minutes, seconds;
		totalSeconds = (int)(slotTimes[slot] / 1000L);
		hours = totalSeconds / 3600;
		rest = totalSeconds - hours * 3600;
		minutes = rest / 60;
		seconds = rest - minutes * 60;
		hoursText = "";
		if (hours < 10)
			hoursText = hoursText + "0" + hours;
		else
			hoursText = "" + hours;
		minutesText = "";
		if (minutes < 10)
			minutesText = minutesText + "0" + minutes;
		else
			minutesText = "" + minutes;
		secondsText = "";
		if (seconds < 10)
			secondsText = secondsText + "0" + seconds;
		else
			secondsText = "" + seconds;
		panelX = 30;
		panelY = 8;
		panelW = 260;
		panelH = 100;
		targetX = panelX;
		targetY = panelY;
		targetW = panelW;
		targetH = panelH;
		return slotsPanel;
	}

	/**
	 * Handles and draws the name grid during paint, reading and clearing gameAction. Cells are the
	 * letters of texts[98], the renderer's symbols, then three special cells: a blank that adds a
	 * space, delete, and confirm. Rows hold perRow + 1 cells, so UP and DOWN move by perRow + 1,
	 * and the cursor wraps over all cells. Names stop at 8 chars.
	 */
	private void drawNameEntry() {
		int cellWidth = TextRenderer.stringWidth(0, "O") + 5;
		int cellHeight = TextRenderer.fontHeight(0) + 5;
		TextRenderer.letters.length();
		int symbolCount = TextRenderer.symbols.length();
		int letterCount = texts[98].length();
		int cellCount = letterCount + symbolCount + 3;
		TextRenderer.setFont(0, 32);
		// With width 320 and 14-pixel cells, perRow is 280/14 = 20 and each row holds 21 cells.
		int perRow = (currentScreen.width - 40) / cellWidth;
		drawPanel(10, 44, 300, 80, true, false);
		if (gameAction == RIGHT) {
			nameCursor++;
		} else if (gameAction == LEFT) {
			nameCursor--;
		} else if (gameAction == DOWN) {
			nameCursor += perRow + 1;
		} else if (gameAction == UP) {
			nameCursor -= perRow + 1;
		} else if (gameAction == FIRE) {
			char ch = ' ';
			boolean append = true;
			if (nameCursor < letterCount) {
				ch = texts[98].charAt(nameCursor);
			} else if (nameCursor < letterCount + symbolCount) {
				ch = TextRenderer.symbols.charAt(nameCursor - letterCount);
			} else if (nameCursor == cellCount - 2) {
				if (nameInput.length() > 0)
					nameInput = nameInput.substring(0, nameInput.length() - 1);
				append = false;
			} else if (nameCursor == cellCount - 1) {
				append = false;
				onCommand(currentScreen, okSoftkey);
			}
			if (append && nameInput.length() < 8)
				nameInput = nameInput + ch;
		}
		gameAction = 0;
		// Wrap: LEFT from cell 0 gives -1 and then cellCount - 1, the confirm cell.
		if (nameCursor < 0)
			nameCursor += cellCount;
		else if (nameCursor > cellCount - 1)
			nameCursor -= cellCount;
		int x = currentScreen.x + 20;
		int y = currentScreen.y + 60;
		int column = 0;
		y -= 10;
		for (int i = 0; i < cellCount; i++) {
			if (nameCursor == i) {
				TextRenderer.setFont(32, 0);
				graphics.drawImage(images[41], x, y + 5, 3);
			}
			if (i < letterCount) {
				TextRenderer.drawString("" + texts[98].charAt(i), x, y, 17);
			} else if (i < letterCount + symbolCount) {
				TextRenderer.drawString("" + TextRenderer.symbols.charAt(i - letterCount), x, y, 17);
			} else if (i != cellCount - 3) {
				if (i == cellCount - 2) {
					Image image = images[31];
					if (nameCursor == i)
						image = images[32];
					graphics.drawImage(image, x, y - 2, 17);
				} else if (i == cellCount - 1) {
					Image image = images[33];
					if (nameCursor == i)
						image = images[34];
					graphics.drawImage(image, x, y - 2, 17);
				}
			}
			if (nameCursor == i)
				TextRenderer.setFont(0, 32);
			x += cellWidth;
			if (++column > perRow) {
				column = 0;
				x = currentScreen.x + 20;
				y += cellHeight;
			}
		}
		drawPanel(10, 185, 300, 20, false, false);
		TextRenderer.drawString(nameInput, 160, 190, 17);
	}

	/**
	 * The right softkey's target is the caller, but it starts hidden. Input and cursor start
	 * empty.
	 */
	private Panel buildNameEntry(Panel caller) {
		Panel namePanel = new Panel(0, 0, 320, 240, -1);
		namePanel.leftSoftkey = new MenuItem((byte) 3, images[3]);
		namePanel.rightSoftkey = new MenuItem((byte) 3, images[5]);
		namePanel.leftSoftkey.target = namePanel;
		namePanel.rightSoftkey.target = caller;
		namePanel.rightSoftkey.setVisible(false);
		namePanel.type = 14;
		namePanel.listener = this;
		namePanel.layout();
		nameInput = "";
		nameCursor = 0;
		return namePanel;
	}

	/**
	 * Prepares the squad screen under a held dim: units and sprites, image 28 and the item icons,
	 * a filled squad, open gear columns and at most one hint.
	 */
	private void prepareSquad() {
		fadeActive = true;
		fadeStep = 4;
		setProgressBar(0);
		for (int i = 0; i < Game.units.length; i++)
			Game.units[i].prepare();
		SpriteLoader.reload();
		setProgressBar(10240);
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/i"));
			skipImages(data, 28 + imageSet);
			images[28] = readImage(data, 0, true);
			skipImages(data, 20);
			setProgressBar(30720);
			for (int i = 0; i < 45; i++) {
				images[i + 49] = readImage(data, 0, true);
				// Progress reaches 30720 + 44*1592 = 100768 after the last icon.
				setProgressBar(30720 + i * 1592);
			}
			data.close();
		} catch (Exception e) {}
		// the leader slot must hold a selectable unit
		if (partySlots[0] == -1) {
			// Leader: the first living unit with status 0 not already in the squad; failing that,
			// the last such member moves up from rows 3..1.
			byte candidate = -1;
			for (int i = 0; i < Game.units.length && candidate < 0; i++) {
				Unit unit = Game.units[i];
				if (unit.health > 0 && unit.status == 0) {
					candidate = (byte) i;
					for (int j = 0; j < 4; j++) {
						if (partySlots[j] == i) {
							candidate = -1;
							break;
						}
					}
				}
			}
			if (candidate < 0) {
				for (int i = 3; i >= 0; i--) {
					byte unitIndex = partySlots[i];
					if (unitIndex >= 0 && Game.units[unitIndex].health > 0 && Game.units[unitIndex].status == 0) {
						partySlots[0] = partySlots[i];
						partySlots[i] = -1;
						break;
					}
				}
			} else {
				partySlots[0] = candidate;
				autoEquip(Game.units[candidate]);
			}
		}
		// Empty rows 1..3 take the first living unit not yet in the squad; only status-0 units are
		// auto-equipped.
		for (int i = 1; i < 4; i++) {
			if (partySlots[i] < 0) {
				for (int j = 0; j < Game.units.length; j++) {
					Unit unit = Game.units[j];
					if (unit.health > 0) {
						boolean free = true;
						for (int k = 0; k < 4; k++) {
							if (partySlots[k] == j) {
								free = false;
								break;
							}
						}
						if (free) {
							partySlots[i] = (byte) j;
							if (unit.status == 0)
								autoEquip(unit);
						}
					}
					if (partySlots[i] >= 0)
						break;
				}
			}
		}
		itemMenuLocked = false;
		itemCursor = 0;
		itemSubCursor = 0;
		inItemMenu = false;
		// Each hint shows once: hint 2 first, hint 3 once any of units 10..12 lives, hint 4 once
		// unit 13 lives. The text is tutorialTexts[tutorial + 24], and the panel shrinks to the
		// bottom 136 pixels.
		int tutorial = -1;
		if (!seenTutorial[2]) {
			tutorial = 2;
		} else if (!seenTutorial[3]) {
			if (Game.units[11].health > 0 || Game.units[10].health > 0 || Game.units[12].health > 0)
				tutorial = 3;
		} else if (!seenTutorial[4] && Game.units[13].health > 0) {
			tutorial = 4;
		}
		if (tutorial >= 0) {
			seenTutorial[tutorial] = true;
			String[] lines = TextRenderer.formatLines(TextRenderer.wrap(tutorialTexts[tutorial + 26 - 2], 229, 1));
			partyScreen.add((byte) 2, lines);
			partyScreen.y = 104;
			partyScreen.height = 240 - partyScreen.y;
			partyScreen.y = 240 - partyScreen.height;
			partyScreen.rightSoftkey.setVisible(false);
			partyScreen.showCursor = false;
			partyScreen.layout();
			hintShown = true;
		}
		setProgressBar(102400);
	}

	/**
	 * Draws four squad rows (two while a hint is shown) and the detail box. It also recomputes
	 * skillTooLow (an item needs 11 or more skill than the unit has) and strengthTooLow (an item needs
	 * more strength). Either one blocks closing the item view and starting the battle.
	 */
	private void drawParty() {
		iconHandle.update();
		if (++blinkTicks > 5) {
			blinkTicks = 0;
			blinkPhase += blinkDir;
			if (blinkPhase == 2 || blinkPhase == 0)
				blinkDir = (byte) -blinkDir;
			if (blinkCount > 0) {
				blinkCount--;
				blinkOn = !blinkOn;
				if (blinkCount == 0)
					blinkOn = true;
			}
		}
		skillTooLow = false;
		strengthTooLow = false;
		int y = 4;
		int rows = 4;
		if (hintShown)
			rows = 2;
		// Each row: a unit box at x 40 with name and three stats, and a gear box at x 147 with
		// weapon, secondary and armor. Rows are 46 pixels apart.
		for (int row = 0; row < rows; row++) {
			if (itemCursor == row && !inItemMenu)
				drawPanel(40, y, 99, 40, false, true);
			else
				drawPanel(40, y, 99, 40, false, false);
			byte unitIndex;
			if ((unitIndex = partySlots[row]) >= 0 && Game.units[unitIndex].health > 0) {
				Unit unit = Game.units[unitIndex];
				unit.sprite.setAnimation(0, 0);
				unit.sprite.draw(56, y + 39);
			} else {
				iconHandle.draw(56, y + 39);
			}
			if (unitIndex >= 0) {
				Unit unit = Game.units[unitIndex];
				TextRenderer.drawString(2, unitNames[partySlots[row]], 45, y + 3, 20);
				int textY = y + TextRenderer.fontHeight(2) + 2;
				TextRenderer.drawString(2, texts[42], 72, textY, 20);
				TextRenderer.drawString(1, "" + (unit.strength & 0xff), 136, textY - 1, 24);
				textY += TextRenderer.fontHeight(1);
				TextRenderer.drawString(2, texts[43], 72, textY, 20);
				TextRenderer.drawString(1, "" + (unit.endurance & 0xff), 136, textY - 1, 24);
				textY += TextRenderer.fontHeight(1);
				TextRenderer.drawString(2, texts[44], 72, textY, 20);
				TextRenderer.drawString(1, "" + (unit.skill & 0xff), 136, textY - 1, 24);
			}
			if (!inItemMenu && itemCursor == row) {
				Image arrows = images[25];
				graphics.drawRegion(images[24], 0, 0, 14, 8, 0, 89, y - blinkPhase, 3);
				graphics.drawRegion(images[24], 0, 8, 14, 8, 0, 89, y + 40 + blinkPhase, 3);
				graphics.drawRegion(arrows, 0, 0, arrows.getWidth() >> 1, arrows.getHeight(), 0,
						40 - blinkPhase + 2, y + 20, 10);
				graphics.drawRegion(arrows, arrows.getWidth() >> 1, 0, arrows.getWidth() >> 1, arrows.getHeight(), 0,
						139 + blinkPhase - 3, y + 20, 6);
			}
			if (inItemMenu && itemCursor == row)
				drawPanel(147, y, 132, 40, false, true);
			else
				drawPanel(147, y, 132, 40, false, false);
			int centerY = y + 20;
			if (unitIndex >= 0) {
				Unit unit = Game.units[unitIndex];
				Image frame = images[29];
				graphics.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight() >> 1, 0, 149, y + 2, 20);
				// Requirement checks per piece: a skill gap of 1..10 with enough strength shows
				// the caution icon; a gap of 11 or more shows the blinking warning and sets
				// skillTooLow; any strength gap sets strengthTooLow. Skill 20 against 28 needed is
				// a gap of 8, a caution; against 31 it is 11, which blocks.
				int skillGap = (Game.items[unit.weapon].requiredSkill & 0xff) - (unit.skill & 0xff);
				int strengthGap = (Game.items[unit.weapon].requiredStrength & 0xff) - (unit.strength & 0xff);
				if (skillGap > 0 && skillGap < 11 && strengthGap <= 0) {
					graphics.drawImage(images[19], 191, y + 2, 24);
				} else if (skillGap >= 11) {
					if (blinkOn)
						graphics.drawImage(images[15], 191, y + 2, 24);
					skillTooLow = true;
				}
				if (strengthGap > 0) {
					if (blinkOn && skillGap < 11)
						graphics.drawImage(images[15], 191, y + 2, 24);
					strengthTooLow = true;
				}
				graphics.drawImage(images[49 + unit.weapon], 169, centerY + 5, 3);
				graphics.drawRegion(frame, 0, frame.getHeight() >> 1, frame.getWidth(), frame.getHeight() >> 1, 0,
						193, y + 2, 20);
				// Without a secondary the empty placeholder image is drawn instead.
				if (unit.secondary >= 0) {
					skillGap = (Game.items[unit.secondary].requiredSkill & 0xff) - (unit.skill & 0xff);
					strengthGap = (Game.items[unit.secondary].requiredStrength & 0xff) - (unit.strength & 0xff);
					if (skillGap > 0 && skillGap < 11 && strengthGap <= 0) {
						graphics.drawImage(images[19], 235, y + 2, 24);
					} else if (skillGap >= 11) {
						if (blinkOn)
							graphics.drawImage(images[15], 235, y + 2, 24);
						skillTooLow = true;
					}
					if (strengthGap > 0) {
						if (blinkOn && skillGap < 11)
							graphics.drawImage(images[15], 235, y + 2, 24);
						strengthTooLow = true;
					}
					graphics.drawImage(images[49 + unit.secondary], 215, centerY + 5, 3);
				} else {
					graphics.drawImage(images[30], 215, centerY + 5, 3);
				}
				graphics.drawImage(images[14], 237, y + 2, 20);
				if (unit.armor >= 0) {
					skillGap = (Game.items[unit.armor].requiredSkill & 0xff) - (unit.skill & 0xff);
					strengthGap = (Game.items[unit.armor].requiredStrength & 0xff) - (unit.strength & 0xff);
					if (skillGap > 0 && skillGap < 11 && strengthGap <= 0) {
						graphics.drawImage(images[19], 231, y + 2, 24);
					} else if (skillGap >= 11) {
						if (blinkOn)
							graphics.drawImage(images[15], 231, y + 2, 24);
						skillTooLow = true;
					}
					if (strengthGap > 0) {
						if (blinkOn && skillGap < 11)
							graphics.drawImage(images[15], 231, y + 2, 24);
						strengthTooLow = true;
					}
				}
				if (unit.armor >= 0)
					graphics.drawImage(images[49 + unit.armor], 257, centerY + 5, 3);
				if (inItemMenu && itemCursor == row) {
					int cursorX = 169 + itemSubCursor * 44;
					if (!itemMenuLocked) {
						Image arrowImage = images[24];
						// Open gear columns: for the weapon and armor columns the arrows switch to
						// images[26] unless item 5 or 7, or item 31 or 32, is unlocked; with
						// itemMenuLocked the two arrow halves are drawn swapped.
						if (itemSubCursor != 1) {
							boolean available;
							if (itemSubCursor == 0)
								available = unlockedItems[5] || unlockedItems[7];
							else
								available = itemSubCursor == 2 && (unlockedItems[31] || unlockedItems[32]);
							if (!available)
								arrowImage = images[26];
						}
						graphics.drawRegion(arrowImage, 0, 0, 14, 8, 0, cursorX - 7, y - blinkPhase - 4, 20);
						graphics.drawRegion(arrowImage, 0, 8, 14, 8, 0, cursorX - 7, y + 40 + blinkPhase - 4, 20);
					} else {
						graphics.drawRegion(images[24], 0, 8, 14, 8, 0, cursorX - 7, y - blinkPhase - 4, 20);
						graphics.drawRegion(images[24], 0, 0, 14, 8, 0, cursorX - 7, y + 40 + blinkPhase - 4, 20);
					}
				}
			}
			y += 46;
		}
		// Detail box for the selected piece; ids 21..27 add half the unit's skill to the shown
		// power, so power 20 with skill 30 shows 35.
		if (!hintShown) {
			drawPanel(40, y, 239, 48, true, false);
			byte unitIndex;
			if (inItemMenu && (unitIndex = partySlots[itemCursor]) >= 0) {
				Unit unit = Game.units[unitIndex];
				byte itemId = 0;
				if (itemSubCursor == 0)
					itemId = unit.weapon;
				else if (itemSubCursor == 1)
					itemId = unit.secondary;
				else if (itemSubCursor == 2)
					itemId = unit.armor;
				if (itemId >= 0) {
					Item item = Game.items[itemId];
					int textY = y + 3;
					TextRenderer.drawString(33, itemNames[itemId], 159, textY, 17);
					textY += TextRenderer.lineHeight(33);
					TextRenderer.setFont(1, 33);
					TextRenderer.drawString(texts[42] + ": ~" + (item.requiredStrength & 0xff), 45, textY, 20);
					textY += TextRenderer.lineHeight(1);
					TextRenderer.setFont(1, 33);
					TextRenderer.drawString(texts[49] + ": ~" + (item.requiredSkill & 0xff), 45, textY, 20);
					textY += TextRenderer.lineHeight(1);
					if (itemId >= 0 && itemId < 28) {
						TextRenderer.setFont(1, 33);
						if (itemId >= 21)
							TextRenderer.drawString(texts[45] + ": ~"
									+ ((item.power & 0xff) + ((Game.units[partySlots[itemCursor]].skill & 0xff) >> 1)),
									45, textY, 20);
						else
							TextRenderer.drawString(texts[45] + ": ~" + (item.power & 0xff), 45, textY, 20);
						int rightY = y + TextRenderer.lineHeight(33) + 3;
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[47] + ": ~" + (item.accuracy & 0xff), 139, rightY, 20);
						rightY += TextRenderer.lineHeight(1);
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[46] + ": ~" + (item.speed & 0xff), 139, rightY, 20);
						rightY += TextRenderer.lineHeight(1);
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[48] + ": ~" + texts[65 + item.type], 139, rightY, 20);
					} else if (itemId >= 30 && itemId < 36) {
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[50] + ": ~" + (item.power & 0xff), 45, textY, 20);
					} else {
						TextRenderer.setFont(1, 33);
						TextRenderer.drawString(texts[46] + ": ~" + (item.speed & 0xff), 45, textY, 20);
					}
					graphics.drawImage(images[itemId + 49], 274, y + 24 + 6, 10);
					return;
				}
			}
		} else {
			drawPanel(40, y, 239, 120, true, false);
		}
	}

	/**
	 * Auto-scrolls 2 pixels per frame toward the selected card until within one pixel, wrapping
	 * like the manual scroll. The background is drawn at -width, 0 and +width so the seam never
	 * shows, and each card and marker is drawn at the copies whose left edge falls between -10 and
	 * 330.
	 */
	private void drawScrollingBackground() {
		if (scrolling) {
			int target = -cardStates[currentLevel].x;
			if (Math.abs(scrollX - 160 - target) <= 1) {
				scrolling = false;
			} else {
				if (scrollDirection)
					scrollX += 2;
				else
					scrollX -= 2;
				if (scrollX - 160 < -scrollWidth)
					scrollX += scrollWidth - 1;
				if (scrollX - 160 >= 0)
					scrollX -= scrollWidth - 1;
			}
		}
		if (++blinkTicks > 5) {
			blinkTicks = 0;
			blinkPhase += blinkDir;
			if (blinkPhase == 2 || blinkPhase == 0)
				blinkDir = (byte) -blinkDir;
		}
		graphics.setColor(6185);
		graphics.fillRect(0, 0, 320, 240);
		graphics.drawImage(images[96], scrollX, 17, 20);
		graphics.drawImage(images[96], scrollX + scrollWidth, 17, 20);
		graphics.drawImage(images[96], scrollX - scrollWidth, 17, 20);
		int count = 26 + enemyHandles.length;
		for (int i = 0; i < count; i++) {
			// Card 17 is left out of the scrolling set and drawn over the header at a fixed screen
			// point, placed so its own x and y land at 200, 25.
			if (i != 17) {
				Animation handle;
				if (i < 26)
					handle = cardStates[i];
				else
					handle = enemyHandles[i - 26];
				handle.update();
				int left;
				if ((left = handle.x + scrollX) > -10 && left < 330)
					handle.draw(scrollX, 17);
				if ((left = handle.x + scrollX + scrollWidth) > -10 && left < 330)
					handle.draw(scrollX + scrollWidth, 17);
				if ((left = handle.x + scrollX - scrollWidth) > -10 && left < 330)
					handle.draw(scrollX - scrollWidth, 17);
			}
		}
		graphics.drawImage(images[95], 160, 0, 17);
		graphics.drawImage(images[94], 0, images[95].getHeight(), 20);
		barHandle.setAnimation(4, 0);
		bgHandle.setAnimation(2, 0);
		barHandle.draw(200, 25);
		bgHandle.draw(50, 180);
		Animation card = cardStates[17];
		if (card.visible) {
			card.update();
			card.draw(200 - card.x, -card.y + 25);
		}
		// Without a briefing: the panel frame with level number and terrain; levels 24 and 25 show
		// as 9 and 20 and level 0 as texts[76]. Side arrows bob with blinkPhase.
		if (!scrollingText) {
			drawPanelFrame();
			if (!panelMoving && !battleIntro) {
				TextRenderer.setFont(1, 33);
				byte number = currentLevel;
				if (number == 24)
					number = 9;
				else if (number == 25)
					number = 20;
				if (currentLevel > 0)
					TextRenderer.drawString(texts[53] + ":~ " + number, 50, 210, 20);
				else
					TextRenderer.drawString(texts[53] + ":~ " + texts[76], 50, 210, 20);
				TextRenderer.setFont(1, 33);
				// Column 5 of levelData is 1-based into texts 71 onward; autoEquip uses the same
				// value as its terrain index.
				TextRenderer.drawString(texts[75] + ":~ " + texts[71 + levelData[currentLevel][5] - 1], 50, 222, 20);
			}
			if (!battleIntro) {
				graphics.drawImage(images[44], blinkPhase, 10, 6);
				graphics.drawImage(images[45], 320 - blinkPhase, 10, 10);
				return;
			}
			if (!panelMoving)
				drawTextPanel(false);
		} else {
			drawTextPanel(true);
		}
	}

	/**
	 * Typewriter text box. While typing, each frame reveals one more char, and at the line's
	 * length minus one the next line starts. Typing stops once the page's last line (lineScroll +
	 * 103/lineHeight) or the final line is nearly done. A filled 8x9 block marks the typing
	 * position and blinks at the end of a finished page when more text follows.
	 */
	private void drawTextPanel(boolean showHeader) {
		if (!battleIntro)
			drawPanel(10, 20, 300, 190, true, false);
		textHandle.draw(270, 94);
		textHandle.update();
		if (showHeader) {
			TextRenderer.setFont(0, 32);
			byte number = currentLevel;
			if (number == 24)
				number = 9;
			else if (number == 25)
				number = 20;
			if (currentLevel > 0)
				TextRenderer.drawString(texts[53] + ":~ " + number, 20, 50, 20);
			else
				TextRenderer.drawString(texts[53] + ":~ " + texts[76], 20, 50, 20);
			TextRenderer.setFont(1, 33);
			TextRenderer.drawString(texts[75] + ": ~" + texts[71 + levelData[currentLevel][5] - 1], 20, 65, 20);
		}
		if (lineTyping) {
			if (lineIndex < dialogLines.length && ++lineCharIndex >= dialogLines[lineIndex].length() - 1) {
				lineCharIndex = 0;
				lineIndex++;
			}
		} else if (lineIndex < dialogLines.length - 1 && ++arrowTicks >= 8) {
			arrowVisible = !arrowVisible;
			arrowTicks = 0;
		}
		short lastLine = (short) (lineScroll + 103 / TextRenderer.lineHeight(1));
		if (lastLine >= dialogLines.length)
			lastLine = (short) (dialogLines.length - 1);
		TextRenderer.setFont(1, 33);
		int y = 100;
		for (int line = lineScroll; line < lineIndex + 1; line++) {
			if (line >= lineIndex && lineTyping) {
				if (line != lineIndex)
					break;
				String part = dialogLines[line].substring(0, lineCharIndex);
				TextRenderer.drawString(part, 20, y, 20);
				graphics.setColor(13696976);
				graphics.fillRect(20 + TextRenderer.stringWidth(1, dialogLines[line].substring(0, lineCharIndex)),
						y - 1, 8, 9);
			} else {
				TextRenderer.drawString(dialogLines[line], 20, y, 20);
				int cursorX;
				if (line == lineIndex && lineIndex < dialogLines.length - 1 && arrowVisible
						&& (cursorX = 20 + TextRenderer.stringWidth(1, dialogLines[line]) + 1) + 8 < 310) {
					graphics.setColor(13696976);
					graphics.fillRect(cursorX, y - 1, 8, 9);
				}
			}
			y += TextRenderer.lineHeight(1);
			if (textHandle.animation == 0) {
				if (lineIndex >= lastLine && lineCharIndex >= dialogLines[lineIndex].length() - 2) {
					lineTyping = false;
					textHandle.setAnimation(1);
				} else if (lineIndex >= dialogLines.length - 1 && lineCharIndex == dialogLines[lineIndex].length() - 2) {
					lineTyping = false;
					textHandle.setAnimation(1);
				}
			}
		}
		// Up and down indicators use the two halves of images[24], clipped, at the bottom edge.
		if (!lineTyping) {
			boolean up = lineScroll > 0;
			boolean down = lineIndex < dialogLines.length - 1;
			Image arrows = images[24];
			int half = arrows.getHeight() >> 1;
			int arrowY = 240 - (half << 1) - 1;
			if (up) {
				graphics.setClip(0, arrowY - 1, 320, half);
				graphics.drawImage(arrows, 160, arrowY - 1, 17);
				graphics.setClip(0, 0, 320, 240);
			}
			if (down) {
				graphics.setClip(0, arrowY + half, 320, half);
				graphics.drawImage(arrows, 160, arrowY, 17);
				graphics.setClip(0, 0, 320, 240);
			}
		}
	}

	/**
	 * Starts an opening animation: the frame collapses to 1x1 at the target's centre, so a target
	 * of (10, 50, 300, 100) starts at (160, 100), and the softkeys are pushed 24 pixels down.
	 */
	private void setPanelTarget(int x, int y, int w, int h) {
		targetX = (short) x;
		targetY = (short) y;
		targetW = (short) w;
		targetH = (short) h;
		panelX = (short) (x + (w >> 1));
		panelY = (short) (y + (h >> 1));
		panelW = 1;
		panelH = 1;
		panelMoving = true;
		panelVisible = true;
		currentScreen.softkeyOffset = 24;
	}

	/**
	 * Starts a closing animation toward the frame's centre. When paint finishes it,
	 * onPanelSlideDone(false) makes nextScreen current, so nextScreen must be set by then.
	 */
	private void startPanelSlide() {
		panelMoving = true;
		panelVisible = false;
		targetX = (short) (panelX + (panelW >> 1));
		targetY = (short) (panelY + (panelH >> 1));
	}

	/**
	 * Opens each screen type with its own frame: menus 200 wide at x 60, info and item screens 300
	 * wide near the top, prompts 300 wide around their content. The map gets a strip of two text
	 * lines ending above y 232, inset by the softkey image width plus 8 on each side; when it
	 * finishes opening, the map's right softkey returns unless an intro runs.
	 */
	private void onPanelSlideDone(boolean opened) {
		if (!opened)
			currentScreen = nextScreen;
		switch (currentScreen.type) {
		case 2:
		case 5:
		case 6:
		case 18:
			if (!opened)
				setPanelTarget(60, currentScreen.contentY - 10, 200, currentScreen.contentHeight + 14);
			break;
		case 3:
		case 4:
		case 19:
			if (!opened)
				setPanelTarget(10, 10, 300, 230 - images[42].getHeight() - 8);
			break;
		case 7:
		case 12:
		case 22:
		case 23:
		case 25:
		case 32:
			if (!opened)
				setPanelTarget(10, currentScreen.contentY - 10, 300, currentScreen.contentHeight + 14);
			break;
		case 15:
			if (!opened) {
				int h = (TextRenderer.lineHeight(1) << 1) + 4;
				int y = 232 - h;
				int x = images[42].getWidth() + 8;
				setPanelTarget(x, y, 320 - (x << 1), h);
				break;
			}
			if (!battleIntro)
				mapScreen.rightSoftkey.setVisible(true);
			break;
		case 34:
			if (!opened)
				setPanelTarget(10, currentScreen.contentY - 10, 300, TextRenderer.lineHeight(32) * 3 + 14);
			break;
		default:
			break;
		}
	}

	/**
	 * The slot picker's frame has no scanline; others get one while still.
	 */
	private void drawPanelFrame() {
		boolean scanline;
		if (currentScreen.type == 13)
			scanline = false;
		else
			scanline = !panelMoving;
		drawPanel(panelX, panelY, panelW, panelH, scanline, false);
	}

	/**
	 * Tiles the 16x16 background inside the clip, then an optional scanline that sweeps down and
	 * back 2 pixels per call. scanlineY is shared by every scanline panel, so drawing several in
	 * one frame moves it faster.
	 */
	public final void drawPanel(int x, int y, int w, int h, boolean scanline, boolean highlighted) {
		graphics.setClip(x, y, w, h);
		Image tile = highlighted ? images[21] : images[20];
		for (int ty = y; ty < y + h; ty += 16) {
			for (int tx = x; tx < x + w; tx += 16) {
				graphics.drawImage(tile, tx, ty, 20);
			}
		}
		if (scanline) {
			Image line = images[22];
			scanlineY += scanlineStep;
			if (scanlineY <= 0) {
				scanlineStep = 2;
			} else if (scanlineY >= h) {
				scanlineY = (short) h;
				scanlineStep = -2;
			}
			if (scanlineStep < 0)
				line = images[23];
			for (int tx = x; tx < x + w; tx += 16) {
				graphics.drawImage(line, tx, y + scanlineY, 20);
			}
		}
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(colorFill);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(colorBorder);
		graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 2, 2);
		graphics.setColor(colorFill);
		graphics.drawLine(x + 1, y - 2, x + w - 1, y - 2);
		graphics.drawLine(x + 1, y + h + 2, x + w - 1, y + h + 2);
		graphics.drawLine(x - 2, y + 1, x - 2, y + h - 1);
		graphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h - 1);
	}

	/**
	 * Moves itemIndex to the next or previous seen item of the category, with wrap. If the search
	 * comes back to the start, hasOtherItems becomes false and the left softkey hides. Starting
	 * forward from -1, the first column tried is 0.
	 */
	private void nextItem(boolean forward) {
		byte column = itemIndex;
		hasOtherItems = true;
		byte count = (byte) itemCategories[itemCategory].length;
		do {
			if (forward) {
				if (++column >= count)
					column = 0;
			} else if (--column < 0) {
				column = (byte) (count - 1);
			}
		} while (column != itemIndex && !seenItems[itemCategories[itemCategory][column]]);
		if (itemIndex == column)
			hasOtherItems = false;
		itemIndex = column;
		if (!hasOtherItems) {
			itemInfoScreen.leftSoftkey.setVisible(false);
			return;
		}
		itemInfoScreen.leftSoftkey.setVisible(true);
	}

	/**
	 * A category button is enabled only when at least one of its items has been seen.
	 */
	private void updateItemCategories() {
		for (int i = 0; i < 8; i++) {
			boolean seen = false;
			for (int j = 0; j < itemCategories[i].length; j++) {
				if (seenItems[itemCategories[i][j]]) {
					seen = true;
					break;
				}
			}
			itemButtons[i].setEnabled(seen);
		}
	}

	/**
	 * Fills a panel with the wrapped description below the header: ids with stats start 11 font
	 * lines down, others 6. With 12-pixel fonts that is y 132 and height 108, or y 72 and height
	 * 168.
	 */
	private static void fillInfoText(int id, Panel screen) {
		screen.items.removeAllElements();
		screen.add((byte) 2, TextRenderer.formatLines(TextRenderer.wrap(itemDescriptions[id], 280, 1)));
		if (id < 45) {
			screen.y = TextRenderer.fontHeight(1) * 11;
			screen.height = 240 - screen.y;
		} else {
			screen.y = TextRenderer.fontHeight(1) * 6;
			screen.height = 240 - screen.y;
		}
		screen.padding = 20;
		screen.layout();
		screen.contentX = 20;
	}

	/**
	 * Level-up screen: four boxes in a 2x2 grid, filled top-left, top-right, bottom-left,
	 * bottom-right; boxHeight splits the space under the title and above the softkey. During the
	 * first levelKind 22 win only the top two show and a scanline box takes the lower half. Stats
	 * read base + current.
	 */
	private void drawLevelUp() {
		TextRenderer.drawString(0, texts[64], 160, 10, 17);
		int lineHeight = TextRenderer.lineHeight(1);
		int fontHeight = TextRenderer.fontHeight(1);
		int x = 5;
		int y = 10 + TextRenderer.lineHeight(32);
		iconHandle.update();
		int boxHeight = (224 - y - images[42].getHeight()) >> 1;
		int count = 4;
		if (!seenTutorial[5] && levelKind == 22) {
			count = 2;
			drawPanel(5, y + boxHeight + 8, 310, boxHeight, true, false);
		}
		for (int i = 0; i < count; i++) {
			drawPanel(x, y, 151, boxHeight, false, false);
			int textX = x + 37;
			byte unitIndex;
			if ((unitIndex = partySlots[i]) >= 0) {
				Unit unit = Game.units[unitIndex];
				if (unit.health >= 0) {
					int textY = y + 20;
					TextRenderer.drawString(32, unitNames[unitIndex], textX, textY, 17);
					textY += 28 + TextRenderer.fontHeight(32);
					unit.sprite.draw(textX, textY);
					textX += 75;
					textY = y + 12;
					TextRenderer.drawString(33, texts[42], textX, textY, 17);
					textY += fontHeight;
					TextRenderer.drawString(1, unit.baseStrength + " + " + unit.strength, textX, textY, 17);
					textY += lineHeight;
					TextRenderer.drawString(33, texts[43], textX, textY, 17);
					textY += fontHeight;
					TextRenderer.drawString(1, (unit.baseEndurance & 0xff) + " + " + (unit.endurance & 0xff),
							textX, textY, 17);
					textY += lineHeight;
					TextRenderer.drawString(33, texts[44], textX, textY, 17);
					TextRenderer.drawString(1, (unit.baseSkill & 0xff) + " + " + (unit.skill & 0xff),
							textX, textY + fontHeight, 17);
				}
			} else {
				int iconY = y + 20 + TextRenderer.fontHeight(32) + 28;
				iconHandle.draw(textX, iconY);
			}
			if (i != 0 && i != 2) {
				if (i == 1) {
					x = 5;
					y += boxHeight + 8;
				}
			} else {
				x += 159;
			}
		}
		TextRenderer.setFont(1, 33);
	}

	/**
	 * value is on a 0..102400 scale: 51200 fills 140 of 280 pixels. A negative value hides the
	 * bar. The synchronous repaint lets the game thread show progress while it loads.
	 */
	public static void setProgressBar(int value) {
		if (value >= 0) {
			loadingFlag = true;
			barWidth = (short) (barMaxWidth * value / 102400);
		} else {
			loadingFlag = false;
		}
		repaintNow();
	}

	/**
	 * Cycles the selected gear column over unlocked items. Weapons run 0..18 with wrap.
	 * Secondaries run -1 (none), 19..29, then 36..44 and back to -1, and item 28 is never chosen.
	 * Armor runs 30..35, but 35 is never chosen. Forward, secondary 29 goes to 36, 44 to -1 and -1
	 * to 19.
	 */
	private void cycleItemSlot(boolean forward) {
		Unit unit = Game.units[partySlots[itemCursor]];
		int item = 0;
		if (itemSubCursor == 0)
			item = unit.weapon;
		else if (itemSubCursor == 1)
			item = unit.secondary;
		else if (itemSubCursor == 2)
			item = unit.armor;
		do {
			if (forward) {
				item++;
				if (itemSubCursor == 0 && item == 19)
					item = 0;
				else if (itemSubCursor == 1 && item == 30)
					item = 36;
				else if (itemSubCursor == 1 && item > 44)
					item = -1;
				else if (itemSubCursor == 1 && item == 0)
					item = 19;
				else if (itemSubCursor == 2 && item == 36)
					item = 30;
			} else {
				item--;
				if (itemSubCursor == 0 && item < 0)
					item = 18;
				else if (itemSubCursor == 1 && item == -2)
					item = 44;
				else if (itemSubCursor == 1 && item < 19)
					item = -1;
				else if (itemSubCursor == 1 && item == 35)
					item = 29;
				else if (itemSubCursor == 2 && item < 30)
					item = 35;
			}
		} while ((itemSubCursor != 0 || !unlockedItems[item])
				&& (itemSubCursor == 1 && item != 28
						? item != -1 && (item < 0 || !unlockedItems[item])
						: itemSubCursor != 2 || !unlockedItems[item] || item == 35));
		if (itemSubCursor == 0) {
			unit.weapon = (byte) item;
			return;
		}
		if (itemSubCursor == 1) {
			unit.secondary = (byte) item;
			return;
		}
		if (itemSubCursor == 2)
			unit.armor = (byte) item;
	}

	/**
	 * Equips the best gear the unit qualifies for: skill plus 11 above the item's required skill
	 * and at least its required strength. Weapons 16..18 and secondaries 36..39 are one per squad,
	 * checked against the other members.
	 */
	private static void autoEquip(Unit unit) {
		byte terrain = levelData[currentLevel][5];
		boolean heavyTaken = false;
		for (int i = 0; i < 4; i++) {
			byte unitIndex;
			if ((unitIndex = partySlots[i]) >= 0 && Game.units[unitIndex].weapon >= 16 && Game.units[unitIndex].weapon <= 18
					&& unitIndex != unit.id) {
				heavyTaken = true;
				break;
			}
		}
		byte weapon = 0;
		int bestPower = 0;
		int limit = 16;
		if (!heavyTaken)
			limit = 19;
		// Power rises by half on the terrain's strong type and drops by half on its weak type, so
		// 20 becomes 30 or 10. Weapon 0 is the fallback.
		for (int i = 0; i < limit; i++) {
			if (unlockedItems[i]) {
				Item item = Game.items[i];
				if ((unit.skill & 0xff) + 11 > (item.requiredSkill & 0xff) && unit.strength >= item.requiredStrength) {
					int power = item.power & 0xff;
					if (item.type == Unit.strongTypes[terrain])
						power += power >> 1;
					if (item.type == Unit.weakTypes[terrain])
						power -= power >> 1;
					if (power > bestPower) {
						weapon = (byte) i;
						bestPower = power;
					}
				}
			}
		}
		unit.weapon = weapon;
		boolean shieldTaken = false;
		for (int i = 0; i < 4; i++) {
			byte unitIndex;
			if ((unitIndex = partySlots[i]) >= 0 && Game.units[unitIndex].secondary >= 36 && Game.units[unitIndex].secondary <= 39
					&& unitIndex != unit.id) {
				shieldTaken = true;
				break;
			}
		}
		byte secondary;
		// With a 36..39 piece already taken: units with endurance at least their skill take 19, or
		// 20 when unlocked and usable; others take the strongest usable of 21..27, or none.
		// Otherwise the highest usable of 36..39, defaulting to 36.
		if (shieldTaken) {
			if ((unit.endurance & 0xff) >= (unit.skill & 0xff)
					&& (unit.skill & 0xff) + 11 > (Game.items[19].requiredSkill & 0xff)) {
				secondary = 19;
				if (unlockedItems[20] && (unit.skill & 0xff) + 11 > (Game.items[20].requiredSkill & 0xff))
					secondary = 20;
			} else {
				secondary = -1;
				for (int i = 21; i < 28; i++) {
					if (unlockedItems[i]) {
						Item item = Game.items[i];
						if ((unit.skill & 0xff) + 11 > (item.requiredSkill & 0xff) && unit.strength >= item.requiredStrength
								&& (secondary == -1 || (item.power & 0xff) > (Game.items[secondary].power & 0xff))) {
							secondary = (byte) i;
						}
					}
				}
			}
		} else {
			secondary = 36;
			for (int i = 36; i <= 39; i++) {
				if (unlockedItems[i]) {
					Item item = Game.items[i];
					if ((unit.skill & 0xff) + 11 > (item.requiredSkill & 0xff) && unit.strength >= item.requiredStrength)
						secondary = (byte) i;
				}
			}
		}
		unit.secondary = secondary;
		// Armor: the strongest usable of 30..35, defaulting to 30.
		byte armor = 30;
		for (int i = 30; i < 36; i++) {
			if (unlockedItems[i]) {
				Item item = Game.items[i];
				if ((unit.skill & 0xff) + 11 > (item.requiredSkill & 0xff) && unit.strength >= item.requiredStrength
						&& (item.power & 0xff) > (Game.items[armor].power & 0xff)) {
					armor = (byte) i;
				}
			}
		}
		unit.armor = armor;
	}

	/**
	 * Starts typing storyTexts[index], recreating textHandle if setupLevel released it. After a
	 * choice the right softkey is hidden and, on day 6 or 9, an extra entry is appended when the
	 * flags and the unit's health allow.
	 */
	private void showStory(boolean reset, int index) {
		if (textHandle == null) {
			textHandle = new Animation(60);
			SpriteLoader.reload();
		}
		String extra = "";
		if (storyPending) {
			storyScreen.rightSoftkey.setVisible(false);
			if (dayIndex == 6 && storyFlags[4] && Game.units[11].health > 0)
				extra = "||" + storyTexts[24];
			else if (dayIndex == 9 && !storyFlags[7] && Game.units[12].health > 0)
				extra = "||" + storyTexts[25];
		} else {
			storyScreen.rightSoftkey.setVisible(true);
		}
		scrollingText = true;
		dialogLines = TextRenderer.wrap(storyTexts[index] + extra, 280, 1);
		lineIndex = 0;
		lineScroll = 0;
		lineCharIndex = 0;
		lineTyping = true;
		textHandle.setAnimation(0);
	}

	/**
	 * Stores the answer for day dayIndex - 2, shows the matching reply (index*3 + 1 for left, + 2
	 * for right) and picks the next stage. Day 5 with flags 0 and 3 set gives stage 6 + 2 = 8. Day
	 * 6 with flag 4 set sets unit 11's health to 0, and day 9 without flag 7 does so for unit 12.
	 * Days without a case move to the next stage.
	 */
	private void applyStoryChoice(boolean choice) {
		storyPending = true;
		int index = dayIndex - 2;
		storyFlags[index] = choice;
		showStory(true, index * 3 + (choice ? 1 : 2));
		switch (dayIndex) {
		case 3:
			if (storyFlags[0])
				stageIndex = 3;
			else
				stageIndex = 4;
			break;
		case 4:
			stageIndex = 5;
			break;
		case 5:
			if (storyFlags[0])
				stageIndex = 6;
			else
				stageIndex = 7;
			if (storyFlags[3])
				stageIndex += 2;
			break;
		case 6:
			if (storyFlags[4]) {
				stageIndex = 10;
				Game.units[11].health = 0;
			} else
				stageIndex = 11;
			break;
		case 7:
			if (storyFlags[5])
				stageIndex = 12;
			else
				stageIndex = 13;
			break;
		case 8:
			if (storyFlags[5])
				stageIndex = 14;
			else
				stageIndex = 15;
			if (storyFlags[6])
				stageIndex += 2;
			break;
		case 9:
			if (!storyFlags[7])
				Game.units[12].health = 0;
			stageIndex = 18;
			break;
		default:
			stageIndex++;
			break;
		}
		saveData(activeSlot + 1);
		updatePlayTime(true);
	}

	/**
	 * Adds the time since sessionStart to the active slot and restarts the interval; activeSlot
	 * must be 0..2. The percent is totalTurns out of 19, so 10 turns give 52.
	 */
	private static void updatePlayTime(boolean save) {
		// The int clock wraps, but the int difference stays correct for intervals under about 24
		// days.
		slotTimes[activeSlot] += (int) System.currentTimeMillis() - sessionStart;
		sessionStart = (int) System.currentTimeMillis();
		slotPercents[activeSlot] = (byte) (100 * totalTurns / 19);
		if (save)
			saveData(0);
	}

	/**
	 * Blocks the caller: fades out, then raises the title text from y 250 by 10 pixels every 30 ms
	 * until y 130 (12 steps), and keeps repainting until the banner animation has also ended.
	 */
	public final void showBanner() {
		bannerY = 250;
		game.banner.setAnimation(0);
		bannerActive = true;
		countdownShown = false;
		bannerMoving = true;
		bannerReady = false;
		fadeTransition(false);
		bannerReady = true;
		do {
			if (bannerMoving)
				bannerY -= 10;
			repaintNow();
			sleep(30);
			if (bannerY <= 130)
				bannerMoving = false;
		} while (game.banner.animating || bannerMoving);
	}

	/**
	 * Clears a slot's campaign and scores, reinitialising Game and the seen items when asked, then
	 * saves COMMON and the active slot's record.
	 */
	private void resetSlot(int slot, boolean resetGame, boolean resetSeen) {
		if (resetGame)
			Game.init(true);
		resetProgress(resetSeen);
		slotScores[slot] = 0;
		slotTimes[slot] = 0L;
		slotPercents[slot] = 0;
		saveData(0);
		saveData(activeSlot + 1);
	}

	/**
	 * Rebuilds the ranking from rankNames and rankScores. The gap is 280 minus the line's text
	 * width; above 50 the line carries two spacing codes, '2' and then gap - 50 as a char,
	 * otherwise one code with the gap. A gap of 120 gives the codes '2' and 70.
	 */
	private void buildRankingScreen() {
		rankingScreen = new Panel(0, 0, 320, 240, 1);
		MenuItem title = new MenuItem((byte) 5, texts[19]);
		title.font = 32;
		rankingScreen.add(title);
		for(int i=0; i<5; i++) {
			int space = 280 - TextRenderer.stringWidth(0, rankNames[i] + rankScores[i] + (i + 1) + ". ");
			String line;
			// the degree sign marks a spacing code for the text renderer
			if(space > 50)
				line = (i + 1) + ". " + rankNames[i] + '\u00b0' + '2' + '\u00b0'
						+ (char) (space - 50) + rankScores[i];
			else
				line = (i + 1) + ". " + rankNames[i] + '\u00b0' + (char) space + rankScores[i];
			MenuItem entry = new MenuItem((byte) 5, line);
			rankingScreen.add(entry);
		}
		rankingScreen.rightSoftkey = new MenuItem((byte) 3, images[5]);
		rankingScreen.type = 7;
		rankingScreen.listener = this;
		rankingScreen.layout();
		rankingScreen.contentY = (240-rankingScreen.contentHeight)>>1;
	}

	/**
	 * Blocks for one repaint per remaining step, about 30 ms each. Fading in starts from black at
	 * step 0 and takes 8 repaints plus a final clean one; fading out starts at 7. After a held dim
	 * (fadeActive) it continues from that step instead, so a dim at 4 fades in over 4 repaints.
	 */
	public final void fadeTransition(boolean in) {
		if (in) {
			fadeIn = true;
			fadeOut = false;
			if (!fadeActive)
				fadeStep = 0;
		} else {
			fadeOut = true;
			fadeIn = false;
			if (!fadeActive)
				fadeStep = 7;
		}
		byte i = 0;
		if (fadeActive) {
			i = fadeStep;
			fadeActive = false;
		}
		for (; i<8; i++) {
			repaintNow();
			sleep(30);
		}
		if(in)
			repaintNow();
	}
}
