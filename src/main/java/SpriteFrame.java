import javax.microedition.lcdui.Image;

/**
 * One sprite-bank entry, filled by SpriteBank.loadBank; region arrays have regionCount rows and box
 * arrays boxCount rows.
 */
public final class SpriteFrame {
   public Image image;
   public short originX;
   public short originY;
   public short clipX;
   public short clipY;
   public short layerMask;
   public short pointCount;
   public int imageOffset;
   public int[] regionIds;
   public int[] regionValues;
   public int[][] regionInfo;
   public int[][] pointXs;
   public int[][] pointYs;
   public int regionCount;
   public int boxCount;
   public int[][] boxesA;
   public int[][] boxesB;
   public int[][] boxesC;
}
