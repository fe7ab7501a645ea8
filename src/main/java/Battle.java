/*
 * Sets up and tears down one battle on a tile map. initGame must run after the static sprites
 * array is filled. It reads the current level's record from resource "/l" into per-stage tables,
 * places each equipped party unit on its start cell, builds the overlay sprites, and loads three
 * images from resource "/i" into the shared image cache. It then clears the per-battle flags.
 * release undoes this in the opposite direction, and its two flags decide whether the shared
 * buffer is freed and whether assets are reloaded. Both methods report to SlotGame.showProgress
 * with rising values as they go.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

    // === refs ===
    private SlotGame display;
    private Graphics graphics;
    /**
     * Set by the constructor, so it always refers to the most recently built Battle.
     */
    public static Battle instance;
    private TileMap tileMap;
    private MapRenderer entities;
    public int selectedIndex;
    private boolean paused = false;
    /**
     * Twelve entries that pair by index with teamShadowColors, so a team number picks both its
     * fill and its shadow colour.
     */
    public static final int[] teamColors = {16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071, 16711935,
            16742401, 8421504, 1170388, 16777215};
    public static final int[] teamShadowColors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644,
            10110976, 4210752, 3179630, 12632256};
    private byte cursorMode;
    /**
     * Indexed by the values stored in SlotGame.equippedSlots; initGame reads it and never assigns
     * it, so it must already be filled.
     */
    public static Unit[] sprites;
    private byte firstUnitType;
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte playerCount;
    private byte enemyCount;
    public byte activeUnitIndex;
    public static int elapsed;
    public static int removedHostileCount;
    public static int frameCount;
    private Unit currentUnit;
    private byte moveRange;
    private byte attackRange;
    private byte menuIndex;
    private Animation currentAnimation;
    public static int turnCounter;
    private boolean showGrid;
    private byte pendingAction;
    public static byte[] unitOrder = new byte[24];
    private boolean moving;
    private Sprite cursorSprite;
    private byte messageLength = 24;
    private byte messageIndex;
    private Sprite[] arrowSprites = new Sprite[3];
    private byte arrowFrame;
    private byte arrowDirection;
    private int cameraX;
    private int cameraY;
    private boolean facing;
    private boolean actionReady;
    private byte stepCount;
    private short scrollX;
    private short scrollY;
    private byte scrollStep;
    private Sprite dialogHint;
    private Sprite actionIcon;
    private Sprite effectSprite;
    public Sprite[] objects;
    private byte objectCount;
    private Unit targetUnit;
    private Unit[] targetUnits;
    private byte targetCount;
    private int targetTimer;
    private boolean targeting;
    public static boolean soundOn;
    public static byte state;
    private static boolean animating;
    private static boolean inputLocked;
    public static boolean gameOver;
    private Unit[] allUnits;
    private byte highlightedIndex = -1;
    private byte highlightCount = 0;
    public byte[] tiles;
    public short mapWidth;
    private short mapHeight;
    private byte tileWidth;
    private byte tileHeight;
    /**
     * These five tables are indexed by the same action number. A nonzero actionEffects entry comes
     * with a nonzero count: index 12 gives effect 7 shown twice, and index 13 gives effect 1 shown
     * four times. In the icon tables, -2 appears where an action has no icon.
     */
    private static final byte[] actionAnimations = {0, 3, 7, 2, 1, 4, 5, 6, 8, 3, 3, 7, 7, 2, 2, 1, 1, 1};
    private static final byte[] actionEffects = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 7, 1, 1, 1, 0};
    private static final byte[] actionEffectCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 4, 4, 4, 0};
    private static final byte[] actionIcons = {-2, 5, 6, 7, 8, -2, -2, -2, -2, 5, 5, 6, 6, 7, 7, 8, 8, 8};
    private static final byte[] actionLargeIcons = {-2, 9, 10, 11, 12, -2, -2, -2, -2, 9, 9, 10, 10, 11, 11, 12, 12,
            12};
    private byte maxTurns;
    private byte turnIndex = 0;
    private byte waveIndex = 0;
    /**
     * One row per stage. Each entry is a four-byte int with a following byte ORed in at bit 4, as
     * built in initGame.
     */
    private int[][] levelUnits;
    private short[][] levelSpawns;
    /**
     * Per-stage cell groups taken from the level record: two stageLeft cells, two endRegions cells
     * and four stageTiles cells per stage.
     */
    private Cell[][] stageLeft;
    private Cell[][] endRegions;
    private Cell[][] stageTiles;
    private boolean[] levelCleared;
    private byte fadeState;
    public static boolean audioReady;
    private byte fadeTarget;
    private byte fadeCurrent;
    private boolean waveStarted;
    private boolean waveFinished;
    private int effectX;
    private int effectY;
    private int effectTimer;
    private int shakeX;
    private int shakeY;
    private int moveStartX;
    private int moveStartY;
    private int moveTargetX;
    private int moveTargetY;
    private int moveTimer;
    public int viewX;
    public int viewY;
    short panelX;
    short panelY;
    private int hitPoints;
    private int damage;
    private int damageTimer;
    private int bonusTileX = 0;
    private int bonusTileY = 0;
    private byte animFrame;
    private byte animTimer;
    public static int globalTimer;
    private boolean reversed = false;
    private Sprite selectionSprite;
    private Sprite fireSprite;
    private Sprite iceSprite;
    private Sprite bonusSprite;
    private Sprite confirmSprite;
    private Sprite cancelSprite;
    private Sprite boltSprite;
    private Sprite highlight;
    private Sprite menuBox;
    private Sprite blinkSprite;
    private Sprite footerBox;
    private Sprite bonusBox;
    private short popupX;
    private short popupY;
    private boolean countsDirty;
    private boolean countsShown;
    private byte closeUnitIndex;
    private int closeAnimFrame;
    private int closeAnimTimer;
    private int closeDelay;
    private byte pulseStep;
    private byte pulseCounter = 0;
    private byte pulseLimit = 0;
    private boolean isPlayerTurn;
    private boolean attacking;
    private boolean endTurn;
    private Sprite overlay;
    public Sprite target2;
    public Panel panel;
    public boolean acted;
    public static boolean needsReload;
    public boolean stepDone;
    /**
     * Holds the same array object as SlotGame.imageCache, so the writes to slots 10 to 12 in
     * initGame land in the shared cache.
     */
    private Image[] images = SlotGame.imageCache;
    public static boolean blinkToggle;
    private static boolean canEndTurn;
    public static byte speedSetting;
    private static byte chapter;
    private static byte section;
    private boolean busy = false;
    /**
     * Layer numbers run from 0 to 11 in drawing order, from background up to the top layer.
     */
    private static int layerBackground = 0;
    private static int layerTiles = 1;
    private static int layerUnits = 2;
    private static int layerEffects = 3;
    private static int layerCursor = 4;
    private static int layerArrows = 5;
    private static int layerHud = 6;
    private static int layerMenu = 7;
    private static int layerDialog = 8;
    private static int layerPopup = 9;
    private static int layerOverlay = 10;
    private static int layerTop = 11;
    public static Animation[] animations = new Animation[45];
    private static long[] timings;
    /**
     * Eight steps, stepped through in order; flashSteps has the same length so both can share one
     * step counter.
     */
    private static final int[] fadeSteps = {285212671, 452984831, 620756991, 788529151, 956301311, 1124073471,
            1291845631, 1459617791};
    private static final int[] flashSteps = {553648127, 989855743, 1157627903, 1593835519, 1761607679, 1929379839,
            -1929379841, -1761607681};
    public static byte gameMode;
    public static int[][] scoreTable;
    /**
     * Taken once when the class is loaded, not when a battle starts.
     */
    private static long startTime = System.currentTimeMillis();
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyUp = false;
    private boolean keyDown = false;

    /**
     * Registering the instance here lets static callers reach this battle through Battle.instance
     * before initGame runs.
     */
    public Battle(SlotGame gameApp) {
        display = gameApp;
        instance = this;
    }

    /**
     * The work must follow this order: buffer and map first, then level data, the block map, party
     * placement, sprites, images, and finally the flags. Later steps read the map sizes and party
     * units set up by the earlier ones. The arguments are not read here; the level comes from
     * SlotGame.currentLevel.
     */
    public final void initGame(int mapIndex, int difficulty) {
        int i, j, k;
        SlotGame.showProgress(0);
        TileMap.createBuffer(176, 208);
        // Counts whole 16-pixel cells in the buffer; for the 176 by 208 buffer this gives 11 by
        // 13.
        tileWidth = (byte)(TileMap.buffer.getWidth() / 16);
        tileHeight = (byte)(TileMap.buffer.getHeight() / 16);
        tileMap = new TileMap(SlotGame.currentLevel);
        entities = new MapRenderer(this, tileMap, tileMap.getColumns(), tileMap.getRows());
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/l"));
            // Each level record starts with an unsigned short length, so reading that length and
            // skipping that many bytes passes one whole record. Doing this currentLevel times
            // lands on the wanted record.
            for(k = 0; k < SlotGame.currentLevel; k++)
                dataInputStream.skipBytes(dataInputStream.readUnsignedShort());

            SlotGame.showProgress(5120);
            // Skips the current record's own length prefix, which the loop above did not consume.
            dataInputStream.skipBytes(2);
            fadeState = dataInputStream.readByte();
            // The stage count arrives as a short but is truncated to a byte, and every per-stage
            // array below is sized by it.
            maxTurns = (byte)dataInputStream.readShort();
            levelCleared = new boolean[maxTurns];
            elapsed = 0;
            removedHostileCount = 0;
            fadeTarget = 0;
            fadeCurrent = 0;
            levelUnits = new int[maxTurns][];
            levelSpawns = new short[maxTurns][];
            stageLeft = new Cell[maxTurns][2];
            endRegions = new Cell[maxTurns][2];
            stageTiles = new Cell[maxTurns][4];
            for(i = 0; i < maxTurns; i++)
            {
                // Each stage holds eight unsigned bytes, each an index into Cell.cells, followed
                // by its spawn list and its unit list.
                stageLeft[i][0] = Cell.cells[dataInputStream.readUnsignedByte()];
                stageLeft[i][1] = Cell.cells[dataInputStream.readUnsignedByte()];
                for(j = 0; j < 2; j++)
                    endRegions[i][j] = Cell.cells[dataInputStream.readUnsignedByte()];

                for(j = 0; j < 4; j++)
                    stageTiles[i][j] = Cell.cells[dataInputStream.readUnsignedByte()];

                // The count is a signed short; a negative value would make the array allocation
                // throw, and the empty catch below would then end loading with the tables partly
                // filled.
                short levUnitCount = dataInputStream.readShort();
                levelSpawns[i] = new short[levUnitCount];
                for(j = 0; j < levUnitCount; j++)
                    levelSpawns[i][j] = (short)dataInputStream.readUnsignedByte();

                int unitCount = dataInputStream.readUnsignedShort();
                levelUnits[i] = new int[unitCount];
                for(j = 0; j < unitCount; j++)
                {
                    levelUnits[i][j] = dataInputStream.readInt();
                    // The extra byte is shifted into bits 4 to 11 and ORed over the int. For
                    // example, an int of 1 with a byte of 3 gives 1 | 48 = 49.
                    levelUnits[i][j] |= dataInputStream.readUnsignedByte() << 4;
                }

                // The step grows with the stage index. With 4 stages the steps are 6400 apart, so
                // the last report is 5120 + 19200 = 24320, below the 35840 reported later.
                SlotGame.showProgress(5120 + (25600 / maxTurns) * i);
            }
            dataInputStream.close();
        }
        catch(Exception exception) { }
        mapWidth = (short)tileMap.getColumns();
        mapHeight = (short)tileMap.getRows();
        tiles = new byte[mapWidth * mapHeight];
        // Every map cell starts at -1 before buildBlockMap runs.
        for(i = tiles.length; --i >= 0;)
            tiles[i] = -1;

        buildBlockMap();

        SlotGame.showProgress(35840);
        // free the helpers of units that are not in the party
        int l;
        // Only the first four equipped slots count as in the party here. Any other sprite keeps no
        // helper after this loop, and helpers that are already null are left alone.
        for(l = 0; l < sprites.length; l++)
        {
            boolean flag1 = true;
            for(int j1 = 0; j1 < 4; j1++)
                if(l == SlotGame.equippedSlots[j1])
                    flag1 = false;

            if(flag1 && sprites[l].helper != null)
            {
                sprites[l].helper.free();
                sprites[l].helper = null;
            }
        }

        SlotGame.showProgress(40960);
        l = 0;
        // Counts the slots that are not -1, which sets both the array size and how many leading
        // slots the next loop visits. Filled slots must therefore come first; a -1 ahead of a
        // filled slot would leave that unit unplaced and its array entry null.
        for(j = 0; j < SlotGame.equippedSlots.length; j++)
            if(SlotGame.equippedSlots[j] != -1)
                l++;

        friendlyUnits = new Unit[l];
        playerCount = (byte)l;
        byte byte0 = 0;
        firstUnitType = SlotGame.equippedSlots[0];
        byte heroIdx;
        for(int k1 = 0; k1 < playerCount; k1++)
            if((heroIdx = SlotGame.equippedSlots[k1]) >= 0)
            {
                Unit hero = sprites[heroIdx];
                int heroState = 0;
                // Every branch for state 0 yields 0. State 1 maps to 3, state 2 to 7, and any
                // other state to 1.
                if(hero.state == 0)
                {
                    if(hero.slotC != 32 && hero.slotC != 34)
                    {
                        if(hero.slotC == 33)
                            heroState = 0;
                    } else
                        heroState = 0;
                } else
                if(hero.state == 1)
                    heroState = 3;
                else
                if(hero.state == 2)
                    heroState = 7;
                else
                    heroState = 1;
                byte heroAnim = 0;
                // slotA values above 18 have no start frame in Animation.startFrames and fall back
                // to frame 0.
                if(hero.slotA <= 18)
                    heroAnim = Animation.startFrames[hero.slotA];
                hero.setAnimation(heroState, heroAnim, false);
                hero.setDirection(2);
                hero.zone = 4;
                hero.skill = 0;
                hero.level = 0;
                // Party member k1 starts on Cell.cells[k1]. The cell's coordinates are pulled back
                // by 8, half of a 16-pixel cell, before snapToGrid.
                hero.posX = Cell.cells[k1].x - 8;
                hero.posY = Cell.cells[k1].y - 8;
                hero.snapToGrid();
                // Stores the map tile under the start cell, read at the cell's own coordinates
                // rather than the shifted position.
                hero.cooldown = (byte)tileMap.tileAt(Cell.cells[k1].x, Cell.cells[k1].y);
                hero.durability = hero.retreatThreshold;
                // heroAnim is reused to hold slotA. Values 0-4 give class 0, 5-12 give class 1 and
                // 13-18 give class 2; any other value leaves terrainClass unchanged.
                if((heroAnim = hero.slotA) >= 0 && heroAnim < 5)
                    hero.terrainClass = 0;
                else
                if(heroAnim >= 5 && heroAnim < 13)
                    hero.terrainClass = 1;
                else
                if(heroAnim >= 13 && heroAnim < 19)
                    hero.terrainClass = 2;
                // Only slotB values 19 and 20 set lane to 5; other values leave lane as it was.
                if((heroAnim = hero.slotB) >= 19 && heroAnim < 21)
                    hero.lane = 5;
                // Numbers the placed units 0, 1, 2 and so on, in the order they were placed.
                hero.prevRange = byte0++;
                hero.placed = true;
                friendlyUnits[k1] = hero;
            }

        SlotGame.showProgress(51200);

        // Level 22 alone gets these extra helpers, the bonusBox sprite and loadImages. release
        // tests the same level number, so currentLevel must not change between the two calls.
        if(SlotGame.currentLevel == 22)
        {
            sprites[1].ensureHelper();
            sprites[5].ensureHelper();
        }
        // Needs at least one equipped unit, because friendlyUnits[0] is read with no check.
        cameraX = friendlyUnits[0].posX;
        cameraY = friendlyUnits[0].posY;
        tileMap.scrollTo(cameraX, cameraY);
        dialogHint = new Sprite(19);
        actionIcon = new Sprite(19);
        effectSprite = new Sprite(19);
        dialogHint.setFrame(0);
        cancelSprite = new Sprite(18, -1);
        cancelSprite.visible = false;
        cursorSprite = new Sprite(20, -1);
        cursorSprite.setFrame(0);
        overlay = new Sprite(22);
        overlay.setFrame(0);
        boltSprite = new Sprite(10);
        boltSprite.setFrame(0);
        highlight = new Sprite(11);
        highlight.visible = false;
        menuBox = new Sprite(13);
        fireSprite = new Sprite(12);
        iceSprite = new Sprite(14);
        Effects.setSprites(fireSprite, menuBox, iceSprite);
        bonusSprite = new Sprite(15);
        bonusSprite.visible = false;
        confirmSprite = new Sprite(17);
        confirmSprite.visible = false;
        if(SlotGame.currentLevel == 22)
        {
            bonusBox = new Sprite(23);
            bonusBox.visible = false;
        }
        blinkSprite = new Sprite(16);
        blinkSprite.visible = false;
        footerBox = new Sprite(24);
        footerBox.setFrame(0);
        target2 = new Sprite(99);
        for(j = 0; j < 3; j++)
        {
            arrowSprites[j] = new Sprite(21);
            arrowSprites[j].setFrame(0);
        }

        SlotGame.showProgress(61440);
        AssetLoader.reload();
        SlotGame.showProgress(71680);
        try
        {
            DataInputStream dataInputStream1;
            // Skips 10 + imageSet images in "/i", then reads the next three into cache slots 10,
            // 11 and 12.
            SlotGame.skipImages(dataInputStream1 = new DataInputStream(getClass().getResourceAsStream("/i")), 10 + SlotGame.imageSet);
            SlotGame.showProgress(76800);
            images[10] = SlotGame.readImage(dataInputStream1, 0, true);
            SlotGame.showProgress(81920);
            images[11] = SlotGame.readImage(dataInputStream1, 0, true);
            SlotGame.showProgress(87040);
            images[12] = SlotGame.readImage(dataInputStream1, 0, true);
            dataInputStream1.close();
        }
        catch(Exception exception1) { }
        if(SlotGame.currentLevel == 22)
            loadImages();
        SlotGame.showProgress(92160);
        tileMap.prepare();
        // These resets come last, so each battle starts from the same flag state, whatever the
        // previous battle left behind.
        facing = false;
        actionReady = false;
        stepCount = 0;
        state = 0;
        animating = true;
        soundOn = false;
        countsDirty = false;
        tileMap.reset();
        gameOver = false;
        audioReady = false;
        frameCount = 0;
        blinkToggle = false;
        canEndTurn = false;
        waveStarted = false;
        Effects.reset();
        SlotGame.showProgress(97280);
    }

    /**
     * flag1 frees the shared TileMap buffer, and flag reloads assets after everything else is
     * released. hostileUnits may be null, but objects, friendlyUnits and the sprites built in
     * initGame must all exist. Each enemy must have a helper, and each friendly unit must still
     * hold one.
     */
    public final void release(boolean flag, boolean flag1) {
        if(flag1)
            TileMap.releaseBuffer();
        tileMap = null;
        if(hostileUnits != null)
        {
            for(int i = 0; i < hostileUnits.length; i++)
            {
                hostileUnits[i].dispose();
                // Enemy helpers are freed outright, while party units keep theirs, reset and moved
                // to (0, 0).
                hostileUnits[i].helper.free();
                hostileUnits[i].helper = null;
                hostileUnits[i] = null;
            }

        }
        for(int i = 0; i < friendlyUnits.length; i++)
        {
            Unit slot;
            (slot = friendlyUnits[i]).reset();
            slot.helper.moveTo(0, 0);
        }

        for(int j = 0; j < objects.length; j++)
            objects[j].release();

        cancelSprite.release();
        highlight.release();
        boltSprite.release();
        menuBox.release();
        cursorSprite.release();
        blinkSprite.release();
        footerBox.release();
        target2.release();
        fireSprite.release();
        iceSprite.release();
        bonusSprite.release();
        confirmSprite.release();
        dialogHint.release();
        actionIcon.release();
        effectSprite.release();
        arrowSprites[0].release();
        arrowSprites[1].release();
        arrowSprites[2].release();
        // bonusBox exists only when initGame ran for level 22.
        if(SlotGame.currentLevel == 22)
            bonusBox.release();
        if(flag)
            AssetLoader.reload();
    }
}
