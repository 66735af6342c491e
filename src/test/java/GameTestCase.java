import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's Headless host (its MIDlet class loader is what the
 * game's resource calls need), once a test class: surefire gives each class a JVM of its own.
 * The game's classes live in that class loader, so tests reach them by reflection.
 */
public abstract class GameTestCase
{
	/**
	 * These are the character codes of '0', '5' and '#'.
	 */
	static final int KEY_0 = 48, KEY_5 = 53, KEY_POUND = 35;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * Positions are fixed point with CELL units per cell, so ">> 8" gives a cell; FRAME is one
	 * update step in milliseconds.
	 */
	static final int CELL = 256, FRAME = 20;

	/**
	 * Static, so one started game serves every test of the class, while each test gets a new
	 * instance.
	 */
	static Object loader;
	protected Object game;

	@Before
	public void startGame() throws Exception
	{
		if( loader == null )
		{
			Headless.main( new String[] { "--resizableDevice", "128", "128", "ResourceLoader" } );
			// Waits up to 200 × 50 ms = 10 s for the MIDlet and its game to exist.
			for( int i = 0; i < 200 && ( loader == null || get( loader, "game" ) == null ); i++ )
			{
				Thread.sleep( 50 );
				loader = MIDletBridge.getCurrentMIDlet();
			}
			game = get( loader, "game" );
			// the loading screen: once loading is done, a key starts the game
			for( int i = 0; i < 200 && getInt( game, "progress" ) != 0; i++ )
				Thread.sleep( 50 );
			call( game, "keyPressed", KEY_5 );
			call( game, "keyReleased", KEY_5 );
			// From here on, only tick() advances the game, so results do not depend on timing.
			stopLoop();
		}
		// Fetched again for every test, because each test runs on a new instance whose game field
		// starts empty.
		game = get( loader, "game" );
	}

	/** Ends the game's own loop: the tests step update() themselves. */
	void stopLoop() throws Exception
	{
		call( game, "stop" );
		Thread.sleep( 50 );
	}

	/** The menu's new game, then the menu closed. */
	void newGame() throws Exception
	{
		call( game, "resetGame" );
		set( game, "uiState", 0 );
		set( game, "lastKeys", 0L );
	}

	static int center( int cell )
	{
		// The middle of a cell, e.g. cell 3 gives 3 * 256 + 128 = 896.
		return cell * CELL + CELL / 2;
	}

	/** The player walks one cell in 16 frames. */
	void walk( int key, int cells ) throws Exception
	{
		// 16 frames of 20 ms per cell, e.g. 3 cells hold the key for 960 ms.
		hold( key, cells * 16 * FRAME );
	}

	Object unit( int typeId ) throws Exception
	{
		for( Object unit = get( game, "headUnit" ); unit != null; unit = get( unit, "nextUnit" ) )
			if( getInt( unit, "typeId" ) == typeId )
				return unit;
		return null;
	}

	void place( Object unit, int x, int y ) throws Exception
	{
		set( unit, "posX", center( x ) );
		set( unit, "posY", center( y ) );
	}

	int tile( int x, int halfRow ) throws Exception
	{
		return ( (byte[]) get( game, "tileData" ) )[x + halfRow * getInt( game, "mapCols" )];
	}

	Vector inventory() throws Exception
	{
		return (Vector) get( player(), "children" );
	}

	Object player() throws Exception
	{
		return get( game, "player" );
	}

	void tick( int ms ) throws Exception
	{
		// Any remainder rounds up to a whole step, e.g. 30 ms runs two updates.
		for( ; ms > 0; ms -= 20 )
			call( game, "update", 20L );
	}

	void press( int keyCode ) throws Exception
	{
		hold( keyCode, 20 );
		// One more frame after the release.
		tick( 20 );
	}

	void hold( int keyCode, int ms ) throws Exception
	{
		call( game, "keyPressed", keyCode );
		tick( ms );
		call( game, "keyReleased", keyCode );
	}

	static int getInt( Object o, String name ) throws Exception
	{
		return ( (Number) get( o, name ) ).intValue();
	}

	static Object get( Object o, String name ) throws Exception
	{
		return field( o, name ).get( o );
	}

	static void set( Object o, String name, Object value ) throws Exception
	{
		field( o, name ).set( o, value );
	}

	static Field field( Object o, String name ) throws Exception
	{
		// Walks up the superclasses so inherited fields are found; the lookup fails only once it
		// reaches Object.
		for( Class c = o.getClass(); ; c = c.getSuperclass() )
		{
			try
			{
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			}
			catch( NoSuchFieldException e )
			{
				if( c.getSuperclass() == null )
					throw e;
			}
		}
	}

	static Object call( Object o, String name, Object... args ) throws Exception
	{
		// The first method matching name and argument count wins, so overloads with equal counts
		// are not told apart; non-public ones are searched only on the class itself.
		for( Method m : o.getClass().getMethods() )
			if( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
				return m.invoke( o, args );
		for( Method m : o.getClass().getDeclaredMethods() )
			if( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
			{
				m.setAccessible( true );
				return m.invoke( o, args );
			}
		throw new NoSuchMethodException( name );
	}
}
