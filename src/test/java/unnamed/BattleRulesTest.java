/*
 * Starts the phone once, fires the main menu's focused first item to reach a battle, waits for
 * stage 5 and opens the pause menu. Every test then works on that one paused BattleStage held in
 * s. The tests move units, set fields and call scene, army, bar, collision and missile methods
 * directly, and check the results against numbers worked out here. Private fields are read by
 * reflection. Some tests put back what they changed (targets, mode, pendingFocus, morale,
 * vibration). Others leave units moved or removed, and tests run after them see that.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Phone;

/** The rules a battle rests on, checked on a one-player battle held in the pause menu. */
public class BattleRulesTest {
   /**
    * The shared scene, cast to BattleStage and set once in startBattle; no test replaces it.
    */
   private static BattleStage s;

   /**
    * Battle.pause leaves the pause menu open, so the game loop does not move units while the tests
    * change them.
    */
   @BeforeClass
   public static void startBattle() throws Exception {
      Phone.start();
      Battle.waitMenu(6);
      Phone.press(Phone.FIRE);
      Battle.waitStage(5);
      s = (BattleStage) Battle.scene();
      Battle.pause();
   }

   /**
    * Unit i in the army's current order; die removes a unit from units, so later indexes shift
    * down.
    */
   private static CombatUnit unit(Army a, int i) {
      return (CombatUnit) a.units.elementAt(i);
   }

   /**
    * A bar aimed at target, or at nothing for a null target. The tests use value as a squared
    * distance in the hundredths-of-a-pixel units that positions use.
    */
   private static Bar bar(CombatUnit target, long value) {
      Bar b = new Bar();
      b.setTarget(target);
      b.value = value;
      return b;
   }

   /**
    * Reads a private field of s by reflection; int fields come back boxed as Integer.
    */
   private static Object field(String name) throws Exception {
      java.lang.reflect.Field f = BattleStage.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(s);
   }

   @Test
   public void pickTargetRanksByMarkerAndSweepsBack() {
      s.columns = 17;
      Bar b = bar(unit(s.leftSide, 0), 100);
      b.y = 20;
      b.height = 40;
      s.targets = new Vector();
      s.targets.addElement(b);
      int strip = 17 * Gfx.getSpriteWidth(31), left = (Gfx.viewWidth - strip) / 2;
      // The marker is placed by x = left + animTime * strip / 1200, so this puts it on the bar's
      // centre (y + 20 for a height of 40). The + 5 makes up for the truncating division.
      s.animTime = (b.y + 20 - left) * 1200 / strip + 5; // marker at the bar centre
      assertSame(b, s.pickTarget());
      // The rank is 65 at the centre and 25 at the left end, so it falls off away from the centre.
      assertEquals(65, b.rank);
      s.animTime = 0; // left end of the bar
      assertEquals(25, s.pickTarget().rank);
      s.animTime = 600; // past the bar: a shot at half the range
      Bar miss = s.pickTarget();
      assertNull(miss.target);
      // A miss is a shot at half the range. For example, width * 30 / 100 pixels, times 100 for
      // hundredths, halved, and value holds its square.
      long half = s.level.width * 30 / 100 * 100 / 2;
      assertEquals(half * half, miss.value);
      // The sweep turns back after 1200, so 1800 lands where 600 did.
      s.animTime = 1800; // sweeping back, the same spot
      assertEquals(half * half, s.pickTarget().value);
      s.targets = null;
   }

   @Test
   public void layoutOrdersBarsAndCoverShrinksThoseBehind() {
      long range = CombatUnit.getRange();
      Vector bars = new Vector();
      // The values are fractions of range squared: 80 % for far, 40 % for the obstacle between
      // them and 10 % for near.
      Bar far = bar(unit(s.leftSide, 0), range * range * 80 / 100);
      Bar near = bar(unit(s.leftSide, 1), range * range * 10 / 100);
      bars.addElement(far);
      bars.addElement(bar(null, range * range * 40 / 100)); // an obstacle in between
      bars.addElement(near);
      // layoutBars drops the obstacle bar and orders the rest nearest first.
      Bar.layoutBars(bars, 160);
      assertEquals(2, bars.size());
      assertSame(near, bars.elementAt(0));
      assertSame(far, bars.elementAt(1));
      // Height is 8 + 56 * (100 - percent) / 100. For example, near gets 8 + 50 = 58, and far gets
      // 8 + 11 = 19, halved to 9 because the obstacle is nearer than it.
      assertEquals((64 - 8) * 90 / 100 + 8, near.height);
      assertEquals(((64 - 8) * 20 / 100 + 8) / 2, far.height);
      assertTrue(near.y + near.height < far.y);
   }

   @Test
   public void segmentHitsABoxFromEitherSideAndOverlapIsSeen() {
      CombatUnit t = unit(s.leftSide, 0), o = unit(s.leftSide, 1);
      t.x = 50000;
      t.y = 50000;
      // speed is the heading (Battle.snapshot prints it as heading); 0 turns neither box.
      t.speed = o.speed = 0;
      // Segments run from (x1, y1) to (x2, y2); a segment that enters the box and ends inside it
      // hits, from either side.
      assertTrue(Collision.clipSegment(40000, 49000, 51000, 49500, t, 0)); // from the left, ending inside
      assertTrue(Collision.clipSegment(60000, 49000, 49000, 49500, t, 0)); // from the right, ending inside
      assertTrue(Collision.clipSegment(50000, 40000, 50500, 60000, t, 0)); // from above
      assertFalse(Collision.clipSegment(40000, 40000, 60000, 41000, t, 0)); // passes above
      // Ending at 47000, 3000 short of the centre, misses, so the box reaches less than 3000 out
      // along x.
      assertFalse(Collision.clipSegment(40000, 49000, 47000, 49500, t, 0)); // stops short
      o.x = 50000 + 3000;
      o.y = 50000;
      // Centres 3000 apart overlap and 6000 apart do not, with the flags false, true.
      assertTrue(Collision.shapesOverlap(t, o, false, true));
      o.x = 50000 + 6000;
      assertFalse(Collision.shapesOverlap(t, o, false, true));
   }

   @Test
   public void aLineLeavingTheBoxMissesAndTanksNearerThanBothRadiiCollide() {
      CombatUnit t = unit(s.leftSide, 0), o = unit(s.leftSide, 1);
      t.x = t.y = o.y = 50000;
      t.speed = o.speed = 0;
      // Starts below the box and heads further down and to the left, away from it.
      assertFalse(Collision.clipSegment(48000, 60000, 43000, 70000, t, 0)); // from below, away to the left
      // 4000 apart is less than the 4800 the two radii add up to.
      o.x = 50000 + 4000; // boxes overlap; radii 2400 + 2400
      assertTrue(Collision.shapesOverlap(t, o, false, false));
   }

   @Test
   public void aMissileJustShortOfAnUnevenRangeShowsAFrame() throws Exception {
      CombatUnit shooter = unit(s.rightSide, 0);
      // Both missile tests set pendingFocus to the shooter before Missile.create and clear it
      // afterwards.
      s.level.pendingFocus = shooter;
      // A miss bar whose squared distance is 3000 * 3000 + 1, just beyond 30 px.
      Missile m = Missile.create(bar(null, 3000 * 3000 + 1), 1);
      m.x = shooter.x + 3000; // held 30 px out
      m.y = shooter.y;
      m.moveTime = 0;
      // One update with the missile held 3000 out, just short of that range.
      m.update();
      java.lang.reflect.Field progress = Missile.class.getDeclaredField("progress");
      progress.setAccessible(true);
      assertEquals(0, progress.getInt(m)); // the last of 5 steps: frames 0 1 2 1 0
      // Taken out of the level's list and the world by hand, so the shared scene does not keep it.
      s.level.missiles.removeElement(m);
      m.removeFromWorld();
      s.level.pendingFocus = null;
   }

   @Test
   public void aComputerTankWithNoPreferredTargetDrivesToTheNearestEnemy() {
      CombatUnit u = unit(s.leftSide, 0);
      u.x = u.y = 10000;
      for (int i = 0; i < s.rightSide.units.size(); ++i) {
         // Enemy i sits range + i * 3000 to the right, so unit 0 is the nearest and none is within
         // the range.
         unit(s.rightSide, i).x = 10000 + (int) CombatUnit.getRange() + i * 3000;
         unit(s.rightSide, i).y = 10000;
      }
      s.leftSide.preferredTarget = null;
      // Starts from AI state 1 with no preferred target; one updateAi step is checked.
      u.setState(1, null);
      u.updateAi();
      assertEquals(2, u.aiState);
      assertSame(unit(s.rightSide, 0), u.target);
      // Puts the unit back to state 0 and the level to mode 1 for later tests.
      u.setState(0, null);
      s.level.setMode(1);
   }

   @Test
   public void hitsTakeTheRankAndADeadTankLeavesACrate() throws Exception {
      CombatUnit shooter = unit(s.rightSide, 0), target = unit(s.leftSide, 2);
      s.level.pendingFocus = shooter;
      Bar b = bar(target, 0);
      // A rank of 45 takes 45 * 100 = 4500 from the target's 10000 hit points when the missile
      // dies.
      b.rank = 45;
      Missile.create(b, 1).die();
      assertEquals(10000 - 4500, target.hitPoints);
      int crates = s.level.crates.size(), kills = ((Integer) field("kills")).intValue();
      // die takes the unit out of its army (3 left-side units become 2), adds one to the private
      // kills count and leaves one crate.
      target.die();
      assertEquals(2, s.leftSide.units.size());
      assertEquals(kills + 1, ((Integer) field("kills")).intValue());
      assertEquals(crates + 1, s.level.crates.size());
      s.level.pendingFocus = null;
   }

   @Test
   public void moraleFallsByActionAndEasesToItsTarget() {
      Army a = s.rightSide;
      a.morale = a.moraleTarget = 10000;
      // Action 0 takes 22 from moraleTarget, 3 takes 500 and 1 takes 5000, leaving 10000 - 5522 =
      // 4478.
      a.applyDamage(0); // a frame of driving
      a.applyDamage(3); // aiming cancelled
      a.applyDamage(1); // a shot
      assertEquals(10000 - 22 - 500 - 5000, a.moraleTarget);
      // Action 2 eases morale 91 % of the way to the target: (10000 * 900 + 4478 * 9100) / 10000 =
      // 4974.
      a.applyDamage(2);
      assertEquals((10000 * 900 + 4478 * 9100) / 10000, a.morale);
      a.moraleTarget = 0;
      // From 10 toward 0, 10 * 900 / 10000 truncates to 0, so morale reaches its target.
      a.morale = 10;
      a.applyDamage(2);
      assertEquals(0, a.morale);
      a.morale = a.moraleTarget = 10000;
   }

   @Test
   public void computerPrefersTheEnemyClosestToAllItsTanks() {
      CombatUnit near = unit(s.rightSide, 0), far = unit(s.rightSide, 1);
      // The computer's tanks stand in a row near near, while far is much further from all of them.
      for (int i = 0; i < s.leftSide.units.size(); ++i) {
         unit(s.leftSide, i).x = 10000 + i * 1000;
         unit(s.leftSide, i).y = 10000;
      }
      near.x = 15000;
      near.y = 15000;
      far.x = 40000;
      far.y = 40000;
      s.leftSide.pickTarget();
      assertSame(near, s.leftSide.preferredTarget);
      assertEquals(1, unit(s.leftSide, 0).aiState);
   }

   @Test
   public void aWipedComputerArmyStartsTheNextRoundWithHarderAim() throws Exception {
      int round = ((Integer) field("round")).intValue();
      // Always kills index 0, since each die shifts the rest down; the loop count is taken before
      // the first death.
      for (int n = s.leftSide.units.size(); n > 0; --n) {
         unit(s.leftSide, 0).die();
      }
      assertEquals(round + 1, ((Integer) field("round")).intValue());
      assertEquals(2, s.stage);
      assertEquals(3, s.leftSide.units.size());
      // The new round's margins come from columns 1 and 2 of its ButtonTables.levels row; column 1
      // is smaller than the previous round's.
      int[] row = ButtonTables.levels[round + 1];
      assertEquals(row[1], s.getLeftMargin());
      assertEquals(row[2], s.getTopMargin());
      assertTrue(row[1] < ButtonTables.levels[round][1]);
      // With GameState.vibration set, both margins read 0 whatever the row holds; it is cleared
      // again for later tests.
      GameState.vibration = true;
      assertEquals(0, s.getLeftMargin());
      assertEquals(0, s.getTopMargin());
      GameState.vibration = false;
   }

   @Test
   public void turretModeWithNoTankInHandDoesNotAim() {
      s.enabled = true;
      s.level.setMode(0);
      // Mode 2 with no focus unit: key 6 is taken but leaves the level in state 2, not aiming
      // (state 3 in Battle.fireOnTarget).
      s.level.setMode(2); // fire with no tank picked
      assertTrue(s.level.handleKey(6));
      assertEquals(2, s.level.state);
      // Key 11 still picks a tank into focus and moves the level to state 1.
      assertTrue(s.level.handleKey(11)); // the next tank can still be picked
      assertEquals(1, s.level.state);
      assertNotNull(s.level.focus);
      s.level.setMode(0);
   }
}
