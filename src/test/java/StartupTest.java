import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
  @Test
  public void firstStartReachesTheMainMenu() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    assertEquals(4, GameDriver.screen());
  }
}
