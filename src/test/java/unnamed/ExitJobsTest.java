/*
 * Checks the more-games screen and the exit screen by listening to MicroEmulator's messages. Each
 * platform request arrives as a message, and the listener keeps the text after "URL:" in requests.
 * The tests run in name order on one phone. a0 checks the config parser and painting on a bare
 * MoreGamesMenu. a_ goes from the main menu to the list and visits the second game, which opens
 * the exit screen (HG state 12). b_ uses that screen: its left soft key sends the second request
 * and stops the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import game.HG;
import game.Phone;

/**
 * More games and the exit screen. MicroEmulator's platformRequest only reports the address as a
 * message, which is caught here; every address must be on this machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitJobsTest {
   /**
    * Addresses in the order they were requested; a_ reads index 0 and b_ index 1.
    */
   static final Vector requests = new Vector();

   @BeforeClass
   public static void startPhone() throws Exception {
      // Registered before Phone.start, so no request is missed.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            if (text != null && text.indexOf("handle the following URL") >= 0) {
               requests.addElement(text.substring(text.indexOf("URL:") + 4).trim());
            }
         }
      });
      Phone.start();
   }

   /**
    * Waits for at least n requests; requests only grows.
    */
   static void waitForRequests(final int n) throws Exception {
      Phone.waitFor(n + " platform requests", new Phone.Condition() {
         public boolean holds() {
            return requests.size() >= n;
         }
      });
   }

   @Test
   public void a0_moreGamesConfigReadsPastLinesWithoutAValueAndPaintsWithoutABackText() throws Exception {
      MoreGamesMenu mg = new MoreGamesMenu();
      Hashtable p = new Hashtable();
      set(mg, "properties", p);
      Method parse = MoreGamesMenu.class.getDeclaredMethod("parseConfig", String.class);
      parse.setAccessible(true);
      // A blank line and a comment line come first, with CRLF line ends; both name and link must
      // still be read.
      parse.invoke(mg, "\r\n# games\r\nmoregames.game.1.name=One\r\nmoregames.game.1.link=http://localhost/1\r\n");
      assertEquals("One", p.get("moregames.game.1.name"));
      assertEquals("http://localhost/1", p.get("moregames.game.1.link"));
      set(mg, "visitText", "Visit"); // no back text, no soft-key sheet
      set(mg, "gameCount", new Integer(1));
      // loadSelected and paint run with only these fields set; the paint goes to an off-screen
      // image the size of the view.
      mg.loadSelected();
      mg.paint(Image.createImage(Gfx.viewWidth, Gfx.viewHeight).getGraphics());
   }

   /**
    * Looks only at fields declared on o's own class, not inherited ones.
    */
   static void set(Object o, String name, Object value) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
   }

   @Test
   public void a_moreGamesListPagesAndVisitsALocalLink() throws Exception {
      Menu main = HG.currentScreen();
      // Item 2 is the plugin's entry; down is pressed until it has focus.
      while (main.getSelectedItem() != main.getItem(2)) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      Phone.waitFor("more games list", new Phone.Condition() {
         public boolean holds() {
            return HG.state == 10;
         }
      });
      // Leaving and opening the list again checks that it can be entered twice.
      Phone.press(Phone.RIGHT_SOFT); // back to the main menu
      Phone.waitFor("main menu", new Phone.Condition() {
         public boolean holds() {
            return HG.state == 1 && Phone.topState() == 6;
         }
      });
      Phone.press(Phone.FIRE);
      Phone.waitFor("more games list", new Phone.Condition() {
         public boolean holds() {
            return HG.state == 10;
         }
      });
      // Right moves to the second game, and the visit requests its link and then opens the exit
      // screen.
      Phone.press(Phone.RIGHT); // second game
      Phone.press(Phone.LEFT_SOFT); // visit
      waitForRequests(1);
      assertEquals("http://localhost/games/2", requests.elementAt(0));
      Phone.waitFor("exit screen", new Phone.Condition() {
         public boolean holds() {
            return HG.state == 12;
         }
      });
   }

   @Test
   public void b_exitScreenLeftSoftOpensTheLinkAndQuits() throws Exception {
      assertEquals(12, HG.state);
      Phone.press(Phone.LEFT_SOFT);
      waitForRequests(2);
      // The exit screen requests IntroCanvas.linkUrl and sets HG.running false.
      assertEquals(IntroCanvas.linkUrl, requests.elementAt(1));
      assertTrue(IntroCanvas.linkUrl.startsWith("http://localhost"));
      assertFalse("quit", HG.running);
   }
}
