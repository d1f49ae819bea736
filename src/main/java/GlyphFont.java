import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: each letter of the font text has its own sprite, and text is drawn by looking each
 * character up in glyphChars.
 */
public class GlyphFont
{
    public static final int ALIGN_LEFT   = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT  = 2;

    /**
     * Images of a font
     */
    private Image[] glyphs = null;

    private char[] glyphChars = null;


    public GlyphFont() 
    {
    }


    /**
     * Initialize a font, loading the glyph sprites used
     * to draw each letter.
     * 
     * @param spritePrefix Resource name prefix of the sprites. Each
     *        glyph is loaded from "/" + prefix + index + ".png", where
     *        index is the position of the letter in `text`
     * @param text Letters of the font
     */
    public GlyphFont(String spritePrefix, String text)
    {
        loadGlyphs(spritePrefix, text);
    }


    public boolean loadGlyphs(String spritePrefix, String text)
    {
        // Any previous glyphs are dropped first, so a failed load leaves no font rather than the
        // old one.
        unload();

        // Empty text returns false and leaves the font unloaded.
        if(text.length() > 0)
        {
            glyphs = new Image[text.length()];
            glyphChars = new char[text.length()];

            int i = 0;
            try
            {
                for(; i < text.length(); i++)
                {

                    glyphs[i] = Image.createImage("/" + spritePrefix + i + ".png");
                    glyphChars[i] = text.charAt(i);

                }
            }
            catch(IOException exc)
            {
                // One missing sprite drops every glyph loaded so far; the font then measures 0 and
                // draws nothing.
                unload();
                return false;
            }

            return true;
        }

        return false;
    }


    public void unload()
    {
        if(glyphs != null)
            for(int j = 0; j < glyphs.length; j++)
                glyphs[j] = null;

        glyphs = null;
        glyphChars = null;
    }


    /**
     * Get the height of the tallest glyph.
     * 
     * @return Height of the font
     */
    public int getMaxHeight()
    {
        // 0 when nothing is loaded, so a caller adding padding gets the padding alone.
        int maxHeight = 0;

        if(glyphs != null)
        {
            for(int i = 0; i < glyphs.length; i++) 
            {
                if(glyphs[i] != null && glyphs[i].getHeight() > maxHeight)
                    maxHeight = glyphs[i].getHeight();
            }
        }

        return maxHeight;
    }


    /**
     * Measure the total width of a string drawn by repeated calls 
     * to drawChars().
     * 
     * @param chars String to measure
     * @param spaceBetween Horizontal space between each pair of
     *        letters.
     * @return Total width of resulting string
     */
    public int measureWidth(char chars[], int spaceBetween)
    {
        int charCount = chars.length;
        int width = 0;
 
        if(glyphs != null)
        {
            for(int i = 0; i < charCount; i++)
            {
                for(int j = 0; j < glyphChars.length; j++)
                {
                    // A character missing from the font adds no glyph width but still gets the
                    // spacing.
                    if(chars[i] == glyphChars[j])
                        width += glyphs[j].getWidth();
                }
  
                // Spacing follows every character, the last one included, matching how drawChars
                // advances: two 8-pixel glyphs with spacing 1 measure 18.
                width += spaceBetween;
            }
        }

        return width;
    }


    public void drawChars(int x, int y, int spaceBetween, char chars[], Graphics g)
    {
        int charCount = chars.length;

        if(glyphs != null)
        {
            for(int i = 0; i < charCount; i++)
            {
                for(int j = 0; j < glyphChars.length; j++)
                {
                    if(chars[i] == glyphChars[j])
                    {
                        g.drawImage(glyphs[j], x, y, Graphics.TOP | Graphics.LEFT);
                        x += glyphs[j].getWidth();
                    }
                }

                x += spaceBetween;
            }
        }
    }


    /**
     * Draw character-separated string to the screen with
     * an alignment. Useful for drawing text of variable-
     * width requirement.
     * 
     * @param x Base drawing x
     * @param y Base drawing y
     * @param width Width of the rectangle to draw within
     * @param height Height of the rectangle to draw within
     * @param cellPadding Space between each letter, in pixels
     * @param chars Characters to draw
     * @param g Drawing facilities
     * @param alignment One of ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
     */
    public void drawAlignedChars(int x, int y, int width, int height, int cellPadding, char chars[], Graphics g, int alignment)
    {
        if(glyphs != null)
        {
            int _x = x;
            // Centring splits the free space: width 100 and text 40 start 30 pixels right of x.
            // Text wider than width starts left of x.
            if(alignment == ALIGN_CENTER)
                _x += (width - measureWidth(chars, cellPadding)) / 2;
            else if(alignment == ALIGN_RIGHT)
                _x += width - measureWidth(chars, cellPadding);

            drawChars(_x, y, cellPadding, chars, g);
        }

    }


    /**
     * Measure the total width of a string drawn by repeated calls 
     * to drawText().
     * 
     * @param text String to measure
     * @param spaceBetween Horizontal space between each pair of
     *        letters.
     * @return Total width of resulting string
     */
    public int measureWidth(String text, int spaceBetween)
    {
        int textLength = text.length();
        int width = 0;

        if(glyphs != null)
        {
            for(int j = 0; j < textLength; j++)
            {
                for(int i = 0; i < glyphChars.length; i++)
                {
                    if(text.charAt(j) == glyphChars[i])
                    width += glyphs[i].getWidth();
                }

                // As in the char version, spacing follows every character, so both overloads give
                // the same width for equal text.
                width += spaceBetween;
            }
        }

        return width;
    }


    /**
     * Draw a string of characters to the screen.
     * 
     * @param x Drawing position in x
     * @param y Drawing position in y
     * @param spaceBetween Horizontal space between each pair of letters
     * @param text Character to draw
     * @param g Drawing context
     */
    public void drawText(int x, int y, int spaceBetween, String text, Graphics g)
    {
        int textLength = text.length();

        if(glyphs != null)
        {
            for(int j = 0; j < textLength; j++)
            {
                for(int i = 0; i < glyphChars.length; i++)
                {
                    if(text.charAt(j) == glyphChars[i])
                    {
                        g.drawImage(glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
                        x += glyphs[i].getWidth();
                    }
                }

                // x advances by glyph width plus spacing; a character missing from the font leaves
                // only the spacing gap.
                x += spaceBetween;
            }
        }
    }


    /**
     * Draw a string of characters to the screen with
     * an alignment. Useful for drawing text of variable-
     * width requirement.
     * 
     * @param x Base drawing x
     * @param y Base drawing y
     * @param width Width of the rectangle to draw within
     * @param height Height of the rectangle to draw within
     * @param cellPadding Space between each letter, in pixels
     * @param text Text to draw
     * @param g Drawing facilities
     * @param alignment One of ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
     */
    public void drawAlignedText(int x, int y, int width, int height, int cellPadding, String text, Graphics g, int alignment)
    {
        if(glyphs != null)
        {
            int _x = x;
            // Right alignment puts the trailing spacing at the right edge: width 100 and measured
            // 40 start at x + 60.
            if(alignment == ALIGN_CENTER)
                _x += (width - measureWidth(text, cellPadding)) / 2;
            else if(alignment == ALIGN_RIGHT)
                _x += width - measureWidth(text, cellPadding);

            drawText(_x, y, cellPadding, text, g);
        }

    }
}
