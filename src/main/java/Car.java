/**
 * Holds the state of one car on the track, and also the shared static state and menu screens that
 * the race loop drives through this class. Per frame, update (for cars whose state uses 0 and 3 to
 * 11) or updateAi (for traffic cars using states 1 to 5) chooses a velocity and lateral target,
 * then hands off to ActorAi physics and track updates. moveOnTrack turns forward motion into
 * segment progress and handles leaving a track through a junction. That junction step can reload
 * sections, mirror track data and drag the ghost car and first enemy along. draw and drawCar pick
 * a sprite frame from steerAngle, which updateSteering sets, and layer body, wheel, exhaust and
 * smoke sprites. Many GameState statics and this class's own statics (steerGoal, soundTimer,
 * engineNoise, boostTimer) are shared by every car, so call order within a frame matters.
 */
final class Car {

	/**
	 * Chooses branches in shared code. Kind 0 is the only kind that moves GameState.totalDistance,
	 * curveSum and slopeSum, shakes the camera and charges cash in applyCommand. Kinds 1, 2 and 3
	 * get their own rules in applyCommand, updateAi and findNearest.
	 */
	byte kind;

	boolean active;

	/**
	 * State-machine value read differently by the two per-frame methods. update handles 0 and 3 to
	 * 11, while updateAi handles 1 to 5. findNearest skips kind 1 cars whose value is 3, 8 or 9.
	 */
	byte state;

	short carId;

	short spanY;

	int displayY;

	boolean nearCamera;

	/**
	 * Wheel overlay frame used by drawCar. A value of -1 draws no wheels, and nextEffectFrame
	 * yields -1 to 2. checkBoost sets 4, which drawWheelSprite ignores.
	 */
	byte wheelState = -1;

	/**
	 * Index of the next route checkpoint this car must reach. updateRank advances it when the car
	 * stands on that checkpoint's track and lane. A value equal to the route's node count means
	 * the route is done.
	 */
	byte checkpointIndex;

	int recordDist;

	int laneLock;

	Car leader = null;

	int lastCheck = -1;

	/**
	 * One-based place of this car, rebuilt from 1 on every updateRank call by counting the player
	 * and every other enemy judged ahead.
	 */
	int rank = 1;

	/**
	 * Lane slot chosen by gripAt during respawn. Its parity also nudges the spawn lateral offset
	 * by one unit.
	 */
	int laneSlot = 1;

	boolean pendingReset = false;

	/**
	 * Per-car table with 31 entries, as allocated by copyFrom. Entries 7 plus and minus steerAngle
	 * give the left and right lateral extents, 4 to 10 for steerAngle -3 to 3. Entry 11 is a
	 * length compared with trackDistance, 12 and 13 are flash colours, and 14 divides incoming
	 * damage. Entries 16 to 18 are scaled by tyre upgrades.
	 */
	short[] stats;

	byte tireType;

	int gripA;

	int gripB;

	/**
	 * Five levels rescaled by upgradeDrive. Entry 0 is lowered by the upgrade percent while
	 * entries 1 to 4 are raised by it.
	 */
	int[] upgradeLevels;

	short[] wheelValues;

	int mode;

	int velocity;

	int peakVelocity;

	int targetVelocity;

	int pitPenalty;

	int finishTime;

	int lapBonus;

	int steerSpeed;

	int steerAngle;

	int steerLimit;

	boolean drifting;

	int steerBias;

	/**
	 * Shared by all cars. A value of -999 means no pending goal, and otherwise updateSteering
	 * walks it one step per call toward the car's steerAngle.
	 */
	static int steerGoal;

	static boolean steerLocked;

	int trackId;

	int startTrack;

	int facing;

	int exitFacing;

	boolean reversed;

	boolean finished;

	int nextSection;

	int tickRate;

	int turnCount;

	int gridX;

	int gridY;

	int wallHits;

	int slipFlag;

	int slipAmount;

	int pitCount;

	int slideRate;

	int headingOffset;

	int odometerA;

	int odometerB;

	int odometerC;

	/**
	 * Segment index on trackId. Values from 0 to trackLength-1 lie on the road itself, while
	 * values outside that range put the car in the junction area at either end, which several
	 * methods treat separately.
	 */
	int trackPos;

	/**
	 * Segment index from the previous step. advanceDistance and moveOnTrack compare it with
	 * trackPos to detect a segment change.
	 */
	int prevTrackPos;

	/**
	 * Acts as a lateral position across the road, not a forward speed. It is clamped against plus
	 * and minus GameState.roadHalfWidth and held within -1024 to 1024 by update. Forward motion is
	 * kept in velocity.
	 */
	int speed;

	int prevSpeed;

	/**
	 * Position inside the current segment, from 0 to 1023. moveOnTrack carries overflow into
	 * trackPos in steps of 1024.
	 */
	int subPos;

	int baseAngle;

	int trackRow;

	int lane;

	int trackCross;

	int trackCol;

	/**
	 * Set to 1 the first time a wreck applies spinOffset in applyCommand, so later wrecks keep the
	 * same spin. While nonzero it also blocks smoke drawing in draw.
	 */
	int launched;

	int startDelay;

	int bonusTime;

	int rampTime;

	int drawX;

	int drawY;

	int drawZ;

	int bumpCount;

	int restSpeed;

	int spinOffset;

	boolean wrongWay;

	boolean inPit = false;

	/**
	 * Set by updateOrientation. It is 0 when the car is inside the road, 1 when it overlaps an
	 * edge and 2 when it lies wholly beyond it.
	 */
	int edgeFlag;

	/**
	 * Edge touched last by updateOrientation: 1 for the left, 2 for the right. It is not cleared
	 * when the car returns to the road, so read it together with edgeFlag.
	 */
	int edgeSide;

	boolean started;

	int steerTarget;

	/**
	 * True after a wreck (commands 0 and 7). It selects the crash drawing path in draw, and
	 * clampToTrack skips edge clamping while it is set.
	 */
	boolean crashed;

	public boolean visible = true;

	int pitTimer;

	public int maxSpeed;

	public int minSpeed;

	public int accelRate;

	public boolean turning;

	public boolean braking;

	public int trackRoute;

	public int routeLength;

	static int raceMs;

	static boolean anyCollision;

	static int hornSeed;

	static boolean slowTrack;

	/**
	 * Shape tables of (dx, dy, tag) byte triples. They are indexed by steerAngle+3, by 5 when
	 * restSpeed is nonzero, and by 6+pose for poses 1 to 4.
	 */
	static byte[][] spriteShapes;

	/**
	 * Random vertical jitter shared by all cars. draw adds it to the car's y, and updateTimer
	 * re-rolls it.
	 */
	static int engineNoise;

	/**
	 * Countdown shared by all cars. When it runs out, updateTimer re-rolls engineNoise and adds
	 * back a wait that gets shorter as the steering angle grows.
	 */
	static int soundTimer;

	static int effectType;

	static int effectIndex;

	static int effectX;

	static int effectY;

	static int lastSound;

	static int lastEffect;

	public boolean raceStarted;

	public int hornCount;

	public int hornLimit;

	public int raceIndex;

	public boolean mirrored;

	public int lapCounter;

	public int raceTotal;

	public int bestLap;

	public int lastLap;

	public int lapTime;

	public boolean rainFlag;

	public boolean nitroFlag;

	public boolean smokeFlag;

	public int blocked;

	public boolean jammed;

	static int sceneFrame;

	static int sceneTick;

	public byte trackSide;

	public boolean pulse;

	public int smokeTimer;

	public int pulseTimer;

	public int smokeAmount;

	public int pulseDelta;

	public int pulseEnd;

	static int[][] trackTable;

	static SpriteSheet boostSprite = null;

	static SpriteSheet lapSprite = null;

	static SpriteSheet bodySprite = null;

	static SpriteSheet shadowSprite = null;

	static SpriteSheet smokeSprite = null;

	static SpriteSheet wheelSprite = null;

	/**
	 * Offset added to steerSpeed before the minimum lateral push in applyCommand commands 1 and 2
	 * is checked.
	 */
	static int baseLane;

	/**
	 * Shared countdown set to 20480 by setGoal and cleared when the car of kind 0 wrecks.
	 */
	static int boostTimer;

	// Members the scene, actor, sprite and state classes read and write on cars.

	int airborne;

	int attackClock;

	int attackFrame;

	boolean attackLeft;

	int attackNext;

	int attackSide;

	int attackStage;

	int attackTimer;

	int attackType;

	int attackWait;

	int auxAngle;

	int prevAuxAngle;

	int boostPercent;

	int skillPercent;

	int carType;

	boolean chargeAttack;

	boolean dashAttack;

	boolean finishAttack;

	boolean dashing;

	boolean dashed;

	int checkpoint;

	int cooldown;

	int decel;

	short energy;

	int forwardSpeed;

	int targetSpeed;

	int topSpeed;

	int smoothedSpeed;

	int startSpeed;

	int speedChange;

	int stepLength;

	int gear;

	int[] gearSpeeds = new int[5];

	short[] shiftSpeeds;

	int mass;

	int power;

	byte extraCount;

	int heading;

	int holdTimer;

	int homeTrackId;

	boolean hasTurned;

	int peakSlide;

	int prevSteerAngle;

	int queuedAction;

	int queuePriority;

	int queueTimer;

	int queueLimit;

	int roadSide;

	boolean slipRate;

	int surfaceType;

	Car target;

	int targetTrackPos;

	int turnDir;

	int turnOffset;

	int wobble;

	int zSlide;

	int route;

	/**
	 * Planned route of the ghost car. When the ghost is in state 9 and the player changes track,
	 * moveOnTrack grows it by one entry holding the new facing.
	 */
	short[] routePlan;

	int routeStep;

	boolean arrived;

	int aiMode;

	short slotIndex;

	int endState;

	int airState;

	int modelIndex;

	int shakeX;

	int shakeY;

	int status;

	boolean stopped;

	boolean moving;

	byte paint;

	static SpriteSheet sprites;

	static SpriteSheet hudSprite;

	static SpriteSheet markerSprite;

	static int hitSprite;

	static byte[][] gearTables;

	static int[][] energyTable = new int[4][2];

	static boolean demoMode;

	static boolean spawnDone;

	static int gearLevel;

	static int steerInput;

	static int steerRate;

	static int turnFactor;

	static int overspeed;

	static int laneShift;

	static int hitFrame;

	static int hitTimer;

	static int hitOffset;

	static int hitboxSize;

	static int lagTime;

	static byte[] laneTable;

	static int spriteFrame;

	/**
	 * Only the kind and a five-entry upgradeLevels array are set here. stats and wheelValues stay
	 * null until copyFrom allocates them, so copyFrom must run before any method that reads stats.
	 */
	Car(int kind) {
		this.kind = (byte) kind;
		upgradeLevels = new int[5];
	}

	final void setPaint(byte paint) {
		this.paint = paint;
	}

	/**
	 * Allocates a wheelValues array as long as the source's and a fresh 31-entry stats array. Java
	 * fills both with zeros and no source values are read, so the caller must fill stats
	 * afterwards.
	 */
	final void copyFrom(Car source) {
		wheelValues = new short[source.wheelValues.length];
		stats = new short[31];
	}

	/**
	 * Returns true when it moved the car's lateral position. Off the segment range (inside a
	 * junction) the car is kept within plus or minus roadHalfWidth less its side extent. On the
	 * road, while not crashed and touching an edge, the low two bits of segmentFlags mark walls (1
	 * left, 2 right, 3 both). The car is snapped inside if it crossed the line or leans on a
	 * walled side. For example, with roadHalfWidth 500 and left extent 40, a position of -480
	 * becomes -460.
	 */
	final boolean clampToTrack() {
		short leftExtent = stats[7 + steerAngle];
		short rightExtent = stats[7 - steerAngle];
		if (this.trackPos < 0 || this.trackPos >= GameState.trackLength[this.trackId]) {
			if (this.speed > GameState.roadHalfWidth - rightExtent) {
				this.speed = GameState.roadHalfWidth - rightExtent;
				return true;
			}

			if (this.speed < -GameState.roadHalfWidth + leftExtent) {
				this.speed = -GameState.roadHalfWidth + leftExtent;
				return true;
			}
		} else if (!this.crashed && this.edgeFlag != 0) {
			boolean leftWall = false;
			boolean rightWall = false;
			int side;
			if ((side = GameState.segmentFlags[GameState.trackOffset[this.trackId] + this.trackPos] & 3) == 3
					|| side == 1) {
				leftWall = true;
			}

			if (side == 3 || side == 2) {
				rightWall = true;
			}

			if (this.edgeSide == 1 && leftWall || this.speed < leftBound() + leftExtent) {
				this.speed = leftBound() + leftExtent;
				return true;
			}

			if (this.edgeSide == 2 && rightWall || this.speed > rightBound() - rightExtent) {
				this.speed = rightBound() - rightExtent;
				return true;
			}
		}

		return false;
	}

	/**
	 * Allows 100 units of slack beyond the road edge before acting, then snaps the car back to the
	 * edge itself rather than to the slack line. For example, with roadHalfWidth 500 and right
	 * extent 40, nothing happens until the position passes 560, and then it becomes 460.
	 */
	final boolean clampToBounds() {
		short leftExtent = stats[7 + steerAngle];
		short rightExtent = stats[7 - steerAngle];
		if (this.speed > GameState.roadHalfWidth + 100 - rightExtent) {
			this.speed = GameState.roadHalfWidth - rightExtent;
			return true;
		}

		if (this.speed < -GameState.roadHalfWidth - 100 + leftExtent) {
			this.speed = -GameState.roadHalfWidth + leftExtent;
			return true;
		}

		return false;
	}

	/**
	 * Reacts to a hit or bump command: it optionally deals damage, may turn the hit into a wreck
	 * (command 0), charges cash for player wrecks, then applies the command's lateral push and
	 * steerTarget. A crashed car ignores every command. steerTarget ends at 12288 for wrecks and
	 * 1638 otherwise, and shouldStop reads that value.
	 */
	final void applyCommand(int command, int force, boolean hurt) {
		if (this.crashed) {
			return;
		}

		// Damage only when hurt is set. Side hits (1 and 2) use hitDamage*100/armor, and other
		// commands also scale by force and divide by 34133. For example, hitDamage 3, force 68266
		// and armor 100 give 204798/34133 = 6. The result is never below 1, and armor of zero or
		// less counts as 1.
		int damage = 0;
		if (hurt) {
			short armor;
			if ((armor = this.stats[14]) <= 0) {
				armor = 1;
			}

			int amount;
			int divisor;
			if (command != 1 && command != 2) {
				amount = GameState.hitDamage[command] * force * 100 / armor;
				divisor = 34133;
			} else {
				amount = GameState.hitDamage[command] * 100;
				divisor = armor;
			}

			if ((damage = amount / divisor) <= 0) {
				damage = 1;
			}

			// A kind 0 car whose remaining value from ActorAi.getSpeed would not survive the
			// damage is moved out instead of damaged. Below force 45511 it gets moveActor mode 1,
			// and otherwise the command becomes a wreck with mode 0.
			if (this.kind == 0 && ActorAi.getSpeed(this) - damage <= 0) {
				if (force < 45511) {
					ActorAi.moveActor(this, 1);
				} else {
					command = 0;
					ActorAi.moveActor(this, 0);
				}
			} else {
				ActorAi.damageActor(this, damage);
			}
		}

		this.started = true;
		this.crashed = false;
		if (this.kind == 1 && command != 1 && command != 2 && (this.state == 12 || this.state == 10)) {
			this.state = 11;
		}

		// A kind 2 car hit head-on or from behind with force of at least 113777 is always wrecked.
		if (this.kind == 2 && force >= 113777 && command != 1 && command != 2) {
			command = 0;
		}

		// the player pays for a wreck once past the opening races
		if (command == 0 && this.kind == 0
				&& (GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
						|| GameState.areaIndex > 0)
				&& !GameState.quickRace) {
			// Any earlier pending charge is settled into money first, so only the newest wreck
			// stays pending. For example, damage 6 leaves pendingCash at -48 and adds 48 to
			// cashLost.
			if (GameState.pendingCash != 0) {
				GameState.money += GameState.pendingCash;
			}

			GameState.pendingCash = -8 * damage;
			GameState.cashLost -= -8 * damage;
		}

		switch (command) {
		case 0:
			this.crashed = true;
			this.steerTarget = 12288;
			// Starts a sideways slide back toward the centre of two thirds of the offset, scaled
			// by 4096/12288. For example, a lateral position of 300 gives steerSpeed
			// -600*4096/12288 = -200.
			this.steerSpeed = (-(this.speed * 2) << 12) / this.steerTarget;
			if (this.launched == 0) {
				this.spinOffset = Canvas3D.randomRange(600, 1000) << 12;
				this.launched = 1;
			}

			if (this.kind == 0) {
				this.mode = 2;
				GameState.cameraShake = 6144;
				boostTimer = 0;
				GameState.startShake(1638, 0, 1, 4);
				return;
			}

			ActorAi.moveActor(this, 0);
			return;
		case 1:
			if (this.kind == 0) {
				// Keeps the push toward positive lateral values at least 50 once baseLane is
				// added. The kind 1 and kind 3 checks below also pull subPos back by 200, never
				// below 0, when the car is near that edge in the listed states.
				if (this.steerSpeed + baseLane < 50) {
					this.steerSpeed = 50 - baseLane;
				}

				if (hurt) {
					ActorAi.queueTimedAction(this, 0, 819, false, 10);
					GameState.startShake(0, 1, 0, 2);
				}

				this.odometerA = GameState.curveSum;
				this.pitCount = 0;
			}

			this.speed += 150;
			if (this.kind == 1 && this.speed > GameState.roadHalfWidth - 100
					&& (this.state == 12 || this.state == 10)) {
				this.subPos -= 200;
				if (this.subPos < 0) {
					this.subPos = 0;
				}
			} else if (this.kind == 3 && this.speed > GameState.roadHalfWidth - 100 && this.state == 5) {
				this.subPos -= 200;
				if (this.subPos < 0) {
					this.subPos = 0;
				}
			}

			this.steerTarget = 1638;
			break;
		case 2:
			if (this.kind == 0) {
				// Mirror of command 1: the push toward negative values is at least 50 in size, and
				// the lateral position drops by 150.
				if (this.steerSpeed + baseLane > -50) {
					this.steerSpeed = -50 - baseLane;
				}

				if (hurt) {
					ActorAi.queueTimedAction(this, 1, 819, false, 10);
					GameState.startShake(0, 1, 0, 2);
				}

				this.odometerA = GameState.curveSum;
				this.pitCount = 0;
			}

			this.speed -= 150;
			if (this.kind == 1 && this.speed < 100 && (this.state == 12 || this.state == 10)) {
				this.subPos -= 200;
				if (this.subPos < 0) {
					this.subPos = 0;
				}
			} else if (this.kind == 3 && this.speed < 100 && this.state == 5) {
				this.subPos -= 200;
				if (this.subPos < 0) {
					this.subPos = 0;
				}
			}

			this.steerTarget = 1638;
			break;
		case 4:
		case 5:
		case 6:
			if (this.kind == 0) {
				GameState.startShake(0, 1, 0, 2);
			}

			this.steerTarget = 1638;
			// Command 5 shifts 100 toward negative lateral values and command 4 toward positive
			// ones, each queueing the matching timed action. Command 6 only shakes the view and
			// sets steerTarget.
			if (command == 5) {
				this.speed -= 100;
				ActorAi.queueTimedAction(this, 1, 819, false, 10);
				return;
			}

			if (command == 4) {
				this.speed += 100;
				ActorAi.queueTimedAction(this, 0, 819, false, 10);
				return;
			}
			return;
		case 7:
			// Wrecks the car without the slide, spin and camera effects of command 0.
			this.crashed = true;
			this.steerTarget = 12288;
			break;
		case 8:
			if (this.kind == 0) {
				GameState.startShake(0, 1, 0, 4);
			}

			// Halves forward velocity through moveX, which lowers peakVelocity by the same amount.
			this.moveX(-(this.velocity >> 1));
			this.steerTarget = 1638;
			break;
		default:
			this.steerTarget = 1638;
			break;
		}
	}

	/**
	 * Returns -1 for no contact, or 0 or 1 for the side of a confirmed collision with car. The
	 * side depends on which car sits further toward positive lateral values and on whether this
	 * car runs the same way as the player. Cars on different tracks never touch. Any exception
	 * thrown while resolving leaves the result at -1.
	 */
	final int collisionSide(Car car) {
		int side = -1;
		boolean touching = false;
		if (car == null) {
			System.out.println("!!!!!!!!!!!!!!!!car is null!!!!!!!!!!!!!!!!!!");
			return -1;
		}

		if (trackId != car.trackId)
			return -1;

		// Contact requires the other car to be up to two lanes ahead in this car's travel
		// direction, or in the same lane with sub-positions ordered accordingly. A reversed car's
		// sub-position is compared through 1024 - subPos.
		if (this.reversed
				? this.lane > car.lane && this.lane - 3 < car.lane
						|| this.lane == car.lane
								&& (car.reversed ? this.subPos <= car.subPos : this.subPos >= 1024 - car.subPos)
				: this.lane < car.lane && this.lane + 3 > car.lane
						|| this.lane == car.lane
								&& (car.reversed ? this.subPos >= 1024 - car.subPos : this.subPos <= car.subPos)) {
			touching = true;
		}

		// Cars moving the same way in different segments only count as touching when this car is
		// faster by at least 11377 and both share a kind.
		if (touching && car.reversed == this.reversed && this.trackPos != car.trackPos
				&& (this.velocity < car.velocity + 11377 || this.kind != car.kind)) {
			touching = false;
		}

		try {
			if (touching && ActorAi.resolveCollision(this, car, true)) {
				if (this.speed > car.speed) {
					if (this.reversed == GameState.player.reversed) {
						side = 1;
					} else {
						side = 0;
					}
				} else if (this.reversed == GameState.player.reversed) {
					side = 0;
				} else {
					side = 1;
				}
			}
		} catch (Exception ignored) {
		}

		return side;
	}

	/**
	 * Moves the car to the player's track, lane and facing, then runs actor initialisation at that
	 * spot.
	 */
	final void updateCamera() {
		ActorAi.placeActor(this, GameState.player.trackId, GameState.player.lane, GameState.player.facing);
		ActorAi.initActor(this, this.trackId, this.lane, this.facing);
	}

	/**
	 * Per-frame logic for cars whose states use 0 and 3 to 11. It handles spawning when inactive,
	 * the state 7 follower, keeping the car near the screen, chase timing, and a per-state
	 * velocity and lateral choice. It then calls ActorAi.updatePhysics, stops the car overlapping
	 * the player side by side, and finishes with ActorAi.updateTrack.
	 */
	final void update(int delta) throws Exception {
		if (!GameState.trafficEnabled) {
			this.active = false;
			anyCollision = false;
		}

		// An inactive car in game mode 3 adds chase time, spawns once spawnTimer passes 28672
		// while spawnCount is below spawnLimit, and otherwise just advances spawnTimer. In other
		// modes an inactive car is re-placed at the player when traffic is enabled.
		if (!this.active) {
			if (GameState.gameMode == 3 && GameState.trafficEnabled) {
				GameState.chaseTimer += GameState.frameDelta;
			}

			if (GameState.gameMode == 3 && GameState.trafficEnabled) {
				if (GameState.spawnTimer > 28672 && GameState.spawnCount < GameState.spawnLimit) {
					++GameState.spawnCount;
					ActorAi.initActor(this, this.trackId, this.lane, this.facing);
					GameState.spawnTimer = 0;
					return;
				}

				GameState.spawnTimer += GameState.frameDelta;
				return;
			}

			if (GameState.trafficEnabled) {
				this.updateCamera();
			}
			return;
		}

		// State 7 pins the car to the player. It jumps to the player's track and segment when
		// behind, creeps forward at 15 or back at -5 around one segment ahead, and eases the
		// lateral gap in steps of 10 once it exceeds 400.
		if (this.state == 7) {
			if (this.trackId != GameState.player.trackId) {
				this.trackId = GameState.player.trackId;
				this.trackPos = GameState.player.trackPos - 1;
			}

			if (this.trackPos < GameState.player.trackPos) {
				this.trackPos = GameState.player.trackPos;
				this.subPos = GameState.player.subPos;
				this.lapBonus = GameState.player.lapBonus;
			} else if (this.trackPos < GameState.player.trackPos + 1) {
				this.targetVelocity = 15;
				this.velocity = 15;
			} else if (this.trackPos > GameState.player.trackPos + 1) {
				this.targetVelocity = -5;
				this.velocity = -5;
			} else {
				this.targetVelocity = 0;
				this.velocity = 0;
			}

			if (this.speed < GameState.player.speed - 400) {
				this.speed += 10;
				this.odometerB = -200;
			} else if (this.speed > GameState.player.speed + 400) {
				this.speed -= 10;
				this.odometerB = 200;
			} else {
				this.odometerB = 0;
			}

			ActorAi.updatePhysics(this, delta);
			return;
		}

		if (this.speed >= 1024) {
			this.speed = 1024;
		} else if (this.speed <= -1024) {
			this.speed = -1024;
		}

		GameScene.updateSpritePosition(this);
		// gridX and gridY come from GameScene.updateSpritePosition, and the car stays active only
		// while both lie within 0 to 44. Inside that window a car with nothing left from
		// ActorAi.getSpeed is switched to state 10, unless it is already in state 3, 8 or 10.
		if (Math.abs(this.gridX - 22) <= 22 && Math.abs(this.gridY - 22) <= 22) {
			if (ActorAi.getSpeed(this) <= 0 && this.state != 10 && this.state != 8 && this.state != 3) {
				anyCollision = false;
				this.wheelState = -1;
				this.state = 10;
			}
		} else {
			this.active = false;
		}

		if (this.state != 3) {
			anyCollision = ActorAi.isHitboxOverlap(this);
			if (anyCollision) {
				ActorAi.playPendingSfx();
			}

			// Outside chase mode, or in state 5, or on a hitbox overlap while alertLevel is
			// nonzero, the chase is marked begun and chaseTimer is reset. That happens when
			// chaseTimer is running, or when timerValue passes 15000 before the chase starts.
			// Otherwise the timer climbs, capped at the mission's gaugeMax times 800 until the
			// chase begins.
			if (GameState.gameMode != 3 || this.state == 5 || anyCollision && GameState.alertLevel != 0) {
				if (GameState.chaseTimer > 0 || !GameState.chaseStarted && GameState.timerValue > 15000L) {
					GameState.chaseTimer = 0;
					GameState.chaseStarted = true;
				}
			} else {
				GameState.chaseTimer += GameState.frameDelta;
				if (!GameState.chaseStarted
						&& GameState.chaseTimer > GameState.gaugeMax[GameState.missionIndex] * 800) {
					GameState.chaseTimer = GameState.gaugeMax[GameState.missionIndex] * 800;
				}
			}
		} else {
			if (!GameState.chaseStarted) {
				GameState.chaseStarted = true;
			}

			if (GameState.gameMode == 3) {
				GameState.chaseTimer += GameState.frameDelta;
			}
		}

		Car player = GameState.player;
		int pitDelay = 0;
		// States 5, 6 and 11 switch to state 0 and adopt the player's velocity once the car is at
		// least half the player's length away, or when already in state 11. State 11 is kept while
		// this car has started but the player has not, or while it is near the far end of its
		// track.
		if (this.state == 6 || this.state == 5 || this.state == 11) {
			if (this.started && !GameState.player.started
					|| this.trackPos > GameState.trackLength[this.trackId] + GameState.sectionPadding - 3) {
				this.state = 11;
			} else {
				int distance = this.trackDistance(player);
				if (distance <= -(player.stats[11] >> 1) || distance >= player.stats[11] >> 1 || this.state == 11) {
					this.velocity = GameState.player.velocity;
					this.state = 0;
					this.wheelState = -1;
				}
			}
		}

		switch (this.state) {
		// Hands steering to ActorAi.updateEnemy. The car joins the player (state 5) once within
		// half the player's length, and it is slowed by 34133 while ahead of the player on the
		// same track.
		case 0: {
			int distance = this.trackDistance(player);
			int halfLength = player.stats[11] >> 1;
			ActorAi.updateEnemy(this, distance);
			if (Math.abs(distance) < halfLength) {
				this.state = 5;
			}

			if (this.trackId == GameState.player.trackId && this.trackPos > GameState.player.trackPos) {
				this.velocity -= 34133;
				this.targetVelocity -= 34133;
			}
			break;
		}
		case 3:
			if (this.trackDistance(GameState.player) < -1024) {
				this.active = false;
			}
			break;
		case 4:
			ActorAi.updateChase(this);
			if (GameState.spawnLimit > 0 && anyCollision) {
				this.state = 0;
			}
			break;
		case 5: {
			if (GameState.player.lane == this.lane) {
				this.subPos = GameState.player.subPos;
				this.lapBonus = player.lapBonus;
			}

			int halfLength = player.stats[11] >> 1;
			int distance = this.trackDistance(player);
			// Holds a delay before the next sideways drift while the car is just behind the
			// player, and the delay is shorter at higher spawnLimit. For example, spawnLimit 3
			// gives 6963. It is stored in pitTimer only when started is set.
			if (!this.crashed && distance > -halfLength && distance < 0) {
				switch (GameState.spawnLimit) {
				case 1:
					pitDelay = 12288;
					break;
				case 2:
					pitDelay = 9830;
					break;
				case 3:
					pitDelay = 6963;
					break;
				case 4:
					pitDelay = 4096;
					break;
				default:
					break;
				}
			}

			int leaderPos = player.speed;
			int velocityCap = 227555;
			int leaderVelocity = player.velocity;
			// While pitTimer runs the car is aligned to the player's heading. Afterwards it drifts
			// by 15 per frame toward the player's lateral position, within the road edges less 20.
			if (this.pitTimer >= 0) {
				this.pitTimer -= delta;
				this.odometerA = 0;
				this.odometerC = 0;
				this.alignHeading((GameState.player.facing + GameState.player.turnCount + 4) % 4);
			} else if (this.speed > leaderPos && this.speed > -GameState.roadHalfWidth + 20) {
				this.speed -= 15;
			} else if (this.speed < GameState.roadHalfWidth - 20) {
				this.speed += 15;
			}

			// Forward velocity copies the player's but never exceeds 227555. A car ahead on the
			// same track is eased back by 20.
			this.velocity = leaderVelocity <= velocityCap ? leaderVelocity : velocityCap;
			this.targetVelocity = this.velocity;
			if (this.trackId == GameState.player.trackId && this.trackPos > 0
					&& this.trackPos > GameState.player.trackPos) {
				this.velocity -= 20;
				this.targetVelocity -= 20;
			}

			if (this.started) {
				this.pitTimer = pitDelay;
			}
			break;
		}
		case 6:
			ActorAi.updatePhysics(this, delta);
			if (GameState.player.lane == this.lane) {
				this.subPos = GameState.player.subPos;
			}

			this.velocity = player.velocity <= 227555 ? player.velocity : 227555;
			this.targetVelocity = this.velocity;
			if (this.trackId == GameState.player.trackId && this.trackPos > 0
					&& this.trackPos > GameState.player.trackPos) {
				this.velocity -= 20;
				this.targetVelocity -= 20;
			}
			break;
		// State 10 starts an attack once and moves on to state 8, and state 8 runs the attack
		// phase until it reports completion. The car then enters state 3, where it deactivates
		// once more than 1024 behind the player.
		case 10:
			ActorAi.startAttack(this, false, true, false, false);
			this.state = 8;
			// fall through
		case 8:
			if (ActorAi.attackPhase(this, delta)) {
				this.state = 3;
			}
			break;
		case 9: {
			if (GameState.timerValue > 15000L) {
				this.state = 3;
				break;
			}

			int distance = this.trackDistance(player);
			ActorAi.updateEnemy(this, distance);
			// At the junction at the far end of the track, a car about to turn is capped at 68266
			// and does not re-evaluate the gap until it has left the junction.
			if (atJunction(this.nextSection, this.trackId, this.trackPos)) {
				if (this.facing != this.exitFacing && this.velocity > 68266) {
					this.targetVelocity = 68266;
					this.velocity = 68266;
				}
				break;
			}

			// Catch-up speed scales with the gap counted in 1024-unit segments. Within one segment
			// the car joins state 0, beyond 30 segments it uses 682665, and in between it uses
			// 227555 + 227555*(30 - segments)/30. For example, a gap of 15360 is 15 segments,
			// giving 341332.
			int gap = Math.abs(distance);
			if (gap <= 1024) {
				this.velocity = GameState.player.velocity;
				this.state = 0;
			} else if (gap > 30720) {
				this.velocity = 682665;
			} else {
				int segments = gap / 1024;
				this.velocity = 227555 + 227555 * (30 - segments) / 30;
			}

			this.targetVelocity = this.velocity;
			break;
		}
		case 11: {
			ActorAi.updateEnemy(this, this.trackDistance(GameState.player));
			// Braking step is slowdown<<12 times 10/36: 25 gives 28444, and 40 (used while this
			// car started but the player did not) gives 45511. It is applied only while the car is
			// still faster than the player's velocity less one step, and neither velocity goes
			// below 0.
			int slowdown = this.started && !GameState.player.started ? 40 : 25;
			if (this.velocity > GameState.player.velocity - (slowdown << 12) * 10 / 36) {
				this.velocity -= (slowdown << 12) * 10 / 36;
				this.targetVelocity -= (slowdown << 12) * 10 / 36;
			}

			if (this.velocity < 0) {
				this.velocity = 0;
			}

			if (this.targetVelocity < 0) {
				this.targetVelocity = 0;
			}
			break;
		}
		default:
			break;
		}

		ActorAi.updatePhysics(this, delta);
		int distance = this.trackDistance(GameState.player);
		short playerLeft = GameState.player.stats[7 + GameState.player.steerAngle];
		short playerRight = GameState.player.stats[7 - GameState.player.steerAngle];
		short ownLeft = this.stats[7 + this.steerAngle];
		short ownRight = this.stats[7 - this.steerAngle];
		// keep the car from overlapping the player side by side
		if (this.speed > GameState.player.speed - playerLeft - ownRight
				&& this.speed < GameState.player.speed + playerRight + ownLeft
				&& distance < GameState.player.stats[11] && distance > -this.stats[11]) {
			// The car is pushed out on the side it was on last frame. A lower prevSpeed than the
			// player's puts it against the player's left extent, and otherwise against the right
			// extent.
			if (this.prevSpeed < GameState.player.prevSpeed) {
				this.speed = GameState.player.speed - playerLeft - ownRight;
			} else {
				this.speed = GameState.player.speed + playerRight + ownLeft;
			}
		}

		ActorAi.updateTrack(this);
	}

	/**
	 * Adds a step to all three odometers. The step is the sub-position's distance from baseAngle
	 * times amount over divisor, with baseAngle taken 1024 lower after a segment change and
	 * divisor 0 treated as 1. The step is dropped if it would carry odometerA past limit, and a
	 * limit of 0 never applies. For example, subPos 600, baseAngle 100, amount 2 and divisor 4
	 * give 250, which is dropped when odometerA is 800 and limit is 1000.
	 */
	final void advanceDistance(int amount, int limit, int divisor) {
		int angle = this.baseAngle;
		if (this.prevTrackPos != this.trackPos) {
			angle = this.baseAngle - 1024;
		}

		if (divisor == 0) {
			divisor = 1;
		}

		int step = (this.subPos - angle) * amount / divisor;
		if (limit > 0 && this.odometerA + step <= limit || limit < 0 && this.odometerA + step >= limit) {
			this.odometerA += step;
			this.odometerB += step;
			this.odometerC += step;
		}
	}

	/**
	 * Recomputes this enemy's rank and adds to GameState.playerRank when this car is ahead of the
	 * player. Progress compares checkpoint counts first, then GameScene.getRouteCost toward the
	 * current checkpoint, then carId to break ties. Once the player has finished the route nothing
	 * changes, and a finished enemy simply counts as ahead.
	 */
	final void updateRank() {
		this.rank = 1;
		int length = GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length;
		if (GameState.player.checkpointIndex >= length) {
			return;
		}

		if (this.checkpointIndex >= length) {
			++GameState.playerRank;
			return;
		}

		// getRouteCost measures against GameState's current target, so the target is switched to
		// this car's next checkpoint for the comparisons. It is restored at the end, so no early
		// return may be added between these two points.
		int savedTrack = GameState.targetRoute;
		int savedLane = GameState.targetLane;
		GameState.targetRoute = GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][this.checkpointIndex];
		GameState.targetLane = GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][this.checkpointIndex];
		GameState.targetFlag = 0;
		GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetRoute;
		GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetLane;
		if (this.trackId == GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][this.checkpointIndex]
				&& this.lane == GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][this.checkpointIndex]) {
			// Reaching the checkpoint's track and lane advances the index. Completing the route
			// before the player sets rivalFinished, which shouldStop reads in game mode 5.
			++this.checkpointIndex;
			if (this.checkpointIndex == length && GameState.player.checkpointIndex < GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length) {
				GameState.rivalFinished = true;
			}
		}

		if (this.checkpointIndex < length && (this.checkpointIndex > GameState.player.checkpointIndex
				|| this.checkpointIndex == GameState.player.checkpointIndex
						&& GameScene.getRouteCost(this) < GameScene.getRouteCost(GameState.player))) {
			++GameState.playerRank;
		} else {
			++this.rank;
		}

		for (int index = 0; index < GameState.enemyCounts[GameState.missionIndex]; ++index) {
			Car other;
			if ((other = GameState.enemies[index]).carId != this.carId) {
				int ownProgress = GameScene.getRouteCost(this);
				int otherProgress = GameScene.getRouteCost(other);
				if (this.checkpointIndex <= other.checkpointIndex
						&& (this.checkpointIndex != other.checkpointIndex || ownProgress >= otherProgress
								&& (ownProgress != otherProgress || this.carId >= other.carId))) {
					++this.rank;
				}
			}
		}

		GameState.targetRoute = savedTrack;
		GameState.targetLane = savedLane;
		GameState.targetFlag = 0;
		GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetRoute;
		GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetLane;
	}

	/**
	 * Returns the neighbour slot (0 to 3) of section that leads to track, or -1 if none does. The
	 * do-while leaves index one past the match, hence index - 1. For example, a stored link of 200
	 * decodes to 54 and matches track 54.
	 */
	static int directionOf(int section, int track) {
		int index = 0;
		int link;
		do {
			// links above 128 point to a track entered from its far end
			if ((link = GameState.neighbors[section][index]) > 128 && link != 255) {
				link = 254 - link;
			}
		} while (++index < 4 && link != track);

		if (link == track) {
			return index - 1;
		}
		return -1;
	}

	/**
	 * Scans the neighbour slots like directionOf but reports whether the matching link was stored
	 * in the far-end form above 128. It returns false when nothing matches.
	 */
	static boolean isLaneOnSide(int section, int track) {
		int index = 0;
		int link;
		boolean flipped;
		do {
			if ((link = GameState.neighbors[section][index]) > 128 && link != 255) {
				link = 254 - link;
				flipped = true;
			} else {
				flipped = false;
			}
		} while (++index < 4 && link != track);

		if (link == track) {
			return flipped;
		}
		return false;
	}

	/**
	 * Rewrites the segment data of this car's track in place so it reads from the other end, and
	 * toggles trackMirrored. Curves and slopes are reversed in order and negated, and angles are
	 * flipped by 0x800. The left and right wall bits (1 and 2) are swapped, as are the closed-lane
	 * fields in flag bits 2-3 and 4-5 and the low two side bits. The copies are taken first
	 * because each output index reads the entry from the opposite end.
	 */
	final void mirrorLane() {
		byte count = GameState.trackLength[this.trackId];
		byte[] curves = new byte[count];
		byte[] slopes = new byte[count];
		byte[] flags = new byte[count];
		short[] angles = new short[count];
		boolean[] marks = new boolean[count];
		byte[] sides = new byte[count];
		GameState.trackMirrored[this.trackId] = !GameState.trackMirrored[this.trackId];
		for (int index = 0; index < count; index++) {
			curves[index] = GameState.segmentCurve[GameState.trackOffset[this.trackId] + index];
			slopes[index] = GameState.segmentSlope[GameState.trackOffset[this.trackId] + index];
			flags[index] = GameState.segmentFlags[GameState.trackOffset[this.trackId] + index];
			angles[index] = GameState.segmentAngle[this.trackId][index];
			marks[index] = GameState.segmentMarked[this.trackId][index];
			sides[index] = GameState.segmentSides[this.trackId][index];
		}

		for (int index = 0; index < count; index++) {
			GameState.segmentCurve[GameState.trackOffset[this.trackId] + index] = (byte) -curves[count - index - 1];
			GameState.segmentSlope[GameState.trackOffset[this.trackId] + index] = (byte) -slopes[count - index - 1];
			byte flag = flags[count - index - 1];
			int wall = flag & 3;
			if (wall == 1) {
				wall = 2;
			} else if (wall == 2) {
				wall = 1;
			}

			GameState.segmentFlags[GameState.trackOffset[this.trackId] + index] = (byte) ((flag & 0x30) >> 4 | (flag & 0xc) << 2 | wall);
			GameState.segmentAngle[this.trackId][index] = (short) (angles[count - index - 1] ^ 0x800);
			GameState.segmentMarked[this.trackId][index] = marks[count - index - 1];
			byte sideBits = sides[count - index - 1];
			GameState.segmentSides[this.trackId][index] = (byte) (sideBits & 0xfc | (sideBits & 1) << 1 | (sideBits & 2) >> 1);
		}
	}

	/**
	 * Sets steerAngle, a value from -3 to 3 that selects body frames and side extents. It uses
	 * trackSide when that is 1 to 6, mapping 4, 5 and 6 to 2, 1 and 0. Otherwise it uses slip and
	 * the difference between slideRate and lateralView divided by 50. For example, slideRate 170
	 * and lateralView 20 give -3.
	 */
	final void updateSteering() {
		if (GameState.state == 80) {
			this.steerBias = 0;
			this.steerAngle = -3;
			return;
		}

		int angle;
		if (this.trackSide > 0 && this.trackSide < 7) {
			angle = this.trackSide > 3 ? 6 - this.trackSide : (int) this.trackSide;
		} else {
			int slip = this.slipFlag != 0 ? -this.slipAmount : 0;
			angle = slip + -(this.slideRate - GameState.lateralView) / 50;
		}

		// With no steering, steerBias tilts the car while airborne according to spinOffset, and is
		// otherwise held within -2 to 2.
		if (angle == 0) {
			if (this.mode != 1) {
				if (GameState.airborne && this.spinOffset > -700000) {
					this.steerBias = 2;
				} else if (GameState.airborne && this.spinOffset > -1200000) {
					this.steerBias = -1;
				} else if (this.steerBias > 2) {
					this.steerBias = 2;
				} else if (this.steerBias < -2) {
					this.steerBias = -2;
				}
			}
		} else {
			// A nonzero angle is capped at 3, at 2 on a slow track, and at 1 on a slow track when
			// mode is 3 or more.
			int limit = 3;
			if (slowTrack) {
				limit--;
				if (this.mode >= 3) {
					limit--;
				}
			}

			if (angle >= limit) {
				angle = limit;
			} else if (angle <= -limit) {
				angle = -limit;
			}
		}

		this.steerAngle = angle;
		// -999 marks that no steering goal is pending
		if (steerGoal != -999) {
			if (steerGoal == this.steerAngle) {
				steerGoal = -999;
				return;
			}

			// The goal moves one step toward the new angle each call and replaces it only while
			// steerBias is 0. For example, a goal of 3 with angle 0 gives steerAngle 2, then 1,
			// then clears.
			steerGoal = steerGoal > this.steerAngle ? steerGoal - 1 : steerGoal + 1;
			if (this.steerBias == 0) {
				this.steerAngle = steerGoal;
			}
		}
	}

	/**
	 * Switches the car into a new mode and starts its timed effects. It queues action 14, shakes
	 * the view with a setting of 2 for mode 3 and 3 otherwise, starts boostTimer, consumes one
	 * specialCount and raises menu bit 0x4000.
	 */
	final void setGoal(int mode) {
		this.mode = mode;
		GameState.cameraShake = 6144;
		ActorAi.queueTimedAction(this, 14, 4096, false, 10);
		if (this.mode == 3) {
			GameState.shakePhase = 0;
			GameState.startShake(0, 0, 1, 2);
		} else {
			GameState.shakePhase = 0;
			GameState.startShake(0, 0, 1, 3);
		}

		boostTimer = 20480;
		--GameState.specialCount;
		GameState.menuBits |= 0x4000;
	}

	/**
	 * Because soundTimer and engineNoise are static, calling this for several cars in one frame
	 * speeds up the shared countdown. The refill is 1228 at steerAngle 0, 819 at plus or minus 1,
	 * and 409 beyond that.
	 */
	final void updateTimer(int delta) {
		soundTimer -= delta;
		if (soundTimer <= 0) {
			engineNoise = Canvas3D.randomRange(-1, 2);
			if (this.steerAngle == 0) {
				soundTimer += 1228;
			} else if (Math.abs(this.steerAngle) == 1) {
				soundTimer += 819;
			} else {
				soundTimer += 409;
			}
		}
	}

	/**
	 * Draws the car at a screen point. Frame numbers run from 8 for straight ahead, and each
	 * steering step moves one frame. A steerBias adds or subtracts a further 6, so bias 1, -1, 2
	 * and -2 give frames 15, 1, 16 and 0, which are the poses the sprite helpers single out.
	 * Drifting adds or subtracts 3 more, so steerAngle 2 with drifting gives frame 13.
	 */
	final void draw(int x, int y) {
		if (effectType > 0) {
			ActorAi.drawFraction(GameState.spriteSlots[effectIndex], effectX, x + effectY, y, 1638 - effectType, 1638);
		}

		int shakenY = y + engineNoise;
		if (this.crashed) {
			ActorAi.drawActor(this, x, shakenY, 4096);
		} else {
			// An unsettled wreck charge restarts the lap popup once its previous showing, marked
			// by lapPopupTimer reaching 4000, is over.
			if (GameState.pendingCash < 0 && GameState.lapPopupTimer >= 4000) {
				GameState.lapPopupTimer = 0;
				GameState.popupFrame = 0;
				GameState.popupValue = 0;
			}

			int frame;
			short flash;
			if (this.steerAngle == 0) {
				if (this.mode == 1) {
					frame = 19;
				} else {
					frame = 8;
					if (this.steerBias != 0) {
						frame = 8 + ((this.steerBias >= 0 ? 1 : -1) * 6 + this.steerBias);
					}
				}

				flash = -1;
			} else {
				frame = 8 + this.steerAngle;
				// A flash colour is taken only when trackSide is 0, from stats[12] for odd angles
				// and stats[13] for even ones. A negative flash keeps drawCar on palette 0.
				flash = this.trackSide == 0 ? this.stats[(this.steerAngle & 1) == 1 ? 12 : 13] : (short) -1;
				if (this.drifting) {
					frame += (this.steerAngle >= 0 ? 1 : -1) * 3;
				}
			}

			this.drawCar(x, shakenY, frame, flash);
			int smokeMask = 0;
			// Smoke is requested only for modes above 2 and only before the car has been launched
			// by a wreck.
			if (this.mode > 2 && this.launched == 0) {
				smokeMask = 1;
			}

			this.drawSmokeSprites(smokeMask, engineNoise, frame);
		}

		// Queued effects are drawn 17 pixels per steering step to the side, opposite the direction
		// of steerAngle.
		ActorAi.flushQueuedAction(this, x - this.steerAngle * 17, shakenY);
	}

	/**
	 * Draws body, boost glow and wheels, then the popups tied to the car's screen spot. The
	 * palette flickers on alternate frames only while the car moves with a valid flash. While
	 * boostIdle is false the glow shows until smokeTimer runs out, then boostIdle is set and
	 * wheelState and smokeAmount reset to -1. While boostIdle is true the wheels come from
	 * nextEffectFrame.
	 */
	final void drawCar(int x, int y, int frame, int flash) {
		int palette = GameState.frameCount & 1;
		if (this.velocity == 0 || flash < 0) {
			palette = 0;
		}

		if (GameState.boostIdle) {
			this.wheelState = this.nextEffectFrame(GameState.frameDelta);
		}

		if (!GameState.boostIdle) {
			int effectFrame = frame;
			if (!this.nearCamera && this.wheelState > 0) {
				effectFrame += 21;
			}

			bodySprite.drawAnchor(GameState.graphics, frame, palette, x, y, 0);
			if (this.smokeTimer >= 0) {
				this.smokeTimer -= GameState.frameDelta;
				this.drawEffectSprite(effectFrame, x, y);
			} else {
				GameState.boostIdle = true;
				this.wheelState = -1;
				this.smokeAmount = -1;
			}
		} else if (this.wheelState >= 0) {
			// Wheels face toward or away from the viewer by whether the car is at or right of
			// screenCenterX.
			this.nearCamera = x >= GameState.screenCenterX;
			// some frames draw the wheels behind the body
			if (frame != 0 && frame != 1 && frame != 9 && frame != 11 && frame != 6
					&& frame != 12 && frame != 14 && frame != 13) {
				bodySprite.drawAnchor(GameState.graphics, frame, palette, x, y, 0);
				this.drawWheelSprite(frame, x, y, this.wheelState, this.nearCamera);
			} else {
				this.drawWheelSprite(frame, x, y, this.wheelState, this.nearCamera);
				bodySprite.drawAnchor(GameState.graphics, frame, palette, x, y, 0);
			}
		} else {
			bodySprite.drawAnchor(GameState.graphics, frame, palette, x, y, 0);
		}

		if (GameState.popupFrame >= 1) {
			if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
					|| GameState.areaIndex > 0) && !GameState.quickRace) {
				// The lap popup anchors 20 left and 40 above the car on its first frame. After
				// 4000 of popup time, with hints on, a hintTimer whose value times 5 over 1024
				// exceeds 10 (that is, at least 2253) resets and opens state 78.
				if (GameState.lapPopupTimer < 4000) {
					if (GameState.lapPopupTimer == 0) {
						GameState.lapPopupX = x - 20;
						GameState.lapPopupY = y - 40;
					}

					GameScene.drawLapBonus();
				} else if (GameState.showHints && GameState.hintTimer * 5 / 1024 > 10) {
					GameState.hintTimer = 0;
					GameState.setState(78);
				}
			} else {
				GameState.popupFrame = -1;
			}
		}

		// The row highlight plays for popupFrame 0 to 14 and advances one frame per draw.
		if (GameState.popupFrame >= 0 && GameState.popupFrame < 15
				&& ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
						|| GameState.areaIndex > 0) && !GameState.quickRace
						|| GameState.player.trackSide > 0 && GameState.gameMode == 5)) {
			GameScene.drawRowHighlight0(x, y - 35);
			++GameState.popupFrame;
		}

		if (GameState.bonusTimer < 4000) {
			if (GameState.popupY == 0) {
				GameState.popupX = x - 20;
				GameState.popupY = y - 40;
			}

			GameScene.drawCashPopup();
		}
	}

	/**
	 * Returns the wheel frame for the boost sequence and counts both timers down by delta. It
	 * returns 2 while smokeTimer is above 819 and 1 while it is still positive, refilling
	 * smokeAmount to 8192 each such call. It then returns 0 while smokeAmount lasts and -1
	 * afterwards. For example, checkBoost's 1638 gives frame 2 for about half the boost and frame
	 * 1 for the rest.
	 */
	private byte nextEffectFrame(int delta) {
		int frame = 0;
		if (this.smokeTimer > 819) {
			frame = 2;
		} else if (this.smokeTimer > 0) {
			this.smokeAmount = 8192;
			frame = 1;
		} else if (this.smokeAmount > 0) {
			frame = 0;
		} else if (this.smokeAmount <= 0) {
			frame = -1;
		}

		this.smokeAmount -= delta;
		this.smokeTimer -= delta;
		return (byte) frame;
	}

	/**
	 * Finds the first shape triple tagged 32 and offsets the draw point by its dx and dy, then
	 * draws frame 10 of boostSprite. The frame fraction cycles with totalTime modulo 1638. Setting
	 * index to length ends the scan after the first match.
	 */
	private void drawEffectSprite(int frame, int x, int y) {
		int pose = 0;
		if (frame == 1) {
			pose = 1;
		} else if (frame == 0) {
			pose = 2;
		} else if (frame == 15) {
			pose = 3;
		} else if (frame == 16) {
			pose = 4;
		}

		byte[] shape = pose > 0 ? spriteShapes[6 + pose]
				: (this.restSpeed == 0 ? spriteShapes[this.steerAngle + 3] : spriteShapes[5]);
		int length = shape.length;
		// shape data is (dx, dy, tag) triples; tag 32 marks the exhaust anchor
		for (int index = 2; index < length; index += 3) {
			if (shape[index] == 32) {
				x += shape[index - 2];
				y += shape[index - 1];
				index = length;
			}
		}

		ActorAi.drawFraction(boostSprite, 10, x, y, (int) GameState.totalTime % 1638, 1638);
	}

	/**
	 * Uses the same pose and anchor lookup as drawEffectSprite. Wheel frames 0 and 1 share sheet
	 * row 0, frame 2 uses row 1, and any other value (such as -1 or checkBoost's 4) draws nothing.
	 */
	private void drawWheelSprite(int frame, int x, int y, int wheelFrame, boolean nearSide) {
		int pose = 0;
		if (frame == 1) {
			pose = 1;
		} else if (frame == 0) {
			pose = 2;
		} else if (frame == 15) {
			pose = 3;
		} else if (frame == 16) {
			pose = 4;
		}

		byte[] shape = pose > 0 ? spriteShapes[6 + pose]
				: (this.restSpeed == 0 ? spriteShapes[this.steerAngle + 3] : spriteShapes[5]);
		int length = shape.length;
		for (int index = 2; index < length; index += 3) {
			if (shape[index] == 32) {
				x += shape[index - 2];
				y += shape[index - 1];
				index = length;
			}
		}

		int flip = nearSide ? 0 : 1;
		switch (wheelFrame) {
		case 0:
		case 1:
			wheelSprite.drawAnchor(GameState.graphics, flip, 0, x, y, 0);
			break;
		case 2:
			wheelSprite.drawAnchor(GameState.graphics, flip, 1, x, y, 0);
			break;
		default:
			return;
		}
	}

	/**
	 * Draws one smoke puff per shape triple whose tag has bit 0 set while mask bit 0 is set, at
	 * drawX and drawY plus the triple's offsets. The x and y passed to draw are not used. Tag bit
	 * 0x80 mirrors the puff, mode 4 picks the second variant, and animation cycles over 15 frames.
	 */
	private void drawSmokeSprites(int mask, int offsetY, int frame) {
		int pose = 0;
		if (frame == 1) {
			pose = 1;
		} else if (frame == 0) {
			pose = 2;
		} else if (frame == 15) {
			pose = 3;
		} else if (frame == 16) {
			pose = 4;
		}

		byte[] shape = pose > 0 ? spriteShapes[6 + pose]
				: (this.restSpeed == 0 ? spriteShapes[this.steerAngle + 3] : spriteShapes[5]);
		if (shape == null) {
			return;
		}

		int length = shape.length;
		int index = 0;
		while (index < length) {
			byte dx = shape[index++];
			int dy = shape[index++] + offsetY;
			byte bits = shape[index++];
			boolean flip = (bits & 0x80) != 0;
			if ((bits & mask & 1) != 0) {
				int variant = 0;
				if (this.mode == 4) {
					variant++;
				}

				smokeSprite.drawAnchor(GameState.graphics, variant, GameState.frameCount % 15, this.drawX + dx,
						this.drawY + dy, flip ? 1 : 0);
			}
		}
	}

	/**
	 * Starts a boost only when the previous glow has run out, the boost is ready and at least one
	 * charge is counted. It raises menu bit 0x8000.
	 */
	final void checkBoost() {
		if (this.smokeTimer <= 0 && GameState.boostReady && GameState.boostCharges > 0) {
			this.wheelState = 4;
			this.smokeTimer = 1638;
			++GameState.boostUses;
			GameState.boostActive = true;
			GameState.boostElapsed = 0;
			GameState.menuBits |= 0x8000;
		}
	}

	/**
	 * Opens the given screen once per race. Conditions are: the car is off the target lane or
	 * track, peakVelocity is at most 56888, the race is unfinished, key 2 or 14 is held and
	 * trackSide is 0. Because of the trailing quickRace test, the stage condition passes in every
	 * quick race.
	 */
	final void showPrompt(int screen) {
		if (((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
				|| GameState.areaIndex > 0) && !GameState.quickRace || GameState.quickRace)
				&& (this.lane != GameState.targetLane || this.trackId != GameState.targetRoute)
				&& !GameState.promptShown && this.peakVelocity <= 56888 && GameState.finishState < 0
				&& (GameState.isKeyHeld(2) || GameState.isKeyHeld(14)) && this.trackSide == 0) {
			GameState.menuChanged[0] = true;
			GameState.setState(screen);
			GameState.promptShown = true;
		}
	}

	/**
	 * Returns true when the current mode's objective counts as met at segment pos. A reversed car
	 * matches the mirrored index, so track length 20 and targetLane 5 count pos 14. When no
	 * objective is met, or the player has nothing left from ActorAi.getSpeed, only mode 2 can
	 * still succeed: all of the first three enemies must be in state 3 or inactive.
	 */
	final boolean canAdvance(int pos) {
		if ((GameState.gameMode != 0 && GameState.gameMode != 6 || this.trackId != GameState.targetRoute
				|| (this.reversed || pos != GameState.targetLane)
						&& (!this.reversed || pos != GameState.trackLength[this.trackId] - 1 - GameState.targetLane))
				&& (GameState.gameMode != 4
						|| GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] > 0)
				&& (GameState.gameMode != 1
						|| this.trackId != GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]
						|| this.lane > GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] + 1
								|| this.lane < GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] - 1
						|| GameState.enemies[0].lane != GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]])
				&& (GameState.gameMode != 3
						|| (GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] <= 0
								|| GameState.enemies[0].accelRate >= 0
								|| GameState.enemies[0].state != 3 && GameState.enemies[0].active)
								&& (GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] != 0
										|| !GameState.chaseStarted
										|| (this.trackId != GameState.targetRoute
												|| (this.reversed || pos != GameState.targetLane)
														&& (!this.reversed || pos != GameState.trackLength[this.trackId] - 1 - GameState.targetLane)
												|| anyCollision && GameState.alertLevel != 0)
												&& (GameState.targetRoute != 255
														|| GameState.chaseTimer < GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] * 1000)))
				&& (GameState.gameMode != 8
						|| !GameState.quickRace && GameState.areaIndex == 0
								&& GameState.missionIds[GameState.stageGroup][GameState.stageIndex] == 2
						|| this.trackId != GameState.targetRoute
						|| (this.reversed || pos != GameState.targetLane)
								&& (!this.reversed || pos != GameState.trackLength[this.trackId] - 1 - GameState.targetLane))
				&& (GameState.gameMode != 7
						|| GameScene.getRouteCost(GameState.player) <= GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]])
				&& (GameState.quickRace || GameState.areaIndex != 0
						|| GameState.missionIds[GameState.stageGroup][GameState.stageIndex] != 2
						|| GameState.finishState >= 0
						|| GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] != 100)
				|| ActorAi.getSpeed(GameState.player) <= 0) {
			switch (GameState.gameMode) {
			case 2:
				for (int index = 0; index < 3; index++) {
					if (GameState.enemies[index].state != 3 && GameState.enemies[index].active) {
						return false;
					}
				}
				return true;
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * True in mode 5 on the target track when the car sits in the target lane with speed left. It
	 * is also true when, before a stage whose start direction differs, the player is on the last
	 * checkpoint, unranked as first place by nothing else, and within 1024 of the target lane.
	 */
	final boolean isNearFinish() {
		if (GameState.gameMode == 5 && GameState.targetRoute == this.trackId) {
			if (GameState.stageIndex + 1 < GameState.stageCounts[GameState.stageGroup]
					&& GameState.missionStartDirs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex + 1]] != -1
					&& this.facing != GameState.missionStartDirs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex + 1]]
					&& GameState.player.checkpointIndex + 1 >= GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length) {
				int edge = this.reversed ? 1023 : 0;
				int offset = offsetBetween(GameState.targetLane, edge, this.lane, this.trackRow);
				if (this.reversed) {
					offset = -offset;
				}

				if (GameState.finishState == -1 && offset <= 1024 && GameState.playerRank == 1) {
					return true;
				}
			}

			if (ActorAi.getSpeed(GameState.player) > 0 && this.lane == GameState.targetLane) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the race should end for any reason. These are: the player has nothing left and no
	 * steer effect is active, a shown timer has hit zero, the rival finished in mode 5, the gauge
	 * is empty in mode 6, the player was caught in mode 3, or the mode 1 gauge is empty or full.
	 */
	final boolean shouldStop() {
		if (ActorAi.getSpeed(GameState.player) <= 0 && this.steerTarget <= 0
				|| (!GameState.quickRace || GameState.gameMode == 5)
						&& GameState.timerVisible[GameState.missionIndex] > 0 && GameState.timerValue <= 0L
				|| GameState.gameMode == 5 && GameState.rivalFinished
				|| GameState.gameMode == 6 && GameState.gaugeValues[GameState.missionIndex] <= 0
				|| GameState.gameMode == 3 && GameState.caught
				|| GameState.gameMode == 1 && (GameState.gaugeValues[GameState.missionIndex] <= 0
						|| GameState.gaugeValues[GameState.missionIndex] == GameState.gaugeMax[GameState.missionIndex])) {
			return true;
		}

		return false;
	}

	/**
	 * Applies each set bit once, in a fixed order. Bits 1, 2 and 64 raise drive and grip, bits 4
	 * and 8 raise stats[14], and bits 16 and 32 raise the three tyre stats. For example, bit 1
	 * with upgradeLevels[1] at 200 gives 232, while entry 0 at 50 drops to 42.
	 */
	public final void applyUpgrades(int upgrades) {
		if ((upgrades & 1) != 0) {
			this.upgradeDrive(16);
			this.upgradeGrip(16);
		}

		if ((upgrades & 2) != 0) {
			this.upgradeDrive(11);
			this.upgradeGrip(11);
		}

		if ((upgrades & 64) != 0) {
			this.upgradeDrive(0);
			this.upgradeGrip(8);
		}

		if ((upgrades & 4) != 0) {
			this.upgradeNitro(16);
		}

		if ((upgrades & 8) != 0) {
			this.upgradeNitro(11);
		}

		if ((upgrades & 16) != 0) {
			this.upgradeTire(20);
		}

		if ((upgrades & 32) != 0) {
			this.upgradeTire(14);
		}
	}

	private void upgradeDrive(int percent) {
		for (int index = 0; index < 5; index++) {
			if (index == 0) {
				this.upgradeLevels[index] = this.upgradeLevels[index] * (100 - percent) / 100;
			} else {
				this.upgradeLevels[index] = this.upgradeLevels[index] * (100 + percent) / 100;
			}
		}
	}

	private void upgradeGrip(int percent) {
		this.gripB = this.gripB * (100 + percent) / 100;
		this.gripA = this.gripA * (100 + percent) / 100;
	}

	private void upgradeNitro(int percent) {
		this.stats[14] = (short) ((this.stats[14] * (100 + percent)) / 100);
	}

	private void upgradeTire(int percent) {
		this.stats[16] = (short) ((this.stats[16] * (100 + percent)) / 100);
		this.stats[17] = (short) ((this.stats[17] * (100 + percent)) / 100);
		this.stats[18] = (short) ((this.stats[18] * (100 + percent)) / 100);
	}

	/**
	 * Chooses a lane slot from mask, whose slot 0 is its highest of laneCount bits. It returns the
	 * slot where the count of set bits seen reaches count and the slot is open. Closed slots come
	 * from flag bits 2-3 on the left and 4-5 on the right. For example, with 4 lanes, mask 0b0110
	 * and count 2, slot 2 is chosen if open. Otherwise it falls back to the first open masked
	 * slot, then to 0.
	 */
	final int gripAt(int mask, int count, int pos) {
		if (pos >= 0 && pos < GameState.trackLength[this.trackId]) {
			byte lanes = GameState.laneCount;
			int closedLeft = GameState.segmentFlags[GameState.trackOffset[this.trackId] + pos] >> 2 & 3;
			int closedRight = GameState.segmentFlags[GameState.trackOffset[this.trackId] + pos] >> 4 & 3;
			for (int slot = 0; slot < lanes; ++slot) {
				if ((mask >> lanes - slot - 1 & 1) == 1) {
					--count;
				}

				if (count <= 0 && slot > closedLeft - 1 && slot < lanes - closedRight) {
					return slot;
				}
			}

			for (int slot = 0; slot < GameState.laneCount; ++slot) {
				if ((mask >> lanes - slot - 1 & 1) == 1 && slot > closedLeft - 1 && slot < lanes - closedRight) {
					return slot;
				}
			}

			return 0;
		}

		return 0;
	}

	/**
	 * Maps directions 0 to 3 to 512, 0, -512 and -1024, the same 512-per-direction steps
	 * drawSprites uses as its reference. Other values leave odometerB unchanged.
	 */
	final void alignHeading(int direction) {
		switch (direction) {
		case 0:
			this.odometerB = 512;
			break;
		case 1:
			this.odometerB = 0;
			break;
		case 2:
			this.odometerB = -512;
			break;
		case 3:
			this.odometerB = -1024;
			break;
		default:
			return;
		}
	}

	/**
	 * Clears per-race flags and effects and sets the facing through ActorAi. It must run after
	 * reversed is set, because nextSection is taken from the end table matching the travel
	 * direction.
	 */
	final void reset(int section, int direction) {
		this.steerSpeed = 0;
		this.pitPenalty = 0;
		this.lapBonus = 0;
		this.launched = 0;
		this.started = false;
		this.steerTarget = 0;
		this.crashed = false;
		this.finished = false;
		ActorAi.setFacing(this, direction);
		this.gripB = 143360;
		this.gripA = Canvas3D.randomInt(80, 8);
		this.nextSection = (this.reversed ? GameState.sideTableB : GameState.sideTableA)[section];
	}

	/**
	 * True when second is one step after first modulo 4. For example, 3 then 0 gives 3 - 0 = 3,
	 * which counts.
	 */
	static boolean isLeftTurn(int first, int second) {
		if (first - second != -1 && first - second != 3) {
			return false;
		}

		return true;
	}

	static boolean isRightTurn(int first, int second) {
		if (first - second != 1 && first - second != -3) {
			return false;
		}

		return true;
	}

	/**
	 * True on the two junction positions just past the far end of the track. For example, track
	 * length 20 with laneWidths 6 gives half 3, so positions 22 and 23.
	 */
	static boolean atJunction(int section, int track, int pos) {
		int half = GameState.laneWidths[section] >> 1;
		if (pos != GameState.trackLength[track] + half && pos != GameState.trackLength[track] + half - 1) {
			return false;
		}

		return true;
	}

	/**
	 * Starts at a random slot and walks the four slots in a cycle for one that has a link and does
	 * not lead back to track. Setting tries to 4 ends the loop early. If no slot qualifies, four
	 * steps bring it back to the starting slot, which is returned.
	 */
	static int pickDirection(int section, int track) {
		int slot = Canvas3D.randomRange(0, 4);
		for (int tries = 0; tries < 4; tries++) {
			int link;
			if ((link = GameState.neighbors[section][slot]) != 255 && link > 128) {
				link = 254 - link;
			}

			if (link != 255 && track != link) {
				tries = 4;
			} else {
				slot++;
				slot %= 4;
			}
		}

		return slot;
	}

	/**
	 * Steers a traffic car off the road. A car travelling like the player heads right and one
	 * travelling against it heads left. A walled side keeps it stats[7]+50 inside, and an open
	 * side sends it 350 beyond. Off the segment range it heads away from the player. steerSpeed
	 * blends toward the remaining gap by min(delta*4, 4096)/4096 per call, so delta 256 closes a
	 * quarter.
	 */
	private void steerToward(int delta) {
		int target;
		if (this.trackPos < GameState.trackLength[this.trackId] && this.trackPos >= 0) {
			int wall = GameState.segmentFlags[GameState.trackOffset[this.trackId] + this.trackPos] & 3;
			if (this.reversed == GameState.player.reversed) {
				target = wall == 3 || wall == 2 ? rightBound() - this.stats[7] - 50 : rightBound() + 350;
			} else {
				target = wall == 3 || wall == 1 ? leftBound() + this.stats[7] + 50 : leftBound() - 350;
			}
		} else {
			target = GameState.player.speed - this.speed < 0 ? rightBound() + 350 : leftBound() - 350;
		}

		int error = target - this.speed;
		this.steerSpeed += Math.min(Math.max(delta << 2, 0), 4096) * (error - this.steerSpeed) >> 12;
		this.speed += this.steerSpeed * delta >> 12;
	}

	/**
	 * Per-frame logic for traffic cars. An active car updates and collides with the ghost car and
	 * the enemies. An inactive car counts down the shared spawnDelay and respawns, alternating
	 * between ahead and behind the player.
	 */
	final void updateAi(int delta) throws Exception {
		if (this.active) {
			GameScene.updateSpritePosition(this);
			// The first frame after a hit picks the state: 2 for a wreck, 1 for a bump.
			if (this.started) {
				this.state = (byte) (this.crashed ? 2 : 1);
				this.started = false;
			}

			ActorAi.tickQueuedAction(this, delta);
			switch (this.state) {
			// A bumped car steers off the road and, once beyond either edge, is told to stop.
			case 1:
				if (this.velocity > 0) {
					this.steerToward(delta);
					if (this.speed <= rightBound() && this.speed >= leftBound()) {
						break;
					}

					this.targetVelocity = 0;
				}
				break;
			case 2:
				ActorAi.startAttack(this, false, false, true, false);
				this.state = 3;
				// fall through
			case 3:
				if (ActorAi.attackPhase(this, delta)) {
					this.state = 5;
				}
				break;
			case 4:
				ActorAi.updateChase(this);
				break;
			case 5:
				if (this.speed > 1024) {
					this.speed = 1024;
				} else if (this.speed < -1024) {
					this.speed = -1024;
				}
				break;
			default:
				break;
			}

			ActorAi.updatePhysics(this, delta);
			ActorAi.updateTrack(this);
			int distance = this.trackDistance(GameState.player);
			// Kind 2 cars are dropped once more than 5620 behind or 11764 ahead of the player.
			if (this.kind == 2 && (distance < -5620 || distance > 11764)) {
				this.active = false;
			}

			if (GameState.ghostCar != null && GameState.ghostCar.active
					&& (GameState.ghostCar.reversed != GameState.player.reversed
							|| GameState.ghostCar.trackId == GameState.player.trackId
									&& GameState.ghostCar.trackPos >= GameState.player.trackPos)) {
				ActorAi.resolveCollision(this, GameState.ghostCar, false);
			}

			if (GameState.gameMode != 4) {
				for (int index = 0; index < GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]; ++index) {
					if (GameState.enemies[index] != null) {
						ActorAi.resolveCollision(this, GameState.enemies[index], false);
					}
				}
			}
			return;
		}

		if (GameState.spawnEnabled) {
			GameState.spawnDelay -= delta;
			if (GameState.spawnDelay <= 0) {
				// Spawns are spaced 3276 apart in state 77 and 2048 apart otherwise.
				GameState.spawnDelay = GameState.state == 77 ? 3276 : 2048;
				boolean behind = GameState.spawnBehind;
				GameState.spawnBehind = !GameState.spawnBehind;
				this.respawn(behind);
			}
		}
	}

	/**
	 * Places this traffic car near the player. It faces the player's way when ahead and the
	 * opposite way when behind. Lane positions are stepped forward until ActorAi.scanAhead reports
	 * -1, then moved 6 further, or only behind cars 5 further in state 77. The spawn is skipped
	 * when the result falls off the track.
	 */
	private void respawn(boolean behind) throws Exception {
		this.startTrack = this.trackId = GameState.player.trackId;
		if (this.trackId > 128 && this.trackId != 255) {
			this.trackId = 254 - this.trackId;
		}

		this.facing = !behind ? GameState.player.facing : (GameState.player.facing + 2) % 4;
		int lane = GameState.player.lane;
		for (int probe = GameState.player.reversed ? GameState.trackLength[this.trackId] - lane : lane;
				ActorAi.scanAhead(this, probe) != -1; probe++) {
			if (GameState.player.reversed) {
				lane--;
			} else {
				lane++;
			}
		}

		this.lane = lane;
		if (GameState.state == 77) {
			if (GameState.player.reversed) {
				if (behind) {
					this.lane -= 5;
				}
			} else if (behind) {
				this.lane += 5;
			}
		} else {
			if (GameState.player.reversed) {
				this.lane -= 6;
			} else {
				this.lane += 6;
			}
		}

		if (this.lane < GameState.trackLength[this.trackId]
				&& this.lane > -(GameState.laneWidths[GameState.curRouteIdx] >> 1)) {
			this.trackRow = GameState.player.trackRow;
			ActorAi.spawnActorAt(this, GameState.player.trackId, this.lane, this.trackRow, 0, this.facing);
			int laneRange;
			int mask;
			if (behind) {
				laneRange = GameState.laneCount - GameState.openLanes;
				mask = ~GameState.laneMask;
			} else {
				laneRange = GameState.openLanes;
				mask = GameState.laneMask;
			}

			// Forward speed drops with the chosen rank among open lanes: 73955 less
			// pick*22755/laneRange. With laneRange 2, pick 1 gives 62578 and pick 2 gives 51200.
			int pick = Canvas3D.randomRange(1, laneRange + 1);
			this.velocity = 73955 - pick * 22755 / laneRange;
			this.targetVelocity = this.velocity;
			int slot = this.gripAt(mask, pick, this.trackPos);
			this.laneSlot = slot;
			this.laneLock = -1;
			// Lateral position starts at 400 ahead or -400 behind, with the slot's parity adding
			// or subtracting one more.
			this.speed = behind ? -400 - slot % 2 : 400 + slot % 2;
			this.prevSpeed = this.speed;
			this.restSpeed = this.speed;
			this.state = 4;
			this.stats[3] = 100;
			this.stats[14] = 100;
			this.active = true;
			return;
		}
	}

	/**
	 * Directions 0 and 3 use the start-end section table, and 1 and 2 use the far-end table.
	 */
	static int routeFor(int track, int direction) {
		if (direction != 0 && direction != 3) {
			return GameState.sideTableA[track];
		}

		return GameState.sideTableB[track];
	}

	/**
	 * Chooses one of five frames from the angle between this car's odometerB heading and a
	 * reference, in 256-wide buckets centred on 0. Negative angles reuse frames 1 to 3 mirrored
	 * with flag 1. For example, 300 gives baseFrame+1 and -300 the same frame mirrored. The
	 * reference follows the player's facing until near the track end or the race ends, then
	 * cameraAngle. fixed skips the choice.
	 */
	final void drawSprites(int x, int y, int depth, int baseFrame, boolean fixed) {
		int frame = baseFrame;
		int flags = 0;
		int heading;
		int reference;
		if (GameState.player.trackPos < GameState.trackLength[GameState.player.trackId]
				+ (GameState.laneWidths[GameState.player.nextSection] >> 1) - 2
				&& GameState.finishState < 0) {
			int direction = (GameState.player.facing + GameState.player.turnCount + 4) % 4;
			heading = this.odometerB;
			reference = 512 + direction * -512;
		} else {
			heading = this.odometerB;
			reference = GameState.cameraAngle;
		}

		int angle = Canvas3D.wrapAngle(heading - reference);
		if (!fixed) {
			if (angle >= -128 && angle < 128) {
				frame = baseFrame;
			} else if (angle >= 128 && angle < 384) {
				frame = baseFrame + 1;
			} else if (angle >= 384 && angle < 640) {
				frame = baseFrame + 2;
			} else if (angle >= 640 && angle < 896) {
				frame = baseFrame + 3;
			} else if (angle >= 896 && angle < 1152 || angle >= -1152 && angle < -896) {
				frame = baseFrame + 4;
			} else if (angle >= -384 && angle < -128) {
				frame = baseFrame + 1;
				flags = 1;
			} else if (angle >= -640 && angle < -384) {
				frame = baseFrame + 2;
				flags = 1;
			} else if (angle >= -896 && angle < -640) {
				frame = baseFrame + 3;
				flags = 1;
			}

			// jammed adds flag 2 to the chosen frame, while blocked replaces it with frame 18.
			if (this.jammed) {
				flags |= 2;
			} else if (this.blocked > 0) {
				frame = 18;
			}
		}

		ActorAi.drawScaledFrame(frame, depth, x, y, flags);
	}

	final void drawAt(int x, int y, int depth) {
		this.drawSprites(x, y, depth, 0, false);
	}

	/**
	 * Same measure as trackDistance but on the trackCol and trackCross pair, and with no
	 * cross-track handling.
	 */
	final int distanceTo(Car other) {
		int offset = offsetBetween(this.trackCol, this.trackCross, other.trackCol, other.trackCross);
		if (other.reversed) {
			offset = -offset;
		}

		return offset;
	}

	/**
	 * Returns the junction section the two tracks share, or -1. sideTableB holds the section at a
	 * track's start and sideTableA the one at its far end.
	 */
	static int commonSprite(int first, int second) {
		if (GameState.sideTableB[first] == GameState.sideTableB[second] || GameState.sideTableB[first] == GameState.sideTableA[second]) {
			return GameState.sideTableB[first];
		} else {
			return GameState.sideTableA[first] == GameState.sideTableA[second] || GameState.sideTableA[first] == GameState.sideTableB[second]
					? GameState.sideTableA[first]
					: -1;
		}
	}

	/**
	 * Signed distance when both cars share a track, using lane and trackRow in 1024-unit lanes and
	 * negated when the other car is reversed. Across tracks it is unsigned: each car's distance to
	 * the shared junction's centre, summed. It is Integer.MAX_VALUE when the tracks do not meet.
	 * For example, half-width 3 and lane 5 at the start junction give 8192.
	 */
	final int trackDistance(Car other) {
		if (this.trackId == other.trackId) {
			int offset = offsetBetween(this.lane, this.trackRow, other.lane, other.trackRow);
			if (other.reversed) {
				offset = -offset;
			}

			return offset;
		}

		int shared;
		if ((shared = commonSprite(other.trackId, this.trackId)) == -1) {
			return Integer.MAX_VALUE;
		}

		int half = GameState.laneWidths[shared] >> 1;
		int own = 0;
		int theirs = 0;
		if (shared == GameState.sideTableB[this.trackId]) {
			own = offsetBetween(-half, 0, this.lane, this.trackRow);
		} else if (shared == GameState.sideTableA[this.trackId]) {
			own = offsetBetween(this.lane, this.trackRow, GameState.trackLength[this.trackId] + half, 0);
		}

		if (shared == GameState.sideTableB[other.trackId]) {
			theirs = offsetBetween(-half, 0, other.lane, other.trackRow);
		} else if (shared == GameState.sideTableA[other.trackId]) {
			theirs = offsetBetween(other.lane, other.trackRow, GameState.trackLength[other.trackId] + half, 0);
		}

		return Math.abs(own) + Math.abs(theirs);
	}

	/**
	 * Returns the active car whose distance to this one lies within the bounds and is smallest, or
	 * null. Kind 1 cars in states 3, 8 and 9 are skipped. On equal distances the earlier array
	 * entry wins.
	 */
	final Car findNearest(Car[] cars, int count, int minDistance, int maxDistance) {
		Car nearest = null;
		int best = Integer.MAX_VALUE;

		for (int index = 0; index < count; ++index) {
			if (cars[index] != null && cars[index].active
					&& (cars[index].kind == 1 && cars[index].state != 8
							&& cars[index].state != 9 && cars[index].state != 3
							|| cars[index].kind != 1)) {
				int distance;
				if ((distance = cars[index].trackDistance(this)) >= minDistance
						&& distance <= maxDistance && distance < best) {
					best = distance;
					nearest = cars[index];
				}
			}
		}

		return nearest;
	}

	/**
	 * Lanes weigh 1024 rows each. For example, from (5, 100) to (3, 900) gives 2048 - 800 = 1248.
	 */
	static int offsetBetween(int fromPos, int fromRow, int toPos, int toRow) {
		return (fromPos - toPos << 10) + fromRow - toRow;
	}

	/**
	 * Advances the car by step along its heading projected onto the segment's curve. A 2048-entry
	 * sine table in 12-bit fixed point does the projection. subPos carries into trackPos every
	 * 1024, and a car of kind 0 adds or removes each passed segment's curve and slope from the
	 * running sums. For example, subPos 1000 plus 100 becomes 76 in the next segment.
	 */
	final void moveOnTrack(int step) {
		int move;
		if (this.trackPos >= 0 && this.trackPos < GameState.trackLength[this.trackId]) {
			move = step * Canvas3D.sin[-this.headingOffset
					+ GameState.segmentCurve[GameState.trackOffset[this.trackId] + this.trackPos] & 0x7ff] >> 12;
		} else {
			move = step * Canvas3D.sin[-this.headingOffset & 0x7ff] >> 12;
		}

		this.subPos += move;
		if (this.kind == 0) {
			GameState.totalDistance += (long) Math.abs(move);
		}

		while (this.subPos >= 1024) {
			if (this.kind == 0 && this.trackPos >= 0 && this.trackPos < GameState.trackLength[this.trackId]) {
				GameState.curveSum += GameState.segmentCurve[GameState.trackOffset[this.trackId] + this.trackPos];
				GameState.slopeSum += GameState.segmentSlope[GameState.trackOffset[this.trackId] + this.trackPos];
			}

			this.subPos -= 1024;
			++this.trackPos;
		}

		while (this.subPos < 0) {
			this.subPos += 1024;
			--this.trackPos;
			if (this.kind == 0 && this.trackPos >= 0 && this.trackPos < GameState.trackLength[this.trackId]) {
				GameState.curveSum -= GameState.segmentCurve[GameState.trackOffset[this.trackId] + this.trackPos];
				GameState.slopeSum -= GameState.segmentSlope[GameState.trackOffset[this.trackId] + this.trackPos];
			}
		}

		// For a car of kind 0 that has not finished, the route is recomputed on entering the
		// middle segment. Running off either end starts junction handling, which returns early.
		if (this.kind == 0 && GameState.finishState < 0) {
			if (this.prevTrackPos != this.trackPos && this.trackPos == GameState.trackLength[this.trackId] >> 1) {
				GameScene.computeRoute();
			}

			if (this.trackPos < 0 || this.trackPos >= GameState.trackLength[this.trackId]) {
				int exit = 0;
				byte size = GameState.laneWidths[GameState.curRouteIdx];
				int endPos = GameState.trackLength[this.trackId] + size / 2;
				int startPos = -(size / 2);
				// inside a junction the car is turned onto the crossing road
				if (!GameState.viewShifted) {
					// Turning far enough in a junction swaps the axes: distance into the junction
					// becomes the new lateral position, and the old lateral position becomes the
					// new segment position. For example, track length 20 and junction size 6 give
					// endPos 23. Then trackPos 21, subPos 200 and lateral 300 give lateral -1848
					// and position 22 with subPos 724.
					if (GameState.lateralView > 256) {
						this.odometerA -= 512;
						this.odometerC -= 512;
						GameState.viewAngle -= 512;
						int newSpeed = (this.trackPos - (this.trackPos < 0 ? startPos : endPos)) * 1024 + this.subPos;
						int lateral = -this.speed;
						this.trackPos = (this.trackPos < 0 ? startPos : endPos) + lateral / 1024;
						this.subPos = lateral % 1024;
						while (this.subPos < 0) {
							this.subPos += 1024;
							--this.trackPos;
						}

						this.prevTrackPos = this.trackPos;
						this.speed = newSpeed;
						GameState.viewShifted = true;
					} else if (GameState.lateralView < -256) {
						this.odometerA += 512;
						this.odometerC += 512;
						GameState.viewAngle += 512;
						int newSpeed = -((this.trackPos - (this.trackPos < 0 ? startPos : endPos)) * 1024 + this.subPos);
						int lateral = this.speed;
						this.trackPos = (this.trackPos < 0 ? startPos : endPos) + lateral / 1024;
						this.subPos = lateral % 1024;
						while (this.subPos < 0) {
							this.subPos += 1024;
							--this.trackPos;
						}

						this.prevTrackPos = this.trackPos;
						this.speed = newSpeed;
						GameState.viewShifted = true;
					}
				}

				// Passing far beyond the far end restarts the car just before the start, and the
				// start-side block below then picks the exit.
				if (this.trackPos > GameState.trackLength[this.trackId] + (GameState.sectionPadding + 1)) {
					this.trackPos = -(GameState.sectionPadding - 3) - 1;
					this.prevTrackPos = -(GameState.sectionPadding - 3) - 2;
				} else if (this.trackPos <= -(GameState.sectionPadding - 1)) {
					// The exit slot comes from the camera angle quadrant. A link value above 128
					// enters the next track from its far end, so it decodes to 254 - link and
					// flips reversed.
					if (GameState.cameraAngle > 256 && GameState.cameraAngle <= 768) {
						exit = 2;
						this.reversed = true;
					} else if (GameState.cameraAngle > -256 && GameState.cameraAngle <= 256) {
						exit = 3;
						this.reversed = false;
					} else if (GameState.cameraAngle > -768 && GameState.cameraAngle <= -256) {
						exit = 0;
						this.reversed = false;
					} else if (GameState.cameraAngle > -1280 && GameState.cameraAngle <= -768
							|| GameState.cameraAngle > 768 && GameState.cameraAngle <= 1280) {
						exit = 1;
						this.reversed = true;
					}

					if (GameState.neighbors[GameState.curRouteIdx][exit] != 255) {
						this.facing = (exit + 2) % 4;
						this.turnCount = 0;
						int link;
						if ((link = GameState.neighbors[GameState.curRouteIdx][exit]) > 128 && link != 255) {
							link = 254 - link;
							this.reversed = !this.reversed;
						}

						if (link != this.trackId) {
							this.trackId = link;
							this.startTrack = GameState.neighbors[GameState.curRouteIdx][exit];
							this.trackPos = GameState.trackLength[this.trackId] + GameState.sectionEntry + this.trackPos;
							this.prevTrackPos = this.trackPos - 1;
							Canvas3D.clearSections();
							Canvas3D.loadSection(GameState.curRouteIdx, false);
						}
					}
				}

				if (this.trackPos < 0) {
					byte section;
					// Backing out of the start loads the section behind the car when it differs
					// from the current one.
					if (this.velocity < 0 && (section = (this.reversed ? GameState.sideTableA : GameState.sideTableB)[this.trackId]) != GameState.curRouteIdx) {
						GameState.loadedSegments = 0;
						Canvas3D.clearSections();
						Canvas3D.loadSection(section, false);
					}

					if (GameState.cameraAngle > 256 && GameState.cameraAngle <= 768) {
						exit = 0;
						this.reversed = true;
					} else if (GameState.cameraAngle > -256 && GameState.cameraAngle <= 256) {
						exit = 1;
						this.reversed = false;
					} else if (GameState.cameraAngle > -768 && GameState.cameraAngle <= -256) {
						exit = 2;
						this.reversed = false;
					} else if (GameState.cameraAngle > -1280 && GameState.cameraAngle <= -768
							|| GameState.cameraAngle > 768 && GameState.cameraAngle <= 1280) {
						exit = 3;
						this.reversed = true;
					}

					// Taking an exit at the start side marks a section reload as pending. It
					// switches track, flags leaving the route, and may change music. It may carry
					// the ghost car and first enemy onto the new track behind the player, mirrors
					// track data to match the travel direction, and reloads sections.
					if (GameState.neighbors[GameState.curRouteIdx][exit] != 255) {
						GameState.sectionPending = true;
						this.facing = exit;
						this.turnCount = 0;
						int link;
						if ((link = GameState.neighbors[GameState.curRouteIdx][exit]) > 128 && link != 255) {
							link = 254 - link;
							this.reversed = !this.reversed;
						}

						if (link != this.trackId) {
							int previous = this.trackId;
							this.trackId = link;
							this.startTrack = GameState.neighbors[GameState.curRouteIdx][exit];
							if (GameState.targetRoute != -1 && this.trackId != GameState.startTracks[2]) {
								GameState.offRoute = true;
							}

							int music;
							if (GameState.trackMusic[previous] != GameState.trackMusic[this.trackId]
									&& (music = GameState.trackMusic[this.trackId] & 0xfff) != 4095) {
								GameState.postMessage(music, 16384, 2263091, 5, false);
							}

							// Draws one of three results. The ghost car skips following only when
							// ghostSkip is set and the draw comes up 0.
							int roll = Math.abs(Canvas3D.rng.nextInt() % 3) != 0 ? 1 : 0;
							// the ghost car follows the player onto the new track
							if ((!GameState.ghostSkip || roll != 0)
									&& (GameState.gameMode != 3 || GameState.ghostCar.state == 9 || anyCollision)
									&& (GameState.ghostCar.trackPos < this.trackPos
											|| GameState.ghostCar.trackPos == this.trackPos && GameState.ghostCar.subPos < this.subPos
											|| this.trackId != GameState.ghostCar.trackId)) {
								GameState.ghostCar.trackId = this.trackId;
								ActorAi.setFacing(GameState.ghostCar, this.facing);
								GameState.ghostCar.trackPos = this.trackPos;
								GameState.ghostCar.prevTrackPos = this.prevTrackPos;
								GameState.ghostCar.lane = this.lane;
								GameState.ghostCar.trackCol = this.trackCol;
								GameState.ghostCar.subPos = 0;
								GameState.ghostCar.speed = this.speed < 0 ? 500 : -500;
								GameState.ghostCar.nextSection = this.nextSection;
							}

							Car enemy;
							if (GameState.gameMode == 3 && GameState.enemyCounts[GameState.missionIndex] != 0
									&& this.state != 8 && this.state != 9 && this.state != 3
									&& ((enemy = GameState.enemies[0]).trackPos < this.trackPos
											|| enemy.trackPos == this.trackPos && enemy.subPos < this.subPos
											|| this.trackId != enemy.trackId)) {
								enemy.trackId = this.trackId;
								ActorAi.setFacing(enemy, this.facing);
								enemy.trackPos = this.trackPos;
								enemy.prevTrackPos = this.prevTrackPos;
								enemy.subPos = 0;
								enemy.speed = this.speed < 0 ? 500 : -500;
								enemy.lane = this.lane;
								enemy.trackCol = this.trackCol;
								enemy.nextSection = this.nextSection;
							}

							GameState.ghostSkip = false;
							GameState.ghostFlag = false;
							if (GameState.ghostCar.state == 9) {
								short[] route = new short[GameState.ghostCar.routePlan.length];
								System.arraycopy(GameState.ghostCar.routePlan, 0, route, 0, GameState.ghostCar.routePlan.length);
								GameState.ghostCar.routePlan = null;
								GameState.ghostCar.routePlan = new short[route.length + 1];
								System.arraycopy(route, 0, GameState.ghostCar.routePlan, 0, route.length);
								GameState.ghostCar.routePlan[GameState.ghostCar.routePlan.length - 1] = (short) this.facing;
							}

							if (this.reversed != GameState.trackMirrored[this.trackId]) {
								this.mirrorLane();
							}

							Canvas3D.clearSections();
							Canvas3D.loadSection(GameState.curRouteIdx, false);
						}
					}
				}
				return;
			}

			// After a pending switch, once back on the road, the new section loads and every
			// stored angle is rebased by the accumulated curve sum before curveSum is cleared.
			if (this.trackPos >= 0 && GameState.sectionPending) {
				byte section = (this.reversed ? GameState.sideTableB : GameState.sideTableA)[this.trackId];
				if (GameState.curRouteIdx != section) {
					Canvas3D.clearSections();
					Canvas3D.loadSection(section, true);
					GameState.viewAngle = Canvas3D.wrapAngle(GameState.viewAngle - GameState.curveSum);
					GameState.viewTarget = Canvas3D.wrapAngle(GameState.viewTarget - GameState.curveSum);
					this.odometerA = Canvas3D.wrapAngle(this.odometerA - GameState.curveSum);
					this.odometerC = Canvas3D.wrapAngle(this.odometerC - GameState.curveSum);
					GameState.curveSum = 0;
					GameState.viewShifted = false;
					GameState.sectionPending = false;
				}
			}
		}
	}

	/**
	 * Keeps velocity and peakVelocity in step. setX overwrites both.
	 */
	final void moveX(int amount) {
		this.velocity += amount;
		this.peakVelocity += amount;
	}

	final void setX(int value) {
		this.velocity = value;
		this.peakVelocity = value;
	}

	static int leftBound() {
		return -GameState.roadHalfWidth;
	}

	static int rightBound() {
		return GameState.roadHalfWidth;
	}

	/**
	 * Recomputes edgeFlag from the car's left and right extents, with the right edge checked last
	 * so it wins when both overflow. For example, roadHalfWidth 500, position -480 and left extent
	 * 40 overflow the left side, giving edgeSide 1 and edgeFlag 1.
	 */
	final void updateOrientation() {
		this.edgeFlag = 0;
		int left = this.speed - this.stats[7 + this.steerAngle];
		int right = this.speed + this.stats[7 - this.steerAngle];
		int low = leftBound();
		if (left < low) {
			this.edgeSide = 1;
			this.edgeFlag = right < low ? 2 : 1;
		}

		int high = rightBound();
		if (right > high) {
			this.edgeSide = 2;
			this.edgeFlag = left > high ? 2 : 1;
		}
	}

	/**
	 * True only for opposite directions modulo 4, such as 1 and 3.
	 */
	static boolean isReversed(int direction, int other) {
		if (direction == (other + 2) % 4) {
			return true;
		}

		return false;
	}

	/**
	 * Reverses travel on the same track. Segment and sub-position are mirrored through GameState,
	 * the next section switches to the other end, and odometerB shifts 1024 toward the opposite
	 * half, so 512 becomes -512.
	 */
	final void turnAround() {
		this.facing = (this.facing + 2) % 4;
		this.reversed = !this.reversed;
		this.nextSection = (this.reversed ? GameState.sideTableB : GameState.sideTableA)[this.trackId];
		this.trackPos = GameState.mirrorPos(this.trackId, this.trackPos);
		this.subPos = GameState.mirrorSub(this.subPos);
		this.odometerB = this.odometerB < 0 ? this.odometerB + 1024 : this.odometerB - 1024;
	}

	/**
	 * Runs the pause menu screens chosen by GameState.state: 55 for the main pause list, 56 for a
	 * yes/no confirmation and 57 for options. Any other state sets exitRequested. Each screen
	 * redraws only when its menuChanged flag is set, and a negative keyHeldTicks[18] returns to
	 * the previous screen.
	 */
	static void runMenu() throws Exception {
		switch (GameState.state) {
		case 55:
			GameState.resumed = false;
			if (GameState.firstEntry) {
				GameState.menuChanged[0] = true;
				GameState.firstEntry = false;
			}

			if (GameState.menuChanged[0]) {
				SceneRenderer.drawFrame();
				// firstEntry and forceRedraw are raised only around GameScene.drawFrame, so that
				// call draws as on a first frame.
				GameState.firstEntry = true;
				GameState.forceRedraw = true;
				GameScene.drawFrame();
				GameState.firstEntry = false;
				GameState.setClip(0, 0, 176, 206);
				GameState.layoutY = GameScene.drawBottomBarHeight(6, 4209735, 27, 28);
				GameState.layoutY += 8;
				for (GameState.menuLoop = 0; GameState.menuLoop < 6; GameState.menuLoop++) {
					if (GameState.menuLoop == GameState.menuCursor[0]) {
						GameScene.drawTileStripRow(GameState.layoutY - 8, GameState.menuLoop, 16235587);
					}

					GameState.menuSuffix = -1;
					if (GameState.menuSuffix == -1) {
						GameState.drawTextId(GameState.pauseItems[GameState.menuLoop], 0, 88,
								GameState.layoutY + 17 * GameState.menuLoop, 3);
					} else {
						GameState.drawText(GameState.concat(Canvas3D.getText(GameState.pauseItems[GameState.menuLoop]),
								Canvas3D.getText(GameState.menuSuffix)), 0, 88, GameState.layoutY + 17 * GameState.menuLoop, 3);
					}
				}

				GameState.menuChanged[0] = false;
			}

			GameState.backEnabled = GameState.menuCursor[0] != 0;
			if (GameState.updateMenuCursor(0, GameState.pauseItems.length, 1, 8, 2, 14, true)) {
				// Entries 2, 4 and 5 all go through the confirmation screen, which reads
				// menuCursor[0] to know which action was confirmed. Entry 3 opens the options.
				switch (GameState.menuCursor[0]) {
				case 0:
					GameState.backEnabled = true;
					GameState.setState(52);
					break;
				case 1:
					GameState.restartRequested = true;
					GameState.setState(53);
					break;
				case 2:
					GameState.setState(56);
					break;
				case 3:
					GameState.setState(57);
					break;
				case 4:
					GameState.setState(56);
					break;
				case 5:
					GameState.setState(56);
					break;
				case 7:
					GameState.setState(60);
					break;
				default:
					break;
				}
			}

			if (GameState.keyHeldTicks[18] < 0) {
				GameState.setState(52);
				return;
			}
			break;
		case 56:
			if (GameState.firstEntry) {
				SceneRenderer.drawFrame();
				GameScene.drawFrame();
				GameState.menuCursor[1] = 0;
				GameState.menuChanged[1] = true;
				GameState.firstEntry = false;
			}

			if (GameState.menuChanged[1]) {
				SceneRenderer.drawFrame();
				GameScene.drawFrame();
				GameState.setClip(0, 0, 176, 206);
				GameState.layoutY = GameScene.drawBottomBarHeight(3, 4209735, 27, 28);
				GameState.layoutY += 8;
				GameState.drawTextId(23, 0, 88, GameState.layoutY, 3);
				GameState.layoutY += 17;
				for (GameState.menuLoop = 0; GameState.menuLoop < 2; GameState.menuLoop++) {
					if (GameState.menuLoop == GameState.menuCursor[1]) {
						GameScene.drawTileStripRow(GameState.layoutY - 8, GameState.menuLoop, 16235587);
					}

					GameState.drawTextId(GameState.menuLoop == 0 ? 24 : 25, 0, 88,
							GameState.layoutY + 17 * GameState.menuLoop, 3);
				}

				GameState.menuChanged[1] = false;
			}

			if (GameState.keyHeldTicks[18] < 0) {
				GameState.setState(55);
				return;
			}

			// Confirming entry 4 unloads the level, entry 5 returns to state 0, and entry 2
			// restarts the cup. A restart adds 200 to retryCost and may reload the area
			// background.
			GameState.backEnabled = GameState.menuCursor[0] != 2 || GameState.menuCursor[1] == 0;
			if (GameState.updateMenuCursor(1, 2, 1, 8, 2, 14, true)) {
				GameState.backEnabled = true;
				if (GameState.menuCursor[1] == 0) {
					GameState.setState(55);
					return;
				}

				if (GameState.menuCursor[0] == 4) {
					Canvas3D.applySettings(false);
					GameScene.unloadLevel();
					GameState.resumed = true;
					GameState.setStateWithArg(12, 16);
					return;
				}

				if (GameState.menuCursor[0] == 5) {
					Canvas3D.applySettings(false);
					GameState.setState(0);
					return;
				}

				if (GameState.menuCursor[0] == 2) {
					GameState.menuCursor[0] = 0;
					GameState.resumed = true;
					GameState.retryCost += 200;
					GameState.retryCount++;
					GameState.retried = true;
					GameState.selectCup(GameState.stageGroup);
					GameState.menuCursor[0] = 0;
					if (GameState.reloadBackground) {
						GameState.background = null;
						Canvas3D.openPack("/3");
						GameState.background = Canvas3D.getImage(GameState.backgroundIds[GameState.areaIndex][1]);
						Canvas3D.closePack();
					}

					GameState.setState(GameState.quickRace ? 85 : 73);
					GameState.restarting = true;
					return;
				}
			}
			break;
		case 57:
			GameState.resumed = false;
			if (GameState.firstEntry) {
				GameState.menuChanged[1] = true;
				GameState.firstEntry = false;
			}

			if (GameState.menuChanged[1]) {
				SceneRenderer.drawFrame();
				GameState.firstEntry = true;
				GameState.forceRedraw = true;
				GameScene.drawFrame();
				GameState.firstEntry = false;
				GameState.setClip(0, 0, 176, 206);
				GameState.layoutY = GameScene.drawBottomBarHeight(3, 4209735, 27, 28);
				GameState.layoutY += 8;
				for (GameState.menuLoop = 0; GameState.menuLoop < 3; GameState.menuLoop++) {
					if (GameState.menuLoop == GameState.menuCursor[1]) {
						GameScene.drawTileStripRow(GameState.layoutY - 8, GameState.menuLoop, 16235587);
					}

					GameState.menuSuffix = -1;
					if (GameState.menuLoop == 0) {
						GameState.menuSuffix = GameState.musicOn ? 22 : 18;
					} else if (GameState.menuLoop == 1) {
						GameState.menuSuffix = GameState.vibrateOn ? 22 : 18;
					} else if (GameState.menuLoop == 2) {
						GameState.menuSuffix = GameState.showHints ? 84 : 85;
					}

					if (GameState.menuSuffix == -1) {
						GameState.drawTextId(GameState.optionItems[GameState.menuLoop], 0, 88,
								GameState.layoutY + 17 * GameState.menuLoop, 3);
					} else {
						GameState.drawText(GameState.concat(Canvas3D.getText(GameState.optionItems[GameState.menuLoop]),
								Canvas3D.getText(GameState.menuSuffix)), 0, 88, GameState.layoutY + 17 * GameState.menuLoop, 3);
					}
				}

				GameState.menuChanged[1] = false;
			}

			GameState.backEnabled = GameState.menuCursor[1] != 0;
			// Selecting an option toggles music, vibration or hints. Vibration pulses once when
			// turned on, and settings are saved through Canvas3D.applySettings.
			if (GameState.updateMenuCursor(1, GameState.optionItems.length, 1, 8, 2, 14, true)) {
				switch (GameState.menuCursor[1]) {
				case 0:
					GameState.musicOn = !GameState.musicOn;
					SpriteSheet.showProgress();
					GameState.backEnabled = true;
					break;
				case 1:
					GameState.vibrateOn = !GameState.vibrateOn;
					if (GameState.vibrateOn) {
						GameState.vibrate(200);
					}
					break;
				case 2:
					GameState.showHints = !GameState.showHints;
					break;
				default:
					break;
				}

				GameState.menuChanged[1] = true;
				System.out.println(GameState.settingsInfo);
				Canvas3D.applySettings(true);
			}

			if (GameState.keyHeldTicks[18] < 0) {
				GameState.setState(55);
				return;
			}
			break;
		default:
			GameState.exitRequested = true;
			break;
		}
	}

	/**
	 * Runs the race-flow screens chosen by GameState.state: 60 for a wrapped text page, 63 for a
	 * screen wipe, 64 for staged loading, 65 for reward screens and 80 for the end-of-race scene.
	 * Any other state sets exitRequested.
	 */
	static void runRaceMenu() throws Exception {
		switch (GameState.state) {
		case 60:
			if (GameState.firstEntry) {
				if (GameState.resetSelection) {
					GameState.menuCursor[1] = 0;
				}

				GameState.menuChanged[1] = true;
				GameState.firstEntry = false;
			}

			if (GameState.menuChanged[1]) {
				byte[] text = Canvas3D.getText(29);
				byte[] lines = GameState.wrapText(text, 0, 171);
				GameState.lineCount = 1;
				// Counts line-feed bytes in the wrapped text, plus one, so the bar height fits
				// every line.
				for (GameState.menuLoop = 0; GameState.menuLoop < lines.length; GameState.menuLoop++) {
					if (lines[GameState.menuLoop] == 10) {
						++GameState.lineCount;
					}
				}

				SceneRenderer.drawFrame();
				GameState.firstEntry = true;
				GameScene.drawFrame();
				GameState.firstEntry = false;
				GameState.setClip(0, 0, 176, 206);
				GameState.layoutY = GameScene.drawBottomBarHeight(GameState.lineCount, 4209735, 27,
						GameState.menuCursor[1] < 1 ? 26 : -1);
				GameState.layoutY += 17 * GameState.lineCount / 2;
				GameState.drawTextBlock(lines, 0, 88, GameState.layoutY, 3);
				GameState.menuChanged[1] = false;
			}

			if ((GameState.keyHeldTicks[5] < 0 || GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)
					&& GameState.menuCursor[1] < 1) {
				++GameState.menuCursor[1];
				GameState.menuChanged[1] = true;
			}

			if (GameState.keyHeldTicks[18] < 0) {
				if (GameState.menuCursor[1] > 0) {
					GameState.menuChanged[1] = true;
					GameState.menuCursor[1]--;
					return;
				}

				GameState.leaveMenu();
				return;
			}
			break;
		case 63:
			// screen wipe transition
			GameState.stateFrame += GameState.wipeSpeed >> 12;
			GameState.graphics.setClip(0, 0, 176, 206);
			GameState.graphics.setColor(0);
			// The black area grows from the left as stateFrame advances. Ten strips of shrinking
			// width, spaced by the square of their index, give it a ragged edge. The wipe ends at
			// 352, twice the 176-pixel screen width.
			GameState.wipeX = GameState.stateFrame - 176;
			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 0, GameState.wipeX, 206);
			for (GameState.menuLoop = 0; GameState.menuLoop < 10; GameState.menuLoop++) {
				GameState.graphics.fillRect(GameState.wipeX + GameState.menuLoop * GameState.menuLoop, 0,
						10 - GameState.menuLoop, 206);
			}

			GameState.stateFrame += GameState.frameDelta * 25 >> 12;
			if (GameState.stateFrame >= 352) {
				GameState.setState(64);
				return;
			}
			break;
		case 64:
			System.gc();
			// Loading runs one step per frame: clear to black, wait a frame, adjust the stage
			// group outside quick races, then move to nextState. A quick race skips the third
			// step.
			if (GameState.stateFrame == 0) {
				GameState.setState(GameState.nextState);
				return;
			}

			if (GameState.loadRequested) {
				Canvas3D.closePack();
				System.gc();
				GameState.stateFrame = 0;
			}

			if (GameState.stateFrame == 0) {
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 176, 206);
				++GameState.stateFrame;
			} else if (GameState.stateFrame == 1) {
				++GameState.stateFrame;
			} else if (GameState.stateFrame == 2) {
				if (!GameState.quickRace) {
					if (!GameState.quickRace && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2) {
						GameState.stageGroup = 0;
					}

					++GameState.stateFrame;
				} else {
					GameState.setState(GameState.nextState);
				}
			} else if (GameState.stateFrame == 3) {
				GameState.setState(GameState.nextState);
			}

			GameScene.drawRowHighlightBar(88, 200, 1, 1);
			return;
		case 65: {
			byte rewardType = 0;
			byte reward = 0;
			int objectiveRewardCount = 0;
			int chapterRewardCount = 0;
			int objective;
			// Picks this screen's reward from the objective list when one exists, otherwise from
			// the stage group's list. rewardIndex walks through it. Type 0 means nothing is left
			// and, at 100 percent progress without allUnlocked, forces that result.
			if ((objective = GameState.objectiveMode ? GameState.missionIndex + 1 : GameState.missionIndex) > 0) {
				objectiveRewardCount = GameState.unlockCounts[objective - 1];
			}

			if (GameState.stageGroup > 0) {
				chapterRewardCount = GameState.groupRewardCounts[GameState.stageGroup - 1];
			}

			if (objectiveRewardCount > 0) {
				if (GameState.rewardIndex < objectiveRewardCount) {
					rewardType = GameState.rewardTypes[GameState.unlockLists[objective - 1][GameState.rewardIndex]];
					reward = (byte) GameState.rewardValues[GameState.unlockLists[objective - 1][GameState.rewardIndex]];
				}
			} else if (chapterRewardCount > 0 && GameState.rewardIndex < chapterRewardCount) {
				rewardType = GameState.rewardTypes[GameState.groupRewards[GameState.stageGroup - 1][GameState.rewardIndex]];
				reward = (byte) GameState.rewardValues[GameState.groupRewards[GameState.stageGroup - 1][GameState.rewardIndex]];
			}

			if (GameState.progressPct == 100 && !GameState.allUnlocked) {
				rewardType = 0;
			}

			if (GameState.stateFrame == 0) {
				GameState.background = null;
				GameState.rewardsDone = false;
				GameScene.drawRowHighlightBar(88, 184, 5, 5);
			}

			if (rewardType != 0) {
				GameState.graphics.setClip(0, 0, 176, 206);
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 176, 206);
				GameState.graphics.setColor(-85727);
				GameState.graphics.drawLine(0, 4, 176, 4);
				GameState.graphics.drawLine(0, 202, 176, 202);
				GameState.drawGradient(GameState.graphics, 0, 9, 176, 14, 16750689, 16772961, true);
				GameState.drawTextId(194 + rewardType - 1, 0, 88, 12, 17);
			}

			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 196, 176, 10);
			if ((GameState.totalTime & 0x1ffL) <= 255L) {
				GameState.drawTextId(87, 0, 88, 202, 33);
			}

			System.out.println("rewardType = " + rewardType);
			System.out.println("reward = " + reward);
			switch (rewardType) {
			case 0:
				GameState.rewardIndex = 0;
				GameScene.releaseSprite(19);
				if (GameState.background == null) {
					Canvas3D.openPack("/3");
					GameState.background = Canvas3D.getImage(GameState.backgroundIds[GameState.areaIndex][1]);
					Canvas3D.closePack();
				}

				GameState.rewardsDone = true;
				// With all rewards shown, the flow chooses where to go next: the next stage group,
				// an end cutscene, the next area or the completion screen. Bonus stages and stage
				// 0 add their own detours.
				if (objectiveRewardCount > 0) {
					if (GameState.objectiveMode) {
						GameState.objectiveProgress = 0;
						GameState.targetRoute = -1;
						GameState.targetLane = -1;
						GameState.targetFlag = 0;
						GameState.stageIndex = 0;
						GameState.stageTime = 0L;
						GameState.bestTimes[GameState.stageGroup] = -1;
						++GameState.stateFrame;
						++GameState.stageGroup;
						if (GameState.isBonus) {
							GameState.stageGroup = 0;
							GameState.stageIndex = 0;
							GameScene.unloadLevel();
							GameState.setStateWithArg(12, 16);
							break;
						}

						if (GameState.endCutscenes[GameState.stageGroup - 1] < 255) {
							GameState.objectiveMode = true;
							--GameState.stageGroup;
							GameState.nextState = 67;
							GameState.setState(63);
							break;
						}

						GameScene.unloadLevel();
						if (GameState.areaIndex < 2) {
							++GameState.areaIndex;
							GameState.setState(43);
						} else {
							GameState.progressPct = 100;
							GameState.stageIndex = 0;
							GameState.missionIndex = 0;
							GameState.areaIndex = 0;
							GameState.stageGroup = 0;
							GameScene.unloadLevel();
							GameState.setStateWithArg(12, 5);
						}

						GameState.stageGroup = 0;
						GameState.missionIndex = 0;
						GameState.stageIndex = 0;
						break;
					}

					if (GameState.stageIndex == 0 && GameState.bonusSpec[GameState.stageGroup] < 255 && !GameState.isBonus) {
						GameState.setState(66);
						break;
					}

					if (GameState.stageIndex == 0) {
						GameState.nextState = 61;
						GameState.setState(64);
						break;
					}

					GameState.setState(73);
					break;
				}

				if (GameState.bonusSpec[GameState.stageGroup] < 255 && !GameState.isBonus) {
					GameState.setState(66);
					break;
				}

				if (GameState.stageIndex == 0) {
					GameState.nextState = 61;
					GameState.setState(64);
					break;
				}

				GameState.setState(61);
				break;
			case 1:
				if (GameState.stateFrame == 0) {
					Canvas3D.openPack("/4");
					GameState.loadSprite(19, false);
					Canvas3D.closePack();
					++GameState.stateFrame;
				}

				GameState.drawCarStats(reward - 7);
				GameState.drawTextId(226 + (reward - 7), 0, 88, 37, 17);
				GameState.menuCursor[1] = 0;
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(212), 1, 176), 1, 88, 168, 17);
				break;
			case 2:
				System.out.println("s_objectiveReward[currentObjective - 1][s_rewardIndex] = "
						+ GameState.unlockLists[objective - 1][GameState.rewardIndex]);
				// Upgrade purchase screen. stateFrame 2 and 3 toggle on qualifying keys when money
				// allows, and 5 onward plays the upgrade animation.
				if (GameState.stateFrame == 0) {
					Canvas3D.openPack("/4");
					GameState.loadSprite(19, false);
					Canvas3D.closePack();
					GameState.stateFrame = 2;
					GameState.purchased = false;
				} else if (GameState.stateFrame >= 5) {
					GameState.forceRedraw = true;
					SpriteSheet.drawUpgradeScreen(reward, GameState.stateFrame++ - 5, objective);
				} else if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
						|| GameState.areaIndex > 0) && !GameState.quickRace && GameState.money >= 500
						&& (GameState.isKeyHeld(3) || GameState.isKeyHeld(1) || GameState.isKeyHeld(2)
								|| GameState.isKeyHeld(4) || GameState.isKeyHeld(8) || GameState.isKeyHeld(14)
								|| GameState.isKeyHeld(10) || GameState.isKeyHeld(12))
						&& GameState.money > 0
						&& GameState.rewardPrices[GameState.unlockLists[objective - 1][GameState.rewardIndex]] > 0) {
					System.out.println("aaa");
					++GameState.stateFrame;
					if (GameState.stateFrame == 4) {
						GameState.stateFrame = 2;
					}

					GameState.keyDelay = 0;
				}

				if (GameState.stateFrame < 5) {
					SpriteSheet.drawUpgradeScreen(reward, 0, objective);
				}
				break;
			case 3:
				if (GameState.stateFrame == 0) {
					switch (reward) {
					case 0:
						GameState.rewardSlot = 3;
						break;
					case 1:
						GameState.rewardSlot = 2;
						break;
					case 2:
						GameState.rewardSlot = 0;
						break;
					case 3:
						GameState.rewardSlot = 1;
						break;
					default:
						break;
					}

					++GameState.stateFrame;
				}

				GameState.drawTextId(222 + reward, 0, 75, 93, 20);
				GameState.menuCursor[1] = 0;
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(225), 1, 100), 1, 76, 105, 20);
				break;
			case 4:
				if (GameState.stateFrame == 0) {
					switch (reward) {
					case 2:
						GameState.rewardSlot = 1;
						break;
					case 3:
						GameState.rewardSlot = 2;
						break;
					case 5:
						GameState.rewardSlot = 3;
						break;
					case 11:
						GameState.rewardSlot = 0;
						break;
					default:
						break;
					}

					Canvas3D.openPack("/4");
					GameState.loadSprite(10, false);
					Canvas3D.closePack();
					++GameState.stateFrame;
				}

				GameState.spriteSlots[10].drawFrame(GameState.graphics, 0, 88, 131, 0);
				GameState.drawTextId(213 + GameState.rewardSlot, 0, 88, 43, 17);
				GameState.menuCursor[1] = 0;
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(217 + GameState.rewardSlot), 1, 168), 1, 4, 72, 20);
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(212), 1, 168), 1, 88, 170, 17);
				break;
			case 6:
				GameState.drawTextId(230 + reward - 1, 0, 88, 48, 17);
				GameState.menuCursor[1] = 0;
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(212), 1, 168), 1, 88, 62, 17);
				break;
			case 7:
				if (GameState.stateFrame == 0) {
					Canvas3D.openPack("/4");
					GameState.loadSprite(14, false);
					Canvas3D.closePack();
					++GameState.stateFrame;
				}

				GameState.spriteSlots[14].drawFrame(GameState.graphics, 72, 88, 131, 0);
				GameState.drawTextId(242, 0, 88, 48, 17);
				GameState.menuCursor[1] = 0;
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(243), 1, 168), 1, 4, 62, 20);
				GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(212), 1, 168), 1, 88, 168, 17);
				break;
			case 8: {
				// Money is added once, on the first frame. Reward 2 adds nothing and shows no
				// label.
				if (GameState.stateFrame == 0) {
					GameState.popupFrame = 0;
					switch (reward) {
					case 0:
						GameState.money += 1000;
						break;
					case 1:
						GameState.money += 1500;
						break;
					case 3:
						GameState.money += 2000;
						break;
					case 4:
						GameState.money += 2500;
						break;
					default:
						break;
					}

					++GameState.stateFrame;
				}

				GameState.graphics.setClip(0, 0, 176, 206);
				for (int layer = 0; layer < 4; layer++) {
					GameState.coinSprite.drawAnchor(GameState.graphics, layer,
							GameState.popupFrame % GameState.coinSprite.getAnchorKind(layer), 88, 103, 0);
				}

				++GameState.popupFrame;
				String label;
				switch (reward) {
				case 0:
					label = "1000 $";
					break;
				case 1:
					label = "1500 $";
					break;
				case 3:
					label = "2000 $";
					break;
				case 4:
					label = "2500 $";
					break;
				default:
					label = null;
					break;
				}

				if (label != null) {
					GameState.drawText(label.getBytes(), 0, 88, 150, 3);
				}
				break;
			}
			default:
				break;
			}

			// Confirm applies the unlock for the shown reward type. For an upgrade, the cost is
			// paid only past the opening races, and the car gets the upgrade only if its flag bit
			// was clear. rewardIndex advances when the screen is done.
			if (GameState.confirmPressed
					&& (GameState.keyHeldTicks[5] < 0 || GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)) {
				switch (rewardType) {
				case 1:
					GameState.unlockedPaints |= 1 << reward;
					GameScene.releaseSprite(19);
					break;
				case 2:
					if (GameState.stateFrame == 2) {
						System.out.println("1");
						if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 || GameState.stageGroup == 1 && GameState.stageIndex >= 3)
								|| GameState.areaIndex > 0) && !GameState.quickRace
								&& GameState.money >= GameState.rewardPrices[GameState.unlockLists[objective - 1][GameState.rewardIndex]]) {
							GameState.money -= GameState.rewardPrices[GameState.unlockLists[objective - 1][GameState.rewardIndex]];
							GameState.purchased = true;
						}

						if ((GameState.upgradeFlags[GameState.carIndex()] & 1 << reward) == 0) {
							GameState.player.applyUpgrades(1 << reward);
						}

						GameState.upgradeFlags[GameState.carIndex()] |= 1 << reward;
						GameState.stateFrame = 5;
					}
					break;
				case 3:
					GameState.unlockedTracks |= 1 << reward;
					break;
				case 4:
					GameState.unlockedParts |= 1 << GameState.rewardSlot;
					GameScene.releaseSprite(10);
					break;
				case 5:
					GameState.unlockedModes |= 1 << reward;
					break;
				case 6:
					GameState.unlockedBonuses |= 1 << reward;
					break;
				case 7:
					GameScene.releaseSprite(14);
					break;
				default:
					break;
				}

				if (rewardType != 2 || GameState.stateFrame == 3
						|| rewardType == 2 && SpriteSheet.drawUpgradeScreen(reward, GameState.stateFrame++ - 5, objective)) {
					GameState.stateFrame = 0;
					++GameState.rewardIndex;
				}

				Canvas3D.applySettings(true);
				return;
			}
			break;
		}
		case 80:
			// In mode 3 this ends the chase as caught. Otherwise the ghost car is placed two
			// segments behind the player and drawn with fixed frames 5 and 7 beside the player
			// while the shop menu runs.
			if (GameState.gameMode == 3) {
				GameState.setState(85);
				GameState.caught = true;
				GameState.chaseRunning = false;
				return;
			}

			SceneRenderer.drawFrame();
			GameScene.drawFrame();
			if (GameState.stateFrame == 0) {
				GameState.ghostCar.odometerB = 0;
				GameState.ghostCar.trackPos = GameState.player.trackPos - 2;
				GameState.menuChanged[0] = true;
				GameState.stateFrame = 1;
			}

			GameState.ghostCar.drawSprites(GameState.player.drawX - 50, GameState.player.drawY - 10, GameState.player.drawZ, 5, true);
			GameState.ghostCar.drawSprites(GameState.player.drawX + 5, GameState.player.drawY - 35, GameState.player.drawZ - 1500, 7,
					true);
			ActorAi.updateGravity(GameState.player);
			GameState.replayFrame = 0;
			SpriteSheet.handleShopMenu(GameState.state);
			return;
		default:
			GameState.exitRequested = true;
			break;
		}
	}
}
