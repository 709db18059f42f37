/*
 * Opens a text box over the current display and remembers what was showing. On Ok it copies the
 * text into the caller's buffer, sets result and returns to that screen; no other command is
 * handled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Text entry box that writes the accepted text back into the given buffer

public final class TextInputBox extends TextBox implements CommandListener
{
public Command okCommand = new Command("Ok", Command.OK, 1);
public StringBuffer inputText;
public Displayable parent;
public boolean result;
public Display display;

  public TextInputBox(
                      Display argDisplay, 
                      String label, 
                      StringBuffer text, int maxSize)
  {
    // The initial text is cut to maxSize, since TextBox rejects longer text: 30 characters with
    // maxSize 20 start with the first 20.
    super(label, text.toString().substring(0, text.length() > maxSize ? maxSize : text.length()), maxSize, TextField.ANY);
    parent = argDisplay.getCurrent();
    addCommand(okCommand);
    setCommandListener(this);
    inputText = text;
    result = false;
    display = argDisplay;
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable d) 
  {
    if (command == okCommand)
    {
      inputText.delete(0, inputText.length());
      inputText.append(getString());
      result = true;
      display.setCurrent(parent);
    }
  }
}
