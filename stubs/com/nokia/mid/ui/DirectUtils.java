/*
 * Draws DirectGraphics calls through MIDP Graphics. Unlike the Nokia UI API, drawImage here
 * ignores rotations, and drawPixels ignores format and manipulation, reading each pixel as 4444
 * ARGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves:
 * a DirectGraphics drawing through MIDP 2.0's Graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image image, int x, int y, int anchor, int manipulation )
			{
				int transform = Sprite.TRANS_NONE;
				if( ( manipulation & FLIP_HORIZONTAL ) != 0 )
					transform ^= Sprite.TRANS_MIRROR;
				if( ( manipulation & FLIP_VERTICAL ) != 0 )
					transform ^= Sprite.TRANS_MIRROR_ROT180;
				g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor );
			}

			public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
			{
				int[] argb = new int[width * height];
				for( int row = 0; row < height; row++ )
				{
					for( int col = 0; col < width; col++ )
					{
						int pixel = pixels[offset + row * scanlength + col];
						// each 4-bit channel n becomes the 8-bit n * 0x11
						argb[row * width + col] = ( pixel >> 12 & 15 ) * 0x11000000 | ( pixel >> 8 & 15 ) * 0x110000
								| ( pixel >> 4 & 15 ) * 0x1100 | ( pixel & 15 ) * 0x11;
					}
				}
				g.drawRGB( argb, 0, width, x, y, width, height, transparency );
			}
		};
	}
}
