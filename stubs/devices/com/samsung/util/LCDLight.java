package com.samsung.util;

/**
 * Stand-in for the Samsung backlight, a device API: it prints what the phone would do.
 */
public final class LCDLight
{
  public static boolean isSupported()
  {
    // Always true here; the Samsung class reports the phone's support.
    return true;
  }

  public static void on(int duration)
  {
    System.out.println("Samsung light: on for " + duration + " ms");
  }

  public static void off()
  {
    System.out.println("Samsung light: off");
  }
}
