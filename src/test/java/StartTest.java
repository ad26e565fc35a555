/*
 * Drives a fresh or a repeat start through the splashes, the language list, the sound prompt and
 * the title menu. Each step checks which scenes get stacked and what lands in the settings and the
 * record. The splash helper reads PetsApp's private splashIndex by reflection, since no scene is
 * stacked while the splashes show. Another test swaps in a slow scene unload to show that pauseApp
 * and the game thread dispose scenes one at a time.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job "the start": splashes, language list, sound prompt, title menu. */
public class StartTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    /**
     * Any reflection failure, such as the field not being found, fails the test as an
     * AssertionError.
     */
    static int splash() {
        try {
            java.lang.reflect.Field index = PetsApp.class.getDeclaredField("splashIndex");
            index.setAccessible(true);
            return index.getInt(PetsApp.instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunAsksLanguageAndSoundThenShowsTitle() {
        PetsApp app = Emulator.startFresh();
        Emulator.waitFor("splash 0", () -> splash() == 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        // No wait is used here: splash 1 is current as soon as press returns, and no scene is
        // stacked or pending yet.
        assertEquals("the key ended splash 0, splash 1 shows", 1, splash());
        assertEquals(0, app.scenes.size + app.pendingScenes.size);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScene(79);
        LayoutGroup list = Emulator.top();
        Widget name = (Widget) Emulator.child(list, 200);
        Widget prompt = (Widget) Emulator.child(list, 201);
        // With no language stored, the list focuses the entry with action 1 and marks its name
        // with text 348; moving down shifts both, to action 2 and text 349.
        assertEquals("no language yet: the first is focused", 1, list.focused.action);
        assertEquals("its name is marked", 348, name.textId);
        assertEquals("footer asks to select", 5, ((Widget) list.footer).textId);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, list.focused.action);
        assertEquals("marker follows the focus", 349, name.textId);
        assertEquals(344, prompt.textId);

        // The old table reference is kept, so the assert after choosing can show that a new table
        // object was loaded.
        byte[][] strings = app.stringTable;
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScene(22);
        assertEquals(2, app.getLanguage());
        assertNotSame("the language's string set was loaded", strings, app.stringTable);
        assertEquals("Enable sound?", Emulator.str(PetsApp.getString(209)));

        PetCareScreen sound = (PetCareScreen) Emulator.top();
        assertEquals("the sound prompt", 209, sound.mode);
        // Setting 1 is on by default, so it is cleared on the game thread first; only then does
        // the later check prove that choice 38 set it.
        Emulator.onGame(() -> app.clearSetting(1));
        Emulator.choose(38);
        Emulator.waitFor("title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
        assertTrue("yes stored in the settings", app.hasSetting(1));
        // Setting 1 is bit 0 of the settings int at offset 4, whose low byte is byte 7 of the
        // record.
        assertEquals(1, Emulator.record()[7] & 1);
        assertEquals("only the title is stacked", 1, app.scenes.size);
        assertFalse(app.finished);
    }

    @Test
    public void backOnFirstRunLanguageListTakesTheMarkedLanguage() {
        PetsApp app = Emulator.startFresh();
        Emulator.skipSplashes();
        Emulator.waitForScene(79);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScene(22);
        assertEquals("startup went on with language 1", 1, app.getLanguage());
        assertEquals(1, app.scenes.size);
    }

    @Test
    public void pauseWaitsForTheFrameThatUnloadsAScene() {
        final PetsApp app = Emulator.startAtTitle();
        // unloading[0] counts the dispose calls running now, and unloading[1] keeps the highest
        // such count seen.
        final int[] unloading = new int[2]; // now, and the most at once
        class SlowToUnload extends LayoutGroup {
            SlowToUnload() {
                super(73);
            }

            public int dispose() {
                unloading[1] = Math.max(unloading[1], ++unloading[0]);
                Emulator.sleep(300);
                unloading[0]--;
                return super.dispose();
            }
        }
        final LayoutGroup first = new SlowToUnload();
        final LayoutGroup second = new SlowToUnload();
        // Both scenes are discarded on the game thread, which unloads them, each dispose taking
        // 300 ms.
        Emulator.onGame(() -> {
            app.discardScene(first);
            app.discardScene(second);
        });
        // The pause is issued only once the first unload is running, so pauseApp meets a scene in
        // the middle of its dispose; a maximum of 1 shows no overlap, and an empty removedScenes
        // shows both were unloaded by then.
        while (unloading[0] == 0) {
            Emulator.sleep(1);
        }
        app.pauseApp();
        app.startApp();
        assertEquals("the game thread and pauseApp unload one scene at a time", 1, unloading[1]);
        assertEquals(0, app.removedScenes.size);
    }

    @Test
    public void laterRunSkipsLanguageListAndAsksSoundFirst() {
        Emulator.startAtTitle();
        Emulator.stop();
        PetsApp app = Emulator.start("PetsApp.jad");
        Emulator.skipSplashes();
        Emulator.waitForScene(22);
        // A stored language skips the list, so scene 22 opens straight on the sound prompt and is
        // the only scene stacked.
        assertEquals("startup step 2 falls through to the prompt", 209, ((PetCareScreen) Emulator.top()).mode);
        assertEquals(1, app.scenes.size);
        // Choice 39 declines sound, so setting 1 stays off once the title shows.
        Emulator.choose(39);
        Emulator.waitFor("title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
        assertFalse(app.hasSetting(1));
        assertEquals(1, app.scenes.size);
    }
}
