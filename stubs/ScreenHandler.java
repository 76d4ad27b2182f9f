import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the promotion SDK's handler interface (the SDK is an outside ad service that
 * cannot be had): what the game hands the promotion screen for drawing text, keys, pointer and
 * leaving it. GameScreenHandler is the game's handler.
 */
public interface ScreenHandler
{
  void drawText(Graphics p_graphics, String p_text, int p_x, int p_y, int p_anchor);

  boolean isPrimaryKeyPressed();

  boolean isSecondaryKeyPressed();

  boolean isPointerTapped(int p_x, int p_y, int p_w, int p_h);

  void clearKeys();

  void clearPointer();

  void showMenu();
}
