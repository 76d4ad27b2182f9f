/*
 * Plays and navigates with pointer events only, sent through GameDriver. row gives the point at x
 * 88, the middle of the 176-pixel screen, 10 pixels into menu row i. The second test feeds single
 * presses to handleTouch and reads back the logical key it sets.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Touch only: menu rows, the title, the soft-key corners, steering and FIRE in a level. */
public class TouchTest
{
  static int[] row(int i) throws Exception
  {
    return new int[] { 88, GameDriver.getInt("Menu", "originY") + i * GameDriver.getInt("Menu", "rowHeight") + 10 };
  }

  static void tapRow(int i) throws Exception
  {
    GameDriver.tap(row(i)[0], row(i)[1]);
  }

  /** A press and release between two frames. */
  static void quickTap(int x, int y) throws Exception
  {
    GameDriver.pointer("pointerPressed", x, y);
    GameDriver.pointer("pointerReleased", x, y);
    Thread.sleep(300);
  }

  /** Holds the pointer until the player's cell is {col, row}. */
  static void steer(int x, int y, int col, int row) throws Exception
  {
    GameDriver.pointer("pointerPressed", x, y);
    // Polls every 10 ms for up to 3 seconds. After the release it waits for the player to settle
    // and asserts the cell, so overshooting the target cell fails the test.
    for(int i = 0; i < 300 && !java.util.Arrays.equals(new int[] { col, row }, GameDriver.cell()); i++)
      Thread.sleep(10);
    GameDriver.pointer("pointerReleased", x, y);
    GameDriver.waitSettled();
    assertArrayEquals(new int[] { col, row }, GameDriver.cell());
  }

  @Test
  public void gameIsPlayedByTouchFromTheTitle() throws Exception
  {
    GameDriver.start("");
    GameDriver.waitMenu(1);
    tapRow(1);
    GameDriver.waitMenu(2);
    tapRow(0);
    assertTrue(GameDriver.waitScreen(3, 5000));
    GameDriver.tap(88, 120);
    GameDriver.waitMenu(4);
    assertEquals(4, GameDriver.screen());
    tapRow(0);
    GameDriver.waitMenu(13);
    tapRow(0);
    assertTrue(GameDriver.waitScreen(10, 15000));
    // Holding right of centre moves right to column 10, below centre moves down, above centre
    // moves up, and left of centre moves left to column 9.
    steer(160, 100, 10, 1);
    steer(88, 150, 10, 2);
    steer(88, 40, 10, 1);
    steer(16, 100, 9, 1);
    // The bottom-left corner at (10, 212) opens the pause menu, where the ammo is still 4.
    GameDriver.tap(10, 212);
    GameDriver.waitMenu(8);
    assertEquals(4, GameDriver.getInt("Game", "ammo"));
    tapRow(0);
    assertTrue(GameDriver.waitScreen(10, 3000));
    // A tap on the left edge just above panelY counts as FIRE in a level and uses up ammo.
    GameDriver.tap(10, GameDriver.getInt("GameScreen", "panelY") - 10);
    assertTrue(GameDriver.getInt("Game", "ammo") < 4);
    GameDriver.screenshot("target/touch-bomb.png");
  }

  @Test
  public void tapsConfirmTheirRowAndTouchesMapToSectors() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    // A quick tap above the rows leaves the game on the main menu, screen 4.
    quickTap(88, 30);
    assertEquals(4, GameDriver.screen());
    quickTap(row(1)[0], row(1)[1]);
    GameDriver.waitMenu(6);
    GameDriver.key(GameDriver.SOFT_RIGHT);
    GameDriver.waitMenu(4);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(13);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(10, 15000));
    GameDriver.key(GameDriver.SOFT_LEFT);
    GameDriver.waitMenu(8);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(7, 3000));
    // {x, y, logical key}: 3 left, 4 right, 5 FIRE, -1 none; the help screen reads none of them.
    int[][] touches = { { 20, 130, 3 }, { 170, 130, 4 }, { 100, 200, -1 }, { 10, 190, 5 }, { 10, 212, -1 }, { 60, 190, -1 } };
    for(int i = 0; i < touches.length; i++)
    {
      GameDriver.pointer("pointerPressed", touches[i][0], touches[i][1]);
      // handleTouch turns the held pointer into a logical key, which getPressedKey reads back.
      // Keys and pointer are then cleared before the next touch.
      GameDriver.call("GameScreen", "handleTouch");
      assertEquals("touch " + i, touches[i][2], ((Integer)GameDriver.call("BaseCanvas", "getPressedKey")).intValue());
      GameDriver.call("BaseCanvas", "clearKeys");
      GameDriver.call("BaseCanvas", "clearPointer");
    }
  }
}
