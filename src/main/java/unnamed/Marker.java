package unnamed;

/**
 * A sprite whose only setup is an optional draw priority.
 */
public final class Marker extends Sprite
{
	public Marker()
	{
	}

	public Marker(int pZ)
	{
		setPriority(pZ);
	}
}
