/*
 * Attaching this indicator plays sound 17, gives it a 2500 lifetime and sets the team's
 * moraleTarget to 10000; save writes type tag 0 before the base state.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class TimerAction extends Indicator
{
	protected final void attachTo(CombatUnit pUnit)
	{
		super.attachTo( pUnit );
		SoundManager.playSound(17);
		lifetime = 2500;
		Army team = pUnit.team;
		final int MORALE_STOP = 10000;
		team.moraleTarget = MORALE_STOP;
	}
	protected final int getIconFrame()
	{
		return 1;
	}
	public final void save( DataOutputStream pOut ) throws IOException
	{
		pOut.writeInt( 0 );
		super.save( pOut );
	}
}
