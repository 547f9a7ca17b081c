/*
 * Drives the canvas's registration dialog from the test thread as if a user pressed keys, and
 * checks what it prints. Each test starts with two record stores deleted and System.out redirected
 * into a buffer that await polls. Dialogs run on threads of their own, and type hands over each
 * key only once the dialog has taken the one before.
 */
package lanrator;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtectionTest extends HostTestBase
{
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final PrintStream stdout = System.out;

  @Before
  public void clearRecordStores()
  {
    for (String name : new String[] {"PR000", "PAC000"})
    {
      // Deleting a store that doesn't exist throws, which is ignored; either way no saved state
      // from an earlier test remains.
      try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
    }
    // Autoflush makes each println reach the buffer at once, so the polling checks see it.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restoreOutput()
  {
    System.setOut(stdout);
  }

  static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every millisecond and fails after 10 s instead of hanging the run.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(1);
    }
  }

  static boolean dialogHoldsKey()
  {
    // A thread blocked inside waitKeyRelease shows that a dialog has taken a key and is waiting
    // for it to go up.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack)
        if (frame.getMethodName().equals("waitKeyRelease")) return true;
    return false;
  }

  // Press a key as the phone does and wait until the dialog has taken it
  static void type(ChessCanvas target, int key) throws InterruptedException
  {
    target.keyPressed(key);
    // Any other key counts as taken once the dialog has cleared it from the key table.
    if (key != Canvas.KEY_STAR)
    {
      await(() -> !target.isKeyDown(key));
      return;
    }
    // a dialog that has just returned may still clear the new press: press again
    await(() -> { if (!target.isKeyDown(key)) target.keyPressed(key); return dialogHoldsKey(); });
    // Releasing the star lets the waiting dialog go on; the next key waits until no thread is left
    // inside waitKeyRelease.
    target.keyReleased(key);
    await(() -> !dialogHoldsKey());
  }

  static void typeAll(ChessCanvas target, String keys) throws InterruptedException
  {
    for (int i = 0; i < keys.length(); i++) type(target, keys.charAt(i));
  }

  @Test
  public void startShowsTheCanvasAndKeepsItLockedWithEmptyCodes() throws Exception
  {
    // started on a thread of its own, as the host does, so that the tests' thread keeps the host's MIDlet
    final ChessMIDlet[] started = new ChessMIDlet[1];
    Thread host = new Thread(() -> { started[0] = new ChessMIDlet(); started[0].startApp(); });
    host.start();
    host.join();
    ChessMIDlet midlet = started[0];
    await(() -> out.toString().contains("Protection unlocked: false"));
    // the host shows the canvas from its own event thread
    await(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas);
    // The AppCode is the code passed to initProtection followed by four digits.
    assertTrue(midlet.canvas.getAppCode().matches("000[0-9]{4}"));

    // Four star presses with no digits give an empty BoxCode and a wrong registration.
    typeAll(midlet.canvas, "****");
    await(() -> out.toString().contains("Wrong registration code!"));
    assertTrue(out.toString().contains("BoxCode is \n"));
    assertFalse(midlet.canvas.isUnlocked());
  }

  @Test
  public void wrongRegistrationCodeLeavesItLocked() throws Exception
  {
    canvas.initProtection("000");
    Thread dialog = new Thread(canvas::register);
    dialog.start();
    // The printed BoxCode shows that '#' removed the 9 typed before it, and the digits after the
    // next star become the RegCode.
    typeAll(canvas, "*123456789019#2*87654321**");
    // The join is bounded so that a dialog still waiting for keys fails the test instead of
    // blocking it.
    dialog.join(10000);
    assertFalse(dialog.isAlive());
    assertTrue(out.toString().contains("BoxCode is 123456789012\n"));
    assertTrue(out.toString().contains("RegCode is 87654321\nWrong registration code!"));
    assertFalse(canvas.isUnlocked());
  }

  @Test
  public void showAppCodeWithoutAnAppCodeReturns()
  {
    // Without initProtection there is no AppCode, so showAppCode prints a message and returns.
    canvas.showAppCode();
    assertTrue(out.toString().contains("Cannot retrieve the AppCode"));
  }

  @Test
  public void waitKeyReleaseReturnsOnceAnotherThreadReleases() throws Exception
  {
    canvas.keyPressed(Canvas.KEY_NUM1);
    Thread waiter = new Thread(() -> canvas.waitKeyRelease(Canvas.KEY_NUM1));
    waiter.setDaemon(true);
    waiter.start();
    waiter.join(300);
    // After 300 ms the waiter must still be blocked, since the key stays down until it is
    // released.
    assertTrue(waiter.isAlive());
    canvas.keyReleased(Canvas.KEY_NUM1);
    waiter.join(5000);
    assertFalse(waiter.isAlive());
  }
}
