package game;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Menu;
import unnamed.SoundManager;

/**
 * Test helper: runs game.HG in MicroEmulator inside the test JVM (headless, record stores in
 * memory; each test class gets a fresh JVM) and sends keys as the runtime sends them.
 */
public final class Phone {
   /**
    * The negative codes are the game and soft keys; the positive codes that type sends are
    * character keys.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   public interface Condition {
      boolean holds() throws Exception;
   }

   /**
    * Lets later test classes and repeated calls in one JVM skip starting the MIDlet a second time.
    */
   private static boolean started;

   /** Starts the MIDlet once and waits for the main menu (state 6 on top) taking keys, with its music. */
   public static synchronized void start() throws Exception {
      if (!started) {
         started = true;
         Headless.main(new String[] {"--propertiesjad", "target/hg.jad", "--usesystemclassloader", "game.HG"});
      }
      waitFor("main menu", new Condition() {
         public boolean holds() {
            return topState() == 6 && HG.state == 1 && SoundManager.isPlaying(0);
         }
      });
   }

   public static int topState() {
      Menu m = HG.currentScreen();
      return m == null ? -1 : m.stateId;
   }

   public static void waitFor(String what, Condition c) throws Exception {
      // A condition not met within 60 s fails the test; it is checked every 20 ms.
      long end = System.currentTimeMillis() + 60000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Presses and releases a key, each held for a few frames of the game loop. */
   public static void press(int code) throws Exception {
      DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
      d.keyPressed(code);
      // Each press takes 300 ms, so a sequence of presses is slow but every key is seen by the
      // game loop.
      Thread.sleep(150);
      d.keyReleased(code);
      Thread.sleep(150);
   }

   public static void type(String keys) throws Exception {
      for (int i = 0; i < keys.length(); ++i) {
         // Each char is sent as its own code, so '*' arrives as 42.
         press(keys.charAt(i));
      }
   }
}
