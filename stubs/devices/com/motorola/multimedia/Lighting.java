package com.motorola.multimedia;

/**
 * Stand-in for the Motorola backlight, a device API: it prints what the phone would do.
 */
public final class Lighting
{
  public static void backlightOn()
  {
    System.out.println("Motorola backlight: on");
  }

  public static void backlightOff()
  {
    System.out.println("Motorola backlight: off");
  }
}
