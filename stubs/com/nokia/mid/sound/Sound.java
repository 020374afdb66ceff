// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// The phone's tone player is a device: this stand-in keeps the tune and plays no audio.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
