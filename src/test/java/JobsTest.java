/*
 * Plays the game end to end through the Phone helper: launch, menus, a round, levels and garbage,
 * pause, game over, high-score entry and storage, the score table, credits and exit. Most tests
 * start from a detached phone, where the canvas's loop is stopped and time moves only when the
 * test calls update through run, key, drop or settle. The last test shows the canvas so that its
 * own loop runs in real time. Assertions read private canvas fields by name, such as state, score,
 * the current screen and the stored score rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each thing the player can do, played on the headless phone. */
public class JobsTest
{
    @Test
    public void launchShowsTwoLogosThenTheTitle() throws Exception
    {
        Phone phone = new Phone();
        // Launch steps state from -3 to -2 after about 3.3 s and to -1, the title, 3 s later. The
        // font then has 7-pixel glyphs and a fresh store holds five "aaa 0" rows.
        assertEquals(-3, phone.state());
        Thread.sleep(3300);
        assertEquals(-2, phone.state());
        Thread.sleep(3000);
        assertEquals(-1, phone.state());
        assertEquals("Exit Start", phone.commands());
        assertEquals(7, ((GlyphFont) phone.get("textRenderer")).getMaxHeight());
        assertEquals("aaa 0,aaa 0,aaa 0,aaa 0,aaa 0,", Phone.storedScores());
    }

    @Test
    public void menuWrapsAndOpensScores() throws Exception
    {
        Phone phone = Phone.atTitle();
        phone.command("start");
        phone.run(300);
        CharPicker menu = phone.screen();
        assertEquals(0, menu.selectedRow);
        // UP from the first row wraps to the last row, "exit". choose(1) then walks down to row 1
        // and selects it.
        phone.key(Canvas.UP);
        assertEquals("exit", phone.row(menu, menu.selectedRow));
        phone.choose(1, "select");
        assertSame(phone.get("scoreScreen"), phone.screen());
        assertEquals("Back Reset", phone.commands());
    }

    @Test
    public void roundMovesRotatesDropsAndClearsWithChainBonus() throws Exception
    {
        Phone phone = Phone.playing();
        GemBoard board = phone.board;
        assertNull(phone.screen());
        assertEquals(0, phone.state());
        // The pair starts in column 3. LEFT and two RIGHTs leave it in column 4. The first FIRE
        // turns pairFirst to column 5 beside pairSecond, and three more complete the full turn.
        phone.key(Canvas.LEFT);
        assertEquals(2, board.pairFirst.col);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.RIGHT);
        assertEquals(4, board.pairSecond.col);
        phone.key(Canvas.FIRE);
        assertEquals(5, board.pairFirst.col);
        assertEquals(board.pairSecond.row, board.pairFirst.row);
        phone.key(Canvas.FIRE);
        phone.key(Canvas.FIRE);
        phone.key(Canvas.FIRE);
        // From the level picker on, the pair falls a row per 500 ms at level 0 and a row per 50 ms
        // while DOWN is held.
        int row = board.pairFirst.row;
        // This loop waits for a row change so that the timing below starts on a step boundary.
        // From there, 400 ms is still short of the next 500 ms step, and 600 ms reaches it.
        for(int t = 0; t < 500 && board.pairFirst.row == row; t += 10)
            phone.run(10);
        phone.run(400);
        assertEquals(++row, board.pairFirst.row);
        phone.run(200);
        assertEquals(++row, board.pairFirst.row);
        // The wait keeps the DOWN press more than 200 ms after the last key, so it is not dropped
        // as a bounce.
        Thread.sleep(250);
        phone.canvas.keyPressed(phone.canvas.getKeyCode(Canvas.DOWN));
        phone.run(200);
        phone.canvas.keyReleased(phone.canvas.getKeyCode(Canvas.DOWN));
        assertTrue(board.pairFirst.row >= row + 4);
        phone.layChain();
        // A pair of 0s in column 0 joins the two laid 0s. After landing the state is 2. After 300
        // ms the four cells are MARKED with no score yet. After 400 ms more they clear for 4
        // points, and the second step adds 4 more plus a bonus of 100.
        phone.drop(0, 0, 0);
        assertEquals(0, board.grid[0][12].type);
        assertEquals(2, phone.state());
        phone.run(300);
        assertEquals(Record.MARKED, board.grid[0][12].status);
        assertEquals(0, phone.score());
        phone.run(400);
        assertEquals(Record.EMPTY, board.grid[0][12].status);
        assertEquals(4, phone.score());
        phone.run(2000);
        assertEquals(4 + 4 + 100, phone.score());
        assertEquals(Record.EMPTY, board.grid[1][12].status);
    }

    /** Fills rows 5 to 12 with 48 pieces of type 0, so a pair of 0s clears 50 at once. */
    static void fillFifty(Phone phone)
    {
        // Eight rows of six pieces give 48, and the dropped pair of 0s brings the clear to 50.
        for(int row = 5; row < 13; row++)
            for(int col = 0; col < 6; col++)
                phone.put(col, row, 0);
    }

    @Test
    public void levelsGarbageAndVictory() throws Exception
    {
        Phone phone = Phone.playing();
        fillFifty(phone);
        // A 50-piece clear at level 0 raises the level to 1 and opens the level screen showing
        // "level 1".
        phone.drop(3, 0, 0);
        phone.settle();
        assertEquals(1, ((Integer) phone.get("level")).intValue());
        assertEquals(486L, ((Long) phone.get("stateDuration")).longValue());
        assertSame(phone.get("levelScreen"), phone.screen());
        assertEquals("level 1", phone.row(phone.screen(), 0));

        phone.startLevel(5);
        phone.pastLevelPicker();
        // Seven pairs go to columns 0 to 5 and then 0 again. Even pairs are 0 over 1 and odd pairs
        // are 2 over 3, so no four match, and exactly one garbage piece appears.
        for(int pair = 0; pair < 7; pair++)
        {
            phone.drop(pair % 6, pair % 2 * 2, pair % 2 * 2 + 1);
            phone.settle();
        }
        int garbage = 0;
        for(int col = 0; col < 6; col++)
            for(int row = 0; row < 13; row++)
                if(phone.board.grid[col][row].status >= Record.PLACED
                    && phone.board.grid[col][row].type == Record.GARBAGE)
                    garbage++;
        assertEquals(1, garbage);

        // At level 30 another 50-piece clear leads to the victory screen.
        phone.startLevel(30);
        phone.pastLevelPicker();
        fillFifty(phone);
        phone.drop(3, 0, 0);
        phone.settle();
        phone.run(300);
        assertSame(phone.get("victoryScreen"), phone.screen());
    }

    @Test
    public void pauseResumesTheSameBoardOrQuitsToTheTitle() throws Exception
    {
        Phone phone = Phone.playing();
        assertEquals("Pause", phone.commands());
        // A piece laid before the pause must still be there after resuming, and the pair must not
        // fall during 2 s on the pause screen.
        phone.put(0, 12, 4);
        int row = phone.board.pairFirst.row;
        phone.command("pause");
        phone.run(300);
        assertSame(phone.get("pauseScreen"), phone.screen());
        phone.run(2000);
        assertEquals(row, phone.board.pairFirst.row);
        phone.choose(0, "select");
        assertNull(phone.screen());
        assertEquals(0, phone.state());
        assertEquals(4, phone.board.grid[0][12].type);
        assertEquals("Pause", phone.commands());

        phone.command("pause");
        phone.run(300);
        // Row 1 of the pause menu leads back to the title within 2.5 s.
        phone.choose(1, "select");
        phone.run(2500);
        assertEquals(-1, phone.state());
        assertEquals("Exit Start", phone.commands());
    }

    /** Stacks column 3 from row 2 down, so the pair lands on rows 0 and 1 and the next can't spawn. */
    static void blockSpawn(Phone phone)
    {
        // Types alternate between 1 and 2 down column 3, so the stack never holds four alike.
        for(int row = 2; row < 13; row++)
            phone.put(3, row, 1 + row % 2);
    }

    @Test
    public void blockedSpawnEndsTheGameAndRestartStartsOver() throws Exception
    {
        Phone phone = Phone.playing();
        phone.startLevel(3);
        phone.pastLevelPicker();
        blockSpawn(phone);
        // The pair fills rows 0 and 1 of column 3, the next pair cannot spawn, and the state
        // becomes 3. About 4 s later the game-over screen opens, and its row 0 restarts at level 0
        // with a score of 0.
        phone.drop(3, 3, 4);
        phone.settle();
        assertEquals(3, phone.state());
        phone.run(4000);
        assertSame(phone.get("gameOverScreen"), phone.screen());
        phone.choose(0, "select");
        assertEquals(0, ((Integer) phone.get("level")).intValue());
        assertEquals(0, phone.score());
        assertSame(phone.get("levelScreen"), phone.screen());
    }

    @Test
    public void highScoreIsNamedStoredAndShownOnTheNextLaunch() throws Exception
    {
        Phone phone = Phone.playing();
        // Two laid 0s plus a pair of 0s in column 0 clear four for 4 points. The blocked spawn
        // then ends the game, and 4 beats every 0 in the table.
        phone.put(1, 12, 0);
        phone.put(2, 12, 0);
        blockSpawn(phone);
        phone.drop(0, 0, 0);
        phone.settle();
        assertEquals(4, phone.score());
        phone.drop(3, 3, 4);
        phone.settle();
        phone.run(6500);
        CharPicker scores = phone.screen();
        assertSame(phone.get("scoreScreen"), scores);
        assertEquals(0, scores.selectedRow);
        assertEquals("Ok", phone.commands());
        // UP turns 'a' to 'z'. RIGHT moves to column 1, where DOWN gives 'b'. Two RIGHTs stop at
        // column 2, where two DOWNs give 'c'. Three LEFTs stop at column 0, and UP turns 'z' to
        // 'y'.
        phone.key(Canvas.UP);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.LEFT);
        phone.key(Canvas.LEFT);
        phone.key(Canvas.LEFT);
        phone.key(Canvas.UP);
        assertEquals("ybc 4", phone.row(scores, 0));
        phone.command("ok");
        phone.run(400);
        assertSame(phone.get("menuScreen"), phone.screen());
        // Ok stores the row first in the table, and a new GameCanvas reads it back after
        // initialize.
        assertEquals("ybc 4,aaa 0,aaa 0,aaa 0,aaa 0,", Phone.storedScores());

        GameCanvas later = new GameCanvas();
        later.initialize();
        assertEquals("ybc 4", new String(((CharPicker) Phone.field(later, "scoreScreen")).cells[0]));
    }

    @Test
    public void scoreTableBackAndReset() throws Exception
    {
        Phone phone = Phone.atTitle();
        RecordStore store = RecordStore.openRecordStore("hiscores", false);
        // Overwrites record 2 with a short score and a UTF name, the layout storedScores reads, so
        // reset has a changed row to restore.
        byte[] old = {0, 9, 0, 3, 'a', 'b', 'c'};
        // The phone's record store has no open count: the game's store stays open, so no close.
        store.setRecord(2, old, 0, old.length);
        phone.command("start");
        phone.run(300);
        phone.choose(1, "select");
        phone.run(300);
        phone.command("back");
        phone.run(400);
        assertSame(phone.get("menuScreen"), phone.screen());
        phone.choose(1, "select");
        phone.run(300);
        phone.command("reset");
        assertEquals("aaa 0,aaa 0,aaa 0,aaa 0,aaa 0,", Phone.storedScores());
    }

    @Test
    public void creditsSlideOutAndBackToTheTitle() throws Exception
    {
        Phone phone = Phone.atTitle();
        phone.command("start");
        phone.run(300);
        // Row 2 starts the credits: after 1.5 s the state is 9 with Back. Back switches to state
        // 8, and 2.5 s later the title returns.
        phone.choose(2, "select");
        phone.run(1500);
        assertEquals(9, phone.state());
        assertEquals("Back", phone.commands());
        phone.command("back");
        assertEquals(8, phone.state());
        phone.run(2500);
        assertEquals(-1, phone.state());
        assertEquals("Exit Start", phone.commands());
    }

    @Test
    public void exitFromTheMenuRowOrTheExitCommandDestroysTheMidlet() throws Exception
    {
        Phone phone = Phone.atTitle();
        phone.command("start");
        phone.run(300);
        // UP wraps the menu selection to the exit row.
        phone.key(Canvas.UP);
        phone.command("select");
        // The update after the request ends the loop; it is left to the canvas's own loop.
        while(!((Boolean) phone.get("exitRequested")).booleanValue())
            phone.canvas.update(10);
        // Showing the canvas again lets its own loop make the final pass, and the MIDlet must then
        // be destroyed.
        assertTrue(phone.attachUntilDestroyed());

        phone = Phone.atTitle();
        phone.command("exit");
        assertTrue(phone.attachUntilDestroyed());
    }

    @Test
    public void phonePauseStopsTheLoopAndStartAppResumesIt() throws Exception
    {
        Phone phone = Phone.playing();
        // From here the canvas's own loop plays in real time; a step is 500 ms at level 0.
        Display.getDisplay(phone.midlet).setCurrent(phone.canvas);
        fallTwoRows(phone, 5000);
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        // While paused, neither stateTimer nor the pair's row moves for 2 s.
        access.pauseApp();
        Thread.sleep(100);
        Object timer = phone.get("stateTimer");
        int row = phone.board.pairFirst.row;
        Thread.sleep(2000);
        assertEquals(timer, phone.get("stateTimer"));
        assertEquals(row, phone.board.pairFirst.row);
        access.startApp();
        assertSame(phone.canvas, phone.midlet.canvas);
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        // The pair goes on from where it stopped: two rows take two steps, not the pause's length.
        assertEquals(row + 2, fallTwoRows(phone, 1400));
    }

    /** Waits up to ms for the falling pair to drop two rows on the canvas's loop; returns its row. */
    private static int fallTwoRows(Phone phone, int ms) throws InterruptedException
    {
        // Polls every 10 ms, at most ms/10 times. The row returned may be fewer than two rows down
        // if time runs out.
        int row = phone.board.pairFirst.row;
        for(int i = 0; i < ms / 10 && phone.board.pairFirst.row < row + 2; i++)
            Thread.sleep(10);
        return phone.board.pairFirst.row;
    }
}
