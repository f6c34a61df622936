/*
 * Starts one MIDI resource at a time through MMAPI. It closes the previous player before making
 * the next one. It also remembers the last sound number asked for, so repeated calls on every
 * frame don't restart the sound.
 */
package albezo;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the scenes' sounds, /<sound>.mid, through MMAPI.
 */
public final class Audio {
    private Player player;
    /**
     * The last sound asked for. -1 matches no sound, so the first call always starts one.
     */
    private int sound = -1;

    /**
     * A call for the sound already started does nothing, since render repeats it on every frame.
     * A device without sound only leaves the scene silent.
     */
    void play(int sound, int loops, int volume) {
        if (sound == this.sound) {
            return;
        }
        // Set before the attempt, so a sound that fails to load is not tried again on the next
        // frame.
        this.sound = sound;
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream(
                    "/".concat(String.valueOf(sound)).concat(".mid")), "audio/midi");
            // Controls can be fetched only from a realized player, which is why realize comes
            // before getControl.
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
