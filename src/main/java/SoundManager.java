/*
 * Plays one sound effect at a time through the mobile media API. Each play method maps to an index
 * into a fixed file list. playSound closes the previous player before loading the file as a
 * resource of the canvas's class, so setCanvas has to be called before any sound can play.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundManager {

    private static SoundManager instance = null;
    GameCanvas canvas;
    Player player;
    Runtime runtime = Runtime.getRuntime();

    public void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void playShoot() {
        playSound(2);
    }

    public void playExplode() {
        playSound(1);
    }

    public void playDead() {
        playSound(0);
    }

    public void playPass() {
        playSound(4);
    }

    public void playMove() {
        playSound(3);
    }

    private void playSound(int index) {
        if (index > 4) {
            return;
        }
        String[] sounds = {
                "/dead.amr",
                "/explode.amr",
                "/shoot.wav",
                "/move.amr",
                "/pass.amr"
        };
        try {
            // Closing the last player and running gc frees its resources before a new one is
            // built.
            if (player != null) {
                player.close();
            }
            player = null;
            runtime.gc();
            player = Manager.createPlayer(
                    canvas.getClass().getResourceAsStream(sounds[index]),
                    sounds[index].endsWith(".wav") ? "audio/x-wav" : "audio/amr");
            // realize comes first because controls such as VolumeControl are only available on a
            // realized player. Any failure is printed and that sound is skipped.
            player.realize();
            setVolume(player);
            player.prefetch();
            player.start();
        } catch (Exception ex) {
            System.out.println("playSound" + ex);
        }
    }

    private void setVolume(Player p) {
        if (p != null) {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(70);
            }
        }
    }
}
