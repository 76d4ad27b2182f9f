import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless host, as a phone would, and drives it with
 * key and pointer events. The game's classes live in the emulator's MIDlet class loader, so their
 * state is read by reflection.
 */
public class GameDriver
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** A first start: the MIDlet as restart starts it, its record store emptied during the splash. */
  public static void start(String attributes) throws Exception
  {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
    restart(attributes);
    try
    {
      javax.microedition.rms.RecordStore.deleteRecordStore("/jewel_star.sav");
    }
    catch(javax.microedition.rms.RecordStoreNotFoundException ex)
    {
    }
  }

  private static void delete(File file)
  {
    File[] children = file.listFiles();
    for(int i = 0; children != null && i < children.length; i++)
      delete(children[i]);
    file.delete();
  }

  /** Starts the MIDlet with these extra application attributes ("Name: value" lines). */
  public static void restart(String attributes) throws Exception
  {
    if(canvas() != null)
      call("BaseCanvas", "stop");
    File jad = File.createTempFile("game", ".jad");
    FileWriter out = new FileWriter(jad);
    out.write("MIDlet-1: Game,,BeetleJuGoldMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n" + attributes);
    out.close();
    Object before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] { "--rms", "file", "BeetleJuGoldMIDlet", "--propertiesjad", jad.getPath() });
    for(int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before || canvas() == null); i++)
      Thread.sleep(50);
  }

  public static Class type(String name) throws Exception
  {
    return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
  }

  public static Object canvas() throws Exception
  {
    return MIDletBridge.getCurrentMIDlet() == null ? null : get("BaseCanvas", "canvas");
  }

  public static Object get(String cls, String field) throws Exception
  {
    Field f = type(cls).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  public static int getInt(String cls, String field) throws Exception
  {
    return ((Number)get(cls, field)).intValue();
  }

  public static void set(String cls, String field, Object value) throws Exception
  {
    Field f = type(cls).getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  public static Object field(Object target, String field) throws Exception
  {
    Field f = target.getClass().getField(field);
    return f.get(target);
  }

  public static Object call(String cls, String method, Object... args) throws Exception
  {
    for(Method m : type(cls).getDeclaredMethods())
      if(m.getName().equals(method) && m.getParameterTypes().length == args.length)
      {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(cls + "." + method);
  }

  static void canvasCall(String method, int... args) throws Exception
  {
    if(canvas() == null)
      return;
    Class[] types = new Class[args.length];
    Object[] values = new Object[args.length];
    for(int i = 0; i < args.length; i++)
    {
      types[i] = int.class;
      values[i] = Integer.valueOf(args[i]);
    }
    Method m = type("GameScreen").getMethod(method, types);
    m.setAccessible(true);
    m.invoke(canvas(), values);
  }

  /** Presses a key for two frames and lets it go. */
  public static void key(int code) throws Exception
  {
    canvasCall("keyPressed", code);
    Thread.sleep(140);
    canvasCall("keyReleased", code);
    Thread.sleep(70);
  }

  /** key for each code in turn. */
  public static void keys(int... codes) throws Exception
  {
    for(int code : codes)
      key(code);
  }

  public static void press(int code) throws Exception
  {
    canvasCall("keyPressed", code);
  }

  public static void release(int code) throws Exception
  {
    canvasCall("keyReleased", code);
  }

  /** A tap: pointer down, held for two frames, up. */
  public static void tap(int x, int y) throws Exception
  {
    pointer("pointerPressed", x, y);
    Thread.sleep(140);
    pointer("pointerReleased", x, y);
    Thread.sleep(140);
  }

  public static void pointer(String event, int x, int y) throws Exception
  {
    Method m = type("BaseCanvas").getDeclaredMethod(event, new Class[] { int.class, int.class });
    m.setAccessible(true);
    m.invoke(canvas(), new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
  }

  /** Writes the back buffer to a PNG file, to look at what the game shows. */
  public static void screenshot(String path) throws Exception
  {
    javax.imageio.ImageIO.write(image(), "png", new File(path));
  }

  /** A copy of the back buffer. */
  public static java.awt.image.BufferedImage image() throws Exception
  {
    Object image = get("BaseCanvas", "bufferImage");
    java.awt.Image awt = ((org.microemu.device.j2se.J2SEMutableImage)image).getImage();
    java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(176, 220, java.awt.image.BufferedImage.TYPE_INT_RGB);
    out.getGraphics().drawImage(awt, 0, 0, null);
    return out;
  }

  public static int screen() throws Exception
  {
    return getInt("BaseCanvas", "screen");
  }

  /** Waits until the game shows screen id, at most ms milliseconds; then whether it does. */
  public static boolean waitScreen(int id, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while(System.currentTimeMillis() < end)
    {
      if(screen() == id && getInt("GameScreen", "screenPhase") == 513)
        return true;
      Thread.sleep(20);
    }
    return false;
  }

  /** The player's target cell, {column, row}. */
  public static int[] cell() throws Exception
  {
    Object player = get("Game", "player");
    int tile = getInt("Game", "tileWidth");
    return new int[] { ((Number)field(player, "destX")).intValue() / tile, ((Number)field(player, "destY")).intValue() / tile };
  }

  private static boolean settled() throws Exception
  {
    Object player = get("Game", "player");
    return field(player, "destX").equals(field(player, "posX")) && field(player, "destY").equals(field(player, "posY"));
  }

  /**
   * Walks n cells with one direction key (L, R, U, D; F drops a bomb, W waits a second): each
   * step holds the key until the player leaves the cell, then waits until the player stands.
   */
  public static void walk(String route) throws Exception
  {
    for(int i = 0; i < route.length(); i++)
    {
      char c = route.charAt(i);
      if(c == 'W')
      {
        Thread.sleep(1000);
        continue;
      }
      int code = "LRUDF".indexOf(c) < 0 ? 0 : new int[] { LEFT, RIGHT, UP, DOWN, FIRE }["LRUDF".indexOf(c)];
      waitSettled();
      int[] from = cell();
      press(code);
      long end = System.currentTimeMillis() + (c == 'F' ? 100 : 2000);
      while(System.currentTimeMillis() < end && java.util.Arrays.equals(from, cell()))
        Thread.sleep(10);
      release(code);
      waitSettled();
    }
  }

  public static void waitSettled() throws Exception
  {
    long end = System.currentTimeMillis() + 3000;
    while(System.currentTimeMillis() < end && !settled())
      Thread.sleep(10);
  }

  /** Waits for a menu screen and for its items' opening animation. */
  public static void waitMenu(int id) throws Exception
  {
    if(!waitScreen(id, 10000))
      throw new AssertionError("no screen " + id + ", screen " + screen());
    Thread.sleep(1500);
  }

  /** From a first start to the main menu: English, sound off, any key on the title. */
  public static void toMainMenu() throws Exception
  {
    waitMenu(1);
    key(DOWN);
    key(FIRE);
    soundToMainMenu();
  }

  /** From the sound question (a start with a stored language) to the main menu: sound off. */
  public static void soundToMainMenu() throws Exception
  {
    waitMenu(2);
    key(FIRE);
    if(!waitScreen(3, 5000))
      throw new AssertionError("no title, screen " + screen());
    key(FIRE);
    waitMenu(4);
  }

  /** Whether the game's MIDlet is the one running. */
  public static boolean running()
  {
    Object midlet = MIDletBridge.getCurrentMIDlet();
    return midlet != null && midlet.getClass().getName().equals("BeetleJuGoldMIDlet");
  }

  /** Ends a running game through its own exit screen (5) and waits until the MIDlet is gone. */
  public static void stop() throws Exception
  {
    if(running())
      set("BaseCanvas", "screen", Integer.valueOf(5));
    for(int i = 0; i < 100 && running(); i++)
      Thread.sleep(50);
  }
}
