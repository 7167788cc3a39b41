/*
 * Turns raw key codes into logical key events once per frame. setKeyState maps a code to a key bit
 * through the keyMap pairs and queues a press in pendingPress or a release in blocked. updateKeys
 * merges these into keyState and walks the ButtonTables.flags triples (flags, last press tick, key
 * mask) from last to first, calling HG.handleKeyPress or handleKeyRelease. When a handler returns
 * true, latchKeys blocks every key that is down, so each of those keys must be released before it
 * counts again.
 */
package unnamed;

import game.HG;

public final class KeyInput 
{
	private static int keyState;
	private static int pendingPress;
	private static int blocked;
	private static int heldKeys;
	private static int prevHeldKeys;

	public static void updateKeys()
	{
		prevHeldKeys = heldKeys;
		heldKeys = 0;

		keyState |= pendingPress;
		if( blocked != 0 )
		{
			blocked &= keyState;
			// A blocked key pressed again this frame stays blocked; every other blocked key is
			// removed from both blocked and keyState, which is how a release takes effect.
			int released = blocked & ~pendingPress;
			blocked &= ~released;
			keyState &= ~released;
		}
		pendingPress = 0;

		int k = keyState;
		// stops at the first key whose handler reports it as consumed
		for( int i = ButtonTables.flags.length - 3; i >= 0; i -= 3 )
		{
			boolean isRepeat;
			final int key = i / 3;
			isRepeat = ( prevHeldKeys & ( 1 << (i/3) ) ) != 0 && ( blocked & (1 << (i/3)) ) == 0;
			int flags = ButtonTables.flags[i];
			int keyAction = ButtonTables.flags[i + 2];
			boolean isDown = ( keyAction & k ) != 0;
			
			if( isDown )
			{
				heldKeys |= 1 << key;
				if( isRepeat )
				{
					if( ( flags & 2 ) != 0 )
					{
						if(HG.handleKeyPress(key, false, true))
						{
							latchKeys();
							return;
						}
					}	
				}
				else
				{
					int time = HG.tick;
					boolean keyOk = false;
					// Flag 4 enables double presses: a second press within 500 ticks counts only
					// if no key outside this mask was pressed after the first press.
					if( ( flags & 4 ) != 0 )
					{
						int lastPress = ButtonTables.flags[i + 1];
						if( time - lastPress <= 500 )
						{
							int k2;
							keyOk = true;
							// a newer press of an unrelated key cancels the double press
							for( k2 = ButtonTables.flags.length - 3; k2 >= 0; k2 -= 3 )
							{
								if( ButtonTables.flags[k2 + 1] > lastPress && (ButtonTables.flags[k2 + 2] & keyAction) == 0 )
								{
									keyOk = false;
									break;
								}
							}
						}
					}
					ButtonTables.flags[i + 1] = time;
					
					// Flag 1 reports every first press; without it, only a valid double press is
					// reported.
					if( ( flags & 1 ) != 0 || keyOk )
					{
						if(HG.handleKeyPress(key, keyOk, false))
						{
							latchKeys();
							return;
						}
					}
				}
			}
			else if( isRepeat )
			{
				// Reached when the key was held last frame, is not blocked and is now up, so this
				// call reports its release.
				if(HG.handleKeyRelease(key))
				{
					latchKeys();
					return;
				}
			}
		}
	}

	public static void setKeyState( int pKeyCode, boolean pState )
	{
		try
		{
			int c = pKeyCode; 
			int key = -1;
			for( int i = ButtonTables.keyMap.length - 2; i >= 0; i -= 2 )
			{
				if( ButtonTables.keyMap[i] == c )
				{
					// keyMap holds pairs; the pair index is the key number used as a bit.
					key = i >> 1;
					break;
				}
			}
			if( key != -1 )
			{
				if( pState )
				{
					pendingPress |= 1 << key;
				}
				else
				{
					blocked |= 1 << key;
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	public static void latchKeys()
	{
		blocked |= keyState | pendingPress;
	}

	public static boolean isKeyHeld( int pKey )
	{
		boolean keyPressed = (heldKeys & 1 << pKey) != 0;

			if(keyPressed)
			{
				return true;
			}
			return false;
	}

	public static String describeKeys( int pKeys, int pButtonId )
	{
		StringBuffer sb = null;
		// Joins with commas the names of every bit set in this triple's mask, skipping keys whose
		// name entry is -1. If pButtonId is not -1, appends a colon and the button's key names
		// separated by slashes.
		int activeKeys = ButtonTables.flags[pKeys*3 + 2];
		for( int i = 0; i < 32; ++i )
		{
			if( ( activeKeys & 1 << i ) != 0 )
			{
				int c = ButtonTables.keyMap[(i << 1) + 1];
				if( c == -1 )
				{
					continue;
				}
				if( sb == null )
				{
					sb = new StringBuffer();
				}
				else
				{
					sb.append( ',' ).append( ' ' );
				}
				sb.append( Strings.get( c ) );
			}
		}
		if( sb == null )
		{
			sb = new StringBuffer();
		}
		if( pButtonId != -1 )
		{
			int[] buttonKeys = ButtonTables.keyCodes[pButtonId];
			sb.append( ':' ).append( '\n' );
			for( int i = 0, n = buttonKeys.length; i < n; ++i )
			{
				int c = buttonKeys[i];
				sb.append( Strings.get( c ) ).append( ' ' );
				if( i + 1 < n )
				{
					sb.append( '/' ).append( ' ' );
				}
			}
			sb.append( '\n' ).append( '\n' );
		}
		return sb.toString();
	}
}
