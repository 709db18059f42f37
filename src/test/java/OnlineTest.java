/*
 * Runs the real MIDlet against a GameServer started on a free port before each test, while a
 * Player object talks the server protocol as the second person. In these calls, Player.send takes
 * a request code, its data and the reply code it expects, which is always the request code plus
 * 100. The helpers build on one another: phone starts to the main menu and shortens the poll
 * delay, toLobby logs in and enters the Lobby, invitedGame accepts Bob's invitation, and game
 * waits for the board. After each test, polling stops, the MIDlet exits if it still runs and the
 * server stops, in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs, through the real MIDlet against the stand-in game server; a second player talks
 * the protocol to the server.
 */
public class OnlineTest
{
  /**
   * Some tests stop this server and put another in its place, so stop always ends the current one.
   */
  private HttpServer server;
  private String url;
  private GameController midlet;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port; the languages offered come from the
    // stubs/server/lang directory.
    server = GameServer.start(0, new File("stubs/server/lang"));
    url = "http://localhost:" + server.getAddress().getPort();
  }

  /** The phone stops polling and closes its store, so the next test's phone starts clean. */
  @After
  public void stop()
  {
    // Polling is cancelled before the server stops, so no poll runs against a closed port; exit
    // runs only while MicroEmulator still holds a context for the MIDlet, since it may already
    // have been destroyed.
    GameController.controller(midlet).cancelPolling();
    if (org.microemu.MIDletBridge.getMIDletContext(midlet) != null) midlet.exit();
    server.stop(0);
  }

  private void phone(String server, boolean fresh) throws Exception
  {
    midlet = Phone.startToMenu(server, fresh);
    // A delay of 1 makes the controller poll at once, so moves and invitations relayed by the
    // server arrive within the waits.
    GameController.controller(midlet).pollDelay = 1;
  }

  private void command(String title, String label) throws Exception
  {
    GameController2 controller = GameController.controller(midlet);
    Form form = (Form) Phone.waitFor(midlet, title);
    // The form's commands are the controller's own fields, so the one whose label matches, such as
    // "Ok" or "Yes", is passed to commandAction as a key press would.
    for (javax.microedition.lcdui.Command command : new javax.microedition.lcdui.Command[] { controller.okCommand, controller.yesCommand, controller.cancelCommand })
    {
      if (command.getLabel().equals(label)) controller.commandAction(command, form);
    }
  }

  /**
   * "Player" is the status form titled by messages[7] and "Room Lobby" is messages[52] plus the
   * room name.
   */
  private void toLobby() throws Exception
  {
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Play");
    command("Player", "Ok");
    Phone.choose(midlet, "Rooms", "Lobby");
    Phone.waitFor(midlet, "Room Lobby");
  }

  private PenaltyGame game() throws Exception
  {
    // Up to 200 × 50 ms, 10 s, for startGame to create the game on the phone's thread.
    for (int i = 0; i < 200 && GameController.game(midlet) == null; i++) Thread.sleep(50);
    Phone.waitFor(midlet, GameController.game(midlet).canvas);
    return GameController.game(midlet);
  }

  /**
   * The phone's threads hand over in 50 ms steps: the worker clears its buffer once more after
   * showing a text box, and a new submit thread waits for the last one. A person is slower.
   */
  private static void pause() throws InterruptedException
  {
    Thread.sleep(300);
  }

  /**
   * "_user" holds the id the server gave at login; "0" means none, which playLogsIn checks
   * changes.
   */
  private String phoneId()
  {
    return GameController.storage(midlet).load("_user", "0");
  }

  @Test
  public void playLogsInShowsTheStatusThenTheRooms() throws Exception
  {
    phone(url, true);
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Play");
    String status = Phone.text((Form) Phone.waitFor(midlet, "Player"));
    // A new user's status starts with messages[9] and zero counts, the labels coming from
    // messages[39] to [41].
    assertTrue(status, status.startsWith("Unregistered player\n\nGames: 0\nWins: 0\nLosses: 0"));
    assertFalse(phoneId().equals("0"));
    command("Player", "Ok");
    ItemListScreen rooms = (ItemListScreen) Phone.waitFor(midlet, "Rooms");
    assertEquals(3, rooms.size());
    assertEquals("Lobby", rooms.getString(0));
  }

  @Test
  public void theRoomListsTheOthersRefreshesAndBackLeavesIt() throws Exception
  {
    // Bob joins before the phone, so he is the only other player listed in the room.
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    toLobby();
    ItemListScreen players = (ItemListScreen) Phone.current(midlet);
    assertEquals(1, players.size());
    assertEquals("Bob", players.getString(0));

    new Player(url, "Cleo", "1");
    // Polling refreshes the list; this waits up to 10 s for Cleo's row to appear.
    for (int i = 0; i < 200 && ((ItemListScreen) Phone.waitFor(midlet, "Room Lobby")).size() < 2; i++) Thread.sleep(50);
    players = (ItemListScreen) Phone.current(midlet);
    assertEquals("Cleo", players.getString(1));

    players.commandAction(players.backCommand, players);
    ItemListScreen rooms = (ItemListScreen) Phone.waitFor(midlet, "Rooms");
    // After Back, the room list that Bob's request 5 returns no longer holds the phone's id
    // followed by "=".
    assertFalse(bob.send(5, "1", 105).contains(phoneId() + "="));
    rooms.commandAction(rooms.backCommand, rooms);
    Phone.waitFor(midlet, "Online");
  }

  @Test
  public void anInvitationDeclinedOrWithdrawn() throws Exception
  {
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    toLobby();
    // Request 7 with the phone's id invites it; the phone shows "Player", the name and
    // messages[59].
    bob.send(7, phoneId(), 107);
    assertEquals("Player Bob invites you to a game", Phone.text((Form) Phone.waitFor(midlet, "Message")));
    command("Message", "No");
    // No declines, and Bob's next reply is 403.
    bob.waitFor(403);

    Phone.choose(midlet, "Room Lobby", "Bob");
    GameController2 controller = GameController.controller(midlet);
    // The progress screen is set on the worker thread, so this waits until it exists before
    // quitting it.
    for (int i = 0; i < 200 && controller.progressScreen == null; i++) Thread.sleep(50);
    controller.commandAction(controller.quitCommand, controller.progressScreen);
    Phone.waitFor(midlet, "Room Lobby");
    bob.send(10, "", 110);
  }

  @Test
  public void movesPassBetweenThePhonesAndAGoalEndsTheGame() throws Exception
  {
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    toLobby();
    Phone.choose(midlet, "Room Lobby", "Bob");
    // Choosing Bob invites him; Bob's 401 reply carries the invitation, whose first "="-separated
    // field he sends back with request 8 to accept.
    bob.send(8, bob.waitFor(401).split("=")[0], 108);
    PenaltyGame game = game();
    // The inviter plays mode 1 and moves first, so ready is set and Bob is player 2.
    assertEquals(1, game.gameMode);
    assertTrue(game.ready);
    assertEquals("Bob", game.player2Name);

    for (int i = 0; i < 3; i++) Phone.move(game, Canvas.UP);
    // Three moves end the turn: endTurn sends them to Bob, who gets them as 404, and ready turns
    // false because currentTeam 1 is not gameMode - 1 = 0.
    assertEquals("14|18=14|16=14|14", bob.waitFor(404));
    assertFalse(game.ready);
    Phone.move(game, Canvas.UP);
    // The fourth key press came while not ready, so the ball stays on row 14.
    assertEquals(14, Phone.field(game, "ballRow"));

    // Bob's three moves, sent with 11, reach the phone by polling and take the ball to row 8,
    // after which ready is set again.
    bob.send(11, "14|12=14|10=14|8", 111);
    for (int i = 0; i < 200 && !game.ready; i++) Thread.sleep(50);
    pause();
    assertEquals(8, Phone.field(game, "ballRow"));
    // "Player" is the default name from messages[7].
    assertEquals("Player, your move", game.message);
    // From 14|8 three UP moves reach 14|6, 14|4 and 14|2, the goal, as Bob's 404 shows.
    for (int i = 0; i < 3; i++) Phone.move(game, Canvas.UP);

    // The result form is titled messages[18]; the server gets the same text hex-encoded with '~'
    // as the 413 reply.
    RequestSender result = (RequestSender) Phone.waitFor(midlet, "You won");
    assertEquals("Player beat Bob", Phone.text(result));
    assertEquals("14|6=14|4=14|2", bob.waitFor(404));
    assertEquals("Player beat Bob", Utils.decodeHex(bob.waitFor(413), '~'));
    result.commandAction(result.okCommand, result);
    // Fire on the finished board leaves it and brings back the room.
    Phone.key(game, Canvas.FIRE);
    Phone.waitFor(midlet, "Room Lobby");
    // Request 21 returns the phone's stored counts after the first '|', here after one game won.
    String counts = bob.send(21, phoneId(), 121);
    assertEquals("0|1|1|0|1|0", counts.substring(counts.indexOf('|') + 1));
  }

  /** Bob invites and the phone says yes: it waits, as Bob moves first. */
  private PenaltyGame invitedGame(Player bob) throws Exception
  {
    toLobby();
    bob.send(7, phoneId(), 107);
    // Yes accepts; Bob learns it through reply 402 and the game starts with the phone waiting.
    command("Message", "Yes");
    bob.waitFor(402);
    return game();
  }

  @Test
  public void leavingTheGameTellsTheOpponent() throws Exception
  {
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    PenaltyGame game = invitedGame(bob);
    // Invited, the phone plays mode 2 and is not ready until Bob moves; startGame(false) puts the
    // opponent first, so Bob is player 1.
    assertEquals(2, game.gameMode);
    assertFalse(game.ready);
    assertEquals("Bob", game.player1Name);

    // Request 12 is Bob leaving; the phone shows messages[19] with messages[58].
    bob.send(12, "", 112);
    RequestSender left = (RequestSender) Phone.waitFor(midlet, "Game over");
    assertEquals("Your opponent left the game", Phone.text(left));
    left.commandAction(left.okCommand, left);
    Phone.key(game, -7);
    // In an online game, Exit runs gameStopped, whose submit thread leaves the game and brings
    // back the room.
    Phone.choose(midlet, "Game", "Exit");
    Phone.waitFor(midlet, "Room Lobby");
  }

  /** The game menu's Help: its question box. */
  private TextInputBox help(PenaltyGame game) throws Exception
  {
    // Key code -7 opens the game menu on the board.
    Phone.key(game, -7);
    Phone.choose(midlet, "Game", "Help");
    return (TextInputBox) Phone.waitFor(midlet, "Your question");
  }

  @Test
  public void theHelpItemSendsAMessageThatTheServerPrints() throws Exception
  {
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    PenaltyGame game = invitedGame(bob);
    TextInputBox question = help(game);
    question.setString("Where is the goal?");
    // Waits for the worker's last buffer clear after showing the box, as pause describes, before
    // pressing OK.
    pause();

    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The server prints the help message to System.out, which goes to a buffer until the finally
    // restores it.
    System.setOut(new PrintStream(printed, true));
    try
    {
      question.commandAction(question.okCommand, question);
      // Up to 10 s for the printed line to arrive.
      for (int i = 0; i < 200 && !printed.toString().contains("Where"); i++) Thread.sleep(50);
    }
    finally
    {
      System.setOut(console);
    }
    assertTrue(printed.toString().contains("Help message from Player: Where is the goal?"));
    Phone.waitFor(midlet, game.canvas);
  }

  @Test
  public void anEmptyHelpBoxLeavesTheGameGoing() throws Exception
  {
    Player bob = new Player(url, "Bob", "1");
    phone(url, true);
    PenaltyGame game = invitedGame(bob);
    TextInputBox question = help(game);
    pause();
    // OK on an empty box returns to the board; Bob's moves then arrive and the phone is to move,
    // so the game goes on.
    question.commandAction(question.okCommand, question);
    Phone.waitFor(midlet, game.canvas);

    bob.send(11, "14|18=14|16=14|14", 111);
    for (int i = 0; i < 200 && !game.ready; i++) Thread.sleep(50);
    pause();
    assertEquals(14, Phone.field(game, "ballRow"));
    assertEquals("Player, your move", game.message);
  }

  @Test
  public void registrationIsRefusedAndTheNoteStaysUnlicensed() throws Exception
  {
    phone(url, true);
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Registration");
    // The Registration leaf asks for the code in a box titled messages[82].
    TextInputBox code = (TextInputBox) Phone.waitFor(midlet, "Registration code");
    code.setString("1234");
    pause();
    code.commandAction(code.okCommand, code);
    // The server refuses the code, and the message form shows its text after two line breaks.
    assertEquals("\n\nRegistration code refused", Phone.text((Form) Phone.waitFor(midlet, "Message")));
    command("Message", "Ok");
    Phone.waitFor(midlet, "Online");
    midlet.exit();

    // The restart keeps the records, and "_Status" still reads 0, so the licence note says
    // unlicensed.
    midlet = Phone.start(url, false);
    assertEquals(0, ((LicenseScreen) Phone.waitForScreen(midlet, LicenseScreen.class)).licensed);
  }

  /**
   * Downloads the language, whose Play text is Spielen, then restarts the phone and returns the
   * main menu's first row.
   */
  private String downloadAndRestart(String language) throws Exception
  {
    phone(url, true);
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Languages");
    Phone.choose(midlet, "Languages", language);
    // The Online list shows the downloaded Play text at once.
    assertEquals("Spielen", ((ItemListScreen) Phone.waitFor(midlet, "Online")).getString(0));
    midlet.exit();

    phone(url, false);
    // With fresh false the stored language is loaded again, and the first row of the main menu
    // shows its text.
    return ((ItemListScreen) Phone.waitFor(midlet, "Penalty")).getString(0);
  }

  @Test
  public void aDownloadedLanguageReplacesTheTextsAndStays() throws Exception
  {
    assertEquals("Zwei Spieler", downloadAndRestart("Deutsch"));
  }

  @Test
  public void aLanguageThatLacksTextsKeepsTheBuiltInOnes() throws Exception
  {
    // The new server's only language has just text 68; after the restart, text 66 is still the
    // built-in "Two players".
    server.stop(0);
    File languages = java.nio.file.Files.createTempDirectory("lang").toFile();
    java.nio.file.Files.write(new File(languages, "Kurz.txt").toPath(), "68=Spielen\n".getBytes());
    server = GameServer.start(0, languages);
    url = "http://localhost:" + server.getAddress().getPort();
    assertEquals("Two players", downloadAndRestart("Kurz"));
  }

  @Test
  public void withTheServerDownPlayShowsTheConnectionErrorAndReturns() throws Exception
  {
    int port;
    // The port is taken and freed at once, so nothing listens on it when the phone connects.
    try (ServerSocket closed = new ServerSocket(0))
    {
      port = closed.getLocalPort();
    }
    phone("http://localhost:" + port, true);
    // A shorter retry delay lets the retries run out quickly, ending in messages[63].
    GameController.controller(midlet).retryDelay = 10;
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Play");
    assertEquals("\n\nNo connection", Phone.text((Form) Phone.waitFor(midlet, "Message")));
    command("Message", "Ok");
    Phone.waitFor(midlet, "Online");
  }

  /** The login passes, then the server list request is answered with an error. */
  @Test
  public void aFailedServerListRequestShowsTheErrorAndReturns() throws Exception
  {
    server.stop(0);
    server = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // The first two characters of the body are dropped and the rest is split on ':' into at most
      // 8 fields; field 4 "2" gets the login answer 102 with data "7" and any other request gets
      // 522 with a hex-encoded error.
      String[] fields = new String(exchange.getRequestBody().readAllBytes()).substring(2).split(":", 8);
      int status = fields[4].equals("2") ? 102 : 522;
      String data = status == 102 ? "7" : Utils.encodeHex("No server list", '~');
      // The reply is "status:1000:code:data"; its code comes from Utils.computeCode over status,
      // 1000 and data with field 2 of the request, as the phone checks.
      byte[] reply = (status + ":1000:" + Utils.computeCode("" + status + "1000" + data, Integer.parseInt(fields[2]), 1000) + ":" + data).getBytes();
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    phone("http://localhost:" + server.getAddress().getPort(), true);
    Phone.choose(midlet, "Penalty", "Online");
    Phone.choose(midlet, "Online", "Play");
    // The phone decodes the error text and shows it in the message form.
    assertEquals("\n\nNo server list", Phone.text((Form) Phone.waitFor(midlet, "Message")));
    command("Message", "Ok");
    Phone.waitFor(midlet, "Online");
  }
}
