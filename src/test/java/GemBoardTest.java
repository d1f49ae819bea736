/*
 * Exercises GemBoard on its own, on an empty grid of 6 columns and 13 rows that is rebuilt before
 * each test. put lays a placed piece of a given type in a cell. Tests call board steps in round
 * order: marking and collecting matches, settling and gravity, spawning, turning and moving the
 * pair, and scrolling up a garbage row. They check each cell's status, type and stored row, and
 * where pairFirst and pairSecond sit after each move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board rules under a round: matching, falling, turning, moving, spawning and garbage. */
public class GemBoardTest
{
    GemBoard board;

    @Before
    public void emptyBoard()
    {
        board = new GemBoard();
        board.initBoard(6, 13);
    }

    /**
     * Assigns the cell's own col and row to match its grid slot, the values the fall and scroll
     * tests later read back.
     */
    void put(int col, int row, int type)
    {
        board.grid[col][row].assign((byte) type, (byte) 0, (byte) col, (byte) row);
    }

    @Test
    public void fourOfOneTypeClearWithTheirGarbageAndThreeStay()
    {
        // The four type-1 pieces form an L across (0..2,12) and (2,11), with garbage touching at
        // (3,12). The garbage at (5,12) touches nothing. Row 5 holds only three type-2 pieces plus
        // garbage.
        put(0, 12, 1);
        put(1, 12, 1);
        put(2, 12, 1);
        put(2, 11, 1);
        put(3, 12, Record.GARBAGE);
        put(5, 12, Record.GARBAGE);
        put(0, 5, 2);
        put(1, 5, 2);
        put(2, 5, 2);
        put(3, 5, Record.GARBAGE);
        assertTrue(board.markMatches());
        // Five cells are collected: the group of four and the garbage beside it. Both the lone
        // garbage and the group of three with its garbage stay placed.
        assertEquals(5, board.collectCleared());
        assertEquals(Record.PLACED, board.grid[5][12].status);
        assertEquals(Record.PLACED, board.grid[3][5].status);

        // A second pass finds nothing and collects 0, so the cells already cleared are not counted
        // again.
        assertFalse(board.markMatches());
        assertEquals(0, board.collectCleared());
    }

    @Test
    public void aStackOverAGapFallsTogetherAndStopsOnTheFloor()
    {
        // Rows 11 and 12 of column 2 are empty under the stack, so settleCells reports something
        // to fall.
        put(2, 9, 1);
        put(2, 10, 3);
        assertTrue(board.settleCells());
        // Each gravity call moves the whole stack down one row. The first call leaves it FALLING
        // at rows 10 and 11. The second lands it on rows 11 and 12 as PLACED, updates the row
        // fields and returns false.
        assertTrue(board.applyGravity());
        assertEquals(Record.FALLING, board.grid[2][10].status);
        assertEquals(Record.FALLING, board.grid[2][11].status);
        assertFalse(board.applyGravity());
        assertEquals(Record.EMPTY, board.grid[2][10].status);
        assertEquals(1, board.grid[2][11].type);
        assertEquals(11, board.grid[2][11].row);
        assertEquals(Record.PLACED, board.grid[2][11].status);
        assertEquals(3, board.grid[2][12].type);
        assertEquals(12, board.grid[2][12].row);
        assertEquals(Record.PLACED, board.grid[2][12].status);
        assertFalse(board.settleCells());
    }

    void assertPair(int firstCol, int firstRow, int secondCol, int secondRow, int rotation)
    {
        assertEquals(firstCol, board.pairFirst.col);
        assertEquals(firstRow, board.pairFirst.row);
        assertEquals(secondCol, board.pairSecond.col);
        assertEquals(secondRow, board.pairSecond.row);
        assertEquals(rotation, board.rotation);
    }

    @Test
    public void thePairTurnsAroundItsSecondPieceAndKicksOffWallsAndPieces()
    {
        // After spawning and one advance, pairFirst sits at (3,1) on top of pairSecond at (3,2).
        assertTrue(board.spawnPair());
        board.advancePair();
        assertPair(3, 1, 3, 2, 0);
        // Each turn moves pairFirst a quarter turn clockwise around pairSecond: right at 90, below
        // at 180, left at 270, and back on top, where 360 wraps to 0.
        board.rotatePair();
        assertPair(4, 2, 3, 2, 90);
        board.rotatePair();
        assertPair(3, 3, 3, 2, 180);
        board.rotatePair();
        assertPair(2, 2, 3, 2, 270);
        board.rotatePair();
        assertPair(3, 1, 3, 2, 0);

        // A piece to the right: pairSecond steps left instead.
        put(4, 2, 1);
        board.rotatePair();
        assertPair(3, 2, 2, 2, 90);
        // Below is the floor of pieces too: pairSecond steps up.
        put(2, 3, 1);
        board.rotatePair();
        assertPair(2, 2, 2, 1, 180);
        // Left and right both taken: no turn.
        put(1, 1, 1);
        put(3, 1, 1);
        board.rotatePair();
        assertPair(2, 2, 2, 1, 180);

        // The right wall.
        emptyBoard();
        board.spawnPair();
        board.movePairRight();
        board.movePairRight();
        board.rotatePair();
        assertPair(5, 1, 4, 1, 90);
    }

    @Test
    public void movesIntoAWallOrAPieceAreRefused()
    {
        board.spawnPair();
        // The pair starts in column 3, so three moves reach column 0 and the last two are refused.
        for(int i = 0; i < 5; i++)
            board.movePairLeft();
        assertPair(0, 0, 0, 1, 0);
        // The piece at (1,1) blocks pairSecond's target cell even though pairFirst's cell (1,0) is
        // free. Clearing it lets the move through.
        put(1, 1, 2);
        board.movePairRight();
        assertPair(0, 0, 0, 1, 0);
        board.grid[1][1].status = Record.EMPTY;
        board.movePairRight();
        assertPair(1, 0, 1, 1, 0);
    }

    @Test
    public void spawningNeedsFreeSpawnCellsAndGarbageAFreeTopRow()
    {
        // A piece in pairSecond's spawn cell (3,1) makes spawnPair fail, and pairFirst stays
        // EMPTY.
        put(3, 1, 0);
        assertFalse(board.spawnPair());
        assertEquals(Record.EMPTY, board.pairFirst.status);

        // With (5,0) filled, spawnTiles(2) fails. Once that cell is empty, exactly two garbage
        // pieces are placed on row 0.
        put(5, 0, 0);
        assertFalse(board.spawnTiles(2));
        board.grid[5][0].status = Record.EMPTY;
        assertTrue(board.spawnTiles(2));
        int garbage = 0;
        for(int col = 0; col < 6; col++)
            if(board.grid[col][0].status == Record.PLACED && board.grid[col][0].type == Record.GARBAGE)
                garbage++;
        assertEquals(2, garbage);
    }

    @Test
    public void rowsScrollUpOverAGarbageRowOnlyWhileTheTopTwoRowsAreFree()
    {
        // A piece at (2,1) blocks the scroll and leaves (4,12) in place. Once row 1 is free, every
        // column shifts up one row and row 12 fills with placed garbage in all six columns.
        put(4, 12, 3);
        put(2, 1, 0);
        assertFalse(board.scrollRows());
        assertEquals(3, board.grid[4][12].type);

        board.grid[2][1].status = Record.EMPTY;
        assertTrue(board.scrollRows());
        assertEquals(3, board.grid[4][11].type);
        assertEquals(11, board.grid[4][11].row);
        assertEquals(Record.PLACED, board.grid[4][11].status);
        for(int col = 0; col < 6; col++)
        {
            assertEquals(Record.GARBAGE, board.grid[col][12].type);
            assertEquals(Record.PLACED, board.grid[col][12].status);
        }
    }
}
