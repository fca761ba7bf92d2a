/*
 * Checks the music through MidiPlayer's private fields, read by reflection. It tests which player
 * is current on the menu, in the intro scene and in a level, and that the volume option reaches
 * every player.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class MusicTest {
    /**
     * The names must match MidiPlayer's declared fields, or getDeclaredField throws
     * NoSuchFieldException. setAccessible lets a private field be read.
     */
    static Object field(String name) throws Exception {
        Field field = MidiPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MidiPlayer.instance);
    }

    static Player current() throws Exception {
        return (Player) field("currentPlayer");
    }

    static Player track(int index) throws Exception {
        return ((Player[]) field("players"))[index];
    }

    @Test
    public void theTrackFollowsTheScreenAndTheVolumeOptionReachesThePlayers() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        // Track 1 belongs to the main menu; below, track 0 plays in the scene and track 2 in a
        // level.
        Phone.waitUntil("the menu track plays", () -> current() == track(1) && current().getState() == Player.STARTED);
        MenuScreen.instance.selectedItem = 3;
        Phone.press(Phone.FIRE);
        // Two DOWN presses reach the volume row, option 2. LEFT lowers it to 7, which shows in
        // MidiPlayer as volume 70.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(7, MenuScreen.instance.optionValues[2]);
        // MicroEmulator's MIDI VolumeControl keeps no level, so this reads what MidiPlayer set
        // once every player's control took it.
        for (int i = 0; i < 7; i++) {
            assertTrue(track(i).getControl("VolumeControl") instanceof VolumeControl);
        }
        assertEquals(70, field("volume"));
        // DOWN, DOWN and FIRE leave the options, so that item 0 can start a new game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        MenuScreen.instance.selectedItem = 0;
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the intro scene", () -> GameView.instance.screenState == 0);
        Phone.waitUntil("the scene track", () -> current() == track(0));
        // FIRE skips the intro scene, as newGameToPlay does.
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        Phone.waitUntil("the level track plays", () -> current() == track(2) && current().getState() == Player.STARTED);
    }
}
