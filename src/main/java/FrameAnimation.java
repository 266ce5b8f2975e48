/*
 * Draws one frame of a horizontal strip image: the strip is clipped to a frame-sized window whose
 * bottom-left corner is the position, and shifted left by currentFrame frame widths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation
{
	public Image image;
  public boolean visible = true;

  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int currentFrame;
  public int posX = 0;
  public int posY = 0;

  public FrameAnimation(Image img, int fw, int fh)
  {
    image = img;

    frameWidth = fw;
    frameHeight = fh;
    // Frames lie side by side, e.g. a 96-pixel strip of 16-pixel frames gives 6.
    frameCount = image.getWidth() / frameWidth;
  }

  public void setFrame(int frame)
  {
    currentFrame = frame;
  }

  public void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }

  public void nextFrame()
  {
    // Steps backward, wrapping from frame 0 to the last.
    if (--currentFrame < 0)
      currentFrame = frameCount - 1;
  }

  public void paint(Graphics g)
  {
    if (visible == true)
    {
      g.setClip(posX, posY - frameHeight, frameWidth, frameHeight);
      g.drawImage(image, posX - (currentFrame * frameWidth), posY, (Graphics.BOTTOM | Graphics.LEFT));
    }
  }
}
