/*
 * A base UI widget that holds a rectangle in 20.12 fixed point, a level used for ordering inside
 * its LayoutGroup, and a style and value that paint turns into a bar, frame or filled box.
 * setPosition refreshes the left, top, right and bottom edges through updateBounds. setLevel marks
 * the group's sortPending flag only when the level actually changes. accepts, onStart and tick are
 * overridable hooks; by default they accept everything and do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class WidgetBase {
   public LayoutGroup world;
   public boolean visible;
   public int tag;
   public int action;
   public int posX;
   public int posY;
   public int level;
   public int width;
   public int height;
   public int left;
   public int top;
   public int right;
   public int bottom;
   /**
    * -1 paints nothing. Styles 1 and 3 to 10 have their own drawing, and any other value fills the
    * box with value as a colour.
    */
   public int style;
   /**
    * paint reads this according to style: a 20.12 level for styles 1, 3, 9 and 10, a plain
    * percentage for style 6, and an RGB colour for styles 5 and 7 and the default fill.
    */
   public int value;
   public boolean multiTap;

   {
      visible = true;
      style = -1;
   }

   public final void setPosition(int newX, int newY) {
      this.posX = newX;
      this.posY = newY;
      // Recomputes the edges so they follow the new position.
      this.updateBounds();
   }

   public final void setLevel(int newLevel) {
      // sortPending is raised only when a group is attached and the level really changes; setting
      // the same level twice does not mark the group.
      if (this.world != null && this.level != newLevel) {
         this.world.sortPending = true;
      }

      this.level = newLevel;
   }

   /**
    * By default every id is accepted; subclasses can narrow this.
    */
   public boolean accepts(int uiId) {
      return true;
   }

   public void onStart() {
   }

   public void tick(int deltaTime) {
   }

   public void paint(Graphics g, int viewX, int viewY, int containerLeft, int containerTop, int containerWidth, int containerHeight) {
      // positions and sizes are 20.12 fixed point
      int drawX = this.posX >> 12;
      int drawY = this.posY >> 12;
      int drawWidth = this.width >> 12;
      int drawHeight = this.height >> 12;
      int color;
      int fillHeight;
      int fillWidth;
      int magnitude;
      if (this.style == 1) {
         // The border is drawn only when the box is over 3 pixels each way. Width and height are
         // first cut by one because drawLine includes both end points. Then the interior moves in
         // one pixel and shrinks by one more: a 20×10 box gets its border on x to x+19 and a fill
         // area of 18×8 starting at x+1.
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(16777215);
            g.drawLine(drawX, drawY + 1, drawX, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY, drawX + drawWidth - 1, drawY);
            g.drawLine(drawX + drawWidth, drawY + 1, drawX + drawWidth, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY + drawHeight, drawX + drawWidth - 1, drawY + drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         color = this.value;
         // value is a 20.12 percentage: 204800 (50) on an 18-pixel interior gives 18*204800/100 >>
         // 12 = 9 pixels, filled up from the bottom.
         fillHeight = (drawHeight * color / 100) >> 12;
         g.setColor(PetsApp.colorForLevel(color));
         g.fillRect(drawX, drawY + drawHeight - fillHeight, drawWidth, fillHeight);
      } else if (this.style == 6) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(4672127);
            g.drawLine(drawX, drawY + 1, drawX, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY, drawX + drawWidth - 1, drawY);
            g.setColor(9935836);
            g.drawLine(drawX + drawWidth, drawY + 1, drawX + drawWidth, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY + drawHeight, drawX + drawWidth - 1, drawY + drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // Here value is a plain percentage, shifted to 20.12 only for colorForLevel so it gets the
         // same scale as in style 1: value 25 over 40 pixels fills 10.
         color = this.value << 12;
         fillWidth = (this.value * drawWidth) / 100;
         // The unfilled right part gets a fixed colour, and the filled part grows from the left
         // edge.
         g.setColor(5925821);
         g.fillRect(drawX + fillWidth, drawY, drawWidth - fillWidth, drawHeight);
         g.setColor(PetsApp.colorForLevel(color));
         g.fillRect(drawX, drawY, fillWidth, drawHeight);
      } else if (this.style == 3) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(16777215);
            g.drawRect(drawX, drawY, drawWidth, drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // abs makes the sign irrelevant. Magnitude 4096 fills the full height from the bottom,
         // and the rest above it gets the fixed background colour.
         magnitude = PetsApp.abs(this.value);
         fillHeight = (magnitude * drawHeight) >> 12;
         g.setColor(5463451);
         g.fillRect(drawX, drawY, drawWidth, drawHeight - fillHeight);
         // The colour mixes from (75,255,0) at 0 to (255,75,75) at 4096: magnitude 2048 gives red
         // 127+37=164, green 164 and blue 37.
         color = ((magnitude * 255) >> 12) + (((4096 - magnitude) * 75) >> 12);
         fillWidth = ((4096 - magnitude) * 255 >> 12) + ((magnitude * 75) >> 12);
         int blue = (magnitude * 75) >> 12;
         g.setColor((color << 16) + (fillWidth << 8) + blue);
         g.fillRect(drawX, drawY + drawHeight - fillHeight, drawWidth, fillHeight);
      } else if (this.style == 4) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(12369640);
            g.drawLine(drawX, drawY, drawX, drawY + drawHeight);
            g.drawLine(drawX + 1, drawY, drawX + drawWidth - 1, drawY);
            g.setColor(1645101);
            g.drawLine(drawX + drawWidth, drawY, drawX + drawWidth, drawY + drawHeight);
            g.drawLine(drawX + 1, drawY + drawHeight, drawX + drawWidth - 1, drawY + drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // A second bevel inside the first, with the colours swapped, drawn only if the remaining
         // box is still over 3 pixels each way; style 4 reads no value.
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(9935836);
            g.drawLine(drawX, drawY, drawX, drawY + drawHeight);
            g.drawLine(drawX + 1, drawY, drawX + drawWidth - 1, drawY);
            g.setColor(4672127);
            g.drawLine(drawX + drawWidth, drawY, drawX + drawWidth, drawY + drawHeight);
            g.drawLine(drawX + 1, drawY + drawHeight, drawX + drawWidth - 1, drawY + drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         g.setColor(5463451);
         g.fillRect(drawX, drawY, drawWidth, drawHeight);
      } else if (this.style == 5) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(4672127);
            g.drawLine(drawX, drawY + 1, drawX, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY, drawX + drawWidth - 1, drawY);
            g.setColor(9935836);
            g.drawLine(drawX + drawWidth, drawY + 1, drawX + drawWidth, drawY + drawHeight - 1);
            g.drawLine(drawX + 1, drawY + drawHeight, drawX + drawWidth - 1, drawY + drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // Style 5 fills the inset box with value as an RGB colour.
         g.setColor(this.value);
         g.fillRect(drawX, drawY, drawWidth, drawHeight);
      } else if (this.style == 7) {
         // The outer rectangle has no size check; only the second, inner one does. The result is a
         // double outline in value's colour with the inside left unpainted.
         g.setColor(this.value);
         --drawWidth;
         --drawHeight;
         g.drawRect(drawX, drawY, drawWidth, drawHeight);
         ++drawX;
         ++drawY;
         --drawWidth;
         --drawHeight;
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.drawRect(drawX, drawY, drawWidth, drawHeight);
         }
      } else if (this.style == 8) {
         // A white rounded box with 5-pixel arcs; style 8 reads no value.
         g.setColor(16777215);
         g.fillRoundRect(drawX, drawY, drawWidth, drawHeight, 5, 5);
         g.setColor(5005719);
         g.drawRoundRect(drawX, drawY, drawWidth, drawHeight, 5, 5);
      } else if (this.style == 9) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(16777215);
            g.drawRect(drawX, drawY, drawWidth, drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // The same drawing as style 3.
         magnitude = PetsApp.abs(this.value);
         fillHeight = (magnitude * drawHeight) >> 12;
         g.setColor(5463451);
         g.fillRect(drawX, drawY, drawWidth, drawHeight - fillHeight);
         color = ((magnitude * 255) >> 12) + (((4096 - magnitude) * 75) >> 12);
         fillWidth = ((4096 - magnitude) * 255 >> 12) + ((magnitude * 75) >> 12);
         int blue = (magnitude * 75) >> 12;
         g.setColor((color << 16) + (fillWidth << 8) + blue);
         g.fillRect(drawX, drawY + drawHeight - fillHeight, drawWidth, fillHeight);
      } else if (this.style == 10) {
         if (drawWidth > 3 && drawHeight > 3) {
            --drawWidth;
            --drawHeight;
            g.setColor(16777215);
            g.drawRect(drawX, drawY, drawWidth, drawHeight);
            ++drawX;
            ++drawY;
            --drawWidth;
            --drawHeight;
         }

         // Horizontal form of style 3 filling from the right edge, with colours running from
         // (255,75,75) at zero to (75,255,0) at 4096; magnitude is overwritten with the blue channel
         // only after fillWidth has been taken from it.
         magnitude = PetsApp.abs(this.value);
         fillWidth = (magnitude * drawWidth) >> 12;
         g.setColor(5463451);
         g.fillRect(drawX, drawY, drawWidth - fillWidth, drawHeight);
         color = ((4096 - magnitude) * 255 >> 12) + ((magnitude * 75) >> 12);
         fillHeight = ((magnitude * 255) >> 12) + (((4096 - magnitude) * 75) >> 12);
         magnitude = ((4096 - magnitude) * 75) >> 12;
         g.setColor((color << 16) + (fillHeight << 8) + magnitude);
         g.fillRect(drawX + drawWidth - fillWidth, drawY, fillWidth, drawHeight);
      } else if (this.style != -1) {
         g.setColor(this.value);
         g.fillRect(drawX, drawY, drawWidth, drawHeight);
      }

   }

   /**
    * The edges stay in 20.12 like the position: posX 40960 with width 81920 gives right 122880,
    * which is 30 pixels. Changes to width or height reach the edges only through a call here.
    */
   public void updateBounds() {
      this.left = this.posX;
      this.top = this.posY;
      this.right = this.posX + this.width;
      this.bottom = this.posY + this.height;
   }
}
