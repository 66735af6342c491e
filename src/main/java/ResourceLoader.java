/*
 * Starts the game as a MIDlet and serves it resources: images, bytes and streams found by a
 * numeric id turned into a path, and texts parsed once from a line-per-entry file into a table.
 * startApp creates the Game only on its first call, and setScreen turns screen 1 into a level
 * restart followed by screen 2, which calls game.start().
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts, and the loader that Game, Unit and Sprite read their resources through.
 * A resource is named "/_" + upper-case hex id + extension; texts and settings stand in "/texts.txt",
 * a line "id=text" each.
 */
public class ResourceLoader extends MIDlet
{
	public static final String TEXTS = "/texts.txt";

	public boolean soundEnabled = true;
	public boolean splashDone;
	// 7: the loading screen; 1: start the game; 2: the game
	public int currentScreen = 7;
	public int pendingScreen = 7;

	static Random random = new Random();
	Hashtable texts;
	Game game;


	protected void startApp()
	{
		if( game == null )
		{
			game = new Game( this );
			Display.getDisplay( this ).setCurrent( game );
			game.start();
		}
	}


	protected void pauseApp()
	{
	}


	protected void destroyApp( boolean unconditional )
	{
		game.stop();
	}


	public void setScreen( int screen )
	{
		if( screen == 1 )
		{
			game.restartLevel();
			screen = 2;
		}
		currentScreen = pendingScreen = screen;
		if( screen == 2 )
			game.start();
	}


	static String name( int id, String extension )
	{
		// For example, id 255 with ".png" gives "/_FF.png".
		return new StringBuffer().append( "/_" ).append( Integer.toHexString( id ).toUpperCase() ).append( extension ).toString();
	}


	public static InputStream openStream( int id )
	{
		// A missing resource gives null here, and the caller must handle it.
		return "".getClass().getResourceAsStream( name( id, "" ) );
	}


	public static byte[] loadBytes( int id )
	{
		return readResource( "", name( id, "" ) );
	}


	public static byte[] readResource( Object owner, String path )
	{
		try
		{
			InputStream is = owner.getClass().getResourceAsStream( path );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Reading stops at the first read that returns 0 or less. A missing resource leaves is
			// null, and the exception this causes, like any read failure, makes the method return
			// null.
			while( ( count = is.read( buffer ) ) > 0 )
				bytes.write( buffer, 0, count );
			is.close();
			return bytes.toByteArray();
		}
		catch( Exception e )
		{
			return null;
		}
	}


	public static int randomInt( int bound )
	{
		return random.nextInt( bound );
	}


	public Image getImage( int id )
	{
		try
		{
			return Image.createImage( name( id, ".png" ) );
		}
		catch( Exception e )
		{
			return null;
		}
	}


	public String getText( int id )
	{
		// The table is filled on the first call only. If the file is missing, the table stays
		// empty and every id gives null. A non-numeric key ends parsing, keeping the entries
		// before it.
		if( texts == null )
		{
			texts = new Hashtable();
			try
			{
				String all = new String( readResource( this, TEXTS ), "UTF-8" );
				for( int start = 0, end; start < all.length(); start = end + 1 )
				{
					end = all.indexOf( '\n', start );
					if( end == -1 )
						end = all.length();
					// The search for '=' starts at the line start but may land on a later line, so
					// the check against end keeps it to this line. A line "12=Play" maps 12 to
					// "Play", and a '\r' before the '\n' stays in the text.
					int equals = all.indexOf( '=', start );
					if( equals != -1 && equals < end )
						texts.put( new Integer( Integer.parseInt( all.substring( start, equals ) ) ), all.substring( equals + 1, end ) );
				}
			}
			catch( Exception e )
			{
			}
		}
		return (String) texts.get( new Integer( id ) );
	}


	public int getInt( int id )
	{
		// An id with no text gives null, and parseInt then throws NumberFormatException.
		return Integer.parseInt( getText( id ) );
	}


	/** 2: the phone plays tone data; 4: it plays WAV. */
	public int soundType()
	{
		return 4;
	}
}
