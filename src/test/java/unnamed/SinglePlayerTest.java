package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** One player against the computer (BattleStage), from the main menu to game over. */
public class SinglePlayerTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   @Test
   public void playerAgainstComputerToGameOver() throws Exception {
      Battle.waitMenu(6);
      Phone.press(Phone.FIRE); // main menu: Single player
      Battle.waitStage(5);
      final BattleStage s = (BattleStage) Battle.scene();
      // The player is the right side and moves first.
      assertSame(s.rightSide, s.currentSide);
      // Level state 1 drives, 2 turns the turret, 3 fires; FIRE steps through them.
      assertEquals(1, s.level.state);

      // drive: the unit moves and morale falls
      final CombatUnit u = s.level.focus;
      final int x0 = u.x, y0 = u.y;
      Phone.press(Phone.UP);
      Phone.waitFor("the unit to move", () -> u.x != x0 || u.y != y0);
      // Driving spends morale from 10000.
      assertTrue(s.rightSide.moraleTarget < 10000);

      // turret
      Phone.press(Phone.FIRE);
      assertEquals(2, s.level.state);
      int turret = u.turretAngle;
      Phone.press(Phone.RIGHT);
      assertTrue(u.turretAngle > turret);

      // the player's hits kill at once; one enemy is left, straight ahead
      Battle.pause();
      Battle.cheat(0);
      Battle.destroyAllButOne(s.leftSide);
      Battle.placeAhead(u, (CombatUnit) s.leftSide.units.elementAt(0));
      Battle.resume();
      Phone.press(Phone.FIRE);
      assertEquals(3, s.level.state);
      Battle.fireOnTarget();
      // A fresh three-tank army on the left means round 2 has started.
      Phone.waitFor("round 2 with a fresh army", () -> s.stage != 5 && s.leftSide.units.size() == 3);
      Battle.waitStage(5);
      assertSame(s.rightSide, s.currentSide);

      // the computer aims perfectly and kills at once; the player has one tank left and no morale
      Battle.pause();
      Battle.cheat(0);
      Battle.cheat(2);
      Battle.destroyAllButOne(s.rightSide);
      // With no morale left, the turn passes to the computer through stage 4.
      s.rightSide.moraleTarget = 0;
      Battle.resume();
      Battle.waitStage(4);
      Phone.waitFor("the hand-over message", () -> s.finished);
      Phone.press(Phone.FIRE);
      Battle.waitStage(5);
      assertSame(s.leftSide, s.currentSide);
      Battle.waitStage(6);
      Phone.waitFor("the game-over message", () -> s.enabled);
      Phone.press(Phone.FIRE);
      Battle.waitMenu(6);
      // Game over writes the records to store 1.
      assertTrue(MathUtil.hasRecord(1));
      assertEquals(1, GameState.bestRounds); // rounds survived
      assertEquals(3, GameState.bestKills); // computer tanks destroyed
      // A single-player save in store 2 is gone once the game ends.
      assertFalse(MathUtil.hasRecord(2));
      GameState.vibration = false;
   }
}
