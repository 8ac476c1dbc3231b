/*
 * Drives one skill's visual effect and reads skill stats from record tables. startSkill loads the
 * active record, sizes an array of Sprite objects by skill type, and layoutEffects gives each
 * sprite a start position, speed and release delay. Each frame, update counts down per-effect
 * timers, moves or steers the released effects and nulls finished ones; when effectCount reaches
 * zero the instance turns inactive and drops its arrays, so render stops drawing. The static
 * loadRecord opens each of four tables on first use and shares them across instances. applyBonus
 * and the load*Stats methods turn records into level-scaled power, trigger and passive values.
 */
package unnamed;

public final class SkillEffect {
	/**
	 * Indexed by field 11 of an active record to build the paths "<name>.sprite" and "<name>.png";
	 * the index must fall in 0..36.
	 */
	public static String[] skillNames = {
		"/skill_01", "/skill_02", "/skill_03", "/skill_04", "/skill_05", "/skill_06", "/skill_07", "/skill_08", "/skill_09", "/skill_10",
		"/skill_11", "/skill_12", "/skill_13", "/skill_14", "/skill_15", "/skill_16", "/skill_17", "/skill_18", "/skill_19", "/skill_20",
		"/skill_21", "/skill_22", "/skill_23", "/skill_24", "/skill_25", "/skill_26", "/skill_27", "/skill_28", "/skill_29", "/skill_30",
		"/skill_31", "/skill_32", "/skill_33", "/skill_34", "/skill_35", "/skill_36", "/skill_37"
	};

	/**
	 * Picked by a 1-based scale code: code 1 divides a per-level bonus by 1 and code 2 by 10. For
	 * example, a bonus of 15 at level 3 with code 2 gives 15*2/10 = 3.
	 */
	private static short[] levelScaleDivisors = {1,10};
	public static Database skillDb;
	private static Database activeDb, triggerDb, passiveDb;
	public int power;
	public int effectType;
	public int secondaryPower;
	public int skillType;
	public short addedAttack, addedDefense, addedCritical, addedFreeze;
	public int triggerChance;
	/**
	 * Rows of [stat, percent flag, signed amount]; each call to loadTriggerStats or
	 * loadPassiveStats replaces the whole array.
	 */
	public short[][] statEffects;
	public int totalFrames, framesLeft, auraAction;
	private GameWorld world;
	public RouteActor origin;
	public Overlay sprite;
	public boolean active;
	public byte startedSkillId;
	public Sprite[] effects;
	private Sprite[] trailEffects;
	/**
	 * Live effect count: startSkill sets it, and update lowers it each time it nulls an effect
	 * slot. The array length does not change, so this count, not the length, decides when the
	 * skill ends.
	 */
	private byte effectCount;
	/**
	 * Per-effect release countdown: while it is nonzero the effect waits (type 19 still drifts),
	 * and at zero it becomes visible and starts moving.
	 */
	private short[] timers;
	/**
	 * While positive, no per-effect timer counts down, so it delays the whole group.
	 */
	private int delayTimer;
	private short[] angles, tailAngles;
	/**
	 * elapsed is a shared frame counter that ends types 18 and 25; radius is the ring or orbit
	 * radius.
	 */
	private short elapsed, radius;
	/**
	 * Tail radius of each type 18 effect, growing by 15 each frame from 5.
	 */
	private short[] radii;
	/**
	 * Type 23 only: set to 1 once a beam has reached its target and switched to action 2, so
	 * removal waits for that animation.
	 */
	private short[] fadeFlags;

	// Constructor: world ref and owner actor. Parked skill until startSkill().
	public SkillEffect(GameWorld world, RouteActor origin) {
		// active stays false here, so update and render return at once until startSkill runs.
		this.world = world;
		this.origin = origin;
	}

	// Activation: load active stats + sprite, then spawn entity set per skill type. Long switch is the whole effect catalog.
	public final void startSkill(int skillId) {
		active = true;
		// The skill id is also stored as startedSkillId.
		startedSkillId = (byte)skillId;
		// Level 0 fails the level > 1 checks, so only base power and secondary power are loaded.
		loadActiveStats(skillId, 0);
		String[] record = loadRecord(1, skillId);
		skillType = Integer.parseInt(record[10]);
		Integer.parseInt(record[2]);
		int spriteIndex = Integer.parseInt(record[11]);
		// A type not listed keeps the previous effectCount (0 on a new instance), which gives
		// empty arrays; update then sees a count of 0 and deactivates on its first call.
		switch(skillType) {
			case 17:
			case 22:
			case 24:
			case 25:
			case 28:
				effectCount = 1;
				break;
			case 18:
				effectCount = 18;
				break;
			case 19:
				effectCount = 4;
				break;
			case 20:
				effectCount = 6;
				break;
			case 21:
				effectCount = 96;
				break;
			case 23:
				effectCount = 3;
				break;
			case 26:
			case 27:
				effectCount = 4;
				break;
			case 29:
				effectCount = 8;
				break;
		}

		this.effects = new Sprite[this.effectCount];
		this.timers = new short[this.effectCount];

		// Each effect loads its own sprite at frame 0 and hidden; update shows it when its timer
		// reaches zero, and type 20 shows it during layout.
		for(int i = 0; i < this.effects.length; ++i) {
			this.effects[i] = new Sprite(this.world);
			this.effects[i].sprite = Draw.loadSprite(skillNames[spriteIndex] + ".sprite", skillNames[spriteIndex] + ".png");
			this.effects[i].setAction(0);
			this.effects[i].sprite.setFrame(0);
			this.effects[i].sprite.visible = false;
		}

		// Must run after the arrays exist, because every layout case indexes effects and timers.
		this.layoutEffects(skillType);
	}

	// Seeds per-effect span offsets/velocities/angles based on skill type. This is where projectiles, spins, rains, etc. get their shapes.
	private void layoutEffects(int skillType) {
		int i;
		int dy;
		int dx;
		int x;
		int y;
		switch(skillType) {
			case 17:
			case 24:
				// Center/self burst: pin the effect at the actor.
				this.effects[0].setPosition(this.origin.x, this.origin.y);
				this.effects[0].speedX = 0;
				this.effects[0].speedY = 0;
				break;
			case 18:
				// Spiral/halo: angle ring that rotates outward with timed spawn stagger.
				this.angles = new short[this.effectCount];
				this.tailAngles = new short[this.effectCount];
				this.radius = 5;
				this.radii = new short[this.effectCount];

				for(i = 0; i < this.effects.length; ++i) {
					// i/6*3 gives timer 0 for effects 0-5, 3 for 6-11 and 6 for 12-17: three rings
					// of six, released three frames apart.
					this.timers[i] = (byte)(i / 6 * 3);
					this.effects[i].setPosition(this.origin.x + 64, this.origin.y - 64);
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
					// 360/(18/3) = 60, so each ring holds angles 0, 60 … 300, with tail angles 90,
					// 30, -30 … -210.
					this.angles[i] = (short)(i % 6 * (360 / (this.effectCount / 3)));
					this.tailAngles[i] = (short)(90 - this.angles[i]);
					this.radii[i] = 5;
				}
				break;
			case 19:
				// Homing descent: drop from above and steer toward the player.
				this.delayTimer = 20;

				for(i = 0; i < this.effects.length; ++i) {
					// Timers are 15, 30, 45 and 60, and nothing counts down until delayTimer has
					// run out. Effects 0 and 1 start 38 px left of the caster and 2 and 3 start 38
					// px right. Effects 0 and 2 drift left and 1 and 3 drift right.
					this.timers[i] = (byte)((i + 1) * 15);
					this.effects[i].targetY = (short)(this.origin.y - 45 - 45);
					if(i < 2) {
						this.effects[i].setPosition(this.origin.x - 38, this.origin.y - 45);
					} else {
						this.effects[i].setPosition(this.origin.x + 38, this.origin.y - 45);
					}

					this.effects[i].speedX = (byte)(i != 0 && i != 2 ? 5 : -5);
					this.effects[i].speedY = -15;
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
				}
				break;
			case 20:
				// A row of effects above the actor that fall downward.
				for(i = 0; i < this.effects.length; ++i) {
					this.timers[i] = 10;
					// Centres the row on the caster with 60 px spacing: for 6 effects the x
					// offsets are -180, -120 … +120.
					this.effects[i].setPosition(this.origin.x - this.effectCount * 60 / 2 + i * 60, this.origin.y - 80);
					this.effects[i].speedX = 0;
					this.effects[i].speedY = 10;
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
					this.effects[i].sprite.visible = true;
				}
				break;
			case 21:
				// Random-strike cloud: sample on-screen positions until the actor accepts them.
				for(i = 0; i < this.effects.length; ++i) {
					// i/3*3 releases the strikes in groups of three, three frames apart, so the
					// last group of the 96 waits 93 frames.
					this.timers[i] = (short)(i / 3 * 3);
					// Samples inside the visible screen with a margin. The cast requires the
					// caster to be a GameState. The loop keeps sampling until canPlaceAt accepts a
					// 48x48 box and does not end if every point is rejected.
					x = GameUtil.randomRange(GameWorld.tileMap.getScrollX() + 5, GameWorld.tileMap.scrollX + GameConfig.screenWidth - 10);
					y = GameUtil.randomRange(GameWorld.tileMap.getScrollY() + 5, GameWorld.tileMap.scrollY + GameConfig.screenHeight - 10);

					while(!((GameState)this.origin).canPlaceAt(x, y, 48, 48)) {
						x = GameUtil.randomRange(GameWorld.tileMap.getScrollX() + 5, GameWorld.tileMap.scrollX + GameConfig.screenWidth - 10);
						y = GameUtil.randomRange(GameWorld.tileMap.getScrollY() + 5, GameWorld.tileMap.scrollY + GameConfig.screenHeight - 10);
					}

					this.effects[i].setPosition(x, y);
					this.effects[i].speedX = 0;
					this.effects[i].speedY = 0;
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
				}
				break;
			case 22:
				// Single effect placed on the player.
				this.effects[0].setPosition(GameWorld.player.x, GameWorld.player.y);
				this.effects[0].persistent = true;
				this.effects[0].speedX = 0;
				this.effects[0].speedY = 0;
				break;
			case 23:
				// Beam column from the sky tracked to the player.
				this.trailEffects = new Sprite[this.effectCount];
				this.fadeFlags = new short[this.effectCount];

				for(i = 0; i < this.trailEffects.length; ++i) {
					this.trailEffects[i] = new Sprite(this.world);
					this.trailEffects[i].sprite = Draw.cloneSprite(this.effects[0].sprite);
					this.trailEffects[i].setAction(0);
					this.trailEffects[i].sprite.visible = false;
				}

				for(i = 0; i < this.effects.length; ++i) {
					// Timers 3, 13 and 23; the start position is only set in update, at the frame
					// each timer reaches zero.
					this.timers[i] = (byte)(3 + i * 10);
					this.effects[i].speedX = 0;
					this.effects[i].speedY = 16;
					this.effects[i].setAction(1);
					this.fadeFlags[i] = 0;
				}
				break;
			case 25:
				// Orbits the caster, rotating 9 degrees per frame.
				this.angles = new short[this.effectCount];
				this.radius = 50;
				dx = 0;
				dy = 0;
				// angles[0] is still 0 from array creation, so the effect starts where update's
				// orbit formula puts angle 0.
				dx = GameUtil.cos(1000 * this.angles[0] / 360) * this.radius / 1000;
				dy = -GameUtil.sin(1000 * this.angles[0] / 360) * this.radius / 1000;
				this.effects[0].setPosition(this.origin.x + dx, this.origin.y + dy);
				this.effects[0].speedX = 0;
				this.effects[0].speedY = 0;
				break;
			case 26:
				// Directed volley along the caster's facing vector.
				dx = 0;
				dy = 0;
				// Directions 0 and 1 step along y by -20 and +20, and 2 and 3 step along x by -33
				// and +33. Any other value leaves both at 0 and stacks every effect on the caster.
				switch(this.origin.direction) {
					case 0:
						dy = -20;
						break;
					case 1:
						dy = 20;
						break;
					case 2:
						dx = -33;
						break;
					case 3:
						dx = 33;
						break;
				}

				for(i = 0; i < this.effects.length; ++i) {
					// Effect i sits (i+1) steps out; for direction 3 the x offsets are 33, 66, 99
					// and 132, with timers 0, 3, 6 and 9.
					this.timers[i] = (byte)(i * 3);
					this.effects[i].setPosition(this.origin.x + (i + 1) * dx, this.origin.y + (i + 1) * dy);
					this.effects[i].speedX = 0;
					this.effects[i].speedY = 0;
				}
				break;
			case 27:
				// Four effects around the caster, 25 pixels to each side.
				dx = 0;

				for(i = 0; i < this.effects.length; ++i) {
					// The (x, dy) pairs are (1,0), (-1,0), (0,1) and (0,-1) for i = 0 to 3.
					x = i < 2?(i % 2 == 0?1:-1):0;
					dy = i >= 2?(i % 2 == 0?1:-1):0;
					this.effects[i].setPosition(this.origin.x + x * 25, this.origin.y + dy * 25);
					this.effects[i].speedX = 0;
					this.effects[i].speedY = 0;
				}
				break;
			case 28:
				// Aimed from the caster at the player's position, distance rounded away from zero to a multiple of 5.
				this.delayTimer = 10;

				for(i = 0; i < this.effects.length; ++i) {
					this.timers[i] = (byte)((i + 1) * 15);
					this.effects[i].setPosition(this.origin.x + 12, this.origin.y - 16);
					this.effects[i].targetX = GameWorld.player.x;
					this.effects[i].targetY = (short)(GameWorld.player.y - GameWorld.player.height);
					dx = this.effects[i].targetX - this.effects[i].x;
					dy = this.effects[i].targetY - this.effects[i].y;
					// Worked example: dx = 12 has remainder 2, so 12 + 3 = 15, and dx = -12 gives
					// -12 - 3 = -15. The speed is then 15/10 = 1 or -1, so the shot moves about a
					// tenth of the distance per frame.
					if(dx % 5 != 0) {
						if(dx < 0) {
							dx -= 5 + dx % 5;
						} else {
							dx += 5 - dx % 5;
						}
					}

					if(dy % 5 != 0) {
						if(dy < 0) {
							dy -= 5 + dy % 5;
						} else {
							dy += 5 - dy % 5;
						}
					}

					this.effects[i].speedX = (byte)(dx / 10);
					this.effects[i].speedY = (byte)(dy / 10);
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
				}
				break;
			case 29:
				// Eight projectiles fanning out in all directions.
				short[][] positions = {
					{(short)(this.origin.x + 32), (short)(this.origin.y - 8)}, {(short)(this.origin.x + 12), (short)(this.origin.y - 8)},
					{(short)(this.origin.x + 8), (short)(this.origin.y - 12)}, {(short)(this.origin.x + 8), (short)(this.origin.y - 24)},
					{(short)(this.origin.x + 12), (short)(this.origin.y - 28)}, {(short)(this.origin.x + 32), (short)(this.origin.y - 28)},
					{(short)(this.origin.x + 36), (short)(this.origin.y - 24)}, {(short)(this.origin.x + 36), (short)(this.origin.y - 12)}
				};
				// All eight start at the same point, 24 px right of and 40 px above the caster.
				// Timers 1 to 8 release them one frame apart, each with its own velocity pair.
				byte[][] velocities = {{12, 18}, {-12, 18}, {-18, 12}, {-18, -12}, {-12, -18}, {12, -18}, {18, -12}, {18, 12}};

				for(i = 0; i < this.effects.length; ++i) {
					this.timers[i] = (byte)(i + 1);
					this.effects[i].setPosition((short)(this.origin.x + 24), (short)(this.origin.y - 40));
					this.effects[i].speedX = velocities[i][0];
					this.effects[i].speedY = velocities[i][1];
					this.effects[i].persistent = true;
					this.effects[i].lifetime = 2000;
				}
		}
	}

	// Per-frame integrator. Most branches differ by skill type: linear move, spin, homing steer, sky-tracked column.
	public final void update() {
		int dx;
		int dy;
		int absDx;
		int absDy;
		int x;
		int y;
		int tailX;
		int tailY;
		if(!this.active) {
			return;
		}
		// Decremented before the loop; per-effect timers only tick once this reaches 0.
		if(this.delayTimer > 0) {
			--this.delayTimer;
		}

		// Shakes the screen on every frame while one of these three types is active.
		if(this.skillType == 17 || this.skillType == 21 || this.skillType == 23) {
			GameWorld.setShake(2, 1, 1);
		}

		for(int i = 0; i < this.effects.length; ++i) {
			// Removed effects leave null slots, which are skipped from then on.
			if(this.effects[i] != null) {
				// The sprite's own update runs every frame, even while its release timer is still
				// counting.
				this.effects[i].update();
				if(this.timers[i] == 0) {
					this.effects[i].sprite.visible = true;
					this.effects[i].x += this.effects[i].speedX;
					this.effects[i].y += this.effects[i].speedY;
					if(this.skillType != 18 && this.skillType != 25) {
						if(this.skillType == 19) {
							// Speed is a quarter of the remaining distance but at least 4 per
							// axis, unless the gap is smaller. For dx = 10, 10/4 = 2 is raised to
							// 4; for dx = -2 it becomes -2 and lands exactly. The effect is
							// removed within 3 px of the target or on collision.
							dx = this.effects[i].targetX - this.effects[i].x;
							dy = this.effects[i].targetY - this.effects[i].y;
							this.effects[i].speedX = (byte)(dx / 4);
							this.effects[i].speedY = (byte)(dy / 4);
							absDx = Math.abs(dx);
							absDy = Math.abs(dy);
							if(Math.abs(this.effects[i].speedX) < 4 && absDx != 0) {
								this.effects[i].speedX = (byte)(Math.min(4, absDx) * dx / absDx);
							}

							if(Math.abs(this.effects[i].speedY) < 4 && absDy != 0) {
								this.effects[i].speedY = (byte)(Math.min(4, absDy) * dy / absDy);
							}

							if(Math.abs(dx) <= 3 && Math.abs(dy) <= 3 || this.effects[i].collided) {
								this.effects[i].sprite = null;
								this.effects[i] = null;
								--this.effectCount;
							}
						} else if(this.skillType == 23) {
							// Triggers once the beam is within 8 px above its target, or past it.
							if(this.effects[i].targetY - this.effects[i].y < 8) {
								this.effects[i].speedY = 0;
								this.effects[i].setAction(2);
								this.fadeFlags[i] = 1;
							}
						} else if(this.skillType == 28) {
							dx = this.effects[i].targetX - this.effects[i].x;
							dy = this.effects[i].targetY - this.effects[i].y;
							if(Math.abs(dx) <= 4 && Math.abs(dy) <= 4 || this.effects[i].collided) {
								this.effects[i].sprite = null;
								this.effects[i] = null;
								--this.effectCount;
							}
						} else if(this.skillType == 29 && (GameWorld.isOffScreen(this.effects[i]) || this.effects[i].collided)) {
							this.effects[i].sprite = null;
							this.effects[i] = null;
							--this.effectCount;
						}
					} else {
						// Wraps once into 1..360: 369 becomes 9 and -30 becomes 330, while 0
						// becomes 360.
						if(angles[i] > 0) {
							if(angles[i] >= 360) {
								angles[i] -= 360;
							}
						} else if(angles[i] <= 0) {
							angles[i] += 360;
						}

						dx = 0;
						dy = 0;
						x = GameUtil.cos(1000 * angles[i] / 360) * radius / 1000;
						y = -GameUtil.sin(1000 * angles[i] / 360) * radius / 1000;
						// Type 25 has one effect, so only angles[0] advances; at 9 degrees a frame
						// one full turn takes 40 frames.
						if(this.skillType == 25) {
							this.effects[i].setPosition(this.origin.x + x, this.origin.y + y);
							angles[0] += 9;
						} else if(this.skillType == 18) {
							tailX = 0;
							tailY = 0;
							// The tail offset uses negated sin and cos of the tail angle. That
							// angle drops 4 degrees per frame while the tail radius grows 15 per
							// frame, so after n frames it is 5 + 15n. The fixed +32/-40 shifts the
							// ring's centre from the caster.
							tailX = -GameUtil.sin(1000 * tailAngles[i] / 360) * radii[i] / 1000;
							tailY = -GameUtil.cos(1000 * tailAngles[i] / 360) * radii[i] / 1000;
							this.effects[i].setPosition(this.origin.x + x + tailX + 32, this.origin.y + y + tailY - 40);
							tailAngles[i] -= 4;
							radii[i] += 15;
						}
					}
				} else {
					if(this.delayTimer <= 0) {
						--this.timers[i];
					}

					// Before release, a homing effect drifts with its start speed once delayTimer
					// drops below 5. Its y moves from 45 to 90 above the caster in three steps of
					// -15, so it meets targetY exactly and stops.
					if(this.skillType == 19) {
						if(this.delayTimer < 5) {
							this.effects[i].sprite.visible = true;
							this.effects[i].x += this.effects[i].speedX;
							this.effects[i].y += this.effects[i].speedY;
							if(this.effects[i].targetY == this.effects[i].y) {
								this.effects[i].speedX = 0;
								this.effects[i].speedY = 0;
							}
						}

						// Checked after the decrement: a timer starting at 30 aims at the player's
						// current position when it reaches 15 and again at 0.
						if(this.timers[i] % 15 == 0 && this.delayTimer <= 0) {
							this.effects[i].targetX = GameWorld.player.x;
							this.effects[i].targetY = GameWorld.player.y;
						}
					} else if(this.skillType == 23 && this.timers[i] == 0) {
						this.effects[i].targetY = GameWorld.player.y;
						this.effects[i].setPosition(GameWorld.player.x, GameWorld.tileMap.scrollY - 10);
						this.trailEffects[i].setPosition(GameWorld.player.x, GameWorld.player.y);
						this.trailEffects[i].sprite.visible = true;
					}
				}

				// elapsed rises by 2 only while handling effect 0, so once per frame. At the 23rd
				// frame it reaches 46, and every remaining ring effect is removed in that same
				// pass.
				if(this.skillType == 18) {
					if(i == 0) {
						elapsed += 2;
					}

					if(elapsed > 45) {
						this.effects[i].sprite = null;
						this.effects[i] = null;
						--this.effectCount;
					}
				} else if(this.skillType == 25) {
					// Incremented per live effect; with the single orbit effect it is removed on
					// the 91st frame.
					++this.elapsed;
					if(this.elapsed > 90) {
						this.effects[i].sprite = null;
						this.effects[i] = null;
						--this.effectCount;
					}
				} else if(this.skillType == 19) {
					// Homing effects are removed above.
				} else if(this.skillType == 20) {
					// Removed once it falls 10 px below the bottom of the screen.
					if(this.effects[i].y > GameWorld.tileMap.getScrollY() + GameConfig.screenHeight + 10) {
						this.effects[i].sprite = null;
						this.effects[i] = null;
						--this.effectCount;
					}
				} else if(this.skillType == 23) {
					if(this.fadeFlags[i] == 1 && this.effects[i].sprite.isFinished()) {
						this.effects[i].sprite = null;
						this.effects[i] = null;
						this.trailEffects[i] = null;
						--this.effectCount;
					}
				} else if(this.skillType != 28 && this.skillType != 29 && this.effects[i].sprite.isFinished()) {
					this.effects[i].sprite = null;
					this.effects[i] = null;
					--this.effectCount;
				}
			}
		}

		// Deactivating here also makes render return early, and startSkill must be called again to
		// reuse the instance.
		if(this.effectCount <= 0) {
			this.active = false;
			this.trailEffects = null;
			this.effects = null;
		}
	}

	// Draws the live effects relative to the camera, then draws and updates any trail effects.
	public final void render() {
		if(!this.active) {
			return;
		}
		// Converts map positions to screen positions by subtracting the current scroll.
		for(int i = 0; this.effects != null && i < this.effects.length; ++i) {
			if(this.effects[i] != null) {
				this.effects[i].draw(this.effects[i].x - GameWorld.tileMap.getScrollX(), this.effects[i].y - GameWorld.tileMap.getScrollY());
			}
		}

		if(this.trailEffects != null) {
			for(int i = 0; i < this.trailEffects.length; ++i) {
				if(this.trailEffects[i] != null) {
					this.trailEffects[i].draw(this.trailEffects[i].x - GameWorld.tileMap.getScrollX(), this.trailEffects[i].y - GameWorld.tileMap.getScrollY());
					// Trail sprites are animated here, not in update.
					this.trailEffects[i].update();
				}
			}
		}
	}

	// Looks up a record by id in one of the skill tables, loading the table on first use.
	public static String[] loadRecord(int table, int id) {
		String[] record = null;

		// Ids are looked up as decimal strings; tables 1 and 4 share active.db, and any other
		// table number returns null.
		switch(table) {
			case 0:
				if(skillDb == null) {
					skillDb = GameUtil.loadDatabase("/gamedb/skill.db");
				}

				record = GameUtil.getRecord(skillDb, "" + id);
				break;
			case 1:
			case 4:
				if(activeDb == null) {
					activeDb = GameUtil.loadDatabase("/gamedb/active.db");
				}

				record = GameUtil.getRecord(activeDb, "" + id);
				break;
			case 2:
				if(triggerDb == null) {
					triggerDb = GameUtil.loadDatabase("/gamedb/trigger.db");
				}

				record = GameUtil.getRecord(triggerDb, "" + id);
				break;
			case 3:
				if(passiveDb == null) {
					passiveDb = GameUtil.loadDatabase("/gamedb/passive.db");
				}

				record = GameUtil.getRecord(passiveDb, "" + id);
		}

		return record;
	}

	// Loads stats for a skill slot by its kind: active (1, 4), trigger (2) or passive (3).
	public final void applyBonus(SkillData skill) {
		String[] record;
		int skillId;
		byte grade;
		// stackLimit picks the record table, quality is the record id and grade is the level used
		// for scaling.
		switch(skill.stackLimit) {
			case 1:
			case 4:
				skillId = skill.quality;
				grade = skill.grade;
				record = loadRecord(1, skillId);
				this.loadActiveStats(skillId, grade);
				// maxValue is field 9 of the active record times 12; sprite and type also come
				// from this record.
				skill.maxValue = Integer.parseInt(record[9]) * 12;
				this.skillType = Integer.parseInt(record[10]);
				int spriteIndex = Integer.parseInt(record[11]);
				this.sprite = Draw.loadSprite(skillNames[spriteIndex] + ".sprite", skillNames[spriteIndex] + ".png");
				break;
			case 2:
				skillId = skill.quality;
				grade = skill.grade;
				record = loadRecord(2, skillId);
				this.loadTriggerStats(skillId, grade);
				// For example, field 10 = 5 gives 60. When effectType is 10, field 9 = 20 at grade
				// 3 with field 8 = 2 adds 20*2/10 = 4, giving 64.
				this.totalFrames = Integer.parseInt(record[10]) * 12;
				// effectType here is whatever loadTriggerStats just read from the trigger record.
				if(this.effectType == 10) {
					this.totalFrames += Integer.parseInt(record[9]) * (grade - 1) / (Integer.parseInt(record[8]) == 2?10:1);
				}

				skill.maxValue = Integer.parseInt(record[11]) * 12;
				this.skillType = Integer.parseInt(record[12]);
				this.auraAction = Integer.parseInt(record[13]);
				break;
			case 3:
				skillId = skill.quality;
				grade = skill.grade;
				record = loadRecord(3, skillId);
				int amount = Integer.parseInt(record[4]);
				// Same scaling as loadPassiveStats, but the result goes into one GameState bonus.
				// Each call overwrites that bonus, and an effect type not listed changes none of
				// them.
				if(grade > 1) {
					amount += Integer.parseInt(record[6]) * (grade - 1) / levelScaleDivisors[Integer.parseInt(record[5]) - 1];
				}

				this.effectType = Integer.parseInt(record[2]);
				switch(this.effectType) {
					case 1:
						GameState.attackBonus = (short)amount;
						break;
					case 2:
						GameState.defenseBonus = (short)amount;
						break;
					case 3:
						GameState.hpBonus = (short)amount;
						break;
					case 4:
						GameState.mpBonus = (short)amount;
						break;
					case 8:
						GameState.critBonus = (short)amount;
						break;
					case 9:
						GameState.speedBonus = (short)amount;
				}

				this.skillType = Integer.parseInt(record[7]);
				// Stats are recomputed only if a player exists; otherwise the new bonus is simply
				// stored.
				if(GameWorld.player != null) {
					GameWorld.player.recalculate();
					GameWorld.player.refresh();
				}
		}

	}

	// Reads power and secondary power from active.db, both scaled by level.
	public final void loadActiveStats(int id, int level) {
		String[] record = loadRecord(1, id);
		this.power = Integer.parseInt(record[3]);
		// For example, base 100 with step 10 at level 4 gives 100 + 10*3 = 130; levels 0 and 1
		// keep the base.
		if(level > 1) {
			this.power += Integer.parseInt(record[4]) * (level - 1);
		}

		this.effectType = Integer.parseInt(record[5]);
		// With effectType 0, secondaryPower keeps whatever an earlier call left in it.
		if(this.effectType != 0) {
			this.secondaryPower = Integer.parseInt(record[6]);
			int scale = Integer.parseInt(record[7]);
			// scale must be 1 or 2 to index the divisor table; 0 skips the bonus.
			if(level > 1 && scale > 0) {
				this.secondaryPower += Integer.parseInt(record[8]) * (level - 1) / levelScaleDivisors[scale - 1];
			}
		}

	}

	// Reads trigger.db stats and the per-entry effect data, scaled by level.
	public final void loadTriggerStats(int id, int level) {
		String[] record = loadRecord(2, id);
		this.triggerChance = Integer.parseInt(record[2]);
		this.effectType = Integer.parseInt(record[7]);
		// The trigger chance grows with level only when effectType is 7, using the same field 8
		// divisor rule as applyBonus.
		if(level > 1 && this.effectType == 7) {
			this.triggerChance += Integer.parseInt(record[9]) * (level - 1) / (Integer.parseInt(record[8]) == 2?10:1);
		}

		// Fields 3 to 6 are comma-separated lists read in parallel by index.
		String[] stats = GameUtil.split(record[3], ',');
		String[] types = GameUtil.split(record[4], ',');
		String[] percentFlags = GameUtil.split(record[5], ',');
		String[] amounts = GameUtil.split(record[6], ',');
		// One row per entry: [stat, percent flag, amount]; the types, percentFlags and amounts lists
		// must be at least as long as the stats list.
		this.statEffects = new short[stats.length][3];

		for(int i = 0; i < this.statEffects.length; ++i) {
			this.statEffects[i][0] = Short.parseShort(stats[i]);
			this.statEffects[i][1] = Short.parseShort(percentFlags[i]);
			this.statEffects[i][2] = Short.parseShort(amounts[i]);
			// Only entries whose stat matches effectType gain the per-level bonus.
			if(level > 1 && this.statEffects[i][0] == this.effectType) {
				// The compound assignment narrows the int result back to short.
				this.statEffects[i][2] += Integer.parseInt(record[9]) * (level - 1) / (Integer.parseInt(record[8]) == 2?10:1);
			}

			// A positive type flips the amount's sign, e.g. 20 becomes -20.
			if(Integer.parseInt(types[i]) > 0) {
				this.statEffects[i][2] = (short)(-this.statEffects[i][2]);
			}
		}

	}

	// Reads passive.db into a single effect entry, scaled by level.
	public final void loadPassiveStats(int id, int level) {
		String[] record = loadRecord(3, id);
		int amount = Integer.parseInt(record[4]);
		if(level > 1) {
			// record[5] must be 1 or 2 to pick a divisor.
			amount += Integer.parseInt(record[6]) * (level - 1) / levelScaleDivisors[Integer.parseInt(record[5]) - 1];
		}

		// Replaces any previous statEffects with this one row.
		this.statEffects = new short[1][3];
		this.statEffects[0][0] = (short)Integer.parseInt(record[2]);
		this.statEffects[0][1] = (short)Integer.parseInt(record[3]);
		this.statEffects[0][2] = (short)amount;
	}
}
