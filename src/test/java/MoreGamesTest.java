/*
 * Starts the game under different descriptors and checks the more-games mode and URL that PetsApp
 * reads from them, then what a later loadMoreGamesConfig call does on the title. Emulator.start
 * resets moreGamesMode to -1 before each run, so a test sees only its own descriptor's values, and
 * tearDown stops the game after every test.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** loadMoreGamesConfig: the first call reads MoreGames_Impl / MoreGames_WAP_URI from the descriptor. */
public class MoreGamesTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static void startWith(String jad) throws Exception {
        // The descriptor is a test resource, turned into a file path for the emulator's
        // --propertiesjad option.
        Emulator.startFresh(new File(MoreGamesTest.class.getResource("/" + jad).toURI()).getPath());
    }

    @Test
    public void staticShowsTheScreenAndTheTitleOffersIt() {
        Emulator.startAtTitle();
        assertEquals(1, PetsApp.moreGamesMode);
        assertEquals("http://localhost/more-games", PetsApp.moreGamesUrl);
        assertEquals("entry 404 on the title", 373, ((Widget) Emulator.child(Emulator.top(), 5)).action);
        Emulator.onGame(() -> PetsApp.instance.loadMoreGamesConfig());
        Emulator.waitFor("carousel", () -> Emulator.idle() && Emulator.top() instanceof Carousel);
    }

    @Test
    public void wapWithUrlOpensTheUrl() throws Exception {
        startWith("wap.jad");
        assertEquals("trimmed, any case", 2, PetsApp.moreGamesMode);
        assertEquals("http://localhost/games", PetsApp.moreGamesUrl);
    }

    @Test
    public void wapWithoutUrlOrNoSettingOffersNothing() throws Exception {
        startWith("wapnourl.jad");
        assertEquals(0, PetsApp.moreGamesMode);
        // Stopped here so the same test can start a second run; tearDown stops that second run.
        Emulator.stop();
        startWith("absent.jad");
        assertEquals(0, PetsApp.moreGamesMode);
        Emulator.skipSplashes();
        Emulator.waitForScene(79);
        Emulator.choose(1);
        Emulator.waitForScene(22);
        Emulator.choose(39);
        Emulator.waitFor("title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
        TitleScene title = (TitleScene) Emulator.top();
        assertEquals("no more games entry", 5, title.slotCount);
        Emulator.onGame(() -> PetsApp.instance.loadMoreGamesConfig());
        // The pause gives the game loop frames to queue any scene before the title is checked.
        Emulator.sleep(100);
        assertSame("mode 0 does nothing", title, Emulator.top());
    }

    @Test
    public void wapstaticWithoutUrlFallsBackToTheScreen() throws Exception {
        startWith("wapstatic.jad");
        assertEquals(1, PetsApp.moreGamesMode);
    }
}
