import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM and plays it as the phone does: key codes go
 * to GameView.keyPressed and keyReleased, and the game's own state is read back.
 */
final class Phone {
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with MIDletLanguage set to language; the record store starts empty. */
    static void start(String language) throws Exception {
        SpiderGame.levelIndex = 0;
        GameView.languageIndex = 0;
        File jad = File.createTempFile("spider", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Spider\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: Spider,,Midlet\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nMIDletLanguage: " + language + "\n");
        out.close();
        Midlet.instance = null;
        // An earlier test's game loop may still run; this waits for the new one.
        GameView old = GameView.instance;
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Midlet"});
        waitUntil("the game loop runs", () -> GameView.instance != old && GameView.instance.running);
    }

    /**
     * Ends the running MIDlet and starts a new one in the same emulator, so on the same record
     * store, as after a restart. The game's statics are cleared first, as in a new JVM.
     */
    static void restart() throws Exception {
        Midlet old = Midlet.instance;
        if (GameView.instance.running) {
            GameView.instance.hideNotify();
            old.notifyDestroyed();
        }
        SpiderGame.levelIndex = 0;
        GameView.languageIndex = 0;
        GameView.strings = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil("the new MIDlet runs", () -> Midlet.instance != old && GameView.instance.running);
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        waitUntil(what, condition, 20000);
    }

    static void waitUntil(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + where());
            }
            Thread.sleep(20);
        }
    }

    /** Where the game stands, for a timeout's message. */
    static String where() {
        try {
            return " (screen " + GameView.instance.screenState + ", menu " + MenuScreen.instance.state + ", phase "
                    + SpiderGame.instance.phase + ", level " + SpiderGame.levelIndex + ")";
        } catch (NullPointerException e) {
            return "";
        }
    }

    /** The phone's key code for a game action, or the soft key codes as they are. */
    static int code(int key) {
        return key < 0 ? key : GameView.instance.getKeyCode(key);
    }

    /** The phone's own key path: it records the key state and calls GameView.keyPressed. */
    static void down(int key) throws Exception {
        DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        phone.keyPressed(code(key));
        handled(phone.getDisplay());
    }

    static void up(int key) throws Exception {
        // After the MIDlet has ended, the phone has no display to send the release to.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess phone = midlet == null ? null : midlet.getDisplayAccess();
        if (phone != null) {
            phone.keyReleased(code(key));
            handled(phone.getDisplay());
        }
    }

    /** The phone queues key events for its event thread: waits until that thread has got past them. */
    static void handled(Display display) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        // A key that ends the MIDlet also ends its event thread.
        waitUntil("the phone handles the key", () -> done.getCount() == 0 || MIDletBridge.getMIDletContext(Midlet.instance) == null);
    }

    static void press(int key) throws Exception {
        down(key);
        Thread.sleep(60);
        up(key);
        Thread.sleep(60);
    }

    static void hold(int key, long millis) throws Exception {
        down(key);
        Thread.sleep(millis);
        up(key);
    }

    /** From the language screen through the logos to the main menu, skipping each with a key. */
    static void toMainMenu() throws Exception {
        if (MenuScreen.instance.state == MenuScreen.STATE_LANGUAGE_SELECT) {
            press(FIRE);
        }
        while (MenuScreen.instance.state != MenuScreen.STATE_MAIN_MENU) {
            final int logo = MenuScreen.instance.state;
            press(DOWN);
            waitUntil("the logo is skipped", () -> MenuScreen.instance.state != logo);
        }
    }

    /** New game from the main menu, skipping the intro scene, until play starts (phase 1). */
    static void newGameToPlay() throws Exception {
        MenuScreen.instance.selectedItem = 0;
        press(FIRE);
        if (MenuScreen.instance.state == MenuScreen.STATE_NEW_GAME_CONFIRM) {
            press(LEFT_SOFT);
        }
        waitUntil("the intro scene", () -> GameView.instance.screenState == 0);
        press(FIRE);
        toPlay();
    }

    /** A fresh English game, through the intro, playing level 1. */
    static void playLevelOne() throws Exception {
        start("En");
        toMainMenu();
        newGameToPlay();
    }

    /** Pauses play and takes options row 5, back to the main menu. */
    static void pauseToMainMenu() throws Exception {
        press(RIGHT_SOFT);
        for (int row = 0; row < 5; row++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Through loading and the level intro until play (phase 1). */
    static void toPlay() throws Exception {
        waitUntil("the level intro", () -> GameView.instance.screenState == 1 && SpiderGame.instance.phase == 0);
        press(FIRE);
        waitUntil("play", () -> SpiderGame.instance.phase == 1);
    }

    /**
     * Sends the game to the background as a call does, loads the level at index once its loop has
     * stopped, brings the game back and resumes. With the loop stopped, no other thread touches the
     * music while loadLevel rewinds it.
     */
    static void jumpToLevel(int index) throws Exception {
        GameView.instance.hideNotify();
        GameView.instance.gameThread.join(20000);
        SpiderGame.instance.loadLevel(index);
        GameView.instance.showNotify();
        waitUntil("the loop runs", () -> GameView.instance.running);
        press(RIGHT_SOFT);
        waitUntil("the level plays", () -> GameView.instance.screenState == 1);
    }

    /** The level's last actor of the type. */
    static Actor actorOfType(int type) {
        Actor found = null;
        for (int i = 0; i < Avatar.instance.actors.length; i++) {
            if (Avatar.instance.actors[i].type == type) {
                found = Avatar.instance.actors[i];
            }
        }
        return found;
    }

    static ChainSprite spider() {
        return SpiderGame.instance.spider;
    }

    static int floorY() {
        return Level.instance.levelHeight - 42;
    }

    /** Stands the spider still on the floor at x, with no web out. */
    static void standAt(int x) throws Exception {
        waitUntil("the web is gone", () -> {
            if (SpiderGame.controller.active && SpiderGame.controller.player != null) {
                press(FIRE); // it hooked a block, or stopped short in the air: let go
            }
            return !SpiderGame.controller.active || SpiderGame.controller.player == null;
        });
        spider().setPosition(x, floorY());
        spider().setVelocity(0, 0);
        spider().smoothVelocity[0] = spider().smoothVelocity[1] = 0;
        waitUntil("the spider stands still", () -> spider().mode == 0 && SpiderGame.instance.jumpTimer < 0);
    }

    /**
     * Shoots the web straight up until the fly is caught. The web takes some frames to rise, so the
     * spider stands ahead of a flying fly, on its way, and the fly flies into the web.
     */
    static void web(final Actor fly) throws Exception {
        waitUntil("the fly is caught", () -> {
            int ahead = fly.m_xSpeed == 0 ? 0 : fly.m_nFlipMode == 2 ? -40 : 40;
            standAt((int) fly.posX - 8 + ahead);
            press(FIRE);
            long end = System.currentTimeMillis() + 2000;
            while (fly.state != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return fly.state == 0;
        }, 60000);
    }

    static void webEveryFly() throws Exception {
        Actor[] actors = Avatar.instance.actors;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 3) {
                web(actors[i]);
            }
        }
    }

    /** Walks off the right edge of the level. */
    static void leaveRight() throws Exception {
        final int level = SpiderGame.levelIndex;
        standAt(Level.instance.levelWidth - 60);
        down(RIGHT);
        waitUntil("the next level", () -> SpiderGame.levelIndex != level);
        up(RIGHT);
    }
}
