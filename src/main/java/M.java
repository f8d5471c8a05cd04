import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The MIDlet and the game's shared data: images and texts loaded on demand, the font, the saved
 * settings, the local high-score table and the online score calls.
 */
public class M extends MIDlet
{
  static M instance;
  static boolean started;
  
  static Image[] images = new Image[70];
  /** Set by loadImage until the next flushResources, which drops images neither queued nor locked. */
  static boolean[] imageQueued = new boolean[70];
  static boolean[] imageLocked = new boolean[70];
  
  /** The strings of the chosen text pack entry; loadFlags marks those that loadQueued reads. */
  static String[] strings;
  static boolean[] loadFlags;
  /** Id of the chosen text pack entry, or null for the first entry. */
  static String textPackId;
  
  /** The characters that have glyphs: the name entry's charset, then punctuation. */
  static final String GLYPHS = " A\u00c4\u00c0\u00c1\u00c2\u00c3\u00c5\u00c6BC\u00c7DE\u00c8\u00c9\u00ca\u00cbFGHI" +
      "\u00cc\u00cd\u00ce\u00cfJKLMN\u00d1O\u00d6\u00d2\u00d3\u00d4\u00d5PQRSTU\u00dc\u00d9\u00da\u00dbVWXY\u00dd" +
      "Z0123456789.,:;!?'()-/&+";
  static Font font;
  static byte[] glyphWidths;
  /** The number that drawText draws for a null text; numberFormat 0 draws it as plain digits. */
  static int number;
  static int numberFormat;
  
  static String playerName = "";
  static boolean firstRun = true;
  /** The online scores: available when the descriptor names a server, enabled by the player. */
  static boolean onlineScoresAvailable;
  static boolean onlineScoresEnabled;
  
  /** The local high-score table, best first. */
  static final int TABLE_SIZE = 10;
  static String[] tableNames = new String[TABLE_SIZE];
  static int[] tableScores = new int[TABLE_SIZE];
  static int tableSize;
  static int recordIndex;
  static String recordName;
  static String recordText;
  
  public M()
  {
    instance = this;
  }
  
  protected void startApp()
  {
    if(!started)
    {
      started = true;
      setUp();
      GameCanvas.initDisplay();
    }
    
    GameCanvas.showCanvas();
  }
  
  protected void pauseApp()
  {
    GameCanvas.pause();
  }
  
  protected void destroyApp(boolean unconditional)
  {
    saveSettings();
    notifyDestroyed();
  }
  
  static final void setUp()
  {
    onlineScoresAvailable = instance.getAppProperty("EWGAMEURL") != null;
    
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    glyphWidths = new byte[GLYPHS.length()];
    for(int i = 0; i < glyphWidths.length; i++)
    {
      glyphWidths[i] = (byte)font.charWidth(GLYPHS.charAt(i));
    }
    
    try
    {
      DataInputStream dis = openTextPack();
      dis.readByte();
      strings = new String[dis.readShort()];
      loadFlags = new boolean[strings.length];
      dis.close();
    }
    catch(IOException ex)
    {
      throw new RuntimeException("text.pak: " + ex);
    }
    
    try
    {
      DataInputStream dis = readRecord("settings");
      if(dis != null)
      {
        playerName = dis.readUTF();
        onlineScoresEnabled = dis.readBoolean();
        textPackId = dis.readUTF();
        if(textPackId.length() == 0)
        {
          textPackId = null;
        }
        firstRun = false;
      }
      
      dis = readRecord("scores");
      if(dis != null)
      {
        tableSize = dis.readInt();
        for(int i = 0; i < tableSize; i++)
        {
          tableNames[i] = dis.readUTF();
          tableScores[i] = dis.readInt();
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  static final void saveSettings()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bytes);
      dos.writeUTF(playerName);
      dos.writeBoolean(onlineScoresEnabled);
      dos.writeUTF(textPackId == null ? "" : textPackId);
      writeRecord("settings", bytes.toByteArray());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /** The first record of the named record store, or null when there is none. */
  static final DataInputStream readRecord(String storeName) throws Exception
  {
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
    }
    catch(RecordStoreNotFoundException ex)
    {
      return null;
    }
    
    try
    {
      return store.getNumRecords() == 0 ? null :
        new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }
    finally
    {
      store.closeRecordStore();
    }
  }
  
  static final void writeRecord(String storeName, byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(storeName, true);
    try
    {
      if(store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
    }
    finally
    {
      store.closeRecordStore();
    }
  }
  
  //
  // Resources
  //
  
  static final void loadImage(int n)
  {
    imageQueued[n] = true;
  }
  
  static final void loadText(int n)
  {
    loadFlags[n] = true;
  }
  
  static final void lockImage(int n, boolean on)
  {
    imageLocked[n] = on;
  }
  
  static final DataInputStream openTextPack()
  {
    return new DataInputStream(M.class.getResourceAsStream("/text.pak"));
  }
  
  /** Loads the queued images and the flagged strings that are not loaded yet. */
  static final void loadQueued()
  {
    try
    {
      for(int i = 0; i < images.length; i++)
      {
        if(imageQueued[i] && images[i] == null)
        {
          images[i] = Image.createImage("/" + i + ".png");
        }
      }
      
      boolean missing = false;
      for(int i = 0; i < strings.length; i++)
      {
        missing |= loadFlags[i] && strings[i] == null;
      }
      
      if(!missing)
      {
        return;
      }
      
      DataInputStream dis = openTextPack();
      final int entries = dis.readByte();
      final int count = dis.readShort();
      
      for(int e = 0; e < entries; e++)
      {
        final String id = dis.readUTF();
        final int length = dis.readInt();
        final String name = dis.readUTF();
        
        if(textPackId == null || textPackId.equals(id))
        {
          for(int i = 0; i < count; i++)
          {
            final String text = dis.readUTF();
            if(loadFlags[i] && strings[i] == null)
            {
              strings[i] = text;
            }
          }
          
          break;
        }
        
        dis.skipBytes(length - utfLength(name));
      }
      
      dis.close();
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
    }
  }
  
  static final void flushResources()
  {
    for(int i = 0; i < images.length; i++)
    {
      if(!imageQueued[i] && !imageLocked[i])
      {
        images[i] = null;
      }
      
      imageQueued[i] = false;
    }
  }
  
  static final void unlockResources()
  {
    for(int i = 0; i < imageLocked.length; i++)
    {
      imageLocked[i] = false;
    }
  }
  
  /** Drops the loaded strings, so that the next loadQueued reads them again. */
  static final void releaseResources()
  {
    for(int i = 0; i < strings.length; i++)
    {
      strings[i] = null;
      loadFlags[i] = false;
    }
  }
  
  /** The size of s as written by DataOutputStream.writeUTF. */
  static final int utfLength(String s)
  {
    int length = 2;
    for(int i = 0; i < s.length(); i++)
    {
      final char c = s.charAt(i);
      length += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
    }
    
    return length;
  }
  
  //
  // Font
  //
  
  static final int glyphIndex(char c)
  {
    return GLYPHS.indexOf(c);
  }
  
  static final int textWidth(String text)
  {
    int width = 0;
    for(int i = 0; i < text.length(); i++)
    {
      final int glyph = glyphIndex(text.charAt(i));
      if(glyph >= 0)
      {
        width += glyphWidths[glyph];
      }
    }
    
    return width;
  }
  
  /** Draws text with its top-left at x, y; a null text draws the number given to setNumber. */
  static final void drawText(Graphics g, String text, int x, int y)
  {
    if(text == null)
    {
      text = Integer.toString(number);
    }
    
    g.setFont(font);
    g.setColor(0xF4F0D8);
    
    for(int i = 0; i < text.length(); i++)
    {
      final char c = text.charAt(i);
      final int glyph = glyphIndex(c);
      if(glyph >= 0)
      {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        x += glyphWidths[glyph];
      }
    }
  }
  
  static final void setNumber(int n)
  {
    number = n;
  }
  
  /** Turns a ×1000 fixed-point value into pixels. */
  static final int fromFixed(int value)
  {
    return value / 1000;
  }
  
  //
  // Local high scores
  //
  
  /** Enters total with the player's name into the table; returns its rank from 1, or 0. */
  static final int submitScore(int total)
  {
    int rank = 0;
    while(rank < tableSize && tableScores[rank] >= total)
    {
      rank++;
    }
    
    if(rank >= TABLE_SIZE)
    {
      return 0;
    }
    
    if(tableSize < TABLE_SIZE)
    {
      tableSize++;
    }
    
    for(int i = tableSize - 1; i > rank; i--)
    {
      tableNames[i] = tableNames[i - 1];
      tableScores[i] = tableScores[i - 1];
    }
    
    tableNames[rank] = playerName;
    tableScores[rank] = total;
    
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bytes);
      dos.writeInt(tableSize);
      for(int i = 0; i < tableSize; i++)
      {
        dos.writeUTF(tableNames[i]);
        dos.writeInt(tableScores[i]);
      }
      writeRecord("scores", bytes.toByteArray());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    
    return rank + 1;
  }
  
  static final void rewindRecords()
  {
    recordIndex = 0;
  }
  
  /** Sets recordName and recordText to the next row of the table; -1 after the last. */
  static final int nextRecord()
  {
    if(recordIndex >= tableSize)
    {
      return -1;
    }
    
    recordName = tableNames[recordIndex];
    recordText = Integer.toString(tableScores[recordIndex]);
    
    return recordIndex++;
  }
  
  //
  // Online scores
  //
  
  /** The body of an HTTP GET of url, or null on any failure or a status other than OK. */
  static final String fetchUrl(String url)
  {
    try
    {
      HttpConnection connection = (HttpConnection)Connector.open(url);
      try
      {
        if(connection.getResponseCode() != HttpConnection.HTTP_OK)
        {
          return null;
        }
        
        DataInputStream in = connection.openDataInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for(int b = in.read(); b != -1; b = in.read())
        {
          body.write(b);
        }
        in.close();
        
        return new String(body.toByteArray(), "UTF-8");
      }
      finally
      {
        connection.close();
      }
    }
    catch(Exception ex)
    {
      return null;
    }
  }
  
  /** Sends the best local score to the server; true when it was taken or there is none. */
  static final boolean startupCheck()
  {
    if(tableSize == 0)
    {
      return true;
    }
    
    try
    {
      return fetchUrl(instance.getAppProperty("EWGAMEURL") + "/savescore.php?name=" +
          urlEncode(tableNames[0]) + "&score=" + tableScores[0]) != null;
    }
    catch(IOException ex)
    {
      return false;
    }
  }
  
  static final String urlEncode(String text) throws IOException
  {
    final byte[] bytes = text.getBytes("UTF-8");
    StringBuffer encoded = new StringBuffer();
    
    for(int i = 0; i < bytes.length; i++)
    {
      final int b = bytes[i] & 0xFF;
      if((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9'))
      {
        encoded.append((char)b);
      }
      else
      {
        encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4))
          .append("0123456789ABCDEF".charAt(b & 15));
      }
    }
    
    return encoded.toString();
  }
}
