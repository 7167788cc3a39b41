/*
 * Attaching this indicator to a unit plays sound 15, gives it a 2500 lifetime and spawns a new
 * unit in the attacker's team. Side 0 spawns it on the left edge heading 90; any other side spawns
 * it on the right edge heading 270. save writes type tag 1 before the base state.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class CannonAction extends Indicator
{
	protected final void attachTo(CombatUnit pAttacker)
	{
		super.attachTo(pAttacker);
		SoundManager.playSound(15);
		lifetime = 2500;
		Army team = pAttacker.team;

		CombatUnit u = new CombatUnit(team);
		team.units.addElement(u);
		GameMap map = GameState.currentScene.level; 
		if(team.side == 0)
		{
			// The y is height/4 plus random(height/2); for a 400-high map that is 100 plus
			// random(200).
			u.setPosition(Gfx.getSpriteWidth(8) , MathUtil.random(map.height >> 1) + (map.height >> 2));
			u.setSpeed(90);
		}
		else
		{
			u.setPosition(map.width - Gfx.getSpriteWidth(8), MathUtil.random(map.height >> 1) + (map.height >> 2));
			u.setSpeed(270);
		}
		// An aiState of 0 marks the new unit as the cannon target.
		final int CANNON_TARGET = 0;
		u.aiState = CANNON_TARGET;
	}

	protected final int getIconFrame()
	{
		return 3;
	}

	public final void save( DataOutputStream pOut ) throws IOException
	{
		pOut.writeInt( 1 );
		super.save(pOut);
	}
}
