import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it by keys, as a player would. */
class Player
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** Starts the game with the descriptor's properties and waits for its title screen. */
  static void start()
  {
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad", "M"});
    waitFor(2);
  }

  /** Presses and releases the key of a game action (Canvas.FIRE, UP, ...) or a soft key. */
  static void press(int action)
  {
    final int code = action < 0 ? action : GameCanvas.instance.getKeyCode(action);
    MIDletBridge.getMIDletAccess(M.instance).getDisplayAccess().keyPressed(code);
    MIDletBridge.getMIDletAccess(M.instance).getDisplayAccess().keyReleased(code);
    frames(3);
  }

  static void press(int action, int times)
  {
    for(int i = 0; i < times; i++)
    {
      press(action);
    }
  }

  static void frames(int count)
  {
    pause(62L * count + 40);
  }

  /** The list screen's item at index, or "" when it has none. */
  static String item(int index)
  {
    return ListView.items.size() > index ? ListView.items.elementAt(index).toString() : "";
  }

  /**
   * Plays one game to its end, watching the wall as a player would: a dodging player drops while
   * the wall would meet the climber, a careless one drops until it surely will.
   */
  static void playToEnd(boolean dodge)
  {
    final long end = System.currentTimeMillis() + 90000;
    while(StageView.state != StageView.STATE_GAME_OVER)
    {
      if(System.currentTimeMillis() > end)
      {
        throw new AssertionError("the game did not end");
      }
      final Layer climber = StageView.layerClimber;
      final int gap = climber.position - Layer.CLIMBER_HEIGHT - StageView.layerWall.position;
      if(climber.state == 1 && StageView.layerWall.state == 1 && gap > 0 && gap <= 8000)
      {
        final int reach = gap / Layer.CLIMB_STEP;
        if(dodge ? wallCovers(reach - 2, reach + 14, false) : !wallCovers(reach, reach + 6, true))
        {
          press(Canvas.FIRE);
        }
      }
      pause(20);
    }
    frames(20);
  }

  /** Whether the sliding wall covers the climber's column in any, or all, of the frames ahead. */
  static boolean wallCovers(int from, int to, boolean all)
  {
    int x = StageView.layerWall.x;
    int step = StageView.layerWall.step;
    for(int frame = 1; frame <= to; frame++)
    {
      x += step;
      if(x <= 0 || x + Layer.WALL_WIDTH >= 240)
      {
        step = -step;
      }
      final boolean covers = x < Layer.CLIMBER_X + Layer.CLIMBER_WIDTH &&
          x + Layer.WALL_WIDTH > Layer.CLIMBER_X;
      if(frame >= from && covers != all)
      {
        return covers;
      }
    }
    return all;
  }

  static void pause(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch(InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /** Waits until the game shows the screen, for ten seconds at most. */
  static void waitFor(int screen)
  {
    final long end = System.currentTimeMillis() + 10000;
    while(GameCanvas.screenState != screen)
    {
      if(System.currentTimeMillis() > end)
      {
        throw new AssertionError("screen " + GameCanvas.screenState + ", not " + screen);
      }
      frames(1);
    }
    frames(2);
  }
}
