/*
 * A car on the city's road graph: the player's car (kind 0), a mission car that is followed,
 * chased or destroyed (1), a pursuer that hunts the player while the felony level is up (2), and
 * the special car (3). A car sits on road trackId at segment (counted in its direction of travel,
 * below 0 or past the road's length while it crosses a junction) and segPos (0..1023), with
 * laneOffset its lateral place (positive to the right). reversed cars travel from a road's junction
 * A back to its junction B; progress is the segment counted from B. At a junction each car takes a
 * side: the player the one it asked for with left or right, mission cars the next of their
 * routeCodes, pursuers the one that leads towards the player.
 */
public final class CarAgent {
   public static Animation bodySprite;
   public static Animation wheelSprite;
   public static Animation shadowSprite;
   public static Animation effectSprite;
   public static Animation sharedSprites;
   public static int[][] levelGrid;
   public static byte[][] tripleData;
   /** Set while an active pursuer is close to the player; the HUD then shows its siren. */
   public static boolean inView;
   /** Milliseconds of the player's turbo left, and of the wait before the next one. */
   public static int turboTimer;
   public static int nitroTimer;
   public static int nitroTarget;
   public static int nitroCount;
   /**
    * The turn the player asks for by steering near the junction ahead: 0 left, 1 straight, 2
    * right, -1 none.
    */
   public static int trailStyle = -1;
   /** Per pursuer: the top speed bonus in km/h it has now and the one it eases towards. */
   public static int[][] speedCurves = new int[2][2];

   public int kind;
   public int id;
   public boolean active;
   public int state;
   public int status;
   public int trackId;
   public int lastTrack;
   public int segment;
   public int prevSegment;
   public int segPos;
   public int progress;
   public boolean reversed;
   public int direction;
   public int lookupRow;
   public int laneOffset;
   public int worldX;
   public int lane;
   public int airborne;
   public int speed;
   public int topSpeed;
   public int steerIndex;
   public int boostBonus;
   public int rumbleLevel;
   public boolean enabled;
   public int[] routeCodes;
   public int distOffset;
   public int hitCount;
   public int shapeIdx;
   public boolean crashed;
   public int crashKind;
   public boolean stunned;
   public int stunTimer;
   public int spinTimer;
   public int stepTimer;
   public boolean facingLeft;
   public int turnX;
   public int turnY;
   public int pathOffsetA;
   public int pathOffsetB;
   public int startOffset;
   public int camX;
   public int camY;
   public int camZ;
   public int camAngle;
   public int posX;
   public int posY;
   public int mass;
   public int grip;
   public int durability;
   public int[] gearSpeeds = new int[5];
   public int[] speedTable;
   public short[] stats;
   public int partCount;
   private int health = 200;

   public CarAgent(int kind) {
      this.kind = kind;
      this.id = kind;
   }

   public final void copyFrom(CarAgent other) {
      mass = other.mass;
      grip = other.grip;
      durability = other.durability;
      System.arraycopy(other.gearSpeeds, 0, gearSpeeds, 0, 5);
      speedTable = other.speedTable;
      stats = new short[31];
      System.arraycopy(other.stats, 0, stats, 0, 31);
      partCount = other.partCount;
   }

   /** Puts the car on a road at a segment counted from the road's junction B. */
   public final void place(int track, int position, int lateral, int offset, int heading) {
      trackId = track;
      lastTrack = track;
      direction = heading;
      reversed = heading == 0 || heading == 3;
      lookupRow = junctionAhead();
      progress = position;
      segment = reversed ? GameCanvas.mirrorSegment(track, position) : position;
      prevSegment = segment;
      segPos = offset;
      laneOffset = lateral;
      worldX = lateral;
   }

   public final void respawnAt(int track, int position, int lateral, int offset, int heading) {
      place(track, position, lateral, offset, heading);
      if (kind == 0) {
         GameCanvas.currentJunction = lookupRow;
      }
      active = true;
      state = 0;
      status = 0;
      speed = 0;
      distOffset = 0;
      crashed = false;
      stunned = false;
      stunTimer = 0;
      spinTimer = 0;
      stepTimer = 0;
   }

   /**
    * Gets a mission car, already placed with respawnAt, ready to drive at a speed in the half of
    * the road away from the lateral place given; its route, top speed and health are set after.
    */
   public final void setup(int track, int position, int startSpeed, int keepClear, byte record) {
      speed = startSpeed;
      laneOffset = (keepClear > 0 ? -1 : 1) * (GameCanvas.ceilY >> 1) + (lane << 6);
      worldX = laneOffset;
      state = 0;
      distOffset = 0;
   }

   public final void release() {
      active = false;
      stats = null;
      speedTable = null;
      routeCodes = null;
   }

   /** Health runs from 0 to 200; the player's HUD shows the damage as a percentage. */
   public final void setHealth(int value) {
      health = value < 0 ? 0 : value > 200 ? 200 : value;
      if (kind == 0) {
         GameCanvas.setHealthPercent(100 - health / 2);
      }
   }

   public final void damage(int amount) {
      if (amount <= 0) {
         return;
      }
      setHealth(health - amount);
      if (health == 0) {
         if (kind == 0) {
            crashed = true;
            crashKind = 2;
         } else {
            state = 3;
            speed = 0;
            GameCanvas.bonusTextX = camX;
            GameCanvas.bonusTextY = camY - 20;
            GameCanvas.bonusTextTimer = 0;
         }
      }
   }

   public static void setSpeedClass(int speedClass) {
      for (int i = 0; i < 2; i++) {
         speedCurves[i][1] = 30 + 15 * speedClass;
      }
   }

   /** True when a car heading one way shows a car heading the other as moving to its left. */
   public static boolean flag(int view, int heading) {
      return heading == (view + 3) % 4;
   }

   public final void setPos(int offset) {
      segPos = offset;
   }

   public final void decayTimers(int dt) {
      int ms = dt * 1000 >> 12;
      if (stunned) {
         if (stunTimer <= 0) {
            stunTimer = 3000;
         }
         stunTimer -= ms;
         if (stunTimer <= 0) {
            stunTimer = 0;
            stunned = false;
         }
      }
      spinTimer = spinTimer > ms ? spinTimer - ms : 0;
      stepTimer = stepTimer > ms ? stepTimer - ms : 0;
      if (kind == 0) {
         turboTimer = turboTimer > ms ? turboTimer - ms : 0;
         nitroTimer = nitroTimer > ms ? nitroTimer - ms : 0;
      }
   }

   private int junctionAhead() {
      return (reversed ? GameCanvas.roadStartJunctions[trackId] : GameCanvas.roadEndJunctions[trackId]) & 255;
   }

   private int junctionBehind() {
      return (reversed ? GameCanvas.roadEndJunctions[trackId] : GameCanvas.roadStartJunctions[trackId]) & 255;
   }

   /** The heading on arrival at the junction ahead, after the road's own bend. */
   private int arrivalHeading() {
      int side = reversed ? GameCanvas.roadStartTurns[trackId] : GameCanvas.roadEndTurns[trackId];
      return side == -1 ? direction : (direction + 1 - side + 4) % 4;
   }

   /** Place along the road from junction B in 1/1024 segments, for distances between cars. */
   private int roadPosition() {
      int along = (segment << 10) + segPos;
      return reversed ? (GameCanvas.roadLengths[trackId] << 10) - along : along;
   }

   /**
    * Road distance from this car to another, in 1/1024 segments: along the road when both are
    * on it, through the junction the two roads share otherwise, and -1 when they share none.
    */
   public final int distanceTo(CarAgent other) {
      if (other.trackId == trackId) {
         return Math.abs(other.roadPosition() - roadPosition());
      }
      int shared = -1;
      int mine = GameCanvas.roadEndJunctions[trackId] & 255;
      int mineB = GameCanvas.roadStartJunctions[trackId] & 255;
      int theirs = GameCanvas.roadEndJunctions[other.trackId] & 255;
      int theirsB = GameCanvas.roadStartJunctions[other.trackId] & 255;
      if (mine == theirs || mine == theirsB) {
         shared = mine;
      } else if (mineB == theirs || mineB == theirsB) {
         shared = mineB;
      }
      if (shared == -1) {
         return -1;
      }
      int half = GameCanvas.junctionLengths[shared] << 9;
      return toJunction(shared) + other.toJunction(shared) + half + half;
   }

   private int toJunction(int junction) {
      int length = GameCanvas.roadLengths[trackId] << 10;
      int along = Math.min(Math.max(roadPosition(), 0), length);
      return junction == (GameCanvas.roadEndJunctions[trackId] & 255) ? length - along : along;
   }

   /** The nearest usable car of a list within a distance range, or null. */
   public final CarAgent findClosest(CarAgent[] cars, int count, int minDistance, int maxDistance) {
      CarAgent nearest = null;
      int best = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
         CarAgent car = cars[i];
         if (car != null && car != this && car.active && car.state != 3) {
            int distance = distanceTo(car);
            if (distance >= minDistance && distance <= maxDistance && distance < best) {
               best = distance;
               nearest = car;
            }
         }
      }
      return nearest;
   }

   /**
    * Two cars on the same road touching: the one hit takes damage by the closing speed and the
    * one behind a quarter of it, and slows down. Hitting or being hit by a pursuer raises the
    * felony level. With test set nothing happens beyond the answer.
    */
   public final boolean checkCollision(CarAgent other, boolean test) {
      if (!active || !other.active || other.trackId != trackId) {
         return false;
      }
      int gap = other.roadPosition() - roadPosition();
      int lateral = other.reversed == reversed ? other.laneOffset - laneOffset : other.laneOffset + laneOffset;
      if (Math.abs(gap) >= 700 || Math.abs(lateral) >= 220) {
         return false;
      }
      if (test) {
         return true;
      }
      int mySpeed = reversed ? -speed : speed;
      int theirSpeed = other.reversed ? -other.speed : other.speed;
      int hit = (Math.abs(mySpeed - theirSpeed) >> 11) + 2;
      CarAgent behind = gap > 0 == mySpeed > 0 ? this : other;
      CarAgent front = behind == this ? other : this;
      front.damage(hit);
      behind.damage(hit >> 2);
      behind.speed = behind.speed / 2;
      if (kind == 0 || other.kind == 0) {
         (kind == 0 ? this : other).crashKind = 1;
         if (kind == 2 || other.kind == 2) {
            GameCanvas.addScore(2);
         }
      }
      other.laneOffset += lateral > 0 ? 60 : -60;
      return true;
   }

   /**
    * Looks at the road under the car. The player crashes into roadside objects in its lane,
    * which counts against an objective to destroy a road group's objects, and driving onto a
    * garage or onto the place that clears the felony opens that shop. Other cars slow down
    * behind the player.
    */
   public final void scanAhead() {
      if (kind != 0) {
         CarAgent player = GameCanvas.player;
         if (player.trackId == trackId && player.reversed == reversed && player.active) {
            int gap = player.roadPosition() - roadPosition();
            if (reversed) {
               gap = -gap;
            }
            if (gap > 0 && gap < 1400 && speed > player.speed && Math.abs(player.laneOffset - laneOffset) < 260) {
               speed = player.speed;
            }
         }
         return;
      }
      int length = GameCanvas.roadLengths[trackId];
      for (int cell = Math.max(prevSegment + 1, 0); cell <= segment && cell < length; cell++) {
         int tile = GameCanvas.getTileAt(trackId, lookupRow, cell);
         if ((tile & 0xF000) == 0x1000) {
            int place = GameCanvas.cellValues[tile & 0x7FF];
            if ((tile & 0x800) != 0) {
               place = -place;
            }
            if (Math.abs(place - laneOffset) < 200) {
               damage(Math.abs(speed) >> 13);
               speed = 0;
               crashKind = 2;
               GameCanvas.clearTile(trackId, cell);
               GameCanvas.addScore(3);
               if (GameCanvas.gameMode == 4 && GameCanvas.roadGroups[trackId] == GameCanvas.objectiveRoadGroups[GameCanvas.currentObjective]) {
                  GameCanvas.heatValues[GameCanvas.currentObjective]--;
               }
            }
         }
      }
      for (int i = 0; i < GameCanvas.garageCount; i++) {
         if (crosses(GameCanvas.garageCells[i][0], GameCanvas.garageCells[i][1])) {
            speed = 0;
            GameCanvas.switchState(39);
         }
      }
      if (crosses(GameCanvas.hoverCellRoad, GameCanvas.hoverCellSegment)) {
         speed = 0;
         GameCanvas.switchState(40);
      }
   }

   /** Whether the car moved onto a segment of a road, counted from its junction B, this frame. */
   private boolean crosses(int road, int position) {
      if (road != trackId) {
         return false;
      }
      int cell = reversed ? GameCanvas.mirrorSegment(road, position) : position;
      return prevSegment < cell && cell <= segment;
   }

   /** The player's car: keys drive it, then it moves, and the camera and map follow. */
   public final void tick(int dt) {
      inView = false;
      if (!active) {
         return;
      }
      prevSegment = segment;
      int top = gearSpeeds[4];
      if (turboTimer > 0) {
         top += top >> 2;
      }
      boolean accelerate = GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(3);
      boolean brake = GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(9);
      int steer = (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(7) ? 1 : 0) - (GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(5) ? 1 : 0);
      if (GameCanvas.isKeyDown(17) || GameCanvas.isKeyDown(6)) {
         if (GameCanvas.autoAimEnabled) {
            spinTimer = 500;
            if (stepTimer == 0) {
               stepTimer = 400;
               GameCanvas.playerAlive = true;
               GameCanvas.dialogW = 0;
            }
         } else if (nitroTimer == 0 && speed > 0) {
            turboTimer = 2000;
            nitroTimer = 8000;
         }
      }
      if (crashed || stunned) {
         accelerate = false;
         brake = true;
         steer = 0;
      }
      int accel = stats[0] << 4;
      int braking = stats[1] << 4;
      if (accelerate) {
         speed += (speed < top ? accel : -braking) * dt >> 12;
      } else if (brake) {
         speed -= (speed > 0 ? braking : accel) * dt >> 12;
         if (speed < gearSpeeds[0]) {
            speed = gearSpeeds[0];
         }
         if (crashed && speed < 0) {
            speed = 0;
         }
      } else {
         int drag = (braking >> 2) * dt >> 12;
         speed = Math.abs(speed) <= drag ? 0 : speed - (speed > 0 ? drag : -drag);
      }
      if (steer != 0) {
         if (segment >= GameCanvas.roadLengths[trackId] - 2) {
            trailStyle = steer + 1;
         }
         facingLeft = steer < 0;
         if (speed != 0) {
            laneOffset += steer * (stats[7] * steerIndex << 1) * dt >> 12;
         }
      }
      int edge = GameCanvas.ceilY - 60;
      if (laneOffset > edge || laneOffset < -edge) {
         laneOffset = laneOffset > 0 ? edge : -edge;
         if (Math.abs(speed) > 4 << 12) {
            speed -= speed >> 3;
            damage(1);
         }
      }
      worldX = laneOffset;
      move(dt);
      GameCanvas.updateCamera();
      GameCanvas.updateUnitOffset(this);
   }

   /** A mission car: follows its route, or with state 10 hunts the player. */
   public final void think(int dt) {
      if (!active || state == 3 || state == 5) {
         return;
      }
      prevSegment = segment;
      if (state == 10) {
         chase(dt, topSpeed);
      } else {
         cruise(dt, enabled ? topSpeed : 0);
      }
      GameCanvas.updateUnitOffset(this);
   }

   /**
    * A pursuer: appears behind the player while the felony level is up and hunts it; when the
    * player gets out of its reach it gives up for ten seconds.
    */
   public final void thinkTick(int dt) {
      CarAgent player = GameCanvas.player;
      int index = this == GameCanvas.enemySprites[0] ? 0 : 1;
      if (!active) {
         if (stepTimer == 0 && GameCanvas.fadeOutTicks > 25 * index && player.segment > 2 && player.segment < GameCanvas.roadLengths[player.trackId]) {
            respawnAt(player.trackId, player.reversed ? player.progress + 2 : player.progress - 2, -player.laneOffset >> 1, 0, player.direction);
            health = 200;
         }
         return;
      }
      if (GameCanvas.fadeOutTicks == 0 || state == 3) {
         active = false;
         return;
      }
      int[] curve = speedCurves[index];
      curve[0] += curve[0] < curve[1] ? 1 : curve[0] > curve[1] ? -1 : 0;
      prevSegment = segment;
      chase(dt, player.gearSpeeds[4] + ((curve[0] << 12) * 10 / 36));
      int distance = distanceTo(player);
      if (distance < 0) {
         active = false;
         stepTimer = 10000;
      }
      inView = distance >= 0 && distance < 8192 || index == 1 && inView;
      GameCanvas.updateUnitOffset(this);
   }

   /** The special car: drives the route it was given, then keeps after the player. */
   public final void update(int dt) {
      if (!active || state == 3) {
         return;
      }
      prevSegment = segment;
      if (routeCodes != null && distOffset < routeCodes.length && routeCodes[distOffset] != 5) {
         cruise(dt, topSpeed > 0 ? topSpeed : gearSpeeds[3]);
      } else {
         chase(dt, gearSpeeds[3]);
      }
      GameCanvas.updateUnitOffset(this);
   }

   private void cruise(int dt, int target) {
      if (stunned) {
         target = 0;
      }
      approach(target, dt);
      laneOffset += (worldX - laneOffset) * dt >> 13;
      move(dt);
   }

   /** Drives at the given speed towards the player's lane, slowing when right behind it. */
   private void chase(int dt, int target) {
      CarAgent player = GameCanvas.player;
      if (stunned) {
         target = 0;
      } else if (player.trackId == trackId && player.reversed == reversed) {
         int gap = (player.roadPosition() - roadPosition()) * (reversed ? -1 : 1);
         if (gap > 0 && gap < 2048) {
            target = Math.max(player.speed, 0) + (1 << 12);
         }
         int aim = player.laneOffset;
         laneOffset += (aim - laneOffset) * dt >> 12;
      }
      approach(target, dt);
      move(dt);
   }

   private void approach(int target, int dt) {
      int step = (stats[0] > 0 ? stats[0] << 4 : 8 << 12) * dt >> 12;
      if (speed < target) {
         speed = Math.min(target, speed + step);
      } else {
         speed = Math.max(target, speed - 2 * step);
      }
   }

   /**
    * Moves along the road and through the junction ahead: past its middle the car is put on the
    * road of the side it takes, counting its segments from the junction's far half.
    */
   private void move(int dt) {
      int along = (segment << 10) + segPos + (speed * dt / 81920);
      int length = GameCanvas.roadLengths[trackId];
      int half = GameCanvas.junctionLengths[lookupRow] >> 1;
      int behind = GameCanvas.junctionLengths[junctionBehind()];
      if (along < -((behind - (behind >> 1)) << 10)) {
         along = -((behind - (behind >> 1)) << 10);
         speed = 0;
      }
      while (along >= (length + half) << 10) {
         int rest = along - ((length + half) << 10);
         int arrival = arrivalHeading();
         int side = chooseSide(arrival);
         if (side < 0) {
            along = ((length + half) << 10) - 1;
            speed = 0;
            break;
         }
         enterRoad(side, arrival);
         length = GameCanvas.roadLengths[trackId];
         behind = GameCanvas.junctionLengths[junctionBehind()];
         along = rest - ((behind - (behind >> 1)) << 10);
         half = GameCanvas.junctionLengths[lookupRow] >> 1;
      }
      int oldSegment = segment;
      segment = along >> 10;
      segPos = along & 1023;
      if (kind == 0) {
         for (int s = oldSegment; s < segment; s++) {
            if (s >= 0 && s < length) {
               GameCanvas.spawnX += GameCanvas.segmentTurns[GameCanvas.roadFirstSegments[trackId] + s];
               GameCanvas.horizonPhase += GameCanvas.segmentSlopes[GameCanvas.roadFirstSegments[trackId] + s];
            }
         }
      }
      progress = segment < 0 ? 0 : segment >= length ? length - 1 : segment;
      if (reversed) {
         progress = length - 1 - progress;
      }
      status = segment >= length ? 1 : segment < 0 ? 3 : 0;
   }

   /** The side to leave the junction ahead by, or -1 when there is no way on. */
   private int chooseSide(int arrival) {
      short[] sides = GameCanvas.junctionRoads[lookupRow];
      int wanted = arrival;
      if (kind == 0) {
         if (trailStyle == 0) {
            wanted = (arrival + 3) % 4;
         } else if (trailStyle == 2) {
            wanted = (arrival + 1) % 4;
         }
         trailStyle = -1;
      } else if (state == 10 || kind == 2 || kind == 3 && (routeCodes == null || distOffset >= routeCodes.length || routeCodes[distOffset] == 5)) {
         wanted = towards(GameCanvas.player, sides, arrival);
      } else if (routeCodes != null && distOffset < routeCodes.length) {
         wanted = routeCodes[distOffset++];
         if (wanted == 5) {
            state = 5;
            return -1;
         }
      }
      int[] order = new int[]{wanted, arrival, (arrival + 1) % 4, (arrival + 3) % 4, (arrival + 2) % 4};
      for (int i = 0; i < order.length; i++) {
         int side = order[i];
         if (side >= 0 && side < 4 && sides[side] != 255 && (side != (arrival + 2) % 4 || i == order.length - 1)) {
            return side;
         }
      }
      return -1;
   }

   /**
    * The side whose road is the target's, or else the one whose far junction is the fewest roads
    * away from the target's road, counted through the junction graph.
    */
   private int towards(CarAgent target, short[] sides, int arrival) {
      int count = GameCanvas.junctionLengths.length;
      int[] hops = new int[count];
      int[] queue = new int[count];
      for (int j = 0; j < count; j++) {
         hops[j] = -1;
      }
      int head = 0;
      int tail = 0;
      queue[tail++] = GameCanvas.roadEndJunctions[target.trackId] & 255;
      hops[queue[0]] = 0;
      int other = GameCanvas.roadStartJunctions[target.trackId] & 255;
      if (hops[other] < 0) {
         hops[other] = 0;
         queue[tail++] = other;
      }
      while (head < tail) {
         int junction = queue[head++];
         for (int side = 0; side < 4; side++) {
            int road = GameCanvas.junctionRoads[junction][side];
            if (road != 255) {
               int next = (side == 0 || side == 3 ? GameCanvas.roadStartJunctions[road] : GameCanvas.roadEndJunctions[road]) & 255;
               if (hops[next] < 0) {
                  hops[next] = hops[junction] + 1;
                  queue[tail++] = next;
               }
            }
         }
      }
      int best = arrival;
      int bestHops = Integer.MAX_VALUE;
      for (int side = 0; side < 4; side++) {
         int road = sides[side];
         if (road == 255 || side == (arrival + 2) % 4) {
            continue;
         }
         if (road == target.trackId) {
            return side;
         }
         int far = (side == 0 || side == 3 ? GameCanvas.roadStartJunctions[road] : GameCanvas.roadEndJunctions[road]) & 255;
         if (hops[far] >= 0 && hops[far] < bestHops) {
            bestHops = hops[far];
            best = side;
         }
      }
      return best;
   }

   private void enterRoad(int side, int arrival) {
      int turn = (side - arrival + 4) % 4;
      takeSide(side);
      if (kind == 0) {
         GameCanvas.trackAngle = GameCanvas.wrapAngle(GameCanvas.trackAngle - (turn == 3 ? -512 : turn * 512));
         GameCanvas.spawnX = 0;
         GameCanvas.setTrackPosition(lookupRow, true);
      }
   }

   /** Turns the car round on its road. */
   public final void mirrorTrack() {
      int length = GameCanvas.roadLengths[trackId];
      reversed = !reversed;
      direction = (direction + 2) % 4;
      segment = segment >= 0 && segment < length ? GameCanvas.mirrorSegment(trackId, segment) : length - 1 - segment;
      segPos = GameCanvas.mirrorOffset(segPos);
      laneOffset = -laneOffset;
      worldX = laneOffset;
      lookupRow = junctionAhead();
   }

   /**
    * Puts the car on road track at position, a number of segments behind it as seen heading
    * direction, following the roads back through the junctions as planRoute does.
    */
   public final void spawn(int track, int position, int heading) {
      CarAgent walker = new CarAgent(kind);
      walker.place(track, position, 0, 0, (heading + 2) % 4);
      walker.walk(6);
      respawnAt(walker.trackId, walker.progress, 0, 0, (walker.direction + 2) % 4);
   }

   /**
    * The headings on arrival at each junction of a walk of a few segments from a place, going
    * straight on where it can: turned round and read backwards they lead back to the start.
    */
   public final int[] planRoute(int track, int position, int heading) {
      CarAgent walker = new CarAgent(kind);
      walker.place(track, position, 0, 0, heading);
      return walker.walk(6);
   }

   private int[] walk(int segments) {
      int[] sides = new int[segments];
      int count = 0;
      for (int i = 0; i < segments; i++) {
         if (segment + 1 < GameCanvas.roadLengths[trackId]) {
            segment++;
         } else {
            int arrival = arrivalHeading();
            int side = -1;
            for (int j = 0; j < 3 && side < 0; j++) {
               int candidate = (arrival + (j == 0 ? 0 : j == 1 ? 1 : 3)) % 4;
               if (GameCanvas.junctionRoads[lookupRow][candidate] != 255) {
                  side = candidate;
               }
            }
            if (side < 0) {
               break;
            }
            takeSide(side);
            sides[count++] = arrival;
            segment = 0;
         }
      }
      progress = reversed ? GameCanvas.mirrorSegment(trackId, segment) : segment;
      int[] route = new int[count];
      System.arraycopy(sides, 0, route, 0, count);
      return route;
   }

   /** Puts the car on the road that leaves the junction ahead by a side, heading that way. */
   private void takeSide(int side) {
      trackId = GameCanvas.junctionRoads[lookupRow][side];
      lastTrack = trackId;
      direction = side;
      reversed = side == 0 || side == 3;
      lookupRow = junctionAhead();
   }

   /** Draws the car at its projected place, scaled by camAngle (4096 is full size). */
   public final void draw() {
      if (kind == 0) {
         if (sharedSprites != null) {
            sharedSprites.drawFrame(0, camX, camY, 0);
         }
         if (GameCanvas.eventCounter != 0 && GameCanvas.animTimer2 < 4000) {
            if (GameCanvas.animTimer2 == 0) {
               GameCanvas.cameraZoom = camX;
               GameCanvas.cameraPan = camY - 30;
            }
            GameCanvas.drawDamageText();
         }
         return;
      }
      int step = (bodySprite.scaleSteps * camAngle - 1) >> 12;
      if (step >= bodySprite.scaleSteps) {
         step = bodySprite.scaleSteps - 1;
      }
      if (step < 0) {
         step = 0;
      }
      bodySprite.currentPalette = kind == 2 ? 0 : 1;
      bodySprite.drawSequenceFrames(0, camX, camY, 0, step);
      if (state == 3 && GameCanvas.bonusTextTimer < 2000) {
         GameCanvas.drawBonusText();
      }
   }
}
