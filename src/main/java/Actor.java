import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public SpriteSheet m_xSheet;
    
    private static class Pool {
        private static Vector pool_acq = new Vector();
        private static int pool_cnt = 0;
        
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
    
    // m_nType is different from state. m_nType is a general identifier of type of actor.
    public int m_nType;
    
    public int m_nState;
    public int m_nSubState;
    public float m_nX;
    public float m_nY;
    public int m_nAnimFrame;
    public int m_nFlipMode;
    public int m_nWidth;
    public int m_nHeight;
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
    public Vector m_vWaypoints;
    
    public Animation[] m_pAnimPack = null;
    
    public boolean m_bActive;
    
    public int m_nDrawOffsetX;
    
    public int m_nItemIndex;
    
    private Actor(final int type) {
        m_nType = type;
        System.out.println("Creating NEW actor");
    }
    
    public static Actor createActor(SpriteSheet spriteSheet, int type, Vector patrolPoints, Vector waypoints, float speed, Animation[] animPack) {
        final Actor actor = Pool.acquire();
        actor.m_xSheet = spriteSheet;
        actor.m_nWidth = spriteSheet.frameWidth;
        actor.m_nHeight = spriteSheet.frameHeight;
        actor.m_nType = type;
        actor.m_nPatrolTimer = 0;
        actor.m_nPatrolIndex = 0;
        actor.m_xSpeed = speed;
        actor.m_xStartSpeed = speed;
        actor.m_nFlipMode = 0;
        actor.m_vPatrolPoints = patrolPoints;
        actor.m_vWaypoints = waypoints;
        
        if(actor.m_vPatrolPoints == null) {
            System.err.println("*********m_vPatrolPoints = " + actor.m_vPatrolPoints);
        }
        
        actor.m_pAnimPack = new Animation[animPack.length];
        for(int i = 0; i < animPack.length; ++i) {
            actor.m_pAnimPack[i] = animPack[i];
        }
        
        final float[] pathPoint = (float[]) actor.m_vPatrolPoints.elementAt(actor.m_nPatrolIndex);
        actor.m_nX = pathPoint[0];
        actor.m_nY = pathPoint[1];
        
        actor.m_nState = 1;
        return actor;
    }
    
    public static Actor spawnWithPath(final SpriteSheet sheet, final Vector pathData, final int type, final int spawnX) {
        // acquire
        final Actor obj = Pool.acquire();
        
        obj.m_xSheet = sheet;
        final float[] node = (float[])pathData.elementAt(0);
        
        obj.m_nState = 6;
        obj.m_pPathData = node;
        obj.m_nX = node[0 ];
        obj.m_nY = node[1 ];
        
        obj.m_nWidth = sheet.frameWidth;
        obj.m_nHeight = sheet.frameHeight;
        obj.m_nType = type;
        obj.m_nSpawnX = spawnX;
        obj.m_nFlipMode = 0;
        obj.m_nFrameTime = 0;
        return obj;
    }
    
    
    public static Actor spawnAnimated(final SpriteSheet sheet, int type, int animFrame, Animation[] animPack) {
        // acquire
        final Actor obj = Pool.acquire();
        
        obj.m_xSheet = sheet;
        obj.m_nWidth = sheet.frameWidth;
        obj.m_nHeight = sheet.frameHeight;
        obj.m_nType = type;
        
        obj.m_nState = 1;
        obj.m_nSubState = 0;
        obj.m_nFlipMode = 0;
        obj.m_nAnimFrame = animFrame;
        
        m_xRandom.nextInt();
        obj.m_xSpeed = 1.0f;
        
        obj.m_pAnimPack = new Animation[animPack.length];
        for(int i = 0; i < animPack.length; ++i) {
            obj.m_pAnimPack[i] = animPack[i];
        }
        
        // start above the enemy with the same index, if there is one
        if(SpiderGame.instance.enemies[animFrame] != null) {
            obj.m_nX = SpiderGame.instance.enemies[animFrame].x;
            obj.m_nY = SpiderGame.instance.enemies[animFrame].y - 32;
        }
        return obj;
    }

    public final void draw(final Graphics g) {
        if (m_nType != 5) {
            m_xSheet.flipMode = m_nFlipMode;
            //ef: Lite fulhack för att korrigera GameView.paintActors...
            if(m_nType == 1 && SpiderGame.levelIndex == 12) {
                m_xSheet.drawFrame(g, (int)m_nX, (int)m_nY, m_nDrawOffsetX + 6, 0);
            } else {
                m_xSheet.drawFrame(g, (int)m_nX, (int)m_nY, m_nDrawOffsetX, 0);
            }
        }
        // type 5 is drawn from a plain image instead of the sprite sheet
        else {
            g.drawImage(Avatar.Globals.images[5], (int)m_nX, (int)m_nY, 0);
            if(GameView.instance.screenState == 1) {
                g.drawRegion(SpiderGame.instance.goImage, 0, 64, 32, 32, 0, (int)m_nX + 32, (int)m_nY + 96, 0);
            }
        }
    }
    
    private int m_nFrameTime;
    
    public Actor() {
    }
}
