/*
 * Drives the menus from the start. It covers the language choice and the logos, the main menu's
 * six wrapping entries, the scrolling instructions, the about screen and the quit confirmation,
 * which saves to the record store "cspid4".
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    @Test
    public void aLanguageLeadsThroughTheLogosToTheMainMenu() throws Exception {
        // With MIDletLanguage "Select" the game opens on the language list. DOWN moves to index 1,
        // and FIRE picks it and loads the French strings.
        Phone.start("Select");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameView.languageIndex);
        assertEquals("Nouvelle partie", GameView.strings[1]);
        assertEquals(MenuScreen.STATE_PUBLISHER_LOGO, MenuScreen.instance.state);
        // Without a key the logos move on by themselves; each wait allows 5 seconds.
        Phone.waitUntil("the studio logo", () -> MenuScreen.instance.state == MenuScreen.STATE_STUDIO_LOGO, 5000);
        Phone.waitUntil("the message screen", () -> MenuScreen.instance.state == MenuScreen.STATE_MESSAGE_SCREEN, 5000);
        Phone.press(Phone.RIGHT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
    }

    @Test
    public void theMainMenuWrapsOverItsSixEntries() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        // Entries run from 0 to 5. LEFT from 0 wraps to 5, Quit, whose string sits at 1 +
        // selectedItem.
        assertEquals(0, MenuScreen.instance.selectedItem);
        Phone.press(Phone.LEFT);
        assertEquals(5, MenuScreen.instance.selectedItem);
        assertEquals("Quit", GameView.strings[1 + MenuScreen.instance.selectedItem]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, MenuScreen.instance.selectedItem);
        // Six RIGHT presses go round once: i = 6 gives 6 % 6 = 0, the first entry again.
        for (int i = 1; i <= 6; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals(i % 6, MenuScreen.instance.selectedItem);
        }
    }

    @Test
    public void theInstructionsScrollUpAndDown() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        // Setting selectedItem directly skips the navigation already tested; item 2 is the
        // instructions.
        MenuScreen.instance.selectedItem = 2;
        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_INSTRUCTIONS_SCREEN, MenuScreen.instance.state);
        // DOWN scrolls the offset below 0, further the longer it is held. Three seconds of UP
        // bring it back to exactly 0, so 0 is its upper bound.
        Phone.hold(Phone.DOWN, 600);
        int scrolled = MenuScreen.instance.scrollOffset;
        assertTrue(scrolled < 0);
        Phone.hold(Phone.DOWN, 300);
        assertTrue(MenuScreen.instance.scrollOffset < scrolled);
        Phone.hold(Phone.UP, 3000);
        assertEquals(0, MenuScreen.instance.scrollOffset);
        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
    }

    @Test
    public void aboutSlidesItsRowsInAndAnyKeyReturns() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        // Item 4 opens screen 3. A first row already left of screenWidth - 16 shows the rows
        // sliding in.
        MenuScreen.instance.selectedItem = 4;
        Phone.press(Phone.FIRE);
        assertEquals(3, GameView.instance.screenState);
        Phone.waitUntil("two rows shown", () -> GameView.revealedCount >= 2);
        assertTrue(GameView.instance.textPositions[0][0] < GameView.screenWidth - 16);
        // Any key, here DOWN, goes back to screen 2 and the main menu, and it resets revealedCount
        // to 0.
        Phone.press(Phone.DOWN);
        assertEquals(2, GameView.instance.screenState);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        assertEquals(0, GameView.revealedCount);
    }

    @Test
    public void quitAsksFirstAndYesSavesAndEnds() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        // LEFT from entry 0 wraps to Quit.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_QUIT_CONFIRM, MenuScreen.instance.state);
        // The right soft key declines and the loop keeps running. FIRE and then the left soft key
        // accept, which stops the loop and leaves one record in the store.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        assertTrue(GameView.instance.running);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameView.instance.running);
        RecordStore store = RecordStore.openRecordStore("cspid4", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
