/*
 * Plays level 1 and a few others through Phone. It follows the new-game path from the intro scene
 * through the level intro to play. It also covers webbing a block and a carrier, time running out,
 * pausing, and the phone sending the game to the background.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    /** The dialog group the scene shows now, or -1 while no dialog is up. */
    static int dialogGroup() {
        // Returns -1 outside screen 0 or with no dialog up, so a wait for a group never matches on
        // another screen. The group is the first int of the dialog row shown.
        if (!SceneDirector.instance.dialogActive || GameView.instance.screenState != 0) {
            return -1;
        }
        return ((int[]) GameView.instance.dialogData.elementAt(GameView.instance.dialogRow))[0];
    }

    @Test
    public void newGamePlaysTheIntroSceneThenLevelOne() throws Exception {
        Phone.start("En");
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        // FIRE on New game goes first to screen 4, then to the scene on screen 0. The intro
        // dialog, group 5, may take up to 40 seconds.
        assertEquals(4, GameView.instance.screenState);
        Phone.waitUntil("the intro scene", () -> GameView.instance.screenState == 0);
        Phone.waitUntil("the intro dialog", () -> dialogGroup() == 5, 40000);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the level intro", () -> GameView.instance.screenState == 1);
        assertEquals(0, SpiderGame.instance.phase);
        // hudText[1] counts levels from 1, while levelIndex counts from 0.
        assertEquals("Level 1\n", SpiderGame.instance.hudText[1]);
        // Phase 0 is the level intro. FIRE sets phase 2, then 3 shows GO, then 1 is play. The
        // timer starts at 200, and the check allows it to have dropped by up to 2 when read.
        Phone.press(Phone.FIRE);
        assertEquals(2, SpiderGame.instance.phase);
        Phone.waitUntil("GO", () -> SpiderGame.instance.phase == 3);
        Phone.waitUntil("play", () -> SpiderGame.instance.phase == 1);
        assertEquals(200, SpiderGame.instance.timer, 2);
    }

    @Test
    public void newGameAsksToConfirmWhileAGameIsInProgress() throws Exception {
        Phone.playLevelOne();
        Phone.pauseToMainMenu();
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        // With a game in progress, New game asks first. The right soft key declines; FIRE and then
        // the left soft key accept and start the intro.
        MenuScreen.instance.selectedItem = 0;
        Phone.press(Phone.FIRE);
        assertEquals(MenuScreen.STATE_NEW_GAME_CONFIRM, MenuScreen.instance.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameView.instance.screenState);
        Phone.waitUntil("the intro scene", () -> GameView.instance.screenState == 0);
    }

    @Test
    public void theWebHooksABlockAndTheSpiderSwingsFromIt() throws Exception {
        Phone.playLevelOne();
        Block block = SpiderGame.instance.blocks[0];
        // Stands 16 pixels left of the block's middle so the upward web meets it. The hook then
        // sits at the block's bottom edge, y plus pixelHeight.
        Phone.standAt(block.x + block.pixelWidth / 2 - 16);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the web hooks the block", () -> Rope.grappledPoints != null);
        assertEquals(block.y + block.pixelHeight, (int) SpiderGame.controller.hookY);
        Phone.waitUntil("the spider hangs", () -> Phone.spider().posY < Phone.floorY() - 20);
        assertTrue(Phone.spider().onWeb);
        float length = SpiderGame.controller.ropeLength;
        // Holding UP shortens the rope and holding DOWN lengthens it. FIRE lets go, so
        // controller.active turns false and the spider lands in mode 0.
        Phone.hold(Phone.UP, 500);
        assertTrue(SpiderGame.controller.ropeLength < length);
        length = SpiderGame.controller.ropeLength;
        Phone.hold(Phone.DOWN, 500);
        assertTrue(SpiderGame.controller.ropeLength > length);
        Phone.press(Phone.FIRE);
        assertFalse(SpiderGame.controller.active);
        Phone.waitUntil("the spider lands", () -> Phone.spider().mode == 0);
    }

    @Test
    public void aHookedCarrierCarriesTheSpider() throws Exception {
        Phone.playLevelOne();
        // Index 2 has a carrier. Once hooked it turns active, and Avatar.update moves it along its
        // waypoints, here more than 150 pixels right, with the spider hanging off the floor.
        Phone.jumpToLevel(2);
        Actor carrier = Phone.actorOfType(4);
        float startX = carrier.posX;
        Phone.standAt((int) carrier.posX);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the web hooks the carrier", () -> SpiderGame.controller.hookedTarget != null);
        assertTrue(carrier.active);
        Phone.waitUntil("the carrier takes the spider along", () -> Phone.spider().posX > startX + 150);
        assertTrue(carrier.posX > startX + 150);
        assertTrue(Phone.spider().posY < Phone.floorY() - 20);
    }

    @Test
    public void whenTimeRunsOutTheSceneShowsAndTheLevelRestarts() throws Exception {
        Phone.playLevelOne();
        // A timer of 1 runs out at once. Phase 5 shows dialog group 0, then the same level, index
        // 0, restarts with the timer back at 200.
        SpiderGame.instance.timer = 1;
        Phone.waitUntil("time up", () -> SpiderGame.instance.phase == 5);
        Phone.waitUntil("the time ran out dialog", () -> dialogGroup() == 0);
        Phone.waitUntil("the level again", () -> GameView.instance.screenState == 1 && SpiderGame.instance.phase == 0);
        assertEquals(0, SpiderGame.levelIndex);
        assertEquals(200, SpiderGame.instance.timer);
    }

    @Test
    public void pauseResumesOrGoesBackToTheMenuToContinue() throws Exception {
        Phone.playLevelOne();
        // The right soft key pauses: screen 2 shows the options, and the timer stays unchanged
        // over 1.5 seconds. The same key resumes.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameView.instance.screenState);
        assertEquals(MenuScreen.STATE_OPTIONS_SCREEN, MenuScreen.instance.state);
        assertTrue(SpiderGame.instance.paused);
        int timer = SpiderGame.instance.timer;
        Thread.sleep(1500);
        assertEquals(timer, SpiderGame.instance.timer);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameView.instance.screenState);
        assertFalse(SpiderGame.instance.paused);

        // Back in the main menu, item 1 is selected, and its FIRE continues the same game straight
        // in play phase 1.
        Phone.pauseToMainMenu();
        assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.instance.state);
        assertEquals(1, MenuScreen.instance.selectedItem);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game again", () -> GameView.instance.screenState == 1);
        assertFalse(SpiderGame.instance.paused);
        assertEquals(1, SpiderGame.instance.phase);
    }

    @Test
    public void hideNotifyPausesGameAndMusicAndShowNotifyRestartsTheLoop() throws Exception {
        Phone.playLevelOne();
        // hideNotify, as on an incoming call, stops the loop, pauses the game, opens the options
        // and stops the track. showNotify restarts the loop, and the right soft key resumes play.
        assertEquals(javax.microedition.media.Player.STARTED, MusicTest.current().getState());
        GameView.instance.hideNotify();
        assertFalse(GameView.instance.running);
        assertTrue(SpiderGame.instance.paused);
        assertEquals(MenuScreen.STATE_OPTIONS_SCREEN, MenuScreen.instance.state);
        assertNotEquals(javax.microedition.media.Player.STARTED, MusicTest.current().getState());
        GameView.instance.showNotify();
        Phone.waitUntil("the loop runs", () -> GameView.instance.running);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameView.instance.screenState);
    }
}
