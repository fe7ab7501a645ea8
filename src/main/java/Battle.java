/*
 * Sets up and tears down one battle on a tile map. initGame must run after the static units
 * array is filled. It reads the current level's record from resource "/l" into per-stage tables,
 * places each equipped party unit on its start cell, builds the overlay sprites, and loads three
 * images from resource "/i" into the shared image cache. It then clears the per-battle flags.
 * release undoes this in the opposite direction, and its two flags decide whether the shared
 * buffer is freed and whether assets are reloaded. Both methods report to SlotGame.showProgress
 * with rising values as they go.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

    // === refs ===
    private SlotGame display;
    private Graphics graphics;
    /**
     * Set by the constructor, so it always refers to the most recently built Battle.
     */
    /**
     * Set elsewhere to the running battle; the static helpers here dereference it without checks.
     */
    public static Battle instance;                              //Reference to itself
    private TileMap tileMap;
    private MapRenderer aiController;
    /**
     * Bitmask of pressed keys tested throughout `update`. Bits 1 and 4 move up and down, 8 and 16
     * move left and right or cycle choices, 32 confirms, 64 toggles `hudHidden`, 128, 256, 512 and
     * 1024 are the four diagonals, and 2048 backs out of states 3, 6, 8, 14, 15 and 16.
     */
    public int keyBits;
    /**
     * Set once an action is committed and cleared by the `followUpDelay` handlers for states 12 and
     * 14; while set, the whole input block is skipped.
     */
    private boolean inputLocked = false;
    /**
     * Twelve entries that pair by index with tabBorderColors, so a team number picks both its
     * fill and its shadow colour.
     */
    /**
     * Fill colours for the small bar under each turn-strip entry, indexed by a unit's prevRange;
     * tabBorderColors holds the matching outline colour at the same index, so both arrays must stay twelve
     * long and in step.
     */
    /**
     * A hostile's colorIndex points into this table, and startStage hands the indices out from the
     * last entry downward.
     */
    /**
     * Indexed together with tabBorderColors by a unit's prevRange in drawHpBar: the tabFillColors entry fills the
     * bar and the tabBorderColors entry draws its outline.
     */
    /**
     * Both palettes have twelve entries. `spawnHostileUnit` picks a hostile `colorIndex` by
     * counting down from `tabFillColors.length`, so hostile indexes fall in 0..11.
     */
    public static final int[] tabFillColors = {16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071, 16711935,
            16742401, 8421504, 1170388, 16777215};
    public static final int[] tabBorderColors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644,
            10110976, 4210752, 3179630, 12632256};
    /**
     * Read position in `commandQueue`; each path step reads the entry here and then decrements, so
     * the queue is consumed from high indices toward low ones.
     */
    private byte commandIndex;
    /**
     * Indexed by the values stored in SlotGame.partySlots; initGame reads it and never assigns
     * it, so it must already be filled.
     */
    /**
     * `addFriendlyUnit` takes units from this pool by index and revives them. `arrangeSlots` reads
     * it to find the first living equipped unit below slot 10.
     */
    public static Unit[] units;
    private byte leaderSlot;                                //Sprite ID of the first unit in the party
    /**
     * Both unit arrays only grow by copying into a new array one longer. Their indexes must match
     * the tile ids written for them.
     */
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte playerCount;
    private byte friendlyCount;
    public byte foeCount;
    /**
     * Incremented in `arrangeSlots` for each friendly unit removed from the queue;
     * `kills` does the same for hostile units.
     */
    public static int deaths;
    public static int kills;
    public static int turns;
    Unit activeUnit;
    /**
     * Tile code saved from under the active unit while its own code is written there; endUnitTurn
     * writes it back.
     */
    private byte activeTileCode;
    private byte savedFacing;
    private byte placingIndex;
    private Animation currentSkill;
    /**
     * Selects the branch in `applySkillEffect`. `applyAreaDamage` sets it to 20 when an object
     * sets off a chained blast.
     */
    public static int actionIndex;
    private boolean counterattacking;
    private byte hitRoll;
    /**
     * Path steps for the active unit: 0 to 3 are left, right, up and down, and -1 ends the path
     * and opens the command menu. When the cursor rests on the unit itself, only slot 23 is
     * written, with -1, so the first read ends at once.
     */
	/**
	 * handleAction reads only slot 23. It is set to -1 when a unit is confirmed on its own square
	 * without moving, and that value decides whether action 0 or action 2 plays the confirmation
	 * sound.
	 */
    /**
     * Planned move steps, read from index 23 downward; the first negative entry ends the path.
     * Values 0 to 3 move left, right, up or down by one 16-pixel tile.
     */
    /**
     * Holds 24 entries, the same as the initial countdown.
     */
    /**
     * beginUnitTurn sets the last slot to -1 at the start of every unit's turn.
     */
    /**
     * Holds 24 step codes; buildPath writes them downward from index 23 and puts a -1 marker just
     * below the last one written.
     */
    public static byte[] commandQueue = new byte[24];
    private boolean pathShown;
    private Sprite cursorSprite;
    /**
     * Counts down once per replayed path step and goes back to 24 when the path ends, matching the
     * queue length.
     */
    /**
     * Only path steps whose index is below this value are drawn, so 24 shows the whole queue and
     * smaller values hide the earliest steps.
     */
    private byte countdown = 24;
    private byte selectedCommand;
    /**
     * The three command icons shown around the unit in state 3: left at (-16,-16), right at
     * (16,-16) and top at (0,-20). An icon whose animation id falls in 27 to 29 is shown but
     * cannot be confirmed.
     */
    private Sprite[] commandIcons = new Sprite[3];
    /**
     * Per-frame pixel delta, always -4, 0 or 4, requested by input or by a path command. A step
     * consumes it over four frames, which moves exactly one 16-pixel tile.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Cursor or camera position in pixels. In states 2 and 16 the active unit is copied from it,
     * and during projectile flight it is derived from the effect position.
     */
    private int cameraX;
    private int cameraY;
    /**
     * True while a four-frame tile step is under way; input handling and path rebuilding wait
     * until it clears.
     */
    private boolean stepping;
    private boolean actionReady;
    private byte stepFrame;
    /**
     * Destination that the cursor glides toward while `cursorGliding` is set, moving `cursorSpeed`
     * pixels per frame on each axis.
     */
    private short cursorX;
    private short cursorY;
    private byte cursorSpeed;
    private Sprite dialogHint;
    private Sprite actionIcon;
    private Sprite effectSprite;
    public Sprite[] objects;
    private byte adjacentIndex;
    private Unit target;
    /**
     * Filled by `sortByDistance`, so it must hold at least as many entries as friendly and hostile
     * units together.
     */
    private Unit[] allUnits;
    private byte cycleIndex;
    /**
     * In state 1 the path is rebuilt only after `SlotGame.currentMillis()` has passed this time.
     */
    private int nextEventTime = SlotGame.currentMillis();
    /**
     * Set after `buildPath` has run for the current cursor tile so that the path is not rebuilt
     * every frame; it clears when the next step starts or finishes.
     */
    private boolean pathBuilt;
    public static boolean showTileMarks;
    public static byte state;
    private static boolean cameraFollows;
    private static boolean cursorGliding;
    public static boolean finished;
    /**
     * Turn order built by updateTurnOrder; entry 0 is the unit whose turn comes next.
     */
    /**
     * Turn queue: index 0 acts next, and each unit's `waitTime` is its wait relative to the
     * front. `activeCount` must equal its length for removal in `arrangeSlots` to size the new
     * array correctly.
     */
    private Unit[] turnOrder;
    /**
     * Height in pixels of the black bars drawn at top and bottom; -1 turns the fade off. fadeStep
     * is added to it on every paint.
     */
    /**
     * Set by `slideBars` to 0 or 16, and moved by `fadeStep` in steps of 2, so a full fade spans
     * 8 steps.
     */
    private byte fadeLevel = -1;
    private byte fadeStep = 0;
	/**
	 * Row-major grid indexed as row * mapWidth + column. -1 marks an empty square, 0 to 3 name a
	 * friendlyUnits slot, and 4 to 29 a hostileUnits slot offset by 4, as action 9 reads it.
	 */
    /**
     * Row-major grid of mapWidth columns; a negative cell is empty, 0 to 3 index friendlyUnits, 4
     * to 29 index hostileUnits, 30 to 126 index objects.
     */
    /**
     * Cell codes, row-major by mapWidth: 0–3 index friendlyUnits, 4–29 index hostileUnits at code
     * minus 4, 30–126 index objects at code minus 30, and 127 blocks paths. Negative codes are
     * skipped by the path code.
     */
    /**
     * Row-major grid indexed as `row * mapWidth + col`; pixel positions map to tiles with `>> 4`.
     */
    public byte[] tiles;
    public short mapWidth;
    private short mapHeight;
    private byte viewColumns;
    private byte viewRows;
    /**
     * These five tables are indexed by the same action number. A nonzero templateSpriteSets entry comes
     * with a nonzero count: index 12 gives effect 7 shown twice, and index 13 gives effect 1 shown
     * four times. In the icon tables, -2 appears where an action has no icon.
     */
    /**
     * Indexed by the unit type read from unitData. The value is the first Unit constructor
     * argument for a hostile.
     */
    /**
     * Indexed by the unit type taken from a template's top byte, so template unit types must lie
     * in 0..17.
     */
    private static final byte[] typeSpriteSets = {0, 3, 7, 2, 1, 4, 5, 6, 8, 3, 3, 7, 7, 2, 2, 1, 1, 1};
    /**
     * Both tables are indexed by template position in loadData and have 17 entries each, so at
     * most 17 templates can be read.
     */
    private static final byte[] templateSpriteSets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 7, 1, 1, 1, 0};
    private static final byte[] templateTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 4, 4, 4, 0};
	/**
	 * Indexed by Unit.kind, and negative entries make the caller skip playback. Action 11 reads
	 * this table, while soundIdsB feeds the confirmations in actions 0 and 2.
	 */
    private static final byte[] soundIdsA = {-2, 5, 6, 7, 8, -2, -2, -2, -2, 5, 5, 6, 6, 7, 7, 8, 8, 8};
    private static final byte[] soundIdsB = {-2, 9, 10, 11, 12, -2, -2, -2, -2, 9, 9, 10, 10, 11, 11, 12, 12,
            12};
    private byte stageCount;
    private byte stagesPlayed = 0;
    private byte currentStage = 0;
    /**
     * One row per stage. Each entry is a four-byte int with a following byte ORed in at bit 4, as
     * built in initGame.
     */
    /**
     * One row per stage. Each int packs a data index, tile x, tile y, an AI mode nibble and a
     * facing nibble, and startStage unpacks them.
     */
    private int[][] levelUnits;
    private short[][] levelSpawns;
    /**
     * Per-stage cell groups taken from the level record: two stageBounds cells, two startAreas cells
     * and four stageTiles cells per stage.
     */
    /**
     * Per stage, two cells whose coordinates are passed to tileMap.setBounds.
     */
    private Cell[][] stageBounds;
    /**
     * Per stage, two corner cells of the start area. startStage places the active unit midway
     * between them.
     */
    private Cell[][] startAreas;
    /**
     * Per stage, one cell per party slot, used by resetParty.
     */
    private Cell[][] stageTiles;
    /**
     * Set by clearStage. startStage does nothing for a stage marked here.
     */
    private boolean[] stageCleared;
    private byte winCondition;
    public static boolean winForced;
    private byte itemsToCollect;
    private byte itemsCollected;
    private boolean canStepBack;
    private boolean flightActive;
    /**
     * Projectile position with 10 fractional bits; shifting right by 10 gives pixels, as done when
     * the camera follows the shot.
     */
    /**
     * Position, step and end fields of the moving effect are stored in 1/1024 pixel, so shifting
     * right by 10 gives pixels.
     */
    /**
     * Fixed-point positions with 10 fractional bits; `updateAnimation` recovers whole units with
     * `>> 10`.
     */
    private int effectX;
    private int effectY;
    private int bounceOffset;
    /**
     * Start of the current flight, compared with the destination to learn which side of the target
     * each axis approaches from, and so when to clamp.
     */
    private int startX;
    private int startY;
    /**
     * End point of the current move; traceShot replaces it with the point where the path actually
     * stops.
     */
    private int destX;
    private int destY;
    /**
     * Per-step projectile velocity; an axis drops to zero once it reaches or passes the
     * destination, and both at zero means arrived.
     */
    private int stepX;
    private int stepY;
    private int bounceAmp;
    /**
     * Last tile entered by the traced shot; after the trace it becomes the impact tile.
     */
    public int tileX;
    public int tileY;
    /**
     * traceShot reads originTileX and originTileY as the tile column and row the path starts from.
     */
    short originTileX;
    short originTileY;
    /**
     * Drive the arc of a lobbed shot: before `pulseCounter` reaches `pulseLimit` the offset rises,
     * and after it falls at twice the rate.
     */
    private int pulseCounter;
    private int pulseLimit;
    private int pulseRate;
    private int hitChance = 0;
    private int doubleHitChance = 0;
    /**
     * Projectile mode: 5 makes the flight arc, while 1 and 2 halt stepping and spray impact
     * particles at the target until the state-7 follow-up ends the flight.
     */
    private byte effectKind;
    private byte animTimer;
    /**
     * Frame countdown; when a decrement takes it to zero, the switch near the end of `update` runs
     * the follow-up for the current `state`.
     */
    /**
     * Accumulates the values returned by `pointsFor` each time `checkNearObject` reacts to a
     * nearby object.
     */
    public static int followUpDelay;
    private boolean impactShown = false;
    private Sprite bannerSprite;
    private Sprite fireSprite;
    private Sprite iceSprite;
    private Sprite bonusSprite;
    private Sprite confirmSprite;
    private Sprite impactSprite;
    private Sprite boltSprite;
    private Sprite highlight;
    private Sprite effectBox;
    private Sprite blinkSprite;
    private Sprite footerBox;
    private Sprite tutorialMarker;
    private short bonusTileX;
    private short bonusTileY;
    /**
     * Gates both the rally-count animation and the sliding of the three HUD panel offsets.
     */
    private boolean hudShown;
    private boolean hudHidden;
    private byte activeCount;
    /**
     * Panel slide offsets: `orderStripY` moves between -22 and 0 at `orderStripSpeed` per frame, `unitPanelX`
     * between -36 and 0 at `unitPanelSpeed`, and `targetPanelX` between 0 and 32 at `targetPanelSpeed`.
     */
    private int orderStripY;
    private int unitPanelX;
    private int targetPanelX;
    private byte orderStripSpeed;
    /**
     * Panel slide speeds of ±8 or 0 for `unitPanelX` and `targetPanelX`; each drops to 0 when its panel
     * hits an end.
     */
    private byte unitPanelSpeed = 0;
    private byte targetPanelSpeed = 0;
    private boolean targetPanelShown;
    private boolean hasMoved;
    private boolean orderMarkerShown;
    private Sprite overlay;
    public Sprite banner;
    public Button dialog;
    public boolean dialogOpen;
    public static boolean messageClosed;
    public boolean needsReload;
    /**
     * Holds the same array object as SlotGame.images, so the writes to slots 10 to 12 in
     * initGame land in the shared cache.
     */
    /**
     * Holds the array SlotGame.images referred to when this object was built, while a few draws
     * below read SlotGame.images directly.
     */
    private Image[] images = SlotGame.images;
    public static boolean shaking;
    // statics
    private static boolean shakeShifted;
    public static byte shakeOffset;
    private static byte shownMessage;
    private static byte speakerSlot;
    private boolean stepDone = false;
    /**
     * Layer numbers run from 0 to 11 in drawing order, from background up to the top layer.
     */
    private static int layerBackground = 0;
    /**
     * Frame numbers of cursorSprite: straight pieces for each direction (up is frame 0) and corner
     * pieces for each turn between directions.
     */
    private static int PATH_RIGHT = 1;
    private static int PATH_DOWN = 2;
    private static int PATH_LEFT = 3;
    private static int PATH_UP_RIGHT = 4;
    private static int PATH_UP_LEFT = 5;
    private static int PATH_RIGHT_UP = 6;
    private static int PATH_RIGHT_DOWN = 7;
    private static int PATH_DOWN_RIGHT = 8;
    private static int PATH_DOWN_LEFT = 9;
    private static int PATH_LEFT_UP = 10;
    private static int PATH_LEFT_DOWN = 11;
    /**
     * Per-slot data indexed by a unit's `slotA` or `slotB`; the low byte of `duration` is read as
     * an unsigned bonus when a path ends.
     */
	/**
	 * Indexed by actionIndex; action 9 loads currentSkill from here for a counterattack.
	 */
    /**
     * loadData fills this in three blocks starting at slots 0, 30 and 36.
     */
    /**
     * One entry per action index 0–44; selectAction stores the chosen entry in currentSkill.
     */
    /**
     * One entry per skill index 0..44: calcDamage uses 0..18 and 21..27, startSpell aims 18..20 at
     * the cursor, and 28 goes straight to startCast.
     */
    public static Animation[] itemStats = new Animation[45];
    /**
     * One packed long per enemy kind: the type in the top byte, then strength, defense, speed, hp,
     * itemId, equipment and ability, one byte each.
     */
    /**
     * Packed unit templates read by `spawnHostileUnit`, one 64-bit value per template.
     */
    private static long[] unitData;
    /**
     * Eight steps, stepped through in order; tileBorder has the same length so both can share one
     * step counter.
     */
    /**
     * Paired entry by entry with tileBorder, one pair per highlight image built in loadData.
     */
    private static final int[] tileFill = {285212671, 452984831, 620756991, 788529151, 956301311, 1124073471,
            1291845631, 1459617791};
    private static final int[] tileBorder = {553648127, 989855743, 1157627903, 1593835519, 1761607679, 1929379839,
            -1929379841, -1761607681};
    public static byte phase;
    /**
     * Eight 16x16 images stored row-major, with pixel index (row << 4) + col.
     */
    public static int[][] tileImages;
    /**
     * Taken once when the class is loaded, not when a battle starts.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * One-shot requests checked at the end of `update`: `winRequested` finishes the level and
     * `stageEndRequested` ends the battle, and each is cleared after use.
     */
    private boolean winRequested = false;
    private boolean stageEndRequested = false;
    /**
     * True after a unit died during an arrangement; it makes the next non-opening call start a
     * turn.
     */
    private boolean unitDied = false;
    /**
     * Set once the dead-unit layout pass has run, and cleared by the non-opening call.
     */
    private boolean slotsArranged = false;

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
        viewColumns = (byte)(TileMap.buffer.getWidth() / 16);
        viewRows = (byte)(TileMap.buffer.getHeight() / 16);
        tileMap = new TileMap(SlotGame.currentLevel);
        aiController = new MapRenderer(this, tileMap, tileMap.getColumns(), tileMap.getRows());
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
            winCondition = dataInputStream.readByte();
            // The stage count arrives as a short but is truncated to a byte, and every per-stage
            // array below is sized by it.
            stageCount = (byte)dataInputStream.readShort();
            stageCleared = new boolean[stageCount];
            deaths = 0;
            kills = 0;
            itemsToCollect = 0;
            itemsCollected = 0;
            levelUnits = new int[stageCount][];
            levelSpawns = new short[stageCount][];
            stageBounds = new Cell[stageCount][2];
            startAreas = new Cell[stageCount][2];
            stageTiles = new Cell[stageCount][4];
            for(i = 0; i < stageCount; i++)
            {
                // Each stage holds eight unsigned bytes, each an index into Cell.cells, followed
                // by its spawn list and its unit list.
                stageBounds[i][0] = Cell.cells[dataInputStream.readUnsignedByte()];
                stageBounds[i][1] = Cell.cells[dataInputStream.readUnsignedByte()];
                for(j = 0; j < 2; j++)
                    startAreas[i][j] = Cell.cells[dataInputStream.readUnsignedByte()];

                for(j = 0; j < 4; j++)
                    stageTiles[i][j] = Cell.cells[dataInputStream.readUnsignedByte()];

                // The count is a signed short; a negative value would make the array allocation
                // throw, and the empty catch below would then end loading with the tables partly
                // filled.
                short spawnCount = dataInputStream.readShort();
                levelSpawns[i] = new short[spawnCount];
                for(j = 0; j < spawnCount; j++)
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
                SlotGame.showProgress(5120 + (25600 / stageCount) * i);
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
        // free the portraits of units that are not in the party
        // Only the first four equipped slots count as in the party here. Any other sprite keeps no
        // portrait after this loop, and portraits that are already null are left alone.
        for(i = 0; i < units.length; i++)
        {
            boolean notInParty = true;
            for(int slot = 0; slot < 4; slot++)
                if(i == SlotGame.partySlots[slot])
                    notInParty = false;

            if(notInParty && units[i].portrait != null)
            {
                units[i].portrait.release();
                units[i].portrait = null;
            }
        }

        SlotGame.showProgress(40960);
        int partySize = 0;
        // Counts the slots that are not -1, which sets both the array size and how many leading
        // slots the next loop visits. Filled slots must therefore come first; a -1 ahead of a
        // filled slot would leave that unit unplaced and its array entry null.
        for(j = 0; j < SlotGame.partySlots.length; j++)
            if(SlotGame.partySlots[j] != -1)
                partySize++;

        friendlyUnits = new Unit[partySize];
        playerCount = (byte)partySize;
        byte nextColorIndex = 0;
        leaderSlot = SlotGame.partySlots[0];
        byte heroIdx;
        for(int slot = 0; slot < playerCount; slot++)
            if((heroIdx = SlotGame.partySlots[slot]) >= 0)
            {
                Unit hero = units[heroIdx];
                int heroState = 0;
                // Every branch for state 0 yields 0. State 1 maps to 3, state 2 to 7, and any
                // other state to 1.
                if(hero.type == 0)
                {
                    if(hero.accessory != 32 && hero.accessory != 34)
                    {
                        if(hero.accessory == 33)
                            heroState = 0;
                    } else
                        heroState = 0;
                } else
                if(hero.type == 1)
                    heroState = 3;
                else
                if(hero.type == 2)
                    heroState = 7;
                else
                    heroState = 1;
                byte heroAnim = 0;
                // slotA values above 18 have no start frame in Animation.startFrames and fall back
                // to frame 0.
                if(hero.weapon <= 18)
                    heroAnim = Animation.weaponSpriteKinds[hero.weapon];
                hero.setAnimation(heroState, heroAnim, false);
                hero.setAnimation(2);
                hero.facing = 4;
                hero.defenseGrowth = 0;
                hero.attackGrowth = 0;
                // Party member slot starts on Cell.cells[slot]. The cell's coordinates are pulled back
                // by 8, half of a 16-pixel cell, before snapToGrid.
                hero.posX = Cell.cells[slot].x - 8;
                hero.posY = Cell.cells[slot].y - 8;
                hero.updateTile();
                // Stores the map tile under the start cell, read at the cell's own coordinates
                // rather than the shifted position.
                hero.terrain = (byte)tileMap.terrainAt(Cell.cells[slot].x, Cell.cells[slot].y);
                hero.durability = hero.maxDurability;
                // heroAnim is reused to hold slotA. Values 0-4 give class 0, 5-12 give class 1 and
                // 13-18 give class 2; any other value leaves terrainClass unchanged.
                if((heroAnim = hero.weapon) >= 0 && heroAnim < 5)
                    hero.weaponClass = 0;
                else
                if(heroAnim >= 5 && heroAnim < 13)
                    hero.weaponClass = 1;
                else
                if(heroAnim >= 13 && heroAnim < 19)
                    hero.weaponClass = 2;
                // Only slotB values 19 and 20 set charges to 5; other values leave charges as it was.
                if((heroAnim = hero.armor) >= 19 && heroAnim < 21)
                    hero.charges = 5;
                // Numbers the placed units 0, 1, 2 and so on, in the order they were placed.
                hero.colorIndex = nextColorIndex++;
                hero.friendly = true;
                friendlyUnits[slot] = hero;
            }

        SlotGame.showProgress(51200);

        // Level 22 alone gets these extra helpers, the tutorialMarker sprite and loadImages. release
        // tests the same level number, so currentLevel must not change between the two calls.
        if(SlotGame.currentLevel == 22)
        {
            units[1].prepare();
            units[5].prepare();
        }
        // Needs at least one equipped unit, because friendlyUnits[0] is read with no check.
        cameraX = friendlyUnits[0].posX;
        cameraY = friendlyUnits[0].posY;
        tileMap.centerOn(cameraX, cameraY);
        dialogHint = new Sprite(19);
        actionIcon = new Sprite(19);
        effectSprite = new Sprite(19);
        dialogHint.setAnimation(0);
        impactSprite = new Sprite(18, -1);
        impactSprite.visible = false;
        cursorSprite = new Sprite(20, -1);
        cursorSprite.setAnimation(0);
        overlay = new Sprite(22);
        overlay.setAnimation(0);
        boltSprite = new Sprite(10);
        boltSprite.setAnimation(0);
        highlight = new Sprite(11);
        highlight.visible = false;
        effectBox = new Sprite(13);
        fireSprite = new Sprite(12);
        iceSprite = new Sprite(14);
        Effects.setSprites(fireSprite, effectBox, iceSprite);
        bonusSprite = new Sprite(15);
        bonusSprite.visible = false;
        confirmSprite = new Sprite(17);
        confirmSprite.visible = false;
        if(SlotGame.currentLevel == 22)
        {
            tutorialMarker = new Sprite(23);
            tutorialMarker.visible = false;
        }
        blinkSprite = new Sprite(16);
        blinkSprite.visible = false;
        footerBox = new Sprite(24);
        footerBox.setAnimation(0);
        banner = new Sprite(99);
        for(j = 0; j < 3; j++)
        {
            commandIcons[j] = new Sprite(21);
            commandIcons[j].setAnimation(0);
        }

        SlotGame.showProgress(61440);
        AssetLoader.freeUnusedImages();
        SlotGame.showProgress(71680);
        try
        {
            DataInputStream imageStream;
            // Skips 10 + imageSet images in "/i", then reads the next three into cache slots 10,
            // 11 and 12.
            SlotGame.skipImages(imageStream = new DataInputStream(getClass().getResourceAsStream("/i")), 10 + SlotGame.imageSet);
            SlotGame.showProgress(76800);
            images[10] = SlotGame.readImage(imageStream, 0, true);
            SlotGame.showProgress(81920);
            images[11] = SlotGame.readImage(imageStream, 0, true);
            SlotGame.showProgress(87040);
            images[12] = SlotGame.readImage(imageStream, 0, true);
            imageStream.close();
        }
        catch(Exception exception) { }
        if(SlotGame.currentLevel == 22)
            loadImages();
        SlotGame.showProgress(92160);
        tileMap.prepare();
        // These resets come last, so each battle starts from the same flag state, whatever the
        // previous battle left behind.
        stepping = false;
        actionReady = false;
        stepFrame = 0;
        state = 0;
        cameraFollows = true;
        showTileMarks = false;
        hudShown = false;
        tileMap.update();
        finished = false;
        winForced = false;
        turns = 0;
        shaking = false;
        shakeShifted = false;
        canStepBack = false;
        Effects.clear();
        SlotGame.showProgress(97280);
    }

    /**
     * freeBuffer frees the shared TileMap buffer, and reloadAssets reloads assets after everything else is
     * released. hostileUnits may be null, but objects, friendlyUnits and the sprites built in
     * initGame must all exist. Each enemy must have a portrait, and each friendly unit must still
     * hold one.
     */
    public final void release(boolean reloadAssets, boolean freeBuffer) {
        if(freeBuffer)
            TileMap.releaseBuffer();
        tileMap = null;
        if(hostileUnits != null)
        {
            for(int i = 0; i < hostileUnits.length; i++)
            {
                hostileUnits[i].release();
                // Enemy portraits are freed outright, while party units keep theirs, reset and moved
                // to (0, 0).
                hostileUnits[i].portrait.release();
                hostileUnits[i].portrait = null;
                hostileUnits[i] = null;
            }

        }
        for(int i = 0; i < friendlyUnits.length; i++)
        {
            Unit unit;
            (unit = friendlyUnits[i]).unload();
            unit.portrait.setPosition(0, 0);
        }

        for(int j = 0; j < objects.length; j++)
            objects[j].release();

        impactSprite.release();
        highlight.release();
        boltSprite.release();
        effectBox.release();
        cursorSprite.release();
        overlay.release();
        blinkSprite.release();
        footerBox.release();
        banner.release();
        fireSprite.release();
        iceSprite.release();
        bonusSprite.release();
        confirmSprite.release();
        dialogHint.release();
        actionIcon.release();
        effectSprite.release();
        commandIcons[0].release();
        commandIcons[1].release();
        commandIcons[2].release();
        // tutorialMarker exists only when initGame ran for level 22.
        if(SlotGame.currentLevel == 22)
            tutorialMarker.release();
        if(reloadAssets)
            AssetLoader.freeUnusedImages();
    }

/*
 * Runs one frame of a tile-based battle and field-walking mode, with the `state` byte choosing
 * which branches of `update` apply. Each frame the method turns the key bits in `keyBits` into
 * ±4-pixel offsets or menu actions, then spends four frames moving the cursor or unit by one
 * 16-pixel tile. It replays queued path commands for the active unit and traces and flies
 * projectiles in fixed point. It also slides the HUD panels and ticks units, sprites and effects.
 * Follow-up work is timed through the static `followUpDelay` countdown, which runs a per-state
 * handler when it reaches zero, so code that sets `state` and bumps `followUpDelay` sets up the next
 * frame. Static flags such as `messageClosed`, `finished`, `state` and `followUpDelay` are shared with
 * `Script` and other callers, and `update` reads and clears some of them.
 */
    /**
     * Advances everything by one frame in a fixed order: path replay, input, state-specific
     * movement and attacks, step and glide motion, HUD animation, ticking, triggers, script
     * events, timed follow-ups, and finally level or battle end. Later blocks read offsets and
     * flags that earlier blocks wrote in the same call, so reordering the blocks changes
     * behaviour.
     */
    public final void update() {
        // `stepDone` is raised when a four-frame step finished on the previous frame, so each step
        // is acted on exactly once here.
        if (stepDone) {
            if (state == 0) {
                stepDone = false;
            } else if (state == 2) {
                // take the next queued path step
                offsetX = 0;
                offsetY = 0;
                // Reads the current entry and then moves the index down, so the next step reads
                // one slot lower.
                byte command = commandQueue[commandIndex--];
                --countdown;
                if (command == -1) {
                    // The path has ended: nearby units are checked for attacks, then the command
                    // menu in state 3 is set up for the unit.
                    checkNearObject(activeUnit, false);
                    state = 3;
                    // True exactly when `friendly` and `charmed` differ; the same test gates input
                    // further down.
                    if (activeUnit.friendly && !activeUnit.charmed || !activeUnit.friendly && activeUnit.charmed) {
                        setUnitAnimation(activeUnit, 0);
                    } else {
                        aiController.act();
                    }

                    pathShown = false;
                    hasMoved = false;
                    cursorSprite.frame = 0;
                    countdown = 24;
                    commandIcons[0].posX = -16;
                    commandIcons[0].posY = -16;
                    commandIcons[0].setAnimation(0);
                    commandIcons[1].posX = 16;
                    commandIcons[1].posY = -16;
                    selectedCommand = 2;
                    commandIcons[2].posX = 0;
                    commandIcons[2].posY = -20;
                    int anim = 7;
                    boolean canAttack = false;

                    // An attack option stays available only if some hostile still has durability
                    // and, for a hostile active unit, is not charmed; otherwise the top icon gets 28,
                    // which lies in the disabled 27 to 29 range.
                    for (int i = 0; i < hostileUnits.length; ++i) {
                        Unit unit;
                        if ((unit = hostileUnits[i]).durability > 0 && (!activeUnit.hostile || activeUnit.hostile && !unit.charmed)) {
                            canAttack = true;
                        }
                    }

                    if (!canAttack) {
                        anim = 28;
                    } else {
                        byte slot;
                        // Picks the top icon from `slotA` ranges: 5 to 12 gives 10, 13 to 15 gives
                        // 11, 16 to 18 gives 17 and 28 to 29 gives 24, while any other
                        // non-negative slot keeps 7.
                        if ((slot = activeUnit.weapon) >= 0) {
                            if (slot >= 5 && slot < 13) {
                                anim = 10;
                            } else if (slot >= 13 && slot < 16) {
                                anim = 11;
                            } else if (slot >= 16 && slot < 19) {
                                anim = 17;
                            }

                            if (slot >= 28 && slot < 30) {
                                anim = 24;
                            }
                        }
                    }

                    commandIcons[2].setAnimation(anim);
                    int secondAnim = 27;
                    byte slot;
                    // Picks the right icon from `slotB`: 19 to 20 with a charge left gives 12, 36 to
                    // 41 gives 18, 44 gives 21, 42 or 43 gives 30, 21 to 27 gives 3 and 28 to 29
                    // gives 24. Without a slot it stays 27, so it shows disabled.
                    if ((slot = activeUnit.armor) >= 0) {
                        if (slot >= 19 && slot < 21 && activeUnit.charges > 0) {
                            secondAnim = 12;
                        } else if (slot >= 36 && slot <= 41) {
                            secondAnim = 18;
                        } else if (slot == 44) {
                            secondAnim = 21;
                        } else if (slot != 42 && slot != 43) {
                            if (slot >= 21 && slot < 28) {
                                secondAnim = 3;
                            } else if (slot >= 28 && slot < 30) {
                                secondAnim = 24;
                            }
                        } else {
                            secondAnim = 30;
                        }
                    }

                    commandIcons[1].setAnimation(secondAnim);
                    // On level 22 the scripted chapters disable two of the three icons by setting
                    // them to 27, leaving one choice that depends on `currentStage`, `activeTileCode` and the
                    // unit's `mode`.
                    if (SlotGame.currentLevel == 22) {
                        if (currentStage == 0) {
                            if (activeUnit.tutorialStep != 0) {
                                if (activeUnit.tutorialStep == 1) {
                                    commandIcons[1].setAnimation(27);
                                    commandIcons[0].setAnimation(27);
                                }
                            } else {
                                commandIcons[2].setAnimation(27);
                                commandIcons[0].setAnimation(27);
                            }
                        } else if (currentStage == 1) {
                            if (activeTileCode == 0) {
                                commandIcons[2].setAnimation(27);
                                commandIcons[1].setAnimation(27);
                            } else if (activeTileCode == 1) {
                                if (activeUnit.tutorialStep == 0) {
                                    commandIcons[2].setAnimation(27);
                                    commandIcons[1].setAnimation(27);
                                } else {
                                    commandIcons[2].setAnimation(27);
                                    commandIcons[0].setAnimation(27);
                                }
                            }
                        } else if (currentStage == 2) {
                            if (activeTileCode != 0 && activeTileCode != 1) {
                                commandIcons[2].setAnimation(27);
                                commandIcons[0].setAnimation(27);
                            } else {
                                commandIcons[2].setAnimation(27);
                                commandIcons[1].setAnimation(27);
                            }
                        }
                    }

                    int bonus = 0;
                    // `selectedCommand` was just set to 2, so only the top-icon case runs here; it
                    // adds the unsigned low byte of the `slotA` entry's duration when the unit has
                    // a slot.
                    switch (selectedCommand) {
                        case 0:
                            bonus = itemStats[activeUnit.weapon].weight & 255;
                            break;
                        case 1:
                            if (activeUnit.armor >= 0) {
                                bonus = itemStats[activeUnit.armor].weight & 255;
                            }
                            break;
                        case 2:
                            if (activeUnit.weapon >= 0) {
                                bonus = itemStats[activeUnit.weapon].weight & 255;
                            }
                            break;
                        default:
                            break;
                    }

                    int size = tileMap.path.size();
                    // Derives the next wait from the wait time, the path length and the slot bonus.
                    // For example, wait time 40, three path entries and a bonus of 5 give 40 +
                    // 30 + 5 = 75.
                    activeUnit.nextWaitTime = activeUnit.waitTime + size * 10 + bonus;
                    // Starts `unitPanelX` sliding toward -36 at 8 pixels per frame.
                    unitPanelSpeed = -8;
                    if (SlotGame.currentLevel == 22) {
                        if (currentStage == 0 && activeUnit.tutorialStep == 0) {
                            showEventMessage(6, 16);
                        }

                        if (currentStage < 2) {
                            tutorialMarker.visible = false;
                        }
                    }
                } else {
                    // Turns a path command into a four-frame step and a facing. Directions count
                    // clockwise from 0 for up, so right is 2, down is 4 and left is 6.
                    switch (command) {
                        case 0:
                            offsetX = -4;
                            activeUnit.facing = 6;
                            break;
                        case 1:
                            offsetX = 4;
                            activeUnit.facing = 2;
                            break;
                        case 2:
                            offsetY = -4;
                            activeUnit.facing = 0;
                            break;
                        case 3:
                            offsetY = 4;
                            activeUnit.facing = 4;
                            break;
                        default:
                            break;
                    }

                    setUnitAnimation(activeUnit, 9);
                }
            }
        }

        // Input and per-state movement run only between steps; while a step is in progress the
        // queued offsets are simply applied.
        if (!stepping) {
            if (state == 8) {
                int x = cameraX + 8;
                int y = cameraY + 8;
                // In state 8 the defence preview is recomputed every frame for the tile centre
                // under the cursor, which is why 8 is added to each axis.
                hitChance = calcHitChance(activeUnit, x, y, actionIndex);
                doubleHitChance = activeUnit.level;
            }

            input:
            {
                // Input is accepted only while no committed action is pending, and either the
                // party is walking in state 0 or the active unit's `friendly` and `charmed` differ.
                if (!inputLocked && (state == 0 || activeUnit.friendly && !activeUnit.charmed || !activeUnit.friendly && activeUnit.charmed)) {
                    if (!dialogOpen) {
                        if ((keyBits & 32) != 0 && !stepping) {
                            // Clears the bits returned by `keyMask(0, 8)` from the key mask so
                            // that a single press confirms only once.
                            keyBits &= ~keyMask(0, 8);
                            if (state == 3) {
                                if (commandIcons[selectedCommand].animation < 27 || commandIcons[selectedCommand].animation > 29) {
                                    // The left icon triggers action 2, the right icon action 4 and
                                    // the top icon action 3.
                                    switch (selectedCommand) {
                                        case 0:
                                            orderMarkerShown = false;
                                            handleAction((byte) 2);
                                            break;
                                        case 1:
                                            handleAction((byte) 4);
                                            break;
                                        case 2:
                                            handleAction((byte) 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (state == 6) {
                                // In state 6 a confirm commits only after `actionReady` is set.
                                // With action index 18 the target's position is recorded as the
                                // destination for the ranged branch below.
                                if (actionReady) {
                                    handleAction((byte) 7);
                                    inputLocked = true;
                                    orderMarkerShown = false;
                                    if (actionIndex == 18) {
                                        destX = target.posX;
                                        destY = target.posY;
                                    }
                                }
                            } else if (state == 8) {
                                // During stage 2 of level 22 only the tile at (464,192) may be
                                // confirmed; at any other position `break input` leaves the input
                                // block with nothing done.
                                if (SlotGame.currentLevel == 22 && currentStage == 2) {
                                    if (cameraX != 464 || cameraY != 192) {
                                        break input;
                                    }

                                    tutorialMarker.visible = false;
                                }

                                // Turns the unit toward the chosen tile, keeps that tile as the
                                // destination, and glides the camera back to the unit at 16 pixels
                                // per frame.
                                int dx = cameraX - activeUnit.posX;
                                int dy = cameraY - activeUnit.posY;
                                setFacing(activeUnit, dx, dy);
                                destX = cameraX;
                                destY = cameraY;
                                actionIcon.setAnimation(0);
                                setCursor(activeUnit.posX, activeUnit.posY, 16);
                                unitPanelSpeed = -8;
                                hasMoved = true;
                                inputLocked = true;
                                orderMarkerShown = false;
                            } else if (state == 14 || state == 15) {
                                actionReady = false;
                                // States 14 and 15 commit through the unit's timer rather than
                                // through `handleAction`.
                                activeUnit.setAnimation(50);
                                inputLocked = true;
                                orderMarkerShown = false;
                                if (SlotGame.soundOn) {
                                    SoundPlayer.play(25, 1);
                                }

                                if (state == 14) {
                                    // Places the bonus sprite on the target and records its tile.
                                    // For example, a target at (96,48) puts the sprite at
                                    // (104,60), which is tile (6,3) after shifting each axis right
                                    // by 4.
                                    bonusSprite.setPosition(target.posX + 8, target.posY + 16 - 4);
                                    bonusTileX = (short) (bonusSprite.posX >> 4);
                                    bonusTileY = (short) (bonusSprite.posY >> 4);
                                    bonusSprite.setAnimation(0);
                                    bonusSprite.visible = true;
                                } else if (state == 15) {
                                    setCursor(activeUnit.posX, activeUnit.posY, 16);
                                }

                                unitPanelSpeed = -8;
                                targetPanelSpeed = 8;
                                hasMoved = true;
                            } else if (state == 17) {
                                state = 18;
                                setCursor(activeUnit.posX, activeUnit.posY, 16);
                            } else {
                                handleAction((byte) 0);
                            }
                        } else if ((keyBits & 2048) != 0 && (SlotGame.currentLevel != 22 || SlotGame.currentLevel == 22 && currentStage > 2)) {
                            // Backing out of states 6, 8, 14 or 15 first drops `state` to 5 before
                            // the handler runs.
                            if (state == 3) {
                                handleAction((byte) 1);
                            } else if (state == 6) {
                                state = 5;
                                handleAction((byte) 6);
                            } else if (state == 8) {
                                state = 5;
                                handleAction((byte) 6);
                            } else if (state == 14) {
                                state = 5;
                                handleAction((byte) 12);
                            } else if (state == 15) {
                                state = 5;
                                handleAction((byte) 12);
                            } else {
                                if (state == 16) {
                                    handleAction((byte) 13);
                                }

                                keyBits &= ~keyMask(-7, 0);
                            }
                        } else {
                            // Directional bits move the cursor only in the free-moving states 0,
                            // 1, 8 and 16; in the menu states, left and right cycle choices
                            // instead.
                            if ((keyBits & 1) != 0 && (state == 1 || state == 0 || state == 8 || state == 16)) {
                                offsetY = -4;
                            }

                            if ((keyBits & 4) != 0 && (state == 1 || state == 0 || state == 8 || state == 16)) {
                                offsetY = 4;
                            }

                            if ((keyBits & 8) != 0) {
                                if (state != 1 && state != 0 && state != 8 && state != 16) {
                                    // Left in the command menu cycles the icon backward; in the
                                    // targeting states it moves the selection and clears
                                    // `actionReady`, so the new choice must be confirmed again.
                                    if (state == 3) {
                                        cycleCommand(false);
                                        keyBits &= ~keyMask(0, 2);
                                    } else if (state == 6 || state == 14 || state == 15) {
                                        keyBits &= ~keyMask(0, 2);
                                        actionReady = false;
                                        if (state == 14) {
                                            moveSelection(false, true);
                                        } else {
                                            moveSelection(false, false);
                                        }
                                    }
                                } else {
                                    offsetX = -4;
                                }
                            }

                            if ((keyBits & 16) != 0) {
                                if (state != 1 && state != 0 && state != 8 && state != 16) {
                                    if (state == 3) {
                                        cycleCommand(true);
                                        keyBits &= ~keyMask(0, 5);
                                    } else if (state == 6 || state == 14 || state == 15) {
                                        keyBits &= ~keyMask(0, 5);
                                        actionReady = false;
                                        if (state == 14) {
                                            moveSelection(true, true);
                                        } else {
                                            moveSelection(true, false);
                                        }
                                    }
                                } else {
                                    offsetX = 4;
                                }
                            }

                            // Toggles `hudHidden` and slides all three panels together: opening
                            // moves them toward -36, 32 and -22, and reversing moves them back
                            // toward 0. `targetPanelX` only retracts here if `targetPanelShown` is set.
                            if ((keyBits & 64) != 0 && state > 0) {
                                keyBits &= ~keyMask(48, 0);
                                if (!hudHidden) {
                                    unitPanelSpeed = -8;
                                    targetPanelSpeed = 8;
                                    orderStripSpeed = -8;
                                } else {
                                    unitPanelSpeed = 8;
                                    if (targetPanelShown) {
                                        targetPanelSpeed = -8;
                                    }

                                    orderStripSpeed = 8;
                                }

                                hudHidden = !hudHidden;
                                if (hudHidden) {
                                    orderMarkerShown = false;
                                }
                            }

                            // Diagonal bits are tested last, so they override any single-axis
                            // offsets set above; when several bits are held, the last matching
                            // test wins.
                            if (state == 1 || state == 0 || state == 8 || state == 16) {
                                if ((keyBits & 128) != 0) {
                                    offsetX = -4;
                                    offsetY = -4;
                                }

                                if ((keyBits & 256) != 0) {
                                    offsetX = 4;
                                    offsetY = -4;
                                }

                                if ((keyBits & 512) != 0) {
                                    offsetX = -4;
                                    offsetY = 4;
                                }

                                if ((keyBits & 1024) != 0) {
                                    offsetX = 4;
                                    offsetY = 4;
                                }
                            }
                        }
                    }
                }
            }

            // In state 0 the whole party walks: the leader steps one tile if the destination is
            // passable, and each follower steps toward the unit ahead of it.
            if (state == 0) {
                Unit unit = friendlyUnits[0];
                int dx = 0;
                int dy = 0;
                if (offsetX < 0) {
                    dx = -16;
                } else if (offsetX > 0) {
                    dx = 16;
                }

                if (offsetY < 0) {
                    dy = -16;
                } else if (offsetY > 0) {
                    dy = 16;
                }

                if (dx == 0 && dy == 0) {
                    // With no step requested, only units of type 9 or higher are switched back to
                    // the idle animation.
                    if (unit.animation >= 9) {
                        setUnitAnimation(unit, 0);
                    }
                } else {
                    int nextX = unit.posX + dx;
                    int nextY = unit.posY + dy;
                    int col = nextX >> 4;
                    int row = nextY >> 4;
                    byte occupant = -1;
                    int terrain;
                    // Cells on the outer ring of the map, or beyond it, count as terrain 1, which
                    // none of the checks below accepts, so the border always blocks.
                    if (col > 0 && col < mapWidth - 1 && row > 0 && row < mapHeight - 1) {
                        int index = row * mapWidth + col;
                        terrain = tileMap.tileAt(index);
                        occupant = tiles[index];
                    } else {
                        terrain = 1;
                    }

                    boolean canStep = false;
                    // A step needs an empty tile (negative occupant). `terrain` holds the terrain code
                    // the unit stands on, and moving directly between terrains 0, 3 and 5 is
                    // refused, while terrain 4 is always enterable. From terrain 3, for example,
                    // terrain 0 is blocked, but stepping onto 4 first allows 0 next.
                    if (occupant < 0) {
                        if (terrain == 0) {
                            if (unit.terrain != 3 && unit.terrain != 5) {
                                canStep = true;
                            }
                        } else if (terrain == 3) {
                            if (unit.terrain != 0 && unit.terrain != 5) {
                                canStep = true;
                            }
                        } else if (terrain == 5) {
                            if (unit.terrain != 0 && unit.terrain != 3) {
                                canStep = true;
                            }
                        } else if (terrain == 4) {
                            canStep = true;
                        }
                    }

                    // a diagonal step is blocked by an occupied neighbour on either axis
                    if (dx != 0 && dy != 0) {
                        // Checks the two orthogonal neighbours of the current tile; moving
                        // up-right, for example, fails if the tile to the right or the tile above
                        // holds a unit.
                        int unitCol = unit.posX >> 4;
                        int unitRow = unit.posY >> 4;
                        if (dx < 0) {
                            int index = unitRow * mapWidth + unitCol - 1;
                            if (tiles[index] >= 0) {
                                canStep = false;
                            }
                        } else if (dx > 0) {
                            int index = unitRow * mapWidth + unitCol + 1;
                            if (tiles[index] >= 0) {
                                canStep = false;
                            }
                        }

                        if (dy < 0) {
                            int index = (unitRow - 1) * mapWidth + unitCol;
                            if (tiles[index] >= 0) {
                                canStep = false;
                            }
                        } else if (dy > 0) {
                            int index = (unitRow + 1) * mapWidth + unitCol;
                            if (tiles[index] >= 0) {
                                canStep = false;
                            }
                        }
                    }

                    // A blocked step zeroes the offsets, so no step starts this frame and the
                    // leader goes idle.
                    if (!canStep) {
                        offsetX = 0;
                        offsetY = 0;
                        setUnitAnimation(unit, 0);
                    } else {
                        // Records the entered terrain for the next passability check.
                        unit.terrain = (byte) terrain;
                        // Derives one of eight facings from the offset signs, counting clockwise
                        // from 0 for up to 7 for up-left.
                        if (offsetX == 0 && offsetY < 0) {
                            unit.facing = 0;
                        } else if (offsetX > 0 && offsetY < 0) {
                            unit.facing = 1;
                        } else if (offsetX > 0 && offsetY == 0) {
                            unit.facing = 2;
                        } else if (offsetX > 0 && offsetY > 0) {
                            unit.facing = 3;
                        } else if (offsetX == 0 && offsetY > 0) {
                            unit.facing = 4;
                        } else if (offsetX < 0 && offsetY > 0) {
                            unit.facing = 5;
                        } else if (offsetX < 0 && offsetY == 0) {
                            unit.facing = 6;
                        } else if (offsetX < 0 && offsetY < 0) {
                            unit.facing = 7;
                        }

                        setUnitAnimation(unit, 9);
                    }
                }

                // The leader's velocity is stored per unit and added to every party member's
                // position later in the frame, once ticking is done.
                unit.cellX = offsetX;
                unit.cellY = offsetY;

                // each follower steps toward the unit ahead of it
                for (int i = 1; i < playerCount; ++i) {
                    Unit follower = friendlyUnits[i];
                    follower.cellX = 0;
                    follower.cellY = 0;
                    // A follower moves only when the unit directly ahead of it moves, heading 4
                    // pixels per frame on each axis toward it. For example, a follower at (48,32)
                    // behind a moving leader at (64,32) gets (4,0) and faces 2.
                    if (unit.cellX != 0 || unit.cellY != 0) {
                        if (follower.posX < unit.posX) {
                            follower.cellX = 4;
                        } else if (follower.posX > unit.posX) {
                            follower.cellX = -4;
                        }

                        if (follower.posY < unit.posY) {
                            follower.cellY = 4;
                        } else if (follower.posY > unit.posY) {
                            follower.cellY = -4;
                        }
                    }

                    int anim = 0;
                    if (follower.cellX != 0 || follower.cellY != 0) {
                        anim = 9;
                    }

                    if (follower.cellX == 0 && follower.cellY < 0) {
                        follower.facing = 0;
                    } else if (follower.cellX > 0 && follower.cellY < 0) {
                        follower.facing = 1;
                    } else if (follower.cellX > 0 && follower.cellY == 0) {
                        follower.facing = 2;
                    } else if (follower.cellX > 0 && follower.cellY > 0) {
                        follower.facing = 3;
                    } else if (follower.cellX == 0 && follower.cellY > 0) {
                        follower.facing = 4;
                    } else if (follower.cellX < 0 && follower.cellY > 0) {
                        follower.facing = 5;
                    } else if (follower.cellX < 0 && follower.cellY == 0) {
                        follower.facing = 6;
                    } else if (follower.cellX < 0 && follower.cellY < 0) {
                        follower.facing = 7;
                    }

                    if (follower.animation >= 9 || anim >= 9) {
                        setUnitAnimation(follower, anim);
                    }

                    // The follower becomes the unit ahead for the next one, so the party trails as
                    // a chain.
                    unit = follower;
                }
            } else if (state == 1 || state == 8) {
                int dx = 0;
                int dy = 0;
                if (offsetX < 0) {
                    dx = -16;
                } else if (offsetX > 0) {
                    dx = 16;
                }

                if (offsetY < 0) {
                    dy = -16;
                } else if (offsetY > 0) {
                    dy = 16;
                }

                int nextX = cameraX + dx;
                int nextY = cameraY + dy;
                // In the cursor states 1 and 8 a move whose destination `tileMap.isInside` rejects
                // is cancelled before the step starts.
                if (!tileMap.isInside(nextX, nextY)) {
                    offsetX = 0;
                    offsetY = 0;
                }
            }

            // In states 6 and 8 the attack resolves on a particular frame of the active unit's
            // action animation, so the hit is timed by `activeUnit.action` rather than by input.
            if (state == 6 || state == 8) {
                int type;
                // Types 29 to 33 hand off to action 8 on animation frame 2, except when the action
                // index is 18, which uses the ranged branch.
                if ((type = activeUnit.animation) >= 29 && type <= 33 && actionIndex != 18) {
                    if (activeUnit.frame == 2) {
                        handleAction((byte) 8);
                    }
                } else if (type >= 42 && type <= 44) {
                    int frame = activeUnit.frame;
                    boolean landing = false;
                    // For types 42 to 44, `landing` marks the landing frame. Sets 4, 5 and 8 land
                    // on frame 4. Otherwise set 0 or less lands on frame 6, and set
                    // 7 or more on frame 8, each one frame earlier when facing down (direction 4).
                    if (activeUnit.spriteSet != 4 && activeUnit.spriteSet != 5 && activeUnit.spriteSet != 8 || frame != 4) {
                        if (activeUnit.spriteSet <= 0) {
                            if (activeUnit.facing != 4 && frame == 6 || activeUnit.facing == 4 && frame == 5) {
                                landing = true;
                            }
                        } else if (activeUnit.spriteSet >= 7 && (activeUnit.facing != 4 && frame == 8 || activeUnit.facing == 4 && frame == 9)) {
                            landing = true;
                        }
                    } else {
                        landing = true;
                    }

                    if (landing) {
                        if (SlotGame.soundOn) {
                            // Action indices below 25 play sound 24 and the rest play sound 23.
                            if (actionIndex < 25) {
                                SoundPlayer.play(24, 1);
                            } else {
                                SoundPlayer.play(23, 1);
                            }
                        }

                        if (activeUnit.spriteSet == 8) {
                            // area spell: hit every living unit next to the caster
                            int col = activeUnit.posX >> 4;
                            int row = activeUnit.posY >> 4;

                            for (int side = 0; side < 4; ++side) {
                                int stepCol = 0;
                                int stepRow = 0;
                                switch (side) {
                                    case 0:
                                        stepRow = -1;
                                        break;
                                    case 1:
                                        stepCol = 1;
                                        break;
                                    case 2:
                                        stepRow = 1;
                                        break;
                                    case 3:
                                        stepCol = -1;
                                        break;
                                    default:
                                        break;
                                }

                                Unit neighbour = null;
                                byte occupant;
                                // Occupant codes 0 to 3 index friendly units and 4 to 29 index
                                // hostile units after subtracting 4, so occupant 6 is hostile unit
                                // 2. Negative codes mean an empty tile.
                                if ((occupant = tiles[(row + stepRow) * mapWidth + (col + stepCol)]) >= 0 && occupant < 30) {
                                    if (occupant >= 0 && occupant < 4) {
                                        neighbour = friendlyUnits[occupant];
                                    } else if (occupant >= 4 && occupant < 30) {
                                        neighbour = hostileUnits[occupant - 4];
                                    }

                                    if (neighbour.durability > 0) {
                                        // Each living neighbour becomes `target` in turn, so after
                                        // the loop `target` is the last unit hit, and that unit is
                                        // used for the particle burst below.
                                        target = neighbour;
                                        int damage = calcDamage(activeUnit, target, actionIndex, true);
                                        target.takeHit(damage, activeUnit.posX, activeUnit.posY);
                                    }
                                }
                            }
                        } else {
                            int damage = calcDamage(activeUnit, target, actionIndex, true);
                            target.takeHit(damage, activeUnit.posX, activeUnit.posY);
                        }

                        state = 12;
                        int px = target.posX + 8;
                        int py = target.posY;

                        // Spawns the burst twice, with eight velocity-and-sprite combinations each
                        // time.
                        for (int n = 0; n < 2; ++n) {
                            Effects.spawn(px, py, 0, -2, 0, -2, 4, 8, 3);
                            Effects.spawn(px, py, 0, -2, 0, -2, 4, 8, 4);
                            Effects.spawn(px, py, 0, 2, 0, -2, 4, 8, 3);
                            Effects.spawn(px, py, 0, 2, 0, -2, 4, 8, 4);
                            Effects.spawn(px, py, 0, -2, 0, 2, 4, 8, 3);
                            Effects.spawn(px, py, 0, -2, 0, 2, 4, 8, 4);
                            Effects.spawn(px, py, 0, 2, 0, 2, 4, 8, 3);
                            Effects.spawn(px, py, 0, 2, 0, 2, 4, 8, 4);
                        }

                        ++activeUnit.attackGrowth;
                    }
                } else if (type >= 45 && type <= 49 || actionIndex == 18 && type >= 29 && type <= 33) {
                    if (actionIndex != 18 && activeUnit.frame == 5 || actionIndex == 18 && activeUnit.frame == 2) {
                        if (actionIndex != 18) {
                            --activeUnit.charges;
                        }

                        int fromX = activeUnit.posX;
                        int fromY = activeUnit.posY;
                        int toX = destX + 8;
                        int toY = destY + 8;
                        int fromCost = tileMap.terrainAt(fromX, fromY);
                        int toCost = tileMap.terrainAt(toX, toY);
                        // Outside the scripted opening chapters of level 22 the destination goes
                        // through `rollAimPoint`, and the +8 centring is dropped from the end
                        // point.
                        if (SlotGame.currentLevel != 22 || currentStage >= 3) {
                            rollAimPoint(fromX, fromY, toX, toY, fromCost, toCost);
                            toX = destX;
                            toY = destY;
                        }

                        effectKind = 5;
                        startFlight(fromX, fromY, toX, toY);

                        // trace the shot until it leaves the map, hits a wall or reaches the target
                        int pathX = effectX;
                        int pathY = effectY;
                        int vx = stepX;
                        int vy = stepY;
                        // The trace stops when it leaves the map or enters a tile whose cell type
                        // is 1. Because the tile is recorded before the wall test, the wall tile
                        // itself becomes the impact tile, whereas a shot leaving the map keeps the
                        // last tile inside it.
                        do {
                            pathX += vx;
                            pathY += vy;
                            int px = pathX >> 10;
                            int py = pathY >> 10;
                            if (!tileMap.isInside(px, py)) {
                                break;
                            }

                            int col = px >> 4;
                            int row = py >> 4;
                            if (col != tileX || row != tileY) {
                                tileX = col;
                                tileY = row;
                                if (tileMap.cellAt(col, row) == 1) {
                                    break;
                                }
                            }

                            if (startX > destX && pathX < destX) {
                                pathX = destX;
                                vx = 0;
                            } else if (startX < destX && pathX > destX) {
                                pathX = destX;
                                vx = 0;
                            }

                            if (startY > destY && pathY < destY) {
                                pathY = destY;
                                vy = 0;
                            } else if (startY < destY && pathY > destY) {
                                pathY = destY;
                                vy = 0;
                            }
                        } while (pathX != destX || pathY != destY);

                        // Snaps the destination to the top-left pixel of the impact tile, so the
                        // real shot lands where the trace stopped rather than where the cursor
                        // was.
                        destX = tileX << 4;
                        destY = tileY << 4;
                        int info;
                        // Unpacks a signed hand offset from the top byte and a vertical offset
                        // from the next byte. For side 2 the horizontal offset is mirrored using
                        // the byte at bits 8 to 15: an offset of 3 with that byte at 10 becomes
                        // -14.
                        int handX = ((info = activeUnit.getAnchor(activeUnit.animation, activeUnit.frame)) & ~0xffffff) >> 24;
                        byte handY = (byte) (info >> 16 & 0xff);
                        if (activeUnit.transform == 2) {
                            handX = (byte) (-handX - (byte) (info >> 8 & 0xff) - 1);
                        }

                        int shotX = activeUnit.posX + handX + 8;
                        int shotY = activeUnit.posY + handY + 16;
                        startFlight(shotX, shotY, destX + 8, destY + 8);
                        bounceOffset = 0;
                        cameraX = shotX;
                        cameraY = shotY;
                        // Switches to state 7, where the projectile advances each frame and the
                        // camera follows it because `cameraFollows` is set.
                        state = 7;
                        flightActive = true;
                        cameraFollows = true;
                        actionReady = false;
                        tileMap.centerOn(cameraX, cameraY);
                        tileMap.update();
                        tileMap.refresh();
                        if (SlotGame.soundOn) {
                            SoundPlayer.play(23, 1);
                        }
                    }
                }
            }

            // Any requested offset starts a four-frame step. Only steps started while replaying a
            // path in state 2 set `pathShown`.
            if (!stepping && (offsetX != 0 || offsetY != 0)) {
                stepFrame = 0;
                stepping = true;
                if (state == 2) {
                    pathShown = true;
                    pathBuilt = false;
                } else {
                    pathShown = false;
                }
            }

            // When the cursor rests on an open tile in state 1 and the timer has passed, the path
            // is rebuilt. Resting on the unit itself queues just the end marker, and the next wait
            // falls back to the bare wait time; otherwise each path entry adds 10, so three entries
            // on a wait of 40 give 70.
            if (state == 1 && !stepping && !pathBuilt && tileMap.canMoveTo(cameraX, cameraY) && SlotGame.currentMillis() > nextEventTime) {
                if (cameraX == activeUnit.posX && cameraY == activeUnit.posY) {
                    commandQueue[23] = -1;
                    pathShown = false;
                    pathBuilt = false;
                    activeUnit.nextWaitTime = activeUnit.waitTime;
                } else {
                    buildPath(cameraX, cameraY);
                    pathBuilt = true;
                    int size = tileMap.path.size();
                    activeUnit.nextWaitTime = activeUnit.waitTime + size * 10;
                }
            }

            if (state == 1) {
                // With the cursor at rest, a living unit under it that differs from the current
                // target becomes the target and the info panel opens. With `hasMoved` false it
                // swings back closed after fully opening.
                if (!stepping && !cursorGliding) {
                    byte occupant = tiles[(cameraY >> 4) * mapWidth + (cameraX >> 4)];
                    Unit hovered = null;
                    if (occupant >= 0 && occupant < 4) {
                        hovered = friendlyUnits[occupant];
                    } else if (occupant >= 4 && occupant < 30) {
                        hovered = hostileUnits[occupant - 4];
                    }

                    if (hovered != null && (target == null || !target.equals(hovered)) && hovered.durability > 0) {
                        targetPanelSpeed = 8;
                        hasMoved = false;
                        targetPanelShown = true;
                        target = hovered;
                    }
                } else {
                    // While the cursor moves or glides, the panel is sent open with `hasMoved`
                    // set, so on reaching 32 it stays and the state-1 target is cleared.
                    targetPanelSpeed = 8;
                    hasMoved = true;
                    targetPanelShown = true;
                }
            }
        }

        if (stepping) {
            cameraX += offsetX;
            cameraY += offsetY;
            // Four frames of 4 pixels make one 16-pixel tile; the finishing frame raises
            // `stepDone` for the next frame's path and trigger handling.
            if (++stepFrame == 4) {
                offsetX = 0;
                offsetY = 0;
                stepping = false;
                stepDone = true;
                pathBuilt = false;
            } else {
                stepDone = false;
            }
        }

        // In state 16 the active unit rides on the cursor. When moving right or down, the leading
        // edge 16 pixels ahead is checked, and a move off the map is undone at once.
        if (state == 16) {
            activeUnit.posX = cameraX;
            activeUnit.posY = cameraY;
            int checkX = cameraX;
            int checkY = cameraY;
            if (offsetX > 0) {
                checkX += 16;
            }

            if (offsetY > 0) {
                checkY += 16;
            }

            if (!tileMap.isInside(checkX, checkY)) {
                cameraX -= offsetX;
                cameraY -= offsetY;
                offsetX = 0;
                offsetY = 0;
            }

            int col = cameraX >> 4;
            int row = cameraY >> 4;
            if (offsetX > 0) {
                ++col;
            }

            if (offsetY > 0) {
                ++row;
            }

            int index = row * mapWidth + col;
            // The unit is drawn only while the tile at its leading edge is marked solid.
            if (tileMap.startArea[index]) {
                activeUnit.visible = true;
            } else {
                activeUnit.visible = false;
            }
        }

        if (cursorGliding) {
            // glide the cursor toward its destination, snapping when close
            pathShown = false;
            int x = cameraX;
            int y = cameraY;
            int dx = x - cursorX;
            int dy = y - cursorY;
            byte speed = cursorSpeed;

            // Snaps an axis when it is closer than one step of `cursorSpeed`, then steps the other
            // axis. With speed 16, x goes from 100 to 84 to 68, then snaps to 64. Arrival on both
            // axes fires action 5.
            if (dx > -speed && dx < speed) {
                cameraX = cursorX;
                x = cursorX;
            }

            if (dy > -speed && dy < speed) {
                cameraY = cursorY;
                y = cursorY;
            }

            if (x < cursorX) {
                cameraX += cursorSpeed;
            } else if (x > cursorX) {
                cameraX -= cursorSpeed;
            }

            if (y < cursorY) {
                cameraY += cursorSpeed;
            } else if (y > cursorY) {
                cameraY -= cursorSpeed;
            }

            if (x == cursorX && y == cursorY) {
                handleAction((byte) 5);
            }
        }

        if (hudShown) {
            boolean anyFinished = false;
            boolean allFinished = true;

            for (int i = 0; i < turnOrder.length; ++i) {
                Unit unit;
                // `slideStepY` drives `slideY` each frame, clamped between -33 and 0, and either
                // end re-arranges the slots. A unit out of durability at -33 also stops the loop,
                // so later units wait a frame.
                if ((unit = turnOrder[i]).slideStepY != 0) {
                    unit.slideY += unit.slideStepY;
                    if (unit.slideY <= -33) {
                        unit.slideY = -33;
                        unit.slideStepY = 0;
                        if (unit.durability <= 0) {
                            arrangeSlots(i, true, true);
                            break;
                        }
                        arrangeSlots(i, true, true);
                    } else if (unit.slideY >= 0) {
                        unit.slideY = 0;
                        arrangeSlots(i, true, false);
                        unit.slideStepY = 0;
                    }
                }

                if (unit.slideTargetX != -1) {
                    // `slideX` moves 8 per frame toward `slideTargetX` and resets to 0 on arrival; -1
                    // means no movement is pending. For example, a `slideTargetX` of 20 is reached via
                    // 8, 16 and 24.
                    if (unit.slideX <= unit.slideTargetX) {
                        unit.slideX += 8;
                        if (unit.slideX >= unit.slideTargetX) {
                            unit.slideTargetX = -1;
                            unit.slideX = 0;
                            anyFinished = true;
                        } else {
                            allFinished = false;
                        }
                    } else if (unit.slideX >= unit.slideTargetX) {
                        unit.slideX -= 8;
                        if (unit.slideX <= unit.slideTargetX) {
                            unit.slideTargetX = -1;
                            unit.slideX = 0;
                            anyFinished = true;
                        } else {
                            allFinished = false;
                        }
                    }
                }
            }

            // The slots are re-arranged once, only on a frame where some movement finished and
            // none is still running.
            if (anyFinished && allFinished) {
                arrangeSlots(-1, false, false);
            }
        }

        if (hudShown) {
            orderStripY += orderStripSpeed;
            if (orderStripY <= -22) {
                orderStripSpeed = 0;
            } else if (orderStripY >= 0) {
                orderStripY = 0;
                orderStripSpeed = 0;
            }

            // While `hudHidden` is set, an opening slide of `unitPanelX` is cancelled, leaving that
            // panel where it is.
            if (hudHidden && unitPanelSpeed > 0) {
                unitPanelSpeed = 0;
            }

            if (unitPanelSpeed != 0) {
                unitPanelX += unitPanelSpeed;
                if (unitPanelX <= -36) {
                    unitPanelX = -36;
                    unitPanelSpeed = 0;
                } else if (unitPanelX >= 0) {
                    unitPanelSpeed = 0;
                    unitPanelX = 0;
                    // `unitPanelX` returning to 0 sets `orderMarkerShown`, except in state 16.
                    if (state != 16) {
                        orderMarkerShown = true;
                    }
                }
            }

            if (targetPanelSpeed != 0) {
                targetPanelX += targetPanelSpeed;
                if (targetPanelX >= 32) {
                    targetPanelX = 32;
                    targetPanelSpeed = 0;
                    // When `targetPanelX` reaches 32 in states 1 or 6, with neither `hudHidden` nor
                    // `hasMoved` set, the panel is sent back down; otherwise it stays open and, in
                    // state 1, the target is cleared.
                    if (state != 6 && state != 1 || hudHidden || hasMoved) {
                        targetPanelShown = false;
                        if (state == 1) {
                            target = null;
                        }
                    } else {
                        targetPanelSpeed = -8;
                        targetPanelShown = true;
                    }
                } else if (targetPanelX <= 0) {
                    targetPanelX = 0;
                    targetPanelSpeed = 0;
                }
            }
        }

        if (state == 2) {
            activeUnit.posX = cameraX;
            activeUnit.posY = cameraY;
        } else if (state == 4) {
            // State 4 lasts until `phase` has counted up to 8, then returns to cursor state 1
            // and rebuilds the map.
            if (++phase >= 8) {
                state = 1;
                if (activeUnit.friendly && !activeUnit.charmed || !activeUnit.friendly && activeUnit.charmed) {
                    showTileMarks = true;
                }

                tileMap.refresh();
            }
        } else if (state == 7 && effectKind != 1 && effectKind != 2) {
            // advance the projectile, up to six steps per frame
            int steps = 6;
            // At most six substeps run per frame. A flight still in progress calls `updateAnimation`
            // once, on the fourth substep.
            while (--steps >= 0) {
                boolean arrived;
                if (stepX == 0 && stepY == 0) {
                    if (flightActive) {
                        handleImpact();
                        arrived = true;
                    } else {
                        arrived = false;
                    }
                } else {
                    effectX += stepX;
                    effectY += stepY;
                    if (effectKind == 5) {
                        if (++pulseCounter >= pulseLimit) {
                            // Moves a percentage of `bounceAmp` into `bounceOffset`. With an
                            // amplitude of 10000 and a rate of 512, 100 × 512 >> 10 = 50, giving
                            // 9950 and 50; after the limit the change is doubled and reversed.
                            int change = bounceAmp / 100 * pulseRate >> 10 << 1;
                            bounceAmp += change;
                            bounceOffset -= change;
                        } else {
                            int change = bounceAmp / 100 * pulseRate >> 10;
                            bounceAmp -= change;
                            bounceOffset += change;
                        }
                    }

                    // Clamps each axis to the destination once it is passed in the direction of
                    // travel, then stops that axis.
                    if (startX > destX && effectX < destX) {
                        effectX = destX;
                        stepX = 0;
                    } else if (startX < destX && effectX > destX) {
                        effectX = destX;
                        stepX = 0;
                    }

                    if (startY > destY && effectY < destY) {
                        effectY = destY;
                        stepY = 0;
                    } else if (startY < destY && effectY > destY) {
                        effectY = destY;
                        stepY = 0;
                    }

                    if (effectX == destX && effectY == destY) {
                        handleImpact();
                        arrived = true;
                    } else {
                        arrived = false;
                    }
                }

                if (!arrived) {
                    if (flightActive && steps == 3) {
                        updateAnimation();
                    }
                    continue;
                }

                // On arrival the flight ends and `followUpDelay` is raised; if it was 0 it drops back
                // to 0 below in this same frame, so the state-7 follow-up runs immediately.
                stepX = 0;
                stepY = 0;
                flightActive = false;
                followUpDelay++;
                // Types 34 to 39 keep their current animation on arrival; every other type
                // switches to animation 26.
                if (activeUnit.animation < 34 || activeUnit.animation > 39) {
                    setUnitAnimation(activeUnit, 26);
                }
                break;
            }

            // Converts the fixed-point position to pixels and offsets by 8, so the camera tracks
            // the projectile's centre.
            cameraX = (effectX >> 10) - 8;
            cameraY = (effectY >> 10) - 8;
        }

        // While an impact-type flight is active, particles spray at the destination every frame
        // until the state-7 follow-up ends it.
        if (flightActive && effectKind == 1) {
            int x = destX;
            int y = destY;
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 1);
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 2);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 1);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 2);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 1);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 2);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 1);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 2);
        } else if (flightActive && effectKind == 2) {
            int x = destX;
            int y = destY;
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 5);
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 6);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 5);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 6);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 5);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 6);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 5);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 6);
        }

        for (int i = playerCount; --i >= 0; ) {
            (friendlyUnits[i]).nextFrame();
        }

        if (impactSprite.visible) {
            impactSprite.nextFrame();
        }

        // Once `finished` is set, hostile ticking, scripts and follow-ups stop for good, though
        // friendly units and the cancel sprite still tick.
        if (finished) {
            return;
        }

        if (state > 0) {
            for (int i = hostileUnits.length; --i >= 0; ) {
                hostileUnits[i].nextFrame();
            }
        }

        if (state == 0) {
            // Applies the velocities set by the walking logic to every party member, but only
            // while the leader itself is moving.
            if (friendlyUnits[0].cellX != 0 || friendlyUnits[0].cellY != 0) {
                for (int i = playerCount; --i >= 0; ) {
                    friendlyUnits[i].posX += friendlyUnits[i].cellX;
                    friendlyUnits[i].posY += friendlyUnits[i].cellY;
                }
            }

            if (stepDone) {
                // run the script of a trigger the leader stepped on
                int col = friendlyUnits[0].posX >> 4;
                int row = friendlyUnits[0].posY >> 4;
                int trigger;
                if ((trigger = Triggers.indexAt(col, row)) >= 0 && Triggers.all[trigger].enabled) {
                    // A non-repeatable trigger is disabled before its script runs, so it fires
                    // only once even if the script takes several frames.
                    if (!Triggers.all[trigger].repeatable) {
                        Triggers.all[trigger].enabled = false;
                    }

                    Script.run(Triggers.all[trigger].scriptId);
                }
            }
        }

        if (cameraFollows) {
            tileMap.centerOn(cameraX, cameraY);
        }

        Script.tick(messageClosed);
        // A raised `messageClosed` is handled once: `shownMessage` picks a scripted transition, and
        // both `dialogOpen` and `messageClosed` are cleared.
        if (messageClosed) {
            dialogOpen = false;

            switch (shownMessage) {
                case -1:
                    switch (state) {
                        case 17:
                        case 19:
                            aiController.update(activeUnit);
                            break;
                        case 21:
                            state = 10;
                            hudShown = true;
                            followUpDelay = 1;
                            break;
                        case 22:
                            state = 16;
                            beginUnitTurn();
                            break;
                        default:
                            break;
                    }

                    break;
                case 1:
                    tutorialMarker.visible = true;
                    tutorialMarker.setAnimation(0);
                    break;
                case 2:
                    state = 18;
                    handleAction((byte) 5);
                    break;
                case 4:
                case 14:
                case 23:
                    state = 16;
                    beginUnitTurn();
                    countActive(true);
                    showTileMarks = false;
                    tileMap.refresh();
                    break;
                case 7:
                    beginUnitTurn();
                    break;
                case 9:
                    state = 23;
                    break;
                case 15:
                    tutorialMarker.setPosition(472, 416);
                    tutorialMarker.visible = true;
                    tutorialMarker.setAnimation(2);
                    beginUnitTurn();
                    break;
                case 16:
                    tutorialMarker.setPosition(504, 384);
                    tutorialMarker.visible = true;
                    tutorialMarker.setAnimation(2);
                    beginUnitTurn();
                    break;
                default:
                    break;
            }

            messageClosed = false;
        }

        // A `boostTurns` of 5 or more decays by 2 per frame, and the next wait follows the change in
        // wait time. If it drops from 40 to 35, for example, a next wait of 100 becomes 95.
        if (state != 0 && state != 17 && activeUnit.boostTurns >= 5) {
            activeUnit.boostTurns -= 2;
            activeUnit.nextWaitTime -= activeUnit.waitTime;
            activeUnit.computeWaitTime();
            activeUnit.nextWaitTime += activeUnit.waitTime;
        }

        // Runs the follow-up only on the frame where the countdown reaches exactly zero; a count
        // already at 0 does nothing.
        if (followUpDelay > 0 && --followUpDelay == 0) {
            switch (state) {
                case 0:
                    // Walking mode finishes the level once `stagesPlayed` reaches `stageCount` while
                    // `winCondition` is 1.
                    if (stagesPlayed >= stageCount && winCondition == 1) {
                        display.finishLevel(true);
                    }
                    break;
                case 6:
                    handleAction((byte) 7);
                    break;
                case 7:
                    // An impact flight is ended here by pinning the effect to the destination, 8
                    // pixels lower in fixed point, and raising `followUpDelay` so this case runs
                    // again next frame and takes the `handleAction(9)` path.
                    if (flightActive && (effectKind == 1 || effectKind == 2)) {
                        effectX = destX << 10;
                        effectY = (destY << 10) + 8192;
                        handleImpact();
                        flightActive = false;
                        followUpDelay++;
                        setUnitAnimation(activeUnit, 26);
                        break;
                    }

                    handleAction((byte) 9);
                    break;
                case 10:
                    // Level 22 may divert to a scripted scene in state 22 depending on the stage,
                    // characterId and tutorialStep, instead of starting the next unit's turn.
                    if (SlotGame.currentLevel == 22) {
                        if (currentStage == 0 && activeUnit.hostile && activeUnit.tutorialStep == 2) {
                            showEventMessage(7, 16);
                            state = 22;
                            break;
                        }

                        if (currentStage == 1 && activeUnit.characterId == 13 && activeUnit.tutorialStep == 1) {
                            showEventMessage(15, 16);
                            state = 22;
                            break;
                        }

                        if (currentStage == 1 && activeUnit.characterId == 13 && activeUnit.tutorialStep == 2) {
                            showEventMessage(16, 16);
                            state = 22;
                            break;
                        }

                        beginUnitTurn();
                        break;
                    }

                    beginUnitTurn();
                    break;
                case 12:
                    inputLocked = false;
                    // After an attack, `endUnitTurn` is called only if the target still has
                    // durability.
                    if (target.durability > 0) {
                        endUnitTurn();
                    }
                    break;
                case 14:
                    // Adds half the wait time to the next wait, for example +20 for a wait of 40.
                    activeUnit.nextWaitTime += activeUnit.waitTime >> 1;
                    inputLocked = false;
                    endUnitTurn();
                    break;
                case 15:
                    endUnitTurn();
                    break;
                case 17:
                    aiController.update(activeUnit);
                    break;
                case 19:
                    aiController.update(activeUnit);
                    break;
                case 20:
                    hudShown = true;
                    state = 10;
                    slideBars(false);
                    beginUnitTurn();
                    break;
                default:
                    break;
            }
        }

        if (finished) {
            return;
        }

        if (state == 0) {
            for (int i = playerCount; --i >= 0; ) {
                (friendlyUnits[i]).updateTile();
            }
        } else if (state != 17) {
            activeUnit.updateTile();
        }

        actionIcon.nextFrame();
        dialogHint.nextFrame();
        boltSprite.nextFrame();
        overlay.nextFrame();

        // The command icons animate only while the menu in state 3 is open.
        if (state == 3) {
            for (int i = 3; --i >= 0; ) {
                (commandIcons[i]).nextFrame();
            }
        }

        if (shaking) {
            shakeShifted = !shakeShifted;
        }

        Effects.step();

        if (!finished) {
            tileMap.update();
        }

        if (winRequested || winForced) {
            display.finishLevel(true);
            winRequested = false;
        }

        if (stageEndRequested) {
            resetParty();
            stageEndRequested = false;
        }

        // A fade in state 2 finishes the level once `itemsCollected` has reached `itemsToCollect`.
        if (winCondition == 2 && itemsCollected == itemsToCollect) {
            display.finishLevel(true);
        }

        // State 23 ends the battle only once `dialogOpen` is clear.
        if (state == 23 && !dialogOpen) {
            resetParty();
        }
    }

/*
 * Handles battle commands. handleAction takes a byte action code and, depending on the static
 * state value, confirms a move or a placement, undoes or cancels a move, launches a skill effect,
 * resolves a counterattack, or steps back to an earlier unit. Units are also recorded in the
 * row-major tiles grid, and swapTile keeps that grid in step with friendlyUnits and hostileUnits
 * when a unit moves or takes the active role. Most cases set the static state and flags such as
 * actionReady, inputLocked and cameraFollows, which later actions check, so the order of those assignments
 * within a case matters. pressKey and releaseKey keep keyBits as a set of bits built by keyMask.
 */
	private void handleAction(byte action) {
		switch (action) {
			case 0:
				switch (state) {
					case 1:
					case 11:
						// On level 22 a confirm is taken only on one tile per stage and unit
						// characterId (and gridY for characterId 1 in stage 1). Any other legal tile ends the
						// action, whether by break or return. Pixels shift right by 4, so 16
						// pixels make one tile: a cursor at 136,296 is tile 8,18.
						if (SlotGame.currentLevel == 22) {
							if (this.tileMap.canMoveTo(this.cameraX, this.cameraY)) {
								int col = this.cameraX;
								int row = this.cameraY;
								col >>= 4;
								row >>= 4;
								if (this.currentStage == 0) {
									if (col != 8) {
										break;
									}

									if (row != 18) {
										return;
									}
								} else if (this.currentStage == 1) {
									if (this.activeUnit.characterId == 4) {
										if (col != 25) {
											break;
										}
										if (row != 22) {
											return;
										}
									} else if (this.activeUnit.characterId == 1 && this.activeUnit.tutorialStep == 0) {
										if (col != 29) {
											break;
										}
										if (row != 25) {
											return;
										}
									} else if (this.activeUnit.characterId == 1 && this.activeUnit.tutorialStep == 1) {
										if (col != 31) {
											break;
										}
										if (row != 23) {
											return;
										}
									}
								} else if (this.currentStage == 2) {
									if (this.activeUnit.characterId == 4) {
										if (col != 35) {
											break;
										}
										if (row != 10) {
											return;
										}
									} else if (this.activeUnit.characterId == 1) {
										if (col != 36) {
											break;
										}
										if (row != 12) {
											return;
										}
									} else if (this.activeUnit.characterId == 5 && (
											col != 35 || row != 11)) {
										break;
									}
								}
							}
						}

						// An illegal square or the stepping flag snaps the cursor back to the unit
						// instead of confirming, and arms targetPanelSpeed at 8.
						if (this.stepping || !this.tileMap.canMoveTo(this.cameraX, this.cameraY)) {
							this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
							this.targetPanelSpeed = 8;
							this.hasMoved = true;
							this.inputLocked = true;
						} else if (this.pathBuilt || this.cameraX == this.activeUnit.turnStartX && this.cameraY == this.activeUnit.posY) {
							// Standing still with a unit that isn't hostile marks slot 23 with -1
							// and drops the planned path, so nothing is walked.
							if (!this.activeUnit.hostile && this.cameraX == this.activeUnit.turnStartX && this.cameraY == this.activeUnit.posY) {
								commandQueue[23] = -1;
								this.tileMap.path.removeAllElements();
							}

							state = 2;
							// The path replay starts on the next frame, with or without a cursor step before.
							this.stepDone = true;
							showTileMarks = false;
							this.tileMap.refresh();
							this.commandIndex = 23;
							this.actionReady = false;
							cameraFollows = false;
							this.cameraX = this.activeUnit.posX;
							this.cameraY = this.activeUnit.posY;
							this.cursorSprite.frame = 1;
							// The sound plays only when hostile and charmed are both false or
							// both true. Kind 0 draws 36 + randomRange(0, 3) and adds 4 when
							// ALT_VOICE gives 1 for its characterId, so a roll of 2 with flag 1 plays
							// 42.
							if (SlotGame.soundOn && commandQueue[23] != -1 && (!this.activeUnit.hostile && !this.activeUnit.charmed || this.activeUnit.hostile && this.activeUnit.charmed)) {
								byte b;
								if (this.activeUnit.type == 0) {
									b = Unit.ALT_VOICE[this.activeUnit.characterId];
									int soundId = 36 + randomRange(0, 3);
									if (b == 1) {
										soundId += 4;
									}

									SoundPlayer.play(soundId, 1);
									return;
								}

								b = soundIdsB[this.activeUnit.type];
								if (b >= 0) {
									SoundPlayer.play(b, 1);
								}
							}
						}
						break;
					// State 16 places units one at a time on the tile under the cursor.
					case 16: {
						int col = this.cameraX;
						int row = this.cameraY;
						col >>= 4;
						row >>= 4;
						if (SlotGame.currentLevel == 22) {
							if (this.currentStage == 0) {
								if (col != 6) {
									break;
								}

								if (row != 20) {
									return;
								}
							} else if (this.currentStage == 1) {
								if (this.placingIndex == 0) {
									if (col != 25 || row != 22) {
										break;
									}

									this.tutorialMarker.setPosition(424, 400);
								} else {
									if (col != 26 || row != 24) {
										break;
									}

									this.tutorialMarker.visible = false;
								}
							} else if (this.currentStage == 2) {
								if (this.placingIndex == 0) {
									if (col != 35 || row != 10) {
										break;
									}

									this.tutorialMarker.setPosition(568, 192);
								} else if (this.placingIndex == 3) {
									if (col != 35 || row != 11) {
										break;
									}

									this.tutorialMarker.setPosition(584, 208);
									showEventMessage(19, 16);
								} else if (this.placingIndex == 4) {
									if (col != 36 || row != 12) {
										break;
									}

									this.tutorialMarker.visible = false;
								}
							}
						}

						// Placement needs an empty square (-1) that moveMask allows; tile 6,20 on
						// a map 40 wide is index 806. Any other square ignores the confirm.
						int tileIndex = row * this.mapWidth + col;
						if (this.tiles[tileIndex] == -1 && this.tileMap.startArea[tileIndex]) {
							this.activeUnit.visible = true;
							this.activeUnit.posX = this.cameraX;
							this.activeUnit.posY = this.cameraY;
							int friendlyIndex = -1;

							// The unit's index in friendlyUnits is what swapTile receives; if the
							// unit isn't found, -1 is passed.
							for (int i = 0; i < this.friendlyUnits.length; i++) {
								if (this.activeUnit.equals(this.friendlyUnits[i])) {
									friendlyIndex = i;
									break;
								}
							}

							this.swapTile(this.activeUnit, friendlyIndex);
							this.canStepBack = true;
							this.checkNearObject(this.activeUnit, true);
							byte allPlaced = 0;

							// advance to the next living friendly unit
							do {
								this.placingIndex++;
								// placingIndex is compared with turnOrder.length before
								// indexing, so reaching the end exits with allPlaced set instead of
								// reading past the array.
								if (this.placingIndex == this.turnOrder.length) {
									allPlaced = 1;
									break;
								}
							} while (!this.turnOrder[this.placingIndex].friendly || this.turnOrder[this.placingIndex].durability <= 0);

							// Everyone has been placed and canStepBack is cleared. On level 22
							// stages 0, 1 and 3 start a script and switch to state 22, while
							// other stages begin the turn. Outside level 22 the controller
							// handles the last unit, and dialogOpen routes to state 22 instead of
							// beginUnitTurn.
							if (allPlaced != 0) {
								this.canStepBack = false;
								if (SlotGame.currentLevel == 22) {
									this.tutorialMarker.visible = false;
									if (this.currentStage == 0) {
										showEventMessage(4, 16);
										state = 22;
									} else if (this.currentStage == 1) {
										showEventMessage(14, 16);
										state = 22;
									} else if (this.currentStage == 3) {
										showEventMessage(23, 16);
										state = 22;
									} else {
										beginUnitTurn();
										countActive(true);
										showTileMarks = false;
										this.tileMap.refresh();
									}
									return;
								}

								countActive(true);
								showTileMarks = false;
								this.tileMap.refresh();
								this.aiController.update(this.activeUnit);
								if (this.dialogOpen) {
									state = 22;
								} else {
									beginUnitTurn();
								}
							} else {
								this.activeUnit = this.turnOrder[this.placingIndex];
							}
						}
						break;
					}
					default:
						break;
				}

				return;
		}

		switch (action) {
			case 1:
				// Action 1 undoes a move: the unit goes back to turnStartX, turnStartY with the
				// saved direction, and nextWaitTime is restored from waitTime.
				this.activeUnit.posX = this.activeUnit.turnStartX;
				this.activeUnit.posY = this.activeUnit.turnStartY;
				this.activeUnit.facing = this.savedFacing;
				this.activeUnit.nextWaitTime = this.activeUnit.waitTime;
				this.checkNearObject(this.activeUnit, false);
				this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
				// Clears the keyMask(-7, 0) bits from keyBits directly with a mask, without
				// going through releaseKey.
				this.keyBits &= ~keyMask(-7, 0);
				this.inputLocked = true;
				break;
			case 2:
				this.activeUnit.fortified = true;
				this.setUnitAnimation(this.activeUnit, 0);
				// Unlike action 0, this sound plays only when slot 23 is -1, meaning the unit was
				// confirmed without moving.
				if (SlotGame.soundOn && commandQueue[23] == -1 && (!this.activeUnit.hostile && !this.activeUnit.charmed || this.activeUnit.hostile && this.activeUnit.charmed)) {
					if (this.activeUnit.type == 0) {
						int flag = Unit.ALT_VOICE[this.activeUnit.characterId];
						int soundId = 36 + randomRange(0, 3);
						if (flag == 1) {
							soundId += 4;
						}

						SoundPlayer.play(soundId, 1);
					} else {
						byte soundId;
						if ((soundId = soundIdsB[this.activeUnit.type]) >= 0) {
							SoundPlayer.play(soundId, 1);
						}
					}
				}

				// The cursor is re-centred on the unit unless state is 19 after endUnitTurn.
				this.endUnitTurn();
				if (state != 19) {
					this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
				}
				break;
			case 3:
				this.selectAction(this.activeUnit.weapon);
				break;
			case 4:
				this.selectAction(this.activeUnit.armor);
				break;
			case 5:
				// Action 5 advances whatever step state names; states with no case here only hide
				// the cursor.
				cursorGliding = false;
				switch (state) {
					case 1:
						this.actionReady = true;
						this.inputLocked = false;
						break;
					case 3:
						state = 4;
						this.actionReady = true;
						showTileMarks = true;
						this.inputLocked = false;
						phase = 0;
						this.selectedCommand = 0;
						this.unitPanelSpeed = 8;
						break;
					case 5:
						state = 3;
						this.targetPanelShown = false;
						this.actionIcon.setAnimation(1);
						break;
					case 6:
					case 15:
						if (this.actionIcon.animation != 0) {
							this.actionReady = true;
							if (state == 6) {
								this.actionIcon.setAnimation(2);
							} else {
								this.actionIcon.setAnimation(7);
								if (this.activeUnit.animation == 50) {
									this.actionReady = false;
								}
							}

							// Aims at the centre of the target's 16-pixel square.
							// addFriendlyUnit's result becomes hitChance, and doubleHitChance takes
							// the unit's bonus only when that result is above zero, otherwise it
							// stays 0.
							int aimX = this.target.posX + 8;
							int aimY = this.target.posY + 8;
							this.hitChance = this.calcHitChance(this.activeUnit, aimX, aimY, actionIndex);
							this.doubleHitChance = 0;
							if (this.hitChance > 0) {
								this.doubleHitChance = this.activeUnit.level;
								break;
							} else {
								break;
							}
						} else {
							// With the icon on animation 0 nothing is resolved; blinkSprite is
							// shown at the target's centre instead.
							this.blinkSprite.setPosition(this.target.posX + 8, this.target.posY + 8);
							this.blinkSprite.setAnimation(0);
							this.blinkSprite.visible = true;
							break;
						}
					case 7:
						followUpDelay += 10;
						break;
					case 8:
						if (this.actionIcon.animation > 0) {
							this.inputLocked = false;
							this.actionReady = true;
							break;
						}

						this.setUnitAnimation(this.activeUnit, 45);
						break;
					case 9:
						state = 4;
						this.actionReady = true;
						// showTileMarks follows the unit's side: friendly with charmed false, or not
						// friendly with charmed true.
						if (this.activeUnit.friendly && !this.activeUnit.charmed || !this.activeUnit.friendly && this.activeUnit.charmed) {
							showTileMarks = true;
						} else {
							showTileMarks = false;
						}

						phase = 0;
						// Animations 13 and 16 advance to 14 or 17 first; any other animation goes
						// straight on to action 11.
						if (this.activeUnit.animation != 13 && this.activeUnit.animation != 16) {
							this.handleAction((byte) 11);
							break;
						}

						this.activeUnit.setAnimation(this.activeUnit.animation + 1);
						break;
					case 14:
						if (!this.activeUnit.hostile) {
							this.actionReady = true;
						}
						break;
					case 17:
						this.aiController.update(this.activeUnit);
						break;
					case 18:
						// Starting placement (state 16) on level 22 also starts the stage's
						// script and shows tutorialMarker at that stage's position, except in stage
						// 3, where it is hidden.
						if (SlotGame.currentLevel == 22) {
							this.tutorialMarker.setAnimation(2);
							this.tutorialMarker.visible = true;
							if (this.currentStage == 0) {
								showEventMessage(3, 16);
								this.tutorialMarker.setPosition(104, 336);
							} else if (this.currentStage == 1) {
								showEventMessage(13, 16);
								this.tutorialMarker.setPosition(408, 368);
							} else if (this.currentStage == 2) {
								showEventMessage(18, 16);
								this.tutorialMarker.setPosition(568, 176);
							} else if (this.currentStage == 3) {
								showEventMessage(22, 16);
								this.tutorialMarker.visible = false;
							}
						}

						// Resets the values placement starts from: offsets -23 and -32, speeds
						// (orderStripSpeed, unitPanelSpeed) at 8, and targetPanelX 32.
						this.slideBars(false);
						MapRenderer.reset(0);
						state = 16;
						this.actionReady = true;
						this.nextEventTime = SlotGame.currentMillis();
						countActive(true);
						showTileMarks = true;
						this.tileMap.refresh();
						this.actionIcon.setAnimation(6);
						this.unitPanelX = -32;
						this.orderStripY = -23;
						this.orderStripSpeed = 8;
						this.hudHidden = false;
						this.unitPanelX = -32;
						this.unitPanelSpeed = 8;
						this.targetPanelX = 32;
						this.targetPanelShown = false;
						this.hudShown = true;
						this.orderMarkerShown = false;
						break;
					case 19:
						this.aiController.update(this.activeUnit);
						break;
					case 20:
						this.aiController.update(this.activeUnit);
						followUpDelay = 10;
						break;
					default:
						break;
				}
				break;
			case 6:
			case 12:
				// Actions 6 and 12 cancel the same way; only 6 also sets animation 26 on the unit.
				this.actionReady = false;
				this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
				this.keyBits &= ~keyMask(-7, 0);
				if (action != 12) {
					this.setUnitAnimation(this.activeUnit, 26);
				}

				this.actionIcon.setAnimation(1);
				this.targetPanelSpeed = 8;
				break;
			case 7:
				// With targetType 0 the view stays where it is and the unit gets animation 42.
				// Other skills scroll the map to the caster first and use animation 29.
				if (this.currentSkill.range == 0) {
					this.setUnitAnimation(this.activeUnit, 42);
				} else {
					this.tileMap.centerOn(this.activeUnit.posX, this.activeUnit.posY);
					this.tileMap.update();
					this.tileMap.refresh();
					this.setUnitAnimation(this.activeUnit, 29);
				}

				this.unitPanelSpeed = -8;
				this.targetPanelSpeed = 8;
				this.hasMoved = true;
				cameraFollows = false;
				this.actionReady = false;
				break;
			case 8: {
				int fromX = this.activeUnit.posX;
				int fromY = this.activeUnit.posY;
				// Action 8 launches a skill's effect from the attacker toward the target. The
				// origin tile is recorded before x and y are shifted to the edge of the attacker's
				// square.
				this.originTileX = (short) (fromX >> 4);
				this.originTileY = (short) (fromY >> 4);
				if (this.effectKind != 5) {
					// Direction picks the edge of the 16-pixel square. x gets +8 for directions 0
					// and 4, +16 for 1 to 3, and nothing otherwise; y gets +8 for 2 and 6, +16 for
					// 3 to 5. Direction 3 thus starts 16,16 from the corner, and an effectKind of 5
					// uses the centre, +8,+8.
					switch (this.activeUnit.facing) {
						case 0:
						case 4:
							fromX += 8;
							break;
						case 1:
						case 2:
						case 3:
							fromX += 16;
							break;
						default:
							break;
					}

					switch (this.activeUnit.facing) {
						case 2:
						case 6:
							fromY += 8;
							break;
						case 3:
						case 4:
						case 5:
							fromY += 16;
							break;
						default:
							break;
					}
				} else {
					fromX += 8;
					fromY += 8;
				}

				int toX = this.target.posX + 8;
				int toY = this.target.posY + 8;
				int fromTerrain = this.tileMap.terrainAt(this.activeUnit.posX, this.activeUnit.posY);
				int toTerrain = this.tileMap.terrainAt(this.target.posX, this.target.posY);
				// Kind 0 units override the stance: actionIndex 5 to 12 uses anchor 3, and 13 to
				// 18 uses anchor 4.
				int anchorFrame = this.activeUnit.weaponClass;
				if (this.activeUnit.type == 0) {
					if (actionIndex >= 5 && actionIndex < 13) {
						anchorFrame = 3;
					}

					if (actionIndex >= 13 && actionIndex < 19) {
						anchorFrame = 4;
					}
				}

				// the anchor offsets are packed into the bytes of one int
				int anchor = this.activeUnit.getAnchor(this.activeUnit.animation, anchorFrame);
				byte anchorX = (byte) (anchor >> 24);
				byte anchorY = (byte) (anchor >> 16 & 255);
				// The top byte is the x offset and the next byte the y offset. The third byte is a
				// width used to mirror x when flip is 2, turning x into -x - width - 1, so x 3
				// with width 10 gives -14.
				if (this.activeUnit.transform == 2) {
					anchorX = (byte) (-anchorX - (byte) (anchor >> 8 & 255) - 1);
				}

				// bounceOffset is kept in 10-bit fixed point: a y offset of -20 gives (20 - 4) <<
				// 10 = 16384.
				this.bounceOffset = -anchorY - 4 << 10;
				// Outside level 22, or from stage 3 on, rollAimPoint supplies the end point,
				// which is read back from destX and destY.
				if (SlotGame.currentLevel != 22 || this.currentStage >= 3) {
					this.rollAimPoint(fromX, fromY, toX, toY, fromTerrain, toTerrain);
					toX = this.destX;
					toY = this.destY;
				}

				// The first startFlight runs from the square's edge to the target for traceShot.
				// The second restarts at the anchor point (plus 8, and 4 more on y) and ends at
				// destX, destY shifted down by 10 to whole pixels.
				this.startFlight(fromX, fromY, toX, toY);
				this.traceShot(fromTerrain, toTerrain);
				int launchX = this.activeUnit.posX + anchorX + 8;
				int launchY = this.activeUnit.posY + anchorY + 8 + 4;
				this.startFlight(launchX, launchY, this.destX >> 10, this.destY >> 10);
				state = 7;
				this.flightActive = true;
				cameraFollows = true;
				this.actionReady = false;
				// The effect kind comes from Animation.actionEffectKinds, and boltSprite takes a fixed frame
				// only for actionIndex below 19.
				this.effectKind = Animation.actionEffectKinds[actionIndex];
				if (actionIndex < 19) {
					this.boltSprite.frame = Animation.boltFrames[actionIndex];
				}

				// Kinds 1 and 2 keep the launch point in startX and startY, convert destX and
				// destY to pixels and put the cursor on the end point. Kinds 0, 3, 4 and 5
				// start the camera at the launch point with animTimer -1. Sound 18 + effectKind
				// plays for every kind.
				switch (this.effectKind) {
					case 0:
						this.cameraX = launchX;
						this.cameraY = launchY;
						this.animTimer = -1;
						break;
					case 1:
					case 2:
						this.startX = launchX;
						this.startY = launchY;
						this.destX >>= 10;
						this.destY >>= 10;
						state = 7;
						this.cameraX = launchX;
						this.cameraY = launchY;
						this.setCursor(this.destX, this.destY, 16);
						break;
					case 3:
						this.cameraX = launchX;
						this.cameraY = launchY;
						this.animTimer = -1;
						break;
					case 4:
					case 5:
						this.cameraX = launchX;
						this.cameraY = launchY;
						this.animTimer = -1;
						break;
					default:
						break;
				}

				if (SlotGame.soundOn) {
					SoundPlayer.play(18 + this.effectKind, 1);
				}

				this.tileMap.centerOn(this.cameraX, this.cameraY);
				this.tileMap.update();
				this.tileMap.refresh();
				break;
			}
			case 9:
				// Action 9 resolves a counterattack. A counter needs a target that isn't kind 7
				// and is fortified, an effectKind below 4, both units with durability left, a primaryAction from 0
				// to 15, and counterattacking clear, which shows no counter is already under way.
				if (this.target.type != 7 && this.effectKind < 4 && this.target.fortified && !this.counterattacking && this.target.durability > 0 && this.activeUnit.durability > 0 && this.target.weapon >= 0 && this.target.weapon < 16) {
					Unit defender = this.target;
					Unit attacker = this.activeUnit;
					// Taking hostile XOR charmed as a unit's side, these four cases allow a
					// counter only when the sides differ and the target is not charmed. For
					// example, a hostile, uncharmed target answers an attacker with both flags
					// false.
					if (!defender.hostile && !defender.charmed && attacker.hostile && !attacker.charmed || !defender.hostile && !defender.charmed && !attacker.hostile && attacker.charmed || defender.hostile && !defender.charmed && attacker.hostile && attacker.charmed || defender.hostile && !defender.charmed && !attacker.hostile && !attacker.charmed) {
						this.counterattacking = true;
						this.inputLocked = true;
						state = 6;
						actionIndex = defender.weapon;
						this.currentSkill = itemStats[actionIndex];
						// The attacker's tile is restored with the old activeTileCode before the roles
						// swap. The counterattacker then takes the active slot, and activeTileCode keeps
						// what swapTile returns for the later swap back.
						this.swapTile(this.activeUnit, this.activeTileCode);
						this.activeUnit = defender;
						this.target = attacker;
						this.activeTileCode = this.swapTile(this.activeUnit, this.activeUnit.tileBelow);
						int dx = this.target.posX - this.activeUnit.posX;
						int dy = this.target.posY - this.activeUnit.posY;
						this.setFacing(this.activeUnit, dx, dy);
						int fromX = defender.posX;
						int fromY = defender.posY;
						int toX = attacker.posX + 8;
						int toY = attacker.posY + 8;
						this.originTileX = (short) (fromX >> 4);
						this.originTileY = (short) (fromY >> 4);
						int fromTerrain = this.tileMap.terrainAt(fromX, fromY);
						int toTerrain = this.tileMap.terrainAt(toX, toY);
						switch (this.activeUnit.facing) {
							case 0:
							case 4:
								fromX += 8;
								break;
							case 1:
							case 2:
							case 3:
								fromX += 16;
								break;
							default:
								break;
						}

						switch (this.activeUnit.facing) {
							case 2:
							case 6:
								fromY += 8;
								break;
							case 3:
							case 4:
							case 5:
								fromY += 16;
								break;
							default:
								break;
						}

						this.startFlight(fromX, fromY, toX, toY);
						this.traceShot(fromTerrain, toTerrain);
						byte occupantId = -1;
						// The square is read only inside the map, excluding the last row and
						// column; -1 means nobody is found there.
						if (this.tileX >= 0 && this.tileX < this.mapWidth - 1 && this.tileY >= 0 && this.tileY < this.mapHeight - 1) {
							occupantId = this.tiles[this.tileY * this.mapWidth + this.tileX];
						}

						if (occupantId >= 0 && occupantId < 30) {
							Unit occupant;
							if (occupantId < 4) {
								occupant = this.friendlyUnits[occupantId];
							} else {
								occupant = this.hostileUnits[occupantId - 4];
							}

							// If the unit found there is on the counterattacker's side (both flag
							// pairs matching), the counter is dropped. Because counterattacking is already
							// set, the nested action 9 takes the swap-back branch below. Otherwise
							// action 7 starts the counter's skill animation.
							if (this.activeUnit.hostile && !this.activeUnit.charmed && occupant.hostile && !occupant.charmed || !this.activeUnit.hostile && !this.activeUnit.charmed && !occupant.hostile && !occupant.charmed) {
								state = 7;
								this.handleAction((byte) 9);
							} else {
								this.counterattacking = true;
								state = 6;
								this.handleAction((byte) 7);
							}
						} else {
							this.counterattacking = true;
							state = 6;
							this.handleAction((byte) 7);
						}
					}

					// When no counter was started, the turn continues at once.
					if (!this.counterattacking) {
						this.inputLocked = false;
						this.endUnitTurn();
						return;
					}
					break;
				}

				// After a counter the roles swap back: the counterattacker's tile is restored,
				// nearby attacks are checked for it, and the original attacker becomes active
				// again.
				if (this.counterattacking) {
					this.counterattacking = false;
					this.swapTile(this.activeUnit, this.activeTileCode);
					this.checkNearObject(this.activeUnit, true);
					this.activeUnit = this.target;
					this.activeTileCode = this.swapTile(this.activeUnit, this.activeUnit.tileBelow);
				}

				this.inputLocked = false;
				// Without a counter, the turn goes on only when both units survive and unitDied is
				// clear.
				if (!this.counterattacking && this.activeUnit.durability > 0 && this.target.durability > 0 && !this.unitDied) {
					this.endUnitTurn();
				} else if (this.counterattacking && this.target.durability > 0 && this.foeCount > 0) {
					this.endUnitTurn();
				}

				this.targetPanelSpeed = 8;
				break;
			case 10:
				// Action 10 continues the turn only if the target survived.
				if (this.target.durability > 0) {
					this.endUnitTurn();
				}

				if (state != 19) {
					this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
				}
				break;
			case 11:
				// On level 22, scripts fire here when an attack ends: in stage 0 by the friendly
				// unit's gridY, and in stage 2 by activeTileCode 0 or characterId 5.
				if (SlotGame.currentLevel == 22) {
					if (this.currentStage == 0) {
						if (this.activeUnit.friendly) {
							if (this.activeUnit.tutorialStep == 0) {
								showEventMessage(5, 16);
								this.tutorialMarker.setPosition(136, 304);
								this.tutorialMarker.visible = true;
								this.tutorialMarker.setAnimation(2);
							} else if (this.activeUnit.tutorialStep == 1) {
								showEventMessage(8, 16);
							}
						}
					} else if (this.currentStage == 2) {
						if (this.activeTileCode == 0) {
							showEventMessage(20, 16);
						} else if (this.activeUnit.characterId == 5) {
							showEventMessage(21, 16);
							this.tutorialMarker.setPosition(472, 208);
							this.tutorialMarker.setAnimation(2);
							this.tutorialMarker.visible = true;
						}
					}
				}

				// Units on the player's side play animation 40 and a sound: kind 0 uses 28 +
				// randomRange(0, 3), plus 4 when ALT_VOICE gives 1. Other units only play their
				// soundIdsA sound before aiController.startTurn is called.
				if (this.activeUnit.friendly && !this.activeUnit.charmed || !this.activeUnit.friendly && this.activeUnit.charmed) {
					this.activeUnit.setAnimation(40);
					if (SlotGame.soundOn) {
						byte b;
						if (this.activeUnit.type == 0) {
							b = Unit.ALT_VOICE[this.activeUnit.characterId];
							int soundId = 28 + randomRange(0, 3);
							if (b == 1) {
								soundId += 4;
							}

							SoundPlayer.play(soundId, 1);
						} else {
							b = soundIdsA[this.activeUnit.type];
							if (b >= 0) {
								SoundPlayer.play(soundIdsA[this.activeUnit.type], 1);
							}
						}
					}
				} else {
					if (SlotGame.soundOn) {
						byte soundId;
						if ((soundId = soundIdsA[this.activeUnit.type]) >= 0) {
							SoundPlayer.play(soundIdsA[this.activeUnit.type], 1);
						}
					}

					this.aiController.startTurn(this.activeUnit, this.turnOrder);
				}
				break;
			case 13: {
				// Action 13 steps back to the nearest earlier living friendly unit in
				// turnOrder; if there is none, nothing changes.
				int prevIndex = -1;
				int index = this.placingIndex;

				while (--index >= 0) {
					if (this.turnOrder[index].friendly && this.turnOrder[index].durability > 0) {
						prevIndex = index;
						break;
					}
				}

				if (prevIndex >= 0) {
					this.activeUnit = this.turnOrder[prevIndex];
					// The unit goes through swapTile with -1, gets animation 2 and loses its
					// selected flag, and placingIndex moves back to it.
					this.swapTile(this.activeUnit, -1);
					this.placingIndex = (byte) prevIndex;
					this.activeUnit.setAnimation(2);
					this.activeUnit.queued = false;
					this.canStepBack = false;

					// canStepBack ends up true only if a living friendly unit comes before it, so
					// going back to index 0 always leaves it false.
					for (int i = 0; i < prevIndex; i++) {
						if (this.turnOrder[i].friendly && this.turnOrder[i].durability > 0) {
							this.canStepBack = true;
						}
					}
				}
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Adds keyMask(keyCode, gameAction) to keyBits only when none of its bits are set, so repeated calls
	 * don't add it twice. For a single-bit mask this is the same as setting the bit.
	 */
	public final void pressKey(int keyCode, int gameAction) {
		int mask = keyMask(keyCode, gameAction);
		if ((this.keyBits & mask) <= 0) {
			this.keyBits += mask;
		}

	}

	/**
	 * Subtracts the mask only when some of its bits are set, the reverse of pressKey, so clearing a
	 * flag that isn't set leaves keyBits unchanged.
	 */
	public final void releaseKey(int keyCode, int gameAction) {
		int mask = keyMask(keyCode, gameAction);
		if ((this.keyBits & mask) > 0) {
			this.keyBits -= mask;
		}

	}

/*
 * Draws one frame of the battle screen and maps raw input to bit masks. paint layers the output in
 * a fixed order: the tile map, the planned move path from commandQueue, then units and objects row
 * by row from the tiles grid. After those come the attack preview, overlay sprites, the spell
 * effect and the turn-order strip, and last the softkeys, the fade bars and the item dialog. It
 * reads shared statics (state, commandQueue, actionIndex, shakeShifted, shakeOffset) and fields set
 * elsewhere. It also advances sprite frames and the fade itself, so it expects exactly one call
 * per displayed frame.
 */
    // maps a game action or, failing that, a key code to a bit mask
    private static int keyMask(int keyCode, int type) {
        switch (type) {
            case Canvas.UP: return 1;
            case Canvas.LEFT: return 8;
            case Canvas.RIGHT: return 16;
            case Canvas.DOWN: return 4;
            case Canvas.FIRE: return 32;
            default: break;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM0: return 64;
            case Canvas.KEY_NUM1: return 128;
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM3: return 256;
            case Canvas.KEY_NUM4: return 8;
            case Canvas.KEY_NUM5: return 32;
            case Canvas.KEY_NUM6: return 16;
            case Canvas.KEY_NUM7: return 512;
            case Canvas.KEY_NUM8: return 4;
            case Canvas.KEY_NUM9: return 1024;
            default: {
                if (keyCode == -7)
                    return 2048;
                return 0;
            }
        }
    }

    // --- Draw ---

    public final void paint() {
        graphics = SlotGame.graphics;
        // While shakeShifted is set the whole scene is shifted right by shakeOffset pixels; the shift
        // is undone before the softkeys and overlays at the bottom, so those never move.
        byte shift = 0;

        if (shakeShifted) {
            shift = shakeOffset;
            graphics.translate(shift, 0);
        }

        tileMap.draw(graphics);
        int viewX = tileMap.originX;
        int viewY = tileMap.originY;

        int px, py;
        // Walks the queued path from the active unit's position, one 16-pixel step per entry. Each
        // piece is drawn at the tile being left, not the one reached. A step that changes
        // direction gets a corner frame chosen from the previous op. Example: op 1 (right) then op
        // 2 (up) gives PATH_RIGHT at the start tile, then PATH_RIGHT_UP one tile to the right.
        if (pathShown) {
            px = activeUnit.turnStartX;
            py = activeUnit.turnStartY;
            int nx = px, ny = py;
            cursorSprite.nextFrame();

            byte prevOp = -1;
            for (int j = 24; --j >= 0; ) {
                byte op;
                if ((op = commandQueue[j]) < 0)
                    break;

                switch (op) {
                    case 0: // left
                        nx -= 16;
                        cursorSprite.animation = PATH_LEFT;
                        if (prevOp != op) {
                            if (prevOp == 3) cursorSprite.animation = PATH_DOWN_LEFT;
                            else if (prevOp == 2) cursorSprite.animation = PATH_UP_LEFT;
                        }
                        break;
                    case 1: // right
                        nx += 16;
                        cursorSprite.animation = PATH_RIGHT;
                        if (prevOp != op) {
                            if (prevOp == 3) cursorSprite.animation = PATH_DOWN_RIGHT;
                            else if (prevOp == 2) cursorSprite.animation = PATH_UP_RIGHT;
                        }
                        break;
                    case 2: // up
                        ny -= 16;
                        cursorSprite.animation = 0;
                        if (prevOp != op) {
                            if (prevOp == 0) cursorSprite.animation = PATH_LEFT_UP;
                            else if (prevOp == 1) cursorSprite.animation = PATH_RIGHT_UP;
                        }
                        break;
                    case 3: // down
                        ny += 16;
                        cursorSprite.animation = PATH_DOWN;
                        if (prevOp != op) {
                            if (prevOp == 0) cursorSprite.animation = PATH_LEFT_DOWN;
                            else if (prevOp == 1) cursorSprite.animation = PATH_RIGHT_DOWN;
                        }
                        break;
                }

                prevOp = op;
                // The frame is still chosen for hidden steps, so a corner stays correct when the
                // step before it is not drawn.
                if (j < countdown)
                    cursorSprite.draw(px - viewX + 8, py - viewY + 8);

                px = nx;
                py = ny;
            }
        }

        // The icon shows only while the unit is neither hostile nor charmed, or is both. Frames
        // 2 and 7 and up are skipped here and drawn after the units instead, so they sit on top.
        if (actionReady
                && (!activeUnit.hostile && !activeUnit.charmed
                || activeUnit.hostile && activeUnit.charmed)
                && actionIcon.animation != 2
                && actionIcon.animation < 7) {
            actionIcon.draw(cameraX - viewX + 8, cameraY - viewY + 8);
        }

        // On level 22 the bonus box re-anchors to the first friendly unit's screen position each
        // time its animation wraps back to frame 0.
        if (display.currentLevel == 22 && tutorialMarker.visible) {
            tutorialMarker.nextFrame();
            if (tutorialMarker.animation == 0) {
                tutorialMarker.posX = friendlyUnits[0].posX;
                tutorialMarker.posY = friendlyUnits[0].posY;
            }
            tutorialMarker.draw(-viewX, -viewY);
        }

        Unit unit;
        // Tiles are 16 pixels, so shifting the view origin right by 4 gives the first visible
        // column and row. Rows go one past the visible height, and columns are scanned two beyond
        // each side, with bounds checks against the map.
        int startCol = viewX >> 4;
        int startRow = viewY >> 4;

        int cell;
        for (int row = startRow; row < startRow + viewRows + 1; row++) {
            if (row < mapHeight) {
                for (int col = startCol - 2; col < startCol + viewColumns + 2; col++) {
                    if (col >= 0 && col < mapWidth) {
                        // Rows are drawn top to bottom, so sprites on lower rows paint over those
                        // above them.
                        if ((cell = tiles[row * mapWidth + col]) >= 0) {
                            if (cell >= 0 && cell < 4) {
                                // A marker sprite frame is drawn under each unit with durability
                                // left, using frame 5 for friendly units and frame 4 for hostile
                                // ones. A tileBelow of 0 to 3 picks a friendly unit and 4 or more
                                // picks a hostile one, and that unit is drawn before this one.
                                if ((unit = friendlyUnits[cell]).durability > 0) {
                                    effectSprite.setFrame(5, 0);
                                    effectSprite.draw(unit.posX - viewX + 8, unit.posY - viewY + 16 - 2 - 4);
                                }

                                if (unit.tileBelow >= 0) {
                                    byte tileBelow;
                                    if ((tileBelow = unit.tileBelow) < 4) {
                                        friendlyUnits[tileBelow].draw(-viewX + 8, -viewY + 16 - 2);
                                    } else {
                                        hostileUnits[tileBelow - 4].draw(-viewX + 8, -viewY + 16 - 2);
                                    }
                                }

                                // impactSprite goes under the unit when facing is 0 and over it
                                // otherwise.
                                if (unit.wasHit && unit.facing == 0)
                                    impactSprite.draw(-viewX, -viewY);

                                unit.draw(-viewX + 8, -viewY + 16 - 2);

                                if (unit.wasHit && unit.facing != 0)
                                    impactSprite.draw(-viewX, -viewY);

                                drawHpBar(graphics, unit, -viewX, -viewY);
                                if (bonusSprite.visible && bonusTileX == col && bonusTileY == row) {
                                    bonusSprite.draw(-viewX, -viewY);
                                    bonusSprite.nextFrame();
                                }
                            } else if (cell >= 4 && cell < 30) {
                                if ((unit = hostileUnits[cell - 4]).durability > 0) {
                                    effectSprite.setFrame(4, 0);
                                    effectSprite.draw(unit.posX - viewX + 8, unit.posY - viewY + 16 - 2 - 4);
                                }

                                if (unit.tileBelow >= 0) {
                                    byte tileBelow;
                                    if ((tileBelow = unit.tileBelow) < 4) {
                                        friendlyUnits[tileBelow].draw(-viewX + 8, -viewY + 16 - 2);
                                    } else {
                                        hostileUnits[tileBelow - 4].draw(-viewX + 8, -viewY + 16 - 2);
                                    }
                                }

                                if (unit.wasHit && unit.facing == 0)
                                    impactSprite.draw(-viewX, -viewY);

                                unit.draw(-viewX + 8, -viewY + 16 - 2);

                                if (unit.wasHit && unit.facing != 0)
                                    impactSprite.draw(-viewX, -viewY);

                                drawHpBar(graphics, unit, -viewX, -viewY);
                                if (bonusSprite.visible && bonusTileX == col && bonusTileY == row) {
                                    bonusSprite.draw(-viewX, -viewY);
                                    bonusSprite.nextFrame();
                                }
                            } else if (cell < 127) {
                                Sprite obj;
                                (obj = objects[cell - 30]).nextFrame();
                                obj.draw(-viewX, -viewY);
                            }
                        }

                        // In state 0, friendly units are found by their tile coordinates rather
                        // than by grid cells, reusing cell as the loop counter over the first
                        // playerCount units. Unit 0 also gets images[37] above it, except on level
                        // 22 while the bonus box is showing.
                        if (state == 0) {
                            for (cell = playerCount; --cell >= 0; ) {
                                if ((unit = friendlyUnits[cell]).tileX == col && unit.tileY == row) {
                                    unit.draw(-viewX + 8, -viewY + 16 - 2);
                                    if (cell == 0
                                            && (display.currentLevel != 22
                                            || display.currentLevel == 22 && !tutorialMarker.visible)) {
                                        px = unit.posX;
                                        py = unit.posY;
                                        graphics.drawImage(SlotGame.images[37],
                                                px + (1 - viewX + 8 - 2),
                                                py + (-38 - viewY + 16 - 2 + 8),
                                                33);
                                    }
                                }
                            }
                        } else if (state < 17 && activeUnit.tileX == col && activeUnit.tileY == row) {
                            if (state != 16)
                                dialogHint.draw(activeUnit.posX - viewX + 8, activeUnit.posY - viewY + 8);

                            activeUnit.draw(-viewX + 8, -viewY + 16 - 2);

                            if (activeUnit.visible) {
                                drawHpBar(graphics, activeUnit, -viewX, -viewY);
                                if (bonusSprite.visible && bonusTileX == col && bonusTileY == row) {
                                    bonusSprite.draw(-viewX, -viewY);
                                    bonusSprite.nextFrame();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Draws the icon frames held back earlier, now above all units, lowered 8 pixels when the
        // target's actionType is 16 or 13.
        if (actionReady && (actionIcon.animation == 2 || actionIcon.animation >= 7)) {
            int iconY = cameraY - viewY + 8;
            if (target.animation == 16 || target.animation == 13)
                iconY += 8;

            actionIcon.draw(cameraX - viewX + 8, iconY);

            // Preview bar 14 pixels wide and 2 high, starting 8 pixels left of the icon centre.
            // Its first length scales with hitChance as a percentage, capped at 14 from 100 up,
            // and the doubleHitChance length is painted over it. Example: hitChance 50 gives 7
            // pixels and doubleHitChance 25 gives 14*25/100 = 3.
            if (actionIcon.animation == 2 && actionIndex < 16) {
                int barX = cameraX - viewX + 8;
                graphics.drawImage(SlotGame.images[45], barX, iconY - 2, 17);
                barX -= 7;
                int total = 14;
                if (hitChance < 100)
                    total = 14 * hitChance / 100;

                int filled = 14 * doubleHitChance / 100;
                graphics.setColor(65280);
                graphics.fillRect(barX - 1, iconY, total, 2);
                graphics.setColor(16711680);
                graphics.fillRect(barX - 1, iconY, filled, 2);
            }
        }

        if (blinkSprite.visible) {
            blinkSprite.draw(-viewX, -viewY);
            blinkSprite.nextFrame();
        }

        if (highlight.visible) {
            highlight.draw(-viewX, -viewY);
            highlight.nextFrame();
        }

        if (bannerSprite != null && bannerSprite.visible) {
            bannerSprite.draw(-viewX, -viewY);
            bannerSprite.nextFrame();
        }

        if (confirmSprite.visible) {
            confirmSprite.draw(-viewX, -viewY);
            confirmSprite.nextFrame();
        }

        int sx1, sy1, sx2, sy2;
        // updateAnimation runs first so the effect is drawn at this frame's position. effectX and
        // effectY are fixed point with 10 fraction bits, hence the shift right by 10.
        if (flightActive) {
            updateAnimation();
            px = effectX >> 10;
            py = effectY >> 10;
            switch (effectKind) {
                case 0:
                    effectBox.setFrame(0, 0);
                    effectBox.draw(px - 1 - viewX, py - 1 - viewY);
                    break;
                // Example trace: from (0,0) to (30,40) with 5 segments, the distance is 50 so
                // chainLen is 10. stepX is 768 and stepY 1024, giving unjittered points (0,0),
                // (7,10), (15,20), (22,30). The last point is always forced to the exact end, so
                // random jitter never moves where the bolt lands.
                case 1: {
                    // lightning: a line split into randomly jittered segments
                    sx1 = startX - viewX;
                    sy1 = startY - viewY;
                    sx2 = destX - viewX;
                    sy2 = destY - viewY;
                    // stepX and stepY are the per-pixel slope along the longer axis in 10-bit
                    // fixed point. mainAxis is forced to 1 when both ends coincide, which avoids
                    // dividing by zero. Each line is drawn twice, first offset by one pixel in a
                    // second colour, then on top.
                    int segments = randomRange(2, 10);

                    int dx;
                    if ((dx = sx2 - sx1) < 0)
                        dx = -dx;

                    int dy;
                    if ((dy = sy2 - sy1) < 0)
                        dy = -dy;

                    int chainLen = isqrt(dx * dx + dy * dy) / segments;
                    int mainAxis;
                    if ((mainAxis = dx > dy ? dx : dy) == 0)
                        mainAxis = 1;

                    int stepX = (dx << 10) / mainAxis;
                    if (sx2 < sx1)
                        stepX = -stepX;

                    int stepY = (dy << 10) / mainAxis;
                    if (sy2 < sy1)
                        stepY = -stepY;

                    int lastX = sx1;
                    int lastY = sy1;
                    for (int i = 0; i < segments; i++) {
                        int nextX = sx1 + (stepX * chainLen * i >> 10) + randomRange(-6, 6);
                        int nextY = sy1 + (stepY * chainLen * i >> 10) + randomRange(-6, 6);
                        if (i == segments - 1) {
                            nextX = sx2;
                            nextY = sy2;
                        }

                        graphics.setColor(12632319);
                        graphics.drawLine(lastX + 1, lastY + 1, nextX + 1, nextY + 1);
                        graphics.setColor(16777215);
                        graphics.drawLine(lastX, lastY, nextX, nextY);
                        lastX = nextX;
                        lastY = nextY;
                    }
                    break;
                }
                // Same construction as the previous case, with 1 to 3 segments and only one pixel
                // of jitter, so the line stays nearly straight.
                case 2: {
                    sx1 = startX - viewX;
                    sy1 = startY - viewY;
                    sx2 = destX - viewX;
                    sy2 = destY - viewY;
                    int segments = randomRange(1, 3);

                    int dx;
                    if ((dx = sx2 - sx1) < 0)
                        dx = -dx;

                    int dy;
                    if ((dy = sy2 - sy1) < 0)
                        dy = -dy;

                    int chainLen = isqrt(dx * dx + dy * dy) / segments;
                    int mainAxis;
                    if ((mainAxis = dx > dy ? dx : dy) == 0)
                        mainAxis = 1;

                    int stepXb = (dx << 10) / mainAxis;
                    if (sx2 < sx1)
                        stepXb = -stepXb;

                    int stepYb = (dy << 10) / mainAxis;
                    if (sy2 < sy1)
                        stepYb = -stepYb;

                    int lastX = sx1;
                    int lastY = sy1;
                    for (int i = 0; i < segments; i++) {
                        int nextX = sx1 + (stepXb * chainLen * i >> 10) + randomRange(-1, 1);
                        int nextY = sy1 + (stepYb * chainLen * i >> 10) + randomRange(-1, 1);
                        if (i == segments - 1) {
                            nextX = sx2;
                            nextY = sy2;
                        }

                        graphics.setColor(106751);
                        graphics.drawLine(lastX + 1, lastY + 1, nextX + 1, nextY + 1);
                        graphics.setColor(13630207);
                        graphics.drawLine(lastX, lastY, nextX, nextY);
                        lastX = nextX;
                        lastY = nextY;
                    }
                    break;
                }
                case 3:
                    iceSprite.setFrame(0, 0);
                    iceSprite.draw(px - 1 - viewX, py - 1 - viewY);
                    break;
                case 4:
                    fireSprite.setFrame(0, 0);
                    fireSprite.draw(px - 1 - viewX, py - 1 - viewY);
                    break;
                // The bolt sprite is raised by bounceOffset, which is also 10-bit fixed point.
                case 5:
                    boltSprite.draw(-viewX - 1 + (effectX >> 10), -viewY - 1 + (effectY >> 10)
                            - (bounceOffset >> 10));
            }
        }

        if (impactShown)
            impactSprite.draw(-viewX, -viewY);

        // Turn-order strip: each entry is 24 pixels wide, centred on a 176-pixel screen and
        // clamped to start at 0. For example, 5 entries start at (176-120)/2 = 28. Subtracting
        // shakeOffset cancels the shake shift still in force here, so the strip holds still.
        if (hudShown) {
            Image tabTop = images[10];
            Image tabBottom = images[12];
            int barHeight = tabBottom.getHeight();
            int startX = (176 - activeCount * 24) / 2;
            if (startX < 0)
                startX = 0;

            if (shakeShifted)
                startX -= shakeOffset;

            int originX = startX;

            int cy;
            for (cell = 0; cell < activeCount; cell++) {
                Unit entry;
                px = startX + (entry = turnOrder[cell]).slideX;
                py = orderStripY + entry.slideY;
                // Anchor 20 is top-left in the Graphics API. The second image sits 22 pixels below
                // the first, and its height sets how far below the strip the icon rows go.
                graphics.drawImage(tabTop, px, py, 20);
                graphics.drawImage(tabBottom, px, py + 22, 20);
                entry.portrait.nextFrame();
                entry.portrait.draw(px + 12, py + 22);

                if (entry.retreating)
                    graphics.drawImage(images[14], px + 24 - 10, py + 1, 20);

                if (entry.fortified)
                    graphics.drawImage(images[16], px + 2, py + 1, 20);

                if (entry.charmed)
                    graphics.drawImage(images[18], px + 2, py + 22, 36);

                if (entry.boostTurns > 0)
                    graphics.drawImage(images[17], px + 24 - 10, py + 22, 36);

                // prevRange indexes both colour tables, so it must lie between 0 and 11.
                int fillColor = tabFillColors[entry.colorIndex];
                int borderColor = tabBorderColors[entry.colorIndex];
                graphics.setColor(fillColor);
                graphics.fillRect(px + 10, py + 22 + 1, 10, 3);
                graphics.setColor(borderColor);
                graphics.drawRect(px + 10, py + 22 + 1, 9, 2);
                startX += 24;
            }

            int selX;
            // The marker starts at the second slot and moves one slot right for each following
            // entry whose waitTime does not exceed the active unit's nextWaitTime. It stops at
            // the first entry that is stronger, or at the end of the list.
            if (orderMarkerShown) {
                selX = originX + 24;

                for (int i = 1; i < turnOrder.length && turnOrder[i].waitTime <= activeUnit.nextWaitTime; i++)
                    selX += 24;

                overlay.draw(selX, 22);
            }

            drawUnitIcons(activeUnit, unitPanelX - 4, barHeight + 22 + 5, false);

            // The target's icon row starts 4 pixels right of 176 plus targetPanelX, so it lies off
            // screen until targetPanelX is negative.
            if (targetPanelShown) {
                int rowStartX = 176 + targetPanelX - -4;
                cy = barHeight + 22 + 5;
                drawUnitIcons(target, rowStartX, cy, true);
            }
        }

        // State 3 puts the three arrow sprites above the active unit unless inputLocked is set.
        if (state == 3 && !inputLocked) {
            cell = 3;

            while (--cell >= 0) {
                commandIcons[cell].draw(activeUnit.posX - viewX + 8,
                        activeUnit.posY - viewY - 8);
            }
        }

        Effects.draw(graphics, -viewX, -viewY);
        if (shift != 0)
            graphics.translate(-shift, 0);

        // Softkey images are anchored bottom-left at x 1 and bottom-right at x 175, on row 207.
        // The right one shows only outside level 22, or in stage 3 of it, in the listed states
        // or when canStepBack is set, and under the same hostile/charmed rule as the action icon.
        if (!dialogOpen) {
            graphics.drawImage(images[7], 1, 207, 36);
            if ((display.currentLevel != 22
                    || display.currentLevel == 22 && currentStage == 3)
                    && !inputLocked
                    && (state == 3 || state == 6 || state == 8 || state == 15 || state == 14 || canStepBack)
                    && (!activeUnit.hostile && !activeUnit.charmed
                    || activeUnit.hostile && activeUnit.charmed)) {
                graphics.drawImage(images[8], 175, 207, 40);
            }
        }

        if (fadeLevel >= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, fadeLevel);
            graphics.fillRect(0, 208 - fadeLevel, 176, fadeLevel);

            // The fade moves by fadeStep every paint. A step of 2 grows the bars and stops at 16,
            // and a step of -2 shrinks them until they drop below 0, then sets -1 so nothing is
            // drawn. Example: from 0 with step 2 the bars grow to 16 over eight paints, then the
            // next paint reaches 18, is clamped to 16, and the step is cleared.
            if (fadeStep != 0) {
                fadeLevel += fadeStep;

                if (fadeStep == 2 && fadeLevel > 16) {
                    fadeLevel = 16;
                    fadeStep = 0;
                } else if (fadeStep == -2 && fadeLevel < 0) {
                    fadeLevel = -1;
                    fadeStep = 0;
                }
            }
        }

        // While a dialog is open, the left softkey switches to images[34] whenever the action button is
        // active, and the right softkey is always drawn.
        if (dialogOpen) {
            Image leftSoftkey = images[3];
            if (dialog.isScrolling())
                leftSoftkey = images[34];

            graphics.drawImage(leftSoftkey, 1, 207, 36);
            graphics.drawImage(images[8], 175, 207, 40);
        }

        // Message dialog: a frame at (5,100), 166 by 88, holding the action button and the name of
        // the speaking unit. The footer sprite animates at (116,128).
        if (dialogOpen) {
            TextRenderer.setStyle(1, 33);
            display.drawFrame(5, 100, 166, 88, false, false);
            dialog.paint(graphics);
            TextRenderer.drawText(32, SlotGame.unitNames[speakerSlot], 20,
                    108, 20);
            footerBox.nextFrame();
            footerBox.draw(116, 128);
        }

    }

/*
 * Runs a grid battle stage. loadData reads the packed resource once into shared static tables
 * (animations, unit templates, packed enemy stats, markers, messages, tunes and props) and then
 * builds the tile highlight images. startStage uses the single instance to reset the party, unpack
 * each enemy of the chosen stage from levelUnits and unitData, lay out the field and place the
 * camera. runOp is the callback that reacts when a sprite's animation ends or an event op fires,
 * chaining the next animation or hiding an overlay. resetParty ends a stage, keeping survivors,
 * adding to turns and putting units back on their starting cells. Much of the state is static
 * and shared with SlotGame, Hud and MapRenderer, so loadData must run before startStage, and
 * instance must already be set.
 */
    /**
     * Ops 0 to 8 react to the animation the sprite just finished. Other ops are events aimed at a
     * particular sprite. Several branches re-enter runOp with op 0 or op 21 on the owning or
     * active unit.
     */
    public final void runOp(Sprite sprite, int op) {
        // The animation the first branch gives the sprite's unit: 0, or 3 or 6 when chance(5)
        // passes.
        int nextAnim = 0;
        if (op >= 0 && op <= 8) {
            int anim = sprite.animation;
            // Below 9: when chance(5) passes, chance(50) picks op 3 or op 6 for the owning unit,
            // otherwise op 0. A sprite with no unit just restarts its animation.
            if (anim < 9) {
                if (chance(5)) {
                    if (chance(50)) {
                        nextAnim = 3;
                    } else {
                        nextAnim = 6;
                    }
                }

                if (sprite.unit != null) {
                    setUnitAnimation(sprite.unit, nextAnim);
                } else {
                    sprite.setAnimation(sprite.animation);
                }
                return;
            }
            if (anim >= 18 && anim <= 20) {
                // True when hostile equals flipped, that is for a friendly unflipped or a hostile
                // flipped active unit. Only then is the target dropped and the selection moved on.
                if (!activeUnit.hostile && !activeUnit.charmed || activeUnit.hostile && activeUnit.charmed) {
                    target = null;
                    moveSelection(true, false);
                }
                return;
            }
            // Animations 29 to 33 pass op 21 to the active unit, which steps it to its next
            // animation number.
            if (anim >= 29 && anim <= 33) {
                setUnitAnimation(activeUnit, 21);
                return;
            }
            if (anim == 12 || anim == 15) {
                sprite.setAnimation(anim + 1);
                return;
            }
            if (anim == 14 || anim == 17) {
                handleAction((byte) 11);
                return;
            }
            if (anim == 40) {
                setUnitAnimation(activeUnit, 0);
                return;
            }
            // 34 to 39: a living unit that has moved picks a follow-up by the frame it stopped on.
            // Frame 0 gives 12 when facing is neither 0 nor 4, and 15 otherwise. Frames 1 to 3
            // give 15. Later frames, or a unit that has not moved, go back through op 0.
            if (anim >= 34 && anim <= 39) {
                sprite.unit.warping = false;
                if (sprite.unit.durability > 0) {
                    if (sprite.unit.wasHit) {
                        if (sprite.frame <= 0) {
                            if (sprite.unit.facing != 0 && sprite.unit.facing != 4) {
                                sprite.setAnimation(12);
                                return;
                            }

                            sprite.setAnimation(15);
                            return;
                        }

                        if (sprite.frame <= 3) {
                            sprite.setAnimation(15);
                            return;
                        }

                        setUnitAnimation(sprite.unit, 0);
                        return;
                    }

                    setUnitAnimation(sprite.unit, 0);
                    return;
                }

                // A unit at zero hp plays death animation 41, and followUpDelay is set to that
                // animation's duration plus 6. Only op 1 also shows the banner 8 pixels to its
                // right, and that banner exists only when startStage created it.
                sprite.setAnimation(41);
                followUpDelay = sprite.getDuration(sprite.animation) + 6;
                if (op == 1) {
                    bannerSprite.visible = true;
                    bannerSprite.setAnimation(0);
                    bannerSprite.posX = sprite.posX + 8;
                    bannerSprite.posY = sprite.posY;
                    if (SlotGame.soundOn) {
                        SoundPlayer.play(26, 1);
                    }
                    shaking = true;
                    shakeShifted = false;
                }
                return;
            }
            if (anim >= 26 && anim <= 28) {
                setUnitAnimation(sprite.unit, 0);
                return;
            }
            if (anim >= 42 && anim <= 44) {
                setUnitAnimation(sprite.unit, 0);
                return;
            }
            if (anim == 41) {
                // Clears the target of the unit whose death animation ended, then checks whether
                // any field unit is still playing animation 41.
                sprite.unit.tileBelow = -1;
                boolean allDone = true;

                int i;
                for (i = 0; i < turnOrder.length; ++i) {
                    Sprite other;
                    if ((other = turnOrder[i]).animation == 41 && other.playing) {
                        allDone = false;
                    }
                }

                // Once every death animation has finished, start fading out the fallen units
                if (allDone) {
                    unitDied = true;
                    for (i = 0; i < turnOrder.length; ++i) {
                        Unit fallen = turnOrder[i];
                        if (fallen.durability <= 0) {
                            // A negative fadeTimer is set only on units at zero hp or below.
                            fallen.unit.slideStepY = -8;
                        }
                    }
                }
            } else if (anim == 50) {
                setUnitAnimation(sprite.unit, 0);
                if (state == 15) {
                    actionIcon.setAnimation(0);
                    setCursor(target.posX, target.posY, 16);
                }
            }
        } else {
            // Ops 17 and 18 hide the cancel and confirm sprites. Op 18 also ends the impactShown
            // flag.
            if (op == 18) {
                impactSprite.visible = false;
                impactShown = false;
                return;
            }

            if (op == 17) {
                confirmSprite.visible = false;
                return;
            }

            // Ops 9 and 11 hide a blinking sprite and stop both blink flags.
            if (op == 9) {
                bannerSprite.visible = false;
                shaking = false;
                shakeShifted = false;
                return;
            }

            if (op == 21) {
                // Steps to the next animation number. Animations 29 to 33 use this through the
                // active unit.
                sprite.setAnimation(sprite.animation + 1);
                return;
            }

            if (op == 11) {
                sprite.visible = false;
                shaking = false;
                shakeShifted = false;
                return;
            }

            // Clears the map cell under the sprite: the pixel position shifted right by 4 gives
            // the tile. For example, posX 80 and posY 48 on a map 20 wide give index 3 * 20 + 5 =
            // 65.
            if (op >= 49 && op <= 60) {
                int col = sprite.posX >> 4;
                int row = sprite.posY >> 4;
                int index = row * mapWidth + col;
                tiles[index] = -1;
                return;
            }

            // Ops 15 and 16 both update the selected effect and set followUpDelay to 10. Op 16 also
            // ends the overlay.
            if (op == 15) {
                applySkillEffect();
                bonusSprite.visible = false;
                followUpDelay = 10;
                return;
            }

            if (op == 16) {
                applySkillEffect();
                inputLocked = false;
                followUpDelay = 10;
                sprite.visible = false;
                return;
            }

            // Counts a collected item and passes -1 to swapTile for its sprite.
            if (op == 98) {
                itemsCollected++;
                sprite.visible = false;
                swapTile(sprite, -1);
                return;
            }

            if (op == 91 || op == 84) {
                shaking = false;
                shakeShifted = false;
                return;
            }

            // Ops 92 to 97 restart the sprite at animation 0.
            if (op >= 92 && op <= 97) {
                sprite.setAnimation(0);
            }
        }
    }

    /**
     * The sections must come in exactly this order in resource "/d". With skipMarkers true,
     * SlotGame.mapNodes are left untouched.
     */
    public static void loadData(boolean skipMarkers) {
        try {
            DataInputStream stream;
            int firstCount = (stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d")))
                    .readUnsignedShort();
            for (int i = 0; i < firstCount; i++) {
                itemStats[i] = new Animation();
                itemStats[i].read(stream, (byte) 0);
            }
            int secondCount = stream.readUnsignedShort();
            for (int i = 0; i < secondCount; i++) {
                // The second block starts at slot 30 and the third at 36, so the first block may
                // hold at most 30 entries and the second at most 6 without overwriting the next.
                itemStats[i + 30] = new Animation();
                itemStats[i + 30].read(stream, (byte) 1);
            }
            int thirdCount = stream.readUnsignedShort();
            for (int i = 0; i < thirdCount; i++) {
                itemStats[i + 36] = new Animation();
                itemStats[i + 36].read(stream, (byte) 2);
            }
            int templateCount;
            // Each template takes its subtype and level from its own index, so templateCount must
            // stay within the 17 entries of templateSpriteSets and templateTypes.
            units = new Unit[templateCount = stream.readUnsignedShort()];
            for (int i = 0; i < templateCount; i++) {
                Unit unit;
                (unit = new Unit(templateSpriteSets[i], -1)).characterId = stream.readByte();
                unit.level = stream.readByte();
                unit.defense = stream.readByte();
                unit.attack = stream.readByte();
                unit.durability = stream.readByte();
                // Templates start at full health.
                unit.maxDurability = unit.durability;
                unit.type = templateTypes[i];
                unit.unload();
                unit.friendly = true;
                units[i] = unit;
            }
            int dataCount;
            unitData = new long[dataCount = stream.readUnsignedShort()];
            for (int i = 0; i < dataCount; i++) {
                unitData[i] = stream.readLong();
            }
            short markerCount;
            // Each row is a fixed 10 bytes. Bytes 0-1 and 2-3 give the marker's x and y below.
            SlotGame.levelData = new byte[markerCount = stream.readShort()][10];
            for (int i = 0; i < markerCount; i++) {
                stream.readFully(SlotGame.levelData[i]);
            }
            short messageCount;
            SlotGame.levelTable = new byte[messageCount = stream.readShort()][];
            for (int i = 0; i < messageCount; i++) {
                // Each message is prefixed by a short giving its length.
                SlotGame.levelTable[i] = new byte[stream.readShort()];
                stream.readFully(SlotGame.levelTable[i]);
            }
            if (!skipMarkers) {
                // Only the first 26 marker rows become sprites, so the resource needs at least 26
                // rows.
                for (int i = 0; i < 26; i++) {
                    SlotGame.mapNodes[i] = new Sprite(25);
                    // Big-endian 16-bit value. For example, bytes 0x01 and 0x20 give 256 + 32 =
                    // 288.
                    SlotGame.mapNodes[i].posX = ((SlotGame.levelData[i][0] & 0xff) << 8) + (SlotGame.levelData[i][1] & 0xff);
                    SlotGame.mapNodes[i].posY = ((SlotGame.levelData[i][2] & 0xff) << 8) + (SlotGame.levelData[i][3] & 0xff);
                    SlotGame.mapNodes[i].setAnimation(1);
                    SlotGame.mapNodes[i].visible = false;
                    SlotGame.mapNodes[i].unload();
                }
            }
            // Always exactly 8 tunes, each prefixed by its length.
            for (int i = 0; i < 8; i++) {
                short length = stream.readShort();
                SlotGame.tunes[i] = new byte[length];
                stream.readFully(SlotGame.tunes[i]);
            }
            short propCount;
            SlotGame.mapProps = new Sprite[propCount = stream.readShort()];
            for (int i = 0; i < propCount; i++) {
                Sprite prop;
                (prop = new Sprite(25)).posX = stream.readShort();
                prop.posY = stream.readShort();
                int anim;
                // Values above 10 mark a prop that starts hidden
                if ((anim = stream.readByte()) > 10) {
                    prop.visible = false;
                    // For example, 13 becomes a hidden prop on animation 3.
                    anim -= 10;
                }
                prop.setAnimation(anim);
                prop.unload();
                SlotGame.mapProps[i] = prop;
            }
            // MapRenderer reads its own section from the same stream, so that section has to come
            // last.
            MapRenderer.readData(stream);
            stream.close();
        } catch (Exception e) {}
        // Build the 16x16 tile highlight images: filled centre, darker border, clipped corners
        tileImages = new int[8][];
        // Reached even when the try block failed, so the images and Hud.init never depend on the
        // resource.
        for (int i = 0; i < 8; i++) {
            tileImages[i] = new int[256];
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    int color = tileFill[i];
                    // Rows 0 and 15 and columns 0 and 15 take the border value. Every other pixel
                    // keeps the fill.
                    if (row != 0 && row != 15) {
                        if (col == 0 || col == 15) {
                            color = tileBorder[i];
                        }
                    } else {
                        color = tileBorder[i];
                    }
                    tileImages[i][(row << 4) + col] = color;
                }
            }
            // At each corner, three pixels are overwritten with one fixed value, and the diagonal
            // neighbour takes the border. For example, indices 0, 1 and 16 are fixed and 17 (row
            // 1, col 1) is border.
            tileImages[i][0] = 16777215;
            tileImages[i][1] = 16777215;
            tileImages[i][15] = 16777215;
            tileImages[i][14] = 16777215;
            tileImages[i][16] = 16777215;
            tileImages[i][17] = tileBorder[i];
            tileImages[i][31] = 16777215;
            tileImages[i][30] = tileBorder[i];
            tileImages[i][240] = 16777215;
            tileImages[i][241] = 16777215;
            tileImages[i][255] = 16777215;
            tileImages[i][254] = 16777215;
            tileImages[i][224] = 16777215;
            tileImages[i][225] = tileBorder[i];
            tileImages[i][239] = 16777215;
            tileImages[i][238] = tileBorder[i];
        }
        // Runs after the tables above are built.
        Hud.init();
    }

    /**
     * Does nothing for a stage already cleared. Otherwise it resets the party, builds the
     * hostiles, lays out the field, sets up the camera and then starts the display. The steps must
     * run in this order because later ones read turnOrder and activeUnit.
     */
    public static void startStage(int stage) {
        if (!instance.stageCleared[stage]) {
            Battle battle = instance;
            battle.currentStage = (byte) stage;
            // Sends op 0 to each party member before its per-stage fields are reset below.
            for (int i = 0; i < battle.playerCount; i++) {
                battle.setUnitAnimation(battle.friendlyUnits[i], 0);
            }
            battle.display.keyCode = battle.display.gameAction = 0;
            // The stage banner rises while the screen is dark, and the loading bar runs below it.
            battle.display.playBanner();
            // Loading progress rises from 0 to 102400 as the steps complete.
            SlotGame.showProgress(0);
            battle.stagesPlayed++;
            // friendlyCount restarts at the full party size.
            battle.friendlyCount = battle.playerCount;
            boolean needsBanner = false;
            int n = battle.playerCount;
            while (--n >= 0) {
                Unit unit;
                if ((unit = battle.friendlyUnits[n]) != null) {
                    unit.tileBelow = -1;
                    unit.setAnimation(2);
                    unit.facing = 4;
                    unit.prepare();
                    unit.wasHit = false;
                    unit.attacked = false;
                    unit.boostTurns = 0;
                    unit.attackBoost = 0;
                    unit.maxDurabilityBoost = 0;
                    unit.durabilityBoost = 0;
                    unit.defenseBoost = 0;
                    unit.charmed = false;
                    if (SlotGame.currentLevel == 22) {
                        unit.level = 0;
                    }
                    // A sprite id of 13 or more creates the banner sprite later.
                    if (unit.characterId >= 13) {
                        needsBanner = true;
                    }
                    unit.slideX = 0;
                    unit.slideY = 0;
                    unit.slideTargetX = -1;
                    unit.slideStepY = 0;
                }
            }
            SlotGame.showProgress(20480);
            // Each entry of levelUnits[stage] becomes one hostile. allUnits is sized for the
            // hostiles plus the party.
            int length = battle.levelUnits[stage].length;
            battle.allUnits = new Unit[length + battle.playerCount];
            battle.foeCount = (byte) length;
            // Colours are handed out from the last palette index down. For example, the first
            // hostile gets 11 and the second gets 10.
            byte color = (byte) (tabFillColors.length - 1);
            battle.hostileUnits = new Unit[length];
            for (int i = 0; i < length; i++) {
                // entry: data index in the top byte, then tile x, tile y, AI mode and facing
                int entry;
                int dataIndex = ((entry = battle.levelUnits[stage][i]) & ~0xffffff) >>> 24;
                long data;
                // The type is the top byte of the long. The >> 56 sign-extends, but the byte cast
                // keeps the value.
                byte type = (byte) (((data = unitData[dataIndex]) & ~0xffffffffffffffL) >> 56);
                byte icon = 0;
                int item;
                // Only items 0 to 18 have an icon in Animation.iconIndex. Any other item keeps
                // icon 0.
                if ((item = (int) ((data & 0xff0000L) >> 16)) >= 0 && item < 19) {
                    icon = Animation.weaponSpriteKinds[item];
                }
                Unit unit;
                (unit = new Unit(typeSpriteSets[type], icon)).type = type;
                unit.level = (byte) ((data & 0xff000000000000L) >> 48);
                unit.defense = (byte) ((data & 0xff0000000000L) >> 40);
                unit.attack = (byte) ((data & 0xff00000000L) >> 32);
                // The byte cast keeps only bits 24-31 of the masked value, so hp is that single
                // byte.
                unit.durability = (byte) ((data & ~0xffffffL) >> 24);
                unit.weapon = (byte) ((data & 0xff0000L) >> 16);
                unit.armor = (byte) ((data & 0xff00L) >> 8);
                unit.accessory = (byte) (data & 0xffL);
                // Enemies start at full health.
                unit.maxDurability = unit.durability;
                // For example, entry 0x02050381 gives data index 2, tile (5, 3) and so posX 80 and
                // posY 48, aiMode 8 and facing 1.
                unit.posX = (entry >> 16 & 0xff) << 4;
                unit.posY = (entry >> 8 & 0xff) << 4;
                unit.hostile = true;
                unit.facing = (byte) (entry & 0xf);
                unit.aiMode = (byte) ((entry & 0xf0) >> 4);
                unit.layer = 3;
                battle.setUnitAnimation(unit, 0);
                // The sprite id comes from the type through Unit.spriteIds, not from unitData.
                unit.characterId = Unit.CHARACTER_OF_TYPE[type];
                unit.prepare();
                // Types 1, 9 and 10 get an item tier: items 0-4 give tier 0, 5-12 give tier 1 and
                // 13-18 give tier 2. Any other id leaves the tier unchanged.
                if (unit.type == 1 || unit.type == 9 || unit.type == 10) {
                    byte itemId;
                    if ((itemId = unit.weapon) >= 0 && itemId < 5) {
                        unit.weaponClass = 0;
                    } else if (itemId >= 5 && itemId < 13) {
                        unit.weaponClass = 1;
                    } else if (itemId >= 13 && itemId < 19) {
                        unit.weaponClass = 2;
                    }
                }
                unit.wasHit = false;
                unit.attacked = false;
                unit.charmed = false;
                unit.alpha = 127;
                unit.colorIndex = color--;
                battle.hostileUnits[i] = unit;
                // Each hostile passes a distinct value to swapTile: its index plus 4.
                battle.swapTile(unit, i + 4);
                if (typeSpriteSets[type] >= 1) {
                    needsBanner = true;
                }
            }
            // bannerSprite is created only when some unit needs it. runOp's death branch with op 1
            // uses it.
            if (needsBanner) {
                battle.bannerSprite = new Sprite(9);
                battle.bannerSprite.visible = false;
            }
            SlotGame.showProgress(40960);
            // turnOrder is read below only after updateTurnOrder and loadImages have run.
            battle.updateTurnOrder(true);
            Effects.clear();
            SlotGame.showProgress(61440);
            battle.loadImages();
            SlotGame.showProgress(81920);
            battle.tileMap.setBounds(battle.stageBounds[stage][0].x, battle.stageBounds[stage][0].y,
                    battle.stageBounds[stage][1].x, battle.stageBounds[stage][1].y);
            battle.tileMap.locked = true;
            battle.aiController.setParty(battle.friendlyUnits);
            battle.aiController.setEnemies(battle.hostileUnits);
            MapRenderer.loadSpawns(battle.levelSpawns[stage]);
            // The active unit is the first non-hostile in turnOrder. If there is none,
            // placingIndex keeps its previous value.
            for (int i = 0; i < battle.turnOrder.length; i++) {
                if (!battle.turnOrder[i].hostile) {
                    battle.placingIndex = (byte) i;
                    break;
                }
            }
            battle.activeUnit = battle.turnOrder[battle.placingIndex];
            SlotGame.showProgress(92160);
            for (int i = 0; i < battle.tileMap.startArea.length; i++) {
                battle.tileMap.startArea[i] = false;
            }
            state = 17;
            battle.tileMap.setStartArea(battle.startAreas[stage][0], battle.startAreas[stage][1]);
            // Takes the centre of the start area and snaps it down to the 16-pixel grid. For
            // example, corner x values 32 and 104 give 32 + 36 = 68, and 68 / 16 << 4 = 64.
            int centerX = battle.startAreas[stage][0].x + (battle.startAreas[stage][1].x - battle.startAreas[stage][0].x >> 1);
            int centerY = battle.startAreas[stage][0].y + (battle.startAreas[stage][1].y - battle.startAreas[stage][0].y >> 1);
            int snapX = centerX / 16 << 4;
            int snapY = centerY / 16 << 4;
            battle.activeUnit.posX = snapX;
            battle.activeUnit.posY = snapY;
            battle.cameraX = battle.activeUnit.posX;
            battle.cameraY = battle.activeUnit.posY;
            // The camera starts on the active unit with no drift.
            battle.offsetX = 0;
            battle.offsetY = 0;
            battle.tileMap.centerOn(battle.cameraX, battle.cameraY);
            battle.tileMap.update();
            battle.tileMap.refresh();
            if (SlotGame.currentLevel == 22) {
                battle.tutorialMarker.visible = false;
            }
            SlotGame.showProgress(102400);
            SlotGame.bannerShown = true;
            // The banner goes under the fade, the bar and the banner are cleared while the screen
            // is dark, and the battle fades in with its music.
            battle.display.fadeScreen(false);
            SlotGame.showingProgress = false;
            SlotGame.bannerActive = false;
            battle.counterattacking = false;
            if (SlotGame.soundOn) {
                SoundPlayer.play(0, -1);
            }
            battle.keyBits = 0;
            battle.display.fadeScreen(true);
            battle.countActive(true);
            battle.aiController.update(battle.activeUnit);
            // In currentLevel 22, the first stage opens with message 2 and state 21 instead of 17.
            if (SlotGame.currentLevel == 22 && battle.currentStage == 0) {
                battle.tutorialMarker.visible = false;
                showEventMessage(2, 16);
                state = 21;
            }
            battle.unitDied = false;
        }
    }

    /**
     * Marks a stage as done without playing it, so startStage skips it later. It still counts
     * toward stagesPlayed, which resetParty compares with stageCount.
     */
    public static void clearStage(int stage) {
        instance.stagesPlayed++;
        instance.stageCleared[stage] = true;
    }

    /**
     * Ends a stage and readies the survivors for the next one. At least one party member must have
     * hp above zero, because friendlyUnits[0] is read right after the survivors are compacted.
     */
    private void resetParty() {
        display.fadeScreen(false);
        state = 0;
        int index = tiles.length;
        // Tile values below 30 are cleared to -1. Values of 30 and above carry over to the next
        // stage.
        while (--index >= 0) {
            if (tiles[index] < 30) {
                tiles[index] = -1;
            }
        }
        // Two passes: the first counts survivors, the second copies them in order into an array of
        // exactly that size.
        int alive = 0;
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].durability > 0) {
                alive++;
            }
        }
        this.playerCount = (byte) alive;
        Unit[] survivors = new Unit[this.playerCount];
        int next = 0;
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].durability > 0) {
                survivors[next++] = friendlyUnits[i];
            }
        }
        friendlyUnits = survivors;
        // Move a unit of type 0 to the front of the party
        if (friendlyUnits[0].type != 0) {
            // Each type-0 unit found is swapped into slot 0, so the last one found ends up first.
            for (int i = 0; i < friendlyUnits.length; i++) {
                if (friendlyUnits[i].type == 0 && i != 0) {
                    Unit swap = friendlyUnits[0];
                    friendlyUnits[0] = friendlyUnits[i];
                    friendlyUnits[i] = swap;
                }
            }
        }
        // leaderSlot follows the leader chosen above.
        leaderSlot = friendlyUnits[0].characterId;
        for (int i = 0; i < friendlyUnits.length; i++) {
            Unit unit;
            // turns grows by 100 for each full tenth of maxHp missing, rounded down. For
            // example, maxHp 20 and hp 15 give tenth = 204800 / 100 = 2048 and missing = 5120 /
            // 2048 = 2, which adds 200. Nothing here resets it.
            if ((unit = friendlyUnits[i]).durability < unit.maxDurability) {
                int tenth = (unit.maxDurability * 10 << 10) / 100;
                int missing = (unit.maxDurability - unit.durability << 10) / tenth;
                turns += missing * 100;
            }
            // Remove any temporary stat boosts
            if (unit.boostTurns > 0) {
                unit.boostTurns = 0;
                unit.attack -= unit.attackBoost;
                unit.maxDurability -= unit.maxDurabilityBoost;
                unit.durability -= unit.durabilityBoost;
                unit.defense -= unit.defenseBoost;
                if (unit.durability <= 0) {
                    // Removing the hp buff can drop hp to 0 or below, so it is floored at 1 and no
                    // survivor dies here.
                    unit.durability = 1;
                }
            }
            unit.visible = true;
        }
        for (int i = 0; i < friendlyUnits.length; i++) {
            // Ability 34 fully heals its own unit.
            if (friendlyUnits[i].accessory == 34) {
                friendlyUnits[i].durability = friendlyUnits[i].maxDurability;
            }
        }
        // If any member has equipment 36 to 39, every type-0 member is fully healed. The loop
        // stops at the first match, so the heal runs once.
        int holder36 = 0;
        while (holder36 < friendlyUnits.length) {
            if (friendlyUnits[holder36].armor < 36 || friendlyUnits[holder36].armor > 39) {
                holder36++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].type == 0) {
                    friendlyUnits[j].durability = friendlyUnits[j].maxDurability;
                }
            }
            break;
        }
        // Same pattern: equipment 41 fully heals type-1 members.
        int holder41 = 0;
        while (holder41 < friendlyUnits.length) {
            if (friendlyUnits[holder41].armor != 41) {
                holder41++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].type == 1) {
                    friendlyUnits[j].durability = friendlyUnits[j].maxDurability;
                }
            }
            break;
        }
        // Same pattern: equipment 44 fully heals type-4 members.
        int holder44 = 0;
        while (holder44 < friendlyUnits.length) {
            if (friendlyUnits[holder44].armor != 44) {
                holder44++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].type == 4) {
                    friendlyUnits[j].durability = friendlyUnits[j].maxDurability;
                }
            }
            break;
        }
        // Type-2 members are always restored to full hp.
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].type == 2) {
                friendlyUnits[i].durability = friendlyUnits[i].maxDurability;
            }
        }
        // Slot n takes stageTiles[currentStage][n]. The unit sits 8 pixels up and left of the
        // cell point, while its height is read at the point itself.
        int n = this.playerCount;
        while (--n >= 0) {
            Unit unit = friendlyUnits[n];
            Cell cell = stageTiles[currentStage][n];
            unit.posX = cell.x - 8;
            unit.posY = cell.y - 8;
            unit.terrain = (byte) tileMap.terrainAt(cell.x, cell.y);
            unit.facing = 4;
            unit.setAnimation(2);
            unit.updateTile();
            unit.cellX = 0;
            unit.cellY = 0;
        }
        // Hostiles and their shadows are released and the array is dropped. It stays null until
        // the next startStage.
        if (hostileUnits != null) {
            for (int i = 0; i < hostileUnits.length; i++) {
                hostileUnits[i].release();
                hostileUnits[i].portrait.release();
            }
        }
        hostileUnits = null;
        // The banner is released too, and startStage creates it again only when needed.
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        Effects.clear();
        cameraFollows = true;
        showTileMarks = false;
        hudShown = false;
        actionReady = false;
        pathShown = false;
        tileMap.locked = false;
        // With finished set, cameraX and cameraY keep their previous values instead of jumping
        // to the leader.
        if (!finished) {
            cameraX = friendlyUnits[0].posX;
            cameraY = friendlyUnits[0].posY;
        }
        tileMap.centerOn(cameraX, cameraY);
        tileMap.update();
        tileMap.refresh();
        Hud.reset();
        if (SlotGame.soundOn) {
            SoundPlayer.play(1, -1);
        }
        display.fadeScreen(true);
        inputLocked = false;
        if (SlotGame.currentLevel == 22 && currentStage == 3) {
            showMessage(24, 16);
        }
        // Once stagesPlayed reaches stageCount, followUpDelay is raised by 10.
        if (stagesPlayed >= stageCount) {
            followUpDelay += 10;
        }
    }

/*
 * Runs a turn-based fight on a tile grid. updateTurnOrder ranks living units by waitTime into
 * turnOrder, and beginUnitTurn and endUnitTurn open and close the turn of the unit at the front.
 * selectAction and moveSelection then check which targets an action may take and cycle the cursor
 * through them. startFlight, traceShot and handleImpact move a projectile in 10-bit fixed point,
 * stop it at walls, objects or units, and apply what it hits. Much of the shared state is static
 * (state, followUpDelay, actionIndex), and the tiles array records which unit or object stands on
 * each cell.
 */
    /**
     * Selection sort: for each slot it takes the living, not yet placed unit with the lowest
     * waitTime. queued marks units already placed or dead. At least one unit must be alive,
     * because entry 0 is read afterwards.
     */
    private void updateTurnOrder(boolean recalc) {
   int friendlyAlive = friendlyUnits.length;
   int fIndex = friendlyAlive;
   while (--fIndex >= 0) {
      // With recalc, accuracy becomes the fresh waitTime; beginUnitTurn later adds accuracy
      // again, so a unit that has acted moves further back in the order.
      if (recalc) {
         friendlyUnits[fIndex].computeWaitTime();
         friendlyUnits[fIndex].baseWaitTime = friendlyUnits[fIndex].waitTime;
      }
      friendlyUnits[fIndex].queued = false;
      if (friendlyUnits[fIndex].durability <= 0) {
         friendlyAlive--;
         friendlyUnits[fIndex].queued = true;
      }
   }
   int hostileAlive = hostileUnits.length;
   int hIndex = hostileAlive;
   while (--hIndex >= 0) {
      if (recalc) {
         hostileUnits[hIndex].computeWaitTime();
         hostileUnits[hIndex].baseWaitTime = hostileUnits[hIndex].waitTime;
      }
      hostileUnits[hIndex].queued = false;
      if (hostileUnits[hIndex].durability <= 0) {
         hostileAlive--;
         hostileUnits[hIndex].queued = true;
      }
   }
   this.turnOrder = new Unit[friendlyAlive + hostileAlive];
   for (int slot = 0; slot < friendlyAlive + hostileAlive; slot++) {
      int bestAttack = Integer.MAX_VALUE;
      Unit best = null;
      // Scans both arrays as one index range: the friendly units first, then the hostile units at
      // pos minus the friendly count.
      int pos = friendlyUnits.length + hostileUnits.length;
      while (--pos >= 0) {
         Unit candidate = null;
         if (pos < friendlyUnits.length) {
            candidate = friendlyUnits[pos];
         } else {
            candidate = hostileUnits[pos - friendlyUnits.length];
         }
         if (!candidate.queued && candidate.waitTime < bestAttack && candidate.durability > 0) {
            best = candidate;
            bestAttack = candidate.waitTime;
         } else if (!candidate.queued && candidate.waitTime == bestAttack && candidate.durability > 0 && chance(50)) {
            best = candidate;
            bestAttack = candidate.waitTime;
         }
      }
      this.turnOrder[slot] = best;
      best.queued = true;
   }
   // Rebases the order so the first unit has 0. Example: powers 30, 12, 20 sort to 12, 20, 30 and
   // become 0, 8, 18.
   int base = this.turnOrder[0].waitTime;
   int remaining = this.turnOrder.length;
   while (--remaining >= 0) {
      this.turnOrder[remaining].waitTime -= base;
   }
}

    public final void endUnitTurn() {
        this.orderMarkerShown = false;
        // Reverses the swap from beginUnitTurn: the saved code goes back into the cell, and the
        // code that was there is kept in tileBelow for the unit's next turn.
        this.activeUnit.tileBelow = this.swapTile(this.activeUnit, this.activeTileCode);
        if (SlotGame.currentLevel == 22) {
            this.activeUnit.tutorialStep++;
        }

        if (this.activeUnit.durability > 0) {
            this.checkNearObject(this.activeUnit, true);
        }

        if (this.activeUnit.charmed) {
            this.activeUnit.charmed = false;
        }

        // Counts down a timed effect. When the count reaches zero, the four prev* amounts are
        // taken off the stats, and durability is held at no less than 1.
        if (this.activeUnit.boostTurns > 0 && --this.activeUnit.boostTurns == 0) {
            this.activeUnit.attack -= this.activeUnit.attackBoost;
            this.activeUnit.maxDurability -= this.activeUnit.maxDurabilityBoost;
            this.activeUnit.durability -= this.activeUnit.durabilityBoost;
            this.activeUnit.defense -= this.activeUnit.defenseBoost;
            if (this.activeUnit.durability <= 0) {
                this.activeUnit.durability = 1;
            }

            // Shifts nextWaitTime by the change in waitTime from the recompute. Example: 40
            // with attack 10 going to 14 gives 44.
            this.activeUnit.nextWaitTime -= this.activeUnit.waitTime;
            this.activeUnit.computeWaitTime();
            this.activeUnit.nextWaitTime += this.activeUnit.waitTime;
        }

        this.unitPanelSpeed = -8;
        this.hasMoved = false;
        this.targetPanelShown = false;
        state = 10;
        followUpDelay = 0;
        // A dead unit or a cleared field skips the normal end and goes straight to prepareTurn.
        if (this.activeUnit.durability <= 0 || this.foeCount == 0) {
            this.prepareTurn();
            return;
        }

        this.activeUnit.slideStepY -= 8;
    }

    /**
     * Sets the state after a turn. A pending reload rebuilds the unit list and the turn order
     * without recomputing attack. An empty hostile side either chains into another level (level
     * 22, stage 0) or ends the battle when no dialog is open.
     */
    private void prepareTurn() {
        followUpDelay = 1;
        this.unitDied = false;
        if (this.activeUnit.friendly) {
            this.aiController.update(this.activeUnit);
            // Stops here in state 23 while a busy sequence is still running, unless a reload is
            // pending or state is already 22 or more.
            if (this.dialogOpen && (!this.needsReload && state < 22)) {
                state = 23;
                return;
            }
        }

        if (this.needsReload) {
            this.aiController.update(this.activeUnit);
            this.needsReload = false;
            this.aiController.setEnemies(this.hostileUnits);
            // allUnits is created empty here at full size; this code never fills it.
            this.allUnits = new Unit[this.hostileUnits.length + this.friendlyUnits.length];
            this.updateTurnOrder(false);
            this.countActive(true);
            this.slideBars(true);
            state = 19;
            this.hudShown = false;
            followUpDelay = 0;
        } else {
            state = 10;
        }

        if (this.foeCount == 0) {
            if (SlotGame.currentLevel == 22 && this.currentStage == 0) {
                showEventMessage(9, 16);
                state = 22;
                return;
            }

            if (!this.dialogOpen) {
                this.resetParty();
            }
        }
    }

    /**
     * Takes turnOrder[0] as the active unit, writes its own cell code, and pushes it back in
     * the order by adding accuracy to waitTime. Units in the listed slot or states regain a
     * fifth of maxDurability per turn, up to that threshold.
     */
    private void beginUnitTurn() {
        this.activeUnit = this.turnOrder[0];
        this.activeTileCode = this.swapTile(this.activeUnit, this.activeUnit.tileBelow);
        this.savedFacing = this.activeUnit.facing;
        this.activeUnit.turnStartX = this.activeUnit.posX;
        this.activeUnit.turnStartY = this.activeUnit.posY;
        this.activeUnit.fortified = false;
        this.activeUnit.waitTime += this.activeUnit.baseWaitTime;
        this.activeUnit.nextWaitTime = this.activeUnit.waitTime;
        this.tileMap.centerOn(this.activeUnit.posX, this.activeUnit.posY, false);
        cameraFollows = true;
        this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
        commandQueue[23] = -1;
        state = 9;
        if (this.activeUnit.accessory == 34 || this.activeUnit.type == 2 || this.activeUnit.type == 11 || this.activeUnit.type == 12) {
            byte retreat;
            // Integer heal: threshold times 200 over 1000, so 50 gives 10 and 4 gives 0.
            int heal = (retreat = this.activeUnit.maxDurability) * 10 * 20 / 1000;
            if (this.activeUnit.durability + heal >= retreat) {
                this.activeUnit.durability = this.activeUnit.maxDurability;
            } else {
                this.activeUnit.durability += heal;
            }

            // Resets the portrait animation once durability is back to at least half the threshold,
            // unless the unit is hostile.
            if (!this.activeUnit.hostile && this.activeUnit.durability >= this.activeUnit.maxDurability >> 1) {
                this.activeUnit.portrait.setAnimation(0);
            }
        }

        this.unitPanelSpeed = 8;
        this.actionIcon.setAnimation(1);
        this.inputLocked = false;
    }

    /**
     * Always shows the cursor for 16 ticks and clears actionReady, which each action path then
     * sets again as it needs.
     */
    public final void setCursor(int x, int y, int timer) {
        cursorGliding = true;
        this.cursorX = (short) x;
        this.cursorY = (short) y;
        this.cursorSpeed = 16;
        cameraFollows = true;
        this.actionReady = false;
    }

    /**
     * Action indexes fall into bands: 0–18 go to state 6 without a target, 19–20 to state 8 with
     * target cycling, 21–27 need a living hostile one tile (16 px) away orthogonally, 28–29 need a
     * matching unit anywhere, and 36–44 need a suitable friendly unit nearby. Indexes 30–35 only
     * record the skill. Negative values do nothing.
     */
    private void selectAction(int action) {
   if (action >= 0) {
      actionIndex = action;
      this.currentSkill = itemStats[action];
      if (action < 30) {
         if (action >= 0 && action < 19) {
            setUnitAnimation(this.activeUnit, 18);
            state = 6;
            this.adjacentIndex = 0;
            this.sortByDistance(this.activeUnit);
            return;
         } else if (action >= 19 && action < 21) {
            state = 8;
            cameraFollows = true;
            this.inputLocked = true;
            this.actionReady = true;
            this.actionIcon.setAnimation(3);
            this.sortByDistance(this.activeUnit);
            cameraFollows = true;
            this.moveSelection(true, false);
            return;
         } else if (action >= 28) {
            this.sortByDistance(this.activeUnit);
            int found = 0;
            for (int idx = 0; idx < this.allUnits.length; idx++) {
               Unit candidate;
               if ((candidate = this.allUnits[idx]).durability > 0) {
                  if (action == 28) {
                     if ((candidate.type >= 1 && candidate.type < 4 || candidate.type >= 9 && candidate.type < 15) && !candidate.charmed && candidate.hostile) {
                        found = 1;
                        break;
                     }
                  } else if ((candidate.type == 4 || candidate.type >= 15) && !candidate.charmed && candidate.hostile) {
                     found = 1;
                     break;
                  }
               }
            }

            if (found == 1) {
               this.actionIcon.setAnimation(7);
               cameraFollows = true;
               this.actionReady = true;
               this.targetPanelShown = true;
               this.target = null;
               state = 15;
               this.moveSelection(true, false);
               return;
            }
         } else {
           Unit hostile;
            int left = this.activeUnit.posX - 16;
            int right = this.activeUnit.posX + 16;
            int up = this.activeUnit.posY - 16;
            int down = this.activeUnit.posY + 16;
            this.adjacentIndex = -1;
            int index = this.hostileUnits.length;
            while (--index >= 0) {
               hostile = this.hostileUnits[index];
               if (hostile.durability > 0 && (hostile.posX == left && hostile.posY == this.activeUnit.posY || hostile.posX == right && hostile.posY == this.activeUnit.posY
                     || hostile.posX == this.activeUnit.posX && hostile.posY == up || hostile.posX == this.activeUnit.posX && hostile.posY == down)) {
                  state = 6;
                  this.adjacentIndex = 0;
                  this.target = null;
                  this.moveSelection(true, false);
                  break;
               }
            }

            if (this.adjacentIndex < 0) {
               return;
            }
            return;
         }
      } else if (action >= 36 && action <= 44) {
     int left = this.activeUnit.posX - 16;
         int right = this.activeUnit.posX + 16;
         int up = this.activeUnit.posY - 16;
         int down = this.activeUnit.posY + 16;
         this.adjacentIndex = -1;
         int index = this.friendlyUnits.length;

         Unit ally;
         // Walks friendlyUnits from the end and returns when none qualifies. A unit qualifies if
         // it is friendly, not hostile, not charmed, meets the rule for the action (36–39: state 0
         // and hurt, 41: state 1 and hurt, 44: state 4 and hurt, 42–43: state not 4 and below 15),
         // and stands next to or on the active unit.
         do {
            if (--index < 0) {
               return;
            }
         } while ((ally = this.friendlyUnits[index]).durability <= 0 || ally.hostile || ally.charmed
               || (actionIndex < 36 || actionIndex > 39 || ally.type != 0 || ally.durability >= ally.maxDurability)
                  && (actionIndex != 44 || ally.type != 4 || ally.durability >= ally.maxDurability)
                  && (actionIndex != 41 || ally.type != 1 || ally.durability >= ally.maxDurability)
                  && (actionIndex < 42 || actionIndex > 43 || ally.type == 4 || ally.type >= 15)
               || (ally.posX != left || ally.posY != this.activeUnit.posY)
                  && (ally.posX != right || ally.posY != this.activeUnit.posY)
                  && (ally.posX != this.activeUnit.posX || ally.posY != up)
                  && (ally.posX != this.activeUnit.posX || ally.posY != down)
                  && (ally.posX != this.activeUnit.posX || ally.posY != this.activeUnit.posY));

         // Icon 9 is for action 44 and icon 8 for the other helper actions; selection then starts
         // with requireAlive set.
         state = 14;
         this.adjacentIndex = 0;
         if (actionIndex == 44) {
            this.actionIcon.setAnimation(9);
         } else {
            this.actionIcon.setAnimation(8);
         }

         this.target = null;
         this.moveSelection(true, true);
      }
   }
}

    /**
     * Moves the target one step forward or back through the candidates, wrapping at both ends, and
     * turns the active unit to face it. The loops end only once an entry qualifies, so callers
     * reach here after a candidate has been found.
     */
    private void moveSelection(boolean forward, boolean requireAlive) {
      Unit candidate;
      Unit nearby;
      Unit previousTarget = this.target;
      // Range 0 cycles turnOrder by adjacentIndex and takes only orthogonal neighbours 16 px away,
      // or the active unit's own cell for actions 36–44. It also applies the same state and hurt
      // rules as selectAction.
      if (this.currentSkill.range == 0) {
         int left = this.activeUnit.posX - 16;
         int right = this.activeUnit.posX + 16;
         int up = this.activeUnit.posY - 16;
         int down = this.activeUnit.posY + 16;

         while (true) {
            if (forward) {
               if (++this.adjacentIndex > this.turnOrder.length - 1) {
                  this.adjacentIndex = 0;
               }
            } else if (--this.adjacentIndex < 0) {
               this.adjacentIndex = (byte) (this.turnOrder.length - 1);
            }

            if (((nearby = this.turnOrder[this.adjacentIndex]).posX == left && nearby.posY == this.activeUnit.posY
                  || nearby.posX == right && nearby.posY == this.activeUnit.posY
                  || nearby.posX == this.activeUnit.posX && nearby.posY == up
                  || nearby.posX == this.activeUnit.posX && nearby.posY == down
                  || actionIndex >= 36 && actionIndex <= 44 && nearby.posX == this.activeUnit.posX && nearby.posY == this.activeUnit.posY)
               && (actionIndex < 28
                  || actionIndex >= 36 && actionIndex <= 39 && nearby.type == 0 && nearby.durability < nearby.maxDurability
                  || actionIndex == 41 && nearby.type == 1 && nearby.durability < nearby.maxDurability
                  || actionIndex == 44 && nearby.type == 4 && nearby.durability < nearby.maxDurability
                  || actionIndex >= 42 && actionIndex <= 43 && nearby.type != 4 && nearby.type < 15)) {
               // requireAlive chooses between units with friendly set and those with it clear; both
               // must not be charmed.
               if (requireAlive) {
                  if (nearby.friendly && !nearby.charmed) {
                     this.target = nearby;
                     break;
                  }
               } else {
                  if (!nearby.friendly && !nearby.charmed) {
                     this.target = nearby;
                     break;
                  }
               }
            }
         }
      } else {
         // Ranged skills cycle allUnits by cycleIndex. They skip dead units and friendly units that
         // are not charmed, require the state bands for 28 and 29, and skip the active unit for
         // other actions.
         do {
            if (forward) {
               if (++this.cycleIndex >= this.allUnits.length) {
                  this.cycleIndex = 0;
               }
            } else if (--this.cycleIndex < 0) {
               this.cycleIndex = (byte) (this.allUnits.length - 1);
            }
         } while (
            (candidate = this.allUnits[this.cycleIndex]).durability <= 0
               || candidate.friendly && !candidate.charmed
               || (
                  actionIndex == 28
                     ? (candidate.type < 1 || candidate.type >= 4) && (candidate.type < 9 || candidate.type >= 15)
                     : (actionIndex == 29 ? candidate.type != 4 && candidate.type < 15 : this.activeUnit.equals(candidate))
               )
         );

         this.target = this.allUnits[this.cycleIndex];
      }

      this.setCursor(this.target.posX, this.target.posY, 16);
      if (this.currentSkill.range > 0) {
         if (actionIndex < 19) {
            int dx = this.target.posX - this.activeUnit.posX;
            int dy = this.target.posY - this.activeUnit.posY;
            setFacing(this.activeUnit, dx, dy);
            setUnitAnimation(this.activeUnit, 21);
         }
      } else {
         // Facing codes: 0 when the target has smaller y, 4 when larger; any x difference then
         // overrides with 6 for left or 2 for right.
         int dx = this.target.posX - this.activeUnit.posX;
         int dy;
         if ((dy = this.target.posY - this.activeUnit.posY) < 0) {
            this.activeUnit.facing = 0;
         } else if (dy > 0) {
            this.activeUnit.facing = 4;
         }

         if (dx < 0) {
            this.activeUnit.facing = 6;
         } else if (dx > 0) {
            this.activeUnit.facing = 2;
         }

         if (actionIndex < 36) {
            setUnitAnimation(this.activeUnit, 42);
            this.activeUnit.setFrame(this.activeUnit.animation, 0);
         } else {
            setUnitAnimation(this.activeUnit, 0);
         }
      }

      // targetPanelSpeed restarts only when the target actually changes, so cycling back onto the same
      // unit keeps its count.
      if (!this.target.equals(previousTarget)) {
         this.targetPanelSpeed = 8;
      }
   }

    // 48-bit linear congruential generator with the java.util.Random constants.
    private static int nextRandomBits(int bits) {
        // Keeps 48 bits of state and returns the top `bits` of them; with 31 bits the result is
        // never negative.
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 48 - bits);
    }

    /**
     * Both ends are included. Example: randomRange(0, 100) has 101 outcomes.
     */
    public static int randomRange(int min, int max) {
        return min + nextRandomBits(31) % (max - min + 1);
    }

    /**
     * True for draws 0..percent, so chance(0) still succeeds 1 time in 101 and chance(100) always
     * does.
     */
    private static boolean chance(int percent) {
        return randomRange(0, 100) <= percent ? true : false;
    }

    /**
     * Steps a copy of the effect toward the end point and stops at the map edge, at walls, at
     * objects, at code 127 or at a living unit. The stop point becomes the new end point, and
     * tileX and tileY are left on the last tile entered. Returns true only when an object of kind
     * 49–74 outside the neighbouring tiles stops it.
     */
    public final boolean traceShot(int threshold, int mode) {
        boolean hit = false;
        int effectX = this.effectX;
        int effectY = this.effectY;
        int bounceOffset = this.bounceOffset;
        int stepX = this.stepX;
        int stepY = this.stepY;
        int bounceAmp = this.bounceAmp;
        int strict = 0;
        // Strict mode, used when both arguments match and are not 5, also stops on any cell value
        // above threshold except 4.
        if (threshold == mode && threshold != 5) {
            strict = 1;
        }

   this.tileX = this.originTileX;
   this.tileY = this.originTileY;

   do {
      effectX += stepX;
      effectY += stepY;
      bounceOffset -= bounceAmp;
      // Fixed point to pixels, then pixels to 16-px tiles; the tile checks run only when the path
      // enters a new tile.
      int px = effectX >> 10;
      int py = effectY >> 10;
      if (!this.tileMap.isInside(px, py)) {
         break;
      }

      int tx = px >> 4;
      int ty = py >> 4;
      if (tx != this.tileX || ty != this.tileY) {
         int cell;
         byte tile;
         this.tileX = tx;
         this.tileY = ty;
         if ((cell = this.tileMap.cellAt(tx, ty)) == 1 || strict != 0 && cell > threshold && cell != 4) {
            break;
         }

         // Codes 0–29 index units, 30 and up index objects, and 127 stops the path directly.
         if ((tile = this.tiles[ty * this.mapWidth + tx]) >= 0) {
            if (tile == 127) {
               break;
            }

            if (tile >= 30) {
               short kind;
               // Lifts the stop point by half of the remaining bounce so blocked effects land
               // above the obstacle.
               if ((kind = this.objects[tile - 30].kind) >= 49 && kind < 75) {
                  int dx = tx - this.originTileX;
                  int dy = ty - this.originTileY;
                  // only obstacles beyond the neighbouring tiles stop the path
                  if (dx < -1 || dx > 1 || dy < -1 || dy > 1) {
                     hit = true;
                     effectY -= bounceOffset >> 1;
                     break;
                  }
               } else if (kind >= 75 && kind < 92) {
                  effectY -= bounceOffset >> 1;
                  break;
               }
            } else {
               Unit unit;
               if (tile >= 4) {
                  unit = this.hostileUnits[tile - 4];
               } else {
                  unit = this.friendlyUnits[tile];
               }

               // Only living units stop the path, which snaps to 8 px right of and 4 px above the
               // unit's position.
               if (unit.durability > 0) {
                  effectX = unit.posX + 8 << 10;
                  effectY = unit.posY - 4 << 10;
                  break;
               }
            }
         }
      }

      // Clamps overshoot on each axis to the end point and freezes that axis, so the loop
      // condition is always met eventually.
      if (startX > destX && effectX < destX) {
         effectX = destX;
         stepX = 0;
      } else if (startX < destX && effectX > destX) {
         effectX = destX;
         stepX = 0;
      }

      if (startY > destY && effectY < destY) {
         effectY = destY;
         stepY = 0;
      } else if (startY < destY && effectY > destY) {
         effectY = destY;
         stepY = 0;
      }

      if (bounceOffset < 0) {
         bounceOffset = 0;
      }
   } while (effectX != destX || effectY != destY);

   // this.effectX and effectY are not advanced here; only the end point and the tile fields
   // change.
   this.destX = effectX;
   this.destY = effectY;
   return hit;
}

    // Integer square root, bit by bit.
    private static int isqrt(int value) {
        int rest = value;
        int root = 0;

        int bit;
        // Lowers bit to the highest power of four not above value; if value is below 1, bit
        // reaches 0 and the method returns early.
        for (bit = 1073741824; bit > rest; bit >>= 2) {
            if (bit == 0) {
                return 0;
            }
        }

        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root += bit << 1;
            }

            root >>= 1;
            bit >>= 2;
        }

        return root;
    }

    /**
     * Sets up a straight move in which the longer axis advances exactly one pixel per step.
     * Example (0,0) to (32,16): 32 steps, vx 1024, vy 512. It also resets pulseCounter.
     */
    public final void startFlight(int x1, int y1, int x2, int y2) {
        int dxAbs;
        if ((dxAbs = x2 - x1) < 0) {
            dxAbs = -dxAbs;
        }

        int dyAbs;
        if ((dyAbs = y2 - y1) < 0) {
            dyAbs = -dyAbs;
        }

        int steps;
        // Zero-length moves use one step to avoid dividing by zero.
        if ((steps = dxAbs > dyAbs ? dxAbs : dyAbs) == 0) {
            steps = 1;
        }

        int vx = (dxAbs << 10) / steps;
        if (x2 < x1) {
            vx = -vx;
        }

        int vy = (dyAbs << 10) / steps;
        if (y2 < y1) {
            vy = -vy;
        }

        int bounce;
        // effectKind 5 sets a pulse over two thirds of the steps, at least 1. Its bounce is steps
        // times 1024, divided by 100 before multiplying by 40; 32 steps give 13080.
        if (this.effectKind == 5) {
            this.pulseLimit = (steps << 1) / 3;
            if (this.pulseLimit == 0) {
                this.pulseLimit = 1;
            }

            this.pulseRate = 168960 / this.pulseLimit;
            bounce = (steps << 10) / 100 * 40;
        } else {
            // Other modes spread the amount of bounceOffset above 8192 evenly over the steps.
            bounce = (this.bounceOffset - 8192) / steps;
        }

        this.effectX = x1 << 10;
        this.effectY = y1 << 10;
        this.destX = x2 << 10;
        this.destY = y2 << 10;
        this.stepX = vx;
        this.stepY = vy;
        this.bounceAmp = bounce;
        this.startX = x1 << 10;
        this.startY = y1 << 10;
        this.pulseCounter = 0;
    }

    /**
     * Applies the projectile's arrival on tile (tileX, tileY). Outside effectKind 5, a living unit
     * there takes calcDamage. Objects of kind 49–60, or 92–97 in mode 5, change animation, and
     * kinds 57–60 also switch to skill 20 and deal area damage. The mode then chooses a particle
     * burst or an area hit.
     */
    private void handleImpact() {
        Unit struck;
        int px = this.effectX >> 10;
        int py = this.effectY >> 10;
        if (this.tileMap.isInside(px, py)) {
            if (this.effectKind != 5) {
                byte tile;
                if ((tile = this.tiles[this.tileY * this.mapWidth + this.tileX]) >= 0 && tile < 30) {
                    if (tile >= 4) {
                        struck = this.hostileUnits[tile - 4];
                    } else {
                        struck = this.friendlyUnits[tile];
                    }

                    if (struck.durability > 0) {
                        // Counts a skill hit only when the unit struck is the chosen target. The
                        // target follows whoever was struck unless counterattacking is set.
                        struck.takeHit(calcDamage(this.activeUnit, struck, actionIndex, true), this.activeUnit.posX,
                                this.activeUnit.posY);
                        this.impactSprite.setPosition(struck.posX + 8, struck.posY - 4);
                        if (struck.equals(this.target)) {
                            this.activeUnit.defenseGrowth++;
                        }

                        if (!this.counterattacking) {
                            this.target = struck;
                        }
                    }
                } else {
                    py = this.effectY >> 10;
                }
            }

            byte tile;
            Sprite object;
            short kind;
            if ((tile = this.tiles[this.tileY * this.mapWidth + this.tileX]) >= 30 && tile < 127
                    && ((kind = (object = this.objects[tile - 30]).kind) >= 49 && kind <= 60
                            || kind >= 92 && kind <= 97 && this.effectKind == 5)) {
                object.setAnimation(1);
                followUpDelay = 13;
                if (kind >= 57 && kind <= 60) {
                    followUpDelay = 20;
                    if (SlotGame.soundOn && this.effectKind != 5 && this.effectKind != 4) {
                        SoundPlayer.play(26, 1);
                    }

                    this.highlight.visible = true;
                    this.highlight.setAnimation(0);
                    this.highlight.setPosition(object.posX, object.posY);
                    shaking = true;
                    actionIndex = 20;
                    this.currentSkill = itemStats[20];
                    if (SlotGame.soundOn) {
                        SoundPlayer.play(26, 1);
                    }

                    this.applyAreaDamage(this.tileX << 4, this.tileY << 4);
                }
            }

            // Modes 0 and 3 end with particles only. Mode 4 centres the area hit on the tile
            // (tile*16+8) and mode 5 uses the exact effect pixel; any other mode does nothing
            // more.
            switch (this.effectKind) {
                case 0:
                case 3:
                    this.impactShown = true;
                    this.impactSprite.setPosition(px, py);
                    this.impactSprite.setAnimation(0);
                    this.impactSprite.visible = true;
                    if (followUpDelay == 0) {
                        followUpDelay = 20;
                    }

                    // Particle kinds 11/12 are for mode 0 and 13/14 for mode 3.
                    int particleA = 13;
                    int particleB = 14;
                    if (this.effectKind == 0) {
                        particleA = 11;
                        particleB = 12;
                    }

                    int ex = this.effectX >> 10;
                    int ey = this.effectY >> 10;

                    // Two passes of eight give 16 particles, a pair of each kind toward each of
                    // the four diagonals.
                    for (int pass = 0; pass < 2; pass++) {
                        Effects.spawn(ex, ey, 0, -2, 0, -2, 6, 10, particleA);
                        Effects.spawn(ex, ey, 0, -2, 0, -2, 6, 10, particleB);
                        Effects.spawn(ex, ey, 0, 2, 0, -2, 6, 10, particleA);
                        Effects.spawn(ex, ey, 0, 2, 0, -2, 6, 10, particleB);
                        Effects.spawn(ex, ey, 0, -2, 0, 2, 6, 10, particleA);
                        Effects.spawn(ex, ey, 0, -2, 0, 2, 6, 10, particleB);
                        Effects.spawn(ex, ey, 0, 2, 0, 2, 6, 10, particleA);
                        Effects.spawn(ex, ey, 0, 2, 0, 2, 6, 10, particleB);
                    }
                    return;
                case 4:
                    px = this.tileX << 4;
                    py = this.tileY << 4;
                    px += 8;
                    py += 8;
                    break;
                case 5:
                    break;
                default:
                    return;
            }

            if (SlotGame.soundOn) {
                SoundPlayer.play(26, 1);
            }

            this.impactShown = false;
            this.highlight.setPosition(px, py);
            this.highlight.setAnimation(0);
            this.highlight.visible = true;
            shaking = true;
            shakeShifted = false;
            this.applyAreaDamage(px, py);
            followUpDelay = 20;
        }
    }

    /**
     * Picks the animation frame for one of eight facings. Animations 21, 29 and 45 have five
     * directional variants (offsets 0–4); others have three (0–2). Facings 5–7 reuse the offsets
     * of facings 3–1 with transform 2. Example: anim 21 facing 6 gives 23, transform 2. A facing
     * outside 0–7 leaves both the animation and the transform as they were.
     */
    public static void setUnitAnimation(Unit unit, int anim) {
   int resolved = anim;
   if (anim == 21 || anim == 29 || anim == 45) {
      switch (unit.facing) {
         case 0:
            resolved = anim;
            unit.transform = 0;
            break;
         case 1:
            resolved = anim + 1;
            unit.transform = 3;
            break;
         case 2:
            resolved = anim + 2;
            unit.transform = 3;
            break;
         case 3:
            resolved = anim + 3;
            unit.transform = 3;
            break;
         case 4:
            resolved = anim + 4;
            unit.transform = 1;
            break;
         case 5:
            resolved = anim + 3;
            unit.transform = 2;
            break;
         case 6:
            resolved = anim + 2;
            unit.transform = 2;
            break;
         case 7:
            resolved = anim + 1;
            unit.transform = 2;
            break;
         default:
            break;
      }
   } else {
      switch (unit.facing) {
         case 0:
            resolved = anim;
            unit.transform = 0;
            break;
         case 1:
            resolved = anim;
            unit.transform = 3;
            break;
         case 2:
            resolved = anim + 1;
            unit.transform = 3;
            break;
         case 3:
            resolved = anim + 2;
            unit.transform = 3;
            break;
         case 4:
            resolved = anim + 2;
            unit.transform = 1;
            break;
         case 5:
            resolved = anim + 2;
            unit.transform = 2;
            break;
         case 6:
            resolved = anim + 1;
            unit.transform = 2;
            break;
         case 7:
            resolved = anim;
            unit.transform = 2;
            break;
         default:
            break;
      }
   }

   // Restarts only when the frame set changes or has stopped, so repeated calls each tick do not
   // reset the animation.
   if (unit.animation != resolved || !unit.playing) {
      unit.setAnimation(resolved);
   }
}

    /**
     * Writes value into the cell under the sprite's pixel position (divided by 16) and returns the
     * code that was there; the byte cast keeps values in -128..127.
     */
    private byte swapTile(Sprite sprite, int value) {
        byte old = this.tiles[((sprite.posY >> 4) * this.mapWidth + (sprite.posX >> 4))];
        this.tiles[((sprite.posY >> 4) * this.mapWidth + (sprite.posX >> 4))] = (byte) value;
        return old;
    }

/*
 * Runs a tactical battle: it keeps the friendly and hostile unit arrays, turns a found path into a
 * queue of step directions, rolls hit chances and scatter for aimed actions, works out damage from
 * the itemStats table with element modifiers, and loads only the skill icons the current units
 * use. Shared static fields such as state, followUpDelay and actionIndex are set by startSpell and
 * startCast for the rest of the game loop to read. A move is laid down by buildPath before commitMove
 * charges its length against nextWaitTime. buildBlockMap needs readObjects to have filled
 * objects, and needs tiles and mapWidth set.
 */
    /**
     * Damage is power minus the defender's slotC power, floored at 0. A matching WEAK_ELEMENT
     * element adds half and RESISTED_ELEMENT removes half, e.g. power 40 on SET_A gives 60, minus 15
     * gives 45, or 90 if doubled. Indices 19, 20 and 28 and above give 0.
     */
    public final int calcDamage(Unit unit, Unit defender, int skillIndex, boolean canDouble) {
        if(skillIndex < 0 || skillIndex >= 45) {
            return 0;
        }
        // A hostile attacker can never get the doubled hit.
        if(unit.hostile) {
            canDouble = false;
        }
        if(skillIndex >= 0 && skillIndex < 19) {
            Animation skill = itemStats[skillIndex];
            int armor = 0;
            if(defender.accessory >= 0) {
                armor = itemStats[defender.accessory].power & 0xff;
            }
            int power = skill.power & 0xff;
            if(skill.element == Unit.WEAK_ELEMENT[defender.type]) {
                power += power >> 1;
            }
            if(skill.element == Unit.RESISTED_ELEMENT[defender.type]) {
                power -= power >> 1;
            }
            int damage;
            if((damage = power - armor) < 0) {
                damage = 0;
            }
            // When both units share the same friendly flag and neither is charmed, damage is cut to a
            // third and doubling is cancelled.
            if(unit.friendly && !unit.charmed && defender.friendly && !defender.charmed || !unit.friendly && !unit.charmed && !defender.friendly && !defender.charmed) {
                damage /= 3;
                canDouble = false;
            }
            // Doubling compares level with hitRoll, the hit roll stored by rollAimPoint,
            // so that roll must happen before this call.
            if(canDouble && SlotGame.currentLevel != 22 && hitRoll <= unit.level) {
                damage += damage;
                confirmSprite.setAnimation(0);
                confirmSprite.visible = true;
                confirmSprite.setPosition(defender.posX + 8, defender.posY - 8);
            }
            return damage;
        }
        if(skillIndex >= 21 && skillIndex < 28) {
            Animation skill = itemStats[skillIndex];
            // Half the attacker's attack is added to the skill power, e.g. attack 60 and power 20
            // give 50 before armour and element.
            int attackBonus = (unit.attack & 0xff) >> 1;
            int power = attackBonus + (skill.power & 0xff);
            int armorSkill = defender.accessory;
            int armor = 0;
            if(armorSkill >= 0) {
                armor = itemStats[armorSkill].power & 0xff;
            }
            if(skill.element == Unit.WEAK_ELEMENT[defender.type]) {
                power += power >> 1;
            }
            if(skill.element == Unit.RESISTED_ELEMENT[defender.type]) {
                power -= power >> 1;
            }
            int damage;
            if((damage = power - armor) < 0) {
                damage = 0;
            }
            // Unlike the first branch, this doubling uses a fresh roll from randomRange(0, 99)
            // that must fall below level.
            if(canDouble && randomRange(0, 99) < unit.level) {
                damage += damage;
                confirmSprite.setAnimation(0);
                confirmSprite.visible = true;
                confirmSprite.setPosition(defender.posX + 8, defender.posY - 8);
            }
            return damage;
        } else {
            return 0;
        }
    }

    // Encodes the found path as step directions into commandQueue, ending at index 23 and preceded by -1.
    public final void buildPath(int targetX, int targetY) {
        // findPath fills tileMap.path; each entry packs the tile column in the low byte and the
        // tile row in the high byte.
        tileMap.findPath(activeUnit.posX, activeUnit.posY, targetX, targetY);
        // Pixel positions become tile coordinates by dividing by 16, e.g. posX 40 is column 2.
        int col = activeUnit.posX >> 4;
        int row = activeUnit.posY >> 4;
        int queueIndex = 23;
        int pathIndex = tileMap.path.size();
        // Path entries are read from last to first, each giving the step from the previously
        // visited tile, starting from the unit's own tile.
        while (--pathIndex >= 0) {
            short packed = ((Short)tileMap.path.elementAt(pathIndex)).shortValue();
            int nextCol = packed & 0xff;
            int nextRow = packed >> 8 & 0xff;
            int step = -1;
            // Codes are 0 for left, 1 for right, 2 for up and 3 for down; a repeated tile yields
            // -1.
            if(nextCol < col) {
                step = 0;
            } else if(nextCol > col) {
                step = 1;
            } else if(nextRow < row) {
                step = 2;
            } else if(nextRow > row) {
                step = 3;
            }
            col = nextCol;
            row = nextRow;
            commandQueue[queueIndex--] = (byte)step;
        }
        commandQueue[queueIndex] = -1;
        pathShown = true;
    }

    /**
     * Draws nothing for a unit whose durability is 0 or less.
     */
    private static void drawHpBar(Graphics g, Unit unit, int x, int y) {
        if (unit.durability <= 0) return;
        int fillColor = tabFillColors[unit.colorIndex];
        int borderColor = tabBorderColors[unit.colorIndex];
        int baseX = unit.posX, baseY;
        g.setColor(fillColor);
        // The fill is 14 px wide at or above maxDurability and shrinks in proportion below it,
        // e.g. durability 5 of threshold 10 gives 7 px.
        g.fillRect(baseX + (1 + x), ((baseY = unit.posY - 38) + y) + 16,
                (unit.durability < unit.maxDurability) ? (14 * unit.durability) / unit.maxDurability : 14,
                4);
        g.setColor(borderColor);
        // The 15 by 3 outline starts one pixel left of the fill, so it frames the full-width bar.
        g.drawRoundRect(baseX + x, (baseY + y) + 16, 15, 3, 2, 2);
    }

    /**
     * Counts the first playerCount friendly units and every hostile unit with durability above 0,
     * and sets hudShown so the new count gets picked up.
     */
    private void countActive(boolean flag) {
        hudShown = true;
        byte count = 0;
        for(int j = playerCount;--j >= 0;) {
            if(friendlyUnits[j] != null && friendlyUnits[j].durability > 0) {
                count++;
            }
        }
        for(int k = hostileUnits.length;--k >= 0;) {
            if(hostileUnits[k] != null && hostileUnits[k].durability > 0) {
                count++;
            }
        }
        activeCount = count;
    }

    // Applies an entered code to the units or the game state.
    public final void handleCode(String code) {
        // Both codes call takeHit with maxDurability on each living hostile unit; only
        // "946" also sets stageEndRequested and clears dialogOpen.
        if(code.equals("946") || code.equals("5455")) {
            if(hostileUnits != null) {
                for(int i = 0; i < hostileUnits.length; i++) {
                    if(hostileUnits[i].durability > 0) {
                        hostileUnits[i].takeHit(hostileUnits[i].maxDurability, 0, 0);
                    }
                }
            }
            if(code.equals("946")) {
                stageEndRequested = true;
                dialogOpen = false;
            }
            return;
        }
        if(code.equals("363")) {
            for(int j = 0; j < friendlyUnits.length; j++) {
                // Every friendly unit gets defenseGrowth 6 and attackGrowth 1, whatever its durability.
                friendlyUnits[j].defenseGrowth = 6;
                friendlyUnits[j].attackGrowth = 1;
            }
            winRequested = true;
            return;
        }
        if(code.equals("3245")) {
            for(int k = 0; k < friendlyUnits.length; k++) {
                if(friendlyUnits[k].durability > 0) {
                    friendlyUnits[k].takeHit(friendlyUnits[k].maxDurability, 0, 0);
                }
            }
            return;
        }
        if(code.equals("34625")) {
            winRequested = true;
            SlotGame.currentLevel = 21;
            return;
        }
        if(code.equals("343")) {
            // Only hostile slots 0 and 1 are touched, so at least two hostile units must exist.
            for(int l = 0; l < 2; l++) {
                if(hostileUnits[l].durability > 0) {
                    hostileUnits[l].takeHit(hostileUnits[l].maxDurability, 0, 0);
                }
            }

        }
    }

    /**
     * Record layout: a count byte, then per object two unsigned bytes for the Sprite constructor,
     * x and y as unsigned shorts stored minus one, a signed orientation byte and a frame byte. Any
     * read error is swallowed, leaving later slots of objects null.
     */
    public final void readObjects(DataInputStream in) {
        try {
            int count = in.readUnsignedByte();
            objects = new Sprite[count];
            for(int j = 0; j < count; j++) {
                Sprite sprite;
                (sprite = new Sprite(in.readUnsignedByte(), in.readUnsignedByte())).posX = in.readUnsignedShort() - 1;
                sprite.posY = in.readUnsignedShort() - 1;
                sprite.transform = in.readByte();
                sprite.setAnimation(in.readUnsignedByte());
                objects[j] = sprite;
            }

        }
        catch (Exception ex) {
        }
    }

    // Marks the tiles taken by each object: its own index + 30, blocked neighbours 127.
    private void buildBlockMap() {
        for(int i = 0; i < objects.length; i++) {
            Sprite sprite;
            int col = (sprite = objects[i]).posX >> 4;
            int row = sprite.posY >> 4;
            // Tiles are stored row by row, e.g. posX 40, posY 72 and mapWidth 20 give column 2,
            // row 4 and index 82; subtracting mapWidth reaches the row above.
            int index = row * mapWidth + col;
            // Adding 30 keeps object markers apart from the 127 used for blocked neighbours, so
            // object 0 is stored as 30.
            tiles[index] = (byte)(i + 30);
            switch(sprite.kind) {
                case 75:
                case 76:
                case 77:
                    // Orientation 3 blocks the tile to the right; every other orientation blocks
                    // the tile to the left.
                    if(sprite.transform == 3) {
                        tiles[index + 1] = 127;
                    } else {
                        tiles[index - 1] = 127;
                    }
                    break;

                case 80:
                    tiles[index - 1] = 127;
                    tiles[index + 1] = 127;
                    tiles[(index - 1) - mapWidth] = 127;
                    tiles[index - mapWidth] = 127;
                    tiles[(index + 1) - mapWidth] = 127;
                    break;

                case 81:
                    tiles[index - 1] = 127;
                    tiles[index - 2] = 127;
                    tiles[index + 1] = 127;
                    tiles[index + mapWidth] = 127;
                    tiles[(index + 1) + mapWidth] = 127;
                    tiles[(index - 1) + mapWidth] = 127;
                    tiles[(index - 2) + mapWidth] = 127;
                    tiles[((index - 2) + mapWidth) + mapWidth] = 127;
                    tiles[((index - 1) + mapWidth) + mapWidth] = 127;
                    break;

                case 85:
                case 88:
                case 89:
                case 90:
                    tiles[index - 1] = 127;
                    tiles[index + 1] = 127;
                    break;

                case 86:
                    if(sprite.transform == 3) {
                        tiles[index - 2] = 127;
                        tiles[index - 1] = 127;
                        tiles[index + 1] = 127;
                    } else {
                        tiles[index - 1] = 127;
                        tiles[index + 1] = 127;
                        tiles[index + 2] = 127;
                    }
                    break;

                case 87:
                    tiles[index - 1] = 127;
                    tiles[index + 1] = 127;
                    tiles[index + 2] = 127;
                    tiles[index + mapWidth] = 127;
                    tiles[(index + mapWidth + 1)] = 127;
                    break;

                case 91:
                    tiles[index - 1] = 127;
                    tiles[index + 1] = 127;
                    tiles[(index - mapWidth - 1)] = 127;
                    tiles[(index - mapWidth)] = 127;
                    tiles[(index - mapWidth + 1)] = 127;
                    tiles[(index + mapWidth - 1)] = 127;
                    tiles[(index + mapWidth)] = 127;
                    tiles[(index + mapWidth + 1)] = 127;
                    break;

                case 98:
                    // Type 98 blocks no tiles and only raises itemsToCollect while winCondition is 2.
                    if(winCondition == 2) {
                        itemsToCollect++;
                    }
            }
        }
    }

    /**
     * Moves the highlighted selector among three arrows: the old one drops back to frame group
     * start and moves 4 px down, the new one takes the next frame and rises 4 px. backward false steps
     * forward and true steps backward, both wrapping, and slot 1 is skipped when the unit has no
     * slotB.
     */
    private void cycleCommand(boolean backward) {
        int frame = commandIcons[selectedCommand].animation;
        // Rounding down to a multiple of 3 clears the highlight, e.g. frame 4 becomes 3.
        frame = frame / 3 * 3;
        commandIcons[selectedCommand].setAnimation(frame);
        commandIcons[selectedCommand].posY += 4;
        if(!backward) {
            selectedCommand++;
            if(selectedCommand > 2) {
                selectedCommand = 0;
            }
            if(activeUnit.armor == -1 && selectedCommand == 1) {
                selectedCommand = 2;
            }
        } else {
            selectedCommand--;
            if(selectedCommand < 0) {
                selectedCommand = 2;
            }
            if(selectedCommand == 1 && activeUnit.armor == -1) {
                selectedCommand = 0;
            }
        }
        commandIcons[selectedCommand].setAnimation(commandIcons[selectedCommand].animation + 1);
        commandIcons[selectedCommand].posY -= 4;
        int cost = 0;
        switch(selectedCommand) {
            case 0:
                cost = itemStats[activeUnit.weapon].weight & 0xff;
                break;

            case 1:
                cost = activeUnit.armor < 0 ? 0 : itemStats[activeUnit.armor].weight & 0xff;
                break;

            case 2:
                cost = activeUnit.weapon < 0 ? 0 : itemStats[activeUnit.weapon].weight & 0xff;
                break;
        }
        int pathLength = tileMap.path.size();
        // The next wait is recomputed from scratch, e.g. waitTime 30, a 3-step path and cost 12
        // give 30 + 30 + 12 = 72.
        activeUnit.nextWaitTime = activeUnit.waitTime + pathLength * 10 + cost;
    }

    public final void startSpell(Unit unit, int skillIndex) {
        currentSkill = itemStats[skillIndex];
        actionIndex = skillIndex;
        // The skill cost is added on top of whatever cycleCommand or an earlier step already put in
        // nextWaitTime.
        activeUnit.nextWaitTime += currentSkill.weight & 0xff;
        target = unit;
        if(skillIndex == 28) {
            startCast(target, skillIndex);
            return;
        }
        // Indices 18 to 20 aim at the cursor rather than the unit. 19 and 20 leave state at 8 with
        // animation 45, while 18 switches to state 6 and followUpDelay 16 like a direct target.
        if(skillIndex == 18 || skillIndex == 19 || skillIndex == 20) {
            int dx = MapRenderer.cursorX - activeUnit.posX;
            int dy = MapRenderer.cursorY - activeUnit.posY;
            setFacing(activeUnit, dx, dy);
            destX = MapRenderer.cursorX;
            destY = MapRenderer.cursorY;
            state = 8;
            if(skillIndex == 18) {
                setUnitAnimation(activeUnit, 18);
                state = 6;
                followUpDelay = 16;
            } else {
                setUnitAnimation(activeUnit, 45);
            }
            return;
        }
        // For a direct target, the camera centres on the target and the map is redrawn before the
        // attack animation begins.
        setCursor(target.posX, target.posY, 16);
        int dx = target.posX - activeUnit.posX;
        int dy = target.posY - activeUnit.posY;
        // A unit whose action is 6 keeps its current facing.
        if(activeUnit.spriteSet != 6) {
            setFacing(activeUnit, dx, dy);
        }
        cameraX = unit.posX;
        cameraY = unit.posY;
        tileMap.centerOn(cameraX, cameraY);
        tileMap.update();
        tileMap.refresh();
        // Skill indices below 21 use animation 18; higher ones use animation 0.
        if(skillIndex < 21) {
            setUnitAnimation(activeUnit, 18);
        } else {
            setUnitAnimation(activeUnit, 0);
        }
        state = 6;
        followUpDelay = 16;
    }

    public final void commitMove() {
        int pathLength = tileMap.path.size();
        // Each path step adds 10 to the next wait, the same charge cycleCommand makes.
        activeUnit.nextWaitTime += pathLength * 10;
        state = 11;
        // handleAction runs after state is set to 11, and cameraFollows and pathShown are set only
        // after it returns.
        handleAction((byte)0);
        cameraFollows = true;
        pathShown = true;
    }

    public final void startCast(Unit unit, int skillIndex) {
        currentSkill = itemStats[skillIndex];
        actionIndex = skillIndex;
        target = unit;
        if(skillIndex != 28) {
            // The bonus sprite sits 8 px right of and 12 px below the target's origin, and its
            // tile is saved for later checks.
            bonusSprite.setPosition(target.posX + 8, (target.posY + 16) - 4);
            bonusTileX = (short)(bonusSprite.posX >> 4);
            bonusTileY = (short)(bonusSprite.posY >> 4);
            bonusSprite.setAnimation(0);
            bonusSprite.visible = true;
            state = 14;
        } else if(skillIndex == 28) {
            state = 15;
        }
        // actionReady is cleared so the cast has to complete before another action is accepted.
        activeUnit.setAnimation(50);
        actionReady = false;
        if(SlotGame.soundOn) {
            SoundPlayer.play(25, 1);
        }
    }

    private void drawUnitIcons(Unit unit, int x, int y, boolean mirrored) {
        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT in MIDP Graphics, so mirrored flips the panel to
        // the other side; the portrait sprite and icons shift by -19 or 18 to match.
        int anchor = mirrored ? 24 : 20;
        graphics.drawImage(images[11], x, y, anchor);
        Sprite sprite = unit.portrait;
        int savedTransform = sprite.transform;
        int shift = mirrored ? -19 : 18;
        // drawFlags is cleared only for this draw and then restored, so the portrait always shows
        // unflipped here without losing its flags.
        sprite.transform = 0;
        sprite.draw(x + shift, y + 24);
        sprite.transform = savedTransform;
        byte iconIndex;
        if((iconIndex = unit.weapon) >= 0) {
            // Slot icons live at images[48 + index], the range loadImages fills; 0x11 is
            // HCENTER|TOP.
            graphics.drawImage(images[iconIndex + 48], x + shift, (y + 24) + 5, 0x11);
        }
        if((iconIndex = unit.armor) >= 0) {
            graphics.drawImage(images[iconIndex + 48], x + shift, (y + 24) + 24, 0x11);
            if(iconIndex == 19 || iconIndex == 20 && !unit.hostile) {
                TextRenderer.drawText(0x21, (new StringBuffer()).append("").append(unit.charges).toString(), (x + 36) - 6, ((y + 24) + 24) + 2, 0x14);
            }
        }
    }

    /**
     * Indices 0 to 3 address friendly units and 4 onward address hostile units shifted down by 4;
     * living means durability above 0.
     */
    public final boolean isAlive(int unitIndex) {
        Unit unit;
        if(unitIndex < 4) {
            unit = friendlyUnits[unitIndex];
        } else {
            unit = hostileUnits[unitIndex - 4];
        }
        if(unit.durability <= 0) {
            return false;
        }
        return true;
    }

    // Picks one of eight facing directions from the offset to the target.
    public static void setFacing(Unit unit, int dx, int dy) {
        // Facing codes run clockwise from 0 for up, with 2 right, 4 down and 6 left. The diagonal
        // cases move toward the nearer axis when one offset is clearly larger, e.g. dx 10 and dy -2
        // give dx + dy = 8 > 5, so facing 1 becomes 2.
        int halfX = dx >> 1;
        if(dx == 0 && dy < 0) {
            unit.facing = 0;
        } else if(dx > 0 && dy < 0) {
            unit.facing = 1;
            if(dx + dy > halfX) {
                unit.facing++;
            } else if(dx + dy < -halfX) {
                unit.facing--;
            }
        } else if(dx > 0 && dy == 0) {
            unit.facing = 2;
        } else if(dx > 0 && dy > 0) {
            unit.facing = 3;
            if(dx - dy > halfX) {
                unit.facing--;
            } else if(dx - dy < -halfX) {
                unit.facing++;
            }
        } else if(dx == 0 && dy > 0) {
            unit.facing = 4;
        } else if(dx < 0 && dy > 0) {
            unit.facing = 5;
            if(-dx - dy < halfX) {
                unit.facing--;
            } else if(-dx - dy > -halfX) {
                unit.facing++;
            }
        } else if(dx < 0 && dy == 0) {
            unit.facing = 6;
        } else if(dx < 0 && dy < 0) {
            unit.facing = 7;
            if(-dx + dy > -halfX) {
                unit.facing--;
            } else if(-dx + dy < halfX) {
                unit.facing++;
            }
        }
        // Only the up-left case can push facing to 8, and this wraps it back to up.
        if(unit.facing == 8) {
            unit.facing = 0;
        }
    }

    // Rolls the hit chance; on a miss the aimed point is scattered away from the target.
    private void rollAimPoint(int x, int y, int ox, int oy, int fromTerrain, int toTerrain) {
        int dx;
        if((dx = x - ox) < 0) {
            dx = -dx;
        }
        int dy;
        if((dy = y - oy) < 0) {
            dy = -dy;
        }
        int toBonus = 0;
        // Terrain codes 3 and 5 give range bonuses of 1 and 2; fromTerrain counts for the shooter
        // and toTerrain against the target, the same scheme calcHitChance uses.
        if(toTerrain == 3) {
            toBonus = 1;
        } else if(toTerrain == 5) {
            toBonus = 2;
        }
        int fromBonus = 0;
        if(fromTerrain == 3) {
            fromBonus = 1;
        } else if(fromTerrain == 5) {
            fromBonus = 2;
        }
        int distance = isqrt(dx * dx + dy * dy);
        int range = currentSkill.range & 0xff;
        range = range + (fromBonus - toBonus);
        // Hit chance is defense plus 20 per spare tile of range, or 10 per tile when there is no
        // margin, e.g. defense 50, range 6 and distance 64 px (4 tiles) give 50 + 2 * 20 = 90.
        int margin = range - distance / 16;
        int factor = 10;
        if(margin > 0) {
            factor = 20;
        }
        int chance = (activeUnit.defense & 0xff) + factor * margin;
        int roll = randomRange(1, 100);
        // The roll is kept so calcDamage can compare it with level for a doubled hit.
        hitRoll = (byte)roll;
        // A miss scatters by twice the amount the roll exceeded the chance, capped at a third of
        // the distance once twice the scatter passes the distance.
        if(roll > chance) {
            if(chance > 0) {
                roll = (roll - chance) << 1;
            }
            if(roll << 1 > distance) {
                roll = distance / 3;
            }
            byte sign = (byte)(nextRandomBits(1) == 0 ? 1 : -1);
            int xShare;
            int yShare;
            // The scatter is split between the axes in proportion to the offset, e.g. dx 30 and dy
            // 10 give 75 percent on x and 25 on y.
            if(dx > dy) {
                yShare = dy * 100 / (dy + dx);
                xShare = 100 - yShare;
            } else {
                xShare = dx * 100 / (dy + dx);
                yShare = 100 - xShare;
            }
            int xSign = 1;
            int ySign = 1;
            // The signs come from a random bit and from which diagonal the target lies on.
            if(ox > x && oy > y || ox < x && oy < y) {
                xSign = sign;
                ySign = -sign;
            }
            if(ox < x && oy > y || ox > x && oy < y) {
                xSign = sign;
                ySign = sign;
            }
            ox += (roll * xShare * xSign) / 100;
            oy += (roll * yShare * ySign) / 100;
        }
        // The aimed point is stored even on a hit, when it is just the unmodified target position.
        destX = ox;
        destY = oy;
    }

    /**
     * Gives the same hit chance rollAimPoint rolls against, without rolling, clamped at 0. The
     * origin moves from the unit's corner to the edge it faces, or to its centre for skills 19 and
     * 20.
     */
    public final int calcHitChance(Unit unit, int targetX, int targetY, int skillIndex) {
        boolean fromCentre = false;
        if(skillIndex >= 19 && skillIndex < 21) {
            fromCentre = true;
        }
        int originX = unit.posX;
        int originY = unit.posY;
        if(!fromCentre) {
            // Facings 0 and 4 add 8 to x, 1 to 3 add 16, and 5 to 7 add nothing; the y switch
            // below does the same for down-facing sides.
            switch(unit.facing) {
                case 0:
                case 4:
                    originX += 8;
                    break;

                case 1:
                case 2:
                case 3:
                    originX += 16;
                    break;
            }
            switch(unit.facing) {
                case 2:
                case 6:
                    originY += 8;
                    break;

                case 3:
                case 4:
                case 5:
                    originY += 16;
                    break;
            }
        } else {
            originX += 8;
            originY += 8;
        }
        int fromTerrain = tileMap.terrainAt(unit.posX, unit.posY);
        int toTerrain = tileMap.terrainAt(targetX, targetY);
        int dx;
        if((dx = originX - targetX) < 0) {
            dx = -dx;
        }
        int dy;
        if((dy = originY - targetY) < 0) {
            dy = -dy;
        }
        int toBonus = 0;
        if(toTerrain == 3) {
            toBonus = 1;
        } else if(toTerrain == 5) {
            toBonus = 2;
        }
        int fromBonus = 0;
        if(fromTerrain == 3) {
            fromBonus = 1;
        } else if(fromTerrain == 5) {
            fromBonus = 2;
        }
        int distance = isqrt(dx * dx + dy * dy);
        int range = itemStats[skillIndex].range & 0xff;
        // The unit's own terrain adds range and the target tile's terrain removes it, e.g. range 5
        // from code 5 against code 3 gives 5 + 2 - 1 = 6.
        range += fromBonus - toBonus;
        int margin = range - distance / 16;
        int factor = 10;
        if(margin > 0) {
            factor = 20;
        }
        int chance;
        if((chance = (unit.defense & 0xff) + factor * margin) < 0) {
            chance = 0;
        }
        return chance;
    }

    public final void loadImages() {
        try {
            // The resource is read as a sequence of images, so skips must match the order exactly
            // to land on the skill icon block.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/i"));
            if(SlotGame.currentLevel == 22) {
                // Level 22 reads one image into slot 27 and skips 20 more to reach the same icon
                // block the other branch reaches directly.
                SlotGame.skipImages(in, 27 + SlotGame.imageSet);
                images[27] = SlotGame.readImage(in, 0, true);
                SlotGame.skipImages(in, 20);
            } else {
                SlotGame.skipImages(in, 48 + SlotGame.imageSet);
            }
            for(int i = 0; i < 45; i++) {
                boolean needed = false;
                for(int j = 0; j < playerCount + foeCount; j++) {
                    Unit unit = null;
                    if(j < playerCount) {
                        unit = friendlyUnits[j];
                    } else {
                        unit = hostileUnits[j - playerCount];
                    }
                    // An icon is needed if any unit has it in slotA, slotB or slotC; level 22
                    // always keeps 19 and 21, and the quick slots are kept too.
                    if(i == unit.weapon || i == unit.armor || i == unit.accessory) {
                        needed = true;
                        break;
                    }
                    if(SlotGame.currentLevel == 22 && (i == 21 || i == 19)) {
                        needed = true;
                        break;
                    }
                }

                if(i == SlotGame.rewardItem || i == SlotGame.bonusItem) {
                    needed = true;
                }
                // Icons no unit uses are released so only the current battle's set stays loaded.
                if(!needed && images[i + 48] != null) {
                    images[i + 48] = null;
                }
                if(needed && images[i + 48] == null) {
                    images[i + 48] = SlotGame.readImage(in, 0, true);
                } else {
                    // Both unneeded and already-loaded icons skip one image, which keeps the
                    // stream in step with index i.
                    SlotGame.skipImages(in, 1);
                }
            }

            in.close();
        }
        catch (Exception exception) {
        }
    }

/*
 * Runs one tactical battle on a grid of 16-pixel tiles. In `tiles`, -1 is an empty tile, 0–3 is a
 * friendly index, 4–29 is a hostile index plus 4, and 30 and up is an object index plus 30. Units
 * join either from packed 64-bit templates (`spawnHostileUnit`) or from the prebuilt `units`
 * pool (`addFriendlyUnit`). Skills then resolve as a 5x5 area blast (`applyAreaDamage`) or as a
 * single-target effect (`applySkillEffect`). The turn queue `turnOrder` is kept ordered by
 * `waitTime` as a relative wait; `arrangeSlots` rotates that queue, removes dead units and can
 * end the level. Static helpers reach the running battle through `instance`.
 */
    /**
     * Damages every unit in the 5x5 tile block around a pixel point, weakening with Chebyshev
     * distance. An object with frame 57–60 in the inner 3x3 ring sets off a further blast centred
     * on itself, through recursion.
     */
    private void applyAreaDamage(int pixelX, int pixelY) {
        // `type` is called with `activeTileCode` before the scan, and its returned value is handed back
        // to `type` after the scan. Any chained blast repeats this pair inside itself.
        byte savedTile = swapTile(activeUnit, activeTileCode);
        int centerCol = pixelX >> 4;
        int centerRow = pixelY >> 4;
        int row = centerRow - 2;
        int firstCol = centerCol - 2;
        // `power` and `element` are read once. A chained blast replaces `currentSkill`, but the
        // rest of this scan still uses the original skill's values.
        int power = currentSkill.power & 255;
        byte element = currentSkill.element;
        boolean hitHostile = false;
        do
        {
            // Ends after row `centerRow + 2`, so rows run from `centerRow - 2` to `centerRow + 2`.
            if (row >= centerRow + 2 + 1)
                break;
            for (int col = firstCol; col < centerCol + 2 + 1; col++)
            {
                byte tile;
                // Tiles off the map, empty tiles and tile values of 127 or more are skipped.
                if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight || (tile = tiles[row * mapWidth + col]) < 0 || tile >= 127)
                    continue;
                int distX = centerCol - col;
                if (distX < 0)
                    distX = -distX;
                int distY = centerRow - row;
                if (distY < 0)
                    distY = -distY;
                // Ring distance: the centre tile is 0 and the outer ring is 2.
                int distance = distX > distY ? distX : distY;
                Unit unit = null;
                // Friendly and hostile units are looked up from the tile id. Objects are only
                // considered in the inner 3x3 ring.
                if (tile >= 0 && tile < 4)
                    unit = friendlyUnits[tile];
                else
                if (tile >= 4 && tile < 30)
                    unit = hostileUnits[tile - 4];
                else
                if (tile >= 30 && col >= centerCol - 1 && col <= centerCol + 1 && row >= centerRow - 1 && row <= centerRow + 1)
                {
                    Sprite sprite = objects[tile - 30];
                    short frame;
                    // Only an object with frame 57–60 whose `phase` is 0 reacts. Setting anim 1
                    // and clearing its tile before recursing keeps the nested blast from
                    // triggering it again.
                    if ((frame = sprite.kind) >= 57 && frame <= 60 && sprite.animation == 0)
                    {
                        // these objects set off a blast of their own when hit
                        sprite.setAnimation(1);
                        tiles[row * mapWidth + col] = -1;
                        shaking = true;
                        actionIndex = 20;
                        currentSkill = itemStats[20];
                        applyAreaDamage(col << 4, row << 4);
                    }
                }
                // Dead units and tiles without a unit take nothing.
                if (unit == null || unit.durability <= 0)
                    continue;
                // A unit's `slotC` names a skill whose damage byte serves as flat armour; a
                // negative `slotC` means no armour.
                byte armorSkill = unit.accessory;
                int armor = 0;
                if (armorSkill >= 0)
                    armor = itemStats[armorSkill].power & 255;
                // Example: power 60 at distance 2 gives 60 / 3 = 20. A unit weak to the element
                // then takes 30, a resistant one 10, and armour is subtracted after those
                // adjustments, clamped at 0.
                int damage = power / (distance + 1);
                if (damage < 0)
                    damage = 0;
                if (element == Unit.WEAK_ELEMENT[unit.type])
                    damage += damage >> 1;
                if (element == Unit.RESISTED_ELEMENT[unit.type])
                    damage -= damage >> 1;
                if ((damage -= armor) < 0)
                    damage = 0;
                unit.takeHit(damage, pixelX, pixelY);
                // Counts at most once per blast: a non-hostile active unit that hits any hostile
                // unit gains one `defenseGrowth` point after the scan.
                if (!activeUnit.hostile && unit.hostile)
                    hitHostile = true;
            }

            row++;
        } while (true);
        swapTile(activeUnit, savedTile);
        if (hitHostile)
            activeUnit.defenseGrowth++;
    }

    /**
     * Applies the current skill's effect to the target unit.
     */
    private void applySkillEffect() {
        // Actions 42–43 boost attack, `maxDurability`, `durability` and, for 43, defense.
        // Actions 28–29 make a distance-based roll to flag the target. Any other action heals.
        if (actionIndex >= 42 && actionIndex <= 43) {
            // A target still marked by an earlier boost only has its marker refreshed, so boosts
            // never stack.
            if (target.boostTurns > 0) {
                target.boostTurns = 5;
                if (target.equals(activeUnit))
                    target.boostTurns = 6;
                return;
            }
            target.boostTurns = 5;
            if (target.equals(activeUnit))
                target.boostTurns = 6;
            // The element byte acts as a percentage. Example: attack 80 with element 25 gives 80 *
            // 10 * 25 / 1000 = 20, capped so attack reaches at most 100.
            int amount = (target.attack & 255) * 10 * (currentSkill.element & 255) / 1000;
            if ((target.attack & 255) + amount > 100)
                amount = 100 - (target.attack & 255);
            // The same amount is stored in `attackBoost`, `maxDurabilityBoost` and `durabilityBoost` as it is added
            // to each stat.
            target.attackBoost = (byte) amount;
            target.attack += target.attackBoost;
            target.maxDurabilityBoost = (byte) amount;
            target.maxDurability += target.maxDurabilityBoost;
            target.durabilityBoost = (byte) amount;
            target.durability += target.durabilityBoost;
            if (actionIndex == 43)
                amount = (target.defense & 255) * 10 * (currentSkill.element & 255) / 1000;
            else
                amount = 0;
            if (target.defense + amount > 100)
                amount = 100 - target.defense;
            target.defense += amount;
            target.defenseBoost = (byte) amount;
        } else if (actionIndex == 28 || actionIndex == 29) {
            int dx;
            if ((dx = activeUnit.posX - target.posX) < 0)
                dx = -dx;
            int dy;
            if ((dy = activeUnit.posY - target.posY) < 0)
                dy = -dy;
            // Euclidean pixel distance, divided by 16 below to count in tiles.
            dx = isqrt(dx * dx + dy * dy);
            // Each tile inside range adds 20 to the chance; each tile beyond range takes 10 away.
            // Example: defense 50, target level 30, range 4 at 48 pixels gives margin 1 and
            // chance 50 - 30 + 20 = 40.
            int margin = (currentSkill.range & 255) - dx / 16;
            int factor = 10;
            if (margin > 0)
                factor = 20;
            int chance = (activeUnit.defense & 255) - (target.level & 255) + factor * margin;
            if (randomRange(1, 100) < chance) {
                target.charmed = true;
                confirmSprite.setPosition(target.posX + 8, target.posY - 8);
                confirmSprite.setAnimation(1);
                confirmSprite.visible = true;
            }
        } else {
            // Heals the element byte as a percentage of `maxDurability`, never above it. A
            // non-hostile target healed to at least half resets its portrait to state 0.
            int amount =
                    (target.maxDurability * 10 * (currentSkill.element & 255) /
                     1000);
            if (target.durability + amount >= target.maxDurability)
                target.durability = target.maxDurability;
            else
                target.durability += amount;
            if (!target.hostile && target.durability >= (target.maxDurability >> 1))
                target.portrait.setAnimation(0);
        }
    }

    /**
     * Fills `allUnits` with every friendly and hostile unit ordered by Manhattan pixel distance
     * from the given unit, by repeated selection of the nearest unpicked unit. `queued` serves
     * as the picked marker, so it is true on every unit afterwards. On equal distances the higher
     * combined index wins, which puts hostiles before friendlies.
     */
    private void sortByDistance(Unit unit) {
        cycleIndex = -1;
        int friendlies = friendlyUnits.length;
        for (int i = 0; i < hostileUnits.length; i++)
            hostileUnits[i].queued = false;

        for (int i = 0; i < friendlyUnits.length; i++)
            friendlyUnits[i].queued = false;

        int total = friendlies + hostileUnits.length;
        for (int j = 0; j < total; j++) {
            int bestDistance = Integer.MAX_VALUE;
            int bestIndex = -1;
            int index = total;
            while (--index >= 0) {
                Unit candidate;
                if (index < friendlies)
                    candidate = friendlyUnits[index];
                else
                    candidate = hostileUnits[index - friendlies];
                if (!candidate.queued) {
                    int distance = unit.posX - candidate.posX;
                    int dy = unit.posY - candidate.posY;
                    if (distance < 0)
                        distance = -distance;
                    if (dy < 0)
                        dy = -dy;
                    if ((distance += dy) < bestDistance) {
                        bestDistance = distance;
                        bestIndex = index;
                    }
                }
            }
            Unit nearest;
            if (bestIndex < friendlies)
                nearest = friendlyUnits[bestIndex];
            else
                nearest = hostileUnits[bestIndex - friendlies];
            allUnits[j] = nearest;
            nearest.queued = true;
        }
    }

    /**
     * Remembers the selection and shows the message for the given type.
     */
    public static void showEventMessage(int type, int slot) {
        shownMessage = (byte) type;
        speakerSlot = (byte) slot;
        messageClosed = false;
        instance.showDialog(SlotGame.messages[type]);
    }

    /**
     * A `shownMessage` of -1 marks a unit message rather than a type selection. A slot of -1
     * falls back to the first friendly unit's portrait, which needs at least one friendly unit.
     */
    public static void showMessage(int messageIndex, int slot) {
        shownMessage = -1;
        if (slot == -1) {
            slot = instance.friendlyUnits[0].characterId;
        }
        speakerSlot = (byte) slot;
        instance.showDialog(SlotGame.tutorialTexts[messageIndex]);
    }

    /**
     * Opens a non-closable dialog box, 176 by 68 pixels at y 130, with text wrapped to 156 pixels.
     * Clearing the pressed and held keys stops the key that opened it from acting on it at once.
     */
    private void showDialog(String text) {
        dialog = new Button(0, 130, 176, 68, -1);
        dialog.addText((byte) 2, TextRenderer.wrap(text, 156, 1));
        dialog.closable = false;
        dialog.listener = display;
        dialog.rowStep = 1;
        dialog.scrollStep = 1;
        dialog.layout();
        dialogOpen = true;
        display.keyCode = 0;
        display.gameAction = 0;
        if (SlotGame.soundOn) {
            SoundPlayer.play(27, 1);
        }
    }

    /**
     * Builds a hostile unit from the packed template at `templateIndex`. If the requested tile is
     * occupied, it moves to the first empty neighbour in row order. It gives up when no empty tile
     * is found, or when the requested tile holds a negative value other than -1.
     */
    public final void spawnHostileUnit(int templateIndex, int col, int row, byte stance, byte aiMode) {
        if (tiles[row * mapWidth + col] >= 0) {
            // look for a free neighbouring tile
            boolean found = false;
            for (int y = row - 1; y <= row + 1; y++) {
                for (int x = col - 1; x <= col + 1; x++) {
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && tiles[y * mapWidth + x] == -1) {
                        col = x;
                        row = y;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        if (tiles[row * mapWidth + col] != -1) {
            return;
        }
        // the template packs one value per byte, the unit type in the top byte
        long template = unitData[templateIndex];
        byte unitType = (byte) ((template & ~0xffffffffffffffL) >> 56);
        byte kind = 0;
        int skill;
        // The `slotA` byte also picks the unit's kind when it is below 19; otherwise the kind
        // stays 0.
        if ((skill = (int) ((template & 0xff0000L) >> 16)) >= 0 && skill < 19) {
            kind = Animation.weaponSpriteKinds[skill];
        }
        Unit unit = new Unit(typeSpriteSets[unitType], kind);
        unit.type = unitType;
        unit.level = (byte) ((template & 0xff000000000000L) >> 48);
        unit.defense = (byte) ((template & 0xff0000000000L) >> 40);
        unit.attack = (byte) ((template & 0xff00000000L) >> 32);
        unit.durability = (byte) ((template & ~0xffffffL) >> 24);
        unit.weapon = (byte) ((template & 0xff0000L) >> 16);
        unit.armor = (byte) ((template & 0xff00L) >> 8);
        unit.accessory = (byte) (template & 0xffL);
        // A spawned unit starts at full health, because its durability also becomes its retreat
        // threshold.
        unit.maxDurability = unit.durability;
        unit.posX = col << 4;
        unit.posY = row << 4;
        unit.hostile = true;
        unit.facing = stance;
        unit.aiMode = aiMode;
        setUnitAnimation(unit, 0);
        unit.characterId = Unit.CHARACTER_OF_TYPE[unit.type];
        unit.prepare();
        unit.nearObject = false;
        // pick the highest colour not yet used by another hostile unit
        int color = tabFillColors.length;
        while (--color >= 0) {
            boolean taken = false;
            for (int k = 0; k < hostileUnits.length; k++) {
                if (hostileUnits[k].colorIndex == color) {
                    taken = true;
                    break;
                }
            }
            unit.colorIndex = (byte) color;
            if (!taken) {
                break;
            }
        }
        int count = hostileUnits.length;
        Unit[] grown = new Unit[count + 1];
        for (int k = 0; k < count; k++) {
            grown[k] = hostileUnits[k];
        }
        grown[count] = unit;
        hostileUnits = grown;
        // The tile id is the new hostile index plus 4, matching the lookup `hostileUnits[tile -
        // 4]` in `applyAreaDamage`.
        swapTile(unit, count + 4);
        foeCount++;
        unit.computeWaitTime();
        // `accuracy` keeps the value `computeWaitTime` produced for `waitTime`.
        unit.baseWaitTime = unit.waitTime;
    }

    /**
     * Revives the pooled unit at full durability and appends it to `friendlyUnits`, where it counts
     * among the living party units. Its colour index is the player count before the increment, and
     * its sprite index is recorded in `partySlots` at its new position.
     */
    public final void addFriendlyUnit(int spriteIndex, int col, int row) {
        Unit unit = units[spriteIndex];
        unit.visible = true;
        unit.durability = unit.maxDurability;
        unit.posX = col << 4;
        unit.posY = row << 4;
        unit.facing = 6;
        setUnitAnimation(unit, 0);
        unit.colorIndex = playerCount;
        unit.charges = 5;
        Unit[] grown = new Unit[friendlyUnits.length + 1];
        for (int k = 0; k < friendlyUnits.length; k++) {
            grown[k] = friendlyUnits[k];
        }
        grown[grown.length - 1] = unit;
        SlotGame.partySlots[grown.length - 1] = (byte) spriteIndex;
        friendlyUnits = grown;
        playerCount++;
        friendlyCount++;
    }

    /**
     * Scans the 3x3 block around the unit for any object tile, 30 or above, and sets `nearObject`.
     * Scanning stops at the first object, so reactions and points happen at most once per call.
     */
    private void checkNearObject(Unit unit, boolean react) {
        int col = unit.posX >> 4;
        int row = unit.posY >> 4;
        unit.nearObject = false;
        // top-left tile of the 3x3 block around the unit
        int index = row * mapWidth + col - mapWidth - 1;
        int rowsLeft = 3;
        while (--rowsLeft >= 0) {
            int offset = 3;
            while (--offset >= 0) {
                // Indexes before the first tile, or at or past the last, are skipped.
                if (index + offset < 0 || index + offset >= tiles.length - 1 || tiles[index + offset] < 30) {
                    continue;
                }
                if (react) {
                    if (activeUnit.frame <= 0) {
                        if (unit.facing != 0 && activeUnit.facing != 4) {
                            unit.setAnimation(12);
                        } else {
                            unit.setAnimation(15);
                        }
                    } else if (unit.frame > 3 && unit.frame != 7) {
                        setUnitAnimation(unit, 0);
                    } else {
                        unit.setAnimation(15);
                    }
                    followUpDelay += activeUnit.getDuration(activeUnit.animation);
                }
                unit.nearObject = true;
                // Setting `rowsLeft` to 0 and breaking ends both loops.
                rowsLeft = 0;
                break;
            }
            index += mapWidth;
        }
    }

    /**
     * Lets code without a `Battle` reference start a fade on the running battle.
     */
    public static void slideBarsStatic(boolean fadeIn) {
        instance.slideBars(fadeIn);
    }

    /**
     * Starts a fade in or out depending on `fadeIn`.
     */
    public final void slideBars(boolean fadeIn) {
        // A fade in starts from 0 and climbs by 2. A fade out starts from 16 and falls by 2, but a
        // level already at 0 stays at 0.
        if (fadeIn)
        {
            fadeLevel = 0;
            fadeStep = 2;
        } else
        {
            if (fadeLevel != 0)
                fadeLevel = 16;
            fadeStep = -2;
        }
    }

    /**
     * Spawns particle effects at the effect position, with the cadence set by `effectKind`. States
     * 0 and 4 spawn every third call, state 3 every second call, and state 5 every call, lifted by
     * `bounceOffset`. Other states spawn nothing.
     */
    private void updateAnimation() {
        int x = effectX >> 10;
        int y = effectY >> 10;
        switch (effectKind) {
            case 0:
                if (++animTimer > 2)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(x - 1, y - 1, 0, 0, 0, 0, 42, 42, 7);
                break;

            case 3:
                if (++animTimer > 1)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(x - 1, y - 1, 0, 0, 0, 0, 10, 10, 10);
                break;

            case 4:
                if (++animTimer > 2)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(x - 1, y - 1, 0, 0, 0, 0, 42, 42, 9);
                break;

            case 5:
                Effects.spawn(x - 1, y - (bounceOffset >> 10) - 1, 0, 0, 0, 0, 8, 8, 8);
                break;
        }
    }

    /**
     * Three modes. Opening and confirming animates the queue around the unit at `index`, or
     * removes dead units if that unit is dead. Opening only resumes the turn. Neither rotates the
     * active unit back into the queue by its wait.
     */
    private void arrangeSlots(int index, boolean opening, boolean confirming) {
        if (opening && confirming)
        {
            if (turnOrder[index].durability > 0)
            {
                unitDied = false;
                // `last` ends at the last position whose wait does not exceed the active unit's
                // `nextWaitTime`. Units from `index + 1` to `last` slide left one 24-pixel slot
                // to make room.
                int last = 0;
                for (int k = 1; k < turnOrder.length; k++)
                {
                    last = k;
                    if (turnOrder[k].waitTime > activeUnit.nextWaitTime)
                    {
                        last--;
                        break;
                    }
                }

                if (last != 0)
                {
                    for (int k = last + 1; --k > index;)
                        turnOrder[k].slideTargetX -= 24;

                } else
                {
                    arrangeSlots(index, false, false);
                }
            } else
            {
                // `unitDied` records that a unit died, so the later non-opening call starts a new
                // turn instead of rotating. `slotsArranged` stops a second layout pass within the
                // same arrangement.
                unitDied = true;
                if (!slotsArranged)
                {
                    slotsArranged = true;
                    int oldStart;
                    // Slots are 24 pixels wide and centred on a 176-pixel row. Example: four slots
                    // with slot 1 dead give old start 40 and new start 52. Unit 0 then gets
                    // `slideX` -12, and units 2 and 3 each get +12.
                    if ((oldStart = 176 - activeCount * 24 >> 1) < 0)
                        oldStart = 0;
                    int alive = 0;
                    for (int k = 0; k < turnOrder.length; k++)
                        if (turnOrder[k].durability > 0)
                            alive++;

                    int newStart;
                    if ((newStart = 176 - alive * 24 >> 1) < 0)
                        newStart = 0;
                    int oldX = oldStart;
                    int newX = newStart;
                    for (int k = 0; k < turnOrder.length; k++)
                    {
                        if (turnOrder[k].durability > 0)
                        {
                            turnOrder[k].slideX = (byte) (oldX - newX);
                            turnOrder[k].slideTargetX = 0;
                            newX += 24;
                        }
                        oldX += 24;
                    }

                    for (int k = 0; k < turnOrder.length; k++)
                    {
                        Unit unit;
                        if ((unit = turnOrder[k]).durability > 0)
                            continue;
                        if (unit.hostile)
                        {
                            foeCount--;
                            kills++;
                        } else
                        {
                            friendlyCount--;
                            deaths++;
                        }
                        // Dropping the dead unit shrinks the queue. Stepping `k` back re-checks
                        // the unit that moved into this index.
                        Unit[] remaining = new Unit[--activeCount];
                        int count = 0;
                        for (int m = 0; m < turnOrder.length; m++)
                            if (!turnOrder[m].equals(unit))
                                remaining[count++] = turnOrder[m];

                        turnOrder = remaining;
                        // When a unit of state 0 dies, the first living equipped unit among slots
                        // 0–3 becomes the new `leaderSlot`. Finding none forces the friendly
                        // count to 0, which ends the level.
                        if (unit.type == 0)
                        {
                            leaderSlot = -1;
                            for (int m = 0; m < 4; m++)
                            {
                                byte slot;
                                if ((slot = SlotGame.partySlots[m]) >= 0 && slot < 10 && units[slot].durability > 0 && leaderSlot == -1)
                                {
                                    leaderSlot = slot;
                                    break;
                                }
                            }

                            if (leaderSlot == -1)
                                friendlyCount = 0;
                        }
                        if (friendlyCount <= 0 && !finished)
                            display.finishLevel(false);
                        k--;
                    }

                }
            }
        } else if (opening && !confirming)
        {
            unitDied = false;
            prepareTurn();
        }
        if (!opening && !confirming)
        {
            slotsArranged = false;
            if (unitDied)
            {
                endUnitTurn();
                return;
            }
            // The active unit's wait resets to its `nextWaitTime` before it is re-queued.
            activeUnit.waitTime = activeUnit.nextWaitTime;
            activeUnit.slideStepY = 8;
            // move the first unit behind every unit that acts no later than it
            Unit first = turnOrder[0];
            // The search always stops by `j` = 0 at the latest, since `first` compares equal to
            // itself, and ties place `first` after equal units. Example: waits [10, 3, 7, 12]
            // become [3, 7, 10, 12].
            int j = turnOrder.length;
            while (--j >= 0)
            {
                if (turnOrder[j].waitTime > first.waitTime)
                    continue;
                for (int l = 0; l < j; l++)
                    turnOrder[l] = turnOrder[l + 1];

                turnOrder[j] = first;
                break;
            }

            // Subtracting the front unit's wait keeps waits relative, with the next actor at 0. In
            // the example above, [3, 7, 10, 12] becomes [0, 4, 7, 9].
            int frontWait = turnOrder[0].waitTime;
            int k = turnOrder.length;
            while (--k >= 0)
                turnOrder[k].waitTime -= frontWait;
        }
    }
}
