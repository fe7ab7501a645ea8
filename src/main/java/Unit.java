/**
 * Represents a battle unit as a sprite with stats (morale, stamina, fatigue, durability) and
 * equipment-like slots that index Battle.itemStats. computeAttack derives attackPower from those
 * stats and slot values, and recoverStats and ageUnit raise the stats between actions. Both
 * recovery methods keep the prev* snapshots and recompute retreatThreshold. advanceToward applies
 * a hit: it picks a facing and animation, lowers durability, plays a sound and publishes
 * Battle.followUpDelay. ensureHelper must run before advanceToward, because advanceToward may animate
 * the helper sprite without a null check.
 */
public final class Unit extends Sprite {

    public static final byte[] SPRITE_SET_A = {-1, 1, 4, -1, 2, -1, -1, -1, 2, 1, 1, 4, 4, -1, -1, 2, 2, 2};
    public static final byte[] SPRITE_SET_B = {-1, 2, 0, -1, 1, -1, -1, -1, 1, 2, 2, 0, 0, -1, -1, 1, 1, 1};
    public static final byte[] SPRITE_SET_C = {0, 11, 12, 19, 13, 17, 16, 15, 18, 11, 11, 12, 12, 19, 19, 13, 13, 13};
    /**
     * Indexed by rank in advanceToward, so rank must stay within 0–9.
     */
    public static final byte[] FLAGS_TABLE  = {1, 0, 0, 0, 1, 0, 1, 0, 1, 1};
    /**
     * Sound ids indexed by state; a negative entry means no sound.
     */
    private static byte[] animTable = {-1, 13, 14, 15, 16, 17, 17, 17, 17, 13, 13, 14, 14, 15, 15, 16, 16, 16};

    public byte state;
    public boolean alive;
    public boolean acted;
    byte fatigue;
    byte stamina;
    byte morale;
    byte durability;
    byte accessory;
    /**
     * Always morale/2 + 10, recomputed whenever morale changes; advanceToward compares damage and
     * durability against fractions of it.
     */
    byte retreatThreshold;
    byte prevFatigue;
    byte prevStamina;
    byte prevMorale;
    byte colorIndex;
    byte rank;
    Sprite helper = null;
    public byte weapon;
    public byte armor;
    public boolean engaged;
    public byte cooldown;
    public int attackPower;
    public int defenseRating;
    public int accuracy;
    public boolean flanking;
    public boolean retreating;
    public boolean fortified;
    public int lastTargetX;
    public int lastTargetY;
    public byte lastFacing;
    public boolean moved;
    public byte lane;
    public byte cellX;
    public byte cellY;
    public byte targetId = -1;
    byte prevSlotA;
    byte prevCount;
    byte prevLane;
    byte prevMode;
    byte prevTarget;
    public short skill;
    public short level;
    byte bonusA = 0;
    byte bonusB = 0;
    byte rallyId = -1;
    byte rallyCount = 0;
    public byte gridX;
    public byte mode;
    public int tileX;
    public int tileY;
    /**
     * Weapon class: 0 for weapons 0-4, 1 for 5-12 and 2 for 13-18.
     */
    public byte itemTier;
    public boolean attacked;
    public boolean warping;
    public boolean nearObject;
    public byte layer;
    public byte alpha;
    /**
     * Each slot adds only how far its level value exceeds morale, never a negative amount; an
     * empty slotC still adds 0 because -morale clamps to 0. Example: stamina 40, morale 30, slotC
     * value 50 and slotA value 25 give 110 - 40 + 20 + 0 = 90.
     */
    public void computeAttack() {
        int base = -(this.morale & 255);
        if (this.accessory >= 0) {
            base += Battle.itemStats[this.accessory].minAttack & 255;
        }

        if (base < 0) {
            base = 0;
        }

        this.attackPower = 110 - (this.stamina & 255) + base;
        if (this.weapon >= 0) {
            int bonusFromA;
            if ((bonusFromA = (Battle.itemStats[this.weapon].minAttack & 255) - (this.morale & 255)) < 0) {
                bonusFromA = 0;
            }

            this.attackPower += bonusFromA;
        }

        if (this.armor >= 0) {
            int bonusFromB;
            if ((bonusFromB = (Battle.itemStats[this.armor].minAttack & 255) - (this.morale & 255)) < 0) {
                bonusFromB = 0;
            }

            this.attackPower += bonusFromB;
        }

    }

    /**
     * Shifting by 4 maps pixel positions to 16-pixel tiles and rounds negative positions down.
     */
    public void updateTile() {
        this.tileX = this.posX >> 4;
        this.tileY = this.posY >> 4;
    }

    public Unit(int arg1, int arg2) {
        super(arg1, arg2);
        // Self-reference, so this.unit.state below reads this unit's own state.
        this.unit = this;
    }

    public void advanceToward(int damage, int targetX, int targetY) {
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int absDx = dx;
        int absDy = dy;
        if (absDx < 0) {
            absDx = -absDx;
        }
        if (absDy < 0) {
            absDy = -absDy;
        }

        // State 7 ignores the target direction and chooses an animation from the current facing
        // only.
        if (this.unit.state != 7) {
            int animId = 34;
            // A hit worth more than a quarter of retreatThreshold that the unit survives uses the
            // 37-based animations instead of the 34-based ones.
            if (damage > this.retreatThreshold >> 2 && this.durability - damage > 0) {
                animId = 37;
            }

            // Zero offsets fall into the first matching quadrant. Example: dx 5, dy -10 gives
            // facing 3 and keeps the base id, because |dx| is not greater than |dy|.
            if (dx >= 0 && dy <= 0) {
                this.transform = 3;
                if (absDx > absDy) {
                    ++animId;
                }
            } else if (dx >= 0 && dy >= 0) {
                ++animId;
                this.transform = 3;
                if (absDx < absDy) {
                    ++animId;
                }
            } else if (dx <= 0 && dy >= 0) {
                this.transform = 2;
                ++animId;
                if (absDx < absDy) {
                    ++animId;
                }
            } else if (dx <= 0 && dy <= 0) {
                this.transform = 2;
                if (absDx > absDy) {
                    ++animId;
                }
            }

            this.setAnimation(animId);
        } else {
            int animId = 35;
            if (this.facing == 0) {
                animId = 34;
            }

            if (this.facing == 4) {
                animId = 36;
            }

            this.setAnimation(animId);
        }

        this.moved = true;
        // In cheatDebug mode, only engaged units take damage.
        if (!SlotGame.debugMode || this.engaged) {
            if (this.durability - damage <= 0) {
                // A depleted unit is pinned at -1 rather than left at a lower negative value.
                this.durability = -1;
            } else {
                this.durability = (byte)(this.durability - damage);
            }
        }

        if (!this.engaged && this.durability <= this.retreatThreshold >> 1) {
            this.helper.setAnimation(1);
        }

        if (Battle.actionIndex < 16 && SlotGame.soundOn) {
            byte soundId;
            if (this.state == 0) {
                byte flag = FLAGS_TABLE[this.rank];
                int hitSound = 44;
                // Id 44 is raised by 1 for a heavy or fatal hit and by 2 more for ranks flagged in
                // FLAGS_TABLE.
                if (damage >= this.retreatThreshold >> 1 || this.durability <= 0) {
                    hitSound++;
                }

                if (flag == 1) {
                    hitSound += 2;
                }

                SoundPlayer.play(hitSound, 1);
            } else if ((soundId = animTable[this.state]) >= 0) {
                SoundPlayer.play(soundId, 1);
            }
        }

        // A dead unit jumps to near the end of its animation, except for kind 1.
        if (this.durability <= 0 && this.kind != 1) {
            this.frame = super.lastFrame(this.animation) - 1;
        }

        Battle.followUpDelay = super.getDuration(this.animation) + 1;
    }

    final void prepare() {
        if (this.helper == null) {
            // Created only once and reused; each call only resets its animation and picks a random
            // start frame.
            this.helper = new Sprite(28 + this.rank);
        }

        this.helper.setAnimation(0);
        this.helper.frame = Battle.randomRange(0, 3);
    }

    final void recoverStats() {
        this.prevMorale = this.morale;
        int missing = 0;
        int sources = 0;
        // missing sums how far each slot value exceeds morale, and sources counts those slots.
        if (this.weapon >= 0 && (Battle.itemStats[this.weapon].minAttack & 255) > this.morale) {
            missing += (Battle.itemStats[this.weapon].minAttack & 255) - this.morale;
            ++sources;
        }

        if (this.armor >= 0 && (Battle.itemStats[this.armor].minAttack & 255) > this.morale) {
            missing += (Battle.itemStats[this.armor].minAttack & 255) - this.morale;
            ++sources;
        }

        if (this.accessory >= 0 && (Battle.itemStats[this.accessory].minAttack & 255) > this.morale) {
            missing += (Battle.itemStats[this.accessory].minAttack & 255) - this.morale;
            ++sources;
        }

        int slotGain;
        // Each contributing slot gives at least 1. Example: morale 40 with slot values 70 and 45
        // gives missing 35 and sources 2, so slotGain is 3; level 2 then adds 4, raising morale to
        // 47.
        if ((slotGain = missing / 10) < sources) {
            slotGain = sources;
        }

        int moraleGain;
        if ((moraleGain = (this.level << 1) + slotGain) == 0) {
            moraleGain = 1;
        }

        if ((this.morale & 255) + moraleGain > 100) {
            this.morale = 100;
        } else {
            this.morale += moraleGain;
        }

        this.prevStamina = this.stamina;
        // Below 50 stamina recovers three quarters of skill, otherwise half. Example: skill 8
        // gives 6, or 4.
        int staminaGain = this.skill - (this.skill >> 2);
        if (this.stamina >= 50) {
            staminaGain = this.skill >> 1;
        }

        if (staminaGain == 0) {
            staminaGain = 1;
        }

        if ((this.stamina & 255) + staminaGain > 100) {
            this.stamina = 100;
        } else {
            this.stamina += staminaGain;
        }

        this.prevFatigue = this.fatigue;
        // Fatigue is capped at 50 here, but ageUnit increments it without a cap.
        if (++this.fatigue > 50) {
            this.fatigue = 50;
        }

        this.retreatThreshold = (byte)(((this.morale & 255) >> 1) + 10);
    }

    /**
     * Applies the minimal change: +1 morale and stamina, each capped at 100, and +1 fatigue.
     */
    public final void ageUnit() {
        if ((this.morale & 255) + 1 > 100) {
            this.morale = 100;
        } else {
            ++this.morale;
        }

        if ((this.stamina & 255) + 1 > 100) {
            this.stamina = 100;
        } else {
            ++this.stamina;
        }

        ++this.fatigue;
        this.retreatThreshold = (byte)(((this.morale & 255) >> 1) + 10);
    }

}
