import javax.microedition.lcdui.Graphics;

/**
 * One piece of the tower game, by kind: 0 a wall that slides across a floor above the climber, 1 a
 * coin on a floor above the climber, 2 the climber (StageView.layerClimber) that the player
 * guides. Positions are ×1000 fixed-point y values in the tower's space, as StageView.scrollLimit
 * is; the climber's is where its feet are.
 */
final class Layer
{
  /** True while the climber drops. */
  static boolean active;
  /** Coins taken since the last drop. */
  static int comboCount;
  
  static final int CLIMB_STEP = 2000;
  static final int DROP_STEP = 12000;
  static final int BOTTOM = 320000;
  static final int CLIMBER_X = 112, CLIMBER_WIDTH = 16, CLIMBER_HEIGHT = 16000;
  static final int WALL_WIDTH = 48, WALL_HEIGHT = 8000, WALL_STEP = 3;
  static final int COIN_SIZE = 12;
  
  final byte kind;
  /** The climber: 1 climbs, 2 drops. A wall or coin: 1 on the tower, 0 gone past the top. */
  byte state;
  int position;
  /** The floor a wall or coin stands on, counted in tiles above the ground. */
  int floor;
  /** The wall's left edge and its step, in pixels. */
  int x, step;
  /** Where the climber's drop ends. */
  int dropTarget;
  
  Layer(byte kind)
  {
    this.kind = kind;
  }
  
  /** Puts the layer at its start. Image sizes may not be known yet: update places wall and coin. */
  final void reset()
  {
    state = 1;
    position = BOTTOM;
    floor = kind == 0 ? 2 : 1;
    x = 0;
    step = WALL_STEP;
  }
  
  /** Sets a wall's or coin's position from its floor; a coin sits in the middle of its tile. */
  final void place()
  {
    position = (320 - StageView.topImageHeight - floor * StageView.tileHeight) * 1000;
    if(kind == 1)
    {
      position -= StageView.tileHeight * 500;
    }
  }
  
  /** Moves a wall or coin two floors up, or off the tower past its top. */
  final void moveUp()
  {
    floor += 2;
    if(floor >= 10)
    {
      state = 0;
    }
    place();
  }
  
  final void setState(byte newState)
  {
    state = newState;
    if(kind == 2 && newState == 2)
    {
      // A drop goes down one tile, or to the bottom, and ends the coin combo.
      dropTarget = Math.min(position + StageView.tileHeight * 1000, BOTTOM);
      active = true;
      comboCount = 0;
    }
  }
  
  final void update()
  {
    switch(kind)
    {
      case 0:
        x += step;
        if(x <= 0 || x + WALL_WIDTH >= 240)
        {
          step = -step;
        }
        break;
      case 2:
        if(state == 2)
        {
          position = Math.min(position + DROP_STEP, dropTarget);
          if(position == dropTarget)
          {
            active = false;
            state = 1;
          }
          break;
        }
        
        position -= CLIMB_STEP;
        if(position <= StageView.scrollLimit)
        {
          position = StageView.scrollLimit;
          StageView.setState(StageView.STATE_GAME_OVER);
          break;
        }
        
        final Layer wall = StageView.layerWall;
        final Layer coin = StageView.layerCoin;
        wall.place();
        coin.place();
        
        if(wall.state == 1)
        {
          if(position <= wall.position - WALL_HEIGHT)
          {
            StageView.score += 10;
            wall.moveUp();
          }
          else if(position - CLIMBER_HEIGHT < wall.position &&
              wall.x < CLIMBER_X + CLIMBER_WIDTH && wall.x + WALL_WIDTH > CLIMBER_X)
          {
            StageView.setState(StageView.STATE_GAME_OVER);
            break;
          }
        }
        
        if(coin.state == 1 && position - CLIMBER_HEIGHT <= coin.position)
        {
          StageView.extraScore += 5;
          comboCount++;
          coin.moveUp();
        }
        break;
    }
  }
  
  final void paint(Graphics g)
  {
    if(state == 0)
    {
      return;
    }
    
    final int y = M.fromFixed(position - StageView.scrollOffset);
    switch(kind)
    {
      case 0:
        g.setColor(0x5A3A22);
        g.fillRect(x, y - WALL_HEIGHT / 1000, WALL_WIDTH, WALL_HEIGHT / 1000);
        break;
      case 1:
        g.setColor(0xF0C020);
        g.fillArc(120 - COIN_SIZE / 2, y - COIN_SIZE / 2, COIN_SIZE, COIN_SIZE, 0, 360);
        break;
      case 2:
        g.setColor(active ? 0xE08040 : 0xD02828);
        g.fillRect(CLIMBER_X, y - CLIMBER_HEIGHT / 1000, CLIMBER_WIDTH, CLIMBER_HEIGHT / 1000);
        break;
    }
  }
}
