/*
 * Runs the per-frame logic of a touch-and-keypad game UI built on MIDP. updateFrame first clears
 * the press flags, turns pointer taps into soft-key, arrow or digit presses, and then branches on
 * the integer state to the logic of one screen: a loading sequence, language choice, menus, text
 * pages, track selection, a name and level editor, list views and offer screens. Screens talk only
 * through shared fields. pageStyle and buyState record where a screen was entered from,
 * itemIds[focusIndex] names the focused menu entry, and persistent values go through readState and
 * writeState at fixed slot numbers, with saveProgress used to keep them. A screen is left through
 * changeScreen or by assigning state directly. The last line copies pointerDown into scrollable,
 * so the next frame can detect press and release edges.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field keeps its value between frames, because updateFrame is called once per frame and
 * each screen resumes from where the last call left it. The press flags, pointer fields, screen
 * size and state used below come from GameBase.
 */
public class GameCanvas extends GameBase{
	public boolean enabled;
	/**
	 * Stored in slot 3 whenever a menu toggles it. Every assignment shown here sets it to 1, so
	 * the nameEntryMode != 1 branches next to those toggles are not reached through this method.
	 */
	public int nameEntryMode;
	private int animFrame;
	private MidiPlayer[] menuItems;
	/**
	 * Set only on the frame the pointer goes down: scrollable is false because the pointer was up
	 * last frame, and pointerDown is true now. A release counts as a tap only if it lands within
	 * 15 px of this point.
	 */
	protected int pressX;    //pointer press position
	protected int pressY;
	/**
	 * Holds last frame's pointerDown, copied at the end of updateFrame. Comparing it with
	 * pointerDown is how press and release edges are found.
	 */
	public boolean scrollable;
	public boolean pointerPressed;
	/**
	 * Once the value is negative it is the held duration in milliseconds. Below -2000, the tap is
	 * turned into longPressed instead of pointerPressed.
	 */
	protected long lastTickTime;  //press start time, later minus the press duration
	protected boolean longPressed;
	private boolean dragStarted;
	private int dragStartY;
	private int columnCount;
	/**
	 * State 7 waits until cellX passes 3 frames and then calls changeScreen with this value.
	 */
	private int pendingScreen;
	private boolean transitionPending;
	public byte lineSpacing;
	public byte boldClipHeight;
	public int langChoice;
	public int langIndex;
	private boolean dialogShowing;
	private boolean busy3;
	private Image logoImage;
	private Image cachedImage;
	private Image checkOffImage;
	private Image checkOnImage;
	private Image footerImage;
	public Image backgroundImage;
	private Image[] animationFrames;
	/**
	 * Two entries read from slots 99 and 98. The value -1 means no entry, and it picks strings and
	 * background images on screen 21 and the result screen chosen after 69.
	 */
	private int[] cursorPosition;
	private int cursorStep;
	private int currentState;
	private int cursorIndex3;
	/**
	 * One flag per slot 70..97, true when that slot is not -1. Committing the editor clears all 28
	 * in memory.
	 */
	public boolean[] unlockedFlags;
	/**
	 * Loaded from and defaulted into slots 100..103; its length drives both loops.
	 */
	public int[] counters = {0, 0, 0, 0};
	/**
	 * A per-track choice filled lazily on screen 24. The value -1 means not chosen yet, so
	 * revisiting a track keeps its first value.
	 */
	private int[] keyBuffer;
	private boolean allUnlocked;
	private String[] dates;
	private int cursorPos;
	private boolean editing2;
	private int difficulty;
	private boolean compactLayout;	
	private int lineGap;
	private int dragLimit;
	/**
	 * A -1 in gridCells[track][0] marks a track whose positions are not computed yet; screen 24
	 * then calls computePositions once.
	 */
	private int[][] gridCells;
	private int currentTrack;
	private boolean editing;
	private boolean cellEditing;
	private boolean confirmMode;
	private Image backgroundTile;
	private int cursorIndex2;
	private int moveDelay;
	private int maxScroll; 
	private int colPage;
	private boolean dragDone; 	
	private boolean flipY;
	private int columns;
	private int[] bestTimes;
	private int [] bgColors;
	private int [] colorB;
	private int [] cellValues;
	public String [] names;
	private String [] itemLabels;
	private int [] itemFlags2;
	private int [] itemRows;
	private int []groupOfItem;
	private int []itemFlags;
	private int [] baseValues;
	private int [] cellFlags2;
	private String [] cellNames;
	private String [] cellLabels;
	private int [] cellGroups;
	private boolean assetsLoaded;
	private boolean clearPending;
	/**
	 * The 10-character edit buffer for both name editors. Blank positions hold ' ', and a name is
	 * trimmed out of it on save.
	 */
	private char[] nameChars = new char[10];
	public int cellIndex;
	private int hiddenValue;
	private int levelCount;
	private int caretPos;
	private int charValue;
	/**
	 * A snapshot of nameChars taken when the editor (state 10) leaves its first step. It is later
	 * restored into nameChars, and it is trimmed into names[hiddenValue] on commit.
	 */
	private char [] alphaChars = new char[10];
	private char[] entryScratch = new char[10];
	private int charPosition;
	private int charCode;
	/**
	 * cellX is compared against frame counts such as 3, 70, 80, 140, 150 and 210 for timeouts.
	 */
	public int cellX; //frame counter
	/**
	 * The loading step on screen 1. On screen 64 it also just counts frames until the session
	 * finishes loading.
	 */
	private int cellY; //loading step
	public int barHeight; //footer height
	private int topY;
	public int margin;
	private String[] wrappedLines;
	private int[]itemIds;
	private int pageStyle;
	private int buyState;
	private int pendingState;
	public boolean busy;
	public TextBox mainText;
	private String lastText2;
	private String dialogText;
	private String dialogBackup;
	private boolean needsUpdate; 
	private boolean dialogShown; 
	private String dialogSave;
	GameSession dialog;
	private int logoY;
	private int buttonIndex;
	/**
	 * Only the first 24 entries are read from the COL record. bgColors and colorB copy chosen
	 * entries out of it.
	 */
	public int[] palette = new int[26];
	public boolean hasSoftkeys;
	private int attemptCount;
	/**
	 * Holds the values 1..24 in order, so the value minus 1 equals the index. Screen 70 uses
	 * value-1 as an item index and (value-1)>>1 as its row; for example, index 5 holds 6, giving
	 * item 5 in row 2.
	 */
	public static final byte[] levelIndexTable = {
		1, 2, 3, 4, 5, 6, 
		7,8, 9, 10, 11, 12, 13, 
		14, 15, 16, 17, 18, 19,20, 
		21, 22, 23, 24
	};
	private int savedValue;
	private int[] savedArray;
	private int keyMask;
	private int previousState;
	private boolean paused;
	private int coins;
	private int bonus;
	private int cursorIndex;
	private int ambientLevel;
	private int effectLevel;
	private int modeIndex;
	private InfoPanel helpPanel;
	MIDlet midlet;
	private TextBox currentDialog;
	private int dialogStartTime;
	private int exitTimer;
	private boolean exitPending;
	public boolean busy2;
	/**
	 * Indexed by langIndex and the language slot 2. A null entry would be skipped when the first
	 * language is picked on first start.
	 */
	protected static String[] localeCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
	public boolean audioOn;
	public int demoState;
	private int[] arrowPath;
	private int bufferLength;
	/**
	 * The screen that states 30 and 84 go to on confirm, either through changeScreen or by direct
	 * assignment.
	 */
	private int confirmState = 8;
	private int focusIndex;
	
	/**
	 * Called once per frame. It must run top to bottom: press flags are cleared, touch is mapped
	 * into them, the screen branch consumes them, and pointer edge tracking is updated at the very
	 * end. Some branches return early, which skips that final bookkeeping for the frame.
	 */
	public void updateFrame() {
		//Reset keys
		clearKeyPressed = false;
		leftSoftPressed = false;
		rightSoftPressed = false;

		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;

		firePressed = false;
		poundKeyPressed = false;
		menuKeyPressed = false;

		key0Pressed = false;
		key1Pressed = false;
		key2Pressed = false;
		key3Pressed = false;
		key4Pressed = false;
		key5Pressed = false;
		key6Pressed = false;

		key7Pressed = false;
		key8Pressed = false;
		key9Pressed = false;

		//Touch
		final int px = pointerX;
		final int py = pointerY;
		
		// Press edge: the pointer was up last frame and is down now. The start point and start
		// time are recorded for the tap test.
		if (scrollable==false&&pointerDown == true) {
			pressX = px;
			pressY = py;				
			lastTickTime = System.currentTimeMillis();						
		}
		// Release edge close to the start point counts as a tap. Example: press at (100,200),
		// release at (110,190) is a tap; release at (115,200) is not, since 115 is not below 115.
		// lastTickTime then becomes start minus now, the negative held time.
		if (scrollable ==true&&pointerDown==false && px < pressX + 15 && px > pressX - 15 && py < pressY + 15 && py > pressY - 15) {
			pointerPressed = true;
			lastTickTime -= System.currentTimeMillis();						
		} 
		// edgeZone is the height of the bottom band that acts as the soft-key row. Example:
		// lineSpacing 12 with no footer image gives 36 px; a 28 px footer gives 40 px.
		int edgeZone = lineSpacing * 3;
		if (footerImage != null) {
			edgeZone = footerImage.getHeight() + lineSpacing;
		}
		// Screen 60 maps its own right soft key from the pointer further down, so the generic band
		// is not used there.
		if (state!=60)
		{
			// A tap in the left or right third of the bottom band becomes the left or right soft
			// key and is consumed. On a 240 px wide screen that means x < 80 or x > 160; the
			// middle third stays a plain tap.
			if (pointerX < screenWidth/3 && pointerY > screenHeight - edgeZone && pointerPressed == true) {
				leftSoftPressed = true;			
				pointerDown = false;		
				pointerPressed = false;						
			}
			if (pointerX > screenWidth*2/3 && pointerY > screenHeight - edgeZone && pointerPressed == true) {
				rightSoftPressed = true;						
				pointerDown = false;
				pointerPressed = false;						
			}						
		}
		// Checked after the soft-key mapping, so a slow tap on a soft key still counts as that
		// key. Any other tap held over 2000 ms becomes longPressed instead.
		if (pointerPressed == true && lastTickTime < -2000) {
			pointerPressed = false;		
			longPressed = true;			
		}

		//Keys		
		if ((leftSoftPressed == true || rightSoftPressed == true || firePressed == true || key5Pressed == true &&
			state != 76 && state != 10) && (state >= 8 && state != 60 && state != 19 
				&& state != 64 && state != 59 || state == 2 && readState(1) == 1)) {			
			if (rightSoftPressed == true) {	
				if (dialogText != "")	{
				}
			}
			if (leftSoftPressed == true ||firePressed==true|| (key5Pressed == true && state != 76&& state!=10)|| 
					(key5Pressed==true&&state==76&&editing2 == false)||
					(key5Pressed == true && state == 10 && editing == true)) {									
			} else if (lastText2 != "")		{
			}
		}
		// Counts every frame, including frames spent in the suspend text. Those frames are taken
		// back when the text closes.
		cellX++;	
		//Update components
		if (suspended && state != 3) {
			if (currentDialog == null) {
				currentDialog = new TextBox(this);
				String buffer = "";							
				DataReader rs = openRecord("SSC");								
				// The SSC record holds six strings. Only the one for the chosen language (slot 2)
				// is kept, or all six when no language has been chosen yet (slot 1 is 0). Each
				// string is followed by the two-character separator, and the last separator is cut
				// off by the substring below.
				for (int i = 0; i < 6; i++) {
					String s = rs.readString();
					if (i == readState(2) || readState(1) == 0) {
						buffer += s + "\\N";
					}
				}
				currentDialog.setText(buffer.substring(0, buffer.length() - 2), 0, 0, screenWidth, screenHeight, 8, 0, 1, 0);
				dialogStartTime = cellX;
			} else {
				currentDialog.update();
			}				
			return;
		} else if (currentDialog != null) {			
			cellX = dialogStartTime;
			currentDialog = null;
			if (state == 60 && cellY >= 10) {
				buildMainMenu();					
			} 			
		}	
		// Track selection. s keeps the track on entry so a change can be detected after input. The
		// tap band moves down by a quarter... by width/8 in compactLayout; for example, 30 px on a
		// 240 px screen.
		if (state == 24) { 
			mainText.update();
			int s = currentState;
			int yPos = topY;
			if (compactLayout) {
				yPos += screenWidth >> 3;			
			}

			if (pointerPressed == true) {										
				// Taps in a band half the screen tall, in the left or right quarter, act as keys 4
				// and 6.
				if (pointerY > yPos && pointerY < yPos + (screenHeight >> 1)) {
					if (pointerX < screenWidth >> 2) {
						pointerPressed = false;
						key4Pressed = true;
					}
					if (pointerX > screenWidth - (screenWidth >> 2)) {
						pointerPressed = false;
						key6Pressed = true;
					}
				}		
			}
			// Lets drags over the content rectangle (margins on both sides, between topY and the
			// bottom bar) drive the same navigation as keys.
			handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);	
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				// In compactLayout, left and right change coins by 2 and wrap within 1..9: 1
				// becomes 9, and 9 becomes 1 going right, so odd values stay odd. Otherwise the
				// track index wraps within 0..19.
				if (compactLayout) {
					coins -= 2;
					if (coins < 1) {
						coins = 9;
					}							
				}else {									
					currentState--;
					if (currentState < 0) {
						currentState = 19;
					}						
				}
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (compactLayout) {					
					coins += 2;
					if (coins > 9) {
						coins = 1;
					}												
				}else {
					currentState++;
					if (currentState > 19) {
						currentState = 0;
					}						
				}
			}

			// Runs only when the track index changed this frame. The status text reflects whether
			// the track is beyond the unlocked count in slot 5, unless slot 108 is 1.
			if (s != currentState) {
				if (currentState > readState(5)&&readState(108)!=1) {
					setStatusText(-1, 5, -1, false);
				} else {
					setStatusText(3, 5, -1, false);
				}
				// Loads the track with index currentState from TRACKS and builds a path sized to a
				// quarter of the width. The loader is released once the path is kept.
				TrackLoader p = new TrackLoader(this);
				p.load("TRACKS", currentState, false);	
				p.setDetail(600);


				arrowPath = p.buildPath(screenWidth >> 2, 70);


				// Every third value, starting at index 2, is summed into bufferLength. For
				// example, {a,b,5,c,d,7} gives 12.
				bufferLength = 0;
				for (int i = 2; i < arrowPath.length; i += 3) {
					bufferLength += arrowPath[i];
				}
				p.release();
				Object menu = null;
				// Tracks 3 and 17 always get 4; other tracks draw randomTrack(7) the first time
				// and keep it afterwards.
				if (keyBuffer[currentState] == -1) {
					if (currentState == 3||currentState == 17) {
						keyBuffer[currentState] = 4;
					} else {
						keyBuffer[currentState] = randomTrack(7);
					}
				}
				currentTrack = keyBuffer[currentState];
				if (gridCells[currentState][0] == -1) {
					computePositions();
				}
			}
			// Right soft first leaves compactLayout. Outside it, the track images and path are
			// dropped before going to menu 8, with pageStyle recording this screen.
			if (rightSoftPressed == true) {
				resetFlags();
				if (compactLayout) {
					compactLayout = false;					
				} else {
					transitionPending = true;
					pageStyle = state;
					arrowPath = null;
					checkOffImage = null;
					checkOnImage = null;
					changeScreen(8);
				}
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				if (compactLayout == false && (currentState <= readState(5)||readState(108)==1)) {								
					compactLayout = true;
				} else if (currentState <= readState(5) || readState(108)==1) {
					transitionPending = true;
					buyState = state;
					arrowPath = null;
					checkOffImage = null;
					checkOnImage = null;
					writeState(11, coins);
					if (currentState <= readState(5) ||readState(108) ==1) {
						switchMode(0);
					}
				}
			}
		}		
		else if (state == 64)	{
			mainText.update();
			boolean bb = false;
			if (dialog != null) {
				int[] arr = new int[7];					
				arr[0] = bonus;
				arr[1] = coins;
				arr[2] = savedValue;
				arr[3] = keyMask;
				arr[4] = currentTrack;
				arr[5] = 0;
				arr[6] = modeIndex;
				bb = dialog.loadStep(paused, previousState & 0xff, previousState >> 8 == 1, savedArray, arr);										
			}
			if (bb == false) {
				// While loading is not finished, cellY just counts frames; with no dialog,
				// loadStep is never called.
				cellY++; 
			} else {
				changeScreen(60);
			}
		}
		// The running session. A press in the bottom-right corner counts as right soft; on 240x320
		// that is x > 180 and y > 294, since 320/12 is 26.
		if (state==60)
		{
			if (pointerDown==true&&pointerX>screenWidth-(screenWidth>>2)&&pointerY>screenHeight-(screenHeight/12))
			{
				rightSoftPressed=true;
			}
			// Right soft keeps needsUpdate and dialogBackup in dialogShown and dialogSave, builds
			// the pause menu and returns before tick. The next frame back here restores them once
			// and clears dialogShown.
			if (rightSoftPressed==true)
			{
				resetFlags();
				dialogShown=needsUpdate;
				dialogSave=dialogBackup;
				buildMainMenu();
				return;
			}
			if (dialogShown==true)
			{
				needsUpdate=dialogShown;
				dialogShown=false;
				dialogBackup=dialogSave;
			}
			dialog.tick();
		}
		else if (state == 19) {
			if (hasSoftkeys == false) {
					updateInput();
					if (leftSoftPressed || firePressed || key5Pressed) {
						resetFlags();
						// Item 6 toggles enabled. Turning it on calls select(animFrame + 1),
						// turning it off calls clearSelection, and the label is rebuilt from
						// strings 11+14, 12 or 13 to match.
						switch (itemIds[focusIndex]) {
						case 6 : {
							if (enabled == false) {
								enabled = true;
								nameEntryMode = 1;
								select(animFrame + 1);
							} else {
								if (nameEntryMode == 1) {
									clearSelection();
									nameEntryMode = 1;
									enabled = false;
								} else {
									enabled = false;
									nameEntryMode = 1;
									select(animFrame + 1);
								}
							}	
							writeState(3, nameEntryMode);
							String buffer = "";
							if (enabled == false) {
								buffer += getString(11)+ " " + getString(14); 
							} else if (nameEntryMode == 1) {							
								buffer += getString(12);															
							} else {
								buffer += getString(13);								
							}						
							setItem(focusIndex, buffer);
							break;
						}
						// Item 8 estimates the text height from the wrapped line count and centres
						// the text above the bar. Example: 4 lines, boldClipHeight 14, lineSpacing
						// 12 gives 4*20+12 = 92; with height 320 and bar 32 the top is
						// (320-32-92)/2 = 98.
						case 8 : {
							setStatusText(3, 2, -1, false);
							wrappedLines = wrapText(getString(103), screenWidth - margin, 0, 0, 0, ' ');
							int totalHeight = 0;
							for (int i = 0; i < wrappedLines.length; i++) {
								totalHeight += boldClipHeight + 6;
							}
							totalHeight += lineSpacing;
							mainText.setText(getString(103), margin >> 1, (screenHeight - barHeight - totalHeight) >> 1, screenWidth - margin, totalHeight, 0, 0, 1, 0);
							hasSoftkeys = true;
							break;
						}
						// Resume sets state directly rather than through changeScreen, clears busy
						// and reselects if needed, then returns before the end-of-frame pointer
						// bookkeeping.
						case 19 :
						case 60 :
							setStatusText(-1,-1,-1,false);
							state = 60;
							busy=false;
							if (nameEntryMode == 1) {
								select(1 + animFrame);
							}
							return;
						// Item 64 sets paused before re-entering screen 64, and paused is the
						// first argument passed to loadStep there.
						case 64 :
							setStatusText(-1,-1,-1,false);
							paused=true;							
							busy=false;
							clearSelection();
							changeScreen(itemIds[focusIndex]);
							return;
						}
					}								
			} else {
				mainText.update();
				if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					changeScreen(8);
				}
				if (rightSoftPressed == true) {
					resetFlags();
					hasSoftkeys = false;
					return;
				}
			}
		}
		else if (state == 1) {
			if (cellX > 2) {
				cellX = 0;
				if (cellY == 0) {
					String buffer = "";
					audioOn = false;
					demoState = 0;
					try {
						// audioOn ends up false only when the app property is present and equal to
						// the fixed string, or when reading it throws. A missing property gives
						// true.
						String appProperty = midlet.getAppProperty("C2M-Demo");
						audioOn = appProperty == null || appProperty.compareTo("GGRS_P4ZA31OJDMNL25FAS321") != 0;
					} catch (Throwable e1) {
					}
					pageStyle = 0;
				}
				if (cellY == 1) {
				}
				// Step 2 loads resources. Slot 0 being 0 marks a first start, which writes
				// defaults to every slot the later branches read.
				if (cellY == 2) {
					loadResources(true);
					if (readState(0) == 0) {
						//first start: fill the saved data with defaults
						writeState(0, 1);
						// Slots 200..439 hold 24 item names of 10 chars each, and slots 441..560
						// hold 12 cell names of 10 chars each. The value -1 means the default
						// string (141+i or 165+i) is used instead.
						for (int i = 0; i < 240; i++) {
							writeState(200 + i, -1);
						}
						writeState(108, 0);
						for (int i = 0; i < 120; i++) {
							writeState(441 + i, -1);
						}
						for (int i = 0; i < 24; i++) {
							names[i] = getString(141 + i);
							itemLabels[i] = names[i];
							// Items come in pairs per cell: items 0 and 1 are in cell 0, and items
							// 22 and 23 are in cell 11. Name editors rely on this to find the two
							// items of a cell.
							groupOfItem[i] = i >> 1;
							itemRows[i] = i >> 1;
							itemFlags[i] = i;
							bestTimes[i] = 0;
							writeState(34 + i, 0);
							itemFlags2[i] = 0;
						}
						for (int i = 0; i < 12; i++) {
							cellNames[i] = getString(165 + i);
							cellLabels[i] = cellNames[i];
							cellGroups[i] = i;
							writeState(58 + i, 0);
							cellValues[i] = 0;
							cellFlags2[i] = 0;
						}
						cellIndex = -1;
						hiddenValue = -1;
						levelCount = -1;
						// Slots 110..119 start as spaces (32) and are overwritten only when an
						// editor commit has a non-blank name.
						for (int i = 0; i < 10; i++) {
							writeState(110 + i, 32);
						}
						writeState(12, -1);
						writeState(8, -1);
						writeState(9, -1);
						for (int i = 0; i < 2; i++) {
							cursorPosition[i] = -1;
						}
						writeState(98, -1);
						writeState(99, -1);
						for (int i = 0; i < 28; i++) {
							unlockedFlags[i] = false;
							writeState(70 + i, -1);
						}
						for (int i = 0; i < counters.length; i++) {
							writeState(100 + i, 0);
						}
						// First-start defaults: coins 3 (odd, matching the step of 2 used
						// everywhere), both levels 256, slot 4 as 0 and the attempt count 0.
						coins = 3;
						writeState(11, coins);
						ambientLevel = 256;
						effectLevel = 256;
						writeState(106, ambientLevel);
						writeState(107, effectLevel);
						writeState(4, 0);
						attemptCount = 0;
						writeState(13, 0);
					} else {
						cellIndex = readState(9);
						hiddenValue = readState(8);
						levelCount = readState(12);
						cursorPosition[0] = readState(99);
						cursorPosition[1] = readState(98);
						for (int i = 0; i < 28; i++) {
							if (readState(70 + i) != -1) {
								unlockedFlags[i] = true;
							} else {
								unlockedFlags[i] = false;
							}
						}
						for (int i = 0; i < counters.length; i++) {
							counters[i] = readState(100 + i);
						}
						for (int i = 0; i < 24; i++) {
							names[i] = "";
							// A name is read char by char from its 10 slots. The first -1 replaces
							// the whole name with the default string, even if some chars were
							// read; for example, A, B, -1 gives the default, not AB.
							for (int j = 0; j < 10; j++) {
								if (readState(200 + 10 * i + j) == -1) {
									names[i] = getString(141 + i);
									break;
								}
								names[i] += (char) readState(200 + 10 * i + j);
							}
							//trim spaces at the end, then at the start
							int end = names[i].length() - 1;
							while (end >= 0) {
								if (names[i].charAt(end) == ' ') {
									end--;
									continue;
								}
								String buffer = "";
								for (int j = 0; j <= end; j++) {
									buffer += names[i].charAt(j);
								}
								names[i] = buffer;
								break;
							}
							int start = 0;
							while (start < names[i].length()) {
								if (names[i].charAt(start) == ' ') {
									start++;
									continue;
								}
								String buffer = "";
								for (int j = start; j < names[i].length(); j++) {
									buffer += names[i].charAt(j);
								}
								names[i] = buffer;
								break;
							}
							itemLabels[i] = names[i];
							groupOfItem[i] = i >> 1;
							itemRows[i] = i >> 1;
							itemFlags[i] = i;
							// The saved per-item value goes to both itemFlags2 and bestTimes, so
							// they start equal.
							itemFlags2[i] = bestTimes[i] = readState(34 + i);
						}
						// The same read and trim as for item names, for the 12 cell names in slots
						// 441..560 and cell values in slots 58..69.
						for (int i = 0; i < 12; i++) {
							cellNames[i] = "";
							for (int j = 0; j < 10; j++) {
								if (readState(441 + 10 * i + j) == -1) {
									cellNames[i] = getString(165 + i);
									break;
								}
								cellNames[i] += (char) readState(441 + 10 * i + j);
							}
							//trim spaces at the end, then at the start
							int end = cellNames[i].length() - 1;
							while (end >= 0) {
								if (cellNames[i].charAt(end) == ' ') {
									end--;
									continue;
								}
								String buffer = "";
								for (int j = 0; j <= end; j++) {
									buffer += cellNames[i].charAt(j);
								}
								cellNames[i] = buffer;
								break;
							}
							int start = 0;
							while (start < cellNames[i].length()) {
								if (cellNames[i].charAt(start) == ' ') {
									start++;
									continue;
								}
								String buffer = "";
								for (int j = start; j < cellNames[i].length(); j++) {
									buffer += cellNames[i].charAt(j);
								}
								cellNames[i] = buffer;
								break;
							}
							cellLabels[i] = cellNames[i];
							cellGroups[i] = i;
							cellFlags2[i] = cellValues[i] = readState(58 + i);
						}
						coins = readState(11);
						ambientLevel = readState(106);
						effectLevel = readState(107);
						attemptCount = readState(13);
					}
				}
				// Step 3 reads the colour table, sets default bar height 32 and margin 16, and
				// takes the bar height from the BR tile when that image loads.
				if (cellY == 3) {
					itemIds = new int[16];
					DataReader rs = openRecord("COL");
					for (int i = 0; i < 24; i++) {
						palette[i] = rs.readInt();
					}
					setStatusText(-1, -1, -1, false);
					barHeight = 32;
					margin = 16;
					backgroundTile = loadImage("BR");
					if (backgroundTile != null) {
						barHeight = backgroundTile.getHeight();
					}
					// Two colours per cell index 0..11, both picked from palette entries.
					bgColors = new int[12];
					colorB = new int[12];
					bgColors[0] = palette[11];
					bgColors[1] = palette[9];
					bgColors[2] = palette[10];
					bgColors[3] = palette[10];
					bgColors[4] = palette[16];
					bgColors[5] = palette[13];
					bgColors[6] = palette[18];
					bgColors[7] = palette[9];
					bgColors[8] = palette[14];
					bgColors[9] = palette[11];
					bgColors[10] = palette[14];
					bgColors[11] = palette[14];
					colorB[0] = palette[9];
					colorB[1] = palette[9];
					colorB[2] = palette[9];
					colorB[3] = palette[13];
					colorB[4] = palette[17];
					colorB[5] = palette[18];
					colorB[6] = palette[13];
					colorB[7] = palette[15];
					colorB[8] = palette[11];
					colorB[9] = palette[19];
					colorB[10] = palette[16];
					colorB[11] = palette[19];
				}
				// Step 4 loads the logo image and sets logoY and buttonIndex.
				if (cellY == 4) {
					logoImage = loadImage("LOGO");
					logoY = 40;
					buttonIndex = 2;
				}
				// Step 5 loads six players: index 0 from MMENU, and indexes 1..5 from
				// MGAME1..MGAME5.
				if (cellY == 5) {
					menuItems = new MidiPlayer[6];
					menuItems[0] = loadMusic("MMENU");
					menuItems[1] = loadMusic("MGAME1");
					menuItems[2] = loadMusic("MGAME2");
					menuItems[3] = loadMusic("MGAME3");
					menuItems[4] = loadMusic("MGAME4");
					menuItems[5] = loadMusic("MGAME5");
				}
				if (cellY == 7) {
				}
				// Step 8 loads the two images that screens 24 and 70 drop to null when they are
				// left.
				if (cellY == 8) {
					checkOffImage = loadImage("W1");
					checkOnImage = loadImage("W2");
				}
				// Step 9 loads TIS0 alone and then paired with TIS1..TIS11.
				if (cellY == 9) {
					loadImage("TIS0");
					for (int i = 1; i < 12; i++) {
						loadImagePair("TIS0", "TIS" + i);
					}
					// CAL holds 20 pairs of shorts; only the second of each pair is used. It is
					// split into value/100 and value%100, for example 1503 gives "15.3", followed
					// by the fixed suffix.
					DataReader rs = openRecord("CAL");
					dates = new String[20];
					for (int i = 0; i < 20; i++) {
						rs.readShort();
						short date = rs.readShort();
						dates[i] = date / 100 + "." + date % 100 + ".2012";
					}
					// One base value per item. A saved editor choice (hiddenValue and levelCount,
					// both not -1) overrides the entry at hiddenValue.
					baseValues = new int[] {9, 0, 4, 19, 8, 8, 9, 9, 6, 3, 2, 2, 8, 9, 6, 7, 18, 19, 0, 3, 14, 0, 4, 0};
					if (hiddenValue != -1 && levelCount != -1) {
						baseValues[hiddenValue] = levelCount;
					}
				}
				if (cellY == 10) {
				}
				// Step 12 has two cases. With no language saved, langChoice is set to -1 to mark
				// the first pick, langIndex moves past any null locale, and screen 2 opens; the
				// return skips cellY++, so loading does not continue. Otherwise the saved language
				// is loaded and the same popup opens as after a first pick.
				if (cellY == 12) {
					if (readState(1) == 0) {
						langChoice = -1;
						if (localeCodes[langIndex] == null) {
							langIndex = 0;
							while (langIndex < localeCodes.length && localeCodes[langIndex] == null) {
								langIndex++;
							}
						}
						changeScreen(2);
						return;
					}
					langIndex = readState(2);
					loadResources(false);
					// The popup is given screens 6 and 80. Their handlers below set enabled to
					// true or false respectively and then go on to screen 5.
					showPopupWithSeparator(getString(0), getString(1), getString(2), 6, 80, true, true, false, getString(0));
					busy3 = true;
				}
				// Advances to the next loading step on every third frame until a step returns.
				cellY++;
			}
		}
		else if (state == 2) {
			updateInput();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				transitionPending = true;
				langIndex = itemIds[focusIndex];
				writeState(1, 1);
				writeState(2, langIndex);
				// Only on the first pick, a level count is set from the language: index 2 gives 9,
				// 3 gives 16, 5 gives 12, and all others give 8. It is saved in slot 12 and
				// applied to baseValues at hiddenValue when set.
				if (langChoice == -1) {
					if (langIndex == 0) {
						levelCount = 8;
					} else if (langIndex == 1) {
						levelCount = 8;
					} else if (langIndex == 2) {
						levelCount = 9;
					} else if (langIndex == 3) {
						levelCount = 16;
					} else if (langIndex == 4) {
						levelCount = 8;
					} else if (langIndex == 5) {
						levelCount = 12;
					} else {
						levelCount = 8;
					}
					writeState(12, levelCount);
					if (hiddenValue != -1) {
						baseValues[hiddenValue] = levelCount;
					}
				}
				saveProgress();
				// The first pick continues to the same popup as loading step 12; a later change
				// returns to options (9). loadResources(false) runs again after either path so the
				// new language is used.
				if (langChoice == -1) {
					langChoice = langIndex;
					loadResources(false);
					showPopupWithSeparator(getString(0), getString(1), getString(2), 6, 80, true, true, false, " ");
					busy3 = true;
				} else {
					langChoice = langIndex;
					pageStyle = 2;
					changeScreen(9);
				}
				loadResources(false);
			}
			// Back works only after a language has been chosen once, and it restores the previous
			// choice.
			if (rightSoftPressed == true) {
				resetFlags();
				if (langChoice != -1) {
					langIndex = langChoice;
					pageStyle = 2;
					changeScreen(9);
				}
			}
		}
		else if (state == 3) {
			if (pointerPressed == true) {
				firePressed = true;
			}
			if (cellX > 150 || key5Pressed == true || firePressed == true) {
				changeScreen(1);
			}		 
		} else if (state == 6) {
			enabled=true;
			changeScreen(5);
		}
		else if (state == 80) {
			enabled=false;
			changeScreen(5);
		}
		else if (state == 5) {
			if (pointerPressed == true) {
				firePressed = true;
			}
			if (key5Pressed == true || firePressed == true || cellX > 150) {
				changeScreen(8);
			}
		} 
		else if (state == 7) {
			if (cellX > 3) {
				changeScreen(pendingScreen);
			}
		} 
		else if (state == 21) {
			if (pointerPressed == true && pointerY > topY && pointerY < screenHeight * 2 / 3) {
				if (pointerX < screenWidth >> 2) {
					pointerPressed = false;
					key4Pressed = true;
				}
				if (pointerX > screenWidth - (screenWidth >> 2)) {
					pointerPressed = false;
					key6Pressed = true;
				}
			}
			handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);
			mainText.update();
			boolean b = false;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				cursorStep--;
				b = true;
				if (cursorStep < 0) {
					cursorStep = 0;
					b = false;
				}
			} else if (rightPressed == true || key6Pressed == true) {						
				resetFlags();
				cursorStep++;
				b = true;
				if (cursorStep > 1) {
					cursorStep = 1;
					b = false;
				}
			}
			if (b == true) {
				// Text and background depend on cursorPosition for the page. At -1, strings
				// 238+step and 240+step are used alone; otherwise string 180+position is put
				// before 240+step.
				String buffer = getString((132+cursorStep));
				if(cursorPosition[cursorStep] == -1) {
					buffer = getString(238+cursorStep);
				}
				if (cursorPosition[cursorStep] == -1) {
					wrappedLines = wrapText(getString(240+cursorStep),screenWidth-margin-(margin<<1), 8, 0, 0, ' ');

				}
				else {
					wrappedLines = wrapText(getString(180+cursorPosition[cursorStep])+" "+getString(240+cursorStep), screenWidth-margin-(margin<<1), 8, 0, 0, ' ');
				}
				// Background per position: 1 and 2 pair the base image with a second image, 0 uses
				// the base alone, and any other value, including -1, uses the remaining pair.
				if (cursorStep==0)
				{
					if (cursorPosition[0]==1)
					{
						backgroundImage=loadImagePair("CGS", "CSS");
					} else if (cursorPosition[0]==2)
					{
						backgroundImage=loadImagePair("CGS", "CBS");
					} else if (cursorPosition[0]==0)
					{
						backgroundImage=loadImage("CGS");
					} else
					{
						backgroundImage=loadImagePair("CGS", "CGRS");
					}
				} else if (cursorStep==1)
				{
					if (cursorPosition[1]==1)
					{
						backgroundImage=loadImagePair("CGT", "CST");
					} else if (cursorPosition[1]==2)
					{
						backgroundImage=loadImagePair("CGT", "CBT");
					} else if (cursorPosition[1]==0)
					{
						backgroundImage=loadImage("CGT")	;
					} else
					{
						backgroundImage=loadImagePair("CGT", "CGRT");	
					}
				}
				// The area between topY and the bar is cut into thirds, and the text box starts
				// two of them down. Example: height 320, bar 32, topY 40 gives area 248, a third
				// of 82, minus lineSpacing 12 gives 70, so h is 108, y is 180 and the box height
				// is 114.
				int newlineHeight = (screenHeight - barHeight - topY) / 3 - (lineSpacing);
				int h=screenHeight - barHeight - topY - (newlineHeight << 1);						
				mainText.setText(buffer, margin, topY+(newlineHeight << 1), screenWidth - (margin<<1), h + (lineSpacing >> 1), 8, 0, 1, 0);
			}
			// Back returns to the submenu (20), with pageStyle recording this page.
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;								
				pageStyle = state;
				changeScreen(20);			
			}					
		} else if (state == 20) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;									
				pageStyle = state;
				changeScreen(8);	
			} 
			if (leftSoftPressed == true || firePressed == true||key5Pressed==true) {
				resetFlags();
				switch (itemIds[focusIndex]) {
				case 21 :
					transitionPending = true;									
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);						
				break;	
				case 72 :
					transitionPending = true;									
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				}
			}		
		} else if (state == 72) {
			if (pointerPressed == true && pointerY > topY && pointerY < screenHeight * 2 / 3) {
				if (pointerX < screenWidth >> 2) {
					pointerPressed = false;
					key4Pressed = true;
				}
				if (pointerX > screenWidth - (screenWidth >> 2)) {
					pointerPressed = false;
					key6Pressed = true;
				}
			}
			handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);
			mainText.update();
			boolean b = false;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				cursorIndex3--;
				b = true;
				if (cursorIndex3 < 0) {
					cursorIndex3 = 0;
					b = false;
				}
			}					
			else if (rightPressed == true || key6Pressed == true) {						
				resetFlags();
				cursorIndex3++;
				b = true;
				if (cursorIndex3 > 27) {
					cursorIndex3 = 27;
					b = false;
				}
			}
			if (b == true) {
				String buffer2 = "";
				String buffer = "";
				// Entries 2..21 get a title made of string 53+i and string 81, and a body made of
				// the same string 53+i, ". " and string 123. Entries 0, 1 and 22..27 use strings
				// 124..131 in a row: 0 gives 124, 1 gives 125, 22 gives 126 and 27 gives 131.
				if (cursorIndex3 <= 21 && cursorIndex3 > 1) {
					buffer = getString(53+cursorIndex3)+" "+getString(81);
				} else {
					buffer= getString(53+cursorIndex3);
				}
				if (cursorIndex3 <= 21 && cursorIndex3 > 1) {
					buffer2 = getString(55+cursorIndex3-2)+". "+getString(123);
				} else if (cursorIndex3 < 2) {
					buffer2 = getString(124+cursorIndex3);
				} else {
					buffer2 = getString(124+cursorIndex3 - 20);
				}
				int newlineHeight = (screenHeight - topY - barHeight) / 3 - (lineSpacing);
				int h=screenHeight - topY - barHeight - (newlineHeight << 1);
				// The title wraps to the width minus four margins, while the body box uses the
				// width minus two.
				wrappedLines = wrapText(buffer, screenWidth - (margin << 2), 0, 0, 1, ' ');
				mainText.setText(buffer2, margin, topY+(newlineHeight << 1), screenWidth - (margin<<1), h + (lineSpacing >> 1), 8, 0, 1, 0);
			}
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;									
				pageStyle = state;
				changeScreen(20);	
			}
		}
		else if (state == 90) {
			mainText.update();
			if (rightSoftPressed == false && (buyState == 8 || cellX <= 140)) {
				if (leftSoftPressed == true) {
					resetFlags();
					if (launchOffer()) {
						changeScreen(65);
					}
				}
			} else {
				pageStyle = 65;
				transitionPending = true;
				changeScreen(buyState == 8 ? 8 : 59);
			}
		}
		else if (state == 59) {
			mainText.update();
			updateInput();
			if (audioOn == false || cellX > 80) {
				if (rightSoftPressed == true && launchOffer() || cellX > (audioOn ? 80 : 70)) {
					exitGame();
				} else if (leftSoftPressed == true) {
					resetFlags();
					if (launchOffer()) {
						changeScreen(65);
					}
				}
			}
		}
		else if (state == 8) {
			updateInput();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();					
				switch (itemIds[focusIndex]) {
				case 9 :
					pageStyle =itemIds[focusIndex];
					transitionPending = true;
					buyState = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 13 :
					transitionPending = true;
					buyState =  state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 20 :
					pageStyle =itemIds[focusIndex];
					buyState = state;
					transitionPending = true;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 22 :
					pageStyle =itemIds[focusIndex];
					buyState=22;
					// Entry 22 asks first: yes leads to 90 when audioOn is true, otherwise to 59,
					// and no returns to this menu.
					showPopupWithSeparator(getString(21), getString(1), getString(2), (audioOn) ? 90: 59, state, true, false,true,getString(4));
				break;
				case 23:
					transitionPending = true;
					buyState =  state;
					changeScreen(itemIds[focusIndex]);						
				break;
				case 24 :
					transitionPending = true;
					pageStyle =  itemIds[focusIndex];
					changeScreen(itemIds[focusIndex]);						
				break;
				// With audioOn, entry 65 goes straight to the offer with buyState 8, so that page
				// has no timeout. Without it, a popup asks first.
				case 65 :				
					pageStyle =itemIds[focusIndex];
					if (audioOn) {
						transitionPending = true;
						buyState = 8;
						changeScreen(90);
					} else {								
						showPopupWithSeparator(getString(222), getString(1), getString(2), 65, 8, true, false,true,readLabel());																
					}							
				break;
				case 67 :
					pageStyle =itemIds[focusIndex];
					buyState = state;
					transitionPending = true;
					changeScreen(itemIds[focusIndex]);						
					break;
				}
			}
		}
		else if ( state == 30|| state == 84)
		{
			
			if (state == 84)
			{
				if (pointerPressed && firePressed == false)
				{
					firePressed = true;
				}
				// Once the exit timer has been started, page 84 leaves by itself 210 frames later.
				// It sets state directly and uses a different status text when going to 76.
				if (exitPending&&exitTimer!=-1) {
					if (cellX > exitTimer + 210)
					{
						cachedImage = null;
						state = pendingState;
						busy2=true;
						if (pendingState==76)
						{
							setStatusText(3,5,-1,false);
						}
						else
							setStatusText(-1,-1,-1,false);
					}		
				}
				mainText.update();					
			}

			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();								
				transitionPending = true;
				// On 84, the first confirm while exitPending starts the timer and hides the status
				// text, and later confirms are ignored until the timer ends. Without exitPending
				// the page leaves at once.
				if (state == 84)
				{
					if (exitPending&&exitTimer==-1)
					{
						exitTimer=cellX;
						
						setStatusText(-1,-1,-1,false);
						return;
					} else if (exitPending&&exitTimer!=-1)
					{
						return;
					}
					cachedImage = null;	
					state = pendingState;
					if (pendingState == 76) {
						setStatusText(3,5,-1,false);
					}
					else
						setStatusText(-1, -1, -1, false);
					return;
				}
				// dialogShowing chooses between changeScreen and a plain state assignment to leave
				// page 30.
				if (dialogShowing) {
					changeScreen(this.confirmState);
				} 
				else {
					state = this.confirmState;
				}
			}

			// Back is ignored on 84. On 30, a return to the pause menu (19) must rebuild its
			// items, and any other target goes through changeScreen.
			if (rightSoftPressed == true && state != 84) {
				resetFlags();
				transitionPending = true;
				if (pageStyle == 19) {
					state = 19;
					buildMainMenu();
				}
				else
					changeScreen(pageStyle);
			}					
		}		
		// This test is not chained to the branches above, so it is still evaluated in a frame
		// where one of them has already run.
		if (state == 9) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				pageStyle = state;
				transitionPending = true;										
				saveProgress();
				changeScreen(8);
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();					
				boolean b = false;
				String buffer = null;
				switch (itemIds[focusIndex]) {
				case 2 :
					transitionPending = true;
					buyState = state;
					changeScreen(2);
				break;
				// The same enabled toggle as in the pause menu, but it selects index 0 rather than
				// animFrame + 1.
				case 6 :					
					if (enabled == false) {
						enabled = true;
						nameEntryMode = 1;
						select(0);
					} else {
						if (nameEntryMode == 1) {
							clearSelection();
							nameEntryMode = 1;								
							enabled = false;
						} else {
							enabled = false;
							nameEntryMode = 1;
							select(0);
						}
					}	
					writeState(3, nameEntryMode);
					b = true;
					if (enabled == false) {
						buffer = getString(11)+ " " + getString(14); 
					} else if (nameEntryMode == 1) {							
						buffer = getString(12);															
					} else {
						buffer = getString(13);								
					}
				break;
				case 31 :
					transitionPending = true;									
					buyState = state;
					changeScreen(itemIds[focusIndex]);						
				break;
				// Entries 58 and 77 open popups whose yes screens (58, 77) just return to options
				// on the next frame.
				case 58 :
					pageStyle =itemIds[focusIndex];
					showPopupWithSeparator(getString(47), getString(1), getString(2),58, 9,true, false,true," ");
					break;
				// Same odd-value coins cycle as on screen 24, saved to slot 11 at once and shown
				// in the item label.
				case 74 :								
					coins += 2;
					if (coins > 9) {
						coins = 1;
					}
					b = true;
					buffer = getString(105)+" "+Integer.toString(coins);
					writeState(11, coins);
				break;
				case 76 :
					transitionPending = true;
					buyState = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 77 :
					showPopupWithSeparator(getString(107), getString(1), getString(2),77, 9,true, false,true," ");
				break;
				}
				if (b) {
					setItem(focusIndex, buffer);
				}
			}
		}

		else if (state == 31) {
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				pageStyle = state;
				transitionPending = true;										
				saveProgress();
				changeScreen(9);
			}
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				writeState(4,focusIndex);
				pageStyle =  state;
				transitionPending = true;
				cursorIndex = focusIndex;

				writeState(4,cursorIndex);
				saveProgress();
				changeScreen(9);
			}
		}
		else if (state == 58) {
			changeScreen(9);
		}
		else if (state == 33) {
			boolean scrollUp = false;
			boolean scrollDown = false;
			if (pointerDown == true) {
				if (pointerX > (screenWidth >> 1) - margin && pointerX < (screenWidth >> 1) + margin) {
					if (pointerY < topY + (boldClipHeight << 2) && pointerY > topY >> 1) {
						columnCount += 4;
					}
					if (pointerY > screenHeight - (margin << 2)) {
						columnCount -= 4;						
					}
				}				
			}			
			if (columnCount >= boldClipHeight << 1) {
				scrollUp = true;
				columnCount = 0;
			} else if (columnCount <= -(boldClipHeight << 1)) {
				scrollDown = true;
				columnCount = 0;
			}	
			// dragStarted marks the press edge, so the first held frame inside the list area
			// records the drag start instead of moving.
			if (pointerDown == true && scrollable == false) {
				dragStarted = true;
			}
			if (pointerDown == false && scrollable == true) {
				dragStarted = false;
			}
			if (pointerDown == true && pointerY > topY + boldClipHeight && pointerY < screenHeight - margin && pointerY < dragLimit) {
				if (pointerDown == true && (scrollable == false || dragStarted == true)) {
					dragStartY = pointerY;
					dragStarted = false;
				}											
				int j = cursorIndex2;
				// Each full 2*boldClipHeight of finger travel moves the index by one row, clamped
				// to 0..maxScroll. Example: boldClipHeight 14, start y 200, now 150: diff 50 gives
				// one row forward, and the start is reset to 150.
				if (pointerDown == true && scrollable == true) {		
					int diff = dragStartY - pointerY;
					if (diff > boldClipHeight << 1 || diff < -(boldClipHeight << 1)) {
						int loop = diff / (boldClipHeight << 1);
						dragStartY = pointerY;
						j += loop;
						if (j >= maxScroll) {
							j = maxScroll;
						}
						if (j < 0) {
							j = 0;
						}
						cursorIndex2 = j;
					}
				} 				
			}	
			if (rightSoftPressed == true) {
				resetFlags();					
				transitionPending = true;
				pageStyle = state;
				changeScreen(32);	
			}					
			// Keys and the hold-scroll move one row per frame, staying within 0..maxScroll.
			if (upPressed == true || key2Pressed == true || scrollUp == true) {
				if (upPressed == true || key2Pressed == true) {
					resetFlags();
				}
				if (cursorIndex2 == 0) {
					cursorIndex2 = cursorIndex2;
				} else if (cursorIndex2 > 0){
					cursorIndex2--;
				}					
			} else if (downPressed == true || key8Pressed == true || scrollDown == true) {									
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
				}
				if (cursorIndex2 >= maxScroll) {
					cursorIndex2 = cursorIndex2;
				} else if (cursorIndex2 < maxScroll){
					cursorIndex2++;
				}										
			}							
		} 
		else if (state == 32) {	
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();					
				transitionPending = true;
				pageStyle = state;
				changeScreen(8);						
			}
			
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				switch (itemIds[focusIndex]) {
				case 70 :
					transitionPending = true;
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 33 :
					transitionPending = true;
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);	
				break;	
				case 69 :
					transitionPending = true;
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);
				break;
				case 83 :
					transitionPending = true;
					pageStyle = state;
					changeScreen(itemIds[focusIndex]);
				break;
				}
			}
		}

		else if (state == 76) {
			if (cellX > 3 && ((readState(7)>>9)&0x00000001) == 0) {
				showDialog(193, "IQM");	
				writeState(7, (1<<9)|readState(7));
				return;
			}
			if (pointerPressed == true) {					
				// t is the lower edge of the cell row: taps above it act on the cell, and taps
				// below it act on the name rows.
				int t = topY + (boldClipHeight << 1) + (lineGap << 1) + (margin << 1) + (lineGap >> 1);
				// While editing, side columns around mid-height move the caret, and the centre
				// column above or below mid-height steps the char up or down.
				if (editing2 == true) {
					//char column
					if (pointerY > (screenHeight >> 1) - (boldClipHeight << 2) && pointerY < (screenHeight >> 1) + (boldClipHeight << 2)) {
						if (pointerX < margin << 1) {
							pointerPressed = false;
							leftPressed = true;
						}
						if (pointerX > screenWidth - (margin << 1)) {
							pointerPressed = false;
							rightPressed = true;
						}
					}			
					if (pointerX > margin << 1 && pointerX < screenWidth - (margin << 1)) {
						if (pointerY < (screenHeight >> 1)+ (boldClipHeight >> 1) && pointerY > (boldClipHeight)) {
							pointerPressed = false;
							upPressed = true;
						}
						if (pointerY > ((screenHeight >> 1)+(boldClipHeight))+ ((boldClipHeight)>> 1) && pointerY < screenHeight - (boldClipHeight)) {
							pointerPressed = false;
							downPressed = true;
						}
					}
				} else {
					// Not editing: a tap on the cell row moves up when a name row is selected, or
					// changes cell from the side quarters. A tap below moves down, except that on
					// the last row (2) it moves up.
					if (pointerY > topY && pointerY < t) {
						if (cursorPos != 0) {
							pointerPressed = false;
							upPressed = true;
						} else {						
							if (pointerX < screenWidth >> 2) {
								pointerPressed = false;
								leftPressed = true;
							}
							if (pointerX > screenWidth - (screenWidth >> 2)) {
								pointerPressed = false;
								rightPressed = true;
							}
						}
					} else if (pointerY > t && pointerY < screenHeight - barHeight) {
						if (cursorPos == 2) {
							pointerPressed = false;
							upPressed = true;
						} else {
							pointerPressed = false;
							downPressed = true;
						}
					}	
				}
			}
			// Multi-tap entry. Digits give 0..9 and # gives 10. Repeating a key steps through
			// keypadChars for it and wraps; another key starts at its first char. Example: key 2
			// pressed three times gives charCode 20, 21, 22. The row is charCode/10, so a row is
			// assumed to hold at most 10 chars.
			int z = -1;
			if (editing2 == true) {					
				if (key0Pressed == true) {
					key0Pressed = false;
					z = 0;
				}
				if (key1Pressed == true) {
					key1Pressed = false;
					z = 1;
				}
				if (key2Pressed == true) {
					key2Pressed = false;
					z = 2;
				}
				if (key3Pressed == true) {
					key3Pressed = false;
					z = 3;
				}
				if (key4Pressed == true) {
					key4Pressed = false;
					z = 4;
				}
				if (key5Pressed == true) {
					key5Pressed = false;
					z = 5;
				}
				if (key6Pressed == true) {
					key6Pressed = false;
					z = 6;
				}
				if (key7Pressed == true) {
					key7Pressed = false;
					z = 7;
				}
				if (key8Pressed == true) {
					key8Pressed = false;
					z = 8;
				}
				if (key9Pressed == true) {
					key9Pressed = false;
					z = 9;
				}
				if (poundKeyPressed == true) {
					poundKeyPressed = false;
					z = 10;
				}
				if (z >= 0) {
					resetFlags();
					if (clearPending == true) {
						clearPending = false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					}
					if ((charCode/10) == z) {
						charCode++;
					} else {
						charCode = z * 10;
					}
					charPosition = 1;
					if (charCode%10 >= keypadChars[charCode/10].length) {
						charCode = (charCode/10)*10;
					}
					nameChars[caretPos] = keypadChars[charCode/10][charCode%10];
				}

				// charPosition counts frames since the last key; after more than 15 the char is
				// kept and the caret moves right, stopping at 9.
				if (charPosition > 15) {
					charCode = 0;
					charPosition = -1;
					caretPos++;
					if (caretPos > 9) {
						caretPos = 9;						
					}
				}
				if (charPosition > 0) {
					charPosition++;
				}				
			}						
			// Back while not editing moves up a row and retargets moveDelay. On the cell row it
			// leaves to options, restoring cellIndex from slot 9. While editing, it drops the
			// typed text.
			if (rightSoftPressed == true) {
				resetFlags();
				if (editing2 == false) {
					if (cursorPos > 0) {
						cursorPos--;
						// Finds the item whose position among the items of this cell is
						// cursorPos-1. Example: cell 3 holds items 6 and 7, so row 1 selects 6 and
						// row 2 selects 7.
						int j = 0;
						for (int i = 0; i < groupOfItem.length; i++) {
							if (groupOfItem[i] == cellIndex) {
								if (cursorPos == j+1) {
									moveDelay = i;
								}
								j++;
							}
						}												
					} else {
						transitionPending = true;
						pageStyle = state;
						cellIndex = readState(9);
						changeScreen(9);						
					}								
				} else {
					editing2 = false;
					caretPos = 0;
				}
			} 
			else if (leftSoftPressed == true || firePressed == true || key5Pressed == true && editing2 == false) {
				resetFlags();
				if (editing2 == true) {
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean b2 = false;
					// Trims the buffer: start is the first non-space and end is one past the last,
					// while inner spaces stay. "  AB C  " becomes "AB C"; an all-blank buffer
					// gives end 0 and the old name is kept.
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (b2 == false) {
								start = a;
							}
							b2 = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					// Row 0 saves the cell name to slots 441 onward, row 1 or 2 saves the item
					// name to slots 200 onward; slot 10 is set to 1 in both cases. Both are padded
					// to 10 slots with 32. cellGroups[i] equals i as set on load, so the cell slot
					// index matches cellIndex.
					if (cursorPos == 0) {
						if (end != 0) {
							cellLabels[cellIndex] = buffer;
							cellNames[cellIndex] = buffer;
						}	
						writeState(10, 1);
						int j = 0;
						int jj = 0;
						if (cellNames[cellGroups[cellIndex]].length() < 10) {
							jj += cellNames[cellGroups[cellIndex]].length();
						} else {
							jj += 10;
						}
						for (j = 0; j < jj; j++) {
							writeState(441 + (10*cellGroups[cellIndex]) + j, cellNames[cellGroups[cellIndex]].charAt(j));
						}
						for (; j < 10; j++) {
							writeState(441 + (10*cellGroups[cellIndex]) + j, 32);
						}												
					} else {
						if (end != 0) {
							names[moveDelay] = buffer;
						}
						writeState(10, 1);
						int j = 0;
						int jj = 0;						
						if (names[moveDelay].length() < 10) {
							jj += names[moveDelay].length();
						} else {
							jj += 10;
						}						
						for (j = 0; j < jj; j++) {
							writeState(200 + (10*moveDelay) + j, names[moveDelay].charAt(j));															
						}
						for (; j < 10; j++) {
							writeState(200 + (10 * moveDelay) + j, 32);
						}
					}
					editing2 = false;
					// After saving, the cursor moves to the next row, ending at row 2.
					if (cursorPos < 2) {
						cursorPos++;
						int j = 0;
						for (int i = 0; i < groupOfItem.length; i++) {
							if (groupOfItem[i] == cellIndex) {
								if (cursorPos == j+1) {
									moveDelay = i;
								}
								j++;
							}
						}						
					}
				} else {
					// Starting an edit copies the current name, up to 10 chars, into nameChars and
					// pads the rest with spaces.
					if (editing2 == false) {
						if (cursorPos == 0) {
							for (int i = 0; i < cellNames[cellIndex].length(); i++) {
								if (i < 10) {
									nameChars[i] = cellNames[cellIndex].charAt(i);
								}
							}
							for (int i = cellNames[cellIndex].length(); i < nameChars.length; i++) {
								nameChars[i] = ' ';
							}
						} else {
							for (int i = 0; i < names[moveDelay].length(); i++) {	
								if (i < 10) {
									nameChars[i] = names[moveDelay].charAt(i);
								}
							}
							for (int i = names[moveDelay].length(); i < nameChars.length; i++) {
								nameChars[i] = ' ';
							}	
						}						
						caretPos = 0;
						editing2 = true;
					}
				}
			}
			// Outside editing, left and right change cell within 0..11 without wrapping. A real
			// change resets the row to 0, and up and down move the row within 0..2.
			if (editing2 == false) {
				handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);							
				boolean changed = false;
				if (leftPressed == true || key4Pressed == true) {
					resetFlags();
					cellIndex--;
					changed = true;
					if (cellIndex < 0) {
						cellIndex = 0;
						changed = false;
					}
				} else if (rightPressed == true || key6Pressed == true) {						
					resetFlags();
					cellIndex++;
					changed = true;
					if (cellIndex > 11) {
						cellIndex = 11;
						changed = false;
					}
				} else if (upPressed == true || key2Pressed == true) {
					resetFlags();
					cursorPos--;
					if (cursorPos < 0) {
						cursorPos = 0;
					}
					int j = 0;
					for (int i = 0; i < groupOfItem.length; i++) {
						if (groupOfItem[i] == cellIndex) {
							if (cursorPos == j+1) {
								moveDelay = i;
							}
							j++;
						}
					}						
				} else if (downPressed == true || key8Pressed == true) {
					resetFlags();
					cursorPos++;
					if (cursorPos > 2) {
						cursorPos = 2;
					}
					int j = 0;
					for (int i = 0; i < groupOfItem.length; i++) {
						if (groupOfItem[i] == cellIndex) {
							if (cursorPos == j+1) {
								moveDelay = i;
							}
							j++;
						}
					}											
				}
				if (changed == true) {
					cursorPos = 0;
					int j = 0;
				}	
			} else if (editing2 == true) {
				// The caret is kept within 0..9. A space is looked up as '@', and a char not found
				// in charTable is treated as index 0.
				if (leftPressed == true) {
					resetFlags();
					caretPos--;
				} else if (rightPressed == true) {										
					resetFlags();
					caretPos++;
				}
				if (caretPos > 9) {
					caretPos = 9;
				} else if (caretPos < 0) {
					caretPos = 0;
				}
				charValue = nameChars[caretPos];
				if (' ' == charValue) {
					charValue = '@';
				}
				int jj = 0;
				for (int i = 0; i < charTable.length; i++) {
					if (charValue == charTable[i]) {
						jj = i;
					}
				}	
				// Up and down step through charTable and wrap at both ends. If clearPending is
				// set, the first such press blanks the whole buffer instead of stepping.
				if (upPressed == true) {
					resetFlags();
					if (clearPending== true) {
						clearPending= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						jj--;	
					}
					if (jj < 0) {
						jj = charTable.length - 1;
					}
					charValue = charTable[jj];
				} else if (downPressed == true) {
					resetFlags();
					if (clearPending== true) {
						clearPending= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						jj++;	
					}
					if (jj > charTable.length - 1) {
						jj = 0;
					}
					charValue = charTable[jj];
				}																						
				// '@' is written back as a space, so it acts as the blank entry of the table.
				if (charValue != '@') {
					nameChars[caretPos] = (char)charValue;
				} else {
					nameChars[caretPos] = ' ';
				}
			}
		} 
		
		else if (state == 77) {
			changeScreen(9);
		} else if (state == 14 || state == 87 || state == 66 || state == 13) {
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;
				pageStyle = state;
				changeScreen(23);
			}
			mainText.update();
		} 
		
		//Stats
		else if (state == 23) {					
			updateInput();
			if (rightSoftPressed == true) {
				resetFlags();
				transitionPending = true;
				pageStyle = state;
				changeScreen(8);
			} else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				Object menu = null;
				boolean b = false;
				switch (itemIds[focusIndex]) {
				case 14 :
					transitionPending = true;
					changeScreen(14);
				break;	
				case 87 :
					transitionPending = true;										
					changeScreen(87);
				break;		
				case 13 :
					transitionPending = true;
					buyState = state;
					changeScreen(13);						
				break;
				case 66 :	
					transitionPending = true;
					changeScreen(66);
				break;
				}
			}		
		} else if (state == 67) {
			if (allUnlocked == true) {
				allUnlocked = false; 
				writeState(5, 0);
				for (int i = 0; i < 24; i++) {
					itemFlags2[i] = 0;
					writeState(34+i, 0);
					bestTimes[i] = 0;
				}
				for (int i = 0; i < 12; i++) {
					cellFlags2[i] = 0;
					writeState(58+i, 0);
					cellValues[i] = 0;
				}
				saveProgress();
			}
			buyState = state;	
			if (readState(6) == 0) {			
				changeScreen(10);
			} else {
				changeScreen(32);
			}
		}

		//Editor
		else if (state == 10) {
			int cacheHeight = 0;
			int c=(margin<<1);
			int h=topY;
			if (editing==false)
			{

				cacheHeight = 	h+lineSpacing+(lineGap<<1);

			} else if (editing==true&&cellEditing==false)
			{
				cacheHeight = h+boldClipHeight+lineSpacing+(lineGap<<2);
			} else if (editing==true&&cellEditing==true&&editing2==false&&confirmMode==false)
			{
				cacheHeight = h+(c>>1)+(lineSpacing<<1)+boldClipHeight+(lineGap<<3)-lineGap;
			} else if (editing==true&&cellEditing==true&&editing2==false&&confirmMode==true)
			{
				cacheHeight = h+c+(lineSpacing<<1)+(boldClipHeight<<2)+(lineGap<<3)+(lineGap<<2)+lineSpacing;
			} else if (editing==true&&cellEditing==true&&editing2==true)
			{
				cacheHeight = h+c+(lineSpacing<<2)+(boldClipHeight<<1)+(lineGap<<3);
			}
			// Up and down taps apply only in the two typing steps; the bands lie just above and
			// below cacheHeight.
			if (pointerPressed == true && (editing==false||(editing==true&&cellEditing==true&&editing2==true)))
			{
				if (pointerX > margin << 1 && pointerX < screenWidth - (margin << 1)) {					
					if (pointerY < cacheHeight + boldClipHeight && pointerY > cacheHeight - (boldClipHeight<<2)) {
						pointerPressed = false;
						upPressed = true;
					}	
					if (pointerY < cacheHeight + ((boldClipHeight)<<2) + boldClipHeight && pointerY > cacheHeight + boldClipHeight) {
						pointerPressed = false;
						downPressed = true;
					}
				}
			}
			
			if (pointerPressed == true) {					
				if (pointerY > cacheHeight - boldClipHeight && pointerY < cacheHeight + ((boldClipHeight)<<2)) {
					if (pointerX < margin << 1) {
						pointerPressed = false;
						leftPressed = true;
					}
					if (pointerX > screenWidth - (margin << 1)) {
						pointerPressed = false;
						rightPressed = true;
					}
				}	
			}
			// The same multi-tap entry as on screen 76, active in both typing steps.
			if (editing2==true||editing==false)
			{
				int std = -1;
			if (key0Pressed == true) {
				key0Pressed = false;
				std=0;
			}
			if (key1Pressed == true) {
				key1Pressed = false;
				std=1;
			}
			if (key2Pressed == true) {
				key2Pressed = false;
				std=2;
			}
			if (key3Pressed == true) {
				key3Pressed = false;
				std=3;
			}
			if (key4Pressed == true) {
				key4Pressed = false;
				std=4;
			}
			if (key5Pressed == true) {
				key5Pressed = false;
				std=5;
			}
			if (key6Pressed == true) {
				key6Pressed = false;
				std=6;
			}
			if (key7Pressed == true) {
				key7Pressed = false;
				std=7;
			}
			if (key8Pressed == true) {
				key8Pressed = false;
				std=8;
			}
			if (key9Pressed == true) {
				key9Pressed = false;
				std=9;
			}
			if (poundKeyPressed == true) {
				poundKeyPressed = false;
				std=10;
			}
			
			if (std>=0)
			{
				resetFlags();
				if (clearPending== true) {
					clearPending= false;
					for (int i = 0; i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
				} 
				if ((charCode/10) == std) {
					charCode++;
				} else {
					charCode = std * 10;
				}
				charPosition = 1;
				if (charCode%10 >= keypadChars[charCode/10].length) {
					charCode = (charCode/10)*10;
				}
				nameChars[caretPos] = keypadChars[charCode/10][charCode%10];
				
			}

				if (charPosition > 15) {
					charCode = 0;
					charPosition = -1;
					caretPos++;
					if (caretPos > 9) {
						caretPos = 9;						
					}
				}
				if (charPosition > 0) {
					charPosition++;
				}	
				
			}
		
			// Drag navigation applies only to the non-typing steps.
			if (editing==true&&editing2==false)
			{
				handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);		
			}
			if (editing==false||(editing==true&&cellEditing==true&&editing2==true))
			{
				if (leftPressed == true) {
					resetFlags();
					caretPos--;
					if (caretPos<0)
						caretPos=0;
				}
				if (rightPressed == true) {										
					resetFlags();
					caretPos++;	
					if (caretPos>9)
						caretPos=9;
				}
	
				charValue = nameChars[caretPos];
				if (' ' == charValue) {
					charValue = '@';
				}
				int jj = 0;
				for (int i = 0; i < charTable.length; i++) {
					if (charValue == charTable[i]) {
						jj = i;
					}
				}	

				if (upPressed == true || key2Pressed == true) {
					resetFlags();
					if (clearPending== true) {
						clearPending= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						jj--;	
					}
					if (jj < 0) {
						jj = charTable.length - 1;
					}
					charValue = charTable[jj];
				}
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
					if (clearPending== true) {
						clearPending= false;
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = ' ';
						}
					} else {
						jj++;	
					}
					if (jj > charTable.length - 1) {
						jj = 0;
					}
					charValue = charTable[jj];
				}																						
				if (charValue != '@') {
					nameChars[caretPos] = (char)charValue;
				} else {
					nameChars[caretPos] = ' ';
				}					
			}
			else if (editing==true&&cellEditing==false)
			{
			// Level count wraps within 0..19. Up returns to typing the name, and down moves on to
			// cell choice.
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				levelCount--;
				if (levelCount<0)
					levelCount=19;				
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				levelCount++;
				if (levelCount>19)
					levelCount=0;				
			}
			if (upPressed == true || key2Pressed == true) {
				resetFlags();
				editing=false;	
				caretPos=0;
			}
			if (downPressed == true || key8Pressed == true) {
				resetFlags();
				cellEditing=true;
				editing2=false;
			}
			}
			else if (editing==true&&cellEditing==true&&editing2==false)
			{
				int prevCellIndex=cellIndex;
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				if (confirmMode) {
					cursorIndex--;
					if (cursorIndex<0) {
						cursorIndex=2;
					}	
				} else
					cellIndex--;		
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (confirmMode) {
					cursorIndex++;
					if (cursorIndex>2) {
						cursorIndex=0;
					}		
				} else
					cellIndex++;
			}
			// Cell index wraps within 0..11. hiddenValue is set to the second item of that cell:
			// cell 3 gives 7, and groupOfItem[7] is 3.
			if (!confirmMode) {				
				if (cellIndex >= 12) {
					cellIndex = 0;
				} else if (cellIndex < 0) {
					cellIndex = 11;
				}
				hiddenValue=cellIndex*2+1;
			}
			if (upPressed == true || key2Pressed == true) {
				resetFlags();
				if (confirmMode) {
					editing2=true;
					caretPos=0;
					confirmMode=false;
				} else
				cellEditing=false;				
			}
			// In confirmMode, down finishes: slot 4 gets cursorIndex and slot 6 is set to 1, so
			// later visits from screen 67 skip the editor. Otherwise down starts editing the
			// chosen cell's name.
			if (downPressed == true || key8Pressed == true) {
				resetFlags();
				if (confirmMode) {
					writeState(4,cursorIndex);
					writeState(6,1);
					saveProgress();

					changeScreen(32);
				} else {
					for (int i = 0; i < cellNames[cellIndex].length(); i++) {
						if (i < 10) {
							nameChars[i] = cellNames[cellIndex].charAt(i);
						}
					}			
					for (int i = cellNames[cellIndex].length(); i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
					editing2 = true;
				}
			}
			
			
			}

			//Back
			if (rightSoftPressed == true) {
				rightSoftPressed = false;
				if (editing==false) {
					hiddenValue=readState(8);
					cellIndex = readState(9);	
					levelCount=readState(12);
					changeScreen(8);
				}
				else if (editing==true&&cellEditing==false)
				{
					editing=false;
					caretPos=0;
				}
				else if (editing==true&&cellEditing==true&&editing2==true)
				{
					// Leaving the cell-name step keeps the trimmed text in cellNames, in memory
					// only, and puts the typed player name back into nameChars from alphaChars.
					editing2=false;
					caretPos=0;
					for (int i = 0; i < nameChars.length; i++) {
						entryScratch[i] = nameChars[i];
					}	
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean b2 = false;
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (b2 == false) {
								start = a;
							}
							b2 = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					if (end!=0)
					{
						cellNames[cellIndex]=buffer;
					}
					for (int i = 0; i < alphaChars.length; i++) { //the previous name
						if (i < 10) {
							nameChars[i] = alphaChars[i];
						}
					}								
					for (int i = alphaChars.length; i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
				}
				else if (editing==true&&cellEditing==true&&editing2==false&&confirmMode==false)
				{
					cellEditing=false;
				}
				else if (editing==true&&cellEditing==true&&editing2==false&&confirmMode==true)
				{
					editing2=true;
					caretPos=0;
					confirmMode=false;
				}
			} 
			else if (leftSoftPressed == true || firePressed == true || (key5Pressed == true&&editing==true&&editing2==false)) {
				resetFlags();
				key5Pressed=false;
				firePressed=false;
				leftSoftPressed=false;
				if (editing==false) {
					for (int i = 0; i < nameChars.length; i++) {
						alphaChars[i] = nameChars[i];
					}					
					editing=true;
					caretPos=0;
					return;
				}
				
				else if (editing==true&&cellEditing==true&&editing2==false&&confirmMode==false)
				{
					for (int i = 0; i < cellNames[cellIndex].length(); i++) {
						if (i < 10) {
							nameChars[i] = cellNames[cellIndex].charAt(i);
						}
					}			
					for (int i = cellNames[cellIndex].length(); i < nameChars.length; i++) {
						nameChars[i] = ' ';
					}
					editing2 = true;
				} else if (editing==true&&cellEditing==true&&editing2==true&&confirmMode==false) {
					String buffer = "";
					int start = 0;
					int end = 0;
					boolean b2 = false;
					//save the current name
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != nameChars[a]) {
							end = a + 1;
							if (b2 == false) {
								start = a;
							}
							b2 = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == nameChars[k]) {
							buffer += " ";
						} else {
							buffer += nameChars[k];
						}
					}
					if (end!=0)
					{
						cellNames[cellIndex]=buffer;
					}	
					writeState(10, 1);
					int j = 0;
					int jj = 0;
					if (cellNames[cellIndex].length() < 10) {
						jj += cellNames[cellIndex].length();
					} else {
						jj += 10;
					}
					for (j = 0; j < jj; j++) {
						writeState(441 + (10 * cellIndex) + j, cellNames[cellIndex].charAt(j));
					}
					for (; j < 10; j++) {
						writeState(441 + (10 * cellIndex) + j, 32);
					}
					//find the start and end of the previous name
					buffer = "";
					start = 0;
					end = 0;
					b2 = false;
					for (int a = 0; a < 10; a++) {											
						if ( ' ' != alphaChars[a]) {
							end = a + 1;
							if (b2 == false) {
								start = a;
							}
							b2 = true;
						}
					}
					for (int k = start; k < end; k++) {											
						if ( ' ' == alphaChars[k]) {
							buffer += " ";
						} else {
							buffer += alphaChars[k];
						}
					}
					if (end!=0)
					{
						names[hiddenValue]=buffer;
					} else {
						names[hiddenValue]=getString(32);
					}	
					// Committing also zeroes slot 5, stores hiddenValue and cellIndex in slots 8
					// and 9, and clears both cursorPosition entries and the unlocked flags. The
					// level count is then applied to baseValues and slot 12 before confirmMode
					// starts.
					writeState(5, 0);
					writeState(8, hiddenValue);
					writeState(9, cellIndex);
					j = 0;
				 jj = 0;
					if (names[hiddenValue].length() < 10) {
						jj += names[hiddenValue].length();
					} else {
						jj += 10;
					}
					for (j = 0; j < jj; j++) {
						writeState(200+(hiddenValue*10) + j,
								names[hiddenValue].charAt(j));
						if (end!=0)
							writeState(110+j,names[hiddenValue].charAt(j));
					}
					for (; j < 10; j++) {
						writeState(200+(hiddenValue*10) + j, 32);
						if (end!=0)
							writeState(110+j, 32);
					}
					for (int l=0;l<2;l++)
					{
						cursorPosition[l]=-1;
					}
					writeState(98,-1);
					writeState(99,-1);
					for (int qw=0;qw<28;qw++)
					{
						unlockedFlags[qw]=false;
					}
					baseValues[hiddenValue]=levelCount;
					writeState(12,levelCount);
					saveProgress();
					confirmMode=true;
					editing2 = false;
				} else if (editing==true&&cellEditing==false) {
					cellEditing=true;
					editing2=false;
					return;
				} else if (editing==true&&cellEditing==true&&confirmMode==true) {
					writeState(4,cursorIndex);
					writeState(6,1);
					saveProgress();
					changeScreen(32);
					return;
				}
			}			
		}
		else if (state == 68 || state == 83 || state == 69 || state == 61) {
			boolean scrollUp = false;
			boolean scrollDown = false;
			
			if (pointerPressed == true) {					
				if (pointerY > (screenHeight >> 1) - (margin << 1) && pointerY < (screenHeight >> 1) + margin+ topY) {
					if (pointerX < margin << 1) {
						pointerPressed = false;
						key4Pressed = true;
					}
					if (pointerX > screenWidth - (margin << 1)) {
						pointerPressed = false;
						key6Pressed = true;
					}
				}	
			}
			
			if (pointerDown == true) {
				if (pointerX > (screenWidth >> 1) - margin && pointerX < (screenWidth >> 1) + margin) {
					if (pointerY < topY + (boldClipHeight << 2) && pointerY > topY >> 1) {
						columnCount += 4;
					}
					if (pointerY > screenHeight - (margin << 2)) {
						columnCount -= 4;						
					}
				}				
			}			
			if (columnCount >= boldClipHeight << 1) {
				scrollUp = true;
				columnCount = 0;
			} else if (columnCount <= -(boldClipHeight << 1)) {
				scrollDown = true;
				columnCount = 0;
			}	
			if (pointerDown == true && scrollable == false) {
				dragStarted = true;
			}
			if (pointerDown == false && scrollable == true) {
				dragStarted = false;
			}
			if (pointerDown == true && pointerY > topY + boldClipHeight && pointerY < screenHeight - margin &&  pointerY <dragLimit) {
				if (pointerDown == true && (scrollable == false || dragStarted == true)) {
					dragStartY = pointerY;
					dragStarted = false;
				}											
				int j = cursorIndex2;
				if (pointerDown == true && scrollable == true) {		
					int diff = dragStartY - pointerY;
					if (diff > boldClipHeight << 1 || diff < -(boldClipHeight << 1)) {
						int loop = diff / (boldClipHeight << 1);
						dragStartY = pointerY;
						j += loop;
						if (j >= maxScroll) {
							j = maxScroll;
						}
						if (j < 0) {
							j = 0;
						}
						cursorIndex2 = j;
					}
				} 				
			}	
			if (upPressed == true || key2Pressed == true || scrollUp == true) {
				if (upPressed == true || key2Pressed == true) {
					resetFlags();
				}
				if (cursorIndex2 == 0) {
					cursorIndex2 = cursorIndex2;
				} else if (cursorIndex2 > 0){
					cursorIndex2--;
				}					
			} else if (downPressed == true || key8Pressed == true || scrollDown == true) {									
				if (downPressed == true || key8Pressed == true) {
					resetFlags();
				}
				if (cursorIndex2 >= maxScroll) {
					cursorIndex2 = cursorIndex2;
				} else if (cursorIndex2 < maxScroll){
					cursorIndex2++;
				}										
			}
			// Paging runs only when flipY is set. dragDone blocks moving right until the next left
			// press, and colPage is clamped to 0..columns.
			if (flipY == true && (leftPressed == true || key4Pressed == true)) {
				resetFlags();
				colPage--;
				dragDone = false;
			} else if (flipY == true && (rightPressed == true || key6Pressed == true)) {
				resetFlags();
				if (dragDone == false) {
					colPage++;
				}							
			}
			if (colPage > columns) {
				colPage = columns;
			}
			if (colPage < 0) {
				colPage = 0;
			}	
			//Back
			if (state == 68 || state == 83) {
				if (state == 83 && pageStyle == 32) {					
					if (rightSoftPressed == true) {
						resetFlags();
						buyState = state;
						pageStyle = state;
						changeScreen(32);	
					}
				} 
				else if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					buyState = state;
					for (int j=0;j<12;j++)
					{
						animationFrames[j]=null;
					}
					if (state == 68) {
						changeScreen(83);
					}else if (pageStyle != 32) {
						changeScreen(69);						
					}
				}				
			} else if (state == 69) {
				if (pageStyle == 32) {					
					if (rightSoftPressed == true) {
						resetFlags();
						buyState = state;
						pageStyle = state;
						changeScreen(32);	
					}
				} else if (leftSoftPressed == true || firePressed == true  || key5Pressed == true) {
					resetFlags();
					buyState = state;										
					// With everything unlocked, slot 108 is set to 1, which also makes every track
					// on screen 24 selectable. The next page depends on which cursorPosition
					// entries are set: 81 when the first one is, 82 when only the second is, 78
					// when neither is.
					if (allUnlocked == true) {
						writeState(108,1);
						boolean b3 = false;
						boolean b4 = false;
						for (int ii = 0; ii < 3; ii++) {
							if (cursorPosition[0] != -1) {
								b3 = true;
							}
							if (cursorPosition[1] != -1) {
								b4 = true;
							}
						}
						for (int j=0;j<12;j++)
						{
							animationFrames[j]=null;
						}
						if (b3 == true){
							changeScreen(81);
						} else if (b4 == true){
							changeScreen(82);
						} else {
							changeScreen(78);
						}
					} else {
						changeScreen(70);						
					}
				}
			} else if (state == 61) {
				if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
					resetFlags();
					pageStyle = state;
					buyState = state;	
					for (int j=0;j<12;j++)
					{
						animationFrames[j]=null;
					}
					showPopupWithSeparator(getString(106), getString(1), getString(2),64, 8, true, false,true,getString(106));
				}
			}
		}
		else if (state == 70) {
			int t = topY + (lineGap << 1);
			if (compactLayout) {
				t += (screenWidth >> 2);
			}
			if (pointerPressed == true && pointerY > t && pointerY < t + (boldClipHeight << 3)) {
				if (pointerX < screenWidth >> 2) {
					pointerPressed = false;
					key4Pressed = true;
				}
				if (pointerX > screenWidth - (screenWidth >> 2)) {
					pointerPressed = false;
					key6Pressed = true;
				}				
			}
			
			handleDrag(margin, topY, screenWidth - (margin << 1), screenHeight - topY - barHeight);
			// In compactLayout, left and right run the odd coins cycle; otherwise they switch
			// difficulty between 0 and 1.
			if (leftPressed == true || key4Pressed == true) {
				resetFlags();
				if (compactLayout) {
					coins -= 2;
					if (coins < 1) {
						coins = 9;
					}																
				} else if (difficulty == 1) {
					difficulty = 0;
				}
			}
			if (rightPressed == true || key6Pressed == true) {
				resetFlags();
				if (compactLayout) {					
					coins += 2;
					if (coins > 9) {
						coins = 1;
					}																
				} else if (difficulty == 0) {
					difficulty = 1;
				}
			}
			// Right soft leaves compactLayout and saves coins, or otherwise drops the images and
			// path and returns to 32.
			if (rightSoftPressed == true) {
				rightSoftPressed = false;
				resetFlags();
				if (compactLayout) {							
					compactLayout = false;
					writeState(11, coins);
				} else {
					transitionPending = true;
					pageStyle = state;
					checkOffImage = null;
					checkOnImage = null;
					arrowPath = null;
					changeScreen(32);	
				}
			}
			// The first confirm opens compactLayout, except with difficulty 1, which goes straight
			// to 86. The second confirm starts play with switchMode(1).
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				if (compactLayout == false && difficulty != 1) {							
					compactLayout = true;
				} else {
					buyState = state;					
					checkOffImage = null;
					checkOnImage = null;
					arrowPath = null;					
					if (difficulty == 1) {
						changeScreen(86);
					} else {			
						// Item tables are built only if itemFlags is still null. Labels come from
						// names, in levelIndexTable order.
						if (itemFlags == null) {
							if (itemLabels==null)
								itemLabels = new String[24];
							if (itemFlags2 == null) {
								itemFlags2 = new int[24];
							}
							if (itemRows==null)
								itemRows = new int[24];
							if (itemFlags == null) {
								itemFlags = new int[24];
							}
							if (cellLabels == null) {
								cellLabels = new String[12]; 
							}
							if (cellGroups == null) {
								cellGroups = new int[12];
							}
							if (cellFlags2 == null) {
								cellFlags2 = new int[12];
							}
							for (int i=0; i < 24; i++) {																		
								itemRows[i] = (levelIndexTable[i]-1) >> 1;												
								itemFlags[i] = levelIndexTable[i]-1;												

								if (itemFlags[i] == hiddenValue) {
									itemLabels[i] = names[hiddenValue];
								} else {
									itemLabels[i] = names[levelIndexTable[i]-1];												
								}												
							}
						}	
						if (assetsLoaded == false && state == 83) {
							rankEntries(83, true, true);
						}
						writeState(11, coins);
						switchMode(1);
					}						
				}
			}
		} 
		
		else if (state == 71) {
			buyState = state;
			changeScreen(83);
		}
		
		else if (state == 81) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				buyState = state;	
				boolean b4 = false;
				for (int ii = 0; ii < 3; ii++) {
					if (cursorPosition[1] != -1) {
						b4 = true;
					}
				}
				if (b4 == true){
					changeScreen(82);
				} else {
					changeScreen(8);								
				}
			}
		} 
		else if (state == 82) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
				resetFlags();
				buyState = state;
				changeScreen(8);								
			}
		}

		else if (state == 78) {
			mainText.update();
			if (leftSoftPressed == true || firePressed == true || key5Pressed == true) {
			   resetFlags();
			   buyState = state;	
			   changeScreen(8);
		   }
		}
		
		else if (state == 11) {
			helpPanel.update();
			if (leftSoftPressed == true || firePressed == true || (key5Pressed == true)) {
				resetFlags();
				pageStyle=state;
				buyState=state;
				helpPanel.close();
				switchMode(1);
			}
			if (colPage > columns) {
				colPage = columns;
			}
			if (colPage < 0) {
				colPage = 0;
			}
		}		
		
		// A tap is used up at the end of every frame except on the four text pages, where it is
		// left set.
		if (state != 14 && state != 13 && state != 87 && state != 66) {
			pointerPressed = false;
		}
	    // The next frame's edge tests compare against this frame's pointer state.
	    scrollable = pointerDown;
	}
}
