import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text widget (layout record type 3): a zero-terminated byte string drawn through Game.animations,
 * wrapped to the widget's width. tier aligns it across (0 left, 1 centre, 2 right) and variant
 * down (0 top, 1 middle, 2 bottom). A page is as many lines as the height holds; setFrame picks
 * the page start that applyFrames worked out.
 */
public class Widget extends WidgetBase {
   public byte[] text;
   public int color = 16777215;
   public int tier;
   public int variant;
   public int textId = -1;
   private int start;

   public Widget() {
   }

   /**
    * Shows string id from the current string table; -1 clears the text.
    */
   public void setTextId(int id) {
      this.text = Game.getString(id);
      this.textId = id;
      this.start = 0;
   }

   /**
    * The array is kept, not copied.
    */
   public void setText(byte[] text, boolean keep) {
      this.text = text;
      this.textId = -1;
      this.start = 0;
   }

   public void setNumber(int value, boolean keep) {
      this.setText(Game.intToString(value), keep);
   }

   /**
    * paint takes color on every frame, so a new colour needs nothing more here.
    */
   public void applyColor() {
   }

   /**
    * An index past the end of the text appends.
    */
   public void insertChar(int index, byte c) {
      int length = Game.stringLength(this.text);
      if (index > length) {
         index = length;
      }

      byte[] grown = new byte[length + 2];
      System.arraycopy(this.text, 0, grown, 0, index);
      grown[index] = c;
      System.arraycopy(this.text, index, grown, index + 1, length - index + 1);
      this.text = grown;
   }

   public void removeChar(int index) {
      System.arraycopy(this.text, index + 1, this.text, index, this.text.length - index - 1);
   }

   /**
    * Fills pageStarts with the text index of each page (at most pageStarts.length) and returns
    * how many there are, at least one.
    */
   public int applyFrames(int[] pageStarts) {
      int end = Game.stringLength(this.text);
      int lines = this.pageLines();
      int count = 0;
      int i = 0;
      do {
         pageStarts[count++] = i;
         for (int n = 0; n < lines && i < end; n++) {
            i = this.nextLine(i, end);
         }
      } while (i < end && count < pageStarts.length);

      return count;
   }

   public void setFrame(int pageStart) {
      this.start = pageStart;
   }

   private int pageLines() {
      int lines = (this.height >> 12) / Game.instance.animations.lineHeight;
      return lines < 1 ? 1 : lines;
   }

   /**
    * Where the line starting at from ends, breaking as Animations.drawText does.
    */
   private int nextLine(int from, int end) {
      Font font = Game.instance.animations.font;
      int lineWidth = 0;
      int lastSpace = -1;
      for (int i = from; i < end; i++) {
         if (this.text[i] == 10) {
            return i + 1;
         }

         if (this.text[i] == 32) {
            lastSpace = i;
         }

         lineWidth += font.charWidth(this.text[i] == 31 ? ' ' : (char) (this.text[i] & 255));
         if (lineWidth > this.width >> 12 && i > from) {
            return lastSpace > from ? lastSpace + 1 : i;
         }
      }

      return end;
   }

   /**
    * Draws the page from the current start inside the widget box, whose top-left is at
    * (x - dx, y - dy), clipped to x, y, w, h.
    */
   public void paint(Graphics g, int x, int y, int w, int h, int dx, int dy) {
      if (this.text == null) {
         return;
      }

      Animations animations = Game.instance.animations;
      int end = Game.stringLength(this.text);
      int lines = 0;
      for (int i = this.start; i < end && lines < this.pageLines(); lines++) {
         i = this.nextLine(i, end);
      }

      int boxHeight = this.height >> 12;
      int textHeight = lines * animations.lineHeight;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, w, h);
      animations.drawText(g, x - dx, y - dy + this.variant * (boxHeight - textHeight) / 2, this.width >> 12, textHeight, this.tier == 1 ? 4 : (this.tier == 2 ? 8 : 0), this.text, this.start, this.color, end - this.start, true, null);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
