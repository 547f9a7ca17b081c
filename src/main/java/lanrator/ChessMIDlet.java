package lanrator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone launches: shows the canvas and runs its copy protection.
 */
public class ChessMIDlet extends MIDlet implements Runnable
{
  ChessCanvas canvas;

  protected void startApp()
  {
    canvas = new ChessCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    // init, initProtection and the registration dialog, which waits on key presses, run here so
    // that startApp returns at once.
    new Thread(this).start();
  }

  public void run()
  {
    canvas.init();
    canvas.initProtection("000");
    if (!canvas.isUnlocked()) canvas.register();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}
}
