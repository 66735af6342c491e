/*
 * Plays level 208 through the shared game, with each test starting from newGame. Enemies, missiles
 * and pickups are found by typeId in the unit list. Fights and movement are checked by running 20
 * ms frames until a field changes, capped at a number of frames so that a behaviour that never
 * happens fails an assertion rather than hanging. Units' state 4 is seen after a hit and state 8
 * after death, and sprite sequence numbers show which animation plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Level 208 played: rooms, enemies, attacks, items, the inventory and game over. */
public class PlayTest extends GameTestCase
{
	@Before
	public void fresh() throws Exception
	{
		newGame();
	}

	@Test
	public void aRoomIsDrawnOnceEnteredItsTextPagesAwayAndItsWaterFlows() throws Exception
	{
		// Before the room is entered, its tile at (12, 2) is still 0. It is drawn only once the
		// player walks in.
		assertEquals( 0, tile( 12, 2 ) );
		walk( DOWN, 2 );
		walk( RIGHT, 6 );
		// The player starts at column 2, so six cells right leaves it in column 8.
		assertEquals( 8, getInt( player(), "posX" ) >> 8 );
		assertTrue( getInt( game, "scrollX" ) > 0 );
		assertTrue( tile( 12, 2 ) != 0 );
		assertEquals( 1, getInt( game, "uiState" ) );
		assertEquals( "A cold hall.", get( game, "currentText" ) );
		press( KEY_5 );
		assertEquals( "Water runs.", get( game, "currentText" ) );
		press( KEY_5 );
		assertEquals( 0, getInt( game, "uiState" ) );

		int water = tile( 12, 4 );
		tick( 300 );
		// The water's tile index moves on by one within 300 ms, so water is animated by stepping
		// the tile.
		assertEquals( water + 1, tile( 12, 4 ) );
	}

	@Test
	public void aHunterThatSeesThePlayerComesAndHurtsIt() throws Exception
	{
		Object hunter = unit( 129 );
		place( player(), 19, 2 );
		int startX = getInt( hunter, "posX" );
		int hp = getInt( player(), "hp" );
		// Frames run until the player is hurt (state 4), for at most 200.
		for( int i = 0; i < 200 && getInt( player(), "state" ) != 4; i++ )
			tick( FRAME );
		assertTrue( getInt( hunter, "posX" ) < startX );
		assertEquals( 4, getInt( player(), "state" ) );
		assertTrue( getInt( player(), "hp" ) < hp );
	}

	@Test
	public void aWallHidesThePlayerFromAnEnemy() throws Exception
	{
		Object hunter = unit( 129 );
		place( player(), 22, 4 );
		place( hunter, 22, 6 );
		// checkLine also sets the enemy's alerted flag, so the flag follows each result. At row 4
		// the line is open, and at row 8 a wall stands between them.
		assertTrue( (Boolean) call( game, "checkLine", player(), hunter ) );
		assertTrue( (Boolean) get( hunter, "alerted" ) );
		place( player(), 22, 8 );
		assertFalse( (Boolean) call( game, "checkLine", player(), hunter ) );
		assertFalse( (Boolean) get( hunter, "alerted" ) );
	}

	@Test
	public void aHunterThatLostThePlayerTurnsAtAWall() throws Exception
	{
		Object hunter = unit( 129 );
		place( hunter, 24, 2 );
		set( hunter, "offsetX", CELL );
		tick( 1000 );
		assertTrue( getInt( hunter, "offsetX" ) < 0 );
		assertTrue( getInt( hunter, "posX" ) < center( 24 ) );
	}

	@Test
	public void theMirrorStepsAgainstThePlayer() throws Exception
	{
		Object mirror = unit( 131 );
		place( player(), 19, 10 );
		tick( 400 );
		assertTrue( (Boolean) get( mirror, "alerted" ) );
		int x = getInt( mirror, "posX" );
		walk( LEFT, 1 );
		tick( 200 );
		// When the player walks left, the alerted mirror moves right, against it.
		assertTrue( getInt( mirror, "posX" ) > x );
	}

	@Test
	public void theRoverWandersAlone() throws Exception
	{
		Object rover = unit( 132 );
		int x = getInt( rover, "posX" ), y = getInt( rover, "posY" );
		tick( 3000 );
		assertTrue( getInt( rover, "posX" ) != x || getInt( rover, "posY" ) != y );

		// Offsets of -CELL and CELL head the rover left and down into the corner. It must get out
		// right or up within 50 tries of 100 ms each.
		place( rover, 17, 6 );	// a corner, walked into
		set( rover, "offsetX", -CELL );
		set( rover, "offsetY", CELL );
		boolean left = false;
		for( int i = 0; i < 50 && !left; i++ )
		{
			tick( 100 );
			left = getInt( rover, "posX" ) > center( 17 ) || getInt( rover, "posY" ) < center( 6 );
		}
		assertTrue( left );
	}

	@Test
	public void theArcherShootsAlongItsRowAndTheBoltHurts() throws Exception
	{
		place( player(), 20, 9 );
		place( unit( 131 ), 17, 12 );
		int hp = getInt( player(), "hp" );
		for( int i = 0; i < 100 && unit( 130 ) == null; i++ )
			tick( FRAME );
		Object bolt = unit( 130 );
		assertNotNull( bolt );
		// A negative offsetX means the bolt flies left along row 9 toward the player at column 20.
		assertTrue( getInt( bolt, "offsetX" ) < 0 );
		for( int i = 0; i < 100 && unit( 130 ) != null; i++ )
			tick( FRAME );
		assertTrue( getInt( player(), "hp" ) < hp );
	}

	@Test
	public void theSwordStrikesAnEnemyThatFlashesIsPushedBackAndDies() throws Exception
	{
		Object hunter = unit( 129 );
		place( player(), 21, 1 );
		set( player(), "hp", 100 );
		press( RIGHT );
		set( hunter, "posX", getInt( player(), "posX" ) + 150 );
		set( hunter, "posY", center( 1 ) );
		call( game, "keyPressed", KEY_5 );
		tick( FRAME );
		// Sequence 7 is the player's sword animation, shown on the frame the key goes down.
		assertEquals( 7, call( get( player(), "sprite" ), "getSequence" ) );
		call( game, "keyReleased", KEY_5 );
		int hp = getInt( hunter, "hp" );
		for( int i = 0; i < 20 && getInt( hunter, "hp" ) == hp; i++ )
			press( KEY_5 );
		assertEquals( 4, getInt( hunter, "state" ) );
		int x = getInt( hunter, "posX" );
		tick( 100 );
		// After the hit it is pushed away from the player, to larger x.
		assertTrue( getInt( hunter, "posX" ) > x );
		for( int i = 0; i < 50 && getInt( hunter, "hp" ) > 0; i++ )
		{
			set( hunter, "posX", getInt( player(), "posX" ) + 150 );
			press( KEY_5 );
		}
		tick( 400 );
		assertEquals( 8, getInt( hunter, "state" ) );
		assertEquals( 4, call( get( hunter, "sprite" ), "getSequence" ) );
	}

	@Test
	public void theArmorOfAnEnemyTypeTakesFromTheDamageOfEachOneSpawned() throws Exception
	{
		Object[] types = (Object[]) get( game, "unitTypes" );
		for( int i = 0; i < types.length; i++ )
			if( getInt( types[i], "typeId" ) == 129 )
				set( types[i], "armor", 2 );
		// Arguments are typeId, cell x, cell y and four zeros. The spawned unit reads armor 2 from
		// its type.
		Object hunter = call( game, "spawnUnit", 129, 20, 2, 0, 0, 0, 0 );
		call( hunter, "attack", player() );
		// The player's hit of 3 loses 2 to armor, so 6 hp drops to 5.
		assertEquals( 6 - ( 3 - 2 ), getInt( hunter, "hp" ) );
	}

	/**
	 * The timeout fails the test if update() never returns with a zero delay.
	 */
	@Test( timeout = 10000 )
	public void aFrameWithNoDelayIsHeld() throws Exception
	{
		( (short[][]) get( get( unit( 152 ), "sprite" ), "delays" ) )[0][0] = 0;
		Object coin = call( game, "spawnUnit", 152, 3, 3, 0, 0, 0, 0 );
		tick( 100 );
		assertEquals( 0, getInt( get( coin, "sprite" ), "frameCursor" ) );
	}

	@Test
	public void pickupsFillTheInventoryTheScoreAndTheMaximums() throws Exception
	{
		walk( RIGHT, 3 );
		assertEquals( 137, getInt( inventory().lastElement(), "typeId" ) );
		assertNull( unit( 137 ) );
		walk( DOWN, 3 );
		walk( RIGHT, 2 );
		assertEquals( 10, getInt( game, "score" ) );
		assertEquals( 30, getInt( player(), "maxHp" ) );
		assertEquals( 15, getInt( player(), "maxDefense" ) );
		// The second-to-last item is 147 and the last is 143, the order they were picked up
		// walking right.
		assertEquals( 147, getInt( inventory().elementAt( inventory().size() - 2 ), "typeId" ) );
		assertEquals( 143, getInt( inventory().lastElement(), "typeId" ) );
	}

	@Test
	public void theInventoryChoosesWeaponsAndUsesPotions() throws Exception
	{
		walk( RIGHT, 3 );	// the bow
		walk( DOWN, 3 );
		walk( LEFT, 4 );	// the hp potion, two armor potions
		set( player(), "hp", 5 );
		press( KEY_0 );
		// KEY_0 opens the inventory (uiState 4). RIGHT moves the cursor, and KEY_5 uses the item.
		assertEquals( 4, getInt( game, "uiState" ) );
		press( RIGHT );
		press( KEY_5 );
		assertEquals( 1, getInt( player(), "bonus" ) );
		press( RIGHT );
		press( KEY_5 );
		// The hp potion adds 10, from 5 to 15.
		assertEquals( 15, getInt( player(), "hp" ) );
		press( RIGHT );
		press( KEY_5 );
		assertEquals( 6, getInt( player(), "armor" ) );
		press( RIGHT );
		press( KEY_5 );
		// The two armor potions bring armor to 6 and then 10. Potions are used up, leaving the
		// starting item and the bow.
		assertEquals( 10, getInt( player(), "armor" ) );
		assertEquals( 2, inventory().size() );
		press( KEY_0 );
		assertEquals( 0, getInt( game, "uiState" ) );
	}

	@Test
	public void theBowShootsArrowsThatCostArmorHurtAndVanishAtWalls() throws Exception
	{
		Object hunter = unit( 129 );
		set( player(), "bonus", 1 );
		set( player(), "armor", 1 );
		place( player(), 19, 1 );
		place( hunter, 23, 1 );
		press( RIGHT );
		press( KEY_5 );
		Object arrow = unit( 141 );
		assertNotNull( arrow );
		// Each arrow costs one armor, so 1 drops to 0.
		assertEquals( 0, getInt( player(), "armor" ) );
		int hp = getInt( hunter, "hp" );
		for( int i = 0; i < 100 && unit( 141 ) != null; i++ )
			tick( FRAME );
		assertNull( unit( 141 ) );
		// The arrow takes 3 hp off the hunter before vanishing at a wall.
		assertEquals( hp - 3, getInt( hunter, "hp" ) );

		tick( 400 );
		press( KEY_5 );
		assertNull( unit( 141 ) );	// no armor left
	}

	@Test
	public void theWandShootsSparksTheWayThePlayerFaces() throws Exception
	{
		set( player(), "bonus", 3 );
		set( player(), "armor", 10 );
		press( LEFT );
		press( KEY_5 );
		Object spark = unit( 140 );
		assertTrue( getInt( spark, "offsetX" ) < 0 );
		// A spark costs two armor, from 10 to 8, and the player shows sequence 6 while firing.
		assertEquals( 8, getInt( player(), "armor" ) );
		assertEquals( 6, call( get( player(), "sprite" ), "getSequence" ) );
		for( int i = 0; i < 100 && unit( 140 ) != null; i++ )
			tick( FRAME );
		assertNull( unit( 140 ) );
	}

	@Test
	public void whenTheHpRunsOutTheGameIsOverAndANewGameStartsAfresh() throws Exception
	{
		// Near the hunter with 1 hp, the player dies within 300 frames (state 8).
		place( player(), 21, 2 );
		set( player(), "hp", 1 );
		for( int i = 0; i < 300 && getInt( player(), "state" ) != 8; i++ )
			tick( FRAME );
		tick( FRAME );
		assertEquals( 16, call( get( player(), "sprite" ), "getSequence" ) );
		// Sound 164 is queued on death.
		assertTrue( ( (Vector) get( game, "soundIds" ) ).contains( new Integer( 164 ) ) );
		assertTrue( (Boolean) get( game, "restartPending" ) );
		Image screen = Image.createImage( 128, 128 );
		call( game, "paint", screen.getGraphics() );
		int[] band = new int[128 * 30];
		// Rows 50 to 79 of the painted screen must hold more than 10 white pixels.
		screen.getRGB( band, 0, 128, 0, 50, 128, 30 );
		int white = 0;
		for( int i = 0; i < band.length; i++ )
			if( ( band[i] & 0xFFFFFF ) == 0xFFFFFF )
				white++;
		assertTrue( white > 10 );	// "Game Over"

		set( game, "menuIndex", 0 );
		press( KEY_POUND );
		assertEquals( 2, getInt( game, "uiState" ) );
		press( DOWN );
		press( KEY_5 );
		assertEquals( 0, getInt( game, "uiState" ) );
		assertFalse( (Boolean) get( game, "restartPending" ) );
		assertEquals( 20, getInt( player(), "hp" ) );
		assertEquals( center( 2 ), getInt( player(), "posX" ) );
		// The new game restores full hp, the start position and the bow on the map.
		assertNotNull( unit( 137 ) );
	}
}
