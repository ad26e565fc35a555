/*
 * Drives PetsApp.handleCommand on one emulated app and checks which screen ends up on top, how
 * many scenes are stacked and what the pet's state becomes. The app starts once at the title and
 * every test shares it, so each test ends with the title on top again. Each command runs on the
 * game thread and waits for the scenes to settle before anything is asserted.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PetsApp.handleCommand(value, type): what each type does, called as its screens call it. */
public class CommandRulesTest {
    static PetsApp app;

    @BeforeClass
    public static void start() {
        app = Emulator.startAtTitle();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /**
     * Running the command on the game thread keeps it out of the game loop's way, and waiting for
     * idle lets the asserts see the scene stack after it settles.
     */
    static void command(final int value, final int type) {
        Emulator.onGame(() -> app.handleCommand(value, type));
        Emulator.waitFor("scenes settled", Emulator::idle);
    }

    static void backToTitle() {
        command(1, 35);
        assertTrue("main menu: startup step 4, the title", Emulator.top() instanceof TitleScene);
        // One scene left shows that every screen the test opened was closed.
        assertEquals(1, app.scenes.size);
    }

    @Test
    public void dialogTypesOpenTheirScreens() {
        command(2, 122);
        PetCareScreen options = (PetCareScreen) Emulator.top();
        assertEquals(2, options.mode);
        assertEquals(76, options.titleTextId);
        for (int ask : new int[] {362, 373, 37}) {
            command(ask, 35);
            assertEquals("asks first", ask, ((PetCareScreen) Emulator.top()).mode);
        }
        command(39, 37);
        command(39, 362);
        command(39, 373);
        assertFalse("no does nothing", app.finished);
        // Title, options and the three prompts make 5, so answering 39 left each prompt open.
        assertEquals(5, app.scenes.size);
        int settings = Game.readInt(Emulator.record(), 4);
        assertEquals("other buttons of the sound prompt", 0, app.handleCommand(40, 209));
        assertEquals(settings, Game.readInt(Emulator.record(), 4));
        backToTitle();
    }

    @Test
    public void roomTypesSetTheLocationAndOpenTheRoom() {
        Emulator.onGame(() -> {
            PetRulesTest.app = app;
            PetRulesTest.newPet();
        });
        // Each case is {value, type, expected room}. setRoom(7) comes first so that a case that
        // never sets the location fails the room check.
        int[][] cases = {{175, 35, 1}, {176, 122, 0}, {0, 95, 0}, {0, 98, 0}};
        for (int[] c : cases) {
            Emulator.onGame(() -> app.setRoom(7));
            command(c[0], c[1]);
            assertTrue(Emulator.top() instanceof PetRoomScreen);
            assertEquals(1, app.scenes.size);
            assertEquals("room", c[2], app.getRoom());
            assertFalse(app.onTitle);
        }
        backToTitle();
        assertTrue(app.onTitle);
    }

    @Test
    public void newPetYesClearsThePendingPet() {
        app.pendingStats[2] = 1;
        app.pendingName = Emulator.bytes("old");
        command(38, 362);
        assertTrue(Emulator.top() instanceof NewGameScene);
        assertEquals(1, app.scenes.size);
        assertNull(app.pendingName);
        assertEquals(0, app.pendingStats[2]);
        backToTitle();
    }

    @Test
    public void activityTypeSpendsAndRaisesThenClosesTheScreen() {
        Emulator.onGame(() -> {
            PetRulesTest.app = app;
            PetRulesTest.newPet();
        });
        command(2, 122);
        command(3, 28);
        // 10 coins left after a 15-coin spend means the new pet had 25.
        assertEquals("activity 3: 15 coins", 10, app.getCoins());
        assertEquals("skill 3 raised by 2", 2, app.getSkill(3));
        assertTrue("screen closed", Emulator.top() instanceof TitleScene);
        command(2, 122);
        command(6, 28);
        assertTrue("activity 6: unlock bit 1", app.hasUnlock(1));
        // Coins stay at 10, so activity 6 costs nothing.
        assertEquals(10, app.getCoins());
        assertTrue(Emulator.top() instanceof TitleScene);
    }
}
