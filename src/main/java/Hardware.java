/**
 * Default device with no light, vibration or sound: every setter does nothing and every capability
 * check returns false.
 */
public class Hardware 
{
  public void setLight(boolean on) {
  }

  public boolean hasVibration() {
    return false;
  }

  public void playTone(int frequency, long millis) {
  }

  public void vibrate(int frequency, int durationMillis) {
  }  

  public boolean hasLight() {
    return false;
  }

  public boolean hasSound() {
    return false;
  }
}
