/**
 * Represents a battle unit as a sprite with stats (attack, defense, level, durability) and
 * equipment-like slots that index Battle.itemStats. computeWaitTime derives waitTime from those
 * stats and slot values, and recoverStats and ageUnit raise the stats between actions. Both
 * recovery methods keep the prev* snapshots and recompute maxDurability. takeHit applies
 * a hit: it picks a facing and animation, lowers durability, plays a sound and publishes
 * Battle.followUpDelay. prepare must run before takeHit, because takeHit may animate
 * the portrait sprite without a null check.
 */
public final class Unit extends Sprite {

    public static final byte[] WEAK_ELEMENT = {-1, 1, 4, -1, 2, -1, -1, -1, 2, 1, 1, 4, 4, -1, -1, 2, 2, 2};
    public static final byte[] RESISTED_ELEMENT = {-1, 2, 0, -1, 1, -1, -1, -1, 1, 2, 2, 0, 0, -1, -1, 1, 1, 1};
    public static final byte[] CHARACTER_OF_TYPE = {0, 11, 12, 19, 13, 17, 16, 15, 18, 11, 11, 12, 12, 19, 19, 13, 13, 13};
    /**
     * Indexed by characterId in takeHit, so characterId must stay within 0–9.
     */
    public static final byte[] ALT_VOICE  = {1, 0, 0, 0, 1, 0, 1, 0, 1, 1};
    /**
     * Sound ids indexed by state; a negative entry means no sound.
     */
    private static byte[] HIT_SOUNDS = {-1, 13, 14, 15, 16, 17, 17, 17, 17, 13, 13, 14, 14, 15, 15, 16, 16, 16};

    public byte type;
    public boolean friendly;
    public boolean charmed;
    byte level;
    byte defense;
    byte attack;
    byte durability;
    byte accessory;
    /**
     * Always attack/2 + 10, recomputed whenever attack changes; takeHit compares damage and
     * durability against fractions of it.
     */
    byte maxDurability;
    byte prevLevel;
    byte prevDefense;
    byte prevAttack;
    byte colorIndex;
    byte characterId;
    Sprite portrait = null;
    public byte weapon;
    public byte armor;
    public boolean hostile;
    public byte terrain;
    public int waitTime;
    public int nextWaitTime;
    public int baseWaitTime;
    public boolean queued;
    public boolean retreating;
    public boolean fortified;
    public int turnStartX;
    public int turnStartY;
    public byte lastFacing;
    public boolean wasHit;
    public byte charges;
    public byte cellX;
    public byte cellY;
    public byte tileBelow = -1;
    byte boostTurns;
    byte attackBoost;
    byte durabilityBoost;
    byte maxDurabilityBoost;
    byte defenseBoost;
    public short defenseGrowth;
    public short attackGrowth;
    byte slideX = 0;
    byte slideY = 0;
    byte slideTargetX = -1;
    byte slideStepY = 0;
    public byte aiMode;
    public byte tutorialStep;
    public int tileX;
    public int tileY;
    /**
     * Weapon class: 0 for weapons 0-4, 1 for 5-12 and 2 for 13-18.
     */
    public byte weaponClass;
    public boolean attacked;
    public boolean warping;
    public boolean nearObject;
    public byte layer;
    public byte alpha;
    /**
     * Each slot adds only how far its minAttack exceeds attack, never a negative amount; an
     * empty accessory still adds 0 because -attack clamps to 0. Example: defense 40, attack 30,
     * accessory value 50 and weapon value 25 give 110 - 40 + 20 + 0 = 90.
     */
    public void computeWaitTime() {
        int base = -(this.attack & 255);
        if (this.accessory >= 0) {
            base += Battle.itemStats[this.accessory].minAttack & 255;
        }

        if (base < 0) {
            base = 0;
        }

        this.waitTime = 110 - (this.defense & 255) + base;
        if (this.weapon >= 0) {
            int weaponExcess;
            if ((weaponExcess = (Battle.itemStats[this.weapon].minAttack & 255) - (this.attack & 255)) < 0) {
                weaponExcess = 0;
            }

            this.waitTime += weaponExcess;
        }

        if (this.armor >= 0) {
            int armorExcess;
            if ((armorExcess = (Battle.itemStats[this.armor].minAttack & 255) - (this.attack & 255)) < 0) {
                armorExcess = 0;
            }

            this.waitTime += armorExcess;
        }

    }

    /**
     * Shifting by 4 maps pixel positions to 16-pixel tiles and rounds negative positions down.
     */
    public void updateTile() {
        this.tileX = this.posX >> 4;
        this.tileY = this.posY >> 4;
    }

    public Unit(int set, int kind) {
        super(set, kind);
        // Self-reference, so this.unit.state below reads this unit's own state.
        this.unit = this;
    }

    public void takeHit(int damage, int targetX, int targetY) {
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
        if (this.unit.type != 7) {
            int animId = 34;
            // A hit worth more than a quarter of maxDurability that the unit survives uses the
            // 37-based animations instead of the 34-based ones.
            if (damage > this.maxDurability >> 2 && this.durability - damage > 0) {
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

        this.wasHit = true;
        // In debugMode, only hostile units take damage.
        if (!SlotGame.debugMode || this.hostile) {
            if (this.durability - damage <= 0) {
                // A depleted unit is pinned at -1 rather than left at a lower negative value.
                this.durability = -1;
            } else {
                this.durability = (byte)(this.durability - damage);
            }
        }

        if (!this.hostile && this.durability <= this.maxDurability >> 1) {
            this.portrait.setAnimation(1);
        }

        if (Battle.actionIndex < 16 && SlotGame.soundOn) {
            byte soundId;
            if (this.type == 0) {
                byte flag = ALT_VOICE[this.characterId];
                int hitSound = 44;
                // Id 44 is raised by 1 for a heavy or fatal hit and by 2 more for ranks flagged in
                // ALT_VOICE.
                if (damage >= this.maxDurability >> 1 || this.durability <= 0) {
                    hitSound++;
                }

                if (flag == 1) {
                    hitSound += 2;
                }

                SoundPlayer.play(hitSound, 1);
            } else if ((soundId = HIT_SOUNDS[this.type]) >= 0) {
                SoundPlayer.play(soundId, 1);
            }
        }

        // A dead unit jumps to near the end of its animation, except for kind 1.
        if (this.durability <= 0 && this.kind != 1) {
            this.frame = this.frameCount(this.animation) - 1;
        }

        Battle.followUpDelay = this.getDuration(this.animation) + 1;
    }

    final void prepare() {
        if (this.portrait == null) {
            // Created only once and reused; each call only resets its animation and picks a random
            // start frame.
            this.portrait = new Sprite(28 + this.characterId);
        }

        this.portrait.setAnimation(0);
        this.portrait.frame = Battle.randomRange(0, 3);
    }

    final void recoverStats() {
        this.prevAttack = this.attack;
        int missing = 0;
        int sources = 0;
        // missing sums how far each slot value exceeds attack, and sources counts those slots.
        if (this.weapon >= 0 && (Battle.itemStats[this.weapon].minAttack & 255) > this.attack) {
            missing += (Battle.itemStats[this.weapon].minAttack & 255) - this.attack;
            ++sources;
        }

        if (this.armor >= 0 && (Battle.itemStats[this.armor].minAttack & 255) > this.attack) {
            missing += (Battle.itemStats[this.armor].minAttack & 255) - this.attack;
            ++sources;
        }

        if (this.accessory >= 0 && (Battle.itemStats[this.accessory].minAttack & 255) > this.attack) {
            missing += (Battle.itemStats[this.accessory].minAttack & 255) - this.attack;
            ++sources;
        }

        int slotGain;
        // Each contributing slot gives at least 1. Example: attack 40 with slot values 70 and 45
        // gives missing 35 and sources 2, so slotGain is 3; attackGrowth 2 then adds 4, raising attack to
        // 47.
        if ((slotGain = missing / 10) < sources) {
            slotGain = sources;
        }

        int attackGain;
        if ((attackGain = (this.attackGrowth << 1) + slotGain) == 0) {
            attackGain = 1;
        }

        if ((this.attack & 255) + attackGain > 100) {
            this.attack = 100;
        } else {
            this.attack += attackGain;
        }

        this.prevDefense = this.defense;
        // Below 50 defense recovers three quarters of defenseGrowth, otherwise half. Example:
        // defenseGrowth 8 gives 6, or 4.
        int defenseGain = this.defenseGrowth - (this.defenseGrowth >> 2);
        if (this.defense >= 50) {
            defenseGain = this.defenseGrowth >> 1;
        }

        if (defenseGain == 0) {
            defenseGain = 1;
        }

        if ((this.defense & 255) + defenseGain > 100) {
            this.defense = 100;
        } else {
            this.defense += defenseGain;
        }

        this.prevLevel = this.level;
        // Level is capped at 50 here, but ageUnit increments it without a cap.
        if (++this.level > 50) {
            this.level = 50;
        }

        this.maxDurability = (byte)(((this.attack & 255) >> 1) + 10);
    }

    /**
     * Applies the minimal change: +1 attack and defense, each capped at 100, and +1 level.
     */
    public final void ageUnit() {
        if ((this.attack & 255) + 1 > 100) {
            this.attack = 100;
        } else {
            ++this.attack;
        }

        if ((this.defense & 255) + 1 > 100) {
            this.defense = 100;
        } else {
            ++this.defense;
        }

        ++this.level;
        this.maxDurability = (byte)(((this.attack & 255) >> 1) + 10);
    }

}
