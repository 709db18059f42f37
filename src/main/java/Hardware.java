/**
 * Default device with no vibration, light or sound; every query reports false and every action
 * does nothing.
 */
public class Hardware 
{
  public void setVibrating(boolean vibrating) {
  }

  public boolean isVibrating() {
    return false;
  }

  public void vibrate(int duration, long volume) {
  }

  public void setLight(int light, int level) {
  }  

  public boolean isLightOn() {
    return false;
  }

  public boolean isSoundOn() {
    return false;
  }
}
