/*
 * Runs a tactical battle: it keeps the friendly and hostile unit arrays, turns a found path into a
 * queue of step directions, rolls hit chances and scatter for aimed actions, works out damage from
 * the levelInfo table with element modifiers, and loads only the skill icons the current units
 * use. Shared static fields such as state, actionCode and actionIndex are set by startSpell and
 * startCast for the rest of the game loop to read. A move is laid down by buildPath before endTurn
 * charges its length against defenseRating. buildBlockMap needs readObjects to have filled
 * objects, and needs tiles and mapWidth set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
    private Graphics graphics;
    private TileMap tileMap;
    /**
     * Indexed together with colors by a unit's prevRange in drawHpBar: the palette entry fills the
     * bar and the colors entry draws its outline.
     */
    public static final int[] palette = {16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071, 16711935, 16742401, 8421504, 1170388, 16777215};
    public static final int[] colors  = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976, 4210752, 3179630, 12632256};
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte playerCount;
    public byte foeCount;
    public static int elapsed;
    public static int frameCount;
    private Unit activeUnit;
    private Animation currentSkill;
    public static int actionIndex;
    private byte partialByte;
    /**
     * Holds 24 step codes; buildPath writes them downward from index 23 and puts a -1 marker just
     * below the last one written.
     */
    public static byte[] commandQueue = new byte[0x18];
    private boolean autoAdvance;
    private byte activeIndex2;
    private Sprite[] arrowSprites = new Sprite[3];
    private int cameraX;
    private int cameraY;
    private boolean actionReady;
    public Sprite[] objects;
    private Unit target;
    public static byte state;
    private static boolean animating;
    public byte[] tiles;
    public short mapWidth;
    private byte fadeState;
    public static boolean audioReady;
    private byte fadeTarget;
    private int cameraX2;
    private int cameraY2;
    public int tileX;
    public int tileY;
    short hitPoints;
    short animFrame;
    public static int actionCode;
    private Sprite bonusSprite;
    private Sprite confirmSprite;
    private short bonusTileX;
    private short bonusTileY;
    private boolean countsDirty;
    private byte activeCount;
    public Sprite target2;
    public boolean busy;
    public boolean needsReload;
    private Image[] images = SlotGame.images;
    /**
     * One entry per skill index 0..44: calcDamage uses 0..18 and 21..27, startSpell aims 18..20 at
     * the cursor, and 28 goes straight to startCast.
     */
    public static Animation[] levelInfo = new Animation[45];
    public static int[][] lookup;
    private boolean reinforced = false;
    private boolean locked = false;

    /**
     * Damage is power minus the defender's slotC power, floored at 0. A matching SPRITE_SET_A
     * element adds half and SPRITE_SET_B removes half, e.g. power 40 on SET_A gives 60, minus 15
     * gives 45, or 90 if doubled. Indices 19, 20 and 28 and above give 0.
     */
    public final int calcDamage(Unit unit, Unit defender, int i, boolean flag) {
        if(i < 0 || i >= 45) {
            return 0;
        }
        // An engaged attacker can never get the doubled hit.
        if(unit.engaged) {
            flag = false;
        }
        if(i >= 0 && i < 19) {
            Animation animation = levelInfo[i];
            int l = 0;
            if(defender.slotC >= 0) {
                l = levelInfo[defender.slotC].power & 0xff;
            }
            int i1 = animation.power & 0xff;
            if(animation.element == Unit.SPRITE_SET_A[defender.unitType]) {
                i1 += i1 >> 1;
            }
            if(animation.element == Unit.SPRITE_SET_B[defender.unitType]) {
                i1 -= i1 >> 1;
            }
            int j1;
            if((j1 = i1 - l) < 0) {
                j1 = 0;
            }
            // When both units share the same alive flag and neither has acted, damage is cut to a
            // third and doubling is cancelled.
            if(unit.alive && !unit.acted && defender.alive && !defender.acted || !unit.alive && !unit.acted && !defender.alive && !defender.acted) {
                j1 /= 3;
                flag = false;
            }
            // Doubling compares fatigue with partialByte, the hit roll stored by moveTowardTarget,
            // so that roll must happen before this call.
            if(flag && SlotGame.currentLevel != 22 && partialByte <= unit.fatigue) {
                j1 += j1;
                confirmSprite.setFrame(0);
                confirmSprite.active = true;
                confirmSprite.setPosition(defender.posX + 8, defender.posY - 8);
            }
            return j1;
        }
        if(i >= 21 && i < 28) {
            Animation animation1 = levelInfo[i];
            // Half the attacker's morale is added to the skill power, e.g. morale 60 and power 20
            // give 50 before armour and element.
            int j = (unit.morale & 0xff) >> 1;
            int k = j + (animation1.power & 0xff);
            int i2 = defender.slotC;
            int k2 = 0;
            if(i2 > 0) {
                k2 = levelInfo[i2].power & 0xff;
            }
            i2 = k;
            if(animation1.element == Unit.SPRITE_SET_A[defender.unitType]) {
                i2 += i2 >> 1;
            }
            if(animation1.element == Unit.SPRITE_SET_B[defender.unitType]) {
                i2 -= i2 >> 1;
            }
            int j5;
            if((j5 = i2 - k2) < 0) {
                j5 = 0;
            }
            int k4;
            // Unlike the first branch, this doubling uses a fresh roll from randomRange(0, 99)
            // that must fall below fatigue.
            if(flag && (k4 = randomRange(0, 99)) < unit.fatigue) {
                j5 += j5;
                confirmSprite.setFrame(0);
                confirmSprite.active = true;
                confirmSprite.setPosition(defender.posX + 8, defender.posY - 8);
            }
            return j5;
        } else {
            return 0;
        }
    }

    // Encodes the found path as step directions into commandQueue, ending at index 23 and preceded by -1.
    public final void buildPath(int i, int j) {
        // findPath fills tileMap.path; each entry packs the tile column in the low byte and the
        // tile row in the high byte.
        tileMap.findPath(activeUnit.posX, activeUnit.posY, i, j);
        // Pixel positions become tile coordinates by dividing by 16, e.g. posX 40 is column 2.
        int k = activeUnit.posX >> 4;
        int l = activeUnit.posY >> 4;
        int i1 = 23;
        int j1 = tileMap.path.size();
        // Path entries are read from last to first, each giving the step from the previously
        // visited tile, starting from the unit's own tile.
        while (--j1 >= 0) {
            short word0 = ((Short)tileMap.path.elementAt(j1)).shortValue();
            int j4 = word0 & 0xff;
            int l4 = word0 >> 8 & 0xff;
            int i4 = -1;
            // Codes are 0 for left, 1 for right, 2 for up and 3 for down; a repeated tile yields
            // -1.
            if(j4 < k) {
                i4 = 0;
            } else if(j4 > k) {
                i4 = 1;
            } else if(l4 < l) {
                i4 = 2;
            } else if(l4 > l) {
                i4 = 3;
            }
            k = j4;
            l = l4;
            byte abyte0[] = commandQueue;
            int l5 = i1;
            i1 = l5 - 1;
            abyte0[l5] = (byte)i4;
        }
        commandQueue[i1] = -1;
        autoAdvance = true;
    }

    /**
     * Draws nothing for a unit whose durability is 0 or less.
     */
    private static void drawHpBar(Graphics g, Unit unit, int x, int y) {
        if (unit.durability <= 0) return;
        int i;
        int j = palette[i = unit.prevRange];
        int k = colors[i];
        int l = unit.posX, i1;
        g.setColor(j);
        // The fill is 14 px wide at or above retreatThreshold and shrinks in proportion below it,
        // e.g. durability 5 of threshold 10 gives 7 px.
        g.fillRect(l + (1 + x), ((i1 = unit.posY - 38) + y) + 16,
                (unit.durability < unit.retreatThreshold) ? (14 * unit.durability) / unit.retreatThreshold : 14,
                4);
        g.setColor(k);
        // The 15 by 3 outline starts one pixel left of the fill, so it frames the full-width bar.
        g.drawRoundRect(l + x, (i1 + y) + 16, 15, 3, 2, 2);
    }

    /**
     * Counts the first playerCount friendly units and every hostile unit with durability above 0,
     * and sets countsDirty so the new count gets picked up.
     */
    private void countActive(boolean flag) {
        countsDirty = true;
        byte byte0 = 0;
        for(int j = playerCount;--j >= 0;) {
            if(friendlyUnits[j] != null && friendlyUnits[j].durability > 0) {
                byte0++;
            }
        }
        for(int k = hostileUnits.length;--k >= 0;) {
            if(hostileUnits[k] != null && hostileUnits[k].durability > 0) {
                byte0++;
            }
        }
        activeCount = byte0;
    }

    // Applies an entered code to the units or the game state.
    public final void handleCode(String s) {
        // Both codes call advanceToward with retreatThreshold on each living hostile unit; only
        // "946" also sets locked and clears busy.
        if(s.equals("946") || s.equals("5455")) {
            if(hostileUnits != null) {
                for(int i = 0; i < hostileUnits.length; i++) {
                    if(hostileUnits[i].durability > 0) {
                        hostileUnits[i].advanceToward(hostileUnits[i].retreatThreshold, 0, 0);
                    }
                }
            }
            if(s.equals("946")) {
                locked = true;
                busy = false;
            }
            return;
        }
        if(s.equals("363")) {
            for(int j = 0; j < friendlyUnits.length; j++) {
                // Every friendly unit gets skill 6 and level 1, whatever its durability.
                friendlyUnits[j].skill = 6;
                friendlyUnits[j].level = 1;
            }
            reinforced = true;
            return;
        }
        if(s.equals("3245")) {
            for(int k = 0; k < friendlyUnits.length; k++) {
                if(friendlyUnits[k].durability > 0) {
                    friendlyUnits[k].advanceToward(friendlyUnits[k].retreatThreshold, 0, 0);
                }
            }
            return;
        }
        if(s.equals("34625")) {
            reinforced = true;
            SlotGame.currentLevel = 21;
            return;
        }
        if(s.equals("343")) {
            // Only hostile slots 0 and 1 are touched, so at least two hostile units must exist.
            for(int l = 0; l < 2; l++) {
                if(hostileUnits[l].durability > 0) {
                    hostileUnits[l].advanceToward(hostileUnits[l].retreatThreshold, 0, 0);
                }
            }

        }
    }

    /**
     * Record layout: a count byte, then per object two unsigned bytes for the Sprite constructor,
     * x and y as unsigned shorts stored minus one, a signed orientation byte and a frame byte. Any
     * read error is swallowed, leaving later slots of objects null.
     */
    public final void readObjects(DataInputStream datainputstream) {
        try {
            int i = datainputstream.readUnsignedByte();
            objects = new Sprite[i];
            for(int j = 0; j < i; j++) {
                Sprite sprite;
                (sprite = new Sprite(datainputstream.readUnsignedByte(), datainputstream.readUnsignedByte())).posX = datainputstream.readUnsignedShort() - 1;
                sprite.posY = datainputstream.readUnsignedShort() - 1;
                sprite.orientation = datainputstream.readByte();
                sprite.setFrame(datainputstream.readUnsignedByte());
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
            int k = (sprite = objects[i]).posX >> 4;
            int i1 = sprite.posY >> 4;
            // Tiles are stored row by row, e.g. posX 40, posY 72 and mapWidth 20 give column 2,
            // row 4 and index 82; subtracting mapWidth reaches the row above.
            int l = i1 * mapWidth + k;
            // Adding 30 keeps object markers apart from the 127 used for blocked neighbours, so
            // object 0 is stored as 30.
            tiles[l] = (byte)(i + 30);
            switch(sprite.type) {
                case 75: // 'K'
                case 76: // 'L'
                case 77: // 'M'
                    // Orientation 3 blocks the tile to the right; every other orientation blocks
                    // the tile to the left.
                    if(sprite.orientation == 3) {
                        tiles[l + 1] = 127;
                    } else {
                        tiles[l - 1] = 127;
                    }
                    break;

                case 80: // 'P'
                    tiles[l - 1] = 127;
                    tiles[l + 1] = 127;
                    tiles[(l - 1) - mapWidth] = 127;
                    tiles[l - mapWidth] = 127;
                    tiles[(l + 1) - mapWidth] = 127;
                    break;

                case 81: // 'Q'
                    tiles[l - 1] = 127;
                    tiles[l - 2] = 127;
                    tiles[l + 1] = 127;
                    tiles[l + mapWidth] = 127;
                    tiles[(l + 1) + mapWidth] = 127;
                    tiles[(l - 1) + mapWidth] = 127;
                    tiles[(l - 2) + mapWidth] = 127;
                    tiles[((l - 2) + mapWidth) + mapWidth] = 127;
                    tiles[((l - 1) + mapWidth) + mapWidth] = 127;
                    break;

                case 85: // 'U'
                case 88: // 'X'
                case 89: // 'Y'
                case 90: // 'Z'
                    tiles[l - 1] = 127;
                    tiles[l + 1] = 127;
                    break;

                case 86: // 'V'
                    if(sprite.orientation == 3) {
                        tiles[l - 2] = 127;
                        tiles[l - 1] = 127;
                        tiles[l + 1] = 127;
                    } else {
                        tiles[l - 1] = 127;
                        tiles[l + 1] = 127;
                        tiles[l + 2] = 127;
                    }
                    break;

                case 87: // 'W'
                    tiles[l - 1] = 127;
                    tiles[l + 1] = 127;
                    tiles[l + 2] = 127;
                    tiles[l + mapWidth] = 127;
                    tiles[(l + mapWidth + 1)] = 127;
                    break;

                case 91: // '['
                    tiles[l - 1] = 127;
                    tiles[l + 1] = 127;
                    tiles[(l - mapWidth - 1)] = 127;
                    tiles[(l - mapWidth)] = 127;
                    tiles[(l - mapWidth + 1)] = 127;
                    tiles[(l + mapWidth - 1)] = 127;
                    tiles[(l + mapWidth)] = 127;
                    tiles[(l + mapWidth + 1)] = 127;
                    break;

                case 98: // 'b'
                    // Type 98 blocks no tiles and only raises fadeTarget while fadeState is 2.
                    if(fadeState == 2) {
                        fadeTarget++;
                    }
            }
        }
    }

    /**
     * Moves the highlighted selector among three arrows: the old one drops back to frame group
     * start and moves 4 px down, the new one takes the next frame and rises 4 px. flag false steps
     * forward and true steps backward, both wrapping, and slot 1 is skipped when the unit has no
     * slotB.
     */
    private void cycleSlot(boolean flag) {
        int i = arrowSprites[activeIndex2].frame;
        // Rounding down to a multiple of 3 clears the highlight, e.g. frame 4 becomes 3.
        i = i / 3 * 3;
        arrowSprites[activeIndex2].setFrame(i);
        arrowSprites[activeIndex2].posY += 4;
        if(!flag) {
            activeIndex2++;
            if(activeIndex2 > 2) {
                activeIndex2 = 0;
            }
            if(activeUnit.slotB == -1 && activeIndex2 == 1) {
                activeIndex2 = 2;
            }
        } else {
            activeIndex2--;
            if(activeIndex2 < 0) {
                activeIndex2 = 2;
            }
            if(activeIndex2 == 1 && activeUnit.slotB == -1) {
                activeIndex2 = 0;
            }
        }
        arrowSprites[activeIndex2].setFrame(arrowSprites[activeIndex2].frame + 1);
        arrowSprites[activeIndex2].posY -= 4;
        int j = 0;
        int k = -1;
        switch(activeIndex2) {
            case 0: // '\0'
                k = levelInfo[activeUnit.slotA].cost & 0xff;
                j = k;
                break;

            case 1: // '\001'
                k = activeUnit.slotB < 0 ? 0 : levelInfo[activeUnit.slotB].cost & 0xff;
                j = k;
                break;

            case 2: // '\002'
                k = activeUnit.slotA < 0 ? 0 : levelInfo[activeUnit.slotA].cost & 0xff;
                j = k;
                break;
        }
        int l = tileMap.path.size();
        // The rating is recomputed from scratch, e.g. attackPower 30, a 3-step path and cost 12
        // give 30 + 30 + 12 = 72.
        activeUnit.defenseRating = activeUnit.attackPower + l * 10 + j;
    }

    public final void startSpell(Unit unit, int i) {
        currentSkill = levelInfo[i];
        actionIndex = i;
        // The skill cost is added on top of whatever cycleSlot or an earlier step already put in
        // defenseRating.
        activeUnit.defenseRating += currentSkill.cost & 0xff;
        target = unit;
        if(i == 28) {
            startCast(target, i);
            return;
        }
        // Indices 18 to 20 aim at the cursor rather than the unit. 19 and 20 leave state at 8 with
        // animation 45, while 18 switches to state 6 and actionCode 16 like a direct target.
        if(i == 18 || i == 19 || i == 20) {
            int j = MapRenderer.cursorX - activeUnit.posX;
            int l = MapRenderer.cursorY - activeUnit.posY;
            setFacing(activeUnit, j, l);
            cameraX2 = MapRenderer.cursorX;
            cameraY2 = MapRenderer.cursorY;
            state = 8;
            if(i == 18) {
                setUnitAnimation(activeUnit, 18);
                state = 6;
                actionCode = 16;
            } else {
                setUnitAnimation(activeUnit, 45);
            }
            return;
        }
        // For a direct target, the camera centres on the target and the map is redrawn before the
        // attack animation begins.
        setCursor(target.posX, target.posY, 16);
        int i1 = target.posX - activeUnit.posX;
        int j1 = target.posY - activeUnit.posY;
        // A unit whose action is 6 keeps its current facing.
        if(activeUnit.action != 6) {
            setFacing(activeUnit, i1, j1);
        }
        cameraX = unit.posX;
        cameraY = unit.posY;
        tileMap.focusOn(cameraX, cameraY);
        tileMap.update();
        tileMap.refresh();
        // Skill indices below 21 use animation 18; higher ones use animation 0.
        if(i < 21) {
            setUnitAnimation(activeUnit, 18);
        } else {
            setUnitAnimation(activeUnit, 0);
        }
        state = 6;
        actionCode = 16;
    }

    public final void endTurn() {
        int i = tileMap.path.size();
        // Each path step costs 10 rating points, the same charge cycleSlot makes.
        activeUnit.defenseRating += i * 10;
        state = 11;
        // handleAction runs after state is set to 11, and animating and autoAdvance are set only
        // after it returns.
        handleAction((byte)0);
        animating = true;
        autoAdvance = true;
    }

    public final void startCast(Unit unit, int i) {
        currentSkill = levelInfo[i];
        actionIndex = i;
        target = unit;
        if(i != 28) {
            // The bonus sprite sits 8 px right of and 12 px below the target's origin, and its
            // tile is saved for later checks.
            bonusSprite.setPosition(target.posX + 8, (target.posY + 16) - 4);
            bonusTileX = (short)(bonusSprite.posX >> 4);
            bonusTileY = (short)(bonusSprite.posY >> 4);
            bonusSprite.setFrame(0);
            bonusSprite.active = true;
            state = 14;
        } else if(i == 28) {
            state = 15;
        }
        // actionReady is cleared so the cast has to complete before another action is accepted.
        activeUnit.setAction(50);
        actionReady = false;
        if(SlotGame.soundOn) {
            SoundPlayer.play(25, 1);
        }
    }

    private void drawUnitIcons(Unit unit, int i, int j, boolean flag) {
        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT in MIDP Graphics, so flag mirrors the panel to
        // the other side; the helper sprite and icons shift by -19 or 18 to match.
        int k = flag ? 24 : 20;
        graphics.drawImage(images[11], i, j, k);
        Sprite sprite = unit.helper;
        int l = sprite.drawFlags;
        int i1 = flag ? -19 : 18;
        // drawFlags is cleared only for this draw and then restored, so the helper always shows
        // unflipped here without losing its flags.
        sprite.drawFlags = 0;
        sprite.draw(i + i1, j + 24);
        sprite.drawFlags = l;
        byte byte0;
        if((byte0 = unit.slotA) >= 0) {
            // Slot icons live at images[48 + index], the range loadImages fills; 0x11 is
            // HCENTER|TOP.
            graphics.drawImage(images[byte0 + 48], i + i1, (j + 24) + 5, 0x11);
        }
        if((byte0 = unit.slotB) >= 0) {
            graphics.drawImage(images[byte0 + 48], i + i1, (j + 24) + 24, 0x11);
            if(byte0 == 19 || byte0 == 20 && !unit.engaged) {
                TextRenderer.drawString(0x21, (new StringBuffer()).append("").append(unit.lane).toString(), (i + 36) - 6, ((j + 24) + 24) + 2, 0x14);
            }
        }
    }

    /**
     * Indices 0 to 3 address friendly units and 4 onward address hostile units shifted down by 4;
     * living means durability above 0.
     */
    public final boolean isAlive(int i) {
        Unit unit;
        if(i < 4) {
            unit = friendlyUnits[i];
        } else {
            unit = hostileUnits[i - 4];
        }
        if(unit.durability <= 0) {
            return false;
        }
        return true;
    }

    // Picks one of eight facing directions from the offset to the target.
    public static void setFacing(Unit unit, int i, int j) {
        // Facing codes run clockwise from 0 for up, with 2 right, 4 down and 6 left. The diagonal
        // cases move toward the nearer axis when one offset is clearly larger, e.g. i 10 and j -2
        // give i + j = 8 > 5, so facing 1 becomes 2.
        int half_x = i >> 1;
        int half_y = j >> 1;
        if(i == 0 && j < 0) {
            unit.facing = 0;
        } else if(i > 0 && j < 0) {
            unit.facing = 1;
            if(i + j > half_x) {
                unit.facing++;
            } else if(i + j < -half_x) {
                unit.facing--;
            }
        } else if(i > 0 && j == 0) {
            unit.facing = 2;
        } else if(i > 0 && j > 0) {
            unit.facing = 3;
            if(i - j > half_x) {
                unit.facing--;
            } else if(i - j < -half_x) {
                unit.facing++;
            }
        } else if(i == 0 && j > 0) {
            unit.facing = 4;
        } else if(i < 0 && j > 0) {
            unit.facing = 5;
            if(-i - j < half_x) {
                unit.facing--;
            } else if(-i - j > -half_x) {
                unit.facing++;
            }
        } else if(i < 0 && j == 0) {
            unit.facing = 6;
        } else if(i < 0 && j < 0) {
            unit.facing = 7;
            if(-i + j > -half_x) {
                unit.facing--;
            } else if(-i + j < half_y) {
                unit.facing++;
            }
        }
        // Only the up-left case can push facing to 8, and this wraps it back to up.
        if(unit.facing == 8) {
            unit.facing = 0;
        }
    }

    // Rolls the hit chance; on a miss the aimed point is scattered away from the target.
    private void moveTowardTarget(int x, int y, int ox, int oy, int fx, int fy) {
        int dx;
        if((dx = x - ox) < 0) {
            dx = -dx;
        }
        int dy;
        if((dy = y - oy) < 0) {
            dy = -dy;
        }
        int rangeBonus = 0;
        // Terrain codes 3 and 5 give range bonuses of 1 and 2; fx counts for the shooter and fy
        // against the target, the same scheme calcDefense uses.
        if(fy == 3) {
            rangeBonus = 1;
        } else if(fy == 5) {
            rangeBonus = 2;
        }
        int rangeBonus2 = 0;
        if(fx == 3) {
            rangeBonus2 = 1;
        } else if(fx == 5) {
            rangeBonus2 = 2;
        }
        int j1 = isqrt(dx * dx + dy * dy);
        int k1 = currentSkill.range & 0xff;
        k1 = k1 + (rangeBonus2 - rangeBonus);
        // Hit chance is stamina plus 20 per spare tile of range, or 10 per tile when there is no
        // margin, e.g. stamina 50, range 6 and distance 64 px (4 tiles) give 50 + 2 * 20 = 90.
        int l1 = k1 - j1 / 16;
        int i2 = 10;
        if(l1 > 0) {
            i2 = 20;
        }
        int j2 = (activeUnit.stamina & 0xff) + i2 * l1;
        int k2 = randomRange(1, 100);
        // The roll is kept so calcDamage can compare it with fatigue for a doubled hit.
        partialByte = (byte)k2;
        // A miss scatters by twice the amount the roll exceeded the chance, capped at a third of
        // the distance once twice the scatter passes the distance.
        if(k2 > j2) {
            if(j2 > 0) {
                k2 = (k2 - j2) << 1;
            }
            if(k2 << 1 > j1) {
                k2 = j1 / 3;
            }
            int i = 1;
            byte byte0 = (byte)(nextRandomBits(i) == 0 ? 1 : -1);
            int l2;
            int i3;
            // The scatter is split between the axes in proportion to the offset, e.g. dx 30 and dy
            // 10 give 75 percent on x and 25 on y.
            if(dx > dy) {
                i3 = dy * 100 / (dy + dx);
                l2 = 100 - i3;
            } else {
                l2 = dx * 100 / (dy + dx);
                i3 = 100 - l2;
            }
            int j3 = 1;
            int k3 = 1;
            // The signs come from a random bit and from which diagonal the target lies on.
            if(ox > x && oy > y || ox < x && oy < y) {
                j3 = byte0;
                k3 = -byte0;
            }
            if(ox < x && oy > y || ox > x && oy < y) {
                j3 = byte0;
                k3 = byte0;
            }
            ox += (k2 * l2 * j3) / 100;
            oy += (k2 * i3 * k3) / 100;
        }
        // The aimed point is stored even on a hit, when it is just the unmodified target position.
        cameraX2 = ox;
        cameraY2 = oy;
    }

    /**
     * Gives the same hit chance moveTowardTarget rolls against, without rolling, clamped at 0. The
     * origin moves from the unit's corner to the edge it faces, or to its centre for skills 19 and
     * 20.
     */
    public final int calcDefense(Unit unit, int i, int j, int k) {
        boolean flag = false;
        if(k >= 19 && k < 21) {
            flag = true;
        }
        int i1 = unit.posX;
        int k1 = unit.posY;
        if(!flag) {
            // Facings 0 and 4 add 8 to x, 1 to 3 add 16, and 5 to 7 add nothing; the y switch
            // below does the same for down-facing sides.
            switch(unit.facing) {
                case 0: // '\0'
                case 4: // '\004'
                    i1 += 8;
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    i1 += 16;
                    break;
            }
            switch(unit.facing) {
                case 2: // '\002'
                case 6: // '\006'
                    k1 += 8;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    k1 += 16;
                    break;
            }
        } else {
            i1 += 8;
            k1 += 8;
        }
        int l1 = unit.posX;
        int i2 = unit.posY;
        int l = tileMap.terrainAt(l1, i2);
        int i3 = tileMap.terrainAt(i, j);
        int j1;
        if((j1 = i1 - i) < 0) {
            j1 = -j1;
        }
        int j2;
        if((j2 = k1 - j) < 0) {
            j2 = -j2;
        }
        int k2 = 0;
        if(i3 == 3) {
            k2 = 1;
        } else if(i3 == 5) {
            k2 = 2;
        }
        int l2 = 0;
        if(l == 3) {
            l2 = 1;
        } else if(l == 5) {
            l2 = 2;
        }
        j1 = isqrt(j1 * j1 + j2 * j2);
        j2 = levelInfo[k].range & 0xff;
        // The unit's own terrain adds range and the target tile's terrain removes it, e.g. range 5
        // from code 5 against code 3 gives 5 + 2 - 1 = 6.
        j2 += l2 - k2;
        int i4 = j2 - j1 / 16;
        int i5 = 10;
        if(i4 > 0) {
            i5 = 20;
        }
        if((i5 = (unit.stamina & 0xff) + i5 * i4) < 0) {
            i5 = 0;
        }
        return i5;
    }

    public final void loadImages() {
        try {
            // The resource is read as a sequence of images, so skips must match the order exactly
            // to land on the skill icon block.
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/i"));
            if(SlotGame.currentLevel == 22) {
                // Level 22 reads one image into slot 27 and skips 20 more to reach the same icon
                // block the other branch reaches directly.
                SlotGame.skipImages(datainputstream, 27 + SlotGame.imageSet);
                images[27] = SlotGame.readImage(datainputstream, 0, true);
                SlotGame.skipImages(datainputstream, 20);
            } else {
                SlotGame.skipImages(datainputstream, 48 + SlotGame.imageSet);
            }
            for(int i = 0; i < 45; i++) {
                boolean flag = false;
                for(int j = 0; j < playerCount + foeCount; j++) {
                    Unit unit = null;
                    if(j < playerCount) {
                        unit = friendlyUnits[j];
                    } else {
                        unit = hostileUnits[j - playerCount];
                    }
                    // An icon is needed if any unit has it in slotA, slotB or slotC; level 22
                    // always keeps 19 and 21, and the quick slots are kept too.
                    if(i == unit.slotA || i == unit.slotB || i == unit.slotC) {
                        flag = true;
                        break;
                    }
                    if(SlotGame.currentLevel == 22 && (i == 21 || i == 19)) {
                        flag = true;
                        break;
                    }
                }

                if(i == SlotGame.quickSlotA || i == SlotGame.quickSlotB) {
                    flag = true;
                }
                // Icons no unit uses are released so only the current battle's set stays loaded.
                if(!flag && images[i + 48] != null) {
                    images[i + 48] = null;
                }
                if(flag && images[i + 48] == null) {
                    images[i + 48] = SlotGame.readImage(datainputstream, 0, true);
                } else {
                    // Both unneeded and already-loaded icons skip one image, which keeps the
                    // stream in step with index i.
                    SlotGame.skipImages(datainputstream, 1);
                }
            }

            datainputstream.close();
        }
        catch (Exception exception) {
        }
    }
}
