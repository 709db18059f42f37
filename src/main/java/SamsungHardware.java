/*
 * Drives vibration and the screen light through Samsung utility classes, asking them whether each
 * is supported; errors from the device calls are swallowed.
 */
import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

/**
 * General hardware for Samsung phones.
 */
public final class SamsungHardware extends Hardware
{
   public final boolean hasVibration()
   {
      return Vibration.isSupported();
   }

   public final void vibrate(int frequency, int durationMillis)
   {
      try
      {
         // The duration is passed in whole seconds, so 2500 ms gives 2 and anything under 1000
         // gives 0; frequency is unused.
         Vibration.start(durationMillis / 1000, 3);
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }

   public final boolean hasLight()
   {
      return LCDLight.isSupported();
   }

   public final void setLight(boolean on)
   {
      try
      {
         if (on)
         {
            LCDLight.on(5000);
         }
         else
         {
            LCDLight.off();
         }
      }
      catch (Exception ex)
      {
         // No-Op
      }
   }
}
