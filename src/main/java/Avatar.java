import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The layer of a level's objects: flies (type 3), the frog (1), carriers (4) and the stone (5).
 * Images and sprite sheets are indexed by actor type.
 */
public final class Avatar {
    public static Avatar instance;
    /** Flies not yet caught. */
    public static int flyCount = 0;
    /** 0 once no fly is left, so the spider may leave the level on the right. */
    public static int state = 0;

    public Actor[] actors = new Actor[0];
    public Image[] spriteImages = new Image[6];
    public SpriteSheet[] spriteSheets = new SpriteSheet[6];

    /** Image path and cell size of each type, the same cells as SceneDirector.frameSizes. */
    private static final String[] imagePaths = {null, "/hires/frog.png", null, "/hires/fly.png", "/hires/carrier.png", "/hires/stone.png"};
    private static final int[] cellSizes = {0, 64, 0, 16, 32, 96};
    private static final Animation[][] animations = {
        null,
        {new Animation(new int[]{0, 1}, 0.5F)},
        null,
        {new Animation(new int[]{0, 1}, 0.1F)},
        {new Animation(new int[]{0, 1}, 0.3F)},
        {new Animation(new int[]{0}, 1.0F)}
    };
    private float animTime = 0.0F;

    public Avatar() {
        instance = this;
        for (int type = 0; type < imagePaths.length; type++) {
            if (imagePaths[type] != null) {
                this.spriteImages[type] = GameView.loadImage(imagePaths[type]);
                if (this.spriteImages[type] != null) {
                    this.spriteSheets[type] = new SpriteSheet(this.spriteImages[type], cellSizes[type], cellSizes[type]);
                }
            }
        }
        Globals.images = this.spriteImages;
        Globals.actors = this.actors;
    }

    /**
     * Reads a level's objects file: byte n, then n records of byte type, short speed, byte p and p
     * points (short x, short y) to patrol, byte w and w waypoints (short x, short y).
     */
    public void loadObjects(String path) {
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].release();
        }
        this.actors = new Actor[0];
        try {
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(resource);
            Actor[] loaded = new Actor[data.readByte()];
            for (int i = 0; i < loaded.length; i++) {
                int type = data.readByte();
                float speed = data.readShort();
                Vector patrolPoints = readPoints(data);
                Vector waypoints = readPoints(data);
                loaded[i] = Actor.createActor(this.spriteSheets[type], type, patrolPoints, waypoints, speed, animations[type]);
                loaded[i].active = false;
                if (type == 3) {
                    flyCount++;
                }
            }
            data.close();
            this.actors = loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = flyCount > 0 ? 1 : 0;
        Globals.actors = this.actors;
        Globals.hudValue = flyCount > 0 ? this.spriteSheets[3] : null;
    }

    private static Vector readPoints(DataInputStream data) throws java.io.IOException {
        int count = data.readByte();
        Vector points = new Vector();
        for (int i = 0; i < count; i++) {
            short x = data.readShort();
            short y = data.readShort();
            points.addElement(new float[]{x, y});
        }
        return points;
    }

    public void update(float dt) {
        this.animTime += dt;
        for (int i = 0; i < this.actors.length; i++) {
            Actor actor = this.actors[i];
            actor.frame = actor.m_pAnimPack[0].frameAt(this.animTime);
            switch (actor.type) {
            case 3:
                if (actor.state == 1) {
                    // Round and round its patrol points.
                    if (moveTowards(actor, actor.m_vPatrolPoints, (actor.m_nPatrolIndex + 1) % actor.m_vPatrolPoints.size(), dt)) {
                        actor.m_nPatrolIndex = (actor.m_nPatrolIndex + 1) % actor.m_vPatrolPoints.size();
                    }
                } else if (actor.state == 5) {
                    // webbed by the rope: caught
                    actor.state = 0;
                    flyCount--;
                    if (flyCount <= 0) {
                        state = 0;
                    }
                }
                break;
            case 4:
                // Hooked by the rope, it follows its waypoints and stops at the last one.
                if (actor.active && actor.m_nPatrolIndex < actor.waypoints.size()) {
                    if (moveTowards(actor, actor.waypoints, actor.m_nPatrolIndex, dt)) {
                        actor.m_nPatrolIndex++;
                    }
                }
                break;
            case 5:
                if (actor.state == 6) {
                    // Hit by the rope: the stone falls on the frog, once.
                    actor.state = 7;
                    SceneDirector.instance.startScene(5);
                    GameView.instance.setScreen(0);
                }
                break;
            }
        }
    }

    /**
     * Moves the actor at its speed toward points[index]; true once it stands there.
     */
    private static boolean moveTowards(Actor actor, Vector points, int index, float dt) {
        float[] point = (float[]) points.elementAt(index);
        float dx = point[0] - actor.posX;
        float dy = point[1] - actor.posY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float step = actor.m_xSpeed * dt;
        if (distance <= step) {
            actor.posX = point[0];
            actor.posY = point[1];
            return actor.m_xSpeed > 0;
        }
        actor.posX += dx * step / distance;
        actor.posY += dy * step / distance;
        // Faces the way it flies: mirrored when flying left.
        actor.m_nFlipMode = dx < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        return false;
    }

    public void draw(Graphics g) {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].state != 0) {
                this.actors[i].draw(g);
            }
        }
    }

    /**
     * What the rope, the spider and the game loop read of the current level's objects.
     */
    public static final class Globals {
        public static Actor[] actors = new Actor[0];
        public static Image[] images;
        public static boolean inputLocked = false;
        public static boolean paused = false;
        public static boolean busy = false;
        /** Not null while the level has flies, so the HUD shows the fly counter. */
        public static Object hudValue = null;

        public static Actor getActor(int index) {
            return actors[index];
        }

        public static float[] getActorPosition(int index) {
            return new float[]{actors[index].posX, actors[index].posY};
        }
    }
}
