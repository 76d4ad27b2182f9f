/*
 * Connects the ScreenHandler calls to the game's own services: text is drawn through Renderer in
 * font 3 within a 176-pixel width, keys and pointer state are read from BaseCanvas, and menu and
 * show or hide events are passed on to GameScreen.
 */
import javax.microedition.lcdui.Graphics;

// Screen handler that mirrors pointer areas horizontally
public class GameScreenHandler implements ScreenHandler
{
  public static GameScreenHandler instance = new GameScreenHandler();

  public void drawText(Graphics p_graphics, String p_text, int p_x, int p_y, int p_anchor)
  {
    Renderer.setFont(3);
    Renderer.drawText(p_text, p_graphics, 176, p_x, p_y, p_anchor);
  }

  public boolean isPrimaryKeyPressed()
  {
    return BaseCanvas.isKeyPressed(19);
  }

  public boolean isSecondaryKeyPressed()
  {
    return BaseCanvas.isKeyPressed(18);
  }

  public boolean isPointerInRect(int p_x, int p_y, int p_w, int p_h)
  {
    // The rectangle is mirrored across the 176-pixel width before BaseCanvas tests it, so x 10
    // with width 20 is tested at x 146; isPointerTapped mirrors the same way.
    return BaseCanvas.isPressedIn(176 - p_x - p_w, p_y, p_w, p_h);
  }

  public boolean isPointerTapped(int p_x, int p_y, int p_w, int p_h)
  {
    return BaseCanvas.isReleasedIn(176 - p_x - p_w, p_y, p_w, p_h);
  }

  public void clearKeys()
  {
    BaseCanvas.clearKeys();
  }

  public void clearPointer()
  {
    BaseCanvas.clearPointer();
  }

  public void showMenu()
  {
    // Placement 2 opens screen 5 instead of the usual screen 4.
    if(PromoScreen.getPlacement() == 2)
      GameScreen.setScreen(5);
    else
      GameScreen.setScreen(4);
  }

  public void onHide()
  {
    if(GameScreen.canvas != null)
      GameScreen.canvas.hideNotify();
  }

  public void onShow()
  {
    if(GameScreen.canvas != null)
      GameScreen.canvas.showNotify();
  }
}
