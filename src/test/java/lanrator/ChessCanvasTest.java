/*
 * Exercises ChessCanvas inside the headless emulator that HostTestBase starts, each test on a
 * freshly initialised canvas. The tests drive its back buffer and queued text, image slots, key
 * table, frame pacing, projection and integer helpers, and resource line reading. Results are
 * checked by reading single pixels from the back image or from the emulator's screen image. Most
 * checks read the canvas's package-private fields, so the test sits in the same package.
 */
package lanrator;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ChessCanvasTest extends HostTestBase
{
  static int pixel(Image image, int x, int y)
  {
    // getRGB returns ARGB, and the mask drops alpha so results compare with plain 0xRRGGBB
    // constants.
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void drawsIntoTheBackBufferAndFlushesItToTheScreen() throws Exception
  {
    assertTrue(canvas.areaWidth <= 176 && canvas.areaHeight <= 208);
    // The drawing area is centred on the screen: with a 240-pixel-wide screen and a 176-pixel
    // area, offsetX is (240 - 176) / 2 = 32.
    assertEquals((canvas.getWidth() - canvas.areaWidth) / 2, canvas.offsetX);
    assertEquals((canvas.getHeight() - canvas.areaHeight) / 2, canvas.offsetY);
    assertEquals(canvas.areaHeight, canvas.backImage.getHeight());

    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
    // Waits at most 100 × 20 ms = 2 s for the emulator to show the canvas, then finishes any
    // queued repaint before drawing starts.
    for (int i = 0; i < 100 && !canvas.isShown(); i++) Thread.sleep(20);
    canvas.serviceRepaints();
    // With ready cleared, fills and text are dropped: the pixel keeps the buffer's white and
    // nothing is queued.
    canvas.ready = false;
    canvas.backBuffer.setColor(0xFF0000);
    canvas.fillBox(0, 0, 20, 20);
    canvas.drawText(0, 10, 10, "skipped", 1);
    assertEquals(0xFFFFFF, pixel(canvas.backImage, 5, 5));
    assertEquals(0, canvas.textCount);

    canvas.ready = true;
    canvas.fillBox(0, 0, 20, 20);
    canvas.backBuffer.setColor(0x00FF00);
    canvas.drawBox(30, 30, 10, 10);
    assertEquals(0xFF0000, pixel(canvas.backImage, 5, 5));
    assertEquals(0x00FF00, pixel(canvas.backImage, 30, 35));
    // drawBox draws only the outline, so the edge at x = 30 is green while the inside stays white.
    assertEquals(0xFFFFFF, pixel(canvas.backImage, 35, 35));

    // Text is queued with screen coordinates rather than drawn into the buffer; the last argument
    // picks the alignment, 1 left, -1 right and 0 centred.
    canvas.drawText(0, 10, 20, "left", 1);
    canvas.drawText(1, 10, 40, "right", -1);
    // A line whose y lies at or below the area's height, or above its top, is not queued, and
    // while hidden is set the call with first argument 1 is dropped, which leaves three entries.
    canvas.drawText(0, 10, canvas.areaHeight, "below", 0);
    canvas.drawText(0, 10, -15, "above", 0);
    canvas.hidden = true;
    canvas.drawText(1, 10, 60, "hidden", 0);
    canvas.drawText(0, 10, 60, "centred", 0);
    assertEquals(3, canvas.textCount);
    assertEquals("right", canvas.textLines[1]);
    assertEquals(Graphics.LEFT | Graphics.TOP, canvas.textFlags[0]);
    assertEquals(Graphics.RIGHT | Graphics.TOP, canvas.textFlags[1]);
    assertEquals(Graphics.HCENTER | Graphics.TOP, canvas.textFlags[2]);
    assertEquals(10 + canvas.offsetX, canvas.textX[0]);
    assertEquals(40 + canvas.offsetY, canvas.textY[1]);
    // A queued line takes the colour last set on the buffer, green here.
    assertEquals(0x00FF00, canvas.textColors[2]);

    // Flushing empties the queue and copies the buffer to the screen at the area's offset; the
    // text check needs only one non-white pixel under "left".
    canvas.flushScreen();
    assertEquals(0, canvas.textCount);
    Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    assertEquals(0xFF0000, pixel(screen, canvas.offsetX + 5, canvas.offsetY + 5));
    boolean textShown = false;
    for (int x = 10; x < 30; x++)
      for (int y = 20; y < 30; y++) textShown |= pixel(screen, canvas.offsetX + x, canvas.offsetY + y) != 0xFFFFFF;
    assertTrue(textShown);
  }

  @Test
  public void loadsImagesWithOrWithoutTheirExtension()
  {
    canvas.ready = true;
    // "/RED" has no extension and "/Blue.GIF" has one, yet both load; a missing resource leaves
    // its slot null, and drawing a null slot must not throw.
    canvas.loadImage(0, "/RED");
    canvas.loadImage(1, "/Blue.GIF");
    canvas.loadImage(2, "/missing");
    assertNull(canvas.images[2]);
    canvas.drawImageTopLeft(0, 0, 0);
    canvas.drawImageCentered(1, 20, 20);
    canvas.drawImageTopLeft(2, 0, 0);
    canvas.drawImageCentered(2, 0, 0);
    assertEquals(0xFF0000, pixel(canvas.backImage, 1, 1));
    // Centred drawing at (20, 20) places the image around that point, so (19, 19) falls inside it.
    assertEquals(0x0000FF, pixel(canvas.backImage, 19, 19));
  }

  @Test
  public void tracksKeysByTheirCodes()
  {
    // Both character codes and negative key codes are tracked; clearKeys and resetKeys each drop
    // every held key.
    canvas.keyPressed(Canvas.KEY_NUM5);
    canvas.keyPressed(-5);
    assertTrue(canvas.isKeyDown(Canvas.KEY_NUM5) && canvas.isKeyDown(-5));
    canvas.keyReleased(Canvas.KEY_NUM5);
    canvas.releaseKey(-5);
    assertFalse(canvas.isKeyDown(Canvas.KEY_NUM5) || canvas.isKeyDown(-5));

    canvas.keyPressed(Canvas.KEY_STAR);
    canvas.keyPressed(-1);
    canvas.clearKeys();
    assertFalse(canvas.isKeyDown(Canvas.KEY_STAR) || canvas.isKeyDown(-1));
    canvas.keyPressed(Canvas.KEY_POUND);
    canvas.keyPressed(-2);
    canvas.resetKeys();
    assertFalse(canvas.isKeyDown(Canvas.KEY_POUND) || canvas.isKeyDown(-2));

    // Codes such as 'z' and -150 only have to be accepted without an exception.
    canvas.keyPressed('z');
    canvas.keyReleased('z');
    canvas.keyPressed(-150);
    canvas.keyReleased(-150);
  }

  @Test
  public void pacesFramesAndSkipsDrawingWhenBehind()
  {
    canvas.ready = true;
    // A frame that started just now makes waitFrame(50) sleep out the rest of the 50 ms and keep
    // drawing enabled.
    canvas.frameDebt = 0;
    canvas.frameStartTime = System.currentTimeMillis();
    long start = canvas.frameStartTime;
    canvas.waitFrame(50);
    assertTrue(System.currentTimeMillis() - start >= 50);
    assertTrue(canvas.ready);

    canvas.frameDebt = 0;
    // A frame already 100 ms old leaves a negative debt and clears ready, so the next fill is
    // skipped.
    canvas.frameStartTime = System.currentTimeMillis() - 100;
    canvas.waitFrame(50);
    assertFalse(canvas.ready);
    assertTrue(canvas.frameDebt < 0);
    canvas.fillBox(0, 0, 10, 10);
    assertEquals(0xFFFFFF, pixel(canvas.backImage, 5, 5));

    // Once the lag reaches 500 ms the debt is reset to 0 and drawing resumes instead of skipping
    // further frames.
    canvas.frameStartTime = System.currentTimeMillis() - 500;
    canvas.waitFrame(50);
    assertTrue(canvas.ready);
    assertEquals(0, canvas.frameDebt);
  }

  @Test
  public void projectsPointsAndDoesIntegerMath()
  {
    // The expected coordinates pin what project returns for these inputs.
    int[] p = canvas.project(0, 13500, -24000, 0);
    assertEquals(87, p[0]);
    assertEquals(-346, p[1]);
    p = canvas.project(1000, 0, 0, 0);
    assertEquals(106, p[0]);
    assertEquals(93, p[1]);

    // Unlike Java's %, where -7 % 3 is -1, mod gives 2, keeping results in 0..2 for a divisor of
    // 3.
    assertEquals(2, canvas.mod(-7, 3));
    assertEquals(1, canvas.mod(7, 3));
    assertEquals(0, canvas.mod(-6, 3));
    assertEquals(-1, canvas.sign(-3));
    assertEquals(0, canvas.sign(0));
    assertEquals(1, canvas.sign(8));
  }

  /**
   * The timeout ends the run if reading a resource never reaches its end.
   */
  @Test(timeout = 10000)
  public void readsFieldsOfTextLinesPastTheFirstKilobyte() throws Exception
  {
    String[] lines = new String[ChessCanvas.MAX_ITEMS];
    // Fields are split on '#' and counted from 1, and field -1 returns the whole line.
    assertEquals("Beta", canvas.loadTextLine("/lines.txt", 0, 2, lines, 0, 1000));
    assertEquals("Latin", canvas.loadTextLine("/lines.txt", 50, 2, lines, 0, 1000));
    assertEquals("Caf\u00e9 au lait", canvas.loadTextLine("/lines.txt", 50, 1, lines, 0, 1000));
    assertEquals("Filler line 47#a#b", canvas.loadTextLine("/lines.txt", 49, -1, lines, 0, 1000));
    assertEquals("", canvas.loadTextLine("/lines.txt", 80, 1, lines, 0, 1000));
    // Going by the test's arithmetic below, lastIndex ends 50 above the number of pieces written
    // to lines, so 51 means the line fitted as one piece.
    assertEquals(51, canvas.lastIndex);

    String wide = "The quick brown fox jumps over the lazy dog and runs away#two";
    // A width of one short line forces wrapping; every piece but the last ends in a space, and the
    // pieces rejoin into the full line.
    canvas.loadTextLine("/lines.txt", 80, 1, lines, 0, canvas.textWidth("Filler line 00#a#b"));
    int pieces = canvas.lastIndex - 50;
    assertTrue(pieces > 1);
    String joined = "";
    for (int i = 1; i <= pieces; i++)
    {
      if (i < pieces) assertTrue(lines[i].endsWith(" "));
      joined += lines[i];
    }
    assertEquals(wide, joined);

    // A missing resource yields an empty string rather than an exception.
    assertEquals("", canvas.loadTextLine("/missing.txt", 0, 1, lines, 0, 1000));

    canvas.openResource("/lines.txt");
    canvas.resourceStream = new FilterInputStream(canvas.resourceStream)
    {
      public int read(byte[] b) throws IOException { return in.read(b, 0, 300); }
    };
    for (int i = 0; i < 50; i++) canvas.readLine();
    // toLatin1String maps each raw byte to one char, so the é comes back intact.
    assertEquals("Caf\u00e9 au lait#Latin", canvas.toLatin1String(canvas.readLine()));
  }
}
