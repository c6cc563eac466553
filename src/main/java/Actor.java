/*
 * Models one sprite-driven game entity whose position is kept in 16.16 fixed point and whose look
 * comes from a per-state strip image that setState picks using frameData. setState resets the
 * frame range and image. update steps frames once per tick and returns finished actions to state
 * 0. handleInput turns keys and elapsed milliseconds into movement, attacks, ladder climbing and a
 * launched overlay, and takeDamage feeds health, score and chest opening. Behaviour is switched by
 * the sprite prefix through hasTag and by the stateMachine's state; overlaps reads bounds and
 * hitBounds as last filled by updateBounds, and getOverlayBounds writes into that same bounds
 * array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
   /**
    * Position in 16.16 fixed point: setX(12) stores 786432 and getX shifts it back, so sub-pixel
    * movement per tick accumulates instead of being lost.
    */
   public int xFixed;
   public int yFixed;
   /**
    * Horizontal anchor measured from the frame's left edge, loaded from frameData by setState and
    * mirrored by getLeftOffset when facing left.
    */
   private int pivot;
   private int frameHeight;
   public int spawnX;
   public int spawnY;
   /**
    * Starts at -1 so the setState(0) inside setStats passes the different-state check and loads
    * the first strip.
    */
   public int state = -1;
   /**
    * Read by handleInput to turn a second consecutive attack of an "a" actor into state 3.
    */
   private int previousState = -1;
   private int frameCount = 0;
   /**
    * Facing right counts from 0 up to frameCount-1; facing left counts down from frameCount-1 to
    * 0.
    */
   public int frame = 0;
   private int frameStart = 0;
   public int frameEnd = 0;
   public int width;
   public Image image;
   /**
    * Three shorts per state, indexed by state*3: frame count, frame width, pivot.
    */
   private short[] frameData;
   /**
    * 0 means facing right, 1 facing left.
    */
   private int facing = 0;
   private String spritePrefix;
   public EnemyAi stateMachine;
   public boolean active = true;
   public boolean ready = true;
   public short timer = 2500;
   public boolean onLadder = false;
   /**
    * When true, update does not loop states 0, 1 and 9 back to frameStart, so the current climbing
    * frame holds still.
    */
   public boolean queued = false;
   public boolean isChest = false;
   public boolean isTrapdoor = false;
   public boolean isImmobile = false;
   private int ladderEnd;
   /**
    * Set by takeDamage when this actor's indirect hit lands, so one attack damages at most once
    * until the flag is cleared again.
    */
   public boolean claimed = false;
   public Image overlay = null;
   public int overlayX = 0;
   public int overlayY = 0;
   public int overlaySpeed = 0;
   /**
    * Milliseconds left before another attack, special or shot; below zero means no cooldown is
    * running.
    */
   public int actionCooldown = -1;
   /**
    * Both arrays hold x, y, width, height in world pixels.
    */
   public int[] bounds = new int[4];
   public int[] hitBounds = new int[4];
   /**
    * Used here as: index 0 a chest's item index, 3 movement speed, 4 half the hit width, 5 health,
    * 7 points awarded, 8 to 12 cooldowns.
    */
   private int[] stats;
   public int ammo = 25;
   public boolean touched = false;

   /**
    * setStats runs setState(0) before isImmobile is computed, so chests and trapdoors still load
    * their state 0 strip, after which setState ignores them. hasTag compares the whole prefix, so
    * a tag is the entire sprite prefix.
    */
   public Actor(String spritePrefix, short[] frameData, int[] stats, int spawnX, int spawnY) {
      this.spritePrefix = spritePrefix;
      this.frameData = frameData;
      this.spawnX = spawnX;
      this.spawnY = spawnY;
      this.setStats(stats);
      this.isChest = this.hasTag("c");
      this.isTrapdoor = this.hasTag("p");
      this.isImmobile = this.isChest || this.isTrapdoor;
   }

   public void setFirstStat(short value) {
      this.stats[0] = value;
   }

   /**
    * Copying keeps damage to stats[5] from changing the caller's array; the actor is also
    * reactivated and state 0 requested.
    */
   public void setStats(int[] stats) {
      this.stats = new int[stats.length];
      System.arraycopy(stats, 0, this.stats, 0, stats.length);
      this.active = true;
      this.ready = true;
      this.setState(0);
   }

   public void setX(int x) {
      this.xFixed = x << 16;
   }

   public void setY(int y) {
      this.yFixed = y << 16;
   }

   public int getX() {
      return this.xFixed >> 16;
   }

   public int getY() {
      return this.yFixed >> 16;
   }

   public int getHeight() {
      return this.image.getHeight();
   }

   public int getLeft(int offset) {
      return this.getX() - this.getLeftOffset() - offset;
   }

   public int getTop(int offset) {
      return this.getY() - this.frameHeight - offset;
   }

   /**
    * Width 30 and pivot 10 give an offset of 10 facing right and 20 facing left.
    */
   private int getLeftOffset() {
      return !this.isFacingRight()?this.width - this.pivot:this.pivot;
   }

   /**
    * hitBounds is centred on x with half-width stats[4]: x 100 and stats[4] 8 give left 92 and
    * width 16, sharing bounds' top and height.
    */
   public void updateBounds() {
      this.bounds[0] = this.getX() - this.getLeftOffset();
      this.bounds[1] = this.getY() - this.frameHeight;
      this.bounds[2] = this.width;
      this.bounds[3] = this.getHeight();
      this.hitBounds[0] = this.getX() - this.stats[4];
      this.hitBounds[1] = this.bounds[1];
      this.hitBounds[2] = this.stats[4] * 2;
      this.hitBounds[3] = this.bounds[3];
   }

   /**
    * overlayX is fixed point but overlayY is whole pixels. Returns null when no overlay is moving.
    */
   public int[] getOverlayBounds() {
      if(this.overlaySpeed != 0) {
         this.bounds[0] = this.overlayX >> 16;
         this.bounds[1] = this.overlayY;
         this.bounds[2] = this.overlay.getWidth();
         this.bounds[3] = this.overlay.getHeight();
         return this.bounds;
      } else {
         return null;
      }
   }

   /**
    * Bottoms of 100 and 108 go on to the rectangle test; bottoms of 100 and 110 return false at
    * once.
    */
   public boolean overlaps(Actor other, boolean useOwnHitBounds, boolean useOtherHitBounds) {
      int[] ownRect = useOwnHitBounds?this.hitBounds:this.bounds;
      int[] otherRect = useOtherHitBounds?other.hitBounds:other.bounds;
      // only actors standing on roughly the same ground line can touch
      return Math.abs(ownRect[1] + ownRect[3] - (otherRect[1] + otherRect[3])) <= 9?rectsIntersect(ownRect, otherRect):false;
   }

   /**
    * Moves one actor of an overlapping pair one pixel opposite to its facing so the pair
    * separates. Nothing happens when other has tag "t" or this actor's machine is in state 101 or
    * 102.
    */
   public void interact(Actor other, Actor player, GameSettings settings) {
      if(!other.hasTag("t")) {
         if(this.stateMachine.state != 101 && this.stateMachine.state != 102) {
            Actor pushed = null;
            Actor pushedAgainst = null;
            if(this == player) {
               // Touching a trapdoor never pushes: frame 0 arms it through machine state 50, and
               // frame 2 drops the player into machine state 102 centred on it. Neither happens in
               // player state 9, and the drop also not in state 8.
               if(!other.isTrapdoor) {
                  pushed = this;
                  pushedAgainst = other;
                  if(!other.isChest && !other.isTrapdoor) {
                     other.stateMachine.setState(2);
                  }
               } else {
                  if(this.state != 9) {
                     if(other.frame == 0) {
                        if(other.stateMachine.state != 51 && other.stateMachine.state != 50) {
                           other.stateMachine.setState(50);
                        }
                     } else if(other.frame == 2 && this.state != 8) {
                        player.stateMachine.setState(102);
                        player.setX(other.getX() + other.width / 2);
                        other.claimed = false;
                     }
                  }

                  return;
               }
            } else if(other == player) {
               pushed = other;
               pushedAgainst = this;
               if(this.hasTag("o")) {
                  this.stateMachine.setState(2);
               }
            } else if(this.isChest) {
               pushed = other;
               other.stateMachine.handleCollision(this);
            } else if(other.isChest) {
               pushed = this;
               if(pushed.stateMachine.handleCollision(other)) {
                  return;
               }
            } else {
               int playerX = player.getX();
               int ownX = this.getX();
               int otherX = other.getX();
               if(ownX > playerX || otherX > playerX) {
                  if(ownX < playerX || otherX < playerX) {
                     return;
                  }

                  pushed = ownX > otherX?this:other;
                  pushedAgainst = ownX > otherX?other:this;
               } else {
                  pushed = ownX < otherX?this:other;
                  pushedAgainst = ownX < otherX?other:this;
               }
            }

            // Actors in state 9 are not pushed.
            if(pushed.state != 9) {
               if(pushed.isFacingRight()) {
                  pushed.setX(pushed.getX() - 1);
               } else {
                  pushed.setX(pushed.getX() + 1);
               }
            }

         }
      }
   }

   public boolean isFacingRight() {
      return this.facing == 0;
   }

   public boolean isAheadOf(Actor other) {
      return !other.isFacingRight()?this.getX() < other.getX():this.getX() > other.getX();
   }

   /**
    * Ignored for inactive or immobile actors and for the current state. Frame count, width and
    * pivot come from frameData at state*3, and frameHeight from the cached strip.
    */
   public void setState(int newState) {
      if(this.active && this.state != newState && !this.isImmobile) {
         this.playStateSound(newState);
         boolean isTroll = this.hasTag("t");
         int requestedState = newState;
         // only "t" actors have their own hit animation; others load the death frames instead
         if(!isTroll && newState == 6) {
            newState = 7;
         }

         this.previousState = this.state;
         this.state = newState;
         int dataIndex = this.state * 3;
         this.frameCount = this.frameData[dataIndex];
         this.width = this.frameData[dataIndex + 1];
         this.pivot = this.frameData[dataIndex + 2];
         this.frameStart = this.isFacingRight()?0:this.frameCount - 1;
         this.frameEnd = this.isFacingRight()?this.frameCount - 1:0;
         this.frame = this.frameStart;
         this.image = GameSettings.getCachedImage(this.spritePrefix + this.state, this.state, this.frameData);
         this.frameHeight = this.image.getHeight();
         // For non-"t" actors the hit shows the state 7 strip relabelled as 6, with frameEnd equal
         // to frameStart so it holds its first frame. Every actor gets the stats[12] cooldown that
         // handleInput counts down in state 6.
         if(requestedState == 6) {
            if(!isTroll) {
               this.state = 6;
               this.frameEnd = this.frameStart;
            }

            this.actionCooldown = this.stats[12];
         }

      }
   }

   private void playStateSound(int newState) {
      if(newState == 6) {
         if(this.hasTag("a")) {
            Rotk.soundManager.playSound((byte)11);
         }
      } else if(newState == 7) {
         if(this.hasTag("g")) {
            Rotk.soundManager.playSound((byte)4);
         } else if(this.hasTag("o")) {
            Rotk.soundManager.playSound((byte)4);
         } else if(this.hasTag("t")) {
            Rotk.soundManager.playSound((byte)4);
         } else if(this.hasTag("b")) {
            Rotk.soundManager.playSound((byte)4);
         } else if(this.hasTag("a")) {
            Rotk.soundManager.playSound((byte)10);
         }
      }

   }

   /**
    * Only states 2 and 3 can finish, and they do so on reaching frameEnd.
    */
   public boolean isFinishedMove() {
      return this.state != 2 && this.state != 3?false:this.frame == this.frameEnd;
   }

   /**
    * Only "a" actors gain health, capped at settings.playerStats[5], after which the bar width is
    * recomputed.
    */
   public void addHealth(int amount, GameSettings settings) {
      if(this.hasTag("a")) {
         this.stats[5] += amount;
         if(this.stats[5] > settings.playerStats[5]) {
            this.stats[5] = settings.playerStats[5];
         }

         this.updateHealthBar(settings);
      }
   }

   public void setHealth(int health) {
      if(this.hasTag("b")) {
         this.stats[5] = health;
      }
   }

   public int getHealth() {
      return this.stats[5];
   }

   public void addSpecials(int amount, GameSettings settings) {
      settings.specials += amount;
      // specials stays within 0 to 5 for either sign of amount.
      if(settings.specials > 5) {
         settings.specials = 5;
      } else if(settings.specials < 0) {
         settings.specials = 0;
      }

      GameSettings.markRedraw();
   }

   /**
    * Only "a" actors carry ammo, capped at 99.
    */
   public void addAmmo(int amount, GameSettings settings) {
      if(this.hasTag("a")) {
         this.ammo += amount;
         if(this.ammo > 99) {
            this.ammo = 99;
         }
      }

   }

   /**
    * An indirect hit (direct false) with an attacker counts once per claimed flag. Non-chests and
    * direct hits lower health, though trapdoors and states 5 and 7 take none; an indirect hit on
    * an active chest opens it instead. Reaching zero sets state 7 and stops any overlay, and
    * lesser hits set state 6.
    */
   public void takeDamage(int damage, Actor attacker, int elapsed, GameSettings settings, boolean direct) {
      this.touched = true;
      if(attacker != null && !direct) {
         if(attacker.claimed) {
            return;
         }

         attacker.claimed = true;
      }

      if(!this.isChest || direct) {
         if(this.isTrapdoor) {
            return;
         }

         if(this.state != 5 && this.state != 7) {
            this.stats[5] -= damage;
            if(this.stats[5] <= 0) {
               this.setState(7);
               this.stats[5] = 0;
               this.overlaySpeed = 0;
               // Mobile actors other than "a" award stats[7] coins and one score point; "a" actors
               // empty the health bar and vibrate.
               if(!this.hasTag("a")) {
                  if(!this.isImmobile) {
                     int points = this.stats[7];
                     settings.addCoins(points);
                     if(this.hasTag("b")) {
                        settings.enemyBar = null;
                     }

                     // When 15 px above the actor still lies past TileMap.scrollLimit, the text
                     // goes 15 px above that limit instead.
                     int textY = this.getY() - 15;
                     if(textY > TileMap.scrollLimit) {
                        textY = TileMap.scrollLimit - 15;
                     }

                     ++settings.score;
                     settings.showText("+" + points, this.getX(), textY, 2000);
                  }
               } else {
                  settings.healthBar[2] = 0;
                  Rotk.vibrate();
               }
            } else {
               this.setState(6);
               if(this.hasTag("a")) {
                  this.updateHealthBar(settings);
               } else {
                  boolean attackerOnRight = this.getX() <= attacker.getX();
                  if(this.overlay != null) {
                     this.stateMachine.setState(2);
                  } else {
                     this.stateMachine.setState(2);
                  }

                  if(this.hasTag("g")) {
                     Rotk.soundManager.playSound((byte)0);
                  } else if(this.hasTag("o")) {
                     Rotk.soundManager.playSound((byte)0);
                  } else if(this.hasTag("t")) {
                     Rotk.soundManager.playSound((byte)0);
                  } else if(this.hasTag("b")) {
                     Rotk.soundManager.playSound((byte)0);
                  }
               }
            }
         }
      } else {
         // Opening happens once: active turns false, the stats[0] item name shows for 2000 ms and
         // timer gets the same value.
         if(this.active) {
            int itemIndex = this.stats[0];
            int duration = 2000;
            settings.showText(GameStrings.itemNames[itemIndex], this.getX(), this.getY() - 15, duration);
            this.timer = (short)duration;
            this.active = false;
            ++settings.chestsOpened;
            Rotk.soundManager.playSound((byte)8);
         }

      }
   }

   private void updateHealthBar(GameSettings settings) {
      // Health 15 of 30 gives a ratio of 0.5, so a healthBarRect[2] of 40 sets the bar to 20. A
      // playerStats[5] of zero makes divFixed throw ArithmeticException.
      int healthRatio = divFixed(this.getStat(5) << 16, settings.playerStats[5] << 16);
      int barWidth = mulFixed(GameSettings.healthBarRect[2] << 16, healthRatio) >> 16;
      settings.healthBar[2] = barWidth;
      GameSettings.markRedraw();
   }

   public int getStat(int index) {
      return this.stats[index];
   }

   public boolean hasTag(String tag) {
      return this.spritePrefix.equals(tag);
   }

   /**
    * Frame -1 and state 6 freeze the animation. Chests show frame 0 while active and 1 once
    * opened; trapdoors are not stepped here.
    */
   public void update(GameSettings settings) {
      if(this.frame != -1 && this.state != 6) {
         if(this.isChest) {
            this.frame = this.active?0:1;
         } else if(!this.isTrapdoor) {
            // Steps one frame toward frameEnd, +1 facing right and -1 facing left.
            if(this.frame != this.frameEnd) {
               this.frame += this.isFacingRight()?1:-1;
            } else if(this.state != 0 && this.state != 1 && this.state != 9) {
               if(this.state != 5 && this.state != 8) {
                  if(this.state == 7) {
                     this.active = false;
                  } else if(this.state == 11) {
                     // Only an "a" actor with specials above zero spends the special. Every
                     // actor still returns to idle.
                     if(this.hasTag("a") && settings.specials > 0) {
                        settings.handleAttacks();
                        this.addSpecials(-1, settings);
                        this.actionCooldown = this.stats[11];
                        Rotk.soundManager.playSound((byte)9);
                        GameSettings.markRedraw();
                     }

                     this.setState(0);
                  } else if(this.state == 2) {
                     this.actionCooldown = this.stats[9];
                     this.setState(0);
                  } else if(this.state == 3) {
                     this.actionCooldown = this.stats[8];
                     this.setState(0);
                  } else if(this.state == 4) {
                     this.actionCooldown = this.stats[10];
                     this.setState(0);
                  } else {
                     this.setState(0);
                  }
               }
            } else if(!this.queued) {
               this.frame = this.frameStart;
            }

         }
      }
   }

   /**
    * Draws one frame by clipping a frame-wide window at the screen position and shifting the whole
    * strip left by frame * frameWidth: frame 2 of 20 px frames draws the strip 40 px left of
    * screenLeft.
    */
   public void paint(Graphics g, int viewOffsetX, int viewOffsetY) {
      int screenLeft = this.getLeft(viewOffsetX);
      int screenTop = this.getTop(viewOffsetY);
      // Hit state 6 is sized from the state 7 entry, matching the death frames setState loads for
      // it, except for "t" actors, which load their own state 6 strip.
      int sizeState = this.state == 6 && !this.hasTag("t")?7:this.state;
      short frameWidth = this.frameData[sizeState * 3 + 1];
      int hiddenHeight = 0;
      // For an "a" actor in machine state 102 or 103, getY() minus the machine's timer rows are
      // cut from the bottom, and a timer above getY() skips drawing.
      if(this.hasTag("a")) {
         if(this.stateMachine.state == 102 || this.stateMachine.state == 103) {
            int stateTimer = this.stateMachine.timer;
            hiddenHeight = this.getY() - stateTimer;
            if(hiddenHeight < 0) {
               return;
            }
         }
      }

      int clipX = screenLeft;
      int clipY = screenTop;
      int clipW = frameWidth;
      int clipH = this.image.getHeight() - hiddenHeight;
      // The window narrows by the amount it hangs past the left screen edge.
      if(clipX < 0) {
         clipW += clipX;
         clipX = 0;
      }

      // keep the sprite below the HUD bar
      if(clipY < GameSettings.hudImage.getHeight()) {
         clipH = clipY + clipH - GameSettings.hudImage.getHeight();
         clipY = GameSettings.hudImage.getHeight();
      }

      // A sprite wholly under the HUD gets an empty clip.
      if(clipH < 0) {
         clipH = 0;
      }

      g.setClip(clipX, clipY, clipW, clipH);
      this.drawFrame(g, screenLeft - this.frame * frameWidth, screenTop, frameWidth, this.facing);
      if(this.overlay != null && this.overlaySpeed != 0) {
         int overlayLeft = (this.overlayX >> 16) - viewOffsetX;
         int overlayTop = this.overlayY - viewOffsetY;
         // The overlay image holds two halves, and facing 1 shifts it left by one half so the
         // other half shows.
         int overlayWidth = this.overlay.getWidth() / 2;
         g.setClip(overlayLeft, overlayTop, overlayWidth, this.overlay.getHeight());
         if(this.facing == 1) {
            overlayLeft -= overlayWidth;
         }

         g.drawImage(this.overlay, overlayLeft, overlayTop, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Facing 1 places the strip a further frameWidth * frameCount left than facing 0.
    */
   private void drawFrame(Graphics g, int x, int y, int frameWidth, int facing) {
      switch(facing) {
      case 1:
         int stripWidth = frameWidth * this.frameCount;
         g.drawImage(this.image, x - stripWidth, y, Graphics.LEFT | Graphics.TOP);
         break;
      default:
         g.drawImage(this.image, x, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * getGameAction may throw IllegalArgumentException for a key with no game action, leaving
    * gameAction 0. The overlay advances before any other check, even in state 7.
    */
   public void handleInput(int keyCode, int elapsed, GameSettings settings) {
      int gameAction = 0;

      try {
         gameAction = settings.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }

      if(this.overlaySpeed != 0) {
         this.advanceOverlay(elapsed, settings);
      }

      if(this.state != 7) {
         if(this.stateMachine.state == 101 || this.stateMachine.state == 102) {
            return;
         }

         boolean stunned = false;
         // Counts down by elapsed, or 40 ms when elapsed is 0 or less. In state 6 with time left,
         // non-"a" actors do nothing and "a" actors can only move (stunned); in every other case
         // state 0 is set.
         if(this.actionCooldown >= 0) {
            int step = elapsed > 0?elapsed:40;
            this.actionCooldown -= step;
            if(this.state == 6 && this.actionCooldown > 0) {
               if(!this.hasTag("a")) {
                  return;
               }

               stunned = true;
            } else {
               this.setState(0);
            }
         }

         // Outside states 0, 1, 5 and 9, input is ignored unless stunned.
         boolean canAct = stunned || this.state == 0 || this.state == 1 || this.state == 5 || this.state == 9;
         if(!canAct) {
            return;
         }

         // Integer.MIN_VALUE as keyCode returns the actor to state 0, or on a ladder sets queued
         // so the climb frame holds.
         if(!stunned && keyCode == Integer.MIN_VALUE) {
            if(!this.onLadder) {
               this.setState(0);
            } else {
               this.queued = true;
            }

            return;
         }

         int speed;
         int moveState;
         // Speed is 16.16 pixels per second, and divFixed(elapsed << 16, 1000 << 16) gives
         // seconds: 50 px/s (3276800) over 40 ms yields 131050, about 2 px. Keys 52, 54, 50 and 56
         // are digit keys 4, 6, 2 and 8, paired with game actions LEFT, RIGHT, UP and DOWN.
         if(!this.onLadder && (gameAction == 2 || keyCode == 52)) {
            speed = this.stats[3];
            this.xFixed -= mulFixed(speed, divFixed(elapsed << 16, 65536000));
            if(this.isFacingRight()) {
               this.setFacing(1);
            }

            if(!stunned) {
               this.setState(1);
            }
         } else if(!this.onLadder && (gameAction == 5 || keyCode == 54)) {
            speed = this.stats[3];
            this.xFixed += mulFixed(speed, divFixed(elapsed << 16, 65536000));
            if(!this.isFacingRight()) {
               this.setFacing(0);
            }

            if(!stunned) {
               this.setState(1);
            }
         } else if(gameAction == 1 || keyCode == 50) {
            moveState = 1;
            speed = this.stats[3];
            // Only a non-stunned "a" actor checks ladders; leaving one also calls
            // settings.activateTrigger.
            if(!stunned && this.hasTag("a")) {
               this.queued = false;
               int[] ladder = settings.findRectAt(this.getX(), this.getY(), settings.ladders);
               if(ladder != null) {
                  // Snaps to the ladder's centre and climbs at half speed. On leaving, the actor
                  // is placed one pixel beyond ladderEnd.
                  this.setX(ladder[0] + ladder[2] / 2);
                  moveState = 9;
                  this.onLadder = true;
                  // Climbing up ends at the ladder's top edge.
                  this.ladderEnd = ladder[1];
                  speed /= 2;
               } else if(this.onLadder) {
                  settings.activateTrigger(this);
                  this.setY(this.ladderEnd - 1);
                  this.onLadder = false;
               }
            }

            this.yFixed -= mulFixed(speed, divFixed(elapsed << 16, 65536000));
            if(!stunned) {
               this.setState(moveState);
            }
         } else if(gameAction == 6 || keyCode == 56) {
            moveState = 1;
            speed = this.stats[3];
            if(!stunned && this.hasTag("a")) {
               this.queued = false;
               int[] ladder = settings.findRectAt(this.getX(), this.getY(), settings.ladders);
               if(ladder != null) {
                  this.setX(ladder[0] + ladder[2] / 2);
                  moveState = 9;
                  this.onLadder = true;
                  // Climbing down ends at the ladder's bottom edge, top plus height.
                  this.ladderEnd = ladder[1] + ladder[3];
                  speed /= 2;
               } else if(this.onLadder) {
                  settings.activateTrigger(this);
                  this.setY(this.ladderEnd + 1);
                  this.onLadder = false;
               }
            }

            this.yFixed += mulFixed(speed, divFixed(elapsed << 16, 65536000));
            if(!stunned) {
               this.setState(moveState);
            }
         }

         // Actions need the actor off a ladder and not stunned. Key 49 (digit 1) faces left and 51
         // (digit 3) faces right before attacking.
         if(!this.onLadder && !stunned) {
            if(keyCode == 49 || keyCode == 51) {
               this.setFacing(keyCode == 51?0:1);
               if(this.actionCooldown < 0) {
                  int attackState = 2;
                  // A second attack straight after state 2 becomes state 3 for "a" actors.
                  if(this.previousState == 2 && this.hasTag("a")) {
                     attackState = 3;
                  }

                  // Clearing claimed lets this attack's hit land once in takeDamage.
                  this.claimed = false;
                  this.setState(attackState);
               }
            } else if(keyCode == 48) {
               if(settings.specials > 0) {
                  this.claimed = false;
                  if(this.actionCooldown < 0) {
                     this.setState(11);
                  }
               }
            } else if(keyCode == 53) {
               Rotk.soundManager.playSound((byte)12);
               this.setState(8);
            } else if((keyCode == 55 || keyCode == 57) && this.actionCooldown < 0 && this.overlaySpeed == 0 && this.overlay != null) {
               if(this.hasTag("a")) {
                  // An "a" actor spends one ammo per shot and cannot shoot at zero.
                  if(this.ammo == 0) {
                     return;
                  }

                  --this.ammo;
                  GameSettings.markRedraw();
               }

               int direction = keyCode == 57?0:1;
               this.setFacing(direction);
               this.setState(4);
               // Speed is ±125 px/s in 16.16 (125 << 16). An "o" actor launches 10 px (10 << 16)
               // ahead in the shot direction, others from their own x, all 17 px above the feet.
               this.overlaySpeed = direction == 0?8192000:-8192000;
               int launchHeight = 17;
               int launchOffset = this.hasTag("o")?655360:0;
               if(direction == 0) {
                  launchOffset *= -1;
               }

               this.overlayX = this.xFixed - launchOffset;
               this.overlayY = this.getY() - launchHeight;
            }
         }

      }
   }

   /**
    * Moves the overlay by speed times elapsed seconds and stops it once it is more than 128 px
    * from the actor; elapsed of 0 or less leaves it still.
    */
   public void advanceOverlay(int elapsed, GameSettings settings) {
      if(elapsed <= 0) {
         return;
      }

      int step = mulFixed(this.overlaySpeed, divFixed(elapsed << 16, 65536000));
      this.overlayX += step;
      if(Math.abs(this.getX() - (this.overlayX >> 16)) > 128) {
         this.overlaySpeed = 0;
      }

   }

   /**
    * Mirrors the frame index so the pose stays the same: with 6 frames, frame 1 becomes 4, and the
    * frame range flips direction.
    */
   public void setFacing(int facing) {
      // The same facing again keeps the frame as it is.
      if(this.facing == facing) {
         return;
      }

      this.facing = facing;
      if(facing == 1) {
         this.frame = this.frameCount - 1 - this.frame;
         this.frameStart = this.frameCount - 1;
         this.frameEnd = 0;
      } else {
         this.frame = this.frameCount - 1 - this.frame;
         this.frameStart = 0;
         this.frameEnd = this.frameCount - 1;
      }

   }

   // 16.16 fixed-point multiply
   public static final int mulFixed(int a, int b) {
      long product = (long)a * (long)b;
      return (int)(product >> 16);
   }

   // 16.16 fixed-point divide
   public static final int divFixed(int a, int b) {
      // Shifting the dividend up 32 bits and the quotient down 16 keeps 16 fractional bits:
      // divFixed(1 << 16, 2 << 16) is 32768, or 0.5. A b of zero throws ArithmeticException.
      long quotient = (long)a << 32;
      quotient /= (long)b;
      return (int)(quotient >> 16);
   }

   /**
    * Edges are half-open, so rectangles that only touch do not intersect.
    */
   public static final boolean rectsIntersect(int[] first, int[] second) {
      return first[0] >= second[0] + second[2]?false:(first[1] >= second[1] + second[3]?false:(first[0] + first[2] <= second[0]?false:first[1] + first[3] > second[1]));
   }

   /**
    * Points on the right and bottom edges count as inside.
    */
   public static final boolean pointInRect(int x, int y, int[] rect) {
      return x >= rect[0] && x <= rect[0] + rect[2]?y >= rect[1] && y <= rect[1] + rect[3]:false;
   }

   /**
    * True when y lies within the area's vertical span, ends included, and distanceToRange is 0.
    */
   public boolean isInRange(short[] area) {
      int y = this.getY();
      int top = area[1];
      int bottom = area[1] + area[3];
      if(y >= top && y <= bottom) {
         return this.distanceToRange(area) == 0;
      } else {
         return false;
      }
   }

   /**
    * Area holds x, y, width, height, and both side limits shift one pixel in x per pixel y lies
    * below the top. Returns negative past the right limit, positive before the left limit, else 0:
    * area {0, 100, 96, 48} at y 124 has limits 24 and 72, so x 80 gives -8, x 10 gives 14 and x 50
    * gives 0.
    */
   public int distanceToRange(short[] area) {
      int x = this.getX();
      int y = this.getY();
      short top = area[1];
      int right = area[0] + area[2];
      if(x > top - y + right) {
         return top - y + right - x;
      } else {
         // Integer division: a height of 50 counts as 2 rows, or 48 px.
         int rows = area[3] / 24;
         short areaTop = area[1];
         int areaLeft = area[0];
         int rowOffset = rows * 24;
         int left = areaTop - y + (areaLeft + rowOffset);
         return x < left?left - x:0;
      }
   }
}
