/*
 * Checks which sound plays by reading channels[0] of ViewHost, -1 for none, as the menus, a level,
 * the pause menu and the sound option change it. notify calls the public showNotify or hideNotify
 * on the canvas, the calls the platform makes when a Canvas is shown or hidden. It then waits 300
 * ms for the sound state to follow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sound 1 on the menus, 2 in a level, none on the pause menu, while hidden or while off. */
public class SoundTest
{
  static int playing() throws Exception
  {
    return ((int[])GameDriver.get("ViewHost", "channels"))[0];
  }

  static void notify(String event) throws Exception
  {
    GameDriver.type("GameScreen").getMethod(event).invoke(GameDriver.canvas());
    Thread.sleep(300);
  }

  static void newGame() throws Exception
  {
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(13);
    // Even with sound on, the play menu is silent until the level begins.
    assertEquals(-1, playing());
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(10, 15000));
  }

  @Test
  public void soundFollowsTheOptionThroughMenusAndLevel() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    assertEquals(-1, playing());
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(6);
    GameDriver.screenshot("target/sound-off.png");
    assertEquals(Boolean.FALSE, GameDriver.get("GameScreen", "soundOn"));
    GameDriver.key(GameDriver.FIRE);
    assertEquals(1, playing());
    GameDriver.key(GameDriver.SOFT_RIGHT);
    GameDriver.waitMenu(4);
    newGame();
    assertEquals(2, playing());
    GameDriver.key(GameDriver.SOFT_LEFT);
    GameDriver.waitMenu(8);
    assertEquals(-1, playing());
    GameDriver.key(GameDriver.UP);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(4);
    assertEquals(1, playing());
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(6);
    GameDriver.key(GameDriver.FIRE);
    assertEquals(-1, playing());
    GameDriver.key(GameDriver.SOFT_RIGHT);
    GameDriver.waitMenu(4);
    // Showing the canvas again while sound is off must not restart any sound.
    notify("showNotify");
    assertEquals(-1, playing());
  }

  @Test
  public void hidingStopsTheSoundAndShowingRestoresOnlyAMenuOne() throws Exception
  {
    GameDriver.start("");
    GameDriver.waitMenu(1);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    // On a first start comes the language menu (1) and then the sound question (2). DOWN picks the
    // question's second row, after which the title plays sound 1.
    GameDriver.waitMenu(2);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(3, 5000));
    assertEquals(1, playing());
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(4);
    notify("hideNotify");
    assertEquals(-1, playing());
    notify("showNotify");
    assertEquals(1, playing());
    GameDriver.waitMenu(4);
    newGame();
    assertEquals(2, playing());
    notify("hideNotify");
    assertEquals(-1, playing());
    notify("showNotify");
    // Shown again after being hidden in a level, the game stands on the pause menu, which plays
    // nothing.
    assertEquals(8, GameDriver.screen());
    assertEquals(-1, playing());
  }
}
