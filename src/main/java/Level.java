/*
 * Holds the current level: two scrolling tile layers, the block art and the tile offsets that
 * blocks draw from. loadLevel depends on the constructor having loaded blockImage, since it reads
 * that image's size. It loads blocks, builds tileOffsets and fills both layers from map resources.
 * setViewport then scrolls the layers and marks which blocks are on screen. updateAnimation flips
 * an animated background tile, and render paints both layers before shifting the Graphics origin
 * by the view.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    
    public static Level instance;
    
    public static float unitScale = 100f;

    public TileLayer backgroundLayer;
    public TileLayer foregroundLayer;

    public Image foregroundImage;
    public Image backgroundImage;
    public Image blockImage;

    public int viewX;
    public int viewY;

    public int levelWidth;
    public int levelHeight;
    
    /**
     * Pixel positions {x, y} of foreground tiles with value 53, appended by loadLayer on each
     * load.
     */
    public Vector spawnPoints = new Vector();
    
    public static int baseX;
    public static int baseY;
    public static int screenWidth;
    public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    public static int rightEdge;
    public static int[][]tileOffsets;
    
    public Level () {
        Level.instance = this;

        Level.baseX = 0;
        Level.baseY = 0;
        Level.screenWidth = GameView.screenWidth;
        Level.screenHeight = GameView.screenHeight;
        
        if(this.foregroundImage == null)
        this.foregroundImage = GameView.loadImage("/Levels/foreground.png");
        if(this.backgroundImage == null)
        this.backgroundImage = GameView.loadImage("/Levels/background.png");
        if(this.blockImage == null)
        this.blockImage = GameView.loadImage("/Levels/block.png");
    }

    public void loadLevel(String fileBack, String fileFore, String blockFile) {
    	Block.loadBlocks(blockFile);
    	// The block image is cut into 16-pixel tiles numbered row by row: a 64 by 32 image gives 4
    	// columns and 8 tiles, with tile 5 at (16, 16).
    	int bx = blockImage.getWidth() >> 4;
    	int bh = blockImage.getHeight() >> 4;
    	Level.tileOffsets = new int[bx*bh][2];
    	for(int i = 0; i < bx * bh; i++) {
            Level.tileOffsets[i][0] = (i%bx)*16;
            Level.tileOffsets[i][1] = (i/bx)*16;    		    		
    	}
        // Layers are built on the first load only; later loads reuse them and only replace their
        // maps.
        if (this.foregroundLayer == null) 
        {
            this.foregroundLayer = new TileLayer(0, 0, this.foregroundImage,  32, 32, false);
            System.err.println("m_ImageBackground = "+foregroundImage);
        }
        if (this.backgroundLayer == null) 
        {
            this.backgroundLayer = new TileLayer(0, 0, this.backgroundImage, 32, 32, false);
            System.err.println("m_ImageForeground = "+backgroundImage);
            // updateAnimation sets extra tile -1 every frame, and -1 is the value loadLayer writes
            // into background cells that held 7.
            this.backgroundLayer.addExtraTile(15);
       }
        loadLayer(fileFore, this.foregroundLayer, true);
        loadLayer(fileBack, this.backgroundLayer, false);
        
        // The level size in pixels comes from the foreground map only, so 20 columns give 640.
        this.levelHeight = this.foregroundLayer.getRowCount() * 32;
        this.levelWidth = this.foregroundLayer.getColumnCount() * 32;
        SpiderGame.instance.levelWidth = this.levelWidth;
        SpiderGame.instance.levelHeight = this.levelHeight;
    }

    public void setViewport(int x, int y) {
        this.viewX = x;
        this.viewY = y;

        // The background scrolls by half the offset of the foreground.
        if (this.backgroundLayer != null) {
            // Example: a view at x = 100 scrolls the background by -50 and the foreground by -100.
            this.backgroundLayer.setScroll(
            		-(x>>1), 
            		-(y>>1)
            );
        }
        if (this.foregroundLayer != null) {
            this.foregroundLayer.setScroll(
            		-x, 
            		-y
            );
        }
        // Left, top and right edges of the view in level pixels, offset by baseX and baseY, which
        // the constructor sets to 0.
        Level.scrollX = Level.baseX + this.viewX;
        Level.scrollY = Level.baseY + this.viewY;
        Level.rightEdge = Level.scrollX + Level.screenWidth;
        int i = 0;
        try
        {
        for (; ;)
        {
        	// A block is active only while it overlaps the screen-sized rectangle at (x, y), and
        	// Block.draw skips inactive blocks. Any exception, including one from a null blocks
        	// array, also ends the loop.
        	SpiderGame.instance.blocks[i].active = 
        	SpiderGame.instance.blocks[i].overlaps
                (x, y, GameView.screenWidth, GameView.screenHeight);
        i++;
        }
        }
        catch (Exception e)
        {
        	// the loop ends when the index runs past the block array
        }
    }

    public int m_nAnimFrame = 7;
    public float m_fAnimTime = 0;
    /**
     * Each time more than 0.3 seconds have built up, the frame flips between 7 and 8. The current
     * frame is passed to the layer on every call, whether or not it changed.
     */
    public void updateAnimation(float dt) {
    	if(backgroundLayer != null)
    	{
    		m_fAnimTime += dt;
    		if(m_fAnimTime > .3f)
    		{
    			m_fAnimTime = 0;
    			if(m_nAnimFrame < 8)
    			{
    				m_nAnimFrame++;
    			}
    			else
    			{
    				m_nAnimFrame = 7;
    			}
    		}
    		backgroundLayer.setExtraTile(-1, m_nAnimFrame);
    	}
    }
    
    public void render(Graphics g) {
        g.setColor(0, 0, 255);
        g.fillRect(0, 0,
        		GameView.screenWidth ,
        		GameView.screenHeight);
        
        if (this.backgroundLayer != null) {
            this.backgroundLayer.paint(g);
        }
        if (this.foregroundLayer != null) {
            this.foregroundLayer.paint(g);
        }
        // Graphics.translate adds to the current origin, so anything drawn on g after this is
        // shifted by the view and can use level coordinates.
        g.translate(-viewX, -viewY);
    }

    /**
     * Reads a map resource: a height byte, a width byte, then width times height unsigned tile
     * bytes, row by row, each stored plus 1. The layer gets the map only after every cell is read;
     * the outer while loop runs once.
     */
    private void loadLayer(final String filename, TileLayer layer, boolean foreground) {
        byte h,w;
        System.err.println("file = "+filename);
        final InputStream resource = this.getClass().getResourceAsStream(filename);
        try {
            final DataInputStream dStream = new DataInputStream(resource);
            h = dStream.readByte();
            w = dStream.readByte();
            System.err.println("w, h = "+ w +", "+ h);
            final int[][] tileIndex = new int[h][w];
            int x = 0;
            int y = 0;
            while (true) {
                try {
                    while (true) {
                        tileIndex[y][x] = dStream.readUnsignedByte();
                        tileIndex[y][x] += 1;
                        if(foreground)
                        {
                        	// File byte 52 becomes 53 here and marks a spawn point at the tile's
                        	// top-left pixel; column 3, row 2 gives {96, 64}.
                        	if(tileIndex[y][x] == 53)
                        	{
                        		int v[] = {x*32, y*32};
                        		spawnPoints.addElement(v);
                        	}
                        }
                        else
                        {
                        	// File byte 6 becomes 7 and is replaced by -1, the animated tile index
                        	// used by updateAnimation.
                        	if(tileIndex[y][x] == 7)
                        	{
                        		tileIndex[y][x] = -1;
                        	}
                        }
                        if (++x >= w) {
                            if (++y >= h) {
                                break;
                            }
                            x = 0;
                        }
                    }
                } catch (final Exception e) {
                    // A read error, such as the end of the file, leaves the layer unchanged.
                    e.printStackTrace();
                    return;
                }
                layer.setMap(w, h, tileIndex);
                return;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
}
