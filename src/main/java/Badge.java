import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite widget (layout record type 2): shows one animation of a SpriteBank bank. Each bank entry
 * is an animation; its regions are the keys (regionValues = key time in ms, regionInfo = the key's
 * cell in the entry image, pointXs/pointYs = attach points), clipX/clipY the cell size and
 * originX/originY the hot spot that posX/posY stand on.
 */
public class Badge extends WidgetBase {
   public int frame;
   public boolean mirrored;
   public boolean flip;
   public int animationSet;
   public int[] point = new int[2];
   private SpriteBank bank;
   private int key;
   private int keyTime;
   private boolean ended;

   public Badge() {
   }

   /**
    * Loads bank id with palette animationSet, dropping the bank held before, and restarts the
    * current animation; false when the bank has no entries.
    */
   public boolean accepts(int id) {
      if (this.bank != null) {
         SpriteBank.release(this.bank);
      }

      this.bank = SpriteBank.acquire(id, this.animationSet, false, (short) -1);
      if (this.bank.frameCount == 0) {
         SpriteBank.release(this.bank);
         this.bank = null;
         return false;
      }

      this.setAnim(this.frame, 0, this.mirrored);
      return true;
   }

   /**
    * The dispose hook: gives the bank back to the cache.
    */
   public void onStart() {
      if (this.bank != null) {
         SpriteBank.release(this.bank);
         this.bank = null;
      }
   }

   public void setFrame(int anim) {
      this.setAnim(anim, 0, this.mirrored);
   }

   /**
    * Starts animation anim at key startKey (a negative key starts at the first) and takes the
    * size of its cells.
    */
   public void setAnim(int anim, int startKey, boolean mirror) {
      this.frame = anim;
      this.mirrored = mirror;
      this.key = startKey < 0 ? 0 : startKey;
      this.keyTime = 0;
      this.ended = false;
      if (this.bank != null) {
         this.width = this.bank.frames[anim].clipX << 12;
         this.height = this.bank.frames[anim].clipY << 12;
      }

      this.updateBounds();
   }

   public int getFrame() {
      return this.key;
   }

   public int getDelay() {
      int total = 0;
      for (int i = 0; i < this.bank.frames[this.frame].regionCount; i++) {
         total += this.bank.frames[this.frame].regionValues[i];
      }

      return total;
   }

   public void getPoint(int i, int[] out) {
      SpriteFrame f = this.bank.frames[this.frame];
      out[0] = this.mirrored ? f.clipX - f.pointXs[this.key][i] : f.pointXs[this.key][i];
      out[1] = f.pointYs[this.key][i];
   }

   public int getOriginX() {
      return this.bank.frames[this.frame].originX;
   }

   public int getOriginY() {
      return this.bank.frames[this.frame].originY;
   }

   public int getSpan() {
      return this.bank.frames[this.frame].clipX;
   }

   /**
    * Called when the last key's time has run out: true keeps the last key showing, false starts
    * the animation over. Only a looping (flip) animation starts over.
    */
   public boolean updateAnimState() {
      return !this.flip;
   }

   public void tick(int deltaTime) {
      if (this.bank == null || this.ended) {
         return;
      }

      SpriteFrame f = this.bank.frames[this.frame];
      this.keyTime += deltaTime;
      if (this.keyTime >= f.regionValues[this.key]) {
         this.keyTime -= f.regionValues[this.key];
         if (this.key + 1 < f.regionCount) {
            ++this.key;
         } else if (!this.updateAnimState()) {
            this.key = 0;
         } else {
            this.keyTime = 0;
            this.ended = true;
         }
      }
   }

   /**
    * The hot spot stands on posX/posY; while mirrored it is counted from the right edge.
    */
   public void updateBounds() {
      int originX = 0;
      int originY = 0;
      if (this.bank != null) {
         SpriteFrame f = this.bank.frames[this.frame];
         originX = this.mirrored ? f.clipX - f.originX : f.originX;
         originY = f.originY;
      }

      this.left = this.posX - (originX << 12);
      this.top = this.posY - (originY << 12);
      this.right = this.left + this.width;
      this.bottom = this.top + this.height;
   }

   /**
    * Draws the current key's cell with its top-left at (x - dx, y - dy), clipped to x, y, w, h.
    */
   public void paint(Graphics g, int x, int y, int w, int h, int dx, int dy) {
      if (this.bank == null || this.bank.frames[this.frame].image == null) {
         return;
      }

      SpriteFrame f = this.bank.frames[this.frame];
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, w, h);
      g.drawRegion(f.image, f.regionInfo[this.key][0], f.regionInfo[this.key][1], f.clipX, f.clipY, this.mirrored != Game.instance.drawingSprite ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x - dx, y - dy, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
