/*
 * Loads a tile map from a binary resource and a strip image, then draws a scrolled window of
 * 16-pixel tiles. loadTiles must succeed first, because it sets the map size, the three per-cell
 * layers and the tile images that drawTiles and the getters read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
extends Actor {

    public Image[] tileImages;
    public byte[] tileIndexes;
    public byte[] tileFlips;
    public byte[] tileRaw;
    public int columns;
    public int rows;

    private int imageId;
    private int mapId;

    public TileMap(int mapId, int imageId) {
        this.imageId = imageId;
        this.mapId = mapId;
    }

    /**
     * Reads the little-endian header, size and layers from resource "/" plus the low 12 bits of
     * mapId. Any exception makes it return false.
     */
    public final boolean loadTiles(int flags) {
        int mapId = this.mapId;
        int imageId = this.imageId;
        boolean success = false;
        InputStream is = getClass().getResourceAsStream("/" + (mapId & 0xfff));
        DataInputStream in = new DataInputStream(is);

        int n = 0;
        try {
            in.skip(4);

            // header fields, not used here
            n  =  in.read();
            n |= (in.read() << 8);

            n  =  in.read();
            n |= (in.read() << 8);
            n |= (in.read() << 16);
            n |= (in.read() << 24);

            in.skip(2);

            n  =  in.read();
            n |= (in.read() << 8);
            n |= (in.read() << 16);
            n |= (in.read() << 24);

            in.skip(8);

            // zero-terminated text, padded to a multiple of 4 bytes
            n = 0;
            do {
                n++;
            } while (in.read() != 0);
            // n counts the terminator, so "ab" plus zero gives n 3 and skips one pad byte, and
            // "abc" plus zero skips none.
            in.skip((n + 3 & ~3) - n);

            in.skip(2);

            n  =  in.read();
            n |= (in.read() << 8);

            // columns
            n  =  in.read() & 0xff;
            n |= (in.read() & 0xff) << 8;
            columns = n;

            // rows
            n  =  in.read() & 0xff;
            n |= (in.read() & 0xff) << 8;
            rows = n;

            in.skip(12);

            // tile indexes
            n = (columns * rows + 3 & ~3) - (columns * rows);
            tileIndexes = new byte[columns * rows];
            in.readFully(tileIndexes);
            in.skip(n);

            // tile flips
            tileFlips = new byte[columns * rows];
            in.readFully(tileFlips);
            in.skip(n);

            // tile raw
            tileRaw = new byte[columns * rows];
            in.readFully(tileRaw);
            in.skip(n);

            in.close();

            // image
            Image image = Image.createImage("/" + (imageId & 0xfff));

            if (image != null) {
                // 16 pixels per tile, shifted left 12 bits into the actor's scaled units.
                width = columns << 4 << 12;
                height = rows << 4 << 12;
                updateBounds();

                // The image is a single row of 16-pixel tiles, cut into width / 16 separate
                // images.
                tileImages = new Image[n = image.getWidth() >> 4];

                while (--n >= 0)
                    tileImages[n] = Image.createImage(image, n << 4, 0, 1 << 4, 1 << 4, 0);
            }

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * xTiles and yTiles are map pixel offsets: xTiles 37 gives xOffset 5 and column 2, drawn at x
     * - 5. The window must stay inside the map, since indexes are unchecked. The caller's clip is
     * restored afterward.
     */
    public final void drawTiles(Graphics graphics, int x, int y,
        int w, int h, int xTiles, int yTiles)
    {
        int bottom   = y + h;
        int right    = x + w;
        int xOffset  = xTiles & 0xf;
        int yOffset  = yTiles & 0xf;
        int tileRow  = yTiles - yOffset >> 4;
        int rowIndex = tileRow * columns;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        int prevIndex = -1;
        Image image = null;

        graphics.setClip(x, y, w, h);

        for (int yi = y - yOffset; yi < bottom; yi += 1 << 4) {
            int tileColumn = xTiles - xOffset >> 4;

            for (int xi = x - xOffset; xi < right; xi += 1 << 4) {
                // Stored indexes are 1-based: 1 maps to image 0, and 0 wraps to 255.
                final int index = tileIndexes[rowIndex + tileColumn] - 1 & 0xff;

                if (index != prevIndex) {
                    image     = tileImages[index];
                    prevIndex = index;
                }

                // 0x14 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(image, xi, yi, 0x14);
                tileColumn++;
            }

            rowIndex += columns;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final void update() {
    }

    public final int getTile(int x, int y) {
        return tileRaw != null ? tileRaw[y * columns + x] & 0xff : 0;
    }

    /**
     * For 0 <= x < columns this gives x * 16 + 8, the cell's pixel centre, so column 3 gives 56.
     */
    public final int getTileX(int x, int y) {
        return (y * columns + x) % columns << 4 | 1 << 3;
    }

    public final int getTileY(int x, int y) {
        return (y * columns + x) / columns << 4 | 1 << 3;
    }
}
