/*
 * Plays the game through the Phone helpers to check that progress and settings outlive a restart.
 * Beating level one and restarting brings the game back at the publisher logo with level index 1
 * saved, and Continue (item 1 of the main menu) loads that level. Language and option changes made
 * in the menus are also read back after a restart. Each test depends on the record the game wrote
 * before the restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void continueAfterARestartLoadsTheSavedLevel() throws Exception {
        Phone.playLevelOne();
        Phone.webEveryFly();
        Phone.leaveRight();
        Phone.restart();
        // After the restart the level index is already 1, before any menu choice, so it is read
        // back from the saved record.
        assertEquals(MenuScreen.STATE_PUBLISHER_LOGO, MenuScreen.instance.state);
        assertEquals(1, SpiderGame.levelIndex);
        Phone.toMainMenu();
        // With a saved level, the main menu's cursor starts on item 1, so FIRE here picks it
        // rather than a new game.
        assertEquals(1, MenuScreen.instance.selectedItem);
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(1, SpiderGame.levelIndex);
        // The HUD's second line names the level one above the zero-based index.
        assertEquals("Level 2\n", SpiderGame.instance.hudText[1]);
        assertEquals(Level.instance.levelHeight, 20 * 32);
    }

    @Test
    public void aRestartKeepsLanguageAndOptions() throws Exception {
        Phone.start("Select");
        Phone.press(Phone.DOWN);
        Phone.toMainMenu();
        // Item 3 is selected directly instead of by key presses; FIRE then opens it, and the
        // RIGHT, LEFT and DOWN presses that follow set the values checked after the restart.
        MenuScreen.instance.selectedItem = 3;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        Phone.restart();
        assertEquals(1, GameView.languageIndex);
        assertEquals("Nouvelle partie", GameView.strings[1]);
        assertEquals(MenuScreen.STATE_PUBLISHER_LOGO, MenuScreen.instance.state);
        assertArrayEquals(new byte[]{1, 1, 7}, new byte[]{MenuScreen.instance.optionValues[0], MenuScreen.instance.optionValues[1], MenuScreen.instance.optionValues[2]});
        assertTrue(GameView.instance.easyControls);
        assertEquals(70, MusicTest.field("volume"));
    }
}
