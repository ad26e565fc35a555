import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Test helper: starts PetsApp in MicroEmulator's headless device (system class loader, so
 * PetsApp.instance is the running game; file record store under target/emu-home), waits for
 * conditions and presses keys on the game's canvas.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts a MIDlet with the given descriptor over the record store left by the last run. */
    public static PetsApp start(String jad) {
        System.setProperty("user.home", new File("target/emu-home").getAbsolutePath());
        // A device loads the MIDlet's classes afresh for each run; this JVM keeps them, so the
        // statics are put back to their initial values first.
        PetsApp.moreGamesMode = -1;
        PetsApp.moreGamesUrl = null;
        PetsApp.suspendSave = false;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad, "PetsApp"});
        waitFor("PetsApp started", () -> PetsApp.instance != null && PetsApp.instance.stringTable != null);
        return PetsApp.instance;
    }

    /** A first run: no record store. */
    public static PetsApp startFresh(String jad) {
        deleteTree(new File("target/emu-home/.microemulator"));
        return start(jad);
    }

    public static PetsApp startFresh() {
        return startFresh("PetsApp.jad");
    }

    /** First run through the splashes, language 1 and sound off, up to the title menu. */
    public static PetsApp startAtTitle() {
        PetsApp app = startFresh();
        skipSplashes();
        waitForScene(79);
        choose(1);
        waitForScene(22);
        choose(39);
        waitFor("title menu", () -> idle() && top() instanceof TitleScene);
        return app;
    }

    /** Ends the splash screens with the right soft key, one press per splash, until a scene is queued. */
    public static void skipSplashes() {
        final PetsApp app = PetsApp.instance;
        while (app.scenes.size + app.pendingScenes.size == 0) {
            onGame(() -> {
                if (app.scenes.size + app.pendingScenes.size == 0 && app.keysNew == 0) {
                    GameView view = (GameView) Display.getDisplay(app).getCurrent();
                    view.keyPressed(SOFT_RIGHT);
                    view.keyReleased(SOFT_RIGHT);
                }
            });
            sleep(5);
        }
    }

    /** From the title: new pet "rex" of owner "ann" typed by multi-tap, default looks, into the room. */
    public static void newPet() {
        choose(362);
        waitForScene(22);
        choose(38);
        waitForScene(23);
        keys("7773399F266>66F" + "FFFFFF");
        waitFor("room", () -> idle() && top() instanceof PetRoomScreen);
    }

    /** Ends the MIDlet the way its exit entry does and waits for the game loop to stop. */
    public static void stop() {
        if (PetsApp.instance != null) {
            onGame(() -> PetsApp.instance.handleCommand(38, 37));
            waitFor("game loop ended", () -> PetsApp.instance == null);
        }
    }

    /** Runs code between frames: the game loop skips update and paint while paused is set. */
    public static void onGame(Runnable code) {
        PetsApp app = PetsApp.instance;
        app.paused = true;
        do {
            sleep(1);
        } while (inFrame());
        try {
            code.run();
        } finally {
            app.paused = false;
        }
    }

    /** The game thread is inside a frame's update or paint. */
    private static boolean inFrame() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean game = false;
            boolean busy = false;
            for (StackTraceElement e : stack) {
                game |= e.getClassName().equals("Game") && e.getMethodName().equals("run");
                busy |= e.getMethodName().equals("update") || e.getMethodName().equals("paint")
                        || e.getMethodName().equals("flushGraphics");
            }
            if (game && busy) {
                return true;
            }
        }
        return false;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!confirmed(condition)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for: " + what + "; scenes: " + scenes());
            }
            sleep(2);
        }
    }

    static String scenes() {
        PetsApp app = PetsApp.instance;
        if (app == null) {
            return "(ended)";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < app.scenes.size; i++) {
            LayoutGroup g = (LayoutGroup) app.scenes.items[i];
            b.append(g.getClass().getName()).append('/').append(g.resourceId).append(' ');
        }
        return b + "pending " + app.pendingScenes.size + " removed " + app.removedScenes.size + " op " + app.pendingOp;
    }

    /** True, and still true between frames: a frame may be half way (a scene loaded, not yet laid out). */
    private static boolean confirmed(final BooleanSupplier condition) {
        if (!condition.getAsBoolean()) {
            return false;
        }
        if (PetsApp.instance == null || PetsApp.instance.paused) {
            return true;
        }
        final boolean[] still = new boolean[1];
        onGame(() -> still[0] = condition.getAsBoolean());
        return still[0];
    }

    /** A scene is shown, nothing is being added, loaded or removed, and no key is waiting. */
    public static boolean idle() {
        PetsApp app = PetsApp.instance;
        return app != null && app.scenes.size > 0 && app.pendingScenes.size == 0 && app.removedScenes.size == 0
                && app.loadingScene == null && app.pendingOp == -1 && app.keysNew == 0;
    }

    public static LayoutGroup top() {
        return PetsApp.instance.getCurrentScene();
    }

    public static void waitForScene(final int resourceId) {
        waitFor("scene " + resourceId, () -> idle() && top().resourceId == resourceId);
    }

    /** Presses and releases a key on the canvas (once the game is idle) and waits until it is taken. */
    public static void press(final int keyCode) {
        PetsApp app = PetsApp.instance;
        if (app.scenes.size > 0) {
            waitFor("idle before key " + keyCode, Emulator::idle);
        }
        final GameView view = (GameView) Display.getDisplay(app).getCurrent();
        // Between frames: a press landing inside update, after its key check, would be wiped
        // by the keysNew reset at the end of that update.
        onGame(() -> {
            view.keyPressed(keyCode);
            view.keyReleased(keyCode);
        });
        waitFor("key " + keyCode + " taken", () -> app.keysNew == 0 || app.finished);
    }

    /** Keys as typed: digits, 'F' fire, '<' and '>' left and right. */
    public static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            press(c == 'F' ? FIRE : c == '<' ? LEFT : c == '>' ? RIGHT : c);
        }
    }

    /** Moves the focus of the top scene down to the entry with this action and fires it. */
    public static void choose(int action) {
        for (int i = 0; i < 16 && top().focused.action != action; i++) {
            press(DOWN);
        }
        Assert.assertEquals("focused entry", action, top().focused.action);
        press(FIRE);
    }

    public static WidgetBase child(LayoutGroup group, int tag) {
        for (int i = 0; i < group.children.size(); i++) {
            WidgetBase w = (WidgetBase) group.children.elementAt(i);
            if (w.tag == tag) {
                return w;
            }
        }
        return null;
    }

    /** Bytes up to the first 0 as text. */
    public static String str(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    /** The saved record (record 1 of "simpets"), or null without one. */
    public static byte[] record() {
        try {
            RecordStore rs = RecordStore.openRecordStore("simpets", false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("simpets", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    public static byte[] bytes(String s) {
        return (s + "\0").getBytes();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
