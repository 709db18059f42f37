/*
 * Routes a canvas's paint, key, pointer, command and show events to whichever Screen was last set,
 * so one canvas can host many screens. Until setScreen is first called, every event is ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FallbackCanvas extends Canvas implements CommandListener, ScreenHost
{
   private Screen screen;

   public FallbackCanvas()
   {
      super();
      // Registering here means any command later added to the canvas reaches commandAction and is
      // passed on to the screen.
      setCommandListener(this);
   }

   public final void setScreen(Screen screen)
   {
      this.screen = screen;
      // The argument must not be null, since setActive is called on it at once.
      this.screen.setActive(true);
   }

   public final void paint(Graphics g)
   {
      if (screen != null)
      {
         screen.render(g);
      }
   }

   public final void keyPressed(int k)
   {
      if (screen != null)
      {
         screen.onKey(k);
      }
   }

   public final void commandAction(Command c, Displayable d)
   {
      if (screen != null)
      {
         screen.onCommand(c);
      }
   }

   public final void hideNotify()
   {
      // No-Op
   }

   public final void showNotify()
   {
      if (screen != null)
      {
         screen.onShow();
      }
   }

   public final void pointerPressed(int x, int y)
   {
      if (screen != null)
      {
         screen.onPointerPressed(x, y);
      }
   }
}
