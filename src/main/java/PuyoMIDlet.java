/*
 * Hosts the game: the first startApp makes a new GameCanvas current and starts it, quitting if
 * that fails; later startApp calls resume the canvas, and pauseApp and destroyApp pass pausing and
 * shutdown on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PuyoMIDlet extends MIDlet {
  GameCanvas canvas;

  protected void startApp() throws MIDletStateChangeException {
    if (Display.getDisplay(this).getCurrent() == null) {
      Display.getDisplay(this).setCurrent(canvas = new GameCanvas());
      if (!canvas.start(this)) {
        quit();
      }
    } else if (canvas != null) {
      canvas.resume();
    }
  }

  protected void pauseApp() {
    canvas.pause();
  }

  protected void destroyApp(boolean unconditional) {
    canvas.quit();
    canvas = null;
    System.gc();
  }

  public void quit() {
    notifyDestroyed();
  }
}
