/*
 * An indicator that, on attach, plays sound 18, sets a lifetime of 15000 and sets damping 100 on
 * every unit of its owner's team; detach sets their damping back to 0.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayfieldScene
    extends Indicator {

  protected final void attachTo(CombatUnit unit) {
    super.attachTo(unit);
    SoundManager.playSound(18);
    lifetime = 15000;
    Army army = unit.team;
    int index = army.units.size();
    
    while (--index >= 0) {
      ((CombatUnit) army.units.elementAt(index)).setDamping(100);
    }
  }
  public final void detach() {
    super.detach();
    Army team;
    int index = (team = owner.team).units.size();

    while (--index >= 0) {
      ((CombatUnit) team.units.elementAt(index)).setDamping(0);
    }
  }

  protected final int getIconFrame() {
    return 0;
  }

  public final void save(DataOutputStream stream) throws IOException {
    // Type tag 3 is written before the base indicator data.
    stream.writeInt(3);
    super.save(stream);
  }
}
