/*
 * Full-screen host canvas from the vendor API that passes paint, key, show and pointer events to
 * its screen; it marks the screen inactive when attached and ignores events before then.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class ag extends FullCanvas implements ScreenHost
{
  private Screen screen;
  public final void setScreen(Screen argScreen) {
 	  	screen = argScreen; 
 	  	screen.setActive(false);
  }
  public final void paint(Graphics graphics) {
	    if (screen != null) screen.render(graphics);
  }
  public final void keyPressed(int keyCode) {
	    if (screen != null) screen.onKey(keyCode);
  }
  public final void hideNotify() {
	    
  }
  public final void showNotify() {
	    if (screen != null) screen.onShow();
  }
  public final void pointerPressed(int x, int y) {
	    if (screen != null) screen.onPointerPressed(x, y);
  }
}
