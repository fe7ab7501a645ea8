/*
 * Handles battle commands. handleAction takes a byte action code and, depending on the static
 * state value, confirms a move or a placement, undoes or cancels a move, launches a skill effect,
 * resolves a counterattack, or steps back to an earlier unit. Units are also recorded in the
 * row-major tiles grid, and swapTile keeps that grid in step with friendlyUnits and hostileUnits
 * when a unit moves or takes the active role. Most cases set the static state and flags such as
 * actionReady, busy2 and animating, which later actions check, so the order of those assignments
 * within a case matters. setFlag and clearFlag keep cursorIndex as a set of bits built by keyMask.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle {
	private Graphics graphics;
	private TileMap tileMap;
	private UnitController entities;
	public int cursorIndex;
	private boolean busy2 = false;
	public static final int[] colors = {9175040, 39455, 10855936, 146058, 4194317, 4915276, 45746, 9109644, 10110976, 4210752, 3179630, 12632256};
	private byte commandIndex;
	private byte menuIndex;
	private Unit[] friendlyUnits;
	private Unit[] hostileUnits;
	private byte teamIndex;
	public byte foeCount;
	public static int frameCount;
	public static int tickCount;
	private Unit activeUnit;
	private byte heroSlot;
	private byte direction;
	private byte activeIndex;
	private Animation currentSkill;
	public static int actionIndex;
	private boolean dirty;
	/**
	 * handleAction reads only slot 23. It is set to -1 when a unit is confirmed on its own square
	 * without moving, and that value decides whether action 0 or action 2 plays the confirmation
	 * sound.
	 */
	public static byte[] commandQueue = new byte[24];
	private Sprite cursorSprite;
	private byte activeIndex2;
	private int cameraX;
	private int cameraY;
	private boolean facing;
	private boolean actionReady;
	private short cursorY;
	private Sprite actionIcon;
	private Unit target;
	private int nextEventTime;
	private boolean freeMove;
	public static boolean soundOn;
	public static byte state;
	private static boolean animating;
	private static boolean cursorShown;
	private Unit[] displayUnits;
	/**
	 * Row-major grid indexed as row * mapWidth + column. -1 marks an empty square, 0 to 3 name a
	 * friendlyUnits slot, and 4 to 29 a hostileUnits slot offset by 4, as action 9 reads it.
	 */
	public byte[] tiles;
	public short mapWidth;
	private short mapHeight;
	/**
	 * Indexed by Unit.kind, and negative entries make the caller skip playback. Action 11 reads
	 * this table, while soundIdsB feeds the confirmations in actions 0 and 2.
	 */
	private static final byte[] soundIdsA = {-2, 5, 6, 7, 8, -2, -2, -2, -2, 5, 5, 6, 6, 7, 7, 8, 8, 8};
	private static final byte[] soundIdsB = {-2, 9, 10, 11, 12, -2, -2, -2, -2, 9, 9, 10, 10, 11, 11, 12, 12, 12};
	private byte chapter = 0;
	public static boolean audioReady;
	private boolean canEndTurn;
	private boolean pathActive;
	private int bounceOffset;
	private int startX;
	private int startY;
	private int cameraX2;
	private int cameraY2;
	public int tileX;
	public int tileY;
	short originTileX;
	short originTileY;
	private int attackResult = 0;
	private int attackBonus = 0;
	private byte animState;
	private byte animTimer;
	public static int actionCode;
	private Sprite effectSprite;
	private Sprite blinkSprite;
	private Sprite bonusBox;
	private boolean countsDirty;
	private boolean reversed;
	private int offsetA;
	private int offsetB;
	private int menuOffset;
	private byte bounceTimer;
	private byte delay = 0;
	private byte idleTimer = 0;
	private boolean endTurn;
	private boolean hasMoved;
	private boolean acted;
	public boolean pending;
	public static boolean paused;
	/**
	 * Indexed by actionIndex; action 9 loads currentSkill from here for a counterattack.
	 */
	public static Animation[] skills = new Animation[45];
	public static byte phase;
	public static int[][] hitTable;
	private boolean busy3 = false;

	private void handleAction(byte action) {
		switch (action) {
			case 0:
				switch (state) {
					case 1:
					case 11:
						// On level 22 a confirm is taken only on one tile per chapter and unit
						// rank (and gridY for rank 1 in chapter 1). Any other legal tile ends the
						// action, whether by break or return. Pixels shift right by 4, so 16
						// pixels make one tile: a cursor at 136,296 is tile 8,18.
						if (SlotGame.currentLevel == 22) {
							if (this.tileMap.canMoveTo(this.cameraX, this.cameraY)) {
								int i1 = this.cameraX;
								int i2 = this.cameraY;
								i1 >>= 4;
								i2 >>= 4;
								if (this.chapter == 0) {
									if (i1 != 8) {
										break;
									}

									if (i2 != 18) {
										return;
									}
								} else if (this.chapter == 1) {
									if (this.activeUnit.rank == 4) {
										if (i1 != 25) {
											break;
										}
										if (i2 != 22) {
											return;
										}
									} else if (this.activeUnit.rank == 1 && this.activeUnit.gridY == 0) {
										if (i1 != 29) {
											break;
										}
										if (i2 != 25) {
											return;
										}
									} else if (this.activeUnit.rank == 1 && this.activeUnit.gridY == 1) {
										if (i1 != 31) {
											break;
										}
										if (i2 != 23) {
											return;
										}
									}
								} else if (this.chapter == 2) {
									if (this.activeUnit.rank == 4) {
										if (i1 != 35) {
											break;
										}
										if (i2 != 10) {
											return;
										}
									} else if (this.activeUnit.rank == 1) {
										if (i1 != 36) {
											break;
										}
										if (i2 != 12) {
											return;
										}
									} else if (this.activeUnit.rank == 5 && (
											i1 != 35 || i2 != 11)) {
										break;
									}
								}
							}
						}

						// An illegal square or the facing flag snaps the cursor back to the unit
						// instead of confirming, and arms idleTimer at 8.
						if (this.facing || !this.tileMap.canMoveTo(this.cameraX, this.cameraY)) {
							this.setCursor(this.activeUnit.x, this.activeUnit.y, 16);
							this.idleTimer = 8;
							this.hasMoved = true;
							this.busy2 = true;
						} else if (this.freeMove || this.cameraX == this.activeUnit.lastTargetX && this.cameraY == this.activeUnit.y) {
							// Standing still with a unit that isn't engaged marks slot 23 with -1
							// and drops the planned path, so nothing is walked.
							if (!this.activeUnit.engaged && this.cameraX == this.activeUnit.lastTargetX && this.cameraY == this.activeUnit.y) {
								commandQueue[23] = -1;
								this.tileMap.path.removeAllElements();
							}

							state = 2;
							soundOn = false;
							this.tileMap.refresh();
							this.commandIndex = 23;
							this.actionReady = false;
							animating = false;
							this.cameraX = this.activeUnit.x;
							this.cameraY = this.activeUnit.y;
							this.cursorSprite.frame = 1;
							// The sound plays only when engaged and converted are both false or
							// both true. Kind 0 draws 36 + randomRange(0, 3) and adds 4 when
							// FLAGS_TABLE gives 1 for its rank, so a roll of 2 with flag 1 plays
							// 42.
							if (SlotGame.soundOn && commandQueue[23] != -1 && (!this.activeUnit.engaged && !this.activeUnit.converted || this.activeUnit.engaged && this.activeUnit.converted)) {
								byte b;
								if (this.activeUnit.kind == 0) {
									b = Unit.FLAGS_TABLE[this.activeUnit.rank];
									int i1 = 36 + randomRange(0, 3);
									if (b == 1) {
										i1 += 4;
									}

									SoundPlayer.play(i1, 1);
									return;
								}

								b = soundIdsB[this.activeUnit.kind];
								if (b >= 0) {
									SoundPlayer.play(b, 1);
								}
							}
						}
						break;
					// State 16 places units one at a time on the tile under the cursor.
					case 16: {
						int i1 = this.cameraX;
						int length2 = this.cameraY;
						i1 >>= 4;
						length2 >>= 4;
						if (SlotGame.currentLevel == 22) {
							if (this.chapter == 0) {
								if (i1 != 6) {
									break;
								}

								if (length2 != 20) {
									return;
								}
							} else if (this.chapter == 1) {
								if (this.activeIndex == 0) {
									if (i1 != 25 || length2 != 22) {
										break;
									}

									this.bonusBox.setPosition(424, 400);
								} else {
									if (i1 != 26 || length2 != 24) {
										break;
									}

									this.bonusBox.visible = false;
								}
							} else if (this.chapter == 2) {
								if (this.activeIndex == 0) {
									if (i1 != 35 || length2 != 10) {
										break;
									}

									this.bonusBox.setPosition(568, 192);
								} else if (this.activeIndex == 3) {
									if (i1 != 35 || length2 != 11) {
										break;
									}

									this.bonusBox.setPosition(584, 208);
									startLevel(19, 16);
								} else if (this.activeIndex == 4) {
									if (i1 != 36 || length2 != 12) {
										break;
									}

									this.bonusBox.visible = false;
								}
							}
						}

						// Placement needs an empty square (-1) that moveMask allows; tile 6,20 on
						// a map 40 wide is index 806. Any other square ignores the confirm.
						int i3 = length2 * this.mapWidth + i1;
						if (this.tiles[i3] == -1 && this.tileMap.moveMask[i3]) {
							this.activeUnit.visible = true;
							this.activeUnit.x = this.cameraX;
							this.activeUnit.y = this.cameraY;
							int i4 = -1;

							// The unit's index in friendlyUnits is what swapTile receives; if the
							// unit isn't found, -1 is passed.
							for (int i5 = 0; i5 < this.friendlyUnits.length; i5++) {
								if (this.activeUnit.equals(this.friendlyUnits[i5])) {
									i4 = i5;
									break;
								}
							}

							this.swapTile(this.activeUnit, i4 + 0);
							this.canEndTurn = true;
							this.attackNearby(this.activeUnit, true);
							byte b = 0;

							// advance to the next living friendly unit
							do {
								this.activeIndex++;
								// activeIndex is compared with displayUnits.length before
								// indexing, so reaching the end exits with b set instead of
								// reading past the array.
								if (this.activeIndex == this.displayUnits.length) {
									b = 1;
									break;
								}
							} while (!this.displayUnits[this.activeIndex].friendly || this.displayUnits[this.activeIndex].durability <= 0);

							// Everyone has been placed and canEndTurn is cleared. On level 22
							// chapters 0, 1 and 3 start a script and switch to state 22, while
							// other chapters begin the turn. Outside level 22 the controller
							// handles the last unit, and pending routes to state 22 instead of
							// beginUnitTurn.
							if (b != 0) {
								this.canEndTurn = false;
								if (SlotGame.currentLevel == 22) {
									this.bonusBox.visible = false;
									if (this.chapter == 0) {
										startLevel(4, 16);
										state = 22;
									} else if (this.chapter == 1) {
										startLevel(14, 16);
										state = 22;
									} else if (this.chapter == 3) {
										startLevel(23, 16);
										state = 22;
									} else {
										beginUnitTurn();
										countActive(true);
										soundOn = false;
										this.tileMap.refresh();
									}
									return;
								}

								countActive(true);
								soundOn = false;
								this.tileMap.refresh();
								this.entities.handleUnit(this.activeUnit);
								if (this.pending) {
									state = 22;
								} else {
									beginUnitTurn();
								}
							} else {
								this.activeUnit = this.displayUnits[this.activeIndex];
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
				// Action 1 undoes a move: the unit goes back to lastTargetX, lastTargetY with the
				// saved direction, and defenseRating is restored from attackPower.
				this.activeUnit.x = this.activeUnit.lastTargetX;
				this.activeUnit.y = this.activeUnit.lastTargetY;
				this.activeUnit.dir = this.direction;
				this.activeUnit.defenseRating = this.activeUnit.attackPower;
				this.attackNearby(this.activeUnit, false);
				this.setCursor(this.activeUnit.x, this.activeUnit.y, 16);
				// Clears the keyMask(-7, 0) bits from cursorIndex directly with a mask, without
				// going through clearFlag.
				this.cursorIndex &= ~keyMask(-7, 0);
				this.busy2 = true;
				break;
			case 2:
				this.activeUnit.fortified = true;
				this.setUnitAnimation(this.activeUnit, 0);
				// Unlike action 0, this sound plays only when slot 23 is -1, meaning the unit was
				// confirmed without moving.
				if (SlotGame.soundOn && commandQueue[23] == -1 && (!this.activeUnit.engaged && !this.activeUnit.converted || this.activeUnit.engaged && this.activeUnit.converted)) {
					if (this.activeUnit.kind == 0) {
						int i6 = Unit.FLAGS_TABLE[this.activeUnit.rank];
						int i1 = 36 + randomRange(0, 3);
						if (i6 == 1) {
							i1 += 4;
						}

						SoundPlayer.play(i1, 1);
					} else {
						byte b;
						if ((b = soundIdsB[this.activeUnit.kind]) >= 0) {
							SoundPlayer.play(b, 1);
						}
					}
				}

				// The cursor is re-centred on the unit unless state is 19 after startTurn.
				this.startTurn();
				if (state != 19) {
					this.setCursor(this.activeUnit.x, this.activeUnit.y, 16);
				}
				break;
			case 3:
				this.selectAction(this.activeUnit.primaryAction);
				break;
			case 4:
				this.selectAction(this.activeUnit.secondaryAction);
				break;
			case 5:
				// Action 5 advances whatever step state names; states with no case here only hide
				// the cursor.
				cursorShown = false;
				switch (state) {
					case 1:
						this.actionReady = true;
						this.busy2 = false;
						break;
					case 3:
						state = 4;
						this.actionReady = true;
						soundOn = true;
						this.busy2 = false;
						phase = 0;
						this.activeIndex2 = 0;
						this.delay = 8;
						break;
					case 5:
						state = 3;
						this.endTurn = false;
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
							// addFriendlyUnit's result becomes attackResult, and attackBonus takes
							// the unit's bonus only when that result is above zero, otherwise it
							// stays 0.
							int i18 = this.target.x + 8;
							int i19 = this.target.y + 8;
							this.attackResult = this.addFriendlyUnit(this.activeUnit, i18, i19, actionIndex);
							this.attackBonus = 0;
							if (this.attackResult > 0) {
								this.attackBonus = this.activeUnit.bonus;
								break;
							} else {
								break;
							}
						} else {
							// With the icon on animation 0 nothing is resolved; blinkSprite is
							// shown at the target's centre instead.
							this.blinkSprite.setPosition(this.target.x + 8, this.target.y + 8);
							this.blinkSprite.setAnimation(0);
							this.blinkSprite.visible = true;
							break;
						}
					case 7:
						actionCode += 10;
						break;
					case 8:
						if (this.actionIcon.animation > 0) {
							this.busy2 = false;
							this.actionReady = true;
							break;
						}

						this.setUnitAnimation(this.activeUnit, 45);
						break;
					case 9:
						state = 4;
						this.actionReady = true;
						// soundOn follows the unit's side: friendly with converted false, or not
						// friendly with converted true.
						if (this.activeUnit.friendly && !this.activeUnit.converted || !this.activeUnit.friendly && this.activeUnit.converted) {
							soundOn = true;
						} else {
							soundOn = false;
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
						if (!this.activeUnit.engaged) {
							this.actionReady = true;
						}
						break;
					case 17:
						this.entities.handleUnit(this.activeUnit);
						break;
					case 18:
						// Starting placement (state 16) on level 22 also starts the chapter's
						// script and shows bonusBox at that chapter's position, except in chapter
						// 3, where it is hidden.
						if (SlotGame.currentLevel == 22) {
							this.bonusBox.setAnimation(2);
							this.bonusBox.visible = true;
							if (this.chapter == 0) {
								startLevel(3, 16);
								this.bonusBox.setPosition(104, 336);
							} else if (this.chapter == 1) {
								startLevel(13, 16);
								this.bonusBox.setPosition(408, 368);
							} else if (this.chapter == 2) {
								startLevel(18, 16);
								this.bonusBox.setPosition(568, 176);
							} else if (this.chapter == 3) {
								startLevel(22, 16);
								this.bonusBox.visible = false;
							}
						}

						// Resets the values placement starts from: offsets -23 and -32, bounce and
						// delay timers at 8, and menuOffset 32.
						this.setPressed(false);
						UnitController.reset(0);
						state = 16;
						this.actionReady = true;
						this.nextEventTime = SlotGame.currentMillis();
						countActive(true);
						soundOn = true;
						this.tileMap.refresh();
						this.actionIcon.setAnimation(6);
						this.offsetB = -32;
						this.offsetA = -23;
						this.bounceTimer = 8;
						this.reversed = false;
						this.offsetB = -32;
						this.delay = 8;
						this.menuOffset = 32;
						this.endTurn = false;
						this.countsDirty = true;
						this.acted = false;
						break;
					case 19:
						this.entities.handleUnit(this.activeUnit);
						break;
					case 20:
						this.entities.handleUnit(this.activeUnit);
						actionCode = 10;
						break;
					default:
						break;
				}
				break;
			case 6:
			case 12:
				// Actions 6 and 12 cancel the same way; only 6 also sets animation 26 on the unit.
				this.actionReady = false;
				this.setCursor(this.activeUnit.x, this.activeUnit.y, 16);
				this.cursorIndex &= ~keyMask(-7, 0);
				if (action != 12) {
					this.setUnitAnimation(this.activeUnit, 26);
				}

				this.actionIcon.setAnimation(1);
				this.idleTimer = 8;
				break;
			case 7:
				// With targetType 0 the view stays where it is and the unit gets animation 42.
				// Other skills scroll the map to the caster first and use animation 29.
				if (this.currentSkill.targetType == 0) {
					this.setUnitAnimation(this.activeUnit, 42);
				} else {
					this.tileMap.scrollTo(this.activeUnit.x, this.activeUnit.y);
					this.tileMap.update();
					this.tileMap.refresh();
					this.setUnitAnimation(this.activeUnit, 29);
				}

				this.delay = -8;
				this.idleTimer = 8;
				this.hasMoved = true;
				animating = false;
				this.actionReady = false;
				break;
			case 8: {
				Unit unit10 = this.activeUnit;
				Sprite unit2 = this.target;
				Battle battle = this;
				int i1 = unit10.x;
				int length2 = unit10.y;
				// Action 8 launches a skill's effect from the attacker toward the target. The
				// origin tile is recorded before x and y are shifted to the edge of the attacker's
				// square.
				battle.originTileX = (short) (i1 >> 4);
				battle.originTileY = (short) (length2 >> 4);
				if (battle.animState != 5) {
					// Direction picks the edge of the 16-pixel square. x gets +8 for directions 0
					// and 4, +16 for 1 to 3, and nothing otherwise; y gets +8 for 2 and 6, +16 for
					// 3 to 5. Direction 3 thus starts 16,16 from the corner, and an animState of 5
					// uses the centre, +8,+8.
					switch (unit10.dir) {
						case 0:
						case 4:
							i1 += 8;
							break;
						case 1:
						case 2:
						case 3:
							i1 += 16;
							break;
						default:
							break;
					}

					switch (unit10.dir) {
						case 2:
						case 6:
							length2 += 8;
							break;
						case 3:
						case 4:
						case 5:
							length2 += 16;
							break;
						default:
							break;
					}
				} else {
					i1 += 8;
					length2 += 8;
				}

				int i7 = unit2.x + 8;
				int i3 = unit2.y + 8;
				int i10 = battle.tileMap.terrainAt(unit10.x, unit10.y);
				int i11 = battle.tileMap.terrainAt(unit2.x, unit2.y);
				// Kind 0 units override the stance: actionIndex 5 to 12 uses anchor 3, and 13 to
				// 18 uses anchor 4.
				int i12 = battle.activeUnit.stance;
				if (unit10.kind == 0) {
					if (actionIndex >= 5 && actionIndex < 13) {
						i12 = 3;
					}

					if (actionIndex >= 13 && actionIndex < 19) {
						i12 = 4;
					}
				}

				// the anchor offsets are packed into the bytes of one int
				int i13 = unit10.getAnchor(battle.activeUnit.animation, i12);
				byte b21 = (byte) (i13 >> 24);
				byte b22 = (byte) (i13 >> 16 & 255);
				// The top byte is the x offset and the next byte the y offset. The third byte is a
				// width used to mirror x when flip is 2, turning x into -x - width - 1, so x 3
				// with width 10 gives -14.
				if (unit10.flip == 2) {
					b21 = (byte) (-b21 - (byte) (i13 >> 8 & 255) - 1);
				}

				// bounceOffset is kept in 10-bit fixed point: a y offset of -20 gives (20 - 4) <<
				// 10 = 16384.
				battle.bounceOffset = -b22 - 4 << 10;
				// Outside level 22, or from chapter 3 on, adjustTarget supplies the end point,
				// which is read back from cameraX2 and cameraY2.
				if (SlotGame.currentLevel != 22 || battle.chapter >= 3) {
					battle.adjustTarget(i1, length2, i7, i3, i10, i11);
					i7 = battle.cameraX2;
					i3 = battle.cameraY2;
				}

				// The first setPath runs from the square's edge to the target for checkTerrain.
				// The second restarts at the anchor point (plus 8, and 4 more on y) and ends at
				// cameraX2, cameraY2 shifted down by 10 to whole pixels.
				battle.setPath(i1, length2, i7, i3);
				battle.checkTerrain(i10, i11);
				length2 = unit10.x + b21 + 8;
				i3 = unit10.y + b22 + 8 + 4;
				battle.setPath(length2, i3, battle.cameraX2 >> 10, battle.cameraY2 >> 10);
				state = 7;
				battle.pathActive = true;
				animating = true;
				battle.actionReady = false;
				// The effect kind comes from Animation.kinds, and effectSprite takes a fixed frame
				// only for actionIndex below 19.
				battle.animState = Animation.kinds[actionIndex];
				if (actionIndex < 19) {
					battle.effectSprite.frame = Animation.frames[actionIndex];
				}

				// Kinds 1 and 2 keep the launch point in startX and startY, convert cameraX2 and
				// cameraY2 to pixels and put the cursor on the end point. Kinds 0, 3, 4 and 5
				// start the camera at the launch point with animTimer -1. Sound 18 + animState
				// plays for every kind.
				switch (battle.animState) {
					case 0:
						battle.cameraX = length2;
						battle.cameraY = i3;
						battle.animTimer = -1;
						break;
					case 1:
					case 2:
						battle.startX = length2;
						battle.startY = i3;
						battle.cameraX2 >>= 10;
						battle.cameraY2 >>= 10;
						state = 7;
						battle.cameraX = length2;
						battle.cameraY = i3;
						battle.setCursor(battle.cameraX2, battle.cameraY2, 16);
						break;
					case 3:
						battle.cameraX = length2;
						battle.cameraY = i3;
						battle.animTimer = -1;
						break;
					case 4:
					case 5:
						battle.cameraX = length2;
						battle.cameraY = i3;
						battle.animTimer = -1;
						break;
					default:
						break;
				}

				if (SlotGame.soundOn) {
					SoundPlayer.play(18 + battle.animState, 1);
				}

				this.tileMap.scrollTo(this.cameraX, this.cameraY);
				this.tileMap.update();
				this.tileMap.refresh();
				break;
			}
			case 9:
				// Action 9 resolves a counterattack. A counter needs a target that isn't kind 7
				// and is fortified, an animState below 4, both units alive, a primaryAction from 0
				// to 15, and dirty clear, which shows no counter is already under way.
				if (this.target.kind != 7 && this.animState < 4 && this.target.fortified && !this.dirty && this.target.durability > 0 && this.activeUnit.durability > 0 && this.target.primaryAction >= 0 && this.target.primaryAction < 16) {
					Unit unit14 = this.target;
					Unit activeUnit = this.activeUnit;
					// Taking engaged XOR converted as a unit's side, these four cases allow a
					// counter only when the sides differ and the target is not converted. For
					// example, an engaged, unconverted target answers an attacker with both flags
					// false.
					if (!unit14.engaged && !unit14.converted && activeUnit.engaged && !activeUnit.converted || !unit14.engaged && !unit14.converted && !activeUnit.engaged && activeUnit.converted || unit14.engaged && !unit14.converted && activeUnit.engaged && activeUnit.converted || unit14.engaged && !unit14.converted && !activeUnit.engaged && !activeUnit.converted) {
						this.dirty = true;
						this.busy2 = true;
						state = 6;
						actionIndex = unit14.primaryAction;
						this.currentSkill = skills[actionIndex];
						// The attacker's tile is restored with the old heroSlot before the roles
						// swap. The counterattacker then takes the active slot, and heroSlot keeps
						// what swapTile returns for the later swap back.
						this.swapTile(this.activeUnit, this.heroSlot);
						this.activeUnit = unit14;
						this.target = activeUnit;
						this.heroSlot = this.swapTile(this.activeUnit, this.activeUnit.slot);
						int i13 = this.target.x - this.activeUnit.x;
						int i14 = this.target.y - this.activeUnit.y;
						this.setFacing(this.activeUnit, i13, i14);
						int i15 = unit14.x >> 10;
						int i3 = unit14.y >> 10;
						int i16 = (activeUnit.x >> 10) + 8;
						int i6 = (activeUnit.y >> 10) + 8;
						this.originTileX = (short) (i15 >> 4);
						this.originTileY = (short) (i3 >> 4);
						int i1 = this.tileMap.terrainAt(i15, i3);
						int length2 = this.tileMap.terrainAt(i16, i6);
						switch (this.activeUnit.dir) {
							case 0:
							case 4:
								i15 += 8;
								break;
							case 1:
							case 2:
							case 3:
								i15 += 16;
								break;
							default:
								break;
						}

						switch (this.activeUnit.dir) {
							case 2:
							case 6:
								i3 += 8;
								break;
							case 3:
							case 4:
							case 5:
								i3 += 16;
								break;
							default:
								break;
						}

						this.setPath(i15, i3, i16, i6);
						this.checkTerrain(i1, length2);
						byte b20 = -1;
						// The square is read only inside the map, excluding the last row and
						// column; -1 means nobody is found there.
						if (this.tileX >= 0 && this.tileX < this.mapWidth - 1 && this.tileY >= 0 && this.tileY < this.mapHeight - 1) {
							b20 = this.tiles[this.tileY * this.mapWidth + this.tileX];
						}

						if (b20 >= 0 && b20 < 30) {
							Unit unit13;
							if (b20 < 4) {
								unit13 = this.friendlyUnits[b20];
							} else {
								unit13 = this.hostileUnits[b20 - 4];
							}

							// If the unit found there is on the counterattacker's side (both flag
							// pairs matching), the counter is dropped. Because dirty is already
							// set, the nested action 9 takes the swap-back branch below. Otherwise
							// action 7 starts the counter's skill animation.
							if (this.activeUnit.engaged && !this.activeUnit.converted && unit13.engaged && !unit13.converted || !this.activeUnit.engaged && !this.activeUnit.converted && !unit13.engaged && !unit13.converted) {
								state = 7;
								this.handleAction((byte) 9);
							} else {
								this.dirty = true;
								state = 6;
								this.handleAction((byte) 7);
							}
						} else {
							this.dirty = true;
							state = 6;
							this.handleAction((byte) 7);
						}
					}

					// When no counter was started, the turn continues at once.
					if (!this.dirty) {
						this.busy2 = false;
						this.startTurn();
						return;
					}
					break;
				}

				// After a counter the roles swap back: the counterattacker's tile is restored,
				// nearby attacks are checked for it, and the original attacker becomes active
				// again.
				if (this.dirty) {
					this.dirty = false;
					this.swapTile(this.activeUnit, this.heroSlot);
					this.attackNearby(this.activeUnit, true);
					this.activeUnit = this.target;
					this.heroSlot = this.swapTile(this.activeUnit, this.activeUnit.slot);
				}

				this.busy2 = false;
				// Without a counter, the turn goes on only when both units survive and busy3 is
				// clear.
				if (!this.dirty && this.activeUnit.durability > 0 && this.target.durability > 0 && !this.busy3) {
					this.startTurn();
				} else if (this.dirty && this.target.durability > 0 && this.foeCount > 0) {
					this.startTurn();
				}

				this.idleTimer = 8;
				break;
			case 10:
				// Action 10 continues the turn only if the target survived.
				if (this.target.durability > 0) {
					this.startTurn();
				}

				if (state != 19) {
					this.setCursor(this.activeUnit.x, this.activeUnit.y, 16);
				}
				break;
			case 11:
				// On level 22, scripts fire here when an attack ends: in chapter 0 by the friendly
				// unit's gridY, and in chapter 2 by heroSlot 0 or rank 5.
				if (SlotGame.currentLevel == 22) {
					if (this.chapter == 0) {
						if (this.activeUnit.friendly) {
							if (this.activeUnit.gridY == 0) {
								startLevel(5, 16);
								this.bonusBox.setPosition(136, 304);
								this.bonusBox.visible = true;
								this.bonusBox.setAnimation(2);
							} else if (this.activeUnit.gridY == 1) {
								startLevel(8, 16);
							}
						}
					} else if (this.chapter == 2) {
						if (this.heroSlot == 0) {
							startLevel(20, 16);
						} else if (this.activeUnit.rank == 5) {
							startLevel(21, 16);
							this.bonusBox.setPosition(472, 208);
							this.bonusBox.setAnimation(2);
							this.bonusBox.visible = true;
						}
					}
				}

				// Units on the player's side play animation 40 and a sound: kind 0 uses 28 +
				// randomRange(0, 3), plus 4 when FLAGS_TABLE gives 1. Other units only play their
				// soundIdsA sound before entities.handleUnits is called.
				if (this.activeUnit.friendly && !this.activeUnit.converted || !this.activeUnit.friendly && this.activeUnit.converted) {
					this.activeUnit.setAnimation(40);
					if (SlotGame.soundOn) {
						byte b;
						if (this.activeUnit.kind == 0) {
							b = Unit.FLAGS_TABLE[this.activeUnit.rank];
							int i1 = 28 + randomRange(0, 3);
							if (b == 1) {
								i1 += 4;
							}

							SoundPlayer.play(i1, 1);
						} else {
							b = soundIdsA[this.activeUnit.kind];
							if (b >= 0) {
								SoundPlayer.play(soundIdsA[this.activeUnit.kind], 1);
							}
						}
					}
				} else {
					if (SlotGame.soundOn) {
						byte b;
						if ((b = soundIdsA[this.activeUnit.kind]) >= 0) {
							SoundPlayer.play(soundIdsA[this.activeUnit.kind], 1);
						}
					}

					this.entities.handleUnits(this.activeUnit, this.displayUnits);
				}
				break;
			case 13: {
				// Action 13 steps back to the nearest earlier living friendly unit in
				// displayUnits; if there is none, nothing changes.
				int i1 = -1;
				int length2 = this.activeIndex;

				while (--length2 >= 0) {
					if (this.displayUnits[length2].friendly && this.displayUnits[length2].durability > 0) {
						i1 = length2;
						break;
					}
				}

				if (i1 >= 0) {
					this.activeUnit = this.displayUnits[i1];
					// The unit goes through swapTile with -1, gets animation 2 and loses its
					// selected flag, and activeIndex moves back to it.
					this.swapTile(this.activeUnit, -1);
					this.activeIndex = (byte) i1;
					this.activeUnit.setAnimation(2);
					this.activeUnit.selected = false;
					this.canEndTurn = false;

					// canEndTurn ends up true only if a living friendly unit comes before it, so
					// going back to index 0 always leaves it false.
					for (int i17 = 0; i17 < i1; i17++) {
						if (this.displayUnits[i17].friendly && this.displayUnits[i17].durability > 0) {
							this.canEndTurn = true;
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
	 * Adds keyMask(i1, i2) to cursorIndex only when none of its bits are set, so repeated calls
	 * don't add it twice. For a single-bit mask this is the same as setting the bit.
	 */
	public final void setFlag(int i1, int i2) {
		i1 = keyMask(i1, i2);
		if ((this.cursorIndex & i1) <= 0) {
			this.cursorIndex += i1;
		}

	}

	/**
	 * Subtracts the mask only when some of its bits are set, the reverse of setFlag, so clearing a
	 * flag that isn't set leaves cursorIndex unchanged.
	 */
	public final void clearFlag(int i1, int i2) {
		i1 = keyMask(i1, i2);
		if ((this.cursorIndex & i1) > 0) {
			this.cursorIndex -= i1;
		}

	}
}
