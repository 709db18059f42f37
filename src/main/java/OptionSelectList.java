/*
 * Lets the user toggle each entry of a separator-joined label list and writes the result back into
 * the caller's value buffer as separator-joined flags, 1 for selected and 0 for not. The screen
 * shown before it is restored after Ok if anything is selected.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class OptionSelectList extends List implements CommandListener
{
   public Command okCommand = new Command("Ok", Command.OK, 1);
   public Display display;
   public Displayable previous;
   public StringBuffer valueBuffer;
   private char separator;

   /**
    * Use for multiple choice string list. List entries can be
    * individually selected or de-selected and the selection flags
    * will be stored in the string buffer value
    */
   public OptionSelectList(Display display, String title,
                           StringBuffer items, StringBuffer value, char sep)
   {
      super(title, List.MULTIPLE,  Utils.split(items.toString(), sep), null);

      this.previous = display.getCurrent();
      this.separator = sep;
      this.display = display;
      this.valueBuffer = value;

      String[] values = Utils.split(value.toString(), sep);
      int i;

      // Every entry starts selected and only flags parsing to 0 clear one, so with labels A,B,C
      // and value "0,1", A is cleared while B and C stay on; a non-numeric flag makes parseInt
      // throw.
      for (i = 0; i < size(); i++)
      {
         setSelectedIndex(i, true);
      }

      for (i = 0; i < Math.min(size(), values.length); i++)
      {
         if (Integer.parseInt(values[i]) == 0)
         {
            setSelectedIndex(i, false);
         }
      }

      addCommand(okCommand);
      setCommandListener(this);    // so we can handle commands
      display.setCurrent(this);
   }

   public final void commandAction(Command c, Displayable d)
   {
      if (c == okCommand)
      {
         int submitted = 0;

         valueBuffer.delete(0, valueBuffer.length());
         for (int i = 0; i < (size()); i++)
         {
            if (isSelected(i) == true)
            {
               valueBuffer.append(separator + "1");
               submitted++;
            }
            else
            {
               valueBuffer.append(separator + "0");
            }
         }
         // With three entries and only B selected, the buffer holds ",0,1,0" before this and
         // "0,1,0" after.
         valueBuffer.deleteCharAt(0);  // delete initial separator

         // With nothing selected the buffer is still rewritten, but the list stays on screen.
         if (submitted > 0)
            display.setCurrent(previous);
      }
   }

}
