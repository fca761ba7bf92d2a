/*
 * Starts the game with different JAD language values: "Select" opens the language screen with no
 * strings loaded, while the code "De" chooses language 2 and goes straight to the publisher logo
 * with German strings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartOpensTheLanguageScreen() throws Exception {
        Phone.start("Select");
        assertEquals(2, GameView.instance.screenState);
        assertEquals(MenuScreen.STATE_LANGUAGE_SELECT, MenuScreen.instance.state);
        assertNull(GameView.strings);
    }

    @Test
    public void aLanguageCodeInTheJadSkipsTheLanguageScreen() throws Exception {
        Phone.start("De");
        assertEquals(2, GameView.languageIndex);
        assertEquals(MenuScreen.STATE_PUBLISHER_LOGO, MenuScreen.instance.state);
        assertEquals("Neues Spiel", GameView.strings[1]);
    }
}
