/*
 * Checks level 208's people and special cells through the shared game. Talking is done by walking
 * into a person. A dialogue page shows as uiState 1 and a yes/no question as uiState 8, and each
 * KEY_5 moves on. Cell kinds are read from the low byte of cellIds, and message text from
 * messageLines after one frame, so a test sees what the player would see.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Level 208's people and tasks, and its cells that are pushed, paid for, switched and struck. */
public class PeopleAndCellsTest extends GameTestCase
{
	/**
	 * Cell kinds as kind() returns them.
	 */
	static final int FLOOR = 0, CRATE = 3, DOOR = 4, CRACKED = 5, PLATE_UP = 6, PLATE_DOWN = 7, GATE = 8, TASK_GATE = 9;
	static final int SAGE = 144, KEEPER = 145, KEY = 150;

	@Before
	public void fresh() throws Exception
	{
		// answer() compares against yesSelected, so it must start as false, as at game start, for
		// the first question to show NO.
		newGame();
		set( game, "yesSelected", false );	// as the game starts
	}

	int kind( int x, int y ) throws Exception
	{
		// cellIds is row-major with mapCols cells per row, and & 255 keeps the kind in the low
		// byte. For example, (4, 13) is index 13 * mapCols + 4.
		return ( (short[]) get( game, "cellIds" ) )[y * getInt( game, "mapCols" ) + x] & 255;
	}

	String shown() throws Exception
	{
		tick( FRAME );
		// A frame is stepped so that messageLines holds the current page. Vector.toString gives
		// the "[...]" form the tests compare against.
		return ( (Vector) get( game, "messageLines" ) ).toString();
	}

	/** Walks up into the person standing at (x, 10). */
	void talkTo( int x ) throws Exception
	{
		place( player(), x, 12 );
		walk( UP, 2 );
	}

	/** The question keeps the answer last chosen: left or right changes it. */
	void answer( boolean yes ) throws Exception
	{
		// One RIGHT flips the selection, so it is pressed only when the current answer differs.
		if( (Boolean) get( game, "yesSelected" ) != yes )
			press( RIGHT );
		press( KEY_5 );
	}

	@Test
	public void theSageTalksThenAsksAndGivesAKeyForYes() throws Exception
	{
		talkTo( 2 );
		assertEquals( 1, getInt( game, "uiState" ) );
		assertEquals( "[HELLO, HERO.]", shown() );
		press( KEY_5 );
		assertEquals( "[A KEY FOR YOU.]", shown() );
		press( KEY_5 );
		assertEquals( 8, getInt( game, "uiState" ) );
		// The question opens showing NO, the default set in fresh(), and a single RIGHT turns it
		// to YES.
		assertEquals( "[TAKE IT? NO]", shown() );
		press( RIGHT );
		assertEquals( "[TAKE IT? YES]", shown() );
		press( KEY_5 );
		assertEquals( 0, getInt( game, "uiState" ) );
		assertEquals( KEY, getInt( inventory().lastElement(), "typeId" ) );

		walk( DOWN, 2 );
		talkTo( 2 );
		// Once the key is given, the sage's lines move on to the next step.
		assertEquals( "[GO TO THE KEEPER.]", shown() );
	}

	@Test
	public void aWrongAnswerGivesNothingAndTheSageAsksAgainAfterWalkingAwayAndBack() throws Exception
	{
		talkTo( 2 );
		press( KEY_5 );
		press( KEY_5 );
		answer( false );
		// A NO answer leaves the inventory at its one starting item.
		assertEquals( 1, inventory().size() );
		tick( 200 );
		// Standing still for 200 ms does not reopen the dialogue. Walking two cells away and back
		// restarts it from the first line.
		assertEquals( 0, getInt( game, "uiState" ) );	// not away yet
		walk( DOWN, 2 );
		walk( UP, 2 );
		assertEquals( "[HELLO, HERO.]", shown() );
	}

	@Test
	public void theKeeperTakesTheKeyPaysOpensTheGateThenGivesAPurseOfValue() throws Exception
	{
		talkTo( 6 );
		assertEquals( "[BRING ME A KEY.]", shown() );
		press( KEY_5 );
		// Without the key, the gate at (4, 13) stays shut and the keeper's task is 420.
		assertEquals( TASK_GATE, kind( 4, 13 ) );
		assertEquals( 420, getInt( unit( KEEPER ), "taskId" ) );

		talkTo( 2 );
		press( KEY_5 );
		press( KEY_5 );
		answer( true );
		walk( DOWN, 2 );
		talkTo( 6 );
		press( KEY_5 );
		assertEquals( FLOOR, kind( 4, 13 ) );
		assertEquals( -1, (int) (Integer) call( player(), "indexOfChild", KEY ) );
		// Payment happens only once: 5 coins, the key removed from the inventory, and the task
		// moved on to 430.
		assertEquals( 5, getInt( game, "coins" ) );	// once
		assertEquals( 430, getInt( unit( KEEPER ), "taskId" ) );

		walk( DOWN, 2 );
		talkTo( 6 );
		assertEquals( "[YOU DID WELL.]", shown() );
		press( KEY_5 );
		answer( true );
		// Written as 2 + 3: the purse adds to the value the player already held, and, unlike the
		// key, it does not stay in the inventory.
		assertEquals( 2 + 3, getInt( player(), "value" ) );
		assertEquals( 1, inventory().size() );	// a purse is not kept
	}

	@Test
	public void aRoomWhoseTextIsATaskAsksItsQuestionOnEntry() throws Exception
	{
		( (int[][]) get( game, "zones" ) )[1][6] = 400;
		// Setting zone [1][6] to task 400 makes entering that room give the sage's lines, question
		// and key.
		walk( DOWN, 2 );
		walk( RIGHT, 6 );
		assertEquals( "[HELLO, HERO.]", shown() );
		press( KEY_5 );
		press( KEY_5 );
		assertEquals( 8, getInt( game, "uiState" ) );
		answer( true );
		assertEquals( KEY, getInt( inventory().lastElement(), "typeId" ) );
	}

	@Test
	public void someoneWhoseTaskTheLevelLacksSaysNothing() throws Exception
	{
		set( unit( SAGE ), "taskId", 999 );
		talkTo( 2 );
		// With a taskId the level lacks, no dialogue opens, and the sage stays on the map.
		assertEquals( 0, getInt( game, "uiState" ) );
		assertTrue( (Boolean) get( unit( SAGE ), "visible" ) );
	}

	@Test
	public void theDoorOpensOnlyForEnoughValueAndTakesIt() throws Exception
	{
		place( player(), 20, 12 );
		walk( DOWN, 1 );
		// The first walk is stopped at the door with the player's starting value.
		assertEquals( DOOR, kind( 20, 13 ) );
		set( player(), "value", 5 );
		walk( DOWN, 1 );
		assertEquals( FLOOR, kind( 20, 13 ) );
		// With a value of 5 the door opens and leaves 2, so it cost 3.
		assertEquals( 2, getInt( player(), "value" ) );
	}

	@Test
	public void aCrateMovesOnWhenPushedAndHoldsThePlateDownUntilPushedOff() throws Exception
	{
		place( player(), 10, 10 );
		walk( RIGHT, 1 );
		// From (10, 10), one cell right pushes the crate from (11, 10) to (12, 10).
		assertEquals( CRATE, kind( 12, 10 ) );
		assertEquals( FLOOR, kind( 11, 10 ) );
		walk( RIGHT, 1 );
		assertEquals( CRATE, kind( 13, 10 ) );
		// The crate now rests on the plate at (13, 10), and the gate at (12, 13) opens.
		assertEquals( FLOOR, kind( 12, 13 ) );	// the gate opened
		walk( RIGHT, 2 );	// over the plate, pushing the crate off it
		assertEquals( CRATE, kind( 15, 10 ) );
		assertEquals( PLATE_UP, kind( 13, 10 ) );
		// With the crate pushed on to (15, 10), the plate springs up and the gate shuts again.
		assertEquals( GATE, kind( 12, 13 ) );
		walk( RIGHT, 1 );
		assertEquals( CRATE, kind( 15, 10 ) );	// the cracked wall stops it
		// A further push cannot move the crate into the cracked wall at (16, 10).
		assertEquals( CRACKED, kind( 16, 10 ) );
	}

	@Test
	public void thePlateHoldsTheGateOpenWhileThePlayerStandsOnIt() throws Exception
	{
		place( player(), 13, 11 );
		walk( UP, 1 );
		assertEquals( PLATE_DOWN, kind( 13, 10 ) );
		// The plate is pressed while the player stands on it, and the gate stays open.
		assertEquals( FLOOR, kind( 12, 13 ) );
		walk( DOWN, 1 );
		assertEquals( PLATE_UP, kind( 13, 10 ) );
		assertEquals( GATE, kind( 12, 13 ) );
	}

	@Test
	public void aStrikeOpensTheCrackedWallThePlayerFaces() throws Exception
	{
		place( player(), 17, 10 );
		press( LEFT );
		press( KEY_5 );
		assertEquals( FLOOR, kind( 16, 10 ) );

		// Both sides are struck: facing left from (17, 10), then, after newGame restores the wall,
		// facing right from (15, 10).
		newGame();
		place( player(), 15, 10 );
		press( RIGHT );
		press( KEY_5 );
		assertEquals( FLOOR, kind( 16, 10 ) );
	}
}
