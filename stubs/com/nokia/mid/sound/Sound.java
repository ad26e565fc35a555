/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound (a device API no registry serves).
 * Only the members the game calls. There is no audio device here: a sound keeps its state, and a
 * play runs on a timer for as long as its data would last (one millisecond a byte, at least
 * 100 ms) a loop, then stops and tells its listener. play(0) loops until stop().
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final long loopMillis;
    private int state = SOUND_STOPPED;
    private SoundListener listener;
    private Thread player;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        loopMillis = Math.max(100, data.length);
    }

    public void setSoundListener(SoundListener l) {
        listener = l;
    }

    public int getState() {
        return state;
    }

    public void setGain(int g) {
    }

    public synchronized void play(final int loops) {
        if (loops < 0) {
            throw new IllegalArgumentException();
        }
        stop();
        state = SOUND_PLAYING;
        final Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(loops == 0 ? Long.MAX_VALUE : loopMillis * loops);
                } catch (InterruptedException e) {
                    return;
                }
                finish(this);
            }
        };
        player = t;
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            t = player;
            player = null;
        }
        if (t != null) {
            t.interrupt();
            changeState();
        }
    }

    private void finish(Thread t) {
        synchronized (this) {
            if (player != t) {
                return;
            }
            player = null;
        }
        changeState();
    }

    private void changeState() {
        state = SOUND_STOPPED;
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
