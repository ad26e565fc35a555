/*
 * Abstract MIDlet base that runs a game on its own thread over a stack of LayoutGroup scenes. It
 * also supplies 12-bit fixed-point math, zero-terminated byte-string helpers and resource loading
 * by numeric id. startApp builds the canvas, reads the screen properties, paints once, calls
 * onStart and starts run. run calls initGame and then loops update, paint and flushGraphics until
 * finished is set. keyPressed and keyReleased turn key codes into the keysHeld and keysNew
 * bitmasks that update hands to the top scene. Scene changes are queued in pendingScenes and
 * removedScenes, and update applies at most one change per call.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Game extends MIDlet implements Runnable, GameTables {

    public static int min(int first, int second) {
        return first < second ? first : second;
    }

    /**
     * Negation overflows for Integer.MIN_VALUE, so that input comes back unchanged and still
     * negative.
     */
    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Fixed-point values carry 12 fractional bits
    public static final int mulFixed(int a, int b) {
        // The product is formed as a long so it cannot overflow before the shift; 1.5 (6144) times
        // 2.0 (8192) is 50331648, and shifting right by 12 gives 12288, which is 3.0.
        long result = (long) a * (long) b;
        return (int) (result >> 12);
    }

    public static final int divFixed(int a, int b) {
        // Scaling the dividend first keeps 12 fractional bits in the quotient; 3.0 (12288) shifted
        // gives 50331648, and dividing by 2.0 (8192) gives 6144, which is 1.5. A zero divisor
        // throws ArithmeticException.
        long scaled = (long) a << 12;
        return (int) (scaled / (long) b);
    }

    /**
     * Returns floor(sqrt(value << 12)), which is the square root of a 12-bit fixed-point value in
     * the same format; 4.0 (16384) gives sqrt(67108864) = 8192, which is 2.0.
     */
    public static int isqrt(int value) {
        int r = 0;
        int remainder = 0;
        int bits = value;
        // The do-while runs 22 times, taking 44 input bits; the last 6 passes shift in zero pairs,
        // and these supply the 12 extra bits.
        int count = 21;

        // Bitwise square root, two input bits per step, compared as unsigned values
        do {
            remainder = remainder << 2 | bits >> 30 & 3;
            int trial = ((r <<= 1) << 1) + 1;

            // Each step compares the running remainder with 4r+1 and sets the next result bit when
            // the remainder is at least as large.
            if ((remainder & 0xffffffffL) >= (trial & 0xffffffffL)) {
                remainder -= trial;
                r++;
            }

            bits <<= 2;
        } while (count-- != 0);

        return r;
    }

    /**
     * Scales vector to unit length into result and returns the length, not its square, both in
     * 12-bit fixed point. Each square is shifted right by 12 as it is formed, so the sum stays in
     * the same format.
     */
    public static int normalize(int[] result, int[] vector) {
        int xSquared = (int) ((long) vector[0] * (long) vector[0] >> 12);
        int xySquared = xSquared + (int) ((long) vector[1] * (long) vector[1] >> 12);
        int lengthSquared = xySquared + (int) ((long) vector[2] * (long) vector[2] >> 12);

        // A zero vector and a vector whose squared length is exactly 1.0 return early without
        // writing result, so result keeps its old contents unless it is the same array as vector.
        // For these two cases the squared length equals the length.
        if (lengthSquared == 0 || lengthSquared == 4096) {
            return lengthSquared;
        }

        lengthSquared = isqrt(lengthSquared);
        
        // For (3.0, 4.0, 0) the squared length is 102400 (25.0), and isqrt turns it into 20480
        // (5.0). The inverse is 16777216 / 20480 = 819, so the components become 12288*819>>12 =
        // 2457 (about 0.6) and 16384*819>>12 = 3276 (about 0.8).
        int inverseLength = divFixed(4096, lengthSquared);
        result[0] = (int) ((long) vector[0] * (long) inverseLength >> 12);
        result[1] = (int) ((long) vector[1] * (long) inverseLength >> 12);
        result[2] = (int) ((long) vector[2] * (long) inverseLength >> 12);
        return lengthSquared;
    }

    private Random random = new Random();
    public boolean started;
    public boolean finished;
    /**
     * The scene stack; the last item is the current scene, which receives keys, ticks and idle
     * calls.
     */
    public Stack scenes = new Stack();
    /**
     * Scene still being loaded step by step in update; while it is set, no further pending scene
     * is pushed.
     */
    public LayoutGroup loadingScene;
    /**
     * Loading progress passed to and returned by loadChildren; 100 or more completes the load, and
     * a negative value aborts it.
     */
    public int loadProgress;
    /**
     * -1 means no operation is pending; any other value makes the next update call processPending
     * once and then reset this field to -1.
     */
    public int pendingOp = -1;
    /**
     * Queue of scenes waiting to be pushed, taken from items[0] first.
     */
    public Stack pendingScenes = new Stack();
    /**
     * Scenes waiting to be disposed; each update call takes one from items[0], and discardScene
     * and clearScenes add a scene only if it is not already present.
     */
    public Stack removedScenes = new Stack();
    /**
     * Bits for the keys currently down: digits 0 to 9 use 0x1 to 0x200, * uses 0x400, # uses
     * 0x800, and game actions and three special key codes use 0x1000 to 0x80000.
     */
    public int keysHeld;
    /**
     * Same bit layout as keysHeld, but it holds presses not yet handled by a scene; update clears
     * it unless more keys arrive during the scene's input handling.
     */
    public int keysNew;
    /**
     * Makes the next paint draw every stacked scene bottom to top instead of only the top; paint
     * resets it afterwards.
     */
    public boolean repaintAll = true;
    /**
     * Makes the next paint call do nothing and reset the flag, so one frame is skipped after each
     * change to the stack.
     */
    public boolean skipPaint;
    public Animations animations;
    public byte[][] stringTable;
    /**
     * Byte sizes of resources, indexed by id & 4095; readResource returns null while this table is
     * unset.
     */
    public int[] resourceSizes;
    /**
     * While set, run neither updates nor paints.
     */
    public boolean paused;
    public SoundPlayer sound;
    // Multi-tap text entry: the characters of keys 0 to 9 and # (PetsApp.setInputMode).
    public byte[][] keyLetters = new byte[11][];
    public int screenWidth;
    public int screenHeight;
    public boolean showFps;
    public boolean showMemory;
    public boolean ready = true;

    public static int nextRandom() {
        // Works only after startApp has set instance; before that, the call throws
        // NullPointerException.
        return ((Game) instance).random.nextInt();
    }

    private GameView canvas = null;
    private Thread gameThread = null;
    public int frameTime = 0;
    private long lastFrameTime = 0L;
    public boolean debugLog = false;
    public boolean drawingSprite = false;
    public long lastFrameMillis;

    /**
     * Set in startApp and cleared when run ends, so the static helpers that read it depend on the
     * app being live.
     */
    public static PetsApp instance;

    public static Graphics graphics;

    public static Game getInstance() {
        return instance;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public final LayoutGroup getCurrentScene() {
        // Returns null while the stack is empty.
        return scenes.size <= 0 ? null : (LayoutGroup) scenes.peek();
    }

    public final void queueScene(LayoutGroup scene) {
        // Only queues the scene; update pushes it on a later call once no removal is waiting and
        // no scene is loading.
        pendingScenes.push(scene);
    }

    /**
     * Marks a scene for disposal; it stays on the stack until update reaches it.
     */
    public final void discardScene(LayoutGroup scene) {
        if (removedScenes.indexOf(scene) == -1) {
            removedScenes.push(scene);
        }

        // Dropping unhandled presses keeps them from reaching whichever scene is on top after the
        // removal.
        keysNew = 0;
    }

    /**
     * Every stacked scene, top first, and then every pending scene is queued for removal. The
     * stack itself is emptied later, one scene per update call, and update stops the app once the
     * stack and all queues are empty.
     */
    public final void clearScenes() {
        for (int i = scenes.size - 1; i >= 0; i--) {
            Object scene;
            if (removedScenes.indexOf(scene = scenes.items[i]) == -1) {
                removedScenes.push(scene);
            }
        }

        for (int i = pendingScenes.size - 1; i >= 0; i--) {
            Object scene;
            if (removedScenes.indexOf(scene = pendingScenes.items[i]) == -1) {
                removedScenes.push(scene);
            }
        }

        pendingScenes.clear();
        // Clearing the loading scene stops update from running further load steps on a scene that
        // is about to be disposed.
        loadingScene = null;
    }

    public static Image loadImage(int id) {
        // Only the low 12 bits of the id form the resource name, so id 0x1005 loads "/5".
        String path = ("/" + (id & 4095));
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            // Any failure to create the image makes the method return null.
            ;
        }

        return image;
    }

    /**
     * The resource starts with a 4-byte little-endian count, followed by count+1 zero-terminated
     * strings. Each table entry keeps its terminator. For example, bytes 02 00 00 00 followed by
     * "ab\0c\0\0" give the three entries "ab\0", "c\0" and "\0". A negative id or a resource
     * shorter than 4 bytes leaves the table unchanged.
     */
    public final void loadStrings(int id) {
        int count;
        if (id < 0) {
            return;
        }

        byte[] data = readResource(id);
        if (data == null || data.length < 4) {
            return;
        }
        
        count = data[0] & 255 | (data[1] & 255) << 8 | (data[2] & 255) << 16 | (data[3] & 255) << 24;

        stringTable = new byte[count + 1][];

        int offset = 4;

        for (int index = 0; index <= count; index++) {
            int start = offset;
            int end = offset;

            int length;
            while (end < data.length && data[end] != 0) {
                end++;
            }

            int k;
            // The length includes the zero byte, so each entry is itself a valid zero-terminated
            // string.
            byte[] entry = stringTable[index] = new byte[length = end - start + 1];

            for (k = 0; k < length; k++) {
                entry[k] = data[start + k];
            }

            // Moving past the terminator puts the next string's first byte at the new offset.
            offset = start += length;
        }
    }

    public static byte[] getString(int index) {
        // Returns a fresh copy, so callers may change it without touching the table; an index
        // outside the table gives null.
        return index >= 0 && index < instance.stringTable.length ? copyString(instance.stringTable[index]) : null;
    }

    public static byte[] getVersion() {
        // The bytes carry no zero terminator, unlike the strings made by the other helpers here.
        String version = instance.getAppProperty("MIDlet-Version");
        return version != null ? version.getBytes() : null;
    }

    public static byte[] newBytes(int size) {
        return new byte[size];
    }

    /**
     * Counts the bytes before the first zero; null gives 0, and a non-null array must contain a
     * zero.
     */
    public static int stringLength(byte[] str) {
        int len = 0;
        if (str != null) {
            for (; str[len] != 0; len++);
        }
        return len;
    }

    /**
     * Builds a zero-terminated decimal string. For a negative value, div runs through -1, -10,
     * -100 on the negated value, so the count also includes the sign. For -42, the digit count
     * reaches 3, giving "-42\0"; 305 gives "305\0"; 0 gives "0\0".
     */
    public static byte[] intToString(int value) {
        byte[] buf = null;
        int i = value;
        int digits = 0;
        int div = 1;

        if (i < 0) {
            digits++;
            div = -1;
        }

        if (div < 0) i = -i;

        while (i / div != 0) {
            div *= 10;
            digits++;
        }

        int start = 0;
        if (digits == 0) {
            buf = newBytes(2);
            buf[0] = '0';
            buf[1] = 0;
        } else {
            buf = newBytes(digits + 1);
            // With a sign, digits are written from the end back to index 1, leaving index 0 for
            // '-'.
            if (value < 0) {
                buf[0] = '-';
                start = 1;
                value = -value;
            }
            int pos = digits;
            while (--pos >= start) {
                // value - (value / 10) * 10 is the last decimal digit of the now non-negative
                // value.
                buf[pos] = (byte)('0' + (value - ((value / 10) * 10)));
                value /= 10;
            }
            buf[digits] = 0;
        }
        return buf;
    }

    /**
     * The copy stops at the first zero, so any bytes after the terminator in src are not carried
     * over.
     */
    public static byte[] copyString(byte[] src) {
        byte[] dst = null;
        int len = 0;
        while (src[len] != 0) len++;
        len++;
        dst = newBytes(len);
        int i = 0;
        while (src[i] != 0) {
            dst[i] = src[i];
            i++;
        }
        dst[i] = 0;
        return dst;
    }

    /**
     * Replaces %1 to %9 in a zero-terminated format with the matching zero-terminated args. One
     * pass sizes the output and a second fills it. A % followed by a number outside argCount is
     * copied literally. For example, "Hi %1!" with args {"Bo"} and argCount 1 gives "Hi Bo!". A
     * null format returns null.
     */
    public static byte[] formatString(byte[] fmt, byte[][] args, int argCount) {
        byte[] out = null;
        int outLen = 0;
        // Clamping to 0..9 keeps the placeholder index inside the single digits 1 to 9.
        if (argCount < 0) argCount = 0;
        if (argCount > 9) argCount = 9;
        if (fmt != null) {
            for (int i = 0; fmt[i] != 0; i++) {
                if (fmt[i] == '%' && fmt[i + 1] != 0) {
                    int idx = fmt[i + 1] - '1';
                    if (0 <= idx && idx < argCount) {
                        outLen += stringLength(args[idx]);
                        continue;
                    }
                }
                outLen++;
            }
            out = newBytes(outLen + 1);
            int j = 0;
            for (int i = 0; fmt[i] != 0; i++) {
                if (fmt[i] == '%' && fmt[i + 1] != 0) {
                    int idx = fmt[i + 1] - '1';
                    if (0 <= idx && idx < argCount) {
                        int len = stringLength(args[idx]);
                        for (int k = 0; k < len; k++) {
                            out[j] = args[idx][k];
                            j++;
                        }
                        // Skips the digit after %, so it is not copied as a literal character.
                        i++;
                        continue;
                    }
                }
                out[j] = fmt[i];
                j++;
            }
            out[j] = 0;
        }
        return out;
    }

    /**
     * Writes big-endian, most significant byte at pos; 0x01020304 becomes 01 02 03 04.
     */
    public static void writeInt(int value, byte[] buf, int pos) {
        pos += 4;
        for (int i = 0; i < 4; i++) {
            buf[--pos] = (byte)(value & 255);
            value >>= 8;
        }
    }

    /**
     * Reads the big-endian layout that writeInt produces.
     */
    public static int readInt(byte[] buf, int pos) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) | (buf[pos++] & 0xFF);
        }
        return val;
    }

    /**
     * Little-endian read; bytes 04 03 02 01 give 0x01020304, which is how loadStrings decodes its
     * count.
     */
    public static int readIntLE(byte[] buf, int pos) {
        int val = 0;
        pos += 4;
        for (int i = 0; i < 4; i++) {
            val = (val << 8) | (buf[--pos] & 0xFF);
        }
        return val;
    }

    /**
     * Little-endian unsigned 16-bit read in the range 0 to 65535; bytes 34 12 give 0x1234.
     */
    public static int readShort(byte[] buf, int pos) {
        int val = 0;
        pos += 2;
        for (int i = 0; i < 2; i++) {
            val = (val << 8) | (buf[--pos] & 0xFF);
        }
        return val;
    }

    public static byte[] readResource(int id) {
        int index = id & 4095;

        if (instance.resourceSizes == null) {
            return null;
        }

        String path = "/" + index;
        // The buffer length comes from resourceSizes rather than the stream, so the table must
        // list each resource's exact size.
        byte[] data = new byte[instance.resourceSizes[index]];

        try {
            InputStream stream = instance.getClass().getResourceAsStream(path);
            // A single read may return fewer bytes than requested
            int offset = 0;
            int count;
            while (offset < data.length && (count = stream.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
            stream.close();
        } catch (Exception e) {
            // If the resource cannot be opened or read, the array is still returned, holding zeros
            // beyond whatever was read.
            ;
        }

        return data;
    }

    public final void openUrl(String url) {
        if (url == null) {
            return;
        }

        try {
            platformRequest(url);
            // The app is closed only if platformRequest returns; if it throws, the exception is
            // dropped and the app keeps running.
            notifyDestroyed();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Paints and flushes at once, outside the game loop; startApp uses it to show a frame before
     * onStart.
     */
    public final void present() {
        paint(getGraphics());
        canvas.flushGraphics();
    }

    /**
     * run stops the app at once when this returns 0 or throws.
     */
    public abstract int initGame();

    /**
     * Called from update while pendingOp is not -1; update resets pendingOp afterwards.
     */
    public abstract void processPending();

    /**
     * Runs on the thread that called startApp, after the first paint and before the game thread
     * starts.
     */
    public abstract void onStart();

    /**
     * Only the first call builds the canvas and starts the thread; later calls, such as after
     * pauseApp, only clear paused.
     */
    public void startApp() {
        if (!started) {
            started = true;
            // The running subclass must be PetsApp, or this cast throws ClassCastException.
            instance = (PetsApp) this;
            canvas = new GameView();

            Display.getDisplay(this).setCurrent(canvas);

            sound = new SoundPlayer();
            graphics = canvas.getGraphics();

            String fullscreen;

            // A Fullscreen value of 1 turns full-screen mode on, any other number turns it off,
            // and a missing property defaults to on; a non-numeric value throws
            // NumberFormatException.
            if ((fullscreen = getAppProperty("Fullscreen")) != null) {
                canvas.setFullScreenMode(Integer.parseInt(fullscreen) == 1);
            } else {
                canvas.setFullScreenMode(true);
            }
            // Switching full-screen mode gives a GameCanvas a new off-screen buffer (MicroEmulator
            // does), so the Graphics taken above no longer reaches the screen: take it again.
            graphics = canvas.getGraphics();

            String heightProperty;

            // ScreenHeight and ScreenWidth override the canvas size; the overlays in run and the
            // clamping in paint use these values.
            if ((heightProperty = getAppProperty("ScreenHeight")) != null) {
                screenHeight = Integer.parseInt(heightProperty);
            } else {
                screenHeight = canvas.getHeight();
            }

            String widthProperty;
            if ((widthProperty = getAppProperty("ScreenWidth")) != null) {
                screenWidth = Integer.parseInt(widthProperty);
            } else {
                screenWidth = canvas.getWidth();
            }

            present();
            onStart();
            
            (gameThread = new Thread(this)).start();
        } else {
            resume();
        }
    }

    /**
     * Does nothing; run calls it just before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        ;
    }

    /**
     * Scenes get onPause top to bottom after suspend. Removals are then drained, since update
     * unloads only one scene per call, so this loop ends once removedScenes is empty. Like update,
     * it holds the app's lock, so a frame on the game thread never runs at the same time.
     */
    public synchronized void pauseApp() {
        // suspend sets paused first, so run stops its own update and paint while the scenes are
        // hidden and disposed here.
        suspend();

        int index = scenes.size;

        while (--index >= 0) {
            LayoutGroup currentScene;
            if ((currentScene = (LayoutGroup) scenes.items[index]) != null) {
                currentScene.onHide();
            }
        }
        
        while (removedScenes.size > 0) {
            update(0);
        }

        // Requests collection after the disposals so the freed scenes can be reclaimed while
        // paused.
        System.gc();
    }

    public void run() {
        long paintStart = 0L;

        // Set before initGame, so the first frameTime also includes the time initGame took.
        lastFrameTime = System.currentTimeMillis();

        try {
            if (initGame() == 0) {
                finished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finished = true;
        }

        while (!finished) {
            try {
                Thread.yield();

                // frameTime is the time in milliseconds between loop passes, and update and
                // sound.update advance by it.
                this.frameTime = (int)(System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();

                if (started && !paused) {
                    update(this.frameTime);
                    sound.update(this.frameTime);
                }

                if (showFps) {
                    paintStart = System.currentTimeMillis();
                }

                if (!paused) {
                    paint(graphics);
                    if (showFps) {
                        // Only paint time is measured, not flushGraphics; a 25 ms paint shows 1000
                        // / 25 = 40, and a 0 ms paint shows 0.
                        lastFrameMillis = System.currentTimeMillis() - paintStart;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 20, 20);
                        graphics.setColor(-1);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the free-memory text uses 24,
                        // TOP | RIGHT, so it ends at the right edge.
                        graphics.drawString(
                                Integer.toString(
                                        lastFrameMillis != 0L ? 1000 / (int) lastFrameMillis : 0), 0, 0, 20);
                    }
                    

                    if (showMemory) {
                        int x = screenWidth - 80;
                        int freeMemory = (int) Runtime.getRuntime().freeMemory();
                        graphics.setColor(0);
                        graphics.fillRect(x, 0, 80, 20);
                        graphics.setColor(-1);
                        graphics.drawString(Integer.toString(freeMemory), screenWidth, 0, 24);
                    }

                    canvas.flushGraphics();
                }
            } catch (Exception e) {
                System.out.println("exception on run");
                // An exception in one frame is printed and the loop goes on with the next frame.
                e.printStackTrace();
            }
        }

        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing instance afterwards makes later calls to the static helpers fail.
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Pauses the loop and lets the top scene react. If onSuspend throws, finished is set and the
     * game loop ends.
     */
    public void suspend() {
        paused = true;

        try {
            if (scenes.size > 0) {
                LayoutGroup scene = (LayoutGroup) scenes.peek();
                scene.onSuspend();
            }
        } catch (Exception e) {
            if (debugLog) {
                System.err.println("### app: " + e.toString() + " thrown from Game.onSuspend()");
            }

            finished = true;
        }
    }

    /**
     * Clears the flag only; no scene callback runs on resume.
     */
    public void resume() {
        paused = false;
    }

    /**
     * Sets the key's bit in both keysHeld and keysNew. For up, left, right, down and fire the bit
     * is chosen from the canvas game action (1, 2, 5, 6, 8), and codes -6, -7 and -8 get their own
     * bits. The press is forwarded to LayoutGroup.onKeyDown only when a scene is stacked, no scene
     * is pending and the top scene is not queued for removal.
     */
    public final boolean keyPressed(int key) {
        switch (key) {
        case '*':
            keysHeld |= 0x400;
            keysNew |= 0x400;
            break;
        case '#':
            keysHeld |= 0x800;
            keysNew |= 0x800;
            break;
        case '0':
            keysHeld |= 0x1;
            keysNew |= 0x1;
            break;
        case '1':
            keysHeld |= 0x2;
            keysNew |= 0x2;
            break;
        case '2':
            keysHeld |= 0x4;
            keysNew |= 0x4;
            break;
        case '3':
            keysHeld |= 0x8;
            keysNew |= 0x8;
            break;
        case '4':
            keysHeld |= 0x10;
            keysNew |= 0x10;
            break;
        case '5':
            keysHeld |= 0x20;
            keysNew |= 0x20;
            break;
        case '6':
            keysHeld |= 0x40;
            keysNew |= 0x40;
            break;
        case '7':
            keysHeld |= 0x80;
            keysNew |= 0x80;
            break;
        case '8':
            keysHeld |= 0x100;
            keysNew |= 0x100;
            break;
        case '9':
            keysHeld |= 0x200;
            keysNew |= 0x200;
            break;
        default:
            if (key == -6) {
                keysHeld |= 0x80000;
                keysNew |= 0x80000;
            } else if (key == -7) {
                keysHeld |= 0x40000;
                keysNew |= 0x40000;
            } else if (key == -8) {
                keysHeld |= 0x20000;
                keysNew |= 0x20000;
            } else {
                int gameAction;
                if ((gameAction = canvas.getGameAction(key)) != 0) {
                    switch (gameAction) {
                    case 1:
                        keysHeld |= 0x1000;
                        keysNew |= 0x1000;
                        break;
                    case 2:
                        keysHeld |= 0x4000;
                        keysNew |= 0x4000;
                        break;
                    case 5:
                        keysHeld |= 0x8000;
                        keysNew |= 0x8000;
                        break;
                    case 6:
                        keysHeld |= 0x2000;
                        keysNew |= 0x2000;
                        break;
                    case 8:
                        keysHeld |= 0x10000;
                        keysNew |= 0x10000;
                        break;
                    }
                }
            }
        }

        // Bits are recorded even when the press is not forwarded, so update can still deliver
        // keysNew later.
        if (scenes.size > 0 && pendingScenes.size == 0) {
            if (removedScenes.indexOfFrom(scenes.peek(), 0) == -1) {
                return LayoutGroup.onKeyDown();
            }

            return false;
        }

        return false;
    }

    /**
     * Clears only keysHeld; keysNew keeps the press until update consumes it. Codes 6 and 7 clear
     * the same bits as -6 and -7. Unlike keyPressed, forwarding to LayoutGroup.onKeyUp does not
     * wait for pending scenes to be empty.
     */
    public final boolean keyReleased(int key) {
        switch (key) {
        case '*':
            keysHeld &= ~0x400;
            break;
        case '#':
            keysHeld &= ~0x800;
            break;
        case '0':
            keysHeld &= ~0x1;
            break;
        case '1':
            keysHeld &= ~0x2;
            break;
        case '2':
            keysHeld &= ~0x4;
            break;
        case '3':
            keysHeld &= ~0x8;
            break;
        case '4':
            keysHeld &= ~0x10;
            break;
        case '5':
            keysHeld &= ~0x20;
            break;
        case '6':
            keysHeld &= ~0x40;
            break;
        case '7':
            keysHeld &= ~0x80;
            break;
        case '8':
            keysHeld &= ~0x100;
            break;
        case '9':
            keysHeld &= ~0x200;
            break;
        default:
            if (key != -6 && key != 6) {
                if (key != -7 && key != 7) {
                    if (key == -8) {
                        keysHeld &= ~0x20000;
                    } else {
                        int gameAction;
                        if ((gameAction = canvas.getGameAction(key)) != 0) {
                            switch (gameAction) {
                            case 1:
                                keysHeld &= ~0x1000;
                                break;
                            case 2:
                                keysHeld &= ~0x4000;
                                break;
                            case 5:
                                keysHeld &= ~0x8000;
                                break;
                            case 6:
                                keysHeld &= ~0x2000;
                                break;
                            case 8:
                                keysHeld &= ~0x10000;
                            }
                        }
                    }
                } else {
                    keysHeld &= ~0x40000;
                }
            } else {
                keysHeld &= ~0x80000;
            }
        }

        if (scenes.size > 0) {
            if (removedScenes.indexOfFrom(scenes.peek(), 0) == -1) {
                return LayoutGroup.onKeyUp();
            }

            return false;
        }

        return false;
    }

    /**
     * Does one kind of work per call, in priority order. First it disposes one removed scene and
     * returns 1. Next it pushes one pending scene, if none is loading, and returns 2. Then it runs
     * processPending. Otherwise it either advances loading or gives keys, a tick and an idle call
     * to the top scene. A failed load or layout returns -1, and every other path returns 0.
     */
    public synchronized int update(int delta) {
        byte clearKeys = 1;

        if (removedScenes.size > 0) {
            LayoutGroup removed = (LayoutGroup) removedScenes.items[0];

            removedScenes.removeAt(0);

            int index = scenes.indexOfFrom(removed, 0);

            // The scene is disposed even when it is no longer on the stack, such as a pending
            // scene dropped by clearScenes.
            removed.dispose();

            if (index != -1) {
                scenes.removeAt(index);
            }

            if (scenes.size > 0) {
                LayoutGroup top;

                // The newly exposed top gets onShow unless it is also queued for removal, so a
                // scene about to go is not woken.
                if (removedScenes.indexOfFrom(top = (LayoutGroup) scenes.peek(), 0) == -1) {
                    top.onShow();
                }

            } else {
                // An empty stack ends the app only when nothing else is queued, which lets
                // clearScenes followed by queueScene replace every scene without exiting.
                if (removedScenes.size == 0 && pendingScenes.size == 0 && pendingOp == -1) {
                    if (debugLog) {
                        System.err.println("### app: No more scenes. Killing app.");
                    }

                    finished = true;
                }
            }

            skipPaint = true;
            repaintAll = true;
            return 1;
        } else if (pendingScenes.size > 0 && loadingScene == null) {
            LayoutGroup next = (LayoutGroup) pendingScenes.items[0];

            pendingScenes.removeAt(0);

            // The current top is suspended before the new scene covers it.
            if (scenes.size > 0) {
                ((LayoutGroup) scenes.peek()).onSuspend();
            }

            loadingScene = next;
            loadProgress = 0;
            skipPaint = true;
            repaintAll = true;

            scenes.push(next);
            return 2;
        } else if (pendingOp > -1) {
            processPending();
            pendingOp = -1;
        } else if (scenes.size > 0) {
            LayoutGroup scene;
            int previousKeys;
            if (loadingScene != null) {
                if (debugLog) {
                    System.err.println("### app: dispatching onLoad");
                }

                // Loading is split across calls; each call passes the last progress value and
                // stores what loadChildren returns. Until it reaches 100, paint draws the scene
                // with paintOverlay.
                loadProgress = loadingScene.loadChildren(loadProgress);

                if (loadProgress >= 100) {
                    scene = loadingScene;
                    loadingScene = null;
                    loadProgress = 100;

                    // A nonzero layout result is reported as -1, while the scene stays on the
                    // stack and is no longer treated as loading.
                    if (scene.layout() != 0) {
                        return -1;
                    }

                    skipPaint = true;
                } else if (loadProgress < 0) {
                    loadingScene = null;
                    return -1;
                }
            } else {
                if (debugLog) {
                    System.err.println("### app: dispatching onIdle");
                }

                scene = (LayoutGroup) scenes.peek();

                if (keysNew != 0) {
                    previousKeys = keysNew;

                    scene.update();

                    // Keys pressed while the scene handled input stay pending
                    if (previousKeys != keysNew) {
                        // For example, if 0x4 was pending and 0x10 was pressed during
                        // scene.update, keysNew is 0x14 and becomes 0x10, so only the new press is
                        // kept.
                        keysNew = ~previousKeys & keysNew;
                        clearKeys = 0;
                    } else {
                        clearKeys = 1;
                    }
                }

                scene.tick(delta);
                scene.onIdle();
            }
        }

        // Presses that arrive during loading or processPending are dropped here, since those paths
        // never reach a scene.
        if (clearKeys == 1) {
            keysNew = 0;
        }

        return 0;
    }

    public void paint(Graphics g) {
        LayoutGroup scene = null;

        // The skip flag makes this paint a no-op, so the first frame after a stack change is not
        // drawn.
        if (skipPaint) {
            skipPaint = false;
        } else {
            if (scenes.size > 0) {
                // Drawing from the bottom up lets upper scenes cover the lower ones; a scene still
                // loading is drawn with its progress instead.
                if (repaintAll) {
                    for (int i = 0; i < scenes.size; i++) {
                        if ((scene = (LayoutGroup) this.scenes.items[i]) != null) {
                            if (scene == loadingScene) {
                                scene.paintOverlay(g, loadProgress);
                            } else {
                                scene.paint(g);
                            }
                        }
                    }

                    repaintAll = false;
                } else if ((scene = (LayoutGroup) scenes.peek()) != null) {
                    if (scene == loadingScene) {
                        scene.paintOverlay(g, loadProgress);
                    } else {
                        scene.paint(g);
                    }
                }

                // Draw the scene's actors once more at their horizontally mirrored position
                if (scene != null && scene != loadingScene) {
                    // Only the header and footer of the last painted scene are mirrored, and
                    // only while they belong to it.
                    int index = 0;

                    while (index < 2) {
                        WidgetBase candidate;

                        switch (index) {
                        case 0:
                            candidate = scene.header;
                            break;
                        case 1:
                            candidate = scene.footer;
                            break;
                        default:
                            candidate = null;
                            break;
                        }

                        WidgetBase actor;
                        if ((actor = candidate) != null && actor.world == scene) {
                            // The actor is detached from the scene while it is moved and drawn,
                            // then reattached. drawingSprite is set only while its paint runs.
                            actor.world = null;

                            int oldX = actor.posX;
                            int oldY = actor.posY;
                            // offset keeps posX's distance from the box's center, so the anchor
                            // stays in the same place relative to the moved box.
                            int offset = oldX - (actor.left + (actor.width >> 1));
                            int centerX = this.screenWidth << 12 >> 1;
                            // The center is reflected about the screen middle, all in 12-bit fixed
                            // point. On a 240-pixel screen centerX is 120.0, so a 40-wide box at
                            // left 20.0 moves its center from 40.0 to 200.0.
                            actor.setPosition(centerX + (centerX - (actor.left + (actor.width >> 1))) + offset, oldY);

                            drawingSprite = true;

                            int left = actor.left;
                            int top = actor.top;
                            int right = actor.right;
                            int bottom = actor.bottom;

                            int originalLeft = left;
                            int originalTop = top;

                            // Bounds are clamped to the screen. The last two paint arguments
                            // are the pixels cut from the left and top; a left of -3.0 gives 3.
                            if (left < 0) {
                                left = 0;
                            }

                            if (top < 0) {
                                top = 0;
                            }

                            if (right > this.screenWidth << 12) {
                                right = this.screenWidth << 12;
                            }

                            if (bottom > this.screenHeight << 12) {
                                bottom = this.screenHeight << 12;
                            }

                            // A box lying wholly off screen has left at or past right, or top at
                            // or past bottom, after clamping, so it is not painted.
                            if (left < right && top < bottom) {
                                actor.paint(g, left >> 12, top >> 12, right - left >> 12, bottom - top >> 12,
                                        left - originalLeft >> 12, top - originalTop >> 12);
                            }

                            drawingSprite = false;

                            // Restoring the position and world leaves the actor as it was before
                            // this extra draw.
                            actor.setPosition(oldX, oldY);
                            actor.world = scene;
                        }

                        index++;
                    }
                }
            }
        }
    }
}
