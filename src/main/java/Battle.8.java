/*
 * Runs one tactical battle on a grid of 16-pixel tiles. In `tiles`, -1 is an empty tile, 0–3 is a
 * friendly index, 4–29 is a hostile index plus 4, and 30 and up is an object index plus 30. Units
 * join either from packed 64-bit templates (`spawnHostileUnit`) or from the prebuilt `sprites`
 * pool (`addFriendlyUnit`). Skills then resolve as a 5x5 area blast (`applyAreaDamage`) or as a
 * single-target effect (`updateSelectedEffect`). The turn queue `displayUnits` is kept ordered by
 * `attackPower` as a relative wait; `arrangeSlots` rotates that queue, removes dead units and can
 * end the level. Static helpers reach the running battle through `instance`.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
    private SlotGame game;
    private Graphics graphics;
    private Scene scene;
    /**
     * Both palettes have twelve entries. `spawnHostileUnit` picks a hostile `colorIndex` by
     * counting down from `SKY_PALETTE.length`, so hostile indexes fall in 0..11.
     */
    public static final int[] SKY_PALETTE = new int[]{16711680, 917310, 16776960, 92927, 9175069, 9109644, 131071, 16711935, 16742401, 8421504, 1170388, 16777215};
    public static final int[] BLOOD_PALETTE = new int[]{9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976, 4210752, 3179630, 12632256};
    /**
     * `addFriendlyUnit` takes units from this pool by index and revives them. `arrangeSlots` reads
     * it to find the first living equipped unit below slot 10.
     */
    public static Unit[] sprites;
    private byte firstUnitType;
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
     * `removedHostileCount` does the same for hostile units.
     */
    public static int elapsed;
    public static int removedHostileCount;
    public static int frameCount;
    private Unit activeUnit;
    private byte heroSlot;
    private Animation currentSkill;
    /**
     * Selects the branch in `updateSelectedEffect`. `applyAreaDamage` sets it to 20 when an object
     * sets off a chained blast.
     */
    public static int actionIndex;
    private boolean dirty;
    private byte partialByte;
    private boolean autoAdvance;
    private Sprite cursorSprite;
    private byte countdown = 24;
    private byte offsetX;
    private int cameraX;
    private int cameraY;
    public Sprite[] objects;
    private Unit target;
    /**
     * Filled by `sortByDistance`, so it must hold at least as many entries as friendly and hostile
     * units together.
     */
    private Unit[] allUnits;
    private byte cycleIndex;
    public static boolean gameOver;
    /**
     * Turn queue: index 0 acts next, and each unit's `attackPower` is its wait relative to the
     * front. `activeCount` must equal its length for removal in `arrangeSlots` to size the new
     * array correctly.
     */
    private Unit[] displayUnits;
    /**
     * Set by `setPressed` to 0 or 16, and moved by `fadeStep` in steps of 2, so a full fade spans
     * 8 steps.
     */
    private byte fadeLevel = -1;
    private byte fadeStep = 0;
    /**
     * Row-major grid indexed as `row * mapWidth + col`; pixel positions map to tiles with `>> 4`.
     */
    public byte[] tiles;
    public short mapWidth;
    private short mapHeight;
    /**
     * Indexed by the unit type taken from a template's top byte, so template unit types must lie
     * in 0..17.
     */
    private static final byte[] moveCost = new byte[]{0, 3, 7, 2, 1, 4, 5, 6, 8, 3, 3, 7, 7, 2, 2, 1, 1, 1};
    public static boolean audioReady;
    /**
     * Fixed-point positions with 10 fractional bits; `updateAnimation` recovers whole units with
     * `>> 10`.
     */
    private int effectX;
    private int effectY;
    private int bounceOffset;
    public int tileX;
    public int tileY;
    short hitPoints;
    short animFrame;
    private byte animState;
    private byte animTimer;
    /**
     * Accumulates the values returned by `pointsFor` each time `checkAdjacentObjects` reacts to a
     * nearby object.
     */
    public static int actionCode;
    private Sprite confirmSprite;
    private byte activeCount;
    public Sprite target2;
    public Button actionButton;
    public boolean busy;
    public static boolean demoMode;
    public static boolean blinkToggle;
    public static byte difficulty;
    private static byte lastSelectedType;
    private static byte lastSelectedSlot;

    /**
     * Damages every unit in the 5x5 tile block around a pixel point, weakening with Chebyshev
     * distance. An object with frame 57–60 in the inner 3x3 ring sets off a further blast centred
     * on itself, through recursion.
     */
    private void applyAreaDamage(int pixelX, int pixelY) {
        // `type` is called with `heroSlot` before the scan, and its returned value is handed back
        // to `type` after the scan. Any chained blast repeats this pair inside itself.
        byte savedTile = type(activeUnit, heroSlot);
        int centerCol = pixelX >> 4;
        int centerRow = pixelY >> 4;
        int row = centerRow - 2;
        int firstCol = centerCol - 2;
        // `power` and `element` are read once. A chained blast replaces `currentSkill`, but the
        // rest of this scan still uses the original skill's values.
        int power = currentSkill.damage & 255;
        byte element = currentSkill.element;
        boolean hitEngaged = false;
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
                    if ((frame = sprite.frame) >= 57 && frame <= 60 && sprite.phase == 0)
                    {
                        // these objects set off a blast of their own when hit
                        sprite.setAnim(1);
                        tiles[row * mapWidth + col] = -1;
                        blinkToggle = true;
                        actionIndex = 20;
                        currentSkill = animations[20];
                        applyAreaDamage(col << 4, row << 4);
                    }
                }
                // Dead units and tiles without a unit take nothing.
                if (unit == null || unit.durability <= 0)
                    continue;
                // A unit's `slotC` names a skill whose damage byte serves as flat armour; a
                // negative `slotC` means no armour.
                byte armorSkill = unit.slotC;
                int armor = 0;
                if (armorSkill >= 0)
                    armor = animations[armorSkill].damage & 255;
                // Example: power 60 at distance 2 gives 60 / 3 = 20. A unit weak to the element
                // then takes 30, a resistant one 10, and armour is subtracted after those
                // adjustments, clamped at 0.
                int damage = power / (distance + 1);
                if (damage < 0)
                    damage = 0;
                if (element == Unit.SPRITE_SET_A[unit.state])
                    damage += damage >> 1;
                if (element == Unit.SPRITE_SET_B[unit.state])
                    damage -= damage >> 1;
                if ((damage -= armor) < 0)
                    damage = 0;
                unit.advanceToward(damage, pixelX, pixelY);
                // Counts at most once per blast: a non-engaged active unit that hits any engaged
                // unit gains one `skill` point after the scan.
                if (!activeUnit.engaged && unit.engaged)
                    hitEngaged = true;
            }

            row++;
        } while (true);
        type(activeUnit, savedTile);
        if (hitEngaged)
            activeUnit.skill++;
    }

    /**
     * Applies the current skill's effect to the target unit.
     */
    private void updateSelectedEffect() {
        // Actions 42–43 boost morale, `retreatThreshold`, `durability` and, for 43, stamina.
        // Actions 28–29 make a distance-based roll to flag the target. Any other action heals.
        if (actionIndex >= 42 && actionIndex <= 43) {
            // A target still marked by an earlier boost only has its marker refreshed, so boosts
            // never stack.
            if (target.prevSlotA > 0) {
                target.prevSlotA = 5;
                if (target.equals(activeUnit))
                    target.prevSlotA = 6;
                return;
            }
            target.prevSlotA = 5;
            if (target.equals(activeUnit))
                target.prevSlotA = 6;
            // The element byte acts as a percentage. Example: morale 80 with element 25 gives 80 *
            // 10 * 25 / 1000 = 20, capped so morale reaches at most 100.
            int amount = (target.morale & 255) * 10 * (currentSkill.element & 255) / 1000;
            if ((target.morale & 255) + amount > 100)
                amount = 100 - (target.morale & 255);
            // The same amount is stored in `prevCount`, `prevMode` and `prevLane` as it is added
            // to each stat.
            target.prevCount = (byte) amount;
            target.morale += target.prevCount;
            target.prevMode = (byte) amount;
            target.retreatThreshold += target.prevMode;
            target.prevLane = (byte) amount;
            target.durability += target.prevLane;
            if (actionIndex == 43)
                amount = (target.stamina & 255) * 10 * (currentSkill.element & 255) / 1000;
            else
                amount = 0;
            if (target.stamina + amount > 100)
                amount = 100 - target.stamina;
            target.stamina += amount;
            target.prevTarget = (byte) amount;
        } else if (actionIndex == 28 || actionIndex == 29) {
            int dx;
            if ((dx = activeUnit.pixelX - target.pixelX) < 0)
                dx = -dx;
            int dy;
            if ((dy = activeUnit.pixelY - target.pixelY) < 0)
                dy = -dy;
            // Euclidean pixel distance, divided by 16 below to count in tiles.
            dx = isqrt(dx * dx + dy * dy);
            // Each tile inside range adds 20 to the chance; each tile beyond range takes 10 away.
            // Example: stamina 50, target fatigue 30, range 4 at 48 pixels gives margin 1 and
            // chance 50 - 30 + 20 = 40.
            int margin = (currentSkill.range & 255) - dx / 16;
            int factor = 10;
            if (margin > 0)
                factor = 20;
            int chance = (activeUnit.stamina & 255) - (target.fatigue & 255) + factor * margin;
            if (randomRange(1, 100) < chance) {
                target.acted = true;
                confirmSprite.setPosition(target.pixelX + 8, target.pixelY - 8);
                confirmSprite.setAnim(1);
                confirmSprite.visible = true;
            }
        } else {
            // Heals the element byte as a percentage of `retreatThreshold`, never above it. A
            // non-engaged target healed to at least half resets its helper to state 0.
            int amount =
                    (target.retreatThreshold * 10 * (currentSkill.element & 255) /
                     1000);
            if (target.durability + amount >= target.retreatThreshold)
                target.durability = target.retreatThreshold;
            else
                target.durability += amount;
            if (!target.engaged && target.durability >= (target.retreatThreshold >> 1))
                target.helper.setState(0);
        }
    }

    /**
     * Fills `allUnits` with every friendly and hostile unit ordered by Manhattan pixel distance
     * from the given unit, by repeated selection of the nearest unpicked unit. `flanking` serves
     * as the picked marker, so it is true on every unit afterwards. On equal distances the higher
     * combined index wins, which puts hostiles before friendlies.
     */
    private void sortByDistance(Unit unit) {
        cycleIndex = -1;
        int i = friendlyUnits.length;
        for (int i1 = 0; i1 < hostileUnits.length; i1++)
            hostileUnits[i1].flanking = false;

        for (int i1 = 0; i1 < friendlyUnits.length; i1++)
            friendlyUnits[i1].flanking = false;

        int j = i + hostileUnits.length;
        for (int j1 = 0; j1 < j; j1++) {
            int i2 = Integer.MAX_VALUE;
            int j2 = -1;
            int k2 = j;
            while (--k2 >= 0) {
                Unit candidate;
                if (k2 < i)
                    candidate = friendlyUnits[k2];
                else
                    candidate = hostileUnits[k2 - i];
                if (!candidate.flanking) {
                    int i3 = unit.pixelX - candidate.pixelX;
                    int k3 = unit.pixelY - candidate.pixelY;
                    if (i3 < 0)
                        i3 = -i3;
                    if (k3 < 0)
                        k3 = -k3;
                    if ((i3 += k3) < i2) {
                        i2 = i3;
                        j2 = k2;
                    }
                }
            }
            Unit nearest;
            if (j2 < i)
                nearest = friendlyUnits[j2];
            else
                nearest = hostileUnits[j2 - i];
            allUnits[j1] = nearest;
            nearest.flanking = true;
        }
    }

    /**
     * Remembers the selection and shows the message for the given type.
     */
    public static void startBonusLevel(int i, int j) {
        lastSelectedType = (byte) i;
        lastSelectedSlot = (byte) j;
        demoMode = false;
        instance.showDialog(SlotGame.messages[i]);
    }

    /**
     * A `lastSelectedType` of -1 marks a unit message rather than a type selection. A slot of -1
     * falls back to the first friendly unit's portrait, which needs at least one friendly unit.
     */
    public static void showUnitMessage(int messageIndex, int slot) {
        lastSelectedType = -1;
        if (slot == -1) {
            slot = instance.friendlyUnits[0].portrait;
        }
        lastSelectedSlot = (byte) slot;
        instance.showDialog(SlotGame.unitMessages[messageIndex]);
    }

    /**
     * Opens a non-closable dialog box, 176 by 68 pixels at y 130, with text wrapped to 156 pixels.
     * Clearing the pressed and held keys stops the key that opened it from acting on it at once.
     */
    private void showDialog(String text) {
        actionButton = new Button(0, 130, 176, 68, -1);
        actionButton.setContent((byte) 2, Text.wrap(text, 156, 1));
        actionButton.closable = false;
        actionButton.owner = game;
        actionButton.rowStep = 1;
        actionButton.scrollStep = 1;
        actionButton.open();
        busy = true;
        game.pressedKey = 0;
        game.heldKey = 0;
        if (SlotGame.soundEnabled) {
            Sound.play(27, 1);
        }
    }

    /**
     * Builds a hostile unit from the packed template at `templateIndex`. If the requested tile is
     * occupied, it moves to the first empty neighbour in row order. It gives up when no empty tile
     * is found, or when the requested tile holds a negative value other than -1.
     */
    public final void spawnHostileUnit(int templateIndex, int col, int row, byte stance, byte gridX) {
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
        long template = compressedData[templateIndex];
        byte unitType = (byte) ((template & ~0xffffffffffffffL) >> 56);
        byte kind = 0;
        int skill;
        // The `slotA` byte also picks the unit's kind when it is below 19; otherwise the kind
        // stays 0.
        if ((skill = (int) ((template & 0xff0000L) >> 16)) >= 0 && skill < 19) {
            kind = Animation.KINDS[skill];
        }
        Unit unit = new Unit(moveCost[unitType], kind);
        unit.state = unitType;
        unit.fatigue = (byte) ((template & 0xff000000000000L) >> 48);
        unit.stamina = (byte) ((template & 0xff0000000000L) >> 40);
        unit.morale = (byte) ((template & 0xff00000000L) >> 32);
        unit.durability = (byte) ((template & ~0xffffffL) >> 24);
        unit.slotA = (byte) ((template & 0xff0000L) >> 16);
        unit.slotB = (byte) ((template & 0xff00L) >> 8);
        unit.slotC = (byte) (template & 0xffL);
        // A spawned unit starts at full health, because its durability also becomes its retreat
        // threshold.
        unit.retreatThreshold = unit.durability;
        unit.pixelX = col << 4;
        unit.pixelY = row << 4;
        unit.engaged = true;
        unit.stance = stance;
        unit.gridX = gridX;
        setPose(unit, 0);
        unit.portrait = Unit.PORTRAITS[unit.state];
        unit.initStats();
        unit.nearObject = false;
        // pick the highest colour not yet used by another hostile unit
        int color = SKY_PALETTE.length;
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
        type(unit, count + 4);
        foeCount++;
        unit.computeAttack();
        // `accuracy` keeps the value `computeAttack` produced for `attackPower`.
        unit.accuracy = unit.attackPower;
    }

    /**
     * Revives the pooled unit at full durability and appends it to `friendlyUnits`. Its colour
     * index is the player count before the increment, and its sprite index is recorded in
     * `equippedSlots` at its new position.
     */
    public final void addFriendlyUnit(int spriteIndex, int col, int row) {
        Unit unit = sprites[spriteIndex];
        unit.visible = true;
        unit.durability = unit.retreatThreshold;
        unit.pixelX = col << 4;
        unit.pixelY = row << 4;
        unit.stance = 6;
        setPose(unit, 0);
        unit.colorIndex = playerCount;
        unit.controlMode = 5;
        Unit[] grown = new Unit[friendlyUnits.length + 1];
        for (int k = 0; k < friendlyUnits.length; k++) {
            grown[k] = friendlyUnits[k];
        }
        grown[grown.length - 1] = unit;
        SlotGame.equippedSlots[grown.length - 1] = (byte) spriteIndex;
        friendlyUnits = grown;
        playerCount++;
    }

    /**
     * Scans the 3x3 block around the unit for any object tile, 30 or above, and sets `nearObject`.
     * Scanning stops at the first object, so reactions and points happen at most once per call.
     */
    private void checkAdjacentObjects(Unit unit, boolean react) {
        int col = unit.pixelX >> 4;
        int row = unit.pixelY >> 4;
        unit.nearObject = false;
        // top-left tile of the 3x3 block around the unit
        int index = row * mapWidth + col - mapWidth - 1;
        int rowsLeft = 3;
        while (--rowsLeft >= 0) {
            int offset = 3;
            while (--offset >= 0) {
                // Indexes at or past the last tile are skipped.
                if (index + offset >= tiles.length - 1 || tiles[index + offset] < 30) {
                    continue;
                }
                if (react) {
                    if (activeUnit.frame <= 0) {
                        if (unit.stance != 0 && activeUnit.stance != 4) {
                            unit.setAnim(12);
                        } else {
                            unit.setAnim(15);
                        }
                    } else if (unit.frame > 3 && unit.frame != 7) {
                        setPose(unit, 0);
                    } else {
                        unit.setAnim(15);
                    }
                    actionCode += activeUnit.pointsFor(activeUnit.phase);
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
    public static void setPressedStatic(boolean flag) {
        instance.setPressed(flag);
    }

    /**
     * Starts a fade in or out depending on the flag.
     */
    public final void setPressed(boolean flag) {
        // A fade in starts from 0 and climbs by 2. A fade out starts from 16 and falls by 2, but a
        // level already at 0 stays at 0.
        if (flag)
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
     * Spawns particle effects at the effect position, with the cadence set by `animState`. States
     * 0 and 4 spawn every third call, state 3 every second call, and state 5 every call, lifted by
     * `bounceOffset`. Other states spawn nothing.
     */
    private void updateAnimation() {
        int i = effectX >> 10;
        int j = effectY >> 10;
        switch (animState) {
            case 0: // '\0'
                if (++animTimer > 2)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(i - 1, j - 1, 0, 0, 0, 0, 42, 42, 7);
                break;

            case 3: // '\003'
                if (++animTimer > 1)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(i - 1, j - 1, 0, 0, 0, 0, 10, 10, 10);
                break;

            case 4: // '\004'
                if (++animTimer > 2)
                    animTimer = 0;
                if (animTimer == 0)
                    Effects.spawn(i - 1, j - 1, 0, 0, 0, 0, 42, 42, 9);
                break;

            case 5: // '\005'
                Effects.spawn(i - 1, j - (bounceOffset >> 10) - 1, 0, 0, 0, 0, 8, 8, 8);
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
            if (displayUnits[index].durability > 0)
            {
                busy3 = false;
                // `last` ends at the last position whose wait does not exceed the active unit's
                // `defenseRating`. Units from `index + 1` to `last` slide left one 24-pixel slot
                // to make room.
                int last = 0;
                for (int k = 1; k < displayUnits.length; k++)
                {
                    last = k;
                    if (displayUnits[k].attackPower > activeUnit.defenseRating)
                    {
                        last--;
                        break;
                    }
                }

                if (last != 0)
                {
                    for (int j2 = last + 1; --j2 > index;)
                        displayUnits[j2].rallyId -= 24;

                } else
                {
                    arrangeSlots(index, false, false);
                }
            } else
            {
                // `busy3` records that a unit died, so the later non-opening call starts a new
                // turn instead of rotating. `slotsArranged` stops a second layout pass within the
                // same arrangement.
                busy3 = true;
                if (!slotsArranged)
                {
                    slotsArranged = true;
                    int oldStart;
                    // Slots are 24 pixels wide and centred on a 176-pixel row. Example: four slots
                    // with slot 1 dead give old start 40 and new start 52. Unit 0 then gets
                    // `bonusA` -12, and units 2 and 3 each get +12.
                    if ((oldStart = 176 - activeCount * 24 >> 1) < 0)
                        oldStart = 0;
                    int alive = 0;
                    for (int i3 = 0; i3 < displayUnits.length; i3++)
                        if (displayUnits[i3].durability > 0)
                            alive++;

                    int newStart;
                    if ((newStart = 176 - alive * 24 >> 1) < 0)
                        newStart = 0;
                    int oldX = oldStart;
                    int newX = newStart;
                    for (int j3 = 0; j3 < displayUnits.length; j3++)
                    {
                        if (displayUnits[j3].durability > 0)
                        {
                            displayUnits[j3].bonusA = (byte) (oldX - newX);
                            displayUnits[j3].rallyId = 0;
                            newX += 24;
                        }
                        oldX += 24;
                    }

                    for (int k3 = 0; k3 < displayUnits.length; k3++)
                    {
                        Unit unit;
                        if ((unit = displayUnits[k3]).durability > 0)
                            continue;
                        if (unit.engaged)
                        {
                            foeCount--;
                            removedHostileCount++;
                        } else
                        {
                            friendlyCount--;
                            elapsed++;
                        }
                        // Dropping the dead unit shrinks the queue. Stepping `k3` back re-checks
                        // the unit that moved into this index.
                        Unit[] remaining = new Unit[--activeCount];
                        int count = 0;
                        for (int l3 = 0; l3 < displayUnits.length; l3++)
                            if (!displayUnits[l3].equals(unit))
                                remaining[count++] = displayUnits[l3];

                        displayUnits = remaining;
                        // When a unit of state 0 dies, the first living equipped unit among slots
                        // 0–3 becomes the new `firstUnitType`. Finding none forces the friendly
                        // count to 0, which ends the level.
                        if (unit.state == 0)
                        {
                            firstUnitType = -1;
                            for (int i4 = 0; i4 < 4; i4++)
                            {
                                byte slot;
                                if ((slot = SlotGame.equippedSlots[i4]) >= 0 && slot < 10 && sprites[slot].durability > 0 && firstUnitType == -1)
                                {
                                    firstUnitType = slot;
                                    break;
                                }
                            }

                            if (firstUnitType == -1)
                                friendlyCount = 0;
                        }
                        if (friendlyCount <= 0 && !gameOver)
                            game.finishLevel(false);
                        k3--;
                    }

                }
            }
        } else if (opening && !confirming)
        {
            busy3 = false;
            resumeTurn();
        }
        if (!opening && !confirming)
        {
            slotsArranged = false;
            if (busy3)
            {
                startTurn();
                return;
            }
            // The active unit's wait resets to its `defenseRating` before it is re-queued.
            activeUnit.attackPower = activeUnit.defenseRating;
            activeUnit.rallyCount = 8;
            // move the first unit behind every unit that acts no later than it
            Unit first = displayUnits[0];
            // The search always stops by `j` = 0 at the latest, since `first` compares equal to
            // itself, and ties place `first` after equal units. Example: waits [10, 3, 7, 12]
            // become [3, 7, 10, 12].
            int j = displayUnits.length;
            while (--j >= 0)
            {
                if (displayUnits[j].attackPower > first.attackPower)
                    continue;
                for (int l = 0; l < j; l++)
                    displayUnits[l] = displayUnits[l + 1];

                displayUnits[j] = first;
                break;
            }

            // Subtracting the front unit's wait keeps waits relative, with the next actor at 0. In
            // the example above, [3, 7, 10, 12] becomes [0, 4, 7, 9].
            int k = displayUnits[0].attackPower;
            int j2 = displayUnits.length;
            while (--j2 >= 0)
                displayUnits[j2].attackPower -= k;
        }
    }

    /**
     * Set elsewhere to the running battle; the static helpers here dereference it without checks.
     */
    public static Battle instance;
    public static Animation[] animations = new Animation[45];
    /**
     * Packed unit templates read by `spawnHostileUnit`, one 64-bit value per template.
     */
    private static long[] compressedData;
    public static int[][] lookup;

    /**
     * True after a unit died during an arrangement; it makes the next non-opening call start a
     * turn.
     */
    private boolean busy3 = false;

    /**
     * Set once the dead-unit layout pass has run, and cleared by the non-opening call.
     */
    private boolean slotsArranged = false;
}
