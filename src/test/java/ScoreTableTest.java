import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules of the local high-score table and of the best score sent to the server. */
public class ScoreTableTest
{
  @Test
  public void tableRanksTiesBelowKeepsTheTenBestAndTheCheckSendsTheBest() throws Exception
  {
    Player.start();
    M.playerName = "\u00c4 &?";
    assertEquals(1, M.submitScore(50));
    assertEquals(2, M.submitScore(50));
    for(int i = 0; i < 8; i++)
    {
      M.submitScore(10);
    }
    assertEquals(0, M.submitScore(10));
    assertEquals(3, M.submitScore(20));
    
    M.rewindRecords();
    int rows = 0;
    while(M.nextRecord() != -1)
    {
      rows++;
    }
    assertEquals(10, rows);
    assertEquals("10", M.recordText);
    
    // The name travels URL-encoded and arrives as it was.
    HttpServer server = ScoreServer.start(8765);
    try
    {
      assertTrue(M.startupCheck());
      final String url = M.instance.getAppProperty("EWGAMEURL");
      assertEquals("1. \u00c4 &? 50", M.fetchUrl(url + "/loadscore.php"));
      assertEquals(null, M.fetchUrl(url + "/missing.php"));
    }
    finally
    {
      server.stop(0);
    }
  }
}
