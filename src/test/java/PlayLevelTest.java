/*
 * Plays level 1 from a fresh start through GameDriver: New game, two screen waits into the level,
 * then three scripted walks. The walks are checked by the hand-in count, the collected count, the
 * cleared flag and a score of 220.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 played from the main menu with keys only: walk, fall, push the rock, pick up, hand in. */
public class PlayLevelTest
{
  @Test
  public void levelOneIsPlayedToItsClearing() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(13);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(18, 10000));
    assertTrue(GameDriver.waitScreen(10, 10000));
    GameDriver.walk("RRRRRRRRRDDDDW");
    assertEquals(1, GameDriver.getInt("Game", "handedIn"));
    GameDriver.walk("LLLLLLLLL");
    assertEquals(2, GameDriver.getInt("Game", "collected"));
    GameDriver.walk("RRRRRRR");
    Thread.sleep(500);
    assertEquals(Boolean.TRUE, GameDriver.call("Game", "isLevelCleared"));
    assertEquals(220, GameDriver.getInt("Game", "score"));
    // Waits out the clearing before SOFT_LEFT moves on to screen 19.
    Thread.sleep(3500);
    GameDriver.key(GameDriver.SOFT_LEFT);
    assertTrue(GameDriver.waitScreen(19, 3000));
  }
}
