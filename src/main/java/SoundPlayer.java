import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Game's sound and vibration. Keeps one Sound per loaded id and at most one playing sound. Playing
 * reuses the loaded Sound object, and the vibration countdown is separate from the device's own
 * 500 ms duration.
 */
public final class SoundPlayer implements SoundListener {
    public static boolean vibrationEnabled = false;
    private Sound playingSound;   // currently playing sound object
    private Sound loadedSound;  // loaded sound data
    private int vibrateTicks;  // vibration countdown timer
    private Hashtable sounds = new Hashtable();  // loaded Sound per resource id
    private int loopCount = 1;  // passed to Sound.play: 1 = once, 0 = until stopped
    private int gain = 255;  // Nokia gain 0..255 set on every loaded sound

    /**
     * Vibration is probed once, here.
     */
    public SoundPlayer() {
        probeVibration();
    }

    /**
     * Loads the sound resource id and keeps it under that id; nothing is kept when it fails.
     */
    public final void load(int id) {
        loadedSound = null;
        loadSound(id);
        if (loadedSound != null) {
            loadedSound.setGain(gain);
            sounds.put(new Integer(id), loadedSound);
        }
    }

    /**
     * Plays the sound loaded under id once, stopping any other; an id never loaded only stops.
     */
    public final void play(int id) {
        loadedSound = (Sound) sounds.get(new Integer(id));
        loopCount = 1;
        play();
    }

    /**
     * Plays the sound loaded under id in a loop until stop.
     */
    public final void playLooped(int id) {
        loadedSound = (Sound) sounds.get(new Integer(id));
        loopCount = 0;
        play();
    }

    public final boolean isPlaying(int id) {
        Sound sound = (Sound) sounds.get(new Integer(id));
        return sound != null && sound == playingSound && sound.getState() == Sound.SOUND_PLAYING;
    }

    /**
     * The Nokia Sound cannot pause, so the playing sound stops.
     */
    public final void pause() {
        stop();
    }

    /**
     * volume 0..100 sets the gain of every loaded sound and of those loaded later.
     */
    public final void setVolume(int volume) {
        gain = volume * 255 / 100;
        for (Enumeration e = sounds.elements(); e.hasMoreElements();) {
            ((Sound) e.nextElement()).setGain(gain);
        }
    }

    public final void update(int elapsed) {
        tickVibration(elapsed);
    }

    /**
     * Loads a sound resource by ID. If a valid resource is found,
     * creates a new Sound object from its data.
     */
    public final void loadSound(int soundResId) {
        // An id of 0 or less, missing data or a failed creation all leave the previous loadedSound
        // in place.
        if (soundResId <= 0) return;

        try {
            byte[] soundData;
            if ((soundData = PetsApp.readResource(soundResId)) != null && soundData.length > 0) {
                loadedSound = new Sound(soundData, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Probes whether the device supports vibration.
     * Attempts to start vibration; if successful, sets the static flag.
     */
    public static void probeVibration() {
        // The flag is static, so one probe decides vibration for every instance. A failing call
        // leaves it false.
        vibrationEnabled = false;
        try {
            DeviceControl.startVibra(1, 0); // tests if vibra API is available
            vibrationEnabled = true;
        } catch (Exception e) {
        }
    }

    /**
     * Triggers vibration for the given duration.
     * @param ticks vibration countdown, decreased by tickVibration
     * @return true if vibration was started or is already running
     */
    public final boolean vibrate(int ticks) {
        if (!vibrationEnabled) return false;
        // A running countdown is neither restarted nor extended.
        if (vibrateTicks > 0) return true; // already vibrating
        boolean started = true;
        try {
            // The device stops after 500 ms on its own, and ticks only decides when stopVibra runs
            // and when another call may start. With ticks ≤ 0 no countdown runs, so each call
            // starts vibration again.
            DeviceControl.startVibra(100, 500); // 100% intensity, 500 ms
            vibrateTicks = ticks;
        } catch (Exception e) {
            started = false;
        }
        return started;
    }

    /**
     * Starts playing the loaded sound, loopCount times (0 = until stopped).
     * Sets up a sound listener so play completion triggers cleanup.
     */
    public final void play() {
        try {
            // stop() clears playingSound but keeps loadedSound, so the same sound can be played
            // again.
            stop();
            if (loadedSound != null) {
                playingSound = loadedSound;
                playingSound.setSoundListener(this);
                playingSound.play(loopCount);
            }
        } catch (Exception e) {
            if (playingSound != null) {
                playingSound.stop();
                playingSound = null;
            }
        }
    }

    /**
     * Stops any currently playing sound.
     */
    public final void stop() {
        try {
            if (playingSound != null) {
                playingSound.stop();
                playingSound = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decrements the vibration timer by elapsed ticks.
     * Stops vibration via DeviceControl when timer expires.
     */
    public final void tickVibration(int elapsed) {
        if (vibrateTicks > 0) {
            vibrateTicks -= elapsed;
            // vibrateTicks can end below zero: 5 ticks followed by two steps of 3 gives -1.
            // soundStateChanged releases the sound only when the countdown is exactly 0.
            if (vibrateTicks <= 0) {
                DeviceControl.stopVibra();
            }
        }
    }

    /**
     * Called when the sound's state changes.
     * When the playing sound reports state 1 and no vibration is pending,
     * it is stopped and released.
     */
    public final void soundStateChanged(Sound sound, int state) {
        // State changes reported by any other Sound object are ignored.
        if (state == 1 && vibrateTicks == 0 && playingSound != null && playingSound == sound) {
            try {
                playingSound.stop();
            } catch (Exception e) {
            }
            playingSound = null;
        }
    }
}
