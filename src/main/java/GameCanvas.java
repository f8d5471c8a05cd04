/*
 * Runs a full-screen MIDP canvas as a set of numbered screens. Key events collect into bit masks.
 * A frame loop runs on the event thread: paint queues run through Display.callSerially, and run
 * waits until 62 ms have passed since the previous frame, then handles keys, ticks and repaints.
 * Screen changes go through switchScreen, which calls leaveScreen for the old screenState, then
 * enterScreen, and only then stores the new state. With a message id, switchScreen first shows
 * screen 1, which paint draws and tick then replaces with the pending screen. List screens pass
 * their input and drawing to ListView, and screen 5 to StageView.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  /**
   * The one canvas. paint passes it to callSerially, so its run method becomes the next frame
   * step.
   */
  static final GameCanvas instance = new GameCanvas();
  static Display display;
  
  static boolean paused;
  
  /**
   * One bit per game action (1 << getGameAction), set since the last frame and cleared at the end
   * of handleKeys. With the MIDP Canvas values, 0x100 is FIRE, 0x40 DOWN, 0x20 RIGHT, 4 LEFT and 2
   * UP; a key with no game action sets bit 0.
   */
  static int pressedKeys;
  /**
   * Stays set from the press until handleKeys sees the matching release bit.
   */
  static int heldKeys;
  static int releasedKeys;
  /**
   * Bit 1 for the left soft key or leftCommand, bit 2 for the right one; cleared each frame.
   */
  static int softKeyPressed;
  
  static Command leftCommand;
  static Command rightCommand;
  
  /**
   * Current screen id. leaveScreen and the frame handlers switch on it, so it changes only at the
   * end of switchScreen.
   */
  static byte screenState;
  /**
   * messageId indexes M.strings for screen 1. paint sets messageShown once it has drawn that text,
   * and tick then moves to pendingState.
   */
  static byte messageId;
  static boolean messageShown;
  static byte pendingState;
  
  /**
   * Frames left before the title screen moves on by itself; 24 frames of at least 62 ms each give
   * about 1.5 seconds.
   */
  static int frameCountdown;
  static long lastFrameTime;
  
  /**
   * Counts visits to screen 8, so that a late answer from an earlier visit can be recognised and
   * dropped.
   */
  static int listFetches;
  /**
   * True from the start of the screen 14 check until its result is handled on the event thread.
   */
  static boolean checkRunning;
  
  /**
   * Must run before anything that uses display. It ends by entering the title screen (2) with no
   * message.
   */
  static final void initDisplay()
  {
    display = Display.getDisplay(M.instance);
    instance.setFullScreenMode(true);
    setScreen((byte)2);
  }
  
  static final void showCanvas()
  {
    paused = false;
    display.setCurrent(instance);
  }
  
  static final void pause()
  {
    paused = true;
  }
  
  /**
   * Code -6 sets soft bit 1 and -7 sets bit 2. Every other code sets its game-action bit in both
   * pressedKeys and heldKeys. This includes -11, which sets bit 1 and then also fails the -6 test.
   */
  protected final void keyPressed(int keyCode)
  {
    if(keyCode == -11)
    {
      softKeyPressed = 1;
    }
    
    if(keyCode == -6)
    {
      softKeyPressed = 1;
    }
    else if(keyCode == -7)
    {
      softKeyPressed = 2;
    }
    else
    {
      pressedKeys |= 1 << getGameAction(keyCode);
      heldKeys |= 1 << getGameAction(keyCode);
    }
  }
  
  /**
   * Only recorded here; heldKeys drops the bit at the start of the next handleKeys.
   */
  protected final void keyReleased(int keyCode)
  {
    releasedKeys |= 1 << getGameAction(keyCode);
  }
  
  /**
   * Maps the two stored Command objects to the same soft bits keyPressed uses, so both paths are
   * handled alike.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if(command == leftCommand)
    {
      softKeyPressed = 1;
    }
    else if(command == rightCommand)
    {
      softKeyPressed = 2;
    }
  }
  
  /**
   * One frame step, queued by paint. It yields in a loop until 62 ms after the last frame (about
   * 16 frames a second). The next run is queued only from paint, so while paused no repaint is
   * requested from here.
   */
  public final void run()
  {
    while(System.currentTimeMillis() - lastFrameTime < 62L)
    {
      Thread.yield();
    }
    
    // Stamped after the wait, so frames are spaced start to start.
    lastFrameTime = System.currentTimeMillis();
    // Input is read even while paused, so soft keys can still change the screen.
    handleKeys();
    
    // Update and repaint unless paused
    if(!paused)
    {
      tick();
      repaint();
    }
  }

  /**
   * Type 1 stores the left command and any other value the right one. Only the label is used,
   * drawn by paint; this method does not attach the Command to the canvas.
   */
  static final void addCommand(String text, int type)
  {
    Command command = new Command(text, Command.SCREEN, type);
    if(type == 1)
    {
      leftCommand = command;
    }
    else
    {
      rightCommand = command;
    }
  }
  
  static final void clearCommands()
  {
    rightCommand = null;
    leftCommand = null;
  }
  
  /**
   * Runs before screenState is updated, so screenState here still names the old screen. The first
   * switch opens views and queues loads, then resources are flushed, then the second switch fills
   * lists and sets soft keys. Screens 1 and 14 have no case, so only the flush and gc run for
   * them; screen 16 returns before the flush.
   */
  static final void enterScreen(byte screenID)
  {
    switch(screenID)
    {
      case 2:
        // Load title resources
        frameCountdown = 24;
        M.loadImage(69);
        M.loadText(6);
        M.loadText(7);
        M.loadQueued();
        
        break;
      case 3:
      case 10:
        // Name entry
        ListView.open((byte)21, (byte)3);
        ListView.setText(M.playerName);
      
        break;
      case 4:
        // Main menu
        ListView.open((byte)5, (byte)0);
        break;
      case 5:
        StageView.init();
        break;
      case 6:
        ListView.open((byte)16, (byte)1);
        break;
      case 7:
        ListView.open((byte)17, (byte)2);
    
        // Each record becomes three list lines. For example, rank 1, name AAA and text 123 give
        // "1. AAA|123||", which wrapText splits into "1. AAA", "123" and an empty line.
        int rank = 1;
        
        M.rewindRecords();
        
        while(M.nextRecord() != -1)
        {
          ListView.addWrapped(
              rank + ". " + M.recordName +
              "|" + M.recordText + "||");
          
          rank++;
        }
        
        break;
      case 8:
        ListView.open((byte)18, (byte)2);
        break;
      case 9:
        ListView.open((byte)20, (byte)1);
        break;
      case 11:
        ListView.open((byte)23, (byte)1);
        break;
      case 12:
        ListView.open((byte)27, (byte)2);
        break;
      case 13:
        ListView.open((byte)29, (byte)2);
        break;
      case 15:
        ListView.open((byte)8, (byte)4);
        break;
      case 16:
        // Exit the application
        try
        {
          M.instance.destroyApp(true);
        }
        catch(Exception ex){}
        
        return;
    }
   
    // Flush any unused resources
    M.flushResources();
    System.gc();
    
    // Fill the screen and set its soft key commands
    switch(screenID)
    {
      case 3:
      case 10:
        ListView.setCommands();
        
        break;
      case 4:
        ListView.setCommands();
        ListView.addItem(M.strings[10]);
        ListView.addItem(M.strings[16]);
        ListView.addItem(M.strings[20]);
        ListView.addItem(M.strings[27]);
        ListView.addItem(M.strings[29]);
        ListView.addItem(M.strings[31]);
    
        break;
      case 5:
        StageView.loadSizes();
        
        break;
      case 6:
        ListView.setCommands();
        
        ListView.addItem(M.strings[17]);
        ListView.addItem(M.strings[18]);
        ListView.addItem(M.strings[1]);
        
        break;        
      case 7:
        ListView.setCommands();
        
        break;
      case 8:
        ListView.setCommands();
        
        final StringBuffer url = new StringBuffer();
        url.append(M.instance.getAppProperty("EWGAMEURL"));
        url.append("/loadscore.php");
        
        // The fetch waits on its own thread, so the event thread stays free; the answer is listed
        // on the event thread, and only while the list of this visit is shown.
        final int fetch = ++listFetches;
        new Thread()
        {
          public final void run()
          {
            final String response = M.fetchUrl(url.toString());
            
            display.callSerially(new Runnable()
            {
              public final void run()
              {
                if(screenState != 8 || fetch != listFetches)
                {
                  return;
                }
                
                if(response != null)
                {
                  ListView.addWrapped(response.toUpperCase());
                }
                else
                {
                  ListView.addWrapped(M.strings[19]);
                }
              }
            });
          }
        }.start();
        
        break;
      case 9:
        ListView.setCommands();
        
        ListView.addItem(M.strings[21]);
        
        // The toggle entry exists only when online scores are available. Its label joins
        // strings[24] with the on or off string, which is why ListView matches it by prefix.
        if(M.onlineScoresAvailable)
        {
          ListView.addItem(M.strings[24] + ' ' +
              (M.onlineScoresEnabled ? M.strings[25] : M.strings[26]));
        }
        
        ListView.addItem(M.strings[23]);
        ListView.addItem(M.strings[1]);
        
        break;
      case 11:
        ListView.setCommands();
        
        // List the entry names of the text pack
        try
        {
          // Reads text.pak as: a count byte, a skipped short, then per entry a UTF id, an int
          // length, a UTF name and the rest of the entry. The rest is skipped as the length minus
          // M.utfLength(name). A read error ends the list silently, keeping the entries added so
          // far.
          DataInputStream dis =
            new DataInputStream(instance.getClass().
                getResourceAsStream("/text.pak"));
          
          String name;
          final byte stringCount = dis.readByte();
          dis.readShort();
          
          for(int i = 0; i < stringCount; i++)
          {
            dis.readUTF();
            final int strLen = dis.readInt();
            name = dis.readUTF();
            ListView.addItem(name);
            dis.skipBytes(strLen - M.utfLength(name));
          }
          
          dis.close();
        }
        catch(Exception ex){}
              
        break;
      case 12:
        ListView.setCommands();
        ListView.addWrapped(M.strings[28]);
        
        break;
      case 13:
        ListView.setCommands();
        ListView.addWrapped(M.strings[30]);
        
        break;
      case 15:
        // Screen 15 uses ListView state 4, whose setCommands adds nothing. So its labels are set
        // here: left strings[4] and right strings[3], matching the soft keys handleKeys checks for
        // screen 15.
        ListView.addWrapped(M.strings[9]);
        addCommand(M.strings[4], 1);
        addCommand(M.strings[3], 2);
        
        break;
    }
  }
  
  static final void setScreen(byte newScreen)
  {
    switchScreen(newScreen, (byte)-1);
  }
  
  static final void switchScreen(byte newScreen, byte msgID)
  {
    // Show message screen, then switch
    if(msgID != -1)
    {
      messageId = msgID;
      pendingState = newScreen;
      
      // Screen 1 has no enter case, so the target's enterScreen work waits until tick, after the
      // message has been painted.
      leaveScreen((byte)1);
      enterScreen((byte)1);
      
      screenState = 1;
      messageShown = false;
    }
    // Switch screens directly
    else
    {
      leaveScreen(newScreen);
      enterScreen(newScreen);
      
      screenState = newScreen;
    }
  }
  
  /**
   * Works on the outgoing screenState. List screens are only emptied with reset(false) unless the
   * next screen is the stage, which also gets a full reset(true).
   */
  static final void leaveScreen(byte newScreenID)
  {
    // Reset current screen state
    switch(screenState)
    {
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 15:
        ListView.reset(false);
        
        break;
      case 5:
        StageView.release();
        
        break;
    }
    
    // When entering the stage view, release all list resources
    if(newScreenID == 5)
    {
      ListView.reset(true);
    }
    
    // Free any command references
    clearCommands();
    
    // Unlock any protected resources
    M.unlockResources();
    System.gc();
  }

  static final void handleKeys()
  {
    // Releases noted since the last frame clear held bits before any screen reads them.
    heldKeys &= ~releasedKeys;
    
    switch(screenState)
    {
      case 2:
        // Press fire to continue
        if((pressedKeys & 0x100) != 0)
        {
          if(M.firstRun)
          {
            switchScreen((byte)3, (byte)6);
          }
          else
          {
            if(M.onlineScoresAvailable && M.onlineScoresEnabled)
            {
              switchScreen((byte)14, (byte)7);
            }
            else
            {
              switchScreen((byte)4, (byte)6);
            }
          }
        }
        
        break;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        // Screen 15 is left out here and handled below by its own soft-key rules.
        ListView.update();
        
        break;
      case 5:
        StageView.handleInput();
        
        break;
      case 15:
        // Left soft key goes to the main menu
        if((softKeyPressed & 1) != 0)
        {
          setScreen((byte)4);
        }
        // Right soft key runs the check again
        else if((softKeyPressed & 2) != 0)
        {
          switchScreen((byte)14, (byte)7);
        }
        
        break;
    }
    
    // Clearing after dispatch makes each press count for one frame only; several presses of one
    // key between frames count once.
    softKeyPressed = 0;
    
    releasedKeys = 0;
    pressedKeys = 0;
  }
  
  /**
   * Per-frame logic, skipped while paused.
   */
  static final void tick()
  {
    switch(screenState)
    {
      case 1:
        // Switch to the pending screen once the message has been drawn
        if(messageShown)
        {
          // Waits until a paint has set messageShown; the target's enterScreen then runs inside
          // this tick.
          setScreen(pendingState);
        }
        
        break;
      case 2:
        // Automatically advance after a brief delay
        frameCountdown--;
       
        if(frameCountdown <= 0)
        {
          if(M.firstRun)
          {
            switchScreen((byte)3, (byte)6);
          }
          else
          {
            if(M.onlineScoresAvailable && M.onlineScoresEnabled)
            {
              switchScreen((byte)14, (byte)7);
            }
            else
            {
              switchScreen((byte)4, (byte)6);
            }
          }
        }
        
        break;
      case 5:
        StageView.update();
        
        break;
      case 14:
        // The check starts in tick, after the message screen that precedes screen 14 has been
        // painted. It waits on its own thread, so the event thread stays free, and its result
        // switches the screen on the event thread.
        if(checkRunning)
        {
          break;
        }
        
        // Set before the thread starts, so the ticks that follow leave at the test above.
        checkRunning = true;
        new Thread()
        {
          public final void run()
          {
            final boolean passed = M.startupCheck();
            
            display.callSerially(new Runnable()
            {
              public final void run()
              {
                // Cleared before switching, so a later visit to screen 14, such as from screen
                // 15's right soft key, starts a new check.
                checkRunning = false;
                
                if(!passed)
                {
                  switchScreen((byte)15, (byte)6);
                }
                else
                {
                  switchScreen((byte)4, (byte)6);
                }
              }
            });
          }
        }.start();
        
        break;
    }
  }
  
  /**
   * Draws the current screen, then the soft-key labels, then queues run. This queue is what keeps
   * the frame loop going.
   */
  public final void paint(Graphics g)
  {
    switch(screenState)
    {
      case 1:
        // Draw a text message
        final int textWidth = M.textWidth(M.strings[messageId]);
        // Centres a box textWidth + 16 wide on x = 120. For text 100 px wide, textX is 62, the box
        // spans 62 to 178 and the text starts at 70.
        final int textX = 120 - textWidth / 2 - 8;
        
        g.setColor(0x2A3F27);
        g.fillRect(textX, 152,
            textWidth + 16, 32);
        g.setColor(0x537F4F);
        // The outline sits one pixel inside the filled box on every side.
        g.drawRect(textX + 1, 153,
            textWidth + 16 - 3,
            29);
        
        M.drawText(g, M.strings[messageId], textX + 8,
            160);
        
        // Tells tick the message has reached the screen.
        messageShown = true;
        
        break;
      case 2:
        // Game title
        g.drawImage(M.images[69], 0, 0, Graphics.TOP | Graphics.LEFT);
        
        break;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 15:
        ListView.drawScreen(g);
        
        break;
      case 5:
        StageView.paint(g);
        
        break;
    }
    
    //
    // Softkeys
    //
    if(leftCommand != null)
    {
      // The left label starts at x = 1; the right label is right-aligned to x = 239 by subtracting
      // its width.
      M.drawText(g, leftCommand.getLabel(), 1, 303);
    }
    
    if(rightCommand != null)
    {
      M.drawText(g, rightCommand.getLabel(),
          240 - M.textWidth(rightCommand.getLabel()) - 1,
          303);
    }
    
    display.callSerially(instance);
  }
}
