package com.motorola.multimedia;

/**
 * Stand-in for the Motorola vibrator, a device API: it prints what the phone would do.
 */
public final class Vibrator
{
  private static int tone = 0;

  public static void setVibrateTone(int vibrateTone)
  {
    tone = vibrateTone;
  }

  public static void vibrateFor(int duration)
  {
    System.out.println("Motorola vibrator: tone " + tone + " for " + duration + " ms");
  }
}
