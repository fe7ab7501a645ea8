/*
 * Draws one frame of the battle screen and maps raw input to bit masks. paint layers the output in
 * a fixed order: the tile map, the planned move path from commandQueue, then units and objects row
 * by row from the tiles grid. After those come the attack preview, overlay sprites, the spell
 * effect and the turn-order strip, and last the softkeys, the fade bars and the item dialog. It
 * reads shared statics (state, commandQueue, actionIndex, blinkState, difficulty) and fields set
 * elsewhere. It also advances sprite frames and the fade itself, so it expects exactly one call
 * per displayed frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
    private SlotGame display;
    private Graphics graphics;

    private TileMap tileMap;

    private boolean busy2 = false;

    /**
     * Fill colours for the small bar under each turn-strip entry, indexed by a unit's prevRange;
     * colors holds the matching outline colour at the same index, so both arrays must stay twelve
     * long and in step.
     */
    public static final int[] palette = { 16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071,
            16711935, 16742401, 8421504, 1170388, 16777215 };
    public static final int[] colors = { 9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644,
            10110976, 4210752, 3179630, 12632256 };

    private byte commandIndex;
    private byte firstUnitType;
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte playerCount;
    private byte roundTimer;
    public static int elapsed;
    private Unit activeUnit;
    private Animation currentSkill;
    public static int actionIndex;
    private boolean dirty;
    /**
     * Planned move steps, read from index 23 downward; the first negative entry ends the path.
     * Values 0 to 3 move left, right, up or down by one 16-pixel tile.
     */
    public static byte[] commandQueue = new byte[24];
    private boolean autoAdvance;
    private Sprite cursorSprite;
    /**
     * Only path steps whose index is below this value are drawn, so 24 shows the whole queue and
     * smaller values hide the earliest steps.
     */
    private byte countdown = 24;
    private Sprite[] arrowSprites = new Sprite[3];
    private byte offsetX;
    private byte offsetY;
    private int cameraX;
    private int cameraY;
    private boolean actionReady;
    private byte stepCount;
    private short cursorX;
    private Sprite dialogHint;
    private Sprite actionIcon;
    private Sprite effectSprite;
    public Sprite[] objects;
    private Unit target;
    public static byte state;
    private Unit[] displayUnits;
    /**
     * Height in pixels of the black bars drawn at top and bottom; -1 turns the fade off. fadeStep
     * is added to it on every paint.
     */
    private byte fadeLevel = -1;
    private byte fadeStep = 0;
    /**
     * Row-major grid of mapWidth columns; a negative cell is empty, 0 to 3 index friendlyUnits, 4
     * to 29 index hostileUnits, 30 to 126 index objects.
     */
    public byte[] tiles;
    public short mapWidth;
    private short mapHeight;
    private byte tileWidth;
    private byte tileHeight;
    private byte chapter = 0;
    public static boolean audioReady;
    private boolean canEndTurn;
    private boolean pathActive;
    private int effectX;
    private int effectY;
    private int bounceOffset;
    private int startX;
    private int startY;
    private int cameraX2;
    private int cameraY2;
    short ticks;
    private int attackResult = 0;
    private int attackBonus = 0;
    private byte animState;
    private boolean attacking = false;
    private Sprite bannerSprite;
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
    private short bonusTileX;
    private short bonusTileY;
    private boolean countsDirty;
    private byte activeCount;
    private int offsetA;
    private int offsetB;
    private int menuOffset;
    private boolean endTurn;
    private boolean acted;
    private Sprite overlay;
    public Button actionButton;
    public boolean busy;
    public boolean needsReload;
    /**
     * Holds the array SlotGame.images referred to when this object was built, while a few draws
     * below read SlotGame.images directly.
     */
    private Image[] images = SlotGame.images;

    // statics
    private static boolean blinkState;
    public static byte difficulty;
    private static byte lastSelectedSlot;

    /**
     * Frame numbers of cursorSprite: straight pieces for each direction (up is frame 0) and corner
     * pieces for each turn between directions.
     */
    private static int PATH_RIGHT = 1, PATH_DOWN = 2, PATH_LEFT = 3, PATH_SEG_4 = 4, PATH_SEG_5 = 5, PATH_SEG_6 = 6, PATH_SEG_7 = 7,
            PATH_SEG_8 = 8, PATH_SEG_9 = 9, PATH_SEG_10 = 10, PATH_SEG_11 = 11;
    public static int[][] lookup;


    // maps a game action or, failing that, a key code to a bit mask
    private static int keyMask(int keyCode, int type) {
        switch (type) {
            case 1: return 1;       // Canvas.UP
            case 2: return 8;       // Canvas.LEFT
            case 5: return 16;      // Canvas.RIGHT
            case 6: return 4;       // Canvas.DOWN
            case 8: return 32;      // Canvas.FIRE
            default: break;
        }

        switch (keyCode) {
            case 48 /* KEY_NUM0 */: return 64;
            case 49 /* KEY_NUM1 */: return 128;
            case 50 /* KEY_NUM2 */: return 1;
            case 51 /* KEY_NUM3 */: return 256;
            case 52 /* KEY_NUM4 */: return 8;
            case 53 /* KEY_NUM5 */: return 32;
            case 54 /* KEY_NUM6 */: return 16;
            case 55 /* KEY_NUM7 */: return 512;
            case 56 /* KEY_NUM8 */: return 4;
            case 57 /* KEY_NUM9 */: return 1024;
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
        // While blinkState is set the whole scene is shifted right by difficulty pixels; the shift
        // is undone before the softkeys and overlays at the bottom, so those never move.
        byte shift = 0;

        if (blinkState) {
            shift = difficulty;
            graphics.translate(shift, 0);
        }

        tileMap.draw(graphics);
        int viewX = tileMap.originX;
        int viewY = tileMap.originY;

        int px, py;
        // Walks the queued path from the active unit's position, one 16-pixel step per entry. Each
        // piece is drawn at the tile being left, not the one reached. A step that changes
        // direction gets a corner frame chosen from the previous op. Example: op 1 (right) then op
        // 2 (up) gives PATH_RIGHT at the start tile, then PATH_SEG_6 one tile to the right.
        if (autoAdvance) {
            px = activeUnit.pathX;
            py = activeUnit.pathY;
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
                        cursorSprite.frame = PATH_LEFT;
                        if (prevOp != op) {
                            if (prevOp == 3) cursorSprite.frame = PATH_SEG_9;
                            else if (prevOp == 2) cursorSprite.frame = PATH_SEG_5;
                        }
                        break;
                    case 1: // right
                        nx += 16;
                        cursorSprite.frame = PATH_RIGHT;
                        if (prevOp != op) {
                            if (prevOp == 3) cursorSprite.frame = PATH_SEG_8;
                            else if (prevOp == 2) cursorSprite.frame = PATH_SEG_4;
                        }
                        break;
                    case 2: // up
                        ny -= 16;
                        cursorSprite.frame = 0;
                        if (prevOp != op) {
                            if (prevOp == 0) cursorSprite.frame = PATH_SEG_10;
                            else if (prevOp == 1) cursorSprite.frame = PATH_SEG_6;
                        }
                        break;
                    case 3: // down
                        ny += 16;
                        cursorSprite.frame = PATH_DOWN;
                        if (prevOp != op) {
                            if (prevOp == 0) cursorSprite.frame = PATH_SEG_11;
                            else if (prevOp == 1) cursorSprite.frame = PATH_SEG_7;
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

        // The icon shows only while the unit is neither engaged nor has acted, or is both. Frames
        // 2 and 7 and up are skipped here and drawn after the units instead, so they sit on top.
        if (actionReady
                && (!activeUnit.engaged && !activeUnit.acted
                || activeUnit.engaged && activeUnit.acted)
                && actionIcon.frame != 2
                && actionIcon.frame < 7) {
            actionIcon.draw(cameraX - viewX + 8, cameraY - viewY + 8);
        }

        // On level 22 the bonus box re-anchors to the first friendly unit's screen position each
        // time its animation wraps back to frame 0.
        if (display.currentLevel == 22 && bonusBox.visible) {
            bonusBox.nextFrame();
            if (bonusBox.frame == 0) {
                bonusBox.x = friendlyUnits[0].screenX;
                bonusBox.y = friendlyUnits[0].screenY;
            }
            bonusBox.draw(-viewX, -viewY);
        }

        Unit unit;
        // Tiles are 16 pixels, so shifting the view origin right by 4 gives the first visible
        // column and row. Rows go one past the visible height, and columns are scanned two beyond
        // each side, with bounds checks against the map.
        int startCol = viewX >> 4;
        int startRow = viewY >> 4;

        int cell;
        for (int row = startRow; row < startRow + tileHeight + 1; row++) {
            if (row < mapHeight) {
                for (int col = startCol - 2; col < startCol + tileWidth + 2; col++) {
                    if (col >= 0 && col < mapWidth) {
                        // Rows are drawn top to bottom, so sprites on lower rows paint over those
                        // above them.
                        if ((cell = tiles[row * mapWidth + col]) >= 0) {
                            if (cell >= 0 && cell < 4) {
                                // A marker sprite frame is drawn under each unit with durability
                                // left, using frame 5 for friendly units and frame 4 for hostile
                                // ones. A targetId of 0 to 3 picks a friendly unit and 4 or more
                                // picks a hostile one, and that unit is drawn before this one.
                                if ((unit = friendlyUnits[cell]).durability > 0) {
                                    effectSprite.setFrame(5, 0);
                                    effectSprite.draw(unit.screenX - viewX + 8, unit.screenY - viewY + 16 - 2 - 4);
                                }

                                if (unit.targetId >= 0) {
                                    byte t;
                                    if ((t = unit.targetId) < 4) {
                                        friendlyUnits[t].draw(-viewX + 8, -viewY + 16 - 2);
                                    } else {
                                        hostileUnits[t - 4].draw(-viewX + 8, -viewY + 16 - 2);
                                    }
                                }

                                // cancelSprite goes under the unit when facing is 0 and over it
                                // otherwise.
                                if (unit.moved && unit.facing == 0)
                                    cancelSprite.draw(-viewX, -viewY);

                                unit.draw(-viewX + 8, -viewY + 16 - 2);

                                if (unit.moved && unit.facing != 0)
                                    cancelSprite.draw(-viewX, -viewY);

                                drawHpBar(graphics, unit, -viewX, -viewY);
                                if (bonusSprite.visible && bonusTileX == col && bonusTileY == row) {
                                    bonusSprite.draw(-viewX, -viewY);
                                    bonusSprite.nextFrame();
                                }
                            } else if (cell >= 4 && cell < 30) {
                                if ((unit = hostileUnits[cell - 4]).durability > 0) {
                                    effectSprite.setFrame(4, 0);
                                    effectSprite.draw(unit.screenX - viewX + 8, unit.screenY - viewY + 16 - 2 - 4);
                                }

                                if (unit.targetId >= 0) {
                                    byte t;
                                    if ((t = unit.targetId) < 4) {
                                        friendlyUnits[t].draw(-viewX + 8, -viewY + 16 - 2);
                                    } else {
                                        hostileUnits[t - 4].draw(-viewX + 8, -viewY + 16 - 2);
                                    }
                                }

                                if (unit.moved && unit.facing == 0)
                                    cancelSprite.draw(-viewX, -viewY);

                                unit.draw(-viewX + 8, -viewY + 16 - 2);

                                if (unit.moved && unit.facing != 0)
                                    cancelSprite.draw(-viewX, -viewY);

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
                                            || display.currentLevel == 22 && !bonusBox.visible)) {
                                        px = unit.screenX;
                                        py = unit.screenY;
                                        graphics.drawImage(SlotGame.images[37],
                                                px + (1 - viewX + 8 - 2),
                                                py + (-38 - viewY + 16 - 2 + 8),
                                                33);
                                    }
                                }
                            }
                        } else if (state < 17 && activeUnit.tileX == col && activeUnit.tileY == row) {
                            if (state != 16)
                                dialogHint.draw(activeUnit.screenX - viewX + 8, activeUnit.screenY - viewY + 8);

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
        if (actionReady && (actionIcon.frame == 2 || actionIcon.frame >= 7)) {
            int iconY = cameraY - viewY + 8;
            if (target.actionType == 16 || target.actionType == 13)
                iconY += 8;

            actionIcon.draw(cameraX - viewX + 8, iconY);

            // Preview bar 14 pixels wide and 2 high, starting 8 pixels left of the icon centre.
            // Its first length scales with attackResult as a percentage, capped at 14 from 100 up,
            // and the attackBonus length is painted over it. Example: attackResult 50 gives 7
            // pixels and attackBonus 25 gives 14*25/100 = 3.
            if (actionIcon.frame == 2 && actionIndex < 16) {
                Graphics g = this.graphics;
                int barX = cameraX - viewX + 8;
                g.drawImage(SlotGame.images[45], barX, iconY - 2, 17);
                barX -= 7;
                int total = 14;
                if (attackResult < 100)
                    total = 14 * attackResult / 100;

                int filled = 14 * attackBonus / 100;
                g.setColor(65280);
                g.fillRect(barX - 1, iconY, total, 2);
                g.setColor(16711680);
                g.fillRect(barX - 1, iconY, filled, 2);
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
        if (pathActive) {
            updateAnimation();
            px = effectX >> 10;
            py = effectY >> 10;
            switch (animState) {
                case 0:
                    menuBox.setFrame(0, 0);
                    menuBox.draw(px - 1 - viewX, py - 1 - viewY);
                    break;
                // Example trace: from (0,0) to (30,40) with 5 segments, the distance is 50 so
                // chainLen is 10. stepX is 768 and stepY 1024, giving unjittered points (0,0),
                // (7,10), (15,20), (22,30). The last point is always forced to the exact end, so
                // random jitter never moves where the bolt lands.
                case 1: {
                    // lightning: a line split into randomly jittered segments
                    sx1 = startX - viewX;
                    sy1 = startY - viewY;
                    sx2 = cameraX2 - viewX;
                    sy2 = cameraY2 - viewY;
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
                    sx2 = cameraX2 - viewX;
                    sy2 = cameraY2 - viewY;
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

        if (attacking)
            cancelSprite.draw(-viewX, -viewY);

        // Turn-order strip: each entry is 24 pixels wide, centred on a 176-pixel screen and
        // clamped to start at 0. For example, 5 entries start at (176-120)/2 = 28. Subtracting
        // difficulty cancels the shake shift still in force here, so the strip holds still.
        if (countsDirty) {
            Image img10 = images[10];
            Image imgE = images[12];
            int barHeight = imgE.getHeight();
            int startX = (176 - activeCount * 24) / 2;
            if (startX < 0)
                startX = 0;

            if (blinkState)
                startX -= difficulty;

            int originX = startX;

            int cy;
            for (cell = 0; cell < activeCount; cell++) {
                Unit entry;
                px = startX + (entry = displayUnits[cell]).offsetX;
                py = offsetA + entry.offsetY;
                // Anchor 20 is top-left in the Graphics API. The second image sits 22 pixels below
                // the first, and its height sets how far below the strip the icon rows go.
                graphics.drawImage(img10, px, py, 20);
                graphics.drawImage(imgE, px, py + 22, 20);
                entry.helper.nextFrame();
                entry.helper.draw(px + 12, py + 22);

                if (entry.retreating)
                    graphics.drawImage(images[14], px + 24 - 10, py + 1, 20);

                if (entry.fortified)
                    graphics.drawImage(images[16], px + 2, py + 1, 20);

                if (entry.acted)
                    graphics.drawImage(images[18], px + 2, py + 22, 36);

                if (entry.lastSlotA > 0)
                    graphics.drawImage(images[17], px + 24 - 10, py + 22, 36);

                // prevRange indexes both colour tables, so it must lie between 0 and 11.
                int fillColor = palette[entry.prevRange];
                int cX = colors[entry.prevRange];
                graphics.setColor(fillColor);
                graphics.fillRect(px + 10, py + 22 + 1, 10, 3);
                graphics.setColor(cX);
                graphics.drawRect(px + 10, py + 22 + 1, 9, 2);
                startX += 24;
            }

            int selX;
            // The marker starts at the second slot and moves one slot right for each following
            // entry whose attackPower does not exceed the active unit's defenseRating. It stops at
            // the first entry that is stronger, or at the end of the list.
            if (acted) {
                selX = originX + 24;

                for (int i = 1; i < displayUnits.length && displayUnits[i].attackPower <= activeUnit.defenseRating; i++)
                    selX += 24;

                overlay.draw(selX, 22);
            }

            drawUnitIcons(activeUnit, offsetB - 4, barHeight + 22 + 5, false);

            // The target's icon row starts 4 pixels right of 176 plus menuOffset, so it lies off
            // screen until menuOffset is negative.
            if (endTurn) {
                int rowStartX = 176 + menuOffset - -4;
                cy = barHeight + 22 + 5;
                drawUnitIcons(target, rowStartX, cy, true);
            }
        }

        // State 3 puts the three arrow sprites above the active unit unless busy2 is set.
        if (state == 3 && !busy2) {
            cell = 3;

            while (--cell >= 0) {
                Sprite arrow;
                (arrow = arrowSprites[cell]).draw(activeUnit.screenX - viewX + 8,
                        activeUnit.screenY - viewY - 8);
            }
        }

        Effects.draw(graphics, -viewX, -viewY);
        if (shift != 0)
            graphics.translate(-shift, 0);

        // Softkey images are anchored bottom-left at x 1 and bottom-right at x 175, on row 207.
        // The right one shows only outside level 22, or in chapter 3 of it, in the listed states
        // or when canEndTurn is set, and under the same engaged/acted rule as the action icon.
        if (!busy) {
            graphics.drawImage(images[7], 1, 207, 36);
            if ((display.currentLevel != 22
                    || display.currentLevel == 22 && chapter == 3)
                    && !busy2
                    && (state == 3 || state == 6 || state == 8 || state == 15 || state == 14 || canEndTurn)
                    && (!activeUnit.engaged && !activeUnit.acted
                    || activeUnit.engaged && activeUnit.acted)) {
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

        // While busy, the left softkey switches to images[34] whenever the action button is
        // active, and the right softkey is always drawn.
        if (busy) {
            Image img7 = images[3];
            if (actionButton.isActive())
                img7 = images[34];

            graphics.drawImage(img7, 1, 207, 36);
            graphics.drawImage(images[8], 175, 207, 40);
        }

        // Item dialog: a frame at (5,100), 166 by 88, holding the action button and the name of
        // the last selected item slot. The footer sprite animates at (116,128).
        if (busy) {
            TextRenderer.setFont(1, 33);
            display.drawFrame(5, 100, 166, 88, false, false);
            actionButton.draw(graphics);
            TextRenderer.drawText(32, SlotGame.itemNames[lastSelectedSlot], 20,
                    108, 20);
            footerBox.nextFrame();
            footerBox.draw(116, 128);
        }

    }
}
