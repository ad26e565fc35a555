/*
 * Loads sprite banks from resources and shares them through a static cache with reference counts.
 * acquire returns a cached bank whose resource and palette ids match and raises its count;
 * otherwise it parses a new bank with loadBank and caches it. release lowers the count and drops
 * the bank from the cache at zero. loadBank reads little-endian counts, per-frame records and
 * tables, then decodes each frame image either directly or through buildImage, which rewrites the
 * palette of an embedded PNG from a second resource.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteBank {
  /**
   * Parses a bank resource: a header-count block, one fixed 52-byte record per frame, then region,
   * point and three box tables laid out frame after frame, then the encoded images. If the
   * resource cannot be loaded, an empty bank with zero frames and null frames is returned, never
   * null.
   */
  private static final SpriteBank loadBank(int id, int paletteId, short layerMask) {
        SpriteBank bank = new SpriteBank();
        byte[] data = null;
        byte[] paletteData = null;
        SpriteFrame frame = null;
        int offset = 0;
        int pos = 0;
        
        if ((data = PetsApp.readResource(id)) != null) {
            // The frame count sits at byte 12, and the fixed records start right after it at byte
            // 16.
            offset = 12;
            pos = offset + 4;
            bank.frameCount = readInt(data, offset);
            bank.frames = new SpriteFrame[bank.frameCount];
            int[] frameSizes = new int[bank.frameCount];
            
            // Each record is 52 bytes: 4 for the size plus 48 skipped or read in steps; the
            // skipped fields must still be stepped over or every later field shifts.
            for (int i = 0; i < bank.frameCount; i++) {
                frameSizes[i] = readInt(data, pos);
                pos += 4;
                frame = new SpriteFrame();
                pos += 2;
                frame.originX = readShort(data, pos);
                pos += 2;
                frame.originY = readShort(data, pos);
                pos += 2;
                frame.clipX = readShort(data, pos);
                pos += 2;
                frame.clipY = readShort(data, pos);
                pos += 2;
                frame.layerMask = readShort(data, pos);
                pos += 2;
                pos += 2;
                frame.pointCount = readShort(data, pos);
                pos += 2;
                pos += 4;
                frame.imageOffset = readInt(data, pos);
                pos += 4;
                pos += 4;
                frame.regionCount = readInt(data, pos);
                pos += 4;
                frame.boxCount = readInt(data, pos);
                pos += 4;
                pos += 12;
                // The arrays are sized from the record so the later table passes can fill them in
                // place; each region's point arrays use the frame's shared point count.
                frame.regionIds = new int[frame.regionCount];
                frame.regionValues = new int[frame.regionCount];
                frame.regionInfo = new int[frame.regionCount][];
                frame.pointXs = new int[frame.regionCount][];
                frame.pointYs = new int[frame.regionCount][];
                frame.boxesA = new int[frame.boxCount][];
                frame.boxesB = new int[frame.boxCount][];
                frame.boxesC = new int[frame.boxCount][];
                bank.frames[i] = frame;
            }
            
            // Each region takes 12 bytes plus 4 per point, so a frame with 2 regions of 3 points
            // uses 2 times (12 + 12) = 48 bytes. The third entry of each region's info array is
            // never read and stays 0.
            for (int i = 0; i < bank.frameCount; i++) {
                frame = bank.frames[i];
                for (int j = 0; j < frame.regionCount; j++) {
                    frame.regionIds[j] = readInt(data, pos);
                    pos += 4;
                    frame.regionValues[j] = readInt(data, pos);
                    pos += 4;
                    frame.regionInfo[j] = new int[3];
                    frame.regionInfo[j][0] = readShort(data, pos);
                    pos += 2;
                    frame.regionInfo[j][1] = readShort(data, pos);
                    pos += 2;
                    frame.pointXs[j] = new int[frame.pointCount];
                    frame.pointYs[j] = new int[frame.pointCount];
                    for (int k = 0; k < frame.pointCount; k++) {
                        frame.pointXs[j][k] = readShort(data, pos);
                        pos += 2;
                        frame.pointYs[j][k] = readShort(data, pos);
                        pos += 2;
                    }
                }
            }
            
            // The three box tables are stored one after another, each covering every frame, so box
            // A is read for all frames before any box B. Each box takes 4 bytes and leaves its
            // third entry 0.
            for (int i = 0; i < bank.frameCount; i++) {
                frame = bank.frames[i];
                for (int j = 0; j < frame.boxCount; j++) {
                    frame.boxesA[j] = new int[3];
                    frame.boxesA[j][0] = readShort(data, pos);
                    pos += 2;
                    frame.boxesA[j][1] = readShort(data, pos);
                    pos += 2;
                }
            }
            for (int i = 0; i < bank.frameCount; i++) {
                frame = bank.frames[i];
                for (int j = 0; j < frame.boxCount; j++) {
                    frame.boxesB[j] = new int[3];
                    frame.boxesB[j][0] = readShort(data, pos);
                    pos += 2;
                    frame.boxesB[j][1] = readShort(data, pos);
                    pos += 2;
                }
            }
            for (int i = 0; i < bank.frameCount; i++) {
                frame = bank.frames[i];
                for (int j = 0; j < frame.boxCount; j++) {
                    frame.boxesC[j] = new int[3];
                    frame.boxesC[j][0] = readShort(data, pos);
                    pos += 2;
                    frame.boxesC[j][1] = readShort(data, pos);
                    pos += 2;
                }
            }
            
            // Without a positive palette id, the images are decoded as stored.
            if (paletteId > 0) {
                paletteData = PetsApp.readResource(paletteId);
            }
            
            for (int i = 0; i < bank.frameCount; i++) {
                int j;
                // frames sharing an image offset reuse the earlier image
                for (j = 0; j < i && bank.frames[j].imageOffset != bank.frames[i].imageOffset; j++);
                // If the earlier frame was skipped by the layer mask, its null image is copied
                // too.
                if (j < i) {
                    bank.frames[i].image = bank.frames[j].image;
                } else {
                    frame = bank.frames[i];
                    // A frame marked 0 is decoded; otherwise its bits must overlap the requested
                    // mask, so a request of 0x3 skips a frame marked 0x4 and leaves its image
                    // null.
                    if (bank.frames[i].layerMask == 0 || (layerMask & bank.frames[i].layerMask) != 0) {
                        if (paletteData == null) {
                            try {
                                // The image offset is absolute within the resource, and the
                                // record's size gives the byte length.
                                frame.image = Image.createImage(data, frame.imageOffset, frameSizes[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                frame.image = null;
                            }
                        } else {
                            frame.image = buildImage(frameSizes[i], frame.imageOffset, data, paletteData);
                        }
                    }
                }
            }
        }
        
        return bank;
    }
  
  
  
  public SpriteBank(){
    
  }
  
   /**
    * Works on a copy of the encoded image, so the resource bytes are left unchanged. Returns null
    * on missing input, a zero length or any exception while patching or decoding.
    */
   private static final Image buildImage(int length, int offset, byte[] rawData, byte[] paletteData) {
        Image img = null;
        byte[] imageData = null;
        int pos = 0;
        
        if (rawData != null && paletteData != null && length > 0) {
            try {
                imageData = new byte[length];
                System.arraycopy(rawData, offset, imageData, 0, length);
                // Starts after the 8-byte PNG signature and walks chunks made of a 4-byte
                // big-endian length, a 4-byte type, the data and a 4-byte check value.
                pos = 8;
                
                while (pos < imageData.length) {
                    int size = (imageData[pos] & 255) << 24 | (imageData[pos + 1] & 255) << 16 | (imageData[pos + 2] & 255) << 8 | imageData[pos + 3] & 255;
                    int type = (imageData[pos + 4] & 255) << 24 | (imageData[pos + 5] & 255) << 16 | (imageData[pos + 6] & 255) << 8 | imageData[pos + 7] & 255;
                    pos += 8;
                    // PNG "PLTE" chunk: replace the palette entries and the chunk's trailing four bytes
                    if (type == 1347179589) {
                        int usedColors = 0;
                        // The palette resource is read in 4-byte steps, copying the first three
                        // bytes of each step, and its final four bytes are held back; for example,
                        // 12 palette bytes give two colours before the loop stops.
                        for (int i = 0; usedColors < size && i < paletteData.length - 4; usedColors += 3) {
                            imageData[pos + usedColors] = paletteData[i];
                            imageData[pos + usedColors + 1] = paletteData[i + 1];
                            imageData[pos + usedColors + 2] = paletteData[i + 2];
                            i += 4;
                        }
                        imageData[pos + size] = paletteData[paletteData.length - 4];
                        imageData[pos + size + 1] = paletteData[paletteData.length - 3];
                        imageData[pos + size + 2] = paletteData[paletteData.length - 2];
                        imageData[pos + size + 3] = paletteData[paletteData.length - 1];
                    }
                    // Skips the chunk data and its 4-byte check value to reach the next chunk
                    // header.
                    pos += size + 4;
                }
                img = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception e) {
                img = null;
            }
        }
        return img;
    }
 
 
    /**
     * Matches by identity, so a bank not in the cache is ignored; the bank is removed once its
     * count reaches zero.
     */
    public static final void release(SpriteBank sb) {
	SpriteBank cached =null;
       for (int i = 0; i < cache.size(); i++) {
            cached = (SpriteBank)(cache.elementAt(i));
            if(cached == sb) {
	            sb.refCount--;
	            if (sb.refCount == 0) {
	                cache.removeElementAt(i);
	            }
	            return;
            }
        }
    }
    
    /**
     * Only the resource and palette ids identify a bank, so a later request with a different layer
     * mask gets the bank decoded under the first mask.
     */
    public static final SpriteBank acquire(int id, int paletteId, boolean reload, short layerMask) {
        SpriteBank found = null;
        SpriteBank cached = null;
        if (cache != null) {
            for (int i = 0; i < cache.size(); i++) {
                cached = (SpriteBank) cache.elementAt(i);
                if (id == cached.key && paletteId == cached.variant) {
                    found = cached;
                    found.refCount++;
                    return found;
                }
            }
        }
        found = loadBank(id, paletteId, layerMask);
        // loadBank returns a bank even when the resource is missing, so an empty bank is cached
        // and counted like any other.
        if (found != null) {
            cache.addElement(found);
            found.key = id;
            found.variant = paletteId;
            found.refCount++;
        }

        return found;
    }
    
    /**
     * Little-endian: bytes 0x10, 0x00, 0x00, 0x00 give 16.
     */
    private static final int readInt(byte[] data, int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }
    
    /**
     * The result is signed, so bytes 0xFF, 0xFF read as -1 rather than 65535.
     */
    private static final short readShort(byte[] data, int offset) {
        return (short) ((short) (data[offset] & 255) | (short) ((data[offset + 1] & 255) << 8));
    }
    
    
    
    
    
    /**
     * Set by loadBank; stays 0, with frames left null, when the resource could not be read.
     */
    public int frameCount;
    public SpriteFrame[] frames;
    private int key;
    /**
     * Number of acquire calls not yet matched by a release.
     */
    private int refCount;
    
    /**
     * One cache shared by all callers of acquire and release.
     */
    private static Vector cache = new Vector();
    private int variant;
    
    
}
