import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bitmap font's measuring and its loading of one sprite a letter. */
public class GlyphFontTest
{
    static final String CHARSET = "0123456789abcdefghijklmnopqrstuvwxyz ";

    @BeforeClass
    public static void phone()
    {
        new Phone();
    }

    @Test
    public void widthIsTheGlyphsPlusSpacingAndMissingLettersAddSpacingOnly()
    {
        GlyphFont font = new GlyphFont();
        assertTrue(font.loadGlyphs("ft", CHARSET));
        assertEquals(5 + 2 + 5 + 2, font.measureWidth("a1", 2));
        assertEquals(5 + 1 + 1 + 5 + 1, font.measureWidth("a!b".toCharArray(), 1));
    }

    @Test
    public void oneMissingSpriteLeavesTheFontEmpty()
    {
        GlyphFont font = new GlyphFont();
        // The glyphs run out at ft36, so a 38th letter finds no sprite.
        assertFalse(font.loadGlyphs("ft", CHARSET + "!"));
        assertEquals(0, font.getMaxHeight());
        assertEquals(0, font.measureWidth("ab", 1));
    }
}
