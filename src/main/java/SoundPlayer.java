/*
 * Plays short AMR sounds from the /sounds/ resource folder, with one Player per instance. Static
 * state records the last player started and when it started, so starting a different sound stops
 * the previous one, and the same sound is not restarted within a second. The enabled flag mutes
 * every instance.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    public static boolean enabled=true;
    /**
     * Shared by all instances, and cleared once stopCurrent releases the player.
     */
    private static Player lastPlayer=null;
    private static long lastPlayTime=System.currentTimeMillis();
    public static void stopCurrent()
    {
        if(lastPlayer!=null)
        {
            try{
              lastPlayer.stop();
              // Releases the player's resources after stopping it. Errors here are ignored, and
              // lastPlayer is still cleared.
              lastPlayer.deallocate();
            }catch(Exception e){}
            lastPlayer=null;
        }
    }
    private Player player=null;
    public SoundPlayer() {
    }
    public SoundPlayer(String fileName) {
        load(fileName);
    }
    public void load(String fileName) {
        try {
            player = Manager.createPlayer(getClass().
                    getResourceAsStream("/sounds/" + fileName), "audio/amr");
            System.gc();
        } catch (Exception e) {
            // A failed load leaves player null, so play later returns without sound.
            System.out.println("ne zagruzili!" + fileName + " ");
        }
    }
    public void play() {
        if (!enabled) {
            return;
        }
        // the same sound is not restarted within a second
        if(player!=lastPlayer)
          stopCurrent();
        else 
            if(System.currentTimeMillis() - lastPlayTime<1000)
                return;
        if (player==null) {
            return;
        }
        if (!enabled) {
            return;
        }
        
        // Exceptions are swallowed. lastPlayTime and lastPlayer are updated only after start
        // succeeds.
        try {
            player.stop();
            player.start();
            lastPlayTime=System.currentTimeMillis();
            lastPlayer=player;
        } catch (Exception ex) {
        }
    }
}
