import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Effects and the menu tune: clip n is the resource /s{n}.wav. MicroEmulator's player closes itself
 * whenever its clip stops, so every start opens the clip afresh.
 */
public final class SoundPlayer {
    static Player player;
    private static Class source;
    private static int clip;

    static void init(GameScreen canvas) {
        source = canvas.getClass();
        GameData.audioReady = true;
    }

    static void play(int n) {
        // The old clip is closed first, so at most one player exists at a time.
        release();
        clip = n;
        try {
            // If the clip is missing or cannot be played, the exception is swallowed and the game
            // simply goes on silent.
            player = Manager.createPlayer(source.getResourceAsStream(new StringBuffer().append("/s").append(n).append(".wav").toString()), "audio/x-wav");
            player.start();
        } catch (Exception e) {
        }
    }

    /** Sounds the current clip again after a stop. */
    static void resume() {
        // Nothing plays after close or after a failed create, since player is null then.
        if (player != null) {
            play(clip);
        }
    }

    static void stop() {
        try {
            // A null player falls into the catch, so stop may be called at any time.
            player.stop();
        } catch (Exception e) {
        }
    }

    static void close() {
        release();
        // Unlike release, close also clears audioReady; init sets it again.
        GameData.audioReady = false;
    }

    private static void release() {
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
