import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Effects and the menu tune: clip n is the resource /s{n}.wav. */
public final class SoundPlayer {
    static Player player;
    private static Player[] clips;

    static void init(GameScreen source) {
        clips = new Player[GameScreen.menuMusic + 1];
        for (int n = 0; n < clips.length; n++) {
            try {
                clips[n] = Manager.createPlayer(source.getClass().getResourceAsStream(new StringBuffer().append("/s").append(n).append(".wav").toString()), "audio/x-wav");
                clips[n].realize();
            } catch (Exception e) {
            }
        }
        GameData.audioReady = true;
    }

    static void play(int n) {
        stop();
        player = clips[n];
        resume();
    }

    static void resume() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    static void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    static void close() {
        for (int n = 0; clips != null && n < clips.length; n++) {
            try {
                clips[n].close();
            } catch (Exception e) {
            }
        }
        clips = null;
        player = null;
        GameData.audioReady = false;
    }
}
