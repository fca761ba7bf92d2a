/*
 * Loads rectangular tile blocks from a binary resource, recycles Block objects through a small
 * pool, and answers geometry questions about them. loadBlocks parses every block type's cell grid
 * and then builds each placed block through create, which takes an instance from the pool. The
 * previous SpiderGame.instance.blocks array is swapped out only once the new one is complete.
 * Level.setViewport sets each block's active flag through overlaps. draw renders active blocks
 * using Level.tileOffsets, and findNearestSide picks the edge of a block that a rectangle's center
 * is closest to.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Block {
    /**
     * Cell grids per block type, indexed [type][column][row]. Each block's cells field refers to
     * one of these grids directly, so blocks of the same type share it.
     */
    public static int[][][] blockTypes = null;
    public static int[][] flatBlockTypes = null;
    
    public int x;
    public int y;
    public int columns;
    public int rows;
    /**
     * Side of one cell in pixels; create always sets 16, the same tile size Level.loadLevel uses
     * for tileOffsets.
     */
    public int cellSize;
    public int pixelWidth;
    public int pixelHeight;
    
    public int[][] cells;
    
    
    private static Vector pool = new Vector();
    /**
     * Counts blocks handed out by acquire and not yet returned by release, not blocks waiting in
     * the pool.
     */
    private static int poolSize = 0;
    /**
     * Reuses the oldest pooled block, or builds a new one when firstElement throws on an empty
     * pool. A reused block keeps its old field values until the caller overwrites them.
     */
    private static Block acquire()
    {
    	Block b = null;
    	try
    	{
    	 b = (Block)pool.firstElement();
    	pool.removeElementAt(0);
    	}
    	catch(NoSuchElementException e)
    	{
    		b = new Block();
    	}
    	poolSize++;
    	System.out.println("BlockPool GET: "+poolSize);
    	return b;
    }
    private void release()
    {
    	poolSize--;
    	pool.addElement(this);
    	System.out.println("BlockPool PUT: "+poolSize);
    }
    
    private Block() {
    	System.out.println("Creating NEW block");
    }

    /**
     * columns comes from the grid's first dimension, which is the width read from the file, and
     * rows from its second. A type read with h = 2 and w = 3 therefore gives 3 columns, 2 rows and
     * a 48 by 32 pixel block. active is left as it was; Level.setViewport sets it.
     */
    private static Block create(final int blockType, final int posX, final int posY) {
        final Block block = acquire();
        block.x = posX;
        block.y = posY;
        block.cellSize = 16;
        System.err.println("type = "+blockType);
        block.columns = Block.blockTypes[blockType].length;
        block.rows = Block.blockTypes[blockType][0].length;
        block.pixelWidth = block.columns * block.cellSize;
        block.pixelHeight = block.rows * block.cellSize;
        block.cells = Block.blockTypes[blockType];
        return block;
    }
    
    
    
    
    
    /**
     * Reads, in order: a byte with the number of types; for each type a height byte, a width byte
     * and width times height cell bytes, row by row; then a byte with the number of blocks; and
     * for each block a type byte and two shorts giving its pixel position. A null resource skips
     * all work.
     */
    public static void loadBlocks(final String blockFile) {
        final Block[] oldBlocks = SpiderGame.instance.blocks;
        final InputStream resource = GameView.instance.getClass().getResourceAsStream(blockFile);
        System.out.println("***********BlockStart******************");
        if (resource != null) {
            try {
                final DataInputStream dStream = new DataInputStream(resource);
                final byte nrBlockTypes = dStream.readByte();
                System.err.println("nrBlockTypes = "+nrBlockTypes);
                // The type tables are replaced here, before any block is read, so a later failure
                // leaves new tables beside the old blocks array.
                Block.blockTypes = new int[nrBlockTypes][0][0];
                Block.flatBlockTypes = new int[nrBlockTypes][0];
                for (int i = 0; i < nrBlockTypes; i++) {
                    final byte h = dStream.readByte();
                    final byte w = dStream.readByte();
                    System.err.println("h, w = "+ h +", "+ w);
                    // Allocated as [w][h] so the first index is the column. With w = 2 and h = 2,
                    // cells are read in the order (0,0), (1,0), (0,1), (1,1) and land at flat
                    // indices 0, 1, 2, 3.
                    Block.blockTypes[i] = new int[w][h];
                    Block.flatBlockTypes[i] = new int[w * h];
                    int x = 0;
                    int y = 0;
                    try {
                        while (true) {
                            Block.blockTypes[i][x][y] = dStream.readByte();
                            Block.flatBlockTypes[i][x % w + y * w] = 
                                    Block.blockTypes[i][x][y];
                            x++;
                            if (x >= w) {
                                x = 0;
                                y++;
                                if (y >= h) {
                                    break;
                                }
                            }
                        }
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        // A cell write outside the grid, as with a zero width or height, ends this
                        // type's loop, and reading carries on with the next type.
                        e.printStackTrace();
                    }
                }
                final byte nrBlocks = dStream.readByte();
                System.err.println("nrBlocks = "+nrBlocks);
                final Block[] newBlocks = new Block[nrBlocks];
                for (int i = 0; i < nrBlocks; i++) {
                    final byte typ = dStream.readByte();
                    final short x2 = dStream.readShort();
                    final short y2 = dStream.readShort();
                    System.err.println("typ, x, y = "+ typ +", "+ x2 +", "+ y2);
                    newBlocks[i] = Block.create(typ, x2, y2);
                }
                // The old blocks are replaced, and go back to the pool, only after every block is
                // read. On any failure the earlier array stays in place and out of the pool.
                if (oldBlocks != null) {
                    for (int i = 0; i < oldBlocks.length; i++) {
                    	oldBlocks[i].release();
                    }
                }
                SpiderGame.instance.blocks = newBlocks;
            } catch (final Exception e2) {
                e2.printStackTrace();
            } finally {
                try {
                    resource.close();
                } catch (final Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Rewritten by Level.setViewport on each view change; a recycled block keeps its earlier value
     * until then.
     */
    public boolean active = false;

    /**
     * Strict intersection: rectangles that only share an edge do not overlap. For a 32-pixel-wide
     * block at x = 0, a rectangle starting at x = 32 fails the last x test.
     */
    public boolean overlaps(final int x, final int y, final int width, final int height) {
        if (x + width > this.x && y + height > this.y && x 
        		< this.x + this.pixelWidth && y < this.y + this.pixelHeight) {
            return true;
        }
        return false;
    }
    
    public float[] cornerDistances = new float[4];
    public int centerX;
    public int centerY;
    public int leftDistSq;
    public int topDistSq;
    public int rightDistSq;
    public int bottomDistSq;
    /**
     * Returns 1 for the top side, 2 bottom, 3 left and 4 right. It finds the corner nearest the
     * rectangle's center by squared distance, with ties going to the lower index. It then compares
     * the point one cell along that corner's horizontal edge with the point one cell along its
     * vertical edge, and picks the horizontal side only when that point is strictly closer.
     */
    public int findNearestSide(final int x, final int y, final int width, 
            final int height) {
        this.centerX = x + (width >> 1);
        this.centerY = y + (height >> 1);
        this.leftDistSq = (this.x - this.centerX) * (this.x - this.centerX);
        this.topDistSq = (this.y - this.centerY) * (this.y - this.centerY);
        this.rightDistSq = (this.x + this.pixelWidth - this.centerX) * 
                (this.x + this.pixelWidth - this.centerX);
        this.bottomDistSq = (this.y + this.pixelHeight - this.centerY) * 
                (this.y + this.pixelHeight - this.centerY);
        this.cornerDistances[0] = (this.leftDistSq + this.topDistSq);
        this.cornerDistances[1] = (this.rightDistSq + this.topDistSq);
        this.cornerDistances[2] = (this.leftDistSq + this.bottomDistSq);
        this.cornerDistances[3] = (this.rightDistSq + this.bottomDistSq);
        
        int c = 0;
        for (int i = 1; i < 4; i++) {
            if (this.cornerDistances[i] < this.cornerDistances[c]) {
                c = i;
            }
        }
        float distGoing = 0;
        switch (c) {
            // Example: block at (0, 0), 48 by 32, center (-6, -2). Corner 0 wins with 36 + 4 = 40.
            // distGoing is 22 squared + 4 = 488 and distDown is 36 + 18 squared = 360, so 3 (left)
            // is returned.
            case 0: {
                distGoing = (this.x + this.cellSize - this.centerX) * 
                        (this.x + this.cellSize - this.centerX) + 
                        this.topDistSq;
                final float distDown = this.leftDistSq + (this.y +
                		this.cellSize - this.centerY) * (this.y +
                				this.cellSize - this.centerY);
                if (distGoing < distDown) {
                    return 1;
                }
                return 3;
            }
            case 1: {
                distGoing = (this.x + this.pixelWidth - this.cellSize - 
                        this.centerX) * (this.x + this.pixelWidth - 
                        this.cellSize - this.centerX) +
                                this.topDistSq;
                final float distDown = this.rightDistSq + (
                		this.y + this.cellSize -
                		this.centerY) * (this.y + 
                				this.cellSize -
                				this.centerY);
                if (distGoing < distDown) {
                    return 1;
                }
                return 4;
            }
            case 2: {
                distGoing = (this.x + this.cellSize - this.centerX) * 
                        (this.x + this.cellSize - this.centerX) +
                                this.bottomDistSq;
                final float distDown = this.leftDistSq + 
                        (this.y + this.pixelHeight - this.cellSize -
                        		this.centerY) * (this.y +
                        				this.pixelHeight -
                        				this.cellSize -
                        				this.centerY);
                if (distGoing < distDown) {
                    return 2;
                }
                return 3;
            }
            case 3: {
                distGoing = (this.x + this.pixelWidth - this.cellSize -
                		this.centerX) * (this.x + this.pixelWidth -
                		this.cellSize - this.centerX) +
                		this.bottomDistSq;
                final float distDown = this.rightDistSq + (this.y +
                		this.pixelHeight - this.cellSize -
                		this.centerY) * (this.y + this.pixelHeight -
                				this.cellSize - this.centerY);
                if (distGoing < distDown) {
                    return 2;
                }
                return 4;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Each cell is a 16-pixel region of Level.blockImage chosen through Level.tileOffsets, so
     * loadLevel must have built tileOffsets and every cell value must index into it. Cells are
     * placed left to right from (x, y), one row after another.
     */
    public void draw(Graphics g) {
    	if(!active)return;
        int i = 0;
        int j = 0;
        int actualY = this.y;
        g.setColor(200,200,200);
        if (Level.instance.blockImage != null) {
            for (j = 0; j < this.rows; j++) {
            	int actualX = this.x;
                for (i = 0; i < this.columns; i++) {
                	int indx = cells[i][j];
                    g.drawRegion(Level.instance.blockImage, 
                    		Level.tileOffsets[indx][0], 
                    		Level.tileOffsets[indx][1], 
                    		this.cellSize, 
                    		this.cellSize, 
                    		0, 
                    		actualX, 
                    		actualY, 
                    		0);
                    actualX += this.cellSize;
                }
                actualY += this.cellSize;
            }
        }        
    }
    
}
