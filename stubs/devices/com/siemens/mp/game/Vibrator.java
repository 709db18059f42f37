package com.siemens.mp.game;

/**
 * Stand-in for the Siemens vibrator, a device API: it prints what the phone would do.
 */
public final class Vibrator
{
  public static void triggerVibrator(int duration)
  {
    System.out.println("Siemens vibrator: " + duration + " ms");
  }
}
