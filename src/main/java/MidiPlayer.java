import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MIDI resource as playable music; the owning GameBase tracks at most one current player
 * through currentMusic.
 */
public class MidiPlayer {

    protected MidiPlayer(GameBase manager, String resourceName) {
        this.manager = manager;
        // midiData may be null when the resource is missing; isEmpty reports that, and play or
        // restart would then throw and be swallowed.
        this.midiData = this.manager.loadResource(resourceName);
    }

    public boolean isEmpty() {
        return (this.midiData == null);
    }
    public void setVolume(int level) {
        if (this.player != null) {
            VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(level);
            }
        }
    }

    public void play(int loopCount) {
        try {
            this.loopCount = loopCount;
            // Only one track plays at a time: the previous current music is stopped, closed and
            // unregistered before the new player is built.
            if (this.manager.currentMusic != null) {
                this.manager.currentMusic.stopAndDetach();
            }
            // A fresh Player is created on every call because a closed player cannot be restarted.
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
            this.player.realize();
            // The loop count must be set after realize and before start.
            this.player.setLoopCount(this.loopCount);
            this.player.prefetch();
            this.player.start();
            this.manager.currentMusic = this;
            // Volume is applied only after start; a fixed level of 40 is used on every play.
            this.setVolume(40);
        } catch (Exception e) {
            // A player that failed to start is closed, so its resources are not held.
            if (this.player != null)
                this.player.close();
            this.player = null;
        }
    }
    public void restart() {
        try {
            // Same sequence as play but without stopping other music, so it reuses the last loop
            // count.
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(this.loopCount);
            this.player.prefetch();
            this.player.start();
            this.manager.currentMusic = this;
            this.setVolume(40);
        } catch (Exception e) {
            // A player that failed to start is closed, so its resources are not held.
            if (this.player != null)
                this.player.close();
            this.player = null;
        }
    }
    public void stop() {
        try {
            // Does nothing if already stopped; it leaves currentMusic pointing at this player, so
            // restart can play it again.
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
            this.player = null;
        } catch (MediaException ex) {
        }
    }
    public void stopAndDetach() {
        try {
            // the player may already have been stopped while still registered as current music
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
            this.manager.currentMusic = null;
            this.player = null;
        } catch (MediaException ex) {
        }
    }
    protected Player player;
    
    private GameBase manager;
    private DataReader midiData;
    private int loopCount;
}
