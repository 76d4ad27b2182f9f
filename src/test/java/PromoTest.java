/*
 * Runs both placements that PromoScreen reads from Promo-Placement. With none given it takes 1,
 * and the main menu has four rows with the page as the third. With 2 the menu has three rows, Exit
 * opens the page, and leaving the page ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The "more games" page: a main menu entry by default, or shown on Exit, which then ends the game. */
public class PromoTest
{
  @Test
  public void mainMenuEntryOpensThePageAndItsSoftKeyReturns() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    assertEquals(4, GameDriver.getInt("Menu", "itemCount"));
    assertEquals(-444, ((int[])GameDriver.get("Menu", "optionIds"))[2]);
    GameDriver.screenshot("target/promo-menu.png");
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(22, 3000));
    GameDriver.screenshot("target/promo-page.png");
    GameDriver.key(GameDriver.SOFT_LEFT);
    GameDriver.waitMenu(4);
    assertEquals(4, GameDriver.getInt("Menu", "itemCount"));
  }

  @Test
  public void onExitThePageIsShownAndLeavingItEndsTheGame() throws Exception
  {
    GameDriver.start("Promo-Placement: 2\n");
    GameDriver.toMainMenu();
    assertEquals(3, GameDriver.getInt("Menu", "itemCount"));
    GameDriver.key(GameDriver.UP);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(22, 3000));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    // Polls every 50 ms, for up to 3 seconds, until the canvas is gone.
    for(int i = 0; i < 60 && GameDriver.canvas() != null; i++)
      Thread.sleep(50);
    assertNull("the MIDlet has ended", GameDriver.canvas());
  }
}
