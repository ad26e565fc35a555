import javax.microedition.lcdui.Image;

/**
 * Filled by SpriteSheet.load; key arrays have keyCount rows and part arrays partCount rows.
 */
public final class SpriteFrame {
   public Image image;
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short flags;
   public short pointCount;
   public int dataOffset;
   public int[] keyTimes;
   public int[] keyDurations;
   public int[][] keyOffsets;
   public int[][] keyXs;
   public int[][] keyYs;
   public int keyCount;
   public int partCount;
   public int[][] partOffsets;
   public int[][] partSizes;
   public int[][] partAnchors;
}
