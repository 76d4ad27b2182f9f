/*
 * Builds, draws and drives one vertical list of sprite items at a time, all held in static state.
 * open lays the rows out centred from the text ids it is given and creates the item and background
 * actors. update then plays each item's opening animation, moves the selection on up and down keys
 * or pointer presses, and on a select calls the GameScreen handler chosen by the current screen
 * number. paint draws the background, an optional title and each row's label. Which list is
 * showing is told apart by comparing the text-id array itself with GameScreen's known arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single static vertical menu of sprite items over a background. open and close bracket each use,
 * and close resets all layout state.
 */
public class Menu
{
  /**
   * One actor per row, in the same order as optionIds; rebuilt on each open.
   */
  private static SpriteActor[]  items = null;
  public static SpriteActor     background = null;
  private static int[]          optionIds = null;
  /**
   * Row that update highlights and that a select acts on; open resets it to 0, close leaves it as
   * it was.
   */
  public static int             selectedIndex = 0;
  private static int            itemCount = 0;
  /**
   * paint and update return at once while this is false, so open must come before either.
   */
  private static boolean        active  = false;
  /**
   * When true, paint renders every item actor again; paint sets it before drawing and update sets
   * it only while an item is still animating.
   */
  public static boolean         needsRedraw = false;

  private static int            itemWidth = 0;
  private static int            itemHeight = 0;
  /**
   * Vertical step between rows, item height plus padding, e.g. 20 + 1 = 21.
   */
  private static int            rowHeight = 0;
  private static int            itemPadding = 0;

  private static int            listX = 0, listY = 0;
  private static int            listWidth = 0, listHeight = 0;
  /**
   * Top-left corner of the first row, computed in open.
   */
  private static int            originX = 0, originY = 0;

  /**
   * Suffix added to the label being drawn; paint recomputes it for each row.
   */
  public static String          hint = null;
  /**
   * Set by checkPointer on a tap, so update acts as if select had been pressed.
   */
  public static boolean         pendingSelect = false;

  public static final void open(int x, int y, int w, int h, int[] textIds, boolean showText)
  {
    Game.loadSprite(2);

    // Item size is measured from frame 3 of sprite 2 only on the first open after a close, because
    // close resets itemWidth to 0; if the sprite is missing the size stays 0.
    if(itemWidth == 0 && Game.sprites[2] != null)
    {
      itemWidth  = Game.sprites[2].getFrameWidth(3);
      itemHeight = Game.sprites[2].getFrameHeight(3);
      itemPadding = 1;
      rowHeight  = itemHeight + itemPadding;
    }

    listX       = x;
    listY       = y;
    listWidth   = w;
    listHeight  = h;
    optionIds   = textIds;
    itemCount   = textIds.length;
    items       = new SpriteActor[itemCount];
    // Centres the column horizontally: x 0, width 176 and item width 100 give 38.
    originX     = (listX + listWidth - itemWidth) / 2;
    // Centres the stack of rows, whose height is n rows plus n − 1 gaps: y 0, height 220 and three
    // 20-pixel rows with 1-pixel padding give 110 − 31 = 79; on screen 16 the stack sits 55 pixels
    // lower.
    originY     = (listY + listHeight) / 2 - (itemCount * (itemHeight + itemPadding) - itemPadding) / 2
                + (GameScreen.screen == 16 ? 55 : 0);
    selectedIndex = 0;

    for(int i = 0; i < itemCount; i++)
    {
      short[] pos = new short[] { 1, (short)originX, (short)(originY + i * rowHeight) };
      items[i] = new SpriteActor(pos);

      // With text shown, each item rests on frame 3, the frame the size was taken from; otherwise
      // it plays animation 0, which update waits on before taking input.
      if(showText)
        items[i].resetToFrame(3);
      else
        items[i].setAnimation(0, 1);

      items[i].addFlags(256);
    }

    short[] backgroundData = new short[] { 8, 0, 0 };
    background = new SpriteActor(backgroundData);
    background.resetToFrame(0);
    background.addFlags(256);

    hint          = "";
    pendingSelect = false;
    needsRedraw   = true;
    active        = true;
  }

  public static final void close()
  {
    // Also resets the layout, so the next open measures the items again; sprites 2 and 3 are
    // released.
    active = false;
    needsRedraw = false;
    Game.freeSprite(2);
    Game.freeSprite(3);

    itemCount = 0;
    itemWidth = 0;
    itemHeight = 0;
    rowHeight = 0;
    itemPadding = 0;
    listX = 0;
    listY = 0;
    listWidth = 0;
    listHeight = 0;
    background = null;
    items = null;
    hint = null;
    optionIds = null;
  }

  public static final void paint(Graphics g)
  {
    // Set before the inactive check, so every paint renders all item actors.
    needsRedraw = true;

    if(!active)
      return;

    background.render(g, listX, listY);

    // Array identity, not content, chooses the title: only the mainMenuItemsNoPromo array gets
    // text 11, centred at the top with anchor 17 (top and horizontal centre).
    if(optionIds == GameScreen.mainMenuItemsNoPromo)
    {
      Renderer.setFont(0);
      Renderer.drawText(Renderer.getText(11), g, listWidth, listWidth / 2, listY + 2, 17);
    }

    Renderer.setFont(3);
    // Clips label drawing to the row stack; its height leaves out the padding below the last row.
    Renderer.setClipRect(g, originX, originY, itemWidth, rowHeight * itemCount - itemPadding);

    for(int idx = 0; idx < itemCount; idx++)
    {
      if(needsRedraw)
      {
        items[idx].addFlags(256);
        items[idx].render(g, 0, 0);
      }

      if(((optionIds == GameScreen.optionItems) || (optionIds == GameScreen.pauseItems)) && optionIds[idx] == 12)
      {
        // In the options and pause lists the entry with text id 12 shows the sound state, as its
        // label plus ": " plus the on or off text; language index 2 puts a space before the colon.
        hint = (GameScreen.languageIndex == 2 ? " " : "") + ": "
             + Renderer.texts[GameScreen.onOffTexts[GameScreen.soundOn ? 0 : 1]];
      }
      else
        hint = "";

      // In the main menu, -444 marks an entry whose label comes from PromoScreen instead of the text
      // table.
      if(optionIds == GameScreen.mainMenuItems && optionIds[idx] == -444)
      {
        Renderer.drawText(PromoScreen.getCustomLabel().toUpperCase(),
                            g, itemWidth, originX + itemWidth / 2,
                            originY + idx * rowHeight + itemHeight / 2, 3);
      }
      else
      {
        // Labels are centred in their row with anchor 3, horizontal and vertical centre.
        Renderer.drawText(Renderer.texts[optionIds[idx]] + hint,
                            g, itemWidth, originX + itemWidth / 2,
                            originY + idx * rowHeight + itemHeight / 2, 3);
      }
    }
  }

  public static final void update()
  {
    // Cleared on each update and set again only while an item is still animating.
    needsRedraw = false;

    if(!active)
      return;

    for(int i = 0; i < itemCount; i++)
    {
      // While an item on animation 0 has not finished, only that item advances: rows before it are
      // updated, later rows wait, and key and pointer input is ignored, so the opening animations
      // play one row after another.
      if(!items[i].isAnimationDone() && items[i].animIndex == 0)
      {
        background.addFlags(256);
        needsRedraw = true;
        items[i].update();
        return;
      }

      items[i].update();

      // Once all animations are done, the selected row plays animation 1 and the others rest on
      // frame 3.
      if(i == selectedIndex)
        items[i].setAnimation(1, -1);
      else
        items[i].resetToFrame(3);
    }

    // The pointer is read before the keys, so a tap sets pendingSelect in time for the select
    // branch below.
    checkPointer();

    for(int i = 0; i < itemCount; i++)
    {
      if(GameScreen.isUpPressed())
      {
        // Selection wraps: up from row 0 goes to the last row, and down from the last row goes to
        // row 0.
        selectedIndex = (selectedIndex == 0) ? itemCount - 1 : selectedIndex - 1;
        GameScreen.clearKeys();
      }
      else if(GameScreen.isDownPressed())
      {
        selectedIndex = (selectedIndex == itemCount - 1) ? 0 : selectedIndex + 1;
        GameScreen.clearKeys();
      }
      else if(GameScreen.isSelectPressed() || pendingSelect)
      {
        // A tap and the select key take the same path; the handler is picked by GameScreen.screen,
        // and a screen not listed here only clears the keys.
        pendingSelect = false;

        switch(GameScreen.screen)
        {
          case 1:  GameScreen.onLanguageSelect();  break;
          case 2:  GameScreen.onSoundSelect();  break;
          case 4:  GameScreen.onMenuSelect();  break;
          case 6:  GameScreen.onOptionsSelect();  break;
          case 8:  GameScreen.onPauseSelect();  break;

          case 13:
            // Screen 13 clears the screen flag before starting play.
            GameScreen.setScreenFlag(false);
            GameScreen.onPlaySelect();
            break;

          case 14: GameScreen.onLoadSelect();  break;
          case 15: GameScreen.onExitSelect();  break;
          case 16: GameScreen.onOverwriteSelect();  break;
          case 17: GameScreen.onAbout();  break;
          case 18: GameScreen.onExit();  break;
        }

        GameScreen.clearKeys();
      }
    }
  }

  public static final void checkPointer()
  {
    for(int i = 0; i < itemCount; i++)
    {
      // Hit areas are itemHeight tall, so the padding gap between rows selects nothing; a press
      // only moves the highlight.
      if(GameScreen.isPressedIn(originX, originY + i * rowHeight, itemWidth, itemHeight))
        selectedIndex = i;

      // A release over a row selects it and queues a select for update, then the pointer state is
      // cleared.
      if(GameScreen.isReleasedIn(originX, originY + i * rowHeight, itemWidth, itemHeight))
      {
        selectedIndex = i;
        pendingSelect = true;
        GameScreen.clearPointer();
      }
    }
  }
}
