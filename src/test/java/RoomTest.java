/*
 * Runs the room job end to end: each test starts a fresh game, creates a pet through the screens,
 * and checks the room's map, the pet's movement after a call, the shop's coin check and how queued
 * events are shown. Waits go through Emulator.waitFor so a check runs only once its state holds
 * between frames, and tearDown stops the game after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job "the room": pet and objects, falling meters, the shop's coin check, the message queue. */
public class RoomTest {
    @After
    public void tearDown() {
        Emulator.stop();
    }

    private static PetRoomScreen room() {
        Emulator.startAtTitle();
        Emulator.newPet();
        return (PetRoomScreen) Emulator.top();
    }

    @Test
    public void petAndObjectsLiveInTheMapAndMetersFall() {
        PetRoomScreen room = room();
        MapLevel map = room.map;
        assertNotNull(map);
        assertTrue(map.player instanceof PetController);
        assertSame(map.player, room.activePet);
        for (int kind : new int[] {0, 1, 5}) {
            assertNotNull("object of kind " + kind, map.findByKind(kind));
        }
        int[] before = room.activePet.meterValues.clone();
        // The delta of 2000 units, under 0.5 at 4096 units per point, allows for decay between
        // creating the room and reading the meters.
        assertEquals("starts from the saved meter", PetsApp.instance.getSlotValue(2), before[2], 2000);
        // Real time passes here so that the game loop's own ticks apply the decay.
        Emulator.sleep(1500);
        int[] after = room.activePet.meterValues.clone();
        // meter 0 decays only once resetDecay(0) ran (its limit reached); 1..3 from the start
        for (int i = 1; i < 4; i++) {
            assertTrue("meter " + i + " fell: " + before[i] + " -> " + after[i], after[i] < before[i]);
        }
    }

    @Test
    public void aCallBringsTheWanderingPetToTheHand() throws Exception {
        final PetRoomScreen room = room();
        final MapLevel map = room.map;
        // mode is private, so it is read by reflection.
        final java.lang.reflect.Field mode = PetRoomScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        // as when the pet's pause at the hand runs out: the wander spot at the top score
        Emulator.onGame(() -> map.findByKind(0).interest = 409600);
        Emulator.waitFor("wandering", () -> room.activePet.currentTarget == map.findByKind(0));
        // Fire while the pet wanders calls it: mode becomes 7 at once, and 10 once the pet's
        // target is the kind 1 object.
        Emulator.press(Emulator.FIRE);
        assertEquals("called: waits for the pet", 7, mode.getInt(room));
        Emulator.waitFor("the Play/Feed row", () -> {
            try {
                return mode.getInt(room) == 10 && room.activePet.currentTarget == map.findByKind(1);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void shopSellsOnlyWhatTheCoinsPay() {
        PetRoomScreen room = room();
        final PetsApp app = PetsApp.instance;
        // first shop row: item 0, price 5
        int price = GameTables.itemTable[0][1];
        // Spending coins minus (price - 1) leaves exactly price - 1, e.g. 4 coins for a price of
        // 5, one short.
        Emulator.onGame(() -> app.spendCoins(app.getCoins() - (price - 1)));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // With too few coins the purchase shows a Carousel whose tag 7001 widget has text 94, and
        // the coins stay unchanged.
        Emulator.waitFor("refusal", () -> Emulator.idle() && Emulator.top() instanceof Carousel);
        assertEquals("not enough coins", 94, ((Widget) Emulator.child(Emulator.top(), 7001)).textId);
        assertEquals(price - 1, app.getCoins());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("shop again", () -> Emulator.idle() && Emulator.top() == room);

        // One more coin makes coins equal to the price, which is enough: the purchase goes through
        // and leaves 0.
        Emulator.onGame(() -> app.addCoins(1));
        Emulator.press(Emulator.FIRE);
        // The pause lets any message scene appear before checking that the room is still on top.
        Emulator.sleep(200);
        assertSame("bought: no message", room, Emulator.top());
        assertEquals(0, app.getCoins());
    }

    @Test
    public void queuedEventsShowOneAfterAnother() {
        final PetRoomScreen room = room();
        final PetsApp app = PetsApp.instance;
        Emulator.onGame(() -> {
            // Two events are queued at once, the negative one first, and they are shown in that
            // order.
            app.beginNegativeEvent(234);
            app.appendEvent(25);
            app.commitEvent();
            app.queueAndCommit(213);
        });
        String[] expected = {"Your pet has grown! Bonus: 25", "Your pet feels better."};
        for (int i = 0; i < 2; i++) {
            final int left = 1 - i;
            Emulator.waitFor("message " + i, () -> Emulator.idle() && Emulator.top() instanceof Carousel);
            assertEquals(expected[i], Emulator.str(((Widget) Emulator.child(Emulator.top(), 7001)).text));
            assertEquals("the next waits", left, app.eventCount);
            // Each message is a second scene over the room, and eventCount falls by one as it is
            // shown; the right soft key dismisses it.
            assertEquals("one message at a time", 2, app.scenes.size);
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.waitFor("room again", () -> Emulator.idle() && Emulator.top() == room);
    }
}
