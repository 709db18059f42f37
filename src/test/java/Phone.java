import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, in this JVM, and works its screens as a
 * user would: keys on canvases, commands on lists and forms.
 */
public final class Phone
{
  private static final File HOME;

  static
  {
    try
    {
      // One home per JVM, shared by every start.
      HOME = Files.createTempDirectory("phone").toFile();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    // MicroEmulator keeps its file record stores under user.home.
    System.setProperty("user.home", HOME.getPath());
  }

  /**
   * Starts the MIDlet with Server-URL in its JAD; fresh drops the stored records first.
   */
  public static GameController start(String server, boolean fresh) throws Exception
  {
    File stores = new File(HOME, ".microemulator");
    if (fresh && stores.exists())
    {
      // Deepest paths first, so each directory is empty when deleted.
      Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
    File jad = new File(HOME, "Penalty.jad");
    try (FileWriter out = new FileWriter(jad))
    {
      // The two properties startApp reads.
      out.write("MIDlet-Name: Penalty\nServer-URL: " + server + "\n");
    }
    // The system loader gives the MIDlet the same classes as the test, so casts and static fields
    // match; "file" keeps records under HOME.
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--propertiesjad", jad.getPath(), "GameController" });
    return (GameController) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the MIDlet and passes the licence note: the main menu is shown. */
  public static GameController startToMenu(String server, boolean fresh) throws Exception
  {
    GameController midlet = start(server, fresh);
    ((c) ((LicenseScreen) waitForScreen(midlet, LicenseScreen.class)).canvas).keyPressed(53);
    return midlet;
  }

  public static Displayable current(GameController midlet)
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits for a list, form or text box with this title. */
  public static Displayable waitFor(GameController midlet, String title) throws Exception
  {
    // Up to 400 × 50 ms = 20 s; no current screen counts as no title.
    for (int i = 0; i < 400 && !title.equals(current(midlet) == null ? null : current(midlet).getTitle()); i++)
    {
      Thread.sleep(50);
    }
    // After the timeout this fails with the title actually shown.
    assertEquals(title, current(midlet).getTitle());
    return current(midlet);
  }

  public static void waitFor(GameController midlet, Displayable shown) throws Exception
  {
    for (int i = 0; i < 400 && current(midlet) != shown; i++)
    {
      Thread.sleep(50);
    }
    assertEquals(shown, current(midlet));
  }

  /** Waits for a host canvas showing a Screen of this class, and returns the Screen. */
  public static Object waitForScreen(GameController midlet, Class<?> type) throws Exception
  {
    for (int i = 0; i < 400 && !type.isInstance(screen(current(midlet))); i++)
    {
      Thread.sleep(50);
    }
    assertEquals(type, screen(current(midlet)).getClass());
    return screen(current(midlet));
  }

  /** Chooses the row with this label in the list with this title. */
  public static void choose(GameController midlet, String title, String label) throws Exception
  {
    ItemListScreen list = (ItemListScreen) waitFor(midlet, title);
    for (int i = 0; i < list.size(); i++)
    {
      if (list.getString(i).equals(label))
      {
        list.setSelectedIndex(i, true);
        // Setting the index alone selects nothing; the command acts on it.
        list.commandAction(list.selectCommand, list);
        return;
      }
    }
    throw new AssertionError("no row " + label + " in " + title);
  }

  /** The Screen a host canvas forwards to. */
  public static Object screen(Displayable canvas) throws Exception
  {
    // Anything but a canvas gives null, which isInstance rejects.
    return canvas instanceof Canvas ? field(canvas, "screen") : null;
  }

  /**
   * Negative values are raw key codes; others are game actions mapped to the canvas's key code.
   */
  public static void key(PenaltyGame game, int action) throws Exception
  {
    ((c) game.canvas).keyPressed(action < 0 ? action : game.canvas.getKeyCode(action));
  }

  /** A key, then fire: one move toward that side. */
  public static void move(PenaltyGame game, int action) throws Exception
  {
    key(game, action);
    key(game, Canvas.FIRE);
  }

  public static String text(Form form)
  {
    String text = "";
    for (int i = 0; i < form.size(); i++)
    {
      if (form.get(i) instanceof StringItem) text += ((StringItem) form.get(i)).getText();
    }
    return text;
  }

  public static Object field(Object object, String name) throws Exception
  {
    // getDeclaredField looks only in the object's own class, not in its superclasses.
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
