/*
 * Runs a MIDlet's networked session flow over HTTP. Each request is signed and POSTed on a helper
 * thread with a timeout to the enabled server with the lowest measured latency, and the reply's
 * checksum is verified before the new session key is stored. A SessionWorker thread steps through
 * a state machine held in the shared nextState field, which command handlers, list callbacks, the
 * polling thread and handleResponse all write. A polling thread sends code 10 now and then and
 * runs any request queued through hasPending, publishing the outcome in lastResult and hasResult.
 * The static busy flag makes callers wait while a request is running.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class GameController2
  implements CommandListener
{
  /**
   * Kept open between calls so that closeConnection can close the previous connection before
   * postRequest opens the next one.
   */
  private HttpConnection connection = null;
  /**
   * pendingCode and pendingData must be filled before hasPending is set, because the polling
   * thread reads both as soon as it sees the flag.
   */
  public int pendingCode = 0;
  public String pendingData = "";
  public boolean hasPending = false;
  /**
   * lastResult and lastResultData are valid once hasResult is true. While it stays true the
   * polling loop makes no requests, so whoever reads the result must clear it for polling to
   * resume.
   */
  public int lastResult = 0;
  public String lastResultData = "";
  public boolean hasResult = false;
  /**
   * True for the whole of runRequest. Other callers spin in 5 ms sleeps until it is false, and the
   * polling loop skips its pass while it is set.
   */
  public static boolean busy = false;
  /**
   * Holds the status and message of the last non-200 reply other than 404. showResult appends it
   * to the text it shows for result -4.
   */
  public String lastHttpError = "";
  /**
   * State the SessionWorker runs next. 0 means the worker only sleeps, and the polling loop works
   * only while it is 0.
   */
  public int nextState;
  /**
   * State that the OK command jumps to. showResult sets it from its delay argument.
   */
  public int returnState;
  /**
   * Mode saved while a message screen forces mode to -1. The OK command restores it.
   */
  private int savedState;
  /**
   * Selects how handleResponse reads poll replies (0, 1 or 2). Any negative value stops the
   * polling loop from sending requests.
   */
  public int mode = 0;
  /**
   * Milliseconds slept on each pass of the polling loop. The constructor sets it from the variant.
   */
  public int pollDelay = 50;
  /**
   * Number of eligible polling passes between code-10 requests. For example, 600 passes at a 100
   * ms delay give at least 60 s between polls.
   */
  public int flushInterval = 600;
  /**
   * Number of eligible passes between forced list refreshes in mode 1, where the polling loop sets
   * nextState 65.
   */
  public int cycleLength = 600;
  public int retryCount = 3;
  public int retryDelay = 2000;
  /**
   * Milliseconds a single request may run before runRequest gives up on it. State 320 doubles it.
   */
  public int timeout = 40000;
  /**
   * Elapsed time of the last request plus 200 ms. showLoading uses it as the expected duration of
   * the loading bar.
   */
  public long adaptiveTimeout = this.timeout;
  /**
   * clientVersion and buildNumber go into every request header and checksum. The constructor
   * overwrites the static buildNumber.
   */
  private static int clientVersion = 1;
  private static int buildNumber = 1;
  private int clientId;
  /**
   * userId and sessionKey are reloaded from the "_user" and "_key" settings in sendRequest.
   * sessionKey must be numeric, because postRequest parses it as the checksum key.
   */
  private String userId = "0";
  private String sessionKey = "0";
  /**
   * Appended to the chosen server URL for every request.
   */
  private String scriptPath = "/game/1.php";
  private String userAgent = "";
  /**
   * Texts looked up by index throughout the class. State 330 overwrites entries with those the
   * server supplies.
   */
  private String[] messages;
  /**
   * serverUrls, serverEnabled and serverLatency are parallel arrays built by loadServers, which
   * must run before any request. currentServer indexes them.
   */
  private String[] serverUrls;
  private boolean[] serverEnabled;
  private long[] serverLatency;
  private int currentServer;
  public static char colonSeparator = ':';
  public static char equalsSeparator = '=';
  public static char pipeSeparator = '|';
  public static char tildeSeparator = '~';
  private RecordStorage settings;
  /**
   * Set by cancelPolling and read by the polling loop once per pass. startPolling resets it.
   */
  private boolean cancelRequested = false;
  private Display display;
  /**
   * commandAction tells these commands apart by identity, so every screen has to use these
   * instances.
   */
  public final Command okCommand;
  public final Command yesCommand;
  public final Command cancelCommand;
  public final Command quitCommand;
  public final Command helpCommand;
  public final Command exitCommand;
  /**
   * Shared form for messages and status pages. It reports its commands to commandAction.
   */
  public Form screen;
  public String currentName = "";
  /**
   * Identifies the current pairing with another entry. It is persisted under "_Seance", and poll
   * replies in mode 2 are compared against it.
   */
  public String sessionId = "";
  public GameController midlet;
  /**
   * loadingScreen and progressScreen are created by showLoading and showProgress and set to null
   * by the matching hide methods.
   */
  public ProgressCanvas loadingScreen;
  public ProgressCanvas progressScreen;
  
  /**
   * messages needs at least indexes 1 to 6 here, and many more later. variant 0, 1 and 2 set
   * pollDelay to 100, 40 and 12 ms; any other value keeps the default of 50.
   */
  public GameController2(RecordStorage settings, MIDlet app, int variant, String[] messages, int buildNumber, int clientId)
  {
    this.messages = messages;
    GameController2.buildNumber = buildNumber;
    this.clientId = clientId;
    this.midlet = ((GameController)app);
    this.display = Display.getDisplay(app);
    this.settings = settings;
    this.okCommand = new Command(messages[1], Command.OK, 1);
    this.yesCommand = new Command(messages[2], Command.OK, 1);
    this.cancelCommand = new Command(messages[3], Command.CANCEL, 2);
    this.quitCommand = new Command(messages[4], Command.CANCEL, 1);
    this.helpCommand = new Command(messages[5], Command.OK, 1);
    this.exitCommand = new Command(messages[6], Command.EXIT, 1);
    // The User-Agent header is assembled once from the device's MIDP system properties.
    this.userAgent = (System.getProperty("microedition.platform") + " Profile/" + System.getProperty("microedition.profiles") + " Configuration/" + System.getProperty("microedition.configuration") + " Locale/" + System.getProperty("microedition.locale") + " Encoding/" + System.getProperty("microedition.encoding"));
    this.screen = new Form("");
    this.screen.setCommandListener(this);
    switch (variant)
    {
    case 0: 
      this.pollDelay = 100;
      break;
    case 1: 
      this.pollDelay = 40;
      break;
    case 2: 
      this.pollDelay = 12;
    }
  }
  
  /**
   * Logs in with request code 2. The stored user id and key are reloaded first, and a user id of 0
   * forces key "0", so an unregistered client always sends key "0". The stored id must be numeric,
   * because parseInt reads it. Status 102 means the reply in buffer is the user's id, which
   * replaces the stored one. Any other status is returned with the buffer as requestWithRetry left
   * it.
   */
  public final int sendRequest(String text, String key, StringBuffer buffer, String tail)
  {
    this.userId = this.settings.load("_user", "0");
    this.sessionKey = this.settings.load("_key", "0");
    if (Integer.parseInt(this.userId) == 0) {
      this.sessionKey = "0";
    }
    // The payload is the hex-encoded text, the key and the tail, joined by pipes. Only the text is
    // encoded.
    buffer.append(Utils.encodeHex(text, tildeSeparator) + pipeSeparator + key + pipeSeparator + tail);
    int status;
    if ((status = requestWithRetry(2, buffer)) == 102)
    {
      this.userId = buffer.toString();
      this.settings.save("_user", this.userId);
    }
    return status;
  }
  
  /**
   * Up to retryCount attempts, stopping at the first positive result. For example, with 3 attempts
   * and a 2000 ms delay, the second and third attempts each start 2 s after the previous one
   * failed. On success the buffer holds the reply. After a final failure it is emptied. A null
   * buffer is replaced locally, so such callers get only the status code.
   */
  public final int requestWithRetry(int code, StringBuffer buffer)
  {
    int result = 0;
    int attempt = 0;
    if (buffer == null) {
      buffer = new StringBuffer();
    }
    while (attempt < this.retryCount)
    {
      while (busy) {
        Utils.sleep(5L);
      }
      if (attempt > 0) {
        Utils.sleep(this.retryDelay);
      }
      // Each attempt works on a copy. A thread abandoned after a timeout can still write into the
      // copy later without touching the caller's buffer.
      StringBuffer copy = new StringBuffer(buffer.toString());
      result = runRequest(code, copy);
      attempt++;
      if (result > 0)
      {
        buffer.delete(0, buffer.length());
        buffer.append(copy.toString());
        break;
      }
    }
    // Results of 0 or below count as failures, including the 0 that a timed-out request returns.
    if (result < 1) {
      buffer.delete(0, buffer.length());
    }
    return result;
  }
  
  /**
   * Makes a single attempt with no retry and no copy, so the reply lands directly in the caller's
   * buffer. The polling thread uses it for code 10.
   */
  private int requestNow(int code, StringBuffer buffer)
  {
    while (busy) {
      Utils.sleep(5L);
    }
    return runRequest(code, buffer);
  }
  
  /**
   * Runs one request on a helper thread and waits at most timeout ms for it. A finished request's
   * result and new key are adopted, and the key is saved. A timed-out request returns 0, leaves
   * the thread running and keeps the old key. Either way the server's latency average is updated,
   * and busy is cleared at the end.
   */
  private int runRequest(final int code, final StringBuffer buffer)
  {
    busy = true;
    // The helper thread writes the new session key into this copy; it replaces sessionKey only if
    // the request finished in time.
    final StringBuffer keyCopy = new StringBuffer(this.sessionKey);
    // prefer the enabled server with the lowest average latency
    for (int i = 0; i < this.serverUrls.length; i++) {
      // Ties keep the current server because the comparison is strict. Since loadServers starts
      // every latency at 0, the first enabled server stays chosen until measurements differ.
      if ((this.serverEnabled[i]) && (this.serverLatency[this.currentServer] > this.serverLatency[i])) {
        this.currentServer = i;
      }
    }
    int result = 0;
    long elapsed = 0L;
    // the request runs on its own thread so it can be abandoned after the timeout
    class RequestThread extends Thread
    {
      /**
       * Cleared when doRequest returns. The wait loop below polls this flag rather than joining
       * the thread.
       */
      public boolean running = true;
      public int requestCode = code;
      public int resultCode = 0;
      public StringBuffer requestBuffer = buffer;
      public StringBuffer sessionBuffer = keyCopy;
      
      public final void run()
      {
        this.resultCode = GameController2.doRequest(GameController2.this, this.requestCode, this.requestBuffer, this.sessionBuffer);
        this.running = false;
      }
    }
    final RequestThread worker = new RequestThread();
    worker.start();
    long start = System.currentTimeMillis();
    // Checks every 10 ms. With a 40000 ms timeout the loop gives up after about 40 s even if the
    // thread is still blocked in the network call.
    while ((worker.running) && (elapsed < this.timeout))
    {
      Utils.sleep(10L);
      elapsed = System.currentTimeMillis() - start;
    }
    if (elapsed < this.timeout)
    {
      result = worker.resultCode;
      // If postRequest failed, keyCopy still holds the old key, so this saves the unchanged value.
      this.sessionKey = keyCopy.toString();
      this.settings.save("_key", this.sessionKey);
    }
    // The sample is taken from this request even when it timed out, so a slow reply lengthens the
    // next loading bar.
    this.adaptiveTimeout = (elapsed + 200L);
    if (worker.resultCode < 0) {
      elapsed = this.timeout;
    }
    // Exponential moving average that gives the newest sample a weight of 1/4. For example, an old
    // value of 800 ms and a new one of 400 ms give (3*800+400)/4 = 700
    // ms. A failed request (negative result) counts as a full timeout, so a failing server falls
    // behind the others.
    this.serverLatency[this.currentServer] = ((3L * this.serverLatency[this.currentServer] + elapsed) / 4L);
    busy = false;
    return result;
  }
  
  /**
   * Sends one signed POST and returns the server status or a negative error: -12 for a bad reply
   * checksum, -13 for a malformed reply, -4 for a non-200 HTTP status (-7 for 404), -3 for I/O
   * errors, -11 for unparsable numbers, -5 for an illegal argument and -6 for a security refusal.
   * Only on success are body and sessionBuffer replaced with the reply data and the new key.
   */
  private int postRequest(int code, StringBuffer body, StringBuffer sessionBuffer)
  {
    int result = 0;
    String url = this.serverUrls[this.currentServer] + this.scriptPath;
    int status = 0;
    int contentLength = 0;
    String content = body.toString();
    // The checksum covers the header fields and the content, keyed by clientId and the numeric
    // session key.
    int checksum = Utils.computeCode(
      "" + clientVersion + buildNumber + this.clientId + this.userId + code + this.sessionKey + content, this.clientId, Integer.parseInt(this.sessionKey));
    
    // For example, version 1, build 1, client 7, user "0", code 2 and key "0" give
    // "D=1:1:7:0:2:0:<checksum>:<content>". The content follows the last colon as it is.
    String postData = "D=" + clientVersion + colonSeparator + buildNumber + colonSeparator + this.clientId + colonSeparator + this.userId + colonSeparator + code + colonSeparator + this.sessionKey + colonSeparator + String.valueOf(checksum) + colonSeparator + content;
    // Releases any connection left open by the previous request before opening a new one.
    closeConnection();
    try
    {
      this.connection = ((HttpConnection)Connector.open(url, Connector.READ_WRITE));
      this.connection.setRequestMethod("POST");
      this.connection.setRequestProperty("User-Agent", this.userAgent);
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream stream;
      (stream = this.connection.openOutputStream()).write(postData.getBytes());
      int httpStatus;
      if ((httpStatus = this.connection.getResponseCode()) == 200)
      {
        DataInputStream inputStream = this.connection.openDataInputStream();
        String[] parts = new String[5];
        // readFields returns 4 only when the reply held at least three colons: status, new key,
        // checksum and data.
        if (readFields(inputStream, colonSeparator, parts) == 4)
        {
          // The streams are closed here; the connection itself stays open until the next
          // closeConnection.
          stream.close();
          inputStream.close();
          status = Integer.parseInt(parts[0]);
          String newSession = parts[1];
          int chk = Integer.parseInt(parts[2]);
          String data = parts[3];
          // The reply is checked with the same function, keyed by the newly issued key. A mismatch
          // keeps the old key and leaves body untouched.
          if (Utils.computeCode("" + status + newSession + data, this.clientId, Integer.parseInt(newSession)) == chk)
          {
            sessionBuffer.delete(0, sessionBuffer.length());
            sessionBuffer.append(newSession);
            body.delete(0, body.length());
            body.append(data);
            result = status;
          }
          else
          {
            result = -12;
          }
        }
        else
        {
          result = -13;
        }
      }
      else
      {
        result = -4;
        if (httpStatus == 404) {
          result = -7;
        } else {
          // 404 gets its own code, so only other failing statuses record their text for
          // showResult.
          this.lastHttpError = ("" + httpStatus + "-" + this.connection.getResponseMessage());
        }
      }
    }
    catch (IOException e)
    {
      result = -3;
    }
    catch (NumberFormatException e)
    {
      // This catch must stay before the IllegalArgumentException one, since NumberFormatException
      // extends it. Unparsable key, status or checksum fields land here.
      result = -11;
    }
    catch (IllegalArgumentException e)
    {
      result = -5;
    }
    catch (SecurityException e)
    {
      result = -6;
    }
    return result;
  }
  
  /**
   * Both IOException and NullPointerException are swallowed, so it can be called when no
   * connection is open. The field ends up null either way.
   */
  public final void closeConnection()
  {
    try
    {
      this.connection.close();
    }
    catch (IOException | NullPointerException e) {}
    this.connection = null;
  }
  
  /**
   * Reads the stream byte by byte, casting each byte straight to a char with no charset decoding.
   * The first three separators end fields 0 to 2; later separators stay in the last field, and
   * zero bytes are dropped. The count never passes 3 inside the loop, so reading ends only when
   * readByte throws at end of stream. For example, "105:42:9876:a=b:c" yields "105", "42", "9876"
   * and "a=b:c" and returns 4.
   */
  private static int readFields(DataInputStream stream, char separator, String[] fields)
  {
    int count = 0;
    String current = "";
    try
    {
      while (count < 5)
      {
        char c;
        if (((c = (char)stream.readByte()) == separator) && (count < 3))
        {
          fields[(count++)] = current;
          current = "";
        }
        else if (c != 0)
        {
          current = current + c;
        }
      }
    }
    catch (IOException e)
    {
      // The text read so far becomes the final field. A reply with no separator returns 1 and one
      // with two returns 3, both of which postRequest rejects.
      fields[(count++)] = current;
    }
    return count;
  }
  
  /**
   * Starts a thread that loops until cancelPolling. A pass does work only when no result is
   * waiting, the worker is idle, mode is not negative and no request is running; every pass sleeps
   * pollDelay. Eligible passes count towards both the code-10 poll and the mode-1 refresh.
   * Afterwards any queued request runs, and its outcome is published.
   */
  public final void startPolling()
  {
    new Thread()
    {
      public final void run()
      {
        StringBuffer buffer = new StringBuffer();
        int pollCounter = 0;
        // Starting at minus a quarter cycle delays the first refresh. With cycleLength 600 the
        // counter starts at -150 and reaches 600 after 750 eligible passes.
        int cycleCounter = -GameController2.this.cycleLength / 4;
        // Reset here so polling can be restarted after cancelPolling. State 95 relies on this when
        // it calls startPolling again.
        GameController2.this.cancelRequested = false;
        while (!GameController2.this.cancelRequested)
        {
          if ((!GameController2.this.hasResult) && (GameController2.this.nextState == 0) && (GameController2.this.mode >= 0) && (!GameController2.busy))
          {
            pollCounter++;
            if (++cycleCounter >= GameController2.this.cycleLength)
            {
              cycleCounter = 0;
              if (GameController2.this.mode == 1) {
                // State 65 makes the worker reload the list through state 62 without showing a
                // loading screen.
                GameController2.this.nextState = 65;
              }
            }
            if (pollCounter >= GameController2.this.flushInterval)
            {
              pollCounter = 0;
              buffer.delete(0, buffer.length());
              int code;
              // Only positive replies reach handleResponse. Failures and timeouts are dropped
              // until the next interval.
              if ((code = GameController2.requestNowFor(GameController2.this, 10, buffer)) > 0) {
                GameController2.handleResponseFor(GameController2.this, code, buffer.toString());
              }
            }
            if (GameController2.this.hasPending)
            {
              buffer.delete(0, buffer.length());
              buffer.append(GameController2.this.pendingData);
              // Runs with retries on the polling thread. hasPending is cleared only after the
              // result is published, and hasResult then blocks further polling passes.
              int result = GameController2.this.requestWithRetry(GameController2.this.pendingCode, buffer);
              
              GameController2.this.lastResult = result;
              GameController2.this.lastResultData = buffer.toString();
              GameController2.this.hasPending = false;
              GameController2.this.hasResult = true;
            }
          }
          Utils.sleep(GameController2.this.pollDelay);
        }
      }
    }.start();
  }
  
  /**
   * The loop ends after its current pass, so a request already in progress still completes.
   */
  public final void cancelPolling()
  {
    this.cancelRequested = true;
  }
  
  /**
   * Interprets a poll reply according to mode. In mode 0, code 110 is ignored, code 401 is
   * answered with request 20 carrying the reply's first '='-separated field, and any other code is
   * published as the result. In mode 1, code 401 offers a pairing prompt. In mode 2, codes 402,
   * 403, 405 and 412 move the worker to its start, end or cancel states.
   */
  private void handleResponse(int code, String data)
  {
    if ((this.mode > 0) && (this.screen.isShown())) {
      // Appends a dot per handled reply as a sign of activity on the shared form.
      this.screen.append(".");
    }
    switch (this.mode)
    {
    case 0: 
      switch (code)
      {
      case 110: 
        break;
      case 401: 
        requestWithRetry(20,
          new StringBuffer(Utils.split(data, equalsSeparator)[0]));
        break;
      default: 
        // Blocks the polling thread until the worker is idle, so the result is not published while
        // the worker is between states.
        while (this.nextState > 0) {
          Utils.sleep(20L);
        }
        this.lastResult = code;
        this.lastResultData = data;
        this.hasResult = true;
      }
      break;
    case 1: 
      switch (code)
      {
      case 401: 
        // Setting mode -1 stops further poll requests while the prompt is shown. Yes leads to
        // state 100 and Cancel to state 110 through commandAction.
        this.mode = -1;
        String[] parts;
        this.sessionId = (parts = Utils.split(data, equalsSeparator))[0];
        this.currentName = Utils.decodeHex(parts[1], tildeSeparator);
        this.midlet.notifyEvent(5);
        showMessage(this.messages[7] + " " + this.currentName + " " + this.messages[59],
          this.yesCommand, this.cancelCommand);
      }
      break;
    case 2: 
      switch (code)
      {
      case 402: 
        // Only replies naming the current sessionId take effect; codes 403 and 405 reset the
        // faster poll interval set in state 75 even when the id differs.
        if (data.compareTo(this.sessionId) == 0) {
          this.nextState = 80;
        }
        break;
      case 403: 
      case 405: 
        if (data.compareTo(this.sessionId) == 0) {
          this.nextState = 120;
        }
        this.flushInterval = 600;
        break;
      case 412: 
        this.nextState = 130;
        this.flushInterval = 600;
      }
      break;
    }
  }
  
  /**
   * Shows the outcome of a failed or informative request and idles the worker; OK later jumps to
   * returnState. Server text is hex-decoded, and local error codes and 0 are replaced by fixed
   * messages. Codes 631 and 632 keep the server text, force the form and return to 60 or 600. Any
   * text shorter than 5 characters becomes messages[14] plus the code; for example, an empty reply
   * with code 777 shows messages[14] followed by "777".
   */
  public final void showResult(int code, StringBuffer data, int onScreen, int delay)
  {
    this.nextState = 0;
    this.returnState = delay;
    String text = Utils.decodeHex(data.toString(), tildeSeparator);
    switch (code)
    {
    case -3: 
      text = this.messages[63];
      break;
    case -4: 
      text = this.messages[64] + this.lastHttpError;
      break;
    case -5: 
      text = this.messages[65];
      break;
    case 0: 
      text = this.messages[62];
      break;
    case -6: 
      text = this.messages[25];
      break;
    case -7: 
      text = this.messages[26];
      break;
    case -11: 
      text = this.messages[27];
      break;
    case -12: 
      text = this.messages[28];
      break;
    case -13: 
      text = this.messages[29];
      break;
    case 631: 
      this.returnState = 60;
      onScreen = 1;
      break;
    case 632: 
      this.returnState = 600;
      onScreen = 1;
    }
    if (text.length() < 5) {
      text = this.messages[14] + code;
    }
    text = "\n\n" + text;
    // An Alert is modal but carries no OK command. The form path saves the mode and sets it to -1,
    // so polling pauses until OK restores it.
    if (onScreen == 0)
    {
      Alert alert;
      (alert = new Alert(this.messages[30])).setString(text);
      alert.setTimeout(Alert.FOREVER);
      this.display.setCurrent(alert);
    }
    else
    {
      this.savedState = this.mode;
      this.mode = -1;
      showMessage(text, this.okCommand, null);
    }
    this.midlet.notifyEvent(3);
  }
  
  /**
   * Each command maps to a worker state. OK also restores the mode saved by showResult or state
   * 400 before jumping to returnState.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.quitCommand) {
      this.nextState = 90;
    }
    if (command == this.yesCommand) {
      this.nextState = 100;
    }
    if (command == this.cancelCommand) {
      this.nextState = 110;
    }
    if (command == this.okCommand) {
      this.mode = this.savedState;
      this.nextState = this.returnState;
    }
    if (command == this.helpCommand) {
      requestHelp();
    }
    if (command == this.exitCommand) {
      this.midlet.exit();
    }
  }
  
  /**
   * Removes every item and all six shared commands, so showMessage and the status page start from
   * an empty form.
   */
  public final void clearForm(Form form)
  {
    while (form.size() > 0) {
      form.delete(0);
    }
    form.removeCommand(this.okCommand);
    form.removeCommand(this.yesCommand);
    form.removeCommand(this.cancelCommand);
    form.removeCommand(this.quitCommand);
    form.removeCommand(this.helpCommand);
    form.removeCommand(this.exitCommand);
  }
  
  /**
   * State 60 reloads the second list, showing a loading screen first.
   */
  public final void scheduleRefresh()
  {
    this.nextState = 60;
  }
  
  /**
   * Replaces the shared form's content and commands and brings the form to the front. A null text
   * or command is skipped.
   */
  public final void showMessage(String text, Command first, Command second)
  {
    clearForm(this.screen);
    if (text != null) {
      this.screen.append(text);
    }
    if (first != null) {
      this.screen.addCommand(first);
    }
    if (second != null) {
      this.screen.addCommand(second);
    }
    this.screen.setTitle(this.messages[31]);
    this.display.setCurrent(this.screen);
  }
  
  /**
   * Sends code 13 once with retries and discards the reply.
   */
  public final void requestStatus()
  {
    requestWithRetry(13, null);
  }
  
  /**
   * Sends code 12 behind a loading screen. The status and reply are discarded.
   */
  public final void enterGame()
  {
    showLoading(15, 0);
    requestWithRetry(12, null);
    hideLoading();
  }
  
  public final void requestHelp()
  {
    this.nextState = 400;
  }
  
  /**
   * Splits the pipe-separated URLs and flags, enables every server with latency 0, then disables
   * each one whose flag parses to 0 or less. Extra flags are ignored, and servers without a flag
   * stay enabled. For example, two URLs with flags "0|1" leave only the second enabled, and it
   * becomes current. If none is enabled, currentServer keeps its previous value. The raw URL list
   * is saved under "_http".
   */
  private void loadServers(String urls, String flags)
  {
    this.serverUrls = Utils.split(urls, pipeSeparator);
    String[] parsedFlags = Utils.split(flags, pipeSeparator);
    this.serverEnabled = new boolean[this.serverUrls.length];
    this.serverLatency = new long[this.serverUrls.length];
    for (int i = 0; i < this.serverUrls.length; i++)
    {
      this.serverEnabled[i] = true;
      this.serverLatency[i] = 0L;
    }
    int i;
    for (i = 0; i < Math.min(parsedFlags.length, this.serverEnabled.length); i++) {
      if (Integer.parseInt(parsedFlags[i]) <= 0) {
        this.serverEnabled[i] = false;
      }
    }
    for (i = 0; i < this.serverUrls.length; i++) {
      if (this.serverEnabled[i])
      {
        this.currentServer = i;
        break;
      }
    }
    this.settings.save("_http", urls);
  }
  
  /**
   * Shows a new progress canvas titled by two message indexes and expected to last adaptiveTimeout
   * ms. Each call replaces any earlier canvas reference.
   */
  public final void showLoading(int topIndex, int bottomIndex)
  {
    this.loadingScreen = new ProgressCanvas(this.display);
    this.loadingScreen.barColor = 4239488;
    this.loadingScreen.startProgress(this.messages[topIndex], this.messages[bottomIndex], this.adaptiveTimeout);
  }
  
  /**
   * Requires a prior showLoading, because it dereferences loadingScreen. State 62 guards its call
   * for this reason.
   */
  public final void hideLoading()
  {
    this.loadingScreen.setStopping(true);
    this.loadingScreen = null;
  }
  
  /**
   * The progress screen carries the quit command, which leads to state 90. Its expected duration
   * is pollDelay × flushInterval × 4; for example, 100 × 600 × 4 gives 240000 ms.
   */
  public final void showProgress(String top, String bottom)
  {
    this.progressScreen = new ProgressCanvas(this.display);
    this.progressScreen.setCommandListener(this);
    this.progressScreen.addCommand(this.quitCommand);
    this.progressScreen.startProgress(top, bottom, this.pollDelay * this.flushInterval * 4);
  }
  
  public final void hideProgress()
  {
    this.progressScreen.setStopping(true);
    this.progressScreen = null;
  }
  
  /**
   * Runs the session state machine on its own thread.
   */
  public final void startWorker(String userName, StringBuffer urlBuffer, StringBuffer flagBuffer, String userKey, StringBuffer languageIdBuffer, StringBuffer languageNameBuffer, int mode)
  {
    new SessionWorker(userName, urlBuffer, flagBuffer, userKey, languageIdBuffer, languageNameBuffer, mode).start();
  }
  
  /**
   * Runs the session states and receives list callbacks. Its mode picks the branch after login: 1
   * shows the status page and lists, 2 asks for a text code, and 3 offers the language list.
   * listShown tells whether the second list is showing, which decides how onSelect and onLeave
   * react.
   */
  public final class SessionWorker
    extends Thread
    implements ChoiceListener
  {
    public String userName;
    public String userKey;
    public StringBuffer urlBuffer;
    public StringBuffer flagBuffer;
    public StringBuffer languageIdBuffer;
    public StringBuffer languageNameBuffer;
    /**
     * selectedCode and selectedValue hold the entry picked in the first list, which states 52 and
     * 62 send. chosenCode and chosenValue hold the entry picked in the second list, which state 75
     * sends.
     */
    public String selectedCode = "";
    public String selectedValue = "";
    public String chosenCode = "";
    public String chosenValue = "";
    public int selectedIndex = -1;
    /**
     * Selection carried over when state 62 rebuilds the second list, so a refresh keeps the user's
     * place.
     */
    public int previousIndex = -1;
    public ListItem[] items = null;
    public boolean listShown = false;
    public int mode;
    
    public SessionWorker(String userName, StringBuffer urlBuffer, StringBuffer flagBuffer, String userKey, StringBuffer languageIdBuffer, StringBuffer languageNameBuffer, int mode)
    {
      this.userName = userName;
      this.urlBuffer = urlBuffer;
      this.flagBuffer = flagBuffer;
      this.userKey = userKey;
      this.languageIdBuffer = languageIdBuffer;
      this.languageNameBuffer = languageNameBuffer;
      this.mode = mode;
    }
    
    /**
     * Polls nextState every 50 ms and runs one state per pass until state 1000. Many steps come in
     * pairs: the first shows a loading screen and moves on, the second makes the blocking request.
     * This lets the screen appear before the wait. States that wait on the user set nextState to
     * 0, and callbacks or commands wake the worker.
     */
    public final void run()
    {
      GameController2.this.nextState = 10;
      int code = 0;
      StringBuffer buffer = new StringBuffer();
      TextInputBox textBox = null;
      int finished = 0;
      Displayable displayable = null;
      ItemListScreen listScreen = null;
      while (finished == 0)
      {
        if (GameController2.this.nextState > 0)
        {
          // States 500 and 408 show the failed request's reply, so the buffer is kept for them.
          // Every other state starts with an empty buffer.
          if ((GameController2.this.nextState != 500) && (GameController2.this.nextState != 408)) {
            buffer.delete(0, buffer.length());
          }
          switch (GameController2.this.nextState)
          {
          case 10: 
            GameController2.this.nextState = 12;
            GameController2.this.showLoading(32, 33);
            // Servers come from the caller's buffers until state 13 fetches a fresh list.
            GameController2.loadServersFor(GameController2.this, this.urlBuffer.toString(), this.flagBuffer.toString());
            break;
          case 12: 
            // Login through sendRequest. Only status 102 continues; anything else is reported by
            // state 500.
            code = GameController2.this.sendRequest(this.userName, this.userKey, buffer, this.languageIdBuffer.toString());
            
            GameController2.this.hideLoading();
            if (code == 102)
            {
              GameController2.this.nextState = 13;
              GameController2.this.showLoading(34, 35);
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 13: 
            // Code 22 returns the server URLs. They replace the caller's buffer and are reloaded
            // with the existing flags.
            if ((code = GameController2.this.requestWithRetry(22, buffer)) == 122)
            {
              this.urlBuffer.delete(0, this.urlBuffer.length());
              this.urlBuffer.append(buffer.toString());
              GameController2.loadServersFor(GameController2.this, buffer.toString(), this.flagBuffer.toString());
              GameController2.this.nextState = 14;
            }
            else
            {
              GameController2.this.hideLoading();
              GameController2.this.nextState = 500;
            }
            break;
          case 14: 
            // A session id left in "_Seance" is cleared, and code 12 is sent before continuing.
            GameController2.this.sessionId = GameController2.getSettings(GameController2.this).load("_Seance", "");
            if (GameController2.this.sessionId.length() > 0)
            {
              GameController2.this.sessionId = "";
              GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
              code = GameController2.this.requestWithRetry(12, null);
            }
            GameController2.this.hideLoading();
            if (this.mode == 1) {
              GameController2.this.nextState = 17;
            }
            if (this.mode == 2) {
              GameController2.this.nextState = 200;
            }
            if (this.mode == 3) {
              GameController2.this.nextState = 300;
            }
            break;
          case 17: 
            GameController2.this.showLoading(32, 33);
            GameController2.this.nextState = 18;
            break;
          case 18: 
            buffer.append(GameController2.getUserId(GameController2.this));
            // Code 21 returns pipe-separated fields: a hex-encoded title, a status digit and five
            // values labelled by messages 39 to 43. At least seven fields are required.
            code = GameController2.this.requestWithRetry(21, buffer);
            GameController2.this.hideLoading();
            if (code == 121)
            {
              String[] parts = Utils.split(buffer.toString(), GameController2.pipeSeparator);
              GameController2.this.clearForm(GameController2.this.screen);
              GameController2.this.screen.addCommand(GameController2.this.okCommand);
              // The status digit picks the image and the text. For example, "2" loads "/man2.png"
              // and messages[37]. The digit is also saved under "_Status".
              GameController2.this.screen.append(Utils.loadImage("/man" + parts[1] + ".png"));
              String status = null;
              if ((code = Integer.parseInt(parts[1])) == 0) {
                status = GameController2.getMessages(GameController2.this)[9];
              }
              if (code == 1) {
                status = GameController2.getMessages(GameController2.this)[36] + "\n" + GameController2.getMessages(GameController2.this)[8];
              }
              if (code == 2) {
                status = GameController2.getMessages(GameController2.this)[37] + "\n" + GameController2.getMessages(GameController2.this)[8];
              }
              if (code == 3) {
                status = GameController2.getMessages(GameController2.this)[38] + "\n" + GameController2.getMessages(GameController2.this)[8];
              }
              GameController2.this.screen.append(status + "\n");
              GameController2.this.screen.append("\n" + GameController2.getMessages(GameController2.this)[39] + parts[2] + "\n" + GameController2.getMessages(GameController2.this)[40] + parts[3] + "\n" + GameController2.getMessages(GameController2.this)[41] + parts[4] + "\n" + GameController2.getMessages(GameController2.this)[42] + parts[5] + "\n" + GameController2.getMessages(GameController2.this)[43] + parts[6]);
              
              GameController2.this.screen.setTitle(Utils.decodeHex(parts[0], GameController2.tildeSeparator));
              GameController2.this.nextState = 0;
              // The worker idles on this page, and OK continues with state 20 and the first list.
              GameController2.this.returnState = 20;
              GameController2.getSettings(GameController2.this).save("_Status", parts[1]);
              GameController2.getDisplay(GameController2.this).setCurrent(GameController2.this.screen);
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 20: 
            GameController2.this.nextState = 30;
            GameController2.this.showLoading(45, 46);
            break;
          case 30: 
            // Code 3 returns "code=title" entries joined by pipes. Each becomes a list item with
            // the door icon.
            code = GameController2.this.requestWithRetry(3, buffer);
            GameController2.this.hideLoading();
            if (code == 103)
            {
              String[] parts = Utils.split(buffer.toString(), GameController2.pipeSeparator);
              this.items = new ListItem[parts.length];
              int i = 0;
              while (i < parts.length)
              {
                String[] pair = Utils.split(parts[i], GameController2.equalsSeparator);
                this.items[i] = new ListItem(pair[0], pair[1], "/door.png");
                i++;
              }
              // Marks the first list as showing, so a selection goes to state 50 and leaving ends
              // the worker.
              this.listShown = false;
              listScreen = new ItemListScreen(this, GameController2.getDisplay(GameController2.this), GameController2.getMessages(GameController2.this)[47], this.items, this.selectedIndex, GameController2.getMessages(GameController2.this)[1], GameController2.getMessages(GameController2.this)[20], null);
              GameController2.this.nextState = 0;
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 40: 
            GameController2.this.showLoading(48, 0);
            GameController2.this.nextState = 42;
            break;
          case 42: 
            // Leaving the second list stops polling and sends code 17. Status 117 returns to the
            // first list.
            GameController2.this.mode = 0;
            GameController2.this.cancelPolling();
            code = GameController2.this.requestWithRetry(17, null);
            GameController2.this.hideLoading();
            if (code == 117) {
              GameController2.this.nextState = 20;
            } else {
              GameController2.this.nextState = 500;
            }
            break;
          case 50: 
            GameController2.this.showLoading(49, 0);
            GameController2.this.nextState = 52;
            break;
          case 52: 
            buffer.append(this.selectedCode);
            // Code 4 carries the picked entry. Status 104 starts polling and loads the second
            // list.
            code = GameController2.this.requestWithRetry(4, buffer);
            GameController2.this.hideLoading();
            if (code == 104)
            {
              GameController2.this.nextState = 60;
              GameController2.this.startPolling();
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 60: 
            GameController2.this.nextState = 62;
            GameController2.this.showLoading(45, 51);
            break;
          case 62: 
            buffer.append(this.selectedCode);
            code = GameController2.this.requestWithRetry(5, buffer);
            // State 65 reaches here without showLoading, so the screen may not exist.
            if (GameController2.this.loadingScreen != null) {
              GameController2.this.hideLoading();
            }
            if (code == 105)
            {
              String[] parts = Utils.split(buffer.toString(), GameController2.pipeSeparator);
              this.items = new ListItem[parts.length];
              int i = 0;
              while (i < parts.length)
              {
                String[] pair = Utils.split(parts[i], GameController2.equalsSeparator);
                // Each value's first character picks the icon, and the rest is the hex-encoded
                // name. For example, "3" followed by the encoded name gives "/man3.png".
                this.items[i] = new ListItem(pair[0], Utils.decodeHex(pair[1].substring(1), GameController2.tildeSeparator), "/man" + pair[1].substring(0, 1) + ".png");
                i++;
              }
              if ((this.listShown) && (listScreen != null)) {
                this.previousIndex = listScreen.getSelectedIndex();
              } else {
                this.previousIndex = -1;
              }
              this.listShown = true;
              listScreen = new ItemListScreen(this, GameController2.getDisplay(GameController2.this), GameController2.getMessages(GameController2.this)[52] + this.selectedValue, this.items, this.previousIndex, GameController2.getMessages(GameController2.this)[1], GameController2.getMessages(GameController2.this)[20], null);
              
              // Mode 1 lets poll replies raise the pairing prompt and turns on the periodic list
              // refresh.
              GameController2.this.mode = 1;
              GameController2.this.nextState = 0;
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 65: 
            GameController2.this.nextState = 62;
            break;
          case 70: 
            GameController2.this.nextState = 75;
            GameController2.this.showLoading(53, 0);
            break;
          case 75: 
            // Mode 2 is set before the request, so that poll replies 402, 403, 405 and 412 are
            // matched from here on.
            GameController2.this.mode = 2;
            buffer.append(this.chosenCode);
            code = GameController2.this.requestWithRetry(7, buffer);
            GameController2.this.hideLoading();
            if (code == 107)
            {
              GameController2.this.currentName = this.chosenValue;
              GameController2.this.sessionId = buffer.toString();
              GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
              GameController2.this.nextState = 0;
              GameController2.this.showProgress(GameController2.getMessages(GameController2.this)[54], this.chosenValue + " " + GameController2.getMessages(GameController2.this)[55]);
              
              // Set after showProgress, so the bar's duration still uses the previous interval,
              // while later polls run three times as often.
              GameController2.this.flushInterval = 200;
            }
            else
            {
              GameController2.this.showResult(code, buffer, 1, 60);
            }
            break;
          case 80: 
            GameController2.this.nextState = 85;
            // The partner confirmed; the session id is persisted before the game starts in state
            // 85.
            GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
            GameController2.this.showProgress(GameController2.getMessages(GameController2.this)[10] + "...", "");
            break;
          case 85: 
            // Polling stops and the screens are dropped before the midlet takes over with
            // startGame(true).
            GameController2.this.mode = 0;
            GameController2.this.cancelPolling();
            GameController2.this.nextState = 0;
            GameController2.this.hideProgress();
            listScreen = null;
            GameController2.this.midlet.notifyEvent(4);
            GameController2.this.midlet.startGame(true);
            break;
          case 90: 
            GameController2.this.nextState = 95;
            GameController2.this.hideProgress();
            GameController2.this.showLoading(11, 0);
            break;
          case 95: 
            // Quitting the wait sends code 12. Both 112 and 632 clear the saved session and reload
            // the second list.
            code = GameController2.this.requestWithRetry(12, buffer);
            GameController2.this.hideLoading();
            // Restarts polling if it had been cancelled by an earlier state.
            if (GameController2.isCancelRequested(GameController2.this)) {
              GameController2.this.startPolling();
            }
            if ((code == 112) || (code == 632))
            {
              GameController2.this.nextState = 60;
              GameController2.this.sessionId = "";
              GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
            }
            else
            {
              GameController2.this.showResult(code, buffer, 1, 60);
            }
            break;
          case 100: 
            GameController2.this.nextState = 105;
            GameController2.this.showLoading(11, 0);
            break;
          case 105: 
            buffer.append(GameController2.this.sessionId);
            // Accepting the prompt sends code 8 with the offered session id. Status 108 stops
            // polling and starts the game with false in state 108.
            code = GameController2.this.requestWithRetry(8, buffer);
            GameController2.this.hideLoading();
            if (code == 108)
            {
              GameController2.this.nextState = 108;
              GameController2.this.cancelPolling();
              GameController2.this.mode = 0;
              GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
              GameController2.this.showProgress(GameController2.getMessages(GameController2.this)[10] + "...", "");
            }
            else
            {
              GameController2.this.showResult(code, buffer, 1, 60);
            }
            break;
          case 108: 
            GameController2.this.nextState = 0;
            GameController2.this.hideProgress();
            listScreen = null;
            GameController2.this.midlet.notifyEvent(4);
            GameController2.this.midlet.startGame(false);
            break;
          case 110: 
            GameController2.this.nextState = 115;
            GameController2.this.showLoading(11, 0);
            break;
          case 115: 
            buffer.append(GameController2.this.sessionId);
            // Declining sends code 9. Status 109 drops the session id and reloads the list.
            code = GameController2.this.requestWithRetry(9, buffer);
            GameController2.this.hideLoading();
            if (code == 109)
            {
              GameController2.this.sessionId = "";
              GameController2.this.nextState = 60;
            }
            else
            {
              GameController2.this.showResult(code, buffer, 1, 60);
            }
            break;
          case 120: 
            GameController2.this.nextState = 0;
            // The partner left or cancelled. Mode -1 stops polling while the notice is shown, and
            // OK returns to the list through state 60.
            GameController2.this.returnState = 60;
            GameController2.this.mode = -1;
            GameController2.this.sessionId = "";
            GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
            GameController2.this.showMessage(GameController2.this.currentName + " " + GameController2.getMessages(GameController2.this)[56], GameController2.this.okCommand, null);
            
            break;
          case 130: 
            GameController2.this.nextState = 0;
            GameController2.this.returnState = 60;
            GameController2.this.mode = -1;
            GameController2.this.sessionId = "";
            GameController2.getSettings(GameController2.this).save("_Seance", GameController2.this.sessionId);
            GameController2.this.showMessage(GameController2.this.currentName + " " + GameController2.getMessages(GameController2.this)[57], GameController2.this.okCommand, null);
            
            break;
          case 200: 
            GameController2.this.nextState = 210;
            // Reads up to 16 characters into the shared buffer. State 210 waits for the box to
            // finish.
            textBox = new TextInputBox(GameController2.getDisplay(GameController2.this), GameController2.getMessages(GameController2.this)[82], buffer, 16);
            
            break;
          case 210: 
            while (!textBox.result) {
              Utils.sleep(20L);
            }
            // An empty entry ends the worker. Otherwise code 50 is sent, and status 150 marks
            // "_Status" as "1" and shows the decoded reply before OK ends the worker.
            if (buffer.length() > 0)
            {
              GameController2.this.showLoading(13, 0);
              code = GameController2.this.requestWithRetry(50, buffer);
              GameController2.this.hideLoading();
              if (code == 150)
              {
                GameController2.this.returnState = 1000;
                GameController2.getSettings(GameController2.this).save("_Status", "1");
                GameController2.this.showMessage(Utils.decodeHex(buffer.toString(), GameController2.tildeSeparator), GameController2.this.okCommand, null);
                GameController2.this.nextState = 0;
              }
              else
              {
                GameController2.this.nextState = 500;
              }
            }
            else
            {
              GameController2.this.nextState = 1000;
            }
            break;
          case 300: 
            GameController2.this.nextState = 310;
            GameController2.this.showLoading(45, 50);
            break;
          case 310: 
            // Code 23 returns the languages as "code=hex name" entries. The list starts on the
            // first entry.
            code = GameController2.this.requestWithRetry(23, buffer);
            GameController2.this.hideLoading();
            if (code == 123)
            {
              String[] parts = Utils.split(buffer.toString(), GameController2.pipeSeparator);
              this.items = new ListItem[parts.length];
              int i = 0;
              while (i < parts.length)
              {
                String[] pair = Utils.split(parts[i], GameController2.equalsSeparator);
                this.items[i] = new ListItem(pair[0], Utils.decodeHex(pair[1], GameController2.tildeSeparator), "");
                i++;
              }
              listScreen = new ItemListScreen(this, GameController2.getDisplay(GameController2.this), GameController2.getMessages(GameController2.this)[61], this.items, 0, GameController2.getMessages(GameController2.this)[1], GameController2.getMessages(GameController2.this)[20], null);
              GameController2.this.nextState = 0;
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 320: 
            GameController2.this.nextState = 330;
            // Doubled before each language download, and never reduced, so repeated choices grow
            // it: 40000, then 80000, then 160000 ms.
            GameController2.this.timeout = (GameController2.this.timeout * 2);
            GameController2.this.adaptiveTimeout = GameController2.this.timeout;
            GameController2.this.showLoading(60, 0);
            break;
          case 330: 
            buffer.append(this.items[this.selectedIndex].code);
            code = GameController2.this.requestWithRetry(24, buffer);
            GameController2.this.hideLoading();
            if (code == 124)
            {
              this.languageNameBuffer.delete(0, this.languageNameBuffer.length());
              this.languageNameBuffer.append(this.items[this.selectedIndex].title);
              this.languageIdBuffer.delete(0, this.languageIdBuffer.length());
              this.languageIdBuffer.append(this.items[this.selectedIndex].code);
              GameController2.getSettings(GameController2.this).save("_lang_ID", this.languageIdBuffer.toString());
              GameController2.getSettings(GameController2.this).save("_lang_Name", this.languageNameBuffer.toString());
              // splitFields yields up to 150 slots indexed by message number, with null where the
              // server sent none.
              String[] parts = Utils.splitFields(buffer.toString(), 150, GameController2.pipeSeparator, GameController2.equalsSeparator, GameController2.tildeSeparator);
              
              String vocabulary = "";
              int i = 0;
              while (i < GameController2.getMessages(GameController2.this).length)
              {
                // Only the indexes the server supplied replace a message; the others keep their
                // text, and all of them are stored.
                if (parts[i] != null) {
                  GameController2.getMessages(GameController2.this)[i] = parts[i];
                }
                if (GameController2.getMessages(GameController2.this)[i] != null) {
                  vocabulary = vocabulary + i + "=" + GameController2.getMessages(GameController2.this)[i] + "|";
                }
                i++;
              }
              // The vocabulary is stored as three roughly equal pieces. For example, a length of
              // 100 gives pieces 0 to 33, 33 to 66 and 66 to 100, the last taking the remainder.
              i = vocabulary.length() / 3;
              GameController2.getSettings(GameController2.this).save("_lang_Voc1", vocabulary.substring(0, i));
              GameController2.getSettings(GameController2.this).save("_lang_Voc2", vocabulary.substring(i, i * 2));
              GameController2.getSettings(GameController2.this).save("_lang_Voc3", vocabulary.substring(i * 2));
              GameController2.this.nextState = 1000;
            }
            else
            {
              GameController2.this.nextState = 500;
            }
            break;
          case 400: 
            // Re-enters itself each pass until no request is running, then pauses polling with
            // mode -1 and remembers the current screen so state 406 can restore it.
            if (GameController2.busy)
            {
              GameController2.this.nextState = 400;
            }
            else
            {
              Utils.sleep(100L);
              GameController2.setSavedState(GameController2.this, GameController2.this.mode);
              GameController2.this.mode = -1;
              GameController2.this.nextState = 404;
              displayable = GameController2.getDisplay(GameController2.this).getCurrent();
              textBox = new TextInputBox(GameController2.getDisplay(GameController2.this), GameController2.getMessages(GameController2.this)[12], buffer, 250);
            }
            break;
          case 404: 
            // Set before the wait, so once the wait ends the previous screen comes back unless the
            // send below fails.
            GameController2.this.nextState = 406;
            while (!textBox.result) {
              Utils.sleep(20L);
            }
            textBox = null;
            if (buffer.length() > 0)
            {
              GameController2.this.showLoading(13, 0);
              // The text is hex-encoded before code 18 sends it. Any status other than 118 goes to
              // state 408.
              String encoded = Utils.encodeHex(buffer.toString(), GameController2.tildeSeparator);
              
              buffer.delete(0, buffer.length());
              buffer.append(encoded);
              code = GameController2.this.requestWithRetry(18, buffer);
              
              GameController2.this.hideLoading();
              if (code != 118) {
                GameController2.this.nextState = 408;
              }
            }
            GameController2.this.mode = GameController2.getSavedState(GameController2.this);
            break;
          case 406: 
            GameController2.getDisplay(GameController2.this).setCurrent(displayable);
            GameController2.this.nextState = 0;
            break;
          case 408: 
            // Shows the failure with the reply kept in the buffer. OK then restores the remembered
            // screen through state 406.
            GameController2.this.showResult(code, buffer, 1, 406);
            break;
          case 500: 
            // Generic failure path. OK ends the worker through state 1000.
            GameController2.this.showResult(code, buffer, 1, 1000);
            GameController2.this.nextState = 0;
            break;
          case 600: 
            // Reached when OK follows result 632, whose returnState is 600.
            GameController2.this.nextState = 0;
            GameController2.this.midlet.exit();
            break;
          case 1000: 
            finished = 1;
            GameController2.this.midlet.returnToMenu();
          }
        }
        // Also spaces out states that re-enter themselves, such as 400 while a request is running.
        Utils.sleep(50L);
      }
    }
    
    /**
     * In language mode any pick starts the download. Otherwise the second list's pick requests a
     * pairing through state 70, and the first list's pick joins that entry through state 50.
     */
    public final void onSelect(int index)
    {
      if (this.mode == 3)
      {
        this.selectedIndex = index;
        GameController2.this.nextState = 320;
        return;
      }
      if (this.listShown)
      {
        this.chosenCode = this.items[index].code;
        this.chosenValue = this.items[index].title;
        GameController2.this.nextState = 70;
      }
      else
      {
        this.selectedCode = this.items[index].code;
        this.selectedValue = this.items[index].title;
        this.selectedIndex = index;
        GameController2.this.nextState = 50;
      }
    }
    
    /**
     * Leaving the second list goes back to the first through state 40; leaving the first list ends
     * the worker.
     */
    public final void onLeave(int action)
    {
      if (this.listShown) {
        GameController2.this.nextState = 40;
      } else {
        GameController2.this.nextState = 1000;
      }
    }
  }
  
  /**
   * Static forward to postRequest, used by RequestThread. The other static helpers below likewise
   * read or write private members on behalf of the inner classes.
   */
  public static int doRequest(GameController2 outer, int code, StringBuffer body, StringBuffer sessionBuffer)
  {
    return outer.postRequest(code, body, sessionBuffer);
  }
  
  /**
   * Returns the value it stored.
   */
  public static boolean setCancelRequested(GameController2 outer, boolean cancel)
  {
    outer.cancelRequested = cancel;
    return cancel;
  }
  
  public static boolean isCancelRequested(GameController2 outer)
  {
    return outer.cancelRequested;
  }
  
  public static int requestNowFor(GameController2 outer, int code, StringBuffer buffer)
  {
    return outer.requestNow(code, buffer);
  }
  
  public static void handleResponseFor(GameController2 outer, int code, String data)
  {
    outer.handleResponse(code, data);
  }
  
  public static void loadServersFor(GameController2 outer, String urls, String flags)
  {
    outer.loadServers(urls, flags);
  }
  
  public static RecordStorage getSettings(GameController2 outer)
  {
    return outer.settings;
  }
  
  public static String getUserId(GameController2 outer)
  {
    return outer.userId;
  }
  
  public static String[] getMessages(GameController2 outer)
  {
    return outer.messages;
  }
  
  public static Display getDisplay(GameController2 outer)
  {
    return outer.display;
  }
  
  /**
   * Returns the state it stored, so state 400 can save the mode before changing it.
   */
  public static int setSavedState(GameController2 outer, int state)
  {
    outer.savedState = state;
    return state;
  }
  
  public static int getSavedState(GameController2 outer)
  {
    return outer.savedState;
  }
}
