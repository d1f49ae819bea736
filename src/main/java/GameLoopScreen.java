import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * General screen that is active when the main loop is running.
 */
public abstract class GameLoopScreen extends Canvas implements Runnable
{
    /**
     * Current MIDlet 
     */
    MIDlet midlet;

    /**
     * Thread to execute main loop in
     */
    protected Thread gameThread = null;
    /**
     * Whether to pause the main loop
     */
    protected boolean paused = true;
    /**
     * Number of milliseconds to wait between frames.
     */
    protected int frameDelay = 1;

    /**
     * Convert an integer to fixed point number
     *
     * @param value Integral value to convert.
     */
    public static int intToFixed(int value)
    {
        // Fixed-point values are 16.16: intToFixed(3) is 196608, and 1.5 is 98304.
        return (value << 16);
    }


    /**
     * Truncate a fixed point number to integer
     *
     * @param value Fixed pointer value to convert.
     */
    public static int fixedToInt(int value)
    {
        // The arithmetic shift rounds toward negative infinity: -1.5 (-98304) becomes -2.
        return (value >> 16);
    }


    /**
     * Multiply 2 fixed point numbers
     *
     * @param v1 First fixed point value
     * @param v2 Second fixed point value
     * @return Product of v1 x v2
     */
    public static int fixedMul(int v1, int v2)
    {
        // The 64-bit product cannot overflow. For 1.5 * 2.0, (98304 * 131072) >> 16 = 196608,
        // which is 3.0.
        return (int)(((long)v1 * v2) >> 16);
    }


    /**
     * Divide 2 fixed point numbers
     *
     * @param v1 Dividend (fixed point value)
     * @param v2 Divisor (fixed point value)
     * @return Quotient of v1 / v2
     */
    public static int fixedDiv(int v1, int v2)
    {
        // For positive inputs this equals (v1 << 16) / v2 in 64 bits: 3.0 / 2.0 gives 98304 (1.5).
        // A zero v2 throws ArithmeticException.
        return (int)(((long)v1 << 32) / v2 >> 16);
    }


    /**
     * Draw a portion of an image to the target graphics.
     * 
     * @param g Graphics target
     * @param targetX Destination x to draw at
     * @param targetY Destination y to draw at
     * @param img Image to draw
     * @param x1 Start position in the image in x
     * @param y1 Start position in the image in y
     * @param x2 End position in the image in x
     * @param y2 End position in the image in y
     */
    public static void drawImageClipped(Graphics g, int targetX, int targetY, Image img,
                                        int x1, int y1,
                                        int x2, int y2)
    {
        // The clip stays set afterwards. Drawing source (16,0)-(32,16) at (100,50) clips to
        // (100,50,16,16) and draws the image at (84,50).
        g.setClip(targetX, targetY, x2 - x1, y2 - y1);
        g.drawImage(img, targetX - x1, targetY - y1, Graphics.TOP | Graphics.LEFT);
    }



    // Number of gamepad buttons
    private final int keyCount = 13;
    // Interval to repeat key pressed events at (in miliseconds)
    private final int repeatIntervalMs = 200;
    // Prevent key debounce for button presses that are repeated too quickly.
    // Might cause issue when pressing keys with high frequency.
    private final int inputDebounceMs = 200;
    // Last time each key was pressed
    private long[] keyPressTimes = new long[keyCount];
    // Last time any key was pressed
    private long lastKeyTime = 0L;
    // Time of the previous loop pass, -1 before the first pass
    private long lastFrameTime = -1L;


    /**
     * Register in the midlet, constructing resources and start the main
     * loop in a new thread.
     * @param midlet Current midlet
     * @return True if loading was successful, false otherwise.
     */
    public boolean start(MIDlet midlet)
    {
        // On failure no state is touched and no thread is started.
        if(!initialize())
            return false;

        this.midlet = midlet;
        // -1 makes the first loop pass only record the time, so the first update receives a real
        // frame delta.
        lastFrameTime = -1L;

        // Clearing press times keeps keys held during an earlier run from auto-repeating.
        for(int i = 0; i < keyCount; i++)
            keyPressTimes[i] = 0l;
        lastKeyTime = 0l;

        gameThread = new Thread(this);
        gameThread.start();
        paused = false;

        return true;
    }
    

    /**
     * Create all necessary resources for running the level.
     * @return True if load was successful, false otherwise.
     */
    public abstract boolean initialize();


    /**
     * Clean up all resources held by this screen.
     * Called automatically when the main loop stops.
     */
    public abstract void unload();


    /**
     * Handle quitting the game. Clean up and notify the midlet.
     */
    public void quit()
    {
        gameThread = null;
        unload();
        midlet.notifyDestroyed();
    }


    ///////////////////
    ///             ///
    /// Pause logic ///
    ///             ///
    ///////////////////

    public void pause(){paused = true;}
    public void resume(){paused = false;}
    /**
     * Hiding pauses the loop. Nothing in this class resumes it on showNotify, so resume must be
     * called explicitly.
     */
    public void hideNotify(){pause();}


    /////////////////
    ///           ///
    /// Rendering ///
    ///           ///
    /////////////////
    
    /**
     * Store informatio about current framerate of the
     * main loop.
     */
    private boolean showFps = false;
    private long fps = 0L;

    public void paint(Graphics g)
    {
        render(g);

        if(!showFps)
            return;

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Twice the baseline offset serves as line spacing for the two overlay lines.
        int lineHeight = f.getBaselinePosition() * 2;

        g.setColor(0xFF, 0xFF, 0xFF);
        g.setFont(f);
        g.drawString(fps + " fps",
            2, 2, Graphics.LEFT | Graphics.TOP);

        // totalMemory is the heap size the VM holds, not the memory in use.
        g.drawString(Runtime.getRuntime().totalMemory() / 1024L + "KB mem",
            2, 2 + lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    public abstract void render(Graphics g);


    ////////////////
    ///          ///
    /// Main loop///
    ///          ///
    ////////////////

    /**
     * Run the main loop
     */
    public void run()
    {
        try
        {
            // Keep running until the update asks to stop
            long ms;
            while(true)
            {
                // Current time at the beginning of loop iteration
                long currentTime = System.currentTimeMillis();
                // Update was already started, process normally
                if(lastFrameTime != -1L)
                {
                    // A held key fires onKeyAction again on this thread every repeatIntervalMs
                    // (200 ms). A press time of 0 means the key is up.
                    // The check and the new time are one step under this monitor, so a release
                    // on the event thread can't be overwritten between them.
                    for(int i = 0; i < keyCount; i++)
                        synchronized (this)
                        {
                            if(keyPressTimes[i] > 0l
                                && (currentTime - keyPressTimes[i]) >= repeatIntervalMs)
                            {
                                keyPressTimes[i] = currentTime;
                                onKeyAction(i);
                            }
                        }

                    // While the canvas is hidden, neither update nor repaint runs.
                    if(isShown())
                    {
                        if(!paused)
                        {
                            // Update the game logic
                            if(update(currentTime - lastFrameTime))
                                break;

                            // Compute FPS
                            fps = 1000l / Math.max(1l, currentTime - lastFrameTime);
                        }
                        else
                            pause();

                        repaint();
                        // serviceRepaints blocks until paint returns, so rendering never overlaps
                        // the next update.
                        serviceRepaints();
                    }
                }
                // Every pass records its time, so the update after a pause or while hidden gets
                // one frame's delta, not the time spent there.
                lastFrameTime = currentTime;

                // Sleep for the remaining time of current frame
                if((ms = (System.currentTimeMillis() - currentTime)) < frameDelay)
                    synchronized (this)
                    {
                        // wait needs this monitor. With frameDelay 1 it only waits when the frame
                        // took under 1 ms; otherwise the thread yields.
                        wait(frameDelay - ms);
                    }
                else
                    Thread.yield();
            }
        }
        catch(InterruptedException exception)
        {
        }

        // Reached when update returns true or the thread is interrupted.
        quit();
    }


    /**
     * Update the game state based on time from last update.
     * @param ms Time in ms from last update
     * @return True to leave the main loop, false to keep running
     */
    public abstract boolean update(long ms);


    /////////////////////
    ///               ///
    /// Key recording ///
    ///               ///
    /////////////////////

    /**
     * Record the time when a key started to be pressed
     * @param keyCode Key code pressed
     */
    public void keyPressed(int keyCode)
    {
        // Presses within inputDebounceMs of the last accepted press of any key are dropped, even
        // for a different key.
        final long currentTimeMillis = System.currentTimeMillis();
        // Debouncing
        if(currentTimeMillis - lastKeyTime > inputDebounceMs)
        {
            final int keyAction = getGameAction(keyCode);
            this.lastKeyTime = currentTimeMillis;

            // Game actions 1..12 index keyPressTimes; 0, returned for keys without a game action,
            // is ignored.
            if(keyAction > 0 && keyAction < keyCount)
            {
                keyPressTimes[keyAction] = System.currentTimeMillis();
                onKeyAction(keyAction);
            }
        }
    }


    /**
     * Call abstract "press" method on an active key
     * @param key Game action corresponding to the pressed key
     */
    public abstract void onKeyAction(int key);


    /**
     * Receive button released event
     */
    public synchronized void keyReleased(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if(gameAction > 0 && gameAction < keyCount)
        {
            // Zero stops auto-repeat and makes isKeyDown false.
            keyPressTimes[gameAction] = 0l;
            onKeyReleased(gameAction);

        }

    }


    /**
     * Receive key released
     * @param key Game action corresponding to key code
     */
    public abstract void onKeyReleased(int key);


    /**
     * Test whether a key is currently held down
     * @param key Game action to test
     */
    public boolean isKeyDown(int key){return keyPressTimes[key] != 0l;}
}
