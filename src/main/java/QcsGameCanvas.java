/*
 * Implements the whole game front end on a Nokia UI FullCanvas: a single state machine in the int
 * field state drives both paint, which draws the screen for the current state and makes some
 * transitions itself, and run, a thread loop of about 100 ms per frame that advances timers, polls
 * input and plays queued sounds. Key events only record the key; handleKey, called from run,
 * interprets it per state. The battle itself is delegated to a BattleCanvas, which reads and
 * updates this object's score fields. Settings, the last entered name and three high-score tables
 * persist in record store "QCS" as records 1 to 5.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class QcsGameCanvas extends FullCanvas implements Runnable {

	/**
	 * Phase marker included in error text by paint and run: loadImage sets it to 1 and handleKey
	 * to 2, so a crash report shows which of these ran last.
	 */
	int stage;
	String errorText;
	final int maxValue = 999;
	/**
	 * Graphics of the paint call in progress; drawProgressCard draws through it, so it may only be
	 * called from within paint.
	 */
	Graphics graphics;
	QcsMIDlet midlet;
	BattleCanvas gameBoard;
	private Image qcsLogo;
	private Image qcsLogoBlink;
	private Image[] menuButtons;
	private Image splashImage;
	private Image spareImage;
	private Image brandImage;
	private Image sliderImage;
	private Image helpImage;
	/**
	 * Counts intro frames in drawIntro; in state 100 a value of 0 means the splash has not yet
	 * been drawn.
	 */
	public int frameCounter;
	/**
	 * Slots 1 to 4 are filled by initGame; slot 0 is never loaded, though playSoundQueue loops
	 * over all five.
	 */
	Sound sounds[] = new Sound[5];

	private Thread thread;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	RecordStore recordStore;

	//state 0:intro	//state 100:load
	//state 40:gameOver	//state 99:about
	//state 70:lose	//state 300:run
	//state 75:win	//state 666:pause
	//state 80:fail
	public int state;
	//0:mainMenu 2:help pages
	private int subState;
	public int counter;
	private boolean exitRequested = false;
	/**
	 * Stays true from keyPressed until keyReleased or until a handler clears it; while true, run
	 * calls handleKey every frame, so clearing it makes an action fire once per press.
	 */
	public boolean keyDown;
	/**
	 * Raw key code of the latest press; negative values are the device's arrow and soft keys, for
	 * example -3 and -4 move left and right in menus, -6 and -7 are the left and right soft keys.
	 */
	public int lastKey;
	private boolean soundOn=true;
	/**
	 * Set when entering the name screen so its full keyboard is drawn once; later frames redraw
	 * only the name box and cursor.
	 */
	private boolean needsRedraw;
	/**
	 * Frame countdown decremented once per run loop; handlers that test it for 0 and then reload
	 * it (3 to 5) slow held-key repeats to one action every few frames.
	 */
	private int inputDelay=0;
	/**
	 * Set by keyPressed and cleared after each frame, so a press released before run's next frame
	 * is still handled once.
	 */
	private boolean pendingInput=false;
	/**
	 * Main menu cursor 0 to 5, wrapping at both ends; it picks the slider frame through
	 * menuOffsets and the action on select.
	 */
	private int menuIndex;
	private int tick;
	public int timer;
	/**
	 * Shared cursor whose meaning depends on state: help page 0 to 3, settings row 0 to 2,
	 * high-score difficulty 0 to 2, shop item 0 to 5, or name-grid cell 0 to charTable.length,
	 * where the last value is the OK button.
	 */
	public int selection;
	/**
	 * Name-grid cell of the previous cursor position, whose underline paint erases before drawing
	 * the new one.
	 */
	public int previousSelection;
	// state 90/91:high scores 95:input name
	// 200:new game setup

	int animFrame=0; //state 60
	/**
	 * Set to -3 or 3 when the menu cursor moves left or right and stepped back to 0 once per
	 * paint, so the matching side arrow is white for three frames.
	 */
	int slideOffset=0; //state 60
	//state 150:settings
	int mode;
	//state 300
	boolean digitPending;
	/**
	 * Toggled every paint on the name screen and the post-game high-score table; 1 shows the
	 * highlighted item in its bright colour.
	 */
	int blinkPhase;
	/**
	 * Game length in ms, set from durationMinutes when a game starts, for example 10 minutes gives
	 * 600000.
	 */
	int durationMs;
	/**
	 * Adjusted in settings only within 5 to 20.
	 */
	int durationMinutes=10; //time limit
	long startTime;
	int kills;
	int wins;
	int losses;
	int deaths;
	int score;
	/**
	 * Game time accumulated from wall-clock differences in state 300; run resets startTime on
	 * resume from pause or shop so paused time is not counted.
	 */
	long elapsedMs;
	/**
	 * Time since the current round started; it triggers the round's 90 s and 115 s events in run.
	 */
	long phaseTime;
	int difficulty; // in setting,only 0 1 2
	
	/**
	 * Entered name as up to 8 indices into charTable; inputLength holds how many are valid.
	 */
	int[] inputSequence;
	int inputLength;
	/**
	 * Allocated in state 90 and set to null when leaving state 91, so loadRecord for ids 2 to 4 is
	 * only valid in between.
	 */
	int[] highScores;
	int[][] highScoreNames;
	int[] nameBuffer;
	/**
	 * Row to blink in the table; the row where a new score landed, or a value outside 0 to 7 that
	 * matches no row.
	 */
	int highlightRow;
	/**
	 * 0 when browsing tables from the menu (cursor picks the difficulty), 1 after a game (the
	 * current difficulty's table, with the new score inserted).
	 */
	int rankMode;
	//characters available for name input
	String[] charTable = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","$","*","-","+","!",":","(",")",".",">","<","0","1","2","3","4","5","6","7","8","9"};
	//names that act as cheat codes, as indices into charTable
	byte[][] secretCodes = {{8,26},{22,22,22,8,12,24,2,13},{31,33,33,31}};
	//menuOffsets[menuIndex] is the frame of the slider image
	private byte[] menuOffsets = { 0, 1, 2, 4, 3, 5 };
	/**
	 * Number of consecutive cheatKeys presses matched on the main menu; once it equals
	 * cheatKeys.length it is no longer updated, and a new game then lasts 15000 ms.
	 */
	private byte cheatIndex=0;
	private int[] cheatKeys = { -3, -3, -4, -4, -1, -2 };
	/**
	 * Flipped every paint in the pause state, so the soft key labels show on every other frame.
	 */
	int pauseToggle=0;
	// per sound: [0] pending, [1] gain, [2] cooldown, [3] cooldown after playing
	int[][] soundQueue=new int[5][4];
	Player musicPlayer;
	VolumeControl volumeControl;
	/**
	 * Background music plays only while this is 0 and sound is on.
	 */
	public byte musicDisabled; 
	int reserved=0;
	Image cardFront;
	Image cardMiddle;
	Image cardBack;
	/**
	 * Picks the intro card image folder and screen size in drawProgressCard: 40 means 128x128, any
	 * other value 176x208.
	 */
	int cardType=60;

	public QcsGameCanvas(QcsMIDlet midlet) {
		
			this.midlet = midlet;
	}

	/**
	 * Loads sounds, the saved name and sound setting, the menu label images and the battle board;
	 * run calls this once, in state 100, after the splash has been painted.
	 */
	private final void initGame() {
		sounds[1] = loadSound("/1.wav", 1674,sounds[1]);
		// Column 3 is the cooldown in frames applied after the sound plays; playSoundQueue blocks
		// all sounds until it counts down.
		soundQueue[1][3]=2;
		sounds[2] = loadSound("/2.wav", 3884, sounds[2]);
		soundQueue[2][3]=5;
		sounds[3] = loadSound("/3.wav", 2258, sounds[3]);
		soundQueue[3][3]=4;
		sounds[4] = loadSound("/4.wav", 764,sounds[4]);
		soundQueue[4][3]=3;
		inputSequence = new int[8];
		// Record 1 holds the last entered name, record 5 the sound on/off flag; both go into
		// fields that exist before any table is allocated.
		loadRecord(1);
		loadRecord(5);
		loadMenuImages(); // load main menu displays
		gameBoard = new BattleCanvas(this);
		gameBoard.initImageArrays();
	}

	/**
	 * Builds six 30x12 label images, one per menu entry, by drawing each label centred on a dark
	 * background in an off-screen image.
	 */
	void loadMenuImages() {
		String[] labels = {"\u5f00      \u59cb","\u6700  \u9ad8  \u5206","\u8bbe      \u7f6e","\u5e2e      \u52a9","\u5173      \u4e8e","\u9000      \u51fa"};
		brandImage = loadImage("/hywx.png");
		sliderImage = loadImage("/5.png");// sliding cursor
		menuButtons = new Image[6]; // menu label images
		for (int i = 0; i < 6; i++) {
			menuButtons[i] = Image.createImage(30, 12);
			Graphics g = menuButtons[i].getGraphics();
			g.setColor(0x141b22); // background: dark gray
			g.fillRect(0, 0, 30, 12);
			g.setColor(0xff25); // text color: green
			g.drawString(labels[i], 15, 12,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Starts run on a new thread; paint and key callbacks arrive on the UI thread and share state
	 * with it through the fields.
	 */
	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops and releases the four Sound objects created in initGame and clears the thread
	 * reference.
	 */
	public final void stopSounds() {
		thread = null;
		sounds[1].stop();
		sounds[1].release();
		sounds[2].stop();
		sounds[2].release();
		sounds[3].stop();
		sounds[3].release();
		sounds[4].stop();
		sounds[4].release();
	}

	/**
	 * Draws the screen for the current state; some states also advance their own timers or change
	 * state here, so the repaint rate affects their timing.
	 */
	protected final void paint(Graphics g) {
		graphics = g;
			try {
				switch (state) {
				case 0:
					drawIntro(g);
					break;
				// Game-over summary: difficulty, time limit, name, wins, losses, kills, deaths and
				// the score computed by run.
				case 40:
					g.setColor(0x141b22);
					g.fillRect(0, 0, 176, 208);
					g.setFont(font);
					// draw header
					gameBoard.drawHudPanel(g, 0, false);
					// draw confirm soft key label
					g.setColor(0xffffff);
					g.drawString("\u786e\u5b9a", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
					g.setColor(0xb96f0b);
					// draw difficulty  
					if (difficulty==0) 
							g.drawString("\u7b80\u5355", 15, 12,
									Graphics.LEFT | Graphics.TOP);
					else if (difficulty==1)
							g.drawString("\u666e\u901a", 15, 12,
									Graphics.LEFT | Graphics.TOP);
					else
							g.drawString("\u56f0\u96be", 15, 12,
									Graphics.LEFT | Graphics.TOP);
					// draw time limit
					g.drawString("\u5206\u949f", 161, 12, Graphics.RIGHT | Graphics.TOP);
					g.drawString("" + durationMinutes, 134, 13,
							Graphics.RIGHT | Graphics.TOP);
					// if inputName draw it,otherwise the line is blank
					if (inputLength > 0) {
						g.drawString(indicesToText(inputLength, inputSequence),
								88, 37, Graphics.HCENTER | Graphics.TOP);
					}
					g.drawLine(2, 54, 174, 54);
					// The translation stays in effect for the rest of this case, so the stat
					// coordinates below are offset by (24, 20).
					g.translate(24, 20);
					// draw stat labels
					g.drawString("\u8d62", 16, 64, Graphics.HCENTER | Graphics.TOP);
					g.drawString("\u8f93", 48, 64, Graphics.HCENTER | Graphics.TOP);
					g.drawString("\u6740\u654c", 80, 64, Graphics.HCENTER | Graphics.TOP);
					g.drawString("\u6b7b\u4ea1", 112, 64, Graphics.HCENTER | Graphics.TOP);
					// draw dynamic stats
					g.drawString("" + wins, 16, 86, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("" + losses, 48, 86, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("" + kills, 80, 86, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString("" + deaths, 112, 86, Graphics.HCENTER
							| Graphics.TOP);
					// draw separator line
					g.drawLine(-22, 116, 150, 116);
					// draw final score
					g.drawString("\u6700\u7ec8\u5f97\u5206", 5, 130, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + score, 123, 130, Graphics.RIGHT | Graphics.TOP); 
				break;
				case 60://main menu
					switch(subState){
					case 0:
						// load header images
						g.setFont(font);
						// Logo images are loaded lazily and nulled when the menu is left, so they
						// occupy memory only while the menu is shown.
						if (this.qcsLogo == null) {
							this.qcsLogo = this.loadImage("/qcs.png");
							this.qcsLogoBlink = this.loadImage("/qcs1.png");
						}
						g.setColor(0x141b22); // dark gray
						g.fillRect(0, 0, 176, 208);
						gameBoard.drawHudPanel(g, 0, false);
						gameBoard.drawHudPanel(g, 1, false);
						gameBoard.drawHudPanel(g, 2, false);
						// draw logos
						g.drawImage(this.qcsLogo, 88, 24,
								Graphics.HCENTER | Graphics.TOP);
						// Places the brand image 45 px left of the logo's right edge; for a 100 px
						// wide logo, (176 + 100) / 2 - 45 = 93.
						g.drawImage(this.brandImage,
								((176 + this.qcsLogo.getWidth()) >> 1) - 45,
								24 + this.qcsLogo.getHeight() + 3,
								Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.qcsLogoBlink,
								88, 77, Graphics.HCENTER | Graphics.TOP);
						// slide: 0→6→0
						if (this.animFrame < 6)
							this.animFrame++;
						else
							this.animFrame = 0;
						{ int x = (176 - 60) >> 1, y = 170, w = 60;
							this.gameBoard.drawGradientRect(g, x, y, -1, 1,
								7, w, 0x51603f, 0x87a069, 0x51603f);
							this.gameBoard
									.drawGradientRect(g, x - 7, y + 7, 1, -1,
											9, w + 14, 0x51603f,
											0x51603f, 0x0);
						}
						g.setColor(0x51603f);
						{ int y = 177;
							g.drawLine((176 - 80) >> 1, y - 1, (176 - 80) >> 1,
								y - 1);
							g.drawLine(((176 - 80) >> 1) - 1, y, ((176 - 80) >> 1)
								+ 1, y);
							g.drawLine((176 - 80) >> 1, y + 1, (176 - 80) >> 1,
									y + 1);
							g.drawLine((176 + 80) >> 1, y - 1, (176 + 80) >> 1,
									y - 1);
							g.drawLine(((176 + 80) >> 1) - 1, y, ((176 + 80) >> 1)
									+ 1, y);
							g.drawLine((176 + 80) >> 1, y + 1, (176 + 80) >> 1,
									y + 1);
						}
						{
							int pointerY = 177;

							int w = 100;
							if (this.slideOffset < 0)
								g.setColor(0xffffff); // white
							else
								g.setColor(0x51603f);
							drawArrow(g, ((176 - w) >> 1) + (2 - this.animFrame / 2),
									pointerY, 4 + this.animFrame / 2, 1);

							if (this.slideOffset > 0)
								g.setColor(0xffffff);
							else
								g.setColor(0x51603f);
							drawArrow(g, ((176 + w) >> 1) - (2 - this.animFrame / 2),
									pointerY, 4 + this.animFrame / 2, -1);
							int clipX = 70;
							int clipY = 172;
							int clipW = 35;
							int clipH = 11;
							// Each label frame in the slider strip is 48 px wide; the image is
							// shifted left by 48 times the frame number and clipped to 35x11, for
							// example menuIndex 3 gives frame 4 and x = 70 - 192 = -122.
							int slideStep = 48;
							// slide
							g.setClip(clipX, clipY, clipW, clipH);
							g.drawImage(this.sliderImage, clipX
									- slideStep * this.menuOffsets[this.menuIndex],
									clipY, Graphics.LEFT | Graphics.TOP);
							if (this.slideOffset > 0)
								this.slideOffset--;
							else if (this.slideOffset < 0)
								this.slideOffset++;
						}
						break;
					// Help pages: page number is selection 0 to 3; arrows are drawn only when a
					// previous or next page exists.
					case 2: {//help pages
							g.setFont(font);
							g.setColor(0x141b22); // grey
							g.fillRect(0, 0, 176, 208);
							gameBoard.drawHudPanel(g, 0, false); // draw border
							// helpImage is cleared on every page change, so pages 0 to 3 load
							// "/01.png" to "/04.png" on demand.
							if (helpImage == null)
								helpImage = loadImage("/0" + (selection + 1)
										+ ".png"); // page image
							g.translate(24, 40);
							g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);//draw page image

							g.setColor(0xffffff);
							// Each loop draws five horizontal lines that widen away from the tip,
							// giving a small up arrow above and a down arrow below.
							if (selection > 0)
								for (int dy = 0; dy < 5; dy++)//up arrow
									g.drawLine(115 - dy, 110 + dy, 115 + dy,
											110 + dy);
							if (selection < 3)
								for (int dy = 0; dy < 5; dy++)
									g.drawLine(115 - dy, 122 - dy, 115 + dy,
											122 - dy);
					}
					} // end subState switch
					break;
				// Lose banner: paint counts timer down from 30 set in run, then state 119 starts
				// the next round.
				case 70://lose
					g.setColor(0xff0000);
					g.setFont(font);
					g.translate(0, 40);
					g.drawString("\u5931\u8d25!", 88, 70, Graphics.HCENTER | Graphics.TOP);
					timer--;
					if (timer <= 0) {
						state = 119;
					}
					break;
				// Win banner: after the countdown, state 50 lets run set up a bonus round before
				// play resumes.
				case 75: //win
					g.setColor(0xffff00);
					g.setFont(font);
					g.translate(0, 40);
					g.drawString("\u80dc\u5229!", 88, 70, Graphics.HCENTER | Graphics.TOP);
					timer--;
					if (timer <= 0) {
						state = 50;
					}
					break;
				case 80: //fail
					g.setColor(0xff0000);
					g.setFont(font);
					gameBoard.drawFailScreen(g);
					break;
				case 85: //shop
					stopMusic();
					g.setFont(font);
					gameBoard.drawMenu(g, selection);
					break;
				// Runs in paint and falls through to 91: allocates the table arrays, loads the
				// chosen board and, after a game, inserts the score, then switches to 91 so this
				// happens once per entry.
				case 90: //record
					highScores = new int[10];
					highScoreNames = new int[10][9];
					nameBuffer = new int[8];
					highlightRow = inputLength;
					//load the difficulty's records
					if (rankMode==0) loadRecord(2 + selection);
					else 
						loadRecord(2+difficulty);

					// qualified for new record: insert, shift, and persist
					if (rankMode==1) {
						// Finds the first of rows 0 to 7 the score beats, moves rows i to 7 one
						// down (up to row 8), and writes the name and score at i; setting i to 11
						// ends the search. Example: scores 1000, 900, 800 and new score 950 give i
						// = 1, old 900 moves to row 2.
						for (int i = 0; i < 8; i++) {
							if (this.score > this.highScores[i]){
								for (int j = 8; j > i; j--) { 
									for (int k = 0; k < 9; k++)//shift names 
										this.highScoreNames[j][k] = this.highScoreNames[j - 1][k];
									this.highScores[j] = this.highScores[j - 1];
								}
								this.highScoreNames[i][0] = this.inputLength;
								for (int k = 1; k <= this.inputLength; k++)
									this.highScoreNames[i][k] = this.inputSequence[k - 1];
								this.highScores[i] = this.score;
								// The updated table is saved only when no name code from
								// cheatFlags is active.
								if (gameBoard.cheatFlags[0] == 0
										& gameBoard.cheatFlags[1] == 0
										& gameBoard.cheatFlags[2] == 0)
									saveRecord(2+difficulty);
								highlightRow = i;
								i = 11;
							}
						}
						
					// A score that beats no row is shown in row 7 but not stored, so the stored
					// row 7 stays.
					if (this.score <= this.highScores[7]) {
						highScoreNames[7][0] = inputLength;
						highlightRow = 7;
						for (int i = 1; i <= inputLength; i++) {
							highScoreNames[7][i] = inputSequence[i - 1];
						}
						highScores[7] = score;
					}}
					blinkPhase = 0;
					state = 91;
				case 91:
					g.setColor(0x141b22); //dark gray
					g.fillRect(0, 0, 176, 208);
					gameBoard.drawHudPanel(g, 0, false);
					g.setColor(0xb96f0b);
					g.setFont(font);
					// draw "Leaderboard"
					g.drawString("\u9ad8 \u5206 \u699c", 88, 10, Graphics.HCENTER | Graphics.TOP);
					if (rankMode == 0) {
						
						if (selection == 0)
							g.drawString("\u7b80\u5355", 132, 10, Graphics.HCENTER | Graphics.TOP);
						else if(selection==1)
							g.drawString("\u666e\u901a", 132, 10, Graphics.HCENTER | Graphics.TOP);
						else if(selection==2)
							g.drawString("\u56f0\u96be", 132, 10, Graphics.HCENTER | Graphics.TOP);

						//draw difficulty selector arrows
						int dy = 0;

						for (dy = 0; dy < 5; dy++)
							g.drawLine(112 + dy, 16 - dy, 112 + dy, 16 + dy);
						for (dy = 0; dy < 5; dy++)
							g.drawLine(152 - dy, 16 - dy, 152 - dy, 16 + dy);
					  

					}
					g.translate(24, 9);
					g.drawLine(5, 23, 123, 23);
					
					int displayRow = 0;
					if (rankMode == 1)
						//blink the newly added row
						blinkPhase ^= 1; 
					// Only rows 0 to 7 are displayed, 22 px apart; each row's stored name (length
					// then indices) is copied to nameBuffer for indicesToText.
					for (displayRow = 0; displayRow < 8; displayRow++) {
						int nameLen = highScoreNames[displayRow][0];
						int charIdx = 0;
						for ( charIdx = 1; charIdx <= nameLen; charIdx++) {
							// copy the name's character indices
							nameBuffer[charIdx - 1] = highScoreNames[displayRow][charIdx];
						}
						if (displayRow == highlightRow&&blinkPhase==1) {
							
							g.setColor(0xf5f305); //highlight rank color
						} else {
							g.setColor(0xb96f0b);
						}
						if (nameLen > 0) {
							// draw name
							g.drawString(indicesToText(nameLen, nameBuffer), 10, 25 + 22 * displayRow, Graphics.LEFT
										| Graphics.TOP);
						}
						// right-align score
						g.drawString("" + this.highScores[displayRow], 118,
								25 + 22 * displayRow, Graphics.RIGHT
										| Graphics.TOP);
					}
					break;
				// Name entry: charTable is laid out as a 10-column grid, 12 px by 16 px per cell,
				// with an OK button after the last character at index charTable.length.
				case 95: {//input names
					int gridX = 28;
					int gridY = 35;
					
					
					g.setColor(0x333333);
					// Each soft key label is drawn twice, dark and offset by one pixel, then
					// white, for a shadow effect.
					g.drawString("\u786e\u5b9a", 3, 207,
							Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("\u6e05\u9664", 175, 207,
							Graphics.RIGHT | Graphics.BOTTOM);
					g.setColor(0xffffff);
					g.drawString("\u786e\u5b9a", 2, 206,
							Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("\u6e05\u9664", 174, 206,
							Graphics.RIGHT | Graphics.BOTTOM);
					g.setFont(this.font);
					if (this.needsRedraw) {
						this.needsRedraw = false;
						g.setColor(0x141b22);
						g.fillRect(0, 0, 176, 208);
						this.gameBoard.drawHudPanel(g, 0, false);
						g.setFont(this.font);
						g.setColor(0xffc926); // gold highlight
						g.drawString("\u540d \u5b57 \u8f93 \u5165", 88, 10,
								Graphics.HCENTER | Graphics.TOP);
						g.translate(0, 20);
						g.drawLine(12, 15, 164, 15);
						for (int i = 0; i < this.charTable.length; i++) {
							// Cell i goes at column i % 10 and row i / 10; for i = 23 that is x =
							// 28 + 36 + 6 = 70 and y = 35 + 32 + 3 = 70 before the 20 px
							// translation.
							g.drawString(this.charTable[i], gridX
									+ ((i % 10) * 12) + 6, gridY
									+ ((i / 10) * 16) + 3,
									Graphics.HCENTER | Graphics.BOTTOM);
						}
						// Drawing OK twice one pixel apart thickens the text.
						g.drawString("OK", gridX + 87, gridY + 88,
								Graphics.LEFT | Graphics.BOTTOM);
						g.drawString("OK", gridX + 88, gridY + 88,
								Graphics.LEFT | Graphics.BOTTOM);
						g.drawRect(26, 108, 83, 16);
					} else {
						g.translate(0, 20);
					}
					// The name box is cleared every frame so a shortened name does not leave old
					// characters behind.
					g.setColor(0x141b22);
					g.fillRect(27, 109, 81, 15);
					if (this.inputLength > 0) {
						g.setColor(0xffffff);
						g.drawString(indicesToText(this.inputLength,
								this.inputSequence),
								32, 124, Graphics.LEFT
										| Graphics.BOTTOM);
					}
					
					// Erases the underline at the previous cursor cell in the background colour;
					// an index of charTable.length means the OK button's underline.
					g.setColor(0x141b22);
					if (this.previousSelection < this.charTable.length) {
						g.drawLine(gridX
								+ ((this.previousSelection % 10) * 12) + 2,
								gridY
										+ ((this.previousSelection / 10) * 16)
										+ 5, gridX
										+ ((this.previousSelection % 10) * 12)
										+ 10, gridY
										+ ((this.previousSelection / 10) * 16)
										+ 5);
					} else {
						g.drawLine(87 + 28, 88 + 35, 96 + 28, 88 + 35);
					}
					// The current cursor underline alternates between gold and background on each
					// paint, so it blinks.
					if (this.blinkPhase == 0) {
						g.setColor(0xffc926);
						this.blinkPhase = 1;
					} else {
						g.setColor(0x141b22);
						this.blinkPhase = 0;
					}
					if (this.selection < this.charTable.length) {
						g.drawLine(gridX
								+ ((this.selection % 10) * 12) + 2, gridY
								+ ((this.selection / 10) * 16) + 5, gridX
								+ ((this.selection % 10) * 12) + 10, gridY
								+ ((this.selection / 10) * 16) + 5);
					} else {
						g.drawLine(87 + 28, 88 + 35, 96 + 28, 88 + 35);
					}
					g.translate(0, -20);
					break;
				}
				case 99:
					g.setColor(0x0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0xff8400);
					g.drawString("\u6e38\u620f\u5206\u9500\u5546\uff1a", 15, 12, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u793a\u4f8b\u53d1\u884c\u516c\u53f8", 15, 27, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u5ba2\u670d\u7535\u8bdd\u4e0eEMAIL\uff1a", 15, 42, Graphics.LEFT | Graphics.TOP);
					g.drawString("000-00000000", 15, 57, Graphics.LEFT | Graphics.TOP);
					g.drawString("service@distributor.example", 15, 72, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bd5", 15, 87, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u73a9\u548c\u4ecb\u7ecd\uff0c\u5c3d\u5728\uff1a", 15, 102, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u624b\u673a\u7f51\u7ad9\uff1awap.distributor.example", 15, 117, Graphics.LEFT | Graphics.TOP);
					g.drawString("WEB\u7f51\u7ad9\uff1awww.distributor.example", 15, 132, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", 15, 147, Graphics.LEFT | Graphics.TOP);
					g.drawString("www.developer.example", 15, 162, Graphics.LEFT | Graphics.TOP);
					break;
				// Splash before loading; run paints this state and then blocks in initGame, so it
				// stays on screen while assets load.
				case 100:
					// drawIntro leaves frameCounter at 0, so the splash is drawn once.
					if (this.frameCounter == 0) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, 176, 208);
						this.splashImage = this.loadImage("/sinalogo.png");
						g.drawImage(this.splashImage, 28, 25,
								Graphics.LEFT | Graphics.TOP);
						this.splashImage = null;
						this.frameCounter++;
					}
					break;
				case 150:
					g.setColor(0x141b22);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0xffffff);
					g.drawString("\u8bbe  \u5b9a", 88, 10,
							Graphics.HCENTER | Graphics.TOP);
					g.drawLine(10, 30, 166, 30);
					g.setFont(this.font);
					g.drawString("\u65f6\u95f4", 20, 40, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u96be\u5ea6", 20, 60, Graphics.LEFT | Graphics.TOP);
					g.drawString("\u58f0\u97f3", 20, 80, Graphics.LEFT | Graphics.TOP);
					if (this.selection == 0) {
						drawArrow(g, 50, 50, 4, 1);
						drawArrow(g, 159, 50, 4, -1);
					} else if (this.selection == 1) {
						drawArrow(g, 50, 67, 4, 1);
						drawArrow(g, 159, 67, 4, -1);
					} else if (this.selection == 2) {
						drawArrow(g, 50, 87, 4, 1);
						drawArrow(g, 159, 87, 4, -1);
					}
					// x centre of every value column on the settings screen.
					int settingValue = 104;
					if (difficulty==0)
						g.drawString("\u7b80\u5355", settingValue, 60, Graphics.HCENTER | Graphics.TOP);
					else if (difficulty==1)
						g.drawString("\u666e\u901a", settingValue, 60, Graphics.HCENTER | Graphics.TOP);
					else
						g.drawString("\u56f0\u96be", settingValue, 60, Graphics.HCENTER | Graphics.TOP);
					if (this.soundOn)
						g.drawString("\u5f00", settingValue, 80, Graphics.HCENTER | Graphics.TOP);
					else
						g.drawString("\u5173", settingValue, 80, Graphics.HCENTER | Graphics.TOP);
					g.drawString("" + this.durationMinutes, settingValue, 40,
							Graphics.HCENTER | Graphics.TOP);
					break;
				case 200:
					g.setColor(0xffffff);
					g.translate(24, 40);
					g.drawRoundRect(24 + 18, 38 + 80, 40 + 4, 4, 1, 1);
					// Loading bar fill proportional to frameCounter, 40 px when it reaches 100.
					g.drawLine(24 + 20, 38 + 82, 24 + 20 + frameCounter * 40
							/ 100, 38 + 82);
					break;
				case 300:
					g.setFont(font);
					gameBoard.paint(g);
					break;

				case 666:
					stopMusic();
					g.setColor(0x51603f);
					// soft key bar at the bottom
					g.fillRect(0, 192, 176, 192);
					pauseToggle ^= 1; //blink the soft key labels
					if (pauseToggle == 1){
						g.setColor(0xeeeeee); //white
						g.drawString("\u4e3b\u83dc\u5355", 2, 206, Graphics.LEFT
								| Graphics.BOTTOM);
						g.drawString("\u7ee7\u7eed", 174, 206, Graphics.RIGHT
								| Graphics.BOTTOM);
					}
					break;
				case 999: // error screen
					g.drawString(errorText, 20, 40, Graphics.LEFT | Graphics.TOP);
				}
			} catch (Exception e) {
				e.printStackTrace();
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.drawString(e.toString() + this.stage + "game" + this.state, 20, 20, Graphics.LEFT | Graphics.TOP);
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < 10000L);

				this.exitRequested = true;
			}
	}

	/**
	 * Main loop: each pass handles the state's per-frame logic, then input, sound and the input
	 * delay, then sleeps so a frame takes at least 100 ms. Ends when exitRequested is set, then
	 * calls exitApp.
	 */
	public final void run() {
		try {
			do {
				if (!this.exitRequested) {
					long startMs = System.currentTimeMillis();
					switch (state) {
					// After a win: fresh round timing, a bonus round from the board, then play.
					case 50:
						stopMusic();
						digitPending = false;
						phaseTime = 0L;
						startTime = System.currentTimeMillis();
						gameBoard.prepareBonusRound();
						state = 300;
						break;
					case 100:
						repaint();
						serviceRepaints();
						initGame();
						state = 60;
						subState=0;
						break;
					// New game from settings: sprites load only on the first game, counters reset,
					// and the case falls through to 119 to start the first round.
					case 200:
						repaint();
						serviceRepaints();
						if (gameBoard.tileImages == null) {
							gameBoard.loadSprites();
						}

						gameBoard.initLevel(difficulty);
						durationMs = durationMinutes * 60000;
						// A completed main-menu key sequence overrides the chosen time limit.
						if (cheatIndex == cheatKeys.length) {
							durationMs = 15000;
						}
						elapsedMs = 0;
						kills = 0;
						wins = 0;
						losses = 0;
						deaths = 0;
						score = 0;
						state = 119;
					// Starts a round: phaseTime and startTime restart so the round's 90 s and 115
					// s checks count from here.
					case 119:
						digitPending = false;
						phaseTime = 0L;
						startTime = System.currentTimeMillis();
						gameBoard.prepareRound();

						state = 300;
						break;
					case 300:
						playMusic(150);
						// Adds the wall time since the last frame (or since resume) to both the
						// game and round clocks.
						elapsedMs += startMs - this.startTime;
						phaseTime += startMs - this.startTime;
						startTime = startMs;
						if (this.elapsedMs > durationMs) {
							// Final score from kills weighted by difficulty and the win margin;
							// for 10 kills on difficulty 1, 3 wins and 1 loss: (10 * 2 + 2 * 2) *
							// 100 = 2400.
							score = (kills * (difficulty+1) + (wins - losses) * 2) * 100;
							// fix negative score
							if (score < 0)
								score = 0;
							gameBoard.releaseResources();
							state = 40;
							repaint();
							serviceRepaints();
							break;
						} 
						gameBoard.updateStep();
						// When playerStats[7] reaches 0, timer is set to 5 and counted down, so
						// the loss is taken five frames later, giving the last frames time to
						// show.
						if (gameBoard.playerStats[7] == 0) {
							if (timer <= 0) {
								timer = 5;
							} else if (timer == 1) {
								deaths++;
								losses++;
								state = 70;
								timer = 30;
								repaint();
								serviceRepaints();
							} else {
								timer--;
							}
							repaint();
							serviceRepaints();
							break;
						} else if (gameBoard.remaining == 0
								&& gameBoard.effectTimer == 0) {
							if (timer <= 0) {
								timer = 5;
							} else if (timer == 1) {
								state = 75;
								timer = 30;
								wins++;
								repaint();
								serviceRepaints();
							} else {
								timer--;
							}
							repaint();
							serviceRepaints();
							break;
						} else {
							// After 90 s in a round, starts the board effect once at a random x
							// below 880; if it is still active after 115 s the round fails.
							if (phaseTime > 90000 && gameBoard.effectTimer == 0) {
								gameBoard.effectTimer = 1;
								gameBoard.effectX = BattleCanvas.randomInt(880);
							}
							if (gameBoard.effectTimer > 0 && phaseTime > 115000) {
								state = 80;
								losses++;
								timer = 30;
								repaint();
								serviceRepaints();
								break;
							}
							// A chargeTime of 50 or more ends the round as a win; chargeTime is
							// reset each frame the key is up, so it must be held.
							if (gameBoard.chargeTime > 0
									&& gameBoard.chargeTime >= 50) {
								wins++;
								timer = 30;
								state = 75;
							}
							if (!keyDown)
								gameBoard.chargeTime = 0;
							repaint();
							serviceRepaints();
						}
						break;
					default:
						repaint();
						serviceRepaints();
					}
					// A release between frames would clear keyDown; pendingInput still gets that
					// press handled once.
					if (this.keyDown == true || pendingInput == true)
						handleKey();
					pendingInput = false;
					playSoundQueue(0, 0);
					if (inputDelay > 0) inputDelay--;
					long frameTime = System.currentTimeMillis() - startMs;
					if (frameTime < 100L)
						Thread.sleep(100 - frameTime);
				} else {
					break;
				}
			} while (true);

		} catch (Exception e) {
			e.printStackTrace();	
			errorText=e.toString()+";game_state="+state+";Error="+stage;
			state=999;
			repaint();
			serviceRepaints();
			while(lastKey!=KEY_NUM0){};
		}
		
		midlet.exitApp();

	}

	/**
	 * Records the key for handleKey and, on the main menu, matches presses against cheatKeys,
	 * starting over on any wrong key.
	 */
	protected final void keyPressed(int keyCode) {

			keyDown = true;
			pendingInput = true;
			lastKey = keyCode;
			if (state==60) {
				System.out.println("hello"+cheatIndex);
				if (cheatIndex < cheatKeys.length) {
					// track the cheat key sequence on the main menu
					if (keyCode==cheatKeys[cheatIndex]) {
						cheatIndex++;
					}else
						cheatIndex=0;
				}
				
			}
	}

	protected final void keyReleased(int keyCode) {
		keyDown = false;
	}

	/**
	 * Interprets lastKey for the current state; called from run once per frame while a key is held
	 * or newly pressed.
	 */
	private final void handleKey() {
		this.stage = 2;

		switch (this.state) {
		case 40:
			// gameOver → high scores
			stopMusic();
			if (inputDelay == 0) {
				inputDelay = 3;
				if (this.lastKey == -6 || this.lastKey == -7
						|| this.lastKey == -5) {
					state = 90;
					rankMode = 1;
					keyDown = false;
					repaint();
					serviceRepaints();
				}
			}
			break;
		case 60:// main menu
			if (inputDelay == 0) {
				inputDelay = 4;
				switch (subState) {
				case 0:
					// Left or right wraps menuIndex between 0 and 5 and starts the slide highlight
					// on that side.
					if (this.lastKey == -3) {
						this.slideOffset = -3;
						if (this.menuIndex == 0) {
							this.menuIndex = 5;
						} else {
							this.menuIndex--;
						}
					} else if (this.lastKey == -4) {
						this.slideOffset = 3;
						if (this.menuIndex == 5) {
							this.menuIndex = 0;
						} else {
							this.menuIndex++;
						}
					} else if (this.lastKey == -6
							|| this.lastKey == -5) {
						// Entry 0 goes to settings (then a new game), 1 to name entry, 2 to the
						// high-score tables, 3 to help, 4 to the about screen, 5 exits.
						if (this.menuIndex == 0) {
							state = 150;
							// Clears pending sound requests so none play on entering settings.
							for(int i=0;i<soundQueue.length;i++)
								soundQueue[i][0]=0;
							qcsLogo = null;
							qcsLogoBlink = null;
							keyDown = false;
							inputDelay = 0;
							selection = 0;
							repaint();
							serviceRepaints();
						} else if (this.menuIndex == 1) {
							state = 95; //input name
							qcsLogo = null;
							qcsLogoBlink = null;
							needsRedraw = true;
							
							selection = 0;
							keyDown = false;
							repaint();
							serviceRepaints();
						} else if (this.menuIndex == 2) {
							state = 90;//high scores
							qcsLogo = null;
							qcsLogoBlink = null;
							selection = 0;
							keyDown = false;
							rankMode = 0;
							repaint();
							serviceRepaints();
						} else if (this.menuIndex == 3) {
							qcsLogo = null;
							qcsLogoBlink = null;
							keyDown = false;
							subState = 2;
							selection = 0;
							repaint();
							serviceRepaints();
						} else if (this.menuIndex == 4) {
							qcsLogo = null;
							qcsLogoBlink = null;
							keyDown = false;
							state = 99;
							selection = 0;
							repaint();
							serviceRepaints();
						} else if (this.menuIndex == 5) {
							exitRequested = true;
						}
					}
					break;
				case 2:
					if (this.lastKey == -6 || this.lastKey == -7
							|| this.lastKey == -5) {
						keyDown = false;
						selection = 0;
						subState = 0;
						repaint();
						serviceRepaints();
					} else if (this.lastKey == -2 && this.selection < 3) {
						this.selection++;
						this.helpImage = null;
					} else if (this.lastKey == -1 && this.selection > 0) {
						this.selection--;
						this.helpImage = null;
					}
				}
			}
			break;
		// Shop: selection 0 to 2 is a vertical list and 3 to 5 a row; moves along the row skip
		// cells whose playerStats[1] or playerStats[3] entry is 0. Right soft key resumes play and
		// resets startTime so shop time is not counted.
		case 85:
			if (inputDelay == 0) {
				inputDelay = 3;
				if (this.lastKey == -7) {
					state = 300;
					startTime = System.currentTimeMillis();
					keyDown = false;
				} else if (this.lastKey == -6 || this.lastKey == -5 || this.lastKey == KEY_NUM9) {
					// Selections 0 to 4 buy the item of that number; selection 5 buys nothing
					// here.
					switch (this.selection) {
					case 0:
					case 1:
					case 2:
						 gameBoard.buyItem(this.selection);
						break;
					case 3:
						 gameBoard.buyItem(3);
						 break;
					case 4:
						 gameBoard.buyItem(4);
						 break;
					}
					keyDown = false;//buy once per key press
				} else if (this.lastKey == -4 || this.lastKey == KEY_NUM5) {
					if (this.selection == 3) {
						if (gameBoard.playerStats[1] > 0)
							this.selection = 4;
						else if (gameBoard.playerStats[3] > 0)
							this.selection = 5;
					} else if (this.selection == 4 && gameBoard.playerStats[3] > 0)
						this.selection = 5;
				} else if (this.lastKey == -3 || this.lastKey == KEY_NUM4) {
					if (this.selection == 5)
						if (gameBoard.playerStats[1] > 0)
							this.selection = 4;
						else
							this.selection = 3;
					else if (this.selection == 4)
						this.selection = 3;
				} else if (this.lastKey == -2 || this.lastKey == KEY_NUM7) {
					if (this.selection < 3)
						this.selection++;
				} else if (this.lastKey == -1 || this.lastKey == KEY_NUM1) {
					// Up moves within 1 to 2; from 0 or the row (3 to 5) it jumps to 2.
					if (this.selection > 0 && this.selection < 3)
						this.selection--;
					else

						this.selection = 2;
				} else if (this.lastKey == KEY_POUND) {
					 gameBoard.buyItem(4);
					 this.keyDown = false;
				} else if (this.lastKey == KEY_STAR) {
					 gameBoard.buyItem(3);
					 this.keyDown = false;
				}
			}
			break;
		case 91: //high score table
			if (this.lastKey == -6 || this.lastKey == -7
					|| this.lastKey == -5) {
				// Leaving the table frees its arrays and clears the name codes, so they last for
				// one game.
				highScores = null; highScoreNames = null; nameBuffer = null;
				keyDown = false;
				gameBoard.cheatFlags[0] = 0;
				gameBoard.cheatFlags[1] = 0;
				gameBoard.cheatFlags[2] = 0;
				state = 60;
				subState = 0;
				repaint();
				serviceRepaints();
			} else if (this.lastKey == -3) {
				keyDown = false;
				if (this.rankMode==0) {
				if (this.selection > 0)
					this.selection--;
				else
					this.selection = 2;
				state = 90;
				}
			} else if (this.lastKey == -4) {
				keyDown = false;
				if (this.rankMode==0) {
					if (this.selection < 2)
					this.selection++;
				else
					this.selection = 0;
				state = 90;
				}
			}
			break;
		case 95://name input keyboard
			if (this.inputDelay == 0) {
				this.inputDelay = 3;
				previousSelection = this.selection;
				// Left from cell 0 wraps to OK; keyDown is cleared so a held key does not keep
				// moving from there.
				if (this.lastKey == -3) {
					if (this.selection > 0)
						this.selection--;
					else {
						// wrap to the OK button
						this.selection = this.charTable.length;
						keyDown = false;
					}

				} else if (this.lastKey == -4) {
					if (this.selection < this.charTable.length)
						this.selection++;

				} else if (this.lastKey == -1) {
					// Up moves one grid row; from OK it goes to the last character, and in the top
					// row it steps one cell left.
					if (this.selection == this.charTable.length)
						this.selection--;
					else
					if (this.selection >= 10)
						this.selection -= 10;
					else if (this.selection > 0)
						this.selection--;

				} else if (this.lastKey == -2) {
					// Down moves one row if that cell exists, otherwise one cell right; for
					// example from 37, 47 is out of range so it moves to 38.
					if (this.selection + 10 < this.charTable.length)
						this.selection += 10;
					else if (this.selection < this.charTable.length)
						this.selection++;
				} else if (this.lastKey == -6) {
					if (this.selection < this.charTable.length) {
						// Names hold at most 8 characters; at the limit the cursor jumps to OK
						// instead of adding.
						if (this.inputLength < 8) {
							this.inputSequence[this.inputLength] = this.selection;
							this.inputLength++;
			
						} 
						else {
							selection = charTable.length;
							keyDown=false;
						}
					} else {
						// Finishing saves a non-empty name to record 1, then sets the flag for
						// each secret code of exactly the same length and contents.
						if (this.inputLength > 0) {
							saveRecord(1);
						}
						for (int i = 0; i < this.secretCodes.length; i++) {
							if (this.inputLength == this.secretCodes[i].length) {
								int j = 0;
								// The flag starts set and any differing character clears it, so
								// only an exact match leaves it at 1.
								gameBoard.cheatFlags[i] = 1;
								for (; j < this.inputLength; j++) {
									if (this.inputSequence[j] != this.secretCodes[i][j]) {
										gameBoard.cheatFlags[i] = 0;
									}
								}
							}
						}
						state = 60;
						subState = 0;
						keyDown = false;
						this.repaint();
						this.serviceRepaints();
					}

				} else if (this.lastKey == -7) {
					if (this.inputLength > 0) {
						// backspace
						this.inputLength--;
					}
					keyDown = false;
				} else if (this.lastKey == -5) {
					if (this.inputLength > 0) {
						saveRecord(1);
					}
					for (int i = 0; i < this.secretCodes.length; i++) {
						if (this.inputLength == this.secretCodes[i].length) {
							int j = 0;
							gameBoard.cheatFlags[i] = 1;
							for (; j < this.inputLength; j++) {
								if (this.inputSequence[j] != this.secretCodes[i][j]) {
									gameBoard.cheatFlags[i] = 0;
								}
							}
						}
					}
					state = 60;
					subState = 0;
					keyDown = false;
					this.repaint();
					this.serviceRepaints();
				}
			}
			break;
		case 99: // about screen → main menu
			if (this.lastKey == -6 || this.lastKey == -7
					|| this.lastKey == -5) {
				state = 60;
				subState = 0;
				keyDown = false;
				break;
			}
			break;
		case 150:
			if (inputDelay == 0) {
				inputDelay = 3;
				if (this.lastKey == -2) {
					if (this.selection < 2)
						this.selection++;
				} else if (this.lastKey == -1) {
					if (this.selection > 0)
						this.selection--;
				} else if (this.lastKey == -3) {
					// Left lowers the time limit (not below 5) or difficulty (not below 0), or
					// turns sound on; right does the opposite up to 20 and 2. Sound changes are
					// saved to record 5 at once.
					if (this.selection == 0)
						if (this.durationMinutes > 5)
							this.durationMinutes--;
					if (this.selection == 1) {
						if (difficulty > 0)
							this.difficulty--;
					}
					if (this.selection == 2) {
						this.soundOn = true;
						saveRecord(5);
					}
				} else if (this.lastKey == -4) {
					if (this.selection == 0)
						if (this.durationMinutes < 20)
							this.durationMinutes++;
					if (this.selection == 1) {
						if (difficulty < 2)
							this.difficulty++;
					}
					if (this.selection == 2) {
						soundOn=false;
						saveRecord(5);
					}
				} else if (this.lastKey == -6
						|| this.lastKey == -5) {
					// Starting a game goes to the loading state 200, where run sets up the level.
					keyDown = false;
					state = 200;
					this.frameCounter = 0;
					inputDelay = 4;
				} else if (this.lastKey == -7) {
					keyDown = false;
					state = 60;
					subState = 0;
					this.repaint();
					this.serviceRepaints();
				}
			}
			break;
		case 300:
			// After a shop key with mode 1, the next key 1 to 3 buys item 0 to 2 (key 2 gives 1);
			// any other key cancels this and is handled as usual.
			if (digitPending) {
				if (this.lastKey == KEY_NUM1 || this.lastKey == KEY_NUM2
						|| this.lastKey == KEY_NUM3) {
					gameBoard.buyItem(this.lastKey - KEY_NUM1);
					digitPending = false;
					keyDown = false;
					break;
				} else {
					digitPending = false;
				}
			}
			// Movement, scroll and fire keys keep keyDown set, so they repeat every frame while
			// held.
			switch (this.lastKey) {
			case -1:
			case KEY_NUM1:
				gameBoard.moveCrosshairUp();
				break;
			case -2:
			case KEY_NUM7:
				gameBoard.moveCrosshairDown();
				break;
			case -5:
			case KEY_NUM9:
				gameBoard.handleFire();
				break;
			case KEY_NUM2:
				keyDown = false;
				if (inputDelay == 0) {
					inputDelay = 5;
					//change weapon
					gameBoard.switchWeapon();
				}
				break;
			case -3:
			case KEY_NUM4:
					gameBoard.scrollLeft();
					break;
				case -4:
				case KEY_NUM5:
					gameBoard.scrollRight();
					break;
				case KEY_POUND:
					gameBoard.buyItem(4);
					keyDown = false;
					break;
				case KEY_STAR:
					gameBoard.buyItem(3);
					keyDown = false;
					break;
			case -7: // go to shop
			case KEY_NUM3:
				if (mode == 1) {
					digitPending = true;
					keyDown = false;
				} else {
					keyDown = false;
					state = 85;
					selection = 0;
				}
				break;
			case -6: //pause Button
				state = 666;
				keyDown = false;
				break;
			default:
				break;
			}

			break;
		// Pause: the left soft key abandons the game to the main menu; the right soft key resumes
		// with startTime reset so paused time is not counted.
		case 666:
			keyDown=false;
			if (lastKey==-6) {
				gameBoard.releaseResources();
				gameBoard.cheatFlags[0]=gameBoard.cheatFlags[1]=gameBoard.cheatFlags[2]=0;
				state = 60;
				subState = 0;
				keyDown = false;
				repaint();
				serviceRepaints();
			}else if(lastKey==-7){
				state = 300;
				startTime = System.currentTimeMillis();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Draws size + 1 vertical lines of length 2r + 1 at x = anchorX + r * direction; direction 1
	 * puts the tip at anchorX pointing left, -1 pointing right.
	 */
	private void drawArrow(Graphics g, int anchorX, int y, int size, int direction) {
		int rowIdx = 0;
		for (rowIdx = 0; rowIdx <= size; rowIdx++)
			g.drawLine(anchorX + rowIdx * direction, y - rowIdx * direction,
					anchorX + rowIdx * direction, y + rowIdx * direction);
	}

	/**
	 * Converts the first length charTable indices into a string; indices must be below
	 * charTable.length.
	 */
	String indicesToText(int length, int[] indices) {
		StringBuffer stringBuffer = new StringBuffer("");
		for (int i = 0; i < length; i++) {
			stringBuffer.append(charTable[indices[i]]);
		}
		return stringBuffer.toString();
	}

	public void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Returns null if the image cannot be created; callers then draw nothing or fail on use.
	 */
	private Image loadImage(String path) {
		this.stage = 1;
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads one record of store "QCS" into fields; an empty store is first filled by initRecords.
	 * Ids 2 to 4 need highScores and highScoreNames allocated beforehand, and any other id is read
	 * as the sound flag.
	 */
	private void loadRecord(int recordId) {
		try {
			 recordStore = RecordStore.openRecordStore("QCS", true);
		
			if (recordStore.getNumRecords() == 0) {
				initRecords();

			}
			// Record 1 is a length byte then that many index bytes; records 2 to 4 are 10 rows of
			// 9 name bytes (length then up to 8 indices) and a big-endian int score, 13 bytes per
			// row.
			byte[] bytes = recordStore.getRecord(recordId);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(byteIn);
			if (recordId == 1) {
				inputLength = in.readByte();

				for (int i = 0; i < inputLength; i++)
					inputSequence[i] = in.readByte();
				in.close();
			} else if (recordId >= 2&& recordId<=4) {
				for (int j = 0; j < 10; j++){
					for (int i = 0; i < 9; i++)
						highScoreNames[j][i] = in.readByte();
					highScores[j] = in.readInt();
				}
				in.close();
			
			} else {
				soundOn = in.readByte()==1;
				in.close();
			}
			recordStore.closeRecordStore();
			 recordStore = null;
		} catch (Exception e) {
			System.out.println("load err!!");
			e.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			recordStore = null;

		}
	}

	/**
	 * Creates the five records in order, so record store ids 1 to 5 match the ids used elsewhere:
	 * the default name, three boards and the sound flag.
	 */
	private void initRecords() {
		byte[] initBytes={6, 15, 11, 0, 24, 4, 17, 0,0};
        //default name: length followed by character indices
		try {
			recordStore.addRecord(initBytes, 0, initBytes.length);
			
			for (int j = 0; j < 3; j++) {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);

				// Each board gets 10 rows with the default name and descending scores j2 * 100 *
				// (j + 1): record 2 holds 1000 down to 100, record 4 holds 3000 down to 300.
				for (int j2 = 10; j2 > 0; j2--) {
					for (int i = 0; i < 9; i++) {
						out.writeByte(initBytes[i]);
					}
					int score=j2*100*(j+1);
					// Writes the int big-endian byte by byte, the layout readInt expects when
					// loading.
					out.writeByte((byte) ((score >> 24) & 0xff));
					out.writeByte((byte) ((score >>16)&0xff));
					out.writeByte((byte) ((score >> 8) & 0xff));
					out.writeByte((byte)(score&0xff));

				}
				byte[] data = byteOut.toByteArray();
				out.close();
				recordStore.addRecord(data, 0, data.length);

			}
			// Sound flag 1 means on; only byte 0 is read.
			byte[] soundBytes={1,0,0,0,0,0,0,0,0,0};
			recordStore.addRecord(soundBytes, 0, soundBytes.length);
			
		} catch (Exception e) {
			System.out.println("init err!!");
			e.printStackTrace();

			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {

				}
				recordStore = null;
			}
		}
	}

	/**
	 * Writes fields back into a record of "QCS"; boards are updated in place inside the existing
	 * record bytes, so the record must already exist with the 130-byte layout.
	 */
	private void saveRecord(int recordId) {
		try {
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore("QCS", true);
			if (recordId == 1) {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOut);
				out.writeByte(inputLength);
				for (int i = 0; i < inputLength; i++)
					out.writeByte(inputSequence[i]);
				byte[] data = byteOut.toByteArray();
				out.close();
				recordStore.setRecord(1, data, 0, data.length);
			} else if (recordId >= 2&& recordId<=4) {
					byte[] bytes=recordStore.getRecord(recordId);
					for (int j = 0; j < 10; j++){
						// Row j starts at j * 13: length at +0, name bytes at +1, score big-endian
						// at +9 to +12; for example 2400 gives bytes 0, 0, 9, 0x60.
						bytes[j * 13] =(byte) this.highScoreNames[j][0];
						for (int i2 = 0; i2 < this.highScoreNames[j][0]; i2++) {
							bytes[j * 13 + 1 + i2] = (byte) this.highScoreNames[j][i2 + 1];
						}
						bytes[j * 13 + 9] = (byte) ((this.highScores[j] >> 24) & 0xff);
						bytes[j * 13 + 10] = (byte) ((this.highScores[j] >> 16) & 0xff);
						bytes[j * 13 + 11] = (byte) ((this.highScores[j] >> 8) & 0xff);
						bytes[j * 13 + 12] = (byte) (this.highScores[j] & 0xff);
					}
					recordStore.setRecord(recordId, bytes, 0, bytes.length);
				
			  
			} else {
				byte[] bytes = new byte[10];
				if (soundOn)
					bytes[0]=1;
				else
					bytes[0]=0;
				recordStore.setRecord(5, bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			System.out.println("save err!!");
			e.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			recordStore = null;
		}
	}
	
	/**
	 * Reads exactly size bytes of the resource and builds a Sound from them; on any failure the
	 * passed-in Sound is returned as it was.
	 */
	private Sound loadSound(String filename, int size,Sound sound) {
		
		try {
			byte[] data = null; InputStream in = this.getClass().getResourceAsStream(filename);
			data = new byte[size];
			for (int i = 0; i < data.length; i++) { data[i] = (byte) in.read();}
				in.close(); sound = new Sound(data, 5);
			sound.setGain(255);
		} catch (Exception e) { System.out.println("createMusic Error!");
				e.printStackTrace();
		}
		return sound;
	}
	
	/**
	 * Called once per frame: any sound still cooling down blocks all playback; otherwise all
	 * sounds stop and the lowest-index pending sound plays at its queued gain, starts its
	 * cooldown, and all pending flags are cleared. For example a pending sound 2 plays and blocks
	 * sounds for the next 5 calls.
	 */
	public void playSoundQueue(int i,int delay0){
		boolean canNotPlay=false;
		for (int j = 0; j < soundQueue.length; j++) {
			if (soundQueue[j][2]>0) {
				soundQueue[j][2]--;
				canNotPlay=true;
			}
		}
		if (canNotPlay==true)
			return;
		
		if (soundOn) {
					for(int j=0;j<sounds.length;j++)
						if(sounds[j]!=null)
							sounds[j].stop();
					for (int j = 0; j < sounds.length; j++) {
						if(sounds[j]!=null)
							sounds[j].stop();

						if(soundQueue[j][0]==1&&soundQueue[j][2]==0){
							sounds[j].setGain(soundQueue[j][1]);
							sounds[j].play(1);
							soundQueue[j][0]=0;
							
							soundQueue[j][2]=soundQueue[j][3];
							for (int k = j; k < soundQueue.length; k++) {
								soundQueue[k][0]=0;
							}
							break;
						}
					}
				}
			}
			
	
	/**
	 * Creates and prefetches a MIDI player for the resource and keeps its volume control; on
	 * failure the player field is left as it was.
	 */
	private void loadMusic(String mediaName) {
		try {
			InputStream in=this.getClass().getResourceAsStream(mediaName);
			musicPlayer = Manager.createPlayer(in,"audio/midi");
			musicPlayer.prefetch();
			volumeControl=(VolumeControl) (musicPlayer.getControl("VolumeControl"));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("createMusic Error!");
		}
		
	}
	
	/**
	 * Called every frame in state 300; with sound off it stops the music instead.
	 */
	public void playMusic(int level) {
		if (soundOn && musicDisabled==0) {
			try {
				// The player is started only when it is not already playing, because this
				// runs every frame in state 300.
				if ((this.musicPlayer == null)
					|| (this.musicPlayer != null && this.musicPlayer
					 .getState() != Player.STARTED)) {
					if (this.musicPlayer == null)
						 loadMusic("/bkmusic.mid");
					volumeControl.setLevel(level);
					musicPlayer.start();
				}
			} catch (Exception e) {
				System.out.println("sount play err");
				e.printStackTrace();
			}
		} else if (!soundOn) {
			stopMusic();
		}
	}
	
	public void stopMusic() {
		try {
			if (musicPlayer != null)
				musicPlayer.stop();
		} catch (MediaException e) {
			System.out.println("oundStop( err");
			e.printStackTrace();
		}
	}
	
	/**
	 * Losing visibility drops the held key and pauses a running game.
	 */
	public void hideNotify() {
	
		keyDown = false;
	if (this.state == 300) {
		this.state = 666;
	}
		
	}
	
	public void showNotify() {
	}
	
	/**
	 * Intro animation: runs 51 paints with the progress card, then frees the card images and
	 * switches to the splash state 100 with frameCounter reset to 0.
	 */
	protected void drawIntro(Graphics g){
		frameCounter++;
		drawProgressCard(30,frameCounter, 0);
		if (frameCounter>50){
			frameCounter=0;
			cardFront=null;
			cardMiddle=null;
			cardBack=null;
			state=100;
		}
	}
	
	 // draws the loading card and its progress fill
	 protected void drawProgressCard(int total, int current, int style){
		 // Card images are loaded once; drawIntro nulls them after the intro.
		 if (null==this.cardFront) {
			 this.cardFront=loadImage("/"+cardType+"/01.png");
			 this.cardMiddle=loadImage("/"+cardType+"/02.png");
			 this.cardBack=loadImage("/"+cardType+"/03.png");
		 }
	 	int  screenWidth ,screenHeight;
	 	 screenWidth	=cardType==40?128:176;
	 	 screenHeight=cardType==40?128:208;
	 	 // center the card on screen
	 	int  barLeft		= (screenWidth - cardFront.getWidth()) >> 1; 
		 int  barTop		= (screenHeight - cardFront.getHeight()) >> 1; 
		 int  barWidth		=cardFront.getWidth() ; 
		 int  barHeight		=cardFront.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
 		graphics.setClip(barLeft , barTop,barWidth,barHeight);
 		graphics.setColor(style==0?0xfc0c11:0x990000);
 		graphics.fillRect(barLeft , barTop,barWidth,barHeight);
		// Style 0: the red fill is covered in black below a line that moves down current / total
		// of the card height, with the middle image drawn at that line; for a 60 px card at
		// current 15 of 30 the line sits 30 px below barTop.
		if (style==0) {
			graphics. setColor(0x000000);
			//hide the part below the progress line
	 		graphics.fillRect( barLeft,barTop+current*barHeight/total,barWidth,32+barHeight-(barTop+current*barHeight/total));
			graphics.drawImage(cardMiddle,barLeft,
			 		barTop+current*barHeight/total,Graphics.LEFT|Graphics.TOP);
			System.out.println(barHeight+"  "+(barTop+current*barHeight/total));
		}else if (style==1) {
			graphics. setColor(0xff0000);
	 		graphics.
	 		fillRect( barLeft,barTop+ barHeight-current*(barHeight/total)-18,barWidth,current*(barHeight/total));
		}else if (style==2) {
			graphics.setColor(0xff0000);
	 		graphics.
	 		fillRect( barLeft,barTop+ barHeight-current*(barHeight/total)-18,barWidth,current*(barHeight/total));
	 	
	 		graphics.drawImage(cardBack,barLeft,
			 		barTop+barHeight-current*(barHeight/total)-18,Graphics.LEFT|Graphics.BOTTOM);
	 	
		}
   	 	
 	
   	 	graphics.drawImage(cardFront, barLeft,barTop,Graphics.LEFT|Graphics.TOP);
   	  	if(style!=0){
   	  		
   	  		graphics.setColor(0x000000);
   	  		
   	  		graphics.fillRect( barLeft,barTop+ barHeight-17,barWidth,17);
   	  		
   	  		
   	  		graphics. setClip(0, 0, screenWidth, screenHeight);
   	  		
   	  		graphics.setColor(0xff0000);
   	  		  graphics.drawString(	 
   	  		  "\u52a0\u8f7d\u6570\u636e: "+ current*100/total+"%", screenWidth>>1,  barTop+ barHeight-16, Graphics.HCENTER|Graphics.TOP);
   	  	}
  }
	 
	 /**
	     * Loads an image resource whose bytes are stored shifted by 5.
	     * @param idx Resource index, also used to build the file name.
	     * @param streamCount Unused.
	     * @param assetType 0 for "NN.png" names, 1 for bare numbered names.
	     * @return The image, or null if loading failed.
	     */
	    protected Image loadPackedImage(int idx, int streamCount, int assetType)
	    {

	        Image pngRes = null;

	        // Byte length of each packed resource, indexed by assetType and then idx; the array is
	        // sized and read to exactly this length.
	        int aryBinChunkSize[][] =
	        {
	        		{1213,	  5745,    366, 424, 1749, 1715, 1760, 557,4063,3157,1126, 1198},
	                {0, 0,   1434,  725,  347,  386}
	          
	        };
	        byte[] aryImageChunk = new byte[aryBinChunkSize[assetType][idx]];
	        String sImgName = "";
	           // File names: assetType 0 gives a two-digit name with .png, for example idx 3 gives
	           // "03.png"; assetType 1 gives the bare number.
	           if (idx>=10)
	                sImgName = (assetType == 0 ? "" + idx + ".png" : ""+idx);
	           else {
				   sImgName = (assetType == 0 ? "0" + idx + ".png" : "" + idx);
			   }

	        try
	        {
	            InputStream iPackedStream = this.getClass()
	                    .getResourceAsStream("/" + sImgName);
	            // undo the byte shift while reading
	            for (int i = 0; i < aryBinChunkSize[assetType][idx]; i++)
	            {
	                // Each stored byte is 5 more than the image byte, so 5 is subtracted as it is
	                // read.
	                aryImageChunk[i] = (byte) (iPackedStream.read()-5);
	            }

	            int iOffset=0;
	            pngRes = Image.createImage(aryImageChunk, iOffset, aryBinChunkSize[assetType][idx]);
	            iPackedStream.close();
	                iPackedStream = null;
	            aryImageChunk = null;
	            System.gc();
	            Thread.yield();

	        } catch (Exception e)
	        {
	            System.out.println("createImage:" + idx + ".png");
	            e.printStackTrace();
	        }
	        return pngRes;
	    }




}
