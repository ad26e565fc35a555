/*
 * Exercises each title menu entry from a started game: the options popup and its two toggles, the
 * help and about pages, the more-games prompt and carousel, and the exit prompt that ends the
 * MIDlet. Each step picks a choice, waits for the expected scene on top, and checks the stack size
 * or widget texts. The emulator is stopped after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job "title menu": options, help, about, more games, exit. */
public class TitleMenuTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSaveThem() {
        PetsApp app = Emulator.startAtTitle();
        // At the title sound is off and vibration on, so each toggle below makes a visible change.
        assertFalse(app.hasSetting(1));
        assertTrue(app.hasSetting(2));
        Emulator.choose(2);
        Emulator.waitForScene(22);
        PetCareScreen options = (PetCareScreen) Emulator.top();
        assertEquals(2, options.mode);
        Widget soundState = (Widget) Emulator.child(options, 2001);
        Widget vibrationState = (Widget) Emulator.child(options, 2002);
        // The state widgets are found by ids 2001 and 2002 in the options popup; text 17 is shown
        // for off and 16 for on.
        assertEquals("Off", 17, soundState.textId);
        Emulator.choose(6);
        assertTrue(app.hasSetting(1));
        assertEquals("On", 16, soundState.textId);
        Emulator.choose(7);
        assertFalse(app.hasSetting(2));
        assertEquals(17, vibrationState.textId);
        // Byte 7 is the low byte of the settings word, and it is exactly 1 after the toggles: bit
        // 0 for sound is set, and no other bit.
        assertEquals("saved: settings word at byte 4", 1, Emulator.record()[7]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("back to title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
    }

    @Test
    public void helpAndAboutOpenAndCloseOnBack() {
        Emulator.startAtTitle();
        // Each pair is a title choice and the scene id it opens; the page stacks over the title,
        // and SOFT_RIGHT pops it back to one scene.
        int[][] pages = {{8, 73}, {124, 72}};
        for (int[] page : pages) {
            Emulator.choose(page[0]);
            Emulator.waitForScene(page[1]);
            assertEquals(2, PetsApp.instance.scenes.size);
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("title again", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
            assertEquals(1, PetsApp.instance.scenes.size);
        }
    }

    @Test
    public void moreGamesOpensCarouselAndExitEndsMidlet() {
        PetsApp app = Emulator.startAtTitle();
        assertEquals("MoreGames_Impl static", 1, PetsApp.moreGamesMode);
        // Choice 373 first opens a confirm popup; 38 accepts it and the carousel opens, its widget
        // 7000 showing text 360.
        Emulator.choose(373);
        Emulator.waitForScene(22);
        assertEquals("asks first", 373, ((PetCareScreen) Emulator.top()).mode);
        Emulator.choose(38);
        Emulator.waitFor("carousel", () -> Emulator.idle() && Emulator.top() instanceof Carousel);
        assertEquals(360, ((Widget) Emulator.child(Emulator.top(), 7000)).textId);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("carousel closed", () -> Emulator.idle() && !(Emulator.top() instanceof Carousel));
        // Closing the carousel may leave the prompt on top, so a second back press is sent only
        // when the title is not yet showing.
        if (!(Emulator.top() instanceof TitleScene)) {
            // the "More games?" popup stays under the Carousel (see REQUESTS.md)
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.waitFor("title again", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);

        // Exit also asks first; accepting it ends the MIDlet, which clears instance and sets
        // finished.
        Emulator.choose(37);
        Emulator.waitForScene(22);
        assertEquals("exit asks", 37, ((PetCareScreen) Emulator.top()).mode);
        Emulator.choose(38);
        Emulator.waitFor("MIDlet ended", () -> PetsApp.instance == null);
        assertTrue(app.finished);
    }
}
