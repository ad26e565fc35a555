/*
 * Loads multi-frame sprite sheets from a packed little-endian resource and keeps them in a shared,
 * reference-counted cache. Callers go through acquire, which returns a cached sheet for the same
 * resource and palette id or calls load to parse the frame records, their part and list sections
 * and their embedded PNG images, then stores the result. When a palette id is given, decodeImage
 * rewrites each image's PLTE chunk from that palette before creating it. Each acquire must be
 * paired with a release so that the cache entry can be dropped once the last user lets go.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Shared by every sheet; acquire matches entries on cacheKey and subKey, while release matches
     * on identity.
     */
    private static Vector cache;
    /**
     * Number of acquires not yet released; reaching zero removes the sheet from the cache.
     */
    private int refCount;
    private int cacheKey;
    private int subKey;
    /**
     * Stays null, with frameCount zero, when the resource could not be loaded; such an empty sheet
     * is still cached by acquire.
     */
    public Frame[] frames;
    public int frameCount;
    
    /**
     * Parses the resource in a fixed order: one record per frame, then each frame's parts, then
     * three list sections each stored for all frames in turn, and finally the images. A missing
     * resource yields an empty sheet rather than null.
     */
    private static final SpriteSheet load(final int resourceId, final int paletteId, final short mask) {
        final SpriteSheet spriteSheet = new SpriteSheet();
        byte[] palette = null;
        int count = 0;
        byte[] data;
        if ((data = PetsApp.loadResource(resourceId)) != null) {
            // the frame count follows a 12-byte header
            int pos = 12;
            count = toInt(data, pos);
            spriteSheet.frameCount = count;
            pos += 4;
            spriteSheet.frames = new Frame[count];
            final int[] imageSizes = new int[count];
            // Each frame record is 52 bytes: the image size, six shorts, pairCount, dataOffset,
            // partCount and extraCount, with the skipped bytes in between.
            for (int i = 0; i < count; ++i) {
                imageSizes[i] = toInt(data, pos);
                pos += 4;
                final Frame frame;
                (frame = new Frame()).x = toShort(data, pos);
                pos += 2;
                frame.y = toShort(data, pos);
                pos += 2;
                frame.w = toShort(data, pos);
                pos += 2;
                frame.h = toShort(data, pos);
                pos += 2;
                frame.srcX = toShort(data, pos);
                pos += 2;
                frame.flags = toShort(data, pos);
                pos += 2;
                pos += 2;
                frame.pairCount = toShort(data, pos);
                pos += 2;
                pos += 4;
                frame.dataOffset = toInt(data, pos);
                pos += 4;
                pos += 4;
                frame.partCount = toInt(data, pos);
                pos += 4;
                frame.extraCount = toInt(data, pos);
                pos += 4;
                pos += 12;
                // The arrays are sized here so the later passes can fill them, because part and
                // list data come after all frame records rather than after each one.
                frame.keyA = new int[frame.partCount];
                frame.keyB = new int[frame.partCount];
                frame.partInfo = new int[frame.partCount][];
                frame.pairsA = new int[frame.partCount][];
                frame.pairsB = new int[frame.partCount][];
                frame.listA = new int[frame.extraCount][];
                frame.listB = new int[frame.extraCount][];
                frame.listC = new int[frame.extraCount][];
                spriteSheet.frames[i] = frame;
            }
            // Each part takes 12 + 4 * pairCount bytes; with pairCount 2 that is 20 bytes: two
            // ints, two shorts and two short pairs.
            for (int j = 0; j < count; ++j) {
                final Frame frame = spriteSheet.frames[j];
                for (int k = 0; k < frame.partCount; ++k) {
                    frame.keyA[k] = toInt(data, pos);
                    pos += 4;
                    frame.keyB[k] = toInt(data, pos);
                    pos += 4;
                    // Only slots 0 and 1 are read; slot 2 stays 0.
                    frame.partInfo[k] = new int[3];
                    frame.partInfo[k][0] = toShort(data, pos);
                    pos += 2;
                    frame.partInfo[k][1] = toShort(data, pos);
                    pos += 2;
                    frame.pairsA[k] = new int[frame.pairCount];
                    frame.pairsB[k] = new int[frame.pairCount];
                    for (int l = 0; l < frame.pairCount; ++l) {
                        frame.pairsA[k][l] = toShort(data, pos);
                        pos += 2;
                        frame.pairsB[k][l] = toShort(data, pos);
                        pos += 2;
                    }
                }
            }
            // The three list sections follow one another, each covering all frames, so these loops
            // must run in this order; each entry takes 4 bytes and its slot 2 stays 0.
            for (int i = 0; i < count; ++i) {
                final Frame frame = spriteSheet.frames[i];
                for (int k = 0; k < frame.extraCount; ++k) {
                    frame.listA[k] = new int[3];
                    frame.listA[k][0] = toShort(data, pos);
                    pos += 2;
                    frame.listA[k][1] = toShort(data, pos);
                    pos += 2;
                }
            }
            for (int i = 0; i < count; ++i) {
                final Frame frame = spriteSheet.frames[i];
                for (int k = 0; k < frame.extraCount; ++k) {
                    frame.listB[k] = new int[3];
                    frame.listB[k][0] = toShort(data, pos);
                    pos += 2;
                    frame.listB[k][1] = toShort(data, pos);
                    pos += 2;
                }
            }
            for (int i = 0; i < count; ++i) {
                final Frame frame = spriteSheet.frames[i];
                for (int k = 0; k < frame.extraCount; ++k) {
                    frame.listC[k] = new int[3];
                    frame.listC[k][0] = toShort(data, pos);
                    pos += 2;
                    frame.listC[k][1] = toShort(data, pos);
                    pos += 2;
                }
            }
            // A palette id of zero or below keeps the images' own colours.
            if (paletteId > 0) {
                palette = PetsApp.loadResource(paletteId);
            }
            for (int i = 0; i < count; ++i) {
                // frames sharing the same image data reuse the first decoded image
                int match = 0;
                // If the first frame with this offset was skipped by the mask, later frames
                // sharing the offset get its null image too.
                while (match < i && spriteSheet.frames[match].dataOffset != spriteSheet.frames[i].dataOffset) {
                    ++match;
                }
                if (match < i) {
                    spriteSheet.frames[i].image = spriteSheet.frames[match].image;
                }
                else {
                    final Frame frame = spriteSheet.frames[i];
                    // A frame with flags 0 is always decoded; otherwise it needs a bit in common
                    // with mask, so flags 0x6 loads with mask 0x2 but is left with a null image
                    // under mask 0x1.
                    if (spriteSheet.frames[i].flags != 0 && (mask & spriteSheet.frames[i].flags) == 0x0) {
                        continue;
                    }
                    if (palette == null) {
                        try {
                            // dataOffset is absolute within the resource bytes, and imageSizes[i]
                            // gives the length of the embedded PNG.
                            frame.image = Image.createImage(new ByteArrayInputStream(data, frame.dataOffset, imageSizes[i]));
                            continue;
                        }
                        catch (Exception ex) {
                            new StringBuffer().append("1: ").append(ex).toString();
                            ex.printStackTrace();
                            // A frame whose image fails to decode keeps a null image, and the rest
                            // of the sheet still loads.
                            frame.image = null;
                            continue;
                        }
                    }
                    frame.image = decodeImage(imageSizes[i], frame.dataOffset, data, palette);
                }
            }
        }
        return spriteSheet;
    }
    
    /**
     * Works on a copy, so the resource bytes that later frames decode from stay unchanged; any
     * exception, including reading past the end of the buffer, yields null.
     */
    private static final Image decodeImage(final int length, final int offset, final byte[] data, final byte[] palette) {
        Object createImage = null;
        byte[] buffer = null;
        int pos = 0;
        if (data != null && palette != null && length > 0) {
            try {
                buffer = new byte[length];
                System.arraycopy(data, offset, buffer, 0, length);
                // skip the PNG signature
                pos += 8;
                while (pos < buffer.length) {
                    // Chunk lengths and types are big-endian, unlike the little-endian sheet
                    // fields read by toInt.
                    final int chunkLength = (0xFF & buffer[pos]) << 24 | (0xFF & buffer[pos + 1]) << 16 | (0xFF & buffer[pos + 2]) << 8 | (0xFF & buffer[pos + 3]);
                    final int chunkType = (0xFF & buffer[pos + 4]) << 24 | (0xFF & buffer[pos + 5]) << 16 | (0xFF & buffer[pos + 6]) << 8 | (0xFF & buffer[pos + 7]);
                    pos += 8;
                    // PLTE chunk: replace the colours and the CRC with those from the palette data
                    if (chunkType == 1347179589) {
                        int dst = 0;
                        int src = 0;
                        // Palette entries are 4 bytes apart and only their first three bytes are
                        // copied; with chunkLength 6 and a 12-byte palette, the entries at 0 and 4
                        // fill bytes 0 to 5, and bytes 8 to 11 become the CRC.
                        while (dst < chunkLength && src < palette.length - 4) {
                            buffer[pos + dst] = palette[src];
                            buffer[pos + dst + 1] = palette[src + 1];
                            buffer[pos + dst + 2] = palette[src + 2];
                            src += 4;
                            dst += 3;
                        }
                        // The palette's last four bytes overwrite the CRC that follows the chunk
                        // data.
                        buffer[pos + chunkLength] = palette[palette.length - 4];
                        buffer[pos + chunkLength + 1] = palette[palette.length - 3];
                        buffer[pos + chunkLength + 2] = palette[palette.length - 2];
                        buffer[pos + chunkLength + 3] = palette[palette.length - 1];
                    }
                    // Skips the chunk data plus its 4-byte CRC to reach the next chunk header.
                    pos += chunkLength + 4;
                }
                final ByteArrayInputStream byteArrayInputStream;
                createImage = Image.createImage(byteArrayInputStream = new ByteArrayInputStream(buffer, 0, buffer.length));
                return (Image)createImage;
            }
            catch (Exception ex) {
                new StringBuffer().append("2: ").append(ex).toString();
                createImage = null;
            }
        }
        return (Image)createImage;
    }
    
    /**
     * The passed sheet itself is looked up, so a sheet of the same id under another palette id is
     * left alone. It leaves the cache when its count reaches zero, so each acquire needs exactly
     * one release.
     */
    public static final void release(final SpriteSheet spriteSheet) {
        SpriteSheet entry = null;
        for (int i = 0; i < SpriteSheet.cache.size(); ++i) {
            if ((entry = (SpriteSheet)SpriteSheet.cache.elementAt(i)) == spriteSheet) {
                spriteSheet.refCount--;
                if (spriteSheet.refCount == 0) {
                    SpriteSheet.cache.removeElementAt(i);
                }
                return;
            }
        }
    }
    
    /**
     * Looks up by id and palette id only, so mask matters only for the first load, and later hits
     * return the sheet decoded under that first mask. Every call, hit or miss, adds one reference.
     */
    public static final SpriteSheet acquire(final int id, final int paletteId, final boolean flag, final short mask) {
        SpriteSheet spriteSheet = null;
        if (SpriteSheet.cache != null) {
            for (int i = 0; i < SpriteSheet.cache.size(); ++i) {
                spriteSheet = (SpriteSheet)SpriteSheet.cache.elementAt(i);
                if (id == spriteSheet.cacheKey && paletteId == spriteSheet.subKey) {
                    ++spriteSheet.refCount;
                    return spriteSheet;
                }
            }
        }
        if ((spriteSheet = load(id, paletteId, mask)) != null) {
            SpriteSheet.cache.addElement(spriteSheet);
            spriteSheet.cacheKey = id;
            spriteSheet.subKey = paletteId;
            ++spriteSheet.refCount;
        }
        return spriteSheet;
    }
    
    /**
     * Little-endian: the bytes 01 02 00 00 give 0x0201, which is 513.
     */
    private static final int toInt(final byte[] array, final int n) {
        return (0xFF & array[n]) | (0xFF & array[n + 1]) << 8 | (0xFF & array[n + 2]) << 16 | (0xFF & array[n + 3]) << 24;
    }
    
    /**
     * Little-endian, with the sign carried by the short cast: the bytes FF FF give -1.
     */
    private static final short toShort(final byte[] array, final int n) {
        return (short)(((short)(0xFF & array[n])) | ((short)(0xFF & array[n + 1])) << 8);
    }
    
    static {
        // Created once when the class loads, so release and the add in acquire can use the cache
        // directly.
        SpriteSheet.cache = new Vector();
    }
}
