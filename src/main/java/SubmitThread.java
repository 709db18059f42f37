/*
 * Runs one submission in the background, starting as soon as it is constructed. It takes the
 * owner's busy flag once any earlier submit thread has released it. It then loops every 50 ms
 * while owner.running is true, first reacting to a new controller result and then, while
 * GameController.sending is true, stepping a state machine. Non-empty input goes to state 45,
 * which sends it, and empty input only starts polling and waits in state 0. Immediate submissions
 * run states 500, 510 and 520, which enter the game, reset and store the session, and release the
 * owner.
 */
import javax.microedition.lcdui.Display;

public final class SubmitThread extends Thread
{
  public String input = "";
  public boolean immediate = false;
  private final GameController owner;

  public SubmitThread(GameController argOwner, String input, boolean immediate)
  {
    owner = argOwner;
    this.input = input;
    this.immediate = immediate;
    start();
  }

  public final void run()
  {
    // Clearing running first makes an earlier submit thread's loop end and release busy, so this
    // thread's wait can finish.
    owner.running = false;

    // Wait until a previous submit thread has finished; the check of busy and its setting are one
    // step, so two threads starting together can't both pass.
    synchronized (SubmitThread.class)
    {
      while (owner.busy)
      {
        Utils.sleep(50);
      }
      owner.busy = true;
    }
    owner.running = true;

    int state = 0;
    if (!immediate)
    {
       if (input.length() > 0)
       {
         state = 45;
       }
       else
       {
         GameController.controller(owner).startPolling();
       }

    }
    else
    {
      state = 500;
    }
    
    String errorData = "";

    RequestSender sender = new RequestSender();

    GameController.sending = true;

    int response = 0;
    StringBuffer stringBuffer = new StringBuffer();

    while (owner.running)
    {
      // The exchange icon follows the request in flight on every pass, and is set true around the
      // request in state 45.
      GameController.game(owner).exchangeVisible = GameController2.busy;

      // Results are acted on only before the immediate path starts, since its states are 500 and
      // up.
      if (GameController.controller(owner).hasResult && state < 500)
      {
        if (GameController.controller(owner).lastResult == 404)
        {
          errorData = GameController.controller(owner).lastResultData;
          state = 70;
          GameController.sending = true;
          GameController.controller(owner).cancelPolling();
          owner.notifyEvent(16);
        }

        if (GameController.controller(owner).lastResult == 410)
        {
          state = 140;
          // With sending false, state 140 waits, still polling, until sending is set true again;
          // it then resets the controller mode and returns to state 0.
          GameController.sending = false;
          GameController.controller(owner).mode = -1;

          owner.notifyEvent(8);
          Display display = Display.getDisplay(owner);
          sender.show(display, 
            owner.messages[18],
            Utils.decodeHex(GameController.controller(owner).lastResultData, GameController2.tildeSeparator));
        }

        if (GameController.controller(owner).lastResult == 413)
        {
          state = 140;
          GameController.sending = false;
          GameController.controller(owner).mode = -1;

          owner.notifyEvent(9);
          Display display = Display.getDisplay(owner);
          sender.show(display,
            owner.messages[19],
            Utils.decodeHex(GameController.controller(owner).lastResultData, GameController2.tildeSeparator));
        }

        // This result stops the loop at once without changing state.
        if (GameController.controller(owner).lastResult == 405)
        {
          GameController.controller(owner).cancelPolling();
          owner.running = false;
          GameController.sending = false;
          Display display = Display.getDisplay(owner);
          sender.show(display, 
                      owner.messages[19], 
                      owner.messages[58]);
        }

        // Clearing the flag makes each result handled once.
        GameController.controller(owner).hasResult = false;
      }

      if (GameController.sending)
      {
        switch(state)
        {
          case 140:
          {
            GameController.controller(owner).mode = 0;
            state = 0;
            GameController.sending = true;
            break;
          }

          // State 70 replays the error data kept from the 404 result and ends the loop.
          case 70:
          {
            GameController.sending = false;
            state = 0;
            owner.running = false;
            GameController.game(owner).replayMoves(errorData);
            break;
          }

          case 500:
          {
            GameController.controller(owner).enterGame();
            state = 510;
            break;
          }

          case 510:
          {
            GameController.controller(owner).flushInterval = 600;
            GameController.controller(owner).hasResult = false;
            GameController.controller(owner).startPolling();
            GameController.controller(owner).sessionId = "";
            GameController.storage(owner).save("_Seance", GameController.controller(owner).sessionId);
            GameController.controller(owner).scheduleRefresh();
            state = 520;
            GameController.game(owner).releaseResources();
            break;
          }

          case 520:
          {
            GameController.release(owner, null);
            owner.running = false;
            break;
          }

          case 45:
          {
            stringBuffer.delete(0, stringBuffer.length());

            // The request carries the input without its last character, so "abc;" sends "abc".
            stringBuffer.append(input.substring(0, input.length() - 1));
            
            GameController.game(owner).exchangeVisible = true;
            response = GameController.controller(owner).requestWithRetry(11, stringBuffer);
            GameController.game(owner).exchangeVisible = false;

            // Response 111 returns to polling. Any other goes to state 47, which shows it, ends
            // the loop for a positive response and otherwise sends again on the next pass.
            if (response == 111)
            {
              state = 0;
              GameController.controller(owner).startPolling();
            }
            else
            {
              state = 47;
            }
            break;
          }
          
          case 47:
          {
            GameController.sending = true;

            if (response > 0)
            {
              owner.running = false;
            }
            state = 45;
            GameController.controller(owner).showResult(response, stringBuffer, 0, 0);
            break;
          }
        }
      }
      Utils.sleep(50);
    }
    // Releasing busy lets the next waiting submit thread proceed.
    owner.busy = false;
  }
}
