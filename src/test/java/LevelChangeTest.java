/*
 * Checks level changes by driving the one running game through GameTestCase's reflective helpers.
 * Each test moves the player by placing it and stepping update() in 20 ms frames, then reads
 * fields such as levelId, uiState, the player and the unit list. The menu opens with the pound
 * key, and the tests show its order by use: index 0 continues, 1 starts a new game, 2 loads. The
 * save is checked by clearing savedData and reading the record store back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** Level changes that save, the menu's new game and load, the save across runs, the boss and the ending. */
public class LevelChangeTest extends GameTestCase
{
	/**
	 * Unit typeIds, matched by unit() and count() as they walk headUnit through nextUnit.
	 */
	static final int BOW = 137, BOSS = 142, SAGE = 144, BOLT = 130;

	@Before
	public void fresh() throws Exception
	{
		// Every test shares one game, so it is reset here. menuIndex goes back to 0 because the
		// menu keeps its cursor between openings, and the menu test's last load depends on that.
		newGame();
		set( game, "menuIndex", 0 );
	}

	int level() throws Exception
	{
		return getInt( game, "levelId" );
	}

	/** Down the stairs of level 208 at (15, 6). */
	void downTheStairs() throws Exception
	{
		// One cell above the stairs, so walking down a single cell steps onto them.
		place( player(), 15, 5 );
		// One frame lets the room's text open. Each KEY_5 pages it while uiState is 1, so walk()
		// moves the player rather than paging.
		tick( FRAME );
		while( getInt( game, "uiState" ) == 1 )	// the room's text
			press( KEY_5 );
		walk( DOWN, 1 );
	}

	int count( int typeId ) throws Exception
	{
		// Unlike unit(), which returns the first match, this counts every match, so the boss test
		// can see all three bolts.
		int count = 0;
		for( Object unit = get( game, "headUnit" ); unit != null; unit = get( unit, "nextUnit" ) )
			if( getInt( unit, "typeId" ) == typeId )
				count++;
		return count;
	}

	@Test
	public void theStairsSaveAndTakeThePlayerToLevel209AndBackToTheUnitsAsLeft() throws Exception
	{
		walk( RIGHT, 3 );	// the bow
		set( player(), "hp", 13 );
		set( player(), "damage", 7 );
		set( unit( SAGE ), "taskId", 410 );
		// Changing the sage's task and place on level 208 lets the return trip show that the
		// level's units come back as they were left.
		place( unit( SAGE ), 3, 11 );
		downTheStairs();
		assertEquals( 209, level() );
		assertEquals( center( 3 ), getInt( player(), "posX" ) );
		assertEquals( 13, getInt( player(), "hp" ) );
		assertEquals( 7, getInt( player(), "damage" ) );
		// Index 0 is the item the player starts with, so the bow found after it must have come
		// across the stairs.
		assertTrue( (Integer) call( player(), "indexOfChild", BOW ) > 0 );

		set( game, "savedData", new Hashtable() );
		// With savedData emptied first, anything getSaveBytes returns was read back from the
		// record store.
		call( game, "loadSaved" );	// what the record store holds
		// Slot 1's first byte is the current level; & 255 undoes Java's signed byte, since 209 is
		// stored as -47.
		assertEquals( 209, ( (byte[]) call( game, "getSaveBytes", 1 ) )[0] & 255 );
		assertNotNull( call( game, "getSaveBytes", 208 ) );

		place( player(), 2, 9 );
		// From (2, 9), one cell left reaches the up stairs at (1, 9).
		walk( LEFT, 1 );	// up the stairs at (1, 9)
		assertEquals( 208, level() );
		// Positions are in 1/256 of a cell (CELL is 256), so >> 8 gives the cell column.
		assertEquals( 14, getInt( player(), "posX" ) >> 8 );
		assertEquals( 410, getInt( unit( SAGE ), "taskId" ) );
		assertEquals( center( 3 ), getInt( unit( SAGE ), "posX" ) );
		// The bow was picked up before leaving, so it is not in 208's restored unit list.
		assertNull( unit( BOW ) );
	}

	@Test
	public void aPadMovesThePlayerWithinTheLevel() throws Exception
	{
		place( player(), 23, 17 );
		// One cell right from (23, 17) steps onto a pad that sends the player to cell (13, 15)
		// without leaving level 208.
		walk( RIGHT, 1 );
		assertEquals( 208, level() );
		assertEquals( 13, getInt( player(), "posX" ) >> 8 );
		assertEquals( 15, getInt( player(), "posY" ) >> 8 );
	}

	@Test
	public void theMenuContinuesLoadsTheLastSaveOrStartsANewGame() throws Exception
	{
		walk( RIGHT, 3 );	// the bow
		downTheStairs();
		set( player(), "hp", 5 );
		press( KEY_POUND );
		assertEquals( 2, getInt( game, "uiState" ) );
		press( KEY_5 );	// continue
		assertEquals( 0, getInt( game, "uiState" ) );
		// Continue keeps the hp of 5 set after the save, so nothing was reloaded.
		assertEquals( 5, getInt( player(), "hp" ) );

		press( KEY_POUND );
		press( DOWN );
		press( DOWN );
		press( KEY_5 );	// load
		assertEquals( 209, level() );
		// Load brings back the stairs save: level 209, full hp of 20, and 2 items, the starting
		// item plus the bow.
		assertEquals( 20, getInt( player(), "hp" ) );
		assertEquals( 2, inventory().size() );

		press( KEY_POUND );
		press( UP );
		press( KEY_5 );	// new game
		assertEquals( 208, level() );
		assertEquals( 1, inventory().size() );
		assertNotNull( unit( BOW ) );

		walk( RIGHT, 3 );
		press( KEY_POUND );
		press( DOWN );
		press( KEY_5 );	// load, with nothing saved since
		assertEquals( 208, level() );
		assertEquals( 1, inventory().size() );
		// The load gives level 208's start and one item, not the earlier 209 save, so the new game
		// left nothing of that save to load.
		assertEquals( center( 2 ), getInt( player(), "posX" ) );
	}

	@Test
	public void theSaveIsReadAgainWhenTheGameStarts() throws Exception
	{
		downTheStairs();
		set( game, "savedData", new Hashtable() );
		set( game, "levelId", 208 );
		// Emptying savedData, setting level 208 and calling loadAll stands in for the game
		// starting again.
		call( game, "loadAll" );
		call( loader, "setScreen", 1 );	// the key after the loading screen
		// As in startGame, the loop is stopped so that only the test steps update().
		stopLoop();
		assertEquals( 209, level() );
		assertEquals( 2, getInt( game, "uiState" ) );
		assertEquals( center( 3 ), getInt( player(), "posX" ) );
	}

	@Test
	public void theBossPacesShootsThreeBoltsDownItsColumnAndItsDeathEndsTheGame() throws Exception
	{
		downTheStairs();
		Object boss = unit( BOSS );
		int x = getInt( boss, "posX" );
		tick( 1000 );
		// A second of frames is enough for the boss to pace away from where it stood.
		assertTrue( getInt( boss, "posX" ) != x );

		// Keeping the player in the boss's column at row 6 makes it shoot, for up to 100 frames.
		// Exactly three bolts must follow.
		for( int i = 0; i < 100 && count( BOLT ) == 0; i++ )
		{
			set( player(), "posX", getInt( boss, "posX" ) );
			set( player(), "posY", center( 6 ) );
			tick( FRAME );
		}
		assertEquals( 3, count( BOLT ) );

		set( boss, "hp", 1 );
		set( player(), "bonus", 1 );	// the bow, from its row
		set( player(), "armor", 10 );
		place( player(), 14, 1 );	// above it and out of its columns, until the bolts are gone
		tick( 1500 );
		int column = getInt( boss, "posX" ) >> 8;
		// The player stands three cells to the side facing the boss. For example, at column 10 the
		// player goes to column 7 and faces right, and at column 5 it goes to column 8 and faces
		// left.
		boolean fromLeft = column > 7;
		place( player(), fromLeft ? column - 3 : column + 3, 3 );
		press( fromLeft ? RIGHT : LEFT );
		press( KEY_5 );
		// Frames run until the ending's text opens, for at most 100.
		for( int i = 0; i < 100 && getInt( game, "uiState" ) != 1; i++ )
			tick( FRAME );
		assertEquals( 8, getInt( boss, "state" ) );
		String[] texts = { "The beast falls.", "The land is free.", "Songs are sung.", "Of you, hero.", "The end." };
		for( int i = 0; i < texts.length; i++ )
		{
			assertEquals( texts[i], get( game, "currentText" ) );
			press( KEY_5 );
		}
		stopLoop();
		assertEquals( 208, level() );
		assertEquals( 2, getInt( game, "uiState" ) );
		assertEquals( 1, inventory().size() );
		// After the ending the game is back on level 208 with the menu open and one item, and slot
		// 1's save has been removed.
		assertNull( call( game, "getSaveBytes", 1 ) );
	}
}
