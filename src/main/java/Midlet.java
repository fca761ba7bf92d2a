import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the GameView directly. SplashCanvas, the publisher splash, is not part of the
 * start, so xBbt (its image data) stays null.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    public Display display;
    public byte[] xBbt;
    private GameView gameView;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        if (this.gameView == null) {
            this.xConst();
        }
        this.xCont();
    }

    /**
     * Creates the game canvas; it reads the record store and the language files.
     */
    void xConst() {
        this.display = Display.getDisplay(this);
        this.gameView = new GameView();
    }

    void xCont() {
        this.display.setCurrent(this.gameView);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MidiPlayer.instance.stopCurrent();
    }
}
