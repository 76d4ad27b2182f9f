/*
 * Builds each resource file from tools/texts.txt, tools/levels.txt and drawn placeholder images,
 * and writes them under OUT in the order main lists. Most files go through pack, which puts an
 * entry count and a table of start offsets ahead of the concatenated entries. Sprite sheets and
 * the tileset come from Sheet. le and le32 write little-endian numbers, while pack and Sheet write
 * big-endian through DataOutputStream.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the text table, the fonts, the sprite
 * sheets (placeholder art: solid-colour frames), the tileset, the images, the sounds and the ten
 * levels of tools/levels.txt. Run from the project root: java tools/MakeResources.java
 * Pack layout (BaseCanvas): 16-bit entry count, count + 1 32-bit offsets, then the entries.
 * Sprite layout: see Sprite.java.
 */
public class MakeResources
{
  /**
   * All output paths are relative, so the tool must run from the project root.
   */
  static final String OUT = "src/main/resources/";
  /**
   * Cell size in pixels: level actors sit at column and row times 20, and tile and actor frames
   * are 20 by 20.
   */
  static final int TILE = 20;

  public static void main(String[] args) throws Exception
  {
    new File(OUT).mkdirs();
    // The text table is written as it is built, with no pack header.
    write("Package_Text", texts());
    pack("14", fonts());
    pack("1", sprites());
    pack("12", new byte[][] { tileset() });
    // Entry 0 of this pack is left empty, so the title and the three backgrounds sit at entries 1
    // to 4.
    pack("13", new byte[][] { new byte[0], title(), background(0x102030), background(0x203010), background(0x301828) });
    pack("15", new byte[][] { tone(330, 300), tone(523, 600), tone(392, 600) });
    // A pack with no entries is 6 bytes: a count of 0 and a single offset, 0.
    pack("0", new byte[0][]);
    levels();
  }

  /* ===== files ===== */

  static void write(String name, byte[] data) throws IOException
  {
    try(FileOutputStream out = new FileOutputStream(OUT + name)) { out.write(data); }
  }

  static void pack(String name, byte[][] entries) throws IOException
  {
    // Example: entries of 3 and 5 bytes give count 2, offsets 0, 3 and 8, then the 8 data bytes.
    // The last offset is the total, so entry i ends where entry i + 1 starts; offsets count from
    // the end of the header.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(entries.length);
    int offset = 0;
    for(byte[] e : entries) { out.writeInt(offset); offset += e.length; }
    out.writeInt(offset);
    for(byte[] e : entries) out.write(e);
    write(name, bytes.toByteArray());
  }

  static byte[] png(BufferedImage image) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /* ===== text table ===== */

  static byte[] texts() throws IOException
  {
    // Five languages of 50 ids each. An id absent from texts.txt stays null and is stored as an
    // empty text.
    String[][] table = new String[5][50];
    for(String line : Files.readAllLines(Paths.get("tools/texts.txt"), StandardCharsets.UTF_8))
    {
      if(line.startsWith("#") || line.trim().isEmpty()) continue;
      String[] f = line.split("\\|");
      // A line reads id|text0|...|text4, and a written \n becomes a real line break. An id of 50
      // or more, or fewer than six fields, throws.
      for(int l = 0; l < 5; l++) table[l][Integer.parseInt(f[0])] = f[l + 1].replace("\\n", "\n");
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    for(String[] lang : table)
    {
      ByteArrayOutputStream msg = new ByteArrayOutputStream();
      int[] ends = new int[lang.length];
      for(int i = 0; i < lang.length; i++)
      {
        if(lang[i] != null) msg.write(lang[i].getBytes(StandardCharsets.UTF_8));
        // ends[i] is where text i stops in the language's UTF-8 bytes. A missing text adds
        // nothing, so its end equals the one before it.
        ends[i] = msg.size();
      }
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      // Block layout: 16-bit message size, the messages, a 16-bit 0, the id count 50, then the
      // ends of ids 0 to 48. The end of id 49 is the message size itself. Example: texts "Ja" and
      // "Nein" give ends 2 and 6.
      le(block, msg.size());
      block.write(msg.toByteArray());
      le(block, 0);
      le(block, lang.length);
      for(int i = 0; i < lang.length - 1; i++) le(block, ends[i]);
      // Each language block is preceded by its own size, so a reader can step from one language to
      // the next. Because le keeps only 16 bits, these sizes must stay under 65536.
      le(file, block.size());
      file.write(block.toByteArray());
    }
    return file.toByteArray();
  }

  static void le(ByteArrayOutputStream out, int v)
  {
    out.write(v & 0xff);
    out.write((v >> 8) & 0xff);
  }

  /* ===== fonts: 0 and 1 the title pair, 2 the HUD, 3 the menus ===== */

  static final String GLYPHS = " !\"'()+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ_{}¡¿ÀÁÂÃÄÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜ";

  static byte[][] fonts() throws IOException
  {
    // Entries 0 to 3 are the metric tables of the four fonts and 4 to 7 their glyph images, so
    // font f sits at f and f + 4.
    byte[][] entries = new byte[8][];
    int[] sizes = { 13, 13, 11, 13 };
    Color[] colours = { new Color(0xffd040), new Color(0xffffff), new Color(0xffffff), new Color(0xffffff) };
    for(int f = 0; f < 4; f++)
    {
      Font font = new Font("DejaVu Sans", Font.BOLD, sizes[f]);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics fm = probe.getGraphics().getFontMetrics(font);
      int h = fm.getAscent() + fm.getDescent() + 4;
      int x = 0;
      int[] xs = new int[GLYPHS.length()], ws = new int[GLYPHS.length()];
      for(int i = 0; i < GLYPHS.length(); i++)
      {
        xs[i] = x;
        // Each glyph gets 3 extra pixels of width, one of them taken by the black copy drawn one
        // pixel right and down.
        ws[i] = fm.charWidth(GLYPHS.charAt(i)) + 3;
        x += ws[i];
      }
      BufferedImage image = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      ByteArrayOutputStream metrics = new ByteArrayOutputStream();
      le(metrics, 255);
      for(int i = 0; i < GLYPHS.length(); i++)
      {
        g.setColor(Color.black);
        g.drawString("" + GLYPHS.charAt(i), xs[i] + 1, fm.getAscent() + 1);
        g.setColor(colours[f]);
        g.drawString("" + GLYPHS.charAt(i), xs[i], fm.getAscent());
        // A small letter has its capital's glyph, so text is measured as it is drawn.
        char c = GLYPHS.charAt(i);
        // Capitals whose lower case is at or below 255 get a second record: 'A' also writes 'a',
        // and 'Ä' also writes 'ä'. Characters with no separate lower case, such as digits or '¡',
        // write one record.
        for(char code : c == Character.toLowerCase(c) || Character.toLowerCase(c) > 255 ? new char[] { c } : new char[] { c, Character.toLowerCase(c) })
        {
          // Each record is 8 bytes: code, x and a y of 0 as 16-bit values, then width and height
          // as one byte each, so both must stay under 256.
          le(metrics, code);
          le(metrics, xs[i]);
          le(metrics, 0);
          metrics.write(ws[i]);
          metrics.write(h);
        }
      }
      entries[f] = metrics.toByteArray();
      entries[f + 4] = png(image);
    }
    return entries;
  }

  /* ===== sprite sheets ===== */

  /** Builds a sheet of one module and one frame per box, and animations of those frames. */
  static class Sheet
  {
    List<int[]> boxes = new ArrayList<>();
    List<int[]> anims = new ArrayList<>();

    /** A w x h frame in a solid colour with a darker border; returns its frame index. */
    int frame(int w, int h, int rgb)
    {
      boxes.add(new int[] { w, h, rgb });
      return boxes.size() - 1;
    }

    /** An animation of frames, each shown for the same number of ticks. */
    void anim(int ticks, int... frames)
    {
      // Stored as frame, ticks pairs: anim(3, 4, 5) becomes {4, 3, 5, 3}.
      int[] a = new int[frames.length * 2];
      for(int i = 0; i < frames.length; i++) { a[2 * i] = frames[i]; a[2 * i + 1] = ticks; }
      anims.add(a);
    }

    byte[] bytes() throws IOException
    {
      int width = 0, height = 0;
      for(int[] b : boxes) { width += b[0]; height = Math.max(height, b[1]); }
      // Modules sit side by side in one strip, as wide as all boxes together and as tall as the
      // tallest. The size is at least 1 by 1, since BufferedImage rejects a zero width or height.
      BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(boxes.size());
      int x = 0;
      for(int[] b : boxes)
      {
        g.setColor(new Color(b[2]).darker());
        g.fillRect(x, 0, b[0], b[1]);
        g.setColor(new Color(b[2]));
        g.fillRect(x + 1, 1, b[0] - 2, b[1] - 2);
        // Module record: x, a y of 0, width and height as 16-bit values. Each module starts where
        // the previous one ended.
        out.writeShort(x); out.writeShort(0); out.writeShort(b[0]); out.writeShort(b[1]);
        x += b[0];
      }
      out.writeShort(boxes.size());
      // One frame per module: a module count of 1, the module index and a 0, 0 offset.
      for(int f = 0; f < boxes.size(); f++) { out.writeByte(1); out.writeShort(f); out.writeShort(0); out.writeShort(0); }
      out.writeShort(anims.size());
      for(int[] a : anims)
      {
        // Animation: frame count as one byte, then per frame a 16-bit index and a one-byte tick
        // count, so at most 255 frames and 255 ticks.
        out.writeByte(a.length / 2);
        for(int i = 0; i < a.length; i += 2) { out.writeShort(a[i]); out.writeByte(a[i + 1]); }
      }
      out.write(png(image));
      return bytes.toByteArray();
    }
  }

  // Key and door colours by key slot (Game: keysFound).
  static final int[] SLOT_COLOURS = { 0xe02020, 0x2060ff, 0x20c020, 0xffe020, 0xc040ff, 0x20e0e0 };

  static byte[][] sprites() throws IOException
  {
    byte[][] s = new byte[11][];
    Sheet logo = new Sheet();
    logo.anim(4, logo.frame(120, 60, 0xc08020), logo.frame(120, 60, 0xe0a040));
    s[0] = logo.bytes();

    Sheet bar = new Sheet();
    int[] steps = new int[5];
    for(int i = 0; i < 5; i++) steps[i] = bar.frame(20 + 20 * i, 12, 0x40c040);
    bar.anim(2, steps);
    s[1] = bar.bytes();

    Sheet item = new Sheet();
    int open0 = item.frame(30, 20, 0x304060), open1 = item.frame(70, 20, 0x304060), open2 = item.frame(110, 20, 0x304060);
    int normal = item.frame(140, 20, 0x3050a0), lit0 = item.frame(140, 20, 0xc07020), lit1 = item.frame(140, 20, 0xe09030);
    // Animation 0 opens the row through widths 30, 70, 110 and 140; animation 1 blinks the
    // highlighted row.
    item.anim(1, open0, open1, open2, normal);
    item.anim(4, lit0, lit1);
    s[2] = item.bytes();

    Sheet back = new Sheet();
    back.anim(1, back.frame(176, 220, 0x182030));
    s[3] = back.bytes();

    // Soft keys in held/normal pairs: 0-1 menu, 2-3 ok, 4-5 back, 6-7 wait (left), 8-9 wait (right).
    Sheet keys = new Sheet();
    int[] keyColours = { 0x2050c0, 0x20a040, 0xc03030, 0x808080, 0x808080 };
    // Each pair is a brighter held frame followed by the normal one. & 0xffffff drops the alpha
    // that getRGB adds.
    for(int c : keyColours) { keys.frame(40, 16, new Color(c).brighter().getRGB() & 0xffffff); keys.frame(40, 16, c); }
    s[4] = keys.bytes();

    // Player: 0 stand, 1 move/fall, 2 walk left, 3 hurt, 4 stand right, 5 walk right, 6 hurt right.
    Sheet player = new Sheet();
    int stand = player.frame(TILE, TILE, 0xf0f0f0), step = player.frame(TILE, TILE, 0xd0d0d0);
    int hurt0 = player.frame(TILE, TILE, 0xff4040), hurt1 = player.frame(TILE, TILE, 0x802020);
    player.anim(1, stand);
    player.anim(3, stand, step);
    player.anim(3, step, stand);
    player.anim(3, hurt0, hurt1, hurt0, hurt1);
    player.anim(1, stand);
    player.anim(3, step, stand);
    player.anim(3, hurt0, hurt1, hurt0, hurt1);
    s[5] = player.bytes();

    // Items sheet, animations by index (SpriteActor and Game): 0 gem, 1-6 doors, 7 ammo, 8 item,
    // 9 bomb rock, 10 spare, 11 hand-in, 12 bomb, 13 blast, 14-19 keys, 20 thorns, 21 health.
    Sheet items = new Sheet();
    items.anim(1, items.frame(TILE, TILE, 0x40ffa0));
    // Door d, animation 1 + d, takes the colour of key slot doorSlot[d]; for example the second
    // door uses slot 3.
    int[] doorSlot = { 0, 3, 2, 1, 5, 4 };
    for(int d = 0; d < 6; d++)
    {
      int c = SLOT_COLOURS[doorSlot[d]];
      items.anim(3, items.frame(TILE, TILE, c), items.frame(TILE, TILE, new Color(c).darker().getRGB() & 0xffffff), items.frame(TILE, TILE, 0x101010));
    }
    items.anim(1, items.frame(TILE, TILE, 0xa0a0a0));
    items.anim(1, items.frame(TILE, TILE, 0xffd700));
    items.anim(1, items.frame(TILE, TILE, 0xff8000));
    items.anim(1, items.frame(TILE, TILE, 0x000000));
    items.anim(3, items.frame(TILE, TILE, 0x8040c0), items.frame(TILE, TILE, 0xd080ff));
    items.anim(2, items.frame(TILE, TILE, 0x303030), items.frame(TILE, TILE, 0xff3030));
    items.anim(2, items.frame(TILE, TILE, 0xffff80), items.frame(TILE, TILE, 0xffa000), items.frame(TILE, TILE, 0xff4000));
    // Key k, animation 14 + k, uses a brighter colour of slot keySlot[k]. Against the plain order,
    // keySlot swaps slots 3 and 4.
    int[] keySlot = { 0, 1, 2, 4, 3, 5 };
    for(int k = 0; k < 6; k++) items.anim(1, items.frame(TILE, TILE, new Color(SLOT_COLOURS[keySlot[k]]).brighter().getRGB() & 0xffffff));
    items.anim(1, items.frame(TILE, TILE, 0x008000));
    items.anim(1, items.frame(TILE, TILE, 0xff80c0));
    s[6] = items.bytes();

    // Rocks: 2 soft earth, 8 boulder, 9 earth; the others are spare.
    Sheet rocks = new Sheet();
    int spare = rocks.frame(TILE, TILE, 0x404040);
    int earth2 = rocks.frame(TILE, TILE, 0x8a5a2a), boulder = rocks.frame(TILE, TILE, 0x909090), earth = rocks.frame(TILE, TILE, 0x6a4020);
    // Ten animations, so index a is rock animation a. Only 2, 8 and 9 get their own frame; the
    // rest share spare.
    for(int a = 0; a < 10; a++) rocks.anim(1, a == 2 ? earth2 : a == 8 ? boulder : a == 9 ? earth : spare);
    s[7] = rocks.bytes();

    // Enemy: 0 walk, 1 attack right, 2 attack left, 3 fall.
    Sheet enemy = new Sheet();
    int walk = enemy.frame(TILE, TILE, 0xff00ff), attack = enemy.frame(TILE, TILE, 0xff0060);
    enemy.anim(3, walk, enemy.frame(TILE, TILE, 0xc000c0));
    enemy.anim(3, attack, walk, attack);
    enemy.anim(3, attack, walk, attack);
    enemy.anim(1, walk);
    s[8] = enemy.bytes();

    // HUD: 0-5 key icons (Game.iconOrder), 6-8 health bars, 9 lives, 10 items, 11 ammo, 12 score.
    Sheet hud = new Sheet();
    int[] iconSlot = { 0, 1, 3, 4, 2, 5 };
    for(int i = 0; i < 6; i++) hud.frame(16, 12, SLOT_COLOURS[iconSlot[i]]);
    for(int i = 1; i <= 3; i++) hud.frame(10 * i, 8, 0xff3030);
    hud.frame(60, 24, 0x203060);
    hud.frame(40, 20, 0x604020);
    hud.frame(40, 20, 0x505050);
    hud.frame(60, 20, 0x206040);
    s[9] = hud.bytes();

    Sheet panel = new Sheet();
    panel.frame(150, 120, 0x283850);
    panel.frame(4, 4, 0xffd700);
    s[10] = panel.bytes();
    return s;
  }

  /** Tileset: module 0 is one tile; 0 rock, 1 brick. */
  static byte[] tileset() throws IOException
  {
    Sheet tiles = new Sheet();
    tiles.frame(TILE, TILE, 0x5a4a3a);
    tiles.frame(TILE, TILE, 0x8a3a2a);
    return tiles.bytes();
  }

  static byte[] title() throws IOException
  {
    BufferedImage image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(0x302010));
    g.fillRect(0, 0, 176, 220);
    g.setColor(new Color(0xffd700));
    g.fillRect(38, 60, 100, 40);
    return png(image);
  }

  static byte[] background(int rgb) throws IOException
  {
    BufferedImage image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, 176, 220);
    return png(image);
  }

  /** A plain tone as 8 kHz 8-bit mono WAV. */
  static byte[] tone(int hz, int ms) throws IOException
  {
    // 8 samples per millisecond: 300 ms gives 2400 one-byte samples.
    int n = 8 * ms;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("RIFF".getBytes());
    // RIFF size: the 36 header bytes after this field plus the data.
    le32(out, 36 + n);
    out.write("WAVEfmt ".getBytes());
    le32(out, 16);
    // fmt chunk: PCM (1), one channel, 8000 samples per second, 8000 bytes per second, 1-byte
    // frames, 8 bits.
    le(out, 1); le(out, 1); le32(out, 8000); le32(out, 8000); le(out, 1); le(out, 8);
    out.write("data".getBytes());
    le32(out, n);
    // Unsigned 8-bit samples centred on 128 with amplitude 40, so they stay within 88 to 168.
    for(int i = 0; i < n; i++) out.write(128 + (int)(40 * Math.sin(2 * Math.PI * hz * i / 8000)));
    return out.toByteArray();
  }

  static void le32(ByteArrayOutputStream out, int v)
  {
    le(out, v & 0xffff);
    le(out, v >>> 16);
  }

  /* ===== levels ===== */

  // Map characters: '#' rock, '=' brick (walls); every other character is an open cell, and these
  // place an actor there (kind, variant): P player, i item, H hand-in, g gem, o boulder, b bomb
  // rock, : earth, ; soft earth, e enemy, a ammo, h health, x thorns, 1-6 keys, A-F their doors.
  static final String ACTORS = "PiHgob:;eahx123456ABCDEF";
  /**
   * KINDS[i] is the actor kind for ACTORS.charAt(i); the six keys share 131 and the six doors
   * share 132.
   */
  static final int[] KINDS = { 102, 110, 115, 103, 127, 112, 126, 129, 128, 130, 133, 134, 131, 131, 131, 131, 131, 131, 132, 132, 132, 132, 132, 132 };

  static void levels() throws IOException
  {
    List<String> lines = Files.readAllLines(Paths.get("tools/levels.txt"), StandardCharsets.UTF_8);
    int level = 0;
    for(int i = 0; i < lines.size(); i++)
    {
      String line = lines.get(i);
      if(!line.startsWith("level ")) continue;
      String[] head = line.split(" ");
      int background = Integer.parseInt(head[3]);
      List<String> rows = new ArrayList<>();
      while(++i < lines.size() && !lines.get(i).trim().isEmpty() && !lines.get(i).startsWith("level ")) rows.add(lines.get(i));
      // Steps back one line so that the outer loop's i++ lands on the line that ended the rows. A
      // "level" line straight after the rows is then not skipped.
      i--;
      // The width comes from the first row, so a shorter later row throws in charAt.
      int cols = rows.get(0).length(), n = rows.size();
      byte[] cells = new byte[cols * n];
      ByteArrayOutputStream actors = new ByteArrayOutputStream();
      // The first record has kind 50 at 0, 0 and carries the background as its variant.
      record(actors, 50, 0, 0, background);
      for(int r = 0; r < n; r++)
        for(int c = 0; c < cols; c++)
        {
          char ch = rows.get(r).charAt(c);
          // Walls are 0 for '#' and 1 for '=', matching tileset frames 0 and 1; every other cell
          // is 0xff.
          cells[r * cols + c] = (byte)(ch == '#' ? 0 : ch == '=' ? 1 : 0xff);
          int a = ACTORS.indexOf(ch);
          if(a < 0) continue;
          // Keys 1-6 and doors A-F get variants 0-5, and every other actor gets 0. Example: 'P' in
          // row 2, column 3 writes kind 102 at x 60, y 40.
          int variant = ch >= '1' && ch <= '6' ? ch - '1' : ch >= 'A' && ch <= 'F' ? ch - 'A' : 0;
          record(actors, KINDS[a], c * TILE, r * TILE, variant);
        }
      // Level k goes to pack name 2 + k, so ten levels fill 2 to 11. Its entries are the cells,
      // the column and row counts as single bytes, the cells again, and the actor records.
      pack(String.valueOf(2 + level), new byte[][] { cells, new byte[] { (byte)cols, (byte)n }, cells, actors.toByteArray() });
      level++;
    }
  }

  /** An actor record as Game.parseActors reads it: count, kind, 2 skipped bytes, x, y, variant. */
  static void record(ByteArrayOutputStream out, int kind, int x, int y, int variant)
  {
    // 11 bytes: the byte 5, then kind, 0, x, y and variant as 16-bit values.
    out.write(5);
    le(out, kind);
    le(out, 0);
    le(out, x);
    le(out, y);
    le(out, variant);
  }
}
