import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound manager: plays the sound entries of a pack (each one a WAV file) through MMAPI.
 * Sound i is entry i of pack /6. Nothing plays while the volume is 0, and player errors are
 * swallowed so that sound never stops the game.
 */
final class Effect {

    private static byte[][] sounds;
    private static Player[] players;
    /** The player of the last sound started with command 0 (music). */
    private static Player music;
    /**
     * Only whether this is 0 is used; no level is set on the players.
     */
    private static int volume = 100;

    /** Makes room for count sounds. */
    static void load(int count) {
        sounds = new byte[count][];
        players = new Player[count];
    }

    /** Loads sound id from entry id of the pack; id -1 loads nothing. */
    static void loadData(String pack, int id) {
        // A loaded sound is kept; the pack is opened only for a new one. load must have sized the
        // tables first.
        if (id < 0 || sounds[id] != null) {
            return;
        }
        GameBase.openResource(pack);
        sounds[id] = GameBase.loadData(id);
    }

    /**
     * Plays sound slot (-1: none) loops times, 0 = until stopped. Command 0 is music, which
     * isPlaying and stop refer to; other commands are effects.
     */
    static void play(int cmd, int slot, int loops, int level, int priority) {
        if (slot < 0 || volume == 0 || sounds[slot] == null) {
            return;
        }
        try {
            Player p = players[slot];
            // One player per slot, created on first play and then reused.
            if (p == null) {
                p = players[slot] = Manager.createPlayer(new ByteArrayInputStream(sounds[slot]), "audio/x-wav");
                p.realize();
            } else {
                // Replaying rewinds the same player, so a sound never overlaps itself.
                p.stop();
                p.setMediaTime(0);
            }
            // An MMAPI loop count of -1 repeats until stopped; 0 here maps to it.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
            if (cmd == 0) {
                music = p;
            }
        } catch (Exception e) {
        }
    }

    private static void stop(Player p) {
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Stops the music. */
    static void stop() {
        stop(music);
        music = null;
    }

    static void stopAll() {
        // pause stops every player, the music included.
        pause(0);
        music = null;
    }

    /** Halts every sound where it is (the game is interrupted). */
    static void pause(int channel) {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                stop(players[i]);
            }
        }
    }

    static boolean isPlaying(int channel) {
        // The channel is not used; only the music counts.
        return music != null && music.getState() == Player.STARTED;
    }

    /** True while sound is off. */
    static boolean isDisabled(int channel) {
        // sounds is null before load and after release.
        return volume == 0 || sounds == null;
    }

    /** 0 turns sound off and stops what plays. */
    static void setVolume(int level) {
        volume = level;
        if (level == 0) {
            stopAll();
        }
    }

    /** Players run by themselves; there is nothing to poll each frame. */
    static void update() {
    }

    /** Closes the players from slot first on; their sounds stay loaded. */
    static void clearCache(int first) {
        if (players == null) {
            return;
        }
        for (int i = first; i < players.length; i++) {
            if (players[i] != null) {
                // The music reference is dropped with its player, so isPlaying and stop never
                // reach a closed player.
                if (players[i] == music) {
                    music = null;
                }
                players[i].close();
                players[i] = null;
            }
        }
    }

    /** All sounds of the pack form one set, so there is no set to switch. */
    static void selectSet(int set) {
    }

    static void release() {
        clearCache(0);
        sounds = null;
        players = null;
    }
}
