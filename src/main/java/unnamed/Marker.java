package unnamed;

/**
 * A sprite whose only setup is an optional height.
 */
public final class Marker extends Sprite
{
	public Marker()
	{
	}

	public Marker(int height)
	{
		setHeight(height);
	}
}
