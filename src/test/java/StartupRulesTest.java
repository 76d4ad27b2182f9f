/*
 * Starts the game once for all tests in the class. Through reflection and GameDriver, it checks
 * how raw key codes become logical keys and that each language's texts can be drawn in all four
 * fonts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key map and normalizeKey, and the text table and fonts that the start loads. */
public class StartupRulesTest
{
  @BeforeClass
  public static void toMainMenu() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
  }

  static int normalize(int code) throws Exception
  {
    // normalizeKey is private. It is called with -6 and -7 as its two further arguments, and the
    // first assertion shows that -6 passes through unchanged.
    Method m = GameDriver.type("GameScreen").getDeclaredMethod("normalizeKey", new Class[] { int.class, int.class, int.class });
    m.setAccessible(true);
    return ((Integer)m.invoke(GameDriver.canvas(), new Object[] { Integer.valueOf(code), Integer.valueOf(-6), Integer.valueOf(-7) })).intValue();
  }

  static boolean pressed(int logicalKey) throws Exception
  {
    return ((Boolean)GameDriver.call("BaseCanvas", "isKeyPressed", Integer.valueOf(logicalKey))).booleanValue();
  }

  @Test
  public void keysBecomeTheirLogicalKeys() throws Exception
  {
    assertEquals("soft keys pass", -6, normalize(-6));
    assertEquals("digits pass", '7', normalize('7'));
    assertEquals("UP becomes its game action", 1, normalize(GameDriver.UP));
    assertEquals("FIRE becomes its game action", 8, normalize(GameDriver.FIRE));
    // The digit 3, held down, reads as logical key 9 until it is released.
    GameDriver.press('3');
    assertTrue(pressed(9));
    assertEquals(9, ((Integer)GameDriver.call("BaseCanvas", "getPressedKey")).intValue());
    GameDriver.release('3');
    assertFalse("a release ends the press", pressed(9));
    GameDriver.press('0');
    assertFalse("an unmapped key is no key", ((Boolean)GameDriver.call("BaseCanvas", "anyKeyPressed")).booleanValue());
    GameDriver.release('0');
  }

  @Test
  public void everyLanguageLoadsItsTextsAndTheFontsDrawThem() throws Exception
  {
    String[] level = { "Level", "Level", "Niveau", "Nivel", "Nível" };
    Method metric = GameDriver.type("Renderer").getDeclaredMethod("getGlyphMetric", new Class[] { int.class, int.class });
    metric.setAccessible(true);
    for(int language = 0; language < 5; language++)
    {
      GameDriver.call("Renderer", "loadLanguage", Integer.valueOf(language));
      String[] texts = (String[])GameDriver.get("Renderer", "texts");
      assertEquals(level[language], texts[42]);
      // For each of the four fonts, every character of every text, in upper case as drawn, must
      // get a metric above 3 from getGlyphMetric(c, 4).
      for(int font = 0; font < 4; font++)
      {
        GameDriver.call("Renderer", "setFont", Integer.valueOf(font));
        for(int t = 0; t < texts.length; t++)
        {
          // A null entry is an id with no text and is checked as empty.
          String text = texts[t] == null ? "" : texts[t].toUpperCase();
          for(int i = 0; i < text.length(); i++)
            if(text.charAt(i) != '\n')
              assertTrue("font " + font + " draws " + text.charAt(i), ((Integer)metric.invoke(null, new Object[] { Integer.valueOf(text.charAt(i)), Integer.valueOf(4) })).intValue() > 3);
        }
      }
    }
    // Leaves language 1 loaded, since all tests in the class share one started game.
    GameDriver.call("Renderer", "loadLanguage", Integer.valueOf(1));
  }
}
