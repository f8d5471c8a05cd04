import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start: title, the first run's name entry, the menu, and Exit keeping the settings. */
public class StartTest
{
  @Test
  public void firstStartAsksTheNameAndExitKeepsTheSettings()
  {
    Player.start();
    assertTrue(M.firstRun);
    // The title moves on by itself to the name entry.
    Player.waitFor(3);
    Player.press(Canvas.DOWN, 2);
    Player.press(Canvas.RIGHT);
    Player.press(Canvas.UP);
    Player.press(Canvas.FIRE);
    Player.waitFor(4);
    assertEquals("\u00c49", M.playerName);
    
    // The menu's Exit saves the settings; the next start reads them and skips the name entry.
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(16);
    M.playerName = "";
    M.setUp();
    assertFalse(M.firstRun);
    assertEquals("\u00c49", M.playerName);
  }
}
