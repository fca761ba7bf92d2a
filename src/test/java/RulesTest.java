/*
 * Tests single rules of the game against the live level 1 set up once in
 * playLevelOneThenStopTheLoop, which must run before any test. The tests share the static
 * singletons SpiderGame, GameView, Rope, Level and MenuScreen, so a test that changes timer,
 * phase, level or language puts them back at its end. Tests that move the spider or rope first
 * clear the state that would carry over from an earlier test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on level 1 of a running game whose loop is stopped (hideNotify), so
 * each call is the only thing that moves.
 */
public class RulesTest {
    /**
     * Level 1's first block, shared by the overlap test and the landing test.
     */
    static Block block;

    @BeforeClass
    public static void playLevelOneThenStopTheLoop() throws Exception {
        Phone.playLevelOne();
        GameView.instance.hideNotify();
        // Waits up to two seconds for the game thread to end, so no loop step runs alongside a
        // test.
        GameView.instance.gameThread.join(2000);
        // The game is then unpaused so the tests' direct update calls run as in play.
        SpiderGame.instance.paused = false;
        block = SpiderGame.instance.blocks[0];
    }

    @Test
    public void blocksOverlapWithExclusiveEdgesAndNameTheNearestSide() {
        assertEquals(280, block.x);
        // Edges are exclusive: a 16-wide box at x - 16 ends exactly at block.x and misses, while
        // at x - 15 it overlaps by one pixel. The same holds for a box whose top is at block.y +
        // pixelHeight.
        assertFalse(block.overlaps(block.x - 16, block.y, 16, 16));
        assertTrue(block.overlaps(block.x - 15, block.y, 16, 16));
        assertFalse(block.overlaps(block.x, block.y + block.pixelHeight, 16, 16));
        // Sides are numbered 1 top, 2 bottom, 3 left, 4 right, judged from where the box lies
        // relative to the block.
        assertEquals(1, block.findNearestSide(block.x + 24, block.y - 20, 16, 16));
        assertEquals(2, block.findNearestSide(block.x + 24, block.y + block.pixelHeight + 4, 16, 16));
        assertEquals(3, block.findNearestSide(block.x - 20, block.y, 16, 16));
        assertEquals(4, block.findNearestSide(block.x + block.pixelWidth + 4, block.y, 16, 16));
    }

    @Test
    public void findIntersectionReturnsTheFirstEdgeHitInItsOrder() {
        // The segment enters through the top, but the bottom edge is tested first.
        assertArrayEquals(new int[]{5, 10}, GameView.findIntersection(5, -20, 5, 20, 0, 0, 10, 10));
        // A horizontal segment at y = 5 from x = -10 meets the left edge x = 0 at (0, 5).
        assertArrayEquals(new int[]{0, 5}, GameView.findIntersection(-10, 5, 5, 5, 0, 0, 10, 10));
        // Both ends lie above and left of the box, so no edge is hit and null comes back.
        assertNull(GameView.findIntersection(-20, -20, -10, -10, 0, 0, 10, 10));
    }

    @Test
    public void theTimerShowsThreeDigits() {
        Image screen = Image.createImage(GameView.screenWidth, GameView.screenHeight);
        // Each row is {timer, hundreds, tens, units}. For example, 157 gives 1, 5, 7 and 7 gives
        // 0, 0, 7, so short values are zero-padded to three digits.
        int[][] cases = {{157, 1, 5, 7}, {42, 0, 4, 2}, {7, 0, 0, 7}};
        for (int i = 0; i < cases.length; i++) {
            SpiderGame.instance.timer = cases[i][0];
            SpiderGame.instance.render(screen.getGraphics());
            assertArrayEquals(new int[]{cases[i][1], cases[i][2], cases[i][3]}, SpiderGame.digits);
        }
    }

    @Test
    public void theTimerCountsSecondsThenTimeIsUp() {
        SpiderGame.instance.timer = 2;
        // Clears any leftover fraction of a second so exactly four 0.25 s steps make one tick.
        SpiderGame.tickAccumulator = 0;
        for (int i = 0; i < 4; i++) {
            SpiderGame.instance.update(0.25F);
        }
        assertEquals(1, SpiderGame.instance.timer);
        for (int i = 0; i < 4; i++) {
            SpiderGame.instance.update(0.25F);
        }
        assertEquals(0, SpiderGame.instance.timer);
        // At zero the phase is still 1; only one more second later does it become 5.
        assertEquals(1, SpiderGame.instance.phase);
        for (int i = 0; i < 4; i++) {
            SpiderGame.instance.update(0.25F);
        }
        assertEquals(5, SpiderGame.instance.phase);
        // Restores a running level so later tests find the game in play.
        SpiderGame.instance.phase = 1;
        SpiderGame.instance.timer = 200;
        SpiderGame.expiredSeconds = 0;
    }

    @Test
    public void theWebLengthStaysWithinItsRange() {
        Rope rope = SpiderGame.controller;
        rope.ropeLength = 100;
        rope.adjustLength(-500);
        // adjustLength adds to the length and clamps it to 0..250: 100 - 500 gives 0, 0 + 1000
        // gives 250, and 250 - 20 gives 230.
        assertEquals(0, rope.ropeLength, 0);
        rope.adjustLength(1000);
        assertEquals(250, rope.ropeLength, 0);
        rope.adjustLength(-20);
        assertEquals(230, rope.ropeLength, 0);
    }

    @Test
    public void lettingGoFlingsTheSpiderWithACappedSpeed() {
        ChainSprite spider = SpiderGame.instance.spider;
        // Each row is {x, y of positions[0], expected vx, vy}. With positions[1] at zero, the
        // fling is positions[0] times 100: (-0.2, 0.3) gives (-20, 30) unchanged, while (-0.6,
        // 0.6) would give (-60, 60) and comes out capped at (-37.5, 37.5).
        float[][] fling = {{-0.6F, 0.6F, -37.5F, 37.5F}, {-0.2F, 0.3F, -20, 30}};
        for (int i = 0; i < fling.length; i++) {
            spider.setState(1);
            SpiderGame.controller.player = spider;
            Rope.positions[1][0] = Rope.positions[1][1] = 0;
            Rope.positions[0][0] = fling[i][0];
            Rope.positions[0][1] = fling[i][1];
            SpiderGame.controller.release(true);
            assertEquals(fling[i][2], spider.velocity[0], 0.01);
            assertEquals(fling[i][3], spider.velocity[1], 0.01);
            // Releasing also detaches the spider from the rope.
            assertNull(SpiderGame.controller.player);
        }
    }

    @Test
    public void theHookedWebAddsOnlyItsPullToTheSpidersVelocity() {
        ChainSprite spider = SpiderGame.instance.spider;
        Rope rope = SpiderGame.controller;
        spider.contact = null;
        spider.setState(1);
        spider.setPosition(100, 300);
        spider.setVelocity(5, 0);
        rope.player = spider;
        rope.hookedTarget = null;
        rope.timeLeft = rope.maxTime;
        rope.ropeLength = 200;
        // Hooked 100 px above the spider's center: within the web's length, so no pull.
        Rope.grappledPoints = Rope.targets;
        // Both hook points sit at (116, 216).
        Rope.targets[0][0] = Rope.targets[1][0] = 116;
        Rope.targets[0][1] = Rope.targets[1][1] = 216;
        Rope.targets[3][0] = Rope.targets[3][1] = 0;
        // With 200 px of web and only about 100 px to the hook, one 0.04 s step leaves the
        // velocity at (5, 0).
        rope.update(0.04F);
        assertEquals(5, spider.velocity[0], 0.001);
        assertEquals(0, spider.velocity[1], 0.001);
        // Lets go without a fling and resets the rope so later tests start detached.
        rope.release(false);
        rope.reset();
    }

    @Test
    public void aFlyPatrolsRoundItsPointsAtItsSpeedAndFlapsItsWings() {
        Actor fly = Avatar.instance.actors[1];
        assertEquals(3, fly.m_vPatrolPoints.size());
        float[] start = (float[]) fly.m_vPatrolPoints.elementAt(0);
        fly.posX = start[0];
        fly.posY = start[1];
        fly.m_nPatrolIndex = 0;
        // From its first patrol point, one second of update moves the fly a straight-line distance
        // of m_xSpeed, so its speed is in pixels per second.
        Avatar.instance.update(1.0F);
        assertEquals(fly.m_xSpeed, Math.sqrt((fly.posX - start[0]) * (fly.posX - start[0]) + (fly.posY - start[1]) * (fly.posY - start[1])), 0.01);
        // Records each new patrol index as a digit; "0120" shows the fly visits all three points
        // and wraps from the last back to the first.
        StringBuffer visited = new StringBuffer().append(fly.m_nPatrolIndex);
        boolean[] frames = new boolean[2];
        for (int step = 0; step < 100; step++) {
            Avatar.instance.update(0.1F);
            // Marks each wing frame seen during 100 steps of 0.1 s, so both frames must appear
            // within ten seconds.
            frames[fly.frame] = true;
            if (fly.m_nPatrolIndex != visited.charAt(visited.length() - 1) - '0') {
                visited.append(fly.m_nPatrolIndex);
            }
        }
        assertTrue(visited.toString().startsWith("0120"));
        assertTrue(frames[0] && frames[1]);
    }

    /** Drops the spider from (x, y) onto level 1's first block for one physics step. */
    static ChainSprite dropOnBlock(int x, int y) {
        ChainSprite spider = SpiderGame.instance.spider;
        // Clears any hold, contact, direction and speed from earlier tests so only this one drop
        // decides the outcome.
        spider.attachSide = -1;
        spider.contact = null;
        spider.setState(1);
        spider.setDirection(0);
        spider.setVelocity(0, 0);
        spider.smoothVelocity[0] = spider.smoothVelocity[1] = 0;
        spider.setPosition(x, y);
        block.active = true;
        // One 0.04 s step under gravity 9.8, then collision against all blocks of the level.
        spider.updatePhysics(0.04F, 9.8F);
        spider.collide(SpiderGame.instance.blocks);
        return spider;
    }

    @Test
    public void theSpiderLandsOnAFaceOrHangsOnACorner() {
        GameView.instance.easyControls = false;
        // Dropped 16 px inside the block's left edge and 20 px above it, the spider lands on the
        // top face. It touches the block, takes mode 0 without a hanging side, and rests with its
        // bottom margin sunk into the face.
        ChainSprite spider = dropOnBlock(block.x + 16, block.y - 20);
        assertSame(block, spider.contact);
        assertEquals(0, spider.mode);
        assertEquals(-1, spider.attachSide);
        assertEquals(0, spider.direction);
        assertEquals(block.y - spider.height + spider.margin, spider.posY, 0);

        // Dropped 22 px left of the block, it hangs on the corner with attachSide 1, its center
        // placed one pixel outside the block's top-left corner.
        spider = dropOnBlock(block.x - 22, block.y - 20);
        assertEquals(1, spider.attachSide);
        assertEquals(0, spider.mode);
        assertEquals(block.x - spider.width / 2 - 1, spider.posX, 0);
        assertEquals(block.y - spider.height / 2 - 1, spider.posY, 0);
    }

    @Test(timeout = 20000)
    public void levelFilesThatFailKeepTheLevelAndSpawnCellsKeepTheirPlace() throws Exception {
        Block[] blocks = SpiderGame.instance.blocks;
        // A level file that cannot be read leaves the current block array in place.
        Block.loadBlocks("/Levels/none");
        assertSame(blocks, SpiderGame.instance.blocks);
        // The block pool is private, so reflection reads it to check that none of the live blocks
        // were handed back to it.
        Field field = Block.class.getDeclaredField("pool");
        field.setAccessible(true);
        Vector pool = (Vector) field.get(null);
        for (int i = 0; i < blocks.length; i++) {
            assertFalse(pool.contains(blocks[i]));
        }

        Level level = Level.instance;
        int rows = level.foregroundLayer.getRowCount();
        // A map that ends after its first cell.
        level.loadLevel("/Levels/Level1/background", "/Levels/short", "/Levels/none");
        // A map that ends early is rejected, so the foreground keeps its row count.
        assertEquals(rows, level.foregroundLayer.getRowCount());
        // A 2x2 map whose cell (1, 1) is a spawn cell.
        level.loadLevel("/Levels/Level1/background", "/Levels/spawn", "/Levels/none");
        int[] spawn = (int[]) level.spawnPoints.lastElement();
        // Reloads level 1's own map so later tests keep the real layer.
        level.loadLevel("/Levels/Level1/background", "/Levels/Level1/foreground", "/Levels/none");
        assertEquals(rows, level.foregroundLayer.getRowCount());
        // Cell (1, 1) with 32-pixel tiles gives the spawn point (32, 32).
        assertArrayEquals(new int[]{32, 32}, spawn);
    }

    @Test
    public void aNestedTextPartLaysOutAsTheSameTextUnnested() {
        Graphics g = Image.createImage(GameView.screenWidth, GameView.screenHeight).getGraphics();
        g.setFont(GameView.plainSmallFont);
        // drawText's returned value for three flat parts must match the one for the same parts
        // with the middle one wrapped in an Object[].
        int flat = TextDrawer.drawText(g, new Object[]{"Shoot the web\n", "at the stone\n", "to win"}, 10, 100, 150, 0);
        int nested = TextDrawer.drawText(g, new Object[]{"Shoot the web\n", new Object[]{"at the stone\n"}, "to win"}, 10, 100, 150, 0);
        assertEquals(flat, nested);
    }

    @Test
    public void aBufferedLayerPaintedAgainWithoutAScrollShowsTheSamePicture() {
        // Two 32x32 tiles, red then blue; the map below fills a 16x16 checkerboard of tile 1 and
        // tile 2 from (row + column) % 2 + 1.
        Image tiles = Image.createImage(64, 32);
        Graphics t = tiles.getGraphics();
        t.setColor(0xFF0000);
        t.fillRect(0, 0, 32, 32);
        t.setColor(0x0000FF);
        t.fillRect(32, 0, 32, 32);
        int[][] map = new int[16][16];
        for (int i = 0; i < 256; i++) {
            map[i / 16][i % 16] = 1 + (i / 16 + i % 16) % 2;
        }
        TileLayer layer = new TileLayer(16, 16, tiles, 32, 32, true);
        layer.setMap(16, 16, map);
        // Scrolled once by -10 px, then painted twice with no scroll between, so both captures
        // must match pixel for pixel.
        layer.setScroll(-10, 0);
        int w = GameView.screenWidth, h = GameView.screenHeight;
        int[][] pixels = new int[2][w * h];
        for (int i = 0; i < 2; i++) {
            Image screen = Image.createImage(w, h);
            layer.paint(screen.getGraphics());
            screen.getRGB(pixels[i], 0, w, 0, 0, w, h);
        }
        assertArrayEquals(pixels[0], pixels[1]);
    }

    @Test
    public void theRecordHoldsGameDoneLevelLanguageAndOptions() throws Exception {
        SpiderGame.levelIndex = 3;
        GameView.languageIndex = 2;
        byte[] options = {1, 0, 5, 0, 0, 0, 3, 0};
        System.arraycopy(options, 0, MenuScreen.instance.optionValues, 0, 8);
        GameView.instance.saveRecord();
        // Saving twice still leaves one record, so a save replaces the record rather than adding
        // one.
        GameView.instance.saveRecord();
        RecordStore store = RecordStore.openRecordStore("cspid4", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record is read back as a boolean, the level int, the language int and eight option
        // bytes, and nothing follows them.
        assertFalse(record.readBoolean());
        assertEquals(3, record.readInt());
        assertEquals(2, record.readInt());
        byte[] saved = new byte[8];
        record.readFully(saved);
        assertArrayEquals(options, saved);
        assertEquals(-1, record.read());
        // Puts back level and language so other tests start from level 0 in the first language.
        SpiderGame.levelIndex = 0;
        GameView.languageIndex = 0;
    }

    @Test
    public void theTextAndDialogFilesParseIntoTheirRows() {
        assertEquals(32, GameView.strings.length);
        assertEquals("Level", GameView.strings[7]);
        assertEquals("No", GameView.strings[31]);
        assertEquals(23, MenuScreen.instance.texts.length);
        assertEquals(13, GameView.instance.dialogData.size());
        // Each dialog row holds four ints; the first and the thirteenth rows are checked.
        assertArrayEquals(new int[]{5, 0, 3500, 0}, (int[]) GameView.instance.dialogData.elementAt(0));
        assertArrayEquals(new int[]{0, 1, 3500, 12}, (int[]) GameView.instance.dialogData.elementAt(12));
        assertEquals("Zzz... three fat flies for my supper.", ((Object[]) GameView.instance.dialogEntries.elementAt(0))[0]);
        assertEquals("Web the stone above the frog!", GameView.instance.instructionLines[12]);

        // Switching to language 1 and reloading gives French strings, dialog and instructions.
        GameView.languageIndex = 1;
        GameView.instance.loadResources();
        assertEquals("À propos", GameView.strings[5]);
        assertEquals("Aïe ! Ma tête ! D'accord, j'abandonne !", ((Object[]) GameView.instance.dialogEntries.elementAt(9))[0]);
        assertTrue(((String) MenuScreen.instructionsText[3]).contains("lâche"));
        // The instruction text holds no NUL character.
        assertEquals(-1, ((String) MenuScreen.instructionsText[3]).indexOf(0));
        // Restores the first language for the tests that follow.
        GameView.languageIndex = 0;
        GameView.instance.loadResources();
    }
}
