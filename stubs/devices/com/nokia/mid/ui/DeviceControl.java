package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia vibrator and backlight, a device API: it prints what the phone would do.
 */
public final class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
    System.out.println("Nokia vibra: frequency " + frequency + " for " + duration + " ms");
  }

  public static void setLights(int num, int level)
  {
    System.out.println("Nokia light " + num + ": level " + level);
  }
}
