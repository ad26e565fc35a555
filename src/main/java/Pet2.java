/**
 * An interactive level object of actor type 2 whose kind (0 to 4) decides what it does to the
 * level's PetController player. updateState applies the per-kind start effects to the player's
 * meters, limits and state, then the interest and draw-order overrides, before the Actor update.
 * updateInteraction restores interestAfter and priority, then applies the per-kind ending effects.
 * notifyEvent links the player's messages to this: 401 starts the busy countdown that tick lowers,
 * and 402 ends the interaction. isOutOfBounds and bounceInBounds keep the object inside a
 * rectangle given as left, top, right, bottom.
 */
public final class Pet2 extends Actor {
   /**
    * Selects the branch in every per-kind switch below; kinds 0 to 4 have branches, and any other
    * kind gets only the overrides and the Actor behaviour.
    */
   public int kind;
   /**
    * Interest forced at the start of each updateState when zero or more; -1 leaves the current
    * interest alone.
    */
   public int interestOverride;
   /**
    * Copied into sortOrder by updateState, while priority replaces it in updateInteraction.
    */
   public int drawOrder;
   public int minInterestOverride;
   public int maxInterestOverride;
   /**
    * Interest restored by updateInteraction when zero or more; -1 keeps whatever the interaction
    * left.
    */
   public int interestAfter;
   public int priority;
   /**
    * Milliseconds left in the busy period that message 401 starts; tick lowers it and stops at 0.
    */
   public int countdown;
   // How long the pet waits after picking this object before it sets off (PetController.menuDelay).
   public int delay;

   /**
    * Every override starts at -1, so nothing is forced until a level sets it; interest is bounded
    * to 0..409600 by default.
    */
   public Pet2(int kind, int posX) {
      super(posX);
      this.type = 2;
      this.kind = kind;
      this.interestOverride = -1;
      this.interestAfter = -1;
      this.minInterest = 0;
      this.maxInterest = 409600;
      this.minInterestOverride = -1;
      this.maxInterestOverride = -1;
   }

   /**
    * Kind 3 reports the maximum, 409600, while the player's meter 1 is below 40960. For example,
    * meter 1 at 20000 gives 409600 whatever the stored interest is. With a null player, or any
    * other kind, the stored interest is returned.
    */
   public final int interestFor(PetController player) {
      return player != null && this.kind == 3 && player.meterValues[1] < 40960 ? 409600 : this.interest;
   }

   /**
    * The hit box is out when it reaches or passes one edge without also reaching the opposite one.
    * A disabled actor is never out.
    */
   public final boolean isOutOfBounds(int[] bounds) {
      if (!this.disabled) {
         if (this.hitLeft <= bounds[0] && this.hitRight < bounds[2] || this.hitLeft > bounds[0] && this.hitRight >= bounds[2] || this.hitTop <= bounds[1] && this.hitBottom < bounds[3] || this.hitTop > bounds[1] && this.hitBottom >= bounds[3]) {
            return true;
         }

         // Kind 2 is also out below ground. Other kinds are out when their bottom edge lies above
         // the top bound, or lies below the bottom bound while their top edge is at or under the
         // top bound.
         if (this.kind == 2) {
            if (this.altitude < 0) {
               return true;
            }
         } else if (this.hitBottom < bounds[1] || this.hitBottom > bounds[3] && this.hitTop >= bounds[1]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reflects velocity and acceleration on each axis whose edge test matches isOutOfBounds, and
    * nudges the object back one unit past the crossed edge: hitLeft 5 units left of bounds[0]
    * gives nudgeX 6.
    */
   public final void bounceInBounds(int[] bounds) {
      MapLevel world = (MapLevel)this.world;
      int nudgeX = 0;
      int nudgeY = 0;
      // Taken before moveTo, as the positive falling speed used for the ground bounce below.
      int oldVel = -this.velocity[2];
      if (this.hitLeft <= bounds[0] && this.hitRight < bounds[2] || this.hitLeft > bounds[0] && this.hitRight >= bounds[2]) {
         this.velocity[0] = -this.velocity[0];
         this.acceleration[0] = -this.acceleration[0];
         if (this.hitLeft <= bounds[0]) {
            nudgeX = bounds[0] - this.hitLeft;
            ++nudgeX;
         } else {
            nudgeX = bounds[2] - this.hitRight;
            --nudgeX;
         }
      }

      if (this.hitTop <= bounds[1] && this.hitBottom < bounds[3] || this.hitTop > bounds[1] && this.hitBottom >= bounds[3]) {
         this.velocity[1] = -this.velocity[1];
         this.acceleration[1] = -this.acceleration[1];
         if (this.hitTop <= bounds[1]) {
            nudgeY = bounds[1] - this.hitTop;
            ++nudgeY;
         } else {
            nudgeY = bounds[3] - this.hitBottom;
            --nudgeY;
         }
      }

      // lose a quarter of the planar speed on each bounce
      this.velocity[0] -= this.velocity[0] >> 2;
      this.velocity[1] -= this.velocity[1] >> 2;
      this.moveTo(this.mapX + nudgeX, this.mapY + nudgeY, this.altitude);
      if (this.altitude < 0) {
         // Keeps oldVel minus a half and an eighth, about three eighths of it. 16384 becomes 6144
         // and bounces again; 6144 then becomes 2304, which is at or under 4096 and settles the
         // object.
         int newVel = oldVel - ((oldVel >> 1) + (oldVel >> 3));
         // A slow kind-2 landing sets interest 409600 on itself and on the kind-1 actor, so that
         // actor must exist in the level.
         if (this.interest < 409600 && this.kind == 2) {
            this.interest = 409600;
            if (world.player.stateId != 8) {
               world.player.changeTarget(0, 0, this);
            }

            world.findByKind(1).interest = 409600;
         }

         // Settling stops all vertical motion and halts the object. The player is retargeted onto
         // it unless the player is in state 8, the resting state kind 3 uses.
         if (newVel <= 4096) {
            this.velocity[2] = 0;
            this.acceleration[2] = 0;
            this.halt();
            if (world.player.stateId != 8) {
               world.player.changeTarget(0, 0, this);
            }

            this.interest = 409600;
         } else {
            this.velocity[2] = newVel;
         }

         // Every ground contact resets the frame, whether the object bounced or settled.
         this.setFrame(0);
      }

   }

   /**
    * Only a collision with a type-1 actor is acted on, by handing it to that actor's own
    * collideWith; other types are ignored.
    */
   public final void collideWith(Actor other) {
      if (other.type == 1) {
         other.collideWith(this);
      }

   }

   public final void setFacing(int direction) {
      this.facing = direction;
   }

   /**
    * Caps 1 to 4 are cleared first while cap 0 is kept; kind effects come next, then overrides, so
    * super.updateState sees the overridden interest and its clamps.
    */
   public final void updateState() {
      MapLevel world;
      PetController player = (world = (MapLevel)this.world).player;

      for(int i = 1; i < 5; ++i) {
         player.setMeterLimit(i, 0);
      }

      if (world != null) {
         switch(this.kind) {
         case 0:
            // Kind 0 restarts the session when the player needs a respawn; otherwise it returns
            // the player to state 0.
            if (player.needsRespawn) {
               player.resetSession();
            } else if (player.stateId != 0) {
               player.setState(0);
            }
            break;
         case 1:
            if (player.heldObject != null && player.heldObject.kind == 2) {
               player.resetDecay(1);
            }

            // Kind 1 resets meter 1 decay only while the player holds a kind-2 object, and it
            // always sets pauseTimer to 10000.
            player.pauseTimer = 10000;
            break;
         case 2:
            this.halt();
            // Kind 2 takes 12288 from meters 1 and 3 and adds 61440 to meter 2; setMeter receives
            // the new totals, not deltas.
            player.setMeter(1, player.meterValues[1] - 12288);
            player.setMeter(3, player.meterValues[3] - 12288);
            player.setMeter(2, player.meterValues[2] + 61440);
            break;
         case 3:
            // The player is pinned here in state 8 and rests (resting refills meter 1); kind 3 in
            // updateInteraction ends the rest.
            player.setState(8);
            player.moveTo(this.mapX, this.mapY, player.altitude);
            player.resting = true;
            break;
         case 4:
            // Kind 4 acts only while meter 3 is below 327680. The level's selected slot picks an
            // extra delta and a row of GameTables.positionTable, which sets new limits on meters
            // 3, 2 and 0 above their current values.
            if (player.meterValues[3] < 327680) {
               int slot = world.selectedSlot;
               player.setState(4);
               player.moveTo(this.mapX, this.mapY, 0);
               player.setMeterDelta(3, 40960);
               switch(slot) {
               case 2:
               case 3:
                  player.setMeterDelta(2, 6144);
                  break;
               case 4:
               case 5:
                  player.setMeterDelta(3, 6144);
               }

               player.setMeterLimit(3, player.meterValues[3] + GameTables.positionTable[slot][0]);
               player.setMeterLimit(2, player.meterValues[2] + GameTables.positionTable[slot][2]);
               player.setMeterLimit(0, player.meterValues[0] + GameTables.positionTable[slot][1]);
            }
         }
      }

      if (this.interestOverride > -1) {
         this.interest = this.interestOverride;
      }

      this.sortOrder = this.drawOrder;
      if (this.minInterestOverride > -1) {
         this.minInterest = this.minInterestOverride;
      }

      if (this.maxInterestOverride > -1) {
         this.maxInterest = this.maxInterestOverride;
      }

      super.updateState();
   }

   /**
    * Restores interestAfter and priority, then per kind: kind 4 starts action 1 on a visible kind-4
    * pet at action 0, kind 1 keeps the deltas while the kind-2 pet is idle, kind 2 stops itself
    * when the player does not hold it.
    */
   public final void updateInteraction() {
      MapLevel world;
      PetController player = (world = (MapLevel)this.world).player;
      Actor other = null;
      if (player != null) {
         if (this.interestAfter > -1) {
            this.interest = this.interestAfter;
         }

         this.sortOrder = this.priority;
         int i;
         switch(this.kind) {
         case 4:
            // updateState clears this limit, and only its kind-4 branch sets it again, so kind 4
            // ends only when that branch set a positive limit.
            if (player.meterLimits[3] > 0) {
               Pet2 sameKind;
               if ((sameKind = world.findByKind(4)) != null && sameKind.visible && sameKind.frame == 0) {
                  sameKind.setFrame(1);
               }

               player.resetAllDecays();
               player.setMeterDelta(0, -12288);
               player.setTarget(3, 3);
            }
            break;
         case 1:
            if ((other = world.findByKind(2)) != null && !other.isBusy()) {
               break;
            }

            // Reached when no kind-2 object exists or it is busy; the decays of meters 1 to 4 are
            // reset.
            for(i = 1; i < 5; ++i) {
               player.resetDecay(i);
            }
            break;
         case 2:
            // Compares the held object with the kind-2 object that findByKind returns, not with
            // this. When they differ, interest drops to 0 and the player gets a new target.
            if (player.heldObject != world.findByKind(2)) {
               player.resetAllDecays();
               this.interest = 0;
               player.setTarget(2, 2);
            }
            break;
         case 3:
            // Ending kind 3 clears the resting flag set by its start and resets meter 1 decay.
            if (player.resting) {
               player.resting = false;
            }

            player.resetDecay(1);
            player.setTarget(1, 2);
         }
      }

      super.updateInteraction();
   }

   /**
    * The pet's messages to its target: 401 when it picks this object, which keeps the object busy
    * for 4250 ms (4000 + 250); 402 when it gives it up, which ends the interaction.
    */
   public final void notifyEvent(int msg) {
      switch(msg) {
      case 401:
         this.countdown = 4000 + 250;
         return;
      case 402:
         this.updateInteraction();
         return;
      }
   }

   /**
    * Counts the busy period down before the Actor tick: 30 ms left with a deltaTime of 50 clamps
    * to 0 instead of going negative.
    */
   public final void tick(int deltaTime) {
      if (this.countdown > 0) {
         this.countdown -= deltaTime;
         if (this.countdown < 0) {
            this.countdown = 0;
         }
      }

      super.tick(deltaTime);
   }
}
