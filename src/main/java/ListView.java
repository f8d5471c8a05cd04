/*
 * Draws and drives the list screens of GameCanvas in five layouts picked by state. States 0 and 1
 * are scrolling menus of up to four rows, 2 is a scrolling text page of twelve lines, 3 is an
 * eight-character name entry, and 4 is a short centred list. GameCanvas calls open in its first
 * enterScreen pass, then fills the view with setCommands, addItem, addWrapped or setText. Each
 * frame, handleKeys calls update and paint calls drawScreen; leaving a screen calls reset. update
 * reads the key bits GameCanvas gathered and changes screens through GameCanvas.setScreen and
 * switchScreen. All state is static, so one list exists at a time.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ListView
{
  /**
   * Layout 0 to 4 set by open; update, drawScreen, setCommands and currentText all switch on it.
   */
  static byte state;
  /**
   * Index into M.strings of the title drawn near the top.
   */
  static byte titleIndex;
  /**
   * Created by the first addItem and kept across reset(false), which only empties it; null again
   * after reset(true).
   */
  static Vector items;
  /**
   * Selected row in states 0 and 1. In state 2 it moves in step with scrollOffset, so both name
   * the first line shown.
   */
  static byte cursor;
  static byte scrollOffset;
  /**
   * Name being edited in state 3. setText pads it to eight characters, so charAt works at every
   * cursor position.
   */
  static StringBuffer nameBuffer;
  static String charSet;
  /**
   * Edited position in the name, 0 to 7. charIndex is the position of that character in charSet,
   * from which up and down step.
   */
  static byte charPos;
  static byte charIndex;
  
  // Initialize list view
  static final void open(byte index, byte newState)
  {
    // Only states 0 to 2 reset cursor and scroll, and state 3 makes a fresh buffer and character
    // set. The ten UI images drawScreen uses are then loaded and locked until reset(true) unlocks
    // them.
    state = newState;
    titleIndex = index;
    
    switch(state)
    {
      case 0:
      case 1:
      case 2:
        scrollOffset = 0;
        cursor = 0;
        break;
      case 3:
        nameBuffer = new StringBuffer(8);
        charSet = " A\u00c4\u00c0\u00c1\u00c2\u00c3\u00c5\u00c6BC\u00c7DE\u00c8\u00c9\u00ca\u00cbFGHI\u00cc" +
                   "\u00cd\u00ce\u00cfJKLMN\u00d1O\u00d6\u00d2\u00d3\u00d4\u00d5PQRSTU\u00dc\u00d9\u00da\u00dbV" +
                   "WXY\u00dd" + "Z0123456789";
        charPos = 0;
        break;
    }
    
    // Load UI images
    M.loadImage(61);
    M.loadImage(64);
    M.loadImage(63);
    M.loadImage(62);
    M.loadImage(65);
    M.loadImage(60);
    M.loadImage(59);
    M.loadImage(58);
    M.loadImage(68);
    M.loadImage(67);
    
    // Lock images in memory
    M.lockImage(61, true);
    M.lockImage(64, true);
    M.lockImage(63, true);
    M.lockImage(62, true);
    M.lockImage(65, true);
    M.lockImage(60, true);
    M.lockImage(59, true);
    M.lockImage(58, true);
    M.lockImage(68, true);
    M.lockImage(67, true);
    
    // Set every load flag
    for(int i = 0; i < M.loadFlags.length; i++)
    {
      M.loadFlags[i] = true;
    }
    
    // Load queued resources
    M.loadQueued();
  }
    
  // Configure softkeys for current state
  static final void setCommands()
  {
    // Type 2 is the right soft key and 1 the left, as GameCanvas.addCommand stores them. State 0
    // puts strings[31] on the left, the same label the main menu uses for exit. State 2 offers
    // only the left key, and state 4 adds none here.
    switch(state)
    {
      case 0:
        GameCanvas.addCommand(M.strings[0], 2);
        GameCanvas.addCommand(M.strings[31], 1);
        break;
      case 1:
        GameCanvas.addCommand(M.strings[0], 2);
        GameCanvas.addCommand(M.strings[1], 1);
        break;
      case 2:
        GameCanvas.addCommand(M.strings[1], 1);
        break;
      case 3:
        GameCanvas.addCommand(M.strings[0], 2);
        break;
    }
  }
  
  // Reset list state and unlock cached data
  static final void reset(boolean full)
  {
    // reset(false) empties the list and name but keeps the objects and image locks for reuse.
    // reset(true), used before the stage view, also drops them, unlocks the ten images and calls
    // M.releaseResources.
    GameCanvas.clearCommands();
    
    if(items != null)
    {
      items.setSize(0);
    }
    
    if(nameBuffer != null)
    {
      nameBuffer.setLength(0);
    }
    
    if(full)
    {
      // Release all memory
      charSet = null;
      nameBuffer = null;
      items = null;
      
      // Unlock images
      M.lockImage(61, false);
      M.lockImage(64, false);
      M.lockImage(63, false);
      M.lockImage(62, false);
      M.lockImage(65, false);
      M.lockImage(60, false);
      M.lockImage(59, false);
      M.lockImage(58, false);
      M.lockImage(68, false);
      M.lockImage(67, false);
      
      M.releaseResources();
    }
  }
  
  // Handle list updates
  static final void update()
  {
    // Handles one frame of input. Each state tests its keys in an else-if chain, so at most one
    // action runs per frame. Branches that call setScreen rebuild the list through GameCanvas
    // before returning.
    int visibleLines;
    switch(state)
    {
      case 0:
      case 1:
        if((GameCanvas.pressedKeys & 0x40) != 0)
        {
          if(cursor < items.size() - 1)
          {
            cursor++;
            
            // Scrolls once the cursor passes the fourth visible row. With scrollOffset 0 and
            // cursor 3, moving down gives cursor 4 > 3, so scrollOffset becomes 1 and rows 1 to 4
            // show.
            if(cursor > scrollOffset + 4 - 1)
            {
              scrollOffset++;
            }
          }
        }
        else if((GameCanvas.pressedKeys & 2) != 0)
        {
          if(cursor > 0)
          {
            cursor--;
          }
          
          // Keeps the cursor row visible when moving up past the top row.
          if(cursor < scrollOffset)
          {
            scrollOffset--;
          }
        }
        else if((GameCanvas.softKeyPressed & 1) != 0)
        {
          // In state 0 the left key exits (screen 16). In state 1 it goes back: to the main menu
          // from screens 6 and 9, and to options (9) from screen 11.
          if(state == 0)
          {
            GameCanvas.setScreen((byte)16);
          }
          else
          {
            switch(GameCanvas.screenState)
            {
              case 6:
              case 9:
                GameCanvas.setScreen((byte)4);
                break;
              case 11:
                GameCanvas.setScreen((byte)9);
                break;
            }
          }
        }
        else if((GameCanvas.softKeyPressed & 2) != 0 ||
            (GameCanvas.pressedKeys & 0x100) != 0)
        {
          // The == tests work because items holds the very M.strings references enterScreen added,
          // and currentText returns them unchanged.
          String text = currentText();
          
          switch(GameCanvas.screenState)
          {
            case 4:
              if(text == M.strings[10])
              {
                GameCanvas.switchScreen((byte)5, (byte)6);
                break;
              }
              
              if(text == M.strings[16])
              {
                if(M.onlineScoresAvailable && M.onlineScoresEnabled)
                {
                  GameCanvas.setScreen((byte)6);
                }
                else
                {
                  GameCanvas.switchScreen((byte)7, (byte)6);
                }
                break;
              }
              
              if(text == M.strings[20])
              {
                GameCanvas.setScreen((byte)9);
                break;
              }
              
              if(text == M.strings[27])
              {
                GameCanvas.setScreen((byte)12);
                break;
              }
              
              if(text == M.strings[29])
              {
                GameCanvas.setScreen((byte)13);
                break;
              }
              
              if(text == M.strings[31])
              {
                GameCanvas.setScreen((byte)16);
                break;
              }
              
              break;
            case 6:
              if(text == M.strings[17])
              {
                GameCanvas.switchScreen((byte)7, (byte)6);
                break;
              }
              
              if(text == M.strings[18])
              {
                GameCanvas.switchScreen((byte)8, (byte)6);
                break;
              }
              
              if(text == M.strings[1])
              {
                GameCanvas.setScreen((byte)4);
                break;
              }
              
              break;
            case 9:
              if(text == M.strings[21])
              {
                GameCanvas.setScreen((byte)10);
                break;
              }
              
              // The toggle label has the on or off word appended, so it is matched by prefix
              // rather than by identity.
              if(M.strings[24] != null &&
                  text.startsWith(M.strings[24]))
              {
                // Toggle the option and rebuild the list
                M.onlineScoresEnabled = !M.onlineScoresEnabled;
                // setScreen(9) rebuilds the list with the new label and sets the cursor to 0.
                // Setting it to 1 afterward puts it back on the toggle, which is the second item
                // whenever it exists.
                GameCanvas.setScreen((byte)9);
                cursor = 1;
                break;
              }
              
              if(text == M.strings[1])
              {
                GameCanvas.setScreen((byte)4);
                break;
              }
              
              if(text == M.strings[23])
              {
                GameCanvas.setScreen((byte)11);
                break;
              }
              
              break;
            case 11:
              // Look up the id of the selected text pack entry
              try
              {
                // Names come from the stream, not from M.strings, so they are compared with
                // equals. The id of the first matching entry is stored. Errors are printed, and
                // the screen still returns to options.
                DataInputStream dis = new DataInputStream(
                    GameCanvas.instance.getClass().getResourceAsStream("/text.pak"));
                
                int strLen;
                
                final byte stringCount = dis.readByte();
                dis.readShort();
                
                String id;
                String name;
                
                for(byte i = 0; i < stringCount; i++)
                {
                  id = dis.readUTF();
                  strLen = dis.readInt();
                  name = dis.readUTF();
                  
                  if(text.equals(name))
                  {
                    M.textPackId = id;
                    break;
                  }
                  else
                  {
                    dis.skipBytes(strLen - M.utfLength(name));
                  }
                }
                
                dis.close();
              }
              catch(Exception ex)
              {
                ex.printStackTrace();
              }
              
              M.releaseResources();
              GameCanvas.setScreen((byte)9);
              break;
          }
        }
        
        return;
        
      case 2:
        if((GameCanvas.pressedKeys & 0x40) != 0)
        {
          visibleLines = Math.min(items.size(), 12);
          if(cursor < items.size() - visibleLines)
          {
            scrollOffset++;
            cursor++;
          }
        }
        else if((GameCanvas.pressedKeys & 2) != 0)
        {
          if(cursor > 0)
          {
            scrollOffset--;
            cursor--;
          }
        }
        else if((GameCanvas.softKeyPressed & 1) != 0 ||
            (GameCanvas.pressedKeys & 0x100) != 0)
        {
          // The left key or fire closes the page. Records go back to the scores menu (6) when
          // online scores are on, otherwise to the main menu.
          switch(GameCanvas.screenState)
          {
            case 7:
              if(M.onlineScoresAvailable && M.onlineScoresEnabled)
              {
                GameCanvas.setScreen((byte)6);
              }
              else
              {
                GameCanvas.setScreen((byte)4);
              }
              break;
            case 8:
              GameCanvas.setScreen((byte)6);
              break;
            case 12:
            case 13:
              // Quit screen
              GameCanvas.setScreen((byte)4);
              break;
          }
        }
      
        return;
            
      // States 3 and 4 leave the switch. Only state 3 has input handling below, so state 4 ignores
      // keys here.
      case 3:
      default:
    }
      
    if(state == 3)
    {
      // Move the cursor one character to the left
      if((GameCanvas.pressedKeys & 4) != 0 &&
          charPos > 0)
      {
        charPos--;
        
        // Finds the new character in charSet so up and down continue from it. The last match wins,
        // and a character not in the set keeps the old charIndex.
        for(byte i = 0; i < charSet.length(); i++)
        {
          if(nameBuffer.charAt(charPos) == charSet.charAt(i))
          {
            charIndex = i;
          }
        }
        
        return;
      }
      
      // Move the cursor one character to the right
      if((GameCanvas.pressedKeys & 0x20) != 0 &&
          charPos < 7)
      {
        charPos++;
        
        for(byte i = 0; i < charSet.length(); i++)
        {
          if(nameBuffer.charAt(charPos) == charSet.charAt(i))
          {
            charIndex = i;
          }
        }
        
        return;
      }
      
      // Scroll vertically through characters
      if((GameCanvas.pressedKeys & 2) != 0)
      {
        // Up steps back through charSet and wraps to its last character; down steps forward and
        // wraps to the first. The result replaces the character at charPos.
        charIndex--;
        
        if(charIndex < 0)
        {
          charIndex = (byte)(charSet.length() - 1);
        }
        
        nameBuffer.setCharAt(charPos, charSet.charAt(charIndex));
      }
      else if((GameCanvas.pressedKeys & 0x40) != 0)
      {
        charIndex++;
        
        if(charIndex >= charSet.length())
        {
          charIndex = 0;
        }
        
        nameBuffer.setCharAt(charPos, charSet.charAt(charIndex));
      }
      // Done entering name
      else if((GameCanvas.softKeyPressed & 2) != 0 ||
          (GameCanvas.pressedKeys & 0x100) != 0)
      {
        // trim drops the padding spaces, including any leading spaces. Screen 3 then goes on to
        // the main menu, and screen 10 returns to options.
        M.playerName = currentText();
        
        if(GameCanvas.screenState == 3)
        {
          GameCanvas.setScreen((byte)4);
        }
        else
        {
          GameCanvas.setScreen((byte)9);
        }
      }
    }
  }

  // Display list data
  static final void drawScreen(Graphics g)
  {
    // Contents are centred on centerX, the middle of the area left of the side strip. A 16 px
    // strip gives centerX 112, the middle of 0 to 224.
    final int sideWidth = M.images[62].getWidth();
    int centerX = 120 - sideWidth / 2;
    int listY = 0;
    
    g.drawImage(M.images[61], 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(M.images[64],
        centerX,
        32,
        Graphics.HCENTER | Graphics.TOP);
    
    int titleWidth = M.textWidth(M.strings[titleIndex]);
    M.drawText(g, M.strings[titleIndex],
        centerX - titleWidth / 2, 40);
    
    String text;
    int glyph;
    int visibleItems = 0;
    
    // Draw menu/dialog contents
    switch(state)
    {
      case 0:
      case 1:
        // Display up to four menu options
        visibleItems = Math.min(items.size(), 4);
        listY = 192;
        
        // Rows are 40 px apart and centred on y 192. Four items give rows at 112, 152, 192 and
        // 232; one item gives a row at 172.
        for(int i = 0; i < visibleItems; i++)
        {
          int arrowY = listY -
            (visibleItems * 40 / 2) +
            (i * 40);
          
          g.setClip(0, 0, 240, 320);
          g.drawImage(M.images[63],
              centerX,
              arrowY, Graphics.HCENTER | Graphics.TOP);
          
          // The marker goes on the row whose item index, scrollOffset + i, equals the cursor. It
          // is anchored bottom-right, 7/16 of the row image width right of centre.
          if(scrollOffset + i == cursor)
          {
            int x = centerX +
              (M.images[63].getWidth() * 7) / 16;
            
            g.drawImage(M.images[65],
              x, arrowY + 16, Graphics.BOTTOM | Graphics.RIGHT);
          }
          
          text = items.elementAt(scrollOffset + i).toString();
          
          M.drawText(g, text,
              centerX - M.textWidth(text) / 2,
              arrowY + 1 + 8);
        }
        
        break;
      case 2:
        // Display a limited number of dialog lines
        visibleItems = Math.min(items.size(), 12);
        
        for(int i = 0; i < visibleItems; i++)
        {
          int lineY = 96 + (i * 16);
          
          text = items.elementAt(scrollOffset + i).toString();
          M.drawText(g, text,
            centerX - M.textWidth(text) / 2, lineY);
        }
        
        break;
      case 3:
        text = nameBuffer.toString();
        int charWidth = 0;
        // Eight 16 by 20 boxes, 20 px apart, span 156 px starting 80 px left of centre. The
        // selected box swaps fill and outline colours and gets image 68 above and image 67 below.
        int startX = centerX - 80;
        
        for(int i = 0; i < 8; i++)
        {
          final int boxX = startX + i * 20;
          
          g.setClip(0, 0, 240, 320);
          g.setColor(charPos == i ? 0x548050 : 0x2A3F27);
          
          g.fillRect(boxX, 150, 16, 20);
          
          g.setColor(charPos == i ? 0x2A3F27 : 0x548050);
          g.drawRect(boxX, 150, 15, 19);
          
          if(charPos == i)
          {
            g.drawImage(M.images[68],
              boxX + 8,
              148,
              Graphics.HCENTER | Graphics.BOTTOM);
            
            g.drawImage(M.images[67],
              boxX + 8,
              172,
              Graphics.HCENTER | Graphics.TOP);
          }
          
          if(i < nameBuffer.length())
          {
            char nc = nameBuffer.charAt(i);
            // A character with no glyph is skipped; others are centred in their box by glyph
            // width.
            glyph = M.glyphIndex(nc);
            
            if(glyph >= 0)
            {
              charWidth = M.glyphWidths[glyph];
              
              M.drawText(g, String.valueOf(nc),
                  boxX + 8 - charWidth / 2,
                  152);
            }
          }
        }
        
        break;
      case 4:
        listY = 192;
        
        for(int i = 0; i < items.size(); i++)
        {
          // Every item is drawn, 16 px apart and centred on y 192, with no limit on count.
          int lineY = listY -
              (items.size() * 16) / 2 +
              (i * 16);
          
          text = items.elementAt(scrollOffset + i).toString();
          
          M.drawText(g, text,
              centerX - M.textWidth(text) / 2,
              lineY);
        }
        
        break;
    }
        
    // Side strip
    g.setClip(0, 0, 240, 320);
    
    // Tiles image 62 down the right edge, one copy per image height until y 320.
    for(int i = 0; i < 320; i += M.images[62].getHeight())
    {
      g.drawImage(M.images[62], 240, i, Graphics.RIGHT | Graphics.TOP);
    }
    
    // Scroll arrows
    final int arrowX = 240 - sideWidth / 2;
    
    switch(state)
    {
      case 0:
      case 1:
        if(scrollOffset > 0)
        {
          // 16 px below the top of the first row; the lower mark uses the last row the same way.
          g.drawImage(M.images[60],
              arrowX,
              listY - (visibleItems * 40 / 2) + 16,
              Graphics.VCENTER | Graphics.HCENTER);
        }
        
        if(scrollOffset < items.size() - visibleItems)
        {
          g.drawImage(M.images[59],
              arrowX,
              listY - (visibleItems * 40 / 2) +
              (visibleItems - 1) * 40 + 16,
              Graphics.VCENTER | Graphics.HCENTER);
        }
        
        break;
      case 2:
        if(scrollOffset > 0)
        {
          // 104 is the first line's y of 96 plus 8; the lower mark uses the last line's y plus 8.
          g.drawImage(M.images[60],
            arrowX,
            104,
            Graphics.VCENTER | Graphics.HCENTER);
        }
        
        if(scrollOffset < items.size() - visibleItems)
        {
          g.drawImage(M.images[59],
            arrowX,
            96 + ((visibleItems - 1) * 16) + 8,
            Graphics.VCENTER | Graphics.HCENTER);
        }
        
        break;
    }
  }

  // Fill the name entry buffer, padded to eight characters
  static final void setText(String text)
  {
    // Only state 3 acts, so open must have run with state 3 first. A name of eight or more
    // characters gets no padding, and drawScreen shows only the first eight. charIndex is set for
    // the first character, where charPos starts.
    switch(state)
    {
      case 3:
        nameBuffer.setLength(0);
        nameBuffer.append(text);
    
        for(byte i = 0; i < 8 - text.length(); i++)
        {
          nameBuffer.append(' ');
        }
        
        for(byte i = 0; i < charSet.length(); i++)
        {
          if(nameBuffer.charAt(0) == charSet.charAt(i))
          {
            charIndex = i;
          }
        }
        
        break;
    }
  }

  // Get currently selected list text (or the entered name)
  static final String currentText()
  {
    // In state 2 the cursor equals scrollOffset, so the first line shown is returned.
    switch(state)
    {
      case 0:
      case 1:
      case 2:
      default:
        return items.elementAt(cursor).toString();
      case 3:
        return nameBuffer.toString().trim();
    }
  }

  // Append line of text to list
  static final void addItem(String text)
  {
    // Created lazily, so items stays null until the first add after reset(true).
    if(items == null)
    {
      items = new Vector();
    }
    
    items.addElement(text);
  }

  // Add one or more wrapped lines to list
  static final void addWrapped(String text)
  {
    // Wraps to the width left of the side strip less 8 px and adds each line as its own item.
    Vector lines = wrapText(text,
        240 - M.images[62].getWidth() - 8);
    
    for(int i = 0; i < lines.size(); i++)
    {
      addItem(lines.elementAt(i).toString());
    }
    
    System.gc();
  }

  // Wrap text to fit in list
  static final Vector wrapText(String text, int width)
  {
    // Greedy wrap by glyph width, counting 5 px for a character with no glyph. A word builds up in
    // word and joins line at a space, comma or hyphen. A space opens the next word, so trim drops
    // it when that word starts a line. '$' and '|' end the line without being shown, and two in a
    // row add an empty line.
    Vector ret = new Vector(32);
    StringBuffer line = new StringBuffer();
    StringBuffer word = new StringBuffer();
    final int length = text.length();
    int lw = 0;
    int ww = 0;
    int glyph;
    byte cw;
    char c;
    
    // Break string into lines
    for(int i = 0; i < length; i++)
    {
      c = text.charAt(i);
    
      glyph = M.glyphIndex(c);
      cw = glyph >= 0 ? M.glyphWidths[glyph] : 5;
      
      switch(c)
      {
        case '$':
        case '|':
          // Break directly
          line.append(word);
          ret.addElement(line.toString().trim());
          line.setLength(0);
          word.setLength(0);
          ww = lw = 0;
          break;
        case ' ':
          // Break at word boundary
          line.append(word);
          // lw counts only what is already in line; ww is the width of the pending word.
          lw += ww;
          word.setLength(0);
          word.append(c);
          ww = cw;
          break;
        case ',':
        case '-':
          // Break after current character
          word.append(c);
          line.append(word);
          // A comma or hyphen stays on this line and ends the word, which allows a break right
          // after it.
          lw += ww + cw;
          word.setLength(0);
          ww = 0;
          break;
        default:
          // When the next character would overflow, the finished line is emitted and the word so
          // far moves to a new line, so a word splits only if it alone is wider than width. With
          // width 20 and 5 px glyphs, "AB CD" breaks at D: "AB" is emitted, and " C" plus "D"
          // later becomes "CD".
          if(lw + ww + cw > width)
          {
            ret.addElement(line.toString().trim());
            line.setLength(0);
            line.append(word);
            lw = ww;
            word.setLength(0);
            ww = 0;
          }
          
          word.append(c);
          ww += cw;
          
          break;
      }
    }
    
    // Get remaining text
    if(line.length() + word.length() > 0)
    {
      line.append(word);
      ret.addElement(line.toString().trim());
    }
    
    return ret;
  }
}
