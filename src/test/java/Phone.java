import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PuyoMIDlet on the emulator's headless phone (in-memory record store) and plays it as a
 * player would: game-action keys, the canvas's own commands, and time handed to update.
 */
class Phone
{
    PuyoMIDlet midlet;
    GameCanvas canvas;
    GemBoard board;

    Phone()
    {
        Headless.main(new String[] {"--appclassloader", "system", "PuyoMIDlet"});
        midlet = (PuyoMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        board = canvas.board;
    }

    /** Shows a blank form instead of the canvas, so its loop stops and the test alone moves time. */
    Phone detach() throws InterruptedException
    {
        Display.getDisplay(midlet).setCurrent(new Form(""));
        // The canvas's hideNotify pauses it on the event thread; the test then unpauses it.
        while(!canvas.paused)
            Thread.sleep(10);
        canvas.resume();
        return this;
    }

    /**
     * Shows the canvas again and waits for its loop to end: the canvas unloaded and the phone
     * back in its launcher, which it starts once a MIDlet is destroyed.
     */
    boolean attachUntilDestroyed() throws InterruptedException
    {
        Display.getDisplay(midlet).setCurrent(canvas);
        for(int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(10);
        return get("ready").equals(Boolean.FALSE) && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Detached, past the two logos, on the title. */
    static Phone atTitle() throws InterruptedException
    {
        Phone phone = new Phone().detach();
        phone.run(6100);
        return phone;
    }

    /** From the title through the menu's "play" row to the first falling pair. */
    static Phone playing() throws InterruptedException
    {
        Phone phone = atTitle();
        phone.command("start");
        phone.run(300);
        phone.command("select");
        phone.run(4500);
        return phone;
    }

    static Object field(Object owner, String name)
    {
        try
        {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    Object get(String name)
    {
        return field(canvas, name);
    }

    int state()
    {
        return ((Integer) get("state")).intValue();
    }

    int score()
    {
        return ((Integer) get("score")).intValue();
    }

    CharPicker screen()
    {
        return (CharPicker) get("currentScreen");
    }

    String row(CharPicker picker, int i)
    {
        return new String(picker.cells[i]);
    }

    /** Labels of the commands on the soft keys. */
    String commands() throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        String labels = "";
        Vector list = (Vector) m.invoke(canvas);
        for(int i = 0; i < list.size(); i++)
            labels += ((Command) list.elementAt(i)).getLabel() + " ";
        return labels.trim();
    }

    void command(String name)
    {
        canvas.commandAction((Command) get(name + "Command"), canvas);
    }

    /** Selects a row of the open picker and lets it close. */
    void choose(int row, String commandName)
    {
        while(screen().selectedRow != row)
            key(Canvas.DOWN);
        command(commandName);
        run(400);
    }

    void startLevel(int level) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod("startLevel", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {Integer.valueOf(level)});
    }

    void key(int action)
    {
        int code = canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        canvas.update(1);
    }

    void run(long ms)
    {
        for(long t = 0; t < ms; t += 10)
            canvas.update(10);
    }

    /** Lets the level picker that startLevel opens wait and close; the pair is still on top. */
    void pastLevelPicker()
    {
        while(screen() != null)
            canvas.update(10);
    }

    /** Lays a placed piece of the given type on the board. */
    void put(int col, int row, int type)
    {
        board.grid[col][row].assign((byte) type, (byte) 0, (byte) col, (byte) row);
    }

    /**
     * Two 0s on the floor take a pair of 0s dropped in column 0; the 1s above them then fall
     * beside two more, a chain of two steps.
     */
    void layChain()
    {
        put(1, 12, 0);
        put(2, 12, 0);
        put(1, 11, 1);
        put(2, 11, 1);
        put(3, 12, 1);
        put(4, 12, 1);
    }

    /** Colours the falling pair, steers it to a column and holds DOWN until it lands. */
    void drop(int col, int top, int bottom) throws InterruptedException
    {
        board.pairFirst.type = (byte) top;
        board.pairSecond.type = (byte) bottom;
        while(board.pairFirst.col > col)
            key(Canvas.LEFT);
        while(board.pairFirst.col < col)
            key(Canvas.RIGHT);
        // A press within 200 ms of the last one is dropped as a bounce.
        Thread.sleep(250);
        int down = canvas.getKeyCode(Canvas.DOWN);
        canvas.keyPressed(down);
        while(board.pairFirst.status != Record.EMPTY)
            canvas.update(10);
        canvas.keyReleased(down);
    }

    /** Lets the board fall and clear until the next pair comes, or the game leaves play. */
    void settle()
    {
        while((state() != 0 || board.pairFirst.status == Record.EMPTY) && state() < 3 && screen() == null)
            canvas.update(10);
    }

    /** Name and score of each row of the "hiscores" record store. */
    static String storedScores() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("hiscores", false);
        String rows = "";
        for(int i = 1; i <= store.getNumRecords(); i++)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i)));
            int score = in.readShort();
            rows += in.readUTF() + " " + score + ",";
        }
        return rows;
    }
}
