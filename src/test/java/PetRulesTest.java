/*
 * Drives PetsApp's rule methods directly on the running game, sitting on the title menu, without
 * going through screens. Every test body runs inside Emulator.onGame so the game loop is paused
 * between frames, and the saved record is read back with Emulator.record to check what the rules
 * stored. One app is started per class and shared, so each test sets the state it relies on;
 * newPet replaces the typing screens by filling the pending fields that resetPet consumes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PetsApp's rules on the running game (called between frames, the title menu showing). */
public class PetRulesTest {
    static PetsApp app;

    @BeforeClass
    public static void start() {
        app = Emulator.startAtTitle();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static void newPet() {
        app.pendingName = Emulator.bytes("rex");
        app.pendingOwner = Emulator.bytes("ann");
        app.pendingStats = new int[] {1, 0, 1, 0};
        // resetPet takes pendingName, pendingOwner and pendingStats and clears pendingName, as
        // resetPetGivesStartingValues asserts.
        app.resetPet();
    }

    /** String set as Game.loadStrings reads it: count, then count + 1 zero-ended strings. */
    static String[] table(int id) throws Exception {
        DataInputStream in = new DataInputStream(PetRulesTest.class.getResourceAsStream("/" + id));
        byte[] data = new byte[Resources.sizes[id]];
        in.readFully(data);
        String[] out = new String[Game.readIntLE(data, 0) + 1];
        for (int i = 0, at = 4; i < out.length; i++) {
            out[i] = Emulator.str(java.util.Arrays.copyOfRange(data, at, data.length));
            // The next string starts one past the zero ending this one, so with single-byte text a
            // count of 2 reads three strings starting at offset 4.
            at += out[i].length() + 1;
        }
        return out;
    }

    static String[] loaded() {
        String[] out = new String[app.stringTable.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Emulator.str(app.stringTable[i]);
        }
        return out;
    }

    @Test
    public void languageOneToFiveLoadsStringSet80To84() {
        Emulator.onGame(() -> {
            try {
                // Ending on 1 puts back the language chosen at startup, which the English texts
                // asserted by the other tests need.
                for (int v : new int[] {2, 3, 4, 5, 1}) {
                    byte[][] before = app.stringTable;
                    app.setLanguage(v);
                    assertNotSame(before, app.stringTable);
                    // Language v loads string set 79 + v, so 2 loads set 81 and 1 loads set 80;
                    // byte 8 of the record holds the value.
                    assertArrayEquals(table(79 + v), loaded());
                    assertEquals(v, Emulator.record()[8]);
                }
                byte[][] same = app.stringTable;
                app.setLanguage(1);
                assertSame("same value: nothing loads", same, app.stringTable);
                // 6 is outside 1..5, so the value is stored but the table stays; setting 1
                // afterwards is then a change, and set 80 loads again.
                app.setLanguage(6);
                assertSame("outside 1..5: no set", same, app.stringTable);
                assertEquals("but stored", 6, app.getLanguage());
                app.setLanguage(1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void settingBitsAreIndependentAndSaved() {
        Emulator.onGame(() -> {
            // Settings act as bits: clearing 3 clears bits 1 and 2, hasSetting(3) is true when
            // either is set, and the int at record offset 4 ends as 1 with only bit 1 left.
            app.clearSetting(3);
            assertFalse(app.hasSetting(1) || app.hasSetting(2));
            app.addSetting(2);
            assertFalse(app.hasSetting(1));
            assertTrue("any of the bits", app.hasSetting(3));
            app.addSetting(1);
            app.clearSetting(2);
            assertTrue(app.hasSetting(1));
            assertFalse(app.hasSetting(2));
            assertEquals(1, Game.readInt(Emulator.record(), 4));
        });
    }

    @Test
    public void multiTapRotatesTheKeysLetters() {
        Emulator.onGame(() -> {
            Widget key = new Widget();
            Widget letters = new Widget();
            key.tag = 128;
            // The key widget's tag marks the pressed key as one bit, 128 being key 7, and the
            // letters widget receives that key's characters.
            app.handleKeyInput(key, letters);
            assertEquals("key 7 from offset 0", "pqrs7", Emulator.str(letters.text));
            assertTrue(letters.multiTap);
            app.handleKeyInput(key, letters);
            assertEquals("same key: first letter to the end", "qrs7p", Emulator.str(letters.text));
            key.tag = 4;
            key.action = 1;
            app.handleKeyInput(key, letters);
            assertEquals("another key starts over from its offset", "bc2a", Emulator.str(letters.text));
            key.tag = 2;
            app.handleKeyInput(key, letters);
            assertFalse("key 1 has one character: tapping ends", letters.multiTap);
            assertEquals("bc2a", Emulator.str(letters.text));
            // In input mode 1 each key gives one character, so multiTap stays false; mode 0 is set
            // back for the next check.
            app.setInputMode(1);
            key.tag = 128;
            app.handleKeyInput(key, letters);
            assertFalse("digits mode: one character a key", letters.multiTap);
            app.setInputMode(0);
            key.tag = 3;
            app.handleKeyInput(key, letters);
            assertFalse("two key bits: no key", letters.multiTap);
        });
    }

    @Test
    public void namesKeepTenBytesZeroPadded() {
        Emulator.onGame(() -> {
            // Given 12 bytes, setName keeps only the first 10, and getName returns an 11-byte
            // array whose text ends with a zero.
            app.setName(Emulator.bytes("abcdefghijkl"), 12);
            app.setOwner(Emulator.bytes("xy"), 2);
            assertEquals("abcdefghij", Emulator.str(app.getName()));
            assertEquals(11, app.getName().length);
            app.setName(Emulator.bytes("ab"), 2);
            byte[] record = Emulator.record();
            // Record bytes 10..20 hold the name, padded with zeros after a shorter one.
            assertArrayEquals(new byte[] {'a', 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(record, 10, 21));
            assertEquals("xy", Emulator.str(app.getOwner()));
        });
    }

    @Test
    public void resetPetGivesStartingValues() {
        Emulator.onGame(() -> {
            app.setLanguage(1);
            app.addSetting(2);
            // Settings and language live in record bytes 0..8, which resetPet keeps, while coins
            // set to 99 beforehand go back to 25.
            app.setCoins(99);
            newPet();
            assertTrue(app.isAlive());
            assertEquals("rex", Emulator.str(app.getName()));
            assertEquals("ann", Emulator.str(app.getOwner()));
            assertNull(app.pendingName);
            assertEquals(1, app.getStatValue(0));
            for (int i = 0; i < 4; i++) {
                // Values are scaled by 4096: the first four slots start at 80.0, slot 4 at 40.0,
                // the balance at 60.0 and timer 4 at 100.0.
                assertEquals(80 << 12, app.getSlotValue(i));
            }
            assertEquals(40 << 12, app.getSlotValue(4));
            assertEquals(60 << 12, app.getBalance());
            assertEquals(25, app.getCoins());
            assertEquals(1, app.getExp());
            assertEquals(100 << 12, app.getTimer(4));
            assertEquals(0, app.getStage());
            assertArrayEquals("defaultPos items owned", new int[] {1, 0x20001, 0, 0},
                new int[] {app.getRecentAction(0), app.getRecentAction(1), app.getRecentAction(2), app.getRecentAction(3)});
            assertEquals(0, app.eventCount);
            assertTrue("bytes 0..8 survive", app.hasSetting(2));
            assertEquals(1, app.getLanguage());
            assertEquals(20, Game.readInt(Emulator.record(), 0));
        });
    }

    @Test
    public void usingItemsEquipsTheNextAndGrowsThePet() {
        Emulator.onGame(() -> {
            newPet();
            app.clearEvents();
            // useItem returns false for an item not in the owned list; using item 1 replaces it
            // with item 2, moves the stage to 1 and posts three events.
            assertFalse("not owned", app.useItem(0x40001));
            assertTrue(app.useItem(1));
            assertArrayEquals("the next slot 0 item, list kept sorted", new int[] {2, 0x20001, 0},
                new int[] {app.getRecentAction(0), app.getRecentAction(1), app.getRecentAction(2)});
            assertEquals(1, app.getStage());
            assertEquals("ann used an item.", Emulator.str(app.takeEvent()));
            assertEquals("New item unlocked!", Emulator.str(app.takeEvent()));
            assertEquals("New food: Treat", Emulator.str(app.takeEvent()));
            assertEquals(0, app.eventCount);

            assertTrue(app.useItem(2));
            assertEquals(4, app.getRecentAction(0));
            assertEquals("second stage reached at 2 uses", 1, app.getAgeStage());
            // Coins go from 25 to 50 through the growth bonus, and the last of the four events is
            // a negative row, so only takeNegatedEvent returns it.
            assertEquals("bonus 25 paid through hunger into coins", 50, app.getCoins());
            assertEquals(0, app.getHunger());
            assertEquals(25, app.getHealth());
            assertEquals(4, app.eventCount);
            for (int i = 0; i < 3; i++) {
                assertNotNull(app.takeEvent());
            }
            assertEquals("Your pet has grown! Bonus: 25", Emulator.str(app.takeNegatedEvent()));
        });
    }

    @Test
    public void eventQueueIsFifoAndNegativeRowsHaveTheirOwnTaker() {
        Emulator.onGame(() -> {
            app.setOwner(Emulator.bytes("ann"), 3);
            app.clearEvents();
            // A row is built by begin, append and commit; a row begun with beginNegativeEvent is
            // negative, and takeEvent returns null while such a row is at the head.
            app.beginEvent(211);
            app.appendNegativeEvent(2001);
            app.commitEvent();
            app.beginNegativeEvent(234);
            app.appendEvent(25);
            app.commitEvent();
            app.queueAndCommit(213);
            app.queueAndCommit(0);
            assertEquals("id 0 is never queued", 3, app.eventCount);
            assertEquals("ann, welcome back!", Emulator.str(app.takeEvent()));
            assertNull("negative head", app.takeEvent());
            assertEquals("Your pet has grown! Bonus: 25", Emulator.str(app.takeNegatedEvent()));
            assertNull("positive head", app.takeNegatedEvent());
            assertEquals("Your pet feels better.", Emulator.str(app.takeEvent()));
            assertEquals("Your pet feels better.", Emulator.str(app.peekEvent()));
            assertNull(app.takeEvent());
            // Forty commits into an empty queue leave 32 rows, and clearEvents empties it again
            // for the next test.
            for (int i = 0; i < 40; i++) {
                app.queueAndCommit(213);
            }
            assertEquals("32 rows at most", 32, app.eventCount);
            app.clearEvents();
        });
    }
}
