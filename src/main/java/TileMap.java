import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a tiled layer management. <br>
 * A tiled layer is defined by a base image and a virtual grid of cells
 * (columns and rows). <br>
 * From the base image are extracted all tiles (subimages) used for rendering
 * the layer. The tile index is stored for every cell of the grid. Layer cells
 * can have index 0, which means there is no tile (transparent cell). <br>
 */
public class TileMap {
	// ************************************************************************
	// * ATTRIBUTES
	// ************************************************************************

	/* Layer rendering info (just drawing into cliped view) */
	int offsetX, offsetY;

	/* Image information */
	int tileWidth, tileHeight;

	/* Number of columns and rows in the base image */
	int imageColumns, imageRows;

	/* Tile coordinates (x,y) in the base image for every sub-tile */
	int[] tileCoords;

	/* Some flags */
	boolean visible = true;

	/* Layer color information */
	boolean indexedColors = false;
	int[] palette = null; // Tile indexes for negative cell values
	int depth = 3;
	int frameOffset = 0;

	/* Image containing all tiles to be used by this layer */
	public Image tileImage;

	Graphics graphics;
	int clipX, clipY, clipWidth, clipHeight;
	int viewX;
	int viewY;
	int visibleColumns;
	int visibleRows;
	int pixelWidth;
	int pixelHeight;

	/* Tile layer information - base info */
	int tileCount; // number of different tiles in the base image
	/**
	 * Cells are row-major, index row * columns + col.
	 */
	int columns, rows; // tiles layer dimension. Size of layer will be
						// columns x rows
	byte[] cells; // layer content - map
	int mapWidth, mapHeight;

	/* Clip bounds saved while drawing */
	int clipLeft;
	int clipTop;
	int clipRight;
	int clipBottom;

	// ************************************************************************
	// * CONSTRUCTORS
	// ************************************************************************
	/**
	 * Create a new tilemap using an image source as the tiles image.
	 * 
	 * @param numCols
	 *            Number of columns this layer occupies as a whole grid
	 * @param numRows
	 *            Number of rows this layer occupies as a whole grid
	 * @param image
	 *            Pattern image containing all tile patterns for the drawing.
	 *            Tiles should be bigger than 0x0 pixels.
	 * @param tileWidth
	 *            Width of every tile.
	 * @param tileHeight
	 *            Height of every tile.
	 */
	public TileMap(int numCols, int numRows, Image image, int tileWidth, int tileHeight, byte[] theCells, int mapWidth, int mapHeight) {
		// Keep base tile size
		tileImage = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		// Calculate parameters
		imageColumns = image.getWidth() / this.tileWidth;
		imageRows = image.getHeight() / this.tileHeight;
		tileCount = imageColumns * imageRows;

		// Calculate all tile coordinates
		tileCoords = new int[tileCount << 1];
		for (int i = 0; i < tileCount; i++) {
			int ty = i / imageColumns;
			tileCoords[i << 1] = (i - (ty * imageColumns)) * this.tileWidth; // X
			tileCoords[(i << 1) + 1] = (ty) * this.tileHeight; // Y
		}

		// Set layer dimensions and cells
		this.columns = numCols;
		this.rows = numRows;
		// Without cells the layer starts all 0, which is all transparent.
		if (theCells == null) {
			theCells = new byte[numRows * numCols];
		}
		this.cells = theCells;

		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;

		pixelHeight = this.tileHeight * this.rows;
		pixelWidth = this.tileWidth * this.columns;
	}

	// ************************************************************************
	// * METHODS
	// ************************************************************************/
	/**
	 * Set the visibility flag for this layer.
	 * 
	 * @param visible
	 *            <code>boolean</code> <code>true</code> if this layer is shown,
	 *            <code>false</code> otherwise.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Retrieve visibility for this layer. Layers by default are visible when
	 * created, but it can change.
	 * 
	 * @return <code>boolean</code> with the visibility state of this layer.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set a cell of the layer to a tile value.
	 * 
	 * @param col
	 *            <code>int<code> column index of the cell value should be set, first
	 * 				 column start at index 0
	 * @param row
	 *            <code>int<code> row index of the cell value should be set, first row
	 * 				 start at index 0
	 * @param tile
	 *            int New value to be placed in this layer and cell position
	 */
	public void setCell(int col, int row, int tile) {
		// Only the low 8 bits are kept. Without indexedColors they read back unsigned, 0..255.
		cells[row * columns + col] = (byte) tile;
	}

	// ************************************************************************
	// * Get layer data
	// ************************************************************************

	/**
	 * @return <code>int</code> Layer width (in pixels)
	 */
	public int getWidth() {
		return tileWidth * columns;
	}

	/**
	 * @return <code>int</code> Layer height (in pixels)
	 */
	public int getHeight() {
		return tileHeight * rows;
	}

	// ************************************************************************
	// * Layer methods
	// ************************************************************************
	/**
	 * Draw the TileMap into the corresponding Graphics but placed at position
	 * (0, 0). It renders in the same way as the TileMap.paintAt(Graphics g, int x,
	 * int y) call.
	 * 
	 * @param g
	 *            javax.microedition.lcdui.Graphics to render this TileMap into
	 */
	public void paint(Graphics g) {
		paintAt(g, 0, 0);

	}

	/**
	 * Needs clipLeft..clipBottom set by paintAt. It leaves g's clip on the last drawn cell, and
	 * the caller restores it.
	 */
	void paintTiles(Graphics g, int destX, int destY, int firstCol, int firstRow, int colsToDraw, int rowsToDraw) {
		int col, row, tile;
		int xImg, yImg;
		int yTmp, heightTmp, widthTmp;
		int xTmp1, xTmp2;
		int start = firstRow * columns + firstCol;
		int xTmp = destX, yTmp1 = destY;

		// For every cell, draw needed sub-tile
		// Pixel coordinates (x, y) of pixel to be printed
		// Determine corresponding tile and pixel for every layer cell to draw
		for (row = 0; row < rowsToDraw; row++) {
			// Reset X pixel for each row
			xTmp = destX;
			yTmp = destY;

			// Truncate Y position
			if (yTmp < clipTop) {
				yTmp = clipTop;
			} else if (yTmp > clipBottom) {
				yTmp = clipBottom;
			}

			// Saturate also the 'bottom' variable
			yTmp1 = destY + tileHeight;

			// Clip Y bottom
			if (yTmp1 < clipTop) {
				yTmp1 = clipTop;
			} else if (yTmp1 > clipBottom) {
				yTmp1 = clipBottom;
			}

			heightTmp = yTmp1 - yTmp;

			for (col = 0; col < colsToDraw; col++) {

				/* Indexed */
				if (!indexedColors) {
					// Cell value 0 is empty, and other values are tile + 1, e.g. cell 5 draws tile
					// 4.
					tile = (cells[start] & 0xff) - 1;
				} else {
					if (cells[start] < 0) {
						// Negative cells are mapped through palette, e.g. cell -3 uses palette[3]
						// - 1.
						tile = palette[-cells[start]] - 1;
					} else {
						tile = (cells[start] & 0xff) - 1;
					}
				}
				// Draws cell that is not transparent
				if (tile != -1) {
					// Tile position in the base image
					xImg = tileCoords[(tile << 1)];
					yImg = tileCoords[(tile << 1) + 1];

					// -------- Set drawing anchor at right position ----------
					xTmp1 = xTmp;
					// Saturate TMP if negative
					if (xTmp1 < clipLeft) {
						xTmp1 = clipLeft;
					} else if (xTmp1 > clipRight) {
						xTmp1 = clipRight;
					}

					// Saturate also the 'right' variable
					xTmp2 = xTmp + tileWidth;

					// Control clip limits
					if (xTmp2 < clipLeft) {
						xTmp2 = clipLeft;
					} else if (xTmp2 > clipRight) {
						xTmp2 = clipRight;
					}
					widthTmp = xTmp2 - xTmp1;
					// Cliping layer tile
					g.setClip(xTmp1, yTmp, widthTmp, heightTmp);

					// The whole tile image is drawn shifted so the wanted tile lands on the cell.
					// The clip set above cuts it to that cell.
					g.drawImage(tileImage, xTmp - xImg, destY - yImg, Graphics.TOP | Graphics.LEFT);
				} // if

				// Go to next cell
				start++;
				xTmp += tileWidth;
			}
			// Skips the rest of the map row, e.g. 40 columns with 10 drawn adds 30.
			start += (columns - colsToDraw);

			destY += tileHeight;
		}
	}

	/**
	 * Set the origin offset added to the drawing position.
	 * 
	 * @param x
	 *            <code>int</code> x offset
	 * @param y
	 *            <code>int</code> y offset
	 */
	public void setOrigin(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Draw the layer at specified position, shifted by the origin offset, using
	 * specified Graphics object. Only cells inside the current clip region are
	 * rendered.
	 * 
	 * @param g
	 *            javax.microedition.lcdui.Graphics object to paint into
	 * @param dx
	 *            <code>int</code> x position to paint layer into
	 * @param dy
	 *            <code>int</code> y position to paint layer into
	 */
	public void paintAt(Graphics g, int dx, int dy) {

		try {
			int width = this.mapWidth;
			int height = this.mapHeight;
			int col, row;
			int tmp1, heightTmp;

			int tx = dx + offsetX;
			int ty = dy + offsetY;

			// Save initial X offset of first column
			int firstColumn = Math.max(0, -tx / tileWidth);
			// Save initial Y offset of first row
			int firstRow = Math.max(0, -ty / tileHeight);

			col = firstColumn;
			row = firstRow;

			if (tx < 0) {
				tx %= tileWidth;
			}
			if (ty < 0) {
				ty %= tileHeight;
			}

			// Save clip values and visible dimension
			clipLeft = g.getClipX();
			clipTop = g.getClipY();
			clipRight = clipLeft + g.getClipWidth();
			clipBottom = clipTop + g.getClipHeight();

			// Remove offset if we are over it already (on region for drawing only)
			tmp1 = (clipLeft - tx) / tileWidth;
			if (tmp1 > 0) {
				tx += (tmp1 * tileWidth);
				col += tmp1;
			}

			// Repeat for Row. Remove offset if we are over it already (on
			// region for drawing only)
			tmp1 = (clipTop - ty) / tileHeight;
			if (tmp1 > 0) {
				ty += (tmp1 * tileHeight);
				row += tmp1;
			}

			// Number of columns to draw
			tmp1 = Math.min(columns - col, (Math.min(clipRight, this.mapWidth) - tx + tileWidth + 1) / tileWidth);
			// Number of rows to draw
			heightTmp = Math.min(rows - row, (Math.min(clipBottom, this.mapHeight) - ty + tileHeight + 1) / tileHeight);
			// Draw layer cells

			paintTiles(g, tx, ty, col, row, tmp1, heightTmp);

			// -----------------------------------------------------
			// Reset original clip region modified by the view window
			// -----------------------------------------------------
			g.setClip(clipLeft, clipTop, (clipRight - clipLeft), (clipBottom - clipTop));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getViewHeight() {
		return getHeight();
	}

	public int getViewWidth() {
		return getWidth();
	}

}
