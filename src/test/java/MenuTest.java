import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu, the help text, and the language chosen from the text pack. */
public class MenuTest
{
  @Test
  public void menuScrollsHelpWrapsAndLanguageChangesTheTexts()
  {
    Player.start();
    Player.waitFor(3);
    Player.press(Canvas.FIRE);
    Player.waitFor(4);
    assertEquals(6, ListView.items.size());
    assertEquals("PLAY", Player.item(0));
    
    // The fifth row scrolls the first one out.
    Player.press(Canvas.DOWN, 4);
    assertEquals(4, ListView.cursor);
    assertEquals(1, ListView.scrollOffset);
    
    // Help: the text is wrapped into more lines than fit, and DOWN scrolls it.
    Player.press(Canvas.UP);
    Player.press(Canvas.FIRE);
    Player.waitFor(12);
    assertTrue(ListView.items.size() > 12);
    for(int i = 0; i < ListView.items.size(); i++)
    {
      assertTrue(M.textWidth(Player.item(i)) <= 240 - M.images[62].getWidth() - 8);
    }
    Player.press(Canvas.DOWN);
    assertEquals(1, ListView.scrollOffset);
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    
    // Settings -> language lists both entries; the second one turns every text to it.
    Player.press(Canvas.DOWN, 2);
    Player.press(Canvas.FIRE);
    Player.waitFor(9);
    Player.press(Canvas.DOWN, 2);
    Player.press(Canvas.FIRE);
    Player.waitFor(11);
    assertEquals("ENGLISH", Player.item(0));
    assertEquals("DEUTSCH", Player.item(1));
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(9);
    assertEquals("de", M.textPackId);
    assertEquals("EINSTELLUNGEN", M.strings[20]);
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    assertEquals("SPIELEN", Player.item(0));
  }
}
