import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Pop-up character grid. It opens and closes by revealing a band centred on its content, and lets
 * the user pick a row or edit single letters of the selected row.
 */
class CharPicker
{
    /**
     * Picker is completely hidden
     */
    public static final int STATE_HIDDEN  = 0;
    /**
     * Picker is animating closed
     */
    public static final int STATE_CLOSING = 1;
    /**
     * Picker is animating open
     */
    public static final int STATE_OPENING = 2;
    /**
     * Picker is active and drawing on the screen
     */
    public static final int STATE_ACTIVE  = 3;

    /**
     * Interval in ms between open/close animation steps
     */
    private static final int ANIMATION_DURATION = 20;
    /**
     * Inner padding
     */
    private static final int PADDING = 4;

    /**
     * Width of the picker
     */
    public int cellWidth;
    /**
     * Height of each grid cell
     */
    public int cellHeight;

    /**
     * Computed height of the content to be drawn in the picker
     */
    public int contentHeight;
    /**
     * Height of the area that is being drawn (the content might not be fully drawn)
     */
    public int revealHeight;

    /**
     * Current content (grid), one char array per row
     */
    public char[][] cells = null;
    /**
     * Which row in the grid is selected
     */
    public int selectedRow;
    /**
     * Which is selected (one of the characters in selected row,
     * or -1 if an entire row is selected)
     */
    public int selectedCol = -1;
    /**
     * Backing buffer to temporarily draw contents onto
     */
    public Image buffer;
    /**
     * Image to draw behind the contents of the picker
     */
    public Image background;

    /**
     * Font for drawing contents of the picker
     */
    public GlyphFont font;

    /**
     * Current state (opening, closing or hidden)
     */
    public int state;

    /**
     * Top-left position on the canvas to draw the picker
     */
    public int originX, originY;

    /**
     * Time accumulator for blinking animation
     */
    public int timer;

    /**
     * Step in the cursor blinking animation
     */
    public int blinkPhase;

    /**
     * Horizontal alignment of the content in each grid cell
     */
    public int alignment;

    /**
     * Prepare the picker
     * 
     * @param width Width of the picker
     * @param rows Rows of the grid
     * @param font Font to draw with
     * @param bg Image to draw behind contents
     * @param buffer Backing buffer
     * @param alignment Horizontal alignment of grid contents
     */
    public void setup(int width, String[] rows, GlyphFont font, Image bg, Image buffer, int alignment)
    {
        // Rows are copied into char arrays so moveUp and moveDown can edit letters in place
        // without touching the caller's strings.
        cells = new char[rows.length][];
        for(int i = 0; i < rows.length; i++)
            cells[i] = rows[i].toCharArray();

        background = bg;
        this.buffer = buffer;
        this.font = font;
        this.alignment = alignment;

        cellWidth = width;
        // A row is the tallest glyph plus PADDING. With 12-pixel glyphs and three rows, cellHeight
        // is 16 and contentHeight is 3 * 16 + 4 = 52.
        cellHeight = font.getMaxHeight() + PADDING;
        contentHeight = cellHeight * rows.length + PADDING;
        revealHeight = 0;

        blinkPhase = 0;
        timer = 0;
        selectedRow = 0;

        state = STATE_HIDDEN;
    }

    /**
     * Release any resources owned by this instance.
     */
    public void release()
    {
        cells = null;
        font = null;
        background = null;
        buffer = null;
    }


    /**
     * Open the picker and prepare to draw it animated.
     * 
     * @param widgetWidth Current width of the containing widget
     * @param widgetHeight Current height of the containing widget
     * @param defaultRow Initially selected row (a negative value
     *        selects none)
     */
    public void open(int widgetWidth, int widgetHeight, int defaultRow)
    {
        // Centres the picker in the widget. A widget 240 wide with cellWidth 200 gives originX 20;
        // the result is negative when the picker is larger than the widget.
        originX = (widgetWidth - cellWidth) / 2;
        originY = (widgetHeight - contentHeight) / 2;

        timer = 0;
        revealHeight = 0;
        selectedRow = defaultRow;
        state = STATE_OPENING;

        // Snapshot of the grid in the back buffer. While opening or closing, paint blits this
        // image instead of redrawing the cells.
        drawCells(buffer.getGraphics(), 0, 0);
    }


    /**
     * Close the picker and prepare to animate it closing.
     */
    public void close()
    {
        // The snapshot is taken before the column selection is cleared, so the closing animation
        // shows the grid as it was last displayed.
        drawCells(buffer.getGraphics(), 0, 0);

        selectedCol = -1;
        timer = 0;
        state = STATE_CLOSING;
    }


    /**
     * Update animations in the picker
     * 
     * @param ms Time in ms from previous call
     */
    public void update(long ms)
    {
        switch(state)
        {
            case STATE_OPENING:
            {
                timer += ms;
                if(timer >= ANIMATION_DURATION)
                {
                    timer %= ANIMATION_DURATION;

                    // Opening grows revealHeight by 8 per step, clamped to contentHeight. One more
                    // step after the full height is reached switches to STATE_ACTIVE.
                    if(revealHeight == contentHeight)
                    {
                        state = STATE_ACTIVE;
                        timer = 0;
                        blinkPhase = 0;
                    }
                    else if((revealHeight += 8) >= contentHeight)
                        revealHeight = contentHeight;
                }

                break;
            }

            case STATE_CLOSING:
            {
                timer += ms;
                if(timer >= ANIMATION_DURATION)
                {
                    timer %= ANIMATION_DURATION;

                    // Closing shrinks by 8 down to 0, then steps to -1, which paint treats as
                    // nothing to draw. The step after that sets STATE_HIDDEN.
                    if(revealHeight == -1)
                    {
                        state = STATE_HIDDEN;
                        timer = 0;
                    }

                    if(revealHeight == 0)
                        revealHeight = -1;
                    else if((revealHeight -= 8) <= 0)
                        revealHeight = 0;
                }

                break;
            }

            case STATE_ACTIVE:
            {
                timer += ms;
                // The blink phase advances every 500 ms and wraps at 4. Even phases hide the
                // selected letter or show the selected row, so each blink state lasts 500 ms.
                if(timer >= 500)
                {
                    timer = 0;
                    blinkPhase = (blinkPhase + 1) % 4;
                }
                break;
            }

            case STATE_HIDDEN:
                break;
        }
    }

    /**
     * Draw the content  (grid lines and the grid contents) in the picker
     * @param g Graphics to draw with
     * @param x Horizontal offset
     * @param y Vertical offset
     */
    public void drawCells(Graphics g, int x, int y)
    {
        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

        for(int j = 0; j < cells.length; j++)
        {
            if(j != selectedRow)
            {
                font.drawAlignedChars(
                    x + (alignment == GlyphFont.ALIGN_LEFT ? PADDING : 0),
                    y + PADDING + j * cellHeight, cellWidth, cellHeight, 1, cells[j], g, alignment);
            }
            else 
            {
                // The selected letter is swapped for a space only for this draw call and restored
                // right after, so cells[j] is unchanged once drawCells returns. A whole selected
                // row (selectedCol -1) is drawn only on even phases.
                if(selectedCol != -1)
                {
                    char bckp = cells[j][selectedCol];

                    if((blinkPhase % 2) == 0)
                        cells[j][selectedCol] = ' ';

                    font.drawAlignedChars(
                        x + (alignment == GlyphFont.ALIGN_LEFT ? PADDING : 0),
                        y + PADDING + j * cellHeight, cellWidth, cellHeight, 1, cells[j], g, alignment);

                    cells[j][selectedCol] = bckp;
                }
                else if((blinkPhase % 2) == 0)
                {
                    font.drawAlignedChars(
                        x + (alignment == GlyphFont.ALIGN_LEFT ? PADDING : 0),
                        y + PADDING + j * cellHeight, cellWidth, cellHeight, 1, cells[j], g, alignment);
                }
            }
        }
    }

    /**
     * Draw the picker
     * @param g Draw to draw to
     */
    public void paint(Graphics g)
    {
        if(state > STATE_HIDDEN && revealHeight >= 0)
        {
            // The visible band is centred on the content: with contentHeight 52 and revealHeight
            // 20 it starts 16 pixels below originY. Content is still drawn at originY and the clip
            // limits it to the band.
            int y = originY + (contentHeight - revealHeight) / 2;

            g.setColor(0x0);
            // Three nested outlines (black, light, black) form a 3-pixel frame just outside the
            // band. drawRect spans width + 1 pixels, so the outer one runs from originX - 3 to
            // originX + cellWidth + 2.
            g.drawRect(originX - 3, y - 3, cellWidth + 5, revealHeight + 5);
            g.drawRect(originX - 1, y - 1, cellWidth + 1, revealHeight + 1);

            g.setColor(0xCFE2FF);
            g.drawRect(originX - 2, y - 2, cellWidth + 3, revealHeight + 3);

            // The clip is left set when paint returns; later drawing on g stays limited to this
            // band.
            g.setClip(originX, y, cellWidth, revealHeight);

            if(state == STATE_ACTIVE)
                drawCells(g, originX, originY);
            else
                g.drawImage(buffer, originX, originY, Graphics.TOP | Graphics.LEFT);
        }
    }


    public void moveUp()
    {
        // A negative selectedRow, set by open with a negative default, blocks every selection
        // change.
        if(selectedRow >= 0)
        {
            if(selectedCol != -1)
            {
                // Per-letter editing cycles through 'a'..'z'; any letter at or below 'a' wraps to
                // 'z'.
                if(cells[selectedRow][selectedCol] > 'a')
                    cells[selectedRow][selectedCol] -= 1;
                else
                    cells[selectedRow][selectedCol] = 'z';
            }
            else
            {
                // Row selection wraps from the first row to the last.
                if(selectedRow < 1)
                    selectedRow = cells.length - 1;
                else 
                    selectedRow -= 1;
            }

            // A 20 ms click at volume 100; a MediaException only loses the sound.
            try{Manager.playTone(71, 20, 100);}
            catch(MediaException e){}
        }
    }


    public void moveDown()
    {
        if(selectedRow >= 0)
        {
            if(selectedCol != -1)
            {
                // Any letter at or above 'z' wraps to 'a'.
                if(cells[selectedRow][selectedCol] < 'z')
                    cells[selectedRow][selectedCol] += 1;
                else
                    cells[selectedRow][selectedCol] = 'a';
            }
            else
            {
                if(selectedRow >= cells.length - 1)
                    selectedRow = 0;
                else
                    selectedRow += 1;
            }

            try{Manager.playTone(71, 20, 100);}
            catch(MediaException e){}
        }
    }

    public void moveLeft()
    {
        if(selectedRow >= 0)
        {
            // Moving left stops at column 0; only close returns selectedCol to -1, the whole-row
            // mode.
            if(selectedCol > 0)
                selectedCol -= 1;
        }

        try{Manager.playTone(71, 20, 100);}
        catch(MediaException e){}
    }

    public void moveRight()
    {
        if(selectedRow >= 0)
        {
            // Moving right from -1 enters per-letter editing at column 0. The column never exceeds
            // 2, so the selected row needs at least three letters.
            if(selectedCol < 2)
                selectedCol += 1;
        }

        try{Manager.playTone(71, 20, 100);}
        catch(MediaException e){}
    }
}
