package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * the members the game calls. DirectUtils hands out the implementation.
 */
public interface DirectGraphics
{
	/**
	 * Nokia's interface also has rotation constants and int[] and byte[] drawPixels overloads;
	 * this one lacks them.
	 */
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	/** Draws the image mirrored as the manipulation (FLIP_HORIZONTAL, FLIP_VERTICAL) says. */
	void drawImage( Image image, int x, int y, int anchor, int manipulation );

	/** Draws ARGB 4-4-4-4 pixels (format 4444); with transparency, alpha 0 (pixel 0) is not drawn. */
	void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format );
}
