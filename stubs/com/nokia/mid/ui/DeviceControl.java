/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl (a device API no registry
 * serves). Only the members the game calls. The emulator has no vibra motor: a call only checks
 * its arguments.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        if (frequency < 0 || frequency > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
    }

    public static void stopVibra() {
    }
}
