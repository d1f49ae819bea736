/*
 * Drives CharPicker directly, with a headless Phone launched once and the "ft" glyphs loaded into
 * one shared font, and a fresh picker for each test. Each test calls open, which sets up two rows
 * "aaa 0" and "bbb 0" and opens the picker at a given row. The tests then either step the reveal
 * animation with update or move the selection. They check the state, revealHeight, the selected
 * row and column, and the text of each row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pop-up menus: their open and close animation and their row and letter editing. */
public class CharPickerTest
{
    static GlyphFont font = new GlyphFont();
    CharPicker picker = new CharPicker();

    @BeforeClass
    public static void phone()
    {
        // The instance is not kept; it is built only so that the headless emulator is running.
        new Phone();
        font.loadGlyphs("ft", "0123456789abcdefghijklmnopqrstuvwxyz ");
    }

    void open(int row)
    {
        // Both rows are three letters, a space and a digit, and the letter test relies on that
        // layout.
        picker.setup(100, new String[] {"aaa 0", "bbb 0"}, font, Image.createImage(100, 100),
            Image.createImage(100, 100), GlyphFont.ALIGN_LEFT);
        // The row argument becomes the starting selection, and -1 leaves nothing selected.
        picker.open(128, 128, row);
    }

    @Test
    public void openingAndClosingStepThroughToActiveAndHidden()
    {
        open(0);
        // Two rows of 7-pixel glyphs: 2 * (7 + 4) + 4.
        assertEquals(26, picker.contentHeight);
        assertEquals(CharPicker.STATE_OPENING, picker.state);
        // Each 20 ms update adds 8 pixels, capped at contentHeight: 8, 16, 24, then 26 twice,
        // after which the picker is ACTIVE.
        int[] opening = {8, 16, 24, 26, 26};
        for(int i = 0; i < opening.length; i++)
        {
            picker.update(20);
            assertEquals(opening[i], picker.revealHeight);
        }
        assertEquals(CharPicker.STATE_ACTIVE, picker.state);

        picker.close();
        assertEquals(CharPicker.STATE_CLOSING, picker.state);
        // Closing takes 8 pixels per update from 26: 18, 10, 2, then 0 rather than -6, then -1.
        // The state only turns HIDDEN on the update after that.
        int[] closing = {18, 10, 2, 0, -1};
        for(int i = 0; i < closing.length; i++)
        {
            picker.update(20);
            assertEquals(closing[i], picker.revealHeight);
        }
        assertEquals(CharPicker.STATE_CLOSING, picker.state);
        picker.update(20);
        assertEquals(CharPicker.STATE_HIDDEN, picker.state);
    }

    @Test
    public void lettersWrapBothWaysAndTheColumnStaysOnTheThreeLetters()
    {
        open(1);
        // The first moveRight after opening lands on column 0.
        picker.moveRight();
        assertEquals(0, picker.selectedCol);
        // Letters wrap both ways: two moveUp calls take 'b' through 'a' to 'z', and moveDown takes
        // 'z' back to 'a'.
        picker.moveUp();
        picker.moveUp();
        assertEquals("zbb 0", new String(picker.cells[1]));
        picker.moveDown();
        assertEquals("abb 0", new String(picker.cells[1]));
        // Four moves each way stop at columns 2 and 0, so the column never reaches the space or
        // the digit.
        for(int i = 0; i < 4; i++)
            picker.moveRight();
        assertEquals(2, picker.selectedCol);
        for(int i = 0; i < 4; i++)
            picker.moveLeft();
        assertEquals(0, picker.selectedCol);
        assertEquals(1, picker.selectedRow);
    }

    @Test
    public void aNegativeRowBlocksEveryMove()
    {
        // With no row selected, none of the four moves changes the row, the column or the first
        // row's text.
        open(-1);
        picker.moveDown();
        picker.moveUp();
        picker.moveRight();
        picker.moveLeft();
        assertEquals(-1, picker.selectedRow);
        assertEquals(-1, picker.selectedCol);
        assertEquals("aaa 0", new String(picker.cells[0]));
    }
}
