/**
 * World actor: a Badge (sprite) that lives in a MapLevel, the base of the room objects (Pet2) and
 * the pet (PetController). It keeps a world position (mapX, mapY, altitude), velocity and
 * acceleration, a world hit box around its position, the interest score with its clamps,
 * the status fields the pet uses and the pet's menu choices. Each tick integrates the motion,
 * places the sprite on screen through the map's forward projection and eases a score above
 * restInterest back down.
 * World values are 20.12 fixed point like everything else. Time is counted in steps of 128 ms
 * (velocity in world units per step, acceleration per step squared): the pet's pushes of 3.0 and
 * 7.0 come to about 24 and 56 units a second, and a toy thrown from 32 units up (gravity -9.8)
 * lands in about a third of a second.
 */
public class Actor extends Badge {
   // 1 = the pet, 2 = a room object.
   public int type;
   public int layer;
   public int state;
   public int phase;
   public int flag;
   public int savedFlag;
   public int offset;
   public boolean readyFlag;
   // Interest score (0..409600): MapLevel.findBestTarget picks the object whose score is highest.
   // minInterest and maxInterest are its lower and upper clamp, applied when an interaction starts
   // or ends.
   public int interest;
   public int minInterest;
   public int maxInterest = 409600;
   public int sortOrder;
   // True while the object is carried: bounds checks leave it alone.
   public boolean disabled;
   public boolean solid;
   public boolean active;
   // Selection skips actors without hit points.
   public int hp = 1;
   public int facing;
   public int mapX;
   public int mapY;
   public int altitude;
   public int[] velocity = new int[3];
   public int[] acceleration = new int[3];
   public int hitLeft;
   public int hitTop;
   public int hitRight;
   public int hitBottom;
   // Half sizes of the hit box; 0 takes half the sprite's size.
   public int radiusX;
   public int radiusY;
   // The score's resting ceiling and the rate (a step) at which a higher score falls back to it.
   public int restInterest;
   public int interestDecay;
   // Every actor sits on layer 1; hitMask says which layers it collides with (the constructor's int).
   public int layerMask = 1;
   public int hitMask;
   private int[] choiceIds = new int[32];
   private int choiceCount;
   private int[] actionIds = new int[32];
   private int actionCount;

   // Actors start hidden: a sprite is shown by its creator (MapLevel, PetController.initSprites),
   // so the sprite-less room markers (kinds 0 and 1) are never drawn or selected.
   public Actor(int hitMask) {
      this.hitMask = hitMask;
      this.visible = false;
   }

   public Actor() {
      this.visible = false;
   }

   public void moveTo(int x, int y, int z) {
      this.mapX = x;
      this.mapY = y;
      this.altitude = z;
      this.update();
   }

   /**
    * Sets off along (dx, dy) at the given speed; dist is the length of (dx, dy), or 0 to have it
    * worked out here. Any planar push is cleared.
    */
   public void launch(int dx, int dy, int dist, int speed) {
      if (dist == 0) {
         dist = Game.isqrt(Game.mulFixed(dx, dx) + Game.mulFixed(dy, dy));
      }

      if (dist != 0) {
         this.velocity[0] = (int)((long)dx * speed / dist);
         this.velocity[1] = (int)((long)dy * speed / dist);
         this.acceleration[0] = 0;
         this.acceleration[1] = 0;
      }
   }

   public void applyForce(int fx, int fy, int fz) {
      this.acceleration[0] = fx;
      this.acceleration[1] = fy;
      this.acceleration[2] = fz;
   }

   public void halt() {
      for(int i = 0; i < 3; ++i) {
         this.velocity[i] = 0;
         this.acceleration[i] = 0;
      }
   }

   public boolean isBusy() {
      return this.velocity[0] != 0 || this.velocity[1] != 0 || this.velocity[2] != 0 || this.altitude > 0;
   }

   public void setRadiusX(int r) {
      this.radiusX = r;
   }

   public void setRadiusY(int r) {
      this.radiusY = r;
   }

   public void setRestInterest(int s) {
      this.restInterest = s;
   }

   public void setInterestDecay(int a) {
      this.interestDecay = a;
   }

   public void setInterest(int s) {
      this.interest = s;
   }

   public void setFacing(int direction) {
      this.facing = direction;
   }

   // Status 2 is "picked up by the pet": a carried object is left alone by the bounds checks until
   // the pet drops it (PetController clears disabled then).
   public void setStatus(int s) {
      this.state = s;
      this.disabled = s == 2;
   }

   // MapLevel names the stage event an object stands for (MapLevel.dispatchEvent ids); the actor
   // keeps none of it.
   public void setEvent(int id, int arg) {
   }

   public boolean overlaps(Actor other) {
      return this.hitLeft < other.hitRight && this.hitRight > other.hitLeft && this.hitTop < other.hitBottom && this.hitBottom > other.hitTop;
   }

   // Hooks for MapLevel's collision pass; Pet2 and PetController override them.
   public boolean isOutOfBounds(int[] bounds) {
      return false;
   }

   public void bounceInBounds(int[] bounds) {
   }

   public void collideWith(Actor other) {
   }

   // An interaction with this actor starts (updateState) or ends (updateInteraction).
   public void updateState() {
      this.clampInterest();
   }

   public void updateInteraction() {
      this.clampInterest();
   }

   private void clampInterest() {
      if (this.interest < this.minInterest) {
         this.interest = this.minInterest;
      }

      if (this.interest > this.maxInterest) {
         this.interest = this.maxInterest;
      }

   }

   // The pet has reached this actor: its animation restarts and the interaction starts.
   public void resetAnim() {
      this.setFrame(0);
      this.updateState();
   }

   // Let go by the pet (dropped, or a solid target given up): the interaction ends.
   public void release() {
      this.updateInteraction();
   }

   // Half the sprite width in pixels.
   public int halfWidth() {
      return this.width >> 13;
   }

   // Screen-space edges of the sprite, relative to the map's view.
   public int getX() {
      return this.world != null ? this.left - this.world.posX : this.left;
   }

   public int getY() {
      return this.world != null ? this.top - this.world.posY : this.top;
   }

   public int getRight() {
      return this.world != null ? this.right - this.world.posX : this.right;
   }

   public int getBottom() {
      return this.world != null ? this.bottom - this.world.posY : this.bottom;
   }

   // Menu choices: ids checked with canDo, and slot actions checked with canSwitchTo.
   public void registerChoice(int id, int arg) {
      this.choiceIds[this.choiceCount++] = id;
   }

   public void registerAction(int id, int arg) {
      this.actionIds[this.actionCount++] = id;
   }

   public void collectChoices(PetRoomScreen room) {
      int i;
      for(i = 0; i < this.choiceCount; ++i) {
         if (this.canDo(this.choiceIds[i])) {
            room.addChoice(this.choiceIds[i]);
         }
      }

      for(i = 0; i < this.actionCount; ++i) {
         if (this.canSwitchTo(this.actionIds[i])) {
            room.addChoice(this.actionIds[i]);
         }
      }

   }

   public boolean canDo(int id) {
      return true;
   }

   public boolean canSwitchTo(int id) {
      return true;
   }

   // A chosen menu action; the pet handles its own ids, the base has nothing more to do.
   public void selectAction(int id) {
   }

   public void onEnter() {
   }

   /**
    * Hit box from the world position, then the screen position through the map's projection
    * (altitude lifts the sprite) and the draw level from the projected depth.
    */
   public void update() {
      int rx = this.radiusX > 0 ? this.radiusX : this.width >> 1;
      int ry = this.radiusY > 0 ? this.radiusY : this.height >> 1;
      this.hitLeft = this.mapX - rx;
      this.hitRight = this.mapX + rx;
      this.hitTop = this.mapY - ry;
      this.hitBottom = this.mapY + ry;
      MapLevel map = (MapLevel)this.world;
      if (map != null) {
         int[] p = map.projectForward(this.mapX, this.mapY);
         int depth = p[1];
         this.setPosition(p[0], depth - this.altitude);
         this.setLevel(depth);
      }

   }

   public void tick(int deltaTime) {
      if (this.isBusy() || this.acceleration[0] != 0 || this.acceleration[1] != 0 || this.acceleration[2] != 0) {
         for(int i = 0; i < 3; ++i) {
            int old = this.velocity[i];
            this.velocity[i] += this.acceleration[i] * deltaTime >> 7;
            // A planar push against the motion (friction) stops it rather than turning it round.
            if (i < 2 && old != 0 && (old ^ this.velocity[i]) < 0 && (old ^ this.acceleration[i]) < 0) {
               this.velocity[i] = 0;
               this.acceleration[i] = 0;
            }
         }

         this.moveTo(this.mapX + (int)((long)this.velocity[0] * deltaTime >> 7), this.mapY + (int)((long)this.velocity[1] * deltaTime >> 7), this.altitude + (int)((long)this.velocity[2] * deltaTime >> 7));
      } else {
         // At rest an actor stands on the ground; one that came to rest below it (a landing
         // overshoot) is put back on it.
         if (this.altitude < 0) {
            this.altitude = 0;
         }

         this.update();
      }

      // A score raised above restInterest eases back down to it by interestDecay a step.
      if (this.restInterest > 0 && this.interest > this.restInterest) {
         this.interest -= this.interestDecay * deltaTime >> 7;
         if (this.interest < this.restInterest) {
            this.interest = this.restInterest;
         }
      }

      super.tick(deltaTime);
   }
}
