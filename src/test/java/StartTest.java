/*
 * Checks the first screen after the loading key that GameTestCase's startGame presses. The game is
 * on level 208 with the menu open, and the paint shows both the menu and the HUD. Walking then
 * moves the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTestCase
{
	@Test
	public void aKeyAfterLoadingShowsLevel208WithTheMenuThenTheArrowsWalkUpToAWall() throws Exception
	{
		assertEquals( 2, getInt( loader, "currentScreen" ) );
		assertEquals( 208, getInt( game, "levelId" ) );
		assertEquals( 2, getInt( game, "uiState" ) );
		Image screen = Image.createImage( 128, 128 );
		call( game, "paint", screen.getGraphics() );
		int[] pixel = new int[1];
		screen.getRGB( pixel, 0, 1, 64, 40, 1, 1 );
		// A pixel inside the menu's area must have the menu's colour.
		assertEquals( 13005100, pixel[0] & 0xFFFFFF );	// the menu
		screen.getRGB( pixel, 0, 1, 1, 122, 1, 1 );
		assertEquals( 0xFF0000, pixel[0] & 0xFFFFFF );	// the HUD's hp bar

		Object player = player();
		int startX = getInt( player, "posX" );
		press( KEY_POUND );
		assertEquals( 0, getInt( game, "uiState" ) );
		hold( RIGHT, 500 );
		assertTrue( getInt( player, "posX" ) > startX );
		hold( UP, 3000 );
		// The player stops at 1 * 256 + 128, the centre of row 1.
		assertEquals( 1 * 256 + 128, getInt( player, "posY" ) );	// row 0 is wall
	}
}
