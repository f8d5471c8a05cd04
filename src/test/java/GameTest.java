import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game from the main menu's play item, its panel, restart, and the local high scores. */
public class GameTest
{
  @Test
  public void gamesEndOnTheTopAndOnAWallAndRankInTheLocalList()
  {
    Player.start();
    Player.waitFor(3);
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(4);
    Player.press(Canvas.FIRE);
    Player.waitFor(5);
    
    // The climber climbs from the bottom, and FIRE drops it back by a tile, ending the combo.
    final Layer climber = StageView.layerClimber;
    Player.frames(10);
    assertTrue(climber.position < Layer.BOTTOM);
    final int before = climber.position;
    Player.press(Canvas.FIRE);
    assertTrue(climber.position > before);
    assertEquals(0, Layer.comboCount);
    
    // Dodging every wall reaches the top: all four walls score, the bonus is doubled.
    Player.playToEnd(true);
    assertEquals(StageView.scrollLimit, climber.position);
    assertTrue(StageView.scrollLimit < 0 && StageView.scrollOffset < 0);
    assertEquals(40, StageView.score);
    final int c = Layer.comboCount;
    assertEquals(2 * (25 + 5 * c + c * (c - 1)), StageView.extraScore);
    assertEquals(1, StageView.rank);
    final int best = StageView.score + StageView.extraScore;
    
    // FIRE on the panel restarts at the bottom with the score at 0.
    Player.press(Canvas.FIRE);
    assertEquals(1, StageView.state);
    assertEquals(0, StageView.score + StageView.extraScore);
    assertTrue(climber.position > 300000);
    
    // Running into a wall ends the game below the top, with the second rank.
    Player.playToEnd(false);
    assertTrue(climber.position > StageView.scrollLimit);
    assertTrue(StageView.score < 40);
    assertEquals(2, StageView.rank);
    final int second = StageView.score + StageView.extraScore;
    
    // The left soft key leaves for the menu; the local list shows both games, best first.
    Player.press(Player.LEFT_SOFT);
    Player.waitFor(4);
    Player.press(Canvas.DOWN);
    Player.press(Canvas.FIRE);
    Player.waitFor(7);
    assertEquals("1. A", Player.item(0));
    assertEquals(Integer.toString(best), Player.item(1));
    assertEquals("2. A", Player.item(3));
    assertEquals(Integer.toString(second), Player.item(4));
  }
}
