/*
 * Drives vibration, the light and single tones through the Siemens game classes, reporting all
 * three as present without asking the device. Any exception from the device calls is swallowed, so
 * failures pass without notice to the caller.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

public final class SiemensHardware extends Hardware
{
   public final boolean hasVibration()
   {
      return true;
   }

   /**
    * Vibrates for durationMillis; frequency has no effect here.
    */
   public final void vibrate(int frequency, int durationMillis)
   {
      try
      {
         Vibrator.triggerVibrator(durationMillis);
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
            Light.setLightOn();
         }
         else
         {
            Light.setLightOff();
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

   public final void playTone(int frequency, long millis)
   {
      try
      {
         // millis is cast to int, so values above
         // Integer.MAX_VALUE wrap.
         Sound.playTone(frequency, (int) millis);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }
}
