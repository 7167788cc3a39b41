package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** Save and quit from the pause menu, then Continue or New game from the main menu (one player). */
public class SaveContinueTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   private static void pauseMenuItem(int item) throws Exception {
      for (int i = 0; i < item; ++i) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      // Both Save and quit and Quit end on the main menu.
      Battle.waitMenu(6);
   }

   @Test
   public void saveContinueNewGameAndEnd() throws Exception {
      Battle.waitMenu(6);
      Phone.press(Phone.FIRE); // Single player
      Battle.waitStage(5);
      BattleScene s = Battle.scene();
      Battle.pause();
      // Every change below moves the scene away from a fresh game, so an equal snapshot proves the
      // save holds them.
      CombatUnit u = (CombatUnit) s.rightSide.units.elementAt(1);
      u.hitPoints = 3500;
      u.x += 2000;
      u.turretAngle = 40;
      ((CombatUnit) s.leftSide.units.elementAt(0)).die();
      Reinforcement.tryCreate();
      // The crates lie at the top edge, so no tank picks one up in the frames before the next pause.
      for (int i = 0; i < s.level.crates.size(); ++i) {
         GameObject c = (GameObject) s.level.crates.elementAt(i);
         c.x = 5000 + i * 5000;
         c.y = 2000;
      }
      Indicator.createRandom(u);
      s.rightSide.moraleTarget = s.rightSide.morale = 4200;
      // The snapshot is taken while paused, so nothing moves before the save.
      String saved = Battle.snapshot();
      pauseMenuItem(3); // Save and quit
      assertTrue(MathUtil.hasRecord(2));

      Phone.press(Phone.FIRE); // Single player: a save exists
      Battle.waitMenu(7);
      Phone.press(Phone.FIRE); // Continue
      Battle.waitStage(5);
      // Continue builds a new scene from store 2.
      assertNotSame(s, Battle.scene());
      Battle.pause();
      assertEquals(saved, Battle.snapshot());
      // Quit keeps the save in store 2.
      pauseMenuItem(4); // Quit: the save stays
      assertTrue(MathUtil.hasRecord(2));

      Phone.press(Phone.FIRE);
      Battle.waitMenu(7);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // New game
      Battle.waitStage(5);
      s = Battle.scene();
      // New game ignores the save: three tanks a side, full hit points, no crates.
      assertEquals(3, s.leftSide.units.size());
      assertEquals(3, s.rightSide.units.size());
      assertEquals(10000, ((CombatUnit) s.rightSide.units.elementAt(1)).hitPoints);
      assertEquals(0, s.level.crates.size());
      Battle.pause();
      pauseMenuItem(4);

      // a continued game that ends deletes its save
      Phone.press(Phone.FIRE);
      Battle.waitMenu(7);
      Phone.press(Phone.FIRE);
      Battle.waitStage(5);
      s = Battle.scene();
      Battle.pause();
      // Killing every enemy ends the game.
      while (s.rightSide.units.size() > 0) {
         ((CombatUnit) s.rightSide.units.elementAt(0)).die();
      }
      Battle.resume();
      Battle.waitStage(6);
      final BattleScene over = s;
      // enabled turns true once the game-over message shows; FIRE before that is lost.
      Phone.waitFor("the game-over message", () -> over.enabled);
      Phone.press(Phone.FIRE);
      Battle.waitMenu(6);
      // Ending a continued game deletes its save.
      assertFalse(MathUtil.hasRecord(2));
   }
}
