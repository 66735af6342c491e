/*
 * Loads animated sprite definitions from a binary resource and draws the current frame of the
 * current animation. A first int other than MAGIC is read as a compact header for one image sheet;
 * otherwise a formatted stream describes either several image sheets or, for simple sprites, raw
 * palette-indexed pixel frames that a Game draws. Each sequence lists frames with a delay, an
 * offset and flip flags. update moves a cursor through the selected sequence and copies that
 * frame's values into the rendering fields that paintWith reads. The copy constructor shares all
 * definition arrays, so many instances can animate independently over one loaded definition.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	/**
	 * Any other first int is taken apart as a compact header instead of the formatted layout.
	 */
	static final int MAGIC = 0x21524110;
	static final int FORMAT_CODE = 0x1000;

	// rendering info
	int imageIndex,
		frameIndex,
		anchorX, anchorY;

	/**
	 * Indexed by image for sheet sprites and by frame for simple sprites; framesPerRow is only
	 * filled for sheets.
	 */
	int[] frameWidths, frameHeights, framesPerRow;

	int offsetX, offsetY;
	/**
	 * simple selects palette-indexed frames drawn through the game instead of image sheets; flipX
	 * and flipY hold the flags of the frame that update last applied.
	 */
	boolean simple, sharedPalette, flipX, flipY, visible = true;

	public Image[] images;
	public int currentSeq, currentFrame, frameCount, sequenceIndex;

	/**
	 * palette serves every frame when sharedPalette is set, and palettes holds one per frame
	 * otherwise; packed is indexed the same way, with a single entry in the shared case.
	 */
	public short[] palette;
	public short[] frameTimes;
	public short[][] palettes;
	public byte[][] pixelData;

	/**
	 * Fixed point with 256 as natural size, so 128 draws at half size and halves offsets.
	 */
	int scale = 256;
	boolean[] looping, packed;
	boolean[][] flipsH, flipsV;

	byte[][] imageIndices;
	short[][] delays, offsetsX, offsetsY, indices;

	/**
	 * sequence -1 means none is selected and update does nothing; frameCursor is the position in
	 * the selected sequence and timeAccumulator the time banked toward that frame's delay.
	 */
	int sequence = -1;
	int frameCursor;
	int timeAccumulator;
	
	DirectGraphics directGraphics;


	public Sprite()
	{
	}
	

	/**
	 * Wraps one sheet; framesPerRow is the whole frames across it, e.g. a 64-pixel image with
	 * 16-pixel frames gives 4.
	 */
	public Sprite( Image image, int frameW, int frameH )
	{
		images = new Image[] { image };
		frameWidths = new int[] { frameW };
		frameHeights = new int[] { frameH };
		framesPerRow = new int[] { image.getWidth() / frameW };
		currentFrame = 0;
		currentSeq = 0;
		frameCount = frameW;
		sequenceIndex = frameH;
	}
	

	public static Sprite load( ResourceLoader loader, int res )
	{
		try
		{
			Sprite sprite = null;
				// When the loader yields no stream, a class resource whose name is built from the
				// id in upper-case hex is tried instead.
				InputStream is = ResourceLoader.openStream( res );
				if (is == null) {
					is = "".getClass().getResourceAsStream(
							"/_" + Integer.toHexString(res).toUpperCase() + ".sex");

				}
				DataInputStream ois = new DataInputStream(is);

			int seqCount, len, imageCount, colorCount, frameCount;
			int magic = ois.readInt();
			if( magic != MAGIC )
			{
				// Header bits 24-31 pick the image, 16-23 and 8-15 give frame width and height,
				// 0-7 the sequence count. Each frame then stores only a byte frame index and a
				// short delay, so offsets and flips stay zero and, as simple is false,
				// imageIndices stays zero and image 0 is drawn.
				Image image = loader.getImage( magic >> 24 & 0xFF );
				sprite = new Sprite( image, magic >> 16 & 0xFF, magic >> 8 & 0xFF );
				seqCount = magic & 0xFF;
				sprite.allocateSequences( seqCount );
				for( int ii = 0; ii < seqCount; ii++ )
				{
					sprite.looping[ii] = ois.readBoolean();
					len = ois.readByte() & 0xFF;
					sprite.allocateFrames( ii, len );
					for( int n = 0 ; n < len ; n++ )
					{
						sprite.indices[ii][n] = (short) ( 0xFF & ois.readByte() );
						sprite.delays[ii][n] = ois.readShort();
					}
				}
			}
			else
			{
				// If the next short is not FORMAT_CODE nothing more is read and the sprite is
				// returned with no frames or sequences.
				sprite = new Sprite();
				if( ois.readShort() == Sprite.FORMAT_CODE )
				{
					sprite.simple = ois.readBoolean();
					sprite.sharedPalette = ois.readBoolean(); 
					if( !sprite.simple )
					{
						imageCount = ois.readByte() & 0xFF;
						sprite.images = new Image[imageCount];
						sprite.frameWidths = new int[imageCount];
						sprite.frameHeights = new int[imageCount];
						sprite.framesPerRow = new int[imageCount];
						for( int ii = 0 ; ii < imageCount ; ii++ )
						{
							sprite.images[ii] = loader.getImage( ois.readByte() & 0xFF );
							sprite.frameWidths[ii] = ois.readByte() & 0xFF;
							sprite.framesPerRow[ii] = sprite.images[ii].getWidth() / sprite.frameWidths[ii];
							sprite.frameHeights[ii] = ois.readByte() & 0xFF;
						}
					}
					else
					{
						colorCount = 0;
						// A shared palette is read once, before the frames, and used by all of
						// them.
						if( sprite.sharedPalette )
						{
							colorCount = ois.readByte() & 0xFF;
							// With 16 or fewer colors the array is sized (count << 4) + 1 and each
							// color is also stored at index ii << 4; for 3 colors that gives 49
							// entries, with color 2 at both 2 and 32.
							sprite.packed = new boolean[] { colorCount <= 0x10 };
							if( sprite.packed[0] )
								sprite.palette = new short[( colorCount << 4 ) + 1];
							else
								sprite.palette = new short[colorCount];

							for( int ii = 0 ; ii < colorCount ; ii++ )
							{
								sprite.palette[ii] = ois.readShort();
								if( sprite.packed[0] )
									sprite.palette[ii << 4] = sprite.palette[ii];
							}

							// frameTimes shares the palette array
							sprite.frameTimes = sprite.palette;
						}

						frameCount = ois.readShort();
						sprite.pixelData = new byte[frameCount][];
						if( !sprite.sharedPalette )
						{
							sprite.packed = new boolean[frameCount];
							sprite.palettes = new short[frameCount][];
						}
						sprite.frameWidths = new int[frameCount];
						sprite.frameHeights = new int[frameCount];
						for( int ii = 0 ; ii < frameCount ; ii++ )
						{
							sprite.frameWidths[ii] = ois.readByte() & 0xFF;
							sprite.frameHeights[ii] = ois.readByte() & 0xFF;

							if( !sprite.sharedPalette )
							{
								colorCount = ois.readByte() & 0xFF;
								sprite.packed[ii] = colorCount <= 0x10;
								if( sprite.packed[ii] )
									sprite.palettes[ii] = new short[( colorCount << 4 ) + 1];
								else
									sprite.palettes[ii] = new short[colorCount];

								for( int jj = 0 ; jj < colorCount ; jj++ )
								{
									sprite.palettes[ii][jj] = ois.readShort();
									if( sprite.packed[ii] )
										sprite.palettes[ii][jj << 4] = sprite.palettes[ii][jj];
								}
							}

							// colorCount is the shared count or this frame's own. Up to 16 colors,
							// two pixels go into each byte with odd widths rounded up, so a 5 by 4
							// frame takes 3 * 4 = 12 bytes; otherwise one byte per pixel.
							if( colorCount <= 0x10 )
								sprite.pixelData[ii] = new byte[( sprite.frameWidths[ii] + 1 ) / 2 * sprite.frameHeights[ii]];
							else
								sprite.pixelData[ii] = new byte[sprite.frameWidths[ii] * sprite.frameHeights[ii]];
							ois.readFully( sprite.pixelData[ii] );
						}
					}
					

					seqCount = ois.readByte() & 0xFF;
					sprite.allocateSequences( seqCount );
					for( int ii = 0 ; ii < seqCount ; ii++ )
					{
						sprite.looping[ii] = ois.readBoolean();
						len = ois.readByte() & 0xFF;
						sprite.allocateFrames( ii, len );
						for( int jj = 0 ; jj < len ; jj++ )
						{
							// Sheet frames store a byte image index, masked to unsigned later in
							// update, and an unsigned byte frame index; simple frames store a
							// short index into pixelData.
							if( !sprite.simple )
							{
								sprite.imageIndices[ii][jj] = ois.readByte();
								sprite.indices[ii][jj] = (short) ( ois.readByte() & 0xff );
							}
							else
							{
								sprite.indices[ii][jj] = ois.readShort();
							}

							sprite.offsetsX[ii][jj] = ois.readShort();
							sprite.offsetsY[ii][jj] = ois.readShort();
							sprite.delays[ii][jj] = ois.readShort();
							sprite.flipsH[ii][jj] = ois.readBoolean();
							sprite.flipsV[ii][jj] = ois.readBoolean();

						}
					}
					// Selecting sequence 0 makes the sprite show its first frame right after
					// loading; the compact path selects nothing, so its caller must call
					// setSequence before it animates.
					if( seqCount > 0 )
						sprite.setSequence( 0 );
				}
			}
			
			
			// A zero delta applies the selected frame's fields without advancing time; with no
			// sequence selected it does nothing.
			sprite.update( 0 );
			return sprite;
		}
		catch( Exception e )
		{
		}
		// Any exception, including a missing or truncated stream, makes load return null.
		return null;
	}
	

	/**
	 * simple must already be set, since imageIndices exists only for sheet sprites; allocateFrames
	 * follows the same rule and must come after this call for each sequence.
	 */
	void allocateSequences( int len )
	{
		this.looping = new boolean[len];
		if( !simple )
			this.imageIndices = new byte[len][];
		this.indices = new short[len][];
		this.offsetsX = new short[len][];
		this.offsetsY = new short[len][];
		this.delays = new short[len][];
		this.flipsH = new boolean[len][];
		this.flipsV = new boolean[len][];
	}
	

	void allocateFrames( int index, int len )
	{
		if( !simple )
			this.imageIndices[index] = new byte[len];
		this.indices[index] = new short[len];
		this.offsetsX[index] = new short[len];
		this.offsetsY[index] = new short[len];
		this.delays[index] = new short[len];
		this.flipsH[index] = new boolean[len];
		this.flipsV[index] = new boolean[len];
	}


	/**
	 * Definition arrays are shared by reference while animation and rendering state start fresh,
	 * with sequence -1, scale 256 and zero anchor, so setSequence is needed before the copy
	 * animates.
	 */
	public Sprite( Sprite sprite )
	{
		this.images = sprite.images;
		this.frameWidths = sprite.frameWidths;
		this.frameHeights = sprite.frameHeights;
		this.framesPerRow = sprite.framesPerRow;
		this.simple = sprite.simple;
		this.sharedPalette = sprite.sharedPalette;
		this.looping = sprite.looping;
		this.imageIndices = sprite.imageIndices;
		this.indices = sprite.indices;
		this.offsetsX = sprite.offsetsX;
		this.offsetsY = sprite.offsetsY;
		this.delays = sprite.delays;
		this.flipsH = sprite.flipsH;
		this.flipsV = sprite.flipsV;

		this.palette = sprite.palette;
		this.palettes = sprite.palettes;
		this.pixelData = sprite.pixelData;
		this.packed = sprite.packed;
	}


	public void setFrameIndex( int index )
	{
		frameIndex = index;
	}
	


	public void setAnchor( int anchorX, int anchorY )
	{
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}
	

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}


	public boolean isVisible()
	{
		return visible;
	}


	/**
	 * Sheet sprites size frames per image, simple sprites per frame.
	 */
	public int getFrameWidth()
	{
		if( !simple )
			return frameWidths[imageIndex];
		return frameWidths[frameIndex];
	}


	public int getFrameHeight()
	{
		if( !simple )
			return frameHeights[imageIndex];
		return frameHeights[frameIndex];
	}
	

	/**
	 * paint and paintAt pass a null game, so they only suit sheet sprites; simple sprites are
	 * drawn through the game.
	 */
	public void paint( Graphics g )
	{
		paintWith( null, g, 0, 0, false );
	}
	

	public void paintAt( Graphics g, int x, int y )
	{
		paintWith( null, g, x, y, false );
	}
	

	public void paintWith( Game game, Graphics g, int x, int y )
	{
		paintWith( game, g, x, y, false );
	}
	

	public void paintWith( Game game, Graphics g )
	{
		paintWith( game, g, 0, 0, false );
	}
	

	/**
	 * The clip current at call time becomes the rectangle that clipping is measured against and
	 * that is restored afterwards.
	 */
	public void paintWith( Game game, Graphics g, int x, int y, boolean clipped )
	{
		paintWith( game, g, x, y, clipped, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}
	

	public void paintWith( Game game, Graphics g, int x, int y, boolean clipped, int clip_x, int clip_y, int clip_width, int clip_height )
	{
		if( !visible )
			return;

		// The frame offset is scaled by scale / 256, e.g. offset 10 at scale 128 moves 5 pixels.
		x += anchorX + ( ( offsetX * scale ) >> 8 );
		y += anchorY + ( ( offsetY * scale ) >> 8 );

		if( !simple )
		{
			Image image = images[imageIndex];
			int flip = 0;
			int frameW = frameWidths[imageIndex];
			int frameH = frameHeights[imageIndex];
			// Frames are laid out row by row in the sheet: with 4 frames per row and 16-pixel
			// frames, frame 6 sits at clipX 32, one frame height down.
			int clipX = ( frameIndex % framesPerRow[imageIndex] ) * frameW;
			int clipY = ( frameIndex / framesPerRow[imageIndex] ) * frameH;
			
			// clipped narrows the caller's clip to the frame; otherwise the clip is replaced, so
			// the frame can draw outside the caller's clip.
			if( clipped )
			{
				g.clipRect( x, y, frameW, frameH );
			}
			else
				g.setClip( x, y, frameW, frameH );
			

			// A horizontal flip takes precedence over a vertical one. The flipped image is
			// mirrored as a whole, so the source position is mirrored too: width 64, frame 16,
			// clipX 16 becomes 32.
			if( flipX )
			{
				clipX = ( image.getWidth() - clipX - frameW );
				flip = DirectGraphics.FLIP_HORIZONTAL;
			}
			else if( flipY )
			{
				clipY = ( image.getHeight() - clipY - frameH );
				flip = DirectGraphics.FLIP_VERTICAL;
			}
			
			if( flip != 0 )
			{
				directGraphics = DirectUtils.getDirectGraphics( g );
				directGraphics.drawImage( image, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP, flip );
			}
			else
				g.drawImage( image, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP );

			// Restores the rectangle passed in, which for the shorter overloads is the clip at
			// call time.
			g.setClip( clip_x, clip_y, clip_width, clip_height );
		}
		else
		{
			int fw = frameWidths[frameIndex];
			int fh = frameHeights[frameIndex];

			// cliped to sprite top-left location
			int sw = ( fw * scale ) >> 8;
			int sh = ( fh * scale ) >> 8;
			// Without clipping, the bounds handed to the game are the full scaled frame rectangle.
			int left = x;
			int top = y;
			int right = x + sw;
			int bottom = y + sh;

			// clipping
			if( clipped )
			{
				// The bounds shrink to their overlap with the clip rectangle, and nothing is drawn
				// when that overlap is empty.
				int right0 = clip_x + clip_width;
				int bottom0 = clip_y + clip_height;

				if( left < clip_x )
					left = clip_x;
				if( top < clip_y )
					top = clip_y;
				if( right > right0 )
					right = right0;
				if( bottom > bottom0 )
					bottom = bottom0;
				if( left >= right || top >= bottom )
					return;
			}
			
			// At natural size the unscaled tile routine is used; otherwise the scaled size sw by
			// sh is passed as well.
			if( scale == 256 )
				game.drawTile( g, pixelData[frameIndex], packed[sharedPalette ? 0 : frameIndex], fw, fh, sharedPalette ? palette : palettes[frameIndex], x, y, flipX, flipY, left, top, right, bottom );
			else
				game.drawScaledTile( g, pixelData[frameIndex], packed[sharedPalette ? 0 : frameIndex], fw, fh, sharedPalette ? palette : palettes[frameIndex], x, y, sw, sh, flipX, flipY, left, top, right, bottom );
		}
	}
	

	/**
	 * Advances the frame whose delay the banked time has reached. With delays 100 and 50, looping,
	 * and a delta of 170: 170 minus 100 leaves 70 on frame 1, minus 50 leaves 20 and wraps to
	 * frame 0, where 20 stays banked.
	 */
	public void update( long delta )
	{
		// the sequences are allocated and one is set
		if( looping != null && sequence != -1 )
		{
			timeAccumulator += delta;
			// a frame with no delay is held
			while( delays[sequence][frameCursor] > 0 && timeAccumulator >= delays[sequence][frameCursor] )
			{
				timeAccumulator -= delays[sequence][frameCursor];
				// At the end a looping sequence wraps to frame 0; otherwise the cursor stays on
				// the last frame and the loop keeps draining banked time by that frame's delay.
				if( ++frameCursor == indices[sequence].length )
				{
					if( looping[sequence] )
						frameCursor %= indices[sequence].length;
					else
						--frameCursor;
				}
			}
			// The chosen frame's values are copied into the fields paintWith reads.
			if( !simple )
				imageIndex = imageIndices[sequence][frameCursor] & 0xFF;
			setFrameIndex( indices[sequence][frameCursor] );

			offsetX = offsetsX[sequence][frameCursor];
			offsetY = offsetsY[sequence][frameCursor];
			flipX = flipsH[sequence][frameCursor];
			flipY = flipsV[sequence][frameCursor];
		}
	}


	/**
	 * Restarts from the first frame of the given sequence with no banked time and applies that
	 * frame at once.
	 */
	public void setSequence( int sequence )
	{
		this.sequence = sequence;
		timeAccumulator = frameCursor = 0;
		update( 0 );
	}


	public int getSequence()
	{
		return sequence;
	}
}
