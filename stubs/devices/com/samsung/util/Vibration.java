package com.samsung.util;

/**
 * Stand-in for the Samsung vibrator, a device API: it prints what the phone would do.
 */
public final class Vibration
{
  public static boolean isSupported()
  {
    // Always true here; the Samsung class reports the phone's support.
    return true;
  }

  public static void start(int duration, int strength)
  {
    System.out.println("Samsung vibration: " + duration + " s at strength " + strength);
  }
}
