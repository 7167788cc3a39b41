package unnamed;

import game.Phone;

/** Test helper: the running battle scene, its waits, the pause and cheat menus. */
final class Battle {
   static BattleScene scene() {
      return GameState.currentScene;
   }

   static void waitStage(final int stage) throws Exception {
      try {
         // The wait requires the menu state, stage 0, an inactive scene and the wanted stage all
         // at the same poll.
         Phone.waitFor("battle stage " + stage, () -> game.HG.state == 0 && game.HG.getStage() == 0 && scene() != null && !scene().active && scene().stage == stage);
      } catch (AssertionError e) {
         // The failure message adds the scene's own fields, which shows where the start sequence
         // stopped.
         throw new AssertionError(e.getMessage() + "; HG stage " + game.HG.getStage() + ", screen " + Phone.topState() + ", scene " + scene()
               + (scene() == null ? "" : ", stage " + scene().stage + ", map state " + scene().level.state + ", active " + scene().active));
      }
   }

   /** Waits until menu state {@code id} is on top and takes keys. */
   static void waitMenu(final int id) throws Exception {
      Phone.waitFor("menu " + id, () -> Phone.topState() == id && game.HG.state == 1);
   }

   /** Opens the pause menu (left soft key); the scene stands still while it is open. */
   static void pause() throws Exception {
      Phone.press(Phone.LEFT_SOFT);
      waitMenu(11);
   }

   /** From the pause menu: types the cheat code and toggles cheat item {@code item} (0..3). */
   static void cheat(int item) throws Exception {
      Phone.type("*1337*");
      waitMenu(15);
      for (int i = 0; i < item; ++i) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      waitMenu(11);
   }

   /** From the pause menu: picks Resume. */
   static void resume() throws Exception {
      Phone.press(Phone.FIRE);
      Phone.waitFor("battle", () -> game.HG.getStage() == 0 && Phone.topState() != 11);
   }

   /** Removes all but the first unit of an army, as if each had been destroyed. */
   static void destroyAllButOne(Army army) {
      // Depends on die removing the unit from army.units; otherwise element 1 never changes and
      // the loop does not end.
      while (army.units.size() > 1) {
         ((CombatUnit) army.units.elementAt(1)).die();
      }
   }

   /** Puts {@code target} 60 px straight ahead of {@code shooter}'s turret, where its bar is wide. */
   static void placeAhead(CombatUnit shooter, CombatUnit target) {
      // Coordinates are in hundredths of a pixel, so -6000 is 60 px. speed is added to turretAngle
      // here as the unit's heading.
      int[] r = MathUtil.rotate(0, -6000, shooter.speed + shooter.turretAngle);
      target.x = shooter.x + r[0];
      target.y = shooter.y + r[1];
   }

   /**
    * In aiming (map state 3): fires as the sweep marker enters a target's bar; the marker sweeps
    * on while the turret charges, so it stops further into the bar.
    */
   static void fireOnTarget() throws Exception {
      // was starts true, so a marker that is already inside a bar at the first poll does not
      // count. The marker must be seen outside, then inside.
      final boolean[] was = {true};
      Phone.waitFor("marker entering a target", () -> {
         boolean outside = !was[0];
         was[0] = scene().pickTarget().target != null;
         return outside && was[0];
      });
      Phone.press(Phone.FIRE);
   }

   /** The battle as the save keeps it: whose turn, morale, units, crates, power-ups, obstacles. */
   static String snapshot() {
      BattleScene s = scene();
      // speed is reported as heading and damping as boost, matching how the saved game reads.
      StringBuffer b = new StringBuffer("turn ").append(s.currentSide.side).append(" stage ").append(s.stage);
      Army[] armies = {s.rightSide, s.leftSide};
      for (int a = 0; a < 2; ++a) {
         b.append("\narmy ").append(armies[a].side).append(" morale ").append(armies[a].moraleTarget);
         for (int i = 0; i < armies[a].units.size(); ++i) {
            CombatUnit u = (CombatUnit) armies[a].units.elementAt(i);
            b.append("\n unit ").append(u.uid).append(" at ").append(u.x).append(',').append(u.y).append(" hp ").append(u.hitPoints)
                  .append(" heading ").append(u.speed).append(" turret ").append(u.turretAngle).append(" boost ").append(u.damping);
         }
         for (int i = 0; i < armies[a].indicators.size(); ++i) {
            Indicator p = (Indicator) armies[a].indicators.elementAt(i);
            b.append("\n power-up ").append(p.getClass().getName()).append(" of ").append(p.owner.uid);
         }
      }
      for (int i = 0; i < s.level.crates.size(); ++i) {
         GameObject c = (GameObject) s.level.crates.elementAt(i);
         b.append("\ncrate at ").append(c.x).append(',').append(c.y);
      }
      for (int i = 0; i < s.level.obstacles.size(); ++i) {
         GameObject o = (GameObject) s.level.obstacles.elementAt(i);
         b.append("\nobstacle at ").append(o.x).append(',').append(o.y);
      }
      return b.toString();
   }
}
