/*
 * Plays into a saved state, ends the MIDlet through the exit menu, then starts it again over the
 * same record store and compares what comes back. The state helper gathers sixteen values in a
 * fixed order, so one array compare covers stats, traits, coins, stage, the five slots, both
 * settings and the language. Each test stops the emulator afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job "saved game": what a restart over the same record store brings back. */
public class SaveTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static int[] state(PetsApp app) {
        return new int[] {app.getStatValue(0), app.getStatValue(1), app.getStatValue(2), app.getStatValue(3),
            app.getTrait(0), app.getTrait(1), app.getCoins(), app.getStage(), app.getSlotValue(0), app.getSlotValue(1),
            app.getSlotValue(2), app.getSlotValue(3), app.getSlotValue(4), app.hasSetting(1) ? 1 : 0,
            app.hasSetting(2) ? 1 : 0, app.getLanguage()};
    }

    @Test
    public void restartBringsBackPetSettingsAndLanguage() {
        PetsApp app = Emulator.startAtTitle();
        Emulator.newPet();
        // The pause lets the pet's meters drop in the room before leaving it, so the slot check
        // below shows that the lower value was saved.
        Emulator.sleep(300);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScene(22);
        Emulator.choose(1);
        Emulator.waitFor("title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
        assertTrue("leaving the room saved the fallen meters", app.getSlotValue(1) < 0x50000);
        Emulator.choose(2);
        Emulator.waitForScene(22);
        // Option 7 turns vibration off, giving a non-default setting that the restart has to bring
        // back.
        Emulator.choose(7);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("title", () -> Emulator.idle() && Emulator.top() instanceof TitleScene);
        assertFalse(app.hasSetting(2));
        int[] saved = state(app);
        Emulator.choose(37);
        Emulator.waitForScene(22);
        // Choice 37 then 38 confirms exit; waiting for instance to become null makes sure the
        // MIDlet has ended before the second start.
        Emulator.choose(38);
        Emulator.waitFor("MIDlet ended", () -> PetsApp.instance == null);

        app = Emulator.start("PetsApp.jad");
        Emulator.skipSplashes();
        Emulator.waitForScene(22);
        assertEquals("language known: straight to the sound prompt", 209, ((PetCareScreen) Emulator.top()).mode);
        assertEquals("rex", Emulator.str(app.getName()));
        assertEquals("ann", Emulator.str(app.getOwner()));
        assertArrayEquals(saved, state(app));
        // Here the prompt leads into the pet's room; meters keep moving while the room runs, so
        // the restored meter is compared with the saved slot within 2000.
        Emulator.choose(39);
        Emulator.waitFor("room", () -> Emulator.idle() && Emulator.top() instanceof PetRoomScreen);
        int[] meters = ((PetRoomScreen) Emulator.top()).activePet.meterValues;
        assertEquals("the pet's meter comes back", saved[9], meters[1], 2000);
    }

    @Test
    public void recordOfAnotherVersionGivesDefaults() throws Exception {
        Emulator.startAtTitle();
        Emulator.newPet();
        Emulator.stop();
        // The record is read after stop, so it holds what the game last wrote; byte 3 is the low
        // byte of the version int at offset 0, and 19 makes it another version.
        byte[] record = Emulator.record();
        assertEquals(315, record.length);
        record[3] = 19;
        Emulator.writeRecord(record);

        PetsApp app = Emulator.start("PetsApp.jad");
        Emulator.skipSplashes();
        Emulator.waitForScene(79);
        assertFalse(app.isAlive());
        assertEquals(0, app.getLanguage());
        assertTrue(app.hasSetting(1) && app.hasSetting(2));
        assertEquals("", Emulator.str(app.getName()));
    }
}
