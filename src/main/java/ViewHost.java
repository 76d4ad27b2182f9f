import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The tile map layer and the sounds, both static, and, as an instance, one sprite animation
 * played onto the back buffer (the game-over screen).
 */
public class ViewHost
{
  /* ===== tile map ===== */

  private static int     screenW = 176, screenH = 220, tileW = 16, tileH = 16;
  private static int     cols = 0, rows = 0;
  private static byte[]  cells = null;
  private static byte[]  walls = null;
  private static Sprite  tiles = null;
  private static int     fillColor = -1;
  private static int     tileCount = 0;
  private static int     mapX = 0, mapY = 0;
  private static int     viewX = 0, viewY = 0;

  public static void setScreenSize(int w, int h, int tileWidth, int tileHeight)
  {
    screenW = w;
    screenH = h;
    tileW = tileWidth;
    tileH = tileHeight;
  }

  /**
   * p_size holds the map's columns and rows (one byte each), p_cells a tileset frame per cell and
   * p_walls a collision value per cell (0xFF open). Cells whose frame is p_tileCount or more are
   * left empty, filled with p_fillColor unless it is -1. The map's top left sits at (p_x, p_y).
   */
  public static void setupMap(int layer, byte[] p_size, byte[] p_cells, byte[] p_walls, Sprite p_tiles,
                              int p_fillColor, int p_tileCount, int p_x, int p_y)
  {
    cols = p_size[0] & 0xff;
    rows = p_size[1] & 0xff;
    cells = p_cells;
    walls = p_walls;
    tiles = p_tiles;
    fillColor = p_fillColor;
    tileCount = p_tileCount;
    mapX = p_x;
    mapY = p_y;
  }

  public static void setView(int layer, int x, int y)
  {
    viewX = x;
    viewY = y;
  }

  public static int getViewX(int layer)
  {
    return viewX;
  }

  public static int getViewY(int layer)
  {
    return viewY;
  }

  public static int getMapWidth(int layer)
  {
    return cols * tileW;
  }

  public static int getMapHeight(int layer)
  {
    return rows * tileH;
  }

  /** The collision value of a cell: 0xFF is open, anything else (also off the map) a wall. */
  public static int getTile(int layer, int col, int row)
  {
    if(col < 0 || row < 0 || col >= cols || row >= rows)
      return 0;
    return walls[row * cols + col] & 0xff;
  }

  public static void paintLayer(Graphics g, int layer)
  {
    g.setClip(0, 0, screenW, screenH);
    int x0 = viewX - mapX, y0 = viewY - mapY;
    for(int row = Math.max(0, y0 / tileH); row < rows && row * tileH < y0 + screenH; row++)
      for(int col = Math.max(0, x0 / tileW); col < cols && col * tileW < x0 + screenW; col++)
      {
        int tile = cells[row * cols + col] & 0xff;
        if(tile < tileCount)
          tiles.paintFrame(g, tile, col * tileW - x0, row * tileH - y0, 0);
        else if(fillColor != -1)
        {
          g.setColor(fillColor);
          g.fillRect(col * tileW - x0, row * tileH - y0, tileW, tileH);
        }
      }
  }

  /* ===== sounds ===== */

  private static Player[] sounds = new Player[0];
  /** The slot each channel plays, or -1. */
  static int[]            channels = { -1, -1 };

  public static void initSounds(int n)
  {
    sounds = new Player[n];
  }

  /** Entry i of the pack becomes sound slot i; a sound the host cannot play stays empty. */
  public static void loadSound(String p_pack, int i)
  {
    BaseCanvas.openPackage(p_pack);
    byte[] data = BaseCanvas.readPackageEntry(i);
    BaseCanvas.closePackage();
    try
    {
      sounds[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
      sounds[i].realize();
      sounds[i].prefetch();
    }
    catch(Throwable ex)
    {
      sounds[i] = null;
    }
  }

  /** Plays a slot on a channel from p_startMs at p_volume percent, p_loops times (-1: endless). */
  public static void playSound(int p_channel, int p_slot, int p_startMs, int p_volume, int p_loops)
  {
    stopChannel(p_channel);
    channels[p_channel] = p_slot;
    Player player = sounds[p_slot];
    if(player == null)
      return;
    try
    {
      player.setMediaTime(p_startMs * 1000L);
      player.setLoopCount(p_loops);
      VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
      if(volume != null)
        volume.setLevel(p_volume);
      player.start();
    }
    catch(Throwable ex)
    {
      sounds[p_slot] = null;
    }
  }

  private static void stopChannel(int p_channel)
  {
    int slot = channels[p_channel];
    channels[p_channel] = -1;
    if(slot < 0 || sounds[slot] == null)
      return;
    try
    {
      sounds[slot].stop();
    }
    catch(Throwable ex)
    {
      sounds[slot] = null;
    }
  }

  public static void stopSounds()
  {
    for(int c = 0; c < channels.length; c++)
      stopChannel(c);
  }

  /** Once a frame: a channel whose sound has ended is free again. */
  public static void updateSounds()
  {
    for(int c = 0; c < channels.length; c++)
    {
      int slot = channels[c];
      if(slot >= 0 && sounds[slot] != null && sounds[slot].getState() != Player.STARTED)
        channels[c] = -1;
    }
  }

  /* ===== one animation drawn onto the back buffer ===== */

  private Sprite sprite;
  private int    x, y, anim, frame, tick, playsLeft;

  public void setSprite(Sprite p_sprite)
  {
    sprite = p_sprite;
  }

  public void setPosition(int p_x, int p_y)
  {
    x = p_x;
    y = p_y;
  }

  public void start(int p_anim, int p_plays)
  {
    anim = p_anim;
    playsLeft = p_plays;
    frame = 0;
    tick = 0;
  }

  public boolean isDone()
  {
    return playsLeft <= 0;
  }

  /** One tick: the frame moves on after its duration, and a play ends after the last frame. */
  public void advance()
  {
    if(isDone() || ++tick < sprite.getFrameDuration(anim, frame))
      return;
    tick = 0;
    if(++frame >= sprite.getFrameCount(anim))
    {
      frame = 0;
      playsLeft--;
    }
  }

  public void present()
  {
    sprite.paintSequence(BaseCanvas.buffer, anim, frame, x, y, 0, 0, 0);
  }
}
