package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI song playback coordinator. Wraps a {@link javax.microedition.media.Player}
 * and, through {@link PackageIndex}, pulls MIDI data from the shared resource
 * package (/music.idx + /music.pkg), handing a ByteArrayInputStream to
 * {@code Manager.createPlayer}.
 * <p>
 * Volume is mapped to the phone's VolumeControl in five steps (0=off).
 */
public final class MusicPlayer {

    /**
     * Lazily created by getInstance(); synchronized there so two first callers cannot create two
     * instances.
     */
    private static MusicPlayer instance;

    /** Master on/off switch for music. */
    public boolean enabled = true;

    // Current MIDI Player instance (null between songs).
    private Player player;

    // Set when a song is requested or restored; cleared by update().
    private boolean loadPending;

    // Last requested song key (set by playSong and load, applied by update).
    private String requestedSong;

    public boolean paused;

    private VolumeControl volumeControl;

    // 0..5; 0 disables playback entirely.
    public int volumeLevel = 3;

    public boolean playing;

    // Key of the song currently loaded (used to skip redundant loads).
    private String currentSong;

    // PackageIndex reading the shared music archive (/music.idx + /music.pkg).
    private PackageIndex songIndex = new PackageIndex("/music.idx", "/music.pkg");

    // Frames update() waits before doing any work.
    public int idleTimer;

    // Counts update() calls.
    private int tickCount;

    private MusicPlayer() {
    }

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Arms a 60-frame idle delay before update() resumes work.
     */
    public final void resetIdleTimer() {
        // update() returns before counting this down while paused, so the delay only elapses on
        // unpaused ticks.
        idleTimer = 60;
    }

    /** MIME type handed to Manager.createPlayer for every MIDI asset. */
    private static String getMimeType() {
        return "audio/midi";
    }

    /** Restores the requested song key from a save stream. */
    public final void load(DataInputStream in) {
        try {
            // The flag is set before the read, so a failed read still leaves a pending load with
            // the previous requested key.
            loadPending = true;
            String song = in.readUTF();
            // save writes "" when no song was requested.
            requestedSong = song.length() > 0 ? song : null;
        } catch (Exception e) {
        }
    }

    public final void save(DataOutputStream out) {
        try {
            out.writeUTF(requestedSong == null ? "" : requestedSong);
        } catch (Exception e) {
        }
    }

    /** Stops playback, closes the Player, and forgets the current song key. */
    public final void release() {
        // stopPlayer normally closes and clears the player already; the close below runs only when
        // stopPlayer threw before clearing it.
        stopPlayer();
        if (player != null) {
            player.close();
            player = null;
        }
        currentSong = null;
    }

    /**
     * Cycles volume up in five discrete steps (0=off, stepping 1→5).
     * Level 5 wraps back to 0 and disables playback.
     */
    public final void volumeUp() {
        // Sequence is 0→1→…→5→0: pressing up at 5 turns music off and stops the player.
        if (volumeLevel < 5) {
            volumeLevel++;
            if (volumeLevel > 0) {
                enabled = true;
            }
        } else {
            volumeLevel = 0;
            enabled = false;
            stopPlayer();
        }
        setVolume(volumeLevel);
    }

    /**
     * Cycles volume down in five discrete steps (level 5 → 1 → 0).
     * Level 0 wraps back to 5 and re-enables playback.
     */
    public final void volumeDown() {
        // Sequence is 5→4→…→0→5: reaching 0 turns music off and stops the player; pressing down at
        // 0 jumps to full volume.
        if (volumeLevel > 0) {
            volumeLevel--;
            if (volumeLevel == 0) {
                enabled = false;
                stopPlayer();
            }
        } else {
            volumeLevel = 5;
            enabled = true;
        }
        setVolume(volumeLevel);
    }

    /**
     * Maps a 0..5 step to the phone's native volume range (0,20,40,60,80,100).
     * Only the stored level changes while no VolumeControl is known.
     */
    private void setVolume(int level) {
        volumeLevel = level;
        if (volumeControl == null) {
            return;
        }
        // Example: level 3 gives 60 on the VolumeControl's 0..100 scale.
        volumeControl.setLevel(level * 20);
    }

    /** A count of 0 is treated as -1 (loop forever). */
    private void setLoopCount(int loops) {
        if (player == null) {
            return;
        }
        if (loops == 0) {
            loops = -1;
        }
        try {
            player.setLoopCount(loops);
        } catch (Exception e) {
        }
    }

    private void play(String song, String mimeType, int loopCount) {
        // Skips reloading only when the same song already has a player; a missing player forces a
        // fresh load even for the same key.
        if (player != null && song != null && song.equals(currentSong)) {
            return;
        }
        String mime = getMimeType();
        // Recorded before loading, so a failed load still leaves the key for update() to retry
        // while the player stays null.
        currentSong = song;
        try {
            // Closing the old player also clears volumeControl, so the control is looked up again
            // from the new player below.
            stopPlayer();
            byte[] midiBytes = songIndex.readResource(song);
            player = Manager.createPlayer(new ByteArrayInputStream(midiBytes), mime);
            Thread.sleep(20);
            player.prefetch();
            Thread.sleep(20);
            Control[] controls = player.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                    break;
                }
            }
            // Applies the stored level to the new player's control; with no VolumeControl found
            // only the field is kept.
            setVolume(volumeLevel);
        } catch (Exception e) {
        }
        // Runs even when loading failed; setLoopCount returns early if no player was created.
        setLoopCount(-1);
    }

    /**
     * Loads a song from the /music package by filename,
     * stopping any current song first.
     */
    private void loadSong(String filename) {
        currentSong = filename;
        String mime = getMimeType();
        try {
            stopPlayer();
            byte[] midiBytes = songIndex.readResource(filename);
            player = Manager.createPlayer(new ByteArrayInputStream(midiBytes), mime);
            Thread.sleep(20);
            player.prefetch();
            Thread.sleep(20);
            // Find volume control from the player's controls
            Control[] controls = player.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                    break;
                }
            }
            setVolume(volumeLevel);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the loaded player unless music is off, paused or already playing.
     */
    private void startPlayback() {
        // Loading only prefetches; playback begins only here, and playing is set so later ticks
        // skip start().
        if (!enabled) {
            return;
        }
        if (player == null) {
            return;
        }
        if (playing) {
            return;
        }
        try {
            if (paused) {
                return;
            }
            player.start();
            playing = true;
        } catch (Exception e) {
        }
    }

    public final void stop() {
        stopPlayer();
    }

    private void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            // Cleared first so the flag is reset even if stop or close throws; in that case player
            // and volumeControl keep their old values.
            playing = false;
            player.stop();
            player.close();
            player = null;
            volumeControl = null;
        } catch (Exception e) {
        }
    }

    /**
     * Call this every frame from the game loop. Handles automatic song
     * switching, playback controls, etc.
     */
    public final void update() {
        tickCount++;
        // Paused returns before the idle countdown, so tickCount advances but idleTimer does not.
        if (paused) return;
        if (idleTimer > 0) {
            idleTimer--;
            return;
        }

        // A pending request takes one whole tick: this branch never starts playback, it only
        // records the key or stops a player holding another song.
        if (loadPending) {
            loadPending = false;

            if (!this.enabled) {
                // Disabled - just record what should play later
                currentSong = requestedSong;
                return;
            }

            // With no player, recording the key is enough; the reload path below loads it on a
            // later tick.
            if (player == null) {
                this.currentSong = requestedSong;
                return;
            }

            // Time to switch songs
            if (requestedSong != null && !requestedSong.equals(currentSong)) {
                // Stopping nulls the player, so on the next tick the player == null path loads the
                // new song.
                stopPlayer();
                currentSong = requestedSong;
            }
            return;
        }

        if (!this.enabled || currentSong == null) {
            return;
        }

        // play() only prefetches, so playing is reset and a start is attempted in the same tick.
        if (player == null) {
            // Try to reload current song
            play(currentSong, getMimeType(), -1);
            playing = false;
            startPlayback();
            return;
        }

        if (!playing) {
            // Try to start playback
            startPlayback();
            return;
        }
    }

    /**
     * Reloads the current song when its player is gone, then starts playback.
     */
    private void retryPlay() {
        if (currentSong == null) {
            return;
        }
        if (player == null) {
            // Reload song from scratch
            play(currentSong, getMimeType(), -1);
            playing = false;
            startPlayback();
            return;
        }
        if (!playing) {
            // Try to start
            startPlayback();
        }
    }

    /**
     * Applies the requested song: records it when music is off or no player
     * exists, otherwise stops the current player if another song was requested.
     */
    private void switchSong() {
        // Clearing first means the request is consumed even when it is only recorded.
        loadPending = false;

        if (!enabled) {
            currentSong = requestedSong;
            return;
        }

        if (player == null) {
            currentSong = requestedSong;
            return;
        }

        if (requestedSong == null) {
            return;
        }

        if (requestedSong.equals(currentSong)) {
            return;
        }

        stopPlayer();
        currentSong = requestedSong;
    }

    /**
     * Requests a song and loads it right away, looping forever.
     */
    public final void playSong(String title) {
        if (title == null) {
            return;
        }
        // The immediate load makes currentSong equal requestedSong, so the next pending tick keeps
        // this player and the tick after starts it.
        this.loadPending = true;
        this.requestedSong = title;
        play(title, getMimeType(), -1);
    }

    public final void suspend() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        // Cleared so startPlayback, which skips while playing is set, calls start() again on a
        // later update; suspend() does not stop the player.
        playing = false;
    }

}
