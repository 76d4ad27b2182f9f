import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from one pack entry, all numbers big-endian:
 * a 16-bit module count, each module x, y, w, h (16 bits each) in the image;
 * a 16-bit frame count, each frame a part count byte and its parts (16-bit module, dx, dy);
 * a 16-bit animation count, each animation a frame count byte and its frames (16-bit frame,
 * duration byte in ticks); then the PNG image. Frames are drawn with their top left at the given
 * position less the anchor.
 */
public class Sprite
{
  public short[][] animations = null;
  private byte[][] durations = null;
  private short[][] modules = null;
  private short[][] frames = null;
  private Image image = null;
  private byte[] imageData = null;
  private int imageStart = 0;
  private int anchorX = 0, anchorY = 0;
  private int regionX = 0, regionY = 0, regionW = -1, regionH = 0;
  private int currentFrame = 0;

  public void setImage(byte[] p_data, int p_offset)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(p_data, p_offset, p_data.length - p_offset));
      modules = new short[in.readUnsignedShort()][4];
      for(int m = 0; m < modules.length; m++)
        for(int i = 0; i < 4; i++)
          modules[m][i] = in.readShort();
      frames = new short[in.readUnsignedShort()][];
      for(int f = 0; f < frames.length; f++)
      {
        frames[f] = new short[3 * in.readUnsignedByte()];
        for(int i = 0; i < frames[f].length; i++)
          frames[f][i] = in.readShort();
      }
      animations = new short[in.readUnsignedShort()][];
      durations = new byte[animations.length][];
      for(int a = 0; a < animations.length; a++)
      {
        animations[a] = new short[in.readUnsignedByte()];
        durations[a] = new byte[animations[a].length];
        for(int i = 0; i < animations[a].length; i++)
        {
          animations[a][i] = in.readShort();
          durations[a][i] = in.readByte();
        }
      }
      imageData = p_data;
      imageStart = p_data.length - in.available();
      image = Image.createImage(p_data, imageStart, p_data.length - imageStart);
    }
    catch(Exception ex)
    {
      Renderer.logError("Sprite.setImage", "bad sprite data", ex);
    }
  }

  public void setAnchor(int x, int y)
  {
    anchorX = x;
    anchorY = y;
  }

  /** Limits drawing to a screen rectangle; a width below 0 draws without limit. */
  public void setRegion(int x, int y, int w, int h)
  {
    regionX = x;
    regionY = y;
    regionW = w;
    regionH = h;
  }

  public void setFrame(int f)
  {
    currentFrame = f;
  }

  /** Drops the decoded image; the next draw decodes it again. */
  public void release()
  {
    image = null;
  }

  public int getWidth(int m)
  {
    return modules[m][2];
  }

  public int getHeight(int m)
  {
    return modules[m][3];
  }

  /** Left, top, right and bottom of a frame's parts, relative to its position. */
  private int[] frameRect(int f)
  {
    int[] r = { 0, 0, 0, 0 };
    for(int i = 0; i < frames[f].length; i += 3)
    {
      short[] m = modules[frames[f][i]];
      int x = frames[f][i + 1], y = frames[f][i + 2];
      if(i == 0 || x < r[0]) r[0] = x;
      if(i == 0 || y < r[1]) r[1] = y;
      if(i == 0 || x + m[2] > r[2]) r[2] = x + m[2];
      if(i == 0 || y + m[3] > r[3]) r[3] = y + m[3];
    }
    return r;
  }

  public int getFrameWidth(int f)
  {
    int[] r = frameRect(f);
    return r[2] - r[0];
  }

  public int getFrameHeight(int f)
  {
    int[] r = frameRect(f);
    return r[3] - r[1];
  }

  public int getFrameCount(int anim)
  {
    return animations[anim].length;
  }

  public int getFrameDuration(int anim, int frame)
  {
    return durations[anim][frame];
  }

  /** Fills r with the screen rectangle (left, top, right, bottom) of an animation frame. */
  public void getBounds(int[] r, int anim, int frame, int x, int y, int flags)
  {
    int[] fr = frameRect(animations[anim][frame]);
    r[0] = x - anchorX + fr[0];
    r[1] = y - anchorY + fr[1];
    r[2] = x - anchorX + fr[2];
    r[3] = y - anchorY + fr[3];
  }

  public void paintFrame(Graphics g, int f, int x, int y, int flags)
  {
    paintFrame(g, f, x, y, flags, 0, 0, false);
  }

  /** Draws frame f at (x + dx, y + dy); p_noAnchor draws it without the anchor offset. */
  public void paintFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy, boolean p_noAnchor)
  {
    if(image == null)
      image = Image.createImage(imageData, imageStart, imageData.length - imageStart);
    if(!p_noAnchor)
    {
      x -= anchorX;
      y -= anchorY;
    }
    if(regionW >= 0)
      g.clipRect(regionX, regionY, regionW, regionH);
    for(int i = 0; i < frames[f].length; i += 3)
    {
      short[] m = modules[frames[f][i]];
      g.drawRegion(image, m[0], m[1], m[2], m[3], 0, x + dx + frames[f][i + 1], y + dy + frames[f][i + 2], Graphics.TOP | Graphics.LEFT);
    }
  }

  public void paintSequence(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy)
  {
    paintFrame(g, animations[anim][frame], x, y, flags, dx, dy, false);
  }

  /** Draws the frame of an animation that setFrame chose. */
  public void paintIndexed(Graphics g, int anim, int x, int y, int flags)
  {
    paintSequence(g, anim, currentFrame < animations[anim].length ? currentFrame : 0, x, y, flags, 0, 0);
  }
}
