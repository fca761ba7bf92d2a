/*
 * Pools and sets up game actors: a private pool hands out recycled Actor objects, three static
 * factories fill in the fields each kind of actor needs, and draw paints one from its sprite sheet
 * or a fixed image. Actors return to the pool through release and are reused oldest first. A
 * reused actor is not cleared, so any field a factory does not set keeps the value from its
 * previous use.
 */
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public SpriteSheet sheet;
    
    /**
     * Free actors wait in pool_acq, and pool_cnt counts actors handed out but not yet released;
     * both are static, so every caller shares them.
     */
    private static class Pool {
        private static Vector pool_acq = new Vector();
        private static int pool_cnt = 0;
        
        /**
         * firstElement throws NoSuchElementException on an empty vector, and that is the cue to
         * build a fresh actor with type 0.
         */
        private static Actor acquire() {
            Actor obj;
            
            try {
                obj = (Actor)pool_acq.firstElement();
                pool_acq.removeElementAt(0);
            } catch(NoSuchElementException err) {
                obj = new Actor(0);
            }
            
            ++pool_cnt;
            System.out.println("ActorPool GET: " + pool_cnt);
            return obj;
        }
    }
    
    public void release() {
        --Pool.pool_cnt;
        Pool.pool_acq.addElement(this);
        System.out.println("ActorPool PUT: " + Pool.pool_cnt);
    }
    
    // type is different from state. type is a general identifier of type of actor.
    public int type;
    
    public int state;
    public int m_nSubState;
    public float posX;
    public float posY;
    public int m_nAnimFrame;
    public int m_nFlipMode;
    public int width;
    public int height;
    public int m_nSpawnX;
    public float[] m_pPathData;
    public Vector m_vPatrolPoints;
    public int m_nPatrolIndex;
    public int m_nPatrolTimer;
    public float m_xSpeed;
    public float m_xStartSpeed;
    private static Random m_xRandom = new Random();
    public int m_nHittTimer = 0;
    public int nHealth=100;
    public Vector waypoints;
    
    public Animation[] m_pAnimPack = null;
    
    public boolean active;
    
    public int frame;
    
    public int m_nItemIndex;
    
    private Actor(final int type) {
        this.type = type;
        System.out.println("Creating NEW actor");
    }
    
    /**
     * The actor starts on the first patrol point, whose float[] holds x at index 0 and y at index
     * 1. The animation array is copied, but the Animation objects in it are shared with the
     * caller.
     */
    public static Actor createActor(SpriteSheet spriteSheet, int type, Vector patrolPoints, Vector waypoints, float speed, Animation[] animPack) {
        final Actor actor = Pool.acquire();
        actor.sheet = spriteSheet;
        actor.width = spriteSheet.frameWidth;
        actor.height = spriteSheet.frameHeight;
        actor.type = type;
        actor.m_nPatrolTimer = 0;
        actor.m_nPatrolIndex = 0;
        actor.m_xSpeed = speed;
        actor.m_xStartSpeed = speed;
        actor.m_nFlipMode = 0;
        actor.m_vPatrolPoints = patrolPoints;
        actor.waypoints = waypoints;
        
        // A null list is only logged here; the elementAt call below then throws
        // NullPointerException.
        if(actor.m_vPatrolPoints == null) {
            System.err.println("*********m_vPatrolPoints = " + actor.m_vPatrolPoints);
        }
        
        actor.m_pAnimPack = new Animation[animPack.length];
        for(int i = 0; i < animPack.length; ++i) {
            actor.m_pAnimPack[i] = animPack[i];
        }
        
        final float[] pathPoint = (float[]) actor.m_vPatrolPoints.elementAt(actor.m_nPatrolIndex);
        actor.posX = pathPoint[0];
        actor.posY = pathPoint[1];
        
        actor.state = 1;
        return actor;
    }
    
    /**
     * Starts in state 6 on the first node of pathData and keeps that node array itself as
     * m_pPathData. Speed, patrol data and animations are not set here, so a reused actor keeps its
     * earlier ones.
     */
    public static Actor spawnWithPath(final SpriteSheet sheet, final Vector pathData, final int type, final int spawnX) {
        // acquire
        final Actor obj = Pool.acquire();
        
        obj.sheet = sheet;
        final float[] node = (float[])pathData.elementAt(0);
        
        obj.state = 6;
        obj.m_pPathData = node;
        obj.posX = node[0 ];
        obj.posY = node[1 ];
        
        obj.width = sheet.frameWidth;
        obj.height = sheet.frameHeight;
        obj.type = type;
        obj.m_nSpawnX = spawnX;
        obj.m_nFlipMode = 0;
        obj.m_nFrameTime = 0;
        return obj;
    }
    
    
    /**
     * animFrame is both the stored frame and an index into SpiderGame.instance.blocks. Example:
     * animFrame 3 with block 3 at (64, 200) places the actor at (64, 168). With no block there,
     * the position stays as it was, or zero for a new actor.
     */
    public static Actor spawnAnimated(final SpriteSheet sheet, int type, int animFrame, Animation[] animPack) {
        // acquire
        final Actor obj = Pool.acquire();
        
        obj.sheet = sheet;
        obj.width = sheet.frameWidth;
        obj.height = sheet.frameHeight;
        obj.type = type;
        
        obj.state = 1;
        obj.m_nSubState = 0;
        obj.m_nFlipMode = 0;
        obj.m_nAnimFrame = animFrame;
        
        m_xRandom.nextInt();
        obj.m_xSpeed = 1.0f;
        
        obj.m_pAnimPack = new Animation[animPack.length];
        for(int i = 0; i < animPack.length; ++i) {
            obj.m_pAnimPack[i] = animPack[i];
        }
        
        // start above the block with the same index, if there is one
        if(SpiderGame.instance.blocks[animFrame] != null) {
            obj.posX = SpiderGame.instance.blocks[animFrame].x;
            obj.posY = SpiderGame.instance.blocks[animFrame].y - 32;
        }
        return obj;
    }

    /**
     * The flip mode lives on the sheet rather than on the actor, so it is written before each
     * frame is drawn.
     */
    public final void draw(final Graphics g) {
        if (type != 5) {
            sheet.transform = m_nFlipMode;
            //ef: Lite fulhack för att korrigera GameView.paintActors...
            if(type == 1 && SpiderGame.levelIndex == 12) {
                sheet.drawFrame(g, (int)posX, (int)posY, frame + 6, 0);
            } else {
                sheet.drawFrame(g, (int)posX, (int)posY, frame, 0);
            }
        }
        // type 5 is drawn from a plain image instead of the sprite sheet
        else {
            g.drawImage(Avatar.Globals.images[5], (int)posX, (int)posY, 0);
            // The 32 by 32 cut from goImage at source (0, 64) appears 32 pixels right of and 96
            // pixels below the actor, only while screenState is 1.
            if(GameView.instance.screenState == 1) {
                g.drawRegion(SpiderGame.instance.goImage, 0, 64, 32, 32, 0, (int)posX + 32, (int)posY + 96, 0);
            }
        }
    }
    
    private int m_nFrameTime;
    
    public Actor() {
    }
}
