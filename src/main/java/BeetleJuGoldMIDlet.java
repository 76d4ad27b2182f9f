import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameScreen on the first start, shows it and runs its frame loop.
 */
public class BeetleJuGoldMIDlet extends MIDlet
{
  public static BeetleJuGoldMIDlet app = null;
  public static GameScreen canvas = null;

  public BeetleJuGoldMIDlet()
  {
    app = this;
  }

  protected void startApp()
  {
    if(canvas == null)
    {
      canvas = new GameScreen(null, this);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
    else
      Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
    ViewHost.stopSounds();
  }

  protected void destroyApp(boolean unconditional)
  {
    BaseCanvas.stop();
    ViewHost.stopSounds();
  }
}
