import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public final class NokiaHardware extends Hardware
{
   public final boolean hasVibration()
   {
      return true;
   }

   public final void vibrate(int frequency, int durationMillis)
   {
      try
      {
         // The frequency runs from 0 to 100. An out-of-range value throws, and the exception
         // is swallowed.
         DeviceControl.startVibra(frequency, durationMillis);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }

   public final boolean hasLight()
   {
      return true;
   }

   public final void setLight(boolean on)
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

   public final boolean hasSound()
   {
      return true;
   }

   /**
    * Plays a single tone of the given frequency, at gain 128 on the 0 to 255 scale.
    */
   public final void playTone(int frequency, long millis)
   {
      try
      {
         Sound sound = new Sound(frequency, millis);
         sound.setGain(128);
         sound.init(frequency, millis);
         sound.play(1);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }
}
