/*
 * Runs one level of a spider game on a MIDP canvas: the constructor loads the spider images and
 * builds the legs sprite with the body and eyes attached as children, loadLevel resets the spider,
 * the shared rope controller and the level data, update moves the spider, camera, objects and
 * countdown each tick, and render draws the matching screen. The int phase drives both update and
 * render: 0 and 2 show the level intro text, 2 also runs a black wipe that switches to 3 once it
 * covers the screen, 3 blinks a go image for two seconds before play phase 1, 5 is entered when
 * time runs out, and 4 draws a scene dialog. Other code reaches this object through the static
 * instance field, and the rope through the static controller. The camera position, timer and HUD
 * digit caches are fields shared between update and render, so a level must be loaded before
 * either is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class SpiderGame {
	
	/**
	 * Set by the constructor; loadLevel reads the spider through it, so it points at the most
	 * recently built game.
	 */
	public static SpiderGame instance;
	
	public Avatar objects;
	public Level level;
    
	/**
	 * Legs sprite and root of the chain; body and eyes are added as its children, and movement,
	 * physics and collision act on this one.
	 */
	public ChainSprite spider;

	public ChainSprite body;
	public ChainSprite eyes;

	public Image legsImage;

	public Image bodyImage;

	public Image eyesImage;

	/**
	 * Read without a null check by update, which collides against it, and by render in phases 1, 3
	 * and 5, which reads its length, so it must be set before play starts.
	 */
	public Block blocks[];

	public static final int anchorA[] = {40, 100};
	public static final int anchorB[] = {30, 10};

	public static final int anchorC[] = {30, 60};

	/**
	 * Zero-based level number. Paths use index + 1, index 12 gets its own background, music track
	 * 5 and no go hint, and nextLevel starts a scene instead of loading when it reaches 5 or 12.
	 */
	public static int levelIndex = 0;
	
	/**
	 * Selects what update and render do; update acts only in phases 1, 3 and 5.
	 */
	public int phase;
	
	/**
	 * Top-left corner of the view in level pixels, x in [0] and y in [1], clamped by updateCamera
	 * to the level bounds.
	 */
	public float[] cameraPos;
	/**
	 * Per-update camera step; updateCamera computes it from the spider's offset from the view
	 * centre plus a lead from its smoothed velocity.
	 */
	public float cameraVelocity[];
	public int levelWidth = 0;

	public int levelHeight = 0;

	/**
	 * Cell size in pixels: 32, or 16 when the screen is narrower than 150 pixels.
	 */
	public int tileSize = 32;
	
	/**
	 * fireWeb sets it to zero when leaving the lower side of a block; a negative value makes a
	 * launch from direction 0 go straight up.
	 */
	public float jumpTimer = 0.0f;
	/**
	 * Seconds spent in phase 3; after 2 the game moves to phase 1, and render uses it to blink the
	 * go image.
	 */
	public float stateTimer = 0.0f;
	public boolean paused = false;
	public Actor target = null;
	public static Rope controller = new Rope();
	public boolean ready = false;
	/**
	 * Alternating font and text entries handed to TextDrawer for the level intro screen.
	 */
	public Object[] hudText = null;
	/**
	 * Counts 0, 1, 2 and wraps, one step per update.
	 */
	public static int frameIndex = 0;
	
	/**
	 * Bounds and centres below are scratch values recomputed on each updateCamera call; they are
	 * left holding the last camera step's values.
	 */
	public int spiderLeft;
	public int spiderRight;
	public int spiderTop;
	public int spiderBottom;
	public int viewLeft;
	public int viewRight;
	public int viewTop;
	public int viewBottom;
	public int focusX;
	public int focusY;
	public int spiderCenterX;
	public int spiderCenterY;
	
	/**
	 * Height in pixels of the black bar drawn from the top of the screen by drawWipe; it grows
	 * while wipeReverse is false and shrinks while it is true.
	 */
	public static int wipeOffset;
	public static boolean wipeReverse = false;
	
	/**
	 * Seconds left in the level. tickTimer counts it down, subtractTime can take more off, and the
	 * HUD is hidden once it is negative.
	 */
	public int timer;
	
	/**
	 * Hundreds, tens and ones of timer, filled by updateDigits and drawn as font frames.
	 */
	public static int[] digits = new int[3];
	
	/**
	 * 14 by 14 pixel cells cut from spriteSheet, holding the digits and HUD icons.
	 */
	public SpriteSheet numberFont;
	public Image spriteSheet;
    public Image goImage;
    
    public SpiderGame() {

		if (GameView.screenWidth < 150) {
			tileSize = 16;
		}

		instance = this;
		phase = 0;
		
		// Load failures here are ignored, so spriteSheet or goImage can stay null and the font
		// built next would then have no image.
		try {
            spriteSheet = Image.createImage("/hires/ui/crouching_spider_static.png");
			goImage = Image.createImage("/hires/ui/go.png");
		} catch (Exception e) {
		}
        
		numberFont = new SpriteSheet(spriteSheet, 14, 14);
        
		
			
			try {

		  legsImage = Image.createImage("/hires/slegs.png");

		  bodyImage = Image.createImage("/hires/spiderbody.png");

		  eyesImage = Image.createImage("/hires/whiteeyesrotation.png");

			} catch (Exception e) {
					e.printStackTrace();
			}

			// Every sprite starts at the current level's start position from levelStarts.
			int levelX = GameView.instance.levelStarts[levelIndex][0];
			int levelY = GameView.instance.levelStarts[levelIndex][1];
			// The eyes have three animation sequences of 24 by 24 pixel cells with 1, 7 and 1
			// frames.
			int eyesWidths[] = {24, 24, 24};

			int eyesHeights[] = {24, 24, 24};

			int eyesFrames[] = {1, 7, 1};

			eyes = new ChainSprite(eyesImage, eyesWidths, eyesHeights, eyesFrames, levelX, levelY, 2);

			// The body has two sequences of 12 by 12 pixel cells with 1 and 7 frames.
			int bodyWidths[] = {12, 12};

			int bodyHeights[] = {12, 12};

			int bodyFrames[] = {1, 7};

			body = new ChainSprite(bodyImage, bodyWidths, bodyHeights, bodyFrames,
															levelX, levelY, 2);

			// The legs have four sequences of 32 by 32 pixel cells with 4, 7, 1 and 2 frames.
			int spiderWidths[] = {32, 32, 32, 32};

			int spiderHeights[] = {32, 32, 32, 32};

			int spiderFrames[] = {4, 7, 1, 2};

			spider = new ChainSprite(legsImage, spiderWidths, spiderHeights,
															 spiderFrames, levelX, levelY, 1);

			// body and eyes are children of spider, so they follow its position.
			spider.addChild(body, 90, -4);

			spider.addChild(eyes, 315, 7);
		   

		 // Sets a 200 second timer, creates empty Level and Avatar holders and zeroes the camera.
		 initialise();
		
	}
  /**
   * Picks the track from the level index: level 12 plays 5, even indices play 2 and odd play 3;
   * for example index 3 plays 3.
   */
  public static void playMusic() {
		if (levelIndex == 12) {
			MidiPlayer.instance.play(5);
		} else {
			if (levelIndex % 2 == 0) {
				MidiPlayer.instance.play(2);
			} else {
				MidiPlayer.instance.play(3);
			}
		}
	}
	
	private void initialise() {
		
		setStartTime(200);
		
		level = new Level();
		objects = new Avatar();
		
		cameraVelocity = new float[2];
		
		cameraVelocity[1] = cameraVelocity[0] = 0;

		cameraPos = new float[2];
		
		cameraPos[1] = cameraPos[0] = 0;
	}
	
	/**
	 * Order matters: the rope and spider are reset and the spider placed at the start before the
	 * level files load, so nothing from the last level carries over.
	 */
	public final void loadLevel(int index) {
		levelIndex = index;
		// Requests a collection before the new level data is created.
		System.gc();
		
		try {

			Avatar.flyCount = 0;
			// Minus one never equals the new timer or the reset fly count, so drawTime and
			// drawFlyCount rebuild their cached digits on the next draw.
			lastTime = -1;
			lastCount = -1;

			levelIndex = index;

			// One-based folder name, so index 0 gives "Levels/Level1".
			final String levelDir = "Levels/Level" + (levelIndex + 1);

			// Binds the shared rope to this spider before releasing and resetting it, so those
			// calls act on the current player.
			SpiderGame.controller.player = instance.spider;

			SpiderGame.controller.release(false);

			instance.spider.contact = null;

			instance.spider.resumeIfFree();

			instance.spider.setVelocity(0, 0);

			SpiderGame.controller.reset();
			// Smoothed velocity feeds the camera lead, so zeroing it stops the view from lurching
			// at the new start.
			instance.spider.smoothVelocity[0] = 0;

			instance.spider.smoothVelocity[1] = 0;

		instance.spider.setState(1);

		instance.spider.setSequence(1);

		instance.spider.attachSide = -1;

		instance.spider.active = true;

		Avatar.Globals.inputLocked = false;
			int levelX = GameView.instance.levelStarts[levelIndex][0];
			int levelY = GameView.instance.levelStarts[levelIndex][1];
			instance.spider.setPosition(levelX, levelY);
			
			// Levels below index 12 share the first level's background but use their own
			// foreground and blocks; index 4 reads "/Levels/Level1/background" and
			// "Levels/Level5/foreground".
			if (levelIndex < 12) {

				  level.loadLevel("/Levels/Level1/background", levelDir
															 + "/foreground", levelDir + "/blocks");

				} else {
					level.loadLevel(levelDir + "/background", levelDir + "/foreground", levelDir + "/blocks");
			}
			// levelStarts entries hold start x, start y and start time.
			setStartTime(GameView.instance.levelStarts[levelIndex][2]);
			objects.loadObjects(levelDir + "/objects");
			stateTimer = 0.0f;
			paused = false;
			// Stops the old track; nextLevel and restart call playMusic after this method returns.
			MidiPlayer.instance.stopCurrent();

		
		hudText = null;

		// The bold title is the level label from strings[7] with the one-based number and a
		// newline, followed by this level's instruction line in the plain font.
		hudText = new Object[] { GameView.instance.boldSmallFont,
														 GameView.instance.strings[7] + " "
															 + String.valueOf(levelIndex + 1) + '\n',
														 GameView.instance.plainSmallFont,
														 GameView.instance.instructionLines[levelIndex] };
			
		} catch (Exception e) {
			System.out.println("****LoadLevel****" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Squared distance avoids a square root; the int result holds while each squared term and
	 * their sum stay below Integer.MAX_VALUE.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
	
	/**
	 * Picks the nearest type 3 actor whose state is nonzero as the off-screen pointer target. It
	 * clears the target when no flies are counted, there are no actors, or menu option 1 is set to
	 * 1. Worked case: with the spider at (0, 0) and flies at (30, 40) and (10, 10), the squared
	 * distances are 2500 and 200, so the second wins.
	 */
	private void findTarget() {
		if (objects == null || Avatar.flyCount <= 0 || objects.actors.length <= 0
				|| GameView.instance.menuScreen.optionValues[1] == 1) {
			target = null;
			return;
		} 
			target = null;

			Actor nearestFly = null;
			int shortestDistanceSquared = Integer.MAX_VALUE;
			if (objects != null) {
				for (int i = 0; i < objects.actors.length; ++i) {

					if (objects.actors[i] != null && objects.actors[i].type == 3
							&& objects.actors[i].state != 0) {

						if (nearestFly != null && nearestFly.type != 3) {
							nearestFly = objects.actors[i];
						}

						if (nearestFly != null) {
							int d;

							if ((d = distanceSquared((int) spider.posX, (int) spider.posY,
									(int) objects.actors[i].posX, (int) objects.actors[i].posY)) < shortestDistanceSquared) {
								shortestDistanceSquared = d;

								nearestFly = objects.actors[i];
							}
						} else {
							nearestFly = objects.actors[i];

							shortestDistanceSquared = distanceSquared((int) spider.posX, (int) spider.posY,
									(int) objects.actors[i].posX, (int) objects.actors[i].posY);
						}
					}
				}
				if (nearestFly != null && nearestFly.type == 3) {
					target = nearestFly;
				}
				// a target that is already on screen needs no pointer
				if (nearestFly != null && target.posX + target.width > cameraPos[0]
						&& target.posY + target.height > cameraPos[1]
						&& target.posX < cameraPos[0] + GameView.screenWidth
						&& target.posY < cameraPos[1] + GameView.screenHeight) {
					target = null;
				}
			}
		
	}
	
	/**
	 * Advances the index and saves progress; index 5 and 12 hand over to scenes 2 and 3 instead of
	 * loading, and any other index loads and starts music with phase 0 showing the intro.
	 */
	public final void nextLevel() {
		System.out.println("activLevel: " + levelIndex);
		MenuScreen.instance.gameInProgress = true;
		levelIndex++;
		phase = 0;
		GameView.instance.saveRecord();
		
		switch (levelIndex) {
		case 5:
			SceneDirector.instance.startScene(2);
			break;

		case 12:
			SceneDirector.instance.startScene(3);
			break;
		default:
			loadLevel(levelIndex);
			playMusic();

			break;
		}
	}

	/**
	 * Paused games and phases other than 1, 3 and 5 do nothing. In play the order is input and
	 * rope, physics and collision, camera, level animation, objects, pointer target, then the
	 * timer.
	 */
	public final void update(float dt) {
		int inputKeys;

		frameIndex++;

		if (frameIndex > 2) {
			frameIndex = 0;
		}

		inputKeys = GameView.instance.keyMask;

		if (!paused) {

			switch (phase) {



			case 3:

			case 1:

			case 5:

				// Default step of 3; mode 0 raises it to 20, and on a grappled web it stays 3.
				float speed = 3.0f;



				if (spider.mode == 0) {
          
					speed = 20;

				} else if (spider.onWeb && Rope.grappledPoints != null) {
           
					speed = 3;

				}



				// Input is ignored while locked and in phase 5; those paths only run physics, and
				// phase 5 also collides first.
				if (!Avatar.Globals.inputLocked && phase != 5) {
          
					spider.margin = 10;



					if ((inputKeys & GameCanvas.LEFT_PRESSED) != 0) { //move left



						// attachSide -1 means the spider is free; other values mean it clings to a
						// side of the contact block, and a key press detaches it onto a
						// neighbouring face.
						if (spider.attachSide == -1) {



							// Without easy controls left simply moves left.
							if (GameView.instance.easyControls) {



								// With easy controls, left and right move along the current
								// facing; walkingLeft swaps which way each facing goes.
								switch (spider.direction) {



								case 0:



									if (GameView.instance.walkingLeft) {



										spider.moveLeft(speed);



									} else {



										spider.moveRight(speed);



									}



									break;



								case 1:



									if (GameView.instance.walkingLeft) {



										spider.moveRight(speed);



									} else {



										spider.moveLeft(speed);



									}



									break;



								case 2:



									if (GameView.instance.walkingLeft) {



										spider.moveDown(speed);



									} else {



										spider.moveUp(-speed);



									}



									break;



								case 3:



									if (GameView.instance.walkingLeft) {



										spider.moveUp(-speed);



									} else {



										spider.moveDown(speed);



									}

			      

									break;

			      

								default:

			      

									break;

			      

								}

			    

							} else {

		     

								spider.moveLeft(speed);

							}

						} else if (spider.attachSide == 0) {

		   

							spider.setDirection(0);

							spider.setSequence(0);

							spider.attachSide = -1;

							// Puts the spider on top of the block, overlapping by margin, centred
							// on its right edge; a block at x 100 with width 64 and a 32 pixel
							// spider gives posX 100 + 64 - 16 - 1 = 147.
							spider.posY = spider.contact.y - spider.height + spider.margin;

							spider.posX = spider.contact.x + spider.contact.pixelWidth - spider.width / 2 - 1;

		     

						} else if (spider.attachSide == 3) {

		     

							spider.setDirection(1);

							spider.setSequence(0);

							spider.attachSide = -1;

							// Puts the spider's top margin pixels above the block's bottom edge,
							// centred on its right edge.
							spider.posY = spider.contact.y + spider.contact.pixelHeight - spider.margin;

							spider.posX = spider.contact.x + spider.contact.pixelWidth - spider.width / 2 - 1;

		     

						}

			    

					} else if ((inputKeys & GameCanvas.RIGHT_PRESSED) != 0) { //move right



						if (spider.attachSide == -1) {



							if (GameView.instance.easyControls) {



								switch (spider.direction) {



								case 0:



									if (GameView.instance.walkingLeft) {



										spider.moveLeft(speed);



									} else {



										spider.moveRight(speed);



									}



									break;



								case 1:



									if (GameView.instance.walkingLeft) {



										spider.moveRight(speed);



									} else {



										spider.moveLeft(speed);



									}



									break;



								case 2:



									if (GameView.instance.walkingLeft) {



										spider.moveDown(speed);



									} else {



										spider.moveUp(-speed);



									}



									break;



								case 3:



									if (GameView.instance.walkingLeft) {



										spider.moveUp(-speed);



										System.out.println("lksdlkjasdadaddaaddaad: ");



									} else {



										spider.moveDown(speed);



									}



									break;



								default:



									break;



								}



							} else {



								spider.moveRight(speed);



							}



						} else if (spider.attachSide == 1) {



							spider.setDirection(0);



							spider.setSequence(0);



							spider.attachSide = -1;



							spider.posY = spider.contact.y - spider.height + spider.margin;



							// Centres the spider on the block's left edge, one pixel inside, on
							// top of the block.
							spider.posX = spider.contact.x - spider.width / 2 + 1;



						} else if (spider.attachSide == 2) {



							spider.setDirection(1);



							spider.setSequence(0);



							spider.attachSide = -1;



							// Same left-edge placement, but just under the block.
							spider.posY = spider.contact.y + spider.contact.pixelHeight - spider.margin;



							spider.posX = spider.contact.x - spider.width / 2 + 1;



						}



					}
          
					if ((inputKeys & GameCanvas.UP_PRESSED) != 0) { //move up

						// Free climbing up needs hard controls and a mode other than 1; easy
						// controls climb through the left and right keys instead.
						if (spider.attachSide == -1 && !GameView.instance.easyControls && spider.mode != 1) {

							spider.moveUp(-speed);

						} else if (spider.attachSide == 2) {
		      

							spider.setDirection(2);

							spider.setSequence(0);

							spider.attachSide = -1;

							spider.posY = spider.contact.y + spider.contact.pixelHeight - spider.width / 2 - 1;

							// Overlaps the spider's right side with the block's left face by
							// margin, level with the bottom of the block.
							spider.posX = spider.contact.x - spider.width + spider.margin;

		      

						} else if (spider.attachSide == 3) {
		      

							spider.setDirection(3);

							spider.setSequence(0);

							spider.attachSide = -1;

							spider.posY = spider.contact.y + spider.contact.pixelHeight - spider.width / 2 - 1;

							// Mirror of the case above, on the block's right face.
							spider.posX = spider.contact.x + spider.contact.pixelWidth - spider.margin;
		      

						}
		    
						// On the web, up shortens the rope by 80 pixels per second, 4 pixels at dt
						// 0.05, and steps the climb animation forward.
						if (spider.onWeb) {
		 
							controller.adjustLength(-80.0f * dt);

							spider.nextFrame();

						}

					} else if ((inputKeys & GameCanvas.DOWN_PRESSED) != 0) { //move down

						if (spider.attachSide == -1 && !GameView.instance.easyControls) {

							// Down only moves the spider when it touches a block or no rope is
							// out, so it cannot walk down while hanging.
							if (spider.contact != null || !controller.active) {

								spider.moveDown(speed);

							}

						} else if (spider.attachSide == 0) {
		        

							spider.setDirection(3);

							spider.setSequence(0);

							spider.attachSide = -1;

							spider.posY = spider.contact.y - spider.height / 2 + 1;

							// Places the spider against the block's right face, its top just above
							// the block's top edge.
							spider.posX = spider.contact.x + spider.contact.pixelWidth - spider.margin;

		        

						} else if (spider.attachSide == 1) {
		        
							spider.setDirection(2);

							spider.setSequence(0);

							spider.attachSide = -1;

							spider.posY = spider.contact.y - spider.width / 2 + 1;

							spider.posX = spider.contact.x - spider.height + spider.margin;
		        
						}
		    		    

						// Down lets out rope at the same rate and plays the animation backward.
						if (spider.onWeb) {
							controller.adjustLength(80.0f * dt);

							spider.previousFrame();

						}

					}

					// The rope updates before the spider's physics with gravity 9.8, and collision
					// against blocks runs last so it corrects the new position.
					SpiderGame.controller.update(dt);

					spider.updatePhysics(dt, 9.8f);
					spider.collide(blocks);
		 	      
				} else {

					if (phase == 5) {
						spider.collide(blocks);

					}
					spider.updatePhysics(dt, 9.8f);

				}
        
				updateCamera();
        
				level.updateAnimation(dt);

				objects.update(dt);

				findTarget();

				// The countdown is frozen during the go display of phase 3.
				if (phase != 3) {
					tickTimer(dt);
				} else {
					stateTimer += dt;
					if (stateTimer > 2) {
						stateTimer = 0;
						phase = 1;
					}
				}

				break;
			}
		}
	}
	
	/**
	 * Moves the camera a sixth of the way toward the spider's centre each call, plus a lead of six
	 * times the horizontal smoothed velocity and five times the vertical one less 1. A spider 60
	 * pixels right of centre at rest gives a step of 10. It then snaps so the spider stays fully
	 * in view and clamps the view to the level.
	 */
	private void updateCamera() {

		if (cameraVelocity[0] > 0) {
			cameraVelocity[0] -= 1;
		} else if (cameraVelocity[0] < 0) {
			cameraVelocity[0] += 1;
		}
		if (cameraVelocity[1] > 0) {
			cameraVelocity[1] -= 1;
		} else if (cameraVelocity[1] < 0) {
			cameraVelocity[1] += 1;
		}
		cameraVelocity[0] = spider.smoothVelocity[0];

		cameraVelocity[1] = spider.smoothVelocity[1];

		spiderLeft = (int) spider.posX;
		spiderRight = (int) spider.posX + spider.width;

		spiderTop = (int) spider.posY;
		spiderBottom = (int) spider.posY + spider.height;

		viewLeft = (int) cameraPos[0];
		viewRight = (int) cameraPos[0] + GameView.screenWidth;
		viewTop = (int) cameraPos[1];
		viewBottom = (int) cameraPos[1] + GameView.screenHeight;
		focusX = ((int) cameraPos[0] + (GameView.halfWidth));
		focusY = ((int) cameraPos[1] + (GameView.halfHeight));
		spiderCenterX = ((int) spider.posX
				+ (spider.width >> 1));
		spiderCenterY = ((int) spider.posY
				+ (spider.height >> 1));
		cameraVelocity[0] = (spiderCenterX - focusX) / 6.0f;
		cameraVelocity[1] = (spiderCenterY - focusY) / 6.0f;

		cameraVelocity[0] += spider.smoothVelocity[0] * 6;

		cameraVelocity[1] += (spider.smoothVelocity[1] - 1.0f) * 5;

		cameraPos[0] += cameraVelocity[0];
		cameraPos[1] += cameraVelocity[1];

		// Snapping keeps the spider's box inside the view even when the smooth step lags.
		if (spiderLeft < viewLeft) {
			cameraPos[0] = Math.max(0, spiderLeft);
		}
		if (spiderRight > viewRight) {
			// Aligns the view's right edge with the spider's right side, but never beyond the
			// level width.
			cameraPos[0] = Math.min(spiderRight, level.levelWidth) - (viewRight - viewLeft);
		}
		if (spiderTop < viewTop) {
			cameraPos[1] =  Math.max(spiderTop, 0);
		}
		if (spiderBottom > viewBottom) {
			cameraPos[1] =  Math.min(spiderBottom, level.levelHeight) - (viewBottom - viewTop);
		}

		focusX = ((int) cameraPos[0] + (GameView.halfWidth));
		focusY = ((int) cameraPos[1] + (GameView.halfHeight));
		spiderCenterX = ((int) spider.posX
				+ (spider.width >> 1));
		spiderCenterY = ((int) spider.posY
				+ (spider.height >> 1));
		
		viewLeft = (int) cameraPos[0];
		viewRight = (int) cameraPos[0] + GameView.screenWidth;
		viewTop = (int) cameraPos[1];
		viewBottom = (int) cameraPos[1] + GameView.screenHeight;
		// Final clamp keeps the view within 0 and level size minus screen size.
		if (viewLeft < 0) {
			cameraPos[0] = 0.0f;
		} else if (viewRight > level.levelWidth) {
			cameraPos[0] = level.levelWidth - (viewRight - viewLeft);
		}

		if (viewTop < 0) {
			cameraPos[1] = 0.0f;
		} else if (viewBottom > level.levelHeight) {
			cameraPos[1] = level.levelHeight - (viewBottom - viewTop);
		}

		// The level draws from this corner.
		level.setViewport((int) cameraPos[0], (int) cameraPos[1]);
	}
	
	/**
	 * Paints the bar and then moves it 20 pixels per call. On a 320 pixel clip it passes the
	 * bottom after 17 calls, flips to shrinking and turns phase 2 into 3; phase 3 keeps calling it
	 * until the bar falls below zero.
	 */
	private void drawWipe(Graphics graphics) {

		graphics.setColor(0, 0, 0);

		graphics.fillRect(0, 0, GameView.screenWidth, wipeOffset);

		if (!wipeReverse) {

			wipeOffset += 20;

			if (wipeOffset > graphics.getClipHeight()) {

				wipeReverse = true;

				if (phase == 2) {

					phase = 3;

				}

			}

		} else {

			wipeOffset -= 20;

			if (wipeOffset < 0) {
				wipeReverse = false;
			}

		}

	}
  
		/**
		 * Phases 0 and 2 draw the intro; 1, 3 and 5 draw the level in camera space, then the HUD
		 * in screen space; 4 draws a scene dialog.
		 */
		public final void render(Graphics graphics) {
			switch (phase) {
			case 0:
			case 2:
				int y;
				// This first draw is wiped by clearScreen; only its returned height is used to
				// centre the second draw, so a 320 pixel screen and 80 pixel text give 120.
				y = TextDrawer.drawText(graphics, hudText,GameView.halfWidth,0 ,
					 GameView.screenWidth - 20, Graphics.HCENTER | Graphics.BASELINE);

			GameView.clearScreen(graphics);

			graphics.setColor(255, 255, 255);

			graphics.setStrokeStyle(Graphics.SOLID);

			TextDrawer.drawText(graphics, hudText, GameView.halfWidth,(GameView.screenHeight - y)>>1, GameView.screenWidth - 20, Graphics.HCENTER | Graphics.BASELINE);

			graphics.setColor(255,114,5);

			graphics.setFont(GameView.boldSmallFont);

			// strings[8] is drawn in orange on the bottom line.
			graphics.drawString(GameView.strings[8], GameView.halfWidth,GameView.screenHeight
					- GameView.boldSmallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);

			drawFlyCount(graphics, 0, 0);

			drawTime(graphics);
			if (phase == 2) {
				drawWipe(graphics);
			}
			break;
		case 4:

			SceneDirector.instance.renderDialog(graphics);
			break;
		case 5:
		case 3:
		case 1:

			level.render(graphics);

			for (int i = 0; i < blocks.length; ++i) {
				blocks[i].draw(graphics);
			}
			
			if (controller.active) {
				Rope.drawRope(graphics);
			}
      
			// In mode 4 the spider is drawn before objects so they cover it; otherwise it is drawn
			// after them, body first, then legs, then eyes.
			if(spider.mode==4){
          
			body.draw(graphics);

			spider.draw(graphics);

			eyes.draw(graphics);
			}
           
			if (target != null) {

				// pointerY is the vertical and pointerX the horizontal position of the pointer. Off
				// screen, each is clamped to an edge and transform picks its rotation. The
				// horizontal choice overwrites the vertical one when both are off screen.
				int pointerY = 0, pointerX = 0, transform = 0;

				graphics.setColor(255, 255, 255);

				if (target.posY < cameraPos[1] + GameView.screenHeight && target.posY > cameraPos[1]) {

					pointerY = (int) target.posY;

				} else if (target.posY < cameraPos[1]) {

					pointerY = (int) cameraPos[1] + 16;
					transform = Sprite.TRANS_NONE;

				} else {

					pointerY = (int) cameraPos[1] + GameView.screenHeight - target.height;
					transform = Sprite.TRANS_ROT180;
				}

				if (target.posX < cameraPos[0] + GameView.screenWidth && target.posX > cameraPos[0]) {

					pointerX = (int) target.posX;

				} else if (target.posX < cameraPos[0]) {

					pointerX = (int) cameraPos[0];
					transform = Sprite.TRANS_ROT270;
				} else {

					pointerX = (int) cameraPos[0] + GameView.screenWidth - target.width;
					transform = Sprite.TRANS_ROT90;
				}

				// Draws the 14x14 pointer cell at x 266 of the sprite sheet, rotated by transform.
				graphics.drawRegion(spriteSheet, 252 + 14, 0, 14, 14, transform, pointerX, pointerY, 0);

			}
			
			objects.draw(graphics);
      
          
			if (spider.mode != 4) {

				// ------------main body stuff------------------
			body.draw(graphics);

			spider.draw(graphics);

			eyes.draw(graphics);

		}
			
			if (phase == 3) {

				// Shows the go cell for 300 ms of every 500, a blink.
				if ((int) (stateTimer * 1000) % 500 < 300) {
					// Drawn while the level's scroll translation is still in place, so the scroll
					// position is added to reach the screen centre.
					graphics.drawRegion(goImage, 0, 32, 32, 32, 0, Level.scrollX + GameView.halfWidth, Level.scrollY
							+ (GameView.halfHeight), Graphics.HCENTER | Graphics.VCENTER);
				}

				if (wipeReverse) {
					drawWipe(graphics);
				}
			}

			if (phase == 5) {
				graphics.setColor(255, 255, 255);

				// Phase 5 shows the fourth 32 pixel cell of the go image, starting at y 96,
				// without blinking.
				graphics.drawRegion(goImage, 0, 32*3, 32, 32, 0, Level.scrollX + GameView.halfWidth, Level.scrollY
						+ (GameView.halfHeight), Graphics.HCENTER | Graphics.VCENTER);
			}


			// Removes whatever translation is set so the HUD lands in screen coordinates.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

			drawHud(graphics);

			break;
		}
	}

	/**
	 * Works in phases 1 and 3: with no rope out it launches one, otherwise it releases the current
	 * one.
	 */
	public final void fireWeb() {

		if ((phase == 1) || (phase == 3)) {

			if (!controller.active || controller.player == null) {
        
				// Clinging to a block stops the spider dead and fires diagonally upward away from
				// it; sides 2 and 3 also set pullsTarget, push off and fix the rope at 60.
				if (spider.contact != null && spider.attachSide != -1) {
 
					switch (spider.attachSide) {

					case 0:

						spider.smoothVelocity[1] = spider.smoothVelocity[0] = 0;

						spider.velocity[1] = spider.velocity[0] = 0;

						SpiderGame.controller.launch(800, -800);

						break;

					case 1:

						spider.smoothVelocity[1] = spider.smoothVelocity[0] = 0;

						spider.velocity[1] = spider.velocity[0] = 0;

						SpiderGame.controller.launch(-800, -800);

						break;

					case 2:
						spider.mirrored = true;

						jumpTimer = 0.0f;
            
						spider.smoothVelocity[1] = spider.smoothVelocity[0] = 0;

						spider.velocity[1] = spider.velocity[0] = 0;

						SpiderGame.controller.launch(800, -800);

						controller.pullsTarget = true;

						spider.pushOff(0.0f);

						controller.ropeLength = 60;
						break;

					case 3:
						spider.mirrored = false;

						jumpTimer = 0.0f;

						spider.smoothVelocity[1] = spider.smoothVelocity[0] = 0;

						spider.velocity[1] = spider.velocity[0] = 0;

						SpiderGame.controller.launch(-800, -800);

						controller.pullsTarget = true;

						spider.pushOff(0.0f);

						controller.ropeLength = 60;
						break;

					}
					return;

				}
				// A free spider fires by facing: direction 0 fires straight up when jumpTimer is
				// negative and otherwise diagonally by mirrored, and direction 1 fires straight up
				// and pulls.
				switch (spider.direction) {

				case 0:

					if (jumpTimer < 0.0f) {
						SpiderGame.controller.launch(0, -800);
					} else if (!spider.mirrored) {
						SpiderGame.controller.launch(-800, -800);
					} else {
						SpiderGame.controller.launch(800, -800);
					}

					break;

				case 1:
					SpiderGame.controller.launch(0, -800);

					controller.pullsTarget = true;

					spider.pushOff(0.0f);

					controller.ropeLength = 60;
					break;
 
         
				case 2:
					SpiderGame.controller.launch(-800, -800);
					break;

				case 3:
					SpiderGame.controller.launch(800, -800);
					break;

				}

			} else {

				controller.release(true);

			}

		}

	}
	
	private void setStartTime(int time) {
		
		timer = time;
		System.out.println("start time: " + time);
	}

	private static void showTimeUpScene() {
		GameView.instance.showLoading(0);
		SceneDirector.instance.startScene(4);
	}
	
	/**
	 * loadLevel replaces this 200 with the level's start time once it reaches that step; phase 0
	 * then shows the intro again.
	 */
	public final void restart() {

		timer = 200;
		
		instance.loadLevel(levelIndex);

		phase = 0;
		playMusic();
	}
	
	private void drawGoHint(Graphics graphics) {

		// Shows the go cell at the right edge while the fly count is zero, except on level 12.
		if (Avatar.flyCount == 0 && levelIndex != 12) {
			graphics.drawRegion(goImage, 0, 0, 32, 32, 0, GameView.screenWidth, GameView.halfHeight, Graphics.RIGHT
					| Graphics.VCENTER);
		}
	}
	
	private void drawHud(Graphics graphics) {

		// A negative timer, reachable through subtractTime, hides the whole HUD.
		if (timer >= 0) {

			drawGoHint(graphics);
      
			drawTime(graphics);
      
			drawFlyCount(graphics, 0, 0);
		}
	}
	
	public final void subtractTime(int decrement) {

		timer -= decrement;

	}
	
	public static float tickAccumulator = 0;
	
	public static int expiredSeconds = 0;
	
	/**
	 * Adds dt to the accumulator and removes one second per call at most; a dt of zero or less
	 * counts as 0.01. After the timer reaches 0, the first two expired seconds set phase 5 and the
	 * third shows the time-up scene when screenState is 1.
	 */
	private void tickTimer(float dt) {
		if (dt <= 0.0f) {
			dt = 1.0f / 100.0f;
		}

		tickAccumulator += dt;
		if (tickAccumulator >= 1.0f) {
			tickAccumulator -= 1.0f;

			if (timer > 0) {
				timer--;
				expiredSeconds = 0;
			} else {
				expiredSeconds++;
				if (expiredSeconds > 2) {

					if (GameView.instance.screenState == 1) {
						showTimeUpScene();
						return;
					}
				} else {
					phase = 5;
				}
			}
		}
	}
	
	/**
	 * Draws four font frames at xPos + 12, + 24, + 36 and + 52.
	 */
	public final void drawLabel(Graphics graphics, int xPos, int yPos) {

		int startx = xPos + 12;
		numberFont.drawFrame(graphics, startx, yPos, 20, 0);

		startx += 12;
		numberFont.drawFrame(graphics, startx, yPos, 1, 0);

		startx += 12;
		numberFont.drawFrame(graphics, startx, yPos, 0, 0);

		startx += 16;
		numberFont.drawFrame(graphics, startx, yPos, 12, 0);
	}
	/**
	 * Values from the last draw, used to skip rebuilding digits; loadLevel sets both to -1.
	 */
	private static int lastCount;
	private static int lastTime;
	private static char digitChars[] ;
	

	
	/**
	 * Draws two icon frames, then one frame per decimal digit of the fly count, 11 pixels apart
	 * from xPos + 28. A count of 12 draws frames 1 and 2 at + 28 and + 39.
	 */
	private void drawFlyCount(Graphics graphics, int xPos, int yPos) {
		if (Avatar.Globals.hudValue != null) {
			numberFont.drawFrame(graphics, xPos, yPos, 14, 0);

			numberFont.drawFrame(graphics, xPos + (14), 2 + yPos, 10, 0);

			xPos += (14) + (14);

			if (lastCount != Avatar.flyCount) {
				// The character array is rebuilt only when the count changes, and each char minus
				// '0' gives the frame index.
				digitChars = Integer.toString(Avatar.flyCount).toCharArray();
			}

			lastCount = Avatar.flyCount;
			int length = digitChars.length;
			for (int i = 0; i < length; i++) {

				numberFont.drawFrame(graphics, xPos + (11 * i), yPos, digitChars[i] - '0', 0);
			}
		}
	}
	
	/**
	 * Digits are recomputed only when timer has changed since the last draw.
	 */
	private void drawTime(Graphics graphics) {
		if (lastTime != timer) {
			updateDigits();
		}
		drawTimeDigits(graphics);

		lastTime = timer;
	}
	
	public static int ones;
	public static int hundreds;
	
	/**
	 * Splits timer into three digits for 0 to 999. For 187: digits[0] = 1, hundreds = 100, the
	 * remaining 87 gives digits[1] = 8 and digits[2] = 7.
	 */
	private void updateDigits() {
		if (timer >= 100) {
			digits[0] = timer / 100;
			hundreds = digits[0] * 100;

			ones = (timer - hundreds) - ((((timer - hundreds) / 10) * 10));

			if (ones < 0) {
				digits[1] = ((timer - hundreds) / 10) - 1;
			} else {
				digits[1] = (timer - hundreds) / 10;
			}

			digits[2] = (timer - hundreds) - (digits[1] * 10);

		} else if (timer >= 10) {
			digits[0] = 0;
			ones = (timer) - (((timer / 10) * 10));

			if (ones < 0) {
				digits[1] = (timer / 10) - 1;
			} else {
				digits[1] = timer / 10;
			}

			digits[2] = timer - (digits[1] * 10);

		} else {
			digits[0] = 0;
			digits[1] = 0;
			digits[2] = timer;
		}
	}
	/**
	 * Frame 12 sits 56 pixels from the right edge, followed by the three digits at 42, 28 and 14
	 * pixels from it, along the top row.
	 */
	private void drawTimeDigits(Graphics graphics) {

		 numberFont.drawFrame(graphics, GameView.screenWidth-56, 0, 12, 0);
		 numberFont.drawFrame(graphics, (GameView.screenWidth-28)-14, 0, digits[0], 0);
	    	 numberFont.drawFrame(graphics, GameView.screenWidth-28, 0, digits[1], 0);
	    	 numberFont.drawFrame(graphics, GameView.screenWidth-14, 0, digits[2], 0);

	}

}
