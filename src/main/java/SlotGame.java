/*
 * Runs the game on one thread: run() loads texts and packed pictures behind a progress bar,
 * restores settings and the chosen save slot from RecordStore, then enters gameLoop, which handles
 * one queued key, advances a byte state machine and repaints every 55 ms at most. In state 6 a
 * Button panel held in screen takes keys and reports activations to handleAction, which switches
 * on the panel's kind and usually sets nextScreen and calls closeFrame; paint shrinks the frame
 * and onFrameDone swaps and reopens it. State 7 hands input and drawing to a Battle. paint draws
 * into a 176x208 image that flushBuffer doubles onto the canvas.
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
 * The thread running run() is also the one that blocks in fadeScreen, showProgress and playBanner;
 * each of those forces a synchronous paint, so the drawing state they change shows at once, while
 * the key callbacks mostly just record the key for gameLoop to consume.
 */
public final class SlotGame extends FullCanvas implements Runnable {
    /**
     * Owner of the canvas; it supplies the version property for the credits and is destroyed when
     * run() ends.
     */
    private Main midlet;
    /**
     * Set at the start of run(); repaintNow, and therefore showProgress, dereference it, so those
     * static helpers may only be called after that point.
     */
    private static SlotGame instance;
    public static Thread thread;
    /**
     * Shared by all drawing helpers; paint points it at the back buffer's Graphics on every call,
     * and it stays null until run() has created that buffer.
     */
    static Graphics graphics;
    /**
     * Non-null only while a battle is loaded. Menu handlers test it to decide whether Back leads
     * to gameMenu or mainMenu; finishLevel, quitting and retreating release it and set it to null.
     */
    private Battle battle;
    /**
     * Drives gameLoop and paint. -1 is the black start screen, 0 to 4 the splash pictures (3 is
     * skipped in run), 6 shows the current panel, 7 runs the battle. 8 and 10 to 18 are
     * transitions: 8 starts a battle, 10 opens the map, 11 the party screen, 12 loads or frees
     * item pictures, 13 returns to the main menu, 14 begins a new game, 15 exits, 16 checks for a
     * story choice, 17 shows the ending and 18 the closing credits. Each transition moves state on
     * by itself.
     */
    private byte state = -1;
    /**
     * Ends the current gameLoop. run() uses it twice: once to leave the nested loop of the
     * first-start slot setup, clearing it afterwards, and once for the real exit through state 15.
     */
    private boolean exitNow;
    /**
     * images[n] is the 0-based entry n + imageSet of resource "/i". Entries flagged as deferred
     * come back null on the first pass and are read on demand later: slot 27 and slots 48 to 92
     * for item pictures, 46 for the ending, 93 to 95 for the map.
     */
    public static Image[] images = new Image[96];
    /**
     * Counts the splash passes in run() and ends at 3, one less than the four splash entries that
     * precede images[1] in "/i". skipImages(stream, n + imageSet) therefore leaves a fresh stream
     * right before images[n]: for n = 27 it skips 30 entries, the 4 splash entries and images[1]
     * to images[26].
     */
    public static byte imageSet = -1;
    /**
     * Collects the keys typed after # until * applies the code.
     */
    private StringBuffer cheatBuffer = new StringBuffer(10);
    private boolean cheatMode;
    /**
     * When set by a code typed on the about screen, loadMap makes every map node visible and
     * selectable.
     */
    private static boolean cheatUnlockedAll = false;
    public static boolean debugMode = false;
    /**
     * Toggled by a typed code; makeTextScreen then appends BUILD_INFO to the credits.
     */
    private static boolean showBuildInfo = false;
    /**
     * Master sound switch; every SoundPlayer call in this class either checks it first or follows
     * a line that has just set it.
     */
    public static boolean soundOn;
    /**
     * The latest pressed key and its game action, 0 when none. They stay set while the key is
     * held, which lets gameLoop and drawNameEntry poll held keys, and are cleared at the end of
     * the frame after the release or by handlers that consume a press.
     */
    public int keyCode;
    public int gameAction;
    /**
     * Set by keyPressed when a panel is showing and cleared once gameLoop handles that press.
     */
    private boolean keyPending = false;
    /**
     * Set by keyReleased; gameLoop clears the stored key when it sees this.
     */
    private boolean releasePending;
    /**
     * The panel being shown and receiving keys, or null while the battle itself has input; paint,
     * keyPressed and hideNotify branch on whether it is null.
     */
    Button screen;
    private Button mainMenu;
    private Button optionsMenu;
    private Button gameMenu;
    private Button scoresMenu;
    private Button summaryScreen;
    private Button resultScreen;
    private Button mapScreen;
    private Button partyScreen;
    private Button partyViewScreen;
    private Button itemCategoryScreen;
    private Button itemInfoScreen;
    private Button rewardScreen;
    private Button storyScreen;
    private Button lootScreen;
    private Button pauseScreen;
    /**
     * Panel to return to when the pause screen is dismissed; set by hideNotify.
     */
    private Button previousScreen;
    /**
     * Panel that replaces screen when the closing frame animation finishes; handlers set it and
     * then call closeFrame.
     */
    private Button nextScreen;
    private Widget newGameButton;
    private Widget continueButton;
    private Widget optionsButton;
    private Widget aboutButton;
    private Widget creditsButton;
    private Widget exitButton;
    private Widget encyclopediaButton;
    /**
     * One button per encyclopedia category, in the order of itemCategories.
     */
    private Widget[] itemButtons = new Widget[8];
    private Widget scoresButton;
    private Widget resumeButton;
    private Widget retryButton;
    private Widget retreatButton;
    private Widget partyButton;
    private Widget quitButton;
    private Widget volumeOption;
    private Widget soundModeOption;
    private Widget slotsButton;
    private Widget okSoftkey;
    private Widget backSoftkey;
    /**
     * Top five scores in descending order, names parallel to values. Updated when a game is
     * completed and kept in the COMMON record.
     */
    private static String[] highScoreNames = {"ROVER", "NOVA", "ZEPHYR", "QUARTZ", "EMBER"};
    private static int[] highScoreValues = {100, 75, 50, 25, 0};
    /**
     * Picks the text resource "/l" followed by this number; read from the COMMON record.
     */
    private static byte languageIndex = 0;
    /**
     * Text arrays read by loadTexts in a fixed order; the code indexes them by fixed numbers, so
     * the resource has to keep its entry order.
     */
    public static String[] menuTexts;
    private static String aboutText;
    private static String creditsText;
    public static String[] unitNames;
    private static String[] itemNames;
    public static String[] tutorialTexts;
    private static String[] levelTexts;
    private static String[] itemDescriptions;
    private static String[] statusTexts;
    public static String[] messages;
    private static String[] storyTexts;
    /**
     * fadingIn and fadingOut run the eight-step animated fade; fading instead asks for the static
     * half-dim overlay. fadeStep is the step for both, and 0 means solid black.
     */
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static byte fadeStep;
    private static boolean fading;
    /**
     * Level of the map node being played, -1 when the slot has no game in progress. 21 is handled
     * as the final level and 22 as the training level with a fixed party.
     */
    public static int currentLevel = -1;
    /**
     * The 26 level markers on the map. Their animation value is the node status: 0 selected, 1
     * selectable, 2 or more finished; it is saved per slot.
     */
    public static Sprite[] mapNodes = new Sprite[26];
    private Sprite pathSprite;
    private Sprite lowerPathSprite;
    private Sprite textScroller;
    /**
     * Recomputed from mapScrollX on each map frame; lowerPathX likewise for the lower path sprite.
     */
    private int pathX;
    private int lowerPathX;
    /**
     * Variant of the map background picture: chapterIndex - 4 clamped to 0..6.
     */
    private byte mapBackground = 0;
    /**
     * Save slot 0..2 in use, -1 before any slot exists. The slot's data lives in the record store
     * named saveNames[selectedSlot + 1].
     */
    private static byte selectedSlot = -1;
    /**
     * Per-slot summaries shown in the slot list and kept in the COMMON record, so they can be
     * shown without loading a slot.
     */
    private static boolean[] slotUsed = new boolean[3];
    private static String[] slotNames = new String[3];
    private static int[] slotScores = new int[3];
    /**
     * Play time per slot in milliseconds.
     */
    private static long[] slotTimes = new long[3];
    /**
     * Share of story levels completed: levelsCompleted * 100 / 19.
     */
    private static byte[] slotPercents = new byte[3];
    /**
     * Start of the current timing span as truncated milliseconds; updatePlayTime adds the span to
     * slotTimes and restarts it, and resume, continue and game start reset it so paused time is
     * not counted.
     */
    private static int sessionStart;
    /**
     * Two-digit hours, minutes and seconds shown for a slot; filled by the same split in gameLoop,
     * makeSlotList and handleAction.
     */
    private String hoursText;
    private String minutesText;
    private String secondsText;
    /**
     * Per-slot share of discovered items: discovered * 100 / 49.
     */
    private static byte[] slotCompletion = new byte[3];
    /**
     * Battle.units indexes of the four party members, -1 for an empty place; saved per slot.
     */
    public static byte[] partySlots = new byte[4];
    /**
     * Animated placeholder drawn where a party place is empty.
     */
    private static Sprite spinner;
    /**
     * unlockedItems are the items a unit may equip, discoveredItems the ones the encyclopedia
     * shows. Both are saved per slot; resetProgress can keep the discoveries across a new game.
     */
    private static boolean[] unlockedItems = new boolean[57];
    private static boolean[] discoveredItems = new boolean[57];
    /**
     * While set, paint overlays the loading bar and keyPressed ignores keys.
     */
    public static boolean showingProgress = false;
    /**
     * Filled width of the bar out of progressWidth pixels.
     */
    private static short progressFill;
    private static short progressWidth;
    /**
     * levelTable[chapter] lists a chapter's map nodes. levelData[node] holds per-node values:
     * column 4 the level number, 5 the value autoEquip uses as element (1-based into the names
     * from menuTexts[71]), 6 the reward item, 7 the bonus item, 8 and 9 map props toggled on a
     * win; -1 means none.
     */
    public static byte[][] levelTable;
    public static byte[][] levelData;
    /**
     * chapterIndex picks the row of levelTable and can jump after a story choice; chapterProgress
     * counts won levels within it; chapterNumber counts finished chapters and selects story texts;
     * levelsCompleted counts every won level.
     */
    private static byte chapterIndex = 0;
    private static byte chapterProgress = 0;
    private static byte chapterNumber;
    private static byte levelsCompleted;
    /**
     * Extra map sprites whose visibility won levels flip; saved with 10 added to the animation
     * when hidden.
     */
    public static Sprite[] mapProps;
    /**
     * The eight tunes of resource "/d", filled by Battle.loadData.
     */
    public static byte[][] tunes = new byte[8][];
    /**
     * Answers of the story choices, indexed by chapterNumber - 2.
     */
    private static boolean[] storyChoices = new boolean[10];
    /**
     * Browsing position of the encyclopedia: category, index within itemCategories[category], and
     * whether another discovered item exists to slide to.
     */
    private byte itemCategory;
    private byte itemIndex;
    private boolean hasOtherItems;
    /**
     * Item numbers per encyclopedia category.
     */
    public static byte[][] itemCategories = new byte[8][];
    /**
     * Horizontal offset of the sliding item page, its speed per frame (32, -32 or 0) and whether
     * it has already wrapped to the far side.
     */
    private short itemSlideX;
    private short itemSlideSpeed;
    private boolean itemSlideWrapped;
    /**
     * Frames since the scrolling text moved; it moves when this reaches 1, so every frame.
     */
    private byte scrollTick;
    /**
     * Dim level for the ending; counts from 7 down to 3 while the ending text scrolls.
     */
    private byte fadeLevel;
    private boolean gearWarning;
    /**
     * Set during drawParty when some equipped item needs 11 or more attack above the unit's; it
     * blocks starting the battle and closing the gear editor.
     */
    private boolean gearBlocked;
    /**
     * Remaining toggles of blinkOn, which makes the blocked-gear icon flash.
     */
    private byte blinkTicks;
    private boolean blinkOn;
    /**
     * Appended to the credits text when showBuildInfo is set.
     */
    private static final String BUILD_INFO = new StringBuffer().append("~||No_N90_S 24-04-2009 22:30".toUpperCase())
            .append("|Jordan".toUpperCase()).append("|EXAMPLE STUDIO TEST").toString();
    /**
     * Record store names: index 0 holds settings, slot summaries and scores, 1 to 3 the three save
     * slots, and 4 a store for which saveGame and loadGame handle no fields.
     */
    private static final String[] saveNames = {"COMMON", "SLOT_1", "SLOT_2", "SLOT_3", "QUICK_SLOT"};
    /**
     * How the slot list was opened: 3 at first start, where naming a slot ends the nested loop, 2
     * from the options menu.
     */
    private byte slotMenuMode;
    /**
     * Name being typed and the selected cell of the name grid.
     */
    private String inputText;
    private int inputCursor;
    /**
     * Items won in the last level, -1 for none; rewardItem is granted on every win, bonusItem only
     * on a chapter's first level.
     */
    public static byte rewardItem;
    public static byte bonusItem;
    /**
     * Item forced onto the item page instead of the browsed one, -1 while browsing; set by the
     * loot screen.
     */
    private static byte shownItem = -1;
    /**
     * Selected party place 0..3; subCursor is the gear row 0..2 in the editor that inSubmenu
     * opens, and submenuLocked makes that editor view-only during a battle.
     */
    private byte slotCursor = 0;
    private byte subCursor = 0;
    private boolean inSubmenu = false;
    private boolean submenuLocked = false;
    /**
     * Offset 0..2 that ping-pongs every sixth frame to swing arrows; blinkStep is its direction.
     */
    private byte blinkPhase = 0;
    private byte blinkStep = 1;
    /**
     * Frame counter shared by drawParty, drawMap and the item page for the arrow swing.
     */
    private static byte tick = 0;
    /**
     * Height of the info box under the party card; shrunk when a tip is shown.
     */
    private static int infoPanelHeight = 77;
    /**
     * Set while a map tutorial text is shown in the map frame instead of the node bar.
     */
    private boolean inIntro;
    /**
     * Set while the party screen shows a tip; the left softkey then dismisses the tip first.
     */
    private boolean tutorialShown;
    /**
     * One flag per one-time tip: 0 and 1 the map intros, 2 to 4 the party screen tips, 5 the
     * reward screen tip.
     */
    private static boolean[] tutorialDone = new boolean[6];
    /**
     * Text being typed out: dialogLines holds the wrapped lines, scrollStartLine is the first line
     * of the page, scrollLine the line being typed and scrollCharIndex its typed length; scrolling
     * is true while typing goes on.
     */
    private String[] dialogLines;
    private short scrollCharIndex;
    private short scrollLine;
    private boolean scrolling;
    private short scrollStartLine;
    /**
     * Blinking block after the last typed line that shows more text follows.
     */
    private boolean caretVisible;
    private byte caretTick;
    /**
     * Index of the selected map node.
     */
    private static byte currentNode;
    /**
     * Set while a level briefing or story text fills the map frame.
     */
    private boolean inBriefing;
    /**
     * Horizontal map offset; a node at posX is centered when mapScrollX - 88 == -posX. mapWidth is
     * the background width used for wrapping.
     */
    private int mapScrollX;
    private int mapWidth;
    /**
     * mapScrolling moves the view 2 pixels per frame toward currentNode, in the direction
     * mapScrollRight gives.
     */
    private boolean mapScrolling;
    private boolean mapScrollRight;
    /**
     * Position and direction of the moving glow bar in framed boxes; one pair shared by every
     * glowing frame.
     */
    private short glowY;
    private byte glowStep;
    /**
     * Border colors for frames and the progress bar.
     */
    private int colorLight = 7339620;
    private int colorDark = 3900491;
    /**
     * Current rectangle of the animated panel frame, followed by the rectangle it animates toward.
     */
    private short frameX;
    private short frameY;
    private short frameW;
    private short frameH;
    private short targetX;
    private short targetY;
    private short targetW;
    private short targetH;
    /**
     * True while the frame opens or closes; frameOpening tells which.
     */
    private boolean frameAnimating;
    private boolean frameOpening;
    /**
     * Set once the current story choice is answered.
     */
    private boolean choiceMade;
    /**
     * Vertical position of the text under the level banner; the flags mark the banner active,
     * drawn over a panel, still moving, and ready once the screen has faded out.
     */
    private int bannerY;
    public static boolean bannerActive;
    public static boolean bannerShown;
    private static boolean bannerMoving;
    private static boolean bannerReady;
    /**
     * Back buffer at the logical 176x208 size and flushBuffer's work arrays: one 52-row band of
     * source pixels (176 x 52 = 9152) and its doubled copy (352 x 104 = 36608).
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int[] rowPixels;
    private int[] scaledPixels;

    /**
     * Registers the midlet in Main.instance; all loading is left to run().
     */
    public SlotGame(Main midlet) {
        this.midlet = midlet;
        Main.instance = midlet;
    }

    /**
     * Spins until the deadline, yielding each pass, rather than putting the thread to sleep; zero
     * or negative millis return at once.
     */
    private static void sleep(int millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    /**
     * Low 32 bits of the clock. A difference of two such values stays right across the int
     * wraparound as long as the span is below about 24 days.
     */
    public static int currentMillis() {
        return (int) System.currentTimeMillis();
    }

    public final void run() {
        buffer = Image.createImage(176, 208);
        bufferGraphics = buffer.getGraphics();
        rowPixels = new int[9152];
        scaledPixels = new int[36608];
        // Has to precede repaintNow, which goes through instance.
        instance = this;
        progressWidth = 136;
        state = -1;
        // Draws the black state -1 screen while the texts load.
        repaintNow();
        loadTexts();
        TextRenderer.init();
        // One stream reads the splash entries and then the 95 remaining pictures in order;
        // images[0] holds the splash picture being shown.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/i"));
        images[0] = readImage(stream, 0, false);
        // Five passes move state from 0 to 4. Every pass but state 3 fades in the splash in
        // images[0]; all but the last hold it two seconds and fade out, and those before state 3
        // read the next splash entry. State 4 leaves the last splash on screen under the loading
        // bar, and imageSet ends at 3.
        for (int i = 0; i < 5; i++) {
            state++;
            if (state != 3) {
                fadeScreen(true);
                int start = (int) System.currentTimeMillis();
                if (i != 4) {
                    // The two-second hold polls the clock in 100 ms steps.
                    while ((int) System.currentTimeMillis() < start + 2000) {
                        sleep(100);
                    }
                    fadeScreen(false);
                }
                if (state < 3) {
                    images[0] = readImage(stream, 0, false);
                }
                imageSet++;
            }
        }
        // Progress uses a scale where 102400 is full; this loop covers 0 to 60800 (95 * 640).
        showProgress(0);
        for (int i = 1; i < 96; i++) {
            // Deferred entries come back null here because loadAll is false.
            images[i] = readImage(stream, 0, false);
            showProgress(i * 640);
        }
        try {
            stream.close();
        } catch (Exception e) {}
        // 61440 is 60 percent; later calls add 10240 up to 92160 and then 5120 twice.
        showProgress(61440);
        AssetLoader.load();
        (spinner = new Sprite(42)).setAnimation(0);
        showProgress(71680);
        Animation.init();
        showProgress(81920);
        // resetProgress below dereferences Battle.units and mapNodes entries, so it runs after all
        // the loaders.
        Battle.loadData(false);
        // Starts from a fresh game state and clears discoveries; loadGame below then overwrites
        // what the records hold.
        resetProgress(true);
        // saveGame writes each name's length and characters, so the names must be non-null before
        // the first save.
        for (int i = 0; i < 3; i++) {
            slotNames[i] = "";
        }
        showProgress(92160);
        // With no COMMON record this is the first start and the default settings are written;
        // otherwise the settings are read and then the selected slot's record. With selectedSlot
        // still -1 the second call reads COMMON again.
        if (!hasSaveData()) {
            saveGame(0);
        } else {
            loadGame(0);
            loadGame(selectedSlot + 1);
        }
        SoundPlayer.init();
        showProgress(97280);
        // The menus need the texts, the softkey pictures and the restored slot state, since
        // Continue is disabled from selectedSlot and currentLevel.
        initMenus();
        showProgress(102400);
        // Ends with the loading screen faded out; the last splash in images[0] is dropped after
        // it.
        fadeScreen(false);
        showingProgress = false;
        images[0] = null;
        state = 6;
        if (selectedSlot == -1) {
            // First start: a save slot has to be created before the menus
            screen = makeSlotList(null);
            // Softkeys are shown at once and the frame does not animate, because makeSlotList
            // already set the frame to its final size.
            screen.softkeyOffset = 0;
            frameAnimating = false;
            frameOpening = true;
            slotMenuMode = 3;
            fadeScreen(true);
            // Runs the slot list and name entry until naming a slot sets exitNow in mode 3;
            // exitNow is then cleared so the main loop can run.
            gameLoop();
            exitNow = false;
            fadeScreen(false);
        }
        // First panel of every start: it asks whether to play sound, and handleAction case 1 reads
        // the answer and moves on to mainMenu.
        Button soundDialog = new Button(0, 0, 176, 208, 1);
        Widget title;
        (title = new Widget((byte) 5, menuTexts[9])).font = 32;
        soundDialog.addWidget(title);
        soundDialog.leftWidget = new Widget((byte) 3, images[3]);
        soundDialog.rightWidget = new Widget((byte) 3, images[4]);
        soundDialog.kind = 1;
        soundDialog.listener = this;
        soundDialog.layout();
        // + binds tighter than >>, so this is (header height + 208 - panel height) / 2, centering
        // the panel below the header. With a 30-pixel header and a 100-pixel panel, y = (30 + 108)
        // >> 1 = 69.
        soundDialog.y = images[1].getHeight() + (208 - soundDialog.height) >> 1;
        screen = soundDialog;
        // The frame reaches 10 pixels above the panel and 4 below it.
        openFrame(5, screen.y - 10, 166, screen.height + 14);
        fadeScreen(true);
        // Runs the whole game; it returns once state 15 has set exitNow.
        gameLoop();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Reads the language resource: the credits title with the app version appended, the about
     * text, then nine string arrays in fixed order. A read error is swallowed, leaving the fields
     * not yet read unchanged.
     */
    private void loadTexts() {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/l").append(languageIndex).toString()));
            // Takes the version from the MIDlet-Version property of the application descriptor.
            creditsText = new StringBuffer().append(stream.readUTF()).append(" ")
                    .append(midlet.getAppProperty("MIDlet-Version")).toString();
            aboutText = stream.readUTF();
            menuTexts = readStringArray(stream);
            unitNames = readStringArray(stream);
            itemNames = readStringArray(stream);
            tutorialTexts = readStringArray(stream);
            levelTexts = readStringArray(stream);
            itemDescriptions = readStringArray(stream);
            statusTexts = readStringArray(stream);
            messages = readStringArray(stream);
            storyTexts = readStringArray(stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a short count and then that many UTF strings. On a read error it returns the array
     * filled so far, with nulls in the rest, or null if the count itself could not be read.
     */
    private static String[] readStringArray(DataInputStream stream) {
        String[] strings = null;
        try {
            short count;
            strings = new String[count = stream.readShort()];
            for (int i = 0; i < count; i++) {
                strings[i] = stream.readUTF();
            }
        } catch (Exception e) {
        }
        return strings;
    }

    /**
     * Builds the fixed panels once, after texts and pictures are loaded. Softkeys get a target
     * panel where a handler compares targets, and each panel's listener is this canvas, so
     * handleAction receives activations along with the panel's kind.
     */
    private void initMenus() {
        okSoftkey = new Widget((byte) 3, images[3]);
        backSoftkey = new Widget((byte) 3, images[5]);
        optionsMenu = new Button(0, 0, 176, 208, 1);
        String[] labels;
        (labels = Widget.volumeLabels)[0] = menuTexts[18];
        // The label for volume 0 was written into Widget.volumeLabels itself, so every user of
        // that array sees the loaded language.
        volumeOption = new Widget((byte) 4, labels);
        volumeOption.setCaption(14);
        optionsMenu.addWidget(volumeOption);
        soundModeOption = new Widget((byte) 4, new String[]{menuTexts[23], menuTexts[24]});
        soundModeOption.setCaption(22);
        // Shows the sound mode restored from the COMMON record.
        soundModeOption.value = SoundPlayer.mode;
        optionsMenu.addWidget(soundModeOption);
        // Enabled when options opens from the main menu and disabled from the game menu, so slots
        // cannot change during a battle.
        slotsButton = new Widget((byte) 0, 35);
        optionsMenu.addWidget(slotsButton);
        optionsMenu.leftWidget = okSoftkey;
        optionsMenu.rightWidget = backSoftkey;
        optionsMenu.kind = 6;
        optionsMenu.listener = this;
        optionsMenu.layout();
        // Centered in the area below the header, as in run().
        optionsMenu.y = images[1].getHeight() + (208 - optionsMenu.height) >> 1;
        buildScoresMenu();
        newGameButton = new Widget((byte) 0, 1);
        continueButton = new Widget((byte) 0, 2);
        optionsButton = new Widget((byte) 0, 3);
        aboutButton = new Widget((byte) 0, 4);
        creditsButton = new Widget((byte) 0, 5);
        exitButton = new Widget((byte) 0, 7);
        scoresButton = new Widget((byte) 0, 19);
        // Continue is offered only for a slot with a game in progress.
        if (selectedSlot == -1 || currentLevel == -1) {
            continueButton.setEnabled(false);
        }
        mainMenu = new Button(0, 0, 176, 208, 1);
        mainMenu.addWidget(continueButton);
        if (currentLevel == -1) {
            continueButton.setEnabled(false);
        }
        mainMenu.addWidget(newGameButton);
        encyclopediaButton = new Widget((byte) 0, 37);
        mainMenu.addWidget(encyclopediaButton);
        mainMenu.addWidget(optionsButton);
        mainMenu.addWidget(scoresButton);
        mainMenu.addWidget(aboutButton);
        mainMenu.addWidget(creditsButton);
        mainMenu.addWidget(exitButton);
        mainMenu.leftWidget = okSoftkey;
        mainMenu.rightWidget = backSoftkey;
        mainMenu.kind = 2;
        mainMenu.listener = this;
        mainMenu.layout();
        // In-battle menu; it has no right softkey, since resuming is an item of its own.
        resumeButton = new Widget((byte) 0, 8);
        retryButton = new Widget((byte) 0, 40);
        quitButton = new Widget((byte) 0, 21);
        gameMenu = new Button(0, 0, 176, 208, 1);
        gameMenu.addWidget(resumeButton);
        partyButton = new Widget((byte) 0, 39);
        gameMenu.addWidget(partyButton);
        gameMenu.addWidget(retryButton);
        retreatButton = new Widget((byte) 0, 41);
        gameMenu.addWidget(retreatButton);
        gameMenu.addWidget(optionsButton);
        gameMenu.addWidget(aboutButton);
        gameMenu.addWidget(encyclopediaButton);
        gameMenu.addWidget(quitButton);
        gameMenu.addWidget(exitButton);
        gameMenu.leftWidget = okSoftkey;
        gameMenu.kind = 5;
        gameMenu.listener = this;
        gameMenu.layout();
        // Centered over the full 208-pixel height rather than below the header.
        gameMenu.y = 208 - gameMenu.height >> 1;
        // buildScoresMenu created scoresMenu with a back softkey; its target is set here because
        // mainMenu exists only now.
        scoresMenu.rightWidget.target = mainMenu;
        // Header style -1 keeps paint from drawing the header picture over drawRewards' own
        // heading; the panel starts at y 109.
        rewardScreen = new Button(0, 109, 176, 99, -1);
        rewardScreen.leftWidget = new Widget((byte) 3, images[3]);
        rewardScreen.leftWidget.target = rewardScreen;
        rewardScreen.kind = 28;
        rewardScreen.highlightFocus = false;
        rewardScreen.listener = this;
        rewardScreen.layout();
        summaryScreen = new Button(0, 0, 176, 208, 1);
        summaryScreen.leftWidget = new Widget((byte) 3, images[3]);
        summaryScreen.rightWidget = new Widget((byte) 3, images[35]);
        summaryScreen.leftWidget.target = summaryScreen;
        summaryScreen.rightWidget.target = rewardScreen;
        summaryScreen.kind = 10;
        summaryScreen.listener = this;
        summaryScreen.layout();
        resultScreen = new Button(0, 0, 176, 208, 1);
        resultScreen.leftWidget = new Widget((byte) 3, images[3]);
        resultScreen.rightWidget = new Widget((byte) 3, images[4]);
        resultScreen.leftWidget.target = resultScreen;
        resultScreen.rightWidget.target = resultScreen;
        resultScreen.kind = 11;
        resultScreen.listener = this;
        resultScreen.layout();
        mapScreen = new Button(0, 0, 176, 208, 1);
        mapScreen.leftWidget = new Widget((byte) 3, images[3]);
        mapScreen.rightWidget = new Widget((byte) 3, images[5]);
        mapScreen.leftWidget.target = mapScreen;
        mapScreen.rightWidget.target = mapScreen;
        mapScreen.kind = 15;
        mapScreen.listener = this;
        mapScreen.highlightFocus = false;
        mapScreen.layout();
        partyScreen = new Button(0, 0, 176, 208, 1);
        partyScreen.leftWidget = new Widget((byte) 3, images[3]);
        partyScreen.rightWidget = new Widget((byte) 3, images[36]);
        partyScreen.leftWidget.target = partyScreen;
        partyScreen.rightWidget.target = partyScreen;
        partyScreen.kind = 16;
        partyScreen.listener = this;
        partyScreen.layout();
        partyViewScreen = new Button(0, 0, 176, 208, 1);
        partyViewScreen.rightWidget = new Widget((byte) 3, images[5]);
        // The party view is opened from gameMenu during a battle and returns there.
        partyViewScreen.rightWidget.target = gameMenu;
        partyViewScreen.kind = 17;
        partyViewScreen.listener = this;
        partyViewScreen.layout();
        itemCategoryScreen = new Button(0, 0, 176, 208, 1);
        itemCategoryScreen.leftWidget = new Widget((byte) 3, images[3]);
        itemCategoryScreen.rightWidget = new Widget((byte) 3, images[5]);
        for (int i = 0; i < 8; i++) {
            // Category captions are menu texts 77 to 84.
            itemButtons[i] = new Widget((byte) 0, i + 77);
            itemCategoryScreen.addWidget(itemButtons[i]);
        }
        itemCategoryScreen.kind = 18;
        itemCategoryScreen.listener = this;
        itemCategoryScreen.layout();
        itemCategoryScreen.y = images[1].getHeight() + (208 - itemCategoryScreen.height) >> 1;
        itemInfoScreen = new Button(0, 0, 176, 208, 1);
        // The left softkey slides to the next item; nextItem disables it when the category has
        // only one discovered item.
        itemInfoScreen.leftWidget = new Widget((byte) 3, images[34]);
        itemInfoScreen.rightWidget = new Widget((byte) 3, images[5]);
        itemInfoScreen.kind = 19;
        itemInfoScreen.textMargin = 20;
        itemInfoScreen.highlightFocus = false;
        itemInfoScreen.listener = this;
        itemInfoScreen.layout();
        storyScreen = new Button(0, 0, 176, 208, 1);
        storyScreen.leftWidget = new Widget((byte) 3, images[3]);
        storyScreen.rightWidget = new Widget((byte) 3, images[4]);
        storyScreen.leftWidget.target = storyScreen;
        storyScreen.rightWidget.target = storyScreen;
        storyScreen.kind = 29;
        storyScreen.listener = this;
        storyScreen.layout();
        lootScreen = new Button(0, 0, 176, 208, 1);
        lootScreen.leftWidget = new Widget((byte) 3, images[3]);
        lootScreen.kind = 30;
        lootScreen.highlightFocus = false;
        lootScreen.listener = this;
        lootScreen.layout();
        pauseScreen = new Button(0, 0, 176, 208, 1);
        // The pause panel has no softkeys; gameLoop resumes on FIRE or 5.
        String[] lines = TextRenderer.wrap(menuTexts[86], 160, 1);
        pauseScreen.addText((byte) 2, lines);
        pauseScreen.kind = 31;
        pauseScreen.listener = this;
        pauseScreen.layout();
        pauseScreen.y = 208 - pauseScreen.height >> 1;
    }

    /**
     * Builds a yes/no dialog from menuTexts[textIndex] through makeDialogPanel; the two targets
     * are the panels handleAction returns to.
     */
    private Button makeTextPanel(int x, int y, int width, int height, int align, int textIndex, Button leftTarget,
            Button rightTarget, byte kind) {
        return makeDialogPanel(176, 1, menuTexts[textIndex], leftTarget, rightTarget, kind);
    }

    /**
     * Yes/no panel: the left softkey uses images[3] and the right images[4]. Their targets are the
     * screens that handleAction uses for the matching choice.
     */
    private Button makeDialogPanel(int width, int headerStyle, String text, Button leftTarget, Button rightTarget, byte kind) {
        Button panel = new Button(0, 0, 176, 208, headerStyle);
        // Wraps to width - 16 pixels, 160 for the full width, leaving 8 pixels at each side.
        String[] lines = TextRenderer.wrap(text, width - 16, 1);
        panel.addWidget(new Widget((byte) 2, lines));
        Widget left = new Widget((byte) 3, images[3]);
        Widget right = new Widget((byte) 3, images[4]);
        left.target = leftTarget;
        right.target = rightTarget;
        panel.leftWidget = left;
        panel.rightWidget = right;
        panel.listener = this;
        panel.kind = kind;
        panel.layout();
        panel.y = images[1].getHeight() + (208 - panel.height) >> 1;
        return panel;
    }

    /**
     * Kind 3 shows about, 4 the credits with the version, 27 the intro text and 33 the ending text. Kind 4
     * starts at y 168 and scrolls up from there.
     */
    private Button makeTextScreen(byte kind) {
        Button panel = new Button(0, 16, 176, 192, 1);
        String text = "";
        if (kind == 3) {
            text = aboutText;
        } else if (kind == 4) {
            text = creditsText;
            // Credits start low and scroll up one pixel per frame in gameLoop.
            panel.y = 168;
            if (showBuildInfo) {
                text = new StringBuffer().append(text).append(BUILD_INFO).toString();
            }
        } else if (kind == 27) {
            text = menuTexts[85];
        } else if (kind == 33) {
            text = statusTexts[24];
        }
        panel.addText((byte) 2, TextRenderer.wrap(text, 160, 1));
        panel.highlightFocus = false;
        // The intro, the ending, and credits shown after the ending (state 18) get an OK softkey
        // on the left, which gameLoop enables once scrolling ends; about and credits opened from a
        // menu get a back softkey on the right.
        if (kind != 27 && kind != 33 && state != 18) {
            panel.rightWidget = new Widget((byte) 3, images[5]);
        } else {
            panel.leftWidget = new Widget((byte) 3, images[3]);
        }
        panel.listener = this;
        panel.kind = kind;
        panel.textAlign = 2;
        panel.layout();
        return panel;
    }

    /**
     * Reads one entry of the packed picture stream. A flags byte comes first: 0x80 marks an empty
     * entry that is only that byte, bit 2 adds a variant count, and bit 1 marks a deferred entry
     * skipped unless loadAll is set. The base data and each variant block are prefixed by an
     * unsigned short length. variant 0 keeps the base picture; variant k patches in the k-th
     * block. Any error returns null.
     */
    public static Image readImage(DataInputStream stream, int variant, boolean loadAll) {
        byte variantCount = 0;
        try {
            byte flags;
            if (((flags = stream.readByte()) & 0x80) != 0) {
                return null;
            }
            if ((flags & 2) != 0) {
                variantCount = stream.readByte();
            }
            if ((flags & 1) != 0 && !loadAll) {
                // A deferred entry's base and variant blocks are all skipped so the stream stays
                // aligned on the next entry.
                stream.skipBytes(stream.readUnsignedShort());
                for (int i = 0; i < variantCount; i++) {
                    stream.skipBytes(stream.readUnsignedShort());
                }
                return null;
            }
            byte[] data = new byte[stream.readUnsignedShort()];
            stream.readFully(data);
            // Example: variant 2 with three blocks skips block 1, reads block 2 over the base data
            // and skips block 3.
            for (int i = 0; i < variantCount; i++) {
                if (i + 1 == variant) {
                    // The selected variant overwrites the base image data from offset 41 on
                    stream.readFully(data, 41, stream.readUnsignedShort());
                } else {
                    stream.skipBytes(stream.readUnsignedShort());
                }
            }
            // createImage throws on data it cannot decode, which the catch turns into null.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Advances past count entries using the layout readImage reads, without decoding anything.
     * Errors are swallowed per entry, so running off the end only wastes the remaining iterations.
     */
    public static void skipImages(DataInputStream stream, int count) {
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            byte variantCount = 0;
            try {
                byte flags;
                if (((flags = stream.readByte()) & 0x80) == 0) {
                    if ((flags & 2) != 0) {
                        variantCount = stream.readByte();
                    }
                    stream.skipBytes(stream.readUnsignedShort());
                    for (int j = 0; j < variantCount; j++) {
                        stream.skipBytes(stream.readUnsignedShort());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs frames until exitNow: battle dialog input, one queued panel key, the state switch, a
     * synchronous repaint, release handling, then a wait filling up to 55 ms. run() calls it
     * twice, so everything it reads must be set up by then.
     */
    private void gameLoop() {
        long frameStart = System.currentTimeMillis();
        while (!exitNow) {
            // While a battle message box is open this runs every frame, key or not. Keys other
            // than -6, FIRE and 5, and any key while the text still scrolls, go to the dialog, so
            // with nothing pressed it gets 0 and 0. -7, or -6, FIRE or 5 once the text stops,
            // closes the message. The key is consumed either way.
            if (state == 7 && battle.dialogOpen) {
                if ((keyCode != -6 && gameAction != FIRE && keyCode != KEY_NUM5 || battle.dialog.isScrolling()) && keyCode != -7) {
                    battle.dialog.handleKey(keyCode, gameAction);
                    keyCode = 0;
                    gameAction = 0;
                } else {
                    Battle.messageClosed = true;
                    keyCode = 0;
                    gameAction = 0;
                }
            }
            // keyPending is set only by keyPressed when a screen exists, so each key press is
            // handled once here. keyCode itself stays set until a frame ends after its release.
            if (keyPending && screen != null) {
                // The pause panel only leaves on FIRE or 5, restoring the panel that hideNotify
                // replaced.
                keyPending = false;
                if (screen.kind == 31 && (gameAction == FIRE || keyCode == KEY_NUM5)) {
                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }
                    screen = previousScreen;
                    keyCode = 0;
                    gameAction = 0;
                } else {
                    // Party selection and the in-battle party view share this handling; the party
                    // screen skips it while a tip shows. LEFT and RIGHT change the item of the
                    // open gear row, or otherwise move among the four places, wrapping at both
                    // ends.
                    if (screen.kind == 16 && !tutorialShown || screen.kind == 17) {
                        if (gameAction == RIGHT) {
                            if (inSubmenu && !submenuLocked) {
                                cycleEquipment(true);
                            } else {
                                slotCursor++;
                                if (slotCursor == 4) {
                                    slotCursor = 0;
                                }
                            }
                        } else if (gameAction == LEFT) {
                            if (inSubmenu && !submenuLocked) {
                                cycleEquipment(false);
                            } else {
                                slotCursor--;
                                if (slotCursor < 0) {
                                    slotCursor = 3;
                                }
                            }
                        } else if (gameAction == DOWN) {
                            // DOWN swaps the place's unit for the next one that is neither in the
                            // party nor out of durability. Place 0 wraps within units 0 to 9;
                            // other places run to the end of Battle.units and then become empty
                            // (-1). Coming back to the starting unit ends the search without a
                            // change.
                            if (!inSubmenu) {
                                byte start;
                                int unit = start = partySlots[slotCursor];
                                boolean found = false;
                                while (true) {
                                    unit++;
                                    if (slotCursor == 0 && unit > 9) {
                                        unit = 0;
                                    } else if (unit >= Battle.units.length) {
                                        unit = -1;
                                        break;
                                    }
                                    if (start == unit) {
                                        break;
                                    }
                                    if (unit != partySlots[0] && unit != partySlots[1] && unit != partySlots[2]
                                            && unit != partySlots[3] && Battle.units[unit].durability > 0) {
                                        found = true;
                                        break;
                                    }
                                }
                                // Units from 10 on are placed without automatic gear.
                                if (unit >= 10) {
                                    found = false;
                                }
                                // Example: with 16 units, place 2 holding unit 14 and unit 15
                                // already in the party, the search reaches 16 and the place
                                // becomes -1. A later DOWN starts from -1 and tries unit 0 first.
                                partySlots[slotCursor] = (byte) unit;
                                if (found) {
                                    autoEquip(Battle.units[unit]);
                                }
                            } else if (++subCursor >= 3) {
                                subCursor = 0;
                            }
                        } else if (gameAction == UP) {
                            // UP searches backward. Place 0 wraps from 0 to 9. For other places,
                            // stepping below unit 0 leaves the place empty, and stepping down from
                            // an empty place (-1 to -2) continues at the last unit.
                            if (!inSubmenu) {
                                byte start;
                                int unit = start = partySlots[slotCursor];
                                boolean found = false;
                                while (true) {
                                    if (--unit < 0) {
                                        if (slotCursor == 0) {
                                            unit = 9;
                                        } else {
                                            if (unit == -1) {
                                                break;
                                            }
                                            unit = Battle.units.length - 1;
                                        }
                                    }
                                    if (start == unit) {
                                        break;
                                    }
                                    if (unit != partySlots[0] && unit != partySlots[1] && unit != partySlots[2]
                                            && unit != partySlots[3] && Battle.units[unit].durability > 0) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (unit >= 10) {
                                    found = false;
                                }
                                partySlots[slotCursor] = (byte) unit;
                                if (found) {
                                    autoEquip(Battle.units[unit]);
                                }
                            } else if (--subCursor < 0) {
                                subCursor = 2;
                            }
                        } else if ((gameAction == FIRE || keyCode == KEY_NUM5) && !submenuLocked) {
                            gameAction = 0;
                            keyCode = 0;
                            byte slot;
                            if ((slot = partySlots[slotCursor]) >= 0 && Battle.units[slot].type == 0) {
                                if (inSubmenu && gearBlocked) {
                                    blinkTicks = 8;
                                } else {
                                    inSubmenu = !inSubmenu;
                                    subCursor = 0;
                                    blinkOn = true;
                                    blinkTicks = 0;
                                }
                            }
                        }
                    }
                    // On the map (15) and story (29) panels, with no scroll or frame animation
                    // running, LEFT and RIGHT pick nodes and UP and DOWN page the text; in every
                    // other case only the item page slide can start here.
                    if (screen.kind != 15 && screen.kind != 29 || mapScrolling || frameAnimating) {
                        if (screen.kind == 19 && hasOtherItems) {
                            // On the item page, RIGHT or -6 starts a slide to the next item and
                            // LEFT to the previous one, but only while no slide runs.
                            if (gameAction != RIGHT && keyCode != -6 || itemSlideSpeed != 0) {
                                if (gameAction == LEFT && itemSlideSpeed == 0) {
                                    itemSlideSpeed = -32;
                                    itemSlideWrapped = false;
                                }
                            } else {
                                itemSlideSpeed = 32;
                                itemSlideWrapped = false;
                            }
                        }
                    } else if (screen.kind != 29 && (gameAction == LEFT || gameAction == RIGHT) && !inBriefing) {
                        // Steps through the 26 nodes in a circle, skipping hidden nodes and nodes
                        // whose animation is not 0 or 1; with no other candidate it comes back to
                        // the start and nothing changes.
                        boolean forward = gameAction == RIGHT;
                        int node;
                        byte previous = (byte) (node = currentNode);
                        do {
                            if (forward) {
                                node++;
                            } else {
                                node--;
                            }
                            if (node >= 26) {
                                node = 0;
                            } else if (node < 0) {
                                node = 25;
                            }
                        } while (!mapNodes[node].visible || mapNodes[node].animation != 0 && mapNodes[node].animation != 1);
                        if (currentNode != node) {
                            mapNodes[currentNode].setAnimation(1);
                            currentNode = (byte) node;
                            mapNodes[currentNode].setAnimation(0);
                        }
                        // Takes the shorter way around the wrapped map. With mapWidth 400, moving
                        // from posX 100 to 150 gives delta -50, within half the width, so
                        // mapScrollX decreases by 50; from 350 to 50 gives delta 300, at least
                        // 200, so it also decreases and crosses the seam after 100 pixels instead
                        // of going back 300.
                        if (previous != currentNode) {
                            mapScrolling = true;
                            mapScrollRight = true;
                            int delta = mapNodes[previous].posX - mapNodes[currentNode].posX;
                            int distance = delta;
                            if (delta < 0) {
                                distance = -distance;
                            }
                            if (delta >= mapWidth >> 1 || delta < 0 && distance <= mapWidth >> 1) {
                                mapScrollRight = false;
                            }
                        }
                    } else if (gameAction == DOWN) {
                        if (scrolling) {
                            scrolling = false;
                            textScroller.setAnimation(1);
                            scrollLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1));
                            if (scrollLine >= dialogLines.length) {
                                scrollLine = (short) (dialogLines.length - 1);
                            }
                            if (scrollLine < dialogLines.length - 1) {
                                caretTick = 0;
                                caretVisible = true;
                            }
                        } else if (dialogLines != null && scrollLine < dialogLines.length - 1) {
                            scrolling = true;
                            textScroller.setAnimation(0);
                            scrollLine++;
                            scrollStartLine = scrollLine;
                            scrollCharIndex = 0;
                        }
                    } else if (gameAction == UP) {
                        if (scrolling) {
                            scrolling = false;
                            textScroller.setAnimation(1);
                            scrollLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1));
                            if (scrollLine >= dialogLines.length) {
                                scrollLine = (short) (dialogLines.length - 1);
                            }
                            if (scrollLine < dialogLines.length - 1) {
                                caretTick = 0;
                                caretVisible = true;
                            }
                        } else if (scrollStartLine > 0) {
                            scrolling = true;
                            textScroller.setAnimation(0);
                            scrollStartLine -= (short) (91 / TextRenderer.lineHeight(1) + 1);
                            if (scrollStartLine < 0) {
                                scrollStartLine = 0;
                            }
                            scrollLine = scrollStartLine;
                            scrollCharIndex = 0;
                        }
                    }
                }
                // Panels ignore the key while their frame animates or the loading bar shows,
                // though the code above has already acted on it.
                if (!frameAnimating && !showingProgress) {
                    screen.handleKey(keyCode, gameAction);
                }
                // The slot list refreshes the time texts of the focused slot after each key. For
                // 3725000 ms: 3725 s gives 1 hour, the remaining 125 s give 2 minutes and 5
                // seconds, shown as 01:02:05.
                if (screen != null && screen.kind == 13) {
                    int slot = screen.focus;
                    if (slotUsed[slot]) {
                        int totalSeconds;
                        int hours = (totalSeconds = (int) (slotTimes[slot] / 1000L)) / 3600;
                        int rest;
                        int minutes = (rest = totalSeconds - hours * 3600) / 60;
                        int seconds = rest - minutes * 60;
                        hoursText = "";
                        if (hours < 10) {
                            hoursText = new StringBuffer().append(hoursText).append("0").append(hours).toString();
                        } else {
                            hoursText = new StringBuffer().append("").append(hours).toString();
                        }
                        minutesText = "";
                        if (minutes < 10) {
                            minutesText = new StringBuffer().append(minutesText).append("0").append(minutes).toString();
                        } else {
                            minutesText = new StringBuffer().append("").append(minutes).toString();
                        }
                        secondsText = "";
                        if (seconds < 10) {
                            secondsText = new StringBuffer().append(secondsText).append("0").append(seconds).toString();
                        } else {
                            secondsText = new StringBuffer().append("").append(seconds).toString();
                        }
                        screen.rightWidget.setEnabled(true);
                    } else if (slotMenuMode != 3) {
                        screen.rightWidget.setEnabled(true);
                    }
                }
            }
            switch (state) {
                case 6:
                    // Text screens get a key-less call every frame with the current action,
                    // besides the queued press.
                    if (screen.kind == 3 || screen.kind == 4 || screen.kind == 33 || screen.kind == 27) {
                        screen.handleKey(0, gameAction);
                    }
                    // On the idle map the 1 and 3 keys pan while held, since keyCode stays set
                    // until release; the offset is then folded back into one map width.
                    if (screen.kind == 15 && !mapScrolling && !frameAnimating) {
                        if (keyCode == KEY_NUM1) {
                            mapScrollX += 2;
                        }
                        if (keyCode == KEY_NUM3) {
                            mapScrollX -= 2;
                        }
                        if (mapScrollX - 88 < -mapWidth) {
                            mapScrollX += mapWidth - 1;
                        }
                        if (mapScrollX - 88 >= 0) {
                            mapScrollX -= mapWidth - 1;
                        }
                    }
                    // Only the ending and credits continue here: while the panel reports scrolling
                    // it rises one pixel per frame, and once it stops a disabled left softkey is
                    // enabled and softkeyOffset restarts at 24, the hidden position.
                    if (screen.kind != 33 && screen.kind != 4) {
                        break;
                    }
                    if (screen.isScrolling()) {
                        if (++scrollTick >= 1) {
                            screen.y--;
                            scrollTick = 0;
                        }
                    } else if (screen.leftWidget != null && !screen.leftWidget.isEnabled()) {
                        screen.leftWidget.setEnabled(true);
                        screen.softkeyOffset = 24;
                    }
                    // Once the ending text reaches y 184 the static dim turns on with fadeLevel as
                    // its step, and fadeLevel counts down from 7 to 3 over the next frames.
                    if (screen.kind == 33 && screen.y <= 184) {
                        fading = true;
                        fadeStep = fadeLevel;
                        if (fadeLevel >= 4) {
                            fadeLevel--;
                        }
                    }
                    break;
                case 7:
                    battle.update();
                    break;
                case 8:
                    startBattle();
                    break;
                // Opens the map. A normal visit uses a two-line bar above the softkeys, a map
                // intro the large text frame. Tune 4, the one a lost battle plays, is stopped, and
                // tune 2 starts if nothing plays.
                case 10:
                    state = 6;
                    loadMap(true);
                    showingProgress = false;
                    fadeScreen(false);
                    screen = mapScreen;
                    if (!inIntro) {
                        // Two lines of font 32 plus 8 pixels of padding.
                        int height = (TextRenderer.lineHeight(32) << 1) + 8;
                        openFrame(5, 208 - images[41].getHeight() - 8 - height, 166, height);
                    } else {
                        openFrame(10, 20, 156, 158);
                    }
                    if (soundOn && SoundPlayer.currentTrack == 4) {
                        SoundPlayer.stop();
                    }
                    fadeScreen(true);
                    if (soundOn && SoundPlayer.currentTrack == -1) {
                        SoundPlayer.play(2, -1);
                    }
                    break;
                // Opens the party screen: units and item pictures are prepared first, and the map
                // is freed after the fade out.
                case 11:
                    state = 6;
                    preparePartyScreen();
                    showingProgress = false;
                    fadeScreen(false);
                    loadMap(false);
                    screen = partyScreen;
                    fadeScreen(true);
                    break;
                // Loads the item pictures when entering the encyclopedia and frees them when
                // leaving (or lets a battle reload its own), then closes the frame so onFrameDone
                // shows nextScreen.
                case 12:
                    if (nextScreen.equals(itemCategoryScreen)) {
                        loadItemImages(true);
                        updateItemCategories();
                    } else {
                        loadItemImages(false);
                    }
                    showingProgress = false;
                    closeFrame();
                    state = 6;
                    break;
                // Back from the map to the main menu: play time is booked and saved before the map
                // is freed.
                case 13:
                    state = 6;
                    fadeScreen(false);
                    updatePlayTime(true);
                    loadMap(false);
                    screen = mainMenu;
                    openFrame(15, screen.y - 10, 146, screen.height + 14);
                    fadeScreen(true);
                    break;
                // New game: the slot is reset including unit data, then the intro text appears in
                // a full-size frame.
                case 14:
                    fadeScreen(false);
                    resetSlot(selectedSlot, true, false);
                    screen = makeTextScreen((byte) 27);
                    state = 6;
                    openFrame(5, 5, 166, 203 - images[41].getHeight() - 8);
                    fadeScreen(true);
                    break;
                case 15:
                    fadeScreen(false);
                    exitNow = true;
                    break;
                // After a level: when chapterProgress is back at 0 and chapterNumber is at least
                // 2, story text (chapterNumber - 2) * 3 and its choice come first, e.g. text 3 for
                // chapterNumber 3. Otherwise the map opens.
                case 16:
                    if (chapterProgress == 0 && chapterNumber >= 2) {
                        choiceMade = false;
                        startStory(true, (chapterNumber - 2) * 3);
                        screen = storyScreen;
                        state = 6;
                        break;
                    }
                    state = 10;
                    break;
                // Ending: images[46] is a deferred entry, so a fresh stream is moved to it with
                // skipImages and it is read with loadAll. The ending text then starts just below
                // the screen with its OK softkey disabled until the scroll ends.
                case 17:
                    fadeScreen(false);
                    try {
                        DataInputStream stream;
                        skipImages(stream = new DataInputStream(getClass().getResourceAsStream("/i")),
                                46 + imageSet);
                        images[46] = readImage(stream, 0, true);
                        stream.close();
                    } catch (Exception e) {
                    }
                    screen = makeTextScreen((byte) 33);
                    screen.y = 208;
                    screen.leftWidget.setEnabled(false);
                    screen.layout();
                    state = 6;
                    fadeLevel = 7;
                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }
                    fadeScreen(true);
                    break;
                // Closing credits after the ending; the frame gets its final rectangle directly
                // and does not animate.
                case 18:
                    fadeScreen(false);
                    images[46] = null;
                    screen = makeTextScreen((byte) 4);
                    screen.leftWidget.setEnabled(false);
                    screen.layout();
                    state = 6;
                    frameX = 5;
                    frameY = 5;
                    frameW = 166;
                    frameH = (short) (203 - images[41].getHeight() - 8);
                    targetX = frameX;
                    targetY = frameY;
                    targetW = frameW;
                    targetH = frameH;
                    fadeScreen(true);
                    break;
                default:
                    break;
            }
            // serviceRepaints waits until paint has run, so paint always sees the state this frame
            // left.
            repaint();
            serviceRepaints();
            // A released key is cleared once drawn, unless its press still waits for the screen.
            if (releasePending && (!keyPending || screen == null)) {
                releasePending = false;
                keyCode = 0;
                gameAction = 0;
            }
            int remaining;
            // Waits only for what is left of the 55 ms frame; a slow frame starts the next one at
            // once.
            if ((remaining = (int) (55L - (System.currentTimeMillis() - frameStart))) > 0) {
                sleep(remaining);
            }
            frameStart = System.currentTimeMillis();
        }
    }

    /**
     * Nothing resumes here; the pause panel hideNotify left up waits for a key.
     */
    protected final void showNotify() {
    }

    /**
     * When the canvas is hidden after loading, sound stops, a running battle is paused into
     * gameMenu with its play time booked, and the current panel is set aside behind the pause
     * panel.
     */
    protected final void hideNotify() {
        if (state > 5) {
            if (soundOn) {
                SoundPlayer.stop();
            }
            if (battle != null) {
                // During battle play screen is null, so gameMenu becomes the panel first.
                if (screen == null) {
                    screen = gameMenu;
                }
                gameMenu.layout();
                state = 6;
                updatePlayTime(false);
            }
            // A second hide while paused keeps the first previousScreen.
            if (screen.kind != 0 && !screen.equals(pauseScreen)) {
                previousScreen = screen;
                screen = pauseScreen;
            }
        }
    }

    /**
     * Draws the frame into the back buffer through the static graphics, choosing content by state,
     * then adds the fades, the loading bar and the level banner in a fixed order and doubles the
     * buffer onto the canvas. The frame animation and the item slide advance here, one step per
     * paint.
     */
    public final void paint(Graphics screenGraphics) {
        // TextRenderer draws through the same buffer Graphics.
        TextRenderer.graphics = graphics = bufferGraphics;
        switch (state) {
            case -1:
                // paint can run before run() has created the buffer. In that case graphics is
                // still null and nothing is drawn.
                if (graphics == null) {
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                break;
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(images[0], 88, 104, 3);
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(images[0], 88, 104, 3);
                break;
            case 2:
                graphics.setColor(16678955);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(images[0], 88, 104, 3);
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(images[0], 88, 104, 3);
                break;
            case 6: {
                // Panels get the background picture and, unless their header style is negative,
                // the header; the map and the ending draw their own full backgrounds.
                if (screen.kind != 0 && screen.kind != 15 && screen.kind != 33) {
                    graphics.setColor(134933);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(images[9], 88, 104, 3);
                    if (screen.headerStyle >= 0) {
                        graphics.drawImage(images[1], 88, 2, 17);
                    }
                }
                // Opening first widens the frame by 16 pixels on each side per paint, then grows
                // it vertically, then slides the softkeys in 4 pixels per paint. From
                // openFrame(15, y, 146, h) frameX goes 88, 72, 56, 40, 24, 8 and is clamped to 15
                // on the fifth paint.
                if (frameOpening) {
                    if (frameX != targetX) {
                        frameX -= 16;
                        frameW += 32;
                        if (frameX <= targetX) {
                            frameX = targetX;
                            frameW = targetW;
                        }
                    } else if (frameY != targetY) {
                        frameY -= 16;
                        frameH += 32;
                        if (frameY <= targetY) {
                            frameY = targetY;
                            frameH = targetH;
                            // onFrameDone(true) runs once the vertical growth reaches the target.
                            onFrameDone(true);
                            frameAnimating = false;
                        }
                    } else if (screen.softkeyOffset > 0) {
                        screen.softkeyOffset -= 4;
                        if (screen.softkeyOffset < 0) {
                            screen.softkeyOffset = 0;
                        }
                    }
                } else {
                    // Closing slides the softkeys out while first the height and then the width
                    // shrink toward the center closeFrame chose; a size of -1 marks the frame gone
                    // before onFrameDone(false) switches to nextScreen.
                    if (screen.softkeyOffset < 24) {
                        screen.softkeyOffset += 4;
                        if (screen.softkeyOffset > 24) {
                            screen.softkeyOffset = 24;
                        }
                    }
                    if (frameY < targetY) {
                        frameY += 16;
                        frameH -= 32;
                        if (frameY >= targetY) {
                            frameY = targetY;
                            frameH = -1;
                        }
                    } else if (frameX < targetX) {
                        frameX += 16;
                        frameW -= 32;
                        if (frameX >= targetX) {
                            frameX = targetX;
                            frameW = -1;
                            frameAnimating = false;
                            onFrameDone(false);
                        }
                    }
                }
                panel: {
                    // Labeled breaks skip the item details block after this switch; the plain
                    // breaks in cases 19 and 30 fall into it, so the encyclopedia page and the
                    // loot screen share that drawing.
                    switch (screen.kind) {
                        // Level summary. Battle's counters hold the score parts finishLevel
                        // computed: kills times 1000, negated deaths times 2500, negated turns.
                        case 10: {
                            drawFrame(5, 5, 166, 80, true, false);
                            TextRenderer.drawText(32, menuTexts[56], 88, 10, 17);
                            int y = 10 + (TextRenderer.lineHeight(32) + 10);
                            TextRenderer.drawText(0, menuTexts[57], 20, y, 20);
                            TextRenderer.drawText(32, new StringBuffer().append("").append(Battle.kills).toString(), 156, y, 24);
                            y += TextRenderer.lineHeight(32);
                            TextRenderer.drawText(0, menuTexts[58], 20, y, 20);
                            TextRenderer.drawText(32, new StringBuffer().append("").append(Battle.deaths).toString(), 156, y, 24);
                            y += TextRenderer.lineHeight(32);
                            TextRenderer.drawText(0, menuTexts[59], 20, y, 20);
                            TextRenderer.drawText(32, new StringBuffer().append("").append(Battle.turns).toString(), 156, y, 24);
                            y += TextRenderer.lineHeight(32);
                            TextRenderer.drawText(0, menuTexts[60], 20, y, 20);
                            TextRenderer.drawText(32, new StringBuffer().append("").append(slotScores[selectedSlot]).toString(),
                                    156, y, 24);
                            drawFrame(5, 92, 166, 86, false, false);
                            TextRenderer.drawText(0, menuTexts[61], 15, 100, 20);
                            // Only items below 45 have a picture, at images[48 + item].
                            if (rewardItem >= 0) {
                                if (rewardItem < 45) {
                                    graphics.drawImage(images[48 + rewardItem], 161, 105, 24);
                                }
                                TextRenderer.drawText(32, itemNames[rewardItem], 15, 100 + TextRenderer.lineHeight(0), 20);
                            } else {
                                TextRenderer.drawText(32, menuTexts[63], 15, 100 + TextRenderer.lineHeight(0), 20);
                            }
                            TextRenderer.drawText(0, menuTexts[62], 15, 133, 20);
                            if (bonusItem >= 0) {
                                if (bonusItem < 45) {
                                    graphics.drawImage(images[48 + bonusItem], 161, 138, 24);
                                }
                                TextRenderer.drawText(32, itemNames[bonusItem], 15, 133 + TextRenderer.lineHeight(0), 20);
                                break panel;
                            }
                            TextRenderer.drawText(32, menuTexts[63], 15, 133 + TextRenderer.lineHeight(0), 20);
                            break panel;
                        }
                        // Details of the focused slot, using the time texts gameLoop and
                        // makeSlotList computed.
                        case 13: {
                            int slot = screen.focus;
                            int lineHeight = TextRenderer.lineHeight(0);
                            drawMenuFrame();
                            drawFrame(5, 121, 166, 65, true, false);
                            TextRenderer.drawText(32, menuTexts[34], 88, 58, 17);
                            if (slotUsed[slot]) {
                                TextRenderer.drawText(0, new StringBuffer().append(menuTexts[29]).append(": ").toString(), 88, 126, 24);
                                TextRenderer.drawText(0, new StringBuffer().append(" ").append(slotNames[slot]).toString(), 88, 126, 20);
                                int y = lineHeight + 126;
                                TextRenderer.drawText(0, new StringBuffer().append(menuTexts[30]).append(": ").toString(), 88, y, 24);
                                TextRenderer.drawText(0, new StringBuffer().append(" ").append(hoursText).append(":")
                                        .append(minutesText).append(":").append(secondsText).toString(), 88, y, 20);
                                y += lineHeight;
                                TextRenderer.drawText(0, new StringBuffer().append(menuTexts[31]).append(": ").toString(), 88, y, 24);
                                TextRenderer.drawText(0, new StringBuffer().append(" ").append(slotPercents[slot]).append("%")
                                        .toString(), 88, y, 20);
                                y += lineHeight;
                                TextRenderer.drawText(0, new StringBuffer().append(menuTexts[32]).append(": ").toString(), 88, y, 24);
                                TextRenderer.drawText(0, new StringBuffer().append(" ").append(slotScores[slot]).toString(), 88, y, 20);
                                y += lineHeight;
                                TextRenderer.drawText(0, new StringBuffer().append(menuTexts[37]).append(": ").toString(), 88, y, 24);
                                TextRenderer.drawText(0, new StringBuffer().append(" ").append(slotCompletion[slot]).append("%")
                                        .toString(), 88, y, 20);
                                break panel;
                            }
                            TextRenderer.drawText(0, menuTexts[28], 88, 126 + (lineHeight << 1), 17);
                            break panel;
                        }
                        case 14:
                            drawNameEntry();
                            break panel;
                        case 15:
                            drawMap();
                            break panel;
                        case 16:
                        case 17:
                            drawParty();
                            if (tutorialShown) {
                                TextRenderer.setStyle(1, 33);
                            }
                            break panel;
                        case 19:
                            // The page moves 32 pixels per paint. Sliding right, once itemSlideX
                            // reaches 176 the next item is loaded and the page re-enters from
                            // -176, stopping at 0: six paints out (192) and six in (-176 + 192 =
                            // 16, clamped to 0).
                            if (itemSlideSpeed != 0) {
                                itemSlideX += itemSlideSpeed;
                                if (itemSlideSpeed > 0) {
                                    if (itemSlideX >= 176) {
                                        itemSlideX = -176;
                                        itemSlideWrapped = true;
                                        nextItem(true);
                                        showItemInfo(itemCategories[itemCategory][itemIndex], itemInfoScreen);
                                        break;
                                    }
                                    if (itemSlideX >= 0 && itemSlideWrapped) {
                                        itemSlideSpeed = 0;
                                        itemSlideX = 0;
                                    }
                                    break;
                                }
                                if (itemSlideX <= -176) {
                                    itemSlideX = 176;
                                    itemSlideWrapped = true;
                                    nextItem(false);
                                    showItemInfo(itemCategories[itemCategory][itemIndex], itemInfoScreen);
                                    break;
                                }
                                if (itemSlideX <= 0 && itemSlideWrapped) {
                                    itemSlideSpeed = 0;
                                    itemSlideX = 0;
                                }
                            }
                            break;
                        case 28:
                            drawRewards();
                            break panel;
                        case 29:
                            drawDialog(false);
                            break panel;
                        case 30:
                            break;
                        case 31:
                        case 35:
                            drawFrame(8, screen.y - 10, 160, screen.height + 14, false, false);
                            TextRenderer.setStyle(1, 33);
                            break panel;
                        case 33:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.drawImage(images[46], 88, 104, 3);
                            break panel;
                        default:
                            drawMenuFrame();
                            break panel;
                    }
                    // Item details for the encyclopedia and loot screens
                    drawFrame(frameX + itemSlideX, frameY, frameW, frameH, !frameAnimating, false);
                    // The description text moves with the slide.
                    itemInfoScreen.textX = itemSlideX + 8;
                    byte item = itemCategories[itemCategory][itemIndex];
                    // The loot screen sets shownItem to show a reward instead of the browsed item.
                    if (shownItem >= 0) {
                        item = shownItem;
                    }
                    int textX = 8 + itemSlideX;
                    if (!frameAnimating) {
                        TextRenderer.drawText(32, itemNames[item], 88 + itemSlideX, 16, 17);
                        int y = 16 + (TextRenderer.fontHeight(32) + 4);
                        // Items below 45 show level and attack requirements; items 0 to 27 add
                        // power, range, weight and element, items 30 to 35 a power value under
                        // another label, the rest weight only.
                        if (item < 45) {
                            Animation stats = Battle.itemStats[item];
                            Image frame = images[27];
                            graphics.drawImage(frame, 168 + itemSlideX, y - 5, 24);
                            graphics.drawImage(images[item + 48], 168 - (frame.getWidth() >> 1) + itemSlideX,
                                    y + (frame.getHeight() >> 1) + 1, 3);
                            TextRenderer.setStyle(1, 33);
                            TextRenderer.drawString(new StringBuffer().append(menuTexts[42]).append(": ~")
                                    .append(stats.minLevel & 0xff).toString(), textX, y, 20);
                            y += TextRenderer.lineHeight(1);
                            TextRenderer.setStyle(1, 33);
                            TextRenderer.drawString(new StringBuffer().append(menuTexts[49]).append(": ~")
                                    .append(stats.minAttack & 0xff).toString(), textX, y, 20);
                            y += TextRenderer.lineHeight(1);
                            if (item >= 0 && item < 28) {
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[45]).append(": ~")
                                        .append(stats.power & 0xff).toString(), textX, y, 20);
                                y += TextRenderer.lineHeight(1);
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[47]).append(": ~")
                                        .append(stats.range & 0xff).toString(), textX, y, 20);
                                y += TextRenderer.lineHeight(1);
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[46]).append(": ~")
                                        .append(stats.weight & 0xff).toString(), textX, y, 20);
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[48]).append(": ~")
                                        .append(menuTexts[65 + stats.element]).toString(),
                                        168 - (frame.getWidth() >> 1) + itemSlideX, y, 17);
                            } else if (item >= 30 && item < 36) {
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[50]).append(": ~")
                                        .append(stats.power & 0xff).toString(), textX, y, 20);
                            } else {
                                TextRenderer.setStyle(1, 33);
                                TextRenderer.drawString(new StringBuffer().append(menuTexts[46]).append(": ~")
                                        .append(stats.weight & 0xff).toString(), textX, y, 20);
                            }
                        }
                        // Every sixth paint blinkPhase steps 0, 1, 2, 1, 0 and so on, flipping
                        // blinkStep at both ends.
                        if (++tick > 5) {
                            tick = 0;
                            blinkPhase += blinkStep;
                            if (blinkPhase == 2 || blinkPhase == 0) {
                                blinkStep = (byte) -blinkStep;
                            }
                        }
                        // Side arrows appear only when another item exists and no slide runs.
                        if (itemSlideSpeed == 0 && hasOtherItems) {
                            Image arrows = images[25];
                            graphics.drawRegion(arrows, 0, 0, 6, 10, 0, 3 - blinkPhase, 99, 20);
                            graphics.drawRegion(arrows, 6, 0, 6, 10, 0, 173 + blinkPhase - 6, 99, 20);
                        }
                    }
                    TextRenderer.setStyle(1, 33);
                }
                if (!frameAnimating) {
                    // The ending panel (33) is drawn later, above the dim overlay.
                    if (screen.kind != 33) {
                        screen.paint(graphics);
                    }
                    break;
                }
                // While the frame animates only the softkeys are drawn
                Button current = screen;
                // images[41] and images[42] are the softkey plates; they move down with
                // softkeyOffset.
                if (current.leftWidget != null && current.leftWidget.isEnabled()) {
                    graphics.drawImage(images[41], current.panelX,
                            current.panelY + current.panelHeight + current.softkeyOffset, 36);
                    current.leftWidget.paint(graphics, current.panelX + 12,
                            current.panelY + current.panelHeight - 1 + current.softkeyOffset, 36);
                }
                if (current.rightWidget != null && current.rightWidget.isEnabled()) {
                    graphics.drawImage(images[42], current.panelWidth,
                            current.panelY + current.panelHeight + current.softkeyOffset, 40);
                    current.rightWidget.paint(graphics, current.panelX + current.panelWidth - 12,
                            current.panelY + current.panelHeight - 1 + current.softkeyOffset, 40);
                }
                break;
            }
            case 7:
                // While the level banner runs after its fade out, the battle is not drawn.
                if (bannerActive && bannerReady) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    break;
                }
                battle.paint();
                break;
            default:
                break;
        }
        // The static dim goes under the loading bar and banner; the animated fade goes above them,
        // except the banner drawn with no panel, which comes last.
        if (fading) {
            drawFade(graphics);
        }
        // With the dim on, the ending text is drawn over it so the text stays readable above the
        // dimmed picture.
        if (screen != null && screen.kind == 33 && fadeStep != -1) {
            screen.paint(graphics);
        }
        if (showingProgress) {
            short width = progressWidth;
            int barY;
            // The framed loading box is used except on the splash (state 4) and behind the level
            // banner, where only the bar appears near the bottom.
            if (state != 4 && !bannerActive) {
                drawFrame(10, 79, 156, 50, false, false);
                TextRenderer.drawText(32, menuTexts[20], 88, 89, 17);
                barY = 111;
            } else {
                barY = 193;
            }
            graphics.setColor(16384);
            graphics.fillRect(20, barY, width, 8);
            graphics.setColor(40960);
            // progressFill out of progressWidth pixels, as set by showProgress.
            graphics.fillRect(20, barY, progressFill, 8);
            graphics.setColor(colorDark);
            graphics.drawRect(20, barY, width, 8);
            graphics.setColor(colorLight);
            graphics.drawRoundRect(19, barY - 1, width + 2, 10, 2, 2);
            graphics.setColor(colorDark);
            graphics.drawLine(21, barY - 2, width + 20 - 1, barY - 2);
            graphics.drawLine(21, barY + 8 + 2, width + 20 - 1, barY + 8 + 2);
            graphics.drawLine(18, barY + 1, 18, barY + 8 - 1);
            graphics.drawLine(width + 20 + 2, barY + 1, width + 20 + 2, barY + 8 - 1);
        }
        if (bannerActive && bannerShown) {
            battle.banner.draw(88, 104);
            battle.banner.nextFrame();
            TextRenderer.drawText(32, new StringBuffer().append(menuTexts[51]).append(" ").toString(), 88, bannerY, 17);
        }
        if (!fading) {
            drawFade(graphics);
        }
        if (bannerActive && !bannerShown && screen == null) {
            battle.banner.draw(88, 104);
            battle.banner.nextFrame();
            TextRenderer.drawText(32, new StringBuffer().append(menuTexts[51]).append(" ").toString(), 88, bannerY, 17);
        }
        flushBuffer(screenGraphics);
    }

    /**
     * Draws one fade step. The animated fade covers each 8-pixel band with 8 - fadeStep black
     * rows, so step 1 leaves one row in eight visible and step 7 leaves seven; step 0 is solid
     * black. After drawing, fading in advances the step and stops after 7, fading out steps back
     * and stops below 0. The static dim blacks every other line and never changes the step.
     */
    private static void drawFade(Graphics graphics) {
        if (fadingIn || fadingOut || fading) {
            if (fadeStep == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            } else if (!fading) {
                graphics.setColor(0);
                for (int y = 0; y < 208; y += 8) {
                    graphics.fillRect(0, y, 176, 8 - fadeStep);
                }
            } else {
                graphics.setColor(0);
                for (int y = 0; y < 208; y += 2) {
                    graphics.drawLine(0, y, 176, y);
                }
            }
            if (!fading && ((fadeStep += fadingIn ? 1 : -1) >= 8 || fadeStep < 0)) {
                fadingIn = false;
                fadingOut = false;
            }
        }
    }

    /**
     * Forces an immediate, synchronous paint; the blocking loaders use it to show progress without
     * returning to gameLoop.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Records a key on the event thread. Keys are dropped during loading and fades, except under
     * the static dim of the ending screen. # starts a code, further keys collect and * applies it.
     * Otherwise the key is queued for the current panel, or with no panel it goes to the battle at
     * once, where -6 opens the game menu unless the banner runs.
     */
    public final void keyPressed(int keyCode) {
        if (!showingProgress && !fadingIn && !fadingOut && (!fading || screen.kind == 33)) {
            if (keyCode == KEY_STAR && cheatMode) {
                String code;
                // Two codes toggle build info and debug mode anywhere; in a battle the code also
                // goes to Battle.handleCode; on the about screen three more codes open every map
                // node, unlock every item, or discover every item and save the slot.
                if ((code = cheatBuffer.toString()).equals("28453")) {
                    showBuildInfo = !showBuildInfo;
                } else if (code.equals("4636633")) {
                    debugMode = !debugMode;
                }
                if (battle != null) {
                    battle.handleCode(code);
                } else if (screen.kind == 3) {
                    if (code.equals("865625")) {
                        cheatUnlockedAll = true;
                    } else if (code.equals("48367")) {
                        for (int i = 0; i < unlockedItems.length; i++) {
                            unlockedItems[i] = true;
                        }
                    } else if (code.equals("723342")) {
                        for (int i = 0; i < discoveredItems.length; i++) {
                            discoveredItems[i] = true;
                        }
                        saveGame(selectedSlot + 1);
                    }
                }
                cheatMode = false;
                cheatBuffer.setLength(0);
            } else if (cheatMode) {
                // Number keys report the character codes of their digits, so the collected code
                // reads as a digit string.
                cheatBuffer.append((char) keyCode);
            } else if (keyCode == KEY_POUND && !cheatMode) {
                cheatMode = true;
            }
            this.keyCode = keyCode;
            gameAction = 0;
            releasePending = false;
            // -6 and -7 get no game action, so they never count as a direction or FIRE.
            if (keyCode != -6 && keyCode != -7) {
                gameAction = getGameAction(keyCode);
            }
            if (screen != null) {
                keyPending = true;
                return;
            }
            if (state == 7 && !battle.dialogOpen) {
                // Opening the menu books play time and switches to tune 2.
                if (this.keyCode == -6 && !bannerActive) {
                    screen = gameMenu;
                    gameMenu.layout();
                    state = 6;
                    updatePlayTime(false);
                    if (soundOn) {
                        SoundPlayer.stop();
                        SoundPlayer.play(2, -1);
                        return;
                    }
                } else {
                    battle.pressKey(this.keyCode, gameAction);
                }
            }
        }
    }

    /**
     * Marks the stored key as released. gameLoop clears it at the end of the frame that took it,
     * so held-key actions stop and a tap released before the next frame is still handled.
     */
    public final void keyReleased(int code) {
        // The battle gets the release at once rather than through the stored key.
        if (state == 7) {
            battle.releaseKey(code, getGameAction(code));
        }
        releasePending = true;
    }

    /**
     * Called by the panels when a widget or softkey is activated. It switches on the panel's kind;
     * most branches set nextScreen and call closeFrame, some replace screen without animation, and
     * others set state so gameLoop runs a transition on its next frame.
     */
    public final void handleAction(Button panel, Widget widget) {
        switch (panel.kind) {
            case 1:
                // The right softkey turns sound off; the left turns it on, starts tune 2 and sets
                // the volume option from the volume in steps of 25, e.g. 75 gives option 3.
                if (widget.equals(panel.rightWidget)) {
                    soundOn = false;
                    nextScreen = mainMenu;
                    closeFrame();
                    return;
                }
                soundOn = true;
                SoundPlayer.play(2, -1);
                volumeOption.value = (byte) (SoundPlayer.getVolume() / 25);
                nextScreen = mainMenu;
                closeFrame();
                return;
            case 2:
                if (widget.equals(continueButton)) {
                    // A slot saved after a chapter's last level (its nodes all finished, the story
                    // choice not yet made) goes on as the level end does, through state 16.
                    state = (byte) (mapNodes[levelTable[chapterIndex][0]].animation < 2 ? 10 : 16);
                    sessionStart = (int) System.currentTimeMillis();
                    return;
                }
                if (widget.equals(newGameButton)) {
                    // Without a game in progress a new game starts at once; otherwise kind 25 asks
                    // first, since resetSlot overwrites the slot.
                    if (currentLevel == -1) {
                        state = 14;
                        return;
                    }
                    nextScreen = makeDialogPanel(176, 1, menuTexts[36], mainMenu, mainMenu, (byte) 25);
                    closeFrame();
                    return;
                }
                if (widget.equals(encyclopediaButton)) {
                    nextScreen = itemCategoryScreen;
                    itemCategoryScreen.layout();
                    // State 12 loads the item pictures before the frame closes.
                    state = 12;
                    return;
                }
                if (widget.equals(optionsButton)) {
                    closeFrame();
                    nextScreen = optionsMenu;
                    slotsButton.setEnabled(true);
                    optionsMenu.layout();
                    return;
                }
                if (widget.equals(aboutButton)) {
                    closeFrame();
                    nextScreen = makeTextScreen((byte) 3);
                    return;
                }
                if (widget.equals(creditsButton)) {
                    closeFrame();
                    nextScreen = makeTextScreen((byte) 4);
                    return;
                }
                // Exit and the right softkey both ask through kind 22.
                if (!widget.equals(exitButton) && !widget.equals(panel.rightWidget)) {
                    if (widget.equals(scoresButton)) {
                        closeFrame();
                        // Keeps this panel as screen while its frame closes.
                        screen = panel;
                        nextScreen = scoresMenu;
                        return;
                    }
                    break;
                }
                nextScreen = makeTextPanel(0, 0, 176, 208, 1, 12, mainMenu, mainMenu, (byte) 22);
                closeFrame();
                return;
            case 3:
            case 4:
                // A disabled left softkey means the credits are still scrolling.
                if (panel.leftWidget != null && !panel.leftWidget.isEnabled()) {
                    break;
                }
                if (battle != null) {
                    nextScreen = gameMenu;
                } else if (currentLevel == 21) {
                    continueButton.setEnabled(false);
                    mainMenu.layout();
                    int score = slotScores[selectedSlot];
                    int rank = 0;
                    // Finds the first place whose value is below the score, shifts the lower
                    // entries down one and drops the last. With {100, 75, 50, 25, 0} and score 60,
                    // rank stops at 2, giving {100, 75, 60, 50, 25}; a score equal to an entry
                    // goes below it.
                    while (rank < 5) {
                        if (score <= highScoreValues[rank]) {
                            rank++;
                            continue;
                        }
                        int moved = 5;
                        while (--moved > rank) {
                            highScoreValues[moved] = highScoreValues[moved - 1];
                            highScoreNames[moved] = highScoreNames[moved - 1];
                        }
                        highScoreValues[rank] = score;
                        highScoreNames[rank] = slotNames[selectedSlot];
                        break;
                    }
                    buildScoresMenu();
                    updatePlayTime(false);
                    currentLevel = -1;
                    saveGame(selectedSlot + 1);
                    saveGame(0);
                    Button summary = new Button(0, 0, 176, 208, 1);
                    summary.addLine((byte) 5, new StringBuffer().append(menuTexts[88]).append(" ").append(score).toString());
                    int totalSeconds;
                    int hours = (totalSeconds = (int) (slotTimes[selectedSlot] / 1000L)) / 3600;
                    int rest;
                    int minutes = (rest = totalSeconds - hours * 3600) / 60;
                    int seconds = rest - minutes * 60;
                    hoursText = "";
                    if (hours < 10) {
                        hoursText = new StringBuffer().append(hoursText).append("0").append(hours).toString();
                    } else {
                        hoursText = new StringBuffer().append("").append(hours).toString();
                    }
                    minutesText = "";
                    if (minutes < 10) {
                        minutesText = new StringBuffer().append(minutesText).append("0").append(minutes).toString();
                    } else {
                        minutesText = new StringBuffer().append("").append(minutes).toString();
                    }
                    secondsText = "";
                    if (seconds < 10) {
                        secondsText = new StringBuffer().append(secondsText).append("0").append(seconds).toString();
                    } else {
                        secondsText = new StringBuffer().append("").append(seconds).toString();
                    }
                    summary.addLine((byte) 5,
                            new StringBuffer().append(menuTexts[30]).append(": ").append(hoursText).append(":")
                                    .append(minutesText).append(":").append(secondsText).toString());
                    summary.addLine((byte) 5, new StringBuffer().append(menuTexts[37]).append(": ")
                            .append(slotCompletion[selectedSlot]).append("%").toString());
                    // Centered for three lines of font 32.
                    summary.y = 208 - TextRenderer.lineHeight(32) * 3 >> 1;
                    summary.kind = 34;
                    summary.leftWidget = new Widget((byte) 3, images[3]);
                    summary.leftWidget.target = mainMenu;
                    summary.listener = this;
                    summary.layout();
                    nextScreen = summary;
                    state = 6;
                } else {
                    nextScreen = mainMenu;
                }
                closeFrame();
                return;
            case 5:
                // Resume drops the panel so keys reach the battle again, clears the held key bits
                // and restarts the battle tune: tune 1 in phase 0, otherwise tune 0.
                if (widget.equals(resumeButton)) {
                    state = 7;
                    screen = null;
                    battle.keyBits = 0;
                    sessionStart = (int) System.currentTimeMillis();
                    if (soundOn) {
                        int track = 0;
                        if (Battle.phase == 0) {
                            track = 1;
                        }
                        SoundPlayer.stop();
                        SoundPlayer.play(track, -1);
                        return;
                    }
                    break;
                }
                if (widget.equals(aboutButton)) {
                    closeFrame();
                    nextScreen = makeTextScreen((byte) 3);
                    return;
                }
                if (widget.equals(optionsButton)) {
                    nextScreen = optionsMenu;
                    closeFrame();
                    // Slots are not offered during a battle.
                    slotsButton.setEnabled(false);
                    optionsMenu.layout();
                    return;
                }
                if (widget.equals(partyButton)) {
                    // The party view replaces the menu without a frame animation.
                    screen = partyViewScreen;
                    return;
                }
                if (!widget.equals(retryButton) && !widget.equals(retreatButton)) {
                    if (widget.equals(encyclopediaButton)) {
                        nextScreen = itemCategoryScreen;
                        itemCategoryScreen.layout();
                        state = 12;
                        return;
                    }
                    if (widget.equals(exitButton)) {
                        nextScreen = makeTextPanel(0, 0, 176, 208, 1, 12, gameMenu, gameMenu, (byte) 22);
                        closeFrame();
                        return;
                    }
                    if (widget.equals(quitButton)) {
                        nextScreen = makeTextPanel(0, 0, 176, 208, 1, 13, gameMenu, gameMenu, (byte) 23);
                        closeFrame();
                        return;
                    }
                    break;
                }
                // Retry and retreat both confirm through kind 32, which reads gameMenu's focus to
                // tell them apart.
                nextScreen = makeTextPanel(0, 0, 176, 208, 1, 12, gameMenu, gameMenu, (byte) 32);
                closeFrame();
                return;
            case 6: {
                if (widget.equals(backSoftkey)) {
                    // Leaving options saves the settings record.
                    saveGame(0);
                    if (battle != null) {
                        nextScreen = gameMenu;
                    } else {
                        nextScreen = mainMenu;
                    }
                    closeFrame();
                    return;
                }
                if (widget.equals(slotsButton)) {
                    screen = makeSlotList(screen);
                    return;
                }
                Widget focused;
                (focused = (Widget) panel.items.elementAt(panel.focus)).handleKey(54);
                handleValue(focused, focused.value);
                return;
            }
            case 7:
                closeFrame();
                nextScreen = mainMenu;
                screen = panel;
                return;
            case 10:
                // The training level (22) returns to the map directly; other levels pass through
                // state 16 for a possible story choice.
                if (widget.equals(panel.leftWidget)) {
                    if (currentLevel == 22) {
                        state = 10;
                        return;
                    }
                    state = 16;
                    return;
                }
                break;
            case 11:
                if (widget.equals(panel.leftWidget)) {
                    // After a loss the left softkey's target is the result screen itself: the slot
                    // is reloaded from the save made when the battle started, undoing the battle,
                    // and the map opens.
                    if (panel.leftWidget.target.equals(resultScreen)) {
                        loadGame(selectedSlot + 1);
                        state = 10;
                        return;
                    }
                    // Winning the final level leads to the ending; other wins to the summary.
                    if (currentLevel == 21) {
                        state = 17;
                        return;
                    }
                    if (soundOn) {
                        SoundPlayer.play(2, -1);
                    }
                    screen = summaryScreen;
                    return;
                }
                // Right softkey after a loss: when its target is mainMenu (units 0 to 9 all down)
                // the game ends and a notice follows; otherwise the slot is saved and the map
                // opens.
                if (panel.rightWidget.target.equals(mainMenu)) {
                    continueButton.setEnabled(false);
                    mainMenu.layout();
                    currentLevel = -1;
                    saveGame(selectedSlot + 1);
                    Button notice = new Button(0, 0, 176, 208, 1);
                    notice.addText((byte) 2, TextRenderer.wrap(statusTexts[27], 160, 1));
                    notice.kind = 12;
                    notice.listener = this;
                    notice.leftWidget = okSoftkey;
                    notice.layout();
                    notice.y = 208 - notice.height >> 1;
                    nextScreen = notice;
                    screen = panel;
                    closeFrame();
                    return;
                }
                saveGame(selectedSlot + 1);
                state = 10;
                return;
            case 12:
                // The game over notice leads to the main menu with tune 2.
                nextScreen = mainMenu;
                closeFrame();
                if (soundOn) {
                    SoundPlayer.stop();
                    SoundPlayer.play(2, -1);
                    return;
                }
                break;
            case 13: {
                // Left picks the focused slot. The active used slot just returns to options;
                // another used slot saves the settings, loads that slot and updates Continue; an
                // empty slot starts name entry and clears currentLevel.
                if (widget.equals(panel.leftWidget)) {
                    int slot = panel.focus;
                    if (selectedSlot == slot && slotUsed[slot]) {
                        screen = optionsMenu;
                        // The frame rectangle is set directly, so options reappears without
                        // animation.
                        frameX = 15;
                        frameY = (short) (screen.y - 10);
                        frameW = 146;
                        frameH = (short) (screen.height + 14);
                        targetX = frameX;
                        targetY = frameY;
                        targetW = frameW;
                        targetH = frameH;
                        return;
                    }
                    selectedSlot = (byte) slot;
                    if (slotUsed[slot]) {
                        saveGame(0);
                        loadGame(slot + 1);
                        if (currentLevel == -1) {
                            continueButton.setEnabled(false);
                        } else {
                            continueButton.setEnabled(true);
                        }
                        mainMenu.layout();
                        screen = optionsMenu;
                        frameX = 15;
                        frameY = (short) (screen.y - 10);
                        frameW = 146;
                        frameH = (short) (screen.height + 14);
                        targetX = frameX;
                        targetY = frameY;
                        targetW = frameW;
                        targetH = frameH;
                        return;
                    }
                    screen = makeNameEntry(panel);
                    gameAction = 0;
                    currentLevel = -1;
                    return;
                }
                // Right asks through kind 35 whether to overwrite the focused slot; that dialog's
                // left softkey leads to a fresh name entry.
                Button nameEntry = makeNameEntry(screen);
                screen = makeDialogPanel(176, -1, menuTexts[33], nameEntry, screen, (byte) 35);
                return;
            }
            case 14:
                // okSoftkey only arrives from drawNameEntry's OK cell; the entry panel's own left
                // softkey is a separate widget, handled below.
                if (widget.equals(okSoftkey) && !inputText.equals("")) {
                    slotNames[selectedSlot] = inputText;
                    slotUsed[selectedSlot] = true;
                    // From options the slot is reset with unit data reloaded; at first start (mode
                    // 3) run() has just loaded the units, and exitNow ends the nested loop there.
                    if (slotMenuMode != 3) {
                        continueButton.setEnabled(false);
                        mainMenu.layout();
                        screen = optionsMenu;
                        frameX = 15;
                        frameY = (short) (screen.y - 10);
                        frameW = 146;
                        frameH = (short) (screen.height + 14);
                        targetX = frameX;
                        targetY = frameY;
                        targetW = frameW;
                        targetH = frameH;
                        resetSlot(selectedSlot, true, true);
                        return;
                    }
                    resetSlot(selectedSlot, false, true);
                    exitNow = true;
                    return;
                }
                if (widget.equals(panel.leftWidget)) {
                    // The entry's left softkey acts as FIRE (Canvas.FIRE is 8) on the cell under
                    // the cursor.
                    gameAction = 8;
                    return;
                }
                break;
            case 15:
                if (widget.equals(panel.leftWidget)) {
                    // Map intro paging: a press while typing completes the page, otherwise the
                    // next page starts; after the last line the intro closes and tutorial 0 or 1
                    // is marked done.
                    if (inIntro) {
                        if (scrolling) {
                            scrolling = false;
                            textScroller.setAnimation(1);
                            scrollLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1));
                            if (scrollLine >= dialogLines.length) {
                                scrollLine = (short) (dialogLines.length - 1);
                            }
                            if (scrollLine < dialogLines.length - 1) {
                                caretTick = 0;
                                caretVisible = true;
                                return;
                            }
                            break;
                        }
                        if (scrollLine == dialogLines.length - 1) {
                            panel.items.removeAllElements();
                            panel.layout();
                            inIntro = false;
                            nextScreen = mapScreen;
                            closeFrame();
                            if (currentNode == 0) {
                                tutorialDone[0] = true;
                                return;
                            }
                            tutorialDone[1] = true;
                            return;
                        }
                        scrolling = true;
                        textScroller.setAnimation(0);
                        scrollLine++;
                        scrollStartLine = scrollLine;
                        scrollCharIndex = 0;
                        return;
                    }
                    // First press on a node scrolls to it and shows its briefing. The text is node
                    // * 2 with the extra text node * 2 + 1, except node 24 (extra 19) and node 25
                    // (text 49, extra 41). The extra text appears only on a chapter's first level,
                    // and never for nodes 20 to 23 or 25.
                    if (!inBriefing) {
                        mapScrolling = true;
                        mapScrollRight = true;
                        // The same shorter-way rule as node selection in gameLoop, measured from
                        // the current view center.
                        int delta = -mapScrollX + 88 - mapNodes[currentNode].posX;
                        int distance = delta;
                        if (delta < 0) {
                            distance = -distance;
                        }
                        if (delta >= mapWidth >> 1 || delta < 0 && distance <= mapWidth >> 1) {
                            mapScrollRight = false;
                        }
                        inBriefing = true;
                        int textIndex = currentNode << 1;
                        int extraIndex = (currentNode << 1) + 1;
                        if (currentNode == 24) {
                            extraIndex = 19;
                        }
                        if (currentNode == 25) {
                            extraIndex = 41;
                            textIndex--;
                        }
                        String text = levelTexts[textIndex];
                        boolean showExtra = chapterProgress == 0;
                        if (currentNode >= 20 && currentNode <= 23 || currentNode == 25) {
                            showExtra = false;
                        }
                        if (showExtra) {
                            text = new StringBuffer().append(text).append("||").append(levelTexts[extraIndex]).toString();
                        }
                        dialogLines = TextRenderer.wrap(text, 146, 1);
                        scrollLine = 0;
                        scrollCharIndex = 0;
                        scrollStartLine = 0;
                        scrolling = true;
                        textScroller.setAnimation(0);
                        return;
                    }
                    if (scrolling) {
                        scrolling = false;
                        textScroller.setAnimation(1);
                        scrollLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1));
                        if (scrollLine >= dialogLines.length) {
                            scrollLine = (short) (dialogLines.length - 1);
                        }
                        if (scrollLine < dialogLines.length - 1) {
                            caretTick = 0;
                            caretVisible = true;
                            return;
                        }
                        break;
                    }
                    if (scrollLine < dialogLines.length - 1) {
                        scrolling = true;
                        textScroller.setAnimation(0);
                        scrollLine++;
                        scrollStartLine = scrollLine;
                        scrollCharIndex = 0;
                        return;
                    }
                    // At the end of the briefing the node's level comes from levelData; any level
                    // other than 22 opens the party screen first.
                    if ((currentLevel = levelData[currentNode][4]) != 22) {
                        state = 11;
                        return;
                    }
                    // Training level with a fixed party
                    retreatButton.setEnabled(false);
                    // Training uses fixed gear and unit 4 alone, with retreat disabled.
                    gameMenu.layout();
                    Battle.units[4].weapon = 0;
                    Battle.units[4].armor = 36;
                    Battle.units[4].accessory = 30;
                    Battle.units[1].weapon = 0;
                    Battle.units[1].armor = 21;
                    Battle.units[1].accessory = 30;
                    Battle.units[5].weapon = 0;
                    Battle.units[5].armor = 19;
                    Battle.units[5].accessory = 30;
                    partySlots[0] = 4;
                    partySlots[1] = -1;
                    partySlots[2] = -1;
                    partySlots[3] = -1;
                    state = 8;
                    return;
                }
                if (widget.equals(panel.rightWidget)) {
                    // Right closes the briefing, or leaves the map for the main menu.
                    if (inBriefing) {
                        inBriefing = false;
                        return;
                    }
                    state = 13;
                    return;
                }
                break;
            case 16: {
                if (widget.equals(panel.leftWidget)) {
                    // The first left press dismisses a party tip and re-enables the right softkey.
                    if (tutorialShown) {
                        tutorialShown = false;
                        panel.rightWidget.setEnabled(true);
                        panel.items.removeAllElements();
                        panel.layout();
                        return;
                    }
                    // Gear shown as too strong in the last paint blocks the battle and flashes the
                    // warning.
                    if (gearBlocked) {
                        blinkTicks = 8;
                        blinkOn = true;
                        return;
                    }
                    state = 8;
                    return;
                }
                // Right re-equips the party: weapons are cleared and the member with the highest
                // attack picks first, then armor is cleared and the member with the lowest attack
                // plus defense picks first, then the others pick. Clearing first keeps autoEquip
                // from seeing the special items as held by someone else.
                byte strongest = -1;
                int bestAttack = 0;
                for (int i = 0; i < 4; i++) {
                    byte slot;
                    if ((slot = partySlots[i]) >= 0 && Battle.units[slot].type == 0) {
                        Unit unit;
                        (unit = Battle.units[slot]).weapon = -1;
                        if ((unit.attack & 0xff) > bestAttack) {
                            bestAttack = unit.attack & 0xff;
                            strongest = slot;
                        }
                    }
                }
                if (strongest >= 0) {
                    autoEquip(Battle.units[strongest]);
                }
                byte weakest = -1;
                int lowest = 32767;
                for (int i = 0; i < 4; i++) {
                    byte slot;
                    if ((slot = partySlots[i]) >= 0 && Battle.units[slot].type == 0) {
                        Unit unit;
                        (unit = Battle.units[slot]).armor = -1;
                        int total;
                        if ((total = (unit.defense & 0xff) + (unit.attack & 0xff)) < lowest) {
                            lowest = total;
                            weakest = slot;
                        }
                    }
                }
                if (weakest >= 0) {
                    autoEquip(Battle.units[weakest]);
                }
                for (int i = 0; i < 4; i++) {
                    byte slot;
                    if ((slot = partySlots[i]) >= 0 && slot != weakest && slot < 10) {
                        autoEquip(Battle.units[slot]);
                    }
                }
                break;
            }
            case 18: {
                if (widget.equals(panel.rightWidget)) {
                    if (battle != null) {
                        nextScreen = gameMenu;
                    } else {
                        nextScreen = mainMenu;
                    }
                    state = 12;
                    return;
                }
                // Opens a category at its first discovered item. The second nextItem only finds
                // whether another one exists and sets the slide softkey; the index is then put
                // back.
                itemCategory = (byte) panel.focus;
                this.itemIndex = -1;
                shownItem = -1;
                nextItem(true);
                byte first = this.itemIndex;
                nextItem(true);
                this.itemIndex = first;
                showItemInfo(itemCategories[itemCategory][this.itemIndex], itemInfoScreen);
                nextScreen = itemInfoScreen;
                itemSlideX = 0;
                itemSlideWrapped = false;
                closeFrame();
                return;
            }
            case 19:
                if (widget.equals(panel.rightWidget)) {
                    nextScreen = itemCategoryScreen;
                    closeFrame();
                    return;
                }
                break;
            case 22:
                if (widget.equals(panel.rightWidget)) {
                    // Right cancels back to the target panel; left exits through state 15.
                    nextScreen = panel.rightWidget.target;
                    screen = panel;
                    closeFrame();
                    return;
                }
                state = 15;
                screen = panel;
                return;
            case 23:
                if (widget.equals(panel.rightWidget)) {
                    nextScreen = panel.rightWidget.target;
                    screen = panel;
                    closeFrame();
                    return;
                }
                // Quitting a battle frees it and the item pictures it used, and restores the
                // party's durability.
                nextScreen = mainMenu;
                screen = panel;
                closeFrame();
                battle.release(true, true);
                battle = null;
                for (int i = 0; i < 45; i++) {
                    images[i + 48] = null;
                }
                for (int i = 0; i < 4; i++) {
                    byte slot;
                    if ((slot = partySlots[i]) >= 0) {
                        Unit unit;
                        (unit = Battle.units[slot]).durability = unit.maxDurability;
                    }
                }
                break;
            case 25:
                if (widget.equals(panel.rightWidget)) {
                    nextScreen = panel.rightWidget.target;
                    screen = panel;
                    closeFrame();
                    return;
                }
                state = 14;
                screen = panel;
                return;
            case 27:
                // The intro text is done: the map opens, Continue becomes available and timing
                // starts.
                state = 10;
                continueButton.setEnabled(true);
                mainMenu.layout();
                sessionStart = (int) System.currentTimeMillis();
                return;
            case 28:
                // On the training level the first press only removes the tip text from the reward
                // screen.
                if (!tutorialDone[5] && currentLevel == 22) {
                    tutorialDone[5] = true;
                    panel.items.removeAllElements();
                    panel.layout();
                    return;
                }
                // A reward item is shown on the loot screen, which reuses the item details
                // drawing; with none, state 16 follows.
                if (rewardItem >= 0) {
                    shownItem = rewardItem;
                    showItemInfo(rewardItem, lootScreen);
                    hasOtherItems = false;
                    screen = lootScreen;
                    frameX = 5;
                    frameY = 5;
                    frameW = 166;
                    frameH = (short) (203 - images[41].getHeight() - 8);
                    targetX = frameX;
                    targetY = frameY;
                    targetW = frameW;
                    targetH = frameH;
                    return;
                }
                shownItem = -1;
                state = 16;
                return;
            case 29:
                // Story paging works as on the map; at the end an unanswered choice takes left as
                // accept and right as decline, and a press after the answer text opens the map.
                if (scrolling) {
                    scrolling = false;
                    textScroller.setAnimation(1);
                    scrollLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1));
                    if (scrollLine >= dialogLines.length) {
                        scrollLine = (short) (dialogLines.length - 1);
                    }
                    if (scrollLine < dialogLines.length - 1) {
                        caretTick = 0;
                        caretVisible = true;
                        return;
                    }
                    break;
                }
                if (scrollLine < dialogLines.length - 1) {
                    scrolling = true;
                    textScroller.setAnimation(0);
                    scrollLine++;
                    scrollStartLine = scrollLine;
                    scrollCharIndex = 0;
                    return;
                }
                if (!choiceMade) {
                    if (widget.equals(panel.leftWidget)) {
                        makeChoice(true);
                        return;
                    }
                    makeChoice(false);
                    return;
                }
                state = 10;
                return;
            case 30:
                // The loot screen shows the bonus item after the reward, then continues with state
                // 16.
                if (shownItem == rewardItem && bonusItem != -1) {
                    shownItem = bonusItem;
                    showItemInfo(bonusItem, lootScreen);
                    hasOtherItems = false;
                    return;
                }
                state = 16;
                return;
            case 32:
                if (widget.equals(panel.rightWidget)) {
                    nextScreen = panel.rightWidget.target;
                    screen = panel;
                    closeFrame();
                    return;
                }
                // Retry and retreat remove boosts still active and heal every party member.
                for (int i = 0; i < partySlots.length; i++) {
                    byte slot;
                    if ((slot = partySlots[i]) >= 0) {
                        Unit unit;
                        if ((unit = Battle.units[slot]).boostTurns > 0) {
                            unit.boostTurns = 0;
                            unit.attack -= unit.attackBoost;
                            unit.maxDurability -= unit.maxDurabilityBoost;
                            unit.durability -= unit.durabilityBoost;
                            unit.defense -= unit.defenseBoost;
                        }
                        unit.durability = unit.maxDurability;
                    }
                }
                // Retry keeps the battle data and restarts it through state 8; retreat frees it
                // and returns to the map.
                if (((Widget) gameMenu.items.elementAt(gameMenu.focus)).equals(retryButton)) {
                    state = 8;
                    battle.release(false, false);
                } else {
                    state = 10;
                    battle.release(true, true);
                    battle = null;
                }
                screen = panel;
                // Training always restarts with unit 4 alone.
                if (currentLevel == 22) {
                    partySlots[0] = 4;
                    partySlots[1] = -1;
                    partySlots[2] = -1;
                    partySlots[3] = -1;
                    return;
                }
                break;
            case 33:
                // The ending's OK works only once its scroll has enabled it.
                if (panel.leftWidget.isEnabled()) {
                    state = 18;
                    return;
                }
                break;
            case 34:
                closeFrame();
                nextScreen = mainMenu;
                break;
            case 35:
                if (widget.equals(panel.leftWidget)) {
                    // screen is this dialog; its right softkey targets the slot list, whose focus
                    // is the slot to overwrite.
                    selectedSlot = (byte) screen.rightWidget.target.focus;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies an option's new value. Volume values map to value * 25, with 0 meaning sound off;
     * turning sound on starts tune 2, turning it off stops playback, and a change while on keeps
     * the current tune. Sound mode values 0 and 2 start tune 2 when sound is on; other modes stop
     * playback.
     */
    public final void handleValue(Widget widget, int value) {
        if (widget.equals(volumeOption)) {
            boolean wasOn = soundOn;
            if (value > 0) {
                SoundPlayer.setVolume(value * 25);
                soundOn = true;
            } else {
                soundOn = false;
            }
            if (soundOn && !wasOn) {
                SoundPlayer.play(2, -1);
                return;
            }
            if (soundOn || !wasOn) {
                return;
            }
        } else {
            if (!widget.equals(soundModeOption)) {
                return;
            }
            SoundPlayer.mode = (byte) value;
            if (!soundOn) {
                return;
            }
            if (SoundPlayer.mode == 0 || SoundPlayer.mode == 2) {
                SoundPlayer.play(2, -1);
                return;
            }
        }
        SoundPlayer.stop();
    }

    /**
     * Builds the Battle for the current node and switches to state 7. The slot is saved before the
     * battle, which is the point a lost battle is reloaded from; gameMenu is laid out with its
     * frame preset so pausing shows it without an opening animation.
     */
    private void startBattle() {
        // While the battle loads, paint keeps drawing the current panel (state 6) under the static
        // dim.
        state = 6;
        fading = true;
        fadeStep = 4;
        battle = new Battle(this);
        if (currentLevel == 22) {
            // Training units are prepared and their tutorial step reset.
            Battle.units[1].prepare();
            Battle.units[4].prepare();
            Battle.units[5].prepare();
            Battle.units[1].tutorialStep = Battle.units[4].tutorialStep = Battle.units[5].tutorialStep = 0;
        }
        // Reward and bonus are taken from the node before the battle starts.
        rewardItem = levelData[currentNode][6];
        bonusItem = levelData[currentNode][7];
        // Close gaps in the party
        for (int i = 2; i > 0; i--) {
            // Moves members up over an empty slot 2, then 1. Slot 0 is never filled here.
            if (partySlots[i] == -1) {
                for (int j = i; j < 3; j++) {
                    partySlots[j] = partySlots[j + 1];
                }
                partySlots[3] = -1;
            }
        }
        // Uses the logical screen size, not getWidth and getHeight, which report the doubled size.
        battle.initGame(176, 208);
        saveGame(selectedSlot + 1);
        updatePlayTime(true);
        showProgress(102400);
        showingProgress = false;
        if (soundOn) {
            SoundPlayer.stop();
        }
        fadeScreen(false);
        if (currentLevel == 22) {
            loadMap(false);
        }
        screen = gameMenu;
        screen.layout();
        // openFrame also sets gameMenu's softkeyOffset; the frame fields are then forced to their
        // final size.
        openFrame(15, screen.y - 10, 146, screen.height + 14);
        frameX = 15;
        frameY = (short) (screen.y - 10);
        frameW = 146;
        frameH = (short) (screen.height + 14);
        frameAnimating = false;
        // The party view during a battle shows the gear editor open and locked.
        inSubmenu = true;
        submenuLocked = true;
        state = 7;
        screen = null;
        if (soundOn) {
            SoundPlayer.play(1, -1);
        }
        fadeScreen(true);
        // Training starts with an event message.
        if (currentLevel == 22) {
            Battle.showEventMessage(1, 16);
        }
        // Clears the key that started the battle so it does not reach the battle.
        keyCode = 0;
        gameAction = 0;
    }

    /**
     * Opening with create set makes an empty COMMON store on first start, so the test is the
     * record count; any error counts as no save.
     */
    private static boolean hasSaveData() {
        boolean found = false;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(saveNames[0], true)).getNumRecords() > 0) {
                found = true;
            }
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes record 1 of saveNames[slotIndex]: index 0 writes settings, slot summaries and the
     * score table, 1 to 3 a slot's progress, and 4 no fields. The layout must match loadGame field
     * by field. Errors are swallowed, so a failed save leaves the old record.
     */
    private static void saveGame(int slotIndex) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1000);
            DataOutputStream out = new DataOutputStream(bytes);
            if (slotIndex == 0) {
                out.writeByte(languageIndex);
                out.writeByte(SoundPlayer.getVolume());
                out.writeByte(SoundPlayer.mode);
                out.writeByte(selectedSlot);
                for (int i = 0; i < 3; i++) {
                    out.writeBoolean(slotUsed[i]);
                    // Names are stored as a length byte and one byte per character; writeByte
                    // keeps only the low 8 bits of each char, and loadGame reads them back as
                    // unsigned bytes.
                    out.writeByte(slotNames[i].length());
                    for (int j = 0; j < slotNames[i].length(); j++) {
                        out.writeByte(slotNames[i].charAt(j));
                    }
                    out.writeByte(slotPercents[i]);
                    out.writeInt(slotScores[i]);
                    out.writeLong(slotTimes[i]);
                    out.writeByte(slotCompletion[i]);
                }
                for (int i = 0; i < 5; i++) {
                    out.writeByte(highScoreNames[i].length());
                    for (int j = 0; j < highScoreNames[i].length(); j++) {
                        out.writeByte(highScoreNames[i].charAt(j));
                    }
                    out.writeInt(highScoreValues[i]);
                }
            } else if (slotIndex != 4) {
                out.writeByte(currentLevel);
                out.writeByte(chapterIndex);
                out.writeByte(chapterProgress);
                out.writeByte(chapterNumber);
                out.writeByte(levelsCompleted);
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit = Battle.units[i];
                    // Eight bytes per unit, in Battle.units order.
                    out.writeByte(unit.level);
                    out.writeByte(unit.durability);
                    out.writeByte(unit.maxDurability);
                    out.writeByte(unit.attack);
                    out.writeByte(unit.defense);
                    out.writeByte(unit.accessory);
                    out.writeByte(unit.weapon);
                    out.writeByte(unit.armor);
                }
                // The four party places, one byte each.
                out.write(partySlots);
                for (int i = 0; i < unlockedItems.length; i++) {
                    out.writeBoolean(unlockedItems[i]);
                }
                for (int i = 0; i < 26; i++) {
                    // write(int) stores the low byte of each node's animation state.
                    out.write(mapNodes[i].animation);
                }
                for (int i = 0; i < storyChoices.length; i++) {
                    out.writeBoolean(storyChoices[i]);
                }
                for (int i = 0; i < mapProps.length; i++) {
                    Sprite prop;
                    int value = (prop = mapProps[i]).animation;
                    if (!prop.visible) {
                        // A hidden prop is stored as its animation plus 10.
                        value += 10;
                    }
                    out.writeByte(value);
                }
                for (int i = 0; i < tutorialDone.length; i++) {
                    out.writeBoolean(tutorialDone[i]);
                }
                for (int i = 0; i < 57; i++) {
                    out.writeBoolean(discoveredItems[i]);
                }
            }
            out.close();
            bytes.close();
            data = bytes.toByteArray();
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore store;
                // A new store gets its first record; an existing one has record 1 replaced.
                if ((store = RecordStore.openRecordStore(saveNames[slotIndex], true)).getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads record 1 into a 1000-byte buffer and parses it with saveGame's layout. If the record
     * cannot be read the buffer stays zeroed and parsing runs over it; a parse error stops parsing
     * and leaves the remaining fields unchanged.
     */
    private static void loadGame(int slotIndex) {
        byte[] data = new byte[1000];
        try {
            RecordStore store = RecordStore.openRecordStore(saveNames[slotIndex], true);
            try {
                // finally closes the store even when getRecord fails.
                store.getRecord(1, data, 0);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            if (slotIndex == 0) {
                languageIndex = stream.readByte();
                SoundPlayer.setVolume(stream.readByte());
                SoundPlayer.mode = stream.readByte();
                selectedSlot = stream.readByte();
                for (int i = 0; i < 3; i++) {
                    slotUsed[i] = stream.readBoolean();
                    slotNames[i] = "";
                    int length = stream.readUnsignedByte();
                    for (int j = 0; j < length; j++) {
                        slotNames[i] = new StringBuffer().append(slotNames[i]).append((char) stream.readUnsignedByte()).toString();
                    }
                    slotPercents[i] = stream.readByte();
                    slotScores[i] = stream.readInt();
                    slotTimes[i] = stream.readLong();
                    slotCompletion[i] = stream.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    int length = stream.readUnsignedByte();
                    highScoreNames[i] = "";
                    for (int j = 0; j < length; j++) {
                        highScoreNames[i] = new StringBuffer().append(highScoreNames[i])
                                .append((char) stream.readUnsignedByte()).toString();
                    }
                    highScoreValues[i] = stream.readInt();
                }
            } else if (slotIndex != 4) {
                currentLevel = stream.readByte();
                chapterIndex = stream.readByte();
                chapterProgress = stream.readByte();
                chapterNumber = stream.readByte();
                levelsCompleted = stream.readByte();
                for (int i = 0; i < Battle.units.length; i++) {
                    Unit unit;
                    (unit = Battle.units[i]).level = stream.readByte();
                    unit.durability = stream.readByte();
                    unit.maxDurability = stream.readByte();
                    unit.attack = stream.readByte();
                    unit.defense = stream.readByte();
                    unit.accessory = stream.readByte();
                    unit.weapon = stream.readByte();
                    unit.armor = stream.readByte();
                }
                stream.readFully(partySlots);
                for (int i = 0; i < unlockedItems.length; i++) {
                    unlockedItems[i] = stream.readBoolean();
                }
                for (int i = 0; i < 26; i++) {
                    // setAnimation restores each node's status.
                    mapNodes[i].setAnimation(stream.readByte());
                }
                for (int i = 0; i < storyChoices.length; i++) {
                    storyChoices[i] = stream.readBoolean();
                }
                for (int i = 0; i < mapProps.length; i++) {
                    Sprite prop = mapProps[i];
                    int value;
                    // Inactive props are stored with 10 added to their state
                    if ((value = stream.readByte()) >= 10) {
                        value -= 10;
                        prop.visible = false;
                    } else {
                        prop.visible = true;
                    }
                    prop.setAnimation(value);
                }
                for (int i = 0; i < tutorialDone.length; i++) {
                    tutorialDone[i] = stream.readBoolean();
                }
                for (int i = 0; i < 57; i++) {
                    discoveredItems[i] = stream.readBoolean();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends a battle. A win adds score, grows or ages units, grants items, updates map and chapter
     * and saves; a loss fills the result screen with a retry or game over choice. Both drop fallen
     * units from the party, free the battle and open the result screen with a jingle.
     */
    public final void finishLevel(boolean won) {
        fadeScreen(false);
        if (won) {
            // Score: 1000 per kill, minus 2500 per death, minus 1 per turn, never below 0. 4
            // kills, 1 death and 30 turns give 4000 - 2500 - 30 = 1470. The fields keep these
            // values for the summary screen.
            Battle.kills *= 1000;
            Battle.deaths = -Battle.deaths * 2500;
            Battle.turns = -Battle.turns;
            int gained;
            if ((gained = Battle.kills + Battle.deaths + Battle.turns) < 0) {
                gained = 0;
            }
            slotScores[selectedSlot] += gained;
            if (slotScores[selectedSlot] < 0) {
                slotScores[selectedSlot] = 0;
            }
            // Party members still standing recover their stats; every other unit still standing
            // ages. Units with characterId 13 are left out of both.
            for (int i = 0; i < Battle.units.length; i++) {
                Unit unit = Battle.units[i];
                boolean resting = true;
                for (int j = 0; j < 4; j++) {
                    if (partySlots[j] >= 0 && Battle.units[partySlots[j]].equals(unit) && unit.durability > 0
                            && unit.characterId != 13) {
                        unit.recoverStats();
                        resting = false;
                        break;
                    }
                }
                if (resting && unit.durability > 0 && unit.characterId != 13) {
                    unit.ageUnit();
                }
            }
            if ((rewardItem = levelData[currentNode][6]) >= 0) {
                unlockedItems[rewardItem] = true;
                discoveredItems[rewardItem] = true;
            }
            // The bonus is granted only for a chapter's first level.
            if (chapterProgress == 0) {
                if ((bonusItem = levelData[currentNode][7]) >= 0) {
                    unlockedItems[bonusItem] = true;
                    discoveredItems[bonusItem] = true;
                }
            } else {
                bonusItem = -1;
            }
            int discovered = 0;
            for (int i = 0; i < 57; i++) {
                if (discoveredItems[i]) {
                    discovered++;
                }
            }
            // The divisor is 49, so five discovered items give 10 percent and 25 give 51.
            int percent = discovered * 100 / 49;
            slotCompletion[selectedSlot] = (byte) percent;
            // Some reward and bonus items restore a particular unit to full durability.
            if (rewardItem == 52) {
                Battle.units[8].durability = Battle.units[8].maxDurability;
            } else if (rewardItem == 53) {
                Battle.units[9].durability = Battle.units[9].maxDurability;
            } else if (rewardItem == 54) {
                Battle.units[10].durability = Battle.units[10].maxDurability;
            } else if (rewardItem == 56) {
                Battle.units[12].durability = Battle.units[12].maxDurability;
            }
            if (bonusItem != 50 && bonusItem != 51) {
                if (bonusItem == 55) {
                    Battle.units[11].durability = Battle.units[11].maxDurability;
                    unlockedItems[28] = true;
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].level += 5;
                    Battle.units[i + 13].defense += 10;
                    Battle.units[i + 13].attack += 10;
                    Battle.units[i + 13].durability += 15;
                    if (bonusItem == 50) {
                        Battle.units[i + 13].weapon = 8;
                    } else {
                        Battle.units[i + 13].accessory = 33;
                    }
                }
            }
            // Each of the node's two prop entries flips that prop's visibility.
            for (int i = 0; i < 2; i++) {
                byte prop;
                if ((prop = levelData[currentNode][i + 8]) >= 0) {
                    Sprite sprite;
                    (sprite = mapProps[prop]).visible = !sprite.visible;
                }
            }
            // A finished node gets animation 2 and is hidden.
            mapNodes[currentNode].setAnimation(2);
            mapNodes[currentNode].visible = false;
            // When every level of the chapter is won the progress wraps and chapterNumber
            // advances.
            if (++chapterProgress >= levelTable[chapterIndex].length) {
                chapterProgress = 0;
                chapterNumber++;
            }
            levelsCompleted++;
            resultScreen.items.removeAllElements();
            Widget title;
            (title = new Widget((byte) 5, menuTexts[54])).font = 32;
            resultScreen.addWidget(title);
            byte textIndex;
            // The result text follows the node number, except node 24 uses 9 and node 25 uses 20,
            // as on the map.
            if ((textIndex = currentNode) == 24) {
                textIndex = 9;
            }
            if (textIndex == 25) {
                textIndex = 20;
            }
            String[] lines = TextRenderer.wrap(statusTexts[textIndex], 160, 1);
            resultScreen.addText((byte) 2, lines);
            int textHeight = lines.length * TextRenderer.lineHeight(1);
            resultScreen.y = 208 - textHeight >> 1;
            resultScreen.leftWidget.target = summaryScreen;
            // A win offers only the left softkey, which leads to the summary.
            resultScreen.rightWidget.setEnabled(false);
            resultScreen.layout();
            resultScreen.y = 208 - resultScreen.height >> 1;
            screen = resultScreen;
            // Finishing training moves to the next chapter and makes retreat available.
            if (currentLevel == 22) {
                chapterIndex++;
                retreatButton.setEnabled(true);
                gameMenu.layout();
            }
            // With item 49 unlocked, units 13 to 15 are healed after every battle.
            if (unlockedItems[49]) {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].durability = Battle.units[i + 13].maxDurability;
                }
            }
            // Units with no durability left leave the party.
            for (int i = 0; i < 4; i++) {
                byte slot;
                if ((slot = partySlots[i]) >= 0 && Battle.units[slot].durability <= 0) {
                    partySlots[i] = -1;
                }
            }
            saveGame(selectedSlot + 1);
            updatePlayTime(true);
        } else {
            int textIndex = 26;
            // When units 0 to 9 all have no durability left the text changes and the right softkey
            // ends the game.
            boolean allDown = true;
            for (int i = 0; i < 10; i++) {
                if (Battle.units[i].durability > 0) {
                    allDown = false;
                }
            }
            if (!allDown) {
                textIndex = 25;
            }
            resultScreen.items.removeAllElements();
            Widget title;
            (title = new Widget((byte) 5, menuTexts[55])).font = 32;
            resultScreen.addWidget(title);
            String[] lines = TextRenderer.wrap(statusTexts[textIndex], 160, 1);
            resultScreen.addText((byte) 2, lines);
            int textHeight = lines.length * TextRenderer.lineHeight(1);
            resultScreen.y = 208 - textHeight >> 1;
            resultScreen.leftWidget.target = resultScreen;
            if (allDown) {
                resultScreen.rightWidget.target = mainMenu;
            } else {
                resultScreen.rightWidget.target = resultScreen;
            }
            resultScreen.rightWidget.setEnabled(true);
            resultScreen.layout();
            resultScreen.y = 208 - resultScreen.height >> 1;
            screen = resultScreen;
            if (unlockedItems[49]) {
                for (int i = 0; i < 3; i++) {
                    Battle.units[i + 13].durability = Battle.units[i + 13].maxDurability;
                }
            }
            for (int i = 0; i < 4; i++) {
                byte slot;
                if ((slot = partySlots[i]) >= 0 && Battle.units[slot].durability <= 0) {
                    partySlots[i] = -1;
                }
            }
        }
        battle.release(true, true);
        battle = null;
        Battle.finished = true;
        if (won) {
            // On the training level the summary's left softkey is disabled and the reward screen
            // carries tutorial text 29.
            if (currentLevel == 22) {
                summaryScreen.leftWidget.setEnabled(false);
                rewardScreen.items.removeAllElements();
                String[] lines = TextRenderer.wrap(tutorialTexts[29], 160, 1);
                rewardScreen.addText((byte) 2, lines);
                rewardScreen.layout();
            } else {
                summaryScreen.leftWidget.setEnabled(true);
                rewardScreen.items.removeAllElements();
            }
        }
        if (soundOn) {
            if (won) {
                // Tune 3 plays once for a win, tune 4 once for a loss.
                SoundPlayer.play(3, 1);
            } else {
                SoundPlayer.play(4, 1);
            }
        }
        openFrame(5, screen.y - 10, 166, screen.height + 14);
        state = 6;
        fadeScreen(true);
    }

    /**
     * Puts the game back to a new start: items 0, 19, 21, 30 and 36 unlocked and discovered, all
     * nodes hidden with animation 1, chapter counters and level cleared, fixed starting gear for
     * units 10 to 15, and units 8 onward without durability. Discoveries are kept when
     * resetDiscovered is false.
     */
    private static void resetProgress(boolean resetDiscovered) {
        for (int i = 0; i < unlockedItems.length; i++) {
            unlockedItems[i] = false;
        }
        if (resetDiscovered) {
            for (int i = 0; i < 57; i++) {
                discoveredItems[i] = false;
            }
        }
        unlockedItems[0] = true;
        unlockedItems[19] = true;
        unlockedItems[21] = true;
        unlockedItems[36] = true;
        unlockedItems[30] = true;
        discoveredItems[0] = true;
        discoveredItems[19] = true;
        discoveredItems[21] = true;
        discoveredItems[36] = true;
        discoveredItems[30] = true;
        if (selectedSlot >= 0) {
            // 10 percent is the five starting items out of 49.
            slotCompletion[selectedSlot] = 10;
        }
        for (int i = 0; i < 26; i++) {
            mapNodes[i].setAnimation(1);
            mapNodes[i].visible = false;
        }
        chapterIndex = 0;
        chapterProgress = 0;
        chapterNumber = 0;
        levelsCompleted = 0;
        currentLevel = -1;
        Battle.units[10].weapon = 17;
        Battle.units[10].armor = 41;
        Battle.units[10].accessory = 35;
        Battle.units[11].weapon = 28;
        Battle.units[11].armor = 41;
        Battle.units[11].accessory = 35;
        Battle.units[12].weapon = 8;
        Battle.units[12].armor = 24;
        Battle.units[12].accessory = -1;
        for (int i = 0; i < 3; i++) {
            Battle.units[i + 13].weapon = 5;
            Battle.units[i + 13].armor = -1;
            Battle.units[i + 13].accessory = 31;
        }
        for (int i = 0; i < tutorialDone.length; i++) {
            tutorialDone[i] = false;
        }
        for (int i = 8; i < Battle.units.length; i++) {
            Battle.units[i].durability = 0;
        }
    }

    /**
     * With load set it loads the node and prop sprites, shows the current chapter's unfinished
     * nodes, sets up a map intro if due, and reads the three deferred map pictures with the
     * chapter's background variant, reporting progress. Otherwise it frees those pictures and
     * sprites.
     */
    private void loadMap(boolean load) {
        if (load) {
            fading = true;
            fadeStep = 4;
            showProgress(0);
            for (int i = 0; i < mapNodes.length; i++) {
                mapNodes[i].load();
                // Every node is deactivated here, or made selectable by the unlock-all cheat. The
                // nodes of the current chapter are activated below.
                mapNodes[i].visible = false;
                if (cheatUnlockedAll) {
                    mapNodes[i].visible = true;
                    mapNodes[i].setAnimation(1);
                    mapNodes[i].loops = -1;
                }
                // Finished nodes get loops 0.
                if (mapNodes[i].animation >= 2) {
                    mapNodes[i].loops = 0;
                }
            }
            for (int i = 0; i < mapProps.length; i++) {
                mapProps[i].load();
            }
            currentNode = -1;
            // While more than one level of the chapter remains, its nodes get loops -1; for the
            // last one, loops 0.
            int remaining = levelTable[chapterIndex].length - chapterProgress;
            for (int i = 0; i < levelTable[chapterIndex].length; i++) {
                byte node = levelTable[chapterIndex][i];
                if (mapNodes[node].animation < 2) {
                    mapNodes[node].visible = true;
                    if (remaining > 1) {
                        mapNodes[node].loops = -1;
                    } else {
                        mapNodes[node].loops = 0;
                    }
                    // The chapter's first unfinished node becomes the selected one (animation 0).
                    if (currentNode == -1) {
                        currentNode = node;
                        mapNodes[node].setAnimation(0);
                    } else {
                        mapNodes[node].setAnimation(1);
                    }
                }
            }
            inBriefing = false;
            inIntro = false;
            pathSprite = new Sprite(26);
            lowerPathSprite = new Sprite(27);
            if (textScroller == null) {
                textScroller = new Sprite(48);
            }
            showProgress(10240);
            AssetLoader.freeUnusedImages();
            showProgress(51200);
            // Node 0 always shows its intro; node 1 only until tutorial 1 is done. The right
            // softkey stays disabled while it runs.
            if (currentNode == 0 || currentNode == 1 && !tutorialDone[1]) {
                if (currentNode == 0) {
                    dialogLines = TextRenderer.wrap(tutorialTexts[0], 146, 1);
                } else {
                    dialogLines = TextRenderer.wrap(tutorialTexts[25], 146, 1);
                }
                mapScreen.rightWidget.setEnabled(false);
                inIntro = true;
                scrolling = true;
                scrollLine = 0;
                scrollStartLine = 0;
                scrollCharIndex = 0;
                textScroller.setAnimation(0);
            }
            // Example: chapterIndex 7 gives variant 3; chapters 0 to 4 use 0 and 10 or more use 6.
            mapBackground = (byte) (chapterIndex - 4);
            if (mapBackground < 0) {
                mapBackground = 0;
            }
            if (mapBackground > 6) {
                mapBackground = 6;
            }
            try {
                DataInputStream stream;
                // 93 + imageSet leaves the stream right before images[93], as described at
                // imageSet.
                skipImages(stream = new DataInputStream(getClass().getResourceAsStream("/i")), 93 + imageSet);
                showProgress(61440);
                images[93] = readImage(stream, 0, true);
                showProgress(71680);
                images[94] = readImage(stream, 0, true);
                showProgress(81920);
                images[95] = readImage(stream, mapBackground, true);
                stream.close();
            } catch (Exception e) {
            }
            showProgress(92160);
            // mapWidth comes from the background picture; the view starts centered on the current
            // node.
            mapWidth = images[95].getWidth();
            mapScrollX = 88 - mapNodes[currentNode].posX;
            mapScrolling = false;
            showProgress(102400);
            return;
        }
        images[93] = null;
        images[94] = null;
        images[95] = null;
        for (int i = 0; i < mapNodes.length; i++) {
            mapNodes[i].unload();
        }
        for (int i = 0; i < mapProps.length; i++) {
            mapProps[i].unload();
        }
        if (textScroller != null) {
            textScroller.release();
            textScroller = null;
        }
        if (pathSprite != null) {
            pathSprite.release();
            pathSprite = null;
        }
        if (lowerPathSprite != null) {
            lowerPathSprite.release();
            lowerPathSprite = null;
        }
    }

    /**
     * Loading reads the deferred images[27] and the 45 item pictures images[48] to images[92] from
     * a fresh stream, under the static dim with progress shown. Unloading frees them, unless a
     * battle exists, in which case battle.loadImages runs instead.
     */
    private void loadItemImages(boolean load) {
        if (load) {
            state = 6;
            fading = true;
            fadeStep = 4;
            showProgress(0);
            try {
                DataInputStream stream;
                skipImages(stream = new DataInputStream(getClass().getResourceAsStream("/i")), 27 + imageSet);
                showProgress(10240);
                images[27] = readImage(stream, 0, true);
                // Skips images[28] to images[47], which stay loaded from run().
                skipImages(stream, 20);
                showProgress(20480);
                for (int i = 0; i < 45; i++) {
                    images[i + 48] = readImage(stream, 0, true);
                    // 20480 plus 44 * 1820 reaches 100560, just below full.
                    showProgress(20480 + i * 1820);
                }
                stream.close();
            } catch (Exception e) {
            }
            fading = false;
            return;
        }
        if (battle != null) {
            battle.loadImages();
            return;
        }
        images[27] = null;
        for (int i = 0; i < 45; i++) {
            images[i + 48] = null;
        }
    }

    /**
     * Builds the three-slot list (kind 13), focused on the active slot, computes its time texts
     * and fixes the frame rectangle so the list appears without animation. A null previous means
     * first start, where the right softkey stays disabled.
     */
    private Button makeSlotList(Button previous) {
        Button list = new Button(0, 0, 176, 208, 1);
        for (int i = 0; i < 3; i++) {
            list.addWidget(new Widget((byte) 0, new StringBuffer().append(menuTexts[27]).append(" ").append(i + 1).toString()));
        }
        list.y = 75;
        list.leftWidget = new Widget((byte) 3, images[3]);
        list.rightWidget = new Widget((byte) 3, images[38]);
        list.leftWidget.target = list;
        if (previous != null) {
            // Mode 2 marks the list as opened from options.
            slotMenuMode = 2;
        } else {
            list.rightWidget.setEnabled(false);
        }
        list.kind = 13;
        list.listener = this;
        list.layout();
        if (selectedSlot != -1) {
            list.focus = selectedSlot;
        }
        int slot = list.focus;
        int totalSeconds;
        int hours = (totalSeconds = (int) (slotTimes[slot] / 1000L)) / 3600;
        int rest;
        int minutes = (rest = totalSeconds - hours * 3600) / 60;
        int seconds = rest - minutes * 60;
        hoursText = "";
        if (hours < 10) {
            hoursText = new StringBuffer().append(hoursText).append("0").append(hours).toString();
        } else {
            hoursText = new StringBuffer().append("").append(hours).toString();
        }
        minutesText = "";
        if (minutes < 10) {
            minutesText = new StringBuffer().append(minutesText).append("0").append(minutes).toString();
        } else {
            minutesText = new StringBuffer().append("").append(minutes).toString();
        }
        secondsText = "";
        if (seconds < 10) {
            secondsText = new StringBuffer().append(secondsText).append("0").append(seconds).toString();
        } else {
            secondsText = new StringBuffer().append("").append(seconds).toString();
        }
        frameX = 20;
        frameY = 53;
        frameW = 136;
        frameH = 60;
        targetX = frameX;
        targetY = frameY;
        targetW = frameW;
        targetH = frameH;
        return list;
    }

    /**
     * Draws and drives the name grid; it reads gameAction itself on each paint and then clears it,
     * so input is handled here rather than in handleAction. Cells are the letters of
     * menuTexts[98], then TextRenderer.nameChars, then space, delete and OK.
     */
    private void drawNameEntry() {
        int cellWidth = TextRenderer.stringWidth(0, "O") + 5;
        int cellHeight = TextRenderer.fontHeight(0) + 5;
        TextRenderer.allChars.length();
        int extraCount = TextRenderer.nameChars.length();
        int letterCount;
        // The three extra cells are space (total - 3), delete (total - 2) and OK (total - 1).
        int total = (letterCount = menuTexts[98].length()) + extraCount + 3;
        TextRenderer.setStyle(0, 32);
        // A row holds perRow + 1 cells, because the column wraps only after passing perRow. With a
        // 160-pixel panel and 12-pixel cells perRow is 10, so rows have 11 cells and DOWN moves
        // 11.
        int perRow = (screen.panelWidth - 40) / cellWidth;
        drawFrame(10, 48, 156, 80, true, false);
        if (gameAction == RIGHT) {
            inputCursor++;
        } else if (gameAction == LEFT) {
            inputCursor--;
        } else if (gameAction == DOWN) {
            inputCursor += perRow + 1;
        } else if (gameAction == UP) {
            inputCursor -= perRow + 1;
        } else if (gameAction == FIRE) {
            char c = ' ';
            boolean append = true;
            if (inputCursor < letterCount) {
                c = menuTexts[98].charAt(inputCursor);
            } else if (inputCursor < letterCount + extraCount) {
                c = TextRenderer.nameChars.charAt(inputCursor - letterCount);
            } else if (inputCursor == total - 2) {
                // Delete removes the last character; on an empty name it does nothing.
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                append = false;
            } else if (inputCursor == total - 1) {
                append = false;
                // OK goes through handleAction with okSoftkey, which accepts only a non-empty
                // name.
                handleAction(screen, okSoftkey);
            }
            // Names are capped at 8 characters.
            if (append && inputText.length() < 8) {
                inputText = new StringBuffer().append(inputText).append(c).toString();
            }
        }
        gameAction = 0;
        // One wrap suffices while a single move is smaller than total; UP from cell 0 lands on
        // total - perRow - 1.
        if (inputCursor < 0) {
            inputCursor += total;
        } else if (inputCursor > total - 1) {
            inputCursor -= total;
        }
        int cellX = screen.panelX + 20;
        int cellY = screen.panelY + 64;
        int column = 0;
        for (int i = 0; i < total; i++) {
            if (inputCursor == i) {
                TextRenderer.setStyle(32, 0);
                Image marker = images[40];
                graphics.drawImage(marker, cellX, cellY + 5, 3);
            }
            if (i < letterCount) {
                TextRenderer.drawString(new StringBuffer().append("").append(menuTexts[98].charAt(i)).toString(), cellX, cellY, 17);
            } else if (i < letterCount + extraCount) {
                TextRenderer.drawString(new StringBuffer().append("").append(TextRenderer.nameChars.charAt(i - letterCount))
                        .toString(), cellX, cellY, 17);
            } else if (i != total - 3) {
                if (i == total - 2) {
                    Image icon = images[30];
                    if (inputCursor == i) {
                        icon = images[31];
                    }
                    graphics.drawImage(icon, cellX, cellY - 2, 17);
                } else if (i == total - 1) {
                    Image icon = images[32];
                    if (inputCursor == i) {
                        icon = images[33];
                    }
                    graphics.drawImage(icon, cellX, cellY - 2, 17);
                }
            }
            if (inputCursor == i) {
                TextRenderer.setStyle(0, 32);
            }
            cellX += cellWidth;
            if (++column > perRow) {
                column = 0;
                cellX = screen.panelX + 20;
                cellY += cellHeight;
            }
        }
        drawFrame(10, 153, 156, 20, false, false);
        TextRenderer.drawString(inputText, 88, 158, 17);
    }

    /**
     * Creates an empty name entry panel (kind 14) whose right softkey, disabled, points back to
     * back; it also clears inputText and inputCursor.
     */
    private Button makeNameEntry(Button back) {
        Button entry;
        (entry = new Button(0, 0, 176, 208, -1)).leftWidget = new Widget((byte) 3, images[3]);
        entry.rightWidget = new Widget((byte) 3, images[5]);
        entry.leftWidget.target = entry;
        entry.rightWidget.target = back;
        entry.rightWidget.setEnabled(false);
        entry.kind = 14;
        entry.listener = this;
        entry.layout();
        inputText = "";
        inputCursor = 0;
        return entry;
    }

    /**
     * Prepares every unit, loads the item pictures, fills the party and picks a one-time tip.
     * Place 0 needs a unit of type 0: the first standing one outside the party, or else the last
     * standing type 0 member moved up from places 3 down to 1. Empty places 1 to 3 then take the
     * first standing units not yet in the party.
     */
    private void preparePartyScreen() {
        fading = true;
        fadeStep = 4;
        showProgress(0);
        for (int i = 0; i < Battle.units.length; i++) {
            Battle.units[i].prepare();
        }
        AssetLoader.freeUnusedImages();
        showProgress(10240);
        try {
            DataInputStream stream;
            skipImages(stream = new DataInputStream(getClass().getResourceAsStream("/i")), 27 + imageSet);
            images[27] = readImage(stream, 0, true);
            skipImages(stream, 20);
            showProgress(30720);
            for (int i = 0; i < 45; i++) {
                images[i + 48] = readImage(stream, 0, true);
                // 30720 plus 44 * 1592 reaches 100768.
                showProgress(30720 + i * 1592);
            }
            stream.close();
        } catch (Exception e) {
        }
        leader: {
            if (partySlots[0] == -1) {
                byte candidate = -1;
                // A unit found already in the party resets candidate to -1, so the search goes on.
                for (int i = 0; i < Battle.units.length && candidate < 0; i++) {
                    Unit unit;
                    if ((unit = Battle.units[i]).durability > 0 && unit.type == 0) {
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
                    int index = 4;
                    byte slot;
                    Unit unit;
                    do {
                        if (--index < 0) {
                            break leader;
                        }
                    } while ((slot = partySlots[index]) < 0 || (unit = Battle.units[slot]).durability <= 0 || unit.type != 0);
                    partySlots[0] = partySlots[index];
                    partySlots[index] = -1;
                } else {
                    partySlots[0] = candidate;
                    autoEquip(Battle.units[candidate]);
                }
            }
        }
        for (int i = 1; i < 4; i++) {
            if (partySlots[i] < 0) {
                for (int j = 0; j < Battle.units.length; j++) {
                    Unit unit;
                    if ((unit = Battle.units[j]).durability > 0) {
                        boolean free = true;
                        for (int k = 0; k < 4; k++) {
                            if (partySlots[k] == j) {
                                free = false;
                                break;
                            }
                        }
                        if (free) {
                            partySlots[i] = (byte) j;
                            // Only units of type 0 get gear.
                            if (unit.type == 0) {
                                autoEquip(unit);
                            }
                        }
                    }
                    if (partySlots[i] >= 0) {
                        break;
                    }
                }
            }
        }
        submenuLocked = false;
        slotCursor = 0;
        subCursor = 0;
        inSubmenu = false;
        int tutorial = -1;
        // Tip 2 comes first, then tip 3 once unit 10, 11 or 12 is standing, then tip 4 once unit
        // 13 is; each uses tutorialTexts[tip + 24].
        if (!tutorialDone[2]) {
            tutorial = 2;
        } else if (!tutorialDone[3]) {
            if (Battle.units[11].durability > 0 || Battle.units[10].durability > 0 || Battle.units[12].durability > 0) {
                tutorial = 3;
            }
        } else if (!tutorialDone[4] && Battle.units[13].durability > 0) {
            tutorial = 4;
        }
        if (tutorial >= 0) {
            tutorialDone[tutorial] = true;
            String[] lines = TextRenderer.formatLines(TextRenderer.wrap(tutorialTexts[tutorial + 26 - 2], 127, 1));
            partyScreen.addText((byte) 2, lines);
            // The tip goes in a panel from y 119 to the bottom (89 pixels), and infoPanelHeight
            // becomes 208 - 119 - 18 = 71 to make room.
            partyScreen.panelY = 119;
            infoPanelHeight = 208 - partyScreen.panelY - 5 - 13;
            partyScreen.panelHeight = 208 - partyScreen.panelY;
            partyScreen.panelY = 208 - partyScreen.panelHeight;
            partyScreen.rightWidget.setEnabled(false);
            partyScreen.highlightFocus = false;
            partyScreen.layout();
            tutorialShown = true;
        }
        showProgress(102400);
    }

    /**
     * Draws the card of the selected place: tabs, portrait or placeholder, name and stats, the
     * gear column with warnings, and the info box for the gear row. It also recomputes gearBlocked
     * on each paint, which handleAction and gameLoop read.
     */
    private void drawParty() {
        spinner.nextFrame();
        if (++tick > 5) {
            tick = 0;
            blinkPhase += blinkStep;
            if (blinkPhase == 2 || blinkPhase == 0) {
                blinkStep = (byte) -blinkStep;
            }
            // blinkTicks set to 8 gives eight toggles of blinkOn, after which it stays on.
            if (blinkTicks > 0) {
                blinkTicks--;
                blinkOn = !blinkOn;
                if (blinkTicks == 0) {
                    blinkOn = true;
                }
            }
        }
        // The four tabs overlap by 8 pixels; the draw order depends on the cursor side so the tabs
        // nearer the cursor lie on top, and the selected tab is then drawn raised.
        if (slotCursor < 2) {
            int i = 4;
            while (--i >= 0) {
                int tabX = 32 + (i << 3);
                drawFrame(tabX, 15, 16, 5, false, false);
                graphics.setColor(Battle.tabFillColors[i]);
                graphics.fillRect(tabX, 15, 16, 5);
                graphics.setColor(Battle.tabBorderColors[i]);
                graphics.drawRect(tabX, 15, 16, 5);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                int tabX = 32 + (i << 3);
                drawFrame(tabX, 15, 16, 5, false, false);
                graphics.setColor(Battle.tabFillColors[i]);
                graphics.fillRect(tabX, 15, 16, 5);
                graphics.setColor(Battle.tabBorderColors[i]);
                graphics.drawRect(tabX, 15, 16, 5);
            }
        }
        int tabX = 32 + (slotCursor << 3);
        drawFrame(tabX, 14, 16, 5, false, false);
        drawFrame(22, 21, 132, 80, false, !inSubmenu);
        graphics.setColor(colorLight);
        graphics.drawLine(tabX - 1, 19, tabX + 16 + 1, 19);
        graphics.setColor(Battle.tabFillColors[slotCursor]);
        graphics.fillRect(tabX, 14, 16, 5);
        graphics.setColor(Battle.tabBorderColors[slotCursor]);
        graphics.drawRect(tabX, 14, 16, 5);
        byte slot;
        if ((slot = partySlots[slotCursor]) >= 0 && Battle.units[slot].durability > 0) {
            Unit unit;
            (unit = Battle.units[slot]).portrait.setFrame(0, 0);
            unit.portrait.draw(39, 54);
        } else {
            spinner.draw(58, 61);
        }
        if (slot >= 0) {
            Unit unit = Battle.units[slot];
            TextRenderer.drawText(33, unitNames[partySlots[slotCursor]], 27, 24, 20);
            TextRenderer.drawText(33, menuTexts[42], 27, 64, 20);
            TextRenderer.drawText(1, new StringBuffer().append("").append(unit.level & 0xff).toString(), 84, 64, 17);
            int y = 64 + TextRenderer.fontHeight(1);
            TextRenderer.drawText(33, menuTexts[43], 27, y, 20);
            TextRenderer.drawText(1, new StringBuffer().append("").append(unit.defense & 0xff).toString(), 84, y, 17);
            y += TextRenderer.fontHeight(1);
            TextRenderer.drawText(33, menuTexts[44], 27, y, 20);
            TextRenderer.drawText(1, new StringBuffer().append("").append(unit.attack & 0xff).toString(), 84, y, 17);
        }
        if (!inSubmenu) {
            Image arrows = images[2];
            graphics.drawRegion(images[25], 0, 0, 6, 10, 0, 12 - blinkPhase, 60, 6);
            graphics.drawRegion(images[25], 6, 0, 6, 10, 0, 157 + blinkPhase, 60, 6);
            graphics.drawRegion(arrows, 0, 0, arrows.getWidth(), arrows.getHeight() >> 1, 0, 58, 21 - blinkPhase - 6, 33);
            graphics.drawRegion(arrows, 0, arrows.getHeight() >> 1, arrows.getWidth(), arrows.getHeight() >> 1, 0, 58,
                    102 + blinkPhase - 2, 17);
        }
        gearBlocked = false;
        gearWarning = false;
        drawFrame(103, 21, 51, 80, false, inSubmenu);
        byte current;
        if ((current = partySlots[slotCursor]) >= 0) {
            Unit unit = Battle.units[current];
            Image slots = images[28];
            graphics.drawRegion(slots, 0, 0, slots.getWidth(), slots.getHeight() >> 1, 0, 105, 23, 20);
            // Gear that needs much more attack than the unit has blocks the battle start
            int gap;
            // An item needing 1 to 10 more attack than the unit has gets the warning icon; 11 or
            // more blinks a stronger icon and blocks the battle. With minAttack 30, attack 25
            // warns (gap 5) and attack 18 blocks (gap 12). This matches autoEquip, which only
            // picks items with attack + 11 > minAttack.
            if ((gap = (Battle.itemStats[unit.weapon].minAttack & 0xff) - (unit.attack & 0xff)) > 0 && gap < 11) {
                graphics.drawImage(images[19], 152, 23, 24);
            } else if (gap >= 11) {
                if (blinkOn) {
                    graphics.drawImage(images[15], 152, 23, 24);
                }
                gearBlocked = true;
            }
            graphics.drawImage(images[48 + unit.weapon], 128, 37, 3);
            graphics.drawRegion(slots, 0, slots.getHeight() >> 1, slots.getWidth(), slots.getHeight() >> 1, 0, 105, 48, 20);
            if (unit.armor >= 0) {
                int armorGap;
                if ((armorGap = (Battle.itemStats[unit.armor].minAttack & 0xff) - (unit.attack & 0xff)) > 0 && armorGap < 11) {
                    graphics.drawImage(images[19], 152, 48, 24);
                } else if (armorGap >= 11) {
                    if (blinkOn) {
                        graphics.drawImage(images[15], 152, 48, 24);
                    }
                    gearBlocked = true;
                }
                graphics.drawImage(images[48 + unit.armor], 128, 62, 3);
            } else {
                graphics.drawImage(images[29], 128, 62, 3);
            }
            graphics.drawImage(images[14], 105, 73, 20);
            if (unit.accessory >= 0) {
                int accessoryGap;
                if ((accessoryGap = (Battle.itemStats[unit.accessory].minAttack & 0xff) - (unit.attack & 0xff)) > 0
                        && accessoryGap < 11) {
                    graphics.drawImage(images[19], 152, 73, 24);
                } else if (accessoryGap >= 11) {
                    if (blinkOn) {
                        graphics.drawImage(images[15], 152, 73, 24);
                    }
                    gearBlocked = true;
                }
            }
            if (unit.accessory >= 0) {
                graphics.drawImage(images[48 + unit.accessory], 128, 87, 3);
            }
            // Rows are 25 pixels apart. The side arrows use images[26] when a row has nothing to
            // switch to: weapons need item 5 or 7 unlocked, accessories 31 or 32, while armor
            // always uses images[25]. When locked in battle the arrows are drawn mirrored.
            if (inSubmenu && slotCursor == slotCursor) {
                int arrowY = 21 + this.subCursor * 25 + 12 + 4;
                if (!submenuLocked) {
                    Image arrow = images[25];
                    if (this.subCursor != 1) {
                        byte cursor;
                        boolean available;
                        if ((cursor = this.subCursor) == 0) {
                            available = unlockedItems[5] || unlockedItems[7];
                        } else {
                            available = cursor == 2 && (unlockedItems[31] || unlockedItems[32]);
                        }
                        if (!available) {
                            arrow = images[26];
                        }
                    }
                    graphics.drawRegion(arrow, 0, 0, 6, 10, 0, 98 - blinkPhase, arrowY, 6);
                    graphics.drawRegion(arrow, 6, 0, 6, 10, 0, 152 + blinkPhase, arrowY, 6);
                } else {
                    graphics.drawRegion(images[25], 6, 0, 6, 10, 0, 98 - blinkPhase, arrowY, 6);
                    graphics.drawRegion(images[25], 0, 0, 6, 10, 0, 152 + blinkPhase, arrowY, 6);
                }
            }
        }
        drawFrame(22, 109, 132, infoPanelHeight + 5, true, false);
        byte selected;
        if (inSubmenu && (selected = partySlots[slotCursor]) >= 0) {
            Unit unit = Battle.units[selected];
            byte item = 0;
            if (this.subCursor == 0) {
                item = unit.weapon;
            } else if (this.subCursor == 1) {
                item = unit.armor;
            } else if (this.subCursor == 2) {
                item = unit.accessory;
            }
            if (item >= 0) {
                Animation stats = Battle.itemStats[item];
                TextRenderer.drawText(32, itemNames[item], 88, 113, 17);
                int y = 113 + (TextRenderer.fontHeight(32) + 2);
                TextRenderer.setStyle(1, 33);
                TextRenderer.drawString(new StringBuffer().append(menuTexts[42]).append(": ~").append(stats.minLevel & 0xff)
                        .toString(), 26, y, 20);
                y += TextRenderer.fontHeight(1);
                TextRenderer.setStyle(1, 33);
                TextRenderer.drawString(new StringBuffer().append(menuTexts[49]).append(": ~").append(stats.minAttack & 0xff)
                        .toString(), 26, y, 20);
                y += TextRenderer.fontHeight(1);
                if (item >= 0 && item < 28) {
                    TextRenderer.setStyle(1, 33);
                    // Items 21 to 27 show their power plus half the unit's attack.
                    if (item >= 21) {
                        TextRenderer.drawString(new StringBuffer().append(menuTexts[45]).append(": ~")
                                .append((stats.power & 0xff) + ((Battle.units[partySlots[slotCursor]].attack & 0xff) >> 1))
                                .toString(), 26, y, 20);
                    } else {
                        TextRenderer.drawString(new StringBuffer().append(menuTexts[45]).append(": ~")
                                .append(stats.power & 0xff).toString(), 26, y, 20);
                    }
                    y += TextRenderer.fontHeight(1);
                    TextRenderer.setStyle(1, 33);
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[47]).append(": ~")
                            .append(stats.range & 0xff).toString(), 26, y, 20);
                    y += TextRenderer.fontHeight(1);
                    TextRenderer.setStyle(1, 33);
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[46]).append(": ~")
                            .append(stats.weight & 0xff).toString(), 26, y, 20);
                    y += TextRenderer.fontHeight(1);
                    TextRenderer.setStyle(1, 33);
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[48]).append(": ~")
                            .append(menuTexts[65 + stats.element]).toString(), 26, y, 20);
                } else if (item >= 30 && item < 36) {
                    TextRenderer.setStyle(1, 33);
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[50]).append(": ~")
                            .append(stats.power & 0xff).toString(), 26, y, 20);
                } else {
                    TextRenderer.setStyle(1, 33);
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[46]).append(": ~")
                            .append(stats.weight & 0xff).toString(), 26, y, 20);
                }
                graphics.drawImage(images[item + 48], 131, 153, 3);
            }
        }
    }

    /**
     * Scrolls toward the selected node, then draws the wrapped background and sprites, the two
     * path overlays, and the bottom bar or text frame.
     */
    private void drawMap() {
        if (mapScrolling) {
            int target = -mapNodes[currentNode].posX;
            // Stops within 1 pixel of the target; the wrap below keeps mapScrollX - 88 within one
            // map width under 0.
            if (Math.abs(mapScrollX - 88 - target) <= 1) {
                mapScrolling = false;
            } else {
                if (mapScrollRight) {
                    mapScrollX += 2;
                } else {
                    mapScrollX -= 2;
                }
                if (mapScrollX - 88 < -mapWidth) {
                    mapScrollX += mapWidth;
                }
                if (mapScrollX - 88 >= 0) {
                    mapScrollX -= mapWidth;
                }
            }
        }
        if (++tick > 5) {
            tick = 0;
            blinkPhase += blinkStep;
            if (blinkPhase == 2 || blinkPhase == 0) {
                blinkStep = (byte) -blinkStep;
            }
        }
        graphics.setColor(6185);
        graphics.fillRect(0, 0, 176, 208);
        // The map wraps around, so it is drawn three times side by side
        graphics.drawImage(images[95], mapScrollX, 12, 20);
        graphics.drawImage(images[95], mapScrollX + mapWidth, 12, 20);
        graphics.drawImage(images[95], mapScrollX - mapWidth, 12, 20);
        int count = 26 + mapProps.length;
        for (int i = 0; i < count; i++) {
            // Node 17 is skipped here and drawn with the path sprite below.
            if (i != 17) {
                Sprite sprite;
                if (i < 26) {
                    sprite = mapNodes[i];
                } else {
                    sprite = mapProps[i - 26];
                }
                sprite.nextFrame();
                int spriteX;
                // Each sprite is drawn at whichever of its three copies falls between -10 and 186.
                if ((spriteX = sprite.posX + mapScrollX) > -10 && spriteX < 186) {
                    sprite.draw(mapScrollX, 12);
                }
                if ((spriteX = sprite.posX + mapScrollX + mapWidth) > -10 && spriteX < 186) {
                    sprite.draw(mapScrollX + mapWidth, 12);
                }
                if ((spriteX = sprite.posX + mapScrollX - mapWidth) > -10 && spriteX < 186) {
                    sprite.draw(mapScrollX - mapWidth, 12);
                }
            }
        }
        graphics.drawImage(images[94], 88, 0, 17);
        graphics.drawImage(images[93], 0, images[94].getHeight(), 20);
        int frame = pathX / 25 + 1;
        pathX = mapScrollX + 88;
        if (pathX < 0) {
            // A negative offset is mirrored to its positive value and shows frame 0; the sprite
            // hides between 42 and 137 and shows frame 8 beyond.
            pathX = 176 - (176 + pathX);
            frame = 0;
            pathSprite.visible = true;
            if (pathX >= 42 && pathX <= 137) {
                pathSprite.visible = false;
            }
            if (pathX > 137) {
                frame = 8;
            }
        }
        pathSprite.setFrame(frame, 0);
        pathSprite.draw(pathX, 25);
        Sprite gate;
        // Node 17 follows the path sprite while visible and while the path sprite's animation is 1
        // to 7.
        if ((gate = mapNodes[17]).visible && pathSprite.animation >= 1 && pathSprite.animation < 8) {
            gate.nextFrame();
            gate.draw(-gate.posX + pathX, -gate.posY + 25);
        }
        lowerPathX = mapScrollX - 10 + 88 + 176;
        int lowerFrame;
        if ((lowerFrame = lowerPathX / 25 + 1) > 8) {
            lowerFrame = 8;
        }
        lowerPathSprite.visible = true;
        if (lowerPathX < 0) {
            lowerPathX = 176 - (176 + lowerPathX);
            lowerFrame = 0;
        }
        if (lowerPathX > 176) {
            lowerPathX = 176 + (176 - lowerPathX);
            if (lowerPathX < 152) {
                lowerPathSprite.visible = false;
            }
        }
        lowerPathSprite.setFrame(lowerFrame, 0);
        lowerPathSprite.draw(lowerPathX, 140);
        if (!inBriefing) {
            drawMenuFrame();
            if (!frameAnimating && !inIntro) {
                TextRenderer.setStyle(0, 32);
                byte number;
                // Node 24 is labelled 9 and node 25 20; node 0 shows menuTexts[76] instead of a
                // number.
                if ((number = currentNode) == 24) {
                    number = 9;
                } else if (number == 25) {
                    number = 20;
                }
                if (currentNode > 0) {
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[53]).append(":~ ").append(number).toString(),
                            10, 158, 20);
                } else {
                    TextRenderer.drawString(new StringBuffer().append(menuTexts[53]).append(":~ ").append(menuTexts[76])
                            .toString(), 10, 158, 20);
                }
                TextRenderer.setStyle(1, 33);
                // The element name is menuTexts[70 + element].
                TextRenderer.drawString(new StringBuffer().append(menuTexts[75]).append(":~ ")
                        .append(menuTexts[71 + levelData[currentNode][5] - 1]).toString(), 10, 173, 20);
            }
            if (!inIntro) {
                graphics.drawImage(images[43], blinkPhase, 10, 6);
                graphics.drawImage(images[44], 176 - blinkPhase, 10, 10);
                return;
            }
            if (!frameAnimating) {
                drawDialog(false);
            }
        } else {
            drawDialog(true);
        }
    }

    /**
     * Types the text one character per paint and draws the page; withHeader adds the node label
     * and element above it. The page holds lines scrollStartLine to scrollStartLine + 91 / line
     * height, and typing stops at that last line or at the end of the text. Arrows at the bottom
     * show that more text lies above or below.
     */
    private void drawDialog(boolean withHeader) {
        if (!inIntro) {
            drawFrame(10, 20, 156, 158, true, false);
        }
        textScroller.draw(131, 74);
        textScroller.nextFrame();
        if (withHeader) {
            TextRenderer.setStyle(0, 32);
            byte number;
            if ((number = currentNode) == 24) {
                number = 9;
            } else if (number == 25) {
                number = 20;
            }
            if (currentNode > 0) {
                TextRenderer.drawString(new StringBuffer().append(menuTexts[53]).append(":~ ").append(number).toString(),
                        15, 40, 20);
            } else {
                TextRenderer.drawString(new StringBuffer().append(menuTexts[53]).append(":~ ").append(menuTexts[76])
                        .toString(), 15, 40, 20);
            }
            TextRenderer.setStyle(1, 33);
            TextRenderer.drawString(new StringBuffer().append(menuTexts[75]).append(": ~")
                    .append(menuTexts[71 + levelData[currentNode][5] - 1]).toString(), 15, 55, 20);
        }
        if (scrolling) {
            // A line counts as typed when the index reaches its length - 1.
            if (scrollLine < dialogLines.length && ++scrollCharIndex >= dialogLines[scrollLine].length() - 1) {
                scrollCharIndex = 0;
                scrollLine++;
            }
        } else if (scrollLine < dialogLines.length - 1 && ++caretTick >= 8) {
            caretVisible = !caretVisible;
            caretTick = 0;
        }
        short lastLine;
        if ((lastLine = (short) (scrollStartLine + 91 / TextRenderer.lineHeight(1))) >= dialogLines.length) {
            lastLine = (short) (dialogLines.length - 1);
        }
        TextRenderer.setStyle(1, 33);
        int y = 80;
        for (int line = scrollStartLine; line < scrollLine + 1; line++) {
            if (line >= scrollLine && scrolling) {
                if (line != scrollLine) {
                    break;
                }
                TextRenderer.drawString(dialogLines[line].substring(0, scrollCharIndex), 15, y, 20);
                graphics.setColor(13696976);
                // The typed part is followed by a solid 8x9 cursor block.
                graphics.fillRect(15 + TextRenderer.stringWidth(1, dialogLines[line].substring(0, scrollCharIndex)), y - 1, 8, 9);
            } else {
                TextRenderer.drawString(dialogLines[line], 15, y, 20);
                int caretX;
                if (line == scrollLine && scrollLine < dialogLines.length - 1 && caretVisible
                        && (caretX = 15 + TextRenderer.stringWidth(1, dialogLines[line]) + 1) + 8 < 166) {
                    graphics.setColor(13696976);
                    graphics.fillRect(caretX, y - 1, 8, 9);
                }
            }
            y += TextRenderer.lineHeight(1);
            if (textScroller.animation == 0) {
                if (scrollLine >= lastLine && scrollCharIndex >= dialogLines[scrollLine].length() - 2) {
                    scrolling = false;
                    textScroller.setAnimation(1);
                } else if (scrollLine >= dialogLines.length - 1 && scrollCharIndex == dialogLines[scrollLine].length() - 2) {
                    scrolling = false;
                    textScroller.setAnimation(1);
                }
            }
        }
        if (!scrolling) {
            boolean moreAbove = false;
            boolean moreBelow = false;
            if (scrollStartLine > 0) {
                moreAbove = true;
            }
            if (scrollLine < dialogLines.length - 1) {
                moreBelow = true;
            }
            Image arrow;
            // The two halves of images[24] are the two arrows, clipped out separately.
            int half = (arrow = images[24]).getHeight() >> 1;
            int arrowY = 208 - (half << 1) - 1;
            if (moreAbove) {
                graphics.setClip(0, arrowY - 1, 176, half);
                graphics.drawImage(arrow, 88, arrowY - 1, 17);
                graphics.setClip(0, 0, 176, 208);
            }
            if (moreBelow) {
                graphics.setClip(0, arrowY + half, 176, half);
                graphics.drawImage(arrow, 88, arrowY, 17);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Starts an opening animation from a 1x1 frame at the center of the target rectangle; paint
     * grows it and then calls onFrameDone(true). Softkeys start hidden at offset 24.
     */
    private void openFrame(int x, int y, int width, int height) {
        targetX = (short) x;
        targetY = (short) y;
        targetW = (short) width;
        targetH = (short) height;
        frameX = (short) (x + (width >> 1));
        frameY = (short) (y + (height >> 1));
        frameW = 1;
        frameH = 1;
        frameAnimating = true;
        frameOpening = true;
        screen.softkeyOffset = 24;
    }

    /**
     * Starts the closing animation toward the frame's center; paint shrinks it and calls
     * onFrameDone(false), which switches to nextScreen, so callers set nextScreen before the close
     * ends.
     */
    private void closeFrame() {
        frameAnimating = true;
        frameOpening = false;
        targetX = (short) (frameX + (frameW >> 1));
        targetY = (short) (frameY + (frameH >> 1));
    }

    /**
     * After a close, nextScreen becomes screen and a frame sized for its kind opens: kinds 2, 5, 6
     * and 18 get 146 pixels at x 15, kinds 3, 4 and 19 the full-size frame, kinds 7, 12, 22, 23,
     * 25 and 32 166 pixels around the panel, the map its two-line bar and kind 34 three lines.
     * Other kinds start no opening animation. After an open, the map enables its right softkey
     * unless an intro runs.
     */
    private void onFrameDone(boolean opened) {
        if (!opened) {
            screen = nextScreen;
        }
        switch (screen.kind) {
            case 2:
            case 5:
            case 6:
            case 18:
                if (!opened) {
                    openFrame(15, screen.y - 10, 146, screen.height + 14);
                    return;
                }
                break;
            case 3:
            case 4:
            case 19:
                if (!opened) {
                    openFrame(5, 5, 166, 203 - images[41].getHeight() - 8);
                    return;
                }
                break;
            case 7:
            case 12:
            case 22:
            case 23:
            case 25:
            case 32:
                if (!opened) {
                    openFrame(5, screen.y - 10, 166, screen.height + 14);
                    return;
                }
                break;
            case 15:
                if (!opened) {
                    int height = (TextRenderer.lineHeight(32) << 1) + 8;
                    openFrame(5, 208 - images[41].getHeight() - 8 - height, 166, height);
                    return;
                }
                if (!inIntro) {
                    mapScreen.rightWidget.setEnabled(true);
                    return;
                }
                break;
            case 34:
                if (!opened) {
                    openFrame(5, screen.y - 10, 166, TextRenderer.lineHeight(32) * 3 + 14);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The frame glows once settled, except on the slot list.
     */
    private void drawMenuFrame() {
        boolean glow;
        if (screen.kind == 13) {
            glow = false;
        } else if (!frameAnimating) {
            glow = true;
        } else {
            glow = false;
        }
        drawFrame(frameX, frameY, frameW, frameH, glow, false);
    }

    public final void drawFrame(int x, int y, int width, int height, boolean glow, boolean dark) {
        graphics.setClip(x, y, width, height);
        Image tile = dark ? images[21] : images[20];
        for (int tileY = y; tileY < y + height; tileY += 16) {
            for (int tileX = x; tileX < x + width; tileX += 16) {
                graphics.drawImage(tile, tileX, tileY, 20);
            }
        }
        if (glow) {
            Image glowImage = images[22];
            // The glow bar moves 2 pixels per call and turns at 0 and at the height; glowY is
            // shared, so several glowing frames in one paint move it several times. images[23] is
            // used while it moves up.
            glowY += glowStep;
            if (glowY <= 0) {
                glowStep = 2;
            } else if (glowY >= height) {
                glowY = (short) height;
                glowStep = -2;
            }
            if (glowStep < 0) {
                glowImage = images[23];
            }
            for (int tileX = x; tileX < x + width; tileX += 16) {
                graphics.drawImage(glowImage, tileX, y + glowY, 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(colorDark);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(colorLight);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 2, 2);
        graphics.setColor(colorDark);
        graphics.drawLine(x + 1, y - 2, x + width - 1, y - 2);
        graphics.drawLine(x + 1, y + height + 2, x + width - 1, y + height + 2);
        graphics.drawLine(x - 2, y + 1, x - 2, y + height - 1);
        graphics.drawLine(x + width + 2, y + 1, x + width + 2, y + height - 1);
    }

    /**
     * Moves itemIndex to the next or previous discovered item of the category, wrapping. If the
     * search comes back to the start no other exists, so hasOtherItems is cleared and the slide
     * softkey disabled.
     */
    private void nextItem(boolean forward) {
        byte index = this.itemIndex;
        hasOtherItems = true;
        byte count = (byte) itemCategories[itemCategory].length;
        do {
            if (forward) {
                if (++index >= count) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = (byte) (count - 1);
            }
        } while (index != this.itemIndex && !discoveredItems[itemCategories[itemCategory][index]]);
        if (this.itemIndex == index) {
            hasOtherItems = false;
        }
        this.itemIndex = index;
        if (!hasOtherItems) {
            itemInfoScreen.leftWidget.setEnabled(false);
            return;
        }
        itemInfoScreen.leftWidget.setEnabled(true);
    }

    /**
     * A category is available when at least one of its items is discovered.
     */
    private void updateItemCategories() {
        for (int i = 0; i < 8; i++) {
            boolean available = false;
            for (int j = 0; j < itemCategories[i].length; j++) {
                byte item = itemCategories[i][j];
                if (discoveredItems[item]) {
                    available = true;
                    break;
                }
            }
            itemButtons[i].setAvailable(available);
        }
    }

    /**
     * Puts the item's description in panel below a gap: ten font lines for items below 45, which
     * have stats above, five for the rest.
     */
    private static void showItemInfo(int item, Button panel) {
        panel.items.removeAllElements();
        panel.addText((byte) 2, TextRenderer.formatLines(TextRenderer.wrap(itemDescriptions[item], 160, 1)));
        if (item < 45) {
            panel.panelY = TextRenderer.fontHeight(1) * 10;
            panel.panelHeight = 208 - panel.panelY;
        } else {
            panel.panelY = TextRenderer.fontHeight(1) * 5;
            panel.panelHeight = 208 - panel.panelY;
        }
        panel.textMargin = 20;
        panel.layout();
        panel.textX = 8;
    }

    /**
     * Draws one box per party place with level, defense and attack before and after the battle.
     * Until tip 5 is done only two boxes appear, plus a glowing frame over the space of the other
     * two.
     */
    private void drawRewards() {
        TextRenderer.drawText(0, menuTexts[64], 88, 3, 17);
        int lineHeight = TextRenderer.lineHeight(1);
        int y = 3 + TextRenderer.lineHeight(32);
        spinner.nextFrame();
        // Subtraction binds tighter than >>, so each box is a quarter of the height between the
        // title and the softkey plate.
        int boxHeight = 176 - y - images[41].getHeight() >> 2;
        int boxes = 4;
        if (!tutorialDone[5]) {
            boxes = 2;
            drawFrame(5, y + boxHeight + 8 + boxHeight + 8, 168, boxHeight + boxHeight + 8, true, false);
        }
        for (int i = 0; i < boxes; i++) {
            drawFrame(5, y, 168, boxHeight, false, false);
            byte slot;
            if ((slot = partySlots[i]) >= 0) {
                Unit unit;
                if ((unit = Battle.units[slot]).durability >= 0) {
                    int rowY = y + 3;
                    TextRenderer.drawText(32, unitNames[slot], 10, rowY, 20);
                    unit.portrait.draw(22, rowY + 28 + 4);
                    rowY += 2;
                    TextRenderer.drawText(1, "+", 146, rowY, 17);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.prevLevel).toString(), 140, rowY, 24);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.level).toString(), 152, rowY, 20);
                    TextRenderer.drawText(33, menuTexts[42], 79, rowY, 20);
                    rowY += lineHeight;
                    TextRenderer.drawText(1, "+", 146, rowY, 17);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.prevDefense & 0xff).toString(), 140, rowY, 24);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.defense & 0xff).toString(), 152, rowY, 20);
                    TextRenderer.drawText(33, menuTexts[43], 79, rowY, 20);
                    rowY += lineHeight;
                    TextRenderer.drawText(33, menuTexts[44], 79, rowY, 20);
                    TextRenderer.drawText(1, "+", 146, rowY, 17);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.prevAttack & 0xff).toString(), 140, rowY, 24);
                    TextRenderer.drawText(1, new StringBuffer().append("").append(unit.attack & 0xff).toString(), 152, rowY, 20);
                }
            } else {
                spinner.draw(22, y + 6 + 28);
            }
            y += boxHeight + 8;
        }
        TextRenderer.setStyle(1, 33);
    }

    /**
     * Sets the bar to progress / 102400 of its width and repaints at once; a negative value hides
     * it. 51200 on the 136-pixel bar fills 68 pixels.
     */
    public static void showProgress(int progress) {
        if (progress >= 0) {
            showingProgress = true;
            progressFill = (short) (progressWidth * progress / 102400);
        } else {
            showingProgress = false;
        }
        repaintNow();
    }

    /**
     * Steps the gear row's item to the next unlocked one in its range, wrapping. Weapons run 0 to
     * 18. Armor runs through none (-1), 19 to 29 and 36 to 44, always skipping 28; none needs no
     * unlock. Accessories run 30 to 34, skipping 35. Forward from armor 29 goes to 36 and from 44
     * to none; backward from 19 goes to none and from none to 44.
     */
    private void cycleEquipment(boolean forward) {
        Unit unit = Battle.units[partySlots[slotCursor]];
        int item = 0;
        if (subCursor == 0) {
            item = unit.weapon;
        } else if (subCursor == 1) {
            item = unit.armor;
        } else if (subCursor == 2) {
            item = unit.accessory;
        }
        do {
            if (forward) {
                item++;
                if (subCursor == 0 && item == 19) {
                    item = 0;
                } else if (subCursor == 1 && item == 30) {
                    item = 36;
                } else if (subCursor == 1 && item > 44) {
                    item = -1;
                } else if (subCursor == 1 && item == 0) {
                    item = 19;
                } else if (subCursor == 2 && item == 36) {
                    item = 30;
                }
            } else {
                item--;
                if (subCursor == 0 && item < 0) {
                    item = 18;
                } else if (subCursor == 1 && item == -2) {
                    item = 44;
                } else if (subCursor == 1 && item < 19) {
                    item = -1;
                } else if (subCursor == 1 && item == 35) {
                    item = 29;
                } else if (subCursor == 2 && item < 30) {
                    item = 35;
                }
            }
        } while ((subCursor != 0 || !unlockedItems[item])
                && (subCursor == 1 && item != 28 ? item != -1 && (item < 0 || !unlockedItems[item])
                        : subCursor != 2 || !unlockedItems[item] || item == 35));
        // The result is written into the slot of the row being edited.
        if (subCursor == 0) {
            unit.weapon = (byte) item;
            return;
        }
        if (subCursor == 1) {
            unit.armor = (byte) item;
            return;
        }
        if (subCursor == 2) {
            unit.accessory = (byte) item;
        }
    }

    /**
     * Gives unit the best eligible gear for the selected node's element. Eligible means unlocked,
     * unit attack + 11 above the item's minimum attack, and unit level at least the item's minimum
     * level.
     */
    private static void autoEquip(Unit unit) {
        byte element = levelData[currentNode][5];
        // Weapons 16 to 18 are only considered when no other party member holds one; a member
        // counts as the same unit when its unit index equals unit.characterId.
        boolean otherHasSpecialWeapon = false;
        for (int i = 0; i < 4; i++) {
            byte slot;
            if ((slot = partySlots[i]) >= 0 && Battle.units[slot].weapon >= 16 && Battle.units[slot].weapon <= 18
                    && slot != unit.characterId) {
                otherHasSpecialWeapon = true;
                break;
            }
        }
        byte bestWeapon = 0;
        int bestPower = 0;
        int limit = 16;
        if (!otherHasSpecialWeapon) {
            limit = 19;
        }
        for (int i = 0; i < limit; i++) {
            if (unlockedItems[i]) {
                Animation stats = Battle.itemStats[i];
                if ((unit.attack & 0xff) + 11 > (stats.minAttack & 0xff) && unit.level >= stats.minLevel) {
                    int power = stats.power & 0xff;
                    // Power rises by half against the element's weakness and is halved for the
                    // resisted one, so power 20 counts as 30 or 10. Ties keep the lower item
                    // number, and 0 is the fallback.
                    if (stats.element == Unit.WEAK_ELEMENT[element]) {
                        power += power >> 1;
                    }
                    if (stats.element == Unit.RESISTED_ELEMENT[element]) {
                        power -= power >> 1;
                    }
                    if (power > bestPower) {
                        bestWeapon = (byte) i;
                        bestPower = power;
                    }
                }
            }
        }
        unit.weapon = bestWeapon;
        boolean otherHasSpecialArmor = false;
        for (int i = 0; i < 4; i++) {
            byte slot;
            if ((slot = partySlots[i]) >= 0 && Battle.units[slot].armor >= 36 && Battle.units[slot].armor <= 39
                    && slot != unit.characterId) {
                otherHasSpecialArmor = true;
                break;
            }
        }
        byte armor;
        // If another member holds armor 36 to 39: a unit with defense at least its attack, and
        // eligible for 19, takes 19, or 20 when that is unlocked and eligible; otherwise the
        // strongest eligible of 21 to 27, or none.
        if (otherHasSpecialArmor) {
            if ((unit.defense & 0xff) >= (unit.attack & 0xff) && (unit.attack & 0xff) + 11 > (Battle.itemStats[19].minAttack & 0xff)) {
                armor = 19;
                if (unlockedItems[20] && (unit.attack & 0xff) + 11 > (Battle.itemStats[20].minAttack & 0xff)) {
                    armor = 20;
                }
            } else {
                armor = -1;
                for (int i = 21; i < 28; i++) {
                    if (unlockedItems[i]) {
                        Animation stats = Battle.itemStats[i];
                        if ((unit.attack & 0xff) + 11 > (stats.minAttack & 0xff) && unit.level >= stats.minLevel
                                && (armor == -1 || (stats.power & 0xff) > (Battle.itemStats[armor].power & 0xff))) {
                            armor = (byte) i;
                        }
                    }
                }
            }
        } else {
            // Otherwise the last unlocked and eligible of 36 to 39 is taken, 36 if none.
            armor = 36;
            for (int i = 36; i <= 39; i++) {
                if (unlockedItems[i]) {
                    Animation stats = Battle.itemStats[i];
                    if ((unit.attack & 0xff) + 11 > (stats.minAttack & 0xff) && unit.level >= stats.minLevel) {
                        armor = (byte) i;
                    }
                }
            }
        }
        unit.armor = armor;
        // Accessory: the strongest eligible of 30 to 35, 30 when none beats it.
        byte accessory = 30;
        for (int i = 30; i < 36; i++) {
            if (unlockedItems[i]) {
                Animation stats = Battle.itemStats[i];
                if ((unit.attack & 0xff) + 11 > (stats.minAttack & 0xff) && unit.level >= stats.minLevel
                        && (stats.power & 0xff) > (Battle.itemStats[accessory].power & 0xff)) {
                    accessory = (byte) i;
                }
            }
        }
        unit.accessory = accessory;
    }

    /**
     * Starts typing story text textIndex on the story panel. After the choice the right softkey
     * (decline) is disabled, and chapters 6 and 9 can add a follow-up text.
     */
    private void startStory(boolean withText, int textIndex) {
        if (textScroller == null) {
            textScroller = new Sprite(48);
            AssetLoader.freeUnusedImages();
        }
        String extra = "";
        if (choiceMade) {
            storyScreen.rightWidget.setEnabled(false);
            // Chapter 6 adds story text 24 when the choice was accepted and unit 11 is standing;
            // chapter 9 adds text 25 when it was declined and unit 12 is standing.
            if (chapterNumber == 6 && storyChoices[4] && Battle.units[11].durability > 0) {
                extra = new StringBuffer().append("||").append(storyTexts[24]).toString();
            } else if (chapterNumber == 9 && !storyChoices[7] && Battle.units[12].durability > 0) {
                extra = new StringBuffer().append("||").append(storyTexts[25]).toString();
            }
        } else {
            storyScreen.rightWidget.setEnabled(true);
        }
        inBriefing = true;
        dialogLines = TextRenderer.wrap(new StringBuffer().append(storyTexts[textIndex]).append(extra).toString(), 146, 1);
        scrollLine = 0;
        scrollStartLine = 0;
        scrollCharIndex = 0;
        scrolling = true;
        textScroller.setAnimation(0);
    }

    /**
     * Records the answer, starts the answer text (choice * 3 + 1 for accept, + 2 for decline) and
     * picks the next chapter row. The text starts before the switch, so in chapter 6 the added
     * text still sees unit 11 standing before an accept removes it.
     */
    private void makeChoice(boolean accepted) {
        choiceMade = true;
        int choice = chapterNumber - 2;
        storyChoices[choice] = accepted;
        startStory(true, choice * 3 + (accepted ? 1 : 2));
        // Branches also read earlier answers: in chapter 5, answers 0 and 3 both true give 6 + 2 =
        // 8. Chapters not listed just advance by one.
        switch (chapterNumber) {
            case 3:
                if (storyChoices[0]) {
                    chapterIndex = 3;
                    break;
                }
                chapterIndex = 4;
                break;
            case 4:
                chapterIndex = 5;
                break;
            case 5:
                if (storyChoices[0]) {
                    chapterIndex = 6;
                } else {
                    chapterIndex = 7;
                }
                if (storyChoices[3]) {
                    chapterIndex += 2;
                }
                break;
            case 6:
                if (storyChoices[4]) {
                    chapterIndex = 10;
                    Battle.units[11].durability = 0;
                    break;
                }
                chapterIndex = 11;
                break;
            case 7:
                if (storyChoices[5]) {
                    chapterIndex = 12;
                    break;
                }
                chapterIndex = 13;
                break;
            case 8:
                if (storyChoices[5]) {
                    chapterIndex = 14;
                } else {
                    chapterIndex = 15;
                }
                if (storyChoices[6]) {
                    chapterIndex += 2;
                }
                break;
            case 9:
                if (!storyChoices[7]) {
                    Battle.units[12].durability = 0;
                }
                chapterIndex = 18;
                break;
            default:
                chapterIndex++;
                break;
        }
        // The answer and new chapter are saved at once.
        saveGame(selectedSlot + 1);
        updatePlayTime(true);
    }

    /**
     * Adds the time since sessionStart to the active slot, restarts the span and recomputes the
     * level share: 5 completed levels give 500 / 19 = 26. With save set, COMMON is written too;
     * selectedSlot must be set.
     */
    private static void updatePlayTime(boolean save) {
        slotTimes[selectedSlot] += (int) System.currentTimeMillis() - sessionStart;
        sessionStart = (int) System.currentTimeMillis();
        slotPercents[selectedSlot] = (byte) (100 * levelsCompleted / 19);
        if (save) {
            saveGame(0);
        }
    }

    /**
     * Blocks while the level banner shows: it fades out, then every 30 ms moves the text up 8
     * pixels from 216 until it reaches 112 (13 steps), and keeps repainting until the banner
     * animation stops.
     */
    public final void playBanner() {
        bannerY = 216;
        battle.banner.setAnimation(0);
        bannerActive = true;
        bannerShown = false;
        bannerMoving = true;
        bannerReady = false;
        fadeScreen(false);
        // bannerReady after the fade makes paint draw black instead of the battle.
        bannerReady = true;
        do {
            if (bannerMoving) {
                bannerY -= 8;
            }
            repaintNow();
            sleep(30);
            if (bannerY <= 112) {
                bannerMoving = false;
            }
        } while (battle.banner.playing || bannerMoving);
    }

    /**
     * Starts a slot over: optionally reloads unit data, resets progress and the slot's score, time
     * and percentage, then saves the settings and the selected slot's record.
     */
    private void resetSlot(int slot, boolean resetUnits, boolean resetDiscovered) {
        if (resetUnits) {
            Battle.loadData(true);
        }
        resetProgress(resetDiscovered);
        slotScores[slot] = 0;
        slotTimes[slot] = 0L;
        slotPercents[slot] = 0;
        saveGame(0);
        saveGame(selectedSlot + 1);
    }

    /**
     * Rebuilds the score panel from the table; it runs again after a new high score.
     */
    private void buildScoresMenu() {
        scoresMenu = new Button(0, 0, 176, 208, 1);
        Widget title;
        (title = new Widget((byte) 5, menuTexts[19])).font = 32;
        scoresMenu.addWidget(title);
        for (int i = 0; i < 5; i++) {
            int gap;
            String line;
            // The gap before the score is encoded as a character after the separator
            if ((gap = 160 - TextRenderer.stringWidth(0, new StringBuffer().append(highScoreNames[i]).append(highScoreValues[i])
                    .append(i + 1).append(". ").toString())) > 50) {
                // A gap above 50 is written as a ° marker with 2, then a ° marker with gap - 50;
                // gap 70 gives the 2 marker followed by character 20.
                line = new StringBuffer().append(i + 1).append(". ").append(highScoreNames[i]).append('\u00b0').append('2')
                        .append('\u00b0').append((char) (gap - 50)).append(highScoreValues[i]).toString();
            } else {
                line = new StringBuffer().append(i + 1).append(". ").append(highScoreNames[i]).append('\u00b0')
                        .append((char) gap).append(highScoreValues[i]).toString();
            }
            scoresMenu.addWidget(new Widget((byte) 5, line));
        }
        scoresMenu.rightWidget = new Widget((byte) 3, images[5]);
        scoresMenu.kind = 7;
        scoresMenu.listener = this;
        scoresMenu.layout();
        // Centered below the header like the other menus.
        scoresMenu.y = images[1].getHeight() + (208 - scoresMenu.height) >> 1;
    }

    /**
     * Runs an animated fade by repainting every 30 ms: eight steps (about 240 ms) from black or to
     * black. If the static dim is on, the fade continues from its step and the dim is switched
     * off, so a dim at step 4 takes four repaints. After fading in, one more repaint draws the
     * first clear frame.
     */
    public final void fadeScreen(boolean in) {
        if (in) {
            fadingIn = true;
            fadingOut = false;
            if (!fading) {
                fadeStep = 0;
            }
        } else {
            fadingOut = true;
            fadingIn = false;
            if (!fading) {
                fadeStep = 7;
            }
        }
        byte first = 0;
        if (fading) {
            first = fadeStep;
            fading = false;
        }
        for (int i = first; i < 8; i++) {
            repaintNow();
            sleep(30);
        }
        if (in) {
            repaintNow();
        }
    }

    /**
     * Reports twice the logical 176x208 size, matching what flushBuffer draws.
     */
    public final int getWidth() {
        return 352;
    }

    public final int getHeight() {
        return 416;
    }

    // Scales the 176x208 back buffer up to 352x416, every second line stays empty
    private void flushBuffer(Graphics graphics) {
        graphics.setClip(0, 0, 352, 416);
        bufferGraphics.setClip(0, 0, 176, 208);
        int row = 0;
        int[] source = this.rowPixels;
        int[] target = this.scaledPixels;
        // Four bands of 52 rows cover the 208 rows. Each source row becomes 352 pixels with every
        // pixel doubled; targetIndex then skips a row that is never written, stays 0 and is drawn
        // black because alpha is not processed.
        for (int band = 0; band < 4; band++) {
            buffer.getRGB(source, 0, 176, 0, row, 176, 52);
            int sourceIndex = 0;
            int targetIndex = 0;
            for (int line = 0; line < 52; line++) {
                int column = 176;
                while (--column >= 0) {
                    int pixel = source[sourceIndex++];
                    target[targetIndex++] = pixel;
                    target[targetIndex++] = pixel;
                }
                targetIndex += 352;
            }
            // Each band lands at twice its row on the canvas.
            graphics.drawRGB(this.scaledPixels, 0, 352, 0, row << 1, 352, 104, false);
            row += 52;
        }
    }
}
