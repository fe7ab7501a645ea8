/*
 * Runs a grid battle stage. loadData reads the packed resource once into shared static tables
 * (animations, unit templates, packed enemy stats, markers, messages, tunes and props) and then
 * builds the tile highlight images. startStage uses the single instance to reset the party, unpack
 * each enemy of the chosen stage from levelUnits and unitData, lay out the field and place the
 * camera. runOp is the callback that reacts when a sprite's animation ends or an event op fires,
 * chaining the next animation or hiding an overlay. resetParty ends a stage, keeping survivors,
 * adding to healCost and putting units back on their starting cells. Much of the state is static
 * and shared with SlotGame, Hud and MapRenderer, so loadData must run before startStage, and
 * instance must already be set.
 */
import java.io.DataInputStream;

public final class Battle
{
    private SlotGame display;
    public static Battle instance;                              //Reference to itself
    private TileMap tileMap;
    private MapRenderer entities;
    public int cursorIndex;
    private boolean overlayActive = false;
    /**
     * A hostile's colorIndex points into this table, and startStage hands the indices out from the
     * last entry downward.
     */
    public static final int[] palette = {16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071, 16711935, 16742401,
            8421504, 1170388, 16777215};
    public static final int[] colors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976,
            4210752, 3179630, 12632256};
    private byte heroSlot;
    public static Unit[] unitTemplates;
    private byte leaderSpriteId;                                //Sprite ID of the first unit in the party
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte playerCount;
    private byte unitsLeft;
    public byte foeCount;
    public static int elapsed;
    public static int healCost;
    private Unit activeUnit;
    private byte selectedSlot;
    private byte activeIndex;
    private Animation currentSkill;
    public static int actionIndex;
    private boolean dirty;
    private byte partialByte;
    /**
     * Holds 24 entries, the same as the initial queueSize.
     */
    public static byte[] commandQueue = new byte[24];
    private boolean autoAdvance;
    private Sprite cursorSprite;
    private byte queueSize = 24;
    private byte cameraDx;
    private byte cameraDy;
    private int cameraX;
    private int cameraY;
    private boolean inputLocked;
    private boolean moving;
    private Sprite actionIcon;
    private Unit target;
    private Unit[] allUnits;
    public static boolean turnEnded;
    public static byte state;
    private static boolean refresh;
    public static boolean keepCamera;
    private Unit[] fieldUnits;
    public byte[] tiles;
    public short mapWidth;
    /**
     * Indexed by the unit type read from unitData. The value is the first Unit constructor
     * argument for a hostile.
     */
    private static final byte[] moveCost = {0, 3, 7, 2, 1, 4, 5, 6, 8, 3, 3, 7, 7, 2, 2, 1, 1, 1};
    /**
     * Both tables are indexed by template position in loadData and have 17 entries each, so at
     * most 17 templates can be read.
     */
    private static final byte[] unitSubtype = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 7, 1, 1, 1, 0};
    private static final byte[] unitLevel = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 4, 4, 4, 0};
    private byte stageTotal;
    private byte stagesPlayed = 0;
    private byte currentStage = 0;
    /**
     * One row per stage. Each int packs a data index, tile x, tile y, an AI mode nibble and a
     * facing nibble, and startStage unpacks them.
     */
    private int[][] levelUnits;
    private short[][] levelSpawns;
    /**
     * Per stage, two cells whose coordinates are passed to tileMap.setBounds.
     */
    private Cell[][] cameraBounds;
    /**
     * Per stage, two corner cells of the start area. startStage places the active unit midway
     * between them.
     */
    private Cell[][] startAreas;
    /**
     * Per stage, one cell per party slot, used by resetParty.
     */
    private Cell[][] partyPositions;
    /**
     * Set by clearStage. startStage does nothing for a stage marked here.
     */
    private boolean[] levelCleared;
    public static boolean audioReady;
    private byte itemsCollected;
    public int cursorX;
    public int cursorY;
    short viewWidth;
    short viewHeight;
    public static int actionCode;
    private boolean attacking = false;
    private Sprite bannerSprite;
    private Sprite bonusSprite;
    private Sprite cancelSprite;
    private Sprite confirmSprite;
    private Sprite hintSprite;
    private boolean actionPending;
    public Sprite effectSprite;
    public boolean needsReload;
    public static boolean blinkToggle;
    private static boolean blinkState;
    /**
     * loadData fills this in three blocks starting at slots 0, 30 and 36.
     */
    public static Animation[] animations = new Animation[45];
    /**
     * One packed long per enemy kind: the type in the top byte, then strength, defense, speed, hp,
     * itemId, equipment and ability, one byte each.
     */
    private static long[] unitData;
    /**
     * Paired entry by entry with tileBorder, one pair per highlight image built in loadData.
     */
    private static final int[] tileFill = {285212671, 452984831, 620756991, 788529151, 956301311, 1124073471, 1291845631,
            1459617791};
    private static final int[] tileBorder = {553648127, 989855743, 1157627903, 1593835519, 1761607679, 1929379839, -1929379841,
            -1761607681};
    public static byte colorMode;
    /**
     * Eight 16x16 images stored row-major, with pixel index (row << 4) + col.
     */
    public static int[][] tileImages;
    private boolean allFaded = false;

    /**
     * Ops 0 to 8 react to the animation the sprite just finished. Other ops are events aimed at a
     * particular sprite. Several branches re-enter runOp with op 0 or op 21 on the owning or
     * active unit.
     */
    public final void runOp(Sprite sprite, int op) {
        // Starts as the random facing for the first branch and is reused as the tile column for
        // ops 49 to 60.
        int facing = 0;
        if (op >= 0 && op <= 8) {
            int anim = sprite.animation;
            // Below 9: when chance(5) passes, chance(50) picks op 3 or op 6 for the owning unit,
            // otherwise op 0. A sprite with no unit just restarts its animation.
            if (anim < 9) {
                if (chance(5)) {
                    if (chance(50)) {
                        facing = 3;
                    } else {
                        facing = 6;
                    }
                }

                if (sprite.unit != null) {
                    runOp(sprite.unit, facing);
                } else {
                    sprite.setAnimation(sprite.animation);
                }
                return;
            }
            if (anim >= 18 && anim <= 20) {
                // True when hostile equals flipped, that is for a friendly unflipped or a hostile
                // flipped active unit. Only then is the target dropped and the selection moved on.
                if (!activeUnit.hostile && !activeUnit.flipped || activeUnit.hostile && activeUnit.flipped) {
                    target = null;
                    moveSelection(true, false);
                }
                return;
            }
            // Animations 29 to 33 pass op 21 to the active unit, which steps it to its next
            // animation number.
            if (anim >= 29 && anim <= 33) {
                runOp(activeUnit, 21);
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
                runOp(activeUnit, 0);
                return;
            }
            // 34 to 39: a living unit that has moved picks a follow-up by the frame it stopped on.
            // Frame 0 gives 12 when facing is neither 0 nor 4, and 15 otherwise. Frames 1 to 3
            // give 15. Later frames, or a unit that has not moved, go back through op 0.
            if (anim >= 34 && anim <= 39) {
                sprite.unit.warping = false;
                if (sprite.unit.hp > 0) {
                    if (sprite.unit.moved) {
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

                        runOp(sprite.unit, 0);
                        return;
                    }

                    runOp(sprite.unit, 0);
                    return;
                }

                // A unit at zero hp plays death animation 41, and actionCode is set to that
                // animation's duration plus 6. Only op 1 also shows the banner 8 pixels to its
                // right, and that banner exists only when startStage created it.
                sprite.setAnimation(41);
                actionCode = sprite.getDuration(sprite.animation) + 6;
                if (op == 1) {
                    bannerSprite.visible = true;
                    bannerSprite.setAnimation(0);
                    bannerSprite.posX = sprite.posX + 8;
                    bannerSprite.posY = sprite.posY;
                    if (SlotGame.soundOn) {
                        SoundPlayer.play(26, 1);
                    }
                    blinkToggle = true;
                    blinkState = false;
                }
                return;
            }
            if (anim >= 26 && anim <= 28) {
                runOp(sprite.unit, 0);
                return;
            }
            if (anim >= 42 && anim <= 44) {
                runOp(sprite.unit, 0);
                return;
            }
            if (anim == 41) {
                // Clears the target of the unit whose death animation ended, then checks whether
                // any field unit is still playing animation 41.
                sprite.unit.targetIndex = -1;
                boolean allDone = true;

                int i;
                for (i = 0; i < fieldUnits.length; ++i) {
                    Sprite other;
                    if ((other = fieldUnits[i]).animation == 41 && other.playing) {
                        allDone = false;
                    }
                }

                // Once every death animation has finished, start fading out the fallen units
                if (allDone) {
                    allFaded = true;
                    for (i = 0; i < fieldUnits.length; ++i) {
                        Unit unit;
                        Sprite fallen = unit = fieldUnits[i];
                        if (unit.hp <= 0) {
                            // A negative fadeTimer is set only on units at zero hp or below.
                            fallen.unit.fadeTimer = -8;
                        }
                    }
                }
            } else if (anim == 50) {
                runOp(sprite.unit, 0);
                if (state == 15) {
                    actionIcon.setAnimation(0);
                    setFlag(target.posX, target.posY, 16);
                }
            }
        } else {
            // Ops 17 and 18 hide the cancel and confirm sprites. Op 18 also ends the attacking
            // flag.
            if (op == 18) {
                confirmSprite.visible = false;
                attacking = false;
                return;
            }

            if (op == 17) {
                cancelSprite.visible = false;
                return;
            }

            // Ops 9 and 11 hide a blinking sprite and stop both blink flags.
            if (op == 9) {
                bannerSprite.visible = false;
                blinkToggle = false;
                blinkState = false;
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
                blinkToggle = false;
                blinkState = false;
                return;
            }

            // Clears the map cell under the sprite: the pixel position shifted right by 4 gives
            // the tile. For example, posX 80 and posY 48 on a map 20 wide give index 3 * 20 + 5 =
            // 65.
            if (op >= 49 && op <= 60) {
                facing = sprite.posX >> 4;
                int row = sprite.posY >> 4;
                int index = row * mapWidth + facing;
                tiles[index] = -1;
                return;
            }

            // Ops 15 and 16 both update the selected effect and set actionCode to 10. Op 16 also
            // ends the overlay.
            if (op == 15) {
                updateSelectedEffect();
                bonusSprite.visible = false;
                actionCode = 10;
                return;
            }

            if (op == 16) {
                updateSelectedEffect();
                overlayActive = false;
                actionCode = 10;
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
                blinkToggle = false;
                blinkState = false;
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
     * SlotGame.markers are left untouched.
     */
    public static void loadData(boolean skipMarkers) {
        try {
            DataInputStream stream;
            int count = (stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/d")))
                    .readUnsignedShort();
            for (int i = 0; i < count; i++) {
                animations[i] = new Animation();
                animations[i].read(stream, (byte) 0);
            }
            int count1 = stream.readUnsignedShort();
            for (int i = 0; i < count1; i++) {
                // The second block starts at slot 30 and the third at 36, so the first block may
                // hold at most 30 entries and the second at most 6 without overwriting the next.
                animations[i + 30] = new Animation();
                animations[i + 30].read(stream, (byte) 1);
            }
            int count2 = stream.readUnsignedShort();
            for (int i = 0; i < count2; i++) {
                animations[i + 36] = new Animation();
                animations[i + 36].read(stream, (byte) 2);
            }
            int templateCount;
            // Each template takes its subtype and level from its own index, so templateCount must
            // stay within the 17 entries of unitSubtype and unitLevel.
            unitTemplates = new Unit[templateCount = stream.readUnsignedShort()];
            for (int i = 0; i < templateCount; i++) {
                Unit unit;
                (unit = new Unit(unitSubtype[i], -1)).spriteId = stream.readByte();
                unit.strength = stream.readByte();
                unit.defense = stream.readByte();
                unit.speed = stream.readByte();
                unit.hp = stream.readByte();
                // Templates start at full health.
                unit.maxHp = unit.hp;
                unit.unitType = unitLevel[i];
                unit.refresh();
                unit.template = true;
                unitTemplates[i] = unit;
            }
            int dataCount;
            unitData = new long[dataCount = stream.readUnsignedShort()];
            for (int i = 0; i < dataCount; i++) {
                unitData[i] = stream.readLong();
            }
            short markerCount;
            // Each row is a fixed 10 bytes. Bytes 0-1 and 2-3 give the marker's x and y below.
            SlotGame.markerData = new byte[markerCount = stream.readShort()][10];
            for (int i = 0; i < markerCount; i++) {
                stream.readFully(SlotGame.markerData[i]);
            }
            short messageCount;
            SlotGame.messages = new byte[messageCount = stream.readShort()][];
            for (int i = 0; i < messageCount; i++) {
                // Each message is prefixed by a short giving its length.
                SlotGame.messages[i] = new byte[stream.readShort()];
                stream.readFully(SlotGame.messages[i]);
            }
            if (!skipMarkers) {
                // Only the first 26 marker rows become sprites, so the resource needs at least 26
                // rows.
                for (int i = 0; i < 26; i++) {
                    SlotGame.markers[i] = new Sprite(25);
                    // Big-endian 16-bit value. For example, bytes 0x01 and 0x20 give 256 + 32 =
                    // 288.
                    SlotGame.markers[i].posX = ((SlotGame.markerData[i][0] & 0xff) << 8) + (SlotGame.markerData[i][1] & 0xff);
                    SlotGame.markers[i].posY = ((SlotGame.markerData[i][2] & 0xff) << 8) + (SlotGame.markerData[i][3] & 0xff);
                    SlotGame.markers[i].setAnimation(1);
                    SlotGame.markers[i].visible = false;
                    SlotGame.markers[i].refresh();
                }
            }
            // Always exactly 8 tunes, each prefixed by its length.
            for (int i = 0; i < 8; i++) {
                short length = stream.readShort();
                SlotGame.tunes[i] = new byte[length];
                stream.readFully(SlotGame.tunes[i]);
            }
            short propCount;
            SlotGame.props = new Sprite[propCount = stream.readShort()];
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
                prop.refresh();
                SlotGame.props[i] = prop;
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
     * run in this order because later ones read fieldUnits and activeUnit.
     */
    public static void startStage(int stage) {
        if (!instance.levelCleared[stage]) {
            Battle battle = instance;
            battle.currentStage = (byte) stage;
            // Sends op 0 to each party member before its per-stage fields are reset below.
            for (int i = 0; i < battle.playerCount; i++) {
                battle.runOp(battle.friendlyUnits[i], 0);
            }
            battle.display.clearKeys();
            // Loading progress rises from 0 to 102400 as the steps complete.
            SlotGame.setProgress(0);
            battle.stagesPlayed++;
            // unitsLeft restarts at the full party size.
            battle.unitsLeft = battle.playerCount;
            boolean needsBanner = false;
            int n = battle.playerCount;
            while (--n >= 0) {
                Unit unit;
                if ((unit = battle.friendlyUnits[n]) != null) {
                    unit.targetIndex = -1;
                    unit.setAnimation(2);
                    unit.facing = 4;
                    unit.resetPose();
                    unit.moved = false;
                    unit.attacked = false;
                    unit.buffTurns = 0;
                    unit.speedBuff = 0;
                    unit.maxHpBuff = 0;
                    unit.hpBuff = 0;
                    unit.defenseBuff = 0;
                    unit.flipped = false;
                    if (SlotGame.gameMode == 22) {
                        unit.bonus = 0;
                    }
                    // A sprite id of 13 or more creates the banner sprite later.
                    if (unit.spriteId >= 13) {
                        needsBanner = true;
                    }
                    unit.moveX = 0;
                    unit.moveY = 0;
                    unit.pathIndex = -1;
                    unit.fadeTimer = 0;
                }
            }
            SlotGame.setProgress(20480);
            // Each entry of levelUnits[stage] becomes one hostile. allUnits is sized for the
            // hostiles plus the party.
            int length = battle.levelUnits[stage].length;
            battle.allUnits = new Unit[length + battle.playerCount];
            battle.foeCount = (byte) length;
            // Colours are handed out from the last palette index down. For example, the first
            // hostile gets 11 and the second gets 10.
            byte color = (byte) (palette.length - 1);
            battle.hostileUnits = new Unit[length];
            for (int i = 0; i < length; i++) {
                // entry: data index in the top byte, then tile x, tile y, AI mode and facing
                int entry;
                int dataIndex = ((entry = battle.levelUnits[stage][i]) & ~0xffffff) >>> 24;
                long data;
                // The type is the top byte of the long. The >> 56 sign-extends, but the byte cast
                // keeps the value.
                byte type = (byte) (int) (((data = unitData[dataIndex]) & ~0xffffffffffffffL) >> 56);
                byte icon = 0;
                int item;
                // Only items 0 to 18 have an icon in Animation.iconIndex. Any other item keeps
                // icon 0.
                if ((item = (int) ((data & 0xff0000L) >> 16)) >= 0 && item < 19) {
                    icon = Animation.iconIndex[item];
                }
                Unit unit;
                (unit = new Unit(moveCost[type], icon)).unitType = type;
                unit.strength = (byte) (int) ((data & 0xff000000000000L) >> 48);
                unit.defense = (byte) (int) ((data & 0xff0000000000L) >> 40);
                unit.speed = (byte) (int) ((data & 0xff00000000L) >> 32);
                // The byte cast keeps only bits 24-31 of the masked value, so hp is that single
                // byte.
                unit.hp = (byte) (int) ((data & ~0xffffffL) >> 24);
                unit.itemId = (byte) (int) ((data & 0xff0000L) >> 16);
                unit.equipment = (byte) (int) ((data & 0xff00L) >> 8);
                unit.ability = (byte) (int) (data & 0xffL);
                // Enemies start at full health.
                unit.maxHp = unit.hp;
                // For example, entry 0x02050381 gives data index 2, tile (5, 3) and so posX 80 and
                // posY 48, aiMode 8 and facing 1.
                unit.posX = (entry >> 16 & 0xff) << 4;
                unit.posY = (entry >> 8 & 0xff) << 4;
                unit.hostile = true;
                unit.facing = (byte) (entry & 0xf);
                unit.aiMode = (byte) ((entry & 0xf0) >> 4);
                unit.layer = 3;
                battle.runOp(unit, 0);
                // The sprite id comes from the type through Unit.spriteIds, not from unitData.
                unit.spriteId = Unit.spriteIds[type];
                unit.resetPose();
                // Types 1, 9 and 10 get an item tier: items 0-4 give tier 0, 5-12 give tier 1 and
                // 13-18 give tier 2. Any other id leaves the tier unchanged.
                if (unit.unitType == 1 || unit.unitType == 9 || unit.unitType == 10) {
                    byte itemId;
                    if ((itemId = unit.itemId) >= 0 && itemId < 5) {
                        unit.itemTier = 0;
                    } else if (itemId >= 5 && itemId < 13) {
                        unit.itemTier = 1;
                    } else if (itemId >= 13 && itemId < 19) {
                        unit.itemTier = 2;
                    }
                }
                unit.moved = false;
                unit.attacked = false;
                unit.flipped = false;
                unit.alpha = 127;
                byte nextColor = color;
                color = (byte) (nextColor - 1);
                unit.colorIndex = nextColor;
                battle.hostileUnits[i] = unit;
                // Each hostile passes a distinct value to swapTile: its index plus 4.
                battle.swapTile((Sprite) unit, i + 4);
                if (moveCost[type] == 1 || moveCost[type] >= 1) {
                    needsBanner = true;
                }
            }
            // bannerSprite is created only when some unit needs it. runOp's death branch with op 1
            // uses it.
            if (needsBanner) {
                battle.bannerSprite = new Sprite(9);
                battle.bannerSprite.visible = false;
            }
            SlotGame.setProgress(40960);
            // fieldUnits is read below only after arrangeUnits and prepareField have run.
            battle.arrangeUnits(true);
            Effects.clear();
            SlotGame.setProgress(61440);
            battle.prepareField();
            SlotGame.setProgress(81920);
            battle.tileMap.setBounds(battle.cameraBounds[stage][0].x, battle.cameraBounds[stage][0].y,
                    battle.cameraBounds[stage][1].x, battle.cameraBounds[stage][1].y);
            battle.tileMap.locked = true;
            battle.entities.setParty(battle.friendlyUnits);
            battle.entities.setEnemies(battle.hostileUnits);
            MapRenderer.loadSpawns(battle.levelSpawns[stage]);
            // The active unit is the first non-hostile in fieldUnits. If there is none,
            // activeIndex keeps its previous value.
            for (int i = 0; i < battle.fieldUnits.length; i++) {
                if (!battle.fieldUnits[i].hostile) {
                    battle.activeIndex = (byte) i;
                    break;
                }
            }
            battle.activeUnit = battle.fieldUnits[battle.activeIndex];
            SlotGame.setProgress(92160);
            for (int i = 0; i < battle.tileMap.revealed.length; i++) {
                battle.tileMap.revealed[i] = false;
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
            battle.cameraDx = 0;
            battle.cameraDy = 0;
            battle.tileMap.centerOn(battle.cameraX, battle.cameraY);
            battle.tileMap.update();
            battle.tileMap.render();
            if (SlotGame.gameMode == 22) {
                battle.hintSprite.visible = false;
            }
            SlotGame.setProgress(102400);
            SlotGame.battleActive = true;
            // The display is stopped while the global flags are reset and the music starts, then
            // it is restarted.
            battle.display.setRunning(false);
            SlotGame.paused = false;
            SlotGame.menuShown = false;
            battle.dirty = false;
            if (SlotGame.soundOn) {
                SoundPlayer.play(0, -1);
            }
            battle.cursorIndex = 0;
            battle.display.setRunning(true);
            battle.refreshHud(true);
            battle.entities.focus(battle.activeUnit);
            // In gameMode 22, the first stage opens with message 2 and state 21 instead of 17.
            if (SlotGame.gameMode == 22 && battle.currentStage == 0) {
                battle.hintSprite.visible = false;
                showMessage(2, 16);
                state = 21;
            }
            battle.allFaded = false;
        }
    }

    /**
     * Marks a stage as done without playing it, so startStage skips it later. It still counts
     * toward stagesPlayed, which resetParty compares with stageTotal.
     */
    public static void clearStage(int stage) {
        instance.stagesPlayed++;
        instance.levelCleared[stage] = true;
    }

    /**
     * Ends a stage and readies the survivors for the next one. At least one party member must have
     * hp above zero, because friendlyUnits[0] is read right after the survivors are compacted.
     */
    private void resetParty() {
        display.setRunning(false);
        state = 0;
        int length = tiles.length;
        // Tile values below 30 are cleared to -1. Values of 30 and above carry over to the next
        // stage.
        while (--length >= 0) {
            if (tiles[length] < 30) {
                tiles[length] = -1;
            }
        }
        // Two passes: the first counts survivors, the second copies them in order into an array of
        // exactly that size.
        int alive = 0;
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].hp > 0) {
                alive++;
            }
        }
        this.playerCount = (byte) alive;
        Unit[] survivors = new Unit[this.playerCount];
        int next = 0;
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].hp > 0) {
                survivors[next++] = friendlyUnits[i];
            }
        }
        friendlyUnits = survivors;
        // Move a unit of type 0 to the front of the party
        if (friendlyUnits[0].unitType != 0) {
            // Each type-0 unit found is swapped into slot 0, so the last one found ends up first.
            for (int i = 0; i < friendlyUnits.length; i++) {
                if (friendlyUnits[i].unitType == 0 && i != 0) {
                    Unit swap = friendlyUnits[0];
                    friendlyUnits[0] = friendlyUnits[i];
                    friendlyUnits[i] = swap;
                }
            }
        }
        // leaderSpriteId follows the leader chosen above.
        leaderSpriteId = friendlyUnits[0].spriteId;
        for (int i = 0; i < friendlyUnits.length; i++) {
            Unit unit;
            // healCost grows by 100 for each full tenth of maxHp missing, rounded down. For
            // example, maxHp 20 and hp 15 give tenth = 204800 / 100 = 2048 and missing = 5120 /
            // 2048 = 2, which adds 200. Nothing here resets it.
            if ((unit = friendlyUnits[i]).hp < unit.maxHp) {
                int tenth = (unit.maxHp * 10 << 10) / 100;
                int missing = (unit.maxHp - unit.hp << 10) / tenth;
                healCost += missing * 100;
            }
            // Remove any temporary stat boosts
            if (unit.buffTurns > 0) {
                unit.buffTurns = 0;
                unit.speed -= unit.speedBuff;
                unit.maxHp -= unit.maxHpBuff;
                unit.hp -= unit.hpBuff;
                unit.defense -= unit.defenseBuff;
                if (unit.hp <= 0) {
                    // Removing the hp buff can drop hp to 0 or below, so it is floored at 1 and no
                    // survivor dies here.
                    unit.hp = 1;
                }
            }
            unit.visible = true;
        }
        for (int i = 0; i < friendlyUnits.length; i++) {
            // Ability 34 fully heals its own unit.
            if (friendlyUnits[i].ability == 34) {
                friendlyUnits[i].hp = friendlyUnits[i].maxHp;
            }
        }
        // If any member has equipment 36 to 39, every type-0 member is fully healed. The loop
        // stops at the first match, so the heal runs once.
        int i1 = 0;
        while (i1 < friendlyUnits.length) {
            if (friendlyUnits[i1].equipment < 36 || friendlyUnits[i1].equipment > 39) {
                i1++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].unitType == 0) {
                    friendlyUnits[j].hp = friendlyUnits[j].maxHp;
                }
            }
            break;
        }
        // Same pattern: equipment 41 fully heals type-1 members.
        int i2 = 0;
        while (i2 < friendlyUnits.length) {
            if (friendlyUnits[i2].equipment != 41) {
                i2++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].unitType == 1) {
                    friendlyUnits[j].hp = friendlyUnits[j].maxHp;
                }
            }
            break;
        }
        // Same pattern: equipment 44 fully heals type-4 members.
        int i3 = 0;
        while (i3 < friendlyUnits.length) {
            if (friendlyUnits[i3].equipment != 44) {
                i3++;
                continue;
            }
            for (int j = 0; j < friendlyUnits.length; j++) {
                if (friendlyUnits[j].unitType == 4) {
                    friendlyUnits[j].hp = friendlyUnits[j].maxHp;
                }
            }
            break;
        }
        // Type-2 members are always restored to full hp.
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].unitType == 2) {
                friendlyUnits[i].hp = friendlyUnits[i].maxHp;
            }
        }
        // Slot n takes partyPositions[currentStage][n]. The unit sits 8 pixels up and left of the
        // cell point, while its height is read at the point itself.
        int n = this.playerCount;
        while (--n >= 0) {
            Unit unit = friendlyUnits[n];
            Cell cell = partyPositions[currentStage][n];
            unit.posX = cell.x - 8;
            unit.posY = cell.y - 8;
            unit.height = (byte) tileMap.heightAt(cell.x, cell.y);
            unit.facing = 4;
            unit.setAnimation(2);
            unit.place();
            unit.offsetX = 0;
            unit.offsetY = 0;
        }
        // Hostiles and their shadows are released and the array is dropped. It stays null until
        // the next startStage.
        if (hostileUnits != null) {
            for (int i = 0; i < hostileUnits.length; i++) {
                hostileUnits[i].release();
                hostileUnits[i].shadow.release();
            }
        }
        hostileUnits = null;
        // The banner is released too, and startStage creates it again only when needed.
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        Effects.clear();
        refresh = true;
        turnEnded = false;
        actionPending = false;
        moving = false;
        autoAdvance = false;
        tileMap.locked = false;
        // With keepCamera set, cameraX and cameraY keep their previous values instead of jumping
        // to the leader.
        if (!keepCamera) {
            cameraX = friendlyUnits[0].posX;
            cameraY = friendlyUnits[0].posY;
        }
        tileMap.centerOn(cameraX, cameraY);
        tileMap.update();
        tileMap.render();
        Hud.reset();
        if (SlotGame.soundOn) {
            SoundPlayer.play(1, -1);
        }
        display.setRunning(true);
        overlayActive = false;
        if (SlotGame.gameMode == 22 && currentStage == 3) {
            showMessage(24, 16);
        }
        // Once stagesPlayed reaches stageTotal, actionCode is raised by 10.
        if (stagesPlayed >= stageTotal) {
            actionCode += 10;
        }
    }
}
