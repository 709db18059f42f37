/**
 * Canvas side of the pairing: it takes the screen that receives its events.
 */
public interface ScreenHost
{
  void setScreen(Screen argScreen);
}
