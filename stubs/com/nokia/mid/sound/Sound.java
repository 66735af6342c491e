package com.nokia.mid.sound;

/**
 * Plain stand-in for the phone's sound device (the Nokia UI API's Sound, which no registry serves):
 * it plays nothing, and says on standard output what it was asked to play.
 */
public class Sound
{
	byte[] data;
	int type;

	public Sound( byte[] data, int type )
	{
		this.data = data;
		this.type = type;
	}

	public void play( int loop )
	{
		System.out.println( new StringBuffer().append( "Sound: playing " ).append( data.length )
				.append( " bytes of type " ).append( type ).append( loop == 0 ? ", looping" : "" ).toString() );
	}

	public void stop()
	{
	}
}
