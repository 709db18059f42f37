import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: splash, licence note and the main menu, the local two-player game, the online
 * session through GameController2 and SubmitThread, the options and the device events.
 */
public final class GameController extends MIDlet
{
  /**
   * Built-in vocabulary in "index=text|" form, stored on the first start and replaced by a
   * downloaded language.
   */
  private static final String VOCABULARY =
    "0=|1=Ok|2=Yes|3=No|4=Quit|5=Help|6=Exit|7=Player|8=Registered|9=Unregistered player|" +
    "10=Starting game|11=Please wait|12=Your question|13=Sending|14=Server code |" +
    "15=Leaving game|18=You won|19=Game over|20=Back|25=Network access denied|" +
    "26=Server page not found|27=Unreadable server reply|28=Server reply failed its check|" +
    "29=Incomplete server reply|30=Error|31=Message|32=Connecting|33=to the server|" +
    "34=Logging in|35=Please wait|36=Member|37=Senior member|38=Honoured member|" +
    "39=Games: |40=Wins: |41=Losses: |42=Goals for: |43=Goals against: |45=Loading|" +
    "46=rooms|47=Rooms|48=Leaving room|49=Joining room|50=languages|51=players|52=Room |" +
    "53=Inviting|54=Waiting for the answer|55=is invited|56=declined the invitation|" +
    "57=is playing now|58=Your opponent left the game|59=invites you to a game|" +
    "60=Loading language|61=Languages|62=The server does not answer|63=No connection|" +
    "64=HTTP error |65=Bad server address|66=Two players|67=Online|68=Play|" +
    "69=Registration|70=Settings|71=Options|72=Player name|73=Sound,Vibration,Light|" +
    "74=Red|75=Blue|76=Game|82=Registration code|107=scores!|108=, your move|";

  private static final int BUILD = 1;
  private static final int CLIENT_ID = 7;

  public boolean running = false;
  public boolean busy = false;
  public String[] messages;
  public static boolean sending = false;
  public static boolean messageAcknowledged = false;

  private RecordStorage storage;
  private GameController2 controller;
  private PenaltyGame game;
  private Hardware device;
  private Display display;
  private String title;
  private int lastItem = 1;
  private StringBuffer languageId = new StringBuffer();
  private StringBuffer languageName = new StringBuffer();
  private StringBuffer options;
  private StringBuffer playerName;

  public final void startApp()
  {
    // MIDP calls startApp again after a pause; the existing storage makes that call return, so the
    // setup and splash run only once.
    if (storage != null) return;

    display = Display.getDisplay(this);
    title = Utils.getProperty(this, "MIDlet-Name", "");
    storage = new RecordStorage("Penalty");
    storage.open();
    // Must come before the player name below, whose default is messages[7].
    messages = Utils.loadLanguage(storage, "0", "English", VOCABULARY, languageId, languageName, 150);
    // Three comma-separated flags for sound, vibration and light, all on by default; notifyEvent
    // reads them in that order.
    options = new StringBuffer(storage.load("_options", "1,1,1"));
    playerName = new StringBuffer(storage.load("_name", messages[7]));
    device = Utils.createDevice();
    controller = new GameController2(storage, this, 2, messages, BUILD, CLIENT_ID);
    new SplashScreen(this, 0xffffff, "splash");

    // Read before the thread starts; a stored value that is not a number throws here.
    final int licensed = Integer.parseInt(storage.load("_Status", "0"));
    new Thread()
    {
      public final void run()
      {
        // The licence note replaces the splash after 1.5 s.
        Utils.sleep(1500);
        new LicenseScreen(GameController.this, title, licensed, 0xffffff, 0x000000);
      }
    }.start();
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
    // Ends through exit, so options and name are saved here too.
    exit();
  }

  /**
   * Saves the options and the player name, closes the storage and ends the MIDlet.
   */
  public final void exit()
  {
    // Both saves must come before close.
    storage.save("_options", options.toString());
    storage.save("_name", playerName.toString());
    storage.close();
    notifyDestroyed();
  }

  public final void onLicenseDone()
  {
    returnToMenu();
  }

  /**
   * Opens the main menu with the last chosen leaf selected.
   */
  public final void returnToMenu()
  {
    // A two-digit code sits under the one-digit code it starts with: 21, 22 and 23 open from 2,
    // and 31, 32 from 3.
    String[] items = {
      "1|" + messages[66] + "|",
      "2|" + messages[67] + "|",
      "21|" + messages[68] + "|",
      "22|" + messages[69] + "|",
      "23|" + messages[61] + "|",
      "3|" + messages[70] + "|",
      "31|" + messages[71] + "|",
      "32|" + messages[72] + "|" };
    String[] commands = { messages[1], messages[20], messages[6] };
    new NavigationMenu(this, display, commands, title, items, lastItem);
  }

  public final void selectItem(int code)
  {
    // Remembered so returnToMenu selects this row again.
    lastItem = code;
    switch (code)
    {
      case 1:
        showGame(0, messages[74], messages[75]);
        break;
      case 21:
      case 22:
      case 23:
        // Modes 1 play, 2 registration and 3 languages; the stored server list wins over the JAD.
        controller.startWorker(playerName.toString(),
          new StringBuffer(storage.load("_http", Utils.getProperty(this, "Server-URL", ""))),
          new StringBuffer(), "", languageId, languageName, code - 20);
        break;
      case 31:
        // Edits options in place; the labels are messages[73] split at commas.
        new OptionSelectList(display, messages[71], new StringBuffer(messages[73]), options, ',');
        break;
      case 32:
        new TextInputBox(display, messages[72], playerName, 16);
        break;
    }
  }

  /**
   * Plays a tone, vibrates and lights the screen for an event, as far as the options allow and
   * the device has each.
   */
  public final void notifyEvent(int id)
  {
    // options must hold three fields, or indexing flags[2] throws.
    String[] flags = Utils.split(options.toString(), ',');

    // The pitch rises with the event id: id 15 gives 400 + 1500 = 1900 Hz for 150 ms.
    if (flags[0].equals("1") && device.hasSound()) device.playTone(400 + id * 100, 150);
    if (flags[1].equals("1") && device.hasVibration()) device.vibrate(80, 300);
    if (flags[2].equals("1") && device.hasLight()) device.setLight(true);
  }

  /**
   * Game mode 0 is two players on this phone, 1 the online inviter, who moves first, and 2 the
   * invited player.
   */
  private void showGame(int mode, String name1, String name2)
  {
    // The largest even cell size that fits the 29 board columns across the screen.
    int cellSize = Math.max(display.getCurrent().getWidth() / 29 / 2 * 2, 2);
    game = new PenaltyGame(display, this, messages, cellSize, true);
    game.gameMode = mode;
    // The invited player waits for the inviter's first move.
    game.ready = mode != 2;
    game.player1Name = name1;
    game.player2Name = name2;
    // Player 1 moves first, for example "Red, your move".
    game.message = name1 + messages[108];
    display.setCurrent(game.canvas);
  }

  public final void startGame(boolean first)
  {
    if (first)
    {
      showGame(1, playerName.toString(), controller.currentName);
    }
    else
    {
      showGame(2, controller.currentName, playerName.toString());
    }
    // The empty history only starts polling for the opponent's moves.
    new SubmitThread(this, "", false);
  }

  /**
   * Online, the side to move may play and the moves made go to the server; after a replay the
   * history is empty and the new submit thread only polls.
   */
  public final void endTurn()
  {
    // Must come first: ready below compares the new currentTeam.
    game.switchTeam();
    if (game.gameMode > 0)
    {
      sendMoves();
      // The inviter (mode 1) may move on team 0 and the invited player (mode 2) on team 1.
      game.ready = game.currentTeam == game.gameMode - 1;
    }
  }

  public final void goalScored(int team)
  {
    // A goal sends the last moves even though the turn did not end.
    if (game.gameMode > 0) sendMoves();
  }

  private void sendMoves()
  {
    new SubmitThread(this, game.moveHistory, false);
    // Cleared after the hand-over, so the next batch holds only new moves.
    game.moveHistory = "";
  }

  public final void gameStopped()
  {
    if (game.gameMode > 0)
    {
      // Leaves the game on the server, releases it and brings back the player list.
      new SubmitThread(this, "", true);
    }
    else
    {
      game.releaseResources();
      game = null;
      returnToMenu();
    }
  }

  public static GameController2 controller(GameController outer)
  {
    return outer.controller;
  }

  public static PenaltyGame game(GameController outer)
  {
    return outer.game;
  }

  public static RecordStorage storage(GameController outer)
  {
    return outer.storage;
  }

  /**
   * Sets the current game, null included, and returns it.
   */
  public static PenaltyGame release(GameController outer, PenaltyGame game)
  {
    outer.game = game;
    return game;
  }
}
