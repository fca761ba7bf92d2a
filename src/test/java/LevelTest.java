import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest {
    @Test
    public void webbingEveryFlyLetsTheSpiderLeaveForTheNextLevel() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        Phone.newGameToPlay();
        int flies = Avatar.flyCount;
        assertTrue(flies > 1);
        Actor fly = null;
        for (int i = 0; fly == null; i++) {
            if (Avatar.instance.actors[i].type == 3) {
                fly = Avatar.instance.actors[i];
            }
        }
        Phone.web(fly);
        assertEquals(flies - 1, Avatar.flyCount);
        assertNotEquals(0, Avatar.state);
        Phone.webEveryFly();
        assertEquals(0, Avatar.flyCount);
        assertEquals(0, Avatar.state);
        Phone.leaveRight();
        assertEquals(1, SpiderGame.levelIndex);
        assertEquals(0, SpiderGame.instance.phase);
        RecordStore store = RecordStore.openRecordStore("cspid4", false);
        java.io.DataInputStream record = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        record.readBoolean();
        assertEquals(1, record.readInt());
        store.closeRecordStore();
    }
}
