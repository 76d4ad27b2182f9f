/*
 * Drives the game through GameDriver's static helpers, which read and set fields and call methods
 * by class and member name, send keys and taps, and wait for a screen or menu number. Each test
 * calls start, and the @After hook calls stop. The tests walk Options, Help, About and Exit, check
 * menu wrap-around and tap confirmation, and write every recorded field with storeSettings(true)
 * before reading it back with storeSettings(false).
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Options and Exit from the main menu, and the menu and record rules they rest on. */
public class MenuTest extends GameDriver
{
  @After
  public void end() throws Exception
  {
    stop();
  }

  /** Bright (text) pixels in menu item i. */
  static int ink(int i) throws Exception
  {
    // Counts the pixels whose red, green and blue each have their top three bits set. The band
    // counted is the itemHeight rows of item i, starting at originY + i * rowHeight, across the
    // first 176 columns, so a wider label gives a larger count.
    java.awt.image.BufferedImage image = image();
    int top = getInt("Menu", "originY") + i * getInt("Menu", "rowHeight"), n = 0;
    for(int y = top; y < top + getInt("Menu", "itemHeight"); y++)
      for(int x = 0; x < 176; x++)
        n += (image.getRGB(x, y) & 0xe0e0e0) == 0xe0e0e0 ? 1 : 0;
    return n;
  }

  static String scrollText() throws Exception
  {
    return String.join("", (String[])get("Renderer", "scrollLines"));
  }

  @Test
  public void optionsSwitchSoundAndLanguageAndShowHelpAndAbout() throws Exception
  {
    start("MIDlet-Version: 2.5.1\n");
    toMainMenu();
    keys(DOWN, FIRE);
    waitMenu(6);
    int off = ink(0);
    key(FIRE);
    assertEquals(Boolean.TRUE, get("GameScreen", "soundOn"));
    assertTrue(ink(0) > off); // SOUND: YES is wider than SOUND: NO
    keys(DOWN, FIRE);
    waitMenu(1);
    key(FIRE); // Deutsch
    waitMenu(6);
    assertEquals("Ton", ((String[])get("Renderer", "texts"))[12]);
    screenshot("target/options-de.png");
    set("GameScreen", "languageIndex", 1);
    // storeSettings(false) reads the record back, so the 1 set just before gives way to the 0 that
    // was stored when the first language, Deutsch, was chosen.
    call("GameScreen", "storeSettings", false);
    assertEquals(0, getInt("GameScreen", "languageIndex"));
    keys(DOWN, FIRE);
    waitMenu(1);
    key(SOFT_RIGHT);
    waitMenu(6);
    keys(DOWN, DOWN, FIRE);
    assertTrue(waitScreen(7, 3000));
    // The help text wraps into more than five lines, and its scroll offset must drop within one
    // second, which shows that it scrolls.
    int lines = ((String[])get("Renderer", "scrollLines")).length, at = getInt("Renderer", "scrollOffset");
    assertTrue(lines > 5 && scrollText().startsWith("SAMMLE ALLE")); // wrapped as drawn
    Thread.sleep(1000);
    assertTrue(getInt("Renderer", "scrollOffset") < at);
    key(SOFT_RIGHT);
    waitMenu(6);
    assertEquals(Boolean.FALSE, get("Renderer", "scrollActive"));
    keys(UP, FIRE);
    assertTrue(waitScreen(11, 3000));
    Thread.sleep(1000);
    assertTrue(scrollText(), scrollText().contains("V2.5.1"));
    screenshot("target/about-de.png");
    key(SOFT_RIGHT);
    waitMenu(6);
    key(SOFT_RIGHT);
    waitMenu(4);
  }

  @Test
  public void helpAfterAGameOverGoesBackToOptions() throws Exception
  {
    start("");
    toMainMenu();
    key(FIRE);
    waitMenu(13);
    key(FIRE);
    assertTrue(waitScreen(10, 20000));
    set("Game", "lives", 0); // the last life, lost to the player's own bombs
    // Presses FIRE every 1.5 seconds, at most ten times, for as long as screen 10 is still up.
    for(int i = 0; i < 10 && screen() == 10; i++, Thread.sleep(1500))
      key(FIRE);
    assertTrue(waitScreen(20, 20000));
    for(int i = 0; i < 30 && screen() == 20; i++)
      key(SOFT_LEFT);
    waitMenu(4);
    keys(DOWN, FIRE);
    waitMenu(6);
    keys(DOWN, DOWN, FIRE);
    assertTrue(waitScreen(7, 3000));
    key(SOFT_RIGHT);
    waitMenu(6);
  }

  @Test
  public void exitAsksAndYesEndsTheMidlet() throws Exception
  {
    start("");
    toMainMenu();
    keys(UP, FIRE);
    waitMenu(15);
    key(FIRE); // No
    waitMenu(4);
    keys(UP, FIRE);
    waitMenu(15);
    Class canvas = type("BaseCanvas");
    key(DOWN);
    press(FIRE); // Yes
    stop();
    assertFalse(running());
    // The MIDlet has ended, so the BaseCanvas statics are read by reflection: screen must be -1
    // and the running flag false.
    java.lang.reflect.Field screen = canvas.getDeclaredField("screen"), loop = canvas.getDeclaredField("running");
    loop.setAccessible(true);
    assertEquals(-1, screen.getInt(null));
    assertFalse(loop.getBoolean(null));
  }

  @Test
  public void menusWrapAroundAndConfirmByKeyOrTap() throws Exception
  {
    start("");
    toMainMenu();
    key(UP); // Play, Options, More games, Exit
    // UP from the first of four rows wraps to index 3, and DOWN from there wraps back to 0.
    assertEquals(3, getInt("Menu", "selectedIndex"));
    key(DOWN);
    assertEquals(0, getInt("Menu", "selectedIndex"));
    keys(UP, SOFT_LEFT);
    waitMenu(15);
    tap(88, getInt("Menu", "originY") + 5); // No
    assertTrue(waitScreen(4, 3000));
  }

  @Test
  public void theRecordKeepsEveryField() throws Exception
  {
    start("");
    toMainMenu();
    // Triples of class, field and value. Values above 65535 (123456, 70000, 86400) must survive
    // the round trip, so those fields are stored wider than 16 bits.
    Object[] fields = { "GameScreen", "soundOn", true, "GameScreen", "languageIndex", 4, "Game", "initialScore", 123456,
        "GameScreen", "cumulativeScore", 70000, "GameScreen", "cumulativeTime", 86400, "Game", "progress", 127, "Game", "level", 9 };
    for(int i = 0; i < fields.length; i += 3)
      set((String)fields[i], (String)fields[i + 1], fields[i + 2]);
    call("GameScreen", "storeSettings", true);
    // Zeroes every field except soundOn, the first triple, so the read-back has to restore each of
    // them from the record.
    for(int i = 3; i < fields.length; i += 3)
      set((String)fields[i], (String)fields[i + 1], 0);
    set("GameScreen", "saveBuffer", new byte[16]);
    call("GameScreen", "storeSettings", false);
    for(int i = 3; i < fields.length; i += 3)
      assertEquals((String)fields[i + 1], fields[i + 2], get((String)fields[i], (String)fields[i + 1]));
    assertEquals(9, getInt("GameScreen", "savedLevel"));
    assertEquals(1, ((byte[])get("GameScreen", "saveBuffer"))[0]); // sound on, written but not read
  }
}
