/*
 * Shows the game title, a licensed or unlicensed label and a size-dependent logo on a host canvas,
 * and hands any key, pointer press or command straight to the owner's onLicenseDone. The
 * constructor attaches the screen to a new host and makes it current. The host's onShow then sizes
 * the screen and loads the logo, and render draws from those fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LicenseScreen implements Screen
{
public int background;
public int foreground;
public int width;
public int height;
public String title;
public int drawn = 0;
public GameController owner;
public Canvas canvas;
public int licensed;
public Image logo = null;

  /**
   * The owner must be both a GameController and a MIDlet, as both casts are applied to it.
   */
  public LicenseScreen(Object objectOwner, String gameTitle, int hasLicense, int argBackground, int argForeground) 
  { 
    new Command("Ok", Command.OK, 1);
    canvas = (Canvas)Utils.createCanvas();
    ScreenHost host = (ScreenHost)canvas;
    host.setScreen(this);
    licensed = hasLicense;
    title = gameTitle;
    background = argBackground;
    foreground = argForeground;
    owner = (GameController)objectOwner;
    Display.getDisplay((MIDlet)owner).setCurrent(canvas);
  }

  public final void render(Graphics graphics) 
  {
    graphics.setColor(background);
    graphics.fillRect(0, 0, width, height);

    // The logo is drawn only from the second render on, as drawn is set to 1 at the end of the
    // first.
    if (drawn > 0) graphics.drawImage(logo, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);

    String text = "";

    graphics.setColor(foreground);

    if (licensed > 0)
    {
      text = "L" + "icensed";
    }
    else
    {
      text = "Unl" + "icensed";
    }

    graphics.drawString(title, width/2, 1, Graphics.TOP | Graphics.HCENTER);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString(text, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
    drawn = 1;
  }

  public final void onKey(int keyCode) 
  {
    Command cmd = null;
    onCommand(cmd);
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
    Command cmd = null;
    onCommand(cmd);
  }

  public final void onSizeChanged(int newWidth, int newHeight) 
  {
    width = newWidth;
    height = newHeight;

    String ext = "s";

    // Both sides must exceed 128 for the larger image: 128x160 loads "/firsts.png", while 176x208
    // loads "/firstb.png".
    if (width > 128 && height > 128) ext = "b";

    String name = "/first" + ext + ".png";

    logo = Utils.loadImage(name);
  }

  public final void onCommand(Command command) 
  {
    owner.onLicenseDone();
  }

}
