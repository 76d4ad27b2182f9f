/*
 * Draws text in bitmap fonts and keeps the game's text table, together with a text scroller, a
 * striped backdrop and small string and rectangle helpers. loadFont reads a glyph image and a
 * metrics table per font; setFont chooses the font that drawText, the wrapping code and
 * getGlyphMetric all read. drawText wraps a string, measures each line, then copies each glyph's
 * region out of the font image at the anchored position. loadLanguage decodes one language's
 * strings for getText. loadFont and loadLanguage share the readPos cursor and the drawing code
 * shares scratch arrays, so these calls must not interleave.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer
{
  /**
   * Platform value from BaseCanvas, read once when the class loads.
   */
  public static int    platformFlag = BaseCanvas.getPlatform();

  private static long  elapsedTotal = 0L;
  /**
   * Scratch buffer reused by replaceFirstInBuffer; each call overwrites it, so only the returned
   * String keeps a result.
   */
  public static StringBuffer sharedBuffer = new StringBuffer(200);

  public static final void setClipRect(Graphics g, int cx, int cy, int cw, int ch)
  {
    // Sets the requested clip, then intersects it with the 176 by 220 area, so a rectangle
    // reaching past that area is cut at its edge.
    g.setClip(cx, cy, cw, ch);
    g.clipRect(0, 0, 176, 220);
  }

  public static final boolean isPortrait(Canvas p_canvas)
  {
    // A square canvas counts as portrait.
    return p_canvas.getWidth() <= p_canvas.getHeight();
  }

  public static final void trace(String msg)
  {
  }

  public static final void logError(String p_function, String p_message, Throwable p_exception)
  {
    // Prints the function, the message and, when given, the exception's stack trace between two
    // rule lines on standard output.
    System.out.println("-------------------------------------------------");
    System.out.println("-> Function " + p_function);
    System.out.println("-> Message: " + p_message);

    if(p_exception != null)
    {
      System.out.println("--> Exception: ");
      p_exception.printStackTrace();
    }

    System.out.println("-------------------------------------------------");
  }

  public static final void collectGarbage()
  {
    System.gc();
  }

  public static final String replaceFirstInBuffer(String source, String oldStr, String newStr)
  {
    if(sharedBuffer.length() == 0)
      sharedBuffer.append('a');

    sharedBuffer.delete(0, sharedBuffer.length());
    sharedBuffer.append(source);

    // Only the first occurrence is replaced; without a match the source comes back unchanged.
    int idx = source.indexOf(oldStr);

    if(idx != -1)
    {
      sharedBuffer.delete(idx, idx + oldStr.length());
      sharedBuffer.insert(idx, newStr);
    }

    return sharedBuffer.toString();
  }

  public static final String replaceVersionTag(String p_string)
  {
    // Reads the MIDlet-Version attribute; a missing or empty value shows as x.x.x, and the first
    // {_V_} becomes, e.g., V1.2.0 for version 1.2.0.
    String version = GameScreen.midlet.getAppProperty("MIDlet-Version");

    if(version == null || version.equals(""))
      version = "x.x.x";

    return replaceFirstInBuffer(p_string, "{_V_}", "V" + version);
  }

  public static final InputStream getResourceStream(String path)
  {
    // The leading slash makes the path absolute within the application's resources.
    return "".getClass().getResourceAsStream('/' + path);
  }

  public static final Image loadImageResource(String path, int index)
  {
    byte[] data;
    // Reads entry index of the package at path and decodes it as an image; the package is closed
    // before decoding.
    BaseCanvas.openPackage(path);
    data = BaseCanvas.readPackageEntry(index);
    BaseCanvas.closePackage();
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Strings of the loaded language, filled by loadLanguage; entries of zero length stay null.
   */
  public static String[] texts;
  private static Image backdrop = null;

  /***********************/
  /* Begin Font variables */
  /*********************/

  private static int[]    lineWidths = new int[1000];
  /**
   * This and lineWidths are fixed 1000-entry scratch arrays; computeWrapPoints returns this very
   * array, so a later call overwrites an earlier result, and with element 0 reserved at most 499
   * pairs fit.
   */
  private static short[]  wrapOffsets = new short[1000];
  /**
   * Height of the block drawText last measured: each line a glyph height tall, neighbouring lines
   * overlapping by 4 pixels.
   */
  private static int      blockHeight;
  private static int      maxLineWidth;

  /**
   * When true, the next drawText only measures and then clears the flag.
   */
  private static boolean  skipDraw;

  // 6 bytes per glyph: x (2 bytes), y (2 bytes), width, height
  private static byte[][] glyphMetrics;
  /**
   * Per-font glyph height and space width, taken in loadFont from fixed bytes of the metrics
   * table.
   */
  private static int[]    glyphHeights;
  private static int[]    spaceWidths;
  /**
   * Four slots, so fonts are numbered 0 to 3.
   */
  private static Image[]  fontImages;
  /**
   * Read cursor of readShort, shared by loadFont and loadLanguage.
   */
  private static int      readPos;
  /**
   * Font read by drawText, the wrapping code and getGlyphMetric; change it through setFont.
   */
  private static int      currentFont = 0;

  /**************************/
  /* End Font variables */
  /*********************/

  public static int    blinkCounter  = 0;
  /**
   * Blink state set by setBlink: blinkDuration is the period in calls, blinkCounter counts calls
   * since the last draw, and blinkState picks the on or off font for the next draw.
   */
  public static int    blinkOnFont   = 0;
  public static int    blinkOffFont  = 1;
  public static int    blinkDuration = 0;
  public static boolean blinkState = true;

  /**
   * Default scroll window: 146 high, left edge 2, top centred in 220 rows, (220 − 146) / 2 = 37.
   */
  public static int    scrollHeight = 146;
  public static int    scrollX = 2;
  public static int    scrollY = (220 - scrollHeight) / 2;
  private static long  lastScrollTime = 0;
  /**
   * Distance from the window top to the first line; it shrinks as the text moves up.
   */
  public static int    scrollOffset = 0;
  public static int    scrollTextHeight = 0;
  /**
   * Pixels left to scroll before the text restarts.
   */
  public static int    scrollRemaining = 0;
  public static boolean  scrollActive = false;
  public static String[] scrollLines = null;

  /**
   * End offset of each text within the language's byte block, set by loadLanguage.
   */
  private static short[] textOffsets;
  public static boolean textsReady = true;

  private static long  lastTickTime = 0;

  public static final String getText(int tblIdx)
  {
    // Returns an empty string before any language is loaded; an index past the table throws.
    if(texts == null)
      return "";
    return texts[tblIdx];
  }

  public static final void setFont(int number)
  {
    currentFont = number;
  }

  public static final int getGlyphHeight(int fnt)
  {
    // Throws until a font has been loaded, since loadFont creates glyphHeights.
    return glyphHeights[fnt];
  }

  public static final int lineHeight()
  {
    return getGlyphHeight(currentFont);
  }

  public static final boolean isFontLoaded(int fontIndex)
  {
    // True only when the font's image slot exists and is filled.
    return fontImages != null && fontImages.length > fontIndex && fontImages[fontIndex] != null;
  }

  /**********************/
  /* Begin Fonts        */
  /*********************/

  public static final void loadFont(int fontIndex)
  {
    // The font arrays are created on first use with four slots, so fontIndex must be 0 to 3.
    if(fontImages == null)
      fontImages = new Image[4];

    // The glyph image is entry fontIndex + 4 of the package; the metrics are entry fontIndex.
    fontImages[fontIndex] = loadImageResource("/14", fontIndex + 4);
    BaseCanvas.openPackage("/14");
    byte[] metricsData = BaseCanvas.readPackageEntry(fontIndex);
    BaseCanvas.closePackage();

    readPos = 0;
    // Metrics start with a little-endian glyph count, which sizes the table at 6 bytes per glyph
    // plus one spare slot.
    int numGlyphs = readShort(metricsData);

    if(glyphMetrics == null)
      glyphMetrics = new byte[4][];

    glyphMetrics[fontIndex] = new byte[(numGlyphs + 1) * 6];

    // The rest is 8-byte records, each a 2-byte glyph index followed by 6 metric bytes copied to
    // that glyph's slot; dividing the whole length by 8 drops the 2-byte header, e.g. 2 + 8 × 60
    // bytes gives 60 records.
    int recordCount = metricsData.length / 8;

    if(glyphHeights == null)
      glyphHeights = new int[4];

    if(spaceWidths == null)
      spaceWidths = new int[4];

    for(int i = 0; i < recordCount; i++)
    {
      int glyphIdx = readShort(metricsData);
      int offset = glyphIdx * 6;
      System.arraycopy(metricsData, readPos, glyphMetrics[fontIndex], offset, 6);
      readPos += 6;
    }

    // Height and space width come from fixed bytes of the table, so every font's metrics must
    // cover those bytes.
    glyphHeights[fontIndex]    = glyphMetrics[fontIndex][197];
    spaceWidths[fontIndex]  = glyphMetrics[fontIndex][196];
  }

  public static final void drawText(String p_text,
                                    Graphics p_graphics,
                                    int      p_maxWidth,
                                    int      p_x,
                                    int      p_y,
                                    int      p_anchor)
  {
    // Wraps and draws at most 1000 lines.
    drawText(p_text, p_graphics, p_maxWidth, p_x, p_y, p_anchor, 1000, true);
  }

  public static final void drawText(String p_text,
                                    Graphics p_graphics,
                                    int      p_maxWidth,
                                    int      p_x,
                                    int      p_y,
                                    int      p_anchor,
                                    boolean  p_wrap)
  {
    drawText(p_text, p_graphics, p_maxWidth, p_x, p_y, p_anchor, 1000, p_wrap);
  }

  public static final void drawText(String  p_text,
                                    Graphics p_graphics,
                                    int      p_maxWidth,
                                    int      p_x,
                                    int      p_y,
                                    int      p_anchor,
                                    int      p_maxLines,
                                    boolean  p_wrap)
  {
    // Any exception, such as from a font not yet loaded, ends drawing silently.
    try
    {
      // Lower-case letters are drawn with the upper-case glyphs.
      String str = p_text.toUpperCase();

      if(p_wrap)
        str = wrapText(str, p_maxWidth, p_maxLines);

      // First pass measures each line: every glyph adds its width minus 3, since glyphs overlap by
      // 3 pixels, and each line gets the 3 back at its end, so glyphs 8 and 9 wide give 5 + 6 + 3
      // = 14.
      lineWidths[0]      = 0;
      maxLineWidth       = 0;
      int  lineIdx       = 0;
      boolean  firstChar = true;
      int  totalLen      = str.length();

      for(int ci = 0; ci < totalLen; ci++)
      {
        char ch = str.charAt(ci);

        if(ch == '\n' && lineIdx < 1000)
        {
          lineWidths[lineIdx] += 3;
          if(lineWidths[lineIdx] > maxLineWidth)
            maxLineWidth = lineWidths[lineIdx];
          lineIdx++;
          lineWidths[lineIdx] = 0;
          continue;
        }

        // "\N" is an escaped line break; any other escaped character is measured as the backslash
        if(ch == '\\')
        {
          ci++;

          if(str.charAt(ci) == 'N')
          {
            lineWidths[lineIdx] += 3;
            if(lineWidths[lineIdx] > maxLineWidth)
              maxLineWidth = lineWidths[lineIdx];
            lineIdx++;
            lineWidths[lineIdx] = 0;
            continue;
          }
        }

        // Characters 0 and 1 add no width.
        if(ch == 0 || ch == 1)
          continue;

        lineWidths[lineIdx] += getGlyphMetric(ch, 4) - 3;
      }

      lineWidths[lineIdx] += 3;
      if(lineWidths[lineIdx] > maxLineWidth)
        maxLineWidth = lineWidths[lineIdx];

      // Two lines of a 12-pixel font give 2 × 12 − 4 = 20.
      blockHeight = (lineIdx + 1) * glyphHeights[currentFont] - lineIdx * 4;

      if(!skipDraw)
      {
        lineIdx = 0;

        // Graphics.BOTTOM (0x20) lifts the block by its whole height and VCENTER (2) by half, so
        // p_y becomes the block's top.
        if((p_anchor & 0x20) != 0)
          p_y -= blockHeight;
        else if((p_anchor & 2) != 0)
          p_y -= blockHeight >> 1;

        int lineX = p_x;

        firstChar = true;

        for(int ci = 0; ci < totalLen; ci++)
        {
          char ch = str.charAt(ci);

          // At each line start x is reset, then RIGHT (8) moves it left by that line's width or
          // HCENTER (1) by half: a 40-pixel line centred at 88 starts at 68.
          if(firstChar)
          {
            lineX = p_x;

            if((p_anchor & 8) != 0)
            {
              lineX -= lineWidths[lineIdx];
            }
            else if((p_anchor & 1) != 0)
            {
              lineX -= lineWidths[lineIdx] >> 1;
            }
            firstChar = false;
          }

          if(ch == '\n' && lineIdx < 1000)
          {
            // Each line break moves down by the glyph height less the 4-pixel overlap and makes
            // the next character redo the alignment.
            p_y += glyphHeights[currentFont] - 4;
            lineIdx++;
            firstChar = true;
            continue;
          }

          if(ch == '\\')
          {
            ci++;

            if(str.charAt(ci) == 'N')
            {
              p_y += glyphHeights[currentFont] - 4;
              lineIdx++;
              firstChar = true;
              continue;
            }
          }

          // Only lines from one glyph height above row 0 down to row 219 are drawn, and x advances
          // only inside that range.
          if(p_y >= -glyphHeights[currentFont] && p_y < 220)
          {
            int glyphX  = getGlyphMetric(ch, 0);
            int glyphY  = getGlyphMetric(ch, 2);
            int glyphW  = getGlyphMetric(ch, 4);
            int glyphH  = getGlyphMetric(ch, 5);

            // A glyph whose region would reach below the font image is not drawn, though x still
            // advances by its width; drawRegion copies the region unrotated with anchor 20
            // (TOP|LEFT).
            if(glyphH + glyphY <= fontImages[currentFont].getHeight())
              p_graphics.drawRegion(fontImages[currentFont], glyphX, glyphY, glyphW, glyphH, 0, lineX, p_y, 20);

            lineX += getGlyphMetric(ch, 4) - 3;
          }
        }
      }
      else
      {
        // A measuring call clears skipDraw, so it lasts for one call.
        skipDraw = false;
      }
    }
    catch(Exception ex)
    {
    }
  }

  /**********************/
  /* End Fonts         */
  /*********************/

  public static final void setBlink(int p_ticks, int p_offFont, int p_onFont)
  {
    // The counter starts at the period, so the first drawBlinkText call draws.
    Renderer.blinkCounter  = p_ticks;
    Renderer.blinkDuration = p_ticks;
    Renderer.blinkOffFont  = p_offFont;
    Renderer.blinkOnFont   = p_onFont;
  }

  public static final void drawBlinkText(Graphics p_g, String p_text, int p_maxWidth, int p_x, int p_y, int p_anchor)
  {
    // Draws only when the counter has reached the period, then flips the font: with a period of 3
    // the text is drawn on calls 1, 4, 7 and so on in alternating fonts, and nothing is drawn on
    // the calls between.
    if(Renderer.blinkDuration <= Renderer.blinkCounter)
    {
      Renderer.blinkCounter = 0;
      setFont(Renderer.blinkState ? Renderer.blinkOnFont : Renderer.blinkOffFont);
      Renderer.blinkState = !Renderer.blinkState;
      drawText(p_text, p_g, p_maxWidth, p_x, p_y, p_anchor);
    }

    Renderer.blinkCounter++;
  }

  public static final void setScrollText(String title, int containerHeight)
  {
    // The top centres the current scrollHeight in 220 rows, before startScroll replaces it with
    // containerHeight.
    startScroll(title, containerHeight, 2, (220 - scrollHeight) / 2);
  }

  public static final void startScroll(String text, int height, int clipX, int clipY)
  {
    scrollActive = true;
    lastScrollTime = 0;
    // Reads font 3's glyph height, so font 3 must already be loaded.
    int fontHeight = getGlyphHeight(3);
    setFont(3);
    scrollHeight = height;
    scrollX      = clipX;
    scrollY      = clipY;
    // Text starts one line above the window bottom, and the distance left is the text height plus
    // that start: window 146, font 12 and text 100 give offset 134 and 234 pixels to go.
    scrollOffset = scrollHeight - fontHeight;
    scrollTextHeight = measureText(text, 172, fontHeight);
    scrollRemaining  = scrollTextHeight + scrollOffset;

    // Wrapped to the 172-pixel window width and split into lines, so drawScroll can skip lines
    // outside the window.
    String wrapped = wrapText(text.toUpperCase(), 172, 1000);
    scrollLines = new String[countLines(wrapped)];

    for(int i = 0; i < scrollLines.length; i++)
      scrollLines[i] = extractLine(wrapped, i + 1);
  }

  public static final boolean updateScroll()
  {
    if(!scrollActive)
      return false;

    long now = System.currentTimeMillis();
    boolean updated = false;

    // Moves 3 pixels at most once per 180 ms whatever the frame rate, so 234 pixels take 78 steps,
    // at least about 14 seconds; returns true only on a call that moved.
    if(now > lastScrollTime + 180)
    {
      scrollOffset -= 3;
      scrollRemaining -= 3;

      // Once the text has scrolled out, it restarts near the bottom, at the start offset that
      // startScroll takes from font 3's glyph height.
      if(scrollRemaining <= 0)
      {
        scrollOffset = scrollHeight - getGlyphHeight(3);
        scrollRemaining = scrollTextHeight + scrollOffset;
      }

      lastScrollTime = now;
      updated = true;
    }

    return updated;
  }

  public static final void drawScroll(Graphics graphics, Sprite sprite, int spriteFrame)
  {
    if(!scrollActive)
      return;

    setClipRect(graphics, scrollX, scrollY, 172, scrollHeight);

    if(sprite != null)
      sprite.paintFrame(graphics, spriteFrame, 0, 0, 0);

    setFont(3);
    int lineY = scrollY + scrollOffset;

    // Lines step by the glyph height less 4; drawing stops at the first line starting below the
    // window, and lines wholly above it are skipped.
    for(int i = 0; i < scrollLines.length; i++)
    {
      if(lineY >= scrollY + scrollHeight)
        break;

      if(lineY > -lineHeight())
        drawText(scrollLines[i], graphics, 172, scrollX + 86, lineY, 17, false);

      lineY += lineHeight() - 4;
    }

    // Restores the full-area clip for later drawing.
    setClipRect(graphics, 0, 0, 176, 220);
  }

  /** Lays the scrolling text out again, with its version tag filled in, keeping its position. */
  public static final void refreshScrollText(String text)
  {
    String wrapped = wrapText(replaceVersionTag(text).toUpperCase(), 172, 1000);
    scrollLines = new String[countLines(wrapped)];

    for(int i = 0; i < scrollLines.length; i++)
      scrollLines[i] = extractLine(wrapped, i + 1);
  }

  /**
   * Builds the backdrop that fillBackground draws: bands p_band pixels high in the colours
   * p_color0 and p_color1 by turns.
   */
  public static final void prepareBackground(int p_band, int p_color0, int p_color1)
  {
    backdrop = Image.createImage(176, 220);
    Graphics g = backdrop.getGraphics();

    for(int y = 0; y < 220; y += p_band)
    {
      // The band index chooses the colour: with p_band 10, rows 0–9 get p_color0, rows 10–19
      // p_color1, and so on; p_band must be positive, since 0 divides by zero here.
      g.setColor((y / p_band) % 2 == 0 ? p_color0 : p_color1);
      g.fillRect(0, y, 176, p_band);
    }
  }

  /**
   * Restores a rectangle of the backdrop; draws nothing once releaseCache has dropped it.
   */
  public static final void fillBackground(Graphics g, int x, int y, int w, int h)
  {
    if(backdrop == null)
      return;

    // Draws the whole backdrop clipped to the rectangle, then resets the clip.
    setClipRect(g, x, y, w, h);
    g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    setClipRect(g, 0, 0, 176, 220);
  }

  public static final void releaseCache()
  {
    backdrop = null;
    collectGarbage();
  }

  public static final void stopScroll()
  {
    scrollActive = false;
    scrollLines = null;
  }

  private static final int countLines(String p_text)
  {
    // Counts one line plus each newline and each two-character \N escape, so "A\nB\\NC" gives 3.
    int lines = 1;
    int pos = 0;

    while(pos < p_text.length())
    {
      int nl = p_text.indexOf('\n', pos);
      if(nl != -1)
      {
        pos = nl + 1;
        lines++;
      }
      else
      {
        pos = p_text.length();
      }
    }

    pos = 0;
    while(pos < p_text.length())
    {
      int br = p_text.indexOf("\\N", pos);
      if(br != -1)
      {
        // Stepping one past the backslash is enough, since the N cannot start another escape.
        pos = br + 1;
        lines++;
      }
      else
      {
        pos = p_text.length();
      }
    }

    return lines;
  }

  private static final String extractLine(String p_text, int p_lineNum)
  {
    // Returns line p_lineNum counting from 1: the first loop skips p_lineNum − 1 breaks (a newline
    // or a \N or \n escape), the second copies up to the next break and ends the line with a
    // newline if one follows.
    char[] chars = p_text.toCharArray();
    String line = "";
    int target = p_lineNum - 1;
    int i = 0;

    while(i < chars.length && target > 0)
    {
      if(i < chars.length - 1 && chars[i] == '\\' && (chars[i + 1] == 'N' || chars[i + 1] == 'n'))
      {
        i++;
        target--;
      }
      else if(chars[i] == '\n')
      {
        target--;
      }
      i++;
    }

    while(i < chars.length)
    {
      if((i < chars.length - 1 && chars[i] == '\\' && (chars[i + 1] == 'N' || chars[i + 1] == 'n')) || chars[i] == '\n')
      {
        line += '\n';
        break;
      }
      line += chars[i];
      i++;
    }

    return line;
  }

  public static final int measureText(String p_text, int p_maxWidth, int p_glyphHeight)
  {
    // Height of the wrapped text in the current font: one row more than countLines, each row the
    // glyph height less 4, plus 4, so 3 lines of a 12-pixel font give 4 × 8 + 4 = 36.
    String txt = p_text.toUpperCase();
    String wrapped = wrapText(txt, p_maxWidth, 1000);
    int rowCount = countLines(wrapped) + 1;
    int pixelHeight = rowCount * p_glyphHeight - rowCount * 4;
    return pixelHeight + 4;
  }

  private static int readShort(byte[] p_data)
  {
    // Reads an unsigned 16-bit little-endian value at readPos and advances it by 2: bytes 0x34,
    // 0x12 give 0x1234.
    return (p_data[readPos++] & 0xff) + ((p_data[readPos++] & 0xff) << 8);
  }

  private static String wrapText(String p_text, int p_maxWidth, int p_maxLines)
  {
    String result = "";
    short lastBreak = 0;
    int  lineCount = 0;
    // Break pairs are measured in the current font; all pairs but the last are applied below.
    short[] breakInfo = computeWrapPoints(p_text, p_maxWidth, 0);
    char[]  chars = p_text.toCharArray();

    for(int i = 0; i < breakInfo[0] - 1 && lineCount < p_maxLines; i++)
    {
      short breakIdx = breakInfo[(i << 1) + 1];

      if(breakIdx < 0)
        continue;
      if(breakIdx >= chars.length)
        continue;

      // Each break position, a space, '|' or existing newline, becomes a newline in place.
      chars[breakIdx] = '\n';
      lastBreak = breakIdx;
      lineCount++;
    }

    // Once p_maxLines breaks are applied, the text is cut at the last one, so p_maxLines 2 keeps
    // the first two lines.
    if(lineCount >= p_maxLines)
    {
      result = new String(chars, 0, lastBreak);
    }
    else
    {
      result = new String(chars);
    }

    // '|' is a break point of no width; any left unbroken becomes '\b'.
    return result.replace('|', '\b');
  }

  // Fills wrapOffsets with (break index, line width) pairs; element 0 holds the pair count
  private static short[] computeWrapPoints(String p_text, int p_maxWidth, int p_startIdx)
  {
    int  textLen = p_text.length();
    short lineWidth = 0;
    short lastBreakW = 0;
    short arrayIdx = 1;
    short lastBreakIdx = -1;

    for(int ci = 0; ci < textLen; ci++)
    {
      char ch = p_text.charAt(ci);

      // Spaces and '|' are candidate breaks; a space adds its full width, '|' adds none.
      if(ch == ' ' || ch == '|')
      {
        if(ch != '|')
          lineWidth += getGlyphMetric(ch, 4);
        lastBreakIdx = (short)ci;
        lastBreakW   = lineWidth;
      }
      else if(ch == '\n')
      {
        wrapOffsets[arrayIdx++] = (short)ci;
        wrapOffsets[arrayIdx++] = lineWidth;
        lineWidth   = 0;
        lastBreakW  = 0;
        lastBreakIdx = -1;
      }
      else
      {
        lineWidth += getGlyphMetric(ch, 4) - 3;
      }

      // A break is taken once the line is too wide and a candidate past index 0 exists, and the
      // width after it carries over: with letters adding 5, a 4-pixel space and p_maxWidth 30,
      // "AAAA BBBB" reaches 34 at the second B, records (4, 24) and goes on at 10, so wrapText
      // turns index 4 into a newline.
      if(lineWidth > p_maxWidth && lastBreakIdx > 0)
      {
        wrapOffsets[arrayIdx++] = lastBreakIdx;
        wrapOffsets[arrayIdx++] = lastBreakW;
        lineWidth -= lastBreakW;
        lastBreakIdx  = -1;
      }
    }

    if(lineWidth != 0)
    {
      wrapOffsets[arrayIdx++] = (short)textLen;
      wrapOffsets[arrayIdx++] = lineWidth;
    }

    // arrayIdx is 1 plus two per pair, so halving it gives the pair count.
    wrapOffsets[0] = (short)(arrayIdx / 2);
    return wrapOffsets;
  }

  private static final int getGlyphMetric(int p_charIdx, int p_attr)
  {
    try
    {
      // Attributes 0 and 2, the glyph's x and y in the font image, are 16-bit little-endian; 4 and
      // 5, width and height, are single bytes.
      if(p_attr != 0 && p_attr != 2)
      {
        return glyphMetrics[currentFont][p_charIdx * 6 + p_attr] & 0xff;
      }

      return  (glyphMetrics[currentFont][p_charIdx * 6 + p_attr] & 0xff) |
              ((glyphMetrics[currentFont][p_charIdx * 6 + p_attr + 1]  & 0xff) << 8);
    }
    catch(Exception ex)
    {
      // A character outside the table is logged and measured with a fixed fallback glyph's
      // attribute.
      Renderer.logError("getGlyphMetric", "missing character: " + p_charIdx + " = " + (char)p_charIdx, ex);
      return  glyphMetrics[currentFont][144 + p_attr] & 0xff;
    }
  }

  public static final boolean hasTexts()
  {
    // Needs more than one text as well as the offsets array.
    return texts != null && textOffsets != null && texts.length > 1;
  }

  public static final void loadLanguage(int p_langIdx)
  {
    readPos = 0;
    InputStream stream = getResourceStream("Package_Text");
    byte[] fileData = null;

    try
    {
      fileData = new byte[stream.available()];
      stream.read(fileData);
      stream.close();
    }
    catch(Exception ex)
    {
      Renderer.logError("loadLanguage", "reading file", ex);
    }

    // The file holds languages one after another, each led by its byte size; earlier ones are
    // skipped by that size.
    for(int li = 0; li < p_langIdx; li++)
    {
      int langSize = readShort(fileData);
      readPos += langSize;
    }

    // This language's own size field is skipped, then the length of its text byte block is read.
    readShort(fileData);
    int msgLen = readShort(fileData);
    byte[] msgData = new byte[msgLen];
    System.arraycopy(fileData, readPos, msgData, 0, msgLen);
    readPos += msgLen;

    // Another 2-byte field is skipped before the text count.
    readShort(fileData);
    int numTexts = (fileData[readPos++] & 0xff) | ((fileData[readPos++] & 0xff) << 8);
    texts = new String[numTexts];
    textOffsets = new short[numTexts];

    // Only numTexts − 1 end offsets are stored; the last text ends at the block length.
    for(int ti = 0; ti < numTexts - 1; ti++)
    {
      textOffsets[ti] = (short)((fileData[readPos++] & 0xff) + ((fileData[readPos++] & 0xff) << 8));
    }
    textOffsets[numTexts - 1] = (short)msgLen;

    for(int ti = 0; ti < numTexts; ti++)
    {
      // Text i spans from the previous end to its own, read as unsigned 16-bit values and decoded
      // as UTF-8: ends 5 and 12 with a 20-byte block give bytes 0–4, 5–11 and 12–19.
      int startOff = (ti == 0) ? 0 : (textOffsets[ti - 1] & 0xffff);
      int endOff   = (textOffsets[ti] & 0xffff) - startOff;

      // Empty entries stay null rather than "".
      if(endOff == 0)
        continue;

      try
      {
        texts[ti] = new String(msgData, startOff, endOff, "UTF-8");
      }
      catch(Exception ex)
      {
        Renderer.logError("loadLanguage", "parsing byte array", ex);
      }
    }
  }

  private static long  keyHoldStart = 0;
  private static long  keyRepeatStart = 0;
  private static long  keyLastTime = 0;
  private static boolean flagPending = false;

  public static final int[] unionRect(int[] p_rect0, int[] p_rect1)
  {
    // Rectangles are {left, top, right, bottom}, valid only with positive width and height. Two
    // valid ones give a new bounding rectangle, a single valid one is returned as the same array,
    // and none gives null: {0,0,10,10} and {5,5,20,15} give {0,0,20,15}.
    boolean rect0Valid  = isValidRect(p_rect0);
    boolean rect1Valid  = isValidRect(p_rect1);
    int[]   destRect;

    destRect = new int[4];

    if(rect0Valid && rect1Valid)
    {
      destRect[0] = (p_rect0[0] < p_rect1[0]) ? p_rect0[0] : p_rect1[0];
      destRect[1] = (p_rect0[1] < p_rect1[1]) ? p_rect0[1] : p_rect1[1];
      destRect[2] = (p_rect0[2] > p_rect1[2]) ? p_rect0[2] : p_rect1[2];
      destRect[3] = (p_rect0[3] > p_rect1[3]) ? p_rect0[3] : p_rect1[3];
    }
    else if(rect0Valid && !rect1Valid)
    {
      destRect = p_rect0;
    }
    else if(!rect0Valid && rect1Valid)
    {
      destRect = p_rect1;
    }
    else
    {
      destRect = null;
    }

    return destRect;
  }

  public static final boolean isValidRect(int[] rect)
  {
    return rect != null && rect.length == 4 && rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0;
  }

  private static StringBuffer scratchBuffer = new StringBuffer(5);
  private static Random       randomSource  = new Random();

  public static final String replaceFirst(String source, String target, String replacement)
  {
    // Only the first occurrence is replaced, so replaceFirst("A-B-C", "-", "+") gives "A+B-C".
    if(source.indexOf(target) >= 0)
    {
      source = source.substring(0, source.indexOf(target)) + replacement + source.substring(source.indexOf(target) + target.length());
    }
    return source;
  }
}
