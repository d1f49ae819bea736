/*
 * Tests the static fixed-point helpers of GameLoopScreen. A minimal Counter subclass then runs on
 * the headless phone to check key debouncing, key repeat and that the loop keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The loop's fixed-point helpers and its key recording. */
public class GameLoopScreenTest
{
    @Test
    public void fixedPointHelpers()
    {
        // There are 16 fractional bits: 3 * 65536 = 196608, and 98304 is 1.5.
        assertEquals(196608, GameLoopScreen.intToFixed(3));
        assertEquals(1, GameLoopScreen.fixedToInt(98304));
        // Conversion rounds toward negative infinity, so 1.5 gives 1 but -1.5 gives -2.
        assertEquals(-2, GameLoopScreen.fixedToInt(-98304));
        // 1.5 * 2 = 3 and 3 / 2 = 1.5, with the sign carried through both the multiply and the
        // divide.
        assertEquals(196608, GameLoopScreen.fixedMul(98304, 131072));
        assertEquals(-196608, GameLoopScreen.fixedMul(-98304, 131072));
        assertEquals(98304, GameLoopScreen.fixedDiv(196608, 131072));
        assertEquals(-98304, GameLoopScreen.fixedDiv(-196608, 131072));
    }

    /** A screen that only counts the key actions and updates its loop hands on. */
    static class Counter extends GameLoopScreen
    {
        /**
         * Counts the calls to onKeyAction.
         */
        int actions;
        /**
         * Counts the loop's update passes.
         */
        int updates;

        public boolean initialize() { return true; }
        public void unload() { }
        public void render(Graphics g) { }
        public boolean update(long ms) { updates++; return false; }
        public void onKeyAction(int key) { actions++; }
        public void onKeyReleased(int key) { }
    }

    @Test
    public void aHeldKeyRepeatsEvery200MsAndAQuickSecondPressIsDropped() throws Exception
    {
        Phone phone = new Phone();
        Counter screen = new Counter();
        screen.start(phone.midlet);
        Thread.sleep(50);
        int left = screen.getKeyCode(Canvas.LEFT);
        int right = screen.getKeyCode(Canvas.RIGHT);
        // LEFT counts at once. RIGHT arrives within 200 ms of it and is dropped.
        screen.keyPressed(left);
        screen.keyPressed(right);
        assertEquals(1, screen.actions);
        // LEFT is still held, so it repeats: one more action by 300 ms and another by 500 ms.
        Thread.sleep(300);
        assertEquals(2, screen.actions);
        Thread.sleep(200);
        assertEquals(3, screen.actions);
        // After the release, no more actions come. A fresh RIGHT press, well over 200 ms after the
        // last press, counts again.
        screen.keyReleased(left);
        Thread.sleep(300);
        assertEquals(3, screen.actions);
        screen.keyPressed(right);
        assertEquals(4, screen.actions);
    }

    @Test
    public void theLoopGoesOnWhenAPassEndsInTheMillisecondOfTheLastOne() throws Exception
    {
        Phone phone = new Phone();
        Counter screen = new Counter();
        // With no wait between passes, many passes end in the same millisecond.
        screen.frameDelay = 0;
        screen.start(phone.midlet);
        // Showing the screen on the display lets its loop run passes.
        Display.getDisplay(phone.midlet).setCurrent(screen);
        Thread.sleep(300);
        int updates = screen.updates;
        Thread.sleep(100);
        screen.frameDelay = 1;
        // Updates must still be counted after 300 ms of zero-delay passes, so the loop has not
        // stopped.
        assertTrue(screen.updates > updates);
    }
}
