/*
 * Runs one frame of a tile-based battle and field-walking mode, with the `state` byte choosing
 * which branches of `update` apply. Each frame the method turns the key bits in `cursorIndex` into
 * ±4-pixel offsets or menu actions, then spends four frames moving the cursor or unit by one
 * 16-pixel tile. It replays queued path commands for the active unit and traces and flies
 * projectiles in fixed point. It also slides the HUD panels and ticks units, sprites and effects.
 * Follow-up work is timed through the static `actionCode` countdown, which runs a per-state
 * handler when it reaches zero, so code that sets `state` and bumps `actionCode` sets up the next
 * frame. Static flags such as `demoMode`, `gameOver`, `state` and `actionCode` are shared with
 * `Script` and other callers, and `update` reads and clears some of them.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
    private SlotGame game;
    private Graphics graphics;
    private TileMap tileMap;
    private MapRenderer entities;
    /**
     * Bitmask of pressed keys tested throughout `update`. Bits 1 and 4 move up and down, 8 and 16
     * move left and right or cycle choices, 32 confirms, 64 toggles `reversed`, 128, 256, 512 and
     * 1024 are the four diagonals, and 2048 backs out of states 3, 6, 8, 14, 15 and 16.
     */
    public int cursorIndex;

    /**
     * Set once an action is committed and cleared by the `actionCode` handlers for states 12 and
     * 14; while set, the whole input block is skipped.
     */
    private boolean busy2 = false;
    public static final int[] colors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976,
            4210752, 3179630, 12632256};
    /**
     * Read position in `commandQueue`; each path step reads the entry here and then decrements, so
     * the queue is consumed from high indices toward low ones.
     */
    private byte commandIndex;
    private Unit[] friendlyUnits, hostileUnits;
    public byte playerCount;
    private byte dirIndex;
    public static int elapsed, frameCount;
    private Unit activeUnit;
    private byte heroSlot, direction, activeIndex;
    public static int actionIndex;
    private boolean dirty;
    /**
     * Path steps for the active unit: 0 to 3 are left, right, up and down, and -1 ends the path
     * and opens the command menu. When the cursor rests on the unit itself, only slot 23 is
     * written, with -1, so the first read ends at once.
     */
    public static byte[] commandQueue = new byte[24];
    private boolean autoAdvance;
    private Sprite cursorSprite;
    /**
     * Counts down once per replayed path step and goes back to 24 when the path ends, matching the
     * queue length.
     */
    private byte countdown = 24;
    private byte activeIndex2;
    /**
     * The three command icons shown around the unit in state 3: left at (-16,-16), right at
     * (16,-16) and top at (0,-20). An icon whose animation id falls in 27 to 29 is shown but
     * cannot be confirmed.
     */
    private Sprite[] arrowSprites = new Sprite[3];
    /**
     * Per-frame pixel delta, always -4, 0 or 4, requested by input or by a path command. A step
     * consumes it over four frames, which moves exactly one 16-pixel tile.
     */
    private byte offsetX, offsetY;
    /**
     * Cursor or camera position in pixels. In states 2 and 16 the active unit is copied from it,
     * and during projectile flight it is derived from the effect position.
     */
    private int cameraX, cameraY;
    /**
     * True while a four-frame tile step is under way; input handling and path rebuilding wait
     * until it clears.
     */
    private boolean facing;
    private boolean actionReady;
    private byte stepCount;
    /**
     * Destination that the cursor glides toward while `cursorShown` is set, moving `cursorTimer`
     * pixels per frame on each axis.
     */
    private short cursorX, cursorY;
    private byte cursorTimer;
    private Sprite dialogHint;
    private Sprite actionIcon;
    private Unit target;
    /**
     * In state 1 the path is rebuilt only after `SlotGame.currentMillis()` has passed this time.
     */
    private int nextEventTime;
    /**
     * Set after `buildPath` has run for the current cursor tile so that the path is not rebuilt
     * every frame; it clears when the next step starts or finishes.
     */
    private boolean freeMove;
    public static boolean soundOn;
    public static byte state;

    private static boolean animating, cursorShown;
    public static boolean gameOver;

    private Unit[] displayUnits;

    public byte[] tiles;
    public short mapWidth;
    private short mapHeight;
    private byte maxTurns;
    private byte pelletsEaten = 0;
    private byte chapter = 0;
    private byte fadeState;
    public static boolean audioReady;
    private byte fadeTarget, fadeCurrent;

    private boolean pathActive;
    /**
     * Projectile position with 10 fractional bits; shifting right by 10 gives pixels, as done when
     * the camera follows the shot.
     */
    private int effectX, effectY;
    private int bounceOffset;
    /**
     * Start of the current flight, compared with the destination to learn which side of the target
     * each axis approaches from, and so when to clamp.
     */
    private int startX, startY;
    private int cameraX2, cameraY2;
    /**
     * Per-step projectile velocity; an axis drops to zero once it reaches or passes the
     * destination, and both at zero means arrived.
     */
    private int stepX, stepY;
    private int bounceAmp;
    /**
     * Last tile entered by the traced shot; after the trace it becomes the impact tile.
     */
    public int tileX, tileY;
    short animFrame;
    /**
     * Drive the arc of a lobbed shot: before `pulseCounter` reaches `pulseLimit` the offset rises,
     * and after it falls at twice the rate.
     */
    private int pulseCounter, pulseLimit, pulseRate;
    private int attackResult = 0;
    private int attackBonus = 0;

    /**
     * Projectile mode: 5 makes the flight arc, while 1 and 2 halt stepping and spray impact
     * particles at the target until the state-7 follow-up ends the flight.
     */
    private byte animState;
    /**
     * Frame countdown; when a decrement takes it to zero, the switch near the end of `update` runs
     * the follow-up for the current `state`.
     */
    public static int actionCode;

    private Sprite bonusSprite, cancelSprite, boltSprite, bonusBox;
    private short bonusTileX, bonusTileY;

    /**
     * Gates both the rally-count animation and the sliding of the three HUD panel offsets.
     */
    private boolean countsDirty, reversed;
    /**
     * Panel slide offsets: `offsetA` moves between -22 and 0 at `bounceTimer` per frame, `offsetB`
     * between -36 and 0 at `delay`, and `menuOffset` between 0 and 32 at `idleTimer`.
     */
    private int offsetA, offsetB, menuOffset;
    private byte bounceTimer;

    /**
     * Panel slide speeds of ±8 or 0 for `offsetB` and `menuOffset`; each drops to 0 when its panel
     * hits an end.
     */
    private byte delay = 0, idleTimer = 0;
    private boolean endTurn;

    private boolean hasMoved, acted;
    private Sprite overlay;
    public boolean busy;
    public static boolean demoMode;
    public static boolean blinkToggle;
    private static boolean blinkState;
    private static byte lastSelectedType;
    private boolean stepDone = false;
    /**
     * Per-slot data indexed by a unit's `slotA` or `slotB`; the low byte of `duration` is read as
     * an unsigned bonus when a path ends.
     */
    public static Animation[] levelInfo = new Animation[45];
    public static byte colorMode;
    public static int[][] lookup;

    /**
     * One-shot requests checked at the end of `update`: `reinforced` finishes the level and
     * `locked` ends the battle, and each is cleared after use.
     */
    private boolean reinforced = false, locked = false;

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
                    attackNearby(activeUnit, false);
                    state = 3;
                    // True exactly when `alive` and `acted` differ; the same test gates input
                    // further down.
                    if (activeUnit.alive && !activeUnit.acted || !activeUnit.alive && activeUnit.acted) {
                        setUnitAnimation(activeUnit, 0);
                    } else {
                        entities.refresh();
                    }

                    autoAdvance = false;
                    hasMoved = false;
                    cursorSprite.frame = 0;
                    countdown = 24;
                    arrowSprites[0].x = -16;
                    arrowSprites[0].y = -16;
                    arrowSprites[0].setAnim(0);
                    arrowSprites[1].x = 16;
                    arrowSprites[1].y = -16;
                    activeIndex2 = 2;
                    arrowSprites[2].x = 0;
                    arrowSprites[2].y = -20;
                    int anim = 7;
                    boolean flag = false;

                    // An attack option stays available only if some hostile still has durability
                    // and, for an engaged unit, has not yet acted; otherwise the top icon gets 28,
                    // which lies in the disabled 27 to 29 range.
                    for (int i2 = 0; i2 < hostileUnits.length; ++i2) {
                        Unit unit;
                        if ((unit = hostileUnits[i2]).durability > 0 && (!activeUnit.engaged || activeUnit.engaged && !unit.acted)) {
                            flag = true;
                        }
                    }

                    if (!flag) {
                        anim = 28;
                    } else {
                        byte slot;
                        // Picks the top icon from `slotA` ranges: 5 to 12 gives 10, 13 to 15 gives
                        // 11, 16 to 18 gives 17 and 28 to 29 gives 24, while any other
                        // non-negative slot keeps 7.
                        if ((slot = activeUnit.slotA) >= 0) {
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

                    arrowSprites[2].setAnim(anim);
                    int secondAnim = 27;
                    byte slot;
                    // Picks the right icon from `slotB`: 19 to 20 with a lane left gives 12, 36 to
                    // 41 gives 18, 44 gives 21, 42 or 43 gives 30, 21 to 27 gives 3 and 28 to 29
                    // gives 24. Without a slot it stays 27, so it shows disabled.
                    if ((slot = activeUnit.slotB) >= 0) {
                        if (slot >= 19 && slot < 21 && activeUnit.lane > 0) {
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

                    arrowSprites[1].setAnim(secondAnim);
                    // On level 22 the scripted chapters disable two of the three icons by setting
                    // them to 27, leaving one choice that depends on `chapter`, `heroSlot` and the
                    // unit's `mode`.
                    if (SlotGame.currentLevel == 22) {
                        if (chapter == 0) {
                            if (activeUnit.mode != 0) {
                                if (activeUnit.mode == 1) {
                                    arrowSprites[1].setAnim(27);
                                    arrowSprites[0].setAnim(27);
                                }
                            } else {
                                arrowSprites[2].setAnim(27);
                                arrowSprites[0].setAnim(27);
                            }
                        } else if (chapter == 1) {
                            if (heroSlot == 0) {
                                arrowSprites[2].setAnim(27);
                                arrowSprites[1].setAnim(27);
                            } else if (heroSlot == 1) {
                                if (activeUnit.mode == 0) {
                                    arrowSprites[2].setAnim(27);
                                    arrowSprites[1].setAnim(27);
                                } else {
                                    arrowSprites[2].setAnim(27);
                                    arrowSprites[0].setAnim(27);
                                }
                            }
                        } else if (chapter == 2) {
                            if (heroSlot != 0 && heroSlot != 1) {
                                arrowSprites[2].setAnim(27);
                                arrowSprites[0].setAnim(27);
                            } else {
                                arrowSprites[2].setAnim(27);
                                arrowSprites[1].setAnim(27);
                            }
                        }
                    }

                    int bonus = 0;
                    // `activeIndex2` was just set to 2, so only the top-icon case runs here; it
                    // adds the unsigned low byte of the `slotA` entry's duration when the unit has
                    // a slot.
                    switch (activeIndex2) {
                        case 0:
                            bonus = levelInfo[activeUnit.slotA].duration & 255;
                            break;
                        case 1:
                            if (activeUnit.slotB >= 0) {
                                bonus = levelInfo[activeUnit.slotB].duration & 255;
                            }
                            break;
                        case 2:
                            if (activeUnit.slotA >= 0) {
                                bonus = levelInfo[activeUnit.slotA].duration & 255;
                            }
                            break;
                        default:
                            break;
                    }

                    int size = tileMap.entries.size();
                    // Derives the rating from attack power, the path length and the slot bonus.
                    // For example, attack power 40, three path entries and a bonus of 5 give 40 +
                    // 30 + 5 = 75.
                    activeUnit.defenseRating = activeUnit.attackPower + size * 10 + bonus;
                    // Starts `offsetB` sliding toward -36 at 8 pixels per frame.
                    delay = -8;
                    if (SlotGame.currentLevel == 22) {
                        if (chapter == 0 && activeUnit.mode == 0) {
                            startLevel(6, 16);
                        }

                        if (chapter < 2) {
                            bonusBox.visible = false;
                        }
                    }
                } else {
                    // Turns a path command into a four-frame step and a facing. Directions count
                    // clockwise from 0 for up, so right is 2, down is 4 and left is 6.
                    switch (command) {
                        case 0:
                            offsetX = -4;
                            activeUnit.direction = 6;
                            break;
                        case 1:
                            offsetX = 4;
                            activeUnit.direction = 2;
                            break;
                        case 2:
                            offsetY = -4;
                            activeUnit.direction = 0;
                            break;
                        case 3:
                            offsetY = 4;
                            activeUnit.direction = 4;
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
        if (!facing) {
            if (state == 8) {
                int x = cameraX + 8;
                int y = cameraY + 8;
                // In state 8 the defence preview is recomputed every frame for the tile centre
                // under the cursor, which is why 8 is added to each axis.
                attackResult = calcDefense(activeUnit, x, y, actionIndex);
                attackBonus = activeUnit.fatigue;
            }

            input:
            {
                // Input is accepted only while no committed action is pending, and either the
                // party is walking in state 0 or the active unit's `alive` and `acted` differ.
                if (!busy2 && (state == 0 || activeUnit.alive && !activeUnit.acted || !activeUnit.alive && activeUnit.acted)) {
                    if (!busy) {
                        if ((cursorIndex & 32) != 0 && !facing) {
                            // Clears the bits returned by `keyMask(0, 8)` from the key mask so
                            // that a single press confirms only once.
                            cursorIndex &= ~keyMask(0, 8);
                            if (state == 3) {
                                if (arrowSprites[activeIndex2].animId < 27 || arrowSprites[activeIndex2].animId > 29) {
                                    // The left icon triggers action 2, the right icon action 4 and
                                    // the top icon action 3.
                                    switch (activeIndex2) {
                                        case 0:
                                            acted = false;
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
                                    busy2 = true;
                                    acted = false;
                                    if (actionIndex == 18) {
                                        cameraX2 = target.x;
                                        cameraY2 = target.y;
                                    }
                                }
                            } else if (state == 8) {
                                // During chapter 2 of level 22 only the tile at (464,192) may be
                                // confirmed; at any other position `break input` leaves the input
                                // block with nothing done.
                                if (SlotGame.currentLevel == 22 && chapter == 2) {
                                    if (cameraX != 464 || cameraY != 192) {
                                        break input;
                                    }

                                    bonusBox.visible = false;
                                }

                                // Turns the unit toward the chosen tile, keeps that tile as the
                                // destination, and glides the camera back to the unit at 16 pixels
                                // per frame.
                                int dx = cameraX - activeUnit.x;
                                int dy = cameraY - activeUnit.y;
                                setFacing(activeUnit, dx, dy);
                                cameraX2 = cameraX;
                                cameraY2 = cameraY;
                                actionIcon.setAnim(0);
                                setCursor(activeUnit.x, activeUnit.y, 16);
                                delay = -8;
                                hasMoved = true;
                                busy2 = true;
                                acted = false;
                            } else if (state == 14 || state == 15) {
                                actionReady = false;
                                // States 14 and 15 commit through the unit's timer rather than
                                // through `handleAction`.
                                activeUnit.setTimer(50);
                                busy2 = true;
                                acted = false;
                                if (SlotGame.soundOn) {
                                    SoundPlayer.play(25, 1);
                                }

                                if (state == 14) {
                                    // Places the bonus sprite on the target and records its tile.
                                    // For example, a target at (96,48) puts the sprite at
                                    // (104,60), which is tile (6,3) after shifting each axis right
                                    // by 4.
                                    bonusSprite.moveTo(target.x + 8, target.y + 16 - 4);
                                    bonusTileX = (short) (bonusSprite.x >> 4);
                                    bonusTileY = (short) (bonusSprite.y >> 4);
                                    bonusSprite.setAnim(0);
                                    bonusSprite.visible = true;
                                } else if (state == 15) {
                                    setCursor(activeUnit.x, activeUnit.y, 16);
                                }

                                delay = -8;
                                idleTimer = 8;
                                hasMoved = true;
                            } else if (state == 17) {
                                state = 18;
                                setCursor(activeUnit.x, activeUnit.y, 16);
                            } else {
                                handleAction((byte) 0);
                            }
                        } else if ((cursorIndex & 2048) != 0 && (SlotGame.currentLevel != 22 || SlotGame.currentLevel == 22 && chapter > 2)) {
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

                                cursorIndex &= ~keyMask(-7, 0);
                            }
                        } else {
                            // Directional bits move the cursor only in the free-moving states 0,
                            // 1, 8 and 16; in the menu states, left and right cycle choices
                            // instead.
                            if ((cursorIndex & 1) != 0 && (state == 1 || state == 0 || state == 8 || state == 16)) {
                                offsetY = -4;
                            }

                            if ((cursorIndex & 4) != 0 && (state == 1 || state == 0 || state == 8 || state == 16)) {
                                offsetY = 4;
                            }

                            if ((cursorIndex & 8) != 0) {
                                if (state != 1 && state != 0 && state != 8 && state != 16) {
                                    // Left in the command menu cycles the icon backward; in the
                                    // targeting states it moves the selection and clears
                                    // `actionReady`, so the new choice must be confirmed again.
                                    if (state == 3) {
                                        cycleSlot(false);
                                        cursorIndex &= ~keyMask(0, 2);
                                    } else if (state == 6 || state == 14 || state == 15) {
                                        cursorIndex &= ~keyMask(0, 2);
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

                            if ((cursorIndex & 16) != 0) {
                                if (state != 1 && state != 0 && state != 8 && state != 16) {
                                    if (state == 3) {
                                        cycleSlot(true);
                                        cursorIndex &= ~keyMask(0, 5);
                                    } else if (state == 6 || state == 14 || state == 15) {
                                        cursorIndex &= ~keyMask(0, 5);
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

                            // Toggles `reversed` and slides all three panels together: opening
                            // moves them toward -36, 32 and -22, and reversing moves them back
                            // toward 0. `menuOffset` only retracts here if `endTurn` is set.
                            if ((cursorIndex & 64) != 0 && state > 0) {
                                cursorIndex &= ~keyMask(48, 0);
                                if (!reversed) {
                                    delay = -8;
                                    idleTimer = 8;
                                    bounceTimer = -8;
                                } else {
                                    delay = 8;
                                    if (endTurn) {
                                        idleTimer = -8;
                                    }

                                    bounceTimer = 8;
                                }

                                boolean nowReversed = !reversed;
                                reversed = nowReversed;
                                if (nowReversed) {
                                    acted = false;
                                }
                            }

                            // Diagonal bits are tested last, so they override any single-axis
                            // offsets set above; when several bits are held, the last matching
                            // test wins.
                            if (state == 1 || state == 0 || state == 8 || state == 16) {
                                if ((cursorIndex & 128) != 0) {
                                    offsetX = -4;
                                    offsetY = -4;
                                }

                                if ((cursorIndex & 256) != 0) {
                                    offsetX = 4;
                                    offsetY = -4;
                                }

                                if ((cursorIndex & 512) != 0) {
                                    offsetX = -4;
                                    offsetY = 4;
                                }

                                if ((cursorIndex & 1024) != 0) {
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
                    if (unit.type >= 9) {
                        setUnitAnimation(unit, 0);
                    }
                } else {
                    int nextX = unit.x + dx;
                    int nextY = unit.y + dy;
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

                    boolean flag = false;
                    // A step needs an empty tile (negative occupant). `cooldown` holds the terrain
                    // the unit stands on, and moving directly between terrains 0, 3 and 5 is
                    // refused, while terrain 4 is always enterable. From terrain 3, for example,
                    // terrain 0 is blocked, but stepping onto 4 first allows 0 next.
                    if (occupant < 0) {
                        if (terrain == 0) {
                            if (unit.cooldown != 3 && unit.cooldown != 5) {
                                flag = true;
                            }
                        } else if (terrain == 3) {
                            if (unit.cooldown != 0 && unit.cooldown != 5) {
                                flag = true;
                            }
                        } else if (terrain == 5) {
                            if (unit.cooldown != 0 && unit.cooldown != 3) {
                                flag = true;
                            }
                        } else if (terrain == 4) {
                            flag = true;
                        }
                    }

                    // a diagonal step is blocked by an occupied neighbour on either axis
                    if (dx != 0 && dy != 0) {
                        // Checks the two orthogonal neighbours of the current tile; moving
                        // up-right, for example, fails if the tile to the right or the tile above
                        // holds a unit.
                        int unitCol = unit.x >> 4;
                        int unitRow = unit.y >> 4;
                        if (dx < 0) {
                            int index = unitRow * mapWidth + unitCol - 1;
                            if (tiles[index] >= 0) {
                                flag = false;
                            }
                        } else if (dx > 0) {
                            int index = unitRow * mapWidth + unitCol + 1;
                            if (tiles[index] >= 0) {
                                flag = false;
                            }
                        }

                        if (dy < 0) {
                            int index = (unitRow - 1) * mapWidth + unitCol;
                            if (tiles[index] >= 0) {
                                flag = false;
                            }
                        } else if (dy > 0) {
                            int index = (unitRow + 1) * mapWidth + unitCol;
                            if (tiles[index] >= 0) {
                                flag = false;
                            }
                        }
                    }

                    // A blocked step zeroes the offsets, so no step starts this frame and the
                    // leader goes idle.
                    if (!flag) {
                        offsetX = 0;
                        offsetY = 0;
                        setUnitAnimation(unit, 0);
                    } else {
                        // Records the entered terrain for the next passability check.
                        unit.cooldown = (byte) terrain;
                        // Derives one of eight facings from the offset signs, counting clockwise
                        // from 0 for up to 7 for up-left.
                        if (offsetX == 0 && offsetY < 0) {
                            unit.direction = 0;
                        } else if (offsetX > 0 && offsetY < 0) {
                            unit.direction = 1;
                        } else if (offsetX > 0 && offsetY == 0) {
                            unit.direction = 2;
                        } else if (offsetX > 0 && offsetY > 0) {
                            unit.direction = 3;
                        } else if (offsetX == 0 && offsetY > 0) {
                            unit.direction = 4;
                        } else if (offsetX < 0 && offsetY > 0) {
                            unit.direction = 5;
                        } else if (offsetX < 0 && offsetY == 0) {
                            unit.direction = 6;
                        } else if (offsetX < 0 && offsetY < 0) {
                            unit.direction = 7;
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
                        if (follower.x < unit.x) {
                            follower.cellX = 4;
                        } else if (follower.x > unit.x) {
                            follower.cellX = -4;
                        }

                        if (follower.y < unit.y) {
                            follower.cellY = 4;
                        } else if (follower.y > unit.y) {
                            follower.cellY = -4;
                        }
                    }

                    int anim = 0;
                    if (follower.cellX != 0 || follower.cellY != 0) {
                        anim = 9;
                    }

                    if (follower.cellX == 0 && follower.cellY < 0) {
                        follower.direction = 0;
                    } else if (follower.cellX > 0 && follower.cellY < 0) {
                        follower.direction = 1;
                    } else if (follower.cellX > 0 && follower.cellY == 0) {
                        follower.direction = 2;
                    } else if (follower.cellX > 0 && follower.cellY > 0) {
                        follower.direction = 3;
                    } else if (follower.cellX == 0 && follower.cellY > 0) {
                        follower.direction = 4;
                    } else if (follower.cellX < 0 && follower.cellY > 0) {
                        follower.direction = 5;
                    } else if (follower.cellX < 0 && follower.cellY == 0) {
                        follower.direction = 6;
                    } else if (follower.cellX < 0 && follower.cellY < 0) {
                        follower.direction = 7;
                    }

                    if (follower.type >= 9 || anim >= 9) {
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
                if ((type = activeUnit.type) >= 29 && type <= 33 && actionIndex != 18) {
                    if (activeUnit.action == 2) {
                        handleAction((byte) 8);
                    }
                } else if (type >= 42 && type <= 44) {
                    int action = activeUnit.action;
                    boolean flag = false;
                    // For types 42 to 44, `flag` marks the landing frame. Spells 4, 5 and 8 land
                    // on frame 4. Otherwise a spell of 0 or less lands on frame 6, and a spell of
                    // 7 or more on frame 8, each one frame earlier when facing down (direction 4).
                    if (activeUnit.spell != 4 && activeUnit.spell != 5 && activeUnit.spell != 8 || action != 4) {
                        if (activeUnit.spell <= 0) {
                            if (activeUnit.direction != 4 && action == 6 || activeUnit.direction == 4 && action == 5) {
                                flag = true;
                            }
                        } else if ((activeUnit.spell == 7 || activeUnit.spell >= 7 || activeUnit.spell >= 7) && (activeUnit.direction != 4 && action == 8 || activeUnit.direction == 4 && action == 9)) {
                            flag = true;
                        }
                    } else {
                        flag = true;
                    }

                    if (flag) {
                        if (SlotGame.soundOn) {
                            // Action indices below 25 play sound 24 and the rest play sound 23.
                            if (actionIndex < 25) {
                                SoundPlayer.play(24, 1);
                            } else {
                                SoundPlayer.play(23, 1);
                            }
                        }

                        if (activeUnit.spell == 8) {
                            // area spell: hit every living unit next to the caster
                            int col = activeUnit.x >> 4;
                            int row = activeUnit.y >> 4;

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
                                        target.setAnim(damage, activeUnit.x, activeUnit.y);
                                    }
                                }
                            }
                        } else {
                            int damage = calcDamage(activeUnit, target, actionIndex, true);
                            target.setAnim(damage, activeUnit.x, activeUnit.y);
                        }

                        state = 12;
                        int px = (target.x >> 10) + 8;
                        int py = target.y >> 10;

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

                        ++activeUnit.level;
                    }
                } else if (type >= 45 && type <= 49 || actionIndex == 18 && type >= 29 && type <= 33) {
                    if (actionIndex != 18 && activeUnit.action == 5 || actionIndex == 18 && activeUnit.action == 2) {
                        if (actionIndex != 18) {
                            --activeUnit.lane;
                        }

                        int fromX = activeUnit.x;
                        int fromY = activeUnit.y;
                        int toX = cameraX2 + 8;
                        int toY = cameraY2 + 8;
                        int fromCost = tileMap.costAt(fromX, fromY);
                        int toCost = tileMap.costAt(toX, toY);
                        // Outside the scripted opening chapters of level 22 the destination goes
                        // through `moveTowardTarget`, and the +8 centring is dropped from the end
                        // point.
                        if (SlotGame.currentLevel != 22 || chapter >= 3) {
                            moveTowardTarget(fromX, fromY, toX, toY, fromCost, toCost);
                            toX = cameraX2;
                            toY = cameraY2;
                        }

                        animState = 5;
                        startMove(fromX, fromY, toX, toY);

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
                                if (tileMap.cellType(col, row) == 1) {
                                    break;
                                }
                            }

                            if (startX > cameraX2 && pathX < cameraX2) {
                                pathX = cameraX2;
                                vx = 0;
                            } else if (startX < cameraX2 && pathX > cameraX2) {
                                pathX = cameraX2;
                                vx = 0;
                            }

                            if (startY > cameraY2 && pathY < cameraY2) {
                                pathY = cameraY2;
                                vy = 0;
                            } else if (startY < cameraY2 && pathY > cameraY2) {
                                pathY = cameraY2;
                                vy = 0;
                            }
                        } while (pathX != cameraX2 || pathY != cameraY2);

                        // Snaps the destination to the top-left pixel of the impact tile, so the
                        // real shot lands where the trace stopped rather than where the cursor
                        // was.
                        cameraX2 = tileX << 4;
                        cameraY2 = tileY << 4;
                        int info;
                        // Unpacks a signed hand offset from the top byte and a vertical offset
                        // from the next byte. For side 2 the horizontal offset is mirrored using
                        // the byte at bits 8 to 15: an offset of 3 with that byte at 10 becomes
                        // -14.
                        int handX = ((info = activeUnit.packedInfo(activeUnit.type, activeUnit.action)) & ~0xffffff) >> 24;
                        byte handY = (byte) (info >> 16 & 0xff);
                        if (activeUnit.side == 2) {
                            handX = (byte) (-handX - (byte) (info >> 8 & 0xff) - 1);
                        }

                        int shotX = activeUnit.x + handX + 8;
                        int shotY = activeUnit.y + handY + 16;
                        startMove(shotX, shotY, cameraX2 + 8, cameraY2 + 8);
                        bounceOffset = 0;
                        cameraX = shotX;
                        cameraY = shotY;
                        // Switches to state 7, where the projectile advances each frame and the
                        // camera follows it because `animating` is set.
                        state = 7;
                        pathActive = true;
                        animating = true;
                        actionReady = false;
                        tileMap.setScroll(cameraX, cameraY);
                        tileMap.reset();
                        tileMap.rebuild();
                        if (SlotGame.soundOn) {
                            SoundPlayer.play(23, 1);
                        }
                    }
                }
            }

            // Any requested offset starts a four-frame step. Only steps started while replaying a
            // path in state 2 set `autoAdvance`.
            if (!facing && (offsetX != 0 || offsetY != 0)) {
                stepCount = 0;
                facing = true;
                if (state == 2) {
                    autoAdvance = true;
                    freeMove = false;
                } else {
                    autoAdvance = false;
                }
            }

            // When the cursor rests on an open tile in state 1 and the timer has passed, the path
            // is rebuilt. Resting on the unit itself queues just the end marker, and the rating
            // falls back to bare attack power; otherwise each path entry adds 10, so three entries
            // on 40 power give 70.
            if (state == 1 && !facing && !freeMove && tileMap.isOpen(cameraX, cameraY) && SlotGame.currentMillis() > nextEventTime) {
                if (cameraX == activeUnit.x && cameraY == activeUnit.y) {
                    commandQueue[23] = -1;
                    autoAdvance = false;
                    freeMove = false;
                    activeUnit.defenseRating = activeUnit.attackPower;
                } else {
                    buildPath(cameraX, cameraY);
                    freeMove = true;
                    int size = tileMap.entries.size();
                    activeUnit.defenseRating = activeUnit.attackPower + size * 10;
                }
            }

            if (state == 1) {
                // With the cursor at rest, a living unit under it that differs from the current
                // target becomes the target and the info panel opens. With `hasMoved` false it
                // swings back closed after fully opening.
                if (!facing && !cursorShown) {
                    int x = cameraX;
                    int y = cameraY;
                    byte occupant = tiles[(y >> 4) * mapWidth + (x >> 4)];
                    Unit hovered = null;
                    if (occupant >= 0 && occupant < 4) {
                        hovered = friendlyUnits[occupant];
                    } else if (occupant >= 4 && occupant < 30) {
                        hovered = hostileUnits[occupant - 4];
                    }

                    if (hovered != null && (target == null || !target.equals(hovered)) && hovered.durability > 0) {
                        idleTimer = 8;
                        hasMoved = false;
                        endTurn = true;
                        target = hovered;
                    }
                } else {
                    // While the cursor moves or glides, the panel is sent open with `hasMoved`
                    // set, so on reaching 32 it stays and the state-1 target is cleared.
                    idleTimer = 8;
                    hasMoved = true;
                    endTurn = true;
                }
            }
        }

        if (facing) {
            cameraX += offsetX;
            cameraY += offsetY;
            // Four frames of 4 pixels make one 16-pixel tile; the finishing frame raises
            // `stepDone` for the next frame's path and trigger handling.
            if (++stepCount == 4) {
                offsetX = 0;
                offsetY = 0;
                facing = false;
                stepDone = true;
                freeMove = false;
            } else {
                stepDone = false;
            }
        }

        // In state 16 the active unit rides on the cursor. When moving right or down, the leading
        // edge 16 pixels ahead is checked, and a move off the map is undone at once.
        if (state == 16) {
            activeUnit.x = cameraX;
            activeUnit.y = cameraY;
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
            if (tileMap.solid[index]) {
                activeUnit.visible = true;
            } else {
                activeUnit.visible = false;
            }
        }

        if (cursorShown) {
            // glide the cursor toward its destination, snapping when close
            autoAdvance = false;
            int x = cameraX;
            int y = cameraY;
            int dx = x - cursorX;
            int dy = y - cursorY;
            byte speed = cursorTimer;

            // Snaps an axis when it is closer than one step of `cursorTimer`, then steps the other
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
                cameraX += cursorTimer;
            } else if (x > cursorX) {
                cameraX -= cursorTimer;
            }

            if (y < cursorY) {
                cameraY += cursorTimer;
            } else if (y > cursorY) {
                cameraY -= cursorTimer;
            }

            if (x == cursorX && y == cursorY) {
                handleAction((byte) 5);
            }
        }

        if (countsDirty) {
            boolean anyFinished = false;
            boolean allFinished = true;

            for (int i = 0; i < displayUnits.length; ++i) {
                Unit unit;
                // `rallyCount` drives `bonusB` each frame, clamped between -33 and 0, and either
                // end re-arranges the slots. A unit out of durability at -33 also stops the loop,
                // so later units wait a frame.
                if ((unit = displayUnits[i]).rallyCount != 0) {
                    unit.bonusB += unit.rallyCount;
                    if (unit.bonusB <= -33) {
                        unit.bonusB = -33;
                        unit.rallyCount = 0;
                        if (unit.durability <= 0) {
                            arrangeSlots(i, true, true);
                            break;
                        }
                        arrangeSlots(i, true, true);
                    } else if (unit.bonusB >= 0) {
                        unit.bonusB = 0;
                        arrangeSlots(i, true, false);
                        unit.rallyCount = 0;
                    }
                }

                if (unit.rallyId != -1) {
                    // `bonusA` moves 8 per frame toward `rallyId` and resets to 0 on arrival; -1
                    // means no movement is pending. For example, a `rallyId` of 20 is reached via
                    // 8, 16 and 24.
                    if (unit.bonusA <= unit.rallyId) {
                        unit.bonusA += 8;
                        if (unit.bonusA >= unit.rallyId) {
                            unit.rallyId = -1;
                            unit.bonusA = 0;
                            anyFinished = true;
                        } else {
                            allFinished = false;
                        }
                    } else if (unit.bonusA >= unit.rallyId) {
                        unit.bonusA -= 8;
                        if (unit.bonusA <= unit.rallyId) {
                            unit.rallyId = -1;
                            unit.bonusA = 0;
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

        if (countsDirty) {
            offsetA += bounceTimer;
            if (offsetA <= -22) {
                bounceTimer = 0;
            } else if (offsetA >= 0) {
                offsetA = 0;
                bounceTimer = 0;
            }

            // While `reversed` is set, an opening slide of `offsetB` is cancelled, leaving that
            // panel where it is.
            if (reversed && delay > 0) {
                delay = 0;
            }

            if (delay != 0) {
                offsetB += delay;
                if (offsetB <= -36) {
                    offsetB = -36;
                    delay = 0;
                } else if (offsetB >= 0) {
                    delay = 0;
                    offsetB = 0;
                    // `offsetB` returning to 0 sets `acted`, except in state 16.
                    if (state != 16) {
                        acted = true;
                    }
                }
            }

            if (idleTimer != 0) {
                menuOffset += idleTimer;
                if (menuOffset >= 32) {
                    menuOffset = 32;
                    idleTimer = 0;
                    // When `menuOffset` reaches 32 in states 1 or 6, with neither `reversed` nor
                    // `hasMoved` set, the panel is sent back down; otherwise it stays open and, in
                    // state 1, the target is cleared.
                    if (state != 6 && state != 1 || reversed || hasMoved) {
                        endTurn = false;
                        if (state == 1) {
                            target = null;
                        }
                    } else {
                        idleTimer = -8;
                        endTurn = true;
                    }
                } else if (menuOffset <= 0) {
                    menuOffset = 0;
                    idleTimer = 0;
                }
            }
        }

        if (state == 2) {
            activeUnit.x = cameraX;
            activeUnit.y = cameraY;
        } else if (state == 4) {
            // State 4 lasts until `colorMode` has counted up to 8, then returns to cursor state 1
            // and rebuilds the map.
            if (++colorMode >= 8) {
                state = 1;
                if (activeUnit.alive && !activeUnit.acted || !activeUnit.alive && activeUnit.acted) {
                    soundOn = true;
                }

                tileMap.rebuild();
            }
        } else if (state == 7 && animState != 1 && animState != 2) {
            // advance the projectile, up to six steps per frame
            int steps = 6;
            // At most six substeps run per frame. A flight still in progress calls `flightStep`
            // once, on the fourth substep.
            while (--steps >= 0) {
                boolean arrived;
                if (stepX == 0 && stepY == 0) {
                    if (pathActive) {
                        updateAnimation();
                        arrived = true;
                    } else {
                        arrived = false;
                    }
                } else {
                    effectX += stepX;
                    effectY += stepY;
                    if (animState == 5) {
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

                    if (effectX == cameraX2 && effectY == cameraY2) {
                        updateAnimation();
                        arrived = true;
                    } else {
                        arrived = false;
                    }
                }

                if (!arrived) {
                    if (pathActive && steps == 3) {
                        flightStep();
                    }
                    continue;
                }

                // On arrival the flight ends and `actionCode` is raised; if it was 0 it drops back
                // to 0 below in this same frame, so the state-7 follow-up runs immediately.
                stepX = 0;
                stepY = 0;
                pathActive = false;
                actionCode++;
                // Types 34 to 39 keep their current animation on arrival; every other type
                // switches to animation 26.
                if (activeUnit.type < 34 || activeUnit.type > 39) {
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
        if (pathActive && animState == 1) {
            int x = cameraX2;
            int y = cameraY2;
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 1);
            Effects.spawn(x, y, 0, -2, 0, -2, 6, 10, 2);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 1);
            Effects.spawn(x, y, 0, 2, 0, -2, 6, 10, 2);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 1);
            Effects.spawn(x, y, 0, -2, 0, 2, 6, 10, 2);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 1);
            Effects.spawn(x, y, 0, 2, 0, 2, 6, 10, 2);
        } else if (pathActive && animState == 2) {
            int x = cameraX2;
            int y = cameraY2;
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
            (friendlyUnits[i]).tick();
        }

        if (cancelSprite.visible) {
            cancelSprite.tick();
        }

        // Once `gameOver` is set, hostile ticking, scripts and follow-ups stop for good, though
        // friendly units and the cancel sprite still tick.
        if (gameOver) {
            return;
        }

        if (state > 0) {
            for (int i = hostileUnits.length; --i >= 0; ) {
                hostileUnits[i].tick();
            }
        }

        if (state == 0) {
            // Applies the velocities set by the walking logic to every party member, but only
            // while the leader itself is moving.
            if (friendlyUnits[0].cellX != 0 || friendlyUnits[0].cellY != 0) {
                for (int i = playerCount; --i >= 0; ) {
                    friendlyUnits[i].x += friendlyUnits[i].cellX;
                    friendlyUnits[i].y += friendlyUnits[i].cellY;
                }
            }

            if (stepDone) {
                // run the script of a trigger the leader stepped on
                int col = friendlyUnits[0].x >> 4;
                int row = friendlyUnits[0].y >> 4;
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

        if (animating) {
            tileMap.setScroll(cameraX, cameraY);
        }

        Script.tick(demoMode);
        // A raised `demoMode` is handled once: `lastSelectedType` picks a scripted transition, and
        // both `busy` and `demoMode` are cleared.
        if (demoMode) {
            busy = false;

            switch (lastSelectedType) {
                case -1:
                    switch (state) {
                        case 17:
                        case 19:
                            entities.focusUnit(activeUnit);
                            break;
                        case 21:
                            state = 10;
                            countsDirty = true;
                            actionCode = 1;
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
                    bonusBox.visible = true;
                    bonusBox.setAnim(0);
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
                    soundOn = false;
                    tileMap.rebuild();
                    break;
                case 7:
                    beginUnitTurn();
                    break;
                case 9:
                    state = 23;
                    break;
                case 15:
                    bonusBox.moveTo(472, 416);
                    bonusBox.visible = true;
                    bonusBox.setAnim(2);
                    beginUnitTurn();
                    break;
                case 16:
                    bonusBox.moveTo(504, 384);
                    bonusBox.visible = true;
                    bonusBox.setAnim(2);
                    beginUnitTurn();
                    break;
                default:
                    break;
            }

            demoMode = false;
        }

        // A `prevSlotA` of 5 or more decays by 2 per frame, and the rating follows the change in
        // attack power. If power drops from 40 to 35, for example, a rating of 100 becomes 95.
        if (state != 0 && state != 17 && activeUnit.prevSlotA >= 5) {
            activeUnit.prevSlotA -= 2;
            activeUnit.defenseRating -= activeUnit.attackPower;
            activeUnit.computeAttack();
            activeUnit.defenseRating += activeUnit.attackPower;
        }

        // Runs the follow-up only on the frame where the countdown reaches exactly zero; a count
        // already at 0 does nothing.
        if (actionCode > 0 && --actionCode == 0) {
            switch (state) {
                case 0:
                    // Walking mode finishes the level once `pelletsEaten` reaches `maxTurns` while
                    // `fadeState` is 1.
                    if (pelletsEaten >= maxTurns && fadeState == 1) {
                        game.finishLevel(true);
                    }
                    break;
                case 6:
                    handleAction((byte) 7);
                    break;
                case 7:
                    // An impact flight is ended here by pinning the effect to the destination, 8
                    // pixels lower in fixed point, and raising `actionCode` so this case runs
                    // again next frame and takes the `handleAction(9)` path.
                    if (pathActive && (animState == 1 || animState == 2)) {
                        effectX = cameraX2 << 10;
                        effectY = (cameraY2 << 10) + 8192;
                        updateAnimation();
                        pathActive = false;
                        actionCode++;
                        setUnitAnimation(activeUnit, 26);
                        break;
                    }

                    handleAction((byte) 9);
                    break;
                case 10:
                    // Level 22 may divert to a scripted scene in state 22 depending on chapter,
                    // rank and mode, instead of starting the next unit's turn.
                    if (SlotGame.currentLevel == 22) {
                        if (chapter == 0 && activeUnit.engaged && activeUnit.mode == 2) {
                            startLevel(7, 16);
                            state = 22;
                            break;
                        }

                        if (chapter == 1 && activeUnit.rank == 13 && activeUnit.mode == 1) {
                            startLevel(15, 16);
                            state = 22;
                            break;
                        }

                        if (chapter == 1 && activeUnit.rank == 13 && activeUnit.mode == 2) {
                            startLevel(16, 16);
                            state = 22;
                            break;
                        }

                        beginUnitTurn();
                        break;
                    }

                    beginUnitTurn();
                    break;
                case 12:
                    busy2 = false;
                    // After an attack, `startTurn` is called only if the target still has
                    // durability.
                    if (target.durability > 0) {
                        startTurn();
                    }
                    break;
                case 14:
                    // Adds half the attack power to the rating, for example +20 for power 40.
                    activeUnit.defenseRating += activeUnit.attackPower >> 1;
                    busy2 = false;
                    startTurn();
                    break;
                case 15:
                    startTurn();
                    break;
                case 17:
                    entities.focusUnit(activeUnit);
                    break;
                case 19:
                    entities.focusUnit(activeUnit);
                    break;
                case 20:
                    countsDirty = true;
                    state = 10;
                    setPressed(false);
                    beginUnitTurn();
                    break;
                default:
                    break;
            }
        }

        if (gameOver) {
            return;
        }

        if (state == 0) {
            for (int i = playerCount; --i >= 0; ) {
                (friendlyUnits[i]).updateTile();
            }
        } else if (state != 17) {
            activeUnit.updateTile();
        }

        actionIcon.tick();
        dialogHint.tick();
        boltSprite.tick();
        overlay.tick();

        // The command icons animate only while the menu in state 3 is open.
        if (state == 3) {
            for (int i = 3; --i >= 0; ) {
                (arrowSprites[i]).tick();
            }
        }

        if (blinkToggle) {
            blinkState = !blinkState;
        }

        Effects.step();

        if (!gameOver) {
            tileMap.reset();
        }

        if (reinforced || audioReady) {
            game.finishLevel(true);
            reinforced = false;
        }

        if (locked) {
            endBattle();
            locked = false;
        }

        // A fade in state 2 finishes the level once `fadeCurrent` has reached `fadeTarget`.
        if (fadeState == 2 && fadeCurrent == fadeTarget) {
            game.finishLevel(true);
        }

        // State 23 ends the battle only once `busy` is clear.
        if (state == 23 && !busy) {
            endBattle();
        }
    }
}
