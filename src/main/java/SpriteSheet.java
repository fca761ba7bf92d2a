/*
 * Cuts an image into equal frames laid out row by row and draws one of them at a stored position.
 * The constructor computes each frame's source offset once. draw maps currentFrame through
 * frameOrder and hands it to drawFrame, which catches a bad frame index and only logs it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    
    private Image image;
    
    public int frameWidth;
    public int frameHeight;
    
    private int shiftX;
    private int shiftY;
    
    private int columns;
    private int rows;
    private int[] frameOrder;
    private int[][] frameOffsets;
    
    public int currentFrame;

    private int posX;
    private int posY;

    private int getPosX() { return posX >> this.shift; }
    private int getPosY() { return posY >> this.shift;  }
    
    /**
     * Positions are stored shifted left by shift and shifted back on read; with shift 0 they are
     * kept as given.
     */
    public void setPosition(int x, int y)
    {
    	posX = x << shift;
    	posY = y << shift;
    }

    private int frameCount;
    
    public int transform;
    
	// Fixed-point shift applied to the stored position; 0 means none
	private int shift = 0;
	 
    public SpriteSheet (Image image, int frameWidth, int frameHeight) {
        this.init(image, frameWidth, frameHeight);
    }
    
    private void init(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.shiftX = shiftFor(frameWidth);
        this.shiftY = shiftFor(frameHeight);
        // Integer division drops partial frames at the right and bottom: a 64 by 32 image with 16
        // by 16 frames gives 4 columns, 2 rows and 8 frames, with frame 5 at (16, 16).
        this.columns = this.image.getWidth() / this.frameWidth;
        this.rows = this.image.getHeight() / this.frameHeight;
        this.frameCount = (this.columns * this.rows);        
        this.frameOffsets = new int[this.frameCount][2];    
        for (int i = 0; i < this.frameCount; i++) {
            this.frameOffsets[i][0] = (i % this.columns) * this.frameWidth;
            this.frameOffsets[i][1] = (i / this.columns) * this.frameHeight;
        }
        this.frameOrder = new int[this.frameCount];
        for (int i = 0; i < this.frameCount; i++) {
            this.frameOrder[i] = i;
        }
        // A currentFrame beyond the last frame is clamped to it.
        if (this.frameCount <= this.currentFrame) {
            this.currentFrame = this.frameCount - 1;
        }
    }

    public void draw (Graphics graphics) {
        drawFrame(graphics, this.getPosX(), this.getPosY(), this.frameOrder[this.currentFrame], 0);
    }
    
    public void drawFrame (Graphics graphics, int posX, int posY, int frameNumber, int anchor) {
        try {
            graphics.drawRegion(
                this.image, 
                this.frameOffsets[frameNumber][0], 
                this.frameOffsets[frameNumber][1], 
                this.frameWidth, 
                this.frameHeight, 
                this.transform, 
                posX, 
                posY, 
                anchor
            );
        } catch (Exception arrayException) {
            arrayException.printStackTrace();
            System.err.println("frame = " + frameNumber);
        }
    }
    
    /**
     * Returns the base-2 logarithm for a power of two from 1 to 256, otherwise 0: 16 gives 4,
     * while 24 gives 0 once 32 exceeds it.
     */
    private static int shiftFor(int difference) {
        for (int i = 0; i <= 8; i++) {
            int power2 = 1 << i;
            if (difference < power2) {
                return 0;
            }
            if ((difference & power2) == difference) {
                return i;
            }
        }
        return 0;
    }
    
}
