package lanrator;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs every test inside MicroEmulator with no display, on a fresh, initialised canvas.
 */
abstract class HostTestBase
{
  static boolean hostStarted = false;
  ChessCanvas canvas;

  @BeforeClass
  public static void startHost()
  {
    // The static flag starts the emulator only once per JVM, however many test classes run.
    if (!hostStarted) org.microemu.app.Headless.main(new String[0]);
    hostStarted = true;
  }

  @Before
  public void newCanvas()
  {
    canvas = new ChessCanvas();
    canvas.init();
  }
}
