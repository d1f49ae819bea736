import java.util.Random;

/**
 * Falling-pair puzzle board. A cell's status is -2 when empty, -1 while falling, 0 when placed, 1
 * when visited by the current match scan and 2 when marked for removal; status >= 0 means
 * occupied. The grid is indexed [column][row] with row 0 at the top.
 */
public class GemBoard
{
    /**
     * Dimensions of the game field
     */
    public static final int COLS  = 6;
    public static final int ROWS = 13;
    /**
     * Group size that must be exceeded to remove jewels
     */
    public static final int MIN_RUN = 3;

    /**
     * Width and height of the match-3 field
     */
    public int width, height;

    /**
     * The game field. Contains info about each cell.
     * Same cell may be used in multiple stages, as indicated by
     * record's `status` field.
     */
    public Record[][] grid = null;

    /**
     * Temporary pair of jewels to move down
     */
    public Record pairFirst = null;
    public Record pairSecond = null;

    /**
     * Rotation of the falling pair
     */
    public int rotation = 0;
    
    /**
     * Buffer used to keep track of selected or removed jewels
     */
    public Record[] cellBuffer = null;

    /**
     * Size of the group being collected
     */
    public int matchCount;
    public int bufferCount;

    /**
     * Upcoming jewel pair
     */
    public byte nextFirstType = -2, nextSecondType = -2;

    /**
     * Random number generator
     */
    Random random = null;

    /**
     * Pick a random non-negative number below the given limit.
     * 
     * @param upperLimit Exclusive upper bound
     * @return Random number
     */
    private int randomInt(int upperLimit)
    {
        int value = random.nextInt();

        // Negative draws are mirrored before the remainder, e.g. -7 with limit 5 gives 2.
        if(value < 0)
        {
            value = -value;
        }

        return value % upperLimit;
    }


    /**
     * Prepare the board and all necessary buffers.
     * 
     * @param width Number of columns in the game board
     * @param height Number of rows in the game board
     */
    public boolean initBoard(int width, int height)
    {
        this.width = width;
        this.height = height;

        // Allocate the game field
        grid = new Record[this.width][this.height];
        cellBuffer = new Record[this.width * this.height];

        // Allocate the falling pair
        pairFirst = new Record();
        pairSecond = new Record();

        // Create a new random object
        random = new Random();

        // Fill the field with cells
        for(int j = 0; j < this.height; j++)
        {
            for(int k = 0; k < this.width; k++)
            {
                grid[k][j] = new Record();
            }
        }

        resetCells();

        return true;
    }


    /**
     * Release resources owned by this instance
     */
    public void release()
    {
        pairSecond = null;
        pairFirst = null;

        if(grid != null)
        {
            for(int j = 0; j < height; j++)
                for(int i = 0; i < width; i++)
                    grid[i][j] = null;
        }

        grid = null;

        random = null;

        cellBuffer = null;
    }


    /**
     * Reset all cells to an empty state
     */
    public void resetCells()
    {
        rotation = 0;
        // -2 means no upcoming pair has been chosen; spawnPair draws one on first use.
        nextSecondType = nextFirstType = -2;

        // Status -2 marks the pair as not in play.
        pairFirst.status = Record.EMPTY;
        pairSecond.status = Record.EMPTY;

        for(int j = 0; j < height; j++)
            for(int k = 0; k < width; k++)
                grid[k][j].status = Record.EMPTY;
    }


    /**
     * Determine connections between jewels,
     * so we can correctly draw them using
     * 3-patch graphics.
     */
    public void computeConnections()
    {
        for(int col = 0; col < width; col++)
        {
            for(int row = 0; row < height; row++)
            {
                byte cellType;
                if((cellType = grid[col][row].type) >= 0)
                {
                    // Bit mask stored in `connections`: 1 same type above, 2 below, 4 left, 8
                    // right. A cell matching the ones above and to its right gets 1 | 8 = 9; cells
                    // that are not placed get 0.
                    int conn = 0;

                    // Only placed cells get connections
                    if(grid[col][row].status >= Record.PLACED)
                    {
                        if(row > 0 && grid[col][row - 1].status >= Record.PLACED && grid[col][row - 1].type == cellType)
                            conn |= 1;

                        if(row < height - 1 && grid[col][row + 1].status >= Record.PLACED && grid[col][row + 1].type == cellType)
                            conn |= 2;

                        if(col > 0 && grid[col - 1][row].status >= Record.PLACED && grid[col - 1][row].type == cellType)
                            conn |= 4;

                        if(col < width - 1 && grid[col + 1][row].status >= Record.PLACED && grid[col + 1][row].type == cellType)
                            conn |= 8;
                    }

                    grid[col][row].valid = true;
                    grid[col][row].connections = (byte)conn;
                }
            }
        }
    }

    /**
     * Flood fill over placed cells (status 0) of the given type, marking each with status 1 and
     * appending it to cellBuffer. Type-100 cells touching the group are appended but neither
     * counted nor marked, so one may appear more than once.
     */
    private boolean collectGroup(int col, int row, int type)
    {
        Record neighbor = null;

        if(col >= 0 && col < width && row >= 0 && row < height)
            neighbor = grid[col][row];

        if(neighbor != null && neighbor.status == Record.PLACED)
        {
            if(neighbor.type == type)
            {
                neighbor.status = Record.VISITED;
                cellBuffer[bufferCount++] = neighbor;
                matchCount++;

                collectGroup(col - 1, row, type);
                collectGroup(col + 1, row, type);
                collectGroup(col, row - 1, type);
                collectGroup(col, row + 1, type);
            }
            else if(neighbor.type == Record.GARBAGE)
            {
                cellBuffer[bufferCount++] = neighbor;
            }
        }

        // True only when more than MIN_RUN cells connect, that is at least four.
        return matchCount > MIN_RUN;
    }


    public boolean markMatches()
    {
        boolean matched = false;

        for(int j = 0; j < height; j++)
        {
            for(int k = 0; k < width; k++)
            {
                // Marks 1 and 2 left from the previous call become placed again. Cells marked for
                // removal must therefore be taken out by collectCleared before the next call.
                if(grid[k][j].status > Record.PLACED)
                    grid[k][j].status = Record.PLACED;
            }
        }

        // Scan all cells
        matchCount = bufferCount = 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                // Visited cells keep status 1 for the rest of the scan, so each connected group is
                // gathered once. Empty and falling cells fail collectGroup's status check.
                if(grid[col][row].type != Record.GARBAGE && collectGroup(col, row, grid[col][row].type))
                {
                    // Status 2 covers the group and the type-100 cells next to it, so both are
                    // removed together.
                    for(int i = 0; i < bufferCount; i++)
                        cellBuffer[i].status = Record.MARKED;
                    matched = true;
                }
                bufferCount = matchCount = 0;
            }
        }

        return matched;
    }


    /**
     * Mark every cell resting above an empty cell as falling.
     * 
     * @return True if at least one cell was
     *         marked, false otherwise.
     */
    public boolean settleCells()
    {
        boolean moved = false;

        // Scan from bottom to top; the bottom row cannot fall
        for(int row = height - 2; row >= 0; row--)
        {
            for(int col = 0; col < width; col++)
            {
                // Bottom-up order matters: a cell above one just marked falling sees status -1 and
                // is marked too, so a whole stack over a gap falls together.
                if(grid[col][row].status < Record.PLACED || grid[col][row + 1].status >= Record.PLACED)
                    continue;

                // Mark the cell as falling
                grid[col][row].status = Record.FALLING;
                moved = true;
            }
        }

        return moved;
    }


    /**
     * Spawn the next falling pair at the top of the field
     * and pick the following one.
     *
     */
    public boolean spawnPair()
    {
        // Check that the spawn cells are empty
        if(grid[3][0].status < Record.PLACED && grid[3][1].status < Record.PLACED)
        {
            // Pick new cells if not available
            if(nextFirstType == -2)
            {
                // nextFirstType and nextSecondType hold the types of the next pair, each in 0..4.
                nextFirstType = (byte)randomInt(Record.GEM_TYPES);
                nextSecondType = (byte)randomInt(Record.GEM_TYPES);
            }

            // Place the pair at the spawn position
            pairFirst.assign(nextFirstType, (byte)0, (byte)3, (byte)0);
            // The pair starts in column 3 with pairFirst in row 0 above pairSecond in row 1. It
            // stays outside the grid until advancePair lands it.
            pairFirst.status = Record.FALLING;

            pairSecond.assign(nextSecondType, (byte)0, (byte)3, (byte)1);
            pairSecond.status = Record.FALLING;

            // Pick new cells
            nextFirstType = (byte)randomInt(Record.GEM_TYPES);
            nextSecondType = (byte)randomInt(Record.GEM_TYPES);

            rotation = 0;
            return true;
        }

        // Returns false without changing anything when either spawn cell is occupied.
        return false;
    }


    /**
     * Spawn new tiles at the top row.
     * 
     * @param num Number of tiles to spawn (in [0, 6])
     */
    public boolean spawnTiles(int num)
    {
        // Picks num distinct empty columns of the top row. If any top cell is occupied, nothing is
        // spawned and the result is false.
        if(num > COLS)
            num = COLS;

        for(int col = 0; col < COLS; col++)
        {
            if(grid[col][0].status >= Record.PLACED)
                return false;
        }

        for(int n = 0; n < num; n++)
        {
            // Index among the top cells still empty; the n-th pick chooses among COLS - n of them.
            // For example, rndIndex 2 selects the third empty column from the left.
            int rndIndex = randomInt(COLS - n);

            int n2 = 0;
            for(int col = 0; col < COLS; col++)
            {
                if(grid[col][0].status < Record.PLACED)
                {
                    if(n2 == rndIndex)
                    {
                        grid[col][0].assign(Record.GARBAGE, (byte)0, (byte)col, (byte)0);
                        break;
                    }
                    n2++;
                }
            }
        }

        return true;
    }


    /**
     * Scroll all rows up and spawn a row of garbage at the bottom.
     */
    public boolean scrollRows()
    {
        // Scrolling is refused while any cell of the two top rows is occupied.
        for(int col = 0; col < COLS; col++)
        {
            if(grid[col][0].status >= Record.PLACED || grid[col][1].status >= Record.PLACED)
                return false;
        }

        // Scroll
        for(int row = 2; row < ROWS; row++)
        {
            for(int col = 0; col < COLS; col++)
            {
                // Rows 2..12 move up one; row 0 is not touched, and row 1, checked empty, is
                // overwritten. A cell's `row` must match its place in the grid, as in applyGravity,
                // so it is set after each copy.
                grid[col][row - 1].copyFrom(grid[col][row]);

                grid[col][row - 1].row = (byte)(row - 1);
            }
        }

        // Spawn garbage at bottom
        for(int col = 0; col < COLS; col++)
            grid[col][ROWS - 1].assign(Record.GARBAGE, (byte)0, (byte)col, (byte)(ROWS - 1));

        return true;
    }


    /**
     * Move 2 jewels in a selected pair. Lower them
     * onto empty slots if available.
     *
     */
    public boolean advancePair()
    {
        // The pair lands as soon as either piece is on the bottom row or has an occupied cell
        // below. A horizontal pair can land with one piece over a gap; settleCells marks such a
        // piece as falling.
        if(pairFirst.row == height - 1
                || grid[pairFirst.col][pairFirst.row + 1].status >= Record.PLACED
                || pairSecond.row == height - 1
                || grid[pairSecond.col][pairSecond.row + 1].status >= Record.PLACED)
        {
            // Land the pair on the field
            grid[pairFirst.col][pairFirst.row].copyFrom(pairFirst);
            grid[pairFirst.col][pairFirst.row].status = Record.PLACED;
            pairFirst.status = Record.EMPTY;
            grid[pairSecond.col][pairSecond.row].copyFrom(pairSecond);
            grid[pairSecond.col][pairSecond.row].status = Record.PLACED;
            pairSecond.status = Record.EMPTY;
            // False means the pair has landed and both pieces are out of play (status -2).
            return false;
        }

        pairFirst.row++;
        pairSecond.row++;
        return true;
    }


    /**
     * Move all falling cells down by one.
     * 
     * @return True if at least one cell has been moved,
     *         false otherwise.
     */
    public boolean applyGravity()
    {
        boolean moved = false;

        // Scan from second to last to top
        for(int row = height - 2; row >= 0; row--)
        {
            // The bottom-up scan moves each falling cell exactly one row per call, since a cell
            // moved into row + 1 has already been passed. The cell's `row` is bumped before
            // the copy so the moved cell carries its new row.
            for(int col = 0; col < width; col++)
            {
                if(grid[col][row].status == Record.FALLING)
                {
                    grid[col][row].row++;
                    grid[col][row + 1].copyFrom(grid[col][row]);
                    grid[col][row].status = Record.EMPTY;

                    // A cell stops on the bottom row or on an occupied cell; a falling cell below
                    // still counts as empty.
                    if(row == height - 2 || grid[col][row + 2].status >= Record.PLACED)
                    {
                        // If cannot fall further
                        grid[col][row + 1].status = Record.PLACED;
                    }
                    else
                    {
                        // Was moved, keep falling in next frame
                        moved = true;
                    }
                }
            }
        }
        return moved;
    }


    /**
     * Count and remove all cleared cells.
     * 
     * @return Number of removed cells
     */
    public int collectCleared()
    {
        int count = 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                if(grid[col][row].status == Record.MARKED)
                {
                    grid[col][row].status = Record.EMPTY;
                    count++;
                }
            }
        }

        return count;
    }


    public void movePairLeft()
    {
        // The pair shifts only if both pieces stay inside the board and both target cells are
        // empty.
        if(pairFirst.col <= 0
                || pairSecond.col <= 0
                || grid[pairFirst.col - 1][pairFirst.row].status >= Record.PLACED
                || grid[pairSecond.col - 1][pairSecond.row].status >= Record.PLACED)
        {
            return;
        }

        pairFirst.col--;
        pairSecond.col--;
    }


    public void movePairRight()
    {
        if(pairFirst.col >= width - 1
            || pairSecond.col >= width - 1
            || grid[pairFirst.col + 1][pairFirst.row].status >= Record.PLACED
            || grid[pairSecond.col + 1][pairSecond.row].status >= Record.PLACED)
        {
            return;
        }

        pairFirst.col++;
        pairSecond.col++;
    }


    /**
     * Rotates pairFirst a quarter turn clockwise around pairSecond: rotation 0 has pairFirst
     * above, 90 right, 180 below, 270 left. Only cells around pairSecond are tested.
     */
    public void rotatePair()
    {
        int up, down, left, right;

        right = (pairSecond.col < width - 1 && grid[pairSecond.col + 1][pairSecond.row].status < Record.PLACED)
                ? 1
                : 0;

        left = (pairSecond.col > 0 && grid[pairSecond.col - 1][pairSecond.row].status < Record.PLACED)
                 ? 1
                 : 0;

        down = (pairSecond.row < height - 1 && grid[pairSecond.col][pairSecond.row + 1].status < Record.PLACED)
                ? 1
                : 0;

        up = (pairSecond.row > 0 && grid[pairSecond.col][pairSecond.row - 1].status < Record.PLACED)
                ? 1
                : 0;

        // If neither tested direction is free, the pair and rotation stay as they are.
        switch(rotation)
        {
            case 0:
            {
                // When the right side is blocked, pairFirst drops beside pairSecond and pairSecond
                // steps left instead. A pair at column 5, rows 0-1, becomes pairFirst at (5,1) and
                // pairSecond at (4,1).
                if(right != 0)
                {
                    pairFirst.col++;
                    pairFirst.row++;
                    rotation = 90;
                }
                else if(left != 0)
                {
                    pairFirst.row++;
                    pairSecond.col--;
                    rotation = 90;
                }
                break;
            }

            case 90:
            {
                if(down != 0)
                {
                    pairFirst.col--;
                    pairFirst.row++;
                    rotation = 180;
                }
                else if(up != 0)
                {
                    pairFirst.col--;
                    pairSecond.row--;
                    rotation = 180;
                }
                break;
            }

            case 180:
            {
                if(left != 0)
                {
                    pairFirst.col--;
                    pairFirst.row--;
                    rotation = 270;
                }
                else if(right != 0)
                {
                    pairFirst.row--;
                    pairSecond.col++;
                    rotation = 270;
                }
                break;
            }

            case 270:
            {
                if(up != 0)
                {
                    pairFirst.col++;
                    pairFirst.row--;
                    rotation = 0;
                }
                else if(down != 0)
                {
                    pairFirst.col++;
                    pairSecond.row++;
                    rotation = 0;
                }
                break;
            }

        }
    }

}
