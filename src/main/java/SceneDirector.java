/*
 * Runs scripted cut-scenes for scene ids 0, 2, 3, 4 and 5 over a loaded level. startScene resets
 * all effect state, loads the level, places the spider parts, the scene props and the camera, and
 * picks a dialog group. Each update tick first advances any running timed effect: camera glide,
 * pause, stone shake, eyes hop, camera shake or dialog. Only when none of them is still running
 * does the tick execute the current step of the scene script, which usually starts a new effect
 * and increments step. render draws the scene through the scene camera, or only the dialog page
 * while a dialog is open. The constructor reads SpiderGame.instance and Avatar.instance, so both
 * must exist before it runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one scene at a time; the constructor publishes itself in the static instance field.
 */
public final class SceneDirector
{
  /**
   * -1 after reset means no scene is running, and update and render then return at once; only
   * startScene sets a real id.
   */
  private int sceneId;
  /**
   * Index into the running scene's script. Most script steps increment it right after starting an
   * effect, while some wait for a position condition first.
   */
  private int step;
  /**
   * Pixel inset for dialog layout: the box is drawn margin/2 in from the left and is screenWidth -
   * margin wide, so 14 gives a 7 px gap on each side.
   */
  public int margin = 14;

  public static SceneDirector instance = null;
  /**
   * Height of the black bars drawn at the top and bottom of the view; camera Y targets add it so
   * content clears the top bar.
   */
  public int screenOffset = 0;

  /**
   * Prop rows of {image index, x, y, frame, mode}, filled in order by addSprite and drawn in that
   * order; it holds at most 10 rows.
   */
  public int[][] spriteTable;
  public int spriteCount;
  /**
   * heroBody (static) and playerBody both take SpiderGame.instance.spider, so moving either moves
   * the same spider.
   */
  public static ChainSprite heroBody;
  public ChainSprite eyes;
  public ChainSprite playerBody;
  public ChainSprite body;
  public boolean showSprites;
  /**
   * Images indexed by a prop row's image index; frameSizes uses the same index.
   */
  public Image[] sceneSprites;
  /**
   * frameSizes[index] is {frame width, frame height}; frames sit side by side in one row of the
   * image, so frame n starts at x = n * width. Row 2 stays {0, 0}.
   */
  public int[][] frameSizes;
  /**
   * Seconds per zzz frame, with frameTimer counting down to the next frame swap.
   */
  public float frameDuration;
  public float frameTimer;
  /**
   * The zzz image holds two frames side by side, so one frame is half its width.
   */
  public int zzzFrameWidth;
  public Image croakImage;
  public Image zzzImage;
  public int zzzX;
  public int zzzY;
  public int zzzFrame;
  public boolean zzzActive;
  /**
   * Set only by scene 5, which picks actors of type 1 and type 5; render draws each only when it
   * is not null.
   */
  public Actor frog;
  public Actor stone;
  /**
   * Frame index used for every type-1 prop; bounceStage 0 means counting up and 1 means counting
   * down.
   */
  public int bounceCount;
  public int bounceStage;
  public boolean bouncing;
  /**
   * Seconds between bounce frame changes.
   */
  public float bounceInterval;
  public float bounceTimer;
  public float moveTimer;
  public boolean moveActive;
  /**
   * Sign of the stone's next 10 px shift; it flips each tick.
   */
  public int moveDirection;
  public float hopTimer;
  public float hopFlipTimer;
  public boolean hopActive;
  public int hopDirection;
  /**
   * Only the top half of the croak image is drawn.
   */
  public int croakHalfHeight;
  public int croakX;
  public int croakY;
  public boolean croakVisible;
  /**
   * World position of the view's top-left corner, used by render and by camera effects.
   */
  public float cameraX, cameraY;
  /**
   * Camera glide endpoints; moveProgress runs from 0 toward 1 at moveSpeed per second.
   */
  public int moveFromX, moveFromY;
  public int moveToX, moveToY;
  public float moveProgress;
  public float moveSpeed;
  /**
   * Per-tick camera offsets; their signs flip each tick so the camera jitters in place.
   */
  public float shakeVx, shakeVy;
  public boolean moving;
  public boolean cameraShaking;
  public float shakeTimer;
  public boolean pauseActive;
  public float pauseTimer;
  /**
   * dialogData group that the scene hands to startDialog.
   */
  public int dialogGroup;
  public boolean dialogActive;
  /**
   * Level block that scenes 2 and 3 place the spider on.
   */
  public Block focusBlock;
  /**
   * Fixed anchors for the silk lines in scene 0, steps 0 to 3. Rows 0 to 2 copy the first three
   * prop positions and row 3 copies the spider start. The lines therefore stay where they began
   * while the props fall.
   */
  public int[][] trackPoints;

  /**
   * The images must load before reset runs, because reset reads their sizes. If loading throws,
   * the catch only prints the trace and the reset call then fails on the null image.
   */
  public SceneDirector()
  {
	  screenOffset = GameView.cellHeight;
    SceneDirector.instance = this;
    this.trackPoints = new int[4][2];
    SceneDirector.heroBody = SpiderGame.instance.spider;
    this.eyes = SpiderGame.instance.eyes;
    this.playerBody = SpiderGame.instance.spider;
    this.body = SpiderGame.instance.body;
    this.spriteTable = new int[10][5];
    this.sceneSprites = Avatar.instance.spriteImages;
	
    this.frameSizes = new int[6][2];

    this.frameSizes[0][0] = 32;
    this.frameSizes[0][1] = 32;

    this.frameSizes[4][0] = 32;
    this.frameSizes[4][1] = 32;

    this.frameSizes[3][0] = 16;
    this.frameSizes[3][1] = 16;

    this.frameSizes[1][0] = 64;
    this.frameSizes[1][1] = 64;

    this.frameSizes[5][0] = 96;
    this.frameSizes[5][1] = 96;

    try
    {
      this.croakImage = Image.createImage("/intro/croak.png");
      this.zzzImage = Image.createImage("/intro/zzz.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    reset();
  }

  /**
   * Returns every effect, the camera and the prop table to idle. Every scene in startScene calls
   * it first, so nothing carries over from the previous scene.
   */
  private void reset()
  {
    for (int i = 0; i < 10; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        // Clears columns 0 to 3 of each row; spriteCount = 0 below is what actually empties the
        // table for drawing.
        this.spriteTable[i][j] = -1;
      }
    }

    this.sceneId = -1;
    this.step = 0;
    this.spriteCount = 0;
	
    this.cameraX = 0.0F;
    this.cameraY = 0.0F;

    this.moving = false;
    this.moveFromX = 0;
    this.moveFromY = 0;
    this.moveSpeed = 0.0F;
    this.moveProgress = 0.0F;
    this.moveToX = 0;
    this.moveToY = 0;

    this.cameraShaking = false;
    this.shakeVx = 0.0F;
    this.shakeVy = 0.0F;
    this.shakeTimer = 0.0F;

    this.frameDuration = 0.0F;
    this.frameTimer = 0.0F;

    // For example, a 64 px wide zzz image gives 32 px per frame.
    this.zzzFrameWidth = (this.zzzImage.getWidth() >> 1);
    this.zzzX = 0;
    this.zzzY = 0;
    this.zzzFrame = 0;
    this.zzzActive = false;

    this.frog = null;
    this.stone = null;

    this.bounceCount = 0;
    this.bounceStage = 0;
    this.bouncing = false;

    // A bounce frame advances every 0.15 s.
    this.bounceInterval = 0.15F;
    this.bounceTimer = 0.0F;
    this.croakHalfHeight = (this.croakImage.getHeight() >> 1);

    this.croakX = 0;
    this.croakY = 0;
    this.croakVisible = false;
    this.moveTimer = 0.0F;
    this.moveActive = false;
    this.moveDirection = 1;

    this.hopTimer = 0.0F;
    this.hopFlipTimer = 0.0F;
    this.hopActive = false;
    this.hopDirection = 1;

    this.pauseActive = false;
    this.pauseTimer = 0.0F;

    this.dialogGroup = 0;
    this.dialogActive = false;
    this.showSprites = true;

    this.focusBlock = null;
    // Spider parts face direction 0 until a scene sets another.
    this.eyes.setDirection(0);
    this.body.setDirection(0);
    this.playerBody.setDirection(0);
  }

  /**
   * Appends one row at spriteCount and increments the count.
   */
  private void addSprite(int type, int x, int y, int frame, int mode)
  {
    this.spriteTable[this.spriteCount][0] = type;
    this.spriteTable[this.spriteCount][1] = x;
    this.spriteTable[this.spriteCount][2] = y;
    this.spriteTable[this.spriteCount][3] = frame;
    this.spriteTable[this.spriteCount][4] = mode;
    this.spriteCount += 1;
  }

  public final void startScene(int id)
  {
    System.out.println(":: SCENESTART ::");
    // Ids other than 0, 2, 3, 4 and 5 return before sceneId is set or music starts, so the
    // previous sceneId stays. dialogGroup is the dialogData group that the scene
    // hands to startDialog.
    switch (id)
    {
    // Intro: loads level 0, puts the spider a quarter of the way across the level at three tiles
    // down, and adds three type-3 props and one type-1 prop.
    case 0:
      reset();

      System.out.println("Setting upp SCENE_GAME_INTRO");

      SpiderGame.instance.loadLevel(0);

      heroBody.setPosition(SpiderGame.instance.levelWidth >> 2, SpiderGame.instance.tileSize * 3);

      // With 16 px type-3 frames, the props land at spider (x-32, y-4), (x+32, y+16) and (x+48,
      // y+8), with frames 2, 2 and 2.
      addSprite(3, (int)heroBody.posX - (frameSizes[3][1] << 1), (int)heroBody.posY - (frameSizes[3][1] >> 2), 2, 2);
      addSprite(3, (int)heroBody.posX + (frameSizes[3][1] << 1), (int)heroBody.posY + frameSizes[3][1], 2, 2);
      addSprite(3, (int)heroBody.posX + (frameSizes[3][1] << 1) + frameSizes[3][1], (int)heroBody.posY + (frameSizes[3][1] >> 1), 2, 3);
      // x = 64 + 32 = 96; y = levelHeight - 64 - tileSize/2, so the prop's bottom sits half a tile
      // above the level's bottom edge.
      addSprite(1, frameSizes[1][0] + (frameSizes[1][0] >> 1), SpiderGame.instance.levelHeight - frameSizes[1][1] - (SpiderGame.instance.tileSize >> 1), 0, 2);

      // playerBody is the same object as heroBody, so the spider shifts 3 left and 7 up before its
      // position is copied into trackPoints[3].
      this.body.posY += 3.0F;
      this.playerBody.posX -= 3.0F;
      this.playerBody.posY -= 7.0F;

      // Snapshot of the start positions, which are used as the silk line ends in render.
      this.trackPoints[0][0] = this.spriteTable[0][1];
      this.trackPoints[0][1] = this.spriteTable[0][2];
      this.trackPoints[1][0] = this.spriteTable[1][1];
      this.trackPoints[1][1] = this.spriteTable[1][2];
      this.trackPoints[2][0] = this.spriteTable[2][1];
      this.trackPoints[2][1] = this.spriteTable[2][2];
      this.trackPoints[3][0] = (int)this.heroBody.posX;
      this.trackPoints[3][1] = (int)this.heroBody.posY;

      this.playerBody.setSequence(3);
      this.eyes.setSequence(2);
      this.dialogGroup = 5;
      break;
    // Middle scene: loads level 5 and stands the spider on block 15.
    case 2:
      reset();
      SpiderGame.instance.loadLevel(5);

      System.out.println("Setting upp SCENE_MIDDLE_SCENE");
      GameView.instance.showLoading(0);

      this.focusBlock = SpiderGame.instance.blocks[15];
      this.dialogGroup = 1;

      // The prop x is the block's right edge minus one screen width, so with the camera set to
      // that x the block's right edge meets the screen's right edge.
      addSprite(1, this.focusBlock.x - GameView.screenWidth + this.focusBlock.pixelWidth, SpiderGame.instance.levelHeight - frameSizes[1][1] - SpiderGame.instance.tileSize / 2, 0, 3);

      this.cameraX = this.spriteTable[0][1];
      // cameraY puts the level's bottom edge (prop bottom plus half a tile) at screenHeight -
      // screenOffset, just on top of the lower black bar.
      this.cameraY = (this.screenOffset + this.spriteTable[0][2] - GameView.screenHeight + frameSizes[1][1] + SpiderGame.instance.tileSize / 2);

      this.heroBody.setSequence(0);
      this.heroBody.setDirection(1);
      // Spider at the block's left edge, sunk a quarter of its height into the block's bottom.
      this.heroBody.setPosition(this.focusBlock.x, this.focusBlock.y + this.focusBlock.pixelHeight - (this.playerBody.height >> 2));

      // Body goes two eighths of the spider width to the right and a quarter of its height down;
      // the eyes then sit three eighths of the body width left of the body.
      this.body.setPosition((int)(this.playerBody.posX + (this.playerBody.width >> 3) + (this.playerBody.width >> 3)), (int)(this.playerBody.posY + (this.playerBody.height >> 2)));

      this.eyes.setPosition((int)(this.body.posX - (this.body.width >> 2) - (this.body.width >> 3)), (int)this.body.posY);
      break;
    // Boss intro: loads level 12 and stands the spider near the right edge of block 0.
    case 3:
      reset();
      SpiderGame.instance.loadLevel(12);
      System.out.println("Setting upp SCENE_BOSS_INTRO");
      GameView.instance.showLoading(0);
      this.focusBlock = SpiderGame.instance.blocks[0];
      this.dialogGroup = 2;

      // cameraX below works out to the block's right edge minus one tile. The prop's right edge
      // then meets the screen's right edge.
      addSprite(1, this.focusBlock.x + this.focusBlock.pixelWidth - SpiderGame.instance.tileSize + GameView.screenWidth - frameSizes[1][0], SpiderGame.instance.levelHeight - frameSizes[1][1] - SpiderGame.instance.tileSize / 2, 0, 2);

      this.cameraX = (this.spriteTable[0][1] - GameView.screenWidth + frameSizes[1][0]);
      this.cameraY = (this.screenOffset + this.spriteTable[0][2] - GameView.screenHeight + frameSizes[1][1] + SpiderGame.instance.tileSize / 2);

      this.heroBody.setSequence(0);
      this.heroBody.setDirection(3);
      this.heroBody.setPosition(this.focusBlock.x + this.focusBlock.pixelWidth - (this.playerBody.width >> 2), this.focusBlock.y + this.focusBlock.pixelHeight - this.playerBody.width);

      this.body.setPosition((int)(this.playerBody.posX + (this.playerBody.width >> 2) + (this.playerBody.width >> 3)), (int)(this.playerBody.posY + (this.playerBody.height >> 2)));

      this.eyes.setPosition((int)(this.body.posX + (this.body.width >> 3)), (int)(this.body.posY + (this.body.height >> 4)));
      break;
    // Level failed: no level load and no props; the script only shows dialog group 0.
    case 4:
      reset();
      System.out.println("Setting upp SCENE_LEVEL_FAILED");
      GameView.instance.showLoading(0);
      this.dialogGroup = 0;
      break;
    case 5:
      reset();
      // Spider parts are not drawn in the usual layer; render draws them after the frog and the
      // stone for this scene.
      this.showSprites = false;

      this.heroBody.setPosition((int)SpiderGame.instance.spider.posX, (int)SpiderGame.instance.spider.posY);

      // Neither loop breaks, so the last actor of each type wins. Type 1 becomes the frog and type
      // 5 the stone.
      for (int i = 0; i < Avatar.instance.actors.length; i++)
      {
        if (Avatar.instance.actors[i].type != 1)
          continue;
        this.frog = Avatar.instance.actors[i];
      }
      for (int i = 0; i < Avatar.instance.actors.length; i++)
      {
        if (Avatar.instance.actors[i].type != 5)
          continue;
        this.stone = Avatar.instance.actors[i];
      }

      // Centres the 96 px stone horizontally: cameraX = stoneX + 48 - halfWidth.
      this.cameraX = ((int)this.stone.posX - GameView.halfWidth + (frameSizes[5][0] >> 1));
      this.cameraY = ((int)this.stone.posY - this.screenOffset);

      this.dialogGroup = 4;
      break;
	  default:
		return;
    }
    // Reached only for known ids, so music starts only when a scene actually begins.
    this.sceneId = id;

    MidiPlayer.instance.play(0);
  }

  private void startCameraShake(float vx, float vy, float duration)
  {
    this.shakeVx = vx;
    this.shakeVy = vy;
    this.shakeTimer = duration;
    this.cameraShaking = true;
  }

  /**
   * The camera moves by +v, then -v, then +v again, so it returns to its start after an even
   * number of ticks. The tick that takes the timer to 0 or below still applies a shift and returns
   * false.
   */
  private boolean updateCameraShake(float dt)
  {
    this.shakeTimer -= dt;

    if (this.shakeTimer <= 0.0F)
    {
      this.cameraShaking = false;
    }
    this.cameraX += this.shakeVx;
    this.cameraY += this.shakeVy;

    this.shakeVx = (-this.shakeVx);
    this.shakeVy = (-this.shakeVy);

    return this.cameraShaking;
  }

  private void startHop(float timer)
  {
    this.hopTimer = timer;
    this.hopActive = true;
  }

  /**
   * hopFlipTimer starts at 0, so the first tick flips hopDirection at once and the eyes move 1 px
   * up. After that it reverses every 0.2 s.
   */
  private boolean updateHop(float dt)
  {
    this.hopTimer -= dt;

    this.hopFlipTimer -= dt;
    if (this.hopFlipTimer < 0.0F)
    {
      this.hopFlipTimer = 0.2F;
      this.hopDirection = (-this.hopDirection);
    }

    // Moves 1 px per tick whatever dt is, so the hop height depends on the frame rate.
    SpiderGame.instance.eyes.posY += this.hopDirection; 

    if (this.hopTimer < 0.0F)
    {
      this.hopActive = false;
    }
    return this.hopActive;
  }

  private void startMoveTimer(float timer)
  {
    this.moveTimer = timer;

    this.moveActive = true;
  }

  /**
   * Shakes stone 10 px each tick in alternating directions; it ends at its start only after
   * an even number of ticks.
   */
  private boolean updateMove(float dt)
  {
    this.moveTimer -= dt;

    this.stone.posX += 10 * this.moveDirection;

    this.moveDirection = (-this.moveDirection);

    // Once moveTimer drops below 0, this tick's shift still applies, then the effect ends.
    if (this.moveTimer < 0.0F)
    {
      this.moveActive = false;
    }
    return this.moveActive;
  }

  /**
   * Starts from the current camera position truncated to int, so chained glides continue from
   * wherever the last one stopped.
   */
  private void startMoveTo(int toX, int toY, float speed)
  {
    this.moveFromX = (int)this.cameraX;
    this.moveFromY = (int)this.cameraY;

    this.moveToX = toX;
    this.moveToY = toY;
    this.moveSpeed = speed;
    this.moving = true;
    this.moveProgress = 0.0F;
  }

  /**
   * Camera = from + (to - from) * progress, clamped to the level, with progress read before it
   * grows. For example, from 0 to 200 at progress 0.5 gives 100. A speed of 0.15 takes about 6.7 s
   * and 0.5 about 2 s. The tick that reads progress >= 1 sets moving to false.
   */
  private boolean updateMoveTo(float dt)
  {
    this.cameraX = (Math.max(0.0F, Math.min(this.moveFromX + (this.moveToX - this.moveFromX) * this.moveProgress, Level.instance.levelWidth - GameView.screenWidth)));
    this.cameraY = (Math.min(Math.max(this.moveFromY + (this.moveToY - this.moveFromY) * this.moveProgress, 0.0F), Level.instance.levelHeight - GameView.screenHeight));
    this.moving = (this.moveProgress < 1.0F);
    this.moveProgress += this.moveSpeed * dt;
    return this.moving;
  }

  /**
   * frameDuration is in seconds; scene 0 passes 1, so the zzz swaps frames once a second.
   */
  private void startZzz(int x, int y, int frameDuration)
  {
    this.zzzFrame = 0;
    this.zzzActive = true;
    this.zzzX = x;
    this.zzzY = y;
    this.frameTimer = frameDuration;
    this.frameDuration = frameDuration;
  }

  /**
   * Alternates between frames 0 and 1; it only stops when stopZzz runs.
   */
  private void updateZzz(float dt)
  {
    this.frameTimer -= dt;

    if (this.frameTimer <= 0.0F)
    {
      this.zzzFrame += 1;
      if (this.zzzFrame > 1)
      {
        this.zzzFrame = 0;
      }
      this.frameTimer = this.frameDuration;
    }
  }

  private void stopZzz()
  {
    this.zzzActive = false;
  }

  private void showCroak(int x, int y)
  {
    this.croakVisible = true;
    this.croakX = x;
    this.croakY = y;
  }

  /**
   * Worked timing: the count goes 0, 1, 2 (stage flips to 1), 1, 0, then -1, which is clamped to 0
   * and ends the bounce. That makes frames 0-1-2-1-0 at 0.15 s each, about 0.75 s in total.
   */
  private void startBounce()
  {
    this.bouncing = true;
    this.bounceTimer = this.bounceInterval;
    this.bounceCount = 0;
    this.bounceStage = 0;
  }

  private boolean updateBounce(float dt)
  {
    this.bounceTimer -= dt;
    if (this.bounceTimer <= 0.0F)
    {
      this.bounceTimer = this.bounceInterval;
      if (this.bounceStage == 0)
      {
        this.bounceCount += 1;
        if (this.bounceCount >= 2)
        {
          this.bounceStage += 1;
        }
      } else {
        this.bounceCount -= 1;
        if (this.bounceCount < 0)
        {
          this.bounceCount = 0;
          this.bouncing = false;
        }
      }
    }
    return this.bouncing;
  }

  private void hideCroak()
  {
    this.croakVisible = false;
  }

  private void startPause(float timer)
  {
    this.pauseActive = true;
    this.pauseTimer = timer;
  }

  /**
   * Ends when the timer goes below 0; the timer is clamped back to 0.
   */
  private boolean updatePause(float dt)
  {
    this.pauseTimer -= dt;
    if (this.pauseTimer < 0.0F)
    {
      this.pauseTimer = 0.0F;
      this.pauseActive = false;
    }
    return this.pauseActive;
  }

  /**
   * dialogData rows read as {group, layout, display ms, dialogEntries index}. This jumps dialogRow
   * to the first row of the target group; with no match, dialogRow keeps its old value.
   */
  private void startDialog(int group)
  {
    // Resets the per-row clock so the first row gets its full display time.
    GameView.instance.sceneTime = 0.0F;
    this.dialogActive = true;

    GameView.instance.setScreen(0);
    GameView.instance.dialogGroup = group;
    for (int i = 0; i < GameView.instance.dialogData.size(); i++)
    {
      int[] data = (int[])GameView.instance.dialogData.elementAt(i);
      if (data[0] != group) continue;

      GameView.instance.dialogRow = i;
	  return;
    }
  }

  private void closeDialog()
  {
    // Rewinding to row 0 keeps dialogRow a valid index for the next updateDialog or renderDialog.
    this.dialogActive = false;
    GameView.instance.dialogRow= 0;
  }

  /**
   * Shows consecutive rows of one group, each for its row[2] milliseconds, and closes the dialog
   * when the next row starts another group or the list ends. closeDialog sets dialogRow back to 0
   * so renderDialog never indexes past the end.
   */
  private void updateDialog(float dt)
  {
    GameView gv = GameView.instance;
    int[] row = (int[])gv.dialogData.elementAt(gv.dialogRow);

    if (gv.sceneTime > row[2])
    {
      // When the next row belongs to another group, the dialog closes without advancing, so rows
      // of the next group are never shown here.
      if ((gv.dialogRow < gv.dialogData.size() - 1) && (row[0] != ((int[])gv.dialogData.elementAt(gv.dialogRow + 1))[0]))
      {
        closeDialog();
      }
      else
      {
        gv.dialogRow += 1;
        gv.sceneTime = 0.0F;
        if (gv.dialogRow >= gv.dialogData.size())
        {
          closeDialog();
        }
      }
    }
    // sceneTime counts milliseconds. A row with row[2] = 3000 stays up until about 3 s have
    // passed.
    gv.sceneTime += 1000.0F * dt;
  }

  /**
   * Blocking effects (move-to, pause, stone shake, hop, camera shake, dialog) return early while
   * running, so the scene step advances only after all of them finish. An effect that ends this
   * tick lets the script advance in the same tick. Zzz and bounce run alongside the script, but
   * bounce is skipped while a move-to is still running.
   */
  public final void update(float dt)
  {
    // Nothing runs before startScene has set a known scene id.
    if (this.sceneId < 0) return;

    if (this.zzzActive)
    {
      updateZzz(dt);
    }
    // Bounce, checked below, is skipped while a glide is running. Zzz, above, always animates.
    if ((this.moving) && (updateMoveTo(dt)))
    {
      return;
    }
    if (this.bouncing)
    {
      updateBounce(dt);
    }
    if ((this.pauseActive) && (updatePause(dt)))
    {
      return;
    }

    if ((this.moveActive) && (updateMove(dt)))
    {
      return;
    }
	
    if ((this.hopActive) && (updateHop(dt)))
    {
      return;
    }

    if ((this.cameraShaking) && (updateCameraShake(dt)))
    {
      return;
    }

    // updateDialog may close the dialog, and then the script continues in the same tick.
    if (this.dialogActive) {
	  updateDialog(dt);
	  if (this.dialogActive) {
		return;
	  }
	}

    switch (this.sceneId)
    {
    case 0:
      switch (this.step)
      {
      case 0:
        // Glides the camera so the spider is centred horizontally at y 10, at speed 0.15 (about
        // 6.7 s). The zzz sits 32 px above the spider.
        startMoveTo((int)this.playerBody.posX - GameView.halfWidth, 10, 0.15F);

        startZzz((int)this.heroBody.posX, (int)this.heroBody.posY - (frameSizes[3][1] << 1), 1);
        this.step += 1;
        break;

      case 1:
        startPause(2.0F);
        this.step += 1;
        break;

      case 2:
        stopZzz();
        // The camera shakes 2 px for 1 s while the croak shows and the spider parts switch
        // sequence.
        startCameraShake(2.0F, 2.0F, 1.0F);

        showCroak(SpiderGame.instance.levelWidth >> 2, (int)this.playerBody.posY + this.croakImage.getHeight());

        this.heroBody.setSequence(2);
        this.eyes.setSequence(0);
        this.step += 1;
        break;

      case 3:
        hideCroak();
        // Props and spider parts fall 100 px per second. The step ends once the spider's world y
        // passes the screen height.
        this.spriteTable[0][2] = (int)(this.spriteTable[0][2] + 100.0F * dt);
        this.spriteTable[1][2] = (int)(this.spriteTable[1][2] + 100.0F * dt);
        this.spriteTable[2][2] = (int)(this.spriteTable[2][2] + 100.0F * dt);

        this.eyes.translate(0.0F, 100.0F * dt);
        this.body.translate(0.0F, 100.0F * dt);
        this.playerBody.translate(0.0F, 100.0F * dt);

        if (this.heroBody.posY > GameView.screenHeight)
        {
          this.step += 1;
        }
        break;

      case 4:
        hideCroak();

        // Parks the three type-3 props above the level at y -20.
        this.spriteTable[0][2] = -20;
        this.spriteTable[1][2] = -20;
        this.spriteTable[2][2] = -20;

        this.showSprites = false;

        // Centres the 64 px frog prop (row 3) horizontally, and aligns the level bottom with the
        // lower bar as in startScene.
        this.cameraX = (this.spriteTable[3][1] + (frameSizes[1][0] >> 1) - GameView.halfWidth);

        this.cameraY = (this.screenOffset + this.spriteTable[3][2] + frameSizes[1][1] - GameView.screenHeight + (SpiderGame.instance.tileSize >> 1));

        startPause(1.0F);
        this.step += 1;
        break;

      case 5:
        // Steps 5 to 9 alternate: a bounce with a croak for 1 s, then no croak for 1 s. The croak
        // appears above the frog, then at the view's right edge, then at its left edge.
        startBounce();
        showCroak(this.spriteTable[3][1], this.spriteTable[3][2] - 50);
        startPause(1.0F);
        this.step += 1;
        break;

      case 6:
        hideCroak();
        startPause(1.0F);
        this.step += 1;
        break;

      case 7:
        startBounce();
        showCroak((int)this.cameraX + GameView.screenWidth - this.croakImage.getWidth(), this.spriteTable[3][2] - (this.croakImage.getWidth() >> 1));
        startPause(1.0F);
        this.step += 1;
        break;

      case 8:
        hideCroak();
        startPause(1.0F);
        this.step += 1;
        break;

      case 9:
        startBounce();
        showCroak((int)this.cameraX, this.spriteTable[3][2] - this.croakImage.getWidth());
        startPause(1.0F);
        this.step += 1;
        this.playerBody.setSequence(3);
        break;

      case 10:
        this.showSprites = true;

        // The camera snaps to the spider. Its parts rise 20 px per second, animating, until the
        // spider's world y is above halfHeight.
        this.cameraX = (this.heroBody.posX - GameView.halfWidth);
        this.cameraY = this.screenOffset;

        this.eyes.translate(0.0F, -20.0F * dt);
        this.body.translate(0.0F, -20.0F * dt);
        this.playerBody.translate(0.0F, -20.0F * dt);
        this.playerBody.nextFrame();
		
        if (this.heroBody.posY < GameView.halfHeight)
        {
          this.step += 1;
        }
        break;

      case 11:
        this.dialogActive = true;
        startDialog(this.dialogGroup);
        this.step += 1;
        break;

      case 12:
        // step is not incremented here, so these calls repeat on every tick that reaches this
        // step.
        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(0);
		SpiderGame.playMusic();
        break;
      }
      break;
    case 2:
      switch (this.step) {
      case 0:
        // Clears both velocity pairs, then calls updatePhysics once with 0 as its second argument
        // before a 3 s pause.
        this.heroBody.smoothVelocity[0] = 0.0F;
        this.heroBody.smoothVelocity[1] = 0.0F;
        this.heroBody.velocity[0] = 0.0F;
        this.heroBody.velocity[1] = 0.0F;
        this.heroBody.updatePhysics(dt, 0.0F);
        startPause(3.0F);
        this.step += 1;
        break;

      case 1:
        startDialog(this.dialogGroup);
        this.step += 1;
        break;

      case 2:
        // phase is set to 0 before level 5 loads; onKeyPressed does the same for this scene.
        SpiderGame.instance.phase = 0;

        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(5);
		SpiderGame.playMusic();
        break;
      }
      break;
    case 3:
      switch (this.step)
      {
      case 0:
        this.heroBody.smoothVelocity[0] = 0.0F;
        this.heroBody.smoothVelocity[1] = 0.0F;
        this.heroBody.velocity[0] = 0.0F;
        this.heroBody.velocity[1] = 0.0F;
        this.heroBody.updatePhysics(dt, 0.0F);
        startPause(3.0F);
        this.step += 1;
        break;

      case 1:
        startDialog(this.dialogGroup);
        this.step += 1;
        break;

      case 2:
        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(12);
		SpiderGame.playMusic();
        break;
      }
      break;
    case 4:
      switch (this.step)
      {
      case 0:
        this.dialogActive = true;
        startDialog(this.dialogGroup);
        this.step += 1;
        System.out.println("setup dialog");
        break;

      // Reached once the group 0 dialog has closed; the game restarts.
      case 1:
        GameView.instance.showLoading(1);
        SpiderGame.instance.restart();
        break;
      }
      break;
    case 5:
      switch (this.step)
      {
      case 0:
        SpiderGame.instance.spider.smoothVelocity[0] = 0.0F;
        SpiderGame.instance.spider.smoothVelocity[1] = 0.0F;
        SpiderGame.instance.spider.velocity[0] = 0.0F;
        SpiderGame.instance.spider.velocity[1] = 0.0F;
        SpiderGame.instance.spider.updatePhysics(dt, 0.0F);
        // The stone shakes for 2 s before it falls.
        startMoveTimer(2.0F);
        this.step += 1;
        break;

      case 1:
        // The stone falls 200 px per second with the camera following. The drop ends when the
        // stone's bottom (y + 96) passes the frog's bottom (y + 64), and the camera then centres
        // the frog vertically.
        this.stone.posY += 200.0F * dt;

        this.cameraY = (this.stone.posY - this.screenOffset);

        if (this.stone.posY + frameSizes[5][1] > (int)this.frog.posY + frameSizes[1][1])
        {
          this.cameraY = ((int)this.frog.posY - GameView.halfHeight + (frameSizes[1][1] >> 1));

          this.step += 1;
        }
        break;

      case 2:
        // Impact shake: 5 px for 1.5 s, followed by a 2 s pause.
        startCameraShake(5.0F, 5.0F, 1.5F);
        this.step += 1;
        break;

      case 3:
        startPause(2.0F);
        this.step += 1;
        break;

      case 4:
        SpiderGame.instance.eyes.setSequence(2);
        SpiderGame.instance.spider.smoothVelocity[0] = 0.0F;
        SpiderGame.instance.spider.smoothVelocity[1] = 0.0F;
        SpiderGame.instance.spider.velocity[0] = 0.0F;
        SpiderGame.instance.spider.velocity[1] = 0.0F;
        SpiderGame.instance.spider.updatePhysics(dt, 0.0F);

        // Glides the camera back to centre the spider, with X clamped to the level, at speed 0.5
        // (about 2 s).
        startMoveTo(Math.max(0, Math.min((int)SpiderGame.instance.spider.posX - GameView.halfWidth, Level.instance.levelWidth - GameView.screenWidth)), (int)SpiderGame.instance.spider.posY - GameView.halfHeight, 0.5F);

        this.step += 1;
        break;

      case 5:
        // The eyes hop for 3 s before the final dialog.
        startHop(3.0F);
        this.step += 1;
        break;

      case 6:
        this.dialogActive = true;
        startDialog(this.dialogGroup);
        this.step += 1;
        break;

      case 7:
        // Like step 12 of scene 0, this step does not advance and runs on every tick.
        GameView.instance.setScreen(3);
      }
      break;
    }
  }

  /**
   * FIRE skips the running scene by doing the same calls as that scene's final step.
   */
  public final void onKeyPressed(int key)
  {
    switch (key)
    {
    case Canvas.FIRE:
      if (this.sceneId == 0)
      {
        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(0);
		SpiderGame.playMusic();
        // For scene 0 the skip also sets phase to 0, which step 12 of its script does not do;
        // scene 2's last step does set it.
        SpiderGame.instance.phase = 0;
      }
      else if (this.sceneId == 4)
      {
        GameView.instance.showLoading(1);
        SpiderGame.instance.restart();
      }
      else if (this.sceneId == 2)
      {
        SpiderGame.instance.phase = 0;
        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(5);
		SpiderGame.playMusic();
      }
      else if (this.sceneId == 3)
      {
        GameView.instance.showLoading(1);
        SpiderGame.instance.loadLevel(12);
		SpiderGame.playMusic();
      }
      else if (this.sceneId == 5)
      {
        GameView.instance.setScreen(3);
      }
    }
  }

  /**
   * Draws body over spider and eyes over body.
   */
  private static void drawActors(Graphics g)
  {
    SpiderGame.instance.spider.draw(g);
    SpiderGame.instance.body.draw(g);
    SpiderGame.instance.eyes.draw(g);
  }

  private void drawSprite(Graphics g, int i)
  {
    // A mode outside 0-3 draws untransformed.
    int transform = Sprite.TRANS_NONE;
    switch (this.spriteTable[i][4])
    {
    case 0:
      transform = Sprite.TRANS_ROT90;
      break;
    case 1:
      transform = Sprite.TRANS_ROT180;
      break;
    case 2:
      transform = Sprite.TRANS_MIRROR;
      break;
    case 3:
      transform = Sprite.TRANS_NONE;
      break;
	}

    // Type-1 props take their frame from bounceCount instead of column 3. With 64 px frames and
    // bounceCount 2, the source x is 128; a type-3 row with frame 2 starts at 2 * 16 = 32.
    if (this.spriteTable[i][0] != 1)
    {
      g.drawRegion(this.sceneSprites[this.spriteTable[i][0]], this.spriteTable[i][3] * this.frameSizes[this.spriteTable[i][0]][0], 0, this.frameSizes[this.spriteTable[i][0]][0], this.frameSizes[this.spriteTable[i][0]][1], transform, this.spriteTable[i][1], this.spriteTable[i][2], 0);
    }
    else
    {
      g.drawRegion(this.sceneSprites[this.spriteTable[i][0]], this.bounceCount * this.frameSizes[this.spriteTable[i][0]][0], 0, this.frameSizes[this.spriteTable[i][0]][0], this.frameSizes[this.spriteTable[i][0]][1], transform, this.spriteTable[i][1], this.spriteTable[i][2], 0);
    }
  }

  public final void render(Graphics g)
  {
    // Nothing is drawn until startScene has set a known scene id.
    if (this.sceneId < 0) return;

    // An open dialog replaces the whole scene view.
    if (this.dialogActive)
    {
      renderDialog(g);
      return;
    }

    // Graphics.translate is relative, so subtracting the current offset returns the origin to 0
    // before each new offset.
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    // The sky fill is shifted down by screenOffset, so it starts below the top bar.
    g.translate(GameView.cameraX + (int) -this.cameraX, GameView.cameraY + (int) (-this.cameraY + this.screenOffset));
    g.setColor(0, 168, 255);   
    g.fillRect((int)this.cameraX, (int)this.cameraY, GameView.screenWidth, GameView.screenHeight );
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    g.translate(GameView.cameraX, GameView.cameraY);

    // Level tiles get only the GameView offset; the camera reaches them through setViewport
    // instead of translation.
    Level.instance.setViewport((int)this.cameraX, (int)this.cameraY);
    Level.instance.render(g);

    g.translate(-g.getTranslateX(), -g.getTranslateY());
    // World layer: objects are drawn at their world coordinates minus the camera position.
    g.translate(GameView.cameraX + (int) -this.cameraX, GameView.cameraY + (int) -this.cameraY);

    switch (this.sceneId)
    {
    case 0:
      switch (this.step)
      {
      case 0:
      case 1:
      case 2:
      case 3:
        // White dotted silk lines run from world y 0 down to the centre of each of the three
        // type-3 props and of the spider, using the trackPoints snapshot.
        g.setColor(16777215);
        g.setStrokeStyle(Graphics.DOTTED);

        g.drawLine(this.trackPoints[0][0] + (frameSizes[this.spriteTable[0][0]][0] >> 1), 0, this.trackPoints[0][0] + (frameSizes[this.spriteTable[0][0]][0] >> 1), this.trackPoints[0][1] + (frameSizes[this.spriteTable[0][0]][1] >> 1));

        g.drawLine(this.trackPoints[1][0] + (frameSizes[this.spriteTable[1][0]][0] >> 1), 0, this.trackPoints[1][0] + (frameSizes[this.spriteTable[1][0]][0] >> 1), this.trackPoints[1][1] + (frameSizes[this.spriteTable[0][0]][1] >> 1));

        g.drawLine(this.trackPoints[2][0] + (frameSizes[this.spriteTable[2][0]][0] >> 1), 0, this.trackPoints[2][0] + (frameSizes[this.spriteTable[2][0]][0] >> 1), this.trackPoints[2][1] + (frameSizes[this.spriteTable[0][0]][1] >> 1));

        g.drawLine(this.trackPoints[3][0] + (this.playerBody.width >> 1), 0, this.trackPoints[3][0] + (this.playerBody.width >> 1), this.trackPoints[3][1] + (this.playerBody.height >> 1));
        break;
      case 10:
        g.setColor(16777215);

        // During the climb, a single silk line follows the spider's live position.
        g.drawLine((int)this.playerBody.posX + (this.playerBody.width >> 1), 0, (int)this.playerBody.posX + (this.playerBody.width >> 1), (int)this.playerBody.posY + (this.playerBody.height >> 1));
      }
      break;
    case 5:
      // Scene 5 draws the spider's silk line only while its mode is 1.
      if (SpiderGame.instance.spider.mode == 1)
      {
        g.setColor(16777215);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine((int)(SpiderGame.instance.spider.posX + SpiderGame.instance.spider.width / 2), 0, (int)(SpiderGame.instance.spider.posX + SpiderGame.instance.spider.width / 2), (int)(SpiderGame.instance.spider.posY + SpiderGame.instance.spider.height / 2));
      }

    }

    // Later draws cover earlier ones: actors, blocks, zzz, croak, props, frog, stone, then the
    // scene 5 spider parts.
    if (this.showSprites)
    {
      drawActors(g);
    }
    for (int i = 0; i < SpiderGame.instance.blocks.length; i++)
    {
      if (SpiderGame.instance.blocks[i].active)
        SpiderGame.instance.blocks[i].draw(g);
    }
    if (this.zzzActive)
    {
      g.drawRegion(this.zzzImage, this.zzzFrame * this.zzzFrameWidth, 0, this.zzzFrameWidth, this.zzzImage.getHeight(), 0, this.zzzX, this.zzzY, 0);
    }
    if (this.croakVisible)
    {
      g.drawRegion(this.croakImage, 0, 0, this.croakImage.getWidth(), this.croakHalfHeight, 0, this.croakX, this.croakY, 0);
    }

    for (int i = 0; i < this.spriteCount; i++)
    {
      drawSprite(g, i);
    }
    if (this.frog != null)
    {
      this.frog.draw(g);
    }
    if (this.stone != null)
    {
      this.stone.draw(g);
    }

    if (this.sceneId == 5)
    {
      SpiderGame.instance.spider.draw(g);
      SpiderGame.instance.body.draw(g);
      SpiderGame.instance.eyes.draw(g);
    }

    // The black bars, each screenOffset tall, are drawn last so they cover anything that spills
    // into them.
    g.setColor(0);
    g.fillRect((int)this.cameraX, (int)this.cameraY, GameView.screenWidth, this.screenOffset);
    g.fillRect((int)this.cameraX, (int)this.cameraY + GameView.screenHeight - this.screenOffset, GameView.screenWidth, this.screenOffset);
  }

  public final void renderDialog(Graphics g)
  {
    GameView.clearScreen(g);
    g.setColor(255, 255, 255);
    g.setStrokeStyle(Graphics.SOLID);
    GameView gv = GameView.instance;
    // The current dialogData row: page[1] picks the layout and page[3] indexes dialogEntries.
    int[] page = (int[])gv.dialogData.elementAt(gv.dialogRow);
    g.setFont(GameView.boldSmallFont);
    // Layout 0 shows the spider slide at the top with the text box in the lower half; any other
    // value shows the frog slide at the bottom with the box at the top.
    if (page[1] == 0)
    {
      g.drawImage(GameView.spiderSlide, GameView.halfWidth, 0, Graphics.HCENTER | Graphics.TOP);

      // Text starts margin/2 below the screen centre and wraps within screenWidth - margin. The
      // box spans from halfHeight down by halfHeight - cellHeight.
      TextDrawer.drawText(g, (Object[])gv.dialogEntries.elementAt(page[3]), GameView.halfWidth, GameView.halfHeight + (this.margin >> 1), GameView.screenWidth - this.margin, Graphics.HCENTER | Graphics.TOP);

      g.drawRect(this.margin >> 1, GameView.halfHeight, GameView.screenWidth - this.margin, GameView.halfHeight - GameView.cellHeight);
    }
    else
    {
      g.drawImage(GameView.frogSlide, GameView.halfWidth, GameView.screenHeight - GameView.frogSlide.getHeight(), Graphics.HCENTER | Graphics.TOP);

      // Text starts margin px from the top inside a box at (margin/2, margin/2).
      TextDrawer.drawText(g, (Object[])gv.dialogEntries.elementAt(page[3]), GameView.halfWidth, this.margin, GameView.screenWidth - this.margin, Graphics.HCENTER | Graphics.TOP);

      g.drawRect(this.margin >> 1, this.margin >> 1, GameView.screenWidth - this.margin, GameView.halfHeight - GameView.cellHeight);
    }

  }
}
