/*
 * Represents a static map object of a given type whose collision shape is a fixed set of boxes
 * chosen by that type. Types 20 to 27 get between one and five Margins boxes; any other type gets
 * none and so isSolid returns false. Creation, copy and readState rebuild the boxes, so they are
 * never serialized: only the base state plus the type int is written, and readState reads them
 * back in that same order. Positions are stored scaled by 100.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ObstacleEntity extends GameObject
{
	private int type;

	public static ObstacleEntity createOfType( int pType )
	{
		ObstacleEntity e = new ObstacleEntity();
		e.type = pType;
		e.initShapes();
		return e;
	}
	
	/**
	 * Copies position, width, speed, moveTime and type, then builds new boxes rather than taking
	 * the source's box list.
	 */
	public final ObstacleEntity copy()
	{
		ObstacleEntity o = new ObstacleEntity();
		o.x = x;
		o.y = y;
		o.width = width;
		o.speed = speed;
		o.moveTime = moveTime;
		o.type = type;
		o.initShapes();
		return o;
	}

	private void initShapes()
	{
		// Clearing first means a repeated call, for example readState on an object that already
		// has boxes, does not add duplicate boxes.
		boxes.removeAllElements();
		switch( type )
		{
			case 20:
			{
				addBox( new Margins( -4, -5, 29, 28 ) );
				break;
			}
		
			case 21:
			{
				addBox( new Margins( -2, -2, 59, 23 ) );
				break;
			}

			case 22:
			{
				addBox( new Margins( -2, -2, 47, 26 ) );
				break;
			}

			case 23:
			{
				addBox( new Margins( -2, -10, 29, 7 ) );
				addBox( new Margins( 6, -2, 12, 30 ) );
				addBox( new Margins( -2, 4, 26, 6 ) );
				addBox( new Margins( -14, -3, 7, 24 ) );
				addBox( new Margins( -4, -20, 28, 12 ) );
				break;
			}

			case 24:
			{
				addBox( new Margins( 0, -1, 24, 24 ) );
				addBox( new Margins( 0, -26, 16, 3 ) );
				addBox( new Margins( -28, -4, 4, 25 ) );
				break;
			}

			case 25:
			{
				addBox( new Margins( -2, -13, 28, 13 ) );
				addBox( new Margins( -9, 8, 14, 8 ) );
				break;
			}
			
			case 26:
			{
				addBox( new Margins( 7, -2, 18, 28 ) );
				addBox( new Margins( -16, -2, 5, 22 ) );
				addBox( new Margins( -25, 8, 3, 13 ) );
				break;
			}

			case 27:
			{
				addBox( new Margins( -3, -13, 26, 13 ) );
				addBox( new Margins( -4, 6, 16, 6 ) );
				addBox( new Margins( -3, 18, 10, 5 ) );
				break;
			}
		} // sw type
	}
	
	public final void paint( Graphics g, int pOffsetX, int pOffsetY )
	{
		// World coordinates are divided by 100: x 12345 with offset 50 is drawn at 73.
		int ix = ( x / 100 - pOffsetX );
		int iy = ( y / 100 - pOffsetY);

		if(isOnScreen(ix, iy, type))
		{
			Gfx.drawImage(g, ix, iy, type);
		}
	}

	public final void writeState( DataOutputStream pOut ) throws IOException
	{
		super.writeState( pOut );
		pOut.writeInt( type );
	}

	protected final void readState( DataInputStream pIn ) throws IOException
	{
		super.readState( pIn );
		type = pIn.readInt();
		initShapes();
	}

	public static ObstacleEntity read( DataInputStream pIn ) throws IOException
	{
		ObstacleEntity e = new ObstacleEntity();
		e.readState( pIn );
		return e;
	}

	public final boolean isSolid()
	{
		if(boxes.size() > 0)
		{
			return true;			
		}
		return false;
	}

	public final int getRadius()
	{
		int width = Gfx.getSpriteWidth(type);
		int height = Gfx.getSpriteHeight(type);
		
		// Returns the larger sprite dimension in world units: a 24x30 sprite gives 3000.
		return Math.max(width, height) * 100;
	}
}
