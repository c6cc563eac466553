/**
 * Drives one enemy Actor through an integer-coded behaviour state machine. The constructor picks
 * attack range, engage distance and aggression from the actor's tag. update dispatches on the
 * current state each tick, and helpers such as approach, keepDistance, patrol, attack and shoot
 * send input codes to the actor through handleInput. setState records the previous state and runs
 * per-state entry setup, and updateJump runs jumps and falls (states 100 to 103) using 16.16
 * fixed-point motion. States 4 and 5 and clampPosition index the terrain segment, so setTerrain
 * must be called before them.
 */
public final class EnemyAi {
    /**
     * Horizontal gap at which approach and isInAttackRange treat the target as reachable; both
     * also require a vertical gap of at most 4.
     */
    private int attackRange;
    /**
     * Horizontal gap keepDistance tries to hold, and below which isTooClose reports true; tags t
     * and b, and unknown tags, leave it at 0.
     */
    private int engageDistance;
    /**
     * Number of attacks state 2 makes in a row before attackCount is reset and the actor rests or
     * idles.
     */
    private int aggression;
    private Actor player;
    /**
     * -1 does nothing in update and is where updateJump starts a jump; 100 to 103 are the jump and
     * fall states.
     */
    public int state = -1;
    private int previousState = -1;
    /**
     * Shared countdown reduced by the elapsed amount in states 0, 3, 50 and 51; in jump and fall
     * states it holds the Y where the movement began.
     */
    public int timer;
    /**
     * Animation sub-step in states 50 and 51; during a jump it holds the horizontal speed in 16.16
     * fixed point.
     */
    private int phase;
    /**
     * Vertical speed in 16.16 fixed point: 3276800 is 50.0 and -3276800 is -50.0, with larger Y
     * further down.
     */
    private int velocity;
    /**
     * Segment the actor stood on when a fall began, so state 101 can tell when a different segment
     * is reached.
     */
    private Object lastSegment = null;
    private boolean initialized;
    /**
     * Cleared while airborne and set again on landing; clampPosition only runs while it is true.
     */
    public boolean ready = true;
    /**
     * Starts above every aggression value (at most 3), so the first pass through state 2 resets it
     * and rests or idles instead of attacking.
     */
    private int attackCount = 10;
    /**
     * Patrol limits set on entering state 4 or 5 and enforced by patrol.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Platform found ahead when the jump started; landing on it in state 101 through updateJump
     * skips fall damage.
     */
    private short[] path;
    /**
     * Current segment: indices 0 and 2 give left edge and width, 1 and 3 top Y and height, as read
     * by clampPosition and setState.
     */
    private short[] terrain;

    /**
     * Tag o stays in state -1; t, g and b start chasing in state 1. An unknown tag leaves all
     * three distances at 0 and the state at -1.
     */
    public EnemyAi(Actor player) {
      this.player = player;
      this.initialized = false;
      if (this.player.hasTag("o")) {
         this.attackRange = 28;
         this.engageDistance = 50;
         this.aggression = 2;
      } else if (this.player.hasTag("t")) {
         this.attackRange = 35;
         this.aggression = 1;
         this.setState(1);
      } else if (this.player.hasTag("g")) {
         this.attackRange = 35;
         this.engageDistance = 60;
         this.aggression = 1;
         this.setState(1);
      } else if (this.player.hasTag("b")) {
         this.attackRange = 35;
         this.aggression = 3;
         this.setState(1);
      }

   }

    /**
     * Stores the new state and then runs its entry setup; states without a branch here only change
     * the state value.
     */
    public void setState(int newState) {
      this.previousState = this.state;
      this.state = newState;

      if (this.state == 101) {
         this.velocity = 3276800;
         // Start height, later subtracted from the landing Y to get the fall distance.
         this.timer = this.player.getY();
         this.lastSegment = this.terrain;
         this.ready = false;
      } else if (this.state == 102) {
         this.velocity = 3276800;
         this.phase = 0;
         this.timer = this.player.getY();
         this.ready = false;
      } else if (this.state == 4) {
         // Both bounds shrink by how far the actor is below the segment top, plus 5. Example:
         // terrain {100, 200, 300, ...}, Y 210 gives rightBound 100+300-10-5 = 385 and leftBound
         // 100+10+5 = 115.
         this.rightBound = this.terrain[0] + this.terrain[2] - (this.player.getY() - this.terrain[1]) - 5;
         this.leftBound = this.terrain[0] + (this.player.getY() - this.terrain[1]) + 5;
         if (this.leftBound < 1) {
            this.leftBound = 1;
         }

         // Facing 1 turns the actor left, as approach and handleCollision use it, so patrol starts
         // walking left.
         this.player.setFacing(1);
      } else if (this.state == 5) {
         // State 5 makes the current X the left turning point instead of a computed one.
         this.leftBound = this.player.getX();
         this.rightBound = this.terrain[0] + this.terrain[2] - (this.player.getY() - this.terrain[1]) - 5;
      } else if (this.state == 50) {
         // State 50 starts on frame 1 with a 500 countdown; update steps the phases.
         this.timer = 500;
         this.player.frame = 1;
         this.phase = 0;
      } else if (this.state == 51) {
         this.timer = 500;
         this.player.frame = 0;
      }

   }

    public void setTerrain(short[] newTerrain) {
      this.terrain = newTerrain;
   }

    /**
     * Keeps a grounded actor that is not on a ladder inside the map's horizontal bounds and the
     * segment's vertical span, then applies the sideways push that distanceToRange returns.
     */
    public void clampPosition() {
      if (this.ready && !this.player.onLadder) {
         boolean moved = false;
         int playerX = this.player.getX();
         if (playerX < TileMap.bounds[0]) {
            this.player.setX(TileMap.bounds[0]);
            moved = true;
         } else if (playerX > TileMap.bounds[0] + TileMap.bounds[2]) {
            this.player.setX(TileMap.bounds[0] + TileMap.bounds[2]);
            moved = true;
         }

         int playerY = this.player.getY();
         short minY = this.terrain[1];
         int maxY = minY + this.terrain[3];
         if (playerY < minY) {
            this.player.setY(minY);
            moved = true;
         } else if (playerY > maxY) {
            this.player.setY(maxY);
            moved = true;
         }

         int push = this.player.distanceToRange(this.terrain);
         if (push != 0) {
            this.player.setX(this.player.getX() + push);
            moved = true;
         }

         // Any correction on a tag o actor with an overlay sends it back to attack state 2.
         if (moved && this.player.overlay != null && this.player.hasTag("o")) {
            this.setState(2);
         }

      }
   }

    /**
     * While patrolling, a collision reverses facing and reports the collision as handled. A
     * collision in state 7 switches to state 2 and returns false.
     */
    public boolean handleCollision(Actor other) {
      if (this.state == 4 || this.state == 5) {
         boolean facing = this.player.isFacingRight();
         // Maps facing right to 1, which faces left, and the reverse.
         this.player.setFacing(facing ? 1 : 0);
         return true;
      } else {
         if (this.state == 7) {
            this.setState(2);
         }

         return false;
      }
   }

    /**
     * Callers test the result against 50, so only values from 51 to 99 trigger the chance.
     */
    public int randomPercent() {
      return Math.abs(GameSettings.random.nextInt()) % 100;
   }

    /**
     * step is the elapsed amount passed on to applyMotion. From state -1, a jump only starts while
     * the actor's own state is 8.
     */
    public void updateJump(int step, GameSettings finder) {
      if (this.state == -1) {
         int x;
         if (this.player.state == 8) {
            this.setState(100);
            this.timer = this.player.getY();
            // Upward speed -50.0 and horizontal speed 60.0 in 16.16 fixed point; gravity in
            // applyMotion turns the arc back down.
            this.velocity = -3276800;
            this.phase = 3932160;
            this.ready = false;
            this.path = null;
            int startX = this.player.getX();
            x = startX;
            int limit;
            // Probe in steps of 24 along the facing direction for a platform to land on
            if (this.player.isFacingRight()) {
               limit = TileMap.bounds[2];

               do {
                  x += 24;
                  this.player.setX(x);
                  this.path = finder.activateTrigger(this.player);
               } while (this.path == null && x < limit);
            } else {
               limit = 0;

               do {
                  x -= 24;
                  this.player.setX(x);
                  this.path = finder.activateTrigger(this.player);
               } while (this.path == null && x >= limit);
            }

            // Restores the start X after probing and repeats the lookup there, leaving path as the
            // first platform found or null.
            this.player.setX(startX);
            finder.activateTrigger(this.player);
         }
      } else if (this.state == 100) {
         // Once the arc drops below its starting height, the actor is snapped back to that height
         // and checked for ground.
         if (this.player.getY() > this.timer) {
            this.player.setY(this.timer);
            short[] found = finder.activateTrigger(this.player);
            if (found == null) {
               // A second probe 20 units ahead in the facing direction catches a ledge just in
               // front; X is restored afterwards.
               int offset = 20;
               int dx = this.player.isFacingRight() ? offset : -offset;
               this.player.setX(this.player.getX() + dx);
               found = finder.activateTrigger(this.player);
               this.player.setX(this.player.getX() - dx);
            }

            if (found == null) {
               // No ground under or just ahead of the actor: fall in state 101.
               this.setState(101);
               this.player.setState(0);
            } else {
               this.player.setState(0);
               this.setState(-1);
               this.ready = true;
            }
         } else {
            this.applyMotion(step, true);
         }
      } else if (this.state == 102) {
         // Falling more than 50 below the start kills the actor with an oversized damage value and
         // moves to 103.
         if (this.player.getY() > this.timer + 50) {
            this.player.takeDamage(9999999, null, 0, finder, false);
            this.setState(103);
         } else {
            this.applyMotion(step, true);
         }
      } else if (this.state == 101) {
         short[] segment = finder.activateTrigger(this.player);
         // A landing only counts on a segment different from the one the fall started from.
         boolean hasNew = segment != null && segment != this.lastSegment;
         // Keeps falling until a new segment is found or Y passes TileMap.scrollLimit.
         if (!hasNew && this.player.getY() <= TileMap.scrollLimit) {
            this.applyMotion(step, true);
         } else {
            this.setState(-1);
            if (hasNew) {
               int distance = Integer.MAX_VALUE;
               if (hasNew) {
                  distance = this.player.getY() - this.timer;
               }

               // Fall damage equals the distance fallen. Example: start 100, land at 140 gives 40.
               // No damage is dealt for the jump's target platform or for 15 or less.
               if (segment != this.path && distance > 15) {
                  this.player.takeDamage(distance, null, 0, finder, false);
               }

               this.ready = true;
            } else {
               // Passing scrollLimit without landing is fatal.
               this.player.takeDamage(9999999, null, 0, finder, false);
            }
         }
      }

   }

    /**
     * damage is the elapsed amount subtracted from timers and passed on to the actor. Actor state
     * 6 only forwards input and state 7 runs the death countdown; otherwise the AI state decides.
     */
    public void update(int damage, GameSettings finder, Actor other) {
      if (this.player.state == 6) {
         // Integer.MIN_VALUE is the input code sent whenever no new action is chosen, as in the
         // waiting branches below.
         this.player.handleInput(Integer.MIN_VALUE, damage, finder);
      } else if (this.player.state == 7) {
         this.updateDeath(damage);
      } else {
         boolean proximity;
         switch(this.state) {
         case -1:
            break;
         case 0:
            // Idle countdown; when it expires it may attack, then chases (1) or, with an overlay,
            // keeps its distance (7).
            this.timer -= damage;
            if (this.timer < 0) {
               if (this.randomPercent() > 50) {
                  this.attack(other, damage, finder);
               }

               if (this.player.overlay != null) {
                  this.setState(7);
               } else {
                  this.setState(1);
               }
            }
            break;
         case 1:
            proximity = this.approach(other, damage, finder);
            if (proximity) {
               this.setState(2);
               if (this.randomPercent() > 50) {
                  this.attack(other, damage, finder);
               }
            }
            break;
         case 2:
            // Does nothing while the actor's own state is 2, 3 or 4.
            if (this.player.state != 2 && this.player.state != 3 && this.player.state != 4) {
               proximity = this.isInAttackRange(other);
               if (!proximity) {
                  this.setState(1);
                  if (this.randomPercent() > 50) {
                     this.startIdle();
                  }

                  return;
               }

               // Waits out the action cooldown before choosing a new attack.
               if (this.player.actionCooldown > 0) {
                  this.player.handleInput(Integer.MIN_VALUE, damage, finder);
                  return;
               }

               // With aggression 2, attacks run while attackCount is 0 or 1. At 2 it resets to 0
               // and rests or idles.
               if (this.attackCount < this.aggression) {
                  this.attack(other, damage, finder);
               } else {
                  this.attackCount = 0;
                  if (this.randomPercent() > 50) {
                     this.startRest(finder);
                  } else {
                     this.startIdle();
                  }
               }
            }
            break;
         case 3:
            // Rest countdown set by startRest.
            this.timer -= damage;
            if (this.timer < 0) {
               if (this.player.overlay != null) {
                  this.setState(7);
               } else {
                  this.setState(1);
               }
            }
            break;
         case 4:
            this.patrol(damage, other, finder);
            break;
         case 5:
            this.patrol(damage, other, finder);
            break;
         case 6:
            // Ranged state: waits while the actor is in state 4 or overlay motion is running, and
            // switches to melee if the target comes too close.
            if (this.player.state == 4 || this.player.overlaySpeed != 0) {
               this.player.handleInput(Integer.MIN_VALUE, damage, finder);
               return;
            }

            if (this.isTooClose(other)) {
               this.attack(other, damage, finder);
               this.setState(2);
               return;
            }

            if (this.player.actionCooldown > 0) {
               this.player.handleInput(Integer.MIN_VALUE, damage, finder);
               return;
            }

            this.shoot(damage, finder);
            break;
         case 7:
            proximity = this.keepDistance(other, damage, finder);
            if (proximity) {
               this.setState(6);
            }
            break;
         case 8:
            // Waits until canSee reports the target, then picks melee or, for overlay actors at
            // range, shooting.
            proximity = this.canSee(other);
            if (proximity) {
               if (this.player.overlay != null) {
                  if (this.isTooClose(other)) {
                     this.setState(2);
                  } else {
                     this.setState(6);
                  }
               } else {
                  this.setState(2);
               }
            }
            break;
         case 50:
            // Frame sequence 1, 0, 1, 0 at 500 each, then frame 1 and frame 2 at 250; reaching
            // frame 2 returns to state -1.
            this.timer -= damage;
            if (this.timer <= 0) {
               switch(this.phase) {
               case 0:
                  this.player.frame = 0;
                  this.phase = 1;
                  this.timer = 500;
                  break;
               case 1:
                  this.player.frame = 1;
                  this.phase = 2;
                  this.timer = 500;
                  break;
               case 2:
                  this.player.frame = 0;
                  this.phase = 3;
                  this.timer = 500;
                  break;
               default:
                  ++this.player.frame;
                  this.timer = 250;
               }

               if (this.player.frame == 2) {
                  this.setState(-1);
               }
            }
            break;
         case 51:
            // Cycles frames 0, 1, 2 with a 1000 hold on frame 2 and steps back down. This case
            // never changes the state itself.
            this.timer -= damage;
            if (this.timer <= 0) {
               switch(this.phase) {
               case 0:
                  --this.player.frame;
                  if (this.player.frame < 0) {
                     this.player.frame = 0;
                     this.phase = 1;
                  }

                  this.timer = 500;
                  break;
               case 1:
                  ++this.player.frame;
                  this.timer = 500;
                  if (this.player.frame >= 3) {
                     this.player.frame = 2;
                     this.phase = 3;
                     this.timer = 1000;
                  }
                  break;
               case 3:
                  --this.player.frame;
                  this.phase = 0;
                  this.timer = 500;
               }
            }
            break;
      case 101:
         // Same falling check as updateJump, but the distance is always applied as damage and a
         // missed landing deals 99999.
         short[] segment = finder.activateTrigger(this.player);
         boolean hasNew = segment != null && segment != this.lastSegment;
         if (!hasNew && this.player.getY() <= TileMap.scrollLimit) {
            this.applyMotion(damage, true);
         } else {
            this.setState(-1);
            if (hasNew) {
               int distance = Integer.MAX_VALUE;
               if (hasNew) {
                  distance = this.player.getY() - this.timer;
               }

               this.player.takeDamage(distance, null, 0, finder, false);
               this.ready = true;
            } else {
               this.player.takeDamage(99999, null, 0, finder, false);
            }
         }
         }

      }
   }

    private void attack(Actor other, int damage, GameSettings finder) {
      // Input 51 attacks when the target is at or right of the actor, 49 otherwise; each call
      // counts toward aggression.
      int next = other.getX() >= this.player.getX() ? 51 : 49;
      this.player.handleInput(next, damage, finder);
      ++this.attackCount;
   }

    private void shoot(int damage, GameSettings finder) {
      // Fires in the facing direction: 57 when facing right, 55 when facing left.
      int next = this.player.isFacingRight() ? 57 : 55;
      this.player.handleInput(next, damage, finder);
   }

    // Moves the actor along its jump arc using 16.16 fixed-point values
    private void applyMotion(int angle, boolean updateVelocity) {
      // 65536000 is 1000.0 in 16.16, so a step of 100 scales speeds by 0.1. Gravity, 9830400 or
      // 150.0, then adds 15.0 to velocity.
      int scaled = Actor.divFixed(angle << 16, 65536000);
      int sign = !this.player.isFacingRight() ? -1 : 1;
      this.player.xFixed += sign * Actor.mulFixed(this.phase, scaled);
      if (updateVelocity) {
         this.velocity += Actor.mulFixed(9830400, scaled);
      }

      player.yFixed += Actor.mulFixed(this.velocity, scaled);
   }

    /**
     * Walks with input 54 to the right or 52 to the left and turns at the bounds. Once the target
     * is seen it switches to chasing.
     */
    public void patrol(int speed, Actor other, GameSettings finder) {
      if (this.player.isFacingRight()) {
         this.player.handleInput(54, speed, finder);
         if (this.player.getX() > this.rightBound) {
            this.player.setX(this.rightBound);
            this.player.setFacing(1);
         }
      } else {
         this.player.handleInput(52, speed, finder);
         if (this.player.getX() < this.leftBound) {
            this.player.setX(this.leftBound);
            this.player.setFacing(0);
         }
      }

      if (this.canSee(other)) {
         this.setState(1);
      }

   }

    public boolean canSee(Actor other) {
      // Only on the same segment. touched ignores facing. Otherwise the actor must face the other,
      // and equal X counts as left.
      if (other.stateMachine.terrain == this.terrain) {
         if (this.player.touched) {
            return true;
         } else if (other.getX() <= this.player.getX()) {
            return !this.player.isFacingRight();
         } else {
            return this.player.isFacingRight();
         }
      } else {
         return false;
      }
   }

    /**
     * Tag t actors never idle. The countdown is a value from 0 to 1249 plus 250, so 250 to 1499.
     */
    public void startIdle() {
      if (!this.player.hasTag("t")) {
         this.timer = Math.abs(GameSettings.random.nextInt() % 1250) + 250;
         this.player.setState(5);
         this.setState(0);
      }

   }

    /**
     * The first call only sets the countdown; later calls subtract amount. Non-g actors toggle
     * player.ready every 500 units below 3000 and end with it false once the timer goes negative.
     */
    private void updateDeath(int amount) {
      if (!this.initialized) {
         this.initialized = true;
         // 5000 fits in a short. "g" counts down only while its frame equals frameEnd.
         this.player.timer = (short)(this.player.hasTag("g") ? 200 : 5000);
      } else if (this.player.hasTag("g")) {
         if (this.player.frame == this.player.frameEnd) {
            this.player.timer -= amount;
         }

      } else {
         this.player.timer -= amount;
         if (this.player.timer > 3000) {
            this.player.ready = true;
         } else if (this.player.timer > 2500) {
            this.player.ready = false;
         } else if (this.player.timer > 2000) {
            this.player.ready = true;
         } else if (this.player.timer > 1500) {
            this.player.ready = false;
         } else if (this.player.timer > 1000) {
            this.player.ready = true;
         } else if (this.player.timer > 500) {
            this.player.ready = false;
         } else if (this.player.timer > 0) {
            this.player.ready = true;
         }

         if (this.player.timer < 0) {
            this.player.ready = false;
         }

      }
   }

    /**
     * Returns true once at least engageDistance away horizontally and within 4 vertically. It then
     * turns to face the target without moving; otherwise it sends a move.
     */
    private boolean keepDistance(Actor other, int damage, GameSettings finder) {
      int otherX = other.getX();
      int otherY = other.getY();
      int playerX = this.player.getX();
      int playerY = this.player.getY();
      int dx = otherX - playerX;
      int dy = otherY - playerY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      boolean facing = otherX > playerX;
      this.player.setFacing(facing ? 1 : 0);
      int move = 0;
      if (absDx < this.engageDistance) {
         // approach sends -1001 when the target is to the left; this pair is swapped so the actor
         // moves away. Example: engageDistance 50 and dx -30 sends -1000.
         move = dx < 0 ? -1000 : -1001;
      } else if (absDy > 4) {
         move = dy < 0 ? -1002 : -1003;
      }

      boolean close = absDx >= this.engageDistance && absDy <= 4;
      if (close) {
         move = otherX <= playerX ? 1 : 0;
         this.player.setFacing(move);
      }

      if (!close) {
         this.player.handleInput(move, damage, finder);
      }

      return close;
   }

    /**
     * Leaving the target's segment drops into patrol state 4, yet the actor still moves this tick.
     * Example for tag o: dx 20 and dy 3 returns true.
     */
    private boolean approach(Actor other, int damage, GameSettings finder) {
      boolean sameSegment = other.stateMachine.terrain == this.terrain;
      if (!sameSegment) {
         this.setState(4);
      }

      int otherX = other.getX();
      int otherY = other.getY();
      int playerX = this.player.getX();
      int playerY = this.player.getY();
      int dx = otherX - playerX;
      int dy = otherY - playerY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      boolean facing = otherX <= playerX;
      this.player.setFacing(facing ? 1 : 0);
      int move;
      // Within 4 vertically it closes the horizontal gap; otherwise it lines up vertically first.
      if (absDy <= 4) {
         move = dx < 0 ? -1001 : -1000;
      } else {
         move = dy < 0 ? -1002 : -1003;
      }

      this.player.handleInput(move, damage, finder);
      return absDx <= this.attackRange && absDy <= 4;
   }

    private boolean isTooClose(Actor other) {
      int otherX = other.getX();
      int playerX = this.player.getX();
      int otherY = other.getY();
      int playerY = this.player.getY();
      int absDx = Math.abs(otherX - playerX);
      int absDy = Math.abs(otherY - playerY);
      // The exact negation of keepDistance's close condition.
      return absDx < this.engageDistance || absDy > 4;
   }

    private boolean isInAttackRange(Actor other) {
      int otherX = other.getX();
      int otherY = other.getY();
      int playerX = this.player.getX();
      int playerY = this.player.getY();
      int dx = otherX - playerX;
      int dy = otherY - playerY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      boolean sameSegment = other.stateMachine.terrain == this.terrain;
      // Matches approach's return condition, but also requires the target on the same segment.
      return sameSegment && absDx <= this.attackRange && absDy <= 4;
   }

    /**
     * State 3 counts this timer down. Tag o gets a random offset added to 1000; others rest for
     * 1500.
     */
    private void startRest(GameSettings finder) {
      this.setState(3);
      this.player.setState(0);
      if (this.player.hasTag("o")) {
         this.timer = GameSettings.random.nextInt() % 1000 + 1000;
      } else {
         this.timer = 1500;
      }

   }
}
