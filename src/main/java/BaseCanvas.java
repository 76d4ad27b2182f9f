import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas of the game: a frame loop that calls paintScreen into a back buffer and
 * puts that buffer on the display, the key map, the pointer state, the resource packs and the
 * byte helpers of the save record. All state is static, as there is one canvas.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
  public static BaseCanvas canvas = null;
  public static MIDlet     midlet = null;
  /** Graphics of the back buffer that paintScreen draws into. */
  public static Graphics   buffer = null;
  private static Image     bufferImage = null;
  /** The current screen id; -1 ends the MIDlet after the frame (screen 5, Exit). */
  public static int        screen = 0;
  /** The last screen id other than -1, which updateFrame restores. */
  private static int       lastScreen = 0;

  private static int       screenWidth = 176;
  private static int       screenHeight = 220;
  private static int       frameTime = 66;
  private static int       repeatDelay = 0;
  private static boolean   running = false;

  // Key map: raw (normalised) key codes and the logical keys they stand for.
  private static int[]     keyCodes = new int[32];
  private static int[]     keyValues = new int[32];
  private static int       keyCount = 0;
  /** Logical keys that read as pressed, one bit a key. */
  private static int       keyState = 0;
  /** Logical keys physically held down; clearKeys leaves these alone. */
  private static int       keyDown = 0;
  private static long      keyDownTime = 0;

  public static int        pointerX = -1;
  public static int        pointerY = -1;
  public static boolean    pointerUp = false;
  public static boolean    pointerMoving = false;

  // Packs: a 16-bit entry count, count + 1 32-bit offsets from the end of that table, then the
  // entries. With resource mode on, each pack read is kept in memory.
  private static boolean   resourceMode = false;
  private static Hashtable packCache = new Hashtable();
  private static byte[]    pack = null;

  public BaseCanvas(Object nullview, Object p_midlet)
  {
    setFullScreenMode(true);
    canvas = this;
    midlet = (MIDlet)p_midlet;
    bufferImage = Image.createImage(screenWidth, screenHeight);
    buffer = bufferImage.getGraphics();
  }

  public void initialize()
  {
    running = true;
  }

  public abstract void paintScreen();

  public void run()
  {
    initialize();
    while(running)
    {
      long start = System.currentTimeMillis();
      if(screen != -1)
        lastScreen = screen;
      paintScreen();
      if(screen == -1)
      {
        running = false;
        ViewHost.stopSounds();
        midlet.notifyDestroyed();
        return;
      }
      repaint();
      serviceRepaints();
      long rest = frameTime - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(rest > 1 ? rest : 1);
      }
      catch(InterruptedException ex)
      {
      }
    }
  }

  /** Ends the frame loop; the MIDlet calls it from destroyApp. */
  public static void stop()
  {
    running = false;
  }

  protected void paint(Graphics g)
  {
    g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public void hideNotify()
  {
    onHide();
  }

  public void showNotify()
  {
    updateFrame();
  }

  public void onHide()
  {
    ViewHost.stopSounds();
  }

  /** Restores the screen after the canvas got back, when a prompt had set it to -1. */
  public void updateFrame()
  {
    if(screen == -1)
      screen = lastScreen;
  }

  public static void setFrameRate(int fps)
  {
    frameTime = 1000 / fps;
  }

  /** A held key reads as pressed again through keyRepeated once it is held this long. */
  public static void setRepeatDelay(int ms)
  {
    repeatDelay = ms;
  }

  public static void setScreenWidth(int w)
  {
    screenWidth = w;
  }

  public static void setScreenHeight(int h)
  {
    screenHeight = h;
  }

  /** 1 on a MicroEmulator host, 0 on any other platform. */
  public static int getPlatform()
  {
    String platform = System.getProperty("microedition.platform");
    return platform != null && platform.startsWith("MicroEmulator") ? 1 : 0;
  }

  /* ===== keys ===== */

  public static void initKeyMap()
  {
    keyCount = 0;
    keyState = 0;
    keyDown = 0;
  }

  /** Maps a key code to logical key 1..31; with p_replace false an existing mapping is kept. */
  public static void mapKey(boolean p_replace, int p_keyCode, int p_logicalKey)
  {
    int i = findKey(p_keyCode);
    if(i < 0)
    {
      i = keyCount++;
      keyCodes[i] = p_keyCode;
    }
    else if(!p_replace)
      return;
    keyValues[i] = p_logicalKey;
  }

  private static int findKey(int p_keyCode)
  {
    for(int i = 0; i < keyCount; i++)
      if(keyCodes[i] == p_keyCode)
        return i;
    return -1;
  }

  private static int keyBit(int p_keyCode)
  {
    int i = findKey(p_keyCode);
    return i < 0 ? 0 : 1 << keyValues[i];
  }

  public void keyPressed(int keyCode)
  {
    int bit = keyBit(keyCode);
    keyDown |= bit;
    keyState |= bit;
    keyDownTime = System.currentTimeMillis();
  }

  public void keyRepeated(int keyCode)
  {
    if(System.currentTimeMillis() - keyDownTime >= repeatDelay)
      keyState |= keyBit(keyCode);
  }

  /** A release without a press (one sent for a touch) reads as a press until clearKeys. */
  public void keyReleased(int keyCode)
  {
    int bit = keyBit(keyCode);
    if((keyDown & bit) != 0)
      keyState &= ~bit;
    else
      keyState |= bit;
    keyDown &= ~bit;
  }

  public static boolean isKeyPressed(int p_key)
  {
    return (keyState & (1 << p_key)) != 0;
  }

  public static boolean anyKeyPressed()
  {
    return keyState != 0;
  }

  /** The lowest logical key pressed, or -1. */
  public static int getPressedKey()
  {
    for(int k = 0; k < 32; k++)
      if(isKeyPressed(k))
        return k;
    return -1;
  }

  public static boolean isUpPressed()
  {
    return isKeyPressed(1);
  }

  public static boolean isDownPressed()
  {
    return isKeyPressed(2);
  }

  public static boolean isLeftPressed()
  {
    return isKeyPressed(3);
  }

  public static boolean isRightPressed()
  {
    return isKeyPressed(4);
  }

  public static boolean isFirePressed()
  {
    return isKeyPressed(5);
  }

  public static boolean isSelectPressed()
  {
    return isKeyPressed(5);
  }

  public static void clearKeys()
  {
    keyState = 0;
  }

  /* ===== pointer ===== */

  protected void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    pointerUp = false;
    pointerMoving = false;
  }

  protected void pointerDragged(int x, int y)
  {
    if(pointerX < 0)
      return;
    pointerX = x;
    pointerY = y;
    pointerMoving = true;
  }

  /** A drag or release whose press was already handled (cleared) is ignored. */
  protected void pointerReleased(int x, int y)
  {
    if(pointerX < 0)
      return;
    pointerX = x;
    pointerY = y;
    pointerUp = true;
  }

  private static boolean isPointerIn(int x, int y, int w, int h)
  {
    return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
  }

  /** True while the pointer is down inside the rectangle. */
  public static boolean isPressedIn(int x, int y, int w, int h)
  {
    return !pointerUp && isPointerIn(x, y, w, h);
  }

  /** True once the pointer was lifted inside the rectangle, until clearPointer. */
  public static boolean isReleasedIn(int x, int y, int w, int h)
  {
    return pointerUp && isPointerIn(x, y, w, h);
  }

  public static boolean anyPointerPressed()
  {
    return pointerX >= 0 && pointerY >= 0;
  }

  public static void clearPointer()
  {
    pointerX = -1;
    pointerY = -1;
    pointerUp = false;
    pointerMoving = false;
  }

  /* ===== packs ===== */

  public static void setResourceMode(boolean p_cache)
  {
    resourceMode = p_cache;
    if(!p_cache)
      packCache.clear();
  }

  /** Reads a whole pack; in resource mode it is kept for later openPackage calls. */
  public static byte[] loadPack(String p_name)
  {
    byte[] data = (byte[])packCache.get(p_name);
    if(data != null)
      return data;
    try
    {
      InputStream in = p_name.getClass().getResourceAsStream(p_name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for(int n = in.read(chunk); n > 0; n = in.read(chunk))
        out.write(chunk, 0, n);
      in.close();
      data = out.toByteArray();
    }
    catch(Exception ex)
    {
      throw new RuntimeException("pack " + p_name + ": " + ex);
    }
    if(resourceMode)
      packCache.put(p_name, data);
    return data;
  }

  public static void openPackage(String p_name)
  {
    pack = loadPack(p_name);
  }

  public static byte[] readPackageEntry(int p_index)
  {
    int table = 2 + 4 * ((((pack[0] & 0xff) << 8) | (pack[1] & 0xff)) + 1);
    int start = readInt(pack, 2 + 4 * p_index);
    byte[] entry = new byte[readInt(pack, 6 + 4 * p_index) - start];
    System.arraycopy(pack, table + start, entry, 0, entry.length);
    return entry;
  }

  public static void closePackage()
  {
    pack = null;
  }

  /* ===== save record bytes (big-endian) ===== */

  public static void writeByte(byte[] p_buffer, int p_offset, byte p_value)
  {
    p_buffer[p_offset] = p_value;
  }

  public static byte readByte(byte[] p_buffer, int p_offset)
  {
    return p_buffer[p_offset];
  }

  public static void writeInt(byte[] p_buffer, int p_offset, int p_value)
  {
    for(int i = 0; i < 4; i++)
      p_buffer[p_offset + i] = (byte)(p_value >> (24 - 8 * i));
  }

  public static int readInt(byte[] p_buffer, int p_offset)
  {
    int value = 0;
    for(int i = 0; i < 4; i++)
      value = (value << 8) | (p_buffer[p_offset + i] & 0xff);
    return value;
  }
}
