/*
 * Plays sounds through JSR-135 Players for SoundManager, one player slot per entry of the shared
 * SoundManager.soundTable, and writes end times into SoundManager.soundEndTimes. prefetch creates,
 * realizes and prefetches a player for the entry's file type. play rewinds it, sets its volume
 * from an HG option, starts it, sets play state 0 and records the end time from the stored
 * duration. stop sets play state 1 and frees the player unless flag 0x02 is set. update closes
 * players or loads them ahead of time according to the preload field (0 or 1). Most failures are
 * caught and ignored.
 */
package unnamed;

import game.HG;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class JSR135Sound implements PlayerListener 
{
	private static int[]	soundTable					= null;
	private static Player[] players						= null;

	public JSR135Sound()
	{	
		// SoundManager.loadTable must run first; otherwise soundTable is null and this constructor
		// throws.
		soundTable = SoundManager.soundTable;
		// one player slot per sound table entry
		int maxSounds = (soundTable.length/SoundManager.SND_MAX_INFOS);
		players = new Player[maxSounds];
	}

	public final void prefetch(int pSoundId)
	{
		try
		{
			final int index = pSoundId * SoundManager.SND_MAX_INFOS;

			final int soundFlag = soundTable[index + SoundManager.SND_IDX_FLAGS];

			Player sound = players[pSoundId];

			// A flag of -1 or an existing player means there is nothing to do, so repeated calls
			// keep reusing one player.
			if(soundFlag == -1 || sound != null)
				return;

			String fileType = null;

			switch (soundTable[index + SoundManager.SND_IDX_FILETYPES])
			{
				case 1:		{ fileType = "audio/midi"; 		break; }
				case 2:		{ fileType = "audio/amr"; 		break; }
				case 4:		{ fileType = "audio/mmf";  		break; }
				case 6:		{ fileType = "audio/x-wav"; 	break; }
				case 7:		{ fileType = "audio/mpeg"; 		break; } 
				default:	
				{
					return;
				}
			}

			// The MIME type must match the extension that SoundManager.openSoundFile picks for the
			// same file type code.
			sound = Manager.createPlayer(SoundManager.openSoundFile(pSoundId), fileType);
			
			players[pSoundId] = sound;

			if (sound != null)
			{	
				try
				{
					sound.realize();
				}
				catch ( Throwable e )
				{
				}

				try
				{
					sound.prefetch();
				}
				catch ( Throwable e )
				{
				}

				// A stored duration of -1 is filled in once from the player; getDuration is in
				// microseconds, so 2,500,000 becomes 2500 ms.
				if(soundTable[index + SoundManager.SND_IDX_DURATION] == -1)
				{
					soundTable[index + SoundManager.SND_IDX_DURATION] = (int)(sound.getDuration() / 1000);
				}
			}

		}
		catch ( Throwable e )
		{
		}
	}

	public final void play(int pSoundId)
	{
		try
		{

			Player sound = players[pSoundId];
			int soundState = 0;
		 	if(sound != null)
		 	{
				soundState = sound.getState();
		 	}

			if(sound == null)
			{
				return;
			}

			// A player that is not yet PREFETCHED is prefetched here; a CLOSED player is not.
			if(soundState != Player.PREFETCHED && soundState != Player.CLOSED)
			{
				sound.prefetch();
			}

			try
			{
				sound.setMediaTime(0);
			}
			catch ( Throwable e )
			{
			}

			int soundIndex = pSoundId*SoundManager.SND_MAX_INFOS;

			if(soundTable[soundIndex + SoundManager.SND_IDX_VOLUMETYPE] != -1)
			{
				final int option;
				// flags 0x30: use the louder of both volume options
				if((soundTable[soundIndex + SoundManager.SND_IDX_FLAGS] & 0x30) == 0x30)
				{
					option = Math.max(HG.getOption(4), HG.getOption(5));
				}
				else
				{
					option = HG.getOption(soundTable[soundIndex + SoundManager.SND_IDX_VOLUMETYPE]);
				}

				Object control = null;
				control = ((Controllable)sound).getControl("VolumeControl");

				((VolumeControl)control).setLevel(option);
			}

			sound.start();

			// The end time is now plus the duration in ms; SoundManager.checkFinished reads it to
			// detect when the sound ends.
			SoundManager.soundEndTimes[pSoundId] = System.currentTimeMillis() + soundTable[SoundManager.SND_MAX_INFOS * pSoundId + SoundManager.SND_IDX_DURATION];

			// Play state 0 marks the sound as playing; SoundManager uses this to skip replays and
			// to compare priorities.
			soundTable[pSoundId*SoundManager.SND_MAX_INFOS+SoundManager.SND_IDX_PLAYSTATE] = 0;

		}
		catch ( Throwable e )
		{
			
			e.printStackTrace();
		}
	}

	public final void stop(int pSoundId)
	{
	try
	{
		final int index = pSoundId * SoundManager.SND_MAX_INFOS;

		Player sound = players[pSoundId];
				
		// Play state 1 means the sound is already stopped, so a second stop returns at once.
		if (soundTable[index + SoundManager.SND_IDX_PLAYSTATE] == 1)
		{
			return;
		}
		soundTable[SoundManager.SND_IDX_PLAYSTATE + index] = 1;
		
 	 	if(sound != null && sound.getState() != Player.CLOSED)
 	 	{
			try
			{
				sound.setMediaTime(0);
			}
			catch( Throwable e )
			{
			}

			if(sound.getState() == Player.STARTED)
			{
				try
				{
					sound.stop();
				}	
				catch( Throwable e )
				{
				}			
			}

			// flag 0x02: keep the player loaded after stopping
			if((soundTable[pSoundId*SoundManager.SND_MAX_INFOS+SoundManager.SND_IDX_FLAGS] & 0x02) == 0x00)
			{

				try
				{
					// Deallocating and then closing leaves the slot empty, so a later prefetch
					// creates a new player.
					if(sound.getState() == Player.PREFETCHED)
					{
						sound.deallocate();
					}

					if(sound.getState() == Player.REALIZED
								|| sound.getState() == Player.UNREALIZED)
					{
						sound.close();
					}
					
					players[pSoundId] = null;
				}
				catch(Throwable e)
				{
				}
			}
 	 	}
	} 
	catch (Throwable e) 
	{
	}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) 
	{
	}

	public final void applyVolumeLevel(int type, int sampleSoundId)
	{
		Object control = null;
		
		int curSound = -1;
		if(soundTable[0] == 0)
		{
			curSound = 0;
		}
		
		// only touch the volume while sound 0 is playing
		if(curSound != -1)
		{
			if(soundTable[SoundManager.SND_IDX_VOLUMETYPE] != -1)
			{
	    		control = ((Controllable)players[curSound]).getControl("VolumeControl");

				((VolumeControl)control).setLevel(HG.getOption(soundTable[SoundManager.SND_IDX_VOLUMETYPE]));
			}
		}
		else
		{
			// When sound 0 is not playing, the sample sound is played instead, so play applies the
			// new level and the user can hear it.
			SoundManager.playSound(sampleSoundId);
		}
	}
	
	public final void update()
	{
		for(int lc = 0; lc < players.length; lc++)
		{
			// Preload 0 releases the slot; preload 1, set by SoundManager.requestSound, creates
			// the player before it is played.
			if(soundTable[lc*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_PRELOAD] == 0)
			{
				if(players[lc] != null)
				{
					players[lc].close();	
				}

				players[lc] = null;
			}
			else if (soundTable[lc*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_PRELOAD] == 1)
			{
				if(players[lc] == null)
				{
					prefetch(lc);
				}
			}
		}
	}

	public final void refreshVolume()
	{
		if(HG.getOption(4) > 0)
		{
			int soundId = -1;
			int lc = 0;
			// Picks the first playing sound with flag 0x10; outside a game it falls back to sound
			// 0.
			for(lc = 0; lc < players.length; lc++)
			{
				if((soundTable[lc*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_PLAYSTATE] == 0) &&
					(soundTable[lc*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_FLAGS] & 0x10) != 0)
				{
					soundId = lc;
					break;
				}
			}
			
			if(soundId == -1 && !GameState.inGame)
			{
				soundId = 0;
			}
			
			if(soundId != -1 && players[soundId] != null)
			{
				if(soundTable[soundId*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_VOLUMETYPE] != -1)
				{
					Object control = null;

					final int option = HG.getOption(soundTable[soundId*SoundManager.SND_MAX_INFOS + SoundManager.SND_IDX_VOLUMETYPE]);

					control = ((Controllable)players[soundId]).getControl("VolumeControl");
					
					((VolumeControl)control).setLevel(option);
				}
			}

			// Afterwards the current group gets a new random sound from SoundManager.
			SoundManager.playGroupSound(SoundManager.getCurrentSound());
		}
	}
}
