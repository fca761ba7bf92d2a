import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartOpensTheLanguageScreen() throws Exception {
        Phone.start("Select");
        assertEquals(2, GameView.instance.screenState);
        assertEquals(MenuScreen.STATE_LANGUAGE_SELECT, MenuScreen.instance.state);
        Phone.toMainMenu();
        Phone.newGameToPlay();
        assertEquals(0, SpiderGame.levelIndex);
    }
}
