import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public final class NokiaHardware extends Hardware
{
   public final boolean isVibrating()
   {
      return true;
   }

   public final void setLight(int p, int durationMillis)
   {
      try
      {
         // p is the vibration frequency, 0 to 100. An out-of-range value throws, and the exception
         // is swallowed.
         DeviceControl.startVibra(p, durationMillis);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }

   public final boolean isLightOn()
   {
      return true;
   }

   public final void setVibrating(boolean on)
   {
      try
      {
         if (on)
         {
            // Light 0 is the display backlight; level 100 is full brightness and 0 is off.
            DeviceControl.setLights(0, 100);
         }
         else
         {
            DeviceControl.setLights(0, 0);
         }
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }

   public final boolean isSoundOn()
   {
      return true;
   }

   /**
    * Plays a single tone with vibra as its frequency, at gain 128 on the 0 to 255 scale.
    */
   public final void vibrate(int vibra, long millis)
   {
      try
      {
         Sound sound = new Sound(vibra, millis);
         sound.setGain(128);
         sound.init(vibra, millis);
         sound.play(1);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }
}
