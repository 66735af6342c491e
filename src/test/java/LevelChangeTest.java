import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelChangeTest extends GameTestCase
{
	@Test
	public void theSavedPlayerKeepsItsDamage() throws Exception
	{
		newGame();
		set( player(), "delay", 7 );
		set( game, "saveEnabled", true );
		call( game, "setLevel", 208, 3, 3, true );
		assertEquals( 7, getInt( player(), "delay" ) );
		assertEquals( 3 * 256 + 128, getInt( player(), "posX" ) );
	}
}
