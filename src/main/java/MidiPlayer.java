/*
 * Wraps one MIDI resource, "/sound/<trackId>.mid", in a realized Player and listens to its events.
 * At end of media the player is rewound, and it restarts only if the last play call asked for
 * looping. playing and volumeControl are static, so all instances share them, and each new
 * instance replaces volumeControl with its own player's control. Every exception is swallowed; if
 * player creation fails, player stays null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{
	Player player;

	InputStream stream;

	boolean looping;

	static boolean playing = false;

	static VolumeControl volumeControl;

	public MidiPlayer (int trackId)
	{
		stream = this.getClass()
				.getResourceAsStream( new StringBuffer().append( "/sound/" ).append( trackId ).append( ".mid" ).toString() );

		try
		{
			player = Manager.createPlayer( stream, "audio/midi" );
			player.realize();
			player.addPlayerListener( this );
			volumeControl = (VolumeControl) player.getControl( "VolumeControl" );
		}
		catch ( Exception exception )
		{}
	}

	public void playerUpdate ( Player p, String event, Object eventData )
	{
		// Events are compared by reference with the PlayerListener constants.
		if ( event == PlayerListener.END_OF_MEDIA )
		{
			rewind();
			if ( looping )
				play( looping );
		}
		if ( event == PlayerListener.ERROR )
			rewind();
	}

	public void play ( boolean looping )
	{
		// Set before start, so it stays true even if start throws.
		playing = true;
		try
		{
			player.start();
			this.looping = looping;
		}
		catch ( Exception exception )
		{}
	}

	public void stop ()
	{
		try
		{
			player.stop();
		}
		catch ( Exception exception )
		{}
		playing = false;
	}

	public void close ()
	{
		try
		{
			player.close();
		}
		catch ( Exception exception )
		{}
	}

	public void rewind ()
	{
		playing = false;
		try
		{
			player.setMediaTime( 0 );
		}
		catch ( Exception exception )
		{}
	}

	public void setVolume ( int level )
	{
		try
		{
			if ( volumeControl != null )
			{
				// Scales the level by 15 onto VolumeControl's 0–100 range; for example, level 4
				// gives 60.
				volumeControl.setLevel( level * 15 );
			}
		}
		catch ( Exception exception )
		{}
	}
}
