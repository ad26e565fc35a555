/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.SoundListener (a device API no registry
 * serves). Only the member the game calls.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
