package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Visible game canvas. Forwards lifecycle events to
 * {@link HG}, and routes key presses and releases to
 * {@link KeyInput}.
 */
public final class GameCanvas extends Canvas
{
  /**
   * The canvas is full screen, so the game draws over the whole display with no title or command
   * area.
   */
  public GameCanvas()
    {
      setFullScreenMode(true);
    }

  protected final void paint(Graphics g)
    {
      HG.paint(g);
    }

  protected final void keyPressed(int code)
    {
      // While paused, every key is swallowed. Only '0' resumes, and it records the resume time in
      // interruptTime.
      if (HG.interrupted)
      {
        if (code == '0')
        {
          HG.interrupted = false;
          HG.interruptTime = System.currentTimeMillis();
        }
        return;
      }

      // The two soft keys are swapped while the state is 0
      int canvas_code = code;
      // keyReleased maps the release the same way, so it clears the code the press set.
      switch (code)
      {
        case -7:
          if (HG.state == 0)
            canvas_code = -6;
          break;
        case -6:
          if (HG.state == 0)
            canvas_code = -7;
          break;
      }
      KeyInput.setKeyState(canvas_code, true);
    }

  protected final void keyReleased(int code)
    {
      if (HG.state == 0 && (code == -6 || code == -7))
        code = -13 - code;
      KeyInput.setKeyState(code, false);
    }

  protected final void hideNotify()
    {
      // Within 2000 ms of a recorded resume (interruptElapsed - interruptTime), a hide does not pause
      // the game again.
      if (HG.interruptTime != 0L
          && HG.interruptElapsed - HG.interruptTime < 2000L)
        return;

      // Sounds are stopped only on the change into paused, not on repeated hides.
      if (!HG.interrupted)
      {
        HG.interrupted = true;
        SoundManager.stopAll();
      }
    }

  protected final void showNotify()
    {
    }

  protected final void sizeChanged(int w, int h)
    {
      HG.sizeChanged(w, h);
    }
}
