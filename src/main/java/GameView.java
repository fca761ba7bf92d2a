/*
 * Runs the game's full-screen canvas. A loop thread started from showNotify updates and draws
 * whichever of five screen states is active: scene director, game, menu, end-of-game story scroll
 * or loading. It aims for one frame about every 40 ms, and key events are routed by the same
 * state. Key presses are translated to actions and kept as bits in keyMask; in the game state they
 * become web firing, pausing, walking direction and push-off on the spider. Texts, instructions
 * and dialog records are read from /lang/ resources chosen by languageIndex. Progress, language
 * and menu options are saved to a single record store entry and restored from it, and
 * segment-rectangle intersection helpers round out the class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {
   public SpiderGame gameScreen;
   public MenuScreen menuScreen;
   /**
    * Selects what update, render and keyPressed do: 0 scene director, 1 game, 2 menu, 3
    * end-of-game story scroll, 4 loading screen.
    */
   public int screenState;
   /**
    * Set in the constructor before loadRecord, which reads instance.gameDone; the default branch
    * of translateKey also calls through it.
    */
   public static GameView instance;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int halfWidth = 0;
   public static int halfHeight = 0;
   public static int cellWidth = 0;
   public static int cellHeight = 0;
   public static String[] strings;
   /**
    * Each element is an Object[] of {Font, String} handed to TextDrawer.drawText; it is built by
    * loadResources, so state 3 can only be shown after that has run.
    */
   public Object[] storyRows;
   public boolean running = false;
   public static float loadingTimer;
   public float sceneTime = 0.0F;
   public int dialogGroup = 0;
   public int dialogRow = 0;
   public static int languageIndex = 0;
   /**
    * One Object[]{text} per dialog record, rebuilt by loadDialogData.
    */
   public Vector dialogEntries;
   /**
    * Parallel to dialogEntries: an int[4] per record holding the three numbers read before the
    * text and the record's index in dialogEntries.
    */
   public Vector dialogData;
   public static Image spiderSlide;
   public static Image frogSlide;
   /** With easy controls: the spider walks to its own left along the face it clings to. */
   public boolean walkingLeft = false;
   /**
    * Filled line by line by loadInstructions; 13 slots, so a longer file overflows the array.
    */
   public String[] instructionLines;
   public int[][] levelStarts;
   public boolean gameDone = false;
   public static final Font plainSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font boldSmallFont;
   public static final Font boldLargeFont;
   public SceneDirector sceneDirector;
   public float elapsedSeconds = 0.0F;
   public static int cameraX;
   public static int cameraY;
   public static int barHeight;
   public static int sideBarWidth;
   /**
    * One bit per translated action, set in keyPressed and cleared in keyReleased; Java takes shift
    * counts mod 32, so action 255 uses bit 31 and 254 uses bit 30.
    */
   public int keyMask = 0;
   public int currentAction = 0;
   public boolean keyHeld = false;
   public boolean easyControls;
   /**
    * Per story row, [0] is x and [1] is y; allocated by render the first time state 3 is drawn.
    */
   public int[][] textPositions;
   public int animFrame = 0;
   /**
    * Number of storyRows currently moving in state 3; update raises it by one on every second
    * timer tick.
    */
   public static int revealedCount;
   public static float animTimer;
   public static final Font defaultBoldLargeFont;
   public static final Font defaultBoldMediumFont;
   public static final Font defaultPlainMediumFont;
   /**
    * Indexed by languageIndex in drawLoading, so that index must stay within 0 to 5.
    */
   public String[] loadingTexts = new String[]{"Loading...", "Chargement...", "Laden...", "Caricamento...", "Cargando...", "Laddar..."};
   /**
    * Read by drawLoading once its delay ends: 0 switches to screen 0, 1 to screen 1.
    */
   public int pendingAction;
   /**
    * The loop in run continues only on the thread stored here, so replacing it in showNotify makes
    * any older loop exit.
    */
   public Thread gameThread;

   public GameView() {
      super(false);
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // For a 240x320 screen the halves are 120 and 160, and the tenths in cellWidth and
      // cellHeight are 24 and 32.
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      cellWidth = screenWidth / 10;
      cellHeight = screenHeight / 10;
      // Camera offset and bar sizes all start at 0, so render translates by nothing and its bar
      // fills cover no pixels.
      cameraX = 0;
      cameraY = 0;
      sideBarWidth = cameraX;
      barHeight = cameraY;
      // Needs screenWidth, which must therefore be computed above.
      TextDrawer.initBuffer(this.getGraphics(), screenWidth);
      this.instructionLines = new String[13];
      this.levelStarts = new int[][]{{40, 672, 200}, {40, 544, 200}, {40, 672, 200}, {40, 450, 200}, {40, 176, 200}, {40, 224, 200}, {40, 416, 200}, {40, 176, 200}, {40, 480, 200}, {40, 150, 200}, {40, 192, 200}, {40, 224, 200}, {40, 1400, 200}};
      this.dialogEntries = new Vector();
      this.dialogData = new Vector();
      this.screenState = 2;
      // Must come before loadRecord, which reads instance.gameDone, and before any key reaches
      // translateKey.
      instance = this;
      this.easyControls = true;
      this.gameScreen = new SpiderGame();
      // MidiPlayer is loaded and MenuScreen is built before loadRecord, because loadRecord uses
      // MenuScreen.instance and MidiPlayer.instance.setVolume.
      MidiPlayer.instance.loadAll();
      this.menuScreen = new MenuScreen();
      this.sceneDirector = new SceneDirector();
      this.loadRecord();
      this.menuScreen.needsRedraw = true;
      spiderSlide = loadImage("/intro/slidespider.png");
      frogSlide = loadImage("/intro/slidefrog.png");
      // loadRecord runs a second time here, and its result decides the rest. Only when a saved
      // record exists are the texts loaded, the soft keys cleared, track 6 played and the menu
      // state advanced by one. Without a record, none of these happen in the constructor.
      if (this.loadRecord()) {
         MenuScreen.instance.setSoftKeys("", "");
         this.loadResources();
         MidiPlayer.instance.play(6);
         MenuScreen.instance.setState(++MenuScreen.instance.state);
      }
   }
   /**
    * Also resets the clip to the whole screen, so an earlier setClip cannot limit the fill.
    */
   public static void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Reads /lang/ followed by languageIndex and fileName; for example, index 2 with "a.txt" gives
    * /lang/2a.txt. Returns null if the resource is missing and a one-element message array if
    * reading throws.
    */
   private static String[] loadLines(String fileName) {
      Vector lines = new Vector();
      InputStream input = null;

      try {
         if ((input = Midlet.class.getResourceAsStream("/lang/" + languageIndex + fileName)) == null) {
            return null;
         }

         DataInputStream data = new DataInputStream(input);
         byte[] buffer = new byte[1024];

         for(int count = data.read(buffer); count > 0; count = data.read(buffer)) {
            // Each chunk is read into the start of the buffer, so its lines start from 0 again.
            int lineStart = 0;
            for(int pos = 0; pos < count; ++pos) {
               // A line ends at LF, at CR, or at the last byte of a read chunk; an ending LF or CR
               // is not copied. Empty lines are skipped, so result indices count only non-empty
               // lines. Bytes are decoded with the platform default encoding.
               int end = buffer[pos] == 10 || buffer[pos] == 13 ? pos : pos + 1;
               if ((end == pos || pos == count - 1) && end - lineStart > 0) {
                  lines.addElement(new String(buffer, lineStart, end - lineStart));
                  // After a CR, the next byte is skipped whatever it is, so CR LF counts as a
                  // single break. For "ab\r\ncd", "ab" is added at the CR, lineStart moves to 4,
                  // and "cd" is added at the last byte.
                  if (buffer[pos] == 13) {
                     ++pos;
                  }

                  lineStart = pos + 1;
               }
            }
         }

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return new String[]{"Error while loading Instructions from /lang/" + languageIndex + "a.txt"};
      } finally {
         try {
            if (input != null) {
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Codes -9 and -7 become 255, which keyPressed treats as pause in the game; -6 becomes 254,
    * which fires the web. KEY_STAR passes through, and every other code becomes its MIDP game
    * action, 0 if it has none.
    */
   public static int translateKey(int keyCode) {
      switch(keyCode) {
      case -9:
         return 255;
      case -7:
         return 255;
      case -6:
         return 254;
      case KEY_STAR:
         return KEY_STAR;
      default:
         return instance.getGameAction(keyCode);
      }
   }

   /**
    * Every key sets keyHeld and its action bit before dispatching on screenState; any exception
    * from the handlers is caught and printed here.
    */
   public final void keyPressed(int keyCode) {
      this.keyHeld = true;

      try {
         this.currentAction = translateKey(keyCode);
         this.keyMask |= 1 << this.currentAction;
         switch(this.screenState) {
         case 0:
            this.sceneDirector.onKeyPressed(this.currentAction);
            break;
         case 1:
            if (SpiderGame.instance != null) {
               // Action 254 fires the web here; the block below does nothing more for 254, so it
               // fires only once.
               if (this.currentAction == 254) {
                  SpiderGame.instance.fireWeb();
               } else if (this.currentAction == FIRE) {
                  // The first FIRE in phase 0 moves the game to phase 2 and sets the soft key
                  // labels.
                  if (SpiderGame.instance.phase == 0) {
                     SpiderGame.instance.phase = 2;
                     MenuScreen.instance.setSoftKeys(strings[29], strings[20]);
                  }
               }
            }

            // A FIRE press that has just moved phase from 0 to 2 also passes this check, so it
            // reaches fireWeb in the switch below as well.
            if (SpiderGame.instance.phase != 0 && SpiderGame.instance != null && !SpiderGame.instance.paused && !Avatar.Globals.busy) {
               // Makes the same menu switch as pauseGame, but the loop thread keeps running and
               // the music is not paused.
               if (this.currentAction == 255) {
                  MenuScreen.instance.setSoftKeys("", strings[2]);
                  SpiderGame.instance.paused = true;
                  this.menuScreen.setState(MenuScreen.STATE_OPTIONS_SCREEN);
                  this.menuScreen.extraRowIndex = 0;
                  this.screenState = 2;
                  this.menuScreen.gameState = 1;
                  this.menuScreen.optionValues[6] = (byte)SpiderGame.levelIndex;
               } else if (this.currentAction == 254) {
                  ;
               } else {
                  int requestedDirection = -1;
                  // Maps MIDP game actions to directions: UP 0, DOWN 1, LEFT 2, RIGHT 3. FIRE
                  // fires the web and leaves requestedDirection at -1.
                  switch(this.currentAction) {
                  case UP:
                     requestedDirection = 0;
                     break;
                  case LEFT:
                     requestedDirection = 2;
                     // LEFT sets walkingLeft to true unless the spider's direction is 1, which is
                     // DOWN in the numbering above; there, left and right swap. RIGHT below
                     // mirrors this.
                     if (this.easyControls) {
                        switch(SpiderGame.instance.spider.direction) {
                        case 0:
                           this.walkingLeft = true;
                           break;
                        case 1:
                           this.walkingLeft = false;
                           break;
                        case 2:
                           this.walkingLeft = true;
                           break;
                        case 3:
                           this.walkingLeft = true;
                        }
                     }

                     if (this.easyControls && SpiderGame.instance.spider.direction == 1 && SpiderGame.instance.spider.mode != 1) {
                        ;
                     }
                     break;
                  case RIGHT:
                     requestedDirection = 3;
                     if (this.easyControls) {
                        switch(SpiderGame.instance.spider.direction) {
                        case 0:
                           this.walkingLeft = false;
                           break;
                        case 1:
                           this.walkingLeft = true;
                           break;
                        case 2:
                           this.walkingLeft = false;
                           break;
                        case 3:
                           this.walkingLeft = false;
                        }
                     }

                     if (this.easyControls && SpiderGame.instance.spider.direction == 1 && SpiderGame.instance.spider.mode != 1) {
                        ;
                     }
                     break;
                  case DOWN:
                     requestedDirection = 1;
                     break;
                  case FIRE:
                     SpiderGame.instance.fireWeb();
                  case 3:
                  case 4:
                  case 7:
                  }

                  // Phase 5 skips all push-off, though walkingLeft has already been updated above.
                  if (SpiderGame.instance.phase != 5) {
                     // Without easy controls, pressing the facing direction while unattached
                     // (attachSide -1) pushes off. While attached, only two actions push off per
                     // side: 0 UP/RIGHT, 1 UP/LEFT, 2 DOWN/LEFT, 3 DOWN/RIGHT.
                     if (!this.easyControls) {
                        if (requestedDirection != SpiderGame.instance.spider.direction || SpiderGame.instance.spider.attachSide != -1) {
                           if (!this.easyControls) {
                              switch(SpiderGame.instance.spider.attachSide) {
                              case 0:
                                 if (this.currentAction == UP || this.currentAction == RIGHT) {
                                    SpiderGame.instance.spider.pushOff(150.0F);
                                 }
                                 break;
                              case 1:
                                 if (this.currentAction == UP || this.currentAction == LEFT) {
                                    SpiderGame.instance.spider.pushOff(150.0F);
                                 }
                                 break;
                              case 2:
                                 if (this.currentAction == DOWN || this.currentAction == LEFT) {
                                    SpiderGame.instance.spider.pushOff(150.0F);
                                 }
                                 break;
                              case 3:
                                 if (this.currentAction == DOWN || this.currentAction == RIGHT) {
                                    SpiderGame.instance.spider.pushOff(150.0F);
                                 }
                              }
                           }
                        } else {
                           SpiderGame.instance.spider.pushOff(150.0F);
                        }
                     } else if (this.currentAction == UP && SpiderGame.instance.spider.attachSide == -1) {
                        SpiderGame.instance.spider.pushOff(150.0F);
                     }
                  }
               }
            }
            break;
         case 2:
            this.menuScreen.handleKey(keyCode);
            break;
         // Any key leaves the story scroll: it plays track 1, rewinds the rows and shows the main
         // menu.
         case 3:
            MidiPlayer.instance.play(1);
            this.setScreen(2);
            this.resetTextPositions();
            MenuScreen.instance.setState(MenuScreen.STATE_MAIN_MENU);
            // loadRecord selects item 1 only when a game is in progress; without one, the
            // selection moves back by one.
            if (MenuScreen.instance.selectedItem == 1 && !MenuScreen.instance.gameInProgress) {
               MenuScreen.instance.moveSelection(-1);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Subtracting keyMask & bit clears that bit whether or not it was set: for a mask of 0b101 and
    * bit 0b100, 5 - 4 = 1; for bit 0b010 the subtraction is 0.
    */
   public final void keyReleased(int keyCode) {
      this.currentAction = translateKey(keyCode);
      this.keyMask -= this.keyMask & 1 << this.currentAction;
   }

   /**
    * Each pass measures the real time since the last pass, updates, renders, then sleeps on this
    * object's monitor to fill a 40 ms frame. pauseGame stops the loop by clearing running, and
    * showNotify starts a new one.
    */
   public final void run() {
      Graphics graphics = this.getGraphics();
      long lastTime = System.currentTimeMillis();
      int averageFrameTime = 0;
      MidiPlayer.instance.resume();
      this.running = true;

      while(this.running && Thread.currentThread() == this.gameThread) {
         try {
            long now = System.currentTimeMillis();
            int elapsedMillis = (int)(now - lastTime);
            lastTime = now;
            this.elapsedSeconds = elapsedMillis / 1000.0F;
            // The game state always gets a fixed 0.04 s step, whatever time really passed; the
            // scene director and the menu get the measured seconds.
            this.update(0.04F, this.elapsedSeconds);
            this.render(graphics);
            int frameTime;
            // running average of the time spent updating and drawing a frame
            averageFrameTime = frameTime = (int)(System.currentTimeMillis() - now + averageFrameTime >> 1);
            // 40 ms per frame gives about 25 frames per second; a frame over budget still yields
            // for 1 ms.
            if (frameTime < 40) {
               synchronized(this) {
                  try {
                     this.wait(40 - frameTime);
                  } catch (Exception e) {
                     ;
                  }
               }
            } else {
               try {
                  synchronized(this) {
                     this.wait(1L);
                  }
               } catch (Exception e) {
                  ;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Only state 3 has side effects: it ends the running game, marks it done and saves the record.
    */
   public final void setScreen(int state) {
      this.screenState = state;
      switch(state) {
      case 3:
         System.out.println("GAME_GAMEDONE, not showing continue.");
         MenuScreen.instance.gameInProgress = false;
         this.gameDone = true;
         MenuScreen.instance.setMenuActive(true);
         MenuScreen.instance.setSoftKeys(strings[24], "");
         this.saveRecord();
      default:
      }
   }

   private void update(float fixedStep, float deltaSeconds) {
      try {
         // The backlight is requested on every update; hideNotify requests 0 when the canvas is
         // hidden.
         Midlet.instance.display.flashBacklight(100);
         switch(this.screenState) {
         case 0:
            if (this.sceneDirector != null) {
               this.sceneDirector.update(deltaSeconds);
            }
            break;
         case 1:
            if (this.gameScreen != null) {
               this.gameScreen.update(fixedStep);
            }

            // Once no game key is reported down, the whole mask is cleared, so a missed
            // keyReleased cannot leave a bit set.
            if (this.keyHeld && this.getKeyStates() == 0) {
               this.keyHeld = false;
               this.keyMask = 0;
            }
            break;
         case 2:
            if (this.menuScreen != null) {
               this.menuScreen.update(deltaSeconds);
            }
            break;
         case 3:
            // The timer advances 0.04 per frame and fires after 13 frames (0.52 > 0.5). Ticks
            // alternate animFrame between 3 and 0, and a row is revealed on the tick that sets 3,
            // so one row appears every 26 frames, about 1 s. The timer stops once all rows are out
            // and animFrame is 0.
            if (revealedCount < this.storyRows.length || this.animFrame != 0) {
               animTimer += fixedStep;
            }

            if (animTimer > 0.5F) {
               if (this.animFrame == 0) {
                  if (revealedCount < this.storyRows.length) {
                     ++revealedCount;
                  }

                  this.animFrame = 3;
               } else {
                  this.animFrame = 0;
               }

               animTimer = 0.0F;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Puts every row back at the entry point, sets revealedCount to 0 and sets screenState to 2, so
    * the menu is drawn next. textPositions must already exist. With zero rows the loop body never
    * runs, and neither value changes.
    */
   private void resetTextPositions() {
         // Reset all story text line positions
         for (int i = 0; i < textPositions.length; i++) {
             textPositions[i][0] = screenWidth - 16;
             textPositions[i][1] = screenHeight - 44;
             revealedCount = 0;
             screenState = 2;
         }
   }

   /**
    * Shows the loading screen; drawLoading later switches to the screen given by action.
    */
   public final void showLoading(int action) {
      this.screenState = 4;
      this.pendingAction = action;
   }

   /**
    * Fills and centres within the current clip, which render has set to the full screen.
    */
   private void drawLoading(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      graphics.setColor(255, 255, 255);
      graphics.drawString(this.loadingTexts[languageIndex], graphics.getClipX() + graphics.getClipWidth() / 2, graphics.getClipY() + graphics.getClipHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
      loadingTimer += 0.02F;
      // loadingTimer advances 0.02 per drawn frame, so the switch happens after 51 frames, about
      // 2 s at 25 fps. Any pendingAction other than 0 or 1 keeps the loading screen up.
      if (loadingTimer > 1.0F) {
         switch(this.pendingAction) {
         case 0:
            this.setScreen(0);
            break;
         case 1:
            this.setScreen(1);
         }

         loadingTimer = 0.0F;
      }

   }

   private void render(Graphics graphics) {
      this.setFullScreenMode(true);
      // Clears any translation left from the last frame before applying the camera offset.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.translate(cameraX, cameraY);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      try {
         switch(this.screenState) {
         case 0:
            if (this.sceneDirector != null && this.gameScreen != null) {
               this.sceneDirector.render(graphics);
            }
            break;
         case 1:
            if (this.gameScreen != null) {
               this.gameScreen.render(graphics);
            }
            break;
         case 2:
            if (this.menuScreen != null) {
               this.menuScreen.paint(graphics);
            }
            break;
         case 3:
            clearScreen(graphics);
            graphics.setColor(16777215);
            // Draws frame animFrame (0 or 3) of sprite sheet 1, mirrored, 64 px in from the
            // bottom-right corner.
            if (SpiderGame.instance.objects.spriteSheets[1] != null) {
               SpiderGame.instance.objects.spriteSheets[1].currentFrame = this.animFrame;
               SpiderGame.instance.objects.spriteSheets[1].setPosition(screenWidth - 64, screenHeight - 64);
               SpiderGame.instance.objects.spriteSheets[1].transform = Sprite.TRANS_MIRROR;
               SpiderGame.instance.objects.spriteSheets[1].draw(graphics);
            }

            if (this.textPositions == null) {
               // Allocated on first use and sized by storyRows at that time. Every row starts at
               // the same point that resetTextPositions restores.
               this.textPositions = new int[this.storyRows.length][2];

               for(int row = 0; row < this.storyRows.length; ++row) {
                  this.textPositions[row][0] = screenWidth - 16;
                  this.textPositions[row][1] = screenHeight - 44;
               }
            }

            // A revealed row first slides left 10 px per frame, then rises 1 px per frame until y
            // is -21. On a 240-wide screen, x goes from 224 to 4 in 22 frames. Rows revealed 26
            // frames apart therefore end up about 26 px apart vertically.
            for(int row = 0; row < revealedCount; ++row) {
               if (this.textPositions[row][0] > 5) {
                  this.textPositions[row][0] -= 10;
               } else if (this.textPositions[row][1] > -22) {
                  this.textPositions[row][1]--;
               }

               // The clip top is 0 here, so a row stops being drawn once it reaches y 0 but keeps
               // moving.
               if (this.textPositions[row][1] > graphics.getClipY()) {
                  TextDrawer.drawText(graphics, (Object[])this.storyRows[row], this.textPositions[row][0], this.textPositions[row][1], Integer.MAX_VALUE, 0);
               }

               // When the newest row has risen to y -20, the scroll restarts: positions are
               // rewound, screenState becomes 2 and track 1 plays.
               if (row == revealedCount - 1 && this.textPositions[row][1] <= graphics.getClipY() - 20) {
                  this.resetTextPositions();
                  clearScreen(graphics);
                  MidiPlayer.instance.play(1);
               }
            }

            // While animFrame is 3, everything right of and below the point where rows enter is
            // painted black. Sprite frame 4 is then drawn over it, which hides the text at that
            // point.
            if (this.animFrame == 3 && SpiderGame.instance.objects.spriteSheets[1] != null) {
               graphics.setColor(0);
               graphics.fillRect(screenWidth - 16, screenHeight - 44, screenWidth, screenHeight);
               SpiderGame.instance.objects.spriteSheets[1].currentFrame = this.animFrame + 1;
               SpiderGame.instance.objects.spriteSheets[1].setPosition(screenWidth - 64, screenHeight - 64);
               SpiderGame.instance.objects.spriteSheets[1].transform = Sprite.TRANS_MIRROR;
               SpiderGame.instance.objects.spriteSheets[1].draw(graphics);
            }
            break;
         case 4:
            this.drawLoading(graphics);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // With translation reset, dark grey bars are drawn at the top, bottom, left and right; their
      // sizes come from barHeight and sideBarWidth.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(20, 20, 20);
      graphics.setClip(0, 0, this.getWidth(), barHeight);
      graphics.fillRect(0, 0, this.getWidth(), barHeight);
      graphics.setClip(0, this.getHeight() - barHeight, this.getWidth(), barHeight);
      graphics.fillRect(0, this.getHeight() - barHeight, this.getWidth(), barHeight);
      graphics.setClip(0, 0, sideBarWidth, this.getHeight());
      graphics.fillRect(0, 0, sideBarWidth, this.getHeight());
      graphics.setClip(this.getWidth() - sideBarWidth, 0, sideBarWidth, this.getHeight());
      graphics.fillRect(this.getWidth() - sideBarWidth, 0, sideBarWidth, this.getHeight());
      this.flushGraphics();
   }

   /**
    * Deletes and recreates the store, so it always holds exactly one record, which gets ID 1. The
    * layout is gameDone as a boolean, the level index and the language index as ints, then the raw
    * optionValues bytes. loadRecord reads it back in that order.
    */
   public final void saveRecord() {
      try {
         try {
            RecordStore.deleteRecordStore("cspid4");
         } catch (Exception e) {
            ;
         }

         RecordStore store = RecordStore.openRecordStore("cspid4", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeBoolean(this.gameDone);
         output.writeInt(SpiderGame.levelIndex);
         output.writeInt(languageIndex);
         output.write(MenuScreen.instance.optionValues);
         // toByteArray returns a fresh copy on each call, so this builds the array twice.
         store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads /lang/ followed by languageIndex and "is.txt" one byte at a time, with each byte taken
    * as one char.
    */
   private void loadInstructions() {
      InputStream input = this.getClass().getResourceAsStream("/lang/" + languageIndex + "is.txt");
      StringBuffer line = new StringBuffer();
      int lineIndex = 0;
      int ch = 0;

      try {
         // Splits only at '\n', so a CR stays at the end of each line. A last line without '\n' is
         // stored as well. At most 13 lines fit in instructionLines.
         while((ch = input.read()) != -1) {
            if ((char)ch != '\n') {
               line.append((char)ch);
            } else {
               System.out.println(line.toString());
               this.instructionLines[lineIndex++] = line.toString();
               line.delete(0, line.length());
            }
         }
         if (line.length() > 0) {
            this.instructionLines[lineIndex] = line.toString();
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            input.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Parses records of the form digit, any one byte, digit, any one byte, digits up to '-', then
    * text up to '\n'. For example "3,1,120-Hello\n" gives text "Hello" and data {3, 1, 120, n},
    * where n is the entry's index. Each record needs a '-': at end of stream read returns -1,
    * which never matches it, so that loop would not stop. The text also ends at the end of stream.
    */
   private void loadDialogData() {
      InputStream input = this.getClass().getResourceAsStream("/lang/" + languageIndex + "d.txt");
      StringBuffer buffer = new StringBuffer();
      this.dialogEntries = null;
      this.dialogEntries = new Vector();
      int[] entry = new int[4];

      try {
         int first = input.read();

         do {
            entry[3] = this.dialogEntries.size();
            entry[0] = first - 48;
            input.read();
            entry[1] = input.read() - 48;
            input.read();

            int digit;
            while((digit = input.read()) != 45) {
               // digit - 48 is appended as an int's decimal text, so the bytes '1', '2', '0' build
               // the string "120".
               buffer.append(digit - 48);
            }

            entry[2] = Integer.parseInt(buffer.toString());
            buffer.delete(0, buffer.length());

            char ch;
            while((ch = (char)input.read()) != '\n' && ch != (char)-1) {
               buffer.append(ch);
            }

            this.dialogEntries.addElement(new Object[]{buffer.toString()});
            buffer.delete(0, buffer.length());
            // Copied into a new array because entry is reused for the next record.
            this.dialogData.addElement(new int[]{entry[0], entry[1], entry[2], entry[3]});
            System.out.println("dialogDataTemp[0]: " + entry[0]);
         } while((first = input.read()) != -1);
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            input.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Returns whether a saved record existed. The stored options set easy controls and volume.
    */
   private boolean loadRecord() {
      int recordCount;
      try {
         // Passing true creates the store when it does not exist, so a first run simply finds 0
         // records.
         RecordStore store = RecordStore.openRecordStore("cspid4", true);
         recordCount = store.getNumRecords();
         if (recordCount > 0) {
            // Reads the record whose ID equals the record count; after saveRecord that is ID 1 in
            // a one-record store.
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordCount));
            DataInputStream input = new DataInputStream(bytes);
            this.gameDone = input.readBoolean();
            MenuScreen.instance.setMenuActive(this.gameDone);
            SpiderGame.levelIndex = input.readInt();
            languageIndex = input.readInt();
            // Fills up to optionValues.length bytes; a shorter record leaves the remaining options
            // as they were.
            input.read(MenuScreen.instance.optionValues);
            if (MenuScreen.instance.optionValues[0] == 0) {
               this.easyControls = false;
            } else {
               this.easyControls = true;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      // A saved level other than 0 in an unfinished game marks a game as in progress and
      // preselects menu item 1.
      if (SpiderGame.levelIndex != 0 && !instance.gameDone) {
         MenuScreen.instance.gameInProgress = true;
         this.menuScreen.selectedItem = 1;
      }

      // With no saved record the volume option starts at 8, which setVolume below makes volume 80.
      if (recordCount <= 0) {
         MenuScreen.instance.optionValues[2] = 8;
      }

      // Volume is the option value times 10, so the default 8 becomes 80. An exception above
      // returns false before this line, and the volume is not set.
      MidiPlayer.instance.setVolume(MenuScreen.instance.optionValues[2] * 10);
      return recordCount > 0;
   }

   /**
    * Only when the game itself is showing does this switch to the options menu with the game
    * paused. The music is paused and the loop thread stopped in every state.
    */
   public final void pauseGame() {
      if (this.screenState == 1) {
         MenuScreen.instance.setSoftKeys("", strings[2]);
         SpiderGame.instance.paused = true;
         this.menuScreen.setState(MenuScreen.STATE_OPTIONS_SCREEN);
         this.menuScreen.extraRowIndex = 0;
         this.screenState = 2;
         this.menuScreen.gameState = 1;
         this.menuScreen.optionValues[6] = (byte)SpiderGame.levelIndex;
      }

      MidiPlayer.instance.pause();
      this.running = false;
   }

   /**
    * Saves before telling the MIDlet to destroy itself, so progress is written even when quitting
    * mid-game.
    */
   public final void quit() {
      this.saveRecord();
      this.running = false;
      Midlet.instance.destroyApp(false);
      Midlet.instance.notifyDestroyed();
   }

   /**
    * Pauses the game, stops the loop and turns off the backlight requests made in update.
    */
   public final void hideNotify() {
      this.pauseGame();
      Midlet.instance.display.flashBacklight(0);
   }

   /**
    * Each call starts a new loop thread; the identity check in run makes any earlier thread exit.
    */
   public final void showNotify() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Returns the crossing of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), truncated to int, or
    * null. It solves y = slope * x + offset for both segments and requires the point to lie within
    * both segments' x and y ranges. For (0,0)-(10,10) and (0,10)-(10,0), the slopes are 1 and -1
    * and the result is {5,5}. A vertical segment is first nudged one unit to the right at its
    * first end to avoid dividing by zero.
    */
   private static int[] intersectLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      if (x1 == x2) {
         ++x1;
      }

      if (x3 == x4) {
         ++x3;
      }

      float slope1 = (float)(y2 - y1) / (float)(x2 - x1);
      float slope2 = (float)(y4 - y3) / (float)(x4 - x3);
      float offset1 = y1 - slope1 * x1;
      // Equal slopes divide by zero and give infinity or NaN; every range test then fails, so
      // parallel segments return null.
      float crossX = -(offset1 - (y3 - slope2 * x3)) / (slope1 - slope2);
      float crossY = offset1 + slope1 * crossX;
      return (x1 - crossX) * (crossX - x2) >= 0.0F && (y1 - crossY) * (crossY - y2) >= 0.0F && (x3 - crossX) * (crossX - x4) >= 0.0F && (y3 - crossY) * (crossY - y4) >= 0.0F?new int[]{(int)crossX, (int)crossY}:null;
   }

   /**
    * Tests the rectangle's bottom, left, right and top edges in that order and returns the first
    * hit, not the one nearest (x1,y1), or null if no edge is crossed.
    */
   public static int[] findIntersection(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight) {
      int[] hit = null;
      if ((hit = intersectLines(x1, y1, x2, y2, rectX, rectY + rectHeight, rectX + rectWidth, rectY + rectHeight)) != null) {
         return hit;
      } else if ((hit = intersectLines(x1, y1, x2, y2, rectX, rectY, rectX, rectY + rectHeight)) != null) {
         return hit;
      } else if ((hit = intersectLines(x1, y1, x2, y2, rectX + rectWidth, rectY, rectX + rectWidth, rectY + rectHeight)) != null) {
         return hit;
      } else {
         return intersectLines(x1, y1, x2, y2, rectX, rectY, rectX + rectWidth, rectY);
      }
   }

   /**
    * Loads a.txt into strings before initMenuItems runs, then b.txt into the menu texts,
    * instructions and dialog data. storyRows reads texts[0] to texts[22], so b.txt needs at least
    * 23 non-empty lines.
    */
   public final void loadResources() {
      strings = loadLines("a.txt");
      MenuScreen.instance.initMenuItems();
      MenuScreen.instance.texts = loadLines("b.txt");
      this.loadInstructions();
      this.loadDialogData();
      this.storyRows = new Object[][]{{defaultPlainMediumFont, MenuScreen.instance.texts[0]}, {defaultPlainMediumFont, MenuScreen.instance.texts[1]}, {defaultPlainMediumFont, MenuScreen.instance.texts[2]}, {defaultPlainMediumFont, MenuScreen.instance.texts[3]}, {defaultPlainMediumFont, MenuScreen.instance.texts[4]}, {defaultPlainMediumFont, MenuScreen.instance.texts[5]}, {defaultPlainMediumFont, MenuScreen.instance.texts[6]}, {defaultBoldLargeFont, MenuScreen.instance.texts[7]}, {defaultBoldMediumFont, MenuScreen.instance.texts[8]}, {defaultPlainMediumFont, MenuScreen.instance.texts[9]}, {defaultBoldMediumFont, MenuScreen.instance.texts[10]}, {defaultPlainMediumFont, MenuScreen.instance.texts[11]}, {defaultPlainMediumFont, MenuScreen.instance.texts[12]}, {defaultPlainMediumFont, MenuScreen.instance.texts[13]}, {defaultBoldMediumFont, MenuScreen.instance.texts[14]}, {defaultPlainMediumFont, MenuScreen.instance.texts[15]}, {defaultPlainMediumFont, MenuScreen.instance.texts[16]}, {defaultPlainMediumFont, MenuScreen.instance.texts[17]}, {defaultBoldMediumFont, MenuScreen.instance.texts[18]}, {defaultPlainMediumFont, MenuScreen.instance.texts[19]}, {defaultBoldMediumFont, MenuScreen.instance.texts[20]}, {defaultPlainMediumFont, MenuScreen.instance.texts[21]}, {defaultPlainMediumFont, MenuScreen.instance.texts[22]}};
   }
   /**
    * Returns null instead of throwing when the image cannot be created, printing the path.
    */
   public static final Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
         System.err.println("file " + path);
         return null;
      }
   }

   static {
      // The three defaultXxx fonts use the system face and are the ones paired with text rows in
      // storyRows.
      boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      revealedCount = 0;
      animTimer = 0.0F;
      defaultBoldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      defaultBoldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      defaultPlainMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      loadingTimer = 0.0F;
   }
}
