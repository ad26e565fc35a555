/*
 * Checks the save record byte by byte, and the rules for loading it. One PetsApp is started at the
 * title for the whole class and stopped after it, so both tests share its state. The layout test
 * sets values through the app's setters, then reads the stored record and compares fixed offsets.
 * The other test deletes or rewrites the store and calls loadGame, to show that a missing store or
 * a record whose version int is not 20 leaves the defaults in place.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The save record: "simpets" record 1, 315 bytes at fixed offsets; defaults and the version check. */
public class SaveRulesTest {
    static PetsApp app;

    @BeforeClass
    public static void start() {
        app = Emulator.startAtTitle();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void recordLayoutOffsets() {
        Emulator.onGame(() -> {
            // PetRulesTest's newPet helper is given this class's app, so the pet named "rex" with
            // owner "ann", which the later asserts expect, is made in the shared instance.
            PetRulesTest.app = app;
            PetRulesTest.newPet();
            // Toggling between 2 and 3 changes the language whichever one was current, and the
            // assert then compares the byte with app.language.
            app.setLanguage(app.language == 2 ? 3 : 2);
            app.setTrait(1, 7);
            app.setRoom(1);
            app.setVisitCount(9);
            app.setCoins(0x01020304);
            app.addFood(11);
            app.addBalance(-(60 << 12) + 13);
            app.setExp(14);
            app.setLevel(15);
            app.setSlotValue(4, 16);
            app.setTimer(8, 17);
            app.applyActivity(6);
            app.setSkill(11, 18);
            app.useItem(1);
            byte[] r = Emulator.record();
            assertEquals(315, r.length);
            assertEquals(20, Game.readInt(r, 0));
            assertEquals(app.language, r[8]);
            assertEquals(1, r[9]);
            assertEquals("rex", Emulator.str(java.util.Arrays.copyOfRange(r, 10, 21)));
            assertEquals(1, r[21]);
            assertEquals(1, r[23]);
            assertEquals("ann", Emulator.str(java.util.Arrays.copyOfRange(r, 26, 37)));
            assertEquals(7, r[38]);
            assertEquals(1, r[40]);
            assertEquals(9, r[41]);
            // Each pair is an offset and the int expected there; the coin value 0x01020304 has
            // four different bytes, so reading it back with Game.readInt also checks the byte
            // order.
            int[][] ints = {{42, 0x01020304}, {46, 11}, {54, 13}, {58, 1}, {62, 14}, {66, 15}, {70, 80 << 12},
                {86, 16}, {122, 17}, {198, 1}, {246, 18}, {282, 3}, {290, 1}, {298, 2}, {302, 0x20001}};
            for (int[] at : ints) {
                assertEquals("int at " + at[0], at[1], Game.readInt(r, at[0]));
            }
            app.setCoins(25);
        });
    }

    @Test
    public void defaultsWhenNoStoreOrAnotherVersion() {
        Emulator.onGame(() -> {
            try {
                // With the store deleted, loadGame meets no record at all; the defaults then apply
                // and, as the null check shows, nothing is saved back.
                RecordStore.deleteRecordStore("simpets");
                app.loadGame();
                assertDefaults();
                assertNull("nothing written back", Emulator.record());

                // This 315-byte record has version int 19 (low byte at 3) but sets the alive byte
                // and a coin byte; loading it must still give defaults and leave the stored bytes
                // as they were.
                byte[] other = new byte[315];
                other[3] = 19;
                other[9] = 1;
                other[45] = 99;
                Emulator.writeRecord(other);
                app.loadGame();
                assertDefaults();
                assertEquals(19, Emulator.record()[3]);

                // The same bytes with version 20 are taken: byte 9 makes the pet alive, byte 45 is
                // the low byte of the coin int at 42, giving 99, and the zero settings word at
                // offset 4 leaves setting 3 off.
                other[3] = 20;
                Emulator.writeRecord(other);
                app.loadGame();
                assertTrue("version 20 is read", app.isAlive());
                assertEquals(99, app.getCoins());
                assertFalse("its settings word too", app.hasSetting(3));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * The values a load falls back to: settings 1 and 2 on, no living pet, language 0, no coins
     * and an empty name.
     */
    private static void assertDefaults() {
        assertTrue(app.hasSetting(1) && app.hasSetting(2));
        assertFalse(app.isAlive());
        assertEquals(0, app.getLanguage());
        assertEquals(0, app.getCoins());
        assertEquals("", Emulator.str(app.getName()));
    }
}
