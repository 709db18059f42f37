package com.siemens.mp.game;

/**
 * Stand-in for the Siemens backlight, a device API: it prints what the phone would do.
 */
public final class Light
{
  public static void setLightOn()
  {
    System.out.println("Siemens light: on");
  }

  public static void setLightOff()
  {
    System.out.println("Siemens light: off");
  }
}
