/*
 * Standard canvas host that passes paint, key, command, show, resize and pointer events to its
 * screen, ignoring them until setScreen has run, and listens to its own commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class c extends Canvas implements ScreenHost, CommandListener
{
  private Screen screen;
  
  public c()
  {
    this.setCommandListener(this);
  }
  
  public final void setScreen(Screen argScreen) 
  {
 	  	screen = argScreen; 
		try
		{
		  // Any failure to enter full-screen mode is ignored, so the screen is still attached and
		  // activated.
		  setFullScreenMode(true);   
		}
		catch (Exception e) { }
 	  	screen.setActive(true);
  }

  public final void paint(Graphics graphics) 
  {
     if (screen != null) screen.render(graphics);
  }

  public final void keyPressed(int keyCode) 
  {
     if (screen != null) screen.onKey(keyCode);
  }

  public final void commandAction(Command c, Displayable d) 
  {
     if (screen != null) screen.onCommand(c);
  }
  public final void hideNotify() 
  {
  }

  public final void showNotify()
  {
     if (screen != null) screen.onShow();
  }

  public final void sizeChanged(int w, int h)
  {
     if (screen != null) screen.onSizeChanged(w, h);
  }

  public final void pointerPressed(int x, int y)
  {
     if (screen != null) screen.onPointerPressed(x, y);
  }
}
