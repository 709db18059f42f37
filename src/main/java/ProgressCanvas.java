/*
 * Shows two text lines above a bar that fills across its width over durationMs and then starts
 * again, driven by a worker thread. startProgress sets the texts, shows the canvas and starts the
 * worker if none is running. The worker recomputes progress about every 100 ms and repaints only
 * the bar. setStopping(true) lets the loop make one more pass before ending, while
 * setStopping(false) ends it at the next check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressCanvas extends Canvas implements Runnable
{
private boolean running = false;
private boolean stopRequested;
private Thread worker = null;
private int sleepMs = 100;
private int width;
private int height;
private int barX;
private int barY;
private int barWidth;
private int barHeight;
private int progress;
private long startTime;
private long elapsedMs;
public int barColor = 0x4090e0;
private long durationMs;
private String topText;
private String bottomText;
private Display display;

  /**
   * Geometry comes from the canvas size at construction: on 240x320, barX is 24, barWidth 192,
   * barY 160 and barHeight 32.
   */
  public ProgressCanvas(Display argDisplay)
  {
    display = argDisplay;
    width = getWidth();
    height = getHeight();
    barX = width/10;
    barWidth = width - barX*2;
    barY = height/2;
    barHeight = height/10;
  }

  public final void startProgress(
                                String progressText, 
                                String text,
                                long duration
                               )
  {
    durationMs = duration;
    topText = progressText;
    bottomText = text;
    progress = 0;

    repaint();
    display.setCurrent(this);

    // If the worker is already running, the timer restarts and a pending stop is dropped; no
    // second thread is started.
    if (running)
    {
      startTime = System.currentTimeMillis();
      stopRequested = false;
    }
    else
    {
      running = true;
      stopRequested = false;
      worker = new Thread(this);
      worker.start();
    }
  }

  public final void setStopping(boolean newStatus)
  {
    if (newStatus == true)
    {
      stopRequested = true;
    }
    else
    {
      running = false;
    }
  }

  public final void paint(Graphics graphics)
  {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, width, height);

    graphics.setColor(barColor);
    graphics.fillRect(barX, barY, progress, barHeight);

    graphics.setColor(0x000000);
    graphics.drawRect(barX, barY, barWidth, barHeight);

    Font font = Font.getDefaultFont();

    // Both lines switch to the small system font when either is wider than the bar.
    if (font.stringWidth(topText) > barWidth ||
        font.stringWidth(bottomText) > barWidth)
    {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }


    int fontHeight = font.getHeight();
    graphics.setFont(font);
    graphics.drawString(topText, barX + barWidth/2, barY - fontHeight*2 - 5, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(bottomText, barX + barWidth/2, barY - fontHeight - 3, Graphics.TOP | Graphics.HCENTER);
  }

  public final void run()
  {
    startTime = System.currentTimeMillis();

    // A worker that a newer one has replaced ends, so only one loop runs.
    while (running && worker == Thread.currentThread())
    {
      elapsedMs = System.currentTimeMillis() - startTime;
      
      // The timer restarts once elapsed time passes durationMs, but this pass still uses the old
      // elapsed value.
      if (durationMs < elapsedMs)
      {
        startTime = System.currentTimeMillis();
      }

      // durationMs must be above zero; with 2000 ms and a 192-pixel bar, 500 ms elapsed gives 48
      // pixels filled.
      progress = (int)(elapsedMs * barWidth/durationMs);
      
      repaint(barX, barY, barWidth, barHeight);

      if (stopRequested) running = false;

      Utils.sleep(sleepMs);
    }
  }
}
