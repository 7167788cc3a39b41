/*
 * Loads the sound table from resource "/st" into a flat int array of SND_MAX_INFOS ints per sound
 * and passes play and stop requests to a JSR135Sound player. The table is shared state: the
 * SND_IDX_ constants give each field's offset, play state 0 means playing, and both classes read
 * and write it. loadTable must run before initPlayer, because the player sizes its slots from the
 * table. playSound and stopSound resolve mapped sounds first. checkFinished stops sounds whose end
 * time has passed and then starts loops and follow-up sounds.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundManager 
{
	// layout of one sound table entry
	static final int				SND_MAX_INFOS		= 11;
	static final int				SND_IDX_PLAYSTATE	= 0;
	static final int				SND_IDX_FLAGS		= 1;
	static final int				SND_IDX_FILETYPES	= 2;
	static final int				SND_IDX_PRIORITY	= 3;
	static final int				SND_IDX_SOUNDGROUP	= 4;
	static final int				SND_IDX_CALLSOUND	= 5;
	static final int				SND_IDX_DURATION	= 6;
	static final int				SND_IDX_VOLUMETYPE	= 7;
	static final int				SND_IDX_PRELOAD		= 9;
	static final int				SND_IDX_MAPPEDSOUND	= 10;

	private static DataInputStream stream 				= null;
	private static int 				soundCount 			= 0;
	
	protected static int[]			soundTable			= null;
	protected static long[]			soundEndTimes		= null;
						
	private static JSR135Sound		player				= null;
		
	/**
	 * The sound group last chosen through setCurrentSound; -1 means none.
	 */
	private static int				currentSoundId		= -1;
	/**
	 * playSound starts a new sound only once HG.tick has passed this value.
	 */
	private static long				nextPlayFrame		= -1;

	public static final void loadTable()
	{
		try
		{
			DataInputStream in = new DataInputStream(MathUtil.openResource("/st"));
			
			// The header is a short sound count. Each entry then starts with a flag byte, and only
			// a flag other than -1 is followed by the entry's other fields.
			soundCount = in.readShort();
			
			final int buf = SND_MAX_INFOS * soundCount;
			soundTable = new int[buf];
			soundEndTimes = new long[soundCount];
			
			for (int lc = 0; lc < soundCount; lc++)
			{
				final int index = lc * SND_MAX_INFOS;
				soundTable[SND_IDX_FLAGS + index] = in.readByte();

				if(soundTable[SND_IDX_FLAGS  + index] != -1)
				{
					soundTable[SND_IDX_FILETYPES + index] = in.readByte();
					soundTable[SND_IDX_PRIORITY + index] = in.readByte();
					soundTable[SND_IDX_SOUNDGROUP + index] = in.readByte();
					soundTable[SND_IDX_CALLSOUND + index] = in.readByte();
					soundTable[SND_IDX_DURATION + index] = in.readInt();
					soundTable[SND_IDX_VOLUMETYPE + index] = in.readByte();
					// Preload starts off, and play state starts at -1, which is neither playing
					// (0) nor stopped (1).
					soundTable[SND_IDX_PRELOAD + index] = 0;
					soundTable[SND_IDX_PLAYSTATE + index] = -1;
					soundTable[SND_IDX_MAPPEDSOUND + index] = in.readByte();
				}
				else
				{
					// An absent sound gets file type -1, which playSound and the player treat as
					// nothing to play.
					soundTable[SND_IDX_FLAGS + index] = 0;
					soundTable[SND_IDX_FILETYPES + index] = -1;
					soundTable[SND_IDX_PRIORITY + index] = 0;
					soundTable[SND_IDX_SOUNDGROUP + index] = -1;
					soundTable[SND_IDX_CALLSOUND + index] = -1;
					soundTable[SND_IDX_DURATION + index] = -1;
					soundTable[SND_IDX_VOLUMETYPE + index] = -1;
					soundTable[SND_IDX_PRELOAD + index] = 0;
					soundTable[SND_IDX_PLAYSTATE + index] = -1;
					soundTable[SND_IDX_MAPPEDSOUND + index] = -1;
				}
			}
	
			in.close();
		}
		catch(Throwable t)
		{	
		}
	}
	
	public static void initPlayer()
	{
		try
		{
			// The class is loaded by name; if that fails, player stays null and play and stop
			// calls are skipped.
			player = (JSR135Sound)Class.forName("unnamed.JSR135Sound").newInstance();
		} 
		catch (Throwable e) 
		{
		}	
	}

	protected static InputStream openSoundFile(int pSoundId)
	{
		final int index = pSoundId * SND_MAX_INFOS;
		InputStream soundFile = null;
      	try
      	{
			String fileExtension = null;
			switch (soundTable[index + SND_IDX_FILETYPES])
			{
				case 1:		{ fileExtension = ".mid";	break; }
				case 2:		{ fileExtension = ".amr";	break; }
				case 4:		{ fileExtension = ".mmf"; 		break; }
				case 6:		{ fileExtension = ".wav";	break; }
				case 7:		{ fileExtension = ".mp3";	break; } 
				default:
				{
					return null;
				}
			}

			// Ids below 10 get a leading zero: sound 7 with type 1 opens "/07.mid", and sound 12
			// with type 6 opens "/12.wav".
			soundFile = 
				MathUtil.openResource(((pSoundId < 10) ? "/0" : "/") + pSoundId + fileExtension);
		}
      	catch(Throwable e)
      	{
		}
		
		return soundFile;
	}
	
	public static boolean isPlaying(int pSoundId)
	{
		if (soundTable[pSoundId * SND_MAX_INFOS] == 0)
		{
			return true;
		}
		return false;
	}

	public static void setCurrentSound(int pSoundId, boolean pPlay)
	{
		// Setting the same group again does nothing, so a sound that is already running is not
		// restarted.
		if(currentSoundId != pSoundId)
		{
			stopAll();
			
			currentSoundId = pSoundId;
			if(pSoundId != -1)
			{	
		 		// The group plays only when pPlay is true, and then when option 4 is positive or,
		 		// failing that, when option 1 or option 3 is nonzero.
		 		if(HG.getOption(4) > 0)
		 		{
	 				if(pPlay)
	 				{
	 					playGroupSound(currentSoundId);
	 				}
		 		}
		 		else
		 		{
			 		if(HG.getOption(1) != 0 ||
			 			HG.getOption(3) != 0)
			 		{
		 				if(pPlay)
		 				{
		 					playGroupSound(currentSoundId);
		 				}
			 		}
		 		}
			}
		}
	}
	 
	public static int getCurrentSound()
	{
		return currentSoundId;
	}
	
	public static final void playSound(int pSoundId)
	{
		try
		{
			if(player != null)
			{	
				//play sound according to mapping table
				int index = (pSoundId * SND_MAX_INFOS);
					
				// The mapping is followed one step only; the mapped entry supplies the file type,
				// flags, volume type and priority.
				if (soundTable[index + SND_IDX_MAPPEDSOUND] != -1) {

					pSoundId = soundTable[index + SND_IDX_MAPPEDSOUND];
					index = (pSoundId * SND_MAX_INFOS);
				}
				
				if (soundTable[(pSoundId * SND_MAX_INFOS) + SND_IDX_FILETYPES] == -1) {
					
					return;
				}
				
				// flags 0x30: audible if either of both volume options is on
				if((soundTable[SND_IDX_FLAGS + index] & 0x30) == 0x30)
				{
					if(Math.max(HG.getOption(4), HG.getOption(5)) <= 0)
					{
						return;
					}
				}
				else
				{
					if(soundTable[SND_IDX_VOLUMETYPE + index] == 4 && HG.getOption(4) <= 0)
					{
						return;
					}
					if(soundTable[SND_IDX_VOLUMETYPE + index] == 5 && HG.getOption(5) <= 0)
					{
						return;
					}
				}

				// already playing
				if(soundTable[SND_IDX_PLAYSTATE + index] == 0)
				{
					return;
				}

				// at most one new sound per 60 ticks
				if(nextPlayFrame < HG.tick)
				{
					nextPlayFrame = HG.tick + 60;

					// first stop lower prio sounds
					final int soundPrio = soundTable[SND_IDX_PRIORITY + index];

					// A playing sound of equal or higher priority ends the request. Lower-priority
					// sounds are stopped as the loop reaches them, so those met before such a
					// sound stay stopped. In both cases the 60-tick window has already been used.
					for(int lc = 0; lc < soundCount;++lc)
					{
						if(soundTable[SND_IDX_PLAYSTATE + (lc * SND_MAX_INFOS)] == 0)
						{
							final int tempSoundPrio = soundTable[SND_IDX_PRIORITY + (lc*SND_MAX_INFOS)];
							if( tempSoundPrio >= soundPrio)
							{	

								return;
							}
							if(tempSoundPrio < soundPrio)
							{

								stopSound(lc);
							}
						}
					}

					player.prefetch(pSoundId);
					player.play(pSoundId);

					return;
				}

			}
		}
		catch ( Throwable e )
		{
		}
	}
	
	public static final void playGroupSound(int pSoundGroup)
	{
		int count = 0;
		for(int j = 0; j < soundCount; ++j)
		{
			if(soundTable[j * SND_MAX_INFOS + SND_IDX_SOUNDGROUP] == pSoundGroup)
			{
				count++;
			}
		}
		if(count > 0)
		{
			// Picks the n-th member in table order: if random returns 1 for a group of 3 members,
			// the second member plays.
			count = MathUtil.random(count);
			int c = 0;
			for(int j = 0; j < soundCount; ++j)
			{
				if(soundTable[j * SND_MAX_INFOS + SND_IDX_SOUNDGROUP] == pSoundGroup)
				{
					if(c == count)
					{
						SoundManager.playSound(j);
						return;
					}
					c++;
				}
			}
		}
	}
     
	public static final void stopSound(int pSoundId)
	{
	    if(player != null)
	    {	
	    	// Stops the mapped target, which is the id that playSound actually started.
	    	if(	soundTable[pSoundId * SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_MAPPEDSOUND] != -1)
	    	{
	    		pSoundId = soundTable[pSoundId * SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_MAPPEDSOUND];
	    	}
	    	
			player.stop(pSoundId);
		}
	}

	public static final void stopAll()
	{
	    if(player != null)
	    {	
			for(int j = 0; j < soundCount; j++)
			{
				// Only playing entries are stopped, and currentSoundId is cleared so that
				// setCurrentSound starts its next group.
				if (soundTable[j*SoundManager.SND_MAX_INFOS+SoundManager.SND_IDX_PLAYSTATE] == 0)
				{						    
					player.stop(j);
				}
			}
			
			currentSoundId = -1;
		}
	}
	
	public static void requestSound(int pSoundGroup)
	{
		if(pSoundGroup < 0)
		{
			return;
		}
			for(int j = 0; j < soundCount; ++j)
			{
				if(soundTable[j * SND_MAX_INFOS + SND_IDX_SOUNDGROUP] == pSoundGroup)
				{
					int index = j * SND_MAX_INFOS;
					// flag 0x01: may be preloaded; mapped sounds are skipped
					if(	(j >= 0) && (j < soundCount) &&
						(soundTable[SND_IDX_MAPPEDSOUND + index] == -1) &&
						((soundTable[SND_IDX_FLAGS + index] & 0x01) != 0))
					{
						// JSR135Sound.update sees preload 1 and creates the player before the
						// sound is played.
						soundTable[SND_IDX_PRELOAD + index] = 1;
					}

				}
			}
	}
	
	public static void updateSounds()
	{
		try
		{
			player.update();
		}
		catch (Throwable e) 
		{
		}
	}
	
	public static void refreshVolume()
	{
		player.refreshVolume();
	}
	
	public static void setVolume(int type, int sampleSoundId)
	{
		player.applyVolumeLevel(type, sampleSoundId);
	}

	public static void checkFinished()
	{
		for(int lc = 0; lc < soundCount; ++lc)
		{
			if (soundTable[ lc * SND_MAX_INFOS + SND_IDX_PLAYSTATE] == 0)
			{
				// The end time comes from JSR135Sound.play; an entry past its end time is stopped
				// before any restart.
				if(soundEndTimes[lc] < System.currentTimeMillis())
				{
					
					final int sfxIndex = lc * SND_MAX_INFOS;
			   		stopSound(lc);

					// flag 0x08: loop sound
					if ((soundTable[SND_IDX_FLAGS + sfxIndex] & 0x08) != 0)
					{
						playSound(lc);
					}

					// A call sound other than -1 is started as a follow-up once this sound ends.
					if(soundTable[SND_IDX_CALLSOUND + sfxIndex] != -1)
					{
						playSound(soundTable[SND_IDX_CALLSOUND + sfxIndex]);
					}
				}
			}
	 	}
	}
}
