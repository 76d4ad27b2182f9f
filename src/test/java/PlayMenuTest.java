import static org.junit.Assert.*;

import org.junit.Test;

/** Play: New game, the question before the saved level is lost, Continue, also after a restart. */
public class PlayMenuTest extends GameDriver
{
  static int items() throws Exception
  {
    return ((int[])get("Menu", "optionIds")).length;
  }

  /** Level 1 cleared and gone on from: the record holds level 2 (index 1). */
  static void clearLevelOne() throws Exception
  {
    assertTrue(waitScreen(10, 20000));
    assertEquals(0, getInt("Game", "level"));
    walk("RRRRRRRRRDDDDWLLLLLLLLLRRRRRRR");
    Thread.sleep(3500);
    key(SOFT_LEFT);
    assertTrue(waitScreen(10, 20000));
  }

  static void toPlayMenu() throws Exception
  {
    key(SOFT_LEFT);
    waitMenu(8);
    keys(UP, FIRE); // Main menu
    waitMenu(4);
    key(FIRE);
    waitMenu(13);
  }

  @Test
  public void newGameAndContinueAlsoAfterARestart() throws Exception
  {
    start("");
    toMainMenu();
    key(FIRE);
    waitMenu(13);
    assertEquals(1, items()); // nothing saved: New game only
    key(FIRE);
    clearLevelOne();
    int time = getInt("GameScreen", "cumulativeTime");
    toPlayMenu();
    assertEquals(2, items());
    key(FIRE);
    waitMenu(16); // New game asks first
    key(FIRE); // No
    waitMenu(13);
    assertEquals(1, getInt("GameScreen", "savedLevel"));
    key(SOFT_RIGHT);
    waitMenu(4);
    keys(UP, FIRE);
    waitMenu(15);
    key(DOWN);
    press(FIRE); // Exit
    stop();
    restart("");
    soundToMainMenu();
    keys(DOWN, FIRE);
    waitMenu(6);
    keys(DOWN, FIRE);
    waitMenu(1);
    keys(DOWN, DOWN, FIRE); // a language chosen after the restart keeps the saved game
    waitMenu(6);
    key(SOFT_RIGHT);
    waitMenu(4);
    key(FIRE);
    waitMenu(13);
    keys(DOWN, FIRE); // Continue
    assertTrue(waitScreen(10, 20000));
    screenshot("target/continued.png");
    assertEquals(1, getInt("Game", "level"));
    assertEquals(220, getInt("Game", "score"));
    assertEquals(2, getInt("GameScreen", "cumulativeScore"));
    assertEquals(time, getInt("GameScreen", "cumulativeTime"));
    toPlayMenu();
    key(FIRE);
    waitMenu(16);
    keys(DOWN, FIRE); // Yes: level 1 again, saved
    clearLevelOne();
    assertEquals(2, getInt("GameScreen", "cumulativeScore")); // a new game's totals
    stop();
  }
}
