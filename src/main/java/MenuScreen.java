/*
 * Runs the start-up and menu flow as a state machine over the STATE_* values: a language list,
 * three timed slides, the main menu, instructions, an options screen that also serves as the
 * in-game pause menu, and two yes/no confirmations. handleKey changes state, option values and
 * soft-key labels in response to keys. update animates the selection arrows, advances the timed
 * slides and scrolls the instructions. paint draws whatever the current state needs and then
 * clears needsRedraw. The screen reads its text and fonts from the static GameView tables, so
 * initMenuItems must run after those are loaded, because paint uses menuItems and instructionsText
 * built there.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Handles boot/menu flow: logo slides, main menu, and in-game pause menu.
 * Supports multi-language text and instructions.
 */
public final class MenuScreen {

    /**
     * State ids are ordered on purpose: the slides run 2, 3, 4 and then 5 by incrementing state,
     * and update animates the arrows only for ids of 5 and above.
     */
    public static final int STATE_LANGUAGE_SELECT = 1;
	public static final int STATE_PUBLISHER_LOGO = 2;
	public static final int STATE_STUDIO_LOGO = 3;
	public static final int STATE_MESSAGE_SCREEN = 4;
	public static final int STATE_MAIN_MENU = 5;
	public static final int STATE_INSTRUCTIONS_SCREEN = 6;
	public static final int STATE_OPTIONS_SCREEN = 7;
	public static final int STATE_NEW_GAME_CONFIRM = 8;
	public static final int STATE_QUIT_CONFIRM = 9;
	/**
	 * Set by the constructor, so it points at the most recently built screen.
	 */
	public static MenuScreen instance;

	/**
	 * Main-menu entry from 0 to 5; moveSelection wraps it, and paint shows GameView.strings[1 +
	 * selectedItem].
	 */
	public int selectedItem = 0;
	/**
	 * Set by almost every state change or key; paint skips most of its drawing when it is false
	 * and resets it to false at the end.
	 */
	public boolean needsRedraw;
	/**
	 * Current STATE_* value. setState also resets row, but some paths assign it directly to keep
	 * row.
	 */
	public int state;

	public Image squeakyLogo;
	public Image publisherLogo;
	public Image menuStartImage;
	/**
	 * Highlighted options row, used to index optionValues and menuItems.
	 */
	public int row;
	// ---- In-game Menu State ----
	public int gameState;
	
	
	/**
	 * Soft-key labels drawn by drawSoftKeys at the bottom of each painted frame.
	 */
	public String rightSoftKey;
	public String leftSoftKey;
	public void setSoftKeys(String left, String right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}
	/**
	 * One string array per options row; optionValues[row] picks the label that is shown.
	 */
	public String[][] menuItems;
    /**
     * Widest label among the first six options rows. It sets the width of the options box and the
     * positions of its arrows.
     */
    public int maxItemWidth = 0;
    /**
     * 0 shows all eight options rows, and -2 hides the last two (the level picker and its jump
     * entry); it also limits how far DOWN can move.
     */
    private int menuOffset = -2;
    /**
     * -1 hides options row 5 and moves the title to strings[4]; any other value shows row 5 and
     * uses strings[20].
     */
    public int extraRowIndex = -1;
    /**
     * GameView.strings index of the options title.
     */
    public int labelIndex;

    // ---- UI Geometry ----
    public int scrollOffset;
    /**
     * Main-menu selection box, recomputed on every main-menu paint.
     */
    public int drawX, drawY, drawWidth, drawHeight;
    
    public String[] texts = new String[18];
    /**
     * How far the instructions can scroll: the drawn text height minus the visible box height,
     * computed during paint.
     */
    public int scrollRange;
	/**
	 * Seconds accumulated on the current timed slide; advanceTimer resets it on each change of
	 * slide.
	 */
	private float animTimer;
	/**
	 * Selected label index for each options row: row 0 controls easy controls, row 2 the volume
	 * (times 10), and row 6 the chosen level.
	 */
	public byte[] optionValues = new byte[8];

	public static Object[] instructionsText;
    public static Object[] newGameQuestion;
    public static Object[] quitQuestion;

    /**
     * The arrow wobble swings from -1 to 11: it counts down past 0, flips direction, and counts up
     * past wobbleMax.
     */
    private int wobbleMax = 10;
    private int wobble = 0;
    private int wobbleDir = 1;

    // ---- Language ----
    public static final String[] languageNames = {"English", "Français", "Deutsch", "Italiano", "Español", "Svenska"};

    /**
     * Value of the MIDletLanguage application property; it picks the language without asking.
     */
    public static String languageCode = "";
    /**
     * Set only by options row 5. It turns on the confirmation before a new game and makes Continue
     * usable.
     */
    public boolean gameInProgress = false;
	/**
	 * Running y position while the options screen is painted.
	 */
	public int menuY = 5;

    // Promotional notice; stored into a throwaway array and never read.
    static {
        (new Object[1])[0] = "This version is for promotional purposes only. Do not distribute without our permission! \n \u00a9Copyright Example Studio \n  \n                Press Fire";
    }

    /**
     * Builds 13 labels of the form "<strings[7]>: n/13". For example, entry 4 reads "...: 5/13",
     * and its index 4 is later used as the level index.
     */
    private static String[] buildLevelLabels() {
        String[] labels = new String[13];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameView.strings[7] + ": " + (i + 1) + "/" + labels.length;
        }
        return labels;
    }

    /**
     * Builds 11 volume labels from 0/10 to 10/10, then replaces the two ends with strings[14] and
     * strings[15]. Index i maps to setVolume(i * 10), so the range is 0 to 100.
     */
    private static String[] buildSliderLabels() {
        String[] labels = new String[11];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameView.strings[16] + ": " + i + "/" + (labels.length - 1);
        }
        labels[0] = GameView.strings[16] + ": " + GameView.strings[14];
        labels[labels.length - 1] = GameView.strings[16] + ": " + GameView.strings[15];
        return labels;
    }
	/**
	 * If an image fails to load, the error is printed and that field stays null. The state starts
	 * at language select; initLanguage may skip that step when the application property names a
	 * known language.
	 */
	public MenuScreen() {
        instance = this;

        try {
            this.squeakyLogo = Image.createImage("/hires/logo_squeaky.png");
            this.publisherLogo = Image.createImage("/hires/gflogo_published.png");
            menuStartImage = Image.createImage("/hires/menu_start.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setState(STATE_LANGUAGE_SELECT);
        this.animTimer = 0.0F;
        this.scrollOffset = 0;
        this.row = 0;
        setSoftKeys("OK", "");
        this.needsRedraw = true;
        // Runs last so that it can override the state and soft keys set just above.
        this.initLanguage();
	}

	/**
	 * Maps a two-letter code to a language index and skips the language list. An unknown code
	 * returns early and leaves the list showing.
	 */
	private void initLanguage() {
		languageCode = Midlet.instance.getAppProperty("MIDletLanguage");
        if (languageCode.compareTo("En") == 0) {
            GameView.languageIndex = 0;
        } else if (languageCode.compareTo("Fr") == 0) {
            GameView.languageIndex = 1;
        } else if (languageCode.compareTo("De") == 0) {
            GameView.languageIndex = 2;
        } else if (languageCode.compareTo("It") == 0) {
            GameView.languageIndex = 3;
        } else if (languageCode.compareTo("Es") == 0) {
            GameView.languageIndex = 4;
        } else if (languageCode.compareTo("Sv") == 0) {
            GameView.languageIndex = 5;
        } else {
            return;
        }

		// Performs the same steps as confirming a choice on the language screen.
		System.out.println("Game.instance.language" + GameView.languageIndex);
		setSoftKeys("", "");
		GameView.instance.loadResources();
		MidiPlayer.instance.play(6);

		try {
			// The store is opened, and created if missing, only to count its records. With saved
			// records the state goes back to language select; with none it goes to the publisher
			// logo. If anything fails, the state set earlier is kept.
			RecordStore rs = RecordStore.openRecordStore("cspid4", true);
			if (rs.getNumRecords() > 0) {
				setState(STATE_LANGUAGE_SELECT);
			} else {
				setState(STATE_PUBLISHER_LOGO);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * Rebuilds only menuOffset; paint and handleKey read it to decide how many options rows exist.
	 */
	public void setMenuActive(boolean onOff) {
        this.needsRedraw = true;
		if (onOff) {
            this.menuOffset = 0;
		} else {
            this.menuOffset = -2;
		}
	}

	/**
	 * Reads GameView.strings, so it must run after the language resources are loaded. The
	 * instructions are font and text pairs for TextDrawer.drawText; a missing language file puts a
	 * null in the text slot.
	 */
	public void initMenuItems() {
		newGameQuestion = new Object[]{GameView.strings[22]};
		quitQuestion = new Object[]{GameView.strings[23]};

		Object[] instrText = new Object[]{
			GameView.boldSmallFont, GameView.strings[26],
			GameView.plainSmallFont, loadLanguageText("i"),
			GameView.boldSmallFont, GameView.strings[27],
			GameView.plainSmallFont, loadLanguageText("ia"),
			GameView.boldSmallFont, GameView.strings[28],
			GameView.plainSmallFont, loadLanguageText("ib"),
			GameView.boldSmallFont, TextDrawer.pair(1, 16711680),
			GameView.strings[8]
		};
        instructionsText = instrText;

		// Row order matters: handleKey and paint refer to these rows by number (0 controls, 2
		// volume, 3 language, 4 back, 5 extra, 6 level, 7 jump).
		this.menuItems = new String[][]{
			{GameView.strings[10], GameView.strings[11]},
			{GameView.strings[12] + " " + GameView.strings[13],
			 GameView.strings[12] + " " + GameView.strings[14]},
			buildSliderLabels(),
			{languageNames[GameView.languageIndex]},
			{GameView.strings[17]},
			{GameView.strings[21]},
			buildLevelLabels(),
			{GameView.strings[18]}
		};

        // Easy controls follow options row 0, which loadRecord may have restored.
        GameView.instance.easyControls = this.optionValues[0] != 0;

		// Measures only the first six rows; the level labels and the jump entry are drawn at their
		// own width. maxItemWidth only grows here, which is why a language change resets it to 0
		// first.
		for(int i = 0; i < this.menuItems.length - 2; i++) {
			for(int j = 0; j < this.menuItems[i].length; j++) {
				int textWidth = GameView.boldSmallFont.stringWidth(this.menuItems[i][j]);
				if (textWidth > this.maxItemWidth) {
					this.maxItemWidth = textWidth;
				}
			}
		}
	}
	
	/**
	 * Resets row, so the options screen always opens at its first row.
	 */
	public void setState(int newState) {
		this.state = newState;
		this.needsRedraw = true;
		this.row = 0;
	}
	
	private static void quitGame() {
		GameView.instance.quit();
	}
	
	/**
	 * Dispatches by state, with GameView.translateKey turning keys into Canvas actions or the
	 * codes 254 and 255. Any exception is printed and a redraw is forced, so a failing action
	 * leaves the menu usable.
	 */
	public void handleKey(int keyCode) {
		try {
			if (state == STATE_MAIN_MENU) {
				switch(GameView.translateKey(keyCode)) {
				// LEFT and RIGHT cycle the main-menu entries, wrapping from 5 to 0 and back.
				case Canvas.LEFT: {
					this.needsRedraw=true;
					moveSelection(-1);}
					break;
				case Canvas.RIGHT: {
					this.needsRedraw=true;
					moveSelection(1);}
					break;
				case Canvas.FIRE:
				// Key code 254 acts the same as fire on every screen that handles it.
				case 254: {
					this.needsRedraw=true;
					switch(selectedItem) {
					// Without a finished or paused game (gameInProgress false) a new game starts at
					// once; otherwise the player must confirm first.
					case 0: 
						setSoftKeys(GameView.strings[30],GameView.strings[31]);
						if (this.gameInProgress) {
							this.setState(STATE_NEW_GAME_CONFIRM);
						} else {
							startNewGame();
						}
						break;
					case 1: 
						// Continue only works after options row 5 has set gameInProgress. Levels 5
						// and 12 open a scene instead of loading a level.
						if(this.gameInProgress)
						{
							SpiderGame.instance.paused = false;
							GameView.instance.showLoading(1);
						        if (!SpiderGame.instance.ready) {
								SpiderGame.instance.phase = 0;
							       	switch(SpiderGame.levelIndex)
								{
								case 5: {
									SceneDirector.instance.startScene(2);
									SpiderGame.instance.ready = true;
									}
									return;
								case 12: {
									 SceneDirector.instance.startScene(3);
									 SpiderGame.instance.ready = true;
									}
									return;
								default: {
											instance.setSoftKeys(GameView.strings[21], GameView.strings[20]);
											SpiderGame.instance.loadLevel(SpiderGame.levelIndex);
											SpiderGame.playMusic();
									}
									break;
								}
						        }
					        SpiderGame.instance.ready = true;
						}
						break;
					// Instructions start scrolled to the top, because scrollOffset is reset when
					// they are left.
					case 2: 
						setSoftKeys(GameView.strings[24],"");
						setState(STATE_INSTRUCTIONS_SCREEN);
						break;
					case 3: 
						setSoftKeys("", "");
						this.needsRedraw = true;
						this.extraRowIndex = -1;
						this.setState(STATE_OPTIONS_SCREEN);
						this.gameState = 2;
						break;
					case 4: 
						// Changes only the GameView screen state; the menu state stays the main
						// menu.
						GameView.instance.screenState = 3;
						break;
					case 5:
						 setSoftKeys(GameView.strings[30],GameView.strings[31]);
						this.setState(STATE_QUIT_CONFIRM);
						break;
					
			
					}
				}
					break;
				}
			} else if (state == STATE_NEW_GAME_CONFIRM) {
				switch (GameView.translateKey(keyCode)) {
				case 254: {
					 this.setMenuActive(false);
					 GameView.instance.showLoading(0);
					 SpiderGame.levelIndex = 0;
					 MidiPlayer.instance.play(0);
					SceneDirector.instance.startScene(0);
					SpiderGame.instance.ready = true;
					GameView.instance.gameDone = false;
					GameView.instance.saveRecord();
				}
					break;
				default: {
					 setSoftKeys(GameView.strings[24],"");
					 setState(STATE_MAIN_MENU);}
					break;
				}
			}else if (state == STATE_QUIT_CONFIRM){
				this.needsRedraw=true;
				switch(GameView.translateKey(keyCode)) {
				case 254:
					quitGame();
					break;
				
				default:{
					setSoftKeys(GameView.strings[24], "");
					setState(STATE_MAIN_MENU);}
					break;
				}
			} else if (state == STATE_INSTRUCTIONS_SCREEN) {
				this.needsRedraw = true;
				switch (GameView.translateKey(keyCode)) {
				case Canvas.FIRE:
				case 254: {
					setState(STATE_MAIN_MENU);
					this.needsRedraw = true;
					this.scrollOffset = 0;
				}
					break;
				}
			} else if (state == STATE_LANGUAGE_SELECT) {
				switch (GameView.translateKey(keyCode)) {
				case Canvas.UP: {
					GameView.languageIndex = Math.max(0, GameView.languageIndex - 1);
				}
					break;
				case Canvas.DOWN: {
					GameView.languageIndex = Math.min(languageNames.length - 1, GameView.languageIndex + 1);
				}
					break;
				case Canvas.FIRE:
				case 254: {
					setSoftKeys("", "");
					GameView.instance.loadResources();
					MidiPlayer.instance.play(6);
					state++;
					setState(state);
				}
					break;
				}
			} else if (state != STATE_PUBLISHER_LOGO && state != STATE_STUDIO_LOGO && state != STATE_MESSAGE_SCREEN) {
				if (state == STATE_OPTIONS_SCREEN) {
					switch (GameView.translateKey(keyCode)) {
					// Moving up past row 5 while it is hidden lands on row 4. Rows 4, 5 and 7 take
					// an action on fire, so only they show the strings[24] left soft key; a paused
					// game also shows strings[2] on the right.
					case Canvas.UP: {
						if (this.row > 0) {
							this.row--;
						}

						if (this.row == 5 && this.extraRowIndex == -1) {
							this.row--;
						}

						if (this.row != 4 && this.row != 5 && this.row != 7) {
							if (SpiderGame.instance != null && this.gameState == 1) {
								this.setSoftKeys("", GameView.strings[2]);
							} else {
								this.setSoftKeys("", "");
							}
						} else if (SpiderGame.instance != null && this.gameState == 1) {
							this.setSoftKeys(GameView.strings[24], GameView.strings[2]);
						} else {
							this.setSoftKeys(GameView.strings[24], "");
						}
					}
						break;
					case Canvas.LEFT: {
						this.needsRedraw = true;
						if (this.row >= 0) {
							// The value wraps to the row's last label. Single-label rows such as
							// 3, 4, 5 and 7 stay at 0.
							this.optionValues[this.row]--;
							if (this.optionValues[this.row] < 0) {
								this.optionValues[this.row] = (byte)(this.menuItems[this.row].length - 1);
							}

							// Volume is reapplied on every LEFT or RIGHT, whichever row is
							// selected.
							MidiPlayer.instance.setVolume(this.optionValues[2] * 10);
							// The language row keeps its value at 0 and steps
							// GameView.languageIndex instead, wrapping from 0 to 5. maxItemWidth
							// is zeroed so the next measurement can shrink it.
							if (this.row == 3) {
								if (GameView.languageIndex > 0) {
									GameView.languageIndex--;
									this.maxItemWidth = 0;
									GameView.instance.loadResources();
									this.needsRedraw = true;
								} else {
									GameView.languageIndex = 5;
									this.maxItemWidth = 0;
									GameView.instance.loadResources();
									this.needsRedraw = true;
								}
							}
						}
					}
						break;
					case Canvas.RIGHT: {
						this.needsRedraw = true;
						// There is no change on row 7. For example, the slider at value 10 wraps
						// to 0 on RIGHT, since 11 reaches menuItems[2].length.
						if (this.row < this.optionValues.length - 1) {
							this.optionValues[this.row]++;
							if (this.optionValues[this.row] >= this.menuItems[this.row].length) {
								this.optionValues[this.row] = 0;
							}

							MidiPlayer.instance.setVolume(this.optionValues[2] * 10);
							if (this.row == 3) {
								if (GameView.languageIndex < languageNames.length - 1) {
									GameView.languageIndex++;
									this.maxItemWidth = 0;
									GameView.instance.loadResources();
									this.needsRedraw = true;
								} else {
									GameView.languageIndex = 0;
									this.maxItemWidth = 0;
									GameView.instance.loadResources();
									this.needsRedraw = true;
								}
							}
						}
					}
						break;
					case Canvas.DOWN: {
						// Example with menuOffset -2 and row 5 hidden: from row 4, row becomes 5,
						// the guard 5 < 5 fails, and row goes back to 4, so row 4 is the last
						// reachable row.
						if (this.row < this.optionValues.length - 1 + menuOffset) {
							this.row++;
							if (this.row == 5 && this.extraRowIndex == -1) {
								if (this.row < this.optionValues.length - 1 + menuOffset) {
									this.row++;
								} else {
									this.row--;
								}
							}
						}

						if (this.row != 4 && this.row != 5 && this.row != 7) {
							if (SpiderGame.instance != null && this.gameState == 1) {
								this.setSoftKeys("", GameView.strings[2]);
							} else {
								this.setSoftKeys("", "");
							}
						} else if (SpiderGame.instance != null && this.gameState == 1) {
							this.setSoftKeys(GameView.strings[24], GameView.strings[2]);
						} else {
							this.setSoftKeys(GameView.strings[24], "");
						}
					}
						break;
					case Canvas.FIRE:
					case 254: {
						// Row 4 saves and either resumes a paused game or returns to the main
						// menu.
						if (this.row == 4) {
							saveOptions();
							if (SpiderGame.instance != null && this.gameState == 1) {
								SpiderGame.instance.paused = false;
								GameView.instance.screenState = 1;
								SpiderGame.instance.ready = true;
							} 
								else {
								this.setSoftKeys(GameView.strings[24], "");
								this.setState(STATE_MAIN_MENU);
							}
						} else if (this.row == 7) {
							SpiderGame.instance.paused = false;
							GameView.instance.showLoading(1);
							SpiderGame.instance.phase = 0;
							SpiderGame.instance.ready = true;
							SpiderGame.levelIndex = this.optionValues[6];
							switch(SpiderGame.levelIndex)
							{
							case 5: {
								SceneDirector.instance.startScene(2);
								return;
								}
							case 12: {
								SceneDirector.instance.startScene(3);
								return;
								}
							default: {
								SpiderGame.instance.loadLevel(this.optionValues[6]);
								SpiderGame.playMusic();
								}
								break;
							}
						} else if (this.row == 5) {
							this.saveOptions();
							this.setSoftKeys(GameView.strings[24], "");
							this.gameInProgress = true;
							// Assigned directly rather than through setState, so row is not reset.
							// selectedItem 1 with gameInProgress set makes Continue selectable on
							// the main menu.
							this.state=STATE_MAIN_MENU;
							GameView.instance.setScreen(2);
							this.selectedItem = 1;
							this.needsRedraw = true;
						}
					}
						break;
					// This key only leaves the options screen when a game is running; it also
					// saves and applies the easy controls setting.
					case 255: {
						if (SpiderGame.instance != null && this.gameState == 1) {
							SpiderGame.instance.paused = false;
							GameView.instance.screenState = 1;
							SpiderGame.instance.ready = true;
							GameView.instance.saveRecord();
							if (this.optionValues[0] == 0) {
								GameView.instance.easyControls = false;
							} else {
								GameView.instance.easyControls = true;
							}
						}
					}
					}
				}
			} else {
				// Skipping any slide drops both logo images and asks for garbage collection; only
				// menuStartImage is still needed afterwards.
				this.setSoftKeys(GameView.strings[24], "");
				this.setState(STATE_MAIN_MENU);
				MidiPlayer.instance.play(1);
				this.squeakyLogo = null;
				this.publisherLogo = null;
				System.gc();
			}
		} catch (Exception e) {
			this.needsRedraw = true;
			e.printStackTrace();
		}

		// Every key press requests a redraw, even if no state handled the key.
		this.needsRedraw = true;
	}
	  /**
	   * Saves the options and makes easy controls follow row 0: value 0 turns them off.
	   */
	  private void saveOptions() {
          GameView.instance.saveRecord();
          if (this.optionValues[0] == 0) {
              GameView.instance.easyControls = false;
          } else {
              GameView.instance.easyControls = true;
          }
      }

	/**
	 * Keeps scrollOffset between -scrollRange and 0. If the text fits, scrollRange is negative and
	 * the second check pins the offset at 0; for example, a range of -50 first raises the offset
	 * to 50, then caps it to 0.
	 */
	private void scrollBy(int delta) {
        this.scrollOffset += delta;
        if (this.scrollOffset < -this.scrollRange) {
            this.scrollOffset = -this.scrollRange;
        }
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
    }

	/**
	 * Starts from level index 0 with scene 0, then saves the record with gameDone cleared.
	 */
	private void startNewGame() {
        this.setMenuActive(false);
        GameView.instance.showLoading(0);
        SpiderGame.levelIndex = 0;
        MidiPlayer.instance.play(0);
        SceneDirector.instance.startScene(0);
        SpiderGame.instance.ready = true;
        GameView.instance.gameDone = false;
        GameView.instance.saveRecord();
    }

	/**
	 * Returns null when the file is missing, the text read otherwise, or an error message if
	 * reading throws.
	 */
	private static String loadLanguageText(String suffix) {
		InputStream in = null;
		try {
			// The path is "/lang/" + language index +
			// suffix + ".txt", so index 2 with "ia" reads "/lang/2ia.txt".
			in = Midlet.class.getResourceAsStream("/lang/" + GameView.languageIndex + suffix + ".txt");
			if (in == null) {
				return null;
			} else {
				DataInputStream stream = new DataInputStream(in);
				// Reads until the end of the file or 1024 bytes; the String is built from the bytes
				// read in the platform default encoding.
				byte[] buffer = new byte[1024];
				int length = 0;
				int read;
				while (length < buffer.length && (read = stream.read(buffer, length, buffer.length - length)) > 0) {
					length += read;
				}
				return new String(buffer, 0, length);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// The message always names the "i" file, whichever suffix was asked for.
			return "Error while loading Instructions from /lang/" + GameView.languageIndex + "i.txt";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Fills a black frame of the given thickness and a light grey inner area. For example, x=10,
	 * w=100 and border=2 give a black rect at x=8 of width 104. It leaves the clip set to the
	 * outer rectangle, so callers reset the clip afterwards.
	 */
	private static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int border) {
		g.setClip(x - border, y - border, w + (border << 1), h + (border << 1));
		g.setColor(0);
		g.fillRect(x - border, y - border, w + (border << 1), h + (border << 1));
		g.setColor(244, 244, 244);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Shows one cell of a sprite sheet: the image is shifted so that pixel (srcX, srcY) lands at
	 * (clipX, clipY), and the clip keeps only the clipW by clipH window.
	 */
	private static void drawImageClipped(Graphics g, Image img, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(img, clipX - srcX, clipY - srcY, 0);
	}

	/**
	 * Draws the current state and always finishes with the soft keys. needsRedraw is cleared at
	 * the end, so any change made after this call must set it again.
	 */
	public void paint(Graphics g) {
		g.setFont(GameView.boldLargeFont);
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		int textWidth;
		switch(state) {
		case STATE_LANGUAGE_SELECT: {
			GameView.clearScreen(g);
			g.setColor(255, 255, 255);
			g.setFont(GameView.boldSmallFont);
			// Half the height of the list, with lines spaced two font heights apart. For example,
			// a height of 10 gives 6*2*10>>1 = 60, so the names start 60 px above the centre.
			textWidth = languageNames.length * 2 * g.getFont().getHeight() >> 1;
			int yPos = GameView.halfHeight - textWidth;

			for(int i = 0; i < languageNames.length; i++) {
				if (GameView.languageIndex == i) {
					g.setColor(255, 255, 0);
				} else {
					g.setColor(255, 255, 255);
				}

				g.drawString(languageNames[i], GameView.halfWidth - g.getFont().stringWidth(languageNames[i]) / 2, yPos + i * g.getFont().getHeight() * 2, 0);
			}
		}
			break;
		case STATE_PUBLISHER_LOGO:
				{
				if (this.needsRedraw) {
					g.setColor(0);
					g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
					g.drawImage(this.publisherLogo, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
				}
			break;
		case STATE_STUDIO_LOGO:
				{
					// The logo redraws only on a redraw frame, but the loading text beneath it is
					// drawn every frame.
					if (this.needsRedraw) {
						g.drawImage(this.squeakyLogo, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
					}
	
					g.setColor(255, 255, 255);
					g.setFont(GameView.boldSmallFont);
					g.drawString("" + GameView.instance.loadingTexts[GameView.languageIndex], GameView.halfWidth, GameView.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
				}
			break;
		case STATE_MESSAGE_SCREEN:
			{
				if (this.needsRedraw) {
					GameView.clearScreen(g);
					g.setColor(255, 114, 5);
					g.setFont(GameView.boldLargeFont);
					g.drawString(GameView.strings[9], GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.BASELINE);
				}
			}
			break;
		   case STATE_MAIN_MENU: 
               {
               this.needsRedraw = true;
               if (this.needsRedraw) {
                   g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                   g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
               }
               // The box sits at three quarters of the screen height, inset by one cell width on
               // each side, and is at least 14 px tall.
               this.drawX = GameView.cellWidth;
               this.drawY = GameView.halfHeight + (GameView.halfHeight >> 1);
               this.drawWidth = GameView.screenWidth - (GameView.cellWidth << 1);
               this.drawHeight = Math.max(GameView.boldSmallFont.getHeight(), 14);
               if (this.needsRedraw) {
                   drawBorderedRect(g, this.drawX, this.drawY, this.drawWidth, this.drawHeight, 2);
                   g.setFont(GameView.boldSmallFont);
                   g.setColor(0);
                   // Continue is drawn grey until options row 5 has set gameInProgress.
                   if (this.selectedItem == 1 && !this.gameInProgress) {
                       g.setColor(100, 100, 100);
                   }
                   g.drawString(GameView.strings[1 + this.selectedItem], GameView.halfWidth - (g.getFont().stringWidth(GameView.strings[1 + this.selectedItem]) >> 1), this.drawY + (this.drawHeight >> 1) - (g.getFont().getHeight() >> 1), 0);
               }
               g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
               // Rotating the same arrow by 270 and 90 degrees makes the two arrows
               // face each other.
               g.drawRegion(SpiderGame.instance.spriteSheet, 266, 0, 14, 14, Sprite.TRANS_ROT270, this.drawX + this.wobbleMax - this.wobble, GameView.halfHeight + (GameView.halfHeight >> 1), Graphics.TOP | Graphics.LEFT);
               g.drawRegion(SpiderGame.instance.spriteSheet, 266, 0, 14, 14, Sprite.TRANS_ROT90, this.drawX + this.drawWidth - this.wobbleMax + this.wobble, GameView.halfHeight + (GameView.halfHeight >> 1), Graphics.TOP | Graphics.RIGHT);
           }
		   break;
		case STATE_INSTRUCTIONS_SCREEN:
				{
					g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					if (this.needsRedraw) {
						g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
						// 16 px margin around the text box; the background image outside it stays
						// visible.
						textWidth = Math.max(16, 14);
						drawBorderedRect(g, textWidth, textWidth, GameView.screenWidth - (textWidth << 1), GameView.screenHeight - (textWidth << 1), 2);
						g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
						// The down arrow shows while more text lies below, and the up arrow while
						// the text is scrolled down.
						if (scrollOffset > -scrollRange) {
							drawImageClipped(g, SpiderGame.instance.spriteSheet, GameView.screenWidth - 14, GameView.screenHeight - textWidth - 14 + 2, 14, 14, 224, 0);
						}
	
						if (scrollOffset < 0) {
							g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
							drawImageClipped(g, SpiderGame.instance.spriteSheet, GameView.screenWidth - 14, textWidth, 14, 14, 210, 0);
						}
	
						g.setClip(textWidth, textWidth, GameView.screenWidth - (textWidth << 1), GameView.screenHeight - (textWidth << 1));
						g.setColor(0);
						g.setFont(GameView.boldSmallFont);
						// Text is drawn 3 px inside the box, shifted by scrollOffset. Example: 500
						// px of text on a 320 px screen gives 500 - (320 - 32) = 212 as
						// scrollRange.
						scrollRange = TextDrawer.drawText(g, instructionsText, textWidth + 3, textWidth + scrollOffset, GameView.screenWidth - (textWidth << 1) - 6, 0) - (GameView.screenHeight - (textWidth << 1));
					}
	
				}
			break;
		case STATE_OPTIONS_SCREEN:
			{
				g.setFont(GameView.boldSmallFont);
				if (this.needsRedraw) {
					g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				}

				// Centres the visible rows, counting 5 rows when the level rows and row 5 are
				// hidden. The title's y is then placed halfway between the top and the list, half
				// a line up.
				this.menuY = GameView.halfHeight - (this.menuItems.length  + menuOffset + extraRowIndex) * (g.getFont().getHeight() >> 1);
				this.menuY = (this.menuY >> 1) - (g.getFont().getHeight() >> 1);
				if (this.needsRedraw) {
					this.labelIndex = 20;
					if (this.extraRowIndex == -1) {
						this.labelIndex = 4;
					}

					drawBorderedRect(g, GameView.halfWidth - (g.getFont().stringWidth(GameView.strings[this.labelIndex]) >> 1) - 2, this.menuY, g.getFont().stringWidth(GameView.strings[this.labelIndex]) + 4, g.getFont().getHeight(), 2);
					g.setColor(0);
					g.drawString(GameView.strings[this.labelIndex], GameView.halfWidth - (g.getFont().stringWidth(GameView.strings[this.labelIndex]) >> 1), this.menuY, 0);
				}
				this.menuY = GameView.halfHeight - (this.menuItems.length  + menuOffset + extraRowIndex) * (g.getFont().getHeight() >> 1);
				// Repaints the background in strips left and right of the box, so the wobbling
				// arrows from the previous frame are erased even when needsRedraw is false.
				g.setClip(0, this.menuY - 2, GameView.halfWidth - this.maxItemWidth / 2 - 2, GameView.boldSmallFont.getHeight() * (this.menuItems.length  + menuOffset + extraRowIndex) + 4);
				g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(3 + GameView.halfWidth + this.maxItemWidth / 2, this.menuY - 2, this.maxItemWidth, GameView.boldSmallFont.getHeight() * (this.menuItems.length  + menuOffset + extraRowIndex) + 4);
				g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
				if (this.needsRedraw) {
					drawBorderedRect(g, GameView.halfWidth - this.maxItemWidth / 2, this.menuY, this.maxItemWidth, g.getFont().getHeight() * (this.menuItems.length + menuOffset + extraRowIndex), 2);
				}

				g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

				for(int i = 0; i < this.menuItems.length  + menuOffset; i++) {
					if (this.needsRedraw) {
						g.setColor(0);
						// Row 5 is skipped while it is hidden, and the y position does not advance
						// for it, so no gap is left.
						if (i != 5 || i == 5 && this.extraRowIndex != -1) {
							if (i == 6 || i == 7) {
								g.setColor(255, 0, 0);
							}
							System.out.println(optionValues[i]);
							g.drawString(this.menuItems[i][this.optionValues[i]], GameView.halfWidth - (g.getFont().stringWidth(this.menuItems[i][this.optionValues[i]]) >> 1), this.menuY, Graphics.TOP | Graphics.LEFT);
						}
					}

					// The selection arrows are drawn every frame, so they keep wobbling between
					// full redraws.
					if (this.row == i) {
						g.drawRegion(SpiderGame.instance.spriteSheet, 266, 0, 14, 14, Sprite.TRANS_ROT270, GameView.halfWidth - (this.maxItemWidth >> 1) - this.wobble - 2, this.menuY - 2, Graphics.TOP | Graphics.RIGHT);
						g.drawRegion(SpiderGame.instance.spriteSheet, 266, 0, 14, 14, Sprite.TRANS_ROT90, GameView.halfWidth + (this.maxItemWidth >> 1) + this.wobble + 3, this.menuY - 2, Graphics.TOP | Graphics.LEFT);
					}

					if (i != 5 || i == 5 && this.extraRowIndex != -1) {
						this.menuY += g.getFont().getHeight();
					}
				}

				// Each options frame resumes the music and clears GameView's held-key state.
				MidiPlayer.instance.resume();
				GameView.instance.keyHeld = false;
				GameView.instance.keyMask = 0;
			}
			break;
		case STATE_NEW_GAME_CONFIRM:
		case STATE_QUIT_CONFIRM:
				{
					if (this.needsRedraw) {
						int yPos = GameView.cellHeight;
						g.setFont(GameView.boldSmallFont);
						int textHeight;
						// The first drawText call only measures the question height; the
						// background image then covers it.
						if (state == STATE_NEW_GAME_CONFIRM) {
							textHeight = TextDrawer.drawText(g, newGameQuestion, 15, yPos, GameView.screenWidth - 30, 0);
						} else {
							textHeight = TextDrawer.drawText(g, quitQuestion, 15, yPos, GameView.screenWidth - 30, 0);
						}

	
						g.drawImage(menuStartImage, GameView.halfWidth, GameView.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
						// Centres the box on the text. For example, a screen height of 320 and
						// text height of 40 give y=140 and a box 40 px tall.
						yPos = (GameView.screenHeight - textHeight) / 2;
						drawBorderedRect(g, 15, yPos, GameView.screenWidth - 30, GameView.screenHeight - (yPos << 1), 2);
						g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
						g.setClip(0, yPos, GameView.screenWidth, GameView.screenHeight - (yPos << 1));
						g.setColor(0);
						g.setFont(GameView.boldSmallFont);
						if (state == STATE_NEW_GAME_CONFIRM) {
							TextDrawer.drawText(g, newGameQuestion, 15, yPos, GameView.screenWidth - 30, 0);
						} else {
							TextDrawer.drawText(g, quitQuestion, 15, yPos, GameView.screenWidth - 30, 0);
						}
					}

			}
			break;
		}

		drawSoftKeys(g, true);
		this.needsRedraw = false;
	}
	

	/**
	 * Resets any translation so the labels sit at the screen's bottom corners. With wrap set, they
	 * are black on a white bar; otherwise they are white with no bar.
	 */
	private void drawSoftKeys(Graphics g, boolean wrap) {
		if (this.leftSoftKey != "" || this.rightSoftKey != "") {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setFont(GameView.boldSmallFont);
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			g.setColor(16777215);
			g.setColor(255, 255, 255);
			if (wrap) {
				g.fillRect(0, GameView.screenHeight - g.getFont().getHeight(), GameView.screenWidth, g.getFont().getHeight() + 6);
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}

			g.drawString(this.leftSoftKey, 0, GameView.screenHeight - g.getFont().getHeight(), 0);
			g.drawString(this.rightSoftKey, GameView.screenWidth, GameView.screenHeight - g.getFont().getHeight(), Graphics.TOP | Graphics.RIGHT);
		}
	}

	

	/**
	 * Six entries wrap around: -1 from 0 gives 5, and +1 from 5 gives 0.
	 */
	public void moveSelection(int direction) {
		this.selectedItem += direction;
		if (this.selectedItem < 0) {
			this.selectedItem = 5;
		} else if (this.selectedItem > 5) {
			this.selectedItem = 0;
		}

	}

/**
 * Called once per frame. It only scrolls and advances timers; drawing waits for paint.
 */
public void update(float deltaTime) {
    if (this.state >= STATE_MAIN_MENU) {
        if (this.wobbleDir > 0) {
            this.wobble--;
            if (this.wobble < 0) {
                this.wobbleDir = -this.wobbleDir;
            }
        } else if (this.wobbleDir < 0) {
            this.wobble++;
            if (this.wobble > this.wobbleMax) {
                this.wobbleDir = -this.wobbleDir;
            }
        }
    }

    // A step of 2 or more, or NaN, is replaced by 0.001, so a long stall does not skip a slide.
    if (!(deltaTime < 2.0F)) {
        deltaTime = 0.001F;
    }
    if (this.state == STATE_STUDIO_LOGO || this.state == STATE_MESSAGE_SCREEN || this.state == STATE_PUBLISHER_LOGO) {
        advanceTimer(deltaTime);
    }

    if (this.state == STATE_INSTRUCTIONS_SCREEN) {
        // Up scrolls toward the top and down toward the end, 7 px per update.
        if ((GameView.instance.keyMask & GameCanvas.UP_PRESSED) != 0) {
            this.scrollBy(7);
        } else if ((GameView.instance.keyMask & GameCanvas.DOWN_PRESSED) != 0) {
            this.scrollBy(-7);
        }
        needsRedraw = true;
    }
}

/**
 * After more than 3.0 accumulated time units the next slide starts. Entering the studio logo stops
 * the music, and reaching the main menu sets its soft key and plays track 1.
 */
private void advanceTimer(float deltaTime) {
    this.animTimer += deltaTime;
    if (this.animTimer > 3.0F) {
        this.animTimer = 0.0F;
        this.state++;
        this.needsRedraw = true;
        if (this.state == STATE_STUDIO_LOGO) {
            MidiPlayer.instance.stopCurrent();
        }

        if (this.state == STATE_MAIN_MENU) {
            setSoftKeys(GameView.strings[24], "");
            MidiPlayer.instance.play(1);
        }
    }
}

		

	
	
}
