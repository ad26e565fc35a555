/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl (a device API no registry
 * serves). Only the members the game calls. The emulator has no vibra motor: the stand-in keeps
 * whether one would be running, and for how long.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static long vibraUntil;

    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }
}
