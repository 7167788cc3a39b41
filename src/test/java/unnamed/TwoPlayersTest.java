package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** Two players on one phone (GameScreen): hand-over, save and continue, the winner. */
public class TwoPlayersTest {
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.start();
   }

   @Test
   public void twoPlayersHandOverSaveContinueAndWin() throws Exception {
      Battle.waitMenu(6);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // Two players
      // Stage 3 shows the turn message; FIRE dismisses it and play runs in stage 4.
      Battle.waitStage(3);
      BattleScene s = Battle.scene();
      assertTrue(s instanceof GameScreen);
      Phone.waitFor("the turn message", () -> Battle.scene().finished);
      Phone.press(Phone.FIRE);
      Battle.waitStage(4);
      final Army first = s.currentSide;

      // morale spent: the turn passes with the hand-over message
      Battle.pause();
      first.moraleTarget = 0;
      Battle.resume();
      Battle.waitStage(3);
      assertNotSame(first, s.currentSide);
      // The side taking over starts with full morale.
      assertEquals(10000, s.currentSide.morale);
      Phone.waitFor("the turn message", () -> Battle.scene().finished);
      Phone.press(Phone.FIRE);
      Battle.waitStage(4);

      // save and quit on the second player's turn, then continue
      Battle.pause();
      // Three DOWNs move to item 3, Save and quit.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE); // Save and quit
      Battle.waitMenu(6);
      // A two-player save goes to store 3, apart from the single-player one in store 2.
      assertTrue(MathUtil.hasRecord(3));
      // DOWN picks Two players; with a save it asks first in state 8.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Battle.waitMenu(8);
      Phone.press(Phone.FIRE); // Continue
      Battle.waitStage(4);
      final BattleScene c = Battle.scene();
      assertNotSame(s, c);
      // Play continues on the second player's turn, not the first.
      assertNotEquals(first.side, c.currentSide.side);

      // the player's hits kill at once; the last enemy tank is shot
      Battle.pause();
      Battle.cheat(0);
      Army enemy = c.currentSide == c.leftSide ? c.rightSide : c.leftSide;
      Battle.destroyAllButOne(enemy);
      CombatUnit u = (CombatUnit) c.currentSide.units.elementAt(0);
      // The focus is set so FIRE commands the unit just placed.
      c.level.focus = u;
      Battle.placeAhead(u, (CombatUnit) enemy.units.elementAt(0));
      Battle.resume();
      // Two FIREs step from driving through the turret to firing.
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertEquals(3, c.level.state);
      Battle.fireOnTarget();
      Battle.waitStage(5);
      assertEquals(0, enemy.units.size());
      // Waiting for the cursor to settle keeps the FIRE below from being lost.
      Phone.waitFor("the winner's message", () -> c.finished && c.cursorY == c.cursorTargetY);
      Phone.press(Phone.FIRE);
      Battle.waitMenu(6);
      // A two-player game that is won deletes its save.
      assertFalse(MathUtil.hasRecord(3));
      GameState.musicOn = false;
   }
}
