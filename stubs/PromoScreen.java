import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion SDK's "more games" screen (an outside ad service that cannot be had).
 * It is enabled, takes its placement from the MIDlet attribute Promo-Placement (0 after the title,
 * 1 a main menu entry, 2 on Exit; 1 when absent) and shows a plain page through the handler, left
 * with either soft key or a tap.
 */
public class PromoScreen
{
  private static ScreenHandler handler = null;
  private static boolean enabled = false;
  private static int placement = 1;
  private static int width = 176, height = 220;
  private static String language = "EN";
  /** 0 while the page shows, 1 once it was left. */
  private static int state = 1;

  public static void init(Object p_host, ScreenHandler p_handler, int p_width, int p_height, boolean p_enabled)
  {
    handler = p_handler;
    enabled = p_enabled;
    width = p_width;
    height = p_height;
    String value = ((MIDlet)p_host).getAppProperty("Promo-Placement");
    placement = value == null ? 1 : Integer.parseInt(value.trim());
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static int getPlacement()
  {
    return placement;
  }

  public static String getCustomLabel()
  {
    return "More games";
  }

  public static void setLanguage(String p_code)
  {
    language = p_code;
  }

  public static void start()
  {
    state = 0;
    handler.clearKeys();
    handler.clearPointer();
  }

  public static void update()
  {
    if(state != 0)
      return;
    if(handler.isPrimaryKeyPressed() || handler.isSecondaryKeyPressed() || handler.isPointerTapped(0, 0, width, height))
    {
      stop();
      handler.showMenu();
    }
  }

  public static void paint(Graphics g)
  {
    g.setClip(0, 0, width, height);
    g.setColor(0x000040);
    g.fillRect(0, 0, width, height);
    handler.drawText(g, "More games - " + language, width / 2, height / 2, 3);
  }

  public static void stop()
  {
    state = 1;
    if(handler != null)
    {
      handler.clearKeys();
      handler.clearPointer();
    }
  }

  public static int getState()
  {
    return state;
  }
}
