/*
 * Builds a tree menu from flat entries of the form code|title|data, where a child's code is its
 * parent's code plus one character, and shows one level at a time. Selecting an entry with
 * children opens that level, selecting a leaf passes its code as an int to the controller, back
 * climbs a level and exit destroys the app. current tracks the level on show.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class NavigationMenu implements ChoiceListener
{
   public Vector children = new Vector();
   public GameController app;
   public String rootLabel;
   public String[] items;
   public ListItem current;
   public ItemListScreen list = null;
   public String[] commands;
   public Display display;

   public NavigationMenu(GameController app, Display display, String[] cmds,
                           String rootName, String items[], int rootCode)
   {
      this.app = app;
      this.items = items;
      this.rootLabel = rootName;
      this.display = display;
      this.commands = cmds;
      current = new ListItem( "" + rootCode, "", "");
      // Going up once from rootCode trims it to the empty code, so the root level opens; e.g.
      // rootCode 3 gives "3", then "", and top-level entry "3" is highlighted.
      onLeave(1);
   }


   public final void refresh()
   {
      int sel;
      // The selection is read first because loadChildren replaces list with a new screen.
      sel = list.getSelectedIndex();
      loadChildren(current);
      list.setSelectedIndex(sel, true);
   }

   private void loadChildren(ListItem pItem)
   {
      String menuitem[];
      ListItem item = null;
      int i;
      int level = pItem.code.length();
      int index = 0;
      children.removeAllElements();

      for (i = 0; i < items.length; i++)
      {
         menuitem = Utils.split(items[i], '|');
         item = new ListItem(menuitem[0], menuitem[1], menuitem[2]);
         if ((item.code.length() == level + 1) && item.code.startsWith(pItem.code))
         {
            children.addElement(item);
            // current still holds the level being left, so going back from level "25" to "2"
            // highlights entry "25".
            if (item.code.compareTo(current.code) == 0)
            {
               index = children.size() - 1;
            }
         }
      }

      ListItem marray[] = new ListItem[children.size()];
      children.copyInto(marray);
      current.code = pItem.code;
      current.title = pItem.title;

      // Back is offered only below the root and exit only at the root.
      list = new ItemListScreen(this, display, pItem.title, marray, index, commands[0],
                              ((level > 0) ? commands[1] : null),
                              ((level > 0) ? null : commands[2]));
   }

   public final void onSelect(int selection)
   {
      ListItem item;
      String[] menuitem;
      item = (ListItem) children.elementAt(selection);
      int len = item.code.length();
      boolean match = false;
      int i = 0;

      while ((i < items.length) && !match)
      {
         menuitem = Utils.split(items[i], '|');
         // A child is any entry one character longer that starts with the chosen code.
         if (menuitem[0].length() == len + 1 && menuitem[0].startsWith(item.code))
            match = true;
         else
            ++i;
      }

      if (match == true)
      {
         loadChildren(item);
      }
      else
      {  // get int code of leaf item
         // For example, leaf code "21" is passed as 21.
         app.selectItem(Integer.parseInt(item.code));
      }
   }

   public final void onLeave(int action)
   {
      ListItem item;
      String[] menuitem;
      String code;
      switch (action)
      {
         case 1:  // back one level, up-navigation
            code = current.code.substring(0, current.code.length() - 1);
            boolean match = false;
            int i = 0;
            item = new ListItem( "", rootLabel, "");
            while ((i < items.length) && !match)
            {
               menuitem = Utils.split(items[i], '|');
               if (menuitem[0].compareTo(code) == 0)
               {
                  match = true;
                  item = new ListItem(menuitem[0], menuitem[1], menuitem[2]);
               }
               else
                  ++i;
            }
            loadChildren(item);
            break;

         // Any action other than 1, including 2 from the exit command, exits.
         default: // exit
            app.destroyApp(false);
            break;
      }
   }

}
