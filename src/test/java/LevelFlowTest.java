/*
 * Drives the screens before, between and after levels by sending keys through GameDriver and
 * waiting on screen ids: 10 the level, 8 the pause menu, 4 the main menu, 13 the menu Play opens.
 * newGame empties the record and enters the first level. continueAt writes a save for a chosen
 * level index and enters it through Continue. Each test then checks the order of screen ids and
 * the level, lives, health and cell the game holds afterwards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The screens around a level: results, next level, a lost life, game over, the final screen, pause. */
public class LevelFlowTest
{
  static final int FIRE = GameDriver.FIRE, DOWN = GameDriver.DOWN, UP = GameDriver.UP, SOFT_LEFT = GameDriver.SOFT_LEFT;

  static void play() throws Exception
  {
    GameDriver.key(FIRE);
    GameDriver.waitMenu(13);
  }

  static void newGame() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    play();
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(10, 20000));
  }

  /** Saves level index `level` from the main menu as the game saves, then Play -> Continue. */
  static void continueAt(int level) throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    // The level is a zero-based index, so continueAt(9) is the last of the ten routes.
    // storeSettings(true) writes it before Play is chosen.
    GameDriver.call("Game", "setLevel", level);
    GameDriver.call("GameScreen", "storeSettings", true);
    play();
    GameDriver.key(DOWN);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(10, 20000));
  }

  /** Drops bombs where the player stands until the blasts have taken all health. */
  static void bombUntilLost() throws Exception
  {
    // At most eight bombs are dropped, each followed by 1.5 s for its blast; the loop stops as
    // soon as isLost is true.
    for(int i = 0; i < 8 && !(Boolean)GameDriver.call("Game", "isLost"); i++)
    {
      GameDriver.walk("F");
      Thread.sleep(1500);
    }
  }

  static int level() throws Exception
  {
    return GameDriver.getInt("Game", "level");
  }

  @Test
  public void aClearedLevelLeadsToTheNextAndIsSaved() throws Exception
  {
    newGame();
    GameDriver.walk(AllLevelsTest.ROUTES[0]);
    Thread.sleep(3200);
    GameDriver.key(SOFT_LEFT);
    // After the clearing, the screens run 19, 9, 18 and back to 10, with the level index moved
    // from 0 to 1.
    assertTrue(GameDriver.waitScreen(19, 3000));
    assertTrue(GameDriver.waitScreen(9, 3000));
    assertTrue(GameDriver.waitScreen(18, 5000));
    assertTrue(GameDriver.waitScreen(10, 10000));
    assertEquals(1, level());
    // The record as a later start reads it: Continue goes on at level 2 with level 1's totals.
    GameDriver.restart("");
    // restart keeps the record store, so the stored language skips the first question and the
    // start begins at the sound question (2).
    GameDriver.waitMenu(2);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(3, 5000));
    GameDriver.key(FIRE);
    GameDriver.waitMenu(4);
    play();
    GameDriver.key(DOWN);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(10, 20000));
    assertEquals(1, level());
    assertEquals(220, GameDriver.getInt("Game", "score"));
    assertEquals(2, GameDriver.getInt("GameScreen", "cumulativeScore"));
    assertTrue(GameDriver.getInt("GameScreen", "cumulativeTime") > 0);
  }

  @Test
  public void losingAllHealthCostsALifeAndReplaysTheLevel() throws Exception
  {
    newGame();
    bombUntilLost();
    // Checked at once: the level screen is still shown when isLost turns true, and 19 and 18
    // follow after it.
    assertEquals(10, GameDriver.screen());
    assertTrue(GameDriver.waitScreen(19, 5000));
    assertTrue(GameDriver.waitScreen(18, 3000));
    assertTrue(GameDriver.waitScreen(10, 10000));
    assertEquals(0, level());
    // One loss leaves 7 lives, while health is back to 3 and the cell back to (1,1).
    assertEquals(7, GameDriver.getInt("Game", "lives"));
    assertEquals(3, GameDriver.getInt("Game", "health"));
    assertArrayEquals(new int[] { 1, 1 }, GameDriver.cell());
  }

  @Test
  public void withNoLivesLeftTheGameIsOver() throws Exception
  {
    continueAt(5);
    // A save written this way holds 0 lives, so the next loss leads to screen 20.
    assertEquals(0, GameDriver.getInt("Game", "lives"));
    bombUntilLost();
    assertTrue(GameDriver.waitScreen(20, 8000));
    Object view = GameDriver.get("GameScreen", "gameOverView");
    // Waits up to 5 s (100 × 50 ms) for the game-over view's isDone before soft left is pressed.
    for(int i = 0; i < 100 && !(Boolean)view.getClass().getMethod("isDone").invoke(view); i++)
      Thread.sleep(50);
    GameDriver.key(SOFT_LEFT);
    GameDriver.waitMenu(4);
    // The game is over: Help from the options goes back to the options, not to a pause menu.
    GameDriver.key(DOWN);
    GameDriver.key(FIRE);
    GameDriver.waitMenu(6);
    GameDriver.key(UP);
    GameDriver.key(UP);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(7, 3000));
    GameDriver.key(GameDriver.SOFT_RIGHT);
    assertTrue(GameDriver.waitScreen(6, 3000));
  }

  @Test
  public void theLastLevelEndsOnTheFinalScreen() throws Exception
  {
    continueAt(9);
    GameDriver.walk(AllLevelsTest.ROUTES[9]);
    Thread.sleep(3200);
    GameDriver.key(SOFT_LEFT);
    assertTrue(GameDriver.waitScreen(21, 5000));
    // The totals' five lines fit in the panel above the soft keys.
    assertTrue(GameDriver.getInt("GameScreen", "panelH") * 7 / 8 >= 5 * ((Number)GameDriver.call("Renderer", "getGlyphHeight", 3)).intValue());
    GameDriver.key(SOFT_LEFT);
    assertTrue(GameDriver.waitScreen(4, 3000));
  }

  @Test
  public void thePauseMenuResumesRestartsHelpsAndLeaves() throws Exception
  {
    newGame();
    GameDriver.walk("RR");
    GameDriver.key(SOFT_LEFT);
    GameDriver.waitMenu(8);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(10, 3000));
    // Resuming keeps the position: two steps right from (1,1) leave the target cell at (3,1).
    assertArrayEquals(new int[] { 3, 1 }, GameDriver.cell());
    // The 17 s limit leaves 2 s beyond the 15 s idle time for the pause menu to appear.
    assertTrue("15 s without a key", GameDriver.waitScreen(8, 17000));
    GameDriver.waitMenu(8);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(10, 3000));
    // Hiding and reshowing the canvas also brings up the pause menu.
    GameDriver.canvasCall("hideNotify");
    GameDriver.canvasCall("showNotify");
    GameDriver.waitMenu(8);
    GameDriver.key(DOWN);
    GameDriver.key(FIRE);
    assertTrue(GameDriver.waitScreen(18, 3000));
    assertTrue(GameDriver.waitScreen(10, 10000));
    // A restart from the pause menu leaves 7 lives, the same count as after a lost life, and puts
    // the player back at (1,1).
    assertEquals(7, GameDriver.getInt("Game", "lives"));
    assertArrayEquals(new int[] { 1, 1 }, GameDriver.cell());
    GameDriver.key(SOFT_LEFT);
    GameDriver.waitMenu(8);
    GameDriver.key(UP);
    GameDriver.key(UP);
    GameDriver.key(FIRE);
    // Here soft right on Help returns to the pause menu (8), whereas after a game over it returns
    // to the options (6).
    assertTrue(GameDriver.waitScreen(7, 3000));
    GameDriver.key(GameDriver.SOFT_RIGHT);
    GameDriver.waitMenu(8);
    GameDriver.key(UP);
    GameDriver.key(FIRE);
    GameDriver.waitMenu(4);
    // Leaving for the main menu drops the level's player actor.
    assertNull(GameDriver.get("Game", "player"));
  }
}
