import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    // ======= time to list the sound files we are going to look for! =========
    public static final String[] soundPaths = new String[] {
        "/sound/intro.mid",
        "/sound/menu.mid",
        "/sound/ingame.mid",
        "/sound/CrouchingSpider_Ingame2.mid",
        "/sound/CrouchingSpider_Victory.mid",
        "/sound/CrouchingSpider_Bosslevel.mid",
        "/sound/gf_intro.mid"
    };
    
    // ======= global singleton time! =========
    public static MidiPlayer instance;
    
    // ======= Sound resources time =========
    private Player[] players;
    
    // ======= Current media player! =========
    private Player currentPlayer;
    
    // the current volume level
    private int volume=0;
        
    static {
        instance = new MidiPlayer();
    }
    
    
    // ======= constructor! =========
    private MidiPlayer() {
        //eftersom detta är en singleton, skall det inte vara möjligt att skapa en instans av den...
        instance = this;
    }
    
    // create player instances of the sounds!
    public final void loadAll() {
        players = new Player[soundPaths.length];
        
        for (int i = 0; i < soundPaths.length; i++) {
            
            try {
                players[i] = createPlayer(soundPaths[i]);
            } catch(final Exception err) {
                err.printStackTrace();
                System.out.println(soundPaths[i]);
            }
        }
    }
    
    // load a single looping midi player
    private static Player createPlayer(String soundPath) {
        Player tempPlayer = null;
        
        try {
            tempPlayer = Manager.createPlayer(Midlet.class.getResourceAsStream(soundPath), "audio/midi");
            tempPlayer.setLoopCount(-1);
            
            tempPlayer.prefetch();
        } catch(final Exception err) {
            err.printStackTrace();
        }
        
        return tempPlayer;
    }
    
    
    // ======= Music management METHODS ==========
    // Spela en spelare. Args = index i soundPaths.
    public final void play(final int track) {
        try {
            // Stop the current player
            stopCurrent();
            
            currentPlayer = players[track];
            if(currentPlayer != null) {
                currentPlayer.start();
                setVolume(volume);
            }
        } catch(final Exception err) {
            err.printStackTrace();
        }
    }
    
    public final void stopCurrent() {
        if(currentPlayer != null) {
            try {
                currentPlayer.stop();
                
                // rewind to start
                currentPlayer.setMediaTime(0);
            } catch(final Exception err) {
                err.printStackTrace();
            }
        }
    }
    
    public final void pause() {
        try {
            currentPlayer.stop();
        } catch(final Exception err) {
            err.printStackTrace();
        }
    }
    
    public final void resume() {
        try {
            currentPlayer.start();
        } catch(final Exception err) {
            err.printStackTrace();
        }
    }
    
    
    // set the volume
    public final void setVolume(final int level) {
        try {
            for(int i = 0; i < players.length; ++i) {
                // a sound that failed to load has no player
                if(players[i] == null) {
                    continue;
                }
                final VolumeControl volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                volumeControl.setLevel(level);
            }
            
            volume = level;
        } catch(final Exception err) {
            err.printStackTrace();
        }
    }
    
}
