import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server, which cannot be had: a small HTTP server on this machine that
 * answers the client's request codes (GameController2.postRequest) and keeps its users, rooms,
 * invitations, games and event queues in memory. Replies carry Utils.computeCode checksums.
 * Start: java -cp target/classes stubs/server/GameServer.java PORT stubs/server/lang
 */
public final class GameServer
{
  /**
   * Room id and name joined by '=', rooms by '|', as sent for code 3.
   */
  private static final String ROOMS = "1=Lobby|2=Training|3=Cup final";

  /** A player known to the server, with the events its polls hand out one at a time. */
  private static final class User
  {
    int id;
    String name;
    String room = "";
    Game game;
    /**
     * count() adds to index 1 for a win and 2 for a loss.
     */
    int[] counts = new int[5];    // games, wins, losses, goals for, goals against
    LinkedList<String[]> events = new LinkedList<String[]>();
  }

  /** An invitation, and once accepted the game between the inviter (first) and the invitee. */
  private static final class Game
  {
    String id;
    User first;
    User second;
    boolean accepted;
    boolean over;
  }

  private final Map<Integer, User> users = new HashMap<Integer, User>();
  private final Map<String, Game> games = new HashMap<String, Game>();
  private final File languages;
  private final Random random = new Random();
  /**
   * Starts at 1 so the 0 a client sends before login never names a user.
   */
  private int nextId = 1;

  public GameServer(File languages)
  {
    this.languages = languages;
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Game server stand-in on port " + server.getAddress().getPort());
  }

  public static HttpServer start(int port, File languages) throws IOException
  {
    final GameServer game = new GameServer(languages);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> game.handle(exchange));
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String body;
    try (InputStream in = exchange.getRequestBody())
    {
      // ISO-8859-1 maps each byte to one char, so any byte survives the round trip.
      body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
    // D=version:build:clientId:userId:code:sessionKey:checksum:content; the content may hold ':'.
    String[] fields = body.substring(2).split(":", 8);
    // The client's id seeds the reply's checksum; the checksum the client sent is not checked.
    int clientId = Integer.parseInt(fields[2]);
    User user = users.get(Integer.valueOf(fields[3]));
    StringBuffer data = new StringBuffer();
    int status = answer(Integer.parseInt(fields[4]), fields[7], user, data, exchange);

    // Always four digits, 1000 to 9999, and new for every reply.
    String key = "" + (1000 + random.nextInt(9000));
    String reply = "" + status + ':' + key + ':'
      + Utils.computeCode("" + status + key + data, clientId, Integer.parseInt(key)) + ':' + data;
    byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  /**
   * Acts on one request and returns the status; the reply data goes into data.
   */
  private int answer(int code, String content, User user, StringBuffer data, HttpExchange exchange)
    throws IOException
  {
    // A limit of -1 keeps empty fields, so parts[0] exists even for empty content.
    String[] parts = content.split("\\|", -1);
    // Every request but login needs a known user id.
    if (code != 2 && user == null) return text(data, 631, "Please log in again");

    switch (code)
    {
      case 2:
        // A known user logging in again keeps its id and only takes the new name.
        if (user == null)
        {
          user = new User();
          user.id = nextId++;
          users.put(Integer.valueOf(user.id), user);
        }
        user.name = Utils.decodeHex(parts[0], '~');
        data.append(user.id);
        return 102;
      case 22:
        // The Host header the client used, so it keeps reaching this server.
        data.append("http://" + exchange.getRequestHeaders().getFirst("Host"));
        return 122;
      case 12:
        leave(user);
        return 112;
      case 21:
        User asked = users.get(Integer.valueOf(content));
        // Name, a 0 field, then the five counts, all joined by '|'.
        data.append(Utils.encodeHex(asked.name, '~') + "|0");
        for (int i = 0; i < asked.counts.length; i++) data.append("|" + asked.counts[i]);
        return 121;
      case 3:
        data.append(ROOMS);
        return 103;
      case 4:
        user.room = content;
        return 104;
      case 17:
        user.room = "";
        return 117;
      case 5:
        for (User other : users.values())
        {
          // Other players in the asker's room, never the asker.
          if (other != user && other.room.equals(content))
          {
            if (data.length() > 0) data.append('|');
            data.append(other.id + "=0" + Utils.encodeHex(other.name, '~'));
          }
        }
        return 105;
      case 7:
        User invitee = users.get(Integer.valueOf(content));
        if (invitee == null) return text(data, 631, "This player has gone");
        // An inviter first withdraws its open invitation or leaves its game, so it is in one game
        // at most.
        leave(user);
        Game game = new Game();
        game.id = "" + (10000 + random.nextInt(90000));
        game.first = user;
        game.second = invitee;
        games.put(game.id, game);
        user.game = game;
        // The data starts with the game id and '=', which leave() matches to withdraw it.
        invitee.events.add(new String[] { "401", game.id + "=" + Utils.encodeHex(user.name, '~') });
        data.append(game.id);
        return 107;
      case 8:
      case 9:
      case 20:
        game = games.get(content);
        // Only an open invitation can be answered; a second accept gets 631.
        if (game == null || game.accepted) return text(data, 631, "The invitation was withdrawn");
        if (code == 8)
        {
          leave(user);
          game.accepted = true;
          user.game = game;
          game.first.events.add(new String[] { "402", game.id });
          return 108;
        }
        // Both answers drop the invitation and tell the inviter, with 403 for 9 and 412 for 20.
        games.remove(game.id);
        game.first.game = null;
        game.first.events.add(new String[] { code == 9 ? "403" : "412", game.id });
        return code == 9 ? 109 : 120;
      case 10:
        // 110 with no data means nothing is queued; otherwise one event per poll, oldest first.
        if (user.events.isEmpty()) return 110;
        String[] event = user.events.removeFirst();
        data.append(event[1]);
        return Integer.parseInt(event[0]);
      case 11:
        play(user, content);
        return 111;
      case 18:
        System.out.println("Help message from " + user.name + ": " + Utils.decodeHex(content, '~'));
        return 118;
      case 23:
        String[] names = languageNames();
        for (int i = 0; i < names.length; i++)
        {
          data.append((i > 0 ? "|" : "") + (i + 1) + "=" + Utils.encodeHex(names[i], '~'));
        }
        return 123;
      case 24:
        // 1-based index into the sorted list sent for code 23, so both calls must sort alike.
        String name = languageNames()[Integer.parseInt(content) - 1];
        for (String line : Files.readAllLines(new File(languages, name + ".txt").toPath(), StandardCharsets.UTF_8))
        {
          int split = line.indexOf('=');
          // Lines without '=' or starting with it are skipped; the key is kept as is and the text
          // hex-encoded.
          if (split > 0) data.append(line.substring(0, split + 1) + Utils.encodeHex(line.substring(split + 1), '~') + "|");
        }
        return 124;
      case 50:
        // Stands for a licence server: no registration code is ever accepted.
        return text(data, 650, "Registration code refused");
      default:
        return text(data, 600, "Unknown request " + code);
    }
  }

  private static int text(StringBuffer data, int status, String text)
  {
    data.append(Utils.encodeHex(text, '~'));
    return status;
  }

  private String[] languageNames()
  {
    List<String> names = new ArrayList<String>();
    for (String file : languages.list())
    {
      if (file.endsWith(".txt")) names.add(file.substring(0, file.length() - 4));
    }
    String[] sorted = names.toArray(new String[0]);
    Arrays.sort(sorted);
    return sorted;
  }

  /**
   * Withdraws the user's open invitation, or leaves the user's game; the opponent of a running
   * game is told with 405.
   */
  private void leave(User user)
  {
    Game game = user.game;
    if (game == null) return;
    user.game = null;
    if (!game.accepted)
    {
      games.remove(game.id);
      for (String[] event : game.second.events)
      {
        if (event[0].equals("401") && event[1].startsWith(game.id + "="))
        {
          // Removing inside the for-each is followed straight by break, so the iterator is never
          // used again.
          game.second.events.remove(event);
          break;
        }
      }
    }
    else if (!game.over)
    {
      // Marked over so a second leave, or a late move, tells no one.
      game.over = true;
      (game.first == user ? game.second : game.first).events.add(new String[] { "405", game.id });
    }
  }

  /**
   * Passes the moves to the opponent; a last point in a goal mouth ends the game. Row 2 is
   * credited to the first player and row 38 to the second, as PenaltyGame.checkGoal does.
   */
  private void play(User user, String moves)
  {
    Game game = user.game;
    if (game == null || !game.accepted || game.over) return;
    User opponent = game.first == user ? game.second : game.first;
    // Moves are passed on before the goal check, so the opponent also gets the goal-scoring move.
    opponent.events.add(new String[] { "404", moves });

    // Point after the last '=': "14|22=14|24" gives column 14, row 24.
    String[] last = moves.substring(moves.lastIndexOf('=') + 1).split("\\|");
    int col = Integer.parseInt(last[0]);
    int row = Integer.parseInt(last[1]);
    // Goal mouths are columns 12 to 16 on rows 2 and 38.
    if ((row == 2 || row == 38) && (col == 12 || col == 14 || col == 16))
    {
      game.over = true;
      User winner = row == 2 ? game.first : game.second;
      User loser = winner == game.first ? game.second : game.first;
      // Index 1 counts wins and 2 losses; both players' game count rises.
      count(winner, 1, 1, 0);
      count(loser, 2, 0, 1);
      String result = winner.name + " beat " + loser.name;
      // Both get the same text, 410 for the winner and 413 for the loser.
      winner.events.add(new String[] { "410", Utils.encodeHex(result, '~') });
      loser.events.add(new String[] { "413", Utils.encodeHex(result, '~') });
    }
  }

  private static void count(User user, int outcome, int goalsFor, int goalsAgainst)
  {
    user.counts[0]++;
    user.counts[outcome]++;
    user.counts[3] += goalsFor;
    user.counts[4] += goalsAgainst;
  }
}
