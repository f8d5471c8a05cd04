import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online scores against the stand-in server at the descriptor's EWGAMEURL. */
public class OnlineTest
{
  @Test
  public void bestScoreIsCheckedAndListedOnline() throws Exception
  {
    Player.start();
    Player.waitFor(3);
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(4);
    
    // Settings: the online row is listed and switched on.
    Player.press(Canvas.DOWN, 2);
    Player.press(Canvas.FIRE);
    Player.waitFor(9);
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    assertTrue(M.onlineScoresEnabled);
    assertEquals("ONLINE SCORES: ON", Player.item(1));
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    
    // No server: a new best score's check fails, and its left soft key goes to the menu.
    playNewBestAndLeave(false);
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    
    // High scores offers local and online; the online list says there is no connection.
    openOnlineList();
    assertEquals("NO CONNECTION TO THE", firstLine().substring(0, 20));
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(6);
    
    // While a server keeps the online list waiting, the game goes on and BACK leaves the list.
    ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"));
    try
    {
      Player.press(Canvas.DOWN);
      Player.press(Canvas.FIRE);
      Player.waitFor(8);
      assertEquals("", Player.item(0));
      Player.press(Player.LEFT_SOFT);
      Player.waitFor(6);
    }
    finally
    {
      silent.close();
    }
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    
    // A better game fails its check too; with the server up, the right soft key checks again,
    // which sends the best score, and the online list shows it.
    // While a server keeps the check waiting, the event thread still runs what is queued.
    final int best = playNewBestAndLeave(true);
    silent = new ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1"));
    try
    {
      Player.press(Player.RIGHT_SOFT);
      Player.waitFor(14);
      final boolean[] ran = new boolean[1];
      GameCanvas.display.callSerially(new Runnable()
      {
        public void run()
        {
          ran[0] = true;
        }
      });
      Player.frames(5);
      assertTrue(ran[0]);
    }
    finally
    {
      silent.close();
    }
    Player.waitFor(15);
    HttpServer server = ScoreServer.start(8765);
    try
    {
      Player.press(Player.RIGHT_SOFT);
      Player.waitFor(4);
      openOnlineList();
      assertEquals("1. A " + best, firstLine());
    }
    finally
    {
      server.stop(0);
    }
  }
  
  /** Plays a game from the menu that makes the best local score, and leaves it for the check. */
  static int playNewBestAndLeave(boolean dodge)
  {
    Player.press(Canvas.FIRE);
    Player.waitFor(5);
    Player.playToEnd(dodge);
    assertEquals(1, StageView.rank);
    final int total = StageView.score + StageView.extraScore;
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(15);
    return total;
  }
  
  /** From the menu: high scores, then the online list. */
  static void openOnlineList()
  {
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(6);
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(8);
  }
  
  /** The online list's first line, once the server's answer or the no-connection text is listed. */
  static String firstLine()
  {
    for(int i = 0; i < 100 && Player.item(0).length() == 0; i++)
    {
      Player.frames(1);
    }
    return Player.item(0);
  }
}
