/*
 * Drives the GameController MIDlet through Phone in MicroEmulator's headless host, on the same
 * JVM, and checks each local job of the MIDlet. These jobs are the start sequence of splash,
 * licence note and menu, walking the menu tree, a whole two-player game down to a goal, and
 * options and name kept over a restart. The last test instead loads the built classes with the
 * target/stubs directory through its own class loader and drives the device object that
 * createDevice returns. The MIDlet switches screens on its own threads, so every step waits for a
 * title, a Displayable or a Screen class before acting on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The jobs of the MIDlet on one phone, through the real MIDlet in MicroEmulator.
 */
public class GameControllerTest
{
  @Test
  public void startShowsSplashThenUnlicensedNoteThenMenu() throws Exception
  {
    GameController midlet = Phone.start("", true);
    Phone.waitForScreen(midlet, SplashScreen.class);
    LicenseScreen licence = (LicenseScreen) Phone.waitForScreen(midlet, LicenseScreen.class);
    // The records were wiped, so "_Status" is absent and startApp falls back to "0"; the title is
    // the MIDlet-Name that Phone writes into the JAD.
    assertEquals(0, licence.licensed);
    assertEquals("Penalty", licence.title);
    ((c) licence.canvas).keyPressed(53);

    // Only the three one-digit codes of returnToMenu's eight items show at the top; the two-digit
    // ones appear under their parent, as the Online list below shows.
    ItemListScreen menu = (ItemListScreen) Phone.waitFor(midlet, "Penalty");
    assertEquals(3, menu.size());
    assertEquals("Two players", menu.getString(0));
    assertEquals("Online", menu.getString(1));
    assertEquals("Settings", menu.getString(2));
    midlet.exit();
  }

  @Test
  public void menuTreeOpensBranchGoesBackWithItSelectedAndExits() throws Exception
  {
    GameController midlet = Phone.startToMenu("", true);
    Phone.choose(midlet, "Penalty", "Online");
    ItemListScreen online = (ItemListScreen) Phone.waitFor(midlet, "Online");
    assertEquals("Play", online.getString(0));
    assertEquals("Registration", online.getString(1));
    assertEquals("Languages", online.getString(2));

    online.commandAction(online.backCommand, online);
    ItemListScreen top = (ItemListScreen) Phone.waitFor(midlet, "Penalty");
    // Back from a branch leaves that branch's row selected in its parent, here Online at index 1.
    assertEquals(1, top.getSelectedIndex());

    top.commandAction(top.exitCommand, top);
    // Exit destroys the MIDlet, so MicroEmulator keeps no context for it.
    assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void twoPlayersPlayInAllDirectionsToAGoalAndBackToTheMenu() throws Exception
  {
    GameController midlet = Phone.startToMenu("", true);
    Phone.choose(midlet, "Penalty", "Two players");
    PenaltyGame game = GameController.game(midlet);
    Phone.waitFor(midlet, game.canvas);
    // The message is the first name plus messages[108]: "Red" + ", your move".
    assertEquals("Red, your move", game.message);

    // Positions read column|row and each move goes two cells, so from the start at 14|20, red's UP
    // lands on 14|18. The nine moves use all eight directions, GAME_A to GAME_D being the
    // diagonals.
    int[][] turns = {
      { Canvas.UP, Canvas.GAME_B, Canvas.RIGHT },     // red: to 14|18, 16|16, 18|16
      { Canvas.DOWN, Canvas.GAME_D, Canvas.GAME_C },  // blue: 18|18, 20|20, 18|22
      { Canvas.LEFT, Canvas.LEFT, Canvas.GAME_A } };  // red: 16|22, 14|22, 12|20
    for (int t = 0; t < turns.length; t++)
    {
      for (int m = 0; m < 3; m++) Phone.move(game, turns[t][m]);
      // Three moves end a turn and switchTeam flips the side: turn 0 (red) leaves team 1 to move,
      // turn 1 leaves team 0 and turn 2 leaves team 1.
      assertEquals(t % 2 == 0 ? 1 : 0, game.currentTeam);
    }
    // In mode 0 endTurn sends nothing, so each move stays appended as "column|row=" across all
    // three turns.
    assertEquals("14|18=16|16=18|16=18|18=20|20=18|22=16|22=14|22=12|20=", game.moveHistory);
    assertEquals("Blue, your move", game.message);

    // Six steps left: the sixth would be the wall on column 0, so the cursor stays on column 2.
    for (int i = 0; i < 6; i++) Phone.key(game, Canvas.LEFT);
    assertEquals(2, Phone.field(game, "cursorCol"));
    // Five steps right bring the cursor from column 2 back to 12, the ball's column, so the
    // cursor-only keys leave the position as it was.
    for (int i = 0; i < 5; i++) Phone.key(game, Canvas.RIGHT);

    int[] toGoal = { Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP,
      Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP, Canvas.UP };
    // These eleven moves, spread over several turns, carry the ball up into the goal at the top,
    // which ends the game.
    for (int i = 0; i < toGoal.length; i++) Phone.move(game, toGoal[i]);
    assertTrue(game.gameOver);
    assertEquals("Red scores!", game.message);

    // A negative action goes through Phone.key unchanged as a raw key code; -7 opens the game menu
    // titled "Game", whose Back returns to the board.
    Phone.key(game, -7);
    Phone.choose(midlet, "Game", "Back");
    Phone.waitFor(midlet, game.canvas);
    Phone.key(game, -7);
    // Exit runs gameStopped, which in mode 0 releases the game and reopens the main menu.
    Phone.choose(midlet, "Game", "Exit");
    // Choosing Two players set lastItem to 1, so the menu comes back with that first row selected.
    assertEquals(0, ((ItemListScreen) Phone.waitFor(midlet, "Penalty")).getSelectedIndex());
    midlet.exit();
  }

  @Test
  public void optionsAndPlayerNameSurviveARestart() throws Exception
  {
    GameController midlet = Phone.startToMenu("", true);
    Phone.choose(midlet, "Penalty", "Settings");
    Phone.choose(midlet, "Settings", "Options");
    OptionSelectList options = (OptionSelectList) Phone.waitFor(midlet, "Options");
    // Unticks the first flag, Sound, of messages[73]; the options reach the "_options" record only
    // when exit runs.
    options.setSelectedIndex(0, false);
    options.commandAction(options.okCommand, options);
    Phone.choose(midlet, "Settings", "Player name");
    TextInputBox name = (TextInputBox) Phone.waitFor(midlet, "Player name");
    name.setString("Anna");
    name.commandAction(name.okCommand, name);
    ItemListScreen settings = (ItemListScreen) Phone.waitFor(midlet, "Settings");
    settings.commandAction(settings.backCommand, settings);
    ItemListScreen top = (ItemListScreen) Phone.waitFor(midlet, "Penalty");
    // Exit runs exit(), which saves "_options" and "_name" and closes the store, so the restart
    // below with fresh false finds them.
    top.commandAction(top.exitCommand, top);

    midlet = Phone.startToMenu("", false);
    Phone.choose(midlet, "Penalty", "Settings");
    Phone.choose(midlet, "Settings", "Options");
    options = (OptionSelectList) Phone.waitFor(midlet, "Options");
    assertFalse(options.isSelected(0));
    assertTrue(options.isSelected(1));
    options.commandAction(options.okCommand, options);
    Phone.choose(midlet, "Settings", "Player name");
    assertEquals("Anna", ((TextInputBox) Phone.waitFor(midlet, "Player name")).getString());
    // No save or load leaves a listener on the store.
    assertEquals(0, ((java.util.Vector) Phone.field(Phone.field(GameController.storage(midlet), "store"), "recordListeners")).size());
    midlet.exit();
  }

  @Test
  public void withTheStandInsOnTheClassPathAnEventReachesTheVendorHardware() throws Exception
  {
    // The built classes, target/stubs and the jar holding Canvas are loaded under the platform
    // class loader, so the classes come from this path and not from the test's own class path.
    URL[] path = { new File("target/classes").toURI().toURL(), new File("target/stubs").toURI().toURL(),
      Canvas.class.getProtectionDomain().getCodeSource().getLocation() };
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try (URLClassLoader phone = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()))
    {
      Object device = phone.loadClass("Utils").getMethod("createDevice").invoke(null);
      assertEquals("NokiaHardware", device.getClass().getName());
      // The device class prints each call; output goes to a buffer and is restored in finally even
      // if a call throws.
      System.setOut(new PrintStream(printed, true));
      // What notifyEvent does with every option on.
      device.getClass().getMethod("playTone", int.class, long.class).invoke(device, 1900, 150L);
      device.getClass().getMethod("vibrate", int.class, int.class).invoke(device, 80, 300);
      device.getClass().getMethod("setLight", boolean.class).invoke(device, true);
    }
    finally
    {
      System.setOut(console);
    }
    assertEquals("Nokia tone: 1900 Hz for 150 ms at gain 128, 1 time(s)\nNokia vibra: frequency 80 for 300 ms\n"
      + "Nokia light 0: level 100\n", printed.toString());
  }
}
