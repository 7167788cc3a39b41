package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Menu;
import unnamed.Strings;

/** The way from the intro through loading to the main menu, as the runtime starts the MIDlet. */
public class StartTest {
   @Test
   public void startReachesMainMenuWithItsItems() throws Exception {
      Phone.start();
      assertTrue(HG.loaded);
      // Start finishes only after loading, and it leaves the splash marked as skipped.
      assertTrue(HG.skipSplash);
      Menu main = HG.currentScreen();
      assertEquals(6, main.stateId);
      // Single player, two players, more games (the plugin's), options, help, records, about, exit.
      assertEquals(8, main.getItemCount());
      for (int i = 0; i < main.getItemCount(); ++i) {
         assertTrue(main.getItem(i).isFocusable());
      }
      // The string table must already be loaded when the main menu first shows.
      assertEquals("Single player", Strings.get(100));
      assertEquals("Exit", Strings.get(106));
   }
}
