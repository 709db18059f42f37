package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia tone player, a device API: it prints the tone the phone would play.
 */
public final class Sound
{
  private int frequency;
  private long duration;
  private int gain = 255;

  public Sound(int frequency, long duration)
  {
    init(frequency, duration);
  }

  public void init(int frequency, long duration)
  {
    this.frequency = frequency;
    this.duration = duration;
  }

  public void setGain(int gain)
  {
    this.gain = gain;
  }

  public void play(int loop)
  {
    System.out.println("Nokia tone: " + frequency + " Hz for " + duration + " ms at gain " + gain + ", " + loop + " time(s)");
  }
}
