package com.siemens.mp.game;

/**
 * Stand-in for the Siemens tone player, a device API: it prints the tone the phone would play.
 */
public final class Sound
{
  public static void playTone(int frequency, int duration)
  {
    System.out.println("Siemens tone: " + frequency + " Hz for " + duration + " ms");
  }
}
