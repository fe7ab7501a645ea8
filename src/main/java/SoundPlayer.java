import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the tunes that Battle reads from "/d" into SlotGame.tunes. Each tune is a MIDI file, and
 * sound id n plays tune n: ids 0..4 are the music tracks, the higher ids effects. An id without a
 * tune is ignored. When the device cannot play, everything stays silent.
 */
public final class SoundPlayer {
    /**
     * 0 plays music and effects, 1 effects only.
     */
    public static byte mode;
    /**
     * The music id that plays, -1 for none.
     */
    public static int currentTrack = -1;
    private static int volume = 100;
    /**
     * One player per tune, made when first played. Null when the device has no sound.
     */
    private static Player[] players;

    /**
     * Runs once the tunes are loaded.
     */
    public static void init() {
        players = new Player[SlotGame.tunes.length];
    }

    /**
     * Plays a sound loops times, -1 for ever. Music replaces the music that plays.
     */
    public static void play(int id, int loops) {
        if (players == null || id >= players.length || SlotGame.tunes[id].length == 0 || id < 5 && mode == 1) {
            return;
        }
        if (id < 5) {
            stop();
            currentTrack = id;
        }
        try {
            Player player = players[id];
            // A player that played its loops to the end is closed and is made again.
            if (player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(new ByteArrayInputStream(SlotGame.tunes[id]), "audio/midi");
                if (player.getState() == Player.CLOSED) {
                    // It could not open the sound device.
                    players = null;
                    return;
                }
                player.realize();
                players[id] = player;
            }
            setLevel(player);
            player.setLoopCount(loops);
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops all sound.
     */
    public static void stop() {
        currentTrack = -1;
        for (int i = 0; players != null && i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Sets the volume, 0..100, of the players made so far and of those to come.
     */
    public static void setVolume(int volume) {
        SoundPlayer.volume = volume;
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null) {
                setLevel(players[i]);
            }
        }
    }

    private static void setLevel(Player player) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
        }
    }
}
