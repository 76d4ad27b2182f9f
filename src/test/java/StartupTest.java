import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start-up job: splash, loading, the language menu on a first start, the sound question, the
 * title and the main menu; a second start remembers the language.
 */
public class StartupTest
{
  @Test
  public void firstStartReachesTheMainMenuAndTheNextStartKeepsTheLanguage() throws Exception
  {
    GameDriver.start("");
    assertTrue(GameDriver.waitScreen(0, 2000));
    assertTrue(GameDriver.waitScreen(9, 5000));
    GameDriver.waitMenu(1);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(2);
    assertEquals("Jouer", ((String[])GameDriver.get("Renderer", "texts"))[15]);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(3, 5000));
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(4);
    // Exit, Yes: the MIDlet ends; then it is started again.
    GameDriver.key(GameDriver.UP);
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(15);
    GameDriver.key(GameDriver.DOWN);
    GameDriver.key(GameDriver.FIRE);
    Thread.sleep(500);
    GameDriver.restart("");
    assertTrue(GameDriver.waitScreen(9, 5000));
    GameDriver.waitMenu(2);
    assertEquals(2, GameDriver.getInt("GameScreen", "languageIndex"));
    assertEquals("Jouer", ((String[])GameDriver.get("Renderer", "texts"))[15]);
  }
}
