/*
 * Static helpers for choosing a host canvas and a device class by probing which classes exist,
 * loading images, showing alerts and reading app properties. They also cover a separator-prefixed
 * hex text codec, field splitting, a numeric code from text, and language vocabulary cached in
 * RecordStorage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Utils 
{
  /**
   * Tries the vendor full-screen host "ag", then "c" when GameCanvas exists, and finally FallbackCanvas.
   */
  public static Object createCanvas()
  {
    Class screenClass = null;
    boolean loaded = false;

    Object object = null;

    try
    {
       Class.forName("com.nokia.mid.ui.FullCanvas");
       screenClass = Class.forName("ag");
       object = screenClass.newInstance();
       loaded = true;
     }
    catch (Exception e) { }

    // Each probe first checks that the required API class exists, so a missing API lands in the
    // catch and the next option is tried.
    if (!loaded)
    {
      try
      {
        Class.forName("javax.microedition.lcdui.game.GameCanvas");
        screenClass = Class.forName("c");
        object = screenClass.newInstance();
        loaded = true;
      }
      catch (Exception e) { }
    }

    try
    {
      // Fall back to the plain canvas when no vendor canvas is available
      if (!loaded)
      {
        screenClass = Class.forName("FallbackCanvas");
      }

      // The object returned is the instance created here from whichever class was chosen.
      object = screenClass.newInstance();
    }
    catch (Exception e)
    {
      System.out.println(e); 
    }

    return object;
  }

  /**
   * Sums the characters onto 1371 + increment, multiplies by 9713 + modulate/937, adds increment
   * and keeps the four digits before the last: "AB" with 0 and 0 gives 1502, then 14588926, then
   * 8892.
   */
  public static int computeCode(String text, int increment, int modulate)
  {
    long t = 1371 + increment;
    int n = text.length();

    for (int i = 0; i < n; i++)
      t += text.charAt(i);

    String newText = "" + (t * (9713 + modulate/937) + increment);
    int totalLength = newText.length();
    newText = newText.substring(totalLength - 5, totalLength - 1);

    return Integer.parseInt(newText);
  }

  /**
   * Sleeps on a helper thread and joins it; interrupts are ignored, so an interrupted join returns
   * early.
   */
  public static void sleep(final long msecs)
  {
    Thread thread = new Thread()
    {
      public long delay = msecs;

      public final void run()
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException e) 
        {
        }
      }
    };

    thread.start();

    try
    {
      thread.join();
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * Returns null for an empty name or when the image can't be read.
   */
  public static Image loadImage(String fileName)
  {
    Image image = null;

    if (fileName.length() > 0)
    {
      try
      { 
        image = Image.createImage(fileName); 
      }
      catch (IOException e) 
      { 
      }
    }

    return image;
  }

  /**
   * Text not starting with the separator is returned unchanged. Otherwise a separator is appended
   * and each code between separators is parsed as hex, so "~41~42" gives "AB".
   */
  public static String decodeHex(String text, char separator)
  {
    String result = "";

    int textLength = text.length();

    if (textLength > 0 &&
        text.charAt(0) == separator)
    {
      text += separator;
      String code = "";
      textLength ++;

      for (int j = 1; j < textLength; j++)
      {
        char c = text.charAt(j);

        if (c == separator)
        {
          result += (char)Integer.parseInt(code, 16);
          code = "";
        }
        else
        {
          code += c;
        }
      }
    }
    else
    {
      result = text;
    }

    return result;
  }

  /**
   * The inverse of decodeHex: "AB" with '~' gives "~41~42".
   */
  public static String encodeHex(String text, char separator)
  {
    int n = text.length();
    String result = "";

    for (int i = 0; i < n; i++)
    {
      result += separator + Integer.toHexString(text.charAt(i));
    }

    return result;
  }

  /**
   * A separator is appended so the last field is counted and closed: "a,b" gives two fields, "a,"
   * gives "a" and "", and empty text gives an empty array.
   */
  public static String[] split(String text, char separator)
  {
    String[] fields;
    int length = text.length();

    int count = 0;

    if (length > 0)
    {
      text += separator;
      length += 1;

      for (int i = 0; i < length; i++)
      {
        if (text.charAt(i) == separator) count ++;
      }
    }
  
    fields = new String[count];

    count = 0;

    String temp = "";

    for (int i = 0; i < length; i++)
    {
      char c = text.charAt(i);

      if (c == separator)
      {
        fields[count ++] = temp;
        temp = "";
      }
      else
      {
        temp += c;
      }
    }

    return fields;
  }

  /**
   * Falls back to defaultValue when the property is absent or the lookup throws
   * NullPointerException.
   */
  public static String getProperty(MIDlet midlet, String property, String defaultValue)
  {
    String result = null;

    try
    {
       result = midlet.getAppProperty(property);
    }
    catch (NullPointerException e) { };

    if (result == null) result = defaultValue;

    return result;
  }

  public static void showAlert(Display display, String header, String iconFile, String text, AlertType type)
  {
     Alert alert = new Alert(header, text, Utils.loadImage(iconFile), type);
     // The alert stays until the user dismisses it; an icon that can't be loaded leaves it without
     // one.
     alert.setTimeout(Alert.FOREVER);
     display.setCurrent(alert);
  }

  /**
   * Entries end at entrySeparator and are hex-decoded into the next slot, and digits before
   * indexSeparator set that slot: "3=~41|B|" with count 5 gives "A" at 3 and "B" at 4. Text after
   * the last entrySeparator is dropped, unnamed slots stay null, and an index of count or more
   * throws.
   */
  public static String[] splitFields(String text, int count, char entrySeparator, char indexSeparator, char hexSeparator)
  {
    String[] complexVoc = new String[count];
    int index = 0;

    int length = text.length();
    String temp = "";

    for (int i = 0; i < length; i++)
    {
      char c = text.charAt(i);

      if (c == entrySeparator)
      {
        complexVoc[index] = Utils.decodeHex(temp, hexSeparator);
        index ++;
        temp = "";
      }
      else if (c == indexSeparator)
      {
        index = Integer.parseInt(temp);
        temp = "";
      }
      else
      {
        temp += c;
      }
    }

    return complexVoc;
  }

  /**
   * Appends the stored language id and name, or the defaults, to the given buffers and returns the
   * vocabulary array of size total.
   */
  public static String[] loadLanguage(RecordStorage storage, 
                                        String defaultId, String defaultName, 
                                        String tmpVoc, 
                                        StringBuffer idBuffer, 
                                        StringBuffer nameBuffer, 
                                        int total)
  {
    idBuffer.append(storage.load("_lang_ID", defaultId));
    nameBuffer.append(storage.load("_lang_Name", defaultName));

    String complexVocText = storage.load("_lang_Voc1", "");
    complexVocText += storage.load("_lang_Voc2", "");
    complexVocText += storage.load("_lang_Voc3", "");

    String[] complexVoc;

    // With no stored vocabulary, tmpVoc is parsed and written back as "index=word|" entries split
    // into thirds over three records, which the other branch joins again.
    if (complexVocText.length() < 1)
    {
      complexVoc = Utils.splitFields(tmpVoc, total, '|', '=', '~');
  
      String vocText = "";

      for (int i = 0; i < complexVoc.length; i++)
      {
        String word = complexVoc[i];
        if (word != null)
        {
          vocText += i + "=" + word + "|";
        }
      }

      int oneThird = vocText.length()/3;

      storage.save("_lang_Voc1", vocText.substring(0, oneThird));
      storage.save("_lang_Voc2", vocText.substring(oneThird, oneThird*2));
      storage.save("_lang_Voc3", vocText.substring(oneThird*2));
    }
    else
    {
      complexVoc = Utils.splitFields(complexVocText, total, '|', '=', '~');
    }

    return complexVoc;
  }

  /**
   * Probes four vendor API sets in order and loads the matching Hardware subclass by name; if none
   * is found or it can't be created, a plain Hardware is returned.
   */
  public static Hardware createDevice()
  {
    Hardware device = null;
    Class deviceClass = null;
    int vendor = 0;

    try
    {
       Class.forName("com.nokia.mid.ui.DeviceControl");
       Class.forName("com.nokia.mid.sound.Sound");
       deviceClass = Class.forName("NokiaHardware");
       vendor = 1;
     }
    catch (Exception e) { }

    if (vendor == 0)
    {
      try
      {
        Class.forName("com.siemens.mp.game.Vibrator");
        Class.forName("com.siemens.mp.game.Light");
        Class.forName("com.siemens.mp.game.Sound");
        deviceClass = Class.forName("SiemensHardware");
        vendor = 2;
      }
      catch (Exception e) { }
    }

    if (vendor == 0)
    {
      try
      {
        Class.forName("com.motorola.multimedia.Vibrator");
        Class.forName("com.motorola.multimedia.Lighting");
        deviceClass = Class.forName("MotorolaHardware");
        vendor = 3;
      }
      catch (Exception e) { }
    }

    if (vendor == 0)
    {
      try
      {
        Class.forName("com.samsung.util.Vibration");
        Class.forName("com.samsung.util.LCDLight");
        deviceClass = Class.forName("SamsungHardware");
        vendor = 4;
      }
      catch (Exception e) { }
    }

    if (vendor > 0)
    {
      try
      {
        device = (Hardware)deviceClass.newInstance();
      }
      catch (Exception e)
      {
        vendor = 0;
      }
    }

    if (vendor == 0) device = new Hardware();

    return device;
  }
}
