import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second player that talks the game protocol to the stand-in server, as another phone would.
 */
public final class Player
{
  private final String url;
  public final String id;
  /**
   * Replaced by the key of every reply, so each request carries the key the server last gave.
   */
  private String key = "0";

  public Player(String url, String name, String room) throws Exception
  {
    this.url = url;
    // While id is still null the request sends user id 0, which names no user, so the server makes
    // a new one and returns its id with 102.
    this.id = send(2, Utils.encodeHex(name, '~') + "||0", 102);
    if (room != null) send(4, room, 104);
  }

  /** Sends one request and returns the reply's data; the reply must have this status. */
  public String send(int code, String content, int status) throws Exception
  {
    String[] reply = request(code, content);
    if (Integer.parseInt(reply[0]) != status) throw new AssertionError("request " + code + " got " + reply[0]);
    return reply[3];
  }

  private String[] request(int code, String content) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url + "/game/1.php").openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream())
    {
      out.write(("D=1:1:7:" + (id == null ? "0" : id) + ":" + code + ":" + key + ":0:" + content).getBytes());
    }
    // A limit of 4 keeps any ':' inside the data; the checksum in reply[2] is not checked here.
    String[] reply = new String(connection.getInputStream().readAllBytes()).split(":", 4);
    key = reply[1];
    return reply;
  }

  /** Polls until an event with this status comes, and returns its data. */
  public String waitFor(int status) throws Exception
  {
    // 200 polls 50 ms apart give an event about ten seconds to arrive.
    for (int i = 0; i < 200; i++)
    {
      String[] reply = request(10, "");
      if (Integer.parseInt(reply[0]) == status) return reply[3];
      // 110 means nothing queued yet; any other status is a failure.
      if (!reply[0].equals("110")) throw new AssertionError("expected " + status + ", polled " + reply[0]);
      Thread.sleep(50);
    }
    throw new AssertionError("no event " + status);
  }
}
