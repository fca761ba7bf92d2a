/*
 * Pauses level 1 and changes four options from the pause screen: the controls, the fly pointer,
 * the volume and the language. It then checks that each takes effect in play or in the loaded
 * texts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsSetControlsPointerVolumeAndLanguage() throws Exception {
        Phone.playLevelOne();
        // Waiting until the pointer has a target first lets the later null check show that the
        // option cleared it.
        Phone.waitUntil("the pointer to a fly off screen", () -> SpiderGame.instance.target != null);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_OPTIONS_SCREEN, MenuScreen.instance.state);
        // RIGHT on row 0 turns on easyControls; RIGHT on row 1 turns the pointer off.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("Fly pointer: off", MenuScreen.instance.menuItems[1][MenuScreen.instance.optionValues[1]]);
        Phone.press(Phone.DOWN);
        // From the value it starts at, two RIGHT presses reach max and a third wraps round to off.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("Volume: max", MenuScreen.instance.menuItems[2][MenuScreen.instance.optionValues[2]]);
        Phone.press(Phone.RIGHT);
        assertEquals("Volume: off", MenuScreen.instance.menuItems[2][MenuScreen.instance.optionValues[2]]);
        // Two DOWN presses and FIRE resume play on screen 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameView.instance.screenState);
        assertTrue(GameView.instance.easyControls);
        // The 300 ms sleep lets frames run before target is checked for null.
        Thread.sleep(300);
        assertNull(SpiderGame.instance.target);

        // Paused again, three DOWN presses reach row 3. RIGHT there switches to language 1, which
        // reloads the strings, the language entry and the instruction lines.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameView.languageIndex);
        assertEquals("Nouvelle partie", GameView.strings[1]);
        assertEquals("Français", MenuScreen.instance.menuItems[3][0]);
        assertTrue(GameView.instance.instructionLines[0].startsWith("Restez"));
    }
}
