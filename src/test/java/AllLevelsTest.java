import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The ten levels played in a row from New game, each to its clearing, through the results panel
 * and the next level's loading and intro, to the final screen.
 */
public class AllLevelsTest
{
  /** Each level's route from its start (tools/levels.txt); W waits a second. */
  static final String[] ROUTES = {
    "RRRRRRRRRDDDDWLLLLLLLLLRRRRRRRW",
    "RRRRRRRRRDDDLLLLLLLUWDLLW",
    "RRRRRRRRRDDLLLWLLLWLLLW",
    "RRRFLLWWWWRRRRUUUURLLLLLW",
    "RRRRDFULLWWWWRRDDDDLLLW",
    "LLLLLDDLRUUW",
    "RRRRRRRRRDDLLLLLLLLW",
    "RRRWRRRRWRRDDLLLLLLWLLW",
    "RRRRDFULLWWWWRRRRRDFURRWWWWLLDDDDLLLUDLLLW",
    "RRRRRRRRRDDLLLDDRRRLLLUULLLWLLLW",
  };

  @Test
  public void everyLevelIsClearedInTurn() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(13);
    GameDriver.key(GameDriver.FIRE);
    for(int level = 0; level < 10; level++)
    {
      assertTrue("level " + (level + 1), GameDriver.waitScreen(10, 20000));
      assertEquals(level, GameDriver.getInt("Game", "level"));
      GameDriver.walk(ROUTES[level]);
      assertEquals("level " + (level + 1), Boolean.TRUE, GameDriver.call("Game", "isLevelCleared"));
      Thread.sleep(3200);
      GameDriver.key(GameDriver.SOFT_LEFT);
    }
    assertTrue(GameDriver.waitScreen(21, 5000));
  }
}
