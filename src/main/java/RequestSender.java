/*
 * Shows a titled message with an Ok command over the current screen, then on any command sets
 * GameController.messageAcknowledged and returns to the screen that was current when show was
 * called.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class RequestSender extends Form implements CommandListener
{
   public Displayable previous;
   public Display display;
   public Command okCommand = new Command("Ok", Command.OK, 1);

   public RequestSender()
   {
      super("");
      setCommandListener(this);    // so we can handle commands
   }

   public final void show(Display display, String title, String msg)
   {
      previous = display.getCurrent();

      // Clears the previous message so each call shows only the new text; adding okCommand again
      // has no effect once present.
      while (size() > 0)
      {
         delete(0);
      }

      this.display = display;
      setTitle(title);
      append(msg);
      addCommand(okCommand);
      this.display.setCurrent(this);
   }

   public final void commandAction(Command c, Displayable d)
   {
      GameController.messageAcknowledged = true;
      display.setCurrent(previous);
   }

}
