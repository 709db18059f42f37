/*
 * Callbacks a host canvas passes to the screen it shows: drawing, keys, pointer, resizing,
 * commands, showing and activation.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void render(Graphics g);
  void onKey(int key);
  void onShow();
  void setActive(boolean status);
  void onSizeChanged(int newWidth, int newHeight);
  void onPointerPressed(int x, int y);
  void onCommand(Command command);
}
