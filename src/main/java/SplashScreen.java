/*
 * Shows one logo centered over a background fill on a host canvas, picking the image by screen
 * size, and ignores all input. Showing the canvas calls onShow, which sizes the screen and loads
 * "/" + prefix + a size letter + ".png" before render draws it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen implements Screen
{
public int background;
public int width;
public int height;
private String prefix;
public Canvas canvas;
public Image logo = null;

  public SplashScreen(Object argOwner, int argBackground, String argPrefix) 
  { 
    canvas = (Canvas)Utils.createCanvas();
    ScreenHost host = (ScreenHost)canvas;
    host.setScreen(this);
    prefix = argPrefix;
    background = argBackground;
    Display.getDisplay((MIDlet)argOwner).setCurrent(canvas);
  }

  public final void render(Graphics graphics) 
  {
    graphics.setColor(background);
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(logo, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
  }

  public final void onKey(int keyCode) 
  {
  }

  public final void setActive(boolean argStatus) 
  {
  }

  public final void onShow()
  {
    onSizeChanged(canvas.getWidth(), canvas.getHeight());
  }

  public final void onPointerPressed(int x, int y)
  {
  }

  public final void onSizeChanged(int newWidth, int newHeight) 
  {
    width = newWidth;
    height = newHeight;

    String ext = "t";

    // The checks run in order, so the later one wins: 128x128 gives "s", 176x208 gives "b" and
    // 240x180 stays "s".
    if (width >= 128 && height >= 128) ext = "s";
    if (width >= 170 && height >= 200) ext = "b";

    String name = "/" + prefix + ext + ".png";

    logo = Utils.loadImage(name);
  }

  public final void onCommand(Command command) 
  {
  }
}
