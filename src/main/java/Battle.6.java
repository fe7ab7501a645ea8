/*
 * Runs a turn-based fight on a tile grid. updateTurnOrder ranks living units by attackPower into
 * displayUnits, and beginUnitTurn and startTurn open and close the turn of the unit at the front.
 * selectAction and moveSelection then check which targets an action may take and cycle the cursor
 * through them. startMove, sweepPath and handleMoveStep move a projectile in 10-bit fixed point,
 * stop it at walls, objects or units, and apply what it hits. Much of the shared state is static
 * (state, actionCode, actionIndex), and the tiles array records which unit or object stands on
 * each cell.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
    private Graphics graphics;
    private TileMap tileMap;
    private MapRenderer entities;
    private boolean busy2 = false;
    public static final int[] colors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976,
            4210752, 3179630, 12632256};
    private Unit[] friendlyUnits;
    private Unit[] hostileUnits;
    public byte foeCount;
    public static int elapsed;
    public static int frameCount;
    private Unit activeUnit;
    /**
     * Tile code saved from under the active unit while its own code is written there; startTurn
     * writes it back.
     */
    private byte heroSlot;
    private byte direction;
    private Animation currentSkill;
    public static int actionIndex;
    private boolean dirty;
    /**
     * beginUnitTurn sets the last slot to -1 at the start of every unit's turn.
     */
    public static byte[] commandQueue = new byte[24];
    private boolean actionReady;
    private short cursorX;
    private short cursorY;
    private byte cursorTimer;
    private Sprite actionIcon;
    public Sprite[] objects;
    private byte saveState;
    private Unit target;
    private Unit[] allUnits;
    private byte cycleIndex;
    public static byte state;
    private static boolean animating;
    private static boolean cursorShown;
    /**
     * Turn order built by updateTurnOrder; entry 0 is the unit whose turn comes next.
     */
    private Unit[] displayUnits;
    /**
     * Cell codes, row-major by mapWidth: 0–3 index friendlyUnits, 4–29 index hostileUnits at code
     * minus 4, 30–126 index objects at code minus 30, and 127 blocks paths. Negative codes are
     * skipped by the path code.
     */
    public byte[] tiles;
    public short mapWidth;
    private byte chapter = 0;
    public static boolean audioReady;
    /**
     * Position, step and end fields of the moving effect are stored in 1/1024 pixel, so shifting
     * right by 10 gives pixels.
     */
    private int effectX;
    private int effectY;
    private int bounceOffset;
    private int startX;
    private int startY;
    /**
     * End point of the current move; sweepPath replaces it with the point where the path actually
     * stops.
     */
    private int cameraX2;
    private int cameraY2;
    private int stepX;
    private int stepY;
    private int bounceAmp;
    public int tileX;
    public int tileY;
    /**
     * sweepPath reads hitPoints and animFrame as the tile column and row the path starts from.
     */
    short hitPoints;
    short animFrame;
    private int pulseCounter;
    private int pulseLimit;
    private int pulseRate;
    private byte animState;
    public static int actionCode;
    private boolean attacking = false;
    private Sprite cancelSprite;
    private Sprite highlight;
    private boolean countsDirty;
    private byte delay = 0;
    private byte idleTimer = 0;
    private boolean endTurn;
    private boolean hasMoved;
    private boolean acted;
    public Sprite target2;
    public boolean busy;
    public boolean needsReload;
    public static boolean blinkToggle;
    private static boolean blinkState;
    /**
     * One entry per action index 0–44; selectAction stores the chosen entry in currentSkill.
     */
    public static Animation[] levelInfo = new Animation[45];
    public static int[][] lookup;
    private static long randomSeed = System.currentTimeMillis();
    private boolean busy3 = false;

    /**
     * Selection sort: for each slot it takes the living, not yet placed unit with the lowest
     * attackPower. flanking marks units already placed or dead. At least one unit must be alive,
     * because entry 0 is read afterwards.
     */
    private void updateTurnOrder(boolean recalc) {
   int friendlyAlive = friendlyUnits.length;
   int fIndex = friendlyAlive;
   while (--fIndex >= 0) {
      // With recalc, accuracy becomes the fresh attackPower; beginUnitTurn later adds accuracy
      // again, so a unit that has acted moves further back in the order.
      if (recalc) {
         friendlyUnits[fIndex].computeAttack();
         friendlyUnits[fIndex].accuracy = friendlyUnits[fIndex].attackPower;
      }
      friendlyUnits[fIndex].flanking = false;
      if (friendlyUnits[fIndex].durability <= 0) {
         friendlyAlive--;
         friendlyUnits[fIndex].flanking = true;
      }
   }
   int hostileAlive = hostileUnits.length;
   int hIndex = hostileAlive;
   while (--hIndex >= 0) {
      if (recalc) {
         hostileUnits[hIndex].computeAttack();
         hostileUnits[hIndex].accuracy = hostileUnits[hIndex].attackPower;
      }
      hostileUnits[hIndex].flanking = false;
      if (hostileUnits[hIndex].durability <= 0) {
         hostileAlive--;
         hostileUnits[hIndex].flanking = true;
      }
   }
   this.displayUnits = new Unit[friendlyAlive + hostileAlive];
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
         if (!candidate.flanking && candidate.attackPower < bestAttack && candidate.durability > 0) {
            best = candidate;
            bestAttack = candidate.attackPower;
         } else if (!candidate.flanking && candidate.attackPower == bestAttack && candidate.durability > 0 && chance(50)) {
            best = candidate;
            bestAttack = candidate.attackPower;
         }
      }
      this.displayUnits[slot] = best;
      best.flanking = true;
   }
   // Rebases the order so the first unit has 0. Example: powers 30, 12, 20 sort to 12, 20, 30 and
   // become 0, 8, 18.
   int base = this.displayUnits[0].attackPower;
   int remaining = this.displayUnits.length;
   while (--remaining >= 0) {
      this.displayUnits[remaining].attackPower -= base;
   }
}

    public final void startTurn() {
        this.acted = false;
        // Reverses the swap from beginUnitTurn: the saved code goes back into the cell, and the
        // code that was there is kept in targetId for the unit's next turn.
        this.activeUnit.targetId = this.swapTile((Sprite) this.activeUnit, (int) this.heroSlot);
        if (SlotGame.currentLevel == 22) {
            this.activeUnit.gridY++;
        }

        if (this.activeUnit.durability > 0) {
            this.attackNearby(this.activeUnit, true);
        }

        if (this.activeUnit.acted) {
            this.activeUnit.acted = false;
        }

        // Counts down a timed effect. When the count reaches zero, the four prev* amounts are
        // taken off the stats, and durability is held at no less than 1.
        if (this.activeUnit.prevSlotA > 0 && --this.activeUnit.prevSlotA == 0) {
            Unit lp = this.activeUnit;
            lp.morale -= this.activeUnit.prevCount;
            lp = this.activeUnit;
            lp.retreatThreshold -= this.activeUnit.prevMode;
            lp = this.activeUnit;
            lp.durability -= this.activeUnit.prevLane;
            lp = this.activeUnit;
            lp.stamina -= this.activeUnit.prevTarget;
            if (this.activeUnit.durability <= 0) {
                this.activeUnit.durability = 1;
            }

            // Shifts defenseRating by the change in attackPower from the recompute. Example: 40
            // with attack 10 going to 14 gives 44.
            this.activeUnit.defenseRating -= this.activeUnit.attackPower;
            this.activeUnit.computeAttack();
            this.activeUnit.defenseRating += this.activeUnit.attackPower;
        }

        this.delay = -8;
        this.hasMoved = false;
        this.endTurn = false;
        state = 10;
        actionCode = 0;
        // A dead unit or a cleared field skips the normal end and goes straight to prepareTurn.
        if (this.activeUnit.durability <= 0 || this.foeCount == 0) {
            this.prepareTurn();
            return;
        }

        this.activeUnit.rallyCount -= 8;
    }

    /**
     * Sets the state after a turn. A pending reload rebuilds the unit list and the turn order
     * without recomputing attack. An empty hostile side either chains into another level (level
     * 22, chapter 0) or ends the battle when not busy.
     */
    private void prepareTurn() {
        actionCode = 1;
        this.busy3 = false;
        if (this.activeUnit.alive) {
            this.entities.refresh(this.activeUnit);
            // Stops here in state 23 while a busy sequence is still running, unless a reload is
            // pending or state is already 22 or more.
            if (this.busy && (!this.needsReload && state < 22)) {
                state = 23;
                return;
            }
        }

        if (this.needsReload) {
            this.entities.refresh(this.activeUnit);
            this.needsReload = false;
            this.entities.refreshAll(this.hostileUnits);
            // allUnits is created empty here at full size; this code never fills it.
            this.allUnits = new Unit[this.hostileUnits.length + this.friendlyUnits.length];
            this.updateTurnOrder(false);
            this.countActive(true);
            this.setPressed(true);
            state = 19;
            this.countsDirty = false;
            actionCode = 0;
        } else {
            state = 10;
        }

        if (this.foeCount == 0) {
            if (SlotGame.currentLevel == 22 && this.chapter == 0) {
                startLevel(9, 16);
                state = 22;
                return;
            }

            if (!this.busy) {
                this.endBattle();
            }
        }
    }

    /**
     * Takes displayUnits[0] as the active unit, writes its own cell code, and pushes it back in
     * the order by adding accuracy to attackPower. Units in the listed slot or states regain a
     * fifth of retreatThreshold per turn, up to that threshold.
     */
    private void beginUnitTurn() {
        this.activeUnit = this.displayUnits[0];
        this.heroSlot = this.swapTile((Sprite) this.activeUnit, (int) this.activeUnit.targetId);
        this.direction = this.activeUnit.facing;
        this.activeUnit.lastTargetX = this.activeUnit.posX;
        this.activeUnit.lastTargetY = this.activeUnit.posY;
        this.activeUnit.fortified = false;
        Unit lp = this.activeUnit;
        lp.attackPower += this.activeUnit.accuracy;
        this.activeUnit.defenseRating = this.activeUnit.attackPower;
        this.tileMap.centerOn(this.activeUnit.posX, this.activeUnit.posY, false);
        animating = true;
        this.setCursor(this.activeUnit.posX, this.activeUnit.posY, 16);
        commandQueue[23] = -1;
        state = 9;
        if (this.activeUnit.slotC == 34 || this.activeUnit.state == 2 || this.activeUnit.state == 11 || this.activeUnit.state == 12) {
            byte retreat;
            // Integer heal: threshold times 200 over 1000, so 50 gives 10 and 4 gives 0.
            int heal = (retreat = this.activeUnit.retreatThreshold) * 10 * 20 / 1000;
            if (this.activeUnit.durability + heal >= retreat) {
                this.activeUnit.durability = this.activeUnit.retreatThreshold;
            } else {
                this.activeUnit.durability += heal;
            }

            // Resets the helper animation once durability is back to at least half the threshold,
            // unless the unit is engaged.
            if (!this.activeUnit.engaged && this.activeUnit.durability >= this.activeUnit.retreatThreshold >> 1) {
                this.activeUnit.helper.setAnimation(0);
            }
        }

        this.delay = 8;
        this.actionIcon.setAnimation(1);
        this.busy2 = false;
    }

    /**
     * Always shows the cursor for 16 ticks and clears actionReady, which each action path then
     * sets again as it needs.
     */
    public final void setCursor(int x, int y, int timer) {
        cursorShown = true;
        this.cursorX = (short) x;
        this.cursorY = (short) y;
        this.cursorTimer = 16;
        animating = true;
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
      this.currentSkill = levelInfo[action];
      if (action < 30) {
         if (action >= 0 && action < 19) {
            setUnitAnimation(this.activeUnit, 18);
            state = 6;
            this.saveState = 0;
            this.sortByDistance(this.activeUnit);
            return;
         } else if (action >= 19 && action < 21) {
            state = 8;
            animating = true;
            this.busy2 = true;
            this.actionReady = true;
            this.actionIcon.setAnimation(3);
            this.sortByDistance(this.activeUnit);
            animating = true;
            this.moveSelection(true, false);
            return;
         } else if (action >= 28) {
            this.sortByDistance(this.activeUnit);
            int left = 0;
            for (int idx = 0; idx < this.allUnits.length; idx++) {
               Unit lp;
               if ((lp = this.allUnits[idx]).durability > 0) {
                  if (action == 28) {
                     if ((lp.state >= 1 && lp.state < 4 || lp.state >= 9 && lp.state < 15) && !lp.acted && lp.engaged) {
                        left = 1;
                        break;
                     }
                  } else if ((lp.state == 4 || lp.state >= 15) && !lp.acted && lp.engaged) {
                     left = 1;
                     break;
                  }
               }
            }

            if (left == 1) {
               this.actionIcon.setAnimation(7);
               animating = true;
               this.actionReady = true;
               this.endTurn = true;
               this.target = null;
               state = 15;
               this.moveSelection(true, false);
               return;
            }
         } else {
           Unit lp;
            int left = this.activeUnit.posX - 16;
            int right = this.activeUnit.posX + 16;
            int up = this.activeUnit.posY - 16;
            int down = this.activeUnit.posY + 16;
            this.saveState = -1;
            int length = this.hostileUnits.length;
            while (--length >= 0) {
               lp = this.hostileUnits[length];
               Sprite lh = lp;
               if (lp.durability > 0 && (lh.posX == left && lh.posY == this.activeUnit.posY || lh.posX == right && lh.posY == this.activeUnit.posY
                     || lh.posX == this.activeUnit.posX && lh.posY == up || lh.posX == this.activeUnit.posX && lh.posY == down)) {
                  state = 6;
                  this.saveState = 0;
                  this.target = null;
                  this.moveSelection(true, false);
                  break;
               }
            }

            if (this.saveState < 0) {
               return;
            }
            return;
         }
      } else if (action >= 36 && action >= 36 && action <= 44) {
     int left = this.activeUnit.posX - 16;
         int right = this.activeUnit.posX + 16;
         int up = this.activeUnit.posY - 16;
         int down = this.activeUnit.posY + 16;
         this.saveState = -1;
         int length = this.friendlyUnits.length;

         Unit lp;
         // Walks friendlyUnits from the end and returns when none qualifies. A unit qualifies if
         // it is alive, not engaged, has not acted, meets the rule for the action (36–39: state 0
         // and hurt, 41: state 1 and hurt, 44: state 4 and hurt, 42–43: state not 4 and below 15),
         // and stands next to or on the active unit.
         do {
            if (--length < 0) {
               return;
            }
         } while ((lp = this.friendlyUnits[length]).durability <= 0 || lp.engaged || lp.acted
               || (actionIndex < 36 || actionIndex > 39 || lp.state != 0 || lp.durability >= lp.retreatThreshold)
                  && (actionIndex != 44 || lp.state != 4 || lp.durability >= lp.retreatThreshold)
                  && (actionIndex != 41 || lp.state != 1 || lp.durability >= lp.retreatThreshold)
                  && (actionIndex < 42 || actionIndex > 43 || lp.state == 4 || lp.state >= 15)
               || (lp.posX != left || lp.posY != this.activeUnit.posY)
                  && (lp.posX != right || lp.posY != this.activeUnit.posY)
                  && (lp.posX != this.activeUnit.posX || lp.posY != up)
                  && (lp.posX != this.activeUnit.posX || lp.posY != down)
                  && (lp.posX != this.activeUnit.posX || lp.posY != this.activeUnit.posY));

         // Icon 9 is for action 44 and icon 8 for the other helper actions; selection then starts
         // with requireAlive set.
         state = 14;
         this.saveState = 0;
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
      Unit lp;
      Unit lh;
      Unit previousTarget = this.target;
      // Range 0 cycles displayUnits by saveState and takes only orthogonal neighbours 16 px away,
      // or the active unit's own cell for actions 36–44. It also applies the same state and hurt
      // rules as selectAction.
      if (this.currentSkill.range == 0) {
         int left = this.activeUnit.posX - 16;
         int right = this.activeUnit.posX + 16;
         int up = this.activeUnit.posY - 16;
         int down = this.activeUnit.posY + 16;

         while (true) {
            if (forward) {
               if (++this.saveState > this.displayUnits.length - 1) {
                  this.saveState = 0;
               }
            } else if (--this.saveState < 0) {
               this.saveState = (byte) (this.displayUnits.length - 1);
            }

            if (((lh = this.displayUnits[this.saveState]).posX == left && lh.posY == this.activeUnit.posY
                  || lh.posX == right && lh.posY == this.activeUnit.posY
                  || lh.posX == this.activeUnit.posX && lh.posY == up
                  || lh.posX == this.activeUnit.posX && lh.posY == down
                  || actionIndex >= 36 && actionIndex <= 44 && lh.posX == this.activeUnit.posX && lh.posY == this.activeUnit.posY)
               && (actionIndex < 28
                  || actionIndex >= 36 && actionIndex <= 39 && lh.state == 0 && lh.durability < lh.retreatThreshold
                  || actionIndex == 41 && lh.state == 1 && lh.durability < lh.retreatThreshold
                  || actionIndex == 44 && lh.state == 4 && lh.durability < lh.retreatThreshold
                  || actionIndex >= 42 && actionIndex <= 43 && lh.state != 4 && lh.state < 15)) {
               // requireAlive chooses between units with alive set and those with it clear; both
               // must not have acted.
               if (requireAlive) {
                  if (lh.alive && !lh.acted) {
                     this.target = lh;
                     break;
                  }
               } else {
                  if (!lh.alive && !lh.acted) {
                     this.target = lh;
                     break;
                  }
               }
            }
         }
      } else {
         // Ranged skills cycle allUnits by cycleIndex. They skip dead units and alive units that
         // have not acted, require the state bands for 28 and 29, and skip the active unit for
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
            (lp = this.allUnits[this.cycleIndex]).durability <= 0
               || lp.alive && !lp.acted
               || (
                  actionIndex == 28
                     ? (lp.state < 1 || lp.state >= 4) && (lp.state < 9 || lp.state >= 15)
                     : (actionIndex == 29 ? lp.state != 4 && lp.state < 15 : this.activeUnit.equals(lp))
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
            this.activeUnit.playAnimation(this.activeUnit.animation, 0);
         } else {
            setUnitAnimation(this.activeUnit, 0);
         }
      }

      // idleTimer restarts only when the target actually changes, so cycling back onto the same
      // unit keeps its count.
      if (!this.target.equals(previousTarget)) {
         this.idleTimer = 8;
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
    public final boolean sweepPath(int threshold, int mode) {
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

   this.tileX = this.hitPoints;
   this.tileY = this.animFrame;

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
               short attr;
               // Lifts the stop point by half of the remaining bounce so blocked effects land
               // above the obstacle.
               if ((attr = this.objects[tile - 30].kind) >= 49 && attr < 75) {
                  int dx = tx - this.hitPoints;
                  int dy = ty - this.animFrame;
                  // only obstacles beyond the neighbouring tiles stop the path
                  if (dx < -1 || dx > 1 || dy < -1 || dy > 1) {
                     hit = true;
                     effectY -= bounceOffset >> 1;
                     break;
                  }
               } else if (attr >= 75 && attr < 92) {
                  effectY -= bounceOffset >> 1;
                  break;
               }
            } else {
               Unit lp;
               if (tile >= 4) {
                  lp = this.hostileUnits[tile - 4];
               } else {
                  lp = this.friendlyUnits[tile];
               }

               // Only living units stop the path, which snaps to 8 px right of and 4 px above the
               // unit's position.
               if (lp.durability > 0) {
                  effectX = lp.posX + 8 << 10;
                  effectY = lp.posY - 4 << 10;
                  break;
               }
            }
         }
      }

      // Clamps overshoot on each axis to the end point and freezes that axis, so the loop
      // condition is always met eventually.
      if (startX > cameraX2 && effectX < cameraX2) {
         effectX = cameraX2;
         stepX = 0;
      } else if (startX < cameraX2 && effectX > cameraX2) {
         effectX = cameraX2;
         stepX = 0;
      }

      if (startY > cameraY2 && effectY < cameraY2) {
         effectY = cameraY2;
         stepY = 0;
      } else if (startY < cameraY2 && effectY > cameraY2) {
         effectY = cameraY2;
         stepY = 0;
      }

      if (bounceOffset < 0) {
         bounceOffset = 0;
      }
   } while (effectX != cameraX2 || effectY != cameraY2);

   // this.effectX and effectY are not advanced here; only the end point and the tile fields
   // change.
   this.cameraX2 = effectX;
   this.cameraY2 = effectY;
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
    public final void startMove(int x1, int y1, int x2, int y2) {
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

        int zero = 0;
        int bounce;
        // animState 5 sets a pulse over two thirds of the steps, at least 1. Its bounce is steps
        // times 1024, divided by 100 before multiplying by 40; 32 steps give 13080.
        if (this.animState == 5) {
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
        this.cameraX2 = x2 << 10;
        this.cameraY2 = y2 << 10;
        this.stepX = vx;
        this.stepY = vy;
        this.bounceAmp = bounce;
        this.startX = x1 << 10;
        this.startY = y1 << 10;
        this.pulseCounter = 0;
    }

    /**
     * Applies the projectile's arrival on tile (tileX, tileY). Outside animState 5, a living unit
     * there takes calcDamage. Objects of kind 49–60, or 92–97 in mode 5, change animation, and
     * kinds 57–60 also switch to skill 20 and deal area damage. The mode then chooses a particle
     * burst or an area hit.
     */
    private void handleMoveStep() {
        Unit lp;
        int px = this.effectX >> 10;
        int py = this.effectY >> 10;
        if (this.tileMap.isInside(px, py)) {
            if (this.animState != 5) {
                byte tile;
                if ((tile = this.tiles[this.tileY * this.mapWidth + this.tileX]) >= 0 && tile < 30) {
                    if (tile >= 4) {
                        lp = this.hostileUnits[tile - 4];
                    } else {
                        lp = this.friendlyUnits[tile];
                    }

                    if (lp.durability > 0) {
                        // Counts a skill hit only when the unit struck is the chosen target. The
                        // target follows whoever was struck unless dirty is set.
                        lp.advanceToward(calcDamage(this.activeUnit, lp, actionIndex, true), this.activeUnit.posX,
                                this.activeUnit.posY);
                        this.cancelSprite.setPosition(lp.posX + 8, lp.posY - 4);
                        if (lp.equals(this.target)) {
                            this.activeUnit.skill++;
                        }

                        if (!this.dirty) {
                            this.target = lp;
                        }
                    }
                } else {
                    py = this.effectY >> 10;
                }
            }

            byte tile;
            Sprite lh;
            short attr;
            if ((tile = this.tiles[this.tileY * this.mapWidth + this.tileX]) >= 30 && tile < 127
                    && ((attr = (lh = this.objects[tile - 30]).kind) >= 49 && attr <= 60
                            || attr >= 92 && attr <= 97 && this.animState == 5)) {
                lh.setAnimation(1);
                actionCode = 13;
                if (attr >= 57 && attr <= 60) {
                    actionCode = 20;
                    if (SlotGame.soundOn && this.animState != 5 && this.animState != 4) {
                        SoundPlayer.play(26, 1);
                    }

                    this.highlight.visible = true;
                    this.highlight.setAnimation(0);
                    this.highlight.setPosition(lh.posX, lh.posY);
                    blinkToggle = true;
                    actionIndex = 20;
                    this.currentSkill = levelInfo[20];
                    if (SlotGame.soundOn) {
                        SoundPlayer.play(26, 1);
                    }

                    this.applyAreaDamage(this.tileX << 4, this.tileY << 4);
                }
            }

            // Modes 0 and 3 end with particles only. Mode 4 centres the area hit on the tile
            // (tile*16+8) and mode 5 uses the exact effect pixel; any other mode does nothing
            // more.
            switch (this.animState) {
                case 0:
                case 3:
                    this.attacking = true;
                    this.cancelSprite.setPosition(px, py);
                    this.cancelSprite.setAnimation(0);
                    this.cancelSprite.visible = true;
                    if (actionCode == 0) {
                        actionCode = 20;
                    }

                    // Particle kinds 11/12 are for mode 0 and 13/14 for mode 3.
                    int fx = 13;
                    int fy = 14;
                    if (this.animState == 0) {
                        fx = 11;
                        fy = 12;
                    }

                    int ex = this.effectX >> 10;
                    int ey = this.effectY >> 10;

                    // Two passes of eight give 16 particles, a pair of each kind toward each of
                    // the four diagonals.
                    for (int pass = 0; pass < 2; pass++) {
                        Effects.spawnParticle(ex, ey, 0, -2, 0, -2, 6, 10, fx);
                        Effects.spawnParticle(ex, ey, 0, -2, 0, -2, 6, 10, fy);
                        Effects.spawnParticle(ex, ey, 0, 2, 0, -2, 6, 10, fx);
                        Effects.spawnParticle(ex, ey, 0, 2, 0, -2, 6, 10, fy);
                        Effects.spawnParticle(ex, ey, 0, -2, 0, 2, 6, 10, fx);
                        Effects.spawnParticle(ex, ey, 0, -2, 0, 2, 6, 10, fy);
                        Effects.spawnParticle(ex, ey, 0, 2, 0, 2, 6, 10, fx);
                        Effects.spawnParticle(ex, ey, 0, 2, 0, 2, 6, 10, fy);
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

            this.attacking = false;
            this.highlight.setPosition(px, py);
            this.highlight.setAnimation(0);
            this.highlight.visible = true;
            blinkToggle = true;
            blinkState = false;
            this.applyAreaDamage(px, py);
            actionCode = 20;
        }
    }

    /**
     * Picks the animation frame for one of eight facings. Animations 21, 29 and 45 have five
     * directional variants (offsets 0–4); others have three (0–2). Facings 5–7 reuse the offsets
     * of facings 3–1 with transform 2. Example: anim 21 facing 6 gives 23, transform 2. A facing
     * outside 0–7 leaves both the animation and the transform as they were.
     */
    public static void setUnitAnimation(Unit lp, int anim) {
   int resolved = anim;
   if (anim == 21 || anim == 29 || anim == 45) {
      switch (lp.facing) {
         case 0:
            resolved = anim;
            lp.transform = 0;
            break;
         case 1:
            resolved = anim + 1;
            lp.transform = 3;
            break;
         case 2:
            resolved = anim + 2;
            lp.transform = 3;
            break;
         case 3:
            resolved = anim + 3;
            lp.transform = 3;
            break;
         case 4:
            resolved = anim + 4;
            lp.transform = 1;
            break;
         case 5:
            resolved = anim + 3;
            lp.transform = 2;
            break;
         case 6:
            resolved = anim + 2;
            lp.transform = 2;
            break;
         case 7:
            resolved = anim + 1;
            lp.transform = 2;
            break;
         default:
            break;
      }
   } else {
      switch (lp.facing) {
         case 0:
            resolved = anim;
            lp.transform = 0;
            break;
         case 1:
            resolved = anim;
            lp.transform = 3;
            break;
         case 2:
            resolved = anim + 1;
            lp.transform = 3;
            break;
         case 3:
            resolved = anim + 2;
            lp.transform = 3;
            break;
         case 4:
            resolved = anim + 2;
            lp.transform = 1;
            break;
         case 5:
            resolved = anim + 2;
            lp.transform = 2;
            break;
         case 6:
            resolved = anim + 1;
            lp.transform = 2;
            break;
         case 7:
            resolved = anim;
            lp.transform = 2;
            break;
         default:
            break;
      }
   }

   // Restarts only when the frame set changes or has stopped, so repeated calls each tick do not
   // reset the animation.
   if (lp.animation != resolved || !lp.animationRunning) {
      lp.setAnimation(resolved);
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

}
