/*
 * Plays whole levels through the Phone helpers and checks how the game moves on. Webbing flies
 * counts down Avatar.flyCount and sets Avatar.state to 0 at the last one, and leaving on the right
 * then moves SpiderGame.levelIndex on and saves it in the record store "cspid4". The scenes after
 * two levels lead into play. Webbing the stone ends the game and opens a level choice in the
 * options.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest {
    @Test
    public void webbingEveryFlyLetsTheSpiderLeaveForTheNextLevel() throws Exception {
        Phone.playLevelOne();
        // At least two flies are needed, so that one catch leaves flyCount above zero and
        // Avatar.state still 1, as loadObjects set it.
        int flies = Avatar.flyCount;
        assertTrue(flies > 1);
        Actor fly = Phone.actorOfType(3);
        Phone.web(fly);
        assertEquals(flies - 1, Avatar.flyCount);
        assertNotEquals(0, Avatar.state);
        Phone.webEveryFly();
        assertEquals(0, Avatar.flyCount);
        assertEquals(0, Avatar.state);
        // leaveRight returns only once levelIndex has changed, so the index read next is the new
        // one.
        Phone.leaveRight();
        assertEquals(1, SpiderGame.levelIndex);
        assertEquals(0, SpiderGame.instance.phase);
        // The store is opened without creating it, so it must already exist. Record 1 holds a
        // boolean and then the reached level index.
        RecordStore store = RecordStore.openRecordStore("cspid4", false);
        java.io.DataInputStream record = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        record.readBoolean();
        assertEquals(1, record.readInt());
        store.closeRecordStore();
    }

    @Test
    public void scenesLeadIntoLevelSixAndTheBossLevel() throws Exception {
        Phone.playLevelOne();
        // Index 4 is the fifth level. Leaving it shows dialog group 1 before index 5 plays.
        Phone.jumpToLevel(4);
        Phone.webEveryFly();
        Phone.leaveRight();
        Phone.waitUntil("the mid-game scene", () -> PlayTest.dialogGroup() == 1);
        Phone.toPlay();
        assertEquals(5, SpiderGame.levelIndex);
        assertEquals(16, SpiderGame.instance.blocks.length);

        // Leaving index 11 shows dialog group 2 before index 12.
        Phone.jumpToLevel(11);
        Phone.webEveryFly();
        Phone.leaveRight();
        Phone.waitUntil("the boss intro", () -> PlayTest.dialogGroup() == 2);
        Phone.toPlay();
        assertEquals(12, SpiderGame.levelIndex);
        // hudValue is null only when loadObjects found no fly, so this level shows no fly counter.
        assertNull(Avatar.Globals.hudValue);
    }

    @Test
    public void webbingTheStoneEndsTheGameAndUnlocksLevelSelect() throws Exception {
        Phone.playLevelOne();
        Phone.jumpToLevel(12);
        Actor stone = Phone.actorOfType(5);
        // Stands 32 pixels right of the stone's x so the web meets it. Avatar.update then starts
        // scene 5 and sets screen 0.
        Phone.standAt((int) stone.posX + 32);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the boss falls", () -> GameView.instance.screenState == 0);
        // These waits get 30 seconds rather than the default 20, as the fall, the last dialog and
        // the end screen follow one another.
        Phone.waitUntil("the last dialog", () -> PlayTest.dialogGroup() == 4, 30000);
        Phone.waitUntil("the end screen", () -> GameView.instance.screenState == 3, 30000);
        assertTrue(GameView.instance.gameDone);
        RecordStore store = RecordStore.openRecordStore("cspid4", false);
        // The record's leading boolean turns true once the game is done.
        assertTrue(new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readBoolean());
        store.closeRecordStore();

        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        MenuScreen.instance.selectedItem = 3;
        Phone.press(Phone.FIRE);
        // Five DOWN presses and two RIGHT presses set option row 6 to level 3 of 13. DOWN and FIRE
        // then start it, and it is index 2, because level 1 is index 0.
        for (int row = 0; row < 5; row++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("Level: 3/13", MenuScreen.instance.menuItems[6][MenuScreen.instance.optionValues[6]]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(2, SpiderGame.levelIndex);
    }
}
