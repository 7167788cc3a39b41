/*
 * Drives the main menu with Phone key presses on the one running MIDlet. Because keys are handled
 * on the game's own thread, each step waits on HG state, the top screen's stateId or an option
 * value. The tests run in name order, so the rotation test comes last. The options tests write
 * store 0 and the records test leaves the scores zeroed, which later tests run with.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import game.HG;
import game.Phone;

/**
 * The main-menu jobs as a player does them: each entry opens its screen, options, help, records,
 * about, menu music, the pause on hide and the rotation hint. Every test starts and ends on the
 * main menu (state 6).
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MainMenuJobsTest {
   // Main-menu entries; the More-games plugin inserts its item as the third.
   static final int OPTIONS = 3, HELP = 4, RECORDS = 5, ABOUT = 6;

   /**
    * Phone.start starts the MIDlet once per JVM and waits for the main menu with its music.
    */
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   /** Moves the focus down to the item and fires it, as a player does. */
   static void open(final int item) throws Exception {
      // Presses down until item has focus, then fire opens it.
      final Menu m = HG.currentScreen();
      while (m.getSelectedItem() != m.getItem(item)) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   /**
    * Compares only the top screen's stateId, not HG.state.
    */
   static void waitForState(final int state) throws Exception {
      Phone.waitFor("state " + state, new Phone.Condition() {
         public boolean holds() {
            return Phone.topState() == state;
         }
      });
   }

   /**
    * Reads a field declared on c; o is null for a static field.
    */
   static Object field(Class c, Object o, String name) throws Exception {
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   @Test
   public void everyMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
      // Pairs of main-menu item and the stateId of the screen it opens: options 14, help 1,
      // records 9, about 5.
      int[] states = {OPTIONS, 14, HELP, 1, RECORDS, 9, ABOUT, 5};
      for (int i = 0; i < states.length; i += 2) {
         open(states[i]);
         waitForState(states[i + 1]);
         // Right soft is back on each of these screens, and focus returns to the entry.
         Phone.press(Phone.RIGHT_SOFT);
         waitForState(6);
         assertSame("focus comes back to the entry", HG.currentScreen().getItem(states[i]), HG.currentScreen().getSelectedItem());
      }
   }

   /** Waits until option {@code index} has {@code value}: keys reach the game on its own thread. */
   static void waitForOption(final int index, final int value) throws Exception {
      Phone.waitFor("option " + index + " = " + value, new Phone.Condition() {
         public boolean holds() {
            return HG.getOption(index) == value;
         }
      });
   }

   @Test
   public void bOptionsSlidersSaveAndCancel() throws Exception {
      open(OPTIONS);
      waitForState(14);
      // Option 4 is the music slider and 5 the sound slider; left lowers music by 10.
      int music = HG.getOption(4);
      Phone.press(Phone.LEFT);
      waitForOption(4, music - 10);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      // Raising sound sets music to 0 and stops track 0.
      waitForOption(5, 10); // raising the sound slider
      waitForOption(4, 0); // resets the music slider
      assertFalse("and silences the music", SoundManager.isPlaying(0));
      // Right soft cancels: music goes back to its old value and sound to 0.
      Phone.press(Phone.RIGHT_SOFT);
      waitForState(6);
      assertEquals("cancel puts the music back", music, HG.getOption(4));
      assertEquals(0, HG.getOption(5));

      open(OPTIONS);
      waitForState(14);
      Phone.press(Phone.LEFT);
      waitForOption(4, music - 10);
      // Left soft is OK, which writes the options to store 0.
      Phone.press(Phone.LEFT_SOFT);
      waitForState(6);
      // Store 0 begins with a byte read as 9, then four bytes skipped here; the sixth byte is the
      // music value.
      DataInputStream in = MathUtil.openInput(0);
      assertEquals(9, in.readByte());
      in.skipBytes(4);
      assertEquals("OK writes store 0", music - 10, in.readByte());
   }

   @Test
   public void helpScrollsAndNamesTheRealKeys() throws Exception {
      open(HELP);
      waitForState(1);
      Menu help = HG.currentScreen();
      // Help opens at its top; two downs make canScrollUp true.
      assertFalse(help.canScrollUp);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.waitFor("scrolled down", new Phone.Condition() {
         public boolean holds() {
            return HG.currentScreen().canScrollUp;
         }
      });
      // describeKeys(2, 2) starts with strings 17 and 20, a colon, a line break, then string 40.
      String keys = KeyInput.describeKeys(2, 2);
      assertTrue(keys, keys.startsWith(Strings.get(17) + ", " + Strings.get(20) + ":\n" + Strings.get(40)));
      boolean listed = false;
      for (int i = 0; i < help.getItemCount(); ++i) {
         // At least one help item must be a Bullet.
         listed |= help.getItem(i) instanceof Bullet;
      }
      assertTrue("help lists the keys", listed);
      Phone.press(Phone.RIGHT_SOFT);
      waitForState(6);
   }

   @Test
   public void recordsShowTheBestAndResetZeroesThem() throws Exception {
      // With all zeros saved, the records screen holds only its no-records text.
      GameState.saveScores(0, 0, 0, 0, true);
      open(RECORDS);
      waitForState(9);
      assertEquals("no records text only", 1, HG.currentScreen().getItemCount());
      Phone.press(Phone.RIGHT_SOFT);
      waitForState(6);

      // With records saved, it shows 11 items, and getLeftResult gives the first value, 3.
      GameState.saveScores(3, 5, 1200, 40, false);
      open(RECORDS);
      waitForState(9);
      Menu records = HG.currentScreen();
      assertEquals("four label/value pairs and three spacers", 11, records.getItemCount());
      assertEquals(3, records.getLeftResult());
      // Left soft asks for confirmation on screen 10; down then fire answers No and keeps the
      // scores.
      Phone.press(Phone.LEFT_SOFT);
      waitForState(10);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // No
      waitForState(9);
      assertEquals(1200, GameState.bestScore);
      Phone.press(Phone.LEFT_SOFT);
      waitForState(10);
      // Fire on the first choice is Yes: the scores are reset and the main menu returns.
      Phone.press(Phone.FIRE); // Yes
      waitForState(6);
      // Reloads the scores before summing them, so all four must be 0.
      GameState.loadScores();
      assertEquals(0, GameState.bestRounds + GameState.bestKills + GameState.bestScore + GameState.bestPointsPerHit);
   }

   @Test
   public void aboutShowsTheInsertedLinesAndVersion() throws Exception {
      open(ABOUT);
      waitForState(5);
      Menu about = HG.currentScreen();
      String version = HG.instance.getAppProperty("MIDlet-Version");
      assertNotNull(version);
      assertEquals("(c) 2010", field(TextLabel.class, about.getItem(0), "text"));
      assertEquals(version, field(TextLabel.class, about.getItem(3), "text"));
      Phone.press(Phone.RIGHT_SOFT);
      waitForState(6);
   }

   @Test
   public void menuMusicLoops() throws Exception {
      Phone.waitFor("menu music", new Phone.Condition() {
         public boolean holds() {
            return SoundManager.isPlaying(0);
         }
      });
      // soundEndTimes[0] changes when track 0 starts again, so a new value while playing shows the
      // loop.
      final long end = SoundManager.soundEndTimes[0];
      Phone.waitFor("music restarted after its length", new Phone.Condition() {
         public boolean holds() {
            return SoundManager.soundEndTimes[0] != end && SoundManager.isPlaying(0);
         }
      });
      // Slot 0 of JSR135Sound's static players array is the menu music's player.
      javax.microedition.media.Player p = ((javax.microedition.media.Player[])field(JSR135Sound.class, null, "players"))[0];
      // JSR135Sound sets the option volume through the VolumeControl before it starts the player.
      assertEquals(javax.microedition.media.Player.STARTED, p.getState());
   }

   @Test
   public void cHidingPausesUntilZero() throws Exception {
      Phone.waitFor("menu music", new Phone.Condition() {
         public boolean holds() {
            return SoundManager.isPlaying(0);
         }
      });
      Display d = Display.getDisplay(HG.instance);
      javax.microedition.lcdui.Displayable canvas = d.getCurrent();
      // A Form in front hides the game canvas as a call would; HG.interrupted is then set and the
      // music stops.
      d.setCurrent(new Form("call"));
      Phone.waitFor("paused", new Phone.Condition() {
         public boolean holds() {
            return HG.interrupted;
         }
      });
      assertFalse("sound stops", SoundManager.isPlaying(0));
      d.setCurrent(canvas);
      // Down and fire leave the game paused and the menu unchanged; the 0 key resumes it.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertTrue("other keys do not resume", HG.interrupted);
      assertEquals(6, Phone.topState());
      Phone.press('0');
      Phone.waitFor("resumed", new Phone.Condition() {
         public boolean holds() {
            return !HG.interrupted;
         }
      });
   }

   @Test
   public void dOptionsOkWhileTheMusicHasNoPlayer() throws Exception {
      open(OPTIONS);
      waitForState(14);
      int timer = RenderUtil.timer;
      // The timer is saved, set to the largest int and put back afterwards.
      RenderUtil.timer = 0x7fffffff; // the menu does not restart the music meanwhile
      SoundManager.stopAll();
      // stopAll then updateSounds closes and drops the music's player, so OK runs with no player
      // for track 0.
      SoundManager.updateSounds(); // as a load does: the music's player is closed and dropped
      Phone.press(Phone.LEFT_SOFT);
      waitForState(6);
      RenderUtil.timer = timer;
   }

   @Test
   public void zRotationShowsAndClearsTheHint() throws Exception {
      GameCanvas canvas = (GameCanvas)Display.getDisplay(HG.instance).getCurrent();
      int w = Gfx.viewWidth, h = Gfx.viewHeight;
      Menu menu = HG.currentScreen();
      // Calls sizeChanged with width and height swapped, as a turn of the phone reports them.
      canvas.sizeChanged(h, w);
      // HG state 9 shows message 88, and the menu is laid out again: viewRight = new width -
      // marginRight - 24.
      assertEquals(9, HG.state);
      assertEquals("landscape hint", new Integer(88), field(HG.class, null, "messageId"));
      assertEquals("laid out for the new width", h - menu.marginRight - 24, menu.viewRight);
      // Turning back sets messageId to -1 and HG.state back to 1.
      canvas.sizeChanged(w, h);
      Phone.waitFor("hint cleared", new Phone.Condition() {
         public boolean holds() {
            return HG.state == 1;
         }
      });
      assertEquals(new Integer(-1), field(HG.class, null, "messageId"));
      assertEquals(w - menu.marginRight - 24, menu.viewRight);
   }
}
