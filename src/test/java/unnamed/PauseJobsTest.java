/*
 * Starts one single-player battle for the whole class and runs the tests in name order, each
 * leaving the game where the next one expects it. d_ ends at the main menu with a save in store 2,
 * and e_ relies on that to be offered the saved game. The helpers poll HG.state, HG.getStage and
 * Phone.topState until the battle or a given menu is showing, and choose walks the pause menu's
 * focus down to an item before firing it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.HG;
import game.Phone;

/** The pause menu of a single-player battle (physical left soft key), its entries and the cheat menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Phone.start();
      // Pressing FIRE starts the battle at once only because there is no save yet; with one, menu
      // 7 opens first, as e_ shows.
      Phone.press(Phone.FIRE); // Single player, no save yet
      waitForPlay();
   }

   static void waitForPlay() throws Exception {
      Phone.waitFor("battle", new Phone.Condition() {
         public boolean holds() {
            // HG.state 0 with stage 0 and a current scene means the battle is running.
            return HG.state == 0 && HG.getStage() == 0 && GameState.currentScene != null;
         }
      });
   }

   static void waitForMenu(final int state) throws Exception {
      Phone.waitFor("menu " + state, new Phone.Condition() {
         public boolean holds() {
            // The menu must be on top of the stack and HG in its menu state 1.
            return Phone.topState() == state && HG.state == 1;
         }
      });
   }

   static void pause() throws Exception {
      Phone.press(Phone.LEFT_SOFT);
      waitForMenu(11);
   }

   /** Moves the focus to pause-menu item {@code item} and fires it. */
   static void choose(int item) throws Exception {
      Menu m = HG.currentScreen();
      // Each DOWN moves the focus one item, and the loop stops as soon as the wanted item is
      // focused.
      while (m.getSelectedItem() != m.getItem(item)) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
   }

   @Test
   public void a0_aSoftKeyPressedInBattleIsReleased() throws Exception {
      Phone.press(Phone.RIGHT_SOFT); // the game's left soft key (12) while in battle
      // The pause gives the release time to arrive before key 12 is checked.
      Thread.sleep(300);
      assertFalse(KeyInput.isKeyHeld(12));
   }

   @Test
   public void a_pauseResumesAndStopsTheMenuMusic() throws Exception {
      assertFalse("no menu music in play", SoundManager.isPlaying(0));
      pause();
      choose(0); // Resume
      waitForPlay();
      assertEquals(-1, Phone.topState());
   }

   @Test
   public void b_optionsAndHelpComeBackToThePauseMenu() throws Exception {
      pause();
      // Options (item 1) opens 14 and Help (item 2) opens 1; the right soft key brings each back
      // to pause menu 11.
      choose(1);
      waitForMenu(14);
      Phone.press(Phone.RIGHT_SOFT);
      waitForMenu(11);
      choose(2);
      waitForMenu(1);
      Phone.press(Phone.RIGHT_SOFT);
      waitForMenu(11);
      Phone.press(Phone.RIGHT_SOFT); // back to the battle
      waitForPlay();
   }

   @Test
   public void c_cheatCodeOpensTheCheatsAndEachToggleSetsItsFlag() throws Exception {
      pause();
      Phone.type("*1337*");
      waitForMenu(15);
      Army side = GameState.currentScene.currentSide;
      // Morale target 0 makes the refill show as exactly 10000.
      side.moraleTarget = 0;
      boolean[] before = {GameState.musicOn, GameState.soundEffects, GameState.vibration};
      // Each cheat closes back to pause menu 11, so the code is typed again before every item
      // after the first.
      for (int item = 0; item < 4; ++item) {
         if (item > 0) {
            Phone.type("*1337*");
            waitForMenu(15);
         }
         choose(item);
         waitForMenu(11);
      }
      assertEquals(!before[0], GameState.musicOn);
      assertEquals(!before[1], GameState.soundEffects);
      assertEquals(!before[2], GameState.vibration);
      assertEquals("refill morale", 10000, side.moraleTarget);
      // The vibration cheat also turns the level margins off, so the left margin reads 0.
      assertEquals("level margins off with the vibration cheat", 0, ((BattleStage)GameState.currentScene).getLeftMargin());
      Phone.press(Phone.RIGHT_SOFT);
      waitForPlay();
   }

   @Test
   public void d_saveAndQuitWritesTheSaveAndOpensTheMainMenu() throws Exception {
      pause();
      choose(3);
      waitForMenu(6);
      // The single-player save goes to store 2.
      assertTrue("save in store 2", MathUtil.hasRecord(2));
   }

   @Test
   public void e_quitGoesToTheMainMenu() throws Exception {
      // With a save present, FIRE opens menu 7; DOWN then FIRE picks New game.
      Phone.press(Phone.FIRE); // Single player: the saved game is offered
      waitForMenu(7);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // New game
      waitForPlay();
      pause();
      choose(4);
      waitForMenu(6);
      assertFalse(GameState.inGame);
   }
}
