/*
 * Drives vibration and the backlight through the Motorola multimedia classes, reporting both as
 * present without asking the device; errors from the device calls are swallowed.
 */
import com.motorola.multimedia.Lighting;
import com.motorola.multimedia.Vibrator;

public final class MotorolaHardware extends Hardware
{
   public final boolean hasVibration()
   {
      return true;
   }

   /**
    * Only durationMillis is used; frequency has no effect.
    */
   public final void vibrate(int frequency, int durationMillis)
   {
      try
      {
         Vibrator.setVibrateTone(2);
         Vibrator.vibrateFor(durationMillis);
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
            Lighting.backlightOn();
         }
         else
         {
            Lighting.backlightOff();
         }
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }
}
