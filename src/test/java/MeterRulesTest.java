/*
 * Builds one pet through the title and new-pet screens before all tests, then checks
 * PetController's meter decay and clamping and PetsApp's band, colour and balance rules against
 * it. Meter calls run inside Emulator.onGame so they never overlap a frame's update or paint, and
 * a failed assertion still unpauses the game through onGame's finally block.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pet's meters: decay per tick, the care thresholds and the colour/mood bands. */
public class MeterRulesTest {
    static PetsApp app;
    static PetController pet;

    @BeforeClass
    public static void start() {
        app = Emulator.startAtTitle();
        Emulator.newPet();
        // All tests share this pet and JUnit sets no test order, so each test sets or measures
        // relative to the meter values it needs.
        pet = ((PetRoomScreen) Emulator.top()).activePet;
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void decayIsRateTimesMillisecondsOver1024() {
        Emulator.onGame(() -> {
            assertEquals("body 0: mode 0", 0, app.getMode());
            int[] before = pet.meterValues.clone();
            // A tick of 1024 ms moves each meter by exactly its rate: meter 2 goes from v to v -
            // 352, and meters 0 and 4 stay put.
            pet.tick(1024);
            int[] rates = {0, -153, -352, -153, 0};
            for (int i = 0; i < 5; i++) {
                assertEquals("meter " + i, before[i] + rates[i], pet.meterValues[i]);
            }
        });
    }

    @Test
    public void crossingsPostTheirEventsOnceAndMetersClamp() {
        Emulator.onGame(() -> {
            app.clearEvents();
            app.clearFlags();
            // Setting the meter to 204801 (50.0 at 4096 units per point, plus one) and then taking
            // 1 lands on 204800, so the half mark is crossed whatever the meter held before.
            pet.addMeter(1, 204801 - pet.meterValues[1]);
            pet.addMeter(1, -1);
            assertEquals("half-full crossing", "Your pet needs some care.", Emulator.str(app.takeEvent()));
            pet.addMeter(1, 102401 - pet.meterValues[1]);
            pet.addMeter(1, -1);
            assertEquals("below 25.0", "ann, your pet is dirty.", Emulator.str(app.takeEvent()));
            pet.addMeter(1, -1);
            assertEquals("staying low posts nothing", 0, app.eventCount);
            // Both -500000 and +900000 overshoot the range, which clamps them to 0 and to 409600
            // (100 << 12).
            pet.addMeter(1, -500000);
            assertEquals(0, pet.meterValues[1]);
            assertEquals("empty; below 10.0 is the seen low flag again", 1, app.eventCount);
            assertEquals("ann, your pet is filthy!", Emulator.str(app.takeEvent()));
            pet.addMeter(1, 900000);
            assertEquals(409600, pet.meterValues[1]);
            app.clearEvents();
        });
    }

    @Test
    public void balanceBandsAndColours() {
        int[] values = {81919, 81920, 163840, 327679, 327680};
        int[] bands = {-1, 0, 1, 2, 3};
        for (int i = 0; i < values.length; i++) {
            assertEquals(bands[i], PetsApp.getIndexForValue(values[i]));
        }
        assertEquals(13369344, PetsApp.colorForLevel(102399));
        assertEquals(13421568, PetsApp.colorForLevel(102400));
        assertEquals(3329330, PetsApp.colorForLevel(270336));
        Emulator.onGame(() -> {
            app.subtractBalance(1 << 30);
            assertEquals(0, app.getBalance());
            app.addBalance(1 << 30);
            assertEquals("capped at 100.0", 100 << 12, app.getBalance());
        });
    }
}
