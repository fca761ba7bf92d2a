import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class defines a layer of tiles on the background.
 */
public final class TileLayer  {

	/**
	 * The array of indices to draw with.
	 */
	private int [][] tiles;
	private int [] extraTiles = new int[0];

	private int tileWidth, tileHeight;

	private int tileShiftX, tileShiftY;

	/**
	 * Used to map tile objects to tile indices on the tile image.
	 */
	private int [][] tileCoords;

	/**
	 * The top left corner coordinates of the TileLayer instance.
	 */
	private int scrollX, scrollY;

	/**
	 * The boolean true indicates that a full redraw of the buffer is required.
	 */
	public boolean needsRedraw = true;

	/**
	 * The boolean true indicates that the tile-layer is double buffered.
	 */
	private boolean buffered = false;

	/**
	 * The image that holds the tiles.
	 */
	private Image tileImage;

        private Image backBuffer, savedBuffer;
	
	private int mapColumns, mapRows;

	/**
	 * Constructs a TileLayer instance with the configuration given in
	 * the constructor parameters.
	 * @param columns The width of the tile-matrix in tiles.
	 * @param rows The height of the tile-matrix in tiles.
	 * @param image The image that holds the tiles.
	 * @param tileWidth The width of each tile.
	 * @param tileHeight The height of each tile.
	 * @param doubleBuffered The boolean true indicates that the instance
	 * should be double buffered.
	 */
	public TileLayer(final int columns, final int rows,
						final Image image, final int tileWidth, final int tileHeight,
						final boolean doubleBuffered) {
		// initialize other fields to their starting values:
		setTileImage(image, tileWidth, tileHeight);
		tiles = new int[rows][columns];

		mapColumns = columns;
		mapRows = rows;

		if(doubleBuffered) {
			backBuffer = Image.createImage(GameView.screenWidth, GameView.screenHeight);
			savedBuffer = Image.createImage(GameView.screenWidth, GameView.screenHeight);
			buffered = doubleBuffered;
                }
	}

	public final int addExtraTile(final int getnr) {
		final int[] olda = extraTiles;
		extraTiles = new int[extraTiles.length + 1];
		for (int i = 0; i < olda.length; i++) {
			extraTiles[i] = olda[i];
		}
		extraTiles[extraTiles.length - 1] = getnr;
		return -extraTiles.length;
	}

	/**
	 * Returns the number of columns in the tile matrix.
	 * @return The number of columns in the tile matrix.
	 */
	public final int getColumnCount() {
		return tiles[0].length;
	}

	/**
	 * Returns the number of rows in the tile matrix.
	 * @return The number of rows in the tile matrix.
	 */
	public final int getRowCount() {
		return tiles.length;
	}

	private int prevScrollX;
	private int prevScrollY;

	public final void setScroll(final int x, final int y) {
                        prevScrollX = scrollX;
			prevScrollY = scrollY;
                        
			scrollX = x;
			scrollY = y;

	}

	/**
	 * Draws this TileLayer instance to the given graphics context.
	 * @param g The graphics context to draw to.
	 */
	public final void paint(final Graphics g) {
		if(buffered) {
			paintBuffered(g);
		}
		else {
			paintRegion(g, 0, 0, GameView.screenWidth, GameView.screenHeight);
		}
	}

	/**
	 * Draws the buffered image and repaints the region of the buffered
	 * image that has been uncovered as a result of change in scroll of the tile layer.
	 * @param g The graphics context to draw to.
	 */
	private void paintBuffered(final Graphics g) {
		int dx = scrollX;
		int dy = scrollY;
		int w = GameView.screenWidth;
		int h = GameView.screenHeight;
		
		int rpcx = 0;
		int rpcy = 0;
		
               if(scrollX > prevScrollX) {
			// Cover column(s) on the right
			rpcx = Math.abs(prevScrollX) - Math.abs(scrollX);
			dx = 0;
		} else if(scrollX < prevScrollX){
			// Cover column(s) on the left
			rpcx = Math.abs(scrollX) - Math.abs(prevScrollX);
			dx = w - rpcx - 1;
		}

		int scrollDiff = Math.abs(prevScrollX) - Math.abs(scrollX);
               
		if(scrollY > prevScrollY) {
			// Cover row(s) on the top
			rpcy = Math.abs(prevScrollY) - Math.abs(scrollY);
			dy = 0;
		} else if(scrollY < prevScrollY){
			// Cover row(s) on the bottom
			rpcy = Math.abs(scrollY) - Math.abs(prevScrollY);
			dy = h - rpcy;
		}
		
		int sDiff = Math.abs(prevScrollY) - Math.abs(scrollY);
                

		//If the parts to be repainted is less that the entire screen:
		if((rpcx <= w && rpcy <= h) && !needsRedraw) {

			backBuffer.getGraphics().drawImage(savedBuffer, scrollDiff, sDiff, 0);

			// Repaint column(s) on the  right/left
			backBuffer.getGraphics().setClip(dx, 0, rpcx, h);

			if(rpcx != 0) {
				paintRegion(backBuffer.getGraphics(), dx, 0,  rpcx, h );
			}

			// Repaint row(s) on the top/bottom
			backBuffer.getGraphics().setClip(0, dy, w, rpcy);
			if(rpcy != 0) {
				paintRegion(backBuffer.getGraphics(), 0, dy, w, rpcy);
			}
		}
		else {
			// Repaint all
			paintRegion(backBuffer.getGraphics(), 0, 0, w, h);
			needsRedraw = false;
		}

		g.drawImage(backBuffer,  0, 0, 0);
		// keep a copy of this frame for the next scroll
		savedBuffer.getGraphics().drawImage(backBuffer, 0, 0, 0);
		// the copy now shows this scroll, so a paint with no new scroll moves nothing
		prevScrollX = scrollX;
		prevScrollY = scrollY;

	}

	/**
	 * Draws the tiles that cover the given region of the screen.
	 * @param g The graphics context to draw to.
	 * @param dx The x-coordinate.
	 * @param dy The y-coordinate.
	 * @param dw The width of the region.
	 * @param dh The height of the region.
	 */
	private void paintRegion(final Graphics g, final int dx, int dy, final int dw, int dh) {
		int tDx = dx - scrollX;
		if(tDx < 0) {
			tDx = 0;
		}

		int tDy = dy - scrollY;
		if(tDy < 0) {
			tDy = 0;
		}

		int dXAx = (tDx + dw) >> tileShiftX;
		final int dYAx = (tDy + dh) >> tileShiftY;

		if(dXAx > (mapColumns - 1)) {
			dXAx = mapColumns - 1;
		}

		if((dYAx + 1) > (mapRows - 1)) {
			dh = mapRows - 1;
		}
		else {
			dh = (dYAx + 1);
		}



		int startColumn, startRow;

		// first visible column and row
		startColumn = tDx >> tileShiftX;

		startRow =  tDy >> tileShiftY;

		// pixel position of the first visible row
		int toTopTile = scrollY + (startRow << tileShiftY);

		for(int j = startRow; j <= dh; ++j) {
			// pixel position of the first visible column
			int toLeftMostTile = scrollX + (startColumn << tileShiftX);
			
			for(int i = startColumn; i <= dXAx; ++i) {
				// The tile indexTile used for drawing
				int val = tiles[j][i];
				int indexTile;
				if(val > 0) {
					indexTile = val - 1;
				}
				else if(val >= 0) {
					// empty tile
					toLeftMostTile += this.tileWidth;
					continue;
				} else {
					indexTile = extraTiles[ -(val+1) ] - 1;
				}
				final int dX = tileCoords[indexTile][0];
				final int dY = tileCoords[indexTile][1];

                                g.drawRegion(tileImage, dX , dY, this.tileWidth,
							this.tileHeight, 0, toLeftMostTile , toTopTile, 0);
				toLeftMostTile += this.tileWidth;
			}
			toTopTile += this.tileHeight;
		}
	}
	
	public final void setExtraTile(final int getnr,final int id) {
		extraTiles[Math.abs(getnr) - 1] = id;
	}

	/**
	 * Sets the image of tiles used with the tileLayer and maps tile indices
	 * to positions on the image in a simple linear fashion. If the tiles are not
	 * an integer fraction of the image size this method will not work properly.
	 * @param image an image source for the tiles to be used
	 * @param width The width of the tile.
	 * @param height The height of the tile.
	 */
	private void setTileImage(final Image image, final int width, final int height) {
		tileImage = image;
		tileWidth = width;
		tileHeight = height;
		
		tileShiftX = log2Shift( this.tileWidth );
		tileShiftY = log2Shift( this.tileHeight );
		
		int tileRow, tileCol;
		tileCol = (tileImage.getWidth() / tileWidth);
		tileRow = (tileImage.getHeight() / tileHeight);

		tileCoords = new int[tileRow * tileCol][2];

		for(int i = 0; i < (tileRow * tileCol); i++) {
			tileCoords[i][0] = ((i % tileCol) * tileWidth);
			tileCoords[i][1] = ((i / tileCol) * tileHeight);
		}

		needsRedraw = true;
	}
	
	private static int log2Shift(final int power) {
		for(int i = 0; i <= 8; i++) {
			if(power < (1 << i)) {
				return 0;
			}
			else {
				if((power & (1 << i)) == power) {
					return i;
				}
			}
		}
		return 0;
	}

	public final void setMap(final int width,final int height,final int[][] idxarr) {
		mapColumns = width;
		mapRows = height;
		tiles = idxarr;
	}


}
