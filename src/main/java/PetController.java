/**
 * Runs one on-stage pet. It keeps five 20.12 meters and a table of 27 slot progress values,
 * mirroring changes into PetsApp, and reacts when a meter falls past 50.0, 25.0, 10.0 or 0 by
 * firing app events and raising the interest of stage objects found with findByKind. Two layers of
 * state work together: stateId picks animation rows through setState and playAnim, while the
 * inherited state and phase fields track idling, menu waiting, chasing and holding. Signals from
 * onSignal, menu choices from selectAction and collisions from collideWith change currentTarget
 * and heldObject. Each tick runs timers and meter decay, then updateTargeting, then the inherited
 * tick, and only then places the held object and follow sprite, so they use the newest pose.
 */
public final class PetController extends Actor {
   /**
    * Collisions with the kind -1 object while in status 4 add to this; each fifth one resets it to
    * 0 and may raise starCount.
    */
   public int touchCount;
   public boolean isLocked;
   /**
    * While nonzero, tick pins the hand's interest at full and deactivates it on every tick, and
    * reaching the hand switches stateId to 7.
    */
   public int lockState;
   public boolean tracked;
   /**
    * Set by onEnter when the current target is not the hand; collideWith reads it once on reaching
    * the hand and then clears it.
    */
   public boolean resumeFlag;
   /**
    * Slot progress captured when an action is chosen; tick cancels the action early if this is
    * already full (409600).
    */
   public int targetValue;
   /**
    * State that tick replays through setState once a queued action's 350-unit delay runs out.
    */
   public int lastAction;
   /**
    * Shared by the acting/queued path and the hasEffect path in tick; both add delta to it and
    * reset it to 0 on expiry.
    */
   public int actionTimer;
   public boolean hasEffect;
   public boolean isActing;
   public boolean queuedAction;
   /**
    * Counts down in tick from 30000; while positive, canSwitchTo refuses every switch and the hand
    * is kept deactivated unless slot 22 is selected.
    */
   public int busyTimer;
   /**
    * Animation row played by setState(12); -1 means none, and updateAnimState resets it to -1
    * after paying out once.
    */
   public int animationId;
   /**
    * Behaviour state last passed to setState; states 2 and 3 never get stored here because
    * setState returns before assigning them.
    */
   public int stateId;
   /**
    * Loaded from app.getExp in accepts and capped at 5 by collideWith; rollChance turns it into a
    * grab chance.
    */
   public int starCount;
   /**
    * -1 means no preferred slot; preferSlot only replaces it with a slot that GameTables.order
    * ranks earlier, and tick clears it after 5000 accumulated units.
    */
   public int preferredSlot;
   /**
    * Meter index waiting for a hand visit; addMeter clears it once that meter rises above 25.0
    * (102400).
    */
   public int pendingSlot;
   public boolean needsRespawn;
   /**
    * Written only through setTarget; the constructor uses -1 for both coordinates to mean unset.
    */
   public int targetX;
   public int targetY;
   /**
    * When true, signal 402 skips dropping any other held object and skips selection, and
    * canDo(2600) returns true.
    */
   public boolean keepsFocus;
   public int extraValue;
   public boolean isSpecial;
   /**
    * Idle rounds of setState(0) left before a random action may be picked; starting at 1 makes the
    * first idle round play the default rest row.
    */
   public int idleCooldown;
   public boolean wantsAction;
   public boolean wantsDialog;
   public boolean wantsSpecial;
   /**
    * Armed to 5000 when an object numbered 10 is picked up; on expiry tick enters state 4 and
    * targets the kind 9 object.
    */
   public int delayTimer;
   /**
    * 0 means unarmed; while holding an object numbered 11, tick arms it to 3000, 4000, 5000 or
    * 6000 and shows hint 15 when it runs out.
    */
   public int bubbleTimer;
   public int lastSlot;
   // Meter values are 20.12 fixed point; 409600 is a full meter.
   public int[] meterValues = new int[5];
   /**
    * Clamped to 0..409600 by setMeterLimit. Index 0 acts as a floor: when meter 0 reaches it, tick
    * restores the default decay and clears the floor to 0.
    */
   public int[] meterLimits = new int[5];
   /**
    * Signed rate per meter; tick adds meterDeltas[i] * delta >> 10, so a rate of -54 removes 54
    * raw units per 1024 units of delta.
    */
   public int[] meterDeltas = new int[5];
   /**
    * Progress for each of the 27 action slots, full at 409600, mirrored to PetsApp through
    * setSlotValue.
    */
   public int[] slotValues = new int[27];
   /**
    * Written by updateTotal: the meter sum measured against half of the combined maximum, roughly
    * -83.0 to +83.0 in 20.12.
    */
   public int totalMeter;
   /**
    * Counts down only while the inherited state is 2; reaching zero sends signal 401 to this pet,
    * which ends the menu wait.
    */
   public int menuDelay;
   /**
    * Slot the current action works on, or -1; canDo checks it to decide which menu answers are
    * offered.
    */
   public int selectedSlot;
   /**
    * A negative value marks a tween that has just been started; the next tick flips its sign
    * before any interpolation happens.
    */
   public int tweenTimer;
   /**
    * Interpolated value shown while a slot value changes; -1 means no tween is running.
    */
   public int tweenFrom;
   public int tweenTo;
   /**
    * Armed to 15000 by updateTotal when totalMeter drops below zero; at most three alarms fire
    * until selectAction resets alarmCount.
    */
   public int alarmTimer;
   public int alarmCount;
   public int idleTimer;
   public boolean resting;
   /**
    * Object currently carried; drawHeld moves it to the pet's anchor after every tick.
    */
   public Pet2 heldObject;
   public boolean needsCare;
   public MapLevel stage;
   public boolean spareFlag;
   public Pet2 currentTarget;
   /**
    * On expiry tick sets needsRespawn and gives the kind 0 object full interest.
    */
   public int pauseTimer;
   /**
    * While positive, reaching an object numbered 1 or 8 keeps that target instead of letting it
    * go.
    */
   public int cooldownTimer;
   /**
    * Holds a special animation's loop; on expiry tick clears the flip flag and restarts the
    * current frame.
    */
   public int idleCounter;
   /**
    * Replaced by signal 407; the old sprite is hidden before the new one takes its place.
    */
   private Badge followSprite;
   private Actor overlaySprite;
   private Actor shadowSprite;
   /**
    * Set by clampToBounds to stop steerToTarget from moving on that axis until both axes overlap
    * the target again.
    */
   public boolean alignedX;
   public boolean alignedY;
   /**
    * Row of GameTables.animTable last started by playAnim, which may be a transition row;
    * pendingAnim holds the requested row still queued behind it.
    */
   public int currentAnim;
   public int pendingAnim;

   /**
    * Builds the pet with no target, no held object, every slot marker at -1 and stateId 9; the
    * meters stay zero until accepts loads them from PetsApp.
    */
   public PetController(MapLevel stage) {
      super(99311);
      super.type = 1;
      super.layer = 2;
      this.stage = stage;
      super.state = 0;
      this.currentTarget = null;
      this.alarmCount = 0;
      this.pauseTimer = 0;
      this.idleTimer = 0;
      this.resting = false;
      this.preferredSlot = -1;
      this.targetX = -1;
      this.targetY = -1;
      this.pendingSlot = -1;
      this.needsRespawn = false;
      this.tweenFrom = -1;
      this.selectedSlot = -1;
      this.animationId = -1;
      this.stateId = 9;
      this.touchCount = 0;
      this.lastSlot = -1;
      this.pendingAnim = -1;
      this.actionTimer = 0;
      this.lastAction = -1;
      this.delayTimer = 0;
      this.bubbleTimer = 0;
      this.idleCooldown = 1;
   }

   /**
    * Moves one axis per call, testing the gaps to the right, left, below and above in that order
    * and passing the gap between the facing hit-box edges to launch. For example, a target hitLeft
    * of 40960 and our hitRight of 20480 launch with dx 20480 and play row 4, or row 7 when urgent.
    */
   private final void steerToTarget() {
      // Urgent when meter 0 is under 10.0 or meter 1 is at least 10.0; urgent moves push with
      // 28672 (7.0) instead of 12288 (3.0) and use the faster row of each pair.
      boolean urgent = this.meterValues[0] < 40960 || this.meterValues[1] >= 40960;
      if (this.currentTarget != null) {
         int step;
         int pushAmount;
         // Skipped while alignedX is set, so after a horizontal clamp the pet only closes the
         // vertical gap.
         if (this.currentTarget.hitLeft > this.hitRight && !this.alignedX) {
            step = this.currentTarget.hitLeft - this.hitRight;
            pushAmount = urgent ? 28672 : 12288;
            this.launch(step, 0, 0, pushAmount);
            if (urgent) {
               this.playAnim(7);
            } else {
               this.playAnim(4);
            }

         } else if (this.hitLeft > this.currentTarget.hitRight && !this.alignedX) {
            step = this.currentTarget.hitRight - this.hitLeft;
            pushAmount = urgent ? 28672 : 12288;
            this.launch(step, 0, 0, pushAmount);
            if (urgent) {
               this.playAnim(28);
            } else {
               this.playAnim(26);
            }

         } else if (this.hitBottom < this.currentTarget.hitTop && !this.alignedY) {
            step = this.currentTarget.hitTop - this.hitBottom;
            pushAmount = urgent ? 28672 : 12288;
            this.launch(0, step, 0, pushAmount);
            if (urgent) {
               this.playAnim(6);
            } else {
               this.playAnim(3);
            }

         } else if (this.hitTop > this.currentTarget.hitBottom && !this.alignedY) {
            step = this.currentTarget.hitBottom - this.hitTop;
            pushAmount = urgent ? 28672 : 12288;
            this.launch(0, step, 0, pushAmount);
            if (urgent) {
               this.playAnim(29);
            } else {
               this.playAnim(27);
            }

         } else {
            // Reached when no unlocked axis has a gap; once the boxes overlap vertically both
            // locks are cleared, so the next call can steer on either axis again.
            if (this.hitBottom >= this.currentTarget.hitTop && this.hitTop <= this.currentTarget.hitBottom) {
               this.alignedX = false;
               this.alignedY = false;
            }

         }
      }
   }

   /**
    * Carries heldObject at anchor point 2 once the pet's frame index is at least 4; the anchor
    * offset from the sprite origin is turned into map space with projectInverse.
    */
   private final void drawHeld() {
      if (this.heldObject != null && this.getFrame() >= 4) {
         // getPoint writes into the shared point array, so the y of anchor 3 is copied out before
         // anchor 2 overwrites it.
         this.getPoint(3, this.point);
         int topY = this.point[1];
         this.getPoint(2, this.point);
         int deltaY = this.point[1] - topY;
         // The held item is raised by the vertical distance between anchor points 3 and 2,
         // converted to 20.12.
         int lift = deltaY << 12;
         // The pixel offset from the origin is shifted into 20.12 before projectInverse; Java's
         // shift binds looser than minus, so the subtraction happens first.
         int[] heldPt = this.stage.projectInverse(this.point[0] - this.getOriginX() << 12, this.point[1] - this.getOriginY() << 12);
         this.heldObject.moveTo(this.mapX + heldPt[0], this.mapY + heldPt[1], this.altitude + lift);
      }

   }

   /**
    * Setting 1 rather than 0 lets the next tick count it down to zero, which runs the expiry
    * branch that clears the inherited flag.
    */
   public final void shortenBusyTimer() {
      if (this.busyTimer > 0) {
         this.busyTimer = 1;
      }

   }

   public final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   /**
    * Writes the meter without clamping or threshold reactions, unlike addMeter, and mirrors it
    * into the app's slot store.
    */
   public final void setMeter(int type, int value) {
      this.meterValues[type] = value;
      PetsApp app = PetsApp.instance;
      app.setSlotValue(type, value);
   }

   /**
    * tick applies this rate as value * delta >> 10 on every call.
    */
   public final void setMeterDelta(int type, int value) {
      this.meterDeltas[type] = value;
   }

   /**
    * Every slot change is mirrored to PetsApp through setTimer under the same index.
    */
   public final void setSlotValue(int itemKey, int value) {
      this.slotValues[itemKey] = value;
      PetsApp app = PetsApp.instance;
      app.setTimer(itemKey, value);
   }

   /**
    * Clamps to 0..409600 first, so 500000 is stored as 409600; only the index 0 limit is
    * persisted, through setLevel.
    */
   public final void setMeterLimit(int index, int count) {
      if (count > 409600) {
         count = 409600;
      } else if (count < 0) {
         count = 0;
      }

      this.meterLimits[index] = count;
      PetsApp app = PetsApp.instance;
      if (index == 0) {
         app.setLevel(count);
      }

   }

   /**
    * Adds delta to one meter, clamps it to 0..409600 and reacts only when the result crosses a
    * threshold downward from the old value: below 50.0, below 25.0 or 10.0, and reaching 0. An
    * index outside 0..4 skips all of this but still recomputes totalMeter.
    */
   public final void addMeter(int index, int delta) {
      PetsApp app = PetsApp.instance;
      int old;
      Actor pet;
      if (index >= 0 && index < 5) {
         old = this.meterValues[index];
         this.meterValues[index] += delta;
         if (this.meterValues[index] <= 0) {
            this.meterValues[index] = 0;
         }

         if (this.meterValues[index] >= 409600) {
            this.meterValues[index] = 409600;
         }

         // A recovered meter, above 25.0, releases its claim on the hand visit.
         if (this.meterValues[index] > 102400 && this.pendingSlot == index) {
            this.pendingSlot = -1;
         }

         // Both events fire only on the call that crosses 50.0 downward, not while the meter stays
         // below it.
         if (this.meterValues[index] <= 204800 && old > 204800) {
            app.triggerEvent(262144);
            app.triggerEvent(-2139095040);
         }

         // In mode 1 this runs on every call while meter 0 is at or below 50.0, not only on the
         // crossing.
         if (index == 0 && app.getMode() == 1 && this.meterValues[index] <= 204800) {
            this.needsRespawn = true;
            pet = this.stage.findByKind(0);
            pet.interest = 409600;
         }

         // One crossing per call: a drop from 110000 to 100000 crosses 102400, and a single drop
         // from 110000 to 30000 still runs the switch only once.
         if (this.meterValues[index] <= 102400 && old > 102400 || this.meterValues[index] <= 40960 && old > 40960) {
            int secondary;
            switch(index) {
            case 0:
               // Slot 22 progress decides who answers: full progress summons the hand, zero
               // progress or mode 1 summons the kind 0 object, and anything between is rolled.
               secondary = this.slotValues[22];
               this.resetDecay(0);
               if (app.getMode() != 1) {
                  app.triggerEvent(67108864);
               }

               if (secondary >= 409600 && app.getMode() != 1) {
                  pet = this.stage.findByKind(1);
                  pet.interest = 409600;
                  this.pendingSlot = index;
               } else if (secondary == 0 || app.getMode() == 1) {
                  this.needsRespawn = true;
                  pet = this.stage.findByKind(0);
                  pet.interest = 409600;
               } else if (secondary > 0 && app.getMode() != 1) {
                  boolean select = false;
                  // The roll is 0..99 shifted into 20.12, so a roll of 30 becomes 122880 and
                  // compares directly with slot progress.
                  int roll = (Game.nextRandom() & Integer.MAX_VALUE) % 100 << 12;
                  // With secondary at 204800 (50.0), a meter at or below 10.0 summons the hand on
                  // rolls 0..25 (26 in 100), while a meter between 10.0 and 25.0 uses rolls 0..50.
                  if (this.meterValues[index] <= 40960 && roll <= secondary >> 1) {
                     select = true;
                  } else if (this.meterValues[index] <= 102400 && roll <= secondary) {
                     select = true;
                  }

                  if (select) {
                     this.pendingSlot = index;
                     pet = this.stage.findByKind(1);
                     pet.interest = 409600;
                  } else {
                     this.needsRespawn = true;
                     pet = this.stage.findByKind(0);
                     pet.interest = 409600;
                  }
               }
               break;
            case 1:
               app.triggerEvent(16777216);
               // The hand is summoned only if the kind 3 object exists but is hidden; pendingSlot
               // is claimed either way.
               WidgetBase item = this.stage.findByKind(3);
               if (null != item && !item.visible) {
                  pet = this.stage.findByKind(1);
                  pet.interest = 409600;
               }

               this.pendingSlot = index;
               break;
            case 2:
            case 3:
               if (index == 2) {
                  app.triggerEvent(4194304);
               } else if (index == 3) {
                  app.triggerEvent(1048576);
               }

               pet = this.stage.findByKind(1);
               pet.interest = 409600;
               this.pendingSlot = index;
               break;
            case 4:
               app.triggerEvent(134217728);
            }
         }

         // Separate from the threshold switch above, so a drop straight to 0 can run both switches
         // in the same call.
         if (this.meterValues[index] <= 0 && old > 0) {
            switch(index) {
            case 0:
               this.needsRespawn = true;
               pet = this.stage.findByKind(0);
               pet.interest = 409600;
               break;
            case 1:
               app.triggerEvent(33554432);
               break;
            case 2:
               pet = this.stage.findByKind(1);
               pet.interest = 409600;
               break;
            case 3:
               app.triggerEvent(2097152);
               pet = this.stage.findByKind(1);
               pet.interest = 409600;
               break;
            case 4:
               app.triggerEvent(268435456);
            }
         }
      }

      // Runs after every call, including calls with an out-of-range index.
      this.updateTotal();
   }

   /**
    * With all five meters full, sum - half is 1024000 and 1024000 / 12288 truncates to 83, giving
    * 339968 (83.0); with all meters empty the result is -339968.
    */
   private void updateTotal() {
      if (this.stage != null) {
         int maxSum = 0;
         int sum = 0;

         for(int i = 0; i < 5; ++i) {
            maxSum += 409600;
            sum += this.meterValues[i];
         }

         // Division truncates toward zero, so the total turns negative only once the sum is at
         // least 12288 (3.0) under half of the maximum.
         this.totalMeter = (sum - (maxSum >> 1)) / 12288 << 12;
         // Arms a single alarm countdown; tick fires it later, and alarmCount caps it at three.
         if (this.totalMeter < 0 && this.alarmTimer == 0 && this.alarmCount < 3) {
            this.alarmTimer = 15000;
         }

      }
   }

   /**
    * Sets the default decay rate of one meter; meter 2 drains fastest at -352, and meter 4 drains
    * only in mode 1. An index outside 0..4 does nothing.
    */
   public final void resetDecay(int index) {
      PetsApp app = PetsApp.instance;
      if (index >= 0 && index < 5) {
         if (index == 1) {
            this.meterDeltas[index] = -153;
         } else if (index == 3) {
            this.meterDeltas[index] = -153;
         } else if (index == 2) {
            this.meterDeltas[index] = -352;
         } else if (index == 0) {
            this.meterDeltas[index] = -54;
         } else if (index == 4) {
            if (app.getMode() == 1) {
               this.meterDeltas[index] = -409;
            } else {
               this.meterDeltas[index] = 0;
            }
         }

      }
   }

   public final void resetAllDecays() {
      for(int i = 0; i < 5; ++i) {
         this.resetDecay(i);
      }

   }

   // A slot is usable once the slot listed before it is full.
   private boolean canUseSlot(int key) {
      if (key == 4) {
         return true;
      } else {
         int i = 0;

         // The table ends at the first row whose first column is negative.
         while(GameTables.petAnimTable[i][0] > -1) {
            if (GameTables.petAnimTable[i][0] == key) {
               if (this.slotValues[GameTables.petAnimTable[i - 1][0]] >= 409600) {
                  return true;
               }

               return false;
            }

            ++i;
         }

         return true;
      }
   }

   /**
    * Takes the slot when nothing is preferred, when clearing with -1, or when GameTables.order
    * ranks the new slot earlier; re-preferring the current slot changes nothing.
    */
   public final void preferSlot(int slot) {
      if ((this.preferredSlot == -1 || slot == -1 || this.preferredSlot > -1 && GameTables.order[slot] < GameTables.order[this.preferredSlot]) && slot != this.preferredSlot) {
         this.preferredSlot = slot;
         // Preferring slot 0 while chasing an object numbered 5 drops that target.
         if (this.preferredSlot == 0 && this.currentTarget != null && this.currentTarget.kind + 1 == 5) {
            this.changeTarget(1, 0, null);
         }
      }

   }

   /**
    * Restores the saved flag, starts the 30000 busy countdown and clears any preferred slot.
    */
   private void resetBusy() {
      super.flag = super.savedFlag;
      this.busyTimer = 30000;
      this.preferSlot(-1);
   }

   /**
    * Called on every targeting tick while chasing; true keeps currentTarget and false lets
    * updateTargeting drop it. The target's object number decides the effect, and most effect paths
    * end by returning false.
    */
   private boolean onTargetReached(Pet2 which) {
      PetsApp app = PetsApp.instance;
      boolean f = true;
      // Object numbers here run one above Pet2.kind and MapLevel.findByKind (the hand is kind 1).
      int type = which.kind + 1;
      // A target that is still counting down is kept without any other effect.
      if (which.countdown > 0) {
         return true;
      }

      this.alignedX = false;
      this.alignedY = false;
      Pet2 item;
      switch(type) {
      case 0:
      case 3:
      case 10:
      case 11:
         // Already holding this object: its interest drops 1.0 (4096) below the kind 0 object's
         // and it is deactivated, so the pet loses interest.
         if (this.heldObject != null && this.heldObject == which) {
            item = this.stage.findByKind(0);
            if (item != null) {
               which.interest = item.interest - 4096;
               which.active = false;
            }

            return false;
         }

         // Picks the object up only while it is visible; for object number 0 stage.intersects must
         // also report false.
         if (type == 0 && !this.stage.intersects(which) && which.visible || type == 3 && which.visible || type == 10 && which.visible || type == 11 && which.visible) {
            // Signal 402 sets heldObject and state 2 for this pet, and setStatus(2) does the same
            // for the object.
            this.onSignal(which, 402);
            which.setStatus(2);
            // Only arms the timer when it is not already running, so repeated pick-ups don't
            // restart the countdown.
            if (type == 10 && this.delayTimer <= 0) {
               this.delayTimer = 5000;
            }

            return f;
         }

         item = this.stage.findByKind(0);
         if (item != null) {
            which.interest = item.interest - 4096;
            which.active = false;
         }

         return false;
      case 1:
         // Object number 1 ends in hand interest 405504 (99.0) when the kind -1 object is held and
         // both intersect the stage with it idle.
         item = this.stage.findByKind(-1);
         if (this.stage.intersects(which) && item != null && item.visible && !item.isBusy() && this.stage.intersects(item) && this.heldObject != null && this.heldObject == item) {
            item = this.stage.findByKind(1);
            item.interest = 405504;
            this.changeTarget(2, 0, null);
            return f;
         }

         // Without a cooldown the object is clamped to the stage and let go; during a cooldown it
         // is kept.
         if (this.cooldownTimer == 0) {
            this.stage.clampEntity(which);
            break;
         }

         return f;
      case 2:
         item = this.stage.findByKind(1);
         // Any offset other than -8192 resets the hand.
         if (item.offset != -8192) {
            item.active = false;
            item.offset = -8192;
         }

         // Holding something when the hand arrives drops it through signal 403 and keeps the hand
         // as target.
         if (this.heldObject != null) {
            this.heldObject.setStatus(0);
            this.onSignal(null, 403);
            return f;
         }

         if (this.lockState != 0 && this.stateId != 7) {
            this.setState(7);
         }

         return f;
      case 4:
         // Counts visits only once meter 1 has reached its limit; every second visit grants the
         // statTable reward for the current age stage, so a count of 1 becomes 2, pays out and
         // resets to 0.
         if (this.meterValues[1] >= this.meterLimits[1]) {
            int visitCount = app.getVisitCount();
            ++visitCount;
            if (visitCount >= 2) {
               int currentLevel = app.getAgeStage();
               int rewardItem = GameTables.statTable[currentLevel][1];
               app.beginEvent(224);
               app.appendEvent(rewardItem);
               app.commitEvent();
               app.addFood(rewardItem);
               app.applyCost();
               visitCount = 0;
            }

            app.setVisitCount(visitCount);
            this.resetDecay(0);
            this.setState(9);
            break;
         }

         return f;
      case 5:
         // Kept while meter 3 is under a positive limit; reaching the limit picks a random next
         // state and lets the target go.
         if (this.meterLimits[3] > 0) {
            if (this.meterValues[3] >= this.meterLimits[3]) {
               f = false;
               this.chooseNextState();
            }

            return f;
         }

         return false;
      case 8:
         if (this.cooldownTimer == 0) {
            break;
         }

         return f;
      case 9:
         // Advances the object's frame and zeroes its interest, adds 20.0 (81920) to meter 2 and
         // queues slot 13 with the 30000 busy countdown.
         which.setAnim(which.frame + 1, 0, false);
         which.interest = 0;
         this.addMeter(2, 81920);
         this.selectedSlot = 13;
         this.busyTimer = 30000;
         item = this.stage.findByKind(0);
         item.interest = 409600;
         app.clearFlags();
         break;
      case 12:
         // Same payout as object number 9, but hides the kind 11 object instead of advancing a
         // frame.
         item = this.stage.findByKind(11);
         item.visible = false;
         this.addMeter(2, 81920);
         this.selectedSlot = 13;
         this.busyTimer = 30000;
         item = this.stage.findByKind(0);
         item.interest = 409600;
         app.clearFlags();
         break;
      default:
         break;
      }

      // Every case that breaks out of the switch ends up dropping the target.
      f = false;
      return f;
   }

   /**
    * Maps a behaviour state to an animation row and plays it only when it differs from
    * currentAnim. States 2 and 3 return before stateId is written, and unknown states store
    * stateId without any animation.
    */
   public final void setState(int nextState) {
      int newAnimIndex = -1;
      int rn;
      int k;
      int actType;
      boolean needAnimWait;
      int pick;
      int slot;
      switch(nextState) {
      case 0:
         // Masking the sign bit keeps rn non-negative, so the bit picks and the modulo below never
         // yield negative values.
         rn = Game.nextRandom() & Integer.MAX_VALUE;
         k = 0;
         actType = 0;
         needAnimWait = false;

         // k counts how many listed slots are full.
         for(int i = 0; GameTables.petAnimTable[i][0] > -1; ++i) {
            if (this.slotValues[GameTables.petAnimTable[i][0]] >= 409600) {
               ++k;
            }
         }

         // While idleCooldown is positive, actType stays 0 and the round only plays the rest row;
         // holding an object also forces 0.
         if (this.idleCooldown > 0) {
            --this.idleCooldown;
         } else if (this.heldObject == null) {
            actType = rn & 7;
         }

         // Action 4 draws among full slots, so with none full it falls back to resting, which also
         // keeps rn % k from dividing by zero.
         if (k == 0 && actType == 4) {
            actType = 0;
         }

         switch(actType) {
         case 7:
            // Case 7 hands over to chooseNextState only when totalMeter is at least 307200 (75.0);
            // otherwise it falls through to the rest row.
            if (this.totalMeter >= 307200) {
               this.chooseNextState();
               return;
            }
         case 0:
         case 5:
         case 6:
            // Column 4 of animTable is the rest row for the current animation.
            newAnimIndex = GameTables.animTable[this.currentAnim][4];
            needAnimWait = true;
            break;
         case 1:
            newAnimIndex = 12;
            break;
         case 2:
            newAnimIndex = 19;
            break;
         case 3:
            newAnimIndex = 14;
            break;
         case 4:
            // The pick is one of the first k rows of petAnimTable; its action row comes from
            // column 2 of actionTable.
            pick = rn % k;
            slot = GameTables.petAnimTable[pick][0];
            newAnimIndex = GameTables.actionTable[slot][2];
            if (slot == 20) {
               this.isSpecial = true;
            }
            break;
         default:
            break;
         }

         // Saves the inherited state in phase and enters status 2, so the menu countdown below
         // decides when the pet moves on.
         this.setAltStatus(super.state);
         this.setStatus(2);
         if (this.idleCooldown <= 0 && !needAnimWait) {
            // Only random actions start a new cooldown, drawn from bits 16 and 17 of rn: 2 to 5
            // idle rounds.
            this.idleCooldown = 2 + (rn >> 16 & 3);
         }

         this.menuDelay = 3000 + Game.nextRandom() % 2000;
         break;
      case 1:
         newAnimIndex = 8;
         break;
      case 2:
      case 3:
         return;
      case 4:
         newAnimIndex = 5;
         break;
      case 5:
         newAnimIndex = 16;
         break;
      case 7:
         newAnimIndex = 9;
         break;
      case 8:
         newAnimIndex = 10;
         break;
      case 9:
         // Resting next to a solid hand uses row 0 instead of the rest row of the current
         // animation.
         if (this.currentTarget != null && this.currentTarget.kind + 1 == 2 && this.currentTarget.solid) {
            newAnimIndex = 0;
            break;
         }

         newAnimIndex = GameTables.animTable[this.currentAnim][4];
         break;
      case 10:
         newAnimIndex = 17;
         break;
      case 12:
         // Plays the row chosen by selectAction; with animationId at -1 no animation changes.
         newAnimIndex = this.animationId;
         break;
      case 13:
         newAnimIndex = 15;
         break;
      case 14:
         newAnimIndex = 21;
         break;
      case 15:
         newAnimIndex = 11;
         break;
      default:
         break;
      }

      if (newAnimIndex > -1 && this.currentAnim != newAnimIndex) {
         // Row 8 is the only row that also shows a hint when it starts.
         if (newAnimIndex == 8) {
            PetsApp app = PetsApp.instance;
            app.showHint(0);
         }

         this.playAnim(newAnimIndex);
      }

      this.stateId = nextState;
   }

   /**
    * Draws 0..99: 0-29 state 1, 30-59 state 1 with wantsAction, 60-79 state 13, 80-89 state 1 with
    * wantsDialog, 90-99 state 13 with wantsSpecial. updateAnimState consumes these flags after the
    * animation ends.
    */
   public final void chooseNextState() {
      int randomNum = (Game.nextRandom() & Integer.MAX_VALUE) % 100;
      if (randomNum < 30) {
         this.setState(1);
      } else if (randomNum >= 30 && randomNum < 60) {
         this.setState(1);
         this.wantsAction = true;
      } else if (randomNum >= 60 && randomNum < 80) {
         this.setState(13);
      } else if (randomNum >= 80 && randomNum < 90) {
         this.setState(1);
         this.wantsDialog = true;
      } else if (randomNum >= 90) {
         this.setState(13);
         this.wantsSpecial = true;
      }

   }

   /**
    * Only state 6 has per-tick work: if column 3 of the current row is nonzero and unlock 1 is
    * missing, hint 1 is requested on every tick.
    */
   private final void handleStateTick() {
      switch(this.stateId) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
         return;
      case 6:
         int hasInput = GameTables.animTable[this.currentAnim][3];
         if (hasInput != 0) {
            PetsApp app = PetsApp.instance;
            if (!app.hasUnlock(1)) {
               app.showHint(1);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws 0..99 in 20.12. starNum is starCount, one lower unless isLocked; 1 gives rolls 0..20
    * (21 in 100), 2 or more compares against 81920 * starCount, and below 1 fails.
    */
   private final boolean rollChance() {
      int rnd = (Game.nextRandom() & Integer.MAX_VALUE) % 100 << 12;
      int starNum = this.starCount;
      if (!this.isLocked) {
         --starNum;
      }

      int maxChance;
      if (starNum == 1) {
         maxChance = 81920;
      } else {
         if (starNum < 2) {
            return false;
         }

         // Uses starCount rather than starNum: starCount 3 gives 245760 (rolls 0..60), and
         // starCount 5 gives 409600, above the largest roll of 405504, so it always succeeds.
         maxChance = 81920 * this.starCount;
      }

      if (rnd <= maxChance) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Places followSprite at anchor 4 once the frame index reaches 5 and layers it one unit below
    * the projected top-right corner of the hit box. The sprite's animation follows the rest row:
    * row 0 gives 0, rows 1 and 24 give 1, and rows 2 and 25 give 2, with 24 and 25 mirrored.
    */
   private final void updateFollow() {
      if (this.getFrame() >= 5) {
         int anim = GameTables.animTable[this.currentAnim][4];
         int typeFollow = 0;
         boolean flip = false;
         boolean show = true;
         this.getPoint(4, this.point);
         int offX = this.posX - (this.getOriginX() << 12);
         int offY = this.posY - (this.getOriginY() << 12);
         this.followSprite.setPosition(offX + (this.point[0] << 12), offY + (this.point[1] << 12));
         int[] pointNow = this.stage.projectForward(this.hitRight, this.hitTop);
         this.followSprite.setLevel(pointNow[1] + 4096);
         switch(anim) {
         case 0:
            typeFollow = 0;
            break;
         case 24:
            flip = true;
         case 1:
            typeFollow = 1;
            break;
         case 25:
            flip = true;
         case 2:
            // A follow sprite tagged 62 is hidden in this pose instead of getting animation 2.
            if (this.followSprite.tag == 62) {
               show = false;
               break;
            }

            typeFollow = 2;
            break;
         default:
            break;
         }

         this.followSprite.setAnim(typeFollow, 0, flip);
         this.followSprite.visible = show;
      }
   }

   /**
    * Moves overlaySprite to anchor 2 and shadowSprite to anchor 4, keeping each sprite's own
    * altitude.
    */
   private void drawOverlays() {
      int offX;
      int offY;
      if (this.overlaySprite != null) {
         this.getPoint(2, this.point);
         // When mirrored, the x origin is measured from the far edge (span minus origin), so the
         // anchor stays on the same side of the body.
         if (this.mirrored) {
            offX = this.point[0] - (this.getSpan() - this.getOriginX());
            offY = this.point[1] - this.getOriginY();
            this.overlaySprite.moveTo((offX << 12) + this.mapX, (offY << 12) + this.mapY, this.overlaySprite.altitude);
         } else {
            offX = this.point[0] - this.getOriginX();
            offY = this.point[1] - this.getOriginY();
            this.overlaySprite.moveTo((offX << 12) + this.mapX, (offY << 12) + this.mapY, this.overlaySprite.altitude);
         }
      }

      if (this.shadowSprite != null) {
         this.getPoint(4, this.point);
         if (this.mirrored) {
            offX = this.point[0] - (this.getSpan() - this.getOriginX());
            offY = this.point[1] - this.getOriginY();
            this.shadowSprite.moveTo((offX << 12) + this.mapX, (offY << 12) + this.mapY, this.shadowSprite.altitude);
         } else {
            offX = this.point[0] - this.getOriginX();
            offY = this.point[1] - this.getOriginY();
            this.shadowSprite.moveTo((offX << 12) + this.mapX, (offY << 12) + this.mapY, this.shadowSprite.altitude);
         }
      }

   }

   /**
    * Registers every foodIds choice and petAnimTable action up to each table's negative sentinel,
    * then choice 2600, which canDo answers with keepsFocus.
    */
   public final void initSprites() {
      int i;
      for(i = 0; GameTables.foodIds[i][0] >= 0; ++i) {
         this.registerChoice(GameTables.foodIds[i][0], GameTables.foodIds[i][1]);
      }

      for(i = 0; GameTables.petAnimTable[i][0] >= 0; ++i) {
         this.registerAction(GameTables.petAnimTable[i][0], GameTables.petAnimTable[i][1]);
      }

      this.registerChoice(2600, 0);
      this.visible = true;
   }

   /**
    * Handles signals 401 (menu wait over), 402 (grab who), 403 (drop), 404 (enter state 10), 405
    * (throw) and 407 (swap follow sprite).
    */
   public final void onSignal(WidgetBase who, int type) {
      Pet2 pet;
      Pet2 other;
      switch(type) {
      case 401:
         // Returns to the state saved in phase and clears phase; the switch then acts on that
         // restored state.
         this.restoreStatus();
         switch(super.state) {
         case 0:
            if (this.stateId == 12 || this.stateId == 0) {
               this.setState(9);
            }
            break;
         case 3:
            // Chasing without a target adopts the stage's best one, then launches toward it at
            // 24576 (6.0) and deactivates it so it holds still.
            if (this.currentTarget == null && (pet = (Pet2)this.stage.findBestTarget()) != null) {
               this.changeTarget(0, 0, pet);
            }

            if (this.currentTarget != null) {
               this.currentTarget.active = false;
               this.launch(this.currentTarget.mapX - this.mapX, this.currentTarget.mapY - this.mapY, 0, 24576);
            }

            this.setAltStatus(1);
            return;
         default:
            break;
         }

         return;
      case 402:
         if (!this.keepsFocus) {
            // Grabbing something new while holding another object first drops the old one and
            // summons the hand at full interest.
            if (this.heldObject != null && this.heldObject != who) {
               this.onSignal(null, 403);
               pet = this.stage.findByKind(1);
               this.changeTarget(0, 0, pet);
               pet.interest = 409600;
            }

            if (this.stage != null) {
               this.stage.setSelected(this);
            }

            this.setAltStatus(super.state);
            this.setStatus(2);
         }

         // heldObject and state 2 are set even when keepsFocus skipped the steps above.
         this.heldObject = (Pet2)who;
         this.setState(2);
         return;
      case 403:
         if (this.heldObject != null) {
            this.heldObject.disabled = false;
            this.heldObject.release();
            this.setState(3);
            pet = this.stage.findByKind(0);
            // Objects other than number 0 are parked 1.0 above the kind 0 object's interest and
            // the hand is summoned; object number 0 instead makes the kind 0 object the target.
            if (this.heldObject.kind + 1 != 0) {
               this.heldObject.interest = pet.interest + 4096;
               this.heldObject.active = false;
               other = this.stage.findByKind(1);
               other.active = false;
               other.interest = 409600;
            } else {
               this.changeTarget(0, 0, pet);
               pet.interest = 409600;
               this.heldObject.interest = 0;
            }

            // The object is set down at altitude 0 at its own map position.
            this.heldObject.moveTo(this.heldObject.mapX, this.heldObject.mapY, 0);
            this.heldObject = null;
            this.cooldownTimer = 0;
            this.idleCounter = 0;
            // A visible kind -1 object takes the selection; otherwise phase is simply cleared.
            if ((other = this.stage.findByKind(-1)) != null && other.visible) {
               this.stage.setSelected(other);
               return;
            }

            this.setAltStatus(0);
            return;
         }
         break;
      case 404:
         this.setState(10);
         this.setAltStatus(super.state);
         this.setStatus(2);
         return;
      case 405:
         if (this.heldObject != null) {
            this.heldObject.disabled = false;
            this.heldObject.release();
            // Kicks the released object in a random direction at strength 1024 and gives it full
            // interest.
            int rx = Game.nextRandom() % 4096;
            int ry = Game.nextRandom() % 4096;
            MapLevel.applyKickForce(this.heldObject, rx, ry, 0, 1024);
            this.heldObject.interest = 409600;
            this.heldObject = null;
         }

         if (super.state == 2) {
            this.restoreStatus();
            return;
         }
         break;
      case 407:
         // The previous follow sprite is hidden and forgotten before a new one is stored; a null
         // who just removes it.
         if (this.followSprite != null) {
            this.followSprite.visible = false;
            this.followSprite = null;
         }

         if (who != null) {
            this.followSprite = (Badge)who;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Mode 0 targets who (releasing any old target first), 1 releases the target, 2 halts via mode
    * 3 and plays row 0, and 3 halts and enters status 4. Mode 3 and unknown modes return false.
    */
   public final boolean changeTarget(int whichTarget, int kind, Actor who) {
      boolean result = false;
      switch(whichTarget) {
      case 0:
         this.menuDelay = 0;
         if (this.currentTarget != null) {
            // Releasing goes through mode 1 so the old target gets its release or notify exactly
            // as in a plain release.
            this.changeTarget(1, kind, null);
         }

         this.currentTarget = (Pet2)who;
         if (this.currentTarget != null) {
            // The new target is told with event 401, and its delay becomes the menu wait before
            // the chase starts.
            this.currentTarget.notifyEvent(401);
            this.menuDelay = this.currentTarget.delay;
         }

         if (this.stateId == 0) {
            this.setState(9);
         }

         // Status 2 with phase 3 means that when menuDelay ends, signal 401 restores state 3 and
         // the chase begins.
         this.setStatus(2);
         this.setAltStatus(3);
         result = true;
         break;
      case 1:
         this.setStatus(2);
         this.menuDelay = 0;
         if (this.currentTarget != null) {
            // Solid targets are released; releasing the hand also clears the flag, deactivates it
            // and drops the preferred slot. Non-solid targets get event 402 instead.
            if (this.currentTarget.solid) {
               this.currentTarget.release();
               if (this.currentTarget == this.stage.findByKind(1)) {
                  super.flag = 0;
                  this.currentTarget.active = false;
                  this.preferSlot(-1);
               }
            } else {
               this.currentTarget.notifyEvent(402);
            }
         }

         this.currentTarget = null;
         this.setAltStatus(0);
         result = true;
         break;
      case 2:
         this.changeTarget(3, 0, null);
         this.playAnim(0);
         result = true;
         break;
      case 3:
         this.halt();
         this.setAltStatus(super.state);
         // Saves the current state into phase before entering status 4, so restoreStatus can
         // return to it.
         this.setStatus(4);
         this.setState(9);
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Restores default decays, clears the meter 0 floor, refills meter 0 through the kind 6 object
    * if present, starts slot 22 if unfinished and enters state 10.
    */
   public final void resetSession() {
      PetsApp app = PetsApp.instance;
      this.resetAllDecays();
      this.setMeterLimit(0, 0);
      WidgetBase item;
      if (this.stage != null && (item = this.stage.findByKind(6)) != null) {
         if (item.visible) {
            item.visible = false;
         }

         this.stage.activateSlot(11);
         // addMeter clamps, so adding 409600 fills meter 0 from any level.
         this.addMeter(0, 409600);
         this.tracked = false;
      }

      if (this.slotValues[22] < 409600) {
         this.selectedSlot = 22;
         this.busyTimer = 30000;
      }

      this.setState(10);
      this.needsRespawn = false;
      // Written directly, so none of addMeter's clamping or threshold reactions run for this 30.0
      // (122880) cut.
      this.meterValues[4] -= 122880;
      this.setTarget(4, 1);
      app.clearFlags();
   }

   /**
    * Column 2 of the current animation row says whether the pet may act on a target in this pose.
    */
   private boolean canFeedNow() {
      if (GameTables.animTable[this.currentAnim][2] != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Acts on the inherited state: 0 adopts the best target, 1 decides whether to keep the current
    * target, 2 flips readyFlag on for one tick, and 3 enters state 6 and then switches targets or
    * steers.
    */
   private void updateTargeting() {
      Pet2 pet;
      int score;
      boolean drop;
      switch(super.state) {
      case 0:
         if (this.currentTarget == null && (pet = (Pet2)this.stage.findBestTarget()) != null) {
            this.changeTarget(0, 0, pet);
            return;
         }
         break;
      case 1:
         score = 0;
         Pet2 bestTarget = (Pet2)this.stage.findBestTarget();
         if (null != bestTarget && bestTarget != this.currentTarget) {
            // score stays 0 unless a different best target exists, so a target with positive
            // interest is then only dropped by onTargetReached.
            score = bestTarget.interestFor(this);
         }

         if (this.currentTarget != null) {
            // Both checks always run.
            drop = !this.onTargetReached(this.currentTarget) | (this.currentTarget.interestFor(this) == 0 || this.currentTarget.interestFor(this) < score);
         } else {
            drop = true;
         }

         if (drop) {
            this.changeTarget(1, 0, null);
         }
         break;
      case 2:
         if (!this.readyFlag) {
            this.readyFlag = true;
            return;
         }
         break;
      case 3:
         if (this.stateId != 6) {
            this.setState(6);
            return;
         }

         if (this.canFeedNow()) {
            Pet2 feedTarget;
            // While chasing, a best target that is more interesting than the current one, or a
            // current target with no interest left, ends the chase.
            if (this.stage != null && (feedTarget = (Pet2)this.stage.findBestTarget()) != null && feedTarget != this.currentTarget && this.currentTarget != null && (this.currentTarget.interestFor(this) <= 0 || this.currentTarget.interestFor(this) < feedTarget.interestFor(this))) {
               this.changeTarget(1, 0, null);
               return;
            }

            this.setAltStatus(1);
            this.readyFlag = false;
            this.steerToTarget();
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * The first of meters 0..3 below its threshold becomes preferredSlot directly, bypassing
    * preferSlot's ordering; meter 4 is never checked.
    */
   public final boolean needsMeterBoost() {
      for(int i = 0; i < 4; ++i) {
         if (this.meterValues[i] < GameTables.meterThresholds[i]) {
            this.preferredSlot = i;
            return true;
         }
      }

      return false;
   }

   /**
    * Charges 5.0 (20480) of balance, prefers slot 5, cancels any queued action and enters state
    * 15.
    */
   public final void startWashing() {
      PetsApp app = PetsApp.instance;
      app.subtractBalance(20480);
      this.preferSlot(5);
      this.pendingAnim = -1;
      if (this.queuedAction) {
         this.queuedAction = false;
         this.actionTimer = 0;
         this.lastAction = -1;
      }

      this.setState(15);
   }

   /**
    * Clears status and phase, zeroes the hand's interest, releases any target and forgets a held
    * object that is no longer visible.
    */
   public final void stopAll() {
      this.setStatus(0);
      this.setAltStatus(0);
      Pet2 pet = this.stage.findByKind(1);
      pet.interest = 0;
      if (this.currentTarget != null) {
         this.changeTarget(1, 0, null);
      }

      // A visible held object stays held.
      if (this.heldObject != null && !this.heldObject.visible) {
         this.heldObject = null;
      }

      this.setState(9);
   }

   /**
    * Every call first resets the hand to full interest, inactive, offset -8192. Action -1 only
    * clears the flag when not busy; 0 and 2 go to the base class; 1 and 3 settle the selected
    * slot; any other value starts that slot's action.
    */
   public final void selectAction(int actionName) {
      Pet2 specialItem = this.stage.findByKind(1);
      specialItem.interest = 409600;
      specialItem.active = false;
      specialItem.offset = -8192;
      PetsApp app = PetsApp.instance;
      this.needsCare = false;
      this.alarmCount = 0;
      if (actionName == -1) {
         if (this.busyTimer <= 0) {
            super.flag = 0;
            if (this.currentTarget == this.stage.findByKind(1)) {
               this.currentTarget.active = false;
            }
         }

      } else {
         if (this.preferredSlot == 5 || this.preferredSlot == 6) {
            this.preferSlot(-1);
         }

         switch(actionName) {
         case 0:
         case 2:
            super.selectAction(actionName);
            return;
         case 1:
            // Answer 1 adds 20.0 to meter 2 and applies price column 1 in mode 1; answer 3 below
            // takes 20.0 away and uses column 0 in mode 3.
            this.addMeter(2, 81920);
            this.applySlotChange(this.selectedSlot, 1, 0, 1);
            this.busyTimer = 0;
            this.setState(11);
            this.lastSlot = this.selectedSlot;
            this.selectedSlot = -1;
            super.selectAction(actionName);
            return;
         case 3:
            this.addMeter(2, -81920);
            this.setState(11);
            this.applySlotChange(this.selectedSlot, 0, 0, 3);
            this.busyTimer = 0;
            this.lastSlot = this.selectedSlot;
            this.selectedSlot = -1;
            super.selectAction(actionName);
            return;
         default:
            // needsCare ends up true only when some meter 0..3 is under its threshold and
            // totalMeter is also negative.
            for(int i = 0; i < 4; ++i) {
               if (this.meterValues[i] < GameTables.meterThresholds[i]) {
                  this.needsCare = true;
               }
            }

            this.needsCare &= this.totalMeter < 0;
            if (!this.needsCare) {
               // Starting an accepted action adds 10.0 to meter 2; a slot already full is not
               // reselected, and targetValue lets tick cancel it.
               this.addMeter(2, 40960);
               int value = this.slotValues[actionName];
               if (value < 409600) {
                  this.selectedSlot = actionName;
               }

               this.animationId = GameTables.actionTable[actionName][2];
               // With an animation row the action runs through tick's 350-unit delay; without one
               // it pays 10.0 balance at once and only starts the busy countdown.
               if (this.animationId != -1) {
                  this.isSpecial = actionName == 20;
                  this.isActing = true;
               } else {
                  app.addBalance(40960);
                  this.busyTimer = 30000;
               }

               this.targetValue = value;
            } else {
               // A refused action prefers slot 6, shows hint 2, starts a 2000 cooldown and charges
               // 10.0 balance.
               this.preferSlot(6);
               app.showHint(2);
               this.cooldownTimer = 2000;
               this.selectedSlot = actionName;
               app.subtractBalance(40960);
            }

            // State 11 is skipped while an action animation (state 12) is already playing.
            if (this.stateId != 12) {
               this.setState(11);
            }

         }
      }
   }

   /**
    * Moves one slot by priceTable[row][column]; the direction comes from column 4 of actionTable
    * and the action code, with slot 22 inverted in mode 1. Slots whose column 4 is negative rise
    * unless action is 3.
    */
   private void applySlotChange(int slot, int column, int row, int action) {
      boolean increase = true;
      PetsApp app = PetsApp.instance;
      int oldValue = this.slotValues[slot];
      int amount = GameTables.priceTable[row][column];
      int kind;
      if ((kind = GameTables.actionTable[slot][4]) > -1) {
         if (kind == 0 && action == 1 || kind == 1 && action == 3) {
            if (slot != 22 || app.getMode() != 1) {
               increase = false;
            }
         } else if (slot == 22 && app.getMode() == 1) {
            increase = false;
         }
      } else if (action == 3) {
         increase = false;
      }

      int newValue;
      if (increase) {
         newValue = oldValue + amount;
      } else {
         newValue = oldValue - amount;
      }

      // The full-slot rewards run only on the change that first reaches 409600, since a slot
      // already full has oldValue 409600.
      if (newValue >= 409600) {
         newValue = 409600;
         if (409600 > oldValue) {
            if (slot == 22) {
               app.triggerEvent(-2147483584);
               app.useItem(131073);
            } else if (slot != 13) {
               app.applyActivity(slot);
               int index = 0;
               // The slot's position in petAnimTable becomes a bit: a slot listed at index 3 uses
               // item 8.
               while(GameTables.petAnimTable[index][0] > -1) {
                  if (GameTables.petAnimTable[index][0] == slot) {
                     app.useItem(1 << index);
                     break;
                  }

                  ++index;
               }
            } else {
               app.triggerEvent(-2147483632);
               app.useItem(131080);
            }
         }
      } else if (newValue < 0) {
         newValue = 0;
      }

      if (newValue != oldValue) {
         // A negative timer marks a new 2500-unit tween; tick flips its sign on the next call and
         // interpolates from there.
         this.tweenTimer = -2500;
         this.tweenFrom = oldValue;
         this.tweenTo = newValue;
      }

      // The hand is summoned unless it is already the target.
      Pet2 hand = this.stage.findByKind(1);
      if (this.currentTarget != hand) {
         hand.interest = 409600;
      }

      this.setSlotValue(slot, newValue);
   }

   /**
    * Runs the base update, then handles state 12 payouts, the end of frames 5, 15, 17 and 18,
    * queued transitions and the end of the menu wait. It returns the base result, forced to false
    * if the flip flag changed during the call.
    */
   public final boolean updateAnimState() {
      PetsApp app = PetsApp.instance;
      boolean flipped = super.updateAnimState();
      boolean lastFlipped = ((Badge)this).flip;
      WidgetBase wagon;
      // Pays 10.0 once per action animation: immediately for rows other than 18, and for row 18
      // only once its flip flag has cleared.
      if (this.stateId == 12 && this.animationId != -1 && (this.currentAnim != 18 || this.currentAnim == 18 && !((Badge)this).flip)) {
         app.addBalance(40960);
         if (this.selectedSlot != -1) {
            this.hasEffect = true;
            app.triggerEvent(2048);
         }

         if (this.currentAnim == 18) {
            this.pendingAnim = 0;
         }

         this.animationId = -1;
      }

      // Ending frame 5 clears the held object; a visible kind 9 object then also resets stage
      // bounds, adds 20.0 to meter 2 and calls setTarget(2, 2).
      if (this.frame == 5) {
         this.heldObject = null;
         wagon = this.stage.findByKind(9);
         if (wagon != null && wagon.visible) {
            this.stage.initBounds();
            this.setState(9);
            this.addMeter(2, 81920);
            this.setTarget(2, 2);
         }
      }

      if (this.frame == 17) {
         this.setState(9);
      }

      Pet2 pet;
      if (this.frame == 15) {
         this.setState(9);
         // Frame 15 ending while holding the kind -1 object makes the hand the target.
         if (this.heldObject != null && (pet = this.stage.findByKind(-1)) != null && this.heldObject == pet) {
            pet = this.stage.findByKind(1);
            this.changeTarget(0, 0, pet);
            pet.interest = 409600;
            if (null == this.heldObject) {
               this.heldObject = this.stage.findByKind(-1);
            }
         }

         if (this.wantsSpecial) {
            this.wantsSpecial = false;
            this.setState(1);
         }
      }

      // On frame 18 a special animation holds its pose: idleCounter gets 2000 if unset and the
      // method returns early, skipping the queued-animation and menu steps below.
      if (this.frame == 18) {
         if (((Badge)this).flip) {
            if (this.isSpecial) {
               if (this.idleCounter <= 0) {
                  this.idleCounter = 2000;
               }

               return false;
            }

            ((Badge)this).flip = false;
         } else {
            this.isSpecial = false;
            flipped = false;
            this.pendingAnim = 0;
            this.menuDelay = 1;
         }
      }

      // A transition ending starts the animation queued behind it; otherwise rows 8, 11 and 14
      // return to row 0, and states 1 and 15 move on.
      if (this.pendingAnim != -1) {
         this.playAnim(this.pendingAnim);
      } else {
         if (this.currentAnim == 9) {
            flipped = false;
         } else if (this.currentAnim == 8 || this.currentAnim == 11 || this.currentAnim == 14) {
            this.playAnim(0);
         }

         // wantsAction and wantsDialog from chooseNextState are consumed here, one per animation
         // end; with neither set the pet rests in state 9.
         if (this.stateId == 1 || this.stateId == 15) {
            if (this.wantsAction) {
               this.wantsAction = false;
               this.setState(1);
            } else if (this.wantsDialog) {
               this.wantsDialog = false;
               this.setState(13);
            } else {
               this.setState(9);
            }
         }
      }

      // A finished menu wait either resumes the saved state with the target's interest or, without
      // a target, clears status and phase.
      if (super.state == 2 && this.menuDelay <= 0) {
         if (null != this.currentTarget) {
            super.interest = this.currentTarget.interest;
            this.restoreStatus();
            if (super.state == 3) {
               this.setAltStatus(1);
            }
         } else {
            this.setStatus(0);
            this.setAltStatus(0);
         }
      }

      return lastFlipped != ((Badge)this).flip ? false : flipped;
   }

   public final void onEnter() {
      super.onEnter();
      Pet2 t = this.stage.findByKind(1);
      if (this.currentTarget != t) {
         t.interest = 405504;
         this.resumeFlag = true;
         this.idleTimer = 0;
      } else {
         super.flag = super.savedFlag;
         this.idleTimer = 0;
      }

      if (this.stateId == 0 && (this.currentAnim == 0 || this.currentAnim == 1 || this.currentAnim == 24 || this.currentAnim == 2 || this.currentAnim == 25)) {
         this.setState(9);
      }

   }

   /**
    * area is {left, top, right, bottom}. True when the box overhangs exactly one side on some
    * axis, e.g. hitLeft at or left of area[0] while hitRight is still inside; a box past both
    * sides, or a disabled pet, gives false.
    */
   public final boolean isOutOfBounds(int[] area) {
      if (!this.disabled) {
         if (this.hitLeft <= area[0] && this.hitRight < area[2] || this.hitLeft > area[0] && this.hitRight >= area[2]) {
            return true;
         }

         if (this.hitTop <= area[1] && this.hitBottom < area[3] || this.hitTop > area[1] && this.hitBottom >= area[3]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Shifts the box so that an overhanging edge sits 1.0 (4096) inside: area left 0 with hitLeft
    * -8192 gives a shift of 12288. Each axis is handled on its own.
    */
   public final void bounceInBounds(int[] area) {
      int[] r = new int[4];
      int nshiftX = 0;
      int nshiftY = 0;
      r[0] = this.hitLeft;
      r[1] = this.hitTop;
      r[2] = this.hitRight;
      r[3] = this.hitBottom;
      if (r[0] <= area[0] && r[2] < area[2] || r[0] > area[0] && r[2] >= area[2]) {
         if (r[0] <= area[0]) {
            nshiftX = area[0] - r[0] + 4096;
         } else {
            nshiftX = area[2] - r[2] - 4096;
         }
      }

      if (r[1] <= area[1] && r[3] < area[3] || r[1] > area[1] && r[3] >= area[3]) {
         if (r[1] <= area[1]) {
            nshiftY = area[1] - r[1] + 4096;
         } else {
            nshiftY = area[3] - r[3] - 4096;
         }
      }

      this.moveTo(this.mapX + nshiftX, this.mapY + nshiftY, this.altitude);
   }

   /**
    * Handles two cases: touching the kind -1 object that the stage does not report as intersecting
    * while in status 4, and touching the current target while chasing (status 3).
    */
   public final void collideWith(Actor t) {
      Actor touched = t;
      if (!this.stage.intersects(t) && t == this.stage.findByKind(-1) && super.state == 4) {
         PetsApp app = PetsApp.instance;
         if (this.frame != 15 && this.heldObject == null) {
            ++this.touchCount;
            // Every fifth touch adds a star; the fifth star sticks only if item 196609 can be
            // used, otherwise it is taken back.
            if (this.touchCount >= 5) {
               this.touchCount = 0;
               if (this.starCount < 5) {
                  ++this.starCount;
                  app.setExp(this.starCount);
                  if (this.starCount == 5) {
                     if (app.hasItem(196609)) {
                        app.useItem(196609);
                     } else {
                        --this.starCount;
                        app.setExp(this.starCount);
                     }
                  }
               }
            }

            this.setState(13);
            // After a touch the pet enters state 13 and may grab the object, with the odds from
            // rollChance.
            if (this.rollChance()) {
               app.triggerEvent(-2147483616);
               this.onSignal(t, 402);
               t.setStatus(2);
            }
         }
      }

      if (super.state == 3 && this.currentTarget != null && touched == this.currentTarget) {
         this.restoreStatus();
         this.currentTarget.resetAnim();
         // On reaching the hand, resumeFlag restores the saved flag and keeps the hand active;
         // otherwise a pending meter slot becomes preferred.
         if (this.currentTarget.kind + 1 == 2) {
            if (this.resumeFlag) {
               super.flag = super.savedFlag;
               this.currentTarget.active = true;
            } else if (this.pendingSlot >= 0) {
               this.preferSlot(this.pendingSlot);
               this.pendingSlot = -1;
            }

            this.resumeFlag = false;
            int rndSave = Game.nextRandom() & Integer.MAX_VALUE;
            if (this.cooldownTimer == 0) {
               if (this.needsCare) {
                  this.resetBusy();
                  super.interest = 409600;
               } else if ((rndSave & 31) == 0 && super.phase != 3 && this.stateId != 9) {
                  this.setState(9);
               }
            }
         }

         // Stopping at the target also leaves the steering state 6.
         if (this.stateId == 6) {
            this.setState(9);
         }

         this.halt();
      }

   }

   /**
    * Answer 1 is offered during a busy slot whose actionTable column 4 is negative, or slot 22 in
    * mode 1; answer 3 needs a non-negative column 4 and slot 13, or slot 22 outside mode 1. Other
    * unlisted types require the hand as target.
    */
   public final boolean canDo(int type) {
      int mode;
      PetsApp app;
      switch(type) {
      case 0:
         return true;
      case 1:
         if (this.busyTimer > 0) {
            if (0 <= this.selectedSlot && this.selectedSlot < 27 && GameTables.actionTable[this.selectedSlot][4] < 0) {
               return true;
            }

            switch(this.selectedSlot) {
            case 22:
               app = PetsApp.instance;
               mode = app.getMode();
               if (mode == 1) {
                  return true;
               }
            }
         }

         return false;
      case 3:
         if (this.busyTimer > 0 && 0 <= this.selectedSlot && this.selectedSlot < 27 && GameTables.actionTable[this.selectedSlot][4] >= 0) {
            switch(this.selectedSlot) {
            case 13:
               return true;
            case 22:
               app = PetsApp.instance;
               mode = app.getMode();
               if (mode != 1) {
                  return true;
               }
            }
         }

         return false;
      case 4:
         return false;
      case 2600:
         return this.keepsFocus;
      default:
         if (this.currentTarget == this.stage.findByKind(1)) {
            return true;
         }

         return false;
      }
   }

   /**
    * Blocks switches to slots whose predecessor isn't full and every switch during the busy
    * countdown; slot 2 additionally needs the hand as target.
    */
   public final boolean canSwitchTo(int nextAnim) {
      if (!this.canUseSlot(nextAnim)) {
         return false;
      } else if (this.busyTimer > 0) {
         return false;
      } else if (nextAnim == 2) {
         return this.currentTarget == this.stage.findByKind(1);
      } else {
         return super.canSwitchTo(nextAnim);
      }
   }

   /**
    * Values outside 0..4 are ignored, leaving the state unchanged.
    */
   public final void setStatus(int status) {
      if (status >= 0 && status < 5) {
         super.state = status;
      }

   }

   private void setAltStatus(int status) {
      if (status >= 0 && status < 5) {
         super.phase = status;
      }

   }

   /**
    * Moves the saved phase back into the state, then clears phase to 0.
    */
   private void restoreStatus() {
      this.setStatus(super.phase);
      this.setAltStatus(0);
   }

   /**
    * Runs, in order: object chasing, action delays, alarms, timers, hand summoning, tweening,
    * targeting, meter decay, the menu countdown and bubbles, then the inherited tick and finally
    * sprite placement. Without a stage only the inherited tick runs.
    */
   public final void tick(int delta) {
      PetsApp app = PetsApp.instance;
      if (this.stage == null) {
         super.tick(delta);
         return;
      }

      Pet2 item;
      // Meter 3 under 80.0 (327680) makes a visible kind 4 object the target, except in state 8.
      if (this.meterValues[3] < 327680 && this.stateId != 8) {
         item = this.stage.findByKind(4);
         WidgetBase active = item;
         if (item != null && active != null && active.visible && this.currentTarget != item) {
            this.changeTarget(0, 0, item);
            item.interest = 409600;
         }
      }

      // Actions wait 350 units before their animation starts; a slot already full cancels it,
      // drops the target and waits 2000 before the menu.
      if (this.isActing || this.queuedAction) {
         this.actionTimer += delta;
         if (this.actionTimer > 350) {
            this.actionTimer = 0;
            if (this.isActing) {
               this.setState(12);
               if (this.targetValue >= 409600) {
                  this.animationId = -1;
                  this.busyTimer = 0;
                  this.changeTarget(1, 0, null);
                  this.menuDelay = 2000;
               }

               this.isActing = false;
            } else if (this.queuedAction) {
               this.setState(this.lastAction);
               this.queuedAction = false;
            }
         }
      }

      // 2000 units after a payout, the busy countdown restarts at 30000 and the pet re-enters the
      // status 2 menu wait with its target active again.
      if (this.hasEffect) {
         this.actionTimer += delta;
         if (this.actionTimer > 2000) {
            this.actionTimer = 0;
            this.hasEffect = false;
            this.busyTimer = 30000;
            if (this.currentTarget != null) {
               this.currentTarget.active = true;
            }

            this.setAltStatus(super.state);
            this.setStatus(2);
         }
      }

      // Each alarm shows hint 5 when the total is under -50.0 (-204800) and hint 13 otherwise, and
      // counts toward the limit of three.
      if (this.totalMeter < 0 && this.alarmTimer > 0 && this.alarmCount < 3) {
         this.alarmTimer -= delta;
         if (this.alarmTimer <= 0) {
            this.alarmTimer = 0;
            this.setState(1);
            if (this.totalMeter < -204800) {
               app.showHint(5);
            } else {
               app.showHint(13);
            }

            ++this.alarmCount;
         }
      }

      // On expiry the pet enters state 4, targets the kind 9 object and moves it to itself; the
      // countdown is cancelled early if that object is hidden.
      if (this.delayTimer > 0) {
         this.delayTimer -= delta;
         Pet2 wagon = this.stage.findByKind(9);
         if (this.delayTimer <= 0) {
            this.delayTimer = 0;
            this.setState(4);
            this.changeTarget(0, 0, wagon);
            if (wagon != null) {
               wagon.moveTo(this.mapX, this.mapY, this.altitude);
            }
         } else if (wagon != null && !wagon.visible) {
            this.delayTimer = 0;
         }
      }

      // Meter 1 under 25.0 gives a visible kind 3 object full interest unless the hand is being
      // chased.
      if ((item = this.stage.findByKind(3)) != null && item.visible && this.meterValues[1] >= 0 && this.meterValues[1] < 102400 && item.visible) {
         Pet2 hand = this.stage.findByKind(1);
         if (this.currentTarget != hand) {
            item.interest = 409600;
         }
      }

      // While resting, meter 1 refills at 40960 per 1024 units of delta toward a full limit; both
      // values are rewritten on every tick.
      if (this.resting) {
         this.setMeterDelta(1, 40960);
         this.setMeterLimit(1, 409600);
      }

      if (this.pauseTimer > 0) {
         this.pauseTimer -= delta;
         if (this.pauseTimer <= 0) {
            this.pauseTimer = 0;
            this.needsRespawn = true;
            item = this.stage.findByKind(0);
            item.interest = 409600;
         }
      }

      // On expiry the inherited flag clears; while running, the hand is kept at full interest and
      // inactive unless slot 22 is selected.
      if (this.busyTimer > 0) {
         this.busyTimer -= delta;
         if (this.busyTimer <= 0) {
            this.busyTimer = 0;
            super.flag = 0;
         } else if (this.selectedSlot != 22) {
            item = this.stage.findByKind(1);
            item.interest = 409600;
            item.active = false;
         }
      }

      if (this.lockState != 0) {
         item = this.stage.findByKind(1);
         item.interest = 409600;
         item.active = false;
      }

      // Linear tween: from 0 to 409600 with 2500 left and delta 500 moves 81920, leaving 2000; the
      // final step snaps to tweenTo.
      if (this.tweenTimer != 0) {
         if (this.tweenTimer < 0) {
            this.tweenTimer = -this.tweenTimer;
         } else if (this.tweenTimer <= delta) {
            this.tweenFrom = this.tweenTo;
            this.tweenTimer = 0;
         } else {
            int cut = (this.tweenTo - this.tweenFrom) * delta / this.tweenTimer;
            this.tweenFrom += cut;
            this.tweenTimer -= delta;
         }
      } else if (this.tweenFrom != -1) {
         this.tweenFrom = -1;
      }

      // A pending meter slot summons the hand unless it is already being chased or a kind 2 or
      // kind -1 object is visible.
      if (this.pendingSlot > -1 && (this.currentTarget == null || this.currentTarget != null && this.currentTarget.kind + 1 != 2)) {
         boolean needWash = true;
         WidgetBase other = this.stage.findByKind(2);
         if (other != null && other.visible) {
            needWash = false;
         }

         other = this.stage.findByKind(-1);
         if (other != null && other.visible) {
            needWash = false;
         }

         if (needWash) {
            item = this.stage.findByKind(1);
            item.interest = 409600;
         }
      }

      this.updateTargeting();
      this.handleStateTick();
      this.drawOverlays();
      // A preferred slot expires after 5000 accumulated units; if the hand was the target, the pet
      // also stops everything.
      if (this.preferredSlot >= 0) {
         this.idleTimer += delta;
         if (this.idleTimer >= 5000) {
            this.preferSlot(-1);
            if (this.currentTarget == this.stage.findByKind(1)) {
               this.currentTarget.active = false;
               this.stopAll();
            }

            this.idleTimer = 0;
         }
      }

      // Meter 0 at or below 25.0 switches to a faster -6144 decay and calls setTarget(0, 0) once,
      // until resetSession clears tracked.
      for(int i = 0; i < 5; ++i) {
         if (i == 0 && this.meterValues[i] <= 102400) {
            this.setMeterDelta(0, -6144);
            if (!this.tracked) {
               this.tracked = true;
               this.setTarget(0, 0);
            }
         }

         // Arithmetic shift floors: a rate of -54 with delta 50 gives -2700 >> 10 = -3.
         this.addMeter(i, this.meterDeltas[i] * delta >> 10);
      }

      // With no floor set the limit is 0, so this runs whenever meter 0 is empty, restoring the
      // default decay.
      if (this.meterValues[0] <= this.meterLimits[0]) {
         this.resetDecay(0);
         this.setMeterLimit(0, 0);
      }

      if (this.currentTarget != null) {
         super.interest = this.currentTarget.interest;
      }

      // The countdown only runs in status 2; reaching zero sends signal 401, which resumes the
      // saved state.
      if (this.menuDelay >= 0 && super.state == 2) {
         this.menuDelay -= delta;
         if (this.menuDelay <= 0) {
            this.onSignal(null, 401);
            this.menuDelay = 0;
         }
      }

      if (this.cooldownTimer > 0) {
         this.cooldownTimer -= delta;
         if (this.cooldownTimer < 0) {
            this.cooldownTimer = 0;
         }
      }

      if (this.idleCounter > 0) {
         this.idleCounter -= delta;
         if (this.idleCounter <= 0) {
            this.idleCounter = 0;
            if (this.isSpecial) {
               ((Badge)this).flip = false;
               this.setAnim(this.frame, -1, this.mirrored);
            }
         }
      }

      // Holding an object numbered 11 arms a 3000 to 6000 countdown that shows hint 15 and rearms
      // on the next tick.
      if (this.heldObject != null && this.heldObject.kind + 1 == 11) {
         if (this.bubbleTimer == 0) {
            this.bubbleTimer = 6000 - 1000 * ((Game.nextRandom() & Integer.MAX_VALUE) % 4);
         } else if (this.bubbleTimer > 0) {
            this.bubbleTimer -= delta;
            if (this.bubbleTimer < 0) {
               this.bubbleTimer = 0;
               app.showHint(15);
            }
         }
      }

      // The held object and follow sprite are placed after the inherited tick so they track the
      // newest position and frame.
      super.tick(delta);
      if (this.heldObject != null) {
         this.drawHeld();
      }

      if (this.followSprite != null) {
         this.updateFollow();
      }

   }

   /**
    * When the base accepts the state, the pet drops its target and reloads star count and meters
    * from PetsApp. Only decays 1..4 are reset; a saved floor below the current meter 0 makes meter
    * 0 drain at -12288 until it reaches the floor.
    */
   public final boolean accepts(int state) {
      PetsApp app = PetsApp.instance;
      boolean b = super.accepts(state);
      if (b) {
         super.state = 0;
         this.currentTarget = null;
         this.starCount = app.getExp();

         int i;
         for(i = 0; i < 5; ++i) {
            this.meterValues[i] = app.getSlotValue(i);
         }

         for(i = 1; i < 5; ++i) {
            this.resetDecay(i);
         }

         this.meterLimits[0] = app.getLevel();
         if (this.meterLimits[0] != 0 && this.meterLimits[0] < this.meterValues[0]) {
            this.setMeterDelta(0, -12288);
         }

         super.interest = 0;
         this.offset = 12288;
      }

      return b;
   }

   /**
    * Only x is compared, after projecting the top-left and bottom-right corners with
    * projectForward.
    */
   public final boolean isBlocked(int[] area) {
      int[] r = new int[4];
      r[0] = this.stage.projectForward(this.hitLeft, this.hitTop)[0];
      r[2] = this.stage.projectForward(this.hitRight, this.hitBottom)[0];
      // The same one-side overhang test as isOutOfBounds, but horizontal only and in tile units.
      if (!this.disabled && (r[0] <= area[0] && r[2] < area[2] || r[0] > area[0] && r[2] >= area[2])) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Computes the horizontal overhang in projected space, converts the 1.0-inside shift back with
    * projectInverse and moves along map x only.
    */
   public final void clampToBounds(int[] area) {
      int[] r = new int[4];
      int nshiftX = 0;
      r[0] = this.stage.projectForward(this.hitLeft, this.hitTop)[0];
      r[2] = this.stage.projectForward(this.hitRight, this.hitBottom)[0];
      if (r[0] <= area[0] && r[2] < area[2] || r[0] > area[0] && r[2] >= area[2]) {
         int shift;
         if (r[0] <= area[0]) {
            shift = area[0] - r[0] + 4096;
         } else {
            shift = area[2] - r[2] - 4096;
         }

         int[] nshiftPoint = this.stage.projectInverse(shift, 0);
         nshiftX = nshiftPoint[0];
      }

      this.moveTo(this.mapX + nshiftX, this.mapY, this.altitude);
      // Rows 4, 7, 26 and 28 are the horizontal steering rows, so a clamp during horizontal
      // movement locks x and any other clamp locks y.
      if (this.currentAnim != 28 && this.currentAnim != 7 && this.currentAnim != 26 && this.currentAnim != 4) {
         this.alignedY = true;
         this.alignedX = false;
      } else {
         this.alignedX = true;
         this.alignedY = false;
      }

   }

   /**
    * Looks up frame and mirroring for the requested row. When its group (column 5) differs from
    * the group of the row at the current frame index, GameTables.transitions may supply a row to
    * play first, and the requested row waits in pendingAnim.
    */
   private void playAnim(int anim) {
      int nextAnim = GameTables.animTable[anim][0];
      boolean nextFlip = GameTables.animTable[anim][1] != 0;
      int currentGroup = GameTables.animTable[this.frame][5];
      int groupType = GameTables.animTable[anim][5];
      int suggestedAnim = anim;
      if (currentGroup != groupType) {
         // Groups differ: play the transition animation first when there is one.
         if ((suggestedAnim = GameTables.transitions[groupType][currentGroup]) != -1 && suggestedAnim != anim && suggestedAnim != this.frame) {
            nextAnim = GameTables.animTable[suggestedAnim][0];
            this.pendingAnim = anim;
         } else {
            nextAnim = GameTables.animTable[anim][0];
            suggestedAnim = anim;
            this.pendingAnim = -1;
         }
      } else {
         this.pendingAnim = -1;
      }

      if (this.frame != nextAnim || super.mirrored != nextFlip) {
         // The flip flag is cleared only when transition 30 lands on frame 22 or 31 on frame 23;
         // any other change sets it.
         if (suggestedAnim == 30 && nextAnim == 22 || suggestedAnim == 31 && nextAnim == 23) {
            ((Badge)this).flip = false;
         } else {
            ((Badge)this).flip = true;
         }

         this.setAnim(nextAnim, -1, nextFlip);
         // Once the final animation of an action on a full slot starts, the menu wait becomes the
         // animation's delay, doubled for frame 18 with 2000 more for special actions.
         if (this.pendingAnim == -1 && this.stateId == 12 && this.targetValue >= 409600) {
            this.menuDelay = this.getDelay();
            if (nextAnim == 18) {
               this.menuDelay <<= 1;
               if (this.isSpecial) {
                  this.menuDelay += 2000;
               }
            }

            // Short delays are scaled past 1000: 300 becomes 300 * (1000 / 300 + 1) = 1200.
            if (this.menuDelay < 1000) {
               this.menuDelay *= 1000 / this.menuDelay + 1;
            }
         }
      }

      // Records the row actually started, which is the transition row when one was chosen.
      this.currentAnim = suggestedAnim;
   }
}
