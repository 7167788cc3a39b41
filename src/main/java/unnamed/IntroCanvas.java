package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen, shown by HG.startApp while HG is in state 11. It draws a plain white
 * background; once that has been painted, done is set and HG.run() swaps in the game canvas.
 */
public class IntroCanvas extends Canvas {
   // The address the exit screen opens (HG state 12, left soft key). A setting for this machine.
   public static String linkUrl = "http://localhost/";
   /**
    * Set by the first paint and never cleared here, so it stays true once the white background has
    * been drawn.
    */
   public static boolean done = false;

   public IntroCanvas(MIDlet midlet) {
   }

   protected void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, getWidth(), getHeight());
      done = true;
   }
}
