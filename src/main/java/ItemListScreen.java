/*
 * Shows an implicit list of titled entries with images and turns its commands into ChoiceListener
 * calls: selection reports the chosen index, while back and exit report leave codes. The
 * constructor makes itself the current display, so building one is enough to show it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Navigation List
 *
 */
public final class ItemListScreen extends List implements CommandListener
{
   public Command selectCommand;
   public Command backCommand;
   public Command exitCommand;
   private ChoiceListener listener;

   public ItemListScreen(ChoiceListener listener, Display display,
                     String title, ListItem items[], int index,
                     String selectLabel, String backLabel, String exitLabel)
   {
      super(title, List.IMPLICIT);
                                 // Command(string,type,priority)
      selectCommand = new Command(selectLabel, Command.ITEM, 1);

      // Either label may be null, in which case that command is neither made nor added and its
      // field stays null.
      if (backLabel != null)
      {
         backCommand = new Command(backLabel, Command.BACK, 2);
         addCommand(backCommand);
      }

      if (exitLabel != null)
      {
         exitCommand = new Command(exitLabel, Command.EXIT, 10);
         addCommand(exitCommand);
      }

      this.listener = listener;

      for (int i = 0; i < items.length; i++)
      {
                                 // append(string, image)
         append(items[i].title, Utils.loadImage(items[i].data));
      }

      addCommand(selectCommand);
      setCommandListener(this);    // so we can handle commands

      // Out-of-range indexes, such as -1 or one equal to the item count, leave the list's default
      // selection.
      if ((index >= 0) && (index <= (size() - 1)))
         setSelectedIndex(index, true);
      display.setCurrent(this);
   }

   public final void commandAction(Command c, Displayable d)
   {
      int index = getSelectedIndex();

      // Any other command, such as the list's own select command on an implicit list, is treated
      // as a selection.
      if ((c != selectCommand) && (c != backCommand) && (c != exitCommand))
         c = selectCommand;

      if ((c == selectCommand) && (index >= 0))
         listener.onSelect(index);

      // Back maps to 1 and exit to 2, the codes onLeave uses for going up and exiting.
      if (c == backCommand)
         listener.onLeave(1);

      if (c == exitCommand)
         listener.onLeave(2);
   }
}
