/*
 * Simulates the spider's web line as two damped Verlet points: the spider end lives in positions
 * and the hook end in targets. Both tables are static, so all Rope objects share them. launch
 * throws the hook from the spider. Each update pulls the ends together with applyTension, steps
 * both with integrate, then tests the line against blocks and actors. On a hit, grappledPoints is
 * set to targets, which pins the hook and ties the spider to the line until release clears player.
 * A line with no player burns down timeLeft and goes inactive.
 */
import javax.microedition.lcdui.Graphics;

public final class Rope {
	
    /**
     * Rows of each table: 0 is the current point, 1 the previous point, 2 extra values, and 3 the
     * acceleration for the next step. Current minus previous is the velocity, and row 3 is cleared
     * at the end of update.
     */
    public static float[][] positions = new float[4][2];
    public static float[][] targets = new float[4][2];
    public float ropeLength = 250f;
    
    
    /**
     * Copied from ropeLength at field initialization, so it is 250; launch restores ropeLength to
     * it.
     */
    public float maxRopeLength = ropeLength;

    public int maxTime = 1000;
    /**
     * Milliseconds left before a line with no player turns inactive; refilled to maxTime on every
     * update while a player holds the line.
     */
    public int timeLeft = maxTime;
    
    public float hookX;
    public float hookY;

    
    /**
     * Null while the hook flies. Once the hook catches, this refers to the targets array itself,
     * so writes through it change targets.
     */
    public static float[][] grappledPoints = null;
    public boolean active = false;
    
    public ChainSprite player = null;
    public Actor hookedTarget = null;
    
    /**
     * When set, the next block catch gives a fixed 60-pixel rope and clears the flag.
     */
    public boolean pullsTarget = false;
    
    public Rope() {
        this.active = false;
        targets[0][0] = positions[0][0] = 0;
        targets[0][1] = positions[0][1] = 0;
        targets[2][0] = positions[2][0] = 1;
        targets[2][1] = positions[2][1] = ropeLength;
        targets[1][0] = positions[1][0] = 0;
        targets[1][1] = positions[1][1] = 0;
        reset();
    }

    public final void reset() {
    	Rope.grappledPoints = null;
        this.player = null;
        this.pullsTarget = false;
    }

    /**
     * Clamps to 0..250: at 240, adding 20 gives 250 and adding -300 gives 0.
     */
    public final void adjustLength(final float k) {
        this.ropeLength += k;
        if (this.ropeLength < 0) {
            this.ropeLength = 0;
        } else if (this.ropeLength > 250) {
            this.ropeLength = 250;
        }
    }

    /**
     * Both points of each end start at the spider's center, 2 pixels raised. The hook's row 3 gets
     * the aim point, pushed ahead by 35 times the spider's smoothed velocity, taking the larger
     * coordinate on each axis. Aim x 100 with velocity 2 gives 170; with velocity -2 it stays 100.
     * integrate reads row 3 as acceleration, and update clears it after the first step.
     */
    public final void launch(final float posX, final float posY) {
        this.timeLeft = this.maxTime;
        this.player = SpiderGame.instance.spider;
        Rope.grappledPoints = null;
        this.ropeLength = this.maxRopeLength;
        Rope.targets[0][0] = Rope.targets[1][0] = Rope.positions[0][0] = 
            Rope.positions[1][0] = this.player.posX + 
            (this.player.width >> 1);
        Rope.targets[0][1] = Rope.targets[1][1] = Rope.positions[0][1] = 
            Rope.positions[1][1] = this.player.posY + 
            (this.player.height >> 1) - 2;
        final float floatX = 
            posX + this.player.smoothVelocity[0] * 35f;
        final float floatY = 
            posY + this.player.smoothVelocity[1] * 35f;
        Rope.targets[3][0] = Rope.positions[3][0] = Math.max(posX, floatX);
        Rope.targets[3][1] = Rope.positions[3][1] = Math.max(posY, floatY);
        Rope.positions[2][1] = this.ropeLength;
        this.active = true;
        SpiderGame.instance.spider.onWeb = true;
    }

    /**
     * intentional requires a non-null player, because player.mode is read only in that case. In
     * mode 1 the spider gets its last line step times 100. If the squared size exceeds 4500, each
     * component is scaled by 4500 over that size, so a step of (1, 0) gives (100, 0), squared
     * 10000, then (45, 0).
     */
    public final void release(final boolean intentional) {
        this.active = false;
        this.timeLeft = 0;
        if (intentional && this.player.mode == 1) {
            this.player.velocity[0] = (Rope.positions[0][0] - 
                            Rope.positions[1][0]) * 100f;
            this.player.velocity[1] = (Rope.positions[0][1] - 
                            Rope.positions[1][1]) * 100f;
            final float len = 
                this.player.velocity[0] * this.player.velocity[0] + 
                this.player.velocity[1] * this.player.velocity[1];
            if (len > 4500f) {
                this.player.velocity[0] = 
                    4500f * this.player.velocity[0] / len;
                this.player.velocity[1] = 
                    4500f * this.player.velocity[1] / len;
            }
        }
        this.player = null;
        this.hookedTarget = null;
        SpiderGame.instance.spider.onWeb = false;
        SpiderGame.instance.spider.resumeIfFree();
    }

    /**
     * A held line follows the spider and takes its velocity as the spider end's acceleration. A
     * line with no player loses deltaTime in milliseconds from timeLeft, so with maxTime 1000 it
     * goes inactive one second after losing its player.
     */
    public final void update(final float deltaTime) {
        this.active = (this.timeLeft > 0);
        if (this.player == null && this.active) {
            this.timeLeft -= deltaTime * 1000;
        }
        if (!this.active) {
            return;
        }
        if (this.player != null) {
            Rope.positions[0][0] = Rope.positions[1][0] = 
                this.player.posX + (this.player.width >> 1);
            Rope.positions[0][1] = Rope.positions[1][1] = 
                this.player.posY + (this.player.height >> 1);
            Rope.positions[2][0] = this.player.speed;
            Rope.positions[3][0] = this.player.velocity[0];
            Rope.positions[3][1] = this.player.velocity[1];
            
            this.timeLeft = this.maxTime;
        }
        this.applyTension(deltaTime);
        if (Rope.grappledPoints != null) {
            // On a caught line, the hook's acceleration is zeroed and its previous point set to
            // its current one, so integrate leaves the hook in place.
            Rope.grappledPoints[3][0] = (Rope.grappledPoints[3][1] = 0);
            
            Rope.grappledPoints[1][0] = Rope.grappledPoints[0][0];
            Rope.grappledPoints[1][1] = Rope.grappledPoints[0][1];
            // A player with a contact set lets go, passed as an intentional release.
            if (this.player != null && this.player.contact != null) {
                this.release(true);
                return;
            }
        }
        this.integrate(deltaTime, Rope.positions);
        this.integrate(deltaTime, Rope.targets);

        if (Rope.grappledPoints == null) {
            int i = 0;
            try {
                // runs until the index leaves the block array
                while(true) {
	                final Block block = SpiderGame.
	                instance.blocks[i];
	                final int[] grapple = GameView.findIntersection
	                ((int)Rope.positions[0][0], (int)Rope.positions[0][1],
	                 (int)Rope.targets[0][0], (int)Rope.targets[0][1], block.x,
	                 block.y, block.pixelWidth, block.pixelHeight);
	                if (grapple != null) {
	                    this.player.alignToContact();
	                    Rope.positions[0][0] = this.player.posX +
	                    (this.player.width >> 1);
	                    Rope.positions[0][1] = this.player.posY +
                        (this.player.height >> 1) - 2;
	                    this.player.contact = null;
	                    this.player.attachSide = -1;
	                    Rope.grappledPoints = Rope.targets;
	                    // The hook moves to the intersection point, and the rope becomes 80% of
	                    // the spider-to-hook distance, so a hook 100 pixels away gives a rope of
	                    // 80.
	                    Rope.grappledPoints[0][0] = (this.hookX = grapple[0]);
	                    Rope.grappledPoints[0][1] = (this.hookY = grapple[1]);
	                    if (!this.pullsTarget) {
	                        final float tdx = this.player.posX + 
	                        (this.player.width >> 1) - this.hookX;
	                        final float tdy = this.player.posY + 
                            (this.player.height >> 1) - this.hookY;
	                        this.ropeLength = 
	                        (float)Math.sqrt(tdx*tdx + tdy*tdy) * 0.8f;
	                    } else {
	                        this.ropeLength = 60f;
	                        this.pullsTarget = false;
	                    }
	                    SpiderGame.instance.spider.pushOff(20f);
	                    break;
	                }
	                ++i;
                }
            } catch (Exception e) {
            	
            }
        }
        if (Rope.grappledPoints == null) {
            this.hookedTarget = null;
        }
        if (Rope.grappledPoints == null) {
        	int i = 0;
            try {
                // runs until the index leaves the actor array
                while (true) {
                    if (Avatar.Globals.actors[i] != null) {
                        final Actor actor = Avatar.Globals.getActor(i);
                        final float[] pos = Avatar.Globals.getActorPosition(i);
                        // Every non-null actor scanned is first marked inactive; only a type 4
                        // actor hooked here that has waypoints is turned back on. break only
                        // leaves the switch, so the scan still tests every later actor after a
                        // hit.
                        actor.active = false;
                        final int[] grapple2 = GameView.findIntersection
                        ((int)Rope.positions[0][0], (int)Rope.positions[0][1],
                         (int)Rope.targets[0][0], (int)Rope.targets[0][1],
                         (int)pos[0], (int)pos[1], actor.sheet.frameWidth,
                         actor.sheet.frameHeight);
                        if (grapple2 != null) {
                            Actor fly;
                            // Type 3 moves to state 5 unless its state is 0. Type 4 catches the
                            // hook at the hook's current point. Type 5 gets state 6, and zeroing
                            // timeLeft ends the line on the next update.
                            switch (actor.type) {
                                case 3:
                                    fly = Avatar.Globals.getActor(i);
                                    if (fly.state != 0) fly.state = 5;
                                    break;
                                case 4:
                                    this.player.alignToContact();
                                    Rope.positions[0][0] = this.player.posX + 
                                    (this.player.width >> 1);
                                    Rope.positions[0][1] = this.player.posY + 
                                    (this.player.height >> 1) - 2;
                                    this.player.contact = null;
                                    this.player.attachSide = -1;
                                    Rope.grappledPoints = Rope.targets;
                                    this.hookX = Rope.grappledPoints[0][0];
                                    this.hookY = Rope.grappledPoints[0][1];
                                    final float tdx = 
                                    this.player.posX + (this.player.width >> 1) -
                                                    this.hookX;
                                    final float tdy = this.player.posY +
                                                    (this.player.height >> 1) -
                                                    this.hookY;
                                    this.ropeLength = 
                                    (float)Math.sqrt(tdx*tdx + tdy*tdy) * 0.8f;
                                    SpiderGame.instance.spider.pushOff(20f);
                                    this.hookedTarget = Avatar.Globals.actors[i];
                                    if (Avatar.Globals.actors[i].
                                    waypoints != null && Avatar.Globals.actors[i].
                                    waypoints.size() > 0) {
                                        Avatar.Globals.actors[i].active = true;
                                        break;
                                    }
                                    break;
                                case 5:
                                    final Actor stone = 
                                    Avatar.Globals.getActor(i);
                                    stone.state = 6;
                                    this.timeLeft = 0;
                                    break;
                            }
                        }
                    }
                    ++i;
                }
            } catch (ArrayIndexOutOfBoundsException e2) {
            	
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        if (this.hookedTarget != null && Rope.grappledPoints != null) {
            // A hooked actor drags the hook with it, 16 pixels right of and below its position.
            Rope.targets[0][0] = this.hookedTarget.posX + 16f;
            Rope.targets[0][1] = this.hookedTarget.posY + 16f;
        }
        if (this.player != null && Rope.grappledPoints != null) {
            // While caught, the spider is placed so its center sits on the spider end of the line.
            this.player.posX = Rope.positions[0][0] - 
                (this.player.width >> 1);
            this.player.posY = Rope.positions[0][1] - 
                (this.player.height >> 1);
            Rope.positions[2][0] = Rope.targets[2][0];
            // Row 3 holds the player's velocity plus the tension correction from applyTension.
            this.player.velocity[0] = Rope.positions[3][0];
            this.player.velocity[1] = Rope.positions[3][1];
        }
        clearAccelerations();
    }

    private static void clearAccelerations() {
        Rope.positions[3][0] = (Rope.targets[3][0] = 0);
        Rope.positions[3][1] = (Rope.targets[3][1] = 0);
    }

    public float[] vel = new float[2];
    public float[] dif = new float[2];
    public float[] savedVel = new float[2];
    /**
     * Predicts the hook's next point from its velocity and acceleration, then measures the spider
     * end's distance to it. When that exceeds ropeLength, the excess is split between the two
     * accelerations. At distance 100 with ropeLength 80 the factor is 0.2, so a gap of (60, 80)
     * adds (12, 16) to the hook and subtracts it from the spider end.
     */
    private void applyTension(final float deltaSeconds) {    
        this.vel[0] = Rope.targets[0][0] - Rope.targets[1][0];
        this.vel[1] = Rope.targets[0][1] - Rope.targets[1][1];
        this.savedVel[0] = this.vel[0];
        this.savedVel[1] = this.vel[1];
        this.vel[0] += Rope.targets[3][0] * deltaSeconds;
        this.vel[1] += Rope.targets[3][1] * deltaSeconds;
        this.dif[0] = 
        Rope.positions[0][0] - (Rope.targets[0][0]+this.vel[0]*deltaSeconds);
        this.dif[1] = 
        Rope.positions[0][1] - (Rope.targets[0][1]+this.vel[1]*deltaSeconds);
        final float newLength = (float)Math.
        sqrt(dif[0] * dif[0] + dif[1] * dif[1]);
        // A flying line stretched past 250 drops its player, and a line with no player shrinks by
        // a thousandth of this distance on each call.
        if (newLength > 250 && this.player != null &&
        Rope.grappledPoints == null) {
            this.player.onWeb = false;
            this.player = null;
        }
        if (this.player == null && this.active) {
            this.ropeLength -= newLength / 1000f;
        }
        if (newLength <= this.ropeLength) {
            return;
        }
        final float newLengthInv = (newLength - this.ropeLength) / newLength;
        this.dif[0] *= newLengthInv;
        this.dif[1] *= newLengthInv;
        Rope.targets[3][0] += this.dif[0];
        Rope.targets[3][1] += this.dif[1];
        Rope.positions[3][0] -= this.dif[0];
        Rope.positions[3][1] -= this.dif[1];
    }

    /**
     * Damped Verlet step: velocity is current minus previous plus acceleration times deltaSeconds,
     * and the point moves by 90% of it. At current 10, previous 8 and no acceleration, the point
     * goes to 11.8.
     */
    private void integrate(final float deltaSeconds, final float[][] positions) {
        this.vel[0] = positions[0][0] - positions[1][0] + 
        positions[3][0] * deltaSeconds;
        this.vel[1] = positions[0][1] - positions[1][1] + 
        positions[3][1] * deltaSeconds;
        positions[1][0] = positions[0][0];
        positions[1][1] = positions[0][1];
        if (this.player != null) {
            positions[0][0] += this.vel[0] * 0.9f;
            positions[0][1] += this.vel[1] * 0.9f;
            return;
        }
        positions[0][0] += this.vel[0] * 0.9f;
        positions[0][1] += this.vel[1] * 0.9f;
    }

    /**
     * Draws three dotted lines from the spider end to points around the hook: one 2 pixels above
     * it, and two 2 pixels below it on either side.
     */
    public static void drawRope(final Graphics graphics) {
        graphics.setColor(255,255,255);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawLine((int)Rope.positions[0][0], 
                (int)Rope.positions[0][1],
        		(int)Rope.targets[0][0], 
        		(int)Rope.targets[0][1]-2);
        graphics.drawLine((int)Rope.positions[0][0], 
                (int)Rope.positions[0][1],
        		(int)Rope.targets[0][0]-2, 
        		(int)Rope.targets[0][1]+2);
        graphics.drawLine((int)Rope.positions[0][0], 
                (int)Rope.positions[0][1],
        		(int)Rope.targets[0][0]+2, 
        		(int)Rope.targets[0][1]+2);
    }
}
