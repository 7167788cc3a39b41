/*
 * Attaching this indicator plays sound 16, gives it a 2500 lifetime and calls repair on every unit
 * in the unit's team; save writes type tag 2 first.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ScrollAction extends Indicator
{
	protected final void attachTo(CombatUnit pUnit)
	{
		super.attachTo( pUnit );
		SoundManager.playSound(16);
		lifetime = 2500;
		Army team = pUnit.team;
		
		for(int lc = team.units.size()-1; lc >=0 ; --lc)
		{
			CombatUnit unit = (CombatUnit)team.units.elementAt(lc);
			
			unit.repair();
		}	
	}
	protected final int getIconFrame()
	{
		return 2;
	}
	public final void save( DataOutputStream pOut ) throws IOException
	{
		pOut.writeInt( 2 );
		super.save(pOut);
	}
}
