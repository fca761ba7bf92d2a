/*
 * Simulates and draws a chain of sprites cut from one image strip: a root sprite moved by physics,
 * and child sprites placed on a circle around their parent. Each tick, updatePhysics folds
 * one-tick impulses from addVelocity into a damped smoothVelocity and moves the sprite. It then
 * keeps the sprite inside the level and hands the floor, the right edge and the idle pose to the
 * shared SpiderGame, GameView and Level singletons. collide and handleContact snap the sprite onto
 * a block face or corner and set mode 0; pushOff launches it away and sets mode 1. setState,
 * setDirection, setSequence, rotate and setPosition pass their change down to every child. draw
 * chooses a frame and a quarter-turn transform from heading.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ChainSprite {

                /**
                 * Overwritten by every constructor call, so it refers to the most recently built
                 * sprite.
                 */
                public static ChainSprite instance;
                /**
                 * Face the sprite rests on: 0 maps to heading 0, 1 to 180, 2 to 90 and 3 to 270
                 * through setDirection.
                 */
                public int direction;
                public boolean mirrored;
                public float posX, posY;
                public float prevX, prevY;
                public int width, height;
                public float radius;
                public boolean onWeb;
                public int boxLeft, boxTop;
                public int boxWidth, boxHeight;
                public int centerX, centerY;
                public float speed;
                /**
                 * One-tick impulse: addVelocity adds to it, and updatePhysics folds it into
                 * smoothVelocity and then zeroes it.
                 */
                public float[] velocity;
                /**
                 * Velocity that carries over between ticks; updatePhysics damps it and moves the
                 * sprite by it.
                 */
                public float[] smoothVelocity;
                public ChainSprite parent;
                public ChainSprite[] children;
                /**
                 * 0 while attached to a block or the floor (damping 0.7, frames advance while
                 * walking), 1 while airborne (gravity, damping 0.92); 2 makes moveLeft and
                 * moveRight do nothing.
                 */
                public int mode;
                /**
                 * Rotation in degrees kept within 0 to 359 by rotate; heading holds its integer
                 * part for drawing and for placing children.
                 */
                public float angle;
                public int heading;
                /**
                 * For a child, the extra angle around its parent that followParent adds to
                 * heading.
                 */
                public float angleOffset;
                /**
                 * Degrees covered by one frame inside a quarter turn: 9 frames in a sequence give
                 * 90 / 9 = 10 degrees.
                 */
                public int[] frameAngles;
                public int childCount;
                public int[] frameWidths;
                public int[] frameHeights;
                public int[] frameCounts;
                /**
                 * Y position of each sequence's row in the image, the sum of the heights of all
                 * rows above it.
                 */
                public int[] frameOffsets;
                public int frameIndex;
                /**
                 * Top-left corner {x, y} in the image of the frame that draw copies.
                 */
                public int[] sourceRegion;
                public int sequenceCount;
                public int sequence;
                public Image image;
                public Block contact;
                /**
                 * Face reported by Block.findNearestSide; handleContact handles 1 (top), 2
                 * (bottom), 3 (left) and 4 (right), judged by where it places the sprite.
                 */
                public int contactSide;
                public boolean frozen;
                public static final int[] leftAnchors = { 65, 2, 90, 2, 115, 2 };
                public static final int[] rightAnchors = { 225, 6, 270, 4, 315, 6 };
                /**
                 * Start and end values that stepPose blends between, from 0 to 1 in blend.
                 */
                public float startAngle, targetAngle;
                public float startRadius, targetRadius;
                public float blend;
                public int lastPose;
                public boolean active;
                public boolean finished;
                /**
                 * -1 while resting flat on a face; 0 to 3 while hanging diagonally at a block
                 * corner, set by handleContact and used by alignToContact and pushOff.
                 */
                public int attachSide;
                /**
                 * Pixels by which a sprite resting on a face overlaps into the block.
                 */
                public int margin;

                /**
                 * Arrays are indexed by sequence. Every frameCounts entry must be above zero,
                 * because the integer division in the loop below throws on zero.
                 */
                public ChainSprite(final Image image, final int[] frameWidths,
				   final int[] frameHeights, final int[] frameCounts,
				   final float x, final float y, final float speed) {
		this.velocity = new float[2];
		this.parent = null;
		this.children = null;
		this.mode = 1;
		this.angle = 0.0f;
		this.heading = 0;
		this.angleOffset = 0.0f;
		this.childCount = 0;
		this.frameWidths = null;
		this.frameHeights = null;
		this.frameCounts = null;
		this.frameOffsets = null;
		this.frameIndex = 0;
		this.sourceRegion = null;
		this.sequenceCount = 0;
		this.sequence = 1;
		this.image = null;
		this.contact = null;
		this.contactSide = 0;
		this.frozen = false;
		this.lastPose = -1;
		this.attachSide = -1;
		this.finished = false;
		this.margin = 10;
		this.active = true;
		ChainSprite.instance = this;
		this.posX = x;
		this.posY = y;
		this.width = frameWidths[0];
		this.height = frameHeights[0];
		this.speed = speed;
		this.direction = 0;
		this.mirrored = false;
		// the previous position starts at the origin, not at the spawn point
		this.prevX = 0.0f;
		this.prevY = 0.0f;
		this.radius = 0.0f;
		this.onWeb = false;
		this.smoothVelocity = new float[2];
		// Box and center are computed from the size of sequence 0, before setSequence(1) below
		// switches width and height to sequence 1.
		this.updateBox();
		this.updateCenter();
		this.frameWidths = frameWidths;
		this.frameHeights = frameHeights;
		this.frameCounts = frameCounts;
		this.sequenceCount = this.frameHeights.length;
		this.frameAngles = new int[this.sequenceCount];
		this.frameOffsets = new int[this.sequenceCount];
		// Offsets accumulate row heights: heights {20, 30, 25} give offsets {0, 20, 50}.
		for (int i = 0; i < this.sequenceCount; ++i) {
		    this.frameAngles[i] = 90 / this.frameCounts[i];
		    if (i == 0) {
			this.frameOffsets[i] = 0;
		    } else {
			this.frameOffsets[i] = this.frameOffsets[i - 1]
			    + this.frameHeights[i - 1];
		    }
		}
		this.image = image;
		this.frameIndex = 0;
		this.sourceRegion = new int[2];
		// childCount is still 0 here, so these calls set up only this sprite.
		this.setDirection(0);
		this.setSequence(1);
		this.setFrame(0);
		this.lastPose = -1;
	    }

	    /**
	     * Collision box inset by 7 pixels on every side: a 40 by 40 frame at (100, 50) gives a 26
	     * by 26 box at (107, 57).
	     */
	    private void updateBox() {
		this.boxLeft = (int) this.posX + 7;
		this.boxTop = (int) this.posY + 7;
		this.boxWidth = this.width - 14;
		this.boxHeight = this.height - 14;
	    }

	    /**
	     * Built from the previous position, not the current one, so handleContact measures the
	     * side against where the sprite was before this tick's move.
	     */
	    private void updateCenter() {
		this.centerX = (int) this.prevX + 7;
		this.centerY = (int) this.prevY + 7;
	    }

	    /**
	     * An index past the last sequence falls back to 0. Children receive the index as given and
	     * each clamps it against its own sequence count.
	     */
	    public final void setSequence(final int index) {
		this.sequence = index;
		this.sourceRegion[1] = 0;
		if (this.sequence >= this.sequenceCount) {
		    this.sequence = 0;
		}
		this.sourceRegion[1] = this.frameOffsets[this.sequence];
		// Keeps the current frame if the new sequence has that many frames; otherwise restarts at
		// frame 0.
		if (this.frameIndex < 0 || this.frameIndex > this.frameCounts[this.sequence] - 1) {
		    this.setFrame(0);
		}
		this.width = this.frameWidths[this.sequence];
		this.height = this.frameHeights[this.sequence];
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].setSequence(index);
		}
	    }

	    /**
	     * The child array is made with room for two on the first add, so a third child would
	     * overflow it.
	     */
	    public final void addChild(final ChainSprite child, final int offset, final float distance) {
		child.parent = this;
		child.angleOffset = offset;
		child.radius = distance;
		if (this.childCount == 0) {
		    this.children = new ChainSprite[2];
		}
		this.children[this.childCount] = child;
		++this.childCount;
	    }

	    public final void nextFrame() {
		++this.frameIndex;
		// Wraps past the last frame: with 4 frames, frame 3 advances to 0.
		if (this.frameIndex > this.frameCounts[this.sequence] - 1) {
		    this.frameIndex = 0;
		}
		this.sourceRegion[0] = this.frameIndex * this.frameWidths[this.sequence];
	    }

	    public final void previousFrame() {
		--this.frameIndex;
		if (this.frameIndex < 0) {
		    this.frameIndex = this.frameCounts[this.sequence] - 1;
		}
		this.sourceRegion[0] = this.frameIndex * this.frameWidths[this.sequence];
	    }

	    /**
	     * An out-of-range frame resets to 0 rather than being clamped to the last frame.
	     */
	    private void setFrame(final int frame) {
		if (frame < 0 || frame > this.frameCounts[this.sequence] - 1) {
		    this.sourceRegion[0] = 0;
		    this.frameIndex = 0;
		    return;
		}
		this.sourceRegion[0] = frame * this.frameWidths[this.sequence];
		this.frameIndex = frame;
	    }

	    /**
	     * Wrap trace: angle 350 + 20 = 370, which is above 359, becomes 11; angle 10 - 20 = -10
	     * becomes 349. Children get the same delta and wrap on their own.
	     */
	    private void rotate(final int delta) {
		this.angle += delta;
		if (this.angle > 359.0f) {
		    this.angle -= 359.0f;
		}
		if (this.angle < 0.0f) {
		    this.angle = 359.0f + this.angle;
		}
		this.heading = (int) this.angle;
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].rotate(delta);
		}
	    }

	    private void applyPose(final int pose) {
		if (this.lastPose == pose) {
		    return;
		}
		// Each table holds (angle, radius) pairs for poses 0 to 2, for example pose 1 gives (90,
		// 2) and (270, 4). This always acts on the game's body and eyes, not on this sprite's
		// children.
		SpiderGame.instance.body.setTargetPose(ChainSprite.leftAnchors[pose << 1],
		    ChainSprite.leftAnchors[(pose << 1) + 1]);
		SpiderGame.instance.eyes.setTargetPose(ChainSprite.rightAnchors[pose << 1],
		    ChainSprite.rightAnchors[(pose << 1) + 1]);
		// Pose 2 mirrors the spider, pose 0 mirrors body and eyes, and pose 1 clears all three.
		SpiderGame.instance.spider.mirrored = pose == 2;
		SpiderGame.instance.body.mirrored = (pose == 0);
		SpiderGame.instance.eyes.mirrored = (pose == 0);
	    }

	    /**
	     * A repeated call with the same target returns early, so calling it every tick does not
	     * restart the blend.
	     */
	    private void setTargetPose(final float newAngle, final float newRadius) {
		if (newAngle == this.targetAngle && newRadius == this.targetRadius) {
		    return;
		}
		this.blend = 0.0f;
		this.startAngle = this.angleOffset;
		this.startRadius = this.radius;
		this.targetAngle = newAngle;
		this.targetRadius = newRadius;
	    }

	    /**
	     * blend rises 0.4 per call and stops once it reaches 1 or more. From an angle of 65 toward
	     * 90 the values run 75, 85 and then 95, at blend 1.2, after which stepping stops.
	     */
	    private void stepPose() {
		if (this.blend < 1.0f) {
		    this.blend += 0.4f;
		    this.angleOffset = this.startAngle + (this.targetAngle - this.startAngle) * this.blend;
		    if (this.angleOffset < 0.0f) {
			this.angleOffset = 360.0f + this.angleOffset;
		    }
		    this.radius = this.startRadius + (this.targetRadius - this.startRadius) * this.blend;
		}
	    }

	    public final void addVelocity(final float dx, final float dy) {
		this.velocity[0] += dx;
		this.velocity[1] += dy;
	    }

	    public final void setVelocity(final float vx, final float vy) {
		this.velocity[0] = vx;
		this.velocity[1] = vy;
	    }

	    /**
	     * Centers the child on the parent's center, moved by radius along heading + angleOffset.
	     * Degrees are turned into radians. Y is subtracted because screen y grows downward:
	     * heading 0, offset 90 and radius 2 put the child 2 pixels above the parent's center.
	     */
	    private void followParent() {
		float angleOffset = this.heading + this.angleOffset;
		if (angleOffset > 359.0f) {
		    angleOffset -= 359.0f;
		}
		this.posX = this.parent.posX + (this.parent.width >> 1)
				+ this.radius * (float) Math.cos(angleOffset * 0.017453292f) - (this.width >> 1);
		this.posY = this.parent.posY + (this.parent.height >> 1)
				- this.radius * (float) Math.sin(angleOffset * 0.017453292f) - (this.height >> 1);
		this.updateBox();
	    }

	    /**
	     * Re-snaps the sprite one pixel outside the contact block on the axis its face or corner
	     * needs, leaving the other axis alone.
	     */
	    public final void alignToContact() {
		if (this.contact != null) {
		    if (this.attachSide == -1) {
			switch (this.direction) {
			case 0: {
			    this.posY = this.contact.y - this.height - 1;
			    break;
			}
			case 1: {
			    this.posY = this.contact.y + this.contact.pixelHeight + 1;
			    break;
			}
			case 2: {
			    // Sideways faces use height for the x gap because the sprite is turned a quarter
			    // on them.
			    this.posX = this.contact.x - this.height - 1;
			    break;
			}
			case 3: {
			    this.posX = this.contact.x + this.contact.pixelWidth + 1;
			    break;
			}
			}
		    } else {
			switch (this.attachSide) {
			case 0: {
			    this.posX = this.contact.x + this.contact.pixelWidth + 1;
			    this.posY = this.contact.y - this.height - 1;
			    break;
			}
			case 1: {
			    this.posX = this.contact.x - this.width - 1;
			    this.posY = this.contact.y - this.height - 1;
			    break;
			}
			case 2: {
			    this.posX = this.contact.x - this.width - 1;
			    this.posY = this.contact.y + this.contact.pixelHeight + 1;
			    break;
			}
			case 3: {
			    this.posX = this.contact.x + this.contact.pixelWidth + 1;
			    this.posY = this.contact.y + this.contact.pixelHeight + 1;
			    break;
			}
			}
		    }
		}
	    }

	    /**
	     * Only an attached, unfrozen, active sprite can push off. The impulse lands in velocity
	     * and takes effect on the next updatePhysics.
	     */
	    public final void pushOff(final float force) {
		if (this.mode != 0 || this.frozen || !this.active) {
		    return;
		}
		this.alignToContact();
		if (this.attachSide != -1) {
		    switch (this.attachSide) {
		    case 0: {
			// Corner hangs split the force between the axes: force 8 from corner 0 adds (4, -4),
			// and from corner 2 adds (-1, 1).
			this.addVelocity(force / 2, -force / 2);
			this.mirrored = true;
			break;
		    }
		    case 1: {
			this.addVelocity(-force / 2, -force / 2);
			break;
		    }
		    case 2: {
			this.addVelocity(-force / 8, force / 8);
			break;
		    }
		    case 3: {
			this.mirrored = true;
			this.addVelocity(force / 8, force / 8);
			break;
		    }
		    }
		} else {
		    switch (this.direction) {
		    case 0: {
			this.addVelocity(0.0f, -force);
			break;
		    }
		    case 1: {
			// From a ceiling the push is a fixed 1 downward, whatever the force.
			this.addVelocity(0.0f, 1.0f);
			if (GameView.instance.easyControls) {
			    if (this.smoothVelocity[0] < 0.0f) {
				GameView.instance.walkingLeft = true;
			    } else {
				GameView.instance.walkingLeft = false;
			    }
			}
			break;
		    }
		    case 2: {
			// Side faces push out at force / 3.5: force 7 gives 2 pixels per tick of impulse.
			this.addVelocity(-force / 3.5f, 0.0f);
			break;
		    }
		    case 3: {
			this.addVelocity(force / 3.5f, 0.0f);
			break;
		    }
		    }
		}
		// Clears the contact and corner state and sets the whole chain airborne, so the next
		// collide starts fresh.
		this.smoothVelocity[1] = 0.0f;
		this.contact = null;
		this.attachSide = -1;
		this.setSequence(1);
		this.setFrame(0);
		this.setState(1);
	    }

	    public final void setState(final int state) {
		this.mode = state;
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].setState(state);
		}
	    }

	    /**
	     * Values outside 0 to 3 leave heading unchanged but still copy it into angle.
	     */
	    public final void setDirection(final int newDirection) {
		this.direction = newDirection;
		switch (this.direction) {
		case 0: {
		    this.heading = 0;
		    break;
		}
		case 1: {
		    this.heading = 180;
		    break;
		}
		case 2: {
		    this.heading = 90;
		    break;
		}
		case 3: {
		    this.heading = 270;
		    break;
		}
		}
		this.angle = this.heading;
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].setDirection(newDirection);
		}
	    }

	    /**
	     * Returns to the airborne state and sequence only when no block is held.
	     */
	    public final void resumeIfFree() {
		if (this.contact == null) {
		    this.setState(1);
		    this.setSequence(1);
		}
	    }

	    /**
	     * Side 0 adds up, 1 down, 2 left and 3 right to velocity. The walk animation advances one
	     * frame per call only while attached and on sequence 0.
	     */
	    private void move(final int side, final float amount) {
		if (side == 2) {
		    this.addVelocity(-amount, 0.0f);
		} else if (side == 3) {
		    this.addVelocity(amount, 0.0f);
		} else if (side == 0) {
		    this.addVelocity(0.0f, -amount);
		} else if (side == 1) {
		    this.addVelocity(0.0f, amount);
		}
		if (this.mode == 0 && this.sequence == 0) {
		    this.nextFrame();
		}
	    }

	    public final void moveUp(final float amount) {
		this.move(0, -amount);
	    }

	    public final void moveDown(final float amount) {
		this.move(1, amount);
	    }

	    /**
	     * The pose depends on the face: on the floor, moving right gives pose 2; on the ceiling
	     * the sprite is upside down, so the same input gives pose 0.
	     */
	    public final void moveRight(final float amount) {
		if (this.mode == 2 || this.frozen || !this.active) {
		    return;
		}
		this.mirrored = false;
		switch (this.direction) {
		case 0: {
		    this.applyPose(2);
		    break;
		}
		case 1: {
		    this.applyPose(0);
		    break;
		}
		case 2: {
		    this.applyPose(0);
		    break;
		}
		case 3: {
		    this.applyPose(2);
		    break;
		}
		}
		// Children move before the parent; each of them also calls applyPose, which always acts on
		// the game's body and eyes.
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].moveRight(amount);
		}
		this.move(3, amount);
	    }

	    public final void moveLeft(final float amount) {
		if (this.mode == 2 || this.frozen || !this.active) {
		    return;
		}
		this.mirrored = true;
		switch (this.direction) {
		case 0: {
		    this.applyPose(0);
		    break;
		}
		case 1: {
		    this.applyPose(2);
		    break;
		}
		case 2: {
		    this.applyPose(2);
		    break;
		}
		case 3: {
		    this.applyPose(0);
		    break;
		}
		}
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].moveLeft(amount);
		}
		this.move(2, amount);
	    }

	    /**
	     * Integer nudge used by handleContact; translate is the float form for other callers.
	     */
	    private void shift(final int dx, final int dy) {
		this.posX += dx;
		this.posY += dy;
	    }

	    public final void translate(final float dx, final float dy) {
		this.posX += dx;
		this.posY += dy;
	    }

	    /**
	     * Puts every child at the same point; followParent spreads them out on the next
	     * updatePhysics.
	     */
	    public final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
		for (int i = 0; i < this.childCount; ++i) {
		    this.children[i].setPosition(x, y);
		}
	    }

	    public final void updatePhysics(final float delta, final float gravity) {
		// Saved before anything moves this tick, for updateCenter and for handleContact's corner
		// tests.
		this.prevX = this.posX;
		this.prevY = this.posY;
		// An airborne sprite on the web switches once to sequence 3, upright; the sequence check
		// stops a repeat.
		if (this.onWeb && this.sequence != 3 && this.mode == 1) {
		    this.setSequence(3);
		    this.setDirection(0);
		}
		this.updateBox();
		this.updateCenter();
		// Gravity applies only while airborne and not frozen; children get a tenth of it.
		if (this.mode == 1 && !this.frozen) {
		    if (this.parent == null) {
			this.addVelocity(0.0f, gravity * this.speed);
		    } else {
			this.addVelocity(0.0f, gravity * this.speed / 10.0f);
		    }
		}
		// Runs on every call, so each sprite that steps physics also advances the body and eyes
		// blend.
		SpiderGame.instance.body.stepPose();
		SpiderGame.instance.eyes.stepPose();
		// Airborne root tilt: turn 1 degree toward horizontal motion, then pull back by 20 when
		// past 30 degrees. Angle 40 becomes 20, which is under 30, so setDirection(0) snaps it
		// upright; 320 becomes 340, above 329, and snaps the same way.
		if (this.parent == null && this.mode == 1 && this.sequence != 3) {
		    if (this.smoothVelocity[0] < -0.01f) {
			this.rotate(-1);
		    } else if (this.smoothVelocity[0] > 0.01f) {
			this.rotate(1);
		    }
		    if (this.angle > 30.0f && this.angle < 180.0f) {
			this.rotate(-20);
			if (this.angle < 30.0f) {
			    this.setDirection(0);
			}
		    } else if (this.angle > 30.0f && this.angle < 329.0f) {
			this.rotate(20);
			if (this.angle > 329.0f) {
			    this.setDirection(0);
			}
		    }
		}
		// Dividing by speed scales how much one impulse changes the carried velocity. The NaN
		// checks reset the 0 / 0 case to rest.
		this.smoothVelocity[0] += this.velocity[0] / this.speed * delta;
		this.smoothVelocity[1] += this.velocity[1] / this.speed * delta;
		if (Float.isNaN(this.smoothVelocity[0])) {
		    this.smoothVelocity[0] = 0.0f;
		}
		if (Float.isNaN(this.smoothVelocity[1])) {
		    this.smoothVelocity[1] = 0.0f;
		}
		// Any mode other than 0 or 1 keeps damping at 0, which stops the sprite dead. Trace in
		// mode 1 with speed 1, impulse 10 and delta 0.1: smoothVelocity becomes 1, damped to 0.92,
		// and the sprite moves 0.092 * unitScale pixels.
		float damping = 0.0f;
		if (this.mode == 1) {
		    damping = 0.92f;
		} else if (this.mode == 0) {
		    damping = 0.7f;
		}
		this.smoothVelocity[0] *= damping;
		this.smoothVelocity[1] *= damping;
		this.posX += this.smoothVelocity[0] * delta * Level.unitScale;
		this.posY += this.smoothVelocity[1] * delta * Level.unitScale;
		// Zeroing makes every addVelocity a single-tick impulse.
		this.velocity[1] = (this.velocity[0] = 0.0f);
		// Edges push back with an impulse felt next tick instead of clamping, so the sprite can
		// sit briefly past an edge.
		if (this.posX < 0.0f) {
		    this.addVelocity(50.0f, 0.0f);
		}
		// At the right edge the game advances to the next level when Avatar.state is 0 and
		// levelIndex is below 12; otherwise the sprite is pushed back.
		if (this.posX > Level.instance.levelWidth - this.width) {
		    if (Avatar.state == 0 && SpiderGame.levelIndex < 12) {
			SpiderGame.instance.nextLevel();
		    } else {
			this.addVelocity(-50.0f, 0.0f);
		    }
		}
		if (this.posY < 0.0f) {
		    this.addVelocity(0.0f, 50.0f);
		}
		// Floor 42 pixels above the level bottom: clamp, stop falling, let go of a grappled web,
		// and become attached on sequence 0 facing up. Nothing happens here while paused.
		if (this.posY > Level.instance.levelHeight - 42 && !Avatar.Globals.paused) {
		    this.posY = Level.instance.levelHeight - 42;
		    this.smoothVelocity[1] = 0.0f;
		    if (this.onWeb && Rope.grappledPoints != null) {
			SpiderGame.controller.release(false);
		    }
		    if (this.mode != 0 && GameView.instance.easyControls) {
			if (this.smoothVelocity[0] > 0.0f) {
			    GameView.instance.walkingLeft = false;
			} else {
			    GameView.instance.walkingLeft = true;
			}
		    }
		    this.setState(0);
		    this.setSequence(0);
		    GameView.instance.keyReleased(Canvas.KEY_NUM2);
		    this.setDirection(0);
		} else if (this.posY < Level.instance.levelHeight - 42 && this.contact == null && this.mode == 0) {
		    this.setState(1);
		}
		// Horizontal speed above 0.05 keeps the timer at 0.2 seconds; once it runs out while
		// still, the neutral pose 1 is applied.
		if (Math.abs(this.smoothVelocity[0]) > 0.05f) {
		    SpiderGame.instance.jumpTimer = 0.2f;
		} else {
		    SpiderGame.instance.jumpTimer -= delta;
		    if (SpiderGame.instance.jumpTimer < 0.0f) {
			this.applyPose(1);
		    }
		}
		// Body and eyes are placed only after the root has moved this tick.
		SpiderGame.instance.body.followParent();
		SpiderGame.instance.eyes.followParent();
	    }

	    /**
	     * Each active block whose overlaps test passes with the box is handled in array order, so
	     * with several overlaps the last one remains the contact. An exception is printed and
	     * swallowed, which can leave a partly applied snap.
	     */
	    public final void collide(final Block[] blocks) {
		try {
		    if (!this.active) {
			return;
		    }
		    this.contact = null;
		    for (int i = 0; i < blocks.length; ++i) {
			if (blocks[i].active && blocks[i].overlaps(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight)) {
			    this.handleContact(blocks[i]);
			}
		    }
		} catch (Exception ex) {
		    System.out.println("****Body*****" + ex);
		}
	    }

	    private void handleContact(final Block block) {
		// A fast fall first lifts the sprite 7 pixels.
		if (this.smoothVelocity[1] > 2.5f) {
		    this.shift(0, -7);
		}
		this.contact = block;
		this.contactSide = block.findNearestSide(this.centerX, this.centerY, this.boxWidth, this.boxHeight);
		// Face and corner snapping happens only when not already hanging at a corner; otherwise
		// only the sequence and state below are refreshed.
		if (this.attachSide == -1) {
		    switch (this.contactSide) {
		    case 1: {
			this.setDirection(0);
			// Coming from more than half a width beyond the block edge means the sprite reached a
			// corner. Without easy controls it hangs diagonally and records attachSide. With them
			// it moves onto the adjacent face.
			if (this.prevX < block.x - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x - this.width / 2 - 1;
				this.posY = block.y - this.height / 2 - 1;
				this.setDirection(0);
				this.rotate(45);
				this.attachSide = 1;
			    } else {
				this.posY = block.y - this.width / 2 + 1;
				this.posX = block.x - this.height + this.margin;
				this.setDirection(2);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			// Corner test trace: block x 200, width 40 and sprite width 40 give thresholds 180 and
			// 220; a previous x of 230 selects the right-hand corner.
			if (this.prevX > block.x + block.pixelWidth - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x + block.pixelWidth - this.width / 2 + 1;
				this.posY = block.y - this.height / 2 - 1;
				this.setDirection(0);
				this.rotate(-45);
				this.attachSide = 0;
			    } else {
				this.posY = block.y - this.height / 2 + 1;
				this.posX = block.x + block.pixelWidth - this.margin;
				this.setDirection(3);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			// Face rest trace: block y 100, height 40 and margin 10 give y 70, so the sprite's
			// lower edge sits 10 pixels into the block.
			this.posY = block.y - this.height + this.margin;
			this.setDirection(0);
			break;
		    }
		    case 2: {
			this.setDirection(1);
			if (this.prevX < block.x - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x - this.width / 2 - 1;
				this.posY = block.y + block.pixelHeight - this.height / 2 + 1;
				this.setDirection(0);
				this.rotate(135);
				this.attachSide = 2;
			    } else {
				this.posY = block.y + block.pixelHeight - this.width / 2 - 1;
				this.posX = block.x - this.width + this.margin;
				this.setDirection(2);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			if (this.prevX > block.x + block.pixelWidth - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x + block.pixelWidth - this.width / 2 + 1;
				this.posY = block.y + block.pixelHeight - this.height / 2 + 1;
				this.setDirection(0);
				this.rotate(-135);
				this.attachSide = 3;
			    } else {
				this.posY = block.y + block.pixelHeight - this.width / 2 - 1;
				this.posX = block.x + block.pixelWidth - this.margin;
				this.setDirection(3);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			this.posY = block.y + block.pixelHeight - this.margin;
			this.setDirection(1);
			// With easy controls, an airborne sprite landing on a ceiling flips walkingLeft.
			if (this.mode != 0 && GameView.instance.easyControls) {
			    GameView.instance.walkingLeft = !GameView.instance.walkingLeft;
			}
			break;
		    }
		    case 3: {
			this.setDirection(2);
			// Side-face corner tests compare the previous y against the block's top and bottom
			// edges, using width as the margin.
			if (this.prevY < block.y - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x - this.width / 2 - 1;
				this.posY = block.y - this.height / 2 - 1;
				this.setDirection(0);
				this.rotate(45);
				this.attachSide = 1;
			    } else {
				this.posY = block.y - this.height + this.margin;
				this.posX = block.x - this.width / 2 + 1;
				this.setDirection(0);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			if (this.prevY > block.y + block.pixelHeight - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x - this.width / 2 - 1;
				this.posY = block.y + block.pixelHeight - this.height / 2 + 1;
				this.setDirection(0);
				this.rotate(135);
				this.attachSide = 2;
			    } else {
				this.posY = block.y + block.pixelHeight - this.margin;
				this.posX = block.x - this.width / 2 + 1;
				this.setDirection(1);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			this.posX = block.x - this.height + this.margin;
			this.setDirection(2);
			break;
		    }
		    case 4: {
			this.setDirection(3);
			if (this.prevY < block.y - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x + block.pixelWidth - this.width / 2 + 1;
				this.posY = block.y - this.height / 2 - 1;
				this.setDirection(0);
				this.rotate(-45);
				this.attachSide = 0;
			    } else {
				this.posY = block.y - this.height + this.margin;
				this.posX = block.x + block.pixelWidth - this.width / 2 - 1;
				this.setDirection(0);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			if (this.prevY > block.y + block.pixelHeight - this.width / 2) {
			    if (!GameView.instance.easyControls) {
				this.posX = block.x + block.pixelWidth - this.width / 2 + 1;
				this.posY = block.y + block.pixelHeight - this.height / 2 + 1;
				this.setDirection(0);
				this.rotate(-135);
				this.attachSide = 3;
			    } else {
				this.posY = block.y + block.pixelHeight - this.margin;
				this.posX = block.x + block.pixelWidth - this.width / 2 - 1;
				this.setDirection(1);
			    }
			    this.setVelocity(0.0f, 0.0f);
			    this.smoothVelocity[1] = 0.0f;
			    this.smoothVelocity[0] = 0.0f;
			    break;
			}
			this.posX = block.x + block.pixelWidth - this.margin;
			this.setDirection(3);
			break;
		    }
		    }
		}
		// Attached flat on a face gives sequence 0, hanging at a corner gives sequence 1, and
		// either way the whole chain becomes attached.
		this.updateBox();
		if (this.attachSide == -1) {
		    this.setSequence(0);
		} else {
		    this.setSequence(1);
		}
		this.setState(0);
	    }

	    /**
	     * Sequence 1 picks a frame within the quarter turn: with 10 degrees per frame, heading 135
	     * gives transform ROT270 and frame (135 - 90) / 10 = 4, capped at the last frame. Other
	     * sequences pick only the transform, mirrored when mirrored is set. Anchor 0 places the
	     * frame's top-left corner at the position.
	     */
	    public final void draw(final Graphics graphics) {
		int transform;
		final int frameCount = this.frameCounts[this.sequence];
		if (this.sequence == 1) {
		    if (this.heading < 90 && this.heading >= 0) {
			transform = Sprite.TRANS_NONE;
			this.setFrame(Math.min(this.heading / this.frameAngles[this.sequence], frameCount - 1));
		    } else if (this.heading < 180 && this.heading >= 90) {
			transform = Sprite.TRANS_ROT270;
			this.setFrame(Math.min((this.heading - 90) / this.frameAngles[this.sequence], frameCount - 1));
		    } else if (this.heading < 270 && this.heading >= 180) {
			transform = Sprite.TRANS_ROT180;
			this.setFrame(Math.min((this.heading - 180) / this.frameAngles[this.sequence], frameCount - 1));
		    } else {
			transform = Sprite.TRANS_ROT90;
			this.setFrame(Math.min((this.heading - 270) / this.frameAngles[this.sequence], frameCount - 1));
		    }
		} else if (this.mirrored) {
		    if (this.heading < 90 && this.heading >= 0) {
			transform = Sprite.TRANS_MIRROR;
		    } else if (this.heading < 180 && this.heading >= 90) {
			transform = Sprite.TRANS_MIRROR_ROT270;
		    } else if (this.heading < 270 && this.heading >= 180) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		    } else {
			transform = Sprite.TRANS_MIRROR_ROT90;
		    }
		} else if (this.heading < 90 && this.heading >= 0) {
		    transform = Sprite.TRANS_NONE;
		} else if (this.heading < 180 && this.heading >= 90) {
		    transform = Sprite.TRANS_ROT270;
		} else if (this.heading < 270 && this.heading >= 180) {
		    transform = Sprite.TRANS_ROT180;
		} else {
		    transform = Sprite.TRANS_ROT90;
		}
		graphics.drawRegion(this.image, this.sourceRegion[0], this.sourceRegion[1], this.frameWidths[this.sequence],
		    this.frameHeights[this.sequence], transform, (int) this.posX, (int) this.posY, 0);
	    }
}
