/*
 * Exercises the client's helpers and game logic against one phone started for the whole class,
 * then the client's reply checks against a throwaway local HTTP server. The PenaltyGame tests
 * build a fresh game through game() and read the ball position through ball() as a single number.
 * The server tests queue canned replies that the handler hands out in order. Each call to server()
 * replaces the previous server, so the static replies, requests and fake fields are shared by
 * those tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on: Utils, RecordStorage, PenaltyGame's moves and penalties, and
 * GameController2's checks of the server's replies.
 */
public class RulesTest
{
  /**
   * Started once in startPhone and exited in stopPhone; game() and server() both build on it.
   */
  private static GameController midlet;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    midlet = Phone.startToMenu("", true);
  }

  @AfterClass
  public static void stopPhone()
  {
    midlet.exit();
  }

  @Test
  public void utilsCodesTextsAndFields()
  {
    // 4786 is the expected checksum of "A" with both numbers zero; reply() below relies on the
    // same computeCode, so a change here also breaks the server tests.
    assertEquals(4786, Utils.computeCode("A", 0, 0));
    assertEquals("~41~42", Utils.encodeHex("AB", '~'));
    assertEquals("AB", Utils.decodeHex("~41~42", '~'));
    assertEquals("plain", Utils.decodeHex("plain", '~'));
    // split keeps empty fields between separators and after a trailing separator, yet gives no
    // fields at all for empty input.
    assertArrayEquals(new String[] { "a", "", "b" }, Utils.split("a,,b", ','));
    assertArrayEquals(new String[] { "a", "" }, Utils.split("a,", ','));
    assertEquals(0, Utils.split("", ',').length);
    // As the expected array shows, a numbered entry lands at its number hex-decoded, an entry
    // without a number takes the next index, and untouched indexes stay null.
    assertArrayEquals(new String[] { null, "A", "x", null }, Utils.splitFields("1=~41|x|", 4, '|', '=', '~'));
  }

  @Test
  public void storageReplacesAValueAndLanguageIsStoredOnFirstLoad()
  {
    RecordStorage storage = new RecordStorage("rules");
    storage.open();
    // load gives the default while the key is absent; the two saves then check that a second save
    // replaces the first value rather than adding one.
    assertEquals("none", storage.load("k", "none"));
    storage.save("k", "1");
    storage.save("k", "2");
    assertEquals("2", storage.load("k", "none"));

    StringBuffer id = new StringBuffer();
    StringBuffer name = new StringBuffer();
    // With nothing stored yet, the passed language text is used and its hex entries are decoded.
    String[] first = Utils.loadLanguage(storage, "0", "English", "1=Ok|2=~59~65~73|", id, name, 5);
    assertEquals("Yes", first[2]);
    // Different text is passed here, yet the first text comes back, because the first load stored
    // it; name was filled by the first call.
    String[] stored = Utils.loadLanguage(storage, "0", "English", "1=Other|", new StringBuffer(), new StringBuffer(), 5);
    assertEquals("Ok", stored[1]);
    assertEquals("Yes", stored[2]);
    assertEquals("English", name.toString());
    storage.close();
  }

  @Test
  public void aPlainPhoneGetsTheMidpCanvasAndTheBaseHardware()
  {
    // getClass compares exact classes, so a subclass of c or of Hardware would fail.
    assertEquals(c.class, Utils.createCanvas().getClass());
    assertEquals(Hardware.class, Utils.createDevice().getClass());
  }

  private static PenaltyGame game() throws Exception
  {
    PenaltyGame game = new PenaltyGame(Display.getDisplay(midlet), midlet, midlet.messages, 6, false);
    game.player1Name = "Red";
    game.player2Name = "Blue";
    GameController.release(midlet, game);
    game.onSizeChanged(176, 220);
    return game;
  }

  private static int ball(PenaltyGame game) throws Exception
  {
    // Packs the position as column*100+row so one comparison checks both, e.g. 1418 is column 14,
    // row 18.
    return (Integer) Phone.field(game, "ballCol") * 100 + (Integer) Phone.field(game, "ballRow");
  }

  @Test
  public void aUsedPointAndACrossingDiagonalRefuseTheMove() throws Exception
  {
    PenaltyGame game = game();
    Phone.move(game, Canvas.UP);
    // Going back down onto the starting point, which is now used, is refused, so the ball stays at
    // 14|18.
    Phone.move(game, Canvas.DOWN);
    assertEquals(1418, ball(game));
    Phone.key(game, Canvas.UP);
    // Marks the midpoint 15|17 as used, so the diagonal move through it must be refused as well.
    game.cells[15][17].used = 1;
    Phone.move(game, Canvas.GAME_B);
    assertEquals(1418, ball(game));
    assertEquals(2, game.kicksLeft);
  }

  /** A game whose first move, up from the centre, ends on 14|18 with every point around it used. */
  private static PenaltyGame blockedGame() throws Exception
  {
    PenaltyGame game = game();
    // Seven neighbours of 14|18 are marked used and the eighth, 14|20, is the point the ball comes
    // from, so no move is left.
    int[][] around = { { 12, 16 }, { 14, 16 }, { 16, 16 }, { 12, 18 }, { 16, 18 }, { 12, 20 }, { 16, 20 } };
    for (int i = 0; i < around.length; i++) game.cells[around[i][0]][around[i][1]].used = 1;
    Phone.move(game, Canvas.UP);
    return game;
  }

  @Test
  public void aBlockedBallGetsAPenaltyKickOfSixPoints() throws Exception
  {
    PenaltyGame game = blockedGame();
    assertTrue(game.pendingKick);
    assertEquals(6, game.kicksLeft);

    // Aiming up a kick of six points moves the target 6*2 rows, from row 18 to row 6, which gives
    // 1406 after FIRE.
    Phone.key(game, Canvas.UP);
    assertTrue(game.targetValid);
    Phone.key(game, Canvas.FIRE);
    assertEquals(1406, ball(game));
    assertFalse(game.pendingKick);
    assertEquals(1, game.currentTeam);
  }

  @Test
  public void aKickOntoAUsedPointGivesAnotherPenalty() throws Exception
  {
    PenaltyGame game = blockedGame();
    // Occupying the kick's landing point makes the kick end on a used point, so a new penalty is
    // pending and team 0 keeps the turn.
    game.cells[14][6].used = 1;
    Phone.move(game, Canvas.UP);
    assertEquals(1406, ball(game));
    assertTrue(game.pendingKick);
    assertEquals(0, game.currentTeam);
  }

  @Test
  public void replayedMovesAreDrawnAndPassTheTurnOrEndOnAGoal() throws Exception
  {
    PenaltyGame game = game();
    // Each '='-separated point is one step; the step from 14|24 to 16|24 marks the midpoint 15|24,
    // and the turn then passes with the history emptied.
    game.replayMoves("14|22=14|24=16|24");
    assertEquals(1624, ball(game));
    assertEquals(1, game.cells[15][24].used);
    assertEquals(1, game.currentTeam);
    assertEquals("", game.moveHistory);

    // The steps run down column 16 to row 38, a goal mouth, and the expected message credits Blue.
    game.replayMoves("16|26=16|28=16|30=16|32=16|34=16|36=16|38");
    assertTrue(game.gameOver);
    assertEquals("Blue scores!", game.message);
  }

  /**
   * Shared with the handler, which runs on the server's thread; requests counts the exchanges in
   * the current test.
   */
  private static final LinkedList<String> replies = new LinkedList<String>();
  private static int requests;
  private static HttpServer fake;

  /** A server that answers each request with the next reply, "404" and "500" as HTTP errors. */
  private static GameController2 server(String... answers) throws Exception
  {
    replies.clear();
    for (int i = 0; i < answers.length; i++) replies.add(answers[i]);
    requests = 0;
    // Stops the previous test's server so only one is live; port 0 lets the system pick a free
    // port.
    if (fake != null) fake.stop(0);
    HttpServer server = fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      requests++;
      // A request beyond the queued replies makes removeFirst throw inside the handler.
      String reply = replies.removeFirst();
      // Only "404" and "500" become HTTP error statuses; every other reply is sent with 200 as its
      // text.
      int status = reply.equals("404") || reply.equals("500") ? Integer.parseInt(reply) : 200;
      exchange.sendResponseHeaders(status, reply.length());
      exchange.getResponseBody().write(reply.getBytes());
      exchange.close();
    });
    server.start();
    GameController2 controller = GameController.controller(midlet);
    // Keeps the pauses between retries short.
    controller.retryDelay = 1;
    GameController2.loadServersFor(controller, "http://localhost:" + server.getAddress().getPort(), "");
    return controller;
  }

  private static String reply(int status, String key, String data)
  {
    // Builds a reply the client accepts: the checksum covers status, key and data, with client id
    // 7 and the key as its numbers.
    return status + ":" + key + ":" + Utils.computeCode("" + status + key + data, 7, Integer.parseInt(key)) + ":" + data;
  }

  @Test
  public void aCheckedReplyGivesItsStatusDataAndSessionKey() throws Exception
  {
    GameController2 controller = server(reply(121, "4321", "a:b"));
    // data carries the request content in and the reply data out.
    StringBuffer data = new StringBuffer("5");
    assertEquals(121, controller.requestWithRetry(21, data));
    assertEquals("a:b", data.toString());
    // The reply's key is kept as the session key under "_key".
    assertEquals("4321", GameController2.getSettings(controller).load("_key", ""));
  }

  @Test
  public void repliesFailingTheirChecksAreRetriedAndGiveLocalErrors() throws Exception
  {
    String good = reply(110, "1000", "");
    String[][] cases = {
      { "110:1000:1:", "-12" },     // wrong checksum
      { "110:1000", "-13" },        // two fields
      { "x:1000:1:", "-11" },       // status not a number
      { "404", "-7" },
      { "500", "-4" } };
    for (int i = 0; i < cases.length; i++)
    {
      // Each bad reply is queued three times; the test expects three requests, then a local
      // negative code and emptied data.
      GameController2 controller = server(cases[i][0], cases[i][0], cases[i][0]);
      StringBuffer data = new StringBuffer("body");
      assertEquals(cases[i][0], Integer.parseInt(cases[i][1]), controller.requestWithRetry(10, data));
      assertEquals(3, requests);
      assertEquals("", data.toString());
    }
    // An HTTP error and a bad checksum are each retried, and the third, valid reply succeeds
    // within the same three requests.
    GameController2 controller = server("500", "110:1000:1:", good);
    assertEquals(110, controller.requestWithRetry(10, new StringBuffer()));
    assertEquals(3, requests);
  }
}
