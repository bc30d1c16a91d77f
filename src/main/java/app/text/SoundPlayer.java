package app.text;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One music track, /music/name.wav, played at GCanvas.soundGain.
 */
public final class SoundPlayer {
    public static Player player;
    private final String name;

    public SoundPlayer(final String name) {
        this.name = name;
    }

    public final void open() throws Exception {
        final InputStream in = getClass().getResourceAsStream("/music/" + this.name + ".wav");
        player = Manager.createPlayer(in, "audio/x-wav");
        player.realize();
        player.prefetch();
        applyGain();
    }

    /** Plays the track once from its start. */
    public static void startPlayback() throws Exception {
        player.setLoopCount(1);
        player.start();
    }

    /** The gain has changed: the track goes on at the new gain. */
    public final void pause() {
        applyGain();
    }

    public final void close() throws Exception {
        if (player == null) return;
        player.stop();
        player.close();
        player = null;
    }

    private static void applyGain() {
        if (player == null) return;
        final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) volume.setLevel(GCanvas.soundGain);
    }
}
