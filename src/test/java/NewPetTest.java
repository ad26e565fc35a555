/*
 * Walks the new-pet job through real key presses: choose the new-pet entry, confirm, type both
 * names by multi-tap, step through the looks prompts and land in the room, then read the saved pet
 * back from PetsApp. Each character passed to Emulator.keys waits until the game has taken the
 * key, so text and prompt can be checked straight after.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job "a new pet": title, confirm, names by multi-tap, looks, room. */
public class NewPetTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void typedPetOpensInTheRoom() {
        PetsApp app = Emulator.startAtTitle();
        Emulator.choose(362);
        Emulator.waitForScene(22);
        assertEquals("confirm first", 362, ((PetCareScreen) Emulator.top()).mode);
        Emulator.choose(38);
        Emulator.waitForScene(23);
        LayoutGroup scene = Emulator.top();
        Widget prompt = (Widget) Emulator.child(scene, 7000);
        Widget entry = (Widget) Emulator.child(scene, 7001);
        assertEquals("Name your pet", 406, prompt.textId);

        // Digit characters are sent as their char codes, which match the MIDP number-key codes, so
        // '7' presses key 7; two taps give its second letter.
        Emulator.keys("77");
        assertEquals("q", Emulator.str(entry.text));
        Emulator.keys("7");
        assertEquals("r", Emulator.str(entry.text));
        Emulator.keys("3399");
        assertEquals("another key takes the letter", "rex", Emulator.str(entry.text));
        Emulator.keys("2<");
        assertEquals("left drops the letter being tapped", "rex_", Emulator.str(entry.text));
        Emulator.keys("F");
        assertEquals("Your name", 407, prompt.textId);
        // Owner name: 2 gives a, 66 gives n, right ends that letter so the next 66 starts a new n,
        // and fire accepts "ann".
        Emulator.keys("266>66F");

        assertEquals("Body", 408, prompt.textId);
        assertEquals("< 1 >", Emulator.str(entry.text));
        Emulator.keys(">");
        assertEquals("< 2 >", Emulator.str(entry.text));
        Emulator.keys("F");
        Emulator.keys("F>F");
        Emulator.keys("FF");
        assertEquals("Companion colour", 413, prompt.textId);
        Emulator.keys("F");

        Emulator.waitFor("room", () -> Emulator.idle() && Emulator.top() instanceof PetRoomScreen);
        assertEquals(1, app.scenes.size);
        assertTrue(app.isAlive());
        assertEquals("rex", Emulator.str(app.getName()));
        assertEquals("ann", Emulator.str(app.getOwner()));
        assertArrayEquals(new int[] {1, 0, 1, 0}, new int[] {app.getStatValue(0), app.getStatValue(1), app.getStatValue(2), app.getStatValue(3)});
        assertEquals(0, app.getTrait(0));
        assertEquals(0, app.getRoom());
    }
}
