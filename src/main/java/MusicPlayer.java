import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI resource played in a loop. play() starts it; once started, toggle()
 * stops it when it is playing and starts it again when it is not. When no player can be made the
 * game goes on silently.
 */
public class MusicPlayer {
    Player player;
    boolean started, playing;

    public MusicPlayer(String resource, int loopCount) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + resource);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        started = true;
        playing = true;
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void toggle() {
        if (!started) {
            return;
        }
        if (!playing) {
            play();
            return;
        }
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
